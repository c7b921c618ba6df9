/*
 * Holds the game's shared state in static fields and coordinates pausing and resuming, per-level
 * audio, replies from an online service and saving to persistent records. The lifecycle calls
 * (hideNotify, resume, pause) use the bits of stateFlags to decide whether audio must be stopped
 * or restarted and whether progress must be written. Server replies arrive in handleResponse; each
 * one updates the session or leaderboard fields and then advances the request sequence through
 * runOperation with menuIndex2. Progress and settings are packed into two byte records, one per
 * method, in a fixed field order that a reader has to follow exactly.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

/**
 * Every field is static, so all methods work on one shared set of state whatever instance they run
 * on; only startGame and the platform callbacks hideNotify and playerUpdate need the instance.
 */
public final class GameWorld extends Canvas implements Runnable, PlayerListener {

	private static GameWorld canvasInstance;
	private static boolean initialized;
	private static boolean dirty;
	/**
	 * Bit flags tested by resume and pause: bit 1 must be set for pause to save anything, bit 4
	 * together with isBusy lets resume proceed, and bit 2 marks that a resume has already run,
	 * while bit 8 blocks one.
	 */
	public static int stateFlags;
	public static Random random;
	public static short autoSaveDelay;
	/**
	 * Quarter-wave table read by sin at index angle/2; sin can reach indices 0 through 45, so the
	 * table needs at least 46 entries.
	 */
	private static final short[] sinTable;

	private static Hashtable params;
	private static String sessionId;
	private static String accountKey;
	private static String leaderboardCdn;
	private static Splatterhouse game;
	private static String cdnUrl;
	private static String fallbackText;
	private static int[] menuOffsets = {0, 3};
	private static int[] bankOffsets = {0, 0xb, 0x2c, 0x3d};
	private static int[] frameOffsets = {
		0, 1, 2, 6, 0xb, 0x13, 0x16, 0x19, 0x20, 0x27, 0x2a, 0x2c, 0x2d, 0x36,
		0x37, 0x38, 0x39, 0x3b, 0x3c, 0x3d
	};
	private static String altText;
	private static Settings leaderboard;
	private static int[] dataFileOffsets;
	private static String defaultText;
	private static byte animFrame3;
	private static short[] imageCoordX;
	private static short[][] animData;
	private static int[] actorSlots;
	private static boolean hasBonus;
	private static int menuIndex;
	private static boolean isBusy;
	private static boolean acquiring;
	private static Player[] players;
	private static int[] cellCounts;
	private static int[] actorIndices;
	private static byte currentTrack3;
	private static int currentTrack;
	private static int pendingSoundId;
	public static int bestScore;
	private static Hud hud;
	private static int currentTrack2;
	public static int currentLevel;
	private static boolean audioLoopWaiting;
	private static int activeSlot2;
	static boolean gameOver2;
	private static boolean leaderboardOn;
	private static boolean musicOn;
	private static boolean sfxOn;
	public static boolean flag2;
	private static boolean bonusCSpawned;
	public static boolean flag4;
	public static boolean autoFire;
	public static boolean flag6;
	public static boolean hasPowerUps;
	public static boolean easyMode;
	private static boolean isInitialized;
	private static int menuIndex2;
	static GameObject[] objects;
	private static boolean[] slotFlags;
	private static String statusText;
	private static int pageIndex;
	private static int leaderboardMax;
	public static int cameraX2;
	public static boolean firePressed;
	public static boolean debugMode2;
	public static boolean downPressed;
	private static boolean[] buttonStates;
	private static boolean allDone;
	public static int bossPhase2;
	public static int bonusPoints;
	/**
	 * Running total that grows by the whole seconds since frameStart2 on each pause or
	 * markStarted, unless it holds -1, which turns that counting off.
	 */
	private static int ammo;
	private static long frameStart2;
	public static int hitCount2;
	public static int comboCount;
	public static int armor;
	private static int actionCount2;
	public static int bombs;
	public static int hits;
	public static int energy;
	public static int ammo2;
	private static int bonusCount;
	private static boolean doorOpen;
	private static boolean flagC;
	public static boolean flagE;
	private static boolean crouchHeld;
	public static boolean attackHeld;
	public static boolean flagK;
	public static boolean dashHeld;
	public static boolean fastMode2;
	public static boolean flagQ;
	private static boolean allDoneLatched;
	private static boolean[] buttonStates2;
	public static int continues;
	/**
	 * Ten values written by saveProgress and read back by loadProgress; a zero in slot 0 makes
	 * both methods call initHighScores first.
	 */
	private static int[] bossScore;
	private static int boardId;
	private static Vector leaderboardPages;
	/**
	 * Table for the leaderboard page being built: row 0 holds boardId in column 0, later rows hold
	 * name, ".", score and the fifth field of the record.
	 */
	private static String[][] scoreRows;
	static int currentVoice;
	private static int hasSub;
	private static int flag1;
	static int currentPlayer;
	static int currentHeatLevel;
	static int currentDifficulty;
	static boolean bossActive;
	static int lastState;
	private static boolean resumed;

