/*
 * The MIDlet. The first startApp builds the canvas, shows it, starts its thread and opens the
 * online client. GameWorld.suspend suspends the game (players closed, loop idle) until key 5 is
 * pressed, so pauseApp calls it, and a later startApp only shows the canvas again. GameWorld.pause
 * saves and ends the game loop, so only destroyApp calls it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMIDlet extends MIDlet {
    private GameWorld canvas;

    protected void startApp() {
        Display display = Display.getDisplay(this);
        if (canvas == null) {
            canvas = new GameWorld(this, display);
            display.setCurrent(canvas);
            new Thread(canvas).start();
            canvas.startGame();
            return;
        }
        display.setCurrent(canvas);
    }

    protected void pauseApp() {
        GameWorld.suspend();
    }

    protected void destroyApp(boolean unconditional) {
        GameWorld.pause();
    }
}
