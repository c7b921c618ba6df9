import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;

/** Starts the game as the phone does (MicroEmulator Headless with the project's JAD) and reads its state. */
final class GameRunner {
    private final Class<?> world;
    private final Object canvas;

    private GameRunner(Class<?> world) throws Exception {
        this.world = world;
        this.canvas = get("canvasInstance");
    }

    /** Extra arguments come after the defaults, so "--rms", "file" keeps records between starts. */
    static GameRunner start(String... extraArgs) throws Exception {
        final String[] all = new String[extraArgs.length + 5];
        System.arraycopy(new String[] {"--rms", "memory"}, 0, all, 0, 2);
        System.arraycopy(extraArgs, 0, all, 2, extraArgs.length);
        System.arraycopy(new String[] {"--propertiesjad", "game.jad", "GameMIDlet"}, 0, all, extraArgs.length + 2, 3);
        System.setProperty("java.awt.headless", "true");
        Thread t = new Thread(() -> org.microemu.app.Headless.main(all));
        t.setDaemon(true);
        t.start();
        for (int i = 0; i < 200; i++) {
            Object midlet = MIDletBridge.getCurrentMIDlet();
            if (midlet != null && midlet.getClass().getName().equals("GameMIDlet") && midlet != stopped) {
                Class<?> world = midlet.getClass().getClassLoader().loadClass("GameWorld");
                for (int j = 0; j < 200; j++) {
                    Field f = world.getDeclaredField("canvasInstance");
                    f.setAccessible(true);
                    if (f.get(null) != null) return new GameRunner(world);
                    Thread.sleep(50);
                }
            }
            Thread.sleep(50);
        }
        throw new IllegalStateException("the MIDlet did not start");
    }

    private static Object stopped;

    /** Ends the MIDlet as the phone does (destroyApp), so that start() can start it again. */
    void stop() throws Exception {
        stopped = MIDletBridge.getCurrentMIDlet();
        MIDletBridge.getMIDletAccess((javax.microedition.midlet.MIDlet) stopped).destroyApp(true);
    }

    Object get(String name) throws Exception {
        Field f = world.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    void set(String name, Object value) throws Exception {
        Field f = world.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    int getInt(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    Object call(String name, Object... args) throws Exception {
        for (Method m : world.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                // A method handle, because after 15 calls Method.invoke generates an accessor class
                // that the MIDlet class loader cannot define.
                java.lang.invoke.MethodHandle h = java.lang.invoke.MethodHandles.lookup().unreflect(m);
                if (!java.lang.reflect.Modifier.isStatic(m.getModifiers())) h = h.bindTo(canvas);
                try {
                    return h.invokeWithArguments(args);
                } catch (Exception | Error e) {
                    throw e;
                } catch (Throwable t) {
                    throw new RuntimeException(t);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Presses and releases a phone key, holding it for a few frames. */
    void press(int keyCode) throws Exception {
        call("keyPressed", keyCode);
        Thread.sleep(120);
        call("keyReleased", keyCode);
        Thread.sleep(120);
    }

    /** Types letters and digits into the open text editor after its text: DOWN cycles, RIGHT moves on. */
    void type(String text) throws Exception {
        Field f = get("textInput").getClass().getDeclaredField("text");
        f.setAccessible(true);
        for (char c : text.toCharArray()) {
            if (((String) f.get(get("textInput"))).length() > 0) press(-5);
            for (int i = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".indexOf(c); i >= 0; i--) press(-6);
        }
    }

    interface Condition { boolean holds() throws Exception; }

    boolean waitFor(Condition c, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (c.holds()) return true;
            Thread.sleep(50);
        }
        return c.holds();
    }

    /** The screen on top of the menu stack. */
    int screen() throws Exception {
        return ((int[]) get("screenStack"))[getInt("screenDepth")];
    }

    /** Goes from a fresh start to the main menu: language, sound prompt, splash, title. */
    void toMainMenu() throws Exception {
        toMainMenu(false);
    }

    /** The sound prompt opens on "off"; with soundOn, UP moves it to "on" first. */
    void toMainMenu(boolean soundOn) throws Exception {
        if (!waitFor(() -> getInt("gameState") == 4 && screen() == 18, 20000)) throw new AssertionError("no language menu");
        press(-20);
        if (!waitFor(() -> screen() == 4, 5000)) throw new AssertionError("no sound prompt");
        if (soundOn) press(-1);
        press(-20);
        if (!waitFor(() -> getInt("gameState") == 2 && getInt("stateTimer") <= 0, 20000)) throw new AssertionError("no title");
        press(53);
        // With the online service on, the account screen (22) sits above the main menu.
        if (waitFor(() -> getInt("gameState") == 4 && screen() == 22, 3000)) press(-22);
        if (!waitFor(() -> getInt("gameState") == 4 && getInt("screenDepth") == 0, 5000)) throw new AssertionError("no main menu");
    }

    /** From a fresh start: Play, Normal, the intro and the stage load, until play runs. */
    void toPlay() throws Exception {
        toMainMenu();
        press(-20);
        if (!waitFor(() -> screen() == 11, 5000)) throw new AssertionError("no difficulty menu");
        press(-20);
        if (!waitFor(() -> getInt("gameState") == 7, 60000)) throw new AssertionError("no play");
    }
}
