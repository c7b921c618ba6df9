/*
 * Keeps game progress in static fields and syncs it with a remote leaderboard service through a
 * Settings object. runOperation sends one queued operation code to the matching leaderboard call.
 * Code 7 packs seventeen gated per-entry values, eleven counters and a flag string into numbered
 * fields. applyServerState reads the same numbered fields back out of params: counters merge by
 * addition, stored values by nonzero overwrite and flags by OR, and the derived public flags are
 * then recomputed. serializeState and applyServerState share one flag-string layout, so their
 * field order must change together.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.PlayerListener;

public final class GameWorld extends Canvas implements Runnable, PlayerListener {
    private static byte[] dataBuffer;
    private static byte[] animDataA;

    private static int[] actorSlots;

    private static boolean audioLoopWaiting;

    private static boolean audioRunning;

    private static boolean audioPaused;

    private static long[] frameDurations;

    private static boolean audioQueued;

    /**
     * Every operation in runOperation goes through this object; its busy flag is cleared once the
     * requested index runs past the end of menuItems.
     */
    private static Settings leaderboard;

    /**
     * Passed first to the session-scoped calls (fetchEntries, sendTimestamp, submitStat,
     * saveStats, setField, setText, refresh); deviceId goes to submitScore and register instead.
     */
    private static String sessionId;
    private static String deviceId;

    private static String messageB;

    private static String accountKey;
    private static String inputText;

    public static int fontSize;

    private static String altText;

    /**
     * Server reply fields keyed by Integer. Values are read through their string form, so any
     * object whose text parses will work. The key numbers line up with the field numbers saveStats
     * sends in case 7 of runOperation.
     */
    private static Hashtable params;

    /**
     * Position in menuItems whose code runOperation dispatches on.
     */
    private static int menuIndex2;

    /**
     * Queue of operation codes. runOperation maps 0 to 8, 12, 13 and 100 to leaderboard calls and
     * ignores any other code.
     */
    private static int[] menuItems;

    public static String resultText;

    /**
     * A value of -1 makes case 8 clear fields 8 to 11 instead of setting them to this value.
     */
    private static int leaderboardChunk;

    /**
     * cameraX2 is accumulated from param 11 and copied into bestScore, which alone decides the
     * level unlock thresholds.
     */
    public static int cameraX2;
    public static int bestScore;

    /**
     * The shown code only ever sets these to true, when bestScore reaches 20000, 40000 or 80000.
     * Each one gates one value in the case 7 list.
     */
    public static boolean isUnlockedLevel1;
    public static boolean isUnlockedLevel2;
    public static boolean isUnlockedLevel3;

    /**
     * Mirrors of doorOpen and flagC, refreshed near the end of applyServerState.
     */
    private static boolean musicOn;
    private static boolean sfxOn;

    public static boolean flag2;
    private static boolean bonusCSpawned;
    public static boolean flag4;
    public static boolean autoFire;
    public static boolean flag6;
    public static boolean firePressed;

    public static boolean hasPowerUps;
    public static boolean debugMode2;
    public static boolean easyMode;

    /**
     * Copied element by element from buttonStates2 when a flag string is applied. It needs at
     * least 7 entries or the flag string is ignored.
     */
    private static boolean[] buttonStates;
    private static boolean allDone;

    public static boolean finished;
    public static int bossPhase2;
    public static boolean bonusGranted;
    public static int bonusPoints;

    /**
     * Each of these counters is added to its server param in applyServerState and sent back as
     * decimal text in case 7.
     */
    private static int ammo;
    public static int hitCount2;
    public static int comboCount;
    public static int armor;

    private static int actionCount2;

    public static int bombs;
    public static int hits;
    public static int energy;
    public static int ammo2;

    private static int bonusCount;

    // Snapshot copies of the stats, written by saveSnapshot and cleared by clearSnapshot
    private static boolean paused;
    private static int deathCount;
    private static int killCount;
    private static int hitCount;
    private static int itemCount;
    private static int keyCount;
    private static int doorCount;
    private static int savedHits;
    private static int enemyCount;
    private static int bulletCount;
    private static int pickupCount;
    private static int checkpointCount;

    /**
     * Latched flags: applyServerState can turn them on but never off, and resetStats clears them.
     * Their wire order is set by serializeState, not by this declaration order.
     */
    private static boolean doorOpen;
    private static boolean flagB;
    private static boolean flagC;
    private static boolean flagD;
    public static boolean flagE;
    private static boolean flagF;
    private static boolean crouchHeld;
    private static boolean flagH;
    public static boolean attackHeld;
    private static boolean flagJ;
    public static boolean flagK;
    private static boolean flagL;
    public static boolean dashHeld;
    private static boolean flagN;
    public static boolean fastMode2;
    private static boolean flagP;
    public static boolean flagQ;
    private static boolean flagR;
    private static boolean allDoneLatched;
    private static boolean flagT;

    /**
     * Seven latched flags, written after the ten single flags in the flag string.
     */
    private static boolean[] buttonStates2;
    /**
     * Snapshot copy of buttonStates2 made by saveSnapshot.
     */
    private static boolean[] menuVisited;

    /**
     * Added to from the numeric tail of the flag string; a total of 200 or more sets finished.
     */
    public static int continues;

    /**
     * Snapshot copy of continues.
     */
    private static int fireDelay;

    /**
     * Set to 41, 42, 40 and 39 in turn just before the four field calls of case 8, so 39 is the
     * value left afterwards.
     */
    private static int currentItem;

    /**
     * Seventeen per-entry values, one per case 7 slot. applyServerState overwrites an entry only
     * with a nonzero value that differs, so a zero in a reply never erases one.
     */
    static long[] stateValues;

    /**
     * Runs one queued leaderboard operation. The index argument only guards the end of the queue;
     * the code itself is taken from menuItems[menuIndex2]. An index at or past menuItems.length
     * clears leaderboard.busy and runs nothing.
     */
    private static void runOperation(int index) {
        String rawPayload;
        String rewardId;
        String rewardKey;
        String displayRewardId;
        String serializedString;
        String str;
        String rewardToken;
        String rawResponse;
        if (index >= menuItems.length) {
            leaderboard.busy = false;
            return;
        }
        // The same 22 is passed as the integer argument of every call below.
        fontSize = 22;
        switch (menuItems[menuIndex2]) {
            case 0:
                leaderboard.clear();
                return;
            case 1:
                leaderboard.submitScore(deviceId, messageB, fontSize, Settings.frameData, altText, true);
                return;
            case 2:
                leaderboard.fetchEntries(sessionId, fontSize);
                return;
            case 3:
                leaderboard.register(fontSize, deviceId, messageB, accountKey, "mobile", "user");
                return;
            case 4:
                leaderboard.setName(fontSize, inputText, "en");
                return;
            case 5:
                // The current time in milliseconds is sent as decimal text.
                leaderboard.sendTimestamp(sessionId, fontSize, null, new Long(System.currentTimeMillis()).toString());
                return;
            case 6:
                // Stat ids 8 to 11 are the same numbers applyServerState reads hits, energy, ammo2
                // and cameraX2 from.
                leaderboard.submitStat(sessionId, fontSize, 8, hits, "");
                leaderboard.submitStat(sessionId, fontSize, 9, energy, "");
                leaderboard.submitStat(sessionId, fontSize, 10, ammo2, "");
                leaderboard.submitStat(sessionId, fontSize, 11, cameraX2, "");
                return;
            case 7:
                // Builds seventeen comma-separated values, one per stateValues slot. A slot is
                // sent only if its matching flag is set and otherwise goes out as 0, and the last
                // value has no trailing comma. With only isUnlockedLevel1 set and stateValues[0]
                // at 1200, the text is 1200 followed by sixteen ,0 entries. applyServerState skips
                // zeros, so a locked slot never overwrites a stored value.
                String rewardId2 = sessionId;
                int rewardCode = fontSize;
                rewardKey = new StringBuffer().append("").append(isUnlockedLevel1 ? new StringBuffer().append(stateValues[0]).append("").toString() : "0").append(",").toString();
                displayRewardId = new StringBuffer().append(rewardKey).append(isUnlockedLevel2 ? new StringBuffer().append(stateValues[1]).append("").toString() : "0").append(",").toString();
                serializedString = new StringBuffer().append(displayRewardId).append(isUnlockedLevel3 ? new StringBuffer().append(stateValues[2]).append("").toString() : "0").append(",").toString();
                rewardToken = new StringBuffer().append(serializedString).append(musicOn ? new StringBuffer().append(stateValues[3]).append("").toString() : "0").append(",").toString();
                rawResponse = new StringBuffer().append(rewardToken).append(sfxOn ? new StringBuffer().append(stateValues[4]).append("").toString() : "0").append(",").toString();
                rawPayload = new StringBuffer().append(rawResponse).append(flag2 ? new StringBuffer().append(stateValues[5]).append("").toString() : "0").append(",").toString();
                rewardId = new StringBuffer().append(rawPayload).append(bonusCSpawned ? new StringBuffer().append(stateValues[6]).append("").toString() : "0").append(",").toString();
                rewardKey = new StringBuffer().append(rewardId).append(flag4 ? new StringBuffer().append(stateValues[7]).append("").toString() : "0").append(",").toString();
                displayRewardId = new StringBuffer().append(rewardKey).append(autoFire ? new StringBuffer().append(stateValues[8]).append("").toString() : "0").append(",").toString();
                serializedString = new StringBuffer().append(displayRewardId).append(flag6 ? new StringBuffer().append(stateValues[9]).append("").toString() : "0").append(",").toString();
                rewardToken = new StringBuffer().append(serializedString).append(firePressed ? new StringBuffer().append(stateValues[10]).append("").toString() : "0").append(",").toString();
                rawResponse = new StringBuffer().append(rewardToken).append(hasPowerUps ? new StringBuffer().append(stateValues[11]).append("").toString() : "0").append(",").toString();
                rawPayload = new StringBuffer().append(rawResponse).append(debugMode2 ? new StringBuffer().append(stateValues[12]).append("").toString() : "0").append(",").toString();
                rewardId = new StringBuffer().append(rawPayload).append(easyMode ? new StringBuffer().append(stateValues[13]).append("").toString() : "0").append(",").toString();
                rewardKey = new StringBuffer().append(rewardId).append(allDone ? new StringBuffer().append(stateValues[14]).append("").toString() : "0").append(",").toString();
                displayRewardId = new StringBuffer().append(rewardKey).append(finished ? new StringBuffer().append(stateValues[15]).append("").toString() : "0").append(",").toString();
                serializedString = new StringBuffer().append(displayRewardId).append(bonusGranted ? new StringBuffer().append(stateValues[16]).append("").toString() : "0").toString();
                String str2 = serializedString;
                // Each reused variable from here on holds the counter it is built from, whatever
                // its name suggests.
                rewardToken = new StringBuffer().append("").append(ammo).toString();
                rawResponse = new StringBuffer().append("").append(hitCount2).toString();
                rewardId = new StringBuffer().append("").append(bonusCount).toString();
                rewardKey = new StringBuffer().append("").append(bombs).toString();
                displayRewardId = new StringBuffer().append("").append(hits).toString();
                serializedString = new StringBuffer().append("").append(energy).toString();
                str = new StringBuffer().append("").append(ammo2).toString();
                String str3 = str;
                str = new StringBuffer().append("").append(cameraX2).toString();
                String displayRewardValue6 = str;
                str = new StringBuffer().append("").append(actionCount2).toString();
                String displayRewardValue7 = str;
                str = new StringBuffer().append("").append(comboCount).toString();
                String displayRewardValue72 = str;
                str = new StringBuffer().append("").append(armor).toString();
                String displayRewardValue8 = str;
                String str4 = new StringBuffer().append("").append(serializeState()).toString();
                // Pairs each field number with its value: 2 the list above, 3 ammo, 4 hitCount2, 6
                // bonusCount, 7 bombs, 8 hits, 9 energy, 10 ammo2, 11 cameraX2, 13 actionCount2,
                // 14 comboCount, 15 armor, 17 the flag string. Both arrays must keep the same
                // length and order, and the numbers must match what applyServerState reads.
                leaderboard.saveStats(rewardId2, rewardCode, new String[][]{new String[]{"2", "3", "4", "6", "7", "8", "9", "10", "11", "13", "14", "15", "17"}, new String[]{str2, rewardToken, rawResponse, rewardId, rewardKey, displayRewardId, serializedString, str3, displayRewardValue6, displayRewardValue7, displayRewardValue72, displayRewardValue8, str4}});
                return;
            case 8:
                // Both paths touch fields 8, 9, 10 and 11 in the same order, each preceded by its
                // currentItem value.
                if (leaderboardChunk != -1) {
                    currentItem = 41;
                    leaderboard.setField(sessionId, fontSize, 8, leaderboardChunk);
                    currentItem = 42;
                    leaderboard.setField(sessionId, fontSize, 9, leaderboardChunk);
                    currentItem = 40;
                    leaderboard.setField(sessionId, fontSize, 10, leaderboardChunk);
                    currentItem = 39;
                    leaderboard.setField(sessionId, fontSize, 11, leaderboardChunk);
                    return;
                }
                currentItem = 41;
                leaderboard.clearField(fontSize, 8, null);
                currentItem = 42;
                leaderboard.clearField(fontSize, 9, null);
                currentItem = 40;
                leaderboard.clearField(fontSize, 10, null);
                currentItem = 39;
                leaderboard.clearField(fontSize, 11, null);
                return;
            case 12:
                leaderboard.setText(sessionId, fontSize, "");
                return;
            case 13:
                leaderboard.refresh(sessionId, fontSize);
                return;
            case 100:
                leaderboard.flush();
                return;
            default:
                return;


        }

    }

    /**
     * Merges a server reply from params into local state: per-entry values from field 2, counters
     * from fields 3 to 15 and the flag string from field 17. It then recomputes the derived public
     * flags. Counters are added, so applying the same reply twice doubles them.
     */
    private static void applyServerState() {
        // A missing key yields the text null, which has no comma and so leaves stateValues
        // unchanged.
        String csv = getStringParam(2);
        long bestTime = -1L;
        String delimiter = ",";
        String content = csv;
        String[] parts = new String[17];
        int last = 0;
        int next;
        int idx = 0;
        // Splits the comma-separated values; text without any delimiter yields no list
        while (idx < content.length() && last < parts.length) {
            if ((next = content.indexOf(delimiter, idx)) != -1) {
                String token = content.substring(idx, next);
                idx = next + 1;
                parts[last++] = token;
                continue;
            }
            // Reached with idx at 0 only when the whole text has no comma; a final piece after the
            // last comma is taken whole below. For 5,0,7 the parts are 5, 0 and 7, and the
            // remaining slots stay null.
            if (idx == 0) {
                parts = null;
                break;
            }
            next = content.length();
            String token = content.substring(idx, next);
            idx = next + 1;
            parts[last++] = token;
        }
        String[] slots = parts;
        // Null or unparsable slots count as 0 and are skipped; only a nonzero value that differs
        // from the stored one is written. Setting bestTime to 0 in the catch keeps the previous
        // slot's number from being written here. With parts 5, 0, 7, stateValues[1] keeps its old
        // value.
        for (int i = 0; slots != null && i < slots.length && i < stateValues.length; i++) {
            try {
                bestTime = Long.parseLong(slots[i]);
            } catch (Exception e) {
                bestTime = 0L;
            } finally {
                if (bestTime != 0L && bestTime != stateValues[i]) {
                    stateValues[i] = bestTime;
                }
            }
        }
        // A missing or non-numeric param adds 0.
        ammo += getIntParam(3);
        hitCount2 += getIntParam(4);
        bonusCount += getIntParam(6);
        bombs += getIntParam(7);
        hits += getIntParam(8);
        energy += getIntParam(9);
        ammo2 += getIntParam(10);
        cameraX2 += getIntParam(11);
        actionCount2 += getIntParam(13);
        comboCount += getIntParam(14);
        armor += getIntParam(15);
        bestScore = cameraX2;
        // Unlocks are only switched on here, so a lower score leaves an earlier unlock in place.
        if (bestScore >= 20000) {
            isUnlockedLevel1 = true;
        }
        if (bestScore >= 40000) {
            isUnlockedLevel2 = true;
        }
        if (bestScore >= 80000) {
            isUnlockedLevel3 = true;
        }
        // hasPowerUps, debugMode2 and bonusGranted are recomputed both ways on every reply, unlike
        // the unlocks. bonusGranted turns on at 200 hits.
        hasPowerUps = comboCount > 0;
        debugMode2 = armor > 0;
        bonusPoints = hits;
        if (bonusPoints >= 200) {
            bonusGranted = true;
        } else {
            bonusGranted = false;
        }
        // Layout, as produced by serializeState: ten 0/1 flag characters, then seven for
        // buttonStates2, then continues in decimal.
        String powerState = getStringParam(17);
        if (powerState == null || powerState.compareTo("") == 0) {
            return;
        }
        // Requires at least one character after the flag characters; with seven buttons the
        // minimum length is 18.
        if (powerState.length() < 10 + buttonStates2.length + 1 || buttonStates.length < 7 || buttonStates2.length < 7) {
            return;
        }
        int offset = 0;
        // Each flag is ORed with its local value: a 1 turns it on and a 0 never turns it off. The
        // public mirror then takes the merged value.
        boolean temp = powerState.charAt(0) == '1';
        if (!doorOpen) {
            doorOpen = temp;
        }
        musicOn = doorOpen;
        temp = powerState.charAt(++offset) == '1';
        if (!flagC) {
            flagC = temp;
        }
        sfxOn = flagC;
        temp = powerState.charAt(++offset) == '1';
        if (!flagE) {
            flagE = temp;
        }
        flag2 = flagE;
        temp = powerState.charAt(++offset) == '1';
        if (!crouchHeld) {
            crouchHeld = temp;
        }
        bonusCSpawned = crouchHeld;
        temp = powerState.charAt(++offset) == '1';
        if (!attackHeld) {
            attackHeld = temp;
        }
        flag4 = attackHeld;
        temp = powerState.charAt(++offset) == '1';
        if (!flagK) {
            flagK = temp;
        }
        autoFire = flagK;
        temp = powerState.charAt(++offset) == '1';
        if (!dashHeld) {
            dashHeld = temp;
        }
        flag6 = dashHeld;
        temp = powerState.charAt(++offset) == '1';
        if (!fastMode2) {
            fastMode2 = temp;
        }
        firePressed = fastMode2;
        temp = powerState.charAt(++offset) == '1';
        if (!flagQ) {
            flagQ = temp;
        }
        easyMode = flagQ;
        temp = powerState.charAt(++offset) == '1';
        if (!allDoneLatched) {
            allDoneLatched = temp;
        }
        allDone = allDoneLatched;
        // Moves past the tenth flag to the first button character at offset 10.
        offset++;

        for (int j = 0; j < 7; j++) {
            temp = powerState.charAt(offset) == '1';
            if (!buttonStates2[j]) {
                buttonStates2[j] = temp;
            }
            buttonStates[j] = buttonStates2[j];
            offset++;
        }

        try {
            // The tail from offset 17 is added to continues, and a non-numeric tail adds nothing.
            // For 1000000000010000012 this sets doorOpen and buttonStates2[1] and adds 12.
            continues += Integer.parseInt(powerState.substring(offset));
        } catch (NumberFormatException e) {
        }
        bossPhase2 = continues;
        if (continues >= 200) {
            finished = true;
        } else {
            finished = false;
        }
    }

    /**
     * Zeroes every field that applyServerState merges into and that serializeState or case 7
     * sends, so the next reply is added onto zero. The public mirrors, unlock flags and
     * stateValues are left as they are.
     */
    private static void resetStats() {
        ammo = 0;
        hitCount2 = 0;
        comboCount = 0;
        armor = 0;
        actionCount2 = 0;
        bombs = 0;
        hits = 0;
        energy = 0;
        ammo2 = 0;
        bonusCount = 0;
        cameraX2 = 0;
        doorOpen = false;
        flagC = false;
        flagE = false;
        crouchHeld = false;
        attackHeld = false;
        flagK = false;
        dashHeld = false;
        fastMode2 = false;
        flagQ = false;
        allDoneLatched = false;
        for (int g = 0; g < 7; g++) {
            buttonStates2[g] = false;
        }
        continues = 0;
    }

    /**
     * Empties the snapshot and sets paused to true; saveSnapshot sets it back to false.
     */
    private static void clearSnapshot() {
        paused = true;
        deathCount = 0;
        killCount = 0;
        hitCount = 0;
        itemCount = 0;
        keyCount = 0;
        doorCount = 0;
        savedHits = 0;
        enemyCount = 0;
        bulletCount = 0;
        pickupCount = 0;
        checkpointCount = 0;
        flagB = false;
        flagD = false;
        flagF = false;
        flagH = false;
        flagJ = false;
        flagL = false;
        flagN = false;
        flagP = false;
        flagR = false;
        flagT = false;
        for (int g = 0; g < 7; g++) {
            menuVisited[g] = false;
        }
        fireDelay = 0;
    }

    /**
     * Copies each counter, latched flag, button and continues into its snapshot field. It covers
     * the same field set that resetStats zeroes.
     */
    private static void saveSnapshot() {
        paused = false;
        deathCount = ammo;
        killCount = hitCount2;
        hitCount = comboCount;
        itemCount = armor;
        keyCount = actionCount2;
        doorCount = bombs;
        savedHits = hits;
        enemyCount = energy;
        bulletCount = ammo2;
        pickupCount = bonusCount;
        checkpointCount = cameraX2;
        flagB = doorOpen;
        flagD = flagC;
        flagF = flagE;
        flagH = crouchHeld;
        flagJ = attackHeld;
        flagL = flagK;
        flagN = dashHeld;
        flagP = fastMode2;
        flagR = flagQ;
        flagT = allDoneLatched;
        for (int g = 0; g < 7; g++) {
            menuVisited[g] = buttonStates2[g];
        }
        fireDelay = continues;
    }

    /**
     * Encodes the latched flags as the string applyServerState reads from field 17. The first ten
     * 0/1 characters follow the order doorOpen, flagC, flagE, crouchHeld, attackHeld, flagK,
     * dashHeld, fastMode2, flagQ, allDoneLatched. Seven more follow for buttonStates2, then
     * continues. With everything false and continues at 0, the result is eighteen zeros.
     */
    private static String serializeState() {
        String result = new StringBuffer().append("").append(doorOpen ? "1" : "0").toString();
        result = new StringBuffer().append(result).append(flagC ? "1" : "0").toString();
        result = new StringBuffer().append(result).append(flagE ? "1" : "0").toString();
        result = new StringBuffer().append(result).append(crouchHeld ? "1" : "0").toString();
        result = new StringBuffer().append(result).append(attackHeld ? "1" : "0").toString();
        result = new StringBuffer().append(result).append(flagK ? "1" : "0").toString();
        result = new StringBuffer().append(result).append(dashHeld ? "1" : "0").toString();
        result = new StringBuffer().append(result).append(fastMode2 ? "1" : "0").toString();
        result = new StringBuffer().append(result).append(flagQ ? "1" : "0").toString();
        result = new StringBuffer().append(result).append(allDoneLatched ? "1" : "0").toString();
        for (int j = 0; j < 7; j++) {
            result = new StringBuffer().append(result).append(buttonStates2[j] ? "1" : "0").toString();
        }
        // continues has no separator, so the reader depends on the fixed seventeen-character
        // prefix.
        result = new StringBuffer().append(result).append("").append(continues).toString();
        return result;
    }

    /**
     * Any failure returns 0, including an absent key whose text is null or a non-numeric value.
     */
    private static int getIntParam(int key) {
        try {
            return Integer.parseInt(new StringBuffer().append(params.get(new Integer(key))).append("").toString());
        } catch (Exception ex) {
            return 0;
        }
    }

    /**
     * An absent key comes back as the text null, not as a null reference. Null is returned only if
     * the lookup itself throws, as when params is unset.
     */
    private static String getStringParam(int key) {
        try {
            return new StringBuffer().append(params.get(new Integer(key))).append("").toString();
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Linear scan of the queue; an empty queue returns false.
     */
    private static boolean containsOpCode(int op) {
        for (int idx = 0; idx < menuItems.length; idx++) {
            if (menuItems[idx] == op) {
                return true;
            }
        }
        return false;
    }

}
