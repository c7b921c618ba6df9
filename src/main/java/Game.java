/*
 * Provides the game's shared static services: a bitmap font that draws arrays of glyph codes by
 * clipping regions out of a frame image, a text system that loads numbered string packs, expands
 * placeholder templates and caches word-wrapped layouts, record-store saving, MIDI playback, and a
 * blocking HTTP loader loop. Text travels as short arrays of glyph codes, where 0xFFFE is a line
 * break and 0xFFFF starts a placeholder. Pack loading fills cachedStrings or template slots,
 * getLines expands templates through stringOverrides, wrapLines turns codes into line records for
 * drawWrapped, and drawRange and drawGlyph blit each glyph. initFonts and initStrings must run
 * first, because they build the character table and allocate the tables that the other methods
 * index. Sound state, such as the current track, loops left and device loss, is shared between
 * game calls and player events, and busy flags make callers wait while the player is rebuilt.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Holds only static state and methods, and the private constructor prevents instances, so every
 * caller shares the same font, text, store and sound state.
 */
public final class Game {

    /**
     * Keys handed to ResourceLoader.openArchive each time the font archive is opened; set in the
     * static initialiser.
     */
    private static int[] fnKeys;
    static final int[] lineStartIds;
    static final int[] lineEndIds;
    static final int[] fontGlyphIds;
    /**
     * Maps a glyph code to its character. loadText builds it with one extra entry past the file's
     * characters, and every per-glyph array is sized to its length.
     */
    private static char[] charTable;
    /**
     * Advance used for the 0xFFFE code in drawRange, and also stored as the advance of glyph codes
     * 0 and 1.
     */
    private static byte fontGap;
    private static byte fontStyle;
    /**
     * Line height, used by the bottom and centre anchors and as the row step in drawWrapped.
     */
    public static int fontHeight;
    /**
     * These four maxima are measured over letters only: maxLetterHeight and maxAscent cover both cases,
     * maxCapitalHeight and maxCapitalAscent only uppercase.
     */
    private static int maxCapitalHeight;
    private static int maxCapitalAscent;
    private static int maxLetterHeight;
    private static int maxAscent;
    private static int glyphCount;
    private static int extraGlyphCount;
    private static int totalRecords;
    /**
     * Per-code metrics. glyphAdvance is both the advance and the clip width in drawGlyph, glyphHeight
     * is the clip height, glyphAscent is the rise above the baseline, and glyphDx and glyphDy give the
     * unsigned position of the glyph inside the frame image.
     */
    private static byte[] glyphAdvance;
    private static byte[] glyphHeight;
    private static byte[] glyphAscent;
    private static byte[] glyphDx;
    private static byte[] glyphDy;
    /**
     * -1 for a glyph drawn directly; otherwise the index of the first of two consecutive sub-glyph
     * entries that make up a composite.
     */
    private static short[] glyphNext;
    private static short[] subGlyphIds;
    private static byte[] subGlyphX;
    private static byte[] subGlyphY;
    private static FrameSet currentFrames;
    /**
     * Distance from the top of a line to the baseline; drawRange adds it so that drawGlyph
     * receives a baseline y.
     */
    private static int originY;
    /**
     * Extra pixels added after every glyph advance. It starts as the header's style byte, and
     * selectFont resets it to -1.
     */
    public static int spacing;
    /**
     * Active font slot, or -1 when none is active. Wrap records store it, so a font change forces
     * a re-wrap.
     */
    private static int loadedIndex = -1;
    /**
     * Two per-font slots holding the arrays and scalars that selectFont copies into the active
     * fields; only slot 0 is filled here.
     */
    private static byte[][][] glyphBlockBytes;
    private static short[][][] subGlyphSets;
    private static byte[][][] glyphDataSets;
    private static int[][] glyphParams;
    private static short[][] glyphNextSets;
    private static FrameSet[] frameSets;
    /**
     * Template strings that contain 0xFFFF placeholders, stored in slots parallel to templateIds
     * and expandedTemplates.
     */
    private static short[][] templateCodes;
    /**
     * Expanded copy of each template slot; null means getLines must rebuild it.
     */
    private static short[][] expandedTemplates;
    /**
     * String id owned by each template slot, or -1 for an unused slot; only the first templateCount
     * slots are searched.
     */
    private static short[] templateIds;
    /**
     * Glyph codes inserted for each placeholder id, built lazily by buildSpecialText unless set
     * through setOverride.
     */
    private static short[][] stringOverrides;
    private static int templateCount;
    /**
     * Plain strings indexed by string id; null when the id is a template or its pack part is not
     * loaded.
     */
    private static short[][] cachedStrings;
    public static byte currentPack;
    /**
     * Three rows of seven: entries 0..6 hold the pack loaded into each part (or -1), 7..13 the
     * part's first string id, and 14..20 its string count.
     */
    private static short[] loadedPacks;
    /**
     * Five wrap records reused round-robin, with wrapCursor pointing at the next slot to evict.
     */
    private static short[][] wrapCache;
    private static byte wrapCursor;
    public static short[][] packStrings;
    /**
     * Positions within the pack list whose pack has a part 0 resource, as opposed to the pack
     * numbers themselves.
     */
    public static int[] nonEmptyPacks;
    public static int[] packIndex;
    public static boolean hasLoadedPacks;
    /**
     * Latches true after any failed write; from then on readRecord and writeRecord return without
     * touching the store.
     */
    private static boolean storeFailed;
    /**
     * 0 means fine, 1 means a write just failed, and 2 means updateStoreError is waiting for the
     * player's choice.
     */
    public static byte storeState;
    /**
     * Gain per track number (the low nine bits of a music id); playMusic uses it to decide whether
     * a priority track may replace a playing one.
     */
    private static int[] midiGains;
    private static boolean bgmEnabled;
    private static boolean sfxEnabled;
    /**
     * Set while the audio device is unavailable or suspended. Playback calls then return early,
     * and recoverDevice rebuilds the player.
     */
    private static boolean deviceLost;
    /**
     * True while recoverDevice rebuilds the player; waitWhileBusy spins on it.
     */
    private static boolean reinitBusy;
    /**
     * True while playTrack runs, so that suspendMusic can wait for it to finish.
     */
    private static boolean busy;
    private static int currentMidi;
    private static Player player;
    private static boolean looping;
    /**
     * Remaining plays of the current track; endOfMedia counts it down and restarts playback while
     * it stays non-zero.
     */
    private static int loopsLeft;
    /**
     * Priority track requested while the device was lost; recoverDevice replays it.
     */
    private static int pendingMidi;
    private static int pendingLoops;
    public static boolean paused;
    private static HttpTask loader;
    private static boolean hasInfoUrl;
    private static String pendingUrl;
    private static String infoUrl;

