/*
 * Runs one game screen whose level, camera, object and collectible state all live in static fields
 * shared by the methods here and by Unit. loadLevel reads a level record into tileMap and
 * tileFlags, and expandTiles then widens the map and sets the camera limits that updateCamera
 * clamps against. Each tick updateObjects advances actors, sprites and the player, removes dead
 * objects and then adds the ones queued meanwhile. updateCamera eases the camera toward a target
 * and calls updateView to refresh the tiles, and drawObjects paints sprites and decorations merged
 * by depth. Up to ten collected ids are tracked with a backup copy, and saveObjects and
 * loadObjects move object state through byte arrays.
 */
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Every field is static, so one level is live at a time, and unloadLevel must drop these
 * references before the next level is built.
 */
public final class GameScreen extends GameCanvas implements Runnable {
   public static final int[] FONT_BOUNDS = {0, 3};
   public static final int[] SPRITE_BOUNDS = {0, 2, 4, 6, 8, 10, 12, 14, 16, 18, 20, 22, 24, 26, 28, 30, 32, 34, 36, 37, 38, 40,
         42, 44, 46, 48, 50, 50};
   public static final int[] TILE_BOUNDS = {0, 3, 4};
   /**
    * Passed to openResourceSet when loadLevel opens the level package.
    */
   public static final int[] LEVEL_BOUNDS = {0, 3, 6, 9, 12, 15, 18, 21, 24, 27, 30};
   public static final int[] PICTURE_BOUNDS = {0, 2};
   public static int heldPack;
   public static int[] entrySizes;
   public static boolean urlOpened;
   private static char[] textChars;
   private static byte[] dataBuffer;
   private static long startTime;
   private static short resourceIndex;
   private static byte[][] tileRows;
   private static byte loadStep;
   public static byte[][] frameTables;
   public static int[] frameOffsets;
   public static boolean redrawPending;
   public static boolean optionEnabled = false;
   public static byte selectedOption = 0;
   private static byte loadPhase;
   private static boolean initDone;
   private static boolean resourcesReady;
   private static boolean levelReady;
   private static boolean hudReady;
   private static InputStream resourceStream;
   private static String[] mimeTypes;
   private static GameApp app;
   public static int tickCount;
   public static int screenWidth;
   public static int screenHeight;
   public static int displayMode;
   public static int keyCode;
   public static int nextScreen;
   public static int highscore;
   public static long frameCounter2;
   private static boolean cheatsEnabled;
   public static boolean[] visitedFlags;
   public static int spriteCount;
   public static Unit[] sprites;
   public static int blockerCount;
   public static Unit[] blockers;
   public static int exitCount;
   public static Unit[] exits;
   public static int enemyCount;
   public static Unit[] enemies;
   public static int enemy2Count;
   public static Unit[] enemies2;
   public static int actorCount;
   public static Unit[] actors;
   public static Unit[] npcs;
   public static int collisionCount;
   public static short[][] collisionMap;
   public static Unit[] cannons;
   public static Unit[] bullets;
   public static Unit[] platforms;
   public static Unit[] conveyors;
   public static int bulletCount;
   public static Unit[] bullets2;
   public static int bulletCount2;
   public static Unit[] crates;
   public static int[] hazardIndices;
   public static int hazardCount;
   public static int decorCount;
   public static byte[] decorKinds;
   public static byte[] decorFrames;
   public static short[] hitTable;
   public static short[] objectPosY;
   public static byte[] decorDepths;
   public static boolean updating;
   public static int deferredCount;
   public static Unit[] deferredObjects;
   public static Unit player;
   /**
    * Horizontal camera position with 10 fractional bits, so camX >> 10 is the pixel column;
    * updateCamera leaves it a multiple of 1024.
    */
   public static int camX;
   /**
    * Vertical camera position in the same fixed point; drawDecor and updateView shift it by 10 to
    * get pixels.
    */
   public static int activeLayer;
   /**
    * Camera limits set by expandTiles from the map size; maxCamY is kept a multiple of 1024.
    */
   public static int maxCamX;
   public static int maxCamY;
   /**
    * cameraVelX and activeSprite are extra offsets added to the camera each tick and then replaced
    * by minus three quarters of themselves, so they alternate sign and die out.
    */
   public static int cameraVelX;
   public static int activeSprite;
   public static Entity[] sprites2;
   public static byte[] pendingData;
   public static short levelNumber;
   public static boolean timerFrozen;
   public static boolean clampCamera;
   public static int clipLeft;
   public static int clipRight;
   public static int gameMode;
   /**
    * While positive it counts down one per updateCamera call and holds the camera on
    * Unit.battlePhase and Unit.exitY.
    */
   public static int cameraHoldTicks;
   public static int timeLeft;
   public static int levelIndex;
   public static int[] levelSizes;
   /**
    * Ten slots of collected ids, with -1 marking an empty slot; collectedBackup holds a snapshot
    * of the same size.
    */
   private static int[] collected;
   private static int[] collectedBackup;
   public static int blinkCounter;
   /**
    * One byte per tile, row by row, frameWidth tiles to a row.
    */
   public static byte[] tileMap;
   public static short imageWidth;
   public static short imageHeight;
   public static boolean viewValid;
   public static Image backBuffer;
   public static Graphics graphics;
   public static short frameWidth;
   public static short frameHeight;
   public static Image[] frameImages;
   public static int tileColumnCount;
   public static int tileRowCount;
   public static int viewX;
   public static int bottomMargin;
   /**
    * Shared read cursor into levelData, advanced by readUnsigned and by loadLevel directly.
    */
   public static int readPos;
   public static byte[] levelData;
   public static int mapRepeat;
   /**
    * One 2-bit value per tile, filled only when the level header's compression byte is 1.
    */
   public static byte[] tileFlags;
   public static Unit[] hudSprites;
   public static int[] barBounds;
   public static int animIndex;
   public static int rewardCount;
   public static int rewardTimer;
   public static int[][] regionTable;
   public static boolean active;


