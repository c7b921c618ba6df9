/*
 * Body of the sound thread that GameWorld starts on the first load. GameWorld.audioLoop serves
 * the queued play and stop requests (each player call guarded there) and does not return while
 * audioRunning is set.
 */
public final class SoundBank implements Runnable {
    SoundBank(GameWorld canvas) {
    }

    public void run() {
        GameWorld.audioLoop();
    }
}
