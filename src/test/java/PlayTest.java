/*
 * Drives stage play through GameRunner. Each test starts a fresh game, moves the player by holding
 * RIGHT (-5) or tapping FIRE (-20), forces fields such as health, lives, stage or nextStage, and
 * waits on gameState, screen or stage. Some tests call internal methods such as sin, updateMapView
 * and loadLevel directly. The @After method stops whatever runner a test left in the game field.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class PlayTest {
    static final int RIGHT = -5;
    GameRunner game;

    @After
    public void stop() throws Exception {
        if (game != null) game.stop();
    }

    /**
     * x is declared on the player's superclass, so getDeclaredField on the player's own class
     * would not find it.
     */
    int playerX() throws Exception {
        Object player = game.get("player");
        java.lang.reflect.Field x = player.getClass().getSuperclass().getDeclaredField("x");
        x.setAccessible(true);
        return x.getInt(player);
    }

    @Test
    public void newGameReachesPlayAndRightMovesThePlayer() throws Exception {
        game = GameRunner.start();
        game.toPlay();
        assertEquals(1, game.getInt("stage"));
        int x = playerX();
        game.call("keyPressed", RIGHT);
        // Holding RIGHT for 1.5 seconds gives the game loop time to move the player before the
        // position is read again.
        Thread.sleep(1500);
        game.call("keyReleased", RIGHT);
        assertTrue(playerX() > x);
    }

    @Test
    public void anEnemysHitLowersHealthAndNoLivesLeftGivesGameOver() throws Exception {
        game = GameRunner.start();
        game.toPlay();
        game.set("lives", 1);
        game.call("keyPressed", RIGHT);
        Thread.sleep(1500);
        game.call("keyReleased", RIGHT);
        // Health dropping below 5 shows the walk reached an enemy; health is then forced to 1 so
        // the next hit ends the only life.
        assertTrue(game.waitFor(() -> game.getInt("health") < 5, 20000));
        game.set("health", 1);
        // Game over (screen 9), then the "Continue?" question (screen 10).
        assertTrue(game.waitFor(() -> game.getInt("gameState") == 4 && game.screen() == 9, 20000));
        // Screen 9 gives way to screen 10 with no key pressed.
        assertTrue(game.waitFor(() -> game.screen() == 10, 10000));
    }

    @Test
    public void theStage1WeaponIsPickedUpAndAThrowDefeatsAnEnemy() throws Exception {
        game = GameRunner.start();
        game.toPlay();
        game.set("health", 100);
        Object player = game.get("player");
        java.lang.reflect.Field itemType = player.getClass().getDeclaredField("itemType");
        itemType.setAccessible(true);
        // The weapon (animation 17) lies at x 60, before the first enemy at x 120.
        game.call("keyPressed", RIGHT);
        // itemType becomes 1 on pickup; RIGHT stays held until then.
        assertTrue(game.waitFor(() -> itemType.getInt(player) == 1, 10000));
        game.call("keyReleased", RIGHT);
        int score = game.getInt("score");
        // Up to 60 FIRE presses, stopping as soon as the score rises, which marks a defeated
        // enemy.
        for (int i = 0; i < 60 && game.getInt("score") == score; i++) game.press(-20);
        assertTrue(game.getInt("score") > score);
    }

    @Test
    public void theStageEndLoadsTheNextStage() throws Exception {
        game = GameRunner.start();
        game.toPlay();
        game.set("health", 100);
        game.call("keyPressed", RIGHT);
        // RIGHT stays held through stage 1 to its exit; gameState 7 is then the sign that stage 2
        // is running, as in the other stage tests.
        assertTrue(game.waitFor(() -> game.getInt("stage") == 2, 40000));
        game.call("keyReleased", RIGHT);
        assertTrue(game.waitFor(() -> game.getInt("gameState") == 7, 20000));
    }

    @Test
    public void attacksBeatTheBossOfStage21AndLoadTheNextStage() throws Exception {
        game = GameRunner.start();
        game.toPlay();
        // Setting nextStage jumps to stage 21 without playing the stages in between.
        game.set("nextStage", 21);
        assertTrue(game.waitFor(() -> game.getInt("stage") == 21 && game.getInt("gameState") == 7, 20000));
        game.set("health", 100);
        // Boss 41 stands at x 308 and can be hit while its step shows a frame other than 0.
        game.call("keyPressed", RIGHT);
        // Positions carry 10 fraction bits, so 300 << 10 is pixel x 300, 8 pixels left of the boss
        // at 308.
        assertTrue(game.waitFor(() -> playerX() >= 300 << 10, 20000));
        game.call("keyReleased", RIGHT);
        // Up to 300 FIRE presses, stopping once the stage number changes.
        for (int i = 0; i < 300 && game.getInt("stage") == 21; i++) game.press(-20);
        assertEquals(22, game.getInt("stage"));
    }

    @Test
    public void leavingTheLastStagePlaysTheEndingThenTheMenu() throws Exception {
        game = GameRunner.start();
        game.toPlay();
        // What the exit of stage 22 sets: a next stage past the last one.
        game.set("nextStage", 23);
        // gameState 11 comes first, then the main menu (gameState 4, screen 0) with stage back at
        // 1.
        assertTrue(game.waitFor(() -> game.getInt("gameState") == 11, 10000));
        assertTrue(game.waitFor(() -> game.getInt("gameState") == 4 && game.screen() == 0, 20000));
        assertEquals(1, game.getInt("stage"));
    }

    @Test
    public void sinAndCosHaveTheSignsOfTheirQuadrants() throws Exception {
        game = GameRunner.start();
        // Results are scaled by 1000: sin 150 degrees is 0.5, giving 500; sin 330 gives -500; and
        // cos 180 gives -1000.
        assertEquals(500, game.call("sin", 150));
        assertEquals(-500, game.call("sin", 330));
        assertEquals(-1000, game.call("cos", 180));
    }

    @Test
    public void aViewMovingDownStaysInsideTheTileBuffer() throws Exception {
        game = GameRunner.start();
        game.toPlay();
        // The game is suspended, and the test waits for bit 2 of stateFlags, before fields are
        // changed and methods are called directly.
        game.call("hideNotify");
        assertTrue(game.waitFor(() -> (game.getInt("stateFlags") & 2) == 2, 3000));
        // Stage 5 scrolls the buffer vertically; the view moves a part of a row past its end.
        game.set("stage", 5);
        // dy is one pixel past the panel height inside the tile rows of 8 pixels each; for
        // example, 20 rows and height 152 give 160 - 152 + 1 = 9.
        int dy = (game.getInt("panelTileRows") << 3) - game.getInt("panelHeight") + 1;
        // A multiple of 8 would land exactly on a row boundary, so it is bumped to keep a part-row
        // offset.
        if (dy % 8 == 0) dy++;
        // << binds looser than +, so the whole pixel sum is shifted into the 10-bit fixed point.
        game.set("viewY", (game.getInt("clipY") << 3) + dy << 10);
        game.call("updateMapView");
        // The camera must not be above the first buffered row, which is clipY times 8 pixels.
        assertTrue(game.getInt("clipY") << 3 <= game.getInt("cameraY"));
    }

    @Test
    public void aStageStartedFromACheckpointPastItsExitUnitIsBuilt() throws Exception {
        game = GameRunner.start();
        game.toPlay();
        game.call("hideNotify");
        assertTrue(game.waitFor(() -> (game.getInt("stateFlags") & 2) == 2, 3000));
        // Stage 20's kind-34 unit stands left of the checkpoint, so the build pass skips it.
        game.set("stage", 20);
        // A normal build of stage 20 first, then a rebuild from checkpoint x 1000 in the same
        // fixed point; the test passes if neither call throws.
        game.call("loadLevel", false);
        game.set("checkpointX", 1000 << 10);
        game.call("loadLevel", true);
    }
}
