/*
 * Draws every screen of the game onto a MIDP Graphics, once per frame. render first paints the
 * race HUD held in bounds, or the Decoder view, when the current screen needs it or when an
 * overlay screen sits on top of one of those two screens. It then draws the layer for the current
 * screen number, chosen through a long if/else chain, and finally the bottom soft-key bar. Drawing
 * also changes state. On screen 50 it counts down HUD timers and advances HUD animation, and other
 * screens advance stateTimer, shakeTimer and panel.visibleCount, so render should run exactly once
 * per displayed frame.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.World;

/**
 * render uses screen, width, height, random, sine, the text helpers (getText, drawText, textWidth,
 * drawHeader, drawFrame, drawBar, drawScrollText, drawShade, drawSelection, drawLines, buildLine)
 * and the pairFrom/pairTo arrays without declaring them here, so they come from GameContext.
 */
public final class GameCanvas extends GameContext {
    private boolean initialized;
    private int loadProgress;
    private boolean optionFlag;
    private Image splashImage;
    private byte[] levelData;
    private short[] levelValues;
    public byte fontHeight;
    private byte[] trackData;
    private short[] trackValues;
    public byte fontHeight2;
    private Image backImage;
    /**
     * Screen number that was active before the current one. Overlay screens 19, 59, 61 and 62
     * check it to decide whether the race HUD or the Decoder view is painted underneath them, and
     * screens 9 and 55 check it to choose their text.
     */
    private int selectedIndex;
    private int backgroundColor2;
    private int borderColor2;
    /**
     * Free-running frame counter that render only reads. Its low bits drive every blink: (animTick
     * & 7) > 3 is on 4 ticks out of 8, and (animTick & 7) < 5 is on 5 ticks out of 8. On screen 3,
     * 50 - animTick is also the countdown for the logo slide.
     */
    public int animTick;
    /**
     * Per-screen step counter. On screen 62 render increments it once per call to stage the
     * reveal, and on the loading screens it sets how many segments of the progress bar are filled.
     */
    private int stateTimer;
    private int bottomBarHeight;
    private String leftText;
    private String messageBody;
    private String titleText;
    private boolean bottomBarVisible;
    private boolean menuVisible;
    private int menuMode;
    private int lastScreen;
    /**
     * Text panel painted on screens 6, 13, 14, 30, 59, 61 and 62. On screen 62 its visibleCount is
     * raised from here, one item at a time, up to maxCount.
     */
    private TFText panel;
    private boolean hasHelp;
    private boolean pendingConnect;
    Decoder decoder;
    private String headerText;
    private String footerText;
    /**
     * Race HUD drawn in the hudBlock section of render. Its timers (flagB, laneIndex, slotLane,
     * fadeTimer, tickA) are advanced by render only while screen is 50.
     */
    private RaceHud bounds;
    private TFText bodyText;
    /**
     * Y coordinate where the content area ends. The accent strip, the hint text and the infoImage
     * sprite on screens 59 and 62 are all placed relative to it.
     */
    private int contentBottom;
    private int cellWidth;
    private int cellHeight;
    private int visibleRows;
    private int cellLeft;
    private int cellTop;
    /**
     * Index of the first list row or grid row drawn. Rows firstRow to firstRow + visibleRows - 1
     * are shown, and the scroll arrows and the cellTop shift compare this range with the total row
     * count.
     */
    private byte firstRow;
    /**
     * Grid cell id (row * 3 + column) at which the lock icon is drawn. Cells linked from it in
     * pairFrom/pairTo count as reachable.
     */
    private byte cursorCell;
    /**
     * Highlighted row on screen 53, highlighted cell id on the grid screens, and chosen car index
     * on screen 55 when no saved car is shown.
     */
    private byte cursor;
    private int cellPad;
    private int indentX;
    private int barX;
    private int barY;
    private int digitSlots;
    private int listSpacing;
    /**
     * Fill color of the strip below contentBottom, fontHeight2 + 6 pixels tall, on which bodyText
     * is painted on screens 52, 53 and 54.
     */
    private int accentColor;
    private int panelX;
    private int panelY;
    private int panelWidth;
    private int frameColor;
    private int centerX;
    private int centerY;
    private int emptyColor;
    private int cursorColor;
    private int focusColor;
    private int selectedColor;
    private int frameDelay;
    /**
     * doneOuterColor, doneInnerColor and doneFillColor paint rows below doneCount on screen 53.
     * Rows at or above it use blinkRate, fireCooldown and lockedInnerColor, which render passes to
     * setColor as colors.
     */
    private int doneOuterColor;
    private int doneInnerColor;
    private int doneFillColor;
    private int fireCooldown;
    private int lockedInnerColor;
    private int blinkRate;
    private int bonusValue;
    private int percentValue;
    private Image logoImage;
    /**
     * Indexed by savedCell when the lock icon is drawn on the current grid cell, so savedCell must
     * be a valid index into it whenever cursorCell matches a visible cell.
     */
    private Image[] lockIcons;
    private Image infoImage;
    /**
     * Sprite sheet of three equal frames side by side. Each use clips to width / 3 and shifts the
     * image left by 0, one third or two thirds of its width to pick frame 0, 1 or 2.
     */
    private Image cursorImage;
    /**
     * Sprite sheet of four quarter-height frames stacked vertically. Each use clips to height / 4
     * and shifts the image up by 0, 1/4, 1/2 or 3/4 of its height. Frame 0 goes with budget and
     * statValues, frame 1 with countA and the low byte of requiredMasks, frame 2 with countB and
     * the middle byte, and frame 3 with countC and the high part.
     */
    private Image puzzleImage;
    private Image arrowImage;
    private byte difficulty;
    private boolean dirty;
    /**
     * Grid of rows with three columns each. A column value of 40 leaves that slot empty, and
     * values of 24 or more get the centred frame-0 cursorImage icon. Cell ids are row * 3 +
     * column, so cellDone must hold at least cellGrid.length * 3 entries.
     */
    private byte[][] cellGrid;
    /**
     * While it is zero or more, grid cells are offset by random(7) - 3 pixels. It is decremented
     * once per grid row drawn, not once per frame, so the shake lasts fewer frames when more rows
     * are on screen.
     */
    private int shakeTimer;
    private boolean[] cellDone;
    /**
     * Only its length, 30, is read here, as the total row count when deciding whether to show the
     * scroll-down arrow on screen 53. requiredMasks and statValues are indexed by the same row and
     * have 30 entries too.
     */
    private static final byte[] cellKinds = {1, 6, 11, 12, 1, 10, 22, 18, 1, 7, 9, 17, 21, 1, 1, 1, 19, 23, 5, 1, 15, 22, 6,
            13, 1, 7, 16, 18, 10, 1};
    /**
     * Three medal counts per row, packed into one int: bits 0-7, bits 8-15 and bits 16 and up.
     * Example for row 3: 66048 is 0x10200, so the low count is 0, the middle count is 2 and the
     * high count is 1. Only the non-zero parts are drawn.
     */
    private static final int[] requiredMasks = {0, 0, 0, 66048, 131584, 65794, 66051, 66307, 66563, 131844, 132100, 66821, 67077,
            67078, 67334, 67335, 67591, 2312, 2313, 2314, 2570, 2571, 2062, 1808, 1554, 1300, 1301, 1047, 538, 29};
    /**
     * Value shown after the frame-0 icon on each locked row of screen 53, indexed by row.
     */
    private static final int[] statValues = {0, 0, 0, 5, 5, 10, 15, 20, 25, 25, 25, 25, 25, 30, 30, 30, 30, 30, 30, 30, 35, 35,
            35, 35, 40, 40, 40, 40, 60, 100};
    private int budget;
    /**
     * Bit n of lockMaskA, lockMaskB and lockMaskC selects the medal frame drawn on finished row n
     * of screen 53. C is checked first, so when several masks have the bit set, frame 3 beats
     * frame 2, and frame 2 beats frame 1.
     */
    private int lockMaskA;
    private int lockMaskB;
    private int lockMaskC;
    private int countA;
    private int countB;
    private int countC;
    /**
     * Rows with an index below doneCount are drawn as finished, using the done colors, a medal and
     * text 55. The rest are drawn as locked, with their requirements.
     */
    private int doneCount;
    private int headerY;
    /**
     * When it is not -1 and lastScreen is not 64, screen 55 shows this car with the best-value
     * readout instead of the cursor car with arrows. The grid screens also use it as the index
     * into lockIcons.
     */
    private byte savedCell;
    private byte carIndex;
    private int bestValue;
    /**
     * Per-car tables indexed by the car shown on screen 55. carTextIds offsets text id 108 for the
     * description, and statRow1 to statRow4 are the values of the four bars, whose maxima are 6,
     * 12, 6 and 6.
     */
    public static final byte[] carTextIds = {1, 2, 3, 4, 5};
    public static final byte[] statRow2 = {11, 12, 10, 9, 8};
    public static final byte[] statRow3 = {6, 4, 6, 5, 3};
    public static final byte[] statRow4 = {4, 5, 5, 4, 4};
    public static final byte[] statRow1 = {4, 3, 3, 4, 6};
    private int arrowAreaHeight;
    private int arrowAreaY;
    private int statsX;
    private int scoreAreaY;
    private int scoreAreaHeight;
    private int descriptionY;
    private byte pendingAction;
    /**
     * Hint line for screens 59 and 62. An empty hint hides both the text and the infoImage sprite.
     */
    private String hintText;
    /**
     * Selects which half of infoImage is drawn, since the sprite is clipped to half its width and
     * shifted left by scrollOffset halves. -1 hides the sprite.
     */
    private int scrollOffset;
    /**
     * x and y positions of the four cursorImage copies drawn on screen 3 once its countdown drops
     * below 4.
     */
    private int[] animFrom;
    private int[] animTo;
    private int[] animDelays;
    /**
     * M3G scene and Graphics3D used to draw the car on screen 55 before the 2D stat bars go on
     * top.
     */
    private World scene;
    private Graphics3D renderer;
    private int charGap;
    private boolean boldFlag;

