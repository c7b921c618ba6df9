/*
 * Loads a level in small steps and parses sprite definitions and images from record stores into
 * shared static fields. runLoadStep is called again and again with loadStep as its step counter.
 * Each call does one step, ticks the timer and moves the counter on, so a long load is spread over
 * many calls. The level steps read the map header and tile grid, build tile images from the
 * stage's image file and size the drawing buffers. Later steps load what each slot marked in
 * spriteNeeded needs, first its definition (loadSprite) and then its frame images
 * (loadSpriteImages), a bounded number per call. selectLevel and buildStageTable prepare HUD state
 * and row 18 of the menu tables.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state is static, so the instance held in instance and the loader methods all work on the
 * same fields.
 */
public final class GameCanvas extends Canvas implements Runnable {
    private static long frameStartTime;
    private static long frameTime;
    private static long lastTimer;
    private static long[] bossTimers;
    private static long elapsedTime;
    private static long nextFrameTime;
    private static final int[][] SPRITES_PER_LEVEL;
    public static GameCanvas instance;
    private static boolean capFrameRate;
    private static long now;
    public static Random r;
    public static int screenWidth;
    public static int screenHeight;
    private static final short[] LOOKUP_TABLE;
    public static Splatterhouse midlet;
    private static boolean pause;
    private static boolean nextLevel;
    public static int gameState;
    /**
     * Cache of sprite definitions indexed by record number; a null slot is not loaded yet, and a
     * slot whose frame is null has a definition but no images yet.
     */
    static Sprite[] sprites;
    /**
     * runLoadStep reads this as the list of sprite slots to fill: a true entry at index i makes it
     * load slot i.
     */
    private static boolean[] spriteNeeded;
    /**
     * Upper bound on the slots loaded by one call of runLoadStep's default branch.
     */
    private static int spritesPerStep;
    private static Actor hudLeft;
    private static Actor cursor;
    private static Actor cursorSprite;
    private static Actor markSprite;
    public static int currentLevel;
    private static boolean flagged;
    public static int viewWidth;
    public static int viewHeight;
    public static int areaWidth;
    public static int mainY;
    private static int hudTop;
    private static int bottomBarHeight;
    private static int selectedIndex;
    private static int[] itemSpriteIds;
    private static int[] itemImageIds;
    private static int[] cellFlags;
    private static int[] screenIds;
    private static int menuCount;
    private static short[][] animC;
    static short[] animData;
    private static short[] defaultFrames;
    private static int[][] cellFlagTable;
    private static byte[][] actionTable;
    /**
     * Step counter of runLoadStep: the switch picks the step from it, and every call increments it
     * afterwards.
     */
    private static int loadStep;
    private static short[] activeFrames;
    /**
     * Index where the sprite scan resumes on the next call of runLoadStep.
     */
    private static int scanSlot;
    /**
     * Level number during loading: it picks the record pair starting at (levelNumber - 1) * 2, and
     * the values 2 and 5 also ask for the side buffer.
     */
    static int levelNumber;
    /**
     * Picks which chunk of the stage's tile file is used; it comes from the fifth header value, or
     * is 0 when there is none.
     */
    private static int tileChunk;
    static int mapWidth;
    private static int mapHeight;
    private static byte[] levelData;
    static int activeCount;
    static int actorTotal;
    static int cursorY;
    static int cursorDir;
    private static int[][] levelTable;
    /**
     * Side-margin image areaWidth wide and viewHeight tall, made only when the view leaves
     * margins.
     */
    private static Image buffer;
    private static Graphics bufferGraphics;
    private static boolean backgroundDirty;
    private static int layerCount;
    /**
     * One tile index per map cell, stored row by row with mapCols cells per row.
     */
    private static byte[] tileMap;
    /**
     * One 2-bit value per map cell, unpacked from the bytes that follow the grid.
     */
    private static byte[] tileTransforms;
    /**
     * Map width in tiles from the level header; step 4 widens it to layerCount times that.
     */
    private static short mapCols;
    /**
     * Map height in tiles from the level header.
     */
    private static short mapRows;
    /**
     * Scroll buffer, viewWidth + 16 pixels wide and wrapHeight pixels high.
     */
    private static Image backBuffer;
    private static Graphics backGraphics;
    /**
     * Indexed by the tile numbers stored in tileMap; entries stay null for tiles the map never uses.
     */
    private static Image[] tileImages;
    private static int currentStage;
    static int bossX;
    static int bossY;
    /**
     * Scaled by 1024, like bossY.
     */
    private static int fixedScrollStep;
    /**
     * Tile columns drawn at once, capped at the map width; wrapWidth is the same count in pixels.
     */
    private static int bufferCols;
    private static int wrapWidth;
    /**
     * Tile rows that cover viewHeight, capped at the map height; wrapHeight is the same count in
     * pixels and sets the back buffer height.
     */
    private static int bufferRows;
    private static int wrapHeight;

