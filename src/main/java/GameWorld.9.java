/*
 * Static UI helpers for a 128-pixel-wide game canvas whose usable height is 149 pixels: a soft-key
 * bar, scrollable framed text and score lists, the start and language menus, help pages,
 * score-table navigation, item collection and the splash start-up. Everything goes through shared
 * static state, mainly lineCount, scrollOffset, lineTable, scoreRows, menuStack with menuDepth,
 * and menuItem. A list is first filled by showText, showTexts, fillLocalScores or
 * selectScoreTable, which set lineCount and the row tables. drawTextList or drawScoreList then
 * draws the window starting at scrollOffset, and handleScoreKeys moves that offset between frames.
 * Before each palette.select call the code sets cachedColor to -1.
 */
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;

public final class GameWorld extends Canvas implements Runnable, PlayerListener {
    private static int[] startOffsets = {0, 3};
    private static int[] sectionOffsets = {0, 11, 44, 61};
    private static int[] frameTable;
    private static int[] timerTable;
    private static byte currentMode;
    /**
     * Pixel height of one text row; it sizes the soft-key bar, list rows and the frame-box layout.
     */
    public static int lineHeight;
    private static byte[] rawData;
    private static byte[] resourceData;
    private static Palette palette;
    /**
     * Set to -1 right before every palette.select call in this code.
     */
    private static int cachedColor;
    private static short[][] stringTable;
    private static byte loadedTextPack;
    private static int[] languageIds;
    private static int[] languagePacks;
    private static int[] languageCodes;
    private static boolean soundEnabled;
    private static boolean vibrationEnabled;
    private static boolean isPaused;
    private static boolean isLoading;
    private static boolean isRunning;
    private static InputStream[] soundStreams;
    private static SoundBank soundBank;
    private static boolean needsRepaint;
    private static boolean exitRequested;
    public static int displayFlags;
    private static Profile profile;
    private static String menuTitle;
    private static String statusText;
    private static String inputText;
    private static int splashTimer;
    private static int splashStep;
    private static int[] splashSequence;
    private static boolean alternateHelp;
    public static int gameState;
    static SpriteSet[] sprites;
    static GameData gameData;
    public static Animation mainAnimation;
    public static Animation leftArrow;
    private static Animation rightArrow;
    private static int menuTop;
    private static int languageIndex;
    private static String captionText;
    private static boolean extraHelp;
    /**
     * collectItem pre-increments eventCount before storing, so eventCount is the index of the last
     * queued event and that path never writes slot 0.
     */
    public static int[] eventQueue;
    public static int eventCount;
    private static int pageIndex;
    private static int pageMax;
    public static int currentRoom;
    /**
     * One flag per item slot, indexed through itemSlot; collectItem treats slots 0 to 6 as the
     * full set.
     */
    private static boolean[] collected;
    private static boolean allCollected;
    private static boolean allCollectedNotice;
    private static boolean[] newlyCollected;
    /**
     * Menu id for each nesting depth: menuStack[menuDepth] is the current menu and menuStack[0]
     * the root; id 18 is the language menu built by buildLanguageMenu, and 19 is the two-view
     * score screen.
     */
    private static int[] menuStack;
    /**
     * Selected item for each depth; openSubmenu reads the parent's entry at menuDepth - 1.
     */
    private static int[] menuSelection;
    /**
     * One-element buffer reused by showText so it can call showTexts without building an array.
     */
    private static int[] singleText;
    /**
     * One entry per wrapped row: [0] is the text id and [1] is that row's line index within its
     * text; showTexts fills it.
     */
    private static int[][] lineTable;
    private static int[] highScores;
    /**
     * Each row holds a rank string, a separator string and a score string, drawn as three columns.
     */
    private static String[][] scoreRows;
    private static int lineCount;
    private static int scrollOffset;
    private static int visibleLines;
    private static int helpTopic;
    private static int menuItem;
    private static int menuDepth;
    private static boolean canContinue;
    private static int scoreView;
    private static int tableIndex;
    /**
     * Rows that fit in the score window; drawScoreList rewrites it to the height available.
     */
    private static int pageLines;
    private static short[][] languageLeftLabels;
    private static short[][] languageRightLabels;
    private static short[][] languageNames;
    private static short[] backLabel;
    private static short[] selectLabel;
    /**
     * menuItems and menuActions are parallel per menu id: index 0 holds the title text and each
     * later index pairs a text id with an action code.
     */
    private static int[][] menuItems;
    private static byte[][] menuActions;
    /**
     * Vector of String[][] score tables; selectScoreTable sets lineCount to one less than a
     * table's length.
     */
    private static Vector scoreTables;
    private static Thread loaderThread;
    static long[] timestamps;
    static int currentItem;
    static int levelTextTo;
    static int targetRoom;
    static int levelTextFrom;

