/*
 * Runs the game on a MIDP canvas. run() loops for as long as bit 1 of stateFlags is set. Each pass
 * times the frame, turns the raw key masks into per-frame, double-tap and virtual key state, and
 * then dispatches on gameState: splash fade, title wait, menu and level loading split into one
 * step per frame, menu ticking, level loading, boss update and an intro replay. Menu navigation
 * keeps a stack of menu ids in menuStack, with saved cursors, and points currentMenu at a row of
 * menuTable through setScene, pushScene and popScene. Progress and high scores go to Hud as
 * little-endian bytes in a fixed field order, which saveState and loadState must share.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;

/**
 * Main game canvas - extends MIDP Canvas
 */
public final class GameCanvas extends Canvas implements Runnable {

    //-------------------------------------------------------------------------
    // Input state
    //-------------------------------------------------------------------------
    private static long virtualKeys;
    /**
     * Keys gathered since the last loop. Each loop copies them into lastFrameKeys and then clears
     * them, and a nonzero value also lets virtualKeys merge into virtualPressed.
     */
    private static long frameKeys;
    private static long lastFrameKeys;
    private static int keyCount;
    /**
     * For each key bit, the loopCount at which that key was last pressed. It is reset to 0 after a
     * double tap, so that a third quick press starts a new pair.
     */
    private static long[] keyPressFrame;
    /**
     * Gets bit i set when key i is pressed twice less than 15 loops apart. Nothing in run() clears
     * it.
     */
    private static long doubleTapKeys;
    private static long heldKeys;
    private static long virtualPressed;
    private static long lastInputTime;
    /**
     * While positive, every loop wipes virtualKeys, frameKeys and heldKeys, so input is ignored
     * for that many loops. The loop that brings it to zero calls resetInput.
     */
    private static int resumeDelay;

    private static final int[][] sequenceTable;
    public static GameCanvas instance;

    //-------------------------------------------------------------------------
    // Time tracking
    //-------------------------------------------------------------------------
    private static boolean frameLimit;
    /**
     * Set from the clock at the top of each loop. After a frame-limit sleep it is moved to the
     * later time.
     */
    private static long frameStart;
    /**
     * Zero means no frame has been timed yet, so the first delta comes out as 0.
     */
    private static long lastTime;   // timestamp of last frame
    /**
     * Bit 1 keeps run() looping, bit 2 marks the game paused (sleep and repaint only), bit 4
     * allows pausing, and bit 8 makes the loop wait for bit 2 before it flushes. shutdown clears
     * every bit.
     */
    private static int stateFlags;

    public static Random rand;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * A positive value turns on auto-pause inside run() when the gap between loops is longer than
     * this many milliseconds. A value of zero or less makes hideNotify pause instead.
     */
    public static short pauseTimeout; // auto-pause timeout in ms

    //-------------------------------------------------------------------------
    // Math lookup tables
    //-------------------------------------------------------------------------
    private static final short[] cosTable;

    //-------------------------------------------------------------------------
    // Game state
    //-------------------------------------------------------------------------
    public static Splatterhouse midlet;
    /**
     * Set once, on the first game frame, from the MIDlet-Vendor property. When true, the stage
     * select is hidden and the splash goes straight to scene 4 without the timed title wait.
     */
    private static boolean vendorBuild;
    /**
     * Counts every pass of run(), paused ones included. It is the clock for double-tap detection.
     */
    private static int loopCount;
    private static boolean firstFrame;
    private static long delayTicks;
    /**
     * Counts only unpaused frames in which the scene switch runs, not frames handed to
     * Hud.advance.
     */
    public static long frameCounter;
    /**
     * Scene dispatched in run(): 0 startup, 1 splash fade, 2 title wait, 3 menu load steps, 4
     * tick, 6 runLoadStep, 7 key handling, 8 exit, 9 level load steps, 10 boss, 11 intro replay.
     */
    public static int gameState;
    /**
     * Indexed by sprite id. Slots 0, 45 and 53..59 are filled by the scene 3 load steps, and slot
     * 53 is cleared again when the splash ends.
     */
    static SpriteSheet[] dynamicSprites;
    private static Actor introActor;
    private static Actor transitionActor;
    private static Actor menuMarker7;
    private static Actor menuMarker8;
    private static Actor menuMarker9;
    private static Actor menuMarker10;
    public static int musicTrack;
    /**
     * False on the first pass through scene 0 and true afterwards, so a later visit to scene 0
     * only reloads the saved state.
     */
    private static boolean first_run;
    /**
     * Subtracted from the screen centre when the intro actor is placed. Zeroed, together with
     * scrollX and scrollY, before the intro replay.
     */
    public static int originX;
    public static int originY;
    /**
     * Top of the menu block in pixels, computed in load step 6. menuScrollTop starts equal to it.
     */
    private static int menuTop;
    private static int menuScrollTop;
    private static int menuLineHeight;
    /**
     * Stage index, persisted as the first save field. pushScene only uses it for the cursor when
     * it is zero or more.
     */
    private static int selectedStage;
    private static boolean showStageSelect;
    /**
     * Scene 1 subtracts 10 per frame and ends the splash once the value drops below zero. For
     * example, 100 lasts 11 frames.
     */
    private static int fadeLevel;
    /**
     * Parallel to Hud.levels. Load step 13 writes entries 0..6, so that step needs at least seven
     * levels.
     */
    private static int[] stageIconIds;
    private static int[] stageTitleIds;
    private static boolean menuReady;