    /**
     * Each later test overrides the earlier result, so the small-screen case wins: with
     * screenHeight 180 and menuCount 2 the result is 8, whatever sprite 58 or screenIds hold.
     */
    private static int getTextTop() {
        int top = sprites[58].getAnchor(1, 0) - 8;
        if(screenIds[0] != 0)
            top = mainY + 4;
        if(screenHeight < 200 && menuCount > 0)
            top = 8;
        return top;
    }

    /**
     * Rebuilds row 18 of both tables with one entry per HUD item plus three fixed entries: with 2
     * item ids a row has 5 entries, the items at 1 and 2, a fixed entry at 3 and a last entry at 4
     * that depends on hard.
     */
    private static void buildStageTable(boolean hard) {
        int l = Hud.itemIds.length;
        cellFlagTable[18] = new int [l + 1 + 2];
        actionTable[18] = new byte[l + 1 + 2];
        cellFlagTable[18][0] = 151;
        actionTable[18][0] = 0;
        for(int i = 0; i < l; i++) {
            cellFlagTable[18][1 + i] = 43;
            if(hard)
                actionTable[18][1 + i] = 30;
            else
                actionTable[18][1 + i] = 29;
        }
        actionTable[18][1 + l] = 13;
        cellFlagTable[18][1 + l] = 153;
        // In the easy layout the last entry reuses flag 43 with action 0 instead of a second 153
        // entry.
        if(hard) {
            actionTable[18][1 + l + 1] = 17;
            cellFlagTable[18][1 + l + 1] = 153;
        } else {
            actionTable[18][1 + l + 1] = 0;
            cellFlagTable[18][1 + l + 1] = 43;
        }
    }

    /**
     * Select a level.
     */
    private static void selectLevel(int i) {
        // Index i goes through Hud.itemIds into Hud.itemTable; in state 0 the HUD is always
        // rebuilt, with only panel 3.
        if(gameState == 0) {
            selectedIndex = i;
            Hud.reset();
            Hud.setItem(Hud.itemTable[Hud.itemIds[i]]);
            Hud.setPanel(3);
        } else {
            selectedIndex = i;
            // When the chosen item is already current, no HUD reset happens and only panels 1 and
            // 2 are set again.
            if(Hud.currentItem != Hud.itemTable[Hud.itemIds[i]]) {
                Hud.reset();
                Hud.setItem(Hud.itemTable[Hud.itemIds[i]]);
                Hud.setPanel(3);
                Hud.setPanel(1);
                Hud.setPanel(2);
                Hud.setPanel(5);
                // In state 4 the stage is entered again at the saved cursorDir and cursorY.
                if(gameState == 4) {
                    Hud.setPanel(4);
                    setStage(
                        cursorDir,
                        cursorY);
                }
            } else {
                Hud.setPanel(1);
                Hud.setPanel(2);
                if(gameState == 4)
                    setStage(
                        cursorDir,
                        cursorY);
                // Returning here skips reloading tables 109 and 110, so defaultFrames and animData
                // keep their current arrays for the unchanged item.
                return;
            }
        }
        // Reached after a first selection or an item change; both frame tables are loaded again
        // each time.
        defaultFrames = Hud.loadTable(109);
        animData = Hud.loadTable(110);
    }

