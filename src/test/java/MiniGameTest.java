/*
 * Plays the mini-games reached from career map cells. enterCell writes saved progress so the map
 * cursor starts on the chosen cell, opens the career with menu code 52 and selects into screen 50.
 * The tests then read the mini-game's state through the canvas's "bounds" object and answer with
 * digit keys. Both tests share one running game and run in name order, so a_ must leave the main
 * menu (screen 8) and the credit value that b_ checks after every loss.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The seven mini-games of screen 50, reached from their cells on career map 1. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MiniGameTest extends GameTest {
    // Per mode 0..6: the cell the map cursor must come from, and the mini-game cell itself.
    static final int[][] CELLS = {{4, 3}, {4, 5}, {4, 7}, {12, 15}, {13, 16}, {14, 17}, {21, 24}};

    @Test
    public void a_keyHuntWonGrantsCreditsAndTheCell() throws Exception {
        toMainMenu();
        enterCell(0);
        long end = System.currentTimeMillis() + 120000;
        while (hud("phase") == 0 && System.currentTimeMillis() < end) {
            if (hud("actionTimer") == 0 && hud("pickedIndex") == -1) {
                // Sends the digit of the target slot (slot 3 sends '3') only while no action timer
                // runs and nothing is picked, so each target gets exactly one press.
                press('0' + hud("targetSlot"));
            }
            Thread.sleep(40);
        }
        waitFor(62);
        assertTrue("won", ((Boolean) field("success")).booleanValue());
        // settings[13] must read 1000 after the win; b_ expects this same value to survive every
        // loss.
        assertEquals("credits", 1000, game.settings[13]);
        leave(62);
        waitFor(52);
        // Mode 0's cell is CELLS[0][1] = 3, so its done flag is bit 1 << 3 = 8 of settings[18].
        assertTrue("cell done", (game.settings[18] & 1 << 3) != 0);
        press(BACK);
        waitFor(8);
    }

    @Test
    public void b_everyModeCanBeLost() throws Exception {
        for (int mode = 0; mode < 7; mode++) {
            enterCell(mode);
            assertEquals("mode", mode, hud("mode"));
            long end = System.currentTimeMillis() + 120000;
            while (hud("phase") == 0 && System.currentTimeMillis() < end) {
                if (mode == 0 && hud("actionTimer") == 0 && hud("pickedIndex") == -1) {
                    // One past the target, wrapping through % 10 (slot 9 gives '0'), is a wrong
                    // pick on every turn.
                    press('0' + (hud("targetSlot") + 1) % 10);
                } else if (mode == 1) {
                    byte[] rows = (byte[]) hudField("rowState");
                    int note = hud("noteIndex");
                    // While row 0's state is 0, the right key of row 0 is read; after that, the
                    // key of the current note, capped at the last row, is shifted by one so each
                    // later answer is wrong.
                    int key = ((int[]) hudField("rowKey"))[rows[0] == 0 ? 0 : Math.min(note, rows.length - 1)];
                    press('0' + (rows[0] == 0 ? key : (key + 1) % 10));
                } else if (mode == 2 && hud("pauseMode") == 1) {
                    // Mode 2 only ever gets '5', and only while pauseMode is 1; modes 3 to 6 get
                    // no key until phase leaves 0.
                    press('5');
                }
                Thread.sleep(40);
            }
            assertEquals("mode " + mode + " ended", 3, hud("phase"));
            waitFor(62);
            assertFalse("lost mode " + mode, ((Boolean) field("success")).booleanValue());
            assertEquals("no credits", 1000, game.settings[13]);
            leave(62);
            waitFor(52);
            press(BACK);
            waitFor(8);
        }
    }

    /** Saved progress puts the map cursor on the mode's cell; the career then opens it. */
    static void enterCell(int mode) throws Exception {
        // For mode 3 this writes 12 to settings[14] and 15 to settings[16], after setting
        // settings[12] to 0.
        game.settings[12] = 0;
        game.settings[14] = CELLS[mode][0];
        game.settings[16] = CELLS[mode][1];
        choose(52);
        waitFor(52);
        press(SELECT);
        waitFor(50);
    }

    static Object hudField(String name) throws Exception {
        // getDeclaredField looks only at the object's own class, so the name must be declared
        // there and not inherited.
        return of(field("bounds"), name);
    }

    static int hud(String name) throws Exception {
        // Going through Number lets byte, short and int fields be read alike.
        return ((Number) hudField(name)).intValue();
    }
}
