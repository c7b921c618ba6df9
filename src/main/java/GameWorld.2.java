/*
 * Reads game data and text from packed resource files and draws strings of glyph indices with a
 * sprite-sheet font. readDataEntry maps a global entry index to a numbered file through the active
 * range table, parses that file's size header and streams forward to the entry, so reading entries
 * in ascending order avoids reopening the file. Text comes in packs of short arrays; strings
 * holding 0xffff references are kept apart and spliced with part strings on demand, and both the
 * expansions and their line-break tables are cached. Drawing measures with glyphWidths plus
 * letterSpacing, breaks lines with computeLineBreaks, and draws each glyph through a clip onto the
 * current font frame. loadGlyphTable must run before encodeText, decodeShape or line breaking.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

/*
 * This section of GameWorld reads packed data entries and resources, measures and draws
 * glyph strings, breaks them into lines, and keeps caches of string packs and line breaks.
 * The members below are declared in other sections and are used here:
 *   private static void setResource(String name, int[] values)
 *   private static void release()
 *   private static DataInputStream openResource(String name) throws IOException, ClassNotFoundException
 *   private static short[] loadText(int index)
 */
public final class GameWorld extends Canvas implements Runnable, PlayerListener
{
	/**
	 * Boundaries of global entry indices per file: file j holds indices ranges[j] up to
	 * ranges[j+1]-1, so with shortEntryRanges index 20 is in file 1 as its local entry 9.
	 */
	private static int[] fontEntryRanges = {0, 3};
	private static int[] shortEntryRanges = {0, 11, 44, 61};
	private static int[] longEntryRanges = {0, 1, 2, 6, 11, 19, 22, 25, 32, 39, 42, 44, 45, 54, 55, 56, 57, 59, 60, 61};

	private static String dataFilePrefix;
	private static String currentDataFile;
	/**
	 * The range table readDataEntry searches; currentFileIndex, entryOffsets and entrySizes
	 * describe the one file from it that is open.
	 */
	private static int[] entryRanges;
	private static int currentFileIndex;
	private static int entryCount;
	private static int[] entryOffsets;
	private static int[] entrySizes;
	private static InputStream dataStream;
	/**
	 * Byte offset dataStream has reached, used to choose between skipping forward and reopening.
	 */
	private static int streamPosition;
	private static String extraName;

	private static char[] glyphChars;
	private static byte breakAdvance;
	private static byte fontSetting;
	public static int lineHeight;
	private static byte[] glyphWidths;
	private static byte[] glyphHeights;
	private static byte[] glyphOffsetsY;
	private static byte[] glyphSourceX;
	private static byte[] glyphSourceY;
	private static short[] compositeIndex;
	private static short[] compositeGlyphs;
	private static byte[] compositeOffsetsX;
	private static byte[] compositeOffsetsY;
	private static Engine font;
	private static int baselineOffset;
	private static int letterSpacing;

	private static short[][] refStrings;
	private static short[][] expandedStrings;
	private static short[] refStringIds;
	private static short[][] stringParts;
	private static int refStringCount = 0;
	private static short[][] packStrings;
	private static byte currentPack;
	/**
	 * Three groups of seven: [i] is the pack number loaded into slot i or -1, [i+7] the first
	 * string id of that slot and [i+14] its string count.
	 */
	private static short[] packSlots = new short[21];
	/**
	 * Five line-break tables in computeLineBreaks layout, found by the id in element 0 and evicted
	 * round-robin starting at nextEvictSlot.
	 */
	private static short[][] lineBreakCache = new short[5][];
	private static byte nextEvictSlot;

	private static int[] primaryValues;
	private static int[] secondaryValues;
	private static boolean packsLoaded;
	private static int[] extraValues;

	private static Player[] players;
	private static InputStream[] playerStreams;

	private static Hud hud;
	private static LevelData levelData;

	private static final int[][] valueTable;

	public static long timeStamp;

