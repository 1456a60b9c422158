import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The full-screen canvas GameCanvas runs on: it owns the game thread, the key flags, the current
 * screen number, resource loading, the settings array and the two high-score tables, which are kept
 * in one record store (record 1 the settings, record 2 the tables). The thread loads the store,
 * calls init, then update, repaint and serviceRepaints once a frame; paint draws through render
 * only while ready is set.
 */
public abstract class GameContext extends Canvas implements Runnable {
    /** Frame length: race timers count 20 ticks a second. */
    private static final int FRAME_MILLIS = 50;
    private static final String STORE_NAME = "save";

    public int screen;
    public boolean ready;
    public Object midlet;
    public int width;
    public int height;
    public int[] settings = new int[132];
    public String versionText = "1.0";
    public MidiPlayer midi;

    // Key flags: set while the key is down, cleared by whoever handles them or by clearKeys.
    // firePressed is the fire key, in the middle of the soft-key bar (the footer).
    public boolean selectPressed, backPressed, firePressed;
    public boolean upPressed, downPressed, leftPressed, rightPressed;
    public boolean key0Pressed, key1Pressed, key2Pressed, key3Pressed, key4Pressed;
    public boolean key5Pressed, key6Pressed, key7Pressed, key8Pressed, key9Pressed;
    public boolean anyKeyPressed, touchPressed, powerupPressed;
    // Held while the key is down: throttle, brake, steering left and right, jump,
    // power-up and look back.
    public boolean throttleHeld, brakeHeld, jumpHeld, powerupHeld, steerLeftHeld, steerRightHeld, lookBackHeld;

    // High-score tables 0 (local) and 1 (online), tableSize rows each; a value of 0 ends a table.
    public int tableSize = 10;
    public int[] highScores = new int[2 * tableSize];
    public String[] highScoreNames = new String[2 * tableSize];

    private final Random generator = new Random();
    private final Hashtable images = new Hashtable();
    private boolean running = true;

    public abstract void init();

    public abstract void update();

    public abstract void render(Graphics g);

    public abstract void onEnter();

    public abstract void onLeave();

    public abstract void onInput(String reply);

    public abstract void showRequestPrompt();

    /** Frees what the loaders keep before a screen change asks for garbage collection. */
    public void releaseBuffers() {
        images.clear();
    }

