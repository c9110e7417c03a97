/*
 * Reads one level's object records out of the byte buffer levelBytes and turns them into Unit objects
 * placed in the static registries that the rest of the game reads. loadLevel walks the records
 * once in either of two modes: with spawn false it only marks which sprite indices the level uses
 * in visitedFlags and then loads those sprites; with spawn true it builds, configures and
 * registers each unit. Both modes must consume exactly the same bytes per record, because
 * Unit.loadWaves resumes parsing at the offset the record loop leaves behind. Positions are stored
 * as fixed-point values shifted left by 10, so one map unit is 1024 internal units, and the camera
 * fields are seeded from the player's record.
 */
import java.io.InputStream;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

/**
 * GameCanvas subclass that is also Runnable; almost all of its state is static, so loadLevel and
 * the Unit class read and write the same fields directly instead of going through an instance.
 */
public final class GameScreen extends GameCanvas implements Runnable {

    public static GameScreen instance;

    /**
     * One flag per sprite index; loadLevel sets an entry for each record's state byte and for a
     * few fixed indices, then loads sprite data for every set entry that has no sprite yet.
     */
    public static boolean[] visitedFlags;
    public static boolean hasPacks;
    public static boolean clampCamera;
    public static boolean dirtyFlag;
    private static boolean resuming;
    private static boolean flagO;
    private static boolean flagP;
    public static boolean fastForward;
    public static boolean gameOver;
    public static boolean storageDisabled = false;
    private static boolean cheatsEnabled;

    public static int activeLayer;
    public static int screenWidth;
    public static int screenHeight;
    public static int gameMode;
    public static int lives;
    public static int score;
    public static int coins;
    public static int bonusTime;
    public static int canvasFlags;
    public static int hazardMaxY;
    public static short headerWidth;

    public static int collisionCount;
    public static int platformCount;
    public static int hazardCount;
    public static int hazardMaxX;
    public static int maxCamY;
    public static int timeLeft;
    public static int selectedItem;
    public static int conveyorCount;
    public static int bulletCount;
    public static int bulletCount2;
    public static int bullets2Count;
    public static int launcherCount;
    public static int cannonCount;

    /**
     * The loop in loadLevel clears and checks 48 entries of visitedFlags, so the array must hold
     * at least 48 flags and every state byte in the level data must stay below its length.
     */
    public static int pendingTrack;
    public static int pendingRepeats;
    public static int camX;
    public static int maxCamX;

    public static int lineHeight;

    public static long levelStartTime;
    public static long elapsedTicks;
    private static long lastInputTime;

    private static short[] charPageIndex;
    private static short cameraX;
    private static short cameraY;
    private static short[] frameTimes;

    private static byte midiVolume;

    /**
     * The spawn pass of loadLevel writes the type-0 unit here and into Unit.player, so both always
     * point to the same object.
     */
    public static Unit player;
    /**
     * Each registry below is filled by loadLevel at the index held by its paired counter, which is
     * then incremented: bullets2 with bullets2Count, platforms with platformCount, conveyors with
     * conveyorCount, crates with bulletCount2, bullets with bulletCount, launchers with
     * launcherCount and cannons with cannonCount.
     */
    public static Unit[] actors;
    public static Unit[] platforms;
    public static Unit[] conveyors;
    public static Unit[] crates;
    public static Unit[] bullets;
    public static Unit[] bullets2;
    public static Unit[] launchers;
    public static Unit[] cannons;
    /**
     * Each entry is a four-short rectangle {left, top, right, bottom} in map units, built from a
     * type-111 record; collisionCount holds how many entries are filled.
     */
    public static short[][] collisionMap;
    /**
     * Holds the record index i, not a unit reference, of each type-99 record, with hazardCount as its
     * fill count.
     */
    public static int[] hazardIndices;
    /**
     * Level data that loadLevel parses; its layout is a record count at byte 6, the records from
     * byte 7 on, and then the wave data handed to Unit.loadWaves.
     */
    public static byte[] levelBytes;
    public static byte[][] levelData;
    public static byte[][] packNames;
    public static Entity[] sprites2;
    public static int[] availableEntries;
    public static int[] spriteSetIds;
    public static String baseName;

    /**
     * Constant tables; SPRITE_BOUNDS is passed to openResourceSet together with the value 50 at the end of the
     * non-spawn pass of loadLevel.
     */
    public static final int[] FONT_BOUNDS = {0, 3};
    public static final int[] SPRITE_BOUNDS = {0, 2, 4, 6, 8, 10, 12, 14, 16, 18, 20, 22, 24, 26, 28, 30, 32, 34, 36, 37, 38, 40, 42, 44, 46, 48, 50, 50};
    public static final int[] TILE_BOUNDS = {0, 3, 4};

    private static InputStream trackStream;
    private static Player musicPlayer;