	/**
	 * Returns the bytes of the entry at a global index, or null on any exception; an index outside
	 * every range leaves cur_fnum at -1, an array access then throws and the result is null.
	 */
	private static byte[] readDataEntry(int dataIndex) {
		try {
			int cur_fnum = -1;
			for(int j=0; j<entryRanges.length-1; j++){
				if(dataIndex >= entryRanges[j]
						&& dataIndex < entryRanges[j+1]){
					cur_fnum = j;
					break;
				}
			}

			// The header is parsed again only when the entry is in another file; with
			// shortEntryRanges, indices 12 and then 40 both stay in file 1 and reuse entryOffsets.
			if(currentFileIndex != cur_fnum) {
				int index;
				currentFileIndex = cur_fnum;
				entryOffsets = new int[entryCount = entryRanges[cur_fnum + 1] - entryRanges[cur_fnum]];
				entrySizes = new int[entryCount];
				currentDataFile = dataFilePrefix + currentFileIndex;
				if(dataStream != null) {
					dataStream.close();
					dataStream = null;
				}
				dataStream = openResource(currentDataFile);
				// the file starts with one little-endian size per entry
				streamPosition = 4 * entryCount;
				// Entry data begins right after the header, so with 3 entries the first offset is
				// 12 and each later offset adds the previous entry's size.
				entryOffsets[0] = streamPosition;
				for(index = 0; index<entryCount; index++) {
					entrySizes[index] = readLittleEndianInt(dataStream);
				}
				for(index = 1; index<entryCount; index++){
					entryOffsets[index] = entryOffsets[index - 1] + entrySizes[index - 1];
				}
			}
			dataIndex -= entryRanges[currentFileIndex];
			int l = entryOffsets[dataIndex];
			if(l > streamPosition){
				// Skipping forward keeps the stream open, which makes ascending reads the cheapest
				// order.
				dataStream.skip(l - streamPosition);
			}else if(l < streamPosition) {
				// cannot seek backwards, so reopen the file
				dataStream.close();
				dataStream = openResource(currentDataFile);
				dataStream.skip(l);
			}
			byte buf[] = new byte[entrySizes[dataIndex]];
			dataStream.read(buf, 0, buf.length);
			// Assumes the single read call filled the whole buffer.
			streamPosition = l + buf.length;
			return buf;

		}catch (Exception exception) {
			return null;
		}
	}


	private static short readUnsignedByte(byte buf[], int index) {
		return (short)(buf[index] & 0xff);
	}

	/**
	 * Big-endian: bytes 0x01, 0x02 give 258.
	 */
	private static int readBigEndianShort(byte buf[], int index) {
		return (buf[index + 1] & 0xff) + ((buf[index] & 0xff) << 8) & 0xffff;
	}

	/**
	 * Little-endian: bytes 0x01, 0x02 give 513.
	 */
	private static int readLittleEndianShort(byte buf[], int index) {
		return (buf[index] & 0xff) + ((buf[index + 1] & 0xff) << 8);
	}

	/**
	 * Four bytes, lowest first; an IOException yields 0, and a read of -1 at end of stream is
	 * masked to 0xff.
	 */
	private static int readLittleEndianInt(InputStream inputmanager) {
		try {
			return (inputmanager.read() & 0xff) + ((inputmanager.read() & 0xff) << 8) + ((inputmanager.read() & 0xff) << 16) + ((inputmanager.read() & 0xff) << 24);
		}catch (IOException ignore) {
			return 0;
		}
	}

	/**
	 * Minus one pixel between glyphs; measureShapeRange takes one spacing back off so the trailing
	 * gap is not counted.
	 */
	public static void resetLetterSpacing() {
		letterSpacing = -1;
	}

	/**
	 * Builds the table encodeText and decodeShape use, where glyph index i stands for
	 * glyphChars[i]. It runs only once because a non-null table returns early; it reads entry 0 of
	 * the font data, a big-endian count followed by that many big-endian chars, then calls
	 * release.
	 */
	private static void loadGlyphTable(){
		if(glyphChars != null){
			return;
		}
		setResource("fn", fontEntryRanges);
		int offset = 0;
		byte buf[] = readDataEntry(offset);
		int glyphCount = readBigEndianShort(buf, offset);
		offset += 2;

		// one extra glyph at the end, used as the terminator character
		glyphChars = new char[glyphCount + 1];
		glyphChars[glyphCount] = (char) 0xb6;

		for(int j = 0; j<glyphCount; j++) {
			glyphChars[j] = (char)readBigEndianShort(buf, offset);
			offset += 2;
		}

		release();
	}

