/*
 * Holds one level's state and draws it on a Java ME game canvas, all in static fields that every
 * method shares. resetLevel2 builds fresh object arrays and loads entities into them, then
 * restores any saved state, drops dead units and sets up the helper units. addObject and
 * removeObject keep the master list sprites sorted by attackState and keep each per-type list in
 * step with it. drawOverlay and drawTransition draw labels, the rising bonus text and a sliding
 * message panel over the camera view. saveGame and loadGame store progress in record 0, with
 * fields in one fixed byte order that both methods must share.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
   public static final int[] FONT_BOUNDS = new int[]{0, 3};
   public static final int[] SPRITE_BOUNDS = new int[]{0, 2, 4, 6, 8, 10, 12, 14, 16, 18, 20, 22, 24, 26, 28, 30, 32, 34, 36, 37, 38, 40, 42, 44, 46, 48, 50, 50};
   public static final int[] TILE_BOUNDS = new int[]{0, 3, 4};
   public static final int[] LEVEL_BOUNDS = new int[]{0, 3, 6, 9, 12, 15, 18, 21, 24, 27, 30};
   public static final int[] PICTURE_BOUNDS = new int[]{0, 2};
   public static int textSpacing;
   public static int[] frameTable1;
   public static int[] frameTable2;
   public static byte saveErrorState = 0;
   private static byte midiVolume;
   private static PlayerTask currentScreen;
   private static boolean infoUrlFound;
   private static long lastFrameTime;
   private static long elapsedTime;
   public static long elapsedMillis;
   private static long startTime;
   public static long heldKeys;
   public static int screenWidth;
   public static int screenHeight;
   public static int score;
   public static int coinCount;
   public static int savedCoinCount;
   public static int bonusTime;
   private static int actionDelay;
   public static int counterT;
   public static int coins;
   public static int keyCode;
   public static int labelMode;
   public static boolean paused;
   public static boolean gameOver;
   public static int bonusX;
   public static int bonusY;
   public static int bonusValue;
   public static int bonusTimer;
   public static int coinBonus;
   public static int countF;
   public static boolean running;
   public static long frameCounter2;
   private static boolean bonusAwarded;
   public static int messageTimer;
   public static int pendingMessage;
   public static boolean showFirstMessage;
   public static boolean flagJ4;
   public static boolean[] keyFlags;
   public static Graphics2 camera;
   private static byte[] glyphHeights;
   public static int objectCount;
   public static int lineHeight;
   /**
    * Master object list with room for 400 entries. Only the first objectCount slots are used,
    * sorted ascending by attackState, and removals null the freed tail slot.
    */
   public static Unit[] sprites;
   public static int blockerCount;
   /**
    * Units of typeId 50, 250, 251 and 252, at most 50, kept in step with sprites by addBlocker and
    * removeBlocker.
    */
   public static Unit[] blockers;
   public static int exitCount;
   /**
    * Units of typeId 60, at most 3 of them.
    */
   public static Unit[] exits;
   public static int enemyCount;
   /**
    * Filled by addPickup with typeIds 11, 31 and 253, at most 100.
    */
   public static Unit[] enemies;
   public static int enemy2Count;
   /**
    * Units of typeId 12, at most 50. Each one added also increments Unit.gridMinY.
    */
   public static Unit[] enemies2;
   public static int actorCount2;
   /**
    * Units whose typeId is in 98..120, at most 100.
    */
   public static Unit[] actors;
   public static int npcCount;
   public static Unit[] npcs;
   public static int collisionRowCount;
   public static short[][] collisionMap;
   public static int cannonCount;
   public static Unit[] cannons;
   public static int bulletCount;
   public static Unit[] bullets;
   public static int platformCount;
   public static Unit[] platforms;
   public static int conveyorCount;
   public static Unit[] conveyors;
   public static int crateCount;
   public static Unit[] crates;
   public static int bulletCount2;
   public static Unit[] bullets2;
   public static int hazardCount;
   public static int[] hazardIndices;
   public static int hazardMaxX;
   public static int hazardMaxY;
   public static int decorCount;
   public static byte[] decorKinds;
   public static byte[] decorFrames;
   public static short[] hitTable;
   public static short[] objectPosY;
   public static byte[] decorDepths;
   /**
    * While true, addObject only queues units in deferredObjects (64 slots), without sorting them,
    * updating their bounds or adding them to per-type lists.
    */
   public static boolean deferring;
   public static int deferredCount;
   public static Unit[] deferredObjects;
   public static Unit player;
   public static int camX;
   public static int activeLayer;
   public static int activeSprite;
   public static Entity[] sprites2;
   private static byte[][] tileRows;
   public static byte[] levelData;
   public static byte[] savedState;
   public static boolean noSavedState;
   public static boolean dirtyFlag;
   public static boolean clampCamera;
   public static int gameMode;
   public static boolean initialized;
   public static int levelIndex;
   public static boolean unloadPending;
   public static int[] levelSizes;
   public static Image backgroundImage;
   public static int mapRepeat;
   public static int menuTop;
   public static boolean volumeLocked;
   public static int selectedItem;
   public static int[] packKeys;
   public static int selectedIndex;
   public static int selectedTrack;
   public static boolean noSaveData;
   public static int[][] textTable;
   public static char[] savedDigits;
   private static int menuSubstate;

   private static void drawOverlay(Graphics graphics) {
      renderFrame(graphics);
      graphics.setClip(0, 0, screenWidth, screenHeight - 20);
      camera.renderTo(graphics);
      drawSprites(camera);
      if(player != null && Unit.autoPlay && Unit.bonusActor != null && (Unit.bonusActor.flags & 256) == 0) {
         Unit.bonusActor.drawSprite(camera);
      }

      if(running) {
         if(Unit.chaseTarget2 != null) {
            // Positions are fixed point with 1024 units per pixel, so shifting right by 10 gives
            // screen pixels relative to the camera: posX 15360 with camX 5120 gives 10.
            int num = (Unit.cursor.posX - camX) >> 10;
            int num2 = ((Unit.cursor.posY - activeLayer) >> 10) + 4 - 1;
            Unit.cursor.drawSprite(camera);
            setSpacing(-1);
            setFrame(2);
            // Label alignment arguments are 1 in labelMode 1 and 0 otherwise; the same value is
            // passed for both.
            int num3 = labelMode == 1?1:0;
            drawText(camera.screen, Unit.tileData[(Unit.chaseTarget2.state2[3])], num, num2, num3, num3, Graphics.HCENTER | Graphics.VCENTER);
         }

         // Bit 256 in flags suppresses this label. resetLevel2 creates nextUnit with the bit
         // already set, so it stays hidden until that bit is cleared.
         if((Unit.nextUnit.flags & 256) == 0) {
            int num = (Unit.nextUnit.posX - camX) >> 10;
            int num2 = ((Unit.nextUnit.posY - activeLayer) >> 10) + 4 - 1;
            Unit.nextUnit.drawSprite(camera);
            setSpacing(-1);
            setFrame(2);
            int num3 = labelMode == 1?1:0;
            drawText(camera.screen, Unit.tileData[0], num, num2, num3, num3, Graphics.HCENTER | Graphics.VCENTER);
         }
      }

      // Draws the floating "+N%" bonus. It climbs one pixel (1024 units) per frame and disappears
      // once bonusTimer drops below zero, so a timer that starts at 5 is drawn 6 times, for values
      // 5 down to 0.
      if(gameOver) {
         setSpacing(-1);
         setFrame(0);
         int num = (bonusX - camX) >> 10;
         int num2 = ((bonusY - activeLayer) >> 10) + 4;
         drawString(graphics, new StringBuffer().append("+").append(bonusValue).append("%").toString(), num, num2, Graphics.HCENTER);
         bonusY -= 1024;
         --bonusTimer;
         if(bonusTimer < 0) {
            gameOver = false;
         }
      }

   }

   /**
    * Draws a panel that never blinks.
    */
   private static void drawFramedRect(Graphics graphics, int x, int y, int width, int height) {
      drawPanel(graphics, x, y, width, height, false);
   }

   /**
    * Fills the rectangle, then draws four outlines, each one pixel further out, plus two vertical
    * side lines three pixels out. It then stamps sprite parts from sprites2[2] on the four corners
    * and at the middles of the top and bottom edges. When highlight is set, frameCounter2 % 14
    * values 8..13 pick the alternate fill, so the panel blinks for 6 of every 14 frames.
    */
   private static void drawPanel(Graphics graphics, int x, int y, int width, int height, boolean highlight) {
      if(highlight) {
         if(frameCounter2 % 14L > 7L) {
            graphics.setColor(44996);
         } else {
            graphics.setColor(13391);
         }
      } else {
         graphics.setColor(13391);
      }

      graphics.fillRect(x, y, width, height);
      int[] colors = new int[]{5664393, 1646120, 6849187, 1646120};

      // At step k the outline sits k pixels outside the fill. The extent is width + 2k - 1 because
      // drawRect covers width + 1 pixels.
      for(int k = 1; k < colors.length + 1; ++k) {
         graphics.setColor(colors[k - 1]);
         graphics.drawRect(x - k, y - k, width + 2 * k - 1, height + 2 * k - 1);
      }

      graphics.setColor(11318471);
      graphics.drawLine(x - 3, y - 3, x - 3, y + height + 2);
      graphics.drawLine(x + width + 2, y - 3, x + width + 2, y + height + 2);
      sprites2[2].drawPart(graphics, 0, 0, x, y, 0);
      sprites2[2].drawPart(graphics, 2, 0, x, y + height, 0);
      sprites2[2].drawPart(graphics, 1, 0, x + width, y, 0);
      sprites2[2].drawPart(graphics, 3, 0, x + width, y + height, 0);
      sprites2[2].drawPart(graphics, 4, 0, x + (width >> 1), y, 0);
      sprites2[2].drawPart(graphics, 5, 0, x + (width >> 1), y + height, 0);
   }

   /**
    * Sizes the panel to the wider of the two message frames plus 10 pixels, centres it
    * horizontally at row y and draws whichever line showFirstMessage selects.
    */
   private static void drawMessage(Graphics graphics, int y) {
      setSpacing(-1);
      int measureA = 0;
      int measureB = textTable[7][4];
      byte[] frameA = getFrame(textTable[7][2]);
      int lengthA = measureText(frameA);
      byte[] frameB = getFrame(measureB);
      int lengthB = measureText(frameB);
      int length = lengthA > lengthB?lengthA:lengthB;
      length += 10;
      int panelHeight = lineHeight;
      // Subtraction binds tighter than the shift, so this is (screenWidth - length) / 2. A
      // 240-pixel screen with length 100 puts the panel at x 70.
      drawFramedRect(graphics, screenWidth - length >> 1, y, length, panelHeight);
      int textY = y + 2;
      if(showFirstMessage) {
         drawGlyph(graphics, textTable[7][2], screenWidth >> 1, textY, 1);
      } else {
         drawGlyph(graphics, measureB, screenWidth >> 1, textY, 1);
      }
   }

   /**
    * Consumes a pending message request, then draws the panel at a vertical offset that depends on
    * how much of messageTimer is left.
    */
   private static void drawTransition(Graphics graphics) {
      graphics.setClip(0, 0, screenWidth, screenHeight);
      int offset = 0;
      // A request restarts the timer at 3000. A value of 1 selects the first text and any other
      // non-zero value selects the second; the request is cleared so it is consumed once.
      if(pendingMessage != 0) {
         messageTimer = 3000;
         showFirstMessage = pendingMessage == 1;
         pendingMessage = 0;
      }

      if(messageTimer > 0) {
         // slide in during the first 400 ticks, slide out during the last 400
         if(messageTimer > 2600) {
            offset = 3000 - messageTimer;
            offset = offset * 32 / 400;
            offset -= 32;
         } else if(messageTimer < 400) {
            offset = messageTimer;
            offset = offset * 32 / 400;
            offset -= 32;
         }

         drawMessage(graphics, offset);
      }

   }

   /**
    * Record layout, in order: two flag bytes, selectedTrack, bonusAwarded, one byte per saved digit,
    * three single bytes, five little-endian ints with a zero in the fourth, then the running byte.
    * loadGame reads the same order, so both methods must change together.
    */
   private static void saveGame() {
      ByteArrayOutputStream stream = new ByteArrayOutputStream(512);
      stream.write(isSfxEnabled()?1:0);
      stream.write(isMusicEnabled()?1:0);
      // write(int) keeps only the low 8 bits, so selectedTrack, actionDelay, menuSubstate and Unit.bonus
      // round-trip only in 0..255. loadGame reads them back as unsigned values.
      stream.write(selectedTrack);
      stream.write(bonusAwarded?1:0);

      for(int i = 0; i < savedDigits.length; ++i) {
         // Each digit character is stored as its numeric value ('7' becomes 7). loadGame adds '0'
         // back.
         stream.write((byte)(savedDigits[i] - '0'));
      }

      stream.write(actionDelay);
      stream.write(menuSubstate);
      stream.write(Unit.bonus);
      writeInt(stream, counterT);
      writeInt(stream, coinCount);
      writeInt(stream, coins);
      writeInt(stream, 0);
      writeInt(stream, bonusTime);
      stream.write(running?1:0);
      writeRecord(0, stream);
      tickElapsed();
   }

   // little-endian
   private static void writeInt(ByteArrayOutputStream stream, int value) {
      stream.write((byte)(value & 255));
      stream.write((byte)(value >> 8 & 255));
      stream.write((byte)(value >> 16 & 255));
      stream.write((byte)(value >> 24 & 255));
   }

   /**
    * Inverse of writeInt. Masking each byte with 255 keeps it unsigned before shifting, so 2, 1,
    * 0, 0 becomes 258.
    */
   private static int readInt(ByteArrayInputStream stream) {
      return stream.read() & 255 | (stream.read() & 255) << 8 | (stream.read() & 255) << 16 | (stream.read() & 255) << 24;
   }

   /**
    * When record 0 is missing or empty, noSaveData is set and every field keeps its current value.
    * In both cases the selection, toggle icon and elapsed time are refreshed afterwards.
    */
   private static void loadGame() {
      ByteArrayInputStream stream;
      if((stream = readRecord(0)) == null || stream.available() == 0) {
         noSaveData = true;
      } else {
         // Drops the two flag bytes that saveGame writes first.
         stream.read();
         stream.read();
         selectedTrack = stream.read();
         bonusAwarded = stream.read() == 1;
         int e = 0;

         while(e < savedDigits.length) {
            savedDigits[e] = (char)('0' + stream.read());
            ++e;
         }

         actionDelay = stream.read();
         menuSubstate = stream.read();
         Unit.bonus = stream.read();
         counterT = readInt(stream);
         coinCount = readInt(stream);
         // savedCoinCount starts out equal to the loaded coinCount.
         savedCoinCount = coinCount;
         coins = readInt(stream);
         // Skips the zero int that saveGame writes as its fourth int.
         readInt(stream);
         bonusTime = readInt(stream);
         running = stream.read() == 1;
         readInt(stream);
      }

      updateSelection(selectedIndex);
      updateToggleIcon();
      tickElapsed();
   }

   /**
    * Every typeId 116 unit with a non-zero state2[6] gets a copy carrying state2[1..4], with that
    * value moved into the copy's state2[5]. The original's state2[6] is zeroed before the insert,
    * so each value spawns one copy. The sorted insert can push the original one slot up, and the
    * loop then meets it again, but now with 0, so it is skipped.
    */
   private static void refreshSpawns() {
      for(int i = 0; i < objectCount; ++i) {
         Unit unit;
         if(sprites[i].typeId == 116 && (unit = sprites[i]).state2[6] != 0) {
            Unit copy = new Unit(unit.typeId, unit.posX, unit.posY, -1, unit.attackState);
            copy.state2[1] = unit.state2[1];
            copy.state2[2] = unit.state2[2];
            copy.state2[3] = unit.state2[3];
            copy.state2[4] = unit.state2[4];
            copy.state2[5] = unit.state2[6];
            unit.state2[6] = 0;
            addObject(copy);
         }
      }

      // The anchor unit is built lazily once and reused across resets.
      if(Unit.anchor == null) {
         Unit.anchor = new Unit(20, 0, 0, 43, 5, 0);
         Unit.anchor.setFrame(0);
      }

      // addObject does no duplicate check. It relies on resetLevel2 building a fresh sprites array
      // before calling here, and the anchor is then hidden with bit 256.
      addObject(Unit.anchor);
      Unit.anchor.flags |= 256;
   }

   /**
    * Rebuilds every object array with fixed capacities, loads entities, restores saved state,
    * removes dead units and then sets up the helper units. Saved state is applied after the spawns
    * so it can mark units dead.
    */
   private static void resetLevel2() {
      dirtyFlag = false;
      clampCamera = false;
      Unit.companion = null;
      Unit.lastTarget = null;
      Unit.guardUnit = null;
      Unit.centerCar = null;
      Unit.activeActor = null;
      Unit.resetPending = false;
      Unit.active2 = false;
      // Taken before any loading, so the level 8 check below knows whether inventory will come
      // from saved state.
      noSavedState = savedState == null;
      Unit.bossSpawned = false;
      Unit.activeCarId = 255;
      deferring = false;
      sprites = new Unit[400];
      objectCount = 0;
      deferredObjects = new Unit[64];
      deferredCount = 0;
      blockers = new Unit[50];
      blockerCount = 0;
      exits = new Unit[3];
      exitCount = 0;
      enemies = new Unit[100];
      enemyCount = 0;
      enemies2 = new Unit[50];
      enemy2Count = 0;
      // Unit.gridMinX is zeroed only when initialized is already true from an earlier call, because
      // initialized is set straight afterwards.
      if(initialized) {
         Unit.gridMinX = 0;
      }

      initialized = true;
      // Zeroed here because addEnemy increments it for each typeId 12 added while entities load.
      Unit.gridMinY = 0;
      actors = new Unit[100];
      actorCount2 = 0;
      collisionMap = new short[100][];
      collisionRowCount = 0;
      npcs = new Unit[30];
      npcCount = 0;
      cannons = new Unit[30];
      cannonCount = 0;
      bullets = new Unit[30];
      bulletCount = 0;
      platforms = new Unit[30];
      platformCount = 0;
      conveyors = new Unit[10];
      conveyorCount = 0;
      crates = new Unit[10];
      bulletCount2 = 0;
      bullets2 = new Unit[50];
      crateCount = 0;
      hazardIndices = new int[10];
      hazardCount = 0;
      hazardMaxX = 0;
      hazardMaxY = 0;
      decorCount = 0;
      decorKinds = new byte[400];
      decorFrames = new byte[400];
      hitTable = new short[400];
      objectPosY = new short[400];
      decorDepths = new byte[400];
      gameMode = 0;
      loadEntities(false);
      loadEntities(true);
      // Level 8 forces gameMode 5. Inventory starts fresh only when no saved state will overwrite
      // it.
      if(levelIndex == 8) {
         gameMode = 5;
         if(noSavedState) {
            initInventory();
         }
      }

      refreshSpawns();
      elapsedMillis = 0L;
      heldKeys = 0L;
      if(savedState != null) {
         loadSaveData(savedState);
      }

      Unit unit1;
      int i;
      // Stepping i back is needed because removeObject shifts the following entry into slot i.
      for(i = 0; i < objectCount; ++i) {
         if((unit1 = sprites[i]) != null && unit1.dead) {
            removeObject(unit1);
            --i;
         }
      }

      unloadPending = false;
      Unit.alertMode = false;
      // In gameMode 1, alert mode turns on when the furthest typeId 100 unit lies behind the
      // player or less than 8192 units (8 pixels) ahead. A player at 20000 with maxX 25000
      // triggers it; maxX 0 means no such unit was found.
      if(gameMode == 1) {
         int maxX = 0;

         for(i = 0; i < objectCount; ++i) {
            if(sprites[i] != null && sprites[i].typeId == 100 && sprites[i].posX > maxX) {
               maxX = sprites[i].posX;
            }
         }

         if(maxX > 0 && maxX < player.posX + 8192) {
            Unit.alertMode = true;
         }
      }

      Unit.dirCount = 1;
      Unit.comboCount = 0;
      // Leaving pause also clears the coin bonus and countF.
      if(paused) {
         coinBonus = 0;
         paused = false;
         countF = 0;
      }

      Unit.climbTimer = -1;
      Unit.exitY = -1;
      Unit.battlePhase = -1;
      Unit.chaseTarget2 = null;
      // Fresh label units are created on every reset, so drawOverlay never shows units from the
      // previous level.
      Unit.cursor = new Unit(20, 0, 0, 36, 4);
      Unit.nextUnit = new Unit(20, 0, 0, 36, 4);
      Unit.nextUnit.setFrame(0);
      Unit.nextUnit.flags |= 256;

      // Runs only after all objects are loaded, so conveyors pick targets from the complete list.
      for(i = 0; i < conveyorCount; ++i) {
         conveyors[i].chooseTarget();
      }

      // Marks every unit except the player and typeId 107 as selected, and recomputes the bounds
      // of every unit.
      for(i = 0; i < objectCount; ++i) {
         if(sprites[i] != null && sprites[i] != player && sprites[i].typeId != 107) {
            sprites[i].selected = true;
         }

         sprites[i].updateBounds();
      }

      flagJ4 = false;
   }

   /**
    * Rejects null, a full list (400) and typeId 22. Returns true even when the unit is only queued
    * for deferral.
    */
   public static boolean addObject(Unit unit) {
      if(unit == null) {
         return false;
      } else if(objectCount == 400) {
         return false;
      } else if(unit.typeId == 22) {
         return false;
      } else {
         if(deferring) {
            deferredObjects[deferredCount++] = unit;
         } else {
            unit.updateBounds();
            // keep the list ordered by attackState
            int insertIndex;
            if(objectCount == 0) {
               insertIndex = 0;
            } else if(sprites[objectCount - 1].attackState < unit.attackState) {
               insertIndex = objectCount;
            } else {
               int oldValue;
               for(oldValue = 0; oldValue < objectCount - 1 && sprites[oldValue].attackState < unit.attackState; ++oldValue) {
                  ;
               }

               // Writes into slot objectCount. The earlier check against 400 keeps this inside the
               // array.
               for(int j = objectCount; j >= oldValue + 1; --j) {
                  sprites[j] = sprites[j - 1];
               }

               insertIndex = oldValue;
            }

            sprites[insertIndex] = unit;
            ++objectCount;
            // Routes the unit into its per-type lists by typeId. The range 98..120 also covers
            // 100, 107 and 116.
            if(unit.typeId == 50 || unit.typeId == 250 || unit.typeId == 251 || unit.typeId == 252) {
               addBlocker(unit);
            }

            if(unit.typeId == 60) {
               addExit(unit);
            }

            if(unit.typeId >= 98 && unit.typeId <= 120) {
               addTrigger(unit);
            }

            if(unit.typeId == 11 || unit.typeId == 31 || unit.typeId == 253) {
               addPickup(unit);
            }

            if(unit.typeId == 12) {
               addEnemy(unit);
            }
         }

         return true;
      }
   }

   /**
    * Linear search by reference. Shifting down keeps the sort order, and the vacated tail slot is
    * nulled. Type-specific cleanup runs only when the unit was found; otherwise it returns false.
    */
   public static boolean removeObject(Unit unit) {
      for(int i = 0; i < objectCount; ++i) {
         if(sprites[i] == unit) {
            for(int oldValue = i + 1; oldValue < objectCount; ++oldValue) {
               sprites[oldValue - 1] = sprites[oldValue];
            }

            --objectCount;
            sprites[objectCount] = null;
            if(unit.typeId == 50 || unit.typeId == 250 || unit.typeId == 251 || unit.typeId == 252) {
               removeBlocker(unit);
            }

            if(unit.typeId == 60) {
               removeExit(unit);
            }

            if(unit.typeId >= 98 && unit.typeId <= 120) {
               removeTrigger(unit);
            }

            // For typeId 125 the frame is set to 15 + state2[2]. Unless keyCode is 101, tiles are
            // rewritten too: with state2[2] equal to 8, two ranges are set, and for any other
            // value one range is cleared.
            if(unit.typeId == 125) {
               unit.setFrame(15 + unit.state2[2]);
               if(keyCode != 101) {
                  if(unit.state2[2] == 8) {
                     unit.applyToTilesRange(0, (byte)7);
                     unit.applyToTilesRange(9, (byte)0);
                  } else {
                     unit.applyToTilesRange(0, (byte)0);
                  }
               }
            }

            if(unit.typeId == 11 || unit.typeId == 31 || unit.typeId == 253) {
               removePickup(unit);
            }

            if(unit.typeId == 12) {
               removeEnemy(unit);
            }

            if(unit.typeId == 123) {
               // removeFromArray receives the count by value, so each caller lowers its own
               // counter.
               removeFromArray(unit, npcs, npcCount);
               --npcCount;
            }

            if(unit.typeId == 122) {
               removeFromArray(unit, cannons, cannonCount);
               --cannonCount;
            }

            if(unit.typeId == 124) {
               removeFromArray(unit, bullets, bulletCount);
               --bulletCount;
            }

            if(unit.typeId == 125) {
               removeFromArray(unit, platforms, platformCount);
               --platformCount;
            }

            if(unit.typeId == 126) {
               removeFromArray(unit, conveyors, conveyorCount);
               --conveyorCount;
            }

            if(unit.typeId == 127) {
               removeFromArray(unit, crates, bulletCount2);
               --bulletCount2;
            }

            if(unit.typeId == 121) {
               removeFromArray(unit, bullets2, crateCount);
               --crateCount;
            }

            return true;
         }
      }

      return false;
   }

   /**
    * Fails quietly once 50 blockers exist; the unit still stays in sprites.
    */
   private static boolean addBlocker(Unit unit) {
      if(unit == null) {
         return false;
      } else if(blockerCount == 50) {
         return false;
      } else {
         blockers[blockerCount++] = unit;
         return true;
      }
   }

   private static boolean removeBlocker(Unit unit) {
      // Clears Unit.carrier and the focusSprite of any typeId 116 actor that points at the removed
      // blocker, so no stale reference remains.
      if(Unit.carrier != null && Unit.carrier == unit) {
         Unit.carrier = null;
      }

      int i;
      for(i = 0; i < actorCount2; ++i) {
         if(actors[i].typeId == 116 && unit == actors[i].focusSprite) {
            actors[i].focusSprite = null;
         }
      }

      for(i = 0; i < blockerCount; ++i) {
         if(blockers[i] == unit) {
            for(int oldValue = i + 1; oldValue < blockerCount; ++oldValue) {
               blockers[oldValue - 1] = blockers[oldValue];
            }

            --blockerCount;
            blockers[blockerCount] = null;
            return true;
         }
      }

      return false;
   }

   private static boolean addExit(Unit unit) {
      if(unit != null && exitCount != 3) {
         exits[exitCount++] = unit;
         return true;
      } else {
         return false;
      }
   }

   private static boolean removeExit(Unit unit) {
      for(int i = 0; i < exitCount; ++i) {
         if(exits[i] == unit) {
            for(int oldValue = i + 1; oldValue < exitCount; ++oldValue) {
               exits[oldValue - 1] = exits[oldValue];
            }

            --exitCount;
            exits[exitCount] = null;
            return true;
         }
      }

      return false;
   }

   private static boolean addTrigger(Unit unit) {
      if(unit == null) {
         return false;
      } else if(actorCount2 == 100) {
         return false;
      } else {
         actors[actorCount2++] = unit;
         return true;
      }
   }

   private static boolean removeTrigger(Unit unit) {
      for(int i = 0; i < actorCount2; ++i) {
         if(actors[i] == unit) {
            for(int oldValue = i + 1; oldValue < actorCount2; ++oldValue) {
               actors[oldValue - 1] = actors[oldValue];
            }

            --actorCount2;
            actors[actorCount2] = null;
            return true;
         }
      }

      return false;
   }

   private static boolean addEnemy(Unit unit) {
      if(unit == null) {
         return false;
      } else if(enemy2Count == 50) {
         return false;
      } else {
         enemies2[enemy2Count++] = unit;
         // Counts typeId 12 additions since the last reset. removeEnemy never decrements it.
         ++Unit.gridMinY;
         return true;
      }
   }

   private static boolean removeEnemy(Unit unit) {
      for(int i = 0; i < enemy2Count; ++i) {
         if(enemies2[i] == unit) {
            for(int oldValue = i + 1; oldValue < enemy2Count; ++oldValue) {
               enemies2[oldValue - 1] = enemies2[oldValue];
            }

            --enemy2Count;
            enemies2[enemy2Count] = null;
            return true;
         }
      }

      return false;
   }

   // the caller decrements its own count afterwards
   private static boolean removeFromArray(Unit unit, Unit[] units, int count) {
      for(int i = 0; i < count; ++i) {
         if(units[i] == unit) {
            for(int oldValue = i + 1; oldValue < count; ++oldValue) {
               units[oldValue - 1] = units[oldValue];
            }

            --count;
            units[count] = null;
            return true;
         }
      }

      return false;
   }

   private static boolean addPickup(Unit unit) {
      if(unit == null) {
         return false;
      } else if(enemyCount == 100) {
         return false;
      } else {
         enemies[enemyCount++] = unit;
         return true;
      }
   }

   private static boolean removePickup(Unit unit) {
      int i;
      for(i = 0; i < actorCount2; ++i) {
         // Only typeId 31 pickups clear typeId 116 actors' focusSprite references.
         if(unit.typeId == 31 && actors[i].typeId == 116 && unit == actors[i].focusSprite) {
            actors[i].focusSprite = null;
         }
      }

      for(i = 0; i < enemyCount; ++i) {
         if(enemies[i] == unit) {
            for(int oldValue = i + 1; oldValue < enemyCount; ++oldValue) {
               enemies[oldValue - 1] = enemies[oldValue];
            }

            --enemyCount;
            enemies[enemyCount] = null;
            return true;
         }
      }

      return false;
   }

   /**
    * Picks resource levelSizes[levelIndex] * 3 + 2, so a table value of 4 loads resource 14. It
    * then reads mapRepeat from byte 4 of the loaded data after initLevelState has run.
    */
   private static void loadLevel() {
      openResourceSet("l", 30, LEVEL_BOUNDS);
      levelData = readResource(levelSizes[levelIndex] * 3 + 2);
      initLevelState();
      mapRepeat = readUnsignedByte(levelData, 4);
      prepareFrame();
   }
}
