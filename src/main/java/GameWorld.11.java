/*
 * Loads a level in small steps and sizes menu and text layouts for a 128 by 149 pixel screen area.
 * loadStep runs one stage of the level load per call, keyed by loadStage. The stages free old
 * sprites, parse the tile map from the "levels" pack, widen repeated maps, build tile images,
 * allocate off-screen buffers, read sprite records and then sprite images in batches, and finally
 * start the level. Sprite reads rely on the pack opened by openResourcePack and positioned by
 * seekResource, so the open, seek and read calls must happen in that order. drawLoading shows
 * progress measured by loadStage, and layoutMenu and resetTextScroll work out how many rows fit on
 * screen.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameWorld extends Canvas implements Runnable, PlayerListener {
    /**
     * Index tables passed with their pack names to openResourcePack; the levels, sprites and
     * images packs each have one.
     */
    private static int[] startPackIndex = {0, 3};
    private static int[] levelPackIndex = {0, 38, 44};
    private static int[] spritePackIndex = {0, 11, 44, 61};
    private static int[] imagePackIndex = {0, 1, 2, 6, 11, 19, 22, 25, 32, 39, 42, 44, 45, 54, 55, 56, 57, 59, 60, 61};
    private static String titleText;
    private static String subtitleText;
    private static int[] pendingValues;
    private static int[] storedValues;
    private static int stateCounter;
    private static String messageText;
    private static String statusText;
    private static char[] charBuffer;
    private static byte languageIndex;
    private static byte soundMode;
    public static int fontHeight;
    private static byte[] dataBuffer;
    private static byte[] packBuffer;
    private static byte[] saveBuffer;
    private static byte[] tileFlags;
    private static byte[] scratchBuffer;
    private static ImageStrip font;
    private static int letterSpacing;
    private static short[][] textLines;
    private static short[] currentText;
    private static int[] playableCharacters;
    private static int[] enemyTypes;
    private static int[] itemTypes;
    private static boolean paused;
    private static int[] keyStates;
    private static int[] keyCodes;
    private static int[] keyTimes;
    private static byte gameState;
    private static long frameStart;
    private static long lastFrame;
    public static int frameCounter;
    private static boolean running;
    private static String statusMessage;
    private static boolean soundOn;
    private static Splatterhouse midlet;
    private static boolean shown;
    private static boolean needsRepaint;
    public static long startTime;
    public static int menuType;
    static Sprite[] sprites;
    /**
     * Indexed by sprite id below 61; the batch stages load data and images only for ids marked
     * true here.
     */
    private static boolean[] spriteNeeded;
    /**
     * Upper limit on how many needed sprites one batch stage loads, so that a single call to
     * loadStep stays short.
     */
    private static int spritesPerStep;
    public static int currentLevel;
    public static int viewWidth;
    public static int viewHeight;
    public static int viewLeft;
    public static int viewTop;
    private static int barTop;
    private static int barOffset;
    private static int menuTop;
    private static int selectedCharacter;
    private static String loadingText;
    public static int scrollX;
    public static int scrollY;
    public static int scrollSpeed;
    private static int[] characterSprites;
    private static int[] characterImageSprites;
    private static int[] menuItems;
    private static int[] menuIds;
    private static int textScroll;
    private static int textLinesVisible;
    private static int menuItemCount;
    private static int menuCursor;
    private static int menuIndex;
    private static int menuVisibleItems;
    private static int menuMaxItems;
    private static int dotCount;
    private static boolean showLoadingText;
    /**
     * Current stage of loadStep; each call runs the case for this value and then increments it,
     * and the sprite stages also jump it forward.
     */
    private static int loadStage;
    private static short[] loadingTitle;
    /**
     * Id where the next sprite batch resumes scanning; it is reset to 0 whenever a pack is opened
     * for a new pass.
     */
    private static int loadIndex;
    static int level;
    private static int tileSetVariant;
    static int worldWidth;
    private static int worldHeight;
    private static byte[] layerData;
    private static Image sideImage;
    private static Graphics sideGraphics;
    private static boolean redrawBackground;
    /**
     * Number of times each map row is laid side by side; read from the second level entry in stage
     * 4.
     */
    private static int mapRepeat;
    private static byte[] tileMap;
    /**
     * One 2-bit value per tile cell, unpacked in stage 3; left null when the level entry carries
     * no attribute bytes.
     */
    private static byte[] tileAttributes;
    private static short mapColumns;
    private static short mapRows;
    private static Image bufferImage;
    private static Graphics bufferGraphics;
    private static Image[] tileImages;
    private static int tileSetIndex;
    static int levelTheme;
    /**
     * Start position in world units, which are pixels shifted left by 10, so one pixel equals 1024
     * units.
     */
    static int startX;
    private static int startY;
    /**
     * Tile columns the scroll buffer holds: the columns covering the view plus one for a partly
     * scrolled tile, capped at the map width.
     */
    private static int visibleColumns;
    private static int bufferWidth;
    private static int visibleRows;
    private static int bufferHeight;

    /**
     * Runs the stage given by loadStage, then always calls refreshScreen and increments loadStage,
     * so repeated calls walk the stages in order. Stages 9 to 19 read sprite data in batches,
     * later stages read sprite images, and setting loadStage inside a case skips ahead because the
     * increment still follows: 20 becomes 21 and 33 becomes 34.
     */
    private static void loadStep(long time) {
        switch (loadStage) {
            case 0:
                setupScreen(2);
                break;
            case 1:
                resetLevel(false);
                break;
            case 2:
                // Old sprites are dropped before the new level's data is parsed, and the gc call
                // then reclaims that memory before the large map arrays are allocated.
                unloadSprites();
                clearLevelData();
                System.gc();
                break;
            case 3:
                {
                    // Enemies, items and effects from the previous level are cleared before the
                    // new level is parsed.
                    clearEnemies();
                    clearItems();
                    clearEffects();
                    currentLevel = level;
                    setupScreen(0);
                    openResourcePack("levels", levelPackIndex);
                    // The shift binds more loosely than the subtraction, so this is (level - 1) *
                    // 2: each level has a map entry at an even index and a second entry just after
                    // it (level 3 uses entries 4 and 5).
                    byte[] data = loadEntry(0 + (level - 1 << 1));
                    int pos = 0;
                    // Layout: a parameter count, that many parameters, one skipped value, the
                    // column and row counts, two more skipped values, then one byte per tile; pos
                    // moves forward by one for each value read.
                    short paramCount = readShortAt(data, 0);
                    pos++;
                    int[] params = new int[paramCount];
                    for (int p = 0; p < paramCount; p++) {
                        params[p] = readShortAt(data, pos);
                        pos++;
                    }
                    pos++;
                    // Parameters 0 to 3 are always read, so a level entry with fewer than four
                    // parameters would fail here; only a fifth parameter is optional.
                    tileSetIndex = params[0];
                    levelTheme = params[1];
                    startX = params[2] << 10;
                    startY = params[3] << 10;
                    tileSetVariant = 0;
                    if (paramCount > 4) {
                        tileSetVariant = params[4];
                    }
                    mapColumns = readShortAt(data, pos);
                    pos++;
                    mapRows = readShortAt(data, pos);
                    pos++;
                    // Tiles are 8 pixels wide, and the view is capped at the 128 pixel screen
                    // width and centred inside it. For example, 12 columns give 96 pixels and
                    // viewLeft = (128 - 96) >> 1 = 16, while 20 columns are capped at 128 with
                    // viewLeft 0.
                    if ((viewWidth = mapColumns << 3) > 128) {
                        viewWidth = 128;
                    }
                    viewLeft = 128 - viewWidth >> 1;
                    viewHeight = mapRows << 3;
                    letterSpacing = -1;
                    font.select(2);
                    // Sprite 45 is among those unloadSprites keeps, so it can still be measured
                    // here after the previous level's sprites were freed.
                    int barHeight = sprites[45].measure(3, 1);
                    int textSpace = fontHeight + 2;
                    // The view height is capped so that the bar height, taken twice, and one line
                    // of text still fit in the 149 pixel screen height.
                    int maxHeight = 149 - (barHeight << 1) - textSpace;
                    if (viewHeight > maxHeight) {
                        viewHeight = maxHeight;
                    }
                    // The view is centred vertically in the space left after one text line, which
                    // is fontHeight plus 2 pixels.
                    viewTop = 149 - viewHeight - textSpace >> 1;
                    int barTextSpace = fontHeight + 2;
                    // barOffset keeps the centred position, while barTop is pushed down to at
                    // least the bar height measured from sprite 45.
                    barOffset = barTop = 149 - viewHeight - barTextSpace >> 1;
                    int minBarTop;
                    if ((minBarTop = sprites[45].measure(3, 1)) > barTop) {
                        barTop = minBarTop;
                    }
                    worldWidth = mapRepeat * mapColumns << 3 << 10;
                    worldHeight = mapRows << 3 << 10;
                    // Columns needed are the view width rounded up to whole tiles plus one: a 128
                    // pixel view needs 16 + 1 = 17 columns, so the buffer is 136 pixels wide.
                    if ((visibleColumns = (viewWidth + 8 - 1) / 8 + 1) > mapColumns) {
                        visibleColumns = mapColumns;
                    }
                    bufferWidth = visibleColumns << 3;
                    // The row count is the view height rounded up to whole tiles: 100 pixels give
                    // 12 full rows plus 1 for the remainder, so 13 rows.
                    visibleRows = viewHeight / 8;
                    if (viewHeight % 8 != 0) {
                        visibleRows++;
                    }
                    if (visibleRows > mapRows) {
                        visibleRows = mapRows;
                    }
                    bufferHeight = visibleRows << 3;
                    pos++;
                    pos++;
                    int tileCount;
                    tileMap = new byte[tileCount = mapColumns * mapRows];
                    System.arraycopy(data, pos, tileMap, 0, tileCount);
                    int attrPos;
                    // Attribute bytes are read only when the entry holds data past the tile bytes.
                    if ((attrPos = pos + tileCount) < data.length - 1) {
                        // tile attributes are packed as four 2-bit values per byte
                        tileAttributes = new byte[tileCount];
                        // Four cells share one byte, so the byte count is rounded up: 10 cells
                        // need 3 bytes.
                        int packedCount = tileCount / 4;
                        if (tileCount % 4 != 0) {
                            packedCount++;
                        }
                        for (int packed = 0; packed < packedCount; packed++) {
                            // Zero bytes are skipped because the new array already holds zeros.
                            if (data[attrPos + packed] != 0) {
                                for (int part = 0; part < 4; part++) {
                                    if ((packed << 2) + part < tileCount) {
                                        // The first cell of each group sits in the top two bits
                                        // (shift 6) and the fourth in the bottom two (shift 0), so
                                        // the byte 0xE4 unpacks to 3, 2, 1, 0.
                                        tileAttributes[(packed << 2) + part] = (byte) (data[attrPos + packed] >> (3 - part << 1) & 3);
                                    }
                                }
                            }
                        }
                    }
                    break;
                }
            case 4:
                // The second level entry is read only for its first value, the repeat count, and
                // is dropped right away.
                layerData = loadEntry(1 + (level - 1 << 1));
                closeResourcePack();
                mapRepeat = readShortAt(layerData, 0);
                layerData = null;
                System.gc();
                if (mapRepeat > 1) {
                    // repeat each map row horizontally mapRepeat times
                    int layerSize;
                    // Each source row is copied mapRepeat times side by side. With 10 columns, 2
                    // rows and a repeat of 3, rows become 30 wide, and copy 2 of row 1 lands at 1
                    // * 30 + 2 * 10 = 50.
                    byte[] repeated = new byte[(layerSize = mapColumns * mapRows) * mapRepeat];
                    short rowLength = (short) (mapRepeat * mapColumns);
                    for (int row = 0; row < mapRows; row++) {
                        for (int copy = 0; copy < mapRepeat; copy++) {
                            int dest = row * rowLength + copy * mapColumns;
                            System.arraycopy(tileMap, row * mapColumns, repeated, dest, mapColumns);
                        }
                    }
                    tileMap = null;
                    // The attribute array is dropped here, so a repeated map has no per-cell
                    // attributes.
                    tileAttributes = null;
                    tileMap = repeated;
                    // After this the map is treated as one wider map of rowLength columns.
                    mapColumns = rowLength;
                    System.gc();
                }
                break;
            case 5:
                {
                    int setIndex = tileSetIndex;
                    int variant = tileSetVariant;
                    try {
                        // Tile sets are numbered from 1 in file names, so tileSetIndex 0 opens
                        // "t1.img".
                        String name = new StringBuffer().append("t").append(setIndex + 1).append(".img").toString();
                        InputStream stream;
                        // The low 7 bits of the first byte give the palette count, and a variant
                        // past the last palette falls back to the last one.
                        int paletteCount = (stream = openStream(name)).read() & 0x7f;
                        if (variant >= paletteCount) {
                            variant = paletteCount - 1;
                        }
                        short paletteSize;
                        // Every palette has the same size, read as a little-endian 16-bit value.
                        byte[] palette = new byte[paletteSize = (short) ((stream.read() & 0xff) + ((stream.read() & 0xff) << 8))];
                        byte[] head = new byte[paletteSize + 33];
                        byte[] trailer = new byte[12];
                        // Every palette must be read to move the stream past it, but only the
                        // chosen one is copied into head, after the 33 header bytes.
                        for (int p = 0; p < paletteCount; p++) {
                            stream.read(palette);
                            if (p == variant) {
                                System.arraycopy(palette, 0, head, 33, paletteSize);
                            }
                        }
                        byte[] header = new byte[33];
                        stream.read(header);
                        stream.read(trailer);
                        // The header follows the palettes in the file but is placed in front of
                        // them in head, so every image starts with header, then palette.
                        System.arraycopy(header, 0, head, 0, 33);
                        int imageCount;
                        // A count byte of 0 stands for 256 images.
                        if ((imageCount = stream.read() & 0xff) == 0) {
                            imageCount = 256;
                        }
                        boolean[] used = new boolean[imageCount];
                        tileImages = new Image[imageCount];
                        // Only images that some map cell uses get decoded, which saves memory for
                        // unused tiles.
                        for (int cell = 0; cell < tileMap.length; cell++) {
                            used[tileMap[cell] & 0xff] = true;
                        }
                        // each used tile image is rebuilt from the shared header,
                        // the chosen palette, its own data and the shared trailer
                        for (int tile = 0; tile < imageCount; tile++) {
                            short bodySize;
                            // Each image body is read even when unused, so the stream stays
                            // aligned with the next image's length field.
                            byte[] body = new byte[bodySize = (short) ((stream.read() & 0xff) + ((stream.read() & 0xff) << 8))];
                            stream.read(body);
                            if (used[tile]) {
                                byte[] imageData = new byte[head.length + body.length + trailer.length];
                                System.arraycopy(head, 0, imageData, 0, head.length);
                                System.arraycopy(body, 0, imageData, head.length, bodySize);
                                System.arraycopy(trailer, 0, imageData, head.length + bodySize, trailer.length);
                                tileImages[tile] = Image.createImage(imageData, 0, imageData.length);
                            }
                        }
                        System.gc();
                        stream.close();
                        break;
                    } catch (Exception ex) {
                        // Any failure ends this stage quietly, leaving tileImages with whatever
                        // images were built before it.
                        break;
                    }
                }
            case 6:
                {
                    // The scroll buffer is two 8 pixel tiles wider than the view.
                    int width = viewWidth + 16;
                    // A side image is used only on levels 2 and 5 when the view is narrower than
                    // the screen, and it is created again only when the side margin width changes.
                    if (viewLeft != 0 && (level == 2 || level == 5)) {
                        if (sideImage == null) {
                            sideGraphics = (sideImage = Image.createImage(viewLeft, viewHeight)).getGraphics();
                        } else if (sideImage.getWidth() != viewLeft) {
                            sideGraphics = (sideImage = Image.createImage(viewLeft, viewHeight)).getGraphics();
                        }
                        redrawBackground = true;
                    }
                    // Once created, the scroll buffer is reused by later loads and keeps the size
                    // it was first given.
                    if (bufferImage == null) {
                        bufferGraphics = (bufferImage = Image.createImage(width, bufferHeight)).getGraphics();
                    }
                    redrawBackground = true;
                    break;
                }
            case 7:
                initLevelObjects(false);
                break;
            case 8:
                // Opens the sprite pack for the batch stages that follow and restarts their scan
                // at id 0.
                openResourcePack("res_sprites", spritePackIndex);
                loadIndex = 0;
                break;
            case 33:
                closeResourcePack();
                break;
            case 34:
                initLevelObjects(true);
                break;
            case 35:
                finishLoading();
                break;
            case 36:
                startLevel(time);
                break;
            default:
                {
                    int loaded = 0;
                    // Stages below 20 load sprite data, and later stages load images for sprites
                    // whose data is already loaded.
                    if (loadStage < 20) {
                        int id;
                        for (id = loadIndex; id < 61 && loaded < spritesPerStep; id++) {
                            // When the scan reaches id 1, the selected character's sprite is also
                            // loaded, or the first one if there is only one playable character;
                            // this load does not count toward spritesPerStep.
                            if (id == 1) {
                                if (playableCharacters.length <= 1) {
                                    if (sprites[characterSprites[0]] == null) {
                                        loadSprite(characterSprites[0], 0);
                                    }
                                } else if (sprites[characterSprites[selectedCharacter]] == null) {
                                    loadSprite(characterSprites[selectedCharacter], 0);
                                }
                            }
                            if (spriteNeeded[id] && sprites[id] == null) {
                                loadSprite(id, 0);
                                loaded++;
                                // loadIndex becomes the last id loaded, so the next call rescans
                                // it, finds it non-null and moves on.
                                loadIndex = id;
                            }
                        }
                        // When every id has been scanned, the sprite pack is swapped for the image
                        // pack. loadStage is set to 20 and becomes 21 after the increment, and
                        // loadIndex restarts at 0.
                        if (id >= 61) {
                            loadStage = 20;
                            loadIndex = 0;
                            closeResourcePack();
                            System.gc();
                            openResourcePack("res_images", imagePackIndex);
                        }
                        break;
                    }
                    int id;
                    for (id = loadIndex; id < 61 && loaded < spritesPerStep; id++) {
                        // The id 1 check looks at the character sprite's images, but the load
                        // itself uses the characterImageSprites entry for the same choice.
                        if (id == 1 && sprites[characterSprites[selectedCharacter]].images == null) {
                            if (playableCharacters.length <= 1) {
                                loadSpriteImages(characterImageSprites[0], 0);
                            } else {
                                loadSpriteImages(characterImageSprites[selectedCharacter], 0);
                            }
                        }
                        // sprites[id] must already hold data here, since images are attached to an
                        // existing record.
                        if (spriteNeeded[id] && sprites[id].images == null) {
                            loadSpriteImages(id, 0);
                            loaded++;
                            loadIndex = id;
                        }
                    }
                    // Setting 33 plus the closing increment makes the next call run stage 34.
                    if (id >= 61) {
                        loadStage = 33;
                        loadIndex = 0;
                    }
                    break;
                }
        }
        refreshScreen();
        loadStage++;
    }

    /**
     * Reads one sprite record from the sprite pack after seeking to id; an id that is already
     * loaded is left untouched. Option bit 1 opens the pack first and bit 0x10 closes it
     * afterwards. Fields are read in a fixed order that must match the record layout exactly, and
     * the flag bits choose whether a field is present and whether it is stored as a byte or a
     * short.
     */
    private static void loadSprite(int id, int options) {
        if ((options & 1) != 0) {
            openResourcePack("res_sprites", spritePackIndex);
        }
        if (sprites[id] == null) {
            seekResource(id);
            sprites[id] = new Sprite();
            Sprite sprite = sprites[id];
            sprite.moduleX = null;
            sprite.moduleY = null;
            sprite.moduleWidth = null;
            sprite.moduleHeight = null;
            sprite.frameOffsetX = null;
            sprite.frameOffsetY = null;
            sprite.frameWidthLarge = null;
            sprite.frameWidthSmall = null;
            sprite.frameHeightLarge = null;
            sprite.frameHeightSmall = null;
            sprite.partModule = null;
            sprite.partXLarge = null;
            sprite.partXSmall = null;
            sprite.partYLarge = null;
            sprite.partYSmall = null;
            sprite.partFlags = null;
            sprite.animLength = null;
            sprite.animFrame = null;
            sprite.animOffsetX = null;
            sprite.animOffsetY = null;
            sprite.animDuration = null;
            sprite.animFlags = null;
            sprite.framePartCount = null;
            // Flag bits: 4 makes the module count a short; 1 and 2 leave module X and Y out, so
            // they stay 0; 0x100 and 0x200 make module width and height shorts; 8 makes the frame
            // count and animation frame numbers shorts.
            short flags = readShort();
            sprite.flags = flags;
            if ((flags & 4) == 0) {
                sprite.moduleCount = readUByte();
            } else {
                sprite.moduleCount = readShort();
            }
            sprite.moduleX = new byte[sprite.moduleCount];
            sprite.moduleY = new byte[sprite.moduleCount];
            sprite.moduleWidth = new short[sprite.moduleCount];
            sprite.moduleHeight = new short[sprite.moduleCount];
            for (int module = 0; module < sprite.moduleCount; module++) {
                if ((flags & 1) == 0) {
                    sprite.moduleX[module] = (byte) readUByte();
                }
            }
            for (int module = 0; module < sprite.moduleCount; module++) {
                if ((flags & 2) == 0) {
                    sprite.moduleY[module] = (byte) readUByte();
                }
            }
            for (int module = 0; module < sprite.moduleCount; module++) {
                if ((flags & 0x100) == 0) {
                    sprite.moduleWidth[module] = (byte) readUByte();
                } else {
                    sprite.moduleWidth[module] = readShort();
                }
            }
            for (int module = 0; module < sprite.moduleCount; module++) {
                if ((flags & 0x200) == 0) {
                    sprite.moduleHeight[module] = (byte) readUByte();
                } else {
                    sprite.moduleHeight[module] = readShort();
                }
            }
            // Flag bits 0x1000 and 0x2000 pick the large or small arrays for frame width and
            // height, and they also set the size of the animation offsets read later.
            if ((flags & 8) == 0) {
                sprite.frameCount = readUByte();
            } else {
                sprite.frameCount = readShort();
            }
            if ((flags & 0x1000) == 0) {
                sprite.frameWidthSmall = new byte[sprite.frameCount];
            } else {
                sprite.frameWidthLarge = new short[sprite.frameCount];
            }
            if ((flags & 0x2000) == 0) {
                sprite.frameHeightSmall = new byte[sprite.frameCount];
            } else {
                sprite.frameHeightLarge = new short[sprite.frameCount];
            }
            sprite.frameOffsetX = new short[sprite.frameCount];
            sprite.frameOffsetY = new short[sprite.frameCount];
            sprite.framePartCount = new short[sprite.frameCount];
            // Frame offsets are present only with flag 0x80; otherwise they stay 0. Flags 0x400
            // and 0x800 make them shorts.
            if ((flags & 0x80) != 0) {
                for (int frame = 0; frame < sprite.frameCount; frame++) {
                    if ((flags & 0x400) == 0) {
                        sprite.frameOffsetX[frame] = (byte) readUByte();
                    } else {
                        sprite.frameOffsetX[frame] = readShort();
                    }
                }
                for (int frame = 0; frame < sprite.frameCount; frame++) {
                    if ((flags & 0x800) == 0) {
                        sprite.frameOffsetY[frame] = (byte) readUByte();
                    } else {
                        sprite.frameOffsetY[frame] = readShort();
                    }
                }
            }
            for (int frame = 0; frame < sprite.frameCount; frame++) {
                if ((flags & 0x1000) == 0) {
                    sprite.frameWidthSmall[frame] = readByte();
                } else {
                    sprite.frameWidthLarge[frame] = readShort();
                }
            }
            for (int frame = 0; frame < sprite.frameCount; frame++) {
                if ((flags & 0x2000) == 0) {
                    sprite.frameHeightSmall[frame] = readByte();
                } else {
                    sprite.frameHeightLarge[frame] = readShort();
                }
            }
            int partTotal = 0;
            sprite.framePartStart = new short[sprite.frameCount];
            for (int frame = 0; frame < sprite.frameCount; frame++) {
                sprite.framePartCount[frame] = readShort();
                // Part start positions are running totals of the part counts, using only each
                // count's low byte: counts 3, 0, 5 give starts 0, 3, 3 and a total of 8.
                sprite.framePartStart[frame] = (short) partTotal;
                partTotal += sprite.framePartCount[frame] & 0xff;
            }
            sprite.partModule = new short[partTotal];
            if ((flags & 0x4000) == 0) {
                sprite.partXSmall = new byte[partTotal];
            } else {
                sprite.partXLarge = new short[partTotal];
            }
            if ((flags & 0x8000) == 0) {
                sprite.partYSmall = new byte[partTotal];
            } else {
                sprite.partYLarge = new short[partTotal];
            }
            sprite.partFlags = new byte[partTotal];
            // With flag 0x40, part flags come before the module numbers; the same flag also
            // controls the animation step flags at the end of the record.
            if ((flags & 0x40) != 0) {
                for (int part = 0; part < partTotal; part++) {
                    sprite.partFlags[part] = readByte();
                }
            }
            for (int part = 0; part < partTotal; part++) {
                sprite.partModule[part] = readShort();
            }
            for (int part = 0; part < partTotal; part++) {
                if ((flags & 0x4000) == 0) {
                    sprite.partXSmall[part] = (byte) readUByte();
                } else {
                    sprite.partXLarge[part] = readShort();
                }
            }
            for (int part = 0; part < partTotal; part++) {
                if ((flags & 0x8000) == 0) {
                    sprite.partYSmall[part] = (byte) readUByte();
                } else {
                    sprite.partYLarge[part] = readShort();
                }
            }
            sprite.animCount = readUByte();
            sprite.animLength = new byte[sprite.animCount];
            sprite.animStart = new short[sprite.animCount];
            int stepTotal = 0;
            for (int anim = 0; anim < sprite.animCount; anim++) {
                sprite.animLength[anim] = readByte();
                // Animation start positions are running totals of the step counts, in the same way
                // as the frame parts.
                sprite.animStart[anim] = (short) stepTotal;
                stepTotal += sprite.animLength[anim] & 0xff;
            }
            if (stepTotal > 0) {
                sprite.animOffsetX = new short[stepTotal];
                sprite.animOffsetY = new short[stepTotal];
                sprite.animDuration = new byte[stepTotal];
                sprite.animFlags = new byte[stepTotal];
                sprite.animFrame = new short[stepTotal];
            }
            for (int step = 0; step < stepTotal; step++) {
                if ((flags & 8) == 0) {
                    sprite.animFrame[step] = readUByte();
                } else {
                    sprite.animFrame[step] = readShort();
                }
            }
            for (int step = 0; step < stepTotal; step++) {
                sprite.animDuration[step] = readByte();
                // A duration byte of 255 is stored as 0.
                if ((sprite.animDuration[step] & 0xff) == 255) {
                    sprite.animDuration[step] = 0;
                }
            }
            // Animation step offsets are present only with flag 0x20.
            if ((flags & 0x20) != 0) {
                for (int step = 0; step < stepTotal; step++) {
                    if ((flags & 0x1000) == 0) {
                        sprite.animOffsetX[step] = (short) readByte();
                    } else {
                        sprite.animOffsetX[step] = readShort();
                    }
                }
                for (int step = 0; step < stepTotal; step++) {
                    if ((flags & 0x2000) == 0) {
                        sprite.animOffsetY[step] = (short) readByte();
                    } else {
                        sprite.animOffsetY[step] = readShort();
                    }
                }
            }
            if ((flags & 0x40) != 0) {
                for (int step = 0; step < stepTotal; step++) {
                    sprite.animFlags[step] = readByte();
                }
            }
            // trailing byte of the sprite record
            readByte();
        }
        if ((options & 0x10) != 0) {
            closeResourcePack();
        }
    }

    /**
     * Attaches images to a sprite whose data is already loaded, seeking to the same id in the
     * image pack; it does nothing if the data is missing or the images are already present. The
     * option bits mean the same as in loadSprite.
     */
    private static void loadSpriteImages(int id, int options) {
        if ((options & 1) != 0) {
            openResourcePack("res_images", imagePackIndex);
        }
        if (sprites[id] != null && sprites[id].images == null) {
            seekResource(id);
            Sprite sprite;
            (sprite = sprites[id]).images = null;
            sprite.images = new ImageStrip();
            sprite.images.load();
        }
        if ((options & 0x10) != 0) {
            closeResourcePack();
        }
    }

    /**
     * Frees every sprite except ids 0, 45, 55, 56, 59 and 60, runs gc and then pauses for one
     * second; an interrupted sleep is ignored.
     */
    private static void unloadSprites() {
        // sprites shared by every level are kept
        for (int id = 0; id < 61; id++) {
            if (id != 45 && id != 0 && id != 56 && id != 55 && id != 60 && id != 59) {
                sprites[id] = null;
            }
        }
        System.gc();
        try {
            Thread.sleep(1000L);
            return;
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Clears the screen, then either draws a progress bar with an optional title or an animated
     * text line followed by dots.
     */
    private static void drawLoading(Graphics graphics, int stageCount) {
        graphics.setClip(0, 0, 128, 149);
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, 128, 149);
        if (!showLoadingText) {
            graphics.setColor(16777215);
            graphics.drawRect(16, 69, 96, 10);
            if (loadingTitle != null) {
                letterSpacing = -1;
                font.select(2);
                drawText(graphics, loadingTitle, 64, 69 - fontHeight, 1);
            }
            graphics.setColor(16711680);
            // Each stage adds 96 / stageCount pixels to the fill: with 37 stages the step is 2, so
            // stage 10 draws 2 * 10 - 2 = 18 pixels. From stageCount on, the fill is the full 95
            // pixels inside the 96 pixel outline.
            int step = 96 / stageCount;
            int barWidth = step * loadStage - 2;
            if (loadStage >= stageCount) {
                barWidth = 95;
            }
            graphics.fillRect(17, 70, barWidth, 9);
            return;
        }
        letterSpacing = -1;
        font.select(2);
        int width = textWidth(toGlyphs(loadingText));
        int dotWidth = textWidth(toGlyphs("."));
        int x = 64 - (width >> 1);
        drawText(graphics, toGlyphs(loadingText), x, 74, 6);
        // Dots start right after the text, with the letter spacing added on.
        int dotX = x + (width + letterSpacing);
        // Each call advances the dot count through 0 to 3, so the dots animate once per redraw.
        dotCount = ++dotCount % 4;
        for (int dot = 0; dot < dotCount; dot++) {
            drawText(graphics, toGlyphs("."), dotX, 74, 6);
            dotX += dotWidth;
        }
    }

    /**
     * Fits text lines into a 101 pixel area with the same font as the menus: fontHeight 10 gives
     * 10 lines. It also restarts scrolling at the top.
     */
    private static void resetTextScroll() {
        letterSpacing = -1;
        font.select(2);
        textLinesVisible = 101 / fontHeight;
        textScroll = 0;
        if (menuType == 4 && menuIds[menuIndex] == 5) {
            updateMenuSelection();
        }
    }

    /**
     * Chooses menuMaxItems, the largest of 8, 7, 5, 3 or 2 rows that fits in 149 - menuTop - 16
     * pixels. Rows are 1.5 line heights tall, or 2 for menu ids 21 and 22. A row is raised to
     * three quarters of the sprite 56 measure when three rows would still fit.
     */
    private static void layoutMenu() {
        letterSpacing = -1;
        font.select(2);
        int lineHeight = fontHeight;
        if (menuIds[menuIndex] != 22 && menuIds[menuIndex] != 21) {
            int rowHeight;
            if ((rowHeight = lineHeight * 3 / 2) * 3 <= 149 - menuTop - 16 && rowHeight < 3 * sprites[56].measure(1, 0) / 4) {
                rowHeight = 3 * sprites[56].measure(1, 0) / 4;
            }
            // For example, menuTop 40 leaves 93 pixels; with 15 pixel rows, 8 and 7 rows do not
            // fit but 5 rows (75 pixels) do.
            if (rowHeight << 3 <= 149 - menuTop - 16) {
                menuMaxItems = 8;
            } else if (rowHeight * 7 <= 149 - menuTop - 16) {
                menuMaxItems = 7;
            } else if (rowHeight * 5 <= 149 - menuTop - 16) {
                menuMaxItems = 5;
            } else if (rowHeight * 3 <= 149 - menuTop - 16) {
                menuMaxItems = 3;
            } else {
                menuMaxItems = 2;
            }
            // When the items do not all fit, one row is given up if the rows leave no room for
            // twice the sprite 56 measure plus one more row. In the example, 93 - 10 - 15 = 68
            // with a measure of 5, and 75 is at least 68, so the menu shows 4 rows.
            if (menuItemCount > menuMaxItems && menuMaxItems * rowHeight >= 149 - menuTop - 16 - 2 * sprites[56].measure(7, 1) - rowHeight) {
                menuMaxItems--;
            }
            // A further row is removed if the rows take more than 149 - menuTop - 32 pixels.
            if (menuMaxItems * rowHeight > 149 - menuTop - 32) {
                menuMaxItems--;
            }
        } else {
            int rowHeight;
            if ((rowHeight = lineHeight << 1) * 3 <= 149 - menuTop - 16 && rowHeight < 3 * sprites[56].measure(1, 0) / 4) {
                rowHeight = 3 * sprites[56].measure(1, 0) / 4;
            }
            if (rowHeight << 3 <= 149 - menuTop - 16) {
                menuMaxItems = 8;
            } else if (rowHeight * 7 <= 149 - menuTop - 16) {
                menuMaxItems = 7;
            } else if (rowHeight * 5 <= 149 - menuTop - 16) {
                menuMaxItems = 5;
            } else if (rowHeight * 3 <= 149 - menuTop - 16) {
                menuMaxItems = 3;
            } else if (rowHeight << 1 <= 149 - menuTop - 16) {
                // Here no final else applies, so when not even two rows fit, menuMaxItems keeps
                // its earlier value.
                menuMaxItems = 2;
            }
            if (menuItemCount > menuMaxItems && menuMaxItems * rowHeight >= 149 - menuTop - 16 - 2 * sprites[56].measure(7, 1)) {
                menuMaxItems--;
            }
        }
        // For menu type 4, visible rows count the items from index 1 up to the cursor. Items
        // flagged 0x400 or equal to 43 are skipped unless the menu id is 18, and the count is
        // capped at menuMaxItems. Other menu types leave menuVisibleItems unchanged.
        if (menuType == 4) {
            int count = 0;
            for (int item = 1; item < menuItems.length - 2; item++) {
                if ((menuItems[item] & 0x400) == 0 && menuItems[item] != 43) {
                    count++;
                } else if (menuIds[menuIndex] == 18) {
                    count++;
                }
                if (item == menuCursor) {
                    break;
                }
            }
            if (count > menuMaxItems) {
                menuVisibleItems = menuMaxItems;
                return;
            }
            menuVisibleItems = count;
            return;
        }
    }
}
