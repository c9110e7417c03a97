/*
 * Runs a MIDP game canvas's menus, level flow and text pages through static fields that every
 * method reads and writes. handleAction takes a command code and updates mode, level index, scores
 * and saved progress, moves to another screen, and then resets the timers. Menus are per-mode
 * tables: menuItems holds text ids and menuActions holds command codes, both indexed by mode and a
 * 1-based selectedItem. layoutTextLines breaks text ids into numbered rows in lineTable, and
 * drawScrollList paints those rows from listOffset, with a scrollbar when they overflow. Sprites
 * sit in numbered slots of sprites, and a track's pack is switched by closePack followed by
 * openPack.
 */
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas
implements Runnable {
    public static final int[] FONT_BOUNDS = {0, 3};
    public static final int[] SPRITE_BOUNDS = {0, 2, 4, 6, 8, 10, 12, 14, 16, 18, 20, 22, 24, 26, 28, 30, 32, 34, 36, 37, 38, 40,
            42, 44, 46, 48, 50, 50};
    public static final int[] TILE_BOUNDS = {0, 3, 4};
    public static final int[] PICTURE_BOUNDS = {0, 2};
    public static int stateValue;
    public static int[] valuesPrimary;
    public static int[] valuesSecondary;
    public static InputStream resourceStream;
    private static boolean infoUrlFound;
    public static byte pendingPack;
    public static int lineHeight;
    private static byte[] glyphWidths;
    private static byte[] glyphHeights;
    private static byte[] glyphLifts;
    private static byte[] glyphSourceX;
    private static byte[] glyphSourceY;
    private static byte[] partGlyphs;
    private static byte[] partOffsetX;
    private static byte[] partOffsetY;
    private static Loader pendingState;
    private static long startTime;
    private static short cameraY;
    /**
     * Per-frame byte data held as static state so every screen and draw call shares it.
     */
    public static byte[][] frameCache;
    public static byte currentPack;
    /**
     * Maps a track's position in the menu to the id used to index trackPacks.
     */
    public static int[] trackIds;
    public static int[] trackPacks;
    private static boolean soundEnabled;
    private static boolean soundSuspended;
    private static boolean resuming;
    public static long lastFrameTime;
    private static long pendingTicks;
    public static int tickCount;
    private static long elapsedTime;
    public static int screenWidth;
    public static int screenHeight;
    public static long levelStartTime;
    public static long pausedTime;
    public static int score;
    public static int savedScore;
    public static int progress;
    public static int savedProgress;
    /**
     * Adds Unit.levelPoints when command 24 completes a level, and resetState zeroes it.
     */
    public static int totalScore;
    private static int unlockedLevel;
    public static int runScore;
    public static int attempts;
    private static int savedLevel;
    public static int currentScreen;
    public static int returnScreen;
    public static boolean running;
    public static int scrollbarWidth;
    public static long frameCounter;
    public static long currentTime;
    private static Unit currentDialog;
    public static int nextMenu;
    private static boolean bonusBlocked;
    private static boolean bonusAwarded;
    public static int animTick;
    public static int viewMode;
    public static int viewOffset;
    public static Unit[] crates;
    public static int activeCount;
    /**
     * Indexed by slot. Slot 2 supplies button edge and tile parts, slot 36 supplies the scrollbar
     * parts, and slots 0 and 17 get their keys sorted after loading.
     */
    public static Entity[] sprites;
    public static byte[] levelData;
    public static int gameMode;
    public static boolean gameOver;
    public static int levelIndex;
    public static boolean storyMode;
    public static boolean menuChanged;
    public static int menuColumn;
    public static int menuRow;
    public static int[] mainTextIds;
    public static int menuCount;
    public static int pageLines;
    public static int cursorPos;
    public static int panelX;
    public static int panelY;
    public static int panelWidth;
    public static int panelHeight;
    public static int selectedItem;
    /**
     * Popped together with modeHistory when leaving a menu. The mode stack is popped first
     * because Java evaluates arguments left to right.
     */
    public static int[] historyItems;
    public static int mode;
    public static int[] modeHistory;
    public static int listOffset;
    public static int lineCount;
    /**
     * Each row holds a text id in column 0 and the line number within that text in column 1,
     * filled by layoutTextLines.
     */
    public static int[][] lineTable;
    public static int textStyle;
    public static boolean scrollbarVisible;
    public static int[] singleTextIds;
    public static byte[][] trackLeftLabels;
    public static byte[][] trackRightLabels;
    public static byte[][] trackPanelTexts;
    public static int cursorLine;
    public static byte[] levelUnlocked;
    public static Unit[] hostiles;
    public static int listWidth;
    public static boolean leftSoftPressed;
    public static boolean rightSoftPressed;
    /**
     * Only 0 and 1 occur when command 28 steps it, and menu rows map to it as selectedItem - 1.
     */
    public static int soundSetting;
    public static int arrowDir;
    public static int selectedTrack;
    public static int[] endingTexts;
    public static boolean leftDirection;
    public static int[] aboutTextIds;
    /**
     * Row index is the menu mode. Entries are text ids, and buildMenu rebuilds row 2 for the track
     * list.
     */
    public static int[][] menuItems;
    /**
     * Command codes parallel to menuItems. Command 21 looks up the selected row's code here and
     * dispatches it.
     */
    public static byte[][] menuActions;
    public static int[] helpTextIds;
    public static int focusIndex;
    public static char[] codeChars;

    /**
     * The low bit of selectedRow gives both the enabled flag and the text id, 100 for odd and 99
     * for even. In mode 1 the selection moves to row selectedRow + 1 because menu rows are
     * 1-based, which reverses soundSetting = selectedItem - 1. Outside mode 1, row 1 of menu 1
     * shows the new text. Row 2 of menu 7 is always updated.
     */
    private static void updateSelection(int selectedRow) {
        boolean enabled = (selectedRow & 1) != 0;
        GameScreen.setEnabled(enabled, (selectedRow & 1) != 0);
        GameScreen.handleKeyPress();
        int textId = enabled ? 100 : 99;
        if (mode == 1) {
            selectedItem = selectedRow + 1;
        } else {
            menuItems[1][1] = textId;
        }
        menuItems[7][2] = textId;
    }

    /**
     * Keeps the icon in slot 4 of menu 7 in step with running. Command 43 calls it after flipping
     * running.
     */
    private static void updateToggleIcon() {
        menuItems[7][4] = running ? 7 : 8;
    }

    /**
     * Common tail of every level start or restart: it enters screen 100, restarts the animation
     * counter from zero and stops playback.
     */
    private static void resetLevel() {
        GameScreen.goToScreen(100);
        animTick = 0;
        GameScreen.stopIfPlaying();
    }

    /**
     * Central dispatcher for menu and in-game commands, and it calls itself for 18 and 22 and
     * through the table lookup of 21. Whatever the command, including unknown ones that hit
     * default, it ends by clearing focusIndex to -1 when the resulting screen is 100, then resets
     * the timers.
     */
    private static void handleAction(int cmd) {
        switch (cmd) {
            case 1: {
                // Only the track list applies this. The pack swap in selectTrack runs before the
                // save, so the saved choice and the open pack match.
                if (mode == 2) {
                    selectedTrack = selectedItem - 1;
                    GameScreen.selectTrack(selectedTrack);
                    GameScreen.saveGame();
                    GameScreen.readAppProperties();
                    GameScreen.resetSession();
                }
                break;
            }
            case 3: {
                GameScreen.switchModeRecorded(4, 2);
                // When no level has been unlocked yet, command 22 runs at once, and its branch
                // depends on the mode switchModeRecorded leaves behind.
                if (unlockedLevel == 0) {
                    GameScreen.handleAction(22);
                }
                break;
            }
            case 4: {
                storyMode = true;
                // Continues the story at the saved level. levelData is cleared before the state
                // and level resets.
                levelIndex = savedLevel;
                levelData = null;
                GameScreen.resetState();
                GameScreen.resetLevel();
                break;
            }
            case 5: {
                GameScreen.switchModeRecorded(6, 1);
                break;
            }
            case 7: {
                GameScreen.switchModeRecorded(7, 1);
                break;
            }
            case 10: {
                GameScreen.stopIfPlaying();
                GameScreen.applyPending();
                break;
            }
            case 11: {
                GameScreen.switchModeRecorded(10, 2);
                break;
            }
            case 12: {
                // levelUnlocked is indexed by the 1-based row while levelIndex is 0-based, so row
                // 1 starts level 0. Locked rows, whose entry is 0, do nothing.
                if (levelUnlocked[selectedItem] != 0) {
                    storyMode = false;
                    levelIndex = selectedItem - 1;
                    levelData = null;
                    GameScreen.resetState();
                    GameScreen.resetLevel();
                }
                break;
            }
            case 14: {
                // Back behaves by mode. Most modes drop every hostile and return to the previous
                // recorded screen and item. Mode 3 opens screen 50 with nextMenu 28, and mode 12
                // acts as command 18.
                if (mode != 12 && mode != 3) {
                    for (int i = 0; i < hostiles.length; ++i) {
                        if (hostiles[i] != null) {
                            hostiles[i] = null;
                        }
                    }
                    GameScreen.switchMode(GameScreen.popHistory(modeHistory), GameScreen.popHistory(historyItems), false);
                    break;
                }
                if (mode == 3) {
                    nextMenu = 28;
                    GameScreen.goToScreen(50);
                    break;
                }
                GameScreen.handleAction(18);
                break;
            }
            case 15: {
                if (mode == 1) {
                    soundSetting = selectedItem - 1;
                    GameScreen.updateSelection(soundSetting);
                    GameScreen.saveGame();
                    // Dialog position is the screen centre shifted left by 10 bits. With a
                    // 240-pixel width, x is 120 << 10 = 122880.
                    currentDialog = new Unit(190, screenWidth >> 1 << 10, screenHeight >> 1 << 10, 8, -1, 3);
                    currentDialog.setFrame(0);
                    GameScreen.goToScreen(40);
                }
                break;
            }
            case 18: {
                GameScreen.addTime(5);
                // Returns to the screen stored in returnScreen. Any screen other than 101 lays out
                // the main texts again, 12 pixels narrower than the screen.
                GameScreen.goToScreen(returnScreen);
                if (currentScreen == 101) {
                    GameScreen.resetInputState();
                } else {
                    GameScreen.setSpacing(-1);
                    GameScreen.layoutTexts(mainTextIds, screenWidth - 8 - 4);
                    if (cursorPos >= lineCount) {
                        // Clamps the cursor to the start of the last page. With lineCount 23 and
                        // pageLines 10 it becomes 20.
                        cursorPos = (lineCount - 1) / pageLines * pageLines;
                    }
                }
                if (Unit.state != 100) {
                    GameScreen.resetMenus();
                }
                break;
            }
            case 19: {
                if (mode == 16 && storyMode && !bonusBlocked && bonusAwarded && GameScreen.updateTrialCode()) {
                    // bonusAwarded is cleared before saving, so the code path cannot run twice for
                    // one award.
                    bonusAwarded = false;
                    GameScreen.setStringSlot(9, new String(codeChars));
                    GameScreen.saveGame();
                    GameScreen.switchModeRecorded(30, 0);
                    menuChanged = true;
                } else if (mode == 15 && !storyMode) {
                    menuChanged = true;
                    GameScreen.switchMode(6, 1, false);
                } else {
                    GameScreen.switchModeRecorded(17, 2);
                }
                // When the first entry of modeHistory is 16, command 22 also runs, using the
                // mode now set.
                if (modeHistory[0] == 16) {
                    GameScreen.handleAction(22);
                }
                break;
            }
            case 21: {
                // Indirect dispatch: the selected row of the current menu supplies the real
                // command.
                GameScreen.handleAction(menuActions[mode][selectedItem]);
                break;
            }
            case 22: {
                switch (mode) {
                    // Starts a new story. It clears level, unlock, run score and saved level, sets
                    // lane speed steps to {1, 0, 0} and upgrade level to 0, then saves.
                    case 4: {
                        storyMode = true;
                        levelIndex = 0;
                        unlockedLevel = 0;
                        levelData = null;
                        GameScreen.resetState();
                        GameScreen.resetLevel();
                        runScore = 0;
                        savedLevel = 0;
                        Unit.laneSpeedSteps[0] = 1;
                        Unit.laneSpeedSteps[1] = 0;
                        Unit.laneSpeedSteps[2] = 0;
                        Unit.upgradeLevel = 0;
                        GameScreen.saveGame();
                        break;
                    }
                    case 10: {
                        GameScreen.stopIfPlaying();
                        GameScreen.goToScreen(102);
                        break;
                    }
                    case 15: {
                        // Outside story mode, confirming here goes back to menu 6. In story mode
                        // it retries the level from the progress, score and base-score snapshots,
                        // counting one more attempt.
                        if (!storyMode) {
                            menuChanged = true;
                            GameScreen.switchMode(6, 1, false);
                            break;
                        }
                        gameOver = false;
                        levelStartTime = currentTime;
                        GameScreen.resetLevel();
                        attempts++;
                        progress = savedProgress;
                        score = savedScore;
                        Unit.baseScore = Unit.savedBaseScore;
                        // Mode 5 also brings back its saved inventory on a retry.
                        if (gameMode == 5) {
                            GameScreen.restoreInventory();
                        }
                        break;
                    }
                    case 17: {
                        menuChanged = true;
                        GameScreen.switchModeRecorded(3, 2);
                        // A run with no saved level starts its score from zero.
                        if (savedLevel == 0) {
                            runScore = 0;
                        }
                        break;
                    }
                    case 18: {
                        levelData = null;
                        GameScreen.resetState();
                        GameScreen.resetLevel();
                        // resetState sets attempts to 0, so a full restart from mode 18 leaves
                        // attempts at 1.
                        attempts++;
                        break;
                    }
                    case 31: {
                        GameScreen.stopIfPlaying();
                        GameScreen.applyPending();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            case 23: {
                if (mode == 15) {
                    menuChanged = true;
                }
                GameScreen.switchMode(GameScreen.popHistory(modeHistory), GameScreen.popHistory(historyItems), false);
                break;
            }
            case 24: {
                // Level points are banked before deciding where to go next.
                totalScore += Unit.levelPoints;
                // A free-play finish in mode 14 records menu 3 and then menu 6, so backing out of
                // 6 returns to 3.
                if (mode == 14 && !storyMode) {
                    GameScreen.switchModeRecorded(3, 2);
                    GameScreen.switchModeRecorded(6, 1);
                    break;
                }
                // levelIndex is 0 both on the first level and after advanceStage wraps past level
                // 9. In both cases mode 16 opens instead of loading another level.
                if (levelIndex == 0) {
                    GameScreen.switchModeRecorded(16, 1);
                    break;
                }
                levelData = null;
                GameScreen.resetState();
                GameScreen.resetLevel();
                break;
            }
            case 25: {
                GameScreen.switchModeRecorded(13, 1);
                break;
            }
            case 26: {
                GameScreen.switchModeRecorded(18, 0);
                break;
            }
            case 27: {
                // Same retry as the story branch of command 22 in mode 15: restore the snapshots
                // and count an attempt.
                gameOver = false;
                levelStartTime = currentTime;
                GameScreen.resetLevel();
                attempts++;
                progress = savedProgress;
                score = savedScore;
                Unit.baseScore = Unit.savedBaseScore;
                if (gameMode == 5) {
                    GameScreen.restoreInventory();
                }
                break;
            }
            case 28: {
                int next;
                // Cycles soundSetting over 0 and 1. Left from 0 gives 1, right from 1 gives 0, and
                // otherwise the value steps by one. arrowDir records the direction for the
                // side arrows.
                if (leftDirection) {
                    arrowDir = -1;
                    next = soundSetting > 0 ? soundSetting - 1 : 1;
                } else {
                    arrowDir = 1;
                    next = soundSetting != 1 ? soundSetting + 1 : 0;
                }
                soundSetting = next;
                GameScreen.updateSelection(soundSetting);
                GameScreen.saveGame();
                break;
            }
            case 33: {
                GameScreen.switchModeRecorded(22, 0);
                // showSingleText reuses the one-element singleTextIds array instead of allocating
                // one.
                GameScreen.showSingleText(52);
                break;
            }
            case 34: {
                GameScreen.switchModeRecorded(23, 0);
                GameScreen.showSingleText(53);
                break;
            }
            case 35: {
                GameScreen.switchModeRecorded(25, 0);
                GameScreen.showTexts(new int[]{55});
                break;
            }
            case 36: {
                GameScreen.switchModeRecorded(26, 0);
                GameScreen.showTexts(aboutTextIds);
                break;
            }
            case 37: {
                GameScreen.switchModeRecorded(27, 0);
                GameScreen.showTexts(new int[]{79});
                break;
            }
            case 38: {
                GameScreen.switchModeRecorded(28, 0);
                GameScreen.showTexts(new int[]{46, 47});
                break;
            }
            case 39: {
                GameScreen.switchModeRecorded(24, 0);
                GameScreen.showTexts(helpTextIds);
                break;
            }
            case 40: {
                GameScreen.switchModeRecorded(3, 2);
                break;
            }
            case 43: {
                // Flips running and records the arrow direction, then the icon refreshes and the
                // setting is saved.
                arrowDir = leftDirection ? -1 : 1;
                running = !running;
                GameScreen.updateToggleIcon();
                GameScreen.saveGame();
                break;
            }
            case 44: {
                // Rebuilds the track menu so its rows apply a track (command 45), then opens it
                // with the current track's row selected.
                GameScreen.buildMenu(true);
                GameScreen.switchMode(2, selectedTrack + 1, true);
                break;
            }
            case 45: {
                selectedTrack = selectedItem - 1;
                GameScreen.selectTrack(selectedTrack);
                // After the pack swap, the sprite group for the current level, 1 + levelIndex, is
                // loaded again before saving and returning.
                GameScreen.loadSpriteGroup(1 + levelIndex);
                GameScreen.saveGame();
                GameScreen.readAppProperties();
                GameScreen.switchMode(GameScreen.popHistory(modeHistory), GameScreen.popHistory(historyItems), false);
                break;
            }
            default: {
                break;
            }
        }
        if (currentScreen == 100) {
            focusIndex = -1;
        }
        GameScreen.resetTimers();
    }

    /**
     * Guards freeSprite, which calls methods on the slot's object without checking it.
     */
    private static void releaseSprite(int id) {
        if (sprites[id] != null) {
            GameScreen.freeSprite(id);
        }
    }

    /**
     * Only story mode advances. With levelIndex 3, both levelIndex and unlockedLevel become 4 and
     * 4 is saved. Finishing index 9 sets unlockedLevel to 10 and saves 0 as the next level.
     */
    public static void advanceStage() {
        if (storyMode) {
            int next;
            if (levelIndex < 9) {
                unlockedLevel = ++levelIndex;
                next = unlockedLevel;
            } else {
                // last level finished: wrap around and queue the ending text
                unlockedLevel = 10;
                endingTexts = new int[]{6};
                levelIndex = 0;
                next = 0;
            }
            savedLevel = next;
            GameScreen.saveGame();
        }
    }

    /**
     * Draws four rectangles, each one pixel further out. Since drawRect covers width + 1 pixels,
     * ring n spans x - n to x + width + n - 1, leaving exactly n pixels around the area. A final
     * vertical line on the left side of ring 3 overrides that edge's colour.
     */
    private static void drawFrame(Graphics g, int x, int y, int width, int height) {
        int[] colors = new int[]{5664393, 1646120, 6849187, 1646120};
        for (int n = 1; n < colors.length + 1; ++n) {
            g.setColor(colors[n - 1]);
            g.drawRect(x - n, y - n, width + 2 * n - 1, height + 2 * n - 1);
        }
        g.setColor(11318471);
        g.drawLine(x - 3, y - 3, x - 3, y + height + 2);
    }

    /**
     * Fills the button clipped to its own rectangle, then draws the label centred in it. In the
     * track menu, labels come from the selected track's byte labels. The full-screen clip is
     * restored before the frame so the border and sprite parts outside the button stay visible.
     */
    private static int drawButton(Graphics g, int x, int y, int width, int height, int iStrIndex, int iColor, int align) {
        Entity spr = sprites[2];
        g.setClip(x, y, width, height);
        g.setColor(iColor);
        g.fillRect(x, y, width, height);
        if (GameScreen.hasFrame(iStrIndex)) {
            if (mode == 2) {
                if (align == 0) {
                    // Only alignments 0 and 1 have per-track labels. A centred button in mode 2
                    // gets no label.
                    GameScreen.drawBytesAt(g, trackLeftLabels[selectedItem - 1], x + (width >> 1), y + (height >> 1), 3);
                } else if (align == 1) {
                    GameScreen.drawBytesAt(g, trackRightLabels[selectedItem - 1], x + (width >> 1), y + (height >> 1), 3);
                }
            } else {
                GameScreen.drawIndexedText(g, iStrIndex, x + (width >> 1), y + (height >> 1), 3);
            }
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        GameScreen.drawFrame(g, x, y, width, height);
        // Border widths are part extent minus inset. The left and right pieces sit at the two
        // edges, and part 4 sits at the centre.
        int pointsSprBorderLeft = spr.partExtents[0] - spr.partInset(0);
        spr.drawPart(g, 0, 0, x, y, 0);
        int pointsSprBorderRight = spr.partExtents[1] - spr.partInset(1);
        spr.drawPart(g, 1, 0, x + width, y, 0);
        short centerWidth = spr.partExtents[4];
        spr.drawPart(g, 4, 0, x + width / 2, y, 0);
        // Each half's spare width is filled with whole part-4 tiles, centred in that half. With
        // width 80, centre 10 and borders 6 and 6, the spare width is 29. With 8-pixel tiles that
        // gives 3 tiles, starting at offset 6 + (29 - 24) / 2 = 8.
        int emptySpaceW = (width - centerWidth - pointsSprBorderLeft - pointsSprBorderRight) / 2;
        short tileWidth = spr.partWidths[4];
        byte tileAnchorY = spr.partAnchorY[4];
        int areaTilesCount = emptySpaceW / tileWidth;
        int areaEmptyAlignOffset = pointsSprBorderLeft + (emptySpaceW - areaTilesCount * tileWidth) / 2;
        for (int areaStartOffset = 0; areaStartOffset < areaTilesCount; ++areaStartOffset) {
            spr.drawSegment(g, 4, x + areaEmptyAlignOffset + areaStartOffset * tileWidth, y - tileAnchorY, 0);
            spr.drawSegment(g, 4, x + width / 2 + areaEmptyAlignOffset + areaStartOffset * tileWidth, y - tileAnchorY, 0);
        }
        return width;
    }

    /**
     * Builds a soft-key button 10 pixels high on the bottom edge, padded 6 pixels wider than the
     * text. It uses the pressed colour when that side's key is held.
     */
    private static int drawSoftKey(Graphics g, int align, int iStrIndex, int width) {
        GameScreen.setSpacing(-1);
        GameScreen.setFrame(0);
        int buttonWidth = width;
        buttonWidth += 6;
        int iColor = 13391;
        int x = 0;
        if (align == 0) {
            if (leftSoftPressed) {
                iColor = 44996;
            }
        } else if (align == 1) {
            x = screenWidth - buttonWidth;
            if (rightSoftPressed) {
                iColor = 44996;
            }
        } else if (align == 2) {
            // Subtraction binds tighter than the shift, so this is (screenWidth - buttonWidth) /
            // 2, which centres the button.
            x = screenWidth - buttonWidth >> 1;
        }
        GameScreen.drawButton(g, x, screenHeight - 10, buttonWidth, 10, iStrIndex, iColor, align);
        // The return value adds half the right-edge part's width so a caller can leave room for
        // it.
        return buttonWidth + sprites[2].partWidths[1] / 2;
    }

    /**
     * Rebuilds menu 2 with length + 3 rows: a header row (text 14, action 0), one row per track
     * (text 227), a row with action 21 and text 81, and a final row that is either back (action
     * 14, text 83) or blank. With 3 tracks it has 6 rows.
     */
    private static void buildMenu(boolean withTracks) {
        int length = trackIds.length;
        menuItems[2] = new int[1 + length + 2];
        menuActions[2] = new byte[1 + length + 2];
        menuItems[2][0] = 14;
        menuActions[2][0] = 0;
        for (int i = 0; i < length; ++i) {
            menuItems[2][1 + i] = 227;
            if (withTracks) {
                // Track rows apply and return (45) when opened from settings, and otherwise start
                // a session (1).
                menuActions[2][1 + i] = 45;
            } else {
                menuActions[2][1 + i] = 1;
            }
        }
        menuActions[2][1 + length] = 21;
        menuItems[2][1 + length] = 81;
        if (withTracks) {
            menuActions[2][1 + length + 1] = 14;
            menuItems[2][1 + length + 1] = 83;
        } else {
            menuActions[2][1 + length + 1] = 0;
            menuItems[2][1 + length + 1] = 227;
        }
    }

    private static void selectTrack(int track) {
        // Tracks that share a pack need no reload. Otherwise the new pack opens and groups 12, 11
        // and 0 load again in that order.
        if (currentPack == trackPacks[trackIds[track]]) {
            return;
        }
        GameScreen.closePack();
        GameScreen.openPack(trackPacks[trackIds[track]]);
        GameScreen.loadSpriteGroup(12);
        GameScreen.loadSpriteGroup(11);
        GameScreen.loadSpriteGroup(0);
    }

    /**
     * Opens every track's pack in turn to copy its entries 81, 83 and 242 into the per-track
     * arrays. The pack opened last belongs to the last track.
     */
    private static void loadTrackImages() {
        trackLeftLabels = new byte[trackIds.length][];
        trackRightLabels = new byte[trackIds.length][];
        trackPanelTexts = new byte[trackIds.length][];
        for (int i = 0; i < trackIds.length; ++i) {
            GameScreen.closePack();
            GameScreen.openPack(trackPacks[trackIds[i]]);
            GameScreen.loadSpriteGroup(0);
            GameScreen.loadSpriteGroup(12);
            trackLeftLabels[i] = GameScreen.readPackEntry(81);
            trackRightLabels[i] = GameScreen.readPackEntry(83);
            trackPanelTexts[i] = GameScreen.readPackEntry(242);
        }
    }

    /**
     * Zeroes the current and snapshot values for score and progress, the attempt count and the
     * banked total, and restarts the level clock at currentTime.
     */
    private static void resetState() {
        score = 0;
        savedScore = 0;
        Unit.baseScore = 0;
        progress = 0;
        savedProgress = 0;
        pausedTime = 0L;
        levelStartTime = currentTime;
        attempts = 0;
        totalScore = 0;
        Unit.baseScore = 0;
    }

    private static void showTexts(int[] textIds) {
        GameScreen.layoutTexts(textIds, listWidth);
    }

    private static void showSingleText(int textId) {
        singleTextIds[0] = textId;
        GameScreen.layoutTexts(singleTextIds, listWidth);
    }

    private static void layoutTexts(int[] textIds, int width) {
        GameScreen.layoutTextLines(textIds, width, false);
    }

    /**
     * Slot 12 is set to code 223 before measuring, one of the two values drawScrollList alternates
     * it between. cursorLine comes from the first text whose cursorLineOf is not -1, in either pass.
     */
    private static void layoutTextLines(int[] textIds, int width, boolean fitted) {
        GameScreen.setCodeSlot(12, 223);
        cursorLine = -1;
        lineCount = 0;
        int offset = 0;
        for (int i = 0; i < textIds.length; ++i) {
            if (cursorLine == -1) {
                cursorLine = GameScreen.cursorLineOf(textIds[i]);
            }
            int count = GameScreen.countLines(textIds[i], width);
            for (int line = 0; line < count; ++line) {
                // Each line of a text becomes one row of lineTable. For example, a text of 3 lines
                // starting at row 5 fills rows 5 to 7, numbered 0 to 2.
                lineTable[lineCount + line][0] = textIds[i];
                lineTable[lineCount + line][1] = line;
            }
            lineCount += count;
        }
        scrollbarVisible = false;
        // more lines than fit on screen: lay out again, narrowed by the scrollbar
        if (!fitted && lineCount > (screenHeight - (25 + lineHeight + 6 * screenHeight / 320) - (10 + 30 * screenHeight / 320)) / lineHeight) {
            GameScreen.layoutTextLines(textIds, width - scrollbarWidth, true);
            scrollbarVisible = true;
        }
    }

    private static void drawList(Graphics g) {
        // Uses the same top and bottom margins as layoutTextLines, so the page holds exactly as
        // many lines as the overflow test assumes.
        int iTop = 25 + lineHeight + 6 * screenHeight / 320;
        int iBottom = screenHeight - iTop - (10 + 30 * screenHeight / 320);
        GameScreen.drawScrollList(g, 4, iTop, listWidth, iBottom / lineHeight, true, false);
    }

    private static void drawScrollList(Graphics g, int x, int y, int width, int lines, boolean useScrollbar, boolean line) {
        g.setClip(0, 0, screenWidth, screenHeight);
        int iPrevSprId = -1;
        int iY = y;
        // While a cursor is present, slot 12 blinks every three frames: frames 0 to 2 show code
        // 223 and frames 3 to 5 a blank string.
        if (cursorLine != -1) {
            if (frameCounter % 6L < 3L) {
                GameScreen.setCodeSlot(12, 223);
            } else {
                GameScreen.setStringSlot(12, " \n ");
            }
        }
        int iListWidth = width;
        if (useScrollbar) {
            int visibleLines = lineCount < lines ? lineCount : lines;
            if (scrollbarVisible) {
                iListWidth -= scrollbarWidth;
            }
            if (currentScreen == 10) {
                // On screen 10, modes 22 to 28 get no panel behind the text. Modes 29 and 30
                // extend the panel under the scrollbar.
                if (mode < 22 || mode > 28) {
                    if (mode == 29 || mode == 30) {
                        GameScreen.drawPanel(g, x, iY, iListWidth + (scrollbarVisible ? scrollbarWidth : 0), visibleLines * lineHeight, line);
                    } else {
                        GameScreen.drawPanel(g, x, iY, iListWidth, visibleLines * lineHeight, line);
                    }
                }
            } else {
                GameScreen.drawPanel(g, x, iY, iListWidth, visibleLines * lineHeight, line);
            }
            if (scrollbarVisible) {
                int iScrollStepH = sprites[36].frameSize(14, 0);
                int iScrollEndH = sprites[36].frameSize(34, 0);
                int iScrollEndW = sprites[36].frameOffset(34, 0);
                int iBarX = iListWidth + iScrollEndW / 2 + x;
                int iStep = iScrollStepH / 2;
                int cy;
                // The track is tiled downward from below the top end piece. The first step is half
                // a tile so pieces are centred, and a final piece is placed flush above the bottom
                // end.
                for (int iPrev = iY + iScrollEndH; (cy = iPrev + iStep) < iY + visibleLines * lineHeight - iScrollEndH; iPrev = cy, iStep = iScrollStepH) {
                    sprites[36].drawPart(g, 14, 0, iBarX, cy, 0);
                }
                sprites[36].drawPart(g, 14, 0, iBarX, iY + visibleLines * lineHeight - (iScrollStepH >> 1) - iScrollEndH, 0);
                int iThumbH = sprites[36].frameSize(15, 0);
                int iScrollBarEH = visibleLines * lineHeight - iThumbH - 2 * iScrollEndH;
                int iScrollMinY = iY + (iThumbH >> 1) + iScrollEndH;
                // The thumb moves in proportion to listOffset over the scrollable range. With 30
                // lines, 14 visible and listOffset 8, it sits halfway down its travel.
                int iScrollPosY = iScrollMinY + iScrollBarEH * listOffset / (lineCount - visibleLines);
                sprites[36].drawPart(g, 15, 0, iBarX, iScrollPosY, 0);
                sprites[36].drawPart(g, 34, 0, iBarX, iY + iScrollEndH, 0);
                sprites[36].drawPart(g, 35, 0, iBarX, iY + visibleLines * lineHeight - iScrollEndH, 0);
            }
        }
        // Each text is drawn once, at its first visible line, with its line number and the height
        // left down to the page bottom. Later rows of the same text only advance iY.
        for (int i = listOffset; i < listOffset + lines && i < lineCount; ++i) {
            if (lineTable[i][0] != iPrevSprId) {
                iPrevSprId = lineTable[i][0];
                GameScreen.drawPageLine(g, lineTable[i][0], x, iY, iListWidth, (listOffset + lines - i) * lineHeight, lineTable[i][1], textStyle);
            }
            iY += lineHeight;
        }
    }

    private static void loadText(String stringName, int align, int[] numbers) {
        GameScreen.loadTextResource(stringName, align, numbers);
    }

    private static void releaseResources() {
        GameScreen.closeResources();
    }

    /**
     * Loads both the main and extra data for a slot with variant 0.
     */
    private static boolean loadSpriteSet(int iIndexFrom, int iStoreInto) {
        return GameScreen.loadSpriteData(iIndexFrom, iStoreInto, true, true, 0);
    }

    /**
     * The main data comes from resource iIndexFrom and the extra data from iIndexFrom + 1. Loading
     * only the extra data requires the slot to already hold an Entity. Slots 0 and 17 have their
     * keys sorted right after loading. The result is always true.
     */
    private static boolean loadSpriteData(int iIndexFrom, int iStoreInto, boolean needLoadData, boolean needLoadDataExt, int iStateIdExt) {
        if (needLoadData) {
            byte[] bBuff = GameScreen.readResource(iIndexFrom);
            sprites[iStoreInto] = new Entity();
            sprites[iStoreInto].load(bBuff, 0);
            if (iStoreInto == 17 || iStoreInto == 0) {
                GameScreen.sortSpriteEntries(iStoreInto);
            }
        }
        if (needLoadDataExt) {
            byte[] bBuff = GameScreen.readResource(iIndexFrom + 1);
            sprites[iStoreInto].variant = iStateIdExt;
            sprites[iStoreInto].loadExtra(bBuff, 0);
            sprites[iStoreInto].loader.setVariant(iStateIdExt);
        }
        return true;
    }

    /**
     * Releases and clears the Entity, then empties the slot. The slot must not be null.
     */
    private static void freeSprite(int id) {
        sprites[id].release();
        sprites[id].clear();
        sprites[id] = null;
    }

    /**
     * In mode 0, the listed commands take their variant from selected. In mode 3, commands 34 and
     * 22 map to 1. Everything else is 0.
     */
    private static int textVariant(int cmd, int mode, int selected) {
        if (mode == 0) {
            if (cmd == 21 || cmd == 25 || cmd == 19 || cmd == 4 || cmd == 22 || cmd == 14) {
                return selected;
            }
        } else if (mode == 3) {
            return cmd == 34 ? 1 : (cmd == 22 ? 1 : 0);
        }
        return 0;
    }

    // sorts each entry's keys ascending, moving the paired values along
    private static void sortSpriteEntries(int iStoreInto) {
        // An exchange sort over each entry, skipping null or empty key arrays. A values row must
        // be at least as long as its keys. For example, keys {5, 2, 9} with values {a, b, c}
        // become {2, 5, 9} with {b, a, c}.
        Entity spr = sprites[iStoreInto];
        int i = 0;
        while (i < spr.count) {
            int ii;
            int j;
            int len;
            short tmp;
            if (spr.keys[i] != null && (len = spr.keys[i].length) > 0) {
                for (j = 0; j < len - 1; ++j) {
                    for (ii = j + 1; ii < len; ++ii) {
                        if (spr.keys[i][j] > spr.keys[i][ii]) {
                            tmp = spr.keys[i][j];
                            spr.keys[i][j] = spr.keys[i][ii];
                            spr.keys[i][ii] = tmp;
                            tmp = spr.values[i][j];
                            spr.values[i][j] = spr.values[i][ii];
                            spr.values[i][ii] = tmp;
                        }
                    }
                }
            }
            ++i;
        }
    }
}
