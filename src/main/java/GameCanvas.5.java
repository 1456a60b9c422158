/*
 * Runs one frame of game logic for whichever screen is active: update() bumps animTick, then
 * branches on the inherited frameCounter, which holds the current screen code. Each branch either
 * advances its screen or leaves it, through enterScreen or by assigning frameCounter directly so
 * the current panel and labels stay in place. Screen 50 steps one of six MiniGame variants held in
 * bounds. Screens 64, 11, 61 and 62 load a race through RaceEngine, run it, score it and play back
 * the results. Other codes cover boot loading, menus, settings, high scores and HTTP score
 * exchange, the event shops and the car picker. Key flags set elsewhere are read here and cleared
 * with clearKeys() or one by one, so a press acts only once. Progress is written into saveData
 * slots and then persisted with saveSettings().
 */
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Transform;

/**
 * Inherits frameCounter, saveData, the key flags, width, height, random and the loading and
 * drawing helpers from LcdFontImpl. Screen state lives in fields rather than locals, so a value
 * one screen sets, such as cursor or dirty, is still there when a later screen reads it.
 */
public final class GameCanvas extends LcdFontImpl {
    /**
     * Set on screen 6 by whether the player answered with select (true) or back (false). The
     * settings entry with code 6 flips it, starting music 0 when it becomes true and stopping the
     * music when it becomes false.
     */
    private boolean active;
    /**
     * Stored in saveData[3] by the settings toggle. Every branch of that toggle shown here sets it
     * to 1.
     */
    private int difficulty;
    /**
     * Filled at boot step 5 with five players, loaded in order from the MMENU, MWON, MLOST, MMINI
     * and MGAME resources.
     */
    private MidiPlayer[] menuSprites;
    private int frameCounter2;
    private boolean paused;
    private Image overlayImage;
    private byte[] overlayFrames;
    private byte overlayFrame;
    private short[] overlayOffsets;
    private Image iconImage;
    private byte[] iconFrames;
    private short[] iconOffsets;
    /**
     * Height reserved for the hint line under an item description on screen 59. It is subtracted
     * from the panel height and added to contentHeight.
     */
    public byte fontHeight2;
    /**
     * Language chosen on screen 2 and saved in saveData[2]. Boot restores it from there once
     * saveData[1] shows that a choice was made.
     */
    private int languageIndex;
    /**
     * -1 while the language is being picked on first run, which sends the choice on to screen 6
     * and ignores back. Otherwise it holds the previous language, which back restores before
     * returning to the options screen.
     */
    private int focusIndex;
    private Image titleImage;
    private int menuLeft;
    private int menuTop;
    private int menuSpacing;
    /**
     * Incremented at the top of every update and compared against thresholds: boot runs one step
     * whenever it passes 2, splash screens time out after 150, and the car model's rotation angle
     * is taken from it.
     */
    public int animTick;
    /**
     * Step counter with a different use per screen: the boot step index on screen 1, a count of
     * load calls on screen 64, and the timeline of the results reveal on screen 61.
     */
    private int stateTimer;
    /**
     * Height of the soft-key bar, set to 16 at boot step 3. Every panel layout here subtracts it
     * from the space available.
     */
    private int bottomBarHeight;
    private int boxX;
    private String statusText;
    private boolean bottomBarVisible;
    private int highlightIndex;
    private boolean listWrapped;
    /**
     * Screen codes behind the rows of the current list menu, indexed by menuIndex and allocated
     * with 16 entries at boot. On screen 19, back jumps to itemCodes[0].
     */
    private int[] itemCodes;
    /**
     * Records the screen being left, or the item just chosen, before a menu is entered again.
     * Options back maps lastScreen 8 to 9 and 64 to 51 when it sets this value.
     */
    private int matchIndex;
    /**
     * Screen that launched the current race or dialog. The results code uses it to choose the
     * scoring rules (52 and 54 are goal shops, 53 is the medal list, 8 gives no reward) and as the
     * screen to return to.
     */
    private int menuMode;
    /**
     * Menu the options or car screens were opened from. The value 64 marks the pre-race path,
     * where the car pick starts a race instead of being saved.
     */
    private int lastScreen;
    /**
     * Text panel shared by the results, info and dialog screens. It is laid out once per screen,
     * and update() is called on it every frame that the screen is active.
     */
    private Panel panel;
    /**
     * Soft-key labels restored on screen 30 when back cancels the dialog without entering a
     * screen.
     */
    private int savedLeftLabel;
    private int savedRightLabel;
    private int savedCenterLabel;
    private boolean savedLabelFlag;
    /**
     * Destination screens of the message dialog on screen 30. A cancelScreen of -1 makes back do
     * nothing there.
     */
    private int confirmScreen;
    private int cancelScreen;
    /**
     * When true, back on the dialog goes through enterScreen. When false, only the labels are
     * restored and frameCounter is set directly.
     */
    private boolean cancelEntersScreen;
    /**
     * Result of checkBreaks(0) on the name-entry screen, recomputed every frame. Select is
     * accepted only while it is true.
     */
    private boolean hasHelp;
    private boolean editing;
    /**
     * Race engine. load() is polled until it reports done, update() runs the race, and
     * getStat(kind, racer) supplies positions, scores and per-racer results.
     */
    RaceEngine decoder;
    /**
     * Score being entered or submitted. Screen 29 matches it against the local table, screen 25
     * sends it as the p parameter, and it is zeroed once the request is issued.
     */
    private int savedScore;
    /**
     * Starts as "A" followed by four underscores (five characters) and is replaced by
     * getSegmentName(0, true) when a name is confirmed.
     */
    private String playerName;
    /**
     * Set once a name has been entered for submission. Cancelling the dialog while httpPhase is 27
     * clears it.
     */
    private boolean nameEntered;
    private HttpStartThread httpConnection;
    /**
     * Selects what screen 25 does on its one request frame: 27 restarts the existing thread, 24
     * fetches the top-ten list, and anything else (23 after name entry) submits a score.
     */
    private int httpPhase;
    /**
     * Starts as "0" followed by ten underscores and is sent as the pn parameter of a score
     * submission.
     */
    private String labelB;
    /**
     * Mini-game instance stepped on screen 50. Its phase field decides when that screen hands
     * control back.
     */
    private MiniGame bounds;
    /**
     * Description panel on the shop and medal-list screens, refilled only when the cursor moves.
     */
    private Panel bodyText;
    /**
     * Bottom edge of the item text on screen 59 after layout, extended by the text height and the
     * image space.
     */
    private int textBottom;
    private int headerHeight;
    private int headerWidth;
    private int footerHeight;
    /**
     * Number of rows the shop and medal lists can show at once, used to keep firstRow in range.
     */
    private int visibleRows;
    private int rowStartX;
    private int rowStartY;
    /**
     * Index of the first row shown in the shop grid or medal list, clamped so the window never
     * runs past the last row.
     */
    private byte firstRow;
    /**
     * Cell whose outgoing links decide grid movement in the shops. It also sets the scroll row
     * there.
     */
    private byte gridCellsIndex;
    /**
     * Selected entry. In the grid shops it is the cell index row*3+column, on screen 53 an index
     * into cellKinds, and on screen 55 a car index.
     */
    private byte cursor;
    /**
     * Frame box geometry for the panel screens, recomputed after each layout and when screen 59
     * returns to the list menu.
     */
    private int contentBottom;
    private int contentHeight;
    /**
     * Half the height of the MF frame image, or 2 when that image fails to load. The results
     * screen treats 2 as a sign to use a 4-pixel margin.
     */
    private int borderSize;
    private int panelX;
    private int panelY;
    private int panelWidth;
    private int panelHeight;
    /**
     * Reset to 0 whenever the car selection changes.
     */
    private int modelTimer;
    private int panelColor;
    private int titleX;
    private int titleY;
    private int logoX;
    private int logoY;
    private int arrowLeftX;
    private int arrowRightX;
    private int arrowY;
    private int tabX;
    private int tabY;
    private int tabWidth;
    private int tabHeight;
    private int itemX;
    private int itemY;
    private int itemWidth;
    private int itemHeight;
    private int priceX;
    private int priceY;
    private int statX;
    private int statY;
    private Image logoImage;
    private Image menuFrame;
    private Image headerImage;
    private Image infoImage;
    private Image sparkleImage;
    private Image cursorImage;
    /**
     * Item codes for shop cells whose option is 24 or more, indexed by option minus 24 and copied
     * to itemCode before the mini-game opens.
     */
    private byte[] flags;
    private byte itemCode;
    /**
     * 1 when the chosen shop item's index (option minus 24) is above 6, otherwise 0.
     */
    private byte isSpecial;
    /**
     * General success flag. It is true after a won mini-game, a completed goal or a medal, and it
     * gates the credit award and the confetti particles on screens 62 and 30.
     */
    private boolean dirty;
    /**
     * Shop layout in rows of three cells, each holding an option code. Codes below 24 start a race
     * and the rest open an item.
     */
    private byte[][] cellGrid;
    /**
     * Set to 100 on every grid move, or 200 in shop 54.
     */
    private int animCounter;
    private boolean[] cellDone;
    /**
     * Option code for each row of the medal list on screen 53, indexed by cursor. The same index
     * selects the limits in targetScores.
     */
    private static final byte[] cellKinds = {1, 6, 11, 12, 1, 10, 22, 18, 1, 7, 9, 17, 21, 1, 1, 1, 19, 23, 5, 1, 15, 22, 6,
            13, 1, 7, 16, 18, 10, 1};
    // Per-event medal limits packed as bytes (gold, silver, bronze, inverted flag); -1 uses the defaults.
    private static final int[] targetScores = {262914, 66051, -1, -1, 262914, 17440301, 503778580, 395791, 262914, 663080, -1,
            -1, -1, 197121, 197121, 197121, -1, -1, 1321020, 197121, -1, 336203540, 131844, -1, 197121, 1978940, -1,
            660505, 1977660, 197121};
    /**
     * Running total of stat 8 earned in medal races, stored in saveData[23].
     */
    private int budget;
    private int scoreShown;
    private int scoreTarget;
    private int scoreStep;
    /**
     * Rows of the medal list at or beyond this index are locked: select is ignored there and no
     * confirm label is shown.
     */
    private int cellCount;
    /**
     * Medal from the last medal race: 0 none, 1 for the gold limit, 2 for silver, 3 for bronze.
     */
    private byte pickMode;
    private int bonusShown;
    private int bonusTarget;
    /**
     * Saved car choice, stored in saveData[12]. While it is not -1, the car screen only shows the
     * models, unless it was opened from screen 64.
     */
    private byte savedCell;
    private byte selectedCar;
    /**
     * Credits, mirrored to saveData[13] whenever they change. A won mini-game adds 1000, and
     * non-practice races add the player's stat 4.
     */
    private int credits;
    /**
     * Only its length is used here, to wrap the car cursor between 0 and 4.
     */
    public static final byte[] carIds = {1, 2, 3, 4, 5};
    private int bonusStep;
    /**
     * Passed to getStat as the racer index when reading the player's own results, while the
     * standings loop passes each racer index k instead.
     */
    private int bitSeed;
    /**
     * Its length is the number of racers. Each value is a racer id that selects the racer's name
     * text on the results board.
     */
    private int[] itemQuantities;
    private int itemId;
    private byte currentOption;
    /**
     * The low byte and bit 8 are passed separately to decoder.load as a number and a flag.
     */
    private int cellIndex;
    private String hintText;
    private int scrollOffset;
    private boolean awaitingSubmit;
    private int waitTimer;
    private int bonusSlot;
    private int hintLeft;
    private int codeOffset;
    private int tutorialStep;
    /**
     * Set when a goal or medal is taken back because the player finished last among more than one
     * racer.
     */
    private boolean wrongAnswer;
    /**
     * Sparkle x and y positions for the splash screen, four of each, re-rolled every fourth frame.
     */
    private int[] animFrom;
    private int[] animTo;
    private int[] trackIds;
    /**
     * One 3D group per car. Only the group at cursor has rendering enabled, and only that group is
     * given the rotating transform.
     */
    private Group[] modelGroups;
    /**
     * Rows shown by the list menu out of items.length. When they differ, the list scrolls and the
     * frame gets extraSpace.
     */
    private int rowsUsed;
    private int menuIndex;
    private int menuRight;
    private int rowHeight;
    private int extraSpace;
    private int[] menuXs;
    private int[] menuYs;
    private String[] items;
    private int[] menuIds;