    //-------------------------------------------------------------------------
    // Menu state
    //-------------------------------------------------------------------------
    private static int[] currentMenu;
    /**
     * Menu ids by depth. menuStack[menuDepth] is the menu being shown, and menuStack[0] is the
     * scene passed to setScene.
     */
    private static int[] menuStack;
    /**
     * Cursor row saved per depth by pushScene and restored by popScene. savedCursorCol does the
     * same for the column.
     */
    private static int[] savedCursorRow;
    private static int[][] menuLayout;
    /**
     * Ten ranking scores, saved as four-byte ints after the progress fields. resetRanking refills
     * them whenever the first is zero.
     */
    private static int[] highScores;
    private static int menuScroll;
    private static int menuScrollStep;
    private static int cursorRow;
    private static int menuDepth;
    private static long menuTimer;
    private static int cursorCol;
    private static int[] savedCursorCol;
    /**
     * setScene lowers the value 7 to 5 when it enters any scene other than 0.
     */
    private static int displayMode;
    private static boolean soundEnabled;
    /**
     * One layer array per level in Hud.levels. Load step 1 fills this one from layer 152, the next
     * from 153 and the next from 151.
     */
    private static short[][] stageData152;
    private static short[][] stageData153;
    private static short[][] stageData151;
    private static short[] defaultFrames;
    /**
     * Rows of menu entries indexed by menu id. Bit 0x400 in single entries is set and cleared by
     * the startup, load step 13 and pushScene.
     */
    private static int[][] menuTable;
    /**
     * Step counter shared by scenes 3 and 9. Each frame runs one step and then increments it, and
     * setScene(0) resets it to 0 before scene 3.
     */
    private static int loadStep;
    private static short[] activeFrames;

    //-------------------------------------------------------------------------
    // Saved progress
    //-------------------------------------------------------------------------
    static int savedStageIndex;
    private static int savedOption;
    private static int savedRoom;
    static int scrollX;
    static int scrollY;
    static int auxCounter;
    static int auxPhase;
    static int auxTimer;
    static int auxValue;
    private static long trackTimer;
    static int savedContinues;
    static int savedLives;
    static int savedScore;
    private static int[][] auxTable;
    /**
     * Counted down once per game frame. Scene 7 sets it to 15 after its action key.
     */
    private static int inputCooldown;
    static boolean savedFlag;
    /**
     * When true, both saveState and loadState return without doing anything. Load step 13 clears
     * it before loading.
     */
    private static boolean saveDisabled;
    /**
     * When true, the menu load also loads sprite 57, and step 13 plays the intro replay in scene
     * 11 instead of opening the menu. Step 13 then clears it.
     */
    private static boolean replayIntro;
    static boolean menuDirty;
    private static boolean levelReady;

