/*
 * Runs the camera, entity update, save/restore and tile-map rendering for a game canvas, sharing
 * all state through static fields. Positions and camera coordinates are fixed point with 10
 * fractional bits, and tiles are 8 pixels square. The play area is the screen minus a 20-pixel
 * strip. loadLevel2 parses a level into levelIndexData, and expandMap sizes the map and the camera
 * limits. updateCamera then moves the camera each update and calls updateViewport, which scrolls a
 * wrapping off-screen tile buffer via scrollMap and drawMapArea. drawMap copies that buffer to the
 * screen in up to four pieces.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameApp extends Canvas implements Runnable {
    public static final int[] colorPalette;

    public static final int[] cosTable;

    public static final int[] angleTable;

    public static long elapsedTicks;

    public static long keyMaskHigh;

    public static int actionFlags;

    public static int screenWidth;

    public static int screenHeight;

    public static Wolfman midlet;

    public static long cameraTimer;

    public static int killCount;

    public static int currentLevel2;

    public static Image splashImage;

    public static int level;

    public static int levelIndex;

    private static GameModule module;

    private static boolean canRetreat;

    public static int frameCount;

    public static byte[] headerData;

    public static Camera camera;

    public static int entityCount;

    public static Unit[] entities;

    public static int itemSpriteCount;

    public static int portalSpriteCount;

    public static int alertLevel;

    public static int scrollY;

    public static int enemyCount;

    public static Unit[] enemies;

    public static Unit[] bullets;

    public static byte[] mapData;

    public static byte[] tileData;

    public static short[] tileXs;

    public static short[] tileYs;

    public static boolean bufferFull;

    public static int fixedCount;

    public static Unit[] fixedSprites;

    public static Unit player;

    /**
     * Camera position in 1/1024-pixel units, so cameraX >> 10 is the left edge of the view in
     * pixels.
     */
    public static int cameraX;

    public static int cameraY;

    /**
     * Fixed-point camera limits set by expandMap, for example (60 * 8 - 176) << 10 = 311296 for a
     * 60-column map on a 176-pixel screen.
     */
    public static int maxCameraX;

    public static int maxCameraY;

    /**
     * Added to the camera on every updateCamera call, then multiplied by -3/4, so it produces a
     * decaying back-and-forth shake.
     */
    public static int cameraVelX;

    public static int cameraVelY;

    public static SpriteShape[] spriteSheets;

    public static byte[] mapBuffer;

    public static short bossStage;

    public static boolean scrollLocked;

    public static boolean clampX;

    public static int clampMinX;

    public static int clampMaxX;

    public static int gameState;

    /**
     * Countdown in camera updates. While it is above zero, updateCamera aims at Unit.lastEvent and
     * Unit.lastAction instead of the player.
     */
    public static int activeIndex;

    /**
     * Counted down once per camera update while play is active. Reaching zero costs the player all
     * remaining health and restarts the round.
     */
    public static int cursorX;

    public static final byte[] fontData;

    public static int bufferCols;

    public static int[] indexMap;

    /**
     * Map column and row of the buffer's first logical tile. The buffer spans (screenWidth + 7) /
     * 8 + 1 columns and (play height + 7) / 8 + 1 rows.
     */
    public static int bufferOriginX;

    public static int bufferOriginY;

    /**
     * Buffer column and row where the tile at bufferOriginX and bufferOriginY is stored. The
     * buffer is a ring, so logical tile x lives at (x - origin + wrap) modulo the buffer size.
     */
    public static int bufferWrapX;

    public static int bufferWrapY;

    /**
     * One tile value per map cell, stored row-major with mapWidth3 cells per row.
     */
    public static byte[] levelIndexData;

    public static short mapCols;

    public static short mapRows;

    /**
     * When false, the next scrollMap redraws the whole buffer instead of only the newly exposed
     * strips.
     */
    public static boolean mapDirty;

    public static Image bufferImage;

    public static Graphics bufferGraphics;

    public static short mapWidth3;

    public static short mapHeight;

    public static Image[] images;

    public static int gridWidth;

    public static int gridHeight;

    public static int actionType;

    public static int shakeOffset;

    /**
     * Read cursor into levelBytes2. It is advanced by readUnsignedByte and by the explicit skips
     * in loadLevel2.
     */
    public static int cellPadding;

    public static byte[] levelBytes2;

    public static int frame;

    public static byte[] saveBuffer;

    public static boolean dirty2;

    /**
     * Draws the sprite stored at slot index. The slot's pixel position is shifted by the camera,
     * plus 4 pixels down, and the frame's offsets give its bounding box. The draw is skipped when
     * that box lies wholly outside 0..screenWidth by 0..screenHeight.
     */
    private static void drawSprite(Camera view, int index) {
        int baseX = GameApp.tileXs[index] - (GameApp.cameraX >> 10);
        int baseY = GameApp.tileYs[index] - (GameApp.cameraY >> 10) + 4;
        byte sheet = GameApp.mapData[index];
        byte frameIndex = GameApp.tileData[index];
        // Only the first shape of the frame is used for the box and the culling test. The whole
        // frame is still drawn at the base point.
        short shape = GameApp.spriteSheets[sheet].frames[frameIndex][0];
        int left = baseX - GameApp.spriteSheets[sheet].offsetX(shape);
        int top = baseY - GameApp.spriteSheets[sheet].offsetY(shape);
        if (left <= GameApp.screenWidth && top <= GameApp.screenHeight) {
            short shapeWidth = GameApp.spriteSheets[sheet].widths[shape];
            short shapeHeight = GameApp.spriteSheets[sheet].heights[shape];
            if (left + shapeWidth >= 0 && top + shapeHeight >= 0) {
                GameApp.spriteSheets[sheet].draw(view.graphics, frameIndex, 0, baseX, baseY, 0);
                return;
            }

            return;
        }

        return;
    }
    /**
     * Runs one update pass over enemies, the player and entities, then removes entities flagged
     * removed and appends the sprites queued in fixedSprites. bufferFull is true for the passes
     * and false before the queued sprites are added.
     */
    private static void updateEntities() {
        GameApp.bufferFull = true;
        for (int i = 0; i < GameApp.enemyCount; i++) {
            // Only enemies of kind 107 are handled here. Their visible flag comes from isIgnored,
            // and onEnterView is called only when that flag is true.
            if (GameApp.enemies[i] != null && GameApp.enemies[i].kind == 107) {
                GameApp.enemies[i].visible = GameApp.enemies[i].isIgnored();
                if (GameApp.enemies[i].visible) {
                    GameApp.enemies[i].onEnterView();
                }
            }
        }

        GameApp.player.updateHitbox();
        for (int i = 0; i < GameApp.entityCount; i++) {
            if (GameApp.entities[i] != null) {
                GameApp.entities[i].updateVisibility();
            }
        }

        GameApp.player.onEnterView();
        for (int i = 0; i < GameApp.entityCount; i++) {
            if (GameApp.entities[i] != null && GameApp.entities[i].removed) {

                removeEntity(GameApp.entities[i]);
                // i steps back so the same slot is examined again after removeEntity. This matters
                // if removal moves a later entity into that slot.
                --i;
            }
        }

        GameApp.bufferFull = false;
        // Queued sprites are added only after the removal loop, so they are not updated in the
        // pass that queued them. The queue is emptied afterwards.
        for (int i = 0; i < GameApp.fixedCount; i++) {
            addEntity(GameApp.fixedSprites[i]);
            GameApp.fixedSprites[i] = null;
        }

        GameApp.fixedCount = 0;
        // roundCounter grows by one per update while Unit.fired is set, stopping at 3.
        if (Unit.fired && Unit.roundCounter < 3) {

            Unit.roundCounter++;
        }

        return;
    }


    /**
     * Handles a few key-driven shortcuts and the countdown timer, then computes a target point
     * from the player or a forced focus. It moves the camera toward that target, applies shake
     * velocity, clamps, and refreshes the tile buffer.
     */
    public static void updateCamera() {
        // Key bit 8192 ends the level early only when no enemies remain and Unit.currentLevel is
        // negative. It switches to mode 12 with levelIndex 101 and returns before any camera
        // movement.
        if (isKeyDown(8192L, 8192L) && Unit.enemyCount <= 0 && Unit.currentLevel < 0) {
            TextAudio.stopCurrent();
            levelIndex = 101;
            setMode(12, 1);
            setHoldTimer(3);
            return;
        }
        if (GameApp.canRetreat && (GameApp.actionFlags & 1) != 0) {
            if (isKeyDown(2L, 2L)) {
                Unit.health = 200;
                Unit.savedFlags = 80;
            } else if (isKeyDown(8L, 8L)) {
                Unit.startRound(true);
            }
        }
        // The countdown pauses while scrollLocked is set. It never runs in level 20, when health
        // is zero, or when Unit.swapped is set.
        if (Unit.health > 0 && GameApp.gameState == 1 && GameApp.level != 20 && !Unit.swapped) {
            if (GameApp.cursorX <= 0) {
                GameApp.player.takeHit(Unit.health);
                GameApp.player.setAnimationCode(0);
                GameApp.mapBuffer = null;
                Unit.kills = 0;
                Unit.healCount = 0;
                Unit.startRound(false);
                return;
            }

            if (!GameApp.scrollLocked) {
                GameApp.cursorX--;
            }
        }

        int offsetX = 0;
        int offsetY = 0;
        int targetX;
        int targetY;
        if (GameApp.activeIndex > 0) {
            GameApp.activeIndex--;
            targetX = Unit.lastEvent;
            targetY = Unit.lastAction;
        } else if (Unit.currentLevel >= 0 && Unit.lastEvent >= 0 && Unit.lastAction >= 0) {
            targetX = Unit.lastEvent;
            targetY = Unit.lastAction;
        } else {
            // Vertical target: the player's posY, minus half the actor's height for most actions
            // or plus it for actions 32 and 40 to 42, then minus half the play height. Actor type
            // 0 is 4 tiles tall, so the shift is 4 * 8 / 2 = 16 pixels, or 16384 in fixed point.
            targetY = (
                (
                    Unit.currentAction != 32
                        && (Unit.currentAction < 40 || Unit.currentAction > 42)
                        && (
                            Unit.currentAction != 99
                                || (Unit.pendingCode != 32 && (Unit.pendingCode < 40 || Unit.pendingCode > 42))
                        )
                )
                    ? (
                        GameApp.player.posY
                            - ((GameApp.player.actorType == 0 ? 4 : 5) * 8 >> 1 << 10)
                    )
                    : (
                        GameApp.player.posY
                            + ((GameApp.player.actorType == 0 ? 4 : 5) * 8 >> 1 << 10)
                    )
            )
                - ((GameApp.screenHeight - 20) / 2 + (offsetY >> 1) << 10);
            int basePos;
            int span;
            int divisor;
            // Horizontal target keeps the player a fraction of the screen from the left edge. With
            // a 176-pixel screen in state 1 that is 44 pixels when flag bit 1 is clear and 132
            // when it is set. In other states it is 58 or 117 pixels.
            if (GameApp.gameState == 1) {
                if ((GameApp.player.flags & 1) == 0) {
                    basePos = GameApp.player.posX;
                    span = GameApp.screenWidth;
                    divisor = 4;
                } else {
                    basePos = GameApp.player.posX;
                    span = 3 * GameApp.screenWidth;
                    divisor = 4;
                }
            } else {
                if ((GameApp.player.flags & 1) == 0) {
                    basePos = GameApp.player.posX;
                    span = GameApp.screenWidth;
                } else {
                    basePos = GameApp.player.posX;
                    span = 2 * GameApp.screenWidth;
                }
                divisor = 3;
            }
            targetX = basePos - (offsetX + span / divisor << 10);
        }

        if (targetX < 0) {
            targetX = 0;
        }

        if (targetX > GameApp.maxCameraX) {
            targetX = GameApp.maxCameraX;
        }

        if (targetY < 0) {
            targetY = 0;
        }

        if (targetY > GameApp.maxCameraY) {
            targetY = GameApp.maxCameraY;
        }

        // horizontal camera movement is limited to 32 pixels per update
        if (targetX > GameApp.cameraX && targetX - GameApp.cameraX > 32768) {
            targetX = GameApp.cameraX + 32768;
        }

        if (targetX < GameApp.cameraX && GameApp.cameraX - targetX > 32768) {
            targetX = GameApp.cameraX - 32768;
        }

        // The camera eases toward the target only when Unit.currentLevel is negative. cameraY
        // moves a quarter of the way and cameraX half of it, so from 0 toward 20480 cameraX
        // becomes 10240. Otherwise only the velocity below moves it.
        if (Unit.currentLevel < 0) {
            GameApp.cameraY = 3 * GameApp.cameraY + targetY >> 2;
            GameApp.cameraX = GameApp.cameraX + targetX >> 1;
        }

        GameApp.cameraX += GameApp.cameraVelX;
        GameApp.cameraY += GameApp.cameraVelY;
        // The sign flips and the size shrinks to three quarters each call, for example 4096, then
        // -3072, then 2304.
        GameApp.cameraVelX = -(3 * GameApp.cameraVelX) >> 2;
        GameApp.cameraVelY = -(3 * GameApp.cameraVelY) >> 2;
        // Optional horizontal bounds in pixels keep the whole screen width inside
        // clampMinX..clampMaxX.
        if (GameApp.clampX) {
            if (GameApp.cameraX < GameApp.clampMinX << 10) {
                GameApp.cameraX = GameApp.clampMinX << 10;
            }

            if (GameApp.cameraX + (GameApp.screenWidth << 10) > GameApp.clampMaxX << 10) {
                GameApp.cameraX = GameApp.clampMaxX - GameApp.screenWidth << 10;
            }
        }

        // Masking with -1024 clears the 10 fraction bits, so the camera always rests on a whole
        // pixel before the tile buffer is scrolled.
        GameApp.cameraX &= -1024;

        GameApp.cameraY &= -1024;

        if (GameApp.cameraX < 0) {
            GameApp.cameraX = 0;
        }

        if (GameApp.cameraY < 0) {
            GameApp.cameraY = 0;
        }

        if (GameApp.cameraX > GameApp.maxCameraX - GameApp.screenWidth) {
            GameApp.cameraX = GameApp.maxCameraX - GameApp.screenWidth;
        }

        if (GameApp.cameraY > GameApp.maxCameraY - (GameApp.screenHeight - 20)) {
            GameApp.cameraY = GameApp.maxCameraY - (GameApp.screenHeight - 20);
        }

        GameApp.cameraY &= -1024;

        updateViewport();
        return;
    }

    /**
     * Resets the player's animation if a player exists, clears dirty2 and calls resetSelection.
     */
    public static void pauseGame2() {
        if (GameApp.player != null) {
            GameApp.player.resetAnimation();
        }

        GameApp.dirty2 = false;
        resetSelection();
        return;
    }

    /**
     * Converts milliseconds to camera updates at ten per second, for example 500 ms gives 5. The
     * value is only taken when activeIndex is negative.
     */
    public static void setShakeDelay(int millis) {
        if (GameApp.activeIndex < 0) {
            GameApp.activeIndex = millis * 10 / 1000;
        }

        return;
    }

    /**
     * Serialises every live entity in two passes. The first writes each entity into a 100-byte
     * scratch array only to add up the returned lengths. The second writes them back to back into
     * an array of exactly that size. Both passes walk the entities in the same order, so the
     * offsets line up.
     */
    public static byte[] saveEntities() {
        int total = 0;
        byte[] probe = new byte[100];
        for (int i = 0; i < GameApp.entityCount; i++) {
            if (GameApp.entities[i] != null) {
                total += GameApp.entities[i].writeState(probe, 0);
            }
        }

        byte[] data = new byte[total];
        int offset = 0;
        for (int i = 0; i < GameApp.entityCount; i++) {
            if (GameApp.entities[i] != null) {
                offset += GameApp.entities[i].writeState(data, offset);
            }
        }

        return data;
    }

    /**
     * Restores entities from saveEntities output. Every current entity is first flagged removed.
     * Then each record is read: a 2-byte uid and a 2-byte kind, followed by state that readState
     * consumes and measures. A null array leaves everything untouched.
     */
    private static void loadEntities(byte[] data) {
        int pos = 0;
        if (data == null) {
            return;
        }

        for (int i = 0; i < GameApp.entityCount; i++) {
            if (GameApp.entities[i] != null) {
                GameApp.entities[i].removed = true;
            }
        }

        while (pos < data.length) {
            short uid = ByteReader.readShort(data, pos);
            pos += 2;
            short kind = ByteReader.readShort(data, pos);
            pos += 2;
            int found = 0;
            for (int i = 0; i < GameApp.entityCount; i++) {
                if (GameApp.entities[i] != null && GameApp.entities[i].uid == uid) {
                    pos += GameApp.entities[i].readState(data, pos);
                    found = 1;
                    break;
                }
            }

            // When no live entity has the uid, the record is read into a new Unit built from kind
            // so that pos still advances past it. This method keeps no reference to that Unit.
            if (found == 0) {
                Unit unit;
                pos += (unit = new Unit(kind, 0, 0, 0, 0)).readState(data, pos);
            }
        }

        return;
    }

    /**
     * The buffer is one tile wider and taller than the rounded-up view, for example 184 by 200
     * pixels for a 176 by 208 screen. It is only rebuilt when missing or forced.
     */
    private static void createBuffer(boolean force) {
        if (GameApp.bufferImage == null || force) {
            GameApp.bufferImage = Image.createImage(((GameApp.screenWidth + 8 - 1) / 8 + 1) * 8, ((GameApp.screenHeight - 20 + 8 - 1) / 8 + 1) * 8);
            GameApp.bufferGraphics = GameApp.bufferImage.getGraphics();
        }

        return;
    }

    /**
     * Parses a level resource with readUnsignedByte, which advances cellPadding. After a 4-byte
     * skip come a count-prefixed list of settings and a flag byte. Next are the map width and
     * height as low-byte-first 16-bit values, then the tile bytes, and for packed levels a 2-bit
     * plane. It always returns true.
     */
    private static boolean loadLevel2() {
        cellPadding = 0;
        loadText("l", 21, angleTable);
        levelBytes2 = ResourceLoader.loadResource(fontData[indexMap[GameApp.bufferCols] * 3 + 0]);
        cellPadding += 4;
        clearTextCache();
        short count;
        // settings needs at least four entries, since indices 0, 2 and 3 are read below.
        short[] settings = new short[count = readUnsignedByte(levelBytes2)];
        for (int i = 0; i < count; i++) {
            settings[i] = readUnsignedByte(levelBytes2);
        }

        GameApp.bossStage = settings[3];
        readUnsignedByte(levelBytes2);
        GameApp.mapDirty = false;
        GameApp.gridWidth = settings[0];
        GameApp.gridHeight = settings[2];
        short packed = readUnsignedByte(levelBytes2);
        GameApp.mapWidth3 = readUnsignedByte(levelBytes2);
        // The width is read low byte first, so bytes 64 and 1 give 64 + 256 = 320 columns.
        GameApp.mapWidth3 += readUnsignedByte(levelBytes2) << 8;
        GameApp.mapHeight = readUnsignedByte(levelBytes2);
        GameApp.mapHeight += readUnsignedByte(levelBytes2) << 8;
        readUnsignedByte(levelBytes2);
        readUnsignedByte(levelBytes2);
        GameApp.levelIndexData = new byte[GameApp.mapWidth3 * GameApp.mapHeight];
        readTiles();

        if (packed == 1) {
            int total;
            GameApp.saveBuffer = new byte[total = GameApp.mapWidth3 * GameApp.mapHeight];
            int quarter = total >> 2;
            // each byte holds four 2-bit values, highest bits first
            for (int i = 0; i < quarter; i++) {
                if (GameApp.levelBytes2[GameApp.cellPadding + i] != 0) {
                    for (int k = 0; k < 4; k++) {
                        GameApp.saveBuffer[(i << 2) + k] = (byte) (GameApp.levelBytes2[GameApp.cellPadding + i] >> (3 - k) * 2 & 3);
                    }
                }
            }

            GameApp.cellPadding += quarter;
        }

        // The raw level bytes are dropped once parsing is done.
        GameApp.levelBytes2 = null;
        return true;
    }

    /**
     * Reads one byte per map cell in row-major order. The value 255 leaves the cell at its current
     * value, which is zero in the freshly allocated array.
     */
    private static void readTiles() {
        int index = 0;
        int count = GameApp.mapWidth3 * GameApp.mapHeight;
        int value;
        int pending = 0;
        for (int i = 0; i < count; i++) {
            value = readUnsignedByte(GameApp.levelBytes2);
            int target = i;
            if (value != 255) {
                GameApp.levelIndexData[target] = (byte) value;

            }
        }

        return;
    }

    /**
     * Clearing mapDirty means the next scroll rebuilds the whole buffer.
     */
    private static void unloadLevel2() {
        GameApp.mapDirty = false;
        GameApp.levelIndexData = null;
        if (GameApp.images != null) {
            for (int i = 0; i < GameApp.images.length; i++) {
                GameApp.images[i] = null;
            }

            GameApp.images = null;
        }

        return;
    }

    /**
     * When frame is above 1, each map row is repeated frame times side by side, so a 20-column map
     * with frame 3 becomes 60 columns wide. It then fixes mapCols, mapRows and the fixed-point
     * camera limits from the final size.
     */
    private static void expandMap() {
        if (GameApp.frame > 1) {
            byte[] expanded = new byte[GameApp.mapWidth3 * GameApp.mapHeight * GameApp.frame];
            int pos = 0;
            for (int row = 0; row < GameApp.mapHeight; row++) {
                for (int rep = 0; rep < GameApp.frame; rep++) {
                    System.arraycopy(GameApp.levelIndexData, row * GameApp.mapWidth3, expanded, pos, GameApp.mapWidth3);
                    pos += GameApp.mapWidth3;
                }
            }

            GameApp.levelIndexData = expanded;
            GameApp.mapWidth3 *= GameApp.frame;
        }

        GameApp.mapCols = GameApp.mapWidth3;
        GameApp.mapRows = GameApp.mapHeight;
        GameApp.maxCameraX = GameApp.mapCols * 8 - GameApp.screenWidth << 10;
        GameApp.maxCameraY = GameApp.mapRows * 8 - (GameApp.screenHeight - 20) << 10;
        GameApp.maxCameraY &= -1024;
        return;
    }

    /**
     * Reads the byte at cellPadding as 0..255 and advances the cursor by one, so a stored -1 comes
     * back as 255.
     */
    private static short readUnsignedByte(byte[] data) {
        short value = (short) data[GameApp.cellPadding];
        GameApp.cellPadding++;
        if (value < 0) {
            value += 256;
        }

        return value;
    }

    /**
     * Stores the camera's whole-pixel position in actionType and shakeOffset and brings the buffer
     * in line with it. It then sets mapDirty, so later scrolls can be incremental.
     */
    private static void updateViewport() {
        GameApp.actionType = GameApp.cameraX >> 10;
        GameApp.shakeOffset = GameApp.cameraY >> 10;
        scrollMap();
        GameApp.mapDirty = true;
        return;
    }

    private static void paintMap(Graphics graphics) {
        drawMap(graphics);
        return;
    }

    /**
     * Keeps the ring buffer covering the view by comparing the pixel scroll with the buffer
     * origin. Moving left or up exposes strips at the start, which are redrawn after the origin
     * and wrap shift back. Moving past the spare slack on the right or bottom redraws strips at
     * the end. A jump of a full buffer width or height, or a cleared mapDirty, rebuilds
     * everything.
     */
    private static void scrollMap() {
        int dx;
        int full;
        if ((full = !GameApp.mapDirty ? 1 : 0) == 0) {
            int steps;
            // Example with 23 buffer columns and origin column 10, which is 80 pixels: scrolling
            // to pixel 75 gives dx -5 and steps (5 + 7) / 8 = 1. The origin becomes column 9 and
            // that single column is drawn.
            if ((dx = GameApp.actionType - GameApp.bufferOriginX * 8) < 0) {
                if ((steps = (-dx + 7) / 8) >= (GameApp.screenWidth + 8 - 1) / 8 + 1) {
                    full = 1;
                } else {
                    GameApp.bufferOriginX -= steps;
                    GameApp.bufferWrapX -= steps;
                    if (GameApp.bufferWrapX < 0) {
                        GameApp.bufferWrapX += (GameApp.screenWidth + 8 - 1) / 8 + 1;
                    }

                    int partial = 0;
                    // When the buffer rows would run past the bottom of the map, one row fewer is
                    // drawn.
                    if (GameApp.bufferOriginY + ((GameApp.screenHeight - 20 + 8 - 1) / 8 + 1) > GameApp.mapRows) {
                        partial = 1;
                    }

                    drawMapArea(GameApp.bufferOriginX, GameApp.bufferOriginY, steps, ((GameApp.screenHeight - 20 + 8 - 1) / 8 + 1) - partial);
                }
            } else if (dx > ((GameApp.screenWidth + 8 - 1) / 8 + 1) * 8 - GameApp.screenWidth) {
                if ((steps = (dx - 1) / 8) >= (GameApp.screenWidth + 8 - 1) / 8 + 1) {
                    full = 1;
                } else {
                    GameApp.bufferOriginX += steps;
                    GameApp.bufferWrapX += steps;
                    if (GameApp.bufferWrapX >= (GameApp.screenWidth + 8 - 1) / 8 + 1) {
                        GameApp.bufferWrapX -= (GameApp.screenWidth + 8 - 1) / 8 + 1;
                    }

                    int partial = 0;
                    if (GameApp.bufferOriginY + ((GameApp.screenHeight - 20 + 8 - 1) / 8 + 1) > GameApp.mapRows) {
                        partial = 1;
                    }

                    drawMapArea(GameApp.bufferOriginX + ((GameApp.screenWidth + 8 - 1) / 8 + 1) - steps, GameApp.bufferOriginY, steps, ((GameApp.screenHeight - 20 + 8 - 1) / 8 + 1) - partial);
                }
            }
        }

        if (full == 0) {
            int dy;
            int steps;
            if ((dy = GameApp.shakeOffset - GameApp.bufferOriginY * 8) < 0) {
                if ((steps = (-dy + 7) / 8) >= (GameApp.screenHeight - 20 + 8 - 1) / 8 + 1) {
                    full = 1;
                } else {
                    GameApp.bufferOriginY -= steps;
                    GameApp.bufferWrapY -= steps;
                    if (GameApp.bufferWrapY < 0) {
                        GameApp.bufferWrapY += (GameApp.screenHeight - 20 + 8 - 1) / 8 + 1;
                    }

                    drawMapArea(GameApp.bufferOriginX, GameApp.bufferOriginY, (GameApp.screenWidth + 8 - 1) / 8 + 1, steps);
                }
            } else if (dy > ((GameApp.screenHeight - 20 + 8 - 1) / 8 + 1) * 8 - (GameApp.screenHeight - 20)) {
                if ((steps = (dy - 1) / 8) >= (GameApp.screenHeight - 20 + 8 - 1) / 8 + 1) {
                    full = 1;
                } else {
                    GameApp.bufferOriginY += steps;
                    GameApp.bufferWrapY += steps;
                    if (GameApp.bufferWrapY >= (GameApp.screenHeight - 20 + 8 - 1) / 8 + 1) {
                        GameApp.bufferWrapY -= (GameApp.screenHeight - 20 + 8 - 1) / 8 + 1;
                    }

                    int partial = 0;
                    if (GameApp.bufferOriginY + ((GameApp.screenHeight - 20 + 8 - 1) / 8 + 1) > GameApp.mapRows) {
                        partial = 1;
                    }

                    drawMapArea(GameApp.bufferOriginX, GameApp.bufferOriginY + ((GameApp.screenHeight - 20 + 8 - 1) / 8 + 1) - steps, (GameApp.screenWidth + 8 - 1) / 8 + 1, steps - partial);
                }
            }
        }

        // A full rebuild puts the origin at the camera's tile. If that leaves too few map columns
        // or rows to fill the buffer, the origin is pulled back and the excess goes into the wrap
        // offset instead.
        if (full != 0) {
            GameApp.bufferOriginX = GameApp.actionType / 8;
            GameApp.bufferOriginY = GameApp.shakeOffset / 8;
            GameApp.bufferWrapX = 0;
            GameApp.bufferWrapY = 0;
            if (GameApp.bufferOriginX > GameApp.mapCols - ((GameApp.screenWidth + 8 - 1) / 8 + 1)) {
                GameApp.bufferWrapX = GameApp.bufferOriginX - (GameApp.mapCols - ((GameApp.screenWidth + 8 - 1) / 8 + 1));
                GameApp.bufferOriginX = GameApp.mapCols - ((GameApp.screenWidth + 8 - 1) / 8 + 1);
            }

            if (GameApp.bufferOriginY > GameApp.mapRows - ((GameApp.screenHeight - 20 + 8 - 1) / 8 + 1)) {
                GameApp.bufferWrapY = GameApp.bufferOriginY - (GameApp.mapRows - ((GameApp.screenHeight - 20 + 8 - 1) / 8 + 1));
                GameApp.bufferOriginY = GameApp.mapRows - ((GameApp.screenHeight - 20 + 8 - 1) / 8 + 1);
            }

            drawMapArea(GameApp.bufferOriginX, GameApp.bufferOriginY, (GameApp.screenWidth + 8 - 1) / 8 + 1, (GameApp.screenHeight - 20 + 8 - 1) / 8 + 1);
        }

        return;
    }

    /**
     * Draws map tiles x..x+w-1 by y..y+h-1 into the ring buffer, after clipping the range to the
     * columns and rows the buffer currently holds. Each tile is placed at its wrapped buffer
     * position. Separate loops handle a single column, a single row and a block.
     */
    private static void drawMapArea(int x, int y, int w, int h) {
        int endX = x + w;
        int endY = y + h;
        if (x < GameApp.bufferOriginX) {
            x = GameApp.bufferOriginX;
        }

        if (endX > GameApp.bufferOriginX + ((GameApp.screenWidth + 8 - 1) / 8 + 1)) {
            endX = GameApp.bufferOriginX + ((GameApp.screenWidth + 8 - 1) / 8 + 1);
        }

        if (y < GameApp.bufferOriginY) {
            y = GameApp.bufferOriginY;
        }

        if (endY > GameApp.bufferOriginY + ((GameApp.screenHeight - 20 + 8 - 1) / 8 + 1)) {
            endY = GameApp.bufferOriginY + ((GameApp.screenHeight - 20 + 8 - 1) / 8 + 1);
        }

        if (x < endX && y < endY) {
            setBufferClip(0, 0, ((GameApp.screenWidth + 8 - 1) / 8 + 1) * 8, ((GameApp.screenHeight - 20 + 8 - 1) / 8 + 1) * 8);
            int rowBase = y * GameApp.mapWidth3;
            // The buffer pixel for map column x is ((x - bufferOriginX + bufferWrapX) mod buffer
            // columns) * 8. The same rule applies to rows.
            int srcX = (x + (GameApp.bufferWrapX - GameApp.bufferOriginX)) % ((GameApp.screenWidth + 8 - 1) / 8 + 1) * 8;
            int srcY = (y + (GameApp.bufferWrapY - GameApp.bufferOriginY)) % ((GameApp.screenHeight - 20 + 8 - 1) / 8 + 1) * 8;
            // colOffset is x modulo the map width. When the column loop reaches mapWidth3 it
            // restarts at 0 and shortens colEnd to match, so a range crossing the right edge of
            // the map continues from its left edge.
            int colStart = x - x % GameApp.mapWidth3;
            int colEnd = endX - colStart;
            int colOffset = x - colStart;
            if (w == 1) {
                int dstY = srcY;
                for (int row = y; row < endY; row++) {
                    if (dstY >= ((GameApp.screenHeight - 20 + 8 - 1) / 8 + 1) * 8) {
                        dstY -= ((GameApp.screenHeight - 20 + 8 - 1) / 8 + 1) * 8;
                    }

                    int idx;
                    // Indices past the end of levelIndexData are skipped, so no tile is drawn for
                    // them.
                    if ((idx = colOffset + rowBase) < GameApp.levelIndexData.length) {
                        drawTile(GameApp.bufferGraphics, GameApp.levelIndexData[idx], srcX, dstY, idx);
                    }

                    rowBase += GameApp.mapWidth3;
                    dstY += 8;
                }
            } else if (h == 1) {
                int dstX = srcX;
                for (int col = colOffset; col < colEnd; col++) {
                    if (col == GameApp.mapWidth3) {
                        col = 0;
                        colEnd -= GameApp.mapWidth3;
                    }

                    if (dstX >= ((GameApp.screenWidth + 8 - 1) / 8 + 1) * 8) {
                        dstX -= ((GameApp.screenWidth + 8 - 1) / 8 + 1) * 8;
                    }

                    int idx;
                    if ((idx = col + rowBase) < GameApp.levelIndexData.length) {
                        drawTile(GameApp.bufferGraphics, GameApp.levelIndexData[idx], dstX, srcY, idx);
                    }

                    dstX += 8;
                }
            } else {
                int dstX = srcX;
                for (int col = colOffset; col < colEnd; col++) {
                    if (col == GameApp.mapWidth3) {
                        col = 0;
                        colEnd -= GameApp.mapWidth3;
                    }

                    if (dstX >= ((GameApp.screenWidth + 8 - 1) / 8 + 1) * 8) {
                        dstX -= ((GameApp.screenWidth + 8 - 1) / 8 + 1) * 8;
                    }

                    int colIndex = rowBase;
                    int dstY = srcY;
                    for (int row = y; row < endY; row++) {
                        if (dstY >= ((GameApp.screenHeight - 20 + 8 - 1) / 8 + 1) * 8) {
                            dstY -= ((GameApp.screenHeight - 20 + 8 - 1) / 8 + 1) * 8;
                        }

                        int idx;
                        if ((idx = col + colIndex) < GameApp.levelIndexData.length) {
                            drawTile(GameApp.bufferGraphics, GameApp.levelIndexData[idx], dstX, dstY, idx);
                        }

                        colIndex += GameApp.mapWidth3;
                        dstY += 8;
                    }

                    dstX += 8;
                }
            }
        }

        return;
    }
    // the tile buffer wraps around, so the visible area is copied in up to four pieces
    private static void drawMap(Graphics graphics) {
        int bufPx = GameApp.bufferWrapX * 8;
        int bufPy = GameApp.bufferWrapY * 8;
        int offX = (GameApp.bufferWrapX - GameApp.bufferOriginX) * 8 + GameApp.actionType;
        int offY = (GameApp.bufferWrapY - GameApp.bufferOriginY) * 8 + GameApp.shakeOffset;
        // Example: 184-pixel buffer, wrap 5 (bufPx 40), origin 10, scroll 83 gives offX = (5 - 10)
        // * 8 + 83 = 43. That is 43 or more and past the 8-pixel slack, so rightCut is 0 and the
        // view splits into 141 pixels from buffer x 43 and 35 pixels from buffer x 0.
        if (offX > ((GameApp.screenWidth + 8 - 1) / 8 + 1) * 8) {
            offX -= ((GameApp.screenWidth + 8 - 1) / 8 + 1) * 8;
        }

        if (offY > ((GameApp.screenHeight - 20 + 8 - 1) / 8 + 1) * 8) {
            offY -= ((GameApp.screenHeight - 20 + 8 - 1) / 8 + 1) * 8;
        }

        int rightCut = offX >= bufPx && offX > ((GameApp.screenWidth + 8 - 1) / 8 + 1) * 8 - GameApp.screenWidth ? 0 : 1;
        int bottomCut = offY >= bufPy && offY > ((GameApp.screenHeight - 20 + 8 - 1) / 8 + 1) * 8 - (GameApp.screenHeight - 20) ? 0 : 1;
        int srcX;
        int srcY;
        int regionW;
        int regionH;
        int clipX;
        int clipY;
        // A nonzero rightCut means no horizontal split and a nonzero bottomCut means no vertical
        // split. Each branch draws all but one piece at once and leaves the last one in the six
        // variables for the shared call below.
        if (rightCut != 0) {
            if (bottomCut != 0) {
                srcX = 0;
                srcY = 0;
                regionW = GameApp.screenWidth;
                regionH = GameApp.screenHeight - 20;
                clipX = 0 - offX;
                clipY = 0 - offY;
            } else {
                int cutH = ((GameApp.screenHeight - 20 + 8 - 1) / 8 + 1) * 8 - offY;
                drawClippedImage(0, 0, GameApp.screenWidth, cutH, 0 - offX, 0 - offY, graphics);
                srcX = 0;
                srcY = 0 + cutH;
                regionW = GameApp.screenWidth;
                regionH = GameApp.screenHeight - 20 - cutH;
                clipX = 0 - offX;
                int originY = 0;
                int shiftY = cutH;
                clipY = originY + shiftY;
            }
        } else if (bottomCut != 0) {
            int cutW = ((GameApp.screenWidth + 8 - 1) / 8 + 1) * 8 - offX;
            drawClippedImage(0, 0, cutW, GameApp.screenHeight - 20, 0 - offX, 0 - offY, graphics);
            srcX = 0 + cutW;
            srcY = 0;
            regionW = GameApp.screenWidth - cutW;
            regionH = GameApp.screenHeight - 20;
            clipX = 0 + cutW;
            clipY = 0 - offY;
        } else {
            int cutW = ((GameApp.screenWidth + 8 - 1) / 8 + 1) * 8 - offX;
            int cutH = ((GameApp.screenHeight - 20 + 8 - 1) / 8 + 1) * 8 - offY;
            drawClippedImage(0, 0, cutW, cutH, 0 - offX, 0 - offY, graphics);
            drawClippedImage(0 + cutW, 0, GameApp.screenWidth - cutW, cutH, 0 + cutW, 0 - offY, graphics);
            drawClippedImage(0, 0 + cutH, cutW, GameApp.screenHeight - 20 - cutH, 0 - offX, 0 + cutH, graphics);
            srcX = 0 + cutW;
            srcY = 0 + cutH;
            regionW = GameApp.screenWidth - cutW;
            regionH = GameApp.screenHeight - 20 - cutH;
            clipX = 0 + cutW;
            int originY = 0;
            int shiftY = cutH;
            clipY = originY + shiftY;
        }

        drawClippedImage(srcX, srcY, regionW, regionH, clipX, clipY, graphics);
        // After the last piece, the clip is set to the whole play area, 20 pixels short of the
        // screen height.
        setClipRect(0, 0, GameApp.screenWidth, GameApp.screenHeight - 20, graphics);
        return;
    }
}
