/*
 * Builds a level in two passes over one byte list of records, then lays the results out in fixed
 * tables and puts the camera and timers into their start state. loadLevel(false) only counts: it
 * tallies actors per group into effectYs, flags the sprite sets the level draws from in
 * layerVisible, and finds the checkpoint x in jumpTimer. loadLevel(true) walks the same records
 * again, creating sprites indexed by record number in enemyList and counting the sizes of the slot
 * tables. finalizeObjectTable then sizes actors from the group totals, places every sprite through
 * registerObject and rewrites stored record numbers into table indices. resetLevel uses those
 * results to place the view; positions throughout are fixed point with 10 fractional bits, so 1024
 * is one whole unit.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.media.PlayerListener;

// The game's main canvas. This code sets up and loads levels and fills the object tables
// that hold actors and effects.
public final class GameWorld extends Canvas implements Runnable, PlayerListener {
    private static int[] baseResourceIds = {0, 3};
    /**
     * Handed to setResource when loadLevel opens the "levels" resource to read the current level's
     * bytes.
     */
    private static int[] levelResourceIds = {0, 38, 44};
    private static int[] spriteResourceIds = {0, 11, 44, 61};
    private static String resourceName;
    private static byte[] resourceData;
    private static short[][] animData;
    private static short[] frameData;
    private static int[] indexTable;
    private static int[] valueTable;
    private static boolean canContinue;
    public static int gameState;
    static Stage[] sprites;
    /**
     * Indexed by sprite-set number; the counting pass of loadLevel clears every entry and then
     * sets one for each set a record will be built from.
     */
    private static boolean[] layerVisible;
    /**
     * Set at the end of loadLevel to a quarter of the flagged sprite sets, never below 1.
     */
    private static int loadBudget;
    static AnimationTable player;
    /**
     * Set during the building pass to the first sprite of kind 34 found in enemyList.
     */
    static EnemyUnit exitTrigger;
    public static int currentLevel;
    public static int panelWidth;
    public static int panelHeight;
    public static int stageTimer;
    public static int[] counters;
    public static int currentStep;
    public static int pressedKeys;
    static int difficulty;
    private static int checkpointIndex;
    /**
     * Camera position in fixed point; resetLevel clamps it and, after a checkpoint start, snaps it
     * to whole units.
     */
    static int viewX;
    static int viewY;
    private static int pendingAction;
    static int actionCount;
    private static int itemIndex;
    /**
     * The current level's record bytes; held only while loadLevel runs and set to null at its end.
     */
    private static byte[] headerBytes;
    /**
     * Length of enemyList while a level is built; finalizeObjectTable sets it back to zero.
     */
    private static int itemTimer;
    /**
     * Sprites of the level under construction, indexed by record number so stored record links can
     * be turned into table indices.
     */
    private static Sprite[] enemyList;
    static int actorCount;
    private static Sprite[] actors;
    /**
     * Size of enemyXs; the building pass starts it at 1 and adds one per kind-99 record.
     */
    static int bulletCount2;
    /**
     * Slot table for kind-99 sprites; -1 marks a free slot, otherwise the entry is an index into
     * actors.
     */
    private static int[] enemyXs;
    /**
     * Size of actorSlotIndex; starts at 25 in the building pass and grows by one per placed enemy
     * unit.
     */
    static int actorCount2;
    /**
     * Slot table whose position becomes an EnemyUnit's targetIndex; -1 marks a free slot.
     */
    private static int[] actorSlotIndex;
    static int effectCount;
    static Sprite[] effectList;
    /**
     * Size of effectXs, one per kind-26 record.
     */
    static int effectCount2;
    /**
     * Slot table for kind-26 sprites; -1 marks a free slot.
     */
    private static int[] effectXs;
    /**
     * After the counting pass, effectYs[g] is the end of group g's range in actors and
     * effectYs[g-1] its start, so effectYs[7] is the whole table size.
     */
    private static int[] effectYs;
    private static long bossTimer;
    private static int frameSkip;
    private static byte bossPhase;
    static boolean cameraFollow;
    static int ammoBonus;
    static int cursorY;
    /**
     * Checkpoint x in fixed point, or -1 when no checkpoint record matched checkpointIndex in the
     * counting pass.
     */
    private static int jumpTimer;
    private static int fallTimer;
    private static int[] levelTypes;
    static boolean hasBoss;
    static int bossIndex;
    private static int flashTimer;
    static int alphaLevel;
    private static boolean gameOver2;
    static int fogMode;
    static Sprite activeEnemy;
    /**
     * One table per entry of the trailing effect section of the level bytes; each row holds six
     * ints read from one pair record.
     */
    private static int[][][] levelData2;
    private static int levelIndexB;

    /**
     * Puts the stage back to its start state after a level is built; it relies on itemIndex,
     * actionCount, levelTypes and jumpTimer already being set, and it ends by running one
     * updateGame tick and entering state 7.
     */
    private static void resetLevel(long now) {
        stageTimer = 0;
        frameSkip = 0;
        bossTimer = 0L;
        bossPhase = 0;
        activeEnemy = null;
        bossIndex = actionCount;
        viewX = 0;
        if (difficulty == 2 || difficulty == 5 || difficulty == 11 || difficulty == 20)
            currentStep = ammoBonus;
        pressedKeys = 0;
        // Starts the view at the bottom of the map: with itemIndex = 327680 and panelHeight = 160,
        // viewY = 327680 - 163840 = 163840, that is 160 units.
        viewY = itemIndex - (panelHeight << 10);
        // levelTypes holds a per-level height in units of 8: a value of 5 gives 5 << 3 << 10 =
        // 40960, and the view is then lifted by 40 units, to 122880, but never below zero.
        int viewTarget = (levelTypes[difficulty - 1] << 3) << 10;
        if (viewY > 0)
            viewY -= Math.min(viewY, viewTarget);
        // player stays null until a building pass has created it, so a reset before any load skips
        // this.
        if (player != null)
            player.reset();
        alphaLevel = 255;
        // Records the view height before any checkpoint adjustment below changes viewY.
        pendingAction = viewY;
        // A positive jumpTimer means the level starts from a checkpoint, so the view is moved to
        // the player instead of using moveView.
        if (jumpTimer > 0) {
            // 12288 is 12 << 10, so the view's left edge starts 12 whole units left of the
            // player's x.
            int targetX = player.posX - 12288;
            int targetY = viewY;
            int x = targetX;
            // The largest x that keeps a full panel of width inside the map, found from the map
            // width held in bossIndex.
            int maxX = bossIndex - (panelWidth << 10);
            int maxY = itemIndex - (panelHeight << 10);
            if (x < 0) x = 0;
            if (x > maxX) x = maxX;
            if (targetY < 0) targetY = 0;
            if (targetY > maxY) targetY = maxY;
            viewX = x;
            viewY = targetY;
            // Masking with -1024 clears the 10 fraction bits, so viewX = 8500 becomes 8192, a
            // whole 8 units.
            viewX &= -1024;
            viewY &= -1024;
        } else {
            moveView(viewX, viewY);
        }
        updateMapView();
        currentLevel = difficulty;
        handleKey(1);
        hasBoss = false;

        flashTimer = 40;

        if (difficulty == 5)
            levelIndexB = 1024;

        // Only levels 15 and 22 start with the camera not following the player.
        if (difficulty == 15 || difficulty == 22)
            cameraFollow = false;
        else
            cameraFollow = true;
        // Runs one update at the given time before the state changes, so the first drawn frame
        // already has the reset positions.
        updateGame(now);
        gameState = 7;

        gameOver2 = true;
        alphaLevel = 255;

        fallTimer = cursorY;
    }

    /**
     * Finds the first slot that is either negative or points to an empty actors entry, writes
     * index there and returns that position; slots freed by clearing actors are reused without
     * touching the table. The table must have a free slot, since the scan stops only at
     * slots.length.
     */
    private static int findFreeSlot(int index, int[] slots) {
        int i;
        for (i = 0; i < slots.length && slots[i] >= 0 && actors[slots[i]] != null; i++)
            ;
        slots[i] = index;
        return i;
    }

    /**
     * Places a sprite in the first empty entry of its group's range in actors, records it in the
     * slot table that matches its kind, and stores the chosen position in the sprite's own index.
     * Group ranges come from the running totals in effectYs, so this needs the counting pass and
     * finalizeObjectTable's allocation first.
     */
    static void registerObject(Sprite sprite) {
        if (sprite == null)
            return;

        // Group 0 starts at 0; group g starts where group g-1 ends, so with effectYs = {3, 5, ...}
        // a group 1 sprite goes into the first empty entry among 3 and 4.
        int index = 0;
        if (sprite.group > 0)
            index = effectYs[sprite.group - 1];

        int end = effectYs[sprite.group];
        for (; index < end && actors[index] != null; index++)
            ;

        // This test stands apart from the else-if chain below, so a kind-99 sprite is also checked
        // by canBeTargeted after getting its enemyXs slot.
        if (sprite.kind == 99)
            findFreeSlot(index, enemyXs);
        if (sprite.kind == 26)
            findFreeSlot(index, effectXs);
        else if (sprite.canBeTargeted()) {

            // On level 2, kind-11 sprites get no target slot, matching the actorCount2 decrement
            // made for them while loading.
            if (difficulty != 2 || sprite.kind != 11)
                ((EnemyUnit) sprite).targetIndex = findFreeSlot(index, actorSlotIndex);
        }

        // The sprite is stored and told its position; the link-rewriting loops in
        // finalizeObjectTable read this index back.
        actors[index] = sprite;
        actors[index].index = index;
    }

    /**
     * Turns the building pass's enemyList into the final tables: it allocates the slot tables
     * filled with -1, sizes actors from the group totals, splits sprites between actors and
     * effectList, and replaces every record-number link with the target's final index. It must run
     * after loadLevel(false) and then loadLevel(true), and it drops enemyList when done.
     */
    private static void finalizeObjectTable() {
        int i = 0;
        int l = 0;

        // A zero count leaves the matching slot table unallocated.
        if (bulletCount2 > 0) {
            enemyXs = new int[bulletCount2];
            for (int n = 0; n < bulletCount2; n++)
                enemyXs[n] = -1;
        }
        if (actorCount2 > 0) {
            actorSlotIndex = new int[actorCount2];
            for (int n = 0; n < actorCount2; n++)
                actorSlotIndex[n] = -1;
        }
        if (effectCount2 > 0) {
            effectXs = new int[effectCount2];
            for (int n = 0; n < effectCount2; n++)

                effectXs[n] = -1;
        }

        // effectYs[7] is the running total over all eight groups, so actors has exactly as many
        // entries as the counting pass found.
        actorCount = effectYs[7];
        actors = new Sprite[actorCount];
        if (effectCount > 0)
            effectList = new Sprite[effectCount];
        // kinds 110..119 go to the effect list, all others to the actor table
        for (int n = 0; n < itemTimer; n++) {
            Sprite sprite;
            // Null records also go to registerObject, which returns at once for them.
            if ((sprite = enemyList[n]) == null || sprite.kind < 110 || sprite.kind > 119) {
                registerObject(sprite);
                continue;
            }
            // i and l move together, so each effect's index equals its position in effectList.
            sprite.index = l++;
            effectList[i++] = sprite;
        }

        // record numbers stored in params become actor table indices
        for (int n = 0; n < itemTimer; n++) {
            Sprite sprite;
            int link;
            // 255 in params[3] means no link; otherwise it is a record number, and only kinds 95
            // and 43 and sprites whose needsLink is true take part.
            if ((sprite = enemyList[n]) == null || sprite.kind != 95 && sprite.kind != 43 && !sprite.needsLink()
                    || (link = sprite.params[3]) == 255)
                continue;
            // This works only because the first loop has already given every linked sprite its
            // final index.
            sprite.params[3] = enemyList[link].index;
        }


        // Effects keep their links in other params: kind 115 in params[4], and kind 110 in
        // params[5] and params[9] plus the entries of its levelData2 table. These are the fields
        // the trailing effect section of loadLevel fills.
        for (int n = 0; n < effectCount; n++) {
            Sprite effect = effectList[n];
            int slot = 0;
            int link = 0;
            if (effect.kind == 115) {
                if ((slot = effect.params[4]) != 255)
                    effect.params[4] = enemyList[slot].index;
            } else if (effect.kind == 110) {
                if ((link = effect.params[5]) != 255)
                    effect.params[5] = enemyList[link].index;

                if ((link = effect.params[9]) != 255)
                    effect.params[9] = enemyList[link].index;

                // params[3] of a kind-110 effect selects its row group in levelData2.
                int data[][] = levelData2[effect.params[3]];
                for (int k = 0; k < data.length; k++) {
                    int[] entry;
                    // Pair entries of kind 2 and up keep a record number in entry[2], which is
                    // rewritten here; kind 1 entries are left as read.
                    if ((entry = data[k])[0] > 1)
                        entry[2] = enemyList[entry[2]].index;
                }
            }
        }
        // The record-number view is no longer needed once every link is an index.
        enemyList = null;
        itemTimer = 0;
    }


    /**
     * Parses the level's records with one shared walk. When asyncLoad is false it only counts
     * groups, flags sprite sets and finds the checkpoint; when true it builds sprites through
     * placeActor and spawnEffect. Both passes must move pos by the same amount for every record
     * type, or every later record is misread.
     */
    private static void loadLevel(boolean asyncLoad) {
        setResource("levels", levelResourceIds);
        // Levels take odd entries: difficulty 3 reads entry 1 + (2 << 1) = 5, because - binds
        // before << and << before +.
        headerBytes = readDataEntry(1 + (difficulty - 1 << 1));
        release();
        // Only the counting pass clears the flags and jumpTimer, so the building pass keeps the
        // checkpoint found by the count.
        if (!asyncLoad) {
            for (int n = 0; n < layerVisible.length; n++)
                layerVisible[n] = false;
            jumpTimer = -1;
        }
        short effectParam1 = 0;
        short effectParam2 = 0;
        short frameLayer = 0;
        short group = 0;
        // Records start at byte 2; the count byte sits there and the first record follows it.
        int pos = 2;
        short playerGroup = 0;
        int bonusAdded = 0;
        int params[] = null;

        // Starting values of the slot-table counts that the building pass then adds to.
        if (asyncLoad) {
            bulletCount2 = 1;
            actorCount2 = 25;
            effectCount = 0;
        }
        for (int n = 0; n < 8; n++)
            if (!asyncLoad)
                effectYs[n] = 0;

        short recordCount = readUnsignedByte(headerBytes, pos);
        pos++;
        if (asyncLoad)
            enemyList = new Sprite[itemTimer = recordCount + 5];
        // Every record starts with a type byte and two two-byte coordinates, followed by either
        // two effect bytes (types 110 to 119) or a frame-layer byte and a group byte, and then
        // type-specific bytes.
        for (int record = 0; record < recordCount; record++) {
            short type = readUnsignedByte(headerBytes, pos);
            pos++;
            int x = readLittleEndianShort(headerBytes, pos);
            pos += 2;
            int y = readLittleEndianShort(headerBytes, pos);
            pos += 2;
            if (type >= 110 && type <= 119) {
                effectParam1 = readUnsignedByte(headerBytes, pos);
                pos++;
                effectParam2 = readUnsignedByte(headerBytes, pos);
                pos++;
                if (asyncLoad)
                    params = new int[5];
            } else {
                frameLayer = readUnsignedByte(headerBytes, pos);
                pos++;
                group = readUnsignedByte(headerBytes, pos);
                pos++;
                // Each non-effect record adds one actor slot to its group; many cases below
                // reserve extra slots in other groups.
                if (!asyncLoad)
                    effectYs[group]++;
            }
            switch (type) {
                case 99: // '\u0063'
                    if (asyncLoad) {
                        int[] actorParams = new int[7];
                        actorParams[1] = x << 10;
                        actorParams[2] = y << 10;
                        actorParams[5] = 8;
                        // Kind-99 sprites come from sprite set 0 and keep their start position in
                        // params[1] and params[2].
                        placeActor(record, new Sprite(99, sprites[0], frameLayer, x << 10, y << 10, group, 2048, actorParams));
                        bulletCount2++;
                    } else {
                        // The counting pass reserves three slots around the player's group, since
                        // the type is always at least 4 here.
                        layerVisible[0] = true;
                        effectYs[playerGroup]++;
                        effectYs[playerGroup - 1]++;
                        int spare = 0;
                        if (type >= 4)
                            effectYs[playerGroup + 1]++;
                    }

                    break;

                case 2: // '\002'
                case 13: // '\r'
                case 20: // '\024'
                    if (asyncLoad)
                        params = new int[4];
                    else {
                        layerVisible[3] = true;
                        if (type == 20)
                            effectYs[group - 1]++;
                        else
                            effectYs[group + 1]++;
                    }
                    // Types 2, 13 and 20 read one two-byte value after the common header and draw
                    // from their own sprite sets.
                    pos = addSimpleEntry(record, asyncLoad, headerBytes, pos, type, frameLayer, x, y, group, params);

                    break;

                case 1: // '\001'
                    if (asyncLoad)
                        sprites[1].audio.select(0);
                    if (!asyncLoad && difficulty == 1)
                        effectYs[2]++;
                    pos = addSimpleEntry(record, asyncLoad, headerBytes, pos, type, frameLayer, x, y, group, params);

                    break;

                case 15: // '\017'
                    pos = addSimpleEntry(record, asyncLoad, headerBytes, pos, type, frameLayer, x, y, group, params);
                    break;

                case 4: // '\004'
                    pos = addSimpleEntry(record, asyncLoad, headerBytes, pos, type, frameLayer, x, y, group, params);
                    break;

                case 6: // '\006'
                    if (asyncLoad)
                        params = new int[6];
                    else
                        effectYs[4]++;
                    // Type 6 always reserves a slot in group 4, besides its own group.
                    pos = addSimpleEntry(record, asyncLoad, headerBytes, pos, 6, frameLayer, x, y, group, params);
                    break;

                case 11: // '\013'
                    if (asyncLoad)
                        params = new int[5];
                    else
                        effectYs[group]++;
                    pos = addSimpleEntry(record, asyncLoad, headerBytes, pos, 11, frameLayer, x, y, group, params);
                    // On level 2 this takes back the slot-table count that addEnemyEntry just
                    // added, since registerObject gives kind 11 no target slot there.
                    if (difficulty == 2)
                        actorCount2--;
                    break;

                case 97: // 'a'
                    // Type 97 draws from sprite set 2 and reads one byte of flags.
                    pos = addObjectEntry(record, asyncLoad, headerBytes, pos, type, 2, frameLayer, x, y, group, params);
                    break;

                case 30: // '\036'
                    if (asyncLoad) {
                        params = new int[4];
                        // Type 30 carries four extra bytes: a value kept in params[3] and then the
                        // value addEnemyEntry reads.
                        params[3] = readLittleEndianShort(headerBytes, pos);
                    }
                    pos += 2;
                    pos = addEnemyEntry(record, asyncLoad, headerBytes, pos, type, type, frameLayer, x, y, group, params);
                    break;

                case 32: // ' '
                    if (asyncLoad) {
                        params = new int[8];
                        // Type 32 keeps its first extra value in params[4] and marks params[3]
                        // with 1.
                        params[4] = readLittleEndianShort(headerBytes, pos);

                        params[3] = 1;
                    }
                    pos += 2;
                    pos = addEnemyEntry(record, asyncLoad, headerBytes, pos, 32, 32, frameLayer, x, y, group, params);
                    break;

                case 33: // '!'
                    if (asyncLoad) {
                        params = new int[4];
                        if (frameLayer != 0)
                            params[3] = 1;
                    }

                    // Type 33 always passes 0 as its frame layer; a non-zero layer byte from the
                    // record only sets params[3].
                    pos = addEnemyEntry(record, asyncLoad, headerBytes, pos, type, type, 0, x, y, group, params);
                    break;

                case 36: // '$'
                    if (asyncLoad)
                        params = new int[3];
                    // Type 36 is always built with frame layer 1.
                    pos = addEnemyEntry(record, asyncLoad, headerBytes, pos, 36, 36, 1, x, y, group, params);
                    break;

                case 43: // '+'
                    if (asyncLoad) {
                        params = new int[21];
                        // Type 43 keeps a record number in params[3], which finalizeObjectTable
                        // turns into an actor index; the counting pass reserves 31 slots across
                        // nearby groups for it.
                        params[3] = readLittleEndianShort(headerBytes, pos);
                    } else {
                        effectYs[group + 1]++;
                        effectYs[playerGroup + 1] += 5;
                        effectYs[playerGroup + 1]++;
                        effectYs[group - 1] += 24;
                    }
                    pos += 2;
                    pos = addSimpleEntry(record, asyncLoad, headerBytes, pos, 43, 0, x, y, group, params);
                    break;

                case 16: // '\020'
                    if (!asyncLoad)
                        effectYs[2]++;

                    pos = addSimpleEntry(record, asyncLoad, headerBytes, pos, type, frameLayer, x, y, group, params);
                    break;

                case 42: // '*'
                    if (asyncLoad) {
                        params = new int[4];
                        if (frameLayer != 0)
                            params[3] = 1;
                        else
                            frameLayer = 1;
                    }

                    pos = addEnemyEntry(record, asyncLoad, headerBytes, pos, 42, 42, frameLayer, x, y, group, params);
                    break;
                case 38: // '&'
                    frameLayer = 0;
                    pos = addSimpleEntry(record, asyncLoad, headerBytes, pos, type, frameLayer, x, y, group, params);
                    break;

                case 37: // '%'
                    frameLayer = 0;
                    pos = addSimpleEntry(record, asyncLoad, headerBytes, pos, type, frameLayer, x, y, group, params);
                    break;

                case 17: // '\021'
                    if (asyncLoad) {
                        params = new int[5];
                        // Type 17 has one extra byte, kept in params[3]; addEnemyEntry reads
                        // nothing more for this type, so the record ends here.
                        params[3] = readUnsignedByte(headerBytes, pos);
                    } else
                        layerVisible[18] = true;
                    pos++;
                    pos = addSimpleEntry(record, asyncLoad, headerBytes, pos, 17, frameLayer, x, y, group, params);
                    break;

                case 24: // '\030'
                    pos = addSimpleEntry(record, asyncLoad, headerBytes, pos, type, frameLayer, x, y, group, params);
                    break;

                case 19: // '\023'
                    pos = addSimpleEntry(record, asyncLoad, headerBytes, pos, type, frameLayer, x, y, group, params);
                    break;

                case 95: // '_'
                    if (asyncLoad) {
                        params = new int[7];
                        // Type 95 stores two values and is built from sprite set 19; params[3] is
                        // a record link, and the counting pass skips the same four bytes without
                        // reading them.
                        params[4] = readLittleEndianShort(headerBytes, pos);
                        pos += 2;
                        params[3] = readLittleEndianShort(headerBytes, pos);
                        pos += 2;
                    } else {
                        // bonusAdded makes sure slots shared by types 95, 116 and 113 are reserved
                        // only once per level.
                        if (bonusAdded == 0)
                            effectYs[playerGroup + 1]++;
                        bonusAdded = 1;
                        pos += 4;
                    }
                    pos = addEnemyEntry(record, asyncLoad, headerBytes, pos, 95, 19, frameLayer, x, y, group, params);
                    break;

                case 41: // ')'
                    pos = addSimpleEntry(record, asyncLoad, headerBytes, pos, type, frameLayer, x, y, group, params);
                    break;

                case 7: // '\007'
                    pos = addSimpleEntry(record, asyncLoad, headerBytes, pos, type, frameLayer, x, y, group, params);
                    break;

                case 5: // '\005'
                    // This count runs in both passes, not only in the counting one.
                    effectYs[6]++;

                    pos = addSimpleEntry(record, asyncLoad, headerBytes, pos, type, frameLayer, x, y, group, params);
                    break;

                // Types 91 and 90 both become kind 22 from sprite set 22 and differ only in
                // params[0].
                case 91: // '['
                    if (asyncLoad) {
                        params = new int[1];
                        params[0] = 2;
                    }
                    pos = addObjectEntry(record, asyncLoad, headerBytes, pos, 22, 22, frameLayer, x, y, group, params);
                    break;

                case 90: // 'Z'
                    if (asyncLoad) {
                        params = new int[1];
                        params[0] = 1;
                    }
                    pos = addObjectEntry(record, asyncLoad, headerBytes, pos, 22, 22, frameLayer, x, y, group, params);
                    break;

                case 14: // '\016'
                    pos = addObjectEntry(record, asyncLoad, headerBytes, pos, 14, 14, frameLayer, x, y, group, params);
                    break;

                case 22: // '\026'
                    if (asyncLoad)
                        params = new int[1];
                    pos = addObjectEntry(record, asyncLoad, headerBytes, pos, 22, 22, frameLayer, x, y, group, params);
                    break;
                case 26: // '\032'
                    if (asyncLoad) {
                        params = new int[1];
                        // Each kind-26 record needs a slot in effectXs, so its size is counted
                        // here.
                        effectCount2++;
                    }
                    pos = addObjectEntry(record, asyncLoad, headerBytes, pos, 26, 26, frameLayer, x, y, group, params);
                    break;
                case 23: // '\027'
                    if (!asyncLoad)
                        effectYs[playerGroup + 1]++;

                    // Types 23, 34 and 92 are parsed by readLevelRecord, which returns the new
                    // position itself.
                    pos = readLevelRecord(record, 0, asyncLoad, headerBytes, pos, type, type, x, y, group);
                    break;
                case 34: // '"'
                    pos = readLevelRecord(record, 2, asyncLoad, headerBytes, pos, type, type, x, y, group);

                    if (asyncLoad) {
                        // The first kind-34 sprite in enemyList, which at this point may still
                        // have null places, becomes exitTrigger.
                        for (int k = 0; k < itemTimer; k++)
                            if (enemyList[k].kind == 34) {
                                exitTrigger = (EnemyUnit) enemyList[k];
                                break;
                            }

                    } else
                        effectYs[playerGroup + 1]++;


                    break;
                case 92: // '\\'
                    if (!asyncLoad) {
                        layerVisible[27] = true;

                        effectYs[playerGroup]++;
                        effectYs[playerGroup - 1]++;
                    }
                    pos = readLevelRecord(record, 1, asyncLoad, headerBytes, pos, type, 0, x, y, group);

                    break;
                // Effect types carry no frame layer or group; their params array was created in
                // the header step, so each case only fills fields and calls spawnEffect.
                case 111:
                case 119:
                    if (asyncLoad) {
                        params[2] = 2;
                        spawnEffect(record, type, x, y, effectParam1, effectParam2, params);
                    }
                    break;
                case 118:
                    if (asyncLoad) {
                        // Types 118, 116 and 115 carry one two-byte value; the counting pass skips
                        // it with the same pos += 2.
                        params[3] = readLittleEndianShort(headerBytes, pos);
                        spawnEffect(record, 118, x, y, effectParam1, effectParam2, params);
                    }
                    pos += 2;
                    break;
                case 116:
                    if (asyncLoad) {
                        params[3] = readLittleEndianShort(headerBytes, pos);
                        params[2] = 0;
                        spawnEffect(record, type, x, y, effectParam1, effectParam2, params);
                    } else {
                        layerVisible[40] = true;
                        if (bonusAdded == 0)
                            effectYs[4] += 5;
                        bonusAdded = 1;
                    }
                    pos += 2;
                    break;
                case 115:
                    if (asyncLoad) {
                        params[4] = readLittleEndianShort(headerBytes, pos);
                        params[2] = 2;
                        spawnEffect(record, type, x, y, effectParam1, effectParam2, params);
                    }
                    pos += 2;
                    break;
                case 114:
                    if (asyncLoad) {
                        // A type-114 effect keeps its own record number in params[4].
                        params[4] = record;
                        spawnEffect(record, 114, x, y, effectParam1, effectParam2, params);
                    } else if (checkpointIndex == record)
                        jumpTimer = x << 10;
                    break;
                case 113:
                    if (asyncLoad) {
                        params[2] = 2;
                        spawnEffect(record, type, x, y, effectParam1, effectParam2, params);
                    } else {
                        layerVisible[6] = true;
                        if (bonusAdded == 0) {
                            effectYs[5] += 5;
                            effectYs[playerGroup - 1] += 5;
                            effectYs[4] += 5;
                        }
                        bonusAdded = 1;
                    }
                    break;
                case 117:
                    if (asyncLoad) {
                        spawnEffect(record, type, x, y, effectParam1, effectParam2, params);
                    }
                    break;
                case 112:
                    if (!asyncLoad) {
                        // Type 112 has two one-byte values, read only while building.
                        pos += 2;
                    } else {
                        params[3] = readUnsignedByte(headerBytes, pos);
                        pos++;
                        params[4] = readUnsignedByte(headerBytes, pos);
                        pos++;
                        spawnEffect(record, 112, x, y, effectParam1, effectParam2, params);
                    }
                    break;
                case 28: // '\034'
                    if (asyncLoad) {
                        params = new int[7];

                        params[3] = 0;
                        // 16384 is 16 << 10, 16 units in fixed point; the counting pass reserves
                        // nine slots in the record's group.
                        params[4] = 16384;
                    } else {
                        effectYs[group] += 9;
                    }
                    pos = addEnemyEntry(record, asyncLoad, headerBytes, pos, 28, 28, frameLayer, x, y, group, params);
                    break;
                case 94: // '^'
                    if (asyncLoad) {
                        params = new int[4];
                        params[3] = 2;
                        sprites[1].audio.select(0);
                    } else {
                        effectYs[group]++;
                        effectYs[group - 1]++;
                        layerVisible[21] = true;
                    }
                    // Types 94, 93 and 98 all become kind 1 from sprite set 1, differing in
                    // params[3] and in which sound is selected.
                    pos = addEnemyEntry(record, asyncLoad, headerBytes, pos, 1, 1, frameLayer, x, y, group, params);
                    break;

                case 93: // ']'
                    if (asyncLoad) {
                        params = new int[4];
                        params[3] = 3;
                        sprites[1].audio.select(0);
                    }
                    pos = addEnemyEntry(record, asyncLoad, headerBytes, pos, 1, 1, frameLayer, x, y, group, params);
                    break;
                case 98: // 'b'
                    if (asyncLoad) {
                        params = new int[4];
                        params[3] = 1;
                        sprites[1].audio.select(1);
                    }




                    pos = addEnemyEntry(record, asyncLoad, headerBytes, pos, 1, 1, frameLayer, x, y, group, params);
                    break;

                case 0: // '\0'
                    // The player's group is kept so later records can reserve slots next to it;
                    // the cases that do this assume the player record came first.
                    playerGroup = group;
                    if (asyncLoad) {
                        int[] playerParams = new int[7];
                        playerParams[2] = y << 10;
                        int startX = x << 10;

                        // A checkpoint start puts the player at the checkpoint x instead of the
                        // record's x.
                        if (jumpTimer > 0)
                            startX = jumpTimer;
                        player = new AnimationTable(sprites[0], frameLayer, startX, y << 10, group,
                                readUnsignedByte(headerBytes, pos), playerParams);
                        placeActor(record, player);
                    } else {
                        layerVisible[0] = true;

                        // Sprite set 44 is flagged only when fogMode is 2.
                        layerVisible[44] = fogMode == 2;
                    }
                    pos++;
                    break;
                default:
                    pos = addObjectEntry(record, asyncLoad, headerBytes, pos, type, type, frameLayer, x, y, group, params);
                    break;
            }

            /**
             * Cleared so a later record never reuses an array meant for an earlier one.
             */
            params = null;
        }

        // The trailing effect section is read only while building; the counting pass stops after
        // the records.
        if (asyncLoad) {
            short levelCount = readUnsignedByte(headerBytes, pos);
            pos++;
            if (levelCount > 0) {
                levelData2 = new int[levelCount][][];
                for (int m = 0; m < levelCount; m++) {
                    int[] effectParams;
                    (effectParams = new int[10])[3] = m;

                    short levelA = readUnsignedByte(headerBytes, pos);
                    pos++;
                    int x = readLittleEndianShort(headerBytes, pos);
                    pos += 2;
                    int y = readLittleEndianShort(headerBytes, pos);
                    pos += 2;
                    short levelB = readUnsignedByte(headerBytes, pos);
                    pos++;
                    short levelC = readUnsignedByte(headerBytes, pos);
                    pos++;
                    effectParams[4] = readLittleEndianShort(headerBytes, pos);
                    pos += 2;
                    effectParams[9] = readLittleEndianShort(headerBytes, pos);
                    pos += 2;
                    effectParams[5] = readLittleEndianShort(headerBytes, pos);
                    pos += 2;
                    effectParams[6] = readUnsignedByte(headerBytes, pos);
                    // One byte is read into params[6] but two are skipped, so the byte after it is
                    // ignored.
                    pos += 2;
                    short pairCount = readUnsignedByte(headerBytes, pos);
                    pos++;
                    effectParams[7] = pairCount;


                    levelData2[m] = new int[pairCount][6];
                    for (int k = 0; k < pairCount; k++) {
                        int[] entry;
                        (entry = levelData2[m][k])[0] = readUnsignedByte(headerBytes, pos);
                        pos++;
                        entry[1] = readLittleEndianShort(headerBytes, pos);
                        pos += 2;
                        // params[4] is raised past the largest pair value: params[4] = 3 and
                        // entry[1] = 7 give 8.
                        if (entry[1] > effectParams[4] - 1)
                            effectParams[4] = (short) (entry[1] + 1);



                        switch (entry[0]) {
                            // Kind 1 consumes three bytes, and the last one read ends up in
                            // entry[2].
                            case 1: // '\001'
                                entry[3] = readUnsignedByte(headerBytes, pos);
                                pos++;
                                entry[2] = readUnsignedByte(headerBytes, pos);
                                pos++;
                                entry[2] = readUnsignedByte(headerBytes, pos);
                                pos++;

                                break;
                            case 2: // '\002'
                                entry[2] = readLittleEndianShort(headerBytes, pos);
                                pos += 2;
                                // Kinds 2 and 6 convert their coordinates to fixed point as they
                                // read them.
                                entry[4] = readLittleEndianShort(headerBytes, pos) << 10;
                                pos += 2;
                                entry[5] = readLittleEndianShort(headerBytes, pos) << 10;
                                pos += 2;
                                break;
                            case 3: // '\003'
                                entry[2] = readLittleEndianShort(headerBytes, pos);
                                pos += 2;
                                entry[3] = readUnsignedByte(headerBytes, pos);
                                pos++;
                                break;
                            case 4: // '\004'
                                entry[2] = readLittleEndianShort(headerBytes, pos);
                                pos += 2;
                                entry[3] = readUnsignedByte(headerBytes, pos);
                                pos++;
                                break;
                            case 5: // '\005'
                                entry[2] = readLittleEndianShort(headerBytes, pos);
                                pos += 2;
                                entry[3] = readUnsignedByte(headerBytes, pos);
                                pos++;
                                break;
                            case 6: // '\006'
                                entry[2] = readLittleEndianShort(headerBytes, pos);
                                pos += 2;
                                entry[4] = readLittleEndianShort(headerBytes, pos) << 10;
                                pos += 2;
                                break;
                        }
                    }

                    // These effects take record numbers after the main records, in the spare
                    // places given to enemyList.
                    spawnEffect(recordCount + m, levelA, x, y, levelB, levelC, effectParams);
                }
            }
        }
        if (!asyncLoad) {
            // turn per-group counts into running totals
            for (int n = 1; n < 8; n++) {
                // Group counts {2, 3, 0, 4, ...} become {2, 5, 5, 9, ...}, the end of each group's
                // range.
                effectYs[n] += effectYs[n - 1];
            }
        }
        headerBytes = null;
        int neededSets = 0;
        for (int n = 0; n < layerVisible.length; n++) {
            if (layerVisible[n])
                neededSets++;
        }
        // Ten flagged sets give a budget of 2; fewer than four give 1.
        if (neededSets < 4)
            loadBudget = 1;
        else
            loadBudget = neededSets / 4;
        // Asks the VM to collect the level bytes and other objects just dropped.
        System.gc();
    }

    /**
     * Handles records whose one trailing byte is a flag set: when building it creates a plain
     * Sprite from sprites[actorOffset], otherwise it flags that sprite set. It returns the
     * position past the flag byte, or unchanged for type 14, which has none.
     */
    private static int addObjectEntry(int index, boolean asyncLoad, byte data[], int pos, int type, int actorOffset,
                                      int frameLayer, int x, int y, int columns, int[] params) {
        int mirrorFlag = 2048;
        if (asyncLoad) {
            // The record's byte is ORed into the base value 2048.
            if (type != 14)
                mirrorFlag = mirrorFlag | readUnsignedByte(data, pos);

            placeActor(index, new Sprite(type, sprites[actorOffset], frameLayer, x << 10, y << 10, columns, mirrorFlag,
                    params));
        } else {
            // Unlike addEnemyEntry, this flags the set without checking its number.
            layerVisible[actorOffset] = true;
        }
        if (type == 14) {

            return pos;
        }
        return pos + 1;
    }

    /**
     * Builds an enemy from its own type's sprite set, with columns passed through as the frame
     * layer and y2 as the group.
     */
    private static int addSimpleEntry(int index, boolean asyncLoad, byte data[], int pos, int type, int columns,
                                      int x, int y, int y2, int[] params) {
        return addEnemyEntry(index, asyncLoad, data, pos, type, type, columns, x, y, y2, params);
    }

    /**
     * Handles records whose trailing data is one two-byte value: when building it creates an
     * EnemyUnit from sprites[actorOffset] and counts it toward actorCount2, otherwise it flags
     * that sprite set. Type 17 has no such value, and pos is returned unchanged for it.
     */
    private static int addEnemyEntry(int index, boolean asyncLoad, byte data[], int pos, int type, int actorOffset,
                                     int frameLayer, int x, int y, int columns, int[] params) {
        int value = 0;
        if (type != 17)
            value = readLittleEndianShort(data, pos);
        if (asyncLoad) {

            // Callers that need no special fields pass null and get four zeroed params.
            if (params == null)
                params = new int[4];
            // With a checkpoint, units left of it are never built; with jumpTimer = -1 every unit
            // is. A skipped record leaves a null place in enemyList, which registerObject ignores.
            if (jumpTimer <= x << 10) {
                placeActor(index, new EnemyUnit(type, sprites[actorOffset], frameLayer, x << 10, y << 10, columns, value,
                        params));
                actorCount2++;
            }
        } else if (actorOffset < 61)
            layerVisible[actorOffset] = true;

        if (type == 17)
            return pos;
        return pos + 2;
    }
}