    //-------------------------------------------------------------------------
    // Run (game loop)
    //-------------------------------------------------------------------------
    public final void run() {
        // Runs until shutdown clears stateFlags. The clear takes effect at the next check of bit 1.
        while ((stateFlags & 1) == 1) {
            loopCount++;
            try {
                // While paused, the loop only sleeps 100 ms and repaints. lastTime is left alone,
                // so the first delta after resuming covers the whole pause and is then clamped to
                // 4000 ms.
                if ((stateFlags & 2) == 2) {
                    Thread.sleep(100L);
                    repaint();
                    serviceRepaints();
                    continue;
                }
            } catch (Exception _ex) {
            }

            // delta is the milliseconds since the previous frame started. It is 0 on the very
            // first frame because lastTime is filled in first.
            frameStart = System.currentTimeMillis();
            if (lastTime == 0L) lastTime = frameStart;
            long delta = frameStart - lastTime;

            // A gap between loops longer than pauseTimeout pauses the game, but only while bit 4
            // allows pausing.
            if (pauseTimeout > 0 && (stateFlags & 4) == 4 && delta > pauseTimeout) {
                pauseGame();
            }

            // Frame cap of 65 ms. A delta of 20 sleeps 45 ms. frameStart moves to the time after
            // the sleep only if that is within a second of it, and delta is then recomputed from
            // lastTime.
            if (frameLimit && delta < 65L) {
                try { Thread.sleep(65L - delta); } catch (Exception _ex) {}
                long now;
                if ((now = System.currentTimeMillis()) - frameStart < 1000L) {
                    frameStart = now;
                }
                delta = frameStart - lastTime;
            }

            // Clamped so that no single frame passes more than 4 seconds of game time to the scene
            // code.
            if (delta > 4000L) {
                delta = 4000L;
            }

            // Held virtual keys are merged into virtualPressed when a real key arrived this frame,
            // or when 300 ms have passed since the last merge, so on their own they repeat at most
            // every 300 ms.
            if (frameKeys != 0L || System.currentTimeMillis() - lastInputTime > 300L) {
                virtualPressed |= virtualKeys;
                lastInputTime = System.currentTimeMillis();
            }

            if (resumeDelay > 0) {
                resumeDelay--;
                virtualKeys = 0L;
                frameKeys = 0L;
                heldKeys = 0L;
                if (resumeDelay == 0) {
                    resetInput();
                }
            }

            // Updated only after the pause and sleep handling, so the next delta is measured from
            // this frame's start.
            lastTime = frameStart;

            lastFrameKeys = frameKeys;
            frameKeys = 0L;

            // Two presses of the same key within 15 loops count as a double tap.
            for (int i = 0; i < keyCount; i++) {
                if ((lastFrameKeys & 1 << i) != 0L) {
                    if (loopCount - keyPressFrame[i] < 15L) {
                        doubleTapKeys |= 1 << i;
                        keyPressFrame[i] = 0L;
                    } else {
                        keyPressFrame[i] = loopCount;
                    }
                }
            }

            heldKeys = 0L;

            // While Hud.active is nonzero, Hud.advance runs in place of the scene switch, and
            // frameCounter does not move.
            if (Hud.active != 0) {
                Hud.advance();
            } else if ((stateFlags & 2) != 2) {
                long gameDelta = delta;
                try {
                    // Done once. The vendor property is trimmed and compared without regard to
                    // case against a fixed prefix.
                    if (firstFrame) {
                        firstFrame = false;
                        if (midlet.getAppProperty("MIDlet-Vendor").trim().toUpperCase().startsWith("NAMCO BANDAI Games Inc".toUpperCase())) {
                            vendorBuild = true;
                        }
                    }

                    frameCounter += 1L;

                    if (inputCooldown > 0) {
                        inputCooldown--;
                    }

                    switch (gameState) {
                        case 0:
                            // The first pass resets Hud, picks the stage and builds the menu
                            // stack. Any later pass only reloads the saved state.
                            if (first_run) {
                                Hud.reset();
                                Hud.refresh();

                                buildStageTable(false);
                                selectStage(selectedStage);

                                // Stage selector needs more than one stage in the stage pool.
                                if (Hud.levels.length <= 1) {
                                    showStageSelect = false;
                                }

                                if (vendorBuild) {
                                    showStageSelect = false;
                                }

                                Hud.init();
                                Hud.load();
                                Hud.flush();

                                // setScene(0) sets gameState to 3 with loadStep 0, so loading
                                // starts on the next frame. The pushes that follow leave menu 4 or
                                // 18 on top, and load step 0 tests for exactly those.
                                Hud.setMode(2);

                                setScene(0);

                                menuTable[4][2] |= 0x400;
                                pushScene(4);
                                if (showStageSelect) {
                                    pushScene(18);
                                }
                            } else {
                                loadState();
                            }

                            first_run = true;
                            break;
                        case 1:
                            // Only reached once something has set gameState to 1 and introActor
                            // to a live actor, because the else branch moves it every frame.
                            fadeLevel -= 10;
                            if (fadeLevel < 0) {
                                menuDirty = true;
                                introActor = null;
                                dynamicSprites[53] = null;
                                Hud.setSound(soundEnabled);

                                // The vendor build skips the title wait. Other builds wait 40
                                // frames in scene 2.
                                if (vendorBuild) {
                                    gameState = 4;
                                } else {
                                    delayTicks = 40L;
                                    gameState = 2;
                                }

                                // Starts the track of whatever slot musicTrack holds, which was
                                // set to 34 during loading.
                                playMusic(1);
                            } else {
                                // Coordinates use 10 fractional bits. For example, width 240 gives
                                // 120 << 10 = 122880, the horizontal screen centre.
                                introActor.moveTo(screenWidth >> 1 << 10, screenHeight >> 1 << 10);
                            }
                            break;
                        case 2:
                            // Scene 2 counts down 40 frames and then waits for a key in the 524320
                            // mask before computing columns and entering scene 4.
                            if (delayTicks > 0L) {
                                delayTicks--;
                                if (delayTicks == 0L) {
                                }
                            } else if (isPressed(524320L)) {
                                computeColumns();
                                gameState = 4;
                            }
                            break;
                        case 3:
                            // Level loading sequence, one step per frame
                            boolean flag = menuStack[menuDepth] == 4 || menuStack[menuDepth] == 18;

                            // loadStep is incremented after every case, so each case runs in its
                            // own frame. Step 12 has no work and only takes up a frame. Step 13
                            // leaves scene 3 by changing gameState.
                            switch (loadStep) {
                                case 0:
                                    if (flag) {
                                        Hud.openMenu();
                                    } else {
                                        unloadLevel(true);
                                    }
                                    break;
                                case 1:
                                    // Loads three layers for every level by selecting each in
                                    // turn. It then selects selectedStage again, so its item is
                                    // the one selected for the steps after this.
                                    stageData152 = new short[Hud.levels.length][];
                                    stageData153 = new short[Hud.levels.length][];
                                    stageData151 = new short[Hud.levels.length][];

                                    for (int j = 0; j < Hud.levels.length; j++) {
                                        Hud.beginLevel();

                                        Hud.selectItem(Hud.ids[Hud.levels[j]]);
                                        Hud.addItem(5);
                                        stageData152[j] = Hud.loadLayer(152);
                                        stageData153[j] = Hud.loadLayer(153);
                                        stageData151[j] = Hud.loadLayer(151);
                                    }

                                    Hud.selectItem(Hud.ids[Hud.levels[selectedStage]]);
                                    break;
                                case 2:
                                    Hud.addItem(5);
                                    Hud.addItem(3);
                                    Hud.addItem(4);
                                    break;
                                case 3:
                                    Hud.addItem(1);
                                    break;
                                case 4:
                                    Hud.addItem(2);
                                    break;
                                case 5:
                                    // Steps 5 and 6 call loadSprite for each sheet. Steps 7 to 10
                                    // then call loadSpriteImages with the same arguments,
                                    // spreading the work over frames.
                                    loadSprite(0, 1);
                                    break;
                                case 6:
                                    loadSprite(45, 0);

                                    if (flag) {
                                        loadSprite(53, 0);
                                    }

                                    loadSprite(54, 0);
                                    loadSprite(55, 0);
                                    loadSprite(56, 0);
                                    loadSprite(59, 0);

                                    if (replayIntro) {
                                        loadSprite(57, 0);
                                    }

                                    loadSprite(58, 16);

                                    // The menu area is capped at 104 px. Example: screenHeight
                                    // 320, barHeight 20, margin 0 gives menuHeight = 320 - 40 - 2 = 278, capped
                                    // to 104. menuTop = (320 - 104 - 2) >> 1 = 107, because the
                                    // shift applies to the whole difference.
                                    int barHeight = dynamicSprites[45].measure(3, 1);

                                    int menuHeight = screenHeight - (barHeight << 1) - (Hud.margin + 2);
                                    if (104 < menuHeight) {
                                        menuHeight = 104;
                                    }

                                    menuTop = screenHeight - menuHeight - (Hud.margin + 2) >> 1;

                                    int minTop;
                                    // menuTop is never smaller than the sheet 45 measurement.
                                    if ((minTop = dynamicSprites[45].measure(3, 1)) > menuTop) {
                                        menuTop = minTop;
                                    }

                                    menuScrollTop = menuTop;
                                    // Row spacing for menu lines, taken from sheet 58.
                                    menuLineHeight = dynamicSprites[58].measure(1, 0);
                                    break;
                                case 7:
                                    // Selects slot 34, which maps to command 0x8000, for the later
                                    // playMusic(1) in step 13.
                                    musicTrack = 34;
                                    playMusic(0);
                                    loadSpriteImages(0, 1);
                                    break;
                                case 8:
                                    loadSpriteImages(45, 0);
                                    break;
                                case 9:
                                    if (flag) {
                                        loadSpriteImages(53, 0);

                                        // Placed at the screen centre minus the origin, shifted
                                        // into the same 10-bit fixed point as moveTo.
                                        introActor = new Actor(53, dynamicSprites[53], 0, (screenWidth >> 1) - originX << 10, (screenHeight >> 1) - originY << 10);
                                    }
                                    loadSpriteImages(54, 0);
                                    loadSpriteImages(55, 0);
                                    break;
                                case 10:
                                    loadSpriteImages(56, 0);
                                    loadSpriteImages(59, 0);

                                    if (replayIntro) {
                                        loadSpriteImages(57, 0);
                                    }

                                    loadSpriteImages(58, 16);
                                    break;
                                case 11:
                                    // Four actors built from frames 7 to 10 of sheet 55.
                                    menuMarker7 = new Actor(53, dynamicSprites[55], 7, 0, 0);
                                    menuMarker8 = new Actor(53, dynamicSprites[55], 8, 0, 0);
                                    menuMarker9 = new Actor(53, dynamicSprites[55], 9, 0, 0);
                                    menuMarker10 = new Actor(53, dynamicSprites[55], 10, 0, 0);
                                    break;
                                // Final step: reload saved progress, fill the stage id tables,
                                // leave bit 0x400 set only on entry 5 of menu 0, then lay out the
                                // menu.
                                case 13:
                                    saveDisabled = false;
                                    loadState();

                                    stageIconIds = new int[Hud.levels.length];
                                    stageTitleIds = new int[Hud.levels.length];

                                    stageIconIds[0] = 46;
                                    stageTitleIds[0] = 46;
                                    stageIconIds[1] = 47;
                                    stageTitleIds[1] = 47;
                                    stageIconIds[2] = 49;
                                    stageTitleIds[2] = 49;
                                    stageIconIds[3] = 50;
                                    stageTitleIds[3] = 50;
                                    stageIconIds[4] = 48;
                                    stageTitleIds[4] = 48;
                                    stageIconIds[5] = 51;
                                    stageTitleIds[5] = 51;
                                    stageIconIds[6] = 52;
                                    stageTitleIds[6] = 52;

                                    for (int j = 0; j < menuTable[0].length; j++) {
                                        menuTable[0][j] &= ~0x400;
                                    }

                                    menuTable[0][5] |= 0x400;

                                    layoutList();
                                    countVisibleItems();
                                    computeColumns();

                                    // Intro replay: scroll and origin are zeroed, an actor plays
                                    // sequence 87 of sheet 0, and scene 11 runs for at least 70
                                    // frames before setScene(0) reloads the menu. The break leaves
                                    // only the inner switch, so loadStep still increments.
                                    if (replayIntro) {
                                        originY = 0;
                                        originX = 0;
                                        scrollY = 0;
                                        scrollX = 0;
                                        replayIntro = false;

                                        transitionActor = new Actor(0, dynamicSprites[0], 87, 0, 0);
                                        delayTicks = 70L;
                                        gameState = 11;
                                        break;
                                    }
                                    // Menu music starts only when the top menu is 0.
                                    if (menuStack[menuDepth] == 0) {
                                        if (vendorBuild) {
                                            Hud.setSound(soundEnabled);
                                        }
                                        musicTrack = 34;
                                        playMusic(1);
                                    }

                                    gameState = 4;
                                    menuReady = true;
                                    dynamicSprites[0].sequence.play(0);
                                    break;
                                default:
                                    break;
                            }

                            resetFrameClock();
                            loadStep++;
                            break;
                        case 4:
                            tick(gameDelta);
                            break;
                        case 6:
                            runLoadStep(gameDelta);
                            break;
                        case 7:
                            // The 4096 key clears the Hud menu and goes to scene 15. The 2048 key
                            // sets a 15-frame cooldown and runs menu action (1, 1). With sound on,
                            // it stops the current track before the action and starts it again
                            // afterwards.
                            if (isPressed(4096L)) {
                                Hud.clearMenu();
                                resetInput();
                                setScene(15);
                            } else {
                                if (isPressed(2048L)) {
                                    inputCooldown = 15;
                                    if (soundEnabled) {
                                        playMusic(2);
                                    }
                                    onMenuAction(1, 1);

                                    if (soundEnabled) {
                                        if (savedStageIndex == 11) {
                                            trackTimer = 0L;
                                        }
                                        playMusic(1);
                                    }
                                }
                                updateFrame();
                            }
                            break;
                        case 8:
                            exitGame();
                            break;
                        case 9:
                            // Level load: unload the level, two loadLevel passes, link entries,
                            // then start the level with this frame's delta. Each step takes one
                            // frame.

                            switch (loadStep) {
                                case 0:
                                    levelReady = false;
                                    unloadLevel(false);
                                    break;
                                case 1:
                                    loadLevel(false);
                                    break;
                                case 2:
                                    loadLevel(true);
                                    break;
                                case 3:
                                    linkEntries();
                                    playMusic(0);
                                    break;
                                case 4:
                                    startLevel(gameDelta);
                                    break;
                                default:
                                    break;
                            }

                            resetFrameClock();
                            loadStep++;
                            break;
                        case 10:
                            updateBoss();
                            break;
                        case 11:
                            // Intro replay. It returns to setScene(0) only when the actor reports
                            // done and the 70-frame timer has reached zero.
                            transitionActor.update();

                            if (delayTicks > 0L) {
                                delayTicks--;
                            }

                            if (transitionActor.isDone() && delayTicks == 0L) {
                                setScene(0);
                            }
                            break;
                        default:
                            break;
                    }
                } catch (Exception ex) {}
            }

            // Reached on every unpaused loop, whether the scene switch or Hud.advance ran.
            endFrame();

            // With bit 8 set, the loop polls every millisecond until bit 2 is set elsewhere, and
            // only then flushes. pauseGame refuses to set bit 2 while bit 8 is set.
            if ((stateFlags & 8) == 8) {
                while ((stateFlags & 2) != 2) {
                    try {
                        Thread.sleep(1L);
                    } catch (Exception _ex) {
                    }
                }

                Hud.flushFrame();
            }
            // serviceRepaints blocks until the paint completes, so the next frame never overlaps
            // drawing. Once bit 1 is cleared, no repaint is requested.
            if ((stateFlags & 1) == 1) {
                repaint();
                serviceRepaints();
            }
        }
    }

