/*
 * Runs one career in name order, each test starting where the last one left off: pick a car, race
 * a cell from screen 52, race a medal event from screen 53, then reset. The checks compare
 * settings entries 12 (car), 13 (credits), 18 (cells), 23 (tokens) and 24 to 26 (medals) with the
 * player's race stats read on screen 61.
 */
import static org.junit.Assert.assertEquals;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The career starts with a car pick, then opens map 1. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CareerTest extends GameTest {

    @Test
    public void a_careerStartsWithACarPick() throws Exception {
        toMainMenu();
        choose(52);
        waitFor(9);
        press(FIRE);
        waitFor(55);
        // One step right from the first car before fire saves car 1.
        press(RIGHT);
        press(FIRE);
        waitFor(52);
        assertEquals("car saved", 1, game.settings[12]);
    }

    @Test
    public void b_raceCellIsJudgedOnItsGoal() throws Exception {
        // Credits are read before the race so the earned score can be checked afterwards.
        int credits = game.settings[13];
        int cell = ((Number) field("cursor")).intValue();
        press(SELECT);
        driveOneLap();
        waitFor(61, 30);
        int player = ((Number) field("playerSlot")).intValue();
        int place = game.decoder.getStat(2, player);
        boolean passed = ((Boolean) field("success")).booleanValue();
        assertEquals("the first cell asks for fourth or better", 4, ((Number) field("currentOption")).intValue());
        // Stat 2 is the place; for example, third place passes because 3 <= 4, and fifth fails.
        assertEquals("goal judged on the place " + place, place <= 4, passed);
        assertEquals("credits earn the race score", credits + game.decoder.getStat(4, player), game.settings[13]);
        leave(61);
        leave(62);
        waitFor(52);
        // settings[18] keeps one bit per cell; cell 2 is the bit 1 << 2 = 4.
        assertEquals("cell done", passed, (game.settings[18] & 1 << cell) != 0);
        press(BACK);
        waitFor(8);
    }

    @Test
    public void c_medalEventIsGradedOnThePlace() throws Exception {
        game.settings[22] = 0;
        choose(14);
        waitFor(14);
        press(BACK);
        waitFor(8);
        choose(53);
        waitFor(53);
        int credits = game.settings[13];
        int tokens = game.settings[23];
        press(SELECT);
        driveOneLap();
        waitFor(61, 30);
        int player = ((Number) field("playerSlot")).intValue();
        int place = game.decoder.getStat(2, player);
        int medal = ((Number) field("medal")).intValue();
        // For example, place 3 gives medal 2, so the bonus below adds 2000 credits; place 5 gives
        // medal 0 and adds nothing.
        assertEquals("gold 2, silver 3, bronze 4 for place " + place, place <= 2 ? 1 : place <= 3 ? 2 : place <= 4 ? 3 : 0, medal);
        assertEquals("tokens", tokens + game.decoder.getStat(8, player), game.settings[23]);
        credits += game.decoder.getStat(4, player);
        leave(61);
        leave(62);
        waitFor(53);
        int[] bonus = {0, 5000, 2000, 1000};
        assertEquals("medal bonus", credits + bonus[medal], game.settings[13]);
        // Medal m sets the low bit of settings[23 + m]: gold in 24, silver in 25, bronze in 26.
        assertEquals("medal kept", medal == 0 ? 0 : 1, game.settings[23 + medal] & 1);
        press(BACK);
        waitFor(8);
    }

    @Test
    public void d_resetCareerAfterDecliningTheCashIn() throws Exception {
        choose(9);
        waitFor(9);
        choose(58);
        waitFor(30);
        press(SELECT);
        waitFor(30);
        assertEquals("then offers to cash the credits in", 58, ((Integer) field("menuMode")).intValue());
        // Declining the cash-in still resets the career, so every career entry returns to its
        // empty value.
        press(BACK);
        waitFor(9);
        assertEquals("no car", -1, game.settings[12]);
        assertEquals("no credits", 0, game.settings[13]);
        assertEquals("no cells", 0, game.settings[18]);
        assertEquals("no medals", 0, game.settings[24] | game.settings[25] | game.settings[26]);
    }
}
