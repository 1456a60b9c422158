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
        press(RIGHT);
        press(FIRE);
        waitFor(52);
        assertEquals("car saved", 1, game.settings[12]);
    }
}
