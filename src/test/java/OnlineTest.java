import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;

/** The online menu against the in-process service stand-in (stubs/Settings.java). */
public class OnlineTest {
    static final int FIRE = -20, RSK = -22, UP = -1, DOWN = -6;
    GameRunner game;

    void press(int... keys) throws Exception {
        for (int k : keys) game.press(k);
    }

    void await(int screen) throws Exception {
        assertTrue("screen " + screen + ", not " + game.screen(), game.waitFor(() -> game.screen() == screen, 5000));
    }

    /** Edits the form field at the cursor: FIRE opens the editor, FIRE takes the text. */
    void edit(String text) throws Exception {
        press(FIRE);
        game.type(text);
        press(FIRE);
    }

    boolean loggedIn() throws Exception {
        return (Boolean) game.get("debugMode");
    }

    @SuppressWarnings("unchecked")
    @Test
    public void registerLogInAndSeeTheLeaderboard() throws Exception {
        game = GameRunner.start();
        game.toMainMenu();
        press(DOWN, DOWN, DOWN, FIRE);
        await(21);

        // New account. A name under 3 characters is refused with text 181 and stays in the editor.
        press(DOWN, FIRE);
        await(22);
        press(FIRE);
        game.type("AB");
        press(FIRE);
        await(30);
        assertArrayEquals((short[]) game.call("getShape", 181), ((short[][]) game.get("stringParts"))[31]);
        press(RSK);
        await(23);
        game.type("C");
        press(FIRE);
        await(22);
        press(DOWN);
        edit("ABCD");
        press(DOWN);
        edit("ABCD");
        press(DOWN);
        edit("ABCD");
        press(DOWN, FIRE);
        await(28);
        press(FIRE);
        await(36);
        press(FIRE);
        await(34);
        // Screen 34 offers to log in with the new account.
        press(FIRE);
        await(36);
        assertTrue(loggedIn());
        String session = (String) game.get("sessionId");
        assertTrue(session != null);
        press(FIRE);
        await(21);

        // Log out.
        press(FIRE);
        await(36);
        assertFalse(loggedIn());
        press(FIRE);
        await(21);

        // Log in with a wrong password: the service refuses and the error screen 30 shows.
        press(FIRE);
        await(22);
        press(DOWN, FIRE, UP, FIRE);
        assertEquals("ABCC", game.get("messageB"));
        press(DOWN, DOWN, DOWN, FIRE);
        await(30);
        assertFalse(loggedIn());
        assertEquals(session, game.get("sessionId"));

        // Another player is already on board 10 (enemies defeated) with 7.
        Class<?> settings = game.get("leaderboard").getClass();
        java.lang.reflect.Field f = settings.getDeclaredField("boards");
        f.setAccessible(true);
        Hashtable<Object, Object> rival = new Hashtable<>();
        rival.put("RIVAL", 7);
        ((Hashtable<Object, Object>) f.get(null)).put(10, rival);

        // Correct the password and log in; the login sends 9 defeated enemies.
        press(RSK);
        await(22);
        press(UP, UP, UP, FIRE, DOWN, FIRE, DOWN, DOWN, DOWN);
        game.set("ammo2", 9);
        press(FIRE);
        await(36);
        assertTrue(loggedIn());
        assertFalse(session.equals(game.get("sessionId")));
        press(FIRE);
        await(21);

        // Leaderboards: one table per board of stats 8 to 11; the third is board 10 (header text
        // 40), best first.
        press(DOWN, DOWN, FIRE);
        await(36);
        press(FIRE);
        await(5);
        Vector<?> boards = (Vector<?>) game.get("records");
        assertEquals(4, boards.size());
        String[][] board = (String[][]) boards.elementAt(2);
        assertEquals("40", board[0][0]);
        assertEquals(3, board.length);
        assertArrayEquals(new String[] {"1", ".", "9", "ABC"}, board[1]);
        assertArrayEquals(new String[] {"2", ".", "7", "RIVAL"}, board[2]);
    }
}
