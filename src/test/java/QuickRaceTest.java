/*
 * Runs one quick race from the shared main menu to its result. The race must sit in phase 0 until
 * FIRE, then reach phase 2 within four seconds. BACK opens pause screen 19, whose first two codes
 * are checked before resuming, and driveOneLap then finishes the race.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A quick race from the main menu: difficulty, car, loading, countdown, pause, the end. */
public class QuickRaceTest extends GameTest {

    @Test
    public void quickRaceRunsToItsEnd() throws Exception {
        toMainMenu();
        startQuickRace();
        assertEquals("waits for a key", 0, race("phase"));
        press(FIRE);
        Thread.sleep(4000);
        assertEquals("racing after the countdown", 2, race("phase"));

        press(BACK);
        waitFor(19);
        int[] codes = (int[]) field("itemCodes");
        assertEquals("resume first", 11, codes[0]);
        assertEquals("restart", 63, codes[1]);
        choose(11);
        waitFor(11);

        driveOneLap();
        assertTrue("standings or the failed message, was " + game.screen, game.screen == 61 || game.screen == 62);
        if (game.screen == 61) {
            assertTrue("a line for each racer", ((Panel) field("panel")).lines.length >= 5);
        }
        // Only one of screens 61 and 62 is shown, and leave checks the screen before pressing, so
        // the call for the other one returns at once.
        leave(61);
        leave(62);
        waitFor(8, 60);
    }

    static int race(String name) throws Exception {
        return ((Integer) of(game.decoder, name)).intValue();
    }
}
