/*
 * Shows a fixed-width, single-line text box in which the player builds a string one slot at a
 * time, cycling the character at the cursor through one of three character tables with up and down
 * and moving the cursor with left and right. layout fixes how many slots fit on screen, and reset
 * and handleKey keep a scroll window over those slots. paint draws the box, the text and four
 * arrows. setArrows must be
 * called before paint, because paint updates and draws all four arrows unconditionally.
 */
import javax.microedition.lcdui.Graphics;

final class TextInputField {
    private int  inputMode = 0;
    private int  maxLength = 0;

    /**
     * visibleCount is how many slots fit on screen; scrollOffset is the index of the first slot
     * shown.
     */
    private int  visibleCount = 0,
                 scrollOffset = 0;

    /**
     * lastVisible is the exclusive end of the shown slots and stays equal to scrollOffset +
     * visibleCount.
     */
    private int  lastVisible = 0,
                 charWidth = 0,
                 boxWidth = 0;

    /**
     * charIndex is the table position of the character at the cursor, or -1 while the cursor slot
     * is still empty.
     */
    int          cursor = 0,
                 charIndex = -1;

    private char[] alphabet = null;
    String text = "";

    private int  fontStyle = -1,
                 anchorMode = -1;

    private Sprite upArrow = null,
                        downArrow = null,
                        leftArrow = null,
                        rightArrow = null;

    private static char[] ALPHABET_BASIC = {'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K',
	    'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', '0', '1', '2',
	    '3', '4', '5', '6', '7', '8', '9', '_', '.'};

    private static char[] ALPHABET_EXTENDED = {'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K',
	    'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', '0', '1', '2',
	    '3', '4', '5', '6', '7', '8', '9', '.', '_', '-', '@', '#', '$', '%', '!', '*'};

    private static char[] ALPHABET_IDENTIFIER = {'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K',
	    'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', '0', '1', '2',
	    '3', '4', '5', '6', '7', '8', '9', '_', '.', '@'};

    /**
     * TextInputField()
     *
     * Creates the text input box.
     *
     * @param  int maxLength   Maximum length of the string.
     * @param  int mode        Character set: 1 basic, 2 extended, 3 identifier.
     */
    public TextInputField(int maxLength, int mode) {
	// Setup text formatting
	fontStyle = 0;
	anchorMode = 0;

	// Initialize the text
	this.maxLength = maxLength;
	// Each slot is twice the width of "W", so one glyph sits centred with space around it.
	charWidth = GameWorld.measureText("W") << 1;

	inputMode = mode;

	if (mode == 1)
	    alphabet = ALPHABET_BASIC;
	else
	if (mode == 2)
	    alphabet = ALPHABET_EXTENDED;
	else
	if (mode == 3)
	    alphabet = ALPHABET_IDENTIFIER;

	// A mode other than 1 to 3 leaves alphabet null, so only those modes can be edited.
	layout();
    }

    // Determines how many characters can be displayed on screen.
    private void layout() {
	int padding = 4;
	boxWidth = maxLength * charWidth;

	visibleCount = maxLength;
	lastVisible = maxLength;

	// Example: screen width 128, padding 4 and charWidth 10 give a limit of 112; maxLength 16 needs
	// 160, so visibleCount becomes 11 and boxWidth becomes 110.
	if (boxWidth > 128 - (padding << 2)) {
	    // only need to displayed limited number of characters
	    visibleCount = (128 - (padding << 2)) / charWidth;

	    // recalculate the box width
	    boxWidth = visibleCount * charWidth;
	    lastVisible = visibleCount;
	}
    }

    /**
     * reset()
     *
     * Recalculate the layout and scroll so the cursor is visible.
     */
    public final void reset() {
	layout();
	scrollOffset = 0;
	// Slides the window until the cursor sits in the last visible slot. Example: visibleCount 11
	// and cursor 13 stop at scrollOffset 3, lastVisible 14.
	while ((cursor - scrollOffset) > (visibleCount - 1)) {
	    scrollOffset++;
	    lastVisible++;
	}
    }

