/*
 * Keeps a scrolling map of 8x8 tiles on screen by way of an off-screen ring buffer, and answers
 * tile queries for game logic. updateScrollPosition compares the pixel camera (viewX,
 * bottomMargin) with the buffered tile window (scrollCol, scrollRow). It calls redrawRegion only
 * for the columns or rows that came into view, or for the whole window. drawScrolledMap then
 * copies the ring to the screen in up to four clipped pieces. Tile lookups take positions with 10
 * fractional bits and read tileAttributes, which buildAttributes fills from levelData; a level
 * must be loaded before any query. The HUD methods reposition and animate nine Unit sprites each
 * frame relative to camX and activeLayer.
 */
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * All state is static, so only one map, camera and HUD exist at a time, and every method reads and
 * writes these shared fields directly.
 */
public final class GameScreen extends GameCanvas implements Runnable {
    public static final int[] FONT_BOUNDS;
    public static final int[] SPRITE_BOUNDS;
    public static final int[] TILE_BOUNDS;
    public static final int[] LEVEL_BOUNDS;
    public static final int[] PICTURE_BOUNDS;
    private static long startTime;
    /**
     * scrollCol and scrollRow give the map column and row at the left and top of the buffered
     * window; bufferCol and bufferRow give where that column and row sit inside the ring.
     */
    private static short cameraY;
    public static int[] packKeys;
    private static InputStream trackStream;
    public static int screenWidth;
    public static int screenHeight;
    public static long frameCounter2;
    public static int camX;
    public static int activeLayer;
    public static Entity[] sprites2;
    public static boolean clampCamera;
    public static int clipLeft;
    public static int clipRight;
    public static int gameMode;
    public static int gameSubState;
    public static int timeLeft;
    public static int levelIndex;
    public static int[] levelSizes;
    public static int blinkCounter;
    public static int scrollCol;
    public static int scrollRow;
    public static int bufferCol;
    public static int bufferRow;
    /**
     * Holds one unsigned tile number per map cell, in row-major order with frameWidth cells per
     * row; tileAttributes and tileTransforms are indexed the same way.
     */
    public static byte[] tileMap;
    public static byte[] levelData;
    public static short imageWidth;
    public static short imageHeight;
    public static boolean fixedView;
    public static Image backgroundImage;
    public static Graphics bufferGraphics;
    public static short frameWidth;
    public static short frameHeight;
    public static Image[] frameImages;
    public static int viewX;
    public static int bottomMargin;
    /**
     * Each cell's attribute keeps its value in the top three bits, with bit 0 set whenever that
     * value is non-zero.
     */
    public static byte[] tileTransforms;
    public static byte[] tileAttributes;
    public static Unit[] hudSprites;
    public static int[] hudLayout;
    public static int[] barBounds;
    public static int flashTimer;
    public static int comboFlashTimer;
    public static boolean inputIdle;
    public static int inputX;
    public static int inputY;
    public static boolean keyIdle;
    public static int lastKey;
    public static int statusBoxBottom;
    public static int auxCounter;
    public static int[][] grid;
    public static char[] charBuffer;

