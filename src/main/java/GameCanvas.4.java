/*
 * Loads a level in small steps and parses sprite definitions and images from record stores into
 * shared static fields. runLoadStep is called again and again with cameraX as its step counter.
 * Each call does one step, ticks the timer and moves the counter on, so a long load is spread over
 * many calls. The level steps read the map header and tile grid, build tile images from the
 * stage's image file and size the drawing buffers. Later steps load what each slot marked in
 * keyPressed needs, first its definition (loadSprite) and then its frame images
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
    private static boolean[] keyPressed;
    /**
     * Upper bound on the slots loaded by one call of runLoadStep's default branch.
     */
    private static int flagDivisor;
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
    private static int[] rowOffsets;
    private static int[] columnOffsets;
    private static int[] cellFlags;
    private static int[] levelIds;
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
    private static int cameraX;
    private static short[] activeFrames;
    /**
     * Index where the sprite scan resumes on the next call of runLoadStep.
     */
    private static int cameraY;
    /**
     * Level number during loading: it picks the record pair starting at (animPhase - 1) * 2, and
     * the values 2 and 5 also ask for the side buffer.
     */
    static int animPhase;
    /**
     * Picks which chunk of the stage's tile file is used; it comes from the fifth header value, or
     * is 0 when there is none.
     */
    private static int jumpTicks;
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
    private static boolean bufferReady;
    private static int layerCount;
    /**
     * One tile index per map cell, stored row by row with cursorTimer cells per row.
     */
    private static byte[] dataA;
    /**
     * One 2-bit value per map cell, unpacked from the bytes that follow the grid.
     */
    private static byte[] dataB;
    /**
     * Map width in tiles from the level header; step 4 widens it to layerCount times that.
     */
    private static short cursorTimer;
    /**
     * Map height in tiles from the level header.
     */
    private static short cursorSpeed;
    /**
     * Scroll buffer, viewWidth + 16 pixels wide and hitFlash pixels high.
     */
    private static Image backBuffer;
    private static Graphics backGraphics;
    /**
     * Indexed by the tile numbers stored in dataA; entries stay null for tiles the map never uses.
     */
    private static Image[] tileImages;
    private static int currentStage;
    static int bossX;
    static int bossY;
    /**
     * Scaled by 1024, like bossY.
     */
    private static int maxScrollY;
    /**
     * Tile columns drawn at once, capped at the map width; itemX is the same count in pixels.
     */
    private static int enemyY;
    private static int itemX;
    /**
     * Tile rows that cover viewHeight, capped at the map height; hitFlash is the same count in
     * pixels and sets the back buffer height.
     */
    private static int itemY;
    private static int hitFlash;

    /**
     * Each later test overrides the earlier result, so the small-screen case wins: with
     * screenHeight 180 and menuCount 2 the result is 8, whatever sprite 58 or levelIds hold.
     */
    private static int getStatusX() {
        int x = sprites[58].getAnchor(1, 0) - 8;
        if(levelIds[0] != 0)
            x = mainY + 4;
        if(screenHeight < 200 && menuCount > 0)
            x = 8;
        return x;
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
     * Each call runs only the step chosen by cameraX, then ticks the timer and increments cameraX,
     * so the caller must keep calling until step 36 has run; timeMs is used only by step 36.
     */
    private static void runLoadStep(long timeMs) {
        switch(cameraX) {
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
                // Level records come in pairs: animPhase 3 reads record 4 here and record 5 in
                // step 4.
                loadState();
                currentLevel = animPhase;
                controlSound(0);
                ResourceStore.open("levels", Hud.levelListener);
                byte[] tmp = ResourceStore.readRecord((animPhase - 1) << 1);
                // Level header: a counted list of values, then the map size in tiles.
                int offs = 0;
                // The code reads at least four values from this list, and a fifth, when present,
                // sets jumpTicks.
                short cc = Actor.readByte(tmp, 0);
                offs++;
                int[] arr = new int[cc];
                for(int i = 0; i < cc; i++) {
                    arr[i] = Actor.readByte(tmp, offs);
                    offs++;
                }
                // One byte after the value list is skipped.
                offs++;
                currentStage = arr[0];
                bossX = arr[1];
                // Shifting by 10 scales a value by 1024, the same scale that mapWidth and
                // mapHeight use.
                bossY = arr[2] << 10;
                maxScrollY = arr[3] << 10;
                jumpTicks = 0;
                if(cc > 4) {
                    jumpTicks = arr[4];
                }
                cursorTimer = Actor.readByte(tmp, offs);
                offs++;
                cursorSpeed = Actor.readByte(tmp, offs);
                offs++;
                // Tiles are 8 pixels wide: a 30-tile map gives 240 pixels, capped at the screen
                // width.
                viewWidth = cursorTimer << 3;
                if(viewWidth > screenWidth)
                    viewWidth = screenWidth;
                // Shift binds more loosely than minus, so this halves the leftover width: a
                // 240-pixel screen and a 160-pixel view leave 40 pixels on each side.
                areaWidth = screenWidth - viewWidth >> 1;
                viewHeight = cursorSpeed << 3;
                Hud.init();
                Hud.show(2);
                // h comes from sprite 45, so that slot must already be loaded; twice h plus the
                // HUD padding is kept free of the view.
                int h = sprites[45].getAnchor(3, 1);
                int c = Hud.hudPadding + 2;
                int sh = screenHeight - (h << 1) - c;
                if(viewHeight > sh)
                    viewHeight = sh;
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
                mapHeight = cursorSpeed << 3 << 10;
                // (viewWidth + 7) / 8 rounds up to whole tiles, and one more column allows for
                // part-scrolled tiles: a 160-pixel view gives 21 columns unless the map is
                // narrower.
                if((enemyY = (((viewWidth + 8) - 1) / 8) + 1) > cursorTimer)
                    enemyY = cursorTimer;
                itemX = enemyY << 3;
                // A 196-pixel view needs 24 full rows plus one partial row, so itemY becomes 25
                // before the cap at the map height.
                itemY = viewHeight / 8;
                if(viewHeight % 8 != 0)
                    itemY++;
                if(itemY > cursorSpeed)
                    itemY = cursorSpeed;
                hitFlash = itemY << 3;
                // Two more header bytes are skipped before the tile grid.
                offs++;
                offs++;
                int l;
                // The grid holds one byte per cell, width times height bytes.
                dataA = new byte[l = cursorTimer * cursorSpeed];
                System.arraycopy(
                    tmp,
                    offs,
                    dataA,
                    0,
                    l);
                int s;
                // The 2-bit values are read only when more than one byte follows the grid;
                // otherwise dataB is not assigned here.
                if((s = offs + l) < tmp.length - 1) {
                    // Four 2-bit values are packed into each byte.
                    dataB = new byte[l];
                    // groups rounds up: 10 cells take 3 bytes.
                    int groups = l / 4;
                    if(l % 4 != 0)
                        groups++;
                    // Zero bytes are skipped because a new array already holds zeros; pairs are
                    // taken from the high bits down, so 0b10011100 gives 2, 1, 3, 0.
                    for(int i = 0; i < groups; i++)
                        if(tmp[s + i] != 0)
                            for(int j = 0; j < 4; j++)
                                if(i * 4 + j < l)
                                    dataB[i * 4 + j] = (byte)((tmp[s + i] >> 6 - (j << 1)) & 3);
                }
                break;
            }

            case 4:
                // Only the first byte of the second record is used, as the layer count, and the
                // record is released straight after.
                levelData = ResourceStore.readRecord(1 + ((animPhase - 1) << 1));
                ResourceStore.close();
                layerCount = Actor.readByte(levelData, 0);
                // Map width in the 1024 scale, multiplied by layerCount.
                mapWidth = layerCount * cursorTimer << 3 << 10;
                levelData = null;
                System.gc();
                // Repeat the map rows once per layer.
                if(layerCount > 1) {
                    int size;
                    byte[] tmpC = new byte[(size = cursorTimer * cursorSpeed) * layerCount];
                    short vs = (short) (layerCount * cursorTimer);
                    for(int i = 0; i < cursorSpeed; i++)
                        for(int j = 0; j < layerCount; j++)
                            System.arraycopy(
                                dataA,
                                i * cursorTimer,
                                tmpC,
                                (i * vs) + (j * cursorTimer),
                                cursorTimer);
                    // Multi-layer maps drop the 2-bit values, and cursorTimer becomes the widened
                    // row length that every later step uses.
                    dataA = null;
                    dataB = null;
                    dataA = tmpC;
                    cursorTimer = vs;
                    System.gc();
                }
                break;

            case 5:
            {
                int level = jumpTicks;
                int stage = currentStage;
                // Any exception in this block ends the step quietly, leaving tileImages with
                // whatever entries were built so far; the load sequence still moves on.
                try {
                    // Stage files are numbered from 1: currentStage 0 opens t1.img.
                    InputStream inStream = openResource("t" + (stage + 1) + ".img");
                    // The low 7 bits give the chunk count, and an index past the end falls back to
                    // the last chunk.
                    int l = inStream.read() & 127;
                    if(level >= l)
                        level = l - 1;
                    // Sizes are 16-bit little-endian: bytes 0x10 and 0x02 give 528.
                    short size = (short)((inStream.read() & 255) + ((inStream.read() & 255) << 8));
                    byte[] c = new byte[size];
                    // The chosen chunk goes after a 33-byte slot that the shared header fills
                    // below, so levelRawData holds the header followed by that chunk.
                    byte[] levelRawData = new byte[size + 33];
                    byte[] end = new byte[12];
                    // Every chunk is read to move the stream past it, but only the chosen one is
                    // kept.
                    for(int i = 0; i < l; i++) {
                        inStream.read(c);
                        if(i == level)
                            System.arraycopy(c, 0, levelRawData, 33, size);
                    }
                    byte[] header = new byte[33];
                    inStream.read(header);
                    inStream.read(end);
                    System.arraycopy(header, 0, levelRawData, 0, 33);
                    int spriteListLen = inStream.read() & 255;
                    // A count byte of 0 means 256 tiles.
                    if(spriteListLen == 0)
                        spriteListLen = 256;
                    boolean[] imgU = new boolean[spriteListLen];
                    tileImages = new Image[spriteListLen];
                    // Marks each tile index the map uses so that only those images are built;
                    // every index in dataA must be below spriteListLen.
                    for(int i = 0; i < dataA.length; i++)
                        imgU[dataA[i] & 255] = true;
                    // Each used tile image is built from the shared header, its own data and the shared trailer.
                    for(int i = 0; i < spriteListLen; i++) {
                        short size2 = (short)((inStream.read() & 255) + ((inStream.read() & 255) << 8));
                        byte[] buf = new byte[size2];
                        inStream.read(buf);
                        // Unused tiles are still read, which keeps the stream lined up with the
                        // next entry.
                        if(imgU[i]) {
                            byte[] dat = new byte[levelRawData.length + buf.length + end.length];
                            System.arraycopy(
                                levelRawData, 0,
                                dat, 0,
                                levelRawData.length);
                            System.arraycopy(
                                buf, 0,
                                dat, levelRawData.length,
                                size2);
                            System.arraycopy(
                                end, 0,
                                dat, levelRawData.length + size2,
                                end.length);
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
                // The side buffer is needed only when the view leaves margins and animPhase is 2
                // or 5; it is made again when the margin width has changed.
                if(areaWidth != 0) {
                    int passNum;
                    if((passNum = animPhase) == 2 || passNum == 5) {
                        if(buffer == null) {
                            buffer = Image.createImage(areaWidth, viewHeight);
                            bufferGraphics = buffer.getGraphics();
                        } else {
                            if(buffer.getWidth() != areaWidth) {
                                buffer = Image.createImage(areaWidth, viewHeight);
                                bufferGraphics = buffer.getGraphics();
                            }
                        }
                        bufferReady = true;
                    }
                }
                // The back buffer is made once and then kept at its first size for later levels.
                if(backBuffer == null) {
                    backBuffer = Image.createImage(total, hitFlash);
                    backGraphics = backBuffer.getGraphics();
                }
                bufferReady = true;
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
                cameraY = 0;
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
                // fc counts the loads in this call; after flagDivisor loads the step ends, and the
                // next call resumes from cameraY.
                int fc = 0;
                if(cameraX < 20) {
                    int i;
                    for(i = cameraY; i < 60 && fc < flagDivisor; i++) {
                        // At slot 1 the sprite for the selected item, or for item 0 when there is
                        // only one item, is loaded ahead of the scan and does not count toward fc.
                        if(i == 1) {
                            if(Hud.itemIds.length <= 1) {
                                if(sprites[rowOffsets[0]] == null)
                                    loadSprite(rowOffsets[0], 0);
                            } else if(sprites[rowOffsets[selectedIndex]] == null)
                                loadSprite(rowOffsets[selectedIndex], 0);
                        }
                        if(keyPressed[i] && sprites[i] == null) {
                            loadSprite(i, 0);
                            fc++;
                            // cameraY is left at the last slot loaded; the next call passes over
                            // it because that slot is no longer null.
                            cameraY = i;
                        }
                    }
                    // After slot 59 the counter is set to 20, which the trailing increment makes
                    // 21, and the image store replaces the sprite store.
                    if(i >= 60) {
                        cameraX = 20;
                        cameraY = 0;
                        ResourceStore.close();
                        System.gc();
                        ResourceStore.open("res_images", Hud.imageListener);
                    }
                    break;
                }
                int i;
                // Image phase: the same bounded scan, but each needed slot must already have a
                // definition, since its frame field is read directly.
                for(i = cameraY; i < 60 && fc < flagDivisor; i++) {
                    // At slot 1 the selected item's images are also loaded ahead of the scan, from
                    // its columnOffsets entry.
                    if(i == 1 && sprites[rowOffsets[selectedIndex]].frame == null) {
                        if(Hud.itemIds.length <= 1)
                            loadSpriteImages(columnOffsets[0], 0);
                        else
                            loadSpriteImages(columnOffsets[selectedIndex], 0);
                    }
                    if(keyPressed[i] && sprites[i].frame == null) {
                        loadSpriteImages(i, 0);
                        fc++;
                        cameraY = i;
                    }
                }
                // Finishing sets 33, which the trailing increment turns into 34, so the next call
                // runs step 34.
                if(i >= 60) {
                    cameraX = 33;
                    cameraY = 0;
                }
                break;
            }
        }
        // Runs after every step, including those that reset cameraX.
        updateTimer();
        cameraX++;
    }

    /**
     * Parses record w of the open sprite store, reading its sections strictly in stored order;
     * flag bit 1 opens the store first, bit 16 closes it afterwards, and a slot that is already
     * loaded is left unchanged.
     */
    private static void loadSprite(int w, int flags) {
        if((flags & 1) != 0)
            ResourceStore.open("res_sprites", Hud.spriteListener);
        if(sprites[w] == null) {
            byte[] tmp = ResourceStore.readRecord(w);
            sprites[w] = new Sprite();
            int rp = 0;
            sprites[w].reset();
            // The header flags choose, per section, bytes or shorts and whether optional sections
            // exist; bit 4 widens count and the levelMap entries, and bit 8 widens partCount and
            // frameIds.
            sprites[w].flags = Actor.readShort(tmp, rp);
            rp += 2;
            if((sprites[w].flags & 4) == 0) {
                sprites[w].count = Actor.readByte(tmp, rp);
                rp++;
            } else {
                sprites[w].count = Actor.readShort(tmp, rp);
                rp += 2;
            }
            sprites[w].ids = new byte[sprites[w].count];
            sprites[w].types = new byte[sprites[w].count];
            sprites[w].xs = new short[sprites[w].count];
            sprites[w].ys = new short[sprites[w].count];
            // Bits 1 and 2 leave out the ids and types sections, so those arrays stay zero.
            for(int i = 0; i < sprites[w].count; i++)
                if((sprites[w].flags & 1) == 0) {
                    sprites[w].ids[i] =
                        (byte) Actor.readByte(tmp, rp);
                    rp++;
                }
            for(int i = 0; i < sprites[w].count; i++)
                if((sprites[w].flags & 2) == 0) {
                    sprites[w].types[i] =
                        (byte) Actor.readByte(tmp, rp);
                    rp++;
                }
            for(int i = 0; i < sprites[w].count; i++)
                if((sprites[w].flags & 256) == 0) {
                    // The (byte) cast keeps only the low 8 bits, so a stored 200 becomes -56:
                    // narrow coordinates are signed.
                    sprites[w].xs[i] =
                        (byte) Actor.readByte(tmp, rp);
                    rp++;
                } else {
                    sprites[w].xs[i] =
                        Actor.readShort(tmp, rp);
                    rp += 2;
                }
            for(int i = 0; i < sprites[w].count; i++)
                if((sprites[w].flags & 512) == 0) {
                    sprites[w].ys[i] =
                        (byte) Actor.readByte(tmp, rp);
                    rp++;
                } else {
                    sprites[w].ys[i] =
                        Actor.readShort(tmp, rp);
                    rp += 2;
                }
            if((sprites[w].flags & 8) == 0) {
                sprites[w].partCount = Actor.readByte(tmp, rp);
                rp++;
            } else {
                sprites[w].partCount = Actor.readShort(tmp, rp);
                rp += 2;
            }
            // Bits 4096, 8192, 16384 and 32768 choose the wide array for kinds, tiles, part x and
            // part y; only the chosen array of each pair is allocated here.
            if((sprites[w].flags & 4096) == 0)
                sprites[w].kinds = new byte[sprites[w].partCount];
            else
                sprites[w].kindsWide = new short[sprites[w].partCount];
            if((sprites[w].flags & 8192) == 0)
                sprites[w].tiles = new byte[sprites[w].partCount];
            else
                sprites[w].tilesWide = new short[sprites[w].partCount];
            sprites[w].widths =
                new short[sprites[w].partCount];
            sprites[w].heights =
                new short[sprites[w].partCount];
            sprites[w].partsPerGroup =
                new short[sprites[w].partCount];
            sprites[w].partIds =
                new short[sprites[w].partCount][];
            sprites[w].partFlags =
                new byte[sprites[w].partCount][];
            if((sprites[w].flags & 16384) == 0)
                sprites[w].partXs =
                    new byte[sprites[w].partCount][];
            else
                sprites[w].partXsWide =
                    new short[sprites[w].partCount][];
            if((sprites[w].flags & 32768) == 0)
                sprites[w].partYs =
                    new byte[sprites[w].partCount][];
            else
                sprites[w].partYsWide =
                    new short[sprites[w].partCount][];
            // Widths and heights are stored only when bit 128 is set; without it they stay 0.
            if((sprites[w].flags & 128) != 0) {
                for(int i = 0; i < sprites[w].partCount; i++)
                    if((sprites[w].flags & 1024) == 0) {
                        sprites[w].widths[i] =
                            (byte) Actor.readByte(tmp, rp);
                        rp++;
                    } else {
                        sprites[w].widths[i] =
                            Actor.readShort(tmp, rp);
                        rp += 2;
                    }
                for(int i = 0; i < sprites[w].partCount; i++)
                    if((sprites[w].flags & 2048) == 0) {
                        sprites[w].heights[i] =
                            (byte) Actor.readByte(tmp, rp);
                        rp++;
                    } else {
                        sprites[w].heights[i] =
                            Actor.readShort(tmp, rp);
                        rp += 2;
                    }
            }
            for(int i = 0; i < sprites[w].partCount; i++) {
                if((sprites[w].flags & 4096) == 0)
                    sprites[w].kinds[i] = tmp[rp++];
                else {
                    sprites[w].kindsWide[i] =
                        Actor.readShort(tmp, rp);
                    rp += 2;
                }
            }
            for(int i = 0; i < sprites[w].partCount; i++) {
                if((sprites[w].flags & 8192) == 0)
                    sprites[w].tiles[i] = tmp[rp++];
                else {
                    sprites[w].tilesWide[i] =
                        Actor.readShort(tmp, rp);
                    rp += 2;
                }
            }
            for(int i = 0; i < sprites[w].partCount; i++) {
                // Each group's part count takes two bytes, and the group's per-part arrays are
                // sized from it.
                sprites[w].partsPerGroup[i] =
                    (short) Actor.readInt(tmp, rp);
                rp += 2;
                sprites[w].partIds[i] = new short[sprites[w].partsPerGroup[i]];
                if((sprites[w].flags & 16384) == 0)
                    sprites[w].partXs[i] =
                        new byte[sprites[w].partsPerGroup[i]];
                else
                    sprites[w].partXsWide[i] =
                        new short[sprites[w].partsPerGroup[i]];
                if((sprites[w].flags & 32768) == 0)
                    sprites[w].partYs[i] =
                        new byte[sprites[w].partsPerGroup[i]];
                else
                    sprites[w].partYsWide[i] =
                        new short[sprites[w].partsPerGroup[i]];
                sprites[w].partFlags[i] =
                    new byte[sprites[w].partsPerGroup[i]];
            }
            // Bit 64 adds per-part flags here and per-frame flags further on.
            if((sprites[w].flags & 64) != 0)
                for(int i = 0; i < sprites[w].partCount; i++)
                    for(int j = 0; j < sprites[w].partsPerGroup[i]; j++)
                        sprites[w].partFlags[i][j] = tmp[rp++];
            for(int i = 0; i < sprites[w].partCount; i++)
                for(int j = 0; j < sprites[w].partsPerGroup[i]; j++) {
                    sprites[w].partIds[i][j] =
                        Actor.readShort(tmp, rp);
                    rp += 2;
                }
            for(int i = 0; i < sprites[w].partCount; i++)
                for(int j = 0; j < sprites[w].partsPerGroup[i]; j++) {
                    if((sprites[w].flags & 16384) == 0) {
                        sprites[w].partXs[i][j] =
                            (byte) Actor.readByte(tmp, rp);
                        rp++;
                    } else {
                        sprites[w].partXsWide[i][j] =
                            Actor.readShort(tmp, rp);
                        rp += 2;
                    }
                }
            for(int i = 0; i < sprites[w].partCount; i++)
                for(int j = 0; j < sprites[w].partsPerGroup[i]; j++) {
                    if((sprites[w].flags & 32768) == 0) {
                        sprites[w].partYs[i][j] =
                            (byte) Actor.readByte(tmp, rp);
                        rp++;
                    } else {
                        sprites[w].partYsWide[i][j] =
                            Actor.readShort(tmp, rp);
                        rp += 2;
                    }
                }
            // groupCount is a single byte, and each group then gives a one-byte frame count.
            sprites[w].groupCount = Actor.readByte(tmp, rp);
            rp++;
            sprites[w].frameCounts = new short[sprites[w].groupCount];
            sprites[w].frameIds = new short[sprites[w].groupCount][];
            sprites[w].frameXs = new short[sprites[w].groupCount][];
            sprites[w].frameYs = new short[sprites[w].groupCount][];
            sprites[w].frameTiles = new short[sprites[w].groupCount][];
            sprites[w].frameFlags = new byte[sprites[w].groupCount][];
            for(int i = 0; i < sprites[w].groupCount; i++) {
                sprites[w].frameCounts[i] = Actor.readByte(tmp, rp++);
                sprites[w].frameXs[i] = new short[sprites[w].frameCounts[i]];
                sprites[w].frameYs[i] = new short[sprites[w].frameCounts[i]];
                sprites[w].frameTiles[i] = new short[sprites[w].frameCounts[i]];
                sprites[w].frameFlags[i] = new byte[sprites[w].frameCounts[i]];
                sprites[w].frameIds[i] = new short[sprites[w].frameCounts[i]];
            }
            for(int i = 0; i < sprites[w].groupCount; i++)
                for(int j = 0; j < sprites[w].frameCounts[i]; j++) {
                    if((sprites[w].flags & 8) == 0) {
                        sprites[w].frameIds[i][j] =
                            Actor.readByte(tmp, rp);
                        rp++;
                    } else {
                        sprites[w].frameIds[i][j] =
                            Actor.readShort(tmp, rp);
                        rp += 2;
                    }
                }
            for(int i = 0; i < sprites[w].groupCount; i++)
                for(int j = 0; j < sprites[w].frameCounts[i]; j++) {
                    sprites[w].frameTiles[i][j] =
                        Actor.readByte(tmp, rp);
                    rp++;
                    // A stored tile of 255 becomes 0.
                    if(sprites[w].frameTiles[i][j] == 255)
                        sprites[w].frameTiles[i][j] = 0;
                }
            // Frame offsets exist only when bit 32 is set; their width follows bits 4096 and 8192,
            // and narrow ones are read as signed bytes.
            if((sprites[w].flags & 32) != 0) {
                for(int i = 0; i < sprites[w].groupCount; i++)
                    for(int j = 0; j < sprites[w].frameCounts[i]; j++)
                        if((sprites[w].flags & 4096) == 0) {
                            sprites[w].frameXs[i][j] =
                                (short) tmp[rp];
                            rp++;
                        } else {
                            sprites[w].frameXs[i][j] =
                                Actor.readShort(tmp, rp);
                            rp += 2;
                        }
                for(int i = 0; i < sprites[w].groupCount; i++)
                    for(int j = 0; j < sprites[w].frameCounts[i]; j++)
                        if((sprites[w].flags & 8192) == 0) {
                            sprites[w].frameYs[i][j] =
                                (short) tmp[rp];
                            rp++;
                        } else {
                            sprites[w].frameYs[i][j] =
                                Actor.readShort(tmp, rp);
                            rp += 2;
                        }
            }
            if((sprites[w].flags & 64) != 0)
                for(int i = 0; i < sprites[w].groupCount; i++)
                    for(int j = 0; j < sprites[w].frameCounts[i]; j++)
                        if((sprites[w].flags & 64) != 0)
                            sprites[w].frameFlags[i][j] = tmp[rp++];
            // Row 0 of levelMap is the identity mapping; rows 1 to maxLevel are read from the
            // record, one entry per item in count.
            sprites[w].maxLevel = (short) tmp[rp];
            rp++;
            sprites[w].levelMap = new short[sprites[w].maxLevel + 1][sprites[w].count];
            for(int i = 0; i < sprites[w].count; i++)
                sprites[w].levelMap[0][i] = (short) i;
            for(int i = 1; i <= sprites[w].maxLevel; i++)
                for(int j = 0; j < sprites[w].count; j++) {
                    if((sprites[w].flags & 4) == 0) {
                        sprites[w].levelMap[i][j] = Actor.readByte(tmp, rp);
                        rp++;
                    } else {
                        sprites[w].levelMap[i][j] = Actor.readShort(tmp, rp);
                        rp += 2;
                    }
                }
        }
        if((flags & 16) != 0)
            ResourceStore.close();
    }

    /**
     * Loads frame images for slot w from the image store, whose record numbers match the sprite
     * store's; it does nothing for a slot with no definition or with images already loaded, and
     * flag bits 1 and 16 open and close the store as in loadSprite.
     */
    private static void loadSpriteImages(int w, int flags) {
        if((flags & 1) != 0)
            ResourceStore.open("res_images", Hud.imageListener);
        if(sprites[w] != null && sprites[w].frame == null) {
            byte tmp[] = ResourceStore.readRecord(w);
            sprites[w].frame = null;
            sprites[w].frame = new FrameSet();
            sprites[w].frame.load(
                tmp,
                0,
                false,
                false);
        }
        if((flags & 16) != 0)
            ResourceStore.close();
    }
}
