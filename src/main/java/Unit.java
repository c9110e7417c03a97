import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class Unit {
    /**
     * Action id of the player's state machine. It is static, so enemy, guard and hazard methods
     * that test currentAction are reading the player's action, not one of their own.
     */
    public static int currentAction;
    /**
     * Read by checkGround when the player walks off an edge: the value 2 plays fall animation 18
     * without its frame offset, and any other value snaps to the tile centre and plays animation
     * 19.
     */
    public static int fallMode;
    /**
     * Action that follows the holding action 99 set by startTransition, with its parameter below;
     * -1 means none. isCrouchingAction, isVulnerable and the hazard code inspect pendingAction to
     * classify a transition while it is still playing.
     */
    public static int pendingAction = -1;
    public static int pendingParam = -1;
    /**
     * A y reference in fixed point: checkBlockingUnits damages units only when posY is at least
     * three tiles (24576) below it, and tryVault during action 3 adds one tile of reach per tile
     * the player has risen above it.
     */
    public static int referenceY;
    /**
     * While positive, tryVault, tryGrabRope and tryEnterSpecialTile refuse. This class sets 4
     * after short knockdowns and 30 after a fatal hit taken while climbing, hanging or swimming.
     */
    public static int recoveryTimer;
    /**
     * Destination y written just before climb actions start: the current posY minus the climb
     * height in fixed point.
     */
    public static int climbTargetY;
    /**
     * Drop-through arming for checkDropDown: -1 means disarmed, a positive value means armed.
     * checkDropDown itself never counts it down.
     */
    public static int dropDelay;
    public static int spareCounter;
    /**
     * Player health, 0 to 200. Because it is static, every `health > 0` test in enemy, hazard and
     * trap code refers to the player.
     */
    public static int health;
    public static boolean spareFlagA = false;
    public static byte[] sequenceTable = {0, 1, 0, 2, 1, 3, 0, 2, 3, 2};
    public static int oldFormAnim;
    public static int newFormAnim;
    public static int spareValue;
    public static boolean spareFlagB;
    /**
     * Index into attackDamages; dealFrameDamage passes that entry to applyAreaDamage as its power
     * argument.
     */
    public static int attackLevel;
    public static int spareIndex;
    /**
     * Set to 10 when tryGrabRope attaches the player to a tile of type 3.
     */
    public static int hangTimer;
    public static Unit activeHintZone;
    /**
     * Latched true by updateGuard when the player faces a guard within 20 by 16 pixels. While set,
     * directional input, updateHang and resolveWallCollision refuse or revert moves, and nothing
     * in this class clears it.
     */
    public static boolean playerDetected;
    /**
     * slideSpeed, slideActive and slideStartY are reset together whenever a tile of type 7 starts
     * action 119; drawPlayer clips the sprite against slideStartY.
     */
    public static int slideSpeed;
    public static int runThreshold;
    public static int minX;
    public static int maxX;
    /**
     * Set when a kind-50 unit is created with sprite sheet 0: the sheet anchor of frame group 100
     * plus 4 pixels, in fixed point.
     */
    public static int closeRange;
    public static boolean slideActive = false;
    public static int slideStartY;
    /**
     * When true, a fatal hit plays animation 73, trySetPlayerAction refuses and reports true, and
     * drawPlayer clips the sprite during the slide actions. The kind-0 constructor resets it to
     * false.
     */
    public static boolean swapped = false;
    public static byte spareByte = 0;
    public static int pairRange;
    public static int grabRange;
    public static int throwRange;
    public static int swingRange;
    public static int idleStartFrame;
    public static int spareB;
    public static int climbCounter;
    /**
     * Chooses the type of the hero's aimed shots in spawnProjectile: level 2 gives type 0 (10
     * damage), any other level gives type 1 (30 damage).
     */
    public static int weaponLevel = 1;
    public static int spareE = 0;
    public static byte[] modeDefaults = {1, 0, 0};
    public static int savedFlags;
    public static int savedByte = 0;
    public static boolean spareFlagC = false;
    /**
     * Power values indexed by attackLevel and handed to applyAreaDamage.
     */
    public static byte[] attackDamages = {0, 10, 0};
    /**
     * Two key bit masks. Movement and direction tests read inputMask, while grab, interact, drop
     * arming and hasAnyInput read pressedMask; clearInput zeroes both along with GameApp's own key
     * state. Keys are always tested as groups built by GameApp.selectByMode.
     */
    public static long inputMask;
    public static long pressedMask;
    public static Unit spareUnitA;
    /**
     * The unit holding the player. Guard mode 8 and a springing trap set it, and setTrapState
     * clears it for any mode but 1. applyProjectileHits skips its knockback while this unit
     * reports isGrabbing.
     */
    public static Unit grabber;
    public static int spareH;
    public static int anchorX;
    /**
     * Items collected in the running level; updateLevelExit copies it to lastCollectedCount and
     * zeroes it when a level is completed.
     */
    public static int collectedCount;
    public static int lastCollectedCount;
    public static int remainingItems;
    /**
     * Results of finishLevel. bonusStage starts true because finishLevel is the only way into
     * GameApp's stats screen (mode 14).
     */
    public static boolean bonusStage = true;
    public static boolean levelCleared;
    public static int timeBonus;
    public static int timeRank;
    public static int score;
    public static boolean debugMode;
    public static boolean allowAllCutscenes;
    public static int bossPhase;
    /**
     * State only UnitLogic reads and writes. cursor is the hint marker GameApp creates on every
     * reset; grabEnabled 1 lets form 0 attack with the fire key.
     */
    public static Unit cursor;
    public static Unit holdingEnemy;
    public static Unit pinnedUnit;
    public static Unit targetUnit2;
    public static int prevAction;
    public static int idleTimer;
    public static int idleCooldown;
    public static int walkFrames;
    public static int shakeOffCount;
    public static int sequenceIndex;
    public static int struggleCount;
    public static int chainCount;
    public static int comboStage;
    public static int throwFrames;
    public static int specialCount;
    public static int specialHp;
    public static int specialChance;
    public static int cursorPhase;
    public static int cursorTimer;
    public static int grabEnabled = 1;
    public static boolean swapFromForm17;
    public static boolean runQueued;
    /**
     * Frames left in the level-exit fade; beginLevelExit sets 1, so updateLevelExit finishes on
     * its very next call.
     */
    public static int transitionTimer;
    /**
     * Pairs of (wall height in tiles, climb animation) searched by playClimbAction. The larger
     * table, used for the taller forms, adds heights 4 and 5.
     */
    public static int[] climbActions = {0, 23, 1, 24, 2, 25, 3, 26};
    public static int[] climbActionsLarge = {0, 23, 1, 24, 2, 25, 3, 26, 4, 99, 5, 100};
    /**
     * Set by cutscene event 20 when it starts the form-swap action. If the cutscene is skipped
     * before that swap ends, updateCutscene finishes the swap by flipping actorType itself.
     */
    public static boolean formSwapPending;
    public static boolean forceRespawn = false;
    /**
     * A hazard that hit the player during actions 151 to 158. tryEnterSpecialTile refuses while
     * this hazard is in state 1 or 2 and overlaps the player's hit box.
     */
    public static Unit attachedHazard;
    public static byte[] frameIds = {78, 79, 105, 106};
    public static int spareN = 0;
    public static int spareO = 0;
    public static int spareP = 0;
    /**
     * Unit that checkBlockingUnits ignores in its scan.
     */
    public static Unit excludedUnit;
    /**
     * Starting state[2] health of a kind-50 unit, indexed by its state[1]; the constructor starts
     * every kind-50 unit at entry 0, 75.
     */
    public static int[] maxHealthTable = {75, 90, 105, 160, 160, 220};
    public static int[][] hitDamageTable = {{10, 10, 10}, {10, 10, 10}, {10, 10, 10}, {10, 10, 10}, {10, 10, 10}, {10, 10, 10}};
    /**
     * Animation per variant, used by resetVariantAnim for every actorType except 17.
     */
    public static int[] variantAnims;
    /**
     * Attack values indexed by an enemy's state[11]; tryStartAttack copies the entry into state[3]
     * for indexes 2 and 3 and uses 5 otherwise.
     */
    public static int[] attackDelayTable;
    /**
     * Attack ranges indexed by an enemy's state[11], filled once when the class loads (see the
     * static block).
     */
    public static int[] attackRangeTable;
    public static int[] chaseRangeTable;
    public static long[][] actionMasks;
    public static int[] indexTable;
    public static byte[][] hintLabels;
    public static Unit spareUnitB;
    public static Unit spareUnitC;
    public static Unit hitIndicator;
    public static byte spareByteB;
    public static byte spareByteC;
    public static Unit formSwapEffect;
    /**
     * Up to three linked units that setTriggerState resolves from state[4], state[5] and state[6];
     * allocated only for kinds 117 and 123.
     */
    public Unit[] slots;
    /**
     * Unit named by state[7], re-resolved by setTriggerState on every call because findUnitById
     * returns null for units that are gone.
     */
    public Unit linkedTarget;
    public static byte grabSide;
    public static Unit grabbedUnit;
    /**
     * Switch this unit currently stands on. pressSwitch sets it and raises the switch's press
     * count state[8]; checkSwitchContact lowers that count and clears this field when contact
     * ends.
     */
    public Unit pressedSwitch = null;
    public int posX;
    public int posY;
    public int prevX;
    public int prevY;
    /**
     * Cached rectangle {left, top, right, bottom} returned by getBounds and recomputed only while
     * boundsDirty is true. Within this class, assigning posX or posY does not set boundsDirty;
     * only applyFrameOffset, several constructors and updateProjectile do.
     */
    public int[] bounds = new int[4];
    public boolean boundsDirty = true;
    /**
     * Collision box {left, top, right, bottom} rebuilt by updateHitBox, which updateVisibility
     * calls for units in range. Most point and overlap tests read it rather than the sprite
     * bounds.
     */
    public int[] hitBox = new int[4];
    public boolean animDone;
    public boolean removed;
    /**
     * Sprite sheet index into GameApp.spriteSheets; -1 means none, and drawing, bounds and hit-box
     * code then skips sprite work. For the player, 0 versus any other value picks the 4-tile or
     * 5-tile body height used throughout this class.
     */
    public short actorType;
    public short kind;
    /**
     * Bit 0 set means facing toward negative x, because getForwardX then subtracts. Bit 1 mirrors
     * hit-point and frame-offset y. 0x100 hides a unit from render and damage, 0x2000 and 0x4000
     * stop setAnimationCode from applying the frame offset, and 0x4000 also stops advanceFrame
     * from applying it.
     */
    public int flags;
    public short animCode;
    /**
     * frame is the index within animCode, frameTicks counts ticks spent in the current frame, and
     * frameTick counts ticks since the animation started or last wrapped.
     */
    public byte frame;
    public byte frameTicks;
    public byte frameTick;
    /**
     * variant is written into the sheet's palette before every draw; drawLayer is the layer
     * that setPlayerLayer and cutscene event 7 change by removing and re-adding the unit.
     */
    public byte variant;
    public byte drawLayer;
    /**
     * Identity taken from uidCounter and used by findUnitById, level links and saves. The contact
     * scans stop only on ids above 0, so a unit with uid 0 never counts as touched there.
     */
    public short uid;
    /**
     * Per-kind integer slots sized by the constructor; slot 0 is the mode for almost every kind,
     * written by setPhase or the set-state methods.
     */
    public int[] state;
    public static Unit player;
    public static short uidCounter;
    public static Unit activeSpawnZone;
    public Unit spawnedChild;
    /**
     * Culling margins for isInActiveRange, fixed when the class loads from the screen size.
     */
    public static final int cullLeft;
    public static final int cullRight;
    public static final int cullTop;
    public static final int cullBottom;
    /**
     * alive is tested before drawing, damage and contact; inView holds the previous
     * isInActiveRange result so updateVisibility can decide whether to refresh logic.
     */
    public boolean alive = false;
    public boolean inView = false;
    public static boolean cutscenePlaying;
    public UnitLogic logic = new UnitLogic();
    public static Unit protectedUnit;
    /**
     * Zone-action countdown in ticks, at 10 ticks per second, with -1 meaning none; scheduleZoneAction
     * sets it only once.
     */
    public int zoneActionDelay = -1;
    public boolean zoneActionScheduled = false;
    /**
     * Ticks into the cutscene fade; drawCutsceneFade turns it into a level that rises to 3 and
     * falls back to 0.
     */
    public static int fadeCounter;
    public static int cutsceneCount;
    /**
     * Index of the running cutscene, or -1 when none is running. tryClimbUp refuses while it is 0
     * or more, and drawEnemy hides health bars.
     */
    public static int activeCutscene;
    public static boolean cutsceneFading;
    public static int cutsceneFrame;
    public static short[] cutsceneLengths;
    /**
     * Per cutscene, the uid of a unit whose zone action runs when the cutscene ends; the value 255 means none.
     */
    public static short[] cutsceneEndTriggers;
    public static boolean[] cutsceneFadeIn;
    /**
     * Indexed [cutscene][event][5]. Slot 0 is the event type, slot 1 the cutscene frame it fires
     * on, and slots 2 to 4 type-specific values, slot 2 usually a target uid, exactly as
     * loadCutscenes parses them.
     */
    public static int[][][] cutsceneEvents;
    /**
     * Waypoint positions per cutscene in fixed point; event 3 teleports its target to entry
     * event[3].
     */
    public static int[][] waypointsX;
    public static int[][] waypointsY;
    public static int cutsceneFocusX;
    public static int cutsceneFocusY;
    public static boolean cutsceneSkipped;
    /**
     * When true, updateCutscene skips one frame increment and then clears the flag.
     */
    public static boolean cutsceneHold;
    /**
     * Per event index, the uid of the actor it targets if no earlier event targets it, or -1. The skip path
     * replays animation frames for the leading run of entries that are not -1.
     */
    public static short[] cutsceneActors;

    static {
        int[] unusedOffsets = {28672, 28672, 36864};
        int[] unusedAnims = {6, 97, 96};
        variantAnims = new int[]{0, 112, 113, 114, 115, 116, 117, 117};
        attackDelayTable = new int[]{5, 5, 20, 30};
        // Each entry is evaluated once at class load: with gameState 4 it is 5*8<<10 = 40960, five
        // tiles, and otherwise 7*8<<10 = 57344, seven tiles. tryStartAttack compares
        // distanceToPlayer against the entry picked by state[11].
        attackRangeTable = new int[]{(GameApp.gameState == 4 ? 5 : 7) * 8 << 10, (GameApp.gameState == 4 ? 5 : 7) * 8 << 10,
                (GameApp.gameState == 4 ? 5 : 7) * 8 << 10, (GameApp.gameState == 4 ? 5 : 7) * 8 << 10};
        chaseRangeTable = new int[]{72 << 10, 72 << 10, 88 << 10, 88 << 10};
        actionMasks = new long[][]{{0L, 0L}, {0L, 0L}, {131076L, 131136L}, {0L, 0L}, {32784L, 32772L}, {16416L, 16416L},
                {65600L, 65792L}, {0L, 0L}, {262400L, 262160L}, {0L, 0L}};
        indexTable = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
        hintLabels = new byte[10][];
        grabSide = 0;
        grabbedUnit = null;
        new Random();
        // Culling margins are half a screen beyond each side horizontally and half the playfield
        // vertically, where the playfield is the screen height minus 20 pixels; right and bottom
        // are measured from the camera's left and top. For a 240-pixel width, cullLeft is 120<<10
        // and cullRight 360<<10.
        cullLeft = GameApp.screenWidth / 2 << 10;
        cullRight = (GameApp.screenWidth << 10) + (GameApp.screenWidth / 2 << 10);
        cullTop = GameApp.screenHeight - 20 >> 1 << 10;
        cullBottom = (GameApp.screenHeight - 20 << 10) + (GameApp.screenHeight - 20 >> 1 << 10);
        cutscenePlaying = false;
        activeCutscene = -1;
        cutsceneFading = false;
        cutsceneHold = false;
    }

    /**
     * Tries to start climb action 110 onto a step one or two columns ahead, only for the player in
     * a non-zero form standing inside a zone unit of kind 119. Because form 0 has already returned
     * false, every form ternary below evaluates to 5 tiles. With strict set, a ledge that has gaps
     * in its column is refused.
     */
    public final boolean tryClimb(boolean strict) {
        if (health <= 0) return false;
        if (player.actorType == 0) return false;
        if (!isInZone()) return false;

        // scanLedge returns the row of the highest tile of type 1 in a column, with open space
        // beside it, or -1. These three reads are taken 8 pixels, 12 pixels and 0 pixels ahead.
        int highIndex = scanLedge(8);
        int lowIndex = scanLedge(12);
        int aboveIndex;
        // A step above row 1 in the unit's own column means it is already against a wall, so it
        // does not climb.
        if ((aboveIndex = scanLedge(0)) > 1) return false;
        if (highIndex > 2 || lowIndex > 2) {
            int climbHeight = ((player.actorType == 0 ? 4 : 5) + 1) * 8 << 10;
            // If only the farther column has a step taller than two rows, the unit first moves one
            // tile forward so it climbs from directly beside that step.
            if (highIndex <= 2 && lowIndex > 2) {
                snapToCenterX();
                posX = getForwardX(8);
            } else {
                snapToCenterX();
            }
            // The nearer column's step must be at least 5 rows high. The climb target is then 6
            // tiles up: (5+1)*8<<10 = 49152 above posY.
            if (highIndex >= (player.actorType == 0 ? 4 : 5)) {
                int ledge = countLedgeGaps(8);
                if (strict && ledge > 0) return false;
                climbTargetY = posY - climbHeight;
                setAction(110);
                return true;
            }
        }
        return false;
    }

    /**
     * Same column scan as scanLedge, but tiles with negative type also count as filled, and it
     * returns how many empty rows lie below the top filled row instead of that row's index. For
     * example, mask 0b1101 = 13 falls in [8, 15], so the top row is 3, and bit 1 is clear, which
     * gives 1 gap; -1 means no ledge.
     */
    private int countLedgeGaps(int dist) {
        int[] upper = {1, 3, 7, 15, 31, 63, 127, 255};
        int[] lower = {1, 2, 4, 8, 16, 32, 64, 128};
        int col = GameApp.getTileIndex(getForwardX(dist), posY);
        // The side column is the neighbour toward the unit (one column left when facing +x); the
        // row above the top tile in that column must be type 0.
        int side = (flags & 1) == 0 ? col - 1 : col + 1;
        byte mask = 0;

        for (int i = 0; i < 6; i++) {
            byte tile;
            if ((tile = GameApp.getTileType(col - i * GameApp.mapCols)) == 1 || tile < 0) mask |= 1 << i;
        }

        for (int i = 0; i < 6; i++) {
            // mask lying in [2^i, 2^(i+1)-1] means bit i is the highest set bit, so row i is the
            // top of the filled run whatever lies below it.
            if (mask >= lower[i] && mask <= upper[i] && GameApp.getTileType(side - (i + 1) * GameApp.mapCols) == 0) {
                int gaps = 0;
                for (int j = 0; j < i; j++) {
                    if ((mask & 1 << j) == 0) gaps++;
                }
                return gaps;
            }
        }
        return -1;
    }

    /**
     * Builds a bit mask of tile type 1 over six rows going up from the column dist pixels ahead,
     * bit i meaning i rows above foot level. It returns the index of the highest set bit when the
     * neighbouring column toward the unit is open (type 0) one row above it, and -1 otherwise.
     * Example: mask 0b0111 = 7 gives 2, and so does 0b0101 = 5, because only the top bit decides.
     */
    private int scanLedge(int dist) {
        int[] upper = {1, 3, 7, 15, 31, 63};
        int[] lower = {1, 2, 4, 8, 16, 32};
        int col = GameApp.getTileIndex(getForwardX(dist), posY);
        int side = (flags & 1) == 0 ? col - 1 : col + 1;
        byte mask = 0;

        for (int i = 0; i < 6; i++) {
            byte tile;
            if ((tile = GameApp.getTileType(col - i * GameApp.mapCols)) == 1) mask |= 1 << i;
        }

        for (int i = 0; i < 6; i++) {
            if (mask >= lower[i] && mask <= upper[i] && GameApp.getTileType(side - (i + 1) * GameApp.mapCols) == 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Once the grab animation has finished, re-centres on the tile column and moves on to action
     * 111.
     */
    public final void finishLedgeGrab() {
        if (isAnimationFinished()) {
            snapToCenterX();
            setAction(111);
        }
    }

    /**
     * Once the pull animation has finished, chooses action 112 when more than two empty rows lie
     * beneath the ledge top 8 pixels ahead, and action 111 otherwise.
     */
    public final void finishLedgePull() {
        if (isAnimationFinished()) {
            snapToCenterX();
            int gap;
            if ((gap = countLedgeGaps(8)) > 2) {
                setAction(112);
            } else {
                setAction(111);
            }
        }
    }

    /**
     * climbCounter keeps falling every call, so once it turns negative the unit slides down one
     * pixel per tick. It drops off (action 6, animation 19, four ticks of recovery) as soon as its
     * own tile becomes type 1, the tile one tile ahead and one tile down is empty, or a guard has
     * spotted the player. Otherwise it drops after 21 pixels, when the counter passes -20.
     */
    public final void updateHang() {
        climbCounter--;
        if (climbCounter < 0) {
            int step = 1024;
            if ((flags & 1) != 0) step = -1024;
            int here = GameApp.getTileFlag(posX, posY);
            int ahead = GameApp.getTileFlag(posX + step * 8, posY + 8192);
            if (here == 1 || ahead == 0 || playerDetected) {
                posX = getBackwardX(8);
                setAction(6);
                setAnimationCode(19);
                recoveryTimer = 4;
                return;
            }
            posY += 1024;
            if ((climbCounter > 0 ? climbCounter : -climbCounter) > 20) {
                posX = getBackwardX(8);
                setAction(6);
                setAnimationCode(19);
                recoveryTimer = 4;
            }
        }
        // A key in this group releases the hang at any time, playing animation 61 before action
        // 113.
        if ((inputMask & GameApp.selectByMode(131076L, 131136L)) != 0L) {
            snapToCenterX();
            playTransition(113, 61);
        }
    }

    /**
     * Drops the unit (animation 18) once it has moved more than 48 pixels (49152) from anchorX.
     * Otherwise it looks 8 pixels ahead: a step of 0 to 3 rows pushes it back 4 pixels and drops
     * it with animation 19, no step at all keeps the current action, and a step of 4 or more
     * re-centres it and returns to action 111 with animation 59.
     */
    public final void updateLedgeMove() {
        if (Math.abs(anchorX - posX) > 49152) {
            setAction(6);
            setAnimationCode(18);
            return;
        }
        int height;
        if ((height = scanLedge(8)) >= 0 && height <= 3) {
            posX = getBackwardX(4);
            setAction(6);
            setAnimationCode(19);
        } else {
            // Only the no-ledge result -1 reaches this test, because 0 to 3 were handled above;
            // steps of 4 or more fall through to the re-grab.
            if (height < 3) return;
            snapToCenterX();
            setAction(111);
            setAnimationCode(59);
        }
    }

    public final void returnToIdleWhenDone() {
        if (isAnimationFinished()) setAction(0);
    }

    /**
     * True when the player's position lies inside the rectangle of any enemies[] entry of kind
     * 119, whose bounds come from state[1] and state[2] because kinds 98 to 120 use fixed
     * rectangles in getBounds.
     */
    private static boolean isInZone() {
        for (int i = 0; i < GameApp.enemyCount; i++) {
            Unit zone;
            if ((zone = GameApp.enemies[i]).kind == 119) {
                int[] b = zone.getBounds();
                if (player.posX >= b[0] && player.posY >= b[1] && player.posX <= b[2] && player.posY <= b[3]) return true;
            }
        }
        return false;
    }

    public final boolean checkSpecialInput(boolean force) {
        return UnitLogic.handleSpecialInput(this);
    }

    public static boolean isFrozen() {
        return false;
    }

    public static boolean isPlayerHidden() {
        return false;
    }

    public static boolean isStunned() {
        return false;
    }

    public static boolean checkAction() {
        return false;
    }

    public static boolean checkGrab() {
        return false;
    }

    public static boolean handleLadderInput() {
        return false;
    }

    public static boolean isBusy() {
        return false;
    }

    private static void setPlayerLayer(int layer) {
        player.drawLayer = (byte) layer;
        // re-register so the unit is sorted into its new layer
        GameApp.removeEntity(player);
        // Removed and re-added in that order, so the unit's position in the lists is rebuilt from
        // the new layer value.
        GameApp.addEntity(player);
    }

    /**
     * Plays anim now and switches to nextAction later through the holding action 99, with
     * parameter 0.
     */
    public final void playTransition(int nextAction, int anim) {
        startTransition(nextAction, anim, 0);
    }

    /**
     * currentAction becomes 99 while the real next action and its parameter wait in pendingAction
     * and pendingParam. Clearing 0x400 is done here so the transition animation starts from a
     * cleared bit.
     */
    private void startTransition(int nextAction, int anim, int param) {
        pendingParam = param;
        pendingAction = nextAction;
        currentAction = 99;
        setAnimationCode(anim);
        flags &= ~0x400;
    }

    public final void setAction(int action) {
        UnitLogic.setAction(this, action);
    }

    /**
     * Maps held keys to one of the supplied actions; -1 disables a branch, leaving the action and
     * facing unchanged. A horizontal key that reverses the facing selects moveAction, and one that
     * matches the facing selects turnAction. When either of those is 16 (dashing), a reversal only
     * flips the facing, and a same-direction press plays animation 7 before turnAction only when
     * no tile of type 1 lies within 3 rows ahead. With no key held, defaultAction is set.
     */
    public final void handleDirectionalInput(int action, int fallAction, int turnAction, int moveAction, int fallAnim, int defaultAction) {
        long keys = inputMask;
        // For action 3 the first key group is read from pressedMask instead of the held mask, so
        // only a fresh press triggers it.
        if (action == 3) keys = pressedMask;
        boolean dashing = false;
        if (moveAction == 16 || turnAction == 16) dashing = true;

        if ((keys & GameApp.selectByMode(131076L, 131136L)) != 0L) {
            // A guard's detection blocks this action unless it is 17.
            if (playerDetected && action != 17) return;
            setAction(action);
            return;
        }
        if ((inputMask & GameApp.selectByMode(262400L, 262160L)) != 0L) {
            setAction(fallAction);
            // fallAnim is applied only when the fall action is 6, because other actions keep the
            // animation that setAction chose.
            if (fallAnim != -1 && fallAction == 6) {
                setAnimationCode(fallAnim);
                return;
            }
            return;
        }
        if ((inputMask & GameApp.selectByMode(32784L, 32772L)) != 0L) {
            // Facing +x means this key group reverses the unit, and it is the group whose ladder
            // check in updateLadder looks at the column to the left.
            if ((flags & 1) == 0) {
                if (moveAction == -1) return;
                flags |= 1;
                if (dashing) return;
                setAction(moveAction);
            } else {
                if (turnAction == -1 || playerDetected) return;
                flags |= 1;
                if (dashing) {
                    if (!isWallAhead(3)) {
                        playTransition(turnAction, 7);
                        return;
                    }
                    return;
                }
                setAction(turnAction);
            }
        } else if ((inputMask & GameApp.selectByMode(65600L, 65792L)) != 0L) {
            if ((flags & 1) == 0) {
                if (turnAction == -1 || playerDetected) return;
                flags &= ~1;
                if (dashing) {
                    if (!isWallAhead(3)) {
                        playTransition(turnAction, 7);
                        return;
                    }
                    return;
                }
                setAction(turnAction);
            } else {
                if (moveAction == -1) return;
                flags &= ~1;
                if (dashing) return;
                setAction(moveAction);
            }
        } else {
            setAction(defaultAction);
        }
    }

    /**
     * Picks the next ladder action. With no support at foot level, a forward wall or a tile one
     * tile below, the unit falls with animation 18. Otherwise keys pick action 21 or 22. A
     * horizontal key picks action 20 only when a tile of type 1 fills one of the rows above foot
     * level in the column one tile to that side; if none does, nothing is changed. With no key,
     * action 20 is set.
     */
    public final void updateLadder() {
        if (GameApp.getTileFlag(posX, posY) != 5 && GameApp.getTileFlag(posX, posY) != 1 && GameApp.getTileFlag(getForwardX(8), posY) != 1
                && GameApp.getTileFlag(posX, posY + 8192) == 0) {
            setAction(6);
            setAnimationCode(18);
            return;
        }
        if ((inputMask & GameApp.selectByMode(131076L, 131136L)) != 0L) {
            setAction(21);
        } else if ((inputMask & GameApp.selectByMode(262400L, 262160L)) != 0L) {
            setAction(22);
        } else if ((inputMask & GameApp.selectByMode(32784L, 32772L)) != 0L) {
            int col = GameApp.getTileIndex(posX - 8192, posY);
            for (int i = 1; i < (player.actorType == 0 ? 4 : 5); i++) {
                if (GameApp.getTileType(col - i * GameApp.mapCols) == 1) {
                    setAction(20);
                    return;
                }
            }
        } else if ((inputMask & GameApp.selectByMode(65600L, 65792L)) != 0L) {
            int col = GameApp.getTileIndex(posX + 8192, posY);
            for (int i = 1; i < (player.actorType == 0 ? 4 : 5); i++) {
                if (GameApp.getTileType(col - i * GameApp.mapCols) == 1) {
                    setAction(20);
                    return;
                }
            }
        } else {
            setAction(20);
        }
    }

    public final void updateMovement() {
        UnitLogic.updateMovement(this);
    }

    /**
     * Pushes the unit 12 pixels opposite to its motion, after centring it on the tile column. When
     * it has not moved, the facing decides: facing +x counts as moving right. The centring is
     * skipped for negative x, where integer division would round toward zero and move the unit the
     * wrong way.
     */
    private void nudgeAwayFromWall() {
        boolean movingRight = prevX < posX;
        if (prevX == posX) movingRight = (flags & 1) == 0;
        if (movingRight) {
            if (posX >> 10 >= 0) snapToCenterX();
            posX -= 12288;
        } else {
            if (posX >> 10 >= 0) snapToCenterX();
            posX += 12288;
        }
    }

    /**
     * Scans all units for one whose hit box shares the unit's vertical extent and whose width,
     * widened by 4 pixels each side, contains posX. Only the unit's top or bottom edge inside the
     * other's span counts. With checkOnly it reports the first match. Otherwise, once posY is
     * three tiles below referenceY, a kind-50 unit takes damage equal to its own state[2] health
     * and a kind-252 unit damage equal to its state[1], which zeroes both. Closer than that, it
     * returns false at the first match.
     */
    public final boolean checkBlockingUnits(boolean checkOnly) {
        boolean blocked = false;
        for (int i = 0; i < GameApp.itemSpriteCount; i++) {
            Unit other;
            // Skipped units: excludedUnit, empty slots, kind 251 in layer 0, dead units, and kind
            // 50 in modes 51 or 22.
            if ((other = GameApp.itemSprites[i]) != excludedUnit && other != null && (other.kind != 251 || other.drawLayer != 0) && other.alive
                    && (other.kind != 50 || other.state[0] != 51 && other.state[0] != 22)) {
                int[] box = other.hitBox;
                int[] own = this.hitBox;
                if ((own[1] >= box[1] && own[1] <= box[3] || own[3] >= box[1] && own[3] <= box[3])
                        && posX >= box[0] - 4096 && posX <= box[2] + 4096) {
                    if (checkOnly) return true;
                    blocked = true;
                    if (posY - referenceY < 24576) return false;
                    if (other.kind == 50) {
                        other.takeDamage(other.state[2]);
                    } else if (other.kind == 252) {
                        other.takeDamage(other.state[1]);
                    }
                }
            }
        }
        return blocked;
    }

    /**
     * Resolves a step into walls by choosing action; on the fallback paths for action 6 the fall
     * animation is 19. A guard's detection simply undoes the step. Inside the map (and inside the
     * lock range when scrolling is locked), a type-1 tile in the unit's own column, counted over
     * the body height, nudges it back. The column 12 pixels ahead is also scanned; while walking,
     * a single filled bottom row is a step to climb and anything taller is a wall. Outside the map
     * it is pushed one pixel back inside, or restored to its previous position if it moved.
     */
    public final boolean resolveWallCollision(int action) {
        if (playerDetected) {
            posX = prevX;
            posY = prevY;
            setAction(action);
            if (action == 6) setAnimationCode(19);
            return true;
        }
        if (posX > 0 && posX < 8192 * GameApp.mapCols
                && (!GameApp.scrollLocked || posX > GameApp.clampMinX << 10 && posX < GameApp.clampMaxX << 10)) {
            int rows = player.actorType == 0 ? 4 : 5;
            // Crouching, and actions 3 and 9, and action 54 with animations 34 or 31, only test
            // three rows, so a low gap can be passed.
            if (isCrouchingAction(currentAction) || currentAction == 3 || currentAction == 9
                    || currentAction == 54 && (animCode == 34 || animCode == 31)) {
                rows = 3;
            }
            int col = GameApp.getTileIndex(posX, posY);
            for (int i = 0; i < rows; i++) {
                if (GameApp.getTileType(col - i * GameApp.mapCols) == 1) {
                    nudgeAwayFromWall();
                    setAction(action);
                    if (action == 6) setAnimationCode(19);
                    return true;
                }
            }
            int aheadX = getForwardX(12);
            int scanned = 0;
            byte mask = 0;
            int aheadCol = GameApp.getTileIndex(aheadX, posY);
            for (int i = 0; i < rows; i++) {
                if (GameApp.getTileType(aheadCol - i * GameApp.mapCols) == 1) mask |= 1 << i;
            }
            if (currentAction == 1 || currentAction == 2) {
                // Mask 1 means only the bottom tile ahead is filled: the unit is placed against
                // the near face of that tile (its left edge minus a tile when facing +x, its right
                // pixel plus a tile when facing -x) and keeps walking after step animation 23.
                if (mask == 1) {
                    posX = aheadX;
                    if ((flags & 1) == 0) {
                        snapToTileLeft();
                        posX -= 8192;
                    } else {
                        snapToTileRight();
                        posX += 8192;
                    }
                    playTransition(1, 23);
                    return true;
                }
                // 0xfe catches any filled row above the bottom one, which stops the walk.
                if ((mask & 0xfe) != 0) {
                    posX = aheadX;
                    nudgeAwayFromWall();
                    setAction(action);
                    return true;
                }
            }
            int nearX;
            int tile;
            // A wall 8 pixels ahead always moves the unit to that point and nudges it back, but
            // only walking actions 1 and 2 switch action and return true; other actions return
            // false with the position already changed.
            if ((tile = GameApp.getTileFlag(nearX = getForwardX(8), posY)) == 1) {
                posX = nearX;
                nudgeAwayFromWall();
                if (currentAction == 1 || currentAction == 2) {
                    setAction(action);
                    if (action == 6) setAnimationCode(19);
                    return true;
                }
            }
            return false;
        }
        if (posX == prevX) {
            if (posX > GameApp.clampMinX << 10 && posX > 4) {
                // Stuck at a side: at or past the right limit (the lock maximum or 4 units short
                // of the map's right edge), one pixel left; near the left limit, one pixel right.
                if (posX >= GameApp.clampMaxX << 10 || posX >= 8192 * GameApp.mapCols - 4) posX -= 1024;
            } else {
                posX += 1024;
            }
        } else {
            posX = prevX;
            posY = prevY;
        }
        setAction(action);
        if (action == 6) setAnimationCode(19);
        return true;
    }

    /**
     * Returns false while the unit still stands on support and true once it has started a fall,
     * drop or slide. Support is a tile one pixel below that is neither 0 nor 2, or tiles of type 1
     * both ahead and behind. Type 3 under form 0 drops the player through by its 32-pixel height,
     * and type 7 starts slide action 119.
     */
    public final boolean checkGround() {
        int col;
        byte below = GameApp.getTileType(col = GameApp.getTileIndex(posX, posY + 1024));
        byte belowAhead = GameApp.getTileType(GameApp.getTileIndex(getForwardX(8) + 1024, posY + 1024));
        byte belowBehind = GameApp.getTileType(GameApp.getTileIndex(getBackwardX(8), posY + 1024));
        if (below != 0 && below != 2 || belowAhead == 1 && belowBehind == 1) {
            if (player.actorType == 0 && below == 3) {
                posY += (player.actorType == 0 ? 4 : 5) * 8 << 10;
                setAction(6);
                setAnimationCode(19);
                return true;
            }
            if (below == 7) {
                slideSpeed = 0;
                slideActive = false;
                snapToCenterX();
                slideStartY = posY;
                setAction(119);
                return true;
            }
            return false;
        }
        // Walking or standing off an edge: if the rows below are open, with type 3 allowed only
        // from the third row down, and the tile behind the feet is type 1, the unit turns around
        // onto that edge with action 31 instead of falling.
        if (currentAction == 0 || currentAction == 1 || currentAction == 2 || currentAction == 16 || currentAction == 7) {
            boolean clear = true;
            for (int i = 1; i < (player.actorType == 0 ? 5 : 4); i++) {
                byte tile;
                if ((tile = GameApp.getTileType(col + i * GameApp.mapCols)) != 0 && tile != 2 && tile != 3) {
                    clear = false;
                    break;
                }
                if (tile == 3 && i < 3) {
                    clear = false;
                    break;
                }
            }
            int backX = getForwardX(-8);
            if (clear && GameApp.getTileFlag(backX, posY + 1024) == 1) {
                posX = backX;
                flags ^= 1;
                snapToCenterX();
                setAction(31);
                // Layer 0 is moved to layer 2 whenever the player starts hanging or falling.
                if (player.drawLayer == 0) setPlayerLayer(2);
                return true;
            }
        }
        setAction(6);
        if (fallMode != 2) {
            snapToCenterX();
            setAnimationCode(19);
        } else {
            // 0x4000 is set only around this call so the fall animation starts without applying
            // its frame-0 offset.
            flags |= 0x4000;
            setAnimationCode(18);
            flags &= ~0x4000;
        }
        if (player.drawLayer == 0) setPlayerLayer(2);
        return true;
    }

    /**
     * Height of a wall dist pixels ahead, scanning 6 rows for form 0 and 8 otherwise: it returns
     * the index of the top type-1 row when the row above it in the neighbouring column is open. It
     * returns -1 as soon as that neighbouring column is itself type 1 at a row examined before a
     * match, so walls that lean toward the unit are not climbable.
     */
    public final int measureWallHeight(int dist) {
        int[] upper = {1, 3, 7, 15, 31, 63, 127, 255};
        int[] lower = {1, 2, 4, 8, 16, 32, 64, 128};
        int col = GameApp.getTileIndex(getForwardX(dist), posY);
        int side = (flags & 1) == 0 ? col - 1 : col + 1;
        byte mask = 0;
        for (int i = 0; i < (player.actorType == 0 ? 6 : 8); i++) {
            byte tile;
            if ((tile = GameApp.getTileType(col - i * GameApp.mapCols)) == 1) mask |= 1 << i;
        }
        for (int i = 0; i < (player.actorType == 0 ? 6 : 8) - 1; i++) {
            if (GameApp.getTileType(side - i * GameApp.mapCols) == 1) return -1;
            if (mask >= lower[i] && mask <= upper[i] && GameApp.getTileType(side - (i + 1) * GameApp.mapCols) == 0) return i;
        }
        return -1;
    }

    public final int measureObstacle(int dist) {
        return measureColumn(dist, 1);
    }

    /**
     * Measures a column dist pixels ahead over the body height (4 rows for form 0, 5 otherwise),
     * counting tiles of tileType. Returns the top filled row among the lower height-1 rows, the
     * full height when only the top row or higher bits decide the mask, and -1 when empty. At or
     * beyond the map's left edge it returns the full height, so the edge acts as a wall. Example
     * form 0: mask 0b1000 matches none of [1,1], [2,3], [4,7] and returns 4.
     */
    private int measureColumn(int dist, int tileType) {
        int[] upper = {1, 3, 7, 15, 31, 63, 127};
        int[] lower = {1, 2, 4, 8, 16, 32, 64};
        int col = GameApp.getTileIndex(getForwardX(dist), posY);
        if (getForwardX(dist) <= 0) {
            if (player.actorType == 0) return 4;
            return 5;
        }
        byte mask = 0;
        for (int i = 0; i < (player.actorType == 0 ? 4 : 5); i++) {
            byte tile;
            if ((tile = GameApp.getTileType(col - i * GameApp.mapCols)) == tileType) mask |= 1 << i;
        }
        for (int i = 0; i < (player.actorType == 0 ? 4 : 5) - 1; i++) {
            if (mask >= lower[i] && mask <= upper[i]) return i;
        }
        if (mask != 0) {
            if (player.actorType == 0) return 4;
            return 5;
        }
        return -1;
    }

    /**
     * Looks for a wall to vault, 12 pixels ahead and then 4 pixels ahead. A wall qualifies when
     * its height plus any extra reach is at least the body height minus 2 and below 6 rows (form
     * 0) or 8. The rows of the unit's own column below the wall top must be empty or type 3. On
     * success it moves onto the wall top and starts action 32. Example for form 0: a height of 2
     * at 12 pixels lifts posY by 16384 + 8192 and then snaps to the bottom pixel row of that tile.
     */
    public final boolean tryVault() {
        if (health <= 0) return false;
        if (recoveryTimer > 0) return false;
        int offset = -1;
        int drop = -1;
        for (int dist = 12; dist > 0; dist -= 8) {
            int extra = 0;
            int height = measureWallHeight(dist);
            offset = -1;
            // During action 3, every 8 pixels risen above referenceY adds one row, plus one, so a
            // jump lets shorter walls qualify.
            if (currentAction == 3 && height >= 0) extra = ((referenceY - posY) / 8 >> 10) + 1;
            if (height + extra >= (player.actorType == 0 ? 4 : 5) - 2 && height + extra < (player.actorType == 0 ? 6 : 8)) {
                offset = dist;
                drop = height * 8 << 10;
                for (int i = 1; i < (player.actorType == 0 ? 5 : 4); i++) {
                    int tile;
                    if ((tile = GameApp.getTileFlag(posX, posY - drop + (i * 8 << 10))) != 0 && tile != 3) {
                        offset = -1;
                        break;
                    }
                }
                if (offset != -1) break;
            }
        }
        if (offset != -1) {
            int oldX = posX;
            int oldY = posY;
            if ((flags & 1) == 0) {
                posX += offset << 10;
            } else {
                posX -= offset << 10;
            }
            snapToCenterX();
            posY -= drop + 8192;
            snapToTileBottom();
            // A tile of type 6 just above the landing spot cancels the vault and restores the
            // position.
            if (GameApp.getTileFlag(posX, posY - 8192) == 6) {
                posX = oldX;
                posY = oldY;
                return false;
            }
            setAction(32);
            return true;
        }
        return false;
    }

    /**
     * Form 0 only: when tile type 3 lies at height y, posY becomes the top pixel row of that tile
     * (the last pixel of the tile above, plus one pixel) and hanging action 40 starts.
     */
    public final boolean tryGrabRope(int y) {
        if (player.actorType != 0) return false;
        if (recoveryTimer > 0) return false;
        if (GameApp.getTileFlag(posX, y) == 3) {
            posY = y;
            snapAboveTile();
            posY += 1024;
            hangTimer = 10;
            setAction(40);
            return true;
        }
        return false;
    }

    /**
     * Enters a tile of type 2 through transition animation 101 into action 158, unless the unit is
     * recovering or still overlaps the hazard that last attached to it while that hazard is in
     * state 1 or 2.
     */
    public final boolean tryEnterSpecialTile(int y) {
        if (recoveryTimer > 0) return false;
        if (attachedHazard != null && (attachedHazard.state[0] == 1 || attachedHazard.state[0] == 2)
                && GameApp.rectsOverlap(attachedHazard.getBounds(), hitBox)) {
            return false;
        }
        if (GameApp.getTileFlag(posX, y) == 2) {
            playTransition(158, 101);
            return true;
        }
        return false;
    }

    /**
     * Grabs a grabbable unit on a fresh grab-key press, provided findNearbyEnemy finds no unit
     * within 40 pixels. The last two hit points of the target's current frame, always taken from
     * sheet 25 and mirrored by the target's flags, are the handles; the first one inside this
     * unit's hit box wins. The target is put into follower state 0 and the player into action 159.
     */
    public final boolean tryGrabEnemy() {
        if ((pressedMask & GameApp.selectByMode(16416L, 16416L)) == 0L) return false;
        if (findNearbyEnemy(40) != 0) return false;
        if (GameApp.followerSpriteCount == 0) return false;
        short targetId = -1;
        for (int i = 0; i < GameApp.followerSpriteCount; i++) {
            Unit other;
            if ((other = GameApp.followerSprites[i]).alive && isFacing(other)) {
                Entity sheet;
                short frameId = (sheet = GameApp.spriteSheets[25]).frameIndex[other.animCode][other.frame];
                // A frame without hit points stops the whole search, not just this candidate.
                if (sheet.hitPointsX[frameId] == null) break;
                // only the last two hit points of the frame are grab handles
                for (int p = sheet.hitPointsX[frameId].length - 2; p < sheet.hitPointsX[frameId].length; p++) {
                    if (hitBoxContains((other.flags & 1) == 0 ? other.posX + (sheet.hitPointsX[frameId][p] << 10) : other.posX - (sheet.hitPointsX[frameId][p] << 10),
                            (other.flags & 2) == 0 ? other.posY + (sheet.hitPointsY[frameId][p] << 10) : other.posY - (sheet.hitPointsY[frameId][p] << 10))) {
                        targetId = other.uid;
                        // The second-to-last point gives grabSide 2 and the last gives 1; setting
                        // i to the count ends the outer loop too.
                        grabSide = p == sheet.hitPointsX[frameId].length - 2 ? (byte) 2 : (byte) 1;
                        i = GameApp.followerSpriteCount;
                        break;
                    }
                }
            }
        }
        if (targetId < 0) return false;
        Unit target;
        grabbedUnit = target = findUnitById(targetId);
        setAction(159);
        target.setFollowerState(0);
        return true;
    }

    /**
     * Any fresh press of the grab group or selectByMode(1, 1) hands over to
     * UnitLogic.handleSpecialInput.
     */
    public final boolean tryInteract() {
        if ((pressedMask & GameApp.selectByMode(16416L, 16416L)) == 0L && (pressedMask & GameApp.selectByMode(1L, 1L)) == 0L) return false;
        return checkSpecialInput(true);
    }

    /**
     * Looks height up in the form's (height, animation) pair table and, when found, plays that
     * animation before returning to action 0. With includeFirst false the height-0 pair is
     * skipped. Example: height 2 finds animation 25 in either table; height 4 in form 0 is
     * missing, so the caller falls back to the generic climb.
     */
    private boolean playClimbAction(int height, boolean includeFirst) {
        int[] table = climbActions;
        if (player.actorType != 0) table = climbActionsLarge;
        int pairs = table.length >> 1;
        for (int i = includeFirst ? 0 : 1; i < pairs; i++) {
            if (height == table[i * 2]) {
                playTransition(0, table[i * 2 + 1]);
                return true;
            }
        }
        return false;
    }

    /**
     * For one-row walls only, the unit is lifted two tiles temporarily to see whether anything
     * blocks 16 pixels ahead at that height; posY is restored before returning, and any obstacle
     * means no headroom.
     */
    private boolean hasHeadroom(int height) {
        if (height == 1) {
            int oldY = posY;
            posY -= 16384;
            int obstacle = measureObstacle(16);
            posY = oldY;
            if (obstacle > -1) return false;
        }
        return true;
    }

    /**
     * Picks how the player climbs upward, in priority order: never during a cutscene; climbable
     * units; a rope tile above; a type-5 tile overhead or one or two tiles ahead (unless scrolling
     * is locked); for the larger forms, a type-2 tile overhead or one tile ahead; and finally
     * walls measured at 0, 8 and 16 pixels. Each wall case first moves the unit to a fixed spot
     * beside the wall and restores posX when there is no headroom.
     */
    public final boolean tryClimbUp() {
        if (activeCutscene >= 0) return false;
        if (checkClimbables()) return true;
        if (checkRopeAbove(2)) return true;
        int above;
        if ((above = GameApp.getTileFlag(posX, posY - 8192)) == 5 && !GameApp.scrollLocked) {
            playTransition(24, 107);
            return true;
        }
        for (int i = 1; i <= 2; i++) {
            int aheadX;
            if (GameApp.getTileFlag(aheadX = getForwardX(8 * i), posY - 8192) == 5 && !GameApp.scrollLocked) {
                posX = aheadX;
                playTransition(24, 107);
                return true;
            }
        }
        if (player.actorType != 0) {
            if (above == 2 && !GameApp.scrollLocked) {
                playTransition(158, 69);
                return true;
            }
            int aheadX;
            if (GameApp.getTileFlag(aheadX = getForwardX(8), posY - 8192) == 2 && !GameApp.scrollLocked) {
                posX = aheadX;
                playTransition(158, 69);
                return true;
            }
        }
        int height;
        // Own column: the unit is centred and stepped one tile back from the wall. This path needs
        // a height above 0, while the 8-pixel path below also accepts height 0 and the table's
        // first pair.
        if ((height = measureWallHeight(0)) > 0) {
            int climb = (height + 1) * 8 << 10;
            int oldX = posX;
            snapToCenterX();
            posX = getBackwardX(8);
            if (!hasHeadroom(height)) {
                posX = oldX;
                return false;
            }
            if (!playClimbAction(height, false)) {
                // A height with no table animation uses the generic climb: animation 16 and then
                // action 30, toward (height + 1) tiles above posY.
                climbTargetY = posY - climb;
                playTransition(30, 16);
            }
            return true;
        }
        int nearHeight;
        if ((nearHeight = measureWallHeight(8)) != -1) {
            int climb = (nearHeight + 1) * 8 << 10;
            int oldX = posX;
            snapToCenterX();
            if (!hasHeadroom(nearHeight)) {
                posX = oldX;
                return false;
            }
            if (!playClimbAction(nearHeight, true)) {
                climbTargetY = posY - climb;
                playTransition(30, 16);
            }
            return true;
        }
        int farHeight;
        if ((farHeight = measureWallHeight(16)) > 0) {
            int climb = (farHeight + 1) * 8 << 10;
            int oldX = posX;
            snapToCenterX();
            posX = getForwardX(8);
            if (!hasHeadroom(farHeight)) {
                posX = oldX;
                return false;
            }
            if (!playClimbAction(farHeight, false)) {
                climbTargetY = posY - climb;
                playTransition(30, 16);
            }
            return true;
        }
        return false;
    }

    public static boolean isClimbBlocked() {
        return false;
    }

    /**
     * Drops through the floor only on a new press. With every key released, a disarmed counter is
     * armed to 3 and the call reports false. While armed, a held key in the fourth group clears
     * 0x400, starts action 23 and disarms the counter again.
     */
    public final boolean checkDropDown() {
        if (dropDelay == -1 && inputMask == 0L) {
            dropDelay = 3;
            return false;
        }
        if (dropDelay > 0 && (inputMask & GameApp.selectByMode(262400L, 262160L)) != 0L) {
            flags &= ~0x400;
            setAction(23);
            dropDelay = -1;
            return true;
        }
        return false;
    }

    /**
     * Applies this frame's sprite hit points as damage points, mirrored by the flags, and stops at
     * the first point that hits anything (applyAreaDamage returns more than 0). It always returns
     * null.
     */
    public final Unit dealFrameDamage(int damage) {
        Entity sheet;
        short frameId = (sheet = GameApp.spriteSheets[actorType]).frameIndex[animCode][frame];
        if (sheet.hitPointsX[frameId] == null) return null;
        for (int i = 0; i < sheet.hitPointsX[frameId].length
                && applyAreaDamage((flags & 1) == 0 ? posX + (sheet.hitPointsX[frameId][i] << 10) : posX - (sheet.hitPointsX[frameId][i] << 10),
                (flags & 2) == 0 ? posY + (sheet.hitPointsY[frameId][i] << 10) : posY - (sheet.hitPointsY[frameId][i] << 10),
                damage, attackDamages[attackLevel], this) <= 0; i++) {}
        return null;
    }

    private static void setFormSwapAnims(int oldAnim, int newAnim) {
        oldFormAnim = oldAnim;
        newFormAnim = newAnim;
    }

    public static void clearFormSwapAnims() {
        oldFormAnim = 0;
        newFormAnim = 0;
    }

    /**
     * True for actions 7, 15, 16 and 166, and for the holding action 99 when it leads to 15 or 16,
     * so hit boxes and wall scans shrink while crouching begins.
     */
    public static boolean isCrouchingAction(int action) {
        if (action != 7 && action != 15 && action != 16 && action != 166
                && (action != 99 || pendingAction != 16 && pendingAction != 15)) {
            return false;
        }
        return true;
    }

    public final void runBehavior() {
        logic.runBehavior(this);
    }

    /**
     * Called with the tile under the player. In order: a type-5 tile starts action 24, then
     * climbing and blocking units are tried, type 7 starts a slide, and an obstacle is vaulted if
     * possible. Otherwise the step is undone and the unit is centred, stepped back another tile if
     * still obstructed, and dropped. For the larger forms, type 2 enters action 158 through
     * animation 101.
     */
    public final boolean handleTileBelow(int tile) {
        if (tile == 5 && !GameApp.scrollLocked) {
            setAction(24);
            return true;
        }
        if (tryClimb(false)) return true;
        if (checkBlockingUnits(false)) return true;
        if (tile == 7) {
            slideSpeed = 0;
            slideActive = false;
            snapToCenterX();
            slideStartY = posY;
            setAction(119);
            return true;
        }
        if (measureObstacle(0) > -1) {
            if (tryVault()) return true;
            posX = prevX;
            posY = prevY;
            if (player.actorType == 0) {
                snapToCenterX();
                if (measureObstacle(0) > -1) posX = getBackwardX(8);
            } else {
                snapToCenterX();
                if (measureObstacle(0) > -1) posX = getBackwardX(8);
            }
            setAction(6);
            setAnimationCode(19);
            return true;
        }
        if (player.actorType != 0 && tile == 2) {
            playTransition(158, 101);
            return true;
        }
        return false;
    }

    /**
     * Looks rows tiles below the feet and one pixel further for a tile of type 6. On a hit it
     * plays animation 52 before action 100, moves down one tile to that tile's bottom pixel row
     * and sets the static player health to 0.
     */
    public final boolean checkDeathTile(int rows) {
        int x = posX;
        int y = posY + (rows * 8 << 10);
        int tile = GameApp.getTileFlag(x, y);
        int tileBelow = GameApp.getTileFlag(x, y + 1024);
        if (tile != 6 && tileBelow != 6) return false;
        playTransition(100, 52);
        posY += 8192;
        snapToTileBottom();
        health = 0;
        return true;
    }

    /**
     * Returns the attacker's uid when any hit point of its current frame, mirrored by its flags
     * and raised by one tile, falls inside the target's hit box; otherwise -1. Removed attackers
     * and frames without points never hit.
     */
    private static short findHitFrameOwner(Unit target, Unit attacker) {
        if (attacker.removed) return -1;
        Entity sheet;
        short frameId = (sheet = GameApp.spriteSheets[attacker.actorType]).frameIndex[attacker.animCode][attacker.frame];
        if (sheet.hitPointsX[frameId] == null) return -1;
        for (int i = 0; i < sheet.hitPointsX[frameId].length; i++) {
            if (target.hitBoxContains((attacker.flags & 1) == 0 ? attacker.posX + (sheet.hitPointsX[frameId][i] << 10) : attacker.posX - (sheet.hitPointsX[frameId][i] << 10),
                    ((attacker.flags & 2) == 0 ? attacker.posY + (sheet.hitPointsY[frameId][i] << 10) : attacker.posY - (sheet.hitPointsY[frameId][i] << 10)) - 8192)) {
                return attacker.uid;
            }
        }
        return -1;
    }

    /**
     * Scans live triggers until one's frame points touch this unit; a found unit in state 1 is
     * moved to door state 3. States 2 and 3 and any other state are left alone.
     */
    public final boolean checkTriggerContact() {
        if (GameApp.doorSpriteCount == 0) return false;
        short id = -1;
        Unit trigger;
        for (int i = 0; i < GameApp.doorSpriteCount && (!(trigger = GameApp.doorSprites[i]).alive || (id = findHitFrameOwner(this, trigger)) <= 0); i++) {}
        if (id < 0) return false;
        Unit found;
        if ((found = findUnitById(id)).state[0] != 3 && found.state[0] != 2) {
            if (found.state[0] == 1) {
                found.setDoorState(3);
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Handles pressure plates and hand switches. Losing contact releases the switch this unit held
     * by lowering its press count. A switch with state[4] == 1 toggles on the player's grab press.
     * A switch with state[3] == 0 needs the player's grab press. A switch with state[3] >= 1 and
     * state[5] == 0 is pressed by any touching unit, which passes its kind and uid so the switch
     * can count it.
     */
    public final boolean checkSwitchContact() {
        if (GameApp.switchSpriteCount == 0) return false;
        short id = -1;
        // The player in a non-zero form never presses switches.
        if (this == player && player.actorType != 0) return false;
        for (int i = 0; i < GameApp.switchSpriteCount && (id = findHitFrameOwner(this, GameApp.switchSprites[i])) <= 0; i++) {}
        if (id < 0) {
            if (pressedSwitch != null) {
                pressedSwitch.state[8]--;
                pressedSwitch = null;
            }
            return false;
        }
        Unit sw;
        if ((sw = findUnitById(id)).state[4] == 1 && (pressedMask & GameApp.selectByMode(16416L, 16416L)) != 0L && this == player) {
            sw.toggleSwitch();
            return true;
        }
        // While this unit already holds a switch, another plain switch (state[4] == 0) is ignored.
        if (pressedSwitch != null && sw.state[4] == 0) return false;
        if (sw.state[3] == 0) {
            if ((pressedMask & GameApp.selectByMode(16416L, 16416L)) != 0L && this == player) {
                sw.pressSwitch(-1, -1);
                return true;
            }
        } else if (sw.state[3] >= 1 && sw.state[5] == 0) {
            sw.pressSwitch(kind, uid);
            return true;
        }
        return false;
    }

    /**
     * Returns 0 when no live unit is near, 1 when the first one found is in front and 2 when it is
     * behind. Near means within range pixels horizontally, with its feet at or above this unit's
     * feet, and less than the body height plus one tile higher.
     */
    public final int findNearbyEnemy(int range) {
        int i = 0;
        while (i < GameApp.itemSpriteCount) {
            Unit other;
            if ((other = GameApp.itemSprites[i]) == null || !other.alive || posY - other.posY < 0 || Math.abs(posX - other.posX) > range << 10
                    || Math.abs(posY - other.posY) >= (player.actorType == 0 ? 4 : 5) * 8 + 8 << 10) {
                i++;
                continue;
            }
            if (isFacing(other)) return 1;
            return 2;
        }
        return 0;
    }

    /**
     * Starts an attack when a live breakable of kind 11, or of kind 31 in state 0, contains the
     * point 8 pixels ahead or the unit's own position: action 166 while crouching, otherwise 50.
     * No damage is dealt here.
     */
    public final boolean tryAttackBreakable(boolean enabled) {
        if (!enabled) return false;
        int i = 0;
        while (i < GameApp.coinSpriteCount) {
            Unit other;
            if (!(other = GameApp.coinSprites[i]).alive || other == null || other.kind != 11 && (other.kind != 31 || other.state[0] != 0)
                    || !other.containsPoint(getForwardX(8), posY) && !other.containsPoint(posX, posY)) {
                i++;
                continue;
            }
            if (other.kind == 11) {
                // For kind 11, every kind-116 enemy containing the point one tile below the
                // breakable gets state[4] set to 0.
                for (int j = 0; j < GameApp.enemies.length; j++) {
                    if (GameApp.enemies[j] != null && GameApp.enemies[j].kind == 116 && GameApp.enemies[j].containsPoint(other.posX, other.posY + 8192)) {
                        GameApp.enemies[j].state[4] = 0;
                    }
                }
            }
            if (isCrouchingAction(currentAction)) {
                setAction(166);
            } else {
                setAction(50);
            }
            return true;
        }
        return false;
    }

    /**
     * Starts the exit fade with a one-frame timer and marks every unit except the hero and
     * protectedUnit with 0x200. The hero is snapped to the ground except outside game state 1 on
     * most levels or while it plays animation 73 or 52; level 20, a forced respawn or any
     * time left on the clock also snap it.
     */
    public static void beginLevelExit(boolean completed) {
        transitionTimer = 1;
        for (int i = 0; i < GameApp.entityCount; i++) {
            if (GameApp.entities[i] != GameApp.player && GameApp.entities[i] != protectedUnit) {
                GameApp.entities[i].flags |= 0x200;
            }
        }
        if ((GameApp.gameState != 1 || GameApp.resumeState == 20 || forceRespawn || GameApp.countdownTicks > 0)
                && GameApp.player.animCode != 73 && GameApp.player.animCode != 52) {
            GameApp.player.snapToGround();
        }
    }

    /**
     * While the timer runs, it steps the fade and returns true. When the timer reaches 0, it ends
     * the transition and adds the level's elapsed time to the total, then either finishes the
     * level or changes to screen 15.
     */
    public static boolean updateLevelExit(boolean completed) {
        if (transitionTimer > 0) {
            GameApp.resetRedraw();
            transitionTimer--;
            if (transitionTimer == 0) {
                GameApp.resetRedraw();
                if (completed) {
                    // Only completed levels carry the item count over into lastCollectedCount.
                    lastCollectedCount = collectedCount;
                    collectedCount = 0;
                    GameApp.playTime += GameApp.playTicks - GameApp.checkpointTime;
                    finishLevel();
                } else {
                    GameApp.leaveLevel();
                    GameApp.playTime += GameApp.playTicks - GameApp.checkpointTime;
                    GameApp.changeMode(15, 1, false);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * A ledge is a tile of type 1, or of type 5, whose next two tiles up are not the same type.
     */
    public static boolean isLedgeAt(int x, int y) {
        if (GameApp.getTileFlag(x, y) == 1 && GameApp.getTileFlag(x, y - 8192) != 1 && GameApp.getTileFlag(x, y - 16384) != 1
                || GameApp.getTileFlag(x, y) == 5 && GameApp.getTileFlag(x, y - 8192) != 5 && GameApp.getTileFlag(x, y - 16384) != 5) {
            return true;
        }
        return false;
    }

    /**
     * Reports false, meaning no damage, during the listed actions and during transitions into
     * actions 100, 30, 187 or 185 or playing animation 7. Since it reads the static currentAction,
     * it always describes the player, whichever unit calls it.
     */
    public final boolean isVulnerable() {
        if (isPlayerHidden()) return false;
        if (currentAction == 99 && pendingAction == 100 || currentAction == 99 && pendingAction == 30 || currentAction == 99 && animCode == 7
                || currentAction == 99 && pendingAction == 187 || currentAction == 99 && pendingAction == 185 || currentAction == 30
                || currentAction == 169 || currentAction == 48 || currentAction == 54 || currentAction == 181 || currentAction == 60
                || currentAction == 62 || currentAction == 6 || currentAction == 100 || currentAction == 351 || currentAction == 67
                || currentAction == 68 || currentAction == 31 || currentAction == 187 || currentAction == 354
                || currentAction >= 110 && currentAction <= 114) {
            return false;
        }
        return true;
    }

    /**
     * Clears both of this class's masks and GameApp's key state, so no stale press leaks into the
     * next state.
     */
    public static void clearInput() {
        inputMask = 0L;
        pressedMask = 0L;
        GameApp.repeatKeys = 0L;
        GameApp.keyState = 0L;
        GameApp.resetKeys();
    }

    public final boolean isWallAhead(int rows) {
        return isWallAheadAt(rows, 0);
    }

    /**
     * Scans rows tiles upward in the column 12 + extra pixels ahead; a tile index of -100 from
     * getTileIndex also counts as a wall.
     */
    public final boolean isWallAheadAt(int rows, int extra) {
        int col;
        if ((col = GameApp.getTileIndex(getForwardX(12 + extra), posY)) == -100) return true;
        for (int i = 0; i < rows; i++) {
            if (GameApp.getTileType(col - i * GameApp.mapCols) == 1) return true;
        }
        return false;
    }

    /**
     * Mirror of isWallAheadAt for the column 12 + extra pixels behind.
     */
    public final boolean isWallBehindAt(int rows, int extra) {
        int col;
        if ((col = GameApp.getTileIndex(getBackwardX(12 + extra), posY)) == -100) return true;
        for (int i = 0; i < rows; i++) {
            if (GameApp.getTileType(col - i * GameApp.mapCols) == 1) return true;
        }
        return false;
    }

    /**
     * Form 0 only: looks for a rope tile (type 3) from the head row up to extra rows higher,
     * directly above the unit, and starts action 56.
     */
    private boolean checkRopeAbove(int extra) {
        if (player.actorType != 0) return false;
        for (int i = player.actorType == 0 ? 4 : 5; i <= (player.actorType == 0 ? 4 : 5) + extra; i++) {
            int tile;
            if ((tile = GameApp.getTileFlag(posX, posY - (8 * i << 10))) == 3) {
                setAction(56);
                return true;
            }
        }
        return false;
    }

    /**
     * A climbable counts when this unit overlaps its fifth reach slot ahead (isWithinReach step 4)
     * but not its third (step 2), and is less than two tiles below it.
     */
    private boolean checkClimbables() {
        for (int i = 0; i < GameApp.portalSpriteCount; i++) {
            Unit climbable;
            if (!(climbable = GameApp.portalSprites[i]).isWithinReach(this, 2) && climbable.isWithinReach(this, 4) && posY - climbable.posY < 16384) {
                setAction(56);
                return true;
            }
        }
        return false;
    }

    /**
     * Collects at most one item per call, only while no collection is already animating; the item
     * must be alive, showing animation 24 and overlapping the hit box.
     */
    public final void collectItems() {
        if (GameApp.specialCount <= 0) return;
        for (int i = 0; i < GameApp.specialCount; i++) {
            if (GameApp.specials[i].alive && !GameApp.messageActive && GameApp.specials[i].animCode == 24
                    && GameApp.rectsOverlap(hitBox, GameApp.specials[i].getBounds())) {
                collectItem(GameApp.specials[i]);
                return;
            }
        }
    }

    /**
     * Switches the item to animation 25 and times the collect display by the frame count of
     * animation 24 on sheet 36; removeWhenFaded later removes the item.
     */
    private static void collectItem(Unit item) {
        item.setAnimationCode(25);
        GameApp.messageActive = true;
        GameApp.coinIconFrame = 0;
        GameApp.messageTicks = GameApp.spriteSheets[36].getFrameCount(24);
        collectedCount++;
    }

    /**
     * True if any of the seven key groups was freshly pressed this frame.
     */
    public static boolean hasAnyInput() {
        if ((pressedMask & GameApp.selectByMode(32784L, 32772L)) == 0L && (pressedMask & GameApp.selectByMode(65600L, 65792L)) == 0L
                && (pressedMask & GameApp.selectByMode(131076L, 131136L)) == 0L && (pressedMask & GameApp.selectByMode(262400L, 262160L)) == 0L
                && (pressedMask & GameApp.selectByMode(2L, 2L)) == 0L && (pressedMask & GameApp.selectByMode(8L, 8L)) == 0L
                && (pressedMask & GameApp.selectByMode(16416L, 16416L)) == 0L) {
            return false;
        }
        return true;
    }

    /**
     * False when a block in state[3] == 0 has a hit box that contains the point dist pixels ahead
     * and two tiles above the feet.
     */
    public final boolean isPathClear(int dist) {
        for (int i = 0; i < GameApp.blockSpriteCount; i++) {
            if (GameApp.blockSprites[i] != null && rectContains(getForwardX(dist), posY - 16384, GameApp.blockSprites[i].hitBox) && GameApp.blockSprites[i].state[3] == 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Lowers the player 40 pixels in form 0 and 32 otherwise, centres it, and starts a fall with
     * four ticks of recovery.
     */
    public final void dropFromLedge() {
        posY += (player.actorType == 0 ? 5 : 4) * 8 << 10;
        snapToCenterX();
        recoveryTimer = 4;
        setAction(6);
        setAnimationCode(19);
    }

    /**
     * Saves the clip, draws, and restores it. When swapped, the slide actions and animation 73
     * limit the sprite to a 40-pixel-wide window that ends 4 pixels above slideStartY and is one
     * body height tall, so the sprite is hidden below the row where the slide began.
     */
    private void drawPlayer(Screen screen) {
        int clipX = screen.clipX;
        int clipY = screen.clipY;
        int clipW = screen.clipW;
        int clipH = screen.clipH;
        if (swapped && (currentAction == 119 || currentAction == 120 || currentAction == 122 || currentAction == 123 || animCode == 73)) {
            screen.setClip((posX - GameApp.cameraX >> 10) - 16, (slideStartY - GameApp.cameraY >> 10) - (player.actorType == 0 ? 4 : 5) * 8 - 4, 40,
                    (player.actorType == 0 ? 4 : 5) * 8);
        }
        draw(screen);
        screen.setClip(clipX, clipY, clipW, clipH);
    }

    public final void setEnemyState(int mode) {
        UnitLogic.setEnemyState(this, mode);
    }

    /**
     * Sheet 17 always uses animation 0; other sheets take their animation from variantAnims by
     * variant.
     */
    public final void resetVariantAnim() {
        if (actorType == 17) {
            setAnimationCode(0);
        } else {
            setAnimationCode(variantAnims[variant]);
        }
    }

    /**
     * Hanging actions 40 to 42 replay the current action after animation 59.
     */
    public static boolean cancelHang() {
        if (currentAction >= 40 && currentAction <= 42) {
            player.playTransition(currentAction, 59);
            return true;
        }
        return false;
    }

    public static boolean isLadderAction() {
        if (currentAction >= 20 && currentAction <= 24) return true;
        return false;
    }

    /**
     * Actions 151 to 158 return to action 151 after animation 104.
     */
    public static boolean cancelSwim() {
        if (currentAction >= 151 && currentAction <= 158) {
            player.playTransition(151, 104);
            return true;
        }
        return false;
    }

    /**
     * Applies the action only when not swapped and not in actions 71, 72 or 350; the return value
     * true means the action was refused because of the swap.
     */
    public static boolean trySetPlayerAction(int action) {
        if (!swapped && (currentAction < 71 || currentAction > 72) && currentAction != 350) {
            player.setAction(action);
        }
        return swapped;
    }

    public final boolean tryHitPlayer() {
        return UnitLogic.tryHitPlayer(this);
    }

    public final void updateEnemy() {
        UnitLogic.updateEnemy(this);
    }

    public final int distanceToPlayer() {
        return computeDistanceToPlayer(true);
    }

    /**
     * Compares the vertical centres of the two hit boxes: the player may be up to a full body
     * height higher, but only half that lower. For form 0 that is 32 pixels above and 16 below.
     */
    public final boolean isLevelWithPlayer() {
        int[] own = this.hitBox;
        int[] target = player.hitBox;
        int ownMid = own[1] + own[3] >> 1;
        int targetMid;
        if ((targetMid = target[1] + target[3] >> 1) <= ownMid) {
            if (Math.abs(ownMid - targetMid) >= (player.actorType == 0 ? 4 : 5) * 8 << 10) return false;
        } else if (Math.abs(ownMid - targetMid) >= (player.actorType == 0 ? 4 : 5) * 8 / 2 << 10) {
            return false;
        }
        return true;
    }

    /**
     * Horizontal distance between hit-box centres, or 1048576 (1024 pixels) meaning unreachable.
     * Kind-50 units also cache the result in state[13]. Unreachable covers a large vertical gap,
     * the player being below, the same height during player actions 30 to 32, and the unit being
     * lower while the player stands on type 1 outside those actions.
     */
    private int computeDistanceToPlayer(boolean checkHeight) {
        boolean isEnemy = kind == 50;
        int[] own = this.hitBox;
        int[] target = player.hitBox;
        int ownMidY = own[1] + own[3] >> 1;
        int targetMidY = target[1] + target[3] >> 1;
        if (checkHeight && (Math.abs(ownMidY - targetMidY) >= (player.actorType == 0 ? 4 : 5) * 8 << 10 || posY < player.posY
                || posY == player.posY && currentAction >= 30 && currentAction <= 32
                || posY > player.posY && (currentAction < 30 || currentAction > 32) && GameApp.getTileFlag(player.posX, player.posY + 1024) == 1)) {
            if (isEnemy) {
                state[13] = 1048576;
                return state[13];
            }
            return 1048576;
        }
        int ownMidX = own[0] + own[2] >> 1;
        int targetMidX;
        // The tile row just under the player's head height is scanned from this unit's centre to
        // one tile short of the player's centre, so the player's own column is not tested. Any
        // tile of type 1 or 2 blocks.
        int nearX = (targetMidX = target[0] + target[2] >> 1) > ownMidX ? targetMidX - 8192 : targetMidX + 8192;
        int startCol = GameApp.getTileIndex(ownMidX, posY - ((player.actorType == 0 ? 4 : 5) * 8 - 2 << 10));
        int endCol = GameApp.getTileIndex(nearX, posY - ((player.actorType == 0 ? 4 : 5) * 8 - 2 << 10));
        if (startCol > endCol) {
            int swap = startCol;
            startCol = endCol;
            endCol = swap;
        }
        int col = startCol;
        while (col <= endCol) {
            byte tile;
            if ((tile = GameApp.getTileType(col)) != 1 && tile != 2) {
                col++;
                continue;
            }
            if (isEnemy) {
                state[13] = 1048576;
                return state[13];
            }
            return 1048576;
        }
        if (isEnemy) {
            state[13] = Math.abs(ownMidX - targetMidX);
            return state[13];
        }
        return Math.abs(ownMidX - targetMidX);
    }

    /**
     * Decides whether this enemy lands a hit on the player. It refuses in the listed modes, while
     * the player faces it during guarding or climbing actions or animations 29/38, during action
     * 62, and during action 50 or the listed player animations. Otherwise reach is 20 pixels when
     * the player faces it and 9 pixels when not, both within 24 pixels vertically.
     */
    public final boolean canAttackPlayer() {
        if (isPlayerHidden()) return false;
        int mode;
        if ((mode = state[0]) != 17 && mode != 21 && mode != 91 && mode != 22 && mode != 50 && mode != 51 && mode != 24 && animCode != 118) {
            if (player.isFacing(this) && (currentAction == 54 || currentAction == 60 || currentAction == 48
                    || player.animCode == 29 && player.actorType == 0 || player.animCode == 38 && player.actorType != 0
                    || currentAction >= 110 && currentAction <= 114 || currentAction == 181)) {
                return false;
            }
            if (currentAction == 62) return false;
            if (currentAction != 50 && player.animCode != 23 && player.animCode != 24 && player.animCode != 25 && player.animCode != 26
                    && player.animCode != 106 && player.animCode != 107 && player.animCode != 104 && player.animCode != 105 && player.animCode != 17) {
                // stepBackFromPlayer always returns false and only nudges the unit 4 pixels back
                // when very close, so outside mode 60 this line just applies that nudge.
                if (mode != 60 && stepBackFromPlayer()) return true;
                if (player.isFacing(this)) {
                    if (Math.abs(posX - player.posX) < 20480 && Math.abs(posY - player.posY) < 24576) return true;
                } else if (Math.abs(posX - player.posX) < 9216 && Math.abs(posY - player.posY) < 24576) {
                    return true;
                }
                return false;
            }
            return false;
        }
        return false;
    }

    /**
     * Starts an attack when the enemy faces the player within the range attackRangeTable gives for
     * state[11]. state[3] gets the table value for indexes 2 and 3 and 5 otherwise. A linked
     * kind-115 unit is scheduled to run its zone action after state[17] ms along with a game event, and
     * state[15] = 1 makes drawEnemy blink its alert icon.
     */
    public final boolean tryStartAttack() {
        if (isPlayerHidden()) return false;
        if (!isFacing(player)) return false;
        int distance;
        if ((distance = distanceToPlayer()) < attackRangeTable[state[11]]) {
            if (state[11] >= 2) {
                state[3] = attackDelayTable[state[11]];
            } else {
                state[3] = 5;
            }
            Unit link;
            if ((link = findUnitById(state[12])) != null && link.kind == 115) {
                link.scheduleZoneAction(state[17]);
                GameApp.setFocusDelay(state[17]);
            }
            setEnemyState(4);
            state[15] = 1;
            return true;
        }
        return false;
    }

    /**
     * Within 8 by 24 pixels of the player, steps 4 pixels backward; the result is always false.
     */
    public final boolean stepBackFromPlayer() {
        if (Math.abs(posX - player.posX) < 8192 && Math.abs(posY - player.posY) < 24576) {
            posX = getBackwardX(4);
        }
        return false;
    }

    /**
     * Damageable means not removed, not hidden by 0x100, with health state[2] above 0, and not in
     * any of the listed modes.
     */
    private boolean isDamageable() {
        if (removed) return false;
        if ((flags & 0x100) != 0) return false;
        if (state[2] <= 0) return false;
        if (state[0] != 21 && state[0] != 91 && state[0] != 22 && state[0] != 7 && state[0] != 51 && state[0] != 8 && state[0] != 14
                && state[0] != 93 && state[0] != 94 && state[0] != 95 && state[0] != 107 && state[0] != 17 && state[0] != 99) {
            return true;
        }
        return false;
    }

    /**
     * Kinds 250 and 252 can be hit unless in mode 2, kind 201 never, and kind 50 never in mode 21.
     * Others fall back to isDamageable. With checkSight, the hero also needs a clear path to this
     * unit at its feet or at a second height derived from the player's bounds.
     */
    public final boolean canBeHit(boolean checkSight) {
        if (kind == 250) {
            if (state[0] != 2) return true;
            return false;
        }
        if (kind == 252) {
            if (state[0] != 2) return true;
            return false;
        }
        if (kind == 50 && state[0] == 21) return false;
        if (kind == 201) return false;
        if (!isDamageable()) return false;
        if (!checkSight) return true;
        int[] b;
        int height = (b = player.getBounds())[1] - b[3];
        if (!GameApp.sweepCollision(GameApp.player.posX, posX, GameApp.player.posY, false)
                && !GameApp.sweepCollision(GameApp.player.posX, posX, GameApp.player.posY - (3 * height >> 2), false)) {
            return false;
        }
        return true;
    }

    /**
     * Patrol step check for enemies: no floor (type 1 or 5) 4 pixels below sends the unit to mode
     * 50, and a type-1 tile in its body rows reverts the step and sends it to mode 51. Within 8
     * pixels of the player it attacks (mode 4) when state[3] still has charges, otherwise it
     * reverts, resets the state[19] timer, enters mode 6 and recharges state[3] to 5.
     */
    public final boolean checkPatrolGround() {
        int tile;
        if ((tile = GameApp.getTileFlag(posX, posY + 4096)) != 1 && tile != 5) {
            if (!stepBackFromPlayer()) setEnemyState(50);
            return false;
        }
        for (int i = 0; i < (player.actorType == 0 ? 4 : 5); i++) {
            if (GameApp.getTileFlag(posX, posY - (i * 8 << 10)) == 1) {
                if (!stepBackFromPlayer()) setEnemyState(51);
                posX = prevX;
                posY = prevY;
                return false;
            }
        }
        // state[1] == 5 with state[14] == 0 keeps the unit from reacting to the player at all.
        if (distanceToPlayer() < 8192 && !isPlayerHidden() && (state[1] != 5 || state[14] != 0)) {
            if (state[3] > 0) {
                setEnemyState(4);
            } else {
                posX = prevX;
                posY = prevY;
                state[19] = 0;
                setEnemyState(6);
                state[3] = 5;
            }
        }
        return true;
    }

    /**
     * Standable means floor of type 1 or 5 four pixels below and no type-1 tile in the four rows
     * from the feet up, regardless of the player's form.
     */
    public static boolean isStandable(int x, int y) {
        int tile;
        if ((tile = GameApp.getTileFlag(x, y + 4096)) != 1 && tile != 5) return false;
        for (int i = 0; i < 4; i++) {
            if (GameApp.getTileFlag(x, y - (i * 8 << 10)) == 1) return false;
        }
        return true;
    }

    /**
     * Narrows the patrol limits: scanning outward one pixel at a time, the first x whose point 20
     * pixels further out is not standable becomes state[5] (left) or state[6] (right). Because the
     * limit then equals x, each loop ends right after the first change; if everything is
     * standable, the old limits stay.
     */
    public final void computePatrolBounds() {
        for (int x = posX; x >= state[5]; x -= 1024) {
            if (!isStandable(x - 20480, posY)) state[5] = x;
        }
        for (int x = posX; x <= state[6]; x += 1024) {
            if (!isStandable(x + 20480, posY)) state[6] = x;
        }
    }

    /**
     * Tests every tile the bounds cover for type 1, with rows measured 4 pixels lower than the raw
     * bounds so a shot touching a floor edge does not count.
     */
    private boolean overlapsWall() {
        int[] b;
        int left = ((b = getBounds())[0] >> 10) / 8;
        int right = (b[2] >> 10) / 8;
        int top = ((b[1] >> 10) + 4) / 8;
        int bottom = ((b[3] >> 10) + 4) / 8;
        int col = GameApp.getTileIndex(b[0], b[1] + 4096);
        for (int row = top; row <= bottom; row++) {
            for (int i = 0; i <= right - left; i++) {
                if (GameApp.getTileType(col + i) == 1) return true;
            }
            col += GameApp.mapCols;
        }
        return false;
    }

    /**
     * Enters mode 22 with 0x400 set and a state[3] of 10.
     */
    public final void enterStunned() {
        setEnemyState(22);
        flags |= 0x400;
        state[3] = 10;
    }

    public final boolean isUnlinked() {
        Unit climbable = null;
        for (int i = 0; i < GameApp.portalSpriteCount && (climbable = GameApp.portalSprites[i]).state[1] != uid; i++) {}
        if (climbable == null || climbable.state[1] != uid) return true;
        return false;
    }

    /**
     * state[20] is written after the switch to mode 60, so whatever setEnemyState leaves there is
     * replaced by the target; an anim of 0 means use the variant's default animation.
     */
    public final void startScriptedMove(int target, int anim, int delay) {
        state[21] = delay;
        if (anim == 0) {
            resetVariantAnim();
        } else {
            setAnimationCode(anim);
        }
        setEnemyState(60);
        state[20] = target;
    }

    public final void clearTimer() {
        state[19] = 0;
    }

    /**
     * The player counts as busy in ordinary, climbing, hanging and swimming actions while
     * vulnerable, and always in actions 159 to 163; animations 104 to 107 cancel busy. A busy
     * player makes this unit play anim, otherwise it starts attack mode 4.
     */
    public final void setAnimIfPlayerBusy(int anim) {
        boolean busy = player.isVulnerable() && (currentAction >= 0 && currentAction <= 17 || currentAction >= 20 && currentAction <= 24
                || currentAction >= 44 && currentAction <= 68 || currentAction >= 40 && currentAction <= 42
                || currentAction >= 151 && currentAction <= 158 || currentAction == 32 || currentAction == 26 || currentAction == 71
                || currentAction == 350) || currentAction == 159 || currentAction == 160 || currentAction == 161 || currentAction == 162
                || currentAction == 163;
        if (busy && (player.animCode == 106 || player.animCode == 107 || player.animCode == 104 || player.animCode == 105)) {
            busy = false;
        }
        if (busy) {
            setAnimationCode(anim);
            return;
        }
        setEnemyState(4);
    }

    /**
     * Only against a grounded, walking or crouching player at exactly the same y. A lunge (mode
     * 101) needs state[1] == 4 and a distance of 48 to 56 pixels (49152 to 57344). state[1] == 1
     * at 40 to 48 pixels uses mode 93 instead.
     */
    public final boolean tryCloseAttack(int distance) {
        if (currentAction != 0 && currentAction != 1 && currentAction != 2 && currentAction != 7 && currentAction != 8 && currentAction != 15) {
            return false;
        }
        if (posY != player.posY) return false;
        if (state[1] != 4 && !canAlwaysLunge() || 49152 > distance || distance > 57344) {
            if (state[1] == 1 && 40960 <= distance && distance <= 49152) {
                setEnemyState(93);
                return true;
            }
            return false;
        }
        setEnemyState(101);
        return true;
    }

    /**
     * Animation 22 ends the effect once it has finished, 126 chains to 127, and 127 ends the
     * effect once the unit is no longer alive.
     */
    public final boolean updateEffectAnim() {
        if (animCode == 22) return isAnimationFinished();
        if (animCode == 126 && isAnimationFinished()) setAnimationCode(127);
        if (animCode == 127 && !alive) return true;
        return false;
    }

    /**
     * Draws an enemy with its extras. In mode 94, while the player is in action 71, two one-pixel
     * lines run from the frame point of animation 86 to the player's x. A positive state[18] clips
     * the sprite to that enemies[] entry's area. A health bar and a blinking alert icon are drawn
     * unclipped afterwards.
     */
    private void drawEnemy(Screen screen) {
        if (kind == 50 && state[0] == 94 && currentAction == 71) {
            int startX = (posX - GameApp.cameraX >> 10) + GameApp.spriteSheets[actorType].getAnimPointX(86, 0);
            int lineY = 4 + (posY - GameApp.cameraY >> 10) + GameApp.spriteSheets[actorType].getAnimPointY(86, 0);
            int endX = player.posX - GameApp.cameraX >> 10;
            screen.graphics.setColor(12341761);
            screen.graphics.drawLine(startX, lineY, endX, lineY);
            screen.graphics.setColor(7676177);
            screen.graphics.drawLine(startX, lineY - 1, endX, lineY - 1);
        }
        if (state[18] > 0) {
            // Index 0 cannot be used as a clip area, because only positive state[18] values are
            // tested.
            int[] area = GameApp.enemies[state[18]].getBounds();
            screen.graphics.setClip(area[0] - GameApp.cameraX >> 10, area[1] - GameApp.cameraY >> 10, area[2] - area[0] >> 10, area[3] - area[1] >> 10);
        }
        draw(screen);
        int[] b = getBounds();
        int x = posX - GameApp.cameraX >> 10;
        int y = (b[1] - GameApp.cameraY >> 10) - 4;
        screen.resetClip();
        if (state[0] != 21 && state[0] != 22 && state[0] != 50 && state[0] != 8 && state[0] != 91 && state[0] != 95 && state[0] != 105
                && animCode != 118 && (animCode != 95 || isHealthBarHidden())) {
            if (activeCutscene >= 0) return;
            if (state[2] > 0) {
                screen.graphics.setColor(16777215);
                screen.graphics.drawRect(x - 5 - 1, y - 1 - 1, 11, 3);
                int fill;
                // The fill is 10 pixels scaled by state[2] over state[16], at least 1 pixel: for
                // example, 30 of 75 health gives 4 pixels.
                int width = (fill = 10 * state[2] / state[16]) < 1 ? 1 : fill;
                screen.graphics.setColor(65280);
                screen.graphics.fillRect(x - 5, y - 1, width, 2);
            }
        }
        // Icons show on two ticks out of every four: 21 when state[15] is 1 and 20 when it is 2.
        if (GameApp.frameTick % 4L < 2L) {
            Entity icons;
            Graphics g;
            int icon;
            if (state[15] == 1) {
                icons = GameApp.spriteSheets[36];
                g = screen.graphics;
                icon = 21;
            } else {
                if (state[15] != 2) return;
                icons = GameApp.spriteSheets[36];
                g = screen.graphics;
                icon = 20;
            }
            icons.drawFrame(g, icon, 0, x, y, 0);
        }
    }

    public static boolean isHealthBarHidden() {
        return false;
    }

    private static boolean canAlwaysLunge() {
        return false;
    }

    public final void spawnProjectile(Unit shooter) {
        spawnProjectile(shooter, true);
    }

    /**
     * Creates a kind-60 shot that inherits the shooter's flags, so it flies the shooter's way, and
     * records the shooter's uid in state[1] so its hits skip the owner. An unaimed shot is type 2,
     * starts a tile ahead and ends on animation 110. An aimed shot's type comes from weaponLevel
     * for the hero or state[11] for others, and it sits at the shooter's front edge at the height
     * of the frame's first part.
     */
    public final void spawnProjectile(Unit shooter, boolean aimed) {
        Object unusedRef = null;
        if (!aimed) {
            Unit shot;
            (shot = new Unit(60, shooter.posX, shooter.posY, 0, 2, 2)).flags = shooter.flags;
            if ((shooter.flags & 1) != 0) {
                shot.posX = shooter.posX - 8192;
            } else {
                shot.posX = shooter.posX + 8192;
            }
            shot.posY = shooter.posY;
            shot.setAnimationCode(109);
            shot.setAnimationCode(110);
            shot.state[2] = 0;
            shot.state[1] = shooter.uid;
            GameApp.addEntity(shot);
            return;
        }
        int type;
        if (shooter == GameApp.player) {
            type = weaponLevel == 2 ? 0 : 1;
        } else {
            type = shooter.state[11] == 2 ? 0 : 1;
        }
        Unit shot;
        (shot = new Unit(60, shooter.posX, shooter.posY, 0, 2, type)).flags = shooter.flags;
        Entity sheet;
        short frameId = (sheet = GameApp.spriteSheets[shooter.actorType]).frameIndex[shooter.animCode][shooter.frame];
        short part = sheet.frameParts[frameId][0];
        int[] shooterBounds = shooter.getBounds();
        int[] shotBounds = shot.getBounds();
        // The shot is placed inside the shooter's front edge by its own width, and its centre
        // height comes from part 0 of the shooter's frame plus half that part's height.
        shot.posX = (shooter.flags & 1) == 0 ? shooterBounds[2] - (shotBounds[2] - shotBounds[0]) : shooterBounds[0] + (shotBounds[2] - shotBounds[0]);
        shot.posY = shooterBounds[1] + (sheet.getPartY(frameId, 0) << 10) + (sheet.partHeights[part] >> 1 << 10);
        shot.state[1] = shooter.uid;
        shot.state[2] = 0;
        shot.getBounds();
        // Outside debug mode, a hero shot is dropped when a wall lies between the shooter and the
        // shot's start, so shots cannot spawn inside walls.
        if (!debugMode && shooter == GameApp.player
                && !GameApp.sweepCollision(((shooter.flags & 1) != 0 ? shot : shooter).posX, ((shooter.flags & 1) != 0 ? shooter : shot).posX, posY, true)) {
            return;
        }
        GameApp.addEntity(shot);
    }

    /**
     * Each tick a shot sweeps forward by its reach (12 pixels for type 0, 6 for type 2, 8
     * otherwise) and is removed when it leaves the screen plus that reach, overlaps a wall, or
     * hits something. On the first step (state[2] == 0) the sweep starts at the back edge, so
     * targets overlapping the shooter are hit too. state[2] counts the steps taken.
     */
    public final void updateProjectile() {
        int reach = state[0] == 0 ? 12288 : 8192;
        if (state[0] == 2) reach = 6144;
        if (posX >= GameApp.cameraX - reach && posX <= GameApp.cameraX + (GameApp.screenWidth << 10) + reach) {
            boundsDirty = true;
            int[] b = getBounds();
            int fromX;
            int toX;
            int nextX;
            if ((flags & 1) == 0) {
                fromX = b[state[2] == 0 ? 0 : 2];
                toX = b[2] + reach;
                nextX = posX + reach;
            } else {
                fromX = b[0] - reach;
                toX = b[state[2] == 0 ? 2 : 0];
                nextX = posX - reach;
            }
            int newX = nextX;
            // The wall test uses the bounds before the move, so a shot stops in the tick before it
            // would enter a wall.
            if (overlapsWall()) {
                removed = true;
                return;
            }
            if (applyProjectileHits(fromX, toX, posY, this) > 0) {
                removed = true;
                return;
            }
            posX = newX;
            state[2]++;
            return;
        }
        removed = true;
    }

    /**
     * Tests whether target overlaps the step-th reach-sized slot in front of this unit's bounds,
     * at this unit's posY; the slot size uses the same per-type reach as shots.
     */
    private boolean isWithinReach(Unit target, int step) {
        int reach = state[0] == 0 ? 12288 : 8192;
        if (state[0] == 2) reach = 6144;
        int[] b = getBounds();
        if ((flags & 1) == 0) {
            return spanOverlaps(b[2] + step * reach, b[2] + (step + 1) * reach, posY, target.getBounds());
        }
        return spanOverlaps(b[0] - (step + 1) * reach, b[0] - step * reach, posY, target.getBounds());
    }

    public final void setMode(int mode) {
        state[0] = mode;
    }

    private void drawJumper(Screen screen) {
        if (!inView) return;
        draw(screen);
    }

    /**
     * State machine for the jumping kind. Mode 0 patrols between state[4] and state[3] at height
     * state[2] and jumps at a player 16 to 48 pixels ahead. Mode 1 initialises, 2 dies, and 3
     * crouches. Mode 4 flies toward the target x in state[7], and mode 5 flies back to height
     * state[2], then crouches again or patrols from a new range.
     */
    public final void updateJumper() {
        switch (state[0]) {
            case 0: {
                setAnimationCode(0);
                // Every wall bump flips the facing and counts in state[14]; a second bump kills
                // the unit unless state[8] is 1.
                if (isBlockedAhead()) {
                    state[14]++;
                    if ((flags & 1) == 0) {
                        flags |= 1;
                    } else {
                        flags &= ~1;
                    }
                    state[13] = 1;
                }
                if (state[8] != 1 && state[14] == 2) {
                    setMode(2);
                    return;
                }
                // Reaching a patrol limit snaps back onto it at the home height and turns around.
                if ((flags & 1) == 0 && posX > state[3]) {
                    posX = state[3];
                    posY = state[2];
                    flags |= 1;
                    state[13] = 1;
                    return;
                }
                if ((flags & 1) != 0 && posX < state[4]) {
                    posX = state[4];
                    posY = state[2];
                    flags &= ~1;
                    state[13] = 1;
                    return;
                }
                if (state[13] == 1) tryHitPlayer();
                // state[8] == 1 (spawned from a breakable) patrols without ever jumping.
                if (state[8] == 1) return;
                int distance = horizontalDistanceToPlayer();
                if (isFacing(player) && distance < 49152 && distance > 16384 && planJump(true)) {
                    setMode(3);
                    return;
                }
                return;
            }
            case 1:
                state[5] = 10;
                state[6] = 10;
                state[14] = 0;
                setMode(0);
                state[11] = 0;
                state[12] = 0;
                return;
            case 2:
                setAnimationCode(1);
                if (isAnimationFinished()) {
                    removed = true;
                    GameApp.removeEntity(this);
                    GameApp.killCount++;
                    return;
                }
                return;
            case 3:
                setAnimationCode(2);
                if (isAnimationFinished()) {
                    // planJump(false) is only reached when the player is more than 4 pixels away.
                    // That keeps its divisor |dx| / 4096 above zero, as does the 16-pixel minimum
                    // in mode 0.
                    if (Math.abs(player.posX - posX) > 4096) {
                        planJump(false);
                        return;
                    }
                    setMode(0);
                    return;
                }
                return;
            case 4:
                setAnimationCode(3);
                // state[11] picks the x direction (1 means -x), state[9] is the x speed and
                // state[10] the y step per tick.
                posX += (state[11] == 1 ? -1 : 1) * state[9];
                posY += state[10];
                // Flight ends when tryHitPlayer reports a hit or the target x has been passed; a
                // blocked return path then reverses the x motion through state[12].
                if (!tryHitPlayer() && (state[11] != 1 || posX >= state[7]) && (state[11] != 0 || posX <= state[7])) return;
                state[12] = isJumpPathBlocked(false) ? 1 : 0;
                if (state[12] == 1) {
                    if ((flags & 1) == 0) {
                        flags |= 1;
                    } else {
                        flags &= ~1;
                    }
                }
                setMode(5);
                return;
            case 5:
                setAnimationCode(3);
                posX += (state[12] == 1 ? -1 : 1) * (state[11] == 1 ? -1 : 1) * state[9];
                posY -= state[10];
                // Once the next y step would pass the home height, the unit lands exactly on
                // state[2].
                if (posY - state[10] < state[2]) {
                    if (horizontalDistanceToPlayer() <= 49152 && horizontalDistanceToPlayer() >= 16384) {
                        if ((flags & 1) == 0) {
                            flags |= 1;
                        } else {
                            flags &= ~1;
                        }
                        posY = state[2];
                        setMode(3);
                        return;
                    }
                    posY = state[2];
                    setMode(0);
                    resetPatrolRange();
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Walks the planned path in steps of state[9] across and state[10] in y until y passes the
     * limit (jumpTargetY when rising, home height otherwise), testing the tile one tile beyond x
     * in the travel direction for type 1.
     */
    private boolean isJumpPathBlocked(boolean rising) {
        int y = posY + 4096;
        int x = posX;
        int limit = rising ? jumpTargetY() : state[2];
        while ((rising || y - state[10] >= limit) && (!rising || y + state[10] <= limit)) {
            if (GameApp.getTileType(GameApp.getTileIndex(x + (state[11] == 1 ? -1 : 1) * 8192, y)) == 1) return true;
            y -= (rising ? -1 : 1) * state[10];
            x += (state[11] == 1 ? -1 : 1) * state[9];
        }
        return false;
    }

    /**
     * The new patrol spans state[1] tiles to the right of the landing point.
     */
    private void resetPatrolRange() {
        state[4] = posX;
        state[3] = posX + (state[1] * 8 << 10);
    }

    private boolean isBlockedAhead() {
        return isBlockedWithin(1);
    }

    /**
     * True if the unit's own tile, or any tile from 1 to steps tiles ahead at foot level, is type
     * 1.
     */
    private boolean isBlockedWithin(int steps) {
        int col = GameApp.getTileIndex(posX, posY);
        for (int i = 0; i < steps; i++) {
            int aheadCol;
            if (GameApp.getTileType(aheadCol = GameApp.getTileIndex(getForwardX(8 * (i + 1)), posY)) == 1 || GameApp.getTileType(col) == 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Aims at the player: direction into state[11], a 4-pixel x speed, and a y step so the rise
     * reaches jumpTargetY after |dx| / 4096 steps, clamped to at least 1. testOnly only checks the
     * path; otherwise the target x is stored, the unit faces the player and mode 4 starts.
     */
    private boolean planJump(boolean testOnly) {
        state[11] = player.posX - posX > 0 ? 0 : 1;
        state[9] = 4096;
        state[10] = (jumpTargetY() - posY) / (Math.abs(player.posX - posX) / state[9]);
        if (state[10] < 0) state[10] = 1;
        if (testOnly) {
            if (isJumpPathBlocked(true)) return false;
            return true;
        }
        state[7] = player.posX;
        faceTowards(player);
        setMode(4);
        return true;
    }

    /**
     * Distance from posX to the player's hit-box centre when the player's bottom is at or below
     * this unit's feet by less than the body height plus two tiles and the path is clear;
     * otherwise 1048576.
     */
    private int horizontalDistanceToPlayer() {
        int[] box = player.hitBox;
        int y = posY;
        int playerBottom = box[3];
        if (y <= playerBottom && playerBottom - y < ((player.actorType == 0 ? 4 : 5) + 2) * 8 << 10) {
            int fromX = posX;
            int toX = box[0] + box[2] >> 1;
            if (fromX > toX) {
                int swap = fromX;
                fromX = toX;
                toX = swap;
            }
            if (!GameApp.sweepCollision(fromX, toX, y, true)) return 1048576;
            return Math.abs(fromX - toX);
        }
        return 1048576;
    }

    /**
     * A crouching player is aimed at two tiles above the feet, otherwise two tiles less than the
     * body height (16 pixels for form 0).
     */
    private static int jumpTargetY() {
        if (isCrouchingAction(currentAction)) return player.posY - 16384;
        return player.posY - (((player.actorType == 0 ? 4 : 5) - 2) * 8 << 10);
    }

    /**
     * Sets a guard mode. Every mode except 8 resets state[13] to -1. Mode 0 restores full health
     * 50 in state[1], clears the pause counters and sets the chase length state[10] to 10. Mode 8
     * grabs: the guard becomes grabber, the player enters action 350, and the guard is placed 24
     * pixels behind the player.
     */
    public final void setGuardState(int mode) {
        state[0] = mode;
        if (mode != 8) state[13] = -1;
        switch (mode) {
            case 0: {
                state[1] = 50;
                state[7] = -1;
                state[8] = -1;
                state[10] = 10;
                snapToGround();
                return;
            }
            case 1:
                setAnimationCode(0);
                return;
            case 7:
                setAnimationCode(6);
                state[15] = 10;
                return;
            case 8:
                state[13] = 2;
                grabber = this;
                player.setAction(350);
                posX = player.getBackwardX(24);
                setAnimationCode(7);
                return;
            case 9:
                setAnimationCode(9);
                return;
            default:
                return;
        }
    }

    private void drawGuard(Screen screen) {
        if (!inView) return;
        if (state[0] != 9 && state[0] != 2) {
            int[] b = getBounds();
            int x = posX - GameApp.cameraX >> 10;
            int y = (b[1] - GameApp.cameraY >> 10) - 4;
            if (state[1] > 0) {
                screen.graphics.setColor(16777215);
                screen.graphics.drawRect(x - 5 - 1, y - 1 - 1, 11, 3);
                int width = 10 * state[1] / 50;
                screen.graphics.setColor(65280);
                screen.graphics.fillRect(x - 5, y - 1, width, 2);
            }
        }
        draw(screen);
    }

    /**
     * Guard update. It first turns around and patrols when the way ahead is blocked or the tile
     * one tile down and 16 pixels ahead is not type 1, except while grabbing, leaving or dying. It
     * then latches playerDetected and runs the mode: patrol (4), pause (1), chase (5), face (6),
     * attack (7), grab (8), leave (9), wait (10).
     */
    public final void updateGuard() {
        int tile = GameApp.getTileFlag(getForwardX(16), posY + 8192);
        if ((isBlockedAhead() || tile != 1) && state[0] != 8 && state[0] != 9 && state[0] != 2) {
            setGuardState(4);
            if ((flags & 1) == 0) {
                flags |= 1;
            } else {
                flags &= ~1;
            }
        }
        if (!playerDetected) playerDetected = isPlayerWithin(20480, 16384);
        switch (state[0]) {
            case 0:
                setGuardState(4);
                return;
            case 1: {
                if (isAnimationFinished()) setAnimationCode(0);
                tryEngagePlayer();
                // state[15] paces hits during a pause: after a hit that tryHitPlayer reports as
                // true, ten ticks pass before the next.
                if (state[15] > 0) {
                    state[15]--;
                } else if (tryHitPlayer()) {
                    state[15] = 10;
                }
                if (!isAnimationFinished()) return;
                // Pause counters count down once per animation loop, state[7] first; the pause
                // ends when either reaches 0. state[7] reaching 0 turns the guard toward -x and
                // state[8] toward +x.
                if (state[7] > 0) {
                    state[7]--;
                } else if (state[8] > 0) {
                    state[8]--;
                }
                if (state[7] != 0 && state[8] != 0) return;
                if (state[7] == 0) {
                    flags |= 1;
                } else {
                    flags &= ~1;
                }
                setGuardState(4);
                state[7] = -1;
                state[8] = -1;
                return;
            }
            case 2:
                setAnimationCode(2);
                if (isAnimationFinished()) {
                    removed = true;
                    GameApp.removeEntity(this);
                    GameApp.killCount++;
                    return;
                }
                return;
            case 3:
                setAnimationCode(1);
                if (isAnimationFinished()) {
                    setGuardState(7);
                    return;
                }
                return;
            case 4: {
                if (isAnimationFinished()) {
                    // The walk animation starts with 0x4000 set so its frame-0 offset is not
                    // applied to the position.
                    flags |= 0x4000;
                    setAnimationCode(3);
                    flags &= ~0x4000;
                }
                tryEngagePlayer();
                tryHitPlayer();
                // Past the right limit state[3] it pauses for state[5] loops, and past the left
                // limit state[4] for state[6] loops; with a zero count it keeps walking.
                if ((flags & 1) == 0 && posX > state[3]) {
                    if (state[5] > 0) {
                        state[7] = state[5];
                        setGuardState(1);
                        return;
                    }
                    return;
                }
                if ((flags & 1) != 0 && posX < state[4] && state[6] > 0) {
                    state[8] = state[6];
                    setGuardState(1);
                    return;
                }
                return;
            }
            case 5: {
                setAnimationCode(4);
                tryHitPlayer();
                // state[11], loaded from state[10] by tryEngagePlayer, limits the chase; when it
                // runs out, the guard attacks if the player faces it within 20 pixels and
                // otherwise waits facing it.
                state[11]--;
                if (state[11] < 0) {
                    faceTowards(player);
                    int distance = nearDistanceToPlayer();
                    if (player.isFacing(this) && distance < 20480) {
                        setGuardState(7);
                        return;
                    }
                    setGuardState(6);
                    return;
                }
                return;
            }
            case 6: {
                setAnimationCode(5);
                faceTowards(player);
                int distance;
                // Losing the player (unreachable or hidden) turns the guard back to patrol, but
                // the checks below still run in the same tick with that distance.
                if ((distance = nearDistanceToPlayer()) == 1048576 || isPlayerHidden()) {
                    if ((flags & 1) == 0) {
                        flags |= 1;
                    } else {
                        flags &= ~1;
                    }
                    setGuardState(4);
                }
                if (player.isFacing(this)) {
                    if (distance < 20480) {
                        setGuardState(7);
                        return;
                    }
                    return;
                }
                if (distance < 16384) {
                    if (distance < 20480) {
                        setGuardState(7);
                        return;
                    }
                    return;
                }
                // Between 16 and 24 pixels, on the same row, against a vulnerable player outside
                // the listed actions, the guard grabs with mode 8.
                if (distance < 24576 && distance > 16384 && currentAction != 25 && currentAction != 26 && currentAction != 180 && currentAction != 68
                        && currentAction != 159 && currentAction != 160 && currentAction != 161 && currentAction != 162 && currentAction != 163
                        && currentAction != 350 && (currentAction < 30 || currentAction > 32) && (currentAction < 20 || currentAction > 24)
                        && (currentAction < 151 || currentAction > 158) && (currentAction < 110 || currentAction > 114)
                        && (currentAction < 71 || currentAction > 72) && isVulnerable() && posY == player.posY) {
                    setGuardState(8);
                    state[12] = 0;
                    return;
                }
                return;
            }
            case 7: {
                setAnimationCode(6);
                tryHitPlayer();
                if (nearDistanceToPlayer() > 20480) setGuardState(6);
                if (isAnimationFinished() && !tryEngagePlayer()) {
                    setGuardState(4);
                    return;
                }
                return;
            }
            case 8: {
                int anim;
                if (state[12] == 0) {
                    // A player climbing (actions 110 to 114) breaks the grab: the guard turns,
                    // returns to patrol and snaps to the ground.
                    if (currentAction >= 110 && currentAction <= 114) {
                        if ((flags & 1) == 0) {
                            flags |= 1;
                        } else {
                            flags &= ~1;
                        }
                        setGuardState(4);
                        snapToGround();
                    }
                    // state[12] marks that the grab-start animation 7 has played, after which
                    // animation 8 holds.
                    if (!isAnimationFinished()) {
                        anim = 7;
                    } else {
                        state[12] = 1;
                        anim = 8;
                    }
                } else {
                    anim = 8;
                }
                setAnimationCode(anim);
                tryHitPlayer();
                return;
            }
            case 9:
                // While leaving, a wall within four tiles flips both the guard and the player.
                if (isBlockedWithin(4)) {
                    if ((flags & 1) == 0) {
                        flags |= 1;
                        player.flags |= 1;
                    } else {
                        flags &= ~1;
                        player.flags &= ~1;
                    }
                }
                setAnimationCode(9);
                if (isAnimationFinished()) {
                    removed = true;
                    GameApp.removeEntity(this);
                    return;
                }
                return;
            case 10: {
                snapToGround();
                setAnimationCode(12);
                if (state[14] > 0) {
                    state[14]--;
                    return;
                }
                setGuardState(1);
                return;
            }
            case 11:
                if (isAnimationFinished()) {
                    setAnimationCode(0);
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Starts a chase of state[10] ticks when the player is reachable within 48 pixels, in front
     * and vulnerable.
     */
    private boolean tryEngagePlayer() {
        if (nearDistanceToPlayer() < 49152 && isFacing(player) && isVulnerable()) {
            state[11] = state[10];
            setGuardState(5);
            return true;
        }
        return false;
    }

    /**
     * Distance from posX to the player's hit-box centre when the player's bottom is within two
     * tiles vertically and the path is clear; otherwise 1048576.
     */
    private int nearDistanceToPlayer() {
        int[] box = player.hitBox;
        int y = posY;
        int playerBottom = box[3];
        if (y - playerBottom < 16384 && playerBottom - y < 16384) {
            int fromX = posX;
            int toX = box[0] + box[2] >> 1;
            if (fromX > toX) {
                int swap = fromX;
                fromX = toX;
                toX = swap;
            }
            if (!GameApp.sweepCollision(fromX, toX, y, true)) return 1048576;
            return Math.abs(fromX - toX);
        }
        return 1048576;
    }

    /**
     * Guard health lives in state[1]: a hit in modes other than 3, 2 or 9 subtracts the damage and
     * enters mode 2 at 0 (death, removal and a kill count) or mode 3 otherwise (hit animation,
     * then attack).
     */
    private boolean takeGuardDamage(int damage) {
        if (state[0] != 3 && state[0] != 2 && state[0] != 9) {
            state[1] -= damage;
            if (state[1] <= 0) {
                state[1] = 0;
                setGuardState(2);
            } else {
                setGuardState(3);
            }
            return true;
        }
        return false;
    }

    public final boolean isGrabbing() {
        if (state != null && state[0] == 8) return true;
        return false;
    }

    /**
     * True when the player faces this unit from within rangeX by rangeY.
     */
    private boolean isPlayerWithin(int rangeX, int rangeY) {
        if (!isPlayerHidden() && player.isFacing(this) && Math.abs(posX - player.posX) < rangeX && Math.abs(posY - player.posY) < rangeY) {
            return true;
        }
        return false;
    }

    /**
     * Freezes a hazard: updateHazard returns at once while state[11] is 1, the current animation
     * is saved in state[8], and the variant's base animation plays.
     */
    private void activateOverride() {
        if (state[11] == 1) return;
        state[11] = 1;
        state[8] = animCode;
        setAnimationCode(0 + state[4]);
    }

    private void restoreAnimation() {
        if (state[11] == 0) return;
        state[11] = 0;
        // The saved animation is cast to byte, so it comes back unchanged only for values up to
        // 127.
        setAnimationCode((byte) state[8]);
    }

    /**
     * Hazard cycle idle 0, rising 2, active 1, lowering 3, with state[9] holding the next
     * transitional mode. Leaving idle starts a countdown of state[2]*10 ticks, leaving active one
     * of state[1]*10. state[10] == 1 keeps it active permanently. Because modes 2 and 3 fall
     * through into mode 1's body, the countdown and the damage also run during the transitions.
     */
    public final void updateHazard() {
        if (state[11] == 1) return;
        // state[12] is a hit cooldown counted down every tick the hazard is not frozen.
        if (state[12] > 0) state[12]--;
        switch (state[0]) {
            case 0:
                if (state[10] == 1) {
                    setHazardState(1);
                    return;
                }
                if (state[7] <= 0) {
                    setHazardState(state[9]);
                    state[9] = 3;
                    state[7] = state[2] * 10;
                    return;
                }
                state[7]--;
                return;
            case 2:
                if (isAnimationFinished()) {
                    setHazardState(1);
                    return;
                }
                // falls through
            case 3:
                if (isAnimationFinished()) {
                    setHazardState(0);
                    return;
                }
                // falls through
            case 1: {
                if (state[7] <= 0 && state[10] == 0) {
                    setHazardState(state[9]);
                    state[9] = 2;
                    state[7] = state[1] * 10;
                    return;
                }
                state[7]--;
                if (!alive) return;
                Entity sheet;
                short frameId = (sheet = GameApp.spriteSheets[actorType]).frameIndex[animCode][frame];
                if (sheet.hitPointsX[frameId] == null) return;
                for (int i = 0; i < sheet.hitPointsX[frameId].length; i++) {
                    int x = (flags & 1) == 0 ? posX + (sheet.hitPointsX[frameId][i] << 10) : posX - (sheet.hitPointsX[frameId][i] << 10);
                    int y = (flags & 2) == 0 ? posY + (sheet.hitPointsY[frameId][i] << 10) : posY - (sheet.hitPointsY[frameId][i] << 10);
                    // A hit point inside the player's hit box deals 20 damage when the cooldown is
                    // over, with three reactions: damage only for the listed actions, a knock-off
                    // for climbing, and hit action 77 otherwise. Every branch returns, so no other
                    // unit is checked in that tick.
                    if (health > 0 && player.hitBoxContains(x, y) && state[12] <= 0) {
                        if (currentAction >= 25 && currentAction <= 26 || currentAction == 6 || currentAction == 71 || currentAction == 180
                                || currentAction == 99 && (pendingAction < 110 || pendingAction > 114) || currentAction == 159 || currentAction == 160
                                || currentAction == 161 || currentAction == 162 || currentAction == 163) {
                            player.takeDamage(20);
                            state[12] = 5;
                            return;
                        }
                        // Climbing players are pushed back 12 pixels (except in actions 113, 6 and
                        // 99) and dropped with four ticks of recovery.
                        if (currentAction >= 110 && currentAction <= 114 || currentAction == 99 && pendingAction >= 110 && pendingAction <= 114) {
                            player.takeDamage(20);
                            if (currentAction != 113 && currentAction != 6 && currentAction != 99) {
                                player.posX = player.getBackwardX(12);
                            }
                            flags |= 0x2000;
                            player.setAction(6);
                            player.setAnimationCode(19);
                            flags &= ~0x2000;
                            recoveryTimer = 4;
                            state[12] = 5;
                            return;
                        }
                        if (isVulnerable()) {
                            player.takeDamage(20);
                            if (health <= 0) return;
                            // A hit while in actions 151 to 158 records this hazard in
                            // attachedHazard, which tryEnterSpecialTile checks.
                            if (currentAction >= 151 && currentAction <= 158) attachedHazard = this;
                            state[12] = 10;
                            player.setAction(77);
                            return;
                        }
                    }
                    // Otherwise the first damageable unit containing the point takes 20 damage;
                    // one unit per point.
                    for (int j = 0; j < GameApp.itemSpriteCount; j++) {
                        Unit other;
                        if ((other = GameApp.itemSprites[j]) != null && other.alive && other.hitBoxContains(x, y) && other.isDamageable()) {
                            other.takeDamage(20);
                            break;
                        }
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Maps the mode to an animation base, 0, 9, 3 or 6, offset by the variant state[4]; other
     * modes only set the phase.
     */
    public final void setHazardState(int mode) {
        setPhase(mode);
        int anim;
        switch (mode) {
            case 0:
                anim = 0;
                break;
            case 1:
                anim = 9;
                break;
            case 2:
                anim = 3;
                break;
            case 3:
                anim = 6;
                break;
            default:
                return;
        }
        setAnimationCode(anim + state[4]);
    }

    /**
     * Block update. In modes 0 and 1, a state[9] countdown that is not -500 either releases the
     * linked switch in state[2] or, with no link, closes the block; it then restarts from
     * state[1]. Modes 3, 4 and 2 settle into 1 or 2 when their animation finishes. Mode 6 freezes
     * on the last frame once, using 0x400 as the done mark.
     */
    public final void updateBlock() {
        switch (state[0]) {
            case 0:
            case 1:
                if (state[9] != -500) {
                    if (state[9] <= 0) {
                        int linkId = state[2];
                        Object unusedRef = null;
                        if (linkId != 0) {
                            Unit link;
                            (link = findUnitById(linkId)).releaseSwitch();
                        } else {
                            setBlockState(2);
                        }
                        state[9] = state[1];
                        return;
                    }
                    state[9]--;
                    return;
                }
                break;
            case 2:
                if (isAnimationFinished() && animCode == state[7] + 1) {
                    setBlockState(1);
                    return;
                }
                break;
            case 3:
                if (isAnimationFinished()) {
                    setBlockState(1);
                    return;
                }
                break;
            case 4:
                if (isAnimationFinished()) {
                    setBlockState(2);
                    return;
                }
                break;
            case 6:
                if ((flags & 0x400) != 0) return;
                if (isAnimationFinished()) {
                    flags |= 0x400;
                    frame = (byte) (GameApp.spriteSheets[actorType].frameCounts[animCode] - 1);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Opening (0 or 1) plays animation state[7] + 1 and writes type 0 under the frame's hit
     * points; closing (2) plays state[7] and writes type 1. Mode 6 is final: once entered, later
     * calls return at once. It clears the tiles and plays animation state[7] + 3 when the frame
     * had points.
     */
    public final void setBlockState(int mode) {
        if (state[0] == 6) return;
        setPhase(mode);
        switch (mode) {
            case 0:
            case 1: {
                setAnimationCode(state[7] + 1);
                fillTiles((byte) 0);
                return;
            }
            case 2: {
                setAnimationCode(state[7]);
                fillTiles((byte) 1);
                return;
            }
            case 3:
                return;
            case 4:
                return;
            case 6:
                setAnimationCode(state[7] + 1);
                if (!fillTiles((byte) 0)) return;
                setAnimationCode(state[7] + 3);
                break;
            default:
                break;
        }
    }

    /**
     * Writes tile under every hit point of the current frame except the last. setAnimationCode
     * resets frame to 0 whenever the animation changes, so right after one the points come from
     * the new animation's first frame.
     */
    private boolean fillTiles(byte tile) {
        Entity sheet;
        short frameId = (sheet = GameApp.spriteSheets[actorType]).frameIndex[animCode][frame];
        if (sheet.hitPointsX[frameId] == null) return false;
        for (int i = 0; i < sheet.hitPointsX[frameId].length - 1; i++) {
            int col;
            GameApp.setTileFlags(col = GameApp.getTileIndex((flags & 1) == 0 ? posX + (sheet.hitPointsX[frameId][i] << 10) : posX - (sheet.hitPointsX[frameId][i] << 10),
                    (flags & 2) == 0 ? posY + (sheet.hitPointsY[frameId][i] << 10) : posY - (sheet.hitPointsY[frameId][i] << 10)), tile);
        }
        return true;
    }

    private void drawBlock(Screen screen) {
        draw(screen);
    }

    /**
     * Switch state. It is ignored while state[7] is 0, the lock pressSwitch sets. Modes 0 and 1
     * show the pressed look and forward it to the linked unit in state[1] (trigger to 1, block to
     * 1, kind 201 to animation 1). Mode 2 shows the released look, clears state[5] and forwards it
     * (block to 2, trigger to 2 only for toggle switches with state[4] == 1).
     */
    public final void setSwitchState(int mode) {
        if (state[7] == 0) return;
        setPhase(mode);
        switch (mode) {
            case 0:
            case 1: {
                setAnimationCode(0 + state[3]);
                int linkId;
                if ((linkId = state[1]) != 0) {
                    Unit link;
                    if ((link = findUnitById(linkId)) == null) return;
                    link.inView = true;
                    switch (link.kind) {
                        case 117:
                            link.setTriggerState(1);
                            return;
                        case 122:
                            link.setBlockState(1);
                            return;
                        case 201:
                            link.setAnimationCode(1);
                            break;
                        default:
                            break;
                    }
                }
                return;
            }
            case 2: {
                setAnimationCode(3 + state[3]);
                state[5] = 0;
                int linkId;
                if ((linkId = state[1]) != 0) {
                    Unit link;
                    if ((link = findUnitById(linkId)) == null) return;
                    link.inView = true;
                    switch (link.kind) {
                        case 117:
                            if (state[4] == 1) link.setTriggerState(2);
                            break;
                        case 122:
                            link.setBlockState(2);
                            return;
                        default:
                            break;
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Releases only when no presser is counted in state[8]. It unlocks state[7] first so the
     * change is accepted, and resets the count to 0.
     */
    private void releaseSwitch() {
        if (state[8] > 0) return;
        state[7] = 1;
        state[5] = 0;
        setSwitchState(2);
        state[8] = 0;
    }

    /**
     * Flips between modes 1 and 2. A locked switch ignores the flip but is unlocked by the
     * trailing assignment.
     */
    private void toggleSwitch() {
        if (state[0] == 2) {
            setSwitchState(1);
        } else {
            setSwitchState(2);
        }
        state[7] = 1;
    }

    /**
     * Presses once (mode 1 only if state[5] is 0), then locks state[7] so repeated contact is
     * ignored. Kinds 126, 0 and 50 are counted in state[8] and remember this switch in
     * pressedSwitch; the player's key press passes -1 and is not counted.
     */
    private void pressSwitch(int presserKind, int presserId) {
        if (state[5] == 0) setSwitchState(1);
        state[7] = 0;
        if (presserKind == 126 || presserKind == 0 || presserKind == 50) {
            state[8]++;
            findUnitById(presserId).pressedSwitch = this;
        }
    }

    /**
     * Like fillTiles, but leaves out the last skipLast hit points of the frame, so a door can
     * write different types to different parts.
     */
    public final boolean fillTilesExcept(int skipLast, byte tile) {
        Entity sheet;
        short frameId = (sheet = GameApp.spriteSheets[actorType]).frameIndex[animCode][frame];
        if (sheet.hitPointsX[frameId] == null) return false;
        for (int i = 0; i < sheet.hitPointsX[frameId].length - skipLast; i++) {
            int col;
            GameApp.setTileFlags(col = GameApp.getTileIndex((flags & 1) == 0 ? posX + (sheet.hitPointsX[frameId][i] << 10) : posX - (sheet.hitPointsX[frameId][i] << 10),
                    (flags & 2) == 0 ? posY + (sheet.hitPointsY[frameId][i] << 10) : posY - (sheet.hitPointsY[frameId][i] << 10)), tile);
        }
        return true;
    }

    /**
     * Door update, only for doors with state[3] == 1. In mode 2 most variants are removed on the
     * last frame of the open animation; variants 0 and 4 to 6 stay, 9 stays, and variant 8 with a
     * deferred write (state[7] == 1) waits until the player leaves action 123, then writes its
     * tiles and is removed. In mode 3, state[4] == 1 opens at once; otherwise a state[5] countdown
     * that is not -500 opens the door and restarts from state[1]*10.
     */
    public final void updateDoor() {
        if (state[3] != 1) return;
        switch (state[0]) {
            case 2:
                if (state[2] >= 4 && state[2] <= 6 || state[2] == 0) break;
                if (state[2] == 9) return;
                if (state[2] == 8 && state[7] == 1) {
                    if (currentAction == 123) break;
                    fillTilesExcept(0, (byte) 7);
                    fillTilesExcept(9, (byte) 0);
                } else if (frame != GameApp.spriteSheets[actorType].getFrameCount(animCode) - 1) {
                    break;
                }
                removed = true;
                break;
            case 3:
                if (state[4] == 1) {
                    setDoorState(2);
                    return;
                }
                if (state[5] != -500) {
                    if (state[5] <= 0) {
                        setDoorState(2);
                        state[5] = state[1] * 10;
                        return;
                    }
                    state[5]--;
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Door states. 1 closes: it records posY for drawDoor, plays 5 + variant and fills the area
     * with type 1. 2 opens: 15 + variant, clearing the area to 0. 3 locks closed with 25 + variant
     * and no timer reset. 5 closes then locks. After modes 1 and 2 the countdown restarts at
     * state[1]*10 unless it holds -500, which means no timer and is preserved.
     */
    public final void setDoorState(int mode) {
        setPhase(mode);
        switch (mode) {
            case 1: {
                state[6] = posY;
                setAnimationCode(5 + state[2]);
                fillTilesExcept(0, (byte) 1);
                if (state[5] != -500) break;
                return;
            }
            case 2:
                setAnimationCode(15 + state[2]);
                // Variant 8 writes type 7 over every point and then type 0 over all but the last
                // nine. While the player is in action 123 the write is deferred by setting
                // state[7], and updateDoor completes it later.
                if (state[2] == 8) {
                    if (currentAction != 123) {
                        fillTilesExcept(0, (byte) 7);
                        fillTilesExcept(9, (byte) 0);
                    } else {
                        state[7] = 1;
                    }
                } else {
                    fillTilesExcept(0, (byte) 0);
                }
                if (state[5] != -500) break;
                return;
            case 3: {
                setAnimationCode(25 + state[2]);
                fillTilesExcept(0, (byte) 1);
                return;
            }
            case 5: {
                setAnimationCode(5 + state[2]);
                fillTilesExcept(0, (byte) 1);
                setDoorState(3);
                return;
            }
            default:
                return;
        }
        state[5] = state[1] * 10;
    }

    /**
     * Variant 8 is clipped to a 16-pixel strip starting 4 pixels above the y recorded when it
     * closed, and is skipped or shortened so it never reaches the bottom 20 pixels of the screen.
     * Afterwards the clip is reset to the playfield.
     */
    private void drawDoor(Screen screen) {
        if (state[2] == 8) {
            int x = posX - GameApp.cameraX >> 10;
            int y = (state[6] - GameApp.cameraY >> 10) - 4;
            int height = 16;
            if (y >= GameApp.screenHeight - 20) return;
            if (y + 16 > GameApp.screenHeight - 20) height = GameApp.screenHeight - 20 - y;
            screen.setClip(x - 16, y, 40, height);
        }
        draw(screen);
        screen.setClip(0, 0, GameApp.screenWidth, GameApp.screenHeight - 20);
    }

    /**
     * A follower in mode 0 presses switches it touches; in modes 2 and 3 it moves by the player's
     * movement since the last tick, tracked in state[4] and state[5].
     */
    public final void updateFollower() {
        switch (state[0]) {
            case 0: {
                checkSwitchContact();
                return;
            }
            case 2:
            case 3:
                posX += player.posX - state[4];
                posY += player.posY - state[5];
                state[4] = player.posX;
                state[5] = player.posY;
                break;
            default:
                break;
        }
    }

    private void drawFollower(Screen screen) {
        draw(screen);
    }

    /**
     * Activates every override whose hit box overlaps this unit and records the last one as index
     * + 1 in state[6]. The recorded override is restored once it no longer overlaps. Always
     * returns false.
     */
    private boolean updateOverrides() {
        for (int i = 0; i < GameApp.hazardSpriteCount; i++) {
            if (GameApp.hazardSprites[i] != null && GameApp.hazardSprites[i].alive) {
                if (GameApp.rectsOverlap(hitBox, GameApp.hazardSprites[i].hitBox)) {
                    GameApp.hazardSprites[i].activateOverride();
                    state[6] = i + 1;
                } else {
                    if (i != state[6] - 1 || GameApp.hazardSprites[i].state[11] == 0) continue;
                    GameApp.hazardSprites[i].restoreAnimation();
                    state[6] = 0;
                }
            }
        }
        return false;
    }

    /**
     * Mode 0 places the follower: it plays animation state[1], marks all but its last two frame
     * points as type 1 and updates overrides. Modes 2 and 3 pick it up: they clear those tiles and
     * record the player's position as the baseline, so the first updateFollower does not jump.
     */
    public final void release() {
    }

    public final void setFollowerState(int mode) {
        setPhase(mode);
        switch (mode) {
            case 0: {
                setAnimationCode(0 + state[1]);
                fillTilesExcept(2, (byte) 1);
                updateOverrides();
                return;
            }
            case 2:
            case 3: {
                fillTilesExcept(2, (byte) 0);
                state[4] = player.posX;
                state[5] = player.posY;
                return;
            }
            default:
                setAnimationCode(0 + state[1]);
                return;
        }
    }

    /**
     * In mode 1, counts state[9] down to 0 and then fires mode 2; -500 means no timeout.
     */
    public final void updateTimer() {
        switch (state[0]) {
            case 0:
                return;
            case 1:
                if (state[9] != -500) {
                    if (state[9] <= 0) {
                        setTriggerState(2);
                        return;
                    }
                    state[9]--;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Trigger fan-out. Mode 1 arms the timeout (state[3]*10 ticks, or -500 for none) and
     * re-resolves slots from state[4..6] and linkedTarget from state[7]. Each linked unit is then
     * started: triggers cascade, hazards toggle between rising and lowering, blocks toggle, toggle
     * switches flip, kind 201 plays animation 1. Mode 2 does the same with mode 2 and animation 0,
     * and then also fires or releases linkedTarget.
     */
    public final void setTriggerState(int mode) {
        setPhase(mode);
        switch (mode) {
            case 0:
                return;
            case 1: {
                if (state[3] != 0) {
                    state[9] = state[3] * 10;
                } else {
                    state[9] = -500;
                }
                slots[0] = null;
                slots[1] = null;
                slots[2] = null;
                linkedTarget = null;
                // Ids are resolved fresh on every call, so links to units that no longer exist
                // become null and are skipped.
                if (state[7] != 0) linkedTarget = findUnitById(state[7]);
                if (state[4] != 0) slots[0] = findUnitById(state[4]);
                if (state[5] != 0) slots[1] = findUnitById(state[5]);
                if (state[6] != 0) slots[2] = findUnitById(state[6]);
                for (int i = 0; i < 3; i++) {
                    Unit slot;
                    if ((slot = slots[i]) != null) {
                        switch (slot.kind) {
                            case 117:
                                slot.setTriggerState(1);
                                break;
                            case 121:
                                if (slot.state[0] != 1 && slot.state[0] != 2) {
                                    slot.setHazardState(2);
                                    break;
                                }
                                slot.setHazardState(3);
                                break;
                            case 122:
                                if (slot.state[0] == 1) {
                                    slot.setBlockState(2);
                                    break;
                                }
                                slot.setBlockState(1);
                                break;
                            case 123:
                                if (slot.state[4] == 1) slot.toggleSwitch();
                                break;
                            case 201:
                                slot.setAnimationCode(1);
                                break;
                            default:
                                break;
                        }
                    }
                }
                return;
            }
            case 2:
                slots[0] = null;
                slots[1] = null;
                slots[2] = null;
                linkedTarget = null;
                if (state[7] != 0) linkedTarget = findUnitById(state[7]);
                if (state[4] != 0) slots[0] = findUnitById(state[4]);
                if (state[5] != 0) slots[1] = findUnitById(state[5]);
                if (state[6] != 0) slots[2] = findUnitById(state[6]);
                for (int i = 0; i < 3; i++) {
                    Unit slot;
                    if ((slot = slots[i]) != null) {
                        switch (slot.kind) {
                            case 117:
                                slot.setTriggerState(2);
                                break;
                            case 121:
                                if (slot.state[0] != 1 && slot.state[0] != 2) {
                                    slot.setHazardState(2);
                                    break;
                                }
                                slot.setHazardState(3);
                                break;
                            case 122:
                                if (slot.state[0] == 1) {
                                    slot.setBlockState(2);
                                    break;
                                }
                                slot.setBlockState(1);
                                break;
                            case 123:
                                if (slot.state[4] == 1) slot.toggleSwitch();
                                break;
                            case 201:
                                slot.setAnimationCode(0);
                                break;
                            default:
                                break;
                        }
                    }
                }
                if (linkedTarget != null) {
                    switch (linkedTarget.kind) {
                        case 117:
                            linkedTarget.setTriggerState(2);
                            break;
                        case 123:
                            linkedTarget.releaseSwitch();
                            return;
                        default:
                            break;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Mode 1 marks a sprung trap: state[1] becomes 2 and one use is taken from state[2]. Any other
     * mode clears the shared grabber and resets state[1] to -1.
     */
    public final void setTrapState(int mode) {
        state[0] = mode;
        if (mode != 1) {
            grabber = null;
            state[1] = -1;
        }
        switch (mode) {
            case 1:
                state[1] = 2;
                state[2]--;
                break;
            default:
                break;
        }
    }

    private void drawTrap(Screen screen) {
        draw(screen);
    }

    /**
     * Trap update. In mode 0 a player within 8 pixels on the same row is caught: 10 damage, moved
     * to the trap's x, grabber set, and action 352 if still alive, or mode 2 if the hit killed.
     * Mode 1 holds animation 2 after the catch animation. Mode 2 re-arms once the player is more
     * than 32 pixels away while uses remain in state[2].
     */
    public final void updateTrap() {
        switch (state[0]) {
            case 0:
                setAnimationCode(0);
                if (isPlayerClose()) {
                    setTrapState(1);
                    setAnimationCode(1);
                    player.takeDamage(10);
                    player.posX = posX;
                    if (player.posX < posX) player.posX = getBackwardX(4);
                    grabber = this;
                    if (health > 0) {
                        player.setAction(352);
                        return;
                    }
                    setTrapState(2);
                    return;
                }
                return;
            case 1:
                if (isAnimationFinished()) {
                    setAnimationCode(2);
                    return;
                }
                return;
            case 2:
                setAnimationCode(1);
                if (distanceToPlayerOnRow() > 32768 && state[2] > 0) {
                    setTrapState(0);
                    return;
                }
                return;
            default:
                return;
        }
    }

    private boolean isPlayerClose() {
        int distance;
        if ((distance = distanceToPlayerOnRow()) <= 8192) return true;
        return false;
    }

    /**
     * Horizontal distance to the player when both feet are within 4 pixels vertically; otherwise
     * 1048576.
     */
    private int distanceToPlayerOnRow() {
        if (Math.abs(posY - player.posY) >= 4096) return 1048576;
        int fromX = posX;
        int toX = player.posX;
        if (fromX > toX) {
            int swap = fromX;
            fromX = toX;
            toX = swap;
        }
        return Math.abs(fromX - toX);
    }

    private void drawBreakable(Screen screen) {
        draw(screen);
    }

    /**
     * Mode 0 shows animation state[5]. Mode 6, the breaking state set by hitBreakables, spawns its
     * reward whenever the frame index is 3 and removes itself when the animation ends.
     */
    public final void updateBreakable() {
        switch (state[0]) {
            case 0:
                setAnimationCode(0 + state[5]);
                return;
            case 6:
                if (frame == 3) spawnReward();
                if (isAnimationFinished()) removed = true;
                break;
            default:
                break;
        }
    }

    /**
     * Rewards by state[3]. 0: a health pickup one tile above the player, healing state[6] percent.
     * 1 and 2: a jumper half a body height up that patrols two tiles to the right, never jumps
     * (state[8] = 1) and takes variant type - 1. 3: an item that is collected at once and counts
     * down remainingItems.
     */
    private void spawnReward() {
        int rewardType;
        switch (rewardType = state[3]) {
            case 0: {
                Unit heal;
                (heal = new Unit(25, player.posX, player.posY - 8192, 36, drawLayer, 0)).state[6] = state[6];
                heal.setAnimationCode(17);
                GameApp.addEntity(heal);
                return;
            }
            case 1:
            case 2: {
                int unusedOffset = 0;
                Unit jumper;
                (jumper = new Unit(250, posX, posY - ((player.actorType == 0 ? 4 : 5) * 8 >> 1 << 10), 27, 3)).state[1] = 2;
                jumper.state[2] = posY - ((player.actorType == 0 ? 4 : 5) * 8 >> 1 << 10);
                jumper.state[3] = posX + 16384;
                jumper.state[4] = posX;
                jumper.state[8] = 1;
                jumper.variant = (byte) (rewardType - 1);
                jumper.setMode(1);
                GameApp.addEntity(jumper);
                return;
            }
            case 3: {
                Unit item;
                (item = new Unit(12, posX, posY - 16384, 36, 4, 0)).setAnimationCode(24);
                GameApp.addEntity(item);
                remainingItems--;
                collectItem(item);
                break;
            }
            default:
                break;
        }
    }

    private void setBreakState(int mode) {
        state[0] = mode;
    }

    /**
     * The default unit has no sprite sheet and kind -1; save writes nothing for it.
     */
    public Unit() {
        posX = 0;
        posY = 0;
        actorType = -1;
        kind = -1;
        flags = 0;
        variant = 0;
        removed = false;
        uid = uidCounter++;
    }

    /**
     * Builds a unit of kind type. For kinds with per-instance data it sizes state and presets
     * slots; the rest keep state null. Creating kind 0 resets the static player globals: health
     * 200, speeds and extents from the sheet, spawn and offset anchors, and the swap flag.
     */
    public Unit(int type, int x, int y, int sheet, int layer, int param) {
        posX = x;
        posY = y;
        actorType = (short) sheet;
        kind = (short) type;
        flags = 0;
        animCode = 0;
        frame = 0;
        frameTicks = 0;
        animDone = false;
        variant = 0;
        drawLayer = (byte) layer;
        removed = false;
        uid = uidCounter++;

        switch (type) {
            case 0: {
                health = 200;
                idleStartFrame = 0;
                runThreshold = GameApp.spriteSheets[actorType].getHalfWidth(4) / 2;
                minX = GameApp.spriteSheets[actorType].getLeft(14);
                maxX = GameApp.spriteSheets[actorType].getRight(14);
                savedFlags = 0;
                if (actorType == 0) {
                    pairRange = GameApp.spriteSheets[actorType].getAnchor(79) << 10;
                    grabRange = GameApp.spriteSheets[actorType].getAnchor(82) << 10;
                    throwRange = GameApp.spriteSheets[actorType].getOffset(76) - 8 << 10;
                    swingRange = GameApp.spriteSheets[actorType].getAnchor(36) << 10;
                } else {
                    grabRange = GameApp.spriteSheets[actorType].getAnchor(110) << 10;
                    throwRange = 16384;
                    swingRange = GameApp.spriteSheets[actorType].getAnchor(105) << 10;
                }
                activeHintZone = null;
                swapped = false;
                return;
            }
            case 12:
                drawLayer = 4;
                return;
            case 25:
                drawLayer = 4;
                state = new int[7];
                setAnimationCode(17);
                return;
            case 31: {
                state = new int[7];
                snapToGround();
                return;
            }
            case 50:
                // Kind 50: state[19], state[20] and state[21] start at -1 (timer, scripted target
                // and delay, which startScriptedMove and checkPatrolGround fill), and state[2]
                // health starts at maxHealthTable[0].
                state = new int[25];
                state[19] = -1;
                state[21] = -1;
                state[20] = -1;
                state[2] = maxHealthTable[0];
                if (actorType == 0) {
                    closeRange = GameApp.spriteSheets[actorType].getAnchor(100) + 4 << 10;
                    return;
                }
                return;
            case 60:
                state = new int[3];
                // Shots store their type in state[0] and set animCode directly, so no frame offset
                // is applied at creation.
                state[0] = param;
                animCode = (short) (param == 0 ? 69 : 70);
                return;
            case 98:
                state = new int[4];
                return;
            case 99:
            case 100:
            case 101:
            case 106:
            case 108:
            case 119:
            case 120:
                // Kinds 98 to 120 use fixed rectangles from state[1] and state[2], so bounds start
                // dirty to be computed on first use.
                state = new int[5];
                boundsDirty = true;
                return;
            case 102:
                state = new int[4];
                return;
            case 107:
                state = new int[4];
                boundsDirty = true;
                return;
            case 109:
                state = new int[4];
                boundsDirty = true;
                return;
            case 114:
                state = new int[5];
                boundsDirty = true;
                return;
            case 115:
                state = new int[5];
                boundsDirty = true;
                activeSpawnZone = null;
                return;
            case 116:
                state = new int[17];
                spawnedChild = null;
                return;
            case 117:
                state = new int[10];
                slots = new Unit[3];
                return;
            case 121:
                state = new int[13];
                // Hazards start with rising (mode 2) as the next transition out of idle.
                state[9] = 2;
                return;
            case 122:
                state = new int[10];
                return;
            case 123:
                state = new int[9];
                // Switches start unlocked (state[7] = 1) so the first press is accepted.
                state[7] = 1;
                slots = new Unit[3];
                return;
            case 125:
                state = new int[8];
                return;
            case 126:
                state = new int[8];
                return;
            case 200:
                state = new int[4];
                return;
            case 250:
                state = new int[15];
                state[13] = 1;
                variant = 1;
                return;
            case 251:
                state = new int[9];
                state[6] = 5;
                return;
            case 252:
                state = new int[16];
                return;
            case 253:
                drawLayer = 4;
                state = new int[3];
                return;
            default:
                return;
        }
    }

    public Unit(int type, int x, int y, int sheet, int layer) {
        this(type, x, y, sheet, layer, -1);
    }

    /**
     * From an empty tile, moves down pixel by pixel through empty and type-6 tiles (or to the map
     * bottom) and then back one pixel, so the feet rest on top of what it hit. Inside a type-1
     * tile it moves up until free; other tile types leave posY as it is. Returns the tile type one
     * pixel below the final position.
     */
    public final int snapToGround() {
        int tile;
        if ((tile = GameApp.getTileFlag(posX, posY)) == 0) {
            while (posY < 8 * GameApp.mapRows << 10 && (GameApp.getTileFlag(posX, posY) == 0 || GameApp.getTileFlag(posX, posY) == 6)) {
                posY += 1024;
            }
            posY -= 1024;
            return GameApp.getTileFlag(posX, posY + 1024);
        }
        while (posY > 0 && GameApp.getTileFlag(posX, posY) == 1) {
            posY -= 1024;
        }
        return GameApp.getTileFlag(posX, posY + 1024);
    }

    public final void snapAboveTile() {
        // Moves to the last pixel row of the tile above. Integer division truncates toward zero,
        // so negative positions round the wrong way.
        posY = posY / 8192 * 8192 - 1024;
    }

    public final void snapToTileBottom() {
        // Moves to the last pixel row of the current tile (7 pixels, 7168, into it).
        posY = posY / 8192 * 8192 + 7168;
    }

    public final void snapToCenterX() {
        // Moves to the tile's centre column: 21000 / 8192 = 2, so posX becomes 16384 + 4096 =
        // 20480.
        posX = posX / 8192 * 8192 + 4096;
    }

    public final void snapToTileLeft() {
        posX = posX / 8192 * 8192;
    }

    public final void snapToTileRight() {
        posX = posX / 8192 * 8192 + 7168;
    }

    public final void setPhase(int mode) {
        state[0] = mode;
    }

    public final void faceTowards(Unit target) {
        faceTowardsX(target.posX);
    }

    /**
     * An equal x counts as facing +x.
     */
    public final void faceTowardsX(int x) {
        if (x < posX) {
            flags |= 1;
        } else {
            flags &= ~1;
        }
    }

    /**
     * True when the target is at or beyond posX in the facing direction; equal x counts as in
     * front either way.
     */
    public final boolean isFacing(Unit target) {
        if ((flags & 1) == 0) {
            if (posX <= target.posX) return true;
            return false;
        }
        if (posX >= target.posX) return true;
        return false;
    }

    /**
     * Applies damage by kind and returns whether the hit was accepted. The player loses static
     * health, hides the hit indicator, and on death plays a death transition chosen by the ground
     * below. Kind 50 loses state[2] health and enters hit or death modes. Kind 250 dies from any
     * hit. Kind 252 uses takeGuardDamage, and other kinds ignore hits.
     */
    public final boolean takeDamage(int damage) {
        switch (kind) {
            case 0:
                health -= damage;
                if (hitIndicator != null) hitIndicator.flags |= 0x100;
                if (health <= 0) {
                    health = 0;
                    // Climbing, hanging, swimming and one action-54 pose do not play a death
                    // animation here; the player is knocked off below instead, with 30 ticks of
                    // recovery.
                    if (currentAction != 32 && (currentAction < 40 || currentAction > 42) && (currentAction < 151 || currentAction > 158)
                            && (currentAction != 54 || player.animCode != 104 || player.actorType == 0)) {
                        if (swapped) {
                            playTransition(100, 73);
                            return true;
                        }
                        if (GameApp.getTileFlag(posX, posY + 8192) == 0) {
                            setAction(6);
                            setAnimationCode(19);
                            return true;
                        }
                        if (GameApp.getTileFlag(posX, posY + 8192) == 1) {
                            snapToGround();
                            playTransition(100, 22);
                            return true;
                        }
                        // A fatal hit in actions 20 to 22 first moves the player down tile by tile
                        // until inside a type-1 tile and then to the pixel above it, so the death
                        // animation plays on the floor.
                        if (currentAction == 21 || currentAction == 22 || currentAction == 20) {
                            while (GameApp.getTileFlag(posX, posY) != 1) {
                                posY += 8192;
                            }
                            snapAboveTile();
                        }
                        snapToGround();
                        playTransition(100, 21);
                        return true;
                    }
                    if (currentAction == 32) {
                        player.posY += (player.actorType == 0 ? 4 : 5) * 8 << 10;
                    } else {
                        player.posY += (player.actorType == 0 ? 5 : 4) * 8 << 10;
                    }
                    if ((flags & 1) == 0) {
                        posX -= 8192;
                    } else {
                        posX += 8192;
                    }
                    recoveryTimer = 30;
                    setAction(6);
                    setAnimationCode(19);
                    return true;
                }
                return true;
            case 50:
                if (hitIndicator != null) hitIndicator.flags |= 0x100;
                // Modes 7, 17 and 21 ignore hits. Mode 8 takes the damage but keeps its mode, and
                // a hit during player action 63 enters mode 17 advanced past frame 0.
                if (state[0] != 7 && state[0] != 17 && state[0] != 21) {
                    state[2] -= damage;
                    if (state[2] <= 0) {
                        state[2] = 0;
                        setEnemyState(21);
                        return true;
                    }
                    if (state[0] == 8) return true;
                    if (currentAction == 63) {
                        setEnemyState(17);
                        while (frame == 0) {
                            advanceFrame();
                        }
                        return true;
                    }
                    setEnemyState(7);
                    return true;
                }
                return false;
            case 250:
                state[5] = 0;
                setMode(2);
                return true;
            case 252:
                if (takeGuardDamage(damage)) return true;
                return false;
            default:
                return false;
        }
    }

    /**
     * Returns the cached rectangle unless boundsDirty. Kinds 98 to 120 are fixed boxes of state[1]
     * by state[2] pixels from the top-left at posX, posY. Units without a sheet are a point and
     * stay dirty. Sprite units are placed by the frame's anchor, mirrored when the unit's flags
     * and the frame's own flags disagree in bit 0.
     */
    public final int[] getBounds() {
        if (!boundsDirty) return this.bounds;
        if (kind >= 98 && kind <= 120) {
            this.bounds[0] = posX;
            this.bounds[1] = posY;
            this.bounds[2] = posX + (state[1] << 10);
            this.bounds[3] = posY + (state[2] << 10);
            boundsDirty = false;
            return this.bounds;
        }
        if (actorType == -1) {
            this.bounds[0] = posX;
            this.bounds[1] = posY;
            this.bounds[2] = posX;
            this.bounds[3] = posY;
            return this.bounds;
        }
        Entity sheet = GameApp.spriteSheets[actorType];
        byte frameNo = this.frame;
        short anim = this.animCode;
        // the player and debug view measure some poses by a stable reference frame
        if (this == player || debugMode) {
            if (anim != 62 && anim != 2) {
                if (anim == 66) {
                    frameNo = 0;
                    anim = 6;
                }
            } else {
                frameNo = 0;
                anim = 0;
            }
        }
        short frameId = sheet.frameIndex[anim][frameNo];
        int mirrored;
        int anchor;
        if (((mirrored = flags ^ sheet.frameFlags[anim][frameNo]) & 1) == 0) {
            anchor = sheet.getAnchorX(frameId);
        } else {
            anchor = sheet.frameWidths[frameId] - sheet.getAnchorX(frameId);
        }
        this.bounds[0] = posX - (anchor << 10);
        this.bounds[1] = posY - (sheet.getAnchorY(frameId) << 10);
        this.bounds[2] = this.bounds[0] + (sheet.frameWidths[frameId] << 10);
        this.bounds[3] = this.bounds[1] + (sheet.frameHeights[frameId] << 10);
        boundsDirty = false;
        return this.bounds;
    }

    /**
     * Decides whether a unit is updated. Some kinds and modes are always active: kind 203, hazards
     * with state[2] == 1, defeated or stunned kind-50 modes, kind 107, kind 125 in mode 3, and a
     * unit that is its own spawnedChild. Others must lie within the cull margins around the camera,
     * with half a screen more on the left for kind 125 and for kind 20 on sheet 18.
     */
    public final boolean isInActiveRange() {
        if (kind == 203) return true;
        if (kind == 121 && state[2] == 1) return true;
        if (activeCutscene >= 0 && kind == 250 && bossPhase == 6) return false;
        switch (kind) {
            case 50:
                if (state[0] != 22 && state[0] != 21 && state[0] != 50) break;
                return true;
            case 107:
                return true;
            case 125:
                if (state[0] == 3) return true;
                break;
            default:
                break;
        }
        if (this == spawnedChild) return true;
        int extra = 0;
        if (kind == 20 && actorType == 18 || kind == 125) extra = GameApp.screenWidth / 2 << 10;
        if (posX < GameApp.cameraX - cullLeft - extra) return false;
        if (posX > GameApp.cameraX + cullRight) return false;
        if (posY < GameApp.cameraY - cullTop) return false;
        if (posY > GameApp.cameraY + cullBottom) return false;
        return true;
    }

    /**
     * Bounds against the visible playfield, allowing 4 pixels below the top edge.
     */
    public final boolean isOnScreen() {
        int[] b;
        if ((b = getBounds())[0] > GameApp.cameraX + (GameApp.screenWidth << 10)) return false;
        if (b[2] < GameApp.cameraX) return false;
        if (b[1] > GameApp.cameraY + (GameApp.screenHeight - 20 << 10)) return false;
        if (b[3] + 4096 < GameApp.cameraY) return false;
        return true;
    }

    public final boolean isCenterOnScreen() {
        int[] b;
        int centerX;
        if ((centerX = ((b = getBounds())[0] + b[2]) / 2) > GameApp.cameraX + (GameApp.screenWidth << 10)) return false;
        if (centerX < GameApp.cameraX) return false;
        return true;
    }

    private boolean containsPoint(int x, int y) {
        return rectContains(x, y, getBounds());
    }

    private static boolean spanOverlaps(int fromX, int toX, int y, int[] rect) {
        if (y >= rect[1] && y <= rect[3]) {
            if (toX >= rect[0] && fromX <= rect[2]) return true;
            return false;
        }
        return false;
    }

    /**
     * Kinds 251 and 252 test their sprite bounds instead of the hit box.
     */
    public final boolean hitBoxContains(int x, int y) {
        if (kind != 252 && kind != 251) return rectContains(x, y, hitBox);
        return rectContains(x, y, getBounds());
    }

    /**
     * Inclusive on all four edges.
     */
    private static boolean rectContains(int x, int y, int[] rect) {
        if (x < rect[0]) return false;
        if (x > rect[2]) return false;
        if (y < rect[1]) return false;
        if (y > rect[3]) return false;
        return true;
    }

    /**
     * Rebuilds hitBox as 16 pixels centred on posX and 32 pixels tall by default. The player's
     * height is its body height, 24 when crouching, or the frame height when smaller except while
     * the player is crouching. Frames whose anchor sits 16 or more pixels from their bottom hang
     * the player's box below posY; all other boxes sit above it.
     */
    public final void updateHitBox() {
        if (actorType < 0) return;
        Entity sheet;
        if ((sheet = GameApp.spriteSheets[actorType]) == null) return;
        if (frame >= sheet.frameIndex[animCode].length) return;
        short frameId = sheet.frameIndex[animCode][frame];
        hitBox[0] = posX - 8192;
        hitBox[2] = hitBox[0] + 16384;
        int height = 32;
        if (kind == 0) {
            height = (player.actorType == 0 ? 4 : 5) * 8;
            if (isCrouchingAction(currentAction)) height = 24;
            if (sheet.frameHeights[frameId] < height && (this != player || !isCrouchingAction(currentAction))) {
                height = sheet.frameHeights[frameId];
            }
        }
        int offset;
        if ((offset = sheet.getAnchorY(frameId) - sheet.frameHeights[frameId]) < 0) offset = -offset;
        if (offset >= 16 && kind == 0) {
            hitBox[1] = posY;
            hitBox[3] = posY + (height << 10);
        } else {
            hitBox[1] = posY - (height << 10);
            hitBox[3] = posY;
        }
        if (kind == 0) {
            // Actions 159 to 163 shift the box 2 pixels backward.
            if (currentAction >= 159 && currentAction <= 163) {
                if ((flags & 1) == 0) {
                    hitBox[0] -= 2048;
                    hitBox[2] -= 2048;
                } else {
                    hitBox[0] += 2048;
                    hitBox[2] += 2048;
                }
            } else if (currentAction == 32) {
                hitBox[3] = hitBox[1] + ((player.actorType == 0 ? 5 : 4) * 8 << 10);
                if (player.actorType == 0) return;
                hitBox[0] = player.getBackwardX(8) - 8192;
                hitBox[2] = hitBox[0] + 16384;
            } else if (currentAction == 42) {
                hitBox[3] = hitBox[1] + 20480;
            } else if (currentAction >= 40 && currentAction <= 42) {
                hitBox[3] = hitBox[1] + 40960;
            } else if (player.animCode == 24) {
                hitBox[1] -= sheet.getVerticalShift(frameId) << 10;
                hitBox[3] -= sheet.getVerticalShift(frameId) << 10;
            } else {
                // Animations 104 and 106 collapse the vertical extent to the line y = 0, so point
                // tests at the player's height miss.
                if (player.animCode != 104 && player.animCode != 106) return;
                hitBox[1] = 0;
                hitBox[3] = 0;
            }
        } else if (kind == 126) {
            // Kind 126 uses a 22-pixel-wide box starting one pixel right of posX, 16 pixels tall,
            // whatever the facing.
            hitBox[0] += 9216;
            hitBox[2] += 15360;
            hitBox[1] = hitBox[3] - 16384;
        } else {
            if (kind != 250) return;
            hitBox[1] = posY - 8192;
            hitBox[3] = posY;
        }
    }

    public final int getForwardX(int dist) {
        if ((flags & 1) == 0) return posX + (dist << 10);
        return posX - (dist << 10);
    }

    public final int getBackwardX(int dist) {
        if ((flags & 1) == 0) return posX - (dist << 10);
        return posX + (dist << 10);
    }

    /**
     * Sweeps one shot span across the player and enemies; it runs on the shot. Damage is 10 for
     * type 0 and 30 otherwise. A vulnerable player overlapping the span is hit and, unless grabbed
     * or in exempt actions, knocked off climbs and hangs or pushed into a hit action. Only the
     * enemy whose near edge faces the shot first takes damage, so one shot hits at most one enemy.
     * Returns the number of targets hit.
     */
    private int applyProjectileHits(int fromX, int toX, int y, Unit projectile) {
        // Spans are normalised so fromX <= toX.
        if (fromX > toX) return applyProjectileHits(toX, fromX, y, projectile);
        Unit owner = findUnitById(projectile.state[1]);
        int damage = state[0] == 0 ? 10 : 30;
        int hits = 0;
        if (isVulnerable() && spanOverlaps(fromX, toX, y, player.getBounds())) {
            hits++;
            player.takeDamage(damage);
            if (health > 0 && (grabber == null || !grabber.isGrabbing()) && (currentAction < 71 || currentAction > 72)
                    && (currentAction < 25 || currentAction > 26) && currentAction != 99 && (currentAction < 352 || currentAction > 353)
                    && (currentAction < 20 || currentAction > 24)) {
                if (currentAction >= 30 && currentAction <= 32) {
                    player.posY += (player.actorType == 0 ? 4 : 5) * 8 << 10;
                    player.posX = player.getBackwardX(8);
                    player.setAction(6);
                    player.setAnimationCode(19);
                    recoveryTimer = 4;
                } else if (currentAction >= 40 && currentAction <= 42) {
                    player.posY += (player.actorType == 0 ? 4 : 5) * 8 << 10;
                    player.setAction(6);
                    player.setAnimationCode(19);
                } else if ((currentAction < 119 || currentAction > 123) && (currentAction < 110 || currentAction > 114) && currentAction != 6) {
                    if (currentAction >= 151 && currentAction <= 158) {
                        player.playTransition(151, 104);
                    } else if (owner != null) {
                        int unusedA = 0;
                        int unusedB = 0;
                        int unusedC = 0;
                        int unusedD = 0;
                        // For actions 3, 5, 10 and 56 an unsupported player is set to action 59
                        // first; action 60 is then always set.
                        if ((currentAction == 3 || currentAction == 5 || currentAction == 10 || currentAction == 56) && !player.checkGround()) {
                            player.setAction(59);
                        }
                        player.setAction(60);
                    }
                }
            }
        }
        // the enemy nearest to the projectile's front edge takes the hit
        int nearestEdge = (projectile.flags & 1) == 0 ? Integer.MAX_VALUE : 0;
        int nearestIndex = -1;
        for (int i = 0; i < GameApp.itemSpriteCount; i++) {
            Unit other;
            if ((other = GameApp.itemSprites[i]) != null && other.uid != projectile.state[1] && other.kind == 50 && other.state[0] != 62 && other.alive
                    && other.canBeHit(false) && !other.removed && other.state[0] != 21 && other.state[0] != 22) {
                int[] b = other.getBounds();
                if (spanOverlaps(fromX, toX, y, b)) {
                    if ((projectile.flags & 1) == 0) {
                        if (b[0] < nearestEdge) {
                            nearestEdge = b[0];
                            nearestIndex = i;
                        }
                    } else {
                        if (b[2] <= nearestEdge) continue;
                        nearestEdge = b[2];
                        nearestIndex = i;
                    }
                }
            }
        }
        if (nearestIndex != -1) {
            Unit target = GameApp.itemSprites[nearestIndex];
            hits++;
            target.takeDamage(damage);
            if (target.state[2] > 0) target.setAnimationCode(29);
        }
        return hits;
    }

    /**
     * Hits everything at point (x, y), or, for a kind-11 source, everything overlapping its
     * bounds. The player is hit unless it is the source or the source is kind 11. Every hit unit
     * turns toward this unit. Breakables are tried only when no unit accepted a hit, because
     * takeDamage returns true for almost any accepted hit, not just kills.
     */
    private int applyAreaDamage(int x, int y, int damage, int power, Unit source) {
        int hits = 0;
        if (player != source && source.kind != 11 && player.hitBoxContains(x, y)) {
            hits++;
            player.takeDamage(damage);
        }
        boolean killed = false;
        int unusedCount = 0;
        int[] area = null;
        if (source.kind == 11) area = source.getBounds();
        for (int i = 0; i < GameApp.itemSpriteCount; i++) {
            Unit other;
            boolean hit;
            if ((other = GameApp.itemSprites[i]) != null && other != source && (source != player || other.alive)
                    && (source.kind == 11 ? other.canBeHit(false) : other.canBeHit(true))
                    && (hit = source.kind == 11 ? GameApp.rectsOverlap(area, other.hitBox) : other.hitBoxContains(x, y))) {
                hits++;
                other.faceTowards(this);
                if (other.takeDamage(damage)) killed = true;
            }
        }
        if (!killed && source.kind != 11) hits += hitBreakables(x, y, source);
        return hits;
    }

    /**
     * Linear search of all units; null when no unit has the id.
     */
    public static Unit findUnitById(int id) {
        for (int i = 0; i < GameApp.entityCount; i++) {
            Unit unit;
            if ((unit = GameApp.entities[i]) != null && unit.uid == id) return unit;
        }
        return null;
    }

    /**
     * Only the player or kind-50 units break things. The player in a non-zero form smashes closed
     * blocks (state 2, state[3] == 0) containing the point into final mode 6. Kind-31 breakables
     * switch to breaking animation 4 + state[5] and mode 6, except against the player in form 0
     * outside animations 100 and 53, or when already breaking.
     */
    private int hitBreakables(int x, int y, Unit source) {
        if (player != this && kind != 50) return 0;
        int hits = 0;
        if (player == this && !isPlayerDefaultForm() && GameApp.blockSpriteCount > 0) {
            for (int i = 0; i < GameApp.blockSpriteCount; i++) {
                Unit block;
                if ((block = GameApp.blockSprites[i]) != null && block.containsPoint(x, y) && block.state[0] == 2 && block.state[3] == 0) {
                    block.setBlockState(6);
                    hits++;
                }
            }
        }
        int[] area = null;
        if (source.kind == 11) area = source.getBounds();
        for (int i = 0; i < GameApp.coinSpriteCount; i++) {
            Unit other;
            boolean hit;
            if ((other = GameApp.coinSprites[i]) != null && other != source && (other.flags & 0x100) == 0 && other.alive
                    && (other.kind == 11 || other.kind == 31 || other.kind == 122)
                    && (hit = source.kind == 11 ? GameApp.rectsOverlap(area, other.hitBox) : other.containsPoint(x, y))) {
                switch (other.kind) {
                    case 31:
                        if (player == this && player.actorType == 0 && player.animCode != 100 && player.animCode != 53 || other.state[0] == 6) {
                            break;
                        }
                        other.setAnimationCode(4 + other.state[5]);
                        other.setBreakState(6);
                        break;
                    default:
                        break;
                }
            }
        }
        return hits;
    }

    private static boolean isPlayerDefaultForm() {
        if (player.actorType == 0) return true;
        return false;
    }

    /**
     * Samples the line in max(dx, dy) / 8192 + 1 steps, each testing a column of points from the
     * sample up to height pixels. A type-1 tile returns false and, with stopAtWall, places the
     * unit at the previous sample. Example: dx of 20 pixels gives 3 steps of 6826.
     */
    public final boolean traceLine(int x, int y, int targetX, int targetY, int height, boolean stopAtWall) {
        int dx = Math.abs(x - targetX);
        int dy = Math.abs(y - targetY);
        int steps = (dx > dy ? dx : dy) / 8192 + 1;
        int stepX = (targetX - x) / steps;
        int stepY = (targetY - y) / steps;
        for (int i = 0; i < steps; i++) {
            x += stepX;
            y += stepY;
            for (int h = 0; h < height; h += 8) {
                if (GameApp.getTileFlag(x, y - (h << 10)) == 1) {
                    if (stopAtWall) {
                        posX = x - stepX;
                        posY = y - stepY;
                    }
                    return false;
                }
            }
        }
        return true;
    }

    public final void removeWhenFaded() {
        if (animCode == 25 && isAnimationFinished()) GameApp.removeEntity(this);
    }

    /**
     * Does nothing if anim is already playing, so it never restarts an animation; restartAnimation
     * does that. On a change it rewinds to frame 0 and applies that frame's offset unless 0x2000
     * or 0x4000 is set or the kind is 190.
     */
    public final void setAnimationCode(int anim) {
        if (anim == animCode) return;
        animCode = (short) anim;
        frameTick = 0;
        frame = 0;
        frameTicks = 0;
        animDone = false;
        if ((flags & 0x2000) == 0 && (flags & 0x4000) == 0 && kind != 190) applyFrameOffset();
    }

    public final void restartAnimation() {
        frameTick = 0;
        frame = 0;
        frameTicks = 0;
        animDone = false;
    }

    /**
     * Moves the unit by the current frame's offset, mirrored by the flags, and marks bounds dirty;
     * this is how animations move their units.
     */
    private void applyFrameOffset() {
        Entity sheet = GameApp.spriteSheets[actorType];
        if ((flags & 1) == 0) {
            posX += sheet.frameOffsetX[animCode][frame] << 10;
        } else {
            posX -= sheet.frameOffsetX[animCode][frame] << 10;
        }
        if ((flags & 2) == 0) {
            posY += sheet.frameOffsetY[animCode][frame] << 10;
        } else {
            posY -= sheet.frameOffsetY[animCode][frame] << 10;
        }
        boundsDirty = true;
    }

    /**
     * A frame duration of 0 holds the animation and reports done. Other durations are halved
     * except for animations 29 and 30. When the last frame ends, the animation wraps to frame 0
     * with animDone set and frameTick reset. Example: two frames of duration 4 take 2 ticks each,
     * so the wrap happens on the fourth call.
     */
    public final void advanceFrame() {
        if (actorType < 0) return;
        Entity sheet;
        short duration;
        if ((duration = (sheet = GameApp.spriteSheets[actorType]).frameDurations[animCode][frame]) == 0) {
            frameTick = 0;
            animDone = true;
            return;
        }
        if (animCode != 29 && animCode != 30) duration >>= 1;
        frameTick++;
        frameTicks++;
        if (frameTicks >= duration) {
            frameTicks = 0;
            frame++;
            if (frame >= sheet.frameCounts[animCode]) {
                animDone = true;
                frameTick = 0;
                frame = 0;
                frameTicks = 0;
            }
            // The offset is applied on every frame change, including the wrap back to frame 0.
            if (kind != 190 && (flags & 0x4000) == 0) applyFrameOffset();
        }
    }

    /**
     * True only between a wrap and the next advanceFrame, because the next tick raises frameTick
     * again; for duration-0 frames it stays true.
     */
    public final boolean isAnimationFinished() {
        if (frameTick == 0 && animDone) return true;
        return false;
    }

    /**
     * The sprite sheet is shared by all units of a type, so the palette is set from variant before
     * each draw; y is drawn 4 pixels lower than posY.
     */
    public final void draw(Screen screen) {
        if (actorType < 0) return;
        int x = posX - GameApp.cameraX >> 10;
        int y = (posY - GameApp.cameraY >> 10) + 4;
        GameApp.spriteSheets[actorType].palette = (short) variant;
        GameApp.spriteSheets[actorType].drawFrame(screen.graphics, animCode, frame, x, y, flags);
    }

    /**
     * Like draw, but at the raw position without the camera or the 4-pixel shift.
     */
    public final void drawAbsolute(Screen screen) {
        if (actorType < 0) return;
        int x = posX >> 10;
        int y = posY >> 10;
        GameApp.spriteSheets[actorType].palette = (short) variant;
        GameApp.spriteSheets[actorType].drawFrame(screen.graphics, animCode, frame, x, y, flags);
    }

    /**
     * Draws by kind; units hidden by 0x100 and dead units other than the player are skipped, and
     * kind 100 draws nothing.
     */
    public final void render(Screen screen) {
        if ((flags & 0x100) != 0) return;
        if (kind != 0 && !alive) return;
        switch (kind) {
            case 0:
                drawPlayer(screen);
                return;
            case 12:
            case 15:
            case 25:
            case 51:
            case 121:
            case 123:
            case 128:
                draw(screen);
                return;
            case 20:
                draw(screen);
                return;
            case 31:
                drawBreakable(screen);
                return;
            case 50:
                drawEnemy(screen);
                return;
            case 60:
                draw(screen);
                return;
            case 100:
                return;
            case 108:
                drawTileOverlay(screen);
                return;
            case 122:
                drawBlock(screen);
                return;
            case 125:
                drawDoor(screen);
                return;
            case 126:
                drawFollower(screen);
                return;
            case 201: {
                // two rope lines between the frame's attachment points
                short frameId = GameApp.spriteSheets[actorType].frameIndex[animCode][frame];
                int x = posX - GameApp.cameraX >> 10;
                int y = (posY - GameApp.cameraY >> 10) + 4;
                int firstRopeStartX = GameApp.spriteSheets[actorType].getPartX(frameId, 0) - GameApp.spriteSheets[actorType].getAnchorX(frameId);
                int firstRopeStartY = GameApp.spriteSheets[actorType].getPartY(frameId, 0) - GameApp.spriteSheets[actorType].getAnchorY(frameId);
                int secondRopeStartX = GameApp.spriteSheets[actorType].getPartX(frameId, 1) - GameApp.spriteSheets[actorType].getAnchorX(frameId);
                int secondRopeStartY = GameApp.spriteSheets[actorType].getPartY(frameId, 1) - GameApp.spriteSheets[actorType].getAnchorY(frameId);
                int firstRopeEndX = GameApp.spriteSheets[actorType].getPartX(frameId, 3) - GameApp.spriteSheets[actorType].getAnchorX(frameId);
                int firstRopeEndY = GameApp.spriteSheets[actorType].getPartY(frameId, 3) - GameApp.spriteSheets[actorType].getAnchorY(frameId);
                int secondRopeEndX = GameApp.spriteSheets[actorType].getPartX(frameId, 4) - GameApp.spriteSheets[actorType].getAnchorX(frameId);
                int secondRopeEndY = GameApp.spriteSheets[actorType].getPartY(frameId, 4) - GameApp.spriteSheets[actorType].getAnchorY(frameId);
                screen.graphics.setColor(5262156);
                screen.graphics.drawLine(x + firstRopeStartX, y + firstRopeStartY, x + firstRopeEndX, y + firstRopeEndY);
                screen.graphics.drawLine(x + secondRopeStartX, y + secondRopeStartY, x + secondRopeEndX, y + secondRopeEndY);
                screen.graphics.setColor(9792095);
                screen.graphics.drawLine(x + firstRopeStartX + 1, y + firstRopeStartY, x + firstRopeEndX + 1, y + firstRopeEndY);
                screen.graphics.drawLine(x + secondRopeStartX + 1, y + secondRopeStartY, x + secondRopeEndX + 1, y + secondRopeEndY);
                draw(screen);
                return;
            }
            case 250:
                drawJumper(screen);
                return;
            case 252:
                drawGuard(screen);
                return;
            case 253:
                drawTrap(screen);
                return;
            default:
                return;
        }
    }

    /**
     * Units that were in range last tick get their logic refreshed before the range is re-tested;
     * the hit box is rebuilt for units still in range except kind 20. The player and kind 107 are
     * skipped.
     */
    public final void updateVisibility() {
        if (kind == 0) return;
        if (kind == 107) return;
        if (inView) refreshLogic();
        inView = isInActiveRange();
        if (inView && kind != 20) updateHitBox();
    }

    public final void refreshLogic() {
        UnitLogic.refresh(this);
    }

    public final void updateLogic() {
        UnitLogic.update(this);
    }

    /**
     * The player touching pickup animation 17 while alive heals state[6] percent of 200, capped at
     * 200, so 25 adds 50. The pickup then plays animation 18, a 30-tick popup is shown, and the
     * unit is removed when that animation ends.
     */
    public final void updateHealthPickup() {
        if (animCode == 17 && player.containsPoint(posX, posY) && health > 0) {
            health += state[6] * 200 / 100;
            if (health > 200) health = 200;
            setAnimationCode(18);
            GameApp.coinCount++;
            GameApp.bonusVisible = true;
            GameApp.bonusX = posX;
            GameApp.bonusY = posY;
            GameApp.bonusValue = state[6];
            GameApp.bonusTicks = 30;
        }
        if (animCode == 18 && isAnimationFinished()) removed = true;
    }

    /**
     * Converts milliseconds to ticks at 10 per second, so 1500 becomes 15. Only the first request
     * counts, and 0 or less runs the action at once.
     */
    private void scheduleZoneAction(int millis) {
        if (millis <= 0) {
            runZoneAction();
            return;
        }
        if (!zoneActionScheduled && zoneActionDelay < 0) {
            zoneActionScheduled = true;
            zoneActionDelay = millis * 10 / 1000;
        }
    }

    private void runZoneActionNow() {
        runZoneAction();
    }

    public final void runZoneAction() {
        UnitLogic.runZoneAction(this);
    }

    public final void applyFrameAttack() {
        UnitLogic.applyFrameAttack(this);
    }

    /**
     * Redraws the map tiles over this unit's rectangle, clipped to it, so tiles appear in front of
     * whatever is drawn beneath. One extra row and column cover tiles the rectangle only partly
     * overlaps.
     */
    private void drawTileOverlay(Screen screen) {
        getBounds();
        if (!alive) return;
        screen.saveClip();
        int cols = state[1] / 8 + 1;
        int rows = state[2] / 8 + 1;
        int tileX = posX - posX % 8192;
        int tileY = posY - posY % 8192;
        screen.clipRect(posX - GameApp.cameraX >> 10, (posY - GameApp.cameraY >> 10) + 4, state[1], state[2]);
        int screenX = tileX - GameApp.cameraX >> 10;
        int screenY = tileY - GameApp.cameraY >> 10;
        int col = GameApp.getTileIndex(posX, posY);
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                GameApp.drawTile(screen.graphics, GameApp.levelIndexData[col + c], screenX + c * 8, screenY + r * 8, col + c);
            }
            col += GameApp.mapCols;
        }
        screen.restoreClip();
    }

    /**
     * The time bonus falls 1950 per rank from 9750 with a floor of 500: rank 2 gives 5850, rank 5
     * gives 500. It is added to the score only on bonus stages, then records are saved.
     */
    private static void finishLevel() {
        GameApp.leaveLevel();
        levelCleared = true;
        GameApp.changeMode(bonusStage ? 14 : 6, 1, false);
        timeBonus = 9750 - timeRank * 1950;
        if (timeBonus < 500) timeBonus = 500;
        if (bonusStage) score += timeBonus;
        GameApp.nextMenuStage();
    }

    public final Unit spawnChild(int type, int x, int y, int laneL, int laneR) {
        return UnitLogic.spawnChild(this, type, x, y, laneL, laneR);
    }

    /**
     * Writes uid, kind and flags, followed by per-kind data, little endian, and returns the byte
     * count; kind -1 and removed units write nothing. The player adds pixel x and y, savedFlags
     * and actorType as shorts plus savedByte, 17 bytes in all. Kind 20 on sheet 4 adds its
     * animation, and kinds 117 and 125 add their mode.
     */
    public final int save(byte[] data, int offset) {
        int start = offset;
        if (kind == -1) return 0;
        if (removed) return 0;
        int pos = writeInt(data, writeShort(data, writeShort(data, offset, uid), kind), flags);
        switch (kind) {
            case 0:
                pos = writeShort(data, writeShort(data, writeShort(data, writeShort(data, pos, posX >> 10), posY >> 10), savedFlags), actorType);
                data[pos++] = (byte) savedByte;
                break;
            case 20:
                if (actorType == 4) pos = writeShort(data, pos, animCode);
                break;
            case 117:
                pos = writeShort(data, pos, (short) state[0]);
                break;
            case 125:
                pos = writeShort(data, pos, (short) state[0]);
                break;
            default:
                break;
        }
        return pos - start;
    }

    /**
     * Reads back what save wrote after the uid and kind, so the caller must already have consumed
     * those four bytes. 0x400 is cleared and removed reset. The player is reset to action 0 on the
     * ground and the camera re-centred, restored triggers re-enter their mode, and doors saved in
     * mode 2 or 3 are reopened with setDoorState(2).
     */
    public final int load(byte[] data, int offset) {
        int start = offset;
        flags = ByteReader.readInt(data, offset);
        offset += 4;
        flags &= ~0x400;
        removed = false;
        switch (kind) {
            case 0: {
                posX = ByteReader.readShort(data, offset) << 10;
                offset += 2;
                posY = ByteReader.readShort(data, offset) << 10;
                offset += 2;
                health = 200;
                savedFlags = ByteReader.readShort(data, offset);
                offset += 2;
                actorType = ByteReader.readShort(data, offset);
                offset += 2;
                savedByte = data[offset++];
                setAction(0);
                snapToGround();
                // The camera puts the player three quarters across the screen and mid-playfield,
                // clamped to the map, with y truncated to a whole pixel.
                GameApp.cameraX = posX - (3 * GameApp.screenWidth / 4 << 10);
                GameApp.cameraY = posY - ((GameApp.screenHeight - 20) / 2 + 0 << 10);
                if (GameApp.cameraX < 0) GameApp.cameraX = 0;
                if (GameApp.cameraX > GameApp.maxCameraX) GameApp.cameraX = GameApp.maxCameraX;
                if (GameApp.cameraY < 0) GameApp.cameraY = 0;
                if (GameApp.cameraY > GameApp.maxCameraY) GameApp.cameraY = GameApp.maxCameraY;
                GameApp.cameraY &= ~0x3ff;
                break;
            }
            case 20:
                if (actorType == 4) {
                    animCode = ByteReader.readShort(data, offset);
                    offset += 2;
                    setAnimationCode(animCode);
                }
                break;
            case 117: {
                short mode = ByteReader.readShort(data, offset);
                offset += 2;
                setTriggerState(mode);
                break;
            }
            case 125: {
                short mode = ByteReader.readShort(data, offset);
                offset += 2;
                if (mode != 2 && mode != 3) break;
                setDoorState(2);
                break;
            }
            default:
                break;
        }
        return offset - start;
    }

    /**
     * Low byte first, then high byte; returns the next offset.
     */
    private static int writeShort(byte[] data, int offset, int value) {
        data[offset++] = (byte) (value & 0xff);
        data[offset++] = (byte) (value >> 8 & 0xff);
        return offset;
    }

    private static int writeInt(byte[] data, int offset, int value) {
        data[offset++] = (byte) (value & 0xff);
        data[offset++] = (byte) (value >> 8 & 0xff);
        data[offset++] = (byte) (value >> 16 & 0xff);
        data[offset++] = (byte) (value >> 24 & 0xff);
        return offset;
    }

    /**
     * Starts the cutscene whose index is in state[3]. Unless GameApp allows all cutscenes, any
     * event of type 9 prevents it. Fading cutscenes start in phase 1; others go straight to phase
     * 2 with frame -1, so the first update plays frame 0. Events at frame 0 or less are applied
     * now, and cutsceneActors records each actor targeted by events 1 to 4 once.
     */
    public final void startCutscene() {
        int index = state[3];
        int count = cutsceneEvents[index].length;
        if (!allowAllCutscenes) {
            for (int i = 0; i < count; i++) {
                if (cutsceneEvents[index][i][0] == 9) return;
            }
        }
        activeCutscene = index;
        if (cutsceneFadeIn[activeCutscene]) {
            setPhase(1);
            fadeCounter = 0;
        } else {
            setPhase(2);
            cutsceneFrame = -1;
        }
        cutscenePlaying = true;
        cutsceneFocusX = -1;
        cutsceneFocusY = -1;
        cutsceneSkipped = false;
        applyCutsceneStartEvents();
        cutsceneActors = new short[count];
        for (int i = 0; i < count; i++) {
            cutsceneActors[i] = -1;
            int[] event;
            int type;
            Unit actor;
            if (((type = (event = cutsceneEvents[activeCutscene][i])[0]) == 1 || type == 3 || type == 4 || type == 2)
                    && (actor = findUnitById(event[2])) != null) {
                boolean listed = false;
                for (int j = 0; j < i && !listed; j++) {
                    if (cutsceneActors[j] == actor.uid) listed = true;
                }
                if (!listed) cutsceneActors[i] = actor.uid;
            }
        }
    }

    /**
     * Stops at the first event with a positive frame, so events must be ordered by frame; event 8
     * at the start idles the player on the ground.
     */
    private static void applyCutsceneStartEvents() {
        for (int i = 0; i < cutsceneEvents[activeCutscene].length; i++) {
            int[] event;
            if ((event = cutsceneEvents[activeCutscene][i])[1] > 0) return;
            if (event[0] == 8) {
                player.setAction(0);
                player.snapToGround();
            }
        }
    }

    /**
     * Phase 1 fades in for three ticks. Phase 2 plays one frame per tick, running the events
     * scheduled for that frame, or skips when the key is held. Phase 3 fades out until the counter
     * passes 6. Phase 4 runs the end-trigger unit's zone action, clears the cutscene and enters phase 5.
     */
    public final void updateCutscene() {
        switch (state[0]) {
            case 1:
                fadeCounter++;
                if (fadeCounter >= 3) {
                    setPhase(2);
                    cutsceneFrame = -1;
                }
                GameApp.resetRedraw();
                break;
            case 2: {
                if (!cutsceneHold) cutsceneFrame++;
                cutsceneHold = false;
                if (cutsceneFrame >= cutsceneLengths[activeCutscene]) {
                    if (cutsceneFadeIn[activeCutscene]) {
                        setPhase(3);
                        break;
                    }
                    setPhase(4);
                    break;
                }
                // The skip key is tested each tick; once skipped, the remaining events run with
                // skipping set, which suppresses dialogue and the swap action.
                if ((GameApp.repeatKeys & GameApp.selectByMode(8192L, 8192L)) == 0L && !cutsceneSkipped) {
                    for (int i = 0; i < cutsceneEvents[activeCutscene].length; i++) {
                        int[] event;
                        if ((event = cutsceneEvents[activeCutscene][i])[1] == cutsceneFrame) runCutsceneEvent(event, false);
                    }
                    break;
                }
                // skipping: apply every remaining event at once
                GameApp.resetRedraw();
                cutsceneSkipped = true;
                if (formSwapPending) {
                    player.actorType = (short) (swapFromForm17 ? 0 : 17);
                    player.setAnimationCode(0);
                    player.setAction(0);
                    formSwapPending = false;
                }
                int count = cutsceneEvents[activeCutscene].length;
                for (int i = 0; i < count; i++) {
                    int[] event;
                    if ((event = cutsceneEvents[activeCutscene][i])[1] >= cutsceneFrame) {
                        runCutsceneEvent(event, true);
                        // Between one event and the next, each leading tracked actor is advanced
                        // one animation frame per skipped cutscene frame, so it ends in the pose
                        // it would have reached.
                        if (i != count - 1 && cutsceneActors[0] != -1) {
                            int[] next = cutsceneEvents[activeCutscene][i + 1];
                            for (int f = event[1]; f < next[1]; f++) {
                                for (int j = 0; j < count && cutsceneActors[j] != -1; j++) {
                                    Unit actor;
                                    (actor = findUnitById(cutsceneActors[j])).advanceFrame();
                                }
                            }
                        }
                    }
                }
                // After a skip the camera is re-centred on the hero as in load, without the upper
                // clamps, and the cutscene moves straight to fading out.
                GameApp.cameraX = GameApp.player.posX - (3 * GameApp.screenWidth / 4 << 10);
                GameApp.cameraY = GameApp.player.posY - ((GameApp.screenHeight - 20) / 2 << 10);
                if (GameApp.cameraX < 0) GameApp.cameraX = 0;
                if (GameApp.cameraY < 0) GameApp.cameraY = 0;
                GameApp.cameraY &= ~0x3ff;
                GameApp.updateViewport();
                setPhase(3);
                player.flags &= ~0x2000;
                break;
            }
            case 3:
                fadeCounter++;
                if (fadeCounter > 6) setPhase(4);
                GameApp.resetRedraw();
                break;
            case 4:
                if (cutsceneEndTriggers[activeCutscene] != 255 && findUnitById(cutsceneEndTriggers[activeCutscene]) != null) {
                    findUnitById(cutsceneEndTriggers[activeCutscene]).runZoneActionNow();
                }
                activeCutscene = -1;
                setPhase(5);
                player.flags &= ~0x2000;
                GameApp.resetRedraw();
                formSwapPending = false;
                cutscenePlaying = false;
                break;
            default:
                return;
        }
        // True only during the fade-in and play phases.
        cutsceneFading = state[0] >= 1 && state[0] <= 2;
    }

    /**
     * When load is true, parses every cutscene from GameApp.levelBytes at offset: trigger type, pixel
     * position, size, length, end trigger and fade flag; then a waypoint list; then events with a
     * type byte, a frame short and type-specific fields. Each cutscene also creates its trigger
     * unit, sized by state[1] and state[2] and indexed by state[3]. Returns the offset after the
     * data, or the same offset when load is false.
     */
    public static int loadCutscenes(boolean load, int offset) {
        if (load) {
            cutsceneCount = GameApp.levelBytes[offset++];
            cutsceneLengths = new short[cutsceneCount];
            cutsceneEndTriggers = new short[cutsceneCount];
            cutsceneFadeIn = new boolean[cutsceneCount];
            waypointsX = new int[cutsceneCount][];
            waypointsY = new int[cutsceneCount][];
            cutsceneEvents = new int[cutsceneCount][][];
            for (int i = 0; i < cutsceneCount; i++) {
                short type = ByteReader.readByte(GameApp.levelBytes, offset);
                offset++;
                short x = ByteReader.readShort(GameApp.levelBytes, offset);
                offset += 2;
                short y = ByteReader.readShort(GameApp.levelBytes, offset);
                offset += 2;
                int width = GameApp.levelBytes[offset++] & 0xff;
                int height = GameApp.levelBytes[offset++] & 0xff;
                cutsceneLengths[i] = ByteReader.readShort(GameApp.levelBytes, offset);
                offset += 2;
                cutsceneEndTriggers[i] = ByteReader.readShort(GameApp.levelBytes, offset);
                offset += 2;
                cutsceneFadeIn[i] = ByteReader.readByte(GameApp.levelBytes, offset) != 0;
                offset++;
                Unit trigger;
                (trigger = new Unit(type, x << 10, y << 10, -1, 10)).state[1] = width;
                trigger.state[2] = height;
                trigger.state[3] = i;
                GameApp.addEntity(trigger);
                short pointCount = ByteReader.readByte(GameApp.levelBytes, offset);
                offset++;
                waypointsX[i] = new int[pointCount];
                waypointsY[i] = new int[pointCount];
                for (int j = 0; j < pointCount; j++) {
                    waypointsX[i][j] = ByteReader.readShort(GameApp.levelBytes, offset) << 10;
                    offset += 2;
                    waypointsY[i][j] = ByteReader.readShort(GameApp.levelBytes, offset) << 10;
                    offset += 2;
                }
                short eventCount = ByteReader.readByte(GameApp.levelBytes, offset);
                offset++;
                cutsceneEvents[i] = new int[eventCount][5];
                for (int j = 0; j < eventCount; j++) {
                    int[] event;
                    (event = cutsceneEvents[i][j])[0] = ByteReader.readByte(GameApp.levelBytes, offset);
                    offset++;
                    event[1] = ByteReader.readShort(GameApp.levelBytes, offset);
                    offset += 2;
                    int field;
                    // Field layouts must match the writer byte for byte. Type 0 reads a byte into
                    // slot 3 and one into slot 2, and 21 one byte into slot 2. Types 1 and 5 read
                    // a short, a byte and a byte. Types 3, 4 and 7 read a short and a byte. Types
                    // 2, 8 and 20 read only a short, and other types nothing more.
                    switch (event[0]) {
                        case 0:
                            event[3] = ByteReader.readByte(GameApp.levelBytes, offset);
                            offset++;
                            // falls through
                        case 21:
                            field = 2;
                            break;
                        case 1:
                            event[2] = ByteReader.readShort(GameApp.levelBytes, offset);
                            offset += 2;
                            event[3] = ByteReader.readByte(GameApp.levelBytes, offset);
                            offset++;
                            field = 4;
                            break;
                        case 2:
                            event[2] = ByteReader.readShort(GameApp.levelBytes, offset);
                            offset += 2;
                            continue;
                        case 3:
                            event[2] = ByteReader.readShort(GameApp.levelBytes, offset);
                            offset += 2;
                            field = 3;
                            break;
                        case 4:
                            event[2] = ByteReader.readShort(GameApp.levelBytes, offset);
                            offset += 2;
                            field = 3;
                            break;
                        case 5:
                            event[2] = ByteReader.readShort(GameApp.levelBytes, offset);
                            offset += 2;
                            event[3] = ByteReader.readByte(GameApp.levelBytes, offset);
                            offset++;
                            field = 4;
                            break;
                        case 7:
                            event[2] = ByteReader.readShort(GameApp.levelBytes, offset);
                            offset += 2;
                            field = 3;
                            break;
                        case 8:
                            event[2] = ByteReader.readShort(GameApp.levelBytes, offset);
                            offset += 2;
                            continue;
                        case 20:
                            event[2] = ByteReader.readShort(GameApp.levelBytes, offset);
                            offset += 2;
                            GameApp.loadedFlags[17] = true;
                            continue;
                        default:
                            continue;
                    }
                    event[field] = ByteReader.readByte(GameApp.levelBytes, offset);
                    offset++;
                }
            }
        }
        return offset;
    }

    /**
     * Event types: 1 animation, 2 removal, 3 teleport to a waypoint, 4 facing (1 means -x), 5
     * dialogue, 7 layer change, 20 form swap. Missing targets and dialogue during a skip are
     * ignored.
     */
    private void runCutsceneEvent(int[] event, boolean skipping) {
        Unit target = findUnitById(event[2]);
        switch (event[0]) {
            case 1:
                if (target != null) {
                    target.setAnimationCode(event[3]);
                    return;
                }
                break;
            case 2:
                if (target != null) {
                    target.removed = true;
                    return;
                }
                break;
            case 3:
                if (target != null) {
                    target.posX = waypointsX[activeCutscene][event[3]];
                    target.posY = waypointsY[activeCutscene][event[3]];
                    return;
                }
                break;
            case 4:
                if (target != null) {
                    if (event[3] == 1) {
                        target.flags |= 1;
                        return;
                    }
                    target.flags &= ~1;
                    return;
                }
                break;
            case 5:
                if (!skipping) {
                    GameApp.startBattle(new int[]{event[3]}, event[2], false, event[4] != 0);
                    return;
                }
                break;
            case 7:
                if (target != null) {
                    target.drawLayer = (byte) event[3];
                    GameApp.removeEntity(target);
                    GameApp.addEntity(target);
                    return;
                }
                break;
            case 20:
                // Played normally, the swap starts player action 69 and creates the swap effect
                // unit once. When skipping, the player's actorType is set directly to 0 or 17
                // depending on the player's actorType.
                if (!skipping) {
                    setFormSwapAnims(0, 0);
                    player.setAction(69);
                    formSwapPending = true;
                    if (formSwapEffect == null) {
                        formSwapEffect = new Unit(20, 0, 0, 43, 4);
                        formSwapEffect.setAnimationCode(0);
                        return;
                    }
                    break;
                }
                player.actorType = (short) (player.actorType == 17 ? 0 : 17);
                break;
            default:
                break;
        }
    }

    /**
     * Fade level rises with the counter up to 3 and then falls as 6 minus the counter, so counters
     * 4, 5 and 6 give 2, 1 and 0; GameApp draws eight times that level.
     */
    public static void drawCutsceneFade(Screen screen) {
        screen.setClip(0, 0, GameApp.screenWidth, GameApp.screenHeight);
        int level = fadeCounter > 3 ? 6 - fadeCounter : fadeCounter;
        GameApp.drawFade(screen.graphics, 8 * level);
    }
}