    // The background buffer is a ring of 8x8 tiles; only the tiles that scrolled into view are redrawn.
    private static void updateScrollPosition() {
        // When fixedView is false, every call rebuilds the whole window; the incremental path
        // below runs only when it is true.
        boolean needFullRefresh = !fixedView;
        if (!needFullRefresh) {
            // This is the pixel offset of the view's left edge inside the buffered columns, so a
            // negative value means the camera moved left of the ring.
            int xHidden = viewX - scrollCol * 8;
            if (xHidden < 0) {
                final int xfullblocks;
                // The ring is (screenWidth+7)/8+1 columns wide, for example 31 columns or 248 px
                // at width 240; a jump of a full ring width leaves nothing to reuse.
                if ((xfullblocks = (-xHidden + 7) / 8) >= (screenWidth + 8 - 1) / 8 + 1) {
                    needFullRefresh = true;
                } else {
                    scrollCol -= xfullblocks;
                    // The ring origin moves by the same count and wraps, so buffered columns stay
                    // where they are and only the new ones are overwritten.
                    bufferCol -= xfullblocks;
                    if (bufferCol < 0) {
                        bufferCol += (screenWidth + 8 - 1) / 8 + 1;
                    }
                    // When the window reaches past imageHeight rows, the last row is left out of
                    // the redraw.
                    final int lastlinehidden = (scrollRow + ((screenHeight - 20 + 8 - 1) / 8 + 1) > imageHeight) ? 1 : 0;
                    redrawRegion(scrollCol, scrollRow, xfullblocks, (screenHeight - 20 + 8 - 1) / 8 + 1 - lastlinehidden);
                }
            } else if (xHidden > ((screenWidth + 8 - 1) / 8 + 1) * 8 - screenWidth) {
                final int xfullblocks;
                if ((xfullblocks = (xHidden - 1) / 8) >= (screenWidth + 8 - 1) / 8 + 1) {
                    needFullRefresh = true;
                } else {
                    scrollCol += xfullblocks;
                    bufferCol += xfullblocks;
                    if (bufferCol >= (screenWidth + 8 - 1) / 8 + 1) {
                        bufferCol -= (screenWidth + 8 - 1) / 8 + 1;
                    }
                    final int lastlinehidden = (scrollRow + ((screenHeight - 20 + 8 - 1) / 8 + 1) > imageHeight) ? 1 : 0;
                    redrawRegion(scrollCol + ((screenWidth + 8 - 1) / 8 + 1) - xfullblocks, scrollRow, xfullblocks, (screenHeight - 20 + 8 - 1) / 8 + 1 - lastlinehidden);
                }
            }
        }
        if (!needFullRefresh) {
            // Vertical scrolling uses the play height screenHeight-20; for example 320 gives 300
            // px, which is 38 rows or 304 px of ring.
            int yHidden = bottomMargin - scrollRow * 8;
            if (yHidden < 0) {
                final int yfullblocks;
                if ((yfullblocks = (-yHidden + 7) / 8) >= (screenHeight - 20 + 8 - 1) / 8 + 1) {
                    needFullRefresh = true;
                } else {
                    scrollRow -= yfullblocks;
                    bufferRow -= yfullblocks;
                    if (bufferRow < 0) {
                        bufferRow += (screenHeight - 20 + 8 - 1) / 8 + 1;
                    }
                    redrawRegion(scrollCol, scrollRow, (screenWidth + 8 - 1) / 8 + 1, yfullblocks);
                }
            } else if (yHidden > ((screenHeight - 20 + 8 - 1) / 8 + 1) * 8 - (screenHeight - 20)) {
                final int yfullblocks;
                if ((yfullblocks = (yHidden - 1) / 8) >= (screenHeight - 20 + 8 - 1) / 8 + 1) {
                    needFullRefresh = true;
                } else {
                    scrollRow += yfullblocks;
                    bufferRow += yfullblocks;
                    if (bufferRow >= (screenHeight - 20 + 8 - 1) / 8 + 1) {
                        bufferRow -= (screenHeight - 20 + 8 - 1) / 8 + 1;
                    }
                    final int lastlinehidden2 = (scrollRow + ((screenHeight - 20 + 8 - 1) / 8 + 1) > imageHeight) ? 1 : 0;
                    redrawRegion(scrollCol, scrollRow + ((screenHeight - 20 + 8 - 1) / 8 + 1) - yfullblocks, (screenWidth + 8 - 1) / 8 + 1, yfullblocks - lastlinehidden2);
                }
            }
        }
        // Rebuild example: imageWidth 100 with 31 columns caps scrollCol at 69; viewX/8 = 72
        // gives scrollCol 69 and bufferCol 3, so the ring origin still matches the map column.
        if (needFullRefresh) {
            scrollCol = viewX / 8;
            scrollRow = bottomMargin / 8;
            bufferCol = 0;
            bufferRow = 0;
            if (scrollCol > imageWidth - ((screenWidth + 8 - 1) / 8 + 1)) {
                bufferCol = scrollCol - (imageWidth - ((screenWidth + 8 - 1) / 8 + 1));
                scrollCol = imageWidth - ((screenWidth + 8 - 1) / 8 + 1);
            }
            if (scrollRow > imageHeight - ((screenHeight - 20 + 8 - 1) / 8 + 1)) {
                bufferRow = scrollRow - (imageHeight - ((screenHeight - 20 + 8 - 1) / 8 + 1));
                scrollRow = imageHeight - ((screenHeight - 20 + 8 - 1) / 8 + 1);
            }
            redrawRegion(scrollCol, scrollRow, (screenWidth + 8 - 1) / 8 + 1, (screenHeight - 20 + 8 - 1) / 8 + 1);
        }
    }

