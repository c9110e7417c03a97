/*
 * Runs the game's shared static state for a MIDP canvas: tile-map collision lookups, the bottom
 * HUD with its health bar and counters, a dialogue box that opens and closes over several frames,
 * scene dispatch and a random screen shake. World positions are fixed-point with 10 fractional
 * bits, while tile lookups work on an 8-pixel grid over tileData2. tileData2 is built from
 * levelIndexData and tileTable by loadLevelData, so every collision helper needs that call first.
 * The HUD code shares the menuSprites, hitCounts and redraw bookkeeping fields, and the battle*
 * fields carry the dialogue box from startBattle through updateBattleState to drawBattleScreen.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Keeps all of its state in static fields, so every method here reads and writes the same single
 * game session whatever instance is current.
 */
public final class GameApp extends Canvas implements Runnable {
   public static final int[] colorPalette;
   public static final int[] cosTable;
   public static final int[] angleTable;
   public static final int[] paletteD;
   public static long elapsedTicks;
   public static long keyState;
   private static long lastTickTime;
   private static long lastFrameTime;
   public static GameApp instance;
   public static Random random;
   public static int screenWidth;
   public static int screenHeight;
   public static long cameraTimer;
   public static boolean messageActive;
   public static int menuSelection;
   public static int coinCount2;
   public static long frameTick;
   public static long bossSpawned;
   private static FrameDecoder dataBankA;
   private static FrameDecoder dataBankB;
   public static byte[] rawData;
   public static boolean[] tileFlags;
   /**
    * Off-screen view that the HUD and scene drawing render into; its markRect calls bound each HUD
    * redraw region.
    */
   public static Camera camera;
   public static int actionCounter;
   public static int blockSpriteCount;
   public static int maxCount;
   public static int enemySpriteCount;
   public static int bulletCount;
   public static int pendingAction;
   public static int mapX;
   public static int mapWidth2;
   public static int spareCount;
   public static short[] tileXs;
   public static int fixedCount;
   public static Unit player;
   /**
    * Camera origin in the same fixed-point units as unit positions, so a shift right by 10 turns a
    * camera-relative world position into a screen pixel.
    */
   public static int cameraX;
   public static int cameraY;
   public static int maxCameraX;
   public static int maxCameraY;
   public static int cameraVelX;
   public static int cameraVelY;
   public static SpriteShape[] spriteSheets;
   public static boolean clampX;
   public static int clampMinX;
   public static int clampMaxX;
   public static int gameState;
   public static int activeIndex;
   public static int cursorX;
   public static final byte[] fontData;
   public static int bufferCols;
   public static int[] indexMap;
   public static byte[] levelIndexData;
   public static byte[] tileTable;
   public static Image bufferImage;
   public static Graphics bufferGraphics;
   public static short mapWidth3;
   public static short mapHeight;
   public static Image[] images;
   public static int actionType;
   public static byte[] saveBuffer;
   /**
    * One byte per map cell, with the collision type in bits 5 to 7 and bit 0 set for a non-empty
    * tile; filled by buildTileFlags and changed by setTileFlags.
    */
   public static byte[] tileData2;
   public static Unit[] menuSprites;
   /**
    * Bounds array of the health-bar fill sprite in fixed-point units; index 0 and 2 give the bar's
    * left and right edges used to scale the health fill.
    */
   public static int[] hitCounts;
   public static int hudX;
   public static boolean redrawNeeded;
   public static int hudY;
   public static int lastDrawnHealth;
   public static int hudBottomY;
   public static boolean battleMode;
   public static int battleState;
   public static int battleStep;
   public static int[] battleRect;
   public static int battleTarget;
   public static int battleRowHeight;
   public static int battleBarHeight;
   public static int battleRows;
   public static int battleScroll;
   public static boolean battleNoEnemy;
   public static int[] battleXs;
   public static int[] battleYs;
   public static int battleTop;
   public static boolean battleFlag;
   public static int pendingAction2;
   public static boolean sceneReady;
   public static boolean inMenu;
   public static int offsetX;
   public static int offsetY;
   public static int transitionTime;
   public static int shakeRange;
   public static int transitionLeft;
   public static int currentMode;
   public static int lastScroll;
   public static int itemCount;
   public static int[][] itemTable;
   public static int itemStyle;
   public static Unit[] entities2;