    /**
     * MIDP calls this when the canvas is hidden. It pauses only when the timeout-based auto-pause
     * is off.
     */
    public final void hideNotify() {
        if (pauseTimeout <= 0) {
            pauseGame();
        }
    }

    /**
     * Input is always cleared. The pause bit is set only when pausing is allowed, Hud is ready,
     * the loop is running, not already paused and bit 8 is clear. Hud is then suspended and
     * flushed once.
     */
    public static void pauseGame() {
        resetInput();
        if ((stateFlags & 4) == 4 && Hud.ready) {
            if ((stateFlags & 1) == 1 && (stateFlags & 2) != 2 && (stateFlags & 8) != 8) {
                stateFlags |= 2;
                Hud.suspend();
                Hud.flushFrame();
            }
        }
    }

    /**
     * Clearing stateFlags to 0 ends run() after its current pass. Any playing Hud sound is stopped
     * first.
     */
    public static void shutdown() {
        if ((stateFlags & 1) == 1) {
            if (Hud.playing) {
                Hud.stopAll();
            }
            stateFlags = 0;
        }
    }

    /**
     * Angles are in degrees. For example, cos(30) becomes sin(60), which looks up 90 - 60 = 30
     * and reads cosTable[15].
     */
    public static final int cos(int a) {
        return sin(90 - a);
    }

