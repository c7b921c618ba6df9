/*
 * Loads a level's object records from a record store in two passes over the same bytes. The
 * counting pass (build false) marks the sprite indices it needs in spriteNeeded, tallies per-layer
 * counts in slotOffsets, turns them into running totals, and works out entryX. The build pass
 * then uses that entryX to create Camera, Actor and Menu objects in eventList. The parse
 * helpers share one byte cursor: each takes the position and returns it moved past what it
 * consumed. Unload, stage-reset, high-score and camera-easing helpers reset or update the same
 * static state.
 */
import javax.microedition.lcdui.Canvas;

public final class GameCanvas
extends Canvas
implements Runnable {
    private static long frameStartTime;
    private static long frameTime;
    private static long elapsedTime;
    private static long clearedKeys;
    private static long delayTicks;
    public static int gameState;
    static Sprite[] sprites;
    /**
     * Indexed by sprite index, which is what the parse helpers store here. An entry is set when
     * the counting pass meets an object that uses that sprite, and the number of set entries
     * drives spritesPerStep.
     */
    private static boolean[] spriteNeeded;
    /**
     * One quarter of the number of set spriteNeeded flags, with a floor of 1. For example 10 flags
     * give 2, and 3 flags give 1.
     */
    private static int spritesPerStep;
    static Camera player;
    static Menu menuAssets;
    private static Actor cursorSprite;
    public static int viewWidth;
    public static int viewHeight;
    private static boolean loaded2;
    private static int[] highScores;
    private static short[] defaultFrames;
    private static int loadStep;
    static int cameraX;
    private static short[] activeFrames;
    static int levelNumber;
    private static int entryIndex;
    static int cameraY;
    private static int mapHeight;
    private static int shakeX;
    private static int shakeY;
    /**
     * Holds the current level record only while loadLevel runs; it is set to null at the end of
     * every pass.
     */
    private static byte[] levelData;
    static int scrollLimitX;
    private static int entryCount;
    /**
     * Sized objectCount + 5 in the build pass. Object i is stored at index i, and animation
     * sequences take the slots that follow the objects.
     */
    private static Actor[] eventList;
    static int activeCount;
    private static Actor[] activeEvents;
    static int pageIndex;
    private static int[] actorSlotByIndex;
    static int mobCount;
    private static int[] mobSlots;
    /**
     * Eight per-layer counters. The counting pass zeroes them, adds to them per object, then turns
     * them into running totals.
     */
    private static int[] slotOffsets;
    static int triggerCount;
    static Actor[] triggerActors;
    static int chapter;
    private static int[] actorSlotById;
    static int queuedLevel;
    private static int queuedEntry;
    static int lives;
    static int ammoCount;
    static int playerScore;
    /**
     * Set to -1 by the counting pass, or to a scaled x when a type 114 record matches
     * entryIndex. The build pass uses it as the player's start X and as the left edge below
     * which block objects are not created.
     */
    private static int entryX;
    private static int lastFrame;
    private static int[][] levelTable;
    /**
     * Rows of at least 14 preset values that parseIndexedObject copies into params[7..20].
     */
    private static int[][] presetParams;
    static boolean hardMode;
    private static boolean retreating;
    private static boolean backBufferValid;
    static int bossX;
    /**
     * One entry per animation sequence, each a list of six-int frame records filled by the build
     * pass.
     */
    private static int[][][] animFrames;

    /*
     * Reads the current level's object list. With build set the objects are created,
     * otherwise only the needed sprites are flagged and the slot offsets are counted.
     */
    private static void loadLevel(boolean build) {
        // The record index is odd and grows with levelNumber: (levelNumber - 1) << 1 plus 1 gives
        // record 1 for level 1, 3 for level 2 and 5 for level 3.
        RecordStore.open("levels", Hud.resourceIndex);
        levelData = RecordStore.read(1 + (levelNumber - 1 << 1));
        RecordStore.close();
        // Only the counting pass clears the sprite flags and entryX, so the build pass relies
        // on the values the counting pass left.
        if (!build) {
            for (int i = 0; i < spriteNeeded.length; ++i) {
                spriteNeeded[i] = false;
            }
            entryX = -1;
        }
        short staticParam0 = 0;
        short staticParam1 = 0;
        short variant = 0;
        short layer = 0;
        // objectIndex moves in step with i, so it is the record's position in the list; type 114
        // compares it with entryIndex.
        int objectIndex = 0;
        short playerLayer = 0;
        int counted = 0;
        int[] params = null;
        // The first two bytes of the record are skipped. The object count byte follows, then the
        // object records.
        int pos = 2;
        if (build) {
            // pageIndex counts type 99 objects from 1, mobCount starts at 25 and rises once per Menu
            // created, and triggerCount counts static objects.
            pageIndex = 1;
            mobCount = 25;
            triggerCount = 0;
        }
        // The continue means the counters are zeroed only in the counting pass; the build pass
        // leaves them untouched.
        for (int i = 0; i < 8; ++i) {
            if (build) continue;
            slotOffsets[i] = 0;
        }
        short objectCount = Actor.readByte(levelData, pos);
        ++pos;
        if (build) {
            // The five spare slots come after the objects, so sequence objects stored at
            // objectCount + i do not overwrite object slots.
            eventList = new Actor[entryCount = objectCount + 5];
        }
        for (int i = 0; i < objectCount; ++i) {
            short type = Actor.readByte(levelData, pos);
            ++pos;
            int x = Actor.readShort(levelData, pos);
            pos += 2;
            int y = Actor.readShort(levelData, pos);
            pos += 2;
            // Types 110 to 119 carry two static parameter bytes instead of variant and layer, so
            // variant and layer keep the previous record's values for them.
            if (type >= 110 && type <= 119) {
                staticParam0 = Actor.readByte(levelData, pos);
                ++pos;
                staticParam1 = Actor.readByte(levelData, pos);
                ++pos;
                // Every static type reads or writes its params array in the build pass, so an
                // array is made here for each one.
                if (build) {
                    params = new int[5];
                }
            } else {
                variant = Actor.readByte(levelData, pos);
                ++pos;
                layer = Actor.readByte(levelData, pos);
                ++pos;
                // Every non-static record adds one to its own layer's counter in the counting
                // pass; some cases below add more.
                if (!build) {
                    ++slotOffsets[layer];
                }
            }
            switch (type) {
                case 0: {
                    // Later cases count into slotOffsets relative to playerLayer. They use the
                    // layer of the last type 0 record seen, or 0 if none has been seen yet.
                    playerLayer = layer;
                    if (build) {
                        int[] playerParams = new int[7];
                        playerParams[2] = y << 10;
                        int startX = x << 10;
                        // A follow position found in the counting pass (a type 114 record matching
                        // entryIndex) replaces the record's own start X.
                        if (entryX > 0) {
                            startX = entryX;
                        }
                        player = new Camera(sprites[0], variant, startX, y << 10, layer, Actor.readByte(levelData, pos), playerParams);
                        GameCanvas.setObjectSlot(i, player);
                    } else {
                        spriteNeeded[0] = true;
                        // Sprite 44 is also flagged when bossX equals 2; a flag set by an earlier
                        // record is kept.
                        spriteNeeded[44] |= bossX == 2;
                    }
                    // The player record has one extra byte, which the Camera constructor reads,
                    // and both passes must skip it.
                    ++pos;
                    break;
                }
                case 1: {
                    if (build) {
                        sprites[1].animation.setState(0);
                    }
                    // On level 1 a type 1 object also reserves a slot on layer 2.
                    if (!build && levelNumber == 1) {
                        ++slotOffsets[2];
                    }
                    pos = GameCanvas.parseObjectDefault(i, build, levelData, pos, type, variant, x, y, layer, params);
                    break;
                }
                case 2: 
                case 13: 
                case 20: {
                    if (build) {
                        params = new int[4];
                    } else {
                        spriteNeeded[3] = true;
                        // Type 20 counts one extra slot on the layer below; types 2 and 13 count
                        // one on the layer above.
                        if (type == 20) {
                            ++slotOffsets[layer - 1];
                        } else {
                            ++slotOffsets[layer + 1];
                        }
                    }
                    pos = GameCanvas.parseObjectDefault(i, build, levelData, pos, type, variant, x, y, layer, params);
                    break;
                }
                case 4: 
                case 7: 
                case 15: 
                case 19: 
                case 24: 
                case 37: 
                case 38: 
                case 41: {
                    // Types 37 and 38 always use variant 0, whatever the record says.
                    if (type == 37 || type == 38) {
                        variant = 0;
                    }
                    pos = GameCanvas.parseObjectDefault(i, build, levelData, pos, type, variant, x, y, layer, params);
                    break;
                }
                case 5: {
                    if (!build) {
                        ++slotOffsets[6];
                    }
                    pos = GameCanvas.parseObjectDefault(i, build, levelData, pos, type, variant, x, y, layer, params);
                    break;
                }
                case 6: {
                    if (build) {
                        params = new int[6];
                    } else {
                        ++slotOffsets[4];
                    }
                    pos = GameCanvas.parseObjectDefault(i, build, levelData, pos, 6, variant, x, y, layer, params);
                    break;
                }
                case 11: {
                    if (build) {
                        params = new int[5];
                    } else {
                        ++slotOffsets[layer];
                    }
                    pos = GameCanvas.parseObjectDefault(i, build, levelData, pos, 11, variant, x, y, layer, params);
                    // On level 2 each type 11 object takes back the mobCount step its Menu creation
                    // added.
                    if (levelNumber != 2) break;
                    --mobCount;
                    break;
                }
                case 14: {
                    // Type 14 goes through parseObject, which reads no flag byte for it, so this
                    // record has no trailing byte.
                    pos = GameCanvas.parseObject(i, build, levelData, pos, 14, 14, variant, x, y, layer, params);
                    break;
                }
                case 16: {
                    if (!build) {
                        ++slotOffsets[2];
                    }
                    pos = GameCanvas.parseObjectDefault(i, build, levelData, pos, type, variant, x, y, layer, params);
                    break;
                }
                case 17: {
                    if (build) {
                        params = new int[5];
                        // Type 17 stores one extra byte in params[3] before the shared helper. The
                        // helper then reads nothing more for type 17, so this byte is the record's
                        // only payload.
                        params[3] = Actor.readByte(levelData, pos);
                    } else {
                        spriteNeeded[18] = true;
                    }
                    ++pos;
                    pos = GameCanvas.parseObjectDefault(i, build, levelData, pos, 17, variant, x, y, layer, params);
                    break;
                }
                case 22: {
                    if (build) {
                        params = new int[1];
                    }
                    pos = GameCanvas.parseObject(i, build, levelData, pos, 22, 22, variant, x, y, layer, params);
                    break;
                }
                case 23: {
                    if (!build) {
                        // The layer counted here is the player's layer plus one, not the record's
                        // own layer.
                        ++slotOffsets[playerLayer + 1];
                    }
                    pos = GameCanvas.parseIndexedObject(i, 0, build, levelData, pos, type, type, x, y, layer);
                    break;
                }
                case 26: {
                    if (build) {
                        params = new int[1];
                        // chapter counts type 26 objects, matching the actorSlotById entries that
                        // removeObject scans.
                        ++chapter;
                    }
                    pos = GameCanvas.parseObject(i, build, levelData, pos, 26, 26, variant, x, y, layer, params);
                    break;
                }
                case 28: {
                    if (build) {
                        params = new int[7];
                        params[3] = 0;
                        params[4] = 16384;
                    } else {
                        // A type 28 object reserves nine slots on its layer in the counting pass.
                        slotOffsets[layer] += 9;
                    }
                    pos = GameCanvas.parseBlockObject(i, build, levelData, pos, 28, 28, variant, x, y, layer, params);
                    break;
                }
                case 30: {
                    if (build) {
                        params = new int[4];
                        // The extra short is skipped in both passes so the cursor stays aligned;
                        // only the build pass keeps it.
                        params[3] = Actor.readShort(levelData, pos);
                    }
                    pos += 2;
                    pos = GameCanvas.parseBlockObject(i, build, levelData, pos, 30, 30, variant, x, y, layer, params);
                    break;
                }
                case 32: {
                    if (build) {
                        params = new int[8];
                        params[4] = Actor.readShort(levelData, pos);
                        params[3] = 1;
                    }
                    pos += 2;
                    pos = GameCanvas.parseBlockObject(i, build, levelData, pos, 32, 32, variant, x, y, layer, params);
                    break;
                }
                case 33: {
                    if (build) {
                        params = new int[4];
                        if (variant != 0) {
                            params[3] = 1;
                        }
                    }
                    // Type 33 is built with variant 0. A nonzero variant in the record is passed
                    // on only as params[3] = 1.
                    pos = GameCanvas.parseBlockObject(i, build, levelData, pos, 33, 33, 0, x, y, layer, params);
                    break;
                }
                case 34: {
                    pos = GameCanvas.parseIndexedObject(i, 2, build, levelData, pos, type, type, x, y, layer);
                    if (!build) {
                        ++slotOffsets[playerLayer + 1];
                        break;
                    }
                    // After the Menu is created, the list is scanned from the start, passing over
                    // empty slots. The first type 34 entry found becomes menuAssets and the scan
                    // stops there.
                    int index = 0;
                    while (index < entryCount) {
                        if (eventList[index] != null && eventList[index].type == 34) {
                            menuAssets = (Menu)eventList[index];
                            break;
                        }
                        ++index;
                    }
                    break;
                }
                case 36: {
                    if (build) {
                        params = new int[3];
                    }
                    pos = GameCanvas.parseBlockObject(i, build, levelData, pos, 36, 36, 1, x, y, layer, params);
                    break;
                }
                case 42: {
                    if (build) {
                        params = new int[4];
                        if (variant != 0) {
                            params[3] = 1;
                        } else {
                            // For type 42 a zero variant is changed to 1, while a nonzero variant
                            // is kept and also marked in params[3].
                            variant = 1;
                        }
                    }
                    pos = GameCanvas.parseBlockObject(i, build, levelData, pos, 42, 42, variant, x, y, layer, params);
                    break;
                }
                case 43: {
                    if (build) {
                        // parseBlockObject only creates the Menu when its x is not left of
                        // entryX, so these extra params may never be used.
                        params = new int[21];
                        params[3] = Actor.readShort(levelData, pos);
                    } else {
                        ++slotOffsets[layer + 1];
                        // In the counting pass one type 43 record spreads slots over three layers.
                        // Taking playerLayer as 2 and the record's layer as 3, it adds 1 to layer
                        // 4, 6 to layer 3 and 24 to layer 2.
                        slotOffsets[playerLayer + 1] += 5;
                        ++slotOffsets[playerLayer + 1];
                        slotOffsets[layer - 1] += 24;
                    }
                    pos += 2;
                    pos = GameCanvas.parseObjectDefault(i, build, levelData, pos, 43, 0, x, y, layer, params);
                    break;
                }
                // Types 90 and 91 build type 22 objects that differ only in params[0], which is 1
                // or 2; a plain type 22 object has params[0] at its default of 0.
                case 90: {
                    if (build) {
                        params = new int[1];
                        params[0] = 1;
                    }
                    pos = GameCanvas.parseObject(i, build, levelData, pos, 22, 22, variant, x, y, layer, params);
                    break;
                }
                case 91: {
                    if (build) {
                        params = new int[1];
                        params[0] = 2;
                    }
                    pos = GameCanvas.parseObject(i, build, levelData, pos, 22, 22, variant, x, y, layer, params);
                    break;
                }
                case 92: {
                    if (!build) {
                        spriteNeeded[27] = true;
                        ++slotOffsets[playerLayer];
                        ++slotOffsets[playerLayer - 1];
                    }
                    // Preset row 1 is copied, and sprite index 0 is passed, so in the counting
                    // pass this record flags sprite 0 rather than sprite 92.
                    pos = GameCanvas.parseIndexedObject(i, 1, build, levelData, pos, type, 0, x, y, layer);
                    break;
                }
                case 93: {
                    // Types 93, 94 and 98 all build type 1 objects with sprite 1. They differ in
                    // params[3] (3, 2 or 1) and in the animation state set on sprite 1 first.
                    if (build) {
                        params = new int[4];
                        params[3] = 3;
                        sprites[1].animation.setState(0);
                    }
                    pos = GameCanvas.parseBlockObject(i, build, levelData, pos, 1, 1, variant, x, y, layer, params);
                    break;
                }
                case 94: {
                    if (build) {
                        params = new int[4];
                        params[3] = 2;
                        sprites[1].animation.setState(0);
                    } else {
                        ++slotOffsets[layer];
                        ++slotOffsets[layer - 1];
                        spriteNeeded[21] = true;
                    }
                    pos = GameCanvas.parseBlockObject(i, build, levelData, pos, 1, 1, variant, x, y, layer, params);
                    break;
                }
                case 95: {
                    if (build) {
                        params = new int[7];
                        params[4] = Actor.readShort(levelData, pos);
                        pos += 2;
                        params[3] = Actor.readShort(levelData, pos);
                        pos += 2;
                    } else {
                        // counted is shared by types 95, 113 and 116, so only the first of these
                        // records in a level adds its one-off slot counts.
                        if (counted == 0) {
                            ++slotOffsets[playerLayer + 1];
                        }
                        counted = 1;
                        // The counting pass skips the two shorts that the build pass reads, which
                        // keeps both passes on the same byte positions.
                        pos += 4;
                    }
                    pos = GameCanvas.parseBlockObject(i, build, levelData, pos, 95, 19, variant, x, y, layer, params);
                    break;
                }
                case 97: {
                    pos = GameCanvas.parseObject(i, build, levelData, pos, 97, 2, variant, x, y, layer, params);
                    break;
                }
                case 98: {
                    if (build) {
                        params = new int[4];
                        params[3] = 1;
                        sprites[1].animation.setState(1);
                    }
                    pos = GameCanvas.parseBlockObject(i, build, levelData, pos, 1, 1, variant, x, y, layer, params);
                    break;
                }
                // In the build pass type 99 creates a plain Actor with sprite 0 and its scaled
                // position copied into params[1] and params[2], and adds one to pageIndex.
                case 99: {
                    if (build) {
                        int[] extraPlayerParams = new int[7];
                        extraPlayerParams[1] = x << 10;
                        extraPlayerParams[2] = y << 10;
                        extraPlayerParams[5] = 8;
                        GameCanvas.setObjectSlot(i, new Actor(99, sprites[0], variant, x << 10, y << 10, layer, 2048, extraPlayerParams));
                        ++pageIndex;
                        break;
                    }
                    spriteNeeded[0] = true;
                    ++slotOffsets[playerLayer];
                    ++slotOffsets[playerLayer - 1];
                    if (type >= 4) {
                        ++slotOffsets[playerLayer + 1];
                    }
                    break;
                }
                // Types 111, 113, 117 and 119 have no bytes beyond the shared static header, so
                // the cursor does not move here.
                case 111: 
                case 119: {
                    if (build) {
                        params[2] = 2;
                        GameCanvas.addStaticObject(i, type, x, y, staticParam0, staticParam1, params);
                        break;
                    }
                    break;
                }
                case 112: {
                    if (build) {
                        // Type 112 has two more bytes, read in the build pass and skipped with pos
                        // += 2 in the counting pass.
                        params[3] = Actor.readByte(levelData, pos);
                        ++pos;
                        params[4] = Actor.readByte(levelData, pos);
                        ++pos;
                        GameCanvas.addStaticObject(i, 112, x, y, staticParam0, staticParam1, params);
                        break;
                    }
                    pos += 2;
                    break;
                }
                case 113: {
                    if (build) {
                        params[2] = 2;
                        GameCanvas.addStaticObject(i, type, x, y, staticParam0, staticParam1, params);
                        break;
                    }
                    spriteNeeded[6] = true;
                    // The extra slots for type 113 are added only if no type 95, 113 or 116 record
                    // has already set counted.
                    if (counted == 0) {
                        slotOffsets[5] += 5;
                        slotOffsets[playerLayer - 1] += 5;
                        slotOffsets[4] += 5;
                    }
                    counted = 1;
                    break;
                }
                case 114: {
                    if (build) {
                        // The record's position in the list is stored in params[4]; the counting
                        // pass compares the same position with entryIndex.
                        params[4] = objectIndex;
                        GameCanvas.addStaticObject(i, 114, x, y, staticParam0, staticParam1, params);
                        break;
                    }
                    // When this type 114 record's position equals entryIndex, its x scaled by
                    // 1024 becomes entryX. For example x 300 gives 307200, so the player
                    // starts there and block objects with x below 300 are not built.
                    if (entryIndex != objectIndex) break;
                    entryX = x << 10;
                    break;
                }
                case 115: {
                    if (build) {
                        // Types 115, 116 and 118 each carry one short, which is skipped in both
                        // passes.
                        params[4] = Actor.readShort(levelData, pos);
                        params[2] = 2;
                        GameCanvas.addStaticObject(i, type, x, y, staticParam0, staticParam1, params);
                    }
                    pos += 2;
                    break;
                }
                case 116: {
                    if (build) {
                        params[3] = Actor.readShort(levelData, pos);
                        params[2] = 0;
                        GameCanvas.addStaticObject(i, type, x, y, staticParam0, staticParam1, params);
                    } else {
                        spriteNeeded[40] = true;
                        if (counted == 0) {
                            slotOffsets[4] += 5;
                        }
                        counted = 1;
                    }
                    pos += 2;
                    break;
                }
                case 117: {
                    if (build) {
                        GameCanvas.addStaticObject(i, type, x, y, staticParam0, staticParam1, params);
                        break;
                    }
                    break;
                }
                case 118: {
                    if (build) {
                        params[3] = Actor.readShort(levelData, pos);
                        GameCanvas.addStaticObject(i, 118, x, y, staticParam0, staticParam1, params);
                    }
                    pos += 2;
                    break;
                }
                default: {
                    pos = GameCanvas.parseObject(i, build, levelData, pos, type, type, variant, x, y, layer, params);
                }
            }
            // params is cleared after each record, so an array made for one record never reaches
            // the next. Records whose case makes no array get a fresh four-int one inside
            // parseBlockObject.
            params = null;
            ++objectIndex;
        }
        if (build) {
            // Only the build pass reads the animation sequences after the object list; the
            // counting pass stops at the end of the objects.
            short sequenceCount = Actor.readByte(levelData, pos);
            ++pos;
            if (sequenceCount > 0) {
                animFrames = new int[sequenceCount][][];
                for (int i = 0; i < sequenceCount; ++i) {
                    int[] sequenceParams = new int[10];
                    // Each sequence records its own index in params[3], which ties the static
                    // object to its row in animFrames.
                    sequenceParams[3] = i;
                    short sequenceType = Actor.readByte(levelData, pos);
                    ++pos;
                    int sequenceX = Actor.readShort(levelData, pos);
                    pos += 2;
                    int sequenceY = Actor.readShort(levelData, pos);
                    pos += 2;
                    short sequenceParam0 = Actor.readByte(levelData, pos);
                    ++pos;
                    short sequenceParam1 = Actor.readByte(levelData, pos);
                    ++pos;
                    sequenceParams[4] = Actor.readShort(levelData, pos);
                    pos += 2;
                    sequenceParams[9] = Actor.readShort(levelData, pos);
                    pos += 2;
                    sequenceParams[5] = Actor.readShort(levelData, pos);
                    pos += 2;
                    sequenceParams[6] = Actor.readByte(levelData, pos);
                    pos += 2;
                    // The frame count is stored in params[7], and one six-int record is made per
                    // frame.
                    short frameCount = Actor.readByte(levelData, pos);
                    ++pos;
                    sequenceParams[7] = frameCount;
                    animFrames[i] = new int[frameCount][6];
                    for (int j = 0; j < frameCount; ++j) {
                        int[] frame = animFrames[i][j];
                        frame[0] = Actor.readByte(levelData, pos);
                        ++pos;
                        frame[1] = Actor.readShort(levelData, pos);
                        pos += 2;
                        // params[4] is raised so it stays above every frame's second field. For
                        // example, if params[4] is 10 and a frame has 12 there, params[4] becomes
                        // 13.
                        if (frame[1] > sequenceParams[4] - 1) {
                            sequenceParams[4] = (short)(frame[1] + 1);
                        }
                        // The frame kind decides its payload. Kind 1 takes three bytes, kind 2
                        // takes three shorts, kinds 3 to 5 take a short and a byte, kind 6 takes
                        // two shorts, and any other kind takes nothing. Positions read from shorts
                        // are scaled by 1024.
                        switch (frame[0]) {
                            case 1: {
                                frame[3] = Actor.readByte(levelData, pos);
                                ++pos;
                                frame[2] = Actor.readByte(levelData, pos);
                                ++pos;
                                frame[2] = Actor.readByte(levelData, pos);
                                ++pos;
                                break;
                            }
                            case 2: {
                                frame[2] = Actor.readShort(levelData, pos);
                                pos += 2;
                                frame[4] = Actor.readShort(levelData, pos) << 10;
                                pos += 2;
                                frame[5] = Actor.readShort(levelData, pos) << 10;
                                pos += 2;
                                break;
                            }
                            case 3: {
                                frame[2] = Actor.readShort(levelData, pos);
                                pos += 2;
                                frame[3] = Actor.readByte(levelData, pos);
                                ++pos;
                                break;
                            }
                            case 4: {
                                frame[2] = Actor.readShort(levelData, pos);
                                pos += 2;
                                frame[3] = Actor.readByte(levelData, pos);
                                ++pos;
                                break;
                            }
                            case 5: {
                                frame[2] = Actor.readShort(levelData, pos);
                                pos += 2;
                                frame[3] = Actor.readByte(levelData, pos);
                                ++pos;
                                break;
                            }
                            case 6: {
                                frame[2] = Actor.readShort(levelData, pos);
                                pos += 2;
                                frame[4] = Actor.readShort(levelData, pos) << 10;
                                pos += 2;
                            }
                        }
                    }
                    // Sequence objects go into the slots after the last object record and are
                    // added to triggerCount like other static objects.
                    GameCanvas.addStaticObject(objectCount + i, sequenceType, sequenceX, sequenceY, sequenceParam0, sequenceParam1, sequenceParams);
                }
            }
        }
        // The counts become running totals. For example per-layer counts 2, 0, 3 become 2, 2, 5,
        // so each entry is the total up to and including that layer.
        if (!build) {
            for (int i = 1; i < 8; ++i) {
                slotOffsets[i] += slotOffsets[i - 1];
            }
        }
        levelData = null;
        int flagCount = 0;
        // Both passes count the set flags. Because the build pass leaves spriteNeeded as it is, both
        // get the same divisor.
        for (int i = 0; i < spriteNeeded.length; ++i) {
            if (!spriteNeeded[i]) continue;
            ++flagCount;
        }
        if (flagCount < 4) {
            spritesPerStep = 1;
        } else {
            spritesPerStep = flagCount / 4;
        }
        System.gc();
    }

    /**
     * Builds an Actor with flags 2048, combined with the record's flag byte unless the type is 14.
     * In the counting pass it only flags spriteIndex. It returns the cursor moved past that byte,
     * or unmoved for type 14.
     */
    private static int parseObject(int slot, boolean build, byte[] data, int pos, int type, int spriteIndex, int variant, int x, int y, int layer, int[] params) {
        int flags = 2048;
        if (build) {
            if (type != 14) {
                flags |= Actor.readByte(data, pos);
            }
            GameCanvas.setObjectSlot(slot, new Actor(type, sprites[spriteIndex], variant, x << 10, y << 10, layer, flags, params));
        } else {
            spriteNeeded[spriteIndex] = true;
        }
        if (type == 14) {
            return pos;
        }
        return pos + 1;
    }

    /**
     * Uses the record type as both object type and sprite index.
     */
    private static int parseObjectDefault(int slot, boolean build, byte[] data, int pos, int type, int variant, int x, int y, int layer, int[] params) {
        return GameCanvas.parseBlockObject(slot, build, data, pos, type, type, variant, x, y, layer, params);
    }

    /**
     * Builds the params for a preset object: the record's first short goes into params[3], and 14
     * preset values from presetParams[presetIndex] go into params[7] to params[20]. The short is
     * skipped with pos + 2 in both passes before parseBlockObject reads its own short.
     */
    private static int parseIndexedObject(int slot, int presetIndex, boolean build, byte[] data, int pos, int type, int spriteIndex, int x, int y, int layer) {
        int[] params = null;
        if (build) {
            params = new int[21];
            params[3] = Actor.readShort(data, pos);
            for (int i = 7; i < 21; ++i) {
                params[i] = presetParams[presetIndex][i - 7];
            }
        }
        return GameCanvas.parseBlockObject(slot, build, GameCanvas.levelData, pos + 2, type, spriteIndex, 0, x, y, layer, params);
    }

    /**
     * Creates a Menu with the record's short as its value, unless the type is 17, which reads no
     * short and does not move the cursor. The counting pass flags only sprite indices below 60. It
     * returns pos + 2, or pos for type 17.
     */
    private static int parseBlockObject(int slot, boolean build, byte[] data, int pos, int type, int spriteIndex, int variant, int x, int y, int layer, int[] params) {
        int value = 0;
        if (type != 17) {
            value = Actor.readShort(data, pos);
        }
        if (build) {
            // Cases that make no params array get a four-int one, so the Menu always receives an
            // array.
            if (params == null) {
                params = new int[4];
            }
            // With entryX at -1, every object at x 0 or more is built. A positive entryX
            // skips objects whose scaled x is below it, and those skipped objects neither take a
            // slot nor add to mobCount.
            if (entryX <= x << 10) {
                GameCanvas.setObjectSlot(slot, new Menu(type, sprites[spriteIndex], variant, x << 10, y << 10, layer, value, params));
                ++mobCount;
            }
        } else if (spriteIndex < 60) {
            spriteNeeded[spriteIndex] = true;
        }
        if (type == 17) {
            return pos;
        }
        return pos + 2;
    }

    /**
     * Static objects have no sprite, variant -1 and layer -1. Their two header bytes go into
     * params[0] and params[1], so params must already exist.
     */
    private static void addStaticObject(int slot, int type, int x, int y, int param0, int param1, int[] params) {
        params[0] = param0;
        params[1] = param1;
        GameCanvas.setObjectSlot(slot, new Actor(type, null, -1, x << 10, y << 10, -1, 2048, params));
        ++triggerCount;
    }

    /**
     * A null actor leaves the slot as it was.
     */
    private static void setObjectSlot(int slot, Actor actor) {
        if (actor != null) {
            eventList[slot] = actor;
        }
    }

    /**
     * Removes an actor from whichever table its slot indexes: triggerActors for types 110 to 119,
     * activeEvents otherwise. It then clears any lookup entries that point to that slot. The slot
     * is set to -1 at the end, so a second call for the same actor clears nothing in the tables.
     */
    static void removeObject(Actor actor) {
        int i;
        if (actor == null) {
            return;
        }
        if (actor.slot >= 0) {
            if (actor.type >= 110 && actor.type <= 119) {
                triggerActors[actor.slot] = null;
            } else {
                activeEvents[actor.slot] = null;
            }
        }
        // Type 99 actors are tracked in the first pageIndex entries of actorSlotByIndex, and type
        // 26 actors in the first chapter entries of actorSlotById; a matching entry is set to -1.
        if (actor.type == 99) {
            i = 0;
            while (i < pageIndex) {
                if (actor.slot == actorSlotByIndex[i]) {
                    actorSlotByIndex[i] = -1;
                }
                ++i;
            }
        } else if (actor.type == 26) {
            i = 0;
            while (i < chapter) {
                if (actor.slot == actorSlotById[i]) {
                    actorSlotById[i] = -1;
                }
                ++i;
            }
        } else if (actor.hasBossSlot()) {
            mobSlots[((Menu)actor).bossSlot] = -1;
        }
        actor.slot = -1;
    }

    private static void releaseObject(Actor actor) {
        if (actor != null) {
            actor.dispose(false);
        }
    }

    /**
     * Disposes every object the level owns, drops the lookup tables and animation frames, and
     * zeroes the counters that loadLevel rebuilds. With releaseAll it also releases caches and
     * images; otherwise it only clears backBufferValid.
     */
    private static void unloadLevel(boolean releaseAll) {
        Hud.releaseLevel();
        mobSlots = null;
        actorSlotByIndex = null;
        actorSlotById = null;
        mobCount = 0;
        pageIndex = 0;
        chapter = 0;
        GameCanvas.releaseObject(player);
        player = null;
        GameCanvas.releaseObject(menuAssets);
        menuAssets = null;
        // Only the first triggerCount entries are released, because that counter tracks how many
        // static objects were added.
        for (int i = 0; i < triggerCount; ++i) {
            GameCanvas.releaseObject(triggerActors[i]);
            triggerActors[i] = null;
        }
        triggerActors = null;
        triggerCount = 0;
        if (activeEvents != null) {
            for (int i = 0; i < activeCount; ++i) {
                GameCanvas.releaseObject(activeEvents[i]);
                activeEvents[i] = null;
            }
        }
        activeEvents = null;
        activeCount = 0;
        if (animFrames != null) {
            for (int i = 0; i < animFrames.length; ++i) {
                for (int j = 0; j < animFrames[i].length; ++j) {
                    animFrames[i][j] = null;
                }
                animFrames[i] = null;
            }
        }
        animFrames = null;
        if (releaseAll) {
            GameCanvas.releaseCaches();
            GameCanvas.clearImages();
        } else {
            backBufferValid = false;
        }
        queuedLevel = 0;
        queuedEntry = 0;
        System.gc();
    }

    /**
     * Starts a stage with five ammo and the given playerScore and lives, and saves state only when
     * loaded2 is set.
     */
    private static void setStage(int newScore, int newLives) {
        playerScore = newScore;
        ammoCount = 5;
        lives = newLives;
        if (loaded2) {
            GameCanvas.saveState();
        }
    }

    private static void resetStage() {
        // A lives count of zero or less restarts the level from its start, which sets lives back
        // to 3 or 4. Otherwise the stage resumes at lastFrame and keeps lives.
        if (lives <= 0) {
            GameCanvas.startLevel(levelNumber);
        } else {
            GameCanvas.setStage(lastFrame, lives);
        }
        gameState = 9;
        loadStep = 0;
    }

    private static void startLevel(int level) {
        levelNumber = level;
        entryIndex = 0;
        lastFrame = 0;
        // Hard mode starts with lives at 3 instead of 4.
        GameCanvas.setStage(0, hardMode ? 3 : 4);
    }

    private static void restartLevel() {
        GameCanvas.startLevel(levelNumber);
        GameCanvas.setScene(0);
        loadStep = 0;
    }

    /**
     * Switches to state 6 and chooses which frames to show. Group-specific frames, named by the
     * group number plus one (group 0 gives "1"), are loaded only when retreating is set and
     * levelNumber is the first level in its levelTable row.
     */
    private static void updateLevelText() {
        gameState = 6;
        loadStep = 0;
        int group = GameCanvas.findGroup(levelNumber);
        if (levelNumber == levelTable[group][0] && retreating) {
            activeFrames = Hud.loadFrames(new StringBuffer().append("").append(group + 1).toString());
            return;
        }
        activeFrames = defaultFrames;
    }

    /**
     * Keeps the ten scores in descending order. A new score goes before the first smaller entry
     * and the rest shift down, dropping the last one. For example, inserting 40 into 50, 40, 30
     * places it after the existing 40. A score not above any entry is not stored.
     */
    private static void insertHighScore(int score) {
        for (int i = 0; i < 10; ++i) {
            if (score <= highScores[i]) continue;
            for (int j = 9; j > i; --j) {
                highScores[j] = highScores[j - 1];
            }
            highScores[i] = score;
            return;
        }
    }

    static void scrollCamera(int targetX, int targetY) {
        // The upper limits are the map size minus the view size, with the view size scaled by 1024
        // to match the coordinates.
        int maxX = scrollLimitX - (viewWidth << 10);
        int maxY = mapHeight - (viewHeight << 10);
        if (targetX < 0) {
            targetX = 0;
        }
        // The upper clamp comes after the lower one, so on a map narrower than the view the target
        // ends up at maxX, which is negative.
        if (targetX > maxX) {
            targetX = maxX;
        }
        if (targetY < 0) {
            targetY = 0;
        }
        if (targetY > maxY) {
            targetY = maxY;
        }
        // ease towards the target, then apply and damp the shake offsets
        cameraX = 3 * cameraX + targetX >> 2;
        cameraY = 3 * cameraY + targetY >> 2;
        // With an old value of 0 and a target of 4096, the eased value is 3072 >> 2 = 1024, and
        // the shake offset is then added on top.
        cameraX += shakeX;
        cameraY += shakeY;
        // Each frame the shake is multiplied by minus three quarters, so it changes sign and
        // shrinks. For example 1024 becomes -768, then 576.
        shakeX = -(3 * shakeX) >> 2;
        shakeY = -(3 * shakeY) >> 2;
        // Clearing the low ten bits rounds each camera coordinate down to a multiple of 1024;
        // negative values round towards negative infinity.
        cameraX &= 0xFFFFFC00;
        cameraY &= 0xFFFFFC00;
    }
}
