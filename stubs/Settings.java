// Stand-in for the online service client (leaderboard and account SDK), which is not available.
/*
 * Compile-level stand-in. Every request that needs the server answers at once through
 * GameWorld.handleResponse with error code -1 (the waiting screen then shows text 191); clear
 * and flush answer with an empty success, which moves on to the next queued operation. busy
 * stays true while a Loader walks the queue; GameWorld clears it at the end of the queue or on
 * an error. enabled records that operation 100 has already been queued once.
 */
public final class Settings {
    static boolean busy;
    static boolean enabled;
    static Object frameData;
    Object scoreCache;

    Settings() {
    }

    void open(GameWorld canvas) {
    }

    void clear() {
        GameWorld.handleResponse(0, 0, null, null);
    }

    void submitScore(String deviceId, String name, int version, Object data, String text, boolean create) {
        GameWorld.handleResponse(1, -1, null, null);
    }

    void fetchEntries(String session, int version) {
        GameWorld.handleResponse(2, -1, null, null);
    }

    void register(int version, String deviceId, String name, String email, String platform, String role) {
        GameWorld.handleResponse(3, -1, null, null);
    }

    void setName(int version, String name, String language) {
        GameWorld.handleResponse(4, -1, null, null);
    }

    void sendTimestamp(String session, int version, String key, String millis) {
        GameWorld.handleResponse(5, -1, null, null);
    }

    void submitStat(String session, int version, int stat, int value, String text) {
        GameWorld.handleResponse(6, -1, null, null);
    }

    void saveStats(String session, int version, String[][] fields) {
        GameWorld.handleResponse(7, -1, null, null);
    }

    void setField(String session, int version, int field, int value) {
        GameWorld.handleResponse(8, -1, null, null);
    }

    void clearField(int version, int field, String value) {
        GameWorld.handleResponse(8, -1, null, null);
    }

    void setText(String session, int version, String text) {
        GameWorld.handleResponse(12, -1, null, null);
    }

    void refresh(String session, int version) {
        GameWorld.handleResponse(13, -1, null, null);
    }

    void flush() {
        GameWorld.handleResponse(100, 0, null, null);
    }

    /**
     * Follow-up requests made from inside handleResponse, which advances the queue itself, so
     * these send no reply.
     */
    void fetchLeaderboard(String cdn, String current, int recordLength, int first, int count) {
    }

    void fetchRecords(String current, int recordLength, int first, int count) {
    }

    int rowCount() {
        return 0;
    }

    void setRowLimit(int limit) {
    }

    void addRow(String name) {
    }
}
