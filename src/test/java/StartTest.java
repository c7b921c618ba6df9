import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import org.junit.After;
import org.junit.Test;

public class StartTest {
    GameRunner game;

    @After
    public void stop() throws Exception {
        if (game != null) game.stop();
    }

    @Test
    public void startReachesTheMainMenu() throws Exception {
        game = GameRunner.start();
        game.toMainMenu();
        assertEquals(4, game.getInt("gameState"));
        assertEquals(0, game.screen());
    }

    /** A stream that hands out one byte per read call, as a stream may. */
    static ByteArrayInputStream oneByteReads(byte... data) {
        return new ByteArrayInputStream(data) {
            @Override
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 1));
            }
        };
    }

    @Test
    public void dataIsReadWholeFromAStreamThatHandsOutPartOfIt() throws Exception {
        game = GameRunner.start();
        game.toMainMenu();
        // One file holding entry 0, of three bytes, at the stream's position.
        game.set("dataFileOffsets", new int[] {0, 1});
        game.set("currentFileIndex", 0);
        game.set("entryOffsets", new int[] {0});
        game.set("entrySizes", new int[] {3});
        game.set("streamPosition", 0);
        game.set("dataStream", oneByteReads((byte) 1, (byte) 2, (byte) 3));
        assertArrayEquals(new byte[] {1, 2, 3}, (byte[]) game.call("readDataEntry", 0));
        game.set("dataStream", oneByteReads((byte) 4, (byte) 5));
        assertArrayEquals(new byte[] {4, 5}, (byte[]) game.call("readBytes", 2));
        assertEquals(5, game.getInt("streamPosition"));
    }

    @Test
    public void bottomAlignedTextShowsItsLastLinesAndAnUnknownCharIsMeasured() throws Exception {
        game = GameRunner.start();
        game.toMainMenu();
        javax.microedition.lcdui.Graphics g = javax.microedition.lcdui.Image.createImage(128, 160).getGraphics();
        // A box a pixel short of two lines shows the last line of a long help text, and no more.
        int height = 2 * game.getInt("fontHeight") - 1;
        assertTrue((Boolean) game.call("drawWrappedShape", g, 69, 0, 0, 128, height, 0, 0x20));
        assertEquals(-game.getInt("letterSpacing"), game.call("measureText", "\u00e9"));
    }
}
