/*
 * Runs the game on one canvas thread. run() loops while bit 1 of runFlags is set. Each pass
 * measures frame time, turns the raw key bits into per-frame press, repeat and double-tap sets,
 * dispatches on gameState to one startup, splash, menu, loading, play, credits or exit step, and
 * then repaints. Startup in state 0 takes two frames: the first reads the saved progress and user
 * records, the second reads application properties, the language list and the bitmap font tables,
 * then pushes the first menus. Loading states 3 and 9 run one numbered loadStep per frame, so the
 * screen keeps repainting between heavy steps. Nearly all state lives in static fields, and an
 * exception inside a frame's update is swallowed so the loop keeps going.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public final class GameWorld extends Canvas implements Runnable, PlayerListener {
    /**
     * Passed with the "fn" name to setResource just before the font header is read; run() uses it
     * nowhere else.
     */
    private static int[] fontPackRange = {0, 3};
    private static int[] packSectionStarts = {0, 11, 44, 61};
    private static int[] imageSectionStarts = {0, 1, 2, 6, 11, 19, 22, 25, 32, 39, 42, 44, 45, 54, 55, 56, 57, 59, 60, 61};
    private static String pendingText;
    private static int[] layoutValues;
    private static int screenMode;
    private static int[] keyCodes;
    private static boolean hasInfoUrl;
    private static String pendingPlatformRequest;
    private static String infoUrl;
    private static char[] fontChars;
    /**
     * Advance given to glyphs 0 and 1 after the font header is parsed; it comes from header byte
     * 2, or byte 5 in the extended header.
     */
    private static byte spaceWidth;
    /**
     * Header byte that follows the size fields. It is copied into fontStyle while the tables are
     * built, and fontStyle is then set to -1 once loading ends.
     */
    private static byte fontDefaultIndex;
    public static int fontLineHeight;
    private static int maxCapitalWidth;
    private static int maxCapitalHeight;
    private static int maxLetterWidth;
    private static int maxLetterHeight;
    /**
     * Number of 7-byte plain glyph records in the font header.
     */
    private static int simpleGlyphCount;
    /**
     * Number of 13-byte composite records; it stays at its prior value, normally zero, unless the
     * extended header form is found.
     */
    private static int compositeGlyphCount;
    /**
     * This and the four glyph tables below are indexed by glyph number and sized to
     * fontChars.length when the font is built.
     */
    private static byte[] glyphAdvance;
    private static byte[] glyphWidth;
    private static byte[] glyphHeight;
    private static byte[] glyphOffsetX;
    private static byte[] glyphOffsetY;
    /**
     * -1 marks a plain glyph. Any other value is the index of the first of two consecutive entries
     * in compositeParts and the composite offset tables.
     */
    private static short[] glyphComposite;
    /**
     * Two part glyph numbers per composite, so its length is twice compositeGlyphCount;
     * compositeOffsetX and compositeOffsetY line up with it by index.
     */
    private static short[] compositeParts;
    private static byte[] compositeOffsetX;
    private static byte[] compositeOffsetY;
    private static Engine fontEngine;
    private static int fontSpacing;
    private static int fontStyle;
    private static short[][] shapeData;
    private static short[][] shapeFrames;
    /**
     * 37 entries, all set to -1 at startup while shapeCount is reset to 0.
     */
    private static short[] shapeSlots;
    private static short[][] shapeCache;
    private static int shapeCount = 0;
    private static short[][] imageTable;
    /**
     * 21 entries, but startup sets only the first seven to -1.
     */
    private static short[] loadedPacks = new short[21];
    private static short[][] languageNames;
    /**
     * Holds positions into languageIds, not ids, for the languages whose pack 0 exists, in the
     * order they appear in the list.
     */
    private static int[] availableLanguages;
    /**
     * Language ids in list order; languageNames is indexed by these ids rather than by position.
     */
    private static int[] languageIds;
    private static boolean inputLocked = false;
    /**
     * Any nonzero value stops the normal state updates. A value of 1 becomes 2 within the same
     * frame, and in state 2 each frame tests two key masks: one exits the game, the other sets
     * this back to 0.
     */
    private static byte confirmState = 0;
    private static boolean soundPaused;
    private static Player[] players;
    /**
     * Eight entries, all set to -1 by the first step of a first load.
     */
    private static int[] playerStates;
    private static int[] playerVolumes;
    private static Calculator calculator;
    private static boolean loaderRunning;
    private static LevelData levelData;
    /**
     * Key bitsets use bit n for key n, with keyCount bits in play; this one holds the keys that
     * are down.
     */
    private static long keysHeld;
    /**
     * Collects presses between frames. At the start of a frame it is moved into
     * keysPressedThisFrame and then cleared.
     */
    private static long keysPressed;
    private static long keysPressedThisFrame;
    private static int keyCount;
    /**
     * tickCount of each key's last single press, or 0 right after a double tap.
     */
    private static long[] lastPressTick;
    /**
     * Set during input bookkeeping and cleared at the end of every pass, so a double tap is
     * visible for exactly one update.
     */
    private static long doubleTappedKeys;
    private static long keysReleased;
    /**
     * Receives keysHeld on any frame with a fresh press, or once 300 ms have passed since
     * lastRepeatTime; cleared at the end of each pass.
     */
    private static long repeatKeys;
    private static long lastRepeatTime;
    /**
     * While positive, each frame wipes the held, pressed and released sets, and clearKeyState runs
     * on the frame the count reaches zero.
     */
    private static int inputBlockFrames;
    private static GameWorld instance;
    /**
     * When set, frames shorter than 65 ms are padded out by sleeping.
     */
    private static boolean limitFrameRate;
    private static long frameTime;
    /**
     * 0 means no frame has been timed yet, so the first elapsed value is 0.
     */
    private static long lastFrameTime;
    /**
     * Bit 1 keeps the loop alive. Bit 2 idles it, so it only sleeps 100 ms and repaints. Bit 4
     * enables the frameTimeout check. Bit 8 makes the loop wait for bit 2 and then call onPaused.
     */
    public static int runFlags;
    /**
     * Milliseconds. onFrameOverrun fires when the gap between frames exceeds it, but only if it is
     * positive and bit 4 of runFlags is set.
     */
    public static short frameTimeout;
    private static boolean popupPending;
    private static String userName;
    private static String userCode;
    private static String userData;
    private static String savedUserName;
    private static String savedUserCode;
    private static String savedUserData;
    private static String statusMessage;
    private static boolean autoLogin;
    private static int popupIndex;
    private static int popupSelection;
    private static int[] popupItems;
    private static Splatterhouse midlet;
    private static boolean isVendorBuild;
    /**
     * Incremented on every loop pass, idle ones included; it is the clock used for double taps.
     */
    private static int tickCount;
    /**
     * When true, the next active frame reads the vendor property once and clears this flag.
     */
    private static boolean checkVendor;
    /**
     * Counts frames in states 2, 10 and 11 but milliseconds in state 100, where -1 means that
     * state has not yet seen its first frame.
     */
    private static long stateTimer;
    public static long frameCount;
    public static int gameState;
    static Stage[] stages;
    private static boolean[] stageLoaded;
    static AnimationTable animationTable;
    private static Sprite ogcLogoSprite;
    private static Sprite splashSprite;
    private static Sprite introSprite;
    private static Sprite menuIconSprite;
    public static Sprite cursorSprite;
    public static Sprite selectorSprite;
    private static Sprite markerSprite;
    public static int soundTrackId;
    /**
     * False until the record pass of state 0 finishes; the next state-0 frame then runs the
     * settings and font pass instead.
     */
    private static boolean saveLoaded;
    public static int offsetX;
    public static int offsetY;
    private static int menuMarginLeft;
    private static int menuMarginRight;
    private static int menuRowHeight;
    private static int languageIndex;
    private static boolean showLanguageMenu;
    /**
     * Lowered by 10 each frame in state 1; going below 0 ends the splash.
     */
    private static int splashAlpha;
    private static String cachedText;
    private static boolean ogcEnabled;
    public static String ogcServerUrl;
    private static int ogcEntriesPerChunk;
    private static int ogcMaxEntries;
    private static int[] statistics;
    public static int savedStat11;
    public static int highScore;
    public static boolean score20kReached;
    public static boolean score40kReached;
    public static boolean score80kReached;
    private static boolean achievement01;
    private static boolean achievement02;
    public static boolean achievement03;
    private static boolean achievement04;
    public static boolean achievement05;
    public static boolean achievement06;
    public static boolean achievement07;
    public static boolean achievement08;
    public static boolean achievement09;
    public static boolean achievement10;
    public static boolean achievement12;
    public static boolean achievement11;
    private static boolean[] stageAchievements;
    private static boolean achievement13;
    public static boolean milestoneReached1;
    public static int milestoneCount1;
    public static boolean milestoneReached2;
    public static int milestoneCount2;
    private static int savedStat01;
    private static long startTime;
    public static int savedStat02;
    public static int savedStat03;
    public static int savedStat04;
    private static int savedStat05;
    public static int savedStat06;
    public static int savedStat07;
    public static int savedStat08;
    public static int savedStat09;
    private static int savedStat10;
    private static boolean bonusFlag01;
    private static boolean bonusFlag02;
    public static boolean bonusFlag03;
    private static boolean bonusFlag04;
    public static boolean bonusFlag05;
    public static boolean bonusFlag06;
    public static boolean bonusFlag07;
    public static boolean bonusFlag08;
    public static boolean bonusFlag09;
    private static boolean bonusFlag10;
    private static boolean[] stageBonusFlags;
    public static int savedStat12;
    private static int[] languageIcons;
    private static int[] languageIconsSelected;
    private static boolean menuActive;
    /**
     * The top entry, menuStack[menuDepth], decides whether state 3 counts as a first load (menus 4
     * or 18).
     */
    private static int[] menuStack;
    private static int menuDepth;
    private static boolean soundEnabled;
    private static boolean returnToMenu;
    private static int[][] menuItemFlags;
    private static byte[][] menuItemValues;
    /**
     * Step index shared by loading states 3 and 9. It advances once per frame after that frame's
     * step runs; values past the last case match nothing and do no work.
     */
    private static int loadStep;
    static int cameraX;
    static int cameraY;
    /**
     * Counted down by one on every active frame while positive.
     */
    private static int inputCooldown;
    static boolean gameStarted;
    private static boolean playIntro;
    private static boolean splashDone;
    private static boolean resumingGame;

    /**
     * Runs until bit 1 of runFlags is cleared. Each pass handles idling, timing, input
     * bookkeeping, one state update and a repaint, in that order. The update reads the key sets
     * built earlier in the same pass, and the repaint shows its result.
     */
    public final void run() {
        while ((runFlags & 1) == 1) {
            tickCount++;
            try {
                // While bit 2 is set, timing and input are skipped, so lastFrameTime keeps its old
                // value. The first frame after resuming therefore sees the whole idle span as
                // elapsed, capped later at 4000 ms.
                if ((runFlags & 2) == 2) {
                    Thread.sleep(100);
                    repaint();
                    serviceRepaints();
                    continue;
                }
            } catch (Exception ignored) {
            }
            frameTime = System.currentTimeMillis();
            // On the first timed frame there is no previous time, so elapsed comes out as 0.
            if (lastFrameTime == 0) {
                lastFrameTime = frameTime;
            }
            long elapsed = frameTime - lastFrameTime;
            // This check uses the real gap before any padding sleep, so only genuinely slow frames
            // trigger onFrameOverrun.
            if (frameTimeout > 0 && (runFlags & 4) == 4 && elapsed > frameTimeout) {
                onFrameOverrun();
            }
            // Example: a frame that took 40 ms sleeps 25 ms, and frameTime then moves to the
            // wake-up time, so elapsed comes out near 65.
            if (limitFrameRate && elapsed < 65) {
                try {
                    Thread.sleep(65 - elapsed);
                } catch (Exception ignored) {
                }
                long currentTimeMillis = System.currentTimeMillis();
                // The wake-up time is taken only when it is under 2000 ms after the old frameTime;
                // otherwise frameTime keeps its pre-sleep value and elapsed stays small.
                if (currentTimeMillis - frameTime < 2000) {
                    frameTime = currentTimeMillis;
                }
                elapsed = frameTime - lastFrameTime;
            }
            // Caps elapsed so that one long stall, such as resuming after bit 2, hands at most
            // 4000 ms to the updates.
            if (elapsed > 4000) {
                elapsed = 4000;
            }
            // Example: a key held with no new presses joins repeatKeys about every 300 ms, while
            // any fresh press adds all held keys at once and restarts the 300 ms wait.
            if (keysPressed != 0 || System.currentTimeMillis() - lastRepeatTime > 300) {
                repeatKeys |= keysHeld;
                lastRepeatTime = System.currentTimeMillis();
            }
            // During the block, presses made earlier are still cleared before they reach
            // keysPressedThisFrame below.
            if (inputBlockFrames > 0) {
                inputBlockFrames--;
                keysHeld = 0;
                keysPressed = 0;
                keysReleased = 0;
                if (inputBlockFrames == 0) {
                    clearKeyState();
                }
            }
            lastFrameTime = frameTime;
            // Snapshots this frame's presses; keysPressed then starts collecting presses for the
            // next frame.
            keysPressedThisFrame = keysPressed;
            keysPressed = 0;
            // a second press within 15 ticks counts as a double tap
            for (int key = 0; key < keyCount; key++) {
                if ((keysPressedThisFrame & 1 << key) != 0) {
                    if (tickCount - lastPressTick[key] < 15) {
                        doubleTappedKeys |= (long) (1 << key);
                        // Example: presses at ticks 100 and 110 differ by 10, which is under 15,
                        // so they count as a double tap. A press at tick 112 is then compared with
                        // 0 and is recorded as a fresh first press instead of a second double tap.
                        lastPressTick[key] = 0;
                    } else {
                        lastPressTick[key] = tickCount;
                    }
                }
            }
            keysReleased = 0;
            if (confirmState != 0) {
                if (confirmState == 1) {
                    confirmState = 2;
                }
                if (confirmState == 2) {
                    // The exit mask is tested first, so if keys from both masks are pressed in the
                    // same frame, the game exits.
                    if (isKeyPressed(532480L)) {
                        exitGame();
                    } else if (isKeyPressed(20512L)) {
                        confirmState = 0;
                    }
                }
            } else if ((runFlags & 2) != 2) {
                try {
                    if (checkVendor) {
                        checkVendor = false;
                        // Compares the trimmed, upper-cased vendor property with a fixed prefix,
                        // also upper-cased. A match suppresses the language menu and skips the
                        // timed title wait in later states. A null property throws inside this
                        // try, which ends this frame's update; checkVendor is already false, so
                        // the read is not repeated.
                        if (((MIDlet) midlet).getAppProperty("MIDlet-Vendor").trim().toUpperCase().startsWith("Sample Vendor Ltd".toUpperCase())) {
                            isVendorBuild = true;
                        }
                    }
                    // Counts only frames that reach the state update, unlike tickCount.
                    frameCount++;
                    if (inputCooldown > 0) {
                        inputCooldown--;
                    }
                    switch (gameState) {
                        case 0:
                            // Second startup frame: properties, language list, settings, font and
                            // menus.
                            if (saveLoaded) {
                                String str = null;
                                try {
                                    // The enable flag is read from one of two property names, the
                                    // second only when the first is missing. Only an exact "TRUE"
                                    // after trimming and upper-casing enables the feature.
                                    if ((str = ((MIDlet) midlet).getAppProperty("MIDlet-Add-OGC")) == null) {
                                        str = ((MIDlet) midlet).getAppProperty("OGC-Add-OGC").trim().toUpperCase();
                                    } else {
                                        str = str.trim().toUpperCase();
                                    }
                                    // If this or a later read throws, the rest of the property
                                    // block is skipped, but str keeps what was already read, so
                                    // the enable test below still runs.
                                    ogcServerUrl = ((MIDlet) midlet).getAppProperty("OGC-Server-URL").trim().toLowerCase();
                                    try {
                                        ogcEntriesPerChunk = Integer.parseInt(((MIDlet) midlet).getAppProperty("OGC-Leaderboard-Entries-Per-Chunk").trim());
                                    } catch (Exception ignored) {
                                        // A missing or unparsable value becomes -1, and an
                                        // explicit 0 is mapped to -1 below, so -1 is the only
                                        // "unset" value for entries per chunk; max entries
                                        // defaults to 100 instead.
                                        ogcEntriesPerChunk = -1;
                                    }
                                    try {
                                        ogcMaxEntries = Integer.parseInt(((MIDlet) midlet).getAppProperty("OGC-Leaderboard-Max-Entries").trim());
                                    } catch (Exception ignored) {
                                        ogcMaxEntries = 100;
                                    }
                                    if (ogcEntriesPerChunk == 0) {
                                        ogcEntriesPerChunk = -1;
                                    }
                                } catch (Exception ignored) {
                                }
                                if (str != null && str.equals("TRUE")) {
                                    ogcEnabled = true;
                                }
                                startTime = System.currentTimeMillis();
                                statistics = new int[17];
                                resetCaches();
                                // Fresh tables for this session: 268 image entries, seven pack
                                // slots marked unused, and 37 shape slots marked free with -1.
                                imageTable = new short[268][];
                                for (int n = 0; n < 7; n++) {
                                    loadedPacks[n] = -1;
                                }
                                shapeFrames = new short[37][];
                                shapeData = new short[37][];
                                shapeSlots = new short[37];
                                shapeCount = 0;
                                for (int n = 0; n < 37; n++) {
                                    shapeSlots[n] = -1;
                                }
                                shapeCache = new short[40][];
                                try {
                                    // Resource "I" is read in two passes. Its layout is a count
                                    // byte, a maximum-id byte, then one id byte and one string per
                                    // language. Example: ids 0, 1, 2 where only 0 and 2 have pack
                                    // 0 give available = 2 and later availableLanguages = {0, 2}.
                                    DataInputStream stream = openDataStream("I");
                                    byte languageCount = stream.readByte();
                                    byte maxLanguageId = stream.readByte();
                                    // Indexed by language id, so it needs maximum id + 1 slots
                                    // even when the ids are sparse.
                                    languageNames = new short[maxLanguageId + 1][];
                                    languageIds = new int[languageCount];
                                    int available = 0;
                                    for (int n = 0; n < languageCount; n++) {
                                        languageIds[n] = stream.readByte();
                                        if (packExists(languageIds[n], 0)) {
                                            languageNames[languageIds[n]] = measureShape(readUtfString(stream));
                                            available++;
                                        } else {
                                            // The name of an unusable language must still be read,
                                            // so the stream stays aligned with the next id byte.
                                            readUtfString(stream);
                                        }
                                    }
                                    stream.close();
                                    availableLanguages = new int[available];
                                    // Second pass: availableLanguages is now sized, so positions
                                    // of usable languages can be stored; names are skipped this
                                    // time.
                                    DataInputStream stream1 = openDataStream("I");
                                    byte languageCount1 = stream1.readByte();
                                    stream1.readByte();
                                    int slot = 0;
                                    for (int n = 0; n < languageCount1; n++) {
                                        languageIds[n] = stream1.readByte();
                                        readUtfString(stream1);
                                        if (packExists(languageIds[n], 0)) {
                                            availableLanguages[slot] = n;
                                            slot++;
                                        }
                                    }
                                    stream1.close();
                                } catch (Exception ignored) {
                                }
                                loadSettings(false);
                                // setLanguage receives languageIndex as it stands after
                                // loadSettings has run.
                                setLanguage(languageIndex);
                                // The language menu is hidden when at most one language is usable,
                                // and always in the vendor build.
                                if (availableLanguages.length <= 1) {
                                    showLanguageMenu = false;
                                }
                                if (isVendorBuild) {
                                    showLanguageMenu = false;
                                }
                                resetCaches();
                                // The font tables are built only once; later passes through state
                                // 0 skip straight to resetting fontStyle and the engine mode.
                                if (fontEngine == null) {
                                    setResource("fn", fontPackRange);
                                    // Entry 1 of the font resource is the header, parsed from byte
                                    // 0 with offset tracking the read position.
                                    byte[] header = readDataEntry(1);
                                    int offset = 3;
                                    byte lineHeight = header[0];
                                    byte spacing = header[1];
                                    spaceWidth = header[2];
                                    boolean extended = false;
                                    // a leading "FAC" marks a header that also lists composite glyphs
                                    if (lineHeight == 70 && spacing == 65 && spaceWidth == 67) {
                                        extended = true;
                                        lineHeight = header[3];
                                        spacing = header[4];
                                        spaceWidth = header[5];
                                        offset = 6;
                                    }
                                    // In the plain layout this style byte sits at offset 3, in the
                                    // extended layout at offset 6.
                                    fontDefaultIndex = header[offset];
                                    offset++;
                                    fontSpacing = spacing;
                                    fontLineHeight = lineHeight;
                                    // Both counts are big-endian 16-bit values read through
                                    // readBigEndianShort.
                                    simpleGlyphCount = readBigEndianShort(header, offset);
                                    offset += 2;
                                    if (extended) {
                                        // The fixed offset 9 equals the running offset in the
                                        // extended layout: 6 for the style byte, then 7 and 8 for
                                        // the plain glyph count.
                                        compositeGlyphCount = readBigEndianShort(header, 9);
                                        offset += 2;
                                    }
                                    // Skips two header bytes that this parser does not use,
                                    // landing on the first glyph record.
                                    offset += 2;
                                    int length;
                                    // Every table is sized to fontChars.length, so fontChars must
                                    // already be filled here, and every glyph number in the header
                                    // must be below that length.
                                    glyphAdvance = new byte[length = fontChars.length];
                                    glyphWidth = new byte[length];
                                    glyphOffsetX = new byte[length];
                                    glyphOffsetY = new byte[length];
                                    glyphHeight = new byte[length];
                                    glyphComposite = new short[length];
                                    fontStyle = fontDefaultIndex;
                                    if (compositeGlyphCount > 0) {
                                        // Two parts per composite, hence the shift left by one;
                                        // example: 5 composites need 10 entries.
                                        compositeParts = new short[compositeGlyphCount << 1];
                                        compositeOffsetX = new byte[compositeGlyphCount << 1];
                                        compositeOffsetY = new byte[compositeGlyphCount << 1];
                                    }
                                    short compositeIndex = 0;
                                    // Each plain record is 7 bytes: a 2-byte glyph number, then
                                    // advance, width, x offset, y offset and height. Example: 10
                                    // records move offset forward by 70.
                                    for (int n = 0; n < simpleGlyphCount; n++) {
                                        int glyph = readBigEndianShort(header, offset);
                                        offset += 2;
                                        glyphAdvance[glyph] = header[offset++];
                                        glyphWidth[glyph] = header[offset++];
                                        glyphOffsetX[glyph] = header[offset++];
                                        glyphOffsetY[glyph] = header[offset++];
                                        glyphHeight[glyph] = header[offset++];
                                        glyphComposite[glyph] = -1;
                                    }
                                    // The last glyph is always marked plain, even if no record
                                    // names it.
                                    glyphComposite[fontChars.length - 1] = -1;
                                    // Each composite record is 13 bytes: glyph number, advance,
                                    // width, height, then two parts of glyph number plus x and y
                                    // offsets. Composites have no offsets of their own, so their
                                    // glyphOffsetX and glyphOffsetY stay 0.
                                    for (int n = 0; n < compositeGlyphCount; n++) {
                                        int glyph = readBigEndianShort(header, offset);
                                        offset += 2;
                                        glyphAdvance[glyph] = header[offset++];
                                        glyphWidth[glyph] = header[offset++];
                                        glyphHeight[glyph] = header[offset++];
                                        glyphComposite[glyph] = compositeIndex;
                                        for (int part = 0; part < 2; part++) {
                                            int partGlyph = readBigEndianShort(header, offset);
                                            offset += 2;
                                            compositeParts[compositeIndex] = (short) partGlyph;
                                            compositeOffsetX[compositeIndex] = header[offset++];
                                            compositeOffsetY[compositeIndex] = header[offset++];
                                            // compositeIndex grows by 2 per composite, so the
                                            // parts of glyph g sit at glyphComposite[g] and the
                                            // entry after it.
                                            compositeIndex++;
                                        }
                                    }
                                    // Glyphs 0 and 1 are forced to plain glyphs with the space
                                    // advance, overriding any header record for them.
                                    glyphAdvance[0] = spaceWidth;
                                    glyphComposite[0] = -1;
                                    glyphAdvance[1] = spaceWidth;
                                    glyphComposite[1] = -1;
                                    fontEngine = new Engine();
                                    // Images are loaded after the engine is created and before
                                    // init and setMode are called on it.
                                    loadFontImages(2);
                                    fontEngine.init();
                                    fontEngine.setMode(0);
                                    int charCount = fontChars.length;
                                    maxCapitalWidth = 0;
                                    maxCapitalHeight = 0;
                                    maxLetterWidth = 0;
                                    maxLetterHeight = 0;
                                    // The letter maxima cover a to z plus every character
                                    // isCapital accepts; the capital maxima cover only the latter,
                                    // so they never exceed the letter maxima.
                                    for (int n = 0; n < charCount; n++) {
                                        char c = fontChars[n];
                                        if ((c >= 'a' && c <= 'z') || isCapital(c)) {
                                            if (glyphWidth[n] > maxLetterWidth) {
                                                maxLetterWidth = glyphWidth[n];
                                            }
                                            if (glyphHeight[n] > maxLetterHeight) {
                                                maxLetterHeight = glyphHeight[n];
                                            }
                                            if (isCapital(fontChars[n])) {
                                                if (glyphWidth[n] > maxCapitalWidth) {
                                                    maxCapitalWidth = glyphWidth[n];
                                                }
                                                if (glyphHeight[n] > maxCapitalHeight) {
                                                    maxCapitalHeight = glyphHeight[n];
                                                }
                                            }
                                        }
                                    }
                                    // Runs after measuring because the measurement loop still
                                    // reads glyphWidth and glyphHeight.
                                    freeFontTables();
                                    System.gc();
                                }
                                // Runs on every settings pass, whether or not the font was just
                                // built.
                                fontStyle = -1;
                                fontEngine.setMode(2);
                                // Menus are pushed in order: 22 when the online feature is
                                // enabled, then 4, then 18 when the language menu is shown. The
                                // top therefore ends as 4 or 18, which is what the first-load test
                                // in state 3 looks for.
                                changeState(0);
                                if (ogcEnabled) {
                                    pushMenu(22);
                                }
                                // Sets bit 0x400 on item 2 of menu 4 before that menu is pushed.
                                menuItemFlags[4][2] |= 0x400;
                                pushMenu(4);
                                if (showLanguageMenu) {
                                    pushMenu(18);
                                }
                            } else {
                                openRecordStore();
                                ByteArrayInputStream stream;
                                // Record 1 is read in a fixed order that must match how it was
                                // written: a score int, 13 achievement bytes, 7 stage bytes, two
                                // milestone ints, 11 stat ints, 10 bonus bytes, 7 stage bonus
                                // bytes and a final int. A byte flag is true only when the stored
                                // byte is exactly 1.
                                if ((stream = readRecord(1)) != null && stream.available() != 0) {
                                    int score;
                                    // highScore only ever rises here. Each threshold sets its own
                                    // flag, so 45000 sets the 20000 and 40000 flags but not the
                                    // 80000 one, and none of these flags is cleared on this path.
                                    if ((score = readSavedInt(stream)) > highScore) {
                                        highScore = score;
                                    }
                                    if (highScore >= 20000) {
                                        score20kReached = true;
                                    }
                                    if (highScore >= 40000) {
                                        score40kReached = true;
                                    }
                                    if (highScore >= 80000) {
                                        score80kReached = true;
                                    }
                                    achievement01 = stream.read() == 1;
                                    achievement02 = stream.read() == 1;
                                    achievement03 = stream.read() == 1;
                                    achievement04 = stream.read() == 1;
                                    achievement05 = stream.read() == 1;
                                    achievement06 = stream.read() == 1;
                                    achievement07 = stream.read() == 1;
                                    achievement08 = stream.read() == 1;
                                    achievement09 = stream.read() == 1;
                                    achievement10 = stream.read() == 1;
                                    achievement11 = stream.read() == 1;
                                    achievement12 = stream.read() == 1;
                                    achievement13 = stream.read() == 1;
                                    for (int n = 0; n < 7; n++) {
                                        stageAchievements[n] = stream.read() == 1;
                                    }
                                    // The milestone flags are recomputed from the stored counts
                                    // with a threshold of 200: a count of 199 gives false and 200
                                    // gives true.
                                    if ((milestoneCount1 = readSavedInt(stream)) >= 200) {
                                        milestoneReached1 = true;
                                    } else {
                                        milestoneReached1 = false;
                                    }
                                    if ((milestoneCount2 = readSavedInt(stream)) >= 200) {
                                        milestoneReached2 = true;
                                    } else {
                                        milestoneReached2 = false;
                                    }
                                    savedStat01 = readSavedInt(stream);
                                    savedStat02 = readSavedInt(stream);
                                    savedStat03 = readSavedInt(stream);
                                    savedStat04 = readSavedInt(stream);
                                    savedStat05 = readSavedInt(stream);
                                    savedStat06 = readSavedInt(stream);
                                    savedStat07 = readSavedInt(stream);
                                    savedStat08 = readSavedInt(stream);
                                    savedStat09 = readSavedInt(stream);
                                    savedStat10 = readSavedInt(stream);
                                    savedStat11 = readSavedInt(stream);
                                    bonusFlag01 = stream.read() == 1;
                                    bonusFlag02 = stream.read() == 1;
                                    bonusFlag03 = stream.read() == 1;
                                    bonusFlag04 = stream.read() == 1;
                                    bonusFlag05 = stream.read() == 1;
                                    bonusFlag06 = stream.read() == 1;
                                    bonusFlag07 = stream.read() == 1;
                                    bonusFlag08 = stream.read() == 1;
                                    bonusFlag09 = stream.read() == 1;
                                    bonusFlag10 = stream.read() == 1;
                                    for (int n = 0; n < 7; n++) {
                                        stageBonusFlags[n] = stream.read() == 1;
                                    }
                                    savedStat12 = readSavedInt(stream);
                                } else {
                                    // A missing or empty record zeroes the progress fields; the
                                    // three score flags are not touched on this path.
                                    highScore = 0;
                                    achievement01 = false;
                                    achievement02 = false;
                                    achievement03 = false;
                                    achievement04 = false;
                                    achievement05 = false;
                                    achievement06 = false;
                                    achievement07 = false;
                                    achievement08 = false;
                                    achievement09 = false;
                                    achievement10 = false;
                                    achievement11 = false;
                                    achievement12 = false;
                                    achievement13 = false;
                                    for (int n = 0; n < 7; n++) {
                                        stageAchievements[n] = false;
                                    }
                                    milestoneReached1 = false;
                                    milestoneCount1 = 0;
                                    milestoneCount2 = 0;
                                    milestoneReached2 = false;
                                    savedStat01 = 0;
                                    savedStat02 = 0;
                                    savedStat03 = 0;
                                    savedStat04 = 0;
                                    savedStat05 = 0;
                                    savedStat06 = 0;
                                    savedStat07 = 0;
                                    savedStat08 = 0;
                                    savedStat09 = 0;
                                    savedStat10 = 0;
                                    savedStat11 = 0;
                                    bonusFlag01 = false;
                                    bonusFlag02 = false;
                                    bonusFlag03 = false;
                                    bonusFlag04 = false;
                                    bonusFlag05 = false;
                                    bonusFlag06 = false;
                                    bonusFlag07 = false;
                                    bonusFlag08 = false;
                                    bonusFlag09 = false;
                                    bonusFlag10 = false;
                                    for (int n = 0; n < 7; n++) {
                                        stageBonusFlags[n] = false;
                                    }
                                    savedStat12 = 0;
                                }
                                reclaimMemory();
                                ByteArrayInputStream stream1;
                                // Record 2 holds two strings, then an optional length-prefixed
                                // byte string, then an auto-login byte.
                                if ((stream1 = readRecord(2)) != null && stream1.available() != 0) {
                                    savedUserName = readSavedString(stream1);
                                    savedUserCode = readSavedString(stream1);
                                    String str2;
                                    if (stream1 != null && stream1.available() != 0) {
                                        int length;
                                        // A stored length of 0, or no bytes left at all, gives
                                        // null. Otherwise that many bytes are turned into a String
                                        // with the platform default encoding.
                                        if ((length = readSavedInt(stream1)) == 0) {
                                            str2 = null;
                                        } else {
                                            byte[] bytes = new byte[length];
                                            for (int n = 0; n < length; n++) {
                                                bytes[n] = (byte) stream1.read();
                                            }
                                            str2 = new String(bytes);
                                        }
                                    } else {
                                        str2 = null;
                                    }
                                    savedUserData = str2;
                                    // Any nonzero byte turns auto-login on.
                                    autoLogin = stream1.read() != 0;
                                }
                                try {
                                    stream1.close();
                                } catch (Exception ignored) {
                                }
                                reclaimMemory();
                                // LevelData is created only if none exists yet.
                                if (levelData == null) {
                                    levelData = new LevelData();
                                }
                            }
                            // Set on both passes, so state 0 always spans two frames: records
                            // first, settings and font on the next.
                            saveLoaded = true;
                            break;
                        case 1:
                            // Example: from a value of 30 the splash lasts four frames, going 20,
                            // 10, 0, then -10, which ends it.
                            if ((splashAlpha -= 10) < 0) {
                                splashDone = true;
                                splashSprite = null;
                                // Drops the splash sprite and its stage once the fade is done.
                                stages[53] = null;
                                // With the online feature enabled, state 100 shows its logo first
                                // and applies the sound setting and music itself when it finishes.
                                if (ogcEnabled) {
                                    gameState = 100;
                                    break;
                                }
                                applySoundSetting(soundEnabled, false);
                                // The vendor build goes straight to the menu, skipping state 2's
                                // 40-frame wait and key press.
                                if (isVendorBuild) {
                                    gameState = 4;
                                } else {
                                    stateTimer = 40;
                                    gameState = 2;
                                }
                                startMusic(1);
                                break;
                            }
                            // 65536 and 75776 are 64 and 74 shifted left by 10, the same place the
                            // splash sprite gets when both offsets are zero.
                            splashSprite.setPosition(65536, 75776);
                            break;
                        case 2:
                            // Waits 40 frames after the splash before any key mask is accepted.
                            if (stateTimer > 0) {
                                stateTimer--;
                                break;
                            }
                            if (isKeyPressed(524320L)) {
                                refreshMenuLabels();
                                // compareTo("") != 0 means the saved name is non-empty; it is then
                                // shown upper-cased in menu text 29.
                                if (savedUserName != null && savedUserName.compareTo("") != 0) {
                                    userName = savedUserName;
                                    setMenuText(29, savedUserName.toUpperCase());
                                    menuItemValues[22][1] = 0;
                                }
                                if (savedUserCode != null && savedUserCode.compareTo("") != 0) {
                                    userCode = savedUserCode;
                                    setMenuEntry(30, 176);
                                }
                                // Auto-login needs a non-empty saved name. It copies all three
                                // saved values into the active ones before opening dialog 52.
                                if (autoLogin && savedUserName != null && savedUserName.length() > 0) {
                                    userName = savedUserName;
                                    userCode = savedUserCode;
                                    userData = savedUserData;
                                    openDialog((byte) 52);
                                }
                                gameState = 4;
                            }
                            break;
                        case 3: {
                            // True when startup pushed menu 4 or 18 and nothing else has been
                            // pushed since; it selects the extra first-load work in steps 0, 6, 9
                            // and 21.
                            boolean firstLoad = menuStack[menuDepth] == 4 || menuStack[menuDepth] == 18;
                            switch (loadStep) {
                                case 0:
                                    // A first load starts the calculator thread and resets eight
                                    // player states; every later load releases resources instead.
                                    if (firstLoad) {
                                        loaderRunning = true;
                                        for (int n = 0; n < 8; n++) {
                                            playerStates[n] = -1;
                                        }
                                        calculator = new Calculator(instance);
                                        new Thread(calculator).start();
                                        break;
                                    }
                                    releaseResources(true);
                                    break;
                                case 1:
                                    initTables();
                                    initObjects();
                                    initEffects();
                                    break;
                                case 2:
                                    // Steps 2 to 5 load sprite sets 5, 3, 4, 1, 2, 0 and 6, one or
                                    // more per frame.
                                    loadSpriteSet(5);
                                    loadSpriteSet(3);
                                    loadSpriteSet(4);
                                    break;
                                case 3:
                                    loadSpriteSet(1);
                                    break;
                                case 4:
                                    loadSpriteSet(2);
                                    break;
                                case 5:
                                    loadSpriteSet(0);
                                    loadSpriteSet(6);
                                    if (cachedText == null) {
                                        cachedText = getText(190);
                                    }
                                    // Steps 5 and 6 prepare stages, and steps 7 to 10 load them in
                                    // the same grouping with the same second argument.
                                    prepareStage(0, 1);
                                    break;
                                case 6: {
                                    prepareStage(45, 0);
                                    if (firstLoad) {
                                        prepareStage(53, 0);
                                        prepareStage(54, 0);
                                    }
                                    prepareStage(55, 0);
                                    prepareStage(56, 0);
                                    prepareStage(57, 0);
                                    prepareStage(60, 0);
                                    if (playIntro) {
                                        prepareStage(58, 0);
                                    }
                                    prepareStage(59, 16);
                                    if (firstLoad && ogcEnabled) {
                                        initLeaderboard();
                                    }
                                    // Example: a border of 10 and fontLineHeight 12 give width 149
                                    // - 20 - 14 = 115, capped to 104. The margin is then (149 -
                                    // 104 - 14) >> 1 = 15; the shift applies to the whole
                                    // difference because minus binds tighter. The margin is raised
                                    // to the border if the border is larger.
                                    int border = stages[45].getValue(3, 1);
                                    int width = 149 - (border << 1) - (fontLineHeight + 2);
                                    if (104 < width) {
                                        width = 104;
                                    }
                                    menuMarginLeft = 149 - width - (fontLineHeight + 2) >> 1;
                                    int minMargin;
                                    if ((minMargin = stages[45].getValue(3, 1)) > menuMarginLeft) {
                                        menuMarginLeft = minMargin;
                                    }
                                    menuMarginRight = menuMarginLeft;
                                    menuRowHeight = stages[59].getValue(1, 0);
                                    break;
                                }
                                case 7:
                                    // Track 34 is set before startMusic(0) runs.
                                    soundTrackId = 34;
                                    startMusic(0);
                                    loadStage(0, 1);
                                    break;
                                case 8:
                                    loadStage(45, 0);
                                    break;
                                case 9:
                                    if (firstLoad) {
                                        loadStage(54, 0);
                                        // The logo and splash stages are loaded and wrapped in
                                        // sprites only on a first load. The splash is placed at
                                        // (64 - offsetX, 74 - offsetY) scaled by 1024.
                                        ogcLogoSprite = new Sprite(54, stages[54], 0, 65536, 75776);
                                        loadStage(53, 0);
                                        splashSprite = new Sprite(53, stages[53], 0, (64 - offsetX) << 10, (74 - offsetY) << 10);
                                    }
                                    loadStage(55, 0);
                                    loadStage(56, 0);
                                    break;
                                case 10:
                                    loadStage(57, 0);
                                    loadStage(60, 0);
                                    if (playIntro) {
                                        loadStage(58, 0);
                                    }
                                    loadStage(59, 16);
                                    break;
                                case 11:
                                    // All four sprites come from stage 56, which step 9 loads, so
                                    // this step must come after it.
                                    menuIconSprite = new Sprite(53, stages[56], 7, 0, 0);
                                    cursorSprite = new Sprite(53, stages[56], 8, 0, 0);
                                    selectorSprite = new Sprite(53, stages[56], 9, 0, 0);
                                    markerSprite = new Sprite(53, stages[56], 10, 0, 0);
                                    break;
                                case 12: {
                                    try {
                                        // hasInfoUrl becomes true only when the property exists
                                        // and is non-empty after trimming; a missing property
                                        // throws and leaves it false.
                                        if ((infoUrl = ((MIDlet) midlet).getAppProperty("MIDlet-Info-URL").trim()).length() > 0) {
                                            hasInfoUrl = true;
                                        }
                                    } catch (Exception ignored) {
                                        hasInfoUrl = false;
                                    }
                                    prepareSound(32768);
                                    prepareSound(32791);
                                    break;
                                }
                                case 13:
                                    gameStarted = false;
                                    openRecordStore();
                                    // Seven fixed icon numbers are written, one per position, with
                                    // the selected and normal arrays given the same values.
                                    languageIcons = new int[availableLanguages.length];
                                    languageIconsSelected = new int[availableLanguages.length];
                                    languageIcons[0] = 46;
                                    languageIconsSelected[0] = 46;
                                    languageIcons[1] = 47;
                                    languageIconsSelected[1] = 47;
                                    languageIcons[2] = 49;
                                    languageIconsSelected[2] = 49;
                                    languageIcons[3] = 50;
                                    languageIconsSelected[3] = 50;
                                    languageIcons[4] = 48;
                                    languageIconsSelected[4] = 48;
                                    languageIcons[5] = 51;
                                    languageIconsSelected[5] = 51;
                                    languageIcons[6] = 52;
                                    languageIconsSelected[6] = 52;
                                    // Clears bit 0x400 on every item of menu 0, then sets it on
                                    // item 5 or item 4 depending on ogcEnabled, on item 6 when
                                    // there is no info URL, and always on item 7.
                                    for (int n = 0; n < menuItemFlags[0].length; n++) {
                                        menuItemFlags[0][n] &= ~0x400;
                                    }
                                    if (ogcEnabled) {
                                        menuItemFlags[0][5] |= 0x400;
                                    } else {
                                        menuItemFlags[0][4] |= 0x400;
                                    }
                                    if (!hasInfoUrl) {
                                        menuItemFlags[0][6] |= 0x400;
                                    }
                                    menuItemFlags[0][7] |= 0x400;
                                    setupMenus();
                                    resetMenuSelection();
                                    refreshMenuLabels();
                                    // The intro path resets the view offsets, switches to state 11
                                    // for at least 70 frames and skips the menu activation below;
                                    // the break leaves only the inner switch, so the reclaim and
                                    // loadStep increment still run.
                                    if (playIntro) {
                                        offsetY = 0;
                                        offsetX = 0;
                                        cameraY = 0;
                                        cameraX = 0;
                                        playIntro = false;
                                        introSprite = new Sprite(0, stages[0], 87, 0, 0);
                                        stateTimer = 70;
                                        gameState = 11;
                                        break;
                                    }
                                    // Title music starts only when menu 0 is on top and the load
                                    // is not a return to the menu.
                                    if (menuStack[menuDepth] == 0 && !returnToMenu) {
                                        if (isVendorBuild) {
                                            applySoundSetting(soundEnabled, false);
                                        }
                                        soundTrackId = 34;
                                        startMusic(1);
                                    }
                                    // Example: on a return with a popup pending and
                                    // Settings.enabled false, the list {0, 100, 13, 7, 6} is shown
                                    // and the flag is set, so later returns get the shorter list
                                    // without 100.
                                    if (returnToMenu && popupPending) {
                                        popupIndex = 0;
                                        resetPopup();
                                        if (Settings.enabled) {
                                            popupItems = new int[]{0, 13, 7, 6};
                                        } else {
                                            popupItems = new int[]{0, 100, 13, 7, 6};
                                            Settings.enabled = true;
                                        }
                                        popupSelection = 0;
                                        showPopup(0);
                                    }
                                    gameState = 4;
                                    menuActive = true;
                                    stages[0].alpha.reset(0);
                                    break;
                                default:
                                    break;
                            }
                            // Runs after every step, including unmatched ones, so loadStep keeps
                            // counting past the last case.
                            reclaimMemory();
                            loadStep++;
                            break;
                        }
                        case 4:
                            // Both updates receive the capped elapsed time in milliseconds.
                            updateMenu(elapsed);
                            break;
                        case 6:
                            updateGameplay(elapsed);
                            break;
                        case 7:
                            // A key in this mask ends the credits early: sounds stop and key state
                            // is cleared before changeState(15).
                            if (isKeyPressed(4096L)) {
                                stopSounds();
                                clearKeyState();
                                changeState(15);
                                break;
                            }
                            updateCredits(elapsed);
                            break;
                        case 8:
                            // The level data is marked with state 2 and the reference dropped
                            // before exitGame runs.
                            if (levelData != null) {
                                levelData.state = 2;
                                levelData = null;
                            }
                            exitGame();
                            break;
                        case 9: {
                            // Level loading: step 0 releases resources, steps 1 and 2 load level
                            // data with false then true, step 3 initialises the level and starts
                            // music, step 4 starts it with this frame's elapsed time.
                            switch (loadStep) {
                                case 0:
                                    resumingGame = false;
                                    releaseResources(false);
                                    break;
                                case 1:
                                    loadLevelData(false);
                                    break;
                                case 2:
                                    loadLevelData(true);
                                    break;
                                case 3:
                                    initLevel();
                                    startMusic(0);
                                    break;
                                case 4:
                                    startLevel(elapsed);
                                    break;
                                default:
                                    break;
                            }
                            reclaimMemory();
                            loadStep++;
                            break;
                        }
                        case 10:
                            // Intro trace: animation 85 finishes, then once the timer is down it
                            // switches to 86 with 30 frames. When 86 finishes, flags gain 0x300,
                            // which includes 0x200. The next frame with the timer at or below zero
                            // plays the sound, fades and shows the title.
                            introSprite.update();
                            if (stateTimer > 0) {
                                stateTimer--;
                            }
                            if ((introSprite.flags & 0x200) != 0 && stateTimer <= 0) {
                                introSprite = null;
                                playSound(32791);
                                startFade(1);
                                showTitle();
                                break;
                            }
                            if (introSprite.isAnimationFinished()) {
                                if (introSprite.animation == 85) {
                                    if (stateTimer <= 0) {
                                        introSprite.setAnimation(86);
                                        stateTimer = 30;
                                    }
                                    break;
                                }
                                if (introSprite.animation == 86) {
                                    introSprite.flags |= 0x300;
                                }
                            }
                            break;
                        case 11:
                            introSprite.update();
                            if (stateTimer > 0) {
                                stateTimer--;
                            }
                            // Leaves only when the intro animation has finished and all 70 frames
                            // set in step 13 have passed.
                            if (introSprite.isAnimationFinished() && stateTimer == 0) {
                                changeState(0);
                            }
                            break;
                        case 100: {
                            // The first frame only records elapsed and does not update the logo;
                            // later frames add elapsed and animate it.
                            if (stateTimer == -1) {
                                stateTimer = elapsed;
                            } else {
                                stateTimer += elapsed;
                                ogcLogoSprite.update();
                            }
                            // After 3000 ms in total, the logo and its stage are dropped, and the
                            // same 40-frame title wait as the non-online path begins.
                            if (stateTimer >= 3000) {
                                ogcLogoSprite = null;
                                stages[54] = null;
                                applySoundSetting(soundEnabled, false);
                                stateTimer = 40;
                                gameState = 2;
                                startMusic(1);
                            }
                            break;
                        }
                        default:
                            break;
                    }
                } catch (Exception ignored) {
                }
            }
            // The one-frame sets are cleared after the update, so each press, repeat or double tap
            // is seen by exactly one update.
            keysPressedThisFrame = 0;
            repeatKeys = 0;
            doubleTappedKeys = 0;
            // The loop itself never sets bit 2, so with bit 8 set it polls every 1 ms until code
            // elsewhere sets it, and only then calls onPaused.
            if ((runFlags & 8) == 8) {
                while ((runFlags & 2) != 2) {
                    try {
                        Thread.sleep(1);
                    } catch (Exception ignored) {
                    }
                }
                onPaused();
            }
            // The request is taken and cleared before the call, so a failing request is not
            // repeated; the 500 ms sleep happens only when the call returns normally.
            if (pendingPlatformRequest != null) {
                String url = pendingPlatformRequest;
                pendingPlatformRequest = null;
                try {
                    ((MIDlet) midlet).platformRequest(url);
                    Thread.sleep(500);
                } catch (Exception ignored) {
                }
            }
            // The repaint is skipped if bit 1 was cleared during this pass.
            if ((runFlags & 1) == 1) {
                repaint();
                serviceRepaints();
            }
        }
    }
}
