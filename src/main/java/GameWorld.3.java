/*
 * Persists save data in a record store, plays up to eight MIDI tracks and turns device key codes
 * into bitmasks for the game loop. Sound requests go through a handshake: queueSound and
 * queueTrack only write pending-request fields, and audioLoop, running on its own thread, reads
 * them to start, stop or restart players. Callers that must change the players directly
 * (stopAllSounds, resetPlayers) first call pauseAudioThread so that audioLoop is asleep while they
 * work. keyPressed rebuilds the players and replays parked requests when a confirm key is pressed
 * in the pause state. loadResourceData polls a LevelData worker while repainting the canvas.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Nearly all state is static, so the static helpers and the single canvasInstance (set in the
 * constructor) share one set of fields.
 */
public final class GameWorld extends Canvas implements Runnable, PlayerListener
{
    /**
     * Upper bound for every loop over the parallel slot arrays players, resourceStreams,
     * cellStarts, cellCounts and actorIndices.
     */
    private final static byte MAX_SOUNDS = 8;
    /**
     * A track with this bit set skips the 300 ms throttle in queueSound, is parked in
     * activePlayerId while isInitialized is set, is gated by isSoundOn rather than isPaused, and
     * its slot is recorded in currentTrack3.
     */
    private final static int LOOP_BIT = 0x8000;

    private static int[] menuOffsets = {0, 3};

    /**
     * Bitmask over keyCodeMap rows; while bit 2 of stateFlags is set, only keys in this mask are
     * acted on by keyPressed.
     */
    private final static int KEY_MASK_CONFIRM = 0x80020;

    /**
     * The low nine bits of a track code name the resource and index ordinalsC; for example 0x8005
     * & 0x1ff = 5 loads "/a5".
     */
    private final static int SPRITE_ANIM_WIDTH_MASK = 0x1ff;
    /**
     * Bits 13 and 14 of a track code are read as (track >> 13) & 3; a nonzero value makes
     * acquirePlayer return 0 and audioLoop skip the request, and createPlayer stores it in
     * cellStarts.
     */
    private final static int SPRITE_ANIM_HEIGHT_SHIFT = 13;
    private final static int SPRITE_ANIM_HEIGHT_MASK = 3;
    private static int[] bankOffsets = {0, 11, 44, 61};
    private static String defaultText;
    private static byte[] glyphHeights;
    private static int[] actorSlots;
    private static int[] hitTimers;
    /**
     * Sticky flag: a failed write sets it with |=, and from then on readRecord and writeRecord
     * return at once.
     */
    private static boolean introFlag = false;
    private static byte errorFlag = 0;
    private static int[] ordinalsC;
    private static byte frameRate;
    /**
     * Time of the last accepted sound request, used by queueSound's 300 ms throttle.
     */
    private static long elapsedTime;
    private static boolean isSoundOn;
    private static boolean isPaused;
    /**
     * While true the players count as unavailable: acquirePlayer returns -1, stopAllSounds and
     * resetPlayers do nothing, and looping requests are parked in activePlayerId and pendingParam.
     */
    private static boolean isInitialized;
    /**
     * Held true while keyPressed rebuilds players; waitWhileBusy spins until it clears.
     */
    private static boolean keyLocked;
    private static boolean acquiring;
    private static Player[] players;
    private static InputStream[] resourceStreams;
    private static int[] cellStarts;
    /**
     * Track code held by each slot; -1 marks an empty slot or one whose creation failed.
     */
    private static int[] cellCounts;
    /**
     * Param passed with the playing sound in each slot; 0 once stopped or reset.
     */
    private static int[] actorIndices;
    private static byte activeCount;
    /**
     * Slot of the current looping track, or -1; acquirePlayer never recycles this slot.
     */
    private static byte currentTrack3;
    private static int currentTrack;
    /**
     * Pending play request written by queueSound and consumed by audioLoop; -1 means none.
     */
    private static int pendingSoundId;
    private static int activePlayerId;
    private static int pendingParam;
    /**
     * Slot that audioLoop should restart from time zero; -1 means none.
     */
    private static int currentTrack2;
    /**
     * audioPaused is set by audioLoop while it sleeps, and audioLoopWaiting keeps it sleeping, so
     * pauseAudioThread can wait for a quiet point.
     */
    private static boolean audioPaused;
    private static boolean audioLoopWaiting;
    private static boolean audioRunning;
    /**
     * Pending play request (track, with its param in menuPage); -1 means none. menuLastSelection
     * is the pending stop request in the same form.
     */
    private static int menuSelection;
    private static int menuPage;
    private static int menuLastSelection;
    private static LevelData levelData;
    /**
     * heldKeys holds the keys now down, lastTickB the keys pressed and elapsedB the keys released
     * since the last resetInputState, which zeroes them all.
     */
    private static long heldKeys;
    private static long lastTickB;
    private static long justPressedKeys;
    private static int buttonCount;
    private static long[] frameDurations;
    private static long elapsedB;
    private static long elapsedC;
    private static long elapsedD;
    /**
     * Row i lists the key codes that map to bit i of a key mask, so at most 64 rows fit in a long;
     * the row count also sizes frameDurations.
     */
    private final static int[][] keyCodeMap;
    private static GameWorld canvasInstance;
    private static long frameTime;
    private static long frameStart;
    public static int stateFlags;
    public static Random random;
    public static short autoSaveDelay;
    private static Settings leaderboard;
    private static String cdnUrl;
    private static String fallbackText;
    private static Hashtable params;
    private static Splatterhouse game;
    private static int animFrame2;
    public static long frameCounter;
    public static int gameState;
    private static long frameStart2;
    private static boolean musicQueued;
    private static int[] actorKinds;
    private static int actorIndex;
    private static boolean animLoop;
    static int alphaLevel;
    private static boolean gameOver2;