   /**
    * Draws bufferImage at (dx, dy) with top-left anchoring, but only inside the given clip; a zero
    * or negative height draws nothing and leaves the clip unchanged.
    */
   private static void drawClippedImage(int x, int y, int w, int h, int dx, int dy, Graphics g) {
      if (h > 0) {
         setClipRect(x, y, w, h, g);
         g.drawImage(bufferImage, dx, dy, 20);
      }

   }

   private static void setClipRect(int x, int y, int w, int h, Graphics g) {
      g.setClip(x, y, w, h);
   }

   private static void setBufferClip(int x, int y, int w, int h) {
      bufferGraphics.setClip(x, y, w, h);
   }

   /**
    * When saveBuffer exists, its entry for the cell is passed to drawRegion as the transform of
    * the 8x8 tile image; otherwise the image is drawn plainly at its top-left corner.
    */
   public static void drawTile(Graphics g, byte tileIndex, int dstX, int dstY, int packedIndex) {
      int tileId = tileIndex & 255;
      if (saveBuffer != null) {
         int frame = saveBuffer[packedIndex];
         g.drawRegion(images[tileId], 0, 0, 8, 8, frame, dstX, dstY, 20);
      } else {
         g.drawImage(images[tileId], dstX, dstY, 20);
      }

   }

