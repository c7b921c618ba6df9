/*
 * A game canvas whose handleCommand method turns a one-byte command code into screen pushes and
 * pops, level entry, text-entry sessions and menu-flag updates. All state lives in static fields
 * shared by every call. Text commands open an editor by creating an Animation seeded from one of
 * the stored strings. A later command reads the editor's text back, checks a minimum length, and
 * either stores the text or sets part 31's shape and pushes screen 30. Bit 10 (0x400) of the int
 * cells in rows 12, 13, 21 and 22 of actionTable acts as a per-column flag: isFlagSet reads row
 * 22, and the two reset helpers clear it, set it again and then recompute the row layout.
 */
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.PlayerListener;

/**
 * Every method shown is static and works only through the static fields below, so all instances of
 * this canvas share a single game state.
 */
public final class GameWorld extends Canvas implements Runnable, PlayerListener {

    private static int[] menuOffsets = {0, 3};
    private static String fallbackText;
    private static int[] cellCounts;
    private static int animCount;
    private static int currentFileIndex;
    private static boolean useDefaultText;
    private static String glyphTableName;
    private static String defaultText;
    public static int fontHeight;
    private static byte[] animDataB;
    private static Engine engine;
    private static int animFrame;
    private static short[][] animData;
    private static int[] actorSlots;
    private static boolean gameOver;
    private static boolean isPaused = false;
    private static long elapsedTime;
    private static boolean isSoundOn;
    private static boolean audioPaused;
    private static boolean introFlag;
    private static InputStream[] resourceStreams;
    private static int[] actorIndices;
    private static int[] dataFileOffsets;
    private static boolean isInitialized;
    private static boolean debugMode;
    private static String messageB;
    private static String messageD;
    private static String accountKey;
    private static String messageF;
    private static String inputText;
    private static String pendingAccountKey;
    private static String messageG;
    private static String storedMessageD;
    private static String storedAccountKey;
    private static String spareText;
    private static boolean hasBonus;
    private static int menuIndex;
    private static int menuIndex2;
    /**
     * Holds the list handed to startLoader(0); it is always built as {0, X} or {0, 100, X}, and
     * menuIndex2 is reset to 0 each time it is rebuilt.
     */
    private static int[] menuItems;
    private static boolean bossAlive;
    private static long frameTime2;
    public static int gameState;
    static Stage[] sprites;
    private static Sprite creditsScreen;
    private static Sprite enemySprite;
    public static Sprite backSprite;
    public static Sprite editSprite;
    private static Sprite bossSprite;
    public static int currentLevel;
    private static boolean toggleFlag;
    public static int panelLeft;
    public static int baseY;
    private static String altText;
    private static int accountStatus;
    /**
     * In case 33 entries 0 to 16 hold pixel heights, one per pair of text parts; each is the
     * summed line counts of both parts times fontHeight, plus 4.
     */
    private static int[] progressFlags;
    private static int scrollOffset;
    /**
     * Set in case 33 to the lowest entry index from which the trailing entries fit the free
     * height, or 0 when all of them fit.
     */
    private static int scrollLimit;
    public static boolean downPressed;
    public static int bombs;
    private static int actionCount2;
    public static int armor;
    public static int bonusValue;
    private static int bonusCount;
    private static boolean musicQueued;
    private static int[] actorKinds;
    private static int[] itemTypes;
    private static int dialogSpeed;
    private static int activeSlot;
    /**
     * Index into actorKinds and itemTypes; several commands also read actorIndex - 1 or actorIndex
     * - 2, so it must be at least 1 or 2 when those commands run.
     */
    private static int actorIndex;
    private static boolean optionSelected;
    private static int animFrame4;
    private static int listOffset;
    private static int animStep;
    private static boolean isSpecialMode;
    private static boolean isSubmitting;
    private static String displayText;
    /**
     * Int cells per row and column: bit 10 (0x400) is toggled as a flag, and resetMenuFlags and
     * resetMenuFlagsWithName overwrite the whole last cell of row 22 with 155 or 170.
     */
    private static int[][] actionTable;
    /**
     * Byte command codes indexed by actor kind and then by slot; case 14 dispatches through this
     * table.
     */
    private static byte[][] actionFlags;
    private static Animation animation;
    private static int currentItem;
    private static Vector itemList;
    static int difficulty;
    private static int lastState;
    static int viewX;
    static int viewY;
    private static long bossTimer;
    /**
     * Groups of values whose first element is compared against difficulty and used as a level to
     * enter; findGroupIndex picks the group.
     */
    private static int[][] levelGroups;
    static boolean bossActive;
    static boolean bossVisible;
    private static boolean levelAhead;
    static int alphaLevel;

