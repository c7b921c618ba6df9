/*
 * Holds the game's state in static fields and draws its screens. drawHud draws the top and bottom
 * bars, and drawFrameBorder clears the parts of them marked dirty in the alpha bitmask.
 * updateScroll keeps a wrap-around tile back buffer in step with the fixed-point camera and calls
 * repaintRegion to draw only the map columns or rows that have newly come into view. startScript
 * arms a scripted sequence, and runScript moves it one step per call, applying timed animFrames
 * events to actors. drawTitle and drawSplash draw the full-screen title and splash screens around
 * the shared cursor actor.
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
    private static Actor cursor;
    public static int viewWidth;
    public static int viewHeight;
    public static int areaWidth;
    public static int mainY;
    private static int hudTop;
    private static int bottomBarHeight;
    private static int cursorX;
    private static int selectedIndex;
    /**
     * Holds indices into sprites for the per-item HUD icon sheet. Slot selectedIndex is used
     * unless Hud.items has at most one entry, in which case slot 0 is used.
     */
    private static int[] rowOffsets;
    private static int[] levelIds;
    private static int stateTimer;
    static int animPhase;
    /**
     * Camera position in fixed point with 10 fraction bits; updateScroll shifts it right by 10 to
     * get pixels.
     */
    static int cameraX2;
    static int cameraY2;
    static int activeCount;
    private static Actor[] activeEvents;
    static Actor[] allActors;
    static int rowCount;
    static int ammoCount;
    static int accel;
    static boolean bossEnraged;
    /**
     * HUD dirty bitmask read by drawHud: 255 forces a full redraw, bit 1 the counter, bit 2 the
     * lives row, bit 4 the ammo row and bit 8 the weapon area. drawHud clears it to 0 once it has
     * drawn.
     */
    static int alpha;
    private static Graphics bufferGraphics;
    private static boolean backgroundDirty;
    /**
     * First map tile column held in the back buffer; cursorDelay is the first row. Both are in
     * tiles, not pixels.
     */
    private static int cursorFrame;
    private static int cursorDelay;
    /**
     * Wrap offsets in tiles. They give the buffer column and row where cursorFrame and cursorDelay
     * are stored, so scrolling moves these offsets instead of copying pixels.
     */
    private static int dialogWidth;
    private static int dialogHeight;
    /**
     * Tile index per map cell, stored row-major with cursorTimer cells per row; dataB, when
     * non-null, holds a drawRegion transform per cell.
     */
    private static byte[] dataA;
    private static byte[] dataB;
    private static short cursorTimer;
    private static short cursorSpeed;
    /**
     * True once the back buffer holds valid tiles; while false, updateScroll repaints the whole
     * buffer.
     */
    private static boolean inBattle;
    private static Image backBuffer;
    private static Graphics backGraphics;
    private static Image[] tileImages;
    static int bossX;
    static int bossY;
    private static int drawX;
    private static int drawY;
    /**
     * Back buffer size in tiles (enemyY columns, itemY rows); itemX and hitFlash are the pixel
     * sizes at which drawing wraps.
     */
    private static int enemyY;
    private static int itemX;
    private static int itemY;
    private static int hitFlash;
    private static int scriptTimer;
    static Actor currentScript;
    private static int endTimer;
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
        // Vertical edges use h / mf + 1 tiles, one more than fits, so that the last partial tile
        // reaches the bottom; the clip hides the overhang.
        int mf = sprites[45].frameHeight(3, 3);
        int repeat = h / mf;

        for (int q = 0; q <= repeat; ++q) {
            if (topBottom) {
                sprites[45].paint(g, 3, 3, x, y + q * mf, 0);
            }

            if (leftRight) {
                sprites[45].paint(g, 3, 4, x + w, y + q * mf, 0);
            }
        }

        // Works out the edge tile count. With x=10, tile width 8 and w=20: repeat starts at 2 and
        // scratch is 2. 30 > 24 adds one tile, and the misalignment moves mainX to 8 and adds
        // another. That gives 4 tiles at 8..40, clipped to 10..30.
        mf = sprites[45].frameWidth(3, 5);
        repeat = w / mf;
        int scratch = x % mf;
        if (x + w > mf * (x / mf) + repeat * mf) {
            ++repeat;
        }

        if (scratch != 0) {
            mainX = mf * (x / mf);
            ++repeat;
        }

        int q;
        for (q = 0; q < repeat; ++q) {
            sprites[45].paint(g, 3, 5, mainX + q * mf, y + h, 0);
        }

        for (q = 0; q < repeat; ++q) {
            sprites[45].paint(g, 3, 8, mainX + q * mf, y, 0);
        }

        // mainX + scratch is always x again, so the corners sit on the real rectangle edges while
        // the edges stay grid-aligned.
        if (topBottom) {
            sprites[45].paint(g, 3, 6, mainX + scratch, y + h, 0);
        }

        if (topBottom) {
            sprites[45].paint(g, 3, 9, mainX + scratch, y, 0);
        }

        if (leftRight) {
            sprites[45].paint(g, 3, 10, mainX + scratch + w, y, 0);
        }

        if (leftRight) {
            sprites[45].paint(g, 3, 7, mainX + scratch + w, y + h, 0);
        }

    }

    /**
     * The whole HUD is drawn when alpha is 255. Otherwise each set bit first clears its own region
     * with drawFrameBorder and then redraws only that region's content. Every x position is built
     * from the border widths bw and yw and from the width dw of the current item icon frame.
     */
    private static void drawHud(Graphics g) {
        int bw = sprites[45].frameWidth(3, 0);
        int yw = sprites[45].frameWidth(3, 2);
        int scratch = screenWidth;
        if (alpha == 255) {
            drawFrameBorder(g, 0, mainY - hudTop, scratch, hudTop, true, true);
            drawFrameBorder(g, 0, mainY + viewHeight, scratch, bottomBarHeight, true, true);
        }

        // Row 0 of the item icon sheet is drawn in the top bar and sets the left offset of the
        // counter that follows it.
        int dw;
        if (Hud.items.length <= 1) {
            dw = sprites[rowOffsets[0]].frameWidth(0, 0);
        } else {
            dw = sprites[rowOffsets[selectedIndex]].frameWidth(0, 0);
        }

        g.setClip(0, mainY - hudTop, scratch, hudTop);
        // cursorX only ever grows to the widest counter text seen. This makes sure a shorter
        // number fully covers what a longer one drew before.
        if ((alpha & 1) != 0 && alpha != 255) {
            int mistake = bw + dw + 5;
            Hud.reset();
            Hud.setFont(2);
            int ew = Hud.textWidth(Hud.toGlyphs("" + accel));
            if (cursorX < ew) {
                cursorX = ew;
            }

            drawFrameBorder(g, mistake, mainY - hudTop, cursorX, hudTop, false, false);
        }

        // Draws the accel counter 5 pixels to the right of the border and icon, centred on the top
        // bar vertically.
        if (alpha == 255 || (alpha & 1) != 0) {
            Hud.reset();
            Hud.setFont(2);
            Hud.drawNumber(g, accel, bw + dw + 5, mainY - (hudTop >> 1), 6);
        }

        if (alpha == 255) {
            if (Hud.items.length <= 1) {
                sprites[rowOffsets[0]].paint(g, 0, 0, bw + (dw >> 1), mainY - (hudTop >> 1), 0);
            } else {
                sprites[rowOffsets[selectedIndex]].paint(g, 0, 0, bw + (dw >> 1), mainY - (hudTop >> 1), 0);
            }
        }

        int iconW = sprites[45].frameWidth(0, 0);
        int fw = sprites[45].frameWidth(3, 2);
        g.setClip(0, mainY - hudTop, scratch, hudTop);
        // The lives region is cleared over the right half of the top bar, stopping short of the
        // right border width yw.
        if ((alpha & 2) != 0 && alpha != 255) {
            int color = scratch >> 1;
            int offsetY = mainY - hudTop;
            int height = (scratch >> 1) - yw;
            int cornerHeight = hudTop;
            drawFrameBorder(g, color, offsetY, height, cornerHeight, false, false);
        }

        // Draws one icon per life after the first, from right to left ending at the right border.
        // rowCount 3 gives two icons, at offsets 0 and iconW+1 to the left.
        if (alpha == 255 || (alpha & 2) != 0) {
            // Lives and ammo rows are hidden when gameState is 4 and levelIds[0] is 9.
            if (gameState != 4 || levelIds[0] != 9) {
                for (int life = 1; life < rowCount; ++life) {
                    int spacing = (life - 1) * (iconW + 1);
                    sprites[45].paint(g, 0, 0, scratch - spacing - fw - yw, mainY - (hudTop >> 1), 0);
                }
            }
        }

        if (Hud.items.length <= 1) {
            dw = sprites[rowOffsets[0]].frameWidth(1, 0);
        } else {
            dw = sprites[rowOffsets[selectedIndex]].frameWidth(1, 0);
        }

        g.setClip(0, mainY + viewHeight, scratch, bottomBarHeight);
        if ((alpha & 4) != 0 && alpha != 255) {
            int ew = dw + bw;
            drawFrameBorder(g, ew, mainY + viewHeight, iconW * 5, bottomBarHeight, false, false);
        }

        if (alpha == 255 || (alpha & 4) != 0) {
            if (Hud.items.length <= 1) {
                sprites[rowOffsets[0]].paint(g, 1, 0, bw + (dw >> 1), mainY + viewHeight + (hudTop >> 1), 0);
            } else {
                sprites[rowOffsets[selectedIndex]].paint(g, 1, 0, bw + (dw >> 1), mainY + viewHeight + (hudTop >> 1), 0);
            }
        }

        // Ammo icons start half an icon past the bottom-bar item icon, one icon width apart. The
        // cleared area is sized for five of them.
        int ew;
        if (alpha == 255 || (alpha & 4) != 0) {
            iconW = sprites[45].frameWidth(2, 0);
            if (gameState != 4 || levelIds[0] != 9) {
                for (ew = 0; ew < ammoCount; ++ew) {
                    sprites[45].paint(g, 2, 0, bw + dw + 5 + (iconW >> 1) + ew * iconW, mainY + viewHeight + (hudTop >> 1), 0);
                }
            }
        }

        g.setClip(0, mainY + viewHeight, scratch, bottomBarHeight);
        ew = 0;
        // ew is the right end of the five-icon ammo area. It is set only on a full redraw and
        // pushes the next icon right when that end passes mid-screen.
        if (alpha == 255) {
            ew = bw + dw + 5 + iconW * 5;
        }

        if (Hud.items.length <= 1) {
            dw = sprites[rowOffsets[0]].frameWidth(2, 0);
        } else {
            dw = sprites[rowOffsets[selectedIndex]].frameWidth(2, 0);
        }

        if ((alpha & 8) != 0 && alpha != 255) {
            int span = (scratch >> 1) - dw;
            drawFrameBorder(g, (scratch >> 1) + dw, mainY + viewHeight, span, bottomBarHeight, false, true);
        }

        if (alpha == 255 || (alpha & 4) != 0 || (alpha & 8) != 0) {
            int gemX = scratch >> 1;
            // The icon is normally centred from mid-screen. If the ammo area runs past the middle,
            // it starts 8 pixels after that area instead.
            if (ew > scratch >> 1) {
                gemX = ew + 8;
            }

            if (Hud.items.length <= 1) {
                sprites[rowOffsets[0]].paint(g, 2, 0, gemX + (dw >> 1), mainY + viewHeight + (hudTop >> 1), 0);
            } else {
                sprites[rowOffsets[selectedIndex]].paint(g, 2, 0, gemX + (dw >> 1), mainY + viewHeight + (hudTop >> 1), 0);
            }
        }

        // Weapon icons are frames 17 onward of sprite 0, so weapon 1 uses frame 17. Weapon 0 draws
        // nothing.
        if ((alpha == 255 || (alpha & 8) != 0) && player.weapon != 0) {
            int ed = 17 + player.weapon - 1;
            int iconWidth = sprites[0].frameWidth(ed, 0);
            int iconHeight = sprites[0].frameHeight(ed, 0);
            int fd = (scratch >> 1) + dw + 5 + (iconWidth >> 1);
            int hd = mainY + viewHeight + (hudTop >> 1) - (iconHeight >> 1);
            int gd = scratch - yw;
            int id = mainY + viewHeight + (hudTop >> 1);
            // Weapon 3 also shows a number, player.target.vars[5], at the right border. Its icon
            // is moved left by half its width plus one and a half digit widths to make room for
            // that number.
            if (player.weapon == 3) {
                fd = gd - iconWidth / 2 - 3 * Hud.digitWidth("8") / 2;
            }

            sprites[0].paint(g, ed, 0, fd, hd, 0);
            // Resets the clip to the whole bottom bar so the number is not cut by any narrower
            // clip set earlier.
            g.setClip(0, mainY + viewHeight, screenWidth, bottomBarHeight);
            if (player.weapon == 3) {
                Hud.reset();
                Hud.setFont(2);
                Hud.drawNumber(g, player.target.vars[5], gd, id, 10);
            }
        }

        // Every dirty bit has now been handled, so the next call draws nothing unless alpha is set
        // again.
        alpha = 0;
    }

    /**
     * Drops the tile data, back buffer and tile images. Clearing inBattle makes the next
     * updateScroll repaint the whole buffer if the data has been loaded again.
     */
    private static void clearImages() {
        inBattle = false;
        dataA = null;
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
        drawX = cameraX2 >> 10;
        drawY = cameraY2 >> 10;

        // When the background is dirty, phase 2 fills bufferGraphics with tile 16 and phase 5 with
        // tile 2, covering areaWidth by viewHeight in 8-pixel steps with top-left anchoring.
        if (backgroundDirty && animPhase == 2) {
            for (int i = 0; i < areaWidth; i += 8) {
                for (int j = 0; j < viewHeight; j += 8) {
                    bufferGraphics.drawImage(tileImages[16], i, j, 20);
                }
            }

            backgroundDirty = false;
        }

        if (backgroundDirty && animPhase == 5) {
            for (int i = 0; i < areaWidth; i += 8) {
                for (int j = 0; j < viewHeight; j += 8) {
                    bufferGraphics.drawImage(tileImages[2], i, j, 20);
                }
            }

            backgroundDirty = false;
        }

        boolean repaintFull = !inBattle;
        int offset;

        // Horizontal scrolling. offset is how far the view's left edge lies past the buffer's
        // first column, in pixels.
        if (!repaintFull) {
            offset = drawX - (cursorFrame << 3);

            int amount;
            // If the view moved left of the buffer, amount is rounded up in tiles: offset -10
            // gives (10+7)/8 = 2 columns. A shift as wide as the buffer or wider falls back to a
            // full repaint.
            if (offset < 0) {
                amount = (-offset + 7) / 8;
                if (amount >= enemyY) {
                    repaintFull = true;
                } else {
                    cursorFrame -= amount;
                    dialogWidth -= amount;
                    if (dialogWidth < 0) {
                        dialogWidth += enemyY;
                    }

                    byte trim = 0;
                    // When the buffer's rows reach past the map's last row (cursorSpeed), one row
                    // fewer is drawn so no row past the map is read.
                    if (cursorDelay + itemY > cursorSpeed) {
                        trim = 1;
                    }

                    repaintRegion(cursorFrame, cursorDelay, amount, itemY - trim);
                }
            } else if (offset > (enemyY << 3) - viewWidth) {
                amount = (offset - 1) / 8;
                if (amount >= enemyY) {
                    repaintFull = true;
                } else {
                    cursorFrame += amount;
                    dialogWidth += amount;
                    if (dialogWidth >= enemyY) {
                        dialogWidth -= enemyY;
                    }

                    byte trim = 0;
                    if (cursorDelay + itemY > cursorSpeed) {
                        trim = 1;
                    }

                    repaintRegion(cursorFrame + enemyY - amount, cursorDelay, amount, itemY - trim);
                }
            }
        }

        // Vertical scrolling works the same way but runs only in animPhase 5; in the other phases
        // only horizontal scrolling happens.
        if (animPhase == 5 && !repaintFull) {
            offset = drawY - (cursorDelay << 3);
            int amt;
            if (offset < 0) {
                amt = (-offset + 7) / 8;
                if (amt >= itemY) {
                    repaintFull = true;
                } else {
                    cursorDelay -= amt;
                    dialogHeight -= amt;
                    if (dialogHeight < 0) {
                        dialogHeight += itemY;
                    }

                    repaintRegion(cursorFrame, cursorDelay, enemyY, amt);
                }
            } else if (offset > (itemY << 3) - viewHeight) {
                // Rounded down in tiles, so the buffer's first row never passes the view's top.
                amt = offset / 8;
                if (amt >= itemY) {
                    repaintFull = true;
                } else {
                    cursorDelay += amt;
                    dialogHeight += amt;
                    if (dialogHeight >= itemY) {
                        dialogHeight -= itemY;
                    }

                    byte trim = 0;
                    if (cursorDelay + itemY > cursorSpeed) {
                        trim = 1;
                    }

                    repaintRegion(cursorFrame, cursorDelay + itemY - amt, enemyY, amt - trim);
                }
            }
        }

        // A full repaint lines the buffer up with the camera's tile and resets the wrap offsets.
        // The buffer window is then clamped so it does not run past the map's width or height, and
        // any overshoot is kept in the wrap offset.
        if (repaintFull) {
            cursorFrame = drawX / 8;
            cursorDelay = drawY / 8;
            dialogWidth = 0;
            dialogHeight = 0;
            if (cursorFrame > cursorTimer - enemyY) {
                dialogWidth = cursorFrame - (cursorTimer - enemyY);
                cursorFrame = cursorTimer - enemyY;
            }

            if (cursorDelay > cursorSpeed - itemY) {
                dialogHeight = cursorDelay - (cursorSpeed - itemY);
                cursorDelay = cursorSpeed - itemY;
            }

            repaintRegion(cursorFrame, cursorDelay, enemyY, itemY);
        }

        // Marks the buffer valid so that later calls scroll it step by step.
        inBattle = true;
    }

    /**
     * Draws one 8x8 map cell into the buffer, with dataB's transform when that array exists. A
     * negative cell index draws nothing.
     */
    private static void drawTile(Graphics g, int colTile, int posX, int posY) {
        if (colTile < 0) {
            return;
        }

        int index = dataA[colTile] & 255;
        if (index < 0) {
            return;
        }

        if (dataB != null) {
            g.drawRegion(tileImages[index], 0, 0, 8, 8, dataB[colTile], posX, posY, 20);
        } else {
            g.drawImage(tileImages[index], posX, posY, 20);
        }

    }

    /**
     * Arguments are the start column, start row, column count and row count, all in map tiles. The
     * area is first clamped to the tile window the buffer holds, and nothing is drawn if it is
     * empty or the counts are not positive.
     */
    private static void repaintRegion(int xWorld, int posX, int posY, int height) {
        if (posY > 0 && height > 0) {
            int rowW = posY + xWorld;
            int rowH = height + posX;
            if (xWorld < cursorFrame) {
                xWorld = cursorFrame;
            }

            if (rowW > cursorFrame + enemyY) {
                rowW = cursorFrame + enemyY;
            }

            if (posX < cursorDelay) {
                posX = cursorDelay;
            }

            if (rowH > cursorDelay + itemY) {
                rowH = cursorDelay + itemY;
            }

            if (xWorld >= rowW || posX >= rowH) {
                return;
            }

            // Tiles are drawn at buffer positions shifted by the wrap offsets. Columns wrap at
            // itemX pixels and rows at hitFlash pixels.
            backGraphics.setClip(0, 0, itemX, hitFlash);
            int rowStart = posX * cursorTimer;
            // Buffer pixel row for the first map row. With dialogHeight 2, cursorDelay 10, row 11
            // and itemY 8, (2-10+11)%8 = 3 gives pixel 24. Clamping keeps this value non-negative.
            int tileY = ((dialogHeight - cursorDelay + posX) % itemY) * 8;
            int tileX = xWorld + (dialogWidth - cursorFrame);
            tileX %= enemyY;
            tileX <<= 3;
            // Column numbers are taken relative to the map row width. When the loop reaches
            // cursorTimer it goes back to column 0 and shortens the end to match, so the map wraps
            // horizontally.
            int wrapBase = xWorld - xWorld % cursorTimer;
            int colEnd = rowW - wrapBase;
            int colStart = xWorld - wrapBase;
            int index;
            int pixel;
            // Separate loops handle a single column, a single row and a full block; all three
            // advance rowStart by one map row per tile row.
            if (posY == 1) {
                pixel = tileY;

                for (index = posX; index < rowH; ++index) {
                    if (pixel >= hitFlash) {
                        pixel -= hitFlash;
                    }

                    drawTile(backGraphics, colStart + rowStart, tileX, pixel);
                    rowStart += cursorTimer;
                    pixel += 8;
                }
            } else if (height == 1) {
                pixel = tileX;

                for (index = colStart; index < colEnd; ++index) {
                    if (index == cursorTimer) {
                        index = 0;
                        colEnd -= cursorTimer;
                    }

                    if (pixel >= itemX) {
                        pixel -= itemX;
                    }

                    drawTile(backGraphics, index + rowStart, pixel, tileY);
                    pixel += 8;
                }
            } else {
                int columnPixel = tileX;

                for (int column = colStart; column < colEnd; ++column) {
                    if (column == cursorTimer) {
                        column = 0;
                        colEnd -= cursorTimer;
                    }

                    if (columnPixel >= itemX) {
                        columnPixel -= itemX;
                    }

                    int rowPixel = tileY;
                    int rowOffset = rowStart;

                    for (int row = posX; row < rowH; ++row) {
                        if (rowPixel >= hitFlash) {
                            rowPixel -= hitFlash;
                        }

                        drawTile(backGraphics, column + rowOffset, columnPixel, rowPixel);
                        rowOffset += cursorTimer;
                        rowPixel += 8;
                    }

                    columnPixel += 8;
                }
            }

        }
    }

    /**
     * Copies the whole back buffer with its top-left corner at (width, destY), clipped to the
     * given rectangle. A zero or negative height draws nothing.
     */
    private static void drawImageClipped(int x, int y, int w, int h, int width, int destY, Graphics g) {
        if (h > 0) {
            g.setClip(x, y, w, h);
            g.drawImage(backBuffer, width, destY, 20);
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
                // State 1 sets endTimer to -1 so that the following state 3 step raises it to
                // frame 0.
                case 1:
                    ++scriptTimer;
                    vars[8] = 3;
                    endTimer = -1;
                    continue;
                case 2:
                    if (vars[5] != 255) {
                        allActors[vars[5]].vars[2] = 1;
                    }

                    currentScript = null;
                    bossEnraged = false;
                    return;
                // State 3 plays the events in animFrames[vars[3]] whose frame number matches
                // endTimer, until endTimer reaches vars[4]. It then moves to state 4 and sets
                // scriptTimer from the screen height.
                case 3:
                    ++endTimer;
                    if (endTimer >= vars[4]) {
                        vars[8] = 4;
                        scriptTimer = (screenHeight / 2 - 24) / 2;
                        return;
                    } else {
                        int[][] frames = animFrames[currentScript.vars[3]];

                        for (int i = 0; i < frames.length; ++i) {
                            if (frames[i][1] == endTimer) {
                                int[] event = frames[i];
                                Actor ac = null;
                                // Event types above 1 need a target from activeEvents. Index 0 and
                                // indices outside activeCount are skipped, and so is an empty
                                // slot.
                                if (event[0] > 1) {
                                    int ix;
                                    if ((ix = event[2]) > 0 && ix < activeCount) {
                                        ac = activeEvents[ix];
                                    }

                                    if (ac == null) {
                                        continue;
                                    }
                                }

                                switch (event[0]) {
                                    case 2:
                                        // Zero or negative coordinates leave that axis unchanged.
                                        if (event[4] > 0) {
                                            ac.posX = event[4];
                                        }

                                        if (event[5] > 0) {
                                            ac.posY = event[5];
                                        }

                                        // The 12288 margin is 12 pixels in fixed point. Once the
                                        // player passes that margin at the right, the requested
                                        // camera X puts the player 24 pixels inside the right
                                        // edge, and updateScroll brings the buffer up to date
                                        // straight away.
                                        if (ac == player) {
                                            int iz = cameraX2 + (viewWidth << 10) - 12288;
                                            if (ac.posX > iz) {
                                                int ex = cameraX2;
                                                int fz = cameraY2;
                                                int ez;
                                                if ((ez = ac.posX - iz + 12288) > 0) {
                                                    scrollCamera(ex + ez, fz);
                                                    updateScroll();
                                                }
                                            }
                                        }
                                        break;
                                    case 3:
                                        ac.setAction(event[3]);
                                        break;
                                    case 4:
                                        ac.setMode(event[3]);
                                        break;
                                    case 5:
                                        if (event[3] == 0) {
                                            ac.flags &= -2;
                                            break;
                                        }
                                        ac.flags |= 1;
                                        break;
                                    default:
                                        break;
                                    // Type 6 brings the actor in event[4] past the right edge of
                                    // the view, at the bossY height with its start Y kept in
                                    // vars[0]. The actor must be a Menu, or the cast throws
                                    // ClassCastException.
                                    case 6:
                                        ac.posX = cameraX2 + (viewWidth << 10) + event[4];
                                        ac.posY = bossY;
                                        ac.vars[0] = ac.posY;
                                        ac.flags &= -2;
                                        ((Menu) ac).speed = 2730;
                                        ac.active = 1;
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
     * Advances the cursor actor and its delay counter. Once flag 512 is set and the delay has run
     * out, it drops the cursor, shows a message and starts level 1.
     */
    private static void updateCursor() {
        cursor.update();
        if (delayTicks > 0L) {
            --delayTicks;
        }

        if ((cursor.flags & 512) != 0 && delayTicks <= 0L) {
            cursor = null;
            Hud.showMessage(32791);
            startLevel(1);
            updateLevelText();
        } else {
            // Action 85 changes to 86 with a 30-tick delay. When 86 finishes it sets flags 768,
            // which include 512, so the level starts when that delay runs out.
            if (cursor.isIdle()) {
                if (cursor.action == 85) {
                    if (delayTicks <= 0L) {
                        cursor.setAction(86);
                        delayTicks = 30L;
                    }
                } else if (cursor.action == 86) {
                    cursor.flags |= 768;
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
        cursor.setPosition((screenWidth >> 1) << 10, (screenHeight >> 1) << 10);
        // The cursor is drawn only until flag 512 is set, and the centre image changes from 83 to
        // 84 at that point.
        if ((cursor.flags & 512) == 0) {
            cursor.paint(g);
            centreImage = 83;
        }
        sprites[0].paint(g, centreImage, 0, screenWidth >> 1, screenHeight >> 1, 0);
    }

    /**
     * Fills the screen black, centres sprite 57 and draws the cursor actor on top at the screen
     * centre in fixed point.
     */
    private static void drawSplash(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        sprites[57].paint(g, 0, 0, screenWidth >> 1, screenHeight >> 1, 0);
        cursor.setPosition((screenWidth >> 1) << 10, (screenHeight >> 1) << 10);
        cursor.paint(g);
    }
}
