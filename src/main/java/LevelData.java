/*
 * HTTP worker for GameWorld.httpRequest. The constructor starts its thread, which waits for
 * a request: the caller sets state 1, calls reset, sets stage 1 and then saveName (the URL) and
 * saveData (the body, posted when not null). The reply goes to buffer and loadedBytes and the
 * state becomes 6, or 5 on any failure. The caller counts timeoutRemaining down; on expiry it
 * calls stop, marks the worker abandoned and starts a new thread on it, which takes over from
 * the blocked one. State 2 ends the worker.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class LevelData implements Runnable {
    byte[] buffer;
    long timeoutRemaining;
    long timeoutDuration = 10000;
    /**
     * Bytes received so far and the length the server announced (-1 if none).
     */
    int loadedCount;
    int totalCount;
    int state;
    int stage;
    String saveName;
    byte[] saveData;
    boolean abandoned;
    static byte[] loadedBytes;
    private HttpConnection connection;
    private Thread worker;

    LevelData() {
        new Thread(this).start();
    }

    void reset() {
        abandoned = false;
        saveName = null;
        saveData = null;
        loadedBytes = null;
    }

    /**
     * Closing the connection makes a blocked read or write fail.
     */
    void stop() {
        try {
            connection.close();
        } catch (Exception ignored) {
        }
        connection = null;
    }

    public void run() {
        Thread self = Thread.currentThread();
        worker = self;
        while (state != 2 && worker == self) {
            try {
                Thread.sleep(50);
            } catch (Exception ignored) {
            }
            if (stage == 1 && saveName != null) {
                stage = 0;
                transfer(self);
            }
        }
    }

    private void transfer(Thread self) {
        HttpConnection c = null;
        InputStream in = null;
        try {
            c = (HttpConnection) Connector.open(saveName, Connector.READ_WRITE, true);
            connection = c;
            if (saveData != null) {
                c.setRequestMethod(HttpConnection.POST);
                c.setRequestProperty("Content-Length", "" + saveData.length);
                OutputStream out = c.openOutputStream();
                out.write(saveData);
                out.close();
            } else {
                c.setRequestMethod(HttpConnection.GET);
            }
            if (c.getResponseCode() != HttpConnection.HTTP_OK) {
                throw new Exception();
            }
            totalCount = (int) c.getLength();
            in = c.openInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] chunk = new byte[512];
            int n;
            while ((n = in.read(chunk)) > 0) {
                reply.write(chunk, 0, n);
                loadedCount += n;
            }
            if (!abandoned && worker == self) {
                buffer = reply.toByteArray();
                loadedBytes = buffer;
                state = 6;
            }
        } catch (Exception ex) {
            if (!abandoned && worker == self) {
                state = 5;
            }
        }
        try {
            in.close();
        } catch (Exception ignored) {
        }
        try {
            c.close();
        } catch (Exception ignored) {
        }
    }
}