    // Table holds one quadrant of cosines in 2-degree steps, so the angle looked up is 90 - a.
    public static int sin(int a) {
        int i;
        if ((i = (90 - a) % 360) < 0) {
            i += 360;
        }
        if (i < 90) {
            return cosTable[i / 2];
        } else if (i < 180) {
            i -= 90;
            return -cosTable[(90 - i) / 2];
        } else if (i < 270) {
            i -= 180;
            return -cosTable[i / 2];
        } else {
            i -= 270;
            return cosTable[(90 - i) / 2];
        }
    }

    // type 1 starts the track of the current music slot, type 2 stops it
    public static void playMusic(int type) {
        switch (musicTrack) {
        case 1:
            if (type == 1)     Hud.setCommand(0x8001, -1);
            if (type == 2)     Hud.clearCommand(0x8001);
            break;
        case 2:
            if (type == 1)     Hud.setCommand(0x8002, -1);
            if (type == 2)     Hud.clearCommand(0x8002);
            break;
        case 3:
            if (type == 1)     Hud.setCommand(0x8003, -1);
            if (type == 2)     Hud.clearCommand(0x8003);
            break;
        case 4:
            if (type == 1)     Hud.setCommand(0x8004, -1);
            if (type == 2)     Hud.clearCommand(0x8004);
            break;
        case 5:
            if (type == 1)     Hud.setCommand(0x8005, -1);
            if (type == 2)     Hud.clearCommand(0x8005);
            break;
        case 6:
            if (type == 1)     Hud.setCommand(0x8007, -1);
            if (type == 2)     Hud.clearCommand(0x8007);
            break;
        case 7:
            if (type == 1)     Hud.setCommand(0x8004, -1);
            if (type == 2)     Hud.clearCommand(0x8004);
            break;
        case 8:
            if (type == 1)     Hud.setCommand(0x8009, -1);
            if (type == 2)     Hud.clearCommand(0x8009);
            break;
        case 9:
            if (type == 1)     Hud.setCommand(0x8002, -1);
            if (type == 2)     Hud.clearCommand(0x8002);
            break;
        case 10:
            if (type == 1)     Hud.setCommand(0x800a, -1);
            if (type == 2)     Hud.clearCommand(0x800a);
            break;
        case 11:
            if (type == 1)     Hud.setCommand(0x800d, 1);
            if (type == 2)     Hud.clearCommand(0x800d);
            break;
        case 12:
            if (type == 1)     Hud.setCommand(0x8008, -1);
            if (type == 2)     Hud.clearCommand(0x8008);
            break;
        case 13:
            if (type == 1)     Hud.setCommand(0x8008, -1);
            if (type == 2)     Hud.clearCommand(0x8008);
            break;
        case 14:
            if (type == 1)     Hud.setCommand(0x8008, -1);
            if (type == 2)     Hud.clearCommand(0x8008);
            break;
        case 15:
            if (type == 1)     Hud.setCommand(0x8011, -1);
            if (type == 2)     Hud.clearCommand(0x8011);
            break;
        case 16:
            if (type == 1)     Hud.setCommand(0x8008, -1);
            if (type == 2)     Hud.clearCommand(0x8008);
            break;
        case 17:
            if (type == 1)     Hud.setCommand(0x8007, -1);
            if (type == 2)     Hud.clearCommand(0x8007);
            break;
        case 18:
            if (type == 1)     Hud.setCommand(0x8008, -1);
            if (type == 2)     Hud.clearCommand(0x8008);
            break;
        case 19:
            if (type == 1)     Hud.setCommand(0x8002, -1);
            if (type == 2)     Hud.clearCommand(0x8002);
            break;
        case 20:
            if (type == 1)     Hud.setCommand(0x8010, -1);
            if (type == 2)     Hud.clearCommand(0x8010);
            break;
        case 21:
            if (type == 1)     Hud.setCommand(0x8012, -1);
            if (type == 2)     Hud.clearCommand(0x8012);
            break;
        case 22:
            if (type == 1)     Hud.setCommand(0x8014, -1);
            if (type == 2)     Hud.clearCommand(0x8014);
            break;
        // Slots 25, 27, 28, 32 and 33 start their command only after clearing a paired one, when
        // their own is not already active. For example, slot 25 clears 0x800a, the command of slot
        // 10.
        case 25:
            if (type == 1) {
                if (!Hud.hasCommand(0x800b)) { // if not playing already
                    Hud.clearCommand(0x800a);
                }
                Hud.setCommand(0x800b, -1);
            }
            if (type == 2)     Hud.clearCommand(0x800b);
            break;
        case 26:
            if (type == 1)     Hud.setCommand(0x8006, 1);
            if (type == 2)     Hud.clearCommand(0x8006);
            break;
        case 27:
            if (type == 1) {
                if (!Hud.hasCommand(0x800c)) { // if not playing already
                    Hud.clearCommand(0x800d);
                }
                Hud.setCommand(0x800c, -1);
            }
            if (type == 2)     Hud.clearCommand(0x800c);
            break;
        case 28:
            if (type == 1) {
                if (!Hud.hasCommand(0x8013)) { // if not playing already
                    Hud.clearCommand(0x8012);
                }
                Hud.setCommand(0x8013, -1);
            }
            if (type == 2)     Hud.clearCommand(0x8013);
            break;
        case 30:
            if (type == 1)     Hud.setCommand(0x800f, -1);
            if (type == 2)     Hud.clearCommand(0x800f);
            break;
        case 31:
            if (type == 1)     Hud.setCommand(0x8010, -1);
            if (type == 2)     Hud.clearCommand(0x8010);
            break;
        case 32:
            if (type == 1) {
                if (!Hud.hasCommand(0x8015)) { // if not playing already
                    Hud.clearCommand(0x8014);
                }
                Hud.setCommand(0x8015, -1);
            }
            if (type == 2)     Hud.clearCommand(0x8015);
            break;
        case 33:
            if (type == 1) {
                if (!Hud.hasCommand(0x8016)) { // if not playing already
                    Hud.clearCommand(0x8015);
                }
                Hud.setCommand(0x8016, -1);
            }
            if (type == 2)     Hud.clearCommand(0x8016);
            break;
        case 34:
            if (type == 1)     Hud.setCommand(0x8000, -1);
            if (type == 2)     Hud.clearCommand(0x8000);
            break;
        default:
            break;
        }
    }