	/**
	 * Resumes only when autoSaveDelay is zero or negative; with a positive delay the canvas stays
	 * as it is.
	 */
	public final void hideNotify() {
		if ( autoSaveDelay <= 0 ) {
			resume();
		}
	}
	/**
	 * Clears input first, so held keys do not carry over even when the flag checks below return
	 * early.
	 */
	public static void resume() {
		resetInputState();
		if ( ( stateFlags & 4 ) != 4 || !isBusy ) {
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
			// pendingSoundId and its cell count into currentTrack, then closes all eight player
			// slots so they can be opened fresh.
			if ( !isInitialized ) {
				isInitialized = true;
				if ( currentTrack3 >= 0 ) {
					if ( ( pendingSoundId = actorIndices[currentTrack3] ) > 0 ) {
						pendingSoundId--;
					}
					currentTrack = cellCounts[currentTrack3];
				}
				for (int i = 0; i < 8; ++i) {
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
			// Adds elapsed whole seconds, e.g. 4500 ms since frameStart2 adds 4; a value of -1 is
			// left as it is.
			if ( ammo != -1 ) {
				ammo += (int) ( ( now - frameStart2 ) / 1000L );
			}
			saveSettings();
			writeScoreTable();
			// Clearing every bit means resume returns early until the flags are set again.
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
		// A nonzero HTTP code is stored in menuIndex and Settings.ready is cleared; the method
		// returns before runOperation, so the request sequence stops here until finishRequest
		// advances it.
		if ( httpCode != 0 ) {
			menuIndex = httpCode;
			Settings.ready = false;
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
				// The user email goes into both accountKey and fallbackText; it is stored before
				// saveSnapshot and applyServerState run.
				fallbackText = accountKey = (String) resp.get( "user_email" );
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
				int i = 0;
				// A pageIndex of -1 starts a new table sized for this reply plus the header row.
				if ( pageIndex == -1 ) {
					scoreRows = new String[records.size() + 1][4];
					leaderboard.setRowLimit( records.size() );
					scoreRows[0][0] = "" + boardId + "";
				}
				for (Enumeration e = records.elements(); e.hasMoreElements();) {
					String[] row = (String[]) e.nextElement();
					// The eleventh field sets how many rows this page may hold, capped by
					// leaderboardMax when that is nonzero; text that cannot be parsed gives 0.
					if ( row[10] != null ) {
						try {
							i = Integer.parseInt( row[10] );
						}
						catch ( Exception ignored ) {
							i = 0;
						}
						if ( leaderboardMax != 0 && i > leaderboardMax ) {
							i = leaderboardMax;
						}
						// A tenth field of "1" with a nonzero limit replaces the table with one
						// sized limit + 1 and sets the row limit to match.
						if ( row[9] != null && row[9].compareTo( "1" ) == 0 && i != 0 ) {
							scoreRows = new String[i + 1][4];
							leaderboard.setRowLimit( i );
							scoreRows[0][0] = "" + boardId + "";
						}
					}
					leaderboard.addRow( row[0] );
					scoreRows[slot][0] = row[0];
					scoreRows[slot][1] = ".";
					scoreRows[slot][2] = "" + parseScore( row[1] ) + "";
					scoreRows[slot++][3] = row[4];
					// Example: rowCount 0 and a limit of 5 fill slots 1 to 5; after slot 5 the
					// slot becomes 6, which is greater than 5, so the loop stops.
					if ( slot > i ) {
						break;
					}
				}
				// Once the row count passes the limit the page counts as complete: it is appended
				// to leaderboardPages and scoreRows is cleared so the next reply starts a new
				// table.
				if ( leaderboard.rowCount() > i ) {
					if ( leaderboardPages == null ) {
						leaderboardPages = new Vector();
					}
					if ( records.size() == 0 ) {
						int idx = 0;
						if ( leaderboardMax != 0 && idx > leaderboardMax ) {
							idx = leaderboardMax;
						}
						( scoreRows = new String[idx + 1][4] )[0][0] = "" + boardId + "";
					}
					leaderboardPages.addElement( scoreRows );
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
		runOperation( ++menuIndex2 );
	}

	/**
	 * Advances the sequence first and only then clears the stored error code, so runOperation
	 * still sees the old menuIndex.
	 */
	public static void finishRequest() {
		runOperation( ++menuIndex2 );
		menuIndex = 0;
	}

	public static final int cos(int degrees) {
		// Shifts the angle by 90 and lets sin wrap it, e.g. cos(180) calls sin(-90), which wraps
		// to 270 and returns sinTable[45].
		return sin( 90 - degrees );
	}

	// Looks up a quarter-wave table sampled every two degrees.
	public static int sin(int degrees) {
		int i;
		// Java's % keeps the sign of the dividend, so -30 gives -30 and 360 is added to make 330.
		if ( ( i = degrees % 360 ) < 0 ) {
			i += 0x168;
		}
		// Angles from 90 to 269 return negated entries and angles below 90 or from 270 up return
		// positive ones, e.g. 200 gives -sinTable[10] and 300 gives sinTable[30].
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
		if ( ammo != -1 ) {
			ammo += (int) ( ( ms - frameStart2 ) / 1000L );
		}
		// Sets resumed and stores 255 in lastState.
		resumed = true;
		lastState = 255;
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
				if ( hasBonus ) {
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
				if ( actorSlots.length <= 1 ) {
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
		Player p = player;
		// Only endOfMedia events go on; other player events are ignored.
		if ( type != "endOfMedia" ) {
			return;
		}
		try {
			int i;
			// Finds the slot of the finished player among the eight; if it is not there, i becomes
			// 8 and the exception that follows is caught below.
			for (i = 0; i < 8 && players[i] != p; ++i) {
			}
			if ( actorIndices[i] != 0 ) {
				// The slot's count works as the number of plays left: e.g. 2 drops to 1 and the
				// slot is stored in currentTrack2 for another play, while 1 drops to 0 and nothing
				// is stored.
				if ( --actorIndices[i] != 0 ) {
					currentTrack2 = i;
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
	public static void handleKey(int mode) {
		switch ( currentLevel ) {
			case 1:
				if ( mode == 0 ) {
					acquirePlayer( 0x8001 );
				}
				if ( mode == 1 ) {
					queueSound( 0x8001, -1 );
				}
				if ( mode == 2 ) {
					queueTrack( 0x8001 );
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
					queueTrack( 0x8002 );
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
					queueTrack( 0x8003 );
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
					queueTrack( 0x8004 );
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
					queueTrack( 0x8005 );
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
					queueTrack( 0x8007 );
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
					queueTrack( 0x8004 );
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
					queueTrack( 0x8009 );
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
					queueTrack( 0x8002 );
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
					queueTrack( 0x800a );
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
					queueTrack( 0x800d );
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
					queueTrack( 0x8008 );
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
					queueTrack( 0x8008 );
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
					queueTrack( 0x8008 );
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
					queueTrack( 0x8011 );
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
					queueTrack( 0x8008 );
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
					queueTrack( 0x8007 );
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
					queueTrack( 0x8008 );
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
					queueTrack( 0x8002 );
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
					queueTrack( 0x8010 );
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
					queueTrack( 0x8012 );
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
					queueTrack( 0x8014 );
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
						queueTrack( 0x800a );
					}
					queueSound( 0x800b, -1 );
				}
				if ( mode == 2 ) {
					queueTrack( 0x800b );
					return;
				}
				break;
			case 26:
				if ( mode == 1 ) {
					queueSound( 0x8006, 1 );
				}
				if ( mode == 2 ) {
					queueTrack( 0x8006 );
					return;
				}
				break;
			case 27:
				if ( mode == 1 ) {
					if ( !isPlaying( 0x800c ) ) {
						queueTrack( 0x800d );
					}
					queueSound( 0x800c, -1 );
				}
				if ( mode == 2 ) {
					queueTrack( 0x800c );
					return;
				}
				break;
			case 28:
				if ( mode == 1 ) {
					if ( !isPlaying( 0x8013 ) ) {
						queueTrack( 0x8012 );
					}
					queueSound( 0x8013, -1 );
				}
				if ( mode == 2 ) {
					queueTrack( 0x8013 );
					return;
				}
				break;
			case 30:
				if ( mode == 1 ) {
					queueSound( 0x800f, -1 );
				}
				if ( mode == 2 ) {
					queueTrack( 0x800f );
					return;
				}
				break;
			case 31:
				if ( mode == 1 ) {
					queueSound( 0x8010, -1 );
				}
				if ( mode == 2 ) {
					queueTrack( 0x8010 );
					return;
				}
				break;
			case 32:
				if ( mode == 1 ) {
					if ( !isPlaying( 0x8015 ) ) {
						queueTrack( 0x8014 );
					}
					queueSound( 0x8015, -1 );
				}
				if ( mode == 2 ) {
					queueTrack( 0x8015 );
					return;
				}
				break;
			case 33:
				if ( mode == 1 ) {
					if ( !isPlaying( 0x8016 ) ) {
						queueTrack( 0x8015 );
					}
					queueSound( 0x8016, -1 );
				}
				if ( mode == 2 ) {
					queueTrack( 0x8016 );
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
					queueTrack( 0x8000 );
					return;
				}
				break;
		}
	}

	/**
	 * Writes record 0 in this order: activeSlot2, gameOver2, currentVoice, flag1,
	 * currentDifficulty, currentHeatLevel, currentPlayer, hasSub, then ten bossScore values;
	 * loadProgress reads the same order, so both methods must change together.
	 */
	private static void saveProgress() {
		// While bossActive is set, saving and loading are both skipped.
		if ( bossActive ) {
			return;
		}
		ByteArrayOutputStream baos;
		writeValue( baos = new ByteArrayOutputStream( 512 ), activeSlot2 );
		baos.write( gameOver2
				? 1
				: 0 );
		// A single byte keeps only the low 8 bits, e.g. 300 is stored as 44 and read back as 44.
		baos.write( (byte) currentVoice );
		baos.write( (byte) flag1 );
		writeValue( baos, currentDifficulty );
		baos.write( (byte) currentHeatLevel );
		baos.write( (byte) currentPlayer );
		baos.write( (byte) hasSub );
		// Fills in default high scores before writing, so a zeroed table is never saved.
		if ( bossScore[0] == 0 ) {
			initHighScores();
		}
		for (int i = 0; i < 10; ++i) {
			writeValue( baos, bossScore[i] );
		}
		writeRecord( 0, baos );
		tickElapsed();
	}

	private static void loadProgress() {
		if ( bossActive ) {
			return;
		}
		ByteArrayInputStream bais;
		// A missing or empty record leaves the loaded values untouched; instead it resets
		// activeSlot2, turns the leaderboard on and enters level 1.
		if ( ( bais = readRecord( 0 ) ) != null && bais.available() != 0 ) {
			activeSlot2 = readValue( bais );
			gameOver2 = bais.read() == 1;
			currentVoice = bais.read();
			flag1 = bais.read();
			currentDifficulty = readValue( bais );
			currentHeatLevel = bais.read();
			currentPlayer = bais.read();
			hasSub = bais.read();
			for (int i = 0; i < 10; ++i) {
				bossScore[i] = readValue( bais );
			}
		} else {
			activeSlot2 = 0;
			leaderboardOn = true;
			enterLevel( 1 );
		}
		if ( bossScore[0] == 0 ) {
			initHighScores();
		}
		tickElapsed();
	}

	/**
	 * Writes record 1: bestScore, thirteen flags, seven buttonStates, thirteen counters through
	 * cameraX2, ten more flags, seven buttonStates2 and continues. Any reader has to take them in
	 * exactly this order.
	 */
	private static void saveSettings() {
		ByteArrayOutputStream baos;
		writeValue( baos = new ByteArrayOutputStream( 512 ), bestScore );
		baos.write( musicOn
				? 1
				: 0 );
		baos.write( sfxOn
				? 1
				: 0 );
		baos.write( flag2
				? 1
				: 0 );
		baos.write( bonusCSpawned
				? 1
				: 0 );
		baos.write( flag4
				? 1
				: 0 );
		baos.write( autoFire
				? 1
				: 0 );
		baos.write( flag6
				? 1
				: 0 );
		baos.write( firePressed
				? 1
				: 0 );
		baos.write( hasPowerUps
				? 1
				: 0 );
		baos.write( debugMode2
				? 1
				: 0 );
		baos.write( downPressed
				? 1
				: 0 );
		baos.write( easyMode
				? 1
				: 0 );
		baos.write( allDone
				? 1
				: 0 );
		for (int i = 0; i < 7; ++i) {
			baos.write( buttonStates[i]
					? 1
					: 0 );
		}
		writeValue( baos, bossPhase2 );
		writeValue( baos, bonusPoints );
		// A -1 in ammo is written as it is, so the value that turns off time counting survives a
		// restart.
		writeValue( baos, ammo );
		writeValue( baos, hitCount2 );
		writeValue( baos, comboCount );
		writeValue( baos, armor );
		writeValue( baos, actionCount2 );
		writeValue( baos, bombs );
		writeValue( baos, hits );
		writeValue( baos, energy );
		writeValue( baos, ammo2 );
		writeValue( baos, bonusCount );
		writeValue( baos, cameraX2 );
		baos.write( doorOpen
				? 1
				: 0 );
		baos.write( flagC
				? 1
				: 0 );
		baos.write( flagE
				? 1
				: 0 );
		baos.write( crouchHeld
				? 1
				: 0 );
		baos.write( attackHeld
				? 1
				: 0 );
		baos.write( flagK
				? 1
				: 0 );
		baos.write( dashHeld
				? 1
				: 0 );
		baos.write( fastMode2
				? 1
				: 0 );
		baos.write( flagQ
				? 1
				: 0 );
		baos.write( allDoneLatched
				? 1
				: 0 );
		for (int i = 0; i < 7; ++i) {
			baos.write( buttonStates2[i]
					? 1
					: 0 );
		}
		writeValue( baos, continues );
		writeRecord( 1, baos );
		tickElapsed();
	}

}
