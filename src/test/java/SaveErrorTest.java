/*
 * Deleting record 1 from the game's record store makes saveProgress fail. The test then expects
 * errorFlag 2, and key 53 ('5') to clear the flag and leave gameState at 4.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SaveErrorTest {
    @Test
    public void failedWriteShowsTheSaveErrorScreenAndFiveGoesOn() throws Exception {
        GameRunner game = GameRunner.start();
        game.toMainMenu();
        // With false, openRecordStore creates nothing, so the store must already have been made by
        // the running game.
        RecordStore store = RecordStore.openRecordStore("SplatterHouseRMS", false);
        store.deleteRecord(1);
        store.closeRecordStore();
        game.call("saveProgress");
        assertTrue(game.waitFor(() -> game.getInt("errorFlag") == 2, 3000));
        game.press(53);
        assertTrue(game.waitFor(() -> game.getInt("errorFlag") == 0, 3000));
        assertEquals(4, game.getInt("gameState"));
    }
}