    /**
     * Writes 54 bytes in this order: stage (4), flag (1), stage index (1), room (1), score (4),
     * lives (1), continues (1), option (1), then ten scores (4 each). loadState reads the same
     * order, so both must change together.
     */
    private static void saveState() {
        if (saveDisabled) {
            return;
        }

        ByteArrayOutputStream save = new ByteArrayOutputStream(512);
        writeInt(save, selectedStage);
        save.write(savedFlag ? 1 : 0);
        // Single-byte fields keep only their low 8 bits and read back as 0..255.
        save.write((byte) savedStageIndex);
        save.write((byte) savedRoom);
        writeInt(save, savedScore);
        save.write((byte) savedLives);
        save.write((byte) savedContinues);
        save.write((byte) savedOption);

        // An all-empty ranking is refilled before writing, so a zero first score is never stored.
        if (highScores[0] == 0) {
            resetRanking();
        }

        for (int i = 0; i < 10; i++) {
            writeInt(save, highScores[i]);
        }

        Hud.write(save);
        resetFrameClock();
    }

    private static void loadState() {
        if (saveDisabled) {
            return;
        }

        ByteArrayInputStream load;

        // With no saved data, the defaults are stage 0, stage select shown and initProgress(1).
        if ((load = Hud.readState()) == null || load.available() == 0) {
            selectedStage = 0;
            showStageSelect = true;
            initProgress(1);
        } else {
            selectedStage = readInt(load);
            savedFlag = load.read() == 1;
            savedStageIndex = load.read();
            savedRoom = load.read();
            savedScore = readInt(load);
            savedLives = load.read();
            savedContinues = load.read();
            savedOption = load.read();

            for (int i = 0; i < 10; i++) {
                highScores[i] = readInt(load);
            }
        }

        // Runs for both fresh and loaded data, so a loaded table whose first score is zero is also
        // refilled.
        if (highScores[0] == 0) {
            resetRanking();
        }

        resetFrameClock();
    }

