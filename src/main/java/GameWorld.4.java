/*
 * Draws every frame of a fixed 128 by 149 pixel canvas, and in two menus also handles a pending
 * key press. paint first checks errorFlag, then bit 2 of stateFlags, and otherwise switches on
 * gameState to draw a splash, title, loading, status, info, logo or menu screen through the
 * class's drawing helpers. The menu screen reads the shared static menu state: menuStack and
 * menuDepth pick the open menu, menuItems holds its title, entries and softkey labels, and
 * selectedItem, cursorRow and visibleRows pick the visible rows. Every text draw is preceded by
 * setting animFrame to -1 and choosing an engine mode. A message banner is painted over any screen
 * last.
 */
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;

/**
 * All fields are static, so every instance of this canvas shares the same screen, menu, text and
 * sprite state.
 */
public final class GameWorld extends Canvas implements Runnable, PlayerListener {
    private static int[] pairOffsets = {0, 3};
    private static int[] sectionOffsets = {0, 11, 44, 61};
    private static int[] valueTable;
    private static char[] charBuffer;
    private static byte loadStage;
    public static int fontHeight;
    private static byte[] resourceData;
    private static byte[] textData;
    /**
     * Text engine shared by all text drawing; paint switches its mode between 0 and 2 before
     * drawing, with mode 2 used for titles and the selected row.
     */
    private static TextEngine engine;
    /**
     * Set to -1 before every engine.setMode call in paint; it is also stored in a wrapped layout
     * so that a changed value forces a rewrap.
     */
    private static int animFrame;
    /**
     * Five cached wrapped-text layouts. In each layout, index 1 holds the wrap width and index 2
     * holds the animFrame value from when it was wrapped. After a three-short header come two
     * shorts per line, so the line count is (length - 3) / 2.
     */
    private static short[][] wrapCache = new short[5][];
    /**
     * Names reached through two lookups: row r of menu 18 shows itemNames[itemTextIds[itemSlots[r
     * - 1]]].
     */
    private static short[][] itemNames;
    /**
     * Its length splits menu 18 rows: rows up to this length are slot items, and higher rows take
     * their names from customNames.
     */
    private static int[] itemSlots;
    private static int[] itemTextIds;
    /**
     * Any nonzero value replaces the whole frame with a plain error screen and also suppresses the
     * banner.
     */
    private static byte errorFlag = 0;
    private static long lastTick;
    private static InputStream[] streams;
    /**
     * Bit 2 switches paint to the bordered errorText screen in place of the normal state screens.
     */
    public static int stateFlags;
    /**
     * In menu 27 with item 2 selected, a null or empty value blanks the left softkey label.
     */
    private static String inputText;
    private static String messageText;
    /**
     * Rows of {key code, text id}; paint scans rows 0 to 95 and stops at the first row whose key
     * code matches Keypad.lastKey.
     */
    private static int[][] codeToText;
    /**
     * On the title state, a positive value (while sprite 59 has data) hides the prompt and draws
     * the background at alpha 255, or 240 while it is below 30.
     */
    private static long frameTime2;
    /**
     * Drives the title prompt blink: the prompt is drawn when frameCounter % 10 is 0 to 4 and
     * hidden when it is 5 to 9.
     */
    public static long frameCounter;
    /**
     * Selects the screen drawn in the switch; values without a case draw nothing except a possible
     * banner.
     */
    public static int gameState;
    /**
     * Indexed by fixed slots: 55, 56, 58 and 59 are used here, with 56 holding the selection bar,
     * arrows and scroll bar frames.
     */
    static Sprite[] sprites;
    static GameData gameData;
    private static AnimationPlayer loadingAnim;
    private static AnimationPlayer splashAnim;
    private static AnimationPlayer logoAnim;
    /**
     * Arrow animations whose animation and frame fields choose which frame of sprite 56 is drawn;
     * update() is called once per frame before they are drawn.
     */
    private static AnimationPlayer upArrow;
    public static AnimationPlayer downArrow;
    public static AnimationPlayer leftArrow;
    private static AnimationPlayer rightArrow;
    public static int listTop;
    /**
     * Upper edge used to centre the item list and the overlay in the space between it and the
     * bottom of the screen.
     */
    private static int panelTop;
    private static int customIndex;
    /**
     * Pixel height of each of the 17 options; the option page compares these against the remaining
     * space to decide which options still fit.
     */
    private static int[] optionHeights;
    /**
     * Index of the first option shown; optionScrollMax is its largest value, and the scroll thumb
     * snaps to the bottom when the two are equal.
     */
    private static int optionScroll;
    private static int optionScrollMax;
    /**
     * Option flags 0 to 16 are passed in order to drawOption with text ids 5, 7, 9 up to 37 (2 *
     * index + 5).
     */
    public static boolean optionFlag0;
    public static boolean optionFlag1;
    public static boolean optionFlag2;
    private static boolean optionFlag3;
    private static boolean optionFlag4;
    public static boolean optionFlag5;
    private static boolean optionFlag6;
    public static boolean optionFlag7;
    public static boolean optionFlag8;
    public static boolean optionFlag9;
    public static boolean optionFlag10;
    public static boolean optionFlag11;
    public static boolean optionFlag12;
    public static boolean optionFlag13;
    private static boolean optionFlag14;
    public static boolean optionFlag15;
    public static boolean optionFlag16;
    /**
     * Layout of the open menu: the low byte of index 0 is the title text id, indices 1 to length -
     * 3 are entries, and the last two entries are the left and right softkey labels.
     */
    private static int[] menuItems;
    /**
     * Stack of open menu ids; menuStack[menuDepth] is the current menu, and menuStack[0] is the
     * root one.
     */
    private static int[] menuStack;
    /**
     * Number of record entries on the current page; a positive value also moves the title to
     * titleText and the panel to y 32.
     */
    private static int entryCount;
    private static int entryScroll;
    private static int panelHeight;
    private static int titleText;
    private static int itemCount;
    /**
     * One-based index into menuItems; row 0 of the visible-rows array therefore means an empty
     * row.
     */
    private static int selectedItem;
    private static int menuDepth;
    /**
     * Shown as the number 9 - countdown / 2000 when the root menu is 9 and a submenu is open; 5000
     * gives 7.
     */
    private static long countdown;
    /**
     * One-based position of the selection inside the visible window; paint clamps it to
     * visibleRows.
     */
    private static int cursorRow;
    private static int visibleRows;
    private static int listMode;
    private static int pageIndex;
    /**
     * Records use two text lines each, so pageSize / 2 entries fit on one page.
     */
    private static int pageSize;
    private static String entryTitle;
    private static short[][] customNames;
    private static short[][] descriptions;
    private static short[] errorText;
    /**
     * itemFlags[menu][item] with bit 0x400 set hides that item from the drawn list.
     */
    private static int[][] itemFlags;
    private static byte[][] menuData;
    private static Overlay overlay;
    /**
     * Pages of String[][] records: row 0 column 0 holds the header text id as a decimal string,
     * and rows 1 onward hold the entries, with columns 0 to 3.
     */
    private static Vector records;
    /**
     * While positive, paint draws the bannerText message on top of whatever screen is shown.
     */
    private static int bossPhaseTimer;
    static int alphaLevel;