	/**
	 * Draws glyph indices startStr to endStr inclusive from one pen position and returns early if
	 * either index lies past the array. Anchor bits choose the vertical reference (0x40 baseline,
	 * 0x20 bottom, 2 middle) and the horizontal one (1 centre, 8 right), measured over the same
	 * range.
	 */
	private static void drawStringShape(Graphics agraphics, short[] data, int drawx, int drawy, int startStr, int endStr, int anchor){
		if(startStr >= data.length) {
			return;

		}if(endStr >= data.length) {
			return;
		}

		if((anchor & 0x40) != 0) {
			drawy -= baselineOffset;

		}else if((anchor & 0x20) != 0) {
			drawy -= lineHeight;

		}else if((anchor & 2) != 0) {
			drawy -= lineHeight >> 1;
		}

		if((anchor &  1) != 0) {
			drawx -= measureShapeRange(data, startStr, endStr) >> 1;

		}else if((anchor &  8) != 0) {
			drawx -= measureShapeRange(data, startStr, endStr);
		}

		// adjust y offset for text drawing
		drawy += baselineOffset;

		// cache current clip
		int oldClipX = agraphics.getClipX();
		int oldClipY = agraphics.getClipY();
		int oldClipW = agraphics.getClipWidth();
		int oldClipH = agraphics.getClipHeight();

		// 0xffff marks a string reference, 0xfffe a line break
		int cur_char;
		// Reference markers are skipped without moving the pen; a line break only advances by
		// breakAdvance and does not start a new row, so callers draw one line per call.
		for(int i = startStr; i <= endStr; i++) {
			if((cur_char = data[i] & 0xffff) != 0xffff) {
				if(cur_char != 0xfffe) {
					drawGlyph(agraphics, cur_char, drawx, drawy);
					drawx += (cur_char & 0xffff) == 0xfffe ? (int)breakAdvance : (glyphWidths[(cur_char & 0xffff)] + letterSpacing);

				}else {
					drawx += breakAdvance;
				}
			}
		}
		// Restores the clip that drawGlyph narrowed for every glyph.
		agraphics.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
	}

	/**
	 * Draws one glyph at the pen. A composite entry points at a pair of parts in the composite
	 * arrays, drawn recursively: a negative second x offset shifts the first part right by its
	 * magnitude and leaves the second at the pen, otherwise each part uses its own x offset.
	 */
	private static void drawGlyph(Graphics agraphics, int index, int drawx, int drawy) {
		if(compositeIndex[index] != -1) {
			// composite glyph: drawn as two other glyphs
			int field = compositeIndex[index];
			int kpl;
			byte w;
			if(compositeOffsetsX[field+1] < 0){
				kpl = -compositeOffsetsX[field+1];
				w = 0;
			}else{
				kpl = compositeOffsetsX[field];
				w = compositeOffsetsX[field+1];
			}

			drawGlyph(agraphics, compositeGlyphs[field], drawx + kpl, drawy + compositeOffsetsY[field]);

			field++;
			drawGlyph(agraphics, compositeGlyphs[field], drawx + w, drawy + compositeOffsetsY[field]);
			return;
		}
		int f = drawx;
		// The glyph box sits glyphOffsetsY above the pen, and the frame is drawn so that source
		// point (glyphSourceX, glyphSourceY) lands on the box's top-left corner while the clip
		// cuts out just this glyph.
		int d = drawy - glyphOffsetsY[index];

		byte w = glyphWidths[index], h = glyphHeights[index];
		int anchx = glyphSourceX[index] & 0xff;
		int anchy = glyphSourceY[index] & 0xff;

		// Glyphs of zero size, or whose box lies wholly outside 0..128 across or 0..149 down, are
		// not drawn.
		if(f <= 128 && d <= 149 && f + w >= 0 && d + h >= 0 && w != 0 && h != 0) {
			agraphics.setClip(f, d, w, h);

			Engine j = font;
			// Anchor 20 is Graphics.TOP | Graphics.LEFT.
			agraphics.drawImage(j.images[j.frameIndex], f - anchx, d - anchy, 20);
		}
	}

