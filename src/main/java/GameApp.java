import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import java.util.Calendar;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Display;
/*
 * Runs the game's top-level state machine on a canvas. setState stores a state code in `currentState`,
 * and that code picks both the per-frame work in updateScene and the drawing in paintState.
 * Startup is spread over many frames: runStartupStep does one step per call, keyed by
 * loadProgress, and state 2 repeats it within a 100 ms budget per frame until it reports
 * completion. loadChunks builds frame images from one packed resource; bucket 0 must run first,
 * then buckets 1..9 in order, because they share readOffset and the header and footer buffers.
 * Nearly all state is held in static fields shared with the other classes, and menu panels and the
 * save record are also produced here.
 */
/**
 * All the fields below are static, so every method reads and writes the same state no matter which
 * instance triggers it.
 */
public final class GameApp extends Canvas implements Runnable {
   /**
    * Passed to openResourceSet("s", 38, ...) during startup step 13.
    */
   public static final int[] spritePackBounds;
   /**
    * Passed to openResourceSet("t", 3, ...) at the start of loadChunks bucket 0.
    */
   public static final int[] tilePackBounds;
   public static final int[] levelPackBounds;
   /**
    * Compared with 1 to choose the flip arguments when labels are drawn above units in paintGame.
    */
   public static int facing;
   public static long pendingKeys;
    
    /**
     * Cleared together with repeatKeys by clearPressedKeys.
     */
   public static long keyState;
    /**
     * Zeroed together with playTime on every resetWorld.
     */
   public static long repeatKeys;
   private static long savedTime;
   private static boolean cheatEnabled;
   public static GameApp instance;
   public static boolean running;
   public static int flags;
   private static long bonusTimer;
   public static Random random;
   public static int screenWidth;
   public static int screenHeight;
	/**
	 * The MIDlet whose application properties readAppProperties reads.
	 */
   public static Wolfman midlet;
   public static long playTime;
   public static int killCount;
   public static int savedKillCount;
   public static Image splashImage;
   public static int coinCount;
   public static int savedCoinCount;
   public static int remainingItemsTotal;
    /**
     * In mode 6, entries 1 through menuStage are enabled; later entries get sprite frame 19 drawn
     * beside them.
     */
   private static int menuStage;
   public static int maxScore;
   public static int bestScore;
   private static int menuSubstate;
   public static int currentState;
   public static int resumeState;
   public static int loadProgress;
   public static int delay;
   public static boolean bonusVisible;
   public static int bonusX;
   public static int bonusY;
   public static int bonusValue;
   public static int bonusTicks;
   public static int messageTicks;
   public static int coinIconFrame;
   public static boolean showHints;
   public static int scrollOffset;
   public static long frameTick;
   public static long playTicks;
   private static Unit focusItem;
   /**
    * Drawn at the bottom of the menu screens; dropped in updateIntroWait once the player confirms.
    */
   private static FrameDecoder footerImage;
   public static int introTicks;
   /**
    * Drawn once into the off-screen buffer (startup step 11 or paintStartupImage) and then set to null,
    * so it is never painted twice.
    */
   private static FrameDecoder startupImage;
   private static int menuTicks;
   public static int introCountdown;
   private static boolean needsCheck;
   private static boolean alternateFlag;
   private static boolean canRetreat;
   public static int animFrame;
   public static boolean dirty;
   /**
    * Packed image resource that loadChunks walks through across several calls; released after
    * bucket 9.
    */
   public static byte[] rawData;
   /**
    * One entry per frame index; only frames listed in levelIndexData are true, and only those are
    * turned into images.
    */
   public static boolean[] tileFlags;
   /**
    * Frame total read by bucket 0; buckets 1..9 scale it to pick their slice.
    */
   public static int frameCount;
   /**
    * The first 33 bytes are the shared header, followed by the selected body chunk; this is
    * prepended to every frame body.
    */
   public static byte[] headerData;
   /**
    * Fixed 12-byte trailer appended to every frame body.
    */
   public static byte[] footerData;
   /**
    * Read cursor into rawData shared by all loadChunks calls, so buckets must run in order for
    * each one to continue where the previous stopped.
    */
   public static int readOffset;
   /**
    * Off-screen view that the HUD and scene drawing render into; its setClip calls bound each HUD
    * redraw region.
    */
   public static Screen camera;
    /**
     * Count of filled slots in entities (capacity 400). Entries are kept in ascending drawLayer
     * order, and removals null the freed tail slot.
     */
        // Sprite sets needed by the current level

    /* ─────────────────────── Entity system ─────────────────────── */
   public static int entityCount;
   public static int alertLevel;
   public static int followerSpriteCount;
   public static int hazardSpriteCount;
    /**
     * Raised by type-99 records to the largest bottom edge (y plus zoneHeight) seen, shifted left by
     * 10, in the same way zoneRight tracks the right edge.
     */
   public static int zoneBottom;
   public static short[] tileXs;
   public static byte[] depthKeys;
    /* ─────────────────────── Player ─────────────────────── */
   public static Unit player;
    /* ─────────────────────── Camera ─────────────────────── */
    /**
     * Camera position in 1/1024-pixel units, so cameraX >> 10 is the left edge of the view in
     * pixels.
     */
   /**
    * Camera origin in the same fixed-point units as unit positions, so a shift right by 10 turns a
    * camera-relative world position into a screen pixel.
    */
   public static int cameraX;
    /**
     * Like cameraX, this is a position shifted left by 10; loadObjects clamps both into
     * 0..maxCameraX and 0..maxCameraY when the player spawns.
     */
   public static int cameraY;
    /**
     * Fixed-point camera limits set by expandMap, for example (60 * 8 - 176) << 10 = 311296 for a
     * 60-column map on a 176-pixel screen.
     */
   public static int maxCameraX;
    /**
     * Added to the camera on every updateCamera call, then multiplied by -3/4, so it produces a
     * decaying back-and-forth shake.
     */
   public static int cameraVelX;
    /**
     * Loaded sheets by slot. Slot 2 supplies the soft-key button caps and tiles, and slot 36 the
     * scroll bar pieces.
     */
   public static Entity[] spriteSheets;
 // Sprite data (null if not loaded)

    /* ─────────────────────── Level loading ─────────────────────── */
   public static byte[] levelBytes;
   public static byte[] mapBuffer;
   public static int clampMinX;
   public static int clampMaxX;
    /**
     * When this is 2, the player is not moved onto the ground at spawn; a type-203 record sets it
     * to 1 during the instantiating pass.
     */
   public static int gameState;
    /**
     * Countdown in camera updates. While it is above zero, updateCamera aims at Unit.cutsceneFocusX
     * and Unit.cutsceneFocusY instead of the player.
     */
   public static int focusTicks;
    /**
     * False only before the first resetWorld, so the first reset keeps Unit.lastCollectedCount and later
     * resets zero it.
     */
   public static boolean initialized;
   public static boolean attrs;
   public static int bufferOriginY;
    /**
     * One tile value per map cell, stored row-major with tileMapWidth cells per row.
     */
   public static byte[] levelIndexData;
   public static Image bufferImage;
   public static Graphics bufferGraphics;
   public static Image[] images;
   public static int gridWidth;
   public static int viewX;
   public static int viewY;
   public static int frame;
   public static int lastDrawnCollected;
    /**
     * Highlighted row. Cursor movement never leaves it at 0, so list rows start at 1 and callers
     * subtract 1 to get a slot.
     */
   public static int cursorIndex;
   public static int currentMode;
   public static byte[][] languageTexts;
    /**
     * Allocated on first entry to mode 6; drawMenu reads it at cursorIndex to decide whether the
     * left footer label shows.
     */
   public static byte[] enabledFlags;
   public static int wrapWidth;
   public static int panelWidth;
   public static int currentLevel;
   public static boolean levelReady;
   /**
    * Saved one byte per character and also shown through page text 9.
    */
    /**
     * Filled from the saved record as one digit character per byte read.
     */
   public static char[] cheatCode2;

   /**
    * Maps a label id to encoded text bytes. Id 1 returns page 162 directly. Ids 2–6 wrap a key
    * character and two page texts in brackets; for example, id 2 builds "[2" + page 171 + page 166
    * + "]". Other listed ids give fixed strings, and unlisted ids fall to the default branch.
    */
   private static byte[] loadLabelBytes(int id) {
      String s = null;
      switch (id) {
         case 1:
            return TextAudio.getPage(162);
         case 2:
            s = "[2" + TextAudio.getPageText(171) + TextAudio.getPageText(166) + "]";
            break;
         case 3:
            s = "[8" + TextAudio.getPageText(171) + TextAudio.getPageText(167) + "]";
            break;
         case 4:
            s = "[4" + TextAudio.getPageText(171) + TextAudio.getPageText(168) + "]";
            break;
         case 5:
            s = "[6" + TextAudio.getPageText(171) + TextAudio.getPageText(169) + "]";
            break;
         case 6:
            s = "[5" + TextAudio.getPageText(171) + TextAudio.getPageText(170) + "]";
            break;
         case 7:
            s = "[*]";
            break;
         case 8:
            s = "[#]";
            break;
         case 13:
            s = "[0]";
            break;
         case 14:
            s = "[7]";
            break;
         case 15:
            s = "[9]";
            break;
         case 17:
            s = "[1]";
            break;
         case 18:
            s = "[3]";
            break;
         case 19:
            // Ids 19–24 give doubled digits without brackets; startup steps 5–8 store these in
            // Unit.hintLabels.
            s = "22";
            break;
         case 20:
            s = "88";
            break;
         case 21:
            s = "44";
            break;
         case 22:
            s = "66";
            break;
         case 23:
            s = "55";
            break;
         case 24:
            s = "00";
            break;
         case 25:
            // Ids 25 and 26 both encode page 141.
            s = TextAudio.getPageText(141);
            break;
         case 26:
            s = TextAudio.getPageText(141);
            break;
         default:
            s = "";
      }

      String copy = s;
      return TextAudio.encodeText(s);
   }

   private static void createHandler() {
      Unit h = new Unit();
   }

   // Bucket 0 reads the shared PNG header/footer; buckets 1..9 each build one slice of the images
   // by joining header, per-image body and footer.
   private static void loadChunks(int resourceId, int chunkCount, int loadBucket) {
      // Buckets 1..9 start both bounds at frameCount and scale them to contiguous eighths and
      // sixteenths, so every frame index is read exactly once. With 40 frames: bucket 1 covers
      // 0..2, bucket 2 covers 2..5, bucket 3 covers 5..10, bucket 4 covers 10..15, and so on up to
      // bucket 9, which covers 35..40.
      int loadFrom = 0;
      int loadTo = 0;
      if (loadBucket > 0) {
         loadFrom = frameCount;
         loadTo = frameCount;
      }

      switch (loadBucket) {
         case 0:
            openResourceSet("t", 3, tilePackBounds);
            rawData = ResourceArchive.read(resourceId);
            readOffset += 4;
            closeResourceSet();
            readOffset = 0;
            // The low 7 bits of the first byte give the number of candidate body chunks. A
            // chunkCount past the end is clamped to the last one; for example, with 4 chunks a
            // request for 7 selects 3.
            int chunks = rawData[readOffset++] & 0x7f;
            if (chunkCount >= chunks) {
               chunkCount = chunks - 1;
            }

            // One little-endian 16-bit size is shared by all candidates. Each candidate is read so
            // that readOffset advances, but only the selected one is copied in after the 33-byte
            // prefix.
            short size = (short)((rawData[readOffset++] & 255) + ((rawData[readOffset++] & 255) << 8));
            byte[] chunk = new byte[size];
            headerData = new byte[33 + size];
            footerData = new byte[12];

            int copy;
            for (copy = 0; copy < chunks; copy++) {
               readOffset = copyChunk(rawData, chunk, readOffset);
               if (copy == chunkCount) {
                  System.arraycopy(chunk, 0, headerData, 33, size);
               }
            }

            byte[] header = new byte[33];
            // After the candidates come the 33-byte header, the 12-byte footer and then one byte
            // holding the frame count.
            readOffset = copyChunk(rawData, header, readOffset);
            readOffset = copyChunk(rawData, footerData, readOffset);
            System.arraycopy(header, 0, headerData, 0, 33);
            frameCount = rawData[readOffset++] & 255;
            tileFlags = new boolean[frameCount];
            images = new Image[frameCount];

            // levelIndexData must already be set, and each entry must be below frameCount;
            // otherwise the array store throws.
            for (copy = 0; copy < levelIndexData.length; copy++) {
               tileFlags[levelIndexData[copy] & 255] = true;
            }
            return;
         case 1:
            loadFrom = 0;
            loadTo >>= 4;
            break;
         case 2:
            loadFrom >>= 4;
            loadTo >>= 3;
            break;
         case 3:
            loadFrom >>= 3;
            loadTo >>= 2;
            break;
         case 4:
            loadFrom >>= 2;
            loadTo = loadTo * 3 >> 3;
            break;
         case 5:
            loadFrom = loadFrom * 3 >> 3;
            loadTo >>= 1;
            break;
         case 6:
            loadFrom >>= 1;
            loadTo = loadTo * 5 >> 3;
            break;
         case 7:
            loadFrom = loadFrom * 5 >> 3;
            loadTo = loadTo * 3 >> 2;
            break;
         case 8:
            loadFrom = loadFrom * 3 >> 2;
            loadTo = loadTo * 7 >> 3;
            break;
         case 9:
            loadFrom = loadFrom * 7 >> 3;
      }

      int i = loadFrom;

      while (true) {
         byte[] data;
         if (i < loadTo) {
            // Each frame record is a little-endian 16-bit length followed by its body. The body is
            // consumed even when the frame is not flagged, which keeps readOffset aligned for the
            // next record.
            short len = (short)((rawData[readOffset++] & 255) + ((rawData[readOffset++] & 255) << 8));
            data = new byte[len];
            readOffset = copyChunk(rawData, data, readOffset);
            if (tileFlags[i]) {
               // The image bytes are header + body + footer, decoded by Image.createImage; frames
               // that are not flagged keep a null slot in images.
               byte[] png = new byte[headerData.length + data.length + footerData.length];
               System.arraycopy(headerData, 0, png, 0, headerData.length);
               System.arraycopy(data, 0, png, headerData.length, len);
               System.arraycopy(footerData, 0, png, headerData.length + len, footerData.length);
               images[i] = Image.createImage(png, 0, png.length);
            }

            i++;
            continue;
         }

         // Bucket 9 reads the last slice, so the shared buffers are dropped; loading again needs
         // bucket 0 first.
         if (loadBucket == 9) {
            rawData = null;
            tileFlags = null;
            headerData = null;
            footerData = null;
         }

         System.gc();
         return;
      }
   }

   /**
    * Copies exactly dst.length bytes starting at start and returns the next offset, so callers
    * chain reads by storing the result in readOffset.
    */
   private static int copyChunk(byte[] src, byte[] dst, int start) {
      System.arraycopy(src, start, dst, 0, dst.length);
      return start + dst.length;
   }

   /**
    * Does one startup step per call. Every step except 26 increments loadProgress, ticks a frame
    * and returns false. Step 26 returns true without advancing, so any further call repeats it.
    * Steps 18, 20, 24 and any unknown value do no work and only advance.
    */
   private static boolean runStartupStep() {
      switch (loadProgress) {
         case 0:
            // -5 clears bit value 4 of flags; step 26 sets it again when loading finishes.
            flags &= -5;
            needsCheck = true;
            alternateFlag = true;
            initialized = true;
            loadSettings();
            TextAudio.initGlyphs();
            TextAudio.loadFont(0);
            TextAudio.setSpacing(-1);
            TextAudio.seekFontFrame(2);
            TextAudio.setSpacing(-1);
            TextAudio.seekFontFrame(1);
            TextAudio.setSpacing(-1);
            TextAudio.seekFontFrame(0);
            break;
         case 1:
            TextAudio.initPacks();
            TextAudio.initChapters();
            buildMenuLayout(false);
            loadLanguageTexts();
            focusSlot(currentLevel);
            // With one or fewer indexed packs, levelReady is cleared, so state 5 later goes to the
            // intro (40) instead of calling setMode.
            if (TextAudio.batchRequests.length <= 1) {
               levelReady = false;
            }
            break;
         case 2:
            TextAudio.loadPack(12);
            break;
         case 3:
            TextAudio.loadPack(11);
            break;
         case 4:
            TextAudio.loadPack(0);
            break;
         case 5:
            // Steps 5–8 fill Unit.hintLabels slots 0..9 with encoded labels, leaving slots 1 and 3
            // null.
            Unit.hintLabels[0] = loadLabelBytes(24);
            Unit.hintLabels[1] = null;
            Unit.hintLabels[2] = loadLabelBytes(19);
            Unit.hintLabels[3] = null;
            break;
         case 6:
            Unit.hintLabels[4] = loadLabelBytes(21);
            Unit.hintLabels[5] = loadLabelBytes(23);
            break;
         case 7:
            Unit.hintLabels[6] = loadLabelBytes(22);
            Unit.hintLabels[7] = loadLabelBytes(14);
            break;
         case 8:
            Unit.hintLabels[8] = loadLabelBytes(20);
            Unit.hintLabels[9] = loadLabelBytes(15);
            break;
         case 9:
            createBuffer(false);
            break;
         case 10:
            loadStartupImage();
            break;
         case 11:
            // Clears the buffer and centres startupImage in it.
            bufferGraphics.setColor(0);
            bufferGraphics.fillRect(0, 0, bufferImage.getWidth(), bufferImage.getHeight());
            startupImage.drawFrame(bufferGraphics, (bufferImage.getWidth() - startupImage.width) / 2, (bufferImage.getHeight() - startupImage.height) / 2, Graphics.TOP | Graphics.LEFT);
            startupImage = null;
            break;
         case 12:
            loadFooterImage();
            System.gc();
            break;
         case 13:
            openResourceSet("s", 38, spritePackBounds);
            break;
         case 14:
            loadSpriteSet(0, 0);
            break;
         case 15:
            loadSpriteSet(6, 17);
            break;
         case 16:
            loadSpriteSet(10, 2);
            break;
         case 17:
            loadSpriteSet(8, 5);
            break;
         case 18:
         default:
            break;
         case 19:
            loadSpriteSet(34, 36);
            break;
         case 20:
            break;
         case 21:
            loadSpriteSet(4, 8);
            closeResourceSet();
            break;
         case 22:
            advanceClock();
            break;
         case 23:
            scrollOffset = spriteSheets[36].getAnchorX(34, 0);
            TextAudio.setSpacing(-1);
            TextAudio.seekFontFrame(0);
            wrapWidth = screenWidth - 8;
            panelWidth = screenWidth - 8;
            break;
         case 24:
            break;
         case 25:
            String appProperty;
            // canRetreat is true whenever the Ingame-Cheats application property exists, whatever
            // its value.
            canRetreat = (appProperty = ((MIDlet)midlet).getAppProperty("Ingame-Cheats")) != null;
            showVersionInfo();
            readAppProperties();
            TextAudio.setSlotText(9, new String(cheatCode2));
            break;
         case 26:
            flags |= 4;
            tickFrame();
            // Positions are fixed point with 10 fractional bits, so the screen centre is shifted
            // left by 10; for example, width 240 gives 120 << 10 = 122880.
            focusItem = new Unit(190, screenWidth >> 1 << 10, screenHeight >> 1 << 10, 8, -1, 3);
            focusItem.setAnimationCode(0);
            focusItem.restartAnimation();
            return true;
      }

      loadProgress++;
      tickFrame();
      return false;
   }

   /**
    * Copies MIDlet-Version, trimmed, into page text 0 when present; an exception on that lookup is
    * swallowed and leaves the page unchanged. Internal-Version is written to page text 10 with ",
    * " in front, and that lookup is not guarded.
    */
   private static void showVersionInfo() {
      String appProperty = null;

      try {
         appProperty = ((MIDlet)midlet).getAppProperty("MIDlet-Version");
      } catch (Exception e) {
      }

      if (appProperty != null) {
         TextAudio.setSlotText(0, appProperty.trim());
      }

      if ((appProperty = ((MIDlet)midlet).getAppProperty("Internal-Version")) != null) {
         TextAudio.setSlotText(10, ", " + appProperty.trim());
      }
   }

   /**
    * Per-frame update. It first runs the transition, then any pending reset requested through
    * attrs, and then the work for the current state code.
    */
   private static void updateScene(long frameTimeMs) {
      updateTransition(frameTimeMs);
      if (attrs) {
         clearState();
         attrs = false;
         // Mode 14 skips initOnce and tickClock after the reset.
         if (currentMode != 14) {
            initOnce();
            tickClock();
         }
      }

      if (dirty) {
         dirty = false;
      }

      switch (currentState) {
         case 0:
            TextAudio.readInfoUrl();
            TextAudio.startAudioThread();
            spriteSheets = new Entity[49];
            setState(1);
            break;
         case 1:
            setState(2);
            animFrame = 0;
            delay = 20;
            break;
         case 2:
            long tick = System.currentTimeMillis();

            // Runs startup steps for at most 100 ms per frame so painting continues between them;
            // the loop stops early once runStartupStep reports completion while still in state 2.
            while (System.currentTimeMillis() - tick < 100L) {
               if (runStartupStep() && currentState == 2) {
                  setState(5);
                  break;
               }
            }
            break;
         case 3:
         case 4:
         default:
            break;
         case 5:
            // Either jumps straight to setMode(2, currentLevel + 1) and returns, or shows the
            // intro in state 40.
            if (levelReady) {
               setMode(2, currentLevel + 1);
               return;
            }

            setState(40);
            break;
         case 10:
            updateGameInput();
            break;
         case 20:
            updateTick();
            break;
         case 40:
            updateIntro();
            break;
         case 41:
            updateFadeIn();
            break;
         case 50:
            updateIntroWait();
            break;
         case 100:
            long stageTick = System.currentTimeMillis();

            // Calls advanceStage repeatedly within a 100 ms budget and returns as soon as the
            // state changes, so the new state is not given further stage steps.
            while (System.currentTimeMillis() - stageTick < 100L) {
               if (currentState != 100) {
                  return;
               }

               advanceStage();
            }
            break;
         case 101:
            updateTick();
            break;
         case 102:
            exitGame();
      }
   }

   /**
    * introCountdown acts as a countdown. Once it goes below zero, focusItem and sprite set 8 are
    * released and the fade-in state 41 begins.
    */
   private static void updateIntro() {
      focusItem.refreshLogic();
      introCountdown--;
      if (introCountdown < 0) {
         focusItem = null;
         unloadSpriteSet(8);
         System.gc();
         setMode(3, 2);
         introTicks = 0;
         setState(41);
         resetCanvasState();
      }
   }

   /**
    * menuTicks is not reset here, so the switch to state 50 happens on the first frame where it
    * exceeds 30. A failed image load is ignored.
    */
   private static void updateFadeIn() {
      menuTicks++;
      if (menuTicks > 30) {
         setState(50);
         initOnce();
         tickClock();

         try {
            splashImage = Image.createImage("/menu_rotate2.png");
         } catch (Exception e) {
         }
      }
   }

   /**
    * Input is accepted only after more than 30 frames, and only when keyState shares a bit with
    * the mask from selectByMode. needsCheck makes the isExpired test run at most once, choosing
    * mode 29 instead of mode 3.
    */
   private static void updateIntroWait() {
      introTicks++;
      if (introTicks > 30
         && (keyState & selectByMode(32L, 32L)) != 0L) {
         splashImage = null;
         footerImage = null;
         System.gc();
         setState(10);
         if (needsCheck && isExpired()) {
            setMode(29, 0);
            needsCheck = false;
         } else {
            setMode(3, 2);
         }
      }
   }

   /**
    * frameTick advances on every call, whatever the state. In state 101 the camera is updated
    * before the entities and the menu positions.
    */
   private static void updateTick() {
      frameTick++;
      switch (currentState) {
         case 20:
            updateBattleState();
            return;
         default:
            return;
         case 101:
            playTicks++;
            updateCamera();
            Unit.inputMask = keysDown;
            Unit.pressedMask = keyState;
            updateEntities();
            updateMenuPositions();
      }
   }

   /**
    * Enters state 101 and runs one tick at once, so the first frame of that state already has
    * updated positions.
    */
   private static void restartScene() {
      setState(101);
      updateTick();
   }

   /**
    * Entering state 100 clears running and entering state 101 sets it; every other state leaves
    * running unchanged.
    */
   private static void setState(int mode) {
      currentState = mode;
      if (mode == 100) {
         running = false;
      }

      if (mode == 101) {
         running = true;
      }
   }

   /**
    * Mirrors the state codes of updateScene; states without a case draw nothing.
    */
   private static void paintState(Graphics g) {
      switch (currentState) {
         case 0:
            fillScreen(g, 16777215);
            return;
         case 1:
         default:
            return;
         case 2:
         case 100:
            paintLoadingScreen(g);
            return;
         case 10:
            drawMenu(g);
            return;
         case 20:
            drawBattleScreen(g);
            return;
         case 40:
            paintIntro(g);
            return;
         case 41:
            paintStartupImage(g);
            return;
         case 50:
            paintMenu(g, false);
            return;
         case 101:
            beginFrame(g);
            paintGame(g);
            drawHud(camera);
            // A negative Unit.activeCutscene skips the Unit.cutsceneFadeIn lookup, which also avoids a
            // negative index.
            if (Unit.activeCutscene >= 0 && Unit.cutsceneFadeIn[Unit.activeCutscene]) {
               Unit.drawCutsceneFade(camera);
            }

            if (Unit.cutsceneFading) {
               // The fade amount grows by 8 for each Unit.fadeCounter step.
               drawFade(g, Unit.fadeCounter << 3);
            }
      }
   }

