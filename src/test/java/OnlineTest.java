import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.util.Arrays;
import java.util.Scanner;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The online menu against the service stand-in (stubs/OnlineService.java), run in its own JVM. */
public class OnlineTest {
    static final int FIRE = -20, LSK = -21, RSK = -22, UP = -1, DOWN = -6;
    Process service;
    GameRunner game;

    @Before
    public void startService() throws Exception {
        service = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", "target/classes", "OnlineService", "game.jad")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(new File("target/online-service.log"))).start();
        for (int i = 0; i < 100; i++) {
            try (Socket s = new Socket("localhost", 8080)) {
                return;
            } catch (Exception notYet) {
                Thread.sleep(100);
            }
        }
    }

    @After
    public void stop() throws Exception {
        if (game != null) game.stop();
        service.destroy();
        service.waitFor();
    }

    /** Another player's request to the service: the lines of its reply. */
    static String[] post(String op, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:8080/" + op).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes("UTF-8"));
        }
        try (InputStream in = c.getInputStream()) {
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next().split("\n");
        }
    }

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
        return (Boolean) game.get("isLoggedIn");
    }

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
        assertEquals("ABCC", game.get("accountPassword"));
        press(DOWN, DOWN, DOWN, FIRE);
        await(30);
        assertFalse(loggedIn());
        assertEquals(session, game.get("sessionId"));

        // Another player is already on board 10 (enemies defeated) with 7.
        post("register", "RIVAL\nPASS\nR@X");
        post("stat", post("login", "RIVAL\nPASS")[1] + "\n10\n7");

        // Correct the password and log in; the login sends 9 defeated enemies.
        press(RSK);
        await(22);
        press(UP, UP, UP, FIRE, DOWN, FIRE, DOWN, DOWN, DOWN);
        game.set("totalKills", 9);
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

        // With the service stopped, logging out shows the network error screen (30), and the game
        // goes on.
        service.destroy();
        service.waitFor();
        press(RSK);
        await(21);
        press(FIRE);
        await(30);
        press(RSK);
        await(21);
    }

    /** The sync after each game sends the totals once: two games with one enemy defeated each give 2. */
    @Test
    public void twoGamesSendTheirTotal() throws Exception {
        post("register", "TWO\nPASS\nT@X");
        game = GameRunner.start();
        game.toMainMenu();
        press(DOWN, DOWN, DOWN, FIRE);
        await(21);
        press(FIRE);
        await(22);
        edit("TWO");
        press(DOWN);
        edit("PASS");
        press(DOWN, DOWN, DOWN, FIRE);
        await(36);
        press(FIRE, RSK, UP, UP, UP);
        for (int i = 0; i < 2; i++) {
            await(0);
            press(FIRE);
            await(11);
            press(FIRE);
            assertTrue(game.waitFor(() -> game.getInt("gameState") == 7, 60000));
            game.set("totalKills", game.getInt("totalKills") + 1);
            // Pause menu, Main menu, Yes: the menu syncs with the service (screen 36).
            press(LSK, DOWN, DOWN, DOWN, DOWN, FIRE, UP, FIRE);
            assertTrue(game.waitFor(() -> game.screen() == 36, 30000));
            press(FIRE);
        }
        String[] page = post("leaderboards/10?first=0&count=10", "");
        assertEquals("2", page[Arrays.asList(page).indexOf("TWO") - 1]);
    }

    @Test
    public void aReplyWithNoProfileLeavesTheSavedState() throws Exception {
        game = GameRunner.start();
        game.toMainMenu();
        int playSeconds = game.getInt("playSeconds");
        game.set("params", null);
        game.call("applyServerState");
        assertEquals(playSeconds, game.getInt("playSeconds"));
    }
}
