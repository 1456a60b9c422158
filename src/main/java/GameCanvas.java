/*
 * Runs several menu, dialog and choice-round screens on top of GameContext, plus a small
 * spark-style particle effect. init builds the HTTP helper and two text panels, then enters screen
 * 3; later screens are reached through enterScreen, setPendingScreen and the inherited phase
 * field. resetParticles must run before spawnParticles, updateParticles or drawParticles, because
 * it allocates the six parallel arrays those three share. layoutDialog and buildOptionsMenu both
 * load the frame and header images on first use, lay out their text, set the soft-key labels
 * through setLabels and move phase on. initEntry fills the choice list, answer position and
 * timers, then enters screen 64.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.World;

public final class GameCanvas extends GameContext {

    private boolean started;
    private int frameCounter;
    private int pendingScreen;
    private MidiPlayer[] menuSprites;
    private int animCounter;
    private boolean active;
    private Image smallFontImage;
    private Image backImage;
    private byte[] cellStates;
    private short[] smallFontRowOffset;
    private byte largeFontRowStep;
    private byte spaceWidthSmall;
    private short[] levelShorts;
    public byte fontHeight;
    private Image largeFontImage;
    private Image largeFontImageAlt;
    private byte[] gridCells;
    private short[] gridShorts;
    private byte spaceWidthLarge;
    public byte fontHeight2;
    private String[] texts;
    private String[] labels;
    private int languageIndex;
    private int focusIndex;
    private int[] textKeys;
    private DataReader textTable;
    private Image titleImage;
    private int backgroundColor;
    private int backgroundColor2;
    private int borderColor2;
    private int scrollOffset3;
    public int animTick;
    private int stateTimer;
    private int bottomBarHeight;
    private int boxX;
    private String leftText;
    private String messageBody;
    private String titleText;
    private boolean messageFlag;
    private int highlightIndex;
    private boolean hasFooter;
    private int[] itemCodes;
    private int matchIndex;
    private int menuMode;
    private int lastScreen;
    private Panel panel;
    private int pendingX;
    private int pendingY;
    private int pendingZ;
    private boolean bottomBarVisible;
    private int messageKind;
    private int messageArg;
    private boolean messageConfirm;
    private boolean hasHelp;
    private boolean pendingFlag;
    RaceScreen decoder;
    private int savedScore;
    private String playerName;
    private boolean nameEntered;
    private HttpFetcher httpConnection;
    private int retryCount;
    private String labelB;
    private RaceHud bounds;
    private Panel bodyText;
    private int contentBottom;
    private int headerHeight;
    private int cellWidth;
    private int cellHeight;
    private int visibleRows;
    private int cellLeft;
    private int cellTop;
    private byte firstRow;
    private byte cursorCell;
    private byte cursor;
    private int contentWidth;
    private int contentHeight;
    private int cellPad;
    private int indentX;
    private int barX;
    private int barY;
    private int digitSlots;
    private int barWidth;
    private int barStep;
    private int accentColor;
    private int borderColor;
    private int buttonY;
    private int fillColor;
    private int frameColor;
    private int centerX;
    private int centerY;
    private int emptyColor;
    private int cursorColor;
    private int focusColor;
    private int attemptCount;
    private int frameDelay;
    private int doneOuterColor;
    private int doneInnerColor;
    private int doneFillColor;
    private int fireCooldown;
    private int lockedInnerColor;
    private int blinkTimer;
    private int bonusValue;
    private int percentValue;
    private Image logoImage;
    private Image menuFrame;
    private Image headerImage;
    private Image[] lockIcons;
    private Image infoImage;
    private Image cursorImage;
    private Image puzzleImage;
    private Image arrowImage;
    private byte[] flags;
    private byte itemCode;
    private byte isSpecial;
    private boolean dirty;
    private byte[][] cellGrid;
    private int gridCount;
    private static final byte[][] tileTable = {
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
     * Read in initEntry as cellTypes[cursor / 3][cursor % 3], so a cursor addresses a grid three
     * cells wide; cursor 7 reads row 2, column 1.
     */
    private byte[][] cellTypes;
    private boolean[] cellDone;
    private static final byte[] cellSpans = {1, 4, 4, 4, 3, 5, 7, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 20, 21, 22, 22, 22, 24, 25, 26, 27, 27, 28, 30, 31, 32, 32, 33, 34, 35, 36, 36, 37, 38, 38, 39, 39, 40, 42, 43, 45};
    private static final byte[] cellIcons = {4, 3, 5, 7, 9, 11, 10, 12, 13, 14, 15, 16, 17, 18, 20, 20, 21, 22, 24, 21, 25, 26, 27, 28, 32, 30, 28, 31, 33, 34, 35, 31, 36, 37, 38, 39, 37, 40, 37, 40, 42, 40, 43, 45, 46, 46};
    private static final byte[] cellKinds = {1, 6, 11, 12, 1, 10, 22, 18, 1, 7, 9, 17, 21, 1, 1, 1, 19, 23, 5, 1, 15, 22, 6, 13, 1, 7, 16, 18, 10, 1};
    /**
     * initEntry reads only the top byte (value >> 24) of the entry at the cursor, and only for
     * option 22 with type 2, as codeOffset.
     */
    private static final int[] cellPalette = {262914, 66051, -1, -1, 262914, 17440301, 503778580, 395791, 262914, 663080, -1, -1, -1, 197121, 197121, 197121, -1, -1, 1321020, 197121, -1, 336203540, 131844, -1, 197121, 1978940, -1, 660505, 1977660, 197121};
    /**
     * Each entry packs three byte fields that initEntry reads when menuMode is 53: bits 0-7 give
     * tutorialStep, bits 8-15 the raw wait count and bits 16-23 how many choices to drop. A value
     * of 0x030102 would give step 2, wait 1 and count 3.
     */
    private static final int[] difficultyBits = {260, 5, 262402, 262146, 260, 66050, 196610, 196611, 516, 327940, 196868, 262402, 131073, 260, 197124, 516, 262402, 257, 66051, 260, 515, 515, 4, 196866, 516, 517, 513, 197124, 516, 516};
    private static final int[] requiredMasks = {0, 0, 0, 66048, 131584, 65794, 66051, 66307, 66563, 131844, 132100, 66821, 67077, 67078, 67334, 67335, 67591, 2312, 2313, 2314, 2570, 2571, 2062, 1808, 1554, 1300, 1301, 1047, 538, 29};
    private static final int[] statValues = {0, 0, 0, 5, 5, 10, 15, 20, 25, 25, 25, 25, 25, 30, 30, 30, 30, 30, 30, 30, 35, 35, 35, 35, 40, 40, 40, 40, 60, 100};
    private byte[] levelCounts;
    private int budget;
    private int lockMaskA;
    private int lockMaskB;
    private int lockMaskC;
    private int countA;
    private int countB;
    private int countC;
    private int doneCount;
    private byte pickMode;
    private int headerY;
    private int iconHeight;
    private byte savedCell;
    private byte cellCount;
    private int credits;
    /**
     * Five one-based values; initEntry subtracts 1 from each to build zero-based choices 0 to 4.
     */
    public static final byte[] baseOrder = {1, 2, 3, 4, 5};
    public static final byte[] carStat1 = {11, 12, 10, 9, 8};
    public static final byte[] carStat2 = {6, 4, 6, 5, 3};
    public static final byte[] carStat3 = {4, 5, 5, 4, 4};
    public static final byte[] carStat4 = {4, 3, 3, 4, 6};
    private int bottomY;
    private int infoY;
    private int labelX;
    private int contentY;
    private int contentHeight2;
    private int footerY;
    /**
     * Holds the correct choice's value while initEntry places it, then the position of that choice
     * within itemQuantities.
     */
    private int answerSlot;
    private int[] itemQuantities;
    private int itemId;
    private byte currentOption;
    private int cellIndex;
    private String hintText;
    private int blinkRate;
    private boolean awaitingSubmit;
    private int tutorialStep;
    private int bonusSlot;
    private int hintLeft;
    private int codeOffset;
    private int waitTimer;
    private boolean wrongAnswer;
    /**
     * Parallel arrays indexed by particle slot: animFrom and animTo hold x and y in 8.8 fixed
     * point (pixels times 256), animStart and animEnd the per-frame x and y velocity in the same
     * units, animStep the RGB colour and animTimes the frames left, where 0 marks an idle slot.
     */
    private int[] animFrom;
    private int[] animTo;
    private int particleCount;
    /**
     * Next slot spawnParticles writes; it wraps to 0 at particleCount, so new bursts overwrite the
     * oldest slots whether or not they have expired.
     */
    private int particleIndex;
    private int[] animStep;
    private int[] animStart;
    private int[] animEnd;
    private int[] animTimes;
    private Group[] groups;
    private World world;
    private Graphics3D graphics3D;
    private Camera camera;
    private int originX;
    private int originY;
    private int viewWidth;
    private int viewHeight;
    private int rowsUsed;
    private int menuIndex;
    private int firstVisible;
    private int boardHeight;
    private int rowHeight;
    private int fontStyle;
    private int selectedStyle;
    private int itemStyle;
    private int itemPad;
    private int alignment;
    private int extraSpace;
    private int[] itemWidths;
    private int[] itemX;
    private String[] items;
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
        this.pendingScreen = -1;

        this.httpConnection = new HttpFetcher(this);

        this.bodyText = new Panel(this);
        this.panel = new Panel(this);

        enterScreen(3);
    }

    /**
     * Allocates 200 slots and gives each a lifetime of 0; the -1 positions and velocities are
     * never moved or drawn while the lifetime stays 0. layoutDialog calls this when dirty is set.
     */
    public final void resetParticles() {
        this.particleCount = 200;
        this.animFrom = new int[this.particleCount];
        this.animTo = new int[this.particleCount];
        this.animStep = new int[this.particleCount];
        this.animStart = new int[this.particleCount];
        this.animEnd = new int[this.particleCount];
        this.animTimes = new int[this.particleCount];
        this.particleIndex = 0;
        for (int i = 0; i < this.particleCount; i++) {
            this.animStep[i] = 0;
            this.animTimes[i] = 0;
            this.animFrom[i] = -1;
            this.animTo[i] = -1;
            this.animStart[i] = -1;
            this.animEnd[i] = -1;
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
                this.animStep[this.particleIndex] = RED;
            } else if (n < 128) {
                this.animStep[this.particleIndex] = ORANGE;
            } else if (n < 192) {
                this.animStep[this.particleIndex] = RED_ORANGE;
            } else {
                this.animStep[this.particleIndex] = YELLOW;
            }

            // Start x is jittered by up to 4096 either way, which is 16 pixels; start y sits near
            // -5120, 20 pixels above the top edge, give or take 2 pixels.
            this.animFrom[this.particleIndex] = px + (random(8192) - 4096);
            this.animTo[this.particleIndex] = -5120 + (random(1024) - 512);

            // Horizontal velocity is centred on zero by subtracting half the spread, so with
            // spread 64 the draw minus 32 drifts particles both left and right.
            int s = random(spread) - (spread >> 1);
            this.animStart[this.particleIndex] = s;
            // Vertical speed keeps the sign of speed and has magnitude at least |speed|; e + (e >>
            // 2) then scales it by about 1.25, so speed 256 gives 320 or more, 1.25 pixels a frame
            // or faster.
            int e = random(speed);
            if (speed > 0) {
                e = speed + e;
            } else {
                e = speed - e;
            }
            this.animEnd[this.particleIndex] = (e + (e >> 2));

            // Lifetime is 5 frames plus a random extra.
            this.animTimes[this.particleIndex] = 5 + random(10);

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
            if (this.animTimes[i] > 0) {
                this.animFrom[i] += this.animStart[i];
                this.animTo[i] += this.animEnd[i];
                this.animTimes[i]--;
            }
        }
    }

    private void drawParticles(Graphics g, int particleType) {
        // The clip is reset to the full canvas so an earlier, narrower clip cannot hide particles.
        g.setClip(0, 0, this.width, this.height);
        for (int i = 0; i < this.particleCount; i++) {
            if (this.animTimes[i] > 0) {
                g.setColor(this.animStep[i]);
                // Positions are shifted from 8.8 fixed point back to pixels; each particle is a 2
                // by 2 square.
                g.fillRect(this.animFrom[i] >> 8, this.animTo[i] >> 8, 2, 2);
            }
        }
    }

    /**
     * An argument of -1 means no text for that slot. A title takes priority and clears the left
     * and body texts; when all three are -1 the stored texts stay as they were and messageFlag
     * ends false. The raw ids are kept in pendingX, pendingY and pendingZ.
     */
    private void setLabels(int left, int right, int title, boolean showSplat) {
        this.messageFlag = false;
        this.pendingFlag = showSplat;

        this.pendingX = left;
        this.pendingY = right;
        this.pendingZ = title;

        // The splat flag also decides whether the bottom bar shows.
        this.bottomBarVisible = this.pendingFlag;

        if (title != -1) {
            this.titleText = getText(title);
            this.leftText = "";
            this.messageBody = "";
            this.messageFlag = true;
        } else if (left != -1 || right != -1) {
            this.titleText = "";
            this.messageFlag = true;
            if (left == -1) {
                this.leftText = "";
            } else {
                this.leftText = getText(left);
            }
            if (right == -1) {
                this.messageBody = "";
            } else {
                this.messageBody = getText(right);
            }
        }
    }

    private void layoutDialog() {
        updateValueLabel(true);

        // Images load only on first use and stay cached in fields shared with buildOptionsMenu.
        if (this.menuFrame == null) {
            this.menuFrame = loadImage("MF");
        }

        if (this.headerImage == null) {
            this.headerImage = loadImage("TOP");
        }

        // prevTop reserves room above the text for the item icon strip or one line, prevBottom
        // room for a hint line of fontHeight2; both stay 0 when there is no hint.
        int prevTop = 0;
        int prevBottom = 0;

        // With hint text stateTimer restarts at 0; without it, it is set straight to 21.
        if (this.hintText != "") {
            this.stateTimer = 0;
            prevBottom = this.fontHeight2;

            if (this.blinkRate != -1) {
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
        if (this.wrongAnswer) {
            label = getText(148) + "\\N";
        }

        // menuMode 8 selects text 140, any other mode 143; dirty then appends text 46, otherwise
        // 47.
        label = label + ((this.menuMode == 8) ? getText(140) : getText(143));
        label = label + " " + (this.dirty ? getText(46) : getText(47));

        // Only menuMode 53 with dirty set adds the closing line, built from text 128 and text 30 +
        // pickMode, so pickMode 2 selects text 32.
        if (this.menuMode == 53) {
            if (this.dirty) {
                label = (label + "\\N\\N" + getText(128) + getText(30 + this.pickMode) + "!!");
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
        if (prevTop == 0 && this.hintText != "") {
            prevTop = (this.panel.lineHeight + 0);
        }

        // The measure(true) result serves as a bottom edge and measure(false) as a text height;
        // contentWidth is that edge less the top pad and reserved strips, so 200 with cellPad 8,
        // prevTop 12 and prevBottom 10 gives 170.
        this.contentBottom = (this.panel.measure(true) + 0);

        this.contentWidth = (this.contentBottom - this.cellPad) - prevTop - prevBottom;
        this.contentHeight = (this.panel.measure(false) + prevBottom + prevTop + (this.cellPad << 1));

        // contentBottom is then raised by the hint line and one text line.
        this.contentBottom = (this.contentBottom - (prevBottom + this.panel.lineHeight));

        setLabels(3, -1, -1, false);

        // Particles are prepared only when dirty is set, before the phase changes.
        if (this.dirty) {
            resetParticles();
        }

        // Phase 62 is set and screen 1 is queued when dirty, screen 2 otherwise.
        this.phase = 62;
        setPendingScreen(this.dirty ? 1 : 2);
    }

    /**
     * Prepares one choice round: picks an item id and cell index, sets hint, step and wait values
     * from currentOption or the packed table, builds a shuffled zero-based choice list with the
     * answer at a chosen position, derives the timers and enters screen 64. Type 3 uses random
     * picks; other types read per-type values from settings at offsets 93 and 96.
     */
    private void initEntry(int type) {
        int count;
        int shown;
        int range;
        int step;
        int distance;

        this.itemId = -1;
        if (type != 3) {
            // A stored -1 in settings falls through to a random id below.
            this.itemId = this.settings[type + 93];
        }

        if (this.itemId == -1) {
            this.itemId = random(4);
        }

        this.cellIndex = -1;
        if (type == 3) {
            // Types 0 and 1 take the cell from cellTypes, type 2 from levelCounts, both at cursor.
            this.cellIndex = random(25);
        } else if (type < 2) {
            this.cellIndex = this.cellTypes[this.cursor / 3][this.cursor % 3];
        } else {
            this.cellIndex = this.levelCounts[this.cursor];
        }

        // The shifted value lands in bits 8 and up, above the low byte holding the cell index.
        this.cellIndex += (random(100) / 50) << 8;

        // The RaceScreen is created once and reused by later rounds.
        if (this.decoder == null) {
            this.decoder = new RaceScreen(this);
        }

        // Defaults of step 4, wait 1, no dropped choices and no hint stay for any option the
        // switch does not list.
        this.tutorialStep = 4;
        this.codeOffset = 0;
        this.waitTimer = 1;
        count = 0;
        this.hintLeft = 0;

        switch (this.currentOption) {
            case 5:
                this.hintLeft = 1;
                this.tutorialStep = 1;
                count = 2;
                break;
            case 6:
                this.hintLeft = 2;
                this.waitTimer = 0;
                break;
            case 7:
                this.hintLeft = 3;
                this.tutorialStep = 3;
                count = 2;
                break;
            case 9:
                this.hintLeft = 4;
                this.tutorialStep = 5;
                break;
            case 11:
                this.hintLeft = 5;
                this.tutorialStep = 2;
                count = 3;
                break;
            case 12:
                this.hintLeft = 6;
                this.tutorialStep = 2;
                count = 3;
                break;
            case 13:
                this.hintLeft = 7;
                count = 3;
                break;
            case 15:
                this.hintLeft = 8;
                break;
            case 16:
                this.hintLeft = 9;
                this.tutorialStep = 1;
                count = 4;
                break;
            case 17:
                this.hintLeft = 10;
                this.tutorialStep = 2;
                break;
            case 18:
                this.hintLeft = 11;
                this.tutorialStep = 1;
                count = 2;
                break;
            case 19:
                this.hintLeft = 12;
                count = 3;
                break;
            case 21:
                this.hintLeft = 14;
                this.waitTimer = 0;
                this.tutorialStep = 1;
                break;
            case 22:
                this.hintLeft = 15;
                this.tutorialStep = 3;
                if (type == 2) {
                    this.codeOffset = (this.cellPalette[this.cursor] >> 24);
                } else {
                    this.codeOffset = 25;
                }
                break;
            case 23:
                this.hintLeft = 16;
                this.tutorialStep = 1;
                count = 2;
                break;
            default:
                break;
        }

        // menuMode 53 overrides whatever the switch set, using the packed entry at cursor.
        if (this.menuMode == 53) {
            this.tutorialStep = this.difficultyBits[this.cursor] & 0xFF;
            this.waitTimer = ((this.difficultyBits[this.cursor] >> 8) & 0xFF);
            count = ((this.difficultyBits[this.cursor] >> 16) & 0xFF);
        }

        // shown is 5 minus count but never below 4, so count 0 gives 5 choices and count 1 or more
        // gives 4.
        shown = this.baseOrder.length;
        if (shown < 5) {
            shown = 5;
        }
        shown -= count;
        if (shown < 4) {
            shown = 4;
        }

        this.itemQuantities = new int[this.baseOrder.length];
        for (byte i = 0; i < this.baseOrder.length; i++) {
            this.itemQuantities[i] = this.baseOrder[i] - 1;
        }

        // Shuffle by random swaps; a pick of the same slot twice does not count.
        for (int i2 = 0; i2 < 20; i2++) {
            distance = random(this.itemQuantities.length);
            range = random(this.itemQuantities.length);

            if (distance == range) {
                i2--;
            } else {
                step = this.itemQuantities[distance];
                this.itemQuantities[distance] = this.itemQuantities[range];
                this.itemQuantities[range] = step;
            }
        }

        // When shown differs, the list is cut from the end; any extra slots would be filled with
        // 15.
        if (shown != this.itemQuantities.length) {
            int[] newQuantities = new int[shown];
            int min = shown;

            if (shown > this.itemQuantities.length) {
                int index = this.itemQuantities.length;
                do {
                    newQuantities[index] = 15;
                    index++;
                } while (index < shown);
                min = this.itemQuantities.length;
            }

            for (byte i3 = 0; i3 < min; i3++) {
                newQuantities[i3] = this.itemQuantities[i3];
            }

            this.itemQuantities = newQuantities;
        }

        // The correct value is baseOrder at cellCount for type 3 and at savedCell otherwise, made
        // zero-based.
        this.answerSlot = this.baseOrder[type == 3 ? this.cellCount : this.savedCell] - 1;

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
        if (this.itemQuantities[answerPos] != this.answerSlot) {
            int swapIndex = this.itemQuantities.length - 1;

            for (byte i5 = 0; i5 < this.itemQuantities.length; i5++) {
                if (this.answerSlot == this.itemQuantities[i5]) {
                    swapIndex = i5;
                    break;
                }
            }

            this.itemQuantities[swapIndex] = this.itemQuantities[answerPos];
            this.itemQuantities[answerPos] = this.answerSlot;
        }

        this.answerSlot = answerPos;

        // The bonus base is settings[5] in menuMode 8 and settings[4] otherwise; option 17 then
        // gives 160 + 15 per unit and others 90 + 40, so a stored 2 yields 190 or 170.
        if (this.menuMode == 8) {
            this.bonusSlot = this.settings[5];
        } else {
            this.bonusSlot = this.settings[4];
        }

        if (this.currentOption == 17) {
            this.bonusSlot = (160 + 15 * this.bonusSlot);
        } else {
            this.bonusSlot = (90 + 40 * this.bonusSlot);
        }
        // waitTimer becomes 150 + 96 per unit, so 1 gives 246 and 0 gives 150.
        this.waitTimer = (150 + 96 * this.waitTimer);

        this.awaitingSubmit = false;

        enterScreen(64);
    }

    /**
     * Builds the options list. The count pass repeats the fill conditions below, so both must
     * change together or the array overflows or keeps a null row. itemCodes holds each row's
     * action code and must already be long enough. The first row stores phase as read before phase
     * becomes 19, so it carries the phase active when the menu was built.
     */
    private void buildOptionsMenu() {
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
        if (this.phase != 50) {
            tot++;
        }

        tot++;
        tot++;

        String[] menu = new String[tot];
        int i = 0;

        menu[i] = getText(7);
        this.itemCodes[i++] = this.phase;
        // lastScreen 50 selects text 142 for this row, any other screen 141.
        menu[i] = getText(this.lastScreen == 50 ? 142 : 141);
        this.itemCodes[i++] = 63;

        if (this.menuMode != 8) {
            menu[i] = getText(91);
            this.itemCodes[i++] = 59;
        }

        if (this.phase != 50) {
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
        layout((this.cellPad >> 1), (this.headerHeight + (this.cellPad >> 1)), (this.width - this.cellPad), ((this.height - this.headerHeight) - this.cellPad) - this.bottomBarHeight, menu, 3, -1, 0, 4, 1, 0, 1);
        this.messageFlag = true;

        setLabels(3, 5, -1, false);

        this.phase = 19;
    }

}
