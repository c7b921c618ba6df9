import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void startReachesTheMainMenu() throws Exception {
        GameRunner game = GameRunner.start();
        game.toMainMenu();
        assertEquals(4, game.getInt("gameState"));
        assertEquals(0, game.screen());
    }
}