    /**
     * Paints one whole frame in three layers that may stack: the race HUD or Decoder view, then
     * the layer for the current screen, then the bottom bar. Only the screen 3 branch returns
     * early, when cursorImage is null, which skips the bottom bar.
     */
    public final void render(Graphics graphics) {
        // Reset the clip first, because earlier HUD or sprite drawing may have left it narrowed.
        graphics.setClip(0, 0, width, height);

        // Label that the screen-50 flash uses to leave the whole HUD section early while still
        // drawing the screen layer and bottom bar below it.
        hudBlock:
        {
            // The HUD is drawn on screen 50, or on overlay screens 19, 61, 62 and 59 when they
            // were opened from screen 50, so the race stays visible behind them. The Decoder view
            // is drawn the same way for screen 11.
            if (screen != 50 && (screen != 19 && screen != 61 && screen != 62 && screen != 59 || lastScreen != 50)) {
                if (screen == 11 || (screen == 19 || screen == 61 || screen == 62 || screen == 59) && lastScreen == 11)
                    decoder.render(graphics);
            } else {
                // bounds, gfx and hud are only local aliases. Everything below reads and writes
                // the RaceHud through hud.
                RaceHud bounds = this.bounds;
                Graphics gfx = graphics;
                RaceHud hud = bounds;

                gfx.setClip(0, 0, hud.canvas.width, hud.canvas.height);
                hud.canvas.drawHeader(gfx, "");
                int shake = 0;
                // Countdowns only run on screen 50, so an overlay over a paused race shows a
                // frozen frame instead of one that keeps animating.
                if (hud.canvas.screen == 50) {
                    if (hud.flagB > 0) {
                        hud.flagB--;
                        int shade;
                        // Full-screen grey flash that fades as flagB counts down. Example: flagB
                        // is 5, is decremented to 4, 4 >> 1 is 2, and 240 / 3 is 80, giving grey
                        // 0x505050. When flagB reaches 0 it gives 240 / 1, the brightest shade.
                        // The mode drawing is skipped for the frames of the flash.
                        gfx.setColor((shade = 240 / ((hud.flagB >> 1) + 1)) + ((shade << 8) + (shade << 16)));
                        gfx.fillRect(0, 0, hud.canvas.width, hud.canvas.height);
                        hud.drawOverlay(gfx);
                        break hudBlock;
                    }

                    // laneIndex works as a shake timer. While above 10 it alternates -1 and +1
                    // every two frames, then ±3 for the last frames, until it passes below 0 and
                    // shake stays 0.
                    if (hud.laneIndex >= 0) {
                        hud.laneIndex--;
                        if (hud.laneIndex > 10) {
                            if ((hud.laneIndex & 0x3) < 2) shake = -1;
                            else shake = 1;
                        } else {
                            if ((hud.laneIndex & 0x3) < 2) shake = -3;
                            else shake = 3;
                        }
                    }
                }

                // Exactly one mode block runs, chosen by hud.mode, and each one ends with
                // drawOverlay. Positions in modes 6, 2 and 1 are stored at four times screen scale
                // (>> 2), and those in modes 4 and 3 with 8 fractional bits (>> 8).
                if (hud.mode == 6) {
                    gfx.setClip(0, hud.hudHeight, hud.canvas.width, hud.canvas.height - hud.hudHeight);
                    // The HUD top band of hudHeight pixels is excluded from the clip so the scene
                    // cannot draw over it. A non-zero shake replaces the vertical jitter argument.
                    hud.drawCharacter(gfx, hud.scoreX >> 2, hud.scoreY >> 2, shake, hud.stateFlag, true, hud.jitterX >> 3, ((shake != 0) ? shake : hud.jitterY >> 3), -1);
                    gfx.setClip(0, hud.hudHeight, hud.canvas.width, hud.canvas.height - hud.hudHeight);
                    gfx.drawImage(hud.repairImage, hud.goalX >> 2, hud.goalY >> 2, 20);
                    gfx.drawImage(hud.pitImage, hud.carX >> 2, hud.carY >> 2, 20);
                    if (hud.gearState == 10) gfx.setColor(0xff00);
                    else gfx.setColor(0xff0000);
                    // Progress bar under the pit image, filled gearState tenths of (playerW - 4).
                    // Example: gearState 5 and playerW 84 give 80 * 5 / 10 = 40, and 40 >> 2 is 10
                    // pixels. It turns green (0xff00) only when gearState reaches 10 and is red
                    // otherwise.
                    gfx.fillRect(hud.carX >> 2, (hud.carY + hud.repairH >> 2) - 2, ((hud.playerW - 4) * hud.gearState / 10) >> 2, 2);
                    gfx.setClip(0, 0, hud.canvas.width, hud.canvas.height);
                    hud.drawOverlay(gfx);
                }

                if (hud.mode == 2) {
                    int blink = 0;
                    // stateFlag picks the frame argument for drawCharacter on screen 50: values
                    // 1-2 give 2, 3-4 give 1, and 0 or 5 and up leave 0.
                    if (hud.canvas.screen == 50 && hud.stateFlag > 0) {
                        if (hud.stateFlag < 3)
                            blink = 2;
                        else if (hud.stateFlag < 5)
                            blink = 1;
                    }
                    hud.drawCharacter(gfx, hud.rowX >> 2, hud.rowWidth >> 2, 0, blink, true, hud.progress >> 2, -(hud.scoreDelta >> 2) / 3 + 4, -1);
                    gfx.setClip(0, hud.hudHeight, hud.canvas.width, hud.canvas.height - hud.hudHeight);
                    int x;
                    int y;
                    for (byte idx = 0; idx < hud.laneCount; idx++) {
                        // An x position of -1000 marks an unused lane entry.
                        if (hud.laneX[idx] == -1000) continue;
                        x = hud.laneX[idx] >> 2;
                        y = hud.laneY[idx] >> 2;
                        int w;
                        int h;
                        w = hud.spawnX >> 2;
                        h = hud.spawnY >> 2;
                        // When bit 1 of laneAlive is clear, the block is drawn solid with a black
                        // outline. When it is set, it is drawn as a cross with a black outline. In
                        // both cases the color comes from trackColors[laneAlive >> 3].
                        if ((hud.laneAlive[idx] & 2) == 0) {
                            gfx.setColor(hud.trackColors[hud.laneAlive[idx] >> 3]);
                            gfx.fillRect(x, y, w, h);
                            gfx.setColor(0x000000);
                            gfx.drawRect(x - 1, y - 1, w + 1, h + 1);
                        } else {
                            // Shrink by one so the cross lines, which extend to x + w + 1, stay
                            // inside the w by h box.
                            w--;
                            h--;
                            gfx.setColor(0x000000);
                            // The four black lines run one and two pixels either side of the two
                            // diagonals. The colored diagonals drawn afterwards sit between them,
                            // which gives them an outline.
                            gfx.drawLine(x - 1, y, x + w - 2, y + h);
                            gfx.drawLine(x + 2, y, x + w + 1, y + h);
                            gfx.drawLine(x + 2, y + h, x + w + 1, y);
                            gfx.drawLine(x - 1, y + h, x + w - 2, y);

                            // Short black caps at the four line ends close the outline at the top
                            // and bottom edges.
                            gfx.drawLine(x, y - 1, x + 1, y - 1);
                            gfx.drawLine(x + w - 1, y - 1, x + w, y - 1);
                            gfx.drawLine(x, y + h + 1, x + 1, y + h + 1);
                            gfx.drawLine(x + w - 1, y + h + 1, x + w, y + h + 1);

                            gfx.setColor(hud.trackColors[hud.laneAlive[idx] >> 3]);
                            gfx.drawLine(x + 1, y, x + w, y + h);
                            gfx.drawLine(x + 0, y, x + w - 1, y + h);
                            gfx.drawLine(x + 1, y + h, x + w, y);
                            gfx.drawLine(x + 0, y + h, x + w - 1, y);
                        }
                    }
                    // The message box text has three lines: text 35, a line built from frameFlags,
                    // and text 34.
                    if (hud.pickupY == 1) {
                        String s = "";
                        // Bit 2 of frameFlags adds one of texts 36, 37 or 38, chosen by frameFlags
                        // >> 3. Any other value of frameFlags >> 3 adds nothing. Bit 0 adds a
                        // space and then text 39, or text 40 if bit 1 is set.
                        if ((hud.frameFlags & 4) != 0) {
                            switch (hud.frameFlags >> 3) {
                                case 0:
                                    s += hud.canvas.getText(36);
                                    break;
                                case 1:
                                    s += hud.canvas.getText(37);
                                    break;
                                case 2:
                                    s += hud.canvas.getText(38);
                                    break;
                            }
                        }
                        if ((hud.frameFlags & 1) != 0) {
                            s += " ";
                            if ((hud.frameFlags & 2) == 0) s += hud.canvas.getText(39);
                            else s += hud.canvas.getText(40);
                        }

                        gfx.setColor(hud.bgColor);
                        // The box is centred vertically, with a half-height of fontHeight * 1.5 +
                        // 15. Example: fontHeight 12 gives 18 + 15 = 33, so the box spans 66
                        // pixels from height / 2 - 33.
                        y = (hud.canvas.height >> 1) - ((hud.canvas.fontHeight * 3 >> 1) + (15));
                        gfx.fillRect(2, y, hud.canvas.width - 4, ((hud.canvas.fontHeight * 3 >> 1) + (15)) << 1);
                        y += 5;
                        // Each line is given width minus its own text width as its last argument,
                        // and each following line is placed fontHeight + 10 pixels lower.
                        hud.canvas.drawText(gfx, hud.canvas.getText(35), 0, y, 0, 12, 1, hud.canvas.width - hud.canvas.textWidth(hud.canvas.getText(35), 0, false));
                        y += hud.canvas.fontHeight + 10;
                        hud.canvas.drawText(gfx, s, 0, y, 0, 12, 1, hud.canvas.width - hud.canvas.textWidth(s, 0, false));
                        y += hud.canvas.fontHeight + 10;
                        hud.canvas.drawText(gfx, hud.canvas.getText(34), 0, y, 0, 12, 1, hud.canvas.width - hud.canvas.textWidth(hud.canvas.getText(34), 0, false));
                    }
                    gfx.setClip(0, 0, hud.canvas.width, hud.canvas.height);
                    hud.drawOverlay(gfx);
                }

                if (hud.mode == 4) {
                    gfx.setClip(0, hud.hudHeight, hud.canvas.width, hud.canvas.height - hud.hudHeight);
                    int drawnX;
                    // drawnX is the frame argument for drawCharacter. It starts at 0 while an
                    // obstacle direction is set and 1 otherwise. On screen 50 stateFlag overrides
                    // it, and phase 3 forces it back to 0.
                    if (hud.obstacleDir != -1) drawnX = 0;
                    else drawnX = 1;
                    if (hud.canvas.screen == 50 && hud.stateFlag > 0) {
                        if (hud.stateFlag < 3)
                            drawnX = 2;
                        else if (hud.stateFlag < 5)
                            drawnX = 1;
                        else drawnX = 0;
                    }
                    if (hud.phase == 3) drawnX = 0;

                    // The sway argument follows a triangle wave over 360 steps of tickA. Example:
                    // tickA 90 gives -3 + 90 / 30 = 0, and tickA 200 gives 3 - 20 / 30 = 3. A
                    // non-zero shake replaces both the sway and the vertical argument. The return
                    // value, textW, offsets the aim line, and -100000 suppresses that line.
                    int textW = hud.drawCharacter(gfx, hud.labelX, hud.labelY, (shake != 0 ? shake : ((hud.tickA % 360) < 180 ? (-3 + (hud.tickA % 180) / 30) : (3 - (hud.tickA % 180) / 30))), drawnX, true, 0, (shake != 0 ? shake : (hud.scoreDelta / 3 + 2)), -1);
                    gfx.setClip(0, hud.hudHeight, hud.canvas.width, hud.canvas.height - hud.hudHeight);
                    for (byte idx = 0; idx < 9; idx++) {
                        // A y value of -1000000 marks one of the nine obstacle slots as empty.
                        // obstacleY supplies the screen x coordinate and obstacleX the y
                        // coordinate.
                        if (hud.obstacleY[idx] == -1000000) continue;
                        // Without both finish images, each obstacle is drawn as a skyColor
                        // rectangle of finishW by finishH.
                        if (hud.finishImage == null || hud.finishWideImage == null) {
                            gfx.setColor(hud.skyColor);
                            gfx.fillRect(hud.obstacleY[idx] >> 8, hud.obstacleX[idx] >> 8, hud.finishW, hud.finishH);
                        } else {
                            gfx.setClip(hud.obstacleY[idx] >> 8, hud.obstacleX[idx] >> 8, hud.finishW, hud.finishH);
                            int flick;
                            // Every four frames the wide image is shifted up by one finishH inside
                            // the clip, alternating two frames. finishImage is always drawn over
                            // it at the unshifted position.
                            if ((hud.frameCounter & 7) < 4) flick = 1;
                            else flick = 0;
                            gfx.drawImage(hud.finishWideImage, hud.obstacleY[idx] >> 8, (hud.obstacleX[idx] >> 8) - flick * hud.finishH, 20);
                            gfx.drawImage(hud.finishImage, hud.obstacleY[idx] >> 8, hud.obstacleX[idx] >> 8, 20);
                        }
                    }
                    // Aim line from a point offset from the character towards the current obstacle
                    // direction, drawn only when drawCharacter did not return -100000.
                    if (hud.obstacleDir >= 0 && textW != -100000) {
                        int scrollH = hud.scrollX;
                        int scrollV = hud.scrollY;
                        // For a purely vertical direction, the vertical reach is scaled by 1.5.
                        // For a purely horizontal one, the horizontal reach is. Example: scrollY
                        // 20 becomes 30 when obstacleVX is 0.
                        if (hud.obstacleVX[hud.obstacleDir] == 0) scrollV = scrollV * 15 / 10;
                        else if (hud.obstacleVY[hud.obstacleDir] == 0) scrollH = scrollH * 15 / 10;
                        int dirX;
                        int dirY;
                        // dirX and dirY reduce the obstacle velocity to signs of -1, 0 or 1 for
                        // the line direction.
                        if (hud.obstacleVX[hud.obstacleDir] > 0) dirX = 1;
                        else if (hud.obstacleVX[hud.obstacleDir] == 0) dirX = 0;
                        else dirX = -1;
                        if (hud.obstacleVY[hud.obstacleDir] > 0) dirY = 1;
                        else if (hud.obstacleVY[hud.obstacleDir] == 0) dirY = 0;
                        else dirY = -1;
                        int px = hud.labelX + 25 + textW;
                        int py = hud.labelY + 41;
                        // The end point moves from the start point against the direction signs, by
                        // (reach + half the tire size) * obstacleLane / 7. Example: reach 30,
                        // tireH 10 and obstacleLane 7 move it 35 pixels.
                        int x = (px - (scrollH + (hud.tireW >> 1)) * hud.obstacleLane / 7 * dirX);
                        int y = (py - (scrollV + (hud.tireH >> 1)) * hud.obstacleLane / 7 * dirY);
                        // When obstacleOn, a finish marker of finishW by finishH is centred on the
                        // end of the aim line.
                        if (hud.obstacleOn) {
                            int ix = x - (hud.finishW >> 1);
                            int iy = y - (hud.finishH >> 1);
                            if (hud.finishImage != null && hud.finishWideImage != null) {
                                gfx.setClip(ix, iy, hud.finishW, hud.finishH);
                                gfx.drawImage(hud.finishWideImage, ix, iy - hud.finishH, 20);
                                gfx.drawImage(hud.finishImage, ix, iy, 20);
                            } else {
                                gfx.setColor(hud.skyColor);
                                gfx.fillRect(ix, iy, hud.finishW, hud.finishH);
                            }
                        }
                        gfx.setClip(0, hud.hudHeight, hud.canvas.width, hud.canvas.height - hud.hudHeight);
                        // A red center line with two parallel lines one pixel to each side. dirX
                        // is zeroed for any direction with vertical movement, so vertical and
                        // diagonal lines get sideways neighbours and horizontal lines get vertical
                        // ones.
                        gfx.setColor(0xff0000);
                        gfx.drawLine(px, py, x, y);
                        gfx.drawLine(x, y, x - dirX, y - dirY);
                        if (dirY != 0) dirX = 0;
                        gfx.drawLine(px + dirY, py - dirX, x + dirY, y - dirX);
                        gfx.drawLine(px - dirY, py + dirX, x - dirY, y + dirX);
                    }
                    gfx.setClip(0, 0, hud.canvas.width, hud.canvas.height);
                    hud.drawOverlay(gfx);
                }

                if (hud.mode == 5) {
                    gfx.setColor(hud.textColor);
                    // Each hole is drawn as 1-pixel rows every 2 pixels. In the top and bottom
                    // fifth the rows are inset by xo on each side, which rounds the ends. Example:
                    // slotSpacingY 30 (fifth 6) gives y 0 → xo 12, y 4 → xo 4, and y 26 → xo (-30
                    // + 6 + 26) * 2 = 4.
                    for (int y = 0; y < hud.slotSpacingY; y += 2) {
                        int xo = 0;
                        if (y < hud.slotSpacingY / 5) xo = ((hud.slotSpacingY / 5 - y) << 1);
                        else if (y > hud.slotSpacingY - hud.slotSpacingY / 5) xo = ((-hud.slotSpacingY + hud.slotSpacingY / 5 + y) << 1);
                        for (byte idx = 0; idx < 9; idx++)
                            gfx.fillRect(hud.slotPosX[idx] + xo, hud.slotPosY[idx] + y, hud.slotSpacingX - (xo << 1), 1);
                    }
                    for (byte idx = 0; idx < 9; idx++) {
                        int jump = 0;
                        if (!hud.slotUsed[idx]) continue;
                        int show = 1;
                        // On screen 50, slotLane counts down. Reaching -1 frees the slot and hides
                        // it this frame. Above 38 the character wiggles ±2 every 4 frames, from 11
                        // to 38 it wiggles ±5 every 2 frames, and at 10 or below it blinks out
                        // every other pair of frames.
                        if (hud.canvas.screen == 50 && hud.slotLane[idx] != -1) {
                            hud.slotLane[idx]--;
                            if (hud.slotLane[idx] == -1) {
                                hud.slotUsed[idx] = false;
                                show = 0;
                            }
                            if (hud.slotLane[idx] > 38) {
                                if ((hud.slotLane[idx] & 7) < 4) jump = -2;
                                else jump = 2;
                            } else if (hud.slotLane[idx] > 10) {
                                if ((hud.slotLane[idx] & 3) < 2) jump = -5;
                                else jump = 5;
                            } else if ((hud.slotLane[idx] & 3) < 2) {
                                show = 0;
                            }
                        }
                        // The clip spans from one spacing above the hole down to its bottom edge
                        // minus the lower fifth, so a character rising out of the hole is cut off
                        // at the rim.
                        gfx.setClip(hud.slotPosX[idx], hud.slotPosY[idx] - hud.slotSpacingY, hud.slotSpacingX, (hud.slotSpacingY << 1) - (hud.slotSpacingY / 5));
                        // The frame argument is 0 while the slot is still counting down, and
                        // otherwise 1 when slotCount is 0 and 2 when it is not.
                        if (show != 0)
                            hud.drawCharacter(gfx, hud.slotPosX[idx] + ((hud.slotSpacingX - hud.carHalfW) >> 1), hud.slotPosY[idx] + hud.slotSpacingY - hud.slotX[idx], jump, (hud.slotLane[idx] != -1 ? 0 : (hud.slotCount == 0 ? 1 : 2)), true, 0, -(hud.slotType[idx] / 3), hud.slotPosY[idx] + hud.slotSpacingY - hud.slotSpacingY / 5);
                    }
                    gfx.setClip(0, 0, hud.canvas.width, hud.canvas.height);
                    hud.drawOverlay(gfx);
                }

                if (hud.mode == 1) {
                    int rowTop;
                    // Rows start one and a half hudHeight from the top. The loop runs from the
                    // last row index down, so row rowCount - 1 is drawn first and highest, and
                    // each row moves rowTop down by its height plus 2.
                    rowTop = (hud.hudHeight + (hud.hudHeight >> 1));
                    int rowStep = (hud.barMax + hud.barHeight + 2);
                    int digitHeight = hud.digitHeight;
                    int rowY;
                    for (int r = hud.rowCount - 1; r >= 0; r--) {
                        rowY = rowTop + (hud.rowWidth2[r] >> 1) - (digitHeight >> 1);
                        int bw;
                        // States 3 and 4 animate. Two lines at x -4 and -7 extend with the ramp
                        // width bw, and the bar fills from the bottom by rowScore: red for state
                        // 3, green for state 4. Otherwise the whole bar is one color, neutral for
                        // 0, green for 1 and red for 2. Any other state keeps the previous color.
                        if (hud.rowState[r] == 3 || hud.rowState[r] == 4) {
                            // bw ramps from -digitWidth up to rowStep over the first quarter of
                            // digitHeight in rowScore, and back down over the last quarter before
                            // rowWidth2. In between it stays at rowStep + 6.
                            if (hud.rowScore < digitHeight >> 2)
                                bw = -hud.digitWidth + (hud.digitWidth + rowStep) * hud.rowScore / (digitHeight >> 2);
                            else if (hud.rowScore > hud.rowWidth2[r] - (digitHeight >> 2))
                                bw = -hud.digitWidth + (hud.digitWidth + rowStep) * (hud.rowWidth2[r] - hud.rowScore) / (digitHeight >> 2);
                            else bw = rowStep + 6;

                            int by;
                            by = rowY + ((digitHeight - 10) >> 1);
                            gfx.setColor(0x000000);
                            gfx.drawRect(-4, by, bw + hud.digitWidth + 3, 4);
                            gfx.drawRect(-7, by + 5, bw + hud.digitWidth + 3, 4);
                            gfx.setColor(0x000000);
                            by++;
                            gfx.drawRect(-3, by, bw + hud.digitWidth + 1, 2);
                            gfx.drawRect(-6, by + 5, bw + hud.digitWidth + 1, 2);
                            gfx.setColor(0xf8f600);
                            by++;
                            gfx.fillRect(-2, by, bw + hud.digitWidth, 1);
                            gfx.fillRect(-5, by + 5, bw + hud.digitWidth, 1);
                            gfx.setColor(hud.neutralColor);
                            // The unfilled top part is rowWidth2 - rowScore tall, and the colored
                            // part below it fills the remaining rowScore pixels.
                            gfx.fillRect(hud.barMax, rowTop, hud.barHeight, hud.rowWidth2[r] - hud.rowScore);
                            if (hud.rowState[r] == 3) gfx.setColor(hud.redColor);
                            else gfx.setColor(hud.greenColor);
                            gfx.fillRect(hud.barMax, rowTop + hud.rowWidth2[r] - hud.rowScore, hud.barHeight, hud.rowScore);
                        } else {
                            if (hud.rowState[r] == 0) gfx.setColor(hud.neutralColor);
                            else if (hud.rowState[r] == 1) gfx.setColor(hud.greenColor);
                            else if (hud.rowState[r] == 2) gfx.setColor(hud.redColor);
                            gfx.fillRect(hud.barMax, rowTop, hud.barHeight, hud.rowWidth2[r]);
                        }
                        gfx.setColor(hud.grayColor);
                        gfx.drawRect(hud.barMax, rowTop, hud.barHeight - 1, hud.rowWidth2[r] - 1);
                        hud.drawDigits(gfx, hud.rowX2[r], rowStep, rowY);
                        gfx.setClip(0, 0, hud.canvas.width, hud.canvas.height);
                        rowTop += hud.rowWidth2[r] + 2;
                    }
                    if (hud.bonusImage != null) {
                        // The bonus character sits in the lower-right corner, centred over the car
                        // image width and lifted by 13 units of carImage height / 32 plus 4
                        // pixels.
                        int bx = hud.canvas.width - hud.bonusImage.getWidth() - 1 + ((hud.bonusImage.getWidth() - hud.carImage.getWidth()) >> 1);
                        int by = hud.canvas.height - hud.bonusImage.getHeight() - (hud.carImage.getHeight() >> 5) * 13 - 4;
                        int tickStep;
                        int tickSpeed;
                        // During the lane shake, tickA advances 36 per frame with the bob scaled
                        // by >> 5. Otherwise it advances 4 per frame with >> 6. tickA only
                        // advances in phase 0, but scoreDelta is recomputed every frame on screen
                        // 50.
                        if (hud.laneIndex > 0) {
                            tickStep = 5;
                            tickSpeed = 36;
                        } else {
                            tickStep = 6;
                            tickSpeed = 4;
                        }
                        if (hud.canvas.screen == 50) {
                            if (hud.phase == 0)
                                hud.tickA += tickSpeed;
                            hud.scoreDelta = sine(hud.tickA) >> tickStep;
                            by += hud.scoreDelta;
                        }
                        int drawFlag;
                        drawFlag = 1;
                        // The bubble appears, and the character frame switches to 0, when the
                        // current row is animating in state 3 or row 0 is still in state 0.
                        // rowIndex must be below rowCount before rowState or rowX2 is indexed.
                        if (hud.rowIndex < hud.rowCount && (hud.rowState[hud.rowIndex] == 3 || hud.rowState[0] == 0)) {
                            drawFlag = 0;

                            int cell;
                            // shadowImage is used as a grid of quarter-height cells. slots counts
                            // how many cells the text needs, rounded up by one. Example: textW 70
                            // and cell 8 give 70 / 8 = 8, plus 1 is 9.
                            cell = hud.shadowImage.getHeight() >> 2;

                            int slots;
                            int textW;
                            textW = hud.canvas.textWidth("DING-DING!", -1, true);
                            slots = textW / cell;
                            slots++;

                            // speech bubble frame drawn from slices of the shadow image
                            int startX;
                            int startY;
                            // The bubble is slots + 2 cells wide and right-aligned one pixel from
                            // the edge. Example: 9 slots of 8 give 88 pixels, so startX is width -
                            // 89. The left end caps come from the image's left column and the
                            // right caps from two cells further in.
                            startX = hud.canvas.width - (slots + 2) * cell - 1;
                            startY = by - hud.shadowImage.getHeight();

                            gfx.setClip(startX, startY, cell, cell << 1);
                            gfx.drawImage(hud.shadowImage, startX, startY, 20);
                            gfx.setClip(startX, startY + (cell << 1), cell, cell << 1);
                            gfx.drawImage(hud.shadowImage, startX, startY + cell, 20);
                            int endX;
                            endX = startX + (slots + 1) * cell;
                            gfx.setClip(endX, startY, cell, cell << 1);
                            gfx.drawImage(hud.shadowImage, endX - (cell << 1), startY, 20);
                            gfx.setClip(endX, startY + (cell << 1), cell, cell << 1);
                            gfx.drawImage(hud.shadowImage, endX - (cell << 1), startY + cell, 20);
                            int midX;
                            midX = endX - slots * cell;
                            for (byte idx = 0; idx < slots; idx++) {
                                gfx.setClip(midX + idx * cell, startY, cell, cell << 1);
                                gfx.drawImage(hud.shadowImage, midX + idx * cell - cell, startY, 20);
                                gfx.setClip(midX + idx * cell, startY + (cell << 1), cell, cell << 1);
                                gfx.drawImage(hud.shadowImage, midX + idx * cell - cell, startY + cell, 20);
                            }
                            // Tail piece under the bubble, clipped one cell left of bx from the
                            // fourth cell row of the bubble.
                            gfx.setClip(bx - cell, startY + (cell << 2), cell, cell);
                            gfx.drawImage(hud.shadowImage, bx - (cell << 1), startY + cell, 20);
                            int textY = startY + cell;
                            // Two text lines, "DING-DING!" and the current row's rowX2 value
                            // followed by "!", each centred in the slots * cell wide middle of the
                            // bubble.
                            hud.canvas.drawText(gfx, "DING-DING!", midX, textY + (cell - hud.canvas.fontHeight2 >> 1), -1, 0, 1, slots * cell - textW);
                            hud.canvas.drawText(gfx, String.valueOf(hud.rowX2[hud.rowIndex]) + "!", midX, textY + cell + (cell - hud.canvas.fontHeight2 >> 1), -1, 0, 1, slots * cell - hud.canvas.textWidth(String.valueOf(hud.rowX2[hud.rowIndex]) + "!", -1, true));
                        }
                        gfx.setClip(0, 0, hud.canvas.width, hud.canvas.height);
                        // While laneIndex is positive the character sways by up to ±6, and the
                        // vertical argument follows scoreDelta.
                        hud.drawCharacter(gfx, bx, by, (hud.laneIndex > 0 ? ((hud.tickA % 360) < 180 ? (-6 + (hud.tickA % 180) / 15) : (6 - (hud.tickA % 180) / 15)) : 0), drawFlag, true, 0, -(hud.scoreDelta >> 1) + 3, -1);
                    }
                    gfx.setClip(0, 0, hud.canvas.width, hud.canvas.height);
                    hud.drawOverlay(gfx);
                }

                if (hud.mode == 0) {
                    for (byte idx = 0; idx < hud.cellCount; idx++) {
                        if (!hud.cellDone2[idx]) continue;
                        // The link line being revealed is clipped to (15 - fadeTimer) / 10 of its
                        // length, so it grows over the first frames. Example: fadeTimer 10 shows
                        // half of it, and 5 or less shows all of it.
                        if (hud.currentOption == idx) {
                            gfx.setClip(hud.cellX[idx] + hud.cellPad2, 0, (hud.markX2[idx] - hud.cellX[idx] - hud.cellPad2) * (15 - hud.fadeTimer) / 10, hud.canvas.height);
                            // While fadeTimer is above 1 the line is grey with tone 255 /
                            // (fadeTimer >> 1). Example: 10 gives 51, and 2 or 3 gives 255. The >
                            // 1 check keeps the divisor from being zero.
                            if (hud.fadeTimer > 1) {
                                int tone = 255 / (hud.fadeTimer >> 1);
                                gfx.setColor((tone << 16) + (tone << 8) + tone);
                            } else gfx.setColor(hud.markColors[idx]);
                        } else gfx.setColor(hud.markColors[idx]);
                        gfx.drawLine(hud.cellX[idx] + hud.cellPad2, hud.markY[idx] + (hud.cellHeight2 >> 1), hud.markX2[idx], hud.markY2[idx] + (hud.cellHeight2 >> 1));
                        if (hud.currentOption == idx) {
                            if (hud.canvas.screen == 50)
                                hud.fadeTimer--;
                            // currentOption is cleared when the countdown ends, which also lets
                            // the target marker below start blinking.
                            if (hud.fadeTimer == 0) hud.currentOption = -1;
                            gfx.setClip(0, 0, hud.canvas.width, hud.canvas.height);
                        }
                    }
                    // The endpoint boxes and digits are drawn after all link lines, so the boxes
                    // cover the line ends.
                    for (byte idx = 0; idx < hud.cellCount; idx++) {
                        gfx.setColor(hud.markColors[idx]);
                        gfx.fillRect(hud.cellX[idx], hud.markY[idx], hud.cellPad2, hud.cellHeight2);
                        gfx.fillRect(hud.markX2[idx], hud.markY2[idx], hud.cellPad2, hud.cellHeight2);
                        gfx.setColor(0x000000);
                        gfx.drawRect(hud.cellX[idx], hud.markY[idx], hud.cellPad2 - 1, hud.cellHeight2 - 1);
                        gfx.drawRect(hud.markX2[idx], hud.markY2[idx], hud.cellPad2 - 1, hud.cellHeight2 - 1);
                        hud.drawDigits(gfx, idx, hud.markX2[idx] + hud.cellPad2 + 1, hud.markY2[idx] + (hud.cellHeight2 - hud.digitHeight >> 1));
                        gfx.setClip(0, 0, hud.canvas.width, hud.canvas.height);
                        if (idx == hud.targetIndex && hud.currentOption == -1) {
                            int blinkT;
                            // The target box blinks on an 8-frame cycle: a dark grey outline for 6
                            // frames, plus a white outer outline for the first 3.
                            if ((blinkT = hud.frameCounter % 8) < 6) {
                                gfx.setColor(0x404040);
                                gfx.drawRect(hud.cellX[idx] - 1, hud.markY[idx] - 1, hud.cellPad2 + 1, hud.cellHeight2 + 1);
                            }
                            if (blinkT < 3) {
                                gfx.setColor(0xffffff);
                                gfx.drawRect(hud.cellX[idx] - 2, hud.markY[idx] - 2, hud.cellPad2 + 3, hud.cellHeight2 + 3);
                            }
                        }
                    }
                    hud.drawOverlay(gfx);
                }

                if (hud.mode == 3) {
                    // Mode 3 draws the character at a fixed frame with flag images at every track
                    // point, all in 8-bit fixed point.
                    hud.drawCharacter(gfx, hud.offsetX >> 8, hud.offsetY >> 8, 0, 1, false, 0, 0, -1);
                    gfx.setClip(0, 0, hud.canvas.width, hud.canvas.height);
                    for (byte idx = 0; idx < hud.trackTotal; idx++)
                        gfx.drawImage(hud.flagImage, hud.trackX[idx] >> 8, hud.trackY[idx] >> 8, 20);
                    hud.drawOverlay(gfx);
                }
            }
        }

        if (screen == 59) {
            drawHeader(graphics, getText(91));
            drawFrame(graphics);
            panel.paint(graphics);

            // The infoImage sprite is drawn above the hint, sitting panel.bottomMargin above
            // contentBottom.
            if (hintText != "") {
                drawText(graphics, hintText, 0, contentBottom, -1, 4, 1, width - textWidth(hintText, -1, true));

                if (scrollOffset != -1) {
                    int halfW = infoImage.getWidth() >> 1;
                    int spriteH = infoImage.getHeight();
                    int spriteX = (width - halfW) >> 1;
                    int spriteY = contentBottom - panel.bottomMargin - spriteH;
                    graphics.setClip(spriteX, spriteY, halfW, spriteH);
                    graphics.drawImage(infoImage, spriteX - scrollOffset * halfW, spriteY, 20);
                }
            }
        } else if (screen == 62) {
            // The header combines two texts, picked by whether menuMode is 8.
            String s = (menuMode == 8) ? getText(140) + " " + getText(147)
                    : getText(143) + " " + getText(146);

            // When dirty, drawShade runs first, under the header and panel.
            if (dirty)
                drawShade(graphics, 2);
            drawHeader(graphics, s);
            drawFrame(graphics);

            // the hint, its icon and the panel appear one after another
            stateTimer++;
            // The steps fall at stateTimer 8, 15 and 22. A missing icon jumps the counter to 14,
            // and a missing hint jumps it to 21, so later parts don't wait for steps that draw
            // nothing.
            if (hintText != "") {
                if (stateTimer > 7) {
                    if (scrollOffset != -1) {
                        int halfW = infoImage.getWidth() >> 1;
                        int spriteH = infoImage.getHeight();
                        int spriteX = (width - halfW) >> 1;
                        int spriteY = contentBottom - panel.bottomMargin - spriteH;
                        graphics.setClip(spriteX, spriteY, halfW, spriteH);
                        graphics.drawImage(infoImage, spriteX - scrollOffset * halfW, spriteY, 20);
                    } else if (stateTimer < 14)
                        stateTimer = 14;
                }
                if (stateTimer > 14)
                    drawText(graphics, hintText, 0, contentBottom, -1, 4, 1, width - textWidth(hintText, -1, true));
            } else if (stateTimer < 21)
                stateTimer = 21;

            if (stateTimer > 21) {
                panel.paint(graphics);
                // Once the panel is showing, one more of its items becomes visible every 8 frames
                // until maxCount is reached.
                if ((stateTimer & 7) == 0 && panel.visibleCount < panel.maxCount)
                    panel.visibleCount++;
            }
        } else if (screen == 61) {
            drawHeader(graphics, getText(140) + " " + getText(146));
            drawFrame(graphics);
            panel.paint(graphics);
        } else if (screen == 19) {
            drawHeader(graphics, getText(6));
            drawScrollText(graphics);
        } else if (screen != 1 && screen != 64) {
            if (screen == 2) {
                drawHeader(graphics, "");
                drawScrollText(graphics);
            } else if (screen == 3) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, width, height);
                int offsetX = 0;
                int offsetY = 0;
                int remaining;
                // remaining counts down from 50 as animTick rises and stops at 0. The puzzleImage
                // line only appears once it is 0.
                if ((remaining = 50 - animTick) < 0) {
                    remaining = 0;
                }
                int logoHeight = logoImage.getHeight();
                // logoTop centres the logo in the screen minus one eighth of its height.
                int logoTop = height - logoHeight - (height >> 3) >> 1;
                if (remaining == 0 && puzzleImage != null) {
                    graphics.drawImage(puzzleImage, width - puzzleImage.getWidth() >> 1, logoTop + logoHeight + 10, 20);
                }
                int spare = 0;
                // the logo slides in from above while the countdown runs
                int logoY = logoTop - (logoTop + logoHeight) * remaining / 50;
                if (logoImage != null) {
                    graphics.drawImage(logoImage, width - logoImage.getWidth() >> 1, logoY, 20);
                }
                // Returning here also skips the bottom bar for this frame.
                if (cursorImage == null)
                    return;
                if (remaining < 4) {
                    for (int n = 0; n < 4; n++)
                        graphics.drawImage(cursorImage, animFrom[n], animTo[n], 20);
                }
            } else if (screen == 6) {
                drawHeader(graphics, "");
                panel.paint(graphics);
            } else if (screen == 5) {
                graphics.setClip(0, 0, width, height);
                if (backImage != null) {
                    backImage.getWidth();
                    int offset = 0;
                }
                drawHeader(graphics, "");
                if (logoImage != null) {
                    int logoTop;
                    // The logo's top position is picked from a table keyed by the exact logo image
                    // height. Any other height uses 45.
                    switch (logoImage.getHeight()) {
                        case 97:
                            logoTop = height > 176 ? 64 : 53;
                            break;
                        case 152:
                            logoTop = 64;
                            break;
                        case 209:
                            logoTop = 90;
                            break;
                        case 250:
                            logoTop = 112;
                            break;
                        default:
                            logoTop = 45;
                            break;
                    }
                    // Both coordinates jitter by random(logoTop / 5 + 1) - logoTop / 10. Example:
                    // logoTop 64 gives random(13) - 6.
                    int logoX = width - logoImage.getWidth() + (logoImage.getWidth() >> 4) + random(logoTop / 5 + 1) - logoTop / 10;
                    graphics.drawImage(logoImage, logoX, logoTop + random(logoTop / 5 + 1) - logoTop / 10, 20);
                }
                // When neither image is present, a fixed title string is centred vertically
                // instead.
                if (backImage == null && logoImage == null) {
                    drawText(graphics, "CRAZY FROG RACER", 0, height - fontHeight >> 1, 0, 12, 1, width - textWidth("CRAZY FROG RACER", 0, false));
                }
                // The mask 0x15 keeps bits 0, 2 and 4. The result is below 8 exactly when bit 4 is
                // clear, so the prompt shows for 16 frames and hides for 16.
                if ((animTick & 0x15) < 8) {
                    drawText(graphics, getText(34), 0, height - fontHeight2 - 2, -1, 0, 1, width - textWidth(getText(34), -1, true));
                }
            } else if (screen == 8) {
                drawHeader(graphics, "");
                graphics.setClip(0, 0, width, height);
                drawScrollText(graphics);
            } else if (screen == 13) {
                drawHeader(graphics, getText(16));
                panel.paint(graphics);
            } else if (screen == 14) {
                drawHeader(graphics, getText(15));
                panel.paint(graphics);
            } else if (screen != 52 && screen != 54) {
                if (screen == 53) {
                    drawHeader(graphics, getText(52));
                    graphics.setClip(0, 0, width, height);
                    drawFrame(graphics);
                    drawText(graphics, getText(59), barX, barY + (indentX - fontHeight >> 1), 0, 8, 0, 0);
                    int tx = barX + textWidth(getText(59), 0, false);
                    drawText(graphics, " " + String.valueOf(percentValue) + "% ", tx, barY + (indentX - fontHeight >> 1), 0, 12, 0, 0);
                    drawBar(graphics, tx + textWidth(" 100% ", 0, false), barY, 100, percentValue, digitSlots);
                    textWidth(getText(30), 0, false);
                    int firstWidth = 0;
                    textWidth(getText(31), 0, false);
                    textWidth(getText(32), 0, false);
                    textWidth(getText(33), 0, false);
                    int lastWidth = 0;

                    // The four counters share the width minus cellPad in equal columns. Each one
                    // shows a quarter-height frame of puzzleImage above its number, frame 0 for
                    // budget up to frame 3 for countC.
                    int cstep = width - cellPad >> 2;
                    int cpad = cellPad >> 1;
                    int iconY = headerY + 2;
                    int countY = headerY + 4 + (puzzleImage.getHeight() >> 2);
                    graphics.setClip(cpad + (cstep - puzzleImage.getWidth() >> 1), iconY, puzzleImage.getWidth(), puzzleImage.getHeight() >> 2);
                    graphics.drawImage(puzzleImage, cpad + (cstep - puzzleImage.getWidth() >> 1), iconY, 20);
                    drawText(graphics, String.valueOf(budget), cpad, countY, 0, 8, 1, cstep - textWidth(String.valueOf(budget), 0, false));
                    cpad += cstep;
                    graphics.setClip(cpad + (cstep - puzzleImage.getWidth() >> 1), iconY, puzzleImage.getWidth(), puzzleImage.getHeight() >> 2);
                    graphics.drawImage(puzzleImage, cpad + (cstep - puzzleImage.getWidth() >> 1), iconY - (puzzleImage.getHeight() >> 2), 20);
                    drawText(graphics, String.valueOf(countA), cpad, countY, 0, 8, 1, cstep - textWidth(String.valueOf(countA), 0, false));
                    cpad += cstep;
                    graphics.setClip(cpad + (cstep - puzzleImage.getWidth() >> 1), iconY, puzzleImage.getWidth(), puzzleImage.getHeight() >> 2);
                    graphics.drawImage(puzzleImage, cpad + (cstep - puzzleImage.getWidth() >> 1), iconY - (puzzleImage.getHeight() >> 1), 20);
                    drawText(graphics, String.valueOf(countB), cpad, countY, 0, 8, 1, cstep - textWidth(String.valueOf(countB), 0, false));
                    cpad += cstep;
                    graphics.setClip(cpad + (cstep - puzzleImage.getWidth() >> 1), iconY, puzzleImage.getWidth(), puzzleImage.getHeight() >> 2);
                    graphics.drawImage(puzzleImage, cpad + (cstep - puzzleImage.getWidth() >> 1), iconY - (3 * puzzleImage.getHeight() >> 2), 20);
                    drawText(graphics, String.valueOf(countC), cpad, countY, 0, 8, 1, cstep - textWidth(String.valueOf(countC), 0, false));

                    graphics.setClip(0, 0, width, height);
                    // Rows are cellHeight + 2 apart, starting at cellTop. row indexes
                    // requiredMasks and statValues, so firstRow + visibleRows must not pass 30.
                    for (int row = firstRow; row < firstRow + visibleRows; row++) {
                        int cy = cellTop + (cellHeight + 2) * (row - firstRow);
                        int inset = 0;
                        if (row < doneCount)
                            graphics.setColor(doneFillColor);
                        else
                            graphics.setColor(blinkRate);
                        graphics.fillRect(cellLeft, cy, cellWidth, cellHeight);
                        // Cells taller than 14 pixels get an extra frame outline. inset counts the
                        // outlines drawn so far, so each next rectangle nests inside the previous
                        // one.
                        if (cellHeight > 14) {
                            graphics.setColor(frameDelay);
                            graphics.drawRect(cellLeft, cy, cellWidth - 1, cellHeight - 1);
                            inset++;
                        }
                        // The selected row gets a bonusValue outline (doubled when cellHeight is
                        // 28), the arrow image, and a refill for locked rows. Unselected rows get
                        // two outlines in the done or locked colors.
                        if (cursor == row) {
                            graphics.setColor(bonusValue);
                            graphics.drawRect(cellLeft + inset, cy + inset, cellWidth - (inset << 1) - 1,
                                    cellHeight - (inset << 1) - 1);
                            inset++;
                            if (cellHeight == 28) {
                                graphics.drawRect(cellLeft + inset, cy + inset, cellWidth - (inset << 1) - 1,
                                        cellHeight - (inset << 1) - 1);
                                inset++;
                            }
                            if (arrowImage != null)
                                graphics.drawImage(arrowImage, cellLeft, cy, 20);
                            if (row >= doneCount) {
                                graphics.setColor(blinkRate);
                                graphics.fillRect(cellLeft + inset, cy + inset, cellWidth - (inset << 1),
                                        cellHeight - (inset << 1));
                            }
                        } else {
                            if (row < doneCount)
                                graphics.setColor(doneOuterColor);
                            else
                                graphics.setColor(fireCooldown);
                            graphics.drawRect(cellLeft + inset, cy + inset, cellWidth - (inset << 1) - 1,
                                    cellHeight - (inset << 1) - 1);
                            inset++;
                            if (row < doneCount)
                                graphics.setColor(doneInnerColor);
                            else
                                graphics.setColor(lockedInnerColor);
                            graphics.drawRect(cellLeft + inset, cy + inset, cellWidth - (inset << 1) - 1,
                                    cellHeight - (inset << 1) - 1);
                            inset++;
                        }
                        if (cursor == row) {
                            graphics.setColor(doneInnerColor);
                            graphics.drawRect(cellLeft + inset, cy + inset, cellWidth - (inset << 1) - 1,
                                    cellHeight - (inset << 1) - 1);
                        }
                        // The right-hand icon is one frame of cursorImage: frame 2 for locked
                        // rows. Finished rows instead show the best medal from the lock masks,
                        // centred on the same spot.
                        int iconX = cellLeft + cellWidth - cursorImage.getWidth() / 3 - 3;
                        int iconTop = cy + (cellHeight - cursorImage.getHeight() >> 1);
                        if (row >= doneCount) {
                            graphics.setClip(iconX, iconTop, cursorImage.getWidth() / 3, cursorImage.getHeight());
                            graphics.drawImage(cursorImage, iconX - (cursorImage.getWidth() << 1) / 3, iconTop, 20);
                        } else {
                            int medalX = iconX + (cursorImage.getWidth() / 3 - puzzleImage.getWidth() >> 1);
                            int medalY = iconTop + ((cursorImage.getHeight() - (puzzleImage.getHeight() >> 2) >> 1) + 1);
                            if ((lockMaskC & 1 << row) != 0) {
                                graphics.setClip(medalX, medalY, puzzleImage.getWidth(), puzzleImage.getHeight() >> 2);
                                graphics.drawImage(puzzleImage, medalX, medalY - (3 * puzzleImage.getHeight() >> 2), 20);
                            } else if ((lockMaskB & 1 << row) != 0) {
                                graphics.setClip(medalX, medalY, puzzleImage.getWidth(), puzzleImage.getHeight() >> 2);
                                graphics.drawImage(puzzleImage, medalX, medalY - (puzzleImage.getHeight() >> 1), 20);
                            } else if ((lockMaskA & 1 << row) != 0) {
                                graphics.setClip(medalX, medalY, puzzleImage.getWidth(), puzzleImage.getHeight() >> 2);
                                graphics.drawImage(puzzleImage, medalX, medalY - (puzzleImage.getHeight() >> 2), 20);
                            }
                        }
                        // The row number starts with 1, so row 0 is labelled "1.".
                        int textY = cy + (cellHeight - fontHeight >> 1);
                        drawText(graphics, (row + 1) + ".", cellLeft + inset + 3, textY, 0, 8, 0, 0);
                        if (row < doneCount) {
                            drawText(graphics, getText(55), cellLeft, textY, 1, 8, 1, cellWidth - textWidth(getText(55), 1, false));
                        } else {
                            // requirements: stat value plus up to three medal counts packed in one int
                            int spaceW = textWidth(" ", 0, false);
                            int highW = 0;
                            int midW = 0;
                            int lowW = 0;
                            int gaps = 0;
                            // baseW is the width of the stat part. Each non-zero packed count adds
                            // its own width plus one space to the total.
                            int baseW = puzzleImage.getWidth() + 1 + textWidth(":" + String.valueOf(statValues[row]), 0, false);
                            if ((requiredMasks[row] & 0xff) != 0) {
                                lowW = puzzleImage.getWidth() + 1 + textWidth(":" + String.valueOf(requiredMasks[row] & 0xff), 0, false);
                                gaps = spaceW + 0;
                            }
                            if ((requiredMasks[row] >> 8 & 0xff) != 0) {
                                midW = puzzleImage.getWidth() + 1 + textWidth(":" + String.valueOf(requiredMasks[row] >> 8 & 0xff), 0, false);
                                gaps += spaceW;
                            }
                            if (requiredMasks[row] >> 16 != 0) {
                                highW = puzzleImage.getWidth() + 1 + textWidth(":" + String.valueOf(requiredMasks[row] >> 16), 0, false);
                                gaps += spaceW;
                            }
                            // The requirement group is centred in the cell. Each part after the
                            // first is placed one space after the end of the one before.
                            int partX = cellLeft + (cellWidth - baseW - lowW - midW - highW - gaps >> 1);
                            graphics.setClip(partX, textY, puzzleImage.getWidth(), puzzleImage.getHeight() >> 2);
                            graphics.drawImage(puzzleImage, partX, textY, 20);
                            drawText(graphics, ":" + String.valueOf(statValues[row]), partX + puzzleImage.getWidth() + 1, textY, 0, 12, 0, 0);
                            int nextX = partX + baseW;
                            if (lowW != 0) {
                                int lowX = nextX + spaceW;
                                graphics.setClip(lowX, textY, puzzleImage.getWidth(), puzzleImage.getHeight() >> 2);
                                graphics.drawImage(puzzleImage, lowX, textY - (puzzleImage.getHeight() >> 2), 20);
                                drawText(graphics, ":" + String.valueOf(requiredMasks[row] & 0xff), lowX + puzzleImage.getWidth() + 1, textY, 0, 12, 0, 0);
                                nextX = lowX + lowW;
                            }
                            if (midW != 0) {
                                int midX = nextX + spaceW;
                                graphics.setClip(midX, textY, puzzleImage.getWidth(), puzzleImage.getHeight() >> 2);
                                graphics.drawImage(puzzleImage, midX, textY - (puzzleImage.getHeight() >> 1), 20);
                                drawText(graphics, ":" + String.valueOf(requiredMasks[row] >> 8 & 0xff), midX + puzzleImage.getWidth() + 1, textY, 0, 12, 0, 0);
                                nextX = midX + midW;
                            }
                            if (highW != 0) {
                                int highX = nextX + spaceW;
                                graphics.setClip(highX, textY, puzzleImage.getWidth(), puzzleImage.getHeight() >> 2);
                                graphics.drawImage(puzzleImage, highX, textY - (3 * puzzleImage.getHeight() >> 2), 20);
                                drawText(graphics, ":" + String.valueOf(requiredMasks[row] >> 16), highX + puzzleImage.getWidth() + 1, textY, 0, 12, 0, 0);
                            }
                        }
                        graphics.setClip(0, 0, width, height);
                    }
                    graphics.setColor(accentColor);
                    graphics.fillRect(0, contentBottom, width, fontHeight2 + 6);

                    // The "{" and "}" markers blink on a 4-frame phase and only show when there
                    // are rows above or below the visible window.
                    if ((animTick & 7) > 3) {
                        if (firstRow > 0) {
                            drawText(graphics, "{", 0, cellTop - fontHeight + 1, 0, 12, 1, width - textWidth("{", 0, false));
                        }

                        if (firstRow + visibleRows < cellKinds.length) {
                            drawText(graphics, "}", 0, cellTop + (cellHeight + 2) * visibleRows - 3, 0, 12, 1, width - textWidth("}", 0, false));
                        }
                    }
                    bodyText.paint(graphics);
                } else if (screen == 55) {
                    drawHeader(graphics, getText(54));
                    graphics.setClip(0, 0, width, height);
                    int offset = 0;
                    int labelWidth = width - statsX - (cellPad >> 1);
                    graphics.setClip(0, 0, width, height);
                    // The 3D car is drawn through bindTarget, render and releaseTarget. The target
                    // is released before any 2D drawing on the same Graphics.
                    renderer.bindTarget(graphics);
                    renderer.render(scene);
                    renderer.releaseTarget();
                    byte shownCar;
                    // With a saved car and a previous screen other than 64, the saved car is shown
                    // with text 45 and a blinking bestValue. Otherwise the cursor car is shown
                    // with blinking < and > arrows.
                    if (savedCell != -1 && lastScreen != 64) {
                        shownCar = savedCell;
                        int blockHeight = (fontHeight2 << 1) + 4;
                        int labelY = scoreAreaY + (scoreAreaHeight - blockHeight >> 1);
                        drawText(graphics, getText(45), statsX, labelY, -1, 4, 1, labelWidth - textWidth(getText(45), -1, true));
                        int valueY = labelY + (4 + fontHeight2);
                        if ((animTick & 7) < 5) {
                            drawText(graphics, String.valueOf(bestValue), statsX, valueY, -1, 0, 1, labelWidth - textWidth(String.valueOf(bestValue), -1, true));
                        }
                    } else {
                        shownCar = cursor;
                        if ((animTick & 7) > 3) {
                            int arrowY = arrowAreaY + (arrowAreaHeight - fontHeight >> 1);
                            drawText(graphics, "<", cellPad, arrowY, 0, 4, 0, 0);
                            drawText(graphics, ">", width - cellPad - textWidth(">", 0, true), arrowY, 0, 4, 0, 0);
                        }
                    }
                    // The four stat bars are indentX plus 3 pixels apart, or plus 1 on screens 160
                    // pixels tall or less. Their labels are texts 41 to 44, drawn at the same
                    // step.
                    int rowStep = indentX + (height > 160 ? 3 : 1);
                    int statY = barY;
                    drawBar(graphics, barX, statY, 6, statRow1[shownCar], 6);
                    statY += rowStep;
                    drawBar(graphics, barX, statY, 12, statRow2[shownCar], 6);
                    statY += rowStep;
                    drawBar(graphics, barX, statY, 6, statRow3[shownCar], 6);
                    drawBar(graphics, barX, statY + rowStep, 6, statRow4[shownCar], 6);
                    int labelTop = barY + (indentX - fontHeight >> 1);
                    for (byte n = 0; n < 4; n++) {
                        drawText(graphics, getText(n + 41), statsX, labelTop, 0, 8, 0, 0);
                        labelTop += rowStep;
                    }
                    // The car description is text 108 plus the car's text id. Example: car 2 gives
                    // text 111.
                    drawText(graphics, getText(108 + carTextIds[shownCar]), 0, descriptionY, -1, 0, 1, width - textWidth(getText(108 + carTextIds[shownCar]), -1, true));
                    drawFrame(graphics);
                } else if (screen == 10) {
                    drawHeader(graphics, getText(9));
                    drawScrollText(graphics);
                } else if (screen == 21) {
                    drawHeader(graphics, getText(22) + " " + getText(9));
                    drawSelection(graphics, 0);
                } else if (screen == 20) {
                    drawHeader(graphics, getText(21) + " " + getText(9));
                    drawSelection(graphics, 1);
                } else if (screen == 25) {
                    drawHeader(graphics, "");
                    drawText(graphics, getText(108), 0, height - fontHeight >> 1, 0, 8, 1, width - textWidth(getText(108), 0, false));
                } else if (screen == 29) {
                    drawHeader(graphics, getText(100));
                    // The line is centred horizontally using the width of buildLine(0, false).
                    // hasHelp decides whether the left soft key shows text 3.
                    drawLines(graphics, 0, width - textWidth(buildLine(0, false), charGap, boldFlag) >> 1, height >> 1, true, false);
                    if (hasHelp)
                        leftText = getText(3);
                    else
                        leftText = "";
                } else if (screen == 30) {
                    drawHeader(graphics, "");
                    if (dirty)
                        drawShade(graphics, 2);
                    panel.paint(graphics);
                } else if (screen == 9) {
                    drawHeader(graphics, lastScreen == 8 ? getText(10) : getText(23));
                    drawScrollText(graphics);
                } else if (screen == 7) {
                    graphics.setClip(0, 0, width, height);
                }
            } else {
                // Screens 52 and 54 share this grid view and differ only in the header text.
                drawHeader(graphics, screen == 52 ? getText(51) : getText(53));
                graphics.setClip(0, 0, width, height);
                drawFrame(graphics);
                drawText(graphics, getText(59), barX, barY + (indentX - fontHeight >> 1), 0, 8, 0, 0);
                int tx = barX + textWidth(getText(59), 0, false);
                drawText(graphics, " " + String.valueOf(percentValue) + "% ", tx, barY + (indentX - fontHeight >> 1), 0, 12, 0, 0);
                drawBar(graphics, tx + textWidth(" 100% ", 0, false), barY, 100, percentValue, digitSlots);

                graphics.setClip(0, 0, width, height);
                // When the last row is in view, cellTop is moved down by a quarter cell for this
                // frame. The matching subtraction after the loop restores the field, so both must
                // stay paired.
                if (firstRow + visibleRows >= cellGrid.length)
                    cellTop += cellHeight >> 2;
                // The loop starts one row above the window so that links from a hidden row into
                // the first visible row still get drawn. That row's cells are skipped, and its
                // lines are clipped to start at cellTop.
                for (int note = firstRow - 1; note < firstRow + visibleRows; note++) {
                    if (note >= 0) {
                        // Rows are 1.5 cell heights apart and columns 2 cell widths apart.
                        // Example: cellHeight 20 puts row firstRow + 2 at cellTop + 60.
                        int cellY = cellTop + (cellHeight * 3 * (note - firstRow) >> 1) + (shakeTimer >= 0 ? random(7) - 3 : 0);

                        shakeTimer--;
                        for (byte col = 0; col < 3; col++) {
                            // A value of 40 leaves the slot empty, so it draws neither a box nor
                            // its outgoing links.
                            if (cellGrid[note][col] != 40) {
                                int cellX = cellLeft + (cellWidth * col << 1) + (shakeTimer >= 0 ? random(7) - 3 : 0);
                                int noteId = note * 3 + col;

                                if (note >= firstRow) {
                                    graphics.setColor(frameColor);
                                    graphics.drawRect(cellX, cellY, cellWidth - 1, cellHeight - 1);

                                    // The two inner outlines use focusColor on the lock cell,
                                    // cursorColor on the highlighted cell, and otherwise centerX
                                    // for the outer one and centerY for the inner one.
                                    if (cursorCell == noteId)
                                        graphics.setColor(focusColor);
                                    else if (cursor == noteId)
                                        graphics.setColor(cursorColor);
                                    else
                                        graphics.setColor(centerX);
                                    graphics.drawRect(cellX + 1, cellY + 1, cellWidth - 3, cellHeight - 3);

                                    if (cursorCell == noteId)
                                        graphics.setColor(focusColor);
                                    else if (cursor == noteId)
                                        graphics.setColor(cursorColor);
                                    else
                                        graphics.setColor(centerY);
                                    graphics.drawRect(cellX + 2, cellY + 2, cellWidth - 5, cellHeight - 5);
                                    graphics.setColor(centerY);
                                    graphics.drawRect(cellX + 3, cellY + 3, cellWidth - 7, cellHeight - 7);

                                    // The cell is filled with centerX when done and with
                                    // emptyColor otherwise.
                                    if (cellDone[noteId])
                                        graphics.setColor(centerX);
                                    else
                                        graphics.setColor(emptyColor);
                                    graphics.fillRect(cellX + 4, cellY + 4, cellWidth - 8, cellHeight - 8);

                                    // The lock cell shows the savedCell icon in its lower-left
                                    // corner. Every other cell gets the centre icon for values of
                                    // 24 or more, and a corner icon: frame 1 when done, frame 2
                                    // when it is neither done nor reachable.
                                    if (noteId == cursorCell) {
                                        int iconX = cellX + 4;
                                        int iconY = cellY + cellHeight - 4 - lockIcons[savedCell].getHeight();

                                        graphics.setClip(iconX, iconY, lockIcons[savedCell].getWidth(), lockIcons[savedCell].getHeight());
                                        graphics.drawImage(lockIcons[savedCell], iconX, iconY, 20);
                                    } else {
                                        if (cellGrid[note][col] >= 24) {
                                            int centerIconX = cellX + (cellWidth - cursorImage.getWidth() / 3 >> 1);
                                            int centerIconY = cellY + (cellHeight - cursorImage.getHeight() >> 1);

                                            graphics.setClip(centerIconX, centerIconY, cursorImage.getWidth() / 3, cursorImage.getHeight());
                                            graphics.drawImage(cursorImage, centerIconX, centerIconY, 20);
                                        }
                                        int cornerX = cellX + cellWidth - cursorImage.getWidth() / 3 - 1;
                                        int cornerY = cellY + cellHeight - cursorImage.getHeight() - 2;

                                        if (cellDone[noteId]) {
                                            graphics.setClip(cornerX, cornerY, cursorImage.getWidth() / 3, cursorImage.getHeight());
                                            graphics.drawImage(cursorImage, cornerX - cursorImage.getWidth() / 3, cornerY, 20);
                                        } else {
                                            // a cell is reachable if it is the start cell or linked from the current one
                                            int reachable = noteId == 1 ? 1 : 0;

                                            // A cell counts as reachable when some link goes from
                                            // cursorCell to it. Cell 1 counts as reachable even
                                            // without one.
                                            for (byte link = 0; link < pairTo.length; link++)
                                                if (pairTo[link] == noteId && pairFrom[link] == cursorCell)
                                                    reachable = 1;

                                            if (reachable == 0) {
                                                graphics.setClip(cornerX, cornerY, cursorImage.getWidth() / 3, cursorImage.getHeight());
                                                graphics.drawImage(cursorImage, cornerX - (cursorImage.getWidth() << 1) / 3, cornerY, 20);
                                            }
                                        }
                                    }

                                    graphics.setClip(0, 0, width, height);
                                }

                                // arrows from this cell to every cell it unlocks
                                for (byte link = 0; link < pairFrom.length; link++) {
                                    // Each link from this cell becomes an arrow to its target,
                                    // whose row and column come from target id / 3 and id % 3.
                                    // There are three cases: same column (vertical, from the
                                    // bottom edge to just above the target row), same row
                                    // (horizontal, between facing edges), and diagonal.
                                    if (pairFrom[link] == noteId) {
                                        int targetCol = pairTo[link] % 3;
                                        int targetRow = pairTo[link] / 3;
                                        int startX;
                                        int startY;
                                        int endX;
                                        int endY;
                                        int headX1;
                                        int headX2;
                                        int headY1;
                                        int headY2;

                                        if (col - targetCol == 0) {
                                            startX = cellX + (cellWidth >> 1) - 1;
                                            startY = cellY + cellHeight;
                                            endX = startX;
                                            endY = cellTop + (cellHeight * 3 * (targetRow - firstRow) >> 1) - 1;
                                            headX1 = endX - 3;
                                            headX2 = endX + 3;
                                            headY1 = endY - 4;
                                            headY2 = endY - 4;
                                        } else if (note - targetRow == 0) {
                                            endY = startY = cellY + (cellHeight >> 1);
                                            if (col - targetCol > 0) {
                                                startX = cellX - 1;
                                                headX1 = (endX = cellLeft + (cellWidth * targetCol << 1) + cellWidth) + 4;
                                                headX2 = endX + 4;
                                            } else {
                                                startX = cellX + cellWidth;
                                                headX1 = (endX = cellLeft + (cellWidth * targetCol << 1) - 1) - 4;
                                                headX2 = endX - 4;
                                            }
                                            headY1 = endY - 3;
                                            headY2 = endY + 3;
                                        } else {
                                            startY = cellY + cellHeight;
                                            endY = cellTop + (cellHeight * 3 * (targetRow - firstRow) >> 1) - 1;
                                            if (col - targetCol > 0) {
                                                startX = cellX + 1;
                                                headX1 = (endX = cellLeft + (cellWidth * targetCol << 1) + cellWidth - 1) + 4;
                                                headX2 = endX + 7;
                                            } else {
                                                startX = cellX + cellWidth - 2;
                                                headX1 = (endX = cellLeft + (cellWidth * targetCol << 1)) - 4;
                                                headX2 = endX - 7;
                                            }
                                            headY1 = endY - 4;
                                            headY2 = endY;
                                        }

                                        // When the target row lies below the window, the line is
                                        // clipped from its start down to the gap under the last
                                        // visible row. Example: with firstRow 0, visibleRows 3 and
                                        // note 2, the height is cellHeight / 2, exactly the gap
                                        // between rows.
                                        if (targetRow >= firstRow + visibleRows) {
                                            graphics.setClip(0, startY, width,
                                                    (visibleRows + firstRow - 1 - note) * (3 * cellHeight >> 1) + (cellHeight >> 1));
                                        }
                                        if (note < firstRow)
                                            graphics.setClip(0, cellTop, width, height - cellTop);

                                        // Black parallel lines go one pixel either side (two for
                                        // diagonals) and the colored line goes in the middle:
                                        // green when the source cell is done, red otherwise. The
                                        // head is drawn in black last.
                                        graphics.setColor(0x000000);
                                        graphics.drawLine(headX1, headY1, headX2, headY2);

                                        if (note - targetRow == 0) {
                                            graphics.drawLine(startX, startY - 1, endX, endY - 1);
                                            graphics.drawLine(startX, startY + 1, endX, endY + 1);
                                        } else if (col - targetCol == 0) {
                                            graphics.drawLine(startX - 1, startY, endX - 1, endY);
                                            graphics.drawLine(startX + 1, startY, endX + 1, endY);
                                        } else {
                                            graphics.drawLine(startX - 2, startY, endX - 2, endY);
                                            graphics.drawLine(startX + 2, startY, endX + 2, endY);
                                        }

                                        if (cellDone[noteId])
                                            graphics.setColor(0xff00);
                                        else
                                            graphics.setColor(0xff0000);

                                        graphics.drawLine(startX, startY, endX, endY);
                                        graphics.setColor(0x000000);
                                        graphics.drawLine(endX, endY, headX1, headY1);
                                        graphics.drawLine(endX, endY, headX2, headY2);
                                        graphics.setClip(0, 0, width, height);
                                    }
                                }
                            }
                        }
                    }
                }

                // Undo the quarter-cell shift applied before the loop.
                if (firstRow + visibleRows >= cellGrid.length)
                    cellTop -= cellHeight >> 2;

                graphics.setColor(accentColor);
                graphics.fillRect(0, contentBottom, width, fontHeight2 + 6);
                bodyText.paint(graphics);
            }
        } else {
            // loading progress bar
            int margin = width >> 3;
            // Screen 1 draws a 12-step bar under the centred logo on black. The other loading
            // screen draws a 7-step bar on a framed strip centred vertically.
            int steps;
            int barTop;
            if (screen == 1) {
                steps = 12;
                graphics.setColor(0);
                graphics.fillRect(0, 0, width, height);
                int logoHeight = logoImage.getHeight();
                int logoTop = height - logoHeight - (height >> 3) >> 1;
                graphics.drawImage(logoImage, width - logoImage.getWidth() >> 1, logoTop, 20);
                barTop = logoTop + (logoHeight + 10);
                graphics.setColor(5745893);
                graphics.fillRect(margin, barTop, width - (margin << 1), 10);
                graphics.setColor(4473924);
            } else {
                barTop = height - 10 >> 1;
                steps = 7;
                graphics.setColor(backgroundColor2);
                graphics.fillRect(0, barTop - 15, width, 40);
                graphics.setColor(borderColor2);
                graphics.drawRect(0, barTop - 16, width - 1, 41);
            }
            int done;
            // done is stateTimer + 1, capped at steps. Example: width 176 gives margin 22 and an
            // inner width of 132, so stateTimer 5 with 12 steps fills 132 * 6 / 12 - 1 = 65
            // pixels.
            if ((done = stateTimer + 1) > steps) {
                done = steps;
            }
            graphics.drawRect(margin, barTop, width - (margin << 1), 9);
            graphics.setColor(8436981);
            graphics.fillRect(margin + 1, barTop + 2, (width - (margin << 1)) * done / steps - 1, 6);
            graphics.setColor(16777215);
            graphics.drawRect(margin + 1, barTop + 1, (width - (margin << 1)) * done / steps - 2, 7);
            // The highlight outline is redrawn inside a clip starting at margin + 2, so only part
            // of it stays in the second color.
            graphics.setClip(margin + 2, barTop + 2, width - (margin << 1) + 2, 7);
            graphics.setColor(11184810);
            graphics.drawRect(margin + 1, barTop + 1, (width - (margin << 1)) * done / steps - 2, 7);
        }

        if (bottomBarVisible) {
            // The bar's background and its 1-pixel top border are only painted while
            // pendingConnect is set. Otherwise the labels are drawn straight over the screen.
            if (pendingConnect) {
                graphics.setClip(0, 0, width, height);
                graphics.setColor(backgroundColor2);
                graphics.fillRect(0, height - bottomBarHeight, width, bottomBarHeight);
                graphics.setColor(borderColor2);
                graphics.fillRect(0, height - bottomBarHeight - 1, width, 1);
            }

            // The labels are centred vertically in the bottomBarHeight strip at the bottom of the
            // screen.
            int ly = height - bottomBarHeight + ((bottomBarHeight - fontHeight) >> 1);

            // A non-empty titleText replaces both side labels and is centred horizontally.
            // Otherwise leftText is drawn at x 4 and messageBody is given x -4 and the remaining
            // width, each only when non-empty.
            if (titleText == "") {
                if (leftText != "")
                    drawText(graphics, leftText, 4, ly, 0, 16, 0, 0);

                if (messageBody != "")
                    drawText(graphics, messageBody, -4, ly, 0, 16, 2, width - textWidth(messageBody, 0, false));
            } else
                drawText(graphics, titleText, (width - textWidth(titleText, 0, false)) >> 1, ly, 0, 16, 0, 0);
        }
    }
}
