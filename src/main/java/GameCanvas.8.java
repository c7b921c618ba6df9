/*
 * Holds the game's state in static fields and draws its screens. drawHud draws the top and bottom
 * bars, and drawFrameBorder clears the parts of them marked dirty in the hudDirty bitmask.
 * updateScroll keeps a wrap-around tile back buffer in step with the fixed-point camera and calls
 * repaintRegion to draw only the map columns or rows that have newly come into view. startScript
 * arms a scripted sequence, and runScript moves it one step per call, applying timed animFrames
 * events to actors. drawTitle and drawSplash draw the full-screen title and splash screens around
 * the shared intro actor.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    private static long startTime;
    /**
     * Frame-timing fields; none of them is read or written by the methods below.
     */
    private static long frameTime;
    private static long lastTime;
    private static int frameCount;
    private static long pauseTime;
    private static long elapsed;
    public static int screenWidth;
    public static int screenHeight;
    private static long delayTicks;
    public static long animationTick;
    public static int gameState;
    /**
     * Shared sprite sheets. Index 45 supplies the HUD border and icon frames, 0 the weapon and
     * centre images, and 56 and 57 the title tile and splash picture.
     */
    static Sprite[] sprites;
    static Camera player;
    private static Actor introActor;
    public static int viewWidth;
    public static int viewHeight;
    public static int areaWidth;
    public static int mainY;
    private static int hudTop;
    private static int bottomBarHeight;
    private static int counterWidth;
    private static int selectedIndex;
    /**
     * Holds indices into sprites for the per-item HUD icon sheet. Slot selectedIndex is used
     * unless Hud.items has at most one entry, in which case slot 0 is used.
     */
    private static int[] itemSpriteIds;
    private static int[] screenIds;
    private static int stateTimer;
    static int levelNumber;
    /**
     * Camera position in fixed point with 10 fraction bits; updateScroll shifts it right by 10 to
     * get pixels.
     */
    static int cameraX;
    static int cameraY;
    static int activeCount;
    private static Actor[] activeEvents;
    static Actor[] triggerActors;
    static int lives;
    static int ammoCount;
    static int playerScore;
    static boolean bossEnraged;
    /**
     * HUD dirty bitmask read by drawHud: 255 forces a full redraw, bit 1 the counter, bit 2 the
     * lives row, bit 4 the ammo row and bit 8 the weapon area. drawHud clears it to 0 once it has
     * drawn.
     */
    static int hudDirty;
    private static Graphics bufferGraphics;
    private static boolean backgroundDirty;
    /**
     * First map tile column held in the back buffer; bufferRow is the first row. Both are in
     * tiles, not pixels.
     */
    private static int bufferCol;
    private static int bufferRow;
    /**
     * Wrap offsets in tiles. They give the buffer column and row where bufferCol and bufferRow
     * are stored, so scrolling moves these offsets instead of copying pixels.
     */
    private static int wrapCol;
    private static int wrapRow;
    /**
     * Tile index per map cell, stored row-major with mapCols cells per row; tileTransforms, when
     * non-null, holds a drawRegion transform per cell.
     */
    private static byte[] tileMap;
    private static byte[] tileTransforms;
    private static short mapCols;
    private static short mapRows;
    /**
     * True once the back buffer holds valid tiles; while false, updateScroll repaints the whole
     * buffer.
     */
    private static boolean backBufferValid;
    private static Image backBuffer;
    private static Graphics backGraphics;
    private static Image[] tileImages;
    static int bossX;
    static int bossY;
    private static int drawX;
    private static int drawY;
    /**
     * Back buffer size in tiles (bufferCols columns, bufferRows rows); wrapWidth and wrapHeight are the pixel
     * sizes at which drawing wraps.
     */
    private static int bufferCols;
    private static int wrapWidth;
    private static int bufferRows;
    private static int wrapHeight;
    private static int scriptTimer;
    static Actor currentScript;
    private static int scriptFrame;
    private static int[][][] animFrames;

    /**
     * Clears the rectangle to black and repaints, clipped to it, the bar background colour on the
     * top and bottom strips. It then tiles border frames around it: the left edge and left corners
     * only when topBottom is set, the right edge and right corners only when leftRight is set, and
     * the top and bottom edges always.
     */
    private static void drawFrameBorder(Graphics g, int x, int y, int w, int h, boolean topBottom, boolean leftRight) {
        // Horizontal edge tiles start from here. It is moved back to a multiple of the tile width
        // so that repaints of different widths stay on the same tile grid.
        int mainX = x;
        g.setClip(x, y, w, h);
        g.setColor(0);
        g.fillRect(x, y, w, h);
        g.setColor(2236928);
        g.fillRect(0, 0, screenWidth, hudTop);
        g.fillRect(0, mainY + viewHeight, screenWidth, bottomBarHeight);
        // Vertical edges use h / tileSize + 1 tiles, one more than fits, so that the last partial tile
        // reaches the bottom; the clip hides the overhang.
        int tileSize = sprites[45].frameHeight(3, 3);
        int repeat = h / tileSize;

        for (int q = 0; q <= repeat; ++q) {
            if (topBottom) {
                sprites[45].paint(g, 3, 3, x, y + q * tileSize, 0);
            }

            if (leftRight) {
                sprites[45].paint(g, 3, 4, x + w, y + q * tileSize, 0);
            }
        }

        // Works out the edge tile count. With x=10, tile width 8 and w=20: repeat starts at 2 and
        // misalign is 2. 30 > 24 adds one tile, and the misalignment moves mainX to 8 and adds
        // another. That gives 4 tiles at 8..40, clipped to 10..30.
        tileSize = sprites[45].frameWidth(3, 5);
        repeat = w / tileSize;
        int misalign = x % tileSize;
        if (x + w > tileSize * (x / tileSize) + repeat * tileSize) {
            ++repeat;
        }

        if (misalign != 0) {
            mainX = tileSize * (x / tileSize);
            ++repeat;
        }

        int q;
        for (q = 0; q < repeat; ++q) {
            sprites[45].paint(g, 3, 5, mainX + q * tileSize, y + h, 0);
        }

        for (q = 0; q < repeat; ++q) {
            sprites[45].paint(g, 3, 8, mainX + q * tileSize, y, 0);
        }

        // mainX + misalign is always x again, so the corners sit on the real rectangle edges while
        // the edges stay grid-aligned.
        if (topBottom) {
            sprites[45].paint(g, 3, 6, mainX + misalign, y + h, 0);
        }

        if (topBottom) {
            sprites[45].paint(g, 3, 9, mainX + misalign, y, 0);
        }

        if (leftRight) {
            sprites[45].paint(g, 3, 10, mainX + misalign + w, y, 0);
        }

        if (leftRight) {
            sprites[45].paint(g, 3, 7, mainX + misalign + w, y + h, 0);
        }

    }

    /**
     * The whole HUD is drawn when hudDirty is 255. Otherwise each set bit first clears its own region
     * with drawFrameBorder and then redraws only that region's content. Every x position is built
     * from the border widths bw and yw and from the width dw of the current item icon frame.
     */
    private static void drawHud(Graphics g) {
        int bw = sprites[45].frameWidth(3, 0);
        int yw = sprites[45].frameWidth(3, 2);
        int fullWidth = screenWidth;
        if (hudDirty == 255) {
            drawFrameBorder(g, 0, mainY - hudTop, fullWidth, hudTop, true, true);
            drawFrameBorder(g, 0, mainY + viewHeight, fullWidth, bottomBarHeight, true, true);
        }

        // Row 0 of the item icon sheet is drawn in the top bar and sets the left offset of the
        // counter that follows it.
        int dw;
        if (Hud.items.length <= 1) {
            dw = sprites[itemSpriteIds[0]].frameWidth(0, 0);
        } else {
            dw = sprites[itemSpriteIds[selectedIndex]].frameWidth(0, 0);
        }

        g.setClip(0, mainY - hudTop, fullWidth, hudTop);
        // counterWidth only ever grows to the widest counter text seen. This makes sure a shorter
        // number fully covers what a longer one drew before.
        if ((hudDirty & 1) != 0 && hudDirty != 255) {
            int counterX = bw + dw + 5;
            Hud.reset();
            Hud.setFont(2);
            int ew = Hud.textWidth(Hud.toGlyphs("" + playerScore));
            if (counterWidth < ew) {
                counterWidth = ew;
            }

            drawFrameBorder(g, counterX, mainY - hudTop, counterWidth, hudTop, false, false);
        }

        // Draws the playerScore counter 5 pixels to the right of the border and icon, centred on the top
        // bar vertically.
        if (hudDirty == 255 || (hudDirty & 1) != 0) {
            Hud.reset();
            Hud.setFont(2);
            Hud.drawNumber(g, playerScore, bw + dw + 5, mainY - (hudTop >> 1), 6);
        }

        if (hudDirty == 255) {
            if (Hud.items.length <= 1) {
                sprites[itemSpriteIds[0]].paint(g, 0, 0, bw + (dw >> 1), mainY - (hudTop >> 1), 0);
            } else {
                sprites[itemSpriteIds[selectedIndex]].paint(g, 0, 0, bw + (dw >> 1), mainY - (hudTop >> 1), 0);
            }
        }

        int iconW = sprites[45].frameWidth(0, 0);
        int fw = sprites[45].frameWidth(3, 2);
        g.setClip(0, mainY - hudTop, fullWidth, hudTop);
        // The lives region is cleared over the right half of the top bar, stopping short of the
        // right border width yw.
        if ((hudDirty & 2) != 0 && hudDirty != 255) {
            int clearX = fullWidth >> 1;
            int clearY = mainY - hudTop;
            int clearWidth = (fullWidth >> 1) - yw;
            int clearHeight = hudTop;
            drawFrameBorder(g, clearX, clearY, clearWidth, clearHeight, false, false);
        }

        // Draws one icon per life after the first, from right to left ending at the right border.
        // lives 3 gives two icons, at offsets 0 and iconW+1 to the left.
        if (hudDirty == 255 || (hudDirty & 2) != 0) {
            // Lives and ammo rows are hidden when gameState is 4 and screenIds[0] is 9.
            if (gameState != 4 || screenIds[0] != 9) {
                for (int life = 1; life < lives; ++life) {
                    int spacing = (life - 1) * (iconW + 1);
                    sprites[45].paint(g, 0, 0, fullWidth - spacing - fw - yw, mainY - (hudTop >> 1), 0);
                }
            }
        }

        if (Hud.items.length <= 1) {
            dw = sprites[itemSpriteIds[0]].frameWidth(1, 0);
        } else {
            dw = sprites[itemSpriteIds[selectedIndex]].frameWidth(1, 0);
        }

        g.setClip(0, mainY + viewHeight, fullWidth, bottomBarHeight);
        if ((hudDirty & 4) != 0 && hudDirty != 255) {
            int ew = dw + bw;
            drawFrameBorder(g, ew, mainY + viewHeight, iconW * 5, bottomBarHeight, false, false);
        }

        if (hudDirty == 255 || (hudDirty & 4) != 0) {
            if (Hud.items.length <= 1) {
                sprites[itemSpriteIds[0]].paint(g, 1, 0, bw + (dw >> 1), mainY + viewHeight + (hudTop >> 1), 0);
            } else {
                sprites[itemSpriteIds[selectedIndex]].paint(g, 1, 0, bw + (dw >> 1), mainY + viewHeight + (hudTop >> 1), 0);
            }
        }

        // Ammo icons start half an icon past the bottom-bar item icon, one icon width apart. The
        // cleared area is sized for five of them.
        int ew;
        if (hudDirty == 255 || (hudDirty & 4) != 0) {
            iconW = sprites[45].frameWidth(2, 0);
            if (gameState != 4 || screenIds[0] != 9) {
                for (ew = 0; ew < ammoCount; ++ew) {
                    sprites[45].paint(g, 2, 0, bw + dw + 5 + (iconW >> 1) + ew * iconW, mainY + viewHeight + (hudTop >> 1), 0);
                }
            }
        }

        g.setClip(0, mainY + viewHeight, fullWidth, bottomBarHeight);
        ew = 0;
        // ew is the right end of the five-icon ammo area. It is set only on a full redraw and
        // pushes the next icon right when that end passes mid-screen.
        if (hudDirty == 255) {
            ew = bw + dw + 5 + iconW * 5;
        }

        if (Hud.items.length <= 1) {
            dw = sprites[itemSpriteIds[0]].frameWidth(2, 0);
        } else {
            dw = sprites[itemSpriteIds[selectedIndex]].frameWidth(2, 0);
        }

        if ((hudDirty & 8) != 0 && hudDirty != 255) {
            int span = (fullWidth >> 1) - dw;
            drawFrameBorder(g, (fullWidth >> 1) + dw, mainY + viewHeight, span, bottomBarHeight, false, true);
        }

        if (hudDirty == 255 || (hudDirty & 4) != 0 || (hudDirty & 8) != 0) {
            int gemX = fullWidth >> 1;
            // The icon is normally centred from mid-screen. If the ammo area runs past the middle,
            // it starts 8 pixels after that area instead.
            if (ew > fullWidth >> 1) {
                gemX = ew + 8;
            }

            if (Hud.items.length <= 1) {
                sprites[itemSpriteIds[0]].paint(g, 2, 0, gemX + (dw >> 1), mainY + viewHeight + (hudTop >> 1), 0);
            } else {
                sprites[itemSpriteIds[selectedIndex]].paint(g, 2, 0, gemX + (dw >> 1), mainY + viewHeight + (hudTop >> 1), 0);
            }
        }

        // Weapon icons are frames 17 onward of sprite 0, so weapon 1 uses frame 17. Weapon 0 draws
        // nothing.
        if ((hudDirty == 255 || (hudDirty & 8) != 0) && player.weapon != 0) {
            int weaponFrame = 17 + player.weapon - 1;
            int iconWidth = sprites[0].frameWidth(weaponFrame, 0);
            int iconHeight = sprites[0].frameHeight(weaponFrame, 0);
            int iconX = (fullWidth >> 1) + dw + 5 + (iconWidth >> 1);
            int iconY = mainY + viewHeight + (hudTop >> 1) - (iconHeight >> 1);
            int numberX = fullWidth - yw;
            int numberY = mainY + viewHeight + (hudTop >> 1);
            // Weapon 3 also shows a number, player.target.vars[5], at the right border. Its icon
            // is moved left by half its width plus one and a half digit widths to make room for
            // that number.
            if (player.weapon == 3) {
                iconX = numberX - iconWidth / 2 - 3 * Hud.digitWidth("8") / 2;
            }

            sprites[0].paint(g, weaponFrame, 0, iconX, iconY, 0);
            // Resets the clip to the whole bottom bar so the number is not cut by any narrower
            // clip set earlier.
            g.setClip(0, mainY + viewHeight, screenWidth, bottomBarHeight);
            if (player.weapon == 3) {
                Hud.reset();
                Hud.setFont(2);
                Hud.drawNumber(g, player.target.vars[5], numberX, numberY, 10);
            }
        }

        // Every dirty bit has now been handled, so the next call draws nothing unless hudDirty is set
        // again.
        hudDirty = 0;
    }

    /**
     * Drops the tile data, back buffer and tile images. Clearing backBufferValid makes the next
     * updateScroll repaint the whole buffer if the data has been loaded again.
     */
    private static void clearImages() {
        backBufferValid = false;
        tileMap = null;
        backBuffer = null;
        backGraphics = null;

        if (tileImages != null) {
            for (int i = 0; i < tileImages.length; ++i) {
                tileImages[i] = null;
            }

            tileImages = null;
        }

    }

    static void updateScroll() {
        // Converts the fixed-point camera to pixels. With 10 fraction bits, 5120 becomes 5.
        drawX = cameraX >> 10;
        drawY = cameraY >> 10;

        // When the background is dirty, level 2 fills bufferGraphics with tile 16 and level 5 with
        // tile 2, covering areaWidth by viewHeight in 8-pixel steps with top-left anchoring.
        if (backgroundDirty && levelNumber == 2) {
            for (int i = 0; i < areaWidth; i += 8) {
                for (int j = 0; j < viewHeight; j += 8) {
                    bufferGraphics.drawImage(tileImages[16], i, j, 20);
                }
            }

            backgroundDirty = false;
        }

        if (backgroundDirty && levelNumber == 5) {
            for (int i = 0; i < areaWidth; i += 8) {
                for (int j = 0; j < viewHeight; j += 8) {
                    bufferGraphics.drawImage(tileImages[2], i, j, 20);
                }
            }

            backgroundDirty = false;
        }

        boolean repaintFull = !backBufferValid;
        int offset;

        // Horizontal scrolling. offset is how far the view's left edge lies past the buffer's
        // first column, in pixels.
        if (!repaintFull) {
            offset = drawX - (bufferCol << 3);

            int amount;
            // If the view moved left of the buffer, amount is rounded up in tiles: offset -10
            // gives (10+7)/8 = 2 columns. A shift as wide as the buffer or wider falls back to a
            // full repaint.
            if (offset < 0) {
                amount = (-offset + 7) / 8;
                if (amount >= bufferCols) {
                    repaintFull = true;
                } else {
                    bufferCol -= amount;
                    wrapCol -= amount;
                    if (wrapCol < 0) {
                        wrapCol += bufferCols;
                    }

                    byte trim = 0;
                    // When the buffer's rows reach past the map's last row (mapRows), one row
                    // fewer is drawn so no row past the map is read.
                    if (bufferRow + bufferRows > mapRows) {
                        trim = 1;
                    }

                    repaintRegion(bufferCol, bufferRow, amount, bufferRows - trim);
                }
            } else if (offset > (bufferCols << 3) - viewWidth) {
                amount = (offset - 1) / 8;
                if (amount >= bufferCols) {
                    repaintFull = true;
                } else {
                    bufferCol += amount;
                    wrapCol += amount;
                    if (wrapCol >= bufferCols) {
                        wrapCol -= bufferCols;
                    }

                    byte trim = 0;
                    if (bufferRow + bufferRows > mapRows) {
                        trim = 1;
                    }

                    repaintRegion(bufferCol + bufferCols - amount, bufferRow, amount, bufferRows - trim);
                }
            }
        }

        // Vertical scrolling works the same way but runs only on level 5; on the other levels
        // only horizontal scrolling happens.
        if (levelNumber == 5 && !repaintFull) {
            offset = drawY - (bufferRow << 3);
            int amt;
            if (offset < 0) {
                amt = (-offset + 7) / 8;
                if (amt >= bufferRows) {
                    repaintFull = true;
                } else {
                    bufferRow -= amt;
                    wrapRow -= amt;
                    if (wrapRow < 0) {
                        wrapRow += bufferRows;
                    }

                    repaintRegion(bufferCol, bufferRow, bufferCols, amt);
                }
            } else if (offset > (bufferRows << 3) - viewHeight) {
                // Rounded down in tiles, so the buffer's first row never passes the view's top.
                amt = offset / 8;
                if (amt >= bufferRows) {
                    repaintFull = true;
                } else {
                    bufferRow += amt;
                    wrapRow += amt;
                    if (wrapRow >= bufferRows) {
                        wrapRow -= bufferRows;
                    }

                    byte trim = 0;
                    if (bufferRow + bufferRows > mapRows) {
                        trim = 1;
                    }

                    repaintRegion(bufferCol, bufferRow + bufferRows - amt, bufferCols, amt - trim);
                }
            }
        }

        // A full repaint lines the buffer up with the camera's tile and resets the wrap offsets.
        // The buffer window is then clamped so it does not run past the map's width or height, and
        // any overshoot is kept in the wrap offset.
        if (repaintFull) {
            bufferCol = drawX / 8;
            bufferRow = drawY / 8;
            wrapCol = 0;
            wrapRow = 0;
            if (bufferCol > mapCols - bufferCols) {
                wrapCol = bufferCol - (mapCols - bufferCols);
                bufferCol = mapCols - bufferCols;
            }

            if (bufferRow > mapRows - bufferRows) {
                wrapRow = bufferRow - (mapRows - bufferRows);
                bufferRow = mapRows - bufferRows;
            }

            repaintRegion(bufferCol, bufferRow, bufferCols, bufferRows);
        }

        // Marks the buffer valid so that later calls scroll it step by step.
        backBufferValid = true;
    }

    /**
     * Draws one 8x8 map cell into the buffer, with tileTransforms's transform when that array exists. A
     * negative cell index draws nothing.
     */
    private static void drawTile(Graphics g, int cell, int posX, int posY) {
        if (cell < 0) {
            return;
        }

        int index = tileMap[cell] & 255;
        if (index < 0) {
            return;
        }

        if (tileTransforms != null) {
            g.drawRegion(tileImages[index], 0, 0, 8, 8, tileTransforms[cell], posX, posY, 20);
        } else {
            g.drawImage(tileImages[index], posX, posY, 20);
        }

    }

    /**
     * Arguments are the start column, start row, column count and row count, all in map tiles. The
     * area is first clamped to the tile window the buffer holds, and nothing is drawn if it is
     * empty or the counts are not positive.
     */
    private static void repaintRegion(int startCol, int startRow, int numCols, int numRows) {
        if (numCols > 0 && numRows > 0) {
            int endCol = numCols + startCol;
            int endRow = numRows + startRow;
            if (startCol < bufferCol) {
                startCol = bufferCol;
            }

            if (endCol > bufferCol + bufferCols) {
                endCol = bufferCol + bufferCols;
            }

            if (startRow < bufferRow) {
                startRow = bufferRow;
            }

            if (endRow > bufferRow + bufferRows) {
                endRow = bufferRow + bufferRows;
            }

            if (startCol >= endCol || startRow >= endRow) {
                return;
            }

            // Tiles are drawn at buffer positions shifted by the wrap offsets. Columns wrap at
            // wrapWidth pixels and rows at wrapHeight pixels.
            backGraphics.setClip(0, 0, wrapWidth, wrapHeight);
            int rowStart = startRow * mapCols;
            // Buffer pixel row for the first map row. With wrapRow 2, bufferRow 10, row 11
            // and bufferRows 8, (2-10+11)%8 = 3 gives pixel 24. Clamping keeps this value non-negative.
            int tileY = ((wrapRow - bufferRow + startRow) % bufferRows) * 8;
            int tileX = startCol + (wrapCol - bufferCol);
            tileX %= bufferCols;
            tileX <<= 3;
            // Column numbers are taken relative to the map row width. When the loop reaches
            // mapCols it goes back to column 0 and shortens the end to match, so the map wraps
            // horizontally.
            int wrapBase = startCol - startCol % mapCols;
            int colEnd = endCol - wrapBase;
            int colStart = startCol - wrapBase;
            int index;
            int pixel;
            // Separate loops handle a single column, a single row and a full block; all three
            // advance rowStart by one map row per tile row.
            if (numCols == 1) {
                pixel = tileY;

                for (index = startRow; index < endRow; ++index) {
                    if (pixel >= wrapHeight) {
                        pixel -= wrapHeight;
                    }

                    drawTile(backGraphics, colStart + rowStart, tileX, pixel);
                    rowStart += mapCols;
                    pixel += 8;
                }
            } else if (numRows == 1) {
                pixel = tileX;

                for (index = colStart; index < colEnd; ++index) {
                    if (index == mapCols) {
                        index = 0;
                        colEnd -= mapCols;
                    }

                    if (pixel >= wrapWidth) {
                        pixel -= wrapWidth;
                    }

                    drawTile(backGraphics, index + rowStart, pixel, tileY);
                    pixel += 8;
                }
            } else {
                int columnPixel = tileX;

                for (int column = colStart; column < colEnd; ++column) {
                    if (column == mapCols) {
                        column = 0;
                        colEnd -= mapCols;
                    }

                    if (columnPixel >= wrapWidth) {
                        columnPixel -= wrapWidth;
                    }

                    int rowPixel = tileY;
                    int rowOffset = rowStart;

                    for (int row = startRow; row < endRow; ++row) {
                        if (rowPixel >= wrapHeight) {
                            rowPixel -= wrapHeight;
                        }

                        drawTile(backGraphics, column + rowOffset, columnPixel, rowPixel);
                        rowOffset += mapCols;
                        rowPixel += 8;
                    }

                    columnPixel += 8;
                }
            }

        }
    }

    /**
     * Copies the whole back buffer with its top-left corner at (destX, destY), clipped to the
     * given rectangle. A zero or negative height draws nothing.
     */
    private static void drawImageClipped(int x, int y, int w, int h, int destX, int destY, Graphics g) {
        if (h > 0) {
            g.setClip(x, y, w, h);
            g.drawImage(backBuffer, destX, destY, 20);
        }
    }

    /**
     * Puts the script in state 1 and sets its vars[2]. bossEnraged stays true until runScript
     * reaches state 2.
     */
    private static void startScript(Actor script) {
        currentScript = script;
        script.vars[8] = 1;
        currentScript.vars[2] = 1;
        scriptTimer = 0;
        bossEnraged = true;
    }

    /**
     * Script state machine driven by vars[8], one step per call. The loop repeats only after state
     * 1, so that state and the first step of state 3 happen in the same call.
     */
    private static void runScript() {
        while (true) {
            int[] vars = currentScript.vars;
            switch (vars[8]) {
                // State 1 sets scriptFrame to -1 so that the following state 3 step raises it to
                // frame 0.
                case 1:
                    ++scriptTimer;
                    vars[8] = 3;
                    scriptFrame = -1;
                    continue;
                case 2:
                    if (vars[5] != 255) {
                        triggerActors[vars[5]].vars[2] = 1;
                    }

                    currentScript = null;
                    bossEnraged = false;
                    return;
                // State 3 plays the events in animFrames[vars[3]] whose frame number matches
                // scriptFrame, until scriptFrame reaches vars[4]. It then moves to state 4 and sets
                // scriptTimer from the screen height.
                case 3:
                    ++scriptFrame;
                    if (scriptFrame >= vars[4]) {
                        vars[8] = 4;
                        scriptTimer = (screenHeight / 2 - 24) / 2;
                        return;
                    } else {
                        int[][] frames = animFrames[currentScript.vars[3]];

                        for (int i = 0; i < frames.length; ++i) {
                            if (frames[i][1] == scriptFrame) {
                                int[] event = frames[i];
                                Actor eventActor = null;
                                // Event types above 1 need a target from activeEvents. Index 0 and
                                // indices outside activeCount are skipped, and so is an empty
                                // slot.
                                if (event[0] > 1) {
                                    int slotIndex;
                                    if ((slotIndex = event[2]) > 0 && slotIndex < activeCount) {
                                        eventActor = activeEvents[slotIndex];
                                    }

                                    if (eventActor == null) {
                                        continue;
                                    }
                                }

                                switch (event[0]) {
                                    case 2:
                                        // Zero or negative coordinates leave that axis unchanged.
                                        if (event[4] > 0) {
                                            eventActor.posX = event[4];
                                        }

                                        if (event[5] > 0) {
                                            eventActor.posY = event[5];
                                        }

                                        // The 12288 margin is 12 pixels in fixed point. Once the
                                        // player passes that margin at the right, the requested
                                        // camera X puts the player 24 pixels inside the right
                                        // edge, and updateScroll brings the buffer up to date
                                        // straight away.
                                        if (eventActor == player) {
                                            int edgeX = cameraX + (viewWidth << 10) - 12288;
                                            if (eventActor.posX > edgeX) {
                                                int shift;
                                                if ((shift = eventActor.posX - edgeX + 12288) > 0) {
                                                    scrollCamera(cameraX + shift, cameraY);
                                                    updateScroll();
                                                }
                                            }
                                        }
                                        break;
                                    case 3:
                                        eventActor.setAction(event[3]);
                                        break;
                                    case 4:
                                        eventActor.setMode(event[3]);
                                        break;
                                    case 5:
                                        if (event[3] == 0) {
                                            eventActor.flags &= -2;
                                            break;
                                        }
                                        eventActor.flags |= 1;
                                        break;
                                    default:
                                        break;
                                    // Type 6 brings the actor in event[4] past the right edge of
                                    // the view, at the bossY height with its start Y kept in
                                    // vars[0]. The actor must be a Menu, or the cast throws
                                    // ClassCastException.
                                    case 6:
                                        eventActor.posX = cameraX + (viewWidth << 10) + event[4];
                                        eventActor.posY = bossY;
                                        eventActor.vars[0] = eventActor.posY;
                                        eventActor.flags &= -2;
                                        ((Menu) eventActor).speed = 2730;
                                        eventActor.active = 1;
                                }
                            }
                        }

                        return;
                    }
                // State 4 moves to state 2, so the script ends on the next call.
                case 4:
                    ++scriptTimer;
                    vars[8] = 2;
                    return;
                // State 5 counts scriptTimer up to 1 + (screenHeight/2 - 24)/6 and then moves to
                // state 4. Any other state value just returns.
                case 5:
                    ++scriptTimer;
                    if (scriptTimer > (1 + (screenHeight / 2 - 24) / 6)) {
                        vars[8] = 4;
                        scriptTimer = -1;
                        return;
                    }
            }

            return;
        }
    }

    /**
     * Advances the intro actor and its delay counter. Once flag 512 is set and the delay has run
     * out, it drops the intro actor, shows a message and starts level 1.
     */
    private static void updateIntro() {
        introActor.update();
        if (delayTicks > 0L) {
            --delayTicks;
        }

        if ((introActor.flags & 512) != 0 && delayTicks <= 0L) {
            introActor = null;
            Hud.showMessage(32791);
            startLevel(1);
            updateLevelText();
        } else {
            // Action 85 changes to 86 with a 30-tick delay. When 86 finishes it sets flags 768,
            // which include 512, so the level starts when that delay runs out.
            if (introActor.isIdle()) {
                if (introActor.action == 85) {
                    if (delayTicks <= 0L) {
                        introActor.setAction(86);
                        delayTicks = 30L;
                    }
                } else if (introActor.action == 86) {
                    introActor.flags |= 768;
                }
            }

        }
    }

    /**
     * Covers the screen with sprite 56 laid out like brickwork. Odd rows are shifted half a tile
     * from even rows, and the shift swaps every 3 animation ticks. With w=16, even rows start at
     * -8 and odd rows at 0 for three ticks, then the other way round.
     */
    private static void drawTitle(Graphics g) {
        int w = sprites[56].frameWidth(0, 0);
        int h = sprites[56].frameHeight(0, 0);
        int rows = 0;

        int offsetX = 0;
        if (animationTick % 6L < 3L) {
            offsetX -= w >> 1;
        }

        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);

        int startX;
        for (int startY = 0; startY < screenHeight; startY += h) {
            startX = offsetX;
            if (rows % 2 == 1) {
                if (offsetX < 0) {
                    startX = offsetX + (w >> 1);
                } else {
                    startX = offsetX - (w >> 1);
                }
            }

            for (; startX < screenWidth; startX += w) {
                sprites[56].paint(g, 0, 0, startX, startY, 0);
            }

            ++rows;
        }

        int centreImage = 84;

        // Place the actor at the centre of the screen.
        introActor.setPosition((screenWidth >> 1) << 10, (screenHeight >> 1) << 10);
        // The intro actor is drawn only until flag 512 is set, and the centre image changes from 83 to
        // 84 at that point.
        if ((introActor.flags & 512) == 0) {
            introActor.paint(g);
            centreImage = 83;
        }
        sprites[0].paint(g, centreImage, 0, screenWidth >> 1, screenHeight >> 1, 0);
    }

    /**
     * Fills the screen black, centres sprite 57 and draws the intro actor on top at the screen
     * centre in fixed point.
     */
    private static void drawSplash(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        sprites[57].paint(g, 0, 0, screenWidth >> 1, screenHeight >> 1, 0);
        introActor.setPosition((screenWidth >> 1) << 10, (screenHeight >> 1) << 10);
        introActor.paint(g);
    }
}