    /**
     * Loads the character table first because loadDefaultFont sizes every per-code array from it.
     * It then allocates the two font slots and marks no font active.
     */
    public static void initFonts() { loadText();
        glyphBlockBytes = new byte[2][5][];
        subGlyphSets = new short[2][1][];
        glyphDataSets = new byte[2][2][];
        glyphParams = new int[2][6];
        glyphNextSets = new short[2][];
        frameSets = new FrameSet[2];
        loadedIndex = -1;
    }
    /**
     * The null check on slot 0 makes repeat calls do nothing. Entry 1 holds the metrics and entry
     * 2 the glyph image frames.
     */
    public static void loadDefaultFont() { if (frameSets[0] != null) {
            return;
        }
        ResourceLoader.openArchive("fn", fnKeys);

        // Without the optional header, bytes 0..2 are height, baseline offset and gap, and the
        // fields that follow start at offset 3.
        byte[] fontData = ResourceLoader.readEntry(1);	int pos = 3;
        byte marker1 = fontData[0];
        byte marker2 = fontData[1];
        fontGap = fontData[2];
        boolean hasExtra = false;
        // an optional "FAC" header announces the extended glyph table
        if (marker1 == 'F' && marker2 == 'A' && fontGap == 'C') {
            hasExtra = true;
            marker1 = fontData[3];
            marker2 = fontData[4];
            fontGap = fontData[5];
            pos = 6;
        }
        // The style byte is followed by a U16 glyph count and a U16 record total, with the
        // extra-glyph count between them when the FAC header is present.
        fontStyle = fontData[pos++];
        originY = marker2;
        fontHeight = marker1;
        glyphCount = Actor2.readU16(fontData, pos);	pos += 2;
        if (hasExtra) {
            // With the FAC header the style byte sits at offset 6 and the glyph count at 7..8, so
            // offset 9 is the field right after it.
            extraGlyphCount = Actor2.readU16(fontData, 9);	pos += 2;
        }
        totalRecords = Actor2.readU16(fontData, pos);	pos += 2;

        int length;
        // All metric arrays are indexed by glyph code, so every code in the records must be below
        // charTable.length.
        glyphAdvance = new byte[length = charTable.length];
        glyphHeight = new byte[length];
        glyphDx = new byte[length];
        glyphDy = new byte[length];
        glyphAscent = new byte[length];
        glyphNext = new short[length];
        spacing = fontStyle;
        if (extraGlyphCount > 0) {
            // Each composite uses two sub-glyph entries, so three composites need six.
            subGlyphIds = new short[extraGlyphCount << 1];
            subGlyphX = new byte[extraGlyphCount << 1];
            subGlyphY = new byte[extraGlyphCount << 1];
        }

        glyphBlockBytes[0] = new byte[5][];
        subGlyphSets[0] = new short[1][];
        glyphParams[0] = new int[6];
        glyphDataSets[0] = new byte[2][];
        short subIndex = 0;

        // Simple record: a U16 code followed by five signed bytes, seven bytes in all; glyphNext
        // -1 means drawGlyph blits it directly.
        for (int i = 0; i < glyphCount; i++) {
            int glyphCode = Actor2.readU16(fontData, pos);	pos += 2;
            glyphAdvance[glyphCode] = fontData[pos++];
            glyphHeight[glyphCode] = fontData[pos++];
            glyphDx[glyphCode] = fontData[pos++];
            glyphDy[glyphCode] = fontData[pos++];
            glyphAscent[glyphCode] = fontData[pos++];
            glyphNext[glyphCode] = -1;
        }
        glyphNext[charTable.length - 1] = -1;
        // Composite record: a U16 code, then advance, height and rise, then two parts of U16 code
        // plus x and y offsets each, thirteen bytes in all.
        for (int i = 0; i < extraGlyphCount; i++) {
            int glyphCode = Actor2.readU16(fontData, pos);	pos += 2;
            glyphAdvance[glyphCode] = fontData[pos++];
            glyphHeight[glyphCode] = fontData[pos++];
            glyphAscent[glyphCode] = fontData[pos++];
            glyphNext[glyphCode] = subIndex;
            for (int j = 0; j < 2; j++) {
                glyphCode = Actor2.readU16(fontData, pos);	pos += 2;
                subGlyphIds[subIndex] = (short) glyphCode;
                subGlyphX[subIndex] = fontData[pos++];
                subGlyphY[subIndex] = fontData[pos++];
                subIndex++;
            }
        }
        // Codes 0 and 1 always advance by the gap width, whatever the file says for them.
        glyphAdvance[0] = fontGap;
        glyphNext[0] = -1;
        glyphAdvance[1] = fontGap;
        glyphNext[1] = -1;

        // The glyph frames come from entry 2, and frame 0 is the one drawn until setFontFrame
        // changes it.
        currentFrames = new FrameSet();
        ResourceLoader.selectEntry(2);
        currentFrames.load();
        currentFrames.setFrame(0);
        // Storing the active arrays in slot 0 lets selectFont(0) restore them after another font
        // has been selected.
        glyphBlockBytes[0][0] = glyphHeight;
        glyphBlockBytes[0][1] = glyphAdvance;
        glyphBlockBytes[0][2] = glyphAscent;
        glyphBlockBytes[0][3] = subGlyphX;
        glyphBlockBytes[0][4] = subGlyphY;
        subGlyphSets[0][0] = subGlyphIds;
        glyphDataSets[0][0] = glyphDx;
        glyphDataSets[0][1] = glyphDy;
        glyphNextSets[0] = glyphNext;
        glyphParams[0][0] = fontGap;
        glyphParams[0][1] = fontStyle;
        glyphParams[0][2] = fontHeight;
        glyphParams[0][3] = originY;
        glyphParams[0][4] = extraGlyphCount;
        glyphParams[0][5] = totalRecords;
        frameSets[0] = currentFrames;
        loadedIndex = 0;

        int count = charTable.length;	maxCapitalHeight = 0;	maxCapitalAscent = 0;	maxLetterHeight = 0;	maxAscent = 0;
        for (int i = 0; i < count; i++) {
            char ch = charTable[i];	boolean isAlpha = (ch >= 'a' && ch <= 'z') || isUpperAscii(ch);
            if (!isAlpha) {
                continue;
            }
            if (glyphHeight[i] > maxLetterHeight) {
                maxLetterHeight = glyphHeight[i];
            }
            if (glyphAscent[i] > maxAscent) {
                maxAscent = glyphAscent[i];
            }
            if (!isUpperAscii(charTable[i])) {
                continue;
            }
            if (glyphHeight[i] > maxCapitalHeight) {
                maxCapitalHeight = glyphHeight[i];
            }
            if (glyphAscent[i] > maxCapitalAscent) {
                maxCapitalAscent = glyphAscent[i];
            }
        }
        // Closed only after both entries have been read; both entries come from the same open
        // archive.
        ResourceLoader.closeArchive();
        System.gc();
    }
    /**
     * The arrays are swapped only when the slot changes, but spacing is reset to -1 on every call.
     * Even re-selecting the active font therefore drops the header's spacing, and each glyph then
     * advances one pixel less than its stored advance.
     */
    public static void selectFont(int p) { if (loadedIndex != p) {
            glyphHeight = glyphBlockBytes[p][0];
            glyphAdvance = glyphBlockBytes[p][1];
            glyphAscent = glyphBlockBytes[p][2];
            subGlyphX = glyphBlockBytes[p][3];
            subGlyphY = glyphBlockBytes[p][4];
            subGlyphIds = subGlyphSets[p][0];
            glyphDx = glyphDataSets[p][0];
            glyphDy = glyphDataSets[p][1];
            glyphNext = glyphNextSets[p];
            fontGap = (byte) glyphParams[p][0];
            fontStyle = (byte) glyphParams[p][1];
            fontHeight = glyphParams[p][2];
            originY = glyphParams[p][3];
            extraGlyphCount = glyphParams[p][4];
            totalRecords = glyphParams[p][5];
            currentFrames = frameSets[p];
        }
        loadedIndex = p;
        spacing = -1;
    }
    /**
     * Runs only once. Entry 0 is a U16 count followed by that many U16 character values, and the
     * slot appended at index count becomes the last glyph code, which wrapLines treats as a break
     * point.
     */
    private static void loadText() { if (charTable == null) {
            ResourceLoader.openArchive("fn", fnKeys);	byte[] rd = ResourceLoader.readEntry(0);	int off = 0;
            int textCount = Actor2.readU16(rd, 0);	off += 2;
            charTable = new char[textCount + 1];	charTable[textCount] = (char) 182;
            for (int i = 0; i < textCount; i++) {
                charTable[i] = (char) Actor2.readU16(rd, off);	off += 2;
            }
            ResourceLoader.closeArchive();
        }
    }

