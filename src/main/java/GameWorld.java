/*
 * Reads packed binary resources for a game canvas whose state is held almost entirely in static
 * fields. A data set is a run of numbered entries split across several files, named by a prefix
 * plus a file index. setDataFile picks the prefix and the entry boundaries. seekEntry maps a
 * global entry number to its file, loads that file's header of entry sizes on first use, and moves
 * the shared dataStream to the entry's first byte. The read methods then decode bytes,
 * little-endian values or raw arrays from that stream, each advancing streamPosition so later
 * seeks know where the stream is. closeDataFile releases the stream and tables.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameWorld extends Canvas implements Runnable, PlayerListener {
    /**
     * Two ascending boundary values starting at 0.
     */
    private static int[] fontFileOffsets      = new int[] { 0, 3 };
    private static int[] levelFileOffsets = new int[] { 0, 38, 44 };
    /**
     * Ascending boundaries in the shape seekEntry expects from dataFileOffsets: four values
     * starting at 0 mark three consecutive entry ranges.
     */
    private static int[] bankOffsets      = new int[] { 0, 11, 44, 61 };
    /**
     * Ascending boundaries starting at 0, twenty values marking nineteen ranges.
     */
    private static int[] imagePackIndex     = new int[] { 0, 1, 2, 6, 11, 19, 22, 25, 32, 39, 42, 44, 45, 54, 55, 56, 57, 59, 60, 61 };

    private static String dataFilePrefix;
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
    private static String pendingUrl;
    private static String infoUrl;
    private static char[] glyphChars;
    private static byte breakAdvance;
    private static byte defaultLetterSpacing;
    public static int fontHeight;
    private static int maxCapitalHeight;
    private static int maxCapitalAscent;
    private static int maxLetterHeight;
    private static int maxLetterAscent;
    private static int simpleGlyphCount;
    private static int compositeGlyphCount;
    private static byte[] glyphAdvance;
    private static byte[] glyphHeight;
    private static byte[] glyphAscent;
    private static byte[] glyphOffsetX;
    private static byte[] glyphOffsetY;
    private static short[] glyphComposite;
    private static short[] compositeParts;
    private static byte[] compositeOffsetsX;
    private static byte[] compositeOffsetY;
    private static ImageStrip glyphStrip;
    private static int baselineOffset;
    private static int letterSpacing;
    private static short[][] refStrings;
    private static short[][] expandedStrings;
    private static short[] refStringIds;
    private static short[][] stringParts;
    private static int refStringCount = 0;
    private static short[][] packStrings;
    private static byte currentPack;
    private static short[] packSlots = new short[21];
    private static short[][] lineBreakCache = new short[5][];
    private static byte nextEvictSlot;
    private static short[][] languageNamesById;
    private static int[] usableLanguages;
    private static int[] languageIds;
    private static boolean packLoaded;
    private static boolean saveDisabled = false;
    private static byte errorFlag = 0;
    private static int[] soundPriorities = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    private static byte soundVolume = 100;
    /**
     * Time of the last accepted queueSound request; starts at class initialisation.
     */
    private static long lastSoundTime = System.currentTimeMillis();
    private static boolean playMusic = true;
    private static boolean playEffects = true;
    private static boolean audioSuspended = false;
    private static boolean playersLocked = false;
    private static boolean acquiring = false;
    /**
     * Eight slots each, the same count as resourceStreams, cellStarts, slotTracks and
     * slotPlaysLeft.
     */
    private static Player[] players = new Player[8];
    private static InputStream[] resourceStreams = new InputStream[8];
    private static int[] cellStarts = new int[8];
    private static int[] slotTracks = new int[8];
    private static int[] slotPlaysLeft = new int[8];
    private static byte activeCount;
    private static byte loopSlot = -1;
    private static int suspendedLoopTrack = -1;
    private static int suspendedPlaysLeft;
    private static int parkedLoopTrack = -1;
    private static int parkedLoopParam;
    private static SoundBank soundBank;
    private static int replaySlot = -1;
    private static boolean audioPaused = false;
    private static boolean audioLoopWaiting = false;
    private static boolean audioRunning;
    private static int requestedTrack = -1;
    private static int requestedParam = 0;
    private static int stopRequestTrack = -1;
    private static boolean initialized = false;
    private static LevelData levelData;
    private static long heldKeys = 0L;
    private static long pendingPresses = 0L;
    private static long keysPressedThisFrame = 0L;
    private static int buttonCount;
    private static long[] lastPressTicks;
    private static long doubleTappedKeys = 0L;
    private static long releasedKeys = 0L;
    private static long repeatedKeys = 0L;
    private static long lastRepeatTime = 0L;
    private static int inputBlockFrames = 0;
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
    private static boolean padFrames = true;
    private static long frameTime;
    private static long frameStart = 0L;
    public static int stateFlags = 1;
    public static Random random;
    public static short interruptThreshold;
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
    private static boolean isLoggedIn = false;
    private static String accountName = null;
    private static String accountPassword = null;
    private static String accountEmail = null;
    private static String passwordConfirm = null;
    private static String profileName = null;
    private static String profileEmail = null;
    private static String savedName = null;
    private static String savedPassword = null;
    private static String savedEmail = null;
    public static int serviceVersion = 22;
    private static String altText = "08";
    private static boolean rememberLogin = false;
    private static Hashtable params = null;
    private static int errorCode = 0;
    static int operationIndex = 0;
    private static int[] operationQueue = null;
    /**
     * Pairs of a four-digit number and a value; the first pair maps 2000 to 255, the rest count up
     * from 192 to 254 in order.
     */
    private static int[][] codeToText = new int[][] {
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
    private static GameMIDlet game;
    private static int waitAnimFrame;
    private static boolean isVendorBuild = false;
    private static int tickCount;
    private static boolean checkVendor = true;
    private static long stateTimer = -1L;
    public static long frameCounter = 0L;
    public static int gameState = 0;
    /**
     * Both this array and sheetNeeded have 61 elements.
     */
    static SpriteSheet[] sprites = new SpriteSheet[61];
    private static boolean[] sheetNeeded = new boolean[61];
    private static int loadBudget = 0;
    static AnimationTable player;
    static EnemyUnit exitTrigger;

    private static Sprite creditsAnimation;
    private static Sprite splashSprite;
    private static Sprite introSprite;
    private static Sprite upArrowSprite;
    public static Sprite downArrowSprite;
    public static Sprite leftArrowSprite;
    private static Sprite rightArrowSprite;

    public static int currentMusic;
    private static boolean saveLoaded = false;
    public static int panelWidth;
    public static int panelHeight;
    public static int panelLeft;
    public static int baseY;
    private static int topBarHeight;
    private static int bottomBarHeight;
    private static int menuTop;
    public static int type4Kills = 0;
    private static int maxScoreWidth = 0;
    private static int languageIndex;
    private static boolean showLanguageMenu = false;
    private static int splashCountdown = 595;
    private static String cachedText = null;
    private static boolean ogcEnabled = false;
    public static String ogcServerUrl = null;
    private static int leaderboardChunk = -1;
    private static int leaderboardMax = 100;
    public static int[] awardQueue = new int[4];
    private static int[] optionHeights;
    public static int awardQueueTop = -1;
    private static int messageTimer = -1;
    private static int optionScroll = 0;
    private static int scrollLimit = 0;
    public static int lifetimePoints = 0;
    public static int awardPoints = 0;
    public static boolean score20000Award = false;
    public static boolean score40000Award = false;
    public static boolean score80000Award = false;
    public static int currentStep;
    private static boolean stage2Award = false;
    private static boolean stage5Award = false;
    public static boolean enemy23Award = false;
    private static boolean stage11Award = false;
    public static boolean enemy34Award = false;
    public static boolean boss41Award = false;
    public static boolean clearAward = false;
    public static boolean stage1KillsAward = false;
    public static int type40Kills = 0;
    public static boolean normalClearAward = false;
    public static boolean hardClearAward = false;
    public static boolean noGameOverAward = false;
    public static boolean noGameOverRun = false;
    private static boolean[] worldFlags = new boolean[7];
    private static boolean allDone = false;
    public static boolean attack3KillsAward = false;
    public static int attack3Kills;
    public static boolean attack1KillsAward = false;
    public static int attack1KillsForAward;
    private static int playSeconds = -1;
    private static long playClockStart;
    public static int totalClears = 0;
    public static int normalClears = 0;
    public static int hardClears = 0;
    private static int actionCount2 = 0;
    public static int bombs = 0;
    public static int attack1Kills = 0;
    public static int attack2Kills = 0;
    public static int totalKills = 0;
    private static int bonusCount;
    private static boolean paused;
    private static int playSecondsSnapshot = 0;
    private static int totalClearsSnapshot = 0;
    private static int normalClearsSnapshot = 0;
    private static int hardClearsSnapshot = 0;
    private static int actionCount2Snapshot = 0;
    private static int bombsSnapshot = 0;
    private static int attack1KillsSnapshot = 0;
    private static int attack2KillsSnapshot = 0;
    private static int totalKillsSnapshot = 0;
    private static int bonusCountSnapshot;
    private static int lifetimePointsSnapshot = 0;
    private static boolean stage2AwardLatched = false;
    private static boolean stage2AwardSnapshot = false;
    private static boolean stage5AwardLatched = false;
    private static boolean stage5AwardSnapshot = false;
    public static boolean enemy23AwardLatched = false;
    private static boolean enemy23AwardSnapshot = false;
    private static boolean stage11AwardLatched = false;
    private static boolean stage11AwardSnapshot = false;
    public static boolean enemy34AwardLatched = false;
    private static boolean enemy34AwardSnapshot = false;
    public static boolean boss41AwardLatched = false;
    private static boolean boss41AwardSnapshot = false;
    public static boolean clearAwardLatched = false;
    private static boolean clearAwardSnapshot = false;
    public static boolean stage1KillsAwardLatched = false;
    private static boolean stage1KillsAwardSnapshot = false;
    public static boolean noGameOverAwardLatched = false;
    private static boolean noGameOverAwardSnapshot = false;
    private static boolean allDoneLatched = false;
    private static boolean allDoneSnapshot = false;
    private static boolean[] worldFlagsLatched = new boolean[7];
    private static boolean[] worldFlagsSnapshot = new boolean[7];
    public static int attack3KillsLatched = 0;
    private static int attack3KillsSnapshot = 0;
    private static int[] languageSpriteIds;
    private static int[] languageImageIds;
    private static boolean autoSave = false;
    private static boolean musicQueued = false;
    private static int[] currentLabels;
    private static int[] screenStack = new int[10];
    private static int[] savedSlots = new int[10];
    private static int[] textIdCell = new int[1];
    private static int[][] lineTable = new int[400][2];
    private static int[] highScores = new int[10];
    private static String[][] dialogLines = new String[10][3];
    private static int lineCount;
    private static int dialogChar;
    private static int visibleLines;
    private static int dialogSpeed;
    private static int menuItem;
    private static int activeSlot = -1;
    private static int screenDepth = -1;
    private static long lastFrameTime;
    private static int cursorRow;
    private static int[] savedCursorRows = new int[10];
    private static int visibleRows = 3;
    private static boolean soundEnabled;
    private static int scoreView = 1;
    private static int tableIndex = 0;
    private static int pageLines;
    private static boolean isSpecialMode = true;
    private static boolean isSubmitting = false;
    private static String displayText = null;
    private static String mapNameB = null;
    private static short[][] languageLeftLabels;
    private static short[][] languageRightLabels;
    private static short[][] languageNames;
    private static short[] errorText;
    private static short[] baseTiles;
    private static int dotCount = 0;
    private static boolean showingTitle = false;
    /**
     * 37 rows of varying length; row 18 is empty.
     */
    private static int[][] screenLabels = new int[][] {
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
     * Also 37 rows, with row 18 empty as in screenLabels; every non-empty row starts with 0.
     */
    private static byte[][] menuActions = new byte[][] {
    { 0, 22, 1, 2, 34, 33, 4, 5, 10, 14, 0 }, { 0, 0, 32, 14, 29 },
    { 0, 9, 9, 9, 9, 9, 9, 9, 14, 18 }, { 0, 6, 18, 14, 0 }, { 0, 27, 27, 27, 27, 0 }, { 0, 0, 0, 18 },
    { 0, 55, 18, 14, 0 }, { 0, 0, 0, 18 }, { 0, 0, 0, 18 }, { 0, 17, 0, 0 }, { 0, 12, 55, 14, 0 }, { 0, 7, 7, 14, 25 },
    { 0, 19, 19, 19, 19, 19, 19, 19, 14, 23 }, { 0, 24, 8, 20, 14, 18 }, { 0, 26, 18, 14, 0 },
    { 0, 11, 28, 1, 2, 15, 14, 11 }, { 0, 12, 18, 14, 0 }, { 0 }, new byte[0], { 0, 0, 0, 18 }, { 0, 0, 0, 18 },
    { 0, 36, 41, 33, 35, 0, 14, 60 }, { 0, 37, 38, 39, 40, 41, 0, 42, 50, 14, 51 }, { 0, 43, 47 }, { 0, 44, 48 },
    { 0, 45, 49 }, { 0, 46, 49 }, { 0, 56, 53, 14, 18 }, { 0, 52, 51 }, { 0, 0, 0, 0 }, { 0, 0, 61 }, { 0, 0, 0, 0 },
    { 0, 58, 47 }, { 0, 59, 49 }, { 0, 62, 63 }, { 0, 64, 0 }, { 0, 0, 65, 0 }
    };
    private static TextInputField textInput = null;
    private static int currentItem = -1;
    private static Vector records = null;
    private static String[][] scoreRows = null;
    private static Thread gameThread = null;
    static long[] stateValues = new long[17];
    private static int stateTicks;
    private static short[] levelTitle;
    private static int loadIndex;
    static int stage = 1;
    private static int highestStage = 1;
    private static int entryPoint = -1;
    private static int tileVariant;
    static int viewX;
    static int viewY;
    private static int startViewY;
    static int mapWidthFixed;
    private static int mapHeightFixed;
    private static int shakeX;
    private static int shakeY;
    private static byte[] headerBytes;
    private static int enemySlotCount;
    private static Sprite[] enemyList;
    static int actorCount;
    private static Sprite[] actors;
    static int itemSlotCount;
    private static int[] itemSlots;
    static int targetSlotCount;
    private static int[] targetSlots;
    static int triggerCount;
    static Sprite[] triggers;
    static int effectSlotCount;
    private static int[] effectSlots;
    private static int[] effectYs = new int[8];
    private static long bossTimer = 0L;
    private static int stage2Spawns = 0;
    private static byte bossPhase = 0;
    static boolean scriptActive = false;
    static int nextStage;
    private static int nextEntryPoint;
    static int lives;
    static int health;
    static int score;
    private static int checkpointX;
    private static int restartScore;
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
    static boolean scriptRunning;
    static int rightBound;
    /**
     * Three rows of fourteen values each.
     */
    private static int[][] spawnParams = new int[][] {
    { 15, 2, 3, 4, 6, 8, 9, 5, 4, 0, 0, -4096, -2048, 32768 },
    { 11, 12, 2, 81, 5, 6, 5, 6, 2, 1, 0, -4096, -2048, 16384 },
    { 1, 2, 3, 4, 5, 5, 5, 5, 1, 0, 0, -4096, -12288, 32768 }
    };
    private static int flashTimer;
    private static int bannerTimer;
    static boolean hardMode = false;
    static boolean practiceMode;
    private static boolean levelAhead = false;
    private static boolean bossDefeated;
    static int hudDirty;
    private static boolean fullRedraw = true;
    private static Image panelImage;
    private static Graphics backBuffer;
    private static boolean needsRedraw;
    private static int mapRepeat = 1;
    private static int clipX;
    private static int clipY;
    private static int patternOffsetX;
    private static int patternOffsetY;
    private static byte[] tileMap;
    private static byte[] tileTransforms;
    private static short mapWidthTiles;
    private static short mapRows;
    private static boolean tileBufferReady;
    private static Image tileImage;
    private static Graphics tileGraphics;
    private static Image[] tileImages = null;
    private static int tileSetIndex = 0;
    static int fogMode;
    static int fogLimitY;
    private static int autoScrollSpeed;
    private static int cameraX;
    private static int cameraY;
    private static int bufferCols;
    private static int bufferWidth;
    private static int panelTileRows;
    private static int mapPixelH;
    private static int scriptStep;
    static Sprite scriptTrigger;
    private static int scriptIndex;
    private static int[][][] scriptTables;
    private static int shakeVelocity;

    // Selects the data file prefix and its entry ranges; forces a reload on the next seek
    private static void setDataFile(String prefix, int[] offsets) {
        // The prefix is later joined with a file index to form the file name, for example prefix
        // plus "1" for the second file.
        dataFilePrefix = prefix;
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
                currentDataFileName = new StringBuffer().append(dataFilePrefix).append(currentFileIndex).toString();
                // Releases the previous file's stream before opening the new one.
                if (dataStream != null) {
                    dataStream.close();
                    dataStream = null;
                }
                dataStream = openResource(currentDataFileName);
                // The file starts with one size word per entry
                streamPosition = 4 * entryCount;
                entryOffsets[0] = streamPosition;
                // Reads one size per entry; streamPosition is not changed here because it already
                // holds the header's end.
                for (int index = 0; index < entryCount; index++) {
                    entrySizes[index] = readLittleEndianInt(dataStream);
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
                new DataInputStream(dataStream).skipBytes(entryOffsets[localIndex] - streamPosition);
            } else if (entryOffsets[localIndex] < streamPosition) {
                // After reopening, the skip counts from byte 0, so the full absolute offset is
                // skipped.
                dataStream.close();
                new DataInputStream(dataStream = openResource(currentDataFileName)).skipBytes(entryOffsets[localIndex]);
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
     * Allocates an array of the given length and fills it from the current position.
     */
    static byte[] readBytes(int length) {
        try {
            byte[] bytes = new byte[length];
            // Reads until the array is full; a stream that ends first is an I/O error.
            new DataInputStream(dataStream).readFully(bytes);
            streamPosition += length;
            return bytes;
        } catch (IOException ex) {
            // An I/O error returns null instead of an array, so callers need to check the result.
            return null;
        }
    }

    /*
     * Reads game data and text from packed resource files and draws strings of glyph indices with a
     * sprite-sheet font. readDataEntry maps a global entry index to a numbered file through the active
     * range table, parses that file's size header and streams forward to the entry, so reading entries
     * in ascending order avoids reopening the file. Text comes in packs of short arrays; strings
     * holding 0xffff references are kept apart and spliced with part strings on demand, and both the
     * expansions and their line-break tables are cached. Drawing measures with glyphAdvance plus
     * letterSpacing, breaks lines with computeLineBreaks, and draws each glyph through a clip onto the
     * current font frame. loadGlyphTable must run before encodeText, decodeShape or line breaking.
     */


	/**
	 * Returns the bytes of the entry at a global index, or null on any exception; an index outside
	 * every range leaves the file index at -1, an array access then throws and the result is null.
	 */
	private static byte[] readDataEntry(int dataIndex) {
		try {
			int entryFileIndex = -1;
			for(int j=0; j<dataFileOffsets.length-1; j++){
				if(dataIndex >= dataFileOffsets[j]
						&& dataIndex < dataFileOffsets[j+1]){
					entryFileIndex = j;
					break;
				}
			}

			// The header is parsed again only when the entry is in another file; with
			// bankOffsets, indices 12 and then 40 both stay in file 1 and reuse entryOffsets.
			if(currentFileIndex != entryFileIndex) {
				int index;
				currentFileIndex = entryFileIndex;
				entryOffsets = new int[entryCount = dataFileOffsets[entryFileIndex + 1] - dataFileOffsets[entryFileIndex]];
				entrySizes = new int[entryCount];
				currentDataFileName = dataFilePrefix + currentFileIndex;
				if(dataStream != null) {
					dataStream.close();
					dataStream = null;
				}
				dataStream = openResource(currentDataFileName);
				// the file starts with one little-endian size per entry
				streamPosition = 4 * entryCount;
				// Entry data begins right after the header, so with 3 entries the first offset is
				// 12 and each later offset adds the previous entry's size.
				entryOffsets[0] = streamPosition;
				for(index = 0; index<entryCount; index++) {
					entrySizes[index] = readLittleEndianInt(dataStream);
				}
				for(index = 1; index<entryCount; index++){
					entryOffsets[index] = entryOffsets[index - 1] + entrySizes[index - 1];
				}
			}
			dataIndex -= dataFileOffsets[currentFileIndex];
			int entryStart = entryOffsets[dataIndex];
			if(entryStart > streamPosition){
				// Skipping forward keeps the stream open, which makes ascending reads the cheapest
				// order.
				new DataInputStream(dataStream).skipBytes(entryStart - streamPosition);
			}else if(entryStart < streamPosition) {
				// cannot seek backwards, so reopen the file
				dataStream.close();
				dataStream = openResource(currentDataFileName);
				new DataInputStream(dataStream).skipBytes(entryStart);
			}
			byte buf[] = new byte[entrySizes[dataIndex]];
			new DataInputStream(dataStream).readFully(buf);
			streamPosition = entryStart + buf.length;
			return buf;

		}catch (Exception exception) {
			return null;
		}
	}


	private static short readUnsignedByte(byte buf[], int index) {
		return (short)(buf[index] & 0xff);
	}

	/**
	 * Big-endian: bytes 0x01, 0x02 give 258.
	 */
	private static int readBigEndianShort(byte buf[], int index) {
		return (buf[index + 1] & 0xff) + ((buf[index] & 0xff) << 8) & 0xffff;
	}

	/**
	 * Little-endian: bytes 0x01, 0x02 give 513.
	 */
	private static int readLittleEndianShort(byte buf[], int index) {
		return (buf[index] & 0xff) + ((buf[index + 1] & 0xff) << 8);
	}

	/**
	 * Four bytes, lowest first; an IOException yields 0, and a read of -1 at end of stream is
	 * masked to 0xff.
	 */
	private static int readLittleEndianInt(InputStream sourceStream) {
		try {
			return (sourceStream.read() & 0xff) + ((sourceStream.read() & 0xff) << 8) + ((sourceStream.read() & 0xff) << 16) + ((sourceStream.read() & 0xff) << 24);
		}catch (IOException ignore) {
			return 0;
		}
	}

	/**
	 * Minus one pixel between glyphs; measureShapeRange takes one spacing back off so the trailing
	 * gap is not counted.
	 */
	public static void resetLetterSpacing() {
		letterSpacing = -1;
	}

	/**
	 * Builds the table encodeText and decodeShape use, where glyph index i stands for
	 * glyphChars[i]. It runs only once because a non-null table returns early; it reads entry 0 of
	 * the font data, a big-endian count followed by that many big-endian chars, then calls
	 * closeDataFile.
	 */
	private static void loadGlyphTable(){
		if(glyphChars != null){
			return;
		}
		setDataFile("fn", fontFileOffsets);
		int offset = 0;
		byte buf[] = readDataEntry(offset);
		int glyphCount = readBigEndianShort(buf, offset);
		offset += 2;

		// one extra glyph at the end, used as the terminator character
		glyphChars = new char[glyphCount + 1];
		glyphChars[glyphCount] = (char) 0xb6;

		for(int j = 0; j<glyphCount; j++) {
			glyphChars[j] = (char)readBigEndianShort(buf, offset);
			offset += 2;
		}

		closeDataFile();
	}

	/**
	 * Draws glyph indices startStr to endStr inclusive from one pen position and returns early if
	 * either index lies past the array. Anchor bits choose the vertical reference (0x40 baseline,
	 * 0x20 bottom, 2 middle) and the horizontal one (1 centre, 8 right), measured over the same
	 * range.
	 */
	private static void drawStringShape(Graphics agraphics, short[] data, int drawx, int drawy, int startStr, int endStr, int anchor){
		if(startStr >= data.length) {
			return;

		}if(endStr >= data.length) {
			return;
		}

		if((anchor & 0x40) != 0) {
			drawy -= baselineOffset;

		}else if((anchor & 0x20) != 0) {
			drawy -= fontHeight;

		}else if((anchor & 2) != 0) {
			drawy -= fontHeight >> 1;
		}

		if((anchor &  1) != 0) {
			drawx -= measureShapeRange(data, startStr, endStr) >> 1;

		}else if((anchor &  8) != 0) {
			drawx -= measureShapeRange(data, startStr, endStr);
		}

		// adjust y offset for text drawing
		drawy += baselineOffset;

		// cache current clip
		int oldClipX = agraphics.getClipX();
		int oldClipY = agraphics.getClipY();
		int oldClipW = agraphics.getClipWidth();
		int oldClipH = agraphics.getClipHeight();

		// 0xffff marks a string reference, 0xfffe a line break
		int cur_char;
		// Reference markers are skipped without moving the pen; a line break only advances by
		// breakAdvance and does not start a new row, so callers draw one line per call.
		for(int i = startStr; i <= endStr; i++) {
			if((cur_char = data[i] & 0xffff) != 0xffff) {
				if(cur_char != 0xfffe) {
					drawGlyph(agraphics, cur_char, drawx, drawy);
					drawx += (cur_char & 0xffff) == 0xfffe ? breakAdvance : (glyphAdvance[(cur_char & 0xffff)] + letterSpacing);

				}else {
					drawx += breakAdvance;
				}
			}
		}
		// Restores the clip that drawGlyph narrowed for every glyph.
		agraphics.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
	}

	/**
	 * Draws one glyph at the pen. A composite entry points at a pair of parts in the composite
	 * arrays, drawn recursively: a negative second x offset shifts the first part right by its
	 * magnitude and leaves the second at the pen, otherwise each part uses its own x offset.
	 */
	private static void drawGlyph(Graphics agraphics, int index, int drawx, int drawy) {
		if(glyphComposite[index] != -1) {
			// composite glyph: drawn as two other glyphs
			int partIndex = glyphComposite[index];
			int firstPartX;
			byte w;
			if(compositeOffsetsX[partIndex+1] < 0){
				firstPartX = -compositeOffsetsX[partIndex+1];
				w = 0;
			}else{
				firstPartX = compositeOffsetsX[partIndex];
				w = compositeOffsetsX[partIndex+1];
			}

			drawGlyph(agraphics, compositeParts[partIndex], drawx + firstPartX, drawy + compositeOffsetY[partIndex]);

			partIndex++;
			drawGlyph(agraphics, compositeParts[partIndex], drawx + w, drawy + compositeOffsetY[partIndex]);
			return;
		}
		int glyphLeft = drawx;
		// The glyph box sits glyphAscent above the pen, and the frame is drawn so that source
		// point (glyphOffsetX, glyphOffsetY) lands on the box's top-left corner while the clip
		// cuts out just this glyph.
		int glyphTop = drawy - glyphAscent[index];

		byte w = glyphAdvance[index], h = glyphHeight[index];
		int anchx = glyphOffsetX[index] & 0xff;
		int anchy = glyphOffsetY[index] & 0xff;

		// Glyphs of zero size, or whose box lies wholly outside 0..128 across or 0..149 down, are
		// not drawn.
		if(glyphLeft <= 128 && glyphTop <= 149 && glyphLeft + w >= 0 && glyphTop + h >= 0 && w != 0 && h != 0) {
			agraphics.setClip(glyphLeft, glyphTop, w, h);

			ImageStrip fontStrip = glyphStrip;
			// Anchor 20 is Graphics.TOP | Graphics.LEFT.
			agraphics.drawImage(fontStrip.images[fontStrip.frameIndex], glyphLeft - anchx, glyphTop - anchy, 20);
		}
	}

	/**
	 * Builds glyph indices for a decimal number and draws them. For -45 the counting loop gives
	 * one sign plus two digits, so str becomes [2, 7, 8].
	 */
	private static void drawNumber(Graphics agraphics, int number, int x, int y, int anchor){
		int offset = 0, i, end = 0;
		int nnumber = number;
		boolean neg;
		if(neg = number < 0){
			offset++;
			end = 1;
		}

		do{
			offset++;
			nnumber /= 10;
		}while(nnumber != 0);

		short str[] = new short[offset];

		if(neg == true){
			// glyph 2 is the minus sign
			str[0] = 2;
			number = -number;
		}

		// digit glyphs start at 3
		for(offset--, i = offset; i >= end; i--){
			str[i] = (short)(3 + (number % 10));
			number /= 10;
		}

		drawStringShape(agraphics, str, x, y, 0, str.length-1, anchor);
	}

	private static int measureShape(short[] data){
		return measureShapeRange(data, 0, data == null ? 0 : data.length-1);
	}

	/**
	 * Returns the widest line in the inclusive range: each glyph adds its width plus
	 * letterSpacing, 0xfffe closes a line and 0xffff markers add nothing. One spacing is taken off
	 * at the end, so widths 4 and 5 with spacing 1 give 11 - 1 = 10; a null array gives
	 * -letterSpacing.
	 */
	private static int measureShapeRange(short[] data, int strStart, int strEnd) {
		int width = 0, temp_w = 0;

		if(data != null) {
			for(int i = strStart; i <= strEnd; i++) {
				int cur_char;
				if((cur_char = data[i] & 0xffff) != 0xffff){
					if(cur_char == 0xfffe) {
						if(temp_w > width){
							width = temp_w;
						}
						temp_w = 0;

					}else {
						temp_w += (data[i] & 0xffff) == 0xfffe ? breakAdvance : (glyphAdvance[(data[i] & 0xffff)] + letterSpacing);
					}
				}
			}
		}

		if(temp_w > width) {
			width = temp_w;
		}
		width -= letterSpacing;

		return width;
	}

	public static void selectFontStyle(int spriteFrame) {
		glyphStrip.select(spriteFrame);
	}

	private static boolean isUpperCase(char theChar) {
		// Check for upper case characters
		if((theChar >= 'A') && (theChar <= 'Z')) {
			return(true);
		}

		// Default.
		return(false);
	}

	/**
	 * Linear search of the reference string ids; -1 when the id is not a reference string.
	 */
	private static int findCachedIndex(int id){
		for(int i = 0; i < refStringCount; i++){
			if(refStringIds[i] == id){
				return i;
			}
		}
		return -1;
	}

	/**
	 * Replacing a part drops every expansion that refers to it so getShape rebuilds them.
	 */
	private static void setPartString(int id, String str){
		stringParts[id] = encodeText(str);
		invalidateStrings(id);
	}

	private static void setPartShape(int id, int src_id){
		stringParts[id] = getShape(src_id);
		invalidateStrings(id);
	}

	/**
	 * Clears the expansion of each reference string that contains 0xffff followed by the part id;
	 * its line-break table is evicted later, when getShape expands it again.
	 */
	private static void invalidateStrings(int id){
		// walk through cached strings..
		for(int i = 0; i<refStringCount; i++){
			if(refStrings[i] != null){
				for(int d = 0; d < refStrings[i].length-1; d++){
					// if value of data = 0xffff && next value == id..
					if((refStrings[i][d] & 0xffff) == 0xffff && refStrings[i][d+1] == id){
						expandedStrings[i] = null;
						break;
					}
				}
			}
		}
	}

	/**
	 * Two passes: the first sizes the output and loads any missing part through loadText, the
	 * second copies. For [5, 0xffff, 2, 6] with part 2 of length 3 the size is 4 - 2 + 3 = 5.
	 */
	private static short[] expandStringRefs(int sid){
		short[] data = refStrings[sid];
		int outsize = data.length;

		for(int i = 0; i < data.length; i++){
			if((data[i] & 0xffff) == 0xffff){
				outsize -= 2; // FFFF, ID = 2 shorts.
				i++; // skip ID.
				short ref = data[i];
				if(stringParts[ref] == null){
					stringParts[ref] = loadText(ref);
				}
				outsize += stringParts[ref].length; // length of string identified by ID.
			}
		}

		int outindex = 0;
		short[] out = new short[outsize];

		for(int i = 0; i < data.length; i++){
			if((data[i] & 0xffff) == 0xffff){
				i++;
				for(int d = 0; d < stringParts[data[i]].length; d++){
					out[outindex++] = stringParts[data[i]][d];
				}
			}else{
				out[outindex++] = data[i];
			}
		}

		return out;
	}

	/**
	 * A big-endian length then that many big-endian shorts; on an exception it returns the array
	 * as far as it was filled, or null if it was never allocated.
	 */
	private static short[] readShortArray(DataInputStream in){
		short data[] = null;
		try{
			data = new short[in.readShort()];
			for(int i = 0; i<data.length; i++){
				data[i] = (short)(((in.readByte()&0xff) << 8) + (in.readByte()&0xff));
			}
		}catch(Exception ex){}
		return data;
	}

	/**
	 * Null when the read fails.
	 */
	private static String readUtfString(DataInputStream in){
		String data = null;
		try{
			data = in.readUTF();
		}catch(Exception ex){}
		return data;
	}

	/**
	 * Reuses the cached table only when both the width and the letterSpacing it was built with
	 * match; otherwise it recomputes into the slot findSlot chose and stamps the id into element
	 * 0.
	 */
	private static short[] getCachedShape(int id, int maxWidth){
		int index = findSlot(id, true);
		if(lineBreakCache[index] != null && lineBreakCache[index][1] == maxWidth && lineBreakCache[index][2] == letterSpacing){
			return lineBreakCache[index];
		}
		lineBreakCache[index] = computeLineBreaks(getShape(id), maxWidth);
		lineBreakCache[index][0] = (short)id;
		return lineBreakCache[index];
	}

	/*
	 * Result layout: [0] string id (-1 until set), [1] max width, [2] letter spacing,
	 * then one (end index, line width) pair per line.
	 */
	private static short[] computeLineBreaks(short[] data, int maxWidth){
		// With maxWidth 10, spacing 0, five glyphs of width 4 and glyph 0 at index 2, index 2
		// raises the width to 12, so the result is [-1, 10, 0, 2, 8, 4, 8]: one line through index
		// 2 measuring 8, then one through index 4 measuring 8.
		int width = 0, temp_w = 0, start = 0, end = 0, newsize = (data.length<<1) + 3;
		int out[] = new int[newsize];
		int outindex = 3;

		out[0] = -1;
		out[1] = maxWidth;
		out[2] = letterSpacing;

		for(int i = 0; i < data.length; i++){
			if((data[i] & 0xffff) == 0xfffe){ // Check for and handle newline strings.
				// Place another line in the array, continue.
				out[outindex++] = i;
				out[outindex++] = width;
				start = i+1;
				width = 0;
				end = i;
				temp_w = 0;
				continue;
			}

			// glyphs 0, 2 and the terminator glyph are break opportunities
			if(data[i] == 0    ||
					data[i] == 2    ||
					data[i] == glyphChars.length-1){
				// Remembers the latest break opportunity and the width before it, so an
				// overflowing line ends there.
				end = i;
				temp_w = width;
			}

			width += (data[i]&0xffff) == 0xfffe ? breakAdvance : (glyphAdvance[(data[i]&0xffff)] + letterSpacing);

			// The running width carries one trailing letterSpacing, hence the allowance.
			if(width > maxWidth+letterSpacing){ // exceeded width? Needs to be broken down into new line.
				// no usable break opportunity: break right before the current glyph
				if(end ==0 || (outindex > 3 && end == out[outindex-2])){
					end = i-1;
					temp_w = measureShapeRange(data, start, i-1);
				}
				out[outindex++] = end;
				out[outindex++] = temp_w;
				// The next line starts after the break, and its width is measured again from there
				// through the current glyph.
				start = end+1;
				width = measureShapeRange(data, start, i);
			}
		}
		// Adds the last line unless the text ended exactly at a break.
		if(data.length > 0 && start != data.length){
			out[outindex++] = data.length-1;
			out[outindex++] = width;
		}

		// convert to shorts.
		short[] shorts = new short[outindex];
		for(int i = 0; i<outindex; i++){
			// Ends and widths are truncated to short, so they must fit in 16 bits.
			shorts[i] = (short)out[i];
		}

		return shorts;
	}

	/**
	 * Returns the slot holding sid; otherwise, with flag set, the first empty slot or, if none,
	 * the round-robin victim after clearing it; without flag it returns -1, which evictSlot
	 * ignores.
	 */
	private static int findSlot(int sid, boolean flag){
		int emptySlot = -1;
		for(int i = 0; i < 5; i++){
			if(lineBreakCache[i] == null){
				if(flag && emptySlot < 0){
					emptySlot = i;
				}
			}else if(lineBreakCache[i][0] == sid){
				return i;
			}
		}
		if(emptySlot >= 0){
			return emptySlot;
		}else if(flag){
			int index = nextEvictSlot;
			evictSlot(nextEvictSlot);  // replace the next slot in order.
			return index;
		}else{
			return -1;
		}
	}

	/**
	 * Clears an occupied slot in range; nextEvictSlot moves on, cycling 0 to 4, only when it is
	 * the slot cleared.
	 */
	private static void evictSlot(int index){
		if(index >= 0 && index < 5 && lineBreakCache[index] != null){
			if(nextEvictSlot == index){
				nextEvictSlot = (byte)((nextEvictSlot+1) % 5);
			}
			lineBreakCache[index] = null;
		}
	}

	/**
	 * Switches to another pack number: the reference list is emptied before the reloads so
	 * loadPack rebuilds it, each slot that held a pack is reloaded, and line-break tables,
	 * expansions and all 40 parts are cleared.
	 */
	private static void initPackCache(int area){
		currentPack = (byte)area;
		refStringCount = 0;
		for(int i = 0; i < 37; i++){
			refStringIds[i] = -1;
		}
		for(int i = 0; i < 7; i++){
			if(packSlots[i] != -1){
				loadPack(i);
			}
		}
		for(int i = 0; i < 5; i++){
			lineBreakCache[i] = null;
		}
		if(expandedStrings != null){
			for(int i = 0; i < 37; i++){
				expandedStrings[i] = null;
			}
		}
		if(stringParts != null){
			for(int i = 0; i < 40; i++){
				stringParts[i] = null;
			}
		}
	}

	private static boolean packExists(int zone, int i){

		try{
			// Opens only the pack's first file; any failure reports false.
			DataInputStream din = openResource("PACK"+zone+"_"+0);

			din.close();
			return true;
		}catch(Exception ex){
			return false;
		}
	}

	/**
	 * Reads file PACK<pack>_<slot>: a start id, a count, then count short arrays stored as strings
	 * from the start id on. Arrays containing 0xffff move to refStrings, replacing an entry with
	 * the same id, and are removed from packStrings so getShape expands them.
	 */
	private static void loadPack(int index){

		if(packSlots[index] == currentPack){ // pack is already loaded.
			return;
		}
		try{
			DataInputStream din = openResource("PACK"+currentPack+"_"+index);

			short sid = 0, count = 0;
			try{
				sid = din.readShort();
				count = din.readShort();
			}catch(Exception e){}

			packSlots[index+7] = sid;
			packSlots[index+14] = count;

			boolean containsStringRef;
			for(int i = 0; i<count; i++){

				int cursid = sid+i;

				packStrings[cursid] = readShortArray(din);
				containsStringRef = false;

				for(int d = 0; d < packStrings[cursid].length; d++){
					if((packStrings[cursid][d] & 0xffff) == 0xffff){
						containsStringRef = true;
						break;
					}
				}
				// strings with references are kept apart and expanded on demand
				if(containsStringRef){
					int psid = -1;
					for(int m = 0; m<refStringCount; m++){
						if(refStringIds[m] == cursid){
							psid = m;
						}
					}
					if(psid == -1){
						refStrings[refStringCount] = packStrings[cursid];
						refStringIds[refStringCount++] = (short)cursid;
					}else{
						refStrings[psid] = packStrings[cursid];
						refStringIds[psid] = (short)cursid;
					}
					packStrings[cursid] = null;
				}
			}
			din.close();

			System.gc();

			// The slot is marked only after the whole file was read; an exception leaves the
			// previous mark.
			packSlots[index] = (short)currentPack;
			if(packLoaded != true){
				packLoaded = true;
			}

		}catch(Exception e){}
	}

	/**
	 * For each loaded slot, drops its strings, their expansions and line-break tables, then marks
	 * the slot empty.
	 */
	private static void unloadPacks(){
		for(int i = 0; i<7; i++){
			if(packSlots[i] != -1){
				int sidindex = 7+i;
				int sid = packSlots[sidindex];
				short count = packSlots[14+i];
				for(int d = 0; d < count; d++){
					packStrings[sid] = null;
					int index;
					if((index = findCachedIndex(sid)) >= 0){
						expandedStrings[index] = null;
					}
					evictSlot(findSlot(sid, false));
					sid++;
				}
				packSlots[i] = -1;
			}
		}
	}

	public static void drawShape(Graphics agraphics, short[] data, int x, int y, int anchor){
		drawShapeAligned(agraphics, data, 0, data.length-1, x, y, anchor);
	}

	private static void drawShapeById(Graphics agraphics, int id, int x, int y, int anchor){
		short[] data = getShape(id);
		drawShapeAligned(agraphics, data, 0, data.length-1, x, y, anchor);
	}

	/**
	 * Applies horizontal alignment here from the width of range 0..end, then clears those bits and
	 * adds 0x10, a bit drawStringShape does not test.
	 */
	private static void drawShapeAligned(Graphics agraphics, short[] data, int off, int end, int x, int y, int anchor){
		int drawx = x;
		int refAnchor = anchor;
		if((anchor & 0x01) != 0){
			drawx -= measureShapeRange(data, 0, end) >> 1;
			refAnchor &= ~0x01;
		}else if((anchor & 0x08) != 0){
			drawx -= measureShapeRange(data, 0, end);
			refAnchor &= ~0x08;
		}
		drawStringShape(agraphics, data, drawx, y, 0, end, refAnchor | 0x10);
	}

	private static boolean drawWrappedShape(Graphics agraphics, int id, int x, int y, int maxWidth, int maxHeight, int startLine, int anchor){
		return drawLines(agraphics, getShape(id), getCachedShape(id, maxWidth), x, y, maxWidth, maxHeight, startLine, anchor);
	}

	/**
	 * Computes breaks again on every call and always centres in both directions.
	 */
	private static boolean drawWrappedText(Graphics agraphics, short[] data, int x, int y, int maxWidth, int maxHeight){
		return drawLines(agraphics, data, computeLineBreaks(data, maxWidth), x, y, maxWidth, maxHeight, 0, 0x03);
	}

	/** Returns false if not all lines fit into the given height. */
	private static boolean drawLines(Graphics agraphics, short[] data, short[] lines, int x, int y, int maxWidth, int maxHeight, int startLine, int anchor){
		// Each line is one pair after the three header values.
		int numLines = (lines.length - 3)/2;

		if(startLine >= numLines){
			return true;
		}

		int linePixels = fontHeight;
		int start = 0;

		// Vertical centring; if the lines overflow the box only half of maxHeight modulo the line
		// height is added. Three lines of 12 in a height of 50 move down by 7.
		if((anchor & 0x02) != 0){
			int offsetHeight;
			if((offsetHeight = ((maxHeight - numLines*linePixels)/2)) > 0){
				y += offsetHeight;
			}else{
				y += (maxHeight%linePixels)/2;
			}
		}

		// Bottom alignment moves down by the free space; otherwise startLine skips the lines that
		// do not fit, clamped at 0.
		if((anchor & 0x20) != 0){
			int offsetHeight;
			if((offsetHeight = maxHeight - numLines * linePixels) > 0){
				y += offsetHeight;
			}else if(((startLine = numLines - (maxHeight)/linePixels)) < 0){
				startLine = 0;
			}
		}

		boolean center = false;
		boolean right = false;

		if((anchor & 0x01) != 0){
			center = true;
			x += maxWidth>>1;

		}else if((anchor & 0x08) != 0){
			right= true;
			x += maxWidth;
		}

		// Last y at which a whole line still fits in the box.
		int end = maxHeight + (y - linePixels);
		if(startLine != 0){
			// A later first line begins one past the previous line's end index.
			start = lines[3+ ((startLine-1)<<1)] + 1;
		}

		int offset;
		for(int i = startLine; i < numLines; i++){

			int index = 3 + (i<<1);

			offset = 0;
			if(center){
				offset = lines[index+1] / 2;
			}

			if(right){
				offset = lines[index+1];
			}

			// Each line's left edge comes from its stored width, and 0x14 holds none of the
			// alignment bits drawStringShape tests.
			drawStringShape(agraphics, data, x-offset, y, start, lines[index], 0x14);

			y += linePixels;

			// Returns false only when lines remain undrawn.
			if(y > end && i<numLines-1){
				return false;
			}

			start = lines[index] + 1;
		}
		return true;

	}

	/**
	 * Returns string 80 directly when it has no references; otherwise it expands it with part 3
	 * swapped for the shape of partShapeId, restores part 3, and leaves the result uncached.
	 */
	private static short[] getTitleShape(int id, int packnum, int partShapeId){
		if(packStrings[80] != null){
			return packStrings[80];
		}
		int sid = findCachedIndex(80);

		// expand string 80 with part 3 temporarily replaced
		short[] temp = stringParts[3];
		stringParts[3] = getShape(partShapeId);

		short[] data = expandStringRefs(sid);
		stringParts[3] = temp;

		return data;
	}

	/**
	 * Plain strings come from packStrings; reference strings are expanded once into
	 * expandedStrings, and a fresh expansion evicts that string's line-break table so it is
	 * rebuilt from the new glyphs.
	 */
	private static short[] getShape(int id){ // sid
		if(packStrings[id] == null){
			int sid = findCachedIndex(id);
			if(expandedStrings[sid] == null){
				expandedStrings[sid] = expandStringRefs(sid);
				evictSlot(findSlot(refStringIds[sid], false));
			}
			return expandedStrings[sid];
		}else{
			return packStrings[id];
		}
	}

	/**
	 * Maps each char to its glyph index by a linear search of glyphChars and '\n' to 0xfffe; a
	 * char missing from the table makes the whole result null.
	 */
	public static short[] encodeText(String str){
		int n = str.length();
		char[]  s = str.toCharArray();
		short[] glyphCodes = new short[n];


		for(int i = 0; i < n; ++i){
			char c = s[i];


			if(c != '\n'){
				int l = 0;
				for(l = 0; l < glyphChars.length; ++l){
					if(c == glyphChars[l]){
						glyphCodes[i] = (short)l;
						break;
					}
				}

				if(l == glyphChars.length){ // char was not found in glyph table.

					return null;
				}
			}else{
				glyphCodes[i] = (short)0xfffe;
			}
		}
		return glyphCodes;
	}

	/**
	 * Number of lines the string wraps into at this width.
	 */
	private static int countLines(int id, int maxWidth){
		return (getCachedShape(id, maxWidth).length-3)/2;
	}

	/**
	 * Turns glyph indices back into chars, with 0xfffe becoming '\n'.
	 */
	private static String decodeShape(int id){
		short[] data;
		if((data = getShape(id)) == null){
			return "";
		}
		int len = data.length;
		StringBuffer sb = new StringBuffer();
		for(int i = 0; i < len; i++){
			int char_id;
			if((char_id = data[i] & 0xffff) == 0xfffe) {
				sb.append('\n');
			}else{
				sb.append(glyphChars[char_id]);
			}
		}
		return sb.toString();
	}

	public static int measureText(String s){
		return measureShape(encodeText(s));
	}

	/**
	 * Opens the named record store, creating it when it is not listed or the open fails; if every
	 * open fails the result is null. A store whose next record id is 1 has never held a record, so
	 * four empty records are added, taking ids 1 to 4.
	 */
	private static RecordStore openSaveStore(String storeName){
		RecordStore recordstore = null;
		String[] recordStoreNames = null;
		int i = 0;

		try {
			recordStoreNames = RecordStore.listRecordStores();
		}catch (Exception exception) {
		}

		if(recordStoreNames != null) {
			try {
				while (i < recordStoreNames.length) {
					if (recordStoreNames[i].compareTo(storeName) == 0){
						recordstore = RecordStore.openRecordStore(storeName, false);
						break;
					}
					++i;
				}

				if (i == recordStoreNames.length) {
					recordstore = RecordStore.openRecordStore(storeName, true);
				}
			}catch (Exception exception) {
			}
		}

		if (recordstore == null) {
			try {
				recordstore = RecordStore.openRecordStore(storeName, true);

			}catch (Exception exception3) {
			}
		}
		try {
			// a new store gets four empty records
			if (recordstore.getNextRecordID() == 1) {
				i = 0;
				try{
					while(i<4){
						recordstore.addRecord(new byte[0], 0, 0);
						++i;
					}
				}catch (Exception exception1) {
				}
			}
		}catch (Exception exception2 ) {
		}
		return recordstore;
	}

    /*
     * Persists save data in a record store, plays up to eight MIDI tracks and turns device key codes
     * into bitmasks for the game loop. Sound requests go through a handshake: queueSound and
     * queueStop only write pending-request fields, and audioLoop, running on its own thread, reads
     * them to start, stop or restart players. Callers that must change the players directly
     * (stopAllSounds, resetPlayers) first call pauseAudioThread so that audioLoop is asleep while they
     * work. keyPressed rebuilds the players and replays parked requests when a confirm key is pressed
     * in the pause state. httpRequest polls a LevelData worker while repainting the canvas.
     */

    /**
     * Upper bound for every loop over the parallel slot arrays players, resourceStreams,
     * cellStarts, slotTracks and slotPlaysLeft.
     */
    private final static byte MAX_SOUNDS = 8;
    /**
     * A track with this bit set skips the 300 ms throttle in queueSound, is parked in
     * parkedLoopTrack while audioSuspended is set, is gated by playMusic rather than playEffects, and
     * its slot is recorded in loopSlot.
     */
    private final static int LOOP_BIT = 0x8000;

    /**
     * Bitmask over keyCodeMap rows; while bit 2 of stateFlags is set, only keys in this mask are
     * acted on by keyPressed.
     */
    private final static int KEY_MASK_CONFIRM = 0x80020;

    /**
     * The low nine bits of a track code name the resource and index soundPriorities; for example 0x8005
     * & 0x1ff = 5 loads "/a5".
     */
    private final static int TRACK_INDEX_MASK = 0x1ff;
    /**
     * Bits 13 and 14 of a track code are read as (track >> 13) & 3; a nonzero value makes
     * acquirePlayer return 0 and audioLoop skip the request, and createPlayer stores it in
     * cellStarts.
     */
    private final static int TRACK_MODE_SHIFT = 13;
    private final static int TRACK_MODE_MASK = 3;

    /**
     * Returns null when the flag is set, the record is absent or any exception occurs.
     */
    private static ByteArrayInputStream readRecord( final int itemID )
    {
        ByteArrayInputStream result = null;
        byte[] buf;
        RecordStore storage;
        if( saveDisabled ) return null;
        storage = openSaveStore( "SplatterHouseRMS" );
        try
        {
            // Record store ids start at 1, so item 0 is record 1.
            if( (buf = storage.getRecord( itemID + 1 )) != null ) result = new ByteArrayInputStream( buf );
            storage.closeRecordStore();
        }
        catch( final Exception ex )
        {
            try{ storage.closeRecordStore(); }catch( final Exception ex2 ){}
        }
        return result;
    }

    /**
     * Overwrites record itemID + 1 and returns true on success. A failure sets saveDisabled for good
     * and errorFlag to 1; a success sets errorFlag to 0 but leaves saveDisabled as it was.
     */
    private static boolean writeRecord( final int itemID, final ByteArrayOutputStream data )
    {
        boolean res;
        byte[] buf;
        RecordStore storage = null;
        if( saveDisabled ) return false;
        res = false;
        try
        {
            buf = data.toByteArray();
            storage = openSaveStore( "SplatterHouseRMS" );
            storage.setRecord( itemID + 1, buf, 0, buf.length );
            storage.closeRecordStore();
            res = true;
        }
        catch( final Exception ex )
        {
            res = false;
            try{ storage.closeRecordStore(); }catch( final Exception ex2 ){}
        }
        saveDisabled |= !res;
        errorFlag = (byte) (!res ? 1 : 0);
        return res;
    }

    /**
     * Frees a slot completely: marks it empty, closes its player, clears its param and drops it as
     * the looping slot.
     */
    private static void resetTrack( final int i )
    {
        slotTracks[i] = -1;
        cellStarts[i] = -1;
        closePlayer( i );
        slotPlaysLeft[i] = 0;
        if( i == loopSlot ) loopSlot = -1;
    }

    /**
     * Nulling the player is what lets acquirePlayer treat the slot as free.
     */
    private static void closePlayer( final int idx)
    {
        try
        {
            if( players[idx] != null )
            {
                players[idx].close();
                players[idx] = null;
                resourceStreams[idx] = null;
            }
        }
        catch( final Throwable t ){}
    }

    /**
     * Sets the VolumeControl level from soundVolume, which the constructor reads from the first byte
     * of "c.p", before starting; all errors are swallowed. A player that closed itself at the end
     * of its track is made again, with the listener when the slot has plays left.
     */
    private static void startPlayer(final int idx )
    {
        try
        {
            if( players[idx].getState() == Player.CLOSED ) { createPlayer( idx ); if( slotPlaysLeft[idx] != 0 ) players[idx].addPlayerListener( canvasInstance ); }
            VolumeControl vol;
            if( (vol = (VolumeControl) ((Controllable) players[idx]).getControl("VolumeControl")) != null )
                vol.setLevel( GameWorld.soundVolume );
            players[idx].start();
            }
        catch( final Throwable t ){}
    }

    /**
     * Example: slotTracks 0x2007 opens "/a7" and stores 1 in cellStarts. On any failure slotTracks
     * becomes -1, which acquirePlayer checks after the call.
     */
    private static void createPlayer( final int idx )
    {
        try
        {
            resourceStreams[idx] = openResource( "a" + (slotTracks[idx] & TRACK_INDEX_MASK) );
            cellStarts[idx] = slotTracks[idx] >> TRACK_MODE_SHIFT & TRACK_MODE_MASK;
            players[idx] = Manager.createPlayer( resourceStreams[idx], "audio/midi" );
            players[idx].realize();
        }
        catch( final Throwable t )
        {
            slotTracks[idx] = -1;
        }
    }

    /**
     * Stops and deallocates but keeps the player object, so the slot can be restarted; it also
     * drops the parked looping request if it was this track.
     */
    private static void stopPlayer( final int idx )
    {
        try
        {
            players[idx].stop();
            players[idx].deallocate();
        }
        catch( final Throwable ex ){}
        slotPlaysLeft[idx] = 0;
        if( parkedLoopTrack == slotTracks[idx] ) parkedLoopTrack = -1;
    }

    /**
     * Returns only after audioLoop has reached its sleep and set audioPaused; the caller must
     * clear audioLoopWaiting afterwards to let the loop go on.
     */
    private static void pauseAudioThread()
    {
        audioLoopWaiting = true;
        while( !audioPaused ) try{ Thread.sleep( 1  ); }catch( final Exception ex ){}
    }

    /**
     * If an idle slot already holds this track, that index is returned and its player reused
     * without reloading. Otherwise the first null slot is used, or else the highest idle slot that
     * is not the looping one is reset. The chosen slot gets a new player, and -1 is returned if
     * creation fails.
     */
    private static int acquirePlayer( final int track )
    {
        int lastIdleSlot;
        int firstEmptySlot;
        int i;
        int cell;
        // Set for the whole call and cleared on every return path.
        acquiring = true;
        waitWhileBusy();
        if( audioSuspended )
        {
            acquiring = false;
            return -1;
        }
        else if( (track >> TRACK_MODE_SHIFT & TRACK_MODE_MASK) >= 1 )
        {
            acquiring = false;
            return 0;
        }
        firstEmptySlot = -1;
        lastIdleSlot = -1;
        for( i = 0; i < MAX_SOUNDS; ++i )
        {
            if( players[i] == null )
            {
                if( firstEmptySlot < 0 ) firstEmptySlot = i;
            }
            else if( players[i].getState() != Player.STARTED &&
                    i != loopSlot )
            {
                lastIdleSlot = i;
                if( slotTracks[i] == track ) break;
            }
        }
        if( i < MAX_SOUNDS )
        {
            acquiring = false;
            return i;
        }
        else
        {
            if( firstEmptySlot >= 0 ) i = firstEmptySlot;
            else
            {
                i = lastIdleSlot;
                resetTrack( lastIdleSlot ); // free up slot
            }
        }
        slotTracks[i] = track;
        createPlayer( i );
        if( slotTracks[i] < 0 ) i = -1;
        acquiring = false;
        return i;
    }

    /**
     * Posts a play request for audioLoop. Non-looping requests within 300 ms of the last accepted
     * one are dropped; for example, a call 200 ms after another is ignored. A request still
     * pending gets one 1 ms sleep and is then replaced.
     */
    private static void queueSound( final int track, final int param )
    {
        long tm;
        waitWhileBusy();
        if( audioSuspended )
        {
            if( (track & LOOP_BIT) != 0 )
            {
                parkedLoopTrack = track;
                parkedLoopParam = param;
            }
            return;
        }
        if( ((tm = System.currentTimeMillis()) - lastSoundTime) < 300 && (track & LOOP_BIT) == 0 ) return;
        lastSoundTime = tm;
        if( requestedTrack >= 0 ) try{ Thread.sleep( 1 ); }catch( final Exception ex ){}
        requestedTrack = track;
        requestedParam = param;
    }

    private static void waitWhileBusy()
    {
        while( playersLocked ) try{ Thread.sleep( 1 ); }catch( final Exception ex ){}
    }

    /**
     * Parks the audio thread, closes every slot, clears the looping and current tracks, then lets
     * the thread go on.
     */
    private static void stopAllSounds( final boolean resume )
    {
        parkedLoopTrack = -1;
        waitWhileBusy();
        if( !audioSuspended )
        {
            pauseAudioThread();
            for( int i = 0; i < MAX_SOUNDS; ++i )
                if( players[i] != null ) resetTrack( i );
            suspendedLoopTrack = loopSlot = -1;
            audioLoopWaiting = false;
            System.gc();
        }
    }

    /**
     * Posts a stop request for audioLoop, ignored if the same one is already pending; while
     * audioSuspended is set, only suspendedLoopTrack gets through.
     */
    private static void queueStop( final int track )
    {
        if( parkedLoopTrack == track ) parkedLoopTrack = -1;
        if( audioSuspended )
        {
            if( track != suspendedLoopTrack )
            {
                return;
            }
        }
        if( stopRequestTrack == track ) return;
        // Waits until audioLoop has taken the previous stop request, so none is overwritten.
        while( stopRequestTrack >= 0 ) try{Thread.sleep( 1 );}catch( final Exception ex ){}
            stopRequestTrack = track;
    }

    /**
     * Unlike stopAllSounds, this stops started players but keeps them loaded for reuse.
     */
    private static void resetPlayers()
    {
        if( !audioSuspended )
        {
            pauseAudioThread();
            for( int i = 0; i < MAX_SOUNDS; ++i )
            {
                // The else pairs with the inner if, so a loaded slot that is not started only has
                // its param cleared, and empty slots are untouched.
                if( slotTracks[i] >= 0 )
                     if( players[i].getState() == Player.STARTED ) stopPlayer( i );
                else slotPlaysLeft[i] = 0;
            }
            suspendedLoopTrack = loopSlot = -1;
            audioLoopWaiting = false;
        }
    }

    /**
     * track >= 0 matches that exact code, -3 matches any started looping track, and -1 or any
     * other negative matches any started player.
     */
    public static boolean isPlaying( final int track )
    {
        int i;
        for( i = 0; i < MAX_SOUNDS; ++i )
        {
            if( players[i] == null ) continue;
            if( players[i].getState() == Player.STARTED )
            {
                if( track >= 0 )
                {
                    if( track == slotTracks[i] ) return true;
                }
                else if( track == -1 ) return true;
                else if( track == -3 )
                {
                    if( (slotTracks[i] & LOOP_BIT) != 0 ) return true;
                }
                else return true;
            }
        }
        return false;
    }

    /**
     * Each pass handles the stop request, then the restart request, then the play request, and
     * then sleeps in 50 ms steps for as long as audioLoopWaiting is set.
     */
    public static void audioLoop()
    {
        audioRunning = true;
        do
        {
            // The single-pass do/while lets each break skip the rest of the request handling and
            // go straight to the sleep.
            do
            {
                if( stopRequestTrack >= 0 )
                {
                    final int i = stopRequestTrack;
                    for( int i2 = 0; i2 < MAX_SOUNDS; ++i2 )
                    {
                        if( slotTracks[i2] == i )
                            if( players[i2].getState() == Player.STARTED ) stopPlayer( i2 );
                        else slotPlaysLeft[i2] = 0;
                    }
                    // A stop for the track that is pending play also cancels that play.
                    if( stopRequestTrack == requestedTrack ) requestedTrack = -1;
                    stopRequestTrack = -1;
                }
                if( replaySlot != -1 )
                {
                    final int i = replaySlot;
                    try
                    {
                        players[i].setMediaTime( 0 );
                    }
                    catch( final Throwable t ){}
                    startPlayer( i );
                    try
                    {
                        players[i].setMediaTime( 0 );
                    }
                    catch( final Throwable t ){}
                    replaySlot = -1;
                }
                if( requestedTrack >= 0 )
                {
                    final int track = requestedTrack;
                    requestedTrack = -1;

                    final int param = requestedParam;

                    int i;
                    if( audioSuspended )
                    {
                        if( (track & LOOP_BIT) != 0 )
                        {
                            parkedLoopTrack = track;
                            parkedLoopParam = param;
                        }
                        break;
                    }
                    else if( (track >> TRACK_MODE_SHIFT & TRACK_MODE_MASK) >= 1 )
                    {
                        break;
                    }
                    // Counts started players and deallocates prefetched ones; null slots are
                    // marked empty.
                    activeCount = 0;
                    for( i = 0; i < MAX_SOUNDS; ++i )
                    {
                        if( players[i] != null )
                        {
                            if( players[i].getState() == Player.STARTED ) ++activeCount;
                            else if( players[i].getState() == Player.PREFETCHED )
                                players[i].deallocate();
                        }
                        else // no player
                        {
                            slotTracks[i] = -1;
                        }
                    }
                    // A looping request needs playMusic and any other request needs playEffects, or
                    // the request is dropped.
                    boolean isLoop;
                    if( (isLoop = (track & LOOP_BIT) != 0) && !playMusic ||
                            !isLoop && !playEffects ) break;
                    // Only the first started slot is checked. Example: a looping track of ordinal
                    // 2 plays and a looping request of ordinal 3 arrives, so the old one stops and
                    // the new one starts; a request of ordinal 2 or lower is dropped. Non-looping
                    // requests are always dropped while anything plays.
                    for( i = 0; i < MAX_SOUNDS; ++i )
                        if( players[i] != null && players[i].getState() == Player.STARTED ) break;
                    if( i != MAX_SOUNDS )
                    {
                        if( !isLoop ) break;
                        if( soundPriorities[slotTracks[i] & TRACK_INDEX_MASK] >= soundPriorities[track & TRACK_INDEX_MASK] ) break;
                        stopPlayer( i );
                    }
                    int idx;
                    if( (idx = acquirePlayer( track )) >= 0 )
                    {
                        if( isLoop ) loopSlot = (byte) idx;
                        // With param 1 the slot's param is left unchanged and no listener is
                        // added.
                        if( param != 1 )
                        {
                            slotPlaysLeft[idx] = param;
                            players[idx].addPlayerListener( canvasInstance );
                        }
                        startPlayer( idx );
                        try
                        {
                            players[idx].setMediaTime( 0 );
                        }
                        catch( final Throwable t ){}
                    }
                }
            }
            while( false );
            audioPaused = true;
            do
            {
                try
                {
                    Thread.sleep( 50 );
                }
                catch( final Exception ex ){}
            }
            while( audioLoopWaiting );
            audioPaused = false;
        }
        while( audioRunning );
    }

    /**
     * Stops playing players before storing the new sound setting.
     */
    private static void setSoundEnabled( final boolean musicEnabled, final boolean effectsEnabled )
    {
        resetPlayers();
        playMusic = musicEnabled;
        playEffects = effectsEnabled;
    }

    /**
     * Same load with no data to store.
     */
    public static boolean httpGet(final String requestUrl )
    {
        return httpRequest( requestUrl, null );
    }

    /**
     * Resets levelData for a new load, then polls every 50 ms until its state becomes 6 (returns
     * true) or 5 (returns false).
     */
    public static boolean httpRequest( final String requestUrl, final byte[] requestBody )
    {
        final LevelData levelDataHolder;
        final byte[] saveData;
        final String saveName;
        LevelData lh = (levelDataHolder = levelData);
        saveData = requestBody;
        saveName = requestUrl;
        levelDataHolder.buffer = null;
        lh.timeoutRemaining = lh.timeoutDuration;
        lh.loadedCount = lh.totalCount = 0;
        lh.state = 1;
        lh.reset();
        lh.stage = 1;
        lh.saveName = saveName;
        lh.saveData = saveData;
        long elapsed = 0;
        lh.timeoutDuration = 10000;
        while( true )
        {
            if( levelData.state == 6 || levelData.state == 5 ) break;
            final long ticks = tickElapsed();
            LevelData current = levelData;
            lh = current;
            // The countdown runs off tickElapsed deltas; on expiry the worker is stopped, marked
            // abandoned, set to state 5 and stage 2, and started again on a new thread.
            if( current.timeoutRemaining != 0 )
            {
                if( (current.timeoutRemaining -= ticks) <= 0 )
                {
                    current.timeoutRemaining = 0;
                    current.stop();
                    current.abandoned = true;
                    current.state = 5;
                    current.stage = 2;
                    System.gc();
                    new Thread( current ).start();
                }
            }
            
            // These keys cancel the load: the worker is stopped and false is returned.
            if( wasPressed( 9217L ) )
            {
                levelData.stop();
                return false;
            }
            
            resetInputState();
            // waitAnimFrame cycles 0, 1, 2; repaint and serviceRepaints paint at once on each poll.
            waitAnimFrame = ++waitAnimFrame % 3;
            canvasInstance.repaint();
            canvasInstance.serviceRepaints();
            try
            {
                Thread.sleep( 50 );
            }
            catch( final Exception ex ){}
        }
        if( levelData.state == 6 ) return true;
        return false;
    }

    /**
     * Hands over the loaded buffer and clears it, so a second call returns null.
     */
    public static byte[] takeLoadedBytes()
    {
        final byte[] loadedBytes = LevelData.loadedBytes;
        LevelData.loadedBytes = null;
        return loadedBytes;
    }

    /**
     * Example: a code listed in rows 0 and 5 gives 0x21; the break only leaves the inner loop, so
     * every matching row adds its bit, and an unknown code gives 0.
     */
    private static long keyMask( final int keyCode )
    {
        long mask;
        int i;
        int j;
        mask = 0;
        for( i = 0; i < keyCodeMap.length; ++i )
            for( j = 0; j < keyCodeMap[i].length; ++j )
                if( keyCodeMap[i][j] == keyCode ) { mask |= 1L << i; break; }
        return mask;
    }

    /**
     * In the pause state, a confirm key rebuilds the players of loaded slots, restarts the parked
     * looping track, replays the parked request, queues looping music if its conditions hold, and
     * resumes play; other keys are ignored. Outside the pause state, presses are recorded in
     * heldKeys and pendingPresses.
     */
    public final void keyPressed(final int keyCode )
    {
        long kb;
        if( keyCode == 0 ) return;
        if( (kb = keyMask( keyCode )) == 0 ) return;
        if( (stateFlags & 2) == 2 )
        {
            long extraKeys = 0;
            if( (kb & KEY_MASK_CONFIRM) != 0 )
            {
                if( (stateFlags & 2) == 2 )
                {
                    resetInputState();
                    System.gc();
                    if( GameWorld.audioSuspended )
                    {
                        // Blocks queueSound, acquirePlayer and stopAllSounds callers while players
                        // are rebuilt.
                        GameWorld.playersLocked = true;
                        GameWorld.audioSuspended = false;
                        for( int i = 0; i < GameWorld.MAX_SOUNDS; ++i )
                            if( slotTracks[i] >= 0 ) GameWorld.createPlayer( i );
                        if( GameWorld.suspendedLoopTrack >= 0 && suspendedPlaysLeft != 0 )
                        {
                            GameWorld.startPlayer( GameWorld.loopSlot );
                            slotPlaysLeft[GameWorld.loopSlot] = suspendedPlaysLeft;
                            GameWorld.players[GameWorld.loopSlot].addPlayerListener( GameWorld.canvasInstance );
                        }
                        GameWorld.playersLocked = false;
                        if( GameWorld.parkedLoopTrack >= 0 )
                        {
                            queueSound( GameWorld.parkedLoopTrack, GameWorld.parkedLoopParam );
                            GameWorld.parkedLoopTrack = -1;
                        }
                    }
                    System.gc();
                    if( musicQueued )
                    {
                        if( soundEnabled && gameState == 4 &&
                                screenStack[screenDepth] != 15 )
                        {
                            queueSound( LOOP_BIT, -1 );
                        }
                        musicQueued = false;
                    }
                    playClockStart = System.currentTimeMillis();
                    fullRedraw = true;
                    GameWorld.hudDirty = 255;
                    GameWorld.stateFlags = 1;
                    GameWorld.stateFlags = 5;
                    // Restarts the frame timer so the first frame after resuming does not count
                    // the paused time.
                    tickElapsed();
                }
                return;
            }
            if( extraKeys == 0 ) return;
        }
        else
        {
            heldKeys |= kb;
            pendingPresses |= kb;
        }
    }

    /**
     * Clears the held bits and records the release in releasedKeys.
     */
    public final void keyReleased( final int keyCode )
    {
        final long kb;
        if( (kb = keyMask( keyCode )) == 0 ) return;
        heldKeys &= ~kb;
        releasedKeys |= kb;
    }

    private static void resetInputState()
    {
        releasedKeys = heldKeys = pendingPresses = keysPressedThisFrame = repeatedKeys = 0;
        // Stamps when the input state was last cleared.
        lastRepeatTime = System.currentTimeMillis();
    }

    public static boolean wasPressed(final long keyMask )
    {
        if( (keysPressedThisFrame & keyMask) != 0 ) return true;
        return false;
    }

    public static boolean isHeld( final long keyMask )
    {
        if( (heldKeys & keyMask) != 0 ) return true;
        return false;
    }

    private static boolean wasRepeated( final long keyMask )
    {
        if( (repeatedKeys & keyMask) != 0 ) return true;
        return false;
    }

    protected GameWorld()
    {
        
    }

    /**
     * Reads "c.p": a nonzero first byte sets the volume level, two bytes are skipped, and a
     * nonzero short sets interruptThreshold, which otherwise stays -1. A missing or short file keeps
     * these defaults.
     */
    public GameWorld( final GameMIDlet ownerMidlet, final Display display2 )
    {
        game = ownerMidlet;
        canvasInstance = this;
        interruptThreshold = -1;
        try
        {
            DataInputStream in;
            byte volumeLevel;
            if( (volumeLevel = (in = openResource( "c.p" )).readByte()) != 0 ) soundVolume = volumeLevel;
            in.readByte();
            in.readByte();
            short mv;
            if( (mv = in.readShort()) != 0 ) interruptThreshold = mv;
            in.close();
        }
        catch( final Throwable t ){ }
        random = new Random();
        setFullScreenMode( true );
        lastPressTicks = new long[buttonCount = keyCodeMap.length];
        tickElapsed();
        stateFlags |= 4;
    }

    /**
     * Returns the milliseconds since the previous call and restarts the interval; the first call
     * measures from 0, which is why the constructor calls it once.
     */
    private static long tickElapsed()
    {
        frameTime = System.currentTimeMillis();
        final long elapsed = frameTime - frameStart;
        frameStart = frameTime;
        return elapsed;
    }

    /**
     * Any exception during shutdown is swallowed.
     */
    private static void quitGame()
    {
        try
        {
            pause();
            game.notifyDestroyed();
        }
        catch( final Exception ex ){}
    }

    /**
     * Resolves names against the GameMIDlet class at the jar root, so "c.p" becomes "/c.p"; a
     * missing resource throws an IOException carrying that path.
     */
    private static DataInputStream openResource( final String resName ) throws IOException, ClassNotFoundException
    {
        InputStream in;
        Object res;
        res = null;
        final String url = "/" + resName;
        if( (in = Class.forName( "GameMIDlet" ).getResourceAsStream( url )) == null )
            throw new IOException( "File not found: " + url );
        res = new DataInputStream( in );

        return (DataInputStream) res;
    }

    /*
     * Draws every frame of a fixed 128 by 149 pixel canvas, and in two menus also handles a pending
     * key press. paint first checks errorFlag, then bit 2 of stateFlags, and otherwise switches on
     * gameState to draw a splash, title, loading, status, info, logo or menu screen through the
     * class's drawing helpers. The menu screen reads the shared static menu state: screenStack and
     * screenDepth pick the open menu, currentLabels holds its title, entries and softkey labels, and
     * activeSlot, cursorRow and visibleRows pick the visible rows. Every text draw is preceded by
     * setting letterSpacing to -1 and choosing a glyphStrip mode. A message banner is painted over any screen
     * last.
     */


    /**
     * Picks exactly one screen per call and finishes with the banner. In menus 29 and 31, paint
     * also consumes errorCode and changes the menu stack, so one pending key is acted on
     * during the next repaint.
     */
    public final void paint(Graphics g) {
        // Locks the Graphics object for the whole frame, so other code synchronized on the same
        // object can't interleave with the drawing.
        synchronized (g) {
            // The error screen takes priority over every other state, and the banner code further
            // down is never reached from this branch.
            if (errorFlag != 0) {
                g.setColor(0);
                g.fillRect(0, 0, 128, 149);
                g.setColor(16777215);
                g.drawString("error saving message", 10, 10, 0);
            } else if ((stateFlags & 2) == 2) {
                hudDirty = 255;
                g.setClip(0, 0, 128, 149);
                g.setColor(0);
                g.fillRect(0, 0, 128, 149);
                // Four rectangles, each inset one pixel more than the last, give a border four
                // pixels thick around the errorText block.
                g.setColor(15204352);
                g.drawRect(0, 0, 128, 149);
                g.drawRect(1, 1, 126, 147);
                g.drawRect(2, 2, 124, 145);
                g.drawRect(3, 3, 122, 143);
                letterSpacing = -1;
                glyphStrip.select(2);
                drawWrappedText(g, errorText, 0, 0, 128, 149);
            } else {
                switch (gameState) {
                    case 0:
                        g.setClip(0, 0, 128, 149);
                        g.setColor(0, 0, 0);
                        g.fillRect(0, 0, 128, 149);
                        break;
                    case 1:
                        g.setClip(0, 0, 128, 149);
                        g.setColor(16777215);
                        g.fillRect(0, 0, 128, 149);
                        splashSprite.draw(g);
                        break;
                    case 2: {
                        int alpha = 255;
                        // SpriteSheet 59 having data plus a positive stateTimer shows only the
                        // background, and the break skips the prompt. For example, stateTimer of
                        // 12 gives alpha 240.
                        if (sprites[59].images.count > 0 && stateTimer > 0L) {
                            if (stateTimer < 30L) {
                                alpha = 240;
                            }
                            paintStageBackdrop(g, alpha, true);
                            break;
                        }
                        paintStageBackdrop(g, 0, true);
                        // blinking prompt
                        if (frameCounter % 10L < 5L) {
                            letterSpacing = -1;
                            glyphStrip.select(0);
                            int lines;
                            // The height of the prompt box is its wrapped line count at width 128
                            // times fontHeight.
                            int height = (lines = countLines(44, 128)) * fontHeight;
                            // Places the prompt so it ends 8 pixels above sprite 59 at the bottom
                            // of the screen. With a frame height of 40, 2 lines and fontHeight 12:
                            // 149 - 40 - 8 - 24 = 77.
                            int top = 149 - sprites[59].frameHeight(0, 0) - 8 - lines * fontHeight;
                            g.setClip(0, 0, 128, 149);
                            drawWrappedShape(g, 44, 0, top, 128, height, 0, 17);
                        }
                        break;
                    }
                    case 3:
                        drawLoading(g, 13);
                        break;
                    case 4: {
                        // Menu 17 skips this whole block, so on that menu case 4 draws nothing and
                        // only a banner can appear.
                        if (screenStack[screenDepth] != 17) {
                            paintStageBackdrop(g, -1862270976, false);
                            // Menu 19, and menu 5 with dialogSpeed 4, skip the dialog layout and
                            // fall through to the full-screen list below, which paints over this
                            // background with a black fill.
                            if (screenStack[screenDepth] != 19 && (screenStack[screenDepth] != 5 || dialogSpeed != 4)) {
                                // The overlay is centred between menuTop and the bottom of the
                                // screen; with menuTop 49 it is drawn at ((149 - 49) >> 1) + 49 =
                                // 99.
                                if ((screenStack[screenDepth] == 23 || screenStack[screenDepth] == 24 || screenStack[screenDepth] == 25
                                        || screenStack[screenDepth] == 26 || screenStack[screenDepth] == 32
                                        || screenStack[screenDepth] == 33) && textInput != null) {
                                    textInput.paint(g, (149 - menuTop >> 1) + menuTop);
                                }
                                g.setClip(0, 0, 128, 149);
                                // Title id 43 suppresses the title block; the same id is also
                                // passed to drawSoftkeys in place of a softkey label.
                                int title = currentLabels[0] & 0xff;
                                if (lineCount > 0) {
                                    title = dialogSpeed;
                                }
                                if (title != 43) {
                                    letterSpacing = -1;
                                    glyphStrip.select(2);
                                    int top = listTop();
                                    // Menu 18 shows the selected item's description as the title,
                                    // using a cached wrap so it is not rewrapped on every frame.
                                    if (screenStack[screenDepth] == 18) {
                                        short[] description = languageNames[activeSlot - 1];
                                        int slot = findSlot(-1, true);
                                        // rewrap when the cached layout was made for another width or font
                                        if (lineBreakCache[slot] == null || lineBreakCache[slot][1] != 128
                                                || lineBreakCache[slot][2] != letterSpacing) {
                                            lineBreakCache[slot] = computeLineBreaks(description, 128);
                                            lineBreakCache[slot][0] = 0;
                                        }
                                        short[] lines = lineBreakCache[slot];
                                        // For example, a layout of length 9 holds (9 - 3) / 2 = 3
                                        // lines, so with fontHeight 10 the block is 30 pixels
                                        // high.
                                        int height = (lines.length - 3) / 2 * fontHeight;
                                        drawWrappedText(g, languageNames[activeSlot - 1], 0, top, 128, height);
                                    } else {
                                        // middle is 74, about half the screen height, raised by
                                        // half of sprite 55's frame height.
                                        int middle = 74 - (sprites[55].frameHeight(1, 0) >> 1);
                                        // The title goes halfway from top toward middle, but never
                                        // above top. For example, top 20 and middle 50 give 20 +
                                        // 15 = 35; if middle is at or above top, top is used.
                                        drawWrappedShape(g, title, 0,
                                                top >= top + (middle - top >> 1) ? top : top + (middle - top >> 1),
                                                128, countLines(title, 128) * fontHeight, 0, 3);
                                    }
                                }
                                // Menu 1 shows no item rows here, and neither does a menu with no
                                // items.
                                if (screenStack[screenDepth] != 1 && menuItem > 0) {
                                    int shown = menuItem > visibleRows ? visibleRows : menuItem;
                                    // The list is centred 8 pixels below the midpoint of the area
                                    // between menuTop and the bottom; menus 3, 6, 14 and 16 move
                                    // it down a further 12 pixels, and menu 4 a further 8.
                                    int center = (149 + menuTop >> 1) + 8;
                                    if (screenStack[screenDepth] == 3 || screenStack[screenDepth] == 4 || screenStack[screenDepth] == 6
                                            || screenStack[screenDepth] == 14 || screenStack[screenDepth] == 16) {
                                        center += 12;
                                        if (screenStack[screenDepth] == 4) {
                                            center -= 4;
                                        }
                                    }
                                    int cellWidth = sprites[56].frameWidth(0, 0);
                                    // Rows are 1.5 font heights apart, or two in menus 21 and 22.
                                    // With more than two rows, they are at least three quarters of
                                    // the selection-bar frame height: fontHeight 10 gives 15,
                                    // raised to 18 by a 24-pixel frame.
                                    int rowHeight = fontHeight * 3 / 2;
                                    if (screenStack[screenDepth] == 22 || screenStack[screenDepth] == 21) {
                                        rowHeight = fontHeight << 1;
                                    }
                                    if (visibleRows > 2 && rowHeight < 3 * sprites[56].frameHeight(1, 0) / 4) {
                                        rowHeight = 3 * sprites[56].frameHeight(1, 0) / 4;
                                    }
                                    // firstY centres the stack of shown rows on center: 3 rows of
                                    // 18 around 107 start at 107 - 27 = 80.
                                    int firstY = center - shown * rowHeight / 2;
                                    int count = 0;
                                    // Slots left at 0 mean an empty row and are skipped while
                                    // drawing, which is why items are counted from 1.
                                    int[] rows = new int[visibleRows];
                                    // collect the visible, non-hidden items around the selection
                                    if (menuItem > visibleRows) {
                                        if (cursorRow >= visibleRows) {
                                            cursorRow = visibleRows;
                                        }
                                        int before = cursorRow - 1;
                                        int filled = 1;
                                        rows[cursorRow - 1] = activeSlot;
                                        for (int item = activeSlot - 1; item >= 1 && before != 0; item--) {
                                            if ((screenLabels[screenStack[screenDepth]][item] & 0x400) == 0) {
                                                before--;
                                                rows[before] = item;
                                                filled++;
                                            }
                                        }
                                        // Entries stop at currentLabels.length - 3, because the last
                                        // two elements are the softkey labels.
                                        for (int item = activeSlot + 1; item < currentLabels.length - 2 && filled != visibleRows; item++) {
                                            if ((screenLabels[screenStack[screenDepth]][item] & 0x400) == 0) {
                                                rows[filled++] = item;
                                            }
                                        }
                                    } else {
                                        // With everything fitting, all non-hidden entries fill the
                                        // rows in order from row 0.
                                        for (int item = 1; item < currentLabels.length - 2; item++) {
                                            if ((screenLabels[screenStack[screenDepth]][item] & 0x400) == 0) {
                                                rows[count++] = item;
                                            }
                                        }
                                    }
                                    letterSpacing = -1;
                                    glyphStrip.select(0);
                                    int slotCount = usableLanguages.length;
                                    for (int row = 0; row < shown; row++) {
                                        if (rows[row] != 0) {
                                            g.setClip(0, 0, 128, 149);
                                            int width;
                                            if (screenStack[screenDepth] == 18) {
                                                // In menu 18, a row beyond the slot items takes
                                                // languageRightLabels[languageIndex] when it is the selected
                                                // row, and otherwise languageRightLabels[activeSlot - 1].
                                                if (rows[row] > slotCount) {
                                                    if (activeSlot == rows[row]) {
                                                        width = measureShape(languageRightLabels[languageIndex]);
                                                    } else {
                                                        width = measureShape(languageRightLabels[activeSlot - 1]);
                                                    }
                                                } else {
                                                    width = measureShape(languageNamesById[languageIds[usableLanguages[rows[row] - 1]]]);
                                                }
                                            } else {
                                                width = measureShape(getShape(currentLabels[rows[row]]));
                                            }
                                            // The width only sizes the selection bar, so it is
                                            // capped at the screen width of 128.
                                            if (width > 128) {
                                                width = 128;
                                            }
                                            int y = firstY + row * rowHeight;
                                            if (rows[row] == activeSlot) {
                                                int cells;
                                                // The bar is a whole number of cells, at least one.
                                                // For example, width 50 with cellWidth 16 gives 3
                                                // cells (48 pixels) starting at x 40, with the left
                                                // cap at 40 and the right cap at (48 + 128) >> 1 =
                                                // 88.
                                                if ((cells = width / cellWidth) == 0) {
                                                    cells++;
                                                }
                                                int barWidth = cellWidth * cells;
                                                // Menus 28, 29, 30, 31 and 36 draw no selection bar.
                                                if (screenStack[screenDepth] != 28 && screenStack[screenDepth] != 29
                                                        && screenStack[screenDepth] != 36 && screenStack[screenDepth] != 30
                                                        && screenStack[screenDepth] != 31) {
                                                    for (int cell = 0; cell < cells; cell++) {
                                                        sprites[56].drawFrame(g, 0, 0, (128 - barWidth >> 1) + cellWidth * cell,
                                                                y, 0);
                                                    }
                                                    sprites[56].drawFrame(g, 1, 0, 128 - barWidth >> 1, y, 0);
                                                    sprites[56].drawFrame(g, 2, 0, barWidth + 128 >> 1, y, 0);
                                                }
                                                // These two selections get animated arrows on both
                                                // sides of text 166; the same two cases blank the
                                                // left softkey further down.
                                                if (screenStack[screenDepth] == 22 && activeSlot == 6
                                                        || screenStack[screenDepth] == 21 && activeSlot == 5) {
                                                    leftArrowSprite.update();
                                                    rightArrowSprite.update();
                                                    sprites[56].drawFrame(g, leftArrowSprite.frame, leftArrowSprite.frameIndex,
                                                            128 - measureShape(getShape(166)) >> 1, y, 0);
                                                    sprites[56].drawFrame(g, rightArrowSprite.frame, rightArrowSprite.frameIndex,
                                                            128 + measureShape(getShape(166)) >> 1, y, 0);
                                                }
                                                // Switching to mode 2 here draws the selected row's
                                                // text differently from the other rows, which use
                                                // mode 0.
                                                letterSpacing = -1;
                                                glyphStrip.select(2);
                                            }
                                            // The text box is one row high and centred on y, so it
                                            // starts half a row above it.
                                            int textY = y - rowHeight / 2;
                                            if (screenStack[screenDepth] == 18) {
                                                if (rows[row] > slotCount) {
                                                    if (activeSlot == rows[row]) {
                                                        drawWrappedText(g, languageRightLabels[languageIndex], 0, textY, 128, rowHeight);
                                                    } else {
                                                        drawWrappedText(g, languageRightLabels[activeSlot - 1], 0, textY, 128, rowHeight);
                                                    }
                                                } else {
                                                    drawWrappedText(g, languageNamesById[languageIds[usableLanguages[rows[row] - 1]]], 0, textY,
                                                            128, rowHeight);
                                                }
                                            } else if (screenStack[screenDepth] == 29) {
                                                letterSpacing = -1;
                                                glyphStrip.select(2);
                                                if (errorCode != 0) {
                                                    // look up the text for the typed key
                                                    int code;
                                                    for (code = 0; code < 96; code++) {
                                                        if (errorCode == codeToText[code][0]) {
                                                            setPartShape(31, codeToText[code][1]);
                                                            break;
                                                        }
                                                    }
                                                    if (code == 105 && errorCode != codeToText[code - 1][0]) {
                                                        setPartString(36, "" + errorCode);
                                                        setPartShape(31, 186);
                                                    }
                                                    setPartShape(31, 186);
                                                    popScreen();
                                                    popScreen();
                                                    pushScreen(30);
                                                    errorCode = 0;
                                                } else {
                                                    // No key yet: the prompt text 174 is drawn at the
                                                    // screen centre (64, 74).
                                                    drawWaitingText(g, 174, 64, 74, 3);
                                                }
                                            } else if (screenStack[screenDepth] == 31) {
                                                letterSpacing = -1;
                                                glyphStrip.select(2);
                                                if (errorCode != 0) {
                                                    // look up the text for the typed key
                                                    int code;
                                                    for (code = 0; code < 96; code++) {
                                                        if (errorCode == codeToText[code][0]) {
                                                            setPartShape(31, codeToText[code][1]);
                                                            break;
                                                        }
                                                    }
                                                    if (code == 105 && errorCode != codeToText[code - 1][0]) {
                                                        setPartString(36, "" + errorCode);
                                                        setPartShape(31, 186);
                                                    }
                                                    setPartShape(31, 186);
                                                    popScreen();
                                                    popScreen();
                                                    pushScreen(30);
                                                    errorCode = 0;
                                                } else {
                                                    drawWaitingText(g, 190, 64, 74, 3);
                                                }
                                            } else if (screenStack[screenDepth] == 36) {
                                                letterSpacing = -1;
                                                glyphStrip.select(2);
                                                drawShapeById(g, 263, 64, 74, 3);
                                            } else {
                                                drawWrappedShape(g, currentLabels[rows[row]], 0, textY, 128, rowHeight, 0, 3);
                                            }
                                            // Resets to mode 0 so that the next row starts in the
                                            // unselected style.
                                            letterSpacing = -1;
                                            glyphStrip.select(0);
                                        }
                                    }
                                    // scroll arrows above and below the list
                                    if (menuItem > visibleRows) {
                                        letterSpacing = -1;
                                        glyphStrip.select(2);
                                        if ((currentLabels[0] & 0xff) != 43) {
                                            int arrowTop = firstY - 8;
                                            // arrowTop is firstY - 8, so the last term is 8 -
                                            // rowHeight / 4. With firstY 80, rowHeight 18 and 3
                                            // rows, arrowBottom is 80 + 36 + 4 = 120.
                                            int arrowBottom = firstY + (visibleRows - 1) * rowHeight
                                                    + (firstY - arrowTop - rowHeight / 4);
                                            upArrowSprite.update();
                                            downArrowSprite.update();
                                            g.setClip(0, 0, 128, 149);
                                            // Both arrows are pushed half a font height further
                                            // out from the list.
                                            int upY = arrowTop - (fontHeight >> 1);
                                            int downY = arrowBottom + (fontHeight >> 1);
                                            sprites[56].drawFrame(g, upArrowSprite.frame, upArrowSprite.frameIndex, 64, upY, 0);
                                            sprites[56].drawFrame(g, downArrowSprite.frame, downArrowSprite.frameIndex, 64, downY, 0);
                                        }
                                    }
                                }
                                int panelY = menuTop + 16;
                                if (screenStack[screenDepth] == 19) {
                                    panelY = baseY + 32;
                                }
                                // A page of record entries moves the panel to y 32, overriding the
                                // other positions; the panel spans x 8 to 112.
                                if (lineCount > 0) {
                                    panelY = 32;
                                }
                                drawTextList(g, 8, panelY, 104, visibleLines);
                                drawStartMenu(g);
                                // Under root menu 9, the top level shows label 66, and deeper
                                // levels show the countdown number, which drops by one for every
                                // 2000 units of countdown.
                                if (screenStack[0] == 9) {
                                    if (screenDepth == 0) {
                                        letterSpacing = -1;
                                        glyphStrip.select(0);
                                        drawShapeById(g, 66, 64, 74, 3);
                                    } else {
                                        letterSpacing = -1;
                                        glyphStrip.select(2);
                                        int numberY = 40 + fontHeight + 3;
                                        letterSpacing = -1;
                                        glyphStrip.select(2);
                                        drawNumber(g, (int) (9L - lastFrameTime / 2000L), 64, numberY, 3);
                                    }
                                }
                                // The first matching case chooses the softkeys and breaks. These
                                // selections replace the left label with 43: menu 27 item 2 only
                                // while profileName is empty, and menu 22 item 1 only while
                                // menuActions[22][1] is 0.
                                if (screenStack[screenDepth] == 22 && activeSlot == 6
                                        || screenStack[screenDepth] == 21 && activeSlot == 5
                                        || screenStack[screenDepth] == 27 && activeSlot == 2
                                                && (profileName == null || profileName.compareTo("") == 0)
                                        || screenStack[screenDepth] == 22 && activeSlot == 1 && menuActions[22][1] == 0) {
                                    drawSoftKeys(g, 43, currentLabels[currentLabels.length - 1]);
                                    break;
                                }
                                if (screenStack[screenDepth] == 1 && activeSlot == 1) {
                                    drawSoftKeys(g, 43, currentLabels[currentLabels.length - 1]);
                                    break;
                                }
                                // Menu 15 item 1 is the one case that replaces the right label
                                // with 43 instead of the left one.
                                if (screenStack[screenDepth] == 15 && activeSlot == 1) {
                                    drawSoftKeys(g, currentLabels[currentLabels.length - 2], 43);
                                    break;
                                }
                                drawSoftKeys(g, currentLabels[currentLabels.length - 2], currentLabels[currentLabels.length - 1]);
                                break;
                            }
                            // Full-screen layout for menu 19 and for menu 5 with dialogSpeed 4. Menu
                            // 19 gets header 0, or 119 in list mode 1. Menu 5 parses its header id
                            // from the current record page, and any exception while parsing gives
                            // 177. Without that page, the header stays dialogSpeed.
                            int headerText = dialogSpeed;
                            if (screenStack[screenDepth] != 5) {
                                headerText = 0;
                                if (scoreView == 1) {
                                    headerText = 119;
                                }
                            } else if (records != null && tableIndex < records.size()) {
                                try {
                                    headerText = Integer.parseInt(((String[][]) records.elementAt(tableIndex))[0][0]);
                                } catch (Exception e) {
                                    headerText = 177;
                                }
                            }
                            // The black fill covers the menu background drawn before the branch
                            // split.
                            g.setClip(0, 0, 128, 149);
                            g.setColor(0);
                            g.fillRect(0, 0, 128, 149);
                            letterSpacing = -1;
                            glyphStrip.select(2);
                            int lineHeight = fontHeight;
                            drawWrappedShape(g, headerText, 8, 8, 112, lineHeight, 0, 3);
                            int y = lineHeight + 16;
                            int headerWidth = measureShape(getShape(headerText));
                            int leftX = (128 - headerWidth) / 2;
                            int rightX = (headerWidth + 128) / 2;
                            int arrowY;
                            // A one-line header puts the arrows at its middle, minus one for odd
                            // line heights: fontHeight 13 gives 8 + 6 - 1 = 13.
                            if (countLines(headerText, 112) == 1) {
                                arrowY = 8 + lineHeight / 2 - lineHeight % 2;
                            } else {
                                arrowY = lineHeight + 8 - lineHeight % 2;
                            }
                            // The arrows are kept on screen: an arrow that would cross an edge is
                            // moved to one arrow width from that edge.
                            int arrowWidth = sprites[56].frameWidth(9, leftArrowSprite.frameIndex);
                            if (leftX - arrowWidth < 0) {
                                leftX = arrowWidth;
                            }
                            if (rightX + arrowWidth > 128) {
                                rightX = 128 - arrowWidth;
                            }
                            // Page arrows show on menu 19 always, and on menu 5 only when there is
                            // more than one record page.
                            if (screenStack[screenDepth] == 19
                                    || screenStack[screenDepth] == 5 && records != null && records.size() > 1) {
                                sprites[56].drawFrame(g, leftArrowSprite.frame, leftArrowSprite.frameIndex, leftX, arrowY, 0);
                                sprites[56].drawFrame(g, rightArrowSprite.frame, rightArrowSprite.frameIndex, rightX, arrowY, 0);
                            }
                            if (screenStack[screenDepth] == 5) {
                                int rowY = y;
                                g.setClip(0, 0, 128, 149);
                                g.setColor(0);
                                int listTopY = rowY;
                                int rightMargin = 8 + sprites[56].frameWidth(6, 0);
                                // Four more pixels of right margin leave room for the scroll bar
                                // when the entries overflow.
                                if (lineCount > pageLines) {
                                    rightMargin += 4;
                                }
                                letterSpacing = -1;
                                glyphStrip.select(2);
                                if (lineCount == 4) {
                                    rowY += fontHeight;
                                }
                                // Draws entries from dialogChar onward, pageLines / 2 of them at
                                // most. Each uses record row entry + 1, since row 0 is the header,
                                // and takes two lines: columns 0, 1 and the shortened 3 on the
                                // first, and column 2 on the second.
                                for (int entry = dialogChar; entry < dialogChar + pageLines / 2 && entry < lineCount; entry++) {
                                    if (records != null && tableIndex < records.size()) {
                                        String[][] record;
                                        String value = (record = (String[][]) records.elementAt(tableIndex))[entry + 1][2];
                                        encodeText(value);
                                        drawShape(g, encodeText(record[entry + 1][0]), 16, rowY, 8);
                                        drawShape(g, encodeText(record[entry + 1][1]), 16, rowY, 4);
                                        int inset = sprites[56].frameWidth(5, 0);
                                        int ellipsisWidth = measureShape(encodeText("[...]"));
                                        int maxWidth = 120 - (inset << 1);
                                        int titleWidth = measureShape(encodeText(displayText = record[entry + 1][3]));
                                        boolean truncated = false;
                                        // shorten the title until it fits with an ellipsis
                                        while (titleWidth + ellipsisWidth > maxWidth) {
                                            displayText = displayText.substring(0, displayText.length() - 2);
                                            titleWidth = measureShape(encodeText(displayText));
                                            truncated = true;
                                        }
                                        if (truncated) {
                                            displayText = displayText + "...";
                                        }
                                        drawShape(g, encodeText(displayText.toUpperCase()), 24, rowY, 4);
                                        int nextY = rowY + fontHeight;
                                        drawShape(g, encodeText(record[entry + 1][2]), 128 - rightMargin, nextY, 8);
                                        rowY = nextY + fontHeight;
                                    }
                                }
                                letterSpacing = -1;
                                glyphStrip.select(2);
                                // The track ends above the bottom line, leaving one font height
                                // plus 2 pixels and a frame of animation 5 free for the softkeys.
                                int trackBottom = 149 - fontHeight - 2 - sprites[56].frameHeight(5, 0);
                                drawFrameBox(g, sprites[56].frameWidth(5, 2) + 1, 124, listTopY, trackBottom, false);
                                // scroll bar
                                if (lineCount > pageLines / 2) {
                                    int segment = sprites[56].frameHeight(6, 0);
                                    int capHeight = sprites[56].frameHeight(6, 2);
                                    int thumbHeight = sprites[56].frameHeight(6, 3);
                                    int barTop = listTopY + capHeight;
                                    int barBottom = trackBottom - capHeight;
                                    // Tiles the track with frame 0 every segment pixels. One extra
                                    // tile ending at barBottom closes any gap when the length
                                    // isn't a multiple of the segment height, and frames 1 and 2
                                    // cap both ends.
                                    for (int part = 0; part < (barBottom - barTop) / segment; part++) {
                                        sprites[56].drawFrame(g, 6, 0, 124, barTop + part * segment, 0);
                                    }
                                    sprites[56].drawFrame(g, 6, 0, 124, barBottom - segment, 0);
                                    sprites[56].drawFrame(g, 6, 1, 124, barTop - capHeight, 0);
                                    sprites[56].drawFrame(g, 6, 2, 124, barBottom + capHeight, 0);
                                    // Uses fixed point with 10 fractional bits. With 60 pixels of
                                    // travel, 10 entries, pageLines 6 and dialogChar 2: (60 << 10)
                                    // / 7 = 8777, times 2 = 17554, shifted right by 10 = 17.
                                    int thumbY = barTop
                                            + (dialogChar * ((barBottom - barTop - (capHeight << 1) - thumbHeight << 10)
                                                    / (lineCount - pageLines / 2)) >> 10);
                                    // The last scroll position snaps the thumb to the bottom, so
                                    // rounding can't leave it short of the end.
                                    if (dialogChar == lineCount - pageLines / 2) {
                                        thumbY = barBottom - thumbHeight;
                                    }
                                    sprites[56].drawFrame(g, 6, 3, 124, thumbY, 0);
                                }
                            } else if (scoreView == 1) {
                                drawScoreList(g, y);
                            } else {
                                int listTopY = y;
                                letterSpacing = -1;
                                glyphStrip.select(2);
                                // Vertical space for options, between the list top and two frames
                                // of animation 5 at the bottom.
                                int space = 149 - listTopY - 1 - (sprites[56].frameHeight(5, 0) << 1);
                                // Each option is drawn only if its index is at least optionScroll
                                // and its height still fits, and drawOption returns the next y.
                                // The first option that doesn't fit sets space to 0, so no later
                                // option of positive height is drawn. For example, space 100,
                                // heights of 30 and optionScroll 1 draw options 1 to 3.
                                if (0 >= optionScroll && space - optionHeights[0] >= 0) {
                                    y = drawOption(g, 5, score20000Award, y);
                                    space -= optionHeights[0];
                                } else if (0 >= optionScroll && space - optionHeights[0] < 0) {
                                    space = 0;
                                }
                                if (1 >= optionScroll && space - optionHeights[1] >= 0) {
                                    y = drawOption(g, 7, score40000Award, y);
                                    space -= optionHeights[1];
                                } else if (1 >= optionScroll && space - optionHeights[1] < 0) {
                                    space = 0;
                                }
                                if (2 >= optionScroll && space - optionHeights[2] >= 0) {
                                    y = drawOption(g, 9, score80000Award, y);
                                    space -= optionHeights[2];
                                } else if (2 >= optionScroll && space - optionHeights[2] < 0) {
                                    space = 0;
                                }
                                if (3 >= optionScroll && space - optionHeights[3] >= 0) {
                                    y = drawOption(g, 11, stage2Award, y);
                                    space -= optionHeights[3];
                                } else if (3 >= optionScroll && space - optionHeights[3] < 0) {
                                    space = 0;
                                }
                                if (4 >= optionScroll && space - optionHeights[4] >= 0) {
                                    y = drawOption(g, 13, stage5Award, y);
                                    space -= optionHeights[4];
                                } else if (4 >= optionScroll && space - optionHeights[4] < 0) {
                                    space = 0;
                                }
                                if (5 >= optionScroll && space - optionHeights[5] >= 0) {
                                    y = drawOption(g, 15, enemy23Award, y);
                                    space -= optionHeights[5];
                                } else if (5 >= optionScroll && space - optionHeights[5] < 0) {
                                    space = 0;
                                }
                                if (6 >= optionScroll && space - optionHeights[6] >= 0) {
                                    y = drawOption(g, 17, stage11Award, y);
                                    space -= optionHeights[6];
                                } else if (6 >= optionScroll && space - optionHeights[6] < 0) {
                                    space = 0;
                                }
                                if (7 >= optionScroll && space - optionHeights[7] >= 0) {
                                    y = drawOption(g, 19, enemy34Award, y);
                                    space -= optionHeights[7];
                                } else if (7 >= optionScroll && space - optionHeights[7] < 0) {
                                    space = 0;
                                }
                                if (8 >= optionScroll && space - optionHeights[8] >= 0) {
                                    y = drawOption(g, 21, boss41Award, y);
                                    space -= optionHeights[8];
                                } else if (8 >= optionScroll && space - optionHeights[8] < 0) {
                                    space = 0;
                                }
                                if (9 >= optionScroll && space - optionHeights[9] >= 0) {
                                    y = drawOption(g, 23, clearAward, y);
                                    space -= optionHeights[9];
                                } else if (9 >= optionScroll && space - optionHeights[9] < 0) {
                                    space = 0;
                                }
                                if (10 >= optionScroll && space - optionHeights[10] >= 0) {
                                    y = drawOption(g, 25, stage1KillsAward, y);
                                    space -= optionHeights[10];
                                } else if (10 >= optionScroll && space - optionHeights[10] < 0) {
                                    space = 0;
                                }
                                if (11 >= optionScroll && space - optionHeights[11] >= 0) {
                                    y = drawOption(g, 27, normalClearAward, y);
                                    space -= optionHeights[11];
                                } else if (11 >= optionScroll && space - optionHeights[11] < 0) {
                                    space = 0;
                                }
                                if (12 >= optionScroll && space - optionHeights[12] >= 0) {
                                    y = drawOption(g, 29, hardClearAward, y);
                                    space -= optionHeights[12];
                                } else if (12 >= optionScroll && space - optionHeights[12] < 0) {
                                    space = 0;
                                }
                                if (13 >= optionScroll && space - optionHeights[13] >= 0) {
                                    y = drawOption(g, 31, noGameOverAward, y);
                                    space -= optionHeights[13];
                                } else if (13 >= optionScroll && space - optionHeights[13] < 0) {
                                    space = 0;
                                }
                                if (14 >= optionScroll && space - optionHeights[14] >= 0) {
                                    y = drawOption(g, 33, allDone, y);
                                    space -= optionHeights[14];
                                } else if (14 >= optionScroll && space - optionHeights[14] < 0) {
                                    space = 0;
                                }
                                if (15 >= optionScroll && space - optionHeights[15] >= 0) {
                                    y = drawOption(g, 35, attack3KillsAward, y);
                                    space -= optionHeights[15];
                                } else if (15 >= optionScroll && space - optionHeights[15] < 0) {
                                    space = 0;
                                }
                                // Option 16 is the last one, so the returned y is not needed.
                                if (16 >= optionScroll && space - optionHeights[16] >= 0) {
                                    drawOption(g, 37, attack1KillsAward, y);
                                }
                                int trackBottom = 149 - fontHeight - 2 - sprites[56].frameHeight(5, 0);
                                drawFrameBox(g, sprites[56].frameWidth(5, 2) + 1, 124, listTopY, trackBottom, false);
                                // scroll bar
                                if (scrollLimit > 0) {
                                    int segment = sprites[56].frameHeight(6, 0);
                                    int capHeight = sprites[56].frameHeight(6, 2);
                                    int thumbHeight = sprites[56].frameHeight(6, 3);
                                    int barTop = listTopY + capHeight;
                                    int barBottom = trackBottom - capHeight;
                                    for (int part = 0; part < (barBottom - barTop) / segment; part++) {
                                        sprites[56].drawFrame(g, 6, 0, 124, barTop + part * segment, 0);
                                    }
                                    sprites[56].drawFrame(g, 6, 0, 124, barBottom - segment, 0);
                                    sprites[56].drawFrame(g, 6, 1, 124, barTop - capHeight, 0);
                                    sprites[56].drawFrame(g, 6, 2, 124, barBottom + capHeight, 0);
                                    int thumbY = barTop
                                            + (optionScroll * ((barBottom - barTop - (capHeight << 1) - thumbHeight << 10)
                                                    / scrollLimit) >> 10);
                                    if (optionScroll == scrollLimit) {
                                        thumbY = barBottom - thumbHeight;
                                    }
                                    sprites[56].drawFrame(g, 6, 3, 124, thumbY, 0);
                                }
                            }
                            // The softkeys come from the last two currentLabels entries.
                            drawSoftKeys(g, currentLabels[currentLabels.length - 2], currentLabels[currentLabels.length - 1]);
                        }
                        break;
                    }
                    // States 3, 6 and 9 share one loading-screen layout and differ only in the
                    // text id passed.
                    case 6:
                        drawLoading(g, 36);
                        break;
                    case 7:
                        paintMap(g);
                        drawSoftKeys(g, 126, 43);
                        break;
                    // State 9 uses text id 4.
                    case 9:
                        drawLoading(g, 4);
                        break;
                    case 10:
                        drawTitleScreen(g);
                        break;
                    // SpriteSheet 58 is drawn centred on the screen at (64, 74) under the logo
                    // animation.
                    case 11:
                        g.setClip(0, 0, 128, 149);
                        g.setColor(0);
                        g.fillRect(0, 0, 128, 149);
                        sprites[58].drawFrame(g, 0, 0, 64, 74, 0);
                        introSprite.moveTo(65536, 75776);
                        introSprite.draw(g);
                        break;
                    // State 100 shows only the loading animation on black.
                    case 100:
                        g.setClip(0, 0, 128, 149);
                        g.setColor(0);
                        g.fillRect(0, 0, 128, 149);
                        creditsAnimation.draw(g);
                        break;
                    default:
                        break;
                }
                // message banner at the top of the screen
                if (bannerTimer > 0) {
                    g.setClip(0, 0, 128, 149);
                    letterSpacing = -1;
                    glyphStrip.select(2);
                    short[] banner;
                    int bannerWidth = measureShape(banner = bannerText()) + 2;
                    g.setColor(2236928);
                    int bannerHeight = fontHeight + 2;
                    if (gameState == 4 && lineCount > 0 && dialogSpeed != 43) {
                        bannerHeight = listTop() + countLines(dialogSpeed, 112) * fontHeight;
                    }
                    g.fillRect(0, 0, 128, bannerHeight);
                    g.setColor(0);
                    g.drawRect(0, 0, 128, bannerHeight);
                    hudDirty = 255;
                    drawWrappedText(g, banner, 128 - bannerWidth >> 1, 0, bannerWidth, bannerHeight);
                }
            }
        }
    }

    /*
     * Runs the game on one canvas thread. run() loops while bit 1 of stateFlags is set. Each pass
     * measures frame time, turns the raw key bits into per-frame press, repeat and double-tap sets,
     * dispatches on gameState to one startup, splash, menu, loading, play, credits or exit step, and
     * then repaints. Startup in state 0 takes two frames: the first reads the saved progress and user
     * records, the second reads application properties, the language list and the bitmap font tables,
     * then pushes the first menus. Loading states 3 and 9 run one numbered stateTicks per frame, so the
     * screen keeps repainting between heavy steps. Nearly all state lives in static fields, and an
     * exception inside a frame's update is swallowed so the loop keeps going.
     */


    /**
     * Runs until bit 1 of stateFlags is cleared. Each pass handles idling, timing, input
     * bookkeeping, one state update and a repaint, in that order. The update reads the key sets
     * built earlier in the same pass, and the repaint shows its result.
     */
    public final void run() {
        while ((stateFlags & 1) == 1) {
            tickCount++;
            try {
                // While bit 2 is set, timing and input are skipped, so frameStart keeps its old
                // value. The first frame after resuming therefore sees the whole idle span as
                // elapsed, capped later at 4000 ms.
                if ((stateFlags & 2) == 2) {
                    Thread.sleep(100);
                    repaint();
                    serviceRepaints();
                    continue;
                }
            } catch (Exception ignored) {
            }
            frameTime = System.currentTimeMillis();
            // On the first timed frame there is no previous time, so elapsed comes out as 0.
            if (frameStart == 0) {
                frameStart = frameTime;
            }
            long elapsed = frameTime - frameStart;
            // This check uses the real gap before any padding sleep, so only genuinely slow frames
            // trigger suspend().
            if (interruptThreshold > 0 && (stateFlags & 4) == 4 && elapsed > interruptThreshold) {
                suspend();
            }
            // Example: a frame that took 40 ms sleeps 25 ms, and frameTime then moves to the
            // wake-up time, so elapsed comes out near 65.
            if (padFrames && elapsed < 65) {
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
                elapsed = frameTime - frameStart;
            }
            // Caps elapsed so that one long stall, such as resuming after bit 2, hands at most
            // 4000 ms to the updates.
            if (elapsed > 4000) {
                elapsed = 4000;
            }
            // Example: a key held with no new presses joins repeatedKeys about every 300 ms, while
            // any fresh press adds all held keys at once and restarts the 300 ms wait.
            if (pendingPresses != 0 || System.currentTimeMillis() - lastRepeatTime > 300) {
                repeatedKeys |= heldKeys;
                lastRepeatTime = System.currentTimeMillis();
            }
            // During the block, presses made earlier are still cleared before they reach
            // keysPressedThisFrame below.
            if (inputBlockFrames > 0) {
                inputBlockFrames--;
                heldKeys = 0;
                pendingPresses = 0;
                releasedKeys = 0;
                if (inputBlockFrames == 0) {
                    resetInputState();
                }
            }
            frameStart = frameTime;
            // Snapshots this frame's presses; pendingPresses then starts collecting presses for the
            // next frame.
            keysPressedThisFrame = pendingPresses;
            pendingPresses = 0;
            // a second press within 15 ticks counts as a double tap
            for (int key = 0; key < buttonCount; key++) {
                if ((keysPressedThisFrame & 1 << key) != 0) {
                    if (tickCount - lastPressTicks[key] < 15) {
                        doubleTappedKeys |= 1 << key;
                        // Example: presses at ticks 100 and 110 differ by 10, which is under 15,
                        // so they count as a double tap. A press at tick 112 is then compared with
                        // 0 and is recorded as a fresh first press instead of a second double tap.
                        lastPressTicks[key] = 0;
                    } else {
                        lastPressTicks[key] = tickCount;
                    }
                }
            }
            releasedKeys = 0;
            if (errorFlag != 0) {
                if (errorFlag == 1) {
                    errorFlag = 2;
                }
                if (errorFlag == 2) {
                    // The exit mask is tested first, so if keys from both masks are pressed in the
                    // same frame, the game exits.
                    if (wasPressed(532480L)) {
                        quitGame();
                    } else if (wasPressed(20512L)) {
                        errorFlag = 0;
                    }
                }
            } else if ((stateFlags & 2) != 2) {
                try {
                    if (checkVendor) {
                        checkVendor = false;
                        // Compares the trimmed, upper-cased vendor property with a fixed prefix,
                        // also upper-cased. A match suppresses the language menu and skips the
                        // timed title wait in later states. A null property throws inside this
                        // try, which ends this frame's update; checkVendor is already false, so
                        // the read is not repeated.
                        if (((MIDlet) game).getAppProperty("MIDlet-Vendor").trim().toUpperCase().startsWith("Sample Vendor Ltd".toUpperCase())) {
                            isVendorBuild = true;
                        }
                    }
                    // Counts only frames that reach the state update, unlike tickCount.
                    frameCounter++;
                    if (bannerTimer > 0) {
                        bannerTimer--;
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
                                    if ((str = ((MIDlet) game).getAppProperty("MIDlet-Add-OGC")) == null) {
                                        str = ((MIDlet) game).getAppProperty("OGC-Add-OGC").trim().toUpperCase();
                                    } else {
                                        str = str.trim().toUpperCase();
                                    }
                                    // If this or a later read throws, the rest of the property
                                    // block is skipped, but str keeps what was already read, so
                                    // the enable test below still runs.
                                    ogcServerUrl = ((MIDlet) game).getAppProperty("OGC-Server-URL").trim().toLowerCase();
                                    try {
                                        leaderboardChunk = Integer.parseInt(((MIDlet) game).getAppProperty("OGC-Leaderboard-Entries-Per-Chunk").trim());
                                    } catch (Exception ignored) {
                                        // A missing or unparsable value becomes -1, and an
                                        // explicit 0 is mapped to -1 below, so -1 is the only
                                        // "unset" value for entries per chunk; max entries
                                        // defaults to 100 instead.
                                        leaderboardChunk = -1;
                                    }
                                    try {
                                        leaderboardMax = Integer.parseInt(((MIDlet) game).getAppProperty("OGC-Leaderboard-Max-Entries").trim());
                                    } catch (Exception ignored) {
                                        leaderboardMax = 100;
                                    }
                                    if (leaderboardChunk == 0) {
                                        leaderboardChunk = -1;
                                    }
                                } catch (Exception ignored) {
                                }
                                if (str != null && str.equals("TRUE")) {
                                    ogcEnabled = true;
                                }
                                playClockStart = System.currentTimeMillis();
                                optionHeights = new int[17];
                                loadGlyphTable();
                                // Fresh tables for this session: 268 string entries, seven pack
                                // slots marked unused, and 37 shape slots marked free with -1.
                                packStrings = new short[268][];
                                for (int n = 0; n < 7; n++) {
                                    packSlots[n] = -1;
                                }
                                expandedStrings = new short[37][];
                                refStrings = new short[37][];
                                refStringIds = new short[37];
                                refStringCount = 0;
                                for (int n = 0; n < 37; n++) {
                                    refStringIds[n] = -1;
                                }
                                stringParts = new short[40][];
                                try {
                                    // Resource "I" is read in two passes. Its layout is a count
                                    // byte, a maximum-id byte, then one id byte and one string per
                                    // language. Example: ids 0, 1, 2 where only 0 and 2 have pack
                                    // 0 give available = 2 and later usableLanguages = {0, 2}.
                                    DataInputStream stream = openResource("I");
                                    byte languageCount = stream.readByte();
                                    byte maxLanguageId = stream.readByte();
                                    // Indexed by language id, so it needs maximum id + 1 slots
                                    // even when the ids are sparse.
                                    languageNamesById = new short[maxLanguageId + 1][];
                                    languageIds = new int[languageCount];
                                    int available = 0;
                                    for (int n = 0; n < languageCount; n++) {
                                        languageIds[n] = stream.readByte();
                                        if (packExists(languageIds[n], 0)) {
                                            languageNamesById[languageIds[n]] = encodeText(readUtfString(stream));
                                            available++;
                                        } else {
                                            // The name of an unusable language must still be read,
                                            // so the stream stays aligned with the next id byte.
                                            readUtfString(stream);
                                        }
                                    }
                                    stream.close();
                                    usableLanguages = new int[available];
                                    // Second pass: usableLanguages is now sized, so positions
                                    // of usable languages can be stored; names are skipped this
                                    // time.
                                    DataInputStream stream1 = openResource("I");
                                    byte languageCount1 = stream1.readByte();
                                    stream1.readByte();
                                    int slot = 0;
                                    for (int n = 0; n < languageCount1; n++) {
                                        languageIds[n] = stream1.readByte();
                                        readUtfString(stream1);
                                        if (packExists(languageIds[n], 0)) {
                                            usableLanguages[slot] = n;
                                            slot++;
                                        }
                                    }
                                    stream1.close();
                                } catch (Exception ignored) {
                                }
                                buildLanguageMenu(false);
                                // selectLanguage receives languageIndex as it stands after
                                // loadProgress has run.
                                selectLanguage(languageIndex);
                                // The language menu is hidden when at most one language is usable,
                                // and always in the vendor build.
                                if (usableLanguages.length <= 1) {
                                    showLanguageMenu = false;
                                }
                                if (isVendorBuild) {
                                    showLanguageMenu = false;
                                }
                                loadGlyphTable();
                                // The font tables are built only once; later passes through state
                                // 0 skip straight to resetting letterSpacing and the glyphStrip mode.
                                if (glyphStrip == null) {
                                    setDataFile("fn", fontFileOffsets);
                                    // Entry 1 of the font resource is the header, parsed from byte
                                    // 0 with offset tracking the read position.
                                    byte[] header = readDataEntry(1);
                                    int offset = 3;
                                    byte lineHeight = header[0];
                                    byte spacing = header[1];
                                    breakAdvance = header[2];
                                    boolean extended = false;
                                    // a leading "FAC" marks a header that also lists composite glyphs
                                    if (lineHeight == 70 && spacing == 65 && breakAdvance == 67) {
                                        extended = true;
                                        lineHeight = header[3];
                                        spacing = header[4];
                                        breakAdvance = header[5];
                                        offset = 6;
                                    }
                                    // In the plain layout this style byte sits at offset 3, in the
                                    // extended layout at offset 6.
                                    defaultLetterSpacing = header[offset];
                                    offset++;
                                    baselineOffset = spacing;
                                    fontHeight = lineHeight;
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
                                    // Every table is sized to glyphChars.length, so glyphChars must
                                    // already be filled here, and every glyph number in the header
                                    // must be below that length.
                                    glyphAdvance = new byte[length = glyphChars.length];
                                    glyphHeight = new byte[length];
                                    glyphOffsetX = new byte[length];
                                    glyphOffsetY = new byte[length];
                                    glyphAscent = new byte[length];
                                    glyphComposite = new short[length];
                                    letterSpacing = defaultLetterSpacing;
                                    if (compositeGlyphCount > 0) {
                                        // Two parts per composite, hence the shift left by one;
                                        // example: 5 composites need 10 entries.
                                        compositeParts = new short[compositeGlyphCount << 1];
                                        compositeOffsetsX = new byte[compositeGlyphCount << 1];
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
                                        glyphHeight[glyph] = header[offset++];
                                        glyphOffsetX[glyph] = header[offset++];
                                        glyphOffsetY[glyph] = header[offset++];
                                        glyphAscent[glyph] = header[offset++];
                                        glyphComposite[glyph] = -1;
                                    }
                                    // The last glyph is always marked plain, even if no record
                                    // names it.
                                    glyphComposite[glyphChars.length - 1] = -1;
                                    // Each composite record is 13 bytes: glyph number, advance,
                                    // width, height, then two parts of glyph number plus x and y
                                    // offsets. Composites have no offsets of their own, so their
                                    // glyphOffsetX and glyphOffsetY stay 0.
                                    for (int n = 0; n < compositeGlyphCount; n++) {
                                        int glyph = readBigEndianShort(header, offset);
                                        offset += 2;
                                        glyphAdvance[glyph] = header[offset++];
                                        glyphHeight[glyph] = header[offset++];
                                        glyphAscent[glyph] = header[offset++];
                                        glyphComposite[glyph] = compositeIndex;
                                        for (int part = 0; part < 2; part++) {
                                            int partGlyph = readBigEndianShort(header, offset);
                                            offset += 2;
                                            compositeParts[compositeIndex] = (short) partGlyph;
                                            compositeOffsetsX[compositeIndex] = header[offset++];
                                            compositeOffsetY[compositeIndex] = header[offset++];
                                            // compositeIndex grows by 2 per composite, so the
                                            // parts of glyph g sit at glyphComposite[g] and the
                                            // entry after it.
                                            compositeIndex++;
                                        }
                                    }
                                    // Glyphs 0 and 1 are forced to plain glyphs with the space
                                    // advance, overriding any header record for them.
                                    glyphAdvance[0] = breakAdvance;
                                    glyphComposite[0] = -1;
                                    glyphAdvance[1] = breakAdvance;
                                    glyphComposite[1] = -1;
                                    glyphStrip = new ImageStrip();
                                    // Images are loaded after glyphStrip is created and before
                                    // init and select are called on it.
                                    seekEntry(2);
                                    glyphStrip.init();
                                    glyphStrip.select(0);
                                    int charCount = glyphChars.length;
                                    maxCapitalHeight = 0;
                                    maxCapitalAscent = 0;
                                    maxLetterHeight = 0;
                                    maxLetterAscent = 0;
                                    // The letter maxima cover a to z plus every character
                                    // isUpperCase accepts; the capital maxima cover only the latter,
                                    // so they never exceed the letter maxima.
                                    for (int n = 0; n < charCount; n++) {
                                        char c = glyphChars[n];
                                        if ((c >= 'a' && c <= 'z') || isUpperCase(c)) {
                                            if (glyphHeight[n] > maxLetterHeight) {
                                                maxLetterHeight = glyphHeight[n];
                                            }
                                            if (glyphAscent[n] > maxLetterAscent) {
                                                maxLetterAscent = glyphAscent[n];
                                            }
                                            if (isUpperCase(glyphChars[n])) {
                                                if (glyphHeight[n] > maxCapitalHeight) {
                                                    maxCapitalHeight = glyphHeight[n];
                                                }
                                                if (glyphAscent[n] > maxCapitalAscent) {
                                                    maxCapitalAscent = glyphAscent[n];
                                                }
                                            }
                                        }
                                    }
                                    // Runs after measuring because the measurement loop still
                                    // reads glyphHeight and glyphAscent.
                                    closeDataFile();
                                    System.gc();
                                }
                                // Runs on every settings pass, whether or not the font was just
                                // built.
                                letterSpacing = -1;
                                glyphStrip.select(2);
                                // Menus are pushed in order: 22 when the online feature is
                                // enabled, then 4, then 18 when the language menu is shown. The
                                // top therefore ends as 4 or 18, which is what the first-load test
                                // in state 3 looks for.
                                setRootScreen(0);
                                if (ogcEnabled) {
                                    pushScreen(22);
                                }
                                // Sets bit 0x400 on item 2 of menu 4 before that menu is pushed.
                                screenLabels[4][2] |= 0x400;
                                pushScreen(4);
                                if (showLanguageMenu) {
                                    pushScreen(18);
                                }
                            } else {
                                loadProgress();
                                ByteArrayInputStream stream;
                                // Record 1 is read in a fixed order that must match how it was
                                // written: a score int, 13 achievement bytes, 7 stage bytes, two
                                // milestone ints, 11 stat ints, 10 bonus bytes, 7 stage bonus
                                // bytes and a final int. A byte flag is true only when the stored
                                // byte is exactly 1.
                                if ((stream = readRecord(1)) != null && stream.available() != 0) {
                                    int score;
                                    // awardPoints only ever rises here. Each threshold sets its own
                                    // flag, so 45000 sets the 20000 and 40000 flags but not the
                                    // 80000 one, and none of these flags is cleared on this path.
                                    if ((score = readInt(stream)) > awardPoints) {
                                        awardPoints = score;
                                    }
                                    if (awardPoints >= 20000) {
                                        score20000Award = true;
                                    }
                                    if (awardPoints >= 40000) {
                                        score40000Award = true;
                                    }
                                    if (awardPoints >= 80000) {
                                        score80000Award = true;
                                    }
                                    stage2Award = stream.read() == 1;
                                    stage5Award = stream.read() == 1;
                                    enemy23Award = stream.read() == 1;
                                    stage11Award = stream.read() == 1;
                                    enemy34Award = stream.read() == 1;
                                    boss41Award = stream.read() == 1;
                                    clearAward = stream.read() == 1;
                                    stage1KillsAward = stream.read() == 1;
                                    normalClearAward = stream.read() == 1;
                                    hardClearAward = stream.read() == 1;
                                    noGameOverRun = stream.read() == 1;
                                    noGameOverAward = stream.read() == 1;
                                    allDone = stream.read() == 1;
                                    for (int n = 0; n < 7; n++) {
                                        worldFlags[n] = stream.read() == 1;
                                    }
                                    // The milestone flags are recomputed from the stored counts
                                    // with a threshold of 200: a count of 199 gives false and 200
                                    // gives true.
                                    if ((attack3Kills = readInt(stream)) >= 200) {
                                        attack3KillsAward = true;
                                    } else {
                                        attack3KillsAward = false;
                                    }
                                    if ((attack1KillsForAward = readInt(stream)) >= 200) {
                                        attack1KillsAward = true;
                                    } else {
                                        attack1KillsAward = false;
                                    }
                                    playSeconds = readInt(stream);
                                    totalClears = readInt(stream);
                                    normalClears = readInt(stream);
                                    hardClears = readInt(stream);
                                    actionCount2 = readInt(stream);
                                    bombs = readInt(stream);
                                    attack1Kills = readInt(stream);
                                    attack2Kills = readInt(stream);
                                    totalKills = readInt(stream);
                                    bonusCount = readInt(stream);
                                    lifetimePoints = readInt(stream);
                                    stage2AwardLatched = stream.read() == 1;
                                    stage5AwardLatched = stream.read() == 1;
                                    enemy23AwardLatched = stream.read() == 1;
                                    stage11AwardLatched = stream.read() == 1;
                                    enemy34AwardLatched = stream.read() == 1;
                                    boss41AwardLatched = stream.read() == 1;
                                    clearAwardLatched = stream.read() == 1;
                                    stage1KillsAwardLatched = stream.read() == 1;
                                    noGameOverAwardLatched = stream.read() == 1;
                                    allDoneLatched = stream.read() == 1;
                                    for (int n = 0; n < 7; n++) {
                                        worldFlagsLatched[n] = stream.read() == 1;
                                    }
                                    attack3KillsLatched = readInt(stream);
                                } else {
                                    // A missing or empty record zeroes the progress fields; the
                                    // three score flags are not touched on this path.
                                    awardPoints = 0;
                                    stage2Award = false;
                                    stage5Award = false;
                                    enemy23Award = false;
                                    stage11Award = false;
                                    enemy34Award = false;
                                    boss41Award = false;
                                    clearAward = false;
                                    stage1KillsAward = false;
                                    normalClearAward = false;
                                    hardClearAward = false;
                                    noGameOverRun = false;
                                    noGameOverAward = false;
                                    allDone = false;
                                    for (int n = 0; n < 7; n++) {
                                        worldFlags[n] = false;
                                    }
                                    attack3KillsAward = false;
                                    attack3Kills = 0;
                                    attack1KillsForAward = 0;
                                    attack1KillsAward = false;
                                    playSeconds = 0;
                                    totalClears = 0;
                                    normalClears = 0;
                                    hardClears = 0;
                                    actionCount2 = 0;
                                    bombs = 0;
                                    attack1Kills = 0;
                                    attack2Kills = 0;
                                    totalKills = 0;
                                    bonusCount = 0;
                                    lifetimePoints = 0;
                                    stage2AwardLatched = false;
                                    stage5AwardLatched = false;
                                    enemy23AwardLatched = false;
                                    stage11AwardLatched = false;
                                    enemy34AwardLatched = false;
                                    boss41AwardLatched = false;
                                    clearAwardLatched = false;
                                    stage1KillsAwardLatched = false;
                                    noGameOverAwardLatched = false;
                                    allDoneLatched = false;
                                    for (int n = 0; n < 7; n++) {
                                        worldFlagsLatched[n] = false;
                                    }
                                    attack3KillsLatched = 0;
                                }
                                tickElapsed();
                                ByteArrayInputStream stream1;
                                // Record 2 holds two strings, then an optional length-prefixed
                                // byte string, then an auto-login byte.
                                if ((stream1 = readRecord(2)) != null && stream1.available() != 0) {
                                    savedName = readString(stream1);
                                    savedPassword = readString(stream1);
                                    String savedAccountKey;
                                    if (stream1 != null && stream1.available() != 0) {
                                        int length;
                                        // A stored length of 0, or no bytes left at all, gives
                                        // null. Otherwise that many bytes are turned into a String
                                        // with the platform default encoding.
                                        if ((length = readInt(stream1)) == 0) {
                                            savedAccountKey = null;
                                        } else {
                                            byte[] bytes = new byte[length];
                                            for (int n = 0; n < length; n++) {
                                                bytes[n] = (byte) stream1.read();
                                            }
                                            savedAccountKey = new String(bytes);
                                        }
                                    } else {
                                        savedAccountKey = null;
                                    }
                                    savedEmail = savedAccountKey;
                                    // Any nonzero byte turns auto-login on.
                                    rememberLogin = stream1.read() != 0;
                                }
                                try {
                                    stream1.close();
                                } catch (Exception ignored) {
                                }
                                tickElapsed();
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
                            if ((splashCountdown -= 10) < 0) {
                                levelAhead = true;
                                splashSprite = null;
                                // Drops the splash sprite and its sheet once the fade is done.
                                sprites[53] = null;
                                // With the online feature enabled, state 100 shows its logo first
                                // and applies the sound setting and music itself when it finishes.
                                if (ogcEnabled) {
                                    gameState = 100;
                                    break;
                                }
                                setSoundEnabled(soundEnabled, false);
                                // The vendor build goes straight to the menu, skipping state 2's
                                // 40-frame wait and key press.
                                if (isVendorBuild) {
                                    gameState = 4;
                                } else {
                                    stateTimer = 40;
                                    gameState = 2;
                                }
                                levelMusic(1);
                                break;
                            }
                            // 65536 and 75776 are 64 and 74 shifted left by 10, the same place the
                            // splash sprite gets when both offsets are zero.
                            splashSprite.moveTo(65536, 75776);
                            break;
                        case 2:
                            // Waits 40 frames after the splash before any key mask is accepted.
                            if (stateTimer > 0) {
                                stateTimer--;
                                break;
                            }
                            if (wasPressed(KEY_MASK_CONFIRM)) {
                                layoutMenu();
                                // compareTo("") != 0 means the saved name is non-empty; it is then
                                // shown upper-cased in menu text 29.
                                if (savedName != null && savedName.compareTo("") != 0) {
                                    accountName = savedName;
                                    setPartString(29, savedName.toUpperCase());
                                    menuActions[22][1] = 0;
                                }
                                if (savedPassword != null && savedPassword.compareTo("") != 0) {
                                    accountPassword = savedPassword;
                                    setPartShape(30, 176);
                                }
                                // Auto-login needs a non-empty saved name. It copies all three
                                // saved values into the active ones before opening dialog 52.
                                if (rememberLogin && savedName != null && savedName.length() > 0) {
                                    resetMenuFlagsWithName();
                                    accountName = savedName;
                                    accountPassword = savedPassword;
                                    accountEmail = savedEmail;
                                    handleCommand((byte) 52);
                                }
                                gameState = 4;
                            }
                            break;
                        case 3: {
                            // True when startup pushed menu 4 or 18 and nothing else has been
                            // pushed since; it selects the extra first-load work in steps 0, 6, 9
                            // and 21.
                            boolean firstLoad = screenStack[screenDepth] == 4 || screenStack[screenDepth] == 18;
                            switch (stateTicks) {
                                case 0:
                                    // A first load starts the soundBank thread and resets eight
                                    // player states; every later load releases resources instead.
                                    if (firstLoad) {
                                        initialized = true;
                                        for (int n = 0; n < 8; n++) {
                                            slotTracks[n] = -1;
                                        }
                                        soundBank = new SoundBank(canvasInstance);
                                        new Thread(soundBank).start();
                                        break;
                                    }
                                    unloadStage(true);
                                    break;
                                case 1:
                                    loadLanguageLabels();
                                    initObjects();
                                    initEffects();
                                    break;
                                case 2:
                                    // Steps 2 to 5 load text packs 5, 3, 4, 1, 2, 0 and 6, one or
                                    // more per frame.
                                    loadPack(5);
                                    loadPack(3);
                                    loadPack(4);
                                    break;
                                case 3:
                                    loadPack(1);
                                    break;
                                case 4:
                                    loadPack(2);
                                    break;
                                case 5:
                                    loadPack(0);
                                    loadPack(6);
                                    if (cachedText == null) {
                                        cachedText = decodeShape(190);
                                    }
                                    // Steps 5 and 6 prepare sprite sheets, and steps 7 to 10 load them in
                                    // the same grouping with the same second argument.
                                    loadSprite(0, 1);
                                    break;
                                case 6: {
                                    loadSprite(45, 0);
                                    if (firstLoad) {
                                        loadSprite(53, 0);
                                        loadSprite(54, 0);
                                    }
                                    loadSprite(55, 0);
                                    loadSprite(56, 0);
                                    loadSprite(57, 0);
                                    loadSprite(60, 0);
                                    if (bossDefeated) {
                                        loadSprite(58, 0);
                                    }
                                    loadSprite(59, 16);
                                    if (firstLoad && ogcEnabled) {
                                        startGame();
                                    }
                                    // Example: a border of 10 and fontHeight 12 give width 149
                                    // - 20 - 14 = 115, capped to 104. The margin is then (149 -
                                    // 104 - 14) >> 1 = 15; the shift applies to the whole
                                    // difference because minus binds tighter. The margin is raised
                                    // to the border if the border is larger.
                                    int border = sprites[45].frameHeight(3, 1);
                                    int width = 149 - (border << 1) - (fontHeight + 2);
                                    if (104 < width) {
                                        width = 104;
                                    }
                                    topBarHeight = 149 - width - (fontHeight + 2) >> 1;
                                    int minMargin;
                                    if ((minMargin = sprites[45].frameHeight(3, 1)) > topBarHeight) {
                                        topBarHeight = minMargin;
                                    }
                                    bottomBarHeight = topBarHeight;
                                    menuTop = sprites[59].frameHeight(1, 0);
                                    break;
                                }
                                case 7:
                                    // Track 34 is set before levelMusic(0) runs.
                                    currentMusic = 34;
                                    levelMusic(0);
                                    loadSpriteImages(0, 1);
                                    break;
                                case 8:
                                    loadSpriteImages(45, 0);
                                    break;
                                case 9:
                                    if (firstLoad) {
                                        loadSpriteImages(54, 0);
                                        // The logo and splash sheets are loaded and wrapped in
                                        // sprites only on a first load. The splash is placed at
                                        // (64 - panelLeft, 74 - baseY) scaled by 1024.
                                        creditsAnimation = new Sprite(54, sprites[54], 0, 65536, 75776);
                                        loadSpriteImages(53, 0);
                                        splashSprite = new Sprite(53, sprites[53], 0, (64 - panelLeft) << 10, (74 - baseY) << 10);
                                    }
                                    loadSpriteImages(55, 0);
                                    loadSpriteImages(56, 0);
                                    break;
                                case 10:
                                    loadSpriteImages(57, 0);
                                    loadSpriteImages(60, 0);
                                    if (bossDefeated) {
                                        loadSpriteImages(58, 0);
                                    }
                                    loadSpriteImages(59, 16);
                                    break;
                                case 11:
                                    // All four sprites come from sheet 56, which step 9 loads, so
                                    // this step must come after it.
                                    upArrowSprite = new Sprite(53, sprites[56], 7, 0, 0);
                                    downArrowSprite = new Sprite(53, sprites[56], 8, 0, 0);
                                    leftArrowSprite = new Sprite(53, sprites[56], 9, 0, 0);
                                    rightArrowSprite = new Sprite(53, sprites[56], 10, 0, 0);
                                    break;
                                case 12: {
                                    try {
                                        // hasInfoUrl becomes true only when the property exists
                                        // and is non-empty after trimming; a missing property
                                        // throws and leaves it false.
                                        if ((infoUrl = ((MIDlet) game).getAppProperty("MIDlet-Info-URL").trim()).length() > 0) {
                                            hasInfoUrl = true;
                                        }
                                    } catch (Exception ignored) {
                                        hasInfoUrl = false;
                                    }
                                    acquirePlayer(32768);
                                    acquirePlayer(32791);
                                    break;
                                }
                                case 13:
                                    practiceMode = false;
                                    loadProgress();
                                    // Seven fixed sprite ids are written, one per language, with
                                    // the sprite and image arrays given the same values.
                                    languageSpriteIds = new int[usableLanguages.length];
                                    languageImageIds = new int[usableLanguages.length];
                                    languageSpriteIds[0] = 46;
                                    languageImageIds[0] = 46;
                                    languageSpriteIds[1] = 47;
                                    languageImageIds[1] = 47;
                                    languageSpriteIds[2] = 49;
                                    languageImageIds[2] = 49;
                                    languageSpriteIds[3] = 50;
                                    languageImageIds[3] = 50;
                                    languageSpriteIds[4] = 48;
                                    languageImageIds[4] = 48;
                                    languageSpriteIds[5] = 51;
                                    languageImageIds[5] = 51;
                                    languageSpriteIds[6] = 52;
                                    languageImageIds[6] = 52;
                                    // Clears bit 0x400 on every item of menu 0, then sets it on
                                    // item 5 or item 4 depending on ogcEnabled, on item 6 when
                                    // there is no info URL, and always on item 7.
                                    for (int n = 0; n < screenLabels[0].length; n++) {
                                        screenLabels[0][n] &= ~0x400;
                                    }
                                    if (ogcEnabled) {
                                        screenLabels[0][5] |= 0x400;
                                    } else {
                                        screenLabels[0][4] |= 0x400;
                                    }
                                    if (!hasInfoUrl) {
                                        screenLabels[0][6] |= 0x400;
                                    }
                                    screenLabels[0][7] |= 0x400;
                                    resetTextScroll();
                                    countSelectable();
                                    layoutMenu();
                                    // The intro path resets the view offsets, switches to state 11
                                    // for at least 70 frames and skips the menu activation below;
                                    // the break leaves only the inner switch, so the reclaim and
                                    // stateTicks increment still run.
                                    if (bossDefeated) {
                                        baseY = 0;
                                        panelLeft = 0;
                                        viewY = 0;
                                        viewX = 0;
                                        bossDefeated = false;
                                        introSprite = new Sprite(0, sprites[0], 87, 0, 0);
                                        stateTimer = 70;
                                        gameState = 11;
                                        break;
                                    }
                                    // Title music starts only when menu 0 is on top and the load
                                    // is not a return to the menu.
                                    if (screenStack[screenDepth] == 0 && !showingTitle) {
                                        if (isVendorBuild) {
                                            setSoundEnabled(soundEnabled, false);
                                        }
                                        currentMusic = 34;
                                        levelMusic(1);
                                    }
                                    // Example: on a return with a popup pending and
                                    // Settings.enabled false, the list {0, 100, 13, 7, 6} is shown
                                    // and the flag is set, so later returns get the shorter list
                                    // without 100.
                                    if (showingTitle && isLoggedIn) {
                                        errorCode = 0;
                                        clearSnapshot();
                                        if (Settings.enabled) {
                                            operationQueue = new int[]{0, 13, 7, 6};
                                        } else {
                                            operationQueue = new int[]{0, 100, 13, 7, 6};
                                            Settings.enabled = true;
                                        }
                                        operationIndex = 0;
                                        startLoading(0);
                                    }
                                    gameState = 4;
                                    autoSave = true;
                                    sprites[0].images.select(0);
                                    break;
                                default:
                                    break;
                            }
                            // Runs after every step, including unmatched ones, so stateTicks keeps
                            // counting past the last case.
                            tickElapsed();
                            stateTicks++;
                            break;
                        }
                        case 4:
                            // Both updates receive the capped elapsed time in milliseconds.
                            handleMenuInput(elapsed);
                            break;
                        case 6:
                            loadStep(elapsed);
                            break;
                        case 7:
                            // A key in this mask ends the credits early: settings are saved and key state
                            // is cleared before setRootScreen(15).
                            if (wasPressed(4096L)) {
                                saveSettings();
                                resetInputState();
                                setRootScreen(15);
                                break;
                            }
                            updateWorld(elapsed);
                            break;
                        case 8:
                            // The level data is marked with state 2 and the reference dropped
                            // before quitGame runs.
                            if (levelData != null) {
                                levelData.state = 2;
                                levelData = null;
                            }
                            quitGame();
                            break;
                        case 9: {
                            // Level loading: step 0 releases resources, steps 1 and 2 load level
                            // data with false then true, step 3 initialises the level and starts
                            // music, step 4 starts it with this frame's elapsed time.
                            switch (stateTicks) {
                                case 0:
                                    fullRedraw = false;
                                    unloadStage(false);
                                    break;
                                case 1:
                                    loadLevel(false);
                                    break;
                                case 2:
                                    loadLevel(true);
                                    break;
                                case 3:
                                    finalizeObjectTable();
                                    levelMusic(0);
                                    break;
                                case 4:
                                    resetLevel(elapsed);
                                    break;
                                default:
                                    break;
                            }
                            tickElapsed();
                            stateTicks++;
                            break;
                        }
                        case 10:
                            // Intro trace: animation 85 finishes, then once the timer is down it
                            // switches to 86 with 30 frames. When 86 finishes, flags gain 0x300,
                            // which includes 0x200. The next frame with the timer at or below zero
                            // stops the sound, fades and shows the title.
                            introSprite.update();
                            if (stateTimer > 0) {
                                stateTimer--;
                            }
                            if ((introSprite.flags & 0x200) != 0 && stateTimer <= 0) {
                                introSprite = null;
                                queueStop(32791);
                                newGame(1);
                                prepareStageIntro();
                                break;
                            }
                            if (introSprite.isAnimDone()) {
                                if (introSprite.frame == 85) {
                                    if (stateTimer <= 0) {
                                        introSprite.setAnim(86);
                                        stateTimer = 30;
                                    }
                                    break;
                                }
                                if (introSprite.frame == 86) {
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
                            if (introSprite.isAnimDone() && stateTimer == 0) {
                                setRootScreen(0);
                            }
                            break;
                        case 100: {
                            // The first frame only records elapsed and does not update the logo;
                            // later frames add elapsed and animate it.
                            if (stateTimer == -1) {
                                stateTimer = elapsed;
                            } else {
                                stateTimer += elapsed;
                                creditsAnimation.update();
                            }
                            // After 3000 ms in total, the logo and its sheet are dropped, and the
                            // same 40-frame title wait as the non-online path begins.
                            if (stateTimer >= 3000) {
                                creditsAnimation = null;
                                sprites[54] = null;
                                setSoundEnabled(soundEnabled, false);
                                stateTimer = 40;
                                gameState = 2;
                                levelMusic(1);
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
            repeatedKeys = 0;
            doubleTappedKeys = 0;
            // The loop itself never sets bit 2, so with bit 8 set it polls every 1 ms until code
            // elsewhere sets it, and only then calls markStarted.
            if ((stateFlags & 8) == 8) {
                while ((stateFlags & 2) != 2) {
                    try {
                        Thread.sleep(1);
                    } catch (Exception ignored) {
                    }
                }
                markStarted();
            }
            // The request is taken and cleared before the call, so a failing request is not
            // repeated; the 500 ms sleep happens only when the call returns normally.
            if (pendingUrl != null) {
                String url = pendingUrl;
                pendingUrl = null;
                try {
                    ((MIDlet) game).platformRequest(url);
                    Thread.sleep(500);
                } catch (Exception ignored) {
                }
            }
            // The repaint is skipped if bit 1 was cleared during this pass.
            if ((stateFlags & 1) == 1) {
                repaint();
                serviceRepaints();
            }
        }
    }

    /*
     * Holds the game's shared state in static fields and coordinates pausing and resuming, per-level
     * audio, replies from an online service and saving to persistent records. The lifecycle calls
     * (hideNotify, suspend, pause) use the bits of stateFlags to decide whether audio must be stopped
     * or restarted and whether progress must be written. Server replies arrive in handleResponse; each
     * one updates the session or leaderboard fields and then advances the request sequence through
     * runOperation with operationIndex. Progress and settings are packed into two byte records, one per
     * method, in a fixed field order that a reader has to follow exactly.
     */


	/**
	 * Suspends only when interruptThreshold is zero or negative; with a positive delay the canvas stays
	 * as it is.
	 */
	public final void hideNotify() {
		if ( interruptThreshold <= 0 ) {
			suspend();
		}
	}
	/**
	 * Clears input first, so held keys do not carry over even when the flag checks below return
	 * early.
	 */
	public static void suspend() {
		resetInputState();
		if ( ( stateFlags & 4 ) != 4 || !packLoaded ) {
			return;
		}
		if ( ( stateFlags & 0x1 ) == 0x1 && ( stateFlags & 2 ) != 2 && ( stateFlags & 8 ) != 8 ) {
			// Setting bit 2 before any waiting means a second call during this wait will not run
			// the restart a second time.
			stateFlags |= 2;
			// Polls every millisecond until another thread clears acquiring; this must finish
			// before players are closed below.
			while (acquiring) {
				try {
					Thread.sleep(1L);
				}
				catch ( Exception ignored ) {}
			}
			waitWhileBusy();
			// Runs once: it copies the selected track's repeat count (minus one if positive) into
			// suspendedPlaysLeft and its cell count into suspendedLoopTrack, then closes all eight player
			// slots so they can be opened fresh.
			if ( !audioSuspended ) {
				audioSuspended = true;
				if ( loopSlot >= 0 ) {
					if ( ( suspendedPlaysLeft = slotPlaysLeft[loopSlot] ) > 0 ) {
						suspendedPlaysLeft--;
					}
					suspendedLoopTrack = slotTracks[loopSlot];
				}
				for (int i = 0; i < MAX_SOUNDS; ++i) {
					closePlayer( i );
				}
			}
			markStarted();
		}
	}

	/**
	 * Does nothing unless bit 1 of stateFlags is set, so a second pause in a row does not save
	 * twice.
	 */
	public static void pause() {
		if ( ( stateFlags & 0x1 ) == 1 ) {
			if ( initialized ) {
				stopAllSounds( true );
			}
			long now = System.currentTimeMillis();
			// Adds elapsed whole seconds, e.g. 4500 ms since playClockStart adds 4; a value of -1 is
			// left as it is.
			if ( playSeconds != -1 ) {
				playSeconds += (int) ( ( now - playClockStart ) / 1000L );
			}
			saveSettings();
			writeUnlockTimes();
			// Clearing every bit means suspend returns early until the flags are set again.
			stateFlags = 0;
		}
	}

	public final void startGame() {
		leaderboard.open( this );
	}

	// Parses an integer that may be given in exponent form such as "1.5e+3".
	private static int parseScore(String text) {
		int score;
		int i;
		// Example: "1.5e+3" gives i=3 and j=1, intPart "1", frac "5", exponent 3; two zeros are
		// appended to "15", so the result is 1500. Text without 'e' goes straight to
		// Integer.parseInt.
		if ( ( i = text.indexOf( 'e' ) ) == -1 ) {
			score = Integer.parseInt( text );
		} else {
			String intPart, frac;
			int j;
			if ( ( j = text.indexOf( '.' ) ) == -1 ) {
				intPart = text.substring( 0, i );
				frac = "";
			} else {
				intPart = text.substring( 0, j );
				frac = text.substring( j + 1, i );
			}
			// Starts two characters after 'e', skipping the one sign character that follows it.
			int exp = Integer.parseInt( text.substring( i + 2 ) );
			String combined = intPart + frac;
			for (int pad = exp - frac.length(); pad > 0; --pad) {
				combined += "0";
			}
			score = Integer.parseInt( combined );
		}
		return score;
	}

	public static void handleResponse(int code, int httpCode, String url, Hashtable resp) {
		// A nonzero HTTP code is stored in errorCode and Settings.busy is cleared; the method
		// returns before runOperation, so the request sequence stops here until finishRequest
		// advances it.
		if ( httpCode != 0 ) {
			errorCode = httpCode;
			Settings.busy = false;
			return;
		}
		Object entry;
		if ( resp != null ) {
		 	for (Enumeration keys = resp.keys(); keys.hasMoreElements(); entry = keys.nextElement() ) {
		 	}
		}
		switch ( code ) {
			case 1:
				sessionId = (String) resp.get( "session_id" );
				Object userId = resp.get( "user_id" );
				leaderboardCdn = (String) resp.get( "leaderboard_cdn" );
				params = (Hashtable) resp.get( "profile_info" );
				entry = null;
				// The user email goes into both accountEmail and savedEmail; it is stored before
				// saveSnapshot and applyServerState run.
				savedEmail = accountEmail = (String) resp.get( "user_email" );
				saveSnapshot();
				applyServerState();
				break;
			case 8:
				// The number of records asked for is current_total_records capped at 100, e.g. 250
				// gives 100 and 37 gives 37.
				leaderboard.fetchLeaderboard( leaderboardCdn, (String) resp.get( "current_cdn" ), ( (Integer) resp.get( "current_record_length" ) ).intValue(), 0, ( (Integer) resp.get( "current_total_records" ) ).intValue() < 100 ? ( (Integer) resp.get( "current_total_records" ) ).intValue() : 100 );
				break;
			case 9:
				leaderboard.fetchRecords( (String) resp.get( "current_cdn" ), ( (Integer) resp.get( "current_record_length" ) ).intValue(), 0, ( (Integer) resp.get( "current_total_records" ) ).intValue() < 100 ? ( (Integer) resp.get( "current_total_records" ) ).intValue() : 100 );
				break;
			case 14:
			case 10:
				Vector records = (Vector) resp.get( "leaderboard" );
				// The fill position starts at the current row count, or at 1 when the list is
				// empty, so row 0 always stays the header.
				int slot = leaderboard.rowCount() == 0 ? 1 : leaderboard.rowCount();
				int rowLimit = 0;
				// A leaderboardChunk of -1 starts a new table sized for this reply plus the header row.
				if ( leaderboardChunk == -1 ) {
					scoreRows = new String[records.size() + 1][4];
					leaderboard.setRowLimit( records.size() );
					scoreRows[0][0] = "" + currentItem + "";
				}
				for (Enumeration e = records.elements(); e.hasMoreElements();) {
					String[] row = (String[]) e.nextElement();
					// The eleventh field sets how many rows this page may hold, capped by
					// leaderboardMax when that is nonzero; text that cannot be parsed gives 0.
					if ( row[10] != null ) {
						try {
							rowLimit = Integer.parseInt( row[10] );
						}
						catch ( Exception ignored ) {
							rowLimit = 0;
						}
						if ( leaderboardMax != 0 && rowLimit > leaderboardMax ) {
							rowLimit = leaderboardMax;
						}
						// A tenth field of "1" with a nonzero limit replaces the table with one
						// sized limit + 1 and sets the row limit to match.
						if ( row[9] != null && row[9].compareTo( "1" ) == 0 && rowLimit != 0 ) {
							scoreRows = new String[rowLimit + 1][4];
							leaderboard.setRowLimit( rowLimit );
							scoreRows[0][0] = "" + currentItem + "";
						}
					}
					leaderboard.addRow( row[0] );
					scoreRows[slot][0] = row[0];
					scoreRows[slot][1] = ".";
					scoreRows[slot][2] = "" + parseScore( row[1] ) + "";
					scoreRows[slot++][3] = row[4];
					// Example: rowCount 0 and a limit of 5 fill slots 1 to 5; after slot 5 the
					// slot becomes 6, which is greater than 5, so the loop stops.
					if ( slot > rowLimit ) {
						break;
					}
				}
				// Once the row count passes the limit the page counts as complete: it is appended
				// to records and scoreRows is cleared so the next reply starts a new
				// table.
				if ( leaderboard.rowCount() > rowLimit ) {
					if ( GameWorld.records == null ) {
						GameWorld.records = new Vector();
					}
					if ( records.size() == 0 ) {
						int idx = 0;
						if ( leaderboardMax != 0 && idx > leaderboardMax ) {
							idx = leaderboardMax;
						}
						( scoreRows = new String[idx + 1][4] )[0][0] = "" + currentItem + "";
					}
					GameWorld.records.addElement( scoreRows );
					scoreRows = null;
				}
				break;
			case 13:
				params = (Hashtable) resp.get( "profile_info" );
				entry = null;
				saveSnapshot();
				applyServerState();
				break;
			case 12:
				Vector items = (Vector) resp.get( "relation_list" );
				for (Enumeration e = items.elements(); e.hasMoreElements();) {
					e.nextElement();
				}
				break;
		}
		// Every successful reply advances the request sequence by one step.
		runOperation( ++operationIndex );
	}

	/**
	 * Advances the sequence first and only then clears the stored error code, so runOperation
	 * still sees the old errorCode.
	 */
	public static void finishRequest() {
		runOperation( ++operationIndex );
		errorCode = 0;
	}

	public static final int cos(int degrees) {
		// Shifts the angle by 90 and lets sin wrap it, e.g. cos(180) calls sin(-90), which looks
		// up 180 and returns -sinTable[0].
		return sin( 90 - degrees );
	}

	// Looks up a quarter-wave table sampled every two degrees.
	public static int sin(int degrees) {
		int i;
		// The table holds cosines, so the angle looked up is 90 - degrees. Java's % keeps the sign
		// of the dividend, so -30 gives -30 and 360 is added to make 330.
		if ( ( i = ( 90 - degrees ) % 360 ) < 0 ) {
			i += 0x168;
		}
		// Looked-up angles from 90 to 269 return negated entries and angles below 90 or from 270
		// up return positive ones, e.g. 200 gives -sinTable[10] and 300 gives sinTable[30].
		if ( i < 90 ) {
			return sinTable[i / 2];
		}
		if ( i < 180 ) {
			return -sinTable[ ( 90 - ( i - 90 ) ) / 2];
		}
		if ( i < 270 ) {
			return -sinTable[ ( i - 180 ) / 2];
		}
		return sinTable[ ( 90 - ( i - 270 ) ) / 2];
	}

	private static void markStarted() {
		long ms = System.currentTimeMillis();
		if ( playSeconds != -1 ) {
			playSeconds += (int) ( ( ms - playClockStart ) / 1000L );
		}
		// Sets fullRedraw and stores 255 in hudDirty.
		fullRedraw = true;
		hudDirty = 255;
	}

	/**
	 * Ids with a shape of their own return getShape or decodeShape output; every other id builds a
	 * string and passes it through encodeText, and unknown ids encode the empty string.
	 */
	private static short[] loadText(int id) {
		String v = "";
		switch ( id ) {
			case 17:
				v = "";
				break;
			case 21:
				v = "";
				break;
			case 18:
				v = "";
				break;
			case 26:
				v = "";
				break;
			case 29:
			case 30:
			case 37:
				return getShape( 0xaf );
			case 7:
				v = "8";
				break;
			case 10:
				v = "5";
				break;
			case 8:
				v = "4";
				break;
			case 9:
				v = "6";
				break;
			case 16:
				v = "*";
				break;
			case 6:
				v = "2";
				break;
			case 23:
				v = "";
				break;
			case 24:
				v = "";
				break;
			case 20:
				v = "";
				break;
			case 19:
				v = "";
				break;
			case 22:
				v = "";
				break;
			case 28:
				if ( rememberLogin ) {
					return getShape( 0x3a );
				}
				return getShape( 0x3b );
			case 25:
				v = "";
				break;
			case 4:
				// Reads the MIDlet-Version property and, when Internal-Version is present and not
				// empty, appends it after a comma and a space; either lookup failing leaves its
				// part out.
				String version = "";
				try {
					version = ( (MIDlet) game ).getAppProperty( "MIDlet-Version" ).trim();
				}
				catch ( Exception ignored ) {}
				boolean ok = true;
				String internalVersion = null;
				try {
					internalVersion = ( (MIDlet) game ).getAppProperty( "Internal-Version" ).trim();
				}
				catch ( Exception ignored ) {
					ok = false;
				}
				if ( ok && internalVersion.length() > 0 ) {
					version = version + ", " + internalVersion;
				}
				v = version;
				break;
			case 0:
				return getShape( 0x70 );
			case 32:
				return getShape( 0xb8 );
			case 33:
				// The shape chosen depends on whether there is more than one actor slot.
				if ( usableLanguages.length <= 1 ) {
					return getShape( 0x4a );
				}
				return getShape( 0x66 );
			case 11:
				v = decodeShape( 0x8e );
				break;
			case 12:
				v = decodeShape( 0x8f );
				break;
			case 13:
				v = decodeShape( 0x90 );
				break;
			case 14:
				v = decodeShape( 0x91 );
				break;
			case 15:
				v = decodeShape( 0x8d );
				break;
			case 27:
				v = "";
				break;
			case 5:
				v = "\u00b6";
				break;
			default:
				v = "";
		}
		return encodeText( v );
	}

	public final void playerUpdate(Player player, String type, Object data) {
		// Only endOfMedia events go on; other player events are ignored.
		if ( type != "endOfMedia" ) {
			return;
		}
		try {
			int i;
			// Finds the slot of the finished player among the eight; if it is not there, i becomes
			// 8 and the exception that follows is caught below.
			for (i = 0; i < MAX_SOUNDS && players[i] != player; ++i) {
			}
			if ( slotPlaysLeft[i] != 0 ) {
				// The slot's count works as the number of plays left: e.g. 2 drops to 1 and the
				// slot is stored in replaySlot for another play, while 1 drops to 0 and nothing
				// is stored.
				if ( --slotPlaysLeft[i] != 0 ) {
					replaySlot = i;
				}
			}
		}
		catch ( Throwable ignored ) {}
	}

	/**
	 * The level picks which sound ids are used: mode 0 acquires the players, mode 1 queues the
	 * level's main sound, and mode 2 queues its track and returns. Levels 23, 24 and 29 do
	 * nothing.
	 */
	public static void levelMusic(int mode) {
		switch ( currentMusic ) {
			case 1:
				if ( mode == 0 ) {
					acquirePlayer( 0x8001 );
				}
				if ( mode == 1 ) {
					queueSound( 0x8001, -1 );
				}
				if ( mode == 2 ) {
					queueStop( 0x8001 );
					return;
				}
				break;
			case 2:
				if ( mode == 0 ) {
					acquirePlayer( 0x8002 );
				}
				if ( mode == 1 ) {
					queueSound( 0x8002, -1 );
				}
				if ( mode == 2 ) {
					queueStop( 0x8002 );
					return;
				}
				break;
			case 3:
				if ( mode == 0 ) {
					acquirePlayer( 0x8003 );
				}
				if ( mode == 1 ) {
					queueSound( 0x8003, -1 );
				}
				if ( mode == 2 ) {
					queueStop( 0x8003 );
					return;
				}
				break;
			case 4:
				if ( mode == 0 ) {
					acquirePlayer( 0x8004 );
				}
				if ( mode == 1 ) {
					queueSound( 0x8004, -1 );
				}
				if ( mode == 2 ) {
					queueStop( 0x8004 );
					return;
				}
				break;
			case 5:
				if ( mode == 0 ) {
					acquirePlayer( 0x8005 );
					acquirePlayer( 0x8006 );
				}
				if ( mode == 1 ) {
					queueSound( 0x8005, -1 );
				}
				if ( mode == 2 ) {
					queueStop( 0x8005 );
					return;
				}
				break;
			case 6:
				if ( mode == 0 ) {
					acquirePlayer( 0x8007 );
				}
				if ( mode == 1 ) {
					queueSound( 0x8007, -1 );
				}
				if ( mode == 2 ) {
					queueStop( 0x8007 );
					return;
				}
				break;
			case 7:
				if ( mode == 0 ) {
					acquirePlayer( 0x8004 );
				}
				if ( mode == 1 ) {
					queueSound( 0x8004, -1 );
				}
				if ( mode == 2 ) {
					queueStop( 0x8004 );
					return;
				}
				break;
			case 8:
				if ( mode == 0 ) {
					acquirePlayer( 0x8009 );
				}
				if ( mode == 1 ) {
					queueSound( 0x8009, -1 );
				}
				if ( mode == 2 ) {
					queueStop( 0x8009 );
					return;
				}
				break;
			case 9:
				if ( mode == 0 ) {
					acquirePlayer( 0x8002 );
				}
				if ( mode == 1 ) {
					queueSound( 0x8002, -1 );
				}
				if ( mode == 2 ) {
					queueStop( 0x8002 );
					return;
				}
				break;
			case 10:
				if ( mode == 0 ) {
					acquirePlayer( 0x800a );
					acquirePlayer( 0x800b );
				}
				if ( mode == 1 ) {
					queueSound( 0x800a, -1 );
				}
				if ( mode == 2 ) {
					queueStop( 0x800a );
					return;
				}
				break;
			case 11:
				if ( mode == 0 ) {
					acquirePlayer( 0x800c );
					acquirePlayer( 0x800d );
					acquirePlayer( 0x800e );
				}
				if ( mode == 1 ) {
					// This level queues with 1 instead of the -1 used by most levels.
					queueSound( 0x800d, 1 );
				}
				if ( mode == 2 ) {
					queueStop( 0x800d );
					return;
				}
				break;
			case 12:
				if ( mode == 0 ) {
					acquirePlayer( 0x8008 );
				}
				if ( mode == 1 ) {
					queueSound( 0x8008, -1 );
				}
				if ( mode == 2 ) {
					queueStop( 0x8008 );
					return;
				}
				break;
			case 13:
				if ( mode == 0 ) {
					acquirePlayer( 0x8008 );
				}
				if ( mode == 1 ) {
					queueSound( 0x8008, -1 );
				}
				if ( mode == 2 ) {
					queueStop( 0x8008 );
					return;
				}
				break;
			case 14:
				if ( mode == 0 ) {
					acquirePlayer( 0x8008 );
				}
				if ( mode == 1 ) {
					queueSound( 0x8008, -1 );
				}
				if ( mode == 2 ) {
					queueStop( 0x8008 );
					return;
				}
				break;
			case 15:
				if ( mode == 0 ) {
					acquirePlayer( 0x8011 );
				}
				if ( mode == 1 ) {
					queueSound( 0x8011, -1 );
				}
				if ( mode == 2 ) {
					queueStop( 0x8011 );
					return;
				}
				break;
			case 16:
				if ( mode == 0 ) {
					acquirePlayer( 0x8008 );
				}
				if ( mode == 1 ) {
					queueSound( 0x8008, -1 );
				}
				if ( mode == 2 ) {
					queueStop( 0x8008 );
					return;
				}
				break;
			case 17:
				if ( mode == 0 ) {
					acquirePlayer( 0x8007 );
				}
				if ( mode == 1 ) {
					queueSound( 0x8007, -1 );
				}
				if ( mode == 2 ) {
					queueStop( 0x8007 );
					return;
				}
				break;
			case 18:
				if ( mode == 0 ) {
					acquirePlayer( 0x8008 );
					acquirePlayer( 0x800b );
				}
				if ( mode == 1 ) {
					queueSound( 0x8008, -1 );
				}
				if ( mode == 2 ) {
					queueStop( 0x8008 );
					return;
				}
				break;
			case 19:
				if ( mode == 0 ) {
					acquirePlayer( 0x8002 );
				}
				if ( mode == 1 ) {
					queueSound( 0x8002, -1 );
				}
				if ( mode == 2 ) {
					queueStop( 0x8002 );
					return;
				}
				break;
			case 20:
				if ( mode == 0 ) {
					acquirePlayer( 0x800f );
					acquirePlayer( 0x8010 );
				}
				if ( mode == 1 ) {
					queueSound( 0x8010, -1 );
				}
				if ( mode == 2 ) {
					queueStop( 0x8010 );
					return;
				}
				break;
			case 21:
				if ( mode == 0 ) {
					acquirePlayer( 0x8012 );
					acquirePlayer( 0x8013 );
				}
				if ( mode == 1 ) {
					queueSound( 0x8012, -1 );
				}
				if ( mode == 2 ) {
					queueStop( 0x8012 );
					return;
				}
				break;
			case 22:
				if ( mode == 0 ) {
					acquirePlayer( 0x8014 );
					acquirePlayer( 0x8015 );
					acquirePlayer( 0x8016 );
				}
				if ( mode == 1 ) {
					queueSound( 0x8014, -1 );
				}
				if ( mode == 2 ) {
					queueStop( 0x8014 );
					return;
				}
				break;
			default:
				break;
			// Levels 25, 27, 28, 32 and 33 have no mode 0; in mode 1 they first queue a companion
			// track when their own sound is not playing, then queue their sound.
			case 25:
				if ( mode == 1 ) {
					if ( !isPlaying( 0x800b ) ) {
						queueStop( 0x800a );
					}
					queueSound( 0x800b, -1 );
				}
				if ( mode == 2 ) {
					queueStop( 0x800b );
					return;
				}
				break;
			case 26:
				if ( mode == 1 ) {
					queueSound( 0x8006, 1 );
				}
				if ( mode == 2 ) {
					queueStop( 0x8006 );
					return;
				}
				break;
			case 27:
				if ( mode == 1 ) {
					if ( !isPlaying( 0x800c ) ) {
						queueStop( 0x800d );
					}
					queueSound( 0x800c, -1 );
				}
				if ( mode == 2 ) {
					queueStop( 0x800c );
					return;
				}
				break;
			case 28:
				if ( mode == 1 ) {
					if ( !isPlaying( 0x8013 ) ) {
						queueStop( 0x8012 );
					}
					queueSound( 0x8013, -1 );
				}
				if ( mode == 2 ) {
					queueStop( 0x8013 );
					return;
				}
				break;
			case 30:
				if ( mode == 1 ) {
					queueSound( 0x800f, -1 );
				}
				if ( mode == 2 ) {
					queueStop( 0x800f );
					return;
				}
				break;
			case 31:
				if ( mode == 1 ) {
					queueSound( 0x8010, -1 );
				}
				if ( mode == 2 ) {
					queueStop( 0x8010 );
					return;
				}
				break;
			case 32:
				if ( mode == 1 ) {
					if ( !isPlaying( 0x8015 ) ) {
						queueStop( 0x8014 );
					}
					queueSound( 0x8015, -1 );
				}
				if ( mode == 2 ) {
					queueStop( 0x8015 );
					return;
				}
				break;
			case 33:
				if ( mode == 1 ) {
					if ( !isPlaying( 0x8016 ) ) {
						queueStop( 0x8015 );
					}
					queueSound( 0x8016, -1 );
				}
				if ( mode == 2 ) {
					queueStop( 0x8016 );
				}
				break;
			case 34:
				if ( mode == 0 ) {
					acquirePlayer( 0x8000 );
					acquirePlayer( 0x8017 );
				}
				if ( mode == 1 ) {
					queueSound( 0x8000, -1 );
				}
				if ( mode == 2 ) {
					queueStop( 0x8000 );
					return;
				}
				break;
		}
	}

	/**
	 * Writes record 0 in this order: languageIndex, hardMode, stage, flag1,
	 * score, health, lives, highestStage, then ten highScores values;
	 * loadProgress reads the same order, so both methods must change together.
	 */
	private static void saveProgress() {
		// While practiceMode is set, saving and loading are both skipped.
		if ( practiceMode ) {
			return;
		}
		ByteArrayOutputStream baos;
		writeInt32( baos = new ByteArrayOutputStream( 512 ), languageIndex );
		baos.write( hardMode
				? 1
				: 0 );
		// A single byte keeps only the low 8 bits, e.g. 300 is stored as 44 and read back as 44.
		baos.write( (byte) stage );
		baos.write( (byte) entryPoint );
		writeInt32( baos, score );
		baos.write( (byte) health );
		baos.write( (byte) lives );
		baos.write( (byte) highestStage );
		// Fills in default high scores before writing, so a zeroed table is never saved.
		if ( highScores[0] == 0 ) {
			initHighScores();
		}
		for (int i = 0; i < 10; ++i) {
			writeInt32( baos, highScores[i] );
		}
		writeRecord( 0, baos );
		tickElapsed();
	}

	private static void loadProgress() {
		if ( practiceMode ) {
			return;
		}
		ByteArrayInputStream bais;
		// A missing or empty record leaves the loaded values untouched; instead it resets
		// languageIndex, turns the leaderboard on and enters level 1.
		if ( ( bais = readRecord( 0 ) ) != null && bais.available() != 0 ) {
			languageIndex = readInt( bais );
			hardMode = bais.read() == 1;
			stage = bais.read();
			entryPoint = bais.read();
			score = readInt( bais );
			health = bais.read();
			lives = bais.read();
			highestStage = bais.read();
			for (int i = 0; i < 10; ++i) {
				highScores[i] = readInt( bais );
			}
		} else {
			languageIndex = 0;
			showLanguageMenu = true;
			newGame( 1 );
		}
		if ( highScores[0] == 0 ) {
			initHighScores();
		}
		tickElapsed();
	}

	/**
	 * Writes record 1: awardPoints, thirteen flags, seven worldFlags, thirteen counters through
	 * lifetimePoints, ten more flags, seven worldFlagsLatched and attack3KillsLatched. Any reader has to take them in
	 * exactly this order.
	 */
	private static void saveSettings() {
		ByteArrayOutputStream baos;
		writeInt32( baos = new ByteArrayOutputStream( 512 ), awardPoints );
		baos.write( stage2Award
				? 1
				: 0 );
		baos.write( stage5Award
				? 1
				: 0 );
		baos.write( enemy23Award
				? 1
				: 0 );
		baos.write( stage11Award
				? 1
				: 0 );
		baos.write( enemy34Award
				? 1
				: 0 );
		baos.write( boss41Award
				? 1
				: 0 );
		baos.write( clearAward
				? 1
				: 0 );
		baos.write( stage1KillsAward
				? 1
				: 0 );
		baos.write( normalClearAward
				? 1
				: 0 );
		baos.write( hardClearAward
				? 1
				: 0 );
		baos.write( noGameOverRun
				? 1
				: 0 );
		baos.write( noGameOverAward
				? 1
				: 0 );
		baos.write( allDone
				? 1
				: 0 );
		for (int i = 0; i < 7; ++i) {
			baos.write( worldFlags[i]
					? 1
					: 0 );
		}
		writeInt32( baos, attack3Kills );
		writeInt32( baos, attack1KillsForAward );
		// A -1 in playSeconds is written as it is, so the value that turns off time counting survives a
		// restart.
		writeInt32( baos, playSeconds );
		writeInt32( baos, totalClears );
		writeInt32( baos, normalClears );
		writeInt32( baos, hardClears );
		writeInt32( baos, actionCount2 );
		writeInt32( baos, bombs );
		writeInt32( baos, attack1Kills );
		writeInt32( baos, attack2Kills );
		writeInt32( baos, totalKills );
		writeInt32( baos, bonusCount );
		writeInt32( baos, lifetimePoints );
		baos.write( stage2AwardLatched
				? 1
				: 0 );
		baos.write( stage5AwardLatched
				? 1
				: 0 );
		baos.write( enemy23AwardLatched
				? 1
				: 0 );
		baos.write( stage11AwardLatched
				? 1
				: 0 );
		baos.write( enemy34AwardLatched
				? 1
				: 0 );
		baos.write( boss41AwardLatched
				? 1
				: 0 );
		baos.write( clearAwardLatched
				? 1
				: 0 );
		baos.write( stage1KillsAwardLatched
				? 1
				: 0 );
		baos.write( noGameOverAwardLatched
				? 1
				: 0 );
		baos.write( allDoneLatched
				? 1
				: 0 );
		for (int i = 0; i < 7; ++i) {
			baos.write( worldFlagsLatched[i]
					? 1
					: 0 );
		}
		writeInt32( baos, attack3KillsLatched );
		writeRecord( 1, baos );
		tickElapsed();
	}

    /*
     * Drives the screen stack and menu input of a MIDP canvas game, and turns settings and state
     * values into byte records. pushScreen and popScreen keep a stack of screen ids in screenStack
     * indexed by screenDepth, with each level's cursor saved in savedSlots and savedCursorRows; currentLabels always
     * points at the screenLabels row of the top screen. handleMenuInput sends each key press by the top
     * screen to waiting logic, timers, cursor movement or a command from menuActions. Bit 1024 in a
     * row entry marks an item that the cursor skips and that countSelectable does not count. All state
     * is static and shared, so screens must change only through setRootScreen, pushScreen and popScreen
     * to keep the stack and cursor in step.
     */

	
	/**
	 * Builds record 2 from savedName, savedPassword, savedEmail and rememberLogin. The first two strings get
	 * a one-byte length followed by the low byte of each char, which is the layout readString
	 * reads back. The third string's length is written as four little-endian bytes through
	 * writeInt32.
	 */
	private static void writeSaveHeader(){
		ByteArrayOutputStream ds = new ByteArrayOutputStream(512);
		// A null string is written as a zero length, which readString turns back into null, so an
		// empty string and null both come back as null.
		if(GameWorld.savedName != null){
			ds.write((byte)GameWorld.savedName.length());
			for(int i = 0; i < GameWorld.savedName.length(); i++){
				ds.write((byte)GameWorld.savedName.charAt(i));
			}
		}else{
			ds.write(0);
		}
		if(GameWorld.savedPassword != null){
			ds.write((byte)GameWorld.savedPassword.length());
			for(int i = 0; i < GameWorld.savedPassword.length(); i++){
				ds.write((byte)GameWorld.savedPassword.charAt(i));
			}
		}else{
			ds.write(0);
		}
		if(GameWorld.savedEmail != null){
			writeInt32(ds, GameWorld.savedEmail.length());
			for(int i = 0; i < GameWorld.savedEmail.length(); i++){
				ds.write((byte)GameWorld.savedEmail.charAt(i));
			}
		}else{
			writeInt32(ds, 0);
		}
		ds.write(GameWorld.rememberLogin ? 1 : 0);
		writeRecord(2, ds);
		tickElapsed();
	}
	
	/**
	 * Reads one length byte, then that many bytes, and builds the String with the platform default
	 * charset. For example, the bytes 3,'a','b','c' give "abc". It returns null for a null stream,
	 * a stream with nothing left, or a zero length.
	 */
	private static String readString(ByteArrayInputStream ds){
		if(ds != null && ds.available() != 0){
			int byteCount;
			if((byteCount = ds.read()) == 0){
				return null;
			}
			byte[] textBytes = new byte[byteCount];
			for(int i = 0; i < byteCount; i++){
				textBytes[i] = (byte)ds.read();
			}
			return new String(textBytes);
		}else{
			return null;
		}
	}
	
	/**
	 * Writes the first 17 stateValues as 8 bytes each, least significant byte first, 136 bytes in
	 * all. For example, 0x0102 becomes 02 01 00 00 00 00 00 00. stateValues must hold at least 17
	 * entries.
	 */
	private static void writeUnlockTimes(){
		ByteArrayOutputStream ds = new ByteArrayOutputStream(512);
		for(int i = 0; i < 17; ++i){
			long stamp = GameWorld.stateValues[i];
			ds.write((byte)(stamp & 0xFFL));
			ds.write((byte)(stamp >> 8 & 0xFFL));
			ds.write((byte)(stamp >> 16 & 0xFFL));
			ds.write((byte)(stamp >> 24 & 0xFFL));
			ds.write((byte)(stamp >> 32 & 0xFFL));
			ds.write((byte)(stamp >> 40 & 0xFFL));
			ds.write((byte)(stamp >> 48 & 0xFFL));
			ds.write((byte)(stamp >> 56 & 0xFFL));
		}
		writeRecord(3, ds);
		tickElapsed();
	}
	
	/**
	 * Fills the ten high-score slots in falling order, 10000, 9000 and so on down to 1000.
	 * highScores must hold at least 10 entries.
	 */
	private static void initHighScores(){
		for(int i = 0; i < 10; i++){
			GameWorld.highScores[i] = (10 - i) * 1000;
		}
	}
	
	/**
	 * Writes a little-endian 32-bit value, so 258 becomes 02 01 00 00. ByteArrayOutputStream.write
	 * keeps only the low 8 bits, so the last byte needs no mask.
	 */
	private static void writeInt32(ByteArrayOutputStream ds, int data){
		ds.write((byte)data);
		ds.write((byte)(data >> 8));
		ds.write((byte)(data >> 16));
		ds.write(data >> 24);
	}
	
	/**
	 * Reverses writeInt32. Java evaluates the four reads left to right, so the first byte read
	 * lands in the lowest bits. Each read is masked, so an end-of-stream -1 adds 0xFF rather than
	 * setting every bit.
	 */
	private static int readInt(ByteArrayInputStream ds){
		return (ds.read() & 0xFF) | ((ds.read() & 0xFF) << 8) | ((ds.read() & 0xFF) << 16) | ((ds.read() & 0xFF) << 24);
	}
	
	/**
	 * Moves the cursor to the first item row, slot 1, and sets the visible-row index to 1. It also
	 * clears the dialog scroll state. Index 0 of an item row is never selected, since the
	 * navigation loops and countSelectable start at 1.
	 */
	private static void resetCursor(){
		GameWorld.activeSlot = 1;
		GameWorld.cursorRow = 1;
		GameWorld.dialogChar = 0;
		GameWorld.lineCount = 0;
	}
	
	/**
	 * Replaces the whole stack with one root screen. Scene 0 sets gameState 3 and restores
	 * baseTiles; any other scene sets gameState 4. A non-zero scene also lowers an visibleRows of 7
	 * to 5, which caps the visible-row index during navigation.
	 */
	private static void setRootScreen(int sceneType){
		if(sceneType != 0 && GameWorld.visibleRows == 7){
			GameWorld.visibleRows = 5;
		}
		GameWorld.screenDepth = 0;
		GameWorld.fullRedraw = true;
		resetCursor();
		GameWorld.screenStack[GameWorld.screenDepth] = sceneType;
		GameWorld.currentLabels = GameWorld.screenLabels[sceneType];
		countSelectable();
		// This checks the gameState from before the call, because the new value is only set below,
		// so the layout is recomputed only when leaving a state above 3.
		if(GameWorld.gameState > 3){
			layoutMenu();
		}
		if(sceneType == 0){
			// Scene 0 can at once stack screen 31 on top of itself. The pushScreen call saves the
			// root cursor first, so popScreen later restores it.
			if(GameWorld.isLoggedIn && !GameWorld.bossDefeated){
				GameWorld.showingTitle = true;
				pushScreen(31);
			}
			GameWorld.stateTicks = 0;
			GameWorld.gameState = 3;
			GameWorld.levelTitle = GameWorld.baseTiles;
		}else{
			// Game over (9) saves the progress and the top ten; lastFrameTime -1 tells the screen 9
			// timer in handleMenuInput that it has not started
			// yet.
			if(sceneType == 9){
				saveProgress();
				GameWorld.lastFrameTime = -1;
			}
			GameWorld.gameState = 4;
		}
	}
	
	/**
	 * Saves the current cursor at the current depth, moves one level deeper and points currentLabels at
	 * the new screen's row. It then sets any start cursor and dialog the screen needs. The depth
	 * is not bounds-checked, so screenStack, savedSlots and savedCursorRows must be large enough for the
	 * deepest nesting.
	 */
	private static void pushScreen(int screenId){
		GameWorld.savedSlots[GameWorld.screenDepth] = GameWorld.activeSlot;
		GameWorld.savedCursorRows[GameWorld.screenDepth] = GameWorld.cursorRow;
		GameWorld.screenDepth++;
		GameWorld.screenStack[GameWorld.screenDepth] = screenId;
		GameWorld.currentLabels = GameWorld.screenLabels[screenId];
		resetCursor();
		// Toggles bit 1024 on entry 2 of screen 1, which hides that item from the cursor. It is
		// set when the root screen is 15 and screen 1 is pushed. It is cleared under any other
		// root when there is more than one actorSlot. screenLabels rows are shared, so the bit
		// stays for later visits to screen 1.
		if(GameWorld.screenStack[0] == 15){
			if(screenId == 1){
				GameWorld.screenLabels[1][2] |= 1024;
			}
		}else{
			if(GameWorld.usableLanguages.length > 1){
				GameWorld.screenLabels[1][2] &= -1025;
			}
		}
		countSelectable();
		if(GameWorld.gameState > 3){
			layoutMenu();
		}
		// Sets the start cursor: screen 4 opens at slot 3, and screens 3, 6 and 16 open at slot 2.
		// Screen 18 further down opens at languageIndex+1 when languageIndex is not negative.
		if(GameWorld.screenStack[GameWorld.screenDepth] == 4){
			GameWorld.activeSlot = 3;
			GameWorld.cursorRow = 3;
		}else{
			if(GameWorld.screenStack[GameWorld.screenDepth] == 3 || GameWorld.screenStack[GameWorld.screenDepth] == 6 || GameWorld.screenStack[GameWorld.screenDepth] == 16){
				GameWorld.activeSlot = 2;
				GameWorld.cursorRow = 2;
			}
		}
		// Each of these screens sets dialogSpeed and opens a menu with its own pair of ids. Screen
		// 34 is the one case where the two ids are not consecutive.
		if(screenId == 30){
			GameWorld.dialogSpeed = 177;
			showText(178);
		}else if(screenId == 35){
			GameWorld.dialogSpeed = 258;
			showText(259);
		}else if(screenId == 28){
			GameWorld.dialogSpeed = 172;
			showText(173);
		}else if(screenId == 34){
			GameWorld.dialogSpeed = 165;
			showText(262);
		}
		if(screenId == 21){
			if(GameWorld.isLoggedIn){
				setPartShape(32, 185);
			}else{
				setPartShape(32, 184);
			}
		}
		if(screenId == 18 && GameWorld.languageIndex > -1){
			GameWorld.activeSlot = GameWorld.languageIndex + 1;
			GameWorld.cursorRow = GameWorld.languageIndex + 1;
		}
	}
	
	/**
	 * Returns 0 and changes nothing when already at the root. Otherwise it restores the row array
	 * and cursor saved by pushScreen, clears the dialog scroll and returns 1. Unlike pushScreen,
	 * it recomputes the layout whatever gameState is.
	 */
	private static int popScreen(){
		if(GameWorld.screenDepth == 0){
			return 0;
		}
		GameWorld.screenDepth--;
		GameWorld.dialogChar = 0;
		GameWorld.lineCount = 0;
		GameWorld.activeSlot = GameWorld.savedSlots[GameWorld.screenDepth];
		GameWorld.currentLabels = GameWorld.screenLabels[GameWorld.screenStack[GameWorld.screenDepth]];
		GameWorld.cursorRow = GameWorld.savedCursorRows[GameWorld.screenDepth];
		countSelectable();
		layoutMenu();
		if(GameWorld.screenStack[GameWorld.screenDepth] == 0){
			GameWorld.isSpecialMode = false;
		}
		return 1;
	}
	
	/**
	 * Clears the 128x149 area to black. When a dialog is scrolling or screen 31 is on top, it
	 * stops there. Otherwise it draws sprite 55 centred at (64,74), plus the header frame and
	 * footer from sprite 59. sprites[56] is only touched when sprites[59] is not null.
	 */
	private static void paintStageBackdrop(Graphics g, int locationTag, boolean action){
		GameWorld.letterSpacing = -1;
		GameWorld.glyphStrip.select(2);
		if(GameWorld.lineCount > 0){
			g.setClip(0, 0, 128, 149);
			g.setColor(0);
			g.fillRect(0, 0, 128, 149);
			return;
		}
		if(GameWorld.screenStack[GameWorld.screenDepth] == 31){
			g.setClip(0, 0, 128, 149);
			g.setColor(0);
			g.fillRect(0, 0, 128, 149);
			return;
		}
		g.setClip(0, 0, 128, 149);
		g.setColor(0);
		g.fillRect(0, 0, 128, 149);
		// Mirroring applies only when sprite 55 has more than one frame and locationTag is
		// non-zero. It is reset right after drawing so later draws of this shared sprite are not
		// mirrored.
		if(sprites[55].images.count > 1 && locationTag != 0 ){
			sprites[55].mirrored = 1;
		}
		sprites[55].drawFrame(g, 1, 0, 64, 74, 0);
		sprites[55].mirrored = 0;
		if(sprites[59] != null){
			if(isVendorBuild){
				sprites[59].drawFrame(g, 2, 0, 64, 0, 0);
			}else{
				sprites[59].drawFrame(g, 1, 0, 64, 0, 0);
			}
			if(action){
				sprites[59].drawFrame(g, 0, 0, 64, 149, 0);
			}else{
				// Without action, the footer strip from sprite 56 sits one font line plus 2 pixels
				// above the bottom edge.
				sprites[56].drawFrame(g, 11, 0, 0, 149 - (fontHeight + 2), 0);
			}
		}
	}
	
	/**
	 * Only slot 1 does anything: it toggles soundEnabled and passes the matching flags to
	 * setSoundEnabled.
	 */
	private static void handleSelection(int slot, int direction){
		switch(slot){
			case 1:
				if(GameWorld.soundEnabled){
					GameWorld.soundEnabled = false;
					setSoundEnabled(false, false);
				}else{
					GameWorld.soundEnabled = true;
					setSoundEnabled(true, false);
					// soundEnabled was set to true just above, so on root screen 0 this branch calls
					// levelMusic(1).
					if(GameWorld.screenStack[0] == 0){
						if(GameWorld.soundEnabled){
							levelMusic(1);
						}else{
							levelMusic(2);
						}
					}
				}
			break;
		}
	}
	
	/**
	 * Handles one frame of menu input for the top screen, with input added to the screen 9 and 10
	 * timers. Screens with their own handling return early. The rest fall through to timers,
	 * cursor or dialog movement, and finally command dispatch.
	 */
	private static void handleMenuInput(long input){
		if(GameWorld.screenStack[GameWorld.screenDepth] == 19){
			handleScoreKeys();
			return;
		}
		if(GameWorld.screenStack[GameWorld.screenDepth] == 5 && GameWorld.dialogSpeed == 4){
			handleScoreKeys();
			return;
		}
		if(GameWorld.screenStack[GameWorld.screenDepth] == 22){
			if(GameWorld.activeSlot == 6 && (wasPressed(32784) || wasPressed(65600) || wasPressed(16416))){
				GameWorld.rememberLogin = ! GameWorld.rememberLogin;
				setPartShape(28, GameWorld.rememberLogin ? 58 : 59);
				return;
			}
		}else if(GameWorld.screenStack[GameWorld.screenDepth] == 29 || GameWorld.screenStack[GameWorld.screenDepth] == 31){
			// Waits until the background gameThread has ended; while it runs, or when it is null,
			// the screen keeps waiting. It then sets bit 4 of stateFlags, clears Settings.busy and pops the
			// waiting screen. It pops once more unless the screen below is 27 or 21, or opcode 8
			// is present.
			if(gameThread != null && !gameThread.isAlive()){
				GameWorld.stateFlags |= 4;
				Settings.busy = false;
				popScreen();
				if(GameWorld.screenStack[GameWorld.screenDepth] != 27 && !containsOpCode(8) && GameWorld.screenStack[GameWorld.screenDepth] != 21){
					popScreen();
				}
				if(GameWorld.showingTitle){
					GameWorld.currentMusic = 34;
				}
				if(GameWorld.errorCode != 0){
					// The paused latch makes this copy of pending counters and flags into the live
					// ones happen only once.
					if(containsOpCode(6) && !GameWorld.paused){
						GameWorld.paused = true;
						GameWorld.playSeconds = GameWorld.playSecondsSnapshot;
						GameWorld.totalClears = GameWorld.totalClearsSnapshot;
						GameWorld.normalClears = GameWorld.normalClearsSnapshot;
						GameWorld.hardClears = GameWorld.hardClearsSnapshot;
						GameWorld.actionCount2 = GameWorld.actionCount2Snapshot;
						GameWorld.bombs = GameWorld.bombsSnapshot;
						GameWorld.attack1Kills = GameWorld.attack1KillsSnapshot;
						GameWorld.attack2Kills = GameWorld.attack2KillsSnapshot;
						GameWorld.totalKills = GameWorld.totalKillsSnapshot;
						GameWorld.bonusCount = GameWorld.bonusCountSnapshot;
						// The unlocks only ever set flags here. For example, a awardPoints of 45000
						// unlocks levels 1 and 2 but not 3.
						GameWorld.awardPoints = GameWorld.lifetimePoints = GameWorld.lifetimePointsSnapshot;
						if(GameWorld.awardPoints >= 20000){
							GameWorld.score20000Award = true;
						}
						if(GameWorld.awardPoints >= 40000){
							GameWorld.score40000Award = true;
						}
						if(GameWorld.awardPoints >= 80000){
							GameWorld.score80000Award = true;
						}
						GameWorld.normalClearAward = GameWorld.normalClears > 0;
						GameWorld.hardClearAward = GameWorld.hardClears > 0;
						if((GameWorld.attack1KillsForAward = GameWorld.attack1Kills) >= 200){
							GameWorld.attack1KillsAward = true;
						}else{
							GameWorld.attack1KillsAward = false;
						}
						// Each chained assignment copies one pending flag into two live fields.
						GameWorld.stage2Award = GameWorld.stage2AwardLatched = GameWorld.stage2AwardSnapshot;
						GameWorld.stage5Award = GameWorld.stage5AwardLatched = GameWorld.stage5AwardSnapshot;
						GameWorld.enemy23Award = GameWorld.enemy23AwardLatched = GameWorld.enemy23AwardSnapshot;
						GameWorld.stage11Award = GameWorld.stage11AwardLatched = GameWorld.stage11AwardSnapshot;
						GameWorld.enemy34Award = GameWorld.enemy34AwardLatched = GameWorld.enemy34AwardSnapshot;
						GameWorld.boss41Award = GameWorld.boss41AwardLatched = GameWorld.boss41AwardSnapshot;
						GameWorld.clearAward = GameWorld.clearAwardLatched = GameWorld.clearAwardSnapshot;
						GameWorld.stage1KillsAward = GameWorld.stage1KillsAwardLatched = GameWorld.stage1KillsAwardSnapshot;
						GameWorld.noGameOverAward = GameWorld.noGameOverAwardLatched = GameWorld.noGameOverAwardSnapshot;
						GameWorld.allDone = GameWorld.allDoneLatched = GameWorld.allDoneSnapshot;
						for(int a = 0; a < 7; a++){
							GameWorld.worldFlags[a] = GameWorld.worldFlagsLatched[a] = GameWorld.worldFlagsSnapshot[a];
						}
						GameWorld.attack3Kills = GameWorld.attack3KillsLatched = GameWorld.attack3KillsSnapshot;
						if(GameWorld.attack3KillsSnapshot >= 200){
							GameWorld.attack3KillsAward = true;
						}else{
							GameWorld.attack3KillsAward = false;
						}
					}
					// Looks for errorCode in column 0 of the 64 codeToText rows and shows the
					// shape from column 1. If no row matches, b ends at 64, and the number is
					// shown as text with shape 186. A errorCode of -1 shows shape 191 instead.
					if(GameWorld.errorCode != -1){
						int b = 0;
						for(b = 0; b < 64; b++){
							if(GameWorld.errorCode == GameWorld.codeToText[b][0]){
								setPartShape(31, GameWorld.codeToText[b][1]);
								break;
							}
						}
						if(b == 64){
							setPartString(36, "" + GameWorld.errorCode);
							setPartShape(31, 186);
						}
					}else{
						setPartShape(31, 191);
					}
					if(containsOpCode(8)){
						popScreen();
					}
					// && binds tighter than ||, so this reads: screen 0, or screen 21 with opcode
					// 1.
					if(GameWorld.screenStack[GameWorld.screenDepth] == 0 || GameWorld.screenStack[GameWorld.screenDepth] == 21 && containsOpCode(1)){
						if(!GameWorld.showingTitle){
							pushScreen(22);
						}
					}
					if(GameWorld.isSubmitting){
						if(!GameWorld.isSpecialMode){
							popScreen();
							resetCursor();
							pushScreen(22);
						}
						resetMenuFlagsWithName();
						GameWorld.screenLabels[21][2] |= 1024;
						GameWorld.screenLabels[22][5] |= 1024;
						resetCursor();
					}
					GameWorld.isSubmitting = false;
					pushScreen(30);
				}else{
					// With errorCode 0, only the first of opcodes 2, 3, 1, 8 and 4 that is present
					// acts. Opcode 6 is checked on its own afterwards, and this branch always ends
					// by pushing screen 36.
					GameWorld.isSubmitting = false;
					if(containsOpCode(2)){
						GameWorld.errorCode = 0;
						GameWorld.isLoggedIn = false;
						setPartShape(32, 184);
						if(GameWorld.leaderboardChunk != -1){
							GameWorld.screenLabels[21][4] |= 1024;
						}
					}else if(containsOpCode(3)){
						GameWorld.screenLabels[21][2] |= 1024;
						popScreen();
						pushScreen(34);
					}else if(containsOpCode(1)){
						if(GameWorld.leaderboardChunk != -1){
							GameWorld.screenLabels[21][4] &= -1025;
						}
						if(GameWorld.screenStack[GameWorld.screenDepth] != 21 && containsOpCode(3)){
							popScreen();
						}
						if(GameWorld.screenStack[GameWorld.screenDepth] != 21){
							popScreen();
						}
						GameWorld.isLoggedIn = true;
						setPartShape(32, 185);
						// The three saved strings are replaced and record 2 rewritten only when
						// accountName is non-empty.
						if(GameWorld.accountName != null && GameWorld.accountName.length() > 0){
							GameWorld.savedName = GameWorld.accountName;
							GameWorld.savedPassword = GameWorld.accountPassword;
							GameWorld.savedEmail = GameWorld.accountEmail;
							writeSaveHeader();
						}
						GameWorld.screenLabels[21][2] |= 1024;
						GameWorld.menuActions[22][1] = 0;
						resetCursor();
					}else if(containsOpCode(8)){
						resetStats();
					}else if(containsOpCode(4)){
						popScreen();
						pushScreen(35);
					}
					if(containsOpCode(6)){
						enableFirstTrigger();
						resetStats();
					}
					pushScreen(36);
					countSelectable();
					layoutMenu();
				}
				// Cleared after either branch, so the currentMusic override above applies to one
				// result only.
				GameWorld.showingTitle = false;
			}
		}else if(GameWorld.screenStack[GameWorld.screenDepth] == 23 || GameWorld.screenStack[GameWorld.screenDepth] == 24
				|| GameWorld.screenStack[GameWorld.screenDepth] == 25 || GameWorld.screenStack[GameWorld.screenDepth] == 26
				|| GameWorld.screenStack[GameWorld.screenDepth] == 32 || GameWorld.screenStack[GameWorld.screenDepth] == 33){
			if(GameWorld.textInput != null){
				GameWorld.textInput.handleKey();
			}
		}else if(GameWorld.screenStack[GameWorld.screenDepth] == 36){
			// Screen 36 reacts only to the two confirm masks and returns before the general
			// navigation.
			if(wasPressed(16416L) || wasPressed(4096L)){
				handleCommand((byte)65);
				resetInputState();
			}
			return;
		}
		if(GameWorld.screenStack[GameWorld.screenDepth] ==  21 && GameWorld.activeSlot == 5 &&
				(wasPressed(32784) || wasPressed(65600) || wasPressed(16416))){
			GameWorld.rememberLogin = !GameWorld.rememberLogin;
			setPartShape(28, GameWorld.rememberLogin ? 58 : 59);
			return;
		}
		// Screen 17 acts on its first input call: it saves, pops and sets gameState 1.
		if(GameWorld.screenStack[GameWorld.screenDepth] == 17){
			saveProgress();
			popScreen();
			GameWorld.gameState = 1;
			return;
		}
		if(GameWorld.screenStack[GameWorld.screenDepth] == 1){
			if(wasPressed(32784)){
				handleSelection(GameWorld.activeSlot, -1);
			}else if(wasPressed(65600)){
				handleSelection(GameWorld.activeSlot, 1);
			}else if(wasPressed(16416)){
				handleSelection(GameWorld.activeSlot, 1);
			}
		}
		// -1 means the timer has not started, so the first call stores input and later calls add
		// to it. For example, 3000 then 2500 gives 5500, which is at least 5000, so the timer
		// resets and screen 10 is pushed.
		if(GameWorld.screenStack[GameWorld.screenDepth] == 9){
			if(GameWorld.lastFrameTime == -1){
				GameWorld.lastFrameTime = input;
			}else{
				GameWorld.lastFrameTime += input;
			}
			if(GameWorld.lastFrameTime >= 5000){
				GameWorld.lastFrameTime = -1;
				pushScreen(10);
			}
		}else if(GameWorld.screenStack[GameWorld.screenDepth] == 10){
			if(GameWorld.lastFrameTime == -1){
				GameWorld.lastFrameTime = input;
			}else{
				GameWorld.lastFrameTime += input;
			}
			// After 20000 the level is reset; the two-item cursor on this screen wraps between
			// slots 1 and 2.
			if(GameWorld.lastFrameTime >= 20000){
				restartGame();
			}
			if(wasRepeated(131076)){
				GameWorld.activeSlot--;
				GameWorld.cursorRow--;
				if(GameWorld.activeSlot <= 0){
					GameWorld.activeSlot = 2;
					GameWorld.cursorRow = 2;
				}
			}else if(wasRepeated(262400)){
				GameWorld.activeSlot++;
				GameWorld.cursorRow++;
				if(GameWorld.activeSlot > 2){
					GameWorld.activeSlot = 1;
					GameWorld.cursorRow = 1;
				}
			}
		}else{
			// While a dialog is open, the up and down keys scroll dialogChar instead of moving the
			// cursor. For example, with lineCount 10 and visibleLines 4, dialogChar stops at 6.
			if(GameWorld.lineCount > 0){
				if(wasRepeated(131076)){
					if(GameWorld.dialogChar > 0){
						GameWorld.dialogChar--;
					}
				}
				if(wasRepeated(262400)){
					if(GameWorld.dialogSpeed == 4){
						if(GameWorld.dialogChar + GameWorld.pageLines / 2 < GameWorld.lineCount){
							GameWorld.dialogChar++;
						}
					}else{
						if(GameWorld.dialogChar + GameWorld.visibleLines < GameWorld.lineCount){
							GameWorld.dialogChar++;
						}
					}
				}
			}else{
				// Moving down skips items marked with bit 1024, and on screen 1 with a single
				// actorSlot it also skips slot 2. The last two row entries are not items, so the
				// last slot is length-3. The loop only ends if at least one slot can be selected.
				if(!wasRepeated(131076) && !wasPressed(131076)){
					if(wasRepeated(262400) || wasPressed(262400)){
						do{
							// On wrap, cursorRow is set to -10 so the increment below gives -9,
							// which snaps back to the top row. Otherwise cursorRow grows but is
							// capped at visibleRows, so the highlight stays on the last visible row
							// while the list scrolls.
							if(++GameWorld.activeSlot > GameWorld.currentLabels.length - 3){
								GameWorld.activeSlot = 1;
								GameWorld.cursorRow = -10;
							}
						}while((GameWorld.currentLabels[GameWorld.activeSlot] & 1024) != 0 || GameWorld.usableLanguages.length <= 1
								&& GameWorld.screenStack[GameWorld.screenDepth] == 1 && GameWorld.activeSlot == 2);
						if(++GameWorld.cursorRow == -9){
							GameWorld.cursorRow = 1;
						}else if(GameWorld.cursorRow > GameWorld.visibleRows){
							GameWorld.cursorRow = GameWorld.visibleRows;
						}
					}
				}else{
					do{
						// Moving up wraps to the last item, and -10 decremented to -11 puts the
						// visible row at visibleRows, the bottom of the window.
						if(--GameWorld.activeSlot <= 0){
							GameWorld.activeSlot = GameWorld.currentLabels.length - 3;
							GameWorld.cursorRow = -10;
						}
					}while((GameWorld.currentLabels[GameWorld.activeSlot] & 1024) != 0 || GameWorld.usableLanguages.length <= 1
							&& GameWorld.screenStack[GameWorld.screenDepth] == 1 && GameWorld.activeSlot == 2);
					if(--GameWorld.cursorRow == -11){
						GameWorld.cursorRow = GameWorld.visibleRows;
					}else if(GameWorld.cursorRow < 1){
						GameWorld.cursorRow = 1;
					}
				}
			}
		}
		// Without a confirm key, or on screen 27 at slot 2 with no profileName, only key mask 8192
		// is handled. It runs the last menuActions entry of the screen, except on screen 15 at
		// slot 1.
		if(!wasPressed(16416L) && !wasPressed(4096L)
				|| GameWorld.screenStack[GameWorld.screenDepth] == 27 && GameWorld.activeSlot == 2 && GameWorld.profileName == null){
			if(wasPressed(8192)){
				if(GameWorld.screenStack[GameWorld.screenDepth] == 15 && GameWorld.activeSlot == 1){
					return;
				}
				handleCommand(GameWorld.menuActions[GameWorld.screenStack[GameWorld.screenDepth]][GameWorld.menuActions[GameWorld.screenStack[GameWorld.screenDepth]].length - 1]);
				resetInputState();
			}
		}else if(GameWorld.screenStack[GameWorld.screenDepth] != 9){
			if(GameWorld.textInput != null){
				handleCommand(GameWorld.menuActions[GameWorld.screenStack[GameWorld.screenDepth]][GameWorld.menuActions[GameWorld.screenStack[GameWorld.screenDepth]].length - 2]);
			}else{
				handleCommand(GameWorld.menuActions[GameWorld.screenStack[GameWorld.screenDepth]][GameWorld.activeSlot]);
			}
			resetInputState();
			return;
		}
	}
	
	/**
	 * Counts entries 1 to length-3 that lack bit 1024 and are not 43, leaving the result in
	 * menuItem. On screen 18 every entry counts. For example, the row {x,1,1024|5,43,y,z} gives
	 * 1.
	 */
	private static void countSelectable(){
		GameWorld.menuItem = 0;
		for(int a = 1; a < GameWorld.currentLabels.length - 2; a++){
			if((GameWorld.currentLabels[a] & 1024) == 0 && GameWorld.currentLabels[a] != 43){
				GameWorld.menuItem++;
			}else if(GameWorld.screenStack[GameWorld.screenDepth] == 18){
				GameWorld.menuItem++;
			}
		}
	}
	
	/**
	 * Draws a shape centred on x=64 at row 74, followed by 0 to 3 dots. dotCount steps 1, 2, 3, 0
	 * on successive calls, so the dots animate over four frames.
	 */
	private static void drawWaitingText(Graphics g, int type, int centreX, int centreY, int maxDots){
		int shapeWidth = measureShape(getShape(type));
		int periodWidth = measureShape(encodeText("."));
		GameWorld.letterSpacing = -1;
		GameWorld.glyphStrip.select(2);
		int penX = 64 - (shapeWidth >> 1);
		drawShapeById(g, type, penX, 74, 6);
		// The dots start after the shape's width plus letterSpacing, as left by drawShapeById.
		penX += shapeWidth + GameWorld.letterSpacing;
		GameWorld.dotCount = ++GameWorld.dotCount % 4;
		for(int dotIndex = 0; dotIndex < GameWorld.dotCount; dotIndex++){
			drawShape(g, encodeText("."), penX, 74, 6);
			penX += periodWidth;
		}
	}

    /*
     * A game canvas whose handleCommand method turns a one-byte command code into screen pushes and
     * pops, level entry, text-entry sessions and menu-flag updates. All state lives in static fields
     * shared by every call. Text commands open an editor by creating an TextInputField seeded from one of
     * the stored strings. A later command reads the editor's text back, checks a minimum length, and
     * either stores the text or sets part 31's shape and pushes screen 30. Bit 10 (0x400) of the int
     * cells in rows 12, 13, 21 and 22 of screenLabels acts as a per-column flag: isFlagSet reads row
     * 22, and the two reset helpers clear it, set it again and then recompute the row layout.
     */


    /**
     * Most cases return directly; only cases 61 and 65 break out of the switch and reach the
     * closing levelMusic(1). Several cases re-enter this method with another code, so the stack
     * depth grows with each chained command.
     */
    private static void handleCommand(byte cmd) {
        switch (cmd) {
            // Code 0 is an explicit no-op.
            case 0:
                return;
            case 1:
                pushScreen(1);
                return;
            case 2:
                resetTextScroll();
                pushScreen(2);
                return;
            case 3:
                pushScreen(7);
                return;
            case 4:
                // The counter is saved by saveSettings before the music is queued, so the count
                // persists even if playback fails later.
                bonusCount++;
                saveSettings();
                musicQueued = true;
                queueStop(0x8000);
                // pendingUrl is replaced by infoUrl only when hasInfoUrl is set;
                // otherwise it is left as it was.
                if (hasInfoUrl) {
                    pendingUrl = infoUrl;
                }
                return;
            case 5:
                pushScreen(8);
                return;
            case 6:
                quitGame();
                return;
            case 7:
                levelAhead = true;
                // hardMode is true only when activeSlot is exactly 2, and levelAhead is set on
                // both paths below.
                hardMode = activeSlot == 2;
                if (practiceMode) {
                    // savedSlots values are treated as 1-based group numbers, so an item type of 3
                    // enters the first level of levelGroups[2]; this needs screenDepth >= 1 and an
                    // item type >= 1.
                    newGame(levelGroups[savedSlots[screenDepth - 1] - 1][0]);
                    prepareStageIntro();
                    return;
                }
                // The non-boss path resets all four view coordinates to 0 before it builds the
                // sprite from sprites[0], and it moves to state 10 with frame time 70.
                baseY = panelLeft = viewY = viewX = 0;
                introSprite = new Sprite(0, sprites[0], 85, 0, 0);
                stateTimer = 70L;
                gameState = 10;
                levelMusic(2);
                queueSound(0x8017, -1);
                noGameOverRun = true;
                return;
            case 8:
                // levelAhead is set only when difficulty is itself the first entry of its group;
                // practiceMode is cleared on both paths.
                if (stage == levelGroups[findGroupIndex(stage)][0]) {
                    levelAhead = true;
                }
                practiceMode = false;
                prepareStageIntro();
                return;
            case 9:
                pushScreen(5);
                openSubmenu();
                return;
            case 10:
                pushScreen(3);
                return;
            case 11:
                if (currentMusic == 11) {
                    // bossTimer is zeroed only on level 11; every level still moves to state 7
                    // with hudDirty at full 255.
                    bossTimer = 0L;
                }
                levelMusic(1);
                gameState = 7;
                hudDirty = 255;
                return;
            case 12:
                continueGame();
                return;
            case 14:
                // This is indirect dispatch: the code is read from the table for the current
                // actor's kind and activeSlot. That entry must not itself be 14, because nothing
                // changes between the two calls.
                handleCommand(menuActions[screenStack[screenDepth]][activeSlot]);
                return;
            case 15:
                pushScreen(6);
                return;
            case 16:
                // Actor kind 10 resets the current level; every other kind enters stage 0.
                if (screenStack[screenDepth] == 10) {
                    restartGame();
                } else {
                    setRootScreen(0);
                }
                return;
            case 17:
                pushScreen(10);
                return;
            case 18:
                popScreen();
                return;
            case 19:
                levelAhead = true;
                practiceMode = true;
                pushScreen(11);
                return;
            case 20:
                pushScreen(12);
                return;
            case 21:
                pushScreen(11);
                return;
            case 22: {
                practiceMode = false;
                // When highestStage is not 23, lies in group 0 and difficulty is 1, this behaves
                // exactly like command 21, and no flags are touched.
                if (highestStage != 23 && findGroupIndex(highestStage) == 0 && stage == 1) {
                    handleCommand((byte) 21);
                    return;
                }
                // Bit 10 is cleared in columns 1 through length-3 of rows 12 and 13; column 0 and
                // the last two columns keep their flags.
                for (int col = 1; col < screenLabels[12].length - 2; col++) {
                    screenLabels[12][col] &= 0xFFFFFBFF;
                }
                for (int col = 1; col < screenLabels[13].length - 2; col++) {
                    screenLabels[13][col] &= 0xFFFFFBFF;
                }
                if (stage == 1) {
                    // At difficulty 1, column 2 of row 13 is flagged again after the clearing
                    // above.
                    screenLabels[13][2] |= 0x00000400;
                }
                // highestStage 23 always takes the else branch, where any value above 22 forces group
                // index 7.
                if (highestStage != 23 && findGroupIndex(highestStage) == 0) {
                    screenLabels[13][3] |= 0x00000400;
                } else {
                    int groupIndex = findGroupIndex(highestStage);
                    if (highestStage > 22) {
                        groupIndex = 7;
                    }
                    // The loop writes column col + 1, so it flags row 12 from column groupIndex up
                    // to 7. For example, groupIndex 4 gives cols 6, 5, 4, 3 and so columns 7, 6,
                    // 5, 4; group index 7 flags only column 7.
                    for (int col = 6; col > groupIndex - 1; col--) {
                        screenLabels[12][col + 1] |= 0x00000400;
                    }
                }
                pushScreen(13);
                return;
            }
            case 23:
                practiceMode = false;
                popScreen();
                return;
            case 24:
                if (stage == 1) {
                    handleCommand((byte) 21);
                    return;
                }
                pushScreen(14);
                return;
            case 25:
                // Looks at the previous actor entry, so screenDepth must be at least 1 here.
                if (screenStack[screenDepth - 1] == 14) {
                    // Under the same condition that sends case 22 to 21, this unwinds three
                    // screens at once.
                    if (highestStage != 23 && findGroupIndex(highestStage) == 0 && stage == 1) {
                        popScreen();
                        popScreen();
                        popScreen();
                        return;
                    }
                    // Restarts from the first actor: activeSlot is taken from savedSlots[0] before
                    // the flag rebuild in case 22 runs.
                    screenDepth = 0;
                    activeSlot = savedSlots[screenDepth];
                    handleCommand((byte) 22);
                    return;
                }
                popScreen();
                return;
            case 26:
                stage = 1;
                saveProgress();
                pushScreen(11);
                return;
            case 27:
                soundEnabled = false;
                // soundEnabled becomes true only for slot 1, and setSoundEnabled receives it
                // together with false before the state returns to 1.
                if (activeSlot == 1) {
                    soundEnabled = true;
                }
                saveProgress();
                popScreen();
                setSoundEnabled(soundEnabled, false);
                gameState = 1;
                return;
            case 28:
                pushScreen(16);
                return;
            case 29:
                saveProgress();
                popScreen();
                return;
            case 30:
                // Slots are 1-based here, so slot 1 selects language 0; case 31 does the same.
                selectLanguage(activeSlot - 1);
                popScreen();
                return;
            case 31:
                selectLanguage(activeSlot - 1);
                popScreen();
                return;
            case 32:
                buildLanguageMenu(true);
                pushScreen(18);
                return;
            case 33: {
                pushScreen(19);
                // Each countLines call below is preceded by letterSpacing = -1 and a select call:
                // mode 0 for the first part of each pair and mode 2 for the second. Keep this
                // pairing when adding entries.
                fillLocalScores();
                scoreView = 0;
                letterSpacing = -1;
                glyphStrip.select(2);
                // This counts the text rows that fit. For example, with fontHeight 12 and a sprite
                // height of 10, (133 - 24 - 2 - 10) / 12 = 8, and the increment makes it 9.
                pageLines = (133 - 2 * fontHeight - 2 - sprites[56].frameHeight(5, 0)) / fontHeight;
                pageLines++;
                letterSpacing = -1;
                glyphStrip.select(0);
                // Addition binds tighter than the shift, so the whole sum is doubled. Widths 10
                // and 8 give (10 + 5 + 8) << 1 = 46, which leaves maxWidth = 82.
                int anchorW = sprites[45].frameWidth(0, 0) + 5 + sprites[56].frameWidth(5, 2) << 1;
                int maxWidth = 128 - anchorW;
                // Entry n pairs part 5 + 2n with part 6 + 2n; entries 0 to 2 get their first
                // halves here and their second halves in the block just below.
                optionHeights[0] = countLines(5, maxWidth) * fontHeight;
                optionHeights[1] = countLines(7, maxWidth) * fontHeight;
                optionHeights[2] = countLines(9, maxWidth) * fontHeight;
                letterSpacing = -1;
                glyphStrip.select(2);
                optionHeights[0] += countLines(6, maxWidth) * fontHeight + 4;
                optionHeights[1] += countLines(8, maxWidth) * fontHeight + 4;
                optionHeights[2] += countLines(10, maxWidth) * fontHeight + 4;
                letterSpacing = -1;
                glyphStrip.select(0);
                optionHeights[3] = countLines(11, maxWidth) * fontHeight;
                letterSpacing = -1;
                glyphStrip.select(2);
                optionHeights[3] += countLines(12, maxWidth) * fontHeight + 4;
                letterSpacing = -1;
                glyphStrip.select(0);
                optionHeights[4] = countLines(13, maxWidth) * fontHeight;
                letterSpacing = -1;
                glyphStrip.select(2);
                optionHeights[4] += countLines(14, maxWidth) * fontHeight + 4;
                letterSpacing = -1;
                glyphStrip.select(0);
                optionHeights[5] = countLines(15, maxWidth) * fontHeight;
                letterSpacing = -1;
                glyphStrip.select(2);
                optionHeights[5] += countLines(16, maxWidth) * fontHeight + 4;
                letterSpacing = -1;
                glyphStrip.select(0);
                optionHeights[6] = countLines(17, maxWidth) * fontHeight;
                letterSpacing = -1;
                glyphStrip.select(2);
                optionHeights[6] += countLines(18, maxWidth) * fontHeight + 4;
                letterSpacing = -1;
                glyphStrip.select(0);
                optionHeights[7] = countLines(19, maxWidth) * fontHeight;
                letterSpacing = -1;
                glyphStrip.select(2);
                optionHeights[7] += countLines(20, maxWidth) * fontHeight + 4;
                letterSpacing = -1;
                glyphStrip.select(0);
                optionHeights[8] = countLines(21, maxWidth) * fontHeight;
                letterSpacing = -1;
                glyphStrip.select(2);
                optionHeights[8] += countLines(22, maxWidth) * fontHeight + 4;
                letterSpacing = -1;
                glyphStrip.select(0);
                optionHeights[9] = countLines(23, maxWidth) * fontHeight;
                letterSpacing = -1;
                glyphStrip.select(2);
                optionHeights[9] += countLines(24, maxWidth) * fontHeight + 4;
                letterSpacing = -1;
                glyphStrip.select(0);
                optionHeights[10] = countLines(25, maxWidth) * fontHeight;
                letterSpacing = -1;
                glyphStrip.select(2);
                optionHeights[10] += countLines(26, maxWidth) * fontHeight + 4;
                letterSpacing = -1;
                glyphStrip.select(0);
                optionHeights[11] = countLines(27, maxWidth) * fontHeight;
                letterSpacing = -1;
                glyphStrip.select(2);
                optionHeights[11] += countLines(28, maxWidth) * fontHeight + 4;
                letterSpacing = -1;
                glyphStrip.select(0);
                optionHeights[12] = countLines(29, maxWidth) * fontHeight;
                letterSpacing = -1;
                glyphStrip.select(2);
                optionHeights[12] += countLines(30, maxWidth) * fontHeight + 4;
                letterSpacing = -1;
                glyphStrip.select(0);
                optionHeights[13] = countLines(31, maxWidth) * fontHeight;
                letterSpacing = -1;
                glyphStrip.select(2);
                optionHeights[13] += countLines(32, maxWidth) * fontHeight + 4;
                letterSpacing = -1;
                glyphStrip.select(0);
                optionHeights[14] = countLines(33, maxWidth) * fontHeight;
                letterSpacing = -1;
                glyphStrip.select(2);
                optionHeights[14] += countLines(34, maxWidth) * fontHeight + 4;
                letterSpacing = -1;
                glyphStrip.select(0);
                optionHeights[15] = countLines(35, maxWidth) * fontHeight;
                letterSpacing = -1;
                glyphStrip.select(2);
                optionHeights[15] += countLines(36, maxWidth) * fontHeight + 4;
                letterSpacing = -1;
                glyphStrip.select(0);
                optionHeights[16] = countLines(37, maxWidth) * fontHeight;
                letterSpacing = -1;
                glyphStrip.select(2);
                optionHeights[16] += countLines(38, maxWidth) * fontHeight + 4;
                letterSpacing = -1;
                glyphStrip.select(2);
                // find the first entry, from the bottom, that no longer fits the free height
                int freeHeight = 149 - (16 + fontHeight) - fontHeight - 2 - sprites[56].frameHeight(5, 0);
                scrollLimit = -1;
                // For example, with entries 16 and 15 at 40 and entry 14 at 30: 97 - 40 = 57, then
                // 17, then 17 - 30 < 0, so scrollLimit becomes 15.
                for (int row = 16; row >= 0; row--) {
                    if (freeHeight - optionHeights[row] < 0) {
                        scrollLimit = row + 1;
                        break;
                    }
                    freeHeight -= optionHeights[row];
                }
                // If every entry fit, the loop never set a limit, so scrolling starts from entry
                // 0.
                if (scrollLimit == -1) {
                    scrollLimit = 0;
                }
                optionScroll = 0;
                return;
            }
            case 34:
                // When leaderboardChunk is not -1, the flag in column 4 of row 21 is set only when
                // isLoggedIn is off, and cleared otherwise.
                if (leaderboardChunk != -1) {
                    if (!isLoggedIn) {
                        screenLabels[21][4] |= 0x00000400;
                    } else {
                        screenLabels[21][4] &= 0xFFFFFBFF;
                    }
                }
                // A non-empty savedName only adds the flag in column 2; that flag is never cleared
                // here.
                if (savedName != null && savedName.compareTo("") != 0) {
                    screenLabels[21][2] |= 0x00000400;
                }
                pushScreen(21);
                return;
            case 35: {
                // The counter is saved before any screen changes. Screen 5 is pushed, and then
                // screen 29 is pushed on top of it.
                actionCount2++;
                saveSettings();
                pushScreen(5);
                tableIndex = 0;
                letterSpacing = -1;
                glyphStrip.select(2);
                letterSpacing = -1;
                glyphStrip.select(2);
                pageLines = (133 - fontHeight * 3 - 2 - sprites[56].frameHeight(5, 0)) / fontHeight + 1;
                pushScreen(29);
                records = null;
                currentItem = -1;
                errorCode = 0;
                // The extra 100 is inserted only while settings.enabled is false; enabled is then
                // set, so later calls build the two-element list. The same rule applies in cases
                // 36, 52 and 53.
                if (Settings.enabled) {
                    operationQueue = new int[]{0, 8};
                } else {
                    operationQueue = new int[]{0, 100, 8};
                    Settings.enabled = true;
                }
                operationIndex = 0;
                startLoading(0);
                return;
            }
            case 36:
                if (isLoggedIn) {
                    pushScreen(29);
                    errorCode = 0;
                    if (Settings.enabled) {
                        operationQueue = new int[]{0, 2};
                    } else {
                        operationQueue = new int[]{0, 100, 2};
                        Settings.enabled = true;
                    }
                    operationIndex = 0;
                    startLoading(0);
                    errorCode = 0;
                    return;
                }
                // This is a shortcut: with rememberLogin and a stored savedName, the stored values
                // replace the working ones and the flow jumps straight to command 52.
                if (rememberLogin && savedName != null && savedName.length() > 0) {
                    resetMenuFlagsWithName();
                    accountName = savedName;
                    accountPassword = savedPassword;
                    accountEmail = savedEmail;
                    handleCommand((byte) 52);
                    return;
                }
                resetMenuFlagsWithName();
                screenLabels[22][5] |= 0x00000400;
                pushScreen(22);
                errorCode = 0;
                // Part 29 shows savedName, else accountName, in upper case, or shape 175 when neither
                // is non-empty; a non-empty savedName also overwrites accountName.
                if (savedName != null && savedName.compareTo("") != 0) {
                    accountName = savedName;
                    setPartString(29, savedName.toUpperCase());
                } else if (accountName != null && accountName.compareTo("") != 0) {
                    setPartString(29, accountName.toUpperCase());
                } else {
                    setPartShape(29, 175);
                }
                // savedPassword takes priority and is copied into accountPassword; part 30 shows 176 for
                // a non-empty string and 175 otherwise.
                if (savedPassword != null) {
                    accountPassword = savedPassword;
                    setPartShape(30, savedPassword.length() != 0 ? 176 : 175);
                    return;
                }
                if (accountPassword != null) {
                    setPartShape(30, accountPassword.length() != 0 ? 176 : 175);
                    return;
                } else {
                    setPartShape(30, 175);
                    return;
                }
            case 37:
                pushScreen(23);
                // The editor is seeded only with a non-empty string: the cursor goes to the last
                // character and charIndex to that character's index before reset. A null or empty
                // string leaves the editor blank. Cases 38, 39, 40, 56 and 57 follow the same
                // pattern with other sizes and strings.
                textInput = new TextInputField(16, 1);
                textInput.setArrows(upArrowSprite, downArrowSprite, leftArrowSprite, rightArrowSprite);
                if (accountName != null && accountName.length() > 0) {
                    textInput.text = accountName;
                    textInput.cursor = textInput.text.length() - 1;
                    textInput.charIndex = textInput.indexOfChar(textInput.text.charAt(textInput.cursor));
                    textInput.reset();
                    return;
                }
                return;
            case 38:
                pushScreen(24);
                textInput = new TextInputField(30, 2);
                textInput.setArrows(upArrowSprite, downArrowSprite, leftArrowSprite, rightArrowSprite);
                if (accountPassword != null && accountPassword.length() > 0) {
                    textInput.text = accountPassword;
                    textInput.cursor = textInput.text.length() - 1;
                    textInput.charIndex = textInput.indexOfChar(textInput.text.charAt(textInput.cursor));
                    textInput.reset();
                    return;
                }
                return;
            case 39:
                pushScreen(25);
                textInput = new TextInputField(30, 2);
                textInput.setArrows(upArrowSprite, downArrowSprite, leftArrowSprite, rightArrowSprite);
                if (passwordConfirm != null && passwordConfirm.length() > 0) {
                    textInput.text = passwordConfirm;
                    textInput.cursor = textInput.text.length() - 1;
                    textInput.charIndex = textInput.indexOfChar(textInput.text.charAt(textInput.cursor));
                    textInput.reset();
                    return;
                }
                return;
            case 40:
                pushScreen(26);
                textInput = new TextInputField(256, 3);
                textInput.setArrows(upArrowSprite, downArrowSprite, leftArrowSprite, rightArrowSprite);
                if (accountEmail != null && accountEmail.length() > 0) {
                    textInput.text = accountEmail;
                    textInput.cursor = textInput.text.length() - 1;
                    textInput.charIndex = textInput.indexOfChar(textInput.text.charAt(textInput.cursor));
                    textInput.reset();
                    return;
                }
                return;
            case 41:
                // Wipes isLoggedIn and all four entered strings, and blanks their display parts 29,
                // 30 and 37 before screen 22 is shown with resetMenuFlags.
                errorCode = 0;
                isLoggedIn = false;
                accountName = null;
                accountEmail = null;
                accountPassword = null;
                passwordConfirm = null;
                setPartShape(29, 175);
                setPartShape(30, 175);
                setPartShape(37, 175);
                resetMenuFlags();
                pushScreen(22);
                return;
            case 42:
                // The seed for screen 27 prefers savedName over accountName, and savedEmail over
                // accountEmail; the result is null when neither is set.
                if (savedName != null) {
                    profileName = savedName;
                } else if (accountName != null) {
                    profileName = accountName;
                } else {
                    profileName = null;
                }
                if (savedEmail != null) {
                    profileEmail = savedEmail;
                } else if (accountEmail != null) {
                    profileEmail = accountEmail;
                } else {
                    profileEmail = null;
                }
                pushScreen(27);
                return;
            case 43: {
                // Text shorter than 3 characters pushes screen 30 with part 31 set to 181. The
                // editor is kept, so the typed text survives.
                if (textInput.getText().length() < 3) {
                    setPartShape(31, 181);
                    pushScreen(30);
                    return;
                }
                accountName = textInput.getText();
                // Command 18 pops the editor screen before the shortened name is written to part
                // 29.
                handleCommand((byte) 18);
                if (accountName.length() != 0) {
                    // shorten the name until it fits, then mark it as cut
                    int margin = sprites[56].frameWidth(9, leftArrowSprite.frameIndex);
                    int ellipsisWidth = measureShape(encodeText("[...]"));
                    int maxWidth = 120 - (margin << 1);
                    int textWidth = measureShape(encodeText(displayText = accountName));
                    int wasTrimmed = 0;
                    // Each pass drops the last two characters until the text plus the width of
                    // "[...]" fits in 120 minus twice the margin. For example, a margin of 4 gives
                    // 112, so a text of 130 with an ellipsis of 20 is trimmed until the text is at
                    // most 92.
                    while (textWidth + ellipsisWidth > maxWidth) {
                        displayText = displayText.substring(0, displayText.length() - 2);
                        textWidth = measureShape(encodeText(displayText));
                        wasTrimmed = 1;
                    }
                    // "..." is appended only when at least one trim happened, so a name that fits
                    // is shown unchanged.
                    if (wasTrimmed != 0) {
                        displayText = displayText + "...";
                    }
                    setPartString(29, displayText);
                } else {
                    setPartShape(29, 175);
                }
                textInput = null;
                return;
            }
            case 44:
                // Codes 44, 45 and 46 need at least 4 characters. Case 44 stores accountPassword and
                // shows 176 or 175 in part 30, using error shape 182 on failure.
                if (textInput.getText().length() < 4) {
                    setPartShape(31, 182);
                    pushScreen(30);
                    return;
                }
                accountPassword = textInput.getText();
                popScreen();
                setPartShape(30, accountPassword.length() != 0 ? 176 : 175);
                textInput = null;
                return;
            case 45:
                if (textInput.getText().length() < 4) {
                    setPartShape(31, 182);
                    pushScreen(30);
                    return;
                }
                // Same rule as case 44, but the text goes to passwordConfirm and part 37.
                passwordConfirm = textInput.getText();
                popScreen();
                setPartShape(37, passwordConfirm.length() != 0 ? 176 : 175);
                textInput = null;
                return;
            case 46:
                // The key also needs 4 characters; a failure uses error shape 183, and success
                // leaves no display part to update.
                if (textInput.getText().length() < 4) {
                    setPartShape(31, 183);
                    pushScreen(30);
                    return;
                }
                accountEmail = textInput.getText();
                popScreen();
                textInput = null;
                return;
            case 47:
                // Cancel for the editors: pop via command 18 and discard the TextInputField without
                // storing its text. Cases 48 and 49 are identical.
                handleCommand((byte) 18);
                textInput = null;
                return;
            case 48:
                handleCommand((byte) 18);
                textInput = null;
                return;
            case 49:
                handleCommand((byte) 18);
                textInput = null;
                return;
            case 50:
                // accountName and accountPassword must both be non-empty, or error 180 is shown. While row
                // 22 flag 3 is unset, passwordConfirm must also equal accountPassword, or error 179 is shown.
                if (accountName != null && accountName.compareTo("") != 0 && accountPassword != null && accountPassword.compareTo("") != 0) {
                    if (!isFlagSet(3) && (passwordConfirm == null || accountPassword.compareTo(passwordConfirm) != 0)) {
                        setPartShape(31, 179);
                        pushScreen(30);
                        return;
                    }
                    // For actor kind 22 with flag 3 set, screen 28 is pushed and command 52 runs
                    // at once; otherwise only screen 28 is shown.
                    if ((screenStack[screenDepth] == 22) && isFlagSet(3)) {
                        pushScreen(28);
                        handleCommand((byte) 52);
                        return;
                    }
                    pushScreen(28);
                    return;
                }
                setPartShape(31, 180);
                pushScreen(30);
                return;
            case 51:
                errorCode = 0;
                // Reads up to two entries back, so screenDepth must be at least 2 when the previous
                // kind is 22. Kind 22 or 21 two back gives the plain reset; any other kind gives
                // the name variant.
                if (screenStack[screenDepth - 1] == 22) {
                    if (screenStack[screenDepth - 2] == 22 || screenStack[screenDepth - 2] == 21) {
                        resetMenuFlags();
                    } else {
                        resetMenuFlagsWithName();
                    }
                }
                handleCommand((byte) 18);
                return;
            case 52:
                pushScreen(29);
                // When row 22 flag 4 is unset, the loader runs with list ending in 3; when it is
                // set, startLoginSync starts the login and sync sequence instead.
                if (!isFlagSet(4)) {
                    errorCode = 0;
                    if (Settings.enabled) {
                        operationQueue = new int[]{0, 3};
                    } else {
                        operationQueue = new int[]{0, 100, 3};
                        Settings.enabled = true;
                    }
                    operationIndex = 0;
                    startLoading(0);
                    return;
                }
                startLoginSync();
                return;
            case 53:
                pushScreen(29);
                errorCode = 0;
                if (Settings.enabled) {
                    operationQueue = new int[]{0, 4};
                } else {
                    operationQueue = new int[]{0, 100, 4};
                    Settings.enabled = true;
                }
                operationIndex = 0;
                startLoading(0);
                return;
            case 55:
                setRootScreen(0);
                return;
            case 56:
                pushScreen(32);
                textInput = new TextInputField(16, 1);
                textInput.setArrows(upArrowSprite, downArrowSprite, leftArrowSprite, rightArrowSprite);
                if (profileName != null && profileName.length() > 0) {
                    textInput.text = profileName;
                    textInput.cursor = textInput.text.length() - 1;
                    textInput.charIndex = textInput.indexOfChar(textInput.text.charAt(textInput.cursor));
                    textInput.reset();
                    return;
                }
                return;
            case 57:
                pushScreen(33);
                textInput = new TextInputField(256, 3);
                textInput.setArrows(upArrowSprite, downArrowSprite, leftArrowSprite, rightArrowSprite);
                if (profileEmail != null && profileEmail.length() > 0) {
                    textInput.text = profileEmail;
                    textInput.cursor = textInput.text.length() - 1;
                    textInput.charIndex = textInput.indexOfChar(textInput.text.charAt(textInput.cursor));
                    textInput.reset();
                    return;
                }
                return;
            case 58:
                if (textInput.getText().length() < 3) {
                    setPartShape(31, 181);
                    pushScreen(30);
                    return;
                }
                profileName = textInput.getText();
                handleCommand((byte) 18);
                textInput = null;
                return;
            case 59:
                if (textInput.getText().length() < 4) {
                    setPartShape(31, 183);
                    pushScreen(30);
                    return;
                }
                profileEmail = textInput.getText();
                popScreen();
                textInput = null;
                return;
            case 60:
                popScreen();
                // The screen is popped before the save header is written.
                writeSaveHeader();
                return;
            case 61:
                popScreen();
                // break, not return: after the pop, control reaches levelMusic(1) below the switch.
                break;
            case 62:
                popScreen();
                // isSubmitting is set before startLoginSync runs on screen 29; case 63 clears it again.
                isSubmitting = true;
                pushScreen(29);
                startLoginSync();
                return;
            case 63:
                isSubmitting = false;
                resetMenuFlagsWithName();
                screenLabels[22][5] |= 0x00000400;
                popScreen();
                resetCursor();
                return;
            case 64:
                popScreen();
                return;
            case 65:
                popScreen();
                // Kind 5 rebuilds its page, kinds 34 and 35 set dialogSpeed and open a menu, and any
                // other kind only pops. All of them then reach levelMusic(1).
                if (screenStack[screenDepth] == 5) {
                    openSubmenu();
                } else if (screenStack[screenDepth] == 34) {
                    dialogSpeed = 165;
                    showText(262);
                } else if (screenStack[screenDepth] == 35) {
                    dialogSpeed = 258;
                    showText(259);
                }
                break;
            // Codes without a case, such as 13 and 54, do nothing.
            default:
                return;
        }
        // Reached only from cases 61 and 65.
        levelMusic(1);
    }

    /**
     * Tests bit 10 of row 22 at the given column; the column must lie within that row.
     */
    private static boolean isFlagSet(int flag) {
        if ((screenLabels[22][flag] & 0x00000400) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Clears bit 10 in every column, sets it on columns 5 to 7, and then overwrites the whole last
     * cell with 155. computeRowLayout runs last so the layout sees the final flags.
     */
    private static void resetMenuFlags() {
        setPartShape(35, 165);
        for (int col = 0; col < screenLabels[22].length; col++) {
            screenLabels[22][col] &= 0xFFFFFBFF;
        }
        screenLabels[22][5] |= 0x00000400;
        screenLabels[22][6] |= 0x00000400;
        screenLabels[22][7] |= 0x00000400;
        screenLabels[22][screenLabels[22].length - 1] = 155;
        layoutMenu();
    }

    /**
     * Columns 3 and 4 are always flagged, and column 5 only when savedName is non-empty. The last
     * cell becomes 170 in special mode and 155 otherwise, before the layout is recomputed.
     */
    private static void resetMenuFlagsWithName() {
        setPartShape(35, 184);
        for (int col = 0; col < screenLabels[22].length; col++) {
            screenLabels[22][col] &= 0xFFFFFBFF;
        }
        if (savedName != null && savedName.compareTo("") != 0) {
            screenLabels[22][5] |= 0x00000400;
        }
        screenLabels[22][3] |= 0x00000400;
        screenLabels[22][4] |= 0x00000400;
        if (!isSpecialMode) {
            screenLabels[22][screenLabels[22].length - 1] = 155;
        } else {
            screenLabels[22][screenLabels[22].length - 1] = 170;
        }
        layoutMenu();
    }

    /*
     * Static UI helpers for a 128-pixel-wide game canvas whose usable height is 149 pixels: a soft-key
     * bar, scrollable framed text and score lists, the start and language menus, help pages,
     * score-table navigation, item collection and the splash start-up. Everything goes through shared
     * static state, mainly lineCount, dialogChar, lineTable, dialogLines, screenStack with screenDepth,
     * and activeSlot. A list is first filled by showText, showTexts, fillLocalScores or
     * selectScoreTable, which set lineCount and the row tables. drawTextList or drawScoreList then
     * draws the window starting at dialogChar, and handleScoreKeys moves that offset between frames.
     * Before each palette.select call the code sets letterSpacing to -1.
     */


    /**
     * Bit 2 of stateFlags hides the bar completely. Text id 43 means no label on that side.
     */
    private static void drawSoftKeys(Graphics graphics, int leftText, int rightText) {
        if ((stateFlags & 2) == 2) {
            return;
        }
        letterSpacing = -1;
        glyphStrip.select(2);
        graphics.setColor(2236928);
        // In state 4 the bar background is not filled, so the labels draw over whatever is already
        // there.
        if (gameState != 4) {
            graphics.setClip(0, 149 - fontHeight - 2, 128, fontHeight + 2);
            graphics.fillRect(0, 149 - fontHeight - 2, 128, fontHeight + 2);
        }
        if (leftText != 43) {
            // On the language menu, item 0 is the title, so activeSlot - 1 is the highlighted
            // language and its own soft-key labels are used.
            if (gameState == 4 && screenStack[screenDepth] == 18) {
                drawShape(graphics, languageLeftLabels[activeSlot - 1], 1, 148, 36);
            } else {
                drawShapeById(graphics, leftText, 1, 148, 36);
            }
        }
        if (rightText != 43) {
            if (gameState == 4 && screenStack[screenDepth] == 18) {
                drawShape(graphics, languageRightLabels[activeSlot - 1], 127, 148, 40);
                return;
            }
            drawShapeById(graphics, rightText, 127, 148, 40);
        }
    }

    /**
     * Always fills exactly 10 rows, so dialogLines and highScores need at least 10 entries.
     */
    private static void fillLocalScores() {
        lineCount = 10;
        for (int row = 0; row < lineCount; row++) {
            dialogLines[row][0] = "" + (row + 1);
            dialogLines[row][1] = ".";
            dialogLines[row][2] = "" + highScores[row];
        }
    }

    /**
     * Always resets dialogChar, but leaves lineCount unchanged when there are no tables or
     * tableIndex is past the end.
     */
    private static void selectScoreTable() {
        dialogChar = 0;
        if (records != null && tableIndex < records.size()) {
            lineCount = ((String[][]) records.elementAt(tableIndex)).length - 1;
        }
    }

    private static void showText(int textId) {
        textIdCell[0] = textId;
        showTexts(textIdCell, 104);
    }

    /**
     * Lays each text out as countLines rows wrapped at 104 pixels. For example, ids {69, 101, 261}
     * taking 3, 1 and 2 lines give lineCount 6: rows 0-2 map to (69, 0..2), row 3 to (101, 0) and
     * rows 4-5 to (261, 0..1). lineTable must be big enough for the total.
     */
    private static void showTexts(int[] textIds, int width) {
        lineCount = 0;
        letterSpacing = -1;
        glyphStrip.select(2);
        for (int t = 0; t < textIds.length; t++) {
            int lines = countLines(textIds[t], 104);
            for (int line = 0; line < lines; line++) {
                lineTable[lineCount + line][0] = textIds[t];
                lineTable[lineCount + line][1] = line;
            }
            lineCount += lines;
        }
    }

    /**
     * Tiles the border from sprite set 56. Whole tiles run from left toward x=124, then one more
     * tile is placed flush against the right end to cover any remainder. The sides are done the
     * same way, and the corners go last so they cover the edge tiles.
     */
    private static void drawFrameBox(Graphics graphics, int left, int right, int top, int bottom, boolean withScrollBar) {
        graphics.setClip(0, 0, 128, 149);
        int tileWidth = sprites[56].frameWidth(5, 0);
        int startX = left;
        for (int col = 0; col < (124 - startX) / tileWidth; col++) {
            sprites[56].drawFrame(graphics, 5, 1, startX + col * tileWidth, top, 0);
            sprites[56].drawFrame(graphics, 5, 0, startX + col * tileWidth, bottom, 0);
        }
        sprites[56].drawFrame(graphics, 5, 1, 124 - tileWidth, top, 0);
        sprites[56].drawFrame(graphics, 5, 0, 124 - tileWidth, bottom, 0);
        int boxTop = top;
        int boxBottom = bottom;
        int tileHeight = sprites[56].frameHeight(5, 2);
        for (int row = 0; row < (boxBottom - boxTop) / tileHeight; row++) {
            sprites[56].drawFrame(graphics, 5, 2, left, boxTop + row * tileHeight, 0);
            sprites[56].drawFrame(graphics, 5, 2, 124, boxTop + row * tileHeight, 1);
        }
        sprites[56].drawFrame(graphics, 5, 2, left, boxBottom - tileHeight, 0);
        sprites[56].drawFrame(graphics, 5, 2, 124, boxBottom - tileHeight, 1);
        // corners
        sprites[56].drawFrame(graphics, 3, 0, left, top, 0);
        sprites[56].drawFrame(graphics, 4, 0, left, bottom, 0);
        sprites[56].drawFrame(graphics, 3, 0, 124, top, 1);
        sprites[56].drawFrame(graphics, 4, 0, 124, bottom, 1);
        // The scroll bar appears only when rows overflow the window. Its track sits on the right
        // edge between end caps.
        if (withScrollBar && lineCount > visibleLines) {
            int segmentHeight = sprites[56].frameHeight(6, 0);
            int capHeight = sprites[56].frameHeight(6, 2);
            int knobHeight = sprites[56].frameHeight(6, 3);
            int trackTop = top + capHeight;
            int trackBottom = bottom - capHeight;
            for (int seg = 0; seg < (trackBottom - trackTop) / segmentHeight; seg++) {
                sprites[56].drawFrame(graphics, 6, 0, 124, trackTop + seg * segmentHeight, 0);
            }
            sprites[56].drawFrame(graphics, 6, 0, 124, trackBottom - segmentHeight, 0);
            sprites[56].drawFrame(graphics, 6, 1, 124, trackTop - capHeight, 0);
            sprites[56].drawFrame(graphics, 6, 2, 124, trackBottom + capHeight, 0);
            if (lineCount > visibleLines) {
                // knob position in 22.10 fixed point
                int knobY = trackTop + (dialogChar * ((trackBottom - trackTop - knobHeight << 10) / (lineCount - visibleLines)) >> 10);
                // At the last offset the knob is pinned to the track end, so truncation in the
                // fixed-point step can never leave a gap.
                if (dialogChar == lineCount - visibleLines) {
                    knobY = trackBottom - knobHeight;
                }
                sprites[56].drawFrame(graphics, 6, 3, 124, knobY, 0);
            }
        }
    }

    /**
     * Clears the area from y-4 down to the frame above the soft-key bar, then draws up to rows
     * lines starting at dialogChar.
     */
    private static void drawTextList(Graphics graphics, int x, int y, int width, int rows) {
        if (lineCount <= 0) {
            return;
        }
        int lastText = -1;
        letterSpacing = -1;
        glyphStrip.select(2);
        int boxTop = y - 4;
        int boxBottom = 149 - fontHeight - 2 - sprites[56].frameHeight(5, 0);
        graphics.setClip(0, 0, 128, 149);
        graphics.setColor(0);
        graphics.fillRect(4, boxTop, 120, boxBottom - boxTop);
        for (int line = dialogChar; line < dialogChar + rows && line < lineCount; line++) {
            if (screenStack[screenDepth] == 19 && scoreView == 1) {
                int rowY = y + (line - dialogChar) * fontHeight;
                drawShape(graphics, encodeText(dialogLines[line][0]), 20, rowY, 8);
                drawShape(graphics, encodeText(dialogLines[line][1]), 20, rowY, 4);
                drawShape(graphics, encodeText(dialogLines[line][2]), 28, rowY, 4);
            } else {
                // A wrapped text is drawn once, from its first visible line, with a height
                // covering the rest of the window. Example: dialogChar 2 and rows 5 with row 2 =
                // (69, 2) draws text 69 from its third line with 5 rows of height. Later rows of
                // the same text are skipped, and only y advances.
                if (lineTable[line][0] != lastText) {
                    lastText = lineTable[line][0];
                    drawWrappedShape(graphics, lineTable[line][0], 8, y, 104, (dialogChar + rows - line) * fontHeight, lineTable[line][1], 0);
                }
                y += fontHeight;
            }
        }
        graphics.setClip(0, 0, 128, 149);
        // The frame is drawn only when the root menu is 0 or 15.
        if (screenStack[0] == 0 || screenStack[0] == 15) {
            drawFrameBox(graphics, 4, 124, boxTop, boxBottom, true);
        }
    }

    private static void drawStartMenu(Graphics graphics) {
        if (screenStack[screenDepth] == 1) {
            short[] label = null;
            int hardClearsSnapshot = screenLabels[1].length - 3;
            // Items are stacked around the midpoint between menuTop and the bottom edge, one and a
            // half text rows apart.
            int centerY = 149 + menuTop >> 1;
            int tileWidth = sprites[56].frameWidth(0, 0);
            int rowHeight = fontHeight * 3 / 2;
            int rowY = centerY - (hardClearsSnapshot >> 1) * rowHeight;
            for (int item = 1; item <= 2; item++) {
                if (item == 1) {
                    label = startLabel();
                } else if (item == 2) {
                    // The language entry is skipped when only one language exists or the root menu
                    // is 15.
                    if (usableLanguages.length <= 1 || screenStack[0] == 15) {
                        continue;
                    }
                    label = getShape(153);
                }
                graphics.setClip(0, 0, 128, 149);
                int labelWidth = measureShape(label);
                if (activeSlot == item) {
                    letterSpacing = -1;
                    glyphStrip.select(2);
                } else {
                    letterSpacing = -1;
                    glyphStrip.select(0);
                }
                if (activeSlot == item) {
                    int tiles;
                    // The highlight bar is a whole number of tiles, at least one, centred on the
                    // screen. Example: label 50 and tile 16 give 3 tiles, a width of 48 and a
                    // start at x=40, with end caps at 40 and 88.
                    if ((tiles = labelWidth / tileWidth) == 0) {
                        tiles++;
                    }
                    int barWidth = tileWidth * tiles;
                    for (int tile = 0; tile < tiles; tile++) {
                        sprites[56].drawFrame(graphics, 0, 0, (128 - barWidth >> 1) + tileWidth * tile, rowY, 0);
                    }
                    sprites[56].drawFrame(graphics, 1, 0, 128 - barWidth >> 1, rowY, 0);
                    sprites[56].drawFrame(graphics, 2, 0, barWidth + 128 >> 1, rowY, 0);
                }
                int textX = 128 - labelWidth >> 1;
                int textY = rowY - rowHeight / 2;
                int textW = labelWidth;
                int textH = rowHeight;
                drawWrappedText(graphics, label, textX, textY, textW, textH);
                if (activeSlot == item) {
                    graphics.setClip(0, 0, 128, 149);
                    leftArrowSprite.update();
                    rightArrowSprite.update();
                    // Compared by reference with the array getShape(153) returns, so the side
                    // arrows appear on every highlighted label except the language entry.
                    if (label != getShape(153)) {
                        sprites[56].drawFrame(graphics, leftArrowSprite.frame, leftArrowSprite.frameIndex, textX - 8, textY + textH / 2 - textH % 2, 0);
                        sprites[56].drawFrame(graphics, rightArrowSprite.frame, rightArrowSprite.frameIndex, textX + textW + 8, textY + textH / 2 - textH % 2, 0);
                    }
                }
                rowY += rowHeight;
            }
        }
    }

    /**
     * Takes the chosen item id from the parent menu's selection, so it must run after the new menu
     * has been pushed. It records dialogSpeed and fills the list rows for that topic.
     */
    private static void openSubmenu() {
        switch (screenLabels[screenStack[screenDepth - 1]][savedSlots[screenDepth - 1]]) {
            // Score tables: lines come from the selected table rather than from texts.
            case 4:
                dialogSpeed = 4;
                selectScoreTable();
                break;
            case 51:
                dialogSpeed = 51;
                // ogcEnabled appends a further text, with text 101 placed between the sections.
                if (ogcEnabled) {
                    showTexts(new int[]{69, 101, 261}, 104);
                    return;
                }
                showText(69);
                return;
            case 52:
                dialogSpeed = 52;
                showText(70);
                return;
            case 53:
                dialogSpeed = 53;
                showText(71);
                return;
            case 54:
                dialogSpeed = 54;
                showTexts(new int[]{81, 101, 82, 101, 109, 101, 84}, 104);
                return;
            case 55:
                dialogSpeed = 55;
                showText(104);
                return;
            case 56:
                dialogSpeed = 56;
                if (isVendorBuild) {
                    showText(76);
                    return;
                }
                showText(75);
                return;
            case 57:
                dialogSpeed = 57;
                if (ogcEnabled) {
                    showTexts(new int[]{78, 101, 260}, 104);
                    return;
                }
                if (isVendorBuild) {
                    showText(77);
                    return;
                }
                showText(78);
                return;
            // Local high scores use the fixed ten-row layout.
            case 119:
                dialogSpeed = 119;
                fillLocalScores();
                return;
            default:
                break;
        }
    }

    /**
     * When soundEnabled is set, the second part is text 46 instead of 65.
     */
    private static short[] startLabel() {
        short[] label = getTitleShape(80, 3, 65);
        if (soundEnabled) {
            label = getTitleShape(80, 3, 46);
        }
        return label;
    }

    /**
     * With text rows present the list starts 8 pixels down; otherwise it starts below sprite 59's
     * frame height, less 8.
     */
    private static int listTop() {
        int top = sprites[59].frameHeight(1, 0) - 8;
        if (lineCount > 0) {
            top = 8;
        }
        return top;
    }

    /**
     * Layout for length languages is length + 3 slots. Example: with 3 languages the slots are 0
     * title, 1-3 languages (action 31 if selectable, else 30), 4 action 14, and 5 either action 18
     * or an empty action-0 slot with text 43.
     */
    private static void buildLanguageMenu(boolean selectable) {
        int length = usableLanguages.length;
        screenLabels[18] = new int[length + 1 + 2];
        menuActions[18] = new byte[length + 1 + 2];
        screenLabels[18][0] = 153;
        menuActions[18][0] = 0;
        for (int entry = 0; entry < length; entry++) {
            screenLabels[18][entry + 1] = 43;
            if (selectable) {
                menuActions[18][entry + 1] = 31;
            } else {
                menuActions[18][entry + 1] = 30;
            }
        }
        int slot = length + 1;
        menuActions[18][slot] = 14;
        screenLabels[18][slot] = 155;
        slot++;
        if (selectable) {
            menuActions[18][slot] = 18;
            screenLabels[18][slot] = 155;
            return;
        }
        menuActions[18][slot] = 0;
        screenLabels[18][slot] = 43;
    }

    /**
     * In state 0 only the pack and section 3 are loaded.
     */
    private static void selectLanguage(int index) {
        if (gameState == 0) {
            languageIndex = index;
            unloadPacks();
            initPackCache(languageIds[usableLanguages[index]]);
            loadPack(3);
        } else {
            languageIndex = index;
            // Same pack: only sections 1 and 2, plus the level range in state 4, are reloaded. The
            // early return also leaves baseTiles and errorText as they were.
            if (currentPack == languageIds[usableLanguages[index]]) {
                loadPack(1);
                loadPack(2);
                if (gameState == 4) {
                    startLevel(score, lives);
                }
                return;
            }
            // A different pack: the cache is cleared and every section the current state needs is
            // reloaded, with more sections in state 4.
            unloadPacks();
            initPackCache(languageIds[usableLanguages[index]]);
            loadPack(3);
            loadPack(1);
            loadPack(2);
            loadPack(5);
            if (gameState == 4) {
                loadPack(0);
                loadPack(6);
                setPartShape(35, 184);
                cachedText = decodeShape(190);
                loadPack(4);
                startLevel(score, lives);
            }
        }
        baseTiles = getShape(110);
        errorText = getShape(111);
    }

    /**
     * Loads each language's pack in turn and keeps its texts 154, 155 and 153 as that language's
     * soft-key labels and name. Finally it loads the pack for languageIndex again.
     */
    private static void loadLanguageLabels() {
        languageLeftLabels = new short[usableLanguages.length][];
        languageRightLabels = new short[usableLanguages.length][];
        languageNames = new short[usableLanguages.length][];
        for (int lang = 0; lang < usableLanguages.length; lang++) {
            unloadPacks();
            initPackCache(languageIds[usableLanguages[lang]]);
            loadPack(5);
            languageLeftLabels[lang] = getShape(154);
            languageRightLabels[lang] = getShape(155);
            languageNames[lang] = getShape(153);
        }
        initPackCache(languageIds[usableLanguages[languageIndex]]);
    }

    /**
     * Draws the score rows in three columns from dialogChar, then the frame, then a scroll bar
     * when rows overflow pageLines.
     */
    private static void drawScoreList(Graphics graphics, int y) {
        graphics.setClip(0, 0, 128, 149);
        graphics.setColor(0);
        int listTop = y;
        int listBottom = 149 - fontHeight - 2 - sprites[56].frameHeight(5, 0);
        int drawn = 0;
        letterSpacing = -1;
        glyphStrip.select(2);
        // Both checks set pageLines to the number of whole rows that fit. Example: a 100-pixel
        // area with 12-pixel rows turns pageLines 10 (120 > 100) or pageLines 6 (84 <= 100) into
        // 8.
        if (pageLines * fontHeight > listBottom - listTop) {
            pageLines = (listBottom - listTop) / fontHeight;
        }
        if ((pageLines + 1) * fontHeight <= listBottom - listTop) {
            pageLines = (listBottom - listTop) / fontHeight;
        }
        for (int line = dialogChar; line < dialogChar + pageLines && line < lineCount; line++) {
            drawShape(graphics, encodeText(dialogLines[line][0]), 12, y, 8);
            drawShape(graphics, encodeText(dialogLines[line][1]), 12, y, 4);
            drawShape(graphics, encodeText(dialogLines[line][2]), 20, y, 4);
            y += fontHeight;
        }
        drawFrameBox(graphics, sprites[56].frameWidth(5, 2) + 1, 124, listTop, listBottom, false);
        if (lineCount > pageLines) {
            int segmentHeight = sprites[56].frameHeight(6, 0);
            int capHeight = sprites[56].frameHeight(6, 2);
            int knobHeight = sprites[56].frameHeight(6, 3);
            int trackTop = listTop + capHeight;
            int trackBottom = listBottom - capHeight;
            for (int seg = 0; seg < (trackBottom - trackTop) / segmentHeight; seg++) {
                sprites[56].drawFrame(graphics, 6, 0, 124, trackTop + seg * segmentHeight, 0);
            }
            sprites[56].drawFrame(graphics, 6, 0, 124, trackBottom - segmentHeight, 0);
            sprites[56].drawFrame(graphics, 6, 1, 124, trackTop - capHeight, 0);
            sprites[56].drawFrame(graphics, 6, 2, 124, trackBottom + capHeight, 0);
            // knob position in 22.10 fixed point
            int knobY = trackTop + (dialogChar * ((trackBottom - trackTop - (capHeight << 1) - knobHeight << 10) / (lineCount - pageLines)) >> 10);
            if (dialogChar == lineCount - pageLines) {
                knobY = trackBottom - knobHeight;
            }
            sprites[56].drawFrame(graphics, 6, 3, 124, knobY, 0);
        }
    }

    /**
     * Draws the title text textId, then the body text textId + 1 beneath it, with a state icon on
     * the left. The selected option's title uses palette 0, and the body always uses palette 2. It
     * returns the y for the next option, 4 pixels below this body.
     */
    private static int drawOption(Graphics graphics, int textId, boolean selected, int y) {
        if (!selected) {
            letterSpacing = -1;
            glyphStrip.select(2);
        } else {
            letterSpacing = -1;
            glyphStrip.select(0);
        }
        int iconWidth = sprites[45].frameWidth(0, 0);
        int textX = iconWidth + 5 + sprites[56].frameWidth(5, 2);
        int textY = y;
        // The text column is symmetric: the same margin is taken from both sides of the 128-pixel
        // width.
        int boxWidth = 128 - (textX << 1);
        int titleLines = countLines(textId, boxWidth);
        int titleHeight = titleLines * fontHeight;
        int iconY = y + fontHeight / 2 + 1;
        drawWrappedShape(graphics, textId, textX, textY, boxWidth, titleHeight, 0, 20);
        letterSpacing = -1;
        glyphStrip.select(2);
        int bodyY = y + titleHeight;
        int bodyHeight = countLines(textId + 1, boxWidth) * fontHeight;
        drawWrappedShape(graphics, textId + 1, textX, bodyY, boxWidth, bodyHeight, 0, 20);
        if (selected) {
            sprites[45].drawFrame(graphics, 0, 0, iconWidth, iconY, 0);
        } else {
            sprites[45].drawFrame(graphics, 4, 0, iconWidth, iconY, 0);
        }
        return bodyY + bodyHeight + 4;
    }

    private static void handleScoreKeys() {
        leftArrowSprite.update();
        rightArrowSprite.update();
        // On the score screen the left or right mask flips scoreView between 0 and 1. When neither
        // is pressed, the key mask 8192 runs the menu's last action and refreshes the menu.
        if (screenStack[screenDepth] == 19) {
            // left or right switches between the two views
            if (!wasPressed(32784L) && !wasPressed(65600L)) {
                if (wasPressed(8192L)) {
                    handleCommand(menuActions[screenStack[screenDepth]][menuActions[screenStack[screenDepth]].length - 1]);
                    resetInputState();
                }
            } else {
                scoreView = (scoreView + 1) % 2;
            }
            // View 1 scrolls the row list one line per held frame, and view 0 steps optionScroll
            // between 0 and scrollLimit.
            if (scoreView == 1) {
                if (isHeld(131076L) && dialogChar > 0) {
                    dialogChar--;
                }
                if (isHeld(262400L) && dialogChar + pageLines < lineCount) {
                    dialogChar++;
                    return;
                }
            } else {
                if (isHeld(131076L) && optionScroll > 0) {
                    optionScroll--;
                }
                if (isHeld(262400L) && optionScroll < scrollLimit) {
                    optionScroll++;
                    return;
                }
            }
        } else {
            // Left wraps from table 0 to the last table, and right wraps forward with a modulo,
            // each time resetting the scroll.
            if (wasPressed(32784L)) {
                if (tableIndex != 0) {
                    tableIndex--;
                } else {
                    tableIndex = records.size() - 1;
                }
                selectScoreTable();
            }
            if (wasPressed(65600L)) {
                tableIndex = (tableIndex + 1) % records.size();
                selectScoreTable();
            } else if (wasPressed(8192L)) {
                // Leaving drops the loaded tables and the profile's score cache before the back
                // action runs.
                records = null;
                leaderboard.scoreCache = null;
                handleCommand(menuActions[screenStack[screenDepth]][menuActions[screenStack[screenDepth]].length - 1]);
                resetInputState();
            }
            if (lineCount > 0) {
                if (isHeld(131076L) && dialogChar > 0) {
                    dialogChar--;
                }
                // Scrolling stops once dialogChar + pageLines/2 reaches lineCount, so the last
                // rows can rise to mid-window.
                if (isHeld(262400L) && dialogChar + pageLines / 2 < lineCount) {
                    dialogChar++;
                }
            }
        }
    }

    /**
     * Marks the current item's slot only in health, while the set is incomplete and the slot
     * is still empty. It returns true only for the call that completes all 7 slots, which also
     * queues event 33 and stamps timestamps[14].
     */
    public static boolean collectItem() {
        boolean completed = false;
        int slot = findGroupIndex(stage);
        if (lifetimePoints == health && !allDone && !worldFlags[slot]) {
            worldFlags[slot] = true;
            worldFlagsLatched[slot] = true;
            allDone = true;
            for (int index = 0; index < 7; index++) {
                if (!worldFlags[index]) {
                    allDone = false;
                    break;
                }
            }
            // The notice flag copies the completion result of this call, whether it completed the
            // set or not.
            paused = allDone;
            if (allDone) {
                awardQueue[++awardQueueTop] = 33;
                stateValues[14] = System.currentTimeMillis();
                completed = true;
            }
            return completed;
        }
        return completed;
    }

    /**
     * The first start adds screen 100 to the sequence and sets Settings.enabled, so later starts
     * skip it. operationIndex indexes operationQueue from 0.
     */
    private static void startLoginSync() {
        errorCode = 0;
        clearSnapshot();
        if (Settings.enabled) {
            operationQueue = new int[]{0, 1, 7, 6};
        } else {
            // first start also shows screen 100
            operationQueue = new int[]{0, 100, 1, 7, 6};
            Settings.enabled = true;
        }
        operationIndex = 0;
        startLoading(0);
    }

    /**
     * Enters state 2, then starts a Loader thread and keeps it in gameThread.
     */
    private static void startLoading(int step) {
        levelMusic(2);
        gameThread = new Loader(0);
        gameThread.start();
    }

    /*
     * Keeps game progress in static fields and syncs it with a remote leaderboard service through a
     * Settings object. runOperation sends one queued operation code to the matching leaderboard call.
     * Code 7 packs seventeen gated per-entry values, eleven counters and a flag string into numbered
     * fields. applyServerState reads the same numbered fields back out of params: counters merge by
     * addition, stored values by nonzero overwrite and flags by OR, and the derived public flags are
     * then recomputed. serializeState and applyServerState share one flag-string layout, so their
     * field order must change together.
     */


    /**
     * Runs one queued leaderboard operation. The index argument only guards the end of the queue;
     * the code itself is taken from operationQueue[operationIndex]. An index at or past operationQueue.length
     * clears leaderboard.busy and runs nothing.
     */
    static void runOperation(int index) {
        String csvPart;
        String field6Text;
        String field7Text;
        String field8Text;
        String field9Text;
        String counterText;
        String field3Text;
        String field4Text;
        if (index >= operationQueue.length) {
            leaderboard.busy = false;
            return;
        }
        // The same 22 is passed as the integer argument of every call below.
        serviceVersion = 22;
        switch (operationQueue[operationIndex]) {
            case 0:
                leaderboard.clear();
                return;
            case 1:
                leaderboard.submitScore(accountName, accountPassword, serviceVersion, Settings.frameData, altText, true);
                return;
            case 2:
                leaderboard.fetchEntries(sessionId, serviceVersion);
                return;
            case 3:
                leaderboard.register(serviceVersion, accountName, accountPassword, accountEmail, "mobile", "user");
                return;
            case 4:
                leaderboard.setName(serviceVersion, profileName, "en");
                return;
            case 5:
                // The current time in milliseconds is sent as decimal text.
                leaderboard.sendTimestamp(sessionId, serviceVersion, null, new Long(System.currentTimeMillis()).toString());
                return;
            case 6:
                // Stat ids 8 to 11 are the same numbers applyServerState reads attack1Kills, attack2Kills, totalKills
                // and lifetimePoints from.
                leaderboard.submitStat(sessionId, serviceVersion, 8, attack1Kills, "");
                leaderboard.submitStat(sessionId, serviceVersion, 9, attack2Kills, "");
                leaderboard.submitStat(sessionId, serviceVersion, 10, totalKills, "");
                leaderboard.submitStat(sessionId, serviceVersion, 11, lifetimePoints, "");
                return;
            case 7:
                // Builds seventeen comma-separated values, one per stateValues slot. A slot is
                // sent only if its matching flag is set and otherwise goes out as 0, and the last
                // value has no trailing comma. With only score20000Award set and stateValues[0]
                // at 1200, the text is 1200 followed by sixteen ,0 entries. applyServerState skips
                // zeros, so a locked slot never overwrites a stored value.
                String statsSessionId = sessionId;
                int statsVersion = serviceVersion;
                field7Text = new StringBuffer().append("").append(score20000Award ? new StringBuffer().append(stateValues[0]).append("").toString() : "0").append(",").toString();
                field8Text = new StringBuffer().append(field7Text).append(score40000Award ? new StringBuffer().append(stateValues[1]).append("").toString() : "0").append(",").toString();
                field9Text = new StringBuffer().append(field8Text).append(score80000Award ? new StringBuffer().append(stateValues[2]).append("").toString() : "0").append(",").toString();
                field3Text = new StringBuffer().append(field9Text).append(stage2Award ? new StringBuffer().append(stateValues[3]).append("").toString() : "0").append(",").toString();
                field4Text = new StringBuffer().append(field3Text).append(stage5Award ? new StringBuffer().append(stateValues[4]).append("").toString() : "0").append(",").toString();
                csvPart = new StringBuffer().append(field4Text).append(enemy23Award ? new StringBuffer().append(stateValues[5]).append("").toString() : "0").append(",").toString();
                field6Text = new StringBuffer().append(csvPart).append(stage11Award ? new StringBuffer().append(stateValues[6]).append("").toString() : "0").append(",").toString();
                field7Text = new StringBuffer().append(field6Text).append(enemy34Award ? new StringBuffer().append(stateValues[7]).append("").toString() : "0").append(",").toString();
                field8Text = new StringBuffer().append(field7Text).append(boss41Award ? new StringBuffer().append(stateValues[8]).append("").toString() : "0").append(",").toString();
                field9Text = new StringBuffer().append(field8Text).append(clearAward ? new StringBuffer().append(stateValues[9]).append("").toString() : "0").append(",").toString();
                field3Text = new StringBuffer().append(field9Text).append(stage1KillsAward ? new StringBuffer().append(stateValues[10]).append("").toString() : "0").append(",").toString();
                field4Text = new StringBuffer().append(field3Text).append(normalClearAward ? new StringBuffer().append(stateValues[11]).append("").toString() : "0").append(",").toString();
                csvPart = new StringBuffer().append(field4Text).append(hardClearAward ? new StringBuffer().append(stateValues[12]).append("").toString() : "0").append(",").toString();
                field6Text = new StringBuffer().append(csvPart).append(noGameOverAward ? new StringBuffer().append(stateValues[13]).append("").toString() : "0").append(",").toString();
                field7Text = new StringBuffer().append(field6Text).append(allDone ? new StringBuffer().append(stateValues[14]).append("").toString() : "0").append(",").toString();
                field8Text = new StringBuffer().append(field7Text).append(attack3KillsAward ? new StringBuffer().append(stateValues[15]).append("").toString() : "0").append(",").toString();
                field9Text = new StringBuffer().append(field8Text).append(attack1KillsAward ? new StringBuffer().append(stateValues[16]).append("").toString() : "0").toString();
                String field2Text = field9Text;
                // From here on the variables that built the list above are reused, each for the
                // counter sent under the field number in its name.
                field3Text = new StringBuffer().append("").append(playSeconds).toString();
                field4Text = new StringBuffer().append("").append(totalClears).toString();
                field6Text = new StringBuffer().append("").append(bonusCount).toString();
                field7Text = new StringBuffer().append("").append(bombs).toString();
                field8Text = new StringBuffer().append("").append(attack1Kills).toString();
                field9Text = new StringBuffer().append("").append(attack2Kills).toString();
                counterText = new StringBuffer().append("").append(totalKills).toString();
                String field10Text = counterText;
                counterText = new StringBuffer().append("").append(lifetimePoints).toString();
                String field11Text = counterText;
                counterText = new StringBuffer().append("").append(actionCount2).toString();
                String field13Text = counterText;
                counterText = new StringBuffer().append("").append(normalClears).toString();
                String field14Text = counterText;
                counterText = new StringBuffer().append("").append(hardClears).toString();
                String field15Text = counterText;
                String field17Text = new StringBuffer().append("").append(serializeState()).toString();
                // Pairs each field number with its value: 2 the list above, 3 playSeconds, 4 totalClears, 6
                // bonusCount, 7 bombs, 8 attack1Kills, 9 attack2Kills, 10 totalKills, 11 lifetimePoints, 13 actionCount2,
                // 14 normalClears, 15 hardClears, 17 the flag string. Both arrays must keep the same
                // length and order, and the numbers must match what applyServerState reads.
                leaderboard.saveStats(statsSessionId, statsVersion, new String[][]{new String[]{"2", "3", "4", "6", "7", "8", "9", "10", "11", "13", "14", "15", "17"}, new String[]{field2Text, field3Text, field4Text, field6Text, field7Text, field8Text, field9Text, field10Text, field11Text, field13Text, field14Text, field15Text, field17Text}});
                return;
            case 8:
                // Both paths touch fields 8, 9, 10 and 11 in the same order, each preceded by its
                // currentItem value.
                if (leaderboardChunk != -1) {
                    currentItem = 41;
                    leaderboard.setField(sessionId, serviceVersion, 8, leaderboardChunk);
                    currentItem = 42;
                    leaderboard.setField(sessionId, serviceVersion, 9, leaderboardChunk);
                    currentItem = 40;
                    leaderboard.setField(sessionId, serviceVersion, 10, leaderboardChunk);
                    currentItem = 39;
                    leaderboard.setField(sessionId, serviceVersion, 11, leaderboardChunk);
                    return;
                }
                currentItem = 41;
                leaderboard.clearField(serviceVersion, 8, null);
                currentItem = 42;
                leaderboard.clearField(serviceVersion, 9, null);
                currentItem = 40;
                leaderboard.clearField(serviceVersion, 10, null);
                currentItem = 39;
                leaderboard.clearField(serviceVersion, 11, null);
                return;
            case 12:
                leaderboard.setText(sessionId, serviceVersion, "");
                return;
            case 13:
                leaderboard.refresh(sessionId, serviceVersion);
                return;
            case 100:
                leaderboard.flush();
                return;
            default:
                return;


        }

    }

    /**
     * Merges a server reply from params into local state: per-entry values from field 2, counters
     * from fields 3 to 15 and the flag string from field 17. It then recomputes the derived public
     * flags. Counters are added, so applying the same reply twice doubles them.
     */
    private static void applyServerState() {
        // A missing key yields the text null, which has no comma and so leaves stateValues
        // unchanged; so does an unset params, for which getStringParam returns null.
        String csv = getStringParam(2);
        long unlockTime = -1L;
        String delimiter = ",";
        String content = csv;
        String[] parts = new String[17];
        int last = 0;
        int next;
        int idx = 0;
        // Splits the comma-separated values; text without any delimiter yields no list
        while (content != null && idx < content.length() && last < parts.length) {
            if ((next = content.indexOf(delimiter, idx)) != -1) {
                String token = content.substring(idx, next);
                idx = next + 1;
                parts[last++] = token;
                continue;
            }
            // Reached with idx at 0 only when the whole text has no comma; a final piece after the
            // last comma is taken whole below. For 5,0,7 the parts are 5, 0 and 7, and the
            // remaining slots stay null.
            if (idx == 0) {
                parts = null;
                break;
            }
            next = content.length();
            String token = content.substring(idx, next);
            idx = next + 1;
            parts[last++] = token;
        }
        String[] slots = parts;
        // Null or unparsable slots count as 0 and are skipped; only a nonzero value that differs
        // from the stored one is written. Setting unlockTime to 0 in the catch keeps the previous
        // slot's number from being written here. With parts 5, 0, 7, stateValues[1] keeps its old
        // value.
        for (int i = 0; slots != null && i < slots.length && i < stateValues.length; i++) {
            try {
                unlockTime = Long.parseLong(slots[i]);
            } catch (Exception e) {
                unlockTime = 0L;
            } finally {
                if (unlockTime != 0L && unlockTime != stateValues[i]) {
                    stateValues[i] = unlockTime;
                }
            }
        }
        // A missing or non-numeric param adds 0.
        playSeconds += getIntParam(3);
        totalClears += getIntParam(4);
        bonusCount += getIntParam(6);
        bombs += getIntParam(7);
        attack1Kills += getIntParam(8);
        attack2Kills += getIntParam(9);
        totalKills += getIntParam(10);
        lifetimePoints += getIntParam(11);
        actionCount2 += getIntParam(13);
        normalClears += getIntParam(14);
        hardClears += getIntParam(15);
        awardPoints = lifetimePoints;
        // Unlocks are only switched on here, so a lower score leaves an earlier unlock in place.
        if (awardPoints >= 20000) {
            score20000Award = true;
        }
        if (awardPoints >= 40000) {
            score40000Award = true;
        }
        if (awardPoints >= 80000) {
            score80000Award = true;
        }
        // normalClearAward, hardClearAward and attack1KillsAward are recomputed both ways on every reply, unlike
        // the unlocks. attack1KillsAward turns on at 200 attack1Kills.
        normalClearAward = normalClears > 0;
        hardClearAward = hardClears > 0;
        attack1KillsForAward = attack1Kills;
        if (attack1KillsForAward >= 200) {
            attack1KillsAward = true;
        } else {
            attack1KillsAward = false;
        }
        // Layout, as produced by serializeState: ten 0/1 flag characters, then seven for
        // worldFlagsLatched, then attack3KillsLatched in decimal.
        String flagString = getStringParam(17);
        if (flagString == null || flagString.compareTo("") == 0) {
            return;
        }
        // Requires at least one character after the flag characters; with seven buttons the
        // minimum length is 18.
        if (flagString.length() < 10 + worldFlagsLatched.length + 1 || worldFlags.length < 7 || worldFlagsLatched.length < 7) {
            return;
        }
        int offset = 0;
        // Each flag is ORed with its local value: a 1 turns it on and a 0 never turns it off. The
        // public mirror then takes the merged value.
        boolean remoteFlag = flagString.charAt(0) == '1';
        if (!stage2AwardLatched) {
            stage2AwardLatched = remoteFlag;
        }
        stage2Award = stage2AwardLatched;
        remoteFlag = flagString.charAt(++offset) == '1';
        if (!stage5AwardLatched) {
            stage5AwardLatched = remoteFlag;
        }
        stage5Award = stage5AwardLatched;
        remoteFlag = flagString.charAt(++offset) == '1';
        if (!enemy23AwardLatched) {
            enemy23AwardLatched = remoteFlag;
        }
        enemy23Award = enemy23AwardLatched;
        remoteFlag = flagString.charAt(++offset) == '1';
        if (!stage11AwardLatched) {
            stage11AwardLatched = remoteFlag;
        }
        stage11Award = stage11AwardLatched;
        remoteFlag = flagString.charAt(++offset) == '1';
        if (!enemy34AwardLatched) {
            enemy34AwardLatched = remoteFlag;
        }
        enemy34Award = enemy34AwardLatched;
        remoteFlag = flagString.charAt(++offset) == '1';
        if (!boss41AwardLatched) {
            boss41AwardLatched = remoteFlag;
        }
        boss41Award = boss41AwardLatched;
        remoteFlag = flagString.charAt(++offset) == '1';
        if (!clearAwardLatched) {
            clearAwardLatched = remoteFlag;
        }
        clearAward = clearAwardLatched;
        remoteFlag = flagString.charAt(++offset) == '1';
        if (!stage1KillsAwardLatched) {
            stage1KillsAwardLatched = remoteFlag;
        }
        stage1KillsAward = stage1KillsAwardLatched;
        remoteFlag = flagString.charAt(++offset) == '1';
        if (!noGameOverAwardLatched) {
            noGameOverAwardLatched = remoteFlag;
        }
        noGameOverAward = noGameOverAwardLatched;
        remoteFlag = flagString.charAt(++offset) == '1';
        if (!allDoneLatched) {
            allDoneLatched = remoteFlag;
        }
        allDone = allDoneLatched;
        // Moves past the tenth flag to the first button character at offset 10.
        offset++;

        for (int j = 0; j < 7; j++) {
            remoteFlag = flagString.charAt(offset) == '1';
            if (!worldFlagsLatched[j]) {
                worldFlagsLatched[j] = remoteFlag;
            }
            worldFlags[j] = worldFlagsLatched[j];
            offset++;
        }

        try {
            // The tail from offset 17 is added to attack3KillsLatched, and a non-numeric tail adds nothing.
            // For 1000000000010000012 this sets stage2AwardLatched and worldFlagsLatched[1] and adds 12.
            attack3KillsLatched += Integer.parseInt(flagString.substring(offset));
        } catch (NumberFormatException e) {
        }
        attack3Kills = attack3KillsLatched;
        if (attack3KillsLatched >= 200) {
            attack3KillsAward = true;
        } else {
            attack3KillsAward = false;
        }
    }

    /**
     * Zeroes every field that applyServerState merges into and that serializeState or case 7
     * sends, so the next reply is added onto zero. The public mirrors, unlock flags and
     * stateValues are left as they are.
     */
    private static void resetStats() {
        playSeconds = 0;
        totalClears = 0;
        normalClears = 0;
        hardClears = 0;
        actionCount2 = 0;
        bombs = 0;
        attack1Kills = 0;
        attack2Kills = 0;
        totalKills = 0;
        bonusCount = 0;
        lifetimePoints = 0;
        stage2AwardLatched = false;
        stage5AwardLatched = false;
        enemy23AwardLatched = false;
        stage11AwardLatched = false;
        enemy34AwardLatched = false;
        boss41AwardLatched = false;
        clearAwardLatched = false;
        stage1KillsAwardLatched = false;
        noGameOverAwardLatched = false;
        allDoneLatched = false;
        for (int g = 0; g < 7; g++) {
            worldFlagsLatched[g] = false;
        }
        attack3KillsLatched = 0;
    }

    /**
     * Empties the snapshot and sets paused to true; saveSnapshot sets it back to false.
     */
    private static void clearSnapshot() {
        paused = true;
        playSecondsSnapshot = 0;
        totalClearsSnapshot = 0;
        normalClearsSnapshot = 0;
        hardClearsSnapshot = 0;
        actionCount2Snapshot = 0;
        bombsSnapshot = 0;
        attack1KillsSnapshot = 0;
        attack2KillsSnapshot = 0;
        totalKillsSnapshot = 0;
        bonusCountSnapshot = 0;
        lifetimePointsSnapshot = 0;
        stage2AwardSnapshot = false;
        stage5AwardSnapshot = false;
        enemy23AwardSnapshot = false;
        stage11AwardSnapshot = false;
        enemy34AwardSnapshot = false;
        boss41AwardSnapshot = false;
        clearAwardSnapshot = false;
        stage1KillsAwardSnapshot = false;
        noGameOverAwardSnapshot = false;
        allDoneSnapshot = false;
        for (int g = 0; g < 7; g++) {
            worldFlagsSnapshot[g] = false;
        }
        attack3KillsSnapshot = 0;
    }

    /**
     * Copies each counter, latched flag, world flag and attack3KillsLatched into its snapshot field. It covers
     * the same field set that resetStats zeroes.
     */
    private static void saveSnapshot() {
        paused = false;
        playSecondsSnapshot = playSeconds;
        totalClearsSnapshot = totalClears;
        normalClearsSnapshot = normalClears;
        hardClearsSnapshot = hardClears;
        actionCount2Snapshot = actionCount2;
        bombsSnapshot = bombs;
        attack1KillsSnapshot = attack1Kills;
        attack2KillsSnapshot = attack2Kills;
        totalKillsSnapshot = totalKills;
        bonusCountSnapshot = bonusCount;
        lifetimePointsSnapshot = lifetimePoints;
        stage2AwardSnapshot = stage2AwardLatched;
        stage5AwardSnapshot = stage5AwardLatched;
        enemy23AwardSnapshot = enemy23AwardLatched;
        stage11AwardSnapshot = stage11AwardLatched;
        enemy34AwardSnapshot = enemy34AwardLatched;
        boss41AwardSnapshot = boss41AwardLatched;
        clearAwardSnapshot = clearAwardLatched;
        stage1KillsAwardSnapshot = stage1KillsAwardLatched;
        noGameOverAwardSnapshot = noGameOverAwardLatched;
        allDoneSnapshot = allDoneLatched;
        for (int g = 0; g < 7; g++) {
            worldFlagsSnapshot[g] = worldFlagsLatched[g];
        }
        attack3KillsSnapshot = attack3KillsLatched;
    }

    /**
     * Encodes the latched flags as the string applyServerState reads from field 17. The first ten
     * 0/1 characters follow the order stage2AwardLatched, stage5AwardLatched, enemy23AwardLatched,
     * stage11AwardLatched, enemy34AwardLatched, boss41AwardLatched, clearAwardLatched,
     * stage1KillsAwardLatched, noGameOverAwardLatched, allDoneLatched. Seven more follow for
     * worldFlagsLatched, then attack3KillsLatched. With everything false and attack3KillsLatched at
     * 0, the result is eighteen zeros.
     */
    private static String serializeState() {
        String result = new StringBuffer().append("").append(stage2AwardLatched ? "1" : "0").toString();
        result = new StringBuffer().append(result).append(stage5AwardLatched ? "1" : "0").toString();
        result = new StringBuffer().append(result).append(enemy23AwardLatched ? "1" : "0").toString();
        result = new StringBuffer().append(result).append(stage11AwardLatched ? "1" : "0").toString();
        result = new StringBuffer().append(result).append(enemy34AwardLatched ? "1" : "0").toString();
        result = new StringBuffer().append(result).append(boss41AwardLatched ? "1" : "0").toString();
        result = new StringBuffer().append(result).append(clearAwardLatched ? "1" : "0").toString();
        result = new StringBuffer().append(result).append(stage1KillsAwardLatched ? "1" : "0").toString();
        result = new StringBuffer().append(result).append(noGameOverAwardLatched ? "1" : "0").toString();
        result = new StringBuffer().append(result).append(allDoneLatched ? "1" : "0").toString();
        for (int j = 0; j < 7; j++) {
            result = new StringBuffer().append(result).append(worldFlagsLatched[j] ? "1" : "0").toString();
        }
        // attack3KillsLatched has no separator, so the reader depends on the fixed seventeen-character
        // prefix.
        result = new StringBuffer().append(result).append("").append(attack3KillsLatched).toString();
        return result;
    }

    /**
     * Any failure returns 0, including an absent key whose text is null or a non-numeric value.
     */
    private static int getIntParam(int key) {
        try {
            return Integer.parseInt(new StringBuffer().append(params.get(new Integer(key))).append("").toString());
        } catch (Exception ex) {
            return 0;
        }
    }

    /**
     * An absent key comes back as the text null, not as a null reference. Null is returned only if
     * the lookup itself throws, as when params is unset.
     */
    private static String getStringParam(int key) {
        try {
            return new StringBuffer().append(params.get(new Integer(key))).append("").toString();
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Linear scan of the queue; an empty queue returns false.
     */
    private static boolean containsOpCode(int op) {
        for (int idx = 0; idx < operationQueue.length; idx++) {
            if (operationQueue[idx] == op) {
                return true;
            }
        }
        return false;
    }

    /*
     * Loads a level in small steps and sizes menu and text layouts for a 128 by 149 pixel screen area.
     * loadStep runs one stage of the level load per call, keyed by stateTicks. The stages free old
     * sprites, parse the tile map from the "levels" pack, widen repeated maps, build tile images,
     * allocate off-screen buffers, read sprite records and then sprite images in batches, and finally
     * start the level. SpriteSheet reads rely on the pack opened by setDataFile and positioned by
     * seekEntry, so the open, seek and read calls must happen in that order. drawLoading shows
     * progress measured by stateTicks, and layoutMenu and resetTextScroll work out how many rows fit on
     * screen.
     */


    /**
     * Runs the stage given by stateTicks, then always calls tickElapsed and increments stateTicks,
     * so repeated calls walk the stages in order. Stages 9 to 19 read sprite data in batches,
     * later stages read sprite images, and setting stateTicks inside a case skips ahead because the
     * increment still follows: 20 becomes 21 and 33 becomes 34.
     */
    private static void loadStep(long time) {
        switch (stateTicks) {
            case 0:
                levelMusic(2);
                break;
            case 1:
                unloadStage(false);
                break;
            case 2:
                // Old sprites are dropped before the new level's data is parsed, and the gc call
                // then reclaims that memory before the large map arrays are allocated.
                unloadSprites();
                releaseMapResources();
                System.gc();
                break;
            case 3:
                {
                    // Enemies, items and effects from the previous level are cleared before the
                    // new level is parsed.
                    clearEnemies();
                    clearItems();
                    clearEffects();
                    currentMusic = stage;
                    levelMusic(0);
                    setDataFile("levels", levelFileOffsets);
                    // The shift binds more loosely than the subtraction, so this is (level - 1) *
                    // 2: each level has a map entry at an even index and a second entry just after
                    // it (level 3 uses entries 4 and 5).
                    byte[] data = readDataEntry(0 + (stage - 1 << 1));
                    int pos = 0;
                    // Layout: a parameter count, that many parameters, one skipped value, the
                    // column and row counts, two more skipped values, then one byte per tile; pos
                    // moves forward by one for each value read.
                    short paramCount = readUnsignedByte(data, 0);
                    pos++;
                    int[] params = new int[paramCount];
                    for (int p = 0; p < paramCount; p++) {
                        params[p] = readUnsignedByte(data, pos);
                        pos++;
                    }
                    pos++;
                    // Parameters 0 to 3 are always read, so a level entry with fewer than four
                    // parameters would fail here; only a fifth parameter is optional.
                    tileSetIndex = params[0];
                    fogMode = params[1];
                    fogLimitY = params[2] << 10;
                    autoScrollSpeed = params[3] << 10;
                    tileVariant = 0;
                    if (paramCount > 4) {
                        tileVariant = params[4];
                    }
                    mapWidthTiles = readUnsignedByte(data, pos);
                    pos++;
                    mapRows = readUnsignedByte(data, pos);
                    pos++;
                    // Tiles are 8 pixels wide, and the view is capped at the 128 pixel screen
                    // width and centred inside it. For example, 12 columns give 96 pixels and
                    // panelLeft = (128 - 96) >> 1 = 16, while 20 columns are capped at 128 with
                    // panelLeft 0.
                    if ((panelWidth = mapWidthTiles << 3) > 128) {
                        panelWidth = 128;
                    }
                    panelLeft = 128 - panelWidth >> 1;
                    panelHeight = mapRows << 3;
                    letterSpacing = -1;
                    glyphStrip.select(2);
                    // SpriteSheet 45 is among those unloadSprites keeps, so it can still be measured
                    // here after the previous level's sprites were freed.
                    int barHeight = sprites[45].frameHeight(3, 1);
                    int textSpace = fontHeight + 2;
                    // The view height is capped so that the bar height, taken twice, and one line
                    // of text still fit in the 149 pixel screen height.
                    int maxHeight = 149 - (barHeight << 1) - textSpace;
                    if (panelHeight > maxHeight) {
                        panelHeight = maxHeight;
                    }
                    // The view is centred vertically in the space left after one text line, which
                    // is fontHeight plus 2 pixels.
                    baseY = 149 - panelHeight - textSpace >> 1;
                    int barTextSpace = fontHeight + 2;
                    // bottomBarHeight keeps the centred position, while topBarHeight is pushed down to at
                    // least the bar height measured from sprite 45.
                    bottomBarHeight = topBarHeight = 149 - panelHeight - barTextSpace >> 1;
                    int minBarTop;
                    if ((minBarTop = sprites[45].frameHeight(3, 1)) > topBarHeight) {
                        topBarHeight = minBarTop;
                    }
                    mapHeightFixed = mapRows << 3 << 10;
                    // Columns needed are the view width rounded up to whole tiles plus one: a 128
                    // pixel view needs 16 + 1 = 17 columns, so the buffer is 136 pixels wide.
                    if ((bufferCols = (panelWidth + 8 - 1) / 8 + 1) > mapWidthTiles) {
                        bufferCols = mapWidthTiles;
                    }
                    bufferWidth = bufferCols << 3;
                    // The row count is the view height rounded up to whole tiles: 100 pixels give
                    // 12 full rows plus 1 for the remainder, so 13 rows.
                    panelTileRows = panelHeight / 8;
                    if (panelHeight % 8 != 0) {
                        panelTileRows++;
                    }
                    if (panelTileRows > mapRows) {
                        panelTileRows = mapRows;
                    }
                    mapPixelH = panelTileRows << 3;
                    pos++;
                    pos++;
                    int tileCount;
                    tileMap = new byte[tileCount = mapWidthTiles * mapRows];
                    System.arraycopy(data, pos, tileMap, 0, tileCount);
                    int attrPos;
                    // Attribute bytes are read only when the entry holds data past the tile bytes.
                    if ((attrPos = pos + tileCount) < data.length - 1) {
                        // tile attributes are packed as four 2-bit values per byte
                        tileTransforms = new byte[tileCount];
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
                                        tileTransforms[(packed << 2) + part] = (byte) (data[attrPos + packed] >> (3 - part << 1) & 3);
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
                headerBytes = readDataEntry(1 + (stage - 1 << 1));
                closeDataFile();
                mapRepeat = readUnsignedByte(headerBytes, 0);
                mapWidthFixed = mapRepeat * mapWidthTiles << 3 << 10;
                headerBytes = null;
                System.gc();
                if (mapRepeat > 1) {
                    // repeat each map row horizontally mapRepeat times
                    int layerSize;
                    // Each source row is copied mapRepeat times side by side. With 10 columns, 2
                    // rows and a repeat of 3, rows become 30 wide, and copy 2 of row 1 lands at 1
                    // * 30 + 2 * 10 = 50.
                    byte[] repeated = new byte[(layerSize = mapWidthTiles * mapRows) * mapRepeat];
                    short rowLength = (short) (mapRepeat * mapWidthTiles);
                    for (int row = 0; row < mapRows; row++) {
                        for (int copy = 0; copy < mapRepeat; copy++) {
                            int dest = row * rowLength + copy * mapWidthTiles;
                            System.arraycopy(tileMap, row * mapWidthTiles, repeated, dest, mapWidthTiles);
                        }
                    }
                    tileMap = null;
                    // The attribute array is dropped here, so a repeated map has no per-cell
                    // attributes.
                    tileTransforms = null;
                    tileMap = repeated;
                    // After this the map is treated as one wider map of rowLength columns.
                    mapWidthTiles = rowLength;
                    System.gc();
                }
                break;
            case 5:
                {
                    int setIndex = tileSetIndex;
                    int variant = tileVariant;
                    try {
                        // Tile sets are numbered from 1 in file names, so tileSetIndex 0 opens
                        // "t1.img".
                        String name = new StringBuffer().append("t").append(setIndex + 1).append(".img").toString();
                        InputStream stream;
                        // The low 7 bits of the first byte give the palette count, and a variant
                        // past the last palette falls back to the last one.
                        int paletteCount = (stream = openResource(name)).read() & 0x7f;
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
                    int width = panelWidth + 16;
                    // A side image is used only on levels 2 and 5 when the view is narrower than
                    // the screen, and it is created again only when the side margin width changes.
                    if (panelLeft != 0 && (stage == 2 || stage == 5)) {
                        if (panelImage == null) {
                            backBuffer = (panelImage = Image.createImage(panelLeft, panelHeight)).getGraphics();
                        } else if (panelImage.getWidth() != panelLeft) {
                            backBuffer = (panelImage = Image.createImage(panelLeft, panelHeight)).getGraphics();
                        }
                        needsRedraw = true;
                    }
                    // Once created, the scroll buffer is reused by later loads and keeps the size
                    // it was first given.
                    if (tileImage == null) {
                        tileGraphics = (tileImage = Image.createImage(width, mapPixelH)).getGraphics();
                    }
                    needsRedraw = true;
                    break;
                }
            case 7:
                loadLevel(false);
                break;
            case 8:
                // Opens the sprite pack for the batch stages that follow and restarts their scan
                // at id 0.
                setDataFile("res_sprites", bankOffsets);
                loadIndex = 0;
                break;
            case 33:
                closeDataFile();
                break;
            case 34:
                loadLevel(true);
                break;
            case 35:
                finalizeObjectTable();
                break;
            case 36:
                resetLevel(time);
                break;
            default:
                {
                    int loaded = 0;
                    // Stages below 20 load sprite data, and later stages load images for sprites
                    // whose data is already loaded.
                    if (stateTicks < 20) {
                        int id;
                        for (id = loadIndex; id < 61 && loaded < loadBudget; id++) {
                            // When the scan reaches id 1, the selected language's sprite is also
                            // loaded, or the first one if there is only one language;
                            // this load does not count toward loadBudget.
                            if (id == 1) {
                                if (usableLanguages.length <= 1) {
                                    if (sprites[languageSpriteIds[0]] == null) {
                                        loadSprite(languageSpriteIds[0], 0);
                                    }
                                } else if (sprites[languageSpriteIds[languageIndex]] == null) {
                                    loadSprite(languageSpriteIds[languageIndex], 0);
                                }
                            }
                            if (sheetNeeded[id] && sprites[id] == null) {
                                loadSprite(id, 0);
                                loaded++;
                                // loadIndex becomes the last id loaded, so the next call rescans
                                // it, finds it non-null and moves on.
                                loadIndex = id;
                            }
                        }
                        // When every id has been scanned, the sprite pack is swapped for the image
                        // pack. stateTicks is set to 20 and becomes 21 after the increment, and
                        // loadIndex restarts at 0.
                        if (id >= 61) {
                            stateTicks = 20;
                            loadIndex = 0;
                            closeDataFile();
                            System.gc();
                            setDataFile("res_images", imagePackIndex);
                        }
                        break;
                    }
                    int id;
                    for (id = loadIndex; id < 61 && loaded < loadBudget; id++) {
                        // The id 1 check looks at the language sprite's images, but the load
                        // itself uses the languageImageIds entry for the same choice.
                        if (id == 1 && sprites[languageSpriteIds[languageIndex]].images == null) {
                            if (usableLanguages.length <= 1) {
                                loadSpriteImages(languageImageIds[0], 0);
                            } else {
                                loadSpriteImages(languageImageIds[languageIndex], 0);
                            }
                        }
                        // sprites[id] must already hold data here, since images are attached to an
                        // existing record.
                        if (sheetNeeded[id] && sprites[id].images == null) {
                            loadSpriteImages(id, 0);
                            loaded++;
                            loadIndex = id;
                        }
                    }
                    // Setting 33 plus the closing increment makes the next call run stage 34.
                    if (id >= 61) {
                        stateTicks = 33;
                        loadIndex = 0;
                    }
                    break;
                }
        }
        tickElapsed();
        stateTicks++;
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
            setDataFile("res_sprites", bankOffsets);
        }
        if (sprites[id] == null) {
            seekEntry(id);
            sprites[id] = new SpriteSheet();
            SpriteSheet sprite = sprites[id];
            sprite.moduleX = null;
            sprite.moduleY = null;
            sprite.moduleWidth = null;
            sprite.moduleHeight = null;
            sprite.frameOffsetX = null;
            sprite.frameOffsetY = null;
            sprite.imageWidth = null;
            sprite.imageWidth = null;
            sprite.imageHeight = null;
            sprite.imageHeight = null;
            sprite.partModule = null;
            sprite.partX = null;
            sprite.partX = null;
            sprite.partY = null;
            sprite.partY = null;
            sprite.partFlags = null;
            sprite.animLength = null;
            sprite.frameIds = null;
            sprite.frameDx = null;
            sprite.frameDy = null;
            sprite.frameDurations = null;
            sprite.animFlags = null;
            sprite.framePartCount = null;
            // Flag bits: 4 makes the module count a short; 1 and 2 leave module X and Y out, so
            // they stay 0; 0x100 and 0x200 make module width and height shorts; 8 makes the frame
            // count and animation frame numbers shorts.
            short flags = readShort();
            sprite.flags = flags;
            if ((flags & 4) == 0) {
                sprite.moduleCount = readUnsignedByte();
            } else {
                sprite.moduleCount = readShort();
            }
            sprite.moduleX = new byte[sprite.moduleCount];
            sprite.moduleY = new byte[sprite.moduleCount];
            sprite.moduleWidth = new short[sprite.moduleCount];
            sprite.moduleHeight = new short[sprite.moduleCount];
            for (int module = 0; module < sprite.moduleCount; module++) {
                if ((flags & 1) == 0) {
                    sprite.moduleX[module] = (byte) readUnsignedByte();
                }
            }
            for (int module = 0; module < sprite.moduleCount; module++) {
                if ((flags & 2) == 0) {
                    sprite.moduleY[module] = (byte) readUnsignedByte();
                }
            }
            for (int module = 0; module < sprite.moduleCount; module++) {
                if ((flags & 0x100) == 0) {
                    sprite.moduleWidth[module] = (byte) readUnsignedByte();
                } else {
                    sprite.moduleWidth[module] = readShort();
                }
            }
            for (int module = 0; module < sprite.moduleCount; module++) {
                if ((flags & 0x200) == 0) {
                    sprite.moduleHeight[module] = (byte) readUnsignedByte();
                } else {
                    sprite.moduleHeight[module] = readShort();
                }
            }
            // Flag bits 0x1000 and 0x2000 pick the large or small arrays for frame width and
            // height, and they also set the size of the animation offsets read later.
            if ((flags & 8) == 0) {
                sprite.frameCount = readUnsignedByte();
            } else {
                sprite.frameCount = readShort();
            }
            if ((flags & 0x1000) == 0) {
                sprite.imageWidth = new short[sprite.frameCount];
            } else {
                sprite.imageWidth = new short[sprite.frameCount];
            }
            if ((flags & 0x2000) == 0) {
                sprite.imageHeight = new short[sprite.frameCount];
            } else {
                sprite.imageHeight = new short[sprite.frameCount];
            }
            sprite.frameOffsetX = new short[sprite.frameCount];
            sprite.frameOffsetY = new short[sprite.frameCount];
            sprite.framePartCount = new short[sprite.frameCount];
            // Frame offsets are present only with flag 0x80; otherwise they stay 0. Flags 0x400
            // and 0x800 make them shorts.
            if ((flags & 0x80) != 0) {
                for (int frame = 0; frame < sprite.frameCount; frame++) {
                    if ((flags & 0x400) == 0) {
                        sprite.frameOffsetX[frame] = (byte) readUnsignedByte();
                    } else {
                        sprite.frameOffsetX[frame] = readShort();
                    }
                }
                for (int frame = 0; frame < sprite.frameCount; frame++) {
                    if ((flags & 0x800) == 0) {
                        sprite.frameOffsetY[frame] = (byte) readUnsignedByte();
                    } else {
                        sprite.frameOffsetY[frame] = readShort();
                    }
                }
            }
            for (int frame = 0; frame < sprite.frameCount; frame++) {
                if ((flags & 0x1000) == 0) {
                    sprite.imageWidth[frame] = readByte();
                } else {
                    sprite.imageWidth[frame] = readShort();
                }
            }
            for (int frame = 0; frame < sprite.frameCount; frame++) {
                if ((flags & 0x2000) == 0) {
                    sprite.imageHeight[frame] = readByte();
                } else {
                    sprite.imageHeight[frame] = readShort();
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
                sprite.partX = new short[partTotal];
            } else {
                sprite.partX = new short[partTotal];
            }
            if ((flags & 0x8000) == 0) {
                sprite.partY = new short[partTotal];
            } else {
                sprite.partY = new short[partTotal];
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
                    sprite.partX[part] = (byte) readUnsignedByte();
                } else {
                    sprite.partX[part] = readShort();
                }
            }
            for (int part = 0; part < partTotal; part++) {
                if ((flags & 0x8000) == 0) {
                    sprite.partY[part] = (byte) readUnsignedByte();
                } else {
                    sprite.partY[part] = readShort();
                }
            }
            sprite.animCount = readUnsignedByte();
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
                sprite.frameDx = new short[stepTotal];
                sprite.frameDy = new short[stepTotal];
                sprite.frameDurations = new byte[stepTotal];
                sprite.animFlags = new byte[stepTotal];
                sprite.frameIds = new short[stepTotal];
            }
            for (int step = 0; step < stepTotal; step++) {
                if ((flags & 8) == 0) {
                    sprite.frameIds[step] = readUnsignedByte();
                } else {
                    sprite.frameIds[step] = readShort();
                }
            }
            for (int step = 0; step < stepTotal; step++) {
                sprite.frameDurations[step] = readByte();
                // A duration byte of 255 is stored as 0.
                if ((sprite.frameDurations[step] & 0xff) == 255) {
                    sprite.frameDurations[step] = 0;
                }
            }
            // Animation step offsets are present only with flag 0x20.
            if ((flags & 0x20) != 0) {
                for (int step = 0; step < stepTotal; step++) {
                    if ((flags & 0x1000) == 0) {
                        sprite.frameDx[step] = readByte();
                    } else {
                        sprite.frameDx[step] = readShort();
                    }
                }
                for (int step = 0; step < stepTotal; step++) {
                    if ((flags & 0x2000) == 0) {
                        sprite.frameDy[step] = readByte();
                    } else {
                        sprite.frameDy[step] = readShort();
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
            closeDataFile();
        }
    }

    /**
     * Attaches images to a sprite whose data is already loaded, seeking to the same id in the
     * image pack; it does nothing if the data is missing or the images are already present. The
     * option bits mean the same as in loadSprite.
     */
    private static void loadSpriteImages(int id, int options) {
        if ((options & 1) != 0) {
            setDataFile("res_images", imagePackIndex);
        }
        if (sprites[id] != null && sprites[id].images == null) {
            seekEntry(id);
            SpriteSheet sprite;
            (sprite = sprites[id]).images = null;
            sprite.images = new ImageStrip();
            sprite.images.load();
        }
        if ((options & 0x10) != 0) {
            closeDataFile();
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
        if (!showingTitle) {
            graphics.setColor(16777215);
            graphics.drawRect(16, 69, 96, 10);
            if (levelTitle != null) {
                letterSpacing = -1;
                glyphStrip.select(2);
                drawShape(graphics, levelTitle, 64, 69 - fontHeight, 1);
            }
            graphics.setColor(16711680);
            // Each stage adds 96 / stageCount pixels to the fill: with 37 stages the step is 2, so
            // stage 10 draws 2 * 10 - 2 = 18 pixels. From stageCount on, the fill is the full 95
            // pixels inside the 96 pixel outline.
            int step = 96 / stageCount;
            int barWidth = step * stateTicks - 2;
            if (stateTicks >= stageCount) {
                barWidth = 95;
            }
            graphics.fillRect(17, 70, barWidth, 9);
            return;
        }
        letterSpacing = -1;
        glyphStrip.select(2);
        int width = measureShape(encodeText(cachedText));
        int dotWidth = measureShape(encodeText("."));
        int x = 64 - (width >> 1);
        drawShape(graphics, encodeText(cachedText), x, 74, 6);
        // Dots start right after the text, with the letter spacing added on.
        int dotX = x + (width + letterSpacing);
        // Each call advances the dot count through 0 to 3, so the dots animate once per redraw.
        dotCount = ++dotCount % 4;
        for (int dot = 0; dot < dotCount; dot++) {
            drawShape(graphics, encodeText("."), dotX, 74, 6);
            dotX += dotWidth;
        }
    }

    /**
     * Fits text lines into a 101 pixel area with the same font as the menus: fontHeight 10 gives
     * 10 lines. It also restarts scrolling at the top.
     */
    private static void resetTextScroll() {
        letterSpacing = -1;
        glyphStrip.select(2);
        visibleLines = 101 / fontHeight;
        dialogChar = 0;
        if (gameState == 4 && screenStack[screenDepth] == 5) {
            openSubmenu();
        }
    }

    /**
     * Chooses visibleRows, the largest of 8, 7, 5, 3 or 2 rows that fits in 149 - menuTop - 16
     * pixels. Rows are 1.5 line heights tall, or 2 for menu ids 21 and 22. A row is raised to
     * three quarters of the sprite 56 measure when three rows would still fit.
     */
    private static void layoutMenu() {
        letterSpacing = -1;
        glyphStrip.select(2);
        int lineHeight = fontHeight;
        if (screenStack[screenDepth] != 22 && screenStack[screenDepth] != 21) {
            int rowHeight;
            if ((rowHeight = lineHeight * 3 / 2) * 3 <= 149 - menuTop - 16 && rowHeight < 3 * sprites[56].frameHeight(1, 0) / 4) {
                rowHeight = 3 * sprites[56].frameHeight(1, 0) / 4;
            }
            // For example, menuTop 40 leaves 93 pixels; with 15 pixel rows, 8 and 7 rows do not
            // fit but 5 rows (75 pixels) do.
            if (rowHeight << 3 <= 149 - menuTop - 16) {
                visibleRows = 8;
            } else if (rowHeight * 7 <= 149 - menuTop - 16) {
                visibleRows = 7;
            } else if (rowHeight * 5 <= 149 - menuTop - 16) {
                visibleRows = 5;
            } else if (rowHeight * 3 <= 149 - menuTop - 16) {
                visibleRows = 3;
            } else {
                visibleRows = 2;
            }
            // When the items do not all fit, one row is given up if the rows leave no room for
            // twice the sprite 56 measure plus one more row. In the example, 93 - 10 - 15 = 68
            // with a measure of 5, and 75 is at least 68, so the menu shows 4 rows.
            if (menuItem > visibleRows && visibleRows * rowHeight >= 149 - menuTop - 16 - 2 * sprites[56].frameHeight(7, 1) - rowHeight) {
                visibleRows--;
            }
            // A further row is removed if the rows take more than 149 - menuTop - 32 pixels.
            if (visibleRows * rowHeight > 149 - menuTop - 32) {
                visibleRows--;
            }
        } else {
            int rowHeight;
            if ((rowHeight = lineHeight << 1) * 3 <= 149 - menuTop - 16 && rowHeight < 3 * sprites[56].frameHeight(1, 0) / 4) {
                rowHeight = 3 * sprites[56].frameHeight(1, 0) / 4;
            }
            if (rowHeight << 3 <= 149 - menuTop - 16) {
                visibleRows = 8;
            } else if (rowHeight * 7 <= 149 - menuTop - 16) {
                visibleRows = 7;
            } else if (rowHeight * 5 <= 149 - menuTop - 16) {
                visibleRows = 5;
            } else if (rowHeight * 3 <= 149 - menuTop - 16) {
                visibleRows = 3;
            } else if (rowHeight << 1 <= 149 - menuTop - 16) {
                // Here no final else applies, so when not even two rows fit, visibleRows keeps
                // its earlier value.
                visibleRows = 2;
            }
            if (menuItem > visibleRows && visibleRows * rowHeight >= 149 - menuTop - 16 - 2 * sprites[56].frameHeight(7, 1)) {
                visibleRows--;
            }
        }
        // For menu type 4, visible rows count the items from index 1 up to the cursor. Items
        // flagged 0x400 or equal to 43 are skipped unless the menu id is 18, and the count is
        // capped at visibleRows. Other menu types leave cursorRow unchanged.
        if (gameState == 4) {
            int count = 0;
            for (int item = 1; item < currentLabels.length - 2; item++) {
                if ((currentLabels[item] & 0x400) == 0 && currentLabels[item] != 43) {
                    count++;
                } else if (screenStack[screenDepth] == 18) {
                    count++;
                }
                if (item == activeSlot) {
                    break;
                }
            }
            if (count > visibleRows) {
                cursorRow = visibleRows;
                return;
            }
            cursorRow = count;
            return;
        }
    }

    /*
     * Builds a level in two passes over one byte list of records, then lays the results out in fixed
     * tables and puts the camera and timers into their start state. loadLevel(false) only counts: it
     * tallies actors per group into effectYs, flags the sprite sets the level draws from in
     * sheetNeeded, and finds the checkpoint x in checkpointX. loadLevel(true) walks the same records
     * again, creating sprites indexed by record number in enemyList and counting the sizes of the slot
     * tables. finalizeObjectTable then sizes actors from the group totals, places every sprite through
     * registerObject and rewrites stored record numbers into table indices. resetLevel uses those
     * results to place the view; positions throughout are fixed point with 10 fractional bits, so 1024
     * is one whole unit.
     */


    /**
     * Puts the stage back to its start state after a level is built; it relies on mapHeightFixed,
     * mapWidthFixed, levelTypes and checkpointX already being set, and it ends by running one
     * updateWorld tick and entering state 7.
     */
    private static void resetLevel(long now) {
        type4Kills = 0;
        stage2Spawns = 0;
        bossTimer = 0L;
        bossPhase = 0;
        scriptTrigger = null;
        rightBound = mapWidthFixed;
        viewX = 0;
        if (stage == 2 || stage == 5 || stage == 11 || stage == 20)
            currentStep = health;
        type40Kills = 0;
        // Starts the view at the bottom of the map: with mapHeightFixed = 327680 and panelHeight = 160,
        // viewY = 327680 - 163840 = 163840, that is 160 units.
        viewY = mapHeightFixed - (panelHeight << 10);
        // levelTypes holds a per-level height in units of 8: a value of 5 gives 5 << 3 << 10 =
        // 40960, and the view is then lifted by 40 units, to 122880, but never below zero.
        int viewLift = (levelTypes[stage - 1] << 3) << 10;
        if (viewY > 0)
            viewY -= Math.min(viewY, viewLift);
        // player stays null until a building pass has created it, so a reset before any load skips
        // this.
        if (player != null)
            player.reset();
        hudDirty = 255;
        // Records the view height before any checkpoint adjustment below changes viewY.
        startViewY = viewY;
        // A positive checkpointX means the level starts from a checkpoint, so the view is moved to
        // the player instead of using moveCamera.
        if (checkpointX > 0) {
            // 12288 is 12 << 10, so the view's left edge starts 12 whole units left of the
            // player's x.
            int targetX = player.x - 12288;
            int targetY = viewY;
            int x = targetX;
            // The largest x that keeps a full panel of width inside the map, found from the map
            // width held in rightBound.
            int maxX = rightBound - (panelWidth << 10);
            int maxY = mapHeightFixed - (panelHeight << 10);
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
            moveCamera(viewX, viewY);
        }
        updateMapView();
        currentMusic = stage;
        levelMusic(1);
        scriptRunning = false;

        flashTimer = 40;

        if (stage == 5)
            shakeVelocity = 1024;

        // Only levels 15 and 22 start with the camera not following the player.
        if (stage == 15 || stage == 22)
            scriptActive = false;
        else
            scriptActive = true;
        // Runs one update at the given time before the state changes, so the first drawn frame
        // already has the reset positions.
        updateWorld(now);
        gameState = 7;

        fullRedraw = true;
        hudDirty = 255;

        restartScore = score;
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
        if (sprite.layer > 0)
            index = effectYs[sprite.layer - 1];

        int end = effectYs[sprite.layer];
        for (; index < end && actors[index] != null; index++)
            ;

        // This test stands apart from the else-if chain below, so a kind-99 sprite is also checked
        // by canBeTargeted after getting its itemSlots slot.
        if (sprite.type == 99)
            findFreeSlot(index, itemSlots);
        if (sprite.type == 26)
            findFreeSlot(index, effectSlots);
        else if (sprite.canBeTargeted()) {

            // On level 2, kind-11 sprites get no target slot, matching the targetSlotCount decrement
            // made for them while loading.
            if (stage != 2 || sprite.type != 11)
                ((EnemyUnit) sprite).targetIndex = findFreeSlot(index, targetSlots);
        }

        // The sprite is stored and told its position; the link-rewriting loops in
        // finalizeObjectTable read this index back.
        actors[index] = sprite;
        actors[index].slot = index;
    }

    /**
     * Turns the building pass's enemyList into the final tables: it allocates the slot tables
     * filled with -1, sizes actors from the group totals, splits sprites between actors and
     * triggers, and replaces every record-number link with the target's final index. It must run
     * after loadLevel(false) and then loadLevel(true), and it drops enemyList when done.
     */
    private static void finalizeObjectTable() {
        int i = 0;
        int l = 0;

        // A zero count leaves the matching slot table unallocated.
        if (itemSlotCount > 0) {
            itemSlots = new int[itemSlotCount];
            for (int n = 0; n < itemSlotCount; n++)
                itemSlots[n] = -1;
        }
        if (targetSlotCount > 0) {
            targetSlots = new int[targetSlotCount];
            for (int n = 0; n < targetSlotCount; n++)
                targetSlots[n] = -1;
        }
        if (effectSlotCount > 0) {
            effectSlots = new int[effectSlotCount];
            for (int n = 0; n < effectSlotCount; n++)

                effectSlots[n] = -1;
        }

        // effectYs[7] is the running total over all eight groups, so actors has exactly as many
        // entries as the counting pass found.
        actorCount = effectYs[7];
        actors = new Sprite[actorCount];
        if (triggerCount > 0)
            triggers = new Sprite[triggerCount];
        // kinds 110..119 go to the effect list, all others to the actor table
        for (int n = 0; n < enemySlotCount; n++) {
            Sprite sprite;
            // Null records also go to registerObject, which returns at once for them.
            if ((sprite = enemyList[n]) == null || sprite.type < 110 || sprite.type > 119) {
                registerObject(sprite);
                continue;
            }
            // i and l move together, so each effect's index equals its position in triggers.
            sprite.slot = l++;
            triggers[i++] = sprite;
        }

        // record numbers stored in params become actor table indices
        for (int n = 0; n < enemySlotCount; n++) {
            Sprite sprite;
            int link;
            // 255 in params[3] means no link; otherwise it is a record number, and only kinds 95
            // and 43 and sprites whose needsLink is true take part.
            if ((sprite = enemyList[n]) == null || sprite.type != 95 && sprite.type != 43 && !sprite.needsLink()
                    || (link = sprite.params[3]) == 255)
                continue;
            // This works only because the first loop has already given every linked sprite its
            // final index.
            sprite.params[3] = enemyList[link].slot;
        }


        // Effects keep their links in other params: kind 115 in params[4], and kind 110 in
        // params[5] and params[9] plus the entries of its scriptTables table. These are the fields
        // the trailing effect section of loadLevel fills.
        for (int n = 0; n < triggerCount; n++) {
            Sprite effect = triggers[n];
            int slot = 0;
            int link = 0;
            if (effect.type == 115) {
                if ((slot = effect.params[4]) != 255)
                    effect.params[4] = enemyList[slot].slot;
            } else if (effect.type == 110) {
                if ((link = effect.params[5]) != 255)
                    effect.params[5] = enemyList[link].slot;

                if ((link = effect.params[9]) != 255)
                    effect.params[9] = enemyList[link].slot;

                // params[3] of a kind-110 effect selects its row group in scriptTables.
                int data[][] = scriptTables[effect.params[3]];
                for (int k = 0; k < data.length; k++) {
                    int[] entry;
                    // Pair entries of kind 2 and up keep a record number in entry[2], which is
                    // rewritten here; kind 1 entries are left as read.
                    if ((entry = data[k])[0] > 1)
                        entry[2] = enemyList[entry[2]].slot;
                }
            }
        }
        // The record-number view is no longer needed once every link is an index.
        enemyList = null;
        enemySlotCount = 0;
    }


    /**
     * Parses the level's records with one shared walk. When buildPass is false it only counts
     * groups, flags sprite sets and finds the checkpoint; when true it builds sprites through
     * the entry helpers and addTrigger. Both passes must move pos by the same amount for every record
     * type, or every later record is misread.
     */
    private static void loadLevel(boolean buildPass) {
        setDataFile("levels", levelFileOffsets);
        // Levels take odd entries: stage 3 reads entry 1 + (2 << 1) = 5, because - binds
        // before << and << before +.
        headerBytes = readDataEntry(1 + (stage - 1 << 1));
        closeDataFile();
        // Only the counting pass clears the flags and checkpointX, so the building pass keeps the
        // checkpoint found by the count.
        if (!buildPass) {
            for (int n = 0; n < sheetNeeded.length; n++)
                sheetNeeded[n] = false;
            checkpointX = -1;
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
        if (buildPass) {
            itemSlotCount = 1;
            targetSlotCount = 25;
            triggerCount = 0;
        }
        for (int n = 0; n < 8; n++)
            if (!buildPass)
                effectYs[n] = 0;

        short recordCount = readUnsignedByte(headerBytes, pos);
        pos++;
        if (buildPass)
            enemyList = new Sprite[enemySlotCount = recordCount + 5];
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
                if (buildPass)
                    params = new int[5];
            } else {
                frameLayer = readUnsignedByte(headerBytes, pos);
                pos++;
                group = readUnsignedByte(headerBytes, pos);
                pos++;
                // Each non-effect record adds one actor slot to its group; many cases below
                // reserve extra slots in other groups.
                if (!buildPass)
                    effectYs[group]++;
            }
            switch (type) {
                case 99: // '\u0063'
                    if (buildPass) {
                        int[] actorParams = new int[7];
                        actorParams[1] = x << 10;
                        actorParams[2] = y << 10;
                        actorParams[5] = 8;
                        // Kind-99 sprites come from sprite set 0 and keep their start position in
                        // params[1] and params[2].
                        setSlot(record, new Sprite(99, sprites[0], frameLayer, x << 10, y << 10, group, 2048, actorParams));
                        itemSlotCount++;
                    } else {
                        // The counting pass reserves three slots around the player's group, since
                        // the type is always at least 4 here.
                        sheetNeeded[0] = true;
                        effectYs[playerGroup]++;
                        effectYs[playerGroup - 1]++;
                        if (type >= 4)
                            effectYs[playerGroup + 1]++;
                    }

                    break;

                case 2: // '\002'
                case 13: // '\r'
                case 20: // '\024'
                    if (buildPass)
                        params = new int[4];
                    else {
                        sheetNeeded[3] = true;
                        if (type == 20)
                            effectYs[group - 1]++;
                        else
                            effectYs[group + 1]++;
                    }
                    // Types 2, 13 and 20 read one two-byte value after the common header and draw
                    // from their own sprite sets.
                    pos = addSimpleEntry(record, buildPass, headerBytes, pos, type, frameLayer, x, y, group, params);

                    break;

                case 1: // '\001'
                    if (buildPass)
                        sprites[1].images.select(0);
                    if (!buildPass && stage == 1)
                        effectYs[2]++;
                    pos = addSimpleEntry(record, buildPass, headerBytes, pos, type, frameLayer, x, y, group, params);

                    break;

                case 15: // '\017'
                    pos = addSimpleEntry(record, buildPass, headerBytes, pos, type, frameLayer, x, y, group, params);
                    break;

                case 4: // '\004'
                    pos = addSimpleEntry(record, buildPass, headerBytes, pos, type, frameLayer, x, y, group, params);
                    break;

                case 6: // '\006'
                    if (buildPass)
                        params = new int[6];
                    else
                        effectYs[4]++;
                    // Type 6 always reserves a slot in group 4, besides its own group.
                    pos = addSimpleEntry(record, buildPass, headerBytes, pos, 6, frameLayer, x, y, group, params);
                    break;

                case 11: // '\013'
                    if (buildPass)
                        params = new int[5];
                    else
                        effectYs[group]++;
                    pos = addSimpleEntry(record, buildPass, headerBytes, pos, 11, frameLayer, x, y, group, params);
                    // On level 2 this takes back the slot-table count that addEnemyEntry just
                    // added, since registerObject gives kind 11 no target slot there.
                    if (stage == 2)
                        targetSlotCount--;
                    break;

                case 97: // 'a'
                    // Type 97 draws from sprite set 2 and reads one byte of flags.
                    pos = addObjectEntry(record, buildPass, headerBytes, pos, type, 2, frameLayer, x, y, group, params);
                    break;

                case 30: // '\036'
                    if (buildPass) {
                        params = new int[4];
                        // Type 30 carries four extra bytes: a value kept in params[3] and then the
                        // value addEnemyEntry reads.
                        params[3] = readLittleEndianShort(headerBytes, pos);
                    }
                    pos += 2;
                    pos = addEnemyEntry(record, buildPass, headerBytes, pos, type, type, frameLayer, x, y, group, params);
                    break;

                case 32: // ' '
                    if (buildPass) {
                        params = new int[8];
                        // Type 32 keeps its first extra value in params[4] and marks params[3]
                        // with 1.
                        params[4] = readLittleEndianShort(headerBytes, pos);

                        params[3] = 1;
                    }
                    pos += 2;
                    pos = addEnemyEntry(record, buildPass, headerBytes, pos, 32, 32, frameLayer, x, y, group, params);
                    break;

                case 33: // '!'
                    if (buildPass) {
                        params = new int[4];
                        if (frameLayer != 0)
                            params[3] = 1;
                    }

                    // Type 33 always passes 0 as its frame layer; a non-zero layer byte from the
                    // record only sets params[3].
                    pos = addEnemyEntry(record, buildPass, headerBytes, pos, type, type, 0, x, y, group, params);
                    break;

                case 36: // '$'
                    if (buildPass)
                        params = new int[3];
                    // Type 36 is always built with frame layer 1.
                    pos = addEnemyEntry(record, buildPass, headerBytes, pos, 36, 36, 1, x, y, group, params);
                    break;

                case 43: // '+'
                    if (buildPass) {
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
                    pos = addSimpleEntry(record, buildPass, headerBytes, pos, 43, 0, x, y, group, params);
                    break;

                case 16: // '\020'
                    if (!buildPass)
                        effectYs[2]++;

                    pos = addSimpleEntry(record, buildPass, headerBytes, pos, type, frameLayer, x, y, group, params);
                    break;

                case 42: // '*'
                    if (buildPass) {
                        params = new int[4];
                        if (frameLayer != 0)
                            params[3] = 1;
                        else
                            frameLayer = 1;
                    }

                    pos = addEnemyEntry(record, buildPass, headerBytes, pos, 42, 42, frameLayer, x, y, group, params);
                    break;
                case 38: // '&'
                    frameLayer = 0;
                    pos = addSimpleEntry(record, buildPass, headerBytes, pos, type, frameLayer, x, y, group, params);
                    break;

                case 37: // '%'
                    frameLayer = 0;
                    pos = addSimpleEntry(record, buildPass, headerBytes, pos, type, frameLayer, x, y, group, params);
                    break;

                case 17: // '\021'
                    if (buildPass) {
                        params = new int[5];
                        // Type 17 has one extra byte, kept in params[3]; addEnemyEntry reads
                        // nothing more for this type, so the record ends here.
                        params[3] = readUnsignedByte(headerBytes, pos);
                    } else
                        sheetNeeded[18] = true;
                    pos++;
                    pos = addSimpleEntry(record, buildPass, headerBytes, pos, 17, frameLayer, x, y, group, params);
                    break;

                case 24: // '\030'
                    pos = addSimpleEntry(record, buildPass, headerBytes, pos, type, frameLayer, x, y, group, params);
                    break;

                case 19: // '\023'
                    pos = addSimpleEntry(record, buildPass, headerBytes, pos, type, frameLayer, x, y, group, params);
                    break;

                case 95: // '_'
                    if (buildPass) {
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
                    pos = addEnemyEntry(record, buildPass, headerBytes, pos, 95, 19, frameLayer, x, y, group, params);
                    break;

                case 41: // ')'
                    pos = addSimpleEntry(record, buildPass, headerBytes, pos, type, frameLayer, x, y, group, params);
                    break;

                case 7: // '\007'
                    pos = addSimpleEntry(record, buildPass, headerBytes, pos, type, frameLayer, x, y, group, params);
                    break;

                case 5: // '\005'
                    if (!buildPass)
                        effectYs[6]++;

                    pos = addSimpleEntry(record, buildPass, headerBytes, pos, type, frameLayer, x, y, group, params);
                    break;

                // Types 91 and 90 both become kind 22 from sprite set 22 and differ only in
                // params[0].
                case 91: // '['
                    if (buildPass) {
                        params = new int[1];
                        params[0] = 2;
                    }
                    pos = addObjectEntry(record, buildPass, headerBytes, pos, 22, 22, frameLayer, x, y, group, params);
                    break;

                case 90: // 'Z'
                    if (buildPass) {
                        params = new int[1];
                        params[0] = 1;
                    }
                    pos = addObjectEntry(record, buildPass, headerBytes, pos, 22, 22, frameLayer, x, y, group, params);
                    break;

                case 14: // '\016'
                    pos = addObjectEntry(record, buildPass, headerBytes, pos, 14, 14, frameLayer, x, y, group, params);
                    break;

                case 22: // '\026'
                    if (buildPass)
                        params = new int[1];
                    pos = addObjectEntry(record, buildPass, headerBytes, pos, 22, 22, frameLayer, x, y, group, params);
                    break;
                case 26: // '\032'
                    if (buildPass) {
                        params = new int[1];
                        // Each kind-26 record needs a slot in effectSlots, so its size is counted
                        // here.
                        effectSlotCount++;
                    }
                    pos = addObjectEntry(record, buildPass, headerBytes, pos, 26, 26, frameLayer, x, y, group, params);
                    break;
                case 23: // '\027'
                    if (!buildPass)
                        effectYs[playerGroup + 1]++;

                    // Types 23, 34 and 92 are parsed by spawnFromData, which returns the new
                    // position itself.
                    pos = spawnFromData(record, 0, buildPass, headerBytes, pos, type, type, x, y, group);
                    break;
                case 34: // '"'
                    pos = spawnFromData(record, 2, buildPass, headerBytes, pos, type, type, x, y, group);

                    if (buildPass) {
                        // The first kind-34 sprite in enemyList, which at this point may still
                        // have null places, becomes exitTrigger.
                        for (int k = 0; k < enemySlotCount; k++)
                            if (enemyList[k] != null && enemyList[k].type == 34) {
                                exitTrigger = (EnemyUnit) enemyList[k];
                                break;
                            }

                    } else
                        effectYs[playerGroup + 1]++;


                    break;
                case 92: // '\\'
                    if (!buildPass) {
                        sheetNeeded[27] = true;

                        effectYs[playerGroup]++;
                        effectYs[playerGroup - 1]++;
                    }
                    pos = spawnFromData(record, 1, buildPass, headerBytes, pos, type, 0, x, y, group);

                    break;
                // Effect types carry no frame layer or group; their params array was created in
                // the header step, so each case only fills fields and calls addTrigger.
                case 111:
                case 119:
                    if (buildPass) {
                        params[2] = 2;
                        addTrigger(record, type, x, y, effectParam1, effectParam2, params);
                    }
                    break;
                case 118:
                    if (buildPass) {
                        // Types 118, 116 and 115 carry one two-byte value; the counting pass skips
                        // it with the same pos += 2.
                        params[3] = readLittleEndianShort(headerBytes, pos);
                        addTrigger(record, 118, x, y, effectParam1, effectParam2, params);
                    }
                    pos += 2;
                    break;
                case 116:
                    if (buildPass) {
                        params[3] = readLittleEndianShort(headerBytes, pos);
                        params[2] = 0;
                        addTrigger(record, type, x, y, effectParam1, effectParam2, params);
                    } else {
                        sheetNeeded[40] = true;
                        if (bonusAdded == 0)
                            effectYs[4] += 5;
                        bonusAdded = 1;
                    }
                    pos += 2;
                    break;
                case 115:
                    if (buildPass) {
                        params[4] = readLittleEndianShort(headerBytes, pos);
                        params[2] = 2;
                        addTrigger(record, type, x, y, effectParam1, effectParam2, params);
                    }
                    pos += 2;
                    break;
                case 114:
                    if (buildPass) {
                        // A type-114 effect keeps its own record number in params[4].
                        params[4] = record;
                        addTrigger(record, 114, x, y, effectParam1, effectParam2, params);
                    } else if (entryPoint == record)
                        checkpointX = x << 10;
                    break;
                case 113:
                    if (buildPass) {
                        params[2] = 2;
                        addTrigger(record, type, x, y, effectParam1, effectParam2, params);
                    } else {
                        sheetNeeded[6] = true;
                        if (bonusAdded == 0) {
                            effectYs[5] += 5;
                            effectYs[playerGroup - 1] += 5;
                            effectYs[4] += 5;
                        }
                        bonusAdded = 1;
                    }
                    break;
                case 117:
                    if (buildPass) {
                        addTrigger(record, type, x, y, effectParam1, effectParam2, params);
                    }
                    break;
                case 112:
                    if (!buildPass) {
                        // Type 112 has two one-byte values, read only while building.
                        pos += 2;
                    } else {
                        params[3] = readUnsignedByte(headerBytes, pos);
                        pos++;
                        params[4] = readUnsignedByte(headerBytes, pos);
                        pos++;
                        addTrigger(record, 112, x, y, effectParam1, effectParam2, params);
                    }
                    break;
                case 28: // '\034'
                    if (buildPass) {
                        params = new int[7];

                        params[3] = 0;
                        // 16384 is 16 << 10, 16 units in fixed point; the counting pass reserves
                        // nine slots in the record's group.
                        params[4] = 16384;
                    } else {
                        effectYs[group] += 9;
                    }
                    pos = addEnemyEntry(record, buildPass, headerBytes, pos, 28, 28, frameLayer, x, y, group, params);
                    break;
                case 94: // '^'
                    if (buildPass) {
                        params = new int[4];
                        params[3] = 2;
                        sprites[1].images.select(0);
                    } else {
                        effectYs[group]++;
                        effectYs[group - 1]++;
                        sheetNeeded[21] = true;
                    }
                    // Types 94, 93 and 98 all become kind 1 from sprite set 1, differing in
                    // params[3] and in which sound is selected.
                    pos = addEnemyEntry(record, buildPass, headerBytes, pos, 1, 1, frameLayer, x, y, group, params);
                    break;

                case 93: // ']'
                    if (buildPass) {
                        params = new int[4];
                        params[3] = 3;
                        sprites[1].images.select(0);
                    }
                    pos = addEnemyEntry(record, buildPass, headerBytes, pos, 1, 1, frameLayer, x, y, group, params);
                    break;
                case 98: // 'b'
                    if (buildPass) {
                        params = new int[4];
                        params[3] = 1;
                        sprites[1].images.select(1);
                    }




                    pos = addEnemyEntry(record, buildPass, headerBytes, pos, 1, 1, frameLayer, x, y, group, params);
                    break;

                case 0: // '\0'
                    // The player's group is kept so later records can reserve slots next to it;
                    // the cases that do this assume the player record came first.
                    playerGroup = group;
                    if (buildPass) {
                        int[] playerParams = new int[7];
                        playerParams[2] = y << 10;
                        int startX = x << 10;

                        // A checkpoint start puts the player at the checkpoint x instead of the
                        // record's x.
                        if (checkpointX > 0)
                            startX = checkpointX;
                        player = new AnimationTable(sprites[0], frameLayer, startX, y << 10, group,
                                readUnsignedByte(headerBytes, pos), playerParams);
                        setSlot(record, player);
                    } else {
                        sheetNeeded[0] = true;

                        // Sprite set 44 is flagged only when fogMode is 2.
                        sheetNeeded[44] = fogMode == 2;
                    }
                    pos++;
                    break;
                default:
                    pos = addObjectEntry(record, buildPass, headerBytes, pos, type, type, frameLayer, x, y, group, params);
                    break;
            }

            /**
             * Cleared so a later record never reuses an array meant for an earlier one.
             */
            params = null;
        }

        // The trailing effect section is read only while building; the counting pass stops after
        // the records.
        if (buildPass) {
            short effectCount = readUnsignedByte(headerBytes, pos);
            pos++;
            if (effectCount > 0) {
                scriptTables = new int[effectCount][][];
                for (int m = 0; m < effectCount; m++) {
                    int[] effectParams;
                    (effectParams = new int[10])[3] = m;

                    short effectType = readUnsignedByte(headerBytes, pos);
                    pos++;
                    int x = readLittleEndianShort(headerBytes, pos);
                    pos += 2;
                    int y = readLittleEndianShort(headerBytes, pos);
                    pos += 2;
                    short effectArg1 = readUnsignedByte(headerBytes, pos);
                    pos++;
                    short effectArg2 = readUnsignedByte(headerBytes, pos);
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


                    scriptTables[m] = new int[pairCount][6];
                    for (int k = 0; k < pairCount; k++) {
                        int[] entry;
                        (entry = scriptTables[m][k])[0] = readUnsignedByte(headerBytes, pos);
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
                    addTrigger(recordCount + m, effectType, x, y, effectArg1, effectArg2, effectParams);
                }
            }
        }
        if (!buildPass) {
            // turn per-group counts into running totals
            for (int n = 1; n < 8; n++) {
                // Group counts {2, 3, 0, 4, ...} become {2, 5, 5, 9, ...}, the end of each group's
                // range.
                effectYs[n] += effectYs[n - 1];
            }
        }
        headerBytes = null;
        int neededSets = 0;
        for (int n = 0; n < sheetNeeded.length; n++) {
            if (sheetNeeded[n])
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
     * Sprite from sprites[sheetId], otherwise it flags that sprite set. It returns the
     * position past the flag byte, or unchanged for type 14, which has none.
     */
    private static int addObjectEntry(int index, boolean buildPass, byte data[], int pos, int type, int sheetId,
                                      int frameLayer, int x, int y, int recordGroup, int[] params) {
        int startFlags = 2048;
        if (buildPass) {
            // The record's byte is ORed into the base value 2048.
            if (type != 14)
                startFlags = startFlags | readUnsignedByte(data, pos);

            setSlot(index, new Sprite(type, sprites[sheetId], frameLayer, x << 10, y << 10, recordGroup, startFlags,
                    params));
        } else {
            // Unlike addEnemyEntry, this flags the set without checking its number.
            sheetNeeded[sheetId] = true;
        }
        if (type == 14) {

            return pos;
        }
        return pos + 1;
    }

    /**
     * Builds an enemy from its own type's sprite set, with recordFrame passed through as the frame
     * layer and recordGroup as the group.
     */
    private static int addSimpleEntry(int index, boolean buildPass, byte data[], int pos, int type, int recordFrame,
                                      int x, int y, int recordGroup, int[] params) {
        return addEnemyEntry(index, buildPass, data, pos, type, type, recordFrame, x, y, recordGroup, params);
    }

    /**
     * Handles records whose trailing data is one two-byte value: when building it creates an
     * EnemyUnit from sprites[sheetId] and counts it toward targetSlotCount, otherwise it flags
     * that sprite set. Type 17 has no such value, and pos is returned unchanged for it.
     */
    private static int addEnemyEntry(int index, boolean buildPass, byte data[], int pos, int type, int sheetId,
                                     int frameLayer, int x, int y, int recordGroup, int[] params) {
        int activationTileX = 0;
        if (type != 17)
            activationTileX = readLittleEndianShort(data, pos);
        if (buildPass) {

            // Callers that need no special fields pass null and get four zeroed params.
            if (params == null)
                params = new int[4];
            // With a checkpoint, units left of it are never built; with checkpointX = -1 every unit
            // is. A skipped record leaves a null place in enemyList, which registerObject ignores.
            if (checkpointX <= x << 10) {
                setSlot(index, new EnemyUnit(type, sprites[sheetId], frameLayer, x << 10, y << 10, recordGroup, activationTileX,
                        params));
                targetSlotCount++;
            }
        } else if (sheetId < 61)
            sheetNeeded[sheetId] = true;

        if (type == 17)
            return pos;
        return pos + 2;
    }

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


    /**
     * Builds an entity from level data. With withParams, a 21-element params array is made:
     * element 3 is read from data at offset, and elements 7 to 20 are copied from columns 0 to 13
     * of row paramRow of spawnParams. Otherwise params stays null. The entity itself is created
     * from headerBytes two positions past offset, not from data.
     */
    private static int spawnFromData(int recordIndex, int paramRow, boolean withParams, byte[] data, int offset,
            int recordType, int sheetId, int posX, int posY, int recordGroup) {
        int[] params = null;
        if (withParams) {
            (params = new int[21])[3] = readLittleEndianShort(data, offset);
            for (int p = 7; p < 21; p++) {
                params[p] = spawnParams[paramRow][p - 7];
            }
        }
        return addEnemyEntry(recordIndex, withParams, headerBytes, offset + 2, recordType, sheetId, 0, posX, posY, recordGroup, params);
    }

    /**
     * Creates a trigger at a tile position scaled by 1024. first and second go into params[0] and
     * params[1] of the caller's array, which the trigger keeps. The trigger is stored through
     * setSlot into enemyList, and triggerCount is raised here.
     */
    private static void addTrigger(int slot, int type, int tileX, int tileY, int first, int second, int[] params) {
        params[0] = first;
        params[1] = second;
        setSlot(slot, new Sprite(type, null, -1, tileX << 10, tileY << 10, -1, 2048, params));
        triggerCount++;
    }

    private static void setSlot(int slot, Sprite entity) {
        if (entity != null) {
            enemyList[slot] = entity;
        }
    }

    /**
     * Detaches an entity from every lookup structure without destroying it. The table entry is
     * cleared by slot; then any index-list entry that pointed at that slot is overwritten with -1,
     * so getEnemy and getProjectile return null for it. The lists are not compacted. Setting slot
     * to -1 at the end makes a second call skip the table step.
     */
    static void unregister(Sprite entity) {
        if (entity == null) {
            return;
        }
        if (entity.slot >= 0) {
            // types 110..119 are triggers and live in their own table
            if (entity.type >= 110 && entity.type <= 119) {
                triggers[entity.slot] = null;
            } else {
                actors[entity.slot] = null;
            }
        }
        // Projectiles (type 99) and type 26 are found by scanning their lists for the slot, while
        // an enemy carries its own position in targetSlots.
        if (entity.type == 99) {
            for (int k = 0; k < itemSlotCount; k++) {
                if (entity.slot == itemSlots[k]) {
                    itemSlots[k] = -1;
                }
            }
        } else if (entity.type == 26) {
            for (int k = 0; k < effectSlotCount; k++) {
                if (entity.slot == effectSlots[k]) {
                    effectSlots[k] = -1;
                }
            }
        } else if (entity.canBeTargeted()) {
            targetSlots[((EnemyUnit) entity).targetIndex] = -1;
        }
        entity.slot = -1;
    }

    /**
     * Null is ignored, so unloadStage can release members such as exitTrigger that may not exist.
     */
    private static void release(Sprite entity) {
        if (entity != null) {
            entity.remove(false);
        }
    }

    /**
     * Tears down the current stage in order: shared state, index lists, player, main enemy,
     * triggers, entities and tile layers, each nulled so the memory can be reclaimed. With full
     * set, caches and media are freed as well; otherwise they stay loaded and only fullRedraw is
     * cleared. nextStage and nextEntryPoint are zeroed so updateWorld does not start a transition
     * from a stale value.
     */
    private static void unloadStage(boolean full) {
        stopAllSounds(true);
        targetSlots = null;
        itemSlots = null;
        effectSlots = null;
        targetSlotCount = 0;
        itemSlotCount = 0;
        effectSlotCount = 0;
        release(player);
        player = null;
        release(exitTrigger);
        exitTrigger = null;
        for (int k = 0; k < triggerCount; k++) {
            release(triggers[k]);
            triggers[k] = null;
        }
        triggers = null;
        triggerCount = 0;
        // A second call finds entities null; the trigger loop is skipped then because triggerCount
        // was already zeroed.
        if (actors != null) {
            for (int k = 0; k < actorCount; k++) {
                release(actors[k]);
                actors[k] = null;
            }
        }
        actors = null;
        actorCount = 0;
        if (scriptTables != null) {
            for (int layer = 0; layer < scriptTables.length; layer++) {
                for (int row = 0; row < scriptTables[layer].length; row++) {
                    scriptTables[layer][row] = null;
                }
                scriptTables[layer] = null;
            }
        }
        scriptTables = null;
        if (full) {
            unloadSprites();
            releaseMapResources();
        } else {
            fullRedraw = false;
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
        awardQueueTop = -1;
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
     * directly rather than through setRootScreen.
     */
    private static void continueGame() {
        if (lives <= 0) {
            newGame(stage);
        } else {
            startLevel(restartScore, lives);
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
        restartScore = 0;
        startLevel(0, hardMode ? 3 : 4);
    }

    /**
     * Restarts on the current stage and enters state 0 with its tick count cleared.
     */
    private static void restartGame() {
        newGame(stage);
        setRootScreen(0);
        stateTicks = 0;
    }

    /**
     * Enters state 6 and chooses levelTitle. A numbered title is used only for the first stage of
     * a world, and only when the last transition crossed into a new world (levelAhead); every
     * other start uses baseTiles.
     */
    private static void prepareStageIntro() {
        gameState = 6;
        stateTicks = 0;
        int world = findGroupIndex(stage);
        // the first stage of a newly reached world gets a numbered title
        if (stage == levelGroups[world][0] && levelAhead) {
            // The world number is 1-based: world index 2 gives "3".
            String number = "" + (world + 1);
            short[] title;
            // A cached text 68 is used as it is. Otherwise text 68 is built with argument slot 1
            // briefly replaced by the number, and the previous argument is put back so other texts
            // using slot 1 are unaffected. The built title is not stored in packStrings.
            if (packStrings[68] != null) {
                title = packStrings[68];
            } else {
                int textId = findCachedIndex(68);
                short[] savedArg = stringParts[1];
                stringParts[1] = encodeText(number);
                short[] built = expandStringRefs(textId);
                stringParts[1] = savedArg;
                title = built;
            }
            levelTitle = title;
            return;
        }
        levelTitle = baseTiles;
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
        int maxX = rightBound - (panelWidth << 10);
        int maxY = mapHeightFixed - (panelHeight << 10);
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
        viewX = 3 * viewX + targetX >> 2;
        viewY = 3 * viewY + targetY >> 2;
        viewX += shakeX;
        viewY += shakeY;
        // Each call reverses the shake and keeps three quarters of it, so 4096 becomes -3072, then
        // 2304, dying out within a few frames.
        shakeX = -(3 * shakeX) >> 2;
        shakeY = -(3 * shakeY) >> 2;
        // Clearing the low 10 bits keeps the camera on whole screen units.
        viewX &= ~0x3ff;
        viewY &= ~0x3ff;
    }

    /**
     * One world tick, with early returns that freeze the rest. While the player is dead, or while
     * a stage change waits for the message queue to empty, no scrolling, entity update or stage
     * script runs. The camera and the player's screen x are captured first, so scrolling is
     * computed from where the player stood at the start of the tick.
     */
    private static void updateWorld(long tick) {
        int oldCameraX = viewX;
        int oldCameraY = viewY;
        int playerScreenX = player.x - viewX;
        // The front message counts down 45 ticks. When its timer reaches 0, the queue shifts left
        // by one and the next message starts; after the last one the queue is marked empty.
        if (awardQueueTop >= 0) {
            if (messageTimer == -1) {
                messageTimer = 45;
            } else if (messageTimer == 0) {
                if (awardQueueTop == 0) {
                    messageTimer = -1;
                    awardQueueTop = -1;
                } else {
                    for (int k = 0; k < awardQueueTop; k++) {
                        awardQueue[k] = awardQueue[k + 1];
                    }
                    messageTimer = 45;
                    awardQueueTop--;
                }
            } else {
                messageTimer--;
            }
        }
        // A death is resolved only once every queued message has been shown. Without lives the run
        // ends: the score enters the table unless in practice mode, a new game starts on the same
        // stage, and state 9 follows. Otherwise continueGame restarts the level.
        if (player.removed) {
            if (awardQueueTop == -1) {
                if (lives <= 0) {
                    noGameOverRun = false;
                    if (!practiceMode) {
                        insertHighScore(score);
                    }
                    newGame(stage);
                    setRootScreen(9);
                    return;
                }
                continueGame();
            }
            return;
        }
        if (gameState == 7 && flashTimer > 0) {
            flashTimer--;
        }
        // params[2] of a trigger is its status: 0 waiting, 1 fired, 2 finished. Finished triggers
        // are skipped, and nothing is checked while the player is in state 12.
        for (int t = 0; t < triggerCount; t++) {
            Sprite trigger;
            int[] params;
            if ((params = (trigger = triggers[t]).params)[2] != 2 && player.state != 12) {
                // A waiting type 116 fires once the player's x reaches params[3]. Every other type
                // fires when it overlaps the player, except while the player is in state 4, or in
                // state 13 about to enter state 4.
                if (params[2] == 0) {
                    if (trigger.type == 116 ? player.x < params[3]
                            : player.state == 4 || player.state == 13 && player.pendingState == 4
                                    || !Sprite.intersects(player.getBounds(), trigger.getBounds())) {
                        continue;
                    }
                    params[2] = 1;
                    if (trigger.type == 110) {
                        startScript(trigger);
                    }
                }
                // A fired trigger runs its type's action on the tick it fires and on every later
                // tick until it sets its status to 2.
                switch (trigger.type) {
                    case 110:
                        // Type 110 keeps status 1, so this exit check repeats every tick.
                        if (trigger == scriptTrigger) {
                            runScriptStep();
                        }
                        break;
                    case 112:
                        // On stages 2, 5 and 11 this trigger also records a checkpoint. The first
                        // time, each stage's hint is queued with its id and the moment is stored
                        // in stateValues.
                        if (stage == 2 || stage == 5 || stage == 11) {
                            collectItem();
                        }
                        if (stage == 2 && !stage2Award) {
                            stage2Award = true;
                            stage2AwardLatched = true;
                            awardQueue[++awardQueueTop] = 11;
                            stateValues[3] = System.currentTimeMillis();
                        }
                        if (stage == 5 && !stage5Award) {
                            stage5Award = true;
                            stage5AwardLatched = true;
                            awardQueue[++awardQueueTop] = 13;
                            stateValues[4] = System.currentTimeMillis();
                        }
                        if (stage == 11 && !stage11Award) {
                            stage11Award = true;
                            stage11AwardLatched = true;
                            awardQueue[++awardQueueTop] = 17;
                            stateValues[6] = System.currentTimeMillis();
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
                            for (int k = 0; k < targetSlotCount; k++) {
                                Sprite other;
                                if ((other = getEnemy(k)) != null && other.type == 40) {
                                    alive++;
                                }
                            }
                            if (alive < 5) {
                                int[] spawnedParams = new int[4];
                                registerObject(new EnemyUnit(40, sprites[40], 1, trigger.x, trigger.y, 4, 0, spawnedParams));
                            }
                        }
                        if (trigger.x < viewX) {
                            params[2] = 2;
                        }
                        break;
                    case 117:
                        // Fires the first waiting type 110 trigger whose params[9] names this
                        // trigger's slot, then retires.
                        for (int k = 0; k < triggerCount; k++) {
                            if (triggers[k].type == 110 && triggers[k].params[2] == 0
                                    && triggers[k].params[9] == trigger.slot) {
                                startScript(triggers[k]);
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
                            rightBound = params[3] << 10;
                        } else {
                            rightBound = viewX + (panelWidth << 10);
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
            if (awardQueueTop == -1) {
                levelMusic(2);
                stateTicks = 0;
                if (!practiceMode && nextStage > highestStage) {
                    highestStage = nextStage;
                }
                // levelAhead records whether this move enters a later world, which decides in
                // prepareStageIntro whether a numbered title is shown.
                boolean newWorld = findGroupIndex(stage) < findGroupIndex(nextStage);
                if (newWorld) {
                    levelAhead = true;
                } else {
                    levelAhead = false;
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
                    bossDefeated = !practiceMode;
                    setRootScreen(0);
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
            viewY += shakeVelocity;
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
            if (playerScreenX > 12288 && !scriptRunning) {
                scroll = autoScrollSpeed;
            } else {
                scroll = 0;
            }
        } else {
            // Otherwise the camera follows the player, aiming to keep it 16384 units left of
            // screen centre. With panelWidth 176 the mark is 88*1024-16384 = 73728, so a player
            // at screen x 80000 gives scroll 6272.
            scroll = playerScreenX - ((panelWidth >> 1 << 10) - 16384);
        }
        // Only a positive scroll is applied, so the camera is not moved back left here, and
        // moveCamera's easing covers a quarter of it per tick.
        if (scroll > 0) {
            moveCamera(oldCameraX + scroll, oldCameraY);
            updateMapView();
        }
        player.update();
        // Dead entities are removed on the pass after they were marked, which is also how shots
        // that hit something are disposed of.
        for (int n = 0; n < actorCount; n++) {
            Sprite entity;
            if ((entity = actors[n]) != null && entity != player) {
                if (entity.removed) {
                    entity.remove(true);
                } else {
                    // Type 99 shots move here: params[4] is vertical speed, params[2] the ground y
                    // and params[3] horizontal speed. They get a normal update only if they did
                    // not expire.
                    if (entity.type == 99) {
                        Sprite shot = entity;
                        boolean expired = false;
                        shot.y += shot.params[4];
                        if (shot.params[4] > 0 && shot.y > shot.params[2]) {
                            shot.y = shot.params[2];
                            shot.params[4] = 0;
                            // variant - 17 + 1 == 3 means variant 19; such a shot with params[5]
                            // at 0 or less expires on landing.
                            if (shot.frame - 17 + 1 == 3 && shot.params[5] <= 0) {
                                expired = true;
                            }
                        }
                        // With params[6] set, a shot on the layer above the player's is moved to
                        // the layer below it once it passes params[0]. Otherwise it expires when
                        // it falls below the bottom of the screen.
                        if (shot.params[6] > 0) {
                            if (shot.y > shot.params[0] && shot.layer == player.layer + 1) {
                                shot.setLayer(player.layer - 1);
                            } else if (shot.y > viewY + (panelHeight << 10)) {
                                expired = true;
                            }
                        }
                        shot.moveTo(shot.x + shot.params[3], shot.y);
                        // In zone type 2, a shot below fogLimitY gets flag bits 0x300 set.
                        if (fogMode == 2 && shot.y > fogLimitY) {
                            shot.flags |= 0x300;
                        }
                        // Only horizontally moving shots can hit enemies.
                        if (shot.params[3] != 0) {
                            shot.dirty = true;
                            // widen the hit box backwards over the distance travelled this frame
                            int[] bounds = shot.getBounds();
                            if (shot.params[3] > 0) {
                                bounds[0] -= shot.params[3];
                            } else {
                                bounds[2] -= shot.params[3];
                            }
                            EnemyUnit target = null;
                            // Among overlapping, targetable enemies not in state 0 or 2, the one
                            // horizontally closest to the player (not to the shot) is hit, looking
                            // only within one screen width.
                            int nearest = panelWidth << 10;
                            for (int k = 0; k < targetSlotCount; k++) {
                                EnemyUnit enemy;
                                int distance;
                                if ((enemy = getEnemy(k)) != null && enemy.collidable
                                        && Sprite.intersects(enemy.getBounds(), bounds) && enemy.state != 0
                                        && enemy.state != 2 && (distance = Math.abs(player.x - enemy.x)) < nearest) {
                                    target = enemy;
                                    nearest = distance;
                                }
                            }
                            if (target != null) {
                                // Damage is variant - 72, for example 4 for variant 76. The shot
                                // is marked dead and removed by the dead check on the next tick
                                // unless it expires here.
                                target.takeDamage(4 + shot.frame - 76);
                                shot.removed = true;
                            }
                            if (!shot.active) {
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
                // returns to startViewY, the sway restarts at 1024, and phase 2 begins.
                switch (bossPhase) {
                    case 0:
                        stateTimer = 30L;
                        bossPhase = 1;
                        scriptActive = true;
                        break;
                    case 1:
                        {
                            scriptActive = true;
                            int roll;
                            if ((stateTimer -= 1L) <= 0L && (roll = 0 + (random.nextInt() & 0x7fffffff) % 11) <= 1) {
                                boolean started;
                                if (!(started = triggerEvent(roll == 0 ? 0 : 1))) {
                                    started = triggerEvent(roll == 0 ? 1 : 0);
                                }
                                if (!started) {
                                    viewY = startViewY;
                                    shakeVelocity = 1024;
                                    bossPhase = 2;
                                    break;
                                }
                                stateTimer = 30L;
                            }
                            break;
                        }
                    // Phases 2 to 7 do not set scriptActive again, so each runs only on a tick
                    // where it was set anew. They chain events 2 to 5, each waiting for the
                    // previous ones to finish, and then finish the stage.
                    case 2:
                        if (isEventDone(0) && isEventDone(1)) {
                            triggerEvent(2);
                            bossPhase = 3;
                        }
                        break;
                    case 3:
                        if (isEventDone(2)) {
                            triggerEvent(3);
                            bossPhase = 4;
                        }
                        break;
                    case 4:
                        {
                            // Event 3 is started twice in the same tick.
                            triggerEvent(3);
                            triggerEvent(3);
                            bossPhase = 5;
                            break;
                        }
                    case 5:
                        if (isEventDone(3)) {
                            triggerEvent(4);
                            stateTimer = 0L;
                            bossPhase = 6;
                        }
                        break;
                    case 6:
                        if (isEventDone(4)) {
                            triggerEvent(5);
                            stateTimer = 0L;
                            bossPhase = 7;
                        }
                        break;
                    case 7:
                        enableFirstTrigger();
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
                if (stage2Spawns >= 22) {
                    Sprite gate = null;
                    for (int k = 0; k < actorCount; k++) {
                        if (actors[k] != null && actors[k].type == 11) {
                            gate = actors[k];
                            break;
                        }
                    }
                    if (gate.state == 8) {
                        if (bossTimer >= 75L) {
                            gate.setState(2);
                            bossTimer = 0L;
                        } else {
                            bossTimer += 1L;
                        }
                    } else {
                        enableFirstTrigger();
                    }
                } else if (bossTimer >= 30L) {
                    bossTimer = 0L;
                    int alive = 0;
                    for (int k = 0; k < targetSlotCount; k++) {
                        Sprite other;
                        if ((other = getEnemy(k)) != null && other.type == 6) {
                            alive++;
                        }
                    }
                    if (alive < 5) {
                        stage2Spawns++;
                        // pick (0 to 3) selects the (pick+1)-th type 113 trigger, and found is
                        // reused to hold that trigger's index; with pick 2 the third such trigger
                        // is chosen. Picks 0 and 1 spawn on layer 5, picks 2 and 3 one layer below
                        // the player.
                        int pick = 0 + (random.nextInt() & 0x7fffffff) % 4;
                        int found = 0;
                        int layer = pick > 1 ? player.layer - 1 : 5;
                        for (int k = 0; k < triggerCount; k++) {
                            if (triggers[k].type == 113 && ++found > pick) {
                                found = k;
                                break;
                            }
                        }
                        // The spawn y is lowered by the height of the last frame of animation 0,
                        // scaled to world units.
                        short frame = sprites[6].frameIds[sprites[6].animStart[0] + (sprites[6].animLength[0] - 1)];
                        int spawnY = triggers[found].y + (sprites[6].imageHeight[frame] << 10);
                        int[] spawnedParams = new int[6];
                        // params[3] is 0 or 1 at random. Flag bit 1 is set when the trigger's x,
                        // in screen units, is less than half the screen width.
                        spawnedParams[3] = 0 + (random.nextInt() & 0x7fffffff) % 2;
                        EnemyUnit spawned;
                        registerObject(spawned = new EnemyUnit(6, sprites[6], 1, triggers[found].x, spawnY, layer, 0, spawnedParams));
                        spawned.setState(0);
                        if (triggers[found].x >> 10 < panelWidth / 2) {
                            spawned.flags |= 1;
                        }
                    }
                } else {
                    bossTimer += 1L;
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
                            EnemyUnit boss;
                            if ((boss = findBossUnit()) == null) {
                                bossPhase = -1;
                                break;
                            }
                            for (int part = 0; part < 6; part++) {
                                spawnBossPart(boss, part);
                            }
                            boss.params[5] = 63;
                            boss.params[6] = 6;
                            bossPhase = 1;
                            break;
                        }
                    case 1:
                        {
                            EnemyUnit boss = findBossUnit();
                            boss.setState(61);
                            bossPhase = 2;
                            stateTimer = 22L;
                            scriptActive = true;
                            break;
                        }
                    case 2:
                        scriptActive = true;
                        if ((stateTimer -= 1L) == 0L) {
                            stateTimer = 67L;
                            bossPhase = 3;
                            EnemyUnit boss = findBossUnit();
                            boss.setState(62);
                        }
                        break;
                    case 3:
                        {
                            EnemyUnit boss;
                            if ((boss = findBossUnit()) != null) {
                                if (boss.hitPoints <= 0) {
                                    bossPhase = 4;
                                    break;
                                }
                                scriptActive = true;
                                if ((stateTimer -= 1L) == 0L) {
                                    stateTimer = 67L;
                                    // Type 89 enemies whose params[3] is -1 count as free minions.
                                    int minions = 0;
                                    for (int k = 0; k < targetSlotCount; k++) {
                                        Sprite other;
                                        if ((other = getEnemy(k)) != null && other.type == 89 && other.params[3] == -1) {
                                            minions++;
                                        }
                                    }
                                    EnemyUnit owner;
                                    int partMask;
                                    // params[5] holds one bit per attached part; 63 means all six are present
                                    if ((partMask = (owner = findBossUnit()).params[5]) != 63
                                            && 0 + (random.nextInt() & 0x7fffffff) % 11 < 4) {
                                        // With a part missing, 4 chances in 11 restore the lowest
                                        // missing one: mask 59 (bit 2 clear) respawns part 2 and
                                        // becomes 63, and that ends the cycle. Otherwise a free
                                        // minion is added when fewer than 3 exist.
                                        for (int part = 0; part < 6; part++) {
                                            if ((partMask & 1 << part) == 0) {
                                                spawnBossPart(owner, part);
                                                owner.params[5] |= 1 << part;
                                                break;
                                            }
                                        }
                                        break;
                                    }
                                    if (minions < 3) {
                                        spawnBossPart(owner, -1);
                                    }
                                }
                            }
                            break;
                        }
                    case 4:
                        scriptActive = true;
                        enableFirstTrigger();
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
                for (int k = 0; k < targetSlotCount; k++) {
                    Sprite other;
                    if ((other = getEnemy(k)) != null && other.type == 36) {
                        switchOn = other.state == 2 ? 1 : 0;
                        break;
                    }
                }
                for (int k = 0; k < targetSlotCount; k++) {
                    EnemyUnit enemy;
                    if ((enemy = getEnemy(k)) != null) {
                        if (switchOn != 0) {
                            if (enemy.state != 13 && (enemy.type == 38 || enemy.type == 37)) {
                                enemy.setState(2);
                            }
                        } else if (enemy.type == 38 && enemy.state == 13
                                && 1 + (random.nextInt() & 0x7fffffff) % 10 <= 6) {
                            enemy.setState(14);
                            enemy.timer = 0;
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
                    if (triggers[k].type == 112) {
                        triggers[k].params[2] = 1;
                        break;
                    }
                }
            }
        } else if (stage == 12) {
            // Stage 12 calls triggerEvent(2) every tick, without the scriptActive gate.
            triggerEvent(2);
        }
        // In screen mode 11, bossTimer counts 121 ticks before switching to mode 27 with sound 1;
        // this counter is shared with the stage 2 script.
        if (currentMusic == 11) {
            if (bossTimer >= 120L) {
                currentMusic = 27;
                levelMusic(1);
                return;
            }
            bossTimer += 1L;
        }
    }

    /**
     * Returns the enemy at position index in the enemy list, or null when it was unregistered
     * (slot -1); index must be within the list.
     */
    public static EnemyUnit getEnemy(int index) {
        int slot;
        if ((slot = targetSlots[index]) >= 0) {
            return (EnemyUnit) actors[slot];
        }
        return null;
    }

    /**
     * Same lookup for the projectile list: a removed projectile leaves -1 and yields null.
     */
    public static Sprite getProjectile(int index) {
        int slot;
        if ((slot = itemSlots[index]) >= 0) {
            return actors[slot];
        }
        return null;
    }

    /*
     * A static game world on a MIDP Canvas that keeps the actor tables, a scrolling tile buffer for
     * the map, and the status bars drawn around the play panel. View coordinates are fixed point with
     * 10 fractional bits, so `>> 10` gives pixels. updateMapView must run before paintMap: it moves or
     * rebuilds the wrapped tile buffer and then sets tileBufferReady. paintMap draws nothing until tileBufferReady is
     * set. releaseMapResources clears tileBufferReady, so the next updateMapView rebuilds the whole buffer.
     * paintMap then copies the buffer into the panel, draws the actors, and redraws the parts of the
     * bars selected by hudDirty.
     */


    /**
     * Turns a slot number into an actor through effectSlots. For example, effectSlots[2] = 5 returns
     * actors[5], and effectSlots[2] = -1 returns null. The index must be within both arrays.
     */
    public static Sprite getSlotEntity(int index) { return (index = effectSlots[index]) >= 0 ? actors[index] : null; }

    /**
     * Only negative indexes give null. Any index at or past actors.length still throws.
     */
    public static Sprite getEntity(int index) { return index >= 0 ? actors[index] : null; }

    /**
     * Scans the first targetSlotCount special actors in order and returns the first whose type is 28,
     * or null if none has it.
     */
    private static EnemyUnit findBossUnit() {
        EnemyUnit r;
        for(int i = 0; i < targetSlotCount; i++) if( (r = getEnemy( i )) != null && r.type == 28 ) return r;
        return null;
    }
    /**
     * Creates a kind-89 unit with sprites[28], links it to owner through child, and stores partIndex
     * in params[3]. A non-negative partIndex puts the unit on the owner in state 65 with delay partIndex
     * + 4. A negative one puts it at the top of the view in state 67 with a random delay.
     */
    private static void spawnBossPart(EnemyUnit owner, int partIndex) {
        int[] params = new int[4];
        params[3] = partIndex;
        EnemyUnit u = new EnemyUnit(89, sprites[28], 0, 0, 0, owner.layer, 0, params);
        u.child = owner; int delay;
        if(partIndex >= 0) {
            delay = partIndex + 4;
            u.moveTo(owner.x, owner.y);
            u.setState(65);
        } else {
            // Masking with Integer.MAX_VALUE clears the sign bit, so the remainder is in 0..5 and
            // the delay is in 4..9.
            delay = 4 + (random.nextInt() & Integer.MAX_VALUE) % 6;
            // spawn just outside the left or right edge of the view
            u.moveTo((random.nextInt() & Integer.MAX_VALUE) % 2 == 0 ? viewX - 8192 + 16384 : viewX - 8192 + (panelWidth + 16 << 10) - 16384, 0);
            u.setState(67);
        }
        u.hitPoints = 3;
        u.setDelay(delay);
        // Registration comes last, after position, state, hit points and delay are set.
        registerObject(u);
    }
    /**
     * Wakes only the first waiting type-17 unit whose params[3] matches, which must be in state 50
     * and ready. Type 5 goes to state 54 and every other type to state 51. Clearing 768 clears
     * flag bits 8 and 9. Returns false when nothing matched.
     */
    private static boolean triggerEvent(int eventId) {
        EnemyUnit e;
        for(int i = 0; i < targetSlotCount; i++) if( (e = getEnemy(i)) != null && e.type == 17 && e.params[3] == eventId && e.state == 50 && e.active ) {
            e.collidable = true;
            if(eventId == 5) e.setState(54); else e.setState(51);
            e.flags &= ~768;
            return true;
        }
        return false;
    }
    /**
     * Checks params[3] of every special actor of any type. The slot counts as free only when each
     * actor using it is in state 53 or 55.
     */
    private static boolean isEventDone(int eventId) {
        Sprite e;
        for(int i = 0; i < targetSlotCount; i++) if( (e = getEnemy(i)) != null && e.params[3] == eventId && e.state != 55 && e.state != 53 ) return false;
        return true;
    }
    /**
     * Returns early when any special actor is collidable, has type 6, or exists while stage
     * is 11. With no special actors at all, stage is never checked. Otherwise it sets
     * params[2] to 1 on the first type-112 effect only.
     */
    public static void enableFirstTrigger() {
        EnemyUnit e;
        for(int i = 0; i < targetSlotCount; i++) if( (e = getEnemy(i)) != null ) {
            if(e.collidable) return;
            if(stage == 11) return;
            if(e.type == 6) return;
        }
        for(int i = 0; i < triggerCount; i++) if(triggers[i].type == 112) { triggers[i].params[2] = 1; return; }
    }

    /**
     * Returns the first group that lists value. A value found nowhere also gives 0, the same as a
     * match in group 0.
     */
    private static int findGroupIndex(int value) {
        for(int group = 0; group < levelGroups.length; group++) for(int j = 0; j < levelGroups[group].length; j++) if(value == levelGroups[group][j]) return group;
        return 0;
    }
    /**
     * Kinds 17..22 map to 1..6, 74 to 2, 75 to 6, and other kinds of 23 or more to 0. Kinds below
     * 17 give zero or negative results, for example 10 gives -6.
     */
    static int mapKindToGroup(int kind) { return kind < 23 ? (kind - 17) + 1 : kind == 74 ? 2 : kind == 75 ? 6 : 0; }
    private static void paintMap(Graphics graphics) {
        if( !tileBufferReady ) return;
        if(player == null) return;
        // Clears the whole 128x149 screen once after fullRedraw is raised.
        if(fullRedraw) {
            fullRedraw = false;
            graphics.setClip(0, 0, 128, 149);
            graphics.setColor(2236928);
            graphics.fillRect(0, 0, 128, 149);
        }
        graphics.setClip(panelLeft, baseY, panelWidth, panelHeight);
        // The camera here is in screen pixels, offset by the panel origin, unlike in
        // updateMapView.
        cameraX = panelLeft + (viewX >> 10);
        cameraY = baseY + (viewY >> 10);
        graphics.setClip(panelLeft, baseY, panelWidth, panelHeight);
        int patternX = patternOffsetX << 3;
        int patternY = patternOffsetY << 3;
        // position of the wrapped tile buffer relative to the view
        int bufferX = ((patternOffsetX - clipX) << 3) + cameraX - panelLeft;
        int bufferY = ((patternOffsetY - clipY) << 3) + cameraY - baseY;
        // Wraps the buffer offset back into range. For example, with bufferWidth 144 an offset of
        // 150 becomes 6.
        if(bufferX > bufferWidth) bufferX -= bufferWidth;
        if(bufferY > mapPixelH) bufferY -= mapPixelH;
        // noSeamX picks one copy of the whole panel. Otherwise the panel is split at the buffer
        // seam seamX = bufferWidth - bufferX, and the left seamX pixels and the rest are copied from the two
        // ends of the buffer.
        int noSeamX = bufferX < patternX || bufferX <= bufferWidth - panelWidth ? 1 : 0;
        int noSeamY = bufferY >= patternY && bufferY > mapPixelH - panelHeight ? 0 : 1;
        if(noSeamX != 0) drawClippedImage(panelLeft, baseY, panelWidth, panelHeight, panelLeft - bufferX, baseY - bufferY, graphics);
        else {
            int seamX = bufferWidth - bufferX;
            drawClippedImage(panelLeft, baseY, seamX, panelHeight, panelLeft - bufferX, baseY - bufferY, graphics);
            drawClippedImage(panelLeft + seamX, baseY, panelWidth - seamX, panelHeight, panelLeft + seamX, baseY - bufferY, graphics);
        }
        // Only stage 5 scrolls vertically. It copies again with the vertical seam seamY =
        // mapPixelH - bufferY as well, using up to four pieces when both seams fall inside the panel.
        if(stage == 5) {
            if(noSeamX != 0) {
                if(noSeamY != 0) drawClippedImage(panelLeft, baseY, panelWidth, panelHeight, panelLeft - bufferX, baseY - bufferY, graphics);
                else {
                    int seamY = mapPixelH - bufferY;
                    drawClippedImage(panelLeft, baseY, panelWidth, seamY, panelLeft - bufferX, baseY - bufferY, graphics);
                    drawClippedImage(panelLeft, baseY + seamY, panelWidth, panelHeight - seamY, panelLeft - bufferX, baseY + seamY, graphics);
                }
            } else if(noSeamY != 0) {
                int seamX = bufferWidth - bufferX;
                drawClippedImage(panelLeft, baseY, seamX, panelHeight, panelLeft - bufferX, baseY - bufferY, graphics);
                drawClippedImage(panelLeft + seamX, baseY, panelWidth - seamX, panelHeight, panelLeft + seamX, baseY - bufferY, graphics);
            } else {
                int seamX = bufferWidth - bufferX;
                int seamY = mapPixelH - bufferY;
                drawClippedImage(panelLeft, baseY, seamX, seamY, panelLeft - bufferX, baseY - bufferY, graphics);
                drawClippedImage(panelLeft + seamX, baseY, panelWidth - seamX, seamY, panelLeft + seamX, baseY - bufferY, graphics);
                drawClippedImage(panelLeft, baseY + seamY, seamX, panelHeight - seamY, panelLeft - bufferX, baseY + seamY, graphics);
                drawClippedImage(panelLeft + seamX, baseY + seamY, panelWidth - seamX, panelHeight - seamY, panelLeft + seamX, baseY + seamY, graphics);
            }
        }
        graphics.setClip(0, 0, panelWidth, panelHeight);
        // Fills the margins on both sides of a narrower panel with panelImage for stages 2
        // and 5. Anchor 20 is TOP|LEFT.
        if(panelLeft > 0 && ((stage == 2) || stage == 5)) {
            graphics.setClip(0, baseY, panelLeft, panelHeight);
            graphics.drawImage(panelImage, 0, baseY, 20);
            graphics.setClip(panelLeft + panelWidth, baseY, 128 - (panelLeft + panelWidth), panelHeight);
            graphics.drawImage(panelImage, panelLeft + panelWidth, baseY, 20);
            graphics.setClip(panelLeft, baseY, panelWidth, panelHeight);
        }
        graphics.setClip(panelLeft, baseY, panelWidth, panelHeight);
        // Actors paint in index order, so later entries appear on top.
        for(int n = 0; n < actorCount; n++) if(actors[n] != null) actors[n].draw(graphics);
        if(flashTimer > 0) {
            // The flash countdown runs only in gameState 7, so in any other state the flash
            // message stays on screen.
            if(gameState == 7) flashTimer--;
            letterSpacing = -1;
            glyphStrip.select(2);
            drawWrappedShape(graphics, 67, 128 - panelWidth / 2 >> 1, baseY + (panelHeight - (fontHeight + 2) >> 1), panelWidth / 2, fontHeight + 2, 0, 3);
        }
        // bits of hudDirty select which HUD parts to redraw, 255 redraws all
        if(hudDirty != 0) {
            Graphics g = graphics;
            int leftEdgeW = sprites[45].frameWidth(3, 0);
            int rightEdgeW = sprites[45].frameWidth(3, 2);
            // Bit 1 is the score number, bit 2 the row of lives - 1 icons at top right, bit 4
            // the health icons, and bit 8 the item at bottom right. Below 255, each bit first
            // clears its own area with paintBarTiles.
            if(hudDirty == 255) {
                paintBarTiles(g, 0, baseY - topBarHeight, 128, topBarHeight, true, true, true);
                paintBarTiles(g, 0, baseY + panelHeight, 128, bottomBarHeight, true, true, true);
            }
            int scoreLabelW;
            if(usableLanguages.length <= 1) scoreLabelW = sprites[languageSpriteIds[0]].frameWidth(0, 0);
            else scoreLabelW = sprites[languageSpriteIds[languageIndex]].frameWidth(0, 0);
            g.setClip(0, baseY - topBarHeight, 128, topBarHeight);
            if((hudDirty & 1) != 0 && hudDirty != 255) {
                int scoreX = leftEdgeW + scoreLabelW + 5;
                letterSpacing = -1;
                glyphStrip.select(2);
                short[] scoreText = encodeText(new StringBuffer().append("").append(score).toString());
                int scoreW = measureShape(scoreText);
                // maxScoreWidth only grows, so the cleared area covers the widest number ever
                // shown. Without that, "100" followed by "99" would leave a stray digit.
                if(maxScoreWidth < scoreW) maxScoreWidth = scoreW;
                paintBarTiles(g, scoreX, baseY - topBarHeight, maxScoreWidth, topBarHeight, false, false, true);
            }
            if(hudDirty == 255 || (hudDirty & 1) != 0) {
                letterSpacing = -1;
                glyphStrip.select(2);
                drawNumber(g, score, leftEdgeW + scoreLabelW + 5, baseY - (topBarHeight >> 1), 6);
            }
            if(hudDirty == 255) {
                if(usableLanguages.length <= 1) sprites[languageSpriteIds[0]].drawFrame(g, 0, 0, leftEdgeW + (scoreLabelW >> 1), baseY - (topBarHeight >> 1), 0);
                else sprites[languageSpriteIds[languageIndex]].drawFrame(g, 0, 0, leftEdgeW + (scoreLabelW >> 1), baseY - (topBarHeight >> 1), 0);
            }
            int iconW = sprites[45].frameWidth(0, 0);
            int rightW = sprites[45].frameWidth(3, 2);
            g.setClip(0, baseY - topBarHeight, 128, topBarHeight);
            if((hudDirty & 2) != 0 && hudDirty != 255) paintBarTiles(g, 64, baseY - topBarHeight, 64 - rightEdgeW, topBarHeight, false, false, true);
            if((hudDirty == 255 || (hudDirty & 2) != 0) && (gameState != 4 || screenStack[0] != 9)) {
                // Icons go right to left from 128 - rightW - rightEdgeW, iconW + 1 pixels apart. For example,
                // lives 3 draws two icons, and lives 1 draws none.
                for(int lifeIcon = 1; lifeIcon < lives; lifeIcon++) sprites[45].drawFrame(g, 0, 0, 128 - (lifeIcon - 1) * (iconW + 1) - rightW - rightEdgeW, baseY - (topBarHeight >> 1), 0);
            }
            int healthLabelW;
            if(usableLanguages.length <= 1) healthLabelW = sprites[languageSpriteIds[0]].frameWidth(1, 0);
            else healthLabelW = sprites[languageSpriteIds[languageIndex]].frameWidth(1, 0);
            g.setClip(0, baseY + panelHeight, 128, bottomBarHeight);
            if((hudDirty & 4) != 0 && hudDirty != 255) paintBarTiles(g, leftEdgeW + healthLabelW, baseY + panelHeight, iconW * 5, bottomBarHeight, false, false, true);
            if(hudDirty == 255 || (hudDirty & 4) != 0) {
                if(usableLanguages.length <= 1) sprites[languageSpriteIds[0]].drawFrame(g, 1, 0, leftEdgeW + (healthLabelW >> 1), baseY + panelHeight + (topBarHeight >> 1), 0);
                else sprites[languageSpriteIds[languageIndex]].drawFrame(g, 1, 0, leftEdgeW + (healthLabelW >> 1), baseY + panelHeight + (topBarHeight >> 1), 0);
            }
            if(hudDirty == 255 || (hudDirty & 4) != 0) {
                // iconW now holds the width of frame (2, 0), and the healthEnd layout below uses this width.
                iconW = sprites[45].frameWidth(2, 0);
                if(gameState != 4 || screenStack[0] != 9) for(int healthPip = 0; healthPip < health; healthPip++) sprites[45].drawFrame(g, 2, 0, leftEdgeW + healthLabelW + 5 + (iconW >> 1) + healthPip * iconW, baseY + panelHeight + (topBarHeight >> 1), 0);
            }
            g.setClip(0, baseY + panelHeight, 128, bottomBarHeight);
            int healthEnd = 0;
            if(hudDirty == 255) healthEnd = leftEdgeW + healthLabelW + 5 + iconW * 5;
            int itemLabelW;
            if(usableLanguages.length <= 1) itemLabelW = sprites[languageSpriteIds[0]].frameWidth(2, 0);
            else itemLabelW = sprites[languageSpriteIds[languageIndex]].frameWidth(2, 0);
            if((hudDirty & 8) != 0 && hudDirty != 255) paintBarTiles(g, itemLabelW + 64, baseY + panelHeight, 64 - itemLabelW, bottomBarHeight, false, true, true);
            if(hudDirty == 255 || (hudDirty & 4) != 0 || (hudDirty & 8) != 0) {
                int itemLabelX = 64;
                // The last bottom icon normally sits at x 64. On a full repaint it moves to 8
                // pixels past the five health slots if those reach beyond 64.
                if(healthEnd > 64) itemLabelX = healthEnd + 8;
                if(usableLanguages.length <= 1) sprites[languageSpriteIds[0]].drawFrame(g, 2, 0, itemLabelX + (itemLabelW >> 1), baseY + panelHeight + (topBarHeight >> 1), 0);
                else sprites[languageSpriteIds[languageIndex]].drawFrame(g, 2, 0, itemLabelX + (itemLabelW >> 1), baseY + panelHeight + (topBarHeight >> 1), 0);
            }
            if((hudDirty == 255 || (hudDirty & 8) != 0) && player.itemType != 0) {
                // Frame index is 16 + itemType, so itemType 3 uses frame 19. itemType 3 also shows
                // player.actor.params[5] as a number at the right edge.
                int itemFrame = 17 + (player.itemType - 1);
                int itemW = sprites[0].frameWidth(itemFrame, 0);
                int itemH = sprites[0].frameHeight(itemFrame, 0);
                int itemX = itemLabelW + 64 + 5 + (itemW >> 1);
                int itemY = baseY + panelHeight + (topBarHeight >> 1) - (itemH >> 1);
                int countX = 128 - rightEdgeW;
                int countY = baseY + panelHeight + (topBarHeight >> 1);
                // Moves the item icon left to leave about three "8" widths for the count drawn
                // against countX.
                if(player.itemType == 3) itemX = (countX - itemW / 2) - (3 * measureShape(encodeText("8")) / 2);
                sprites[0].drawFrame(g, itemFrame, 0, itemX, itemY, 0);
                g.setClip(0, baseY + panelHeight, 128, bottomBarHeight);
                if(player.itemType == 3) {
                    letterSpacing = -1;
                    glyphStrip.select(2);
                    drawNumber(g, player.actor.params[5], countX, countY, 10);
                }
            }
            // Reset here, so later frames redraw the bars only when new bits are set.
            hudDirty = 0;
        }
        graphics.setClip(0, 0, 128, 149);
        graphics.setColor(2236928);
        // Fills from the bottom bar down to just above the status line, and only when that gap has
        // positive height.
        int fillTop = baseY + panelHeight + topBarHeight + bottomBarHeight;
        int statusH = fontHeight + 2;
        if(fillTop < 149 - statusH) graphics.fillRect(0, fillTop, 128, 149 - statusH - fillTop);
        // The action message shows on 5 ticks of every 10, and a messageTimer of -1 hides it.
        if(messageTimer != -1 && messageTimer % 10 < 5) {
            graphics.setClip(0, 0, 128, 149);
            letterSpacing = -1;
            glyphStrip.select(0);
            int textY = baseY + 8;
            int markW = sprites[45].frameWidth(0, 0);
            int halfW = panelWidth - 16 - (markW << 1);
            int lines;
            // countLines picks the layout. One line is centered with a marker on each side. Two
            // lines are wrapped into halfW with markers at the second line. More lines use the
            // full width minus the markers.
            if( (lines = countLines( awardQueue[0], halfW)) == 1) {
                drawShapeById(graphics, awardQueue[0], panelLeft + (panelWidth >> 1), textY, 3);
                int textW = measureShape(getShape(awardQueue[0]));
                sprites[45].drawFrame(graphics, 0, 0, panelLeft + (panelWidth - textW - 8) / 2, textY, 0);
                sprites[45].drawFrame(graphics, 0, 0, panelLeft + (panelWidth + textW + 8) / 2, textY, 0);
            } else if(lines == 2) {
                drawWrappedShape(graphics, awardQueue[0], panelLeft + (panelWidth - halfW) / 2, textY, halfW, fontHeight << 1, 0, 3);
                int markY = textY + fontHeight;
                sprites[45].drawFrame(graphics, 0, 0, panelLeft + (panelWidth - halfW - 8) / 2, markY, 0);
                sprites[45].drawFrame(graphics, 0, 0, panelLeft + (panelWidth + halfW + 8) / 2, markY, 0);
            } else {
                drawWrappedShape(graphics, awardQueue[0], panelLeft + markW, textY, 128 - (markW << 1), fontHeight << 1, 0, 3);
                int markY = textY + fontHeight;
                sprites[45].drawFrame(graphics, 0, 0, markW, markY, 0);
                sprites[45].drawFrame(graphics, 0, 0, panelLeft + 128 - markW, markY, 0);
            }
        }
        // The bottom border strip is redrawn on every frame, whatever hudDirty holds.
        int borderH = sprites[45].frameHeight(3, 7);
        graphics.setClip(0, baseY + panelHeight, 128, borderH);
        paintBarTiles(graphics, 0, baseY + panelHeight, 128, borderH, true, true, false);
    }

    /**
     * Clips to the given rectangle and clears it to black. It then repaints whatever parts of the
     * two bar backgrounds lie inside the clip, and draws border tiles: side columns when left or
     * right is set, a top row always, a bottom row when bottom is set, and corner pieces.
     */
    private static void paintBarTiles(Graphics g, int x, int y, int w, int h, boolean left, boolean right, boolean bottom) {
        int k = x;
        g.setClip(x, y, w, h);
        g.setColor(0);
        g.fillRect(x, y, w, h);
        g.setColor(2236928);
        g.fillRect(0, 0, 128, topBarHeight);
        g.fillRect(0, baseY + panelHeight, 128, bottomBarHeight);

        int tileH = sprites[45].frameHeight(3, 3);
        int lastRow = h / tileH;
        // Uses h / tileH + 1 rows, so a height that is not a multiple of the tile height still ends
        // with a tile.
        for(int j1 = 0; j1 <= lastRow; j1++) {
            if(left) sprites[45].drawFrame(g, 3, 3, x, y + j1 * tileH, 0);
            if(right) sprites[45].drawFrame(g, 3, 4, x + w, y + j1 * tileH, 0);
        }

        int tileW = sprites[45].frameWidth(3, 5);
        // Worked example with tileW 8, x 12 and w 20. The count starts at i = 2 and j = 4. Since
        // 32 > 24, i becomes 3. Because j != 0, k snaps to 8 and i becomes 4, so the tiles at 8,
        // 16, 24 and 32 cover 12..32.
        int i = w / tileW;
        int j = k % tileW;
        // align the border tiles to the tile grid
        if(k + w > tileW * (k / tileW) + i * tileW) i++;
        if(j != 0) {
            k = tileW * (k / tileW);
            i++;
        }
        if(bottom) for(int l1 = 0; l1 < i; l1++) sprites[45].drawFrame(g, 3, 5, k + l1 * tileW, y + h, 0);
        for(int k1 = 0; k1 < i; k1++) sprites[45].drawFrame(g, 3, 8, k + k1 * tileW, y, 0);
        // Adds back the remainder removed above, so k is x again for the corner pieces.
        k += j;
        if(left) {
            if(bottom) sprites[45].drawFrame(g, 3, 6, k, y + h, 0);
            sprites[45].drawFrame(g, 3, 9, k, y, 0);
        }
        if(right) {
            sprites[45].drawFrame(g, 3, 10, k + w, y, 0);
            if(bottom) sprites[45].drawFrame(g, 3, 7, k + w, y + h, 0);
        }
    }
    /**
     * Clearing tileBufferReady stops paintMap from drawing and makes the next updateMapView rebuild the
     * buffer. tileTransforms is not cleared here.
     */
    private static void releaseMapResources() {
        tileBufferReady = false;
        tileMap = null;
        tileImage = null;
        tileGraphics = null;
        if(tileImages != null) {
            for(int i = 0; i < tileImages.length; i++) tileImages[i] = null;
            tileImages = null;
        }
    }
    static void updateMapView() {
        // The camera here is in map pixels, without the panel offset that paintMap adds.
        cameraX = viewX >> 10;
        cameraY = viewY >> 10;
        // When needsRedraw is set, fills the left margin of backBuffer with 8x8 tile 16
        // (stage 2) or tile 2 (stage 5), then clears the request.
        if(needsRedraw && stage == 2) {
            for(int i = 0; i < panelLeft; i += 8) {
                for(int i1 = 0; i1 < panelHeight; i1 += 8) backBuffer.drawImage(tileImages[16], i, i1, 20);
            }
            needsRedraw = false;
        }
        if(needsRedraw && stage == 5) {
            for(int j = 0; j < panelLeft; j += 8) {
                for(int j1 = 0; j1 < panelHeight; j1 += 8) backBuffer.drawImage(tileImages[2], j, j1, 20);
            }
            needsRedraw = false;
        }
        // scroll the tile buffer horizontally, or rebuild it when the jump is too large
        boolean rebuildBuffer = !tileBufferReady;
        if (!rebuildBuffer) {
            // dx is the camera's distance from the buffer's left edge in pixels, so a negative
            // value means the view has moved left of the buffer.
            int dx = cameraX - (clipX << 3);
            if (dx < 0) {
                // Rounds up to whole columns. For example, dx = -9 gives (9 + 7) / 8 = 2 new
                // columns.
                int newCols = (-dx + 7) / 8;
                // A jump of a full buffer width or more cannot be scrolled, so the buffer is
                // rebuilt instead.
                if (newCols >= bufferCols) rebuildBuffer = true;
                else {
                    clipX -= newCols;
                    patternOffsetX -= newCols;
                    if (patternOffsetX < 0) patternOffsetX += bufferCols;
                    int trim = 0;
                    // Draws one row fewer when the buffer's rows reach past the bottom of the map.
                    if (clipY + panelTileRows > mapRows) trim = 1;
                    drawTiledArea(clipX, clipY, newCols, panelTileRows - trim);
                }
            } else if (dx > (bufferCols << 3) - panelWidth) {
                int newCols = (dx - 1) / 8;
                if (newCols >= bufferCols) rebuildBuffer = true;
                else {
                    clipX += newCols;
                    patternOffsetX += newCols;
                    if (patternOffsetX >= bufferCols) patternOffsetX -= bufferCols;
                    int trim = 0;
                    if (clipY + panelTileRows > mapRows) trim = 1;
                    // After the shift the new columns are the rightmost newCols, starting at clipX +
                    // bufferCols - newCols.
                    drawTiledArea((clipX + bufferCols) - newCols, clipY, newCols, panelTileRows - trim);
                }
            }
        }
        // Vertical scrolling follows the same scheme, but only for stage 5.
        if(stage == 5 && !rebuildBuffer) {
            int dy = cameraY - (clipY << 3);
            if (dy < 0) {
                int newRows = (-dy + 7) / 8;
                if (newRows >= panelTileRows) rebuildBuffer = true;
                else {
                    clipY -= newRows;
                    patternOffsetY -= newRows;
                    if (patternOffsetY < 0) patternOffsetY += panelTileRows;
                    drawTiledArea(clipX, clipY, bufferCols, newRows);
                }
            } else if (dy > (panelTileRows << 3) - panelHeight) {
                int newRows = dy / 8;
                if (newRows >= panelTileRows) rebuildBuffer = true;
                else {
                    clipY += newRows;
                    patternOffsetY += newRows;
                    if (patternOffsetY >= panelTileRows) patternOffsetY -= panelTileRows;
                    int trim = 0;
                    if (clipY + panelTileRows > mapRows) trim = 1;
                    drawTiledArea(clipX, (clipY + panelTileRows) - newRows, bufferCols, newRows - trim);
                }
            }
        }
        // Rebuilds from the camera tile. When the buffer would run past the map's right or bottom
        // edge, the origin is clamped and the excess moves into the pattern offset. For example,
        // mapWidthTiles 40, bufferCols 18 and cameraX 200 give clipX 22 and patternOffsetX 3.
        if(rebuildBuffer)
        {
            clipX = cameraX / 8;
            clipY = cameraY / 8;
            patternOffsetX = 0;
            patternOffsetY = 0;
            if(clipX > mapWidthTiles - bufferCols) {
                patternOffsetX = clipX - (mapWidthTiles - bufferCols);
                clipX = mapWidthTiles - bufferCols;
            }
            if(clipY > mapRows - panelTileRows) {
                patternOffsetY = clipY - (mapRows - panelTileRows);
                clipY = mapRows - panelTileRows;
            }
            drawTiledArea(clipX, clipY, bufferCols, panelTileRows);
        }
        // From here on paintMap draws the buffer, and later calls scroll it instead of rebuilding.
        tileBufferReady = true;
    }

    /**
     * Draws one 8x8 map tile at its top-left corner. tileMap maps the tile number to an index
     * into tileImages. When tileTransforms exists, it gives a per-tile transform for drawRegion. A
     * negative tile number draws nothing.
     */
    private static void drawTileAt(Graphics graphics, int tile, int x, int y)
    {
        if (tile < 0) {
            return;
        }
        int imageIndex = tileMap[tile] & 0xFF;
        if (imageIndex < 0) {
            return;
        }
        if (tileTransforms != null) {
            graphics.drawRegion(tileImages[imageIndex], 0, 0, 8, 8, tileTransforms[tile], x, y, 20);
            return;
        }
        graphics.drawImage(tileImages[imageIndex], x, y, 20);
    }

    /*
     * Keeps the game world's shared static state and draws it on a Canvas. Map tiles are painted into
     * an off-screen tile buffer that wraps at its edges, and that buffer is later blitted through a
     * clip rectangle. A scripted sequence is driven by the state held in scriptTrigger.params[8]:
     * startScript sets it up, and each runScriptStep call advances it, reading command rows from
     * scriptTables and applying them to actors. The title screen is drawn separately from a tiled
     * background sprite and an animation.
     */


    // Redraws a rectangle of map tiles into the off-screen tile buffer, wrapping at the buffer edges.
    private static void drawTiledArea(int x, int y, int w, int h)
    {
        // An empty rectangle draws nothing.
        if (w <= 0 || h <= 0)
        {
            return;
        }
        int xEnd = x + w;
        int yEnd = y + h;
        // Clamps the rectangle to the tile window the buffer currently holds; anything outside it
        // is skipped.
        if (x < clipX)
        {
            x = clipX;
        }
        if (xEnd > clipX + bufferCols)
        {
            xEnd = clipX + bufferCols;
        }
        if (y < clipY)
        {
            y = clipY;
        }
        if (yEnd > clipY + panelTileRows)
        {
            yEnd = clipY + panelTileRows;
        }
        if (x >= xEnd || y >= yEnd)
        {
            return;
        }
        // Resets the clip to the whole buffer so that a clip left by earlier drawing cannot cut
        // off tiles.
        tileGraphics.setClip(0, 0, tileImage.getWidth(), tileImage.getHeight());
        // rowBase is the map index of the first tile in row y; adding mapWidthTiles moves it down one
        // row.
        int rowBase = y * mapWidthTiles;

        // Finds the tile's position in the wrapped buffer. For example, with bufferCols 17,
        // patternOffsetX 5, clipX 10 and x 20, the result is (20 - 5) % 17 = 15 tiles, so 15 << 3
        // = 120 pixels.
        int bufStartX = (x + (patternOffsetX - clipX)) % bufferCols << 3;
        int bufStartY = (y + (patternOffsetY - clipY)) % panelTileRows << 3;
        // Splits x into a row base and a column within the map. With mapWidthTiles 32, x 30 and
        // xEnd 34, colStart is 30 and colEnd is 34; when col reaches 32 it wraps to 0 and colEnd
        // drops to 2, so columns 30, 31, 0 and 1 are drawn.
        int rowStart = x - x % mapWidthTiles;
        int colEnd = xEnd - rowStart;
        int colStart = x - rowStart;
        if (w == 1)
        {
            int bufY = bufStartY;
            for (int row = y; row < yEnd; row++)
            {
                // Each step adds only 8 pixels, so a single subtraction is enough to wrap back
                // into the buffer.
                if (bufY >= mapPixelH)
                {
                    bufY -= mapPixelH;
                }
                drawTileAt(tileGraphics, colStart + rowBase, bufStartX, bufY);
                rowBase += mapWidthTiles;
                bufY += 8; // 1 << 3
            }
        }
        else if (h == 1)
        {
            int bufX = bufStartX;
            for (int col = colStart; col < colEnd; col++)
            {
                if (col == mapWidthTiles)
                {
                    col = 0;
                    colEnd -= mapWidthTiles;
                }
                if (bufX >= bufferWidth)
                {
                    bufX -= bufferWidth;
                }
                drawTileAt(tileGraphics, col + rowBase, bufX, bufStartY);
                bufX += 8; // 1 << 3
            }
        }
        else
        {
            int bufX = bufStartX;
            for (int col = colStart; col < colEnd; col++)
            {
                if (col == mapWidthTiles)
                {
                    col = 0;
                    colEnd -= mapWidthTiles;
                }
                if (bufX >= bufferWidth)
                {
                    bufX -= bufferWidth;
                }
                // The row index restarts at row y for every column.
                int cellIndex = rowBase;
                int bufY = bufStartY;
                for (int row = y; row < yEnd; row++)
                {
                    if (bufY >= mapPixelH)
                    {
                        bufY -= mapPixelH;
                    }
                    drawTileAt(tileGraphics, col + cellIndex, bufX, bufY);
                    cellIndex += mapWidthTiles;
                    bufY += 8; // 1 << 3
                }
                bufX += 8; // 1 << 3
            }
        }
    }

    private static void drawClippedImage(int cx, int cy, int cw, int ch, int ox, int oy, Graphics g)
    {
        // A zero or negative height leaves the clip unchanged and draws nothing.
        if (ch <= 0)
        {
            return;
        }
        g.setClip(cx, cy, cw, ch);
        // The anchor 20 is Graphics.TOP | Graphics.LEFT. The whole buffer is drawn at ox, oy, and
        // the clip set above limits what appears.
        g.drawImage(tileImage, ox, oy, 20);
    }

    private static void startScript(Sprite s)
    {
        scriptTrigger = s;
        // State 1 makes the next runScriptStep call start the command sequence.
        scriptTrigger.params[8] = 1;
        scriptTrigger.params[2] = 1;
        scriptStep = 0;
        scriptRunning = true;
    }

    // Advances the active scripted sequence by one step.
    private static void runScriptStep()
    {
        // scriptTrigger must be non-null here. Once state 2 has run it is null again until
        // startScript is called.
        switch (scriptTrigger.params[8])
        {
            case 1:
            {
                scriptStep++;
                scriptTrigger.params[8] = 3;
                // Sets the index to -1 so that the recursive call below moves straight into state
                // 3 at index 0 within the same step.
                scriptIndex = -1;
                runScriptStep();
                break;
            }
            case 2:
            {
                // 255 in params[5] means there is no linked effect to signal.
                if (scriptTrigger.params[5] != 255)
                {
                    triggers[scriptTrigger.params[5]].params[2] = 1;
                }
                scriptTrigger = null;
                scriptRunning = false;
                break;
            }
            case 3:
            {
                scriptIndex++;
                // When the index passes params[4], the sequence moves to state 4, and the next
                // step ends it through state 2.
                if (scriptIndex >= scriptTrigger.params[4])
                {
                    scriptTrigger.params[8] = 4;
                    scriptStep = 25;
                    break;
                }
                int[][] cmds = scriptTables[scriptTrigger.params[3]];
                for (int i = 0; i < cmds.length; i++)
                {
                    if (cmds[i][1] == scriptIndex)
                    {
                        int[] cmd = cmds[i];

                        Sprite target = null;
                        if (cmd[0] > 1)
                        {
                            int screenDepth;
                            // Index 0 and out-of-range indices find no actor, so commands of kind
                            // 2 and above that target them are skipped.
                            if ((screenDepth = cmd[2]) > 0 && screenDepth < actorCount)
                            {
                                target = actors[screenDepth];
                            }
                            if (target == null)
                            {
                                continue;
                            }
                        }

                        switch (cmd[0])
                        {
                            case 2:
                            {
                                // Only positive coordinates are applied, so 0 keeps the current
                                // value.
                                if (cmd[4] > 0)
                                {
                                    target.x = cmd[4];
                                }
                                if (cmd[5] > 0)
                                {
                                    target.y = cmd[5];
                                }
                                if (target == player)
                                {
                                    int limit = viewX + (panelWidth << 10) - 12288;
                                    if (target.x > limit)
                                    {
                                        // Scrolls the view so the player ends up 24576 units (24
                                        // pixels) left of the panel's right edge: new viewX equals
                                        // target.x - (panelWidth << 10) + 24576.
                                        int delta = target.x - limit + 12288;
                                        if (delta > 0)
                                        {
                                            moveCamera(viewX + delta, viewY);
                                            updateMapView();
                                        }
                                    }
                                }
                                break;
                            }
                            case 4:
                            {
                                target.setState(cmd[3]);
                                break;
                            }
                            case 3:
                            {
                                target.setAnim(cmd[3]);
                                break;
                            }
                            case 5:
                            {
                                if (cmd[3] == 0)
                                {
                                    target.flags &= ~1;
                                }
                                else
                                {
                                    target.flags |= 1;
                                }
                                break;
                            }
                            case 6:
                            {
                                // Places the actor cmd[4] units past the right edge of the panel,
                                // at fogLimitY. params[0] stores that y value. The actor must be
                                // an EnemyUnit, or the cast throws.
                                target.x = viewX + (panelWidth << 10) + cmd[4];
                                target.y = fogLimitY;
                                target.params[0] = target.y;
                                target.flags &= ~1;
                                ((EnemyUnit) target).speed = 0x00000AAA;
                                target.state = 1;
                                break;
                            }
                        }
                    }
                }
                break;
            }
            case 4:
            {
                scriptStep++;
                scriptTrigger.params[8] = 2;
                break;
            }
            case 5:
            {
                scriptStep++;
                // Counts ten steps before handing over to state 4; nothing here sets state 5
                // itself.
                if (scriptStep > 9)
                {
                    scriptTrigger.params[8] = 4;
                    scriptStep = -1;
                }
                break;
            }
        }
    }

    private static void drawTitleScreen(Graphics g)
    {
        int spriteW = sprites[57].frameWidth(0, 0);
        int spriteH = sprites[57].frameHeight(0, 0);
        int brickY = 0;
        int rowStartX = 0;
        int row = 0;
        int col = 0;
        // For three frames out of every six, the pattern shifts left by half a sprite width.
        int phase = (int) (frameCounter % 6L);
        if (phase < 3)
        {
            col = 0 - (spriteW >> 1);
        }

        g.setClip(0, 0, 128, 149);
        g.setColor(0);
        g.fillRect(0, 0, 128, 149);

        rowStartX = col;
        for (brickY = 0; brickY < 149; brickY += spriteH)
        {
            col = rowStartX;
            // Odd rows are offset by another half width, which gives a staggered brick layout.
            if (row % 2 == 1)
            {
                if (col < 0)
                {
                    col += spriteW >> 1;
                }
                else
                {
                    col -= spriteW >> 1;
                }
            }
            for (; col < 128; col += spriteW)
            {
                sprites[57].drawFrame(g, 0, 0, col, brickY, 0);
            }
            row++;
        }
        int frame = 84;
        // In fixed point, 65536 and 75776 are 64 and 74 pixels, the same point the frame below is
        // drawn at.
        introSprite.moveTo(65536, 75776);
        // While flag 0x200 is clear, the animation is drawn and frame 83 is used instead of 84.
        if ((introSprite.flags & 0x200) == 0)
        {
            introSprite.draw(g);
            frame = 83;
        }
        sprites[0].drawFrame(g, frame, 0, 64, 74, 0);
    }

    static void setScene(int scene)
    {
        // Passes the scene number straight to runOperation.
        runOperation(scene);
    }

    // Text of the top banner; nothing ever sets bannerTimer above 0, so paint never calls this.
    private static short[] bannerText() {
        return new short[0];
    }

    // Load step 1 extra; every table it could build is already made by its own loader, so nothing is left to do.
    private static void initObjects() {
    }

    // Load step 1 extra; like initObjects, nothing is left for it to create.
    private static void initEffects() {
    }

    // Level load step 3; unloadStage (step 1) already empties actors, triggers and the index lists, and loadLevel allocates them again.
    private static void clearEnemies() {
    }

    // Level load step 3; enemyList is reallocated by loadLevel, so nothing is left to clear.
    private static void clearItems() {
    }

    // Level load step 3; triggers and triggerCount are already cleared by unloadStage.
    private static void clearEffects() {
    }

    // Set by EnemyUnit while an enemy holds the player.
    static boolean playerGrabbed = false;

    // Called by EnemyUnit when a unit enters its dying state; the game has nothing to signal here.
    static void signalHit(int value) {
    }
}
