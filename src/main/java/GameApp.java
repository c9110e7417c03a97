/*
 * Runs the game's top-level state machine on a canvas. setState stores a state code in `level`,
 * and that code picks both the per-frame work in updateScene and the drawing in paintState.
 * Startup is spread over many frames: runStartupStep does one step per call, keyed by
 * loadProgress, and state 2 repeats it within a 100 ms budget per frame until it reports
 * completion. loadChunks builds frame images from one packed resource; bucket 0 must run first,
 * then buckets 1..9 in order, because they share readOffset and the header and footer buffers.
 * Nearly all state is held in static fields shared with the other classes, and menu panels and the
 * save record are also produced here.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * All the fields below are static, so every method reads and writes the same state no matter which
 * instance triggers it.
 */
public final class GameApp extends Canvas implements Runnable {
   /**
    * Passed to loadText("s", 38, ...) during startup step 13.
    */
   public static final int[] colorPalette;
   /**
    * Passed to loadText("t", 3, ...) at the start of loadChunks bucket 0.
    */
   public static final int[] cosTable;
   public static final int[] auxTable;
   /**
    * Compared with 1 to choose the flip arguments when labels are drawn above units in paintGame.
    */
   public static int facing;
   public static long lastTickTime;
   public static long keyState;
   public static long elapsedTicks;
   private static long savedTime;
   private static boolean cheatEnabled;
   public static GameApp instance;
   public static boolean running;
   public static int flags;
   private static long bonusTimer;
   public static Random random;
   public static int screenWidth;
   public static int screenHeight;
   public static Wolfman midlet;
   public static long cameraTimer;
   public static int killCount;
   public static int currentLevel2;
   public static Image splashImage;
   public static int coinCount;
   public static int currentScore;
   public static int scoreC;
   private static int menuStage;
   public static int maxScore;
   public static int bestScore;
   private static int menuSubstate;
   public static int level;
   public static int levelIndex;
   public static int loadProgress;
   public static int delay;
   public static boolean isRunning;
   public static int bonusX;
   public static int bonusY;
   public static int bonusValue;
   public static int bonusTimer2;
   public static int menuSelection;
   public static int coinCount2;
   public static boolean facingLeft;
   public static int scrollOffset;
   public static long frameTick;
   public static long bossSpawned;
   private static Unit focusItem;
   /**
    * Drawn at the bottom of the menu screens; dropped in updateIntroWait once the player confirms.
    */
   private static FrameDecoder dataBankA;
   public static int animFrame2;
   /**
    * Drawn once into the off-screen buffer (startup step 11 or paintLoading) and then set to null,
    * so it is never painted twice.
    */
   private static FrameDecoder dataBankB;
   private static int menuTicks;
   public static int cameraX2;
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
   public static Camera camera;
   public static int entityCount;
   public static int alertLevel;
   public static int enemySpriteCount;
   public static int bulletCount;
   public static int mapWidth2;
   public static int mapHeight;
   public static short[] tileXs;
   public static byte[] depthKeys;
   public static Unit player;
   public static int cameraX;
   public static int cameraY;
   public static int maxCameraX;
   public static int cameraVelX;
   public static SpriteShape[] spriteSheets;
   public static byte[] levelBytes;
   public static byte[] mapBuffer;
   public static int clampMinX;
   public static int clampMaxX;
   public static int gameState;
   public static int activeIndex;
   public static boolean initialized;
   public static boolean attrs;
   public static int bufferOriginY;
   public static byte[] levelIndexData;
   public static Image bufferImage;
   public static Graphics bufferGraphics;
   public static Image[] images;
   public static int gridWidth;
   public static int actionType;
   public static int shakeOffset;
   public static int frame;
   public static int hudY;
   public static int cursorIndex;
   public static int currentMode;
   public static byte[][] disabledSprites;
   public static byte[] enabledFlags;
   public static int highlightY;
   public static int panelWidth;
   public static int currentLevel;
   public static boolean levelReady;
   /**
    * Saved one byte per character and also shown through page text 9.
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
            return TextRenderer.getPage(162);
         case 2:
            s = "[2" + TextRenderer.getPageText(171) + TextRenderer.getPageText(166) + "]";
            break;
         case 3:
            s = "[8" + TextRenderer.getPageText(171) + TextRenderer.getPageText(167) + "]";
            break;
         case 4:
            s = "[4" + TextRenderer.getPageText(171) + TextRenderer.getPageText(168) + "]";
            break;
         case 5:
            s = "[6" + TextRenderer.getPageText(171) + TextRenderer.getPageText(169) + "]";
            break;
         case 6:
            s = "[5" + TextRenderer.getPageText(171) + TextRenderer.getPageText(170) + "]";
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
            // Unit.tileData.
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
            s = TextRenderer.getPageText(141);
            break;
         case 26:
            s = TextRenderer.getPageText(141);
            break;
         default:
            s = "";
      }

      String copy = s;
      return TextRenderer.encodeText(s);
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
            loadText("t", 3, cosTable);
            rawData = ResourceLoader.loadResource(resourceId);
            readOffset += 4;
            clearTextCache();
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
            TextRenderer.load();
            TextRenderer.loadFrames(0);
            TextRenderer.setSpacing(-1);
            TextRenderer.selectFrame(2);
            TextRenderer.setSpacing(-1);
            TextRenderer.selectFrame(1);
            TextRenderer.setSpacing(-1);
            TextRenderer.selectFrame(0);
            break;
         case 1:
            TextRenderer.init();
            TextRenderer.loadIndex();
            buildMenuLayout(false);
            loadSpriteSets();
            focusSlot(currentLevel);
            // With one or fewer indexed packs, levelReady is cleared, so state 5 later goes to the
            // intro (40) instead of calling setMode.
            if (TextRenderer.indexedPacks.length <= 1) {
               levelReady = false;
            }
            break;
         case 2:
            TextRenderer.loadPack(12);
            break;
         case 3:
            TextRenderer.loadPack(11);
            break;
         case 4:
            TextRenderer.loadPack(0);
            break;
         case 5:
            // Steps 5–8 fill Unit.tileData slots 0..9 with encoded labels, leaving slots 1 and 3
            // null.
            Unit.tileData[0] = loadLabelBytes(24);
            Unit.tileData[1] = null;
            Unit.tileData[2] = loadLabelBytes(19);
            Unit.tileData[3] = null;
            break;
         case 6:
            Unit.tileData[4] = loadLabelBytes(21);
            Unit.tileData[5] = loadLabelBytes(23);
            break;
         case 7:
            Unit.tileData[6] = loadLabelBytes(22);
            Unit.tileData[7] = loadLabelBytes(14);
            break;
         case 8:
            Unit.tileData[8] = loadLabelBytes(20);
            Unit.tileData[9] = loadLabelBytes(15);
            break;
         case 9:
            createBuffer(false);
            break;
         case 10:
            loadDataBankB();
            break;
         case 11:
            // Clears the buffer and centres dataBankB in it; anchor 20 is Graphics.TOP |
            // Graphics.LEFT, so the offsets are top-left coordinates.
            bufferGraphics.setColor(0);
            bufferGraphics.fillRect(0, 0, bufferImage.getWidth(), bufferImage.getHeight());
            dataBankB.drawFrame(bufferGraphics, (bufferImage.getWidth() - dataBankB.width) / 2, (bufferImage.getHeight() - dataBankB.height) / 2, 20);
            dataBankB = null;
            break;
         case 12:
            loadDataBankA();
            System.gc();
            break;
         case 13:
            loadText("s", 38, colorPalette);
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
            clearTextCache();
            break;
         case 22:
            advanceClock();
            break;
         case 23:
            scrollOffset = spriteSheets[36].getAnchorX(34, 0);
            TextRenderer.setSpacing(-1);
            TextRenderer.selectFrame(0);
            highlightY = screenWidth - 8;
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
            TextRenderer.setPageText(9, new String(cheatCode2));
            break;
         case 26:
            flags |= 4;
            tickFrame();
            // Positions are fixed point with 10 fractional bits, so the screen centre is shifted
            // left by 10; for example, width 240 gives 120 << 10 = 122880.
            focusItem = new Unit(190, screenWidth >> 1 << 10, screenHeight >> 1 << 10, 8, -1, 3);
            focusItem.setAnimationCode(0);
            focusItem.resetAnimation();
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
         TextRenderer.setPageText(0, appProperty.trim());
      }

      if ((appProperty = ((MIDlet)midlet).getAppProperty("Internal-Version")) != null) {
         TextRenderer.setPageText(10, ", " + appProperty.trim());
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

      switch (level) {
         case 0:
            TextRenderer.loadInfoUrl();
            TextRenderer.startWorker();
            spriteSheets = new SpriteShape[49];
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
               if (runStartupStep() && level == 2) {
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
            updateExit();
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
               if (level != 100) {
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
    * cameraX2 acts as a countdown. Once it goes below zero, focusItem and sprite set 8 are
    * released and the fade-in state 41 begins.
    */
   private static void updateExit() {
      focusItem.onEnterView();
      cameraX2--;
      if (cameraX2 < 0) {
         focusItem = null;
         unloadSpriteSet(8);
         System.gc();
         setMode(3, 2);
         animFrame2 = 0;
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
      animFrame2++;
      if (animFrame2 > 30
         && (keyState & selectByMode(32L, 32L)) != 0L) {
         splashImage = null;
         dataBankA = null;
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
      switch (level) {
         case 20:
            updateBattleState();
            return;
         default:
            return;
         case 101:
            bossSpawned++;
            updateCamera();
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
      level = mode;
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
      switch (level) {
         case 0:
            fillScreen(g, 16777215);
            return;
         case 1:
         default:
            return;
         case 2:
         case 100:
            paintLoading2(g);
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
            paintLoading(g);
            return;
         case 50:
            paintMenu(g, false);
            return;
         case 101:
            beginFrame(g);
            paintGame(g);
            drawHud(camera);
            // A negative Unit.currentLevel skips the roundLoops lookup, which also avoids a
            // negative index.
            if (Unit.currentLevel >= 0 && Unit.roundLoops[Unit.currentLevel]) {
               Unit.drawHud(camera);
            }

            if (Unit.fired) {
               // The fade amount grows by 8 for each roundCounter step.
               drawFade(g, Unit.roundCounter << 3);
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
      camera.draw(g);
      camera.setViewport(0, 0, screenWidth, screenHeight);
      if (focusItem != null) {
         g.setColor(16777215);
         g.fillRect(0, 0, screenWidth, screenHeight);
         camera.draw(g);
         camera.setViewport(0, 0, screenWidth, screenHeight);
         focusItem.renderTile(camera);
      }
   }

   /**
    * If dataBankB is still present, it is rendered into the buffer once and dropped; the buffer is
    * then centred on the black screen.
    */
   private static void paintLoading(Graphics g) {
      g.setClip(0, 0, screenWidth, screenHeight);
      g.setColor(0);
      g.fillRect(0, 0, screenWidth, screenHeight);
      if (dataBankB != null) {
         bufferGraphics.setColor(0);
         bufferGraphics.fillRect(0, 0, bufferImage.getWidth(), bufferImage.getHeight());
         dataBankB.drawFrame(bufferGraphics, (bufferImage.getWidth() - dataBankB.width) / 2, (bufferImage.getHeight() - dataBankB.height) / 2, 20);
         dataBankB = null;
      }

      g.drawImage(bufferImage, (screenWidth - bufferImage.getWidth()) / 2, (screenHeight - bufferImage.getHeight()) / 2, 20);
   }

   /**
    * With menu true, page 161 is centred vertically and always shown. With menu false, the splash
    * image and page 155 are shown after 30 frames, with the panel placed above dataBankA at the
    * bottom.
    */
   public static void paintMenu(Graphics g, boolean menu) {
      g.setClip(0, 0, screenWidth, screenHeight);
      drawBackground(g);
      if (!menu) {
         int offsetY = spriteSheets[5].getOffsetY(0);
         g.drawImage(splashImage, 0, offsetY, 0);
      }

      if (menu || animFrame2 >= 30) {
         int textId = 155;
         if (menu) {
            textId = 161;
         }

         TextRenderer.setSpacing(-1);
         TextRenderer.selectFrame(0);
         int lineCount = TextRenderer.countLines(textId, panelWidth);
         // Subtraction binds before >>, so this is (screenHeight - text height) / 2; for example,
         // 320 high with 3 lines of 12 gives (320 - 36) >> 1 = 142.
         int panelY = screenHeight - TextRenderer.lineHeight * lineCount >> 1;
         // In the non-menu case y = screenHeight - (text height + 5 + dataBankA.height) - 15; for
         // example, 320 - (36 + 5 + 40) - 15 = 224.
         drawPanel(g, 4, menu ? panelY : screenHeight - (TextRenderer.lineHeight * lineCount + 5 + dataBankA.height) - 15, panelWidth, TextRenderer.lineHeight * lineCount + 5);
         // Text blinks, shown on 5 of every 10 values of animFrame2, except in menu mode where it
         // stays visible.
         if (animFrame2 % 10 < 5 || menu) {
            // Mode 2 draws bytes from disabledSprites[cursorIndex - 1], so cursorIndex must be at
            // least 1 here.
            if (currentMode == 2) {
               TextRenderer.drawBytesLines(g, disabledSprites[cursorIndex - 1], 4, menu ? panelY : screenHeight - (TextRenderer.lineHeight * lineCount + 5 + dataBankA.height) - 15, panelWidth, TextRenderer.lineHeight * lineCount + 5, 0, 3);
            } else {
               TextRenderer.drawPageLines(g, textId, 4, menu ? panelY : screenHeight - (TextRenderer.lineHeight * lineCount + 5 + dataBankA.height) - 15, panelWidth, TextRenderer.lineHeight * lineCount + 5, 0, 3);
            }
         }
      }

      if (!menu && dataBankA != null) {
         dataBankA.drawFrame(g, screenWidth - dataBankA.width >> 1, screenHeight - dataBankA.height, 20);
      }
   }

   /**
    * The map is drawn before the clip is set; the clip then keeps the bottom 20 pixels free for
    * the HUD.
    */
   private static void paintGame(Graphics g) {
      paintMap(g);
      g.setClip(0, 0, screenWidth, screenHeight - 20);
      camera.draw(g);
      drawLayers(camera);
      // Bit value 256 in a unit's flags suppresses drawing, both for the dust effect and for the
      // linked unit below.
      if (player != null && Unit.transforming && Unit.dustEffect != null && (Unit.dustEffect.flags & 256) == 0) {
         Unit.dustEffect.render(camera);
      }

      if (facingLeft) {
         if (Unit.lastSpawner != null) {
            // Screen position = (world - camera) >> 10; for example, world 204800 with camera
            // 102400 gives pixel 100.
            int drawX = Unit.pendingTarget.worldX - cameraX >> 10;
            int drawY = (Unit.pendingTarget.worldY - cameraY >> 10) + 4 - 1;
            Unit.pendingTarget.render(camera);
            TextRenderer.setSpacing(-1);
            TextRenderer.selectFrame(2);
            int flip = facing == 1 ? 1 : 0;
            TextRenderer.drawBytes(camera.graphics, Unit.tileData[Unit.lastSpawner.state[3]], drawX, drawY, flip, flip, 3);
         }

         if ((Unit.linkedUnit.flags & 256) == 0) {
            int linkedX = Unit.linkedUnit.worldX - cameraX >> 10;
            int linkedY = (Unit.linkedUnit.worldY - cameraY >> 10) + 4 - 1;
            Unit.linkedUnit.render(camera);
            TextRenderer.setSpacing(-1);
            TextRenderer.selectFrame(2);
            int linkedFlip = facing == 1 ? 1 : 0;
            TextRenderer.drawBytes(camera.graphics, Unit.tileData[0], linkedX, linkedY, linkedFlip, linkedFlip, 3);
         }
      }

      // The bonus text rises 1 pixel per frame (1024 fixed-point units) and disappears once
      // bonusTimer2 drops below zero.
      if (isRunning) {
         TextRenderer.setSpacing(-1);
         TextRenderer.selectFrame(0);
         int textX = bonusX - cameraX >> 10;
         int textY = (bonusY - cameraY >> 10) + 4;
         TextRenderer.drawText(g, "+" + bonusValue + "%", textX, textY, 1);
         bonusY -= 1024;
         bonusTimer2--;
         if (bonusTimer2 < 0) {
            isRunning = false;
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
      spriteSheets[2].drawPart(g, 0, 0, x, y, 0);
      spriteSheets[2].drawPart(g, 2, 0, x, bottom, 0);
      spriteSheets[2].drawPart(g, 1, 0, right, y, 0);
      spriteSheets[2].drawPart(g, 3, 0, right, bottom, 0);
      spriteSheets[2].drawPart(g, 4, 0, x + (width >> 1), y, 0);
      spriteSheets[2].drawPart(g, 5, 0, x + (width >> 1), bottom, 0);
   }

   /**
    * Record layout: currentLevel, alternateFlag, one byte per cheatCode2 character as its digit
    * value ('7' becomes 7), menuStage, menuSubstate and Unit.savedMode. Then come five
    * little-endian ints (maxScore, coinCount, bestScore, 0, scoreC) and a facingLeft byte.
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
      outputStream.write(Unit.savedMode);
      writeInt(outputStream, maxScore);
      writeInt(outputStream, coinCount);
      writeInt(outputStream, bestScore);
      writeInt(outputStream, 0);
      writeInt(outputStream, scoreC);
      outputStream.write(facingLeft ? 1 : 0);
      TextRenderer.writeRecord(0, outputStream);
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
}
