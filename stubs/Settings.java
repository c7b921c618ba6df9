// Stand-in for the online service client (leaderboard and account SDK), which is not available.
/*
 * Sends each call to the service stand-in (stubs/OnlineService.java) over the game's own loader:
 * GameWorld.httpRequest posts the operation's arguments, one a line, to OGC-Server-URL plus
 * the operation's name, and the leaderboard pages are plain GETs (GameWorld.httpGet) of the
 * address that the login reply gave. Each reply is a status line and then its values one a line;
 * the call answers GameWorld.handleResponse with the reply code it expects and either error 0 and
 * the table built from the reply, or the service's error, which the waiting screen looks up in
 * GameWorld.codeToText. A load that fails, times out or is cancelled answers NO_CONNECTION, the
 * first code of the HTTP side (the 2000 group). busy stays true while a Loader walks the queue;
 * GameWorld clears it at the end of the queue or on an error. enabled records that operation 100
 * has already been queued once.
 */
import java.util.Hashtable;
import java.util.Vector;

public final class Settings {
    static final int NO_CONNECTION = 2000;

    static boolean busy;
    static boolean enabled;
    static Object frameData;
    Object scoreCache;
    /**
     * Rows of the current leaderboard table: 1 for the header once a board is fetched, plus one
     * per addRow.
     */
    private int rows;

    Settings() {
    }

    void open(GameWorld canvas) {
    }

    void clear() {
        GameWorld.handleResponse(0, 0, null, null);
    }

    /**
     * Posts the arguments, one a line, to url, or GETs it when args is null. Returns the reply's
     * values after its status line, or null once the error has been handed to handleResponse.
     */
    private static String[] call(int code, String url, String[] args) {
        String body = "";
        for (int i = 0; args != null && i < args.length; i++) {
            body += (i > 0 ? "\n" : "") + (args[i] == null ? "" : args[i]);
        }
        byte[] reply = (args == null ? GameWorld.httpGet(url) : GameWorld.httpRequest(url, body.getBytes()))
                ? GameWorld.takeLoadedBytes() : null;
        int status = NO_CONNECTION;
        String[] lines = null;
        try {
            lines = new String(reply, "UTF-8").split("\n", -1);
            status = Integer.parseInt(lines[0].trim());
        } catch (Exception ignored) {
        }
        if (status != 0) {
            GameWorld.handleResponse(code, status, url, null);
            return null;
        }
        String[] values = new String[lines.length - 1];
        System.arraycopy(lines, 1, values, 0, values.length);
        return values;
    }

    /**
     * Field numbers and values in pairs, from the values' index from on.
     */
    private static Hashtable profile(String[] values, int from) {
        Hashtable profile = new Hashtable();
        for (int i = from; i + 1 < values.length; i += 2) {
            profile.put(Integer.valueOf(values[i]), values[i + 1]);
        }
        return profile;
    }

    /**
     * Answers code with error 0 and no table once the service has taken the call.
     */
    private static void send(int code, String op, String[] args) {
        if (call(code, GameWorld.ogcServerUrl + op, args) != null) {
            GameWorld.handleResponse(code, 0, null, null);
        }
    }

    /**
     * Logs in: a known name with its password opens a session and returns the stored profile.
     */
    void submitScore(String name, String password, int version, Object data, String text, boolean create) {
        String[] v = call(1, GameWorld.ogcServerUrl + "login", new String[]{name, password});
        if (v != null) {
            Hashtable reply = new Hashtable();
            reply.put("session_id", v[0]);
            reply.put("user_id", Integer.valueOf(v[1]));
            reply.put("user_email", v[2]);
            reply.put("leaderboard_cdn", v[3]);
            reply.put("profile_info", profile(v, 4));
            GameWorld.handleResponse(1, 0, null, reply);
        }
    }

    /**
     * Logs out: the session ends.
     */
    void fetchEntries(String session, int version) {
        send(2, "logout", new String[]{session});
    }

    void register(int version, String name, String password, String email, String platform, String role) {
        send(3, "register", new String[]{name, password, email});
    }