   private static void spawnHitEffects(Unit unit) {
      int i = 0;
      Entity sheet;
      // The entity's frame index for the unit's current sprite and slot selects which row of hit
      // points is used.
      short frame = (sheet = sprites2[unit.kind]).frames[unit.spriteId][unit.slot];
      int effect;
      // Kinds 19, 18 and 21 map to effect codes 5, 3 and 1; every other kind returns without
      // marking anything.
      if(unit.kind == 19) {
         effect = 5;
      } else if(unit.kind == 18) {
         effect = 3;
      } else {
         if(unit.kind != 21) {
            return;
         }

         if(sheet.hitX[frame] == null) {
            return;
         }

         effect = 1;
      }

      if(sheet.hitX[frame] != null) {
         for(i = 0; i < sheet.hitX[frame].length; ++i) {
            // Hit offsets are in pixels and are shifted by 10 into the units' fixed point, and are
            // mirrored when flag bit 0 (x) or bit 1 (y) is set. Example: posX 10240 (10 px),
            // offset 3 and bit 0 set give 10240 - 3072 = 7168, which is 7 px.
            int cell = cellIndex(((unit.flags & 1) == 0?unit.posX + (sheet.hitX[frame][i] << 10):unit.posX - (sheet.hitX[frame][i] << 10)), ((unit.flags & 2) == 0?unit.posY + (sheet.hitY[frame][i] << 10):unit.posY - (sheet.hitY[frame][i] << 10)));
            markCell(cell, (byte)effect);
         }

      }
   }

