/*
 * Runs one level of a side-scrolling game inside a MIDP Canvas. Each tick, updateWorld advances
 * the on-screen message queue and checks the player against trigger objects. It then handles death
 * and stage changes, scrolls the camera, updates every live entity and moving shot, and runs a
 * scripted sequence for stages 2, 5, 11, 12, 15 and 22. All state is static and shared: entities
 * live in the entities table and are also referenced by slot from the enemy, projectile and
 * special index lists, while triggers sit in their own table. World coordinates are fixed point
 * with 1024 units per screen unit, which is why sizes are shifted by 10 throughout. unloadStage
 * tears a stage down; newGame, continueGame and startLevel reset score, lives and health before
 * prepareStageIntro picks the title shown when the next stage starts.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.PlayerListener;

public final class GameWorld extends Canvas implements Runnable, PlayerListener {
    private static int[] stepTable = {0, 3};
    private static int[] sectionStarts = {0, 11, 44, 61};
    private static int auxCounter;
    private static int auxValue;
    private static int[] auxTable;
    private static int pendingValue;
    private static int pendingLimit;
    private static byte[] byteBuffer;
    private static byte[] dataBuffer;
    private static Resource resource;
    private static short[][] stringTable;
    private static short[][] textArgs;
    private static short[][] textCache;
    private static short[][] messageTexts;
    private static int[] intTable;
    private static int[] indexTable;
    public static Random random;
    private static boolean stateFlag;
    /**
     * Countdown used by the stage 5 and stage 11 scripts in updateWorld.
     */
    private static long sceneTimer;
    public static int gameState;
    static SpriteData[] spriteData;
    static Player player;
    static Enemy mainEnemy;
    public static Entity focusEntity;
    public static int screenMode;
    private static boolean optionFlag;
    public static int screenWidth;
    public static int screenHeight;
    private static String statusText;
    /**
     * Queued message ids. messageTop is the index of the newest entry and -1 means the queue is
     * empty; entry 0 is the one whose timer is running.
     */
    public static int[] messageQueue;
    public static int messageTop;
    /**
     * Ticks left for the front message: -1 means it has not started yet, and 0 means it is due to
     * be dropped.
     */
    private static int messageTimer;
    public static boolean tutorialFlag;
    /**
     * Each hint flag is set, together with its pending flag, when updateWorld queues that stage's
     * hint, so a hint is queued at most once while the flag stays set.
     */
    private static boolean stage2HintSeen;
    private static boolean stage5HintSeen;
    private static boolean stage11HintSeen;
    public static boolean levelActive;
    public static int tickCounter;
    public static int frameCounter;
    private static boolean stage2HintPending;
    private static boolean stage5HintPending;
    private static boolean stage11HintPending;
    private static boolean autoSave;
    private static int[] highScores;
    private static String[][] menuTexts;
    private static short[] defaultTitle;
    private static byte[][] byteTables;
    static long[] eventTimes;
    private static int stateTicks;
    private static short[] levelTitle;
    static int stage;
    private static int bestStage;
    private static int entryPoint;
    static int cameraX;
    static int cameraY;
    private static int restCameraY;
    /**
     * Camera y restored on stage 5 once neither random event can start any more.
     */
    private static int worldHeight;
    private static int shakeX;
    private static int shakeY;
    private static byte[] levelData;
    /**
     * Filled by setSlot; a null entity leaves the slot's old content in place.
     */
    private static Entity[] objectSlots;
    static int entityCount;
    private static Entity[] entities;
    static int projectileCount;
    /**
     * Entity slots of projectiles. A removed projectile leaves -1 in place rather than shrinking
     * the list, so projectileCount does not change.
     */
    private static int[] projectileIndices;
    static int enemyCount;
    private static int[] enemyIndices;
    static int triggerCount;
    static Entity[] triggers;
    static int specialCount;
    private static int[] specialIndices;
    /**
     * Tick counter shared by the stage 2 spawn script and the screenMode 11 delay.
     */
    private static long stageTimer;
    private static int spawnedCount;
    /**
     * Step of the stage 5 and stage 11 scripts; stage 11 sets -1 when no boss is found, and no
     * case handles that value.
     */
    private static byte bossPhase;
    /**
     * Gate for the stage scripts: each script clears it on entry and sets it again only when it
     * must run on the next tick as well.
     */
    static boolean scriptActive;
    /**
     * Non-zero once a stage-change trigger has fired; updateWorld then freezes the world until the
     * message queue is empty and moves to that stage.
     */
    static int nextStage;
    private static int nextEntryPoint;
    static int lives;
    static int health;
    static int score;
    private static int checkpointScore;
    /**
     * One row per world listing stage numbers; element 0 is the first stage of that world.
     */
    private static int[][] worldStages;
    static boolean scrollLocked;
    static int worldWidth;
    private static int[][] spawnParams;
    private static int stateCountdown;
    static boolean hardMode;
    static boolean practiceMode;
    private static boolean worldCleared;
    private static boolean showEnding;
    private static boolean assetsReady;
    static int zoneType;
    static int zoneTop;
    private static int autoScrollSpeed;
    static Entity exitTrigger;
    private static int[][][] tileLayers;
    /**
     * Vertical camera step per tick for the stage 5 sway in updateWorld.
     */
    private static int shakeVelocity;

    /**
     * Builds an entity from level data. With withParams, a 21-element params array is made:
     * element 3 is read from data at offset, and elements 7 to 20 are copied from columns 0 to 13
     * of row paramRow of spawnParams. Otherwise params stays null. The entity itself is created
     * from levelData two positions past offset, not from data.
     */
    private static int spawnFromData(int type, int paramRow, boolean withParams, byte[] data, int offset,
            int layer, int direction, int posX, int posY, int variant) {
        int[] params = null;
        if (withParams) {
            (params = new int[21])[3] = readInt(data, offset);
            for (int p = 7; p < 21; p++) {
                params[p] = spawnParams[paramRow][p - 7];
            }
        }
        return createEntity(type, withParams, levelData, offset + 2, layer, direction, 0, posX, posY, variant, params);
    }

    /**
     * Creates a trigger at a tile position scaled by 1024. first and second go into params[0] and
     * params[1] of the caller's array, which the trigger keeps. The trigger is stored through
     * setSlot into objectSlots, and triggerCount is raised here.
     */
    private static void addTrigger(int slot, int type, int tileX, int tileY, int first, int second, int[] params) {
        params[0] = first;
        params[1] = second;
        setSlot(slot, new Entity(type, null, -1, tileX << 10, tileY << 10, -1, 2048, params));
        triggerCount++;
    }

    private static void setSlot(int slot, Entity entity) {
        if (entity != null) {
            objectSlots[slot] = entity;
        }
    }

    /**
     * Detaches an entity from every lookup structure without destroying it. The table entry is
     * cleared by slot; then any index-list entry that pointed at that slot is overwritten with -1,
     * so getEnemy and getProjectile return null for it. The lists are not compacted. Setting slot
     * to -1 at the end makes a second call skip the table step.
     */
    static void unregister(Entity entity) {
        if (entity == null) {
            return;
        }
        if (entity.slot >= 0) {
            // types 110..119 are triggers and live in their own table
            if (entity.type >= 110 && entity.type <= 119) {
                triggers[entity.slot] = null;
            } else {
                entities[entity.slot] = null;
            }
        }
        // Projectiles (type 99) and type 26 are found by scanning their lists for the slot, while
        // an enemy carries its own position in enemyIndices.
        if (entity.type == 99) {
            for (int k = 0; k < projectileCount; k++) {
                if (entity.slot == projectileIndices[k]) {
                    projectileIndices[k] = -1;
                }
            }
        } else if (entity.type == 26) {
            for (int k = 0; k < specialCount; k++) {
                if (entity.slot == specialIndices[k]) {
                    specialIndices[k] = -1;
                }
            }
        } else if (entity.isEnemy()) {
            enemyIndices[((Enemy) entity).enemyIndex] = -1;
        }
        entity.slot = -1;
    }

    /**
     * Null is ignored, so unloadStage can release members such as mainEnemy that may not exist.
     */
    private static void release(Entity entity) {
        if (entity != null) {
            entity.remove(false);
        }
    }

    /**
     * Tears down the current stage in order: shared state, index lists, player, main enemy,
     * triggers, entities and tile layers, each nulled so the memory can be reclaimed. With full
     * set, caches and media are freed as well; otherwise they stay loaded and only assetsReady is
     * cleared. nextStage and nextEntryPoint are zeroed so updateWorld does not start a transition
     * from a stale value.
     */
    private static void unloadStage(boolean full) {
        resetState(true);
        enemyIndices = null;
        projectileIndices = null;
        specialIndices = null;
        enemyCount = 0;
        projectileCount = 0;
        specialCount = 0;
        release(player);
        player = null;
        release(mainEnemy);
        mainEnemy = null;
        for (int k = 0; k < triggerCount; k++) {
            release(triggers[k]);
            triggers[k] = null;
        }
        triggers = null;
        triggerCount = 0;
        // A second call finds entities null; the trigger loop is skipped then because triggerCount
        // was already zeroed.
        if (entities != null) {
            for (int k = 0; k < entityCount; k++) {
                release(entities[k]);
                entities[k] = null;
            }
        }
        entities = null;
        entityCount = 0;
        if (tileLayers != null) {
            for (int layer = 0; layer < tileLayers.length; layer++) {
                for (int row = 0; row < tileLayers[layer].length; row++) {
                    tileLayers[layer][row] = null;
                }
                tileLayers[layer] = null;
            }
        }
        tileLayers = null;
        if (full) {
            freeCaches();
            freeMedia();
        } else {
            assetsReady = false;
        }
        nextStage = 0;
        nextEntryPoint = 0;
        // Only a hint to the VM to collect the released objects now.
        System.gc();
    }

    /**
     * Resets per-level state: the message queue is emptied (both markers at -1), health is set to
     * 5, and score and lives come from the caller. Progress is saved afterwards when autoSave is
     * on.
     */
    private static void startLevel(int startScore, int startLives) {
        messageTimer = -1;
        messageTop = -1;
        score = startScore;
        health = 5;
        lives = startLives;
        if (autoSave) {
            saveProgress();
        }
    }

    /**
     * After a death: with no lives left, a fresh game starts on the same stage; otherwise the
     * level restarts with the score recorded at the last checkpoint. gameState is set to 9
     * directly rather than through setGameState.
     */
    private static void continueGame() {
        if (lives <= 0) {
            newGame(stage);
        } else {
            startLevel(checkpointScore, lives);
        }
        gameState = 9;
        stateTicks = 0;
    }

    /**
     * Starts a run at firstStage from entry point 0, with score and checkpoint score at 0; hard
     * mode gives 3 lives instead of 4.
     */
    private static void newGame(int firstStage) {
        stage = firstStage;
        entryPoint = 0;
        checkpointScore = 0;
        startLevel(0, hardMode ? 3 : 4);
    }

    /**
     * Restarts on the current stage and enters state 0 with its tick count cleared.
     */
    private static void restartGame() {
        newGame(stage);
        setGameState(0);
        stateTicks = 0;
    }

    /**
     * Enters state 6 and chooses levelTitle. A numbered title is used only for the first stage of
     * a world, and only when the last transition crossed into a new world (worldCleared); every
     * other start uses defaultTitle.
     */
    private static void prepareStageIntro() {
        gameState = 6;
        stateTicks = 0;
        int world = worldOf(stage);
        // the first stage of a newly reached world gets a numbered title
        if (stage == worldStages[world][0] && worldCleared) {
            // The world number is 1-based: world index 2 gives "3".
            String number = "" + (world + 1);
            short[] title;
            // A cached text 68 is used as it is. Otherwise text 68 is built with argument slot 1
            // briefly replaced by the number, and the previous argument is put back so other texts
            // using slot 1 are unaffected. The built title is not stored in textCache.
            if (textCache[68] != null) {
                title = textCache[68];
            } else {
                int textId = getTextIndex(68);
                short[] savedArg = textArgs[1];
                textArgs[1] = encodeText(number);
                short[] built = buildText(textId);
                textArgs[1] = savedArg;
                title = built;
            }
            levelTitle = title;
            return;
        }
        levelTitle = defaultTitle;
    }

    /**
     * Keeps a 10-entry list in descending order. The value goes before the first entry it strictly
     * beats, and the rest shift down, dropping the last. A tie ranks below the existing score, and
     * a value that beats none is discarded. Example: with 500, 300, 200, the value 300 lands at
     * rank 2 and pushes 200 to rank 3.
     */
    private static void insertHighScore(int value) {
        for (int rank = 0; rank < 10; rank++) {
            if (value > highScores[rank]) {
                for (int k = 9; k > rank; k--) {
                    highScores[k] = highScores[k - 1];
                }
                highScores[rank] = value;
                return;
            }
        }
    }

    /**
     * Moves the camera towards a target in world units. The target is clamped so the screen stays
     * inside the world. The camera then covers a quarter of the remaining distance, the shake
     * offset is added, and the result is snapped down to a multiple of 1024.
     */
    static void moveCamera(int targetX, int targetY) {
        int maxX = worldWidth - (screenWidth << 10);
        int maxY = worldHeight - (screenHeight << 10);
        if (targetX < 0) {
            targetX = 0;
        }
        if (targetX > maxX) {
            targetX = maxX;
        }
        if (targetY < 0) {
            targetY = 0;
        }
        if (targetY > maxY) {
            targetY = maxY;
        }
        // ease a quarter of the way towards the target, then apply a decaying shake
        cameraX = 3 * cameraX + targetX >> 2;
        cameraY = 3 * cameraY + targetY >> 2;
        cameraX += shakeX;
        cameraY += shakeY;
        // Each call reverses the shake and keeps three quarters of it, so 4096 becomes -3072, then
        // 2304, dying out within a few frames.
        shakeX = -(3 * shakeX) >> 2;
        shakeY = -(3 * shakeY) >> 2;
        // Clearing the low 10 bits keeps the camera on whole screen units.
        cameraX &= ~0x3ff;
        cameraY &= ~0x3ff;
    }

    /**
     * One world tick, with early returns that freeze the rest. While the player is dead, or while
     * a stage change waits for the message queue to empty, no scrolling, entity update or stage
     * script runs. The camera and the player's screen x are captured first, so scrolling is
     * computed from where the player stood at the start of the tick.
     */
    private static void updateWorld(long tick) {
        int oldCameraX = cameraX;
        int oldCameraY = cameraY;
        int playerScreenX = player.x - cameraX;
        // The front message counts down 45 ticks. When its timer reaches 0, the queue shifts left
        // by one and the next message starts; after the last one the queue is marked empty.
        if (messageTop >= 0) {
            if (messageTimer == -1) {
                messageTimer = 45;
            } else if (messageTimer == 0) {
                if (messageTop == 0) {
                    messageTimer = -1;
                    messageTop = -1;
                } else {
                    for (int k = 0; k < messageTop; k++) {
                        messageQueue[k] = messageQueue[k + 1];
                    }
                    messageTimer = 45;
                    messageTop--;
                }
            } else {
                messageTimer--;
            }
        }
        // A death is resolved only once every queued message has been shown. Without lives the run
        // ends: the score enters the table unless in practice mode, a new game starts on the same
        // stage, and state 9 follows. Otherwise continueGame restarts the level.
        if (((Entity) player).dead) {
            if (messageTop == -1) {
                if (lives <= 0) {
                    levelActive = false;
                    if (!practiceMode) {
                        insertHighScore(score);
                    }
                    newGame(stage);
                    setGameState(9);
                    return;
                }
                continueGame();
            }
            return;
        }
        if (gameState == 7 && stateCountdown > 0) {
            stateCountdown--;
        }
        // params[2] of a trigger is its status: 0 waiting, 1 fired, 2 finished. Finished triggers
        // are skipped, and nothing is checked while the player is in state 12.
        for (int t = 0; t < triggerCount; t++) {
            Entity trigger;
            int[] params;
            if ((params = (trigger = triggers[t]).params)[2] != 2 && player.state != 12) {
                // A waiting type 116 fires once the player's x reaches params[3]. Every other type
                // fires when it overlaps the player, except while the player is in state 4, or in
                // state 13 about to enter state 4.
                if (params[2] == 0) {
                    if (trigger.type == 116 ? player.x < params[3]
                            : player.state == 4 || player.state == 13 && player.pendingState == 4
                                    || !Entity.intersects(player.getBounds(), trigger.getBounds())) {
                        continue;
                    }
                    params[2] = 1;
                    if (trigger.type == 110) {
                        activateTrigger(trigger);
                    }
                }
                // A fired trigger runs its type's action on the tick it fires and on every later
                // tick until it sets its status to 2.
                switch (trigger.type) {
                    case 110:
                        // Type 110 keeps status 1, so this exit check repeats every tick.
                        if (trigger == exitTrigger) {
                            onExitReached();
                        }
                        break;
                    case 112:
                        // On stages 2, 5 and 11 this trigger also records a checkpoint. The first
                        // time, each stage's hint is queued with its id and the moment is stored
                        // in eventTimes.
                        if (stage == 2 || stage == 5 || stage == 11) {
                            onCheckpoint();
                        }
                        if (stage == 2 && !stage2HintSeen) {
                            stage2HintSeen = true;
                            stage2HintPending = true;
                            messageQueue[++messageTop] = 11;
                            eventTimes[3] = System.currentTimeMillis();
                        }
                        if (stage == 5 && !stage5HintSeen) {
                            stage5HintSeen = true;
                            stage5HintPending = true;
                            messageQueue[++messageTop] = 13;
                            eventTimes[4] = System.currentTimeMillis();
                        }
                        if (stage == 11 && !stage11HintSeen) {
                            stage11HintSeen = true;
                            stage11HintPending = true;
                            messageQueue[++messageTop] = 17;
                            eventTimes[6] = System.currentTimeMillis();
                        }
                        // The destination stage and entry point come from params[3] and params[4];
                        // the move itself happens in the nextStage block below.
                        nextStage = params[3];
                        nextEntryPoint = params[4];
                        params[2] = 2;
                        break;
                    case 114:
                        params[2] = 2;
                        break;
                    case 116:
                        // A spawner: params[4] counts down, and each time it reaches 0 it is reset
                        // to 90 and one type 40 enemy is added at the trigger if fewer than 5
                        // exist. It retires once the camera passes it.
                        params[4]--;
                        if (params[4] <= 0) {
                            params[4] = 90;
                            int alive = 0;
                            for (int k = 0; k < enemyCount; k++) {
                                Entity other;
                                if ((other = getEnemy(k)) != null && other.type == 40) {
                                    alive++;
                                }
                            }
                            if (alive < 5) {
                                int[] spawnedParams = new int[4];
                                addEntity(new Enemy(40, spriteData[40], 1, trigger.x, trigger.y, 4, 0, spawnedParams));
                            }
                        }
                        if (trigger.x < cameraX) {
                            params[2] = 2;
                        }
                        break;
                    case 117:
                        // Fires the first waiting type 110 trigger whose params[9] names this
                        // trigger's slot, then retires.
                        for (int k = 0; k < triggerCount; k++) {
                            if (((Entity) triggers[k]).type == 110 && triggers[k].params[2] == 0
                                    && triggers[k].params[9] == trigger.slot) {
                                activateTrigger(triggers[k]);
                                break;
                            }
                        }
                        params[2] = 2;
                        break;
                    case 118:
                        // Fixes the right edge of the world: params[3] gives it scaled by 1024, or
                        // a value of 0 or less sets it to the current right screen edge, which
                        // holds the camera where it is.
                        if (params[3] > 0) {
                            worldWidth = params[3] << 10;
                        } else {
                            worldWidth = cameraX + (screenWidth << 10);
                        }
                        params[2] = 2;
                        break;
                    default:
                        break;
                }
            }
        }
        // Held until the message queue is empty, so stage hints are read before the stage changes;
        // the world stays frozen in the meantime.
        if (nextStage > 0) {
            if (messageTop == -1) {
                playSound(2);
                stateTicks = 0;
                if (!practiceMode && nextStage > bestStage) {
                    bestStage = nextStage;
                }
                // worldCleared records whether this move enters a later world, which decides in
                // prepareStageIntro whether a numbered title is shown.
                boolean newWorld = worldOf(stage) < worldOf(nextStage);
                if (newWorld) {
                    worldCleared = true;
                } else {
                    worldCleared = false;
                }
                // Past stage 22 the game is finished, and in practice mode leaving the current
                // world also ends the run. Either way the saved stage goes back to 1 and state 0
                // follows, with the ending shown only outside practice mode.
                if (nextStage > 22 || practiceMode && newWorld) {
                    if (!practiceMode) {
                        insertHighScore(score);
                    }
                    stage = 1;
                    entryPoint = 0;
                    saveProgress();
                    showEnding = !practiceMode;
                    setGameState(0);
                    return;
                }
                // Entering a new world gives one life, up to a maximum of 6.
                if (newWorld && lives < 6) {
                    lives++;
                }
                // The score carries over, while startLevel refills health to 5.
                entryPoint = nextEntryPoint;
                stage = nextStage;
                startLevel(score, lives);
                prepareStageIntro();
            }
            return;
        }
        int scroll;
        // On stage 5 the camera sways vertically instead of scrolling. In script phases 0 and 1, a
        // velocity of 1024 grows by 1024 per tick and flips sign past 3072, giving moves of +1024,
        // +2048, +3072, -1024, -2048, -3072 that sum to zero. In later phases the velocity simply
        // reverses every tick.
        if (stage == 5) {
            scroll = 0;
            cameraY += shakeVelocity;
            if (bossPhase != 0 && bossPhase != 1) {
                shakeVelocity = -shakeVelocity;
            } else if (shakeVelocity > 0) {
                if ((shakeVelocity += 1024) > 3072) {
                    shakeVelocity = -1024;
                }
            } else if (shakeVelocity < 0 && (shakeVelocity -= 1024) < -3072) {
                shakeVelocity = 1024;
            }
        } else if (autoScrollSpeed > 0) {
            // Auto-scroll moves at a fixed speed only when the player is more than 12288 units (12
            // screen units) right of the camera and scrolling is not locked.
            if (playerScreenX > 12288 && !scrollLocked) {
                scroll = autoScrollSpeed;
            } else {
                scroll = 0;
            }
        } else {
            // Otherwise the camera follows the player, aiming to keep it 16384 units left of
            // screen centre. With screenWidth 176 the mark is 88*1024-16384 = 73728, so a player
            // at screen x 80000 gives scroll 6272.
            scroll = playerScreenX - ((screenWidth >> 1 << 10) - 16384);
        }
        // Only a positive scroll is applied, so the camera is not moved back left here, and
        // moveCamera's easing covers a quarter of it per tick.
        if (scroll > 0) {
            moveCamera(oldCameraX + scroll, oldCameraY);
            onCameraMoved();
        }
        player.update();
        // Dead entities are removed on the pass after they were marked, which is also how shots
        // that hit something are disposed of.
        for (int n = 0; n < entityCount; n++) {
            Entity entity;
            if ((entity = entities[n]) != null && entity != player) {
                if (entity.dead) {
                    entity.remove(true);
                } else {
                    // Type 99 shots move here: params[4] is vertical speed, params[2] the ground y
                    // and params[3] horizontal speed. They get a normal update only if they did
                    // not expire.
                    if (entity.type == 99) {
                        Entity shot = entity;
                        boolean expired = false;
                        shot.y += shot.params[4];
                        if (shot.params[4] > 0 && shot.y > shot.params[2]) {
                            shot.y = shot.params[2];
                            shot.params[4] = 0;
                            // variant - 17 + 1 == 3 means variant 19; such a shot with params[5]
                            // at 0 or less expires on landing.
                            if (shot.variant - 17 + 1 == 3 && shot.params[5] <= 0) {
                                expired = true;
                            }
                        }
                        // With params[6] set, a shot on the layer above the player's is moved to
                        // the layer below it once it passes params[0]. Otherwise it expires when
                        // it falls below the bottom of the screen.
                        if (shot.params[6] > 0) {
                            if (shot.y > shot.params[0] && shot.layer == player.layer + 1) {
                                shot.setLayer(player.layer - 1);
                            } else if (shot.y > cameraY + (screenHeight << 10)) {
                                expired = true;
                            }
                        }
                        shot.moveTo(shot.x + shot.params[3], shot.y);
                        // In zone type 2, a shot below zoneTop gets flag bits 0x300 set.
                        if (zoneType == 2 && shot.y > zoneTop) {
                            shot.flags |= 0x300;
                        }
                        // Only horizontally moving shots can hit enemies.
                        if (shot.params[3] != 0) {
                            shot.moved = true;
                            // widen the hit box backwards over the distance travelled this frame
                            int[] bounds = shot.getBounds();
                            if (shot.params[3] > 0) {
                                bounds[0] -= shot.params[3];
                            } else {
                                bounds[2] -= shot.params[3];
                            }
                            Enemy target = null;
                            // Among overlapping, targetable enemies not in state 0 or 2, the one
                            // horizontally closest to the player (not to the shot) is hit, looking
                            // only within one screen width.
                            int nearest = screenWidth << 10;
                            for (int k = 0; k < enemyCount; k++) {
                                Enemy enemy;
                                int distance;
                                if ((enemy = getEnemy(k)) != null && enemy.targetable
                                        && Entity.intersects(enemy.getBounds(), bounds) && enemy.state != 0
                                        && enemy.state != 2 && (distance = Math.abs(player.x - enemy.x)) < nearest) {
                                    target = enemy;
                                    nearest = distance;
                                }
                            }
                            if (target != null) {
                                // Damage is variant - 72, for example 4 for variant 76. The shot
                                // is marked dead and removed by the dead check on the next tick
                                // unless it expires here.
                                target.hit(4 + shot.variant - 76);
                                shot.dead = true;
                            }
                            if (!shot.onScreen) {
                                expired = true;
                            }
                        }
                        if (expired) {
                            shot.remove(true);
                        }
                        if (expired) {
                            continue;
                        }
                    }
                    entity.update();
                }
            }
        }
        if (stage == 5) {
            if (scriptActive) {
                scriptActive = false;
                // Stage 5 script. Phase 0 sets a 30-tick wait and moves to phase 1. Once the wait
                // is over, phase 1 rolls 0 to 10 each tick, and a 0 or 1 (2 chances in 11) tries
                // event 0 or 1, falling back to the other. When neither can start, the camera
                // returns to restCameraY, the sway restarts at 1024, and phase 2 begins.
                switch (bossPhase) {
                    case 0:
                        sceneTimer = 30L;
                        bossPhase = 1;
                        scriptActive = true;
                        break;
                    case 1:
                        {
                            scriptActive = true;
                            int roll;
                            if ((sceneTimer -= 1L) <= 0L && (roll = 0 + (random.nextInt() & 0x7fffffff) % 11) <= 1) {
                                boolean started;
                                if (!(started = startEvent(roll == 0 ? 0 : 1))) {
                                    started = startEvent(roll == 0 ? 1 : 0);
                                }
                                if (!started) {
                                    cameraY = restCameraY;
                                    shakeVelocity = 1024;
                                    bossPhase = 2;
                                    break;
                                }
                                sceneTimer = 30L;
                            }
                            break;
                        }
                    // Phases 2 to 7 do not set scriptActive again, so each runs only on a tick
                    // where it was set anew. They chain events 2 to 5, each waiting for the
                    // previous ones to finish, and then finish the stage.
                    case 2:
                        if (isEventDone(0) && isEventDone(1)) {
                            startEvent(2);
                            bossPhase = 3;
                        }
                        break;
                    case 3:
                        if (isEventDone(2)) {
                            startEvent(3);
                            bossPhase = 4;
                        }
                        break;
                    case 4:
                        {
                            // Event 3 is started twice in the same tick.
                            startEvent(3);
                            startEvent(3);
                            bossPhase = 5;
                            break;
                        }
                    case 5:
                        if (isEventDone(3)) {
                            startEvent(4);
                            sceneTimer = 0L;
                            bossPhase = 6;
                        }
                        break;
                    case 6:
                        if (isEventDone(4)) {
                            startEvent(5);
                            sceneTimer = 0L;
                            bossPhase = 7;
                        }
                        break;
                    case 7:
                        finishStage();
                        break;
                    default:
                        break;
                }
            }
        } else if (stage == 2) {
            if (stage == 2) {
                // Stage 2 script. Every 31 ticks a type 6 enemy spawns at a type 113 trigger if
                // fewer than 5 are alive. After 22 spawns, the script watches the first type 11
                // entity: while it sits in state 8 it is set to state 2 every 76 ticks, and once
                // it leaves state 8 the stage is finished.
                if (spawnedCount >= 22) {
                    Entity gate = null;
                    for (int k = 0; k < entityCount; k++) {
                        if (entities[k] != null && ((Entity) entities[k]).type == 11) {
                            gate = entities[k];
                            break;
                        }
                    }
                    if (gate.state == 8) {
                        if (stageTimer >= 75L) {
                            gate.setState(2);
                            stageTimer = 0L;
                        } else {
                            stageTimer += 1L;
                        }
                    } else {
                        finishStage();
                    }
                } else if (stageTimer >= 30L) {
                    stageTimer = 0L;
                    int alive = 0;
                    for (int k = 0; k < enemyCount; k++) {
                        Entity other;
                        if ((other = getEnemy(k)) != null && other.type == 6) {
                            alive++;
                        }
                    }
                    if (alive < 5) {
                        spawnedCount++;
                        // pick (0 to 3) selects the (pick+1)-th type 113 trigger, and found is
                        // reused to hold that trigger's index; with pick 2 the third such trigger
                        // is chosen. Picks 0 and 1 spawn on layer 5, picks 2 and 3 one layer below
                        // the player.
                        int pick = 0 + (random.nextInt() & 0x7fffffff) % 4;
                        int found = 0;
                        int layer = pick > 1 ? player.layer - 1 : 5;
                        for (int k = 0; k < triggerCount; k++) {
                            if (((Entity) triggers[k]).type == 113 && ++found > pick) {
                                found = k;
                                break;
                            }
                        }
                        // The spawn y is lowered by the height of the last frame of animation 0,
                        // scaled to world units.
                        short frame = spriteData[6].frames[spriteData[6].animStart[0] + (spriteData[6].animLength[0] - 1)];
                        int spawnY = triggers[found].y + (spriteData[6].getFrameHeight(frame) << 10);
                        int[] spawnedParams = new int[6];
                        // params[3] is 0 or 1 at random. Flag bit 1 is set when the trigger's x,
                        // in screen units, is less than half the screen width.
                        spawnedParams[3] = 0 + (random.nextInt() & 0x7fffffff) % 2;
                        Enemy spawned;
                        addEntity(spawned = new Enemy(6, spriteData[6], 1, triggers[found].x, spawnY, layer, 0, spawnedParams));
                        spawned.setState(0);
                        if (triggers[found].x >> 10 < screenWidth / 2) {
                            spawned.flags |= 1;
                        }
                    }
                } else {
                    stageTimer += 1L;
                }
            }
        } else if (stage == 11) {
            if (scriptActive) {
                scriptActive = false;
                // Stage 11 script. Phase 0 attaches all six parts and marks them in params[5] (63,
                // six bits set), or goes to phase -1 when there is no boss. Phase 1 sets boss
                // state 61 and waits 22 ticks, and phase 2 sets state 62. Phase 3 runs a 67-tick
                // cycle until the boss's health reaches 0, after which phase 4 finishes the stage.
                switch (bossPhase) {
                    case 0:
                        {
                            Enemy boss;
                            if ((boss = findBoss()) == null) {
                                bossPhase = -1;
                                break;
                            }
                            for (int part = 0; part < 6; part++) {
                                spawnFromBoss(boss, part);
                            }
                            boss.params[5] = 63;
                            boss.params[6] = 6;
                            bossPhase = 1;
                            break;
                        }
                    case 1:
                        {
                            Enemy boss = findBoss();
                            boss.setState(61);
                            bossPhase = 2;
                            sceneTimer = 22L;
                            scriptActive = true;
                            break;
                        }
                    case 2:
                        scriptActive = true;
                        if ((sceneTimer -= 1L) == 0L) {
                            sceneTimer = 67L;
                            bossPhase = 3;
                            Enemy boss = findBoss();
                            boss.setState(62);
                        }
                        break;
                    case 3:
                        {
                            Enemy boss;
                            if ((boss = findBoss()) != null) {
                                if (boss.health <= 0) {
                                    bossPhase = 4;
                                    break;
                                }
                                scriptActive = true;
                                if ((sceneTimer -= 1L) == 0L) {
                                    sceneTimer = 67L;
                                    // Type 89 enemies whose params[3] is -1 count as free minions.
                                    int minions = 0;
                                    for (int k = 0; k < enemyCount; k++) {
                                        Entity other;
                                        if ((other = getEnemy(k)) != null && other.type == 89 && other.params[3] == -1) {
                                            minions++;
                                        }
                                    }
                                    Enemy owner;
                                    int partMask;
                                    // params[5] holds one bit per attached part; 63 means all six are present
                                    if ((partMask = (owner = findBoss()).params[5]) != 63
                                            && 0 + (random.nextInt() & 0x7fffffff) % 11 < 4) {
                                        // With a part missing, 4 chances in 11 restore the lowest
                                        // missing one: mask 59 (bit 2 clear) respawns part 2 and
                                        // becomes 63, and that ends the cycle. Otherwise a free
                                        // minion is added when fewer than 3 exist.
                                        for (int part = 0; part < 6; part++) {
                                            if ((partMask & 1 << part) == 0) {
                                                spawnFromBoss(owner, part);
                                                owner.params[5] |= 1 << part;
                                                break;
                                            }
                                        }
                                        break;
                                    }
                                    if (minions < 3) {
                                        spawnFromBoss(owner, -1);
                                    }
                                }
                            }
                            break;
                        }
                    case 4:
                        scriptActive = true;
                        finishStage();
                        break;
                    default:
                        break;
                }
            }
        } else if (stage == 15) {
            // Stage 15 script: the first type 36 enemy is a switch, on when in state 2. While it
            // is on, every type 37 or 38 enemy not in state 13 is set to state 2. While it is off,
            // each type 38 in state 13 has a 6 in 10 chance to move to state 14 with its timer
            // reset, and after each such change a second roll (4 in 10) stops the scan.
            if (scriptActive) {
                scriptActive = false;
                int switchOn = 0;
                for (int k = 0; k < enemyCount; k++) {
                    Entity other;
                    if ((other = getEnemy(k)) != null && other.type == 36) {
                        switchOn = other.state == 2 ? 1 : 0;
                        break;
                    }
                }
                for (int k = 0; k < enemyCount; k++) {
                    Enemy enemy;
                    if ((enemy = getEnemy(k)) != null) {
                        if (switchOn != 0) {
                            if (enemy.state != 13 && (((Entity) enemy).type == 38 || ((Entity) enemy).type == 37)) {
                                enemy.setState(2);
                            }
                        } else if (((Entity) enemy).type == 38 && enemy.state == 13
                                && 1 + (random.nextInt() & 0x7fffffff) % 10 <= 6) {
                            enemy.setState(14);
                            enemy.stateTimer = 0;
                            if (1 + (random.nextInt() & 0x7fffffff) % 10 > 6) {
                                break;
                            }
                        }
                    }
                }
            }
        } else if (stage == 22) {
            // Sets the first type 112 trigger to status 1, so on the next trigger pass it runs its
            // stage-change action without the player touching it.
            if (scriptActive) {
                scriptActive = false;
                for (int k = 0; k < triggerCount; k++) {
                    if (((Entity) triggers[k]).type == 112) {
                        triggers[k].params[2] = 1;
                        break;
                    }
                }
            }
        } else if (stage == 12) {
            // Stage 12 calls startEvent(2) every tick, without the scriptActive gate.
            startEvent(2);
        }
        // In screen mode 11, stageTimer counts 121 ticks before switching to mode 27 with sound 1;
        // this counter is shared with the stage 2 script.
        if (screenMode == 11) {
            if (stageTimer >= 120L) {
                screenMode = 27;
                playSound(1);
                return;
            }
            stageTimer += 1L;
        }
    }

    /**
     * Returns the enemy at position index in the enemy list, or null when it was unregistered
     * (slot -1); index must be within the list.
     */
    public static Enemy getEnemy(int index) {
        int slot;
        if ((slot = enemyIndices[index]) >= 0) {
            return (Enemy) entities[slot];
        }
        return null;
    }

    /**
     * Same lookup for the projectile list: a removed projectile leaves -1 and yields null.
     */
    public static Entity getProjectile(int index) {
        int slot;
        if ((slot = projectileIndices[index]) >= 0) {
            return entities[slot];
        }
        return null;
    }
}