    /**
     * Each call runs only the step chosen by loadStep, then ticks the timer and increments loadStep,
     * so the caller must keep calling until step 36 has run; timeMs is used only by step 36.
     */
    private static void runLoadStep(long timeMs) {
        switch(loadStep) {
            case 0:
                controlSound(2);
                break;

            case 1:
                unloadLevel(false);
                break;

            case 2:
                // Frees caches and images and asks for a garbage collection before the new level
                // allocates its arrays.
                releaseCaches();
                clearImages();
                System.gc();
                break;

            case 3:
            {
                // Level records come in pairs: levelNumber 3 reads record 4 here and record 5 in
                // step 4.
                loadState();
                currentLevel = levelNumber;
                controlSound(0);
                ResourceStore.open("levels", Hud.levelListener);
                byte[] tmp = ResourceStore.readRecord((levelNumber - 1) << 1);
                // Level header: a counted list of values, then the map size in tiles.
                int offs = 0;
                // The code reads at least four values from this list, and a fifth, when present,
                // sets tileChunk.
                short valueCount = Actor.readByte(tmp, 0);
                offs++;
                int[] values = new int[valueCount];
                for(int i = 0; i < valueCount; i++) {
                    values[i] = Actor.readByte(tmp, offs);
                    offs++;
                }
                // One byte after the value list is skipped.
                offs++;
                currentStage = values[0];
                bossX = values[1];
                // Shifting by 10 scales a value by 1024, the same scale that mapWidth and
                // mapHeight use.
                bossY = values[2] << 10;
                fixedScrollStep = values[3] << 10;
                tileChunk = 0;
                if(valueCount > 4) {
                    tileChunk = values[4];
                }
                mapCols = Actor.readByte(tmp, offs);
                offs++;
                mapRows = Actor.readByte(tmp, offs);
                offs++;
                // Tiles are 8 pixels wide: a 30-tile map gives 240 pixels, capped at the screen
                // width.
                viewWidth = mapCols << 3;
                if(viewWidth > screenWidth)
                    viewWidth = screenWidth;
                // Shift binds more loosely than minus, so this halves the leftover width: a
                // 240-pixel screen and a 160-pixel view leave 40 pixels on each side.
                areaWidth = screenWidth - viewWidth >> 1;
                viewHeight = mapRows << 3;
                Hud.init();
                Hud.show(2);
                // h comes from sprite 45, so that slot must already be loaded; twice h plus the
                // HUD padding is kept free of the view.
                int h = sprites[45].getAnchor(3, 1);
                int c = Hud.hudPadding + 2;
                int maxHeight = screenHeight - (h << 1) - c;
                if(viewHeight > maxHeight)
                    viewHeight = maxHeight;
                // Centers the view in the height left by the HUD: screen 320, view 200 and padding
                // 10 give (320 - 200 - 12) / 2 = 54.
                mainY = screenHeight - viewHeight - c >> 1;
                int c2 = Hud.hudPadding + 2;
                // bottomBarHeight and hudTop start equal to mainY, and only hudTop is then raised
                // to fit the height of sprite 45.
                bottomBarHeight = hudTop = screenHeight - viewHeight - c2 >> 1;
                if((h = sprites[45].getAnchor(3, 1)) > hudTop)
                    hudTop = h;
                // Map height in the 1024 scale: tiles times 8 pixels times 1024. The width is set
                // in step 4, once layerCount is read.
                mapHeight = mapRows << 3 << 10;
                // (viewWidth + 7) / 8 rounds up to whole tiles, and one more column allows for
                // part-scrolled tiles: a 160-pixel view gives 21 columns unless the map is
                // narrower.
                if((bufferCols = (((viewWidth + 8) - 1) / 8) + 1) > mapCols)
                    bufferCols = mapCols;
                wrapWidth = bufferCols << 3;
                // A 196-pixel view needs 24 full rows plus one partial row, so bufferRows becomes 25
                // before the cap at the map height.
                bufferRows = viewHeight / 8;
                if(viewHeight % 8 != 0)
                    bufferRows++;
                if(bufferRows > mapRows)
                    bufferRows = mapRows;
                wrapHeight = bufferRows << 3;
                // Two more header bytes are skipped before the tile grid.
                offs++;
                offs++;
                int cellCount;
                // The grid holds one byte per cell, width times height bytes.
                tileMap = new byte[cellCount = mapCols * mapRows];
                System.arraycopy(
                    tmp,
                    offs,
                    tileMap,
                    0,
                    cellCount);
                int s;
                // The 2-bit values are read only when more than one byte follows the grid;
                // otherwise tileTransforms is not assigned here.
                if((s = offs + cellCount) < tmp.length - 1) {
                    // Four 2-bit values are packed into each byte.
                    tileTransforms = new byte[cellCount];
                    // groups rounds up: 10 cells take 3 bytes.
                    int groups = cellCount / 4;
                    if(cellCount % 4 != 0)
                        groups++;
                    // Zero bytes are skipped because a new array already holds zeros; pairs are
                    // taken from the high bits down, so 0b10011100 gives 2, 1, 3, 0.
                    for(int i = 0; i < groups; i++)
                        if(tmp[s + i] != 0)
                            for(int j = 0; j < 4; j++)
                                if(i * 4 + j < cellCount)
                                    tileTransforms[i * 4 + j] = (byte)((tmp[s + i] >> 6 - (j << 1)) & 3);
                }
                break;
            }

            case 4:
                // Only the first byte of the second record is used, as the layer count, and the
                // record is released straight after.
                levelData = ResourceStore.readRecord(1 + ((levelNumber - 1) << 1));
                ResourceStore.close();
                layerCount = Actor.readByte(levelData, 0);
                // Map width in the 1024 scale, multiplied by layerCount.
                mapWidth = layerCount * mapCols << 3 << 10;
                levelData = null;
                System.gc();
                // Repeat the map rows once per layer.
                if(layerCount > 1) {
                    int size;
                    byte[] tmpC = new byte[(size = mapCols * mapRows) * layerCount];
                    short vs = (short) (layerCount * mapCols);
                    for(int i = 0; i < mapRows; i++)
                        for(int j = 0; j < layerCount; j++)
                            System.arraycopy(
                                tileMap,
                                i * mapCols,
                                tmpC,
                                (i * vs) + (j * mapCols),
                                mapCols);
                    // Multi-layer maps drop the 2-bit values, and mapCols becomes the widened
                    // row length that every later step uses.
                    tileMap = null;
                    tileTransforms = null;
                    tileMap = tmpC;
                    mapCols = vs;
                    System.gc();
                }
                break;

            case 5:
            {
                int chunk = tileChunk;
                int stage = currentStage;
                // Any exception in this block ends the step quietly, leaving tileImages with
                // whatever entries were built so far; the load sequence still moves on.
                try {
                    // Stage files are numbered from 1: currentStage 0 opens t1.img.
                    InputStream inStream = openResource("t" + (stage + 1) + ".img");
                    // The low 7 bits give the chunk count, and an index past the end falls back to
                    // the last chunk.
                    int chunkCount = inStream.read() & 127;
                    if(chunk >= chunkCount)
                        chunk = chunkCount - 1;
                    // Sizes are 16-bit little-endian: bytes 0x10 and 0x02 give 528.
                    short size = (short)((inStream.read() & 255) + ((inStream.read() & 255) << 8));
                    byte[] chunkData = new byte[size];
                    // The chosen chunk goes after a 33-byte slot that the shared header fills
                    // below, so levelRawData holds the header followed by that chunk.
                    byte[] levelRawData = new byte[size + 33];
                    byte[] trailer = new byte[12];
                    // Every chunk is read to move the stream past it, but only the chosen one is
                    // kept.
                    for(int i = 0; i < chunkCount; i++) {
                        inStream.read(chunkData);
                        if(i == chunk)
                            System.arraycopy(chunkData, 0, levelRawData, 33, size);
                    }
                    byte[] header = new byte[33];
                    inStream.read(header);
                    inStream.read(trailer);
                    System.arraycopy(header, 0, levelRawData, 0, 33);
                    int tileCount = inStream.read() & 255;
                    // A count byte of 0 means 256 tiles.
                    if(tileCount == 0)
                        tileCount = 256;
                    boolean[] tileUsed = new boolean[tileCount];
                    tileImages = new Image[tileCount];
                    // Marks each tile index the map uses so that only those images are built;
                    // every index in tileMap must be below tileCount.
                    for(int i = 0; i < tileMap.length; i++)
                        tileUsed[tileMap[i] & 255] = true;
                    // Each used tile image is built from the shared header, its own data and the shared trailer.
                    for(int i = 0; i < tileCount; i++) {
                        short size2 = (short)((inStream.read() & 255) + ((inStream.read() & 255) << 8));
                        byte[] buf = new byte[size2];
                        inStream.read(buf);
                        // Unused tiles are still read, which keeps the stream lined up with the
                        // next entry.
                        if(tileUsed[i]) {
                            byte[] dat = new byte[levelRawData.length + buf.length + trailer.length];
                            System.arraycopy(
                                levelRawData, 0,
                                dat, 0,
                                levelRawData.length);
                            System.arraycopy(
                                buf, 0,
                                dat, levelRawData.length,
                                size2);
                            System.arraycopy(
                                trailer, 0,
                                dat, levelRawData.length + size2,
                                trailer.length);
                            tileImages[i] = Image.createImage(dat, 0, dat.length);
                        }
                    }
                    System.gc();
                    inStream.close();
                } catch(Exception e) {
                }
                break;
            }

            case 6:
            {
                // The back buffer is 16 pixels wider than the view, room for two extra tile
                // columns while scrolling.
                int total = viewWidth + 16;
                // The side buffer is needed only when the view leaves margins and levelNumber is 2
                // or 5; it is made again when the margin width has changed.
                if(areaWidth != 0) {
                    int levelNo;
                    if((levelNo = levelNumber) == 2 || levelNo == 5) {
                        if(buffer == null) {
                            buffer = Image.createImage(areaWidth, viewHeight);
                            bufferGraphics = buffer.getGraphics();
                        } else {
                            if(buffer.getWidth() != areaWidth) {
                                buffer = Image.createImage(areaWidth, viewHeight);
                                bufferGraphics = buffer.getGraphics();
                            }
                        }
                        backgroundDirty = true;
                    }
                }
                // The back buffer is made once and then kept at its first size for later levels.
                if(backBuffer == null) {
                    backBuffer = Image.createImage(total, wrapHeight);
                    backGraphics = backBuffer.getGraphics();
                }
                backgroundDirty = true;
            }
            break;

            case 7:
                // Level data loads in two passes: false here, and true in step 34 after the sprite
                // definitions and images are in.
                loadLevel(false);
                break;

            case 8:
                ResourceStore.open("res_sprites", Hud.spriteListener);
                // The following steps use the default branch to read sprite definitions from this
                // store, starting at slot 0.
                scanSlot = 0;
                break;

            case 33:
                ResourceStore.close();
                // Reached only by counting up from 32.
                break;

            case 34:
                loadLevel(true);
                break;

            case 35:
                // Entities are linked once the second level pass is done; step 36 then starts the
                // level with the time passed in.
                linkEntities();
                break;

            case 36:
                startLevel(timeMs);
                break;

            default:
            {
                // loadedCount counts the loads in this call; after spritesPerStep loads the step ends, and the
                // next call resumes from scanSlot.
                int loadedCount = 0;
                if(loadStep < 20) {
                    int i;
                    for(i = scanSlot; i < 60 && loadedCount < spritesPerStep; i++) {
                        // At slot 1 the sprite for the selected item, or for item 0 when there is
                        // only one item, is loaded ahead of the scan and does not count toward loadedCount.
                        if(i == 1) {
                            if(Hud.itemIds.length <= 1) {
                                if(sprites[itemSpriteIds[0]] == null)
                                    loadSprite(itemSpriteIds[0], 0);
                            } else if(sprites[itemSpriteIds[selectedIndex]] == null)
                                loadSprite(itemSpriteIds[selectedIndex], 0);
                        }
                        if(spriteNeeded[i] && sprites[i] == null) {
                            loadSprite(i, 0);
                            loadedCount++;
                            // scanSlot is left at the last slot loaded; the next call passes over
                            // it because that slot is no longer null.
                            scanSlot = i;
                        }
                    }
                    // After slot 59 the counter is set to 20, which the trailing increment makes
                    // 21, and the image store replaces the sprite store.
                    if(i >= 60) {
                        loadStep = 20;
                        scanSlot = 0;
                        ResourceStore.close();
                        System.gc();
                        ResourceStore.open("res_images", Hud.imageListener);
                    }
                    break;
                }
                int i;
                // Image phase: the same bounded scan, but each needed slot must already have a
                // definition, since its frame field is read directly.
                for(i = scanSlot; i < 60 && loadedCount < spritesPerStep; i++) {
                    // At slot 1 the selected item's images are also loaded ahead of the scan, from
                    // its itemImageIds entry.
                    if(i == 1 && sprites[itemSpriteIds[selectedIndex]].frame == null) {
                        if(Hud.itemIds.length <= 1)
                            loadSpriteImages(itemImageIds[0], 0);
                        else
                            loadSpriteImages(itemImageIds[selectedIndex], 0);
                    }
                    if(spriteNeeded[i] && sprites[i].frame == null) {
                        loadSpriteImages(i, 0);
                        loadedCount++;
                        scanSlot = i;
                    }
                }
                // Finishing sets 33, which the trailing increment turns into 34, so the next call
                // runs step 34.
                if(i >= 60) {
                    loadStep = 33;
                    scanSlot = 0;
                }
                break;
            }
        }
        // Runs after every step, including those that reset loadStep.
        updateTimer();
        loadStep++;
    }