    /**
     * Most cases return directly; only cases 61 and 65 break out of the switch and reach the
     * closing handleKey(1). Several cases re-enter this method with another code, so the stack
     * depth grows with each chained command.
     */
    private static void handleCommand(byte cmd) {
        switch (cmd) {
            // Code 0 is an explicit no-op.
            case 0:
                return;
            case 1:
                pushScreen(1);
                return;
            case 2:
                resetViewport();
                pushScreen(2);
                return;
            case 3:
                pushScreen(7);
                return;
            case 4:
                // The counter is saved by saveSettings before the music is queued, so the count
                // persists even if playback fails later.
                bonusCount++;
                saveSettings();
                musicQueued = true;
                queueTrack(0x8000);
                // glyphTableName is replaced by defaultText only when useDefaultText is set;
                // otherwise it is left as it was.
                if (useDefaultText) {
                    glyphTableName = defaultText;
                }
                return;
            case 5:
                pushScreen(8);
                return;
            case 6:
                quitGame();
                return;
            case 7:
                levelAhead = true;
                // bossActive is true only when activeSlot is exactly 2, and levelAhead is set on
                // both paths below.
                bossActive = activeSlot == 2;
                if (bossVisible) {
                    // itemTypes values are treated as 1-based group numbers, so an item type of 3
                    // enters the first level of levelGroups[2]; this needs actorIndex >= 1 and an
                    // item type >= 1.
                    enterLevel(levelGroups[itemTypes[actorIndex - 1] - 1][0]);
                    clearState();
                    return;
                }
                // The non-boss path resets all four view coordinates to 0 before it builds the
                // sprite from sprites[0], and it moves to state 10 with frame time 70.
                baseY = panelLeft = viewY = viewX = 0;
                creditsScreen = new Sprite(0, sprites[0], 85, 0, 0);
                frameTime2 = 70L;
                gameState = 10;
                handleKey(2);
                queueSound(0x8017, -1);
                downPressed = true;
                return;
            case 8:
                // levelAhead is set only when difficulty is itself the first entry of its group;
                // bossVisible is cleared on both paths.
                if (difficulty == levelGroups[findGroupIndex(difficulty)][0]) {
                    levelAhead = true;
                }
                bossVisible = false;
                clearState();
                return;
            case 9:
                pushScreen(5);
                handleAction();
                return;
            case 10:
                pushScreen(3);
                return;
            case 11:
                if (currentLevel == 11) {
                    // bossTimer is zeroed only on level 11; every level still moves to state 7
                    // with alphaLevel at full 255.
                    bossTimer = 0L;
                }
                handleKey(1);
                gameState = 7;
                alphaLevel = 255;
                return;
            case 12:
                retryOrNext();
                return;
            case 14:
                // This is indirect dispatch: the code is read from the table for the current
                // actor's kind and activeSlot. That entry must not itself be 14, because nothing
                // changes between the two calls.
                handleCommand(actionFlags[actorKinds[actorIndex]][activeSlot]);
                return;
            case 15:
                pushScreen(6);
                return;
            case 16:
                // Actor kind 10 resets the current level; every other kind enters stage 0.
                if (actorKinds[actorIndex] == 10) {
                    resetCurrentLevel();
                } else {
                    enterStage(0);
                }
                return;
            case 17:
                pushScreen(10);
                return;
            case 18:
                popScreen();
                return;
            case 19:
                levelAhead = true;
                bossVisible = true;
                pushScreen(11);
                return;
            case 20:
                pushScreen(12);
                return;
            case 21:
                pushScreen(11);
                return;
            case 22: {
                bossVisible = false;
                // When lastState is not 23, lies in group 0 and difficulty is 1, this behaves
                // exactly like command 21, and no flags are touched.
                if (lastState != 23 && findGroupIndex(lastState) == 0 && difficulty == 1) {
                    handleCommand((byte) 21);
                    return;
                }
                // Bit 10 is cleared in columns 1 through length-3 of rows 12 and 13; column 0 and
                // the last two columns keep their flags.
                for (int col = 1; col < actionTable[12].length - 2; col++) {
                    actionTable[12][col] &= 0xFFFFFBFF;
                }
                for (int col = 1; col < actionTable[13].length - 2; col++) {
                    actionTable[13][col] &= 0xFFFFFBFF;
                }
                if (difficulty == 1) {
                    // At difficulty 1, column 2 of row 13 is flagged again after the clearing
                    // above.
                    actionTable[13][2] |= 0x00000400;
                }
                // lastState 23 always takes the else branch, where any value above 22 forces group
                // index 7.
                if (lastState != 23 && findGroupIndex(lastState) == 0) {
                    actionTable[13][3] |= 0x00000400;
                } else {
                    int groupIndex = findGroupIndex(lastState);
                    if (lastState > 22) {
                        groupIndex = 7;
                    }
                    // The loop writes column col + 1, so it flags row 12 from column groupIndex up
                    // to 7. For example, groupIndex 4 gives cols 6, 5, 4, 3 and so columns 7, 6,
                    // 5, 4; group index 7 flags only column 7.
                    for (int col = 6; col > groupIndex - 1; col--) {
                        actionTable[12][col + 1] |= 0x00000400;
                    }
                }
                pushScreen(13);
                return;
            }
            case 23:
                bossVisible = false;
                popScreen();
                return;
            case 24:
                if (difficulty == 1) {
                    handleCommand((byte) 21);
                    return;
                }
                pushScreen(14);
                return;
            case 25:
                // Looks at the previous actor entry, so actorIndex must be at least 1 here.
                if (actorKinds[actorIndex - 1] == 14) {
                    // Under the same condition that sends case 22 to 21, this unwinds three
                    // screens at once.
                    if (lastState != 23 && findGroupIndex(lastState) == 0 && difficulty == 1) {
                        popScreen();
                        popScreen();
                        popScreen();
                        return;
                    }
                    // Restarts from the first actor: activeSlot is taken from itemTypes[0] before
                    // the flag rebuild in case 22 runs.
                    actorIndex = 0;
                    activeSlot = itemTypes[actorIndex];
                    handleCommand((byte) 22);
                    return;
                }
                popScreen();
                return;
            case 26:
                difficulty = 1;
                lastSlot();
                pushScreen(11);
                return;
            case 27:
                optionSelected = false;
                // optionSelected becomes true only for slot 1, and setPauseFlags receives it
                // together with false before the state returns to 1.
                if (activeSlot == 1) {
                    optionSelected = true;
                }
                lastSlot();
                popScreen();
                setPauseFlags(optionSelected, false);
                gameState = 1;
                return;
            case 28:
                pushScreen(16);
                return;
            case 29:
                lastSlot();
                popScreen();
                return;
            case 30:
                // Slots are 1-based here, so slot 1 selects stage 0; case 31 does the same.
                selectStage(activeSlot - 1);
                popScreen();
                return;
            case 31:
                selectStage(activeSlot - 1);
                popScreen();
                return;
            case 32:
                buildStageScript(true);
                pushScreen(18);
                return;
            case 33: {
                pushScreen(19);
                // Each countLines call below is preceded by animFrame = -1 and a setMode call:
                // mode 0 for the first part of each pair and mode 2 for the second. Keep this
                // pairing when adding entries.
                buildMenuText();
                animFrame4 = 0;
                animFrame = -1;
                engine.setMode(2);
                // This counts the text rows that fit. For example, with fontHeight 12 and a sprite
                // height of 10, (133 - 24 - 2 - 10) / 12 = 8, and the increment makes it 9.
                animStep = (133 - 2 * fontHeight - 2 - sprites[56].heightOf(5, 0)) / fontHeight;
                animStep++;
                animFrame = -1;
                engine.setMode(0);
                // Addition binds tighter than the shift, so the whole sum is doubled. Widths 10
                // and 8 give (10 + 5 + 8) << 1 = 46, which leaves maxWidth = 82.
                int anchorW = sprites[45].widthOf(0, 0) + 5 + sprites[56].widthOf(5, 2) << 1;
                int maxWidth = 128 - anchorW;
                // Entry n pairs part 5 + 2n with part 6 + 2n; entries 0 to 2 get their first
                // halves here and their second halves in the block just below.
                progressFlags[0] = countLines(5, maxWidth) * fontHeight;
                progressFlags[1] = countLines(7, maxWidth) * fontHeight;
                progressFlags[2] = countLines(9, maxWidth) * fontHeight;
                animFrame = -1;
                engine.setMode(2);
                progressFlags[0] += countLines(6, maxWidth) * fontHeight + 4;
                progressFlags[1] += countLines(8, maxWidth) * fontHeight + 4;
                progressFlags[2] += countLines(10, maxWidth) * fontHeight + 4;
                animFrame = -1;
                engine.setMode(0);
                progressFlags[3] = countLines(11, maxWidth) * fontHeight;
                animFrame = -1;
                engine.setMode(2);
                progressFlags[3] += countLines(12, maxWidth) * fontHeight + 4;
                animFrame = -1;
                engine.setMode(0);
                progressFlags[4] = countLines(13, maxWidth) * fontHeight;
                animFrame = -1;
                engine.setMode(2);
                progressFlags[4] += countLines(14, maxWidth) * fontHeight + 4;
                animFrame = -1;
                engine.setMode(0);
                progressFlags[5] = countLines(15, maxWidth) * fontHeight;
                animFrame = -1;
                engine.setMode(2);
                progressFlags[5] += countLines(16, maxWidth) * fontHeight + 4;
                animFrame = -1;
                engine.setMode(0);
                progressFlags[6] = countLines(17, maxWidth) * fontHeight;
                animFrame = -1;
                engine.setMode(2);
                progressFlags[6] += countLines(18, maxWidth) * fontHeight + 4;
                animFrame = -1;
                engine.setMode(0);
                progressFlags[7] = countLines(19, maxWidth) * fontHeight;
                animFrame = -1;
                engine.setMode(2);
                progressFlags[7] += countLines(20, maxWidth) * fontHeight + 4;
                animFrame = -1;
                engine.setMode(0);
                progressFlags[8] = countLines(21, maxWidth) * fontHeight;
                animFrame = -1;
                engine.setMode(2);
                progressFlags[8] += countLines(22, maxWidth) * fontHeight + 4;
                animFrame = -1;
                engine.setMode(0);
                progressFlags[9] = countLines(23, maxWidth) * fontHeight;
                animFrame = -1;
                engine.setMode(2);
                progressFlags[9] += countLines(24, maxWidth) * fontHeight + 4;
                animFrame = -1;
                engine.setMode(0);
                progressFlags[10] = countLines(25, maxWidth) * fontHeight;
                animFrame = -1;
                engine.setMode(2);
                progressFlags[10] += countLines(26, maxWidth) * fontHeight + 4;
                animFrame = -1;
                engine.setMode(0);
                progressFlags[11] = countLines(27, maxWidth) * fontHeight;
                animFrame = -1;
                engine.setMode(2);
                progressFlags[11] += countLines(28, maxWidth) * fontHeight + 4;
                animFrame = -1;
                engine.setMode(0);
                progressFlags[12] = countLines(29, maxWidth) * fontHeight;
                animFrame = -1;
                engine.setMode(2);
                progressFlags[12] += countLines(30, maxWidth) * fontHeight + 4;
                animFrame = -1;
                engine.setMode(0);
                progressFlags[13] = countLines(31, maxWidth) * fontHeight;
                animFrame = -1;
                engine.setMode(2);
                progressFlags[13] += countLines(32, maxWidth) * fontHeight + 4;
                animFrame = -1;
                engine.setMode(0);
                progressFlags[14] = countLines(33, maxWidth) * fontHeight;
                animFrame = -1;
                engine.setMode(2);
                progressFlags[14] += countLines(34, maxWidth) * fontHeight + 4;
                animFrame = -1;
                engine.setMode(0);
                progressFlags[15] = countLines(35, maxWidth) * fontHeight;
                animFrame = -1;
                engine.setMode(2);
                progressFlags[15] += countLines(36, maxWidth) * fontHeight + 4;
                animFrame = -1;
                engine.setMode(0);
                progressFlags[16] = countLines(37, maxWidth) * fontHeight;
                animFrame = -1;
                engine.setMode(2);
                progressFlags[16] += countLines(38, maxWidth) * fontHeight + 4;
                animFrame = -1;
                engine.setMode(2);
                // find the first entry, from the bottom, that no longer fits the free height
                int freeHeight = 149 - (16 + fontHeight) - fontHeight - 2 - sprites[56].heightOf(5, 0);
                scrollLimit = -1;
                // For example, with entries 16 and 15 at 40 and entry 14 at 30: 97 - 40 = 57, then
                // 17, then 17 - 30 < 0, so scrollLimit becomes 15.
                for (int row = 16; row >= 0; row--) {
                    if (freeHeight - progressFlags[row] < 0) {
                        scrollLimit = row + 1;
                        break;
                    }
                    freeHeight -= progressFlags[row];
                }
                // If every entry fit, the loop never set a limit, so scrolling starts from entry
                // 0.
                if (scrollLimit == -1) {
                    scrollLimit = 0;
                }
                scrollOffset = 0;
                return;
            }
            case 34:
                // When accountStatus is not -1, the flag in column 4 of row 21 is set only when
                // debugMode is off, and cleared otherwise.
                if (accountStatus != -1) {
                    if (!debugMode) {
                        actionTable[21][4] |= 0x00000400;
                    } else {
                        actionTable[21][4] &= 0xFFFFFBFF;
                    }
                }
                // A non-empty messageG only adds the flag in column 2; that flag is never cleared
                // here.
                if (messageG != null && messageG.compareTo("") != 0) {
                    actionTable[21][2] |= 0x00000400;
                }
                pushScreen(21);
                return;
            case 35: {
                // The counter is saved before any screen changes. Screen 5 is pushed, and then
                // screen 29 is pushed on top of it.
                actionCount2++;
                saveSettings();
                pushScreen(5);
                listOffset = 0;
                animFrame = -1;
                engine.setMode(2);
                int rowHeight = fontHeight;
                animFrame = -1;
                engine.setMode(2);
                animStep = (133 - rowHeight * 3 - 2 - sprites[56].heightOf(5, 0)) / fontHeight + 1;
                pushScreen(29);
                itemList = null;
                itemList = null;
                currentItem = -1;
                menuIndex = 0;
                // The extra 100 is inserted only while settings.enabled is false; enabled is then
                // set, so later calls build the two-element list. The same rule applies in cases
                // 36, 52 and 53.
                if (settings.enabled) {
                    menuItems = new int[]{0, 8};
                } else {
                    menuItems = new int[]{0, 100, 8};
                    settings.enabled = true;
                }
                menuIndex2 = 0;
                startLoader(0);
                return;
            }
            case 36:
                if (debugMode) {
                    pushScreen(29);
                    menuIndex = 0;
                    if (settings.enabled) {
                        menuItems = new int[]{0, 2};
                    } else {
                        menuItems = new int[]{0, 100, 2};
                        settings.enabled = true;
                    }
                    menuIndex2 = 0;
                    startLoader(0);
                    menuIndex = 0;
                    return;
                }
                // This is a shortcut: with hasBonus and a stored messageG, the stored values
                // replace the working ones and the flow jumps straight to command 52.
                if (hasBonus && messageG != null && messageG.length() > 0) {
                    resetMenuFlagsWithName();
                    messageB = messageG;
                    messageD = storedMessageD;
                    accountKey = storedAccountKey;
                    handleCommand((byte) 52);
                    return;
                }
                resetMenuFlagsWithName();
                actionTable[22][5] |= 0x00000400;
                pushScreen(22);
                menuIndex = 0;
                // Part 29 shows messageG, else messageB, in upper case, or shape 175 when neither
                // is non-empty; a non-empty messageG also overwrites messageB.
                if (messageG != null && messageG.compareTo("") != 0) {
                    messageB = messageG;
                    setPartString(29, messageG.toUpperCase());
                } else if (messageB != null && messageB.compareTo("") != 0) {
                    setPartString(29, messageB.toUpperCase());
                } else {
                    setPartShape(29, 175);
                }
                // storedMessageD takes priority and is copied into messageD; part 30 shows 176 for
                // a non-empty string and 175 otherwise.
                if (storedMessageD != null) {
                    messageD = storedMessageD;
                    setPartShape(30, storedMessageD.length() != 0 ? 176 : 175);
                    return;
                }
                if (messageD != null) {
                    setPartShape(30, messageD.length() != 0 ? 176 : 175);
                    return;
                } else {
                    setPartShape(30, 175);
                    return;
                }
            case 37:
                pushScreen(23);
                // The editor is seeded only with a non-empty string: the cursor goes to the last
                // character and charIndex to that character's index before reset. A null or empty
                // string leaves the editor blank. Cases 38, 39, 40, 56 and 57 follow the same
                // pattern with other sizes and strings.
                animation = new Animation(16, 1);
                animation.init(enemySprite, backSprite, editSprite, bossSprite);
                if (messageB != null && messageB.length() > 0) {
                    animation.text = messageB;
                    animation.cursor = animation.text.length() - 1;
                    animation.charIndex = animation.indexOfChar(animation.text.charAt(animation.cursor));
                    animation.reset();
                    return;
                }
                return;
            case 38:
                pushScreen(24);
                animation = new Animation(30, 2);
                animation.init(enemySprite, backSprite, editSprite, bossSprite);
                if (messageD != null && messageD.length() > 0) {
                    animation.text = messageD;
                    animation.cursor = animation.text.length() - 1;
                    animation.charIndex = animation.indexOfChar(animation.text.charAt(animation.cursor));
                    animation.reset();
                    return;
                }
                return;
            case 39:
                pushScreen(25);
                animation = new Animation(30, 2);
                animation.init(enemySprite, backSprite, editSprite, bossSprite);
                if (messageF != null && messageF.length() > 0) {
                    animation.text = messageF;
                    animation.cursor = animation.text.length() - 1;
                    animation.charIndex = animation.indexOfChar(animation.text.charAt(animation.cursor));
                    animation.reset();
                    return;
                }
                return;
            case 40:
                pushScreen(26);
                animation = new Animation(256, 3);
                animation.init(enemySprite, backSprite, editSprite, bossSprite);
                if (accountKey != null && accountKey.length() > 0) {
                    animation.text = accountKey;
                    animation.cursor = animation.text.length() - 1;
                    animation.charIndex = animation.indexOfChar(animation.text.charAt(animation.cursor));
                    animation.reset();
                    return;
                }
                return;
            case 41:
                // Wipes debugMode and all four entered strings, and blanks their display parts 29,
                // 30 and 37 before screen 22 is shown with resetMenuFlags.
                menuIndex = 0;
                debugMode = false;
                messageB = null;
                accountKey = null;
                messageD = null;
                messageF = null;
                setPartShape(29, 175);
                setPartShape(30, 175);
                setPartShape(37, 175);
                resetMenuFlags();
                pushScreen(22);
                return;
            case 42:
                // The seed for screen 27 prefers messageG over messageB, and storedAccountKey over
                // accountKey; the result is null when neither is set.
                if (messageG != null) {
                    inputText = messageG;
                } else if (messageB != null) {
                    inputText = messageB;
                } else {
                    inputText = null;
                }
                if (storedAccountKey != null) {
                    pendingAccountKey = storedAccountKey;
                } else if (accountKey != null) {
                    pendingAccountKey = accountKey;
                } else {
                    pendingAccountKey = null;
                }
                pushScreen(27);
                return;
            case 43: {
                // Text shorter than 3 characters pushes screen 30 with part 31 set to 181. The
                // editor is kept, so the typed text survives.
                if (animation.getText().length() < 3) {
                    setPartShape(31, 181);
                    pushScreen(30);
                    return;
                }
                messageB = animation.getText();
                // Command 18 pops the editor screen before the shortened name is written to part
                // 29.
                handleCommand((byte) 18);
                if (messageB.length() != 0) {
                    // shorten the name until it fits, then mark it as cut
                    int margin = sprites[56].widthOf(9, editSprite.h);
                    int ellipsisWidth = measureShape(encodeText("[...]"));
                    int maxWidth = 120 - (margin << 1);
                    int textWidth = measureShape(encodeText(displayText = messageB));
                    int ch = 0;
                    // Each pass drops the last two characters until the text plus the width of
                    // "[...]" fits in 120 minus twice the margin. For example, a margin of 4 gives
                    // 112, so a text of 130 with an ellipsis of 20 is trimmed until the text is at
                    // most 92.
                    while (textWidth + ellipsisWidth > maxWidth) {
                        displayText = displayText.substring(0, displayText.length() - 2);
                        textWidth = measureShape(encodeText(displayText));
                        ch = 1;
                    }
                    // "..." is appended only when at least one trim happened, so a name that fits
                    // is shown unchanged.
                    if (ch != 0) {
                        displayText = displayText + "...";
                    }
                    setPartString(29, displayText);
                } else {
                    setPartShape(29, 175);
                }
                animation = null;
                return;
            }
            case 44:
                // Codes 44, 45 and 46 need at least 4 characters. Case 44 stores messageD and
                // shows 176 or 175 in part 30, using error shape 182 on failure.
                if (animation.getText().length() < 4) {
                    setPartShape(31, 182);
                    pushScreen(30);
                    return;
                }
                messageD = animation.getText();
                popScreen();
                setPartShape(30, messageD.length() != 0 ? 176 : 175);
                animation = null;
                return;
            case 45:
                if (animation.getText().length() < 4) {
                    setPartShape(31, 182);
                    pushScreen(30);
                    return;
                }
                // Same rule as case 44, but the text goes to messageF and part 37.
                messageF = animation.getText();
                popScreen();
                setPartShape(37, messageF.length() != 0 ? 176 : 175);
                animation = null;
                return;
            case 46:
                // The key also needs 4 characters; a failure uses error shape 183, and success
                // leaves no display part to update.
                if (animation.getText().length() < 4) {
                    setPartShape(31, 183);
                    pushScreen(30);
                    return;
                }
                accountKey = animation.getText();
                popScreen();
                animation = null;
                return;
            case 47:
                // Cancel for the editors: pop via command 18 and discard the Animation without
                // storing its text. Cases 48 and 49 are identical.
                handleCommand((byte) 18);
                animation = null;
                return;
            case 48:
                handleCommand((byte) 18);
                animation = null;
                return;
            case 49:
                handleCommand((byte) 18);
                animation = null;
                return;
            case 50:
                // messageB and messageD must both be non-empty, or error 180 is shown. While row
                // 22 flag 3 is unset, messageF must also equal messageD, or error 179 is shown.
                if (messageB != null && messageB.compareTo("") != 0 && messageD != null && messageD.compareTo("") != 0) {
                    if (!isFlagSet(3) && (messageF == null || messageD.compareTo(messageF) != 0)) {
                        setPartShape(31, 179);
                        pushScreen(30);
                        return;
                    }
                    // For actor kind 22 with flag 3 set, screen 28 is pushed and command 52 runs
                    // at once; otherwise only screen 28 is shown.
                    if ((actorKinds[actorIndex] == 22) && isFlagSet(3)) {
                        pushScreen(28);
                        handleCommand((byte) 52);
                        return;
                    }
                    pushScreen(28);
                    return;
                }
                setPartShape(31, 180);
                pushScreen(30);
                return;
            case 51:
                menuIndex = 0;
                // Reads up to two entries back, so actorIndex must be at least 2 when the previous
                // kind is 22. Kind 22 or 21 two back gives the plain reset; any other kind gives
                // the name variant.
                if (actorKinds[actorIndex - 1] == 22) {
                    if (actorKinds[actorIndex - 2] == 22 || actorKinds[actorIndex - 2] == 21) {
                        resetMenuFlags();
                    } else {
                        resetMenuFlagsWithName();
                    }
                }
                handleCommand((byte) 18);
                return;
            case 52:
                pushScreen(29);
                // When row 22 flag 4 is unset, the loader runs with list ending in 3; when it is
                // set, initMenu builds the menu instead.
                if (!isFlagSet(4)) {
                    menuIndex = 0;
                    if (settings.enabled) {
                        menuItems = new int[]{0, 3};
                    } else {
                        menuItems = new int[]{0, 100, 3};
                        settings.enabled = true;
                    }
                    menuIndex2 = 0;
                    startLoader(0);
                    return;
                }
                initMenu();
                return;
            case 53:
                pushScreen(29);
                menuIndex = 0;
                if (settings.enabled) {
                    menuItems = new int[]{0, 4};
                } else {
                    menuItems = new int[]{0, 100, 4};
                    settings.enabled = true;
                }
                menuIndex2 = 0;
                startLoader(0);
                return;
            case 55:
                enterStage(0);
                return;
            case 56:
                pushScreen(32);
                animation = new Animation(16, 1);
                animation.init(enemySprite, backSprite, editSprite, bossSprite);
                if (inputText != null && inputText.length() > 0) {
                    animation.text = inputText;
                    animation.cursor = animation.text.length() - 1;
                    animation.charIndex = animation.indexOfChar(animation.text.charAt(animation.cursor));
                    animation.reset();
                    return;
                }
                return;
            case 57:
                pushScreen(33);
                animation = new Animation(256, 3);
                animation.init(enemySprite, backSprite, editSprite, bossSprite);
                if (pendingAccountKey != null && pendingAccountKey.length() > 0) {
                    animation.text = pendingAccountKey;
                    animation.cursor = animation.text.length() - 1;
                    animation.charIndex = animation.indexOfChar(animation.text.charAt(animation.cursor));
                    animation.reset();
                    return;
                }
                return;
            case 58:
                if (animation.getText().length() < 3) {
                    setPartShape(31, 181);
                    pushScreen(30);
                    return;
                }
                inputText = animation.getText();
                handleCommand((byte) 18);
                animation = null;
                return;
            case 59:
                if (animation.getText().length() < 4) {
                    setPartShape(31, 183);
                    pushScreen(30);
                    return;
                }
                pendingAccountKey = animation.getText();
                popScreen();
                animation = null;
                return;
            case 60:
                popScreen();
                // The screen is popped before the save header is written.
                writeSaveHeader();
                return;
            case 61:
                popScreen();
                // break, not return: after the pop, control reaches handleKey(1) below the switch.
                break;
            case 62:
                popScreen();
                // isSubmitting is set before initMenu runs on screen 29; case 63 clears it again.
                isSubmitting = true;
                pushScreen(29);
                initMenu();
                return;
            case 63:
                isSubmitting = false;
                resetMenuFlagsWithName();
                actionTable[22][5] |= 0x00000400;
                popScreen();
                resetCursor();
                return;
            case 64:
                popScreen();
                return;
            case 65:
                popScreen();
                // Kind 5 resets rows, kinds 34 and 35 set dialogSpeed and open a menu, and any
                // other kind only pops. All of them then reach handleKey(1).
                if (actorKinds[actorIndex] == 5) {
                    resetRows();
                } else if (actorKinds[actorIndex] == 34) {
                    dialogSpeed = 165;
                    openMenu(262);
                } else if (actorKinds[actorIndex] == 35) {
                    dialogSpeed = 258;
                    openMenu(259);
                }
                break;
            // Codes without a case, such as 13 and 54, do nothing.
            default:
                return;
        }
        // Reached only from cases 61 and 65.
        handleKey(1);
    }

