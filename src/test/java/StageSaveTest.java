import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.junit.Test;

public class StageSaveTest {
    @Test
    public void theStageReachedIsSavedWhenItStartsAndSurvivesARestart() throws Exception {
        // The record store lives in files under a fresh home folder, so that it outlives the MIDlet.
        System.setProperty("user.home", Files.createTempDirectory("home").toString());
        GameRunner game = GameRunner.start("--rms", "file");
        game.toPlay();
        // What an exit of stage 2 sets: the next stage.
        game.set("nextStage", 3);
        assertTrue(game.waitFor(() -> game.getInt("stage") == 3 && game.getInt("gameState") == 7, 30000));
        game.stop();

        GameRunner again = GameRunner.start("--rms", "file");
        assertTrue(again.waitFor(() -> again.getInt("gameState") >= 3, 20000));
        assertEquals(3, again.getInt("stage"));
    }
}