    /**
     * Takes map tile coordinates, trims them to the buffered window and draws each tile at its
     * ring position through bufferGraphics, wrapping in both axes.
     */
    private static void redrawRegion(int x, int y, final int w, final int h) {
        int x2 = x + w;
        int y2 = y + h;
        if (x < scrollCol) {
            x = scrollCol;
        }
        if (x2 > scrollCol + ((screenWidth + 8 - 1) / 8 + 1)) {
            x2 = scrollCol + ((screenWidth + 8 - 1) / 8 + 1);
        }
        if (y < scrollRow) {
            y = scrollRow;
        }
        if (y2 > scrollRow + ((screenHeight - 20 + 8 - 1) / 8 + 1)) {
            y2 = scrollRow + ((screenHeight - 20 + 8 - 1) / 8 + 1);
        }
        // Nothing is drawn when the trimmed region is empty, for example when every requested
        // column lies outside the window.
        if (x >= x2 || y >= y2) {
            return;
        }
        setBufferClip(0, 0, ((screenWidth + 8 - 1) / 8 + 1) * 8, ((screenHeight - 20 + 8 - 1) / 8 + 1) * 8);
        int idx = y * frameWidth;
        // The ring pixel column is the map column shifted by the ring origin, modulo the ring
        // width; for example x=70, scrollCol=69, bufferCol=3 and 31 columns give (70+3-69)%31*8
        // = 32.
        final int startpx = (x + (bufferCol - scrollCol)) % ((screenWidth + 8 - 1) / 8 + 1) * 8;
        final int py = (y + (bufferRow - scrollRow)) % ((screenHeight - 20 + 8 - 1) / 8 + 1) * 8;
        // startCol is x modulo frameWidth, and endCol is measured from the same base, so a run
        // that passes the map's last column restarts at column 0.
        final int mapx = x - x % frameWidth;
        int endCol = x2 - mapx;
        final int startCol = x - mapx;
        // This test uses the requested width rather than the trimmed one.
        if (w == 1) {
            int ty = py;
            for (int row = y; row < y2; row++) {
                if (ty >= ((screenHeight - 20 + 8 - 1) / 8 + 1) * 8) {
                    ty -= ((screenHeight - 20 + 8 - 1) / 8 + 1) * 8;
                }
                final int tile;
                // Any cell index past the end of tileMap is skipped rather than drawn.
                if ((tile = startCol + idx) < tileMap.length) {
                    drawTile(bufferGraphics, tileMap[tile], startpx, ty, tile);
                }
                idx += frameWidth;
                ty += 8;
            }
            return;
        }
        if (h == 1) {
            int px = startpx;
            for (int col = startCol; col < endCol; col++) {
                // the map row wraps around at its width
                if (col == frameWidth) {
                    col = 0;
                    endCol -= frameWidth;
                }
                if (px >= ((screenWidth + 8 - 1) / 8 + 1) * 8) {
                    px -= ((screenWidth + 8 - 1) / 8 + 1) * 8;
                }
                final int tile;
                if ((tile = col + idx) < tileMap.length) {
                    drawTile(bufferGraphics, tileMap[tile], px, py, tile);
                }
                px += 8;
            }
            return;
        }
        int px = startpx;
        for (int col = startCol; col < endCol; col++) {
            if (col == frameWidth) {
                col = 0;
                endCol -= frameWidth;
            }
            if (px >= ((screenWidth + 8 - 1) / 8 + 1) * 8) {
                px -= ((screenWidth + 8 - 1) / 8 + 1) * 8;
            }
            int idx2 = idx;
            int ty = py;
            for (int row = y; row < y2; ++row) {
                if (ty >= ((screenHeight - 20 + 8 - 1) / 8 + 1) * 8) {
                    ty -= ((screenHeight - 20 + 8 - 1) / 8 + 1) * 8;
                }
                final int tile;
                if ((tile = col + idx2) < tileMap.length) {
                    drawTile(bufferGraphics, tileMap[tile], px, ty, tile);
                }
                idx2 += frameWidth;
                ty += 8;
            }
            px += 8;
        }
    }

