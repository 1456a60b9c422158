/*
 * Switches the canvas to a new screen number and builds that screen's state. enterScreen first
 * marks the canvas not ready. It then drops the images, 3D objects and race HUD and race-screen
 * data of the previous screen and forces garbage collection. Next it loads the requested screen's
 * assets and builds its menu strings, item codes and layout geometry from the persisted settings
 * array. On entry the list screens 52, 53 and 54 fold a finished pick into saved progress when
 * dirty is set, and may show a completion message. Some screens redirect by calling enterScreen
 * again, and ready returns to true only at the end of a pass.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;
import javax.microedition.midlet.MIDlet;

// Screen entry, the per-screen menu setup, and the cell and list layout for the menu screens.
public final class GameCanvas extends GameContext {
    /**
     * Screen 9 uses this to choose its first entry: when false it shows texts 11 and 14 joined,
     * when true it shows the text for the current difficulty.
     */
    private boolean active;
    /**
     * Mirrors settings[3]; screen 6 treats a stored 0 as unset and writes 1 back.
     */
    private int difficulty;
    /**
     * Receives the requested screen number when entry is diverted to screen 7 because the game was
     * paused.
     */
    private int frameCounter;
    /**
     * When true, the next enterScreen call clears it and shows screen 7 instead of the requested
     * screen.
     */
    private boolean paused;
    private byte[] stateBytes;
    private short[] sortKeys;
    public byte fontHeight;
    private short[] sortValues;
    public byte fontHeight2;
    /**
     * Read with a stride of four: labels[languageIndex << 2] is the entry shown for a language, so
     * screen 2 lists indices 0, 4, 8, 12, 16 and 20.
     */
    private String[] labels;
    private int languageIndex;
    private int focusIndex;
    private Image titleImage;
    private int scrollOffset3;
    public int animTick;
    private int stateTimer;
    private int bottomBarHeight;
    private int boxX;
    private String labelC;
    /**
     * -1 means nothing to highlight; otherwise screen 21 starts scrolled to this row and shows its
     * footer.
     */
    private int highlightIndex;
    private boolean hasFooter;
    /**
     * Parallel to the string array each menu screen builds: entry i of the list is tagged with
     * itemCodes[i], and optional entries shift the codes that follow them.
     */
    private int[] itemCodes;
    /**
     * Passed to findIndex and used as the initially selected entry on screens 8 and 9; a
     * completion on screens 52 to 54 sets it so the next menu lands on the newly opened entry.
     */
    private int matchIndex;
    private int menuMode;
    private int lastScreen;
    private Panel panel;
    private int counterValue;
    private boolean hasHelp;
    /**
     * Its models and images are released on every entry except while awaitingSubmit is set or when
     * entering screen 11 or 64.
     */
    RaceScreen decoder;
    private int savedScore;
    private String playerName2;
    /**
     * Set when a name has been entered; entering screen 21 submits the score once and clears it.
     */
    private boolean nameEntered;
    private String labelB;
    /**
     * Created on the first entry to screen 50 and reused afterwards; its arrays are dropped on
     * each screen change unless awaitingSubmit is set.
     */
    private RaceHud bounds;
    private Panel bodyText;
    private int contentBottom;
    private int headerHeight;
    private int cellWidth;
    private int cellHeight;
    private int visibleRows;
    private int listX;
    private int listY;
    /**
     * Index of the first visible row of the scrolling list; the code clamps it so that firstRow +
     * visibleRows stays within the list.
     */
    private byte firstRow;
    /**
     * Cell the player came from; on screens 52 and 54 a cell number is row * 3 + column.
     */
    private byte lastCursor;
    /**
     * Current cell or level index; -1 on screens 52 and 54 means no single next cell was found.
     */
    private byte cursor;
    private int contentWidth;
    private int contentHeight;
    private int cellPad;
    private int indentX;
    private int barX;
    private int barY;
    private int digitSlots;
    private int barWidth;
    private int percentValue;
    private Image logoImage;
    private Image menuFrame;
    private Image headerImage;
    /**
     * One slot per car in carIds, but only the slot at savedCell is loaded, and its size sets the
     * grid cell size.
     */
    private Image[] lockIcons;
    private Image infoImage;
    private Image cursorImage;
    private Image puzzleImage;
    private Image arrowImage;
    /**
     * Filled on screen 52 from the available slots; on screen 54 it is read back from
     * settings[78..91].
     */
    private byte[] slotOrder;
    private byte itemCode;
    private byte isSpecial;
    /**
     * True when the screen is re-entered after a pick that must be folded into progress; screens
     * 52, 53 and 54 consume it once, and it is set again after a completion message.
     */
    private boolean dirty;
    /**
     * Three columns per row, since flat cell i maps to [i / 3][i % 3]; value 40 is excluded from
     * completion and from the per-cell settings.
     */
    private byte[][] cellGrid;
    private int gridId;
    /**
     * For each grid cell whose kind is below 24 this holds one byte of settings[100 + n], taken
     * from the low byte on screen 52 and from the second byte on screen 54.
     */
    private byte[][] cellTypes;
    /**
     * Flat completion flags indexed row * 3 + column, restored from two bit masks, one for each
     * half of the grid.
     */
    private boolean[] cellDone;
    /**
     * One entry per level on screen 53; its length bounds cursor, doneCount and the lock-mask
     * bits, and the entry at cursor selects the text passed to getCellText.
     */
    private static final byte[] cellKinds = {1, 6, 11, 12, 1, 10, 22, 18, 1, 7, 9, 17, 21, 1, 1, 1, 19, 23, 5, 1, 15,
            22, 6, 13, 1, 7, 16, 18, 10, 1};
    // Packed counts per level: bits 16+ for C, bits 8-15 for B, bits 0-7 for A.
    private static final int[] requiredMasks = {0, 0, 0, 66048, 131584, 65794, 66051, 66307, 66563, 131844, 132100,
            66821, 67077, 67078, 67334, 67335, 67591, 2312, 2313, 2314, 2570, 2571, 2062, 1808, 1554, 1300, 1301,
            1047, 538, 29};
    /**
     * Budget cost of passing level i, charged when doneCount advances past i.
     */
    private static final int[] statValues = {0, 0, 0, 5, 5, 10, 15, 20, 25, 25, 25, 25, 25, 30, 30, 30, 30, 30, 30,
            30, 35, 35, 35, 35, 40, 40, 40, 40, 60, 100};
    /**
     * Third byte (bits 16 to 23) of settings[100 + j], one entry per level.
     */
    private byte[] levelCounts;
    /**
     * Loaded from settings[23] and reduced by statValues[doneCount] each time a level is passed.
     */
    private int budget;
    /**
     * Bit i set means level i was earned at grade A; after an update a bit sits in at most one of
     * the three masks, and the highest grade wins.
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
     * Number of levels passed; it can reach cellKinds.length + 1 once the last level is earned at
     * grade A.
     */
    private int doneCount;
    /**
     * Grade of the last pick on screen 53: 1 maps to mask A, 2 to mask B, 3 to mask C; any other
     * value changes nothing.
     */
    private byte pickMode;
    private int contentY;
    private int contentHeight2;
    /**
     * Copy of settings[12]; -1 means none has been chosen.
     */
    private byte savedCell;
    private int credits;
    /**
     * Ids appended to resource names ("PI0" plus an id, "3D_PLAYER" plus an id); the array's
     * length sizes lockIcons and modelGroups.
     */
    public static final byte[] carIds = {1, 2, 3, 4, 5};
    private int footerY;
    private int infoY;
    private int labelX;
    private int bottomY;
    private int bottomHeight;
    private int titleY;
    private int cellCount;
    /**
     * While true, a screen change keeps the race HUD and race-screen data; entering screen 50 or
     * 11 clears it.
     */
    private boolean awaitingSubmit;
    /**
     * These tween arrays survive entry into screen 11 and are dropped on every other screen
     * change; screen 3 allocates only animFrom and animTo, and only when its cursor image loads.
     */
    private int[] animFrom;
    private int[] animTo;
    private int[] animStep;
    private int[] animStart;
    private int[] animEnd;
    private int[] animTimes;
    private Group[] modelGroups;
    private World scene;
    private Graphics3D renderer;
    private Camera camera;
    private int[] angleArray;
    private int[] itemX;

    /**
     * Screen switch in three phases: release the previous screen's resources, divert to screen 7
     * if paused, then build the new screen. Redirecting cases call enterScreen recursively and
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
        this.lockIcons = null;
        this.headerImage = null;
        this.menuFrame = null;
        this.scene = null;
        this.camera = null;
        this.modelGroups = null;
        this.renderer = null;
        // Screen 11 keeps the tween arrays, so its animation state carries over from the previous
        // screen.
        if (this.screen != 11) {
            this.animFrom = null;
            this.animTo = null;
            this.animStart = null;
            this.animEnd = null;
            this.animTimes = null;
            this.animStep = null;
        }
        // The HUD arrays are kept while awaitingSubmit is set, so a pending result can still read
        // them.
        if (!this.awaitingSubmit && this.bounds != null) {
            final RaceHud hud;
            (hud = this.bounds).carImage = null;
            hud.shadowImage = null;
            hud.wheelImage = null;
            hud.pitImage = null;
            hud.driveImage = null;
            hud.laneAlive = null;
            hud.laneX = null;
            hud.laneY = null;
            hud.laneSpeed = null;
            hud.trackColors = null;
            hud.finishImage = null;
            hud.finishWideImage = null;
            hud.obstacleY = null;
            hud.obstacleX = null;
            hud.obstacleVX = null;
            hud.obstacleVY = null;
            hud.obstacleType = null;
            hud.slotPosX = null;
            hud.slotPosY = null;
            hud.slotState = null;
            hud.slotLane = null;
            hud.slotUsed = null;
            hud.slotX = null;
            hud.slotType = null;
            hud.markX = null;
            hud.markY = null;
            hud.markX2 = null;
            hud.markY2 = null;
            hud.markFlag = null;
            hud.bonusImage = null;
            hud.rowX = null;
            hud.rowWidth = null;
            hud.rowState = null;
            hud.repairImage = null;
            hud.trackX = null;
            hud.trackX = null;
            hud.trackVX = null;
            hud.trackVY = null;
            hud.trackFlag = null;
        }
        this.cellTypes = null;
        this.cellGrid = null;
        this.levelCounts = null;
        // Screens 11 and 64 keep the race screen's models and images, which lets them come back to
        // the race without reloading.
        if (!this.awaitingSubmit && this.decoder != null && this.screen != 11 && this.screen != 64) {
            final RaceScreen raceScreen;
            (raceScreen = this.decoder).car.reset();
            raceScreen.countdownSprites.reset();
            raceScreen.atgImage = null;
            raceScreen.energyBar = null;
            raceScreen.powerUpBorder = null;
            raceScreen.roadTile = null;
            raceScreen.powerUpSprites = null;
            raceScreen.explosionImages = null;
            raceScreen.playerModels = null;
            raceScreen.indicatorModels = null;
            raceScreen.rocketModel = null;
            raceScreen.barrelModel = null;
            raceScreen.mineModel = null;
            raceScreen.driverImage = null;
            raceScreen.digitFont = null;
            raceScreen.starImages = null;
            raceScreen.posImages = null;
            raceScreen.playerSlots = null;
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
        this.scrollOffset3 = 0;
        // All soft-key labels are cleared here, and each screen branch below sets its own.
        this.setLabels(-1, -1, -1, false);
        if (this.paused) {
            this.paused = false;
            // The requested screen is kept in frameCounter, and screen 7 is entered instead with a
            // single label.
            this.frameCounter = screen;
            this.screen = 7;
            this.setLabels(-1, -1, 8, true);
            this.ready = true;
            return;
        }
        // Only screens outside this list get the title, frame and header images; headerHeight
        // falls back to fontHeight2 + 4 when "TOP" fails to load.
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
                this.titleImage = this.loadImagePair("T1", "T2");
                this.menuFrame = this.loadImage("MF");
                this.headerImage = this.loadImage("TOP");
                if (this.headerImage == null) {
                    this.headerHeight = this.fontHeight2 + 4;
                } else {
                    this.headerHeight = this.headerImage.getHeight();
                }
                this.indentX = 12;
                this.barWidth = 0;
                // credits is reloaded from settings[13] on every menu-type entry, overwriting any
                // change not yet written back.
                this.credits = this.settings[13];
                break;
            }
        }
        int textHeight = 0;
        final int lineGap = this.fontHeight + 6;
        // Shared setup for screens 52, 53 and 54, which first require a saved car.
        if (this.screen == 52 || this.screen == 53 || this.screen == 54) {
            this.savedCell = (byte) this.settings[12];
            // With no saved car the player is sent to screen 9 with menuMode 8, and lastScreen
            // records where to return.
            if (this.savedCell == -1) {
                this.menuMode = 8;
                this.lastScreen = this.screen;
                this.enterScreen(9);
                return;
            }
            this.lockIcons = new Image[GameCanvas.carIds.length];
            this.lockIcons[this.savedCell] = this.loadImage(new StringBuffer().append("PI0").append(GameCanvas.carIds[this.savedCell]).toString());
            textHeight = this.fontHeight2 + 4;
            this.contentBottom = this.height - this.bottomBarHeight - textHeight;
            // Margin is 0 when cellPad is 2, 4 for other pads below 16, and 3 from 16 up.
            final int margin = (this.cellPad < 16) ? ((this.cellPad == 2) ? 0 : 4) : 3;
            this.contentWidth = this.headerHeight + margin;
            this.contentHeight = this.contentBottom - this.contentWidth - margin;
            this.barY = this.contentWidth + (this.cellPad >> 1);
            // digitSlots is how many 9-pixel cells (8 wide plus a 1-pixel gap) fit beside the text
            // 59 plus " 100% " label. Example: width 176, cellPad 8 and label width 60 give (176 -
            // 8 - 60 - 8 + 1) / 9 = 11 slots.
            this.digitSlots = (this.width - this.cellPad - this.measureText(new StringBuffer().append(this.getText(59)).append(" 100% ").toString(), 0, false) - 4 - 4 + 1) / 9;
            // Total bar width: 8 pixels per slot, one gap between neighbours, plus 4 for the
            // frame; 11 slots give 88 + 10 + 4 = 102.
            final int barSpan = (this.digitSlots << 3) + (this.digitSlots - 1) + 4;
            // Shift binds looser than minus, so this is (width - label - barSpan) / 2, which
            // centres bar and label together; the example gives (176 - 60 - 102) >> 1 = 7.
            this.barX = this.width - this.measureText(new StringBuffer().append(this.getText(59)).append(" 100% ").toString(), 0, false) - barSpan >> 1;
        }
        if (this.screen == 50) {
            this.lastScreen = this.screen;
            this.awaitingSubmit = false;
            this.titleImage = this.loadImage("T1");
            // The HUD object is reused across visits, and init re-prepares it for the current
            // itemCode and isSpecial.
            if (this.bounds == null) {
                this.bounds = new RaceHud(this);
            }
            this.bounds.init(this.itemCode, this.isSpecial);
            this.setLabels(-1, 19, -1, false);
            this.setMenuMode(3);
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
            this.awaitingSubmit = false;
            this.setMenuMode(4);
        } else if (this.screen == 1) {
            this.logoImage = this.loadImage("L1");
        } else if (this.screen == 2) {
            // Six fixed entries with codes 0 to 5; the initial selection is matchIndex after
            // findIndex has been given the current language.
            final String[] array = new String[6];
            this.itemCodes[0] = 0;
            array[0] = this.labels[0];
            this.itemCodes[1] = 1;
            array[1] = this.labels[4];
            this.itemCodes[2] = 2;
            array[2] = this.labels[8];
            this.itemCodes[3] = 3;
            array[3] = this.labels[12];
            this.itemCodes[4] = 4;
            array[4] = this.labels[16];
            this.itemCodes[5] = 5;
            array[5] = this.labels[20];
            this.findIndex(this.languageIndex);
            this.layout(this.cellPad >> 1, this.headerHeight + (this.cellPad >> 1), this.width - this.cellPad, this.height - this.headerHeight - this.cellPad - this.bottomBarHeight, array, 3, -1, 0, 4, 1, this.matchIndex, 1);
            // The left soft key is offered only when focusIndex is set.
            if (this.focusIndex != -1) {
                this.setLabels(3, 5, -1, false);
            }
        } else if (this.screen == 3) {
            this.logoImage = this.loadImage("L1");
            this.puzzleImage = this.loadImage("L2");
            this.cursorImage = this.loadImage("FL");
            if (this.cursorImage != null) {
                this.animFrom = new int[4];
                this.animTo = new int[4];
            }
        } else if (this.screen == 6) {
            // A stored 0 is taken as unset, so difficulty 1 becomes the default and is written
            // back.
            if (this.settings[3] == 0) {
                this.difficulty = 1;
                this.settings[3] = this.difficulty;
            } else {
                this.difficulty = this.settings[3];
            }
            this.panel.setText(this.getText(0), 0, 0, this.width, this.height, 0, -1, 1, 0);
            this.setLabels(1, 2, -1, false);
        } else if (this.screen == 5) {
            this.titleImage = this.loadImage("T1");
            this.logoImage = this.loadImage("FT");
            this.setMenuMode(0);
        } else if (this.screen == 8) {
            this.dirty = false;
            this.setMenuMode(0);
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
            final String[] array2 = new String[count];
            int index = 0;
            array2[0] = this.getText(50);
            ++index;
            this.itemCodes[0] = 51;
            array2[1] = this.getText(51);
            ++index;
            this.itemCodes[1] = 52;
            // Slot 2 can be hard-coded here because index is always 2 at this point; the later
            // entries use index so they move up when this optional entry is absent.
            if (this.settings[22] != -1) {
                array2[2] = this.getText(52);
                ++index;
                this.itemCodes[2] = 53;
            }
            if (this.settings[29] != -1) {
                array2[index] = this.getText(53);
                this.itemCodes[index++] = 54;
            }
            array2[index] = this.getText(54);
            this.itemCodes[index++] = 55;
            array2[index] = this.getText(9);
            this.itemCodes[index++] = 10;
            array2[index] = this.getText(10);
            this.itemCodes[index++] = 9;
            array2[index] = this.getText(15);
            this.itemCodes[index++] = 14;
            array2[index] = this.getText(16);
            this.itemCodes[index++] = 13;
            array2[index] = this.getText(4);
            this.itemCodes[index] = 22;
            this.findIndex(this.matchIndex);
            this.layout(this.cellPad >> 1, this.headerHeight + (this.cellPad >> 1), this.width - this.cellPad, this.height - this.headerHeight - this.cellPad - this.bottomBarHeight, array2, 3, -1, 0, 4, 1, this.matchIndex, 1);
            this.setLabels(3, -1, -1, false);
        } else if (this.screen == 10) {
            String[] array3;
            (array3 = new String[this.credits > 0 ? 3 : 2])[0] = this.getText(21);
            this.itemCodes[0] = 20;
            array3[1] = this.getText(22);
            this.itemCodes[1] = 21;
            if (this.credits > 0) {
                array3[2] = this.getText(150);
                this.itemCodes[2] = 29;
            }
            this.layout(this.cellPad >> 1, this.headerHeight + (this.cellPad >> 1), this.width - this.cellPad, this.height - this.headerHeight - this.cellPad - this.bottomBarHeight, array3, 3, -1, 0, 4, 1, 0, 1);
            this.setLabels(3, 5, -1, false);
        } else if (this.screen == 21) {
            this.savedScore = 0;
            // A pending name is submitted once, on entry to screen 21.
            if (this.nameEntered) {
                this.submitScore();
                this.nameEntered = false;
            }
            if (this.highlightIndex != -1) {
                this.scrollOffset3 = this.highlightIndex;
                this.hasFooter = true;
            } else {
                this.hasFooter = false;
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
            this.hasHelp = false;
            final String[] fields;
            (fields = new String[2])[0] = this.playerName2;
            fields[1] = "";
            for (int length = this.playerName2.length(); length < 5; ++length) {
                fields[0] = new StringBuffer().append(fields[0]).append("_").toString();
            }
            for (int i = 0; i < 5; ++i) {
                fields[1] = new StringBuffer().append(fields[1]).append("l").toString();
            }
            this.initSegments(fields, 0, 1, 1, true, true);
            this.setLabels(3, -1, -1, false);
        } else if (this.screen == 9) {
            this.setMenuMode(0);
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
            final String[] array4 = new String[count];
            if (this.lastScreen != 8) {
                array4[0] = this.getText(24);
                this.itemCodes[0] = 31;
                array4[1] = this.getText(25);
                this.itemCodes[1] = 31;
                array4[2] = this.getText(26);
                this.itemCodes[2] = 31;
            } else {
                String s;
                if (!this.active) {
                    s = new StringBuffer().append(this.getText(11)).append(" ").append(this.getText(14)).toString();
                } else {
                    s = ((this.difficulty == 1) ? this.getText(12) : this.getText(13));
                }
                array4[0] = s;
                this.itemCodes[0] = 6;
                array4[1] = this.labels[this.languageIndex << 2];
                this.itemCodes[1] = 2;
                final int optionFlags = this.settings[11];
                array4[2] = new StringBuffer().append(this.getText(56)).append(" ").toString();
                // Bit 1 (mask 0x2) of settings[11] chooses between text 57 and text 14 for this
                // option.
                if ((optionFlags & 0x2) != 0x0) {
                    array4[2] = new StringBuffer().append(array4[2]).append(this.getText(57)).toString();
                } else {
                    array4[2] = new StringBuffer().append(array4[2]).append(this.getText(14)).toString();
                }
                this.itemCodes[2] = 57;
                array4[3] = new StringBuffer().append(this.getText(152)).append(" ").toString();
                // settings[130] equal to 0 shows text 154; any other value shows text 153.
                if (this.settings[130] == 0) {
                    array4[3] = new StringBuffer().append(array4[3]).append(this.getText(154)).toString();
                } else {
                    array4[3] = new StringBuffer().append(array4[3]).append(this.getText(153)).toString();
                }
                this.itemCodes[3] = 66;
                if (this.settings[12] != -1) {
                    array4[4] = this.getText(58);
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
            this.layout(this.cellPad >> 1, this.headerHeight + (this.cellPad >> 1), this.width - this.cellPad, this.height - this.headerHeight - this.cellPad - this.bottomBarHeight, array4, 3, -1, 0, 4, 1, selected, 1);
            this.setLabels(3, 5, -1, false);
        } else if (this.screen != 52 && this.screen != 54) {
            if (this.screen == 53) {
                this.setMenuMode(0);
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
                this.levelCounts = new byte[GameCanvas.cellKinds.length];
                for (int j = 0; j < this.levelCounts.length; ++j) {
                    this.levelCounts[j] = (byte) (this.settings[j + 100] >> 16);
                }
                this.contentHeight2 = (this.fontHeight << 1) + 6;
                this.contentY = this.barY + this.indentX;
                final int listHeight = this.contentHeight - this.cellPad - this.indentX - this.contentHeight2 - lineGap;
                this.cellWidth = this.width - this.cellPad;
                this.cellHeight = (this.arrowImage != null) ? this.arrowImage.getHeight() : 14;
                // Each row takes cellHeight plus a 2-pixel gap, and the +2 accounts for the last
                // row having no gap after it. Example: listHeight 100 and cellHeight 14 give 102 /
                // 16 = 6 rows.
                this.visibleRows = (listHeight + 2) / (this.cellHeight + 2);
                this.cursor = (byte) this.settings[28];
                this.firstRow = 0;
                int allDone = 0;
                if (this.dirty) {
                    // The pick applies to the level at cursor, which is bit cursor of each mask.
                    final int bit = 1 << this.cursor;
                    switch (this.pickMode) {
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
                if (this.dirty) {
                    // Advance through the levels while the budget and the earned counts allow it.
                    boolean more = true;
                    while (more) {
                        if (this.doneCount < GameCanvas.cellKinds.length) {
                            if (this.budget >= GameCanvas.statValues[this.doneCount]) {
                                int haveA = this.countA;
                                int haveB = this.countB;
                                // requiredMasks packs the need for level doneCount as C in bits 16
                                // and up, B in bits 8 to 15 and A in bits 0 to 7. A shortfall in C
                                // is taken from B, then any B shortfall from A. Example: 66048
                                // needs C=1, B=2, A=0; with A=3, B=1, C=0, haveB becomes 0, shortB
                                // is -2, haveA becomes 1, so the level passes.
                                final int shortC = this.countC - (GameCanvas.requiredMasks[this.doneCount] >> 16);
                                // The && short-circuits, so haveB is reduced only when C is short.
                                if (shortC < 0 && (haveB += shortC) < 0) {
                                    haveA += haveB;
                                    haveB = 0;
                                }
                                final int shortB = haveB - (GameCanvas.requiredMasks[this.doneCount] >> 8 & 0xFF);
                                if (shortB < 0) {
                                    haveA += shortB;
                                }
                                if (haveA - (GameCanvas.requiredMasks[this.doneCount] & 0xFF) < 0) {
                                    more = false;
                                }
                            } else {
                                // Running out of budget stops advancing, even when the grade
                                // counts would allow it.
                                more = false;
                            }
                            if (more) {
                                this.budget -= GameCanvas.statValues[this.doneCount];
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
                    this.refreshCursor();
                    this.dirty = false;
                }
                this.listX = this.cellPad >> 1;
                // Shift binds after the subtraction, so listY first holds half the space left over
                // after the rows; half of that slack is then added to the bar and text tops, and
                // listY is finally placed below the text block.
                this.listY = listHeight - 2 + lineGap - this.visibleRows * (this.cellHeight + 2) >> 1;
                this.barY += this.listY >> 1;
                this.contentY += this.listY >> 1;
                this.listY += this.contentY + this.contentHeight2;
                this.bodyText.setText(this.getCellText(GameCanvas.cellKinds[this.cursor], true, false), 0, this.contentBottom + 2, this.width, textHeight, 0, -1, 0, true);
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
                    final String s2 = joinLabels(this.getText(48), this.getText(52));
                    this.settings[29] = 0;
                    this.matchIndex = 54;
                    final String s4 = new StringBuffer().append(s2).append("\\N").append(joinLabels(this.getText(49), this.getText(53))).toString();
                    this.refreshCursor();
                    this.dirty = true;
                    this.showMessage(s4, this.getText(3), "", 8, -1, true);
                }
            } else if (this.screen == 55) {
                // 3D showcase of the cars: one model group per car is added to the world, and only
                // the saved car (or car 0 when none is saved) is rendered.
                this.setMenuMode(0);
                this.savedCell = (byte) this.settings[12];
                byte shownCar = this.savedCell;
                if (this.savedCell == -1) {
                    shownCar = 0;
                }
                this.renderer = Graphics3D.getInstance();
                this.scene = RaceRenderer.createBackdrop(65280, null, true);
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
                if (this.savedCell == -1 || this.lastScreen == 64) {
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
                this.contentWidth = this.headerHeight + margin;
                this.contentHeight = this.height - this.bottomBarHeight - this.contentWidth - margin;
                final int rowStep = this.indentX + ((this.height > 160) ? 3 : 1);
                // Four stat rows of rowStep each sit above the bottom bar, so barY is the top of
                // that block.
                this.barY = this.height - this.bottomBarHeight - ((this.cellPad == 16) ? 7 : 6) - (rowStep << 2);
                final int titleHeight = this.fontHeight2 + 2;
                final int panelHeight = this.contentHeight - ((this.cellPad == 2) ? -2 : (this.cellPad >> 1)) - lineGap - titleHeight - (rowStep << 2);
                int widest = 0;
                for (int l = 0; l < 4; ++l) {
                    final int measured;
                    if ((measured = this.measureText(this.getText(l + 41), 0, false)) > widest) {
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
                this.infoY = this.contentWidth + titleHeight + lineGap;
                this.footerY = panelHeight;
                this.titleY = this.contentWidth + (this.cellPad >> 1) + (this.infoY - this.contentWidth - (this.cellPad >> 1) - titleHeight >> 1);
                // Centres a 57-pixel span between the left margin and labelX.
                this.barX = (this.cellPad >> 1) + (this.labelX - (this.cellPad >> 1) - 57 >> 1);
                this.cursor = shownCar;
                // The saved-car layout records the info area in bottomY and bottomHeight, while
                // the browse layout resets the list to its top.
                if (this.savedCell == -1 || this.lastScreen == 64) {
                    this.firstRow = 0;
                } else {
                    this.bottomY = this.infoY;
                    this.bottomHeight = this.footerY;
                }
                this.setLabels((this.savedCell == -1 || this.lastScreen == 64) ? 3 : -1, 5, -1, false);
            } else if (this.screen == 58) {
                // Two-step confirmation: the first entry with credits above zero shows message 149
                // and records menuMode 58, and the next entry (or any entry with no credits)
                // submits the score and moves to screen 9.
                if (this.menuMode == this.screen || this.credits <= 0) {
                    this.submitScore();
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
                final String s5 = joinLabels(this.getText(201), this.getText(155));
                this.panel.setText(s5, this.boxX, this.headerHeight, this.width - (this.boxX << 1), this.height - this.headerHeight - this.bottomBarHeight, 16, 0, 1, 0);
            } else if (this.screen == 22) {
                // Runs the game's exit handling before asking the platform to destroy the MIDlet.
                this.exitGame();
                ((MIDlet) this.midlet).notifyDestroyed();
            }
        } else {
            // Grid screens 52 and 54 share this code; offset picks their own settings words
            // (14/15, 16/17, 18/19, 20/21) for last cell, cursor and the two done masks.
            this.setMenuMode(0);
            this.cursorImage = this.loadImage("MI");
            int offset = 0;
            this.slotOrder = new byte[14];
            if (this.screen == 52) {
                this.cellGrid = baseCellGrid;
                byte filled = 0;
                byte slot = 0;
                // Walks slots 0 to 6 cyclically and keeps the available ones until 14 are
                // collected; with all seven available the order is 0 to 6 twice.
                while (filled < 14) {
                    if (RaceHud.isAvailable(slot)) {
                        this.slotOrder[filled++] = slot;
                    }
                    slot = (byte) ((slot + 1) % 7);
                }
                this.gridId = 100;
            } else {
                this.gridId = 200;
                offset = 1;
                this.cellGrid = new byte[baseCellGrid.length][baseCellGrid[0].length];
                final byte[] savedKinds = new byte[19];
                for (byte b = 0; b < savedKinds.length; ++b) {
                    savedKinds[b] = (byte) this.settings[b + 30];
                }
                for (byte b = 0; b < 14; ++b) {
                    this.slotOrder[b] = (byte) this.settings[b + 78];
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
            this.cellTypes = new byte[baseCellGrid.length][baseCellGrid[0].length];
            this.cellCount = 0;
            for (byte row = 0; row < this.cellGrid.length; ++row) {
                for (byte col = 0; col < this.cellGrid[0].length; ++col) {
                    // Only cells whose kind is below 24 consume a settings word, so cellCount
                    // numbers those cells in row-major order and the same word can serve screens
                    // 52, 53 and 54 through different bytes.
                    if (this.cellGrid[row][col] < 24) {
                        int value = this.settings[100 + this.cellCount++];
                        if (this.screen == 54) {
                            value >>= 8;
                        }
                        this.cellTypes[row][col] = (byte) (value & 0xff);
                    }
                }
            }
            this.lastCursor = (byte) this.settings[offset + 14];
            this.cursor = (byte) this.settings[offset + 16];
            // Java division truncates toward zero, so a lastCursor of -1 gives row 0; the clamp
            // then keeps the window within the grid.
            this.firstRow = (byte) (this.lastCursor / 3);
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
            this.cellWidth = this.lockIcons[this.savedCell].getWidth();
            this.cellHeight = this.lockIcons[this.savedCell].getHeight();
            final int listHeight = this.contentHeight - this.cellPad - this.indentX - 2;
            // Rows are spaced at 1.5 cell heights, giving the gap between icon rows.
            this.visibleRows = listHeight / (this.cellHeight * 3 >> 1);
            boolean completed = false;
            if (this.dirty) {
                this.dirty = false;
                // Entering with dirty set marks the cell just played as done. The grid counts as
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
                // The next cell comes from the keyCodes to keyValues table and is taken only when
                // the current cell appears exactly once; zero or several matches leave no next
                // cell (-1).
                for (byte k = 0; k < keyCodes.length; ++k) {
                    if (keyCodes[k] == this.cursor) {
                        nextCell = keyValues[k];
                        ++matches;
                    }
                }
                this.lastCursor = this.cursor;
                if (matches == 1) {
                    this.cursor = nextCell;
                } else {
                    this.cursor = -1;
                }
                // Leaving cell 46 restarts at cell 1 with the list scrolled to the top.
                if (this.lastCursor == 46) {
                    this.lastCursor = -1;
                    this.cursor = 1;
                    this.firstRow = 0;
                }
                this.refreshCursor();
            }
            // Shift binds after the subtraction, so the grid is centred horizontally for a width
            // of five cell widths.
            this.listX = this.width - this.cellWidth * 5 >> 1;
            this.listY = (listHeight - this.visibleRows * (this.cellHeight * 3 >> 1) >> 1) + (this.cellPad < 16 ? 2 : 0);
            this.barY += (this.listY >> 1) - 1;
            this.listY += this.barY + this.indentX;
            String text;
            // With no next cell, the info line shows text 29 instead of a cell description.
            if (this.cursor != -1) {
                text = this.getCellText(this.cellGrid[this.cursor / 3][this.cursor % 3], false, false);
            } else {
                text = this.getText(29);
            }
            this.bodyText.setText(text, 0, this.contentBottom + 2, this.width, this.fontHeight2, 0, -1, 0, true);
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
                String message = joinLabels(this.getText(48), this.screen == 52 ? this.getText(51) : this.getText(53));
                if (this.screen == 52) {
                    final String nextTitle = this.getText(52);
                    this.settings[22] = 0;
                    this.matchIndex = 53;
                    message = new StringBuffer().append(message).append("\\N").append(joinLabels(this.getText(49), nextTitle)).toString();
                } else {
                    this.settings[92] = 0;
                    this.matchIndex = this.screen;
                }
                this.refreshCursor();
                this.dirty = true;
                this.showMessage(message, this.getText(3), "", 8, -1, true);
            }
        }
        // Set only at the end of a full pass, after every branch has finished building the screen.
        this.ready = true;
    }
}