   private static void unloadLevel() {
      decorKinds = null;
      decorFrames = null;
      hitTable = null;
      objectPosY = null;
      decorDepths = null;
      if(visitedFlags != null) {
         for(int kind = 0; kind < 48; ++kind) {
            // Sprite sheets of visited kinds are released except kinds 0, 17 and 36, which stay
            // loaded across levels; kind 3 is released below whether or not it was visited.
            if(visitedFlags[kind] && sprites2[kind] != null && kind != 36 && kind != 0 && kind != 17) {
               unloadSprite(kind);
            }
         }
      }

      if(sprites2[3] != null) {
         unloadSprite(3);
      }

      spriteCount = 0;
      sprites = null;
      player = null;
      blockerCount = 0;
      blockers = null;
      exitCount = 0;
      exits = null;
      enemy2Count = 0;
      enemies2 = null;
      enemyCount = 0;
      enemies = null;
      actorCount = 0;
      actors = null;
      deferredCount = 0;
      deferredObjects = null;
      Unit.leader = null;
      collisionCount = 0;
      collisionMap = null;
      decorCount = 0;
      Unit.cursor = null;
      Unit.nextUnit = null;
      Unit.player = null;
      Unit.anchor = null;
      npcs = null;
      cannons = null;
      bullets = null;
      platforms = null;
      conveyors = null;
      bullets2 = null;
      crates = null;
      // With levelIndex 8 the collected ids and their backup survive the unload.
      if(levelIndex != 8) {
         collected = null;
         collectedBackup = null;
      }

      tileFlags = null;
      Unit.bonusTable = null;
      Unit.cellBounds = null;
      Unit.checkedFlags = null;
      Unit.cellCosts = null;
      Unit.cellIds = null;
      Unit.pathGrid = null;
      Unit.cellCodes = null;
      hazardIndices = null;
      barBounds = null;
      Unit.companion = null;
      Unit.activeActor = null;
      Unit.lastTarget = null;
      Unit.guardUnit = null;
      Unit.centerCar = null;
      // Requested only after every reference above is cleared, so the released arrays can be
      // reclaimed.
      System.gc();
   }

   /**
    * Must run before addCollected or the backup methods, which index both arrays without a null
    * check.
    */
   private static void resetCollected() {
      collected = new int[10];
      collectedBackup = new int[10];

      int i;
      for(i = 0; i < 10; ++i) {
         collected[i] = -1;
      }

      for(i = 0; i < 10; ++i) {
         collectedBackup[i] = -1;
      }

   }

   public static void addCollected(short id) {
      int freeSlot = -1;

      // The scan always runs to the end, so the last empty slot wins and a duplicate id anywhere
      // returns early. Example: with slots 1 to 9 empty, a new id goes into slot 9.
      for(int i = 0; i < 10; ++i) {
         if(collected[i] == -1) {
            freeSlot = i;
         }

         if(collected[i] == id) {
            return;
         }
      }

      // When all ten slots are full the id is dropped and the blink counter is left unchanged.
      if(freeSlot >= 0) {
         collected[freeSlot] = id;
         blinkCounter = 20;
      }

   }

   /**
    * Both arrays must exist; the copy is element by element, so later changes to collected do not
    * alter the snapshot.
    */
   public static void backupCollected() {
      System.arraycopy(collected, 0, collectedBackup, 0, collected.length);
   }

   private static void restoreCollected() {
      System.arraycopy(collectedBackup, 0, collected, 0, collected.length);
   }

   /**
    * A null array counts as not complete, so gameMode 5 cannot finish before resetCollected has
    * run.
    */
   public static boolean allCollected() {
      if(collected == null) {
         return false;
      } else {
         for(int i = 0; i < 10; ++i) {
            if(collected[i] == -1) {
               return false;
            }
         }

         return true;
      }
   }

   public static int collectedCount() {
      int count = 0;
      if(collected == null) {
         return 0;
      } else {
         for(int i = 0; i < 10; ++i) {
            if(collected[i] != -1) {
               ++count;
            }
         }

         return count;
      }
   }

   public static int maxCollectibles() {
      return 10;
   }

