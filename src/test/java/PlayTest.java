import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest {
    int playerX(GameRunner game) throws Exception {
        Object player = game.get("player");
        java.lang.reflect.Field x = player.getClass().getSuperclass().getDeclaredField("x");
        x.setAccessible(true);
        return x.getInt(player);
    }

    @Test
    public void newGameReachesPlayAndRightMovesThePlayer() throws Exception {
        GameRunner game = GameRunner.start();
        game.toPlay();
        assertEquals(1, game.getInt("stage"));
        int x = playerX(game);
        game.call("keyPressed", -5);
        Thread.sleep(1500);
        game.call("keyReleased", -5);
        assertTrue(playerX(game) > x);
    }
}