    /**
     * Picks exactly one screen per call and finishes with the banner. In menus 29 and 31, paint
     * also consumes Keypad.lastKey and changes the menu stack, so one pending key is acted on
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
                alphaLevel = 255;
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
                animFrame = -1;
                engine.setMode(2);
                drawTextBlock(g, errorText, 0, 0, 128, 149);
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
                        splashAnim.draw(g);
                        break;
                    case 2: {
                        int alpha = 255;
                        // Sprite 59 having data plus a positive frameTime2 shows only the
                        // background, and the break skips the prompt. For example, frameTime2 of
                        // 12 gives alpha 240.
                        if (sprites[59].data.count > 0 && frameTime2 > 0L) {
                            if (frameTime2 < 30L) {
                                alpha = 240;
                            }
                            drawBackground(g, alpha, true);
                            break;
                        }
                        drawBackground(g, 0, true);
                        // blinking prompt
                        if (frameCounter % 10L < 5L) {
                            animFrame = -1;
                            engine.setMode(0);
                            int lines;
                            // The height of the prompt box is its wrapped line count at width 128
                            // times fontHeight.
                            int height = (lines = lineCount(44, 128)) * fontHeight;
                            // Places the prompt so it ends 8 pixels above sprite 59 at the bottom
                            // of the screen. With a frame height of 40, 2 lines and fontHeight 12:
                            // 149 - 40 - 8 - 24 = 77.
                            int top = 149 - sprites[59].frameHeight(0, 0) - 8 - lines * fontHeight;
                            g.setClip(0, 0, 128, 149);
                            drawTextBox(g, 44, 0, top, 128, height, 0, 17);
                        }
                        break;
                    }
                    case 3:
                        drawLoadingScreen(g, 13);
                        break;
                    case 4: {
                        // Menu 17 skips this whole block, so on that menu case 4 draws nothing and
                        // only a banner can appear.
                        if (menuStack[menuDepth] != 17) {
                            drawBackground(g, -1862270976, false);
                            // Menu 19, and menu 5 with titleText 4, skip the dialog layout and
                            // fall through to the full-screen list below, which paints over this
                            // background with a black fill.
                            if (menuStack[menuDepth] != 19 && (menuStack[menuDepth] != 5 || titleText != 4)) {
                                // The overlay is centred between panelTop and the bottom of the
                                // screen; with panelTop 49 it is drawn at ((149 - 49) >> 1) + 49 =
                                // 99.
                                if ((menuStack[menuDepth] == 23 || menuStack[menuDepth] == 24 || menuStack[menuDepth] == 25
                                        || menuStack[menuDepth] == 26 || menuStack[menuDepth] == 32
                                        || menuStack[menuDepth] == 33) && overlay != null) {
                                    overlay.draw(g, (149 - panelTop >> 1) + panelTop);
                                }
                                g.setClip(0, 0, 128, 149);
                                // Title id 43 suppresses the title block; the same id is also
                                // passed to drawSoftkeys in place of a softkey label.
                                int title = menuItems[0] & 0xff;
                                if (entryCount > 0) {
                                    title = titleText;
                                }
                                if (title != 43) {
                                    animFrame = -1;
                                    engine.setMode(2);
                                    int top = dialogTop();
                                    // Menu 18 shows the selected item's description as the title,
                                    // using a cached wrap so it is not rewrapped on every frame.
                                    if (menuStack[menuDepth] == 18) {
                                        short[] description = descriptions[selectedItem - 1];
                                        int slot = cacheSlot(-1, true);
                                        // rewrap when the cached layout was made for another width or font
                                        if (wrapCache[slot] == null || wrapCache[slot][1] != 128
                                                || wrapCache[slot][2] != animFrame) {
                                            wrapCache[slot] = wrapText(description, 128);
                                            wrapCache[slot][0] = 0;
                                        }
                                        short[] lines = wrapCache[slot];
                                        // For example, a layout of length 9 holds (9 - 3) / 2 = 3
                                        // lines, so with fontHeight 10 the block is 30 pixels
                                        // high.
                                        int height = (lines.length - 3) / 2 * fontHeight;
                                        drawTextBlock(g, descriptions[selectedItem - 1], 0, top, 128, height);
                                    } else {
                                        // middle is 74, about half the screen height, raised by
                                        // half of sprite 55's frame height.
                                        int middle = 74 - (sprites[55].frameHeight(1, 0) >> 1);
                                        // The title goes halfway from top toward middle, but never
                                        // above top. For example, top 20 and middle 50 give 20 +
                                        // 15 = 35; if middle is at or above top, top is used.
                                        drawTextBox(g, title, 0,
                                                top >= top + (middle - top >> 1) ? top : top + (middle - top >> 1),
                                                128, lineCount(title, 128) * fontHeight, 0, 3);
                                    }
                                }
                                // Menu 1 shows no item rows here, and neither does a menu with no
                                // items.
                                if (menuStack[menuDepth] != 1 && itemCount > 0) {
                                    int shown = itemCount > visibleRows ? visibleRows : itemCount;
                                    // The list is centred 8 pixels below the midpoint of the area
                                    // between panelTop and the bottom; menus 3, 6, 14 and 16 move
                                    // it down a further 12 pixels, and menu 4 a further 8.
                                    int center = (149 + panelTop >> 1) + 8;
                                    if (menuStack[menuDepth] == 3 || menuStack[menuDepth] == 4 || menuStack[menuDepth] == 6
                                            || menuStack[menuDepth] == 14 || menuStack[menuDepth] == 16) {
                                        center += 12;
                                        if (menuStack[menuDepth] == 4) {
                                            center -= 4;
                                        }
                                    }
                                    int cellWidth = sprites[56].frameWidth(0, 0);
                                    // Rows are 1.5 font heights apart, or two in menus 21 and 22.
                                    // With more than two rows, they are at least three quarters of
                                    // the selection-bar frame height: fontHeight 10 gives 15,
                                    // raised to 18 by a 24-pixel frame.
                                    int rowHeight = fontHeight * 3 / 2;
                                    if (menuStack[menuDepth] == 22 || menuStack[menuDepth] == 21) {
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
                                    if (itemCount > visibleRows) {
                                        if (cursorRow >= visibleRows) {
                                            cursorRow = visibleRows;
                                        }
                                        int before = cursorRow - 1;
                                        int filled = 1;
                                        rows[cursorRow - 1] = selectedItem;
                                        for (int item = selectedItem - 1; item >= 1 && before != 0; item--) {
                                            if ((itemFlags[menuStack[menuDepth]][item] & 0x400) == 0) {
                                                before--;
                                                rows[before] = item;
                                                filled++;
                                            }
                                        }
                                        // Entries stop at menuItems.length - 3, because the last
                                        // two elements are the softkey labels.
                                        for (int item = selectedItem + 1; item < menuItems.length - 2 && filled != visibleRows; item++) {
                                            if ((itemFlags[menuStack[menuDepth]][item] & 0x400) == 0) {
                                                rows[filled++] = item;
                                            }
                                        }
                                    } else {
                                        // With everything fitting, all non-hidden entries fill the
                                        // rows in order from row 0.
                                        for (int item = 1; item < menuItems.length - 2; item++) {
                                            if ((itemFlags[menuStack[menuDepth]][item] & 0x400) == 0) {
                                                rows[count++] = item;
                                            }
                                        }
                                    }
                                    animFrame = -1;
                                    engine.setMode(0);
                                    int slotCount = itemSlots.length;
                                    for (int row = 0; row < shown; row++) {
                                        if (rows[row] != 0) {
                                            g.setClip(0, 0, 128, 149);
                                            int width;
                                            if (menuStack[menuDepth] == 18) {
                                                // In menu 18, a row beyond the slot items takes
                                                // customNames[customIndex] when it is the selected
                                                // row, and otherwise customNames[selectedItem - 1].
                                                if (rows[row] > slotCount) {
                                                    if (selectedItem == rows[row]) {
                                                        width = textWidth(customNames[customIndex]);
                                                    } else {
                                                        width = textWidth(customNames[selectedItem - 1]);
                                                    }
                                                } else {
                                                    width = textWidth(itemNames[itemTextIds[itemSlots[rows[row] - 1]]]);
                                                }
                                            } else {
                                                width = textWidth(getText(menuItems[rows[row]]));
                                            }
                                            // The width only sizes the selection bar, so it is
                                            // capped at the screen width of 128.
                                            if (width > 128) {
                                                width = 128;
                                            }
                                            int y = firstY + row * rowHeight;
                                            if (rows[row] == selectedItem) {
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
                                                if (menuStack[menuDepth] != 28 && menuStack[menuDepth] != 29
                                                        && menuStack[menuDepth] != 36 && menuStack[menuDepth] != 30
                                                        && menuStack[menuDepth] != 31) {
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
                                                if (menuStack[menuDepth] == 22 && selectedItem == 6
                                                        || menuStack[menuDepth] == 21 && selectedItem == 5) {
                                                    leftArrow.update();
                                                    rightArrow.update();
                                                    sprites[56].drawFrame(g, leftArrow.animation, leftArrow.frame,
                                                            128 - textWidth(getText(166)) >> 1, y, 0);
                                                    sprites[56].drawFrame(g, rightArrow.animation, rightArrow.frame,
                                                            128 + textWidth(getText(166)) >> 1, y, 0);
                                                }
                                                // Switching to mode 2 here draws the selected row's
                                                // text differently from the other rows, which use
                                                // mode 0.
                                                animFrame = -1;
                                                engine.setMode(2);
                                            }
                                            // The text box is one row high and centred on y, so it
                                            // starts half a row above it.
                                            int textY = y - rowHeight / 2;
                                            if (menuStack[menuDepth] == 18) {
                                                if (rows[row] > slotCount) {
                                                    if (selectedItem == rows[row]) {
                                                        drawTextBlock(g, customNames[customIndex], 0, textY, 128, rowHeight);
                                                    } else {
                                                        drawTextBlock(g, customNames[selectedItem - 1], 0, textY, 128, rowHeight);
                                                    }
                                                } else {
                                                    drawTextBlock(g, itemNames[itemTextIds[itemSlots[rows[row] - 1]]], 0, textY,
                                                            128, rowHeight);
                                                }
                                            } else if (menuStack[menuDepth] == 29) {
                                                animFrame = -1;
                                                engine.setMode(2);
                                                if (Keypad.lastKey != 0) {
                                                    // look up the text for the typed key
                                                    int code;
                                                    for (code = 0; code < 96; code++) {
                                                        if (Keypad.lastKey == codeToText[code][0]) {
                                                            setSlotText(31, codeToText[code][1]);
                                                            break;
                                                        }
                                                    }
                                                    if (code == 105 && Keypad.lastKey != codeToText[code - 1][0]) {
                                                        setSlotString(36, "" + Keypad.lastKey);
                                                        setSlotText(31, 186);
                                                    }
                                                    setSlotText(31, 186);
                                                    closeMenu();
                                                    closeMenu();
                                                    openMenu(30);
                                                    Keypad.lastKey = 0;
                                                } else {
                                                    // No key yet: the prompt text 174 is drawn at the
                                                    // screen centre (64, 74).
                                                    drawInputLabel(g, 174, 64, 74, 3);
                                                }
                                            } else if (menuStack[menuDepth] == 31) {
                                                animFrame = -1;
                                                engine.setMode(2);
                                                if (Keypad.lastKey != 0) {
                                                    // look up the text for the typed key
                                                    int code;
                                                    for (code = 0; code < 96; code++) {
                                                        if (Keypad.lastKey == codeToText[code][0]) {
                                                            setSlotText(31, codeToText[code][1]);
                                                            break;
                                                        }
                                                    }
                                                    if (code == 105 && Keypad.lastKey != codeToText[code - 1][0]) {
                                                        setSlotString(36, "" + Keypad.lastKey);
                                                        setSlotText(31, 186);
                                                    }
                                                    setSlotText(31, 186);
                                                    closeMenu();
                                                    closeMenu();
                                                    openMenu(30);
                                                    Keypad.lastKey = 0;
                                                } else {
                                                    drawInputLabel(g, 190, 64, 74, 3);
                                                }
                                            } else if (menuStack[menuDepth] == 36) {
                                                animFrame = -1;
                                                engine.setMode(2);
                                                drawLabel(g, 263, 64, 74, 3);
                                            } else {
                                                drawTextBox(g, menuItems[rows[row]], 0, textY, 128, rowHeight, 0, 3);
                                            }
                                            // Resets to mode 0 so that the next row starts in the
                                            // unselected style.
                                            animFrame = -1;
                                            engine.setMode(0);
                                        }
                                    }
                                    // scroll arrows above and below the list
                                    if (itemCount > visibleRows) {
                                        animFrame = -1;
                                        engine.setMode(2);
                                        if ((menuItems[0] & 0xff) != 43) {
                                            int arrowTop = firstY - 8;
                                            // arrowTop is firstY - 8, so the last term is 8 -
                                            // rowHeight / 4. With firstY 80, rowHeight 18 and 3
                                            // rows, arrowBottom is 80 + 36 + 4 = 120.
                                            int arrowBottom = firstY + (visibleRows - 1) * rowHeight
                                                    + (firstY - arrowTop - rowHeight / 4);
                                            upArrow.update();
                                            downArrow.update();
                                            g.setClip(0, 0, 128, 149);
                                            // Both arrows are pushed half a font height further
                                            // out from the list.
                                            int upY = arrowTop - (fontHeight >> 1);
                                            int downY = arrowBottom + (fontHeight >> 1);
                                            sprites[56].drawFrame(g, upArrow.animation, upArrow.frame, 64, upY, 0);
                                            sprites[56].drawFrame(g, downArrow.animation, downArrow.frame, 64, downY, 0);
                                        }
                                    }
                                }
                                int panelY = panelTop + 16;
                                if (menuStack[menuDepth] == 19) {
                                    panelY = listTop + 32;
                                }
                                // A page of record entries moves the panel to y 32, overriding the
                                // other positions; the panel spans x 8 to 112.
                                if (entryCount > 0) {
                                    panelY = 32;
                                }
                                drawPanel(g, 8, panelY, 104, panelHeight);
                                drawMenuOverlay(g);
                                // Under root menu 9, the top level shows label 66, and deeper
                                // levels show the countdown number, which drops by one for every
                                // 2000 units of countdown.
                                if (menuStack[0] == 9) {
                                    if (menuDepth == 0) {
                                        animFrame = -1;
                                        engine.setMode(0);
                                        drawLabel(g, 66, 64, 74, 3);
                                    } else {
                                        animFrame = -1;
                                        engine.setMode(2);
                                        int numberY = 40 + fontHeight + 3;
                                        animFrame = -1;
                                        engine.setMode(2);
                                        drawNumber(g, (int) (9L - countdown / 2000L), 64, numberY, 3);
                                    }
                                }
                                // The first matching case chooses the softkeys and breaks. These
                                // selections replace the left label with 43: menu 27 item 2 only
                                // while inputText is empty, and menu 22 item 1 only while
                                // menuData[22][1] is 0.
                                if (menuStack[menuDepth] == 22 && selectedItem == 6
                                        || menuStack[menuDepth] == 21 && selectedItem == 5
                                        || menuStack[menuDepth] == 27 && selectedItem == 2
                                                && (inputText == null || inputText.compareTo("") == 0)
                                        || menuStack[menuDepth] == 22 && selectedItem == 1 && menuData[22][1] == 0) {
                                    drawSoftkeys(g, 43, menuItems[menuItems.length - 1]);
                                    break;
                                }
                                if (menuStack[menuDepth] == 1 && selectedItem == 1) {
                                    drawSoftkeys(g, 43, menuItems[menuItems.length - 1]);
                                    break;
                                }
                                // Menu 15 item 1 is the one case that replaces the right label
                                // with 43 instead of the left one.
                                if (menuStack[menuDepth] == 15 && selectedItem == 1) {
                                    drawSoftkeys(g, menuItems[menuItems.length - 2], 43);
                                    break;
                                }
                                drawSoftkeys(g, menuItems[menuItems.length - 2], menuItems[menuItems.length - 1]);
                                break;
                            }
                            // Full-screen layout for menu 19 and for menu 5 with titleText 4. Menu
                            // 19 gets header 0, or 119 in list mode 1. Menu 5 parses its header id
                            // from the current record page, and any exception while parsing gives
                            // 177. Without that page, the header stays titleText.
                            int headerText = titleText;
                            if (menuStack[menuDepth] != 5) {
                                headerText = 0;
                                if (listMode == 1) {
                                    headerText = 119;
                                }
                            } else if (records != null && pageIndex < records.size()) {
                                try {
                                    headerText = Integer.parseInt(((String[][]) records.elementAt(pageIndex))[0][0]);
                                } catch (Exception e) {
                                    headerText = 177;
                                }
                            }
                            // The black fill covers the menu background drawn before the branch
                            // split.
                            g.setClip(0, 0, 128, 149);
                            g.setColor(0);
                            g.fillRect(0, 0, 128, 149);
                            animFrame = -1;
                            engine.setMode(2);
                            int lineHeight = fontHeight;
                            drawTextBox(g, headerText, 8, 8, 112, lineHeight, 0, 3);
                            int y = lineHeight + 16;
                            int headerWidth = textWidth(getText(headerText));
                            int leftX = (128 - headerWidth) / 2;
                            int rightX = (headerWidth + 128) / 2;
                            int arrowY;
                            // A one-line header puts the arrows at its middle, minus one for odd
                            // line heights: fontHeight 13 gives 8 + 6 - 1 = 13.
                            if (lineCount(headerText, 112) == 1) {
                                arrowY = 8 + lineHeight / 2 - lineHeight % 2;
                            } else {
                                arrowY = lineHeight + 8 - lineHeight % 2;
                            }
                            // The arrows are kept on screen: an arrow that would cross an edge is
                            // moved to one arrow width from that edge.
                            int arrowWidth = sprites[56].frameWidth(9, leftArrow.frame);
                            if (leftX - arrowWidth < 0) {
                                leftX = arrowWidth;
                            }
                            if (rightX + arrowWidth > 128) {
                                rightX = 128 - arrowWidth;
                            }
                            // Page arrows show on menu 19 always, and on menu 5 only when there is
                            // more than one record page.
                            if (menuStack[menuDepth] == 19
                                    || menuStack[menuDepth] == 5 && records != null && records.size() > 1) {
                                sprites[56].drawFrame(g, leftArrow.animation, leftArrow.frame, leftX, arrowY, 0);
                                sprites[56].drawFrame(g, rightArrow.animation, rightArrow.frame, rightX, arrowY, 0);
                            }
                            if (menuStack[menuDepth] == 5) {
                                int rowY = y;
                                g.setClip(0, 0, 128, 149);
                                g.setColor(0);
                                int listTopY = rowY;
                                int rightMargin = 8 + sprites[56].frameWidth(6, 0);
                                // Four more pixels of right margin leave room for the scroll bar
                                // when the entries overflow.
                                if (entryCount > pageSize) {
                                    rightMargin += 4;
                                }
                                animFrame = -1;
                                engine.setMode(2);
                                if (entryCount == 4) {
                                    rowY += fontHeight;
                                }
                                // Draws entries from entryScroll onward, pageSize / 2 of them at
                                // most. Each uses record row entry + 1, since row 0 is the header,
                                // and takes two lines: columns 0, 1 and the shortened 3 on the
                                // first, and column 2 on the second.
                                for (int entry = entryScroll; entry < entryScroll + pageSize / 2 && entry < entryCount; entry++) {
                                    if (records != null && pageIndex < records.size()) {
                                        String[][] record;
                                        String value = (record = (String[][]) records.elementAt(pageIndex))[entry + 1][2];
                                        toText(value);
                                        drawTextAt(g, toText(record[entry + 1][0]), 16, rowY, 8);
                                        drawTextAt(g, toText(record[entry + 1][1]), 16, rowY, 4);
                                        int inset = sprites[56].frameWidth(5, 0);
                                        int ellipsisWidth = textWidth(toText("[...]"));
                                        int maxWidth = 120 - (inset << 1);
                                        int titleWidth = textWidth(toText(entryTitle = record[entry + 1][3]));
                                        boolean truncated = false;
                                        // shorten the title until it fits with an ellipsis
                                        while (titleWidth + ellipsisWidth > maxWidth) {
                                            String shorter = entryTitle = entryTitle.substring(0, entryTitle.length() - 2);
                                            titleWidth = textWidth(toText(shorter));
                                            truncated = true;
                                        }
                                        if (truncated) {
                                            entryTitle = entryTitle + "...";
                                        }
                                        drawTextAt(g, toText(entryTitle.toUpperCase()), 24, rowY, 4);
                                        int nextY = rowY + fontHeight;
                                        drawTextAt(g, toText(record[entry + 1][2]), 128 - rightMargin, nextY, 8);
                                        rowY = nextY + fontHeight;
                                    }
                                }
                                animFrame = -1;
                                engine.setMode(2);
                                // The track ends above the bottom line, leaving one font height
                                // plus 2 pixels and a frame of animation 5 free for the softkeys.
                                int trackBottom = 149 - fontHeight - 2 - sprites[56].frameHeight(5, 0);
                                drawScrollTrack(g, sprites[56].frameWidth(5, 2) + 1, 124, listTopY, trackBottom, false);
                                // scroll bar
                                if (entryCount > pageSize / 2) {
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
                                    // travel, 10 entries, pageSize 6 and entryScroll 2: (60 << 10)
                                    // / 7 = 8777, times 2 = 17554, shifted right by 10 = 17.
                                    int thumbY = barTop
                                            + (entryScroll * ((barBottom - barTop - (capHeight << 1) - thumbHeight << 10)
                                                    / (entryCount - pageSize / 2)) >> 10);
                                    // The last scroll position snaps the thumb to the bottom, so
                                    // rounding can't leave it short of the end.
                                    if (entryScroll == entryCount - pageSize / 2) {
                                        thumbY = barBottom - thumbHeight;
                                    }
                                    sprites[56].drawFrame(g, 6, 3, 124, thumbY, 0);
                                }
                            } else if (listMode == 1) {
                                drawItemList(g, y);
                            } else {
                                int listTopY = y;
                                animFrame = -1;
                                engine.setMode(2);
                                // Vertical space for options, between the list top and two frames
                                // of animation 5 at the bottom.
                                int space = 149 - listTopY - 1 - (sprites[56].frameHeight(5, 0) << 1);
                                // Each option is drawn only if its index is at least optionScroll
                                // and its height still fits, and drawOption returns the next y.
                                // The first option that doesn't fit sets space to 0, so no later
                                // option of positive height is drawn. For example, space 100,
                                // heights of 30 and optionScroll 1 draw options 1 to 3.
                                if (0 >= optionScroll && space - optionHeights[0] >= 0) {
                                    y = drawOption(g, 5, optionFlag0, y);
                                    space -= optionHeights[0];
                                } else if (0 >= optionScroll && space - optionHeights[0] < 0) {
                                    space = 0;
                                }
                                if (1 >= optionScroll && space - optionHeights[1] >= 0) {
                                    y = drawOption(g, 7, optionFlag1, y);
                                    space -= optionHeights[1];
                                } else if (1 >= optionScroll && space - optionHeights[1] < 0) {
                                    space = 0;
                                }
                                if (2 >= optionScroll && space - optionHeights[2] >= 0) {
                                    y = drawOption(g, 9, optionFlag2, y);
                                    space -= optionHeights[2];
                                } else if (2 >= optionScroll && space - optionHeights[2] < 0) {
                                    space = 0;
                                }
                                if (3 >= optionScroll && space - optionHeights[3] >= 0) {
                                    y = drawOption(g, 11, optionFlag3, y);
                                    space -= optionHeights[3];
                                } else if (3 >= optionScroll && space - optionHeights[3] < 0) {
                                    space = 0;
                                }
                                if (4 >= optionScroll && space - optionHeights[4] >= 0) {
                                    y = drawOption(g, 13, optionFlag4, y);
                                    space -= optionHeights[4];
                                } else if (4 >= optionScroll && space - optionHeights[4] < 0) {
                                    space = 0;
                                }
                                if (5 >= optionScroll && space - optionHeights[5] >= 0) {
                                    y = drawOption(g, 15, optionFlag5, y);
                                    space -= optionHeights[5];
                                } else if (5 >= optionScroll && space - optionHeights[5] < 0) {
                                    space = 0;
                                }
                                if (6 >= optionScroll && space - optionHeights[6] >= 0) {
                                    y = drawOption(g, 17, optionFlag6, y);
                                    space -= optionHeights[6];
                                } else if (6 >= optionScroll && space - optionHeights[6] < 0) {
                                    space = 0;
                                }
                                if (7 >= optionScroll && space - optionHeights[7] >= 0) {
                                    y = drawOption(g, 19, optionFlag7, y);
                                    space -= optionHeights[7];
                                } else if (7 >= optionScroll && space - optionHeights[7] < 0) {
                                    space = 0;
                                }
                                if (8 >= optionScroll && space - optionHeights[8] >= 0) {
                                    y = drawOption(g, 21, optionFlag8, y);
                                    space -= optionHeights[8];
                                } else if (8 >= optionScroll && space - optionHeights[8] < 0) {
                                    space = 0;
                                }
                                if (9 >= optionScroll && space - optionHeights[9] >= 0) {
                                    y = drawOption(g, 23, optionFlag9, y);
                                    space -= optionHeights[9];
                                } else if (9 >= optionScroll && space - optionHeights[9] < 0) {
                                    space = 0;
                                }
                                if (10 >= optionScroll && space - optionHeights[10] >= 0) {
                                    y = drawOption(g, 25, optionFlag10, y);
                                    space -= optionHeights[10];
                                } else if (10 >= optionScroll && space - optionHeights[10] < 0) {
                                    space = 0;
                                }
                                if (11 >= optionScroll && space - optionHeights[11] >= 0) {
                                    y = drawOption(g, 27, optionFlag11, y);
                                    space -= optionHeights[11];
                                } else if (11 >= optionScroll && space - optionHeights[11] < 0) {
                                    space = 0;
                                }
                                if (12 >= optionScroll && space - optionHeights[12] >= 0) {
                                    y = drawOption(g, 29, optionFlag12, y);
                                    space -= optionHeights[12];
                                } else if (12 >= optionScroll && space - optionHeights[12] < 0) {
                                    space = 0;
                                }
                                if (13 >= optionScroll && space - optionHeights[13] >= 0) {
                                    y = drawOption(g, 31, optionFlag13, y);
                                    space -= optionHeights[13];
                                } else if (13 >= optionScroll && space - optionHeights[13] < 0) {
                                    space = 0;
                                }
                                if (14 >= optionScroll && space - optionHeights[14] >= 0) {
                                    y = drawOption(g, 33, optionFlag14, y);
                                    space -= optionHeights[14];
                                } else if (14 >= optionScroll && space - optionHeights[14] < 0) {
                                    space = 0;
                                }
                                if (15 >= optionScroll && space - optionHeights[15] >= 0) {
                                    y = drawOption(g, 35, optionFlag15, y);
                                    space -= optionHeights[15];
                                } else if (15 >= optionScroll && space - optionHeights[15] < 0) {
                                    space = 0;
                                }
                                // Option 16 is the last one, so the returned y is not needed.
                                if (16 >= optionScroll && space - optionHeights[16] >= 0) {
                                    drawOption(g, 37, optionFlag16, y);
                                }
                                int trackBottom = 149 - fontHeight - 2 - sprites[56].frameHeight(5, 0);
                                drawScrollTrack(g, sprites[56].frameWidth(5, 2) + 1, 124, listTopY, trackBottom, false);
                                // scroll bar
                                if (optionScrollMax > 0) {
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
                                                    / optionScrollMax) >> 10);
                                    if (optionScroll == optionScrollMax) {
                                        thumbY = barBottom - thumbHeight;
                                    }
                                    sprites[56].drawFrame(g, 6, 3, 124, thumbY, 0);
                                }
                            }
                            // The softkeys come from the last two menuItems entries.
                            drawSoftkeys(g, menuItems[menuItems.length - 2], menuItems[menuItems.length - 1]);
                        }
                        break;
                    }
                    // States 3, 6 and 9 share one loading-screen layout and differ only in the
                    // text id passed.
                    case 6:
                        drawLoadingScreen(g, 36);
                        break;
                    case 7:
                        drawStatusScreen(g);
                        drawSoftkeys(g, 126, 43);
                        break;
                    // State 9 uses text id 4.
                    case 9:
                        drawLoadingScreen(g, 4);
                        break;
                    case 10:
                        drawInfoScreen(g);
                        break;
                    // Sprite 58 is drawn centred on the screen at (64, 74) under the logo
                    // animation.
                    case 11:
                        g.setClip(0, 0, 128, 149);
                        g.setColor(0);
                        g.fillRect(0, 0, 128, 149);
                        sprites[58].drawFrame(g, 0, 0, 64, 74, 0);
                        logoAnim.setPosition(65536, 75776);
                        logoAnim.draw(g);
                        break;
                    // State 100 shows only the loading animation on black.
                    case 100:
                        g.setClip(0, 0, 128, 149);
                        g.setColor(0);
                        g.fillRect(0, 0, 128, 149);
                        loadingAnim.draw(g);
                        break;
                    default:
                        break;
                }
                // message banner at the top of the screen
                if (bossPhaseTimer > 0) {
                    g.setClip(0, 0, 128, 149);
                    animFrame = -1;
                    engine.setMode(2);
                    short[] banner;
                    int bannerWidth = textWidth(banner = bannerText()) + 2;
                    g.setColor(2236928);
                    int bannerHeight = fontHeight + 2;
                    if (gameState == 4 && entryCount > 0 && titleText != 43) {
                        bannerHeight = dialogTop() + lineCount(titleText, 112) * fontHeight;
                    }
                    g.fillRect(0, 0, 128, bannerHeight);
                    g.setColor(0);
                    g.drawRect(0, 0, 128, bannerHeight);
                    alphaLevel = 255;
                    drawTextBlock(g, banner, 128 - bannerWidth >> 1, 0, bannerWidth, bannerHeight);
                }
            }
        }
    }
}