    /**
     * Returns null when the flag is set, the record is absent or any exception occurs.
     */
    private static ByteArrayInputStream readRecord( final int itemID )
    {
        ByteArrayInputStream result = null;
        byte[] buf;
        RecordStore storage;
        if( introFlag ) return null;
        storage = openSaveStore( "SplatterHouseRMS" );
        try
        {
            // Record store ids start at 1, so item 0 is record 1.
            if( (buf = storage.getRecord( itemID + 1 )) != null ) result = new ByteArrayInputStream( buf );
            storage.closeRecordStore();
        }
        catch( final Exception ex ){}
        return result;
    }

    /**
     * Overwrites record itemID + 1 and returns true on success. A failure sets introFlag for good
     * and errorFlag to 1; a success sets errorFlag to 0 but leaves introFlag as it was.
     */
    private static boolean writeRecord( final int itemID, final ByteArrayOutputStream data )
    {
        boolean res;
        byte[] buf;
        RecordStore storage;
        if( introFlag ) return false;
        res = false;
        try
        {
            buf = data.toByteArray();
            storage = openSaveStore( "SplatterHouseRMS" );
            storage.setRecord( itemID + 1, buf, 0, buf.length );
            storage.closeRecordStore();
            res = true;
        }
        catch( final Exception ex )
        {
            res = false;
        }
        introFlag |= !res;
        errorFlag = (byte) (!res ? 1 : 0);
        return res;
    }

    /**
     * Frees a slot completely: marks it empty, closes its player, clears its param and drops it as
     * the looping slot.
     */
    private static void resetTrack( final int i )
    {
        cellCounts[i] = -1;
        cellStarts[i] = -1;
        closePlayer( i );
        actorIndices[i] = 0;
        if( i == currentTrack3 ) currentTrack3 = -1;
    }

    /**
     * Nulling the player is what lets acquirePlayer treat the slot as free.
     */
    private static void closePlayer( final int idx)
    {
        try
        {
            if( players[idx] != null )
            {
                players[idx].close();
                players[idx] = null;
                resourceStreams[idx] = null;
            }
        }
        catch( final Throwable t ){}
    }

