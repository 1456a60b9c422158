/*
 * Walks the game from its first start to its exit, in name order on one running game. a_ picks the
 * language and sound and checks that a new career starts with settings[12] at -1. b_ changes
 * music, settings[11] bit 2, settings[130] and the language in the options menu. It then restarts
 * on the same record store and expects the same values back. c_ opens info pages 13 and 14. d_
 * must run last, since its confirmed exit leaves GameContext's running flag false.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The start, the options kept over a restart, the info pages and quitting. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest extends GameTest {

    @Test
    public void a_firstRunAsksLanguageAndSoundThenShowsTheMenu() throws Exception {
        waitFor(2);
        press(DOWN);
        press(FIRE);
        waitFor(6);
        // One DOWN before FIRE saves 1 in both settings[1] and settings[2].
        assertEquals("language saved", 1, game.settings[1]);
        assertEquals(1, game.settings[2]);
        press(SELECT);
        waitFor(5);
        press(FIRE);
        waitFor(8);
        assertEquals("new career has no car", -1, game.settings[12]);
    }

    @Test
    public void b_optionsAreKeptOverARestart() throws Exception {
        choose(9);
        waitFor(9);
        // Music must start out on, so that choose(6) is seen to turn it off.
        assertTrue("music on", ((Boolean) field("musicOn")).booleanValue());
        choose(6);
        assertFalse("music toggled off", ((Boolean) field("musicOn")).booleanValue());
        choose(57);
        choose(66);
        // Options 57 and 66 must clear bit 2 of settings[11] and set settings[130] to 1.
        assertEquals("auto accelerate off", 0, game.settings[11] & 2);
        assertEquals("camera", 1, game.settings[130]);
        choose(2);
        waitFor(2);
        choose(2);
        waitFor(9);
        press(BACK);
        waitFor(8);

        restart();
        // On this run the first start's screen 2 is skipped, and the game opens on screen 6;
        // thirty seconds are allowed for it.
        waitFor(6, 30);
        assertEquals(0, game.settings[11] & 2);
        assertEquals(1, game.settings[130]);
        // The language picked through code 2 in the options must come back as 2.
        assertEquals("language", 2, game.settings[2]);
        press(BACK);
        waitFor(5);
        // The music flag must come back off after the restart.
        assertFalse("music off", ((Boolean) field("musicOn")).booleanValue());
        press(FIRE);
        waitFor(8);
    }

    @Test
    public void c_helpAndAboutShowTheirText() throws Exception {
        for (int page = 13; page <= 14; page++) {
            choose(page);
            waitFor(page);
            assertTrue(((Panel) field("panel")).lines.length > 1);
            press(BACK);
            waitFor(8);
        }
    }

    @Test
    public void d_exitAsksThenEndsTheGame() throws Exception {
        choose(22);
        waitFor(30);
        // BACK on confirm screen 30 cancels the exit and returns to the menu.
        press(BACK);
        waitFor(8);
        choose(22);
        waitFor(30);
        press(SELECT);
        waitFor(22);
        // The half second gives the game time to stop before its flag is read.
        Thread.sleep(500);
        java.lang.reflect.Field running = GameContext.class.getDeclaredField("running");
        running.setAccessible(true);
        assertFalse(((Boolean) running.get(game)).booleanValue());
    }
}