    /**
     * Parses record spriteId of the open sprite store, reading its sections strictly in stored order;
     * flag bit 1 opens the store first, bit 16 closes it afterwards, and a slot that is already
     * loaded is left unchanged.
     */
    private static void loadSprite(int spriteId, int flags) {
        if((flags & 1) != 0)
            ResourceStore.open("res_sprites", Hud.spriteListener);
        if(sprites[spriteId] == null) {
            byte[] tmp = ResourceStore.readRecord(spriteId);
            sprites[spriteId] = new Sprite();
            int rp = 0;
            sprites[spriteId].reset();
            // The header flags choose, per section, bytes or shorts and whether optional sections
            // exist; bit 4 widens count and the levelMap entries, and bit 8 widens partCount and
            // frameIds.
            sprites[spriteId].flags = Actor.readShort(tmp, rp);
            rp += 2;
            if((sprites[spriteId].flags & 4) == 0) {
                sprites[spriteId].count = Actor.readByte(tmp, rp);
                rp++;
            } else {
                sprites[spriteId].count = Actor.readShort(tmp, rp);
                rp += 2;
            }
            sprites[spriteId].ids = new byte[sprites[spriteId].count];
            sprites[spriteId].types = new byte[sprites[spriteId].count];
            sprites[spriteId].xs = new short[sprites[spriteId].count];
            sprites[spriteId].ys = new short[sprites[spriteId].count];
            // Bits 1 and 2 leave out the ids and types sections, so those arrays stay zero.
            for(int i = 0; i < sprites[spriteId].count; i++)
                if((sprites[spriteId].flags & 1) == 0) {
                    sprites[spriteId].ids[i] =
                        (byte) Actor.readByte(tmp, rp);
                    rp++;
                }
            for(int i = 0; i < sprites[spriteId].count; i++)
                if((sprites[spriteId].flags & 2) == 0) {
                    sprites[spriteId].types[i] =
                        (byte) Actor.readByte(tmp, rp);
                    rp++;
                }
            for(int i = 0; i < sprites[spriteId].count; i++)
                if((sprites[spriteId].flags & 256) == 0) {
                    // The (byte) cast keeps only the low 8 bits, so a stored 200 becomes -56:
                    // narrow coordinates are signed.
                    sprites[spriteId].xs[i] =
                        (byte) Actor.readByte(tmp, rp);
                    rp++;
                } else {
                    sprites[spriteId].xs[i] =
                        Actor.readShort(tmp, rp);
                    rp += 2;
                }
            for(int i = 0; i < sprites[spriteId].count; i++)
                if((sprites[spriteId].flags & 512) == 0) {
                    sprites[spriteId].ys[i] =
                        (byte) Actor.readByte(tmp, rp);
                    rp++;
                } else {
                    sprites[spriteId].ys[i] =
                        Actor.readShort(tmp, rp);
                    rp += 2;
                }
            if((sprites[spriteId].flags & 8) == 0) {
                sprites[spriteId].partCount = Actor.readByte(tmp, rp);
                rp++;
            } else {
                sprites[spriteId].partCount = Actor.readShort(tmp, rp);
                rp += 2;
            }
            // Bits 4096, 8192, 16384 and 32768 choose the wide array for kinds, tiles, part x and
            // part y; only the chosen array of each pair is allocated here.
            if((sprites[spriteId].flags & 4096) == 0)
                sprites[spriteId].kinds = new byte[sprites[spriteId].partCount];
            else
                sprites[spriteId].kindsWide = new short[sprites[spriteId].partCount];
            if((sprites[spriteId].flags & 8192) == 0)
                sprites[spriteId].tiles = new byte[sprites[spriteId].partCount];
            else
                sprites[spriteId].tilesWide = new short[sprites[spriteId].partCount];
            sprites[spriteId].widths =
                new short[sprites[spriteId].partCount];
            sprites[spriteId].heights =
                new short[sprites[spriteId].partCount];
            sprites[spriteId].partsPerGroup =
                new short[sprites[spriteId].partCount];
            sprites[spriteId].partIds =
                new short[sprites[spriteId].partCount][];
            sprites[spriteId].partFlags =
                new byte[sprites[spriteId].partCount][];
            if((sprites[spriteId].flags & 16384) == 0)
                sprites[spriteId].partXs =
                    new byte[sprites[spriteId].partCount][];
            else
                sprites[spriteId].partXsWide =
                    new short[sprites[spriteId].partCount][];
            if((sprites[spriteId].flags & 32768) == 0)
                sprites[spriteId].partYs =
                    new byte[sprites[spriteId].partCount][];
            else
                sprites[spriteId].partYsWide =
                    new short[sprites[spriteId].partCount][];
            // Widths and heights are stored only when bit 128 is set; without it they stay 0.
            if((sprites[spriteId].flags & 128) != 0) {
                for(int i = 0; i < sprites[spriteId].partCount; i++)
                    if((sprites[spriteId].flags & 1024) == 0) {
                        sprites[spriteId].widths[i] =
                            (byte) Actor.readByte(tmp, rp);
                        rp++;
                    } else {
                        sprites[spriteId].widths[i] =
                            Actor.readShort(tmp, rp);
                        rp += 2;
                    }
                for(int i = 0; i < sprites[spriteId].partCount; i++)
                    if((sprites[spriteId].flags & 2048) == 0) {
                        sprites[spriteId].heights[i] =
                            (byte) Actor.readByte(tmp, rp);
                        rp++;
                    } else {
                        sprites[spriteId].heights[i] =
                            Actor.readShort(tmp, rp);
                        rp += 2;
                    }
            }
            for(int i = 0; i < sprites[spriteId].partCount; i++) {
                if((sprites[spriteId].flags & 4096) == 0)
                    sprites[spriteId].kinds[i] = tmp[rp++];
                else {
                    sprites[spriteId].kindsWide[i] =
                        Actor.readShort(tmp, rp);
                    rp += 2;
                }
            }
            for(int i = 0; i < sprites[spriteId].partCount; i++) {
                if((sprites[spriteId].flags & 8192) == 0)
                    sprites[spriteId].tiles[i] = tmp[rp++];
                else {
                    sprites[spriteId].tilesWide[i] =
                        Actor.readShort(tmp, rp);
                    rp += 2;
                }
            }
            for(int i = 0; i < sprites[spriteId].partCount; i++) {
                // Each group's part count takes two bytes, and the group's per-part arrays are
                // sized from it.
                sprites[spriteId].partsPerGroup[i] =
                    (short) Actor.readInt(tmp, rp);
                rp += 2;
                sprites[spriteId].partIds[i] = new short[sprites[spriteId].partsPerGroup[i]];
                if((sprites[spriteId].flags & 16384) == 0)
                    sprites[spriteId].partXs[i] =
                        new byte[sprites[spriteId].partsPerGroup[i]];
                else
                    sprites[spriteId].partXsWide[i] =
                        new short[sprites[spriteId].partsPerGroup[i]];
                if((sprites[spriteId].flags & 32768) == 0)
                    sprites[spriteId].partYs[i] =
                        new byte[sprites[spriteId].partsPerGroup[i]];
                else
                    sprites[spriteId].partYsWide[i] =
                        new short[sprites[spriteId].partsPerGroup[i]];
                sprites[spriteId].partFlags[i] =
                    new byte[sprites[spriteId].partsPerGroup[i]];
            }
            // Bit 64 adds per-part flags here and per-frame flags further on.
            if((sprites[spriteId].flags & 64) != 0)
                for(int i = 0; i < sprites[spriteId].partCount; i++)
                    for(int j = 0; j < sprites[spriteId].partsPerGroup[i]; j++)
                        sprites[spriteId].partFlags[i][j] = tmp[rp++];
            for(int i = 0; i < sprites[spriteId].partCount; i++)
                for(int j = 0; j < sprites[spriteId].partsPerGroup[i]; j++) {
                    sprites[spriteId].partIds[i][j] =
                        Actor.readShort(tmp, rp);
                    rp += 2;
                }
            for(int i = 0; i < sprites[spriteId].partCount; i++)
                for(int j = 0; j < sprites[spriteId].partsPerGroup[i]; j++) {
                    if((sprites[spriteId].flags & 16384) == 0) {
                        sprites[spriteId].partXs[i][j] =
                            (byte) Actor.readByte(tmp, rp);
                        rp++;
                    } else {
                        sprites[spriteId].partXsWide[i][j] =
                            Actor.readShort(tmp, rp);
                        rp += 2;
                    }
                }
            for(int i = 0; i < sprites[spriteId].partCount; i++)
                for(int j = 0; j < sprites[spriteId].partsPerGroup[i]; j++) {
                    if((sprites[spriteId].flags & 32768) == 0) {
                        sprites[spriteId].partYs[i][j] =
                            (byte) Actor.readByte(tmp, rp);
                        rp++;
                    } else {
                        sprites[spriteId].partYsWide[i][j] =
                            Actor.readShort(tmp, rp);
                        rp += 2;
                    }
                }
            // groupCount is a single byte, and each group then gives a one-byte frame count.
            sprites[spriteId].groupCount = Actor.readByte(tmp, rp);
            rp++;
            sprites[spriteId].frameCounts = new short[sprites[spriteId].groupCount];
            sprites[spriteId].frameIds = new short[sprites[spriteId].groupCount][];
            sprites[spriteId].frameXs = new short[sprites[spriteId].groupCount][];
            sprites[spriteId].frameYs = new short[sprites[spriteId].groupCount][];
            sprites[spriteId].frameTiles = new short[sprites[spriteId].groupCount][];
            sprites[spriteId].frameFlags = new byte[sprites[spriteId].groupCount][];
            for(int i = 0; i < sprites[spriteId].groupCount; i++) {
                sprites[spriteId].frameCounts[i] = Actor.readByte(tmp, rp++);
                sprites[spriteId].frameXs[i] = new short[sprites[spriteId].frameCounts[i]];
                sprites[spriteId].frameYs[i] = new short[sprites[spriteId].frameCounts[i]];
                sprites[spriteId].frameTiles[i] = new short[sprites[spriteId].frameCounts[i]];
                sprites[spriteId].frameFlags[i] = new byte[sprites[spriteId].frameCounts[i]];
                sprites[spriteId].frameIds[i] = new short[sprites[spriteId].frameCounts[i]];
            }
            for(int i = 0; i < sprites[spriteId].groupCount; i++)
                for(int j = 0; j < sprites[spriteId].frameCounts[i]; j++) {
                    if((sprites[spriteId].flags & 8) == 0) {
                        sprites[spriteId].frameIds[i][j] =
                            Actor.readByte(tmp, rp);
                        rp++;
                    } else {
                        sprites[spriteId].frameIds[i][j] =
                            Actor.readShort(tmp, rp);
                        rp += 2;
                    }
                }
            for(int i = 0; i < sprites[spriteId].groupCount; i++)
                for(int j = 0; j < sprites[spriteId].frameCounts[i]; j++) {
                    sprites[spriteId].frameTiles[i][j] =
                        Actor.readByte(tmp, rp);
                    rp++;
                    // A stored tile of 255 becomes 0.
                    if(sprites[spriteId].frameTiles[i][j] == 255)
                        sprites[spriteId].frameTiles[i][j] = 0;
                }
            // Frame offsets exist only when bit 32 is set; their width follows bits 4096 and 8192,
            // and narrow ones are read as signed bytes.
            if((sprites[spriteId].flags & 32) != 0) {
                for(int i = 0; i < sprites[spriteId].groupCount; i++)
                    for(int j = 0; j < sprites[spriteId].frameCounts[i]; j++)
                        if((sprites[spriteId].flags & 4096) == 0) {
                            sprites[spriteId].frameXs[i][j] =
                                tmp[rp];
                            rp++;
                        } else {
                            sprites[spriteId].frameXs[i][j] =
                                Actor.readShort(tmp, rp);
                            rp += 2;
                        }
                for(int i = 0; i < sprites[spriteId].groupCount; i++)
                    for(int j = 0; j < sprites[spriteId].frameCounts[i]; j++)
                        if((sprites[spriteId].flags & 8192) == 0) {
                            sprites[spriteId].frameYs[i][j] =
                                tmp[rp];
                            rp++;
                        } else {
                            sprites[spriteId].frameYs[i][j] =
                                Actor.readShort(tmp, rp);
                            rp += 2;
                        }
            }
            if((sprites[spriteId].flags & 64) != 0)
                for(int i = 0; i < sprites[spriteId].groupCount; i++)
                    for(int j = 0; j < sprites[spriteId].frameCounts[i]; j++)
                        if((sprites[spriteId].flags & 64) != 0)
                            sprites[spriteId].frameFlags[i][j] = tmp[rp++];
            // Row 0 of levelMap is the identity mapping; rows 1 to maxLevel are read from the
            // record, one entry per item in count.
            sprites[spriteId].maxLevel = (short) tmp[rp];
            rp++;
            sprites[spriteId].levelMap = new short[sprites[spriteId].maxLevel + 1][sprites[spriteId].count];
            for(int i = 0; i < sprites[spriteId].count; i++)
                sprites[spriteId].levelMap[0][i] = (short) i;
            for(int i = 1; i <= sprites[spriteId].maxLevel; i++)
                for(int j = 0; j < sprites[spriteId].count; j++) {
                    if((sprites[spriteId].flags & 4) == 0) {
                        sprites[spriteId].levelMap[i][j] = Actor.readByte(tmp, rp);
                        rp++;
                    } else {
                        sprites[spriteId].levelMap[i][j] = Actor.readShort(tmp, rp);
                        rp += 2;
                    }
                }
        }
        if((flags & 16) != 0)
            ResourceStore.close();
    }

    /**
     * Loads frame images for slot spriteId from the image store, whose record numbers match the sprite
     * store's; it does nothing for a slot with no definition or with images already loaded, and
     * flag bits 1 and 16 open and close the store as in loadSprite.
     */
    private static void loadSpriteImages(int spriteId, int flags) {
        if((flags & 1) != 0)
            ResourceStore.open("res_images", Hud.imageListener);
        if(sprites[spriteId] != null && sprites[spriteId].frame == null) {
            byte tmp[] = ResourceStore.readRecord(spriteId);
            sprites[spriteId].frame = null;
            sprites[spriteId].frame = new FrameSet();
            sprites[spriteId].frame.load(
                tmp,
                0,
                false,
                false);
        }
        if((flags & 16) != 0)
            ResourceStore.close();
    }
}