   // Draws the objects and the decorations interleaved by depth.
   private static void drawObjects(Graphics2 view) {
      int decor = 0;

      int i;
      for(i = 0; i < spriteCount; ++i) {
         if(sprites[i] != null) {
            // Merge step: decorations whose depth is below the sprite's attackState are drawn
            // first, and a decoration of equal depth is drawn after the sprite. Example: depths 1
            // and 4 with attackStates 2 and 4 draw decor 0, sprite 0, sprite 1, decor 1. Both
            // sequences must be in ascending order for the result to be depth sorted.
            while(decor < decorCount && decorDepths[decor] < sprites[i].attackState) {
               drawDecor(view, decor);
               ++decor;
            }

            sprites[i].render(view);
         }
      }

      // Decorations deeper than every sprite are drawn last, on top.
      while(decor < decorCount) {
         drawDecor(view, decor);
         ++decor;
      }

   }

   private static void drawDecor(Graphics2 view, int index) {
      // World positions are in pixels here, so only the camera is shifted down from fixed point.
      int x = hitTable[index] - (camX >> 10);
      int y = objectPosY[index] - (activeLayer >> 10) + 4;
      byte kind = decorKinds[index];
      byte frame = decorFrames[index];
      short frameId = sprites2[kind].frames[frame][0];
      int left = x - sprites2[kind].originX(frameId);
      int top = y - sprites2[kind].originY(frameId);
      // The cull uses the frame's origin and size from frame 0 of the decoration's animation,
      // while draw takes the anchor point itself.
      if(left <= screenWidth && top <= screenHeight) {
         short width = sprites2[kind].width[frameId];
         short height = sprites2[kind].height[frameId];
         if(left + width >= 0 && top + height >= 0) {
            sprites2[kind].draw(view.graphics, frame, 0, x, y, 0);
         }

      }
   }

   private static void updateObjects() {
      updating = true;

      int i;
      for(i = 0; i < actorCount; ++i) {
         // Actors of type 107 update only while on screen, and selected records that result for
         // use after this loop.
         if(actors[i] != null && actors[i].typeId == 107) {
            actors[i].selected = actors[i].isOnScreen();
            if(actors[i].selected) {
               actors[i].update();
            }
         }
      }

      // Bounds are refreshed before sprites tick, so sprite ticks see the player's position from
      // this frame.
      player.updateBounds();

      Unit unit;
      for(i = 0; i < spriteCount; ++i) {
         if((unit = sprites[i]) != null) {
            unit.tick();
         }
      }

      player.update();

      for(i = 0; i < spriteCount; ++i) {
         if(sprites[i] != null && sprites[i].dead) {
            removeObject(sprites[i]);
            // The index steps back so the same slot is examined again after the removal.
            --i;
         }
      }

      // From here additions go straight through addObject; objects queued during the pass are
      // added now and their slots cleared.
      updating = false;

      for(i = 0; i < deferredCount; ++i) {
         addObject(deferredObjects[i]);
         deferredObjects[i] = null;
      }

      deferredCount = 0;
      // phaseTicks counts up to 3 once the boss is spawned and then stops.
      if(Unit.bossSpawned && Unit.phaseTicks < 3) {
         Unit.phaseTicks++;
      }

   }

