/*
 * Runs a stack of menu screens on the canvas: screenIds holds a screen id per depth, stackDepth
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
	
	private static int stateFlags;
	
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
	
	private static Actor introActor;
	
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
	 * Screen id per stack depth; a non-zero screenIds[0] switches drawing to a plain black
	 * background and a layout based on mainY and viewHeight.
	 */
	private static int[] screenIds;
	
	/**
	 * Read at stackDepth - 1 as the row chosen on the screen below the top one.
	 */
	private static int[] savedRows;
	
	private static int[] singleTextId;
	
	/**
	 * One row per wrapped text line, holding the text id and the line's index within that text.
	 */
	private static int[][] textLines;
	
	private static int[] highScores;
	
	private static String[][] scoreTable;
	
	private static int lineCount;
	
	/**
	 * First visible line of a scrolled text; tick keeps it within 0..lineCount - pageSize.
	 */
	private static int messageScroll;
	
	private static int pageSize;
	
	private static int menuTitle;
	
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
	private static long menuTimer;
	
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
	private static int[] tileBuffer;
	
	private static int fillColor;
	
	static int levelNumber;
	
	private static int highestLevel;
	
	static int cameraX;
	
	static int cameraY;
	
	static int bonus;
	
	static int pageIndex;
	
	static int chapter;
	
	private static long stageTimer;
	
	static int frameCounter;
	
	static int cursorX2;
	
	private static int[][] levelTable;
	
	static boolean hardMode;
	
	private static boolean cleared;
	
	private static boolean retreating;
	
	static int hudDirty;
	
	/**
	 * Set once the state-4 background has been rendered into backgroundImage; after that, later state-4
	 * frames only copy that image.
	 */
	private static boolean offscreenReady;
	
	private static Image backgroundImage;
	
	private static Graphics backgroundGraphics;
	
	private static void paintScreen(Graphics g, int backgroundColor, boolean showFooterFrame) {
		Hud.reset();
		Hud.setFont(2);
		// Short screens that are showing wrapped text get a plain black background only.
		if (screenHeight < 200 && lineCount > 0) {
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			return;
		}
		
		if (screenIds[0] != 0) {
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
					backgroundImage = Image.createImage(screenWidth, screenHeight);
					backgroundGraphics = backgroundImage.getGraphics();
					backgroundGraphics.setClip(0, 0, screenWidth, screenHeight);
					backgroundGraphics.setColor(0);
					backgroundGraphics.fillRect(0, 0, screenWidth, screenHeight);
					// The first state-4 call draws the background into backgroundImage, so its
					// backgroundColor is baked into the cached copy.
					sprites[54].paint(backgroundGraphics, 1, 0, screenWidth >> 1, screenHeight >> 1, 0);
					if (backgroundColor != 0) {
						fillTiledBackground(backgroundGraphics, 0, 0, screenWidth, screenHeight, backgroundColor);
					}
				}
				
				g.drawImage(backgroundImage, 0, 0, 0);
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
					int barHeight = Hud.fontHeight + 2;
					sprites[55].paint(g, 11, 0, 0, screenHeight - barHeight, 0);
				}
			}
		}
	}
	
	private static void onMenuAction(int menuItem, int step) {
		int musicCommand;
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
					if (screenIds[0] != 0) {
						return;
					}
					
					// soundEnabled was set just above, so the value passed here is 1.
					if (soundEnabled) {
						musicCommand = 1;
					} else {
						musicCommand = 2;
					}
					
					controlSound(musicCommand);
				}
				break;
		}
	}
	
	private static void tick(long deltaTime) {
		// Screen 17 saves, calls popScene and returns to gameState 1 before any key is processed.
		if (screenIds[stackDepth] == 17) {
			saveState();
			popScene();
			gameState = 1;
			return;
		}
		
		if (screenIds[stackDepth] == 1) {
			if (isPressed(32784L)) {
				onMenuAction(cursorRow, -1);
			} else if (isPressed(65600L)) {
				onMenuAction(cursorRow, 1);
			} else if (isPressed(16416L)) {
				onMenuAction(cursorRow, 1);
			}
		}
		
		if (screenIds[stackDepth] == 9) {
			// The first tick stores its delta instead of adding it to -1, so a first delta of 40
			// gives 40 rather than 39; after 5000 ms the timer resets and screen 10 is pushed.
			if (menuTimer == -1L) {
				menuTimer = deltaTime;
			} else {
				menuTimer += deltaTime;
			}
			
			if (menuTimer >= 5000L) {
				menuTimer = -1L;
				pushScene(10);
			}
		} else if (screenIds[stackDepth] == 10) {
			if (menuTimer == -1L) {
				menuTimer = deltaTime;
			} else {
				menuTimer += deltaTime;
			}
			
			if (menuTimer >= 20000L) {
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
		} else if (lineCount > 0) {
			// Example: with lineCount 12 and pageSize 5, messageScroll stops at 7 so that the last
			// page stays full.
			if (isReleased(131076L) && messageScroll > 0) {
				--messageScroll;
			}
			
			if (isReleased(262400L) && messageScroll + pageSize < lineCount) {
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
				} while (((cellFlags[cursorRow] & 1024) != 0) || ((Hud.cellIndex.length <= 1 && screenIds[stackDepth] == 1 && cursorRow == 2)));
				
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
			} while (((cellFlags[cursorRow] & 1024) != 0) || ((Hud.cellIndex.length <= 1 && screenIds[stackDepth] == 1 && cursorRow == 2)));
			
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
			if (isPressed(8192L) && (screenIds[stackDepth] != 15 || cursorRow != 1)) {
				runScreenAction(actionTable[screenIds[stackDepth]][actionTable[screenIds[stackDepth]].length - 1]);
				resetInput();
			}
		} else if (screenIds[stackDepth] != 9) {
			runScreenAction(actionTable[screenIds[stackDepth]][cursorRow]);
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
			} else if (screenIds[stackDepth] == 18) {
				++itemCount;
			}
		}
	}
	
	private static void paintMenuItems(Graphics g) {
		// Screen 1 is drawn by paintSelector instead.
		if (screenIds[stackDepth] == 1) {
			return;
		}
		
		if (itemCount > 0) {
			int shownCount = itemCount > rowCount ? rowCount : itemCount;
			// centerY is the centre line of the list, placed 8 pixels below the midpoint between
			// headerHeight and the bottom; screens 3, 6, 14 and 16 move it down by 12, and screen
			// 4 by 8.
			int centerY = (screenHeight + headerHeight >> 1) + 8;
			if (screenIds[stackDepth] == 3
					|| screenIds[stackDepth] == 4
					|| screenIds[stackDepth] == 6
					|| screenIds[stackDepth] == 14
					|| screenIds[stackDepth] == 16) {
				centerY += 12;
				if (screenIds[stackDepth] == 4) {
					centerY -= 4;
				}
			}
			
			if (screenIds[0] != 0) {
				centerY = mainY + 16 + (viewHeight >> 1);
				if (screenIds[stackDepth] == 16 || screenIds[stackDepth] == 6) {
					centerY += 8;
				}
			}
			
			int tileWidth = sprites[55].frameWidth(0, 0);
			// Row pitch is 1.5 font heights, raised to 3/4 of the sprites[55] frame-1 height when
			// there are more than two rows.
			int rowPitch = Hud.fontHeight * 3 / 2;
			if (rowCount > 2 && rowPitch < 3 * sprites[55].frameHeight(1, 0) / 4) {
				rowPitch = 3 * sprites[55].frameHeight(1, 0) / 4;
			}
			
			// Centre y of the first row. Example: centerY = 168, shownCount = 4, rowPitch = 18 gives 132, so the
			// rows sit at 132, 150, 168 and 186.
			int firstRowY = centerY - shownCount * rowPitch / 2;
			int filled = 0;
			int[] slotItems = new int[rowCount];
			if (itemCount > rowCount) {
				// 列表可滚动：以当前光标为中心收集可见的菜单项
				if (cursorCol >= rowCount) {
					cursorCol = rowCount;
				}
				
				int prevSlot = cursorCol - 1;
				int nextSlot = 1;
				// slotItems holds the cellFlags index for each on-screen slot. The cursor item goes in
				// slot cursorCol - 1, earlier visible items fill the slots before it going
				// backwards, and later ones fill the slots after it; a slot left at 0 is not
				// drawn.
				slotItems[cursorCol - 1] = cursorRow;
				
				for (int item = cursorRow - 1; item > 0 && prevSlot != 0; --item) {
					if ((cellFlagTable[screenIds[stackDepth]][item] & 1024) == 0) {
						slotItems[--prevSlot] = item;
						++nextSlot;
					}
				}
				
				for (int item = cursorRow + 1; item < cellFlags.length - 2 && nextSlot != rowCount; ++item) {
					if ((cellFlagTable[screenIds[stackDepth]][item] & 1024) == 0) {
						slotItems[nextSlot++] = item;
					}
				}
			} else {
				for (int k = 1; k < cellFlags.length - 2; ++k) {
					if ((cellFlagTable[screenIds[stackDepth]][k] & 1024) == 0) {
						slotItems[filled++] = k;
					}
				}
			}
			
			Hud.reset();
			Hud.setFont(0);
			int indexedCount = Hud.cellIndex.length;
			
			for (int k = 0; k < shownCount; ++k) {
				if (slotItems[k] != 0) {
					g.setClip(0, 0, screenWidth, screenHeight);
					int textWidth;
					if (screenIds[stackDepth] == 18) {
						// On screen 18, entries past Hud.cellIndex.length take their text from
						// animB, while the others map through Hud.cellIndex and Hud.shapeMap.
						if (slotItems[k] > indexedCount) {
							if (cursorRow == slotItems[k]) {
								textWidth = Hud.measureWidth(animB[selectedIndex]);
							} else {
								textWidth = Hud.measureWidth(animB[cursorRow - 1]);
							}
						} else {
							textWidth = Hud.measureWidth(Hud.shapes[Hud.shapeMap[Hud.cellIndex[slotItems[k] - 1]]]);
						}
					} else {
						textWidth = Hud.measureCell(cellFlags[slotItems[k]]);
					}
					
					if (textWidth > screenWidth) {
						textWidth = screenWidth;
					}
					
					int rowY = firstRowY + k * rowPitch;
					if (slotItems[k] == cursorRow) {
						int tiles;
						// The highlight bar is made of whole tiles of width tileWidth, at least one, and
						// centred on the screen. Example: textWidth = 100 and tileWidth = 32 give 3 tiles (96 px)
						// starting at x = 72 on a 240-wide screen, with end caps at 72 and 168.
						if ((tiles = textWidth / tileWidth) == 0) {
							++tiles;
						}
						
						int barWidth = tileWidth * tiles;
						
						for (int tile = 0; tile < tiles; ++tile) {
							sprites[55].paint(g, 0, 0, (screenWidth - barWidth >> 1) + tileWidth * tile, rowY, 0);
						}
						
						sprites[55].paint(g, 1, 0, screenWidth - barWidth >> 1, rowY, 0);
						sprites[55].paint(g, 2, 0, screenWidth + barWidth >> 1, rowY, 0);
						if (screenIds[0] != 0) {
							Hud.reset();
							Hud.setFont(2);
						} else {
							Hud.reset();
							Hud.setFont(1);
						}
					}
					
					int textTop = rowY - rowPitch / 2;
					int boxWidth = screenWidth;
					int boxHeight = rowPitch;
					if (screenIds[stackDepth] == 18) {
						if (slotItems[k] > indexedCount) {
							if (cursorRow == slotItems[k]) {
								Hud.drawShape(g, animB[selectedIndex], 0, textTop, boxWidth, boxHeight);
							} else {
								Hud.drawShape(g, animB[cursorRow - 1], 0, textTop, boxWidth, boxHeight);
							}
						} else {
							Hud.drawShape(g, Hud.shapes[Hud.shapeMap[Hud.cellIndex[slotItems[k] - 1]]], 0, textTop, boxWidth, boxHeight);
						}
					} else {
						Hud.drawCell(g, cellFlags[slotItems[k]], 0, textTop, boxWidth, boxHeight, 0, 3);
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
				// The scroll marks go 8 px above the first row and 8 - rowPitch/4 px below the last row.
				if ((cellFlags[0] & 255) != 43) {
					int upMarkY = firstRowY - 8;
					int downMarkY = firstRowY + (rowCount - 1) * rowPitch + (firstRowY - upMarkY - rowPitch / 4);
					cursorSprite.animate();
					markSprite.animate();
					g.setClip(0, 0, screenWidth, screenHeight);
					sprites[55].paint(g, cursorSprite.frame, cursorSprite.animIndex, screenWidth >> 1, upMarkY, 0);
					sprites[55].paint(g, markSprite.frame, markSprite.animIndex, screenWidth >> 1, downMarkY, 0);
				}
			}
			
		}
	}
	
	private static void runScreenAction(byte code) {
		int action = code;
		// Some codes redirect to another code by setting action and breaking out of the switch,
		// which goes around the loop again; case 13 takes the code from actionTable for cursorRow.
		while (true) {
			switch (action) {
				case 0:
					return;
					
				case 31:
					buildStageTable(true);
					pushScene(18);
					return;
					
				case 2:
					layoutList();
					pushScene(2);
					return;
					
				case 20:
					pushScene(11);
					return;
					
				case 21:
					cleared = false;
					if (highestLevel != 23 && findGroup(highestLevel) == 0 && levelNumber == 1) {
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
					
					if (levelNumber == 1) {
						cellFlagTable[13][2] |= 1024;
					}
					
					if (highestLevel != 23 && findGroup(highestLevel) == 0) {
						cellFlagTable[13][3] |= 1024;
					} else {
						int lastGroup = findGroup(highestLevel);
						if (highestLevel > 22) {
							lastGroup = 7;
						}
						
						// Hides screen-12 items lastGroup + 1 to 7. Example: lastGroup = 3 hides items 7, 6, 5
						// and 4; when highestLevel is above 22, lastGroup is 7 and nothing is hidden.
						for (int item = 6; item > lastGroup - 1; --item) {
							cellFlagTable[12][item + 1] |= 1024;
						}
					}
					
					pushScene(13);
					return;
					
				case 3:
					pushScene(7);
					return;
					
				case 5:
					exitGame();
					return;
					
				case 7:
					if (levelNumber == levelTable[findGroup(levelNumber)][0]) {
						retreating = true;
					}
					
					cleared = false;
					updateLevelText();
					return;
					
				case 15:
					if (screenIds[stackDepth] == 10) {
						restartLevel();
						return;
					}
					
					setScene(0);
					return;
					
				case 14:
					pushScene(6);
					return;
					
				case 17:
					popScene();
					return;
					
				case 22:
					cleared = false;
					popScene();
					return;
					
				case 19:
					pushScene(12);
					return;
					
				case 1:
					pushScene(1);
					return;
					
				case 16:
					pushScene(10);
					return;
					
				case 23:
					if (levelNumber == 1) {
						action = 20;
						break;
					}
					
					pushScene(14);
					return;
					
				case 11:
					resetStage();
					return;
					
				case 9:
					pushScene(3);
					return;
					
				case 4:
					pushScene(8);
					return;
					
				case 6:
					retreating = true;
					// Row 2 selects hardMode. If cleared is set, the level comes from levelTable
					// for the row chosen one screen down.
					hardMode = cursorRow == 2;
					if (cleared) {
						startLevel(levelTable[savedRows[stackDepth - 1] - 1][0]);
						updateLevelText();
						return;
					}
					
					// Otherwise the view and camera are zeroed, a new intro Actor is created, and
					// gameState 10 is entered with a 70-tick delay.
					mainY = 0;
					areaWidth = 0;
					cameraY = 0;
					cameraX = 0;
					introActor = new Actor(0, sprites[0], 85, 0, 0);
					delayTicks = 70L;
					gameState = 10;
					controlSound(2);
					Hud.showMessage(32791, -1);
					return;
					
				case 8:
					pushScene(5);
					buildSubMenu();
					return;
					
				case 18:
					retreating = true;
					cleared = true;
					pushScene(11);
					return;
					
				case 10:
					if (currentLevel == 11) {
						stageTimer = 0L;
					}
					
					controlSound(1);
					gameState = 7;
					hudDirty = 255;
					return;
					
				case 24:
					if (screenIds[stackDepth - 1] != 14) {
						popScene();
						return;
					}
					
					if (highestLevel != 23 && findGroup(highestLevel) == 0 && levelNumber == 1) {
						popScene();
						popScene();
						popScene();
						return;
					}
					
					// Unwinds straight to depth 0 and reruns code 21 with the row that was chosen
					// on the bottom screen.
					stackDepth = 0;
					cursorRow = savedRows[stackDepth];
					action = 21;
					break;
					
				case 25:
					levelNumber = 1;
					saveState();
					pushScene(11);
					return;
					
				case 26:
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
					
				case 27:
					pushScene(16);
					return;
					
				case 28:
					saveState();
					popScene();
					return;
					
				case 29:
					// cursorRow is 1-based, so it is passed to selectLevel as an index starting at
					// 0.
					selectLevel(cursorRow - 1);
					popScene();
					return;
					
				case 30:
					selectLevel(cursorRow - 1);
					popScene();
					return;
					
				case 13:
					action = actionTable[screenIds[stackDepth]][cursorRow];
					break;
					
				default:
					return;
			}
		}
	}
	
	private static void paintSoftKeys(Graphics g, int leftLabel, int rightLabel) {
		// Bit 2 of stateFlags turns the soft-key bar off completely.
		if ((stateFlags & 2) == 2) {
			return;
		}
		
		Hud.reset();
		Hud.setFont(2);
		g.setColor(0x222200);
		// The bar is fontHeight + 2 high at the bottom. It is always filled outside state 4, and
		// in state 4 only when screenIds[0] is neither 0 nor 9.
		if (gameState != 4) {
			g.setClip(0, screenHeight - Hud.fontHeight - 2, screenWidth, Hud.fontHeight + 2);
			g.fillRect(0, screenHeight - Hud.fontHeight - 2, screenWidth, Hud.fontHeight + 2);
		}
		
		if (gameState == 4 && screenIds[0] != 0 && screenIds[0] != 9) {
			g.setClip(0, screenHeight - Hud.fontHeight - 2, screenWidth, Hud.fontHeight + 2);
			g.fillRect(0, screenHeight - Hud.fontHeight - 2, screenWidth, Hud.fontHeight + 2);
		}
		
		// Label 43 means no label on that side; on screen 18 in state 4 the labels come from
		// animA/animB for the current row instead.
		if (leftLabel != 43) {
			if (gameState == 4 && screenIds[stackDepth] == 18) {
				Hud.drawSoftKey(g, animA[cursorRow - 1], 1, screenHeight - 1, 36);
			} else {
				Hud.drawIcon(g, leftLabel, 1, screenHeight - 1, 36);
			}
		}
		
		if (rightLabel != 43) {
			if (gameState == 4 && screenIds[stackDepth] == 18) {
				Hud.drawSoftKey(g, animB[cursorRow - 1], screenWidth - 1, screenHeight - 1, 40);
			} else {
				Hud.drawIcon(g, rightLabel, screenWidth - 1, screenHeight - 1, 40);
			}
		}
	}
	
	private static void buildTextMenu(int textId) {
		// Puts the text id into singleTextId[0] and wraps the singleTextId array to screenWidth - 24
		// pixels; both height branches give the same width.
		singleTextId[0] = textId;
		int right = screenWidth - 16;
		if (screenHeight < 200) {
			right = screenWidth - 16;
		}
		
		buildItemMenu(singleTextId, right - 8);
	}
	
	private static void buildItemMenu(int[] textIds, int maxWidth) {
		lineCount = 0;
		Hud.reset();
		Hud.setFont(2);
		
		// 把每段文本拆成适合宽度的行，逐行记录
		for (int i = 0; i < textIds.length; i++) {
			// Each text id adds fitCount rows. Example: ids {80, 100} wrapping to 2 and 1 lines
			// give rows (80,0), (80,1), (100,0) and lineCount 3; textLines needs at least that many
			// rows.
			int lines = Hud.fitCount(textIds[i], maxWidth);
			
			for (int k = 0; k < lines; k++) {
				textLines[lineCount + k][0] = textIds[i];
				textLines[lineCount + k][1] = k;
			}
			
			lineCount += lines;
		}
	}
	
	private static void paintSelector(Graphics g) {
		// Screen 1 always shows just two rows, and row 2 is skipped under the same Hud.cellIndex
		// rule that tick uses.
		if (screenIds[stackDepth] != 1) {
			return;
		}
		
		short[] label = null;
		int itemTotal = cellFlagTable[1].length - 3;
		int centerY = screenHeight + headerHeight >> 1;
		if (screenIds[0] != 0) {
			centerY = mainY + 8 + (viewHeight - 8 >> 1);
		}
		
		int tileWidth = sprites[55].frameWidth(0, 0);
		int rowPitch;
		if (screenHeight < 200) {
			rowPitch = Hud.fontHeight * 3 / 2;
		} else {
			rowPitch = sprites[55].frameHeight(0, 0);
		}
		
		// Top row centre: the list centre minus half the screen-1 item count times the row pitch.
		int rowY = centerY - (itemTotal >> 1) * rowPitch;
		
		for (int row = 1; row <= 2; row++) {
			if (row == 1) {
				label = loadBackgroundShapes();
			} else if (row == 2) {
				if (Hud.cellIndex.length <= 1 || screenIds[0] == 15) {
					continue;
				}
				
				label = Hud.loadPalette(151);
			}
			
			g.setClip(0, 0, screenWidth, screenHeight);
			int textWidth = Hud.measureWidth(label);
			if (cursorRow == row) {
				if (screenIds[0] != 0) {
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
			
			if (cursorRow == row) {
				int tiles;
				if ((tiles = textWidth / tileWidth) == 0) {
					++tiles;
				}
				
				int barWidth = tileWidth * tiles;
				
				for (int tile = 0; tile < tiles; tile++) {
					sprites[55].paint(g, 0, 0, (screenWidth - barWidth >> 1) + tileWidth * tile, rowY, 0);
				}
				
				sprites[55].paint(g, 1, 0, screenWidth - barWidth >> 1, rowY, 0);
				sprites[55].paint(g, 2, 0, screenWidth + barWidth >> 1, rowY, 0);
			}
			
			int textX = screenWidth - textWidth >> 1;
			int textY = rowY - rowPitch / 2;
			int boxWidth = textWidth;
			int boxHeight = rowPitch;
			Hud.drawShape(g, label, textX, textY, boxWidth, boxHeight);
			if (cursorRow == row) {
				g.setClip(0, 0, screenWidth, screenHeight);
				effectSprite.animate();
				extraSprite.animate();
				// The side marks are drawn unless label is the same array reference as a new
				// loadPalette(151) result.
				if (label != Hud.loadPalette(151)) {
					sprites[55].paint(g, effectSprite.frame, effectSprite.animIndex, textX - 8, textY + boxHeight / 2 - boxHeight % 2, 0);
					sprites[55].paint(g, extraSprite.frame, extraSprite.animIndex, textX + boxWidth + 8, textY + boxHeight / 2 - boxHeight % 2, 0);
				}
			}
			
			rowY += rowPitch;
		}
		
	}
	
	private static void buildSubMenu() {
		// Chooses the content from the flag of the item picked on the screen below the top one.
		switch (cellFlagTable[screenIds[stackDepth - 1]][savedRows[stackDepth - 1]]) {
			case 118:
				menuTitle = 118;
				lineCount = 10;
				
				// Builds ten rank rows: the number, a dot, and the matching highScores entry.
				for (int i = 0; i < lineCount; ++i) {
					scoreTable[i][0] = "" + (i + 1);
					scoreTable[i][1] = ".";
					scoreTable[i][2] = "" + highScores[i];
				}
				
				return;
				
			case 55:
				menuTitle = 55;
				buildTextMenu(103);
				return;
				
			case 57:
				menuTitle = 57;
				if (isOfficialBuild) {
					buildTextMenu(76);
				} else {
					buildTextMenu(77);
				}
				return;
				
			case 51:
				menuTitle = 51;
				buildTextMenu(69);
				return;
				
			case 54:
				menuTitle = 54;
				// Several text ids, with id 100 between each pair, wrapped together into a single
				// scrolled text.
				int[] helpTextIds = {80, 100, 81, 100, 82, 100, 83};
				int right = screenWidth - 16;
				if (screenHeight < 200) {
					right = screenWidth - 16;
				}
				
				buildItemMenu(helpTextIds, right - 8);
				return;
				
			case 53:
				menuTitle = 53;
				buildTextMenu(71);
				return;
				
			case 56:
				menuTitle = 56;
				if (isOfficialBuild) {
					buildTextMenu(75);
				} else {
					buildTextMenu(74);
				}
				return;
				
			case 52:
				menuTitle = 52;
				buildTextMenu(70);
				return;
		}
	}
	
	private static void paintStatus(Graphics g) {
		if (screenIds[0] == 9) {
			if (stackDepth == 0) {
				Hud.reset();
				Hud.setFont(0);
				Hud.drawIcon(g, 66, screenWidth >> 1, screenHeight >> 1, 3);
			} else {
				Hud.reset();
				Hud.setFont(2);
				int textY = mainY + 16 + Hud.fontHeight;
				Hud.reset();
				Hud.setFont(2);
				// Countdown: 9 minus whole 2-second steps of menuTimer. Example: 4100 ms shows 7,
				// and the -1 sentinel shows 9 because -1 / 2000 is 0.
				Hud.drawNumber(g, (int) (9L - menuTimer / 2000L), screenWidth >> 1, textY, 3);
			}
		}
	}
	
	/**
	 * 用 64x64 的单色 ARGB 块平铺填充区域（带 alpha 混合）。
	 */
	private static void fillTiledBackground(Graphics g, int x, int y, int width, int height, int color) {
		// The 4096-entry buffer is one 64x64 tile, allocated on the first call.
		if (tileBuffer == null) {
			tileBuffer = new int[4096];
			fillColor = -1;
		}
		
		if (fillColor != color) {
			for (int n = 0; n < 4096; n++) {
				tileBuffer[n] = color;
			}
			
			fillColor = color;
		}
		
		g.setClip(x, y, width, height);
		// Tiles are counted as width/64 + 1 and height/64 + 1, and the clip trims any overflow.
		// Example: a width of 240 uses 4 columns covering 256 px. With drawRGB's processAlpha set
		// to true, the color's alpha byte blends each tile over what is underneath.
		int columns = (width / 64) + 1;
		int rows = (height / 64) + 1;
		
		for (int column = 0; column < columns; column++) {
			int tileY = y;
			
			for (int row = 0; row < rows; row++) {
				g.drawRGB(tileBuffer, 0, 64, x, tileY, 64, 64, true);
				tileY += 64;
			}
			
			x += 64;
		}
		
	}
	
	private static short[] loadBackgroundShapes() {
		short[] shapeSet = Hud.loadShapes(65);
		// Picks shape set 46 when sound is on and 65 otherwise.
		if (soundEnabled) {
			shapeSet = Hud.loadShapes(46);
		}
		
		return shapeSet;
	}
	
}
