/*
 * Runs several menu, dialog and choice-round screens on top of GameContext, plus a small
 * spark-style particle effect. init builds the HTTP helper and two text panels, then enters screen
 * 3; later screens are reached through enterScreen and the inherited screen field.
 * resetParticles must run before spawnParticles, updateParticles or drawParticles, because
 * it allocates the six parallel arrays those three share. showResult and buildPauseMenu both
 * load the frame and header images on first use, lay out their text, set the soft-key labels
 * through setLabels and move phase on. startRace fills the choice list, answer position and
 * timers, then enters screen 64.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends GameContext {

    private boolean started;
    private int playingMusic;
    /**
     * Filled at boot step 5 with five players, loaded in order from the MMENU, MWON, MLOST, MMINI
     * and MGAME resources.
     */
    private MidiPlayer[] musicPlayers;
    /**
     * Set on screen 6 by whether the player answered with select (true) or back (false). The
     * settings entry with code 6 flips it, starting music 0 when it becomes true and stopping the
     * music when it becomes false.
     */
    /**
     * Screen 9 uses this to choose its first entry: when false it shows texts 11 and 14 joined,
     * when true it shows the text for the current musicSetting.
     */
    private boolean musicOn;
    private Image smallFontImage;
    private Image smallFontImageAlt;
	/**
	 * smallCharWidths holds the small-font advance width for each char code, and largeCharWidths holds the
	 * large-font width; unlisted codes stay 0 and take no room.
	 */
    private byte[] smallCharWidths;
	/**
	 * smallGlyphY gives each small-font glyph's vertical offset in its image strip; largeGlyphY and
	 * largeGlyphX give a large-font glyph's vertical offset within its column and that
	 * column's horizontal offset.
	 */
    private short[] largeGlyphX;
    private byte largeColumnStep;
    private byte spaceWidthSmall;
    private short[] smallGlyphY;
    public byte smallFontHeight;
    private Image largeFontImage;
    private Image largeFontImageAlt;
    private byte[] largeCharWidths;
    private short[] largeGlyphY;
    private byte spaceWidthLarge;
    /**
     * Height reserved for the hint line under an item description on screen 59. It is subtracted
     * from the panel height and added to frameHeight.
     */
    public byte largeFontHeight;
    private String[] texts;
    /**
     * Read with a stride of four: labels[languageIndex << 2] is the entry shown for a language, so
     * screen 2 lists indices 0, 4, 8, 12, 16 and 20.
     */
    private String[] labels;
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
    private int previousLanguage;
    private int[] textKeys;
    private DataReader textTable;
    private Image titleImage;
    private int backgroundColor;
    private int stripColor;
    private int stripBorderColor;
    /**
     * Index of the first list row shown; the up, down and page-up flags move it.
     */
    private int scoreScroll;
    /**
     * Free-running frame counter that render only reads. Its low bits drive every blink: (animTick
     * & 7) > 3 is on 4 ticks out of 8, and (animTick & 7) < 5 is on 5 ticks out of 8. On screen 3,
     * 50 - animTick is also the countdown for the logo slide.
     */
    /**
     * Incremented at the top of every update and compared against thresholds: boot runs one step
     * whenever it passes 2, splash screens time out after 150, and the car model's rotation angle
     * is taken from it.
     */
    public int animTick;
    /**
     * Per-screen step counter. On screen 62 render increments it once per call to stage the
     * reveal, and on the loading screens it sets how many segments of the progress bar are filled.
     */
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
    private String leftText;
    private String rightText;
    private String titleText;
    private boolean showLabels;
    /**
     * -1 means nothing to highlight; otherwise screen 21 starts scrolled to this row and shows its
     * footer.
     */
    private int highlightIndex;
    private boolean pageUpPending;
    /**
     * Codes searched by findIndex; the position of the first match is left in matchIndex.
     */
    /**
     * Screen codes behind the rows of the current list menu, indexed by menuIndex and allocated
     * with 16 entries at boot. On screen 19, back jumps to itemCodes[0].
     */
    /**
     * Parallel to the string array each menu screen builds: entry i of the list is tagged with
     * itemCodes[i], and optional entries shift the codes that follow them.
     */
    private int[] itemCodes;
    /**
     * Records the screen being left, or the item just chosen, before a menu is entered again.
     * Options back maps lastScreen 8 to 9 and 64 to 51 when it sets this value.
     */
    /**
     * Passed to findIndex and used as the initially selected entry on screens 8 and 9; a
     * completion on screens 52 to 54 sets it so the next menu lands on the newly opened entry.
     */
    private int matchIndex;
    /**
     * Screen that launched the current race or dialog. The results code uses it to choose the
     * scoring rules (52 and 54 are goal shops, 53 is the medal list, 8 gives no reward) and as the
     * screen to return to.
     */
    private int menuMode;
    /**
     * Screen number that was active before the current one. Overlay screens 19, 59, 61 and 62
     * check it to decide whether the race HUD or the Decoder view is painted underneath them, and
     * screens 9 and 55 check it to choose their text.
     */
    /**
     * Menu the options or car screens were opened from. The value 64 marks the pre-race path,
     * where the car pick starts a race instead of being saved.
     */
    private int lastScreen;
    /**
     * Text panel painted on screens 6, 13, 14, 30, 59, 61 and 62. On screen 62 its visibleLines is
     * raised from here, one item at a time, up to lines.length.
     */
    /**
     * Text panel shared by the results, info and dialog screens. It is laid out once per screen,
     * and update() is called on it every frame that the screen is active.
     */
    private Panel panel;
    /**
     * Soft-key labels restored on screen 30 when back cancels the dialog without entering a
     * screen.
     */
    private int leftLabelId;
    private int rightLabelId;
    private int titleLabelId;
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
    private boolean cancelEnters;
    /**
     * Result of editSegments(0) on the name-entry screen, recomputed every frame. Select is
     * accepted only while it is true.
     */
    private boolean nameReady;
    private boolean barFilled;
    /**
     * Race engine. loadStage() is polled until it reports done, update() runs the race, and
     * getStat(kind, racer) supplies positions, scores and per-racer results.
     */
    /**
     * Its models and images are released on every entry except while keepRaceData is set or when
     * entering screen 11 or 64.
     */
    RaceScreen decoder;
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
    /**
     * Set when a name has been entered; entering screen 21 then resets the career once
     * (resetCareer) and clears it.
     */
    private boolean nameEntered;
    private HttpFetcher httpConnection;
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
     * Race HUD drawn in the hudBlock section of render. Its timers (actionTimer, shakeTimer, popHitTimer,
     * spawnTimer, bobAngle) are advanced by render only while screen is 50.
     */
    /**
     * Mini-game instance stepped on screen 50. Its phase field decides when that screen hands
     * control back.
     */
    /**
     * Created on the first entry to screen 50 and reused afterwards; its arrays are dropped on
     * each screen change unless keepRaceData is set.
     */
    private RaceHud bounds;
    /**
     * Description panel on the shop and medal-list screens, refilled only when the cursor moves.
     */
    private Panel bodyText;
    /**
     * Y coordinate where the content area ends. The accent strip, the hint text and the infoImage
     * sprite on screens 59 and 62 are all placed relative to it.
     */
    /**
     * Bottom edge of the item text on screen 59 after layout, extended by the text height and the
     * image space.
     */
    private int contentBottom;
    private int headerHeight;
    private int cellWidth;
    private int cellHeight;
    /**
     * Number of rows the shop and medal lists can show at once, used to keep firstRow in range.
     */
    private int visibleRows;
    private int cellLeft;
    private int cellTop;
    /**
     * Index of the first list row or grid row drawn. Rows firstRow to firstRow + visibleRows - 1
     * are shown, and the scroll arrows and the cellTop shift compare this range with the total row
     * count.
     */
    /**
     * Index of the first row shown in the shop grid or medal list, clamped so the window never
     * runs past the last row.
     */
    /**
     * Index of the first visible row of the scrolling list; the code clamps it so that firstRow +
     * visibleRows stays within the list.
     */
    private byte firstRow;
    /**
     * Grid cell id (row * 3 + column) at which the lock icon is drawn. Cells linked from it in
     * linkFrom/linkTo count as reachable.
     */
    /**
     * Cell whose outgoing links decide grid movement in the shops. It also sets the scroll row
     * there.
     */
    /**
     * Cell the player came from; on screens 52 and 54 a cell number is row * 3 + column.
     */
    private byte cursorCell;
    /**
     * Highlighted row on screen 53, highlighted cell id on the grid screens, and chosen car index
     * on screen 55 when no saved car is shown.
     */
    /**
     * Selected entry. In the grid shops it is the cell index row*3+column, on screen 53 an index
     * into cellKinds, and on screen 55 a car index.
     */
    /**
     * Current cell or level index; -1 on screens 52 and 54 means no single next cell was found.
     */
    private byte cursor;
    /**
     * Frame box geometry for the panel screens, recomputed after each layout and when screen 59
     * returns to the list menu.
     */
    private int frameTop;
    private int frameHeight;
    /**
     * Half the height of the MF frame image, or 2 when that image fails to load. The results
     * screen treats 2 as a sign to use a 4-pixel margin.
     */
    private int cellPad;
    private int indentX;
    private int barX;
    private int barY;
    private int barBlocks;
    /**
     * Revealed width of the rating bar; it only grows here.
     */
    /**
     * Reset to 0 whenever the car selection changes.
     */
    private int barReveal;
    private int lastAnimTick;
    /**
     * Fill color of the strip below contentBottom, largeFontHeight + 6 pixels tall, on which bodyText
     * is painted on screens 52, 53 and 54.
     */
    private int accentColor;
    private int borderColor;
    private int litBorderColor;
    private int fillColor;
    private int frameColor;
    private int cellOuterColor;
    private int cellInnerColor;
    private int emptyColor;
    private int cursorColor;
    private int focusColor;
    private int attemptCount;
    private int rowFrameColor;
    /**
     * doneOuterColor, doneInnerColor and doneFillColor paint rows below doneCount on screen 53.
     * Rows at or above it use lockedFillColor, lockedOuterColor and lockedInnerColor, which render passes to
     * setColor as colors.
     */
    private int doneOuterColor;
    private int doneInnerColor;
    private int doneFillColor;
    private int lockedOuterColor;
    private int lockedInnerColor;
    private int blinkTimer;
    private int selectedRowColor;
    private int percentValue;
    private Image logoImage;
    private Image menuFrame;
    private Image headerImage;
    /**
     * Indexed by savedCar when the lock icon is drawn on the current grid cell, so savedCar must
     * be a valid index into it whenever cursorCell matches a visible cell.
     */
    /**
     * One slot per car in carIds, but only the slot at savedCar is loaded, and its size sets the
     * grid cell size.
     */
    private Image[] carIcons;
    private Image infoImage;
    /**
     * Sprite sheet of three equal frames side by side. Each use clips to width / 3 and shifts the
     * image left by 0, one third or two thirds of its width to pick frame 0, 1 or 2.
     */
    private Image cursorImage;
    /**
     * Sprite sheet of four quarter-height frames stacked vertically. Each use clips to height / 4
     * and shifts the image up by 0, 1/4, 1/2 or 3/4 of its height. Frame 0 goes with budget and
     * levelCosts, frame 1 with countA and the low byte of requiredMedals, frame 2 with countB and
     * the middle byte, and frame 3 with countC and the high part.
     */
    private Image puzzleImage;
    private Image arrowImage;
    /**
     * Item codes for shop cells whose option is 24 or more, indexed by option minus 24 and copied
     * to miniGameMode before the mini-game opens.
     */
    /**
     * Filled on screen 52 from the available slots; on screen 54 it is read back from
     * settings[78..91].
     */
    private byte[] miniGameModes;
    private byte miniGameMode;
    /**
     * 1 when the chosen shop item's index (option minus 24) is above 6, otherwise 0.
     */
    private byte isSpecial;
    /**
     * General success flag. It is true after a won mini-game, a completed goal or a medal, and it
     * gates the credit award and the confetti particles on screens 62 and 30.
     */
    /**
     * True when the screen is re-entered after a pick that must be folded into progress; screens
     * 52, 53 and 54 consume it once, and it is set again after a completion message.
     */
    private boolean success;
    /**
     * Grid of rows with three columns each. A column value of 40 leaves that slot empty, and
     * values of 24 or more get the centred frame-0 cursorImage icon. Cell ids are row * 3 +
     * column, so cellDone must hold at least cellGrid.length * 3 entries.
     */
    /**
     * Shop layout in rows of three cells, each holding an option code. Codes below 24 start a race
     * and the rest open an item.
     */
    /**
     * Three columns per row, since flat cell i maps to [i / 3][i % 3]; value 40 is excluded from
     * completion and from the per-cell settings.
     */
    private byte[][] cellGrid;
    /**
     * While it is zero or more, grid cells are offset by random(7) - 3 pixels. It is decremented
     * once per grid row drawn, not once per frame, so the shake lasts fewer frames when more rows
     * are on screen.
     */
    /**
     * Set to 100 on every grid move, or 200 in shop 54.
     */
    private int shakeTimer;
    private static final byte[][] baseCellGrid = {
            {40, 4, 40},
            {24, 6, 25},
            {40, 26, 40},
            {10, 11, 12},
            {22, 17, 3},
            {27, 28, 29},
            {3, 40, 3},
            {7, 9, 40},
            {30, 31, 32},
            {15, 21, 40},
            {19, 2, 23},
            {33, 34, 35},
            {5, 15, 6},
            {13, 1, 40},
            {36, 37, 40},
            {16, 18, 40}
    };
    /**
     * For each grid cell whose kind is below 24 this holds one byte of settings[100 + n], taken
     * from the low byte on screen 52 and from the second byte on screen 54.
     */
    /**
     * Read in startRace as cellTracks[cursor / 3][cursor % 3], so a cursor addresses a grid three
     * cells wide; cursor 7 reads row 2, column 1.
     */
    private byte[][] cellTracks;
    /**
     * Flat completion flags indexed row * 3 + column, restored from two bit masks, one for each
     * half of the grid.
     */
    private boolean[] cellDone;
    private static final byte[] linkFrom = {1, 4, 4, 4, 3, 5, 7, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 20, 21, 22, 22, 22, 24, 25, 26, 27, 27, 28, 30, 31, 32, 32, 33, 34, 35, 36, 36, 37, 38, 38, 39, 39, 40, 42, 43, 45};
    private static final byte[] linkTo = {4, 3, 5, 7, 9, 11, 10, 12, 13, 14, 15, 16, 17, 18, 20, 20, 21, 22, 24, 21, 25, 26, 27, 28, 32, 30, 28, 31, 33, 34, 35, 31, 36, 37, 38, 39, 37, 40, 37, 40, 42, 40, 43, 45, 46, 46};
    /**
     * Only its length, 30, is read here, as the total row count when deciding whether to show the
     * scroll-down arrow on screen 53. requiredMedals and levelCosts are indexed by the same row and
     * have 30 entries too.
     */
    /**
     * Option code for each row of the medal list on screen 53, indexed by cursor. The same index
     * selects the limits in medalLimits.
     */
    /**
     * One entry per level on screen 53; its length bounds cursor, doneCount and the lock-mask
     * bits, and the entry at cursor selects the text passed to describeAction.
     */
    private static final byte[] cellKinds = {1, 6, 11, 12, 1, 10, 22, 18, 1, 7, 9, 17, 21, 1, 1, 1, 19, 23, 5, 1, 15, 22, 6, 13, 1, 7, 16, 18, 10, 1};
    // Per-event medal limits packed as bytes (gold, silver, bronze, inverted flag); -1 uses the defaults.
	/**
	 * Indexed by cursor in describeAction: bits 0-7, 8-15 and 16-23 give the three per-level
	 * numbers, and the arithmetic shift by 24 gives the value shown for action 22 and tested for
	 * action 10.
	 */
	/**
	 * Indexed by cursor. An entry of -1 selects the default thresholds 75/60/45; otherwise bits
	 * 0–7, 8–15 and 16–23 give the low, mid and high thresholds, and a nonzero top byte makes
	 * option 10 show 100 minus its value.
	 */
    /**
     * startRace reads only the top byte (value >> 24) of the entry at the cursor, and only for
     * option 22 with type 2, as startAmmo.
     */
    private static final int[] medalLimits = {262914, 66051, -1, -1, 262914, 17440301, 503778580, 395791, 262914, 663080, -1, -1, -1, 197121, 197121, 197121, -1, -1, 1321020, 197121, -1, 336203540, 131844, -1, 197121, 1978940, -1, 660505, 1977660, 197121};
    /**
     * Each entry packs three byte fields that startRace reads when menuMode is 53: bits 0-7 give
     * lapCount, bits 8-15 the raw wait count and bits 16-23 how many choices to drop. A value
     * of 0x030102 would give step 2, wait 1 and count 3.
     */
    private static final int[] difficultyBits = {260, 5, 262402, 262146, 260, 66050, 196610, 196611, 516, 327940, 196868, 262402, 131073, 260, 197124, 516, 262402, 257, 66051, 260, 515, 515, 4, 196866, 516, 517, 513, 197124, 516, 516};
    /**
     * Three medal counts per row, packed into one int: bits 0-7, bits 8-15 and bits 16 and up.
     * Example for row 3: 66048 is 0x10200, so the low count is 0, the middle count is 2 and the
     * high count is 1. Only the non-zero parts are drawn.
     */
    // Packed counts per level: bits 16+ for C, bits 8-15 for B, bits 0-7 for A.
    private static final int[] requiredMedals = {0, 0, 0, 66048, 131584, 65794, 66051, 66307, 66563, 131844, 132100, 66821, 67077, 67078, 67334, 67335, 67591, 2312, 2313, 2314, 2570, 2571, 2062, 1808, 1554, 1300, 1301, 1047, 538, 29};
    /**
     * Value shown after the frame-0 icon on each locked row of screen 53, indexed by row.
     */
    /**
     * Budget cost of passing level i, charged when doneCount advances past i.
     */
    private static final int[] levelCosts = {0, 0, 0, 5, 5, 10, 15, 20, 25, 25, 25, 25, 25, 30, 30, 30, 30, 30, 30, 30, 35, 35, 35, 35, 40, 40, 40, 40, 60, 100};
    /**
     * Third byte (bits 16 to 23) of settings[100 + j], one entry per level.
     */
    private byte[] levelTracks;
    /**
     * Running total of stat 8 earned in medal races, stored in saveData[23].
     */
    /**
     * Loaded from settings[23] and reduced by levelCosts[doneCount] each time a level is passed.
     */
    private int budget;
    /**
     * Bit n of lockMaskA, lockMaskB and lockMaskC selects the medal frame drawn on finished row n
     * of screen 53. C is checked first, so when several masks have the bit set, frame 3 beats
     * frame 2, and frame 2 beats frame 1.
     */
    /**
     * Bit i set means level i was earned at grade A; after an update a bit sits in at most one of
     * the three masks, and the highest grade wins.
     */
	/**
	 * Bit number cursor in each mask decides which of the three thresholds becomes the target
	 * shown in state 53.
	 */
    private int lockMaskA;
    private int lockMaskB;
    private int lockMaskC;
    /**
     * Number of set bits in the matching lock mask, recounted on every entry to screen 53.
     */
    private int countA;
    private int countB;
    private int countC;
    /**
     * Rows with an index below doneCount are drawn as finished, using the done colors, a medal and
     * text 55. The rest are drawn as locked, with their requirements.
     */
    /**
     * Rows of the medal list at or beyond this index are locked: select is ignored there and no
     * confirm label is shown.
     */
    /**
     * Number of levels passed; it can reach cellKinds.length + 1 once the last level is earned at
     * grade A.
     */
    private int doneCount;
    /**
     * Medal from the last medal race: 0 none, 1 for the gold limit, 2 for silver, 3 for bronze.
     */
    /**
     * Grade of the last pick on screen 53: 1 maps to mask A, 2 to mask B, 3 to mask C; any other
     * value changes nothing.
     */
    private byte medal;
    /**
     * When it is not -1 and lastScreen is not 64, screen 55 shows this car with the credits
     * readout instead of the cursor car with arrows. The grid screens also use it as the index
     * into carIcons.
     */
    /**
     * Saved car choice, stored in saveData[12]. While it is not -1, the car screen only shows the
     * models, unless it was opened from screen 64.
     */
    /**
     * Copy of settings[12]; -1 means none has been chosen.
     */
    private byte savedCar;
    private byte selectedCar;
    /**
     * Credits, mirrored to saveData[13] whenever they change. A won mini-game adds 1000, and
     * non-practice races add the player's stat 4.
     */
    private int credits;
    /**
     * Per-car tables indexed by the car shown on screen 55. carIds offsets text id 108 for the
     * description, and carArmorStats, carSpeedStats, carAccelStats and carGripStats are the
     * values of the four bars from the top, whose maxima are 6, 12, 6 and 6.
     */
    /**
     * Only its length is used here, to wrap the car cursor between 0 and 4.
     */
    /**
     * Ids appended to resource names ("PI0" plus an id, "3D_PLAYER" plus an id); the array's
     * length sizes carIcons and modelGroups.
     */
    /**
     * Five one-based values; startRace subtracts 1 from each to build zero-based choices 0 to 4.
     */
    public static final byte[] carIds = {1, 2, 3, 4, 5};
    public static final byte[] carSpeedStats = {11, 12, 10, 9, 8};
    public static final byte[] carAccelStats = {6, 4, 6, 5, 3};
    public static final byte[] carGripStats = {4, 5, 5, 4, 4};
    public static final byte[] carArmorStats = {4, 3, 3, 4, 6};
    private int bottomY;
    private int infoY;
    private int labelX;
    private int counterRowY;
    private int counterRowHeight;
    private int footerY;
    /**
     * Passed to getStat as the racer index when reading the player's own results, while the
     * standings loop passes each racer index k instead.
     */
    /**
     * Holds the correct choice's value while startRace places it, then the position of that choice
     * within racerIds.
     */
    private int playerSlot;
    /**
     * Its length is the number of racers. Each value is a racer id that selects the racer's name
     * text on the results board.
     */
    private int[] racerIds;
    private int colorIndex;
    private byte currentOption;
    /**
     * The low byte and bit 8 are passed separately to decoder.loadStage as a number and a flag.
     */
    private int cellIndex;
    /**
     * Hint line for screens 59 and 62. An empty hint hides both the text and the infoImage sprite.
     */
    private String hintText;
    /**
     * Selects which half of infoImage is drawn, since the sprite is clipped to half its width and
     * shifted left by infoIcon halves. -1 hides the sprite.
     */
    private int infoIcon;
    /**
     * While true, a screen change keeps the race HUD and race-screen data; entering screen 50 or
     * 11 clears it.
     */
    private boolean keepRaceData;
    private int lapCount;
    private int difficulty;
    private int raceMode;
    private int startAmmo;
    private int playerLevel;
    /**
     * Set when a goal or medal is taken back because the player finished last among more than one
     * racer.
     */
    private boolean finishedLast;
    /**
     * x and y positions of the four cursorImage copies drawn on screen 3 once its countdown drops
     * below 4.
     */
    /**
     * Sparkle x and y positions for the splash screen, four of each, re-rolled every fourth frame.
     */
    /**
     * These tween arrays survive entry into screen 11 and are dropped on every other screen
     * change; screen 3 allocates only particleX and particleY, and only when its cursor image loads.
     */
    /**
     * Parallel arrays indexed by particle slot: particleX and particleY hold x and y in 8.8 fixed
     * point (pixels times 256), particleVX and particleVY the per-frame x and y velocity in the same
     * units, particleColor the RGB colour and particleLife the frames left, where 0 marks an idle slot.
     */
    private int[] particleX;
    private int[] particleY;
    private int particleCount;
    /**
     * Next slot spawnParticles writes; it wraps to 0 at particleCount, so new bursts overwrite the
     * oldest slots whether or not they have expired.
     */
    private int particleIndex;
    private int[] particleColor;
    private int[] particleVX;
    private int[] particleVY;
    private int[] particleLife;
    /**
     * One 3D group per car. Only the group at cursor has rendering enabled, and only that group is
     * given the rotating transform.
     */
    private Group[] modelGroups;
    /**
     * M3G scene and Graphics3D used to draw the car on screen 55 before the 2D stat bars go on
     * top.
     */
    private World scene;
    private Graphics3D renderer;
    private Camera camera;
    private int displayX;
    private int displayY;
    private int viewWidth;
    private int viewHeight;
    /**
     * Rows shown by the list menu out of items.length. When they differ, the list scrolls and the
     * frame gets extraSpace.
     */
    private int rowsUsed;
    private int menuIndex;
    private int firstVisibleIndex;
    private int scrollY;
    private int rowHeight;
    private int itemCharSpacing;
    private int selectedFont;
    private int itemFont;
    private int itemPadding;
    private int menuAlignment;
    private int lineSpacing;
    /**
     * Pixel width of each item's full, unclipped text; moveSelection and drawMenu compare it
     * with width to decide on the marquee or an ellipsis.
     */
    private int[] itemWidth;
    /**
     * Left x of each item's drawn text, computed from the clipped text so that alignment matches
     * what is drawn.
     */
    private int[] itemX;
    private String[] menuItems;
    /**
     * Current width of each of the two highlight bars; it is reset to 0 whenever the selection
     * changes so the bars grow again.
     */
    private int barWidth;
    private int marqueeTimer;
    private int marqueeMargin;
	/**
	 * Its sign picks the direction of the message scroll and flips at each end.
	 */
    private int marqueeDirection;
    /**
     * Horizontal shift of the selected over-wide item; it is 0 or negative, and moves by
     * marqueeDirection once per moveSelection call.
     */
    private int marqueeOffset;
    private int marqueeStep = 2;
    /**
     * Number of frames the message rests at each end before it moves.
     */
    private int marqueeDelay = 12;
    // Kinds of editable characters: 'd' digit, 'c' capital letter, 'l' capital letter or digit
    private String slotKinds = "dcl";
    /**
     * Value buffers sit at even indices and pattern buffers at odd ones; pattern characters found
     * in slotKinds mark editable slots.
     */
    private StringBuffer[] charBuffers;
    private int charSpacing;
    private int segmentFont;
    private boolean segmentLargeFont;
    /**
     * Cursor position for each buffer pair; pair k (buffers 2k and 2k+1) uses slotCursors[k].
     */
    private int[] slotCursors;
    /**
     * Completion rule read by editSegments: -2 means any slot is filled, -1 means all are filled, 0
     * means always complete, n > 0 means the first n editable slots are filled.
     */
    private int fillRule;
    private boolean blinkCursor;
    /**
     * When set, the cursor cannot move right off an empty slot, and a slot can only be cleared if
     * the next editable slot is also empty.
     */
    private boolean requireFill;

    private int frameCounter;
    private int animCounter;
    private byte[] stateBytes;
    private short[] sortKeys;
    private short[] sortValues;
    private String labelC;
    private int counterValue;
    private Image overlayImage;
    private byte[] overlayFrames;
    private byte overlayFrame;
    private short[] overlayOffsets;
    private Image iconImage;
    private byte[] iconFrames;
    private short[] iconOffsets;
    private String statusText;
    private boolean listWrapped;
    private boolean editing;
    private int headerWidth;
    private int footerHeight;
    private int rowStartX;
    private int rowStartY;
    private int panelX;
    private int panelY;
    private int panelWidth;
    private int panelColor;
    private int scoreShown;
    private int scoreTarget;
    private int scoreStep;
    private int bonusShown;
    private int bonusTarget;
    private int bonusStep;
    private int[] trackIds;
    private int[] menuXs;
    private int[] menuYs;
    private int[] menuIds;
    private boolean initialized;
    private int loadProgress;
    private boolean optionFlag;
    private Image splashImage;
    private byte[] levelData;
    private short[] levelValues;
    private byte[] trackData;
    private short[] trackValues;
    private boolean menuVisible;
    private String headerText;
    private String footerText;
    private int listSpacing;
    private int selectedColor;
    private byte carIndex;
    private byte pendingAction;
    private int[] animDelays;

    private int retryCount;
    private int gridCount;
    private int headerY;
    private int iconHeight;
    private Group[] groups;
    private World world;
    private Graphics3D graphics3D;
    private int originX;
    private int originY;
    private int firstVisible;
    private int boardHeight;
    private int fontStyle;
    private int selectedStyle;
    private int itemStyle;
    private int itemPad;
    private int extraSpace;
    private int[] itemWidths;
    private int scrollOffset2;
    private int pauseCounter;
    private int marginOffset;
    private int scrollDir;
    private int scrollPos;
    private int scrollSpeed = 2;
    private int scrollDelay = 12;
    private String wordBreaks = "dcl";
    private StringBuffer[] segments;
    private int charGap;
    private int charStyle;
    private boolean boldFlag;
    private int[] angleArray;
    private int breakCount;
    private boolean delimiterMode;
    private boolean redrawNeeded;

    /**
     * The HTTP helper and both panels are created before enterScreen(3), so whatever that screen
     * reaches through them already exists.
     */
    public final void init() {
        this.nameEntered = false;
        this.playingMusic = -1;

        this.httpConnection = new HttpFetcher(this);

        this.bodyText = new Panel(this);
        this.panel = new Panel(this);

        enterScreen(3);
    }

    /**
     * Allocates 200 slots and gives each a lifetime of 0; the -1 positions and velocities are
     * never moved or drawn while the lifetime stays 0. showResult calls this when success is set.
     */
    public final void resetParticles() {
        this.particleCount = 200;
        this.particleX = new int[this.particleCount];
        this.particleY = new int[this.particleCount];
        this.particleColor = new int[this.particleCount];
        this.particleVX = new int[this.particleCount];
        this.particleVY = new int[this.particleCount];
        this.particleLife = new int[this.particleCount];
        this.particleIndex = 0;
        for (int i = 0; i < this.particleCount; i++) {
            this.particleColor[i] = 0;
            this.particleLife[i] = 0;
            this.particleX[i] = -1;
            this.particleY[i] = -1;
            this.particleVX[i] = -1;
            this.particleVY[i] = -1;
        }
    }

    // Spawns a burst of 12 particles around column x with random colours and velocities.
    private void spawnParticles(int x, int y, int spread, int speed) {
        // Shifting into 8.8 fixed point lets sub-pixel velocities accumulate; drawParticles shifts
        // back by 8.
        int px = (x << 8);

        // Every call writes exactly 12 slots.
        int amount = 12;

        final int RED = 0xff0000;
        final int ORANGE = 0xff8000;
        final int RED_ORANGE = 0xff4020;
        final int YELLOW = 0xffff00;

        while (amount-- > 0) {
            // One draw picks among four colours, with cut-offs at 64, 128 and 192.
            int n = random(256);
            if (n < 64) {
                this.particleColor[this.particleIndex] = RED;
            } else if (n < 128) {
                this.particleColor[this.particleIndex] = ORANGE;
            } else if (n < 192) {
                this.particleColor[this.particleIndex] = RED_ORANGE;
            } else {
                this.particleColor[this.particleIndex] = YELLOW;
            }

            // Start x is jittered by up to 4096 either way, which is 16 pixels; start y sits near
            // -5120, 20 pixels above the top edge, give or take 2 pixels.
            this.particleX[this.particleIndex] = px + (random(8192) - 4096);
            this.particleY[this.particleIndex] = -5120 + (random(1024) - 512);

            // Horizontal velocity is centred on zero by subtracting half the spread, so with
            // spread 64 the draw minus 32 drifts particles both left and right.
            int s = random(spread) - (spread >> 1);
            this.particleVX[this.particleIndex] = s;
            // Vertical speed keeps the sign of speed and has magnitude at least |speed|; e + (e >>
            // 2) then scales it by about 1.25, so speed 256 gives 320 or more, 1.25 pixels a frame
            // or faster.
            int e = random(speed);
            if (speed > 0) {
                e = speed + e;
            } else {
                e = speed - e;
            }
            this.particleVY[this.particleIndex] = (e + (e >> 2));

            // Lifetime is 5 frames plus a random extra.
            this.particleLife[this.particleIndex] = 5 + random(10);

            this.particleIndex++;
            if (this.particleIndex >= this.particleCount) {
                this.particleIndex = 0;
            }
        }
    }

    /**
     * Moves each live particle by its velocity and counts its lifetime down; a slot at 0 stays
     * frozen until spawnParticles reuses it. No gravity or bounds test is applied.
     */
    private void updateParticles() {
        for (int i = 0; i < this.particleCount; i++) {
            if (this.particleLife[i] > 0) {
                this.particleX[i] += this.particleVX[i];
                this.particleY[i] += this.particleVY[i];
                this.particleLife[i]--;
            }
        }
    }

    private void drawParticles(Graphics g, int particleType) {
        // The clip is reset to the full canvas so an earlier, narrower clip cannot hide particles.
        g.setClip(0, 0, this.width, this.height);
        for (int i = 0; i < this.particleCount; i++) {
            if (this.particleLife[i] > 0) {
                g.setColor(this.particleColor[i]);
                // Positions are shifted from 8.8 fixed point back to pixels; each particle is a 2
                // by 2 square.
                g.fillRect(this.particleX[i] >> 8, this.particleY[i] >> 8, 2, 2);
            }
        }
    }

    /**
     * An argument of -1 means no text for that slot. A title takes priority and clears the left
     * and body texts; when all three are -1 the stored texts stay as they were and showLabels
     * ends false. The raw ids are kept in leftLabelId, rightLabelId and titleLabelId.
     */
    private void setLabels(int left, int right, int title, boolean fillBar) {
        this.showLabels = false;
        this.barFilled = fillBar;

        this.leftLabelId = left;
        this.rightLabelId = right;
        this.titleLabelId = title;

        if (title != -1) {
            this.titleText = getText(title);
            this.leftText = "";
            this.rightText = "";
            this.showLabels = true;
        } else if (left != -1 || right != -1) {
            this.titleText = "";
            this.showLabels = true;
            if (left == -1) {
                this.leftText = "";
            } else {
                this.leftText = getText(left);
            }
            if (right == -1) {
                this.rightText = "";
            } else {
                this.rightText = getText(right);
            }
        }
    }

    private void showResult() {
        updateValueLabel(true);

        // Images load only on first use and stay cached in fields shared with buildPauseMenu.
        if (this.menuFrame == null) {
            this.menuFrame = loadImage("MF");
        }

        if (this.headerImage == null) {
            this.headerImage = loadImage("TOP");
        }

        // prevTop reserves room above the text for the item icon strip or one line, prevBottom
        // room for a hint line of largeFontHeight; both stay 0 when there is no hint.
        int prevTop = 0;
        int prevBottom = 0;

        // With hint text stateTimer restarts at 0; without it, it is set straight to 21.
        if (this.hintText.length() != 0) {
            this.stateTimer = 0;
            prevBottom = this.largeFontHeight;

            if (this.infoIcon != -1) {
                if (this.infoImage == null) {
                    this.infoImage = loadImage("ITEMS");
                }
                // The strip takes the icon image height plus 12 pixels of padding.
                prevTop = (this.infoImage.getHeight() + 12);
            }
        } else {
            this.stateTimer = 21;
        }

        String label = "";
        // A wrong answer puts text 148 on a line of its own, ended by the same literal \N sequence
        // used below.
        if (this.finishedLast) {
            label = getText(148) + "\\N";
        }

        // menuMode 8 selects text 140, any other mode 143; success then appends text 46, otherwise
        // 47.
        label = label + ((this.menuMode == 8) ? getText(140) : getText(143));
        label = label + " " + (this.success ? getText(46) : getText(47));

        // Only menuMode 53 with success set adds the closing line, built from text 128 and text 30 +
        // medal, so medal 2 selects text 32.
        if (this.menuMode == 53) {
            if (this.success) {
                label = (label + "\\N\\N" + getText(128) + getText(30 + this.medal) + "!!");
            }
        }

        // The box sits below the header and any reserved top strip, inset by cellPad on each side;
        // its height removes the header, both pads, the bottom bar and the strips. With height
        // 320, header 40, cellPad 8, bar 30 and no strips it is 320 - 40 - 16 - 30 = 234 pixels.
        this.panel.setText(
                label,
                this.cellPad,
                this.headerHeight + this.cellPad + prevTop + prevBottom,
                this.width - (this.cellPad << 1),
                (this.height - this.headerHeight - (this.cellPad << 1)) - this.bottomBarHeight - prevBottom - prevTop,
                0,
                -1,
                1,
                4);

        // A hint without an icon strip reserves one panel line height above the content instead.
        if (prevTop == 0 && this.hintText.length() != 0) {
            prevTop = (this.panel.lineHeight + 0);
        }

        // The measure(true) result serves as a bottom edge and measure(false) as a text height;
        // frameTop is that edge less the top pad and reserved strips, so 200 with cellPad 8,
        // prevTop 12 and prevBottom 10 gives 170.
        this.contentBottom = (this.panel.measure(true) + 0);

        this.frameTop = (this.contentBottom - this.cellPad) - prevTop - prevBottom;
        this.frameHeight = (this.panel.measure(false) + prevBottom + prevTop + (this.cellPad << 1));

        // contentBottom is then raised by the hint line and one text line.
        this.contentBottom = (this.contentBottom - (prevBottom + this.panel.lineHeight));

        setLabels(3, -1, -1, false);

        // Particles are prepared only when success is set, before the phase changes.
        if (this.success) {
            resetParticles();
        }

        // Screen 62 is set and music 1 (MWON) plays when success, music 2 (MLOST) otherwise.
        this.screen = 62;
        playMusic(this.success ? 1 : 2);
    }

    /**
     * Prepares one choice round: picks an item id and cell index, sets hint, step and wait values
     * from currentOption or the packed table, builds a shuffled zero-based choice list with the
     * answer at a chosen position, derives the timers and enters screen 64. Type 3 uses random
     * picks; other types read per-type values from settings at offsets 93 and 96.
     */
    private void startRace(int type) {
        int count;
        int shown;
        int second;
        int swap;
        int first;

        this.colorIndex = -1;
        if (type != 3) {
            // A stored -1 in settings falls through to a random id below.
            this.colorIndex = this.settings[type + 93];
        }

        if (this.colorIndex == -1) {
            this.colorIndex = random(4);
        }

        this.cellIndex = -1;
        if (type == 3) {
            // Types 0 and 1 take the cell from cellTracks, type 2 from levelTracks, both at cursor.
            this.cellIndex = random(25);
        } else if (type < 2) {
            this.cellIndex = this.cellTracks[this.cursor / 3][this.cursor % 3];
        } else {
            this.cellIndex = this.levelTracks[this.cursor];
        }

        // The shifted value lands in bits 8 and up, above the low byte holding the cell index.
        this.cellIndex += (random(100) / 50) << 8;

        // The RaceScreen is created once and reused by later rounds.
        if (this.decoder == null) {
            this.decoder = new RaceScreen(this);
        }

        // Defaults of step 4, wait 1, no dropped choices and no hint stay for any option the
        // switch does not list.
        this.lapCount = 4;
        this.startAmmo = 0;
        this.playerLevel = 1;
        count = 0;
        this.raceMode = 0;

        switch (this.currentOption) {
            case 5:
                this.raceMode = 1;
                this.lapCount = 1;
                count = 2;
                break;
            case 6:
                this.raceMode = 2;
                this.playerLevel = 0;
                break;
            case 7:
                this.raceMode = 3;
                this.lapCount = 3;
                count = 2;
                break;
            case 9:
                this.raceMode = 4;
                this.lapCount = 5;
                break;
            case 11:
                this.raceMode = 5;
                this.lapCount = 2;
                count = 3;
                break;
            case 12:
                this.raceMode = 6;
                this.lapCount = 2;
                count = 3;
                break;
            case 13:
                this.raceMode = 7;
                count = 3;
                break;
            case 15:
                this.raceMode = 8;
                break;
            case 16:
                this.raceMode = 9;
                this.lapCount = 1;
                count = 4;
                break;
            case 17:
                this.raceMode = 10;
                this.lapCount = 2;
                break;
            case 18:
                this.raceMode = 11;
                this.lapCount = 1;
                count = 2;
                break;
            case 19:
                this.raceMode = 12;
                count = 3;
                break;
            case 21:
                this.raceMode = 14;
                this.playerLevel = 0;
                this.lapCount = 1;
                break;
            case 22:
                this.raceMode = 15;
                this.lapCount = 3;
                if (type == 2) {
                    this.startAmmo = (this.medalLimits[this.cursor] >> 24);
                } else {
                    this.startAmmo = 25;
                }
                break;
            case 23:
                this.raceMode = 16;
                this.lapCount = 1;
                count = 2;
                break;
            default:
                break;
        }

        // menuMode 53 overrides whatever the switch set, using the packed entry at cursor.
        if (this.menuMode == 53) {
            this.lapCount = this.difficultyBits[this.cursor] & 0xFF;
            this.playerLevel = ((this.difficultyBits[this.cursor] >> 8) & 0xFF);
            count = ((this.difficultyBits[this.cursor] >> 16) & 0xFF);
        }

        // shown is 5 minus count but never below 4, so count 0 gives 5 choices and count 1 or more
        // gives 4.
        shown = this.carIds.length;
        if (shown < 5) {
            shown = 5;
        }
        shown -= count;
        if (shown < 4) {
            shown = 4;
        }

        this.racerIds = new int[this.carIds.length];
        for (byte i = 0; i < this.carIds.length; i++) {
            this.racerIds[i] = this.carIds[i] - 1;
        }

        // Shuffle by random swaps; a pick of the same slot twice does not count.
        for (int i = 0; i < 20; i++) {
            first = random(this.racerIds.length);
            second = random(this.racerIds.length);

            if (first == second) {
                i--;
            } else {
                swap = this.racerIds[first];
                this.racerIds[first] = this.racerIds[second];
                this.racerIds[second] = swap;
            }
        }

        // When shown differs, the list is cut from the end; any extra slots would be filled with
        // 15.
        if (shown != this.racerIds.length) {
            int[] newIds = new int[shown];
            int min = shown;

            if (shown > this.racerIds.length) {
                int index = this.racerIds.length;
                do {
                    newIds[index] = 15;
                    index++;
                } while (index < shown);
                min = this.racerIds.length;
            }

            for (byte i = 0; i < min; i++) {
                newIds[i] = this.racerIds[i];
            }

            this.racerIds = newIds;
        }

        // The correct value is carIds at selectedCar for type 3 and at savedCar otherwise, made
        // zero-based.
        this.playerSlot = this.carIds[type == 3 ? this.selectedCar : this.savedCar] - 1;

        int answerPos;
        // Option 17 always puts the answer first; otherwise the position comes from settings[type
        // + 96], clamped to the last shown slot.
        if (this.currentOption == 17) {
            answerPos = 0;
        } else {
            answerPos = this.settings[type + 96];
        }
        if (answerPos >= shown) {
            answerPos = shown - 1;
        }

        // If the answer sits elsewhere it is swapped into place; if the cut dropped it, the last
        // slot is the swap target. Choices [3,0,4,1] with answer 2 at position 1 become [3,2,4,0],
        // so the 1 is lost and the answer appears once.
        if (this.racerIds[answerPos] != this.playerSlot) {
            int swapIndex = this.racerIds.length - 1;

            for (byte i = 0; i < this.racerIds.length; i++) {
                if (this.playerSlot == this.racerIds[i]) {
                    swapIndex = i;
                    break;
                }
            }

            this.racerIds[swapIndex] = this.racerIds[answerPos];
            this.racerIds[answerPos] = this.playerSlot;
        }

        this.playerSlot = answerPos;

        // The difficulty base is settings[5] in menuMode 8 and settings[4] otherwise; option 17 then
        // gives 160 + 15 per unit and others 90 + 40, so a stored 2 yields 190 or 170.
        if (this.menuMode == 8) {
            this.difficulty = this.settings[5];
        } else {
            this.difficulty = this.settings[4];
        }

        if (this.currentOption == 17) {
            this.difficulty = (160 + 15 * this.difficulty);
        } else {
            this.difficulty = (90 + 40 * this.difficulty);
        }
        // playerLevel becomes 150 + 96 per unit, so 1 gives 246 and 0 gives 150.
        this.playerLevel = (150 + 96 * this.playerLevel);

        this.keepRaceData = false;

        enterScreen(64);
    }

    /**
     * Builds the options list. The count pass repeats the fill conditions below, so both must
     * change together or the array overflows or keeps a null row. itemCodes holds each row's
     * action code and must already be long enough. The first row stores phase as read before phase
     * becomes 19, so it carries the phase active when the menu was built.
     */
    private void buildPauseMenu() {
        int tot = 0;
        if (this.menuFrame == null) {
            this.menuFrame = loadImage("MF");
        }

        if (this.headerImage == null) {
            this.headerImage = loadImage("TOP");
        }

        // Four rows are always present; one more unless menuMode is 8 and one more unless phase is
        // 50, so menuMode 8 in phase 50 gives 4.
        tot++;
        tot++;
        if (this.menuMode != 8) {
            tot++;
        }
        if (this.screen != 50) {
            tot++;
        }

        tot++;
        tot++;

        String[] menu = new String[tot];
        int i = 0;

        menu[i] = getText(7);
        this.itemCodes[i++] = this.screen;
        // lastScreen 50 selects text 142 for this row, any other screen 141.
        menu[i] = getText(this.lastScreen == 50 ? 142 : 141);
        this.itemCodes[i++] = 63;

        if (this.menuMode != 8) {
            menu[i] = getText(91);
            this.itemCodes[i++] = 59;
        }

        if (this.screen != 50) {
            menu[i] = getText(152) + " ";
            // After text 152, settings[130] of 0 appends text 154, anything else 153.
            if (this.settings[130] == 0) {
                menu[i] += getText(154);
            } else {
                menu[i] += getText(153);
            }
            this.itemCodes[i++] = 66;
        }

        menu[i] = getText(93);
        // This row's code is menuMode itself.
        this.itemCodes[i++] = this.menuMode;

        menu[i] = getText(4);
        // The last row leaves i unchanged because no row follows.
        this.itemCodes[i] = 22;

        // The list area is inset by half of cellPad, starts below the header and stops above the
        // bottom bar.
        initMenu((this.cellPad >> 1), (this.headerHeight + (this.cellPad >> 1)), (this.width - this.cellPad), ((this.height - this.headerHeight) - this.cellPad) - this.bottomBarHeight, menu, 3, -1, 0, 4, 1, 0, 1);
        this.showLabels = true;

        setLabels(3, 5, -1, false);

        this.screen = 19;
    }


    /*
     * Renders bitmap-font text, wraps and measures it, and builds the short status strings used on the
     * game screen. loadFontTables reads the small and large font files into per-character tables, and
     * drawText, wrapText, textWidth, clipText and fitCharCount all index those tables by the low
     * byte of each char, so it must run before any drawing or measuring. loadLanguage fills the texts
     * array that getText reads, and that text feeds the labels built elsewhere in the class.
     * updateValueLabel combines decoder values, the medalLimits thresholds and the lock masks into
     * hintText, and showMessage prepares the text panel and the dialog targets.
     */

	/**
	 * Builds hintText as "value / target" with an optional % or trailing dot on both numbers,
	 * followed by the suffix. For example, percent with value 52 and target 60 gives "52% / 60%"
	 * plus the suffix. In state 53 the target comes from the thresholds; otherwise it is fixed per
	 * option.
	 */
	private void updateValueLabel(boolean autoAdjust) {
		int gameState = menuMode;
		int target = -1;
		int value = -1;
		infoIcon = -1;
		hintText = "";
		boolean percent = false;
		boolean ordinal = false;
		String suffix = "";
		// -1 lorsque la valeur doit décroître vers l'objectif
		int direction = 1;

		// Options 24 and above only show score figures, and only for item codes 1, 2 and 5; any
		// other code leaves value at -1 and hintText empty.
		if (currentOption >= 24) {
			if (miniGameMode == 1 || miniGameMode == 2 || miniGameMode == 5) {
				value = bounds.score;
				target = bounds.scoreGoal;
			}
		} else {
			// When decoder value 21 equals 3, text 145 replaces the label and the threshold logic
			// is skipped.
			if (decoder.getStat(21, 0) == 3) {
				hintText = getText(145);
				return;
			}

			if (currentOption == 6) {
				value = decoder.getStat(20, 0) - 1;
				if (gameState != 53) {
					// Outside state 53 the target is the quantity array length minus 3.
					target = racerIds.length - 2 - 1;
				}
				direction = -1;
				suffix = new StringBuffer().append(" ").append(getText(132)).toString();
			} else if (currentOption == 10) {
				value = decoder.getStat(10, playerSlot);
				if (gameState != 53) {
					target = 60;
				} else if (((medalLimits[cursor] >> 24) != 0)) {
					value = 100 - value;
				}
				percent = true;
			} else {
				// Option 5, and any other option whose palette entry is -1 in state 53, takes the
				// percentage branch below; options 7 and 22 read value 8, option 18 reads value
				// 11, and options 0–4 show an ordinal rank. Any other option leaves value at
				// -1.
				if (currentOption != 5 && (gameState != 53 || medalLimits[cursor] != -1)) {
					if (currentOption != 7 && currentOption != 22) {
						if (currentOption == 18) {
							infoIcon = 1;
							value = decoder.getStat(11, playerSlot);
							if (gameState != 53) {
								target = 10;
							}
						} else if (currentOption <= 4) {
							value = decoder.getStat(2, playerSlot);
							if (gameState != 53) {
								target = currentOption;
							}
							suffix = new StringBuffer().append(" ").append(getText(144)).toString();
							direction = -1;
							ordinal = true;
						}
					} else {
						infoIcon = 0;
						value = decoder.getStat(8, playerSlot);
						if (gameState != 53) {
							target = 10;
						}
					}
				} else {
					value = decoder.getStat(6, playerSlot);
					if (gameState != 53) {
						target = 50;
					}
					percent = true;
					suffix = new StringBuffer().append(" ").append(getText(131)).toString();
				}
			}
		}

		// Objectif choisi parmi trois seuils selon les masques de verrouillage
		if (gameState == 53) {
			boolean adjust = false;
			// cursor selects both the palette entry and the mask bit, so it must stay below the 30
			// palette entries.
			int mask = 1 << cursor;
			int low, mid, high;

			if (medalLimits[cursor] == -1) {
				low = 75;
				mid = 60;
				high = 45;
			} else {
				low = medalLimits[cursor] & 0xff;
				mid = medalLimits[cursor] >> 8 & 0xff;
				high = medalLimits[cursor] >> 16 & 0xff;
			}

			// Inverse les seuils si currentOption == 6
			if (currentOption == 6) {
				// Worked example: with a quantity array of length 10, a low of 2 becomes 7.
				low = racerIds.length - low - 1;
				mid = racerIds.length - mid - 1;
				high = racerIds.length - high - 1;
			}

			// Logique de verrouillage selon l'état des masques
			if ((lockMaskA & mask) == 0 &&
					(lockMaskB & mask) == 0 &&
					(lockMaskC & mask) == 0) {

				// With no mask bit set, the target starts at high, and adjust records whether the
				// value already passes it in the direction that counts. The blocks below then move
				// the target on to mid and then low.
				target = high;
				adjust = (direction * value) > (direction * target);
			}
			if (adjust ||
					((lockMaskA & mask) == 0 &&
							(lockMaskB & mask) == 0 &&
					(lockMaskC & mask) != 0)) {

				// Example with direction 1, defaults 75/60/45 and value 50: 50 passes 45, so the
				// target becomes 60. Since 50 does not pass 60, autoAdjust sends the target back
				// to 45, and without it the target stays 60.
				target = mid;
				adjust = (direction * value) > (direction * target);

				// Ajustement automatique si activé
				if ((direction * value) < (direction * target) & autoAdjust &&
						(lockMaskC & mask) == 0) {
					target = high;
				}
			}
			if (adjust ||
					(lockMaskB & mask) != 0 ||
					(lockMaskA & mask) != 0) {

				// A set A or B bit always forces the low target. autoAdjust falls back to mid
				// while the value has not reached low and the B bit is clear.
				target = low;

				// Ajustement automatique vers le bas si nécessaire
				if ((direction * value) < (direction * target) & autoAdjust &&
						(lockMaskB & mask) == 0) {
					target = mid;
				}
			}
		}
		// A computed value of -1 also leaves hintText empty, for example option 6 when decoder
		// value 20 is 0.
		if (value != -1) {
			hintText = String.valueOf(value);
			if (percent) {
				hintText = new StringBuffer().append(hintText).append("%").toString();
			} else if (ordinal) {
				hintText = new StringBuffer().append(hintText).append(".").toString();
			}
			hintText = new StringBuffer().append(hintText).append(" / ").append(target).toString();
			if (percent) {
				hintText = new StringBuffer().append(hintText).append("%").toString();
			} else if (ordinal) {
				hintText = new StringBuffer().append(hintText).append(".").toString();
			}
			hintText = new StringBuffer().append(hintText).append(suffix).toString();
		}
	}

	/**
	 * The bottom-bar fields are only replaced when leftLabel or rightLabel is given; otherwise the
	 * previous ones stay. The box is inset by boxX on each side and bottomBarHeight top and
	 * bottom, so a 240-pixel screen with boxX 10 gives a width of 220.
	 */
	private void showMessage(String text, String leftLabel, String rightLabel, int onConfirm, int onCancel, boolean enterOnCancel) {
		if (leftLabel != "" || rightLabel != "") {
			leftText = leftLabel;
			rightText = rightLabel;
			titleText = "";
			showLabels = true;
		}
		panel.setText(text, boxX, bottomBarHeight, width - (boxX << 1), height - (bottomBarHeight << 1), 0, -1, 1, 0);
		// A pending success state clears the particles and plays music 1 (MWON) before the message
		// starts.
		if (success) {
			resetParticles();
			playMusic(1);
		}
		animTick = 0;
		cancelEnters = enterOnCancel;
		confirmScreen = onConfirm;
		cancelScreen = onCancel;
		screen = 30;
	}

	/**
	 * The small-font file holds the space width and the glyph height, then pairs of char code and
	 * width, ending with a -1 byte. All glyphs sit in one vertical strip, so with height 10 the
	 * third listed glyph starts at y 20.
	 */
	private void loadFontTables() {
		smallFontImage = loadImage("FS1");
		smallFontImageAlt = loadImageVariant("FS1", "FS2");
		DataReader reader = loadData("FS");
		spaceWidthSmall = reader.readByte();
		smallFontHeight = reader.readByte();
		smallCharWidths = new byte[256];
		int smallY = 0;
		smallGlyphY = new short[256];
		for (int i = 0; i < 256; i++) {
			smallCharWidths[i] = 0;
		}
		int index = 0;
		int value = 0;
		// Only the -1 marker ends this loop; index is masked to 0–255, so the while test never
		// stops it.
		while (index != -1) {
			value = reader.readByte();
			if (value != -1) {
				index = value & 0xff;
				smallCharWidths[index] = reader.readByte();
				smallGlyphY[index] = (short) smallY;
				smallY += smallFontHeight;
			} else
				break;
		}
		// Space gets its width but an offset of 8000, which places the image far outside the clip,
		// so it advances without drawing anything.
		smallCharWidths[32] = spaceWidthSmall;
		smallGlyphY[32] = 8000;
		// The large font is laid out in columns. Glyphs stack down by largeFontHeight until the image
		// height is reached, then continue in a new column largeColumnStep to the right. With an
		// image height of 40 and a glyph height of 10, the fifth glyph lands at x rowStep, y 0.
		largeFontImage = loadImage("FB1");
		largeFontImageAlt = loadImageVariant("FB1", "FB2");
		DataReader largeReader = loadData("FB");
		spaceWidthLarge = largeReader.readByte();
		largeFontHeight = largeReader.readByte();
		largeCharWidths = new byte[256];
		largeColumnStep = largeReader.readByte();
		largeGlyphX = new short[256];
		int largeX = 0;
		largeGlyphY = new short[256];
		for (int i = 0; i < 256; i++) {
			largeCharWidths[i] = 0;
		}
		int charIndex = 0;
		int largeY = 0;
		int charCode = 0;
		while (charIndex != -1) {
			charCode = largeReader.readByte();
			if (charCode != -1) {
				charIndex = charCode & 0xff;
				largeCharWidths[charIndex] = largeReader.readByte();
				largeGlyphY[charIndex] = (short) largeY;
				largeY += largeFontHeight;
				// The column is recorded before the wrap check, so the current glyph keeps the
				// column it was placed in.
				largeGlyphX[charIndex] = (short) largeX;
				// Passe à la colonne suivante lorsque la hauteur de l'image est atteinte
				if (largeY >= largeFontImage.getHeight()) {
					largeY = 0;
					largeX += largeColumnStep;
				}
			} else
				break;
		}
		largeCharWidths[32] = spaceWidthLarge;
		largeGlyphY[32] = 8000;
	}

	/**
	 * At boot this allocates the text arrays and reads 24 labels from "L"; on later calls it drops
	 * the previous table. languageIndex 0–5 picks the table file.
	 */
	private void loadLanguage(boolean isBoot) {
		if (isBoot) {
			texts = new String[256];
			textKeys = new int[256];
			labels = new String[24];
			DataReader reader = loadData("L");
			for (int i = 0; i < 24; i++) {
				labels[i] = reader.readString();
			}
		} else
			textTable = null;
		if (languageIndex == 0) {
			textTable = loadData("T_EN");
		}
		if (languageIndex == 1) {
			textTable = loadData("T_FR");
		}
		if (languageIndex == 2) {
			textTable = loadData("T_DE");
		}
		if (languageIndex == 3) {
			textTable = loadData("T_ES");
		}
		if (languageIndex == 4) {
			textTable = loadData("T_PT");
		}
		if (languageIndex == 5) {
			textTable = loadData("T_IT");
		}
		// Record layout: a count byte, then for each entry the low key byte, the slot index, the
		// high key byte and the string. For example, 0x34, 7, 0x12 stores key 0x1234 in slot 7.
		int count = textTable.readByte() & 0xff;
		for (int j = 0; j < count; j++) {
			int low = textTable.readByte() & 0xff;
			int index = textTable.readByte() & 0xff;
			textKeys[index] = ((textTable.readByte() & 0xff) << 8) | low;
			texts[index] = textTable.readString();
			// Only entry 203 is rewritten: each "<VER>" becomes versionText and every other '<' is
			// kept as is.
			if (index == 203) {
				String str = texts[index];
				String copy = "";
				for (int k = 0; k < str.length(); k++) {
					char ch = str.charAt(k);
					if (ch == '<') { // remplace la balise <VER>
						if (str.charAt(k + 1) == 'V' && str.charAt(k + 2) == 'E' && str.charAt(k + 3) == 'R' && str.charAt(k + 4) == '>') {
							copy = new StringBuffer().append(copy).append(versionText).toString();
							k += 4;
						} else {
							copy = new StringBuffer().append(copy).append(ch).toString();
						}
					} else {
						copy = new StringBuffer().append(copy).append(ch).toString();
					}
				}
				texts[index] = copy;
			}
		}
	}

	/**
	 * The index must be 0–255, and slots that were never loaded return null.
	 */
	public final String getText(int index) {
		return texts[index];
	}

	/**
	 * Positions advance in fixed point with 12 fractional bits, so fractional spacing adds up
	 * across the string. alignType 1 and 2 shift the start by half or all of availableWidth, and 3
	 * raises the spacing from availableWidth, clamped at zero.
	 */
	public final void drawText(Graphics g, String text, int x, int y, int charSpacing, int fontType, int alignType, int availableWidth) {
		int textLength = text.length();
		if (textLength <= 0)
			return;
		int charSpacingFixed = charSpacing << 12;
		if (alignType == 1)
			x += availableWidth >> 1;
		else if (alignType == 2)
			x += availableWidth;
		else if (alignType == 3 && textLength > 1) {
			charSpacingFixed += (availableWidth << 12) / (textLength - 1);
			if (charSpacingFixed < 0)
				charSpacingFixed = 0;
		}
		Image image = smallFontImage;
		byte fontH = smallFontHeight;
		byte[] widths = smallCharWidths;
		short[] offsets = smallGlyphY;
		int origY = y;
		byte rowStep = 0;
		short[] xOffsets = null;

		// fontType above 4 uses the small font, drawn from smallFontImageAlt for 12 and 20. Types 0–4 use
		// the large font, 0 with its primary image and the others with the alternate one.
		if (fontType > 4) {
			if (fontType == 12 || fontType == 20)
				image = smallFontImageAlt;
		} else {
			fontH = largeFontHeight;
			rowStep = largeColumnStep;
			widths = largeCharWidths;
			offsets = largeGlyphY;
			image = (fontType == 0) ? largeFontImage : largeFontImageAlt;
			xOffsets = largeGlyphX;
		}
		int xFixed = x << 12;
		// The small font only needs a clip to its row band. Each large glyph is also clipped to a
		// rowStep-wide column, so neighbouring columns don't show.
		g.setClip(0, y, width, fontH);
		for (int i = 0; i < textLength; i++) {
			char ch = text.charAt(i);
			int idx = ch & 0xff;
			int drawX = xFixed >> 12;

			if (fontType <= 4) {
				g.setClip(drawX, y, rowStep, fontH);
			}

			// The image is drawn shifted so that the glyph's cell lands at drawX, y; a glyph at
			// offset 30 is drawn at y minus 30. Anchor 20 is TOP|LEFT.
			int srcX = (fontType > 4) ? 0 : xOffsets[idx];
			g.drawImage(image, drawX - srcX, origY - offsets[idx], Graphics.TOP | Graphics.LEFT);
			// With width 6 and spacing 1, each char advances x by 7.
			xFixed += (widths[idx] << 12) + charSpacingFixed;
		}
	}

	private int wrapLineIndex;

	/**
	 * Two passes apply the same break rules: the first only counts lines to size the array, and
	 * the second fills it. A line breaks at its last space once the width passes maxWidth, at a
	 * literal backslash followed by N, and at breakChar. fontType below 8 uses large-font widths
	 * with a per-char adjustment of -1 instead of space.
	 */
	public final String[] wrapText(String text, int maxWidth, int fontType, int space, int mode, char breakChar) {

		// Initialisation des variables
		wrapLineIndex = 0;
		int spacing = space;
		byte[] fontCells = smallCharWidths;

		if (fontType < 8) {
			fontCells = largeCharWidths;
			spacing = -1;
		}

		int lineWidth = 0; // Largeur courante de la ligne
		int lastSpaceIndex = -1; // Index du dernier espace
		int wordBreakIdx = 0; // Début de la ligne suivante

		int savedWidth = 0; // Largeur sauvegardée au dernier espace

		int lineStart = 0;
		int numLines = 0; // Nombre de lignes requises
		String currentLine = null; // Ligne en cours de construction
		int carriageReturn = 0;

		// PREMIER PASSE: Compter le nombre de lignes

		int textLen = text.length();
		for (int i = 0; i < textLen; i++) {
			char ch = text.charAt(i);
			int charWidth = fontCells[ch & 0xff]; // Largeur du caractère

			// Gestion des espaces
			if (ch == ' ') {
				// Overflow is only noticed when the next space arrives. i rewinds to the earlier
				// space, so scanning resumes just after it and the overflowing word starts the
				// next line.
				if (lastSpaceIndex != -1) {
					// Espace après espace - vérifier si la ligne dépasse
					if (lineWidth > maxWidth) {
						carriageReturn = 1;
						i = lastSpaceIndex;
						lineWidth = savedWidth;
						lastSpaceIndex = -1;
					} else {
						lastSpaceIndex = i;
						savedWidth = lineWidth;
					}
				} else {
					// Premier espace trouvé
					lastSpaceIndex = i;
					savedWidth = lineWidth;
				}
			}
			// Gestion du dernier caractère
			else if (i == textLen - 1) {
				if (lastSpaceIndex != -1) {
					// Dernier caractère après un espace
					if ((lineWidth + charWidth) > maxWidth) {
						carriageReturn = 1;
						i = lastSpaceIndex;
						lineWidth = savedWidth;
						lastSpaceIndex = -1;
					}
				}
			}
			// Gestion du saut de ligne forcé "\N"
			else if (ch == '\\') {
				if (i < textLen - 1 && text.charAt(i + 1) == 'N') {
					// Vérifier si la ligne dépasse malgré le saut forcé
					if (lineWidth > maxWidth && lastSpaceIndex != -1) {
						carriageReturn = 1;
						i = lastSpaceIndex;
						lineWidth = savedWidth;
						lastSpaceIndex = -1;
					} else {
						// Saut de ligne normal
						carriageReturn = 1;
						i += 1; // Sauter le "N"
						lastSpaceIndex = -1;
					}
				}
			}
			// Gestion du séparateur de mot
			else if (ch == breakChar) {
				if (i < textLen - 1) {
					// Vérifier si la ligne dépasse malgré le séparateur
					if (lineWidth > maxWidth && lastSpaceIndex != -1) {
						carriageReturn = 1;
						i = lastSpaceIndex;
						lineWidth = savedWidth;
						lastSpaceIndex = -1;
					} else {
						// Brisure normale après séparateur
						carriageReturn = 1;
						lastSpaceIndex = -1;
					}
				}
			}

			// Ajouter une nouvelle ligne si nécessaire
			if (carriageReturn != 0 || i == textLen - 1) {
				carriageReturn = 0;
				numLines++;
				lineWidth = 0;
			} else {
				// Accumuler la largeur
				lineWidth += charWidth;
			}

			lineWidth += spacing; // Ajouter l'espacement fixe
		}

		// DEUXIÈME PASSE: Construire le tableau des lignes
		String[] lines = new String[numLines];
		int lineMode = mode;
		lineWidth = 0;
		int lastAccepted = 0; // Dernier caractère conservé sur la ligne
		lastSpaceIndex = -1;
		savedWidth = 0;
		int currentLineIdx = 0;
		currentLine = "";

		carriageReturn = 0;

		for (int i = 0; i < textLen; i++) {
			char ch = text.charAt(i);
			int charWidth = fontCells[ch & 0xff];

			// Gestion des espaces
			if (ch == ' ') {
				if (lastSpaceIndex != -1) {
					if (lineWidth > maxWidth) {
						carriageReturn = 1;
						// lineStart is the text index of the line's first char. With lineStart 0
						// and the space at 5, chars 0–4 are kept.
						lastAccepted = lastSpaceIndex - 1;
						wordBreakIdx = lastSpaceIndex + 1;
						i = lastSpaceIndex;
						lineWidth = savedWidth;
						lastSpaceIndex = -1;
						currentLine = currentLine.substring(0, (lastAccepted - lineStart) + 1);
					} else {
						lastSpaceIndex = i;
						savedWidth = lineWidth;
					}
				} else {
					lastSpaceIndex = i;
					savedWidth = lineWidth;
				}
			}
			// Gestion du dernier caractère
			else if (i == textLen - 1) {
				if (lastSpaceIndex != -1) {
					if ((lineWidth + charWidth) > maxWidth) {
						carriageReturn = 1;
						lastAccepted = lastSpaceIndex - 1;
						wordBreakIdx = lastSpaceIndex;
						i = lastSpaceIndex;
						lineWidth = savedWidth;
						lastSpaceIndex = -1;
						currentLine = currentLine.substring(0, (lastAccepted - lineStart) + 1);
					}
				}
			}
			// Gestion du saut de ligne forcé "\N"
			else if (ch == '\\') {
				if (i < textLen - 1 && text.charAt(i + 1) == 'N') {
					if (lineWidth > maxWidth && lastSpaceIndex != -1) {
						carriageReturn = 1;
						lastAccepted = lastSpaceIndex - 1;
						wordBreakIdx = lastSpaceIndex + 1;
						i = lastSpaceIndex;
						lineWidth = savedWidth;
						lastSpaceIndex = -1;
						currentLine = currentLine.substring(0, (lastAccepted - lineStart) + 1);
					} else {
						// Saut de ligne normal
						carriageReturn = 1;
						wordBreakIdx = i + 2;
						i += 1;
						lastSpaceIndex = -1;
						if (lineMode == 3) {
							lineMode = 0; // Réinitialiser après saut de ligne justifié
						}
					}
				}
			}
			// Gestion du séparateur de mot
			else if (ch == breakChar && i < textLen - 1) {
				if (lineWidth > maxWidth && lastSpaceIndex != -1) {
					carriageReturn = 1;
					lastAccepted = lastSpaceIndex - 1;
					wordBreakIdx = lastSpaceIndex + 1;
					i = lastSpaceIndex;
					lineWidth = savedWidth;
					lastSpaceIndex = -1;
					currentLine = currentLine.substring(0, (lastAccepted - lineStart) + 1);
				} else {
					carriageReturn = 1;
					wordBreakIdx = i + 1;
					lastSpaceIndex = -1;
					if (lineMode == 3) {
						lineMode = 0; // Réinitialiser après brisure justifiée
					}
				}
			}

			// Traitement final du caractère et de la ligne
			if (carriageReturn != 0 || i == textLen - 1) {
				// Ajouter le caractère s'il n'a pas été ajouté
				if (carriageReturn == 0) {
					currentLine = (new StringBuffer()).append(currentLine).append(ch).toString();
				}

				// Stocker la ligne
				lines[currentLineIdx] = currentLine;
				currentLineIdx++;

				// Réinitialiser pour la prochaine ligne
				lineMode = mode;
				lineWidth = 0;
				carriageReturn = 0;
				lineStart = wordBreakIdx;
				currentLine = "";
			} else {
				// Accumuler la largeur et le caractère
				currentLine = (new StringBuffer()).append(currentLine).append(ch).toString();
				lineWidth += charWidth;
			}

			// Ajouter l'espacement entre caractères
			lineWidth += spacing;
		}

		return lines;
	}

	/**
	 * The width is (n-1)*spacing plus the glyph widths; "ab" with widths 5 and 6 and spacing 1
	 * gives 12. An empty string gives -charSpacing. fontFlag selects the large font.
	 */
	public final int textWidth(String text, int charSpacing, boolean fontFlag) {
		int length = text.length();
		int totalWidth = (length - 1) * charSpacing;
		if (fontFlag) {
			for (int i = 0; i < length; i++) {
				int ch = text.charAt(i) & 0xff;
				totalWidth += largeCharWidths[ch];
			}
		} else {
			for (int i = 0; i < length; i++) {
				int ch = text.charAt(i) & 0xff;
				totalWidth += smallCharWidths[ch];
			}
		}
		return totalWidth;
	}

	/**
	 * Chars reached while offsetX is still negative are treated as scrolled off and skipped.
	 * Visible chars are then added while maxWidth stays non-negative. With offsetX -7 and 7-pixel
	 * chars, the first char is skipped.
	 */
	public final String clipText(String text, int offsetX, int charSpacing, int fontType, int maxWidth) {
		int textLen;
		byte[] fontCells = smallCharWidths;
		String result = null;
		if ((textLen = text.length()) <= 0)
			return "";
		result = "";
		if (fontType <= 4)
			fontCells = largeCharWidths;
		for (int i = 0; i < textLen; i++) {
			char ch = text.charAt(i);
			int charWidth = fontCells[ch & 0xff] + charSpacing;
			if (offsetX >= 0) {
				maxWidth -= charWidth;
				if (maxWidth < 0)
					break;
				result = (new StringBuffer()).append(result).append(ch).toString();
			}
			offsetX += charWidth;
		}
		return result;
	}

	/**
	 * Returns the first non-negative offset reached, that is the position of the first visible
	 * char, or 0 if there is none. Starting at -10 with 7-pixel chars, the offset goes -10, -3, 4,
	 * so 4 is returned at the third char.
	 */
	public final int fitCharCount(String text, int offsetX, int charSpacing, int fontType) {
		int textLen;
		byte[] fontCells = smallCharWidths;
		if ((textLen = text.length()) <= 0)
			return 0;
		if (fontType <= 4)
			fontCells = largeCharWidths;
		for (int i = 0; i < textLen; i++) {
			char ch = text.charAt(i);
			int charWidth = fontCells[ch & 0xff] + charSpacing;
			// Renvoie le premier décalage positif atteint
			if (offsetX >= 0)
				return offsetX;
			offsetX += charWidth;
		}
		return 0;
	}


    /*
     * Switches the canvas to a new screen number and builds that screen's state. enterScreen first
     * marks the canvas not ready. It then drops the images, 3D objects and race HUD and race-screen
     * data of the previous screen and forces garbage collection. Next it loads the requested screen's
     * assets and builds its menu strings, item codes and layout geometry from the persisted settings
     * array. On entry the list screens 52, 53 and 54 fold a finished pick into saved progress when
     * success is set, and may show a completion message. Some screens redirect by calling enterScreen
     * again, and ready returns to true only at the end of a pass.
     */
    // Screen entry, the per-screen menu setup, and the cell and list layout for the menu screens.
    /**
     * Stored in saveData[3] by the settings toggle. Every branch of that toggle shown here sets it
     * to 1.
     */
    /**
     * Mirrors settings[3]; screen 6 treats a stored 0 as unset and writes 1 back.
     */
    private int musicSetting;
    /**
     * Receives the requested screen number when entry is diverted to screen 7 because showLoading was
     * set.
     */
    private int loadingTarget;
    /**
     * When true, the next enterScreen call clears it and shows screen 7 instead of the requested
     * screen.
     */
    private boolean showLoading;
    private int bottomHeight;
    private int titleY;

    /**
     * Screen switch in three phases: release the previous screen's resources, divert to screen 7
     * if showLoading is set, then build the new screen. Redirecting cases call enterScreen recursively and
     * return, so only the innermost call reaches the final ready = true.
     */
    private void enterScreen(int screen) {
        // Cleared first so that code checking ready sees the canvas as busy while fields are half
        // rebuilt.
        this.ready = false;
        try {
            Thread.sleep(500L);
        } catch (Exception e) {
        }
        this.screen = screen;
        this.titleImage = null;
        this.logoImage = null;
        this.puzzleImage = null;
        this.arrowImage = null;
        this.cursorImage = null;
        this.infoImage = null;
        this.carIcons = null;
        this.headerImage = null;
        this.menuFrame = null;
        this.scene = null;
        this.camera = null;
        this.modelGroups = null;
        this.renderer = null;
        // Screen 11 keeps the tween arrays, so its animation state carries over from the previous
        // screen.
        if (this.screen != 11) {
            this.particleX = null;
            this.particleY = null;
            this.particleVX = null;
            this.particleVY = null;
            this.particleLife = null;
            this.particleColor = null;
        }
        // The HUD arrays are kept while keepRaceData is set, so a pending result can still read
        // them.
        if (!this.keepRaceData && this.bounds != null) {
            final RaceHud hud;
            (hud = this.bounds).carImage = null;
            hud.shadowImage = null;
            hud.wheelImage = null;
            hud.pitImage = null;
            hud.driveImage = null;
            hud.dropKind = null;
            hud.dropX = null;
            hud.dropY = null;
            hud.dropSpeed = null;
            hud.dropColors = null;
            hud.finishImage = null;
            hud.finishWideImage = null;
            hud.raiderX = null;
            hud.raiderY = null;
            hud.raiderVX = null;
            hud.raiderVY = null;
            hud.raiderDir = null;
            hud.slotPosX = null;
            hud.slotPosY = null;
            hud.popWait = null;
            hud.popHitTimer = null;
            hud.popVisible = null;
            hud.popHeight = null;
            hud.popSpeed = null;
            hud.leftBoxX = null;
            hud.leftBoxY = null;
            hud.rightBoxX = null;
            hud.rightBoxY = null;
            hud.boxLinked = null;
            hud.bonusImage = null;
            hud.rowKey = null;
            hud.rowHeight = null;
            hud.rowState = null;
            hud.repairImage = null;
            hud.obstacleX = null;
            hud.obstacleY = null;
            hud.obstacleSpeed = null;
            hud.obstaclePhase = null;
            hud.hopHeight = null;
        }
        this.cellTracks = null;
        this.cellGrid = null;
        this.levelTracks = null;
        // Screens 11 and 64 keep the race screen's models and images, which lets them come back to
        // the race without reloading.
        if (!this.keepRaceData && this.decoder != null && this.screen != 11 && this.screen != 64) {
            this.decoder.car.release();
            decoder.countdownSprites.release();
            decoder.atgImage = null;
            decoder.energyBar = null;
            decoder.powerUpBorder = null;
            decoder.roadTile = null;
            decoder.powerUpSprites = null;
            decoder.explosionImages = null;
            decoder.playerModels = null;
            decoder.indicatorModels = null;
            decoder.rocketModel = null;
            decoder.barrelModel = null;
            decoder.mineModel = null;
            decoder.driverImage = null;
            decoder.digitFont = null;
            decoder.starImages = null;
            decoder.posImages = null;
            decoder.playerSlots = null;
        }
        // References are cleared before the two gc calls so the old screen's images and models can
        // be collected before new ones load; the short sleep between the calls gives the collector
        // time.
        this.releaseBuffers();
        System.gc();
        try {
            Thread.sleep(100L);
        } catch (Exception e2) {
        }
        System.gc();
        this.animTick = 0;
        this.stateTimer = 0;
        this.scoreScroll = 0;
        // All soft-key labels are cleared here, and each screen branch below sets its own.
        this.setLabels(-1, -1, -1, false);
        if (this.showLoading) {
            this.showLoading = false;
            // The requested screen is kept in loadingTarget, and screen 7 is entered instead with
            // a single label.
            this.loadingTarget = screen;
            this.screen = 7;
            this.setLabels(-1, -1, 8, true);
            this.ready = true;
            return;
        }
        // Only screens outside this list get the title, frame and header images; headerHeight
        // falls back to largeFontHeight + 4 when "TOP" fails to load.
        switch (this.screen) {
            case 1:
            case 3:
            case 5:
            case 11:
            case 22:
            case 50:
            case 51:
            case 64:
                break;
            default: {
                this.titleImage = this.loadImageVariant("T1", "T2");
                this.menuFrame = this.loadImage("MF");
                this.headerImage = this.loadImage("TOP");
                if (this.headerImage == null) {
                    this.headerHeight = this.largeFontHeight + 4;
                } else {
                    this.headerHeight = this.headerImage.getHeight();
                }
                this.indentX = 12;
                this.barReveal = 0;
                // credits is reloaded from settings[13] on every menu-type entry, overwriting any
                // change not yet written back.
                this.credits = this.settings[13];
                break;
            }
        }
        int textHeight = 0;
        final int lineGap = this.smallFontHeight + 6;
        // Shared setup for screens 52, 53 and 54, which first require a saved car.
        if (this.screen == 52 || this.screen == 53 || this.screen == 54) {
            this.savedCar = (byte) this.settings[12];
            // With no saved car the player is sent to screen 9 with menuMode 8, and lastScreen
            // records where to return.
            if (this.savedCar == -1) {
                this.menuMode = 8;
                this.lastScreen = this.screen;
                this.enterScreen(9);
                return;
            }
            this.carIcons = new Image[GameCanvas.carIds.length];
            this.carIcons[this.savedCar] = this.loadImage(new StringBuffer().append("PI0").append(GameCanvas.carIds[this.savedCar]).toString());
            textHeight = this.largeFontHeight + 4;
            this.contentBottom = this.height - this.bottomBarHeight - textHeight;
            // Margin is 0 when cellPad is 2, 4 for other pads below 16, and 3 from 16 up.
            final int margin = (this.cellPad < 16) ? ((this.cellPad == 2) ? 0 : 4) : 3;
            this.frameTop = this.headerHeight + margin;
            this.frameHeight = this.contentBottom - this.frameTop - margin;
            this.barY = this.frameTop + (this.cellPad >> 1);
            // barBlocks is how many 9-pixel cells (8 wide plus a 1-pixel gap) fit beside the text
            // 59 plus " 100% " label. Example: width 176, cellPad 8 and label width 60 give (176 -
            // 8 - 60 - 8 + 1) / 9 = 11 slots.
            this.barBlocks = (this.width - this.cellPad - this.textWidth(new StringBuffer().append(this.getText(59)).append(" 100% ").toString(), 0, false) - 4 - 4 + 1) / 9;
            // Total bar width: 8 pixels per slot, one gap between neighbours, plus 4 for the
            // frame; 11 slots give 88 + 10 + 4 = 102.
            final int barSpan = (this.barBlocks << 3) + (this.barBlocks - 1) + 4;
            // Shift binds looser than minus, so this is (width - label - barSpan) / 2, which
            // centres bar and label together; the example gives (176 - 60 - 102) >> 1 = 7.
            this.barX = this.width - this.textWidth(new StringBuffer().append(this.getText(59)).append(" 100% ").toString(), 0, false) - barSpan >> 1;
        }
        if (this.screen == 50) {
            this.lastScreen = this.screen;
            this.keepRaceData = false;
            this.titleImage = this.loadImage("T1");
            // The HUD object is reused across visits, and init re-prepares it for the current
            // miniGameMode and isSpecial.
            if (this.bounds == null) {
                this.bounds = new RaceHud(this);
            }
            this.bounds.init(this.miniGameMode, this.isSpecial);
            this.setLabels(-1, 19, -1, false);
            this.playMusic(3);
        } else if (this.screen == 51) {
            // Screen 51 only redirects: screen 9 is built with lastScreen 64, so its initial
            // selection comes from settings[5].
            this.lastScreen = 64;
            this.menuMode = 8;
            this.enterScreen(9);
        } else if (this.screen == 64) {
            this.setLabels(-1, -1, 8, true);
        } else if (this.screen == 11) {
            this.lastScreen = this.screen;
            this.setLabels(-1, 19, -1, false);
            this.keepRaceData = false;
            this.playMusic(4);
        } else if (this.screen == 1) {
            this.logoImage = this.loadImage("L1");
        } else if (this.screen == 2) {
            // Six fixed entries with codes 0 to 5; the initial selection is matchIndex after
            // findIndex has been given the current language.
            final String[] items = new String[6];
            this.itemCodes[0] = 0;
            items[0] = this.labels[0];
            this.itemCodes[1] = 1;
            items[1] = this.labels[4];
            this.itemCodes[2] = 2;
            items[2] = this.labels[8];
            this.itemCodes[3] = 3;
            items[3] = this.labels[12];
            this.itemCodes[4] = 4;
            items[4] = this.labels[16];
            this.itemCodes[5] = 5;
            items[5] = this.labels[20];
            this.findIndex(this.languageIndex);
            this.initMenu(this.cellPad >> 1, this.headerHeight + (this.cellPad >> 1), this.width - this.cellPad, this.height - this.headerHeight - this.cellPad - this.bottomBarHeight, items, 3, -1, 0, 4, 1, this.matchIndex, 1);
            // The left soft key is offered only when previousLanguage is set.
            if (this.previousLanguage != -1) {
                this.setLabels(3, 5, -1, false);
            }
        } else if (this.screen == 3) {
            this.logoImage = this.loadImage("L1");
            this.puzzleImage = this.loadImage("L2");
            this.cursorImage = this.loadImage("FL");
            if (this.cursorImage != null) {
                this.particleX = new int[4];
                this.particleY = new int[4];
            }
        } else if (this.screen == 6) {
            // A stored 0 is taken as unset, so musicSetting 1 becomes the default and is written
            // back.
            if (this.settings[3] == 0) {
                this.musicSetting = 1;
                this.settings[3] = this.musicSetting;
            } else {
                this.musicSetting = this.settings[3];
            }
            this.panel.setText(this.getText(0), 0, 0, this.width, this.height, 0, -1, 1, 0);
            this.setLabels(1, 2, -1, false);
        } else if (this.screen == 5) {
            this.titleImage = this.loadImage("T1");
            this.logoImage = this.loadImage("FT");
            this.playMusic(0);
        } else if (this.screen == 8) {
            this.success = false;
            this.playMusic(0);
            // Eight entries are always present, plus one each when settings[22] and settings[29]
            // are no longer -1; the counting must match the filling below or the array would be
            // too short or hold nulls.
            int count = 0;
            ++count;
            ++count;
            if (this.settings[22] != -1) {
                ++count;
            }
            if (this.settings[29] != -1) {
                ++count;
            }
            ++count;
            ++count;
            ++count;
            ++count;
            ++count;
            ++count;
            final String[] items = new String[count];
            int index = 0;
            items[0] = this.getText(50);
            ++index;
            this.itemCodes[0] = 51;
            items[1] = this.getText(51);
            ++index;
            this.itemCodes[1] = 52;
            // Slot 2 can be hard-coded here because index is always 2 at this point; the later
            // entries use index so they move up when this optional entry is absent.
            if (this.settings[22] != -1) {
                items[2] = this.getText(52);
                ++index;
                this.itemCodes[2] = 53;
            }
            if (this.settings[29] != -1) {
                items[index] = this.getText(53);
                this.itemCodes[index++] = 54;
            }
            items[index] = this.getText(54);
            this.itemCodes[index++] = 55;
            items[index] = this.getText(9);
            this.itemCodes[index++] = 10;
            items[index] = this.getText(10);
            this.itemCodes[index++] = 9;
            items[index] = this.getText(15);
            this.itemCodes[index++] = 14;
            items[index] = this.getText(16);
            this.itemCodes[index++] = 13;
            items[index] = this.getText(4);
            this.itemCodes[index] = 22;
            this.findIndex(this.matchIndex);
            this.initMenu(this.cellPad >> 1, this.headerHeight + (this.cellPad >> 1), this.width - this.cellPad, this.height - this.headerHeight - this.cellPad - this.bottomBarHeight, items, 3, -1, 0, 4, 1, this.matchIndex, 1);
            this.setLabels(3, -1, -1, false);
        } else if (this.screen == 10) {
            String[] items;
            (items = new String[this.credits > 0 ? 3 : 2])[0] = this.getText(21);
            this.itemCodes[0] = 20;
            items[1] = this.getText(22);
            this.itemCodes[1] = 21;
            if (this.credits > 0) {
                items[2] = this.getText(150);
                this.itemCodes[2] = 29;
            }
            this.initMenu(this.cellPad >> 1, this.headerHeight + (this.cellPad >> 1), this.width - this.cellPad, this.height - this.headerHeight - this.cellPad - this.bottomBarHeight, items, 3, -1, 0, 4, 1, 0, 1);
            this.setLabels(3, 5, -1, false);
        } else if (this.screen == 21) {
            this.savedScore = 0;
            // After a name entry the career is reset once (resetCareer), on entry to screen 21.
            if (this.nameEntered) {
                this.resetCareer();
                this.nameEntered = false;
            }
            if (this.highlightIndex != -1) {
                this.scoreScroll = this.highlightIndex;
                this.pageUpPending = true;
            } else {
                this.pageUpPending = false;
            }
            this.setLabels(-1, 5, -1, false);
        } else if (this.screen == 20) {
            this.highlightIndex = -1;
            this.setLabels(-1, 5, -1, false);
        } else if (this.screen == 25) {
            this.labelB = "";
            this.setLabels(-1, 103, -1, false);
        } else if (this.screen == 29) {
            this.savedScore = this.credits;
            this.nameReady = false;
            final String[] fields;
            (fields = new String[2])[0] = this.playerName;
            fields[1] = "";
            for (int length = this.playerName.length(); length < 5; ++length) {
                fields[0] = new StringBuffer().append(fields[0]).append("_").toString();
            }
            for (int i = 0; i < 5; ++i) {
                fields[1] = new StringBuffer().append(fields[1]).append("l").toString();
            }
            this.initSegments(fields, 0, 1, 1, true, true);
            this.setLabels(3, -1, -1, false);
        } else if (this.screen == 9) {
            this.playMusic(0);
            int count = 0;
            // Entered from anywhere but screen 8, the menu has three entries that all carry code
            // 31; from screen 8 it lists the options, with a fifth entry only when a car is saved.
            if (this.lastScreen != 8) {
                count = 3;
            } else {
                ++count;
                ++count;
                ++count;
                ++count;
                if (this.settings[12] != -1) {
                    ++count;
                }
            }
            final String[] items = new String[count];
            if (this.lastScreen != 8) {
                items[0] = this.getText(24);
                this.itemCodes[0] = 31;
                items[1] = this.getText(25);
                this.itemCodes[1] = 31;
                items[2] = this.getText(26);
                this.itemCodes[2] = 31;
            } else {
                String s;
                if (!this.musicOn) {
                    s = new StringBuffer().append(this.getText(11)).append(" ").append(this.getText(14)).toString();
                } else {
                    s = ((this.musicSetting == 1) ? this.getText(12) : this.getText(13));
                }
                items[0] = s;
                this.itemCodes[0] = 6;
                items[1] = this.labels[this.languageIndex << 2];
                this.itemCodes[1] = 2;
                final int optionFlags = this.settings[11];
                items[2] = new StringBuffer().append(this.getText(56)).append(" ").toString();
                // Bit 1 (mask 0x2) of settings[11] chooses between text 57 and text 14 for this
                // option.
                if ((optionFlags & 0x2) != 0x0) {
                    items[2] = new StringBuffer().append(items[2]).append(this.getText(57)).toString();
                } else {
                    items[2] = new StringBuffer().append(items[2]).append(this.getText(14)).toString();
                }
                this.itemCodes[2] = 57;
                items[3] = new StringBuffer().append(this.getText(152)).append(" ").toString();
                // settings[130] equal to 0 shows text 154; any other value shows text 153.
                if (this.settings[130] == 0) {
                    items[3] = new StringBuffer().append(items[3]).append(this.getText(154)).toString();
                } else {
                    items[3] = new StringBuffer().append(items[3]).append(this.getText(153)).toString();
                }
                this.itemCodes[3] = 66;
                if (this.settings[12] != -1) {
                    items[4] = this.getText(58);
                    this.itemCodes[4] = 58;
                }
            }
            this.findIndex(this.matchIndex);
            int selected;
            // The initial selection depends on the origin: matchIndex from screen 8, settings[5]
            // from screen 64, settings[4] otherwise.
            if (this.lastScreen == 8) {
                selected = this.matchIndex;
            } else if (this.lastScreen == 64) {
                selected = this.settings[5];
            } else {
                selected = this.settings[4];
            }
            this.initMenu(this.cellPad >> 1, this.headerHeight + (this.cellPad >> 1), this.width - this.cellPad, this.height - this.headerHeight - this.cellPad - this.bottomBarHeight, items, 3, -1, 0, 4, 1, selected, 1);
            this.setLabels(3, 5, -1, false);
        } else if (this.screen != 52 && this.screen != 54) {
            if (this.screen == 53) {
                this.playMusic(0);
                this.cursorImage = this.loadImage("MI");
                this.arrowImage = this.loadImage("G");
                this.puzzleImage = this.loadImage("PU");
                // Progress for the level list is kept in settings[23..28]: budget, the three grade
                // masks, doneCount and the cursor.
                this.budget = this.settings[23];
                this.lockMaskA = this.settings[24];
                this.lockMaskB = this.settings[25];
                this.lockMaskC = this.settings[26];
                this.doneCount = this.settings[27];
                this.levelTracks = new byte[GameCanvas.cellKinds.length];
                for (int j = 0; j < this.levelTracks.length; ++j) {
                    this.levelTracks[j] = (byte) (this.settings[j + 100] >> 16);
                }
                this.counterRowHeight = (this.smallFontHeight << 1) + 6;
                this.counterRowY = this.barY + this.indentX;
                final int listHeight = this.frameHeight - this.cellPad - this.indentX - this.counterRowHeight - lineGap;
                this.cellWidth = this.width - this.cellPad;
                this.cellHeight = (this.arrowImage != null) ? this.arrowImage.getHeight() : 14;
                // Each row takes cellHeight plus a 2-pixel gap, and the +2 accounts for the last
                // row having no gap after it. Example: listHeight 100 and cellHeight 14 give 102 /
                // 16 = 6 rows.
                this.visibleRows = (listHeight + 2) / (this.cellHeight + 2);
                this.cursor = (byte) this.settings[28];
                this.firstRow = 0;
                int allDone = 0;
                if (this.success) {
                    // The pick applies to the level at cursor, which is bit cursor of each mask.
                    final int bit = 1 << this.cursor;
                    switch (this.medal) {
                        case 1: {
                            // Grade A always wins: it sets A if absent (crediting 5000 once) and
                            // removes B and C. The guarded += and -= act as bit set and clear
                            // because the bit is tested first.
                            if ((this.lockMaskA & bit) == 0x0) {
                                this.lockMaskA += bit;
                                this.credits += 5000;
                            }
                            if ((this.lockMaskB & bit) != 0x0) {
                                this.lockMaskB -= bit;
                            }
                            if ((this.lockMaskC & bit) != 0x0) {
                                this.lockMaskC -= bit;
                            }
                            break;
                        }
                        case 2: {
                            // Grade B is added only if neither A nor B is already set, crediting
                            // 2000 once, and it removes C.
                            if ((this.lockMaskA & bit) == 0x0 && (this.lockMaskB & bit) == 0x0) {
                                this.lockMaskB += bit;
                                this.credits += 2000;
                            }
                            if ((this.lockMaskC & bit) != 0x0) {
                                this.lockMaskC -= bit;
                            }
                            break;
                        }
                        case 3: {
                            // Grade C is added only when the level has no grade yet, crediting
                            // 1000 once.
                            if ((this.lockMaskA & bit) == 0x0 && (this.lockMaskB & bit) == 0x0 && (this.lockMaskC & bit) == 0x0) {
                                this.lockMaskC += bit;
                                this.credits += 1000;
                            }
                            break;
                        }
                        default:
                            break;
                    }
                }
                this.countA = 0;
                this.countB = 0;
                this.countC = 0;
                // Counts are rebuilt from the masks over all 30 level bits, so they always match
                // the masks after the update above.
                for (byte b = 0; b < GameCanvas.cellKinds.length; ++b) {
                    if ((this.lockMaskA & 1 << b) != 0x0) {
                        ++this.countA;
                    }
                    if ((this.lockMaskB & 1 << b) != 0x0) {
                        ++this.countB;
                    }
                    if ((this.lockMaskC & 1 << b) != 0x0) {
                        ++this.countC;
                    }
                }
                if (this.success) {
                    // Advance through the levels while the budget and the earned counts allow it.
                    boolean more = true;
                    while (more) {
                        if (this.doneCount < GameCanvas.cellKinds.length) {
                            if (this.budget >= GameCanvas.levelCosts[this.doneCount]) {
                                int haveA = this.countA;
                                int haveB = this.countB;
                                // requiredMedals packs the need for level doneCount as C in bits 16
                                // and up, B in bits 8 to 15 and A in bits 0 to 7. A shortfall in C
                                // is taken from B, then any B shortfall from A. Example: 66048
                                // needs C=1, B=2, A=0; with A=3, B=1, C=0, haveB becomes 0, shortB
                                // is -2, haveA becomes 1, so the level passes.
                                final int shortC = this.countC - (GameCanvas.requiredMedals[this.doneCount] >> 16);
                                // The && short-circuits, so haveB is reduced only when C is short.
                                if (shortC < 0 && (haveB += shortC) < 0) {
                                    haveA += haveB;
                                    haveB = 0;
                                }
                                final int shortB = haveB - (GameCanvas.requiredMedals[this.doneCount] >> 8 & 0xFF);
                                if (shortB < 0) {
                                    haveA += shortB;
                                }
                                if (haveA - (GameCanvas.requiredMedals[this.doneCount] & 0xFF) < 0) {
                                    more = false;
                                }
                            } else {
                                // Running out of budget stops advancing, even when the grade
                                // counts would allow it.
                                more = false;
                            }
                            if (more) {
                                this.budget -= GameCanvas.levelCosts[this.doneCount];
                                ++this.doneCount;
                            }
                            continue;
                        }
                        // This is reached only after the level past the end has been stepped over.
                        // allDone is reported only while settings[29] is still -1, so the
                        // completion message appears once.
                        if (this.doneCount > GameCanvas.cellKinds.length) {
                            allDone = 1;
                            if (this.settings[29] != -1) {
                                allDone = 0;
                            }
                            break;
                        }
                        // At doneCount equal to the level count, advancing past the end requires
                        // the last level to hold an A grade.
                        if ((this.lockMaskA & 1 << GameCanvas.cellKinds.length - 1) == 0x0) {
                            break;
                        }
                        ++this.doneCount;
                    }
                    // After a pick the cursor moves to the next level if that level is now open,
                    // never past the last index.
                    if (this.cursor + 1 < this.doneCount && this.cursor < GameCanvas.cellKinds.length - 1) {
                        ++this.cursor;
                    }
                    // Scroll window: firstRow is moved so that the cursor stays visible, then
                    // clamped to the list range.
                    if (this.cursor < this.firstRow) {
                        this.firstRow = this.cursor;
                    }
                    if (this.cursor >= this.firstRow + this.visibleRows) {
                        this.firstRow = (byte) (this.cursor - this.visibleRows + 1);
                    }
                    if (this.firstRow < 0) {
                        this.firstRow = 0;
                    } else if (this.firstRow + this.visibleRows > GameCanvas.cellKinds.length) {
                        this.firstRow = (byte) (GameCanvas.cellKinds.length - this.visibleRows);
                    }
                    this.saveProgress();
                    this.success = false;
                }
                this.cellLeft = this.cellPad >> 1;
                // Shift binds after the subtraction, so cellTop first holds half the space left
                // over after the rows; half of that slack is then added to the bar and text tops,
                // and cellTop is finally placed below the text block.
                this.cellTop = listHeight - 2 + lineGap - this.visibleRows * (this.cellHeight + 2) >> 1;
                this.barY += this.cellTop >> 1;
                this.counterRowY += this.cellTop >> 1;
                this.cellTop += this.counterRowY + this.counterRowHeight;
                this.bodyText.setText(this.describeAction(GameCanvas.cellKinds[this.cursor], true, false), 0, this.contentBottom + 2, this.width, textHeight, 0, -1, 0, 1);
                this.setLabels(3, 5, -1, false);
                // Progress maps doneCount 3 to 0% and 31 to 100%, clamped. Example: doneCount 17
                // gives 14 * 100 / 28 = 50.
                this.percentValue = (this.doneCount - 3) * 100 / 28;
                if (this.percentValue < 0) {
                    this.percentValue = 0;
                } else if (this.percentValue > 100) {
                    this.percentValue = 100;
                }
                // On completion settings[29] is set to 0 so this branch cannot fire again, and
                // matchIndex 54 makes the next menu select the newly opened entry.
                if (allDone != 0) {
                    final String firstLine = fillPlaceholder(this.getText(48), this.getText(52));
                    this.settings[29] = 0;
                    this.matchIndex = 54;
                    final String message = new StringBuffer().append(firstLine).append("\\N").append(fillPlaceholder(this.getText(49), this.getText(53))).toString();
                    this.saveProgress();
                    this.success = true;
                    this.showMessage(message, this.getText(3), "", 8, -1, true);
                }
            } else if (this.screen == 55) {
                // 3D showcase of the cars: one model group per car is added to the world, and only
                // the saved car (or car 0 when none is saved) is rendered.
                this.playMusic(0);
                this.savedCar = (byte) this.settings[12];
                byte shownCar = this.savedCar;
                if (this.savedCar == -1) {
                    shownCar = 0;
                }
                this.renderer = Graphics3D.getInstance();
                this.scene = RaceRenderer.createWorld(65280, null, true);
                this.modelGroups = new Group[GameCanvas.carIds.length];
                for (int k = 0; k < this.modelGroups.length; ++k) {
                    this.modelGroups[k] = RaceRenderer.loadModelGroup(this, new StringBuffer().append("3D_PLAYER").append(GameCanvas.carIds[k]).toString(), 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, true, false);
                    this.scene.addChild(this.modelGroups[k]);
                    this.modelGroups[k].setRenderingEnable(k == shownCar);
                }
                this.camera = new Camera();
                final float aspect = (float) this.width / this.height;
                this.scene.addChild(this.camera);
                this.scene.setActiveCamera(this.camera);
                this.camera.setPerspective(90.0f, aspect, 1.0f, 2000.0f);
                final Transform transform = new Transform();
                // Two camera placements: the centred, closer one is used when there is no saved
                // car or when coming from screen 64, and the other is shifted 200 along x and
                // pulled back to 950.
                if (this.savedCar == -1 || this.lastScreen == 64) {
                    transform.postTranslate(0.0f, (float) (180 + this.headerHeight), 0.0f);
                    transform.postTranslate(0.0f, 0.0f, 740.0f);
                } else {
                    transform.postTranslate(0.0f, (float) (240 + this.headerHeight), 0.0f);
                    transform.postTranslate(200.0f, 0.0f, 0.0f);
                    transform.postTranslate(0.0f, 0.0f, 950.0f);
                }
                transform.postRotate(0.0f, 0.0f, 1.0f, 0.0f);
                // The -25 degree turn about the x axis tilts the view down onto the model.
                transform.postRotate(-25.0f, 1.0f, 0.0f, 0.0f);
                this.camera.setTransform(transform);
                this.scene.setActiveCamera(this.camera);
                final int margin = (this.cellPad < 16) ? 4 : 3;
                this.frameTop = this.headerHeight + margin;
                this.frameHeight = this.height - this.bottomBarHeight - this.frameTop - margin;
                final int rowStep = this.indentX + ((this.height > 160) ? 3 : 1);
                // Four stat rows of rowStep each sit above the bottom bar, so barY is the top of
                // that block.
                this.barY = this.height - this.bottomBarHeight - ((this.cellPad == 16) ? 7 : 6) - (rowStep << 2);
                final int titleHeight = this.largeFontHeight + 2;
                final int panelHeight = this.frameHeight - ((this.cellPad == 2) ? -2 : (this.cellPad >> 1)) - lineGap - titleHeight - (rowStep << 2);
                int widest = 0;
                for (int l = 0; l < 4; ++l) {
                    final int measured;
                    if ((measured = this.textWidth(this.getText(l + 41), 0, false)) > widest) {
                        widest = measured;
                    }
                }
                // labelX starts at 7/16 of the width (77 on a 176-pixel screen) and is pulled left
                // when the widest of texts 41 to 44 would not fit before the right margin.
                this.labelX = this.width * 7 >> 4;
                final int maxLabelX;
                if ((maxLabelX = this.width - (this.cellPad >> 1) - widest - 2) < this.labelX) {
                    this.labelX = maxLabelX;
                }
                this.infoY = this.frameTop + titleHeight + lineGap;
                this.footerY = panelHeight;
                this.titleY = this.frameTop + (this.cellPad >> 1) + (this.infoY - this.frameTop - (this.cellPad >> 1) - titleHeight >> 1);
                // Centres a 57-pixel span between the left margin and labelX.
                this.barX = (this.cellPad >> 1) + (this.labelX - (this.cellPad >> 1) - 57 >> 1);
                this.cursor = shownCar;
                // The saved-car layout records the info area in bottomY and bottomHeight, while
                // the browse layout resets the list to its top.
                if (this.savedCar == -1 || this.lastScreen == 64) {
                    this.firstRow = 0;
                } else {
                    this.bottomY = this.infoY;
                    this.bottomHeight = this.footerY;
                }
                this.setLabels((this.savedCar == -1 || this.lastScreen == 64) ? 3 : -1, 5, -1, false);
            } else if (this.screen == 58) {
                // Two-step confirmation: the first entry with credits above zero shows message 149
                // and records menuMode 58, and the next entry (or any entry with no credits)
                // resets the career (resetCareer) and moves to screen 9.
                if (this.menuMode == this.screen || this.credits <= 0) {
                    this.resetCareer();
                    this.enterScreen(9);
                } else {
                    this.menuMode = this.screen;
                    this.showMessage(this.getText(149), this.getText(1), this.getText(2), 29, 58, true);
                }
            } else if (this.screen == 13) {
                this.setLabels(-1, 5, -1, false);
                this.panel.setText(this.getText(200), this.boxX, this.headerHeight, this.width - (this.boxX << 1), this.height - this.headerHeight - this.bottomBarHeight, 16, 0, 1, 0);
            } else if (this.screen == 14) {
                this.setLabels(-1, 5, -1, false);
                this.panel.setText(fillPlaceholder(this.getText(201), this.getText(155)), this.boxX, this.headerHeight, this.width - (this.boxX << 1), this.height - this.headerHeight - this.bottomBarHeight, 16, 0, 1, 0);
            } else if (this.screen == 22) {
                // Runs the game's exit handling before asking the platform to destroy the MIDlet.
                this.exitGame();
                ((MIDlet) this.midlet).notifyDestroyed();
            }
        } else {
            // Grid screens 52 and 54 share this code; offset picks their own settings words
            // (14/15, 16/17, 18/19, 20/21) for last cell, cursor and the two done masks.
            this.playMusic(0);
            this.cursorImage = this.loadImage("MI");
            int offset = 0;
            this.miniGameModes = new byte[14];
            if (this.screen == 52) {
                this.cellGrid = baseCellGrid;
                byte filled = 0;
                byte slot = 0;
                // Walks slots 0 to 6 cyclically and keeps the available ones until 14 are
                // collected; with all seven available the order is 0 to 6 twice.
                while (filled < 14) {
                    if (RaceHud.isKnownMode(slot)) {
                        this.miniGameModes[filled++] = slot;
                    }
                    slot = (byte) ((slot + 1) % 7);
                }
                this.shakeTimer = 100;
            } else {
                this.shakeTimer = 200;
                offset = 1;
                this.cellGrid = new byte[baseCellGrid.length][baseCellGrid[0].length];
                final byte[] savedKinds = new byte[19];
                for (byte b = 0; b < savedKinds.length; ++b) {
                    savedKinds[b] = (byte) this.settings[b + 30];
                }
                for (byte b = 0; b < 14; ++b) {
                    this.miniGameModes[b] = (byte) this.settings[b + 78];
                }
                byte next = 0;
                // Screen 54 rebuilds the grid from the base layout: cells equal to 40, at least 24
                // or at most 4 keep their base value, and every other cell takes the next saved
                // kind from settings[30..48] in row-major order.
                for (byte row = 0; row < this.cellGrid.length; ++row) {
                    for (byte col = 0; col < this.cellGrid[0].length; ++col) {
                        if (baseCellGrid[row][col] == 40) {
                            this.cellGrid[row][col] = 40;
                        } else if (baseCellGrid[row][col] >= 24) {
                            this.cellGrid[row][col] = baseCellGrid[row][col];
                        } else if (baseCellGrid[row][col] <= 4) {
                            this.cellGrid[row][col] = baseCellGrid[row][col];
                        } else {
                            this.cellGrid[row][col] = savedKinds[next++];
                        }
                    }
                }
            }
            this.cellTracks = new byte[baseCellGrid.length][baseCellGrid[0].length];
            int cellCount = 0;
            for (byte row = 0; row < this.cellGrid.length; ++row) {
                for (byte col = 0; col < this.cellGrid[0].length; ++col) {
                    // Only cells whose kind is below 24 consume a settings word, so cellCount
                    // numbers those cells in row-major order and the same word can serve screens
                    // 52, 53 and 54 through different bytes.
                    if (this.cellGrid[row][col] < 24) {
                        int value = this.settings[100 + cellCount++];
                        if (this.screen == 54) {
                            value >>= 8;
                        }
                        this.cellTracks[row][col] = (byte) (value & 0xff);
                    }
                }
            }
            this.cursorCell = (byte) this.settings[offset + 14];
            this.cursor = (byte) this.settings[offset + 16];
            this.cellWidth = this.carIcons[this.savedCar].getWidth();
            this.cellHeight = this.carIcons[this.savedCar].getHeight();
            final int listHeight = this.frameHeight - this.cellPad - this.indentX - 2;
            // Rows are spaced at 1.5 cell heights, giving the gap between icon rows.
            this.visibleRows = listHeight / (this.cellHeight * 3 >> 1);
            // Java division truncates toward zero, so a cursorCell of -1 gives row 0; the clamp
            // then keeps the window within the grid.
            this.firstRow = (byte) (this.cursorCell / 3);
            if (this.firstRow < 0) {
                this.firstRow = 0;
            } else if (this.firstRow + this.visibleRows >= this.cellGrid.length) {
                this.firstRow = (byte) (this.cellGrid.length - this.visibleRows);
            }
            this.cellDone = new boolean[baseCellGrid.length * baseCellGrid[0].length];
            final int maskLow = this.settings[offset + 18];
            final int maskHigh = this.settings[offset + 20];
            final int half = this.cellDone.length >> 1;
            // The first half of the flat cells reads bits from maskLow and the second half reads
            // bits from maskHigh, with bit 0 standing for the first cell of that half.
            for (int i = 0; i < half; ++i) {
                if ((maskLow & 1 << i) != 0) {
                    this.cellDone[i] = true;
                }
            }
            for (int i = half; i < this.cellDone.length; ++i) {
                if ((maskHigh & 1 << i - half) != 0) {
                    this.cellDone[i] = true;
                }
            }
            boolean completed = false;
            if (this.success) {
                this.success = false;
                // Entering with success set marks the cell just played as done. The grid counts as
                // completed when every cell not equal to 40 is done and the completion flag
                // (settings[22] for 52, settings[92] for 54) is still -1.
                this.cellDone[this.cursor] = true;
                completed = true;
                // Every cell except the blocked ones (40) must be done.
                for (int i = 0; i < this.cellDone.length; ++i) {
                    if (this.cellGrid[i / 3][i % 3] != 40) {
                        completed &= this.cellDone[i];
                    }
                }
                if (completed) {
                    if (this.screen == 52) {
                        if (this.settings[22] != -1) {
                            completed = false;
                        }
                    } else {
                        if (this.settings[92] != -1) {
                            completed = false;
                        }
                    }
                }
                byte nextCell = -1;
                byte matches = 0;
                // The next cell comes from the linkFrom to linkTo table and is taken only
                // when the current cell appears exactly once; zero or several matches leave no
                // next cell (-1).
                for (byte k = 0; k < linkFrom.length; ++k) {
                    if (linkFrom[k] == this.cursor) {
                        nextCell = linkTo[k];
                        ++matches;
                    }
                }
                this.cursorCell = this.cursor;
                if (matches == 1) {
                    this.cursor = nextCell;
                } else {
                    this.cursor = -1;
                }
                // Leaving cell 46 restarts at cell 1 with the list scrolled to the top.
                if (this.cursorCell == 46) {
                    this.cursorCell = -1;
                    this.cursor = 1;
                    this.firstRow = 0;
                }
                this.saveProgress();
            }
            // Shift binds after the subtraction, so the grid is centred horizontally for a width
            // of five cell widths.
            this.cellLeft = this.width - this.cellWidth * 5 >> 1;
            this.cellTop = (listHeight - this.visibleRows * (this.cellHeight * 3 >> 1) >> 1) + (this.cellPad < 16 ? 2 : 0);
            this.barY += (this.cellTop >> 1) - 1;
            this.cellTop += this.barY + this.indentX;
            String text;
            // With no next cell, the info line shows text 29 instead of a cell description.
            if (this.cursor != -1) {
                text = this.describeAction(this.cellGrid[this.cursor / 3][this.cursor % 3], false, false);
            } else {
                text = this.getText(29);
            }
            this.bodyText.setText(text, 0, this.contentBottom + 2, this.width, this.largeFontHeight, 0, -1, 0, 1);
            this.setLabels(3, 5, -1, false);
            int doneCells = 0;
            for (int i = 0; i < this.cellDone.length; ++i) {
                if (this.cellDone[i]) {
                    ++doneCells;
                }
            }
            // Progress counts done cells against the total minus 10, clamped to 0 to 100.
            this.percentValue = doneCells * 100 / (this.cellDone.length - 10);
            if (this.percentValue < 0) {
                this.percentValue = 0;
            } else if (this.percentValue > 100) {
                this.percentValue = 100;
            }
            // Completing grid 52 sets settings[22] and points the menu at code 53 with an extra
            // line for the next title; grid 54 sets settings[92]. Each flag stops the message from
            // repeating.
            if (completed) {
                String message = fillPlaceholder(this.getText(48), this.screen == 52 ? this.getText(51) : this.getText(53));
                if (this.screen == 52) {
                    final String nextTitle = this.getText(52);
                    this.settings[22] = 0;
                    this.matchIndex = 53;
                    message = new StringBuffer().append(message).append("\\N").append(fillPlaceholder(this.getText(49), nextTitle)).toString();
                } else {
                    this.settings[92] = 0;
                    this.matchIndex = this.screen;
                }
                this.saveProgress();
                this.success = true;
                this.showMessage(message, this.getText(3), "", 8, -1, true);
            }
        }
        // Set only at the end of a full pass, after every branch has finished building the screen.
        this.ready = true;
    }

    /**
     * Runs a menu-and-grid screen on the shared state array inherited from GameContext. resetCareer fills
     * the default slots, shuffles track and mode codes, and packs three kind codes per layout cell
     * into settings[100] onward. saveProgress writes the cursor, done flags and counters back for the
     * current screen, and describeAction builds a cell's info text from text ids and medalLimits.
     * onInput parses the reply to the pending httpPhase, while playMusic and stopMusic keep at
     * most one MidiPlayer playing.
     */

	public final void onInput(String reply) {
		setLabels(3, 5, -1, false);
		// A retried request (27) answers as the request its address names.
		if (httpPhase == 27) {
			httpPhase = httpConnection.url.indexOf("get.php") >= 0 ? 24 : 23;
		}
		// Only request types 24 and 23 are parsed, so any other type, including the 27 set by
		// showRequestPrompt, only resets the labels.
		switch (httpPhase) {
			case 24:
				try {
					// The parts are expected in name/value pairs, so an odd count makes parts[i +
					// 1] throw, and that falls into the catch like a bad number.
					String[] parts = wrapText(reply, width, 16, 0, 1, (char) 64);
					// Clears page 1 of the item arrays (slots tableSize to 2*tableSize-1) so that
					// entries left from an earlier, longer reply don't survive.
					int offset = 1 * tableSize;
					for (int i = 0; i < tableSize; i++) {
						highScores[i + offset] = 0;
						highScoreNames[i + offset] = "";
					}
					for (int i = 0; i < parts.length; i += 2) {
						addHighScore(Integer.parseInt(parts[i + 1]), parts[i], 1);
					}
					saveSettings();
				} catch (Exception e) {
					// Any parse or index failure leaves the item page partly filled and goes to
					// screen 10 instead of 20.
					enterScreen(10);
					return;
				}
				enterScreen(20);
				return;
			case 23:
				// The credits slot is cleared before the number is checked, so even a rejected
				// reply resets it.
				settings[13] = 0;
				saveSettings();
				try {
					// A negative number shows text 107, any other shows text 106 followed by the
					// input, and non-numeric input throws and goes to screen 10.
					if (Integer.parseInt(reply) < 0) {
						showMessage(getText(107), getText(3), "", 10, -1, true);
						return;
					} else {
						showMessage(new StringBuffer().append(getText(106)).append(" ").append(reply).toString(), getText(3), "", 10, -1, true);
						return;
					}
				} catch (Exception e) {
					enterScreen(10);
					return;
				}
		}
	}

	public final void showRequestPrompt() {
		httpPhase = 27;
		setLabels(27, 103, -1, false);
		showMessage(getText(102), getText(27), getText(103), 25, 10, true);
	}

	private void stopMusic() {
		if (playingMusic != -1) {
			musicPlayers[playingMusic].stopAndRelease();
			playingMusic = -1;
		}
	}

	private void playMusic(int index) {
		// Asking again for the sprite that is already playing leaves it running, but -1 always
		// falls through and stops whatever is playing.
		if (index == playingMusic && index != -1) {
			return;
		}
		stopMusic();
		// A new sprite starts only when musicSetting is 1 and musicOn is set, so otherwise the
		// call just stops playback.
		if (playingMusic == -1 && musicSetting == 1 && index != -1 && musicOn) {
			// Indices 0, 3 and 4 are played with argument -1 and all others with 1.
			if (index != 0 && index != 3 && index != 4) {
				musicPlayers[index].play(1);
			} else {
				musicPlayers[index].play(-1);
			}
			playingMusic = index;
		}
	}

	private void saveProgress() {
		int currentScreen = screen;
		int[] state = settings;
		int offset;
		// Screens 52 and 54 use interleaved slot pairs (14/15, 16/17, 18/19, 20/21), picked by an
		// offset of 0 or 1.
		if (currentScreen == 52 || currentScreen == 54) {
			if (currentScreen == 54) {
				offset = 1;
			} else {
				offset = 0;
			}
			state[14 + offset] = (cursorCell);
			state[16 + offset] = (cursor);
			// pack the done flags into two bit masks, one per half
			int maskLow = 0;
			int maskHigh = 0;
			// Example with 10 flags: half is 5, so done flags at indices 1 and 6 give maskLow = 2
			// and maskHigh = 2; each bit is added once, so += acts as OR.
			int half = cellDone.length >> 1;
			for (int i = 0; i < half; i++) {
				if (cellDone[i]) {
					maskLow += 1 << i;
				}
			}
			for (int i = half; i < cellDone.length; i++) {
				if (cellDone[i]) {
					maskHigh += 1 << i - half;
				}
			}
			state[18 + offset] = (maskLow);
			state[20 + offset] = (maskHigh);
		} else {
			state[28] = (cursor);
			state[23] = (budget);
			state[24] = (lockMaskA);
			state[25] = (lockMaskB);
			state[26] = (lockMaskC);
			state[27] = (doneCount);
		}
		state[13] = (credits);
		saveSettings();
	}

	public final void onEnter() {
		int currentScreen = screen;
		clearKeys();
		// Screens 11 and 50 stop any playing sprite before the options menu is rebuilt on entry,
		// and stop it again on leave.
		if (currentScreen == 11 || currentScreen == 50) {
			stopMusic();
			buildPauseMenu();
		}
	}

	public final void onLeave() {
		int currentScreen = screen;
		if (currentScreen == 11 || currentScreen == 50) {
			stopMusic();
		}
	}

	// Replaces the first "<V>" placeholder in text with value.
	private static String fillPlaceholder(String text, String value) {
		int pos = text.indexOf("<V>");
		if (pos != -1) {
			String prefix = text.substring(0, pos);
			String result = new StringBuffer().append(prefix).append(value).toString();
			// Skips the three marker characters; with "Lap <V>" and "3" nothing follows the
			// marker, so the result is "Lap 3".
			int end = pos + 3;
			if (end < text.length()) {
				result = new StringBuffer().append(result).append(text.substring(end)).toString();
			}
			return result;
		}
		return text;
	}

	private String describeAction(byte action, boolean fallback, boolean multiLine) {
		int goal = 0;
		String detail = null;
		int warnLast = 0;
		if (action == 21 || action == 13 || action == 19) {
			warnLast = 1;
		}
		String name;
		// Actions 24 and up take their name from the shuffled miniGameModes table (text 84 plus
		// miniGameModes[action-24]); actions 0-4 share text 60 and use the action itself as goal.
		if (action >= 24) {
			name = getText(84 + miniGameModes[action - 24]);
		} else if (action <= 4) {
			name = getText(60);
			detail = new StringBuffer().append(". ").append(getText(130)).toString();
			if (!fallback) {
				goal = action;
			}
		} else {
			name = getText(action + 60);
			if (action == 22) {
				warnLast = 1;
				detail = new StringBuffer().append(" ").append(getText(30)).toString();
				if (!fallback) {
					goal = 18;
					startAmmo = 25;
				} else {
					startAmmo = medalLimits[cursor] >> 24;
				}
				name = fillPlaceholder(name, String.valueOf(startAmmo));
			} else if (action == 5) {
				warnLast = 1;
				detail = new StringBuffer().append("% ").append(getText(131)).toString();
				if (!fallback) {
					goal = 50;
				}
			} else if (action == 6) {
				detail = new StringBuffer().append(" ").append(getText(132)).toString();
				if (!fallback) {
					// With five car ids this is max(5, 5) - 1 - 2 = 2.
					goal = ((carIds.length < 5 ? 5 : carIds.length) - 1 - 2);
				}
			} else if (action == 7) {
				warnLast = 1;
				detail = new StringBuffer().append(" ").append(getText(30)).toString();
				if (!fallback) {
					goal = 10;
				}
			} else if (action == 10) {
				// In fallback mode a non-zero top palette byte selects text 136 over 135 for the
				// marker in text 134.
				boolean zero = fallback && (medalLimits[cursor] >> 24 != 0);
				detail = new StringBuffer().append("% ").append(fillPlaceholder(getText(134), getText(zero ? 136 : 135))).toString();
				if (!fallback) {
					goal = 60;
				}
			} else if (action == 18) {
				detail = new StringBuffer().append(" ").append(getText(137)).toString();
				if (!fallback) {
					goal = 10;
				}
			}
		}
		// multiLine picks a literal backslash-N sequence as the line separator, otherwise a space.
		String newline = multiLine ? "\\N" : " ";
		if (action == 23) {
			name = new StringBuffer().append(name).append(newline).append(getText(138)).append(newline).append(RaceRenderer.getSpeedBandLimit(true, savedCar)).append(" KM/H").toString();
			name = new StringBuffer().append(name).append(newline).append(getText(139)).append(newline).append(RaceRenderer.getSpeedBandLimit(false, savedCar)).append(" KM/H.").toString();
		}
		if (fallback) {
			int gold;
			int silver;
			int bronze;
			// Actions without a detail string get fixed 75/60/45 percent values, and every such
			// action except 9 and 17 is marked with text 148.
			if (detail == null) {
				gold = 75;
				silver = 60;
				bronze = 45;
				detail = new StringBuffer().append("% ").append(getText(131)).toString();
				if (action == 17 || action == 9) {
					warnLast = 0;
				} else {
					warnLast = 1;
				}
			} else {
				gold = medalLimits[cursor] & 0xFF;
				silver = medalLimits[cursor] >> 8 & 0xFF;
				bronze = medalLimits[cursor] >> 16 & 0xFF;
				// For action 6 each palette byte is inverted against ceil = 4, so a byte of 1
				// shows as 3.
				if (action == 6) {
					int ceil = (carIds.length < 5 ? 5 : carIds.length) - 1;
					gold = ceil - gold;
					silver = ceil - silver;
					bronze = ceil - bronze;
				}
			}
			name = new StringBuffer().append(name).append(newline).append(getText(129)).append(newline).toString();
			name = new StringBuffer().append(name).append(getText(31)).append(" ").append(gold).append(detail).append(",").append(newline).toString();
			name = new StringBuffer().append(name).append(getText(32)).append(" ").append(silver).append(detail).append(",").append(newline).toString();
			name = new StringBuffer().append(name).append(getText(33)).append(" ").append(bronze).append(detail).append(".").toString();
		} else if (detail != null) {
			name = new StringBuffer().append(name).append(newline).append(getText(129)).append(newline).toString();
			name = new StringBuffer().append(name).append(goal).append(detail).append(".").toString();
		}
		if (warnLast != 0) {
			name = new StringBuffer().append(name).append(newline).append(getText(148)).toString();
		}
		return name;
	}

	private void resetCareer() {
		int[] state = settings;
		state[4] = (1);
		state[5] = (1);
		state[131] = (0);
		state[11] = (3);
		state[12] = (-1);
		state[13] = (0);
		// With five car ids ceil is 4, stored in slots 96-99 alongside the per-side defaults.
		int ceil = carIds.length - 1;
		state[16] = (1);
		state[14] = (-1);
		state[18] = (0);
		state[20] = (0);
		state[93] = (-1);
		state[96] = (ceil);
		state[22] = (-1);
		state[23] = (0);
		state[24] = (0);
		state[25] = (0);
		state[26] = (0);
		state[27] = (3);
		state[28] = (0);
		state[95] = (-1);
		state[98] = (ceil);
		state[29] = (-1);
		state[17] = (1);
		state[15] = (-1);
		state[19] = (0);
		state[21] = (0);
		state[94] = (-1);
		state[97] = (ceil);
		state[99] = (ceil);
		state[92] = (-1);
		cellGrid = new byte[baseCellGrid.length][baseCellGrid[0].length];
		byte[] shuffledKinds = new byte[19];
		miniGameModes = new byte[14];
		int count = 0;
		for (byte y = 0; y < baseCellGrid.length; y++) {
			for (byte x = 0; x < baseCellGrid[0].length; x++) {
				// Only layout values 5 to 23 are collected, and their shuffled order becomes the
				// second code of those cells.
				if (baseCellGrid[y][x] > 4 && baseCellGrid[y][x] < 24) {
					shuffledKinds[count++] = baseCellGrid[y][x];
				}
			}
		}
		int modeValue = 0;
		int modeIndex = 0;
		// modeValue cycles through 0-6, and each value RaceHud accepts takes the next slot, so a
		// mode can appear more than once across the 14 slots.
		while (modeIndex < 14) {
			if (RaceHud.isKnownMode((byte) modeValue)) {
				miniGameModes[modeIndex++] = (byte) modeValue;
			}
			modeValue = ((byte) (modeValue + 1) % 7);
		}
		for (int i = 0; i < 40; i++) {
			int a = random(19);
			int b = random(19);
			// Equal indices are retried by undoing the increment, so exactly 40 real swaps take
			// place.
			if (a == b) {
				i--;
			} else {
				byte temp = shuffledKinds[a];
				shuffledKinds[a] = shuffledKinds[b];
				shuffledKinds[b] = temp;
			}
		}
		// Swaps stay within slots 0-6 and within slots 7-13, so modes never move between the two
		// halves.
		for (int i = 0; i < 10; i++) {
			int a = random(7);
			int b = random(7);
			byte temp = miniGameModes[a];
			miniGameModes[a] = miniGameModes[b];
			miniGameModes[b] = temp;
			a = random(7) + 7;
			b = random(7) + 7;
			temp = miniGameModes[a];
			miniGameModes[a] = miniGameModes[b];
			miniGameModes[b] = temp;
		}
		for (int i = 0; i < shuffledKinds.length; i++) {
			byte value = shuffledKinds[i];
			state[i + 30] = (value);
		}
		for (int i = 0; i < 14; i++) {
			byte value = miniGameModes[i];
			state[i + 78] = (value);
		}
		int[] cellCodes = new int[cellKinds.length];
		cellIndex = 0;
		while (cellIndex < cellCodes.length) {
			cellCodes[cellIndex] = 0;
			cellIndex++;
		}
		cellIndex = 0;
		int cellCount = 0;
		for (int y = 0; y < baseCellGrid.length; y++) {
			for (int x = 0; x < baseCellGrid[0].length; x++) {
				// Each cell with a layout value below 24 packs randomTrack(layout) in byte 0 and, in
				// byte 1, the next shuffled track code, or randomTrack(4) for values 0-4.
				if (baseCellGrid[y][x] < 24) {
					cellCodes[cellIndex] = randomTrack(baseCellGrid[y][x]);
					if (baseCellGrid[y][x] > 4) {
						cellCodes[cellIndex++] += randomTrack(shuffledKinds[cellCount++]) << 8;
					} else {
						cellCodes[cellIndex++] += randomTrack(4) << 8;
					}
				}
			}
		}
		cellIndex = 0;
		// Byte 2 comes from the fixed cellKinds table, matched to cells by position rather than by
		// layout.
		while (cellIndex < cellKinds.length) {
			cellCodes[cellIndex] += randomTrack(cellKinds[cellIndex]) << 16;
			cellIndex++;
		}
		cellIndex = 0;
		while (cellIndex < cellCodes.length) {
			state[100 + cellIndex] = (cellCodes[cellIndex]);
			cellIndex++;
		}
		saveSettings();
	}

	private int randomTrack(int kind) {
		byte[] rain = new byte[]{2, 3, 5, 8, 11, 12, 13, 18, 23};
		byte[] chicane = new byte[]{3, 5, 11, 23};
		byte[] sand = new byte[]{0, 1, 10, 11, 14, 21, 22};
		byte[] oil = new byte[]{3, 4, 5, 11, 16, 17};
		byte[] ice = new byte[]{3, 4, 5, 13, 17, 18, 23, 24};
		byte[] index = new byte[]{2, 3, 4, 5, 11, 12, 13, 16, 17, 19, 23};
		byte[] night = new byte[]{0, 1, 2, 3, 4};
		byte[] list = null;
		// Kinds 7 and 18 share the sand list; kinds with no list, such as 4, return random(25)
		// directly.
		switch (kind) {
			case 5 :
				list = rain;
				break;
			case 6 :
				list = chicane;
				break;
			case 7 :
			case 18 :
				list = sand;
				break;
			case 9 :
				list = oil;
				break;
			case 13 :
				list = ice;
				break;
			case 16 :
				list = night;
				break;
			case 23 :
				list = index;
				break;
			default :
				return random(25);
		}
		return list[random(list.length)];
	}


    /*
     * Runs one frame of game logic for whichever screen is active: update() bumps animTick, then
     * branches on the inherited screen, which holds the current screen code. Each branch either
     * advances its screen or leaves it, through enterScreen or by assigning screen directly so
     * the current panel and labels stay in place. Screen 50 steps one of seven RaceHud modes held in
     * bounds. Screens 64, 11, 61 and 62 load a race through RaceScreen, run it, score it and play back
     * the results. Other codes cover boot loading, menus, settings, high scores and HTTP score
     * exchange, the event shops and the car picker. Key flags set elsewhere are read here and cleared
     * with clearKeys() or one by one, so a press acts only once. Progress is written into saveData
     * slots and then persisted with saveSettings().
     */
    /**
     * Inherits screen, settings, the key flags, width, height, random and the loading and
     * drawing helpers from GameContext. Screen state lives in fields rather than locals, so a value
     * one screen sets, such as cursor or success, is still there when a later screen reads it.
     */
    private int lockedFillColor;

    /**
     * The first if-chain handles screens whose work can fall through. The closing block then
     * handles the medal list, car select, info, dialog and grid-shop screens, keyed on
     * frameCounter as it stands after the first part, so a screen switched by direct assignment is
     * not run twice in one frame.
     */
    public final void update() {
        int[] saveData = settings;
        animTick++;
        // Mini-game screen. Phases of bounds: 0 playing, 1 won countdown, 2 won, 3 lost countdown,
        // 4 lost. Reaching 2 or 4 ends the screen below.
        if (screen == 50) {
            RaceHud game = this.bounds;
            game.updateLayout();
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
                // Idle shake: while playing, shakeDelay counts down and then sets the shakeTimer
                // to 4 and re-arms at 40 plus random(50) frames.
                if (game.phase == 0 && --game.shakeDelay < 0) {
                    game.shakeTimer = 4;
                    game.shakeDelay = 40 + game.canvas.random(50);
                }
                // Type 6: the player box chases a bouncing target while avoiding a bouncing enemy.
                // Energy drains every frame, and firing when charge is full checks overlaps. While
                // actionTimer is nonzero, movement freezes and the result is applied on the frame
                // it reads 1.
                if (game.mode == 6 && game.phase == 0) {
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
                            game.spinTimer = 50;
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
                        if (game.canvas.key5Pressed | game.canvas.firePressed && game.charge == 10) {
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
                        if (game.targetX + game.targetW > game.fieldWidth) {
                            dirX = -1;
                            bounced = 1;
                            game.targetX = game.fieldWidth - game.targetW;
                        }
                        // Field positions are in quarter pixels, as the hudHeight << 2 bound and
                        // the catcher limits further down show, so the top wall sits hudHeight
                        // pixels below the screen top.
                        if (game.targetY < game.hudHeight << 2) {
                            dirY = 1;
                            bounced = 1;
                            game.targetY = game.hudHeight << 2;
                        }
                        if (game.targetY + game.targetH > game.fieldHeight) {
                            dirY = -1;
                            bounced = 1;
                            game.targetY = game.fieldHeight - game.targetH;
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
                        if (game.enemyY < game.hudHeight << 2) {
                            enemyDirY = 1;
                            enemyBounced = 1;
                            game.enemyY = game.hudHeight << 2;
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
                        if (game.playerX + game.playerW > game.fieldWidth) {
                            game.playerX = game.fieldWidth - game.playerW;
                            game.playerVelX = 0;
                        }
                        if (game.playerY < game.hudHeight << 2) {
                            game.playerY = game.hudHeight << 2;
                            game.playerVelY = 0;
                        }
                        if (game.playerY + game.playerH > game.fieldHeight) {
                            game.playerY = game.fieldHeight - game.playerH;
                            game.playerVelY = 0;
                        }
                        // hitState defaults to 1 (miss), becomes 0 when the target's inner box
                        // lies wholly inside the player box, and becomes 2 when any corner of the
                        // enemy's inner box touches it. The enemy test runs second, so it wins a
                        // tie.
                        game.hitState = 1;
                        // Inner box between 10% and 90% of the size, less 4: with targetW 100
                        // at x 0, left is 10 and right is 86.
                        int targetLeft = game.targetX + game.targetW / 10;
                        int targetRight = game.targetX + game.targetW * 9 / 10 - 4;
                        int targetTop = game.targetY + game.targetH / 10;
                        int targetBottom = game.targetY + game.targetH * 9 / 10 - 4;
                        // The player's box is shrunk by 4 on the right and bottom only, matching
                        // the -4 on the inner boxes.
                        int playerRight = game.playerX + game.playerW - 4;
                        int playerBottom = game.playerY + game.playerH - 4;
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
                            game.spinTimer = 21;
                        }
                    }
                }
                // Type 2: drops fall, and the catcher must catch only those that fit the current
                // rule. One wrong catch loses, reaching scoreGoal wins, and running out of time
                // loses.
                if (game.mode == 2) {
                    if (game.phase == 0) {
                        if (game.score >= game.scoreGoal) {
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
                            // The rule changes whenever timeLeft is a multiple of rulePeriod.
                            // timeLeft is not decremented on that frame, and the resume step
                            // subtracts 1, so the same value does not trigger the change again.
                            if (game.timeLeft % game.rulePeriod == 0) {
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
                                    // Picks a random pixel x offset by one drop width (dropW
                                    // >> 2 converts quarter units to pixels), then shifts back to
                                    // quarter units. The new drop starts one drop height above the
                                    // top.
                                    game.dropX[slot] = game.canvas.random(game.canvas.width - (game.dropW >> 2) * 3) + (game.dropW >> 2) << 2;
                                    game.dropY[slot] = -game.dropH;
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
                                    int dropRight = game.dropX[k] + game.dropW - 4;
                                    int dropBottom = game.dropY[k] + game.dropH - 4;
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
                                    game.shakeTimer = 4;
                                }
                                game.catcherX = 0;
                                game.catcherVel = -(game.catcherVel >> 1);
                            }
                            if (game.catcherX + game.carWidth > game.canvas.width << 2) {
                                if (game.catcherVel > 16 || game.catcherVel < -16) {
                                    game.shakeTimer = 4;
                                }
                                game.catcherX = (game.canvas.width << 2) - game.carWidth;
                                game.catcherVel = -(game.catcherVel >> 1);
                            }
                            // Velocities left at ±1 by the halving are snapped to 0 so the catcher
                            // cannot creep.
                            if (game.catcherVel < 2 && game.catcherVel > -2) {
                                game.catcherVel = 0;
                            }
                        } else if (game.pauseMode == 1 && game.canvas.firePressed | game.canvas.key5Pressed) {
                            game.pauseMode = 0;
                            game.timeLeft--;
                            keepKeys = 0;
                            break step;
                        }
                    } else if (game.phase == 3) {
                        // After a loss or a win, hitState serves as a countdown. Setting it to -1
                        // once it reaches 0 keeps later decrements from reaching 0 again, and on a
                        // loss that is the moment spinTimer is set.
                        if (--game.hitState == 0) {
                            game.spinTimer = 50;
                            game.hitState = -1;
                        }
                    } else if (game.phase == 1 && --game.hitState == 0) {
                        game.hitState = -1;
                    }
                }
                // Type 4: raiders approach a central base from the eight cells of a 3x3 layout
                // (index 4 is the base itself). Keys 1 to 9 extend a grab toward the matching
                // cell. A raider reaching the base loses, and outlasting timeLeft wins.
                if (game.mode == 4 && game.phase == 0) {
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
                                // above hudHeight, the bottom row below the screen, and the middle
                                // row level with the base's grab centre. The left, right and
                                // centre columns are placed the same way horizontally.
                                if (k < 3) {
                                    game.raiderY[k] = game.hudHeight - game.finishH << 8;
                                } else if (k > 5) {
                                    game.raiderY[k] = game.canvas.height << 8;
                                } else {
                                    game.raiderY[k] = game.labelY + 41 - (game.finishH >> 1) << 8;
                                }
                                if (k % 3 == 0) {
                                    game.raiderX[k] = -game.finishW << 8;
                                } else if (k % 3 == 2) {
                                    game.raiderX[k] = game.canvas.width << 8;
                                } else {
                                    game.raiderX[k] = (game.canvas.width >> 1) - (game.finishW >> 1) << 8;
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
                                game.raiderX[k] += game.raiderDir[k] * game.raiderVX[k];
                                game.raiderY[k] += game.raiderDir[k] * game.raiderVY[k];
                                int wobble;
                                // A wobble of -2 for four frames and +2 for the next four is added
                                // across the direction of travel: vertical movers sway sideways
                                // through raiderVY, and purely horizontal movers sway vertically
                                // through raiderVX.
                                if ((game.timeLeft & 7) < 4) {
                                    wobble = -2;
                                } else {
                                    wobble = 2;
                                }
                                game.raiderX[k] += wobble * game.raiderVY[k];
                                if (game.raiderVY[k] == 0) {
                                    game.raiderY[k] += wobble * game.raiderVX[k];
                                }
                                // A raider that leaves the screen gets a fresh positive direction
                                // of 1 or 2, so it heads back in rather than being removed.
                                if (game.raiderX[k] >> 8 < -game.finishW || game.raiderX[k] >> 8 > game.canvas.width
                                        || game.raiderY[k] >> 8 < -game.finishH + game.hudHeight || game.raiderY[k] >> 8 > game.canvas.height) {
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
                                    y += game.finishH - 1;
                                }
                                int x = game.raiderX[k] >> 8;
                                if (k % 3 == 0) {
                                    x += game.finishW - 1;
                                }
                                // A raider inside the base rectangle, inset by 8 or 12 pixels,
                                // loses the game. Unlike the other endings, this break keeps the
                                // frame's keys.
                                if (game.raiderX[k] != -1000000 && x > game.labelX + 8 && x < game.labelX + game.labelW - 1 - 12
                                        && y > game.labelY + 8 && y < game.labelY + game.labelH - 1 - 8) {
                                    game.raiderX[k] = -1000000;
                                    game.spinTimer = 50;
                                    game.phase = 3;
                                    game.phaseTimer = 60;
                                    keepKeys = 1;
                                    break step;
                                }
                                // A grab starts only when the slot's key is pressed, no flash is
                                // running, no grab is in progress and the hitState cooldown has
                                // ended. Starting one makes the frame clear its keys.
                                if (game.isKeyPressed(k + 1) && game.spinTimer < 0 && game.grabSlot == -1 && game.hitState == 0) {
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
                                y += game.finishH - 1;
                            }
                            int x = game.raiderX[game.grabSlot] >> 8;
                            if (game.grabSlot % 3 == 0) {
                                x += game.finishW - 1;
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
                                if (game.raiderVX[game.grabSlot] == 0) {
                                    reachY = reachY * 15 / 10;
                                } else if (game.raiderVY[game.grabSlot] == 0) {
                                    reachX = reachX * 15 / 10;
                                }
                                int centerX = game.labelX + 25;
                                int centerY = game.labelY + 41;
                                // The catch window grows linearly with grabStep out of 7. With
                                // reachX 30 and labelW 50, spanX at step 3 is (30+25)*3/7 = 23.
                                int spanX = (reachX + (game.labelW >> 1)) * game.grabStep / 7;
                                int spanY = (reachY + (game.labelH >> 1)) * game.grabStep / 7;
                                if (x > centerX - spanX && x < centerX + spanX && y > centerY - spanY && y < centerY + spanY) {
                                    game.raiderX[game.grabSlot] = -1000000;
                                    game.grabbed = true;
                                    game.grabbing = false;
                                }
                            }
                            // Reaching full extension without a catch backs the grab off by 2 and
                            // starts a 21-frame flash, which blocks a new grab until spinTimer is
                            // below 0.
                            if (game.grabStep == 7) {
                                game.grabbing = false;
                                if (!game.grabbed) {
                                    game.grabStep -= 2;
                                    game.spinTimer = 21;
                                }
                            }
                            // When the retract finishes, a 6-frame cooldown starts. A failed grab
                            // also zeroes shakeDelay, so the next frame decrements it below 0 and
                            // the screen shakes.
                            if (game.grabStep == -1) {
                                game.grabSlot = -1;
                                game.hitState = 6;
                                if (game.grabbed) {
                                    game.grabbed = false;
                                } else {
                                    game.shakeDelay = 0;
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
                    // Type 5: pop-ups rise from nine holes, and key k+1 hits hole k. popHitTimer -1
                    // means not yet hit. A hit starts a popHitTimer of 50 and scores, while pressing
                    // an empty or barely raised hole triggers a penalty wave.
                    if (game.mode == 5 && game.phase == 0) {
                        game.timeLeft--;
                        for (byte k = 0; k < 9; k++) {
                            if (game.popHitTimer[k] == -1 & game.popVisible[k]) {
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
                                // The top is slotHeight plus half carFrameH. Once there, the pop-up
                                // parks 8 below it with speed 0 and begins waiting.
                                int top = game.slotHeight + (game.carFrameH >> 1);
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
                                    // slotHeight and has not been hit already. A lower or absent
                                    // pop-up sets missed instead.
                                    if (game.isKeyPressed(k + 1)) {
                                        if (game.popVisible[k]) {
                                            if (game.popHeight[k] > game.slotHeight / 5) {
                                                if (game.popHitTimer[k] == -1) {
                                                    game.popWait[k] = 0;
                                                    game.popHitTimer[k] = 50;
                                                    if (++game.score >= game.scoreGoal) {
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
                                    if (game.popVisible[k] & game.popHitTimer[k] == -1 && game.popSpeed[k] >= 0) {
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
                                allDone = allDone & !game.popVisible[k] & game.popHitTimer[k] == -1;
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
                        // scoreGoal.
                        if (game.timeLeft < 0) {
                            if (game.score < game.scoreGoal) {
                                game.phase = 3;
                                game.phaseTimer = 30;
                            } else {
                                game.phase = 1;
                                game.phaseTimer = 30;
                            }
                        }
                    }
                    // Type 1: a sequence of notes, each to be answered with its key before
                    // rowHeight half-rate ticks pass. rowState is 0 before the start, 3 for the
                    // current note, 4 once hit, 1 for a finished hit and 2 for a miss.
                    if (game.mode == 1 && game.phase == 0) {
                        game.timeLeft++;
                        int pressed = 0;
                        if (game.rowState[0] == 0) {
                            // Play starts only when the first note's key is pressed, which also
                            // counts that note as hit.
                            if (game.isKeyPressed(game.rowKey[0])) {
                                game.rowState[0] = 4;
                                game.noteIndex = 0;
                                game.score++;
                                game.spinTimer = 10;
                            }
                        } else {
                            if (game.rowState[game.noteIndex] != 4) {
                                int result = 0;
                                // Result is 1 if the note's key is the only key held, and -1 if
                                // any other key is held, whatever order the keys are scanned in.
                                for (byte key = 0; key < 10; key++) {
                                    if (!game.isKeyPressed(key)) {
                                        continue;
                                    }
                                    if (key == game.rowKey[game.noteIndex]) {
                                        result = 1;
                                        continue;
                                    }
                                    result = -1;
                                    break;
                                }
                                if (result == 1) {
                                    game.rowState[game.noteIndex] = 4;
                                    game.score++;
                                    pressed = 1;
                                    game.spinTimer = 10;
                                } else if (result == -1) {
                                    // A wrong key pushes rowTime past the note's length, so the
                                    // note ends as a miss on this same frame.
                                    game.rowTime = game.rowHeight[game.noteIndex] + 1;
                                    pressed = 1;
                                }
                            }
                            // rowTime advances on every second frame only, so a rowHeight of 10
                            // lasts about 20 frames.
                            if (game.timeLeft % 2 == 0) {
                                game.rowTime++;
                            }
                            if (game.rowTime > game.rowHeight[game.noteIndex]) {
                                if (game.rowState[game.noteIndex] == 4) {
                                    game.rowState[game.noteIndex] = 1;
                                } else {
                                    game.rowState[game.noteIndex] = 2;
                                }
                                game.rowTime = 0;
                                // After the last note, the game is won if enough notes were hit
                                // and lost otherwise.
                                if (++game.noteIndex == game.rowCount) {
                                    if (game.score >= game.scoreGoal) {
                                        game.phase = 1;
                                        game.phaseTimer = 30;
                                    } else {
                                        game.phase = 3;
                                        game.phaseTimer = 30;
                                    }
                                } else {
                                    game.rowState[game.noteIndex] = 3;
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
                    if (game.mode == 0 && game.phase == 0) {
                        game.timeLeft--;
                        if (game.timeLeft < 0) {
                            game.targetSlot = -1;
                            game.phase = 3;
                            game.phaseTimer = 30;
                        }
                        // Input is read only while no reshuffle is running and pickedIndex is -1, so
                        // after a correct press the spawnTimer of 15 and pickedIndex hold off further
                        // presses.
                        if (game.actionTimer == 0 && game.pickedIndex == -1) {
                            for (byte key = 0; key < 10; key++) {
                                if (game.isKeyPressed(key)) {
                                    if (key == game.targetSlot) {
                                        game.boxLinked[key] = true;
                                        boolean allDone = true;
                                        for (byte k = 0; k < game.slotTotal; k++) {
                                            allDone &= game.boxLinked[k];
                                        }
                                        if (allDone) {
                                            game.phase = 1;
                                            game.phaseTimer = 30;
                                            game.targetSlot = -1;
                                        } else {
                                            do {
                                                game.targetSlot = (byte) game.canvas.random(game.slotTotal);
                                            } while (game.boxLinked[game.targetSlot]);
                                        }
                                        game.pickedIndex = key;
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
                            byte[] open = new byte[game.slotTotal];
                            int openCount = 0;
                            for (byte k = 0; k < game.slotTotal; k++) {
                                if (!game.boxLinked[k]) {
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
                                    int value = game.palette[first];
                                    game.palette[first] = game.palette[second];
                                    game.palette[second] = value;
                                    byte leftXA = open[game.canvas.random(openCount)];
                                    byte leftXB = open[game.canvas.random(openCount)];
                                    short leftX = game.leftBoxX[leftXA];
                                    game.leftBoxX[leftXA] = game.leftBoxX[leftXB];
                                    game.leftBoxX[leftXB] = leftX;
                                    byte leftYA = open[game.canvas.random(openCount)];
                                    byte leftYB = open[game.canvas.random(openCount)];
                                    short leftY = game.leftBoxY[leftYA];
                                    game.leftBoxY[leftYA] = game.leftBoxY[leftYB];
                                    game.leftBoxY[leftYB] = leftY;
                                    byte rightXA = open[game.canvas.random(openCount)];
                                    byte rightXB = open[game.canvas.random(openCount)];
                                    short rightX = game.rightBoxX[rightXA];
                                    game.rightBoxX[rightXA] = game.rightBoxX[rightXB];
                                    game.rightBoxX[rightXB] = rightX;
                                    byte rightYA = open[game.canvas.random(openCount)];
                                    byte rightYB = open[game.canvas.random(openCount)];
                                    short rightY = game.rightBoxY[rightYA];
                                    game.rightBoxY[rightYA] = game.rightBoxY[rightYB];
                                    game.rightBoxY[rightYB] = rightY;
                                }
                            }
                        }
                    }
                    // Type 3: the runner moves left and right along the ground and jumps over
                    // obstacles that arc in from the left. Positions and sizes are fixed point
                    // with 8 fractional bits. Touching an obstacle loses, and outlasting timeLeft
                    // wins.
                    if (game.mode == 3 && game.phase == 0) {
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
                                game.hopHeight[slot] = (byte) (game.canvas.random(10) + 1);
                                game.obstacleX[slot] = -game.obstacleWidth;
                            }
                            game.spawnTimer = 100 + game.canvas.random(77);
                        }
                        // The runner's hit box is shrunk by 12 pixels on the right (3072 / 256)
                        // and by 8 on the bottom (2048 / 256).
                        int runnerRight = game.runnerX + game.bodyW - 3072;
                        int runnerBottom = game.runnerY + game.bodyH - 2048;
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
                                    game.spinTimer = 50;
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
                                // height (hopHeight tenths of it), shifted right by 8, so sin's
                                // result is treated as a fraction with 8 fractional bits.
                                game.obstacleY[k] = game.canvas.height - (game.obstacleHeight >> 8) - (sin(game.obstaclePhase[k])
                                        * ((game.canvas.height - 1 - game.hudHeight - (game.obstacleHeight >> 8)) * game.hopHeight[k] / 10) >> 8)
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
                                game.shakeTimer = 4;
                            }
                            game.runnerX = 0;
                            game.runnerVel = -(game.runnerVel >> 1);
                        }
                        if (game.runnerX + game.bodyW > limitX) {
                            if (game.runnerVel > 1024 || game.runnerVel < -1024) {
                                game.shakeTimer = 4;
                            }
                            game.runnerX = limitX - game.bodyW;
                            game.runnerVel = -(game.runnerVel >> 1);
                        }
                        if (game.canvas.upPressed | game.canvas.key1Pressed | game.canvas.key3Pressed | game.canvas.key2Pressed && !game.jumping) {
                            game.jumping = true;
                        }
                        // A jump rebuilds y from the ground each frame and lifts it by sin(angle)
                        // times half the screen height. Angle steps by 8 from 0 to 176, so the
                        // jump lasts 23 frames before it resets at 184.
                        if (game.jumping) {
                            game.runnerY = (game.canvas.height << 8) - game.bodyH;
                            if (game.jumpAngle >= 180) {
                                game.jumping = false;
                                game.jumpAngle = 0;
                                game.runnerY = (game.canvas.height << 8) - game.bodyH;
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
            // Won (2) or lost (4): only a win sets success and adds 1000 credits before the menu is
            // shown again.
            if (this.bounds.phase == 2 || this.bounds.phase == 4) {
                success = this.bounds.phase == 2;
                if (success) {
                    this.credits += 1000;
                    saveData[13] = this.credits;
                }
                showResult();
                return;
            }
            if (backPressed) {
                clearKeys();
                buildPauseMenu();
                return;
            }
        } else if (screen == 64) {
            if (!decoder.loadStage(keepRaceData, cellIndex & 0xff, cellIndex >> 8 == 1, difficulty, playerLevel, startAmmo, lapCount,
                    playerSlot, racerIds, colorIndex, raceMode, width, height)) {
                stateTimer++;
            } else {
                enterScreen(11);
            }
        } else if (screen == 11) {
            if (backPressed) {
                clearKeys();
                buildPauseMenu();
                return;
            }
            decoder.update();
            int status;
            // Race status from stat 21: 3 leaves with no reward, and 4 marks a finished race,
            // which is scored here and then shown on screen 61.
            if ((status = decoder.getStat(21, 0)) == 3) {
                success = false;
                showResult();
            } else if (status == 4) {
                // Position is 1-based (the loop below stores racer k at order[place-1]).
                // racerCount comes from stat 20, which also limits the number of standings lines.
                int position = decoder.getStat(2, playerSlot);
                int racerCount = decoder.getStat(20, 0);
                boolean needsLead = false;
                finishedLast = false;
                success = false;
                int raceKind;
                // Shops 52 and 54 use pass/fail goals (raceKind 0 and 1), the medal list 53 grades
                // medals (raceKind 2), and any other source, such as the car screen's race, uses
                // raceKind 3 with no goal and success left false.
                if (menuMode != 52 && menuMode != 54) {
                    if (menuMode == 53) {
                        raceKind = 2;
                        int points = decoder.getStat(6, playerSlot);
                        int earned = decoder.getStat(8, playerSlot);
                        this.budget += earned;
                        saveData[23] = this.budget;
                        int goldLimit;
                        int silverLimit;
                        int bronzeLimit;
                        // Entries of -1 use limits of 75, 60 and 45. Otherwise the low three bytes
                        // give the gold, silver and bronze limits, each masked to 0..255.
                        if (medalLimits[this.cursor] == -1) {
                            goldLimit = 75;
                            silverLimit = 60;
                            bronzeLimit = 45;
                        } else {
                            goldLimit = medalLimits[this.cursor] & 0xff;
                            silverLimit = medalLimits[this.cursor] >> 8 & 0xff;
                            bronzeLimit = medalLimits[this.cursor] >> 16 & 0xff;
                        }
                        medal = 0;
                        int result = -1;
                        int sign = 1;
                        // Option 1 grades on finishing position with sign -1, so a lower position
                        // is better: with gold 1 and silver 2, position 2 fails -2 >= -1 but
                        // passes -2 >= -2 and earns silver.
                        if (this.currentOption == 1) {
                            result = position;
                            sign = -1;
                        } else if (this.currentOption == 6) {
                            result = racerIds.length - decoder.getStat(20, 0);
                        } else if (this.currentOption == 10) {
                            result = decoder.getStat(10, playerSlot);
                            // A nonzero top byte in the limits inverts this stat to 100 minus its
                            // value, so that the higher-is-better comparison still applies.
                            if (medalLimits[this.cursor] >> 24 != 0) {
                                result = 100 - result;
                            }
                        } else if (this.currentOption != 5 && medalLimits[this.cursor] != -1) {
                            if (this.currentOption != 7 && this.currentOption != 22) {
                                if (this.currentOption == 18) {
                                    result = decoder.getStat(11, playerSlot);
                                }
                            } else {
                                result = earned;
                            }
                        } else {
                            result = points;
                        }
                        if (sign * result >= sign * goldLimit) {
                            medal = 1;
                        } else if (sign * result >= sign * silverLimit) {
                            medal = 2;
                        } else if (sign * result >= sign * bronzeLimit) {
                            medal = 3;
                        }
                        // A medal is taken back when the player finished last in a field of more
                        // than one, for the listed options and for default-limit options other
                        // than 17 and 9.
                        if (medal != 0 && (this.currentOption == 7 || this.currentOption == 5 || this.currentOption == 22 || this.currentOption == 21
                                || this.currentOption == 13 || this.currentOption == 19
                                || medalLimits[this.cursor] == -1 && this.currentOption != 17 && this.currentOption != 9) && position == racerCount && racerCount != 1) {
                            medal = 0;
                            finishedLast = true;
                        }
                        success = medal != 0;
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
                        success = decoder.getStat(8, playerSlot) >= 18;
                        needsLead = true;
                    } else if (this.currentOption <= 4 && this.currentOption >= 1) {
                        success = position <= this.currentOption;
                    } else if (this.currentOption == 5) {
                        success = decoder.getStat(6, playerSlot) >= 50;
                        needsLead = true;
                    } else if (this.currentOption == 6) {
                        // The goal passes when stat 20 is at most the racer count minus 2: with
                        // six racers, 4 or fewer.
                        success = racerCount - 1 <= racerIds.length - 2 - 1;
                    } else if (this.currentOption == 7) {
                        success = decoder.getStat(8, playerSlot) >= 10;
                        needsLead = true;
                    } else if (this.currentOption != 9) {
                        if (this.currentOption == 10) {
                            success = decoder.getStat(10, playerSlot) >= 60;
                        } else if (this.currentOption == 11) {
                            success = decoder.getStat(8, playerSlot) == 0;
                        } else if (this.currentOption == 12) {
                            success = decoder.getStat(9, playerSlot) == 0;
                        } else if (this.currentOption == 13) {
                            success = true;
                            needsLead = true;
                        } else if (this.currentOption != 15 && this.currentOption != 17) {
                            if (this.currentOption == 18) {
                                success = decoder.getStat(11, playerSlot) >= 10;
                            } else if (this.currentOption == 19) {
                                success = true;
                                needsLead = true;
                            } else if (this.currentOption == 21) {
                                success = true;
                                needsLead = true;
                            } else {
                                success = true;
                            }
                        } else {
                            success = true;
                        }
                    } else {
                        success = true;
                    }
                    // Goals flagged needsLead, which include some that always pass, still fail if
                    // the player came last among more than one racer.
                    if (needsLead & success && position == racerCount && racerCount != 1) {
                        success = false;
                        finishedLast = true;
                    }
                }
                // Races started from menu 8 skip the credit award and the random slot. All others
                // store random(4) in slot 93+raceKind and add the player's stat 4 to credits.
                if (menuMode != 8) {
                    saveData[raceKind + 93] = random(4);
                    this.credits += decoder.getStat(4, playerSlot);
                    saveData[13] = this.credits;
                }
                // The player's zero-based finishing place is stored per race kind in slots 96 to
                // 99.
                saveData[raceKind + 96] = position - 1;
                String text = "";
                int[] order = new int[racerIds.length];
                int[] scores = new int[racerIds.length];
                // Racers are reordered by finishing place, so order and scores are indexed by
                // place rather than by racer.
                for (int k = 0; k < racerIds.length; k++) {
                    int place = decoder.getStat(2, k);
                    order[place - 1] = racerIds[k];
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
                // A cellPad of 2 comes from the missing-frame fallback at boot, and then a
                // 4-pixel margin is used instead.
                int margin = cellPad == 2 ? 4 : cellPad;
                panel.setText(text, margin, headerHeight + margin, width - (margin << 1), height - headerHeight - (margin << 1) - bottomBarHeight, 8, 0, 0, 4);
                frameTop = panel.measure(true) - cellPad;
                frameHeight = panel.measure(false) + (cellPad << 1);
                showLabels = true;
                setLabels(-1, -1, -1, false);
                // Switches directly to screen 61 rather than through enterScreen, keeping the
                // panel just laid out and the cleared labels.
                screen = 61;
                saveSettings();
            }
        } else if (screen == 61) {
            stateTimer++;
            // The results timeline is 7*(lines+2) frames per phase: reveal, then hide, then leave.
            // With 5 lines that is 49, so reveal runs to 98, hide to 147, and the screen leaves at
            // 147.
            int lineCount = panel.lines.length;
            int phaseLength = 7 * (lineCount + 2);
            boolean selected;
            // The first select, key 5 or footer press jumps to the fully shown state. After that,
            // only select skips straight to the end.
            if ((selected = this.selectPressed) | firePressed | key5Pressed) {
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
                // others go back through showResult.
                if (menuMode != 8) {
                    showResult();
                    return;
                }
                enterScreen(menuMode);
                return;
            }
            panel.update();
        } else if (screen == 62) {
            // While success, confetti falls from two points a quarter and three quarters across,
            // just above the top edge.
            if (success) {
                spawnParticles(3 * (width >> 2), -20, random(15000), 3000 + random(2000));
                spawnParticles(width >> 2, -20, random(15000), 3000 + random(2000));
                updateParticles();
            }
            panel.update();
            if (this.selectPressed) {
                clearKeys();
                showLoading = true;
                enterScreen(menuMode);
            }
        } else if (screen == 59) {
            // Item info panel. Back recomputes the list frame for screen 19 and switches to it
            // directly, with no enterScreen, so the list keeps its selection.
            panel.update();
            if (backPressed) {
                clearKeys();
                frameTop = scrollY - 1 - (cellPad >> 1);
                frameHeight = rowsUsed * rowHeight + cellPad;
                // A scrolling list, with fewer rows shown than items, gets extraSpace split evenly
                // above and below.
                if (rowsUsed != menuItems.length) {
                    frameTop -= lineSpacing >> 1;
                    frameHeight += lineSpacing;
                }
                setLabels(3, 5, -1, false);
                screen = 19;
            }
        } else if (screen == 19) {
            moveSelection();
            if (this.selectPressed || firePressed || key5Pressed) {
                clearKeys();
                // Pause menu: 11 resumes the race with music 4, 50 resumes the mini-game with
                // music 3, 22 asks to quit, 59 shows the current item's details, 63 restarts and
                // 66 toggles the camera view. Any other code enters that screen.
                switch (itemCodes[this.menuIndex]) {
                    case 11:
                        setLabels(-1, 19, -1, false);
                        playMusic(4);
                        screen = itemCodes[this.menuIndex];
                        break;
                    case 22:
                        showMessage(getText(204), getText(1), getText(2), 22, screen, false);
                        break;
                    case 50:
                        setLabels(-1, 19, -1, false);
                        playMusic(3);
                        screen = itemCodes[this.menuIndex];
                        break;
                    case 59:
                        {
                            String text = describeAction(this.currentOption, this.menuMode == 53, true);
                            updateValueLabel(false);
                            // The text height is reduced by one largeFontHeight line for the hint and,
                            // when infoIcon is not -1, by the ITEMS image height plus 12. The
                            // image is loaded on first use.
                            int imageSpace = 0;
                            byte lineSpace = 0;
                            if (hintText.length() != 0) {
                                lineSpace = largeFontHeight;
                                if (infoIcon != -1) {
                                    if (infoImage == null) {
                                        infoImage = loadImage("ITEMS");
                                    }
                                    imageSpace = infoImage.getHeight() + 12;
                                }
                            }
                            panel.setText(text, cellPad, headerHeight + cellPad, width - (cellPad << 1),
                                    height - headerHeight - (cellPad << 1) - bottomBarHeight - lineSpace - imageSpace, 0, -1, 1, 0);
                            // With a hint but no image, a 6-pixel gap is still added below the
                            // text.
                            if (imageSpace == 0 && hintText.length() != 0) {
                                imageSpace = 6;
                            }
                            contentBottom = panel.measure(true);
                            frameTop = contentBottom - cellPad;
                            frameHeight = panel.measure(false) + lineSpace + imageSpace + (cellPad << 1);
                            contentBottom += panel.measure(false) + imageSpace;
                            setLabels(-1, 5, -1, false);
                            screen = 59;
                            break;
                        }
                    case 63:
                        showLoading = true;
                        stopMusic();
                        keepRaceData = true;
                        // A restart sets keepRaceData, which is passed to decoder.loadStage, and goes
                        // through the loading screen 64 when the pause came from a running race.
                        enterScreen(lastScreen == 11 ? 64 : lastScreen);
                        break;
                    case 66:
                        {
                            // saveData[130] flips between 0 and 1, and the label text (153 or 154)
                            // is chosen from the value before the flip. The race camera is
                            // re-settled from it straight away.
                            int view = saveData[130];
                            saveData[130] = view == 0 ? 1 : 0;
                            String text = new StringBuffer().append(getText(152)).append(" ").append(getText(view == 0 ? 153 : 154))
                                    .toString();
                            setItem(this.menuIndex, text);
                            decoder.car.updateCamera();
                            break;
                        }
                    default:
                        showLoading = true;
                        enterScreen(itemCodes[this.menuIndex]);
                        break;
                }
            }
            // Back resumes the screen in itemCodes[0], assigned directly so the paused race or
            // mini-game keeps its state.
            if (backPressed) {
                clearKeys();
                screen = itemCodes[0];
                setLabels(-1, 19, -1, false);
            }
        } else if (screen == 1) {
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
                    // 1000 and sets the camera option (settings[130]) to 0.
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
                        // A new player starts with the new-career defaults.
                        resetCareer();
                    }
                }
                if (stateTimer == 1) {
                    loadFontTables();
                }
                if (stateTimer == 2) {
                    loadLanguage(true);
                }
                if (stateTimer == 3) {
                    itemCodes = new int[16];
                    // The values in resource C are read in a fixed order. The seven unnamed reads
                    // skip values, so any change to that resource's layout has to keep this order.
                    DataReader reader = loadData("C");
                    backgroundColor = reader.readInt();
                    stripColor = reader.readInt();
                    stripBorderColor = reader.readInt();
                    accentColor = reader.readInt();
                    borderColor = reader.readInt();
                    litBorderColor = reader.readInt();
                    fillColor = reader.readInt();
                    frameColor = reader.readInt();
                    cellOuterColor = reader.readInt();
                    cellInnerColor = reader.readInt();
                    emptyColor = reader.readInt();
                    cursorColor = reader.readInt();
                    focusColor = reader.readInt();
                    attemptCount = reader.readInt();
                    reader.readInt();
                    reader.readInt();
                    reader.readInt();
                    reader.readInt();
                    reader.readInt();
                    reader.readInt();
                    reader.readInt();
                    rowFrameColor = reader.readInt();
                    doneOuterColor = reader.readInt();
                    doneInnerColor = reader.readInt();
                    doneFillColor = reader.readInt();
                    lockedOuterColor = reader.readInt();
                    lockedInnerColor = reader.readInt();
                    lockedFillColor = reader.readInt();
                    selectedRowColor = reader.readInt();
                    setLabels(-1, -1, -1, false);
                    bottomBarHeight = 16;
                    boxX = 16;
                }
                if (stateTimer == 4) {
                    menuFrame = loadImage("MF");
                    if (menuFrame != null) {
                        cellPad = menuFrame.getHeight() >> 1;
                    } else {
                        cellPad = 2;
                    }
                }
                if (stateTimer == 5) {
                    musicPlayers = new MidiPlayer[5];
                    musicPlayers[0] = loadMusic("MMENU");
                    musicPlayers[1] = loadMusic("MWON");
                    musicPlayers[2] = loadMusic("MLOST");
                    musicPlayers[3] = loadMusic("MMINI");
                    musicPlayers[4] = loadMusic("MGAME");
                }
                if (stateTimer == 10) {
                    titleImage = loadImageVariant("T1", "T2");
                }
                if (stateTimer == 12) {
                    // With no saved language, the language screen opens with previousLanguage -1 and the
                    // rest of boot is skipped. Otherwise the saved language is reloaded and screen
                    // 6 follows.
                    if (saveData[1] == 0) {
                        previousLanguage = -1;
                        enterScreen(2);
                        return;
                    }
                    this.languageIndex = saveData[2];
                    loadLanguage(false);
                    enterScreen(6);
                }
                stateTimer++;
            }
        } else if (screen == 2) {
            moveSelection();
            if (this.selectPressed || firePressed || key5Pressed) {
                key5Pressed = false;
                firePressed = false;
                this.selectPressed = false;
                showLoading = true;
                // The chosen language is saved at once. First run continues to screen 6, while a
                // later change returns to options with matchIndex 2. loadLanguage runs after
                // enterScreen on this same frame.
                this.languageIndex = itemCodes[this.menuIndex];
                saveData[1] = 1;
                saveData[2] = this.languageIndex;
                saveSettings();
                if (previousLanguage == -1) {
                    previousLanguage = this.languageIndex;
                    enterScreen(6);
                } else {
                    previousLanguage = this.languageIndex;
                    matchIndex = 2;
                    enterScreen(9);
                }
                loadLanguage(false);
            }
            if (backPressed) {
                clearKeys();
                // On first run, back is ignored because there is no earlier language to restore.
                if (previousLanguage != -1) {
                    this.languageIndex = previousLanguage;
                    matchIndex = 2;
                    enterScreen(9);
                }
            }
        } else if (screen == 3) {
            // Every fourth frame, four sparkles are re-rolled within the logo's bounds: even
            // indices land in the right half and odd ones in the left half.
            if (cursorImage != null && logoImage != null && (animTick & 3) == 1) {
                int top = (height - logoImage.getHeight() - (height >> 3) >> 1) + 10;
                int halfWidth = (logoImage.getWidth() >> 1) - 15;
                for (int k = 0; k < 4; k++) {
                    if (k % 2 == 0) {
                        particleX[k] = (width >> 1) + random(halfWidth - cursorImage.getWidth());
                    } else {
                        particleX[k] = (width >> 1) - random(halfWidth);
                    }
                    particleY[k] = top + random(logoImage.getHeight() - 20 - cursorImage.getHeight());
                }
            }
            // The splash leaves for boot after 150 frames or on key 5 or the footer key.
            if (animTick > 150 || key5Pressed || firePressed) {
                enterScreen(1);
            }
        } else if (screen == 6) {
            // The answer here, back or select, sets musicOn before moving on to screen 5.
            if (backPressed) {
                musicOn = false;
                enterScreen(5);
            } else if (this.selectPressed | key5Pressed | firePressed) {
                musicOn = true;
                enterScreen(5);
            }
        } else if (screen == 5) {
            if (key5Pressed || firePressed || animTick > 150) {
                enterScreen(8);
            }
        } else if (screen == 7) {
            if (animTick > 4) {
                enterScreen(this.loadingTarget);
            }
        } else if (screen == 10) {
            moveSelection();
            if (backPressed) {
                backPressed = false;
                showLoading = true;
                if (menuMode == 8) {
                    matchIndex = screen;
                }
                enterScreen(menuMode);
            }
            if (this.selectPressed || firePressed || key5Pressed) {
                key5Pressed = false;
                firePressed = false;
                this.selectPressed = false;
                // High-score menu: 20 asks to fetch the online table (httpPhase 24), 21 opens the
                // local table, and 29 asks before name entry.
                switch (itemCodes[this.menuIndex]) {
                    case 20:
                        httpPhase = 24;
                        showMessage(getText(104), getText(1), getText(2), 25, 20, true);
                        break;
                    case 21:
                        showLoading = true;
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
        } else if (screen == 21) {
            if (backPressed) {
                backPressed = false;
                showLoading = true;
                matchIndex = screen;
                highlightIndex = -1;
                enterScreen(10);
            }
        } else if (screen == 20) {
            if (backPressed) {
                backPressed = false;
                showLoading = true;
                matchIndex = screen;
                enterScreen(10);
            }
        } else if (screen == 25) {
            // Back aborts the request by marking the connection cancelled, releasing it and
            // reporting an error through it.
            if (backPressed) {
                backPressed = false;
                HttpFetcher connection = this.httpConnection;
                System.out.println("http stop connection");
                connection.finished = true;
                connection.release();
                connection.notifyError();
            }
            // The request is issued only on the frame where animTick equals 3, so it starts once
            // per visit and the screen can draw before the network work begins.
            if (animTick == 3) {
                if (httpPhase == 27) {
                    HttpFetcher connection;
                    (connection = this.httpConnection).worker = new Thread(connection);
                    System.out.println(new StringBuffer().append("http start connection: ").append(connection.url).toString());
                    connection.result = "";
                    connection.finished = false;
                    connection.success = true;
                    connection.worker.start();
                } else if (httpPhase == 24) {
                    this.httpConnection.fetch(new StringBuffer().append("get.php?game_id=GAME_ID&limit=").append(10).toString());
                } else {
                    // Score submission: the score and name fields are encoded with the build key,
                    // combined with the build name, encoded again with the game key and sent as d.
                    HttpFetcher connection = this.httpConnection;
                    String link = new StringBuffer().append("p=").append(savedScore).append("&n=").append(this.playerName).append("&pn=")
                            .append(this.labelB).append("&t=").append("").toString();
                    System.out.println(new StringBuffer().append("build name: ").append(connection.config.buildName).toString());
                    System.out.println(new StringBuffer().append("hs link: ").append(link).toString());
                    String payload = new StringBuffer().append("b=").append(connection.config.buildName).append("&d=")
                            .append(HttpFetcher.encode(link, connection.config.buildKey)).toString();
                    connection.fetch(new StringBuffer().append("add.php?g=GAME_ID&d=").append(HttpFetcher.encode(payload, connection.config.gameKey)).toString());
                }
                savedScore = 0;
            }
        } else if (screen == 29) {
            nameReady = editSegments(0);
            if (this.selectPressed && nameReady) {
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
        } else if (screen == 8) {
            moveSelection();
            if (this.selectPressed || firePressed || key5Pressed) {
                clearKeys();
                // Main menu: 9 options and 55 car select record lastScreen and menuMode as 8, 10
                // sets menuMode before opening the high scores, 22 asks to quit, and the other
                // codes enter their screen with matchIndex set.
                switch (itemCodes[this.menuIndex]) {
                    case 9:
                        showLoading = true;
                        matchIndex = itemCodes[this.menuIndex];
                        lastScreen = screen;
                        menuMode = screen;
                        enterScreen(itemCodes[this.menuIndex]);
                        break;
                    case 10:
                        menuMode = screen;
                        showLoading = true;
                        enterScreen(itemCodes[this.menuIndex]);
                        break;
                    case 13:
                        showLoading = true;
                        matchIndex = itemCodes[this.menuIndex];
                        enterScreen(itemCodes[this.menuIndex]);
                        break;
                    case 14:
                        showLoading = true;
                        matchIndex = itemCodes[this.menuIndex];
                        enterScreen(itemCodes[this.menuIndex]);
                        break;
                    case 22:
                        showMessage(getText(204), getText(1), getText(2), 22, screen, false);
                        break;
                    case 51:
                        showLoading = true;
                        matchIndex = itemCodes[this.menuIndex];
                        enterScreen(itemCodes[this.menuIndex]);
                        break;
                    case 52:
                    case 53:
                    case 54:
                        showLoading = true;
                        matchIndex = itemCodes[this.menuIndex];
                        enterScreen(itemCodes[this.menuIndex]);
                        break;
                    case 55:
                        lastScreen = screen;
                        menuMode = screen;
                        showLoading = true;
                        matchIndex = itemCodes[this.menuIndex];
                        enterScreen(itemCodes[this.menuIndex]);
                        break;
                    default:
                        break;
                }
            }
        } else if (screen == 9) {
            moveSelection();
            if (backPressed) {
                showLoading = true;
                saveSettings();
                // Leaving options saves settings and gives the main menu a matchIndex: 9 when
                // options came from 8, 51 when they came from 64, and otherwise lastScreen.
                matchIndex = lastScreen == 8 ? 9 : lastScreen == 64 ? 51 : lastScreen;
                enterScreen(8);
            } else if (this.selectPressed || firePressed || key5Pressed) {
                key5Pressed = false;
                firePressed = false;
                this.selectPressed = false;
                String text = null;
                int changed = 0;
                switch (itemCodes[this.menuIndex]) {
                    case 2:
                        showLoading = true;
                        enterScreen(2);
                        break;
                    case 6:
                        {
                            // Music toggle: off becomes on and plays music 0, and on becomes off
                            // and stops it. The label then shows either the off text or text 12.
                            if (!musicOn) {
                                musicOn = true;
                                this.musicSetting = 1;
                                playMusic(0);
                            } else if (this.musicSetting == 1) {
                                stopMusic();
                                this.musicSetting = 1;
                                musicOn = false;
                            } else {
                                musicOn = false;
                                this.musicSetting = 1;
                                playMusic(0);
                            }
                            saveData[3] = this.musicSetting;
                            text = !musicOn ? new StringBuffer().append(getText(11)).append(" ").append(getText(14)).toString()
                                    : this.musicSetting == 1 ? getText(12) : getText(13);
                            changed = 1;
                            break;
                        }
                    case 31:
                        {
                            showLoading = true;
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
                        menuMode = screen;
                        showMessage(getText(205), getText(1), getText(2), 58, screen, false);
                        break;
                    case 66:
                        {
                            int view = saveData[130];
                            saveData[130] = view == 0 ? 1 : 0;
                            text = new StringBuffer().append(getText(152)).append(" ").append(getText(view == 0 ? 153 : 154))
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
        if (screen != 52 && screen != 54) {
            if (screen == 53) {
                bodyText.update();
                byte previous = this.cursor;
                if (backPressed) {
                    showLoading = true;
                    matchIndex = screen;
                    freeShopScreen();
                    enterScreen(8);
                    return;
                }
                // The chosen row is saved in saveData[28]. Its option code comes from cellKinds,
                // and a medal race starts with kind 2.
                if (firePressed | key5Pressed | this.selectPressed && this.cursor < doneCount) {
                    menuMode = screen;
                    success = false;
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
                        text = describeAction(cellKinds[this.cursor], true, false);
                        if (this.cursor < doneCount) {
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
                if (screen == 55) {
                    if (backPressed) {
                        showLoading = true;
                        enterScreen(lastScreen == 8 ? 8 : 9);
                        return;
                    }
                    // Picking is allowed only when no car is saved yet or when the screen was
                    // opened from 64. Otherwise the models can only be viewed.
                    if (this.savedCar == -1 || lastScreen == 64) {
                        if (firePressed | this.selectPressed | key5Pressed) {
                            // Outside the pre-race path, the pick is saved as savedCar in
                            // saveData[12]. From 64, the pick starts a kind-3 race with option 1
                            // instead.
                            if (lastScreen != 64) {
                                this.savedCar = this.cursor;
                                saveData[12] = this.savedCar;
                                saveSettings();
                                showLoading = true;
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
                            barReveal = 0;
                            // Only the selected car's group is rendered, and barReveal restarts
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
                if (screen == 13) {
                    panel.update();
                    if (backPressed) {
                        showLoading = true;
                        matchIndex = screen;
                        enterScreen(8);
                        return;
                    }
                } else if (screen == 14) {
                    panel.update();
                    if (backPressed) {
                        showLoading = true;
                        matchIndex = screen;
                        enterScreen(8);
                        return;
                    }
                } else if (screen == 30) {
                    panel.update();
                    if (success) {
                        spawnParticles(3 * (width >> 2), -20, random(15000), 3000 + random(2000));
                        spawnParticles(width >> 2, -20, random(15000), 3000 + random(2000));
                        updateParticles();
                    }
                    // Back is ignored when cancelScreen is -1. Otherwise it clears success and
                    // either enters the cancel screen or restores the saved labels and returns to
                    // it directly.
                    if (backPressed && this.cancelScreen != -1) {
                        success = false;
                        if (httpPhase == 27) {
                            nameEntered = false;
                        }
                        if (cancelEnters) {
                            showLoading = true;
                            enterScreen(this.cancelScreen);
                            return;
                        }
                        setLabels(leftLabelId, rightLabelId, titleLabelId, barFilled);
                        screen = this.cancelScreen;
                        clearKeys();
                        return;
                    }
                    // Select confirms only when confirmScreen is not -1, and it also clears success.
                    if (this.selectPressed && confirmScreen != -1) {
                        showLoading = true;
                        success = false;
                        enterScreen(confirmScreen);
                    }
                }
            }
        } else {
            // Grid shops 52 and 54: backing out frees the shop images and drops the grid, the
            // miniGameModes and cellDone, so the screen must be rebuilt on entry.
            bodyText.update();
            byte previous = this.cursor;
            if (backPressed) {
                freeShopScreen();
                cellDone = null;
                cellGrid = null;
                miniGameModes = null;
                showLoading = true;
                matchIndex = screen;
                enterScreen(8);
                return;
            }
            if (firePressed | key5Pressed | this.selectPressed && this.cursor != -1) {
                menuMode = screen;
                success = false;
                int shopKind = 0;
                if (screen == 54) {
                    shopKind = 1;
                }
                // The focused cell is saved per shop in saveData[16] or [17]. Options below 24
                // start a race, and those of 24 or more open the mini-game screen 50 with miniGameMode
                // taken from miniGameModes.
                saveData[shopKind + 16] = this.cursor;
                saveSettings();
                this.currentOption = cellGrid[this.cursor / 3][this.cursor % 3];
                if (this.currentOption >= 24) {
                    showLoading = true;
                    miniGameMode = miniGameModes[this.currentOption - 24];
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
            int column = cursorCell % 3;
            int row = cursorCell / 3;
            for (byte k = 0; k < linkFrom.length; k++) {
                if (linkFrom[k] == cursorCell) {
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
            firstRow = (byte) (cursorCell / 3);
            if (firstRow < 0) {
                firstRow = 0;
            } else if (firstRow + visibleRows >= cellGrid.length) {
                firstRow = (byte) (cellGrid.length - visibleRows);
            }
            if (previous != this.cursor) {
                // A move resets shakeTimer (200 in shop 54, 100 otherwise) and shows the new
                // cell's description.
                shakeTimer = 100;
                if (screen == 54) {
                    shakeTimer <<= 1;
                }
                bodyText.setContent(describeAction(cellGrid[this.cursor / 3][this.cursor % 3], false, false));
                return;
            }
        }
    }

    /**
     * Drops the images that only the shop screens 52, 53 and 54 load (the saved car's icon, the
     * cell icons, the arrow and the medal image), so they can be collected when the shop is left.
     */
    private void freeShopScreen() {
        carIcons = null;
        cursorImage = null;
        arrowImage = null;
        puzzleImage = null;
    }

    /*
     * Draws every screen of the game onto a MIDP Graphics, once per frame. render first paints the
     * race HUD held in bounds, or the Decoder view, when the current screen needs it or when an
     * overlay screen sits on top of one of those two screens. It then draws the layer for the current
     * screen number, chosen through a long if/else chain, and finally the bottom soft-key bar. Drawing
     * also changes state. On screen 50 it counts down HUD timers and advances HUD animation, and other
     * screens advance stateTimer, shakeTimer and panel.visibleLines, so render should run exactly once
     * per displayed frame.
     */
    /**
     * render uses screen, width, height, random and sin from GameContext, and the text helpers
     * (getText, drawText, textWidth, drawHeader, drawFrame, drawBar, drawMenu,
     * drawParticles, drawHighScores, paintSegments, getSegmentName) and the linkFrom/linkTo arrays
     * from the other parts of GameCanvas, without declaring them here.
     */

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
                // gfx and hud are only local aliases. Everything below reads and writes
                // the RaceHud through hud.
                Graphics gfx = graphics;
                RaceHud hud = this.bounds;

                gfx.setClip(0, 0, hud.canvas.width, hud.canvas.height);
                hud.canvas.drawHeader(gfx, "");
                int shake = 0;
                // Countdowns only run on screen 50, so an overlay over a paused race shows a
                // frozen frame instead of one that keeps animating.
                if (hud.canvas.screen == 50) {
                    if (hud.actionTimer > 0) {
                        hud.actionTimer--;
                        int shade;
                        // Full-screen grey flash that fades as actionTimer counts down. Example: actionTimer
                        // is 5, is decremented to 4, 4 >> 1 is 2, and 240 / 3 is 80, giving grey
                        // 0x505050. When actionTimer reaches 0 it gives 240 / 1, the brightest shade.
                        // The mode drawing is skipped for the frames of the flash.
                        gfx.setColor((shade = 240 / ((hud.actionTimer >> 1) + 1)) + ((shade << 8) + (shade << 16)));
                        gfx.fillRect(0, 0, hud.canvas.width, hud.canvas.height);
                        hud.drawOverlay(gfx);
                        break hudBlock;
                    }

                    // shakeTimer counts down the shake. While above 10 it alternates -1 and +1
                    // every two frames, then ±3 for the last frames, until it passes below 0 and
                    // shake stays 0.
                    if (hud.shakeTimer >= 0) {
                        hud.shakeTimer--;
                        if (hud.shakeTimer > 10) {
                            if ((hud.shakeTimer & 0x3) < 2) shake = -1;
                            else shake = 1;
                        } else {
                            if ((hud.shakeTimer & 0x3) < 2) shake = -3;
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
                    hud.drawCharacter(gfx, hud.targetX >> 2, hud.targetY >> 2, shake, hud.hitState, true, hud.targetVelX >> 3, ((shake != 0) ? shake : hud.targetVelY >> 3), -1);
                    gfx.setClip(0, hud.hudHeight, hud.canvas.width, hud.canvas.height - hud.hudHeight);
                    gfx.drawImage(hud.driveImage, hud.enemyX >> 2, hud.enemyY >> 2, Graphics.TOP | Graphics.LEFT);
                    gfx.drawImage(hud.pitImage, hud.playerX >> 2, hud.playerY >> 2, Graphics.TOP | Graphics.LEFT);
                    if (hud.charge == 10) gfx.setColor(0xff00);
                    else gfx.setColor(0xff0000);
                    // Progress bar under the pit image, filled charge tenths of (playerW - 4).
                    // Example: charge 5 and playerW 84 give 80 * 5 / 10 = 40, and 40 >> 2 is 10
                    // pixels. It turns green (0xff00) only when charge reaches 10 and is red
                    // otherwise.
                    gfx.fillRect(hud.playerX >> 2, (hud.playerY + hud.targetH >> 2) - 2, ((hud.playerW - 4) * hud.charge / 10) >> 2, 2);
                    gfx.setClip(0, 0, hud.canvas.width, hud.canvas.height);
                    hud.drawOverlay(gfx);
                }

                if (hud.mode == 2) {
                    int blink = 0;
                    // hitState picks the frame argument for drawCharacter on screen 50: values
                    // 1-2 give 2, 3-4 give 1, and 0 or 5 and up leave 0.
                    if (hud.canvas.screen == 50 && hud.hitState > 0) {
                        if (hud.hitState < 3)
                            blink = 2;
                        else if (hud.hitState < 5)
                            blink = 1;
                    }
                    hud.drawCharacter(gfx, hud.catcherX >> 2, hud.catcherY >> 2, 0, blink, true, hud.catcherVel >> 2, -(hud.bobOffset >> 2) / 3 + 4, -1);
                    gfx.setClip(0, hud.hudHeight, hud.canvas.width, hud.canvas.height - hud.hudHeight);
                    int x;
                    int y;
                    for (byte idx = 0; idx < hud.dropCount; idx++) {
                        // An x position of -1000 marks an unused lane entry.
                        if (hud.dropX[idx] == -1000) continue;
                        x = hud.dropX[idx] >> 2;
                        y = hud.dropY[idx] >> 2;
                        int w;
                        int h;
                        w = hud.dropW >> 2;
                        h = hud.dropH >> 2;
                        // When bit 1 of dropKind is clear, the block is drawn solid with a black
                        // outline. When it is set, it is drawn as a cross with a black outline. In
                        // both cases the color comes from dropColors[dropKind >> 3].
                        if ((hud.dropKind[idx] & 2) == 0) {
                            gfx.setColor(hud.dropColors[hud.dropKind[idx] >> 3]);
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

                            gfx.setColor(hud.dropColors[hud.dropKind[idx] >> 3]);
                            gfx.drawLine(x + 1, y, x + w, y + h);
                            gfx.drawLine(x + 0, y, x + w - 1, y + h);
                            gfx.drawLine(x + 1, y + h, x + w, y);
                            gfx.drawLine(x + 0, y + h, x + w - 1, y);
                        }
                    }
                    // The message box text has three lines: text 35, a line built from rule,
                    // and text 34.
                    if (hud.pauseMode == 1) {
                        String s = "";
                        // Bit 2 of rule adds one of texts 36, 37 or 38, chosen by rule
                        // >> 3. Any other value of rule >> 3 adds nothing. Bit 0 adds a
                        // space and then text 39, or text 40 if bit 1 is set.
                        if ((hud.rule & 4) != 0) {
                            switch (hud.rule >> 3) {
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
                        if ((hud.rule & 1) != 0) {
                            s += " ";
                            if ((hud.rule & 2) == 0) s += hud.canvas.getText(39);
                            else s += hud.canvas.getText(40);
                        }

                        gfx.setColor(hud.bgColor);
                        // The box is centred vertically, with a half-height of smallFontHeight * 1.5 +
                        // 15. Example: smallFontHeight 12 gives 18 + 15 = 33, so the box spans 66
                        // pixels from height / 2 - 33.
                        y = (hud.canvas.height >> 1) - ((hud.canvas.smallFontHeight * 3 >> 1) + (15));
                        gfx.fillRect(2, y, hud.canvas.width - 4, ((hud.canvas.smallFontHeight * 3 >> 1) + (15)) << 1);
                        y += 5;
                        // Each line is given width minus its own text width as its last argument,
                        // and each following line is placed smallFontHeight + 10 pixels lower.
                        hud.canvas.drawText(gfx, hud.canvas.getText(35), 0, y, 0, 12, 1, hud.canvas.width - hud.canvas.textWidth(hud.canvas.getText(35), 0, false));
                        y += hud.canvas.smallFontHeight + 10;
                        hud.canvas.drawText(gfx, s, 0, y, 0, 12, 1, hud.canvas.width - hud.canvas.textWidth(s, 0, false));
                        y += hud.canvas.smallFontHeight + 10;
                        hud.canvas.drawText(gfx, hud.canvas.getText(34), 0, y, 0, 12, 1, hud.canvas.width - hud.canvas.textWidth(hud.canvas.getText(34), 0, false));
                    }
                    gfx.setClip(0, 0, hud.canvas.width, hud.canvas.height);
                    hud.drawOverlay(gfx);
                }

                if (hud.mode == 4) {
                    gfx.setClip(0, hud.hudHeight, hud.canvas.width, hud.canvas.height - hud.hudHeight);
                    int drawnX;
                    // drawnX is the frame argument for drawCharacter. It starts at 0 while an
                    // obstacle direction is set and 1 otherwise. On screen 50 hitState overrides
                    // it, and phase 3 forces it back to 0.
                    if (hud.grabSlot != -1) drawnX = 0;
                    else drawnX = 1;
                    if (hud.canvas.screen == 50 && hud.hitState > 0) {
                        if (hud.hitState < 3)
                            drawnX = 2;
                        else if (hud.hitState < 5)
                            drawnX = 1;
                        else drawnX = 0;
                    }
                    if (hud.phase == 3) drawnX = 0;

                    // The sway argument follows a triangle wave over 360 steps of bobAngle. Example:
                    // bobAngle 90 gives -3 + 90 / 30 = 0, and bobAngle 200 gives 3 - 20 / 30 = 3. A
                    // non-zero shake replaces both the sway and the vertical argument. The return
                    // value, textW, offsets the aim line, and -100000 suppresses that line.
                    int textW = hud.drawCharacter(gfx, hud.labelX, hud.labelY, (shake != 0 ? shake : ((hud.bobAngle % 360) < 180 ? (-3 + (hud.bobAngle % 180) / 30) : (3 - (hud.bobAngle % 180) / 30))), drawnX, true, 0, (shake != 0 ? shake : (hud.bobOffset / 3 + 2)), -1);
                    gfx.setClip(0, hud.hudHeight, hud.canvas.width, hud.canvas.height - hud.hudHeight);
                    for (byte idx = 0; idx < 9; idx++) {
                        // A raiderX value of -1000000 marks one of the nine obstacle slots as empty.
                        // raiderX supplies the screen x coordinate and raiderY the y
                        // coordinate.
                        if (hud.raiderX[idx] == -1000000) continue;
                        // Without both finish images, each obstacle is drawn as a raiderColor
                        // rectangle of finishW by finishH.
                        if (hud.finishImage == null || hud.finishWideImage == null) {
                            gfx.setColor(hud.raiderColor);
                            gfx.fillRect(hud.raiderX[idx] >> 8, hud.raiderY[idx] >> 8, hud.finishW, hud.finishH);
                        } else {
                            gfx.setClip(hud.raiderX[idx] >> 8, hud.raiderY[idx] >> 8, hud.finishW, hud.finishH);
                            int flick;
                            // Every four frames the wide image is shifted up by one finishH inside
                            // the clip, alternating two frames. finishImage is always drawn over
                            // it at the unshifted position.
                            if ((hud.frameCounter & 7) < 4) flick = 1;
                            else flick = 0;
                            gfx.drawImage(hud.finishWideImage, hud.raiderX[idx] >> 8, (hud.raiderY[idx] >> 8) - flick * hud.finishH, Graphics.TOP | Graphics.LEFT);
                            gfx.drawImage(hud.finishImage, hud.raiderX[idx] >> 8, hud.raiderY[idx] >> 8, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    // Aim line from a point offset from the character towards the current obstacle
                    // direction, drawn only when drawCharacter did not return -100000.
                    if (hud.grabSlot >= 0 && textW != -100000) {
                        int scrollH = hud.reachX;
                        int scrollV = hud.reachY;
                        // For a purely vertical direction, the vertical reach is scaled by 1.5.
                        // For a purely horizontal one, the horizontal reach is. Example: reachY
                        // 20 becomes 30 when raiderVX is 0.
                        if (hud.raiderVX[hud.grabSlot] == 0) scrollV = scrollV * 15 / 10;
                        else if (hud.raiderVY[hud.grabSlot] == 0) scrollH = scrollH * 15 / 10;
                        int dirX;
                        int dirY;
                        // dirX and dirY reduce the obstacle velocity to signs of -1, 0 or 1 for
                        // the line direction.
                        if (hud.raiderVX[hud.grabSlot] > 0) dirX = 1;
                        else if (hud.raiderVX[hud.grabSlot] == 0) dirX = 0;
                        else dirX = -1;
                        if (hud.raiderVY[hud.grabSlot] > 0) dirY = 1;
                        else if (hud.raiderVY[hud.grabSlot] == 0) dirY = 0;
                        else dirY = -1;
                        int px = hud.labelX + 25 + textW;
                        int py = hud.labelY + 41;
                        // The end point moves from the start point against the direction signs, by
                        // (reach + half the tire size) * grabStep / 7. Example: reach 30,
                        // labelW 10 and grabStep 7 move it 35 pixels.
                        int x = (px - (scrollH + (hud.labelW >> 1)) * hud.grabStep / 7 * dirX);
                        int y = (py - (scrollV + (hud.labelH >> 1)) * hud.grabStep / 7 * dirY);
                        // When grabbed, a finish marker of finishW by finishH is centred on the
                        // end of the aim line.
                        if (hud.grabbed) {
                            int ix = x - (hud.finishW >> 1);
                            int iy = y - (hud.finishH >> 1);
                            if (hud.finishImage != null && hud.finishWideImage != null) {
                                gfx.setClip(ix, iy, hud.finishW, hud.finishH);
                                gfx.drawImage(hud.finishWideImage, ix, iy - hud.finishH, Graphics.TOP | Graphics.LEFT);
                                gfx.drawImage(hud.finishImage, ix, iy, Graphics.TOP | Graphics.LEFT);
                            } else {
                                gfx.setColor(hud.raiderColor);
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
                    gfx.setColor(hud.holeColor);
                    // Each hole is drawn as 1-pixel rows every 2 pixels. In the top and bottom
                    // fifth the rows are inset by xo on each side, which rounds the ends. Example:
                    // slotHeight 30 (fifth 6) gives y 0 → xo 12, y 4 → xo 4, and y 26 → xo (-30
                    // + 6 + 26) * 2 = 4.
                    for (int y = 0; y < hud.slotHeight; y += 2) {
                        int xo = 0;
                        if (y < hud.slotHeight / 5) xo = ((hud.slotHeight / 5 - y) << 1);
                        else if (y > hud.slotHeight - hud.slotHeight / 5) xo = ((-hud.slotHeight + hud.slotHeight / 5 + y) << 1);
                        for (byte idx = 0; idx < 9; idx++)
                            gfx.fillRect(hud.slotPosX[idx] + xo, hud.slotPosY[idx] + y, hud.slotWidth - (xo << 1), 1);
                    }
                    for (byte idx = 0; idx < 9; idx++) {
                        int jump = 0;
                        if (!hud.popVisible[idx]) continue;
                        int show = 1;
                        // On screen 50, popHitTimer counts down. Reaching -1 frees the slot and hides
                        // it this frame. Above 38 the character wiggles ±2 every 4 frames, from 11
                        // to 38 it wiggles ±5 every 2 frames, and at 10 or below it blinks out
                        // every other pair of frames.
                        if (hud.canvas.screen == 50 && hud.popHitTimer[idx] != -1) {
                            hud.popHitTimer[idx]--;
                            if (hud.popHitTimer[idx] == -1) {
                                hud.popVisible[idx] = false;
                                show = 0;
                            }
                            if (hud.popHitTimer[idx] > 38) {
                                if ((hud.popHitTimer[idx] & 7) < 4) jump = -2;
                                else jump = 2;
                            } else if (hud.popHitTimer[idx] > 10) {
                                if ((hud.popHitTimer[idx] & 3) < 2) jump = -5;
                                else jump = 5;
                            } else if ((hud.popHitTimer[idx] & 3) < 2) {
                                show = 0;
                            }
                        }
                        // The clip spans from one spacing above the hole down to its bottom edge
                        // minus the lower fifth, so a character rising out of the hole is cut off
                        // at the rim.
                        gfx.setClip(hud.slotPosX[idx], hud.slotPosY[idx] - hud.slotHeight, hud.slotWidth, (hud.slotHeight << 1) - (hud.slotHeight / 5));
                        // The frame argument is 0 while the slot is still counting down, and
                        // otherwise 1 when wave is 0 and 2 when it is not.
                        if (show != 0)
                            hud.drawCharacter(gfx, hud.slotPosX[idx] + ((hud.slotWidth - hud.carFrameW) >> 1), hud.slotPosY[idx] + hud.slotHeight - hud.popHeight[idx], jump, (hud.popHitTimer[idx] != -1 ? 0 : (hud.wave == 0 ? 1 : 2)), true, 0, -(hud.popSpeed[idx] / 3), hud.slotPosY[idx] + hud.slotHeight - hud.slotHeight / 5);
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
                    int rowStep = (hud.barX + hud.barWidth + 2);
                    int digitHeight = hud.digitHeight;
                    int rowY;
                    for (int r = hud.rowCount - 1; r >= 0; r--) {
                        rowY = rowTop + (hud.rowHeight[r] >> 1) - (digitHeight >> 1);
                        int bw;
                        // States 3 and 4 animate. Two lines at x -4 and -7 extend with the ramp
                        // width bw, and the bar fills from the bottom by rowTime: red for state
                        // 3, green for state 4. Otherwise the whole bar is one color, neutral for
                        // 0, green for 1 and red for 2. Any other state keeps the previous color.
                        if (hud.rowState[r] == 3 || hud.rowState[r] == 4) {
                            // bw ramps from -digitWidth up to rowStep over the first quarter of
                            // digitHeight in rowTime, and back down over the last quarter before
                            // rowHeight. In between it stays at rowStep + 6.
                            if (hud.rowTime < digitHeight >> 2)
                                bw = -hud.digitWidth + (hud.digitWidth + rowStep) * hud.rowTime / (digitHeight >> 2);
                            else if (hud.rowTime > hud.rowHeight[r] - (digitHeight >> 2))
                                bw = -hud.digitWidth + (hud.digitWidth + rowStep) * (hud.rowHeight[r] - hud.rowTime) / (digitHeight >> 2);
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
                            gfx.setColor(hud.lightGrayColor);
                            // The unfilled top part is rowHeight - rowTime tall, and the colored
                            // part below it fills the remaining rowTime pixels.
                            gfx.fillRect(hud.barX, rowTop, hud.barWidth, hud.rowHeight[r] - hud.rowTime);
                            if (hud.rowState[r] == 3) gfx.setColor(hud.redColor);
                            else gfx.setColor(hud.greenColor);
                            gfx.fillRect(hud.barX, rowTop + hud.rowHeight[r] - hud.rowTime, hud.barWidth, hud.rowTime);
                        } else {
                            if (hud.rowState[r] == 0) gfx.setColor(hud.lightGrayColor);
                            else if (hud.rowState[r] == 1) gfx.setColor(hud.greenColor);
                            else if (hud.rowState[r] == 2) gfx.setColor(hud.redColor);
                            gfx.fillRect(hud.barX, rowTop, hud.barWidth, hud.rowHeight[r]);
                        }
                        gfx.setColor(hud.grayColor);
                        gfx.drawRect(hud.barX, rowTop, hud.barWidth - 1, hud.rowHeight[r] - 1);
                        hud.drawDigit(gfx, hud.rowKey[r], rowStep, rowY);
                        gfx.setClip(0, 0, hud.canvas.width, hud.canvas.height);
                        rowTop += hud.rowHeight[r] + 2;
                    }
                    if (hud.bonusImage != null) {
                        // The bonus character sits in the lower-right corner, centred over the car
                        // image width and lifted by 13 units of carImage height / 32 plus 4
                        // pixels.
                        int bx = hud.canvas.width - hud.bonusImage.getWidth() - 1 + ((hud.bonusImage.getWidth() - hud.carImage.getWidth()) >> 1);
                        int by = hud.canvas.height - hud.bonusImage.getHeight() - (hud.carImage.getHeight() >> 5) * 13 - 4;
                        int tickStep;
                        int tickSpeed;
                        // During the lane shake, bobAngle advances 36 per frame with the bob scaled
                        // by >> 5. Otherwise it advances 4 per frame with >> 6. bobAngle only
                        // advances in phase 0, but bobOffset is recomputed every frame on screen
                        // 50.
                        if (hud.shakeTimer > 0) {
                            tickStep = 5;
                            tickSpeed = 36;
                        } else {
                            tickStep = 6;
                            tickSpeed = 4;
                        }
                        if (hud.canvas.screen == 50) {
                            if (hud.phase == 0)
                                hud.bobAngle += tickSpeed;
                            hud.bobOffset = sin(hud.bobAngle) >> tickStep;
                            by += hud.bobOffset;
                        }
                        int drawFlag;
                        drawFlag = 1;
                        // The bubble appears, and the character frame switches to 0, when the
                        // current row is animating in state 3 or row 0 is still in state 0.
                        // noteIndex must be below rowCount before rowState or rowKey is indexed.
                        if (hud.noteIndex < hud.rowCount && (hud.rowState[hud.noteIndex] == 3 || hud.rowState[0] == 0)) {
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
                            gfx.drawImage(hud.shadowImage, startX, startY, Graphics.TOP | Graphics.LEFT);
                            gfx.setClip(startX, startY + (cell << 1), cell, cell << 1);
                            gfx.drawImage(hud.shadowImage, startX, startY + cell, Graphics.TOP | Graphics.LEFT);
                            int endX;
                            endX = startX + (slots + 1) * cell;
                            gfx.setClip(endX, startY, cell, cell << 1);
                            gfx.drawImage(hud.shadowImage, endX - (cell << 1), startY, Graphics.TOP | Graphics.LEFT);
                            gfx.setClip(endX, startY + (cell << 1), cell, cell << 1);
                            gfx.drawImage(hud.shadowImage, endX - (cell << 1), startY + cell, Graphics.TOP | Graphics.LEFT);
                            int midX;
                            midX = endX - slots * cell;
                            for (byte idx = 0; idx < slots; idx++) {
                                gfx.setClip(midX + idx * cell, startY, cell, cell << 1);
                                gfx.drawImage(hud.shadowImage, midX + idx * cell - cell, startY, Graphics.TOP | Graphics.LEFT);
                                gfx.setClip(midX + idx * cell, startY + (cell << 1), cell, cell << 1);
                                gfx.drawImage(hud.shadowImage, midX + idx * cell - cell, startY + cell, Graphics.TOP | Graphics.LEFT);
                            }
                            // Tail piece under the bubble, clipped one cell left of bx from the
                            // fourth cell row of the bubble.
                            gfx.setClip(bx - cell, startY + (cell << 2), cell, cell);
                            gfx.drawImage(hud.shadowImage, bx - (cell << 1), startY + cell, Graphics.TOP | Graphics.LEFT);
                            int textY = startY + cell;
                            // Two text lines, "DING-DING!" and the current row's rowKey value
                            // followed by "!", each centred in the slots * cell wide middle of the
                            // bubble.
                            hud.canvas.drawText(gfx, "DING-DING!", midX, textY + (cell - hud.canvas.largeFontHeight >> 1), -1, 0, 1, slots * cell - textW);
                            hud.canvas.drawText(gfx, String.valueOf(hud.rowKey[hud.noteIndex]) + "!", midX, textY + cell + (cell - hud.canvas.largeFontHeight >> 1), -1, 0, 1, slots * cell - hud.canvas.textWidth(String.valueOf(hud.rowKey[hud.noteIndex]) + "!", -1, true));
                        }
                        gfx.setClip(0, 0, hud.canvas.width, hud.canvas.height);
                        // While shakeTimer is positive the character sways by up to ±6, and the
                        // vertical argument follows bobOffset.
                        hud.drawCharacter(gfx, bx, by, (hud.shakeTimer > 0 ? ((hud.bobAngle % 360) < 180 ? (-6 + (hud.bobAngle % 180) / 15) : (6 - (hud.bobAngle % 180) / 15)) : 0), drawFlag, true, 0, -(hud.bobOffset >> 1) + 3, -1);
                    }
                    gfx.setClip(0, 0, hud.canvas.width, hud.canvas.height);
                    hud.drawOverlay(gfx);
                }

                if (hud.mode == 0) {
                    for (byte idx = 0; idx < hud.slotTotal; idx++) {
                        if (!hud.boxLinked[idx]) continue;
                        // The link line being revealed is clipped to (15 - spawnTimer) / 10 of its
                        // length, so it grows over the first frames. Example: spawnTimer 10 shows
                        // half of it, and 5 or less shows all of it.
                        if (hud.pickedIndex == idx) {
                            gfx.setClip(hud.leftBoxX[idx] + hud.boxWidth, 0, (hud.rightBoxX[idx] - hud.leftBoxX[idx] - hud.boxWidth) * (15 - hud.spawnTimer) / 10, hud.canvas.height);
                            // While spawnTimer is above 1 the line is grey with tone 255 /
                            // (spawnTimer >> 1). Example: 10 gives 51, and 2 or 3 gives 255. The >
                            // 1 check keeps the divisor from being zero.
                            if (hud.spawnTimer > 1) {
                                int tone = 255 / (hud.spawnTimer >> 1);
                                gfx.setColor((tone << 16) + (tone << 8) + tone);
                            } else gfx.setColor(hud.palette[idx]);
                        } else gfx.setColor(hud.palette[idx]);
                        gfx.drawLine(hud.leftBoxX[idx] + hud.boxWidth, hud.leftBoxY[idx] + (hud.boxHeight >> 1), hud.rightBoxX[idx], hud.rightBoxY[idx] + (hud.boxHeight >> 1));
                        if (hud.pickedIndex == idx) {
                            if (hud.canvas.screen == 50)
                                hud.spawnTimer--;
                            // pickedIndex is cleared when the countdown ends, which also lets
                            // the target marker below start blinking.
                            if (hud.spawnTimer == 0) hud.pickedIndex = -1;
                            gfx.setClip(0, 0, hud.canvas.width, hud.canvas.height);
                        }
                    }
                    // The endpoint boxes and digits are drawn after all link lines, so the boxes
                    // cover the line ends.
                    for (byte idx = 0; idx < hud.slotTotal; idx++) {
                        gfx.setColor(hud.palette[idx]);
                        gfx.fillRect(hud.leftBoxX[idx], hud.leftBoxY[idx], hud.boxWidth, hud.boxHeight);
                        gfx.fillRect(hud.rightBoxX[idx], hud.rightBoxY[idx], hud.boxWidth, hud.boxHeight);
                        gfx.setColor(0x000000);
                        gfx.drawRect(hud.leftBoxX[idx], hud.leftBoxY[idx], hud.boxWidth - 1, hud.boxHeight - 1);
                        gfx.drawRect(hud.rightBoxX[idx], hud.rightBoxY[idx], hud.boxWidth - 1, hud.boxHeight - 1);
                        hud.drawDigit(gfx, idx, hud.rightBoxX[idx] + hud.boxWidth + 1, hud.rightBoxY[idx] + (hud.boxHeight - hud.digitHeight >> 1));
                        gfx.setClip(0, 0, hud.canvas.width, hud.canvas.height);
                        if (idx == hud.targetSlot && hud.pickedIndex == -1) {
                            int blinkT;
                            // The target box blinks on an 8-frame cycle: a dark grey outline for 6
                            // frames, plus a white outer outline for the first 3.
                            if ((blinkT = hud.frameCounter % 8) < 6) {
                                gfx.setColor(0x404040);
                                gfx.drawRect(hud.leftBoxX[idx] - 1, hud.leftBoxY[idx] - 1, hud.boxWidth + 1, hud.boxHeight + 1);
                            }
                            if (blinkT < 3) {
                                gfx.setColor(0xffffff);
                                gfx.drawRect(hud.leftBoxX[idx] - 2, hud.leftBoxY[idx] - 2, hud.boxWidth + 3, hud.boxHeight + 3);
                            }
                        }
                    }
                    hud.drawOverlay(gfx);
                }

                if (hud.mode == 3) {
                    // Mode 3 draws the character at a fixed frame with flag images at every track
                    // point, all in 8-bit fixed point.
                    hud.drawCharacter(gfx, hud.runnerX >> 8, hud.runnerY >> 8, 0, 1, false, 0, 0, -1);
                    gfx.setClip(0, 0, hud.canvas.width, hud.canvas.height);
                    for (byte idx = 0; idx < hud.obstacleCount; idx++)
                        gfx.drawImage(hud.repairImage, hud.obstacleX[idx] >> 8, hud.obstacleY[idx] >> 8, Graphics.TOP | Graphics.LEFT);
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
            if (hintText.length() != 0) {
                drawText(graphics, hintText, 0, contentBottom, -1, 4, 1, width - textWidth(hintText, -1, true));

                if (infoIcon != -1) {
                    int halfW = infoImage.getWidth() >> 1;
                    int spriteH = infoImage.getHeight();
                    int spriteX = (width - halfW) >> 1;
                    int spriteY = contentBottom - panel.bottomMargin - spriteH;
                    graphics.setClip(spriteX, spriteY, halfW, spriteH);
                    graphics.drawImage(infoImage, spriteX - infoIcon * halfW, spriteY, Graphics.TOP | Graphics.LEFT);
                }
            }
        } else if (screen == 62) {
            // The header combines two texts, picked by whether menuMode is 8.
            String s = (menuMode == 8) ? getText(140) + " " + getText(147)
                    : getText(143) + " " + getText(146);

            // When success, drawParticles runs first, under the header and panel.
            if (success)
                drawParticles(graphics, 2);
            drawHeader(graphics, s);
            drawFrame(graphics);

            // the hint, its icon and the panel appear one after another
            stateTimer++;
            // The steps fall at stateTimer 8, 15 and 22. A missing icon jumps the counter to 14,
            // and a missing hint jumps it to 21, so later parts don't wait for steps that draw
            // nothing.
            if (hintText.length() != 0) {
                if (stateTimer > 7) {
                    if (infoIcon != -1) {
                        int halfW = infoImage.getWidth() >> 1;
                        int spriteH = infoImage.getHeight();
                        int spriteX = (width - halfW) >> 1;
                        int spriteY = contentBottom - panel.bottomMargin - spriteH;
                        graphics.setClip(spriteX, spriteY, halfW, spriteH);
                        graphics.drawImage(infoImage, spriteX - infoIcon * halfW, spriteY, Graphics.TOP | Graphics.LEFT);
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
                // until lines.length is reached.
                if ((stateTimer & 7) == 0 && panel.visibleLines < panel.lines.length)
                    panel.visibleLines++;
            }
        } else if (screen == 61) {
            drawHeader(graphics, getText(140) + " " + getText(146));
            drawFrame(graphics);
            panel.paint(graphics);
        } else if (screen == 19) {
            drawHeader(graphics, getText(6));
            drawMenu(graphics);
        } else if (screen != 1 && screen != 64) {
            if (screen == 2) {
                drawHeader(graphics, "");
                drawMenu(graphics);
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
                int logoHeight = logoImage != null ? logoImage.getHeight() : 0;
                // logoTop centres the logo in the screen minus one eighth of its height.
                int logoTop = height - logoHeight - (height >> 3) >> 1;
                if (remaining == 0 && puzzleImage != null) {
                    graphics.drawImage(puzzleImage, width - puzzleImage.getWidth() >> 1, logoTop + logoHeight + 10, Graphics.TOP | Graphics.LEFT);
                }
                int spare = 0;
                // the logo slides in from above while the countdown runs
                int logoY = logoTop - (logoTop + logoHeight) * remaining / 50;
                if (logoImage != null) {
                    graphics.drawImage(logoImage, width - logoImage.getWidth() >> 1, logoY, Graphics.TOP | Graphics.LEFT);
                }
                // Returning here also skips the bottom bar for this frame.
                if (cursorImage == null)
                    return;
                if (remaining < 4) {
                    for (int n = 0; n < 4; n++)
                        graphics.drawImage(cursorImage, particleX[n], particleY[n], Graphics.TOP | Graphics.LEFT);
                }
            } else if (screen == 6) {
                drawHeader(graphics, "");
                panel.paint(graphics);
            } else if (screen == 5) {
                graphics.setClip(0, 0, width, height);
                if (titleImage != null) {
                    titleImage.getWidth();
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
                    graphics.drawImage(logoImage, logoX, logoTop + random(logoTop / 5 + 1) - logoTop / 10, Graphics.TOP | Graphics.LEFT);
                }
                // When neither image is present, a fixed title string is centred vertically
                // instead.
                if (titleImage == null && logoImage == null) {
                    drawText(graphics, "CRAZY FROG RACER", 0, height - smallFontHeight >> 1, 0, 12, 1, width - textWidth("CRAZY FROG RACER", 0, false));
                }
                // The mask 0x15 keeps bits 0, 2 and 4. The result is below 8 exactly when bit 4 is
                // clear, so the prompt shows for 16 frames and hides for 16.
                if ((animTick & 0x15) < 8) {
                    drawText(graphics, getText(34), 0, height - largeFontHeight - 2, -1, 0, 1, width - textWidth(getText(34), -1, true));
                }
            } else if (screen == 8) {
                drawHeader(graphics, "");
                graphics.setClip(0, 0, width, height);
                drawMenu(graphics);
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
                    drawText(graphics, getText(59), barX, barY + (indentX - smallFontHeight >> 1), 0, 8, 0, 0);
                    int tx = barX + textWidth(getText(59), 0, false);
                    drawText(graphics, " " + String.valueOf(percentValue) + "% ", tx, barY + (indentX - smallFontHeight >> 1), 0, 12, 0, 0);
                    drawBar(graphics, tx + textWidth(" 100% ", 0, false), barY, 100, percentValue, barBlocks);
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
                    int iconY = counterRowY + 2;
                    int countY = counterRowY + 4 + (puzzleImage.getHeight() >> 2);
                    graphics.setClip(cpad + (cstep - puzzleImage.getWidth() >> 1), iconY, puzzleImage.getWidth(), puzzleImage.getHeight() >> 2);
                    graphics.drawImage(puzzleImage, cpad + (cstep - puzzleImage.getWidth() >> 1), iconY, Graphics.TOP | Graphics.LEFT);
                    drawText(graphics, String.valueOf(budget), cpad, countY, 0, 8, 1, cstep - textWidth(String.valueOf(budget), 0, false));
                    cpad += cstep;
                    graphics.setClip(cpad + (cstep - puzzleImage.getWidth() >> 1), iconY, puzzleImage.getWidth(), puzzleImage.getHeight() >> 2);
                    graphics.drawImage(puzzleImage, cpad + (cstep - puzzleImage.getWidth() >> 1), iconY - (puzzleImage.getHeight() >> 2), Graphics.TOP | Graphics.LEFT);
                    drawText(graphics, String.valueOf(countA), cpad, countY, 0, 8, 1, cstep - textWidth(String.valueOf(countA), 0, false));
                    cpad += cstep;
                    graphics.setClip(cpad + (cstep - puzzleImage.getWidth() >> 1), iconY, puzzleImage.getWidth(), puzzleImage.getHeight() >> 2);
                    graphics.drawImage(puzzleImage, cpad + (cstep - puzzleImage.getWidth() >> 1), iconY - (puzzleImage.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
                    drawText(graphics, String.valueOf(countB), cpad, countY, 0, 8, 1, cstep - textWidth(String.valueOf(countB), 0, false));
                    cpad += cstep;
                    graphics.setClip(cpad + (cstep - puzzleImage.getWidth() >> 1), iconY, puzzleImage.getWidth(), puzzleImage.getHeight() >> 2);
                    graphics.drawImage(puzzleImage, cpad + (cstep - puzzleImage.getWidth() >> 1), iconY - (3 * puzzleImage.getHeight() >> 2), Graphics.TOP | Graphics.LEFT);
                    drawText(graphics, String.valueOf(countC), cpad, countY, 0, 8, 1, cstep - textWidth(String.valueOf(countC), 0, false));

                    graphics.setClip(0, 0, width, height);
                    // Rows are cellHeight + 2 apart, starting at cellTop. row indexes
                    // requiredMedals and levelCosts, so firstRow + visibleRows must not pass 30.
                    for (int row = firstRow; row < firstRow + visibleRows; row++) {
                        int cy = cellTop + (cellHeight + 2) * (row - firstRow);
                        int inset = 0;
                        if (row < doneCount)
                            graphics.setColor(doneFillColor);
                        else
                            graphics.setColor(lockedFillColor);
                        graphics.fillRect(cellLeft, cy, cellWidth, cellHeight);
                        // Cells taller than 14 pixels get an extra frame outline. inset counts the
                        // outlines drawn so far, so each next rectangle nests inside the previous
                        // one.
                        if (cellHeight > 14) {
                            graphics.setColor(rowFrameColor);
                            graphics.drawRect(cellLeft, cy, cellWidth - 1, cellHeight - 1);
                            inset++;
                        }
                        // The selected row gets a selectedRowColor outline (doubled when cellHeight is
                        // 28), the arrow image, and a refill for locked rows. Unselected rows get
                        // two outlines in the done or locked colors.
                        if (cursor == row) {
                            graphics.setColor(selectedRowColor);
                            graphics.drawRect(cellLeft + inset, cy + inset, cellWidth - (inset << 1) - 1,
                                    cellHeight - (inset << 1) - 1);
                            inset++;
                            if (cellHeight == 28) {
                                graphics.drawRect(cellLeft + inset, cy + inset, cellWidth - (inset << 1) - 1,
                                        cellHeight - (inset << 1) - 1);
                                inset++;
                            }
                            if (arrowImage != null)
                                graphics.drawImage(arrowImage, cellLeft, cy, Graphics.TOP | Graphics.LEFT);
                            if (row >= doneCount) {
                                graphics.setColor(lockedFillColor);
                                graphics.fillRect(cellLeft + inset, cy + inset, cellWidth - (inset << 1),
                                        cellHeight - (inset << 1));
                            }
                        } else {
                            if (row < doneCount)
                                graphics.setColor(doneOuterColor);
                            else
                                graphics.setColor(lockedOuterColor);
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
                            graphics.drawImage(cursorImage, iconX - (cursorImage.getWidth() << 1) / 3, iconTop, Graphics.TOP | Graphics.LEFT);
                        } else {
                            int medalX = iconX + (cursorImage.getWidth() / 3 - puzzleImage.getWidth() >> 1);
                            int medalY = iconTop + ((cursorImage.getHeight() - (puzzleImage.getHeight() >> 2) >> 1) + 1);
                            if ((lockMaskC & 1 << row) != 0) {
                                graphics.setClip(medalX, medalY, puzzleImage.getWidth(), puzzleImage.getHeight() >> 2);
                                graphics.drawImage(puzzleImage, medalX, medalY - (3 * puzzleImage.getHeight() >> 2), Graphics.TOP | Graphics.LEFT);
                            } else if ((lockMaskB & 1 << row) != 0) {
                                graphics.setClip(medalX, medalY, puzzleImage.getWidth(), puzzleImage.getHeight() >> 2);
                                graphics.drawImage(puzzleImage, medalX, medalY - (puzzleImage.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
                            } else if ((lockMaskA & 1 << row) != 0) {
                                graphics.setClip(medalX, medalY, puzzleImage.getWidth(), puzzleImage.getHeight() >> 2);
                                graphics.drawImage(puzzleImage, medalX, medalY - (puzzleImage.getHeight() >> 2), Graphics.TOP | Graphics.LEFT);
                            }
                        }
                        // The row number starts with 1, so row 0 is labelled "1.".
                        int textY = cy + (cellHeight - smallFontHeight >> 1);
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
                            int baseW = puzzleImage.getWidth() + 1 + textWidth(":" + String.valueOf(levelCosts[row]), 0, false);
                            if ((requiredMedals[row] & 0xff) != 0) {
                                lowW = puzzleImage.getWidth() + 1 + textWidth(":" + String.valueOf(requiredMedals[row] & 0xff), 0, false);
                                gaps = spaceW + 0;
                            }
                            if ((requiredMedals[row] >> 8 & 0xff) != 0) {
                                midW = puzzleImage.getWidth() + 1 + textWidth(":" + String.valueOf(requiredMedals[row] >> 8 & 0xff), 0, false);
                                gaps += spaceW;
                            }
                            if (requiredMedals[row] >> 16 != 0) {
                                highW = puzzleImage.getWidth() + 1 + textWidth(":" + String.valueOf(requiredMedals[row] >> 16), 0, false);
                                gaps += spaceW;
                            }
                            // The requirement group is centred in the cell. Each part after the
                            // first is placed one space after the end of the one before.
                            int partX = cellLeft + (cellWidth - baseW - lowW - midW - highW - gaps >> 1);
                            graphics.setClip(partX, textY, puzzleImage.getWidth(), puzzleImage.getHeight() >> 2);
                            graphics.drawImage(puzzleImage, partX, textY, Graphics.TOP | Graphics.LEFT);
                            drawText(graphics, ":" + String.valueOf(levelCosts[row]), partX + puzzleImage.getWidth() + 1, textY, 0, 12, 0, 0);
                            int nextX = partX + baseW;
                            if (lowW != 0) {
                                int lowX = nextX + spaceW;
                                graphics.setClip(lowX, textY, puzzleImage.getWidth(), puzzleImage.getHeight() >> 2);
                                graphics.drawImage(puzzleImage, lowX, textY - (puzzleImage.getHeight() >> 2), Graphics.TOP | Graphics.LEFT);
                                drawText(graphics, ":" + String.valueOf(requiredMedals[row] & 0xff), lowX + puzzleImage.getWidth() + 1, textY, 0, 12, 0, 0);
                                nextX = lowX + lowW;
                            }
                            if (midW != 0) {
                                int midX = nextX + spaceW;
                                graphics.setClip(midX, textY, puzzleImage.getWidth(), puzzleImage.getHeight() >> 2);
                                graphics.drawImage(puzzleImage, midX, textY - (puzzleImage.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
                                drawText(graphics, ":" + String.valueOf(requiredMedals[row] >> 8 & 0xff), midX + puzzleImage.getWidth() + 1, textY, 0, 12, 0, 0);
                                nextX = midX + midW;
                            }
                            if (highW != 0) {
                                int highX = nextX + spaceW;
                                graphics.setClip(highX, textY, puzzleImage.getWidth(), puzzleImage.getHeight() >> 2);
                                graphics.drawImage(puzzleImage, highX, textY - (3 * puzzleImage.getHeight() >> 2), Graphics.TOP | Graphics.LEFT);
                                drawText(graphics, ":" + String.valueOf(requiredMedals[row] >> 16), highX + puzzleImage.getWidth() + 1, textY, 0, 12, 0, 0);
                            }
                        }
                        graphics.setClip(0, 0, width, height);
                    }
                    graphics.setColor(accentColor);
                    graphics.fillRect(0, contentBottom, width, largeFontHeight + 6);

                    // The "{" and "}" markers blink on a 4-frame phase and only show when there
                    // are rows above or below the visible window.
                    if ((animTick & 7) > 3) {
                        if (firstRow > 0) {
                            drawText(graphics, "{", 0, cellTop - smallFontHeight + 1, 0, 12, 1, width - textWidth("{", 0, false));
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
                    int labelWidth = width - labelX - (cellPad >> 1);
                    graphics.setClip(0, 0, width, height);
                    // The 3D car is drawn through bindTarget, render and releaseTarget. The target
                    // is released before any 2D drawing on the same Graphics.
                    renderer.bindTarget(graphics);
                    renderer.render(scene);
                    renderer.releaseTarget();
                    byte shownCar;
                    // With a saved car and a previous screen other than 64, the saved car is shown
                    // with text 45 and the blinking credits. Otherwise the cursor car is shown
                    // with blinking < and > arrows.
                    if (savedCar != -1 && lastScreen != 64) {
                        shownCar = savedCar;
                        int blockHeight = (largeFontHeight << 1) + 4;
                        int labelY = bottomY + (bottomHeight - blockHeight >> 1);
                        drawText(graphics, getText(45), labelX, labelY, -1, 4, 1, labelWidth - textWidth(getText(45), -1, true));
                        int valueY = labelY + (4 + largeFontHeight);
                        if ((animTick & 7) < 5) {
                            drawText(graphics, String.valueOf(credits), labelX, valueY, -1, 0, 1, labelWidth - textWidth(String.valueOf(credits), -1, true));
                        }
                    } else {
                        shownCar = cursor;
                        if ((animTick & 7) > 3) {
                            int arrowY = infoY + (footerY - smallFontHeight >> 1);
                            drawText(graphics, "<", cellPad, arrowY, 0, 4, 0, 0);
                            drawText(graphics, ">", width - cellPad - textWidth(">", 0, true), arrowY, 0, 4, 0, 0);
                        }
                    }
                    // The four stat bars are indentX plus 3 pixels apart, or plus 1 on screens 160
                    // pixels tall or less. Their labels are texts 41 to 44, drawn at the same
                    // step.
                    int rowStep = indentX + (height > 160 ? 3 : 1);
                    int statY = barY;
                    drawBar(graphics, barX, statY, 6, carArmorStats[shownCar], 6);
                    statY += rowStep;
                    drawBar(graphics, barX, statY, 12, carSpeedStats[shownCar], 6);
                    statY += rowStep;
                    drawBar(graphics, barX, statY, 6, carAccelStats[shownCar], 6);
                    drawBar(graphics, barX, statY + rowStep, 6, carGripStats[shownCar], 6);
                    int labelTop = barY + (indentX - smallFontHeight >> 1);
                    for (byte n = 0; n < 4; n++) {
                        drawText(graphics, getText(n + 41), labelX, labelTop, 0, 8, 0, 0);
                        labelTop += rowStep;
                    }
                    // The car description is text 108 plus the car's text id. Example: car 2 gives
                    // text 111.
                    drawText(graphics, getText(108 + carIds[shownCar]), 0, titleY, -1, 0, 1, width - textWidth(getText(108 + carIds[shownCar]), -1, true));
                    drawFrame(graphics);
                } else if (screen == 10) {
                    drawHeader(graphics, getText(9));
                    drawMenu(graphics);
                } else if (screen == 21) {
                    drawHeader(graphics, getText(22) + " " + getText(9));
                    drawHighScores(graphics, 0);
                } else if (screen == 20) {
                    drawHeader(graphics, getText(21) + " " + getText(9));
                    drawHighScores(graphics, 1);
                } else if (screen == 25) {
                    drawHeader(graphics, "");
                    drawText(graphics, getText(108), 0, height - smallFontHeight >> 1, 0, 8, 1, width - textWidth(getText(108), 0, false));
                } else if (screen == 29) {
                    drawHeader(graphics, getText(100));
                    // The line is centred horizontally using the width of getSegmentName(0, false).
                    // nameReady decides whether the left soft key shows text 3.
                    paintSegments(graphics, 0, width - textWidth(getSegmentName(0, false), charSpacing, segmentLargeFont) >> 1, height >> 1, true, false);
                    if (nameReady)
                        leftText = getText(3);
                    else
                        leftText = "";
                } else if (screen == 30) {
                    drawHeader(graphics, "");
                    if (success)
                        drawParticles(graphics, 2);
                    panel.paint(graphics);
                } else if (screen == 9) {
                    drawHeader(graphics, lastScreen == 8 ? getText(10) : getText(23));
                    drawMenu(graphics);
                } else if (screen == 7) {
                    graphics.setClip(0, 0, width, height);
                }
            } else {
                // Screens 52 and 54 share this grid view and differ only in the header text.
                drawHeader(graphics, screen == 52 ? getText(51) : getText(53));
                graphics.setClip(0, 0, width, height);
                drawFrame(graphics);
                drawText(graphics, getText(59), barX, barY + (indentX - smallFontHeight >> 1), 0, 8, 0, 0);
                int tx = barX + textWidth(getText(59), 0, false);
                drawText(graphics, " " + String.valueOf(percentValue) + "% ", tx, barY + (indentX - smallFontHeight >> 1), 0, 12, 0, 0);
                drawBar(graphics, tx + textWidth(" 100% ", 0, false), barY, 100, percentValue, barBlocks);

                graphics.setClip(0, 0, width, height);
                // When the last row is in view, cellTop is moved down by a quarter cell for this
                // frame. The matching subtraction after the loop restores the field, so both must
                // stay paired.
                if (firstRow + visibleRows >= cellGrid.length)
                    cellTop += cellHeight >> 2;
                // The loop starts one row above the window so that links from a hidden row into
                // the first visible row still get drawn. That row's cells are skipped, and its
                // lines are clipped to start at cellTop.
                for (int row = firstRow - 1; row < firstRow + visibleRows; row++) {
                    if (row >= 0) {
                        // Rows are 1.5 cell heights apart and columns 2 cell widths apart.
                        // Example: cellHeight 20 puts row firstRow + 2 at cellTop + 60.
                        int cellY = cellTop + (cellHeight * 3 * (row - firstRow) >> 1) + (shakeTimer >= 0 ? random(7) - 3 : 0);

                        shakeTimer--;
                        for (byte col = 0; col < 3; col++) {
                            // A value of 40 leaves the slot empty, so it draws neither a box nor
                            // its outgoing links.
                            if (cellGrid[row][col] != 40) {
                                int cellX = cellLeft + (cellWidth * col << 1) + (shakeTimer >= 0 ? random(7) - 3 : 0);
                                int cellId = row * 3 + col;

                                if (row >= firstRow) {
                                    graphics.setColor(frameColor);
                                    graphics.drawRect(cellX, cellY, cellWidth - 1, cellHeight - 1);

                                    // The two inner outlines use focusColor on the lock cell,
                                    // cursorColor on the highlighted cell, and otherwise cellOuterColor
                                    // for the outer one and cellInnerColor for the inner one.
                                    if (cursorCell == cellId)
                                        graphics.setColor(focusColor);
                                    else if (cursor == cellId)
                                        graphics.setColor(cursorColor);
                                    else
                                        graphics.setColor(cellOuterColor);
                                    graphics.drawRect(cellX + 1, cellY + 1, cellWidth - 3, cellHeight - 3);

                                    if (cursorCell == cellId)
                                        graphics.setColor(focusColor);
                                    else if (cursor == cellId)
                                        graphics.setColor(cursorColor);
                                    else
                                        graphics.setColor(cellInnerColor);
                                    graphics.drawRect(cellX + 2, cellY + 2, cellWidth - 5, cellHeight - 5);
                                    graphics.setColor(cellInnerColor);
                                    graphics.drawRect(cellX + 3, cellY + 3, cellWidth - 7, cellHeight - 7);

                                    // The cell is filled with cellOuterColor when done and with
                                    // emptyColor otherwise.
                                    if (cellDone[cellId])
                                        graphics.setColor(cellOuterColor);
                                    else
                                        graphics.setColor(emptyColor);
                                    graphics.fillRect(cellX + 4, cellY + 4, cellWidth - 8, cellHeight - 8);

                                    // The lock cell shows the savedCar icon in its lower-left
                                    // corner. Every other cell gets the centre icon for values of
                                    // 24 or more, and a corner icon: frame 1 when done, frame 2
                                    // when it is neither done nor reachable.
                                    if (cellId == cursorCell) {
                                        int iconX = cellX + 4;
                                        int iconY = cellY + cellHeight - 4 - carIcons[savedCar].getHeight();

                                        graphics.setClip(iconX, iconY, carIcons[savedCar].getWidth(), carIcons[savedCar].getHeight());
                                        graphics.drawImage(carIcons[savedCar], iconX, iconY, Graphics.TOP | Graphics.LEFT);
                                    } else {
                                        if (cellGrid[row][col] >= 24) {
                                            int centerIconX = cellX + (cellWidth - cursorImage.getWidth() / 3 >> 1);
                                            int centerIconY = cellY + (cellHeight - cursorImage.getHeight() >> 1);

                                            graphics.setClip(centerIconX, centerIconY, cursorImage.getWidth() / 3, cursorImage.getHeight());
                                            graphics.drawImage(cursorImage, centerIconX, centerIconY, Graphics.TOP | Graphics.LEFT);
                                        }
                                        int cornerX = cellX + cellWidth - cursorImage.getWidth() / 3 - 1;
                                        int cornerY = cellY + cellHeight - cursorImage.getHeight() - 2;

                                        if (cellDone[cellId]) {
                                            graphics.setClip(cornerX, cornerY, cursorImage.getWidth() / 3, cursorImage.getHeight());
                                            graphics.drawImage(cursorImage, cornerX - cursorImage.getWidth() / 3, cornerY, Graphics.TOP | Graphics.LEFT);
                                        } else {
                                            // a cell is reachable if it is the start cell or linked from the current one
                                            int reachable = cellId == 1 ? 1 : 0;

                                            // A cell counts as reachable when some link goes from
                                            // cursorCell to it. Cell 1 counts as reachable even
                                            // without one.
                                            for (byte link = 0; link < linkTo.length; link++)
                                                if (linkTo[link] == cellId && linkFrom[link] == cursorCell)
                                                    reachable = 1;

                                            if (reachable == 0) {
                                                graphics.setClip(cornerX, cornerY, cursorImage.getWidth() / 3, cursorImage.getHeight());
                                                graphics.drawImage(cursorImage, cornerX - (cursorImage.getWidth() << 1) / 3, cornerY, Graphics.TOP | Graphics.LEFT);
                                            }
                                        }
                                    }

                                    graphics.setClip(0, 0, width, height);
                                }

                                // arrows from this cell to every cell it unlocks
                                for (byte link = 0; link < linkFrom.length; link++) {
                                    // Each link from this cell becomes an arrow to its target,
                                    // whose row and column come from target id / 3 and id % 3.
                                    // There are three cases: same column (vertical, from the
                                    // bottom edge to just above the target row), same row
                                    // (horizontal, between facing edges), and diagonal.
                                    if (linkFrom[link] == cellId) {
                                        int targetCol = linkTo[link] % 3;
                                        int targetRow = linkTo[link] / 3;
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
                                        } else if (row - targetRow == 0) {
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
                                        // row 2, the height is cellHeight / 2, exactly the gap
                                        // between rows.
                                        if (targetRow >= firstRow + visibleRows) {
                                            graphics.setClip(0, startY, width,
                                                    (visibleRows + firstRow - 1 - row) * (3 * cellHeight >> 1) + (cellHeight >> 1));
                                        }
                                        if (row < firstRow)
                                            graphics.setClip(0, cellTop, width, height - cellTop);

                                        // Black parallel lines go one pixel either side (two for
                                        // diagonals) and the colored line goes in the middle:
                                        // green when the source cell is done, red otherwise. The
                                        // head is drawn in black last.
                                        graphics.setColor(0x000000);
                                        graphics.drawLine(headX1, headY1, headX2, headY2);

                                        if (row - targetRow == 0) {
                                            graphics.drawLine(startX, startY - 1, endX, endY - 1);
                                            graphics.drawLine(startX, startY + 1, endX, endY + 1);
                                        } else if (col - targetCol == 0) {
                                            graphics.drawLine(startX - 1, startY, endX - 1, endY);
                                            graphics.drawLine(startX + 1, startY, endX + 1, endY);
                                        } else {
                                            graphics.drawLine(startX - 2, startY, endX - 2, endY);
                                            graphics.drawLine(startX + 2, startY, endX + 2, endY);
                                        }

                                        if (cellDone[cellId])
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
                graphics.fillRect(0, contentBottom, width, largeFontHeight + 6);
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
                graphics.drawImage(logoImage, width - logoImage.getWidth() >> 1, logoTop, Graphics.TOP | Graphics.LEFT);
                barTop = logoTop + (logoHeight + 10);
                graphics.setColor(5745893);
                graphics.fillRect(margin, barTop, width - (margin << 1), 10);
                graphics.setColor(4473924);
            } else {
                barTop = height - 10 >> 1;
                steps = 7;
                graphics.setColor(stripColor);
                graphics.fillRect(0, barTop - 15, width, 40);
                graphics.setColor(stripBorderColor);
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

        if (showLabels) {
            // The bar's background and its 1-pixel top border are only painted while
            // barFilled is set. Otherwise the labels are drawn straight over the screen.
            if (barFilled) {
                graphics.setClip(0, 0, width, height);
                graphics.setColor(stripColor);
                graphics.fillRect(0, height - bottomBarHeight, width, bottomBarHeight);
                graphics.setColor(stripBorderColor);
                graphics.fillRect(0, height - bottomBarHeight - 1, width, 1);
            }

            // The labels are centred vertically in the bottomBarHeight strip at the bottom of the
            // screen.
            int ly = height - bottomBarHeight + ((bottomBarHeight - smallFontHeight) >> 1);

            // A non-empty titleText replaces both side labels and is centred horizontally.
            // Otherwise leftText is drawn at x 4 and rightText is given x -4 and the remaining
            // width, each only when non-empty.
            if (titleText == "") {
                if (leftText != "")
                    drawText(graphics, leftText, 4, ly, 0, 16, 0, 0);

                if (rightText != "")
                    drawText(graphics, rightText, -4, ly, 0, 16, 2, width - textWidth(rightText, 0, false));
            } else
                drawText(graphics, titleText, (width - textWidth(titleText, 0, false)) >> 1, ly, 0, 16, 0, 0);
        }
    }

    /*
     * Implements two widgets on top of GameContext: a scrolling vertical text menu and a character
     * editor driven by a pattern. For the menu, call initMenu once to lay out the rows, then call
     * moveSelection on each tick to take up/down keys and advance the marquee, and drawMenu to draw;
     * setItem changes one row after layout. For the editor, initSegments loads pairs of value and
     * pattern buffers and places the cursors. After that, editSegments applies the arrow keys to the
     * first pair through stepChar and reports whether enough slots are filled, and paintSegments draws
     * the value with a blinking cursor. Both widgets read the inherited key flags and animTick, and
     * they clear the keys they consume.
     */
    private int highlightColor;

    private void initMenu(int x, int y, int width, int height, String[] items, int startYRow,
                          int menuStarterIndex, int maxVisibleRows, int alignment, int fontType,
                          int selectedIndex, int fontColor) {
        displayX = x;
        displayY = y;
        this.viewWidth = width;
        this.viewHeight = height;

        itemCharSpacing = -1;
        itemFont = 0;
        selectedFont = 4;
        itemPadding = 3;
        menuItems = items;
        menuAlignment = 1;
        itemX = null;
        itemWidth = null;
        barWidth = 0;
        // Row pitch is the font line plus itemPadding; two further lines of height are reserved
        // for the scroll hints when the row count is computed below.
        lineSpacing = largeFontHeight;
        rowHeight = lineSpacing + itemPadding;
        marqueeMargin = textWidth("W", itemCharSpacing, itemFont > 4 ? false : true) + 1;
        marqueeDirection = marqueeStep;
        marqueeOffset = 0;
        marqueeTimer = 0;
        this.menuIndex = selectedIndex;
        rowsUsed = 0;
        firstVisibleIndex = 0;
        itemX = new int[menuItems.length];
        itemWidth = new int[menuItems.length];

        // Rows that fit are (height - 2*lineSpacing) / rowHeight. For example, height 100,
        // lineSpacing 10 and rowHeight 13 give 80/13 = 6 rows.
        rowsUsed = this.viewHeight - (lineSpacing << 1);
        rowsUsed /= rowHeight;
        rowsUsed = (rowsUsed >= menuItems.length) ? menuItems.length : rowsUsed;

        // Rather than hide a single item, show them all
        if (rowsUsed + 1 == menuItems.length) {
            rowsUsed = menuItems.length;
        }
        // Vertically center the visible rows
        scrollY = displayY + (this.viewHeight - rowsUsed * rowHeight + itemPadding >> 1);

        for (int i = 0; i < menuItems.length; i++) {
            String item = menuItems[i];
            int ellipsisLen = textWidth("...", itemCharSpacing, itemFont > 4 ? false : true);
            itemWidth[i] = textWidth(item, itemCharSpacing, true);
            // Text as wide as the menu or wider is cut to leave room for "..."; itemWidth keeps
            // the unclipped width so the selected row can scroll it later.
            if (itemWidth[i] >= this.viewWidth) {
                item = clipText(item, 0, itemCharSpacing, itemFont, this.viewWidth - ellipsisLen) + "...";
            }
            if (menuAlignment == 1) {
                itemX[i] = displayX + (this.viewWidth - textWidth(item, itemCharSpacing, true) >> 1);
            } else if (menuAlignment == 2) {
                itemX[i] = displayX + this.viewWidth - textWidth(item, itemCharSpacing, true);
            } else {
                itemX[i] = displayX;
            }
        }

        if (this.menuIndex >= menuItems.length) {
            this.menuIndex = 0;
        }
        // A selection past the first page becomes the top row, but the window is pulled back so
        // the last page stays full. For example, 10 items, 6 rows and selection 7 give
        // firstVisibleIndex 4, showing items 4 to 9.
        if (this.menuIndex >= rowsUsed) {
            firstVisibleIndex = this.menuIndex;
            if (firstVisibleIndex + rowsUsed >= menuItems.length) {
                firstVisibleIndex = menuItems.length - rowsUsed;
            }
        }

        // The frame starts one pixel above the first row and is padded half above and half below;
        // frameTop is the frame top and frameHeight the frame height.
        frameTop = scrollY - 1 - (cellPad >> 1);
        frameHeight = rowsUsed * rowHeight + cellPad;
        // Leave room for the scroll hints when not all items fit
        if (rowsUsed != menuItems.length) {
            frameTop -= lineSpacing >> 1;
            frameHeight += lineSpacing;
        }
    }

    private void setItem(int index, String value) {
        int width = viewWidth;
        // An index past the end is ignored; no lower bound is checked.
        if (index >= menuItems.length) {
            return;
        }

        // Restarting the highlight bars makes the changed row regrow its bars on the next paints.
        barWidth = 0;
        menuItems[index] = value;
        int ellipsisLen = textWidth("...", itemCharSpacing, (itemFont > 4 ? false : true));
        itemWidth[index] = textWidth(value, itemCharSpacing, (itemFont < 8));
        if (itemWidth[index] >= width) {
            value = (clipText(value, 0, itemCharSpacing, itemFont, width - ellipsisLen) + "...");
        }

        if (menuAlignment == 1) {
            itemX[index] = displayX
                    + ((width
                    - textWidth(value, itemCharSpacing, (itemFont < 8))) >> 1);
            return;
        }
        if (menuAlignment == 2) {
            itemX[index] = displayX + width
                    - textWidth(value, itemCharSpacing, (itemFont < 8));
            return;
        }
        itemX[index] = displayX;
    }

    private void moveSelection() {
        int width = viewWidth;
        int visibleRows = rowsUsed;
        // Both the primary and the alternate up/down flags are consumed here, so one press moves
        // the selection by exactly one row.
        if (upPressed || key2Pressed) {
            upPressed = false;
            key2Pressed = false;
            menuIndex--;
            barWidth = 0;
            marqueeTimer = 0;
            marqueeOffset = 0;
            marqueeDirection = marqueeStep;
            // Stepping above the window scrolls it up by one row so the selection stays visible.
            if (menuIndex < firstVisibleIndex) {
                firstVisibleIndex--;
            }
            // At the top the selection is pinned to 0, and the bars are set straight to full size
            // (width/2 + width/16, which is 72 for a width of 128) instead of regrowing.
            if (menuIndex < 0) {
                menuIndex = 0;
                firstVisibleIndex = 0;
                barWidth = ((width >> 1) + (width >> 4));
            }
            if (menuIndex < firstVisibleIndex) {
                menuIndex = firstVisibleIndex;
            }
        } else if (downPressed || key8Pressed) {
            downPressed = false;
            key8Pressed = false;
            menuIndex++;
            barWidth = 0;
            marqueeTimer = 0;
            marqueeOffset = 0;
            marqueeDirection = marqueeStep;
            // Stepping past the last visible row scrolls the window down by one.
            if (menuIndex - firstVisibleIndex >= visibleRows) {
                firstVisibleIndex++;
            }
            // Past the last item, the selection is pinned to it and the window is set to the final
            // page, which keeps firstVisibleIndex + visibleRows equal to the item count.
            if (menuIndex >= menuItems.length) {
                barWidth = ((width >> 1) + (width >> 4));
                menuIndex = menuItems.length - 1;
                firstVisibleIndex = menuItems.length - visibleRows;
            }
            if (menuIndex >= firstVisibleIndex + visibleRows) {
                menuIndex = firstVisibleIndex + visibleRows - 1;
                barWidth = ((width >> 1) + (width >> 4));
            }
        }

        // Scroll a too long selected item back and forth after a delay
        if (itemWidth[menuIndex] > width) {
            // The timer gives a pause of marqueeDelay+1 calls at each end, because a reversal
            // resets it. For example, with itemWidth 150, width 128 and marqueeMargin 9, the
            // offset steps 0, -2, … to -32, passes -31 and reverses, then climbs until it goes
            // above 0.
            if (marqueeTimer++ > marqueeDelay) {
                marqueeOffset -= marqueeDirection;
                if ((marqueeDirection > 0
                        && marqueeOffset < -(itemWidth[menuIndex] - width + marqueeMargin)) || (marqueeDirection < 0 && marqueeOffset > 0)) {
                    marqueeDirection = -marqueeDirection;
                    marqueeTimer = 0;
                }
            }
        }
    }

    private void drawMenu(Graphics g) {
        int visibleRows = rowsUsed;
        drawFrame(g);
        for (int i = 0; i < visibleRows; i++) {
            int itemIndex = firstVisibleIndex + i;
            // Rows are placed at scrollY plus whole row pitches, counted from the window's top row
            // and not from item 0.
            int y = scrollY + (i * rowHeight);
            String item = menuItems[itemIndex];
            int offset = 0;

            if (itemWidth[itemIndex] > viewWidth) {
                // Only the selected over-wide row scrolls, using the marquee offset; other
                // over-wide rows get a static ellipsis.
                if (itemIndex == menuIndex) {
                    offset = fitCharCount(item, marqueeOffset, itemCharSpacing, itemFont);
                    item = clipText(menuItems[itemIndex], marqueeOffset, itemCharSpacing, itemFont, viewWidth - marqueeMargin);
                } else {
                    int ellipsisLen = textWidth("...", itemCharSpacing, (itemFont <= 4));
                    item = (clipText(item, 0, itemCharSpacing, itemFont, viewWidth - ellipsisLen) + "...");
                }
            }

            if (itemIndex == menuIndex) {
                // The clip is widened to the whole screen so the swaying bars are not cut off.
                g.setClip(0, 0, width, height);
                g.setColor(highlightColor);
                // The sine of the tick gives a small sideways sway; it is applied to both bars and
                // taken from their width twice, so each bar stays centred on its own base
                // position.
                int sway = sin(animTick << 4) >> (cellPad < 16 ? 7 : 6);
                g.fillRect(displayX + sway, y - 1, barWidth - (sway << 1), lineSpacing + 4);
                g.fillRect(displayX + viewWidth - barWidth + sway, y - 1, barWidth - (sway << 1), lineSpacing + 4);
                // Grow the highlight bars from both sides
                if (barWidth < (viewWidth >> 1) + (viewWidth >> 4)) {
                    barWidth += (viewWidth >> 4);
                }
                // The selected row passes selectedFont where other rows pass itemFont, so it is drawn
                // differently from the unselected rows.
                drawText(g, item, itemX[itemIndex] + offset, y, itemCharSpacing, selectedFont, 0, 0);
            } else {
                drawText(g, item, itemX[itemIndex], y, itemCharSpacing, itemFont, 0, 0);
            }
        }

        // The up hint appears only when items are hidden above, and it blinks: it is drawn during
        // ticks 4 to 7 of each 8-tick cycle.
        if (firstVisibleIndex > 0 && (animTick & 7) > 3) {
            String hint = "{";
            // This local name hides the inherited canvas width; the menu width is viewWidth.
            int width = textWidth(hint, itemCharSpacing, (itemFont <= 4));
            drawText(g, hint, displayX + ((this.viewWidth - width) >> 1), scrollY - lineSpacing, 0, itemFont, 0, 0);
        }
        // The down hint sits just under the last visible row and blinks in the same phase as the
        // up hint.
        if (firstVisibleIndex + visibleRows < menuItems.length) {
            if ((animTick & 7) > 3) {
                String hint = "}";
                int width = textWidth("{", itemCharSpacing, (itemFont <= 4));
                drawText(g, hint, displayX + ((this.viewWidth - width) >> 1), (scrollY + (visibleRows * rowHeight) - itemPadding), 0, itemFont, 0, 0);
            }
        }
    }

    private void findIndex(int code) {
        // A linear search in which the first equal code wins; when nothing matches, the result
        // falls back to 0.
        for (int i = 0; i < itemCodes.length; i++) {
            if (itemCodes[i] == code) {
                matchIndex = i;
                return;
            }
        }
        matchIndex = 0;
    }

    private void initSegments(String[] values, int initChar, int menuColor, int charPadding, boolean isParsing, boolean circularCheckClamp) {
        segmentFont = 0;
        charSpacing = 1;
        fillRule = 1;
        requireFill = true;
        segmentLargeFont = true;
        blinkCursor = true;

        charBuffers = new StringBuffer[values.length];
        slotCursors = new int[values.length >> 1];

        // The cursor is reset before each buffer is scanned, so the odd (pattern) buffer, scanned
        // second, decides the pair's cursor.
        for (int i = 0; i < values.length; i++) {
            charBuffers[i] = new StringBuffer(values[i]);
            int idx = (i >> 1);
            slotCursors[idx] = 0;
            StringBuffer mc = charBuffers[i];
            int charIndex = slotCursors[idx] - 1;

            // Put the cursor on the first editable character
            while (++charIndex < mc.length()) {
                char c = mc.charAt(charIndex);
                for (int ci = 0; ci < slotKinds.length(); ci++) {
                    if (c == slotKinds.charAt(ci)) {
                        slotCursors[idx] = charIndex;
                        charIndex = mc.length();
                        break;
                    }
                }
                if (charIndex >= mc.length()) {
                    break;
                }
            }
        }
    }

    // Steps a character up or down through the range allowed by its kind; '_' marks an empty slot
    private static char stepChar(char kind, char ch, boolean up, boolean allowEmpty) {

        // up set means stepping up. Going up, a letter-or-digit slot cycles '_', A to Z, 0
        // to 9, then '_' again; going down, it runs the same cycle in reverse. When allowEmpty is
        // false, '_' is skipped at the wrap.
        if (up) {
            if (kind == 'd') {
                if (ch == '_') {
                    ch = '0';
                } else if (++ch > '9') {
                    if (allowEmpty) {
                        ch = '_';
                    } else {
                        ch = '0';
                    }
                }
            } else if (kind == 'c') {
                if (ch == '_') {
                    ch = 'A';
                } else if (++ch > 'Z') {
                    if (allowEmpty) {
                        ch = '_';
                    } else {
                        ch = 'A';
                    }
                }
            } else if (kind == 'l') {
                if (ch == '_') {
                    ch = 'A';
                } else if (ch >= 'A' && ch <= 'Z') {
                    if (++ch > 'Z') {
                        ch = '0';
                    }
                } else if (++ch > '9') {
                    if (allowEmpty) {
                        ch = '_';
                    } else {
                        ch = 'A';
                    }
                }
            }
        } else {
            if (kind == 'd') {
                if (ch == '_') {
                    ch = '9';
                } else if (--ch < '0') {
                    if (allowEmpty) {
                        ch = '_';
                    } else {
                        ch = '9';
                    }
                }
            } else if (kind == 'c') {
                if (ch == '_') {
                    ch = 'Z';
                } else if (--ch < 'A') {
                    if (allowEmpty) {
                        ch = '_';
                    } else {
                        ch = 'Z';
                    }
                }
            } else if (kind == 'l') {
                if (ch == '_') {
                    ch = '9';
                } else if (ch >= 'A' && ch <= 'Z') {
                    if (--ch < 'A') {
                        if (allowEmpty) {
                            ch = '_';
                        } else {
                            ch = '9';
                        }
                    }
                } else if (--ch < '0') {
                    ch = 'Z';
                }
            }
        }

        return ch;
    }

    /**
     * Edits only the first pair: buffer 1 is the pattern and buffer 0 is the value, which must be
     * at least as long wherever the pattern has editable slots.
     */
    private boolean editSegments(int target) {
        StringBuffer pattern = charBuffers[1];
        StringBuffer value = charBuffers[0];
        int cursor = slotCursors[0];
        boolean allowEmpty = true;
        // A slot may only be cleared to '_' if the next editable slot is already empty, so the
        // filled characters stay contiguous. For example, with pattern "dd", value "5_" lets '5'
        // wrap to '_', but value "57" does not.
        if (requireFill) {
            for (int ch = cursor + 1; ch < pattern.length(); ch++) {
                char val = pattern.charAt(ch);
                for (int i = 0; i < slotKinds.length(); i++) {
                    if (val == slotKinds.charAt(i)) {
                        allowEmpty = value.charAt(ch) == '_';
                        ch = pattern.length();
                        break;
                    }
                }
            }
        }
        if (upPressed || downPressed) {
            char p;
            // Only the primary up/down flags are read here. Down steps the character down and up
            // steps it up, and both flags are cleared afterwards.
            if (downPressed) {
                p = stepChar(pattern.charAt(cursor), value.charAt(cursor), false, allowEmpty);
            } else {
                p = stepChar(pattern.charAt(cursor), value.charAt(cursor), true, allowEmpty);
            }
            value.setCharAt(cursor, p);
            downPressed = false;
            upPressed = false;
        }
        if (leftPressed) {
            leftPressed = false;
            // Moves the cursor to the nearest editable slot to its left; if there is none, the
            // cursor stays where it is.
            for (int ch = slotCursors[0]; --ch >= 0;) {
                char val = pattern.charAt(ch);
                for (int i = 0; i < slotKinds.length(); i++) {
                    if (val == slotKinds.charAt(i)) {
                        slotCursors[0] = ch;
                        ch = 0;
                        break;
                    }
                }
                if (ch <= 0) {
                    break;
                }
            }
        }
        if (rightPressed) {
            rightPressed = false;
            for (int ch = slotCursors[0]; ++ch < pattern.length();) {
                char val = pattern.charAt(ch);
                for (int i = 0; i < slotKinds.length(); i++) {
                    if (val == slotKinds.charAt(i)) {
                        // An empty slot must be filled before moving on
                        if (!requireFill || value.charAt(slotCursors[0]) != '_') {
                            slotCursors[0] = ch;
                        }
                        ch = pattern.length();
                        break;
                    }
                }
                if (!(ch < pattern.length())) {
                    break;
                }
            }
        }
        boolean match = false;
        // For n > 0, editable slots are checked in order: an empty one before n filled ones gives
        // false, and reaching n gives true. If there are fewer than n slots, the result falls
        // through as false.
        switch (fillRule) {
            case -2:
                for (int i = 0; i < pattern.length(); i++) {
                    char c = pattern.charAt(i);
                    for (int j = 0; j < slotKinds.length(); j++) {
                        if (c != slotKinds.charAt(j) || value.charAt(i) == '_') {
                        } else {
                            match = true;
                        }
                    }
                }
                break;
            case -1:
                match = true;
                for (int i = 0; i < pattern.length(); i++) {
                    char c = pattern.charAt(i);
                    for (int j = 0; j < slotKinds.length(); j++) {
                        if (c != slotKinds.charAt(j) || value.charAt(i) != '_') {
                        } else {
                            match = false;
                        }
                    }
                }
                break;
            case 0:
                match = true;
                break;
            default:
                int count = 0;
                for (int i = 0; i < pattern.length(); i++) {
                    char c = pattern.charAt(i);
                    for (int j = 0; j < slotKinds.length(); j++) {
                        if (c == slotKinds.charAt(j)) {
                            if (value.charAt(i) == '_') {
                                return false;
                            }
                            count++;
                            if (count >= fillRule) {
                                return true;
                            }
                            break;
                        }
                    }
                }
                break;
        }
        return match;
    }

    private String getSegmentName(int start, boolean dropUnderscore) {
        // Copies the value of pair start up to and including its first '_', then stops at the next
        // non-underscore character. For example, "AB_C" gives "AB_"; with dropUnderscore set, the
        // underscore is left out and the result is "AB".
        String str = charBuffers[start << 1].toString();
        String outStr = "";
        boolean makeStr = true;
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (c != '_' || makeStr == true) {
                if (makeStr == false) {
                    break;
                }

                if (c == '_') {
                    if (dropUnderscore) {
                        break;
                    }
                    makeStr = false;
                }
                outStr = (outStr + c);
            }
        }
        return outStr;
    }

    private void paintSegments(Graphics g, int tType, int startX, int startY, boolean useHint, boolean small) {
        // Only the trimmed value is drawn, so characters after the first empty slot are not shown.
        String name = getSegmentName(0, false);
        int maxLen = name.length();
        for (int i = 0; i < maxLen; i++) {
            String str = ("" + name.charAt(i));

            int charW = textWidth(str, charSpacing, segmentLargeFont);
            // The character under the cursor blinks
            if (!blinkCursor || i != slotCursors[0] || (animTick & 7) < 4) {
                drawText(g, str, startX, startY, charSpacing, segmentFont, 0, 0);
            }
            if (slotCursors[0] == i) {
                String upMark = "{";
                // The markers are centred on the width of the cursor character, which was measured
                // with charSpacing.
                int thisX = startX + ((charW - textWidth(upMark, 0, segmentLargeFont)) >> 1);

                drawText(g, upMark, thisX, (startY - largeFontHeight - 1), 0, segmentFont, 0, 0);
                drawText(g, "}", thisX, (startY + largeFontHeight + 1), 0, segmentFont, 0, 0);
            }
            startX += charW + charSpacing;
        }
    }

    /*
     * Draws pieces of a game screen onto a MIDP Graphics each frame: a ten-row numbered list of names
     * and values that scrolls with arrows, a header bar whose message bounces sideways when it is too
     * wide, an animated row of rating blocks, and a frame tiled from one image around the play area.
     * The methods share animTick for blinking and growth. One-shot scroll flags are cleared as they
     * are used. Each method sets its own clip first, because the others leave narrow clips behind.
     */

    private void drawHighScores(Graphics g, int table) {
        // local variables
        int y = 0;
        int x = 0;
        // position
        int posy = 60 * height / 320;
        // If the scaled top (60/320 of the height) would overlap the header plus one text line,
        // the list starts 4 pixels below them; height 240 gives 45, and with headerHeight 30 and
        // largeFontHeight 20 it becomes 54.
        if(posy<headerHeight+largeFontHeight) posy = headerHeight + largeFontHeight + 4;
        int rowPitch = 4 + smallFontHeight;
        // list bottom
        int listBottom = height-50;
        g.setClip(0, 30, width, height);
        
        // The shift binds looser than the minus, so this centres a 132-pixel column: width 240
        // gives 54.
        x = width - 132 >> 1;
        
        // draw up arrow
        if(scoreScroll > 0) {
            // A pending up request is used once and only while the offset is above zero, so this
            // path never makes the offset negative.
            if(upPressed) {
                upPressed = false;
                scoreScroll--;
            }
            String upArrow = "{";
            drawText(g, upArrow, 0, posy, 0, 20, 1, width - textWidth(upArrow, 0, false));
        }
        y = posy + rowPitch;
        x += 4;
        
        // page up: scroll back by as many rows as fit on screen
        if(scoreScroll > 0 && pageUpPending) {
            pageUpPending = false;
            // Counts the rows that fit between the first row and the list bottom: bottom 270, y 58
            // and pitch 20 give 10 rows to jump back.
            int rows = (listBottom - y) / rowPitch;
            scoreScroll -= rows;
            if(scoreScroll < 0) {
                scoreScroll = 0;
            }
        }
        
        // rows
        int row;
        // The list has at most ten rows, and a zero value marks its end.
        for(row = scoreScroll; row < 10; row++) {
            if(getHighScore(row, table) == 0) {
                // Setting row to 10 makes the later ++row reach 11, so no down arrow is drawn
                // after the last entry.
                row = 10;
                break;
            }
            // num
            String snum = "" + (row+1) + ".";
            drawText(g, snum, x + 10 - textWidth(snum, 1, false), y, 1, 16, 0, 0);

            // highlighted row blinks
            if(highlightIndex == row) {
                // The highlighted name shows only on ticks 0 to 2 of every 8.
                if((animTick & 7) < 3) {
                    drawText(g, getHighScoreName(row, table), x+12, y, 1, 20, 0, 0);
                }
            } else {
                drawText(g, getHighScoreName(row, table), x+12, y, 1, 16, 0, 0);
            }
            // value
            String sval = "" + getHighScore(row, table);
            // The value is right-aligned at the mirror of x, keeping the column centred.
            drawText(g, sval, width-x - textWidth(sval, 1, false), y, 1, 16, 0, 0);
            
            // Drawing stops once the next row would start at or below the bottom, leaving row on
            // the last drawn entry; the ++row below then tests whether another row exists.
            if((y += rowPitch) >= listBottom) {
                break;
            }
        }
        
        // draw down arrow
        if(++row < 10) {
            if(downPressed) {
                downPressed = false;
                // A down request is used only when rows remain below the last one drawn.
                scoreScroll++;
            }
            String downArrow =  "}";
            drawText(g, downArrow, 0, y, 0, 20, 1, width - textWidth(downArrow, 0, false));
        }
        
    }

    public final void drawHeader(Graphics g, String message) {


        g.setClip(0, 0, width, height);
        // bg
        if (screen != 62 && screen != 61 && screen != 19 && screen != 59 || message.length() == 0) {
            // stripColor is used in phase 50, or in phases 19, 59 and 62 when lastScreen is
            // 50; otherwise backgroundColor is used.
            g.setColor((screen != 19 && screen != 59 && screen != 62 || lastScreen != 50) && screen != 50 ? backgroundColor : stripColor);

            int maxX = width;
            int maxY = height;
            g.fillRect(0, 0, maxX, maxY);
            

            // draw logo
            if (titleImage != null) {
                g.drawImage(titleImage, width - titleImage.getWidth() >> 1, 0, Graphics.TOP | Graphics.LEFT);
            }
        }
        // An empty message ends the call after the background step, so no header bar is drawn.
        if (message.length() == 0) {
            return;
        }
            
        // message box background
        int sw = width;
        int sh = headerHeight;
        if (headerImage != null) {
            // The tile width is half the image width; the left half tiles across and the right
            // half is shown at the end.
            int tw = headerImage.getWidth() >> 1;

            // num tiles
            int tiles = (width - 1) / tw;
            // This is the leftover width after whole tiles. With width 240 and tw 32 there are 7
            // tiles and 15 pixels left; the loop draws 6 tiles, then the 15-pixel piece, which
            // puts the end piece at x 207.
            int tilew = width - 1 - (tiles * tw);

            // draw left->right
            int x = 0;
            for (byte t = 1; t < tiles; t++) {
                g.setClip(x, 0, tw, tw);
                g.drawImage(headerImage, x, -1, Graphics.TOP | Graphics.LEFT);
                x += tw;
            }
            if (tilew > 0) {
                g.setClip(x, 0, tilew, tw);
                g.drawImage(headerImage, x, -1, Graphics.TOP | Graphics.LEFT);
                x += tilew;
            }
            // side wall
            g.setClip(x, 0, tw, tw);
            // Drawing at x - tw inside a tw-wide clip shows only the image's right half.
            g.drawImage(headerImage, x - tw, -1, Graphics.TOP | Graphics.LEFT);

            // adjust text width
            if (headerImage.getHeight() == 48) {
                sw -= 47;
            } else {
                sw -= 34;
            }


        } else if (screen == 19 || screen == 59 || screen == 61 || screen == 62) { // plain color
            g.setColor(stripColor);
            if (lastScreen == 50) {
                sh = this.bounds.hudHeight;
            }
            g.fillRect(0, 0, width, sh);
        }

        // pos
        int textWidth = textWidth(message, -1, true);
        // The shift applies after the subtraction, so the message is centred in sw.
        int sx = sw - textWidth >> 1;

        // draw text
        if (sx == 0) {
            sx += 1;
        }
        // scroll if needed
        if (textWidth > sw) {
            // pause before scroll
            if (marqueeTimer++ > marqueeDelay) {
                // move
                marqueeOffset -= marqueeDirection;
                // bounds
                if ((marqueeDirection > 0 && marqueeOffset < -(textWidth - sw + marqueeMargin)) || (marqueeDirection < 0 && marqueeOffset > 0)) {
                    // The text moves one marqueeDirection step per frame once the pause passes
                    // marqueeDelay, and it turns at either end. With text 300 wide, sw 200 and
                    // margin 10, it moves left until below -110, then right until above 0, and
                    // pauses again at each turn.
                    marqueeDirection = -marqueeDirection;
                    marqueeTimer = 0;
                }
            }

            // The start x and the visible part of the text are worked out again from marqueeOffset
            // every frame.
            sx = fitCharCount(message, marqueeOffset, -1, 4);
            message = clipText(message, marqueeOffset, -1, 4, sw - marqueeMargin);
        }

        // The text is centred vertically in the bar one pixel high; with no header image it sits
        // one pixel lower.
        int sy = ((sh - largeFontHeight) >> 1) - 1;
        if (headerImage == null) {
            sy += 1;
        }
        drawText(g, message, sx, sy, -1, 4, 0, 0);
    }

    private void drawBar(Graphics g, int x, int y, int max, int value, int num) {
        // count blocks (meters)
        int w = (num << 3) + (num - 1) + 4;
        int h = 12;
        g.setClip(0, 0, width, height);
        g.setColor(0);
        g.fillRect(x, y, w, h);
        int startX = x;
        int fullWidth = w + (x - 8);
        x += 2;
        y += 2;
        // Integer division truncates: max 100, value 59 and num 5 light 2 blocks.
        value = num * value / max;
        // grow the visible part of the bar once per animation tick
        if (barReveal < fullWidth && lastAnimTick != animTick) {
            lastAnimTick = animTick;
            barReveal += fullWidth / num >> 1;
        }
        for (byte i = 0; i < num; i++) {
            if (barReveal < fullWidth) {
                g.setClip(0, y, width, indentX);
            }
            g.setColor(borderColor);
            g.drawRect(x, y, 8 - 1, 8 - 1);

            if (i < value) {
                if (barReveal < fullWidth) {
                    g.setClip(startX, y, barReveal, indentX);
                }
                g.setColor(litBorderColor);
                g.drawRect(x + 1, y + 1, 8 - 3, 8 - 3);
                g.setColor(fillColor);
                g.fillRect(x + 2, y + 2, 8 - 4, 8 - 4);

            }
            x += 9;
        }
    }

    private void drawFrame(Graphics g) {
        // The inset comes from sin of the tick, shifted by 7 for small cells and by 6 for
        // 16-pixel cells, so the frame size follows animTick.
        int inset = sin(animTick << 4) >> (cellPad < 16 ? 7 : 6);
        int x = ((cellPad - inset) >> 1) - (cellPad == 16 ? 3 : 2);
        int y = ((cellPad - inset) >> 1) + (cellPad == 16 ? -1 : 1);

        int xOff = width + (x << 1);
        int yOff = frameHeight + (y << 1);
        // Counts whole cells across the span and the leftover strip: width 240, x 5 and cellPad 16
        // give xOff 250, 15 cells and tx 10, so after the decrement x2 is 229.
        int w = xOff / cellPad;
        int h = yOff / cellPad;
        int tx = xOff - w * cellPad;
        int ty = yOff - h * cellPad;
        w--;
        h--;
        int gx = -x;
        int x2 = gx + w * cellPad + tx;
        int y1 = -y + frameTop;
        int y2 = y1 + h * cellPad + ty;
        // These phases fill the inside of the frame before any frame image is drawn.
        if (screen == 19 || screen == 61 || screen == 62 || screen == 59) {
            g.setClip(0, 0, width, height);
            g.setColor(backgroundColor);
            g.fillRect(gx + (cellPad >> 1), y1 + (cellPad >> 1), xOff - cellPad, yOff - cellPad);
        }
        // Without a frame image, only that fill is drawn.
        if (menuFrame == null) {
            return;
        }
  
        // corners
        g.setClip(gx, y1, cellPad, cellPad);
        // Each corner clips a single cell and offsets the image so that a different cellPad-sized
        // piece falls inside it.
        g.drawImage(menuFrame, gx, y1, Graphics.TOP | Graphics.LEFT);
        g.setClip(gx, y2, cellPad, cellPad);
        g.drawImage(menuFrame, gx - cellPad, y2 - cellPad, Graphics.TOP | Graphics.LEFT);
        g.setClip(x2, y1, cellPad, cellPad);
        g.drawImage(menuFrame, x2 - (cellPad << 1), y1, Graphics.TOP | Graphics.LEFT);
        g.setClip(x2, y2, cellPad, cellPad);
        g.drawImage(menuFrame, x2 - (cellPad << 1), y2 - cellPad, Graphics.TOP | Graphics.LEFT);
        
        // top and bottom edges
        for (byte r = 1; r < w; r++) {
            gx += cellPad;
            g.setClip(gx, y1, cellPad, cellPad);
            g.drawImage(menuFrame, gx - cellPad, y1, Graphics.TOP | Graphics.LEFT);
            g.setClip(gx, y2, cellPad, cellPad);
            g.drawImage(menuFrame, gx - cellPad, y2, Graphics.TOP | Graphics.LEFT);
        }
        // A leftover strip narrower than a cell closes each edge without overlapping the corner
        // beyond it.
        if (tx > 0) {
            int edgeX = gx + cellPad;
            g.setClip(edgeX, y1, tx, cellPad);
            g.drawImage(menuFrame, edgeX - cellPad, y1, Graphics.TOP | Graphics.LEFT);
            g.setClip(edgeX, y2, tx, cellPad);
            g.drawImage(menuFrame, edgeX - cellPad, y2, Graphics.TOP | Graphics.LEFT);
        }
        // left and right edges
        int left = -x;
        for (byte r = 1; r < h; r++) {
            y1 += cellPad;
            g.setClip(left, y1, cellPad, cellPad);
            g.drawImage(menuFrame, left, y1 - cellPad, Graphics.TOP | Graphics.LEFT);
            g.setClip(x2, y1, cellPad, cellPad);
            g.drawImage(menuFrame, x2, y1 - cellPad, Graphics.TOP | Graphics.LEFT);
        }
        if (ty > 0) {
            int edgeY = y1 + cellPad;
            g.setClip(left, edgeY, cellPad, ty);
            g.drawImage(menuFrame, left, edgeY - cellPad, Graphics.TOP | Graphics.LEFT);
            g.setClip(x2, edgeY, cellPad, ty);
            g.drawImage(menuFrame, x2, edgeY - cellPad, Graphics.TOP | Graphics.LEFT);
        }
        
    }


}
