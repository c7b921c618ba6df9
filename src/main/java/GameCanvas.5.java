/*
 * Holds nearly all game state in static fields: screen size, menu and text layout, camera position
 * and the entity tables of the current level. Before buildEntityLists runs, loadedEntities,
 * entityCount, the per-kind counts and groupEnds must already be set. It allocates the runtime
 * tables, places each entity through addEntity and rewrites stored references from load order to
 * runtime positions. startLevel then resets per-level counters, positions the camera in units of
 * 1024 per tile and sets gameState to 7.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * 游戏主类 Game main class
 */
public final class GameCanvas extends Canvas implements Runnable {
    private static long tickStart;
    private static long tickTime;
    public static Random random;
    public static int screenWidth;
    public static int screenHeight;
    public static int gameState;
    static ImageResource[] images;
    static Player player;
    public static int loadedLevel;
    public static int viewTilesX;
    public static int viewTilesY;
    private static int headerHeight;
    public static int frameCounter;
    private static int[] menuEntries;
    private static int[] menuStack;
    private static int scrollLine;
    private static int visibleLines;
    private static int entryCount;
    private static int selectedEntry;
    private static int menuDepth;
    private static int visibleEntries;
    private static int maxVisibleEntries;
    private static int loadProgress;
    private static short[] loadingText;
    static int level;
    /**
     * Camera position in fixed point where 1024 units make one tile, as the shifts by 10 and the
     * masking with ~0x3ff in startLevel show.
     */
    static int cameraX;
    static int cameraY;
    private static int startCameraY;
    static int mapWidth;
    private static int mapHeight;
    private static int entityCount;
    /**
     * Entities in load order; stored target references index this array until buildEntityLists
     * remaps them and then drops it.
     */
    private static Entity[] loadedEntities;
    static int entityCapacity;
    /**
     * Runtime table split by group: group g uses indices from groupEnds[g-1] (0 for group 0) up to
     * groupEnds[g], and the table holds groupEnds[7] slots.
     */
    private static Entity[] entities;
    static int specialCount;
    private static int[] specialSlots;
    static int actorCount;
    private static int[] actorSlots;
    static int triggerCount;
    /**
     * Types 110 to 119 live only here, never in entities, and their index field is their position
     * in this array.
     */
    static Entity[] triggers;
    static int groupedCount;
    private static int[] groupedSlots;
    private static int[] groupEnds;
    private static long levelTime;
    private static int levelTicks;
    private static byte levelFlags;
    static boolean standardLevel;
    static int stateTimer;
    static int defaultTimer;
    private static int cameraMode;
    private static int timer;
    private static int[] levelCameraOffsets;
    static boolean levelFinished;
    static int currentMapWidth;
    private static int introTimer;
    static int fadeAlpha;
    static boolean needsRepaint;
    static Entity focusedEntity;
    /**
     * Indexed by params[3] of a type-110 trigger; in each step whose first value is above 1,
     * step[2] is an entity reference.
     */
    private static int[][][] scriptTable;
    private static int scrollSpeed;

    // 释放大部分图片资源 Release most image resources
    private static void freeImages() {
        // Slots 0, 45, 55 and 59 stay untouched, while 54 and 58 keep their objects but lose their
        // data; every other slot is set to null.
        for (int i = 0; i < 60; i++) {
            if (i == 54 || i == 58) {
                images[i].data = null;
            }
            if (i != 45 && i != 0 && i != 55 && i != 54 && i != 59 && i != 58) {
                images[i] = null;
            }
        }
        System.gc();
        try {
            // Pauses one second after requesting collection; an interrupt is ignored and the
            // method returns either way.
            Thread.sleep(1000L);
            return;
        } catch (Exception e) {
            return;
        }
    }

