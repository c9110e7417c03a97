/*
 * Turns a level's object table in levelBytes into live game objects, and later tears them down
 * again. loadObjects runs twice over the same bytes. The first pass, with instantiate false,
 * records which sprite sets the level needs and loads the missing ones. The second pass builds
 * each Unit, registers it in the shared static lists and places the camera on the player. Both
 * passes must advance the read position by exactly the same amount for every record, because
 * Unit.loadLevel continues reading where the table ends. unloadLevel drops the per-level state and
 * sprite sets, and drawLayers interleaves map layer pieces with entities by depth when drawing.
 */
import javax.microedition.lcdui.Canvas;

/**
 * All level, camera and entity state is static, so only one level exists at a time and every
 * method here reads and writes these shared fields directly.
 */
public final class GameApp extends Canvas implements Runnable {

    public static final int[] colorPalette;
    public static final int[] cosTable;
    public static final int[] angleTable;

    private static long lastTickTime;
    private static long lastFrameTime;

    public static int screenWidth;
    public static int screenHeight;

    public static short idleLimit;
    public static long cameraTimer;
    public static int maxScore;

    public static int bestScore;

    public static boolean isRunning;

    private static Unit focusItem;

    public static boolean dirty;

    public static byte[] rawData;
    public static boolean[] tileFlags;
    public static int mapWidth;

    public static boolean[] loadedFlags;        // Sprite sets needed by the current level

    /* ─────────────────────── Entity system ─────────────────────── */

    public static int entityCount;
    /**
     * Every Unit created by loadObjects goes in here through addEntity; drawLayers walks the first
     * entityCount slots and skips null ones.
     */
    public static Unit[] entities;
    public static int itemSpriteCount;
    public static Unit[] itemSprites;
    public static int portalSpriteCount;
    public static Unit[] portalSprites;
    public static int alertLevel;
    public static Unit[] coinSprites;
    public static int scrollY;
    public static Unit[] specials;
    public static int enemyCount;
    public static Unit[] enemies;
    public static int actionCounter;
    public static Unit[] missiles;
    public static int blockSpriteCount;
    public static Unit[] blockSprites;
    public static int maxCount;
    public static Unit[] platformSprites;
    public static int enemySpriteCount;
    public static Unit[] enemySprites;
    public static int bulletCount;
    public static Unit[] bullets;
    /**
     * Serves as the fill count for pickupIndices: each type-99 record stores its record index at
     * this position and then advances the counter.
     */
    public static int pendingAction;
    public static int[] pickupIndices; /* indices of type-99 map objects */

    /**
     * Raised by type-99 records to the largest right edge (tx plus anim1) seen, shifted left by
     * 10; loadObjects only ever increases it.
     */
    public static int mapX;
    /**
     * Raised by type-99 records to the largest bottom edge (y plus anim2) seen, shifted left by
     * 10, in the same way mapX tracks the right edge.
     */
    public static int mapWidth2;
    public static int layerCount;
    /**
     * Per-level layer data, all cleared by unloadLevel; drawLayers compares depthKeys against each
     * entity's stepMap for the first layerCount pieces.
     */
    public static byte[] mapData;
    public static byte[] tileData;
    public static short[] tileXs;
    public static short[] tileYs;
    public static byte[] depthKeys;

    public static int fixedCount;
    public static Unit[] fixedSprites;

    /* ─────────────────────── Player ─────────────────────── */

    public static Unit player;

    /* ─────────────────────── Camera ─────────────────────── */

    public static int cameraX;
    /**
     * Like cameraX, this is a position shifted left by 10; loadObjects clamps both into
     * 0..maxCameraX and 0..maxCameraY when the player spawns.
     */
    public static int cameraY;
    public static int maxCameraX;
    public static int maxCameraY;

    public static SpriteShape[] spriteSheets; // Sprite data (null if not loaded)

    /* ─────────────────────── Level loading ─────────────────────── */

    public static byte[] levelBytes;              // Raw level data bytes

    /**
     * When this is 1, the loading pass of loadObjects also marks sprite set 44 as needed.
     */
    public static short bossStage;

    public static boolean clampX;

    /**
     * When this is 2, the player is not moved onto the ground at spawn; a type-203 record sets it
     * to 1 during the instantiating pass.
     */
    public static int gameState;
    public static int cursorX;

