// Stand-in for the online service client (leaderboard and account SDK), which is not available.
/*
 * Does the service's work inside the game's process: accounts, sessions, the saved profile fields
 * and the leaderboards are kept in static tables for as long as the process runs. Every call
 * answers at once, on the caller's thread (the Loader), through GameWorld.handleResponse with the
 * reply code it expects and either error 0 and a reply computed from what was sent, or a service error
 * that the waiting screen looks up in GameWorld.codeToText. The texts do not name the codes, so
 * these are chosen by their groups: 3000 unknown session, 3102 login refused (unknown name or
 * wrong password), 3202 name already registered, 3302 reminder for an unknown name.
 * busy stays true while a Loader walks the queue; GameWorld clears it at the end of the queue or
 * on an error. enabled records that operation 100 has already been queued once.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class Settings {
    static final int NO_SESSION = 3000;
    static final int LOGIN_REFUSED = 3102;
    static final int NAME_TAKEN = 3202;
    static final int UNKNOWN_NAME = 3302;

    static boolean busy;
    static boolean enabled;
    static Object frameData;
    Object scoreCache;

    /**
     * name -> {password, email, profile (Integer field -> String value), Integer user id}.
     */
    private static Hashtable accounts = new Hashtable();
    /**
     * session id -> name.
     */
    private static Hashtable sessions = new Hashtable();
    /**
     * stat id (Integer) -> (name -> Integer best value).
     */
    private static Hashtable boards = new Hashtable();
    private static int sessionCount;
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
     * Logs in: a known name with its password opens a session and returns the stored profile.
     */
    void submitScore(String name, String password, int version, Object data, String text, boolean create) {
        Object[] account = (Object[]) accounts.get(name);
        if (account == null || !account[0].equals(password)) {
            GameWorld.handleResponse(1, LOGIN_REFUSED, null, null);
            return;
        }
        String session = "S" + ++sessionCount;
        sessions.put(session, name);
        Hashtable reply = new Hashtable();
        reply.put("session_id", session);
        reply.put("user_id", account[3]);
        reply.put("leaderboard_cdn", GameWorld.ogcServerUrl + "leaderboards/");
        reply.put("profile_info", account[2]);
        reply.put("user_email", account[1]);
        GameWorld.handleResponse(1, 0, null, reply);
    }

    /**
     * Logs out: the session ends.
     */
    void fetchEntries(String session, int version) {
        sessions.remove(session);
        GameWorld.handleResponse(2, 0, null, null);
    }

    void register(int version, String name, String password, String email, String platform, String role) {
        if (accounts.containsKey(name)) {
            GameWorld.handleResponse(3, NAME_TAKEN, null, null);
            return;
        }
        accounts.put(name, new Object[]{password, email, new Hashtable(), new Integer(accounts.size() + 1)});
        GameWorld.handleResponse(3, 0, null, null);
    }

    /**
     * Password reminder; the stand-in has no mail to send, so it only checks the name.
     */
    void setName(int version, String name, String language) {
        GameWorld.handleResponse(4, accounts.containsKey(name) ? 0 : UNKNOWN_NAME, null, null);
    }

    void sendTimestamp(String session, int version, String key, String millis) {
        GameWorld.handleResponse(5, sessions.containsKey(session) ? 0 : NO_SESSION, null, null);
    }

    /**
     * Each player keeps his best value on the board of the stat.
     */
    void submitStat(String session, int version, int stat, int value, String text) {
        String name = session == null ? null : (String) sessions.get(session);
        if (name == null) {
            GameWorld.handleResponse(6, NO_SESSION, null, null);
            return;
        }
        Hashtable board = board(stat);
        Integer best = (Integer) board.get(name);
        if (best == null || best.intValue() < value) {
            board.put(name, new Integer(value));
        }
        GameWorld.handleResponse(6, 0, null, null);
    }

    /**
     * fields[0] holds the field numbers and fields[1] their values; they replace the stored ones.
     */
    void saveStats(String session, int version, String[][] fields) {
        Hashtable profile = profile(session);
        if (profile == null) {
            GameWorld.handleResponse(7, NO_SESSION, null, null);
            return;
        }
        for (int i = 0; i < fields[0].length; i++) {
            profile.put(Integer.valueOf(fields[0][i]), fields[1][i]);
        }
        GameWorld.handleResponse(7, 0, null, null);
    }

    /**
     * Asks for the board of one stat; the reply names it, and handleResponse then fetches its rows.
     */
    void setField(String session, int version, int field, int value) {
        if (profile(session) == null) {
            GameWorld.handleResponse(8, NO_SESSION, null, null);
            return;
        }
        GameWorld.handleResponse(8, 0, null, boardInfo(field));
    }

    void clearField(int version, int field, String value) {
        GameWorld.handleResponse(9, 0, null, boardInfo(field));
    }

    /**
     * The stand-in keeps no friends, so the relation list is empty.
     */
    void setText(String session, int version, String text) {
        if (profile(session) == null) {
            GameWorld.handleResponse(12, NO_SESSION, null, null);
            return;
        }
        Hashtable reply = new Hashtable();
        reply.put("relation_list", new Vector());
        GameWorld.handleResponse(12, 0, null, reply);
    }

    void refresh(String session, int version) {
        Hashtable profile = profile(session);
        if (profile == null) {
            GameWorld.handleResponse(13, NO_SESSION, null, null);
            return;
        }
        Hashtable reply = new Hashtable();
        reply.put("profile_info", profile);
        GameWorld.handleResponse(13, 0, null, reply);
    }

    void flush() {
        GameWorld.handleResponse(100, 0, null, null);
    }

    void fetchLeaderboard(String cdn, String current, int recordLength, int first, int count) {
        GameWorld.handleResponse(10, 0, null, page(current, first, count));
    }

    void fetchRecords(String current, int recordLength, int first, int count) {
        GameWorld.handleResponse(14, 0, null, page(current, first, count));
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

    private static Hashtable board(int stat) {
        Hashtable board = (Hashtable) boards.get(new Integer(stat));
        if (board == null) {
            boards.put(new Integer(stat), board = new Hashtable());
        }
        return board;
    }

    private static Hashtable profile(String session) {
        Object name = session == null ? null : sessions.get(session);
        return name == null ? null : (Hashtable) ((Object[]) accounts.get(name))[2];
    }

    private static Hashtable boardInfo(int field) {
        Hashtable reply = new Hashtable();
        reply.put("current_cdn", "" + field);
        reply.put("current_record_length", new Integer(11));
        reply.put("current_total_records", new Integer(board(field).size()));
        return reply;
    }

    /**
     * Rows first to first + count - 1 of the board, best first. handleResponse shows columns 0
     * (rank), 1 (value) and 4 (name); columns 9 ("1") and 10 (the row count) of the first row size
     * its table.
     */
    private Hashtable page(String current, int first, int count) {
        Hashtable board = board(Integer.parseInt(current));
        Vector names = new Vector();
        for (Enumeration e = board.keys(); e.hasMoreElements();) {
            Object name = e.nextElement();
            int value = ((Integer) board.get(name)).intValue();
            int at = 0;
            while (at < names.size() && ((Integer) board.get(names.elementAt(at))).intValue() >= value) {
                at++;
            }
            names.insertElementAt(name, at);
        }
        Vector list = new Vector();
        for (int i = first; i < names.size() && i < first + count; i++) {
            String name = (String) names.elementAt(i);
            String[] row = new String[11];
            row[0] = "" + (i + 1);
            row[1] = "" + board.get(name);
            row[4] = name;
            list.addElement(row);
        }
        if (list.size() > 0) {
            ((String[]) list.elementAt(0))[9] = "1";
            ((String[]) list.elementAt(0))[10] = "" + list.size();
        }
        rows = 1;
        Hashtable reply = new Hashtable();
        reply.put("leaderboard", list);
        return reply;
    }
}