    /**
     * Sets the VolumeControl level from frameRate, which the constructor reads from the first byte
     * of "c.p", before starting; all errors are swallowed.
     */
    private static void startPlayer(final int idx )
    {
        try
        {
            VolumeControl vol;
            if( (vol = (VolumeControl) ((Controllable) players[idx]).getControl("VolumeControl")) != null )
                vol.setLevel( GameWorld.frameRate );
            players[idx].start();
            }
        catch( final Throwable t ){}
    }

    /**
     * Example: cellCounts 0x2007 opens "/a7" and stores 1 in cellStarts. On any failure cellCounts
     * becomes -1, which acquirePlayer checks after the call.
     */
    private static void createPlayer( final int idx )
    {
        try
        {
            resourceStreams[idx] = openResource( "a" + (cellCounts[idx] & SPRITE_ANIM_WIDTH_MASK) );
            cellStarts[idx] = cellCounts[idx] >> SPRITE_ANIM_HEIGHT_SHIFT & SPRITE_ANIM_HEIGHT_MASK;
            players[idx] = Manager.createPlayer( resourceStreams[idx], "audio/midi" );
            players[idx].realize();
        }
        catch( final Throwable t )
        {
            cellCounts[idx] = -1;
        }
    }

    /**
     * Stops and deallocates but keeps the player object, so the slot can be restarted; it also
     * drops the parked looping request if it was this track.
     */
    private static void stopPlayer( final int idx )
    {
        try
        {
            players[idx].stop();
            players[idx].deallocate();
        }
        catch( final Throwable ex ){}
        actorIndices[idx] = 0;
        if( activePlayerId == cellCounts[idx] ) activePlayerId = -1;
    }

    /**
     * Returns only after audioLoop has reached its sleep and set audioPaused; the caller must
     * clear audioLoopWaiting afterwards to let the loop go on.
     */
    private static void pauseAudioThread()
    {
        audioLoopWaiting = true;
        while( !audioPaused ) try{ Thread.sleep( 1  ); }catch( final Exception ex ){}
    }

    /**
     * If an idle slot already holds this track, that index is returned and its player reused
     * without reloading. Otherwise the first null slot is used, or else the highest idle slot that
     * is not the looping one is reset. The chosen slot gets a new player, and -1 is returned if
     * creation fails.
     */
    private static int acquirePlayer( final int track )
    {
        int candidate2;
        int candidate1;
        int i;
        int cell;
        // Set for the whole call and cleared on every return path.
        acquiring = true;
        waitWhileBusy();
        if( isInitialized )
        {
            acquiring = false;
            return -1;
        }
        else if( (track >> SPRITE_ANIM_HEIGHT_SHIFT & SPRITE_ANIM_HEIGHT_MASK) >= 1 )
        {
            acquiring = false;
            return 0;
        }
        candidate1 = -1;
        candidate2 = -1;
        for( i = 0; i < MAX_SOUNDS; ++i )
        {
            if( players[i] == null )
            {
                if( candidate1 < 0 ) candidate1 = i;
            }
            else if( players[i].getState() != Player.STARTED &&
                    i != currentTrack3 )
            {
                candidate2 = i;
                if( cellCounts[i] == track ) break;
            }
        }
        if( i < MAX_SOUNDS )
        {
            acquiring = false;
            return i;
        }
        else
        {
            if( candidate1 >= 0 ) i = candidate1;
            else
            {
                i = candidate2;
                resetTrack( candidate2 ); // free up slot
            }
        }
        cellCounts[i] = track;
        createPlayer( i );
        if( cellCounts[i] < 0 ) i = -1;
        acquiring = false;
        return i;
    }

    /**
     * Posts a play request for audioLoop. Non-looping requests within 300 ms of the last accepted
     * one are dropped; for example, a call 200 ms after another is ignored. A request still
     * pending gets one 1 ms sleep and is then replaced.
     */
    private static void queueSound( final int track, final int param )
    {
        long tm;
        waitWhileBusy();
        if( isInitialized )
        {
            if( (track & LOOP_BIT) != 0 )
            {
                activePlayerId = track;
                pendingParam = param;
            }
            return;
        }
        if( ((tm = System.currentTimeMillis()) - elapsedTime) < 300 && (track & LOOP_BIT) == 0 ) return;
        elapsedTime = tm;
        if( menuSelection >= 0 ) try{ Thread.sleep( 1 ); }catch( final Exception ex ){}
        menuSelection = track;
        menuPage = param;
    }

