/*
 * Runs one frame of world logic and draws the world view for a scrolling stage. updateFrame
 * handles the player's death first, then moves trigger actors in triggerActors forward, applies a
 * queued stage change, scrolls the camera, updates every live actor, and finally steps the script
 * chosen by levelNumber. Mobs are reached by index through getMob, which maps an index below mobCount
 * to a slot in activeEvents via mobSlots; the other lookups work the same way. Positions and the
 * camera are stored shifted left by 10, so one pixel is 1024 units. paintWorld reads the same
 * static camera and actor state to draw the wrapping background, the actors and the overlays.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All game state is static, so the static helpers below share it without needing an instance.
 */
public final class GameCanvas extends Canvas implements Runnable {
    private static long frameStartTime, frameTime, elapsedTime;
    private static long[] bossTimers;
    private static long clearedKeys;
    private static final int[][] defaultFlags;
    public static GameCanvas instance;
    private static boolean capFrameRate;
    private static long now;
    public static Random random;
    public static int screenWidth,  screenHeight;
    private static final short[] codeTable;
    private static long delayTicks;
    public static long animationTick;
    public static int gameState;
    /**
     * Indexed by actor type: type 40 and type 6 mobs use sprites[40] and sprites[6], and orbs
     * borrow sprites[28].
     */
    static Sprite[] sprites;
    private static boolean[] spriteNeeded;
    static Camera player;
    private static Actor hudLeft;
    private static Actor cursor, cursorSprite;
    public static int currentLevel;
    public static int viewWidth, viewHeight,  areaWidth, mainY;
    private static int hudTop;
    private static int bottomBarHeight;
    private static int[] itemImageIds;
    private static int[] cellFlags;
    private static int[][] layouts;
    private static int loadStep;
    static int levelNumber;
    private static int highestLevel, entryIndex;
    static int cameraX, cameraY;
    private static int bossState;
    static int activeCount;
    /**
     * Slots of live actors. Entries may be null, and only the first activeCount entries are
     * scanned.
     */
    private static Actor[] activeEvents;
    /**
     * Maps an actor index to its slot in activeEvents. A negative entry means there is no live
     * actor for that index.
     */
    private static int[] actorSlotByIndex;
    static int mobCount;
    /**
     * Maps a mob index in 0..mobCount-1 to its activeEvents slot, with a negative entry meaning gone.
     * getMob casts the slot it points to into a Menu.
     */
    private static int[] mobSlots;
    static int triggerCount;
    /**
     * Stage trigger actors. data[2] holds their state: 0 waiting, 1 triggered and handled each
     * frame, 2 finished and skipped.
     */
    static Actor[] triggerActors;
    static int chapter;
    private static int[] actorSlotById;
    private static long stageTimer;
    private static int spawnedCount;
    private static byte bossPhase;
    static boolean bossPhaseActive;
    /**
     * Stage number queued by a type 112 trigger. While it is positive, updateFrame performs the
     * stage change and returns early.
     */
    static int queuedLevel;
    /**
     * Companion value from the same type 112 trigger, copied into entryIndex when the stage
     * changes.
     */
    private static int queuedEntry;
    static int lives, ammoCount, playerScore;
    private static int[][] levelTable;
    static boolean bossEnraged;
    static int scrollLimitX;
    /**
     * Counts down only while gameState is 7; the overlay message is drawn while it is above zero.
     */
    private static int messageTimer;
    private static boolean cleared, retreating, bossAlive;
    static int hudDirty;
    static boolean loaded;
    private static Image buffer;
    private static int bufferCol, bufferRow, wrapCol, wrapRow;
    private static boolean backBufferValid;
    static int bossX, bossY;
    /**
     * When positive, it is used as a fixed horizontal scroll step in place of centring on the
     * player.
     */
    private static int fixedScrollStep;
    /**
     * wrapWidth and wrapHeight are the width and height in pixels at which the background wraps.
     */
    private static int drawX, drawY, wrapWidth, wrapHeight;
    static Actor currentScript;
    /**
     * Per-frame vertical camera step used in stage 5.
     */
    private static int swayStep;
    