   public static void updateCamera() {
      // Key bit 8192 leaves to screen 101 only when Unit.maxCount is not positive and
      // Unit.climbTimer is negative; nothing below runs on that tick.
      if((isKeyPressed(8192L, 8192L) || isKeyDown(8192L, 8192L)) && Unit.maxCount <= 0 && Unit.climbTimer < 0) {
         stopIfPlaying();
         nextScreen = 101;
         switchModeRecorded(12, 1);
         extendTimer(3);
         return;
      }

      // Cheat keys are read only on odd ticks.
      if(cheatsEnabled && (tickCount & 1) != 0) {
         if(isKeyPressed(2L, 2L)) {
            Unit.energy = 200;
            Unit.comboCount2 = 80;
         } else if(isKeyPressed(8L, 8L)) {
            Unit.startTurn(true);
         }
      }

      // In gameMode 1 the timer runs while the player has energy; reaching zero deals all
      // remaining energy as damage and restarts the turn.
      if(Unit.energy > 0 && gameMode == 1 && keyCode != 20 && !Unit.alertMode) {
         if(timeLeft <= 0) {
            player.takeDamage(Unit.energy);
            player.setFrame(0);
            pendingData = null;
            Unit.baseScore = 0;
            Unit.gridMinX = 0;
            Unit.startTurn(false);
            return;
         }

         if(!timerFrozen) {
            --timeLeft;
         }
      }

      // In gameMode 5 gathering all ten collectibles finishes the collection and ends the player's
      // run the same way.
      if(gameMode == 5 && Unit.energy > 0 && allCollected()) {
         completeCollection();
         player.takeDamage(Unit.energy);
         player.setFrame(0);
         pendingData = null;
      } else {
         int targetY;
         int targetX = 0;
         if(cameraHoldTicks > 0) {
            --cameraHoldTicks;
            targetX = Unit.battlePhase;
            targetY = Unit.exitY;
         } else if(Unit.climbTimer >= 0 && Unit.battlePhase >= 0 && Unit.exitY >= 0) {
            targetX = Unit.battlePhase;
            targetY = Unit.exitY;
         } else {
            int y = player.posY;
            // The vertical offset is 16 px for player kind 0 and 20 px otherwise, added in the
            // states listed below and subtracted in all others.
            int offset = (player.kind == 0?4:5) * 8 >> 1;
            if(Unit.state == 32 || Unit.state >= 40 && Unit.state <= 42 || Unit.state == 99 && (Unit.pendingState == 32 || Unit.pendingState >= 40 && Unit.pendingState <= 42)) {
               y += offset << 10;
            } else {
               y -= offset << 10;
            }

            offset = (screenHeight - 20) / 2;
            targetX = 0;
            // With targetX still 0 this subtracts half the play area height, which is 20 px shorter
            // than the screen. Example: screenHeight 180 gives 80 px, that is 81920.
            y -= offset + targetX << 10;
            if(gameMode == 1) {
               // Flag bit 0 picks which side the player sits on. In gameMode 1 that is a quarter
               // or three quarters of the width, elsewhere a third or two thirds. Example: width
               // 240 in gameMode 1 puts the target 60 px left of the player.
               if((player.flags & 1) == 0) {
                  targetX = player.posX - ((screenWidth / 4) << 10);
               } else {
                  targetX = player.posX - ((3 * screenWidth / 4) << 10);
               }
            } else {
               byte divisor = 3;
               if((player.flags & 1) == 0) {
                  targetX = player.posX - ((screenWidth / divisor) << 10);
               } else {
                  targetX = player.posX - ((2 * screenWidth / divisor) << 10);
               }
            }

            targetY = y;
         }

         if(targetX < 0) {
            targetX = 0;
         }

         if(targetX > maxCamX) {
            targetX = maxCamX;
         }

         if(targetY < 0) {
            targetY = 0;
         }

         if(targetY > maxCamY) {
            targetY = maxCamY;
         }

         // The target may differ from camX by at most 32768, which is 32 px, so a far target is
         // reached over several ticks.
         if(targetX > camX && targetX - camX > 32768) {
            targetX = camX + 32768;
         }

         if(targetX < camX && camX - targetX > 32768) {
            targetX = camX - 32768;
         }

         // The camera moves a quarter of the way vertically and halfway horizontally each tick.
         // Example: camX 0 toward 20480 becomes 10240. While climbTimer is not negative it does
         // not follow at all.
         if(Unit.climbTimer < 0) {
            activeLayer = 3 * activeLayer + targetY >> 2;
            camX = camX + targetX >> 1;
         }

         camX += cameraVelX;
         activeLayer += activeSprite;
         // Example: 4096 is applied, then becomes -3072, then 2304, shrinking until it reaches 0.
         cameraVelX = -(3 * cameraVelX) >> 2;
         activeSprite = -(3 * activeSprite) >> 2;
         if(clampCamera) {
            if(camX < clipLeft << 10) {
               camX = clipLeft << 10;
            }

            if(camX + (screenWidth << 10) > clipRight << 10) {
               // Precedence makes this (clipRight - screenWidth) << 10, which puts the right edge
               // of the view on clipRight.
               camX = clipRight - screenWidth << 10;
            }
         }

         // Masking with -1024 clears the fraction, rounding down to a whole pixel.
         camX &= -1024;
         activeLayer &= -1024;
         if(camX < 0) {
            camX = 0;
         }

         if(activeLayer < 0) {
            activeLayer = 0;
         }

         if(camX > maxCamX) {
            camX = maxCamX;
         }

         if(activeLayer > maxCamY) {
            activeLayer = maxCamY;
         }

         // The fraction is cleared once more before updateView shifts it.
         activeLayer &= -1024;
         updateView();
      }
   }

