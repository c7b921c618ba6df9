/*
 * Request thread for the online service. The caller has put the operation codes in
 * GameWorld.operationQueue and set operationIndex to 0. run sends the current operation; each reply to
 * GameWorld.handleResponse sends the next one, until runOperation passes the end of the list or
 * a reply carries an error, and both clear Settings.busy. The thread then ends, which is what
 * the waiting screens 29 and 31 look for.
 */
public final class Loader extends Thread {
    /**
     * The argument is not used; every caller passes 0.
     */
    Loader(int step) {
    }

    public void run() {
        Settings.busy = true;
        try {
            GameWorld.runOperation(GameWorld.operationIndex);
        } catch (Throwable t) {
            Settings.busy = false;
        }
        while (Settings.busy) {
            try {
                Thread.sleep(50);
            } catch (Exception ignored) {
            }
        }
    }
}