    /**
     * Parses every object record in levelBytes. When spawn is false no units are created: it clears
     * visitedFlags, marks the flags named by the records plus a fixed set, shows text and loads
     * the marked sprites, then calls initLevelState. When spawn is true it creates units, fills
     * their state2 slots from the record fields, resolves the companion's links and seeds the
     * camera from the player's position. In both modes it ends by handing the final offset to
     * Unit.loadWaves.
     */
    private static void loadLevel(boolean spawn) {
        // pos goes 2, then 6, then 7. The record count is the byte at offset 6, so the first
        // record starts at offset 7, directly after it.
        int pos = 2;
        pos += 4;
        short count = readUnsignedByte(levelBytes, 6);
        pos++;

        // In the spawn pass every type-111 record increments globalCooldown, so after this reset
        // it ends up equal to the number of rectangles added to collisionMap.
        Unit.globalCooldown = 0;

        // Only the non-spawn pass starts from a cleared set, so in that pass the flags reflect
        // exactly this level's records plus the fixed indices set after the loop.
        if (!spawn) {
            for (int i = 0; i < 48; i++) visitedFlags[i] = false;
        }

        // Each record starts with a type byte and two little-endian shorts for x and y. The rest
        // of its length depends on the type, and every case below must advance pos past all of it.
        for (int i = 0; i < count; i++) {
            short type = readUnsignedByte(levelBytes, pos);
            pos++;
            short x = readShortLE(levelBytes, pos);
            pos += 2;
            short rawY = readShortLE(levelBytes, pos);
            pos += 2;
            // The stored y is moved up 4 units before any conversion; for example rawY 100 gives y
            // 96, which becomes 98304 after the shift by 10.
            short y = (short) (rawY - 4);
            short state2;
            short state;
            short oid;
            // Types 98 to 120 have only the 5-byte common header: their state is -1, and state2
            // and oid are 0. All other types add four more bytes: a frame byte (state2), a state
            // byte, one ignored byte and an oid byte, for a 9-byte header.
            if (type >= 98 && type <= 120) {
                state2 = 0;
                state = -1;
                oid = 0;
            } else {
                state2 = readUnsignedByte(levelBytes, pos);
                pos++;
                state = readUnsignedByte(levelBytes, pos);
                pos++;
                // one byte of the record is skipped
                pos++;
                oid = readUnsignedByte(levelBytes, pos);
                pos++;
                // The state byte is used directly as an index into visitedFlags, which links each
                // record to a sprite slot for the non-spawn loading loop.
                visitedFlags[state] = true;
            }

            Unit unit;

            // In every case, fields that sit in the record are read or skipped outside the spawn
            // test, or skipped with the same byte count in the else branch, so that pos stays
            // aligned in both passes.
            switch (type) {
                case 0:
                    if (spawn) {
                        unit = new Unit(0, x << 10, y << 10, state, oid);
                        player = unit;
                        Unit.player = unit;

                        // The player unit is initialized only outside mode 2. gameMode can already
                        // be changed at this point by earlier type-111 or type-203 records in the
                        // same loop.
                        if (gameMode != 2) {
                            unit.initUnit();
                        }

                        // The shift has lower precedence than the arithmetic, so this is posX
                        // minus (3*screenWidth/4) << 10. For example, screenWidth 176 gives 132
                        // units, or 135168, which places the player three quarters of the way
                        // across the view.
                        camX = unit.posX - (3 * screenWidth / 4 << 10);
                        // Vertical offset that centres the player in a view 20 pixels shorter than
                        // the screen: screenHeight 208 gives (188/2) << 10 = 96256.
                        activeLayer = unit.posY - ((screenHeight - 20) / 2 + 0 << 10);

                        // Both axes are clamped to the range 0 to maxCamX horizontally and 0 to
                        // maxCamY vertically. Both bounds must already be set before the player
                        // record is read, or the clamp uses stale values.
                        if (camX < 0) {
                            camX = 0;
                        }

                        if (camX > maxCamX) {
                            camX = maxCamX;
                        }

                        if (activeLayer < 0) {
                            activeLayer = 0;
                        }

                        if (activeLayer > maxCamY) {
                            activeLayer = maxCamY;
                        }

                        // Clears the low 10 bits so the vertical offset falls on a whole map unit;
                        // for example 100000 becomes 99328, which is 97 times 1024.
                        activeLayer &= ~0x3ff;
                        addObject(unit);
                        // Two more bytes follow the header for the player: a flag byte, where a
                        // value of 1 sets bit 1 of unit.flags, and a mode byte passed to setMode.
                        // The else branch skips the same two bytes.
                        if (levelBytes[pos++] == 1) {
                            unit.flags |= 1;
                        }

                        // Resets shared Unit state for the new player: state goes to 0, dropOffset
                        // to 8, and firstUnit is cleared.
                        Unit.state = 0;
                        unit.setMode(readUnsignedByte(levelBytes, pos++));
                        Unit.dropOffset = 8;
                        Unit.firstUnit = null;
                    } else {
                        pos += 2;
                    }
                    break;
                case 11:
                    if (spawn) {
                        // Types 11 and 12 differ only in the initUnit call, which type 12 does not
                        // make; neither reads any bytes beyond the header.
                        unit = new Unit(type, x << 10, y << 10, state, oid);
                        unit.initUnit();
                        unit.setFrame(state2);
                        addObject(unit);
                    }
                    break;
                case 12:
                    if (spawn) {
                        unit = new Unit(type, x << 10, y << 10, state, oid);
                        unit.setFrame(state2);
                        addObject(unit);
                    }
                    break;
                case 25:
                    // The extra byte is read before the spawn test so the non-spawn pass skips it
                    // too; it is stored in state2[6].
                    short p25 = readUnsignedByte(levelBytes, pos);
                    ++pos;
                    if (spawn) {
                        unit = new Unit(25, x << 10, y << 10, state, oid);
                        unit.initUnit();
                        unit.state2[6] = (int) p25;
                        addObject(unit);
                    }
                    break;
                case 31:
                    // Three extra bytes go to state2[5], state2[3] and state2[6]. The first one is
                    // also added to the frame index, so frame byte 2 with p31b 1 selects frame 3.
                    short p31b = readUnsignedByte(levelBytes, pos);
                    ++pos;
                    short p31c = readUnsignedByte(levelBytes, pos);
                    ++pos;
                    short p31d = readUnsignedByte(levelBytes, pos);
                    ++pos;
                    if (spawn) {
                        unit = new Unit(type, x << 10, y << 10, state, oid);
                        unit.state2[3] = (int) p31c;
                        unit.state2[6] = (int) p31d;
                        // Every type-31 record whose second extra byte is 3 raises Unit.gridMinY
                        // by one, so the total grows with the number of such records in the level.
                        if (p31c == 3) {
                            Unit.gridMinY++;
                        }

                        unit.state2[5] = (int) p31b;
                        unit.initUnit();
                        unit.setFrame(state2 + p31b);
                        addObject(unit);
                    }
                    break;
                case 50:
                    short p50a = readUnsignedByte(levelBytes, pos);
                    ++pos;
                    // The unclamped value is kept because the clamped one can only say "5 or
                    // more". The record length and state2[14] both depend on the original value.
                    short p50b_orig = p50a;
                    // Clamping keeps p50a within 0..5, which is the index range used into
                    // Unit.modeCaps below.
                    if (p50a > 5) {
                        p50a = 5;
                    }

                    short p50c = readUnsignedByte(levelBytes, pos);
                    ++pos;
                    short p50d = readUnsignedByte(levelBytes, pos);
                    ++pos;
                    short p50e = readUnsignedByte(levelBytes, pos);
                    ++pos;
                    short p50f = readUnsignedByte(levelBytes, pos);
                    ++pos;
                    short p50g = readShortLE(levelBytes, pos);
                    pos += 2;
                    short p50h = readShortLE(levelBytes, pos);
                    pos += 2;
                    short num1 = 0;
                    short modeVar = 0;
                    short t1 = 0;
                    short t2 = 0;
                    short t3 = 0;
                    short t4 = 0;
                    short t5 = 0;
                    byte aggrVar2 = 0;
                    // Values of 5 or more add 4 bytes (num1, modeVar and t5). An original value of
                    // exactly 6 then adds four shorts (8 bytes); any other value of 5 or more adds
                    // one byte instead. So original 6 makes the record 8 bytes longer than the
                    // basic form, and original 5 makes it 5 bytes longer.
                    if (p50a == 5) {
                        num1 = readUnsignedByte(levelBytes, pos);
                        ++pos;
                        modeVar = readShortLE(levelBytes, pos);
                        pos += 2;
                        t5 = readUnsignedByte(levelBytes, pos);
                        ++pos;
                        if (p50b_orig - 5 == 1) {
                            t1 = readShortLE(levelBytes, pos);
                            pos += 2;
                            t2 = readShortLE(levelBytes, pos);
                            pos += 2;
                            t3 = readShortLE(levelBytes, pos);
                            pos += 2;
                            t4 = readShortLE(levelBytes, pos);
                            pos += 2;
                        } else {
                            aggrVar2 = (byte) readUnsignedByte(levelBytes, pos);
                            ++pos;
                        }
                    }

                    // This trailing byte is read for every type-50 record; cellY stores it plus
                    // one, so 0 becomes 1.
                    byte p50i = (byte) readUnsignedByte(levelBytes, pos);
                    ++pos;
                    if (spawn) {
                        unit = new Unit(50, x << 10, y << 10, state, oid);
                        unit.state2[1] = (int) p50a;
                        unit.initUnit();
                        unit.cellY = (byte) (p50i + 1);
                        unit.setMode2(1);
                        // state2[5] and state2[6] hold a horizontal span starting at the spawn x,
                        // p50c blocks of 8 units long: p50c 3 gives posX plus 24 << 10, which is
                        // posX + 24576.
                        unit.state2[5] = unit.posX;
                        unit.state2[6] = unit.posX + ((int) p50c * 8 << 10);
                        // These two bytes are scaled by 10, so a stored 12 becomes 120.
                        unit.state2[7] = (int) p50d * 10;
                        unit.state2[8] = (int) p50e * 10;
                        unit.state2[9] = unit.posY;
                        unit.state2[11] = (int) p50f;
                        unit.state2[12] = (int) p50g;
                        unit.state2[17] = (int) p50h;
                        unit.expandClearRange();
                        // Sets the default cap from the clamped mode. The companion branch below
                        // may overwrite it with maxBoostCap, and state2[16] then copies whichever
                        // value ended up here.
                        unit.state2[2] = Unit.modeCaps[p50a];

                        // only the first mode-5 unit of the level becomes the companion
                        if (Unit.companion == null && p50a == 5) {
                            Unit.defaultMode = num1;
                            Unit.maxBoostCap = modeVar;
                            Unit.activeCarId = t5;
                            unit.state2[2] = Unit.maxBoostCap;
                            // With the original value 6 this stores 1; isSpecialMode is checked
                            // only after it, so that check can see the new value.
                            unit.state2[14] = p50b_orig - 5;
                            if (unit.isSpecialMode()) {
                                // The four uid lookups are done only when the product of t1 to t4
                                // is non-zero. centerCar is marked with flag 2048 as soon as it is
                                // looked up.
                                if (t1 * t2 * t3 * t4 != 0) {
                                    Unit.lastTarget = Unit.findByUid(t1);
                                    Unit.guardUnit = Unit.findByUid(t2);
                                    Unit.centerCar = Unit.findByUid(t3);
                                    Unit.centerCar.flags |= 2048;
                                    Unit.activeActor = Unit.findByUid(t4);
                                }
                            } else {
                                Unit.aggression2 = aggrVar2;
                            }

                            // The companion always starts with boostCharge 4 and autoFire off,
                            // whatever the record contains.
                            Unit.boostCharge = 4;
                            Unit.autoFire = false;
                            Unit.companion = unit;
                        }

                        unit.state2[16] = unit.state2[2];
                        addObject(unit);
                    }
                    break;
                case 51:
                    // Stored as a byte and then increased by one into cellY, the same way as the
                    // trailing byte of type 50.
                    byte p51 = (byte) readUnsignedByte(levelBytes, pos);
                    ++pos;
                    if (spawn) {
                        unit = new Unit(type, x << 10, y << 10, state, oid);
                        unit.setFrame(state2);
                        unit.cellY = (byte) (p51 + 1);
                        addObject(unit);
                    }
                    break;
                case 98:
                    if (spawn) {
                        // The tile, rotation and third byte are read inside the spawn branch, so
                        // the else branch must skip exactly 3 bytes to match.
                        unit = new Unit(type, x << 10, y << 10, -1, oid);
                        short tile = readUnsignedByte(levelBytes, pos);
                        ++pos;
                        short rot = readUnsignedByte(levelBytes, pos);
                        ++pos;
                        unit.state2[1] = (int) tile;
                        unit.state2[2] = (int) rot;
                        unit.state2[3] = (int) readUnsignedByte(levelBytes, pos);
                        ++pos;
                        addObject(unit);
                    } else {
                        pos += 3;
                    }
                    break;
                // Only these types in the 98 to 120 range take the width and height layout. Other
                // numbers in that range either have their own case or fall through to default with
                // the short header.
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
                    if (spawn) {
                        short width = readUnsignedByte(levelBytes, pos);
                        ++pos;
                        short height = readUnsignedByte(levelBytes, pos);
                        ++pos;
                        // Type 111 creates no unit. It adds a rectangle from (x, y) to (x + width,
                        // y + height) in map units, so x 10 and width 4 give right edge 14. It
                        // also counts the rectangle in globalCooldown and switches gameMode to 4.
                        if (type == 111) {
                            ++Unit.globalCooldown;
                            short[] rect;
                            (rect = new short[4])[0] = x;
                            rect[1] = y;
                            rect[2] = (short) (x + width);
                            rect[3] = (short) (y + height);
                            // collisionCount is not reset in this method, so the rectangles are appended
                            // after any entries already counted, and collisionMap must have room
                            // for every type-111 record.
                            collisionMap[collisionCount] = rect;
                            ++collisionCount;
                            gameMode = 4;
                        } else {
                            unit = new Unit(type, x << 10, y << 10, -1, oid);
                            unit.state2[1] = (int) width;
                            unit.state2[2] = (int) height;
                            switch (type) {
                                case 99:
                                    // hazardMaxX and hazardMaxY track the largest right and bottom
                                    // edges over all type-99 records in fixed point. For example,
                                    // x 100 with width 20 gives (120) << 10 = 122880. Since they
                                    // are only ever raised, they keep values from earlier loads
                                    // unless reset elsewhere.
                                    hazardIndices[hazardCount] = i;
                                    ++hazardCount;
                                    if (hazardMaxX < x + width << 10) {
                                        hazardMaxX = x + width << 10;
                                    }

                                    if (hazardMaxY < y + height << 10) {
                                        hazardMaxY = y + height << 10;
                                    }
                                    break;
                                case 102:
                                    unit.state2[3] = (int) readUnsignedByte(levelBytes, pos);
                                    ++pos;
                                    break;
                                case 106:
                                    unit.state2[3] = (int) readUnsignedByte(levelBytes, pos);
                                    ++pos;
                                    break;
                                case 109:
                                    // Unlike the sibling cases, this one reads the byte signed, so
                                    // stored values of 128 to 255 come out negative.
                                    unit.state2[3] = (int) levelBytes[pos++];
                                    break;
                                case 115:
                                    unit.state2[3] = (int) readUnsignedByte(levelBytes, pos);
                                    ++pos;
                                    break;
                                case 116:
                                    // The type-116 payload is 18 bytes: one short, one byte, three
                                    // shorts and nine bytes. The fields go into state2 in record
                                    // order, and state2[13] and state2[15] are then scaled by 10.
                                    unit.state2[3] = (int) readShortLE(levelBytes, pos);
                                    pos += 2;
                                    unit.state2[4] = (int) readUnsignedByte(levelBytes, pos);
                                    ++pos;
                                    unit.state2[5] = (int) readShortLE(levelBytes, pos);
                                    pos += 2;
                                    unit.state2[6] = (int) readShortLE(levelBytes, pos);
                                    pos += 2;
                                    unit.state2[7] = (int) readShortLE(levelBytes, pos);
                                    pos += 2;
                                    unit.state2[13] = (int) readUnsignedByte(levelBytes, pos);
                                    ++pos;
                                    unit.state2[8] = (int) readUnsignedByte(levelBytes, pos);
                                    ++pos;
                                    unit.state2[9] = (int) readUnsignedByte(levelBytes, pos);
                                    ++pos;
                                    unit.state2[10] = (int) readUnsignedByte(levelBytes, pos);
                                    ++pos;
                                    unit.state2[12] = (int) readUnsignedByte(levelBytes, pos);
                                    ++pos;
                                    unit.state2[11] = (int) readUnsignedByte(levelBytes, pos);
                                    ++pos;
                                    unit.state2[14] = (int) readUnsignedByte(levelBytes, pos);
                                    ++pos;
                                    unit.state2[15] = (int) readUnsignedByte(levelBytes, pos);
                                    ++pos;
                                    unit.state2[16] = (int) readUnsignedByte(levelBytes, pos);
                                    ++pos;
                                    unit.state2[13] *= 10;
                                    unit.state2[15] *= 10;
                                    break;
                                case 120:
                                    unit.state2[4] = (int) readUnsignedByte(levelBytes, pos);
                                    ++pos;
                            }

                            addObject(unit);
                        }
                    } else {
                        // Skips width and height, then the type-specific payload, using the same
                        // sizes the spawn branch reads: 1 byte for 102, 106, 109, 115 and 120;
                        // 2*8+2 = 18 for 116; and nothing for 99, 100, 108, 111, 118 and 119.
                        pos += 2;
                        switch (type) {
                            case 102:
                                pos++;
                                break;
                            case 106:
                                pos++;
                                break;
                            case 109:
                                pos++;
                                break;
                            case 115:
                                pos++;
                                break;
                            case 116:
                                pos += 2 * 8 + 2;
                                break;
                            case 120:
                                pos++;
                        }
                    }
                    break;
                case 114:
                    // Both flags are cleared by any type-114 record, even in the non-spawn pass.
                    dirtyFlag = false;
                    clampCamera = false;
                    short dx = readUnsignedByte(levelBytes, pos);
                    ++pos;
                    short dy = readUnsignedByte(levelBytes, pos);
                    ++pos;
                    short x1 = readShortLE(levelBytes, pos);
                    pos += 2;
                    short y1 = readShortLE(levelBytes, pos);
                    pos += 2;
                    if (spawn) {
                        unit = new Unit(type, x << 10, y << 10, -1, oid);
                        unit.state2[1] = (int) dx;
                        unit.state2[2] = (int) dy;
                        unit.state2[3] = (int) x1;
                        unit.state2[4] = (int) y1;
                        // Rounds the two stored shorts toward zero to a multiple of 8: 37 becomes
                        // 32, and -13 becomes -8 because Java division truncates.
                        unit.state2[3] = unit.state2[3] / 8 * 8;
                        unit.state2[4] = unit.state2[4] / 8 * 8;
                        addObject(unit);
                    }
                    break;
                case 117:
                    // Reads all 12 payload bytes (three bytes, four shorts, one byte) before the
                    // spawn test. Note that the first short goes to state2[7] and the next three
                    // go to state2[4] to state2[6].
                    short r117s = readUnsignedByte(levelBytes, pos);
                    ++pos;
                    short r117a = readUnsignedByte(levelBytes, pos);
                    pos++;
                    short r117b = readUnsignedByte(levelBytes, pos);
                    pos++;
                    short r117c = readShortLE(levelBytes, pos);
                    pos += 2;
                    short r117d = readShortLE(levelBytes, pos);
                    pos += 2;
                    short r117e = readShortLE(levelBytes, pos);
                    pos += 2;
                    short r117f = readShortLE(levelBytes, pos);
                    pos += 2;
                    short r117g = readUnsignedByte(levelBytes, pos);
                    ++pos;
                    if (spawn) {
                        unit = new Unit(type, x << 10, y << 10, -1, oid);
                        unit.state2[1] = r117s;
                        unit.state2[2] = r117a;
                        unit.state2[3] = r117b;
                        unit.state2[7] = r117c;
                        unit.state2[4] = r117d;
                        unit.state2[5] = r117e;
                        unit.state2[6] = r117f;
                        unit.state2[8] = r117g;
                        // triggerLinked runs after all slots are filled and before the unit is
                        // added.
                        unit.triggerLinked(0);
                        addObject(unit);
                    }
                    break;
                case 121:
                    short typeIn = readUnsignedByte(levelBytes, pos);
                    ++pos;
                    short speed = readUnsignedByte(levelBytes, pos);
                    ++pos;
                    short range = readUnsignedByte(levelBytes, pos);
                    ++pos;
                    short paramD = readShortLE(levelBytes, pos);
                    pos += 2;
                    short config = readUnsignedByte(levelBytes, pos);
                    ++pos;
                    if (spawn) {
                        unit = new Unit(type, x << 10, y << 10, state, oid);
                        unit.state2[1] = (int) typeIn;
                        unit.state2[3] = (int) speed;
                        unit.state2[4] = (int) range;
                        unit.state2[6] = paramD;
                        unit.state2[2] = config;
                        unit.state2[12] = 0;
                        // Combines the first two bytes as typeIn + speed*10, so 2 and 3 give 32.
                        // state2[10] is set to 1 only when that sum is zero.
                        unit.state2[7] = unit.state2[1] + unit.state2[3] * 10;
                        unit.state2[10] = unit.state2[7] == 0 ? 1 : 0;
                        unit.setAnimation(0);
                        // The unit is stored in bullets2 before it is added, so bullets2Count
                        // counts only records met in the spawn pass.
                        bullets2[bullets2Count++] = unit;
                        addObject(unit);
                    }
                    break;
                case 122:
                    short speedCell = readUnsignedByte(levelBytes, pos);
                    ++pos;
                    short limitsCell = readShortLE(levelBytes, pos);
                    pos += 2;
                    short cfg122A = readUnsignedByte(levelBytes, pos);
                    ++pos;
                    short cfg122B = readUnsignedByte(levelBytes, pos);
                    ++pos;
                    if (spawn) {
                        unit = new Unit(type, x << 10, y << 10, state, oid);
                        unit.alignLeft();
                        unit.alignBottom();
                        unit.state2[1] = (int) cfg122A;
                        unit.state2[2] = (int) limitsCell;
                        unit.state2[3] = (int) speedCell;
                        unit.state2[4] = (int) cfg122B;
                        unit.state2[7] = state2;
                        // Moves the unit up 4096 fixed-point units, which is 4 map units, after
                        // the left and bottom alignment.
                        unit.posY -= 4096;
                        // state2[9] is -500 when the first config byte is 0. A value of 1 is
                        // turned into 2 in both slots, and any other value is scaled by 10, so 3
                        // gives 30.
                        if (cfg122A > 0) {
                            if (unit.state2[1] == 1) {
                                unit.state2[1] = 2;
                                unit.state2[9] = 2;
                            } else {
                                unit.state2[9] = cfg122A * 10;
                                unit.state2[1] = cfg122A * 10;
                            }
                        } else {
                            unit.state2[9] = -500;
                        }

                        // Only the second config byte chooses the action: 1 triggers action 1, and
                        // every other value triggers action 2.
                        if (cfg122B == 1) {
                            unit.triggerAction(1);
                        } else {
                            unit.triggerAction(2);
                        }

                        addObject(unit);
                        cannons[cannonCount++] = unit;
                    }
                    break;
                case 123:
                    short speedD = readUnsignedByte(levelBytes, pos);
                    ++pos;
                    short limitD = readShortLE(levelBytes, pos);
                    pos += 2;
                    short cfg123A = readUnsignedByte(levelBytes, pos);
                    ++pos;
                    short cfg123B = readUnsignedByte(levelBytes, pos);
                    ++pos;
                    if (spawn) {
                        unit = new Unit(type, x << 10, y << 10, state, oid);
                        // Any non-zero speed byte is reduced to 1, which then chooses
                        // handleEvent(1); a zero speed byte leads to handleEvent(2).
                        unit.state2[5] = speedD == 0 ? 0 : 1;
                        unit.state2[7] = 1;
                        unit.state2[1] = (int) limitD;
                        unit.state2[3] = (int) cfg123A;
                        unit.state2[4] = (int) cfg123B;
                        if (unit.state2[5] == 1) {
                            unit.handleEvent(1);
                        } else {
                            unit.handleEvent(2);
                        }

                        addObject(unit);
                        bullets[bulletCount++] = unit;
                    }
                    break;
                case 124:
                    short speed124 = readUnsignedByte(levelBytes, pos);
                    ++pos;
                    short limit124 = readShortLE(levelBytes, pos);
                    pos += 2;
                    short cfg124A = readUnsignedByte(levelBytes, pos);
                    ++pos;
                    short cfg124B = readUnsignedByte(levelBytes, pos);
                    ++pos;
                    if (spawn) {
                        unit = new Unit(type, x << 10, y << 10, state, oid);
                        unit.alignLeft();
                        unit.centerVertical();
                        unit.state2[1] = (int) cfg124A;
                        unit.state2[2] = (int) limit124;
                        unit.state2[3] = (int) speed124;
                        unit.state2[4] = (int) cfg124B;
                        // Same timing rule as type 122 without the special case for 1: 0 gives
                        // -500, and n gives n*10.
                        if (cfg124A > 0) {
                            unit.state2[5] = cfg124A * 10;
                        } else {
                            unit.state2[5] = -500;
                        }

                        // Here it is the speed byte, not the second config byte, that chooses
                        // between startAction(1) and startAction(2).
                        if (speed124 == 1) {
                            unit.startAction(1);
                        } else {
                            unit.startAction(2);
                        }

                        addObject(unit);
                        launchers[launcherCount++] = unit;
                    }
                    break;
                case 125:
                    short tracked = readUnsignedByte(levelBytes, pos);
                    pos++;
                    short alignment = readUnsignedByte(levelBytes, pos);
                    pos++;
                    short speed125 = readUnsignedByte(levelBytes, pos);
                    pos++;
                    short param125 = readUnsignedByte(levelBytes, pos);
                    pos++;
                    if (spawn) {
                        unit = new Unit(type, x << 10, y << 10, state, oid);
                        unit.state2[3] = (int) tracked;
                        unit.state2[1] = (int) speed125;
                        unit.state2[2] = (int) alignment;
                        unit.state2[4] = (int) param125;
                        // Alignment value 8 snaps the unit to the nearer side of its 8-unit cell.
                        // x 13 gives remainder 5 and aligns right, while x 12 gives 4 and aligns
                        // left; a negative x gives a remainder of 4 or less and so always aligns
                        // left.
                        if (unit.state2[2] == 8) {
                            if (x % 8 <= 4) {
                                unit.alignLeft();
                            } else if (x % 8 > 4) {
                                unit.alignRight();
                            }
                        }

                        if (speed125 > 0) {
                            unit.state2[5] = speed125 * 10;
                        } else {
                            unit.state2[5] = -500;
                        }

                        unit.beginAction(1);
                        addObject(unit);
                        // Only units whose tracked byte is 1 go into platforms; all others are
                        // still added as ordinary objects.
                        if (tracked == 1) {
                            platforms[platformCount++] = unit;
                        }
                    }
                    break;
                case 126:
                    short cfg126A = readUnsignedByte(levelBytes, pos);
                    pos++;
                    short cfg126B = readUnsignedByte(levelBytes, pos);
                    pos++;
                    short cfg126C = readUnsignedByte(levelBytes, pos);
                    pos++;
                    if (spawn) {
                        unit = new Unit(type, x << 10, y << 10, state, oid);
                        unit.initUnit();
                        unit.alignLeft();
                        unit.state2[1] = (int) cfg126A;
                        unit.state2[2] = (int) cfg126B;
                        unit.state2[3] = (int) cfg126C;
                        unit.interact(0);
                        addObject(unit);
                        conveyors[conveyorCount++] = unit;
                    }
                    break;
                case 127:
                    if (spawn) {
                        unit = new Unit(type, x << 10, y << 10, state, oid);
                        // Stores the spawn point and a point 24 units above it in fixed point; the
                        // precedence makes it (y - 24) << 10. state2[3] records the crate's own
                        // index in crates before the counter advances.
                        unit.state2[1] = x << 10;
                        unit.state2[2] = y - 24 << 10;
                        unit.state2[3] = bulletCount2;
                        addObject(unit);
                        unit.setFrame(state2);
                        crates[bulletCount2++] = unit;
                    }
                    break;
                case 128:
                    if (spawn) {
                        unit = new Unit(type, x << 10, y << 10, state, oid);
                        unit.setFrame(state2);
                        addObject(unit);
                    }
                    break;
                case 201:
                    if (spawn) {
                        unit = new Unit(type, x << 10, y << 10, state, oid);
                        unit.setFrame(state2);
                        addObject(unit);
                    }
                    break;
                case 203:
                    if (spawn) {
                        // Both branches skip the same 2 bytes. Only the spawn pass switches
                        // gameMode to 1 and sets timeLeft to 1200.
                        pos += 2;
                        gameMode = 1;
                        timeLeft = 1200;
                    } else {
                        pos += 2;
                    }
                    break;
                case 250:
                    short shurikens = readUnsignedByte(levelBytes, pos);
                    ++pos;
                    byte newState = (byte) readUnsignedByte(levelBytes, pos);
                    ++pos;
                    short type250 = readUnsignedByte(levelBytes, pos);
                    ++pos;
                    if (spawn) {
                        unit = new Unit(type, x << 10, y << 10, state, oid);
                        // state2[3] and state2[4] hold the right and left x of a span that is
                        // shurikens blocks of 8 units wide. For example, x 40 with 3 blocks gives
                        // (64) << 10 = 65536 and (40) << 10 = 40960.
                        unit.state2[1] = (int) shurikens;
                        unit.state2[2] = y << 10;
                        unit.state2[3] = x + shurikens * 8 << 10;
                        unit.state2[4] = x << 10;
                        unit.state2[8] = (int) type250;
                        unit.cellY = (byte) (newState + 1);
                        unit.startMotion(1);
                        addObject(unit);
                    }
                    break;
                case 252:
                    short shuriken2 = readUnsignedByte(levelBytes, pos);
                    ++pos;
                    short wrongIdx = readUnsignedByte(levelBytes, pos);
                    ++pos;
                    short correctIdx = readUnsignedByte(levelBytes, pos);
                    ++pos;
                    if (spawn) {
                        unit = new Unit(type, x << 10, y << 10, state, oid);
                        // Same span layout as type 250, but the count goes to state2[2] and the
                        // two index bytes go to state2[5] and state2[6].
                        unit.state2[2] = (int) shuriken2;
                        unit.state2[3] = x + shuriken2 * 8 << 10;
                        unit.state2[4] = x << 10;
                        unit.state2[5] = (int) wrongIdx;
                        unit.state2[6] = (int) correctIdx;
                        unit.changeState(0);
                        addObject(unit);
                    }
                    break;
                case 253:
                    if (spawn) {
                        unit = new Unit(type, x << 10, y << 10, state, oid);
                        unit.setFrame(state2);
                        unit.state2[2] = 1;
                        unit.changeState2(0);
                        addObject(unit);
                    }
                    break;
                default:
                    // Any type without its own case has no bytes beyond the header, so an unlisted
                    // type that does carry payload would shift every later record.
                    if (spawn) {
                        unit = new Unit(type, x << 10, y << 10, state, oid);
                        unit.setFrame(state2);
                        spawnHitBoxes(unit);
                        addObject(unit);
                    }
                    break;
            }
        }

        // Wave data starts at the offset where the last record ended, which is why every case must
        // consume its bytes in both passes.
        Unit.loadWaves(spawn, pos);
        if (!spawn) {
            // These fixed indices are marked on every non-spawn pass; index 44 is added only when
            // headerWidth is 1.
            if (headerWidth == 1) {
                visitedFlags[44] = true;
            }

            visitedFlags[3] = true;
            visitedFlags[27] = true;
            visitedFlags[36] = true;
            visitedFlags[43] = true;
            openResourceSet("s", 50, SPRITE_BOUNDS);

            // Loads sprite data only for marked indices whose sprites2 slot is still null, so
            // sprites already present are not loaded again. spriteSetIds supplies the source index
            // passed to loadSpriteData for each slot.
            for (int i = 0; i < 48; i++) {
                if (visitedFlags[i] && sprites2[i] == null) {
                    loadSpriteData(spriteSetIds[i], i, true, false, 0);
                }
            }

            // initLevelState runs only at the end of the non-spawn pass, after all sprites for the
            // level have been requested.
            initLevelState();
        }
    }

}
