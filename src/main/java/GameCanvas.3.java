/*
 * Runs a stack of menu screens on the canvas: levelIds holds a screen id per depth, stackDepth
 * indexes the top one, and each screen's items are flag words in cellFlags/cellFlagTable, where
 * bit 1024 hides an item. tick reads keys, moves cursorRow/cursorCol over the visible items, runs
 * the timers of screens 9 and 10, and on a select or soft-key press looks up actionTable and hands
 * the code to runScreenAction. That method calls pushScene, popScene and setScene, or changes
 * gameState. paintScreen, paintMenuItems, paintSelector, paintStatus and paintSoftKeys draw the
 * result from the same static state, sharing font and shape state through Hud. paintMenuItems
 * depends on itemCount, which countVisibleItems fills.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{
	
	private static long frameStartTime;
	private static long frameTime;
	private static long elapsedTime;
	private static long pauseTime;
	
	private static long clearedKeys;
	
	private static final int[][] defaultFlags;
	
	public static GameCanvas instance;
	
	private static int drawFlags;
	
	public static Random random;
	
	public static int screenWidth;
	public static int screenHeight;
	
	public static short pauseTimeout;
	
	public static Splatterhouse midlet;
	
	private static boolean isOfficialBuild;
	
	private static long delayTicks;
	
	public static int gameState;
	
	static Sprite[] sprites;
	
	static Menu menuAssets;
	
	private static Actor cursor;
	
	private static Actor cursorSprite;
	
	private static Actor markSprite;
	private static Actor effectSprite;
	private static Actor extraSprite;
	
	public static int currentLevel;
	
	public static int viewHeight;
	public static int areaWidth;
	public static int mainY;
	
	private static int headerHeight;
	
	private static int selectedIndex;
	
	/**
	 * Flag words of the current screen's items; index 0 and the last two entries are not items, so
	 * loops run from 1 to length - 3.
	 */
	private static int[] cellFlags;
	
	/**
	 * Screen id per stack depth; a non-zero levelIds[0] switches drawing to a plain black
	 * background and a layout based on mainY and viewHeight.
	 */
	private static int[] levelIds;
	
	/**
	 * Read at stackDepth - 1 as the row chosen on the screen below the top one.
	 */
	private static int[] actionQueue;
	
	private static int[] counters;
	
	/**
	 * One row per wrapped text line, holding the text id and the line's index within that text.
	 */
	private static int[][] layouts;
	
	private static int[] highScores;
	
	private static String[][] menuText;
	
	private static int menuCount;
	
	/**
	 * First visible line of a scrolled text; tick keeps it within 0..menuCount - pageSize.
	 */
	private static int messageScroll;
	
	private static int pageSize;
	
	private static int currentChar;
	
	private static int itemCount;
	
	/**
	 * Index into cellFlags of the highlighted item, while cursorCol is its 1-based slot among the
	 * at most rowCount rows on screen.
	 */
	private static int cursorRow;
	
	private static int stackDepth;
	
	/**
	 * Millisecond accumulator for the timed screens; -1 means the timer has not started yet.
	 */
	private static long lastUpdate;
	
	private static int cursorCol;
	
	private static int rowCount;
	
	private static boolean soundEnabled;
	
	private static short[][] animA;
	private static short[][] animB;
	
	private static int[][] cellFlagTable;
	
	private static byte[][] actionTable;
	
	/**
	 * A 64x64 ARGB tile buffer, refilled only when fillColor no longer matches the requested
	 * color.
	 */
	private static int[] animTable;
	
	private static int fillColor;
	
	static int animPhase;
	
	private static int direction;
	
	static int cameraX2;
	
	static int cameraY2;
	
	static int bonus;
	
	static int pageIndex;
	
	static int chapter;
	
	private static long bonusTimer;
	
	static int frameCounter;
	
	static int cursorX2;
	
	private static int[][] levelTable;
	
	static boolean hardMode;
	
	private static boolean cleared;
	
	private static boolean retreating;
	
	static int alpha;
	
	/**
	 * Set once the state-4 background has been rendered into fontImage; after that, later state-4
	 * frames only copy that image.
	 */
	private static boolean offscreenReady;
	
	private static Image fontImage;
	
	private static Graphics fontGraphics;
	
	private static void paintScreen(Graphics g, int backgroundColor, boolean showFooterFrame) {
		Hud.reset();
		Hud.setFont(2);
		// Short screens that are showing wrapped text get a plain black background only.
		if (screenHeight < 200 && menuCount > 0) {
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			return;
		}
		
		if (levelIds[0] != 0) {
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
		} else {
			if (gameState == 4) {
				// 背景只绘制一次，之后从离屏图像复制
				if (!offscreenReady) {
					offscreenReady = true;
					fontImage = Image.createImage(screenWidth, screenHeight);
					fontGraphics = fontImage.getGraphics();
					fontGraphics.setClip(0, 0, screenWidth, screenHeight);
					fontGraphics.setColor(0);
					fontGraphics.fillRect(0, 0, screenWidth, screenHeight);
					// The first state-4 call draws the background into fontImage, so its
					// backgroundColor is baked into the cached copy.
					sprites[54].paint(fontGraphics, 1, 0, screenWidth >> 1, screenHeight >> 1, 0);
					if (backgroundColor != 0) {
						fillTiledBackground(fontGraphics, 0, 0, screenWidth, screenHeight, backgroundColor);
					}
				}
				
				g.drawImage(fontImage, 0, 0, 0);
			} else {
				g.setClip(0, 0, screenWidth, screenHeight);
				g.setColor(0);
				g.fillRect(0, 0, screenWidth, screenHeight);
				sprites[54].paint(g, 1, 0, screenWidth >> 1, screenHeight >> 1, 0);
				if (backgroundColor != 0) {
					fillTiledBackground(g, 0, 0, screenWidth, screenHeight, backgroundColor);
				}
			}
			
			if (sprites[58] != null) {
				if (isOfficialBuild) {
					sprites[58].paint(g, 2, 0, screenWidth >> 1, 0, 0);
				} else {
					sprites[58].paint(g, 1, 0, screenWidth >> 1, 0, 0);
				}
				
				// The alternative footer sits fontHeight + 2 above the bottom edge, which is the
				// same height as the soft-key bar drawn by paintSoftKeys.
				if (showFooterFrame) {
					sprites[58].paint(g, 0, 0, screenWidth >> 1, screenHeight, 0);
				} else {
					int j = Hud.fontHeight + 2;
					sprites[55].paint(g, 11, 0, 0, screenHeight - j, 0);
				}
			}
		}
	}
	
	private static void onMenuAction(int menuItem, int step) {
		int soundVolume;
		switch (menuItem) {
			case 1:
				// Only item 1 has an action, which toggles sound and the HUD icon; the step
				// argument is not read.
				if (soundEnabled) {
					soundEnabled = false;
					Hud.setSoundIcon(false);
				} else {
					soundEnabled = true;
					Hud.setSoundIcon(true);
					if (levelIds[0] != 0) {
						return;
					}
					
					// soundEnabled was set just above, so the value passed here is 1.
					if (soundEnabled) {
						soundVolume = 1;
					} else {
						soundVolume = 2;
					}
					
					controlSound(soundVolume);
				}
				break;
		}
	}
	
	private static void tick(long deltaTime) {
		// Screen 17 saves, calls popScene and returns to gameState 1 before any key is processed.
		if (levelIds[stackDepth] == 17) {
			saveState();
			popScene();
			gameState = 1;
			return;
		}
		
		if (levelIds[stackDepth] == 1) {
			if (isPressed(32784L)) {
				onMenuAction(cursorRow, -1);
			} else if (isPressed(65600L)) {
				onMenuAction(cursorRow, 1);
			} else if (isPressed(16416L)) {
				onMenuAction(cursorRow, 1);
			}
		}
		
		if (levelIds[stackDepth] == 9) {
			// The first tick stores its delta instead of adding it to -1, so a first delta of 40
			// gives 40 rather than 39; after 5000 ms the timer resets and screen 10 is pushed.
			if (lastUpdate == -1L) {
				lastUpdate = deltaTime;
			} else {
				lastUpdate += deltaTime;
			}
			
			if (lastUpdate >= 5000L) {
				lastUpdate = -1L;
				pushScene(10);
			}
		} else if (levelIds[stackDepth] == 10) {
			if (lastUpdate == -1L) {
				lastUpdate = deltaTime;
			} else {
				lastUpdate += deltaTime;
			}
			
			if (lastUpdate >= 20000L) {
				restartLevel();
			}
			
			// On screen 10 the cursor has only rows 1 and 2, and moving past either end wraps to
			// the other one; cursorRow and cursorCol move together.
			if (isReleased(131076L)) {
				--cursorRow;
				--cursorCol;
				if (cursorRow <= 0) {
					cursorRow = 2;
					cursorCol = 2;
				}
			} else if (isReleased(262400L)) {
				++cursorRow;
				++cursorCol;
				if (cursorRow > 2) {
					cursorRow = 1;
					cursorCol = 1;
				}
			}
		} else if (menuCount > 0) {
			// Example: with menuCount 12 and pageSize 5, messageScroll stops at 7 so that the last
			// page stays full.
			if (isReleased(131076L) && messageScroll > 0) {
				--messageScroll;
			}
			
			if (isReleased(262400L) && messageScroll + pageSize < menuCount) {
				++messageScroll;
			}
		} else if (!isReleased(131076L) && !isPressed(131076L)) {
			if (isReleased(262400L) || isPressed(262400L)) {
				// Skips hidden items, and on screen 1 also skips row 2 when Hud.cellIndex has at
				// most one entry. Wrapping to row 1 sets cursorCol to -10 so the increment below
				// gives -9, which is then turned into 1.
				do {
					++cursorRow;
					if (cursorRow > cellFlags.length - 3) {
						cursorRow = 1;
						cursorCol = -10;
					}
				} while (((cellFlags[cursorRow] & 1024) != 0) || ((Hud.cellIndex.length <= 1 && levelIds[stackDepth] == 1 && cursorRow == 2)));
				
				++cursorCol;
				if (cursorCol == -9) {
					cursorCol = 1;
				} else if (cursorCol > rowCount) {
					cursorCol = rowCount;
				}
			}
		} else {
			// Upward move mirroring the one above: wrapping puts cursorRow on the last item and
			// cursorCol to -10, which becomes -11 and then rowCount.
			do {
				--cursorRow;
				if (cursorRow <= 0) {
					cursorRow = cellFlags.length - 3;
					cursorCol = -10;
				}
			} while (((cellFlags[cursorRow] & 1024) != 0) || ((Hud.cellIndex.length <= 1 && levelIds[stackDepth] == 1 && cursorRow == 2)));
			
			--cursorCol;
			if (cursorCol == -11) {
				cursorCol = rowCount;
			} else if (cursorCol <= 0) {
				cursorCol = 1;
			}
		}
		
		if (!isPressed(16416L) && !isPressed(4096L)) {
			// This key runs the last entry of the screen's action row, except on screen 15 while
			// row 1 is selected; select keys run the entry for cursorRow, except on screen 9.
			if (isPressed(8192L) && (levelIds[stackDepth] != 15 || cursorRow != 1)) {
				runScreenAction(actionTable[levelIds[stackDepth]][actionTable[levelIds[stackDepth]].length - 1]);
				resetInput();
			}
		} else if (levelIds[stackDepth] != 9) {
			runScreenAction(actionTable[levelIds[stackDepth]][cursorRow]);
			resetInput();
		}
	}
	
	private static void countVisibleItems() {
		itemCount = 0;
		
		// 带 0x400 标志的菜单项是隐藏的
		for (int i = 1; i < cellFlags.length - 2; ++i) {
			// Items with value 43 are left out of the count like hidden ones, but on screen 18
			// every entry counts. Example: with a cellFlags length of 6, indices 1..3 are checked.
			if ((cellFlags[i] & 1024) == 0 && cellFlags[i] != 43) {
				++itemCount;
			} else if (levelIds[stackDepth] == 18) {
				++itemCount;
			}
		}
	}
	
	private static void paintMenuItems(Graphics g) {
		// Screen 1 is drawn by paintSelector instead.
		if (levelIds[stackDepth] == 1) {
			return;
		}
		
		if (itemCount > 0) {
			int icount = itemCount > rowCount ? rowCount : itemCount;
			// j is the centre line of the list, placed 8 pixels below the midpoint between
			// headerHeight and the bottom; screens 3, 6, 14 and 16 move it down by 12, and screen
			// 4 by 8.
			int j = (screenHeight + headerHeight >> 1) + 8;
			if (levelIds[stackDepth] == 3
					|| levelIds[stackDepth] == 4
					|| levelIds[stackDepth] == 6
					|| levelIds[stackDepth] == 14
					|| levelIds[stackDepth] == 16) {
				j += 12;
				if (levelIds[stackDepth] == 4) {
					j -= 4;
				}
			}
			
			if (levelIds[0] != 0) {
				j = mainY + 16 + (viewHeight >> 1);
				if (levelIds[stackDepth] == 16 || levelIds[stackDepth] == 6) {
					j += 8;
				}
			}
			
			int w = sprites[55].frameWidth(0, 0);
			// Row pitch is 1.5 font heights, raised to 3/4 of the sprites[55] frame-1 height when
			// there are more than two rows.
			int h = Hud.fontHeight * 3 / 2;
			if (rowCount > 2 && h < 3 * sprites[55].frameHeight(1, 0) / 4) {
				h = 3 * sprites[55].frameHeight(1, 0) / 4;
			}
			
			// Centre y of the first row. Example: j = 168, icount = 4, h = 18 gives 132, so the
			// rows sit at 132, 150, 168 and 186.
			int arraysize = j - icount * h / 2;
			int l = 0;
			int[] ai = new int[rowCount];
			if (itemCount > rowCount) {
				// 列表可滚动：以当前光标为中心收集可见的菜单项
				if (cursorCol >= rowCount) {
					cursorCol = rowCount;
				}
				
				int k = cursorCol - 1;
				int index = 1;
				// ai holds the cellFlags index for each on-screen slot. The cursor item goes in
				// slot cursorCol - 1, earlier visible items fill the slots before it going
				// backwards, and later ones fill the slots after it; a slot left at 0 is not
				// drawn.
				ai[cursorCol - 1] = cursorRow;
				
				for (int x2 = cursorRow - 1; x2 > 0 && k != 0; --x2) {
					if ((cellFlagTable[levelIds[stackDepth]][x2] & 1024) == 0) {
						ai[--k] = x2;
						++index;
					}
				}
				
				for (int x2 = cursorRow + 1; x2 < cellFlags.length - 2 && index != rowCount; ++x2) {
					if ((cellFlagTable[levelIds[stackDepth]][x2] & 1024) == 0) {
						ai[index++] = x2;
					}
				}
			} else {
				for (int k = 1; k < cellFlags.length - 2; ++k) {
					if ((cellFlagTable[levelIds[stackDepth]][k] & 1024) == 0) {
						ai[l++] = k;
					}
				}
			}
			
			Hud.reset();
			Hud.setFont(0);
			int k1 = Hud.cellIndex.length;
			
			for (int k = 0; k < icount; ++k) {
				if (ai[k] != 0) {
					g.setClip(0, 0, screenWidth, screenHeight);
					int x2;
					if (levelIds[stackDepth] == 18) {
						// On screen 18, entries past Hud.cellIndex.length take their text from
						// animB, while the others map through Hud.cellIndex and Hud.shapeMap.
						if (ai[k] > k1) {
							if (cursorRow == ai[k]) {
								x2 = Hud.measureWidth(animB[selectedIndex]);
							} else {
								x2 = Hud.measureWidth(animB[cursorRow - 1]);
							}
						} else {
							x2 = Hud.measureWidth(Hud.shapes[Hud.shapeMap[Hud.cellIndex[ai[k] - 1]]]);
						}
					} else {
						x2 = Hud.measureCell(cellFlags[ai[k]]);
					}
					
					if (x2 > screenWidth) {
						x2 = screenWidth;
					}
					
					int y2 = arraysize + k * h;
					if (ai[k] == cursorRow) {
						int i1;
						// The highlight bar is made of whole tiles of width w, at least one, and
						// centred on the screen. Example: x2 = 100 and w = 32 give 3 tiles (96 px)
						// starting at x = 72 on a 240-wide screen, with end caps at 72 and 168.
						if ((i1 = x2 / w) == 0) {
							++i1;
						}
						
						int j1 = w * i1;
						
						for (int l1 = 0; l1 < i1; ++l1) {
							sprites[55].paint(g, 0, 0, (screenWidth - j1 >> 1) + w * l1, y2, 0);
						}
						
						sprites[55].paint(g, 1, 0, screenWidth - j1 >> 1, y2, 0);
						sprites[55].paint(g, 2, 0, screenWidth + j1 >> 1, y2, 0);
						if (levelIds[0] != 0) {
							Hud.reset();
							Hud.setFont(2);
						} else {
							Hud.reset();
							Hud.setFont(1);
						}
					}
					
					int i2 = y2 - h / 2;
					int j2 = screenWidth;
					int k2 = h;
					if (levelIds[stackDepth] == 18) {
						if (ai[k] > k1) {
							if (cursorRow == ai[k]) {
								Hud.drawShape(g, animB[selectedIndex], 0, i2, j2, k2);
							} else {
								Hud.drawShape(g, animB[cursorRow - 1], 0, i2, j2, k2);
							}
						} else {
							Hud.drawShape(g, Hud.shapes[Hud.shapeMap[Hud.cellIndex[ai[k] - 1]]], 0, i2, j2, k2);
						}
					} else {
						Hud.drawCell(g, cellFlags[ai[k]], 0, i2, j2, k2, 0, 3);
					}
					
					// The font is reset to 0 after each item so that only the selected row uses
					// the highlight font.
					Hud.reset();
					Hud.setFont(0);
				}
			}
			
			if (itemCount > rowCount) {
				Hud.reset();
				Hud.setFont(2);
				// The scroll marks go 8 px above the first row and 8 - h/4 px below the last row.
				if ((cellFlags[0] & 255) != 43) {
					int l2 = arraysize - 8;
					int i3 = arraysize + (rowCount - 1) * h + (arraysize - l2 - h / 4);
					cursorSprite.animate();
					markSprite.animate();
					g.setClip(0, 0, screenWidth, screenHeight);
					sprites[55].paint(g, cursorSprite.frame, cursorSprite.animIndex, screenWidth >> 1, l2, 0);
					sprites[55].paint(g, markSprite.frame, markSprite.animIndex, screenWidth >> 1, i3, 0);
				}
			}
			
		}
	}
	
	private static void runScreenAction(byte i) {
		int action = i;
		// Some codes redirect to another code by setting action and breaking out of the switch,
		// which goes around the loop again; case 13 takes the code from actionTable for cursorRow.
		while (true) {
			switch (action) {
				case 0: // '\0'
					return;
					
				case 31: // '\037'
					buildStageTable(true);
					pushScene(18);
					return;
					
				case 2: // '\002'
					layoutList();
					pushScene(2);
					return;
					
				case 20: // '\024'
					pushScene(11);
					return;
					
				case 21: // '\025'
					cleared = false;
					if (direction != 23 && findGroup(direction) == 0 && animPhase == 1) {
						action = 20;
						break;
					}
					
					// Clears bit 1024 (mask 0xFFFFFBFF) on every item of screens 12 and 13, then
					// hides the ones that do not apply again.
					for (int k = 1; k < cellFlagTable[12].length - 2; ++k) {
						cellFlagTable[12][k] &= 0xFFFFFBFF;
					}
					
					for (int l = 1; l < cellFlagTable[13].length - 2; ++l) {
						cellFlagTable[13][l] &= 0xFFFFFBFF;
					}
					
					if (animPhase == 1) {
						cellFlagTable[13][2] |= 1024;
					}
					
					if (direction != 23 && findGroup(direction) == 0) {
						cellFlagTable[13][3] |= 1024;
					} else {
						int i1 = findGroup(direction);
						if (direction > 22) {
							i1 = 7;
						}
						
						// Hides screen-12 items i1 + 1 to 7. Example: i1 = 3 hides items 7, 6, 5
						// and 4; when direction is above 22, i1 is 7 and nothing is hidden.
						for (int j1 = 6; j1 > i1 - 1; --j1) {
							cellFlagTable[12][j1 + 1] |= 1024;
						}
					}
					
					pushScene(13);
					return;
					
				case 3: // '\003'
					pushScene(7);
					return;
					
				case 5: // '\005'
					exitGame();
					return;
					
				case 7: // '\007'
					if (animPhase == levelTable[findGroup(animPhase)][0]) {
						retreating = true;
					}
					
					cleared = false;
					updateLevelText();
					return;
					
				case 15: // '\017'
					if (levelIds[stackDepth] == 10) {
						restartLevel();
						return;
					}
					
					setScene(0);
					return;
					
				case 14: // '\016'
					pushScene(6);
					return;
					
				case 17: // '\021'
					popScene();
					return;
					
				case 22: // '\026'
					cleared = false;
					popScene();
					return;
					
				case 19: // '\023'
					pushScene(12);
					return;
					
				case 1: // '\001'
					pushScene(1);
					return;
					
				case 16: // '\020'
					pushScene(10);
					return;
					
				case 23: // '\027'
					if (animPhase == 1) {
						action = 20;
						break;
					}
					
					pushScene(14);
					return;
					
				case 11: // '\013'
					resetStage();
					return;
					
				case 9: // '\t'
					pushScene(3);
					return;
					
				case 4: // '\004'
					pushScene(8);
					return;
					
				case 6: // '\006'
					retreating = true;
					// Row 2 selects hardMode. If cleared is set, the level comes from levelTable
					// for the row chosen one screen down.
					hardMode = cursorRow == 2;
					if (cleared) {
						startLevel(levelTable[actionQueue[stackDepth - 1] - 1][0]);
						updateLevelText();
						return;
					}
					
					// Otherwise the view and camera are zeroed, a new cursor Actor is created, and
					// gameState 10 is entered with a 70-tick delay.
					mainY = 0;
					areaWidth = 0;
					cameraY2 = 0;
					cameraX2 = 0;
					cursor = new Actor(0, sprites[0], 85, 0, 0);
					delayTicks = 70L;
					gameState = 10;
					controlSound(2);
					Hud.showMessage(32791, -1);
					return;
					
				case 8: // '\b'
					pushScene(5);
					buildSubMenu();
					return;
					
				case 18: // '\022'
					retreating = true;
					cleared = true;
					pushScene(11);
					return;
					
				case 10: // '\n'
					if (currentLevel == 11) {
						bonusTimer = 0L;
					}
					
					controlSound(1);
					gameState = 7;
					alpha = 255;
					return;
					
				case 24: // '\030'
					if (levelIds[stackDepth - 1] != 14) {
						popScene();
						return;
					}
					
					if (direction != 23 && findGroup(direction) == 0 && animPhase == 1) {
						popScene();
						popScene();
						popScene();
						return;
					}
					
					// Unwinds straight to depth 0 and reruns code 21 with the row that was chosen
					// on the bottom screen.
					stackDepth = 0;
					cursorRow = actionQueue[stackDepth];
					action = 21;
					break;
					
				case 25: // '\031'
					animPhase = 1;
					saveState();
					pushScene(11);
					return;
					
				case 26: // '\032'
					soundEnabled = false;
					// Sound ends up on only when row 1 was chosen.
					if (cursorRow == 1) {
						soundEnabled = true;
					}
					
					saveState();
					popScene();
					Hud.setSoundIcon(soundEnabled);
					gameState = 1;
					return;
					
				case 27: // '\033'
					pushScene(16);
					return;
					
				case 28: // '\034'
					saveState();
					popScene();
					return;
					
				case 29: // '\035'
					// cursorRow is 1-based, so it is passed to selectLevel as an index starting at
					// 0.
					selectLevel(cursorRow - 1);
					popScene();
					return;
					
				case 30: // '\036'
					selectLevel(cursorRow - 1);
					popScene();
					return;
					
				case 13: // '\r'
					action = actionTable[levelIds[stackDepth]][cursorRow];
					break;
					
				default:
					return;
			}
		}
	}
	
	private static void paintSoftKeys(Graphics g, int leftLabel, int rightLabel) {
		// Bit 2 of drawFlags turns the soft-key bar off completely.
		if ((drawFlags & 2) == 2) {
			return;
		}
		
		Hud.reset();
		Hud.setFont(2);
		g.setColor(0x222200);
		// The bar is fontHeight + 2 high at the bottom. It is always filled outside state 4, and
		// in state 4 only when levelIds[0] is neither 0 nor 9.
		if (gameState != 4) {
			g.setClip(0, screenHeight - Hud.fontHeight - 2, screenWidth, Hud.fontHeight + 2);
			g.fillRect(0, screenHeight - Hud.fontHeight - 2, screenWidth, Hud.fontHeight + 2);
		}
		
		if (gameState == 4 && levelIds[0] != 0 && levelIds[0] != 9) {
			g.setClip(0, screenHeight - Hud.fontHeight - 2, screenWidth, Hud.fontHeight + 2);
			g.fillRect(0, screenHeight - Hud.fontHeight - 2, screenWidth, Hud.fontHeight + 2);
		}
		
		// Label 43 means no label on that side; on screen 18 in state 4 the labels come from
		// animA/animB for the current row instead.
		if (leftLabel != 43) {
			if (gameState == 4 && levelIds[stackDepth] == 18) {
				Hud.drawSoftKey(g, animA[cursorRow - 1], 1, screenHeight - 1, 36);
			} else {
				Hud.drawIcon(g, leftLabel, 1, screenHeight - 1, 36);
			}
		}
		
		if (rightLabel != 43) {
			if (gameState == 4 && levelIds[stackDepth] == 18) {
				Hud.drawSoftKey(g, animB[cursorRow - 1], screenWidth - 1, screenHeight - 1, 40);
			} else {
				Hud.drawIcon(g, rightLabel, screenWidth - 1, screenHeight - 1, 40);
			}
		}
	}
	
	private static void buildNumberMenu(int i) {
		// Puts the text id into counters[0] and wraps the counters array to screenWidth - 24
		// pixels; both height branches give the same width.
		counters[0] = i;
		int j = screenWidth - 16;
		if (screenHeight < 200) {
			j = screenWidth - 16;
		}
		
		buildItemMenu(counters, j - 8);
	}
	
	private static void buildItemMenu(int[] textIds, int maxWidth) {
		menuCount = 0;
		Hud.reset();
		Hud.setFont(2);
		
		// 把每段文本拆成适合宽度的行，逐行记录
		for (int i = 0; i < textIds.length; i++) {
			// Each text id adds fitCount rows. Example: ids {80, 100} wrapping to 2 and 1 lines
			// give rows (80,0), (80,1), (100,0) and menuCount 3; layouts needs at least that many
			// rows.
			int j = Hud.fitCount(textIds[i], maxWidth);
			
			for (int k = 0; k < j; k++) {
				layouts[menuCount + k][0] = textIds[i];
				layouts[menuCount + k][1] = k;
			}
			
			menuCount += j;
		}
	}
	
	private static void paintSelector(Graphics g) {
		// Screen 1 always shows just two rows, and row 2 is skipped under the same Hud.cellIndex
		// rule that tick uses.
		if (levelIds[stackDepth] != 1) {
			return;
		}
		
		short[] obj = null;
		int i = cellFlagTable[1].length - 3;
		int j = screenHeight + headerHeight >> 1;
		if (levelIds[0] != 0) {
			j = mainY + 8 + (viewHeight - 8 >> 1);
		}
		
		int k = sprites[55].frameWidth(0, 0);
		int l;
		if (screenHeight < 200) {
			l = Hud.fontHeight * 3 / 2;
		} else {
			l = sprites[55].frameHeight(0, 0);
		}
		
		// Top row centre: the list centre minus half the screen-1 item count times the row pitch.
		int i1 = j - (i >> 1) * l;
		
		for (int l2 = 1; l2 <= 2; l2++) {
			if (l2 == 1) {
				obj = loadBackgroundShapes();
			} else if (l2 == 2) {
				if (Hud.cellIndex.length <= 1 || levelIds[0] == 15) {
					continue;
				}
				
				obj = Hud.loadPalette(151);
			}
			
			g.setClip(0, 0, screenWidth, screenHeight);
			int j2 = Hud.measureWidth(obj);
			if (cursorRow == l2) {
				if (levelIds[0] != 0) {
					Hud.reset();
					Hud.setFont(2);
				} else {
					Hud.reset();
					Hud.setFont(1);
				}
			} else {
				Hud.reset();
				Hud.setFont(0);
			}
			
			if (cursorRow == l2) {
				int k2;
				if ((k2 = j2 / k) == 0) {
					++k2;
				}
				
				int l1 = k * k2;
				
				for (int i2 = 0; i2 < k2; i2++) {
					sprites[55].paint(g, 0, 0, (screenWidth - l1 >> 1) + k * i2, i1, 0);
				}
				
				sprites[55].paint(g, 1, 0, screenWidth - l1 >> 1, i1, 0);
				sprites[55].paint(g, 2, 0, screenWidth + l1 >> 1, i1, 0);
			}
			
			int l1 = screenWidth - j2 >> 1;
			int i2 = i1 - l / 2;
			int j1 = j2;
			int k1 = l;
			Hud.drawShape(g, obj, l1, i2, j1, k1);
			if (cursorRow == l2) {
				g.setClip(0, 0, screenWidth, screenHeight);
				effectSprite.animate();
				extraSprite.animate();
				// The side marks are drawn unless obj is the same array reference as a new
				// loadPalette(151) result.
				if (obj != Hud.loadPalette(151)) {
					sprites[55].paint(g, effectSprite.frame, effectSprite.animIndex, l1 - 8, i2 + k1 / 2 - k1 % 2, 0);
					sprites[55].paint(g, extraSprite.frame, extraSprite.animIndex, l1 + j1 + 8, i2 + k1 / 2 - k1 % 2, 0);
				}
			}
			
			i1 += l;
		}
		
	}
	
	private static void buildSubMenu() {
		// Chooses the content from the flag of the item picked on the screen below the top one.
		switch (cellFlagTable[levelIds[stackDepth - 1]][actionQueue[stackDepth - 1]]) {
			case 118: // 'v'
				currentChar = 118;
				menuCount = 10;
				
				// Builds ten rank rows: the number, a dot, and the matching highScores entry.
				for (int i = 0; i < menuCount; ++i) {
					menuText[i][0] = "" + (i + 1);
					menuText[i][1] = ".";
					menuText[i][2] = "" + highScores[i];
				}
				
				return;
				
			case 55: // '7'
				currentChar = 55;
				buildNumberMenu(103);
				return;
				
			case 57: // '9'
				currentChar = 57;
				if (isOfficialBuild) {
					buildNumberMenu(76);
				} else {
					buildNumberMenu(77);
				}
				return;
				
			case 51: // '3'
				currentChar = 51;
				buildNumberMenu(69);
				return;
				
			case 54: // '6'
				currentChar = 54;
				// Several text ids, with id 100 between each pair, wrapped together into a single
				// scrolled text.
				int[] ai = {80, 100, 81, 100, 82, 100, 83};
				int j = screenWidth - 16;
				if (screenHeight < 200) {
					j = screenWidth - 16;
				}
				
				buildItemMenu(ai, j - 8);
				return;
				
			case 53: // '5'
				currentChar = 53;
				buildNumberMenu(71);
				return;
				
			case 56: // '8'
				currentChar = 56;
				if (isOfficialBuild) {
					buildNumberMenu(75);
				} else {
					buildNumberMenu(74);
				}
				return;
				
			case 52: // '4'
				currentChar = 52;
				buildNumberMenu(70);
				return;
		}
	}
	
	private static void paintStatus(Graphics g) {
		if (levelIds[0] == 9) {
			if (stackDepth == 0) {
				Hud.reset();
				Hud.setFont(0);
				Hud.drawIcon(g, 66, screenWidth >> 1, screenHeight >> 1, 3);
			} else {
				Hud.reset();
				Hud.setFont(2);
				int i = mainY + 16 + Hud.fontHeight;
				Hud.reset();
				Hud.setFont(2);
				// Countdown: 9 minus whole 2-second steps of lastUpdate. Example: 4100 ms shows 7,
				// and the -1 sentinel shows 9 because -1 / 2000 is 0.
				Hud.drawNumber(g, (int) (9L - lastUpdate / 2000L), screenWidth >> 1, i, 3);
			}
		}
	}
	
	/**
	 * 用 64x64 的单色 ARGB 块平铺填充区域（带 alpha 混合）。
	 */
	private static void fillTiledBackground(Graphics g, int i, int j, int k, int l, int i1) {
		// The 4096-entry buffer is one 64x64 tile, allocated on the first call.
		if (animTable == null) {
			animTable = new int[4096];
			fillColor = -1;
		}
		
		if (fillColor != i1) {
			for (int i2 = 0; i2 < 4096; i2++) {
				animTable[i2] = i1;
			}
			
			fillColor = i1;
		}
		
		g.setClip(i, j, k, l);
		// Tiles are counted as width/64 + 1 and height/64 + 1, and the clip trims any overflow.
		// Example: a width of 240 uses 4 columns covering 256 px. With drawRGB's processAlpha set
		// to true, the color's alpha byte blends each tile over what is underneath.
		int j2 = (k / 64) + 1;
		int k2 = (l / 64) + 1;
		
		for (int l2 = 0; l2 < j2; l2++) {
			int k1 = j;
			
			for (int l1 = 0; l1 < k2; l1++) {
				g.drawRGB(animTable, 0, 64, i, k1, 64, 64, true);
				k1 += 64;
			}
			
			i += 64;
		}
		
	}
	
	private static short[] loadBackgroundShapes() {
		short[] obj = Hud.loadShapes(65);
		// Picks shape set 46 when sound is on and 65 otherwise.
		if (soundEnabled) {
			obj = Hud.loadShapes(46);
		}
		
		return obj;
	}
	
}