    // Per-frame logic: triggers, stage transitions, scrolling and actor updates.
    private static void updateFrame() {
        // Camera position captured at frame start, so the scroll target is based on it. offsetX is
        // the player's distance from the camera's left edge, in shifted units.
        int scrollCamX = cameraX,  scrollCamY = cameraY;
        int scrollTargetX = 0,  offsetX = player.posX - cameraX;
        // When lives has run out, playerScore is recorded as a high score unless the run was cleared,
        // and the level restarts in scene 9. Otherwise the stage is only reset. No other part of
        // the frame runs.
        if (player.dead) {
            if (lives <= 0) {
                if (!cleared) {
                    insertHighScore(playerScore);
                }
                startLevel(levelNumber);
                setScene(9);
            } else {
                resetStage();
            }
            return;
        }
        if (gameState == 7 && messageTimer > 0) {
            messageTimer--;
        }
        {
            for (int i = 0; i < triggerCount; i++) {
                Actor a = triggerActors[i];
                int[] data = a.data;
                // Finished triggers are skipped. While player.state is 12, every trigger is
                // skipped.
                if (data[2] != 2 && player.state != 12) {
                    if (data[2] == 0) {
                        boolean show = false;
                        // Type 116 fires once the player's x reaches data[3]. Other types fire on
                        // box overlap, except while the player is in state 4, or in state 13 with
                        // substate 4.
                        if (a.type == 116) {
                            if (player.posX >= data[3]) {
                                show = true;
                            }
                        } else if (player.state != 4 && (player.state != 13 || player.substate != 4)) {
                            if (Actor.overlaps(player.getBox(), a.getBox())) {
                                show = true;
                            }
                        }
                        if (show) {
                            // Marking the trigger as 1 stops the test from running again. A type
                            // 110 script starts at once. A trigger that has not fired takes the
                            // continue and skips the switch.
                            data[2] = 1;
                            if (a.type == 110) {
                                startScript(a);
                            }
                        } else {
                            continue;
                        }
                    }
                    switch (a.type) {
                        case 110:
                            // Only the script that is currently running is advanced.
                            if (a == currentScript) {
                                runScript();
                            }
                            break;
                        
                        case 112:
                            // Queues a stage change to data[3]; the stage change itself is done
                            // further down in this same frame. The trigger then finishes at once.
                            queuedLevel = data[3];
                            queuedEntry = data[4];
                            data[2] = 2;
                            break;
                        
                        case 114:
                            data[2] = 2;
                            break;
                        
                        case 116:
                            // Periodic spawner: data[4] counts down and is reset to 90, so spawns
                            // are at least 90 frames apart. A type 40 mob appears at the trigger's
                            // position only while fewer than 5 exist. With 5 alive the counter
                            // still resets, and the next try is 90 frames later.
                            if (--data[4] <= 0) {
                                data[4] = 90;
                                int count = 0;
                                for (int n = 0; n < mobCount; n++) {
                                    Menu m;
                                    if ((m = getMob(n)) != null && m.type == 40) {
                                        count++;
                                    }
                                }
                                if (count < 5) {
                                    int[] itemData = new int[4];
                                    addEntry(new Menu(40, sprites[40], 1, a.posX, a.posY, 4, 0, itemData));
                                }
                            }
                            // The spawner stops once its x falls behind the camera's left edge.
                            if (a.posX < cameraX) {
                                data[2] = 2;
                            }
                            break;
                        
                        case 117:
                            // Starts the first untriggered script whose data[9] equals this
                            // actor's id, then finishes.
                            for (int n = 0; n < triggerCount; n++) {
                                if (triggerActors[n].type == 110 && triggerActors[n].data[2] == 0 && triggerActors[n].data[9] == a.id) {
                                    startScript(triggerActors[n]);
                                    break;
                                }
                            }
                            data[2] = 2;
                            break;
                        
                        case 118:
                            // data[3] is a pixel x, shifted into units. Zero or a negative value
                            // uses the view's right edge, cameraX + (viewWidth << 10).
                            if (data[3] > 0) {
                                scrollLimitX = data[3] << 10;
                            } else {
                                scrollLimitX = cameraX + (viewWidth << 10);
                            }
                            data[2] = 2;
                            break;
                        
                    }
                }
            }
            if (queuedLevel > 0) {
                controlSound(2);
                loadStep = 0;
                // highestLevel keeps the highest stage number reached, unless the run is cleared.
                if (!cleared && queuedLevel > highestLevel) {
                    highestLevel = queuedLevel;
                }
                int g1 = findGroup(levelNumber);
                int g2 = findGroup(queuedLevel);
                boolean back = false;
                // back is set when the target stage lies in a later row of levelTable than the
                // current one. findGroup gives row 0 for unknown stages.
                if (g1 < g2) {
                    back = true;
                    retreating = true;
                } else {
                    retreating = false;
                }
                // Going past stage 22, or any change that is not back after clearing, ends the
                // run. The score is recorded if not cleared, the stage returns to 1, state is
                // saved, and scene 0 starts. Otherwise a back change raises lives by one, up to
                // 6, and the new stage is set.
                if (queuedLevel > 22 || cleared && !back) {
                    if (!cleared) {
                        insertHighScore(playerScore);
                    }
                    levelNumber = 1;
                    entryIndex = 0;
                    saveState();
                    bossAlive = !cleared;
                    setScene(0);
                } else {
                    if (back && lives < 6) {
                        lives++;
                    }
                    entryIndex = queuedEntry;
                    levelNumber = queuedLevel;
                    setStage(playerScore, lives);
                    updateLevelText();
                }
                // Returning here skips scrolling and actor updates for the frame of the change.
                return;
            }
            // Stage 5 scrolls vertically. In boss phases 0 and 1, a step of 1024 goes through
            // 1024, 2048, 3072, -1024, -2048, -3072 and back to 1024, so the camera's net movement
            // over six frames is zero. In later phases the step just flips sign every frame. A
            // step of 0 stays 0.
            if (levelNumber == 5) {
                cameraY += swayStep;
                if (bossPhase == 0 || bossPhase == 1) {
                    if (swayStep > 0) {
                        if ((swayStep += 1024) > 3072) {
                            swayStep = -1024;
                        }
                    } else if (swayStep < 0 && (swayStep -= 1024) < -3072) {
                        swayStep = 1024;
                    }
                } else {
                    swayStep = -swayStep;
                }
            } else if (fixedScrollStep > 0) {
                // The fixed step applies only while the player is more than 12288 units (12 px)
                // right of the camera and bossEnraged is false.
                if (offsetX > 12288 && !bossEnraged) {
                    scrollTargetX = fixedScrollStep;
                }
            } else {
                // The threshold is half the view width minus 16 px, in units. Example: viewWidth
                // 176 gives 90112 - 16384 = 73728, so an offsetX of 80000 scrolls by 6272. A
                // negative target is ignored, so the camera only moves forward.
                int threshold = (viewWidth >> 1 << 10) - 16384;
                scrollTargetX = offsetX - threshold;
            }
            if (scrollTargetX > 0) {
                scrollCamera(scrollCamX + scrollTargetX, scrollCamY);
                updateScroll();
            }
            // The player is updated before all other actors.
            player.update();
            for (int i = 0; i < activeCount; i++) {
                Actor a;
                // Null slots and the player are skipped. Dead actors are removed here, which also
                // removes projectiles marked dead on an earlier frame.
                if ((a = activeEvents[i]) == null || a == player) {
                } else if (a.dead) {
                    a.kill(true);
                } else {
                    // Type 99 projectile. data[4] is vertical speed, data[2] is the landing y,
                    // data[3] is horizontal speed, data[0] is a y threshold, and data[6] enables
                    // the column and off-screen rules.
                    if (a.type == 99) {
                        boolean kill = false;
                        a.posY += a.data[4];
                        // A falling projectile is clamped to data[2] and stops falling.
                        if (a.data[4] > 0 && a.posY > a.data[2]) {
                            a.posY = a.data[2];
                            a.data[4] = 0;
                            if (a.spriteId - 17 + 1 == 3 && a.data[5] <= 0) {
                                kill = true;
                            }
                        }
                        if (a.data[6] > 0) {
                            // Once past data[0] and one column ahead of the player, the projectile
                            // moves to the column behind the player. It is dropped once it goes
                            // below the bottom of the view.
                            if (a.posY > a.data[0] && a.column == player.column + 1) {
                                a.setColumn(player.column - 1);
                            } else if (a.posY > cameraY + (viewHeight << 10)) {
                                kill = true;
                            }
                        }
                        a.moveTo(a.posX + a.data[3], a.posY);
                        if (bossX == 2 && a.posY > bossY) {
                            // Sets the same bits that activateSwitch clears with &= -769.
                            a.flags |= 768;
                        }
                        if (a.data[3] != 0) {
                            a.collided = true;
                            int[] box = a.getBox();
                            // The box is widened by one frame's movement on the side the
                            // projectile came from, so a fast shot still meets a mob it passed
                            // during the frame.
                            if (a.data[3] > 0) {
                                box[0] -= a.data[3];
                            } else {
                                box[2] -= a.data[3];
                            }
                            // Hit the closest solid mob that the moving box overlaps.
                            Menu target = null;
                            // Starting at the view width limits hits to mobs within that
                            // horizontal distance of the player. The nearest to the player wins,
                            // and strict < keeps the first of equal candidates.
                            int maxDist = viewWidth << 10;
                            for (int n = 0; n < mobCount; n++) {
                                Menu m2;
                                if ((m2 = getMob(n)) != null && m2.solid) {
                                    if (Actor.overlaps(m2.getBox(), box)) {
                                        // Mobs in state 0 or 2 cannot be hit.
                                        if (m2.state != 0 && m2.state != 2) {
                                            int dist = Math.abs(player.posX - m2.posX);
                                            if (dist < maxDist) {
                                                target = m2;
                                                maxDist = dist;
                                            }
                                        }
                                    }
                                }
                            }
                            if (target != null) {
                                // Damage grows with the sprite id: spriteId 76 deals 4 and 77
                                // deals 5. The projectile is marked dead and is removed on a later
                                // pass.
                                target.takeDamage(4 + a.spriteId - 76);
                                a.dead = true;
                            }
                            // A moving projectile that is no longer active is removed now.
                            if (!a.active) {
                                kill = true;
                            }
                        }
                        if (kill) {
                            a.kill(true);
                        }
                        if (kill) {
                            continue;
                        }
                    }
                    // Projectiles that survive, and all other actors, run their own update.
                    a.update();
                }
            }
            // Stage scripts run after the actor updates, so they see this frame's states.
            if (levelNumber == 5) {
                // The flag is cleared first. Only phases 0 and 1 set it again, so the other phases
                // run once each time something raises it.
                if (bossPhaseActive) {
                    bossPhaseActive = false;
                    switch (bossPhase) {
                        case 0:
                            bossPhaseActive = true;
                            // Phase 0 arms a 30-frame delay before the first release.
                            delayTicks = 30;
                            bossPhase = 1;
                            break;
                        
                        case 2:
                            if (isClear(0) && isClear(1)) {
                                activateSwitch(2);
                                bossPhase = 3;
                            }
                            break;
                        case 3:
                            if (isClear(2)) {
                                activateSwitch(3);
                                bossPhase = 4;
                            }
                            break;
                        case 4:
                            // Two switches of group 3 are released at once, because each call
                            // frees only one.
                            activateSwitch(3);
                            activateSwitch(3);
                            bossPhase = 5;
                            break;
                        case 5:
                            if (isClear(3)) {
                                activateSwitch(4);
                                delayTicks = 0;
                                bossPhase = 6;
                            }
                            break;
                        case 6:
                            if (isClear(4)) {
                                activateSwitch(5);
                                delayTicks = 0;
                                bossPhase = 7;
                            }
                            break;
                        case 7:
                            unlockExit();
                            break;
                        // Each time the delay runs out, a roll of 0..10 releases a switch from
                        // group 0 or 1, a 2-in-11 chance. The other group is tried if the chosen
                        // one has none ready. When neither has one, the camera y jumps to
                        // bossState, the vertical sway restarts at 1024, and phase 2 begins.
                        case 1:
                            bossPhaseActive = true;
                            if ((delayTicks -= 1) <= 0) {
                                int idx = 0 + (random.nextInt()&0x7fffffff) % 11;
                                if (idx <= 1) {
                                    boolean found = activateSwitch(idx == 0 ? 0 : 1);
                                    if (!found) {
                                        found = activateSwitch(idx == 0 ? 1 : 0);
                                    }
                                    if (!found) {
                                        cameraY = bossState;
                                        swayStep = 1024;
                                        bossPhase = 2;
                                    } else {
                                        // After a miss (roll 2..10), delayTicks keeps dropping
                                        // below zero, so a new roll happens every frame until a
                                        // release resets it to 30.
                                        delayTicks = 30;
                                    }
                                }
                            }
                            break;
                    }
                }
            } else if (levelNumber == 2) {
                spawnWave();
            } else if (levelNumber == 11) {
                if (bossPhaseActive) {
                    updateBoss();
                }
            } else if (levelNumber == 15) {
                if (bossPhaseActive) {
                    updateDoors();
                }
            } else if (levelNumber == 22) {
                if (bossPhaseActive) {
                    bossPhaseActive = false;
                    // Marks the first type 112 trigger as triggered. The trigger pass on the next
                    // frame then queues its stage change.
                    for (int i = 0; i < triggerCount; i++) {
                        if (triggerActors[i].type == 112) {
                            triggerActors[i].data[2] = 1;
                            break;
                        }
                    }
                }
            } else if (levelNumber == 12) {
                activateSwitch(2);
            }
            // Level 11 waits 120 frames, then switches currentLevel to 27 and calls
            // controlSound(1).
            if (currentLevel == 11) {
                if (stageTimer < 120) {
                    stageTimer += 1;
                } else {
                    currentLevel = 27;
                    controlSound(1);
                    return;
                }
            }
            return;
        }
    }
    