    // Copies the ring buffer to the screen in up to four pieces, depending on where it wraps.
    private static void drawScrolledMap(final Graphics graphics) {
        final int ringX = bufferCol * 8;
        final int ringY = bufferRow * 8;
        // This is the ring pixel of the screen's left edge; it may exceed the ring width by up to
        // one width, which the next test takes off.
        int offsetX = (bufferCol - scrollCol) * 8 + viewX;
        int offsetY = (bufferRow - scrollRow) * 8 + bottomMargin;
        if (offsetX > ((screenWidth + 8 - 1) / 8 + 1) * 8) {
            offsetX -= ((screenWidth + 8 - 1) / 8 + 1) * 8;
        }
        if (offsetY > ((screenHeight - 20 + 8 - 1) / 8 + 1) * 8) {
            offsetY -= ((screenHeight - 20 + 8 - 1) / 8 + 1) * 8;
        }
        // A wrap is assumed only when the view starts at or after the ring origin and runs past
        // the ring's right edge; otherwise one piece covers the width.
        final boolean noWrapX = !(offsetX >= ringX && offsetX > ((screenWidth + 8 - 1) / 8 + 1) * 8 - screenWidth);
        final boolean noWrapY = !(offsetY >= ringY && offsetY > ((screenHeight - 20 + 8 - 1) / 8 + 1) * 8 - (screenHeight - 20));
        int clipX;
        int clipY;
        int clipW;
        int clipH;
        int drawX;
        int drawY;
        if (noWrapX) {
            if (noWrapY) {
                clipX = 0;
                clipY = 0;
                clipW = screenWidth;
                clipH = screenHeight - 20;
                drawX = 0 - offsetX;
                drawY = 0 - offsetY;
            } else {
                // stripH is the number of ring rows left below offsetY, for example 304-300 = 4
                // px; the rest of the screen shows the top of the ring.
                final int stripH = ((screenHeight - 20 + 8 - 1) / 8 + 1) * 8 - offsetY;
                drawClippedTile(0, 0, screenWidth, stripH, 0 - offsetX, 0 - offsetY, graphics);
                clipX = 0;
                clipY = stripH;
                clipW = screenWidth;
                clipH = screenHeight - 20 - stripH;
                drawX = 0 - offsetX;
                drawY = stripH;
            }
        } else if (noWrapY) {
            // Example: ring 248, offsetX 20 gives stripW 228; the first 228 screen columns show
            // ring x 20..247, and the last 12 show ring x 0..11.
            final int stripW = ((screenWidth + 8 - 1) / 8 + 1) * 8 - offsetX;
            drawClippedTile(0, 0, stripW, screenHeight - 20, 0 - offsetX, 0 - offsetY, graphics);
            clipX = stripW;
            clipY = 0;
            clipW = screenWidth - stripW;
            clipH = screenHeight - 20;
            drawX = stripW;
            drawY = 0 - offsetY;
        } else {
            final int stripW = ((screenWidth + 8 - 1) / 8 + 1) * 8 - offsetX;
            final int stripH = ((screenHeight - 20 + 8 - 1) / 8 + 1) * 8 - offsetY;
            drawClippedTile(0, 0, stripW, stripH, 0 - offsetX, 0 - offsetY, graphics);
            drawClippedTile(stripW, 0, screenWidth - stripW, stripH, stripW, 0 - offsetY, graphics);
            drawClippedTile(0, stripH, stripW, screenHeight - 20 - stripH, 0 - offsetX, stripH, graphics);
            clipX = stripW;
            clipY = stripH;
            clipW = screenWidth - stripW;
            clipH = screenHeight - 20 - stripH;
            drawX = stripW;
            drawY = stripH;
        }
        // The last piece (or the only one) is drawn here, after the wrap cases have chosen its
        // clip and image position.
        drawClippedTile(clipX, clipY, clipW, clipH, drawX, drawY, graphics);
        // The clip is left at the play area, which excludes the bottom 20 px, for whatever is
        // drawn next.
        setClipRegion(0, 0, screenWidth, screenHeight - 20, graphics);
    }