    private static void waitWhileBusy()
    {
        while( keyLocked ) try{ Thread.sleep( 1 ); }catch( final Exception ex ){}
    }

    /**
     * Parks the audio thread, closes every slot, clears the looping and current tracks, then lets
     * the thread go on.
     */
    private static void stopAllSounds( final boolean resume )
    {
        activePlayerId = -1;
        waitWhileBusy();
        if( !isInitialized )
        {
            pauseAudioThread();
            for( int i = 0; i < MAX_SOUNDS; ++i )
                if( players[i] != null ) resetTrack( i );
            currentTrack = currentTrack3 = -1;
            audioLoopWaiting = false;
            System.gc();
        }
    }

    /**
     * Posts a stop request for audioLoop, ignored if the same one is already pending; while
     * isInitialized is set, only currentTrack gets through.
     */
    private static void queueTrack( final int track )
    {
        if( activePlayerId == track ) activePlayerId = -1;
        if( isInitialized )
        {
            if( track != currentTrack )
            {
                return;
            }
        }
        if( menuLastSelection == track ) return;
        // Waits until audioLoop has taken the previous stop request, so none is overwritten.
        while( menuLastSelection >= 0 ) try{Thread.sleep( 1 );}catch( final Exception ex ){}
            menuLastSelection = track;
    }

    /**
     * Unlike stopAllSounds, this stops started players but keeps them loaded for reuse.
     */
    private static void resetPlayers()
    {
        if( !isInitialized )
        {
            pauseAudioThread();
            for( int i = 0; i < MAX_SOUNDS; ++i )
            {
                // The else pairs with the inner if, so a loaded slot that is not started only has
                // its param cleared, and empty slots are untouched.
                if( cellCounts[i] >= 0 )
                     if( players[i].getState() == Player.STARTED ) stopPlayer( i );
                else actorIndices[i] = 0;
            }
            currentTrack = currentTrack3 = -1;
            audioLoopWaiting = false;
        }
    }

    /**
     * track >= 0 matches that exact code, -3 matches any started looping track, and -1 or any
     * other negative matches any started player.
     */
    public static boolean isPlaying( final int track )
    {
        int i;
        for( i = 0; i < MAX_SOUNDS; ++i )
        {
            if( players[i] == null ) continue;
            if( players[i].getState() == Player.STARTED )
            {
                if( track >= 0 )
                {
                    if( track == cellCounts[i] ) return true;
                }
                else if( track == -1 ) return true;
                else if( track == -3 )
                {
                    if( (cellCounts[i] & LOOP_BIT) != 0 ) return true;
                }
                else return true;
            }
        }
        return false;
    }

