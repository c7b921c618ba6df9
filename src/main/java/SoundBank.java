/*
 * Body of the sound thread that GameWorld starts on the first load. GameWorld.audioLoop serves
 * the queued play and stop requests and does not return while audioRunning is set. If it throws,
 * it is entered again while the game runs (bit 1 of stateFlags), because pauseAudioThread waits
 * for the loop to reach its sleep.
 */
public final class SoundBank implements Runnable {
    SoundBank(GameWorld canvas) {
    }

    public void run() {
        while ((GameWorld.stateFlags & 1) != 0) {
            try {
                GameWorld.audioLoop();
                return;
            } catch (Throwable t) {
                try {
                    Thread.sleep(50);
                } catch (Exception ignored) {
                }
            }
        }
    }
}