	/**
	 * Builds glyph indices for a decimal number and draws them. For -45 the counting loop gives
	 * one sign plus two digits, so str becomes [2, 7, 8].
	 */
	private static void drawNumber(Graphics agraphics, int number, int x, int y, int anchor){
		int offset = 0, i, end = 0;
		int nnumber = number;
		boolean neg;
		if(neg = number < 0){
			offset++;
			end = 1;
		}

		do{
			offset++;
			nnumber /= 10;
		}while(nnumber != 0);

		short str[] = new short[offset];

		if(neg == true){
			// glyph 2 is the minus sign
			str[0] = 2;
			number = -number;
		}

		// digit glyphs start at 3
		for(offset--, i = offset; i >= end; i--){
			str[i] = (short)(3 + (number % 10));
			number /= 10;
		}

		drawStringShape(agraphics, str, x, y, 0, str.length-1, anchor);
	}

	private static int measureShape(short[] data){
		return measureShapeRange(data, 0, data.length-1);
	}

	/**
	 * Returns the widest line in the inclusive range: each glyph adds its width plus
	 * letterSpacing, 0xfffe closes a line and 0xffff markers add nothing. One spacing is taken off
	 * at the end, so widths 4 and 5 with spacing 1 give 11 - 1 = 10; a null array gives
	 * -letterSpacing.
	 */
	private static int measureShapeRange(short[] data, int strStart, int strEnd) {
		int width = 0, temp_w = 0;

		if(data != null) {
			for(int i = strStart; i <= strEnd; i++) {
				int cur_char;
				if((cur_char = data[i] & 0xffff) != 0xffff){
					if(cur_char == 0xfffe) {
						if(temp_w > width){
							width = temp_w;
						}
						temp_w = 0;

					}else {
						temp_w += (data[i] & 0xffff) == 0xfffe ? (int)breakAdvance : (glyphWidths[(data[i] & 0xffff)] + letterSpacing);
					}
				}
			}
		}

		if(temp_w > width) {
			width = temp_w;
		}
		width -= letterSpacing;

		return width;
	}

	public static void selectSpriteFrame(int spriteFrame) {
		font.selectFrame(spriteFrame);
	}

	private static boolean isUpperCase(char theChar) {
		// Check for upper case characters
		if((theChar >= 'A') && (theChar <= 'Z')) {
			return(true);
		}

		// Default.
		return(false);
	}

	/**
	 * Linear search of the reference string ids; -1 when the id is not a reference string.
	 */
	private static int findCachedIndex(int id){
		for(int i = 0; i < refStringCount; i++){
			if(refStringIds[i] == id){
				return i;
			}
		}
		return -1;
	}

	/**
	 * Replacing a part drops every expansion that refers to it so getShape rebuilds them.
	 */
	private static void setPartString(int id, String str){
		stringParts[id] = encodeText(str);
		invalidateStrings(id);
	}

	private static void setPartShape(int id, int src_id){
		stringParts[id] = getShape(src_id);
		invalidateStrings(id);
	}

	/**
	 * Clears the expansion of each reference string that contains 0xffff followed by the part id;
	 * its line-break table is evicted later, when getShape expands it again.
	 */
	private static void invalidateStrings(int id){
		// walk through cached strings..
		for(int i = 0; i<refStringCount; i++){
			if(refStrings[i] != null){
				for(int d = 0; d < refStrings[i].length-1; d++){
					// if value of data = 0xffff && next value == id..
					if((refStrings[i][d] & 0xffff) == 0xffff && refStrings[i][d+1] == id){
						expandedStrings[i] = null;
						break;
					}
				}
			}
		}
	}

	/**
	 * Two passes: the first sizes the output and loads any missing part through loadText, the
	 * second copies. For [5, 0xffff, 2, 6] with part 2 of length 3 the size is 4 - 2 + 3 = 5.
	 */
	private static short[] expandStringRefs(int sid){
		short[] data = refStrings[sid];
		int outsize = data.length;

		for(int i = 0; i < data.length; i++){
			if((data[i] & 0xffff) == 0xffff){
				outsize -= 2; // FFFF, ID = 2 shorts.
				i++; // skip ID.
				short ref = data[i];
				if(stringParts[ref] == null){
					stringParts[ref] = loadText(ref);
				}
				outsize += stringParts[ref].length; // length of string identified by ID.
			}
		}

		int outindex = 0;
		short[] out = new short[outsize];

		for(int i = 0; i < data.length; i++){
			if((data[i] & 0xffff) == 0xffff){
				i++;
				for(int d = 0; d < stringParts[data[i]].length; d++){
					out[outindex++] = stringParts[data[i]][d];
				}
			}else{
				out[outindex++] = data[i];
			}
		}

		return out;
	}

