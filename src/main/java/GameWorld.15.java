/*
 * Keeps the game world's shared static state and draws it on a Canvas. Map tiles are painted into
 * an off-screen tile buffer that wraps at its edges, and that buffer is later blitted through a
 * clip rectangle. A scripted sequence is driven by the state held in activeEnemy.params[8]:
 * startScript sets it up, and each runScriptStep call advances it, reading command rows from
 * levelData2 and applying them to actors. The title screen is drawn separately from a tiled
 * background sprite and an animation.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameWorld extends Canvas implements Runnable, PlayerListener
{
    private static int[] smallOffsets = {0, 3};
    private static int[] largeOffsets = {0, 11, 44, 61};
    private static int auxCounter;
    private static int[] auxValues;
    private static long lastTime;
    /**
     * Counts frames; drawTitleScreen takes it modulo 6 to alternate the background offset.
     */
    public static long frameCounter;
    static SpriteSheet[] sprites;
    static Player player;
    private static Sprite creditsAnimation;
    public static int panelWidth;
    public static int[] actionQueue;
    public static int comboCount;
    /**
     * Uses the same fixed-point scale as sprite x and y, where one pixel is 1 << 10, which is why
     * panelWidth is shifted by 10 before it is added.
     */
    static int viewX;
    static int viewY;
    static int actorCount;
    private static Sprite[] actors;
    static Sprite[] effectList;
    static boolean hasBoss;
    /**
     * clipX and clipY give the first map tile column and row held in the buffer window;
     * patternOffsetX and patternOffsetY give where that tile sits inside the buffer, in tiles.
     */
    private static int clipX;
    private static int clipY;
    private static int patternOffsetX;
    private static int patternOffsetY;
    private static short mapWidthTiles;
    private static Image tileImage;
    private static Graphics tileGraphics;
    static int fogLimitY;
    private static int viewTilesWide;
    private static int bufferWidth;
    private static int viewTilesHigh;
    private static int bufferHeight;
    private static int scriptStep;
    static Sprite activeEnemy;
    private static int scriptIndex;
    /**
     * Indexed by activeEnemy.params[3]. Each row is a command: [0] is the kind, [1] is the script
     * index it fires at, [2] is the actor index, and [3] to [5] are arguments.
     */
    private static int[][][] levelData2;

    // Redraws a rectangle of map tiles into the off-screen tile buffer, wrapping at the buffer edges.
    private static void drawTiledArea(int x, int y, int w, int h)
    {
        // An empty rectangle draws nothing.
        if (w <= 0 || h <= 0)
        {
            return;
        }
        int x_2 = x + w;
        int y_2 = y + h;
        // Clamps the rectangle to the tile window the buffer currently holds; anything outside it
        // is skipped.
        if (x < clipX)
        {
            x = clipX;
        }
        if (x_2 > clipX + viewTilesWide)
        {
            x_2 = clipX + viewTilesWide;
        }
        if (y < clipY)
        {
            y = clipY;
        }
        if (y_2 > clipY + viewTilesHigh)
        {
            y_2 = clipY + viewTilesHigh;
        }
        if (x >= x_2 || y >= y_2)
        {
            return;
        }
        // Resets the clip to the whole buffer so that a clip left by earlier drawing cannot cut
        // off tiles.
        tileGraphics.setClip(0, 0, tileImage.getWidth(), tileImage.getHeight());
        // i is the map index of the first tile in row y; adding mapWidthTiles moves it down one
        // row.
        int i = y * mapWidthTiles;

        // Finds the tile's position in the wrapped buffer. For example, with viewTilesWide 17,
        // patternOffsetX 5, clipX 10 and x 20, the result is (20 - 5) % 17 = 15 tiles, so 15 << 3
        // = 120 pixels.
        int srcX = (x + (patternOffsetX - clipX)) % viewTilesWide << 3;
        int srcY = (y + (patternOffsetY - clipY)) % viewTilesHigh << 3;
        // Splits x into a row base and a column within the map. With mapWidthTiles 32, x 30 and
        // x_2 34, colStart is 30 and colEnd is 34; when col reaches 32 it wraps to 0 and colEnd
        // drops to 2, so columns 30, 31, 0 and 1 are drawn.
        int rowStart = x - x % mapWidthTiles;
        int colEnd = x_2 - rowStart;
        int colStart = x - rowStart;
        if (w == 1)
        {
            int dstY_2 = srcY;
            for (int row = y; row < y_2; row++)
            {
                // Each step adds only 8 pixels, so a single subtraction is enough to wrap back
                // into the buffer.
                if (dstY_2 >= bufferHeight)
                {
                    dstY_2 -= bufferHeight;
                }
                drawTileAt(tileGraphics, colStart + i, srcX, dstY_2);
                i += mapWidthTiles;
                dstY_2 += 8; // 1 << 3
            }
        }
        else if (h == 1)
        {
            int dstX_2 = srcX;
            for (int col = colStart; col < colEnd; col++)
            {
                if (col == mapWidthTiles)
                {
                    col = 0;
                    colEnd -= mapWidthTiles;
                }
                if (dstX_2 >= bufferWidth)
                {
                    dstX_2 -= bufferWidth;
                }
                drawTileAt(tileGraphics, col + i, dstX_2, srcY);
                dstX_2 += 8; // 1 << 3
            }
        }
        else
        {
            int dstX_3 = srcX;
            for (int col = colStart; col < colEnd; col++)
            {
                if (col == mapWidthTiles)
                {
                    col = 0;
                    colEnd -= mapWidthTiles;
                }
                if (dstX_3 >= bufferWidth)
                {
                    dstX_3 -= bufferWidth;
                }
                // The row index restarts at row y for every column.
                int temp = i;
                int dstY_3 = srcY;
                for (int row = y; row < y_2; row++)
                {
                    if (dstY_3 >= bufferHeight)
                    {
                        dstY_3 -= bufferHeight;
                    }
                    drawTileAt(tileGraphics, col + temp, dstX_3, dstY_3);
                    temp += mapWidthTiles;
                    dstY_3 += 8; // 1 << 3
                }
                dstX_3 += 8; // 1 << 3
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
        activeEnemy = s;
        // State 1 makes the next runScriptStep call start the command sequence.
        activeEnemy.params[8] = 1;
        activeEnemy.params[2] = 1;
        scriptStep = 0;
        hasBoss = true;
    }

    // Advances the active scripted sequence by one step.
    private static void runScriptStep()
    {
        // activeEnemy must be non-null here. Once state 2 has run it is null again until
        // startScript is called.
        switch (activeEnemy.params[8])
        {
            case 1:
            {
                scriptStep++;
                activeEnemy.params[8] = 3;
                // Sets the index to -1 so that the recursive call below moves straight into state
                // 3 at index 0 within the same step.
                scriptIndex = -1;
                runScriptStep();
                break;
            }
            case 2:
            {
                // 255 in params[5] means there is no linked effect to signal.
                if (activeEnemy.params[5] != 255)
                {
                    effectList[activeEnemy.params[5]].params[2] = 1;
                }
                activeEnemy = null;
                hasBoss = false;
                break;
            }
            case 3:
            {
                scriptIndex++;
                // When the index passes params[4], the sequence moves to state 4, and the next
                // step ends it through state 2.
                if (scriptIndex >= activeEnemy.params[4])
                {
                    activeEnemy.params[8] = 4;
                    scriptStep = 25;
                    break;
                }
                int[][] cmds = levelData2[activeEnemy.params[3]];
                for (int i = 0; i < cmds.length; i++)
                {
                    if (cmds[i][1] == scriptIndex)
                    {
                        int[] cmd = cmds[i];

                        Sprite target = null;
                        if (cmd[0] > 1)
                        {
                            int actorIndex;
                            // Index 0 and out-of-range indices find no actor, so commands of kind
                            // 2 and above that target them are skipped.
                            if ((actorIndex = cmd[2]) > 0 && actorIndex < actorCount)
                            {
                                target = actors[actorIndex];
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
                                            moveView(viewX + delta, viewY);
                                            updateMapView();
                                        }
                                    }
                                }
                                break;
                            }
                            case 4:
                            {
                                target.setAction(cmd[3]);
                                break;
                            }
                            case 3:
                            {
                                target.setAnimation(cmd[3]);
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
                                target.mode = 1;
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
                activeEnemy.params[8] = 2;
                break;
            }
            case 5:
            {
                scriptStep++;
                // Counts ten steps before handing over to state 4; nothing here sets state 5
                // itself.
                if (scriptStep > 9)
                {
                    activeEnemy.params[8] = 4;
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
        int i = 0;
        int i2 = 0;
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

        i2 = col;
        for (i = 0; i < 149; i += spriteH)
        {
            col = i2;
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
                sprites[57].drawFrame(g, 0, 0, col, i, 0);
            }
            row++;
        }
        int frame = 84;
        // In fixed point, 65536 and 75776 are 64 and 74 pixels, the same point the frame below is
        // drawn at.
        creditsAnimation.setPosition(65536, 75776);
        // While flag 0x200 is clear, the animation is drawn and frame 83 is used instead of 84.
        if ((creditsAnimation.flags & 0x200) == 0)
        {
            creditsAnimation.draw(g);
            frame = 83;
        }
        sprites[0].drawFrame(g, frame, 0, 64, 74, 0);
    }

    static void setScene(int scene)
    {
        // Passes the scene number straight to runOperation.
        runOperation(scene);
    }

}