    /**
     * Bit 2 of displayFlags hides the bar completely. Text id 43 means no label on that side.
     */
    private static void drawSoftKeys(Graphics graphics, int leftText, int rightText) {
        if ((displayFlags & 2) == 2) {
            return;
        }
        cachedColor = -1;
        palette.select(2);
        graphics.setColor(2236928);
        // In state 4 the bar background is not filled, so the labels draw over whatever is already
        // there.
        if (gameState != 4) {
            graphics.setClip(0, 149 - lineHeight - 2, 128, lineHeight + 2);
            graphics.fillRect(0, 149 - lineHeight - 2, 128, lineHeight + 2);
        }
        if (leftText != 43) {
            // On the language menu, item 0 is the title, so menuItem - 1 is the highlighted
            // language and its own soft-key labels are used.
            if (gameState == 4 && menuStack[menuDepth] == 18) {
                drawText(graphics, languageLeftLabels[menuItem - 1], 1, 148, 36);
            } else {
                drawTextId(graphics, leftText, 1, 148, 36);
            }
        }
        if (rightText != 43) {
            if (gameState == 4 && menuStack[menuDepth] == 18) {
                drawText(graphics, languageRightLabels[menuItem - 1], 127, 148, 40);
                return;
            }
            drawTextId(graphics, rightText, 127, 148, 40);
        }
    }

    /**
     * Always fills exactly 10 rows, so scoreRows and highScores need at least 10 entries.
     */
    private static void fillLocalScores() {
        lineCount = 10;
        for (int row = 0; row < lineCount; row++) {
            scoreRows[row][0] = "" + (row + 1);
            scoreRows[row][1] = ".";
            scoreRows[row][2] = "" + highScores[row];
        }
    }

    /**
     * Always resets scrollOffset, but leaves lineCount unchanged when there are no tables or
     * tableIndex is past the end.
     */
    private static void selectScoreTable() {
        scrollOffset = 0;
        if (scoreTables != null && tableIndex < scoreTables.size()) {
            lineCount = ((String[][]) scoreTables.elementAt(tableIndex)).length - 1;
        }
    }

    private static void showText(int textId) {
        singleText[0] = textId;
        showTexts(singleText, 104);
    }

