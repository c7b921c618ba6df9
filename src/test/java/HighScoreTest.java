/*
 * Checks that a game ending with score 5500 puts that score at its ranked place in the ten-entry
 * high score table. It also checks that the table reads back the same from the file-backed record
 * store after a new start.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.junit.Test;

public class HighScoreTest {
    @Test
    public void aFinishedGamesScoreEntersTheTopTenInOrderAndSurvivesARestart() throws Exception {
        // The record store lives in files under a fresh home folder, so that it outlives the MIDlet.
        System.setProperty("user.home", Files.createTempDirectory("home").toString());
        // The file option keeps the record store across both runs, and the fresh user.home set
        // above keeps scores from earlier runs out.
        GameRunner game = GameRunner.start("--rms", "file");
        game.toPlay();
        // One life and one point of health, then -5 held (the key PlayTest calls RIGHT), so the
        // first hit ends the game.
        game.set("score", 5500);
        game.set("lives", 1);
        game.set("health", 1);
        game.call("keyPressed", -5);
        assertTrue(game.waitFor(() -> game.getInt("gameState") == 4 && game.screen() == 9, 30000));
        // 5500 sits between 6000 and 5000, best first, ten entries in all.
        int[] expected = {10000, 9000, 8000, 7000, 6000, 5500, 5000, 4000, 3000, 2000};
        assertArrayEquals(expected, (int[]) game.get("highScores"));
        game.stop();

        GameRunner again = GameRunner.start("--rms", "file");
        // The second run only waits for gameState to reach 3 before reading the table back.
        assertTrue(again.waitFor(() -> again.getInt("gameState") >= 3, 20000));
        assertArrayEquals(expected, (int[]) again.get("highScores"));
    }
}
