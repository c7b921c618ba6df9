/*
 * Walks the options screen. Toggling sound must change the label that startLabel returns, and
 * picking another language from the language menu must change how text 153 decodes while leaving
 * gameState at 4.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class OptionsTest {
    @Test
    public void soundAndLanguageChangeTheirMenuTexts() throws Exception {
        GameRunner game = GameRunner.start();
        game.toMainMenu();
        // -6 then -20 (DOWN and FIRE in OnlineTest) move to the second main-menu item and open it;
        // screen 1 is the result.
        game.press(-6);
        game.press(-20);
        assertTrue(game.waitFor(() -> game.screen() == 1, 3000));
        boolean sound = (Boolean) game.get("soundEnabled");
        // The label is captured before the toggle, so the check below catches a change of the
        // shown text and not just of the flag.
        short[] label = (short[]) game.call("startLabel");
        // -5 (RIGHT in PlayTest) flips soundEnabled on this screen.
        game.press(-5);
        assertTrue(game.waitFor(() -> (Boolean) game.get("soundEnabled") != sound, 3000));
        assertFalse(Arrays.equals(label, (short[]) game.call("startLabel")));

        // Item 2 opens the language menu; the language's own name (text 153) is a menu text.
        String name = (String) game.call("decodeShape", 153);
        game.press(-6);
        game.press(-20);
        assertTrue(game.waitFor(() -> game.screen() == 18, 3000));
        int language = game.getInt("languageIndex");
        // DOWN then FIRE picks another entry; the wait ends once languageIndex differs.
        game.press(-6);
        game.press(-20);
        assertTrue(game.waitFor(() -> game.getInt("languageIndex") != language, 3000));
        assertFalse(name.equals(game.call("decodeShape", 153)));
        assertEquals(4, game.getInt("gameState"));
    }
}
