/*
 * Checks that hideNotify sets bit 2 of stateFlags, that FIRE (-20) leaves it set, and that key 53,
 * the character '5', brings stateFlags to 5 on screen 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest {
    @Test
    public void hideNotifySuspendsAndFiveResumes() throws Exception {
        GameRunner game = GameRunner.start();
        game.toMainMenu();
        game.call("hideNotify");
        assertTrue(game.waitFor(() -> (game.getInt("stateFlags") & 2) == 2, 3000));
        game.press(-20);
        assertEquals(2, game.getInt("stateFlags") & 2);
        game.press(53);
        assertTrue(game.waitFor(() -> game.getInt("stateFlags") == 5, 3000));
        assertEquals(0, game.screen());
    }
}