    /**
     * Lays each text out as countLines rows wrapped at 104 pixels. For example, ids {69, 101, 261}
     * taking 3, 1 and 2 lines give lineCount 6: rows 0-2 map to (69, 0..2), row 3 to (101, 0) and
     * rows 4-5 to (261, 0..1). lineTable must be big enough for the total.
     */
    private static void showTexts(int[] textIds, int width) {
        lineCount = 0;
        cachedColor = -1;
        palette.select(2);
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
        int column = 0;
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
                int knobY = trackTop + (scrollOffset * ((trackBottom - trackTop - knobHeight << 10) / (lineCount - visibleLines)) >> 10);
                // At the last offset the knob is pinned to the track end, so truncation in the
                // fixed-point step can never leave a gap.
                if (scrollOffset == lineCount - visibleLines) {
                    knobY = trackBottom - knobHeight;
                }
                sprites[56].drawFrame(graphics, 6, 3, 124, knobY, 0);
            }
        }
    }

    /**
     * Clears the area from y-4 down to the frame above the soft-key bar, then draws up to rows
     * lines starting at scrollOffset.
     */
    private static void drawTextList(Graphics graphics, int x, int y, int width, int rows) {
        if (lineCount <= 0) {
            return;
        }
        int lastText = -1;
        cachedColor = -1;
        palette.select(2);
        int boxTop = y - 4;
        int boxBottom = 149 - lineHeight - 2 - sprites[56].frameHeight(5, 0);
        graphics.setClip(0, 0, 128, 149);
        graphics.setColor(0);
        graphics.fillRect(4, boxTop, 120, boxBottom - boxTop);
        for (int line = scrollOffset; line < scrollOffset + rows && line < lineCount; line++) {
            if (menuStack[menuDepth] == 19 && scoreView == 1) {
                int rowY = y + (line - scrollOffset) * lineHeight;
                drawText(graphics, toText(scoreRows[line][0]), 20, rowY, 8);
                drawText(graphics, toText(scoreRows[line][1]), 20, rowY, 4);
                drawText(graphics, toText(scoreRows[line][2]), 28, rowY, 4);
            } else {
                // A wrapped text is drawn once, from its first visible line, with a height
                // covering the rest of the window. Example: scrollOffset 2 and rows 5 with row 2 =
                // (69, 2) draws text 69 from its third line with 5 rows of height. Later rows of
                // the same text are skipped, and only y advances.
                if (lineTable[line][0] != lastText) {
                    lastText = lineTable[line][0];
                    drawWrappedText(graphics, lineTable[line][0], 8, y, 104, (scrollOffset + rows - line) * lineHeight, lineTable[line][1], 0);
                }
                y += lineHeight;
            }
        }
        graphics.setClip(0, 0, 128, 149);
        // The frame is drawn only when the root menu is 0 or 15.
        if (menuStack[0] == 0 || menuStack[0] == 15) {
            drawFrameBox(graphics, 4, 124, boxTop, boxBottom, true);
        }
    }

    private static void drawStartMenu(Graphics graphics) {
        if (menuStack[menuDepth] == 1) {
            int left = 0;
            int top = 0;
            int width = 0;
            int height = 0;
            short[] label = null;
            int itemCount = menuItems[1].length - 3;
            // Items are stacked around the midpoint between menuTop and the bottom edge, one and a
            // half text rows apart.
            int centerY = 149 + menuTop >> 1;
            int tileWidth = sprites[56].frameWidth(0, 0);
            int rowHeight = lineHeight * 3 / 2;
            int rowY = centerY - (itemCount >> 1) * rowHeight;
            for (int item = 1; item <= 2; item++) {
                if (item == 1) {
                    label = startLabel();
                } else if (item == 2) {
                    // The language entry is skipped when only one language exists or the root menu
                    // is 15.
                    if (languageIds.length <= 1 || menuStack[0] == 15) {
                        continue;
                    }
                    label = getText(153);
                }
                graphics.setClip(0, 0, 128, 149);
                int labelWidth = textWidth(label);
                if (menuItem == item) {
                    int shift = 0;
                    cachedColor = -1;
                    palette.select(2);
                } else {
                    int shift = 0;
                    cachedColor = -1;
                    palette.select(0);
                }
                if (menuItem == item) {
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
                drawTextIn(graphics, label, textX, textY, textW, textH);
                if (menuItem == item) {
                    graphics.setClip(0, 0, 128, 149);
                    leftArrow.update();
                    rightArrow.update();
                    // Compared by reference with the array getText(153) returns, so the side
                    // arrows appear on every highlighted label except the language entry.
                    if (label != getText(153)) {
                        sprites[56].drawFrame(graphics, leftArrow.animId, leftArrow.frameIndex, textX - 8, textY + textH / 2 - textH % 2, 0);
                        sprites[56].drawFrame(graphics, rightArrow.animId, rightArrow.frameIndex, textX + textW + 8, textY + textH / 2 - textH % 2, 0);
                    }
                }
                rowY += rowHeight;
            }
        }
    }

    /**
     * Takes the chosen item id from the parent menu's selection, so it must run after the new menu
     * has been pushed. It records helpTopic and fills the list rows for that topic.
     */
    private static void openSubmenu() {
        switch (menuItems[menuStack[menuDepth - 1]][menuSelection[menuDepth - 1]]) {
            // Score tables: lines come from the selected table rather than from texts.
            case 4:
                helpTopic = 4;
                selectScoreTable();
                break;
            case 51:
                helpTopic = 51;
                // extraHelp appends a further text, with text 101 placed between the sections.
                if (extraHelp) {
                    showTexts(new int[]{69, 101, 261}, 104);
                    return;
                }
                showText(69);
                return;
            case 52:
                helpTopic = 52;
                showText(70);
                return;
            case 53:
                helpTopic = 53;
                showText(71);
                return;
            case 54:
                helpTopic = 54;
                showTexts(new int[]{81, 101, 82, 101, 109, 101, 84}, 104);
                return;
            case 55:
                helpTopic = 55;
                showText(104);
                return;
            case 56:
                helpTopic = 56;
                if (alternateHelp) {
                    showText(76);
                    return;
                }
                showText(75);
                return;
            case 57:
                helpTopic = 57;
                if (extraHelp) {
                    showTexts(new int[]{78, 101, 260}, 104);
                    return;
                }
                if (alternateHelp) {
                    showText(77);
                    return;
                }
                showText(78);
                return;
            // Local high scores use the fixed ten-row layout.
            case 119:
                helpTopic = 119;
                fillLocalScores();
                return;
            default:
                break;
        }
    }

    /**
     * When canContinue is set, the second part is text 46 instead of 65.
     */
    private static short[] startLabel() {
        short[] label = composeText(80, 3, 65);
        if (canContinue) {
            label = composeText(80, 3, 46);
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
        int length = languageIds.length;
        menuItems[18] = new int[length + 1 + 2];
        menuActions[18] = new byte[length + 1 + 2];
        menuItems[18][0] = 153;
        menuActions[18][0] = 0;
        for (int entry = 0; entry < length; entry++) {
            menuItems[18][entry + 1] = 43;
            if (selectable) {
                menuActions[18][entry + 1] = 31;
            } else {
                menuActions[18][entry + 1] = 30;
            }
        }
        int slot = length + 1;
        menuActions[18][slot] = 14;
        menuItems[18][slot] = 155;
        slot++;
        if (selectable) {
            menuActions[18][slot] = 18;
            menuItems[18][slot] = 155;
            return;
        }
        menuActions[18][slot] = 0;
        menuItems[18][slot] = 43;
    }

    /**
     * In state 0 only the pack and section 3 are loaded.
     */
    private static void selectLanguage(int index) {
        if (gameState == 0) {
            languageIndex = index;
            clearTextCache();
            loadTextPack(languagePacks[languageIds[index]]);
            loadTextSection(3);
        } else {
            languageIndex = index;
            // Same pack: only sections 1 and 2, plus the level range in state 4, are reloaded. The
            // early return also leaves selectLabel and backLabel as they were.
            if (loadedTextPack == languagePacks[languageIds[index]]) {
                loadTextSection(1);
                loadTextSection(2);
                if (gameState == 4) {
                    loadTextSections(levelTextFrom, levelTextTo);
                }
                return;
            }
            // A different pack: the cache is cleared and every section the current state needs is
            // reloaded, with more sections in state 4.
            clearTextCache();
            loadTextPack(languagePacks[languageIds[index]]);
            loadTextSection(3);
            loadTextSection(1);
            loadTextSection(2);
            loadTextSection(5);
            if (gameState == 4) {
                loadTextSection(0);
                loadTextSection(6);
                loadTextBetween(35, 184);
                captionText = getString(190);
                loadTextSection(4);
                loadTextSections(levelTextFrom, levelTextTo);
            }
        }
        selectLabel = getText(110);
        backLabel = getText(111);
    }

    /**
     * Loads each language's pack in turn and keeps its texts 154, 155 and 153 as that language's
     * soft-key labels and name. Finally it loads the pack for languageIndex again.
     */
    private static void loadLanguageLabels() {
        languageLeftLabels = new short[languageIds.length][];
        languageRightLabels = new short[languageIds.length][];
        languageNames = new short[languageIds.length][];
        for (int lang = 0; lang < languageIds.length; lang++) {
            clearTextCache();
            loadTextPack(languagePacks[languageIds[lang]]);
            loadTextSection(5);
            languageLeftLabels[lang] = getText(154);
            languageRightLabels[lang] = getText(155);
            languageNames[lang] = getText(153);
        }
        loadTextPack(languagePacks[languageIds[languageIndex]]);
    }

    /**
     * Draws the score rows in three columns from scrollOffset, then the frame, then a scroll bar
     * when rows overflow pageLines.
     */
    private static void drawScoreList(Graphics graphics, int y) {
        graphics.setClip(0, 0, 128, 149);
        graphics.setColor(0);
        int listTop = y;
        int listBottom = 149 - lineHeight - 2 - sprites[56].frameHeight(5, 0);
        int drawn = 0;
        cachedColor = -1;
        palette.select(2);
        // Both checks set pageLines to the number of whole rows that fit. Example: a 100-pixel
        // area with 12-pixel rows turns pageLines 10 (120 > 100) or pageLines 6 (84 <= 100) into
        // 8.
        if (pageLines * lineHeight > listBottom - listTop) {
            pageLines = (listBottom - listTop) / lineHeight;
        }
        if ((pageLines + 1) * lineHeight <= listBottom - listTop) {
            pageLines = (listBottom - listTop) / lineHeight;
        }
        for (int line = scrollOffset; line < scrollOffset + pageLines && line < lineCount; line++) {
            drawText(graphics, toText(scoreRows[line][0]), 12, y, 8);
            drawText(graphics, toText(scoreRows[line][1]), 12, y, 4);
            drawText(graphics, toText(scoreRows[line][2]), 20, y, 4);
            y += lineHeight;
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
            int knobY = trackTop + (scrollOffset * ((trackBottom - trackTop - (capHeight << 1) - knobHeight << 10) / (lineCount - pageLines)) >> 10);
            if (scrollOffset == lineCount - pageLines) {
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
            int shift = 0;
            cachedColor = -1;
            palette.select(2);
        } else {
            int shift = 0;
            cachedColor = -1;
            palette.select(0);
        }
        int iconWidth = sprites[45].frameWidth(0, 0);
        int textX = iconWidth + 5 + sprites[56].frameWidth(5, 2);
        int textY = y;
        // The text column is symmetric: the same margin is taken from both sides of the 128-pixel
        // width.
        int boxWidth = 128 - (textX << 1);
        int titleLines = countLines(textId, boxWidth);
        int firstLine = 0;
        int titleHeight = titleLines * lineHeight;
        int offset = 0;
        int iconY = y + lineHeight / 2 + 1;
        drawWrappedText(graphics, textId, textX, textY, boxWidth, titleHeight, 0, 20);
        cachedColor = -1;
        palette.select(2);
        int bodyY = y + titleHeight;
        int bodyHeight = countLines(textId + 1, boxWidth) * lineHeight;
        drawWrappedText(graphics, textId + 1, textX, bodyY, boxWidth, bodyHeight, 0, 20);
        if (selected) {
            sprites[45].drawFrame(graphics, 0, 0, iconWidth, iconY, 0);
        } else {
            sprites[45].drawFrame(graphics, 4, 0, iconWidth, iconY, 0);
        }
        return bodyY + bodyHeight + 4;
    }

    private static void handleScoreKeys() {
        leftArrow.update();
        rightArrow.update();
        // On the score screen the left or right mask flips scoreView between 0 and 1. When neither
        // is pressed, the key mask 8192 runs the menu's last action and refreshes the menu.
        if (menuStack[menuDepth] == 19) {
            // left or right switches between the two views
            if (!wasPressed(32784L) && !wasPressed(65600L)) {
                if (wasPressed(8192L)) {
                    doAction(menuActions[menuStack[menuDepth]][menuActions[menuStack[menuDepth]].length - 1]);
                    refreshMenu();
                }
            } else {
                scoreView = (scoreView + 1) % 2;
            }
            // View 1 scrolls the row list one line per held frame, and view 0 steps pageIndex
            // between 0 and pageMax.
            if (scoreView == 1) {
                if (isHeld(131076L) && scrollOffset > 0) {
                    scrollOffset--;
                }
                if (isHeld(262400L) && scrollOffset + pageLines < lineCount) {
                    scrollOffset++;
                    return;
                }
            } else {
                if (isHeld(131076L) && pageIndex > 0) {
                    pageIndex--;
                }
                if (isHeld(262400L) && pageIndex < pageMax) {
                    pageIndex++;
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
                    tableIndex = scoreTables.size() - 1;
                }
                selectScoreTable();
            }
            if (wasPressed(65600L)) {
                tableIndex = (tableIndex + 1) % scoreTables.size();
                selectScoreTable();
            } else if (wasPressed(8192L)) {
                // Leaving drops the loaded tables and the profile's score cache before the back
                // action runs.
                scoreTables = null;
                profile.scoreCache = null;
                doAction(menuActions[menuStack[menuDepth]][menuActions[menuStack[menuDepth]].length - 1]);
                refreshMenu();
            }
            if (lineCount > 0) {
                if (isHeld(131076L) && scrollOffset > 0) {
                    scrollOffset--;
                }
                // Scrolling stops once scrollOffset + pageLines/2 reaches lineCount, so the last
                // rows can rise to mid-window.
                if (isHeld(262400L) && scrollOffset + pageLines / 2 < lineCount) {
                    scrollOffset++;
                }
            }
        }
    }

    /**
     * Marks the current item's slot only in targetRoom, while the set is incomplete and the slot
     * is still empty. It returns true only for the call that completes all 7 slots, which also
     * queues event 33 and stamps timestamps[14].
     */
    public static boolean collectItem() {
        boolean completed = false;
        int slot = itemSlot(currentItem);
        if (currentRoom == targetRoom && !allCollected && !collected[slot]) {
            collected[slot] = true;
            newlyCollected[slot] = true;
            allCollected = true;
            for (int index = 0; index < 7; index++) {
                if (!collected[index]) {
                    allCollected = false;
                    break;
                }
            }
            // The notice flag copies the completion result of this call, whether it completed the
            // set or not.
            allCollectedNotice = allCollected;
            if (allCollected) {
                eventQueue[++eventCount] = 33;
                timestamps[14] = System.currentTimeMillis();
                completed = true;
            }
            return completed;
        }
        return completed;
    }

    /**
     * The first start adds screen 100 to the sequence and sets Profile.introSeen, so later starts
     * skip it. splashStep indexes splashSequence from 0.
     */
    private static void startSplash() {
        splashTimer = 0;
        resetScreen();
        if (Profile.introSeen) {
            splashSequence = new int[]{0, 1, 7, 6};
        } else {
            // first start also shows screen 100
            splashSequence = new int[]{0, 100, 1, 7, 6};
            Profile.introSeen = true;
        }
        splashStep = 0;
        startLoading(0);
    }

    /**
     * Enters state 2, then starts a Loader thread and keeps it in loaderThread.
     */
    private static void startLoading(int step) {
        setState(2);
        loaderThread = new Loader(0);
        loaderThread.start();
    }
}