    public static final byte[] fontData;

    public static boolean attrs;
    public static int actionType;

    public static byte[] saveBuffer;

    public static int[] hitCounts;
    public static boolean battleNoEnemy;

    public static byte[] enabledFlags;

    public static int[] levelIds;                 // Sprite set ids, by sprite index

    /**
     * With instantiate false, this only marks the needed sprite sets in loadedFlags, skips each
     * payload and loads missing sheets at the end. With instantiate true, it builds the Units and
     * fills the typed lists. The sheets must already be loaded by then, because the default case
     * reads them in spawnHazards.
     */
    private static void loadObjects(boolean instantiate) {
        // The record count is always read from the fixed offset 6; pos is brought to 6 to match it
        // and then moved past the count byte, so the first record starts at offset 7.
        int pos = 2;

        pos += 4;
        short entityCount = ByteReader.readByte(levelBytes, 6);
        ++pos;
        // Reset in both passes; type-111 records advance it without creating a Unit.
        Unit.uidCounter = 0;
        // Only the loading pass clears the flags, so the marks it builds up stay in place for
        // unloadLevel when the level is later torn down.
        if (!instantiate) {
            for (int i = 0; i < 49; i++) {
                loadedFlags[i] = false;
            }
        }
        for (int i2 = 0; i2 < entityCount; i2++) {
            short type = ByteReader.readByte(levelBytes, pos);
            ++pos;
            short tx = ByteReader.readShort(levelBytes, pos);
            pos += 2;
            short ty = ByteReader.readShort(levelBytes, pos);
            pos += 2;
            // The stored y is 4 higher than the recorded ty; positions below are this value
            // shifted left by 10, e.g. ty 100 gives y 96 and posY 98304.
            short y = (short) (ty - 4);
            short anim = 0;
            short action = -1;
            short variant = 0;
            // Types 98 to 120 have no common header, so anim and variant stay 0 and action stays
            // -1 for them, and they mark no sprite set.
            if (type >= 98 && type <= 120) {
                // no payload for these types
            } else {
                // Common four-byte header: anim, action, one skipped byte, then variant. action
                // also indexes loadedFlags, so it must be below the array length; the later loops
                // only check 0 to 48.
                anim = ByteReader.readByte(levelBytes, pos);
                ++pos;
                action = ByteReader.readByte(levelBytes, pos);
                ++pos;
                ++pos;
                variant = ByteReader.readByte(levelBytes, pos);
                ++pos;
                // mark this sprite set as needed
                loadedFlags[action] = true;
            }
            Unit unit;
            // Every case must consume the same payload bytes whether or not it instantiates; one
            // byte too many or too few would shift every later record and the data handed to
            // Unit.loadLevel.
            switch (type) {
                case 0:
                    if (instantiate) {
                        // Tile-unit coordinates are shifted left by 10 to become unit positions.
                        player = new Unit(0, tx << 10, y << 10, action, variant);
                        Unit.player = player;
                        if (gameState != 2) {
                            player.seekGround();
                        }
                        // Places the player three quarters of the way across the screen and
                        // centred in the height less 20. For example, on a 240x320 screen cameraX
                        // = posX - (180 << 10) and cameraY = posY - (150 << 10), each then clamped
                        // to the level bounds.
                        cameraX = player.posX - (screenWidth * 3 / 4 << 10);
                        cameraY = player.posY - (0 + (screenHeight - 20) / 2 << 10);
                        if (cameraX < 0) {
                            cameraX = 0;
                        }
                        if (cameraX > maxCameraX) {
                            cameraX = maxCameraX;
                        }
                        if (cameraY < 0) {
                            cameraY = 0;
                        }
                        if (cameraY > maxCameraY) {
                            cameraY = maxCameraY;
                        }
                        // Clears the low 10 bits so the vertical camera position falls on a whole
                        // step, e.g. 154000 becomes 153600.
                        cameraY &= ~1023;
                        addEntity(player);
                        // The player record carries two extra bytes: a raw byte that sets flag bit
                        // 0 when it equals 1, and an event code passed to dispatchEvent.
                        if (levelBytes[pos++] == 1) {
                            player.flags |= 1;
                        }
                        Unit.currentAction = 0;
                        player.dispatchEvent(ByteReader.readByte(levelBytes, pos++));
                        Unit.grabbedUnit = null;
                        break;
                    } else {
                        // Skips the same two player bytes so the loading pass stays aligned.
                        pos += 2;
                        break;
                    }
                case 12:
                    if (instantiate) {
                        unit = new Unit(12, tx << 10, y << 10, action, variant);
                        unit.setAnimationCode(anim);
                        addEntity(unit);
                        break;
                    } else {
                        break;
                    }
                case 25:
                    // One payload byte, read before the instantiate check so both passes consume
                    // it.
                    short v5 = ByteReader.readByte(levelBytes, pos);
                    ++pos;
                    if (instantiate) {
                        unit = new Unit(25, tx << 10, y << 10, action, variant);
                        unit.seekGround();
                        unit.state[6] = v5;
                        addEntity(unit);
                        break;
                    } else {
                        break;
                    }
                case 31:
                    short v1 = ByteReader.readByte(levelBytes, pos);
                    ++pos;
                    short v2 = ByteReader.readByte(levelBytes, pos);
                    ++pos;
                    short v32 = ByteReader.readByte(levelBytes, pos);
                    ++pos;
                    if (instantiate) {
                        unit = new Unit(31, tx << 10, y << 10, action, variant);
                        unit.state[3] = v2;
                        unit.state[6] = v32;
                        // Each type-31 unit whose second byte is 3 adds one to Unit.reserve.
                        if (v2 == 3) {
                            Unit.reserve++;
                        }
                        unit.state[5] = v1;
                        unit.seekGround();
                        // The animation code is offset by the first payload byte, e.g. anim 4 with
                        // v1 2 sets code 6.
                        unit.setAnimationCode(anim + v1);
                        addEntity(unit);
                        break;
                    } else {
                        break;
                    }
                case 50:
                    short rt1 = ByteReader.readByte(levelBytes, pos);
                    ++pos;
                    // rt1 is capped at 5 because it later indexes Unit.thresholds.
                    if (rt1 > 5) {
                        rt1 = 5;
                    }
                    short rt2 = ByteReader.readByte(levelBytes, pos);
                    ++pos;
                    short rw = ByteReader.readByte(levelBytes, pos);
                    ++pos;
                    short rh = ByteReader.readByte(levelBytes, pos);
                    ++pos;
                    short rideH = ByteReader.readByte(levelBytes, pos);
                    ++pos;
                    // This record has 10 payload bytes in all: five single bytes, two shorts and a
                    // final byte.
                    short rideUpY = ByteReader.readShort(levelBytes, pos);
                    pos += 2;
                    short rideDownY = ByteReader.readShort(levelBytes, pos);
                    pos += 2;
                    byte rtrap = (byte) ByteReader.readByte(levelBytes, pos);
                    ++pos;
                    if (instantiate) {
                        unit = new Unit(50, tx << 10, y << 10, action, variant);
                        unit.state[1] = rt1;
                        unit.seekGround();
                        unit.variant = (byte) (rtrap + 1);
                        unit.setStateOnly(1);
                        unit.state[5] = unit.posX;
                        // The patrol range runs from the spawn X to rt2 times 8 further on. For
                        // example, rt2 3 adds 24 << 10 = 24576 to state[5].
                        unit.state[6] = unit.posX + (rt2 * 8 << 10);
                        // Width and height bytes are stored scaled by 10, e.g. 4 becomes 40.
                        unit.state[7] = rw * 10;
                        unit.state[8] = rh * 10;
                        unit.state[9] = unit.posY;
                        unit.state[11] = rideH;
                        unit.state[12] = rideUpY;
                        unit.state[17] = rideDownY;
                        // Called only after the range and ride fields state[5] to state[17] are
                        // filled in, since it runs on the unit as set up so far.
                        unit.extendPatrolRange();
                        unit.state[2] = Unit.thresholds[rt1];
                        // Only the first unit with the top rt1 value of 5 becomes Unit.selfRef;
                        // later ones leave it unchanged.
                        if (Unit.selfRef == null && rt1 == 5) {
                            Unit.selfRef = unit;
                        }
                        unit.state[16] = unit.state[2];
                        addEntity(unit);
                        break;
                    } else {
                        break;
                    }
                case 51:
                    byte arg = (byte) ByteReader.readByte(levelBytes, pos);
                    ++pos;
                    if (instantiate) {
                        unit = new Unit(51, tx << 10, y << 10, action, variant);
                        unit.setAnimationCode(anim);
                        // As with types 50 and 250, the stored variant is the payload byte plus
                        // one.
                        unit.variant = (byte) (arg + 1);
                        addEntity(unit);
                        break;
                    } else {
                        break;
                    }
                case 99:
                case 100:
                case 102:
                case 106:
                case 108:
                case 109:
                case 111:
                case 115:
                case 116:
                case 118:
                case 119:
                case 120:
                    // These types carry two bytes in place of the common header, and a few of them
                    // carry more. The skip branch below must mirror each of these sizes exactly.
                    if (instantiate) {
                        short anim1 = ByteReader.readByte(levelBytes, pos);
                        ++pos;
                        short anim2 = ByteReader.readByte(levelBytes, pos);
                        ++pos;
                        // Type 111 advances Unit.uidCounter and creates no unit, and the
                        // unit-creation code below is skipped.
                        if (type == 111) {
                            Unit.uidCounter++;
                            break;
                        }
                        unit = new Unit(type, tx << 10, y << 10, -1, variant);
                        unit.state[1] = anim1;
                        unit.state[2] = anim2;
                        switch (type) {
                            case 99:
                                // Stores the record index i2, not the entity index, for each
                                // type-99 object.
                                pickupIndices[pendingAction] = i2;
                                pendingAction++;
                                // Extends the recorded extent when this object reaches further.
                                // For example, tx 100 with anim1 40 gives 140 << 10 = 143360.
                                if (mapX < tx + anim1 << 10) {
                                    mapX = tx + anim1 << 10;
                                }
                                if (mapWidth2 < y + anim2 << 10) {
                                    mapWidth2 = y + anim2 << 10;
                                }
                                break;
                            case 102:
                                unit.state[3] = ByteReader.readByte(levelBytes, pos);
                                ++pos;
                                break;
                            case 106:
                                unit.state[3] = ByteReader.readByte(levelBytes, pos);
                                ++pos;
                                break;
                            case 109:
                                unit.state[3] = levelBytes[pos++];
                                break;
                            case 115:
                                unit.state[3] = ByteReader.readByte(levelBytes, pos);
                                ++pos;
                                break;
                            case 116:
                                // The type-116 payload after the two common bytes is 18 bytes:
                                // four shorts and ten single bytes, stored into state slots in
                                // this order.
                                unit.state[3] = ByteReader.readShort(levelBytes, pos);
                                pos += 2;
                                unit.state[4] = ByteReader.readByte(levelBytes, pos);
                                ++pos;
                                unit.state[5] = ByteReader.readShort(levelBytes, pos);
                                pos += 2;
                                unit.state[6] = ByteReader.readShort(levelBytes, pos);
                                pos += 2;
                                unit.state[7] = ByteReader.readShort(levelBytes, pos);
                                pos += 2;
                                unit.state[13] = ByteReader.readByte(levelBytes, pos);
                                ++pos;
                                unit.state[8] = ByteReader.readByte(levelBytes, pos);
                                ++pos;
                                unit.state[9] = ByteReader.readByte(levelBytes, pos);
                                ++pos;
                                unit.state[10] = ByteReader.readByte(levelBytes, pos);
                                ++pos;
                                unit.state[12] = ByteReader.readByte(levelBytes, pos);
                                ++pos;
                                unit.state[11] = ByteReader.readByte(levelBytes, pos);
                                ++pos;
                                unit.state[14] = ByteReader.readByte(levelBytes, pos);
                                ++pos;
                                unit.state[15] = ByteReader.readByte(levelBytes, pos);
                                ++pos;
                                unit.state[16] = ByteReader.readByte(levelBytes, pos);
                                ++pos;
                                // These two values are scaled by 10 once all bytes are read, e.g.
                                // 7 becomes 70.
                                unit.state[13] *= 10;
                                unit.state[15] *= 10;
                                break;
                            case 120:
                                unit.state[4] = ByteReader.readByte(levelBytes, pos);
                                ++pos;
                                break;
                        }
                        addEntity(unit);
                        break;
                    } else {
                        // Skips the two common bytes, then the per-type extra: one byte for 102,
                        // 106, 109, 115 and 120, and 18 bytes for 116.
                        pos += 2;
                        switch (type) {
                            case 102:
                                ++pos;
                                // continue moves straight to the next record, the same as breaking
                                // out of the outer switch here.
                                continue;
                            case 106:
                                ++pos;
                                continue;
                            case 109:
                                ++pos;
                                continue;
                            case 115:
                                ++pos;
                                continue;
                            case 116:
                                pos += 18;
                                continue;
                            case 120:
                                ++pos;
                                continue;
                        }
                        continue;
                    }
                case 117:
                    // Type 117 has 12 payload bytes: three single bytes, four shorts and a final
                    // direction byte.
                    short rowW = ByteReader.readByte(levelBytes, pos);
                    ++pos;
                    short rowH = ByteReader.readByte(levelBytes, pos);
                    ++pos;
                    short rowX = ByteReader.readByte(levelBytes, pos);
                    ++pos;
                    short heldY = ByteReader.readShort(levelBytes, pos);
                    pos += 2;
                    short bottomY = ByteReader.readShort(levelBytes, pos);
                    pos += 2;
                    short upY = ByteReader.readShort(levelBytes, pos);
                    pos += 2;
                    short downY = ByteReader.readShort(levelBytes, pos);
                    pos += 2;
                    short startDir = ByteReader.readByte(levelBytes, pos);
                    ++pos;
                    if (instantiate) {
                        unit = new Unit(117, tx << 10, y << 10, -1, variant);
                        unit.state[1] = rowW;
                        unit.state[2] = rowH;
                        unit.state[3] = rowX;
                        unit.state[7] = heldY;
                        unit.state[4] = bottomY;
                        unit.state[5] = upY;
                        unit.state[6] = downY;
                        unit.state[8] = startDir;
                        // setPhase(0) runs only after state[1] to state[8] are filled in from the
                        // payload.
                        unit.setPhase(0);
                        addEntity(unit);
                        break;
                    } else {
                        break;
                    }
                case 121:
                    short cfgSpanRow = ByteReader.readByte(levelBytes, pos);
                    ++pos;
                    short cfgWParam = ByteReader.readByte(levelBytes, pos);
                    ++pos;
                    short cfgSpacing = ByteReader.readByte(levelBytes, pos);
                    ++pos;
                    short cfgPatX = ByteReader.readShort(levelBytes, pos);
                    pos += 2;
                    short v21 = ByteReader.readByte(levelBytes, pos);
                    ++pos;
                    if (instantiate) {
                        unit = new Unit(121, tx << 10, y << 10, action, variant);
                        unit.state[1] = cfgSpanRow;
                        unit.state[3] = cfgWParam;
                        unit.state[4] = cfgSpacing;
                        unit.state[6] = cfgPatX;
                        unit.state[2] = v21;
                        unit.state[12] = 0;
                        // Combines two bytes into one value, e.g. span 3 and param 2 give 23.
                        // state[10] becomes 1 only when that sum is 0.
                        unit.state[7] = cfgSpanRow + cfgWParam * 10;
                        unit.state[10] = unit.state[7] == 0 ? 1 : 0;
                        unit.setAnimState(0);
                        // Type-121 units are registered both in bullets and in the main entity
                        // list.
                        bullets[bulletCount++] = unit;
                        addEntity(unit);
                        break;
                    } else {
                        break;
                    }
                case 122:
                    short v22 = ByteReader.readByte(levelBytes, pos);
                    ++pos;
                    short v16 = ByteReader.readShort(levelBytes, pos);
                    pos += 2;
                    short v17 = ByteReader.readByte(levelBytes, pos);
                    ++pos;
                    short v8 = ByteReader.readByte(levelBytes, pos);
                    ++pos;
                    if (instantiate) {
                        unit = new Unit(122, tx << 10, y << 10, action, variant);
                        unit.snapToLeftX();
                        unit.snapToBottomY();
                        unit.state[1] = v17;
                        unit.state[2] = v16;
                        unit.state[3] = v22;
                        unit.state[4] = v8;
                        unit.state[7] = anim;
                        // Raises the unit by 4 << 10 after snapping it to its bottom edge.
                        unit.posY -= 4096;
                        // A value of 1 becomes 2 unscaled, and larger values are scaled by 10 (3
                        // gives 30). A zero or negative value marks state[9] as -500.
                        if (v17 > 0) {
                            if (unit.state[1] == 1) {
                                unit.state[1] = 2;
                                unit.state[9] = 2;
                            } else {
                                unit.state[9] = v17 * 10;
                                unit.state[1] = v17 * 10;
                            }
                        } else {
                            unit.state[9] = -500;
                        }
                        // The combo mode is 1 only when the last payload byte is 1; any other
                        // value selects 2.
                        unit.triggerCombo(v8 == 1 ? 1 : 2);
                        addEntity(unit);
                        blockSprites[blockSpriteCount++] = unit;
                        break;
                    } else {
                        break;
                    }
                case 123:
                    short v12 = ByteReader.readByte(levelBytes, pos);
                    ++pos;
                    short v9 = ByteReader.readShort(levelBytes, pos);
                    pos += 2;
                    short v10 = ByteReader.readByte(levelBytes, pos);
                    ++pos;
                    short v24 = ByteReader.readByte(levelBytes, pos);
                    ++pos;
                    if (instantiate) {
                        unit = new Unit(123, tx << 10, y << 10, action, variant);
                        // Any nonzero byte is normalised to 1, and this flag then picks link mode
                        // 1 or 2.
                        unit.state[5] = v12 == 0 ? 0 : 1;
                        unit.state[7] = 1;
                        unit.state[1] = v9;
                        unit.state[3] = v10;
                        unit.state[4] = v24;
                        unit.updateLinks(unit.state[5] == 1 ? 1 : 2);
                        addEntity(unit);
                        // Type-123 units go into missiles, counted by actionCounter.
                        missiles[actionCounter++] = unit;
                        break;
                    } else {
                        break;
                    }
                case 125:
                    short v27 = ByteReader.readByte(levelBytes, pos);
                    ++pos;
                    short v23 = ByteReader.readByte(levelBytes, pos);
                    ++pos;
                    short v18 = ByteReader.readByte(levelBytes, pos);
                    ++pos;
                    short v25 = ByteReader.readByte(levelBytes, pos);
                    ++pos;
                    if (instantiate) {
                        unit = new Unit(125, tx << 10, y << 10, action, variant);
                        unit.state[3] = v27;
                        unit.state[1] = v18;
                        unit.state[2] = v23;
                        unit.state[4] = v25;
                        int i4 = unit.state[2];
                        // Only when state[2] is 8, the unit snaps to whichever side of its 8-unit
                        // cell is nearer. tx 12 gives 4 and snaps left; tx 13 gives 5 and snaps
                        // right.
                        if (i4 == 8) {
                            if (tx % 8 <= 4) {
                                unit.snapToLeftX();
                            } else if (tx % 8 > 4) {
                                unit.snapToRightX();
                            }
                        }
                        // As for type 122, a positive value is scaled by 10, and zero or below
                        // becomes -500.
                        if (v18 > 0) {
                            unit.state[5] = v18 * 10;
                        } else {
                            unit.state[5] = -500;
                        }
                        unit.setAnimPhase(1);
                        addEntity(unit);
                        // Only units whose first byte is 1 are added to platformSprites, and all
                        // of them join the entity list.
                        if (v27 == 1) {
                            platformSprites[maxCount++] = unit;
                            break;
                        } else {
                            break;
                        }
                    } else {
                        break;
                    }
                case 126:
                    short v26 = ByteReader.readByte(levelBytes, pos);
                    ++pos;
                    short v28 = ByteReader.readByte(levelBytes, pos);
                    ++pos;
                    short alertType = ByteReader.readByte(levelBytes, pos);
                    ++pos;
                    if (instantiate) {
                        unit = new Unit(126, tx << 10, y << 10, action, variant);
                        unit.seekGround();
                        unit.snapToLeftX();
                        unit.state[1] = v26;
                        unit.state[2] = v28;
                        unit.state[3] = alertType;
                        unit.setMode(0);
                        addEntity(unit);
                        // Type-126 units go into enemySprites.
                        enemySprites[enemySpriteCount++] = unit;
                        break;
                    } else {
                        break;
                    }
                case 128:
                    if (instantiate) {
                        unit = new Unit(128, tx << 10, y << 10, action, variant);
                        unit.setAnimationCode(anim);
                        addEntity(unit);
                        break;
                    } else {
                        break;
                    }
                case 201:
                    if (instantiate) {
                        unit = new Unit(201, tx << 10, y << 10, action, variant);
                        unit.setAnimationCode(anim);
                        addEntity(unit);
                        break;
                    } else {
                        break;
                    }
                case 203:
                    if (instantiate) {
                        ++pos;
                        ++pos;
                        // This record creates no unit: on the instantiating pass it switches
                        // gameState to 1 and sets cursorX, and both passes consume its two bytes.
                        gameState = 1;
                        cursorX = 1500;
                        break;
                    } else {
                        pos += 2;
                        break;
                    }
                case 250:
                    short turboWSpeed = ByteReader.readByte(levelBytes, pos);
                    ++pos;
                    byte tdir = (byte) ByteReader.readByte(levelBytes, pos);
                    ++pos;
                    short rDist = ByteReader.readByte(levelBytes, pos);
                    ++pos;
                    if (instantiate) {
                        unit = new Unit(250, tx << 10, y << 10, action, variant);
                        unit.state[1] = turboWSpeed;
                        // Stores the start and end X shifted left by 10, e.g. tx 10 and speed 4
                        // give state[4] 10240 and state[3] (10 + 32) << 10 = 43008.
                        unit.state[2] = y << 10;
                        unit.state[3] = tx + turboWSpeed * 8 << 10;
                        unit.state[4] = tx << 10;
                        unit.state[8] = rDist;
                        unit.variant = (byte) (tdir + 1);
                        unit.setState(1);
                        addEntity(unit);
                        break;
                    } else {
                        break;
                    }
                case 252:
                    short baspXSpeed = ByteReader.readByte(levelBytes, pos);
                    ++pos;
                    short knockback = ByteReader.readByte(levelBytes, pos);
                    ++pos;
                    short spawnDelay = ByteReader.readByte(levelBytes, pos);
                    ++pos;
                    if (instantiate) {
                        unit = new Unit(252, tx << 10, y << 10, action, variant);
                        unit.state[2] = baspXSpeed;
                        // Same span rule as type 250: the end lies speed times 8 past tx.
                        unit.state[3] = tx + baspXSpeed * 8 << 10;
                        unit.state[4] = tx << 10;
                        unit.state[5] = knockback;
                        unit.state[6] = spawnDelay;
                        unit.setActiveAction(0);
                        addEntity(unit);
                        break;
                    } else {
                        break;
                    }
                case 253:
                    if (instantiate) {
                        unit = new Unit(253, tx << 10, y << 10, action, variant);
                        unit.setAnimationCode(anim);
                        unit.state[2] = 1;
                        unit.setStateSimple(0);
                        addEntity(unit);
                        break;
                    } else {
                        break;
                    }
                default:
                    if (instantiate) {
                        // Any other type, including the 98-to-120 types without a case, gets its
                        // animation code set. spawnHazards may then mark map tiles from its
                        // current frame.
                        unit = new Unit(type, tx << 10, y << 10, action, variant);
                        unit.setAnimationCode(anim);
                        spawnHazards(unit);
                        addEntity(unit);
                        break;
                    } else {
                        break;
                    }
            }
        }
        // Unit.loadLevel continues reading the level data from the position just past the last
        // object record.
        Unit.loadLevel(instantiate, pos);
        if (!instantiate) {
            // Sets 3, 27, 36 and 43, plus 44 on a boss stage, are always marked, whatever the
            // records name.
            if (bossStage == 1) {
                loadedFlags[44] = true;
            }
            loadedFlags[3] = true;
            loadedFlags[27] = true;
            loadedFlags[36] = true;
            loadedFlags[43] = true;
            // The text load and clearTextCache enclose the sheet loading.
            loadText("s", 38, colorPalette);
            for (int i5 = 0; i5 < 49; i5++) {
                // Only flagged sets with no sheet yet are loaded; a sheet still held from an
                // earlier level is reused, not reloaded.
                if (loadedFlags[i5] && spriteSheets[i5] == null) {
                    loadSpriteData(levelIds[i5], i5, true, false, 0);
                }
            }
            clearTextCache();
        }
    }