	/**
	 * A big-endian length then that many big-endian shorts; on an exception it returns the array
	 * as far as it was filled, or null if it was never allocated.
	 */
	private static short[] readShortArray(DataInputStream in){
		short data[] = null;
		try{
			data = new short[(short)in.readShort()];
			for(int i = 0; i<data.length; i++){
				data[i] = (short)(((in.readByte()&0xff) << 8) + (short)(in.readByte()&0xff));
			}
		}catch(Exception ex){}
		return data;
	}

	/**
	 * Null when the read fails.
	 */
	private static String readUtfString(DataInputStream in){
		String data = null;
		try{
			data = in.readUTF();
		}catch(Exception ex){}
		return data;
	}

	/**
	 * Reuses the cached table only when both the width and the letterSpacing it was built with
	 * match; otherwise it recomputes into the slot findSlot chose and stamps the id into element
	 * 0.
	 */
	private static short[] getCachedShape(int id, int maxWidth){
		int index = findSlot(id, true);
		if(lineBreakCache[index] != null && lineBreakCache[index][1] == maxWidth && lineBreakCache[index][2] == letterSpacing){
			return lineBreakCache[index];
		}
		lineBreakCache[index] = computeLineBreaks(getShape(id), maxWidth);
		lineBreakCache[index][0] = (short)id;
		return lineBreakCache[index];
	}

	/*
	 * Result layout: [0] string id (-1 until set), [1] max width, [2] letter spacing,
	 * then one (end index, line width) pair per line.
	 */
	private static short[] computeLineBreaks(short[] data, int maxWidth){
		// With maxWidth 10, spacing 0, five glyphs of width 4 and glyph 0 at index 2, index 2
		// raises the width to 12, so the result is [-1, 10, 0, 2, 8, 4, 8]: one line through index
		// 2 measuring 8, then one through index 4 measuring 8.
		int width = 0, temp_w = 0, start = 0, end = 0, newsize = (data.length<<1) + 3;
		int out[] = new int[newsize];
		int outindex = 3;

		out[0] = -1;
		out[1] = maxWidth;
		out[2] = letterSpacing;

		for(int i = 0; i < data.length; i++){
			if((data[i] & 0xffff) == 0xfffe){ // Check for and handle newline strings.
				// Place another line in the array, continue.
				out[outindex++] = i;
				out[outindex++] = width;
				start = i+1;
				width = 0;
				end = i;
				temp_w = 0;
				continue;
			}

			// glyphs 0, 2 and the terminator glyph are break opportunities
			if(data[i] == 0    ||
					data[i] == 2    ||
					data[i] == glyphChars.length-1){
				// Remembers the latest break opportunity and the width before it, so an
				// overflowing line ends there.
				end = i;
				temp_w = width;
			}

			width += (data[i]&0xffff) == 0xfffe ? (int)breakAdvance : (glyphWidths[(data[i]&0xffff)] + letterSpacing);

			// The running width carries one trailing letterSpacing, hence the allowance.
			if(width > maxWidth+letterSpacing){ // exceeded width? Needs to be broken down into new line.
				// no usable break opportunity: break right before the current glyph
				if(end ==0 || (outindex > 3 && end == out[outindex-2])){
					end = i-1;
					temp_w = measureShapeRange(data, start, i-1);
				}
				out[outindex++] = end;
				out[outindex++] = temp_w;
				// The next line starts after the break, and its width is measured again from there
				// through the current glyph.
				start = end+1;
				width = measureShapeRange(data, start, i);
			}
		}
		// Adds the last line unless the text ended exactly at a break.
		if(data.length > 0 && start != data.length){
			out[outindex++] = data.length-1;
			out[outindex++] = width;
		}

		// convert to shorts.
		short[] shorts = new short[outindex];
		for(int i = 0; i<outindex; i++){
			// Ends and widths are truncated to short, so they must fit in 16 bits.
			shorts[i] = (short)out[i];
		}

		return shorts;
	}

