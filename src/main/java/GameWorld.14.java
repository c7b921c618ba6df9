/*
 * A static game world on a MIDP Canvas that keeps the actor tables, a scrolling tile buffer for
 * the map, and the status bars drawn around the play panel. View coordinates are fixed point with
 * 10 fractional bits, so `>> 10` gives pixels. updateMapView must run before paintMap: it moves or
 * rebuilds the wrapped tile buffer and then sets isRetry. paintMap draws nothing until isRetry is
 * set. releaseMapResources clears isRetry, so the next updateMapView rebuilds the whole buffer.
 * paintMap then copies the buffer into the panel, draws the actors, and redraws the parts of the
 * bars selected by alphaLevel.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameWorld extends Canvas implements Runnable, PlayerListener {
    private static int[] menuOffsets = {0, 3};
    private static String levelName;
    private static int[] entryOffsets;
    private static int streamPosition;
    private static byte modeFlag;
    public static int fontHeight;
    private static byte[] glyphOffsetY;
    private static short[] imageCoordX;
    private static byte[] byteTable;
    private static Engine engine;
    private static int effectType;
    private static short[][] entityKinds;
    private static byte currentSection;
    private static short[][] shapeTable;
    private static int[] actorSlots;
    private static InputStream[] resourceStreams;
    public static Random random;
    private static int[][] layerTable;
    public static int gameState;
    static Stage[] sprites;
    static AnimationTable player;
    public static int panelWidth, panelHeight, panelLeft, baseY;
    private static int scrollX2, bottomBarHeight, maxMenuWidth, activeSlot2;
    public static int[] actionQueue;
    private static int blinkTick;
    public static boolean isUnlockedLevel1;
    private static int[] keyCodesA;
    private static int[] actorKinds;
    private static byte[][] rowData;
    /**
     * viewX and viewY are fixed point with 10 fractional bits, so 8192 is 8 pixels.
     */
    static int difficulty, viewX, viewY, actorCount;
    private static Sprite[] actors;
    static int actorCount2, effectCount;
    static Sprite[] effectList;
    /**
     * Holds an actor index per slot for getSlotEntity, where a negative entry means the slot is
     * empty.
     */
    private static int[] effectXs;
    static int cursorX, ammoBonus, cursorY;
    private static int[][] levelGroups;
    private static int flashTimer;
    /**
     * A bit set of bar areas to repaint on the next paintMap: 1, 2, 4 and 8 each select one area,
     * 255 repaints both bars fully, and paintMap resets it to 0.
     */
    static int alphaLevel;
    private static boolean gameOver2;
    private static Image panelImage;
    private static Graphics backBuffer;
    private static boolean needsRedraw;
    /**
     * clipX and clipY are the map tile at the buffer's origin. patternOffsetX and patternOffsetY
     * give the wrap position inside the buffer, counted in 8-pixel tiles.
     */
    private static int clipX, clipY, patternOffsetX, patternOffsetY;
    private static byte[] spriteDataA, spriteDataB;
    private static short mapWidthTiles, mapHeightTiles;
    /**
     * Set by updateMapView once the tile buffer holds valid tiles, and cleared by
     * releaseMapResources. paintMap returns at once while it is false.
     */
    private static boolean isRetry;
    private static Image tileImage;
    private static Graphics tileGraphics;
    private static Image[] tileImages;
    /**
     * hudH is the buffer width in tile columns and panelTileRows its height in rows. hudPadding
     * and mapPixelH are the wrap limits in pixels that paintMap uses.
     */
    private static int cameraX, cameraY, hudH, hudPadding, panelTileRows, mapPixelH;

    /**
     * Turns a slot number into an actor through effectXs. For example, effectXs[2] = 5 returns
     * actors[5], and effectXs[2] = -1 returns null. The index must be within both arrays.
     */
    public static Sprite getSlotEntity(int index) { return (index = effectXs[index]) >= 0 ? actors[index] : null; }

    /**
     * Only negative indexes give null. Any index at or past actors.length still throws.
     */
    public static Sprite getEntity(int index) { return index >= 0 ? actors[index] : null; }

    /**
     * Scans the first actorCount2 special actors in order and returns the first whose type is 28,
     * or null if none has it.
     */
    private static EnemyUnit findFirstKindEntity() {
        EnemyUnit r;
        for(int i = 0; i < actorCount2; i++) if( (r = getSpecialActor( i )) != null && ((Sprite) r).type == 28 ) return r;
        return null;
    }
    /**
     * Creates a kind-89 unit with sprites[28], links it to owner through child, and stores param0
     * in params[3]. A non-negative param0 puts the unit on the owner in state 65 with delay param0
     * + 4. A negative one puts it at the top of the view in state 67 with a random delay.
     */
    private static void spawnAttachedEffect(EnemyUnit owner, int param0) {
        int[] params = new int[4];
        params[3] = param0;
        EnemyUnit u = new EnemyUnit(89, sprites[28], 0, 0, 0, owner.facing, 0, params);
        u.child = owner; int delay;
        if(param0 >= 0) {
            delay = param0 + 4;
            u.setPosition(owner.x, owner.y);
            u.setState(65);
        } else {
            // Masking with Integer.MAX_VALUE clears the sign bit, so the remainder is in 0..5 and
            // the delay is in 4..9.
            delay = 4 + (random.nextInt() & Integer.MAX_VALUE) % 6;
            // spawn just outside the left or right edge of the view
            u.setPosition((random.nextInt() & Integer.MAX_VALUE) % 2 == 0 ? viewX - 8192 + 16384 : viewX - 8192 + (panelWidth + 16 << 10) - 16384, 0);
            u.setState(67);
        }
        u.hitTimer = 3;
        u.setDelay(delay);
        // Registration comes last, after position, state, hit timer and delay are set.
        registerObject(u);
    }
    /**
     * Wakes only the first waiting type-17 unit whose params[3] matches, which must be in state 50
     * and ready. Type 5 goes to state 54 and every other type to state 51. Clearing 768 clears
     * flag bits 8 and 9. Returns false when nothing matched.
     */
    private static boolean triggerPendingAction(int type) {
        EnemyUnit e;
        for(int i = 0; i < actorCount2; i++) if( (e = getSpecialActor(i)) != null && ((Sprite) e).type == 17 && e.params[3] == type && e.state == 50 && e.ready ) {
            e.collidable = true;
            if(type == 5) e.setState(54); else e.setState(51);
            e.flags &= ~768;
            return true;
        }
        return false;
    }
    /**
     * Checks params[3] of every special actor of any type. The slot counts as free only when each
     * actor using it is in state 53 or 55.
     */
    private static boolean isSlotFree(int slot) {
        Sprite e;
        for(int i = 0; i < actorCount2; i++) if( (e = getSpecialActor(i)) != null && e.params[3] == slot && e.state != 55 && e.state != 53 ) return false;
        return true;
    }
    /**
     * Returns early when any special actor is collidable, has type 6, or exists while difficulty
     * is 11. With no special actors at all, difficulty is never checked. Otherwise it sets
     * params[2] to 1 on the first type-112 effect only.
     */
    public static void enableFirstTrigger() {
        EnemyUnit e;
        for(int i = 0; i < actorCount2; i++) if( (e = getSpecialActor(i)) != null ) {
            if(e.collidable) return;
            if(difficulty == 11) return;
            if(((Sprite) e).type == 6) return;
        }
        for(int i = 0; i < effectCount; i++) if(effectList[i].type == 112) { effectList[i].params[2] = 1; return; }
    }

    /**
     * Returns the first group that lists value. A value found nowhere also gives 0, the same as a
     * match in group 0.
     */
    private static int findGroupIndex(int value) {
        for(int group = 0; group < levelGroups.length; group++) for(int j = 0; j < levelGroups[group].length; j++) if(value == levelGroups[group][j]) return group;
        return 0;
    }
    /**
     * Kinds 17..22 map to 1..6, 74 to 2, 75 to 6, and other kinds of 23 or more to 0. Kinds below
     * 17 give zero or negative results, for example 10 gives -6.
     */
    static int mapKindToGroup(int kind) { return kind < 23 ? (kind - 17) + 1 : kind == 74 ? 2 : kind == 75 ? 6 : 0; }
    private static void paintMap(Graphics graphics) {
        if( !isRetry ) return;
        if(player == null) return;
        // Clears the whole 128x149 screen once after gameOver2 is raised.
        if(gameOver2) {
            gameOver2 = false;
            graphics.setClip(0, 0, 128, 149);
            graphics.setColor(2236928);
            graphics.fillRect(0, 0, 128, 149);
        }
        graphics.setClip(panelLeft, baseY, panelWidth, panelHeight);
        // The camera here is in screen pixels, offset by the panel origin, unlike in
        // updateMapView.
        cameraX = panelLeft + (viewX >> 10);
        cameraY = baseY + (viewY >> 10);
        graphics.setClip(panelLeft, baseY, panelWidth, panelHeight);
        int j = patternOffsetX << 3;
        int k = patternOffsetY << 3;
        // position of the wrapped tile buffer relative to the view
        int l = ((patternOffsetX - clipX) << 3) + cameraX - panelLeft;
        int i1 = ((patternOffsetY - clipY) << 3) + cameraY - baseY;
        // Wraps the buffer offset back into range. For example, with hudPadding 144 an offset of
        // 150 becomes 6.
        if(l > hudPadding) l -= hudPadding;
        if(i1 > mapPixelH) i1 -= mapPixelH;
        // resetX picks one copy of the whole panel. Otherwise the panel is split at the buffer
        // seam j1 = hudPadding - l, and the left j1 pixels and the rest are copied from the two
        // ends of the buffer.
        int resetX = l < j || l <= hudPadding - panelWidth ? 1 : 0;
        int resetY = i1 >= k && i1 > mapPixelH - panelHeight ? 0 : 1;
        if(resetX != 0) drawClippedImage(panelLeft, baseY, panelWidth, panelHeight, panelLeft - l, baseY - i1, graphics);
        else {
            int j1 = hudPadding - l;
            drawClippedImage(panelLeft, baseY, j1, panelHeight, panelLeft - l, baseY - i1, graphics);
            drawClippedImage(panelLeft + j1, baseY, panelWidth - j1, panelHeight, panelLeft + j1, baseY - i1, graphics);
        }
        // Only difficulty 5 scrolls vertically. It copies again with the vertical seam k1 =
        // mapPixelH - i1 as well, using up to four pieces when both seams fall inside the panel.
        if(difficulty == 5) {
            if(resetX != 0) {
                if(resetY != 0) drawClippedImage(panelLeft, baseY, panelWidth, panelHeight, panelLeft - l, baseY - i1, graphics);
                else {
                    int k1 = mapPixelH - i1;
                    drawClippedImage(panelLeft, baseY, panelWidth, k1, panelLeft - l, baseY - i1, graphics);
                    drawClippedImage(panelLeft, baseY + k1, panelWidth, panelHeight - k1, panelLeft - l, baseY + k1, graphics);
                }
            } else if(resetY != 0) {
                int l1 = hudPadding - l;
                drawClippedImage(panelLeft, baseY, l1, panelHeight, panelLeft - l, baseY - i1, graphics);
                drawClippedImage(panelLeft + l1, baseY, panelWidth - l1, panelHeight, panelLeft + l1, baseY - i1, graphics);
            } else {
                int i2 = hudPadding - l;
                int k2 = mapPixelH - i1;
                drawClippedImage(panelLeft, baseY, i2, k2, panelLeft - l, baseY - i1, graphics);
                drawClippedImage(panelLeft + i2, baseY, panelWidth - i2, k2, panelLeft + i2, baseY - i1, graphics);
                drawClippedImage(panelLeft, baseY + k2, i2, panelHeight - k2, panelLeft - l, baseY + k2, graphics);
                drawClippedImage(panelLeft + i2, baseY + k2, panelWidth - i2, panelHeight - k2, panelLeft + i2, baseY + k2, graphics);
            }
        }
        graphics.setClip(0, 0, panelWidth, panelHeight);
        // Fills the margins on both sides of a narrower panel with panelImage for difficulties 2
        // and 5. Anchor 20 is TOP|LEFT.
        if(panelLeft > 0 && ((difficulty == 2) || difficulty == 5)) {
            graphics.setClip(0, baseY, panelLeft, panelHeight);
            graphics.drawImage(panelImage, 0, baseY, 20);
            graphics.setClip(panelLeft + panelWidth, baseY, 128 - (panelLeft + panelWidth), panelHeight);
            graphics.drawImage(panelImage, panelLeft + panelWidth, baseY, 20);
            graphics.setClip(panelLeft, baseY, panelWidth, panelHeight);
        }
        graphics.setClip(panelLeft, baseY, panelWidth, panelHeight);
        // Actors paint in index order, so later entries appear on top.
        for(int n = 0; n < actorCount; n++) if(actors[n] != null) actors[n].paint(graphics);
        if(flashTimer > 0) {
            // The flash countdown runs only in gameState 7, so in any other state the flash
            // message stays on screen.
            if(gameState == 7) flashTimer--;
            effectType = -1;
            engine.selectFont(2);
            drawWrappedShape(graphics, 67, 128 - panelWidth / 2 >> 1, baseY + (panelHeight - (fontHeight + 2) >> 1), panelWidth / 2, fontHeight + 2, 0, 3);
        }
        // bits of alphaLevel select which HUD parts to redraw, 255 redraws all
        if(alphaLevel != 0) {
            Graphics g = graphics;
            int l2 = sprites[45].getFrameWidth(3, 0);
            int j3 = sprites[45].getFrameWidth(3, 2);
            // Bit 1 is the cursorY number, bit 2 the row of cursorX - 1 icons at top right, bit 4
            // the ammoBonus icons, and bit 8 the item at bottom right. Below 255, each bit first
            // clears its own area with paintBarTiles.
            if(alphaLevel == 255) {
                paintBarTiles(g, 0, baseY - scrollX2, 128, scrollX2, true, true, true);
                paintBarTiles(g, 0, baseY + panelHeight, 128, bottomBarHeight, true, true, true);
            }
            int k3;
            if(actorSlots.length <= 1) k3 = sprites[keyCodesA[0]].getFrameWidth(0, 0);
            else k3 = sprites[keyCodesA[activeSlot2]].getFrameWidth(0, 0);
            g.setClip(0, baseY - scrollX2, 128, scrollX2);
            if((alphaLevel & 1) != 0 && alphaLevel != 255) {
                int i4 = l2 + k3 + 5;
                effectType = -1;
                engine.selectFont(2);
                short[] aword0 = encodeText(new StringBuffer().append("").append(cursorY).toString());
                int k4 = measureShape(aword0);
                // maxMenuWidth only grows, so the cleared area covers the widest number ever
                // shown. Without that, "100" followed by "99" would leave a stray digit.
                if(maxMenuWidth < k4) maxMenuWidth = k4;
                paintBarTiles(g, i4, baseY - scrollX2, maxMenuWidth, scrollX2, false, false, true);
            }
            if(alphaLevel == 255 || (alphaLevel & 1) != 0) {
                effectType = -1;
                engine.selectFont(2);
                drawNumber(g, cursorY, l2 + k3 + 5, baseY - (scrollX2 >> 1), 6);
            }
            if(alphaLevel == 255) {
                if(actorSlots.length <= 1) sprites[keyCodesA[0]].drawFrame(g, 0, 0, l2 + (k3 >> 1), baseY - (scrollX2 >> 1), 0);
                else sprites[keyCodesA[activeSlot2]].drawFrame(g, 0, 0, l2 + (k3 >> 1), baseY - (scrollX2 >> 1), 0);
            }
            int l3 = sprites[45].getFrameWidth(0, 0);
            int rightW = sprites[45].getFrameWidth(3, 2);
            g.setClip(0, baseY - scrollX2, 128, scrollX2);
            if((alphaLevel & 2) != 0 && alphaLevel != 255) paintBarTiles(g, 64, baseY - scrollX2, 64 - j3, scrollX2, false, false, true);
            if((alphaLevel == 255 || (alphaLevel & 2) != 0) && (gameState != 4 || actorKinds[0] != 9)) {
                // Icons go right to left from 128 - rightW - j3, l3 + 1 pixels apart. For example,
                // cursorX 3 draws two icons, and cursorX 1 draws none.
                for(int l4 = 1; l4 < cursorX; l4++) sprites[45].drawFrame(g, 0, 0, 128 - (l4 - 1) * (l3 + 1) - rightW - j3, baseY - (scrollX2 >> 1), 0);
            }
            int i5;
            if(actorSlots.length <= 1) i5 = sprites[keyCodesA[0]].getFrameWidth(1, 0);
            else i5 = sprites[keyCodesA[activeSlot2]].getFrameWidth(1, 0);
            g.setClip(0, baseY + panelHeight, 128, bottomBarHeight);
            if((alphaLevel & 4) != 0 && alphaLevel != 255) paintBarTiles(g, l2 + i5, baseY + panelHeight, l3 * 5, bottomBarHeight, false, false, true);
            if(alphaLevel == 255 || (alphaLevel & 4) != 0) {
                if(actorSlots.length <= 1) sprites[keyCodesA[0]].drawFrame(g, 1, 0, l2 + (i5 >> 1), baseY + panelHeight + (scrollX2 >> 1), 0);
                else sprites[keyCodesA[activeSlot2]].drawFrame(g, 1, 0, l2 + (i5 >> 1), baseY + panelHeight + (scrollX2 >> 1), 0);
            }
            if(alphaLevel == 255 || (alphaLevel & 4) != 0) {
                // l3 now holds the width of frame (2, 0), and the k5 layout below uses this width.
                l3 = sprites[45].getFrameWidth(2, 0);
                if(gameState != 4 || actorKinds[0] != 9) for(int j5 = 0; j5 < ammoBonus; j5++) sprites[45].drawFrame(g, 2, 0, l2 + i5 + 5 + (l3 >> 1) + j5 * l3, baseY + panelHeight + (scrollX2 >> 1), 0);
            }
            g.setClip(0, baseY + panelHeight, 128, bottomBarHeight);
            int k5 = 0;
            if(alphaLevel == 255) k5 = l2 + i5 + 5 + l3 * 5;
            int j6;
            if(actorSlots.length <= 1) j6 = sprites[keyCodesA[0]].getFrameWidth(2, 0);
            else j6 = sprites[keyCodesA[activeSlot2]].getFrameWidth(2, 0);
            if((alphaLevel & 8) != 0 && alphaLevel != 255) paintBarTiles(g, j6 + 64, baseY + panelHeight, 64 - j6, bottomBarHeight, false, true, true);
            if(alphaLevel == 255 || (alphaLevel & 4) != 0 || (alphaLevel & 8) != 0) {
                int k6 = 64;
                // The last bottom icon normally sits at x 64. On a full repaint it moves to 8
                // pixels past the five ammo slots if those reach beyond 64.
                if(k5 > 64) k6 = k5 + 8;
                if(actorSlots.length <= 1) sprites[keyCodesA[0]].drawFrame(g, 2, 0, k6 + (j6 >> 1), baseY + panelHeight + (scrollX2 >> 1), 0);
                else sprites[keyCodesA[activeSlot2]].drawFrame(g, 2, 0, k6 + (j6 >> 1), baseY + panelHeight + (scrollX2 >> 1), 0);
            }
            if((alphaLevel == 255 || (alphaLevel & 8) != 0) && player.itemType != 0) {
                // Frame index is 16 + itemType, so itemType 3 uses frame 19. itemType 3 also shows
                // player.actor.params[5] as a number at the right edge.
                int l6 = 17 + (player.itemType - 1);
                int i7 = sprites[0].getFrameWidth(l6, 0);
                int j7 = sprites[0].getFrameHeight(l6, 0);
                int k7 = j6 + 64 + 5 + (i7 >> 1);
                int l7 = baseY + panelHeight + (scrollX2 >> 1) - (j7 >> 1);
                int i8 = 128 - j3;
                int j8 = baseY + panelHeight + (scrollX2 >> 1);
                // Moves the item icon left to leave about three "8" widths for the count drawn
                // against i8.
                if(player.itemType == 3) k7 = (i8 - i7 / 2) - (3 * measureShape(encodeText("8")) / 2);
                sprites[0].drawFrame(g, l6, 0, k7, l7, 0);
                g.setClip(0, baseY + panelHeight, 128, bottomBarHeight);
                if(player.itemType == 3) {
                    effectType = -1;
                    engine.selectFont(2);
                    drawNumber(g, player.actor.params[5], i8, j8, 10);
                }
            }
            // Reset here, so later frames redraw the bars only when new bits are set.
            alphaLevel = 0;
        }
        graphics.setClip(0, 0, 128, 149);
        graphics.setColor(2236928);
        // Fills from the bottom bar down to just above the status line, and only when that gap has
        // positive height.
        int j2 = baseY + panelHeight + scrollX2 + bottomBarHeight;
        int statusH = fontHeight + 2;
        if(j2 < 149 - statusH) graphics.fillRect(0, j2, 128, 149 - statusH - j2);
        // The action message shows on 5 ticks of every 10, and a blinkTick of -1 hides it.
        if(blinkTick != -1 && blinkTick % 10 < 5) {
            graphics.setClip(0, 0, 128, 149);
            effectType = -1;
            engine.selectFont(0);
            int textY = baseY + 8;
            int markW = sprites[45].getFrameWidth(0, 0);
            int halfW = panelWidth - 16 - (markW << 1);
            int lines;
            // countLines picks the layout. One line is centered with a marker on each side. Two
            // lines are wrapped into halfW with markers at the second line. More lines use the
            // full width minus the markers.
            if( (lines = countLines( actionQueue[0], halfW)) == 1) {
                drawText(graphics, actionQueue[0], panelLeft + (panelWidth >> 1), textY, 3);
                int textW = measureShape(getShape(actionQueue[0]));
                sprites[45].drawFrame(graphics, 0, 0, panelLeft + (panelWidth - textW - 8) / 2, textY, 0);
                sprites[45].drawFrame(graphics, 0, 0, panelLeft + (panelWidth + textW + 8) / 2, textY, 0);
            } else if(lines == 2) {
                drawWrappedShape(graphics, actionQueue[0], panelLeft + (panelWidth - halfW) / 2, textY, halfW, fontHeight << 1, 0, 3);
                int markY = textY + fontHeight;
                sprites[45].drawFrame(graphics, 0, 0, panelLeft + (panelWidth - halfW - 8) / 2, markY, 0);
                sprites[45].drawFrame(graphics, 0, 0, panelLeft + (panelWidth + halfW + 8) / 2, markY, 0);
            } else {
                drawWrappedShape(graphics, actionQueue[0], panelLeft + markW, textY, 128 - (markW << 1), fontHeight << 1, 0, 3);
                int markY = textY + fontHeight;
                sprites[45].drawFrame(graphics, 0, 0, markW, markY, 0);
                sprites[45].drawFrame(graphics, 0, 0, panelLeft + 128 - markW, markY, 0);
            }
        }
        // The bottom border strip is redrawn on every frame, whatever alphaLevel holds.
        int l5 = sprites[45].getFrameHeight(3, 7);
        graphics.setClip(0, baseY + panelHeight, 128, l5);
        paintBarTiles(graphics, 0, baseY + panelHeight, 128, l5, true, true, false);
    }

    /**
     * Clips to the given rectangle and clears it to black. It then repaints whatever parts of the
     * two bar backgrounds lie inside the clip, and draws border tiles: side columns when left or
     * right is set, a top row always, a bottom row when bottom is set, and corner pieces.
     */
    private static void paintBarTiles(Graphics g, int x, int y, int w, int h, boolean left, boolean right, boolean bottom) {
        int k = x;
        g.setClip(x, y, w, h);
        g.setColor(0);
        g.fillRect(x, y, w, h);
        g.setColor(2236928);
        g.fillRect(0, 0, 128, scrollX2);
        g.fillRect(0, baseY + panelHeight, 128, bottomBarHeight);

        int l = sprites[45].getFrameHeight(3, 3);
        int i1 = h / l;
        // Uses h / l + 1 rows, so a height that is not a multiple of the tile height still ends
        // with a tile.
        for(int j1 = 0; j1 <= i1; j1++) {
            if(left) sprites[45].drawFrame(g, 3, 3, x, y + j1 * l, 0);
            if(right) sprites[45].drawFrame(g, 3, 4, x + w, y + j1 * l, 0);
        }

        int tileW = sprites[45].getFrameWidth(3, 5);
        // Worked example with tileW 8, x 12 and w 20. The count starts at i = 2 and j = 4. Since
        // 32 > 24, i becomes 3. Because j != 0, k snaps to 8 and i becomes 4, so the tiles at 8,
        // 16, 24 and 32 cover 12..32.
        int i = w / tileW;
        int j = k % tileW;
        // align the border tiles to the tile grid
        if(k + w > tileW * (k / tileW) + i * tileW) i++;
        if(j != 0) {
            k = tileW * (k / tileW);
            i++;
        }
        if(bottom) for(int l1 = 0; l1 < i; l1++) sprites[45].drawFrame(g, 3, 5, k + l1 * tileW, y + h, 0);
        for(int k1 = 0; k1 < i; k1++) sprites[45].drawFrame(g, 3, 8, k + k1 * tileW, y, 0);
        // Adds back the remainder removed above, so k is x again for the corner pieces.
        k += j;
        if(left) {
            if(bottom) sprites[45].drawFrame(g, 3, 6, k, y + h, 0);
            sprites[45].drawFrame(g, 3, 9, k, y, 0);
        }
        if(right) {
            sprites[45].drawFrame(g, 3, 10, k + w, y, 0);
            if(bottom) sprites[45].drawFrame(g, 3, 7, k + w, y + h, 0);
        }
    }
    /**
     * Clearing isRetry stops paintMap from drawing and makes the next updateMapView rebuild the
     * buffer. spriteDataB is not cleared here.
     */
    private static void releaseMapResources() {
        isRetry = false;
        spriteDataA = null;
        tileImage = null;
        tileGraphics = null;
        if(tileImages != null) {
            for(int i = 0; i < tileImages.length; i++) tileImages[i] = null;
            tileImages = null;
        }
    }
    static void updateMapView() {
        // The camera here is in map pixels, without the panel offset that paintMap adds.
        cameraX = viewX >> 10;
        cameraY = viewY >> 10;
        // When needsRedraw is set, fills the left margin of backBuffer with 8x8 tile 16
        // (difficulty 2) or tile 2 (difficulty 5), then clears the request.
        if(needsRedraw && difficulty == 2) {
            for(int i = 0; i < panelLeft; i += 8) {
                for(int i1 = 0; i1 < panelHeight; i1 += 8) backBuffer.drawImage(tileImages[16], i, i1, 20);
            }
            needsRedraw = false;
        }
        if(needsRedraw && difficulty == 5) {
            for(int j = 0; j < panelLeft; j += 8) {
                for(int j1 = 0; j1 < panelHeight; j1 += 8) backBuffer.drawImage(tileImages[2], j, j1, 20);
            }
            needsRedraw = false;
        }
        // scroll the tile buffer horizontally, or rebuild it when the jump is too large
        boolean flag = !isRetry;
        if (!flag) {
            // dx is the camera's distance from the buffer's left edge in pixels, so a negative
            // value means the view has moved left of the buffer.
            int dx = cameraX - (clipX << 3);
            if (dx < 0) {
                // Rounds up to whole columns. For example, dx = -9 gives (9 + 7) / 8 = 2 new
                // columns.
                int i2 = (-dx + 7) / 8;
                // A jump of a full buffer width or more cannot be scrolled, so the buffer is
                // rebuilt instead.
                if (i2 >= hudH) flag = true;
                else {
                    clipX -= i2;
                    patternOffsetX -= i2;
                    if (patternOffsetX < 0) patternOffsetX += hudH;
                    int trim = 0;
                    // Draws one row fewer when the buffer's rows reach past the bottom of the map.
                    if (clipY + panelTileRows > mapHeightTiles) trim = 1;
                    drawTiledArea(clipX, clipY, i2, panelTileRows - trim);
                }
            } else if (dx > (hudH << 3) - panelWidth) {
                int j2 = (dx - 1) / 8;
                if (j2 >= hudH) flag = true;
                else {
                    clipX += j2;
                    patternOffsetX += j2;
                    if (patternOffsetX >= hudH) patternOffsetX -= hudH;
                    int trim = 0;
                    if (clipY + panelTileRows > mapHeightTiles) trim = 1;
                    // After the shift the new columns are the rightmost j2, starting at clipX +
                    // hudH - j2.
                    drawTiledArea((clipX + hudH) - j2, clipY, j2, panelTileRows - trim);
                }
            }
        }
        // Vertical scrolling follows the same scheme, but only for difficulty 5.
        if(difficulty == 5 && !flag) {
            int dy = cameraY - (clipY << 3);
            if (dy < 0) {
                int k2 = (-dy + 7) / 8;
                if (k2 >= panelTileRows) flag = true;
                else {
                    clipY -= k2;
                    patternOffsetY -= k2;
                    if (patternOffsetY < 0) patternOffsetY += panelTileRows;
                    drawTiledArea(clipX, clipY, hudH, k2);
                }
            } else if (dy > (panelTileRows << 3) - panelHeight) {
                int l2 = (dy + 7) / 8;
                if (l2 >= panelTileRows) flag = true;
                else {
                    clipY += l2;
                    patternOffsetY += l2;
                    if (patternOffsetY >= panelTileRows) patternOffsetY -= panelTileRows;
                    int trim = 0;
                    if (clipY + panelTileRows > mapHeightTiles) trim = 1;
                    drawTiledArea(clipX, (clipY + panelTileRows) - l2, hudH, l2 - trim);
                }
            }
        }
        // Rebuilds from the camera tile. When the buffer would run past the map's right or bottom
        // edge, the origin is clamped and the excess moves into the pattern offset. For example,
        // mapWidthTiles 40, hudH 18 and cameraX 200 give clipX 22 and patternOffsetX 3.
        if(flag)
        {
            clipX = cameraX / 8;
            clipY = cameraY / 8;
            patternOffsetX = 0;
            patternOffsetY = 0;
            if(clipX > mapWidthTiles - hudH) {
                patternOffsetX = clipX - (mapWidthTiles - hudH);
                clipX = mapWidthTiles - hudH;
            }
            if(clipY > mapHeightTiles - panelTileRows) {
                patternOffsetY = clipY - (mapHeightTiles - panelTileRows);
                clipY = mapHeightTiles - panelTileRows;
            }
            drawTiledArea(clipX, clipY, hudH, panelTileRows);
        }
        // From here on paintMap draws the buffer, and later calls scroll it instead of rebuilding.
        isRetry = true;
    }

    /**
     * Draws one 8x8 map tile at its top-left corner. spriteDataA maps the tile number to an index
     * into tileImages. When spriteDataB exists, it gives a per-tile transform for drawRegion. A
     * negative tile number draws nothing.
     */
    private static void drawTileAt(Graphics graphics, int tile, int x, int y)
    {
        if (tile < 0) {
            return;
        }
        int i = spriteDataA[tile] & 0xFF;
        if (i < 0) {
            return;
        }
        if (spriteDataB != null) {
            graphics.drawRegion(tileImages[i], 0, 0, 8, 8, spriteDataB[tile], x, y, 20);
            return;
        }
        graphics.drawImage(tileImages[i], x, y, 20);
    }
}
