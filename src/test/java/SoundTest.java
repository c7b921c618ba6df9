/*
 * Checks that turning sound off is stored and read back after a restart. The second run first
 * shows gameState 4 on screen 4, and after FIRE, sound is still off and the options label matches
 * the one captured in the first run.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.junit.Test;

public class SoundTest {
    @Test
    public void soundOffSurvivesARestart() throws Exception {
        // The record store lives in files under a fresh home folder, so that it outlives the MIDlet.
        System.setProperty("user.home", Files.createTempDirectory("home").toString());
        GameRunner game = GameRunner.start("--rms", "file");
        game.toMainMenu(true);
        // The fresh home folder holds no saved setting, and sound starts enabled.
        assertTrue((Boolean) game.get("soundEnabled"));
        game.press(-6);
        game.press(-20);
        assertTrue(game.waitFor(() -> game.screen() == 1, 3000));
        game.press(-5);
        assertTrue(game.waitFor(() -> !(Boolean) game.get("soundEnabled"), 3000));
        // The label is captured while sound is off, to compare with the restarted game.
        short[] off = (short[]) game.call("startLabel");
        game.stop();

        GameRunner again = GameRunner.start("--rms", "file");
        assertTrue(again.waitFor(() -> again.getInt("gameState") == 4 && again.screen() == 4, 20000));
        // Screen 4 stays until a key is pressed; FIRE moves past it.
        again.press(-20);
        assertTrue(again.waitFor(() -> again.screen() != 4, 3000));
        assertFalse((Boolean) again.get("soundEnabled"));
        assertArrayEquals(off, (short[]) again.call("startLabel"));
    }
}
