import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;

/**
 * Runs the game's MIDlet in MicroEmulator's headless device (record stores in memory) once per
 * test class and drives it through its key handlers, as the emulator does.
 */
public abstract class GameTest {
    static final int SELECT = -6, BACK = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    static GameMIDlet midlet;
    static GameCanvas game;

    @BeforeClass
    public static void startGame() throws Exception {
        if (game != null) {
            return;
        }
        org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "GameMIDlet"});
        MIDlet m = null;
        for (int i = 0; i < 200 && (m = org.microemu.MIDletBridge.getCurrentMIDlet()) == null; i++) {
            Thread.sleep(50);
        }
        midlet = (GameMIDlet) m;
        game = (GameCanvas) current();
    }

    /** Ends the game as the platform does and starts it again on the same record store. */
    static void restart() throws Exception {
        midlet.destroyApp(true);
        java.lang.reflect.Field canvas = GameMIDlet.class.getDeclaredField("canvas");
        canvas.setAccessible(true);
        canvas.set(midlet, null);
        midlet.startApp();
        game = (GameCanvas) current();
    }

    static Object current() throws InterruptedException {
        Display display = Display.getDisplay(midlet);
        for (int i = 0; i < 200 && !(display.getCurrent() instanceof GameCanvas); i++) {
            Thread.sleep(50);
        }
        for (int i = 0; i < 200 && display.getCurrent() == game; i++) {
            Thread.sleep(50);
        }
        return display.getCurrent();
    }

    /** Presses and releases a key, leaving the game a few frames to act on it. */
    static void press(int key) throws InterruptedException {
        game.keyPressed(key);
        Thread.sleep(200);
        game.keyReleased(key);
        Thread.sleep(250);
    }

    static void waitFor(int screen, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while ((game.screen != screen || !game.ready) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals("screen", screen, game.screen);
    }

    static void waitFor(int screen) throws InterruptedException {
        waitFor(screen, 20);
    }

    /** Selects until the screen is left; the first press may only finish a text reveal. */
    static void leave(int screen) throws InterruptedException {
        for (int i = 0; i < 3 && game.screen == screen; i++) {
            press(SELECT);
            Thread.sleep(1000);
        }
    }

    /** From the first run's language screen to the main menu. */
    static void toMainMenu() throws InterruptedException {
        if (game.screen != 8) {
            waitFor(2);
            press(FIRE);
            waitFor(6);
            press(SELECT);
            waitFor(5);
            press(FIRE);
            waitFor(8);
        }
    }

    /** Moves the text menu's cursor to the entry that leads to code and selects it. */
    static void choose(int code) throws Exception {
        int[] codes = (int[]) field("itemCodes");
        String[] items = (String[]) field("menuItems");
        int target = -1;
        for (int i = 0; i < items.length && target < 0; i++) {
            target = codes[i] == code ? i : -1;
        }
        assertTrue("menu offers " + code, target >= 0);
        for (int i = 0; i < items.length && ((Integer) field("menuIndex")).intValue() != target; i++) {
            press(((Integer) field("menuIndex")).intValue() < target ? DOWN : UP);
        }
        assertEquals("cursor on " + code, target, ((Integer) field("menuIndex")).intValue());
        press(FIRE);
    }

    /** From the main menu through difficulty and car to a quick race, loaded and waiting. */
    static void startQuickRace() throws Exception {
        choose(51);
        waitFor(9);
        press(FIRE);
        waitFor(55);
        press(FIRE);
        waitFor(11, 60);
    }

    /**
     * Starts the loaded race, cuts it to one lap and steers the player's car along the track's
     * turns until the race screen is left, keeping its health up and letting no hit through, so
     * that no wreck, not even a volley of rockets between two looks, ends it.
     */
    static void driveOneLap() throws Exception {
        waitFor(11, 60);
        press(FIRE);
        Object car = of(game.decoder, "car");
        set(car, "maxLevel", 1);
        int player = ((Integer) of(car, "playerIndex")).intValue();
        int held = 0;
        long end = System.currentTimeMillis() + 5 * 60 * 1000L;
        while (game.screen == 11 && System.currentTimeMillis() < end) {
            ((int[]) of(car, "carHealth"))[player] = 100;
            ((int[]) of(car, "carArmor"))[player] = 0;
            int lateral = ((int[][]) of(car, "carPhysics"))[player][0];
            int turn = ((byte[]) of(car, "trackData"))[((int[]) of(car, "carSegmentOffset"))[player]];
            int want = turn > 0 ? (lateral > -256 ? RIGHT : 0) : turn < 0 ? (lateral < 256 ? LEFT : 0)
                    : lateral > 600 ? RIGHT : lateral < -600 ? LEFT : 0;
            if (want != held) {
                if (held != 0) {
                    game.keyReleased(held);
                }
                if (want != 0) {
                    game.keyPressed(want);
                }
                held = want;
            }
            Thread.sleep(50);
        }
        if (held != 0) {
            game.keyReleased(held);
        }
    }

    static Object of(Object owner, String name) throws Exception {
        java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    static void set(Object owner, String name, int value) throws Exception {
        java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        if (f.getType() == byte.class) {
            f.setByte(owner, (byte) value);
        } else {
            f.setInt(owner, value);
        }
    }

    static Object field(String name) throws Exception {
        return of(game, name);
    }
}
