/*
 * Reads packed binary resources for a game canvas whose state is held almost entirely in static
 * fields. A data set is a run of numbered entries split across several files, named by a prefix
 * plus a file index. setDataFile picks the prefix and the entry boundaries. seekEntry maps a
 * global entry number to its file, loads that file's header of entry sizes on first use, and moves
 * the shared dataStream to the entry's first byte. The read methods then decode bytes,
 * little-endian values or raw arrays from that stream, each advancing streamPosition so later
 * seeks know where the stream is. closeDataFile releases the stream and tables.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameWorld extends Canvas implements Runnable, PlayerListener {
    /**
     * Two ascending boundary values starting at 0.
     */
    private static int[] menuOffsets      = new int[] { 0, 3 };
    private static int[] levelResourceIds = new int[] { 0, 38, 44 };
    /**
     * Ascending boundaries in the shape seekEntry expects from dataFileOffsets: four values
     * starting at 0 mark three consecutive entry ranges.
     */
    private static int[] bankOffsets      = new int[] { 0, 11, 44, 61 };
    /**
     * Ascending boundaries starting at 0, twenty values marking nineteen ranges.
     */
    private static int[] frameOffsets     = new int[] { 0, 1, 2, 6, 11, 19, 22, 25, 32, 39, 42, 44, 45, 54, 55, 56, 57, 59, 60, 61 };

    private static String levelName;
    private static String currentDataFileName;
    /**
     * Ascending entry boundaries: file i holds global entries from dataFileOffsets[i] up to, but
     * not including, dataFileOffsets[i + 1], so n + 1 values describe n files.
     */
    private static int[] dataFileOffsets;
    /**
     * Index of the file whose header is loaded into entryOffsets and entrySizes; -1 means none,
     * which makes the next seekEntry open a file and read its header.
     */
    private static int currentFileIndex;
    /**
     * Number of entries in the current file, which is also the length of both entry tables and of
     * its header in four-byte words.
     */
    private static int entryCount;
    /**
     * Byte offset of each local entry from the start of the current file, counting the header.
     */
    private static int[] entryOffsets;
    /**
     * Byte length of each local entry, as read from the file header.
     */
    private static int[] entrySizes;
    /**
     * Shared input stream for the current data file; every read method below consumes from it.
     */
    private static InputStream dataStream;
    /**
     * Byte offset of dataStream within the current file, kept by the read methods so seekEntry can
     * choose between skipping forward and reopening to rewind.
     */
    private static int streamPosition;
    private static boolean hasInfoUrl;
    private static String glyphTableName;
    private static String defaultText;
    private static char[] charBuffer;
    private static byte fillByte;
    private static byte animFrame3;
    public static int fontHeight;
    private static int cursorX2;
    private static int cursorY2;
    private static int viewportX;
    private static int viewportY;
    private static int scrollX;
    private static int scrollY;
    private static byte[] frameBuffer;
    private static byte[] glyphHeights;
    private static byte[] glyphTops;
    private static byte[] dataBuffer;
    private static byte[] glyphOffsetY;
    private static short[] glyphImageIndex;
    private static short[] imageCoordX;
    private static byte[] animDataA;
    private static byte[] animDataB;
    private static Engine engine;
    private static int levelIndex;
    private static int animFrame;
    private static short[][] frameData;
    private static short[][] animData;
    private static short[] cachedIds;
    private static short[][] entityKinds;
    private static int cachedCount = 0;
    private static short[][] cachedSprites;
    private static byte currentPack;
    private static short[] comboBuffer = new short[21];
    private static short[][] cachedRows = new short[5][];
    private static byte paletteIndex;
    private static short[][] entityTable;
    private static int[] actorSlots;
    private static int[] hitTimers;
    private static boolean isBusy;
    private static boolean introFlag = false;
    private static byte errorFlag = 0;
    private static int[] ordinalsC = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    private static byte frameRate = 100;
    /**
     * Taken once, when the class is initialised.
     */
    private static long elapsedTime = System.currentTimeMillis();
    private static boolean isSoundOn = true;
    private static boolean isPaused = true;
    private static boolean isInitialized = false;
    private static boolean keyLocked = false;
    private static boolean acquiring = false;
    /**
     * Eight slots each, the same count as resourceStreams, cellStarts, cellCounts and
     * actorIndices.
     */
    private static Player[] players = new Player[8];
    private static InputStream[] resourceStreams = new InputStream[8];
    private static int[] cellStarts = new int[8];
    private static int[] cellCounts = new int[8];
    private static int[] actorIndices = new int[8];
    private static byte queuedTrack;
    private static byte currentTrack3 = -1;
    private static int currentTrack = -1;
    private static int trackLoopCount;
    private static int activePlayerId = -1;
    private static int playerState;
    private static SoundState soundState;
    private static int currentTrack2 = -1;
    private static boolean audioPaused = false;
    private static boolean audioLoopWaiting = false;
    private static boolean audioRunning;
    private static int menuSelection = -1;
    private static int menuPage = 0;
    private static int menuLastSelection = -1;
    private static boolean initialized = false;
    private static LevelData levelData;
    private static long heldKeys = 0L;
    private static long lastTickB = 0L;
    private static long justPressedKeys = 0L;
    private static int keyRepeatCount;
    private static long[] keyPressTimes;
    private static long elapsedA = 0L;
    private static long elapsedB = 0L;
    private static long elapsedC = 0L;
    private static long elapsedD = 0L;
    private static int holdTimer = 0;
    /**
     * One row of key codes per entry; the first twelve use the MIDP Canvas values for the keys 0
     * to 9, pound and star, row 19 is empty and the remaining rows hold 0.
     */
    private static final int[][] keyCodeMap = new int[][] {
    { 48 }, { 49 }, { 50 }, { 51 }, { 52 }, { 53 }, { 54 }, { 55 }, { 56 }, { 57 }, { 35 }, { 42 },
    { -21 }, { -22 }, { -20 }, { -2 }, { -5 }, { -1 }, { -6 }, new int[0],
    {  0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 },
    {  0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 },
    {  0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 },
    {  0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 },
    {  0 }, { 0 }, { 0 }, { 0 }
    };
    private static GameWorld canvasInstance;
    private static boolean dirty = true;
    private static long frameTime;
    private static long frameStart = 0L;
    public static int stateFlags = 1;
    public static Random random;
    public static short autoSaveDelay;
    /**
     * Quarter wave scaled by 1000 in two-degree steps: index i holds 1000 times cos(2i degrees),
     * so index 15 gives 866, index 30 gives 500 and index 45 gives 0.
     */
    private static final short[] sinTable = new short[] {
        1000,  999,  997,  994,  990,  984,  978,  970,
         961,  951,  939,  927,  913,  898,  882,  866,
         848,  829,  809,  788,  766,  743,  719,  694,
         669,  642,  615,  587,  559,  529,  500,  469,
         438,  406,  374,  342,  309,  275,  241,  207,
         173,  139,  104,   69,   34,    0
    };
    private static Settings leaderboard = new Settings();
    private static String sessionId = null;
    private static String leaderboardCdn = null;
    private static boolean debugMode = false;
    private static String deviceId = null;
    private static String messageB = null;
    private static String accountKey = null;
    private static String messageD = null;
    private static String inputText = null;
    private static String messageF = null;
    private static String messageG = null;
    private static String cdnUrl = null;
    private static String fallbackText = null;
    public static int fontSize = 22;
    private static String altText = "08";
    private static boolean hasBonus = false;
    private static Hashtable params = null;
    private static int menuIndex = 0;
    private static int menuIndex2 = 0;
    private static int[] menuItems = null;
    /**
     * Pairs of a four-digit number and a value; the first pair maps 2000 to 255, the rest count up
     * from 192 to 254 in order.
     */
    private static int[][] entityGrid = new int[][] {
    { 2000, 255 }, { 2001, 192 }, { 2002, 193 }, { 2003, 194 }, { 2004, 195 }, { 3000, 196 }, { 3001, 197 },
    { 3002, 198 }, { 3003, 199 }, { 3004, 200 }, { 3005, 201 }, { 3006, 202 }, { 3007, 203 }, { 3008, 204 }, { 3009, 205 },
    { 3010, 206 }, { 3100, 207 }, { 3102, 208 }, { 3200, 209 }, { 3202, 210 }, { 3203, 211 }, { 3204, 212 }, { 3205, 213 },
    { 3300, 214 }, { 3302, 215 }, { 3400, 216 }, { 3402, 217 }, { 3403, 218 }, { 3500, 219 }, { 3502, 220 }, { 3503, 221 },
    { 3504, 222 }, { 3505, 223 }, { 3506, 224 }, { 3507, 225 }, { 3508, 226 }, { 3509, 227 }, { 3600, 228 }, { 3602, 229 },
    { 3603, 230 }, { 3604, 231 }, { 3605, 232 }, { 3606, 233 }, { 3607, 234 }, { 3608, 235 }, { 3609, 236 }, { 3610, 237 },
    { 4000, 238 }, { 4001, 239 }, { 4002, 240 }, { 4003, 241 }, { 4004, 242 }, { 4005, 243 }, { 6000, 244 }, { 6001, 245 },
    { 6002, 246 }, { 6003, 247 }, { 6004, 248 }, { 6005, 249 }, { 6006, 250 }, { 6007, 251 }, { 6008, 252 }, { 6009, 253 },
    { 6010, 254 }
    };
    private static Splatterhouse game;
    private static int animFrame2;
    private static boolean gameOver = false;
    private static int continueCount;
    private static boolean canContinue = true;
    private static long frameTime2 = -1L;
    public static long frameCounter = 0L;
    public static int gameState = 0;
    /**
     * Both this array and layerVisible have 61 elements.
     */
    static Stage[] sprites = new Stage[61];
    private static boolean[] layerVisible = new boolean[61];
    private static int loadBudget = 0;
    static AnimationTable player;
    static EnemyUnit exitTrigger;

    private static Sprite endScreen;
    private static Sprite effectSprite;
    private static Sprite creditsScreen;
    private static Sprite enemySprite;
    public static Sprite backSprite;
    public static Sprite editSprite;
    private static Sprite bossSprite;

    public static int currentLevel;
    private static boolean bossAlive = false;
    public static int panelWidth;
    public static int panelHeight;
    public static int panelLeft;
    public static int baseY;
    private static int scrollX2;
    private static int bottomBarHeight;
    private static int bottomY;
    public static int stageTimer = 0;
    private static int maxMenuWidth = 0;
    private static int activeSlot2;
    private static boolean leaderboardOn = false;
    private static int actionTimer = 595;
    private static String currentMessage = null;
    private static boolean fastMode = false;
    public static String reportText = null;
    private static int leaderboardChunk = -1;
    private static int leaderboardMax = 100;
    public static int[] actionQueue = new int[4];
    private static int[] progressFlags;
    public static int queueTop = -1;
    private static int blinkTick = -1;
    private static int scrollOffset = 0;
    private static int scrollLimit = 0;
    public static int cameraX2 = 0;
    public static int bestScore = 0;
    public static boolean isUnlockedLevel1 = false;
    public static boolean isUnlockedLevel2 = false;
    public static boolean isUnlockedLevel3 = false;
    public static int currentStep;
    private static boolean musicOn = false;
    private static boolean sfxOn = false;
    public static boolean flag2 = false;
    private static boolean bonusCSpawned = false;
    public static boolean flag4 = false;
    public static boolean autoFire = false;
    public static boolean flag6 = false;
    public static boolean firePressed = false;
    public static int pressedKeys = 0;
    public static boolean hasPowerUps = false;
    public static boolean debugMode2 = false;
    public static boolean easyMode = false;
    public static boolean downPressed = false;
    private static boolean[] buttonStates = new boolean[7];
    private static boolean allDone = false;
    public static boolean finished = false;
    public static int bossPhase2;
    public static boolean bonusGranted = false;
    public static int bonusPoints;
    private static int ammo = -1;
    private static long frameStart2;
    public static int hitCount2 = 0;
    public static int comboCount = 0;
    public static int armor = 0;
    private static int actionCount2 = 0;
    public static int bombs = 0;
    public static int hits = 0;
    public static int energy = 0;
    public static int ammo2 = 0;
    private static int bonusCount;
    private static boolean paused;
    private static int deathCount = 0;
    private static int killCount = 0;
    private static int hitCount = 0;
    private static int itemCount = 0;
    private static int keyCount = 0;
    private static int doorCount = 0;
    private static int savedHits = 0;
    private static int enemyCount = 0;
    private static int bulletCount = 0;
    private static int pickupCount;
    private static int checkpointCount = 0;
    private static boolean doorOpen = false;
    private static boolean flagB = false;
    private static boolean flagC = false;
    private static boolean flagD = false;
    public static boolean flagE = false;
    private static boolean flagF = false;
    private static boolean crouchHeld = false;
    private static boolean flagH = false;
    public static boolean attackHeld = false;
    private static boolean flagJ = false;
    public static boolean flagK = false;
    private static boolean flagL = false;
    public static boolean dashHeld = false;
    private static boolean flagN = false;
    public static boolean fastMode2 = false;
    private static boolean flagP = false;
    public static boolean flagQ = false;
    private static boolean flagR = false;
    private static boolean allDoneLatched = false;
    private static boolean flagT = false;
    private static boolean[] buttonStates2 = new boolean[7];
    private static boolean[] menuVisited = new boolean[7];
    public static int continues = 0;
    private static int fireDelay = 0;
    private static int[] keyCodesA;
    private static int[] imageLoadOrder;
    private static boolean readyFlag = false;
    private static boolean musicQueued = false;
    private static int[] itemXs;
    private static int[] actorKinds = new int[10];
    private static int[] itemTypes = new int[10];
    private static int[] itemCountCell = new int[1];
    private static int[][] menuRows = new int[400][2];
    private static int[] highScores = new int[10];
    private static String[][] dialogLines = new String[10][3];
    private static int dialogLine;
    private static int dialogChar;
    private static int dialogDelay;
    private static int dialogSpeed;
    private static int dialogSkip;
    private static int activeSlot = -1;
    private static int actorIndex = -1;
    private static long lastFrameTime;
    private static int animIndex;
    private static int[] animTimes = new int[10];
    private static int animSpeed = 3;
    private static boolean animLoop;
    private static int animFrame4 = 1;
    private static int animCount = 0;
    private static int animStep;
    private static boolean isSpecialMode = true;
    private static boolean isSubmitting = false;
    private static String displayText = null;
    private static String mapNameB = null;
    private static short[][] leftSprites;
    private static short[][] itemImages;
    private static short[][] centerSprites;
    private static short[] layoutA;
    private static short[] baseTiles;
    private static int dotCount = 0;
    private static boolean showingTitle = false;
    /**
     * 37 rows of varying length; row 18 is empty.
     */
    private static int[][] actionTable = new int[][] {
    { 124, 116, 48, 50, 2, 0, 120, 121, 122, 154, 43 }, { 48, 43, 43, 154, 155 },
    { 50, 51, 52, 53, 54, 55, 56, 57, 154, 155 }, { 123, 58, 59, 154, 43 }, { 125, 46, 47, 59, 154, 43 },
    { 43, 43, 43, 155 }, { 127, 58, 59, 154, 43 }, { 119, 43, 155 }, { 121, 43, 155 }, { 43, 43, 43, 43 },
    { 118, 58, 59, 154, 43 }, { 136, 137, 138, 154, 155 }, { 128, 129, 130, 131, 132, 133, 134, 135, 154, 155 },
    { 116, 117, 118, 128, 154, 155 }, { 139, 58, 59, 154, 43 }, { 60, 61, 62, 48, 50, 63, 154, 155 },
    { 140, 58, 59, 154, 43 }, { 43 }, new int[0], { 43, 43, 43, 155 }, { 4, 43, 43, 155 },
    { 2, 3, 165, 0, 4, 166, 154, 155 }, { 159, 160, 162, 163, 164, 165, 166, 167, 168, 154, 170 },
    { 187, 168, 170 }, { 188, 168, 170 }, { 189, 168, 170 }, { 164, 168, 170 }, { 167, 161, 168, 154, 155 },
    { 172, 169, 155 }, { 43, 174, 43, 43 }, { 177, 43, 155 }, { 43, 190, 43, 43 }, { 187, 168, 170 }, { 164, 168, 170 },
    { 165, 184, 170 }, { 258, 118, 43 }, { 43, 263, 141, 43 }
    };
    /**
     * Also 37 rows, with row 18 empty as in actionTable; every non-empty row starts with 0.
     */
    private static byte[][] actionFlags = new byte[][] {
    { 0, 22, 1, 2, 34, 33, 4, 5, 10, 14, 0 }, { 0, 0, 32, 14, 29 },
    { 0, 9, 9, 9, 9, 9, 9, 9, 14, 18 }, { 0, 6, 18, 14, 0 }, { 0, 27, 27, 27, 27, 0 }, { 0, 0, 0, 18 },
    { 0, 55, 18, 14, 0 }, { 0, 0, 0, 18 }, { 0, 0, 0, 18 }, { 0, 17, 0, 0 }, { 0, 12, 55, 14, 0 }, { 0, 7, 7, 14, 25 },
    { 0, 19, 19, 19, 19, 19, 19, 19, 14, 23 }, { 0, 24, 8, 20, 14, 18 }, { 0, 26, 18, 14, 0 },
    { 0, 11, 28, 1, 2, 15, 14, 11 }, { 0, 12, 18, 14, 0 }, { 0 }, new byte[0], { 0, 0, 0, 18 }, { 0, 0, 0, 18 },
    { 0, 36, 41, 33, 35, 0, 14, 60 }, { 0, 37, 38, 39, 40, 41, 0, 42, 50, 14, 51 }, { 0, 43, 47 }, { 0, 44, 48 },
    { 0, 45, 49 }, { 0, 46, 49 }, { 0, 56, 53, 14, 18 }, { 0, 52, 51 }, { 0, 0, 0, 0 }, { 0, 0, 61 }, { 0, 0, 0, 0 },
    { 0, 58, 47 }, { 0, 59, 49 }, { 0, 62, 63 }, { 0, 64, 0 }, { 0, 0, 65, 0 }
    };
    private static Animation animation = null;
    private static int currentItem = -1;
    private static Vector itemList = null;
    private static String[][] eventNames = null;
    private static Thread gameThread = null;
    static long[] stateValues = new long[17];
    private static int loadPhase;
    private static short[] currentTiles;
    private static int loadCursor;
    static int difficulty = 1;
    private static int lastState = 1;
    private static int lastMode = -1;
    private static int modeTimer;
    static int viewX;
    static int viewY;
    private static int pendingAction;
    static int actionCount;
    private static int itemIndex;
    private static int itemFlags;
    private static int itemMax;
    private static byte[] headerBytes;
    private static int itemTimer;
    private static Sprite[] enemyList;
    static int actorCount;
    private static Sprite[] actors;
    static int bulletCount2;
    private static int[] enemyXs;
    static int actorCount2;
    private static int[] actorSlotIndex;
    static int effectCount;
    static Sprite[] effectList;
    static int effectCount2;
    private static int[] effectXs;
    private static int[] effectYs = new int[8];
    private static long bossTimer = 0L;
    private static int frameSkip = 0;
    private static byte bossPhase = 0;
    static boolean cameraFollow = false;
    static int hitMask;
    private static int levelTimeLeft;
    static int cursorX;
    static int cursorY;
    static int ammoBonus;
    private static int jumpTimer;
    private static int fallTimer;
    /**
     * Groups the numbers 1 to 22 into seven consecutive runs.
     */
    private static int[][] levelGroups = new int[][] {
    { 1, 2 }, { 3, 4, 5 }, { 6, 7 }, { 8, 9, 10, 11 }, { 12, 13, 14, 15, 16, 17, 18, 19, 20 }, { 21 }, { 22 }
    };
    /**
     * 22 values, as many as the numbers spread over levelGroups.
     */
    private static int[] levelTypes = new int[] { 2, 1, 2, 1, 3, 0, 1, 0, 0, 0, 0, 0, 1, 1, 1, 0, 1, 0, 1, 1, 2, 0 };
    static boolean hasBoss;
    static int bossIndex;
    /**
     * Three rows of fourteen values each.
     */
    private static int[][] bossParams = new int[][] {
    { 15, 2, 3, 4, 6, 8, 9, 5, 4, 0, 0, -4096, -2048, 32768 },
    { 11, 12, 2, 81, 5, 6, 5, 6, 2, 1, 0, -4096, -2048, 16384 },
    { 1, 2, 3, 4, 5, 5, 5, 5, 1, 0, 0, -4096, -12288, 32768 }
    };
    private static int flashTimer;
    private static int bossPhaseTimer;
    static boolean bossActive = false;
    static boolean bossVisible;
    private static boolean levelAhead = false;
    private static boolean bossDefeated;
    static int alphaLevel;
    private static boolean gameOver2 = true;
    private static Image panelImage;
    private static Graphics backBuffer;
    private static boolean needsRedraw;
    private static int layerCount = 1;
    private static int clipX;
    private static int clipY;
    private static int patternOffsetX;
    private static int patternOffsetY;
    private static byte[] spriteDataA;
    private static byte[] spriteDataB;
    private static short mapWidthTiles;
    private static short mapHeightTiles;
    private static boolean isRetry;
    private static Image tileImage;
    private static Graphics tileGraphics;
    private static Image[] tileImages = null;
    private static int imageIndex = 0;
    static int fogMode;
    static int fogLimitY;
    private static int bossMoveSpeed;
    private static int cameraX;
    private static int cameraY;
    private static int hudH;
    private static int hudPadding;
    private static int panelTileRows;
    private static int mapPixelH;
    private static int scriptStep;
    static Sprite activeEnemy;
    private static int scriptIndex;
    private static int[][][] levelData2;
    private static int levelIndexB;

    // Selects the data file prefix and its entry ranges; forces a reload on the next seek
    private static void setDataFile(String prefix, int[] offsets) {
        // The prefix is later joined with a file index to form the file name, for example prefix
        // plus "1" for the second file.
        levelName = prefix;
        dataFileOffsets = offsets;
        // Resetting the index makes the next seekEntry reread the header even when the new data
        // set uses the same file index as the old one.
        currentFileIndex = -1;
    }

    /**
     * Drops the current file and its tables; the next seekEntry opens a file and rereads its
     * header from scratch.
     */
    private static void closeDataFile() {
        entryOffsets = null;
        entrySizes = null;
        try {
            // Any error from closing is ignored, including the one a null stream would raise, so
            // the fields below are always cleared.
            dataStream.close();
        } catch (Exception ignored) {}
        dataStream = null;
        // Requests a collection so the released tables and stream buffers can be reclaimed.
        System.gc();
        currentFileIndex = -1;
    }

    // Opens the data file holding the entry (if not open yet) and positions the stream at its start
    private static boolean seekEntry(int entry) {
        // Any exception, from a bad entry number, a missing file or a failed read, ends in a false
        // result.
        try {
            // Stays -1 when the entry lies outside every range; the array lookups below then fail
            // and the method returns false.
            int fileIndex = -1;
            // Linear search over the ranges; with boundaries {0, 11, 44, 61}, entry 20 falls in
            // [11, 44) and selects file 1.
            for (int index = 0; index < dataFileOffsets.length - 1; index++) {
                if (entry >= dataFileOffsets[index] && entry < dataFileOffsets[index + 1]) {
                    fileIndex = index;
                    break;
                }
            }
            // The header is loaded only when the entry is in a different file; entries in the same
            // file reuse the tables.
            if (currentFileIndex != fileIndex) {
                currentFileIndex = fileIndex;
                // Entry count is the width of the file's range; for file 1 above it is 44 - 11 =
                // 33.
                entryOffsets = new int[entryCount = dataFileOffsets[fileIndex + 1] - dataFileOffsets[fileIndex]];
                entrySizes = new int[entryCount];
                currentDataFileName = new StringBuffer().append(levelName).append(currentFileIndex).toString();
                // Releases the previous file's stream before opening the new one.
                if (dataStream != null) {
                    dataStream.close();
                    dataStream = null;
                }
                dataStream = openDataStream(currentDataFileName);
                // The file starts with one size word per entry
                streamPosition = 4 * entryCount;
                entryOffsets[0] = streamPosition;
                // Reads one size per entry; streamPosition is not changed here because it already
                // holds the header's end.
                for (int index = 0; index < entryCount; index++) {
                    entrySizes[index] = readStreamInt(dataStream);
                }
                // Each entry starts where the one before ends: if entry 0 is 50 bytes long, entry
                // 1 starts at 132 + 50 = 182.
                for (int index = 1; index < entryCount; index++) {
                    entryOffsets[index] = entryOffsets[index - 1] + entrySizes[index - 1];
                }
            }
            // Converts the global entry to its index within the file: entry 20 in file 1 becomes
            // 20 - 11 = 9.
            int localIndex = entry - dataFileOffsets[currentFileIndex];
            // A target ahead of the stream is reached by skipping the gap; one behind it needs the
            // file reopened, since the stream only moves forward.
            if (entryOffsets[localIndex] > streamPosition) {
                dataStream.skip(entryOffsets[localIndex] - streamPosition);
            } else if (entryOffsets[localIndex] < streamPosition) {
                // After reopening, the skip counts from byte 0, so the full absolute offset is
                // skipped.
                dataStream.close();
                (dataStream = openDataStream(currentDataFileName)).skip(entryOffsets[localIndex]);
            }
            // When the target equals the current position nothing is skipped and the stream is
            // used as is.
            streamPosition = entryOffsets[localIndex];
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Signed byte read; at the end of the stream read returns -1, which becomes byte -1 and still
     * advances the position.
     */
    static byte readByte() {
        try {
            byte value = (byte) dataStream.read();
            streamPosition++;
            return value;
        } catch (IOException ex) {
            // On an I/O error the result is 0 and streamPosition is left unchanged.
            return 0;
        }
    }

    /**
     * Returns the byte as a value from 0 to 255; at end of stream the -1 masks to 255.
     */
    static short readUnsignedByte() {
        try {
            short value = (short) (dataStream.read() & 0xff);
            streamPosition++;
            return value;
        } catch (IOException ex) {
            return 0;
        }
    }

    // Little-endian 16-bit value
    static short readShort() {
        try {
            // The first byte is the low one: bytes 0x34, 0x12 give 0x1234 = 4660; sums of 0x8000
            // or more turn negative in the cast to short.
            short value = (short) ((dataStream.read() & 0xff) + ((dataStream.read() & 0xff) << 8));
            streamPosition += 2;
            return value;
        } catch (IOException ex) {
            return 0;
        }
    }

    // Little-endian 32-bit value
    static int readInt() {
        try {
            // Bytes are combined low to high: 0x01, 0x00, 0x00, 0x00 give 1; a high byte of 0x80
            // or more makes the int negative.
            int value = (dataStream.read() & 0xff) + ((dataStream.read() & 0xff) << 8) + ((dataStream.read() & 0xff) << 16)
                    + ((dataStream.read() & 0xff) << 24);
            streamPosition += 4;
            return value;
        } catch (IOException ex) {
            return 0;
        }
    }

    /**
     * Allocates an array of the given length and fills it with one read call from the current
     * position.
     */
    static byte[] readBytes(int length) {
        try {
            byte[] bytes = new byte[length];
            // The position grows by the count that read returns, which can be smaller than length;
            // any unfilled tail of the array stays zero.
            streamPosition += dataStream.read(bytes);
            return bytes;
        } catch (IOException ex) {
            // An I/O error returns null instead of an array, so callers need to check the result.
            return null;
        }
    }
}