    /**
     * Each pass handles the stop request, then the restart request, then the play request, and
     * then sleeps in 50 ms steps for as long as audioLoopWaiting is set.
     */
    public static void audioLoop()
    {
        audioRunning = true;
        do
        {
            // The single-pass do/while lets each break skip the rest of the request handling and
            // go straight to the sleep.
            do
            {
                if( menuLastSelection >= 0 )
                {
                    final int i = menuLastSelection;
                    for( int i2 = 0; i2 < MAX_SOUNDS; ++i2 )
                    {
                        if( cellCounts[i2] == i )
                            if( players[i2].getState() == Player.STARTED ) stopPlayer( i2 );
                        else actorIndices[i2] = 0;
                    }
                    // A stop for the track that is pending play also cancels that play.
                    if( menuLastSelection == menuSelection ) menuSelection = -1;
                    menuLastSelection = -1;
                }
                if( currentTrack2 != -1 )
                {
                    final int i = currentTrack2;
                    try
                    {
                        players[i].setMediaTime( 0 );
                    }
                    catch( final Throwable t ){}
                    startPlayer( i );
                    try
                    {
                        players[i].setMediaTime( 0 );
                    }
                    catch( final Throwable t ){}
                    currentTrack2 = -1;
                }
                if( menuSelection >= 0 )
                {
                    final int track = menuSelection;
                    menuSelection = -1;

                    final int param = menuPage;

                    int i;
                    if( isInitialized )
                    {
                        if( (track & LOOP_BIT) != 0 )
                        {
                            activePlayerId = track;
                            pendingParam = param;
                        }
                        break;
                    }
                    else if( (track >> SPRITE_ANIM_HEIGHT_SHIFT & SPRITE_ANIM_HEIGHT_MASK) >= 1 )
                    {
                        break;
                    }
                    // Counts started players and deallocates prefetched ones; null slots are
                    // marked empty.
                    activeCount = 0;
                    for( i = 0; i < MAX_SOUNDS; ++i )
                    {
                        if( players[i] != null )
                        {
                            if( players[i].getState() == Player.STARTED ) ++activeCount;
                            else if( players[i].getState() == Player.PREFETCHED )
                                players[i].deallocate();
                        }
                        else // no player
                        {
                            cellCounts[i] = -1;
                        }
                    }
                    // A looping request needs isSoundOn and any other request needs isPaused, or
                    // the request is dropped.
                    boolean isLoop;
                    if( (isLoop = (track & LOOP_BIT) != 0) && !isSoundOn ||
                            !isLoop && !isPaused ) break;
                    // Only the first started slot is checked. Example: a looping track of ordinal
                    // 2 plays and a looping request of ordinal 3 arrives, so the old one stops and
                    // the new one starts; a request of ordinal 2 or lower is dropped. Non-looping
                    // requests are always dropped while anything plays.
                    for( i = 0; i < MAX_SOUNDS; ++i )
                        if( players[i] != null && players[i].getState() == Player.STARTED ) break;
                    if( i != MAX_SOUNDS )
                    {
                        if( !isLoop ) break;
                        final int i2 = cellCounts[i];
                        if( ordinalsC[i2 & SPRITE_ANIM_WIDTH_MASK] >= ordinalsC[track & SPRITE_ANIM_WIDTH_MASK] ) break;
                        stopPlayer( i );
                    }
                    int idx;
                    if( (idx = acquirePlayer( track )) >= 0 )
                    {
                        if( isLoop ) currentTrack3 = (byte) idx;
                        // With param 1 the slot's param is left unchanged and no listener is
                        // added.
                        if( param != 1 )
                        {
                            actorIndices[idx] = param;
                            players[idx].addPlayerListener( canvasInstance );
                        }
                        startPlayer( idx );
                        try
                        {
                            players[idx].setMediaTime( 0 );
                        }
                        catch( final Throwable t ){}
                    }
                }
            }
            while( false );
            audioPaused = true;
            do
            {
                try
                {
                    Thread.sleep( 50 );
                }
                catch( final Exception ex ){}
            }
            while( audioLoopWaiting );
            audioPaused = false;
        }
        while( audioRunning );
    }

    /**
     * Stops playing players before storing the new sound setting.
     */
    private static void setPauseFlags( final boolean isSoundOn2, final boolean isPaused2 )
    {
        resetPlayers();
        isSoundOn = isSoundOn2;
        isPaused = false;
    }

    /**
     * Same load with no data to store.
     */
    public static boolean loadSound(final String saveRecordName )
    {
        return loadResourceData( saveRecordName, (byte[]) null );
    }