    /**
     * Fills the scores 10000, 9000, ... 1000 in descending order.
     */
    private static void resetRanking() {
        for (int i = 0; i < 10; i++) {
            highScores[i] = ((10 - i) * 1000);
        }
    }

    // little-endian
    private static void writeInt(ByteArrayOutputStream stream, int a) {
        // Example: 0x01020304 is written as the bytes 04 03 02 01. write keeps only the low 8 bits
        // of each argument.
        stream.write((byte) a);
        stream.write((byte) (a >> 8));
        stream.write((byte) (a >> 16));
        stream.write(a >> 24);
    }

    /**
     * Reads four bytes, low byte first, and masks each to 0..255 before shifting, so the stored
     * value comes back unchanged, sign included.
     */
    private static int readInt(ByteArrayInputStream stream) {
        return ((stream.read() & 0xFF)
                |          (stream.read() & 0xFF)  << 8
                |          (stream.read() & 0xFF)  << 16
                |          (stream.read() & 0xFF)  << 24);
    }

    /**
     * Cursor row and column start at 1, and the scroll offsets return to 0.
     */
    private static void resetCursor() {
        cursorRow = 1;
        cursorCol = 1;
        menuScrollStep = 0;
        menuScroll = 0;
    }

    /**
     * Replaces the whole menu stack with a single entry. Menu 0 starts the scene 3 load from step
     * 0 and returns early, menu 9 clears the Hud menu and sets menuTimer to -1, and any other
     * menu enters scene 4.
     */
    private static void setScene(int menuId) {
        if (menuId != 0 && displayMode == 7) {
            displayMode --;
            displayMode --;
        }

        menuDepth = 0;
        menuDirty = true;
        resetCursor();

        menuStack[menuDepth] = menuId;
        currentMenu = menuTable[menuId];
        countVisibleItems();

        // Columns are computed only outside the load scenes 0 to 3. Load step 13 calls
        // computeColumns itself.
        if (gameState > 3) {
            computeColumns();
        }

        if (menuId == 0) {
            loadStep = 0;
            gameState = 3;
            activeFrames = defaultFrames;
            return;
        }
        if (menuId == 9) {
            Hud.clearMenu();
            menuTimer = -1L;
        }
        gameState = 4;
    }