    /**
     * Returns the mob at a mob index, or null once its slot is negative. idx must be inside
     * mobSlots.
     */
    public static Menu getMob(int idx) {
        int slot;
        if ((slot = mobSlots[idx]) >= 0) {
            return (Menu) activeEvents[slot];
        } else {
            return null;
        }
    }
    
    /**
     * Same lookup through actorSlotByIndex, returning any actor type.
     */
    public static Actor getActor(int idx) {
        int slot;
        if ((slot = actorSlotByIndex[idx]) >= 0) {
            return activeEvents[slot];
        } else {
            return null;
        }
    }
    
    /**
     * Lookup by actor id through actorSlotById.
     */
    public static Actor getActorById(int id) {
        int slot;
        if ((slot = actorSlotById[id]) >= 0) {
            return activeEvents[slot];
        } else {
            return null;
        }
    }
    
    /**
     * Returns a raw slot, which may be null. Only negative indices are guarded.
     */
    public static Actor getActorAt(int idx) {
        if (idx >= 0) {
            return activeEvents[idx];
        } else {
            return null;
        }
    }
    
    /**
     * Returns the first live type 28 mob, or null when there is none.
     */
    private static Menu findBoss() {
        for (int i = 0; i < mobCount; i++) {
            Menu m;
            if ((m = getMob(i)) != null && m.type == 28) {
                return m;
            }
        }
        return null;
    }
    