    public void run() {
        setFullScreenMode(true);
        width = getWidth();
        height = getHeight();
        loadStore();
        init();
        while (running) {
            long start = System.currentTimeMillis();
            update();
            repaint();
            serviceRepaints();
            long left = FRAME_MILLIS - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(left > 5 ? left : 5);
            } catch (InterruptedException e) {
            }
        }
    }

    protected void paint(Graphics g) {
        if (ready) {
            render(g);
        }
    }

    protected void sizeChanged(int w, int h) {
        width = w;
        height = h;
    }

    protected void showNotify() {
        onEnter();
    }

    protected void hideNotify() {
        onLeave();
    }

    protected void keyPressed(int keyCode) {
        setKey(keyCode, true);
    }

    protected void keyReleased(int keyCode) {
        setKey(keyCode, false);
    }

    protected void pointerPressed(int x, int y) {
        touchPressed = true;
    }

    /**
     * A flag is set while its key is down, until the code that handles it clears it. Digits set
     * their own flags; soft keys are select (left) and back (right, or clear); other keys go by
     * their game action. The race's held flags follow the arrows, fire, 0 and *.
     */
    private void setKey(int keyCode, boolean down) {
        int action = 0;
        if (keyCode == -6) {
            selectPressed = down;
        } else if (keyCode == -7 || keyCode == -8) {
            backPressed = down;
        } else if (keyCode == '*') {
            lookBackHeld = down;
        } else if (keyCode == '#') {
            powerupPressed = down;
        } else if (keyCode >= '0' && keyCode <= '9') {
            setDigit(keyCode - '0', down);
            action = new int[] {0, 0, UP, 0, LEFT, FIRE, RIGHT, 0, DOWN, 0}[keyCode - '0'];
            jumpHeld = keyCode == '0' ? down : jumpHeld;
        } else {
            try {
                action = getGameAction(keyCode);
            } catch (IllegalArgumentException e) {
            }
            upPressed = action == UP ? down : upPressed;
            downPressed = action == DOWN ? down : downPressed;
            leftPressed = action == LEFT ? down : leftPressed;
            rightPressed = action == RIGHT ? down : rightPressed;
            firePressed = action == FIRE ? down : firePressed;
        }
        if (action == UP) {
            throttleHeld = down;
        } else if (action == DOWN) {
            brakeHeld = down;
        } else if (action == LEFT) {
            steerLeftHeld = down;
        } else if (action == RIGHT) {
            steerRightHeld = down;
        } else if (action == FIRE) {
            powerupHeld = down;
        }
        anyKeyPressed = down;
    }

    private void setDigit(int digit, boolean down) {
        switch (digit) {
            case 0: key0Pressed = down; break;
            case 1: key1Pressed = down; break;
            case 2: key2Pressed = down; break;
            case 3: key3Pressed = down; break;
            case 4: key4Pressed = down; break;
            case 5: key5Pressed = down; break;
            case 6: key6Pressed = down; break;
            case 7: key7Pressed = down; break;
            case 8: key8Pressed = down; break;
            default: key9Pressed = down; break;
        }
    }

    /** Clears every key flag that a handler consumes; the race's held flags follow the keys. */
    public void clearKeys() {
        selectPressed = backPressed = firePressed = false;
        upPressed = downPressed = leftPressed = rightPressed = false;
        key0Pressed = key1Pressed = key2Pressed = key3Pressed = key4Pressed = false;
        key5Pressed = key6Pressed = key7Pressed = key8Pressed = key9Pressed = false;
        anyKeyPressed = touchPressed = powerupPressed = false;
    }

    /**
     * Images are the PNG resources "/NAME.png", kept until releaseBuffers; null when one is
     * missing or unreadable.
     */
    public Image loadImage(String name) {
        Image image = (Image) images.get(name);
        if (image == null) {
            try {
                image = Image.createImage("/" + name + ".png");
                images.put(name, image);
            } catch (Exception e) {
                return null;
            }
        }
        return image;
    }

    /** The second image of a pair, drawn in the layout of the first; the first when it is missing. */
    public Image loadImageVariant(String name, String variant) {
        Image image = loadImage(variant);
        return image != null ? image : loadImage(name);
    }

    /** Data files, models and music are the resources "/NAME.bin", read whole into memory. */
    public DataReader loadData(String name) {
        try {
            InputStream in = getClass().getResourceAsStream("/" + name + ".bin");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            return new DataReader(out.toByteArray());
        } catch (Exception e) {
            System.out.println("missing data " + name);
            return new DataReader(new byte[0]);
        }
    }

    public MidiPlayer loadMusic(String name) {
        return new MidiPlayer(this, name);
    }

    /** 0..n-1, and 0 for n <= 0. */
    public int random(int n) {
        return n > 0 ? generator.nextInt(n) : 0;
    }

    /** Sine of an angle in degrees, in 8.8 fixed point: sin(90) = 256. */
    public static int sin(int degrees) {
        return (int) Math.floor(Math.sin(Math.toRadians(degrees)) * 256 + 0.5);
    }

    /**
     * Inserts the score in its table, keeping the rows ordered from the highest down; returns the
     * row, or -1 when the score is too low for the table.
     */
    public int addHighScore(int score, String name, int table) {
        int base = table * tableSize;
        int row = 0;
        while (row < tableSize && highScores[base + row] >= score && highScores[base + row] != 0) {
            row++;
        }
        if (row == tableSize) {
            return -1;
        }
        for (int k = tableSize - 1; k > row; k--) {
            highScores[base + k] = highScores[base + k - 1];
            highScoreNames[base + k] = highScoreNames[base + k - 1];
        }
        highScores[base + row] = score;
        highScoreNames[base + row] = name;
        return row;
    }

    public int getHighScore(int row, int table) {
        return highScores[table * tableSize + row];
    }

    public String getHighScoreName(int row, int table) {
        return highScoreNames[table * tableSize + row];
    }

    /** Keeps the settings, and with them the score tables that change alongside. */
    public void saveSettings() {
        saveHighScores();
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (int i = 0; i < settings.length; i++) {
                out.writeInt(settings[i]);
            }
            writeRecord(1, bytes.toByteArray());
        } catch (Exception e) {
            System.out.println("settings not saved: " + e);
        }
    }

    public void saveHighScores() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (int i = 0; i < highScores.length; i++) {
                out.writeInt(highScores[i]);
                out.writeUTF(highScoreNames[i] == null ? "" : highScoreNames[i]);
            }
            writeRecord(2, bytes.toByteArray());
        } catch (Exception e) {
            System.out.println("high scores not saved: " + e);
        }
    }

    /** Record 1 holds the settings and record 2 the tables; both are created on the first save. */
    private void writeRecord(int id, byte[] data) throws Exception {
        RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
        try {
            while (store.getNumRecords() < 2) {
                store.addRecord(new byte[0], 0, 0);
            }
            store.setRecord(id, data, 0, data.length);
        } finally {
            store.closeRecordStore();
        }
    }

    /** A first run has no store: settings and tables stay zero for the boot screen to seed. */
    private void loadStore() {
        try {
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, false);
            try {
                byte[] data = store.getRecord(1);
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data != null ? data : new byte[0]));
                for (int i = 0; i < settings.length && in.available() >= 4; i++) {
                    settings[i] = in.readInt();
                }
                data = store.getRecord(2);
                in = new DataInputStream(new ByteArrayInputStream(data != null ? data : new byte[0]));
                for (int i = 0; i < highScores.length && in.available() > 0; i++) {
                    highScores[i] = in.readInt();
                    highScoreNames[i] = in.readUTF();
                }
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            System.out.println("no saved game: " + e);
        }
    }

    /** Stops the music, keeps the settings and score tables, and ends the game loop. */
    public void exitGame() {
        if (midi != null) {
            midi.stopAndRelease();
        }
        saveSettings();
        running = false;
    }

    /** A short buzz when the player's car crashes. */
    public void onCrash() {
        Display.getDisplay((MIDlet) midlet).vibrate(100);
    }
}