    /**
     * Marks map tiles under the hotspots of the unit's current animation frame. Sheet 18 writes
     * flag 3, sheet 19 writes 5 and sheet 21 writes 1; units on other sheets change nothing. The
     * unit's sheet must already be loaded.
     */
    private static void spawnHazards(Unit unit) {
        int state = 0;
        SpriteShape si = spriteSheets[unit.spriteSheetIndex];
        // Picks the shape index drawn for the unit's current animation and frame; the hotspot
        // arrays are indexed by it.
        short srcRef = si.frameTable[unit.animIndex][unit.frameIndex];
        switch (unit.spriteSheetIndex) {
            case 18:
                state = 3;
                break;
            case 19:
                state = 5;
                break;
            case 21:
                if (si.hotspotsX[srcRef] == null) {
                    return;
                }
                state = 1;
                break;
            default:
                return;
        }
        if (si.hotspotsX[srcRef] == null) {
            return;
        }
        // A set flag bit mirrors each hotspot: bit 0 subtracts the X offset and bit 1 subtracts
        // the Y offset. For example, posX 10240 with hotspot X 6 maps to 16384, or to 4096 when
        // mirrored.
        for (int i = 0; i < si.hotspotsX[srcRef].length; i++) {
            int tile_pos = getTileIndex((unit.flags & 1) == 0 ? unit.posX + (si.hotspotsX[srcRef][i] << 10) : unit.posX - (si.hotspotsX[srcRef][i] << 10), (unit.flags & 2) == 0 ? unit.posY + (si.hotspotsY[srcRef][i] << 10) : unit.posY - (si.hotspotsY[srcRef][i] << 10));
            setTileFlags(tile_pos, (byte) state);
        }
    }