	/**
	 * Returns the slot holding sid; otherwise, with flag set, the first empty slot or, if none,
	 * the round-robin victim after clearing it; without flag it returns -1, which evictSlot
	 * ignores.
	 */
	private static int findSlot(int sid, boolean flag){
		int emptySlot = -1;
		for(int i = 0; i < 5; i++){
			if(lineBreakCache[i] == null){
				if(flag && emptySlot < 0){
					emptySlot = i;
				}
			}else if(lineBreakCache[i][0] == sid){
				return i;
			}
		}
		if(emptySlot >= 0){
			return emptySlot;
		}else if(flag){
			int index = nextEvictSlot;
			evictSlot(nextEvictSlot);  // replace the next slot in order.
			return index;
		}else{
			return -1;
		}
	}

	/**
	 * Clears an occupied slot in range; nextEvictSlot moves on, cycling 0 to 4, only when it is
	 * the slot cleared.
	 */
	private static void evictSlot(int index){
		if(index >= 0 && index < 5 && lineBreakCache[index] != null){
			if(nextEvictSlot == index){
				nextEvictSlot = (byte)((nextEvictSlot+1) % 5);
			}
			lineBreakCache[index] = null;
		}
	}

	/**
	 * Switches to another pack number: the reference list is emptied before the reloads so
	 * loadPack rebuilds it, each slot that held a pack is reloaded, and line-break tables,
	 * expansions and all 40 parts are cleared.
	 */
	private static void initPackCache(int area){
		currentPack = (byte)area;
		refStringCount = 0;
		for(int i = 0; i < 37; i++){
			refStringIds[i] = -1;
		}
		for(int i = 0; i < 7; i++){
			if(packSlots[i] != -1){
				loadPack(i);
			}
		}
		for(int i = 0; i < 5; i++){
			lineBreakCache[i] = null;
		}
		if(expandedStrings != null){
			for(int i = 0; i < 37; i++){
				expandedStrings[i] = null;
			}
		}
		if(stringParts != null){
			for(int i = 0; i < 40; i++){
				stringParts[i] = null;
			}
		}
	}

	private static boolean packExists(int zone, int i){

		try{
			// Opens only the pack's first file; any failure reports false.
			DataInputStream din = openResource("PACK"+zone+"_"+0);

			din.close();
			return true;
		}catch(Exception ex){
			return false;
		}
	}

	/**
	 * Reads file PACK<pack>_<slot>: a start id, a count, then count short arrays stored as strings
	 * from the start id on. Arrays containing 0xffff move to refStrings, replacing an entry with
	 * the same id, and are removed from packStrings so getShape expands them.
	 */
	private static void loadPack(int index){

		if(packSlots[index] == currentPack){ // pack is already loaded.
			return;
		}
		try{
			DataInputStream din = openResource("PACK"+currentPack+"_"+index);

			short sid = 0, count = 0;
			try{
				sid = (short)din.readShort();
				count = (short)din.readShort();
			}catch(Exception e){}

			packSlots[index+7] = sid;
			packSlots[index+14] = count;

			boolean containsStringRef;
			for(int i = 0; i<count; i++){

				int cursid = sid+i;

				packStrings[cursid] = readShortArray(din);
				containsStringRef = false;

				for(int d = 0; d < packStrings[cursid].length; d++){
					if((packStrings[cursid][d] & 0xffff) == 0xffff){
						containsStringRef = true;
						break;
					}
				}
				// strings with references are kept apart and expanded on demand
				if(containsStringRef){
					int psid = -1;
					for(int m = 0; m<refStringCount; m++){
						if(refStringIds[m] == cursid){
							psid = m;
						}
					}
					if(psid == -1){
						refStrings[refStringCount] = packStrings[cursid];
						refStringIds[refStringCount++] = (short)cursid;
					}else{
						refStrings[psid] = packStrings[cursid];
						refStringIds[psid] = (short)cursid;
					}
					packStrings[cursid] = null;
				}
			}
			din.close();

			System.gc();

			// The slot is marked only after the whole file was read; an exception leaves the
			// previous mark.
			packSlots[index] = (short)currentPack;
			if(packsLoaded != true){
				packsLoaded = true;
			}

		}catch(Exception e){}
	}