    /**
     * Resets levelData for a new load, then polls every 50 ms until its state becomes 6 (returns
     * true) or 5 (returns false).
     */
    public static boolean loadResourceData( final String saveRecordName, final byte[] updateData )
    {
        final LevelData levelDataHolder;
        final byte[] saveData;
        final String saveName;
        LevelData lh = (levelDataHolder = levelData);
        saveData = updateData;
        saveName = saveRecordName;
        levelDataHolder.buffer = null;
        lh.timeoutRemaining = lh.timeoutDuration;
        lh.loadedCount = lh.totalCount = 0;
        lh.state = 1;
        lh.reset();
        lh.stage = 1;
        lh.saveName = saveName;
        lh.saveData = saveData;
        long elapsed = 0;
        lh.timeoutDuration = 10000;
        while( true )
        {
            if( levelData.state == 6 || levelData.state == 5 ) break;
            final long ticks = tickElapsed();
            LevelData current = levelData;
            lh = current;
            // The countdown runs off tickElapsed deltas; on expiry the worker is stopped, marked
            // abandoned, set to state 5 and stage 2, and started again on a new thread.
            if( current.timeoutRemaining != 0 )
            {
                if( (current.timeoutRemaining -= ticks) <= 0 )
                {
                    current.timeoutRemaining = 0;
                    current.stop();
                    current.abandoned = true;
                    current.state = 5;
                    current.stage = 2;
                    System.gc();
                    new Thread( current ).start();
                }
            }
            
            // These keys cancel the load: the worker is stopped and false is returned.
            if( wasPressed( 9217L ) )
            {
                levelData.stop();
                return false;
            }
            
            resetInputState();
            // animFrame2 cycles 0, 1, 2; repaint and serviceRepaints paint at once on each poll.
            animFrame2 = ++animFrame2 % 3;
            ((canvasInstance instanceof Canvas) ? canvasInstance : canvasInstance).repaint();
            ((canvasInstance instanceof Canvas) ? canvasInstance : canvasInstance).serviceRepaints();
            try
            {
                Thread.sleep( 50 );
            }
            catch( final Exception ex ){}
        }
        if( levelData.state == 6 ) return true;
        return false;
    }

    /**
     * Hands over the loaded buffer and clears it, so a second call returns null.
     */
    public static byte[] takeLoadedBytes()
    {
        final byte[] loadedBytes = LevelData.loadedBytes;
        LevelData.loadedBytes = null;
        return loadedBytes;
    }

    /**
     * Example: a code listed in rows 0 and 5 gives 0x21; the break only leaves the inner loop, so
     * every matching row adds its bit, and an unknown code gives 0.
     */
    private static long keyMask( final int keyCode )
    {
        long mask;
        int i;
        int j;
        mask = 0;
        for( i = 0; i < keyCodeMap.length; ++i )
            for( j = 0; j < keyCodeMap[i].length; ++j )
                if( keyCodeMap[i][j] == keyCode ) { mask |= 1L << i; break; }
        return mask;
    }

    /**
     * In the pause state, a confirm key rebuilds the players of loaded slots, restarts the parked
     * looping track, replays the parked request, queues looping music if its conditions hold, and
     * resumes play; other keys are ignored. Outside the pause state, presses are recorded in
     * heldKeys and lastTickB.
     */
    public final void keyPressed(final int keyCode )
    {
        long kb;
        if( keyCode == 0 ) return;
        if( (kb = keyMask( keyCode )) == 0 ) return;
        if( (stateFlags & 2) == 2 )
        {
            long extraKeys = 0;
            if( (kb & KEY_MASK_CONFIRM) != 0 )
            {
                if( (stateFlags & 2) == 2 )
                {
                    resetInputState();
                    System.gc();
                    if( GameWorld.isInitialized )
                    {
                        // Blocks queueSound, acquirePlayer and stopAllSounds callers while players
                        // are rebuilt.
                        GameWorld.keyLocked = true;
                        GameWorld.isInitialized = false;
                        for( int i = 0; i < GameWorld.MAX_SOUNDS; ++i )
                            if( cellCounts[i] >= 0 ) GameWorld.createPlayer( i );
                        if( GameWorld.currentTrack >= 0 && pendingSoundId != 0 )
                        {
                            GameWorld.startPlayer( GameWorld.currentTrack3 );
                            actorIndices[GameWorld.currentTrack3] = pendingSoundId;
                            GameWorld.players[GameWorld.currentTrack3].addPlayerListener( GameWorld.canvasInstance );
                        }
                        GameWorld.keyLocked = false;
                        if( GameWorld.activePlayerId >= 0 )
                        {
                            queueSound( GameWorld.activePlayerId, GameWorld.pendingParam );
                            GameWorld.activePlayerId = -1;
                        }
                    }
                    System.gc();
                    if( musicQueued )
                    {
                        if( animLoop && gameState == 4 &&
                                actorKinds[actorIndex] != 15 )
                        {
                            queueSound( LOOP_BIT, -1 );
                        }
                        musicQueued = false;
                    }
                    frameStart2 = System.currentTimeMillis();
                    gameOver2 = true;
                    GameWorld.alphaLevel = 255;
                    GameWorld.stateFlags = 1;
                    GameWorld.stateFlags = 5;
                    // Restarts the frame timer so the first frame after resuming does not count
                    // the paused time.
                    tickElapsed();
                }
                return;
            }
            if( extraKeys == 0 ) return;
        }
        else
        {
            heldKeys |= kb;
            lastTickB |= kb;
        }
    }

