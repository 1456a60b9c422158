import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpServer;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The score tables, cashing in credits under a name, and the online exchange with the stand-in. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScoresTest extends GameTest {
    static final int PORT = 18123;
    static HttpServer server;

    static {
        // These are set before any request is made, because Java reads the proxy properties when
        // connecting.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(PORT));
    }

    @Test
    public void a_localTableHoldsTenRows() throws Exception {
        toMainMenu();
        choose(10);
        waitFor(10);
        choose(21);
        waitFor(21);
        for (int row = 0; row < 10; row++) {
            // The local table must run from 10000 down to 1000 in steps of 1000.
            assertEquals(10000 - 1000 * row, game.getHighScore(row, 0));
        }
        press(BACK);
        waitFor(10);
    }

    @Test
    public void b_cashingInNeedsANameThenSubmitsOnline() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/", new ScoreServer());
        server.start();
        // These 5500 credits are what the cash-in turns into a score.
        game.settings[13] = 5500;
        press(BACK);
        waitFor(8);
        choose(10);
        waitFor(10);
        choose(29);
        waitFor(30);
        press(SELECT);
        waitFor(29);
        assertEquals("the cursor starts on the first letter", 0, ((int[]) field("slotCursors"))[0]);
        press(DOWN);
        press(SELECT);
        // Selecting with a blank name must keep the game on entry screen 29.
        assertEquals("an empty name is refused", 29, game.screen);
        press(UP);
        press(UP);
        press(RIGHT);
        press(UP);
        press(SELECT);
        waitFor(30);
        // The key presses above spell "BA", stored with 5500 on row 5 of table 0.
        assertEquals("BA", game.getHighScoreName(5, 0));
        assertEquals(5500, game.getHighScore(5, 0));
        press(SELECT);
        // Twenty seconds are given for the submission to finish.
        waitFor(30, 20);
        // Once the credits are cashed in, settings[13] is back at 0.
        assertEquals("credits cashed", 0, game.settings[13]);
        press(SELECT);
        waitFor(10);

        choose(20);
        waitFor(30);
        press(SELECT);
        waitFor(20, 20);
        // Code 20 fetches the online table, where BA with 5500 is now row 0 of table 1.
        assertEquals("BA", game.getHighScoreName(0, 1));
        assertEquals(5500, game.getHighScore(0, 1));
        press(BACK);
        waitFor(10);
    }

    @Test
    public void c_aStoppedServerBringsTheRetryPrompt() throws Exception {
        server.stop(0);
        choose(20);
        waitFor(30);
        press(SELECT);
        waitFor(30, 30);
        // After the connection fails, httpPhase 27 is the retry prompt.
        assertEquals("retry", 27, ((Integer) field("httpPhase")).intValue());
        press(BACK);
        waitFor(10);
        // The failed fetch keeps the online table that b_ filled.
        assertTrue(game.getHighScore(0, 1) == 5500);
    }
}
