/*
 * Drives the screen stack and menu input of a MIDP canvas game, and turns settings and state
 * values into byte records. pushScreen and popScreen keep a stack of screen ids in actorKinds
 * indexed by actorIndex, with each level's cursor saved in itemTypes and animTimes; itemXs always
 * points at the actionTable row of the top screen. handleMenuInput sends each key press by the top
 * screen to waiting logic, timers, cursor movement or a command from actionFlags. Bit 1024 in a
 * row entry marks an item that the cursor skips and that countSelectable does not count. All state
 * is static and shared, so screens must change only through enterStage, pushScreen and popScreen
 * to keep the stack and cursor in step.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;

public final class GameWorld extends Canvas implements Runnable, PlayerListener
{
	private static int[] menuOffsets = {0, 3};
	private static int[] bankOffsets = {0, 11, 44, 61};
	private static String levelName;
	private static int currentFileIndex;
	private static boolean flagA;
	private static byte animFrame3;
	public static int fontHeight;
	private static byte[] dataBuffer;
	private static Engine engine;
	private static int animFrame;
	private static short[][] animData;
	private static int[] actorSlots;
	private static boolean introFlag = false;
	private static long elapsedTime;
	private static boolean isInitialized;
	private static boolean acquiring;
	private static int[] actorIndices;
	private static boolean audioRunning;
	public static int stateFlags;
	private static boolean debugMode;
	private static String deviceId;
	private static String messageB;
	private static String accountKey;
	private static String inputText;
	private static String messageG;
	private static String cdnUrl;
	private static String fallbackText;
	private static boolean hasBonus;
	private static int menuIndex;
	private static int[][] entityGrid;
	private static Splatterhouse game;
	private static boolean gameOver;
	public static int gameState;
	static Stage[] sprites;
	private static boolean[] layerVisible;
	static AnimationTable player;
	public static int currentLevel;
	private static int activeSlot2;
	private static String currentMessage;
	private static int leaderboardChunk;
	public static int cameraX2;
	public static int bestScore;
	public static boolean isUnlockedLevel1;
	public static boolean isUnlockedLevel2;
	public static boolean isUnlockedLevel3;
	private static boolean musicOn;
	private static boolean sfxOn;
	public static boolean flag2;
	private static boolean bonusCSpawned;
	public static boolean flag4;
	public static boolean autoFire;
	public static boolean flag6;
	public static boolean firePressed;
	public static boolean hasPowerUps;
	public static boolean debugMode2;
	public static boolean easyMode;
	private static boolean[] buttonStates;
	private static boolean allDone;
	public static boolean finished;
	public static int bossPhase2;
	public static boolean bonusGranted;
	public static int bonusPoints;
	private static int ammo;
	public static int hitCount2;
	public static int comboCount;
	public static int armor;
	private static int actionCount2;
	public static int bombs;
	public static int hits;
	public static int energy;
	public static int ammo2;
	private static int bonusCount;
	private static boolean paused;
	private static int deathCount;
	private static int killCount;
	private static int hitCount;
	private static int itemCount;
	private static int keyCount;
	private static int doorCount;
	private static int savedHits;
	private static int enemyCount;
	private static int bulletCount;
	private static int pickupCount;
	private static int checkpointCount;
	private static boolean doorOpen;
	private static boolean flagB;
	private static boolean flagC;
	private static boolean flagD;
	public static boolean flagE;
	private static boolean flagF;
	private static boolean crouchHeld;
	private static boolean flagH;
	public static boolean attackHeld;
	private static boolean flagJ;
	public static boolean flagK;
	private static boolean flagL;
	public static boolean dashHeld;
	private static boolean flagN;
	public static boolean fastMode2;
	private static boolean flagP;
	public static boolean flagQ;
	private static boolean flagR;
	private static boolean allDoneLatched;
	private static boolean flagT;
	private static boolean[] buttonStates2;
	private static boolean[] menuVisited;
	public static int continues;
	private static int fireDelay;
	private static int[] itemXs;
	private static int[] actorKinds;
	private static int[] itemTypes;
	private static int[] highScores;
	private static int dialogLine;
	private static int dialogChar;
	private static int dialogDelay;
	private static int dialogSpeed;
	private static int dialogSkip;
	private static int activeSlot;
	private static int actorIndex;
	private static long lastFrameTime;
	private static int animIndex;
	private static int[] animTimes;
	private static int animSpeed;
	private static boolean animLoop;
	private static int animStep;
	private static boolean isSpecialMode;
	private static boolean isSubmitting;
	private static short[] baseTiles;
	private static int dotCount;
	private static boolean showingTitle;
	private static int[][] actionTable;
	private static byte[][] actionFlags;
	private static Animation animation;
	private static Thread gameThread;
	static long[] stateValues;
	private static int loadPhase;
	private static short[] currentTiles;
	private static boolean bossDefeated;
	private static boolean gameOver2;
	
	/**
	 * Builds record 2 from messageG, cdnUrl, fallbackText and hasBonus. The first two strings get
	 * a one-byte length followed by the low byte of each char, which is the layout readString
	 * reads back. The third string's length is written as four little-endian bytes through
	 * writeInt32.
	 */
	private static void writeSaveHeader(){
		ByteArrayOutputStream ds = new ByteArrayOutputStream(512);
		// A null string is written as a zero length, which readString turns back into null, so an
		// empty string and null both come back as null.
		if(GameWorld.messageG != null){
			ds.write((byte)GameWorld.messageG.length());
			for(int i = 0; i < GameWorld.messageG.length(); i++){
				ds.write((byte)GameWorld.messageG.charAt(i));
			}
		}else{
			ds.write(0);
		}
		if(GameWorld.cdnUrl != null){
			ds.write((byte)GameWorld.cdnUrl.length());
			for(int i = 0; i < GameWorld.cdnUrl.length(); i++){
				ds.write((byte)GameWorld.cdnUrl.charAt(i));
			}
		}else{
			ds.write(0);
		}
		if(GameWorld.fallbackText != null){
			writeInt32(ds, (byte)GameWorld.fallbackText.length());
			for(int i = 0; i < GameWorld.fallbackText.length(); i++){
				ds.write((byte)GameWorld.fallbackText.charAt(i));
			}
		}else{
			writeInt32(ds, 0);
		}
		ds.write(GameWorld.hasBonus ? 1 : 0);
		writeRecord(2, ds);
		tickElapsed();
	}
	
	/**
	 * Reads one length byte, then that many bytes, and builds the String with the platform default
	 * charset. For example, the bytes 3,'a','b','c' give "abc". It returns null for a null stream,
	 * a stream with nothing left, or a zero length.
	 */
	private static String readString(ByteArrayInputStream ds){
		String s = null;
		if(ds != null && ds.available() != 0){
			int l;
			if((l = ds.read()) == 0){
				return null;
			}
			byte[] b = new byte[l];
			for(int i = 0; i < l; i++){
				b[i] = (byte)ds.read();
			}
			return new String(b);
		}else{
			return null;
		}
	}
	
	/**
	 * Writes the first 17 stateValues as 8 bytes each, least significant byte first, 136 bytes in
	 * all. For example, 0x0102 becomes 02 01 00 00 00 00 00 00. stateValues must hold at least 17
	 * entries.
	 */
	private static void writeScoreTable(){
		ByteArrayOutputStream ds = new ByteArrayOutputStream(512);
		for(int i = 0; i < 17; ++i){
			long a = GameWorld.stateValues[i];
			ds.write((byte)(a & 0xFFL));
			ds.write((byte)(a >> 8 & 0xFFL));
			ds.write((byte)(a >> 16 & 0xFFL));
			ds.write((byte)(a >> 24 & 0xFFL));
			ds.write((byte)(a >> 32 & 0xFFL));
			ds.write((byte)(a >> 40 & 0xFFL));
			ds.write((byte)(a >> 48 & 0xFFL));
			ds.write((byte)(a >> 56 & 0xFFL));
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
		GameWorld.animIndex = 1;
		GameWorld.dialogChar = 0;
		GameWorld.dialogLine = 0;
	}
	
	/**
	 * Replaces the whole stack with one root screen. Scene 0 sets gameState 3 and restores
	 * baseTiles; any other scene sets gameState 4. A non-zero scene also lowers an animSpeed of 7
	 * to 5, which caps the visible-row index during navigation.
	 */
	private static void enterStage(int sceneType){
		if(sceneType != 0 && GameWorld.animSpeed == 7){
			GameWorld.animSpeed = 5;
		}
		GameWorld.actorIndex = 0;
		GameWorld.gameOver2 = true;
		resetCursor();
		GameWorld.actorKinds[GameWorld.actorIndex] = sceneType;
		GameWorld.itemXs = GameWorld.actionTable[sceneType];
		countSelectable();
		// This checks the gameState from before the call, because the new value is only set below,
		// so the layout is recomputed only when leaving a state above 3.
		if(GameWorld.gameState > 3){
			computeRowLayout();
		}
		if(sceneType == 0){
			// Scene 0 can at once stack screen 31 on top of itself. The pushScreen call saves the
			// root cursor first, so popScreen later restores it.
			if(GameWorld.debugMode && !GameWorld.bossDefeated){
				GameWorld.showingTitle = true;
				pushScreen(31);
			}
			GameWorld.loadPhase = 0;
			GameWorld.gameState = 3;
			GameWorld.currentTiles = GameWorld.baseTiles;
		}else{
			// lastFrameTime -1 tells the screen 9 timer in handleMenuInput that it has not started
			// yet.
			if(sceneType == 9){
				saveSettings();
				GameWorld.lastFrameTime = -1;
			}
			GameWorld.gameState = 4;
		}
	}
	
	/**
	 * Saves the current cursor at the current depth, moves one level deeper and points itemXs at
	 * the new screen's row. It then sets any start cursor and dialog the screen needs. The depth
	 * is not bounds-checked, so actorKinds, itemTypes and animTimes must be large enough for the
	 * deepest nesting.
	 */
	private static void pushScreen(int screenId){
		GameWorld.itemTypes[GameWorld.actorIndex] = GameWorld.activeSlot;
		GameWorld.animTimes[GameWorld.actorIndex] = GameWorld.animIndex;
		GameWorld.actorIndex++;
		GameWorld.actorKinds[GameWorld.actorIndex] = screenId;
		GameWorld.itemXs = GameWorld.actionTable[screenId];
		resetCursor();
		// Toggles bit 1024 on entry 2 of screen 1, which hides that item from the cursor. It is
		// set when the root screen is 15 and screen 1 is pushed. It is cleared under any other
		// root when there is more than one actorSlot. actionTable rows are shared, so the bit
		// stays for later visits to screen 1.
		if(GameWorld.actorKinds[0] == 15){
			if(screenId == 1){
				GameWorld.actionTable[1][2] |= 1024;
			}
		}else{
			if(GameWorld.actorSlots.length > 1){
				GameWorld.actionTable[1][2] &= -1025;
			}
		}
		countSelectable();
		if(GameWorld.gameState > 3){
			computeRowLayout();
		}
		// Sets the start cursor: screen 4 opens at slot 3, and screens 3, 6 and 16 open at slot 2.
		// Screen 18 further down opens at activeSlot2+1 when activeSlot2 is not negative.
		if(GameWorld.actorKinds[GameWorld.actorIndex] == 4){
			GameWorld.activeSlot = 3;
			GameWorld.animIndex = 3;
		}else{
			if(GameWorld.actorKinds[GameWorld.actorIndex] == 3 || GameWorld.actorKinds[GameWorld.actorIndex] == 6 || GameWorld.actorKinds[GameWorld.actorIndex] == 16){
				GameWorld.activeSlot = 2;
				GameWorld.animIndex = 2;
			}
		}
		// Each of these screens sets dialogSpeed and opens a menu with its own pair of ids. Screen
		// 34 is the one case where the two ids are not consecutive.
		if(screenId == 30){
			GameWorld.dialogSpeed = 177;
			openMenu(178);
		}else if(screenId == 35){
			GameWorld.dialogSpeed = 258;
			openMenu(259);
		}else if(screenId == 28){
			GameWorld.dialogSpeed = 172;
			openMenu(173);
		}else if(screenId == 34){
			GameWorld.dialogSpeed = 165;
			openMenu(262);
		}
		if(screenId == 21){
			if(GameWorld.debugMode){
				setPartShape(32, 185);
			}else{
				setPartShape(32, 184);
			}
		}
		if(screenId == 18 && GameWorld.activeSlot2 > -1){
			GameWorld.activeSlot = GameWorld.activeSlot2 + 1;
			GameWorld.animIndex = GameWorld.activeSlot2 + 1;
		}
	}
	
	/**
	 * Returns 0 and changes nothing when already at the root. Otherwise it restores the row array
	 * and cursor saved by pushScreen, clears the dialog scroll and returns 1. Unlike pushScreen,
	 * it recomputes the layout whatever gameState is.
	 */
	private static int popScreen(){
		if(GameWorld.actorIndex == 0){
			return 0;
		}
		GameWorld.actorIndex--;
		GameWorld.dialogChar = 0;
		GameWorld.dialogLine = 0;
		GameWorld.activeSlot = GameWorld.itemTypes[GameWorld.actorIndex];
		GameWorld.itemXs = GameWorld.actionTable[GameWorld.actorKinds[GameWorld.actorIndex]];
		GameWorld.animIndex = GameWorld.animTimes[GameWorld.actorIndex];
		countSelectable();
		computeRowLayout();
		if(GameWorld.actorKinds[GameWorld.actorIndex] == 0){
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
		GameWorld.animFrame = -1;
		GameWorld.engine.setState(2);
		if(GameWorld.dialogLine > 0){
			g.setClip(0, 0, 128, 149);
			g.setColor(0);
			g.fillRect(0, 0, 128, 149);
			return;
		}
		if(GameWorld.actorKinds[GameWorld.actorIndex] == 31){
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
		if(sprites[55].frameSet.frameCount > 1 && locationTag != 0 ){
			sprites[55].mirrored = 1;
		}
		sprites[55].drawAt(g, 1, 0, 64, 74, 0);
		sprites[55].mirrored = 0;
		if(sprites[59] != null){
			if(gameOver){
				sprites[59].drawAt(g, 2, 0, 64, 0, 0);
			}else{
				sprites[59].drawAt(g, 1, 0, 64, 0, 0);
			}
			if(action){
				sprites[59].drawAt(g, 0, 0, 64, 149, 0);
			}else{
				// Without action, the footer strip from sprite 56 sits one font line plus 2 pixels
				// above the bottom edge.
				int h = fontHeight + 2;
				sprites[56].drawAt(g, 11, 0, 0, 149 - h, 0);
			}
		}
	}
	
	/**
	 * Only slot 1 does anything: it toggles animLoop and passes the matching flags to
	 * setPauseFlags.
	 */
	private static void handleSelection(int slot, int direction){
		switch(slot){
			case 1:
				if(GameWorld.animLoop){
					GameWorld.animLoop = false;
					setPauseFlags(false, false);
				}else{
					GameWorld.animLoop = true;
					setPauseFlags(true, false);
					// animLoop was set to true just above, so on root screen 0 this branch calls
					// handleKey(1).
					if(GameWorld.actorKinds[0] == 0){
						if(GameWorld.animLoop){
							handleKey(1);
						}else{
							handleKey(2);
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
		if(GameWorld.actorKinds[GameWorld.actorIndex] == 19){
			handleInput();
			return;
		}
		if(GameWorld.actorKinds[GameWorld.actorIndex] == 5 && GameWorld.dialogSpeed == 4){
			handleInput();
			return;
		}
		if(GameWorld.actorKinds[GameWorld.actorIndex] == 22){
			if(GameWorld.activeSlot == 6 && (wasPressed(32784) || wasPressed(65600) || wasPressed(16416))){
				GameWorld.hasBonus = ! GameWorld.hasBonus;
				setPartShape(28, GameWorld.hasBonus ? 58 : 59);
				return;
			}
		}else if(GameWorld.actorKinds[GameWorld.actorIndex] == 29 || GameWorld.actorKinds[GameWorld.actorIndex] == 31){
			// Waits until the background gameThread has ended; while it runs, or when it is null,
			// the screen keeps waiting. It then sets bit 4 of stateFlags, stops Task and pops the
			// waiting screen. It pops once more unless the screen below is 27 or 21, or opcode 8
			// is present.
			if(gameThread != null && !gameThread.isAlive()){
				GameWorld.stateFlags |= 4;
				Task.running = false;
				popScreen();
				if(GameWorld.actorKinds[GameWorld.actorIndex] != 27 && !containsOpCode(8) && GameWorld.actorKinds[GameWorld.actorIndex] != 21){
					popScreen();
				}
				if(GameWorld.showingTitle){
					GameWorld.currentLevel = 34;
				}
				if(GameWorld.menuIndex != 0){
					// The paused latch makes this copy of pending counters and flags into the live
					// ones happen only once.
					if(containsOpCode(6) && !GameWorld.paused){
						GameWorld.paused = true;
						GameWorld.ammo = GameWorld.deathCount;
						GameWorld.hitCount2 = GameWorld.killCount;
						GameWorld.comboCount = GameWorld.hitCount;
						GameWorld.armor = GameWorld.itemCount;
						GameWorld.actionCount2 = GameWorld.keyCount;
						GameWorld.bombs = GameWorld.doorCount;
						GameWorld.hits = GameWorld.savedHits;
						GameWorld.energy = GameWorld.enemyCount;
						GameWorld.ammo2 = GameWorld.bulletCount;
						GameWorld.bonusCount = GameWorld.pickupCount;
						// The unlocks only ever set flags here. For example, a bestScore of 45000
						// unlocks levels 1 and 2 but not 3.
						GameWorld.bestScore = GameWorld.cameraX2 = GameWorld.checkpointCount;
						if(GameWorld.bestScore >= 20000){
							GameWorld.isUnlockedLevel1 = true;
						}
						if(GameWorld.bestScore >= 40000){
							GameWorld.isUnlockedLevel2 = true;
						}
						if(GameWorld.bestScore >= 80000){
							GameWorld.isUnlockedLevel3 = true;
						}
						GameWorld.hasPowerUps = GameWorld.comboCount > 0;
						GameWorld.debugMode2 = GameWorld.armor > 0;
						if((GameWorld.bonusPoints = GameWorld.hits) >= 200){
							GameWorld.bonusGranted = true;
						}else{
							GameWorld.bonusGranted = false;
						}
						// Each chained assignment copies one pending flag into two live fields.
						GameWorld.musicOn = GameWorld.doorOpen = GameWorld.flagB;
						GameWorld.sfxOn = GameWorld.flagC = GameWorld.flagD;
						GameWorld.flag2 = GameWorld.flagE = GameWorld.flagF;
						GameWorld.bonusCSpawned = GameWorld.crouchHeld = GameWorld.flagH;
						GameWorld.flag4 = GameWorld.attackHeld = GameWorld.flagJ;
						GameWorld.autoFire = GameWorld.flagK = GameWorld.flagL;
						GameWorld.flag6 = GameWorld.dashHeld = GameWorld.flagN;
						GameWorld.firePressed = GameWorld.fastMode2 = GameWorld.flagP;
						GameWorld.easyMode = GameWorld.flagQ = GameWorld.flagR;
						GameWorld.allDone = GameWorld.allDoneLatched = GameWorld.flagT;
						for(int a = 0; a < 7; a++){
							GameWorld.buttonStates[a] = GameWorld.buttonStates2[a] = GameWorld.menuVisited[a];
						}
						GameWorld.bossPhase2 = GameWorld.continues = GameWorld.fireDelay;
						if(GameWorld.fireDelay >= 200){
							GameWorld.finished = true;
						}else{
							GameWorld.finished = false;
						}
					}
					// Looks for menuIndex in column 0 of the 64 entityGrid rows and shows the
					// shape from column 1. If no row matches, b ends at 64, and the number is
					// shown as text with shape 186. A menuIndex of -1 shows shape 191 instead.
					if(GameWorld.menuIndex != -1){
						int b = 0;
						for(b = 0; b < 64; b++){
							if(GameWorld.menuIndex == GameWorld.entityGrid[b][0]){
								setPartShape(31, GameWorld.entityGrid[b][1]);
								break;
							}
						}
						if(b == 64){
							setPartString(36, "" + GameWorld.menuIndex);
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
					if(GameWorld.actorKinds[GameWorld.actorIndex] == 0 || GameWorld.actorKinds[GameWorld.actorIndex] == 21 && containsOpCode(1)){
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
						GameWorld.actionTable[21][2] |= 1024;
						GameWorld.actionTable[22][5] |= 1024;
						resetCursor();
					}
					GameWorld.isSubmitting = false;
					pushScreen(30);
				}else{
					// With menuIndex 0, only the first of opcodes 2, 3, 1, 8 and 4 that is present
					// acts. Opcode 6 is checked on its own afterwards, and this branch always ends
					// by pushing screen 36.
					GameWorld.isSubmitting = false;
					if(containsOpCode(2)){
						GameWorld.menuIndex = 0;
						GameWorld.debugMode = false;
						setPartShape(32, 184);
						if(GameWorld.leaderboardChunk != -1){
							GameWorld.actionTable[21][4] |= 1024;
						}
					}else if(containsOpCode(3)){
						GameWorld.actionTable[21][2] |= 1024;
						popScreen();
						pushScreen(34);
					}else if(containsOpCode(1)){
						if(GameWorld.leaderboardChunk != -1){
							GameWorld.actionTable[21][4] &= -1025;
						}
						if(GameWorld.actorKinds[GameWorld.actorIndex] != 21 && containsOpCode(3)){
							popScreen();
						}
						if(GameWorld.actorKinds[GameWorld.actorIndex] != 21){
							popScreen();
						}
						GameWorld.debugMode = true;
						setPartShape(32, 185);
						// The three saved strings are replaced and record 2 rewritten only when
						// deviceId is non-empty.
						if(GameWorld.deviceId != null && GameWorld.deviceId.length() > 0){
							GameWorld.messageG = GameWorld.deviceId;
							GameWorld.cdnUrl = GameWorld.messageB;
							GameWorld.fallbackText = GameWorld.accountKey;
							writeSaveHeader();
						}
						GameWorld.actionTable[21][2] |= 1024;
						GameWorld.actionFlags[22][1] = 0;
						resetCursor();
					}else if(containsOpCode(8)){
						resetStats();
					}else if(containsOpCode(4)){
						popScreen();
						pushScreen(35);
					}
					if(containsOpCode(6)){
						enableFirstTrigger();
						readShort2();
					}
					pushScreen(36);
					countSelectable();
					computeRowLayout();
				}
				// Cleared after either branch, so the currentLevel override above applies to one
				// result only.
				GameWorld.showingTitle = false;
			}
		}else if(GameWorld.actorKinds[GameWorld.actorIndex] == 23 || GameWorld.actorKinds[GameWorld.actorIndex] == 24
				|| GameWorld.actorKinds[GameWorld.actorIndex] == 25 || GameWorld.actorKinds[GameWorld.actorIndex] == 26
				|| GameWorld.actorKinds[GameWorld.actorIndex] == 32 || GameWorld.actorKinds[GameWorld.actorIndex] == 33){
			if(GameWorld.animation != null){
				GameWorld.animation.update();
			}
		}else if(GameWorld.actorKinds[GameWorld.actorIndex] == 36){
			// Screen 36 reacts only to the two confirm masks and returns before the general
			// navigation.
			if(wasPressed(16416L) || wasPressed(4096L)){
				handleCommand((byte)65);
				resetInputState();
			}
			return;
		}
		if(GameWorld.actorKinds[GameWorld.actorIndex] ==  21 && GameWorld.activeSlot == 5 &&
				(wasPressed(32784) || wasPressed(65600) || wasPressed(16416))){
			GameWorld.hasBonus = !GameWorld.hasBonus;
			setPartShape(28, GameWorld.hasBonus ? 58 : 59);
			return;
		}
		// Screen 17 acts on its first input call: it saves, pops and sets gameState 1.
		if(GameWorld.actorKinds[GameWorld.actorIndex] == 17){
			saveProgress();
			popScreen();
			GameWorld.gameState = 1;
			return;
		}
		if(GameWorld.actorKinds[GameWorld.actorIndex] == 1){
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
		if(GameWorld.actorKinds[GameWorld.actorIndex] == 9){
			if(GameWorld.lastFrameTime == -1){
				GameWorld.lastFrameTime = input;
			}else{
				GameWorld.lastFrameTime += input;
			}
			if(GameWorld.lastFrameTime >= 5000){
				GameWorld.lastFrameTime = -1;
				pushScreen(10);
			}
		}else if(GameWorld.actorKinds[GameWorld.actorIndex] == 10){
			if(GameWorld.lastFrameTime == -1){
				GameWorld.lastFrameTime = input;
			}else{
				GameWorld.lastFrameTime += input;
			}
			// After 20000 the level is reset; the two-item cursor on this screen wraps between
			// slots 1 and 2.
			if(GameWorld.lastFrameTime >= 20000){
				resetCurrentLevel();
			}
			if(wasReleased(131076)){
				GameWorld.activeSlot--;
				GameWorld.animIndex--;
				if(GameWorld.activeSlot <= 0){
					GameWorld.activeSlot = 2;
					GameWorld.animIndex = 2;
				}
			}else if(wasReleased(262400)){
				GameWorld.activeSlot++;
				GameWorld.animIndex++;
				if(GameWorld.activeSlot > 2){
					GameWorld.activeSlot = 1;
					GameWorld.animIndex = 1;
				}
			}
		}else{
			// While a dialog is open, the up and down keys scroll dialogChar instead of moving the
			// cursor. For example, with dialogLine 10 and dialogDelay 4, dialogChar stops at 6.
			if(GameWorld.dialogLine > 0){
				if(wasReleased(131076)){
					if(GameWorld.dialogChar > 0){
						GameWorld.dialogChar--;
					}
				}
				if(wasReleased(262400)){
					if(GameWorld.dialogSpeed == 4){
						if(GameWorld.dialogChar + GameWorld.animStep / 2 < GameWorld.dialogLine){
							GameWorld.dialogChar++;
						}
					}else{
						if(GameWorld.dialogChar + GameWorld.dialogDelay < GameWorld.dialogLine){
							GameWorld.dialogChar++;
						}
					}
				}
			}else{
				// Moving down skips items marked with bit 1024, and on screen 1 with a single
				// actorSlot it also skips slot 2. The last two row entries are not items, so the
				// last slot is length-3. The loop only ends if at least one slot can be selected.
				if(!wasReleased(131076) && !wasPressed(131076)){
					if(wasReleased(262400) || wasPressed(262400)){
						do{
							// On wrap, animIndex is set to -10 so the increment below gives -9,
							// which snaps back to the top row. Otherwise animIndex grows but is
							// capped at animSpeed, so the highlight stays on the last visible row
							// while the list scrolls.
							if(++GameWorld.activeSlot > GameWorld.itemXs.length - 3){
								GameWorld.activeSlot = 1;
								GameWorld.animIndex = -10;
							}
						}while((GameWorld.itemXs[GameWorld.activeSlot] & 1024) != 0 || GameWorld.actorSlots.length <= 1
								&& GameWorld.actorKinds[GameWorld.actorIndex] == 1 && GameWorld.activeSlot == 2);
						if(++GameWorld.animIndex == -9){
							GameWorld.animIndex = 1;
						}else if(GameWorld.animIndex > GameWorld.animSpeed){
							GameWorld.animIndex = GameWorld.animSpeed;
						}
					}
				}else{
					do{
						// Moving up wraps to the last item, and -10 decremented to -11 puts the
						// visible row at animSpeed, the bottom of the window.
						if(--GameWorld.activeSlot <= 0){
							GameWorld.activeSlot = GameWorld.itemXs.length - 3;
							GameWorld.animIndex = -10;
						}
					}while((GameWorld.itemXs[GameWorld.activeSlot] & 1024) != 0 || GameWorld.actorSlots.length <= 1
							&& GameWorld.actorKinds[GameWorld.actorIndex] == 1 && GameWorld.activeSlot == 2);
					if(--GameWorld.animIndex == -11){
						GameWorld.animIndex = GameWorld.animSpeed;
					}else if(GameWorld.animIndex < 1){
						GameWorld.animIndex = 1;
					}
				}
			}
		}
		// Without a confirm key, or on screen 27 at slot 2 with no inputText, only key mask 8192
		// is handled. It runs the last actionFlags entry of the screen, except on screen 15 at
		// slot 1.
		if(!wasPressed(16416L) && !wasPressed(4096L)
				|| GameWorld.actorKinds[GameWorld.actorIndex] == 27 && GameWorld.activeSlot == 2 && GameWorld.inputText == null){
			if(wasPressed(8192)){
				if(GameWorld.actorKinds[GameWorld.actorIndex] == 15 && GameWorld.activeSlot == 1){
					return;
				}
				handleCommand(GameWorld.actionFlags[GameWorld.actorKinds[GameWorld.actorIndex]][GameWorld.actionFlags[GameWorld.actorKinds[GameWorld.actorIndex]].length - 1]);
				resetInputState();
			}
		}else if(GameWorld.actorKinds[GameWorld.actorIndex] != 9){
			if(GameWorld.animation != null){
				handleCommand(GameWorld.actionFlags[GameWorld.actorKinds[GameWorld.actorIndex]][GameWorld.actionFlags[GameWorld.actorKinds[GameWorld.actorIndex]].length - 2]);
			}else{
				handleCommand(GameWorld.actionFlags[GameWorld.actorKinds[GameWorld.actorIndex]][GameWorld.activeSlot]);
			}
			resetInputState();
			return;
		}
	}
	
	/**
	 * Counts entries 1 to length-3 that lack bit 1024 and are not 43, leaving the result in
	 * dialogSkip. On screen 18 every entry counts. For example, the row {x,1,1024|5,43,y,z} gives
	 * 1.
	 */
	private static void countSelectable(){
		GameWorld.dialogSkip = 0;
		for(int a = 1; a < GameWorld.itemXs.length - 2; a++){
			if((GameWorld.itemXs[a] & 1024) == 0 && GameWorld.itemXs[a] != 43){
				GameWorld.dialogSkip++;
			}else if(GameWorld.actorKinds[GameWorld.actorIndex] == 18){
				GameWorld.dialogSkip++;
			}
		}
	}
	
	/**
	 * Draws a shape centred on x=64 at row 74, followed by 0 to 3 dots. dotCount steps 1, 2, 3, 0
	 * on successive calls, so the dots animate over four frames.
	 */
	private static void drawCounter(Graphics g, int type, int i, int j, int k){
		int l = measureShape(getShape(type));
		int i1 = measureShape(encodeText("."));
		int j1 = 0;
		GameWorld.animFrame = -1;
		GameWorld.engine.setState(2);
		int k1 = 64 - (l >> 1);
		drawShapeById(g, type, k1, 74, 6);
		// The dots start after the shape's width plus animFrame, as left by drawShapeById.
		k1 += l + GameWorld.animFrame;
		GameWorld.dotCount = ++GameWorld.dotCount % 4;
		for(int l1 = 0; l1 < GameWorld.dotCount; l1++){
			drawNumber(g, encodeText("."), k1, 74, 6);
			k1 += i1;
		}
	}
}