    /**
     * Clears the held bits and records the release in elapsedB.
     */
    public final void keyReleased( final int keyCode )
    {
        final long kb;
        if( (kb = keyMask( keyCode )) == 0 ) return;
        heldKeys &= ~kb;
        elapsedB |= kb;
    }

    private static void resetInputState()
    {
        elapsedB = heldKeys = lastTickB = justPressedKeys = elapsedC = 0;
        // Stamps when the input state was last cleared.
        elapsedD = System.currentTimeMillis();
    }

    public static boolean wasPressed(final long keyMask )
    {
        if( (justPressedKeys & keyMask) != 0 ) return true;
        return false;
    }

    public static boolean isHeld( final long keyMask )
    {
        if( (heldKeys & keyMask) != 0 ) return true;
        return false;
    }

    private static boolean wasReleased( final long keyMask )
    {
        if( (elapsedC & keyMask) != 0 ) return true;
        return false;
    }

    protected GameWorld()
    {
        
    }

    /**
     * Reads "c.p": a nonzero first byte sets the volume level, two bytes are skipped, and a
     * nonzero short sets autoSaveDelay, which otherwise stays -1. A missing or short file keeps
     * these defaults.
     */
    public GameWorld( final Splatterhouse parent2, final Display display2 )
    {
        game = parent2;
        canvasInstance = this;
        autoSaveDelay = -1;
        try
        {
            DataInputStream in;
            byte v;
            if( (v = (in = openResource( "c.p" )).readByte()) != 0 ) frameRate = v;
            in.readByte();
            in.readByte();
            short mv;
            if( (mv = in.readShort()) != 0 ) autoSaveDelay = mv;
            in.close();
        }
        catch( final Throwable t ){ }
        random = new Random();
        setFullScreenMode( true );
        frameDurations = new long[buttonCount = keyCodeMap.length];
        tickElapsed();
        stateFlags |= 4;
    }

    /**
     * Returns the milliseconds since the previous call and restarts the interval; the first call
     * measures from 0, which is why the constructor calls it once.
     */
    private static long tickElapsed()
    {
        frameTime = System.currentTimeMillis();
        final long elapsed = frameTime - frameStart;
        frameStart = frameTime;
        return elapsed;
    }

    /**
     * Any exception during shutdown is swallowed.
     */
    private static void quitGame()
    {
        try
        {
            pause();
            game.notifyDestroyed();
        }
        catch( final Exception ex ){}
    }

    /**
     * Resolves names against the Splatterhouse class at the jar root, so "c.p" becomes "/c.p"; a
     * missing resource throws an IOException carrying that path.
     */
    private static DataInputStream openResource( final String resName ) throws IOException, ClassNotFoundException
    {
        InputStream in;
        Object res;
        res = null;
        final String url = "/" + resName;
        if( (in = Class.forName( "Splatterhouse" ).getResourceAsStream( url )) == null )
            throw new IOException( "File not found: " + url );
        res = new DataInputStream( in );

        return (DataInputStream) res;
    }

}