    /**
     * paint()
     *
     * Render the text input box, the cursor and the arrows.
     *
     * @param  Graphics g
     * @param  int y    Baseline of the text.
     */
    public final void paint(Graphics g, int y) {
	GameWorld.selectFontStyle(fontStyle);

	int edgePadding = charWidth >> 2;
	int arrowSize = GameWorld.fontHeight >> 1;

	// Centres the box. Example: (128 - 110) / 2 = 9, so slot 2 is centred at 9 + 5 + 20 = 34.
	int x = (128 - (boxWidth)) >> 1;
	// Because up and down always write the chosen character into text, this usually draws a blank
	// at an empty cursor slot.
	String c = (charIndex == -1) ? " " : alphabet[charIndex] + "";

	g.setColor(0xffff00);
	g.drawRect(x, y - GameWorld.fontHeight, boxWidth, GameWorld.fontHeight + arrowSize);

	int arrowTopY = 0;
	// Slots that already hold text show their character. The cursor slot shows c, and any other
	// empty slot shows a space.
	for (int ndx = scrollOffset; ndx < lastVisible; ndx++) {
	    if (ndx < text.length()) {
		// Draw the characters
		switch (inputMode) {
		case 1:

		    GameWorld.drawShape(g, GameWorld.encodeText(text.charAt(ndx) + ""),
			    x + (charWidth >> 1) + (ndx - scrollOffset) * charWidth,
			    y, Graphics.HCENTER | Graphics.BASELINE);
		    break;

		case 2:

		    GameWorld.drawShape(g, GameWorld.encodeText(text.charAt(ndx) + ""),
			    x + (charWidth >> 1) + (ndx - scrollOffset) * charWidth,
			    y, Graphics.HCENTER | Graphics.BASELINE);
		    break;

		case 3:

		    GameWorld.drawShape(g, GameWorld.encodeText(text.charAt(ndx) + ""),
			    x + (charWidth >> 1) + (ndx - scrollOffset) * charWidth,
			    y, Graphics.HCENTER | Graphics.BASELINE);
		    break;

		default:

		    // currently do not support any other type of input text fields
		    break;
		}
	    } else
	    if (ndx == cursor) {
		// Draw the cursor
		GameWorld.drawShape(g, GameWorld.encodeText(c), x + (charWidth >> 1) +
			(ndx - scrollOffset) * charWidth, y,
			Graphics.HCENTER | Graphics.BASELINE);
	    } else
		GameWorld.drawShape(g, GameWorld.encodeText(" "), x + (charWidth >> 1) +
			(ndx - scrollOffset) * charWidth, y,
			Graphics.HCENTER | Graphics.BASELINE);
	}

	// The up arrow sits above the box and the down arrow below the baseline; the side arrows are
	// centred between them.
	arrowTopY = y - GameWorld.fontHeight - arrowSize;
	int arrowBottomY = y + (arrowSize << 1);
	upArrow.update(); downArrow.update(); leftArrow.update(); rightArrow.update();

	// Arrow up front of cursor
	GameWorld.sprites[56].drawFrame(g, upArrow.frame, upArrow.frameIndex,
		x + (charWidth >> 1) + (cursor - scrollOffset) * charWidth,
		arrowTopY, 0);

	// Arrow down front of cursor
	GameWorld.sprites[56].drawFrame(g, downArrow.frame, downArrow.frameIndex,
		x + (charWidth >> 1) + (cursor - scrollOffset) * charWidth,
		arrowBottomY, 0);

	// Arrows at the edge of the text box
	if (cursor != 0) {
	    // cursor can move left, draw the left arrow
	    GameWorld.sprites[56].drawFrame(g, leftArrow.frame, leftArrow.frameIndex,
		    x - edgePadding, arrowTopY + ((arrowBottomY - arrowTopY) >> 1),
		    0);
	}

	// The right arrow is hidden on the last slot, matching the limit in handleKey.
	if (cursor < maxLength - 1) {
	    // cursor can move right, draw the right arrow
	    GameWorld.sprites[56].drawFrame(g, rightArrow.frame, rightArrow.frameIndex,
		    x + edgePadding + (visibleCount * charWidth), arrowTopY +
		    ((arrowBottomY - arrowTopY) >> 1), 0);
	}
    }

    /**
     * handleKey()
     *
     * Performs actions based on key presses.
     */
    public final void handleKey() {
	// Moving left drops the character at the old cursor and resumes editing the previous one.
	// Example: with "ABC" and cursor 2, the result is cursor 1, text "AB" and charIndex 1.
	if (GameWorld.wasPressed(32784L)) {
	    if (cursor == 0)
		return;

	    cursor--;

	    if (text.length() != 0) {
		// Position cursor at previous character
		charIndex = indexOfChar(text.charAt(cursor));

		// Remove characters after the cursor
		text = text.substring(0, cursor + 1);
	    }

	    // scroll left when the cursor leaves the display area
	    if (cursor < scrollOffset) {
		scrollOffset -= 1;
		lastVisible -= 1;
	    }
	    return;
	}

	if (GameWorld.wasPressed(65600L)) {
	    // The cursor may only advance after a character has been chosen, so the string never
	    // contains gaps. The new slot starts empty.
	    if (charIndex == -1 || cursor == (maxLength - 1))
		return;

	    charIndex = -1;
	    cursor++;
	    if ((cursor - scrollOffset) > (visibleCount - 1)) {
		scrollOffset += 1;
		lastVisible += 1;
	    }
	    return;
	}

	// Starting from an empty slot (-1), stepping back goes through -2 and wraps to the table's
	// last character. Stepping forward from an empty slot gives index 0.
	if (GameWorld.wasPressed(131076L)) {
	    // Shift character
	    charIndex--;

	    // Wrap index
	    if (charIndex < 0)
		charIndex = alphabet.length - 1;

	    // text always has cursor or cursor + 1 characters, so this replaces or appends the
	    // character at the cursor.
	    text = text.substring(0, cursor);
	    text = text.concat(alphabet[charIndex] + "");

	    return;
	}

	if (GameWorld.wasPressed(262400L)) {
	    // Shift character
	    charIndex++;

	    // Wrap index
	    if (charIndex == alphabet.length)
		charIndex = 0;

	    text = text.substring(0, cursor);
	    text = text.concat(alphabet[charIndex] + "");

	    return;
	}
    }

    /**
     * indexOfChar()
     *
     * Returns the table position of a character.
     *
     * @param  char c
     *
     * @return int    -1 if not in the table.
     */
    public final int indexOfChar(char c) {
	// Linear scan that returns the first match.
	for (int ndx = 0; ndx < alphabet.length; ndx++)
	    if (c == alphabet[ndx])
		return ndx;

	return -1;
    }

    // method used to setup the appropriate arrows for this text input field
    public final void setArrows(Sprite up, Sprite down, Sprite left, Sprite right) {
	// The arrows are shared objects; paint calls update on them every frame to advance their
	// animation.
	upArrow = up;
	downArrow = down;
	leftArrow = left;
	rightArrow = right;
    }

    // method returns the text contained in this input text field
    public final String getText() {
	return text;
    }
}