    /**
     * Password reminder.
     */
    void setName(int version, String name, String language) {
        send(4, "remind", new String[]{name});
    }

    void sendTimestamp(String session, int version, String key, String millis) {
        send(5, "time", new String[]{session, key, millis});
    }

    /**
     * Each player keeps his best value on the board of the stat.
     */
    void submitStat(String session, int version, int stat, int value, String text) {
        send(6, "stat", new String[]{session, "" + stat, "" + value});
    }

    /**
     * fields[0] holds the field numbers and fields[1] their values; they replace the stored ones.
     */
    void saveStats(String session, int version, String[][] fields) {
        String[] args = new String[1 + 2 * fields[0].length];
        args[0] = session;
        for (int i = 0; i < fields[0].length; i++) {
            args[1 + 2 * i] = fields[0][i];
            args[2 + 2 * i] = fields[1][i];
        }
        send(7, "save", args);
    }

    /**
     * Asks for the board of one stat; the reply names it, and handleResponse then fetches its rows.
     */
    void setField(String session, int version, int field, int value) {
        boardInfo(8, call(8, GameWorld.ogcServerUrl + "board", new String[]{session, "" + field}));
    }

    void clearField(int version, int field, String value) {
        boardInfo(9, call(9, GameWorld.ogcServerUrl + "boardinfo", new String[]{"" + field}));
    }

    /**
     * The service keeps no friends, so the relation list is empty.
     */
    void setText(String session, int version, String text) {
        if (call(12, GameWorld.ogcServerUrl + "friends", new String[]{session}) != null) {
            Hashtable reply = new Hashtable();
            reply.put("relation_list", new Vector());
            GameWorld.handleResponse(12, 0, null, reply);
        }
    }

    void refresh(String session, int version) {
        String[] v = call(13, GameWorld.ogcServerUrl + "profile", new String[]{session});
        if (v != null) {
            Hashtable reply = new Hashtable();
            reply.put("profile_info", profile(v, 0));
            GameWorld.handleResponse(13, 0, null, reply);
        }
    }

    void flush() {
        GameWorld.handleResponse(100, 0, null, null);
    }

    void fetchLeaderboard(String cdn, String current, int recordLength, int first, int count) {
        page(10, cdn + current, first, count);
    }

    void fetchRecords(String current, int recordLength, int first, int count) {
        page(14, GameWorld.ogcServerUrl + "leaderboards/" + current, first, count);
    }

    int rowCount() {
        return rows;
    }

    /**
     * A page here always comes in one reply, so there is no later chunk to limit.
     */
    void setRowLimit(int limit) {
    }

    void addRow(String rank) {
        rows++;
    }

    private static void boardInfo(int code, String[] v) {
        if (v != null) {
            Hashtable reply = new Hashtable();
            reply.put("current_cdn", v[0]);
            reply.put("current_record_length", Integer.valueOf(v[1]));
            reply.put("current_total_records", Integer.valueOf(v[2]));
            GameWorld.handleResponse(code, 0, null, reply);
        }
    }

    /**
     * Fetches rows first to first + count - 1 of a board, three values a row (rank, value, name).
     * handleResponse shows columns 0, 1 and 4; columns 9 ("1") and 10 (the row count) of the
     * first row size its table.
     */
    private void page(int code, String url, int first, int count) {
        String[] v = call(code, url + "?first=" + first + "&count=" + count, null);
        if (v == null) {
            return;
        }
        Vector list = new Vector();
        for (int i = 0; i + 2 < v.length; i += 3) {
            String[] row = new String[11];
            row[0] = v[i];
            row[1] = v[i + 1];
            row[4] = v[i + 2];
            list.addElement(row);
        }
        if (list.size() > 0) {
            ((String[]) list.elementAt(0))[9] = "1";
            ((String[]) list.elementAt(0))[10] = "" + list.size();
        }
        rows = 1;
        Hashtable reply = new Hashtable();
        reply.put("leaderboard", list);
        GameWorld.handleResponse(code, 0, null, reply);
    }
}