    // A non-negative column spawns the orb on the boss; -1 drops it at a random screen edge.
    private static void spawnOrb(Menu boss, int col) {
        int[] data = new int[4];
        data[3] = col;
        // The orb is type 89, drawn with sprites[28], placed in the boss's column and owned by the
        // boss. data[3] keeps the column, or -1 for edge orbs, which the boss script counts.
        Menu orb = new Menu(89, sprites[28], 0, 0, 0, boss.column, 0, data);
        orb.owner = boss;
        int delay, startX, startY;
        if (col >= 0) {
            // Column orbs get delays from 4 to 9 by column, and edge orbs a random delay in the
            // same range.
            delay = 4 + col;
            orb.moveTo(boss.posX, boss.posY);
            orb.setState(65);
        } else {
            delay = 4 + (0 + (random.nextInt()&0x7fffffff) % 6);
            startY = 0;
            // Both choices end up 8 px inside the view. The left start is cameraX + 8192. The
            // right start works out to cameraX + (viewWidth << 10) - 8192. startY 0 is the top of
            // the world.
            startX = ((0 + (random.nextInt()&0x7fffffff) % 2) == 0 ? 0 + (cameraX - (8 << 10)) + (2 << 10) * 8 : 0 + (cameraX - (8 << 10)) + (viewWidth + 16 << 10) - (2 << 10) * 8);
            orb.moveTo(startX, startY);
            orb.setState(67);
        }
        orb.timer = 3;
        orb.setDelay(delay);
        addEntry(orb);
    }
    