   public static void pauseGame2() {
      if(player != null) {
         player.resetAnim();
      }

      active = false;
      resetModes();
   }

   public static void setTransitionFromMillis(int millis) {
      if(cameraHoldTicks < 0) {
         // Converts milliseconds at 10 ticks per second, so 1500 ms gives 15 ticks. It applies
         // only while the count is negative, so a running or finished hold is never replaced.
         cameraHoldTicks = millis * 10 / 1000;
      }

   }

   // First pass only measures the size, second pass writes the data.
   public static byte[] saveObjects() {
      int size = 0;
      // The first pass serializes every object at offset 0 of this 100-byte scratch buffer only to
      // sum the returned lengths.
      byte[] buffer = new byte[100];

      int i;
      for(i = 0; i < spriteCount; ++i) {
         if(sprites[i] != null) {
            size += sprites[i].serialize(buffer, 0);
         }
      }

      // The result has exactly the measured size; with no live objects it is empty.
      buffer = new byte[size];
      size = 0;

      for(i = 0; i < spriteCount; ++i) {
         if(sprites[i] != null) {
            size += sprites[i].serialize(buffer, size);
         }
      }

      return buffer;
   }

   private static void loadObjects(byte[] data) {
      int pos = 0;
      if(data != null) {
         int i;
         for(i = 0; i < spriteCount; ++i) {
            if(sprites[i] != null) {
               // Every existing object is marked dead first, so only objects matched by a record
               // below are restored.
               sprites[i].dead = true;
            }
         }

         while(pos < data.length) {
            // Each record opens with a group id and a type, two bytes each; readEvent returns how
            // many further bytes it consumed.
            short groupId = readShort(data, pos);
            pos += 2;
            short type = readShort(data, pos);
            pos += 2;
            boolean found = false;

            for(int j = 0; j < spriteCount; ++j) {
               if(sprites[j] != null && sprites[j].groupId == groupId) {
                  pos += sprites[j].readEvent(data, pos);
                  found = true;
                  break;
               }
            }

            // A group id with no live object is read into a new Unit of the recorded type, which
            // still consumes its bytes and keeps the cursor aligned.
            if(!found) {
               Unit unit;
               int read = (unit = new Unit(type, 0, 0, 0, 0)).readEvent(data, pos);
               pos += read;
            }
         }

      }
   }

   private static void createBackBuffer(boolean force) {
      if(backBuffer == null || force) {
         // Each side is rounded up to a multiple of 8 with one extra 8-pixel column and row.
         // Example: 240 by 180 gives 248 by 168, since the play area is 160 high.
         backBuffer = Image.createImage(((screenWidth + 8 - 1) / 8 + 1) * 8, ((screenHeight - 20 + 8 - 1) / 8 + 1) * 8);
         graphics = backBuffer.getGraphics();
      }

   }