    /**
     * Must run before the next loadObjects(false), which clears loadedFlags, because the flags
     * tell which sprite sets the old level brought in.
     */
    private static void unloadLevel() {
        mapData = null;
        tileData = null;
        tileXs = null;
        tileYs = null;
        depthKeys = null;
        if (loadedFlags != null) {
            for (int i = 0; i < 49; i++) {
                if (loadedFlags[i] && spriteSheets[i] != null) {
                    // Sets 0, 17 and 36 are never unloaded here, so they stay loaded across
                    // levels.
                    if (i != 36 && i != 0 && i != 17) {
                        unloadSpriteSet(i);
                    }
                }
            }
        }
        // Set 3 is always forced on by loadObjects, so it is dropped whether or not its flag is
        // set.
        if (spriteSheets[3] != null) {
            unloadSpriteSet(3);
        }
        // Drops every per-level list and the Unit statics that point into them, so the old units
        // can be reclaimed.
        entityCount = 0;
        entities = null;
        player = null;
        itemSpriteCount = 0;
        itemSprites = null;
        portalSpriteCount = 0;
        portalSprites = null;
        scrollY = 0;
        specials = null;
        alertLevel = 0;
        coinSprites = null;
        enemyCount = 0;
        enemies = null;
        fixedCount = 0;
        fixedSprites = null;
        Unit.blockSprites_ = null;
        layerCount = 0;
        Unit.grabbedUnit_ = null;
        Unit.linkedUnit = null;
        Unit.player = null;
        Unit.roundLeader = null;
        missiles = null;
        blockSprites = null;
        platformSprites = null;
        enemySprites = null;
        bullets = null;
        saveBuffer = null;
        Unit.roundLengths = null;
        Unit.roundEndIds = null;
        Unit.roundLoops = null;
        Unit.spawnPointsX = (int[][]) null;
        Unit.spawnPointsY = (int[][]) null;
        Unit.roundEvents = (int[][][]) null;
        Unit.linkedIds = null;
        pickupIndices = null;
        hitCounts = null;
        // Requests a collection right after releasing the level's arrays and units.
        System.gc();
    }

    /**
     * Draws entities and map layer pieces merged by depth. Each layer piece whose depth key is
     * below an entity's stepMap is drawn before that entity. Equal keys draw after it because the
     * test is strict. With keys 2, 5, 9 and entities at 4 and 7, the order is piece 0, entity 4,
     * piece 1, entity 7, piece 2.
     */
    private static void drawLayers(Camera g) {
        int i2 = 0;
        for (int i = 0; i < entityCount; i++) {
            if (entities[i] != null) {
                while (i2 < layerCount && depthKeys[i2] < entities[i].stepMap) {
                    drawSprite(g, i2);
                    i2++;
                }
                entities[i].render(g);
            }
        }
        // Any layer pieces deeper than the last entity are drawn after all entities.
        while (i2 < layerCount) {
            drawSprite(g, i2);
            i2++;
        }
    }

}