	/**
	 * For each loaded slot, drops its strings, their expansions and line-break tables, then marks
	 * the slot empty.
	 */
	private static void unloadPacks(){
		for(int i = 0; i<7; i++){
			if(packSlots[i] != -1){
				int sidindex = 7+i;
				int sid = packSlots[sidindex];
				short count = packSlots[14+i];
				for(int d = 0; d < count; d++){
					packStrings[sid] = null;
					int index;
					if((index = findCachedIndex(sid)) > 0){
						expandedStrings[index] = null;
					}
					evictSlot(findSlot(sid, false));
					sid++;
				}
				packSlots[i] = -1;
			}
		}
	}

	public static void drawShape(Graphics agraphics, short[] data, int x, int y, int anchor){
		drawShapeAligned(agraphics, data, 0, data.length-1, x, y, anchor);
	}

	private static void drawShapeById(Graphics agraphics, int id, int x, int y, int anchor){
		short[] data = getShape(id);
		drawShapeAligned(agraphics, data, 0, data.length-1, x, y, anchor);
	}

	/**
	 * Applies horizontal alignment here from the width of range 0..end, then clears those bits and
	 * adds 0x10, a bit drawStringShape does not test.
	 */
	private static void drawShapeAligned(Graphics agraphics, short[] data, int off, int end, int x, int y, int anchor){
		int drawx = x;
		int refAnchor = anchor;
		if((anchor & 0x01) != 0){
			drawx -= measureShapeRange(data, 0, end) >> 1;
			refAnchor &= ~0x01;
		}else if((anchor & 0x08) != 0){
			drawx -= measureShapeRange(data, 0, end);
			refAnchor &= ~0x08;
		}
		drawStringShape(agraphics, data, drawx, y, 0, end, refAnchor | 0x10);
	}

	private static boolean drawWrappedShape(Graphics agraphics, int id, int x, int y, int maxWidth, int maxHeight, int startLine, int anchor){
		return drawLines(agraphics, getShape(id), getCachedShape(id, maxWidth), x, y, maxWidth, maxHeight, startLine, anchor);
	}

	/**
	 * Computes breaks again on every call and always centres in both directions.
	 */
	private static boolean drawWrappedText(Graphics agraphics, short[] data, int x, int y, int maxWidth, int maxHeight){
		return drawLines(agraphics, data, computeLineBreaks(data, maxWidth), x, y, maxWidth, maxHeight, 0, 0x03);
	}

	/** Returns false if not all lines fit into the given height. */
	private static boolean drawLines(Graphics agraphics, short[] data, short[] lines, int x, int y, int maxWidth, int maxHeight, int startLine, int anchor){
		// Each line is one pair after the three header values.
		int numLines = (lines.length - 3)/2;

		if(startLine >= numLines){
			return true;
		}

		int linePixels = lineHeight;
		int start = 0;

		// Vertical centring; if the lines overflow the box only half of maxHeight modulo the line
		// height is added. Three lines of 12 in a height of 50 move down by 7.
		if((anchor & 0x02) != 0){
			int offsetHeight;
			if((offsetHeight = ((maxHeight - numLines*linePixels)/2)) > 0){
				y += offsetHeight;
			}else{
				y += (maxHeight%linePixels)/2;
			}
		}

		// Bottom alignment moves down by the free space; otherwise startLine is set from numLines
		// and the remainder, clamped at 0.
		if((anchor & 0x20) != 0){
			int offsetHeight;
			if((offsetHeight = maxHeight - numLines * linePixels) > 0){
				y += offsetHeight;
			}else if(((startLine = numLines - (maxHeight)%linePixels)) < 0){
				startLine = 0;
			}
		}

		boolean center = false;
		boolean right = false;

		if((anchor & 0x01) != 0){
			center = true;
			x += maxWidth>>1;

		}else if((anchor & 0x08) != 0){
			right= true;
			x += maxWidth;
		}

		// Last y at which a whole line still fits in the box.
		int end = maxHeight + (y - linePixels);
		if(startLine != 0){
			// A later first line begins one past the previous line's end index.
			start = lines[3+ ((startLine-1)<<1)] + 1;
		}

		int offset;
		for(int i = startLine; i < numLines; i++){

			int index = 3 + (i<<1);

			offset = 0;
			if(center){
				offset = lines[index+1] / 2;
			}

			if(right){
				offset = lines[index+1];
			}

			// Each line's left edge comes from its stored width, and 0x14 holds none of the
			// alignment bits drawStringShape tests.
			drawStringShape(agraphics, data, x-offset, y, start, lines[index], 0x14);

			y += linePixels;

			// Returns false only when lines remain undrawn.
			if(y > end && i<numLines-1){
				return false;
			}

			start = lines[index] + 1;
		}
		return true;

	}