   /**
    * Clears the screen and draws the camera. When focusItem exists, the screen is filled again and
    * redrawn with focusItem on top, so the first pass is covered.
    */
   private static void paintIntro(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, screenWidth, screenHeight);
      camera.bind(g);
      camera.setClip(0, 0, screenWidth, screenHeight);
      if (focusItem != null) {
         g.setColor(16777215);
         g.fillRect(0, 0, screenWidth, screenHeight);
         camera.bind(g);
         camera.setClip(0, 0, screenWidth, screenHeight);
         focusItem.drawAbsolute(camera);
      }
   }

   /**
    * If startupImage is still present, it is rendered into the buffer once and dropped; the buffer is
    * then centred on the black screen.
    */
   private static void paintStartupImage(Graphics g) {
      g.setClip(0, 0, screenWidth, screenHeight);
      g.setColor(0);
      g.fillRect(0, 0, screenWidth, screenHeight);
      if (startupImage != null) {
         bufferGraphics.setColor(0);
         bufferGraphics.fillRect(0, 0, bufferImage.getWidth(), bufferImage.getHeight());
         startupImage.drawFrame(bufferGraphics, (bufferImage.getWidth() - startupImage.width) / 2, (bufferImage.getHeight() - startupImage.height) / 2, Graphics.TOP | Graphics.LEFT);
         startupImage = null;
      }

      g.drawImage(bufferImage, (screenWidth - bufferImage.getWidth()) / 2, (screenHeight - bufferImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
   }

   /**
    * With menu true, page 161 is centred vertically and always shown. With menu false, the splash
    * image and page 155 are shown after 30 frames, with the panel placed above footerImage at the
    * bottom.
    */
   public static void paintMenu(Graphics g, boolean menu) {
      g.setClip(0, 0, screenWidth, screenHeight);
      drawBackground(g);
      if (!menu) {
         int offsetY = spriteSheets[5].getAnchorY(0);
         g.drawImage(splashImage, 0, offsetY, 0);
      }

      if (menu || introTicks >= 30) {
         int textId = 155;
         if (menu) {
            textId = 161;
         }

         TextAudio.setSpacing(-1);
         TextAudio.seekFontFrame(0);
         int lineCount = TextAudio.countLines(textId, panelWidth);
         // Subtraction binds before >>, so this is (screenHeight - text height) / 2; for example,
         // 320 high with 3 lines of 12 gives (320 - 36) >> 1 = 142.
         int panelY = screenHeight - TextAudio.height * lineCount >> 1;
         // In the non-menu case y = screenHeight - (text height + 5 + footerImage.height) - 15; for
         // example, 320 - (36 + 5 + 40) - 15 = 224.
         drawPanel(g, 4, menu ? panelY : screenHeight - (TextAudio.height * lineCount + 5 + footerImage.height) - 15, panelWidth, TextAudio.height * lineCount + 5);
         // Text blinks, shown on 5 of every 10 values of introTicks, except in menu mode where it
         // stays visible.
         if (introTicks % 10 < 5 || menu) {
            // Mode 2 draws bytes from languageTexts[cursorIndex - 1], so cursorIndex must be at
            // least 1 here.
            if (currentMode == 2) {
               TextAudio.drawTextBox(g, languageTexts[cursorIndex - 1], 4, menu ? panelY : screenHeight - (TextAudio.height * lineCount + 5 + footerImage.height) - 15, panelWidth, TextAudio.height * lineCount + 5, 0, Graphics.HCENTER | Graphics.VCENTER);
            } else {
               TextAudio.drawMessageBox(g, textId, 4, menu ? panelY : screenHeight - (TextAudio.height * lineCount + 5 + footerImage.height) - 15, panelWidth, TextAudio.height * lineCount + 5, 0, Graphics.HCENTER | Graphics.VCENTER);
            }
         }
      }

      if (!menu && footerImage != null) {
         footerImage.drawFrame(g, screenWidth - footerImage.width >> 1, screenHeight - footerImage.height, Graphics.TOP | Graphics.LEFT);
      }
   }

   /**
    * The map is drawn before the clip is set; the clip then keeps the bottom 20 pixels free for
    * the HUD.
    */
   private static void paintGame(Graphics g) {
      paintMap(g);
      camera.setClip(0, 0, screenWidth, screenHeight - 20);
      camera.bind(g);
      drawLayers(camera);
      // Bit value 256 in a unit's flags suppresses drawing, both for the dust effect and for the
      // linked unit below.
      if (player != null && Unit.formSwapPending && Unit.formSwapEffect != null && (Unit.formSwapEffect.flags & 256) == 0) {
         Unit.formSwapEffect.render(camera);
      }

      if (showHints) {
         if (Unit.activeHintZone != null) {
            // Screen position = (world - camera) >> 10; for example, world 204800 with camera
            // 102400 gives pixel 100.
            int drawX = Unit.cursor.posX - cameraX >> 10;
            int drawY = (Unit.cursor.posY - cameraY >> 10) + 4 - 1;
            Unit.cursor.render(camera);
            TextAudio.setSpacing(-1);
            TextAudio.seekFontFrame(2);
            int flip = facing == 1 ? 1 : 0;
            TextAudio.drawChars(camera.graphics, Unit.hintLabels[Unit.activeHintZone.state[3]], drawX, drawY, flip, flip, Graphics.HCENTER | Graphics.VCENTER);
         }

         if ((Unit.hitIndicator.flags & 256) == 0) {
            int linkedX = Unit.hitIndicator.posX - cameraX >> 10;
            int linkedY = (Unit.hitIndicator.posY - cameraY >> 10) + 4 - 1;
            Unit.hitIndicator.render(camera);
            TextAudio.setSpacing(-1);
            TextAudio.seekFontFrame(2);
            int linkedFlip = facing == 1 ? 1 : 0;
            TextAudio.drawChars(camera.graphics, Unit.hintLabels[0], linkedX, linkedY, linkedFlip, linkedFlip, Graphics.HCENTER | Graphics.VCENTER);
         }
      }

      // The bonus text rises 1 pixel per frame (1024 fixed-point units) and disappears once
      // bonusTicks drops below zero.
      if (bonusVisible) {
         TextAudio.setSpacing(-1);
         TextAudio.seekFontFrame(0);
         int textX = bonusX - cameraX >> 10;
         int textY = (bonusY - cameraY >> 10) + 4;
         TextAudio.drawString(g, "+" + bonusValue + "%", textX, textY, Graphics.HCENTER);
         bonusY -= 1024;
         bonusTicks--;
         if (bonusTicks < 0) {
            bonusVisible = false;
         }
      }
   }

   private static void drawPanel(Graphics g, int x, int y, int width, int height) {
      drawBlinkPanel(g, x, y, width, height, false);
   }

   /**
    * When blinking, the fill colour changes every 7 frames: frameTick % 14 from 8 to 13 picks the
    * first colour. Four border rings are drawn outward, and sprite sheet 2, parts 0..5, supplies
    * the corners and edge midpoints, so that sheet must be loaded.
    */
   private static void drawBlinkPanel(Graphics g, int x, int y, int width, int height, boolean blink) {
      if (blink) {
         g.setColor(frameTick % 14L > 7L ? 44996 : 13391);
      } else {
         g.setColor(13391);
      }

      int right = x + width;
      int bottom = y + height;
      g.fillRect(x, y, width, height);
      int[] borderColors = new int[]{5664393, 1646120, 6849187, 1646120};

      for (int ring = 1; ring < borderColors.length + 1; ring++) {
         g.setColor(borderColors[ring - 1]);
         // drawRect covers width + 1 pixels, so ring r spans x - r to x + width + r - 1 and sits
         // just outside ring r - 1.
         g.drawRect(x - ring, y - ring, width + (ring << 1) - 1, height + (ring << 1) - 1);
      }

      g.setColor(11318471);
      // These vertical lines lie on ring 3's left and right sides and redraw them in another
      // colour.
      g.drawLine(x - 3, y - 3, x - 3, bottom + 2);
      g.drawLine(right + 2, y - 3, right + 2, bottom + 2);
      spriteSheets[2].drawFrame(g, 0, 0, x, y, 0);
      spriteSheets[2].drawFrame(g, 2, 0, x, bottom, 0);
      spriteSheets[2].drawFrame(g, 1, 0, right, y, 0);
      spriteSheets[2].drawFrame(g, 3, 0, right, bottom, 0);
      spriteSheets[2].drawFrame(g, 4, 0, x + (width >> 1), y, 0);
      spriteSheets[2].drawFrame(g, 5, 0, x + (width >> 1), bottom, 0);
   }

   /**
    * Record layout: currentLevel, alternateFlag, one byte per cheatCode2 character as its digit
    * value ('7' becomes 7), menuStage, menuSubstate and Unit.savedByte. Then come five
    * little-endian ints (maxScore, coinCount, bestScore, 0, remainingItemsTotal) and a showHints byte.
    * Single-byte writes keep only the low 8 bits, and any reader must follow this exact order.
    */
   private static void saveGame() {
      ByteArrayOutputStream outputStream = new ByteArrayOutputStream(512);
      outputStream.write(currentLevel);
      outputStream.write(alternateFlag ? 1 : 0);

      for (int i = 0; i < cheatCode2.length; i++) {
         outputStream.write((byte)(cheatCode2[i] - 48));
      }

      outputStream.write(menuStage);
      outputStream.write(menuSubstate);
      outputStream.write(Unit.savedByte);
      writeInt(outputStream, maxScore);
      writeInt(outputStream, coinCount);
      writeInt(outputStream, bestScore);
      writeInt(outputStream, 0);
      writeInt(outputStream, remainingItemsTotal);
      outputStream.write(showHints ? 1 : 0);
      TextAudio.writeRecord(0, outputStream);
      tickFrame();
   }

   /**
    * Little-endian; for example, 0x01020304 is written as 04 03 02 01.
    */
   private static void writeInt(ByteArrayOutputStream out, int value) {
      out.write((byte)(value & 0xFF));
      out.write((byte)(value >> 8 & 0xFF));
      out.write((byte)(value >> 16 & 0xFF));
      out.write((byte)(value >> 24 & 0xFF));
   }

   /**
    * Reassembles the low byte first, the inverse of writeInt. At end of stream read() returns -1,
    * which & 255 turns into 255, so a short buffer yields 0xFF bytes rather than an error.
    */
   private static int readInt(ByteArrayInputStream buffer) {
      return buffer.read() & 255
         | (buffer.read() & 255) << 8
         | (buffer.read() & 255) << 16
         | (buffer.read() & 255) << 24;
   }
/*
 * Game state is kept as static fields on a Canvas, with one master entity list plus per-category
 * side lists that addEntity and removeEntity keep in step by checking each unit's kind.
 * loadSettings fills scores, menu position and flags from saved record 0. resetWorld must run
 * before any addEntity call, because it allocates every list, then fills them through loadObjects,
 * refreshItems and loadEntities. It then prunes units marked removed and recomputes round flags.
 * loadLevel picks a resource through indexMap and levelResourceIds, reads frame from it and expands the
 * map.
 */
    private static long lastFrameTime;
    private static long previousTime;
    public static boolean messageActive;
    public static int actionCounter2;
    private static boolean loading;
    /**
     * Every Unit created by loadObjects goes in here through addEntity; drawLayers walks the first
     * entityCount slots and skips null ones.
     */
    public static Unit[] entities;
    public static int itemSpriteCount;
    public static Unit[] itemSprites;
    public static int portalSpriteCount;
    public static Unit[] portalSprites;
    public static int coinSpriteCount;
    public static Unit[] coinSprites;
    public static int specialCount;
    public static Unit[] specials;
    public static int enemyCount;
    public static Unit[] enemies;
    public static int switchSpriteCount;
    public static Unit[] switchSprites;
    public static int blockSpriteCount;
    public static Unit[] blockSprites;
    public static int doorSpriteCount;
    public static Unit[] doorSprites;
    public static Unit[] followerSprites;
    public static Unit[] hazardSprites;
    /**
     * Serves as the fill count for type99RecordIndices: each type-99 record stores its record index at
     * this position and then advances the counter.
     */
    public static int type99Count;
    public static int[] type99RecordIndices;
 /* indices of type-99 map objects */

    /**
     * Raised by type-99 records to the largest right edge (tx plus zoneWidth) seen, shifted left by
     * 10; loadObjects only ever increases it.
     */
    public static int zoneRight;
    public static int mapY;
    /**
     * Per-level layer data, all cleared by unloadLevel; drawLayers compares depthKeys against each
     * entity's drawLayer for the first layerCount pieces.
     */
    public static byte[] mapData;
    public static byte[] tileData;
    public static short[] tileYs;
    /**
     * While true, addEntity puts units straight into queuedUnits, skipping sorting and category
     * lists. resetWorld clears it.
     */
    public static boolean deferAdds;
    public static int queuedCount;
    public static Unit[] queuedUnits;
    public static int mapWidth;
    public static final byte[] levelResourceIds;
    /**
     * Stage index of the current game, advanced by nextMenuStage, which wraps it from 6 back to 0.
     */
    public static int stageIndex;
    public static int[] indexMap;
    /**
     * Map column and row of the buffer's first logical tile. The buffer spans (screenWidth + 7) /
     * 8 + 1 columns and (play height + 7) / 8 + 1 rows.
     */
    public static int bufferOriginX;
    public static boolean battleMode;
    public static boolean inMenu;
    public static boolean battleFlag;
    public static byte[] tileTransforms;

	private static void loadSettings() {
        ByteArrayInputStream stream;
        
        // Fields are read in a fixed order, so the read sequence here defines the record layout. A
        // missing or empty record only sets levelReady and leaves every field as it was.
        if ((stream = TextAudio.openRecord(0)) == null || stream.available() == 0) {
            levelReady = true;
        } else {
            currentLevel = stream.read();
            // True only for a byte equal to 1. Any other value, including -1 from
            // ByteArrayInputStream at end of data, gives false.
            alternateFlag = (stream.read() == 1);
            for (int i = 0; i < cheatCode2.length; ++i) {
                // Each byte is offset from '0', so a stored 3 becomes '3'.
                cheatCode2[i] = (char) ('0' + stream.read());
            }
            menuStage = stream.read();
            menuSubstate = stream.read();
            Unit.savedByte = stream.read();
            maxScore = readInt(stream);
            coinCount = readInt(stream);
            // The running score starts equal to the saved coin count.
            savedCoinCount = coinCount;
            bestScore = readInt(stream);
            // skipped value
            readInt(stream);
            remainingItemsTotal = readInt(stream);
            showHints = (stream.read() == 1);
            // skipped value
            readInt(stream);
        }

        // Runs whether or not a record was found.
        updateHintsRow();
        tickFrame();
    }

 /**
  * Splits each kind-116 entity whose state[6] is nonzero into a new unit at the same position and
  * drawLayer. The copy gets state[1..4], and the original's state[6] moves into the copy's
  * state[5]. It then registers the shared Unit.protectedUnit.
  */
 private static void refreshItems() {
     Unit unit;
     Unit copy;
     for (int i = 0; i < entityCount; ++i) {
         // The loop bound rereads entityCount, so it sees units added during the loop. The copy
         // inserts before the first entry with equal drawLayer, which pushes the original to i+1,
         // so the original is visited again. Zeroing state[6] before addEntity is what stops it
         // from splitting twice.
         if (entities[i].kind == 116 && (unit = entities[i]).state[6] != 0) {
             // split off a copy that carries the stored value
             (copy = new Unit(unit.kind, unit.posX, unit.posY, -1, unit.drawLayer)).state[1] = unit.state[1];
             copy.state[2] = unit.state[2];
             copy.state[3] = unit.state[3];
             copy.state[4] = unit.state[4];
             copy.state[5] = unit.state[6];
             unit.state[6] = 0;
             addEntity(copy);
         }
     }
     // Created once and reused across resets. It is re-added, and bit 256 is set, on every call.
     if (Unit.protectedUnit == null) {
         Unit.protectedUnit = new Unit(20, 0, 0, 43, 5, 0);
         Unit.protectedUnit.setAnimationCode(0);
     }
     addEntity(Unit.protectedUnit);
     Unit.protectedUnit.flags |= 256L;
 }

    /**
     * Order matters: all lists are allocated first, so the later addEntity calls have somewhere to
     * write. Objects are loaded, then refreshItems and loadEntities run, then removed units are
     * pruned and flags derived from the final entity set.
     */
    private static void resetWorld() {
        Unit.cutsceneSkipped = false;
        Unit.cutscenePlaying = false;
        Unit.cutsceneFading = false;
        deferAdds = false;
        entities = new Unit[400];
        entityCount = 0;
        queuedUnits = new Unit[64];
        queuedCount = 0;
        itemSprites = new Unit[50];
        itemSpriteCount = 0;
        portalSprites = new Unit[3];
        portalSpriteCount = 0;
        coinSprites = new Unit[100];
        coinSpriteCount = 0;
        specials = new Unit[50];
        specialCount = 0;
        
        // Skipped on the very first reset because initialized is still false at that point.
        if (initialized) {
            Unit.lastCollectedCount = 0;
        }
        
        initialized = true;
        // Zeroed before any load so that addSpecial counts specials afresh.
        Unit.remainingItems = 0;
    
        enemies = new Unit[100];
        enemyCount = 0;
        switchSprites = new Unit[30];
        switchSpriteCount = 0;
        blockSprites = new Unit[30];
        blockSpriteCount = 0;
        doorSprites = new Unit[30];
        doorSpriteCount = 0;
        followerSprites = new Unit[10];
        followerSpriteCount = 0;
        hazardSprites = new Unit[50];
        hazardSpriteCount = 0;
        type99RecordIndices = new int[10];
        type99Count = 0;
        
        zoneRight = 0;
        zoneBottom = 0;
        mapY = 0;
        mapData = new byte[400];
        tileData = new byte[400];
        tileXs = new short[400];
        tileYs = new short[400];
        depthKeys = new byte[400];
        gameState = 0;
        
        // Both loadObjects calls run before refreshItems, so the kind-116 units it splits are
        // already in entities.
        loadObjects(false);
        loadObjects(true);
        refreshItems();
        
		playTime = 0;
        repeatKeys = 0;
        if (mapBuffer != null) {
            loadEntities(mapBuffer);
        }
        
        // removeEntity shifts the next entry into slot i, so i is stepped back to look at that
        // slot again.
        int i = 0;
        while (i < entityCount) {
            if (entities[i] != null && entities[i].removed) {
                removeEntity(entities[i]);
                --i;
            }
            ++i;
        }
        
        attrs = false;
        Unit.swapped = false;
        // Finds the largest posX among kind-100 entities and sets swapped if it lies within 8192
        // ahead of the player. For example, player.posX 1000 and maxX 5000 give 5000 < 9192, so
        // swapped is set. With no kind-100 entity, maxX stays 0 and nothing changes.
        if (gameState == 1) {
            int maxX = 0;
            int j = 0;
            while (j < entityCount) {
                if (entities[j] != null && entities[j].kind == 100 && entities[j].posX > maxX) {
                    maxX = entities[j].posX;
                }
                ++j;
            }
            if (maxX > 0 && maxX < player.posX + 8192) {
                Unit.swapped = true;
            }
        }
        Unit.weaponLevel = 1;
        Unit.attackLevel = 0;
        if (messageActive) {
            messageTicks = 0;
            messageActive = false;
            coinIconFrame = 0;
        }
        Unit.activeCutscene = -1;
        Unit.cutsceneFocusX = -1;
        Unit.cutsceneFocusY = -1;
        Unit.activeHintZone = null;
        // Both units are rebuilt on every reset rather than reused.
        Unit.cursor = new Unit(20, 0, 0, 36, 4);
        Unit.hitIndicator = new Unit(20, 0, 0, 36, 4);
        Unit.hitIndicator.setAnimationCode(0);
        Unit.hitIndicator.flags |= 256L;
        i = 0;
        while (i < followerSpriteCount) {
            followerSprites[i].setFollowerState(0);
            ++i;
        }
        i = 0;
        // Every entity except the player and kind 107 is made visible. Every entity, including
        // those two, gets its hitbox refreshed.
        while (i < entityCount) {
            if (entities[i] != null && entities[i] != player && entities[i].kind != 107) {
                entities[i].inView = true;
            }
            entities[i].updateHitBox();
            ++i;
        }
        dirty = false;
    }
    
    /**
     * Returns false and stores nothing for null, a full list of 400, or kind 22. Otherwise the
     * unit is inserted in drawLayer order and registered in the side list for its kind.
     */
    public static boolean addEntity(Unit unit) {
        if (unit == null) {
            return false;
        }
        if (entityCount == 400) {
            return false;
        }
        if (unit.kind == 22) {
            return false;
        }
        if (deferAdds) {
            queuedUnits[queuedCount++] = unit;
            return true;
        }
        unit.updateHitBox();
        // entities are kept sorted by drawLayer
        Unit[] arrUnit;
        int index;
        // Empty list and larger-than-last cases append directly. Otherwise a scan finds the first
        // entry whose drawLayer is not smaller, and the tail shifts right. For example, layers
        // [1,3,3,5] plus a new 3 gives insertion at index 1, ahead of the existing 3s.
        if (entityCount == 0) {
            arrUnit = entities;
            index = 0;
        } else if (entities[entityCount - 1].drawLayer < unit.drawLayer) {
            arrUnit = entities;
            index = entityCount;
        } else {
            int i;
            for (i = 0; i < entityCount - 1 && entities[i].drawLayer < unit.drawLayer; ++i) {
            }
            for (int j = entityCount; j >= i + 1; --j) {
                entities[j] = entities[j - 1];
            }
            arrUnit = entities;
            index = i;
        }
        arrUnit[index] = unit;
        ++entityCount;
        // These kind checks must match removeEntity's, or side lists keep references to units that
        // are gone from entities.
        if (unit.kind == 50 || unit.kind == 250 || unit.kind == 251 || unit.kind == 252) {
            addTrail(unit);
        }
        if (unit.kind == 60) {
            addSlot(unit);
        }
        if (unit.kind >= 98 && unit.kind <= 120) {
            addEnemy(unit);
        }
        if (unit.kind == 11 || unit.kind == 31 || unit.kind == 253) {
            addCoin(unit);
        }
        if (unit.kind == 12) {
            addSpecial(unit);
        }
        return true;
    }
    
    /**
     * Removes by identity, shifting later entries down so the drawLayer order holds.
     * Category-specific cleanup runs only if the unit was found.
     */
    public static boolean removeEntity(Unit unit) {
        int i = 0;
        while (i < entityCount) {
            if (entities[i] == unit) {
                int j = i + 1;
                while (j < entityCount) {
                    entities[j - 1] = entities[j];
                    ++j;
                }
                --entityCount;
                entities[entityCount] = null;
                if (unit.kind == 50 || unit.kind == 250 || unit.kind == 251 || unit.kind == 252) {
                    removeTrail(unit);
                }
                if (unit.kind == 60) {
                    removeSlot(unit);
                }
                if (unit.kind >= 98 && unit.kind <= 120) {
                    removeEnemy(unit);
                }
                // A kind-125 unit takes animation code 15 + state[2]. Outside state 101 it also
                // rewrites surrounding tiles, and state[2] == 8 gets a second spread with
                // different arguments.
                if (unit.kind == 125) {
                    unit.setAnimationCode(15 + unit.state[2]);
                    if (currentState != 101) {
                        if (unit.state[2] == 8) {
                            unit.fillTilesExcept(0, (byte) 7);
                            unit.fillTilesExcept(9, (byte) 0);
                        } else {
                            unit.fillTilesExcept(0, (byte) 0);
                        }
                    }
                }
                if (unit.kind == 11 || unit.kind == 31 || unit.kind == 253) {
                    removeCoin(unit);
                }
                if (unit.kind == 12) {
                    removeSpecial(unit);
                }
				// The count is passed by value, so removeFromList cannot change it and the
				// decrement happens here.
				if (unit.kind == 123) {
					removeFromList(unit, switchSprites, switchSpriteCount);
					--switchSpriteCount;
				}
				if (unit.kind == 122) {
					removeFromList(unit, blockSprites, blockSpriteCount);
					--blockSpriteCount;
				}
				if (unit.kind == 125) {
					removeFromList(unit, doorSprites, doorSpriteCount);
					--doorSpriteCount;
				}
				if (unit.kind == 126) {
					removeFromList(unit, followerSprites, followerSpriteCount);
					--followerSpriteCount;
				}
				if (unit.kind == 121) {
					removeFromList(unit, hazardSprites, hazardSpriteCount);
					--hazardSpriteCount;
				}
                return true;
            }
            ++i;
        }
        return false;
    }
    
    /**
     * Registers a trail-kind unit in itemSprites, up to 50. Once full, further units stay only in
     * entities.
     */
    private static boolean addTrail(Unit unit) {
        if (unit == null) {
            return false;
        }
        if (itemSpriteCount == 50) {
            return false;
        }
        itemSprites[itemSpriteCount++] = unit;
        return true;
    }
    
    /**
     * Clears Unit.grabber and any kind-116 enemy's spawnedChild that point at this unit, so no
     * other unit keeps a reference to it after removal.
     */
    private static boolean removeTrail(Unit unit) {
        if (Unit.grabber != null && Unit.grabber == unit) {
            Unit.grabber = null;
        }
        int i = 0;
        while (i < enemyCount) {
            if (enemies[i].kind == 116 && unit == enemies[i].spawnedChild) {
                enemies[i].spawnedChild = null;
            }
            ++i;
        }
        for (i = 0; i < itemSpriteCount; ++i) {
            if (itemSprites[i] == unit) {
                int j = i + 1;
                while (j < itemSpriteCount) {
                    itemSprites[j - 1] = itemSprites[j];
                    ++j;
                }
                --itemSpriteCount;
                itemSprites[itemSpriteCount] = null;
                return true;
            }
        }
        return false;
    }
    
    /**
     * Holds at most three kind-60 units. A fourth is refused with false.
     */
    private static boolean addSlot(Unit unit) {
        if (unit == null) {
            return false;
        }
        if (portalSpriteCount == 3) {
            return false;
        }
        portalSprites[portalSpriteCount++] = unit;
        return true;
    }
    
    private static boolean removeSlot(Unit unit) {
        int i = 0;
        while (i < portalSpriteCount) {
            if (portalSprites[i] == unit) {
                int j = i + 1;
                while (j < portalSpriteCount) {
                    portalSprites[j - 1] = portalSprites[j];
                    ++j;
                }
                --portalSpriteCount;
                portalSprites[portalSpriteCount] = null;
                return true;
            }
            ++i;
        }
        return false;
    }
    
    private static boolean addEnemy(Unit unit) {
        if (unit == null) {
            return false;
        }
        if (enemyCount == 100) {
            return false;
        }
        enemies[enemyCount++] = unit;
        return true;
    }
    
    private static boolean removeEnemy(Unit unit) {
        int i = 0;
        while (i < enemyCount) {
            if (enemies[i] == unit) {
                int j = i + 1;
                while (j < enemyCount) {
                    enemies[j - 1] = enemies[j];
                    ++j;
                }
                --enemyCount;
                enemies[enemyCount] = null;
                return true;
            }
            ++i;
        }
        return false;
    }
    
    /**
     * Besides listing the unit, counts it in Unit.remainingItems. removeSpecial never decrements that
     * count, so it tracks specials added since the last reset.
     */
    private static boolean addSpecial(Unit unit) {
        if (unit == null) {
            return false;
        }
        if (specialCount == 50) {
            return false;
        }
        specials[specialCount++] = unit;
        ++Unit.remainingItems;
        return true;
    }
    
    private static boolean removeSpecial(Unit unit) {
        int i = 0;
        while (i < specialCount) {
            if (specials[i] == unit) {
                int j = i + 1;
                while (j < specialCount) {
                    specials[j - 1] = specials[j];
                    ++j;
                }
                --specialCount;
                specials[specialCount] = null;
                return true;
            }
            ++i;
        }
        return false;
    }
	
	// only compacts the array; the caller decrements its own count
	private static boolean removeFromList(Unit unit, Unit[] arrUnit, int count) {
		int i = 0;
		while (i < count) {
			if (arrUnit[i] == unit) {
				int j = i + 1;
				while (j < count) {
					arrUnit[j - 1] = arrUnit[j];
					++j;
				}
				// Only the local copy drops. It now indexes the vacated last slot, which is
				// nulled.
				--count;
				arrUnit[count] = null;
				return true;
			}
			++i;
		}
		return false;
	}
    
    private static boolean addCoin(Unit unit) {
        if (unit == null) {
            return false;
        }
        if (coinSpriteCount == 100) {
            return false;
        }
        coinSprites[coinSpriteCount++] = unit;
        return true;
    }
    
    /**
     * The spawnedChild cleanup applies only to kind 31. Kind 11 goes straight to the list removal.
     */
    private static boolean removeCoin(Unit unit) {
        int i = 0;
        while (i < enemyCount) {
            if (unit.kind == 31 && enemies[i].kind == 116 && unit == enemies[i].spawnedChild) {
                enemies[i].spawnedChild = null;
            }
            ++i;
        }
        i = 0;
        while (i < coinSpriteCount) {
            if (coinSprites[i] == unit) {
                int j = i + 1;
                while (j < coinSpriteCount) {
                    coinSprites[j - 1] = coinSprites[j];
                    ++j;
                }
                --coinSpriteCount;
                coinSprites[coinSpriteCount] = null;
                return true;
            }
            ++i;
        }
        return false;
    }

	/**
	 * The resource index comes from levelResourceIds at indexMap[stageIndex] * 3 + 2. For example,
	 * indexMap[stageIndex] = 4 reads levelResourceIds[14].
	 */
	private static void loadLevel() {
		openResourceSet("l", 21, levelPackBounds);
     	levelBytes = ResourceArchive.read(levelResourceIds[(indexMap[stageIndex] * 3) + 2]);
		closeResourceSet();
		// frame is read at offset 4 of the loaded bytes, before expandMap runs.
		frame = ByteReader.readInt(levelBytes, 4);
		expandMap();
	}

/*
 * Turns a level's object table in levelBytes into live game objects, and later tears them down
 * again. loadObjects runs twice over the same bytes. The first pass, with instantiate false,
 * records which sprite sets the level needs and loads the missing ones. The second pass builds
 * each Unit, registers it in the shared static lists and places the camera on the player. Both
 * passes must advance the read position by exactly the same amount for every record, because
 * Unit.loadLevel continues reading where the table ends. unloadLevel drops the per-level state and
 * sprite sets, and drawLayers interleaves map layer pieces with entities by depth when drawing.
 */

/**
 * All level, camera and entity state is static, so only one level exists at a time and every
 * method here reads and writes these shared fields directly.
 */
    public static short stallMillis;

    public static boolean[] loadedFlags;
    public static int scrollY;
    public static int layerCount;
    public static int maxCameraY;

    /**
     * When this is 1, the loading pass of loadObjects also marks sprite set 44 as needed.
     */
    public static short bossStage;

    public static boolean clampX;
    /**
     * Counted down once per camera update while play is active. Reaching zero costs the player all
     * remaining health and restarts the round.
     */
    public static int countdownTicks;

   /**
    * Bounds array of the health-bar fill sprite in fixed-point units; index 0 and 2 give the bar's
    * left and right edges used to scale the health fill.
    */
    public static int[] healthBarBounds;
    public static boolean battleNoEnemy;

    public static int[] spriteResourceIds;                 // Sprite set ids, by sprite index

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
        for (int i = 0; i < entityCount; i++) {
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
            // Unit.loadCutscenes.
            switch (type) {
                case 0:
                    if (instantiate) {
                        // Tile-unit coordinates are shifted left by 10 to become unit positions.
                        player = new Unit(0, tx << 10, y << 10, action, variant);
                        Unit.player = player;
                        if (gameState != 2) {
                            player.snapToGround();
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
                        // 0 when it equals 1, and an action id passed to setAction.
                        if (levelBytes[pos++] == 1) {
                            player.flags |= 1;
                        }
                        Unit.currentAction = 0;
                        player.setAction(ByteReader.readByte(levelBytes, pos++));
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
                    short healPercent = ByteReader.readByte(levelBytes, pos);
                    ++pos;
                    if (instantiate) {
                        unit = new Unit(25, tx << 10, y << 10, action, variant);
                        unit.snapToGround();
                        unit.state[6] = healPercent;
                        addEntity(unit);
                        break;
                    } else {
                        break;
                    }
                case 31:
                    short breakableLook = ByteReader.readByte(levelBytes, pos);
                    ++pos;
                    short rewardType = ByteReader.readByte(levelBytes, pos);
                    ++pos;
                    short rewardHealPercent = ByteReader.readByte(levelBytes, pos);
                    ++pos;
                    if (instantiate) {
                        unit = new Unit(31, tx << 10, y << 10, action, variant);
                        unit.state[3] = rewardType;
                        unit.state[6] = rewardHealPercent;
                        // Each type-31 unit whose second byte is 3 adds one to Unit.remainingItems.
                        if (rewardType == 3) {
                            Unit.remainingItems++;
                        }
                        unit.state[5] = breakableLook;
                        unit.snapToGround();
                        // The animation code is offset by the first payload byte, e.g. anim 4 with
                        // breakableLook 2 sets code 6.
                        unit.setAnimationCode(anim + breakableLook);
                        addEntity(unit);
                        break;
                    } else {
                        break;
                    }
                case 50:
                    short enemyType = ByteReader.readByte(levelBytes, pos);
                    ++pos;
                    // enemyType is capped at 5 because it later indexes Unit.maxHealthTable.
                    if (enemyType > 5) {
                        enemyType = 5;
                    }
                    short patrolTiles = ByteReader.readByte(levelBytes, pos);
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
                        unit.state[1] = enemyType;
                        unit.snapToGround();
                        unit.variant = (byte) (rtrap + 1);
                        unit.setMode(1);
                        unit.state[5] = unit.posX;
                        // The patrol range runs from the spawn X to patrolTiles times 8 further on. For
                        // example, patrolTiles 3 adds 24 << 10 = 24576 to state[5].
                        unit.state[6] = unit.posX + (patrolTiles * 8 << 10);
                        // Width and height bytes are stored scaled by 10, e.g. 4 becomes 40.
                        unit.state[7] = rw * 10;
                        unit.state[8] = rh * 10;
                        unit.state[9] = unit.posY;
                        unit.state[11] = rideH;
                        unit.state[12] = rideUpY;
                        unit.state[17] = rideDownY;
                        // Called only after the range and ride fields state[5] to state[17] are
                        // filled in, since it runs on the unit as set up so far.
                        unit.computePatrolBounds();
                        unit.state[2] = Unit.maxHealthTable[enemyType];
                        // Only the first unit with the top enemyType value of 5 becomes Unit.excludedUnit;
                        // later ones leave it unchanged.
                        if (Unit.excludedUnit == null && enemyType == 5) {
                            Unit.excludedUnit = unit;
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
                        short zoneWidth = ByteReader.readByte(levelBytes, pos);
                        ++pos;
                        short zoneHeight = ByteReader.readByte(levelBytes, pos);
                        ++pos;
                        // Type 111 advances Unit.uidCounter and creates no unit, and the
                        // unit-creation code below is skipped.
                        if (type == 111) {
                            Unit.uidCounter++;
                            break;
                        }
                        unit = new Unit(type, tx << 10, y << 10, -1, variant);
                        unit.state[1] = zoneWidth;
                        unit.state[2] = zoneHeight;
                        switch (type) {
                            case 99:
                                // Stores the record index i, not the entity index, for each
                                // type-99 object.
                                type99RecordIndices[type99Count] = i;
                                type99Count++;
                                // Extends the recorded extent when this object reaches further.
                                // For example, tx 100 with zoneWidth 40 gives 140 << 10 = 143360.
                                if (zoneRight < tx + zoneWidth << 10) {
                                    zoneRight = tx + zoneWidth << 10;
                                }
                                if (zoneBottom < y + zoneHeight << 10) {
                                    zoneBottom = y + zoneHeight << 10;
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
                    short idleTime = ByteReader.readByte(levelBytes, pos);
                    ++pos;
                    short cfgWParam = ByteReader.readByte(levelBytes, pos);
                    ++pos;
                    short hazardLook = ByteReader.readByte(levelBytes, pos);
                    ++pos;
                    short cfgPatX = ByteReader.readShort(levelBytes, pos);
                    pos += 2;
                    short activeTime = ByteReader.readByte(levelBytes, pos);
                    ++pos;
                    if (instantiate) {
                        unit = new Unit(121, tx << 10, y << 10, action, variant);
                        unit.state[1] = idleTime;
                        unit.state[3] = cfgWParam;
                        unit.state[4] = hazardLook;
                        unit.state[6] = cfgPatX;
                        unit.state[2] = activeTime;
                        unit.state[12] = 0;
                        // Combines two bytes into one value, e.g. idle time 3 and param 2 give 23.
                        // state[10] becomes 1 only when that sum is 0.
                        unit.state[7] = idleTime + cfgWParam * 10;
                        unit.state[10] = unit.state[7] == 0 ? 1 : 0;
                        unit.setHazardState(0);
                        // Type-121 units are registered both in hazardSprites and in the main entity
                        // list.
                        hazardSprites[hazardSpriteCount++] = unit;
                        addEntity(unit);
                        break;
                    } else {
                        break;
                    }
                case 122:
                    short unbreakable = ByteReader.readByte(levelBytes, pos);
                    ++pos;
                    short blockLinkId = ByteReader.readShort(levelBytes, pos);
                    pos += 2;
                    short blockDelay = ByteReader.readByte(levelBytes, pos);
                    ++pos;
                    short startsOpen = ByteReader.readByte(levelBytes, pos);
                    ++pos;
                    if (instantiate) {
                        unit = new Unit(122, tx << 10, y << 10, action, variant);
                        unit.snapToTileLeft();
                        unit.snapToTileBottom();
                        unit.state[1] = blockDelay;
                        unit.state[2] = blockLinkId;
                        unit.state[3] = unbreakable;
                        unit.state[4] = startsOpen;
                        unit.state[7] = anim;
                        // Raises the unit by 4 << 10 after snapping it to its bottom edge.
                        unit.posY -= 4096;
                        // A value of 1 becomes 2 unscaled, and larger values are scaled by 10 (3
                        // gives 30). A zero or negative value marks state[9] as -500.
                        if (blockDelay > 0) {
                            if (unit.state[1] == 1) {
                                unit.state[1] = 2;
                                unit.state[9] = 2;
                            } else {
                                unit.state[9] = blockDelay * 10;
                                unit.state[1] = blockDelay * 10;
                            }
                        } else {
                            unit.state[9] = -500;
                        }
                        // The combo mode is 1 only when the last payload byte is 1; any other
                        // value selects 2.
                        unit.setBlockState(startsOpen == 1 ? 1 : 2);
                        addEntity(unit);
                        blockSprites[blockSpriteCount++] = unit;
                        break;
                    } else {
                        break;
                    }
                case 123:
                    short startPressed = ByteReader.readByte(levelBytes, pos);
                    ++pos;
                    short switchLinkId = ByteReader.readShort(levelBytes, pos);
                    pos += 2;
                    short switchStyle = ByteReader.readByte(levelBytes, pos);
                    ++pos;
                    short isToggle = ByteReader.readByte(levelBytes, pos);
                    ++pos;
                    if (instantiate) {
                        unit = new Unit(123, tx << 10, y << 10, action, variant);
                        // Any nonzero byte is normalised to 1, and this flag then picks link mode
                        // 1 or 2.
                        unit.state[5] = startPressed == 0 ? 0 : 1;
                        unit.state[7] = 1;
                        unit.state[1] = switchLinkId;
                        unit.state[3] = switchStyle;
                        unit.state[4] = isToggle;
                        unit.setSwitchState(unit.state[5] == 1 ? 1 : 2);
                        addEntity(unit);
                        // Type-123 units go into switchSprites, counted by switchSpriteCount.
                        switchSprites[switchSpriteCount++] = unit;
                        break;
                    } else {
                        break;
                    }
                case 125:
                    short doorActive = ByteReader.readByte(levelBytes, pos);
                    ++pos;
                    short doorVariant = ByteReader.readByte(levelBytes, pos);
                    ++pos;
                    short doorDelay = ByteReader.readByte(levelBytes, pos);
                    ++pos;
                    short opensAtOnce = ByteReader.readByte(levelBytes, pos);
                    ++pos;
                    if (instantiate) {
                        unit = new Unit(125, tx << 10, y << 10, action, variant);
                        unit.state[3] = doorActive;
                        unit.state[1] = doorDelay;
                        unit.state[2] = doorVariant;
                        unit.state[4] = opensAtOnce;
                        // Only when state[2] is 8, the unit snaps to whichever side of its 8-unit
                        // cell is nearer. tx 12 gives 4 and snaps left; tx 13 gives 5 and snaps
                        // right.
                        if (unit.state[2] == 8) {
                            if (tx % 8 <= 4) {
                                unit.snapToTileLeft();
                            } else if (tx % 8 > 4) {
                                unit.snapToTileRight();
                            }
                        }
                        // As for type 122, a positive value is scaled by 10, and zero or below
                        // becomes -500.
                        if (doorDelay > 0) {
                            unit.state[5] = doorDelay * 10;
                        } else {
                            unit.state[5] = -500;
                        }
                        unit.setDoorState(1);
                        addEntity(unit);
                        // Only units whose first byte is 1 are added to doorSprites, and all
                        // of them join the entity list.
                        if (doorActive == 1) {
                            doorSprites[doorSpriteCount++] = unit;
                            break;
                        } else {
                            break;
                        }
                    } else {
                        break;
                    }
                case 126:
                    short followerLook = ByteReader.readByte(levelBytes, pos);
                    ++pos;
                    short dragLimitLow = ByteReader.readByte(levelBytes, pos);
                    ++pos;
                    short dragLimitHigh = ByteReader.readByte(levelBytes, pos);
                    ++pos;
                    if (instantiate) {
                        unit = new Unit(126, tx << 10, y << 10, action, variant);
                        unit.snapToGround();
                        unit.snapToTileLeft();
                        unit.state[1] = followerLook;
                        unit.state[2] = dragLimitLow;
                        unit.state[3] = dragLimitHigh;
                        unit.setMode(0);
                        addEntity(unit);
                        // Type-126 units go into followerSprites.
                        followerSprites[followerSpriteCount++] = unit;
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
                        // gameState to 1 and sets countdownTicks, and both passes consume its two bytes.
                        gameState = 1;
                        countdownTicks = 1500;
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
                        unit.setMode(1);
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
                        unit.setGuardState(0);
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
                        unit.setTrapState(0);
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
        // Unit.loadCutscenes continues reading the level data from the position just past the last
        // object record.
        Unit.loadCutscenes(instantiate, pos);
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
            // openResourceSet and closeResourceSet enclose the sheet loading.
            openResourceSet("s", 38, spritePackBounds);
            for (int i = 0; i < 49; i++) {
                // Only flagged sets with no sheet yet are loaded; a sheet still held from an
                // earlier level is reused, not reloaded.
                if (loadedFlags[i] && spriteSheets[i] == null) {
                    loadSpriteData(spriteResourceIds[i], i, true, false, 0);
                }
            }
            closeResourceSet();
        }
    }

    /**
     * Marks map tiles under the hotspots of the unit's current animation frame. Sheet 18 writes
     * flag 3, sheet 19 writes 5 and sheet 21 writes 1; units on other sheets change nothing. The
     * unit's sheet must already be loaded.
     */
    private static void spawnHazards(Unit unit) {
        int state = 0;
        Entity si = spriteSheets[unit.actorType];
        // Picks the shape index drawn for the unit's current animation and frame; the hotspot
        // arrays are indexed by it.
        short srcRef = si.frameIndex[unit.animCode][unit.frame];
        switch (unit.actorType) {
            case 18:
                state = 3;
                break;
            case 19:
                state = 5;
                break;
            case 21:
                if (si.hitPointsX[srcRef] == null) {
                    return;
                }
                state = 1;
                break;
            default:
                return;
        }
        if (si.hitPointsX[srcRef] == null) {
            return;
        }
        // A set flag bit mirrors each hotspot: bit 0 subtracts the X offset and bit 1 subtracts
        // the Y offset. For example, posX 10240 with hotspot X 6 maps to 16384, or to 4096 when
        // mirrored.
        for (int i = 0; i < si.hitPointsX[srcRef].length; i++) {
            int tile_pos = getTileIndex((unit.flags & 1) == 0 ? unit.posX + (si.hitPointsX[srcRef][i] << 10) : unit.posX - (si.hitPointsX[srcRef][i] << 10), (unit.flags & 2) == 0 ? unit.posY + (si.hitPointsY[srcRef][i] << 10) : unit.posY - (si.hitPointsY[srcRef][i] << 10));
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
        queuedCount = 0;
        queuedUnits = null;
        Unit.attachedHazard = null;
        layerCount = 0;
        Unit.grabbedUnit = null;
        Unit.hitIndicator = null;
        Unit.player = null;
        Unit.protectedUnit = null;
        switchSprites = null;
        blockSprites = null;
        doorSprites = null;
        followerSprites = null;
        hazardSprites = null;
        tileTransforms = null;
        Unit.cutsceneLengths = null;
        Unit.cutsceneEndTriggers = null;
        Unit.cutsceneFadeIn = null;
        Unit.waypointsX = (int[][]) null;
        Unit.waypointsY = (int[][]) null;
        Unit.cutsceneEvents = (int[][][]) null;
        Unit.cutsceneActors = null;
        type99RecordIndices = null;
        healthBarBounds = null;
        // Requests a collection right after releasing the level's arrays and units.
        System.gc();
    }

    /**
     * Draws entities and map layer pieces merged by depth. Each layer piece whose depth key is
     * below an entity's drawLayer is drawn before that entity. Equal keys draw after it because the
     * test is strict. With keys 2, 5, 9 and entities at 4 and 7, the order is piece 0, entity 4,
     * piece 1, entity 7, piece 2.
     */
    private static void drawLayers(Screen g) {
        int piece = 0;
        for (int i = 0; i < entityCount; i++) {
            if (entities[i] != null) {
                while (piece < layerCount && depthKeys[piece] < entities[i].drawLayer) {
                    drawSprite(g, piece);
                    piece++;
                }
                entities[i].render(g);
            }
        }
        // Any layer pieces deeper than the last entity are drawn after all entities.
        while (piece < layerCount) {
            drawSprite(g, piece);
            piece++;
        }
    }

/*
 * Runs the camera, entity update, save/restore and tile-map rendering for a game canvas, sharing
 * all state through static fields. Positions and camera coordinates are fixed point with 10
 * fractional bits, and tiles are 8 pixels square. The play area is the screen minus a 20-pixel
 * strip. loadTileMap parses a level into levelIndexData, and expandMap sizes the map and the camera
 * limits. updateCamera then moves the camera each update and calls updateViewport, which scrolls a
 * wrapping off-screen tile buffer via scrollMap and drawMapArea. drawMap copies that buffer to the
 * screen in up to four pieces.
 */
    public static long keysDown;

    public static int actionFlags;

    private static PlayerTask module;

    public static int cameraVelY;

    public static boolean scrollLocked;

    /**
     * Buffer column and row where the tile at bufferOriginX and bufferOriginY is stored. The
     * buffer is a ring, so logical tile x lives at (x - origin + wrap) modulo the buffer size.
     */
    public static int bufferWrapX;

    public static int bufferWrapY;

    public static short mapCols;

    public static short mapRows;

    /**
     * When false, the next scrollMap redraws the whole buffer instead of only the newly exposed
     * strips.
     */
    public static boolean mapDirty;

    public static short tileMapWidth;

    public static short mapHeight;

    public static int gridHeight;

    /**
     * Read cursor into tileMapBytes. It is advanced by readUnsignedByte and by the explicit skips
     * in loadTileMap.
     */
    public static int tileMapPos;

    public static byte[] tileMapBytes;

    public static boolean levelLoaded;

    /**
     * Draws the sprite stored at slot index. The slot's pixel position is shifted by the camera,
     * plus 4 pixels down, and the frame's offsets give its bounding box. The draw is skipped when
     * that box lies wholly outside 0..screenWidth by 0..screenHeight.
     */
    private static void drawSprite(Screen view, int index) {
        int baseX = GameApp.tileXs[index] - (GameApp.cameraX >> 10);
        int baseY = GameApp.tileYs[index] - (GameApp.cameraY >> 10) + 4;
        byte sheet = GameApp.mapData[index];
        byte frameIndex = GameApp.tileData[index];
        // Only the first shape of the frame is used for the box and the culling test. The whole
        // frame is still drawn at the base point.
        short shape = GameApp.spriteSheets[sheet].frameIndex[frameIndex][0];
        int left = baseX - GameApp.spriteSheets[sheet].getAnchorX(shape);
        int top = baseY - GameApp.spriteSheets[sheet].getAnchorY(shape);
        if (left <= GameApp.screenWidth && top <= GameApp.screenHeight) {
            short shapeWidth = GameApp.spriteSheets[sheet].frameWidths[shape];
            short shapeHeight = GameApp.spriteSheets[sheet].frameHeights[shape];
            if (left + shapeWidth >= 0 && top + shapeHeight >= 0) {
                GameApp.spriteSheets[sheet].drawFrame(view.graphics, frameIndex, 0, baseX, baseY, 0);
                return;
            }

            return;
        }

        return;
    }
    /**
     * Runs one update pass over enemies, the player and entities, then removes entities flagged
     * removed and appends the sprites queued in queuedUnits. deferAdds is true for the passes
     * and false before the queued sprites are added.
     */
    private static void updateEntities() {
        GameApp.deferAdds = true;
        for (int i = 0; i < GameApp.enemyCount; i++) {
            // Only enemies of kind 107 are handled here. Their inView flag comes from
            // isInActiveRange, and refreshLogic is called only when that flag is true.
            if (GameApp.enemies[i] != null && GameApp.enemies[i].kind == 107) {
                GameApp.enemies[i].inView = GameApp.enemies[i].isInActiveRange();
                if (GameApp.enemies[i].inView) {
                    GameApp.enemies[i].refreshLogic();
                }
            }
        }

        GameApp.player.updateHitBox();
        for (int i = 0; i < GameApp.entityCount; i++) {
            if (GameApp.entities[i] != null) {
                GameApp.entities[i].updateVisibility();
            }
        }

        GameApp.player.refreshLogic();
        for (int i = 0; i < GameApp.entityCount; i++) {
            if (GameApp.entities[i] != null && GameApp.entities[i].removed) {

                removeEntity(GameApp.entities[i]);
                // i steps back so the same slot is examined again after removeEntity. This matters
                // if removal moves a later entity into that slot.
                --i;
            }
        }

        GameApp.deferAdds = false;
        // Queued sprites are added only after the removal loop, so they are not updated in the
        // pass that queued them. The queue is emptied afterwards.
        for (int i = 0; i < GameApp.queuedCount; i++) {
            addEntity(GameApp.queuedUnits[i]);
            GameApp.queuedUnits[i] = null;
        }

        GameApp.queuedCount = 0;
        // Unit.fadeCounter grows by one per update while Unit.cutsceneFading is set, stopping at 3.
        if (Unit.cutsceneFading && Unit.fadeCounter < 3) {

            Unit.fadeCounter++;
        }

        return;
    }


    /**
     * Handles a few key-driven shortcuts and the countdown timer, then computes a target point
     * from the player or a forced focus. It moves the camera toward that target, applies shake
     * velocity, clamps, and refreshes the tile buffer.
     */
    public static void updateCamera() {
        // Key bit 8192 ends the level early only when no enemies remain and Unit.activeCutscene is
        // negative. It switches to mode 12 with resumeState 101 and returns before any camera
        // movement.
        if (isKeyDown(8192L, 8192L) && Unit.transitionTimer <= 0 && Unit.activeCutscene < 0) {
            TextAudio.stopCurrentTrack();
            resumeState = 101;
            setMode(12, 1);
            setHoldTimer(3);
            return;
        }
        if (GameApp.canRetreat && (GameApp.actionFlags & 1) != 0) {
            if (isKeyDown(2L, 2L)) {
                Unit.health = 200;
                Unit.savedFlags = 80;
            } else if (isKeyDown(8L, 8L)) {
                Unit.beginLevelExit(true);
            }
        }
        // The countdown pauses while scrollLocked is set. It never runs in state 20, when health
        // is zero, or when Unit.swapped is set.
        if (Unit.health > 0 && GameApp.gameState == 1 && GameApp.currentState != 20 && !Unit.swapped) {
            if (GameApp.countdownTicks <= 0) {
                GameApp.player.takeDamage(Unit.health);
                GameApp.player.setAnimationCode(0);
                GameApp.mapBuffer = null;
                Unit.collectedCount = 0;
                Unit.lastCollectedCount = 0;
                Unit.beginLevelExit(false);
                return;
            }

            if (!GameApp.scrollLocked) {
                GameApp.countdownTicks--;
            }
        }

        int offsetX = 0;
        int offsetY = 0;
        int targetX;
        int targetY;
        if (GameApp.focusTicks > 0) {
            GameApp.focusTicks--;
            targetX = Unit.cutsceneFocusX;
            targetY = Unit.cutsceneFocusY;
        } else if (Unit.activeCutscene >= 0 && Unit.cutsceneFocusX >= 0 && Unit.cutsceneFocusY >= 0) {
            targetX = Unit.cutsceneFocusX;
            targetY = Unit.cutsceneFocusY;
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
                                || (Unit.pendingAction != 32 && (Unit.pendingAction < 40 || Unit.pendingAction > 42))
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

        // The camera eases toward the target only when Unit.activeCutscene is negative. cameraY
        // moves a quarter of the way and cameraX half of it, so from 0 toward 20480 cameraX
        // becomes 10240. Otherwise only the velocity below moves it.
        if (Unit.activeCutscene < 0) {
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

        if (GameApp.cameraX > GameApp.maxCameraX) {
            GameApp.cameraX = GameApp.maxCameraX;
        }

        if (GameApp.cameraY > GameApp.maxCameraY) {
            GameApp.cameraY = GameApp.maxCameraY;
        }

        GameApp.cameraY &= -1024;

        updateViewport();
        return;
    }

    /**
     * Resets the player's animation if a player exists, clears levelLoaded and calls resetSelection.
     */
    public static void leaveLevel() {
        if (GameApp.player != null) {
            GameApp.player.restartAnimation();
        }

        GameApp.levelLoaded = false;
        resetSelection();
        return;
    }

    /**
     * Converts milliseconds to camera updates at ten per second, for example 500 ms gives 5. The
     * value is only taken when focusTicks is negative.
     */
    public static void setFocusDelay(int millis) {
        if (GameApp.focusTicks < 0) {
            GameApp.focusTicks = millis * 10 / 1000;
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
                total += GameApp.entities[i].save(probe, 0);
            }
        }

        byte[] data = new byte[total];
        int offset = 0;
        for (int i = 0; i < GameApp.entityCount; i++) {
            if (GameApp.entities[i] != null) {
                offset += GameApp.entities[i].save(data, offset);
            }
        }

        return data;
    }

    /**
     * Restores entities from saveEntities output. Every current entity is first flagged removed.
     * Then each record is read: a 2-byte uid and a 2-byte kind, followed by state that Unit.load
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
                    pos += GameApp.entities[i].load(data, pos);
                    found = 1;
                    break;
                }
            }

            // When no live entity has the uid, the record is read into a new Unit built from kind
            // so that pos still advances past it. This method keeps no reference to that Unit.
            if (found == 0) {
                Unit unit;
                pos += (unit = new Unit(kind, 0, 0, 0, 0)).load(data, pos);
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
     * Parses a level resource with readUnsignedByte, which advances tileMapPos. After a 4-byte
     * skip come a count-prefixed list of settings and a flag byte. Next are the map width and
     * height as low-byte-first 16-bit values, then the tile bytes, and for packed levels a 2-bit
     * plane. It always returns true.
     */
    private static boolean loadTileMap() {
        tileMapPos = 0;
        openResourceSet("l", 21, levelPackBounds);
        tileMapBytes = ResourceArchive.read(levelResourceIds[indexMap[GameApp.stageIndex] * 3 + 0]);
        tileMapPos += 4;
        closeResourceSet();
        short count;
        // settings needs at least four entries, since indices 0, 2 and 3 are read below.
        short[] settings = new short[count = readUnsignedByte(tileMapBytes)];
        for (int i = 0; i < count; i++) {
            settings[i] = readUnsignedByte(tileMapBytes);
        }

        GameApp.bossStage = settings[3];
        readUnsignedByte(tileMapBytes);
        GameApp.mapDirty = false;
        GameApp.gridWidth = settings[0];
        GameApp.gridHeight = settings[2];
        short packed = readUnsignedByte(tileMapBytes);
        GameApp.tileMapWidth = readUnsignedByte(tileMapBytes);
        // The width is read low byte first, so bytes 64 and 1 give 64 + 256 = 320 columns.
        GameApp.tileMapWidth += readUnsignedByte(tileMapBytes) << 8;
        GameApp.mapHeight = readUnsignedByte(tileMapBytes);
        GameApp.mapHeight += readUnsignedByte(tileMapBytes) << 8;
        readUnsignedByte(tileMapBytes);
        readUnsignedByte(tileMapBytes);
        GameApp.levelIndexData = new byte[GameApp.tileMapWidth * GameApp.mapHeight];
        readTiles();

        if (packed == 1) {
            int total;
            GameApp.tileTransforms = new byte[total = GameApp.tileMapWidth * GameApp.mapHeight];
            int quarter = total >> 2;
            // each byte holds four 2-bit values, highest bits first
            for (int i = 0; i < quarter; i++) {
                if (GameApp.tileMapBytes[GameApp.tileMapPos + i] != 0) {
                    for (int k = 0; k < 4; k++) {
                        GameApp.tileTransforms[(i << 2) + k] = (byte) (GameApp.tileMapBytes[GameApp.tileMapPos + i] >> (3 - k) * 2 & 3);
                    }
                }
            }

            GameApp.tileMapPos += quarter;
        }

        // The raw level bytes are dropped once parsing is done.
        GameApp.tileMapBytes = null;
        return true;
    }

    /**
     * Reads one byte per map cell in row-major order. The value 255 leaves the cell at its current
     * value, which is zero in the freshly allocated array.
     */
    private static void readTiles() {
        int index = 0;
        int count = GameApp.tileMapWidth * GameApp.mapHeight;
        int value;
        int pending = 0;
        for (int i = 0; i < count; i++) {
            value = readUnsignedByte(GameApp.tileMapBytes);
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
    private static void unloadTileMap() {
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
            byte[] expanded = new byte[GameApp.tileMapWidth * GameApp.mapHeight * GameApp.frame];
            int pos = 0;
            for (int row = 0; row < GameApp.mapHeight; row++) {
                for (int rep = 0; rep < GameApp.frame; rep++) {
                    System.arraycopy(GameApp.levelIndexData, row * GameApp.tileMapWidth, expanded, pos, GameApp.tileMapWidth);
                    pos += GameApp.tileMapWidth;
                }
            }

            GameApp.levelIndexData = expanded;
            GameApp.tileMapWidth *= GameApp.frame;
        }

        GameApp.mapCols = GameApp.tileMapWidth;
        GameApp.mapRows = GameApp.mapHeight;
        GameApp.maxCameraX = GameApp.mapCols * 8 - GameApp.screenWidth << 10;
        GameApp.maxCameraY = GameApp.mapRows * 8 - (GameApp.screenHeight - 20) << 10;
        GameApp.maxCameraY &= -1024;
        return;
    }

    /**
     * Reads the byte at tileMapPos as 0..255 and advances the cursor by one, so a stored -1 comes
     * back as 255.
     */
    private static short readUnsignedByte(byte[] data) {
        short value = (short) data[GameApp.tileMapPos];
        GameApp.tileMapPos++;
        if (value < 0) {
            value += 256;
        }

        return value;
    }

    /**
     * Stores the camera's whole-pixel position in viewX and viewY and brings the buffer
     * in line with it. It then sets mapDirty, so later scrolls can be incremental.
     */
    public static void updateViewport() {
        GameApp.viewX = GameApp.cameraX >> 10;
        GameApp.viewY = GameApp.cameraY >> 10;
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
            if ((dx = GameApp.viewX - GameApp.bufferOriginX * 8) < 0) {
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
            if ((dy = GameApp.viewY - GameApp.bufferOriginY * 8) < 0) {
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
            GameApp.bufferOriginX = GameApp.viewX / 8;
            GameApp.bufferOriginY = GameApp.viewY / 8;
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
            int rowBase = y * GameApp.tileMapWidth;
            // The buffer pixel for map column x is ((x - bufferOriginX + bufferWrapX) mod buffer
            // columns) * 8. The same rule applies to rows.
            int srcX = (x + (GameApp.bufferWrapX - GameApp.bufferOriginX)) % ((GameApp.screenWidth + 8 - 1) / 8 + 1) * 8;
            int srcY = (y + (GameApp.bufferWrapY - GameApp.bufferOriginY)) % ((GameApp.screenHeight - 20 + 8 - 1) / 8 + 1) * 8;
            // colOffset is x modulo the map width. When the column loop reaches tileMapWidth it
            // restarts at 0 and shortens colEnd to match, so a range crossing the right edge of
            // the map continues from its left edge.
            int colStart = x - x % GameApp.tileMapWidth;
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

                    rowBase += GameApp.tileMapWidth;
                    dstY += 8;
                }
            } else if (h == 1) {
                int dstX = srcX;
                for (int col = colOffset; col < colEnd; col++) {
                    if (col == GameApp.tileMapWidth) {
                        col = 0;
                        colEnd -= GameApp.tileMapWidth;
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
                    if (col == GameApp.tileMapWidth) {
                        col = 0;
                        colEnd -= GameApp.tileMapWidth;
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

                        colIndex += GameApp.tileMapWidth;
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
        int offX = (GameApp.bufferWrapX - GameApp.bufferOriginX) * 8 + GameApp.viewX;
        int offY = (GameApp.bufferWrapY - GameApp.bufferOriginY) * 8 + GameApp.viewY;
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
/*
 * Runs the game's shared static state for a MIDP canvas: tile-map collision lookups, the bottom
 * HUD with its health bar and counters, a dialogue box that opens and closes over several frames,
 * scene dispatch and a random screen shake. World positions are fixed-point with 10 fractional
 * bits, while tile lookups work on an 8-pixel grid over cellFlags. cellFlags is built from
 * levelIndexData and tileTable by loadLevelData, so every collision helper needs that call first.
 * The HUD code shares the menuSprites, healthBarBounds and redraw bookkeeping fields, and the battle*
 * fields carry the dialogue box from startBattle through updateBattleState to drawBattleScreen.
 */


/**
 * Keeps all of its state in static fields, so every method here reads and writes the same single
 * game session whatever instance is current.
 */
   public static final int[] imagePackBounds;
   public static int spareCount;
   public static byte[] tileTable;
   /**
    * One byte per map cell, with the collision type in bits 5 to 7 and bit 0 set for a non-empty
    * tile; filled by buildTileFlags and changed by setTileFlags.
    */
   public static byte[] cellFlags;
   public static Unit[] menuSprites;
   public static int hudX;
   public static boolean redrawNeeded;
   public static int lastDrawnHealth;
   public static int hudBottomY;
   public static int battleState;
   public static int battleStep;
   public static int[] battleRect;
   public static int battleTarget;
   public static int battleRowHeight;
   public static int battleBarHeight;
   public static int battleRows;
   public static int battleScroll;
   public static int[] battleXs;
   public static int[] battleYs;
   public static int battleTop;
   public static int sceneTrack;
   public static boolean sceneReady;
   public static int offsetX;
   public static int offsetY;
   public static int transitionTime;
   public static int shakeRange;
   public static int transitionLeft;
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
   public static Unit[] menuUnits;

   /**
    * Draws bufferImage at (dx, dy) with top-left anchoring, but only inside the given clip; a zero
    * or negative height draws nothing and leaves the clip unchanged.
    */
   private static void drawClippedImage(int x, int y, int w, int h, int dx, int dy, Graphics g) {
      if (h > 0) {
         setClipRect(x, y, w, h, g);
         g.drawImage(bufferImage, dx, dy, Graphics.TOP | Graphics.LEFT);
      }

   }

   private static void setClipRect(int x, int y, int w, int h, Graphics g) {
      g.setClip(x, y, w, h);
   }

   private static void setBufferClip(int x, int y, int w, int h) {
      bufferGraphics.setClip(x, y, w, h);
   }

   /**
    * When tileTransforms exists, its entry for the cell is passed to drawRegion as the transform of
    * the 8x8 tile image; otherwise the image is drawn plainly at its top-left corner.
    */
   public static void drawTile(Graphics g, byte tileIndex, int dstX, int dstY, int packedIndex) {
      int tileId = tileIndex & 255;
      if (tileTransforms != null) {
         int frame = tileTransforms[packedIndex];
         g.drawRegion(images[tileId], 0, 0, 8, 8, frame, dstX, dstY, Graphics.TOP | Graphics.LEFT);
      } else {
         g.drawImage(images[tileId], dstX, dstY, Graphics.TOP | Graphics.LEFT);
      }

   }

   /**
    * Every position outside the clamp range, the map width or the map height reads as type byte 1,
    * so callers never index past cellFlags.
    */
   private static byte getTileAt(int pixelX, int pixelY) {
      if (clampX && (pixelX < clampMinX || pixelX > clampMaxX)) {
         return 1;
      } else if ((pixelX >> 10) >= 0 && (pixelX >> 10) < tileMapWidth * 8) {
         int tileX = pixelX / 8;
         int tileY = pixelY / 8;
         if (tileX >= 0 && tileX < tileMapWidth) {
            if (tileY < 0) {
               return 1;
            } else if (tileY >= mapHeight) {
               return 1;
            } else {
               int index = tileMapWidth * tileY + tileX;
               return cellFlags[index];
            }
         } else {
            return 1;
         }
      } else {
         return 1;
      }
   }

   /**
    * Converts fixed-point world coordinates to a row-major cell index, returning -100 for any
    * position off the map; for example, tileMapWidth 40 and pixel (20, 17) give column 2, row 2,
    * index 82.
    */
   public static int getTileIndex(int pixelX, int pixelY) {
      if ((pixelX >> 10) >= 0 && (pixelX >> 10) < tileMapWidth * 8) {
         int tileX = (pixelX >> 10) / 8;
         int tileY = (pixelY >> 10) / 8;
         if (tileX >= 0 && tileX < tileMapWidth) {
            if (tileY < 0) {
               return -100;
            } else if (tileY >= mapHeight) {
               return -100;
            } else {
               return tileMapWidth * tileY + tileX;
            }
         } else {
            return -100;
         }
      } else {
         return -100;
      }
   }

   /**
    * Out-of-range indexes and columns outside the clamp range report type 1; the clamp test
    * rebuilds the cell's left pixel, for example index 85 with tileMapWidth 40 is column 5, pixel 40.
    */
   public static byte getTileType(int tileIndex) {
      if (tileIndex < 0) {
         return 1;
      } else if (tileIndex >= levelIndexData.length) {
         return 1;
      } else {
         if (clampX) {
            int pixelX = tileIndex % tileMapWidth * 8;
            if (pixelX < clampMinX || pixelX > clampMaxX) {
               return 1;
            }
         }

         return (byte)(7 & cellFlags[tileIndex] >> 5);
      }
   }

   /**
    * The bounds check uses levelIndexData.length, which buildTileFlags also uses to size
    * cellFlags, so the two arrays stay the same length.
    */
   public static boolean setTileFlags(int tileIndex, byte value) {
      if (tileIndex < 0) {
         return false;
      } else if (tileIndex >= levelIndexData.length) {
         return false;
      } else {
         // the collision type lives in the top three bits, bit 0 marks a non-empty tile
         if (value != 0) {
            cellFlags[tileIndex] = (byte)(((7 & value) << 5) | 1);
         } else {
            cellFlags[tileIndex] = (byte)((7 & value) << 5);
         }

         return true;
      }
   }

   public static int getTileFlag(int worldX, int worldY) {
      // world coordinates are fixed-point with 10 fractional bits
      int pixelX = worldX >> 10;
      // Positions outside the clamp range report type 1 before the map is consulted, the same
      // result used for off-map positions.
      if (clampX && (pixelX < clampMinX || pixelX > clampMaxX)) {
         return 1;
      } else {
         return 7 & getTileAt(pixelX, worldY >> 10) >> 5;
      }
   }

   /**
    * Walks along x from fromX to fromY in 8192-unit steps (8 pixels, one tile), clamping the last
    * step onto the end, and checks the tile on row direction at each stop. For example, 0 to 20480
    * checks x 8192, 16384 and 20480. A vertical sweep fails on any type-1 tile; otherwise the row
    * one tile lower must never be type 0. It returns true only when the end is reached.
    */
   public static boolean sweepCollision(int fromX, int fromY, int direction, boolean vertical) {
      int position = fromX;
      int target = fromY;

      while(true) {
         // Equal start and end take the decreasing branch, which clamps straight back onto the
         // end, so exactly one tile is checked.
         if (target > fromX) {
            position += 8192;
            if (position > target) {
               position = target;
            }
         } else {
            position -= 8192;
            if (position < target) {
               position = target;
            }
         }

         int check;
         if (vertical) {
            check = getTileFlag(position, direction);
            if (check == 1) {
               return false;
            }
         } else {
            check = getTileFlag(position, direction + 8192);
            if (check == 0) {
               return false;
            }
         }

         if (position == target) {
            return true;
         }
      }
   }

   /**
    * buildTileFlags reads tileTable and levelIndexData, so tileTable must be loaded before it
    * runs.
    */
   private static void loadLevelData() {
      openResourceSet("l", 21, levelPackBounds);
      tileTable = ResourceArchive.read(levelResourceIds[indexMap[stageIndex] * 3 + 1]);
      closeResourceSet();
      buildTileFlags();
   }

   /**
    * After this, any tile lookup or buildTileFlags call fails until loadLevelData runs again.
    */
   private static void releaseLevelData() {
      tileTable = null;
      cellFlags = null;
   }

   /**
    * Rectangles are {left, top, right, bottom} with inclusive edges, so shared edges count as
    * overlap; for example, {0,0,10,10} and {10,5,20,15} overlap.
    */
   public static boolean rectsOverlap(int[] first, int[] second) {
      if (second[0] > first[2]) {
         return false;
      } else if (second[2] < first[0]) {
         return false;
      } else if (second[1] > first[3]) {
         return false;
      } else {
         return second[3] >= first[1];
      }
   }

   /**
    * Each cell's flag byte is copied from entry tileId + 4 of tileTable, so tiles with the same id
    * share collision flags until setTileFlags overrides a single cell.
    */
   private static boolean buildTileFlags() {
      cellFlags = new byte[levelIndexData.length];

      for(int index = 0; index < levelIndexData.length; ++index) {
         int tileId = levelIndexData[index] & 255;
         cellFlags[index] = tileTable[tileId + 4];
      }

      return true;
   }

   /**
    * Setting hudX and lastDrawnHealth to -1 makes the next drawHud treat the header width and
    * health as changed.
    */
   public static void resetRedraw() {
      redrawNeeded = true;
      hudX = -1;
      lastDrawnHealth = -1;
   }

   /**
    * Builds nine HUD units and sets their animation codes. healthBarBounds takes the bounds of unit 3,
    * the health-bar fill, and then its top and bottom entries are replaced with values from sprite
    * sheet 3, placing the bar against the bottom of the screen.
    */
   private static void initMenuSprites() {
      for(int index = 0; index < 9; ++index) {
         menuSprites[index] = new Unit(200, 0, 0, 3, 1);
      }

      menuSprites[0].setAnimationCode(0);
      menuSprites[2].setAnimationCode(3);
      menuSprites[3].setAnimationCode(4);
      menuSprites[1].setAnimationCode(2);
      menuSprites[5].setAnimationCode(5);
      menuSprites[6].setAnimationCode(6);
      menuSprites[0].getBounds();
      healthBarBounds = menuSprites[3].getBounds();
      menuSprites[1].getBounds();
      int module = spriteSheets[3].getFrameId(2, 0);
      healthBarBounds[1] = screenHeight - spriteSheets[3].getAnchorY(module);
      healthBarBounds[3] = spriteSheets[3].frameHeight(2, 0);
   }

   /**
    * Both branches use unit 0; only the animation code changes, 1 when active and 0 otherwise.
    */
   private static void setMenuIcon(boolean active) {
      Unit icon;
      int code;
      if (active) {
         icon = menuSprites[0];
         code = 1;
      } else {
         icon = menuSprites[0];
         code = 0;
      }

      icon.setAnimationCode(code);
   }

   /**
    * The HUD icon switches to its active code when the player's actorType is 17.
    */
   private static void updateMenuPositions() {
      setMenuIcon(Unit.player.actorType == 17);
      if (Unit.activeCutscene < 0 || Unit.fadeCounter != 3) {
         // All HUD units are anchored at the camera's left edge, 4 pixels (4096 units) above the
         // screen bottom, and the offsets below are added to that anchor.
         int baseY = cameraY + (screenHeight << 10) - 4096;

         for(int index = 0; index < 9; ++index) {
            menuSprites[index].posX = cameraX;
            menuSprites[index].posY = baseY;
         }

         // Shift binds looser than minus, so the whole pixel offset is converted to fixed-point;
         // on a 240-pixel screen this is 240 - 30 = 210 pixels right, and the next line lifts the
         // unit by screenHeight - 10 pixels.
         menuSprites[5].posX += screenWidth - 3 * (10 * screenWidth / 240) << 10;
         menuSprites[5].posY -= screenHeight - 10 * screenWidth / 240 << 10;
         menuSprites[6].posX += screenWidth - 3 * (10 * screenWidth / 240) << 10;
         menuSprites[6].posY -= screenHeight - 10 * screenWidth / 240 << 10;
         if (gameState == 1 && !Unit.swapped) {
            // Fill percent falls linearly as countdownTicks grows toward 1500; for example, countdownTicks 750
            // gives 50.
            int fill = 100 - countdownTicks * 100 / 1500;
            int ticks = (int)(frameTick - Unit.idleStartFrame);
            Unit gauge;
            int code;
            // blink the gauge while idle or when it is nearly full
            if (Unit.currentAction == 0 && ticks > 15 && ticks % 4 < 2 || fill > 75 && ticks % 4 < 2) {
               menuSprites[5].setAnimationCode(7);
               gauge = menuSprites[6];
               code = 8;
            } else {
               menuSprites[5].setAnimationCode(5);
               gauge = menuSprites[6];
               code = 6;
            }

            gauge.setAnimationCode(code);
         }
      }

   }

   /**
    * Centres the frame panel (frame 5) on the bar (frame 6) under unit 5. The fill rectangle
    * starts percent of the bar height down, so with a 40-pixel bar and percent 25 it starts 10
    * pixels down, while 0 covers the bar from its top.
    */
   private static void drawProgressBar(Screen view, int percent) {
      int barWidth = spriteSheets[3].frameWidth(6, 0);
      int barHeight = spriteSheets[3].frameHeight(6, 0);
      int frameWidth = spriteSheets[3].frameWidth(5, 0);
      int frameHeight = spriteSheets[3].frameHeight(5, 0);
      int barX = (menuSprites[5].posX - cameraX >> 10) - (barWidth >> 1);
      int module = spriteSheets[3].getFrameId(6, 0);
      int barY = (menuSprites[5].posY - cameraY >> 10) + 4 - spriteSheets[3].getAnchorY(module);
      drawPanel(view.graphics, barX - (frameWidth - barWidth) / 2, barY - (frameHeight - barHeight) / 2, frameWidth, frameHeight);
      // Saves the panel's bottom edge; drawHud places the message counter 18 pixels below it,
      // using the value from the previous frame because the message is drawn before this call.
      hudBottomY = frameHeight + barY - (frameHeight - barHeight) / 2;
      view.graphics.setClip(0, 0, screenWidth, screenHeight);
      menuSprites[5].draw(view);
      view.setClip(barX, barY, barWidth, barHeight);
      view.graphics.setColor(13133824);
      view.graphics.fillRect(barX, barY + percent * barHeight / 100, barWidth, barHeight);
      view.graphics.setClip(0, 0, screenWidth, screenHeight);
      menuSprites[6].draw(view);
   }

   /**
    * Draws the 20-pixel bottom strip, the health bar, the progress bar, the header and the kill
    * counter into the camera. redrawNeeded is forced true on entry, so every redrawNeeded branch
    * below runs on each call.
    */
   private static void drawHud(Screen view) {
      redrawNeeded = true;
      if (messageActive) {
         TextAudio.setSpacing(-1);
         TextAudio.seekFontFrame(0);
         String counter = "" + Unit.collectedCount + " / " + Unit.remainingItems;
         int halfWidth = textWidth(counter);
         int textY = 2 * TextAudio.height;
         if (gameState == 1 && !Unit.swapped) {
            textY = hudBottomY + 18;
         }

         drawPanel(view.graphics, screenWidth / 2 - halfWidth, textY, halfWidth << 1, TextAudio.height);
         // messageTicks counts down once per call, so the counter text shows for two calls and
         // hides for two, and the message ends when the count goes below zero.
         if (messageTicks % 4 < 2) {
            TextAudio.drawString(view.graphics, counter, screenWidth / 2, textY, Graphics.HCENTER);
         }

         --messageTicks;
         if (messageTicks < 0) {
            messageActive = false;
            coinIconFrame = 0;
            resetRedraw();
         }
      }

      view.graphics.setColor(0);
      view.graphics.setClip(0, screenHeight - 20, screenWidth, 20);
      if (redrawNeeded) {
         view.graphics.fillRect(0, screenHeight - 20, screenWidth, 20);
      }

      if (Unit.activeCutscene < 0 || Unit.fadeCounter != 3) {
         if (redrawNeeded) {
            int panelHeight = spriteSheets[3].frameHeight(0, 0);
            view.setClip(0, screenHeight - spriteSheets[3].getAnchorY(0), screenWidth, panelHeight);
            menuSprites[0].draw(view);
         }

         if (redrawNeeded || Unit.health != lastDrawnHealth) {
            // The health scale is 200; with a 100-pixel bar, health 50 fills 25 pixels. Any
            // nonzero health that rounds to 0 is raised to 1 pixel so it stays visible.
            int newWidth = (healthBarBounds[2] - healthBarBounds[0] >> 10) * Unit.health / 200;
            int oldWidth = (healthBarBounds[2] - healthBarBounds[0] >> 10) * lastDrawnHealth / 200;
            int newFill = newWidth == 0 && Unit.health != 0 ? 1 : newWidth;
            int oldFill = oldWidth == 0 && Unit.health != 0 ? 1 : oldWidth;
            Unit[] sprites;
            int spriteIndex;
            if (redrawNeeded) {
               view.setClip((healthBarBounds[0] >> 10) + newFill, screenHeight - 20, (healthBarBounds[2] >> 10) - newFill, 20);
               menuSprites[2].draw(view);
               view.setClip(healthBarBounds[0] >> 10, screenHeight - 20, newFill, 20);
               sprites = menuSprites;
               spriteIndex = 3;
            } else {
               // On a partial update, only the strip between the old and new fill is repainted,
               // with the fill sprite when health rose or the empty sprite when it fell.
               view.setClip((healthBarBounds[0] >> 10) + Math.min(newFill, oldFill), screenHeight - 20, Math.abs(newFill - oldFill), 20);
               if (newFill > oldFill) {
                  sprites = menuSprites;
                  spriteIndex = 3;
               } else {
                  sprites = menuSprites;
                  spriteIndex = 2;
               }
            }

            sprites[spriteIndex].draw(view);
            view.setClip(0, screenHeight - 20, screenWidth, 20);
            menuSprites[1].draw(view);
            lastDrawnHealth = Unit.health;
         }

         view.setClip(0, screenHeight - 20, screenWidth, 20);
         if (gameState == 1 && !Unit.swapped) {
            drawProgressBar(view, 100 - countdownTicks * 100 / 1500);
         }

         TextAudio.setSpacing(-1);
         TextAudio.seekFontFrame(0);
         if (redrawNeeded) {
            hudX = 0;
            int headerWidth = TextAudio.measureWidth(TextAudio.getPage(20));
            hudX = drawHeader(view.graphics, 1, 20, headerWidth);
         }

         // Clears the header area on the right while the enemy count is between 1 and 19 or a
         // level is active.
         if (Unit.transitionTimer < 20 && Unit.transitionTimer > 0 || Unit.activeCutscene >= 0) {
            view.graphics.setColor(0);
            view.graphics.fillRect(screenWidth - hudX, screenHeight - 20, hudX, 20);
         }

         if (redrawNeeded || Unit.collectedCount != lastDrawnCollected || messageActive) {
            byte[] sample = TextAudio.encodeText("10/10");
            int iconWidth = spriteSheets[36].frameWidth(24, 0);
            int sampleWidth = TextAudio.measureWidth(sample);
            view.graphics.setColor(0);
            view.graphics.setClip(0, screenHeight - 20, screenWidth, 20);
            menuSprites[1].draw(view);
            TextAudio.drawString(view.graphics, "" + Unit.collectedCount + "/" + Unit.remainingItems, screenWidth - hudX - 0, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
            view.graphics.setClip(0, 0, screenWidth, screenHeight);
            int frameCount = spriteSheets[36].getFrameCount(24);
            spriteSheets[36].drawFrame(view.graphics, 24, coinIconFrame, screenWidth - hudX - sampleWidth - 0 - (iconWidth >> 1), screenHeight, 0);
            // While the message is active, the coin icon advances one animation frame per redraw
            // and wraps to 0 at the sheet's frame count.
            if (messageActive) {
               ++coinIconFrame;
               if (coinIconFrame == frameCount) {
                  coinIconFrame = 0;
               }
            }

            lastDrawnCollected = Unit.collectedCount;
         }

         redrawNeeded = false;
      }
   }

   /**
    * Opens the dialogue box in state 0 and lays out items to the box width. A first item in
    * 127..140 or 103..113 sets battleNoEnemy, which drops the speech bubbles and the early-skip
    * key. The row count is at most 2, or as many lines as fit in full-screen mode. battleBarHeight
    * is a third of the box height because the box grows in three steps.
    */
   public static void startBattle(int[] items, int target, boolean fullScreen, boolean flag) {
      TextAudio.setSpacing(-1);
      battleMode = fullScreen;
      setState(20);
      battleState = 0;
      battleStep = 0;
      battleRect = items;
      itemStyle = 0;
      layoutMenuItemsWithMode(battleRect, screenWidth - 8 - 4, true);
      battleScroll = 0;
      battleTop = 4;
      battleTarget = target;
      battleFlag = flag;
      TextAudio.setSlotMessage(11, 102);
      TextAudio.setSlotMessage(16, 126);
      battleNoEnemy = false;
      if (126 < items[0] && items[0] <= 140 || 102 < items[0] && items[0] <= 113) {
         battleNoEnemy = true;
      }

      if (!battleMode && battleTarget != 1000 && !battleNoEnemy) {
         battleRows = Math.min(2, itemCount);
         battleRowHeight = TextAudio.height * battleRows + 7;
         if (battleTarget >= 0 && battleTarget != 1000) {
            Unit actor = Unit.findUnitById(battleTarget);
            int[] bounds = actor.getBounds();
            int actorX = ((bounds[2] + bounds[0] >> 1) - cameraX) >> 10;
            int actorY = (bounds[1] - cameraY >> 10) + 4;
            // The box sits 48 pixels plus its own height above the actor's top, but never above y
            // 4.
            int top = actorY - 48 - battleRowHeight;
            if (top > battleTop) {
               battleTop = top;
            }

            int boxY = battleTop + battleRowHeight;
            int boxX = screenWidth >> 1;

            // three bubbles placed between the actor and the text box
            for(int step = 0; step < 3; ++step) {
               int near = step + 1;
               int far = 3 - step;
               battleXs[step] = (actorX * far + boxX * near) / 4;
               battleYs[step] = (actorY * far + boxY * near) / 4;
            }
         }
      } else {
         battleRows = fullScreen ? (screenHeight - 16 - 4) / TextAudio.height : Math.min(2, itemCount);
         battleRowHeight = TextAudio.height * battleRows + 4;
      }

      battleBarHeight = battleRowHeight / 3;
   }

   /**
    * A shadow rectangle is filled one pixel further right and down per bubble before each bubble
    * frame (26, 27, 28) is drawn at the interpolated points from startBattle.
    */
   private static void drawBattleSprites(Graphics g) {
      if (battleTarget >= 0 && battleTarget != 1000 && !battleNoEnemy) {
         for(int step = 0; step < 3; ++step) {
            int width = spriteSheets[36].frameWidth(26 + step, 0);
            int height = spriteSheets[36].frameHeight(26 + step, 0);
            g.setColor(13391);
            g.fillRect(battleXs[step] - (width >> 1) + step + 1, battleYs[step] - (height >> 1) + step + 1, (width >> 1) + step + 2, (height >> 1) + step + 2);
            spriteSheets[36].drawFrame(g, 26 + step, 0, battleXs[step], battleYs[step], 0);
         }

      }
   }

   /**
    * State 0 grows battleStep to 3 over three calls and then waits in state 1. State 2 shrinks the
    * box back to 0, clears the items and switches to state 101. Key 8192 jumps to closing unless
    * battleNoEnemy; from state 0 it closes after a single step.
    */
   private static void updateBattleState() {
      switch(battleState) {
      case 0:
         if (!battleNoEnemy && wasKeyPressed(8192L, 8192L)) {
            battleStep = 1;
            battleState = 2;
            Unit.cutsceneHold = true;
            return;
         }

         ++battleStep;
         if (battleStep < 3) {
            break;
         }

         battleStep = 3;
         battleState = 1;
         break;
      case 1:
         if (battleNoEnemy) {
            // Blinks the two text pages on a 6-frame cycle, showing them for 3 frames and blanking
            // them for 3.
            if (frameTick % 6L < 3L) {
               TextAudio.setSlotMessage(11, 102);
               TextAudio.setSlotMessage(16, 126);
            } else {
               TextAudio.setSlotText(11, " ");
               TextAudio.setSlotText(16, " ");
            }
         }

         if (!battleNoEnemy && wasKeyPressed(8192L, 8192L) && (battleScroll + battleRows < itemCount || Unit.activeCutscene >= 0)) {
            battleState = 2;
            Unit.cutsceneHold = true;
            return;
         }

         // Key mask 20512 pages forward by battleRows, or starts closing when the last page is
         // already shown; setHoldTimer(3) runs after either path.
         if (wasKeyPressed(20512L, 20512L)) {
            if (battleScroll + battleRows < itemCount) {
               battleScroll += battleRows;
            } else {
               battleState = 2;
               resetRedraw();
            }

            setHoldTimer(3);
            return;
         }
         break;
      case 2:
         --battleStep;
         if (battleStep <= 0) {
            battleRect = null;
            battleNoEnemy = false;
            setState(101);
            resetRedraw();
         }
      }

   }

   /**
    * The box is battleStep thirds of the usable width and stays centred as it grows; with
    * screenWidth 248 a third is 80, so step 1 draws 80 pixels wide at x 84, centred on 124.
    */
   private static void drawBattleScreen(Graphics g) {
      g.setClip(0, 0, screenWidth, screenHeight);
      int boxWidth = (screenWidth - 8) / 3 * battleStep;
      int boxHeight = battleBarHeight * battleStep;
      paintGame(g);
      drawHud(camera);
      switch(battleState) {
      case 0:
      case 2:
         if (Unit.activeCutscene < 0 || Unit.cutsceneFadeIn[Unit.activeCutscene]) {
            drawFade(g, 24);
         }

         drawBlinkPanel(g, 4 + ((3 - battleStep) * ((screenWidth - 8) / 3) >> 1), battleTop + (battleBarHeight * (3 - battleStep) >> 1), boxWidth, boxHeight, battleFlag);
         return;
      case 1:
         drawFade(g, 24);
         drawBattleSprites(g);
         lastScroll = battleScroll;
         itemStyle = 0;
         TextAudio.setSpacing(-1);
         drawScrollableList(g, 6, battleTop + 2, screenWidth - 8 - 4, battleRows, true, battleFlag);
         TextAudio.setSpacing(-1);
         TextAudio.seekFontFrame(0);
         drawHeader(g, 0, 81, TextAudio.measureWidth(TextAudio.getPage(81)));
      // The open-box case falls through into default, which does nothing.
      default:
      }
   }

   /**
    * Fills equal black bars of barHeight at the top and bottom of the screen; the header is drawn
    * only for bars at least 10 pixels tall and when battleNoEnemy is off.
    */
   public static void drawFade(Graphics g, int barHeight) {
      int topHeight = barHeight;
      int bottomHeight = barHeight;
      g.setColor(0);
      g.setClip(0, 0, screenWidth, screenHeight);
      g.fillRect(0, 0, screenWidth, topHeight);
      g.fillRect(0, screenHeight - bottomHeight, screenWidth, bottomHeight);
      if (barHeight >= 10) {
         TextAudio.setSpacing(-1);
         TextAudio.seekFontFrame(0);
         if (!battleNoEnemy) {
            drawHeader(g, 1, 158, TextAudio.measureWidth(TextAudio.getPage(158)));
         }

      }
   }

   /**
    * Every handler clears the pending track and calls resetCanvasState, and tickFrame runs after
    * any of them.
    */
   private static void updateScene() {
      switch(stageIndex) {
      case 0:
      case 1:
      case 5:
         menuScene();
         break;
      case 2:
      case 3:
      case 4:
         battleScene();
         break;
      case 6:
         shopScene();
         break;
      case 7:
         cutsceneScene();
         break;
      case 8:
      case 9:
         endScene();
         break;
      default:
         idleScene();
      }

      tickFrame();
   }

   private static void idleScene() {
      resetCanvasState();
      sceneTrack = -1;
   }

   private static void menuScene() {
      resetCanvasState();
      sceneTrack = -1;
   }

   private static void battleScene() {
      resetCanvasState();
      sceneTrack = -1;
   }

   private static void shopScene() {
      resetCanvasState();
      sceneTrack = -1;
   }

   private static void cutsceneScene() {
      resetCanvasState();
      sceneTrack = -1;
   }

   private static void endScene() {
      resetCanvasState();
      sceneTrack = -1;
   }

   public static void restartGame() {
      resetCanvasState();
      tickFrame();
   }

   /**
    * sceneReady stops a repeat run until resetCanvasState clears it again.
    */
   private static void initOnce() {
      if (!sceneReady) {
         resetCanvasState();
         tickFrame();
         sceneReady = true;
      }
   }

   private static void resetDisplay() {
      resetCanvasState();
   }

   private static void tickClock() {
      tickFrame();
   }

   /**
    * Plays the pending track only when one is set, -1 meaning none.
    */
   private static void clearSelection() {
      if (sceneTrack != -1) {
         TextAudio.playTrack(sceneTrack, -1);
      }

      tickFrame();
   }

   private static void ignoreFlag(boolean flag) {
   }

   /**
    * Clearing sceneReady here lets initOnce run its setup again.
    */
   private static void resetCanvasState() {
      TextAudio.stopPlayback(true);
      sceneTrack = -1;
      sceneReady = false;
   }

   /**
    * Both images open the "i" packs by imagePackBounds, decode their own resource (0 here, 1 in loadStartupImage)
    * into a new decoder, and then clear the text cache.
    */
   private static void loadFooterImage() {
      footerImage = new FrameDecoder();
      openResourceSet("i", 2, imagePackBounds);
      byte[] bytes = ResourceArchive.read(0);
      footerImage.decode(bytes, 0, false);
      closeResourceSet();
   }

   private static void loadStartupImage() {
      startupImage = new FrameDecoder();
      openResourceSet("i", 2, imagePackBounds);
      byte[] bytes = ResourceArchive.read(1);
      startupImage.decode(bytes, 0, false);
      closeResourceSet();
   }

   private static void advanceClock() {
      tickFrame();
   }

   /**
    * Fills the sky band to the height of sprite sheet 5's first frame, fills a gradient over the
    * rest, then draws that sprite centred horizontally at the top.
    */
   public static void drawBackground(Graphics g) {
      int skyHeight = spriteSheets[5].frameHeight(0, 0);
      g.setColor(8030865);
      g.fillRect(0, 0, screenWidth, skyHeight);
      fillGradient(g, 0, skyHeight, screenWidth, screenHeight - skyHeight, 8030865, 5, 20);
      spriteSheets[5].drawFrameId(g, 0, screenWidth >> 1, 0, 0);
   }

   private static void drawScene(Graphics g) {
      camera.bind(g);
      camera.setClip(0, 0, screenWidth, screenHeight);
      // Mode 15 fills black and mode 16 fills grey onto g, while other modes paint the background
      // into the camera's own graphics.
      if (currentMode == 15) {
         g.setColor(0);
         g.fillRect(0, 0, screenWidth, screenHeight);
      } else if (currentMode == 16) {
         g.setColor(4473924);
         g.fillRect(0, 0, screenWidth, screenHeight);
      } else {
         drawBackground(camera.graphics);
      }

   }

   /**
    * Modes 15 and 16 freeze animation; otherwise every non-null slot advances one frame except the
    * last slot, which the loop stops before.
    */
   private static void animateMenuUnits() {
      if (currentMode != 15) {
         if (currentMode != 16) {
            for(int index = 0; index < menuUnits.length - 1; ++index) {
               if (menuUnits[index] != null) {
                  menuUnits[index].advanceFrame();
               }
            }

         }
      }
   }

   /**
    * A transition already running is not restarted or lengthened.
    */
   public static void startTransition(int duration) {
      if (!inMenu) {
         offsetX = 2;
         offsetY = 2;
         transitionTime = duration;
         transitionLeft = transitionTime;
         inMenu = true;
      }
   }

   /**
    * elapsed is subtracted from the remaining time each call; once it reaches zero or below, the
    * shake stops and the HUD is forced to redraw.
    */
   private static void updateTransition(long elapsed) {
      if (inMenu) {
         transitionLeft = (int)(transitionLeft - elapsed);
         if (transitionLeft > 0) {
            // random screen shake within shakeRange
            offsetX = 0 + (random.nextInt() & Integer.MAX_VALUE) % (shakeRange - 0 + 1) - shakeRange / 2;
            offsetY = 0 + (random.nextInt() & Integer.MAX_VALUE) % (shakeRange - 0 + 1) - shakeRange / 2;
         } else {
            inMenu = false;
            redrawNeeded = true;
         }

      }
   }

/*
 * Builds and paints the game's menu screens on a Canvas, keeping all state in static fields that
 * every method shares. changeMode switches to a numbered mode and makes that mode's row of
 * pageLayout the live item list. It first records the previous mode and cursor in the history
 * arrays, then applies mode-specific visibility bits, recomputes how many rows fit on screen and
 * counts the visible items. drawMenu must run after changeMode because it reads itemFlags,
 * selectableCount, visibleRows and firstSelectable. It paints the title panel, a scrolling window of
 * items that keeps the cursor in view, footer labels, stats and scroll arrows. Most sizes scale
 * with screenHeight against a 320-pixel reference, as in (screenHeight * 6) / 320.
 */


/**
 * Every field and method is static, so any instance or caller reads and writes the same shared
 * values.
 */
    /**
     * countSelectable sets this to the number of items on the current page without bit 16;
     * drawMenu scrolls only when it exceeds visibleRows.
     */
    public static int selectableCount;
    
    /**
     * Index of the first item without bit 16, or -1 when every item is hidden.
     */
    public static int firstSelectable;
    /**
     * In mode 7, -1 or 1 selects the alternate left or right arrow frame; drawMenu resets it to 0,
     * so that frame shows for one draw only.
     */
    public static int arrowDir;
    /**
     * Counts down once per drawScrollArrows call while its overlay is drawn; changeMode clears it,
     * as it does bonusFlashTimer.
     */
    public static int hitFlashTimer;
    public static int bonusFlashTimer;
    /**
     * Extra vertical space from changeMode when mode 7 drops a row to make the count even;
     * drawMenu and drawScrollArrows shift content by half of it.
     */
    public static int rowPad;
    public static byte rowHeightUnits;
    /**
     * Number of item rows drawMenu draws before it must scroll; changeMode never lets it fall
     * below 2.
     */
    public static int visibleRows;
    /**
     * Index into itemFlags of the first row drawMenu draws.
     */
    public static int firstVisible;
    
    /**
     * True when the last layout overflowed and was redone narrower by scrollOffset to leave room
     * for the scroll bar.
     */
    public static boolean hasSaved;
    
    public static int[] menuOptions;
    /**
     * One row per mode: entry 0 is the title page, entries 1 to length-3 are items and the last
     * two are footer labels; bit 16 hides an entry.
     */
    /**
     * Per mode, the page id shown on each row; pageFlags holds the action code run for the same
     * row.
     */
    public static int[][] pageLayout;
    
    /**
     * Holds the same array as pageLayout[currentMode], not a copy, so bits that changeMode sets
     * through pageLayout show here.
     */
    /**
     * Rows whose entry has bit 0x10000 set are skipped by cursor movement. Its length also fixes
     * which pageFlags entries the soft keys run (length - 2 and length - 1).
     */
    public static int[] itemFlags;
    /**
     * optionIds and menuIds are history stacks with the newest value at index 0; resetSelection
     * assumes each has at least three entries.
     */
    public static int[] optionIds;
    public static int[] menuIds;
    /**
     * In mode 2, leftHints and rightHints are indexed by cursorIndex - 1 to size the left and right
     * footer labels.
     */
    public static byte[][] leftHints;
    public static byte[][] rightHints;

    public static short[] tileIds;

    private static final int[][] keyCodeMap;

    
    /**
     * Does nothing outside menus; otherwise it clears the whole screen to black, shifts the origin
     * by offsetX and offsetY, and requests a redraw.
     */
    private static void beginFrame(Graphics graphics)
    {
        if(inMenu == false)
            return;
        
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, GameApp.screenWidth, GameApp.screenHeight);
        
        graphics.translate(GameApp.offsetX, GameApp.offsetY);

        redrawNeeded = true;
    }

    /**
     * Resets the clip before filling so an earlier clip cannot hide part of the fill, then leaves
     * the colour black for later drawing.
     */
    private static void fillScreen(Graphics graphics, int color)
    {
        graphics.setColor(color);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(0, 0, 0);
    }

    public static void clearPressedKeys()
    {
        keyState = 0L;
        repeatKeys = 0L;
    }
    
    /**
     * Sets mode and cursor to -1 and clears the three newest entries of both history stacks.
     */
    private static void resetSelection()
    {
        cursorIndex = -1;
        currentMode = -1;
        for(int i = 0; i < 3; i++)
        {
            optionIds[i] = -1;
            menuIds[i] = -1;
        }
    }
    
    
    /**
     * Shifts every entry one place toward the end, dropping the oldest, then stores value at index
     * 0; pushing 7 onto [5, 2, -1] gives [7, 5, 2].
     */
    private static void pushHistory(int value, int[] history)
    {
        for(int i = history.length - 1; i >= 1; i--)
            history[i] = history[i - 1];
        
        history[0] = value;
    }

    
    /**
     * Returns index 0 and shifts the rest toward the front, with the last slot keeping its old
     * value: [7, 5, 2] returns 7 and leaves [5, 2, 2]; a negative head such as -1 returns 3.
     */
    private static int popHistory(int[] history)
    {
        int value = history[0];
        for(int i = 0; i < history.length - 1; i++)
            history[i] = history[i + 1];
        
        if(value < 0)
            return 3;
        
        return value;
    }
    
    
    private static void setMode(int mode, int cursorIndex)
    {
        changeMode(mode, cursorIndex, true);
    }
    /**
     * Every menu switch passes through here; setMode is the same call with history saving on.
     */
    public static void changeMode(int mode, int cursorIndex, boolean saveHistory)
    {
        hitFlashTimer = 0;
        bonusFlashTimer = 0;
        
        // Runs while currentMode still holds the mode being left, so leaving mode 16 calls
        // releaseSpriteIfLoaded(31).
        if(currentMode == 16)
            releaseSpriteIfLoaded(31);
        
        // The old mode and cursor are pushed before they are overwritten; reversing these steps
        // would record the new values instead.
        if(saveHistory)
            pushHistory(currentMode, menuIds);
        
        GameApp.currentMode = mode;
        if(saveHistory)
            pushHistory(GameApp.cursorIndex, optionIds);
        
        GameApp.cursorIndex = cursorIndex;
        // Mode 7 always opens with the cursor on entry 2, whatever argument is passed.
        if(mode == 7)
            GameApp.cursorIndex = 2;
        
        // Mode must be a valid index into pageLayout, or this line throws.
        itemFlags = pageLayout[currentMode];
        lastScroll = 0;
        itemCount = 0;
        
        setState(10);
        
        TextAudio.setSpacing(-1);
        TextAudio.seekFontFrame(0);
        
        rowPad = 0;
        // Space left after a top margin of 25 + screenHeight*20/320 and a bottom margin of 10 +
        // screenHeight*30/320, divided by the row height, minus 2; at screenHeight 320 with
        // lineHeight 20 that is (320 - 45 - 40) / 26 - 2 = 7.
        visibleRows = ((screenHeight - (25 + (screenHeight * 20) / 320) - (10 + (screenHeight * 30) / 320)) / (TextAudio.height + (screenHeight * 6) / 320)) - 2;
        if(visibleRows < 2)
            visibleRows = 2;
        
        // Mode 7 needs an even row count, so 7 becomes 6 and rowPad takes one row height, 26 in
        // the example above.
        if((GameApp.currentMode == 7) && (visibleRows % 2 != 0))
        {
            visibleRows--;
            rowPad = TextAudio.height + (screenHeight * 6) / 320;
        }

        switch(mode)
        {
        case 3:
            levelLoaded = false;
            // Item 1 is hidden exactly when menuSubstate is 0, and item 6 only when
            // TextAudio.isInfoUrlSet() returns false.
            if(menuSubstate != 0)
                pageLayout[3][1] &= ~(1 << 16);
            else
                pageLayout[3][1] |= (1 << 16);
             
            if(TextAudio.isInfoUrlSet())
                pageLayout[3][6] &= ~(1 << 16);
            else
                pageLayout[3][6] |= (1 << 16);
            break;
            
        case 6:
            // Sized once from the first mode-6 page, then reused on later entries.
            if(enabledFlags == null)
                enabledFlags = new byte[itemFlags.length];
            
            // Entry i is enabled when i <= menuStage; with menuStage 2, entries 1 and 2 get 1 and
            // later ones get 0.
            for(int i = 1; i < itemFlags.length - 2; i++)
                enabledFlags[i] = (byte)(((i - 1) > (menuStage - 1)) ? 0 : 1);
            break;
            
        case 7:
            // Item 4 of mode 7 shows only when more than one indexed pack exists.
            if(TextAudio.batchRequests.length > 1)
                pageLayout[7][4] &= ~(1 << 16);
            else
                pageLayout[7][4] |= (1 << 16);
            break;
            
        // Modes 10 and 12, like 3, 6, 7 and 15, leave itemStyle as the previous mode left it; only
        // the default case sets it to 0.
        case 10:
        case 12:
            break;
            
        case 16:
            showMenuItems(menuOptions);
            itemStyle = 1;
            break;
        
        case 14:
            ignoreFlag(true);
            itemStyle = 1;
            break;
            
        case 15:
            ignoreFlag(false);
            break;
            
        case 29:
            itemStyle = 1;
            // alternateFlag chooses between items 143 and 145 and, together with hasSaved, which
            // page starts scrolling.
            if(alternateFlag)
            {
                showSingleItem(143);
                TextAudio.startScroll(hasSaved ? 142 : 143, 65);
                TextAudio.resumeScroll();
            }
            else
            {
                showSingleItem(145);
                TextAudio.startScroll(142, 65);
                TextAudio.resumeScroll();
            }
            break;
            
        case 30:
            itemStyle = 1;
            showSingleItem(144);
            break;
            
        default:
            itemStyle = 0;
        }
        
        // Must follow the switch, because the cases above change the bit-16 flags it counts.
        countSelectable();
        rowHeightUnits = (byte)(currentMode == 7 ? 0x10 : 0x8);
    }
    
    /**
     * Counts items 1 through length-3 that lack bit 16 and records the first of them; the last two
     * entries are labels and are not counted.
     */
    private static void countSelectable()
    {
        selectableCount = 0;
        firstSelectable = -1;
        for(int i = 1; i <= itemFlags.length - 3; i++)
        {
            // entries with bit 16 set are hidden
            if((itemFlags[i] & (1 << 16)) != 0)
                continue;
            
            if(firstSelectable == -1)
                firstSelectable = i;
            
            selectableCount++;
        }
    }
    
    /**
     * Formats a count of seconds as HH:MM:SS; 3725 gives hrs 1, mins 2, secs 5 and yields
     * "01:02:05".
     */
    private static String formatTime(long value)
    {
        int secs;
        int mins;
        int hrs = (secs = (int)value) / 3600;
        mins = (secs %= 3600) / 60;
        secs %= 60;
        
        String timestamp = "";
        // Values of 24 hours or more yield null instead of a string.
        if(hrs >= 24)
            return null;
        
        // Each branch pads to two digits: above 9 as is, 1 to 9 with a leading zero, and 0 as
        // "00".
        if(hrs > 9)
            timestamp += hrs;
        else if(hrs > 0)
            timestamp += ("0" + hrs);
        else
            timestamp += "00";
        
        timestamp += ":";
        if(mins > 9)
            timestamp += mins;
        else if(mins > 0)
            timestamp += ("0" + mins);
        else
            timestamp += "00";
        
        timestamp += ":";
        if(secs > 9)
            timestamp += secs;
        else if(secs > 0)
            timestamp += ("0" + secs);
        else
            timestamp += "00";
        
        return timestamp;
    }

    
    /**
     * Half the height of the text lines that exceed 5, clamped to 0 or below; at screenHeight 320
     * with lineHeight 20 it gives ((229 / 20) - 5) * 20 / 2 = 60 and returns 0, while at
     * screenHeight 160 it gives -10 and moves the panel up.
     */
    private static int computeTopOffset()
    {
        int top;
        if((top = ((((GameApp.screenHeight - (25 + TextAudio.height + ((GameApp.screenHeight * 6) / 320))
            - (10 + ((GameApp.screenHeight * 30) / 320))) / TextAudio.height) - 5) * TextAudio.height) / 2) > 0)
            top = 0;
        
        return top;
    }
    
    
    /**
     * Only mode 14 draws anything here. It uses the same offset as computeTopOffset but without
     * the clamp, so on tall screens the five lines move down to centre.
     */
    private static void drawStats(Graphics g)
    {
        if(currentMode == 14)
        {
            TextAudio.setSpacing(-1);
            TextAudio.seekFontFrame(1);
            
            int y = 25 + TextAudio.height;
            
            y += ((((GameApp.screenHeight - (25 + TextAudio.height + ((GameApp.screenHeight * 6) / 320)) - (10 + ((GameApp.screenHeight * 30) / 320))) / TextAudio.height) - 5) * TextAudio.height) / 2;
            // playTime is divided by 10 before formatTime reads it as seconds.
            TextAudio.drawString(g, TextAudio.getPageText(86) + " : " + formatTime(playTime / 10L), GameApp.screenWidth >> 1, y, Graphics.HCENTER);
            y += TextAudio.height;
            TextAudio.drawString(g, TextAudio.getPageText(85) + " : " + bestScore, GameApp.screenWidth >> 1, y, Graphics.HCENTER);
            y += TextAudio.height;
            TextAudio.drawString(g, TextAudio.getPageText(83) + " : " + Unit.lastCollectedCount + " / " + Unit.remainingItems, GameApp.screenWidth >> 1, y, Graphics.HCENTER);
            y += TextAudio.height;
            TextAudio.drawString(g, TextAudio.getPageText(87) + " : " + killCount, GameApp.screenWidth >> 1, y, Graphics.HCENTER);
            y += TextAudio.height;
            TextAudio.drawString(g, TextAudio.getPageText(84) + " : " + coinCount, GameApp.screenWidth >> 1, y, Graphics.HCENTER);
        }
    }

    /**
     * Text is encoded first because TextRes measures encoded bytes, not Java strings.
     */
    private static int textWidth(String text)
    {
        return TextAudio.measureWidth(TextAudio.encodeText(text));
    }

    /**
     * A red bar inset 4 pixels on each side, starting 2 pixels below y and 2 pixels shorter than a
     * line.
     */
    private static void drawHighlight(Graphics graphics, int y)
    {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0xFF0000);
        graphics.fillRect(4, y + 2, (screenWidth - 8), TextAudio.height - 2);
    }
    
    /**
     * Paints one frame of the current menu in order: scene, title panel, item rows, scrolling text
     * or item list, stats, footer labels, then scroll arrows.
     */
    private static void drawMenu(Graphics graphics)
    {
        drawScene(graphics);
        int top = 25;
        int rowOffset = 0;
        TextAudio.setSpacing(-1);
        TextAudio.seekFontFrame(2);
        
        // Bit 16 is cleared so the title page id can be used even when the entry is flagged
        // hidden.
        int menu = itemFlags[0] & ~(1 << 16);
        int rows = 0;
        if(GameApp.currentMode == 15 && gameState == 1 && countdownTicks <= 0)
            menu = 149;
        
        // A title page of 146 skips the panel and title; rows stays 0, so items start at the top
        // margin.
        if(menu != 146)
        {
            // rows is the number of lines the title fills within the panel width, minus a margin
            // of 10*screenHeight/240 on each side.
            rows = TextAudio.countLines(menu, GameApp.panelWidth - ((10 * screenHeight / 240) << 1));
            // These compact modes centre title and items together; with screenHeight 320, rows 2,
            // three items and a row height of 26, top = (320 - 10 - 130) / 2 = 90.
            if((GameApp.currentMode == 10) || (GameApp.currentMode == 17)
               || (GameApp.currentMode == 15) || (GameApp.currentMode == 31)
               || (GameApp.currentMode == 4))
            {
                top = (screenHeight - (10) - ((rows + selectableCount) * (TextAudio.height + ((GameApp.screenHeight * 6) / 320)))) / 2;
            }
            
            graphics.setClip(0, 0, screenWidth, screenHeight);
            int panelHeight;
            // Mode 14 sizes the panel for at least five text lines, so the five stats from
            // drawStats fit.
            if((GameApp.currentMode == 22) || (GameApp.currentMode == 23) || (GameApp.currentMode == 24)
            || (GameApp.currentMode == 25) || (GameApp.currentMode == 26) || (GameApp.currentMode == 27)
            || (GameApp.currentMode == 28) || (GameApp.currentMode == 14))
            {
                if(GameApp.currentMode != 14)
                    panelHeight = (((GameApp.screenHeight - (25 + TextAudio.height + ((GameApp.screenHeight * 6) / 320)) - (10 + ((GameApp.screenHeight * 30) / 320))) / TextAudio.height) + rows) * TextAudio.height + ((GameApp.screenHeight * 6) / 320) - 2 + spriteSheets[36].frameHeight(10, 0);
                else
                    panelHeight = (((((GameApp.screenHeight - (25 + TextAudio.height + ((GameApp.screenHeight * 6) / 320)) - (10 + ((GameApp.screenHeight * 30) / 320))) / TextAudio.height) > 5) ? ((GameApp.screenHeight - (25 + TextAudio.height + ((GameApp.screenHeight * 6) / 320)) - (10 + ((GameApp.screenHeight * 30) / 320))) / TextAudio.height) : 5) + rows) * TextAudio.height + ((GameApp.screenHeight * 6) / 320) - 4;
            }
            else
            {
                panelHeight = ((((GameApp.screenHeight - (25 + (GameApp.screenHeight * 20) / 320) - (10 + ((GameApp.screenHeight * 30) / 320))) / (TextAudio.height + ((GameApp.screenHeight * 6) / 320))) - 2) + 2 + rows) * (TextAudio.height + ((GameApp.screenHeight * 6) / 320)) - 2;
                if((GameApp.currentMode == 10) || (GameApp.currentMode == 31) || (GameApp.currentMode == 15) || (GameApp.currentMode == 17) || (GameApp.currentMode == 4))
                    panelHeight = (rows + selectableCount) * (TextAudio.height + ((GameApp.screenHeight * 6) / 320)) - 4;
            }
            
            // Only mode 14 shifts the panel by computeTopOffset, which is never positive.
            drawPanel(graphics, 4, top + 2 + (GameApp.currentMode == 14 ? (computeTopOffset()) : 0), 
                    GameApp.panelWidth, panelHeight);
            // Non-compact modes draw the title in upper case by decoding, upper-casing and
            // re-encoding it; mode 2 draws no title, and mode 14 uses the full panel width from x
            // = 4.
            if((GameApp.currentMode != 10) && (GameApp.currentMode != 17) 
            && (GameApp.currentMode != 4) && (GameApp.currentMode != 15)
            && (GameApp.currentMode != 31))
            {
                if(GameApp.currentMode != 14)
                {
                    if(GameApp.currentMode != 2)
                        TextAudio.drawTextBox(graphics, TextAudio.encodeText(TextAudio.decodeText(TextAudio.getPage(menu)).toUpperCase()), 4 + ((10 * screenHeight) / 240), top + (GameApp.currentMode == 14 ? (computeTopOffset()) : 0),
                        GameApp.panelWidth - ((10 * screenHeight)/ 240 << 1), 5 + (rows * TextAudio.height), 0, Graphics.HCENTER | Graphics.VCENTER);          
                }
                else
                {
                    TextAudio.drawTextBox(graphics, TextAudio.encodeText(TextAudio.decodeText(TextAudio.getPage(menu)).toUpperCase()), 4, top - 1 + (GameApp.currentMode == 14 ? (computeTopOffset()) : 0),
                    GameApp.panelWidth, 5 + (rows * TextAudio.height), 0, Graphics.HCENTER | Graphics.VCENTER);
                }    
            }
            else
                TextAudio.drawMessageBox(graphics, menu, 4 + ((10 * screenHeight) / 240), top,
                GameApp.panelWidth - ((10 * screenHeight)/ 240 << 1), 5 + (rows * TextAudio.height), 0, Graphics.HCENTER | Graphics.VCENTER);
        }
        
        // First item row sits one title height plus a small gap below top, shifted down by half of
        // rowPad.
        int y = (top) + (rows * TextAudio.height + ((GameApp.screenHeight * 6) / 320));
        y += rowPad / 2;
        if((GameApp.currentMode == 10) || (GameApp.currentMode == 31)
            || (GameApp.currentMode == 15) || (GameApp.currentMode == 17)
            || (GameApp.currentMode == 4))
        {
           y -= 2;
        }
        else
        {
            y += spriteSheets[36].frameHeight(10, 0) + (GameApp.screenHeight * 6) / 320;
            // When items do not fill visibleRows, half the unused height is added to centre them;
            // 7 rows with 3 items adds (4 * 26 - 2) / 2 = 51.
            if(GameApp.visibleRows > GameApp.selectableCount)
                y += (((GameApp.visibleRows - GameApp.selectableCount) * (TextAudio.height + ((GameApp.screenHeight * 6) / 320))) - 2) / 2;
        }
         
        // choose the first row to draw so that the cursor stays in view
        firstVisible = 1;
        if(GameApp.selectableCount > GameApp.visibleRows)
        {
            // window is how many rows above the cursor stay visible; visibleRows 6 gives 3,
            // reduced to 2 because 6 is even and above 2.
            int window = GameApp.visibleRows >> 1;
            if((GameApp.visibleRows > 2) && ((GameApp.visibleRows % 2) == 0))
                window--;
            
            int hiddenBefore = 0;
            int above = 0;
            int below = 0;
            // Counts visible items above and below the cursor, plus hidden entries lying within
            // window places before it.
            for(int i = firstSelectable; i < itemFlags.length - 2; i++)
            {
                if((itemFlags[i] &( 1 << 16)) != 0)
                {
                    if((i < cursorIndex) && (i >= (cursorIndex - window)))
                        hiddenBefore++;
                }
                else
                {
                    if(i < cursorIndex)
                        above++;
                    else if(i > cursorIndex)
                        below++;
                    if(firstSelectable == -1)
                        firstSelectable = i;
                }
            }
            
            int offset;
            int rowsBefore;
            // Near the top the list starts at the first item; near the end the last item fills the
            // bottom row; otherwise the cursor sits window rows down.
            if(above <= window)
            {
                offset = cursorIndex;
                rowsBefore = above;
            }
            else
            {
                if(below < (GameApp.visibleRows - window) - 1)
                {
                    offset = cursorIndex + below;
                    rowsBefore = GameApp.visibleRows - 1;
                }
                else
                {
                    offset = cursorIndex;
                    rowsBefore = window;
                }
            }
            // Items 1 to 10 with no hidden entries, visibleRows 6 and window 2: cursor 5 gives
            // firstVisible 3, showing items 3 to 8; cursor 9 has below 1 < 3, so it gives 10 - 5 =
            // 5, showing items 5 to 10.
            firstVisible = offset - rowsBefore - hiddenBefore;
        }
        
        byte drawn = 0;
        // Hidden entries are skipped without using up one of the visibleRows slots.
        for(int i = firstVisible; (i < itemFlags.length - 2) && (drawn < GameApp.visibleRows); i++)
        {
            int page;
            if(((page = itemFlags[i]) & (1 << 16)) == 0)
            {
                drawn++;
                int frame;
                if(GameApp.cursorIndex == i)
                {
                    TextAudio.setSpacing(-1);
                    frame = 1;
                }
                else
                {
                    TextAudio.setSpacing(-1);
                    frame = 0;
                }
                TextAudio.seekFontFrame(frame);
                
                if(GameApp.cursorIndex == i)
                {
                    // In mode 7 the highlight is drawn only when more than one pack exists, and
                    // the side arrows appear on every cursor row except entry 4.
                    if(GameApp.currentMode == 7)
                    {
                        if(TextAudio.batchRequests.length > 1)
                            drawHighlight(graphics, y);

                        TextAudio.drawMessage(graphics, page, GameApp.screenWidth >> 1, y, Graphics.HCENTER);
                        if((GameApp.currentMode == 7) && (GameApp.cursorIndex != 4))
                        {
                            int arrowY = y + (TextAudio.height >> 1);
                            int leftArrow = GameApp.arrowDir == -1 ? 30 : 29;
                            spriteSheets[36].drawFrame(graphics, leftArrow, 0, ((10 * screenHeight) / 240) + ((8 * screenWidth) / 240), arrowY, 0);
                            
                            int rightArrow = GameApp.arrowDir == 1 ? 32 : 31;
                            spriteSheets[36].drawFrame(graphics, rightArrow, 0, (GameApp.screenWidth - (((10 * screenHeight) / 240) + ((8 * screenWidth) / 240))) - spriteSheets[36].frameWidth(32, 0), arrowY, 0);
                            // Cleared after drawing, so the alternate arrow frame lasts a single
                            // frame.
                            GameApp.arrowDir = 0;
                        }
                    }
                    else if(GameApp.currentMode == 6)
                    {
                        drawHighlight(graphics, y);
                        // Entries past menuStage, the ones changeMode marked disabled, get sprite
                        // frame 19 at the left edge.
                        if((GameApp.menuStage + 1) <= i)
                            spriteSheets[36].drawFrame(graphics, 19, 0, 4, y + (TextAudio.height >> 1), 0);
                        
                        TextAudio.drawMessage(graphics, page, GameApp.screenWidth >> 1, y, Graphics.HCENTER);
                    }
                    else
                    {
                        drawHighlight(graphics, y);
                        if(GameApp.currentMode == 2)
                            TextAudio.drawText(graphics, TextAudio.chapters[TextAudio.packRequests[TextAudio.batchRequests[i - 1]]], GameApp.screenWidth >> 1, y, Graphics.HCENTER);
                        else
                            TextAudio.drawMessage(graphics, page, GameApp.screenWidth >> 1, y, Graphics.HCENTER);
                    }
                }
                else
                {
                    if(GameApp.currentMode == 6)
                    {
                        if((GameApp.menuStage + 1) <= i)
                            spriteSheets[36].drawFrame(graphics, 19, 0, 4, y + (TextAudio.height >> 1), 0);
                        
                        TextAudio.drawMessage(graphics, page, GameApp.screenWidth >> 1, y, Graphics.HCENTER);
                    }
                    else
                    {
                        if(GameApp.currentMode == 7)
                        {
                            // Odd rows in mode 7 use frame 2 and move down by screenHeight*4/320;
                            // even rows use frame 0, except entry 4, which uses frame 2.
                            if((i % 2) == 1)
                            {
                                TextAudio.setSpacing(-1);
                                TextAudio.seekFontFrame(2);
                                rowOffset = (GameApp.screenHeight * 4) / 320;
                            }
                            else
                            {
                                if(i == 4)
                                {
                                    TextAudio.setSpacing(-1);
                                    TextAudio.seekFontFrame(2);
                                }
                                else
                                {
                                    TextAudio.setSpacing(-1);
                                    TextAudio.seekFontFrame(0);
                                }
                                rowOffset = 0;
                            }
                        }
                        
                        if(GameApp.currentMode == 2)
                            TextAudio.drawText(graphics, TextAudio.chapters[TextAudio.packRequests[TextAudio.batchRequests[i - 1]]], GameApp.screenWidth >> 1, y + rowOffset, Graphics.HCENTER);
                        else
                            TextAudio.drawMessage(graphics, page, GameApp.screenWidth >> 1, y + rowOffset, Graphics.HCENTER);
                    }                    
                }
                
                if(GameApp.currentMode == 6)
                    graphics.setClip(0, 0, GameApp.screenWidth, GameApp.screenHeight);
                
                // Only drawn rows advance y, matching the drawn counter.
                y += TextAudio.height + ((GameApp.screenHeight * 6) / 320);
            }
        }
        
        TextAudio.setSpacing(-1);
        TextAudio.seekFontFrame(0);
        // TextAudio.updateScroll(65) runs on every draw while itemCount is positive.
        if(GameApp.itemCount > 0)
        {
            TextAudio.updateScroll(65L);
            if((GameApp.currentMode == 29) && (TextAudio.isScrolling()))
            {
                // Draws as many text lines as the screen fits, or itemCount if that is smaller.
                int lines = ((GameApp.itemCount < (((GameApp.screenHeight - (25 + TextAudio.height + ((GameApp.screenHeight * 6) / 320)) - (10 + ((GameApp.screenHeight * 30) / 320))) / TextAudio.height)) ? GameApp.itemCount : 
                ((GameApp.screenHeight - (25 + TextAudio.height + ((GameApp.screenHeight * 6) / 320)) - (10 + ((GameApp.screenHeight * 30) / 320))) / TextAudio.height)));
                drawBlinkPanel(graphics, 4, 25 + TextAudio.height + ((GameApp.screenHeight * 6) / 320), wrapWidth, (lines * TextAudio.height), false);
                TextAudio.drawScrollText(graphics, 4, 25 + TextAudio.height + ((GameApp.screenHeight * 6) / 320), wrapWidth, TextAudio.height * (((GameApp.screenHeight - (25 + TextAudio.height + ((GameApp.screenHeight * 6) / 320)) 
                        - (10 + ((GameApp.screenHeight * 30) / 320))) / TextAudio.height)), 0, 1);
            }
            else
            {
                drawListPanel(graphics);
            }
        }
        
        drawStats(graphics);
        graphics.setClip(0, 0, GameApp.screenWidth, GameApp.screenHeight);
        // While mode 29 text is scrolling, footer labels and arrows are not drawn.
        if((GameApp.currentMode == 29) && (TextAudio.isScrolling()))
            return;
        
        int last = itemFlags.length - 2;
        int leftLabel = -1;
        int rightLabel = -1;
        int labelWidth = 0;
        // itemFlags[last] equal to 146 means no left label; in mode 6 the label also hides on a
        // disabled entry, which needs cursorIndex >= 0 to index enabledFlags.
        if((itemFlags[last] != 146) && ((GameApp.currentMode != 6) || (enabledFlags[cursorIndex] != 0)))
        {
            leftLabel = (GameApp.currentMode == 29) || (GameApp.currentMode == 30) || (GameApp.currentMode == 14) || (GameApp.currentMode == 16) ? 81 : 78;
            labelWidth = TextAudio.measureWidth(GameApp.currentMode == 2 ? leftHints[cursorIndex - 1] : TextAudio.getPage(leftLabel));
        }
        
        if(leftLabel != -1)
            drawHeader(graphics, 0, leftLabel, labelWidth);
        
        if(itemFlags[last + 1] != 146)
        {
            // Right label page is 82 in mode 14, 79 in modes 4, 10, 17, 18 and 31, and 80
            // otherwise.
            rightLabel = GameApp.currentMode == 14 ? 82 : ((GameApp.currentMode == 4) 
                || (GameApp.currentMode == 17) || (GameApp.currentMode == 18) || (GameApp.currentMode == 10) || (GameApp.currentMode == 31)) ? 79 : 80;
            labelWidth = TextAudio.measureWidth(GameApp.currentMode == 2 ? rightHints[cursorIndex - 1] : TextAudio.getPage(rightLabel));
        }
        
        if(rightLabel != -1)
            drawHeader(graphics, 1, rightLabel, labelWidth);
        
        // Arrows appear only when the items outnumber the visible rows.
        if(GameApp.selectableCount > GameApp.visibleRows)
            drawScrollArrows(graphics, true, true);
    }

    /**
     * camera.drawLayers draws to graphics first; the arrow sprites then go into camera.graphics, not
     * to graphics.
     */
    private static void drawScrollArrows(Graphics graphics, boolean above, boolean below)
    {
        int gap = rowPad / 2;
        camera.bind(graphics);
        graphics.setClip(0, 0, GameApp.screenWidth, GameApp.screenHeight);
        TextAudio.setSpacing(-1);
        TextAudio.seekFontFrame(1);
        
        if(above)
        {
            spriteSheets[36].drawFrame(camera.graphics, 10, 0, GameApp.screenWidth >> 1, 25 + TextAudio.height + ((GameApp.screenHeight * 6) / 320) + 3 + spriteSheets[36].frameHeight(10, 0) + gap, 0);
        }
        if(below)
        {
            // Bottom arrow sits just below the last of visibleRows rows, shifted by half of rowPad
            // like the top one.
            spriteSheets[36].drawFrame(camera.graphics, 12, 0, GameApp.screenWidth >> 1, 25 + ((visibleRows + 1) * (TextAudio.height + ((GameApp.screenHeight * 6) / 320))) + -1 * ((GameApp.screenHeight * 6) / 320) + 3 + spriteSheets[36].frameHeight(12, 0) + gap, 0);
        }
        
        // Flash overlays use frames 11 and 13 at the top and bottom arrow positions, and each
        // timer drops by one per call until it reaches 0.
        if(hitFlashTimer > 0)
        {
            spriteSheets[36].drawFrame(camera.graphics, 11, 0, GameApp.screenWidth >> 1, 25 + TextAudio.height + ((GameApp.screenHeight * 6) / 320) + 3 + spriteSheets[36].frameHeight(11, 0) + gap, 0);
            hitFlashTimer--;
        }
        
        if(bonusFlashTimer > 0)
        {
            spriteSheets[36].drawFrame(camera.graphics, 13, 0, GameApp.screenWidth >> 1, 25 + ((visibleRows + 1) * (TextAudio.height + ((GameApp.screenHeight * 6) / 320))) + -1 * ((GameApp.screenHeight * 6) / 320) + 3 + spriteSheets[36].frameHeight(12, 0) + gap, 0);
            bonusFlashTimer--;
        }
    }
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
    private static long lastUpdateTime;
    public static long checkpointTime;
    public static int extraCount;
    public static int pendingStage;
    public static boolean isActive;
    public static Graphics offscreenGraphics;
    public static int layoutMargin;
    /**
     * One-element id list shared by showSingleItem, so each call overwrites the previous id.
     */
    public static int[] singleId;
    /**
     * -1 means no blinking prompt; any other value makes drawScrollableList toggle page 12 as it
     * draws.
     */
    public static int pendingIndex;
    public static boolean leftAligned;
    public static boolean rightAligned;
    /**
     * Set by the mode 7 side keys just before a row's action runs; case 43 reads it.
     */
    public static boolean scrollUp;
    public static int[] warningIds;
    public static byte[][] pageFlags;
    public static int[] tutorialIds;
	/**
	 * Holds the stage counter for advanceStage, not a key code; it is incremented before dispatch,
	 * so it must start at -1 for stage 0 to run.
	 */
    public static int loadStage;

    private static void updateGameInput() {
        // Input is ignored entirely while the mode 29 text is still scrolling.
        if (currentMode == 29 && TextAudio.isScrolling()) return;
        // The retreat combination moves Unit.collectedCount into Unit.lastCollectedCount, sets menuStage 7 and
        // menuSubstate 6, and leaves for mode 3 before frameTick advances.
        if (canRetreat && (actionFlags & 0x1) != 0
                && !isKeyPressed(2L, 2L)
                && isKeyPressed(8L, 8L)) {
            Unit.lastCollectedCount = Unit.collectedCount;
            Unit.collectedCount = 0;
            menuStage = 7;
            menuSubstate = 6;
            setMode(3, 1);
            return;
        }
        // frameTick drives the prompt blink in drawScrollableList, so it only advances on frames
        // that get this far.
        frameTick++;
        animateMenuUnits();
        // In mode 15, a nonzero enemyCount below 20 counts up once per frame and swallows the rest
        // of the input. On reaching 20 it becomes -1, which is outside the range and lets input
        // through again; starting from 1 that takes 19 frames.
        if (currentMode == 15 && Unit.transitionTimer < 20
                && Unit.transitionTimer > 0) {
            Unit.transitionTimer++;
            if (Unit.transitionTimer == 20) Unit.transitionTimer = -1;
            return;
        }
        // -4 is ~3, so when flag 0x2 is set, flags 0x1 and 0x2 are both cleared for this frame.
        if ((actionFlags & 0x2) != 0) actionFlags &= -4;
        if (selectableCount > 0) {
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
        if (itemCount > (screenHeight - (25 + TextAudio.height + 6 * screenHeight / 320)
                - (10 + 30 * screenHeight / 320)) / TextAudio.height) {
            // lastScroll stops at itemCount minus that row count, so the last page shown is full.
            // The mask bit may come from either repeatKeys or keyState.
            if (lastScroll < itemCount - (screenHeight - (25 + TextAudio.height + 6 * screenHeight / 320)
                    - (10 + 30 * screenHeight / 320)) / TextAudio.height
                    && ((repeatKeys & selectByMode(0x40100, 0x40010)) != 0L
                    || (keyState & selectByMode(0x40100, 0x40010)) != 0L)) {
                lastScroll++;
            } else if (lastScroll > 0 && ((repeatKeys & selectByMode(0x20004, 0x20040)) != 0L
                    || (keyState & selectByMode(0x20004, 0x20040)) != 0L))
                lastScroll--;
        }
        // One mask runs the action stored at itemFlags.length - 2. The second runs the highlighted
        // row's action, or that same fallback when the row's action is 0. The third runs the
        // action at itemFlags.length - 1, unless levelLoaded is set and the row's action is 18.
        if ((keyState & selectByMode(4096L, 4096L)) != 0L)
            runMenuAction(pageFlags[currentMode][itemFlags.length - 2]);
        else if ((keyState & selectByMode(0x5020, 0x5020)) != 0L)
            if (pageFlags[currentMode][cursorIndex] != 0) runMenuAction(pageFlags[currentMode][cursorIndex]);
            else runMenuAction(pageFlags[currentMode][itemFlags.length - 2]);
        else if ((keyState & selectByMode(0x2000, 0x2000)) != 0L)
            if (!levelLoaded || pageFlags[currentMode][cursorIndex] != 18)
                runMenuAction(pageFlags[currentMode][itemFlags.length - 1]);
    }

    /**
     * Shows page 7 or 8 on row 2 of the mode 7 layout, depending on showHints; case 43 calls it
     * right after toggling.
     */
    private static void updateHintsRow() {
        pageLayout[7][2] = showHints ? 7 : 8;
    }

    /**
     * Every start and resume path in runMenuAction ends here: state 100, animation restarted and
     * current text stopped.
     */
    private static void resetMenuState() {
        setState(100);
        animFrame = 0;
        TextAudio.stopCurrentTrack();
    }

    /**
     * Dispatches one action code from pageFlags. Several cases call runMenuAction again, so the
     * loadStage and clearPressedKeys steps at the end can run more than once for one key press.
     */
    private static void runMenuAction(int action) {
        switch (action) {
            case 45:
                // Row 0 is the header row, so cursorIndex - 1 is the pack slot. focusSlot switches
                // language before the pack for stageIndex is loaded and the choice is saved.
                currentLevel = cursorIndex - 1;
                focusSlot(currentLevel);
                TextAudio.loadPack(1 + stageIndex);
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
                    TextAudio.setSlotText(9, new String(cheatCode2));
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
                // In mode 3 this starts state 50 with introTicks 28; in mode 12 it resumes as case
                // 18 does. Elsewhere it clears menuUnits and goes back one screen.
                if (currentMode == 12 || currentMode == 3) {
                    if (currentMode == 3) {
                        introTicks = 28;
                        setState(50);
                    } else runMenuAction(18);
                } else {
                    for (int i = 0; i < menuUnits.length; i++)
                        if (menuUnits[i] != null) menuUnits[i] = null;
                    changeMode(popHistory(menuIds), popHistory(optionIds), false);
                }
                break;
            case 4:
                // Starts an active game at the stage held in menuSubstate. levelBytes and progress
                // are cleared before the state change.
                isActive = true;
                stageIndex = menuSubstate;
                levelBytes = null;
                resetProgress();
                resetMenuState();
                break;
            case 12:
                // Only rows whose enabledFlags entry is nonzero start a game; the row number minus
                // the header row becomes stageIndex.
                if (enabledFlags[cursorIndex] != 0) {
                    isActive = false;
                    stageIndex = cursorIndex - 1;
                    levelBytes = null;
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
                // scrollUp from the side keys gives arrowDir -1 or +1. showHints is flipped, the
                // mode 7 row label updated and the setting saved.
                arrowDir = scrollUp ? -1 : 1;
                showHints = !showHints;
                updateHintsRow();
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
                        // Unit.modeDefaults to 1, 0, 0 and saves.
                        isActive = true;
                        stageIndex = 0;
                        menuStage = 0;
                        levelBytes = null;
                        resetProgress();
                        resetMenuState();
                        maxScore = 0;
                        menuSubstate = 0;
                        Unit.modeDefaults[0] = 1;
                        Unit.modeDefaults[1] = 0;
                        Unit.modeDefaults[2] = 0;
                        Unit.savedByte = 0;
                        saveGame();
                        break;
                    case 18:
                        levelBytes = null;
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
                            // savedCoinCount, killCount from savedKillCount, Unit.collectedCount from
                            // Unit.lastCollectedCount, and checkpointTime from playTicks.
                            initialized = false;
                            checkpointTime = playTicks;
                            resetMenuState();
                            bestScore++;
                            coinCount = savedCoinCount;
                            killCount = savedKillCount;
                            Unit.collectedCount = Unit.lastCollectedCount;
                        }
                        break;
                    case 10:
                        TextAudio.stopCurrentTrack();
                        setState(102);
                        break;
                    case 31:
                        TextAudio.stopCurrentTrack();
                        TextAudio.requestInfoUrl();
                        break;
                }
                break;
            case 18:
                // Resumes play at state resumeState. Unless currentState is 101, the battle list is laid
                // out again at screenWidth - 12. If battleScroll is now past the end, it moves to
                // the start of the last block: itemCount 13 with battleRows 4 gives 12.
                setHoldTimer(5);
                setState(resumeState);
                if (currentState == 101) resetRedraw();
                else {
                    TextAudio.setSpacing(-1);
                    layoutMenuItems(battleRect, screenWidth - 8 - 4);
                    if (battleScroll >= itemCount) battleScroll = (itemCount - 1) / battleRows * battleRows;
                }
                if (Unit.currentAction != 100) prepareScreen();
                break;
            case 27:
                // Same restore as the mode 15 branch of case 22.
                initialized = false;
                checkpointTime = playTicks;
                resetMenuState();
                bestScore++;
                coinCount = savedCoinCount;
                killCount = savedKillCount;
                Unit.collectedCount = Unit.lastCollectedCount;
                break;
            case 10:
                TextAudio.stopCurrentTrack();
                TextAudio.requestInfoUrl();
                break;
            case 24:
                // Unit.remainingItems is added to remainingItemsTotal before the destination is chosen.
                remainingItemsTotal += Unit.remainingItems;
                // An inactive game in mode 14 goes to mode 3 and then 6. Otherwise stage 0 opens
                // mode 16, and any other stage starts the next game at once.
                if (currentMode == 14 && !isActive) {
                    setMode(3, 2);
                    setMode(6, 1);
                } else if (stageIndex == 0) setMode(16, 1);
                else {
                    levelBytes = null;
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
        // loadStage is cleared only at state 100, while clearPressedKeys runs after every code,
        // including unknown ones.
        if (currentState == 100) loadStage = -1;
        clearPressedKeys();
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
     * Advances the saved stage of an active game only. stageIndex 0 to 5 becomes 1 to 6 and is
     * copied to menuStage and menuSubstate; from 6 it wraps to 0 with menuStage 7 and menuOptions
     * {6}. For example, 5 gives stage 6, then the next call gives stage 7 with stageIndex 0. Each
     * advance is saved.
     */
    public static void nextMenuStage() {
        if (isActive) {
            int stage;
            if (stageIndex < 6) {
                menuStage = ++stageIndex;
                stage = menuStage;
            } else {
                menuStage = 7;
                menuOptions = new int[]{6};
                stageIndex = 0;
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
        Entity spr = spriteSheets[2];
        g.setClip(x, y, w, h);
        g.setColor(color);
        g.fillRect(x, y, w, h);
        if (TextAudio.hasPage(iconId)) {
            // In mode 2 the label is the highlighted row's stored bytes, where cursorIndex - 1 is
            // the pack slot: leftHints for side 0 and rightHints for side 1. Each row's soft key
            // therefore shows the page taken from that row's own pack; other modes draw page
            // iconId.
            if (currentMode == 2) {
                if (side == 0)
                    TextAudio.drawText(g, leftHints[cursorIndex - 1], x + (w >> 1),
                            y + (h >> 1), Graphics.HCENTER | Graphics.VCENTER);
                else if (side == 1)
                    TextAudio.drawText(g, rightHints[cursorIndex - 1], x + (w >> 1),
                            y + (h >> 1), Graphics.HCENTER | Graphics.VCENTER);
            } else TextAudio.drawMessage(g, iconId, x + (w >> 1), y + (h >> 1), Graphics.HCENTER | Graphics.VCENTER);
        }
        // The clip is reset before the frame is drawn, because the frame lies outside the box.
        g.setClip(0, 0, screenWidth, screenHeight);
        drawFrame(g, x, y, w, h);
        int leftInset = spr.frameWidths[0] - spr.getAnchorX(0);
        spr.drawFrame(g, 0, 0, x, y, 0);
        int rightInset = spr.frameWidths[1] - spr.getAnchorX(1);
        spr.drawFrame(g, 1, 0, x + w, y, 0);
        int centerWidth = spr.frameWidths[4];
        spr.drawFrame(g, 4, 0, x + w / 2, y, 0);
        // The free width between the corners and the centre piece is halved, and each half is
        // filled with whole tiles, centered. With w 100, centre 10 and insets 5 and 5, span is 40;
        // tiles 12 wide give 3 tiles and start 5 + 4 / 2 = 7.
        int span = (w - centerWidth - leftInset - rightInset) / 2;
        int tileWidth = spr.partWidths[4];
        int tileOffsetY = spr.partOffsetsY[4];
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
        TextAudio.setSpacing(-1);
        TextAudio.seekFontFrame(0);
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
        return w + spriteSheets[2].partWidths[1] / 2;
    }

    /**
     * Builds the mode 2 rows: a header, one row per language pack, then two soft-key entries. With
     * 2 packs the arrays have 5 slots: 0 header, 1 and 2 packs, 3 action 21, and 4 either back
     * (action 14) or empty. flag picks action 45, which loads and goes back, or action 1, which
     * continues to state 40.
     */
    private static void buildMenuLayout(boolean flag) {
        int packCount = TextAudio.batchRequests.length;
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
        if (TextAudio.language == TextAudio.packRequests[TextAudio.batchRequests[slot]]) return;
        TextAudio.unloadPacks();
        TextAudio.setLanguage(TextAudio.packRequests[TextAudio.batchRequests[slot]]);
        TextAudio.loadPack(12);
        TextAudio.loadPack(11);
        TextAudio.loadPack(0);
    }

    /**
     * For each pack, switches language, loads packs 0 and 12, and keeps pages 78, 80 and 161 per
     * slot. The loop leaves the last pack's language and packs loaded.
     */
    private static void loadLanguageTexts() {
        leftHints = new byte[TextAudio.batchRequests.length][];
        rightHints = new byte[TextAudio.batchRequests.length][];
        languageTexts = new byte[TextAudio.batchRequests.length][];
        for (int i = 0; i < TextAudio.batchRequests.length; i++) {
            TextAudio.unloadPacks();
            TextAudio.setLanguage(TextAudio.packRequests[TextAudio.batchRequests[i]]);
            TextAudio.loadPack(0);
            TextAudio.loadPack(12);
            leftHints[i] = TextAudio.getPage(78);
            rightHints[i] = TextAudio.getPage(80);
            languageTexts[i] = TextAudio.getPage(161);
        }
    }

    /**
     * Zeroes the run counters and restarts checkpointTime from playTicks; every caller in
     * runMenuAction clears levelBytes first.
     */
    private static void resetProgress() {
        killCount = 0;
        savedKillCount = 0;
        Unit.collectedCount = 0;
        coinCount = 0;
        savedCoinCount = 0;
        playTime = 0L;
        checkpointTime = playTicks;
        bestScore = 0;
        remainingItemsTotal = 0;
        Unit.collectedCount = 0;
    }

    private static void showMenuItems(int[] itemIds) {
        // wrapWidth is passed as the wrap width.
        layoutMenuItems(itemIds, wrapWidth);
    }

    private static void showSingleItem(int itemId) {
        singleId[0] = itemId;
        layoutMenuItems(singleId, wrapWidth);
    }

    private static void layoutMenuItems(int[] itemIds, int width) {
        layoutMenuItemsWithMode(itemIds, width, false);
    }

    /**
     * Fills itemTable from index 0, one row per wrapped line, and sets itemCount to the total
     * number of lines. The second pass, with hasDecoration true, uses the narrower width and skips
     * the overflow check.
     */
    private static void layoutMenuItemsWithMode(int[] itemIds, int width,
                                                boolean hasDecoration) {
        int lineCount = 0;
        TextAudio.setSlotMessage(12, 142);
        pendingIndex = -1;
        itemCount = 0;
        for (int i = 0; i < itemIds.length; i++) {
            // While pendingIndex is still -1, each item's page is tried in turn.
            if (pendingIndex == -1)
                pendingIndex = TextAudio.indexOfPage(itemIds[i]);
            // itemTable must have a row for every wrapped line; its size is not checked here.
            lineCount = TextAudio.countLines(itemIds[i], width);
            for (int line = 0; line < lineCount; line++) {
                itemTable[itemCount + line][0] = itemIds[i];
                itemTable[itemCount + line][1] = line;
            }
            itemCount += lineCount;
        }
        hasSaved = false;
        // too many lines: lay out again, leaving room for the scroll bar
        if (!hasDecoration && itemCount > (screenHeight - (25 + TextAudio.height + 6 * screenHeight / 320)
                - (10 + 30 * screenHeight / 320)) / TextAudio.height) {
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
        drawScrollableList(g, 4, 25 + TextAudio.height + 6 * screenHeight / 320,
                wrapWidth, (screenHeight - (25 + TextAudio.height + 6 * screenHeight / 320)
                        - (10 + 30 * screenHeight / 320)) / TextAudio.height, true,
                false);
    }

    private static void drawScrollableList(Graphics g, int x, int y, int width,
                                           int visibleRows, boolean hasScrollArrows, boolean blink) {
        g.setClip(0, 0, screenWidth, screenHeight);
        int top = y;
        if (pendingIndex != -1) {
            // blinks the prompt every three frames
            if (frameTick % 6L < 3L) TextAudio.setSlotMessage(12, 142);
            else TextAudio.setSlotText(12, " \n ");
        }
        if (hasScrollArrows) {
            // The panel covers only the filled rows, at most visibleRows.
            int rows = itemCount < visibleRows ? itemCount : visibleRows;
            if (hasSaved) width -= scrollOffset;
            // In state 10, modes 22 to 28 draw no panel, and modes 29 and 30 keep the full width
            // even when a scroll bar is present.
            if (currentState == 10) {
                if (currentMode < 22 || currentMode > 28) {
                    if (currentMode == 29 || currentMode == 30)
                        drawBlinkPanel(g, x, top, width + (hasSaved ? scrollOffset : 0),
                                rows * TextAudio.height, blink);
                    else drawBlinkPanel(g, x, top, width, rows * TextAudio.height, blink);
                }
            } else drawBlinkPanel(g, x, top, width, rows * TextAudio.height, blink);
            if (hasSaved) {
                // Track segments are frame 14 of sheet 36. The first sits half a segment below the
                // top cap, the rest one segment apart, stopping before the bottom cap; one more is
                // drawn against the bottom cap to close the gap.
                int segmentHeight = spriteSheets[36].frameHeight(14, 0);
                int capHeight = spriteSheets[36].frameHeight(34, 0);
                int capWidth = spriteSheets[36].frameWidth(34, 0);
                int step = segmentHeight / 2;
                int segmentY;
                for (int pos = top + capHeight; (segmentY = pos + step) < top + rows * TextAudio.height - capHeight;
                     pos = segmentY, step = segmentHeight) {
                    spriteSheets[36].drawFrame(g, 14, 0, width + capWidth / 2 + x, segmentY, 0);
                }
                spriteSheets[36].drawFrame(g, 14, 0, width + capWidth / 2 + x,
                        top + rows * TextAudio.height - (segmentHeight >> 1) - capHeight, 0);
                int thumbHeight = spriteSheets[36].frameHeight(15, 0);
                int track = rows * TextAudio.height - thumbHeight - 2 * capHeight;
                // The thumb moves with lastScroll over its range. With 11 rows of 20 px, a thumb
                // of 20 and caps of 10, the track is 180; with 21 items the range is 10, so
                // lastScroll 5 puts the thumb 90 px down. When called from drawListPanel the
                // divisor is positive, because hasSaved implies more items than rows.
                int thumbY = top + (thumbHeight >> 1) + capHeight + track * lastScroll / (itemCount - rows);
                spriteSheets[36].drawFrame(g, 15, 0, width + capWidth / 2 + x, thumbY, 0);
                spriteSheets[36].drawFrame(g, 34, 0, width + capWidth / 2 + x, top + capHeight, 0);
                spriteSheets[36].drawFrame(g, 35, 0, width + capWidth / 2 + x,
                        top + rows * TextAudio.height - capHeight, 0);
            }
        }
        int lastPage = -1;
        // Each page is drawn once, at its first visible line, with TextAudio.drawMessageBox given the
        // starting line and the height left. Later lines of that page only advance y.
        for (int row = lastScroll; row < lastScroll + visibleRows &&
                row < itemCount; ) {
            if (itemTable[row][0] != lastPage) {
                lastPage = itemTable[row][0];
                TextAudio.drawMessageBox(g, itemTable[row][0], x, y, width,
                        (lastScroll + visibleRows - row) * TextAudio.height,
                        itemTable[row][1], itemStyle);
            }
            y += TextAudio.height;
            row++;
        }
    }

    private static void openResourceSet(String tag, int id, int[] bounds) {
        ResourceArchive.acquire(tag, id, bounds);
    }

    private static void closeResourceSet() {
        ResourceArchive.release();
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
            byte[] data = ResourceArchive.read(resourceId);
            spriteSheets[slot] = new Entity();
            spriteSheets[slot].loadFrames(data, 0);
            if (slot == 17 || slot == 0) sortTable(slot);
        }
        if (withImages) {
            byte[] data = ResourceArchive.read(resourceId + 1);
            spriteSheets[slot].palette = aspect;
            spriteSheets[slot].loadImages(data, 0);
            spriteSheets[slot].imageBank.seekFrame(aspect);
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
/*
 * A Canvas that keeps the game's shared state in static fields, runs a numbered loading sequence
 * and paints its loading screen. advanceStage moves one step per call and calls tickFrame after
 * every step, so a caller drives loading by calling it repeatedly while paintLoadingScreen draws
 * progress text. A trial check reads the app properties into startDate, maxDays and carrierId,
 * then computeTimeLeft and isExpired measure elapsed time. buildActivationCode turns that time
 * into a keyed, checksummed character code in cheatCode2.
 */
	public static long currentTime;
	public static char charsetA[];
	public static String stringsA[];
	public static char charset[];
	public static String keys[];
	/**
	 * Days, hours, minutes and seconds written by computeTimeLeft and read by isExpired and
	 * buildActivationCode.
	 */
	public static int timeLeft[];
	public static int[] startDate;
	public static int keyIndex;
	public static int carrierId;
	public static int maxDays;

	/**
	 * Gives difficulty2 only for the six listed indices when levelType is 0, and 1 for indices 22
	 * and 34 when levelType is 2. Every other combination gives 0.
	 */
	private static int getSpecialFlag(int levelIndex, int levelType, int difficulty2) {
		int result = 0;
		if (levelType == 0) {
			if ((levelIndex == 21) || (levelIndex == 25) || (levelIndex == 19)
					|| (levelIndex == 4) || (levelIndex == 22)
					|| (levelIndex == 14)) {
				result = difficulty2;
			} else {
				result = 0;
			}
		} else
			if (levelType == 2) {
				if (levelIndex == 34)
					result = 1;
				if (levelIndex == 22)
					result = 1;
			}
		return result;
	}

	// Sorts each shape's vertices by x, keeping the y values paired.
	private static void sortTable(int sheetIndex) {
		// Uses an exchange sort that is quadratic in vertex count. Null shapes are skipped, and
		// each y is swapped with its x so vertex pairs stay together.
		Entity tmpShape = spriteSheets[sheetIndex];
		for (int j = 0; j < tmpShape.shapeCount; j++) {
			short[] tmpXs = tmpShape.hitPointsX[j];
			if (tmpXs != null) {
				short[] tmpYs = tmpShape.hitPointsY[j];
				int i;
				for (i = 0; i < tmpXs.length - 1; i++) {
					for (int k = i + 1; k < tmpXs.length; k++) {
						if (tmpXs[i] > tmpXs[k]) {
							short vertexI = tmpXs[i];
							tmpXs[i] = tmpXs[k];
							tmpXs[k] = vertexI;
							vertexI = tmpYs[i];
							tmpYs[i] = tmpYs[k];
							tmpYs[k] = vertexI;
						}
					}
				}
			}
		}
	}

	private static void paintLoadingScreen(Graphics g) {
		fillScreen(g, 196909);
		fillGradient(g, 0, (screenHeight >> 1), screenWidth, ((screenHeight) >> 1),
				196909, 5, 20);
		// The frame counter drives the dots: when animFrame % 3 is 0, 1 or 2, substring(2 - that)
		// shows one, two or three dots.
		animFrame++;
		if (loadProgress > 3) {
			TextAudio.setSpacing(-1);
			TextAudio.seekFontFrame(0);
			int lineCount = TextAudio.countLines(154,
					((screenWidth >> 1) + 8));
			int textHeight = lineCount * TextAudio.height;
			TextAudio.drawMessageBox(g, 154, 0,
					(screenHeight - textHeight - 17),
					((screenWidth >> 1) + 8),
					(screenHeight), 0, Graphics.TOP | Graphics.RIGHT);
			TextAudio.drawText(g, TextAudio.encodeText("...".substring(2 - animFrame % 3)),
					((screenWidth >> 1) + 8),
					(screenHeight - 17), Graphics.BOTTOM);
		}
	}

	private static void fillGradient(Graphics g, int x, int y, int width,
			int height, int color, int colorStep, int steps) {
		int r = (color >> 16) & 0xff;
		int green = (color >> 8) & 0xff;
		int blue = color & 0xff;
		// Adds one to the band height so that steps bands cover the full height. For a height of
		// 100 and 20 steps, bands are 6 tall, and the band at 96 is clipped to 4 so nothing is
		// drawn past the area.
		int toY = height / steps + 1;
		int fromY = y;
		for (int i = 0; i < steps; i++) {
			if (fromY + toY > y + height) {
				toY = y + height - fromY;
			}
			g.setColor((r << 16) + (green << 8) + blue);
			g.fillRect(x, fromY, width, toY);
			// Only the blue channel changes per band; with a negative step it stops at zero.
			if ((blue += colorStep) < 0) {
				blue = 0;
			}
			fromY += toY;
		}
	}

	// Runs the next step of the staged loading sequence.
	private static void advanceStage() {
		// Each call runs exactly one stage. Numbers with no case, such as 13, 19, 20 and 60, do
		// nothing but still reach tickFrame.
		loadStage++;
		switch (loadStage) {
		case 0: {
			resetDisplay();
			break;
		}
		case 22: {
			if (player != null) {
				Unit.clearFormSwapAnims();
			}
			break;
		}
		case 21: {
			System.gc();
			break;
		}
		case 17: {
			resetWorld();
			break;
		}
		case 15: {
			loadLevel();
			break;
		}
		case 14: {
			loadLevelData();
			break;
		}
		case 1: {
			Unit.transitionTimer = 0;
			// Any exception while clearing or resetting is swallowed so the text bank below still
			// loads.
			try {
				GameApp.clearState();
				initState();
				leaveLevel();
			} catch (Exception e) {
			}
			TextAudio.loadPack((1 + stageIndex));
			break;
		}
		case 2: {
			levelLoaded = true;
			loadTileMap();
			break;
		}
		case 16: {
			System.gc();
			break;
		}
		case 18: {
			initMenuSprites();
			resetRedraw();
			break;
		}
		case 23: {
			openResourceSet("s", 38, spritePackBounds);
			break;
		}
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
		case 12: {
			// Stages 3 to 12 load chunks 0 to 9.
			loadChunks(gridWidth, gridHeight,
					(loadStage - 3));
			break;
		}
		case 76: {
			closeResourceSet();
			prepareScreen();
			restartScene();
			Unit.clearInput();
			break;
		}
		case 75: {
			updateScene();
			break;
		}
		case 24:
		case 25:
		case 26:
		case 27:
		case 28:
		case 29:
		case 30:
		case 31:
		case 32:
		case 33:
		case 34:
		case 35:
		case 36:
		case 37:
		case 38:
		case 39:
		case 40:
		case 41:
		case 42:
		case 43:
		case 44:
		case 45:
		case 46:
		case 47:
		case 48:
		case 49:
		case 50:
		case 51:
		case 52:
		case 53:
		case 54:
		case 55:
		case 56:
		case 57:
		case 58:
		case 59:
		case 61:
		case 62:
		case 63:
		case 64:
		case 65:
		case 66:
		case 67:
		case 68:
		case 69:
		case 70:
		case 71: {
			// Stages 24 to 71 map to sheets 0 to 47. Sheet 36 (stage 60) has no case, and sheets 0
			// and 17 are never reloaded here.
			int sheetIndex = loadStage - 24;
			if (loadedFlags[sheetIndex]
					&& (spriteSheets[sheetIndex] != null)
					&& (!spriteSheets[sheetIndex].isLoaded())) {
				if ((sheetIndex != 17) && (sheetIndex != 0)) {
					loadSpriteData(spriteResourceIds[sheetIndex], sheetIndex, false,
							true,
							getSpecialFlag(sheetIndex, gridWidth,
									gridHeight));
				}
			}
			break;
		}
		default: {
			break;
		}
		}
		tickFrame();
	}

	private static void prepareScreen() {
		clearSelection();
	}

	private static void clearState() {
		unloadTileMap();
		releaseLevelData();
		levelBytes = null;
		unloadLevel();
		// Assumes menuSprites holds at least nine entries.
		for (int i = 0; i < 9; i++) {
			menuSprites[i] = null;
		}
		advanceClock();
		System.gc();
		tickFrame();
	}

	private static void initState() {
		resetSelection();
		tickFrame();
	}

	private static void readAppProperties() {
		String str = null;
		if ((str = ((MIDlet) midlet)
				.getAppProperty("PR-STARTDATE")) != null) {
			try {
				startDate = new int[7];
				int indexOfNum = 0;
				int tmpFlag = 0;
				// Splits on '-' into at most seven numbers. A seventh dash overruns startDate and
				// any bad number throws; both are caught, leaving startDate null.
				for (int i = 0; i < str.length(); i++) {
					if (str.charAt(i) == '-') {
						startDate[tmpFlag] = Integer.parseInt(str
								.substring(indexOfNum, i).trim());
						tmpFlag++;
						indexOfNum = i + 1;
					}
				}
				startDate[tmpFlag] = Integer.parseInt(str
						.substring(indexOfNum));
			} catch (Exception e) {
				startDate = null;
			}
		}
		str = ((MIDlet) midlet)
				.getAppProperty("PR-MAXDAYS");
		// A value of -1 means no day limit, and isExpired then always returns false.
		maxDays = -1;
		if (str != null) {
			try {
				maxDays = Integer.parseInt(str.trim());
			} catch (Exception e) {
				maxDays = -1;
			}
		}
		if ((str = ((MIDlet) midlet)
				.getAppProperty("PR-CARRIERID")) != null) {
			try {
				carrierId = Integer.parseInt(str.trim());
			} catch (Exception e) {
				// An unparsable carrier id becomes 3. A missing property leaves carrierId
				// unchanged.
				carrierId = 3;
			}
		}
		keyIndex = 0;
		charset = charsetA;
		keys = stringsA;
	}

	private static void computeTimeLeft() {
		Calendar calendar = Calendar.getInstance();
		Calendar now = Calendar.getInstance();
		if (startDate != null) {
			// These are the Calendar field constants for year, month, day of month, AM/PM, hour,
			// minute and second.
			calendar.set(1, startDate[0]);
			calendar.set(2, startDate[1]);
			calendar.set(5, startDate[2]);
			calendar.set(9, startDate[3]);
			calendar.set(10, startDate[4]);
			calendar.set(12, startDate[5]);
			calendar.set(13, startDate[6]);
		} else {
			calendar.set(1, 2009);
			calendar.set(2, 10);
			calendar.set(5, 1);
			calendar.set(9, 1);
			calendar.set(10, 12);
			calendar.set(12, 0);
			calendar.set(13, 0);
		}
		long l = now.getTime().getTime()
				- calendar.getTime().getTime();
		if (l > 0L) {
			// An elapsed time of 1 day, 2 h, 30 min and 15 s yields {1, 3, 30, 15}, because the
			// hour count gets one added.
			timeLeft[0] = (int) (l / 86400000L);
			l %= 86400000L;
			timeLeft[1] = (int) (l / 3600000L) + 1;
			l %= 3600000L;
			timeLeft[2] = (int) (l / 60000L);
			l %= 60000L;
			timeLeft[3] = (int) (l / 1000L);
		} else {
			// A start time that is not in the past yields 2 * maxDays days.
			timeLeft[0] = 2 * maxDays;
			timeLeft[1] = 0;
			timeLeft[2] = 0;
			timeLeft[3] = 0;
		}
	}

	private static boolean isExpired() {
		if (maxDays == -1) {
			return false;
		}
		computeTimeLeft();
		// Returns false when more than maxDays days have passed and true while within the limit.
		if (timeLeft[0] > maxDays) {
			return false;
		}
		return true;
	}

	private static int indexOfChar(char c) {
		for (int i = 0; i < charset.length; i++) {
			if (charset[i] == c) {
				return i;
			}
		}
		return -1;
	}

	// Encodes the elapsed time and carrier id with a random key, followed by a checksum character.
	private static boolean buildActivationCode() {
		if (!alternateFlag) {
			return true;
		}
		if (!isExpired()) {
			return false;
		}
		// Each two-character pair splits a value into quotient and remainder by charset.length, so
		// values must stay below its square.
		cheatCode2[0] = charset[timeLeft[0] / charset.length];
		cheatCode2[1] = charset[timeLeft[0] % charset.length];
		cheatCode2[2] = '0';
		cheatCode2[3] = charset[timeLeft[1]];
		cheatCode2[4] = charset[timeLeft[2] / charset.length];
		cheatCode2[5] = charset[timeLeft[2] % charset.length];
		cheatCode2[6] = charset[timeLeft[3] / charset.length];
		cheatCode2[7] = charset[timeLeft[3] % charset.length];
		// Masking clears the sign bit, so the remainder lies between 0 and keys.length - 1.
		keyIndex = 0 + (random.nextInt() & Integer.MAX_VALUE)
				% (keys.length - 1 - 0 + 1);
		// Packs carrier and key into one index. With 4 keys, carrierId 3 and keyIndex 2, slot 2
		// gets charset[14].
		carrierId *= keys.length;
		carrierId += keyIndex;
		cheatCode2[2] = charset[carrierId];
		for (int i = 0; i < cheatCode2.length - 1; i++) {
			if (i == 2) {
				continue;
			}
			int charIndex = indexOfChar(cheatCode2[i]);
			int keyValue = 0;
			// Slot 2 is skipped, so key characters 0 to 6 pair with slots 0, 1 and 3 to 7. Each
			// character index is XORed with its key character's index plus one.
			if (i > 2) {
				keyValue = indexOfChar(keys[keyIndex].charAt(i - 1)) + 1;
			} else {
				keyValue = indexOfChar(keys[keyIndex].charAt(i)) + 1;
			}
			charIndex ^= keyValue;
			cheatCode2[i] = charset[charIndex];
		}
		int i = 0;
		// Sums index + 1 over every slot but the last. Slot indices 0 to 7 add up to 28 + 8 = 36,
		// and with a 32-character charset the checksum is charset[4].
		for (int pos = 0; pos < cheatCode2.length - 1; pos++) {
			int charIndex = indexOfChar(cheatCode2[pos]);
			i += charIndex + 1;
		}
		int checksum = i % charset.length;
		cheatCode2[8] = charset[checksum];
		return true;
	}

	// Cheat digits typed so far (the last eight, kept below cheatModulus = 10^8) and the input
	// lockout in updateInput calls that setHoldTimer raises.
	private static int cheatCounter;
	private static int cheatModulus;
	private static int holdTimer;
	// Written only by TextAudio.unlockInput.
	public static boolean inputLocked;
	public static boolean inputEnabled;
	// Never written: 0 keeps the idle animation cycling (UnitLogic).
	public static int specialMode;
	// Variant (palette) of a spawned walker, by its type in state[1] (UnitLogic.spawnChild).
	public static byte[] shapes;

	public GameApp(Wolfman wolfman, Display display) {
		// midlet and instance are set first because exitGame and the audio thread read them. The
		// screen size is read after full-screen mode is switched on, so it covers the whole
		// display. Flag 4 is set only after setup is complete.
		midlet = wolfman;
		instance = this;
		TextAudio.loadPlatformConfig();
		random = new Random();
		setFullScreenMode(true);
		screenWidth = getWidth();
		screenHeight = getHeight();
		initCheat();
		tickFrame();
		flags |= 4;
	}

	public final void run() {
		// The loop ends only when destroyGame clears bit 1; every other path continues or returns.
		while ((flags & 1) == 1) {
			try {
				if (TextAudio.isUrlOpened()) {
					exitGame();
					return;
				}
				// While paused, the loop only repaints about ten times a second and skips timing
				// and updates, so previousTime keeps its old value until play resumes.
				if ((flags & 2) == 2) {
					Thread.sleep(100L);
					refresh();
					continue;
				}
			} catch (Exception ex) {
			}

			currentTime = System.currentTimeMillis();
			if (previousTime == 0L) {
				previousTime = currentTime;
			}
			long delta = currentTime - previousTime;

			// A gap longer than stallMillis ms is treated as a stall and pauses the game, but only
			// after setup has set bit 4.
			if (stallMillis > 0 && (flags & 4) == 4 && delta > (long) stallMillis) {
				pauseGame();
			}

			// Pads short frames up to 100 ms; the new time is accepted only if the sleep overran
			// by less than a second.
			if (running && delta < 100L) {
				try {
					Thread.sleep(100L - delta);
				} catch (Exception ex) {
				}
				long later = System.currentTimeMillis();
				if (later - currentTime < 1000L) {
					currentTime = later;
				}
				delta = currentTime - previousTime;
			}
			// Caps the step passed to updateScene at 4 s.
			if (delta > 4000L) {
				delta = 4000L;
			}

			updateInput();
			previousTime = currentTime;

			// A save error sends the frame, and its presses, to TextAudio.updateSaveState instead
			// of the scene.
			if (TextAudio.saveState != 0) {
				keyState = pendingKeys;
				pendingKeys = 0L;
				TextAudio.updateSaveState();
			} else if ((flags & 2) != 2) {
				// The presses gathered since the last update are this frame's keyState.
				keyState = pendingKeys;
				pendingKeys = 0L;
				updateScene(delta);
			}

			releaseAllKeys();
			TextAudio.openPendingUrl();
			if ((flags & 1) == 1) {
				refresh();
			}
		}
	}

	public void paint(Graphics g) {
		// A platform request paints nothing, a save error shows its screen, flag 2 shows the pause
		// screen, and otherwise the current state is drawn.
		camera.bind(g);
		if (TextAudio.isUrlOpened()) {
			return;
		}
		if (TextAudio.saveState != 0) {
			TextAudio.drawPauseScreen(g);
			return;
		}
		if ((flags & 2) == 2) {
			TextAudio.paintFrame(g);
			return;
		}
		paintState(g);
	}

	public static void refresh() {
		instance.repaint();
		instance.serviceRepaints();
	}

	public final void hideNotify() {
		// With a positive stallMillis, run's stall check pauses instead.
		if (stallMillis <= 0) {
			pauseGame();
		}
	}

	public static void pauseGame() {
		// Pausing needs bit 4 (setup finished) and a loaded text pack, and the loop must be
		// running and not already paused.
		if ((flags & 4) == 4 && TextAudio.hasPacks) {
			if ((flags & 1) == 1 && (flags & 2) != 2) {
				flags |= 2;
				TextAudio.pauseAudio();
			}
		}
	}

	private static void resumeGame() {
		// Does nothing unless paused; it then resets input, resumes audio, redraws and sets the
		// flags to 5 (running plus pause allowed).
		if ((flags & 2) == 2) {
			resetKeys();
			System.gc();
			TextAudio.resumeAudio();
			System.gc();
			resetRedraw();
			flags = 5;
			tickFrame();
		}
	}

	public static void destroyGame() {
		// Clearing every flag makes run leave its loop at the next check.
		if ((flags & 1) == 1) {
			if (TextAudio.threadRunning) {
				TextAudio.stopAudio();
			}
			flags = 0;
		}
	}

	public static void vibrate(int millis) {
		Display.getDisplay(midlet).vibrate(millis);
	}

	public static void exitGame() {
		try {
			destroyGame();
			midlet.notifyDestroyed();
		} catch (Exception e) {
		}
	}

	/**
	 * Returns the milliseconds since the previous call.
	 */
	private static long tickFrame() {
		currentTime = System.currentTimeMillis();
		long delta = currentTime - previousTime;
		previousTime = currentTime;
		return delta;
	}

	public static DataInputStream openResource(String name) throws Exception {
		// Names are resolved from the root of the application's resources, and a missing resource
		// throws IOException instead of returning null.
		String path = "/" + name;
		InputStream inputStream;
		if ((inputStream = Class.forName("Wolfman").getResourceAsStream(path)) == null) {
			throw new IOException("File not found: " + path);
		}
		return new DataInputStream(inputStream);
	}

	// Builds the action bit mask for a key code from the keyCodeMap table.
	private static long keyMask(int keyCode) {
		long mask = 0L;
		for (int i = 0; i < keyCodeMap.length; i++) {
			for (int j = 0; j < keyCodeMap[i].length; j++) {
				if (keyCodeMap[i][j] == keyCode) {
					mask |= 1L << i;
				}
			}
		}
		return mask;
	}

	public final void keyPressed(int keyCode) {
		long keys;
		if (keyCode == 0 || (keys = keyMask(keyCode)) == 0L) {
			return;
		}
		// While paused only '5' is acted on, and it resumes.
		if ((flags & 2) == 2) {
			if ((keys & selectByMode(32L, 32L)) != 0L) {
				resumeGame();
			}
			return;
		}
		// Digit keys 0-9 (bits 0 to 9) feed the cheat code: eight presses of '1' set bit 1 of
		// actionFlags, eight of '2' set bit 2.
		if (cheatEnabled && keys >= 1L && keys <= 512L) {
			cheatCounter = (cheatCounter * 10 + keyIndex(keys)) % cheatModulus;
			if (cheatCounter == 11111111) {
				actionFlags |= 1;
				cheatCounter = 0;
			} else if (cheatCounter == 22222222) {
				actionFlags |= 2;
				cheatCounter = 0;
			}
		}
		// keysDown holds the keys down now, pendingKeys the presses not yet handed to a frame.
		keysDown |= keys;
		pendingKeys |= keys;
	}

	public final void keyReleased(int keyCode) {
		keysDown &= ~keyMask(keyCode);
	}

	private static void initCheat() {
		cheatModulus = 100000000;
		actionFlags = 0;
		cheatCounter = 0;
	}

	private static void updateInput() {
		// repeatKeys gathers the keys down when a press is pending or 300 ms have passed since
		// the last merge. While holdTimer is positive each call discards input, and the call that
		// brings it to zero resets all input.
		if (pendingKeys != 0L || System.currentTimeMillis() - savedTime > 300L) {
			repeatKeys |= keysDown;
			savedTime = System.currentTimeMillis();
		}
		if (holdTimer > 0) {
			holdTimer--;
			keysDown = 0L;
			pendingKeys = 0L;
			if (holdTimer == 0) {
				resetKeys();
			}
		}
	}

	private static void releaseAllKeys() {
		keyState = 0L;
		repeatKeys = 0L;
	}

	public static void resetKeys() {
		pendingKeys = 0L;
		keyState = 0L;
		keysDown = 0L;
		repeatKeys = 0L;
		savedTime = System.currentTimeMillis();
	}

	// Bit index of a single-bit mask, e.g. 3 for 8.
	private static int keyIndex(long mask) {
		for (int i = 0; i < keyCodeMap.length; i++) {
			if (1L << i == mask) {
				return i;
			}
		}
		return Integer.MIN_VALUE;
	}

	// With facing 1 (rotated keypad) the alternate mask is used.
	public static long selectByMode(long keys, long alternate) {
		if (facing == 1) {
			return alternate;
		}
		return keys;
	}

	// Tapped this frame.
	public static boolean wasKeyPressed(long keys, long alternate) {
		return (keyState & selectByMode(keys, alternate)) != 0L;
	}

	public static boolean isKeyPressed(long keys, long alternate) {
		return wasKeyPressed(keys, alternate);
	}

	// Held down now or tapped this frame, so a tap shorter than a frame still counts.
	public static boolean isKeyDown(long keys, long alternate) {
		return ((keysDown | keyState) & selectByMode(keys, alternate)) != 0L;
	}

	/**
	 * Raises the input lockout to at least ticks calls of updateInput without ever shortening it,
	 * and drops the current input at once.
	 */
	private static void setHoldTimer(int ticks) {
		if (holdTimer < ticks) {
			holdTimer = ticks;
		}
		keysDown = 0L;
		pendingKeys = 0L;
		keyState = 0L;
	}

	static {
		// Pack bounds for openResourceSet: pack k of a set holds entries [table[k], table[k + 1]), and
		// each table ends with the entry count passed. One pack per sprite set (frames, images),
		// one per tile set, one per stage (map, tile table, objects) and one for the two logos.
		spritePackBounds = new int[]{0, 2, 4, 6, 8, 10, 12, 14, 16, 18, 20, 22, 24, 26, 28, 30, 32, 34, 36, 38};
		tilePackBounds = new int[]{0, 1, 2, 3};
		levelPackBounds = new int[]{0, 3, 6, 9, 12, 15, 18, 21};
		imagePackBounds = new int[]{0, 2};
		// Level resource of stage s, part k, is entry levelResourceIds[s * 3 + k].
		levelResourceIds = new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20};
		indexMap = new int[]{0, 1, 2, 3, 4, 5, 6};
		// Action bit i is set by the key codes in row i: digits, '#', '*', soft keys, fire, arrows.
		keyCodeMap = new int[][]{{Canvas.KEY_NUM0}, {Canvas.KEY_NUM1}, {Canvas.KEY_NUM2}, {Canvas.KEY_NUM3},
				{Canvas.KEY_NUM4}, {Canvas.KEY_NUM5}, {Canvas.KEY_NUM6}, {Canvas.KEY_NUM7}, {Canvas.KEY_NUM8},
				{Canvas.KEY_NUM9}, {Canvas.KEY_POUND}, {Canvas.KEY_STAR}, {-6}, {-7},
				{-5}, {-3}, {-4}, {-1}, {-2}, {-32766}};
		flags = 1;
		running = true;
		introCountdown = 30;
		cheatEnabled = true;
		cursorIndex = -1;
		currentMode = -1;
		optionIds = new int[]{-1, -1, -1};
		menuIds = new int[]{-1, -1, -1};
		itemTable = new int[150][2];
		singleId = new int[1];
		battleXs = new int[3];
		battleYs = new int[3];
		menuSprites = new Unit[9];
		menuUnits = new Unit[150];
		camera = new Screen();
		loadedFlags = new boolean[49];
		// Sprite set (an even "s" entry) for each of the 49 sheet slots.
		spriteResourceIds = new int[]{0, 0, 10, 2, 0, 8, 0, 0, 4, 0, 0, 0, 0, 0, 0, 0, 0, 6, 0, 0, 0, 0, 0, 0, 0, 18, 0,
				12, 0, 0, 0, 0, 0, 0, 0, 0, 34, 0, 0, 0, 0, 0, 0, 14, 16, 0, 0, 0, 0};
		// One row per menu mode: title, items (bit 16 hides one), then the left and right soft-key
		// entries (146 = none). pageFlags holds the action code of each entry.
		pageLayout = new int[][]{new int[0], new int[0], new int[0],
				{22, 65547, 16, 27, 12, 35, 65539, 13, 15, 153}, {17, 151, 152, 15, 146}, new int[0],
				{27, 36, 37, 38, 39, 40, 41, 42, 15, 153}, {12, 93, 7, 65682, 65550, 15, 153},
				{28, 146, 153}, {146, 146, 146}, {19, 151, 152, 15, 146}, {18, 146, 153},
				{20, 26, 21, 12, 35, 23, 15, 146}, {35, 88, 89, 90, 91, 12, 93, 18, 15, 153}, {147, 15, 146},
				{148, 151, 152, 15, 146}, {146, 15, 146}, {24, 151, 152, 15, 146}, {25, 151, 152, 15, 146},
				{20, 146, 153}, new int[0], new int[0], {88, 146, 153}, {89, 146, 153}, {90, 146, 153},
				{91, 146, 153}, {12, 146, 153}, {93, 146, 153}, {18, 146, 153}, {146, 15, 146}, {146, 15, 146},
				{4, 151, 152, 15, 146}, {146, 146, 146, 146, 146}};
		pageFlags = new byte[][]{new byte[0], new byte[0], new byte[0], {0, 4, 3, 5, 7, 25, 10, 11, 21, 14},
				{0, 22, 23, 21, 0}, new byte[0], {0, 12, 12, 12, 12, 12, 12, 12, 12, 14},
				{0, 0, 43, 0, 44, 21, 14}, {0, 0, 14}, {15, 0, 14}, {0, 22, 23, 21, 0}, {0, 0, 14},
				{0, 18, 26, 7, 25, 19, 21, 0}, {0, 33, 34, 39, 35, 36, 37, 38, 21, 14}, {0, 24, 0},
				{0, 27, 23, 21, 0}, {0, 19, 0}, {0, 22, 23, 21, 0}, {0, 22, 23, 21, 0}, {0, 0, 29}, new byte[0],
				new byte[0], {0, 0, 14}, {0, 0, 14}, {0, 0, 14}, {0, 0, 14}, {0, 0, 14}, {0, 0, 14}, {0, 0, 14},
				{0, 40, 0}, {0, 40, 0}, {0, 22, 23, 21, 0}, {0, 0, 0, 0, 0}};
		warningIds = new int[]{68, 70, 72, 75};
		tutorialIds = new int[]{51, 114, 115, 116, 117, 118, 119, 120, 121, 122, 123, 124};
		menuOptions = new int[]{6};
		charsetA = new char[]{'A', 'B', '0', '1', 'W', 'X', 'Z', '2', 'R', 'S', 'T', '5', '3', '4', 'F', 'G', '6',
				'7', 'H', 'I', '8', '9', 'C', 'D', 'E', 'N', 'L', 'K', 'J', 'M', 'P', 'U'};
		stringsA = new String[]{"WOLFMAN", "HOWLING", "SLASHED", "RAVAGED"};
		cheatCode2 = new char[]{'0', '0', '0', '0', '0', '0', '0', '0', '0'};
		timeLeft = new int[4];
		carrierId = 3;
		maxDays = -1;
		loadStage = -1;
		focusTicks = -1;
		shapes = new byte[]{1, 2, 3, 0, 6, 0, 0, 0, 0, 0};
	}
}
