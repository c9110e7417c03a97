/*
 * Keeps the game's state in static fields of one Canvas and drives its menus from them.
 * updateGameInput reads keyState each frame, moves cursorIndex over the rows of the current mode,
 * scrolls lastScroll and hands action codes taken from pageFlags[currentMode] to runMenuAction.
 * runMenuAction switches modes or game state, resets or restores progress, and saves.
 * layoutMenuItems breaks page ids into wrapped lines in itemTable, which drawListPanel and
 * drawScrollableList draw from lastScroll on, adding a scroll bar when the lines do not fit.
 * Sprite sheets and text packs are loaded into, and released from, shared slots in spriteSheets
 * and TextStore.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameApp extends Canvas implements Runnable {
    public static final int[] colorPalette;
    public static final int[] cosTable;
    public static final int[] angleTable;
    public static int facing;
    public static long elapsedTicks;
    public static long keyState;
    private static long lastFrameTime;
    private static long lastUpdateTime;
    public static int actionFlags;
    public static GameApp instance;
    private static long deadline;
    public static Random random;
    public static int screenWidth;
    public static int screenHeight;
    public static short idleLimit;
    public static Wolfman midlet;
    public static long checkpointTime;
    public static long cameraTimer;
    public static int killCount;
    public static int currentLevel2;
    public static int coinCount;
    public static int currentScore;
    public static int scoreC;
    private static int menuStage;
    public static int maxScore;
    public static int bestScore;
    private static int menuSubstate;
    public static int level;
    public static int levelIndex;
    public static int bonusX;
    public static boolean facingLeft;
    public static int scrollOffset;
    public static long frameTick;
    public static long bossSpawned;
    private static FrameDecoder dataBankA;
    public static int animFrame2;
    private static boolean needsCheck;
    private static boolean alternateFlag;
    private static boolean canRetreat;
    public static int animFrame;
    public static Camera camera;
    public static int alertLevel;
    public static int actionCounter;
    public static int maxCount;
    public static int extraCount;
    /**
     * Loaded sheets by slot. Slot 2 supplies the soft-key button caps and tiles, and slot 36 the
     * scroll bar pieces.
     */
    public static SpriteShape[] spriteSheets;
    public static byte[] rawData;
    public static boolean initialized;
    public static int pendingStage;
    /**
     * Stage index of the current game, advanced by nextMenuStage, which wraps it from 6 back to 0.
     */
    public static int bufferCols;
    public static boolean isActive;
    public static boolean attrs;
    public static int bufferOriginY;
    public static int bufferWrapY;
    public static int gridWidth;
    public static Graphics offscreenGraphics;
    public static int gridHeight;
    public static int actionType;
    public static int cellPadding;
    public static int layoutMargin;
    public static int[] battleRect;
    public static int battleRows;
    public static int battleScroll;
    /**
     * Rows whose entry has bit 0x10000 set are skipped by cursor movement. Its length also fixes
     * which pageFlags entries the soft keys run (length - 2 and length - 1).
     */
    public static int itemFlags[];
    public static int turnDelay;
    /**
     * Highlighted row. Cursor movement never leaves it at 0, so list rows start at 1 and callers
     * subtract 1 to get a slot.
     */
    public static int cursorIndex;
    public static int[] optionIds;
    public static int currentMode;
    public static int[] menuIds;
    /**
     * First list line drawn; updateGameInput keeps it between 0 and itemCount minus the visible
     * row count.
     */
    public static int lastScroll;
    public static int itemCount;
    /**
     * One row per wrapped line: [0] is the page id and [1] the line index within that page, filled
     * by layoutMenuItemsWithMode.
     */
    public static int[][] itemTable;
    public static int itemStyle;
    /**
     * True when the last layout overflowed and was redone narrower by scrollOffset to leave room
     * for the scroll bar.
     */
    public static boolean hasSaved;
    /**
     * One-element id list shared by showSingleItem, so each call overwrites the previous id.
     */
    public static int[] singleId;
    public static byte[][] hintsA;
    public static byte[][] hintsB;
    public static byte[][] disabledSprites;
    /**
     * -1 means no blinking prompt; any other value makes drawScrollableList toggle page 12 as it
     * draws.
     */
    public static int pendingIndex;
    public static byte[] enabledFlags;
    public static boolean dirty2;
    public static Unit[] entities2;
    public static int hitFlashTimer;
    public static int bonusFlashTimer;
    public static int highlightY;
    public static boolean leftAligned;
    public static boolean rightAligned;
    public static int arrowDir;
    public static int currentLevel;
    public static int[] menuOptions;
    /**
     * Set by the mode 7 side keys just before a row's action runs; case 43 reads it.
     */
    public static boolean scrollUp;
    public static int[] warningIds;
    /**
     * Per mode, the page id shown on each row; pageFlags holds the action code run for the same
     * row.
     */
    public static int[][] pageLayout;
    public static byte[][] pageFlags;
    public static int[] tutorialIds;
    public static int lastPressed;
    public static char[] cheatCode2;

    private static void updateGameInput() {
        // Input is ignored entirely while the mode 29 text is still scrolling.
        if (currentMode == 29 && TextStore.isScrolling()) return;
        // The retreat combination moves Unit.kills into Unit.healCount, sets menuStage 7 and
        // menuSubstate 6, and leaves for mode 3 before frameTick advances.
        if (canRetreat && (actionFlags & 0x1) != 0
                && !isKeyPressed(2L, 2L)
                && isKeyPressed(8L, 8L)) {
            Unit.healCount = Unit.kills;
            Unit.kills = 0;
            menuStage = 7;
            menuSubstate = 6;
            setMode(3, 1);
            return;
        }
        // frameTick drives the prompt blink in drawScrollableList, so it only advances on frames
        // that get this far.
        frameTick++;
        updateEntities2();
        // In mode 15, a nonzero enemyCount below 20 counts up once per frame and swallows the rest
        // of the input. On reaching 20 it becomes -1, which is outside the range and lets input
        // through again; starting from 1 that takes 19 frames.
        if (currentMode == 15 && Unit.enemyCount < 20
                && Unit.enemyCount > 0) {
            Unit.enemyCount++;
            if (Unit.enemyCount == 20) Unit.enemyCount = -1;
            return;
        }
        // -4 is ~3, so when flag 0x2 is set, flags 0x1 and 0x2 are both cleared for this frame.
        if ((actionFlags & 0x2) != 0) actionFlags &= -4;
        if (turnDelay > 0) {
            int step = 1;
            // Mode 7 moves two rows per press.
            if (currentMode == 7) step++;
            if ((keyState & selectByMode(0x20004, 0x20040)) != 0L) {
                // Moving up wraps from row 0 or below to itemFlags.length - 3 and keeps stepping
                // past rows flagged 0x10000. With eight entries and step 1, row 1 goes to 5. At
                // least one reachable row must be unflagged for the loop to end.
                do {
                    cursorIndex -= step;
                    if (cursorIndex <= 0) cursorIndex = itemFlags.length - 3;
                } while ((itemFlags[cursorIndex] & 0x10000) != 0);
                hitFlashTimer = 3;
            } else if ((keyState & selectByMode(0x40100, 0x40010)) != 0L) {
                // Moving down wraps past itemFlags.length - 3 back to step, which is row 1, or row
                // 2 in mode 7. The last two entries are never cursor rows.
                do {
                    cursorIndex += step;
                    if (cursorIndex > itemFlags.length - 3) cursorIndex = step;
                } while ((itemFlags[cursorIndex] & 0x10000) != 0);
                bonusFlashTimer = 3;
            } else if ((keyState & selectByMode(0x8010, 0x8004)) != 0L) {
                // In mode 7 the side keys run the highlighted row's action directly, with scrollUp
                // telling case 43 which side was pressed. Row 4 is excluded.
                if (currentMode == 7) if (cursorIndex != 4) {
                    scrollUp = true;
                    runMenuAction(pageFlags[currentMode][cursorIndex]);
                }
            } else if ((keyState & selectByMode(0x10040, 0x10100)) != 0L) {
                if (currentMode == 7) if (cursorIndex != 4) {
                    scrollUp = false;
                    runMenuAction(pageFlags[currentMode][cursorIndex]);
                }
            }
        }
        // The list scrolls only when its lines exceed the rows between header and footer. With
        // screenHeight 320 and lineHeight 20 that is (320 - 51 - 40) / 20 = 11 rows.
        if (itemCount > (screenHeight - (25 + TextStore.lineHeight + 6 * screenHeight / 320)
                - (10 + 30 * screenHeight / 320)) / TextStore.lineHeight) {
            // lastScroll stops at itemCount minus that row count, so the last page shown is full.
            // The mask bit may come from either elapsedTicks or keyState.
            if (lastScroll < itemCount - (screenHeight - (25 + TextStore.lineHeight + 6 * screenHeight / 320)
                    - (10 + 30 * screenHeight / 320)) / TextStore.lineHeight
                    && ((elapsedTicks & selectByMode(0x40100, 0x40010)) != 0L
                    || (keyState & selectByMode(0x40100, 0x40010)) != 0L)) {
                lastScroll++;
            } else if (lastScroll > 0 && ((elapsedTicks & selectByMode(0x20004, 0x20040)) != 0L
                    || (keyState & selectByMode(0x20004, 0x20040)) != 0L))
                lastScroll--;
        }
        // One mask runs the action stored at itemFlags.length - 2. The second runs the highlighted
        // row's action, or that same fallback when the row's action is 0. The third runs the
        // action at itemFlags.length - 1, unless dirty2 is set and the row's action is 18.
        if ((keyState & selectByMode(4096L, 4096L)) != 0L)
            runMenuAction(pageFlags[currentMode][itemFlags.length - 2]);
        else if ((keyState & selectByMode(0x5020, 0x5020)) != 0L)
            if (pageFlags[currentMode][cursorIndex] != 0) runMenuAction(pageFlags[currentMode][cursorIndex]);
            else runMenuAction(pageFlags[currentMode][itemFlags.length - 2]);
        else if ((keyState & selectByMode(0x2000, 0x2000)) != 0L)
            if (!dirty2 || pageFlags[currentMode][cursorIndex] != 18)
                runMenuAction(pageFlags[currentMode][itemFlags.length - 1]);
    }

    /**
     * Shows page 7 or 8 on row 2 of the mode 7 layout, depending on facingLeft; case 43 calls it
     * right after toggling.
     */
    private static void updateFlipFlag() {
        pageLayout[7][2] = facingLeft ? 7 : 8;
    }

    /**
     * Every start and resume path in runMenuAction ends here: state 100, animation restarted and
     * current text stopped.
     */
    private static void resetMenuState() {
        setState(100);
        animFrame = 0;
        TextStore.stopCurrent();
    }

    /**
     * Dispatches one action code from pageFlags. Several cases call runMenuAction again, so the
     * lastPressed and resetTimers steps at the end can run more than once for one key press.
     */
    private static void runMenuAction(int action) {
        switch (action) {
            case 45:
                // Row 0 is the header row, so cursorIndex - 1 is the pack slot. focusSlot switches
                // language before the pack for bufferCols is loaded and the choice is saved.
                currentLevel = cursorIndex - 1;
                focusSlot(currentLevel);
                TextStore.loadPack(1 + bufferCols);
                saveGame();
                showVersionInfo();
                // Returns to the screen recorded on the history stacks, popping mode and option
                // together so the two stacks stay in step.
                changeMode(popHistory(menuIds), popHistory(optionIds), false);
                break;
            case 23:
                if (currentMode == 15) attrs = true;
                changeMode(popHistory(menuIds), popHistory(optionIds), false);
                break;
            case 19:
                // buildActivationCode is tried only in mode 16 with an active game, needsCheck
                // clear and alternateFlag set. On success alternateFlag is cleared, the built
                // characters become page 9, and the game is saved before mode 30.
                if (currentMode == 16 && isActive
                        && !needsCheck && alternateFlag && buildActivationCode()) {
                    alternateFlag = false;
                    TextStore.setPageText(9, new String(cheatCode2));
                    saveGame();
                    setMode(30, 0);
                    attrs = true;
                } else if (currentMode == 15 && !isActive) {
                    attrs = true;
                    changeMode(6, 1, false);
                } else setMode(17, 2);
                // When the history's top mode is 16, the case 22 handling also runs.
                if (menuIds[0] == 16) runMenuAction(22);
                break;
            case 14:
                // In mode 3 this starts state 50 with animFrame2 28; in mode 12 it resumes as case
                // 18 does. Elsewhere it clears entities2 and goes back one screen.
                if (currentMode == 12 || currentMode == 3) {
                    if (currentMode == 3) {
                        animFrame2 = 28;
                        setState(50);
                    } else runMenuAction(18);
                } else {
                    for (int i = 0; i < entities2.length; i++)
                        if (entities2[i] != null) entities2[i] = null;
                    changeMode(popHistory(menuIds), popHistory(optionIds), false);
                }
                break;
            case 4:
                // Starts an active game at the stage held in menuSubstate. rawData and progress
                // are cleared before the state change.
                isActive = true;
                bufferCols = menuSubstate;
                rawData = null;
                resetProgress();
                resetMenuState();
                break;
            case 12:
                // Only rows whose enabledFlags entry is nonzero start a game; the row number minus
                // the header row becomes bufferCols.
                if (enabledFlags[cursorIndex] != 0) {
                    isActive = false;
                    bufferCols = cursorIndex - 1;
                    rawData = null;
                    resetProgress();
                    resetMenuState();
                }
                break;
            case 3:
                setMode(4, 2);
                // With the new mode set, menuStage 0 passes straight through case 22, which
                // dispatches on currentMode.
                if (menuStage == 0) runMenuAction(22);
                break;
            case 11:
                setMode(10, 2);
                break;
            case 5:
                setMode(6, 1);
                break;
            case 7:
                setMode(7, 1);
                break;
            case 25:
                setMode(13, 1);
                break;
            case 26:
                setMode(18, 0);
                break;
            case 1:
                // Only the mode 2 list reacts. Unlike case 45 it loads no extra pack and continues
                // to state 40 instead of going back.
                if (currentMode == 2) {
                    currentLevel = cursorIndex - 1;
                    focusSlot(currentLevel);
                    saveGame();
                    showVersionInfo();
                    setState(40);
                }
                break;
            case 33:
                setMode(22, 0);
                showSingleItem(49);
                break;
            case 34:
                setMode(23, 0);
                showSingleItem(50);
                break;
            case 36:
                setMode(26, 0);
                showMenuItems(warningIds);
                break;
            case 35:
                setMode(25, 0);
                showMenuItems(new int[]{52});
                break;
            case 37:
                setMode(27, 0);
                showMenuItems(new int[]{76});
                break;
            case 38:
                setMode(28, 0);
                showMenuItems(new int[]{43, 44});
                break;
            case 43:
                // scrollUp from the side keys gives arrowDir -1 or +1. facingLeft is flipped, the
                // mode 7 row label updated and the setting saved.
                arrowDir = scrollUp ? -1 : 1;
                facingLeft = !facingLeft;
                updateFlipFlag();
                saveGame();
                break;
            case 44:
                // Rebuilds the mode 2 list with a back entry and opens it with currentLevel + 1,
                // the row that the current slot occupies.
                buildMenuLayout(true);
                changeMode(2, currentLevel + 1, true);
                break;
            case 21:
                // Re-dispatches the highlighted row's own action.
                runMenuAction(pageFlags[currentMode][cursorIndex]);
                break;
            case 22:
                switch (currentMode) {
                    default:
                        break;
                    case 4:
                        // In mode 4 this wipes all progress and stage counters, sets
                        // Unit.stateTable to 1, 0, 0 and saves.
                        isActive = true;
                        bufferCols = 0;
                        menuStage = 0;
                        rawData = null;
                        resetProgress();
                        resetMenuState();
                        maxScore = 0;
                        menuSubstate = 0;
                        Unit.stateTable[0] = 1;
                        Unit.stateTable[1] = 0;
                        Unit.stateTable[2] = 0;
                        Unit.savedMode = 0;
                        saveGame();
                        break;
                    case 18:
                        rawData = null;
                        resetProgress();
                        resetMenuState();
                        bestScore++;
                        break;
                    case 17:
                        attrs = true;
                        setMode(3, 2);
                        if (menuSubstate == 0) maxScore = 0;
                        break;
                    case 15:
                        if (!isActive) {
                            attrs = true;
                            changeMode(6, 1, false);
                            break;
                        } else {
                            // Restores the values kept at the checkpoint: coinCount from
                            // currentScore, killCount from currentLevel2, Unit.kills from
                            // Unit.healCount, and checkpointTime from bossSpawned.
                            initialized = false;
                            checkpointTime = bossSpawned;
                            resetMenuState();
                            bestScore++;
                            coinCount = currentScore;
                            killCount = currentLevel2;
                            Unit.kills = Unit.healCount;
                        }
                        break;
                    case 10:
                        TextStore.stopCurrent();
                        setState(102);
                        break;
                    case 31:
                        TextStore.stopCurrent();
                        TextStore.applyInfoUrl();
                        break;
                }
                break;
            case 18:
                // Resumes play at state levelIndex. Unless level is 101, the battle list is laid
                // out again at screenWidth - 12. If battleScroll is now past the end, it moves to
                // the start of the last block: itemCount 13 with battleRows 4 gives 12.
                setHoldTimer(5);
                setState(levelIndex);
                if (level == 101) resetRedraw();
                else {
                    TextStore.setSpacing(-1);
                    layoutMenuItems(battleRect, screenWidth - 8 - 4);
                    if (battleScroll >= itemCount) battleScroll = itemCount / battleRows * battleRows;
                }
                if (Unit.currentAction != 100) prepareScreen();
                break;
            case 27:
                // Same restore as the mode 15 branch of case 22.
                initialized = false;
                checkpointTime = bossSpawned;
                resetMenuState();
                bestScore++;
                coinCount = currentScore;
                killCount = currentLevel2;
                Unit.kills = Unit.healCount;
                break;
            case 10:
                TextStore.stopCurrent();
                TextStore.applyInfoUrl();
                break;
            case 24:
                // Unit.reserve is added to scoreC before the destination is chosen.
                scoreC += Unit.reserve;
                // An inactive game in mode 14 goes to mode 3 and then 6. Otherwise stage 0 opens
                // mode 16, and any other stage starts the next game at once.
                if (currentMode == 14 && !isActive) {
                    setMode(3, 2);
                    setMode(6, 1);
                } else if (bufferCols == 0) setMode(16, 1);
                else {
                    rawData = null;
                    resetProgress();
                    resetMenuState();
                }
                break;
            case 39:
                setMode(24, 0);
                showMenuItems(tutorialIds);
                break;
            case 40:
                setMode(3, 2);
                break;
        }
        // lastPressed is cleared only at level 100, while resetTimers runs after every code,
        // including unknown ones.
        if (level == 100) lastPressed = -1;
        resetTimers();
    }


    /**
     * unloadSpriteSet dereferences the slot without checking, so this guard is what lets empty
     * slots be skipped.
     */
    private static void releaseSpriteIfLoaded(int spriteIndex) {
        if (spriteSheets[spriteIndex] != null)
            unloadSpriteSet(spriteIndex);
    }

    /**
     * Advances the saved stage of an active game only. bufferCols 0 to 5 becomes 1 to 6 and is
     * copied to menuStage and menuSubstate; from 6 it wraps to 0 with menuStage 7 and menuOptions
     * {6}. For example, 5 gives stage 6, then the next call gives stage 7 with bufferCols 0. Each
     * advance is saved.
     */
    public static void nextMenuStage() {
        if (isActive) {
            int stage;
            if (bufferCols < 6) {
                menuStage = ++bufferCols;
                stage = menuStage;
            } else {
                menuStage = 7;
                menuOptions = new int[]{6};
                bufferCols = 0;
                stage = 0;
            }
            menuSubstate = stage;
            saveGame();
        }
    }

    /**
     * Draws four one-pixel rectangles growing outward from the box, ring i lying i pixels outside
     * every edge in the i-th color, then one extra vertical line three pixels to the left.
     */
    private static void drawFrame(Graphics g, int x, int y, int w, int h) {
        int[] colors = new int[]{5664393, 1646120, 6849187, 1646120};
        for (int i = 1; i < colors.length + 1; i++) {
            g.setColor(colors[i - 1]);
            g.drawRect(x - i, y - i, w + 2 * i - 1, h + 2 * i - 1);
        }
        g.setColor(11318471);
        g.drawLine(x - 3, y - 3, x - 3, y + h + 2);
    }

    /**
     * Fills a clipped box and centers its label, then draws the frame and sheet 2's corner and
     * centre frames along the top edge. Returns w unchanged.
     */
    private static int drawButton(Graphics g, int x, int y, int w, int h,
                                  int iconId, int color, int side) {
        SpriteShape spr = spriteSheets[2];
        g.setClip(x, y, w, h);
        g.setColor(color);
        g.fillRect(x, y, w, h);
        if (TextStore.hasPage(iconId)) {
            // In mode 2 the label is the highlighted row's stored bytes, where cursorIndex - 1 is
            // the pack slot: hintsA for side 0 and hintsB for side 1. Each row's soft key
            // therefore shows the page taken from that row's own pack; other modes draw page
            // iconId.
            if (currentMode == 2) {
                if (side == 0)
                    TextStore.drawBytesAt(g, hintsA[cursorIndex - 1], x + (w >> 1),
                            y + (h >> 1), 3);
                else if (side == 1)
                    TextStore.drawBytesAt(g, hintsB[cursorIndex - 1], x + (w >> 1),
                            y + (h >> 1), 3);
            } else TextStore.drawPage(g, iconId, x + (w >> 1), y + (h >> 1), 3);
        }
        // The clip is reset before the frame is drawn, because the frame lies outside the box.
        g.setClip(0, 0, screenWidth, screenHeight);
        drawFrame(g, x, y, w, h);
        int leftInset = spr.frameExtents[0] - spr.frameOrigin(0);
        spr.drawFrame(g, 0, 0, x, y, 0);
        int rightInset = spr.frameExtents[1] - spr.frameOrigin(1);
        spr.drawFrame(g, 1, 0, x + w, y, 0);
        int centerWidth = spr.frameExtents[4];
        spr.drawFrame(g, 4, 0, x + w / 2, y, 0);
        // The free width between the corners and the centre piece is halved, and each half is
        // filled with whole tiles, centered. With w 100, centre 10 and insets 5 and 5, span is 40;
        // tiles 12 wide give 3 tiles and start 5 + 4 / 2 = 7.
        int span = (w - centerWidth - leftInset - rightInset) / 2;
        int tileWidth = spr.moduleWidths[4];
        int tileOffsetY = spr.moduleOffsetsY[4];
        int tileCount = span / tileWidth;
        int start = leftInset + (span - tileCount * tileWidth) / 2;
        // tiles the top border on both halves of the button
        for (int i = 0; i < tileCount; i++) {
            spr.drawModule(g, 4, x + start + i * tileWidth, y - tileOffsetY, 0);
            spr.drawModule(g, 4, x + w / 2 + start + i * tileWidth, y - tileOffsetY, 0);
        }
        return w;
    }

    /**
     * Sizes the soft-key button 6 wider than w and places it left (side 0), right (side 1) or
     * centered (side 2) in the bottom 10 pixels. The color changes when that side's aligned flag
     * is set. Returns the width plus half of module 1 of sheet 2.
     */
    private static int drawHeader(Graphics g, int side, int iconId, int w) {
        TextStore.setSpacing(-1);
        TextStore.selectFrame(0);
        w += 6;
        int x = 0;
        int color = 13391;
        if (side == 0) {
            if (leftAligned) color = 44996;
        } else if (side == 1) {
            x = screenWidth - w;
            if (rightAligned) color = 44996;
        } else if (side == 2) x = screenWidth - w >> 1;
        drawButton(g, x, screenHeight - 10, w, 10, iconId, color, side);
        return w + spriteSheets[2].moduleWidths[1] / 2;
    }

    /**
     * Builds the mode 2 rows: a header, one row per language pack, then two soft-key entries. With
     * 2 packs the arrays have 5 slots: 0 header, 1 and 2 packs, 3 action 21, and 4 either back
     * (action 14) or empty. flag picks action 45, which loads and goes back, or action 1, which
     * continues to state 40.
     */
    private static void buildMenuLayout(boolean flag) {
        int packCount = TextStore.indexedPacks.length;
        pageLayout[2] = new int[1 + packCount + 2];
        pageFlags[2] = new byte[1 + packCount + 2];
        pageLayout[2][0] = 14;
        pageFlags[2][0] = 0;
        for (int i = 0; i < packCount; i++) {
            pageLayout[2][1 + i] = 146;
            if (flag) pageFlags[2][1 + i] = 45;
            else pageFlags[2][1 + i] = 1;
        }
        pageFlags[2][1 + packCount] = 21;
        pageLayout[2][1 + packCount] = 78;
        if (flag) {
            pageFlags[2][1 + packCount + 1] = 14;
            pageLayout[2][1 + packCount + 1] = 80;
        } else {
            pageFlags[2][1 + packCount + 1] = 0;
            pageLayout[2][1 + packCount + 1] = 146;
        }
    }

    private static void focusSlot(int slot) {
        // Returns early when the slot's language is already active; otherwise every pack is
        // unloaded and packs 12, 11 and 0 are reloaded under the new language.
        if (TextStore.languageId == TextStore.packIds[TextStore.indexedPacks[slot]]) return;
        TextStore.unloadAllPacks();
        TextStore.setLanguage(TextStore.packIds[TextStore.indexedPacks[slot]]);
        TextStore.loadPack(12);
        TextStore.loadPack(11);
        TextStore.loadPack(0);
    }

    /**
     * For each pack, switches language, loads packs 0 and 12, and keeps pages 78, 80 and 161 per
     * slot. The loop leaves the last pack's language and packs loaded.
     */
    private static void loadSpriteSets() {
        hintsA = new byte[TextStore.indexedPacks.length][];
        hintsB = new byte[TextStore.indexedPacks.length][];
        disabledSprites = new byte[TextStore.indexedPacks.length][];
        for (int i = 0; i < TextStore.indexedPacks.length; i++) {
            TextStore.unloadAllPacks();
            TextStore.setLanguage(TextStore.packIds[TextStore.indexedPacks[i]]);
            TextStore.loadPack(0);
            TextStore.loadPack(12);
            hintsA[i] = TextStore.getPage(78);
            hintsB[i] = TextStore.getPage(80);
            disabledSprites[i] = TextStore.getPage(161);
        }
    }

    /**
     * Zeroes the run counters and restarts checkpointTime from bossSpawned; every caller in
     * runMenuAction clears rawData first.
     */
    private static void resetProgress() {
        killCount = 0;
        currentLevel2 = 0;
        Unit.kills = 0;
        coinCount = 0;
        currentScore = 0;
        cameraTimer = 0L;
        checkpointTime = bossSpawned;
        bestScore = 0;
        scoreC = 0;
        Unit.kills = 0;
    }

    private static void showMenuItems(int[] itemIds) {
        // highlightY is passed as the wrap width.
        layoutMenuItems(itemIds, highlightY);
    }

    private static void showSingleItem(int itemId) {
        singleId[0] = itemId;
        layoutMenuItems(singleId, highlightY);
    }

    private static void layoutMenuItems(int[] itemIds, int width) {
        layoutMenuItemsWithMode(itemIds, width, false);
    }

    /**
     * Fills itemTable from index 0, one row per wrapped line, and sets itemCount to the total
     * number of lines. The second pass, with hasDecoration true, uses the narrower width and skips
     * both the prompt lookup and the overflow check.
     */
    private static void layoutMenuItemsWithMode(int[] itemIds, int width,
                                                boolean hasDecoration) {
        int lineCount = 0;
        TextStore.setPageBytes(12, 142);
        pendingIndex = -1;
        itemCount = 0;
        for (int i = 0; i < itemIds.length; i++) {
            // While pendingIndex is still -1, each item's page is tried in turn. The narrower pass
            // never sets it, so an overflowing list ends with pendingIndex -1 and no blinking
            // prompt.
            if (pendingIndex == -1 && !hasDecoration)
                pendingIndex = TextStore.indexOfPage(itemIds[i]);
            // itemTable must have a row for every wrapped line; its size is not checked here.
            lineCount = TextStore.countLines(itemIds[i], width);
            for (int line = 0; line < lineCount; line++) {
                itemTable[itemCount + line][0] = itemIds[i];
                itemTable[itemCount + line][1] = line;
            }
            itemCount += lineCount;
        }
        hasSaved = false;
        // too many lines: lay out again, leaving room for the scroll bar
        if (!hasDecoration && itemCount > (screenHeight - (25 + TextStore.lineHeight + 6 * screenHeight / 320)
                - (10 + 30 * screenHeight / 320)) / TextStore.lineHeight) {
            // The recursive pass sets hasSaved to false and cannot recurse again, so hasSaved
            // becomes true only after it returns.
            layoutMenuItemsWithMode(itemIds, width - scrollOffset, true);
            hasSaved = true;
        }
    }

    private static void drawListPanel(Graphics g) {
        // Places the list between the header (25 + lineHeight + 6 * screenHeight / 320 from the
        // top) and the footer band (10 + 30 * screenHeight / 320). It uses the same row count that
        // layout and scrolling use to detect overflow.
        drawScrollableList(g, 4, 25 + TextStore.lineHeight + 6 * screenHeight / 320,
                highlightY, (screenHeight - (25 + TextStore.lineHeight + 6 * screenHeight / 320)
                        - (10 + 30 * screenHeight / 320)) / TextStore.lineHeight, true,
                false);
    }

    private static void drawScrollableList(Graphics g, int x, int y, int width,
                                           int visibleRows, boolean hasScrollArrows, boolean v1) {
        g.setClip(0, 0, screenWidth, screenHeight);
        int top = y;
        if (pendingIndex != -1) {
            // blinks the prompt every three frames
            if (frameTick % 6L < 3L) TextStore.setPageBytes(12, 142);
            else TextStore.setPageText(12, " \n ");
        }
        if (hasScrollArrows) {
            // The panel covers only the filled rows, at most visibleRows.
            int rows = itemCount < visibleRows ? itemCount : visibleRows;
            if (hasSaved) width -= scrollOffset;
            // At level 10, modes 22 to 28 draw no panel, and modes 29 and 30 keep the full width
            // even when a scroll bar is present.
            if (level == 10) {
                if (currentMode < 22 || currentMode > 28) {
                    if (currentMode == 29 || currentMode == 30)
                        drawBlinkPanel(g, x, top, width + (hasSaved ? scrollOffset : 0),
                                rows * TextStore.lineHeight, v1);
                    else drawBlinkPanel(g, x, top, width, rows * TextStore.lineHeight, v1);
                }
            } else drawBlinkPanel(g, x, top, width, rows * TextStore.lineHeight, v1);
            if (hasSaved) {
                // Track segments are frame 14 of sheet 36. The first sits half a segment below the
                // top cap, the rest one segment apart, stopping before the bottom cap; one more is
                // drawn against the bottom cap to close the gap.
                int segmentHeight = spriteSheets[36].frameHeight(14, 0);
                int capHeight = spriteSheets[36].frameHeight(34, 0);
                int capWidth = spriteSheets[36].frameWidth(34, 0);
                int step = segmentHeight / 2;
                int segmentY;
                for (int pos = top + capHeight; (segmentY = pos + step) < top + rows * TextStore.lineHeight - capHeight;
                     pos = segmentY, step = segmentHeight) {
                    spriteSheets[36].drawFrame(g, 14, 0, width + capWidth / 2 + x, segmentY, 0);
                }
                spriteSheets[36].drawFrame(g, 14, 0, width + capWidth / 2 + x,
                        top + rows * TextStore.lineHeight - (segmentHeight >> 1) - capHeight, 0);
                int thumbHeight = spriteSheets[36].frameHeight(15, 0);
                int track = rows * TextStore.lineHeight - thumbHeight - 2 * capHeight;
                // The thumb moves with lastScroll over its range. With 11 rows of 20 px, a thumb
                // of 20 and caps of 10, the track is 180; with 21 items the range is 10, so
                // lastScroll 5 puts the thumb 90 px down. When called from drawListPanel the
                // divisor is positive, because hasSaved implies more items than rows.
                int thumbY = top + (thumbHeight >> 1) + capHeight + track * lastScroll / (itemCount - rows);
                spriteSheets[36].drawFrame(g, 15, 0, width + capWidth / 2 + x, thumbY, 0);
                spriteSheets[36].drawFrame(g, 34, 0, width + capWidth / 2 + x, top + capHeight, 0);
                spriteSheets[36].drawFrame(g, 35, 0, width + capWidth / 2 + x,
                        top + rows * TextStore.lineHeight - capHeight, 0);
            }
        }
        int lastPage = -1;
        // Each page is drawn once, at its first visible line, with drawPageLines given the
        // starting line and the height left. Later lines of that page only advance y.
        for (int row = lastScroll; row < lastScroll + visibleRows &&
                row < itemCount; ) {
            if (itemTable[row][0] != lastPage) {
                lastPage = itemTable[row][0];
                TextStore.drawPageLines(g, itemTable[row][0], x, y, width,
                        (lastScroll + visibleRows - row) * TextStore.lineHeight,
                        itemTable[row][1], itemStyle);
            }
            y += TextStore.lineHeight;
            row++;
        }
    }

    private static void loadText(String tag, int id, int[] params) {
        ResourcePack.load(tag, id, params);
    }

    private static void clearTextCache() {
        ResourcePack.clear();
    }

    private static boolean loadSpriteSet(int resourceId, int slot) {
        // Loads both frames and images, using palette 0.
        return loadSpriteData(resourceId, slot, true, true, 0);
    }

    private static boolean loadSpriteData(int resourceId, int slot,
                                          boolean withFrames, boolean withImages, int aspect) {
        // Frames come from resourceId and images from resourceId + 1. Loading images alone needs a
        // sheet already in the slot. Slots 0 and 17 get sortTable after their frames load, and the
        // method always returns true.
        if (withFrames) {
            byte[] data = ResourcePack.read(resourceId);
            spriteSheets[slot] = new SpriteShape();
            spriteSheets[slot].loadFrames(data, 0);
            if (slot == 17 || slot == 0) sortTable(slot);
        }
        if (withImages) {
            byte[] data = ResourcePack.read(resourceId + 1);
            spriteSheets[slot].paletteIndex = aspect;
            spriteSheets[slot].loadImages(data, 0);
            spriteSheets[slot].imageBank.setPalette(aspect);
        }
        return true;
    }

    private static void unloadSpriteSet(int spriteIndex) {
        // Releases frames and images, then empties the slot. The slot must be loaded;
        // releaseSpriteIfLoaded checks that first.
        spriteSheets[spriteIndex].releaseFrames();
        spriteSheets[spriteIndex].releaseImages();
        spriteSheets[spriteIndex] = null;
    }

}