   /**
    * Every position outside the clamp range, the map width or the map height reads as type byte 1,
    * so callers never index past tileData2.
    */
   private static byte getTileAt(int pixelX, int pixelY) {
      if (clampX && (pixelX < clampMinX || pixelX > clampMaxX)) {
         return 1;
      } else if ((pixelX >> 10) >= 0 && (pixelX >> 10) < mapWidth3 * 8) {
         int tileX = pixelX / 8;
         int tileY = pixelY / 8;
         if (tileX >= 0 && tileX < mapWidth3) {
            if (tileY < 0) {
               return 1;
            } else if (tileY >= mapHeight) {
               return 1;
            } else {
               int index = mapWidth3 * tileY + tileX;
               return tileData2[index];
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
    * position off the map; for example, mapWidth3 40 and pixel (20, 17) give column 2, row 2,
    * index 82.
    */
   public static int getTileIndex(int pixelX, int pixelY) {
      if ((pixelX >> 10) >= 0 && (pixelX >> 10) < mapWidth3 * 8) {
         int tileX = (pixelX >> 10) / 8;
         int tileY = (pixelY >> 10) / 8;
         if (tileX >= 0 && tileX < mapWidth3) {
            if (tileY < 0) {
               return -100;
            } else if (tileY >= mapHeight) {
               return -100;
            } else {
               return mapWidth3 * tileY + tileX;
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
    * rebuilds the cell's left pixel, for example index 85 with mapWidth3 40 is column 5, pixel 40.
    */
   public static byte getTileType(int tileIndex) {
      if (tileIndex < 0) {
         return 1;
      } else if (tileIndex >= levelIndexData.length) {
         return 1;
      } else {
         if (clampX) {
            int pixelX = tileIndex % mapWidth3 * 8;
            if (pixelX < clampMinX || pixelX > clampMaxX) {
               return 1;
            }
         }

         return (byte)(7 & tileData2[tileIndex] >> 5);
      }
   }

   /**
    * The bounds check uses levelIndexData.length, which buildTileFlags also uses to size
    * tileData2, so the two arrays stay the same length.
    */
   public static boolean setTileFlags(int tileIndex, byte value) {
      if (tileIndex < 0) {
         return false;
      } else if (tileIndex >= levelIndexData.length) {
         return false;
      } else {
         // the collision type lives in the top three bits, bit 0 marks a non-empty tile
         if (value != 0) {
            tileData2[tileIndex] = (byte)(((7 & value) << 5) | 1);
         } else {
            tileData2[tileIndex] = (byte)((7 & value) << 5);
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
      loadText("l", 21, angleTable);
      tileTable = ResourceLoader.load(fontData[indexMap[bufferCols] * 3 + 1]);
      clearTextCache();
      buildTileFlags();
   }

   /**
    * After this, any tile lookup or buildTileFlags call fails until loadLevelData runs again.
    */
   private static void releaseLevelData() {
      tileTable = null;
      tileData2 = null;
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
      tileData2 = new byte[levelIndexData.length];

      for(int index = 0; index < levelIndexData.length; ++index) {
         int tileId = levelIndexData[index] & 255;
         tileData2[index] = tileTable[tileId + 4];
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
    * Builds nine HUD units and sets their animation codes. hitCounts takes the bounds of unit 3,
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
      hitCounts = menuSprites[3].getBounds();
      menuSprites[1].getBounds();
      int module = spriteSheets[3].getFrameModule(2, 0);
      hitCounts[1] = screenHeight - spriteSheets[3].getModuleOffset(module);
      hitCounts[3] = spriteSheets[3].getFrameHeight(2, 0);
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
      if (Unit.currentLevel < 0 || Unit.roundCounter != 3) {
         // All HUD units are anchored at the camera's left edge, 4 pixels (4096 units) above the
         // screen bottom, and the offsets below are added to that anchor.
         int baseY = cameraY + (screenHeight << 10) - 4096;

         for(int index = 0; index < 9; ++index) {
            menuSprites[index].worldX = cameraX;
            menuSprites[index].worldY = baseY;
         }

         // Shift binds looser than minus, so the whole pixel offset is converted to fixed-point;
         // on a 240-pixel screen this is 240 - 30 = 210 pixels right, and the next line lifts the
         // unit by screenHeight - 10 pixels.
         menuSprites[5].worldX += screenWidth - 3 * (10 * screenWidth / 240) << 10;
         menuSprites[5].worldY -= screenHeight - 10 * screenWidth / 240 << 10;
         menuSprites[6].worldX += screenWidth - 3 * (10 * screenWidth / 240) << 10;
         menuSprites[6].worldY -= screenHeight - 10 * screenWidth / 240 << 10;
         if (gameState == 1 && !Unit.swapped) {
            // Fill percent falls linearly as cursorX grows toward 1500; for example, cursorX 750
            // gives 50.
            int fill = 100 - cursorX * 100 / 1500;
            int ticks = (int)(frameTick - Unit.moveCount);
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
   private static void drawProgressBar(Camera view, int percent) {
      int barWidth = spriteSheets[3].getFrameWidth(6, 0);
      int barHeight = spriteSheets[3].getFrameHeight(6, 0);
      int frameWidth = spriteSheets[3].getFrameWidth(5, 0);
      int frameHeight = spriteSheets[3].getFrameHeight(5, 0);
      int barX = (menuSprites[5].worldX - cameraX >> 10) - (barWidth >> 1);
      int module = spriteSheets[3].getFrameModule(6, 0);
      int barY = (menuSprites[5].worldY - cameraY >> 10) + 4 - spriteSheets[3].getModuleOffset(module);
      drawPanel(view.graphics, barX - (frameWidth - barWidth) / 2, barY - (frameHeight - barHeight) / 2, frameWidth, frameHeight);
      // Saves the panel's bottom edge; drawHud places the message counter 18 pixels below it,
      // using the value from the previous frame because the message is drawn before this call.
      hudBottomY = frameHeight + barY - (frameHeight - barHeight) / 2;
      view.graphics.setClip(0, 0, screenWidth, screenHeight);
      menuSprites[5].render(view);
      view.markRect(barX, barY, barWidth, barHeight);
      view.graphics.setColor(13133824);
      view.graphics.fillRect(barX, barY + percent * barHeight / 100, barWidth, barHeight);
      view.graphics.setClip(0, 0, screenWidth, screenHeight);
      menuSprites[6].render(view);
   }

   /**
    * Draws the 20-pixel bottom strip, the health bar, the progress bar, the header and the kill
    * counter into the camera. redrawNeeded is forced true on entry, so every redrawNeeded branch
    * below runs on each call.
    */
   private static void drawHud(Camera view) {
      redrawNeeded = true;
      if (messageActive) {
         TextAudio.setSpacing(-1);
         TextAudio.selectFrame(0);
         String counter = "" + Unit.kills + " / " + Unit.reserve;
         int halfWidth = textWidth(counter);
         int textY = 2 * TextAudio.lineHeight;
         if (gameState == 1 && !Unit.swapped) {
            textY = hudBottomY + 18;
         }

         drawPanel(view.graphics, screenWidth / 2 - halfWidth, textY, halfWidth << 1, TextAudio.lineHeight);
         // menuSelection counts down once per call, so the counter text shows for two calls and
         // hides for two, and the message ends when the count goes below zero.
         if (menuSelection % 4 < 2) {
            TextAudio.drawText(view.graphics, counter, screenWidth / 2, textY, 1);
         }

         --menuSelection;
         if (menuSelection < 0) {
            messageActive = false;
            coinCount2 = 0;
            resetRedraw();
         }
      }

      view.graphics.setColor(0);
      view.graphics.setClip(0, screenHeight - 20, screenWidth, 20);
      if (redrawNeeded) {
         view.graphics.fillRect(0, screenHeight - 20, screenWidth, 20);
      }

      if (Unit.currentLevel < 0 || Unit.roundCounter != 3) {
         if (redrawNeeded) {
            int panelHeight = spriteSheets[3].getFrameHeight(0, 0);
            view.markRect(0, screenHeight - spriteSheets[3].getModuleOffset(0), screenWidth, panelHeight);
            menuSprites[0].render(view);
         }

         if (redrawNeeded || Unit.health != lastDrawnHealth) {
            // The health scale is 200; with a 100-pixel bar, health 50 fills 25 pixels. Any
            // nonzero health that rounds to 0 is raised to 1 pixel so it stays visible.
            int newWidth = (hitCounts[2] - hitCounts[0] >> 10) * Unit.health / 200;
            int oldWidth = (hitCounts[2] - hitCounts[0] >> 10) * lastDrawnHealth / 200;
            int newFill = newWidth == 0 && Unit.health != 0 ? 1 : newWidth;
            int oldFill = oldWidth == 0 && Unit.health != 0 ? 1 : oldWidth;
            Unit[] sprites;
            int spriteIndex;
            if (redrawNeeded) {
               view.markRect((hitCounts[0] >> 10) + newFill, screenHeight - 20, (hitCounts[2] >> 10) - newFill, 20);
               menuSprites[2].render(view);
               view.markRect(hitCounts[0] >> 10, screenHeight - 20, newFill, 20);
               sprites = menuSprites;
               spriteIndex = 3;
            } else {
               // On a partial update, only the strip between the old and new fill is repainted,
               // with the fill sprite when health rose or the empty sprite when it fell.
               view.markRect((hitCounts[0] >> 10) + Math.min(newFill, oldFill), screenHeight - 20, Math.abs(newFill - oldFill), 20);
               if (newFill > oldFill) {
                  sprites = menuSprites;
                  spriteIndex = 3;
               } else {
                  sprites = menuSprites;
                  spriteIndex = 2;
               }
            }

            sprites[spriteIndex].render(view);
            view.markRect(0, screenHeight - 20, screenWidth, 20);
            menuSprites[1].render(view);
            lastDrawnHealth = Unit.health;
         }

         view.markRect(0, screenHeight - 20, screenWidth, 20);
         if (gameState == 1 && !Unit.swapped) {
            drawProgressBar(view, 100 - cursorX * 100 / 1500);
         }

         TextAudio.setSpacing(-1);
         TextAudio.selectFrame(0);
         if (redrawNeeded) {
            hudX = 0;
            int headerWidth = TextAudio.measureWidth(TextAudio.getPage(20));
            hudX = drawHeader(view.graphics, 1, 20, headerWidth);
         }

         // Clears the header area on the right while the enemy count is between 1 and 19 or a
         // level is active.
         if (Unit.enemyCount < 20 && Unit.enemyCount > 0 || Unit.currentLevel >= 0) {
            view.graphics.setColor(0);
            view.graphics.fillRect(screenWidth - hudX, screenHeight - 20, hudX, 20);
         }

         if (redrawNeeded || Unit.kills != hudY || messageActive) {
            byte[] sample = TextAudio.encodeText("10/10");
            int iconWidth = spriteSheets[36].getFrameWidth(24, 0);
            int sampleWidth = TextAudio.measureWidth(sample);
            view.graphics.setColor(0);
            view.graphics.setClip(0, screenHeight - 20, screenWidth, 20);
            menuSprites[1].render(view);
            TextAudio.drawText(view.graphics, "" + Unit.kills + "/" + Unit.reserve, screenWidth - hudX - 0, screenHeight, 40);
            view.graphics.setClip(0, 0, screenWidth, screenHeight);
            int frameCount = spriteSheets[36].getFrameCount(24);
            spriteSheets[36].drawFrame(view.graphics, 24, coinCount2, screenWidth - hudX - sampleWidth - 0 - (iconWidth >> 1), screenHeight, 0);
            // While the message is active, the coin icon advances one animation frame per redraw
            // and wraps to 0 at the sheet's frame count.
            if (messageActive) {
               ++coinCount2;
               if (coinCount2 == frameCount) {
                  coinCount2 = 0;
               }
            }

            hudY = Unit.kills;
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
      TextAudio.copyPage(11, 102);
      TextAudio.copyPage(16, 126);
      battleNoEnemy = false;
      if (126 < items[0] && items[0] <= 140 || 102 < items[0] && items[0] <= 113) {
         battleNoEnemy = true;
      }

      if (!battleMode && battleTarget != 1000 && !battleNoEnemy) {
         battleRows = Math.min(2, itemCount);
         battleRowHeight = TextAudio.lineHeight * battleRows + 7;
         if (battleTarget >= 0 && battleTarget != 1000) {
            Unit actor = Unit.findActorById(battleTarget);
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
         battleRows = fullScreen ? (screenHeight - 16 - 4) / TextAudio.lineHeight : Math.min(2, itemCount);
         battleRowHeight = TextAudio.lineHeight * battleRows + 4;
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
            int width = spriteSheets[36].getFrameWidth(26 + step, 0);
            int height = spriteSheets[36].getFrameHeight(26 + step, 0);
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
            Unit.eventsDone = true;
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
               TextAudio.copyPage(11, 102);
               TextAudio.copyPage(16, 126);
            } else {
               TextAudio.setPageText(11, " ");
               TextAudio.setPageText(16, " ");
            }
         }

         if (!battleNoEnemy && wasKeyPressed(8192L, 8192L) && (battleScroll + battleRows < itemCount || Unit.currentLevel >= 0)) {
            battleState = 2;
            Unit.eventsDone = true;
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
         if (Unit.currentLevel < 0 || Unit.roundLoops[Unit.currentLevel]) {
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
         TextAudio.selectFrame(0);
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
         TextAudio.selectFrame(0);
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
      switch(bufferCols) {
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
      pendingAction2 = -1;
   }

   private static void menuScene() {
      resetCanvasState();
      pendingAction2 = -1;
   }

   private static void battleScene() {
      resetCanvasState();
      pendingAction2 = -1;
   }

   private static void shopScene() {
      resetCanvasState();
      pendingAction2 = -1;
   }

   private static void cutsceneScene() {
      resetCanvasState();
      pendingAction2 = -1;
   }

   private static void endScene() {
      resetCanvasState();
      pendingAction2 = -1;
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
      if (pendingAction2 != -1) {
         TextAudio.playTrack(pendingAction2, -1);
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
      pendingAction2 = -1;
      sceneReady = false;
   }

   /**
    * Both banks load text into paletteD, decode their own resource (0 here, 1 in loadDataBankB)
    * into a new decoder, and then clear the text cache.
    */
   private static void loadDataBankA() {
      dataBankA = new FrameDecoder();
      loadText("i", 2, paletteD);
      byte[] bytes = ResourceLoader.load(0);
      dataBankA.decode(bytes, 0, false);
      clearTextCache();
   }

   private static void loadDataBankB() {
      dataBankB = new FrameDecoder();
      loadText("i", 2, paletteD);
      byte[] bytes = ResourceLoader.load(1);
      dataBankB.decode(bytes, 0, false);
      clearTextCache();
   }

   private static void advanceClock() {
      tickFrame();
   }

   /**
    * Fills the sky band to the height of sprite sheet 5's first frame, fills a gradient over the
    * rest, then draws that sprite centred horizontally at the top.
    */
   public static void drawBackground(Graphics g) {
      int skyHeight = spriteSheets[5].getFrameHeight(0, 0);
      g.setColor(8030865);
      g.fillRect(0, 0, screenWidth, skyHeight);
      fillGradient(g, 0, skyHeight, screenWidth, screenHeight - skyHeight, 8030865, 5, 20);
      spriteSheets[5].drawSprite(g, 0, screenWidth >> 1, 0, 0);
   }

   private static void drawScene(Graphics g) {
      camera.drawView(g);
      camera.markRect(0, 0, screenWidth, screenHeight);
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
   private static void updateEntities2() {
      if (currentMode != 15) {
         if (currentMode != 16) {
            for(int index = 0; index < entities2.length - 1; ++index) {
               if (entities2[index] != null) {
                  entities2[index].advanceFrame();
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
         transitionLeft = (int)((long)transitionLeft - elapsed);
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

}