    private static void updateBoss() {
        // Cleared on entry; each phase that must run again next frame sets it back.
        bossPhaseActive = false;
        Menu boss;
        switch (bossPhase) {
            case 0:
                // With no boss, bossPhase -1 matches no case, so the script stops for good.
                if ((boss = findBoss()) == null) {
                    bossPhase = -1;
                    return;
                }
                for (int i = 0; i < 6; i++) {
                    spawnOrb(boss, i);
                }
                // Mask 63 has all six column bits set after the first volley.
                boss.data[5] = 63;
                boss.data[6] = 6;
                bossPhase = 1;
                return;

            case 1:
                boss = findBoss();
                // State 61 is held for 22 frames, then state 62 starts, with 67-frame cycles.
                boss.setState(61);
                bossPhase = 2;
                delayTicks = 22;
                bossPhaseActive = true;
                return;

            case 2:
                bossPhaseActive = true;
                if ((delayTicks -= 1) == 0) {
                    delayTicks = 67;
                    bossPhase = 3;
                    boss = findBoss();
                    boss.setState(62);
                }
                return;

            case 3:
                if ((boss = findBoss()) == null) {
                    return;
                }
                // The attack loop lasts while boss.timer is positive. When it reaches zero, phase
                // 4 begins.
                if (boss.timer <= 0) {
                    bossPhase = 4;
                } else {
                    bossPhaseActive = true;
                    if ((delayTicks -= 1) == 0) {
                        delayTicks = 67;
                        int existing = 0;
                        for (int i = 0; i < mobCount; i++) {
                            Actor m;
                            if ((m = getMob(i)) != null && m.type == 89 && m.data[3] == -1) {
                                existing++;
                            }
                        }
                        boss = findBoss();
                        // Bit mask of the six columns whose orbs are already out.
                        int spawnedCols = boss.data[5];
                        // Every 67 frames, when a column bit is clear there is a 4-in-11 chance to
                        // respawn the lowest missing column and set its bit again. Example: mask
                        // 59 has bit 2 clear, so column 2 respawns and the mask returns to 63.
                        // Otherwise an edge orb drops, while fewer than 3 exist.
                        if (spawnedCols != 63 && 0 + (random.nextInt()&0x7fffffff) % 11 < 4) {
                            for (int i = 0; i < 6; i++) {
                                if ((spawnedCols & 1 << i) == 0) {
                                    spawnOrb(boss, i);
                                    boss.data[5] |= 1 << i;
                                    break;
                                }
                            }
                        } else if (existing < 3) {
                            spawnOrb(boss, -1);
                        }
                    }
                }
                return;

            case 4:
                bossPhaseActive = true;
                // Keeps retrying every frame until unlockExit finds nothing blocking the exit.
                unlockExit();
                break;

        }
    }
    
