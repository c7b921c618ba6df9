/*
 * Collects key events into per-key bit masks, keeps a millisecond timer, opens resources and
 * paints one screen per frame according to gameState. Key codes are mapped to bits through
 * keyCodes, so one key press can set several bits and callers test masks with isKeyDown or
 * isKeyTriggered. Most of the game and menu state is held in static fields, which the instance
 * methods read and write directly. The constructor must run first because it stores the instance,
 * initialises Hud, sizes keyTimes and starts the timer. paint always draws the Hud overlay or
 * pause screen ahead of any game state, and draws the message bar after the state.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

	/**
	 * Bit i is set while the key in keyCodes row i is down and cleared on release; keyPressed and
	 * keyReleased zero it first, so at most the bits of the latest press survive.
	 */
	private static long heldKeys = 0L;
	/**
	 * Press bits accumulate here across frames until clearKeys resets them.
	 */
	private static long pressedKeys = 0L;
	private static long triggeredKeys = 0L;
	private static int keyCount;
	private static long[] keyTimes;
	private static long previousKeys = 0L;
	private static long releasedKeys = 0L;
	private static long justReleasedKeys = 0L;
	private static long keyClearTime = 0L;
	private static int keyRepeatCount = 0;

	// key codes per game key; the bit index of an entry is its key mask bit
	private static final int[][] keyCodes = new int[][]{{48}, {49}, {50}, {51}, {52}, {53}, {54}, {55}, {56}, {57}, {35}, {42}, {-6}, {-7}, {-5},
			{-3}, {-4}, {-1}, {-2}, new int[0], {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0},
			{0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0},
			{0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}};
	public static GameCanvas instance;

	private static boolean running = true;
	private static long currentTime;
	private static long lastTime = 0L;
	/**
	 * The bit of value 2 marks the paused state, which both keyPressed and paint check before
	 * anything else; the constructor ORs in 4.
	 */
	private static int stateFlags = 1;
	public static Random random;

	/**
	 * Replaced by getWidth and getHeight in the constructor after full-screen mode is set.
	 */
	public static int screenWidth = 128;
	public static int screenHeight = 160;

	public static short messageId;
	/**
	 * Cosine scaled by 1000 in 2-degree steps, from index 0 (1000) to index 45 (0); for example,
	 * index 30 holds 500.
	 */
	private static final short[] cosTable = new short[]{1000, 999, 997, 994, 990, 984, 978, 970, 961, 951, 939, 927, 913, 898, 882, 866, 848, 829,
			809, 788, 766, 743, 719, 694, 669, 642, 615, 587, 559, 529, 500, 469, 438, 406, 374, 342, 309, 275, 241,
			207, 173, 139, 104, 69, 34, 0};
	public static Splatterhouse midlet;
	private static boolean repaintPending = false;
	private static int frameDelay;
	private static boolean firstRun = true;
	/**
	 * Negative means no fade; paint state 2 turns a positive value into the background alpha.
	 */
	private static long fadeTimer = -1L;
	public static long frameCount = 0L;
	public static int gameState = 0;
	/**
	 * Sprite slots shared by all screens; spriteLoaded marks which of the 60 slots hold data.
	 */
	static Sprite[] sprites = new Sprite[60];
	private static boolean[] spriteLoaded = new boolean[60];

	private static int loadingStep = 0;
	static Camera camera;
	static Menu menu;
	private static Actor titleActor;
	private static Actor playerActor;
	private static Actor bossActor;
	private static Actor effectActor;
	private static Actor backgroundActor;
	private static Actor overlayActor;
	public static int score;
	private static boolean gameOver = false;
	public static int viewX;
	public static int viewY;
	public static int menuLeft;
	public static int menuTop;
	private static int levelWidth;
	private static int levelHeight;
	private static int headerHeight;
	public static int level = 0;
	private static int stage = 0;
	private static int continues;
	private static boolean soundOn = false;
	private static int titleTimer = 595;
	private static int[] saveData;
	private static int[] highScores;
	private static boolean menuChanged = false;
	private static int[] menuItems;
	/**
	 * menuStack, selectionStack and scrollStack are 10 deep and indexed by menuDepth, which is -1
	 * while no menu is open.
	 */
	private static int[] menuStack = new int[10];
	private static int[] selectionStack = new int[10];
	private static int[] menuValue = new int[1];
	/**
	 * Each row holds a text id and a second value passed to Hud.drawText; lineCount rows are in
	 * use.
	 */
	private static int[][] textLines = new int[400][2];
	private static int[] scrollStack = new int[10];
	/**
	 * Rows of three strings drawn as a table when menuTitle is 118.
	 */
	private static String[][] scoreTable = new String[10][3];
	private static int lineCount;
	private static int scrollOffset;
	private static int visibleLines;
	private static int menuTitle;
	private static int menuSelection;
	private static int selectedIndex = -1;
	private static int menuDepth = -1;
	private static long menuTime;
	private static int optionCount;
	private static int[] menuOptions = new int[10];
	private static int difficulty = 3;
	private static boolean optionsChanged;
	private static short[][] menuTexts;
	private static short[][] helpTexts;
	private static short[][] itemTexts;
	static short[] messageText;
	private static short[] titleText;
	/**
	 * One row of text ids per menu; menuActions holds a byte row per menu in the same order.
	 */
	private static int[][] menuDefinitions = new int[][]{{123, 115, 48, 50, 118, 120, 121, 152, 43}, {48, 43, 43, 152, 153},
			{50, 51, 52, 53, 54, 55, 56, 57, 152, 153}, {122, 58, 59, 152, 43}, {124, 46, 47, 59, 152, 43},
			{43, 43, 43, 153}, {126, 58, 59, 152, 43}, {118, 43, 153}, {120, 43, 153}, {43, 43, 43, 43},
			{117, 58, 59, 152, 43}, {135, 136, 137, 152, 153}, {127, 128, 129, 130, 131, 132, 133, 134, 152, 153},
			{115, 116, 117, 127, 152, 153}, {138, 58, 59, 152, 43}, {60, 61, 62, 48, 50, 63, 152, 153},
			{139, 58, 59, 152, 43}, {43}, new int[0]};
	private static byte[][] menuActions = new byte[][]{{0, 21, 1, 2, 8, 4, 9, 13, 0}, {0, 0, 31, 13, 28}, {0, 8, 8, 8, 8, 8, 8, 8, 13, 17},
			{0, 5, 17, 13, 0}, {0, 26, 26, 26, 26, 0}, {0, 0, 0, 17}, {0, 15, 17, 13, 0}, {0, 0, 0, 17},
			{0, 0, 0, 17}, {0, 16, 0, 0}, {0, 11, 15, 13, 0}, {0, 6, 6, 13, 24},
			{0, 18, 18, 18, 18, 18, 18, 18, 13, 22}, {0, 23, 7, 19, 13, 17}, {0, 25, 17, 13, 0},
			{0, 10, 27, 1, 2, 14, 13, 10}, {0, 11, 17, 13, 0}, {0}, new byte[0]};
	private static int[] levelData;
	private static int pendingMenu = -1;
	private static int menuTimer;
	private static short[] statusText;
	private static int statusTimer;
	static int currentLevel = 1;
	private static int startLevel = 1;
	private static int checkpoint = -1;
	private static int bossState;
	static int cameraX;
	static int cameraY;
	private static int scrollSpeed;
	static int tileCount;
	private static int mapWidth;
	private static int mapHeight;
	private static int tileSize;
	private static byte[] mapData;
	private static int mapLength;
	private static Actor[] enemies;
	static int enemyCount;
	private static Actor[] items;
	static int itemCount;
	private static int[] spawnList;
	static int spawnCount;
	private static int[] triggerList;
	static int triggerCount;
	static Actor[] projectiles;
	static int projectileCount;
	private static int[] eventQueue;
	private static int[] soundQueue = new int[8];
	private static long soundTime = 0L;
	private static int soundIndex = 0;
	private static byte soundState = 0;
	static boolean bossActive = false;
	static int bossHealth;
	private static int bossPhase;
	static int playerHealth;
	static int playerLives;
	static int playerWeapon;
	private static int comboCount;
	private static int comboTimer;
	private static int[][] animationGroups = new int[][]{{1, 2}, {3, 4, 5}, {6, 7}, {8, 9, 10, 11}, {12, 13, 14, 15, 16, 17, 18, 19, 20}, {21}, {22}};
	private static int[] animationFlags = new int[]{2, 1, 2, 1, 3, 0, 1, 0, 0, 0, 0, 0, 1, 1, 1, 0, 1, 0, 1, 1, 2, 0};
	static boolean shaking;
	static int shakeAmount;
	private static int[][] physicsParams = new int[][]{{15, 2, 3, 4, 6, 8, 9, 5, 4, 0, 0, -4096, -2048, 32768},
			{11, 12, 2, 81, 5, 6, 5, 6, 2, 1, 0, -4096, -2048, 16384},
			{1, 2, 3, 4, 5, 5, 5, 5, 1, 0, 0, -4096, -12288, 32768}};
	private static int fadeLevel;
	private static int messageTimer;
	static boolean vibrationEnabled = false;
	private static boolean soundEnabled;
	private static boolean musicPlaying = false;
	private static boolean soundLoaded;
	static int textAlpha;
	static boolean fullRedraw = true;
	private static Image backBuffer;
	private static Graphics backGraphics;
	private static boolean backBufferValid;
	private static int scale = 1;
	private static int bufferX;
	private static int bufferY;
	private static int bufferWidth;
	private static int bufferHeight;
	private static byte[] paletteData;
	private static byte[] imageData;
	private static short imageWidth;
	private static short imageHeight;
	private static boolean imageReady;
	private static Image layerImage;
	private static Graphics layerGraphics;
	private static boolean layerValid;
	private static Image overlayImage;
	private static Graphics overlayGraphics;
	private static Image[] cachedImages = null;
	private static int cachedCount = 0;
	static int scrollX;
	static int scrollY;
	private static int targetX;
	private static int targetY;
	private static int startX;
	private static int startY;
	private static int endX;
	private static int endY;
	private static int stepX;
	private static int stepY;
	static Actor player;
	private static int loadProgress;
	private static int[][][] collisionData;
	private static int loadTotal;

	// builds the bit mask of all game keys bound to the given key code
	private static long getKeyMask(int keyCode) {
		long mask = 0L;
		for (int key = 0; key < keyCodes.length; key++)
			for (int code = 0; code < keyCodes[key].length; code++)
				if (keyCodes[key][code] == keyCode)
					mask |= 1L << key;

		return mask;
	}

	/**
	 * Codes bound to no game key are ignored; known keys move from held to released.
	 */
	private static void releaseKey(int keyCode) {
		long mask;
		if ((mask = getKeyMask(keyCode)) == 0L)
			return;
		heldKeys &= ~mask;
		releasedKeys |= mask;
	}

	/**
	 * Code 0 is skipped because the padding rows hold 0, and matching it would set every bit from
	 * row 20 up.
	 */
	public final void keyPressed(int keyCode) {
		heldKeys = 0L;
		triggeredKeys = 0L;
		long mask;
		if (keyCode != 0 && (mask = getKeyMask(keyCode)) != 0L) {
			// while paused only the resume keys are handled
			if ((stateFlags & 2) == 2) {
				if ((mask & 0x80020L) != 0L) {
					if ((stateFlags & 2) == 2) {
						// Keys are cleared first so the resume press is not seen by the game; the
						// pause screen is freed between collections before Hud.resumeGame runs.
						clearKeys();
						System.gc();
						Hud.freePauseScreen();
						System.gc();
						Hud.resumeGame();
						stateFlags = 1;
						stateFlags = 5;
						// The elapsed time is discarded, so the next updateTime measures from the
						// resume and not across the pause.
						updateTime();
					}
					return;
				}
				return;
			}
			// While paused this point is never reached, so held and pressed bits only change
			// outside the pause.
			heldKeys |= mask;
			pressedKeys |= mask;
		}
	}

	public final void keyReleased(int keyCode) {
		// Releasing also drops every held bit, not only those of this key.
		heldKeys = 0L;
		triggeredKeys = 0L;
		releaseKey(keyCode);
	}

	/**
	 * Zeroes the per-frame masks (triggered, just-released and previous).
	 */
	private static void resetFrameKeys() {
		triggeredKeys = 0L;
		justReleasedKeys = 0L;
		previousKeys = 0L;
		for (int key = 0; key < 32; key++)
			if (0L != 0L)
				for (int code = 0; code < keyCodes[key].length; code++)
					releaseKey(keyCodes[key][code]);

	}

	/**
	 * Drops all key state and records the time of the reset in keyClearTime.
	 */
	private static void clearKeys() {
		pressedKeys = 0L;
		triggeredKeys = 0L;
		releasedKeys = 0L;
		heldKeys = 0L;
		justReleasedKeys = 0L;
		keyClearTime = System.currentTimeMillis();
	}

	/**
	 * True when any bit of the mask is set, so ORed masks test for any of several keys.
	 */
	public static boolean isKeyTriggered(long mask) {
		if ((triggeredKeys & mask) != 0L)
			return true;
		return false;
	}

	public static boolean isKeyDown(long mask) {
		if ((heldKeys & mask) != 0L)
			return true;
		return false;
	}

	private static boolean isKeyReleased(long mask) {
		if ((justReleasedKeys & mask) != 0L)
			return true;
		return false;
	}

	protected GameCanvas() {
	}

	/**
	 * Full-screen mode is set before reading the size so screenWidth and screenHeight cover the
	 * whole display; keyTimes gets one slot per keyCodes row.
	 */
	public GameCanvas(Splatterhouse midlet) {
		GameCanvas.midlet = midlet;
		instance = this;
		Hud.init();
		random = new Random();
		setFullScreenMode(true);
		screenWidth = getWidth();
		screenHeight = getHeight();
		keyTimes = new long[keyCount = keyCodes.length];
		updateTime();
		stateFlags |= 4;
	}

	// returns the milliseconds passed since the previous call
	private static long updateTime() {
		// lastTime starts at 0, so the first call returns the whole current clock value.
		long elapsed = (currentTime = System.currentTimeMillis()) - lastTime;
		lastTime = currentTime;
		return elapsed;
	}

	public static void exitGame() {
		try {
			shutdown();
			midlet.notifyDestroyed();
		} catch (Exception exception) {
		}
	}

	/**
	 * The leading slash makes the lookup start at the root of the resources of the midlet class. A
	 * missing resource becomes an IOException, and every failure is passed to rethrow$, whose
	 * result is thrown.
	 */
	public static DataInputStream openResource(String name) {
		try {
			String path = new StringBuffer().append("/").append(name).toString();
			InputStream is;
			if ((is = Class.forName("Splatterhouse").getResourceAsStream(path)) == null)
				throw new IOException(new StringBuffer().append("File not found: ").append(path).toString());
			return new DataInputStream(is);
		} catch (Throwable thrown) {
			throw rethrow$(thrown);
		}
	}

	/**
	 * The order of checks sets priority: a Hud overlay hides everything, then the pause screen,
	 * then the state drawing.
	 */
	public final void paint(Graphics graphics) {
		if (Hud.overlayState != 0) {
			Hud.paintOverlay(graphics);
			return;
		}
		if ((stateFlags & 2) == 2) {
			Hud.paintPauseScreen(graphics);
			return;
		}
		switch (gameState) {
		case 0: {
			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.setColor(0, 0, 0);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			break;
		}
		case 1: {
			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			titleActor.draw(graphics);
			// the logo fades in and out every 300 ticks
			boolean rising = (titleTimer / 300 & 1) == 0;
			// Worked example: the initial titleTimer of 595 gives 595 / 300 = 1, which is odd, so
			// alpha is 295 and is capped at 254; a timer of 100 is rising and gives 300 - 100 =
			// 200.
			int alpha = titleTimer % 300;
			if (rising)
				alpha = 300 - alpha;
			if (alpha > 254)
				alpha = 254;
			drawTranslucent(graphics, (screenWidth >> 1) - (sprites[53].getFrameWidth(0) >> 1), (screenHeight >> 1) - (sprites[53].getFrameHeight(0) >> 1),
					sprites[53].frameImages[0], sprites[53].frameData[0], alpha << 24);
			break;
		}
		case 2: {
			if (fadeTimer > 0L) {
				// Alpha in the top byte is 255 - (40 - fadeTimer) * 3, so a fadeTimer of 40 gives
				// 255 and 1 gives 138.
				drawFadedBackground(graphics, (int) (255L - (40L - fadeTimer) * 3L << 24), true);
				break;
			}
			drawFadedBackground(graphics, 0, true);
			// The prompt blinks, shown in 5 of every 10 frames.
			if (frameCount % 10L < 5L) {
				Hud.resetTextState();
				Hud.setFont(0);
				int lines = Hud.countLines(44, screenWidth);
				int textHeight = lines * Hud.lineHeight;
				// The prompt's bottom sits 8 pixels above the height of sprite 58's first module.
				int textY = screenHeight - sprites[58].getModuleHeight(0, 0) - 8 - lines * Hud.lineHeight;
				graphics.setClip(0, 0, screenWidth, screenHeight);
				Hud.drawText(graphics, 44, 0, textY, screenWidth, textHeight, 0, 17);
			}
			break;
		}
		case 3: {
			drawMenuScreen(graphics, 13);
			break;
		}
		case 4: {
			if (menuStack[menuDepth] != 17) {
				drawFadedBackground(graphics, -1862270976, false);
				graphics.setClip(0, 0, screenWidth, screenHeight);
				// The title comes from the low byte of the first item unless text rows exist; id
				// 43 means no title is drawn.
				int titleId = menuItems[0] & 0xff;
				if (lineCount > 0)
					titleId = menuTitle;
				if (titleId != 43) {
					Hud.resetTextState();
					Hud.setFont(2);
					int textTop = getTextTop();
					int width = screenWidth;
					if (menuStack[menuDepth] == 18) {
						// Menu 18 shows the description of the selected item, and selectedIndex
						// counts from 1 here.
						int textHeight = Hud.countTextLines(itemTexts[selectedIndex - 1], width) * Hud.lineHeight;
						Hud.drawChars(graphics, itemTexts[selectedIndex - 1], 0, textTop, width, textHeight);
					} else {
						int middle = (screenHeight >> 1) - (sprites[54].getModuleHeight(1, 0) >> 1);
						// The title goes halfway between textTop and the vertical middle when the
						// middle is lower; for example, a textTop of 20 and a middle of 70 give
						// 45.
						Hud.drawText(graphics, titleId, 0, textTop >= textTop + (middle - textTop >> 1) ? textTop : textTop + (middle - textTop >> 1),
								width, Hud.countLines(titleId, width) * Hud.lineHeight, 0, 3);
					}
				}
				drawMenuHeader(graphics);
				int right = screenWidth - 16;
				int top;
				if (menuStack[0] == 0)
					top = headerHeight + 16;
				else
					top = menuTop + 32 + (Hud.lineHeight << 1);
				// On screens below 200 pixels, text lists start at a fixed 32 pixels so more rows
				// fit.
				if (screenHeight < 200 && lineCount > 0) {
					right = screenWidth - 16;
					top = 32;
				}
				int textRight = right - 8;
				int lineY = top;
				if (lineCount > 0) {
					int lastText = -1;
					Hud.resetTextState();
					Hud.setFont(2);
					int boxTop = lineY - 4;
					int boxRight = screenWidth - 4;
					int boxBottom = screenHeight - Hud.lineHeight - 2 - sprites[55].getModuleHeight(5, 0);
					graphics.setClip(0, 0, screenWidth, screenHeight);
					graphics.setColor(0);
					graphics.fillRect(4, boxTop, boxRight - 4, boxBottom - boxTop);
					// Draws only the visible window, stopping early when fewer than visibleLines
					// rows remain.
					for (int line = scrollOffset; line < scrollOffset + visibleLines && line < lineCount; line++) {
						if (menuTitle == 118) {
							int rowY = lineY + (line - scrollOffset) * Hud.lineHeight;
							Hud.drawString(graphics, Hud.encode(scoreTable[line][0]), 20, rowY, 8);
							Hud.drawString(graphics, Hud.encode(scoreTable[line][1]), 20, rowY, 4);
							Hud.drawString(graphics, Hud.encode(scoreTable[line][2]), 28, rowY, 4);
						} else {
							// Consecutive rows that share a text id are drawn once, with a height
							// that reaches the end of the window, and Hud wraps the text over
							// those rows.
							if (textLines[line][0] != lastText) {
								lastText = textLines[line][0];
								Hud.drawText(graphics, textLines[line][0], 8, lineY, textRight, (scrollOffset + visibleLines - line) * Hud.lineHeight, textLines[line][1], 0);
							}
							lineY += Hud.lineHeight;
						}
					}
					graphics.setClip(0, 0, screenWidth, screenHeight);
					if (menuStack[0] == 0 || menuStack[0] == 15) {
						// frame around the text box
						graphics.setClip(0, 0, screenWidth, screenHeight);
						int pieceWidth = sprites[55].getModuleWidth(5, 0);
						for (int piece = 0; piece < (boxRight - 4) / pieceWidth; piece++) {
							sprites[55].drawModule(graphics, 5, 1, 4 + piece * pieceWidth, boxTop, 0);
							sprites[55].drawModule(graphics, 5, 0, 4 + piece * pieceWidth, boxBottom, 0);
						}
						sprites[55].drawModule(graphics, 5, 1, boxRight - pieceWidth, boxTop, 0);
						sprites[55].drawModule(graphics, 5, 0, boxRight - pieceWidth, boxBottom, 0);
						int pieceHeight = sprites[55].getModuleHeight(5, 2);
						for (int piece = 0; piece < (boxBottom - boxTop) / pieceHeight; piece++) {
							sprites[55].drawModule(graphics, 5, 2, 4, boxTop + piece * pieceHeight, 0);
							sprites[55].drawModule(graphics, 5, 2, boxRight, boxTop + piece * pieceHeight, 1);
						}
						sprites[55].drawModule(graphics, 5, 2, 4, boxBottom - pieceHeight, 0);
						sprites[55].drawModule(graphics, 5, 2, boxRight, boxBottom - pieceHeight, 1);
						sprites[55].drawModule(graphics, 3, 0, 4, boxTop, 0);
						sprites[55].drawModule(graphics, 4, 0, 4, boxBottom, 0);
						sprites[55].drawModule(graphics, 3, 0, boxRight, boxTop, 1);
						sprites[55].drawModule(graphics, 4, 0, boxRight, boxBottom, 1);
						// scroll bar
						if (lineCount > visibleLines) {
							int barPieceHeight = sprites[55].getModuleHeight(6, 0);
							int arrowHeight = sprites[55].getModuleHeight(6, 2);
							int thumbHeight = sprites[55].getModuleHeight(6, 3);
							int barTop = boxTop + arrowHeight;
							int barBottom = boxBottom - arrowHeight;
							for (int piece = 0; piece < (barBottom - barTop) / barPieceHeight; piece++)
								sprites[55].drawModule(graphics, 6, 0, boxRight, barTop + piece * barPieceHeight, 0);

							sprites[55].drawModule(graphics, 6, 0, boxRight, barBottom - barPieceHeight, 0);
							sprites[55].drawModule(graphics, 6, 1, boxRight, barTop - arrowHeight, 0);
							sprites[55].drawModule(graphics, 6, 2, boxRight, barBottom, 0);
							if (lineCount > visibleLines) {
								// The track length is scaled by 1024 before dividing, for
								// fixed-point precision. Example: a 91-pixel track over 20 scroll
								// steps gives 4659 per step, so offset 20 maps to 90 and not 91.
								// The check below snaps the last offset to the bottom, and the
								// enclosing guard keeps the divisor positive.
								int thumbY = barTop + (scrollOffset * ((barBottom - barTop - thumbHeight << 10) / (lineCount - visibleLines)) >> 10);
								if (scrollOffset == lineCount - visibleLines)
									thumbY = barBottom - thumbHeight;
								sprites[55].drawModule(graphics, 6, 3, boxRight, thumbY, 0);
							}
						}
					}
				}
				drawMenuItems(graphics);
				drawMenuCursor(graphics);
				// In menu 1 with the first item selected, the left soft key label is hidden; in
				// menu 15 it is the right one.
				if (menuStack[menuDepth] == 1 && selectedIndex == 1) {
					drawSoftKeys(graphics, 43, menuItems[menuItems.length - 1]);
					break;
				}
				if (menuStack[menuDepth] == 15 && selectedIndex == 1) {
					drawSoftKeys(graphics, menuItems[menuItems.length - 2], 43);
					break;
				}
				drawSoftKeys(graphics, menuItems[menuItems.length - 2], menuItems[menuItems.length - 1]);
			}
			break;
		}
		case 6: {
			drawMenuScreen(graphics, 36);
			break;
		}
		case 7: {
			drawGame(graphics);
			drawSoftKeys(graphics, 125, 43);
			break;
		}
		case 9: {
			drawMenuScreen(graphics, 4);
			break;
		}
		case 10: {
			drawScoreScreen(graphics);
			break;
		}
		case 11: {
			drawCreditsScreen(graphics);
			break;
		}
		default:
			break;
		}
		// message bar at the top of the screen
		if (messageTimer > 0) {
			graphics.setClip(0, 0, screenWidth, screenHeight);
			Hud.resetTextState();
			Hud.setFont(2);
			short[] message;
			int width = Hud.textWidth(message = getMessageText()) + 2;
			graphics.setColor(2236928);
			int height = Hud.lineHeight + 2;
			if (gameState == 4 && screenHeight < 200 && lineCount > 0 && menuTitle != 43)
				height = getTextTop() + Hud.countLines(menuTitle, screenWidth - 16) * Hud.lineHeight;
			graphics.fillRect(0, 0, screenWidth, height);
			graphics.setColor(0);
			graphics.drawRect(0, 0, screenWidth, height);
			// Full opacity is set before the message characters are drawn.
			textAlpha = 255;
			Hud.drawChars(graphics, message, screenWidth - width >> 1, 0, width, height);
		}
	}

}