    /**
     * Tests bit 10 of row 22 at the given column; the column must lie within that row.
     */
    private static boolean isFlagSet(int flag) {
        if ((actionTable[22][flag] & 0x00000400) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Clears bit 10 in every column, sets it on columns 5 to 7, and then overwrites the whole last
     * cell with 155. computeRowLayout runs last so the layout sees the final flags.
     */
    private static void resetMenuFlags() {
        setPartShape(35, 165);
        for (int col = 0; col < actionTable[22].length; col++) {
            actionTable[22][col] &= 0xFFFFFBFF;
        }
        actionTable[22][5] |= 0x00000400;
        actionTable[22][6] |= 0x00000400;
        actionTable[22][7] |= 0x00000400;
        actionTable[22][actionTable[22].length - 1] = 155;
        computeRowLayout();
    }

    /**
     * Columns 3 and 4 are always flagged, and column 5 only when messageG is non-empty. The last
     * cell becomes 170 in special mode and 155 otherwise, before the layout is recomputed.
     */
    private static void resetMenuFlagsWithName() {
        setPartShape(35, 184);
        for (int col = 0; col < actionTable[22].length; col++) {
            actionTable[22][col] &= 0xFFFFFBFF;
        }
        if (messageG != null && messageG.compareTo("") != 0) {
            actionTable[22][5] |= 0x00000400;
        }
        actionTable[22][3] |= 0x00000400;
        actionTable[22][4] |= 0x00000400;
        if (!isSpecialMode) {
            actionTable[22][actionTable[22].length - 1] = 155;
        } else {
            actionTable[22][actionTable[22].length - 1] = 170;
        }
        computeRowLayout();
    }
}