    /**
     * Runs once for each time bossPhaseActive is raised, because it clears the flag itself and
     * never sets it again.
     */
    private static void updateDoors() {
        bossPhaseActive = false;
        int state = 0;
        for (int i = 0; i < mobCount; i++) {
            Actor a;
            // The mode comes from the first type 36 mob: state 2 means 1, anything else, or no
            // such mob, means 0.
            if ((a = getMob(i)) != null && a.type == 36) {
                state = a.state == 2 ? 1 : 0;
                break;
            }
        }
        for (int i = 0; i < mobCount; i++) {
            Menu m;
            if ((m = getMob(i)) != null) {
                if (state != 0) {
                    // In mode 1, every type 37 or 38 mob not in state 13 is put into state 2.
                    if (m.state != 13) {
                        if (m.type == 38 || m.type == 37) {
                            m.setState(2);
                        }
                    }
                } else if (m.type == 38 && m.state == 13 && 1 + (random.nextInt()&0x7fffffff) % 10 <= 6) {
                    m.setState(14);
                    m.hits = 0;
                    if (1 + (random.nextInt()&0x7fffffff) % 10 > 6) {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Frees at most one switch per call: the first active type 17 mob of the group in state 50.
     * Group 5 gets state 54 and the others state 51. Returns false when none is waiting.
     */
    private static boolean activateSwitch(int group) {
        for (int i = 0; i < mobCount; i++) {
            Menu m;
            if ((m = getMob(i)) != null && m.type == 17 && m.data[3] == group && m.state == 50 && m.active) {
                m.solid = true;
                if (group == 5) {
                    m.setState(54);
                } else {
                    m.setState(51);
                }
                // -769 is ~768, which clears the bits that type 99 projectiles set.
                m.flags &= -769;
                return true;
            }
        }
        return false;
    }
    
    /**
     * Checks every mob whose data[3] matches, whatever its type. The group is clear when each of
     * them is in state 53 or 55. An empty group counts as clear.
     */
    private static boolean isClear(int group) {
        for (int i = 0; i < mobCount; i++) {
            Actor m;
            if ((m = getMob(i)) != null && m.data[3] == group && m.state != 55 && m.state != 53) {
                return false;
            }
        }
        return true;
    }
    
    private static void spawnWave() {
        if (levelNumber == 2) {
            // Up to 22 type 6 mobs are spawned. The timer counts 0..29 and spawns on the frame it
            // reads 30, so attempts come 31 frames apart. An attempt with 5 alive still resets the
            // timer without counting.
            if (spawnedCount < 22) {
                if (stageTimer >= 30) {
                    stageTimer = 0;
                    int count = 0;
                    for (int i = 0; i < mobCount; i++) {
                        Actor a;
                        if ((a = getMob(i)) != null && a.type == 6) {
                            count++;
                        }
                    }
                    if (count < 5) {
                        spawnedCount++;
                        int pick = 0 + (random.nextInt()&0x7fffffff) % 4;
                        int spawnK = 0;
                        int col;
                        // pick 0..3 also selects the marker. Picks 0 and 1 use column 5; picks 2
                        // and 3 use the column behind the player.
                        if (pick <= 1) {
                            col = 5;
                        } else {
                            col = player.column - 1;
                        }
                        // Pick the spawn point that follows the first "pick" spawn markers.
                        for (int i = 0; i < triggerCount; i++) {
                            // spawnK ends as the triggerActors index of marker number pick + 1.
                            // Example: pick 2 selects the third type 113 marker.
                            if (triggerActors[i].type == 113 && ++spawnK > pick) {
                                spawnK = i;
                                break;
                            }
                        }
                        // The spawn sits below the marker by the amount tileWidth returns for the
                        // last frame of sprite 6's first animation, converted to units.
                        short gid = sprites[6].frames[0][sprites[6].frameCounts[0] - 1];
                        int spawnY = triggerActors[spawnK].posY + (sprites[6].tileWidth(gid) << 10);
                        int[] data = new int[6];
                        data[3] = 0 + (random.nextInt()&0x7fffffff) % 2;
                        Menu spawnedMob;
                        addEntry(spawnedMob = new Menu(6, sprites[6], 1, triggerActors[spawnK].posX, spawnY, col, 0, data));
                        spawnedMob.setState(0);
                        // Flag bit 1 is set when the marker's pixel x is less than half the view
                        // width.
                        if (triggerActors[spawnK].posX >> 10 < viewWidth / 2) {
                            spawnedMob.flags |= 1;
                        }
                    }
                } else {
                    stageTimer += 1;
                }
            } else {
                // After all 22 spawns, the first type 11 actor is tracked. While it stays in state
                // 8 it is set to state 2 every 76 frames. Once it leaves state 8, the exit is
                // tried.
                Actor la = null;
                for (int i = 0; i < activeCount; i++) {
                    if (activeEvents[i] != null) {
                        if (activeEvents[i].type == 11) {
                            la = activeEvents[i];
                            break;
                        }
                    }
                }
                if (la.state == 8) {
                    if (stageTimer >= 75) {
                        la.setState(2);
                        stageTimer = 0;
                    } else {
                        stageTimer += 1;
                    }
                } else {
                    unlockExit();
                }
            }
        }
    }
    
    public static void unlockExit() {
        // The exit stays shut while any live mob is solid or of type 6. In stage 11, any live mob
        // at all keeps it shut.
        for (int i = 0; i < mobCount; i++) {
            Menu m;
            if ((m = getMob(i)) != null) {
                if (m.solid) {
                    return;
                }
                if (levelNumber == 11) {
                    return;
                }
                if (m.type == 6) {
                    return;
                }
            }
        }
        // Marks the first type 112 trigger as triggered, so the next trigger pass queues its stage
        // change.
        for (int i = 0; i < triggerCount; i++) {
            if (triggerActors[i].type == 112) {
                triggerActors[i].data[2] = 1;
                return;
            }
        }
    }
    /**
     * Returns the row of levelTable that lists the level. An unknown level returns 0, the same as
     * the first row.
     */
    private static int findGroup(int level) {
        for (int i = 0; i < levelTable.length; i++) {
            for (int l = 0; l < levelTable[i].length; l++) {
                if (level == levelTable[i][l]) {
                    return i;
                }
            }
        }
        return 0;
    }
    
    /**
     * Types below 23 map to type - 16, for example 17 to 1 and 22 to 6. Type 74 maps to 2, 75 to
     * 6, and any other type to 0.
     */
    static int getTypeGroup(int type) {
        if (type < 23) {
            return type - 17 + 1;
        } else if (type == 74) {
            return 2;
        } else if (type == 75) {
            return 6;
        } else {
            return 0;
        }
    }
    
    private static void paintWorld(Graphics graphics) {
        // Nothing is drawn until the back buffer is valid and the player exists.
        if (!backBufferValid) {
            return;
        }
        if (player == null) {
            return;
        }
        // One full-screen clear after loading, then the flag is dropped.
        if (loaded) {
            loaded = false;
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(2236928);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
        }
        graphics.setClip(areaWidth, mainY, viewWidth, viewHeight);
        Graphics g3 = graphics;
        // Screen position of the world origin, made from the pixel part of the camera.
        drawX = areaWidth + (cameraX >> 10);
        drawY = mainY + (cameraY >> 10);
        g3.setClip(areaWidth, mainY, viewWidth, viewHeight);
        Graphics g4 = g3;
        // offX is (wrapCol - bufferCol) * 8 plus the camera's pixel x, wrapped once by
        // wrapWidth. Example: 10 - 4 gives 48; plus 300 gives 348; with wrapWidth 256 that becomes 92.
        // offY works the same way vertically with wrapHeight.
        int scrollMaxX = wrapCol << 3;
        int scrollMaxY = wrapRow << 3;
        int offX = (wrapCol - bufferCol << 3) + drawX - areaWidth;
        int offY = (wrapRow - bufferRow << 3) + drawY - mainY;
        if (offX > wrapWidth) {
            offX -= wrapWidth;
        }
        if (offY > wrapHeight) {
            offY -= wrapHeight;
        }
        // When the view crosses the wrap point of the background, it is drawn in pieces.
        boolean hScroll = true,  vScroll = true;
        // A flag goes false when the offset lies past scrollMaxX and within one view width of the
        // wrap edge. The view then spans the wrap point.
        if (offX >= scrollMaxX && offX > wrapWidth - viewWidth) {
            hScroll = false;
        }
        if (offY >= scrollMaxY && offY > wrapHeight - viewHeight) {
            vScroll = false;
        }
        if (!hScroll) {
            // The first piece is wrapWidth - offX pixels wide, taken from the end of the background.
            // The second piece fills the rest and starts over from the background's beginning.
            int x1 = wrapWidth - offX;
            drawImageClipped(areaWidth, mainY, x1, viewHeight, areaWidth - offX, mainY - offY, g4);
            drawImageClipped(areaWidth + x1, mainY, viewWidth - x1, viewHeight, areaWidth + x1, mainY - offY, g4);
        } else {
            drawImageClipped(areaWidth, mainY, viewWidth, viewHeight, areaWidth - offX, mainY - offY, g4);
        }
        // Stage 5 draws a second pass with the same offsets. It is split into up to four pieces
        // when both axes wrap.
        if (levelNumber == 5) {
            int subX = areaWidth - offX;
            int subY = mainY - offY;
            if (!hScroll) {
                int x2 = wrapWidth - offX;
                if (!vScroll) {
                    int y2 = wrapHeight - offY;
                    drawImageClipped(areaWidth, mainY, x2, y2, subX, subY, g4);
                    drawImageClipped(areaWidth + x2, mainY, viewWidth - x2, y2, areaWidth + x2, subY, g4);
                    drawImageClipped(areaWidth, mainY + y2, x2, viewHeight - y2, subX, mainY + y2, g4);
                    drawImageClipped(areaWidth + x2, mainY + y2, viewWidth - x2, viewHeight - y2, areaWidth + x2, mainY + y2, g4);
                } else {
                    drawImageClipped(areaWidth, mainY, x2, viewHeight, subX, subY, g4);
                    drawImageClipped(areaWidth + x2, mainY, viewWidth - x2, viewHeight, areaWidth + x2, subY, g4);
                }
            } else {
                if (!vScroll) {
                    int y2 = wrapHeight - offY;
                    drawImageClipped(areaWidth, mainY, viewWidth, y2, subX, subY, g4);
                    drawImageClipped(areaWidth, mainY + y2, viewWidth, viewHeight - y2, subX, mainY + y2, g4);
                } else {
                    drawImageClipped(areaWidth, mainY, viewWidth, viewHeight, subX, subY, g4);
                }
            }
        }
        g4.setClip(0, 0, viewWidth, viewHeight);
        // In stages 2 and 5, when there are side margins, the buffer image repaints the strips to
        // the left and right of the view. Anchor 20 is TOP | LEFT.
        if (areaWidth > 0 && (levelNumber == 2 || levelNumber == 5)) {
            g4 = g3;
            g4.setClip(0, mainY, areaWidth, viewHeight);
            g4.drawImage(buffer, 0, mainY, 20);
            g4.setClip(areaWidth + viewWidth, mainY, screenWidth - (areaWidth + viewWidth), viewHeight);
            g4.drawImage(buffer, areaWidth + viewWidth, mainY, 20);
            g4.setClip(areaWidth, mainY, viewWidth, viewHeight);
        }
        graphics.setClip(areaWidth, mainY, viewWidth, viewHeight);
        // Actors are drawn in slot order, so later slots appear on top.
        for (int i = 0; i < activeCount; i++) {
            Actor a;
            if ((a = activeEvents[i]) != null) {
                a.draw(graphics);
            }
        }
        // While gameState is 7 the countdown also runs here, so it can drop twice in one frame.
        if (messageTimer > 0) {
            if (gameState == 7) {
                messageTimer--;
            }
            Hud.reset();
            Hud.setStyle(2);
            // The panel is half the view wide and centred on the screen. Example: screenWidth 176
            // and viewWidth 176 give x = (176 - 88) >> 1 = 44.
            Hud.draw(graphics, 67, screenWidth - viewWidth / 2 >> 1, mainY + (viewHeight - (2 + Hud.height) >> 1), viewWidth / 2, 2 + Hud.height, 0, 3);
        }
        if (hudDirty != 0) {
            drawHud(graphics);
        }
        
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(2236928);
        // ey is where the bottom bar ends. The strip from there down to the last 2 + Hud.height
        // pixels is filled, but only when that strip is not empty.
        int ey = mainY + viewHeight + hudTop + bottomBarHeight;
        if ((2 + Hud.height + ey) < screenHeight) {
            graphics.fillRect(0, ey, screenWidth, screenHeight - (2 + Hud.height) - ey);
        }
    }
}