    /**
     * Draws codes[from..to] inclusive and returns early if either bound is past the end. The
     * anchor bits match the Graphics constants: 64 BASELINE, 32 BOTTOM, 2 VCENTER, 1 HCENTER, 8
     * RIGHT, with top-left as the default.
     */
    private static void drawRange(Graphics g, short[] codes, int x, int y, int from, int to, int anchor) { if (from >= codes.length) {
            return;
        }
        if (to >= codes.length) {
            return;
        }
        // Vertical anchors first turn y into a top edge, and originY is added afterwards. For
        // example, with fontHeight 12 and originY 10, a BOTTOM anchor at y 100 gives a top of 88
        // and a baseline of 98, while BASELINE leaves y unchanged.
        if ((anchor & 64) != 0) {
            y -= originY;
        } else if ((anchor & 32) != 0) {
            y -= fontHeight;
        } else if ((anchor & 2) != 0) {
            y -= fontHeight >> 1;
        }
        if ((anchor & 1) != 0) {
            x -= measureRange(codes, from, to) >> 1;
        } else if ((anchor & 8) != 0) {
            x -= measureRange(codes, from, to);
        }
        y += originY;
        // drawGlyph narrows the clip to each glyph cell, so the caller's clip is saved here and
        // restored after the loop.
        int clipX = g.getClipX(), clipY = g.getClipY(), clipW = g.getClipWidth(), clipH = g.getClipHeight();
        for (int i = from; i <= to; i++) {
            int code;
            // 0xFFFF entries are skipped, 0xFFFE advances by the gap width
            if ((code = codes[i] & 0xffff) != 65535) {
                if (code == 65534) {
                    x += fontGap;
                } else {
                    drawGlyph(g, code, x, y);
                    // Each glyph moves the pen by its advance plus spacing.
                    x += (codes[i] & 0xffff) == 65534 ? fontGap : glyphAdvance[codes[i] & 0xffff] + spacing;
                }
            }
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }
    /**
     * Composite chains are walked in a loop: the first part is drawn by recursion, then the origin
     * moves by the second entry's offsets and the second part becomes the glyph to draw. A
     * negative x on the second entry instead shifts the first part right by that amount and leaves
     * the origin in place; for example, -3 draws it at destX + 3.
     */
    private static void drawGlyph(Graphics g, int glyphId, int destX, int destY) { while (glyphNext[glyphId] != -1) {
            // composite glyph: draw the first part, then continue with the second
            int subIdx = glyphNext[glyphId];
            int offX, stepX;
            if (subGlyphX[subIdx + 1] < 0) {
                offX = -subGlyphX[subIdx + 1];
                stepX = 0;
            } else {
                offX = subGlyphX[subIdx];
                stepX = subGlyphX[subIdx + 1];
            }
            drawGlyph(g, subGlyphIds[subIdx], destX + offX, destY + subGlyphY[subIdx]);
            destX += stepX;
            destY += subGlyphY[subIdx + 1];
            glyphId = subGlyphIds[subIdx + 1];
        }
        // The cell's top is the baseline minus the glyph's rise; its width is glyphAdvance and its
        // height glyphHeight.
        int frameTop = destY - glyphAscent[glyphId];	int frameW = glyphAdvance[glyphId];	int frameH = glyphHeight[glyphId];
        int offXb = glyphDx[glyphId] & 0xff;	int offYb = glyphDy[glyphId] & 0xff;

        int clipRight = destX + frameW;	int clipBottom = frameTop + frameH;
        // Skips cells that lie wholly outside the 240x320 screen or have zero size, before the
        // clip is changed.
        if (destX > 240 || frameTop > 320 || clipRight < 0 || clipBottom < 0 || frameW == 0 || frameH == 0) {
            return;
        }
        // The whole frame image is drawn offset so that the glyph's position inside it lands on
        // the cell, and the clip limits the output to that glyph. Anchor 20 is TOP|LEFT.
        g.setClip(destX, frameTop, frameW, frameH);
        FrameSet f = currentFrames;	int dy = frameTop - offYb;	int dx = destX - offXb;
        g.drawImage(f.frames[f.frameIndex], dx, dy, 20);
    }
    /**
     * Builds codes directly rather than through toShorts: code 2 is the minus sign and digit d is
     * code 3 + d. For example, -45 gives a length of 3 and codes {2, 7, 8}.
     */
    public static void drawNumber(Graphics g, int num, int x, int y, int anchor) { int len = 0;	boolean neg;
        if (neg = (num < 0)) {
            len++;
        }
        int t = num;

        do {
            len++;
        } while ((t /= 10) != 0);

        short[] digits = new short[len];	int start = 0;
        if (neg) {
            digits[start++] = 2;	num = -num;
        }
        for (int i = --len; i >= start; i--) {
            digits[i] = (short) (3 + num % 10);	num /= 10;
        }
        drawRange(g, digits, x, y, 0, digits.length - 1, anchor);
    }
    /**
     * Measures the whole array. Null codes yield 0 minus spacing.
     */
    public static int measureWidth(short[] codes) { return measureRange(codes, 0, codes == null ? -1 : codes.length - 1);
    }
    /**
     * Returns the widest line in codes[from..to], where 0xFFFE ends a line and 0xFFFF entries are
     * skipped. The final spacing is removed because no glyph follows the last one; advances 5 and
     * 6 with spacing 1 sum to 13 and give 12.
     */
    private static int measureRange(short[] codes, int from, int to) { int max = 0;	int width = 0;
        if (codes != null) {
            for (int i = from; i <= to; i++) {
                int code;
                if ((code = codes[i] & 0xffff) != 65535) {
                    if (code == 65534) {
                        if (width > max) {
                            max = width;
                        }
                        width = 0;
                    } else {
                        width += (codes[i] & 0xffff) == 65534 ? fontGap : glyphAdvance[codes[i] & 0xffff] + spacing;
                    }
                }
            }
        }
        if (width > max) {
            max = width;
        }
        return max - spacing;
    }
    /**
     * Chooses which image frame of the active font supplies the glyphs.
     */
    public static void setFontFrame(int t) { currentFrames.setFrame(t);
    }
    private static boolean isUpperAscii(char ch) { if (ch >= 'A' && ch <= 'Z') {
            return true;
        }
        return false;
    }
    /**
     * Linear search of the used template slots; returns -1 when the string id has no template.
     */
    private static int findTemplateSlot(int key) { for (int i = 0; i < templateCount; i++) {
            if (templateIds[i] == key) {
                return i;
            }
        }
        return -1;
    }
    /**
     * toShorts returns null when the text has a character missing from the table, and that null is
     * stored as the override.
     */
    public static void setOverride(int id, String replacement) { stringOverrides[id] = toShorts(replacement);
        invalidateLines(id);
    }
    public static void setOverrideFromId(int id, int sourceId) { stringOverrides[id] = getLines(sourceId);
        invalidateLines(id);
    }
    /**
     * Drops the expanded copy of every template that contains the placeholder pair 0xFFFF, target,
     * so that the next getLines rebuilds it with the new override.
     */
    private static void invalidateLines(int target) { for (int i = 0; i < templateCount; i++) {
            if (templateCodes[i] == null) {
                continue;
            }
            for (int j = 0; j < templateCodes[i].length - 1; j++) {
                if ((templateCodes[i][j] & 0xffff) == 65535 && templateCodes[i][j + 1] == target) {
                    expandedTemplates[i] = null;
                    break;
                }
            }
        }
    }
    /**
     * templateSlot is a template slot, not a string id. The first pass sizes the result and the second
     * copies it; for example, a six-entry template with one placeholder whose override has four
     * codes yields 6 - 2 + 4 = 8 codes.
     */
    private static short[] expandTemplate(int templateSlot) { short[] templ = templateCodes[templateSlot];	int totalLen = templ.length;
        // a 0xFFFF entry is a placeholder; the entry after it is the override id
        for (int i = 0; i < templ.length; i++) {
            if ((templ[i] & 0xffff) == 65535) {
                totalLen -= 2;	i++;	short special = templ[i];
                if (stringOverrides[special] == null) {
                    // A missing override is built once and kept, so later expansions reuse it
                    // until selectPack clears all overrides.
                    stringOverrides[special] = buildSpecialText(special);
                }
                totalLen += stringOverrides[special].length;
            }
        }
        int idx = 0;	short[] result = new short[totalLen];
        for (int i = 0; i < templ.length; i++) {
            if ((templ[i] & 0xffff) == 65535) {
                i++;
                for (int j = 0; j < stringOverrides[templ[i]].length; j++) {
                    result[idx++] = stringOverrides[templ[i]][j];
                }
            } else {
                result[idx++] = templ[i];
            }
        }
        return result;
    }
    /**
     * The length is a signed short, and each element is read as two bytes high-first. A failed
     * read returns null, or an array whose remaining entries are 0.
     */
    private static short[] readShortArray(DataInputStream in) {
        short[] arr = null;
        try {
            arr = new short[in.readShort()];
            for (int i = 0; i < arr.length; i++) {
                arr[i] = (short) ((in.readByte() & 0xff) << 8);
                arr[i] += in.readByte() & 0xff;
            }
        } catch (Exception e) {
        }
        return arr;
    }
    /**
     * Returns null when the read fails, so callers must accept a null string.
     */
    private static String readUtfString(DataInputStream in) {
        String s = null;
        try {
            s = in.readUTF();
        } catch (Exception e) {
        }
        return s;
    }
    /**
     * The cached record is reused only if it was wrapped at the same width, spacing and font slot.
     * Entry 0 is overwritten with the id so that findWrapSlot can find the record again.
     */
    private static short[] cachedWrap(int id, int maxWidth) { int cacheIdx = findWrapSlot(id, true);
        if (wrapCache[cacheIdx] == null || wrapCache[cacheIdx][1] != maxWidth || wrapCache[cacheIdx][2] != spacing || wrapCache[cacheIdx][3] != loadedIndex) {
            wrapCache[cacheIdx] = wrapLines(getLines(id), maxWidth);
            wrapCache[cacheIdx][0] = (short) id;
        }
        return wrapCache[cacheIdx];
    }
    // result: id, width, spacing, font, then (last index, line width) per line
    private static short[] wrapLines(short[] srcCodes, int maxWidth) { int[] snapArr = new int[(srcCodes.length << 1) + 4];
        snapArr[0] = -1;	snapArr[1] = maxWidth;	snapArr[2] = spacing;	snapArr[3] = loadedIndex;
        int slot = 4;	int lineStart = 0;	int lineWidth = 0;
        int snapIndex = 0;	int snapWidth = 0;
        for (short i = 0; i < srcCodes.length; i++) {
            // An explicit 0xFFFE ends the line at its own index, with the width measured so far.
            if ((srcCodes[i] & 0xffff) == 65534) {
                snapArr[slot] = i;	slot++;
                snapArr[slot] = lineWidth;	slot++;
                lineStart = i + 1;	lineWidth = 0;
                snapIndex = i;	snapWidth = 0;
                continue;
            }
            // Codes 0 and 2 and the last table code are break candidates; the loop remembers the
            // candidate's index and the line width before it.
            if (srcCodes[i] == 0 || srcCodes[i] == 2 || srcCodes[i] == charTable.length - 1) {
                snapIndex = i;	snapWidth = lineWidth;
            }
            lineWidth += (srcCodes[i] & 0xffff) == 65534 ? fontGap : glyphAdvance[srcCodes[i] & 0xffff] + spacing;
            // Because width includes a trailing spacing, the limit is maxWidth + spacing. For
            // example, with advances of 8, maxWidth 20, spacing 0 and no candidates, the third
            // code reaches 24, so the line breaks at index 1 with width 16, and the next line
            // starts at index 2 with width 8.
            if (lineWidth > maxWidth + spacing) {
                // Without a usable candidate on this line, the line is cut just before the code
                // that overflowed.
                if (snapIndex == 0 || (slot > 4 && snapIndex == snapArr[slot - 2])) {
                    snapIndex = i - 1;
                    snapWidth = measureRange(srcCodes, lineStart, i - 1);
                }
                snapArr[slot] = snapIndex;	slot++;
                snapArr[slot] = snapWidth;	slot++;
                // The next line starts after the break, and its width is re-measured up to the
                // current code.
                lineStart = snapIndex + 1;
                lineWidth = measureRange(srcCodes, lineStart, i);
            }
        }
        // Records the last, unterminated line; an empty input produces only the four header
        // entries.
        if (srcCodes.length > 0 && lineStart != srcCodes.length) {
            snapArr[slot] = srcCodes.length - 1;	slot++;
            snapArr[slot] = lineWidth;	slot++;
        }
        short[] result = new short[slot];
        for (int i = 0; i < slot; i++) {
            result[i] = (short) snapArr[i];
        }
        return result;
    }
    /**
     * Returns the slot already holding id. Otherwise, when allocate is set, it returns the first
     * empty slot, or evicts and returns the slot at wrapCursor. Without allocate it returns -1,
     * which evictWrapSlot ignores.
     */
    private static int findWrapSlot(int id, boolean allocate) { int freeSlot = -1;
        for (int i = 0; i < 5; i++) {
            if (wrapCache[i] == null) {
                if (allocate && freeSlot < 0) {
                    freeSlot = i;
                }
            } else if (wrapCache[i][0] == id) {
                return i;
            }
        }
        if (freeSlot >= 0) {
            return freeSlot;
        }
        if (allocate) {
            int r = wrapCursor;
            evictWrapSlot(wrapCursor);
            return r;
        }
        return -1;
    }
    /**
     * The cursor advances only when its own slot is evicted, which gives round-robin reuse across
     * the five slots.
     */
    private static void evictWrapSlot(int slot) { if (slot >= 0 && slot < 5 && wrapCache[slot] != null) {
            if (wrapCursor == slot) {
                wrapCursor = (byte) ((wrapCursor + 1) % 5);
            }
            wrapCache[slot] = null;
        }
    }
    /**
     * Sizes the text tables for 268 string ids, 37 template slots and 40 placeholder ids, and
     * marks all seven pack parts unloaded.
     */
    public static void initStrings() { loadText();
        cachedStrings = new short[268][];
        for (int i = 0; i < 7; i++) {
            loadedPacks[i] = -1;
        }
        expandedTemplates = new short[37][];	templateCodes = new short[37][];
        templateIds = new short[37];	templateCount = 0;
        for (int i = 0; i < 37; i++) {
            templateIds[i] = -1;
        }
        stringOverrides = new short[40][];
    }
    public static void loadPackList() { try { DataInputStream in = GameCanvas.openResource("I");
            byte count = in.readByte();
            packStrings = new short[in.readByte() + 1][];	packIndex = new int[count];
            int nonEmpty = 0;
            for (int i = 0; i < count; i++) {
                packIndex[i] = in.readByte();
                if (packExists(packIndex[i])) {
                    packStrings[packIndex[i]] = toShorts(readUtfString(in));
                    nonEmpty++;
                } else {
                    readUtfString(in);
                }
            }
            in.close();
            nonEmptyPacks = new int[nonEmpty];

            in = GameCanvas.openResource("I");	count = in.readByte();
            in.readByte();	int validIdx = 0;
            for (int i = 0; i < count; i++) {
                packIndex[i] = in.readByte();	readUtfString(in);
                if (packExists(packIndex[i])) {
                    nonEmptyPacks[validIdx] = i;	validIdx++;
                }
            }
            in.close();
        } catch (Exception e) {
        }
    }
    /**
     * Template slots are cleared and every part loaded so far is reloaded from the new pack. Wrap
     * records, expanded templates and overrides are then cleared because they were built from the
     * previous pack's text.
     */
    public static void selectPack(int pack) { currentPack = (byte) pack;	templateCount = 0;
        for (int i = 0; i < 37; i++) {
            templateIds[i] = -1;
        }
        for (int i = 0; i < 7; i++) {
            if (loadedPacks[i] != -1) {
                loadPack(i);
            }
        }
        for (int i = 0; i < 5; i++) {
            wrapCache[i] = null;
        }
        if (expandedTemplates != null) {
            for (int i = 0; i < 37; i++) {
                expandedTemplates[i] = null;
            }
        }
        if (stringOverrides != null) {
            for (int i = 0; i < 40; i++) {
                stringOverrides[i] = null;
            }
        }
    }
    /**
     * A pack counts as present when its part 0 resource can be opened.
     */
    private static boolean packExists(int indx) { boolean ret = false;
        try {
            DataInputStream in = null;
            if ((in = GameCanvas.openResource("PACK" + indx + "_" + 0)) != null) {
                ret = true;	in.close();
            }
        } catch (Exception e) {
            ret = false;
        }
        return ret;
    }
    /**
     * Parts already loaded from the current pack are skipped. Resource PACK<pack>_<part> starts
     * with a short first id and a short count; if that header fails to read, both stay 0 and no
     * strings load.
     */
    public static void loadPack(int idx) { if (loadedPacks[idx] == currentPack) {
            return;
        }
        DataInputStream in = null;
        try {
            in = GameCanvas.openResource("PACK" + currentPack + "_" + idx);
            short idxMin = 0;	short idxCount = 0;
            try {
                idxMin = in.readShort();
                idxCount = in.readShort();
            } catch (Exception e) {
            }
            loadedPacks[idx + 7] = idxMin;
            loadedPacks[idx + 14] = idxCount;
            for (int i = 0; i < idxCount; i++) {
                int stringId = idxMin + i;
                // Strings containing a placeholder are moved out of cachedStrings into a template
                // slot, reusing the id's existing slot, which keeps templateCount within the 37 slots
                // across reloads.
                cachedStrings[stringId] = readShortArray(in);	boolean dynamic = false;
                for (int j = 0; j < cachedStrings[stringId].length; j++) {
                    if ((cachedStrings[stringId][j] & 0xffff) == 65535) {
                        dynamic = true;	break;
                    }
                }
                // strings with placeholders are kept as templates and built on demand
                if (dynamic) {
                    int templateSlot = -1;
                    for (int j = 0; j < templateCount; j++) {
                        if (templateIds[j] == stringId) {
                            templateSlot = j;
                        }
                    }
                    if (templateSlot == -1) {
                        templateCodes[templateCount] = cachedStrings[stringId];
                        templateIds[templateCount] = (short) stringId;	templateCount++;
                    } else {
                        templateCodes[templateSlot] = cachedStrings[stringId];
                        templateIds[templateSlot] = (short) stringId;
                    }
                    cachedStrings[stringId] = null;
                }
            }
            in.close();
            System.gc();
            // The part is marked loaded only after every string has been read; an exception leaves
            // the previous marker in place.
            loadedPacks[idx] = (short) currentPack;
            if (!hasLoadedPacks) {
                hasLoadedPacks = true;
            }
        } catch (Exception e) {
            try {
                in.close();
            } catch (Exception e2) {
            }
        }
    }
    /**
     * For each loaded part, every id in its range loses its plain string, its expanded template
     * and its wrap record. The templates themselves stay in their slots.
     */
    public static void unloadPacks() { for (int i = 0; i < 7; i++) {
            if (loadedPacks[i] != -1) {
                int idx = loadedPacks[i + 7];	int idxCount = loadedPacks[i + 14];
                for (int j = 0; j < idxCount; j++) {
                    cachedStrings[idx] = null;
                    int keyIndx;
                    if ((keyIndx = findTemplateSlot(idx)) >= 0) {
                        expandedTemplates[keyIndx] = null;
                    }
                    evictWrapSlot(findWrapSlot(idx, false));
                    idx++;
                }
                loadedPacks[i] = -1;
            }
        }
    }

    /**
     * Draws every code in the array on one row.
     */
    public static void drawText(Graphics g, short[] codes, int x, int y, int anchor) { drawTextRange(g, codes, codes.length - 1, x, y, anchor);
    }
    public static void drawTextId(Graphics g, int textId, int x, int y, int anchor) { short[] codes = getLines(textId);
        drawTextRange(g, codes, codes.length - 1, x, y, anchor);
    }
    /**
     * Horizontal alignment is applied here and its bit cleared so that drawRange does not shift
     * again. The added 16 is the Graphics TOP bit, which drawRange has no branch for, so vertical
     * bits passed in still apply.
     */
    private static void drawTextRange(Graphics g, short[] codes, int last, int x, int y, int anchor) { int drawX;
        int drawAnchor = anchor;
        if ((anchor & 1) != 0) {
            drawX = x - (measureRange(codes, 0, last) >> 1);	drawAnchor = anchor & ~1;
        } else if ((anchor & 8) != 0) {
            drawX = x - measureRange(codes, 0, last);	drawAnchor = anchor & ~8;
        } else {
            drawX = x;
        }
        drawRange(g, codes, drawX, y, 0, last, drawAnchor | 16);
    }
    /**
     * Uses the cached wrap for the id and can resume from startLine; see drawWrapped for the
     * return value.
     */
    public static boolean drawWrappedId(Graphics g, int textId, int x, int y, int width, int height, int startLine, int align) { return drawWrapped(g, getLines(textId), cachedWrap(textId, width), x, y, width, height, startLine, align);
    }
    /**
     * Wraps afresh on every call and always centres on both axes (align 3 is HCENTER|VCENTER).
     */
    public static boolean drawWrappedText(Graphics g, short[] codes, int x, int y, int width, int height) { return drawWrapped(g, codes, wrapLines(codes, width), x, y, width, height, 0, 3);
    }
    /**
     * Each line record gives a line's last index and width, and a line runs from the previous
     * record's last index plus one. Returns false when the box fills before the last line, so the
     * caller can continue later from a later startLine.
     */
    private static boolean drawWrapped(Graphics g, short[] codes, short[] lines, int x, int y, int width, int height, int startLine, int align) { int rows = (lines.length - 4) / 2;
        if (startLine >= rows) {
            return true;
        }
        int posX = x;
        int lineHeight = fontHeight;
        int fromIndex = 0;
        // Vertical centring: 3 rows of 12 in a box 100 high give a gap of 32, so y moves down by
        // 32.
        if ((align & 2) != 0) {
            int gap = (height - rows * lineHeight) / 2;
            if (gap > 0) {
                y += gap;
            } else {
                y += height % lineHeight / 2;
            }
        }
        if ((align & 32) != 0) {
            int gap = height - rows * lineHeight;
            if (gap > 0) {
                y += gap;
            } else {
                startLine = Math.max(startLine, rows - height / lineHeight);
                if (startLine < 0) {
                    startLine = 0;
                }
            }
        }
        boolean alignH = false;	boolean alignR = false;
        if ((align & 1) != 0) {
            posX = x + (width >> 1);	alignH = true;
        } else if ((align & 8) != 0) {
            posX = x + width;	alignR = true;
        }
        // lsBottom is the lowest y at which a full line still fits inside the box.
        int lsBottom = height + (y - lineHeight);
        if (startLine != 0) {
            // fromIndex is the first code index of the next line to draw, not a width.
            fromIndex = lines[2 * (startLine - 1) + 4] + 1;
        }
        for (; startLine < rows; startLine++) {
            int lsOffsetX = 0;	int j = (startLine << 1) + 4;
            if (alignH) {
                lsOffsetX = lines[j + 1] / 2;
            }
            if (alignR) {
                lsOffsetX = lines[j + 1];
            }
            drawRange(g, codes, posX - lsOffsetX, y, fromIndex, lines[j], 20);
            // Stops only while lines remain; after the last line it returns true even if that line
            // ended past the bottom.
            if ((y += lineHeight) > lsBottom && startLine < rows - 1) {
                return false;
            }
            fromIndex = lines[j] + 1;
        }
        return true;
    }
    /**
     * Plain strings are returned as stored. Template ids are expanded on first use and cached, and
     * any wrap record for the id is evicted because it was computed from older text. The id must
     * be loaded or have a template, because findTemplateSlot gives -1 otherwise.
     */
    public static short[] getLines(int id) { if (cachedStrings[id] == null) {
            int templateSlot = findTemplateSlot(id);
            if (expandedTemplates[templateSlot] == null) {
                expandedTemplates[templateSlot] = expandTemplate(templateSlot);
                evictWrapSlot(findWrapSlot(templateIds[templateSlot], false));
            }
            return expandedTemplates[templateSlot];
        }
        return cachedStrings[id];
    }
    /**
     * Each character is found by a linear search of the table, and a newline becomes -2 (0xFFFE).
     * The whole result is null if any character is missing from the table.
     */
    public static short[] toShorts(String text) { int len = text.length();	char[] chars = text.toCharArray();	short[] codes = new short[len];
        for (int i = 0; i < len; i++) {
            char ch = chars[i];
            if (ch != '\n') {
                int k;
                for (k = 0; k < charTable.length; k++) {
                    if (ch == charTable[k]) {
                        codes[i] = (short) k;	break;
                    }
                }
                if (k == charTable.length) {
                    return null;
                }
                continue;
            }
            codes[i] = -2;
        }
        return codes;
    }
    /**
     * Counts the lines the codes take when wrapped at the full 240-pixel width. The record is
     * tagged with -2, which neither the -1 lookup nor any string id matches, so each call wraps
     * afresh into a free or evicted slot.
     */
    public static int measureBox(short[] codes) { int slot = findWrapSlot(-1, true);
        if (wrapCache[slot] == null || wrapCache[slot][1] != 240 || wrapCache[slot][2] != spacing || wrapCache[slot][3] != loadedIndex) {
            wrapCache[slot] = wrapLines(codes, 240);
            wrapCache[slot][0] = -2;
        }
        return (wrapCache[slot].length - 4) / 2;
    }
    /**
     * Number of lines the string id takes at the given width, using the cached wrap.
     */
    public static int measureLines(int id, int maxWidth) { return (cachedWrap(id, maxWidth).length - 4) / 2;
    }
    /**
     * Turns codes back into characters, with 0xFFFE becoming a newline.
     */
    public static String getText(int id) { short[] codes;
        if ((codes = getLines(id)) == null) {
            return "";
        }
        int len = codes.length;	StringBuffer sb = new StringBuffer();
        for (int i = 0; i < len; i++) {
            int code;
            if ((code = codes[i] & 0xffff) == 65534) {
                sb.append('\n');
            } else {
                sb.append(charTable[code]);
            }
        }
        return sb.toString();
    }
    public static int measureString(String text) { return measureWidth(toShorts(text));
    }
    public static int measureId(int id) { return measureWidth(getLines(id));
    }
    /**
     * If id 80 is a plain string it is returned unchanged. Otherwise template 80 is expanded with
     * override 3 temporarily set to the text of id, and the previous override is put back. The
     * result is not stored in expandedTemplates.
     */
    public static short[] overrideWrapId(int id) { short[] s;
        if ((s = cachedStrings[65 + 15]) != null) {
            return s;
        }
        int templateSlot = findTemplateSlot(65 + 15);
        short[] prevOverride = stringOverrides[3];	stringOverrides[3] = getLines(id);
        s = expandTemplate(templateSlot);	stringOverrides[3] = prevOverride;
        return s;
    }
    /**
     * Works like overrideWrapId but uses template 68 and override 1, filled from a Java string
     * through toShorts.
     */
    public static short[] wrapString(String text) { short[] s;
        if ((s = cachedStrings[65 + 3]) != null) {
            return s;
        }
        int templateSlot = findTemplateSlot(65 + 3);
        short[] prevOverride = stringOverrides[1];	stringOverrides[1] = toShorts(text);
        s = expandTemplate(templateSlot);	stringOverrides[1] = prevOverride;
        return s;
    }
    /**
     * Opens the store without creating it when the name is listed, and creates it otherwise or
     * when opening fails. A store whose next record ID is 1 is new and gets four empty records, so
     * IDs 1..4 exist for setRecord.
     */
    private static RecordStore openStore(String storeName) { RecordStore openStore = null;
        String[] list = null;
        try {
            list = RecordStore.listRecordStores();
        } catch (Exception e) {
        }
        if (list != null) {
            try {
                int i;
                for (i = 0; i < list.length; i++) {
                    if (list[i].compareTo(storeName) == 0) {
                        openStore = RecordStore.openRecordStore(storeName, false);
                        break;
                    }
                }
                if (i == list.length) {
                    openStore = RecordStore.openRecordStore(storeName, true);
                }
            } catch (Exception e) {
            }
        }
        if (openStore == null) {
            try {
                openStore = RecordStore.openRecordStore(storeName, true);
            } catch (Exception e) {
            }
        }
        try {
            // a new store gets four empty records
            if (openStore.getNextRecordID() == 1) {
                try {
                    for (int i = 0; i < 4; i++) {
                        openStore.addRecord(new byte[0], 0, 0);
                    }
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
        }
        return openStore;
    }
    /**
     * The first call after a failed write moves the state to 2. After that, one input quits the
     * game and another clears the error.
     */
    public static void updateStoreError() { if (storeState == 1) {
            storeState = 2;
        }
        if (storeState == 2) {
            if (GameCanvas.wasPressed(532480L)) {
                GameCanvas.quitGame();
                return;
            }
            if (GameCanvas.wasPressed(20512L)) {
                storeState = 0;
            }
        }
    }
    /**
     * Slot numbers start at 0 but record IDs start at 1, so slot 0 reads record 1.
     * RecordStore.getRecord returns null for a record with no data, so a never-written slot gives
     * null.
     */
    public static ByteArrayInputStream readRecord(int number) { number++;
        ByteArrayInputStream bIn = null;
        if (storeFailed) {
            return null;
        }
        RecordStore recordStore = openStore("SplatterHouseRMS");
        try {
            byte[] data;
            if ((data = recordStore.getRecord(number)) != null) {
                bIn = new ByteArrayInputStream(data);
            }
            recordStore.closeRecordStore();
        } catch (Exception e) {
            try {
                recordStore.closeRecordStore();
            } catch (Exception e2) {
            }
        }
        return bIn;
    }
    /**
     * Any exception leaves validSave false, which latches storeFailed for the rest of the run and
     * sets storeState to 1 for updateStoreError.
     */
    public static boolean writeRecord(int number, ByteArrayOutputStream bOut) { if (storeFailed) {
            return false;
        }
        boolean validSave = false;
        number++;
        RecordStore recordStore = null;
        byte[] data = null;

        try {
            data = bOut.toByteArray();

            recordStore = openStore("SplatterHouseRMS");
            recordStore.setRecord(number, data, 0, data.length);	recordStore.closeRecordStore();

            validSave = true;
        } catch (Exception e) {
            try {
                recordStore.closeRecordStore();
            } catch (Exception e2) {
            }
        }
        storeFailed |= !validSave;
        storeState = validSave ? (byte) 0 : (byte) 1;
        return validSave;
    }
    /**
     * Forgets the track and its loops, so a later playMusic for the same id builds a new player.
     */
    private static void resetPlayer() { currentMidi = -1;	loopsLeft = 0;
        closePlayer();
        looping = false;
    }
    private static void closePlayer() { try {
            if (player != null) {
                player.close();	player = null;
            }
        } catch (Throwable ex) {
        }
    }
    private static void startPlayer() { try {
            player.start();
        } catch (Throwable ex) {
        }
    }
    /**
     * The low nine bits of the id select resource a<n>, and the upper bits are flags. Errors are
     * swallowed, so player may stay null.
     */
    private static void createPlayer() { try {
            player = Manager.createPlayer(GameCanvas.openResourceStream("a" + (currentMidi & 511)), "audio/midi");
            player.prefetch();
        } catch (Throwable ex) {
        }
    }
    /**
     * Clearing loops and the pending track keeps endOfMedia and recoverDevice from restarting it.
     */
    private static void stopPlayer() { try {
            player.stop();
        } catch (Throwable ex) {
        }
        loopsLeft = 0;
        pendingMidi = -1;
    }
    public static void pause() { paused = true;
    }
    /**
     * busy lets suspendMusic wait for this call to finish. Returns -1 while the device is lost and
     * 0 otherwise, creating a player only when the track differs from the current one.
     */
    private static int playTrack(int trackId) { int returnValue = 0;
        busy = true;	waitWhileBusy();
        if (deviceLost) {
            returnValue = -1;
        } else {
            if (currentMidi == trackId) {
                returnValue = 0;
            } else {
                if (currentMidi > 0) {
                    resetPlayer();
                }
                currentMidi = trackId;	createPlayer();
                returnValue = 0;
            }
        }
        busy = false;

        return returnValue;
    }
    /**
     * Bit 15 (32768) marks a priority track, which is gated by bgmEnabled; other ids are gated by
     * sfxEnabled. Ids with bit 13 or 14 set are ignored. While the device is lost, only a priority
     * request is remembered.
     */
    public static void playMusic(int music, int loops) { if (deviceLost) {
            if ((music & 32768) != 0) {
                pendingMidi = music;
                pendingLoops = loops;
            }
            return;
        }
        if ((music >> 13 & 3) > 0) {
            return;
        }
        // A player that has stopped and has no plays left is released before the new request is
        // considered.
        if (player != null && player.getState() != Player.STARTED && loopsLeft == 0) {
            resetPlayer();
        }
        boolean priority;
        if ((priority = (music & 32768) != 0) && !bgmEnabled || !priority && !sfxEnabled) {
            return;
        }
        if (player != null) {
            // A non-priority sound never interrupts an existing player. A priority track does not
            // replace a started track whose gain is at least as high.
            if (!priority) {
                return;
            }
            if (player.getState() == Player.STARTED && midiGains[currentMidi & 511] >= midiGains[music & 511]) {
                return;
            }
            if (currentMidi != music) {
                resetPlayer();
            }
        }

        looping = priority;
        if (currentMidi != music) {
            playTrack(music);
        }
        // loops counts plays: 1 plays once and 3 plays three times, while a negative value never
        // reaches zero and repeats indefinitely.
        loopsLeft = loops;

        if (player != null) {
            player.addPlayerListener(GameCanvas.instance);
        }
        startPlayer();
    }
    /**
     * Spins in 1 ms sleeps while recoverDevice runs.
     */
    private static void waitWhileBusy() { while (reinitBusy) {
            try {
                Thread.sleep(1);
            } catch (Exception e) {
            }
        }
    }
    /**
     * On endOfMedia one play is consumed, and playback restarts while plays remain. A device loss
     * only sets the flag. Recovery happens on deviceAvailable unless bit 2 of
     * GameCanvas.stateFlags is set.
     */
    public static void onPlayerEvent(String eventType) { try {
            if (eventType == "endOfMedia" && loopsLeft != 0) {
                loopsLeft--;
                if (loopsLeft != 0) {
                    startPlayer();
                }
            }
        } catch (Throwable ex) {
        }
        if (eventType == "deviceUnavailable") {
            deviceLost = true;
        }
        if (eventType == "deviceAvailable" && (GameCanvas.stateFlags & 2) != 2) {
            recoverDevice();
        }
    }
    /**
     * Rebuilds the player for currentMidi, using up one play, while reinitBusy holds off waiting
     * callers. It then replays any priority track that was requested during the loss.
     */
    public static void recoverDevice() { if (deviceLost) {
            reinitBusy = true;	deviceLost = false;
            if (loopsLeft != 0) {
                loopsLeft--;
                createPlayer();
                startPlayer();
                if (player != null) {
                    player.addPlayerListener(GameCanvas.instance);
                }
            }
            reinitBusy = false;
            if (pendingMidi >= 0) {
                playMusic(pendingMidi, pendingLoops);	pendingMidi = -1;
            }
        }
    }
    public static void stopAll() { stopMusic();
    }
    /**
     * Also drops any pending track; while the device is lost the player is left for suspendMusic
     * and recoverDevice to handle.
     */
    public static void stopMusic() { pendingMidi = -1;
        waitWhileBusy();
        if (deviceLost) {
            return;
        }
        if (player != null) {
            resetPlayer();
        }
        looping = false;
        System.gc();
    }
    /**
     * Waits out playTrack and recovery, then marks the device lost and closes the player. A
     * looping track loses one play and a sound loses all of its plays. currentMidi is kept only
     * while plays remain, which is what recoverDevice needs to rebuild it.
     */
    public static void suspendMusic() { while (busy) {
            try {
                Thread.sleep(1);
            } catch (Exception e) {
            }
        }
        waitWhileBusy();
        if (!deviceLost) {
            deviceLost = true;
            if (looping) {
                if (loopsLeft > 0) {
                    loopsLeft--;
                }
            } else {
                loopsLeft = 0;
            }
            if (loopsLeft == 0) {
                currentMidi = -1;
            }
            closePlayer();
        }
    }
    /**
     * Acts only if midiId is the current track: a started player is stopped, and otherwise its
     * plays are zeroed so that no restart follows.
     */
    public static void stopTrack(int midiId) { if (currentMidi == midiId) {
            if (player != null && player.getState() == Player.STARTED) {
                stopPlayer();
            } else {
                loopsLeft = 0;
            }
        }
    }
    public static void stopCurrentTrack() { if (deviceLost) {
            return;
        }
        if (currentMidi >= 0) {
            if (player != null && player.getState() == Player.STARTED) {
                stopPlayer();
            } else {
                loopsLeft = 0;
            }
        }
        looping = false;
    }
    public static boolean isPlaying() { if (player != null && player.getState() == Player.STARTED) {
            return true;
        }
        return false;
    }
    /**
     * Stops the current track, stores the flag and always turns sound effects off.
     */
    public static void setBgmEnabled(boolean enabled) { stopCurrentTrack();
        bgmEnabled = enabled;	sfxEnabled = false;
    }
    public static boolean runLoader(String url) { return runLoaderWith(url, null);
    }
    /**
     * Blocks until the task reaches state 6 or 5 and returns true only for 6. This request uses
     * the current defaultTimeout, and 10000 is then stored for later requests.
     */
    public static boolean runLoaderWith(String url, byte[] payload) { HttpTask li = loader;
        li.response = null;
        HttpTask.timeLeft = HttpTask.defaultTimeout;
        HttpTask.retries = 0;
        HttpTask.bytesDone = 0;
        li.state = 1;	li.reset();	li.phase = 1;
        HttpTask.url = url;	HttpTask.body = payload;
        HttpTask.defaultTimeout = 10000;

        while (loader.state != 6 && loader.state != 5) {
            long delta = GameCanvas.updateFrameTime();
            li = loader;
            if (HttpTask.timeLeft != 0) {
                // On timeout the request is aborted and marked as state 5, and the task's thread
                // is started with phase 2.
                if ((HttpTask.timeLeft -= delta) <= 0) {
                    HttpTask.timeLeft = 0;
                    li.abort();
                    li.aborted = true;
                    li.state = 5;
                    li.phase = 2;
                    System.gc();
                    new Thread(li).start();
                }
            }
            // A cancel input aborts the request and returns false at once.
            if (GameCanvas.wasPressed(9217L)) {
                loader.abort();
                return false;
            }

            // Keeps the canvas ticking and repainting during the wait, with a 50 ms sleep on each
            // pass.
            GameCanvas.resetTimers();
            GameCanvas.advanceFrameCycle();	GameCanvas.repaintCanvas();
            try {
                Thread.sleep(50);
            } catch (Exception e) {
            }
        }
        if (loader.state == 6) {
            return true;
        }
        return false;
    }
    /**
     * Hands the received bytes to the caller and clears the shared reference, so a second call
     * returns null.
     */
    public static byte[] takePayload() { byte[] data = HttpTask.payload;
        HttpTask.payload = null;	return data;
    }
    public static void createLoader() { if (loader == null) {
            loader = new HttpTask();
        }
    }
    public static void releaseLoader() { if (loader != null) {
            // Setting phase 2 before dropping the reference signals the task to finish.
            loader.phase = 2;	loader = null;
        }
    }
    public static boolean hasInfo() { return hasInfoUrl;
    }
    /**
     * Opens the queued URL once, then sleeps 500 ms.
     */
    public static void openPendingUrl() { if (pendingUrl != null) {
            String url = pendingUrl;	pendingUrl = null;
            try {
                ((MIDlet) GameCanvas.gameInstance).platformRequest(url);
                Thread.sleep(500);
            } catch (Exception e) {
            }
        }
    }
    /**
     * A missing property makes trim throw, and the catch then leaves the flag false.
     */
    public static void readInfoUrl() { try {
            infoUrl = ((MIDlet) GameCanvas.gameInstance).getAppProperty("MIDlet-Info-URL").trim();
            if (infoUrl.length() > 0) {
                hasInfoUrl = true;
            }
        } catch (Exception e) {
            hasInfoUrl = false;
        }
    }
    public static void requestInfoUrl() { if (hasInfoUrl) {
            pendingUrl = infoUrl;
        }
    }
    /**
     * Resource c.p: three bytes are skipped, then a short is read. A zero value or a read failure
     * leaves flags at -1.
     */
    public static void loadConfig() { GameCanvas.flags = -1;
        try {
            DataInputStream in = GameCanvas.openResource("c.p");
            in.readByte();	in.readByte();	in.readByte();
            short flags = in.readShort();
            if (flags != 0) {
                GameCanvas.flags = flags;
            }
            in.close();
        } catch (Throwable ex) {
        }
    }
    /**
     * Fills the 240x320 screen black, draws a four-pixel border from nested one-pixel rectangles,
     * then centres GameCanvas.lineWidths with font 0 and frame 0.
     */
    public static void drawMessageScreen(Graphics g) { GameCanvas.fadeAlpha = 255;
        g.setClip(0, 0, 240, 320);
        g.setColor(0);	g.fillRect(0, 0, 240, 320);
        g.setColor(15204352);
        g.drawRect(0, 0, 240, 320);
        g.drawRect(1, 1, 238, 318);
        g.drawRect(2, 2, 236, 316);
        g.drawRect(3, 3, 234, 314);
        selectFont(0);
        currentFrames.setFrame(0);
        drawWrappedText(g, GameCanvas.lineWidths, 0, 0, 240, 320);
    }
    /**
     * Adds the whole seconds since lastTickTime to livesLeft unless it is -1; for example, 2500 ms
     * adds 2.
     */
    public static void resumeTimer() { long curTime = System.currentTimeMillis();
        if (GameCanvas.livesLeft != -1) {
            GameCanvas.livesLeft += (int) ((curTime - GameCanvas.lastTickTime) / 1000);
        }
        GameCanvas.levelReady = true;	GameCanvas.fadeAlpha = 255;
    }
    public static void startTimer() { GameCanvas.lastTickTime = System.currentTimeMillis();	GameCanvas.levelReady = true;	GameCanvas.fadeAlpha = 255;
    }
    /**
     * Produces the codes for a placeholder id. Most cases build a Java string that goes through
     * toShorts, while cases that return getLines share that string's cached array. Ids with no
     * case, and the cases set to an empty string, give an empty array.
     */
    private static short[] buildSpecialText(int id) { String s;
        switch (id) {
            case 0: return getLines(65 + 47);
            // Joins the version and the internal version with a comma when the second exists and
            // is non-empty.
            case 4:
                String verStr = "";
                try {
                    verStr = ((MIDlet) GameCanvas.gameInstance).getAppProperty("MIDlet-Version").trim();
                } catch (Exception e) {
                }
                String intVerStr = null;	boolean hasIntVer = true;
                try {
                    intVerStr = ((MIDlet) GameCanvas.gameInstance).getAppProperty("Internal-Version").trim();
                } catch (Exception e) {
                    hasIntVer = false;
                }
                if (hasIntVer && intVerStr.length() > 0) {
                    s = verStr + ", " + intVerStr;
                } else {
                    s = verStr;
                }
                break;
            case 5: s = "\u00b6";		break;
            case 6: s = "2";					break;
            case 7: s = "8";					break;
            case 8: s = "4";			break;
            case 9: s = "6";					break;
            case 10: s = "5";					break;
            case 11: s = getText(65 + 77);		break;
            case 12: s = getText(65 + 78);		break;
            case 13: s = getText(65 + 79);		break;
            case 14: s = getText(65 + 80);		break;
            case 15: s = getText(65 + 76);			break;
            case 16: s = "*";		break;
            case 17: s = "";break;
            case 18: s = "";break;
            case 19: s = "";break;
            case 20: s = "";break;
            case 21: s = "";break;
            case 22: s = "";break;
            case 23: s = "";break;
            case 24: s = "";break;
            case 25: s = "";break;
            case 26: s = "";break;
            case 27: s = "";break;
            case 28: return GameCanvas.emailOptIn ? getLines(58) : getLines(59);
            case 29:
            case 30:
            case 37: return getLines(65 + 110);
            case 32: return getLines(65 + 119);
            case 33: return nonEmptyPacks.length > 1 ? getLines(65 + 42) : getLines(65 + 43);
            default:
                s = "";			break;
        }

        return toShorts(s);
    }
    /**
     * Uses the device font through Graphics.drawString rather than the glyph font.
     */
    public static void drawSaveError(Graphics g) { g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.setColor(16777215);
        g.drawString("error saving message", 10, 10, 0);
    }

    private Game() {
    }

    static {
        int[] musicIds = {32768, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
                32769, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
        fnKeys = new int[]{0, 1, 2, 3, 4, 5};
        lineStartIds = new int[]{0, 1, 5, 7, 10, 11, 14, 16, 18, 20, 24, 25, 28, 30, 32, 36, 39, 42, 43, 44};
        lineEndIds = new int[]{0, 1, 2, 5, 8, 11, 17, 19, 22, 25, 32, 34, 37, 42, 44, 61};
        fontGlyphIds = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 14, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 49, 53, 54, 55, 56, 57, 58, 59, 60, 61};
        templateCount = 0;
        // Three rows of seven entries, laid out as described for the loadedPacks field.
        loadedPacks = new short[21];
        wrapCache = new short[5][];
        storeFailed = false;
        storeState = 0;
        // Only track numbers 0 and 1 have gain entries.
        midiGains = new int[]{0, 0};
        bgmEnabled = true;
        sfxEnabled = true;
        deviceLost = false;
        reinitBusy = false;
        busy = false;
        currentMidi = -1;
        looping = false;
        pendingMidi = -1;
        paused = false;
        String[] statusNames = {"Idle", "Resolving DNS...", "Connecting...", "Sending data...", "Recieving data...",
                "Connection error.", "Done."};
    }
}