    // 绘制加载进度条 Draw the loading progress bar
    private static void drawLoadingBar(Graphics graphics, int total) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(16777215);
        // The frame is three quarters of the screen width, centred, and 10 pixels high; at width
        // 240 it is 180 wide starting at x 30.
        graphics.drawRect(screenWidth - 3 * (screenWidth >> 2) >> 1, screenHeight - 10 >> 1, 3 * (screenWidth >> 2), 10);
        if (loadingText != null) {
            TextRenderer.reset();
            TextRenderer.setFont(2);
            TextRenderer.drawText(graphics, loadingText, screenWidth >> 1, (screenHeight - 10 >> 1) - TextRenderer.lineHeight, 1);
        }
        graphics.setColor(16711680);
        // Division happens before multiplying, so the step rounds down: width 240 and total 7 give
        // 180/7 = 25, and progress 3 gives 73 pixels.
        int barWidth = 3 * (screenWidth >> 2) / total * loadProgress - 2;
        // Because of that rounding the bar may stop short, so a finished load fills the whole
        // 179-pixel inner width.
        if (loadProgress >= total) {
            barWidth = 3 * (screenWidth >> 2) - 1;
        }
        graphics.fillRect((screenWidth - 3 * (screenWidth >> 2) >> 1) + 1, (screenHeight - 10 >> 1) + 1, barWidth, 9);
    }

    private static void layoutTextView() {
        TextRenderer.reset();
        TextRenderer.setFont(2);
        // Height left for text after margins, one title line, the header and frame 5 of
        // images[55].
        int textHeight = screenHeight - 16 - TextRenderer.lineHeight - headerHeight - 2 - images[55].getFrameHeight(5, 0);
        // Screens under 200 pixels tall use a fixed 48-pixel margin instead.
        if (screenHeight < 200) {
            textHeight = screenHeight - 48;
        }
        visibleLines = textHeight / TextRenderer.lineHeight;
        scrollLine = 0;
        // The visible text is only rebuilt for menu page 5 while in state 4.
        if (gameState == 4 && menuStack[menuDepth] == 5) {
            refreshTextView();
        }
    }

    // 计算菜单可见行数 Compute how many menu rows fit on screen
    private static void layoutMenu() {
        TextRenderer.reset();
        TextRenderer.setFont(2);
        int rowHeight;
        // Rows start at 1.5 line heights (line height 12 gives 18) and grow to three quarters of
        // frame 1 of images[55] when three such rows still fit.
        if ((rowHeight = TextRenderer.lineHeight * 3 / 2) * 3 <= screenHeight - headerHeight - 16 && rowHeight < 3 * images[55].getFrameHeight(1, 0) / 4) {
            rowHeight = 3 * images[55].getFrameHeight(1, 0) / 4;
        }
        // Only 8, 7, 5, 3 or 2 rows are chosen; 6 and 4 are never picked.
        if (rowHeight << 3 <= screenHeight - headerHeight - 16) {
            maxVisibleEntries = 8;
        } else if (rowHeight * 7 <= screenHeight - headerHeight - 16) {
            maxVisibleEntries = 7;
        } else if (rowHeight * 5 <= screenHeight - headerHeight - 16) {
            maxVisibleEntries = 5;
        } else if (rowHeight * 3 <= screenHeight - headerHeight - 16) {
            maxVisibleEntries = 3;
        } else {
            maxVisibleEntries = 2;
        }
        // A list longer than the limit needs room for two frame-7 markers and an extra row, so one
        // entry is dropped.
        if (entryCount > maxVisibleEntries && maxVisibleEntries * rowHeight >= screenHeight - headerHeight - 16 - 2 * images[55].getFrameHeight(7, 1) - rowHeight) {
            maxVisibleEntries--;
        }
        if (maxVisibleEntries * rowHeight > screenHeight - headerHeight - 32) {
            maxVisibleEntries--;
        }
        if (gameState == 4) {
            // Counts entries from index 1 up to the selected one, leaving out the last two;
            // entries with flag 0x400 or value 43 count only on menu 18.
            int count = 0;
            for (int i = 1; i < menuEntries.length - 2; i++) {
                if ((menuEntries[i] & 0x400) == 0 && menuEntries[i] != 43) {
                    count++;
                } else if (menuStack[menuDepth] == 18) {
                    count++;
                }
                if (i == selectedEntry) {
                    break;
                }
            }
            if (count > maxVisibleEntries) {
                visibleEntries = maxVisibleEntries;
                return;
            }
            visibleEntries = count;
            return;
        }
    }

    // 开始关卡并设置镜头 Start a level and set up the camera
    private static void startLevel(long time) {
        frameCounter = 0;
        levelTicks = 0;
        levelTime = 0L;
        levelFlags = 0;
        focusedEntity = null;
        currentMapWidth = mapWidth;
        cameraX = 0;
        // The camera starts at the bottom of the map.
        cameraY = mapHeight - (viewTilesY << 10);
        // The table value is in units of 8 tiles: value 2 gives 16 tiles, 16384 units. Subtracting
        // at most cameraY keeps cameraY from going negative. level must be 1 or more.
        int offset = levelCameraOffsets[level - 1] << 3 << 10;
        if (cameraY > 0) {
            cameraY -= Math.min(cameraY, offset);
        }
        if (player != null) {
            player.reset();
        }
        fadeAlpha = 255;
        startCameraY = cameraY;
        if (cameraMode > 0) {
            // 镜头跟随玩家并限制在地图内 Camera follows the player, clamped to the map
            int targetX = player.x - 12288;
            int newCameraY = cameraY;
            int newCameraX = targetX;
            int maxX = currentMapWidth - (viewTilesX << 10);
            int maxY = mapHeight - (viewTilesY << 10);
            if (newCameraX < 0) {
                newCameraX = 0;
            }
            if (newCameraX > maxX) {
                newCameraX = maxX;
            }
            if (newCameraY < 0) {
                newCameraY = 0;
            }
            if (newCameraY > maxY) {
                newCameraY = maxY;
            }
            cameraX = newCameraX;
            cameraY = newCameraY;
            // Snaps both coordinates down to a whole tile.
            cameraX &= ~0x3ff;
            cameraY &= ~0x3ff;
        } else {
            centerCamera(cameraX, cameraY);
        }
        applyCamera();
        loadedLevel = level;
        changeMode(1);
        levelFinished = false;
        introTimer = 40;
        if (level == 5) {
            scrollSpeed = 1024;
        }
        // Levels 15 and 22 are the only ones not marked standard.
        if (level != 15 && level != 22) {
            standardLevel = true;
        } else {
            standardLevel = false;
        }
        initLevelState();
        gameState = 7;
        needsRepaint = true;
        fadeAlpha = 255;
        timer = defaultTimer;
    }

    // 在槽位表中写入实体索引 Store an entity index in the first free slot
    private static int assignSlot(int entityIndex, int[] slots) {
        int i;
        int slot;
        // Reuses the first entry that is negative or refers to an emptied entities slot. With no
        // such entry, i equals slots.length and the write throws, so callers size the table with
        // the matching count.
        for (i = 0; i < slots.length && (slot = slots[i]) >= 0 && entities[slot] != null; i++) {}
        slots[i] = entityIndex;
        return i;
    }

    static void addEntity(Entity entity) {
        if (entity == null) {
            return;
        }
        int start = 0;
        // Limits the search to the entity's own group range.
        if (entity.group > 0) {
            start = groupEnds[entity.group - 1];
        }
        int end = groupEnds[entity.group];
        for (; start < end && entities[start] != null; start++) {}
        // Type 99 is recorded here and still goes on to the checks below, because this test has no
        // else.
        if (entity.type == 99) {
            assignSlot(start, specialSlots);
        }
        if (entity.type == 26) {
            assignSlot(start, groupedSlots);
        } else if (entity.isActor() && (level != 2 || entity.type != 11)) {
            ((Actor) entity).slot = assignSlot(start, actorSlots);
        }
        entities[start] = entity;
        // The stored index is what buildEntityLists later uses to turn load-order references into
        // runtime positions.
        entities[start].index = start;
    }

    // 建立实体表并把加载时的索引转换为运行时索引
    // Build entity tables and remap load-time indices to runtime indices
    private static void buildEntityLists() {
        int triggerIndex = 0;
        if (specialCount > 0) {
            specialSlots = new int[specialCount];
            for (int i = 0; i < specialCount; i++) {
                specialSlots[i] = -1;
            }
        }
        if (actorCount > 0) {
            actorSlots = new int[actorCount];
            for (int i = 0; i < actorCount; i++) {
                actorSlots[i] = -1;
            }
        }
        if (groupedCount > 0) {
            groupedSlots = new int[groupedCount];
            for (int i = 0; i < groupedCount; i++) {
                groupedSlots[i] = -1;
            }
        }
        // groupEnds[7] is the end of the last group and so the table size.
        entities = new Entity[entityCapacity = groupEnds[7]];
        if (triggerCount > 0) {
            triggers = new Entity[triggerCount];
        }
        for (int i = 0; i < entityCount; i++) {
            Entity entity;
            // Null entries go to addEntity, which ignores them.
            if ((entity = loadedEntities[i]) != null && entity.type >= 110 && entity.type <= 119) {
                entity.index = triggerIndex;
                triggers[triggerIndex++] = entity;
            } else {
                addEntity(entity);
            }
        }
        // Remapping runs only after every entity is placed, so each referenced entity already has
        // its runtime index; 255 means no target.
        for (int i = 0; i < entityCount; i++) {
            Entity entity;
            int target;
            if ((entity = loadedEntities[i]) != null && (entity.type == 95 || entity.type == 43 || entity.hasTarget()) && (target = entity.params[3]) != 255) {
                entity.params[3] = loadedEntities[target].index;
            }
        }
        for (int i = 0; i < triggerCount; i++) {
            Entity trigger;
            if ((trigger = triggers[i]).type == 115) {
                int target;
                // Type 115 keeps its target in params[4]; type 110 keeps targets in params[5] and
                // params[9] and also remaps its script steps.
                if ((target = trigger.params[4]) != 255) {
                    trigger.params[4] = loadedEntities[target].index;
                }
            } else if (trigger.type == 110) {
                int target;
                if ((target = trigger.params[5]) != 255) {
                    trigger.params[5] = loadedEntities[target].index;
                }
                int secondTarget;
                if ((secondTarget = trigger.params[9]) != 255) {
                    trigger.params[9] = loadedEntities[secondTarget].index;
                }
                int[][] steps = scriptTable[trigger.params[3]];
                for (int j = 0; j < steps.length; j++) {
                    int[] step;
                    if ((step = steps[j])[0] > 1) {
                        step[2] = loadedEntities[step[2]].index;
                    }
                }
            }
        }
        // Drops the load-order array once no reference still needs it.
        loadedEntities = null;
        entityCount = 0;
    }
}
