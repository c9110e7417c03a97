/*
 * Drives a MIDP game: a single thread repeatedly measures frame time, reads input, advances
 * whichever screen keyCode selects, then paints and flushes the canvas. canvasFlags holds the loop
 * state shared by run, pauseGame, restartGame, shutdown and the loading steps. Startup moves
 * through screens 0, 1 and 2, where updateState runs numbered loading steps within a time budget
 * each frame, then on to the game screens 10, 20 and 101. Resources come from packed byte data,
 * and loadImageSet rebuilds images from one shared header, one picked tile and a trailer. Almost
 * all state is static, so only one instance can run at a time.
 */
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends GameCanvas implements Runnable {
    public static final int[] FONT_BOUNDS = {0, 3};
    public static final int[] SPRITE_BOUNDS = {
        0, 2, 4, 6, 8, 10, 12, 14, 16, 18, 20, 22, 24, 26, 28,
        30, 32, 34, 36, 37, 38, 40, 42, 44, 46, 48, 50, 50
    };
    public static final int[] TILE_BOUNDS = {0, 3, 4};
    public static final int[] LEVEL_BOUNDS = {0, 3, 6, 9, 12, 15, 18, 21, 24, 27, 30};
    public static final int[] PICTURE_BOUNDS = {0, 2};

    public static int heldPack;
    public static int[] entryOffsets;
    public static int[] entrySizes;

    private static boolean infoUrlFound;
    public static String infoUrl;
    public static int lineHeight;

    private static byte[] glyphWidths;
    private static byte[] glyphHeights;
    private static byte[] glyphLifts;
    private static byte[] glyphSourceY;
    private static short[] charPageIndex;
    private static byte[] partGlyphs;
    private static byte[] partOffsetX;

    private static long startTime;
    private static short cameraY;

    private static short[] itemCounts = new short[39];
    private static short[][] frameTable = new short[5][];
    private static byte cacheHead;

    public static int[] availableEntries;
    public static boolean hasPacks;
    public static byte saveErrorState = 0;
    private static byte midiVolume;
    private static boolean musicEnabled;
    private static boolean soundEnabled;
    private static boolean soundSuspended;
    public static boolean soundThreadStarted;
    public static Thread gameThread;
    private static PlayerTask currentScreen;
    private static boolean flagO;
    private static boolean flagP;
    private static boolean cheatsEnabled;
    public static int score;
    public static long pendingTicks;
    public static long elapsedMillis;
    private static boolean flagR;
    public static GameScreen instance;
    /**
     * Set to true on entering screen 101 and false on entering screen 100 (see setScreenId); while
     * true, run pads each frame to at least 100 ms.
     */
    public static boolean fastForward;
    /**
     * Timestamp of the current frame, taken at the top of each loop pass in run.
     */
    private static long elapsedTime;
    /**
     * Timestamp of the previous frame; zero means no frame has run yet, so the first delta is 0.
     */
    private static long deadline;
    /**
     * Bit flags read by run: 1 keeps the loop alive, 2 means paused (sleep and repaint only), 4
     * allows pausing and is set once loading ends, 8 makes run wait until bit 2 is set.
     */
    public static int canvasFlags;
    private static Graphics screenGraphics;
    public static Random random;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * When positive, a frame gap longer than this many milliseconds pauses the game; when zero or
     * negative, hideNotify pauses directly.
     */
    public static short configShort;

    public static Wolfman midlet;

    public static int cameraX2;
    /**
     * Current screen id, set through setScreenId; updateScreen and renderScreen both switch on it.
     */
    public static int keyCode;
    public static int cameraY2;
    /**
     * Index of the next loading step that updateState will run.
     */
    public static int cursorY;
    public static int delayCounter;
    public static int scrollbarWidth;
    public static long frameCounter2;
    public static long currentTime;
    private static Unit currentDialog;
    private static Loader dataLoaderA;
    public static int splashTicks;
    private static Loader dataLoaderB;
    private static int introTicks;
    public static int fadeCounter;
    private static boolean flagS;
    private static boolean bonusAwarded;
    private static boolean canRestart;
    public static int countJ;
    public static int countK;
    public static int animationTick;
    public static boolean flagJ4;
    public static byte[] imageData;
    public static boolean[] keyFlags;
    /**
     * Number of images in the pack read by loadImageSet phase 0; later phases split the range
     * 0..frameCount into slices.
     */
    public static int frameCount;
    public static byte[] headerData;
    public static byte[] footerData;
    /**
     * Read position inside imageData; every phase of loadImageSet continues from where the
     * previous one stopped.
     */
    public static int readOffset;
    public static Graphics2 camera;
    public static Unit[] sprites;
    public static int collisionCount;
    public static int cannonCount;
    public static int bulletCount;
    public static int platformCount;
    public static int conveyorCount;
    public static int chestCount;
    public static int hazardCount;
    public static int maxCamX;
    public static int maxCamY;
    public static int activeSprite;
    public static Entity[] sprites2;
    public static boolean initialized;
    public static int levelIndex;
    public static boolean unloadPending;
    public static int blinkCounter;
    public static byte[] neededFrames;

    public static Image backgroundImage;
    public static Graphics bufferGraphics;
    public static Image[] frameImages;
    public static int bottomMargin;
    public static int mapRepeat;
    public static int alertBlink;
    public static int countAF;
    public static int shownScore;
    public static int shownEnergy;
    public static int shownInventory;
    public static int menuOwner;
    public static int menuStep;
    public static int volumeLevel;
    public static int selectedItem;
    public static int firstDrawnRow;
    public static int mode;
    public static int listOffset;
    public static int bonusLimit;
    public static byte[][] trackPanelTexts;
    public static int barX;
    public static int barY;
    public static int selectedTrack;
    public static boolean offerPackList;
    public static char[] charsC;

    public final void run() {
        // The loop ends only when shutdown or restartGame changes bit 1; every other path
        // continues or returns.
        while ((canvasFlags & 1) == 1) {
            try {
                if (isPlatformRequested()) {
                    exitGame();
                    return;
                }
                // While paused, the loop only repaints about ten times a second and skips timing
                // and updates, so deadline keeps its old value until play resumes.
                if ((canvasFlags & 2) == 2) {
                    Thread.sleep(100L);
                    paintScreen(screenGraphics);
                    ((GameCanvas) instance).flushGraphics();
                    continue;
                }
            } catch (Exception ex) {
            }

            elapsedTime = System.currentTimeMillis();
            // On the first pass there is no previous frame, so deadline is set to now and delta
            // comes out as 0.
            if (deadline == 0L) {
                deadline = elapsedTime;
            }
            long delta = elapsedTime - deadline;

            // A gap longer than configShort ms is treated as a stall and pauses the game, but only
            // after loading has set bit 4.
            if (configShort > 0 && (canvasFlags & 4) == 4 && delta > (long) configShort) {
                pauseGame();
            }

            // Pads short frames up to 100 ms, e.g. delta 30 sleeps 70 ms; the new time is accepted
            // only if the sleep overran by less than a second, and delta is then measured again.
            if (fastForward && delta < 100L) {
                try {
                    Thread.sleep(100L - delta);
                } catch (Exception ex) {
                }
                long later = System.currentTimeMillis();
                if (later - elapsedTime < 1000L) {
                    elapsedTime = later;
                }
                delta = elapsedTime - deadline;
            }
            // Caps the step passed to updateScreen, so a 6500 ms gap advances timers by only 4000
            // ms.
            if (delta > 4000L) {
                delta = 4000L;
            }

            updateInput();
            // Stored after the cap, so the next delta is measured from this frame whatever was
            // clamped.
            deadline = elapsedTime;

            // A nonzero saveErrorState sends the frame to checkSaveState instead of the screen update.
            if (saveErrorState != 0) {
                checkSaveState();
            } else if ((canvasFlags & 2) != 2) {
                // The value gathered in pendingTicks since the last update is handed to this frame
                // as elapsedMillis and cleared, so it is seen by one update only.
                elapsedMillis = pendingTicks;
                pendingTicks = 0L;
                updateScreen(delta);
            }

            releaseAllKeys();
            // With bit 8 set, the loop blocks here until something else sets the pause bit.
            if ((canvasFlags & 8) == 8) {
                while ((canvasFlags & 2) != 2) {
                    try {
                        Thread.sleep(1L);
                    } catch (Exception ex) {
                    }
                }
            }
            openPlatformUrl();
            // shutdown may have cleared the flags during this pass, so painting is skipped then.
            if ((canvasFlags & 1) == 1) {
                paintScreen(screenGraphics);
                ((GameCanvas) instance).flushGraphics();
            }
        }
    }

    public final void hideNotify() {
        // With a positive configShort, run's stall check pauses instead, so hiding the canvas
        // pauses only when configShort is zero or negative.
        if (configShort <= 0) {
            pauseGame();
        }
    }

    public static void pauseGame() {
        // Pausing needs bit 4 (loading finished) and hasPacks, the loop must be running and not
        // already paused, and bit 8 must be clear; otherwise the call does nothing.
        if ((canvasFlags & 4) == 4 && hasPacks) {
            if ((canvasFlags & 1) == 1 && (canvasFlags & 2) != 2
                && (canvasFlags & 8) != 8) {
                canvasFlags |= 2;
                suspend();
            }
        }
    }

    private static void restartGame() {
        // Does nothing unless paused; it then rebuilds input and resources and sets the flags to 5
        // (running plus pause allowed), which also clears the pause and wait bits.
        if ((canvasFlags & 2) == 2) {
            resetInput2();
            System.gc();
            processPending();
            System.gc();
            initResources();
            canvasFlags = 1;
            canvasFlags = (canvasFlags | 4);
            tickElapsed();
        }
    }
    public static void shutdown() {
        // Clearing every flag makes run leave its loop at the next check; stopAndReset is called
        // first only when soundThreadStarted is set.
        if ((canvasFlags & 1) == 1) {
            if (soundThreadStarted) {
                stopAndReset();
            }
            canvasFlags = 0;
        }
    }

    private static void openMenuScreen() {
        new MenuScreen(instance);
        createDialog();
    }

    public static void repaintScreen() {
        paintScreen(screenGraphics);
        ((GameCanvas) instance).flushGraphics();
    }

    private static void drawMessage(Graphics g) {
        // Each call advances splashTicks, which drawStatusPanel uses for its delay and blinking, then
        // draws the panel centered.
        splashTicks++;
        drawStatusPanel(g, true);
    }

    private static void initResources() {
        resetInputState();
    }

    private static byte[] loadTextBlock(int id) {
        Object raw = null;
        String text = "";
        switch (id) {
            // Id 1 returns a frame's bytes as they are; every other id builds a label string and
            // encodes it. Ids with no case, such as 9 to 12 or 16, encode an empty string.
            case 1:  return getFrame(243);
            case 2:  text = "[2" + getText(252) + getText(247) + "]"; break;
            case 3:  text = "[8" + getText(252) + getText(248) + "]"; break;
            case 4:  text = "[4" + getText(252) + getText(249) + "]"; break;
            case 5:  text = "[6" + getText(252) + getText(250) + "]"; break;
            case 6:  text = "[5" + getText(252) + getText(251) + "]"; break;
            case 7:  text = "[*]"; break;
            case 8:  text = "[#]"; break;
            case 13: text = "[0]"; break;
            case 14: text = "[7]"; break;
            case 15: text = "[9]"; break;
            case 17: text = "[1]"; break;
            case 18: text = "[3]"; break;
            case 19: text = "22"; break;
            case 20: text = "88"; break;
            case 21: text = "44"; break;
            case 22: text = "66"; break;
            case 23: text = "55"; break;
            case 24: text = "00"; break;
            case 25: text = getText(145); break;
            case 26: text = getText(145); break;
            default: break;
        }
        String sdk = text;
        return encodeText(sdk);
    }

    private static void createDialog() {
        new Unit();
    }

    private static void drawTitle(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        drawBackground(g);
        g.setColor(0xFFFFFF);
        drawFrames(g, 246, 0, 0, screenWidth, screenHeight, 0, 3);
        drawPageLine(g, 233, screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
        drawPageLine(g, 232, 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
    }

    /**
     * Phase 0 reads the shared header and trailer of the image pack;
     * phases 1 to 9 each build one slice of the images.
     */
    private static void loadImageSet(int file, int frame, int phase) {
        // For phases 1 to 9, start and end both begin as frameCount and are then scaled to a slice: 1
        // covers [0, M/16), 4 covers [M/4, 3M/8) and 9 covers [7M/8, M). With frameCount 64, phase 4
        // builds images 16 to 23.
        int start = 0;
        int end = 0;
        if (phase > 0) {
            start = frameCount;
            end = frameCount;
        }
        switch (phase) {
            case 0: {
                openResourceSet("t", 4, TILE_BOUNDS);
                imageData = readResource(file);
                readOffset += 4;
                initLevelState();
                readOffset = 0;

                // The low seven bits of the first byte give how many alternative tiles follow, and
                // frame is clamped to the last one, e.g. frame 5 with 3 tiles becomes 2.
                int count = imageData[readOffset++] & 0x7F;
                if (frame >= count) {
                    frame = count - 1;
                }

                // Tile length is a 16-bit little-endian value; every alternative tile has this
                // same length.
                int imgLen = (short) ((imageData[readOffset++] & 0xFF) + ((imageData[readOffset++] & 0xFF) << 8));
                byte[] tile = new byte[imgLen];
                headerData = new byte[tile.length + 33];
                footerData = new byte[12];
                // Every tile is copied so readOffset moves past all of them, but only the chosen one
                // is kept, placed after the 33-byte header slot in headerData.
                for (int i = 0; i < count; i++) {
                    readOffset = copyBytes(imageData, tile, readOffset);
                    if (i == frame) {
                        System.arraycopy(tile, 0, headerData, 33, tile.length);
                    }
                }
                byte[] header = new byte[33];
                readOffset = copyBytes(imageData, header, readOffset);
                readOffset = copyBytes(imageData, footerData, readOffset);
                System.arraycopy(header, 0, headerData, 0, header.length);

                // One byte gives the image count; each index listed in neededFrames is marked in
                // keyFlags, and only those images are created in later phases.
                frameCount = imageData[readOffset++] & 0xFF;
                keyFlags = new boolean[frameCount];
                frameImages = new Image[frameCount];
                for (int i = 0; i < neededFrames.length; i++) {
                    keyFlags[neededFrames[i] & 0xFF] = true;
                }
                return;
            }
            case 1: start = 0; end >>= 4; break;
            case 2: start >>= 4; end >>= 3; break;
            case 3: start >>= 3; end >>= 2; break;
            case 4: start >>= 2; end = (end * 3) >> 3; break;
            case 5: start = (start * 3) >> 3; end >>= 1; break;
            case 6: start >>= 1; end = (end * 5) >> 3; break;
            case 7: start = (start * 5) >> 3; end = (end * 3) >> 2; break;
            case 8: start = (start * 3) >> 2; end = (end * 7) >> 3; break;
            case 9: start = (start * 7) >> 3; break;
            default: break;
        }
        // Each entry is read even when its flag is false, because readOffset must move past it; the
        // phases therefore have to run in order 1 to 9 after phase 0.
        for (int i = start; i < end; i++) {
            int len = (short) ((imageData[readOffset++] & 0xFF) + ((imageData[readOffset++] & 0xFF) << 8));
            byte[] tile = new byte[len];
            readOffset = copyBytes(imageData, tile, readOffset);
            if (keyFlags[i]) {
                // Each image is built as headerData (header plus chosen tile), then this entry's
                // bytes, then the 12-byte footerData trailer.
                byte[] joined = new byte[headerData.length + tile.length + footerData.length];
                System.arraycopy(headerData, 0, joined, 0, headerData.length);
                System.arraycopy(tile, 0, joined, headerData.length, tile.length);
                System.arraycopy(footerData, 0, joined, headerData.length + tile.length, footerData.length);
                frameImages[i] = Image.createImage(joined, 0, joined.length);
            }
        }
        // The last phase drops the pack data and helper buffers; calling a later phase after this
        // would fail on the null arrays.
        if (phase == 9) {
            imageData = null;
            keyFlags = null;
            headerData = null;
            footerData = null;
        }
        System.gc();
    }

    private static int copyBytes(byte[] src, byte[] dst, int offset) {
        // Copies exactly dst.length bytes from offset and returns the position just after them, so
        // callers can chain reads; a short source makes arraycopy throw.
        System.arraycopy(src, offset, dst, 0, dst.length);
        return offset + dst.length;
    }

    /** Runs one loading step per call; returns true once loading is finished. */
    private static boolean updateState() {
        switch (cursorY) {
            case 0:
                // Clearing bit 4 blocks pausing until step 26 sets it again.
                canvasFlags &= -5;
                flagS = true;
                bonusAwarded = true;
                initialized = true;
                loadGame();
                preloadChars();
                loadFont(0);
                setSpacing(-1);
                setFrame(2);
                setSpacing(-1);
                setFrame(1);
                setSpacing(-1);
                setFrame(0);
                break;
            case 1:
                initTables();
                loadIndex();
                buildMenu(false);
                buildTrackData();
                selectTrack(selectedTrack);
                // offerPackList is cleared only when availableEntries holds at most one entry; screen 5 later uses
                // it to choose between switchModeRecorded and resetSession.
                if (availableEntries.length > 1) {
                    break;
                }
                offerPackList = false;
                break;
            case 2:
                loadPack(12);
                break;
            case 3:
                loadPack(11);
                break;
            case 4:
                loadPack(0);
                break;
            case 5:
                // Slots 1 and 3 of Unit.tileData are left null, while the others get encoded label
                // blocks from loadTextBlock.
                Unit.tileData[0] = loadTextBlock(24);
                Unit.tileData[1] = null;
                Unit.tileData[2] = loadTextBlock(19);
                Unit.tileData[3] = null;
                break;
            case 6:
                Unit.tileData[4] = loadTextBlock(21);
                Unit.tileData[5] = loadTextBlock(23);
                break;
            case 7:
                Unit.tileData[6] = loadTextBlock(22);
                Unit.tileData[7] = loadTextBlock(14);
                break;
            case 8:
                Unit.tileData[8] = loadTextBlock(20);
                Unit.tileData[9] = loadTextBlock(15);
                break;
            case 9:
                createBuffer(false);
                break;
            case 10:
                loadLevelData();
                break;
            case 11:
                bufferGraphics.setColor(0);
                bufferGraphics.fillRect(0, 0, backgroundImage.getWidth(), backgroundImage.getHeight());
                // Draws dataLoaderB centered on the background image and then drops it; drawSplash
                // does the same if it is still set when painted.
                dataLoaderB.drawAt(bufferGraphics, (backgroundImage.getWidth() - dataLoaderB.width) / 2,
                    (backgroundImage.getHeight() - dataLoaderB.height) / 2, 20);
                dataLoaderB = null;
                break;
            case 12:
                loadMenuData();
                System.gc();
                break;
            case 13:
                openResourceSet("s", 50, SPRITE_BOUNDS);
                break;
            case 14:
                loadSpriteSet(8, 0);
                break;
            case 15:
                loadSpriteSet(20, 17);
                break;
            case 16:
                loadSpriteSet(0, 2);
                break;
            case 17:
                loadSpriteSet(36, 5);
                break;
            case 18:
                loadSpriteSet(6, 37);
                break;
            case 19:
                loadSpriteSet(46, 36);
                break;
            // Steps 20 and 24 have no case; they fall to default and only advance cursorY.
            case 21:
                loadSpriteSet(2, 8);
                initLevelState();
                break;
            case 22:
                createPlayer2();
                break;
            case 23:
                scrollbarWidth = sprites2[36].getValue(34, 0);
                setSpacing(-1);
                setFrame(0);
                barX = screenWidth - 8;
                barY = screenWidth - 8;
                break;
            case 25: {
                // canRestart becomes true whenever the application property "Ingame-Cheats" is
                // present, whatever its value.
                canRestart = ((MIDlet) midlet).getAppProperty("Ingame-Cheats") != null;
                readAppProperties();
                readAppProperties2();
                String appProperty = new String(charsC);
                setStringSlot(9, appProperty);
                break;
            }
            case 26:
                // The last step does not advance cursorY, so every later call lands here again and
                // keeps returning true.
                canvasFlags |= 4;
                tickElapsed();
                return true;
            default:
                break;
        }
        // Every step except 26 advances to the next index and calls tickElapsed before reporting
        // that loading is not finished.
        cursorY++;
        tickElapsed();
        return false;
    }

    private static void readAppProperties() {
        String version = null;
        // Only the MIDlet-Version lookup is guarded; if it fails or is missing, slot 0 is left as
        // it was.
        try {
            version = ((MIDlet) midlet).getAppProperty("MIDlet-Version");
        } catch (Exception ex) {
        }
        if (version != null) {
            setStringSlot(0, version.trim());
        }
        String internal = ((MIDlet) midlet).getAppProperty("Internal-Version");
        if (internal != null) {
            // Stored with a leading ", " so it can follow the version text directly.
            setStringSlot(10, ", " + internal.trim());
        }
    }

    private static void updateScreen(long delta) {
        // A pending unload runs before anything else in the frame; the two commands are sent
        // afterwards unless mode is 14.
        if (unloadPending) {
            unloadLevel();
            unloadPending = false;
            if (mode != 14) {
                sendInitCommands();
                sendBackCommand();
            }
        }

        // countJ and countK survive only on screens 101, 10 and 20; any other screen resets them
        // each frame.
        if (keyCode != 101 && keyCode != 10 && keyCode != 20) {
            countK = 0;
            countJ = 0;
        }

        if (flagJ4) {
            flagJ4 = false;
        }

        switch (keyCode) {
            // Screen 0 does one-time setup (info URL, helper thread, 48 entity slots) and moves on
            // to screen 1 the next frame.
            case 0:
                readInfoUrl();
                startThread();
                sprites2 = new Entity[48];
                setScreenId(1);
                break;
            case 1:
                setScreenId(2);
                animationTick = 0;
                delayCounter = 20;
                break;
            // Runs loading steps until 100 ms of this frame are used; if each step takes about 30
            // ms, roughly four run per frame. When loading ends and the screen is still 2, it
            // moves to screen 5.
            case 2: {
                long start = System.currentTimeMillis();
                while (true) {
                    if (System.currentTimeMillis() - start >= 100L) {
                        return;
                    }
                    if (updateState() && keyCode == 2) {
                        setScreenId(5);
                        return;
                    }
                }
            }
            case 5:
                if (offerPackList) {
                    switchModeRecorded(2, selectedTrack + 1);
                    break;
                }
                resetSession();
                break;
            case 10:
                updateGame();
                break;
            case 20:
                updateAnimation();
                updateTimers(delta);
                break;
            case 40:
                updateFade();
                break;
            case 41:
                updateIntro();
                break;
            case 50:
                updateSplash();
                break;
            // Repeats advanceStep within a 100 ms budget, stopping early as soon as something
            // changes the screen away from 100.
            case 100: {
                long start = System.currentTimeMillis();
                while (true) {
                    if (System.currentTimeMillis() - start >= 100L) {
                        return;
                    }
                    if (keyCode != 100) {
                        return;
                    }
                    advanceStep();
                }
            }
            case 101:
                updateAnimation();
                updateTimers(delta);
                break;
            case 102:
                exitGame();
                break;
            default:
                break;
        }
    }

    private static void updateFade() {
        currentDialog.update();
        // When fadeCounter drops below zero, the dialog and sprite 8 are released and the intro
        // screen 41 starts with splashTicks reset.
        fadeCounter--;
        if (fadeCounter < 0) {
            currentDialog = null;
            freeSprite(8);
            System.gc();
            switchModeRecorded(3, 2);
            splashTicks = 0;
            setScreenId(41);
            resetCommandState();
        }
    }

    private static void updateIntro() {
        // After more than 30 frames the intro moves to the splash screen; introTicks is not reset
        // here.
        introTicks++;
        if (introTicks > 30) {
            setScreenId(50);
            sendInitCommands();
            sendBackCommand();
        }
    }

    private static void updateSplash() {
        splashTicks++;
        // Needs more than 30 frames on the splash and a bit from pickKeyMask(32, 32) in this
        // frame's elapsedMillis before leaving.
        if (splashTicks > 30 && (elapsedMillis & pickKeyMask(32L, 32L)) != 0L) {
            dataLoaderA = null;
            System.gc();
            setScreenId(10);
            // flagS is set during loading step 0, so mode 29 can be entered at most once after it,
            // and only if isTrialValid agrees; otherwise mode 3 is used.
            if (flagS && isTrialValid()) {
                switchModeRecorded(29, 0);
                flagS = false;
            } else {
                switchModeRecorded(3, 2);
            }
        }
    }

    private static void updateAnimation() {
        // Counts every call, whatever the screen; only screens 101 and 20 do further work.
        frameCounter2++;
        switch (keyCode) {
            case 101:
                currentTime++;
                updateGame2();
                updateActors();
                updateHud();
                break;
            case 20:
                updateMenuAnim();
                break;
            default:
                break;
        }
    }

    private static void enterRunningState() {
        setScreenId(101);
        // Running one step right away also works under the fastForward setting that setScreenId
        // just turned on.
        updateAnimation();
    }

    private static void setScreenId(int id) {
        keyCode = id;
        // Only ids 100 and 101 change fastForward; every other id leaves it as it was.
        if (id == 100) {
            fastForward = false;
        }
        if (id == 101) {
            fastForward = true;
        }
    }

    private static void updateTimers(long delta) {
        // countJ counts down in milliseconds and can end below zero, e.g. 50 minus a delta of 80
        // gives -30.
        if (countJ > 0) {
            countJ -= delta;
        }
        // The action is handled on every screen that calls this, but the follow-up command is sent
        // only on screens 10 and 20.
        if (isTapped(2048L, 2048L)) {
            handleAction(28);
            countK = 1;
            if (keyCode == 10) {
                sendBackCommand();
            } else if (keyCode == 20) {
                repeatCommand();
            }
        }
    }

    private static void renderScreen(Graphics g) {
        switch (keyCode) {
            case 0:
                fillScreen(g, 0xFFFFFF);
                break;
            case 1:
                break;
            case 2:
                drawLoading(g);
                // The loading screen clears these counters on every paint as well as in
                // updateScreen.
                countK = 0;
                countJ = 0;
                break;
            case 10:
                drawMenuItems(g);
                break;
            case 20:
                drawMenuTransition(g);
                drawTransition(g);
                break;
            case 40:
                drawGameView(g);
                break;
            case 41:
                drawSplash(g);
                break;
            case 50:
                drawStatusPanel(g, false);
                break;
            case 100:
                drawLoading(g);
                break;
            case 101:
                drawOverlay(g);
                drawScene(camera);
                // The HUD is drawn only when an active sprite index is set and that sprite's
                // checked flag is true.
                if (Unit.activeSprite >= 0 && Unit.checkedFlags[Unit.activeSprite]) {
                    Unit.drawHud(camera);
                }
                if (Unit.bossSpawned) {
                    // Border width grows by 8 pixels per phase tick while the boss is spawned.
                    drawBorders(g, 8 * Unit.phaseTicks);
                }
                drawTransition(g);
                break;
            default:
                break;
        }
    }

    private static void drawGameView(Graphics g) {
        // The black fill and first render are painted over when a dialog exists, which redraws on
        // white and adds the dialog without scrolling.
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        camera.render(g);
        camera.setClip(0, 0, screenWidth, screenHeight);
        if (currentDialog != null) {
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, screenWidth, screenHeight);
            camera.render(g);
            camera.setClip(0, 0, screenWidth, screenHeight);
            currentDialog.drawUnscrolled(camera);
        }
    }

    private static void drawSplash(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (dataLoaderB != null) {
            bufferGraphics.setColor(0);
            bufferGraphics.fillRect(0, 0, backgroundImage.getWidth(), backgroundImage.getHeight());
            dataLoaderB.drawAt(bufferGraphics, (backgroundImage.getWidth() - dataLoaderB.width) / 2,
                (backgroundImage.getHeight() - dataLoaderB.height) / 2, 20);
            dataLoaderB = null;
        }
        // Anchor 20 is TOP | LEFT, so the computed corner centers the background image on the
        // screen.
        g.drawImage(backgroundImage, (screenWidth - backgroundImage.getWidth()) / 2,
            (screenHeight - backgroundImage.getHeight()) / 2, 20);
    }

    private static void drawStatusPanel(Graphics g, boolean centered) {
        g.setClip(0, 0, screenWidth, screenHeight);
        drawBackground(g);
        // A centered call always draws and uses text 242; otherwise the panel waits until splashTicks
        // reaches 30 and uses text 236.
        if (centered || splashTicks >= 30) {
            int text = 236;
            if (centered) {
                text = 242;
            }
            setSpacing(-1);
            setFrame(0);
            int lines = countFrames(text, barY);
            // Example: lineHeight 12, 3 lines and screenHeight 320 give top (320 - 36) >> 1 = 142;
            // off-center with a loader image 40 high, y = 320 - (36 + 5 + 40) - 15 = 224.
            int top = (screenHeight - lineHeight * lines) >> 1;
            int y = centered
                ? top
                : screenHeight - (lineHeight * lines + 5 + dataLoaderA.height) - 15;
            drawFramedRect(g, 4, y, barY, lineHeight * lines + 5);
            // Off-center text blinks, shown for 5 frames and hidden for 5 by splashTicks % 10; centered
            // text stays visible.
            if (splashTicks % 10 < 5 || centered) {
                if (mode == 2) {
                    int yy = centered
                        ? top
                        : screenHeight - (lineHeight * lines + 5 + dataLoaderA.height) - 15;
                    // In mode 2 the text comes from trackPanelTexts at index selectedItem - 1, so selectedItem must be
                    // at least 1 here.
                    drawPageBytes(g, trackPanelTexts[selectedItem - 1], 4, yy, barY, lineHeight * lines + 5, 0, Graphics.HCENTER | Graphics.VCENTER);
                } else {
                    int yy = centered
                        ? top
                        : screenHeight - (lineHeight * lines + 5 + dataLoaderA.height) - 15;
                    drawFrames(g, text, 4, yy, barY, lineHeight * lines + 5, 0, 3);
                }
            }
        }
        if (!centered && dataLoaderA != null) {
            // The shift binds more loosely than the subtraction, so this is (screenWidth - width)
            // / 2 and the image sits centered on the bottom edge.
            dataLoaderA.drawAt(g, screenWidth - dataLoaderA.width >> 1,
                screenHeight - dataLoaderA.height, 20);
        }
    }
}