   private static boolean loadLevel() {
      readPos = 0;
      openResourceSet("l", 30, LEVEL_BOUNDS);
      // Each level has three entries in the package, and the first of the three is read.
      levelData = readResource(levelSizes[levelIndex] * 3 + 0);
      readPos += 4;
      initLevelState();
      short count;
      short[] header = new short[count = readUnsigned(levelData)];

      for(int i = 0; i < count; ++i) {
         header[i] = readUnsigned(levelData);
      }

      // Header values 0, 2 and 3 give column count, row count and level number.
      levelNumber = header[3];
      readUnsigned(levelData);
      viewValid = false;
      tileColumnCount = header[0];
      tileRowCount = header[2];
      short compression = readUnsigned(levelData);
      frameWidth = readUnsigned(levelData);
      // Width and height are 16-bit values, low byte first. Example: bytes 64 and 1 give 64 + 256
      // = 320.
      frameWidth += readUnsigned(levelData) << 8;
      frameHeight = readUnsigned(levelData);
      frameHeight += readUnsigned(levelData) << 8;
      readUnsigned(levelData);
      readUnsigned(levelData);
      tileMap = new byte[frameWidth * frameHeight];
      decodeTiles();
      if(compression == 1) {
         int cell;
         tileFlags = new byte[cell = frameWidth * frameHeight];
         // Four tiles share each byte. Example: 100 tiles take 25 bytes, and any remaining tiles
         // when the count is not a multiple of 4 stay 0.
         int byteCount = cell >> 2;

         // Four 2-bit flags are packed into each byte.
         for(cell = 0; cell < byteCount; ++cell) {
            // Zero bytes are skipped, leaving those four flags at 0 in the new array.
            if(levelData[readPos + cell] != 0) {
               for(int j = 0; j < 4; ++j) {
                  // The first tile takes the top two bits. Example: byte 228 (binary 11100100)
                  // gives flags 3, 2, 1, 0.
                  tileFlags[(cell << 2) + j] = (byte)(levelData[readPos + cell] >> (3 - j) * 2 & 3);
               }
            }
         }

         readPos += byteCount;
      }

      // Releases the raw record and always reports success.
      levelData = null;
      return true;
   }

   // A value of 255 leaves the tile unset.
   private static void decodeTiles() {
      int tileCount = frameWidth * frameHeight;

      // Consumes exactly width times height bytes, so readPos lands on the flag block that
      // loadLevel reads next; unset tiles stay 0 from the new array.
      for(int i = 0; i < tileCount; ++i) {
         short value = readUnsigned(levelData);
         if(value != 255) {
            tileMap[i] = (byte)value;
         }
      }

   }

   private static void releaseTiles() {
      // Clearing viewValid means the view must be rebuilt before it is used again.
      viewValid = false;
      tileMap = null;
      if(frameImages != null) {
         for(int i = 0; i < frameImages.length; ++i) {
            frameImages[i] = null;
         }

         frameImages = null;
      }

   }

   // Repeats every map row mapRepeat times horizontally.
   private static void expandTiles() {
      if(mapRepeat > 1) {
         byte[] expanded = new byte[frameWidth * frameHeight * mapRepeat];
         int pos = 0;

         for(int row = 0; row < frameHeight; ++row) {
            for(int copy = 0; copy < mapRepeat; ++copy) {
               // Example: a 10 by 2 map with mapRepeat 3 becomes 30 by 2, with row 0 copied
               // three times before row 1.
               System.arraycopy(tileMap, row * frameWidth, expanded, pos, frameWidth);
               pos += frameWidth;
            }
         }

         tileMap = expanded;
         frameWidth *= mapRepeat;
      }

      imageWidth = frameWidth;
      imageHeight = frameHeight;
      // Tiles are 8 px, and precedence gives (map pixels - view pixels) << 10. Example: 30 tiles
      // (240 px) with screenWidth 176 give 64 << 10 = 65536.
      maxCamX = imageWidth * 8 - screenWidth << 10;
      maxCamY = imageHeight * 8 - (screenHeight - 20) << 10;
      maxCamY &= -1024;
   }

   private static short readUnsigned(byte[] data) {
      // The signed byte is lifted into 0 to 255, so -1 reads as 255, and the shared cursor
      // advances by one.
      short value = (short)data[readPos];
      ++readPos;
      if(value < 0) {
         value = (short)(value + 256);
      }

      return value;
   }

   private static void updateView() {
      // Converts the camera to whole pixels before the tiles are refreshed; viewValid is set only
      // after the refresh.
      viewX = camX >> 10;
      bottomMargin = activeLayer >> 10;
      refreshTiles();
      viewValid = true;
   }

   private static void renderView(Graphics graphics) {
      renderScene(graphics);
   }
}