    private static void drawClippedTile(final int x, final int y, final int w, final int h, final int tx, final int ty, final Graphics graphics) {
        // Only the height is tested, so a zero-width piece still sets its clip before drawing.
        if (h <= 0) {
            return;
        }
        setClipRegion(x, y, w, h, graphics);
        // Anchor 20 is Graphics.TOP | Graphics.LEFT, so tx and ty give the image's top-left
        // corner.
        graphics.drawImage(backgroundImage, tx, ty, Graphics.TOP | Graphics.LEFT);
    }

    private static void setClipRegion(final int x, final int y, final int w, final int h, final Graphics graphics) {
        graphics.setClip(x, y, w, h);
    }

    private static void setBufferClip(final int x, final int y, final int w, final int h) {
        bufferGraphics.setClip(x, y, w, h);
    }

    /**
     * The tile byte is read as unsigned, so frames 0..255 can be addressed; when per-cell
     * transforms exist, the 8x8 frame is drawn with the transform stored for that map index.
     */
    public static void drawTile(final Graphics graphics, final byte tile, final int x, final int y, final int index) {
        final int frame = tile & 0xFF;
        if (tileTransforms != null) {
            graphics.drawRegion(frameImages[frame], 0, 0, 8, 8, tileTransforms[index], x, y, Graphics.TOP | Graphics.LEFT);
            return;
        }
        graphics.drawImage(frameImages[frame], x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Returns the raw attribute byte, or 1 for any position outside the camera clamp or the map.
     */
    private static byte getTileAt(final int px, final int py) {
        if (clampCamera && (px < clipLeft || px > clipRight)) {
            return 1;
        }
        if (px >> 10 < 0 || px >> 10 >= frameWidth * 8) {
            return 1;
        }
        int tileX = px / 8;
        final int tileY = py / 8;
        if (tileX < 0 || tileX >= frameWidth) {
            return 1;
        }
        if (tileY < 0) {
            return 1;
        }
        if (tileY >= frameHeight) {
            return 1;
        }
        // Cells are stored row-major, so cell (tileX, tileY) is at frameWidth*tileY + tileX.
        tileX = frameWidth * tileY + tileX;
        return tileAttributes[tileX];
    }

    // Coordinates are fixed point with 10 fractional bits.
    public static int getTileIndex(final int x, final int y) {
        final int px = x >> 10;
        final int py = y >> 10;
        if (px < 0 || px >= frameWidth * 8) {
            return -100;
        }
        int tileX = px / 8;
        final int tileY = py / 8;
        if (tileX < 0 || tileX >= frameWidth) {
            return -100;
        }
        if (tileY < 0) {
            return -100;
        }
        if (tileY >= frameHeight) {
            return -100;
        }
        // Example: x = 20<<10 and y = 17<<10 give tile (2, 2); with frameWidth 50 the index is
        // 102. -100 marks a position off the map.
        tileX = frameWidth * tileY + tileX;
        return tileX;
    }

    /**
     * Out-of-range indices and columns outside the clamp read as attribute 1.
     */
    public static byte getTileAttribute(final int index) {
        if (index < 0) {
            return 1;
        }
        if (index >= tileMap.length) {
            return 1;
        }
        if (clampCamera) {
            final int px = index % frameWidth * 8;
            if (px < clipLeft || px > clipRight) {
                return 1;
            }
        }
        // The mask removes the sign extension of the signed byte, leaving 0..7.
        return (byte)(tileAttributes[index] >> 5 & 0x7);
    }

    // The attribute sits in the top three bits; bit 0 is set for any non-zero attribute.
    public static boolean setTileAttribute(final int index, final byte attribute) {
        if (index < 0) {
            return false;
        }
        if (index >= tileMap.length) {
            return false;
        }
        // Only three bits of the value fit: attribute 3 is stored as 0x61, and attribute 9 as
        // 0x21, which reads back as 1.
        if (attribute != 0) {
            tileAttributes[index] = (byte)((attribute << 5 & 0xE0) | 0x1);
        }
        else {
            tileAttributes[index] = (byte)(attribute << 5 & 0xE0);
        }
        return true;
    }

    /**
     * Inputs are fixed point; getTileAt's off-map value 1 has no top bits, so it yields 0 here,
     * while the clamp test here yields 1.
     */
    public static int getTileFlags(final int x, final int y) {
        final int px = x >> 10;
        if (clampCamera && (px < clipLeft || px > clipRight)) {
            return 1;
        }
        return getTileAt(px, y >> 10) >> 5 & 0x7;
    }

    // Steps from fromX to toX in tile-sized increments, checking the tiles at y (or the row below it).
    public static boolean isPathClear(final int fromX, final int toX, final int y, final boolean checkBlocked) {
        // The loop always runs at least once and never tests fromX itself; for example fromX 0 and
        // toX 20480 test 8192, 16384 and 20480.
        int x = fromX;
        do {
            if (toX > fromX) {
                // A step of 8192 is 8 px with 10 fractional bits, which is one tile.
                x += 8192;
                if (x > toX) {
                    x = toX;
                }
            }
            else {
                x -= 8192;
                if (x < toX) {
                    x = toX;
                }
            }
            if (checkBlocked) {
                if (getTileFlags(x, y) == 1) {
                    return false;
                }
            }
            else if (getTileFlags(x, y + 8192) == 0) {
                return false;
            }
        } while (x != toX);
        return true;
    }

    private static void loadLevel2() {
        openResourceSet("l", 30, GameScreen.LEVEL_BOUNDS);
        // levelData must be read before buildAttributes, which looks up each tile's attribute in
        // it.
        levelData = readResource(levelSizes[levelIndex] * 3 + 1);
        initLevelState();
        buildAttributes();
    }

    private static void unloadLevel2() {
        // After this, attribute queries dereference a null array until the next load.
        levelData = null;
        tileAttributes = null;
    }

    /**
     * Rectangles are {left, top, right, bottom} with inclusive edges, so {0,0,10,10} and
     * {10,5,20,15} count as touching.
     */
    public static boolean rectsIntersect(final int[] rect, final int[] other) {
        if (other[0] > rect[2]) {
            return false;
        }
        if (other[2] < rect[0]) {
            return false;
        }
        if (other[1] > rect[3]) {
            return false;
        }
        if (other[3] < rect[1]) {
            return false;
        }
        return true;
    }

    /**
     * Gives each map cell the attribute byte of its tile type, found at levelData[tile+4]; tileMap
     * must already be set, and the method always returns true.
     */
    private static boolean buildAttributes() {
        tileAttributes = new byte[tileMap.length];
        for (int i = 0; i < tileMap.length; ++i) {
            final int tile = tileMap[i] & 0xFF;
            tileAttributes[i] = levelData[tile + 4];
        }
        return true;
    }

    public static void resetInputState() {
        inputIdle = true;
        // -1 stands for no pointer position and no key.
        inputX = -1;
        inputY = -1;
        keyIdle = true;
        lastKey = -1;
    }

    /**
     * hudSprites must already hold nine slots, and hudLayout at least four; slots 7 and 8 keep
     * their default frame.
     */
    private static void initHud() {
        for (int i = 0; i < 9; ++i) {
            hudSprites[i] = new Unit(200, 0, 0, 3, 1);
        }
        hudSprites[0].setFrame(0);
        hudSprites[2].setFrame(3);
        hudSprites[3].setFrame(4);
        hudSprites[1].setFrame(2);
        hudSprites[4].setFrame(5);
        hudSprites[5].setFrame(14);
        hudSprites[6].setFrame(15);
        hudSprites[0].getBounds();
        // The y entry of barBounds becomes a screen row measured up from the bottom by the frame's
        // y offset, and the height entry becomes the frame height.
        barBounds = hudSprites[3].getBounds();
        hudSprites[1].getBounds();
        final int findFrame = GameScreen.sprites2[3].findFrame(2, 0);
        GameScreen.barBounds[1] = screenHeight - GameScreen.sprites2[3].frameOffsetY(findFrame);
        GameScreen.barBounds[3] = GameScreen.sprites2[3].frameHeight(2, 0);
        final int findFrame2 = GameScreen.sprites2[3].findFrame(5, 0);
        // hudLayout holds x, y, width and height of frame (5,0), with y measured from the screen
        // bottom.
        GameScreen.hudLayout[0] = -GameScreen.sprites2[3].frameOffsetX(findFrame2);
        GameScreen.hudLayout[1] = screenHeight - GameScreen.sprites2[3].frameOffsetY(findFrame2);
        GameScreen.hudLayout[2] = GameScreen.sprites2[3].frameWidth(5, 0);
        GameScreen.hudLayout[3] = GameScreen.sprites2[3].frameHeight(5, 0);
    }

    private static void setHudFrame(final boolean active) {
        if (active) {
            GameScreen.hudSprites[0].setFrame(1);
            return;
        }
        GameScreen.hudSprites[0].setFrame(0);
    }

    private static void updateHud() {
        setHudFrame(Unit.player.kind == 17);
        // In this state the HUD is left where it was, and blinkCounter does not count down.
        if (Unit.climbTimer >= 0 && Unit.phaseTicks == 3) {
            return;
        }
        // Fixed-point y 4 px above the screen bottom; every sprite is reset to it each call, so
        // the += and -= offsets below never pile up.
        final int baseY = GameScreen.activeLayer + (GameScreen.screenHeight << 10) - 4096;
        for (int i = 0; i < 9; ++i) {
            hudSprites[i].posX = GameScreen.camX;
            hudSprites[i].posY = baseY;
        }
        // while the flash timer runs, the shown value blinks between two states
        if (--GameScreen.comboFlashTimer > 0) {
            // Example: comboCount2 37 with the timer at 9 shows 27 (frame 7); at 7 it shows 37
            // (frame 8). Values below 10 show 0.
            if (GameScreen.comboFlashTimer % 4 < 2) {
                int shown;
                if ((shown = Unit.comboCount2 - 10) < 0) {
                    shown = 0;
                }
                hudSprites[4].setFrame(5 + shown / 10);
            }
            else {
                hudSprites[4].setFrame(5 + Unit.comboCount2 / 10);
            }
        }
        else {
            hudSprites[4].setFrame(5 + Unit.comboCount2 / 10);
        }
        // With << binding looser than -, width 240 moves the sprite 210 px right; with height 320
        // it ends 320-4-310 = 6 px below the top.
        hudSprites[5].posX += GameScreen.screenWidth - 3 * (10 * GameScreen.screenWidth / 240) << 10;
        hudSprites[5].posY -= GameScreen.screenHeight - 10 * GameScreen.screenWidth / 240 << 10;
        hudSprites[6].posX += GameScreen.screenWidth - 3 * (10 * GameScreen.screenWidth / 240) << 10;
        hudSprites[6].posY -= GameScreen.screenHeight - 10 * GameScreen.screenWidth / 240 << 10;
        if (GameScreen.gameMode == 1 && !Unit.alertMode) {
            // timeLeft runs from 0 to 1200; percent stays above 75 only while timeLeft is below
            // 300.
            final int percent = 100 - GameScreen.timeLeft * 100 / 1200;
            final int elapsed = (int)(GameScreen.frameCounter2 - Unit.armor);
            // Both blink conditions alternate every two frames: after 15 frames in state 0, or
            // early in the level.
            if ((Unit.state == 0 && elapsed > 15 && elapsed % 4 < 2) || (percent > 75 && elapsed % 4 < 2)) {
                hudSprites[5].setFrame(16);
                hudSprites[6].setFrame(17);
            }
            else {
                hudSprites[5].setFrame(14);
                hudSprites[6].setFrame(15);
            }
        }
        // Counts down by one per call and stops at zero.
        if (GameScreen.blinkCounter > 0) {
            GameScreen.blinkCounter--;
        }
    }

    /**
     * Setting 10 gives nine blinking frames, because updateHud decrements before it tests.
     */
    public static void resetTimer(final boolean combo) {
        if (combo) {
            GameScreen.comboFlashTimer = 10;
            return;
        }
        GameScreen.flashTimer = 10;
    }

    /**
     * Draws a frame sized like frame 14 around the area of frame 15, then sprite 5, a fill showing
     * percent, and sprite 6 on top.
     */
    private static void drawStatusBox(final Graphics2 graphics2, final int percent) {
        final int frameWidth = GameScreen.sprites2[3].frameWidth(15, 0);
        final int frameHeight = GameScreen.sprites2[3].frameHeight(15, 0);
        final int frameWidth2 = GameScreen.sprites2[3].frameWidth(14, 0);
        final int frameHeight2 = GameScreen.sprites2[3].frameHeight(14, 0);
        // This converts the sprite's fixed-point world x to a screen x and centres it on the width
        // of frame 15.
        final int x = (hudSprites[5].posX - GameScreen.camX >> 10) - (frameWidth >> 1);
        final int y = (hudSprites[5].posY - GameScreen.activeLayer >> 10) + 4 - GameScreen.sprites2[3].frameOffsetY(GameScreen.sprites2[3].findFrame(15, 0));
        drawFramedRect(graphics2.graphics, x - (frameWidth2 - frameWidth) / 2, y - (frameHeight2 - frameHeight) / 2, frameWidth2, frameHeight2);
        // The bottom of the outer frame: with inner height 20, outer 30 and y 10, the box spans
        // 5..35.
        GameScreen.statusBoxBottom = y + frameHeight2 - (frameHeight2 - frameHeight) / 2;
        // The clip is reset to the full screen before each sprite draw, so neither sprite is cut
        // by the clip the previous step left.
        graphics2.graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        GameScreen.hudSprites[5].drawSprite(graphics2);
        graphics2.setRect(x, y, frameWidth, frameHeight);
        graphics2.graphics.setColor(13133824);
        // The fill starts percent of the way down the area, for example 10 px down when percent is
        // 25 and the height is 40.
        graphics2.graphics.fillRect(x, y + percent * frameHeight / 100, frameWidth, frameHeight);
        graphics2.graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        GameScreen.hudSprites[6].drawSprite(graphics2);
    }

    static {
        FONT_BOUNDS = new int[] { 0, 3 };
        SPRITE_BOUNDS = new int[] { 0, 2, 4, 6, 8, 10, 12, 14, 16, 18, 20, 22, 24, 26, 28, 30, 32, 34, 36, 37, 38, 40, 42, 44, 46, 48, 50, 50 };
        TILE_BOUNDS = new int[] { 0, 3, 4 };
        // Eleven steps of 3 from 0 to 30; loadLevel2 passes this table together with the value 30.
        LEVEL_BOUNDS = new int[] { 0, 3, 6, 9, 12, 15, 18, 21, 24, 27, 30 };
        PICTURE_BOUNDS = new int[] { 0, 2 };
    }
}