    /**
     * The cursor of the current depth is saved before menuDepth grows, so popScene can restore it.
     */
    private static void pushScene(int menuId) {
        savedCursorRow[menuDepth] = cursorRow;
        savedCursorCol[menuDepth] = cursorCol;
        menuDepth++;
        menuStack[menuDepth] = menuId;
        currentMenu = menuTable[menuId];

        resetCursor();

        // When the root is scene 15, pushing menu 1 sets bit 0x400 on its entry 2. Under any other
        // root, the bit is cleared when there is more than one level.
        if (menuStack[0] == 15) {
            if (menuId == 1) {
                menuTable[1][2] |= 0x400;
            }
        } else if (Hud.levels.length > 1) {
            menuTable[1][2] &= ~0x400;
        }

        countVisibleItems();

        if (gameState > 3) {
            computeColumns();
        }

        // Default cursor: menu 4 starts at row 3; menus 3, 6 and 16 start at row 2.
        if (menuStack[menuDepth] == 4) {
            cursorRow = 3;
            cursorCol = 3;
        } else if (menuStack[menuDepth] == 3 || menuStack[menuDepth] == 6 || menuStack[menuDepth] == 16) {
            cursorRow = 2;
            cursorCol = 2;
        }

        // The stage menu opens on the saved stage. For example, selectedStage 2 gives row 3,
        // because rows start at 1.
        if (menuId == 18 && selectedStage >= 0) {
            cursorRow = selectedStage + 1;
            cursorCol = selectedStage + 1;
        }
    }

    /**
     * Returns 0 and changes nothing at the root. Otherwise it drops one level, restores that
     * level's cursor, resets scrolling, recounts and re-lays the menu, and returns 1.
     */
    private static int popScene() {
        if (menuDepth == 0) {
            return 0;
        }

        menuDepth--;
        menuScrollStep = 0;
        menuScroll = 0;
        cursorRow = savedCursorRow[menuDepth];
        currentMenu = menuTable[menuStack[menuDepth]];
        cursorCol = savedCursorCol[menuDepth];
        countVisibleItems();
        computeColumns();
        return 1;
    }

}
