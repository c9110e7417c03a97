/*
 * Holds the whole game's state in static fields and implements the game screen on a MIDP game
 * canvas. The code repaints the 20-pixel HUD strip at the bottom of the screen: energy bar, score
 * counter, alert icon and inventory count. It opens, animates and draws a popup menu that can be
 * tied to a unit on screen by three pointer sprites. It maps the level index to a sound track. It
 * switches between list screens, keeping two history stacks and hiding menuItems entries flagged
 * 0x10000. openMenu must run before updateMenuAnim and drawMenuTransition, and createPlayer2 must
 * create board before switchMode, which reads and flips board's flags.
 */
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    public static final int[] FONT_BOUNDS = {0, 3};
    public static final int[] SPRITE_BOUNDS = {0, 2, 4, 6, 8, 10, 12, 14, 16, 18, 20, 22, 24, 26, 28, 30, 32, 34, 36, 37,
            38, 40, 42, 44, 46, 48, 50, 50};
    public static final int[] TILE_BOUNDS = {0, 3, 4};
    /**
     * Passed as the layout to openResourceSet by both resource loaders while they read their data.
     */
    public static final int[] PICTURE_BOUNDS = {0, 2};
    public static int fontSpacing;
    public static int[] sharedValues;
    public static int sharedCount;
    public static String sharedText;
    private static char[] textChars;
    public static int lineHeight;
    private static byte[] textData;
    private static byte[] spriteData;
    private static byte[] levelData;
    private static byte[] soundData;
    private static short textOffset;
    private static short textLength;
    private static byte[][] dataBlocks;
    public static int[] entryList;
    public static int[] entryIds;
    public static boolean appActive;
    private static boolean flagFirst;
    private static boolean flagSecond;
    private static boolean flagThird;
    private static InputStream resourceStream;
    public static long elapsedMillis;
    public static long heldKeys;
    private static long lastTick;
    public static GameScreen instance;
    private static long startTime;
    private static long frameTime;
    public static Random random;
    public static int screenWidth;
    public static int screenHeight;
    public static int displayState;
    private static int actionDelay;
    public static int viewState;
    private static int unlockLevel;
    public static int keyCode;
    public static boolean paused;
    public static int coinBonus;
    public static int iconFrame;
    public static long frameCounter2;
    private static Loader dataLoaderA;
    private static Loader dataLoaderB;
    private static boolean bonusAwarded;
    public static boolean[] optionFlags;
    public static Graphics2 camera;
    public static int activeCount;
    public static Unit[] units;
    public static int unitIndex;
    public static Unit focusUnit;
    public static int camX;
    public static int activeLayer;
    public static int auxCounter;
    public static int auxLimit;
    public static SpriteSheet[] sprites2;
    public static int gameMode;
    public static int timeLeft;
    public static int levelIndex;
    public static int blinkCounter;
    public static int layoutLeft;
    public static int layoutTop;
    public static int layoutRight;
    public static int layoutBottom;
    public static int layoutStep;
    public static int layoutGap;
    public static int layoutRows;
    public static int layoutColumns;
    public static int layoutMargin;
    public static int layoutSpan;
    public static Unit[] hudSprites;
    /**
     * Bar edges in fixed point with 10 fraction bits: index 0 is the left edge and index 2 the
     * right, and >>10 turns them into pixels.
     */
    public static int[] barBounds;
    public static int alertBlink;
    public static int statusValue;
    public static int barWidth;
    /**
     * When true, drawHud repaints every HUD element; when false, it repaints only the values that
     * differ from the shown* fields below.
     */
    public static boolean hudDirty;
    /**
     * Last score drawn, compared with Unit.baseScore to decide whether the score must be
     * repainted.
     */
    public static int shownScore;
    /**
     * Last energy drawn; the partial bar repaint covers only the span between this value and
     * Unit.energy.
     */
    public static int shownEnergy;
    public static boolean alertPending;
    public static int shownInventory;
    public static int statusTop;
    public static boolean compactLayout;
    public static int animState;
    public static int animIndex;
    public static int[] popupTextIds;
    public static int menuOwner;
    public static int menuHeight;
    public static int menuStep;
    public static int menuRows;
    public static int scrollPos;
    public static boolean emptyMenu;
    /**
     * Three screen points stepping from the owner unit to the menu, written by openMenu and read
     * by drawCursors; both arrays need at least three slots.
     */
    public static int[] pointerX;
    public static int[] pointerY;
    public static int menuTop;
    public static boolean menuAllowEscape;
    public static int lastCommand;
    public static boolean commandSent;
    public static boolean volumeLocked;
    public static int volumeLevel;
    public static int[] modeItems;
    public static int visibleCount;
    public static int selectedItem;
    /**
     * Older action ids, newest at index 0; -1 marks an empty slot and resetModes clears the first
     * three.
     */
    public static int[] historyItems;
    public static int mode;
    public static int[] modeHistory;
    public static int listOffset;
    public static int bonusTimer2;
    public static int bonusLimit;
    public static boolean altSkin;
    /**
     * One flag per entry of the mode-6 list, allocated the first time mode 6 is entered.
     */
    public static byte[] levelUnlocked;
    public static boolean extraMenu;
    public static Unit[] hostiles;
    public static Unit board;
    public static int upArrowTimer;
    public static int downArrowTimer;
    public static int[] endingTexts;
    public static int rowCapacity;
    public static int firstVisible;
    public static int rowPadding;
    public static byte columnWidth;
    /**
     * +1 or -1, taken from board's flag bit 1 each time createPlayer2 or switchMode runs.
     */
    public static byte cursorDirection;
    public static boolean cursorAnimDone;
    public static int slideOffset;
    /**
     * One row of ids per mode; index 0 and the last two entries of a row are skipped when visible
     * rows are counted.
     */
    public static int[][] menuItems;

    /**
     * Repaints the HUD using Unit's score, energy and alert state, and the shown* fields that
     * record what is already drawn.
     */
    private static void drawHud(Graphics2 s) {
        // Forcing the flag on here means every hudDirty test below passes on this call; it is
        // cleared at the end.
        hudDirty = true;
        // While paused, a boxed "score / gridMinY" label blinks: with coinBonus%4<2 it shows two
        // frames, then hides for two, and once coinBonus drops below zero the pause ends and input
        // is reset.
        if (paused) {
            setSpacing(-1);
            setFrame(0);
            String text = "" + Unit.baseScore + " / " + Unit.gridMinY;
            // Used as a half-width: the box spans from screenWidth/2 - labelWidth over
            // labelWidth<<1 pixels, so with screenWidth 240 and labelWidth 30 it covers x 90 to
            // 150, centred.
            int labelWidth = findIndex(text);
            int cy;
            cy = 2 * lineHeight;
            // In game mode 1 without alert mode, the label goes below the status box instead of
            // two lines down.
            if (gameMode == 1 && !Unit.alertMode)
                cy = statusTop + 18;
            drawFramedRect(s.graphics, (screenWidth / 2) - labelWidth, cy, labelWidth << 1, lineHeight);
            if (coinBonus % 4 < 2)
                drawString(s.graphics, text, screenWidth / 2, cy, Graphics.HCENTER);
            coinBonus--;
            if (coinBonus < 0) {
                paused = false;
                iconFrame = 0;
                resetInputState();
            }
        }
        s.graphics.setColor(0);
        // The HUD owns the bottom 20 pixels; every draw below is clipped to that band.
        s.graphics.setClip(0, screenHeight - 20, screenWidth, 20);
        if (hudDirty)
            s.graphics.fillRect(0, screenHeight - 20, screenWidth, 20);
        // When the climb phase reaches tick 3, the HUD stays blank black for this frame.
        if (Unit.climbTimer >= 0 && Unit.phaseTicks == 3)
            return;
        if (hudDirty) {
            int h = sprites2[3].getFrameHeight(0, 0);
            s.setClip(0, screenHeight - sprites2[3].getFrameOffset(0), screenWidth, h);
            hudSprites[0].drawSprite(s);
        }
        if (hudDirty || Unit.energy != shownEnergy) {
            // Scales energy 0..200 to the bar's pixel width; for example a 100-pixel bar with
            // energy 50 gives 100*50/200 = 25 filled pixels.
            int energyTicks = ((barBounds[2] - barBounds[0]) >> 10) * Unit.energy / 200;
            int prevTicks = ((barBounds[2] - barBounds[0]) >> 10) * shownEnergy / 200;
            // Integer division can round a small, nonzero energy down to 0 pixels, so at least one
            // pixel stays visible.
            if (energyTicks == 0 && Unit.energy != 0)
                energyTicks = 1;
            if (prevTicks == 0 && Unit.energy != 0)
                prevTicks = 1;
            // A full repaint draws the empty sprite to the right of the fill and the full sprite
            // up to it; otherwise only the strip between old and new tick counts is repainted,
            // full if energy rose and empty if it fell.
            if (hudDirty) {
                s.setClip((barBounds[0] >> 10) + energyTicks, screenHeight - 20, (barBounds[2] >> 10) - energyTicks, 20);
                hudSprites[2].drawSprite(s);
                s.setClip((barBounds[0] >> 10), screenHeight - 20, energyTicks, 20);
                hudSprites[3].drawSprite(s);
            } else {
                s.setClip((barBounds[0] >> 10) + Math.min(energyTicks, prevTicks), screenHeight - 20, Math.abs(energyTicks - prevTicks), 20);
                if (energyTicks > prevTicks)
                    hudSprites[3].drawSprite(s);
                else
                    hudSprites[2].drawSprite(s);
            }
            s.setClip(0, screenHeight - 20, screenWidth, 20);
            // The frame sprite is drawn last so it sits over both bar sprites.
            hudSprites[1].drawSprite(s);
            shownEnergy = Unit.energy;
        }
        s.setClip(0, screenHeight - 20, screenWidth, 20);
        // For a player of kind 17, the alert icon blinks two frames on and two off while
        // alertBlink counts down; after that, it is drawn only on a full repaint or when
        // alertPending asks for it once.
        if (Unit.player.kind == 17) {
            if (--alertBlink > 0) {
                if (alertBlink % 4 < 2)
                    hudSprites[4].drawSprite(s);
            } else if (hudDirty || alertPending) {
                hudSprites[4].drawSprite(s);
                alertPending = false;
            }
        }
        if (gameMode == 1 && !Unit.alertMode) {
            int h;
            // Maps timeLeft 0..1200 to 100..0, so timeLeft 300 gives 100 - 25 = 75.
            h = 100 - timeLeft * 100 / 1200;
            drawStatusBox(s, h);
        }
        setSpacing(-1);
        setFrame(0);
        if (hudDirty) {
            barWidth = 0;
            int labelWidth;
            // drawHeader returns the width reserved at the right edge; the score and the black-out
            // below are placed relative to it.
            labelWidth = measureText(getFrame(20));
            barWidth = drawHeader(s.graphics, 1, 20, labelWidth);
        }
        // Blanks the header area while maxCount is between 1 and 19, or while a climb is running.
        if ((Unit.maxCount < 20 && Unit.maxCount > 0) || Unit.climbTimer >= 0) {
            s.graphics.setColor(0);
            s.graphics.fillRect(screenWidth - barWidth, screenHeight - 20, barWidth, 20);
        }
        // Being paused also forces this block, so the coin icon keeps animating while the label
        // blinks.
        if (hudDirty || Unit.baseScore != shownScore || paused) {
            int iconWidth;
            int w;

            // The width of "10/10" gives a fixed text field, so the icon stays in place as the
            // score's digits change.
            byte[] maxText = encodeText("10/10");
            iconWidth = sprites2[36].getFrameWidth(24, 0);
            w = measureText(maxText);
            s.graphics.setColor(0);
            s.graphics.setClip(0, screenHeight - 20, screenWidth, 20);
            hudSprites[1].drawSprite(s);
            drawString(s.graphics, "" + Unit.baseScore + "/" + Unit.gridMinY, screenWidth - barWidth - 0, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
            s.graphics.setClip(0, 0, screenWidth, screenHeight);
            int frames = sprites2[36].getFrameCount(24);
            // The icon sits left of that text field, centred on its own half-width.
            sprites2[36].drawAnimFrame(s.graphics, 24, iconFrame, screenWidth - barWidth - w - 0 - (iconWidth >> 1), screenHeight, 0);
            // The icon only advances while paused, and wraps to frame 0 after its last frame.
            if (paused) {
                iconFrame++;
                if (iconFrame == frames)
                    iconFrame = 0;
            }
            shownScore = Unit.baseScore;
        }
        // Game mode 5 adds an "n/capacity" inventory count, placed just right of sprite 3's frame
        // width.
        if (gameMode == 5) {
            int inventory;
            setSpacing(-1);
            inventory = countInventory();
            if (hudDirty || inventory != shownInventory || blinkCounter > 0) {
                // While blinkCounter runs, the count is drawn only on even values, so it flashes.
                if (blinkCounter % 2 < 1) {
                    encodeText("10/10");
                    int x = sprites2[3].getFrameWidth(0, 0);
                    s.graphics.setClip(0, screenHeight - 20, screenWidth, 20);
                    drawString(s.graphics, "" + inventory + "/" + getInventoryCapacity(), x, screenHeight + 1, Graphics.BOTTOM | Graphics.LEFT);
                }
                shownInventory = inventory;
            }
        }
        hudDirty = false;
    }

    /**
     * Sets up a popup menu listing ids. parent is the uid of the unit the menu points at; a
     * negative value or 1000 means no owner. centered picks a full-height list.
     */
    public static void openMenu(int[] ids, int parent, boolean centered, boolean allowEscape) {
        setSpacing(-1);
        compactLayout = centered;
        setScreenId(20);
        animState = 0;
        animIndex = 0;
        popupTextIds = ids;
        bonusLimit = 0;
        // This width matches the width drawScrollList later gets in drawMenuTransition, so the
        // queued layout fits the drawn list.
        queueSequence(popupTextIds, screenWidth - 8 - 4, true);
        scrollPos = 0;
        menuTop = 4;
        menuOwner = parent;
        menuAllowEscape = allowEscape;
        // Slots 11 and 16 get the same codes updateMenuAnim restores during its blink.
        setCodeSlot(11, 105);
        setCodeSlot(16, 129);
        emptyMenu = false;
        // Menus whose first id falls in 130..144 or 106..116 count as empty: they get no pointers,
        // make slots 11 and 16 blink, and ignore the 8192 tap that closes other menus.
        if ((129 < ids[0] && ids[0] <= 144)
                || (105 < ids[0] && ids[0] <= 116))
            emptyMenu = true;
        if (!compactLayout && menuOwner != 1000 && !emptyMenu) {
            // An owned menu shows at most two rows, and no more than bonusTimer2.
            menuRows = Math.min(2, bonusTimer2);
            menuHeight = menuRows * lineHeight + 7;
            if (menuOwner >= 0 && menuOwner != 1000) {
                Unit u;
                u = Unit.findByUid(menuOwner);
                int primaryBounds[];
                int x, y;
                int targetX2, targetY2, targetX3, targetY3;
                int grow;

                // The owner's horizontal centre in fixed point, shifted by the camera and turned
                // into pixels by >>10.
                x = (primaryBounds = u.getBounds())[2] + primaryBounds[0];
                x >>= 1;
                x -= camX;
                x >>= 10;
                // The owner's top edge in screen pixels, plus 4.
                y = primaryBounds[1] - activeLayer;
                y >>= 10;
                y += 4;
                targetX2 = x;
                targetY2 = y;
                // Moves the menu down so that its bottom ends 48 pixels above the owner, but never
                // above y 4; for example owner y 200 and menuHeight 39 give menuTop 113.
                grow = targetY2 - 48 - menuHeight;
                if (grow > menuTop)
                    menuTop = grow;
                targetY3 = menuTop + menuHeight;
                targetX3 = screenWidth >> 1;
                // three pointer steps between the unit and the menu
                for (int i = 0; i < 3; i++) {
                    // Points at 1/4, 2/4 and 3/4 from the owner to the menu's bottom centre; owner
                    // (40,200) and menu bottom (120,152) give (60,188), (80,176) and (100,164).
                    pointerX[i] = (targetX2 * (3 - i) + targetX3 * (i + 1)) / 4;
                    pointerY[i] = (targetY2 * (3 - i) + targetY3 * (i + 1)) / 4;
                }
            }
        } else {
            // A centered menu fills the screen less 20 pixels; screenHeight 320 with lineHeight 20
            // gives 15 rows.
            menuRows = centered ? (screenHeight - 16 - 4) / lineHeight
                    : Math.min(2, bonusTimer2);
            menuHeight = menuRows * lineHeight + 4;
        }
        // The panel grows and shrinks in thirds, one third per animIndex step.
        menuStep = menuHeight / 3;
    }

    /**
     * Draws the three pointer sprites, frames 26..28, each over a filled backing rectangle offset
     * by i+1 and growing with i; it does nothing when the menu has no owner.
     */
    private static void drawCursors(Graphics g) {
        int w, h;
        if (menuOwner < 0 || menuOwner == 1000 || emptyMenu)
            return;
        for (int i = 0; i < 3; i++) {
            w = sprites2[36].getFrameWidth(26 + i, 0);
            h = sprites2[36].getFrameHeight(26 + i, 0);
            g.setColor(13391);
            g.fillRect(pointerX[i] - (w >> 1) + i + 1,
                    pointerY[i] - (h >> 1) + i + 1, (w >> 1) + i + 2, (h >> 1) + i + 2);
            sprites2[36].drawAnimFrame(g, 26 + i, 0, pointerX[i], pointerY[i], 0);
        }
    }

    /**
     * Steps the menu's state machine once per call: state 0 opens over three calls, state 1 is
     * open, and state 2 closes.
     */
    private static void updateMenuAnim() {
        switch (animState) {
            case 0:
                // An 8192 tap during opening starts closing from animIndex 1 and freezes units.
                if (!emptyMenu && isTapped(8192L, 8192L)) {
                    animIndex = 1;
                    animState = 2;
                    Unit.frozen = true;
                    return;
                }
                animIndex++;
                if (animIndex >= 3) {
                    animIndex = 3;
                    animState = 1;
                }
                break;
            case 1:
                if (emptyMenu) {
                    if (frameCounter2 % 6 < 3) {
                        setCodeSlot(11, 105);
                        setCodeSlot(16, 129);
                    } else {
                        setStringSlot(11, " ");
                        setStringSlot(16, " ");
                    }
                }
                // In the open state, an 8192 tap closes the menu only if later pages remain or a
                // climb is running.
                if (!emptyMenu && isTapped(8192L, 8192L) && (scrollPos + menuRows < bonusTimer2 || Unit.climbTimer >= 0)) {
                    animState = 2;
                    Unit.frozen = true;
                    return;
                }
                // The 20512 mask also contains bit 8192. It pages forward by menuRows and
                // closes after the last page; with bonusTimer2 5 and two rows, scrollPos goes 0,
                // 2, 4, and then the menu closes.
                if (isTapped(20512L, 20512L)) {
                    if (scrollPos + menuRows < bonusTimer2)
                        scrollPos += menuRows;
                    else {
                        animState = 2;
                        resetInputState();
                    }
                    extendTimer(3);
                }
                break;
            case 2:
                animIndex--;
                // After closing, the item list is dropped and screen 101 takes over, so openMenu
                // must run again before the next use.
                if (animIndex <= 0) {
                    popupTextIds = null;
                    emptyMenu = false;
                    setScreenId(101);
                    resetInputState();
                }
                break;
        }
    }

    /**
     * Draws the scene overlay and HUD first, then the menu on top of them for the current
     * animation state.
     */
    private static void drawMenuTransition(Graphics g) {
        int w, h;
        g.setClip(0, 0, screenWidth, screenHeight);
        // In states 0 and 2, the panel is animIndex thirds of full size.
        w = ((screenWidth - 8) / 3) * animIndex;
        h = menuStep * animIndex;
        drawOverlay(g);
        drawHud(camera);
        switch (animState) {
            case 2:
            case 0:
                if (Unit.climbTimer < 0 || Unit.checkedFlags[Unit.climbTimer])
                    drawBorders(g, 24);
                // Offsets by half the missing size so the panel grows from the centre; with
                // screenWidth 248 and animIndex 1, it is 80 wide at x = 4 + 80 = 84.
                drawPanel(g, 4 + (((3 - animIndex) * ((screenWidth - 8) / 3)) >> 1),
                        menuTop + ((menuStep * (3 - animIndex)) >> 1), w, h, menuAllowEscape);
                break;
            case 1:
                drawBorders(g, 24);
                drawCursors(g);
                // Only the fully open state draws the pointers and the list, starting at the
                // current page.
                listOffset = scrollPos;
                bonusLimit = 0;
                setSpacing(-1);
                drawScrollList(g, 6, menuTop + 2, screenWidth - 8 - 4,
                        menuRows, true, menuAllowEscape);
                setSpacing(-1);
                setFrame(0);
                w = measureText(getFrame(84));
                drawHeader(g, 0, 84, w);
                break;
        }
    }

    /**
     * Paints black bars of height h at the top and bottom; bars shorter than 10 pixels get no
     * header text, and empty menus never get one.
     */
    public static void drawBorders(Graphics g, int h) {
        int topHeight;
        int bottomHeight;
        topHeight = h;
        bottomHeight = h;
        g.setColor(0);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.fillRect(0, 0, screenWidth, topHeight);
        g.fillRect(0, screenHeight - bottomHeight, screenWidth, bottomHeight);
        if (h < 10)
            return;
        setSpacing(-1);
        setFrame(0);
        if (!emptyMenu)
            drawHeader(g, 1, 239, measureText(getFrame(239)));
    }

    /**
     * Picks a track for levelIndex: 0, 1 and 5 share one, 2 to 4 share another, 6, 7 and 8 to 9
     * each have their own, and any other index stops playback.
     */
    private static void updateMode() {
        switch (levelIndex) {
            case 0:
            case 1:
            case 5:
                sendStartCommand();
                break;
            case 2:
            case 3:
            case 4:
                sendStopCommand();
                break;
            case 6:
                sendPauseCommand();
                break;
            case 7:
                sendResumeCommand();
                break;
            case 8:
            case 9:
                sendMenuCommand();
                break;
            default:
                clearCommand();
                break;
        }
        tickElapsed();
    }

    /**
     * Each send* method below first resets the player state, then records the track in
     * lastCommand so repeatCommand can queue it again.
     */
    private static void clearCommand() {
        resetCommandState();
        lastCommand = -1;
    }

    private static void sendStartCommand() {
        resetCommandState();
        lastCommand = 0x8001;
        playTrack(0x8001);
    }

    private static void sendStopCommand() {
        resetCommandState();
        lastCommand = 0x8002;
        playTrack(0x8002);
    }

    private static void sendPauseCommand() {
        resetCommandState();
        lastCommand = 0x8003;
        playTrack(0x8003);
    }

    private static void sendResumeCommand() {
        resetCommandState();
        lastCommand = 0x8004;
        playTrack(0x8004);
    }

    private static void sendMenuCommand() {
        resetCommandState();
        lastCommand = 0x8005;
        playTrack(0x8005);
    }

    public static void flushCommands() {
        resetCommandState();
        playTrack(0x8007);
        tickElapsed();
    }

    /**
     * Runs only once until resetCommandState clears commandSent, which every other send method
     * does.
     */
    private static void sendInitCommands() {
        if (commandSent)
            return;
        resetCommandState();
        playTrack(0x8000);
        playTrack(0x8006);
        tickElapsed();
        commandSent = true;
    }

    private static void resetInput() {
        resetCommandState();
    }

    private static void sendBackCommand() {
        queuePlay(0x8000, -1);
        tickElapsed();
    }

    /**
     * Does nothing but tick the timer when no track is recorded (-1).
     */
    private static void repeatCommand() {
        if (lastCommand != -1)
            queuePlay(lastCommand, -1);
        tickElapsed();
    }

    /**
     * Queues 0x8006 for forward or 0x8007 for back, then waits one frame.
     */
    private static void sendDirectionCommand(boolean forward) {
        pollKeys();
        int t;
        t = forward ? 0x8006 : 0x8007;
        queuePlay(t, 1);
        sleepFrame();
    }

    private static void resetCommandState() {
        releasePlayer(true);
        lastCommand = -1;
        commandSent = false;
    }

    /**
     * Key 101 replays the current track; key 10 queues the back track only on mode 7's screen with
     * extraMenu off.
     */
    private static void handleKeyPress() {
        if (keyCode == 101) {
            repeatCommand();
            return;
        }
        if (keyCode == 10 && !extraMenu && mode == 7)
            sendBackCommand();
    }

    /**
     * The loading text is shown before the blocking read of resource 0; loadLevelData does the
     * same with resource 1.
     */
    private static void loadMenuData() {
        dataLoaderA = new Loader();
        openResourceSet("i", 2, PICTURE_BOUNDS);
        byte[] data = readResource(0);
        dataLoaderA.load(data, 0, false);
        initLevelState();
    }

    private static void loadLevelData() {
        byte data[];

        dataLoaderB = new Loader();
        openResourceSet("i", 2, PICTURE_BOUNDS);
        data = readResource(1);
        dataLoaderB.load(data, 0, false);
        initLevelState();
    }

    /**
     * Creates board at the screen centre in fixed point (<<10). If flag bit 1 is clear it is set
     * and the direction is +1; otherwise the direction is -1.
     */
    private static void createPlayer2() {
        byte direction;
        board = new Unit(190, screenWidth >> 1 << 10, screenHeight >> 1 << 10, 37, -1, 3);
        board.setFrame(0);
        if ((board.flags & 1) == 0) {
            board.flags |= 1;
            direction = 1;
        } else
            direction = -1;
        cursorDirection = direction;
        cursorAnimDone = false;
        tickElapsed();
    }

    private static void drawBackground(Graphics g) {
        int h;
        h = sprites2[5].getFrameHeight(0, 0);
        g.setColor(0x7A8A91);
        g.fillRect(0, 0, screenWidth, h);
        // Below a solid band as tall as sprite 5's frame, the rest of the screen gets a gradient,
        // and the sprite is drawn centred at the top.
        fillGradientRect(g, 0, h, screenWidth, screenHeight - h, 0x7A8A91, 5, 20);
        sprites2[5].drawFrame(g, 0, screenWidth >> 1, 0, 0);
    }

    /**
     * Modes 15 and 16 fill the screen black or grey and mode 1 a dark gradient; every other mode
     * gets the standard background.
     */
    private static void drawScene(Graphics g) {
        camera.setGraphics(g);
        camera.setClip(0, 0, screenWidth, screenHeight);
        if (mode == 15) {
            g.setColor(0x000000);
            g.fillRect(0, 0, screenWidth, screenHeight);
            return;
        }
        if (mode == 16) {
            g.setColor(0x444444);
            g.fillRect(0, 0, screenWidth, screenHeight);
            return;
        }
        if (mode == 1) {
            fillScreen(g, 0x02002C);
            fillGradientRect(g, 0, screenHeight >> 1, screenWidth, screenHeight >> 1, 0x03012D, 5, 20);
            return;
        }
        drawBackground(camera.graphics);
    }

    private static void updateSprites() {
        int i;

        if (mode == 15)
            return;
        if (mode == 16)
            return;

        // The bound is length - 1, so the last hostile slot is not stepped here; empty slots are
        // skipped.
        for (i = 0; i < hostiles.length - 1; i++)
            if (hostiles[i] != null)
                hostiles[i].stepAnimation();
    }

    public static void setVolume(int v) {
        // Ignored while volumeLocked is set.
        if (!volumeLocked)
            volumeLevel = v;
    }

    private static void fillScreen(Graphics g, int color) {
        g.setColor(color);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.fillRect(0, 0, screenWidth, screenHeight);
        // Resets the colour to black, so later draws do not inherit the fill colour.
        g.setColor(0, 0, 0);
    }

    private static void resetTimers() {
        heldKeys = 0L;
        elapsedMillis = heldKeys;
    }

    private static void resetModes() {
        // -1 marks "no mode" and "no action", both here and in the history slots.
        mode = selectedItem = -1;
        for (int i = 0; i < 3; i++)
            historyItems[i] = modeHistory[i] = -1;
    }

    /**
     * Shifts the entries one slot toward the end, dropping the last, and puts mode at the front;
     * [a,b,c] plus m gives [m,a,b].
     */
    private static void pushHistory(int mode, int[] history) {
        for (int i = history.length - 1; i >= 1; i--)
            history[i] = history[i - 1];
        history[0] = mode;
    }

    /**
     * Takes the front entry and shifts the rest forward, so the last value appears twice: [m,a,b]
     * becomes [a,b,b] and returns m. An empty slot (-1) returns mode 3.
     */
    private static int popHistory(int[] history) {
        int mode = history[0];
        for (int i = 0; i < history.length - 1; i++)
            history[i] = history[i + 1];
        if (mode < 0)
            mode = 3;
        return mode;
    }

    private static void resetSession() {
        switchModeRecorded(1, 1);
        saveGame();
    }

    private static void switchModeRecorded(int modeId, int actionId) {
        switchMode(modeId, actionId, true);
    }

    /**
     * Enters list screen modeId with action actionId. Each call flips board's flag bit 1, so
     * cursorDirection alternates between +1 and -1.
     */
    public static void switchMode(int modeId, int actionId, boolean recordHistory) {
        byte direction;
        if ((board.flags & 1) == 0) {
            board.flags |= 1;
            direction = 1;
        } else {
            board.flags &= ~1;
            direction = -1;
        }
        cursorDirection = direction;
        cursorAnimDone = false;
        board.setFrame(0);
        board.resetAnim();
        upArrowTimer = 0;
        downArrowTimer = 0;
        // Leaving mode 16 releases sprite 31.
        if (mode == 16)
            releaseSprite(31);
        // Both histories are pushed before mode and selectedItem are overwritten, so they hold
        // the screen being left.
        if (recordHistory)
            pushHistory(mode, modeHistory);
        mode = modeId;
        if (recordHistory)
            pushHistory(selectedItem, historyItems);
        selectedItem = actionId;
        if (modeId == 7)
            selectedItem = 2;
        modeItems = menuItems[mode];
        listOffset = 0;
        bonusTimer2 = 0;
        setScreenId(10);
        setSpacing(-1);
        setFrame(0);
        rowPadding = 0;
        // Rows that fit between a top margin scaled from 45 pixels and a bottom margin scaled from
        // 40, at a 320-pixel reference height. At height 320 with lineHeight 20: 235 / 26 = 9,
        // minus 2, gives 7.
        rowCapacity = (screenHeight - (25 + (20 * screenHeight / 320)) - (10 + ((30 * screenHeight) / 320))) / (lineHeight + ((6 * screenHeight) / 320)) - 2;
        if (((screenHeight - (25 + (20 * screenHeight / 320)) - (10 + ((30 * screenHeight) / 320))) / (lineHeight + ((6 * screenHeight) / 320)) - 2) < 2)
            rowCapacity = 2;
        // Mode 7 needs an even row count; in that example 7 becomes 6, and the dropped row's
        // height goes into rowPadding.
        if (mode == 7 && rowCapacity % 2 != 0) {
            rowPadding = lineHeight + ((6 * screenHeight) / 320);
            rowCapacity--;
        }
        // entries flagged 0x10000 are hidden
        switch (modeId) {
            case 6:
                if (levelUnlocked == null)
                    levelUnlocked = new byte[modeItems.length];
                int i;

                // Only the first actionDelay entries are marked unlocked, since (i-1) <=
                // (actionDelay-1) means i <= actionDelay; with actionDelay 2, entries 1 and 2 are
                // set.
                for (i = 1; i < modeItems.length - 2; i++)
                    levelUnlocked[i] = (i - 1) <= (actionDelay - 1) ? (byte) 1 : (byte) 0;
                break;
            case 14:
                sendDirectionCommand(true);
                bonusLimit = 1;
                break;
            case 15:
                sendDirectionCommand(false);
                break;
            case 16:
                playSequence(endingTexts);
                bonusLimit = 1;
                break;
            case 7:
                // Entry 6 of mode 7 shows only when entryList has more than one element.
                if (entryList.length > 1)
                    menuItems[7][6] = menuItems[7][6] & ~0x10000;
                else {
                    menuItems[7][6] = menuItems[7][6] | 0x10000;

                    break;
                }
                break;
            case 29:
                bonusLimit = 1;
                // The bonus outcome picks the tone and the animation; altSkin picks between 223
                // and 224 only when the bonus was awarded.
                if (bonusAwarded) {
                    playTone(0xe0);
                    startAnimation(altSkin ? 223 : 224, 0x41);
                    resumeAnimation();
                } else {
                    playTone(226);
                    startAnimation(223, 0x41);
                    resumeAnimation();
                }
                break;
            case 30:
                bonusLimit = 1;
                playTone(225);
                break;
            case 3:
                extraMenu = false;
                // Entry 1 of mode 3 shows only when unlockLevel is nonzero, and entry 6 only when
                // hasInfoUrl() is true.
                if (unlockLevel != 0)
                    menuItems[3][1] = (menuItems[3][1]) & ~0x10000;
                else
                    menuItems[3][1] = (menuItems[3][1]) | 0x10000;

                if (hasInfoUrl())
                    menuItems[3][6] &= ~0x10000;
                else
                    menuItems[3][6] |= 0x10000;

                break;
            case 10:
            case 12:
                break;
            // bonusLimit is reset only here; cases 3, 6, 7, 10, 12 and 15 keep its old value.
            default:
                bonusLimit = 0;
                break;
        }
        countFreeRows();
        // Modes 7 and 1 use 16 as columnWidth, and all others use 8.
        columnWidth = (byte) ((mode == 7 || mode == 1) ? 16 : 8);
        slideOffset = 0;
    }

    // counts the entries not flagged hidden and remembers the first of them
    private static void countFreeRows() {
        // Index 0 and the last two slots are left out; for a row of length 8, only indices 1..5
        // are checked, and firstVisible stays -1 if all of them are hidden.
        visibleCount = 0;
        firstVisible = -1;
        for (int i = 1; i <= modeItems.length - 3; i++) {
            if (((modeItems[i]) & 0x10000) != 0)
                continue;

            if (firstVisible == -1)
                firstVisible = i;

            visibleCount++;
        }
    }
}