    /**
     * The first if-chain handles screens whose work can fall through. The closing block then
     * handles the medal list, car select, info, dialog and grid-shop screens, keyed on
     * frameCounter as it stands after the first part, so a screen switched by direct assignment is
     * not run twice in one frame.
     */
    public final void update() {
        animTick++;
        // Mini-game screen. Phases of bounds: 0 playing, 1 won countdown, 2 won, 3 lost countdown,
        // 4 lost. Reaching 2 or 4 ends the screen below.
        if (frameCounter == 50) {
            MiniGame game = this.bounds;
            game.tick();
            // keepKeys == 0 means the pressed keys are cleared after this frame
            int keepKeys;
            // Every exit from this labelled block sets keepKeys. A break with 0 makes the frame's
            // key presses be cleared, and reaching the end of the block without a break keeps
            // them.
            step: {
                if (game.phase == 1) {
                    // The countdown after a win or loss: phaseTimer runs below 0 and then moves 1
                    // to 2 or 3 to 4, which the code after the block acts on.
                    if (--game.phaseTimer < 0) {
                        game.phase = 2;
                        keepKeys = 0;
                        break step;
                    }
                } else if (game.phase == 3 && --game.phaseTimer < 0) {
                    game.phase = 4;
                    keepKeys = 0;
                    break step;
                }
                // Idle shake: while playing, blinkTimer counts down and then sets shake to 4 and
                // re-arms at 40 plus random(50) frames.
                if (game.phase == 0 && --game.blinkTimer < 0) {
                    game.shake = 4;
                    game.blinkTimer = 40 + game.canvas.random(50);
                }
                // Type 6: the player box chases a bouncing target while avoiding a bouncing enemy.
                // Energy drains every frame, and firing when charge is full checks overlaps. While
                // actionTimer is nonzero, movement freezes and the result is applied on the frame
                // it reads 1.
                if (game.type == 6 && game.phase == 0) {
                    if (game.actionTimer == 0) {
                        // Energy drops by 1 each frame and by 2 once drainDelay runs below 0. A
                        // successful hit sets drainDelay to 300, restoring the slower drain for
                        // that many frames.
                        game.energy--;
                        game.timeLeft--;
                        if (game.drainDelay-- < 0) {
                            game.energy--;
                        }
                        // Lasting until timeLeft runs out counts as a win with a 15-frame
                        // countdown, while an empty energy bar loses with an 80-frame countdown.
                        if (game.timeLeft < 0) {
                            game.phase = 1;
                            game.phaseTimer = 15;
                            keepKeys = 0;
                            break step;
                        }
                        if (game.energy < 0) {
                            game.phase = 3;
                            game.phaseTimer = 80;
                            game.endDelay = 50;
                            keepKeys = 0;
                            break step;
                        }
                        // Charge rises only on frames with an even timeLeft, so refilling from 0
                        // to 10 takes about 20 frames.
                        if (game.charge < 10 && (game.timeLeft & 1) == 0) {
                            game.charge++;
                        }
                        int movedX = 0;
                        int movedY = 0;
                        int speed;
                        // Acceleration per frame is 2 on screens wider than 175 pixels and 1
                        // otherwise.
                        if (game.canvas.width > 175) {
                            speed = 2;
                        } else {
                            speed = 1;
                        }
                        // The keypad diagonals 1, 3, 7 and 9 each count for both axes, so key 1
                        // pushes left and up in the same frame.
                        if (game.canvas.leftPressed | game.canvas.key4Pressed | game.canvas.key1Pressed | game.canvas.key7Pressed) {
                            game.playerVelX -= speed;
                            movedX = 1;
                        }
                        if (game.canvas.rightPressed | game.canvas.key6Pressed | game.canvas.key3Pressed | game.canvas.key9Pressed) {
                            game.playerVelX += speed;
                            movedX = 1;
                        }
                        if (game.canvas.upPressed | game.canvas.key2Pressed | game.canvas.key1Pressed | game.canvas.key3Pressed) {
                            game.playerVelY -= speed;
                            movedY = 1;
                        }
                        if (game.canvas.downPressed | game.canvas.key7Pressed | game.canvas.key8Pressed | game.canvas.key9Pressed) {
                            game.playerVelY += speed;
                            movedY = 1;
                        }
                        // With no input on an axis, velocity moves 1 toward zero per frame: a
                        // velocity of 3 stops after three idle frames.
                        if (game.playerVelX != 0 && movedX == 0) {
                            game.playerVelX = game.playerVelX > 0 ? game.playerVelX - 1 : game.playerVelX + 1;
                        }
                        if (game.playerVelY != 0 && movedY == 0) {
                            game.playerVelY = game.playerVelY > 0 ? game.playerVelY - 1 : game.playerVelY + 1;
                        }
                        // Firing spends the full charge and freezes the field for four frames of
                        // actionTimer.
                        if (game.canvas.key5Pressed | game.canvas.hasFooter && game.charge == 10) {
                            game.actionTimer = 4;
                            game.charge = 0;
                        }
                        int bounced = 0;
                        // The direction of the current velocity is kept unless a wall is hit, and
                        // a bounce replaces both components with new random speeds.
                        int dirX = game.targetVelX > 0 ? 1 : -1;
                        int dirY = game.targetVelY > 0 ? 1 : -1;
                        game.targetX += game.targetVelX;
                        game.targetY += game.targetVelY;
                        if (game.targetX < 0) {
                            dirX = 1;
                            bounced = 1;
                            game.targetX = 0;
                        }
                        if (game.targetX + game.targetWidth > game.fieldWidth) {
                            dirX = -1;
                            bounced = 1;
                            game.targetX = game.fieldWidth - game.targetWidth;
                        }
                        // Field positions are in quarter pixels, as the topMargin << 2 bound and
                        // the catcher limits further down show, so the top wall sits topMargin
                        // pixels below the screen top.
                        if (game.targetY < game.topMargin << 2) {
                            dirY = 1;
                            bounced = 1;
                            game.targetY = game.topMargin << 2;
                        }
                        if (game.targetY + game.targetHeight > game.fieldHeight) {
                            dirY = -1;
                            bounced = 1;
                            game.targetY = game.fieldHeight - game.targetHeight;
                        }
                        // Bounce speeds scale with screen size: random(9)+2 doubled above 220
                        // pixels wide, random(7)+2 doubled above 170 pixels, and undoubled below
                        // that, with a minimum of 2 in every case.
                        if (bounced != 0) {
                            if (game.canvas.width > 220) {
                                game.targetVelX = (game.canvas.random(9) + 2) * dirX << 1;
                                game.targetVelY = (game.canvas.random(9) + 2) * dirY << 1;
                            } else if (game.canvas.width > 170) {
                                game.targetVelX = (game.canvas.random(7) + 2) * dirX << 1;
                                game.targetVelY = (game.canvas.random(7) + 2) * dirY << 1;
                            } else {
                                game.targetVelX = (game.canvas.random(7) + 2) * dirX;
                                game.targetVelY = (game.canvas.random(7) + 2) * dirY;
                            }
                        }
                        int enemyBounced = 0;
                        int enemyDirX = game.enemyVelX > 0 ? 1 : -1;
                        int enemyDirY = game.enemyVelY > 0 ? 1 : -1;
                        game.enemyX += game.enemyVelX;
                        game.enemyY += game.enemyVelY;
                        if (game.enemyX < 0) {
                            enemyDirX = 1;
                            enemyBounced = 1;
                            game.enemyX = 0;
                        }
                        if (game.enemyX + game.enemyWidth > game.fieldWidth) {
                            enemyDirX = -1;
                            enemyBounced = 1;
                            game.enemyX = game.fieldWidth - game.enemyWidth;
                        }
                        if (game.enemyY < game.topMargin << 2) {
                            enemyDirY = 1;
                            enemyBounced = 1;
                            game.enemyY = game.topMargin << 2;
                        }
                        if (game.enemyY + game.enemyHeight > game.fieldHeight) {
                            enemyDirY = -1;
                            enemyBounced = 1;
                            game.enemyY = game.fieldHeight - game.enemyHeight;
                        }
                        if (enemyBounced != 0) {
                            if (game.canvas.width > 220) {
                                game.enemyVelX = (game.canvas.random(9) + 2) * enemyDirX << 1;
                                game.enemyVelY = (game.canvas.random(9) + 2) * enemyDirY << 1;
                            } else if (game.canvas.width > 170) {
                                game.enemyVelX = (game.canvas.random(7) + 2) * enemyDirX << 1;
                                game.enemyVelY = (game.canvas.random(7) + 2) * enemyDirY << 1;
                            } else {
                                // The enemy's undoubled speed on the smallest screens uses
                                // random(6) rather than random(7), so it can be slower than the
                                // target there.
                                game.enemyVelX = (game.canvas.random(6) + 2) * enemyDirX;
                                game.enemyVelY = (game.canvas.random(6) + 2) * enemyDirY;
                            }
                        }
                        game.playerX += game.playerVelX;
                        game.playerY += game.playerVelY;
                        // The player stops dead at a wall: position is clamped and velocity
                        // zeroed, with no bounce.
                        if (game.playerX < 0) {
                            game.playerX = 0;
                            game.playerVelX = 0;
                        }
                        if (game.playerX + game.playerWidth > game.fieldWidth) {
                            game.playerX = game.fieldWidth - game.playerWidth;
                            game.playerVelX = 0;
                        }
                        if (game.playerY < game.topMargin << 2) {
                            game.playerY = game.topMargin << 2;
                            game.playerVelY = 0;
                        }
                        if (game.playerY + game.playerHeight > game.fieldHeight) {
                            game.playerY = game.fieldHeight - game.playerHeight;
                            game.playerVelY = 0;
                        }
                        // hitState defaults to 1 (miss), becomes 0 when the target's inner box
                        // lies wholly inside the player box, and becomes 2 when any corner of the
                        // enemy's inner box touches it. The enemy test runs second, so it wins a
                        // tie.
                        game.hitState = 1;
                        // Inner box between 10% and 90% of the size, less 4: with targetWidth 100
                        // at x 0, left is 10 and right is 86.
                        int targetLeft = game.targetX + game.targetWidth / 10;
                        int targetRight = game.targetX + game.targetWidth * 9 / 10 - 4;
                        int targetTop = game.targetY + game.targetHeight / 10;
                        int targetBottom = game.targetY + game.targetHeight * 9 / 10 - 4;
                        // The player's box is shrunk by 4 on the right and bottom only, matching
                        // the -4 on the inner boxes.
                        int playerRight = game.playerX + game.playerWidth - 4;
                        int playerBottom = game.playerY + game.playerHeight - 4;
                        if (targetLeft >= game.playerX && targetLeft <= playerRight && targetTop >= game.playerY && targetTop <= playerBottom
                                && targetRight >= game.playerX && targetRight <= playerRight
                                && targetTop >= game.playerY && targetTop <= playerBottom && targetLeft >= game.playerX
                                && targetLeft <= playerRight && targetBottom >= game.playerY
                                && targetBottom <= playerBottom && targetRight >= game.playerX && targetRight <= playerRight
                                && targetBottom >= game.playerY && targetBottom <= playerBottom) {
                            game.hitState = 0;
                        }
                        int enemyLeft = game.enemyX + game.enemyWidth / 10;
                        int enemyRight = game.enemyX + game.enemyWidth * 9 / 10 - 4;
                        int enemyTop = game.enemyY + game.enemyHeight / 10;
                        int enemyBottom = game.enemyY + game.enemyHeight * 9 / 10 - 4;
                        if (enemyLeft >= game.playerX && enemyLeft <= playerRight && enemyTop >= game.playerY && enemyTop <= playerBottom
                                || enemyRight >= game.playerX && enemyRight <= playerRight && enemyTop >= game.playerY && enemyTop <= playerBottom
                                || enemyLeft >= game.playerX && enemyLeft <= playerRight && enemyBottom >= game.playerY && enemyBottom <= playerBottom
                                || enemyRight >= game.playerX && enemyRight <= playerRight && enemyBottom >= game.playerY
                                && enemyBottom <= playerBottom) {
                            game.hitState = 2;
                        }
                    } else if (game.actionTimer == 1) {
                        // Applied once, on the frame actionTimer reads 1: a target hit adds 100
                        // energy, capped at maxEnergy, and resets the drain delay, while an enemy
                        // hit costs 40 energy and starts a 21-frame flash. A miss does nothing.
                        if (game.hitState == 0) {
                            game.energy += 100;
                            game.drainDelay = 300;
                            if (game.energy > game.maxEnergy) {
                                game.energy = game.maxEnergy;
                            }
                        } else if (game.hitState == 2) {
                            game.energy -= 40;
                            game.flashTimer = 21;
                        }
                    }
                }
                // Type 2: drops fall, and the catcher must catch only those that fit the current
                // rule. One wrong catch loses, reaching targetScore wins, and running out of time
                // loses.
                if (game.type == 2) {
                    if (game.phase == 0) {
                        if (game.score >= game.targetScore) {
                            game.phase = 1;
                            game.phaseTimer = 30;
                            keepKeys = 0;
                            break step;
                        }
                        // pauseMode 0 is active play. pauseMode 1 shows a new rule and waits for
                        // select or key 5.
                        if (game.pauseMode == 0) {
                            if (game.timeLeft <= 0) {
                                game.phase = 3;
                                game.phaseTimer = 15;
                                keepKeys = 0;
                                break step;
                            }
                            // The rule changes whenever timeLeft is a multiple of changeInterval.
                            // timeLeft is not decremented on that frame, and the resume step
                            // subtracts 1, so the same value does not trigger the change again.
                            if (game.timeLeft % game.changeInterval == 0) {
                                byte oldRule = game.rule;
                                // Rule bits: bit 0 requires drop kind bit 1 to equal rule bit 1,
                                // and bit 2 requires kind bits 3 and up to equal rule bits 3 and
                                // up. Skipping the side test leaves roll at -1, which always
                                // passes the < 50 check, so a rule never ends up 0. The loop
                                // repeats until the rule differs from the old one.
                                do {
                                    game.rule = 0;
                                    int roll;
                                    if (game.canvas.random(100) < 50) {
                                        game.rule = (byte) (1 + ((game.canvas.random(100) < 50 ? 1 : 0) << 1));
                                        roll = game.canvas.random(100);
                                    } else {
                                        roll = -1;
                                    }
                                    if (roll < 50) {
                                        game.rule += (byte) (4 + (game.canvas.random(3) << 3));
                                    }
                                } while (game.rule == oldRule);
                                game.pauseMode = 1;
                                // Entering the rule pause removes all drops, using -1000 in dropX
                                // as the marker for an empty slot.
                                for (byte k = 0; k < game.dropCount; k++) {
                                    game.dropX[k] = -1000;
                                }
                                keepKeys = 0;
                                break step;
                            }
                            game.timeLeft--;
                            game.spawnTimer--;
                            if (game.spawnTimer < 0) {
                                int allUsed = 1;
                                byte slot;
                                // Scans for the first empty slot. allUsed drops to 0 there and
                                // slot is left pointing at it, while a full array leaves allUsed
                                // at 1 and no drop spawns.
                                for (slot = 0; slot < game.dropCount && (allUsed &= game.dropX[slot] != -1000 ? 1 : 0) != 0; slot++) {}
                                if (allUsed == 0) {
                                    // Picks a random pixel x offset by one drop width (dropWidth
                                    // >> 2 converts quarter units to pixels), then shifts back to
                                    // quarter units. The new drop starts one drop height above the
                                    // top.
                                    game.dropX[slot] = game.canvas.random(game.canvas.width - (game.dropWidth >> 2) * 3) + (game.dropWidth >> 2) << 2;
                                    game.dropY[slot] = -game.dropHeight;
                                    game.dropSpeed[slot] = game.canvas.random(14) + 4;
                                    int side = game.canvas.random(100) < 50 ? 2 : 0;
                                    // Drop kind uses the same layout the rule checks: bit 1 is a
                                    // coin-flip side, and bits 3 and up hold a kind from
                                    // random(3).
                                    game.dropKind[slot] = (byte) ((game.canvas.random(3) << 3) + side);
                                }
                                game.spawnTimer = 9 + game.canvas.random(15);
                            }
                            // Catch zone in quarter units relative to the catcher: horizontally
                            // from 48 to 164 and vertically from 164 to 196.
                            int catchLeft = 48 + game.catcherX;
                            int catchRight = 164 + game.catcherX;
                            int catchTop = 164 + game.catcherY;
                            int catchBottom = 196 + game.catcherY;
                            int wrongCatch = 0;
                            for (byte k = 0; k < game.dropCount; k++) {
                                if (game.dropX[k] != -1000) {
                                    int dropRight = game.dropX[k] + game.dropWidth - 4;
                                    int dropBottom = game.dropY[k] + game.dropHeight - 4;
                                    // A drop counts as caught when its bottom edge is inside the
                                    // zone's vertical band and either its left or its right edge
                                    // is inside the horizontal band. A caught drop is removed
                                    // whether or not it matched.
                                    if (game.dropX[k] >= catchLeft && game.dropX[k] <= catchRight && dropBottom >= catchTop && dropBottom <= catchBottom
                                            || dropRight >= catchLeft && dropRight <= catchRight && dropBottom >= catchTop && dropBottom <= catchBottom) {
                                        int matches = 1;
                                        // Side test: when rule bit 0 is set, rule bit 1 must equal
                                        // drop kind bit 1. For example, rule 3 accepts only kinds
                                        // with bit 1 set.
                                        if ((game.rule & 1) == 1 && (game.rule & 2) != (game.dropKind[k] & 2)) {
                                            matches = 0;
                                        }
                                        if ((game.rule & 4) != 0 && game.rule >> 3 != game.dropKind[k] >> 3) {
                                            matches = 0;
                                        }
                                        if (matches != 0) {
                                            game.score++;
                                        } else {
                                            wrongCatch = 1;
                                        }
                                        game.hitState = 6;
                                        game.dropX[k] = -1000;
                                    }
                                }
                                // A wrong catch ends play at once with the 80-frame loss
                                // countdown. Drops later in the array are neither tested nor moved
                                // that frame.
                                if (wrongCatch != 0) {
                                    game.phase = 3;
                                    game.phaseTimer = 80;
                                    keepKeys = 0;
                                    break step;
                                }
                                if (game.dropX[k] != -1000) {
                                    game.dropY[k] += game.dropSpeed[k];
                                    // dropY >> 2 gives pixels, so a drop is freed once its top
                                    // passes below the screen height.
                                    if (game.dropY[k] >> 2 > game.canvas.height) {
                                        game.dropX[k] = -1000;
                                    }
                                }
                            }
                            // hitState counts down from 6 after each catch.
                            if (game.hitState != 0) {
                                game.hitState--;
                            }
                            int moved = 0;
                            // Holding left or right changes catcher velocity by 2 per frame, and
                            // with neither held it decays by 2 per frame toward zero.
                            if (game.canvas.leftPressed | game.canvas.key4Pressed) {
                                game.catcherVel -= 2;
                                moved = 1;
                            }
                            if (game.canvas.rightPressed | game.canvas.key6Pressed) {
                                game.catcherVel += 2;
                                moved = 1;
                            }
                            if (game.catcherVel != 0 && moved == 0) {
                                game.catcherVel = game.catcherVel > 0 ? game.catcherVel - 2 : game.catcherVel + 2;
                            }
                            game.catcherX += game.catcherVel;
                            if (game.catcherX < 0) {
                                // A wall hit faster than 16 quarter pixels per frame shakes the
                                // screen, and the catcher rebounds at half speed. For example,
                                // velocity -20 at the left wall becomes 10.
                                if (game.catcherVel > 16 || game.catcherVel < -16) {
                                    game.shake = 4;
                                }
                                game.catcherX = 0;
                                game.catcherVel = -(game.catcherVel >> 1);
                            }
                            if (game.catcherX + game.catcherWidth > game.canvas.width << 2) {
                                if (game.catcherVel > 16 || game.catcherVel < -16) {
                                    game.shake = 4;
                                }
                                game.catcherX = (game.canvas.width << 2) - game.catcherWidth;
                                game.catcherVel = -(game.catcherVel >> 1);
                            }
                            // Velocities left at ±1 by the halving are snapped to 0 so the catcher
                            // cannot creep.
                            if (game.catcherVel < 2 && game.catcherVel > -2) {
                                game.catcherVel = 0;
                            }
                        } else if (game.pauseMode == 1 && game.canvas.hasFooter | game.canvas.key5Pressed) {
                            game.pauseMode = 0;
                            game.timeLeft--;
                            keepKeys = 0;
                            break step;
                        }
                    } else if (game.phase == 3) {
                        // After a loss or a win, hitState serves as a countdown. Setting it to -1
                        // once it reaches 0 keeps later decrements from reaching 0 again, and on a
                        // loss that is the moment endDelay is set.
                        if (--game.hitState == 0) {
                            game.endDelay = 50;
                            game.hitState = -1;
                        }
                    } else if (game.phase == 1 && --game.hitState == 0) {
                        game.hitState = -1;
                    }
                }
                // Type 4: raiders approach a central base from the eight cells of a 3x3 layout
                // (index 4 is the base itself). Keys 1 to 9 extend a grab toward the matching
                // cell. A raider reaching the base loses, and outlasting timeLeft wins.
                if (game.type == 4 && game.phase == 0) {
                    game.timeLeft--;
                    if (game.timeLeft >= 0) {
                        game.spawnTimer--;
                        if (game.spawnTimer < 0) {
                            int allUsed = 1;
                            // The eight non-base slots are checked for occupancy. -1000000 in
                            // raiderX marks an empty slot, and positions are fixed point with 8
                            // fractional bits.
                            for (byte k = 0; k < 9; k++) {
                                if (k != 4) {
                                    allUsed &= game.raiderX[k] != -1000000 ? 1 : 0;
                                }
                            }
                            if (allUsed == 0) {
                                byte k;
                                do {
                                    // The retry loop ends because the check above found at least
                                    // one empty non-base slot.
                                    k = (byte) game.canvas.random(9);
                                } while (game.raiderX[k] != -1000000 || k == 4);
                                game.raiderDir[k] = (byte) (game.canvas.random(2) + 1);
                                // Spawn point follows the slot's cell: the top row starts just
                                // above topMargin, the bottom row below the screen, and the middle
                                // row level with the base's grab centre. The left, right and
                                // centre columns are placed the same way horizontally.
                                if (k < 3) {
                                    game.raiderY[k] = game.topMargin - game.raiderHeight << 8;
                                } else if (k > 5) {
                                    game.raiderY[k] = game.canvas.height << 8;
                                } else {
                                    game.raiderY[k] = game.baseY + 41 - (game.raiderHeight >> 1) << 8;
                                }
                                if (k % 3 == 0) {
                                    game.raiderX[k] = -game.raiderWidth << 8;
                                } else if (k % 3 == 2) {
                                    game.raiderX[k] = game.canvas.width << 8;
                                } else {
                                    game.raiderX[k] = (game.canvas.width >> 1) - (game.raiderWidth >> 1) << 8;
                                }
                            }
                            game.spawnTimer = 45 + game.canvas.random(40);
                        }
                        // With probability 15 in 100 per frame, one random non-base slot reverses
                        // direction, chosen without checking whether that slot is occupied.
                        if (game.canvas.random(100) < 15) {
                            int k;
                            while ((k = game.canvas.random(9)) == 4) {}
                            game.raiderDir[k] = (byte) -game.raiderDir[k];
                        }
                        for (byte k = 0; k < 9; k++) {
                            if (game.raiderX[k] != -1000000) {
                                game.raiderX[k] += game.raiderDir[k] * game.raiderDx[k];
                                game.raiderY[k] += game.raiderDir[k] * game.raiderDy[k];
                                int wobble;
                                // A wobble of -2 for four frames and +2 for the next four is added
                                // across the direction of travel: vertical movers sway sideways
                                // through raiderDy, and purely horizontal movers sway vertically
                                // through raiderDx.
                                if ((game.timeLeft & 7) < 4) {
                                    wobble = -2;
                                } else {
                                    wobble = 2;
                                }
                                game.raiderX[k] += wobble * game.raiderDy[k];
                                if (game.raiderDy[k] == 0) {
                                    game.raiderY[k] += wobble * game.raiderDx[k];
                                }
                                // A raider that leaves the screen gets a fresh positive direction
                                // of 1 or 2, so it heads back in rather than being removed.
                                if (game.raiderX[k] >> 8 < -game.raiderWidth || game.raiderX[k] >> 8 > game.canvas.width
                                        || game.raiderY[k] >> 8 < -game.raiderHeight + game.topMargin || game.raiderY[k] >> 8 > game.canvas.height) {
                                    game.raiderDir[k] = (byte) (game.canvas.random(2) + 1);
                                }
                            }
                        }
                        int keep = 1;
                        // The leading edge is tested against the base: the bottom edge for top-row
                        // raiders and the right edge for left-column raiders.
                        for (byte k = 0; k < 9; k++) {
                            if (k != 4) {
                                int y = game.raiderY[k] >> 8;
                                if (k < 3) {
                                    y += game.raiderHeight - 1;
                                }
                                int x = game.raiderX[k] >> 8;
                                if (k % 3 == 0) {
                                    x += game.raiderWidth - 1;
                                }
                                // A raider inside the base rectangle, inset by 8 or 12 pixels,
                                // loses the game. Unlike the other endings, this break keeps the
                                // frame's keys.
                                if (game.raiderX[k] != -1000000 && x > game.baseX + 8 && x < game.baseX + game.baseWidth - 1 - 12
                                        && y > game.baseY + 8 && y < game.baseY + game.baseHeight - 1 - 8) {
                                    game.raiderX[k] = -1000000;
                                    game.endDelay = 50;
                                    game.phase = 3;
                                    game.phaseTimer = 60;
                                    keepKeys = 1;
                                    break step;
                                }
                                // A grab starts only when the slot's key is pressed, no flash is
                                // running, no grab is in progress and the hitState cooldown has
                                // ended. Starting one makes the frame clear its keys.
                                if (game.isKeyPressed(k + 1) && game.flashTimer < 0 && game.grabSlot == -1 && game.hitState == 0) {
                                    game.grabSlot = k;
                                    keep = 0;
                                    game.grabStep = 0;
                                    game.grabbing = true;
                                }
                            }
                        }
                        if (game.grabSlot >= 0) {
                            int y = game.raiderY[game.grabSlot] >> 8;
                            if (game.grabSlot < 3) {
                                y += game.raiderHeight - 1;
                            }
                            int x = game.raiderX[game.grabSlot] >> 8;
                            if (game.grabSlot % 3 == 0) {
                                x += game.raiderWidth - 1;
                            }
                            // grabStep climbs by 1 per frame while reaching out and falls by 1
                            // while pulling back, and the grab ends at -1.
                            if (game.grabbing) {
                                game.grabStep++;
                            } else {
                                game.grabStep--;
                            }
                            if (game.raiderX[game.grabSlot] != -1000000) {
                                int reachX = game.reachX;
                                int reachY = game.reachY;
                                // Reach is 1.5 times longer along the raider's line of travel:
                                // reachY 20 becomes 30 for a vertical mover.
                                if (game.raiderDx[game.grabSlot] == 0) {
                                    reachY = reachY * 15 / 10;
                                } else if (game.raiderDy[game.grabSlot] == 0) {
                                    reachX = reachX * 15 / 10;
                                }
                                int centerX = game.baseX + 25;
                                int centerY = game.baseY + 41;
                                // The catch window grows linearly with grabStep out of 7. With
                                // reachX 30 and baseWidth 50, spanX at step 3 is (30+25)*3/7 = 23.
                                int spanX = (reachX + (game.baseWidth >> 1)) * game.grabStep / 7;
                                int spanY = (reachY + (game.baseHeight >> 1)) * game.grabStep / 7;
                                if (x > centerX - spanX && x < centerX + spanX && y > centerY - spanY && y < centerY + spanY) {
                                    game.raiderX[game.grabSlot] = -1000000;
                                    game.grabbed = true;
                                    game.grabbing = false;
                                }
                            }
                            // Reaching full extension without a catch backs the grab off by 2 and
                            // starts a 21-frame flash, which blocks a new grab until flashTimer is
                            // below 0.
                            if (game.grabStep == 7) {
                                game.grabbing = false;
                                if (!game.grabbed) {
                                    game.grabStep -= 2;
                                    game.flashTimer = 21;
                                }
                            }
                            // When the retract finishes, a 6-frame cooldown starts. A failed grab
                            // also zeroes blinkTimer, so the next frame decrements it below 0 and
                            // the screen shakes.
                            if (game.grabStep == -1) {
                                game.grabSlot = -1;
                                game.hitState = 6;
                                if (game.grabbed) {
                                    game.grabbed = false;
                                } else {
                                    game.blinkTimer = 0;
                                }
                            }
                        }
                        if (game.hitState != 0) {
                            game.hitState--;
                        }
                        keepKeys = keep;
                        break step;
                    }
                    // Reached only when timeLeft went below 0 this frame, because every in-time
                    // frame leaves through the break above. Outlasting the timer counts as a win.
                    game.phase = 1;
                    game.phaseTimer = 30;
                } else {
                    // Type 5: pop-ups rise from nine holes, and key k+1 hits hole k. popTimer -1
                    // means not yet hit. A hit starts a popTimer of 50 and scores, while pressing
                    // an empty or barely raised hole triggers a penalty wave.
                    if (game.type == 5 && game.phase == 0) {
                        game.timeLeft--;
                        for (byte k = 0; k < 9; k++) {
                            if (game.popTimer[k] == -1 & game.popVisible[k]) {
                                game.popHeight[k] += game.popSpeed[k];
                                // A pop-up waiting at the top counts popWait up, and after more
                                // than 35 frames (5 once wave is 1 or more) it drops at speed 4,
                                // or 12 in the later waves.
                                if (game.popWait[k] > 0) {
                                    int delay = 35;
                                    if (game.wave >= 1) {
                                        delay = 5;
                                    }
                                    if (++game.popWait[k] > delay) {
                                        game.popWait[k] = 0;
                                        if (game.wave < 1) {
                                            game.popSpeed[k] = -4;
                                        } else {
                                            game.popSpeed[k] = -12;
                                        }
                                    }
                                }
                                // The top is popRange plus half popSize. Once there, the pop-up
                                // parks 8 below it with speed 0 and begins waiting.
                                int top = game.popRange + (game.popSize >> 1);
                                if (game.popHeight[k] >= top) {
                                    game.popHeight[k] = top - 8;
                                    game.popSpeed[k] = 0;
                                    game.popWait[k]++;
                                }
                                if (game.popHeight[k] <= 0) {
                                    game.popVisible[k] = false;
                                }
                            }
                        }
                        // wave 0 is normal play. Waves 1 and up form the penalty sequence that the
                        // missed flag starts.
                        if (game.wave == 0) {
                            if (!game.missed) {
                                game.spawnTimer--;
                                if (game.spawnTimer < 0) {
                                    boolean allVisible = true;
                                    for (byte k = 0; k < 9; k++) {
                                        allVisible &= game.popVisible[k];
                                    }
                                    if (!allVisible) {
                                        byte k;
                                        do {
                                            k = (byte) game.canvas.random(9);
                                        } while (game.popVisible[k]);
                                        game.popVisible[k] = true;
                                        game.popHeight[k] = 0;
                                        game.popSpeed[k] = 8;
                                        game.spawnTimer = game.canvas.random(50) + 10;
                                    }
                                }
                                for (byte k = 0; k < 9; k++) {
                                    // A hit counts only once the pop-up has risen above a fifth of
                                    // popRange and has not been hit already. A lower or absent
                                    // pop-up sets missed instead.
                                    if (game.isKeyPressed(k + 1)) {
                                        if (game.popVisible[k]) {
                                            if (game.popHeight[k] > game.popRange / 5) {
                                                if (game.popTimer[k] == -1) {
                                                    game.popWait[k] = 0;
                                                    game.popTimer[k] = 50;
                                                    if (++game.score >= game.targetScore) {
                                                        game.phase = 1;
                                                        game.phaseTimer = 80;
                                                    }
                                                }
                                            } else {
                                                game.missed = true;
                                            }
                                        } else {
                                            game.missed = true;
                                        }
                                    }
                                }
                            } else {
                                // Penalty: every unhit pop-up still rising or parked is sent down,
                                // one point is lost (floored at 0), a 4-frame action is started,
                                // and wave 1 begins.
                                for (int k = 0; k < 9; k++) {
                                    if (game.popVisible[k] & game.popTimer[k] == -1 && game.popSpeed[k] >= 0) {
                                        game.popSpeed[k] = -4;
                                        game.popWait[k] = 0;
                                    }
                                }
                                game.wave++;
                                game.actionTimer = 4;
                                if (--game.score < 0) {
                                    game.score = 0;
                                }
                                game.missed = false;
                            }
                        } else if (game.wave == 1) {
                            // wave 1 waits until every hole is empty and no hit timer is pending
                            // before the column attack starts.
                            boolean allDone = true;
                            for (byte k = 0; k < 9; k++) {
                                allDone = allDone & !game.popVisible[k] & game.popTimer[k] == -1;
                            }
                            if (allDone) {
                                game.wave++;
                            }
                        } else {
                            // The wave counter then advances once per frame, raising holes 0, 3, 6
                            // at wave 2, holes 1, 4, 7 at wave 8 and holes 2, 5, 8 at wave 14, all
                            // at speed 12. Play returns to wave 0 once all holes are empty again.
                            if (game.wave == 2) {
                                for (byte k = 0; k < 9; k += 3) {
                                    game.popVisible[k] = true;
                                    game.popHeight[k] = 0;
                                    game.popSpeed[k] = 12;
                                }
                            }
                            if (game.wave == 8) {
                                for (byte k = 1; k < 9; k += 3) {
                                    game.popVisible[k] = true;
                                    game.popHeight[k] = 0;
                                    game.popSpeed[k] = 12;
                                }
                            }
                            if (game.wave == 14) {
                                for (byte k = 2; k < 9; k += 3) {
                                    game.popVisible[k] = true;
                                    game.popHeight[k] = 0;
                                    game.popSpeed[k] = 12;
                                }
                            }
                            game.wave++;
                            boolean allHidden = true;
                            for (byte k = 0; k < 9; k++) {
                                allHidden &= !game.popVisible[k];
                            }
                            if (allHidden) {
                                game.wave = 0;
                            }
                        }
                        // At timeout, the result depends only on whether score reached
                        // targetScore.
                        if (game.timeLeft < 0) {
                            if (game.score < game.targetScore) {
                                game.phase = 3;
                                game.phaseTimer = 30;
                            } else {
                                game.phase = 1;
                                game.phaseTimer = 30;
                            }
                        }
                    }
                    // Type 1: a sequence of notes, each to be answered with its key before
                    // noteLength half-rate ticks pass. noteState is 0 before the start, 3 for the
                    // current note, 4 once hit, 1 for a finished hit and 2 for a miss.
                    if (game.type == 1 && game.phase == 0) {
                        game.timeLeft++;
                        int pressed = 0;
                        if (game.noteState[0] == 0) {
                            // Play starts only when the first note's key is pressed, which also
                            // counts that note as hit.
                            if (game.isKeyPressed(game.noteKeys[0])) {
                                game.noteState[0] = 4;
                                game.noteIndex = 0;
                                game.score++;
                                game.flashTimer = 10;
                            }
                        } else {
                            if (game.noteState[game.noteIndex] != 4) {
                                int result = 0;
                                // Result is 1 if the note's key is the only key held, and -1 if
                                // any other key is held, whatever order the keys are scanned in.
                                for (byte key = 0; key < 10; key++) {
                                    if (!game.isKeyPressed(key)) {
                                        continue;
                                    }
                                    if (key == game.noteKeys[game.noteIndex]) {
                                        result = 1;
                                        continue;
                                    }
                                    result = -1;
                                    break;
                                }
                                if (result == 1) {
                                    game.noteState[game.noteIndex] = 4;
                                    game.score++;
                                    pressed = 1;
                                    game.flashTimer = 10;
                                } else if (result == -1) {
                                    // A wrong key pushes noteTimer past the note's length, so the
                                    // note ends as a miss on this same frame.
                                    game.noteTimer = game.noteLength[game.noteIndex] + 1;
                                    pressed = 1;
                                }
                            }
                            // noteTimer advances on every second frame only, so a noteLength of 10
                            // lasts about 20 frames.
                            if (game.timeLeft % 2 == 0) {
                                game.noteTimer++;
                            }
                            if (game.noteTimer > game.noteLength[game.noteIndex]) {
                                if (game.noteState[game.noteIndex] == 4) {
                                    game.noteState[game.noteIndex] = 1;
                                } else {
                                    game.noteState[game.noteIndex] = 2;
                                }
                                game.noteTimer = 0;
                                // After the last note, the game is won if enough notes were hit
                                // and lost otherwise.
                                if (++game.noteIndex == game.noteCount) {
                                    if (game.score >= game.targetScore) {
                                        game.phase = 1;
                                        game.phaseTimer = 30;
                                    } else {
                                        game.phase = 3;
                                        game.phaseTimer = 30;
                                    }
                                } else {
                                    game.noteState[game.noteIndex] = 3;
                                }
                            }
                        }
                        // Keys are cleared only on frames where a press was consumed, which makes
                        // the next note need a fresh press.
                        keepKeys = pressed == 0 ? 1 : 0;
                        break step;
                    }
                    // Type 0: the player must press the key of targetSlot. A correct press marks
                    // the slot done and picks another undone slot, while a wrong press costs 40
                    // frames of timeLeft and starts a reshuffle.
                    if (game.type == 0 && game.phase == 0) {
                        game.timeLeft--;
                        if (game.timeLeft < 0) {
                            game.targetSlot = -1;
                            game.phase = 3;
                            game.phaseTimer = 30;
                        }
                        // Input is read only while no reshuffle is running and lastSlot is -1, so
                        // after a correct press the spawnTimer of 15 and lastSlot hold off further
                        // presses.
                        if (game.actionTimer == 0 && game.lastSlot == -1) {
                            for (byte key = 0; key < 10; key++) {
                                if (game.isKeyPressed(key)) {
                                    if (key == game.targetSlot) {
                                        game.slotDone[key] = true;
                                        boolean allDone = true;
                                        for (byte k = 0; k < game.slotCount; k++) {
                                            allDone &= game.slotDone[k];
                                        }
                                        if (allDone) {
                                            game.phase = 1;
                                            game.phaseTimer = 30;
                                            game.targetSlot = -1;
                                        } else {
                                            do {
                                                game.targetSlot = (byte) game.canvas.random(game.slotCount);
                                            } while (game.slotDone[game.targetSlot]);
                                        }
                                        game.lastSlot = key;
                                        game.spawnTimer = 15;
                                        keepKeys = 0;
                                        break step;
                                    }
                                    game.actionTimer = 4;
                                    game.timeLeft -= 40;
                                    keepKeys = 0;
                                    break step;
                                }
                            }
                        } else if (game.actionTimer == 1) {
                            // On the last frame of the action, the open slots are gathered so that
                            // only undone slots are retargeted and shuffled. With fewer than two
                            // open, nothing changes.
                            byte[] open = new byte[game.slotCount];
                            int openCount = 0;
                            for (byte k = 0; k < game.slotCount; k++) {
                                if (!game.slotDone[k]) {
                                    open[openCount] = k;
                                    openCount++;
                                }
                            }
                            if (openCount >= 2) {
                                game.targetSlot = open[game.canvas.random(openCount)];
                                // shuffle the remaining slots
                                for (byte round = 0; round < 10; round++) {
                                    byte first = open[game.canvas.random(openCount)];
                                    byte second = open[game.canvas.random(openCount)];
                                    int value = game.slotValues[first];
                                    game.slotValues[first] = game.slotValues[second];
                                    game.slotValues[second] = value;
                                    byte shapeA = open[game.canvas.random(openCount)];
                                    byte shapeB = open[game.canvas.random(openCount)];
                                    short shape = game.slotShapes[shapeA];
                                    game.slotShapes[shapeA] = game.slotShapes[shapeB];
                                    game.slotShapes[shapeB] = shape;
                                    byte colorA = open[game.canvas.random(openCount)];
                                    byte colorB = open[game.canvas.random(openCount)];
                                    short color = game.slotColors[colorA];
                                    game.slotColors[colorA] = game.slotColors[colorB];
                                    game.slotColors[colorB] = color;
                                    byte frameA = open[game.canvas.random(openCount)];
                                    byte frameB = open[game.canvas.random(openCount)];
                                    short frame = game.slotFrames[frameA];
                                    game.slotFrames[frameA] = game.slotFrames[frameB];
                                    game.slotFrames[frameB] = frame;
                                    byte sizeA = open[game.canvas.random(openCount)];
                                    byte sizeB = open[game.canvas.random(openCount)];
                                    short size = game.slotSizes[sizeA];
                                    game.slotSizes[sizeA] = game.slotSizes[sizeB];
                                    game.slotSizes[sizeB] = size;
                                }
                            }
                        }
                    }
                    // Type 3: the runner moves left and right along the ground and jumps over
                    // obstacles that arc in from the left. Positions and sizes are fixed point
                    // with 8 fractional bits. Touching an obstacle loses, and outlasting timeLeft
                    // wins.
                    if (game.type == 3 && game.phase == 0) {
                        game.timeLeft--;
                        int limitX = game.canvas.width << 8;
                        game.spawnTimer--;
                        if (game.spawnTimer < 0) {
                            int allUsed = 1;
                            byte slot;
                            for (slot = 0; slot < game.obstacleCount && (allUsed &= game.obstacleX[slot] != -1000000 ? 1 : 0) != 0; slot++) {}
                            if (allUsed == 0) {
                                // Speed is obstacleBaseSpeed plus random(half of it), shifted by
                                // 7, which is half a pixel per unit: a base of 4 gives 2 or 2.5
                                // pixels per frame.
                                game.obstacleSpeed[slot] = game.canvas.random(game.obstacleBaseSpeed >> 1) + game.obstacleBaseSpeed << 7;
                                // The arc phase starts at 85 instead of 0, so a new obstacle
                                // enters partway through its first hop.
                                game.obstaclePhase[slot] = 85;
                                game.obstacleJump[slot] = (byte) (game.canvas.random(10) + 1);
                                game.obstacleX[slot] = -game.obstacleWidth;
                            }
                            game.spawnTimer = 100 + game.canvas.random(77);
                        }
                        // The runner's hit box is shrunk by 12 pixels on the right (3072 / 256)
                        // and by 8 on the bottom (2048 / 256).
                        int runnerRight = game.runnerX + game.runnerWidth - 3072;
                        int runnerBottom = game.runnerY + game.runnerHeight - 2048;
                        for (byte k = 0; k < game.obstacleCount; k++) {
                            if (game.obstacleX[k] != -1000000) {
                                int obstacleRight = game.obstacleX[k] + game.obstacleWidth;
                                int obstacleBottom = game.obstacleY[k] + game.obstacleHeight;
                                if (game.obstacleX[k] >= game.runnerX && game.obstacleX[k] <= runnerRight && game.obstacleY[k] >= game.runnerY
                                        && game.obstacleY[k] <= runnerBottom || obstacleRight >= game.runnerX && obstacleRight <= runnerRight
                                        && game.obstacleY[k] >= game.runnerY && game.obstacleY[k] <= runnerBottom || game.obstacleX[k] >= game.runnerX
                                        && game.obstacleX[k] <= runnerRight && obstacleBottom >= game.runnerY && obstacleBottom <= runnerBottom
                                        || obstacleRight >= game.runnerX && obstacleRight <= runnerRight && obstacleBottom >= game.runnerY
                                        && obstacleBottom <= runnerBottom) {
                                    game.obstacleX[k] = -1000000;
                                    game.endDelay = 50;
                                    game.phase = 3;
                                    game.phaseTimer = 80;
                                }
                            }
                        }
                        for (byte k = 0; k < game.obstacleCount; k++) {
                            if (game.obstacleX[k] != -1000000) {
                                // Phase past 180 starts a new hop from ground level.
                                if (game.obstaclePhase[k] > 180) {
                                    game.obstacleY[k] = game.canvas.height + 1 - (game.obstacleHeight >> 8) << 8;
                                    game.obstaclePhase[k] = 0;
                                }
                                game.obstacleX[k] += game.obstacleSpeed[k];
                                // Height above the ground is sin(phase) times a share of the play
                                // height (obstacleJump tenths of it), shifted right by 8, so sin's
                                // result is treated as a fraction with 8 fractional bits.
                                game.obstacleY[k] = game.canvas.height - (game.obstacleHeight >> 8) - (sin(game.obstaclePhase[k])
                                        * ((game.canvas.height - 1 - game.topMargin - (game.obstacleHeight >> 8)) * game.obstacleJump[k] / 10) >> 8)
                                        << 8;
                                game.obstaclePhase[k] += 5;
                                if (game.obstacleX[k] > limitX) {
                                    game.obstacleX[k] = -1000000;
                                }
                            }
                        }
                        int moved = 0;
                        if (game.canvas.leftPressed | game.canvas.key4Pressed | game.canvas.key1Pressed) {
                            // Acceleration and decay are both 192 per frame (0.75 pixel). Any
                            // velocity smaller than that snaps to 0.
                            game.runnerVel -= 192;
                            moved = 1;
                        }
                        if (game.canvas.rightPressed | game.canvas.key6Pressed | game.canvas.key3Pressed) {
                            game.runnerVel += 192;
                            moved = 1;
                        }
                        if (game.runnerVel != 0 && moved == 0) {
                            game.runnerVel = game.runnerVel > 0 ? game.runnerVel - 192 : game.runnerVel + 192;
                        }
                        if (game.runnerVel < 192 && game.runnerVel > -192) {
                            game.runnerVel = 0;
                        }
                        game.runnerX += game.runnerVel;
                        if (game.runnerX < 0) {
                            // A wall hit faster than 1024 (4 pixels per frame) shakes the screen.
                            // The runner rebounds at half speed in the other direction.
                            if (game.runnerVel > 1024 || game.runnerVel < -1024) {
                                game.shake = 4;
                            }
                            game.runnerX = 0;
                            game.runnerVel = -(game.runnerVel >> 1);
                        }
                        if (game.runnerX + game.runnerWidth > limitX) {
                            if (game.runnerVel > 1024 || game.runnerVel < -1024) {
                                game.shake = 4;
                            }
                            game.runnerX = limitX - game.runnerWidth;
                            game.runnerVel = -(game.runnerVel >> 1);
                        }
                        if (game.canvas.upPressed | game.canvas.key1Pressed | game.canvas.key3Pressed | game.canvas.key2Pressed && !game.jumping) {
                            game.jumping = true;
                        }
                        // A jump rebuilds y from the ground each frame and lifts it by sin(angle)
                        // times half the screen height. Angle steps by 8 from 0 to 176, so the
                        // jump lasts 23 frames before it resets at 184.
                        if (game.jumping) {
                            game.runnerY = (game.canvas.height << 8) - game.runnerHeight;
                            if (game.jumpAngle >= 180) {
                                game.jumping = false;
                                game.jumpAngle = 0;
                                game.runnerY = (game.canvas.height << 8) - game.runnerHeight;
                                game.bobAngle = 0;
                            } else {
                                game.runnerY -= sin(game.jumpAngle) * (game.canvas.height >> 1);
                                game.jumpAngle += 8;
                            }
                        } else {
                            // When not jumping, the runner gets a small oscillating offset added
                            // each frame, giving an idle bob.
                            game.runnerY += sin(game.bobAngle) >> 2;
                            game.bobAngle += 4;
                        }
                        if (game.timeLeft < 0) {
                            game.phase = 1;
                            game.phaseTimer = 30;
                        }
                    }
                }
                // Normal frames keep the keys, so held directions carry over to the next frame.
                keepKeys = 1;
            }
            if (keepKeys == 0) {
                clearKeys();
            }
            // Won (2) or lost (4): only a win sets dirty and adds 1000 credits before the menu is
            // shown again.
            if (this.bounds.phase == 2 || this.bounds.phase == 4) {
                dirty = this.bounds.phase == 2;
                if (dirty) {
                    this.credits += 1000;
                    saveData[13] = this.credits;
                }
                returnToMenu();
                return;
            }
            if (backPressed) {
                clearKeys();
                buildOptionsMenu();
                return;
            }
        } else if (frameCounter == 64) {
            if (!decoder.load(awaitingSubmit, cellIndex & 0xff, cellIndex >> 8 == 1, bonusSlot, tutorialStep, codeOffset, waitTimer,
                    bitSeed, itemQuantities, itemId, hintLeft, width, height)) {
                stateTimer++;
            } else {
                enterScreen(11);
            }
        } else if (frameCounter == 11) {
            if (backPressed) {
                clearKeys();
                buildOptionsMenu();
                return;
            }
            decoder.update();
            int status;
            // Race status from stat 21: 3 leaves with no reward, and 4 marks a finished race,
            // which is scored here and then shown on screen 61.
            if ((status = decoder.getStat(21, 0)) == 3) {
                dirty = false;
                returnToMenu();
            } else if (status == 4) {
                // Position is 1-based (the loop below stores racer k at order[place-1]).
                // racerCount comes from stat 20, which also limits the number of standings lines.
                int position = decoder.getStat(2, bitSeed);
                int racerCount = decoder.getStat(20, 0);
                boolean needsLead = false;
                wrongAnswer = false;
                dirty = false;
                int raceKind;
                // Shops 52 and 54 use pass/fail goals (raceKind 0 and 1), the medal list 53 grades
                // medals (raceKind 2), and any other source, such as the car screen's race, uses
                // raceKind 3 with no goal and dirty left false.
                if (menuMode != 52 && menuMode != 54) {
                    if (menuMode == 53) {
                        raceKind = 2;
                        int points = decoder.getStat(6, bitSeed);
                        int earned = decoder.getStat(8, bitSeed);
                        this.budget += earned;
                        saveData[23] = this.budget;
                        int goldLimit;
                        int silverLimit;
                        int bronzeLimit;
                        // Entries of -1 use limits of 75, 60 and 45. Otherwise the low three bytes
                        // give the gold, silver and bronze limits, each masked to 0..255.
                        if (targetScores[this.cursor] == -1) {
                            goldLimit = 75;
                            silverLimit = 60;
                            bronzeLimit = 45;
                        } else {
                            goldLimit = targetScores[this.cursor] & 0xff;
                            silverLimit = targetScores[this.cursor] >> 8 & 0xff;
                            bronzeLimit = targetScores[this.cursor] >> 16 & 0xff;
                        }
                        pickMode = 0;
                        int result = -1;
                        int sign = 1;
                        // Option 1 grades on finishing position with sign -1, so a lower position
                        // is better: with gold 1 and silver 2, position 2 fails -2 >= -1 but
                        // passes -2 >= -2 and earns silver.
                        if (this.currentOption == 1) {
                            result = position;
                            sign = -1;
                        } else if (this.currentOption == 6) {
                            result = itemQuantities.length - decoder.getStat(20, 0);
                        } else if (this.currentOption == 10) {
                            result = decoder.getStat(10, bitSeed);
                            // A nonzero top byte in the limits inverts this stat to 100 minus its
                            // value, so that the higher-is-better comparison still applies.
                            if (targetScores[this.cursor] >> 24 != 0) {
                                result = 100 - result;
                            }
                        } else if (this.currentOption != 5 && targetScores[this.cursor] != -1) {
                            if (this.currentOption != 7 && this.currentOption != 22) {
                                if (this.currentOption == 18) {
                                    result = decoder.getStat(11, bitSeed);
                                }
                            } else {
                                result = earned;
                            }
                        } else {
                            result = points;
                        }
                        if (sign * result >= sign * goldLimit) {
                            pickMode = 1;
                        } else if (sign * result >= sign * silverLimit) {
                            pickMode = 2;
                        } else if (sign * result >= sign * bronzeLimit) {
                            pickMode = 3;
                        }
                        // A medal is taken back when the player finished last in a field of more
                        // than one, for the listed options and for default-limit options other
                        // than 17 and 9.
                        if (pickMode != 0 && (this.currentOption == 7 || this.currentOption == 5 || this.currentOption == 22 || this.currentOption == 21
                                || this.currentOption == 13 || this.currentOption == 19
                                || targetScores[this.cursor] == -1 && this.currentOption != 17 && this.currentOption != 9) && position == racerCount && racerCount != 1) {
                            pickMode = 0;
                            wrongAnswer = true;
                        }
                        dirty = pickMode != 0;
                    } else {
                        raceKind = 3;
                    }
                } else {
                    // Goal shops pass or fail per option, for example options 1 to 4 require
                    // finishing at that place or better (option 3 means top three), option 5 needs
                    // 50 points, option 10 needs 60 in stat 10, and options 11 and 12 need a zero
                    // stat.
                    raceKind = menuMode == 52 ? 0 : 1;
                    if (this.currentOption == 22) {
                        dirty = decoder.getStat(8, bitSeed) >= 18;
                        needsLead = true;
                    } else if (this.currentOption <= 4 && this.currentOption >= 1) {
                        dirty = position <= this.currentOption;
                    } else if (this.currentOption == 5) {
                        dirty = decoder.getStat(6, bitSeed) >= 50;
                        needsLead = true;
                    } else if (this.currentOption == 6) {
                        // The goal passes when stat 20 is at most the racer count minus 2: with
                        // six racers, 4 or fewer.
                        dirty = racerCount - 1 <= itemQuantities.length - 2 - 1;
                    } else if (this.currentOption == 7) {
                        dirty = decoder.getStat(8, bitSeed) >= 10;
                        needsLead = true;
                    } else if (this.currentOption != 9) {
                        if (this.currentOption == 10) {
                            dirty = decoder.getStat(10, bitSeed) >= 60;
                        } else if (this.currentOption == 11) {
                            dirty = decoder.getStat(8, bitSeed) == 0;
                        } else if (this.currentOption == 12) {
                            dirty = decoder.getStat(9, bitSeed) == 0;
                        } else if (this.currentOption == 13) {
                            dirty = true;
                            needsLead = true;
                        } else if (this.currentOption != 15 && this.currentOption != 17) {
                            if (this.currentOption == 18) {
                                dirty = decoder.getStat(11, bitSeed) >= 10;
                            } else if (this.currentOption == 19) {
                                dirty = true;
                                needsLead = true;
                            } else if (this.currentOption == 21) {
                                dirty = true;
                                needsLead = true;
                            } else {
                                dirty = true;
                            }
                        } else {
                            dirty = true;
                        }
                    } else {
                        dirty = true;
                    }
                    // Goals flagged needsLead, which include some that always pass, still fail if
                    // the player came last among more than one racer.
                    if (needsLead & dirty && position == racerCount && racerCount != 1) {
                        dirty = false;
                        wrongAnswer = true;
                    }
                }
                // Races started from menu 8 skip the credit award and the random slot. All others
                // store random(4) in slot 93+raceKind and add the player's stat 4 to credits.
                if (menuMode != 8) {
                    saveData[raceKind + 93] = random(4);
                    this.credits += decoder.getStat(4, bitSeed);
                    saveData[13] = this.credits;
                }
                // The player's zero-based finishing place is stored per race kind in slots 96 to
                // 99.
                saveData[raceKind + 96] = position - 1;
                String text = "";
                int[] order = new int[itemQuantities.length];
                int[] scores = new int[itemQuantities.length];
                // Racers are reordered by finishing place, so order and scores are indexed by
                // place rather than by racer.
                for (int k = 0; k < itemQuantities.length; k++) {
                    int place = decoder.getStat(2, k);
                    order[place - 1] = itemQuantities[k];
                    scores[place - 1] = decoder.getStat(4, k);
                }
                int finished = decoder.getStat(20, 0);
                int bonusNumber = 1;
                // Each line reads place, name, a slash and the score, with a \N marker ending it.
                // The name is text 108 + id % 8 + 1, so id 3 gives text 112, and ids above 8 share
                // names and get a " .n" suffix: id 10 shows text 111 followed by " .1".
                for (int k = 0; k < finished; k++) {
                    String line = new StringBuffer().append(text).append(String.valueOf(k + 1)).append(". ").toString();
                    String entry = new StringBuffer().append(line).append(getText(108 + order[k] % 8 + 1)).toString();
                    if (order[k] > 8) {
                        entry = new StringBuffer().append(entry).append(" .").append(bonusNumber).toString();
                        bonusNumber++;
                    }
                    text = new StringBuffer().append(entry).append(" / ").append(scores[k]).append("\\N").toString();
                }
                stateTimer = 0;
                if (menuFrame == null) {
                    menuFrame = loadImage("MF");
                }
                if (headerImage == null) {
                    headerImage = loadImage("TOP");
                }
                // A borderSize of 2 comes from the missing-frame fallback at boot, and then a
                // 4-pixel margin is used instead.
                int margin = borderSize == 2 ? 4 : borderSize;
                panel.layout(text, margin, headerHeight + margin, width - (margin << 1), height - headerHeight - (margin << 1) - bottomBarHeight, 8, 0, 0, 4);
                contentBottom = panel.measure(true) - borderSize;
                contentHeight = panel.measure(false) + (borderSize << 1);
                bottomBarVisible = true;
                setLabels(-1, -1, -1, false);
                // Switches directly to screen 61 rather than through enterScreen, keeping the
                // panel just laid out and the cleared labels.
                frameCounter = 61;
                saveSettings();
            }
        } else if (frameCounter == 61) {
            stateTimer++;
            // The results timeline is 7*(lines+2) frames per phase: reveal, then hide, then leave.
            // With 5 lines that is 49, so reveal runs to 98, hide to 147, and the screen leaves at
            // 147.
            int lineCount = panel.lines.length;
            int phaseLength = 7 * (lineCount + 2);
            boolean selected;
            // The first select, key 5 or footer press jumps to the fully shown state. After that,
            // only select skips straight to the end.
            if ((selected = this.selectPressed) | hasFooter | key5Pressed) {
                clearKeys();
                if (stateTimer < phaseLength) {
                    stateTimer = phaseLength;
                    panel.visibleLines = lineCount;
                } else if (selected) {
                    stateTimer = phaseLength * 3;
                }
            }
            if (stateTimer == phaseLength) {
                setLabels(3, -1, -1, false);
            }
            if (stateTimer < phaseLength << 1) {
                // One line is shown or hidden every 8 frames, on ticks where the low three bits
                // are zero.
                if ((stateTimer & 7) == 0 && panel.visibleLines < lineCount) {
                    panel.visibleLines++;
                }
            } else if (stateTimer < phaseLength * 3) {
                if ((stateTimer & 7) == 0 && panel.visibleLines > 0) {
                    panel.visibleLines--;
                }
            } else if (stateTimer == phaseLength * 3) {
                // Practice races from menu 8 return to that menu through enterScreen, and all
                // others go back through returnToMenu.
                if (menuMode != 8) {
                    returnToMenu();
                    return;
                }
                enterScreen(menuMode);
                return;
            }
            panel.update();
        } else if (frameCounter == 62) {
            // While dirty, confetti falls from two points a quarter and three quarters across,
            // just above the top edge.
            if (dirty) {
                spawnParticles(3 * (width >> 2), -20, random(15000), 3000 + random(2000));
                spawnParticles(width >> 2, -20, random(15000), 3000 + random(2000));
                updateParticles();
            }
            panel.update();
            if (this.selectPressed) {
                clearKeys();
                paused = true;
                enterScreen(menuMode);
            }
        } else if (frameCounter == 59) {
            // Item info panel. Back recomputes the list frame for screen 19 and switches to it
            // directly, with no enterScreen, so the list keeps its selection.
            panel.update();
            if (backPressed) {
                clearKeys();
                contentBottom = menuRight - 1 - (borderSize >> 1);
                contentHeight = rowsUsed * rowHeight + borderSize;
                // A scrolling list, with fewer rows shown than items, gets extraSpace split evenly
                // above and below.
                if (rowsUsed != items.length) {
                    contentBottom -= extraSpace >> 1;
                    contentHeight += extraSpace;
                }
                setLabels(3, 5, -1, false);
                frameCounter = 19;
            }
        } else if (frameCounter == 19) {
            moveSelection();
            if (this.selectPressed || hasFooter || key5Pressed) {
                clearKeys();
                // Pause menu: 11 resumes the race with music 4, 50 resumes the mini-game with
                // music 3, 22 asks to quit, 59 shows the current item's details, 63 restarts and
                // 66 toggles sound. Any other code enters that screen.
                switch (itemCodes[this.menuIndex]) {
                    case 11:
                        setLabels(-1, 19, -1, false);
                        playMusic(4);
                        frameCounter = itemCodes[this.menuIndex];
                        break;
                    case 22:
                        showMessage(getText(204), getText(1), getText(2), 22, frameCounter, false);
                        break;
                    case 50:
                        setLabels(-1, 19, -1, false);
                        playMusic(3);
                        frameCounter = itemCodes[this.menuIndex];
                        break;
                    case 59:
                        {
                            String text = describeItem(this.currentOption, this.menuMode == 53, true);
                            updateValueLabel(false);
                            // The text height is reduced by one fontHeight2 line for the hint and,
                            // when scrollOffset is not -1, by the ITEMS image height plus 12. The
                            // image is loaded on first use.
                            int imageSpace = 0;
                            byte lineSpace = 0;
                            if (hintText != "") {
                                lineSpace = fontHeight2;
                                if (scrollOffset != -1) {
                                    if (infoImage == null) {
                                        infoImage = loadImage("ITEMS");
                                    }
                                    imageSpace = infoImage.getHeight() + 12;
                                }
                            }
                            panel.layout(text, borderSize, headerHeight + borderSize, width - (borderSize << 1),
                                    height - headerHeight - (borderSize << 1) - bottomBarHeight - lineSpace - imageSpace, 0, -1, 1, 0);
                            // With a hint but no image, a 6-pixel gap is still added below the
                            // text.
                            if (imageSpace == 0 && hintText != "") {
                                imageSpace = 6;
                            }
                            textBottom = panel.measure(true);
                            contentBottom = textBottom - borderSize;
                            contentHeight = panel.measure(false) + lineSpace + imageSpace + (borderSize << 1);
                            textBottom += panel.measure(false) + imageSpace;
                            setLabels(-1, 5, -1, false);
                            frameCounter = 59;
                            break;
                        }
                    case 63:
                        paused = true;
                        stopMusic();
                        awaitingSubmit = true;
                        // A restart sets awaitingSubmit, which is passed to decoder.load, and goes
                        // through the loading screen 64 when the pause came from a running race.
                        enterScreen(lastScreen == 11 ? 64 : lastScreen);
                        break;
                    case 66:
                        {
                            // saveData[130] flips between 0 and 1, and the label text (153 or 154)
                            // is chosen from the value before the flip. The race engine's sound is
                            // refreshed straight away.
                            int soundSetting = saveData[130];
                            saveData[130] = soundSetting == 0 ? 1 : 0;
                            String text = new StringBuffer().append(getText(152)).append(" ").append(getText(soundSetting == 0 ? 153 : 154))
                                    .toString();
                            setItem(this.menuIndex, text);
                            decoder.sound.refresh();
                            break;
                        }
                    default:
                        paused = true;
                        enterScreen(itemCodes[this.menuIndex]);
                        break;
                }
            }
            // Back resumes the screen in itemCodes[0], assigned directly so the paused race or
            // mini-game keeps its state.
            if (backPressed) {
                clearKeys();
                frameCounter = itemCodes[0];
                setLabels(-1, 19, -1, false);
            }
        } else if (frameCounter == 1) {
            // Boot performs one stateTimer step each time animTick passes 2, roughly every third
            // frame. Steps 6 to 9 and 11 do nothing and only add delay.
            if (animTick > 2) {
                animTick = 0;
                if (stateTimer == 0) {
                    this.languageIndex = 0;
                    highlightIndex = -1;
                    matchIndex = 0;
                    this.playerName = "A";
                    for (int k = 1; k < 5; k++) {
                        this.playerName = new StringBuffer().append(this.playerName).append("_").toString();
                    }
                    this.labelB = "0";
                    for (int k = 1; k < 11; k++) {
                        this.labelB = new StringBuffer().append(this.labelB).append("_").toString();
                    }
                    // First run seeds both high-score tables with ten defaults from 10000 down to
                    // 1000 and turns sound off.
                    if (saveData[0] == 0) {
                        saveData[0] = 1;
                        // default high score tables
                        for (int table = 0; table < 2; table++) {
                            addHighScore(10000, "ACE  ", table);
                            addHighScore(9000, "BLAZE", table);
                            addHighScore(8000, "COMET", table);
                            addHighScore(7000, "DRIFT", table);
                            addHighScore(6000, "EMBER", table);
                            addHighScore(5000, "FROST", table);
                            addHighScore(4000, "GLINT", table);
                            addHighScore(3000, "HAVOC", table);
                            addHighScore(2000, "IONIC", table);
                            addHighScore(1000, "JOLT ", table);
                        }
                        saveData[130] = 0;
                        saveHighScores();
                    }
                }
                if (stateTimer == 1) {
                    initResources();
                }
                if (stateTimer == 2) {
                    loadLanguage(true);
                }
                if (stateTimer == 3) {
                    itemCodes = new int[16];
                    // The values in resource C are read in a fixed order. The seven unnamed reads
                    // skip values, so any change to that resource's layout has to keep this order.
                    DataReader reader = openData("C");
                    menuLeft = reader.readInt();
                    menuTop = reader.readInt();
                    menuSpacing = reader.readInt();
                    titleX = reader.readInt();
                    titleY = reader.readInt();
                    logoX = reader.readInt();
                    logoY = reader.readInt();
                    arrowLeftX = reader.readInt();
                    arrowRightX = reader.readInt();
                    arrowY = reader.readInt();
                    tabX = reader.readInt();
                    tabY = reader.readInt();
                    tabWidth = reader.readInt();
                    tabHeight = reader.readInt();
                    reader.readInt();
                    reader.readInt();
                    reader.readInt();
                    reader.readInt();
                    reader.readInt();
                    reader.readInt();
                    reader.readInt();
                    itemX = reader.readInt();
                    itemY = reader.readInt();
                    itemWidth = reader.readInt();
                    itemHeight = reader.readInt();
                    priceX = reader.readInt();
                    priceY = reader.readInt();
                    statX = reader.readInt();
                    statY = reader.readInt();
                    setLabels(-1, -1, -1, false);
                    bottomBarHeight = 16;
                    boxX = 16;
                }
                if (stateTimer == 4) {
                    menuFrame = loadImage("MF");
                    if (menuFrame != null) {
                        borderSize = menuFrame.getHeight() >> 1;
                    } else {
                        borderSize = 2;
                    }
                }
                if (stateTimer == 5) {
                    menuSprites = new MidiPlayer[5];
                    menuSprites[0] = loadMusic("MMENU");
                    menuSprites[1] = loadMusic("MWON");
                    menuSprites[2] = loadMusic("MLOST");
                    menuSprites[3] = loadMusic("MMINI");
                    menuSprites[4] = loadMusic("MGAME");
                }
                if (stateTimer == 10) {
                    titleImage = loadCombinedImage("T1", "T2");
                }
                if (stateTimer == 12) {
                    // With no saved language, the language screen opens with focusIndex -1 and the
                    // rest of boot is skipped. Otherwise the saved language is reloaded and screen
                    // 6 follows.
                    if (saveData[1] == 0) {
                        focusIndex = -1;
                        enterScreen(2);
                        return;
                    }
                    this.languageIndex = saveData[2];
                    loadLanguage(false);
                    enterScreen(6);
                }
                stateTimer++;
            }
        } else if (frameCounter == 2) {
            moveSelection();
            if (this.selectPressed || hasFooter || key5Pressed) {
                key5Pressed = false;
                hasFooter = false;
                this.selectPressed = false;
                paused = true;
                // The chosen language is saved at once. First run continues to screen 6, while a
                // later change returns to options with matchIndex 2. loadLanguage runs after
                // enterScreen on this same frame.
                this.languageIndex = itemCodes[this.menuIndex];
                saveData[1] = 1;
                saveData[2] = this.languageIndex;
                saveSettings();
                if (focusIndex == -1) {
                    focusIndex = this.languageIndex;
                    enterScreen(6);
                } else {
                    focusIndex = this.languageIndex;
                    matchIndex = 2;
                    enterScreen(9);
                }
                loadLanguage(false);
            }
            if (backPressed) {
                clearKeys();
                // On first run, back is ignored because there is no earlier language to restore.
                if (focusIndex != -1) {
                    this.languageIndex = focusIndex;
                    matchIndex = 2;
                    enterScreen(9);
                }
            }
        } else if (frameCounter == 3) {
            // Every fourth frame, four sparkles are re-rolled within the logo's bounds: even
            // indices land in the right half and odd ones in the left half.
            if (sparkleImage != null && (animTick & 3) == 1) {
                int top = (height - logoImage.getHeight() - (height >> 3) >> 1) + 10;
                int halfWidth = (logoImage.getWidth() >> 1) - 15;
                for (int k = 0; k < 4; k++) {
                    if (k % 2 == 0) {
                        animFrom[k] = (width >> 1) + random(halfWidth - sparkleImage.getWidth());
                    } else {
                        animFrom[k] = (width >> 1) - random(halfWidth);
                    }
                    animTo[k] = top + random(logoImage.getHeight() - 20 - sparkleImage.getHeight());
                }
            }
            // The splash leaves for boot after 150 frames or on key 5 or the footer key.
            if (animTick > 150 || key5Pressed || hasFooter) {
                enterScreen(1);
            }
        } else if (frameCounter == 6) {
            // The answer here, back or select, sets active before moving on to screen 5.
            if (backPressed) {
                active = false;
                enterScreen(5);
            } else if (this.selectPressed | key5Pressed | hasFooter) {
                active = true;
                enterScreen(5);
            }
        } else if (frameCounter == 5) {
            if (key5Pressed || hasFooter || animTick > 150) {
                enterScreen(8);
            }
        } else if (frameCounter == 7) {
            if (animTick > 4) {
                enterScreen(this.frameCounter2);
            }
        } else if (frameCounter == 10) {
            moveSelection();
            if (backPressed) {
                backPressed = false;
                paused = true;
                if (menuMode == 8) {
                    matchIndex = frameCounter;
                }
                enterScreen(menuMode);
            }
            if (this.selectPressed || hasFooter || key5Pressed) {
                key5Pressed = false;
                hasFooter = false;
                this.selectPressed = false;
                // High-score menu: 20 asks to fetch the online table (httpPhase 24), 21 opens the
                // local table, and 29 asks before name entry.
                switch (itemCodes[this.menuIndex]) {
                    case 20:
                        httpPhase = 24;
                        showMessage(getText(104), getText(1), getText(2), 25, 20, true);
                        break;
                    case 21:
                        paused = true;
                        enterScreen(itemCodes[this.menuIndex]);
                        break;
                    case 29:
                        showMessage(new StringBuffer().append(getText(149)).append(getText(151)).toString(), getText(1), getText(2), 29, 10,
                                false);
                        break;
                    default:
                        break;
                }
            }
        } else if (frameCounter == 21) {
            if (backPressed) {
                backPressed = false;
                paused = true;
                matchIndex = frameCounter;
                highlightIndex = -1;
                enterScreen(10);
            }
        } else if (frameCounter == 20) {
            if (backPressed) {
                backPressed = false;
                paused = true;
                matchIndex = frameCounter;
                enterScreen(10);
            }
        } else if (frameCounter == 25) {
            // Back aborts the request by marking the connection cancelled, releasing it and
            // reporting an error through it.
            if (backPressed) {
                backPressed = false;
                HttpStartThread connection = this.httpConnection;
                System.out.println("http stop connection");
                connection.cancelled = true;
                connection.release();
                connection.notifyError();
            }
            // The request is issued only on the frame where animTick equals 3, so it starts once
            // per visit and the screen can draw before the network work begins.
            if (animTick == 3) {
                if (httpPhase == 27) {
                    HttpStartThread connection;
                    (connection = this.httpConnection).thread = new Thread(connection);
                    System.out.println(new StringBuffer().append("http start connection: ").append(connection.url).toString());
                    connection.response = "";
                    connection.cancelled = false;
                    connection.running = true;
                    connection.thread.start();
                } else if (httpPhase == 24) {
                    this.httpConnection.fetch(new StringBuffer().append("get.php?game_id=GAME_ID&limit=").append(10).toString());
                } else {
                    // Score submission: the score and name fields are encoded with the build key,
                    // combined with the build name, encoded again with the game key and sent as d.
                    HttpStartThread connection = this.httpConnection;
                    String link = new StringBuffer().append("p=").append(savedScore).append("&n=").append(this.playerName).append("&pn=")
                            .append(this.labelB).append("&t=").append("").toString();
                    System.out.println(new StringBuffer().append("build name: ").append(connection.config.buildName).toString());
                    System.out.println(new StringBuffer().append("hs link: ").append(link).toString());
                    String payload = new StringBuffer().append("b=").append(connection.config.buildName).append("&d=")
                            .append(HttpStartThread.encode(link, connection.config.buildKey)).toString();
                    connection.fetch(new StringBuffer().append("add.php?g=GAME_ID&d=").append(HttpStartThread.encode(payload, connection.config.gameKey)).toString());
                }
                savedScore = 0;
            }
        } else if (frameCounter == 29) {
            hasHelp = checkBreaks(0);
            if (this.selectPressed && hasHelp) {
                this.selectPressed = false;
                this.playerName = getSegmentName(0, true);
                int found = 0;
                // If this name already holds this score in the local table, that row is
                // highlighted instead of adding a duplicate.
                for (int k = 0; k < 10; k++) {
                    if (this.playerName.equals(getHighScoreName(k, 0)) && getHighScore(k, 0) == savedScore) {
                        found = 1;
                        highlightIndex = k;
                        break;
                    }
                }
                if (found == 0) {
                    highlightIndex = addHighScore(savedScore, this.playerName, 0);
                }
                nameEntered = true;
                // After local entry, a dialog offers online submission through screen 25, with
                // cancel going to the local table at 21.
                httpPhase = 23;
                showMessage(getText(105), getText(1), getText(2), 25, 21, true);
                saveSettings();
            }
        } else if (frameCounter == 8) {
            moveSelection();
            if (this.selectPressed || hasFooter || key5Pressed) {
                clearKeys();
                // Main menu: 9 options and 55 car select record lastScreen and menuMode as 8, 10
                // sets menuMode before opening the high scores, 22 asks to quit, and the other
                // codes enter their screen with matchIndex set.
                switch (itemCodes[this.menuIndex]) {
                    case 9:
                        paused = true;
                        matchIndex = itemCodes[this.menuIndex];
                        lastScreen = frameCounter;
                        menuMode = frameCounter;
                        enterScreen(itemCodes[this.menuIndex]);
                        break;
                    case 10:
                        menuMode = frameCounter;
                        paused = true;
                        enterScreen(itemCodes[this.menuIndex]);
                        break;
                    case 13:
                        paused = true;
                        matchIndex = itemCodes[this.menuIndex];
                        enterScreen(itemCodes[this.menuIndex]);
                        break;
                    case 14:
                        paused = true;
                        matchIndex = itemCodes[this.menuIndex];
                        enterScreen(itemCodes[this.menuIndex]);
                        break;
                    case 22:
                        showMessage(getText(204), getText(1), getText(2), 22, frameCounter, false);
                        break;
                    case 51:
                        paused = true;
                        matchIndex = itemCodes[this.menuIndex];
                        enterScreen(itemCodes[this.menuIndex]);
                        break;
                    case 52:
                    case 53:
                    case 54:
                        paused = true;
                        matchIndex = itemCodes[this.menuIndex];
                        enterScreen(itemCodes[this.menuIndex]);
                        break;
                    case 55:
                        lastScreen = frameCounter;
                        menuMode = frameCounter;
                        paused = true;
                        matchIndex = itemCodes[this.menuIndex];
                        enterScreen(itemCodes[this.menuIndex]);
                        break;
                    default:
                        break;
                }
            }
        } else if (frameCounter == 9) {
            moveSelection();
            if (backPressed) {
                paused = true;
                saveSettings();
                // Leaving options saves settings and gives the main menu a matchIndex: 9 when
                // options came from 8, 51 when they came from 64, and otherwise lastScreen.
                matchIndex = lastScreen == 8 ? 9 : lastScreen == 64 ? 51 : lastScreen;
                enterScreen(8);
            } else if (this.selectPressed || hasFooter || key5Pressed) {
                key5Pressed = false;
                hasFooter = false;
                this.selectPressed = false;
                String text = null;
                int changed = 0;
                switch (itemCodes[this.menuIndex]) {
                    case 2:
                        paused = true;
                        enterScreen(2);
                        break;
                    case 6:
                        {
                            // Music toggle: off becomes on and plays music 0, and on becomes off
                            // and stops it. The label then shows either the off text or text 12.
                            if (!active) {
                                active = true;
                                this.difficulty = 1;
                                playMusic(0);
                            } else if (this.difficulty == 1) {
                                stopMusic();
                                this.difficulty = 1;
                                active = false;
                            } else {
                                active = false;
                                this.difficulty = 1;
                                playMusic(0);
                            }
                            saveData[3] = this.difficulty;
                            text = !active ? new StringBuffer().append(getText(11)).append(" ").append(getText(14)).toString()
                                    : this.difficulty == 1 ? getText(12) : getText(13);
                            changed = 1;
                            break;
                        }
                    case 31:
                        {
                            paused = true;
                            // The highlighted row is remembered in saveData[5] when options came
                            // from screen 64 and in saveData[4] otherwise, before the car screen
                            // opens.
                            int slot = lastScreen == 64 ? 5 : 4;
                            saveData[slot] = this.menuIndex;
                            saveSettings();
                            enterScreen(55);
                            break;
                        }
                    case 57:
                        {
                            int setting = saveData[11];
                            String label = new StringBuffer().append(getText(56)).append(" ").toString();
                            int updated;
                            // Flips bit 1 of saveData[11] and keeps bit 0: 3 becomes 1 and 1
                            // becomes 3.
                            if ((setting & 2) != 0) {
                                updated = setting & 1;
                                text = new StringBuffer().append(label).append(getText(14)).toString();
                            } else {
                                updated = (setting & 1) + 2;
                                text = new StringBuffer().append(label).append(getText(57)).toString();
                            }
                            saveData[11] = updated;
                            changed = 1;
                            break;
                        }
                    case 58:
                        menuMode = frameCounter;
                        showMessage(getText(205), getText(1), getText(2), 58, frameCounter, false);
                        break;
                    case 66:
                        {
                            int soundSetting = saveData[130];
                            saveData[130] = soundSetting == 0 ? 1 : 0;
                            text = new StringBuffer().append(getText(152)).append(" ").append(getText(soundSetting == 0 ? 153 : 154))
                                    .toString();
                            changed = 1;
                            break;
                        }
                    default:
                        break;
                }
                if (changed != 0) {
                    setItem(this.menuIndex, text);
                }
            }
        }
        // The second stage runs every frame after the first, for the grid shops 52 and 54, the
        // medal list 53, the car screen 55, info screens 13 and 14, and dialog 30.
        if (frameCounter != 52 && frameCounter != 54) {
            if (frameCounter == 53) {
                bodyText.update();
                byte previous = this.cursor;
                if (backPressed) {
                    paused = true;
                    matchIndex = frameCounter;
                    freeShopScreen();
                    enterScreen(8);
                    return;
                }
                // The chosen row is saved in saveData[28]. Its option code comes from cellKinds,
                // and a medal race starts with kind 2.
                if (hasFooter | key5Pressed | this.selectPressed && this.cursor < cellCount) {
                    menuMode = frameCounter;
                    dirty = false;
                    saveData[28] = this.cursor;
                    saveSettings();
                    this.currentOption = cellKinds[this.cursor];
                    startRace(2);
                }
                if (downPressed | key8Pressed) {
                    this.cursor++;
                    downPressed = false;
                    key8Pressed = false;
                }
                if (upPressed | key2Pressed) {
                    this.cursor--;
                    upPressed = false;
                    key2Pressed = false;
                }
                // The list does not wrap: cursor is clamped to 0 through 29, and firstRow then
                // follows it so the cursor stays within visibleRows.
                if (this.cursor < 0) {
                    this.cursor = 0;
                } else if (this.cursor >= cellKinds.length) {
                    this.cursor = (byte) (cellKinds.length - 1);
                }
                if (this.cursor < firstRow) {
                    firstRow = this.cursor;
                }
                if (this.cursor >= firstRow + visibleRows) {
                    firstRow = (byte) (this.cursor - visibleRows + 1);
                }
                if (firstRow < 0) {
                    firstRow = 0;
                } else if (firstRow + visibleRows > cellKinds.length) {
                    firstRow = (byte) (cellKinds.length - visibleRows);
                }
                // The description and labels are rebuilt only when the cursor moved. Locked rows
                // get no confirm label.
                if (previous != this.cursor) {
                    String text;
                    if (this.cursor != -1) {
                        text = describeItem(cellKinds[this.cursor], true, false);
                        if (this.cursor < cellCount) {
                            setLabels(3, 5, -1, false);
                        } else {
                            setLabels(-1, 5, -1, false);
                        }
                    } else {
                        text = new String();
                    }
                    bodyText.setContent(text);
                    return;
                }
            } else {
                if (frameCounter == 55) {
                    if (backPressed) {
                        paused = true;
                        enterScreen(lastScreen == 8 ? 8 : 9);
                        return;
                    }
                    // Picking is allowed only when no car is saved yet or when the screen was
                    // opened from 64. Otherwise the models can only be viewed.
                    if (this.savedCell == -1 || lastScreen == 64) {
                        if (hasFooter | this.selectPressed | key5Pressed) {
                            // Outside the pre-race path, the pick is saved as savedCell in
                            // saveData[12]. From 64, the pick starts a kind-3 race with option 1
                            // instead.
                            if (lastScreen != 64) {
                                this.savedCell = this.cursor;
                                saveData[12] = this.savedCell;
                                saveSettings();
                                paused = true;
                                enterScreen(lastScreen);
                                return;
                            }
                            selectedCar = this.cursor;
                            this.currentOption = 1;
                            startRace(3);
                            return;
                        }
                        byte previous = this.cursor;
                        if (rightPressed | key6Pressed) {
                            this.cursor++;
                        }
                        if (leftPressed | key4Pressed) {
                            this.cursor--;
                        }
                        // Left and right wrap around the five cars.
                        if (this.cursor >= carIds.length) {
                            this.cursor = 0;
                        } else if (this.cursor < 0) {
                            this.cursor = (byte) (carIds.length - 1);
                        }
                        if (previous != this.cursor) {
                            clearKeys();
                            modelTimer = 0;
                            // Only the selected car's group is rendered, and modelTimer restarts
                            // for it.
                            for (int k = 0; k < modelGroups.length; k++) {
                                modelGroups[k].setRenderingEnable(k == this.cursor);
                            }
                        }
                    }
                    Transform transform;
                    (transform = new Transform()).postTranslate(0.0F, 0.0F, 350.0F);
                    transform.postRotate(animTick << 2, 0.0F, 1.0F, 0.0F);
                    modelGroups[this.cursor].setTransform(transform);
                    return;
                }
                if (frameCounter == 13) {
                    panel.update();
                    if (backPressed) {
                        paused = true;
                        matchIndex = frameCounter;
                        enterScreen(8);
                        return;
                    }
                } else if (frameCounter == 14) {
                    panel.update();
                    if (backPressed) {
                        paused = true;
                        matchIndex = frameCounter;
                        enterScreen(8);
                        return;
                    }
                } else if (frameCounter == 30) {
                    panel.update();
                    if (dirty) {
                        spawnParticles(3 * (width >> 2), -20, random(15000), 3000 + random(2000));
                        spawnParticles(width >> 2, -20, random(15000), 3000 + random(2000));
                        updateParticles();
                    }
                    // Back is ignored when cancelScreen is -1. Otherwise it clears dirty and
                    // either enters the cancel screen or restores the saved labels and returns to
                    // it directly.
                    if (backPressed && this.cancelScreen != -1) {
                        dirty = false;
                        if (httpPhase == 27) {
                            nameEntered = false;
                        }
                        if (cancelEntersScreen) {
                            paused = true;
                            enterScreen(this.cancelScreen);
                            return;
                        }
                        setLabels(savedLeftLabel, savedRightLabel, savedCenterLabel, savedLabelFlag);
                        frameCounter = this.cancelScreen;
                        clearKeys();
                        return;
                    }
                    // Select confirms only when confirmScreen is not -1, and it also clears dirty.
                    if (this.selectPressed && confirmScreen != -1) {
                        paused = true;
                        dirty = false;
                        enterScreen(confirmScreen);
                    }
                }
            }
        } else {
            // Grid shops 52 and 54: backing out frees the shop images and drops the grid, the
            // flags and cellDone, so the screen must be rebuilt on entry.
            bodyText.update();
            byte previous = this.cursor;
            if (backPressed) {
                freeShopScreen();
                cellDone = null;
                cellGrid = null;
                flags = null;
                paused = true;
                matchIndex = frameCounter;
                enterScreen(8);
                return;
            }
            if (hasFooter | key5Pressed | this.selectPressed && this.cursor != -1) {
                menuMode = frameCounter;
                dirty = false;
                int shopKind = 0;
                if (frameCounter == 54) {
                    shopKind = 1;
                }
                // The focused cell is saved per shop in saveData[16] or [17]. Options below 24
                // start a race, and those of 24 or more open the mini-game screen 50 with itemCode
                // taken from flags.
                saveData[shopKind + 16] = this.cursor;
                saveSettings();
                this.currentOption = cellGrid[this.cursor / 3][this.cursor % 3];
                if (this.currentOption >= 24) {
                    paused = true;
                    itemCode = flags[this.currentOption - 24];
                    if (this.currentOption - 24 > 6) {
                        isSpecial = 1;
                    } else {
                        isSpecial = 0;
                    }
                    enterScreen(50);
                    return;
                }
                startRace(shopKind);
                return;
            }
            // neighbours of the focused cell, by direction
            byte diagonalRight = -1;
            byte diagonalLeft = -1;
            byte right = -1;
            byte left = -1;
            byte vertical = -1;
            int column = gridCellsIndex % 3;
            int row = gridCellsIndex / 3;
            for (byte k = 0; k < linkFrom.length; k++) {
                if (linkFrom[k] == gridCellsIndex) {
                    int targetColumn = linkTo[k] % 3;
                    int targetRow = linkTo[k] / 3;
                    if (column - targetColumn == 0) {
                        vertical = k;
                    } else if (row - targetRow == 0) {
                        if (column - targetColumn > 0) {
                            left = k;
                        } else {
                            right = k;
                        }
                    } else if (column - targetColumn > 0) {
                        diagonalLeft = k;
                    } else {
                        diagonalRight = k;
                    }
                }
            }
            // Down follows a vertical link first, then diagonal-left when a straight left link
            // also exists or when there is neither a left nor a vertical link, then diagonal-right
            // under the mirrored condition.
            if (downPressed | key8Pressed) {
                if (vertical != -1) {
                    this.cursor = linkTo[vertical];
                } else if (diagonalLeft != -1 && left != -1 || diagonalLeft != -1 && left == -1 && vertical == -1) {
                    this.cursor = linkTo[diagonalLeft];
                } else if (diagonalRight != -1 && right != -1 || diagonalRight != -1 && right == -1 && vertical == -1) {
                    this.cursor = linkTo[diagonalRight];
                }
            }
            // Left and right follow the straight link first and otherwise take the diagonal on
            // that side, when a vertical link exists or when neither the straight nor the vertical
            // link does.
            if (leftPressed | key4Pressed) {
                if (left != -1) {
                    this.cursor = linkTo[left];
                } else if (diagonalLeft != -1 && vertical != -1 || diagonalLeft != -1 && left == -1 && vertical == -1) {
                    this.cursor = linkTo[diagonalLeft];
                }
            }
            if (rightPressed | key6Pressed) {
                if (right != -1) {
                    this.cursor = linkTo[right];
                } else if (diagonalRight != -1 && vertical != -1 || diagonalRight != -1 && right == -1 && vertical == -1) {
                    this.cursor = linkTo[diagonalRight];
                }
            }
            // Keys 7 and 9 take the lower diagonals directly.
            if (key7Pressed && diagonalLeft != -1) {
                this.cursor = linkTo[diagonalLeft];
            }
            if (this.key9Pressed && diagonalRight != -1) {
                this.cursor = linkTo[diagonalRight];
            }
            // Keys are cleared every frame, so holding a direction moves only one cell.
            clearKeys();
            // The view scrolls to the focused cell's row and is clamped so that visibleRows fit
            // within the grid.
            firstRow = (byte) (gridCellsIndex / 3);
            if (firstRow < 0) {
                firstRow = 0;
            } else if (firstRow + visibleRows >= cellGrid.length) {
                firstRow = (byte) (cellGrid.length - visibleRows);
            }
            if (previous != this.cursor) {
                // A move resets animCounter (200 in shop 54, 100 otherwise) and shows the new
                // cell's description.
                animCounter = 100;
                if (frameCounter == 54) {
                    animCounter <<= 1;
                }
                bodyText.setContent(describeItem(cellGrid[this.cursor / 3][this.cursor % 3], false, false));
                return;
            }
        }
    }
}