	/**
	 * Returns string 80 directly when it has no references; otherwise it expands it with part 3
	 * swapped for the shape of offset, restores part 3, and leaves the result uncached.
	 */
	private static short[] getTitleShape(int id, int packnum, int offset){
		if(packStrings[80] != null){
			return packStrings[80];
		}
		int sid = findCachedIndex(80);

		// expand string 80 with part 3 temporarily replaced
		short[] temp = stringParts[3];
		stringParts[3] = getShape(offset);

		short[] data = expandStringRefs(sid);
		stringParts[3] = temp;

		return data;
	}

	/**
	 * Plain strings come from packStrings; reference strings are expanded once into
	 * expandedStrings, and a fresh expansion evicts that string's line-break table so it is
	 * rebuilt from the new glyphs.
	 */
	private static short[] getShape(int id){ // sid
		if(packStrings[id] == null){
			int sid = findCachedIndex(id);
			if(expandedStrings[sid] == null){
				expandedStrings[sid] = expandStringRefs(sid);
				evictSlot(findSlot(refStringIds[sid], false));
			}
			return expandedStrings[sid];
		}else{
			return packStrings[id];
		}
	}

	/**
	 * Maps each char to its glyph index by a linear search of glyphChars and '\n' to 0xfffe; a
	 * char missing from the table makes the whole result null.
	 */
	public static short[] encodeText(String str){
		int n = str.length();
		char[]  s = str.toCharArray();
		short[] cl = new short[n];


		for(int i = 0; i < n; ++i){
			char c = s[i];


			if(c != '\n'){
				int l = 0;
				for(l = 0; l < glyphChars.length; ++l){
					if(c == glyphChars[l]){
						cl[i] = (short)l;
						break;
					}
				}

				if(l == glyphChars.length){ // char was not found in glyph table.

					return null;
				}
			}else{
				cl[i] = (short)0xfffe;
			}
		}
		return cl;
	}

	/**
	 * Number of lines the string wraps into at this width.
	 */
	private static int countLines(int id, int maxWidth){
		return (getCachedShape(id, maxWidth).length-3)/2;
	}

	/**
	 * Turns glyph indices back into chars, with 0xfffe becoming '\n'.
	 */
	private static String decodeShape(int id){
		short[] data;
		if((data = getShape(id)) == null){
			return "";
		}
		int len = data.length;
		StringBuffer sb = new StringBuffer();
		for(int i = 0; i < len; i++){
			int char_id;
			if((char_id = data[i] & 0xffff) == 0xfffe) {
				sb.append('\n');
			}else{
				sb.append(glyphChars[char_id]);
			}
		}
		return sb.toString();
	}

	public static int measureText(String s){
		return measureShape(encodeText(s));
	}

	/**
	 * Opens the named record store, creating it when it is not listed or the open fails; if every
	 * open fails the result is null. A store whose next record id is 1 has never held a record, so
	 * four empty records are added, taking ids 1 to 4.
	 */
	private static RecordStore openSaveStore(String storeName){
		RecordStore recordstore = null;
		String[] recordStoreNames = null;
		int i = 0;

		try {
			recordStoreNames = RecordStore.listRecordStores();
		}catch (Exception exception) {
		}

		if(recordStoreNames != null) {
			try {
				while (i < recordStoreNames.length) {
					if (recordStoreNames[i].compareTo(storeName) == 0){
						recordstore = RecordStore.openRecordStore(storeName, false);
						break;
					}
					++i;
				}

				if (i == recordStoreNames.length) {
					recordstore = RecordStore.openRecordStore(storeName, true);
				}
			}catch (Exception exception) {
			}
		}

		if (recordstore == null) {
			try {
				recordstore = RecordStore.openRecordStore(storeName, true);

			}catch (Exception exception3) {
			}
		}
		try {
			// a new store gets four empty records
			if (recordstore.getNextRecordID() == 1) {
				i = 0;
				try{
					while(i<4){
						recordstore.addRecord(new byte[0], 0, 0);
						++i;
					}
				}catch (Exception exception1) {
				}
			}
		}catch (Exception exception2 ) {
		}
		return recordstore;
	}
}
