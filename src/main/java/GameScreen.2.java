/*
 * Draws text with a bitmap font and wraps it into lines, with every piece of state held in static
 * fields. loadCharTable reads the character table from the "fn" resource set, and loadFont reads
 * the glyph metrics and the glyph image into a Loader; loadFont uses charTable.length, so the
 * table must load first. Text is a byte array of glyph codes, where 0xFE ends a line, 0xFF is
 * skipped when drawing, and code 0 marks a place where computeLines may wrap. Packs of encoded
 * entries load into decodedFrames or levelData. Wrapped line tables are cached in five frameTable
 * slots, keyed by frame, width and spacing, and drawLines draws them.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Main game canvas. Holds the bitmap font renderer, the line wrapping of text
 * and the loading of the text packs.
 */
public final class GameScreen extends GameCanvas implements Runnable {

    public static final int[]  FONT_BOUNDS = { 0, 3 };
    public static final int[]  SPRITE_BOUNDS = { 0, 2, 4, 6, 8, 10, 12, 14, 16, 18, 20, 22, 24, 26, 28, 30, 32, 34, 36, 37, 38, 40, 42, 44, 46, 48, 50, 50 };
    public static final int[]  TILE_BOUNDS = { 0, 3, 4 };

    public static final int[] LEVEL_BOUNDS = { 0, 3, 6, 9, 12, 15, 18, 21, 24, 27, 30 };
    public static final int[] PICTURE_BOUNDS = { 0, 2 };

    public static String  packName;
    public static int     heldPack       = 0;
    public static int     packEntryCount   = 0;
    public static int[]   entryOffsets;
    public static int[]   entrySizes;
    public static InputStream resourceStream = null;
    public static boolean urlOpened;
    private static boolean infoUrlFound    = false;
    public static String  pendingUrl     = null;
    public static String  infoUrl        = null;

    private static char[] charTable   = null;
    public static byte   spaceWidth;
    public static int     lineHeight;
    private static int  bitStateA;
    private static int  bitStateB;
    private static byte[] glyphWidths;
    private static byte[] glyphHeights;
    private static byte[] glyphLifts;
    private static byte[] glyphSourceX;
    private static byte[] glyphSourceY;
    private static short[] charPageIndex;
    private static byte[] partGlyphs;
    private static byte[] partOffsetX;
    private static byte[] partOffsetY;
    private static Loader pendingState;

    private static int     baseOffset;

    private static int     charSpacing        = 0;
    private static long    startTime       = 0;
    public static byte[][] levelData       = null;
    public static byte[][] frameCache      = null;
    private static short[] frameTimes     = null;
    private static byte[][] tileRows    = null;
    private static int     markedCount      = 0;
    private static byte[][] decodedFrames     = null;
    public static byte      currentPack     = 0;

    private static short[]     itemCounts = new short[39];
    private static short[][]   frameTable  = new short[5][];
    private static byte     cacheHead    = 0;
    private static int   lineGap      = 0;
    public static byte[][]   packNames  = null;
    public static int[]   availableEntries  = null;
    public static int[]   packKeys      = null;
    public static boolean hasPacks       = false;
    private static long elapsedTime  = 0;
    public static int width;
    public static int height;
    public static Graphics2 camera;
    /**
     * Copies infoUrl into pendingUrl, but only when infoUrlFound is set.
     */
    private static void applyPending() {
        if (infoUrlFound) pendingUrl = infoUrl;
    }

    private static void preloadChars()   { loadCharTable(); }
    /**
     * Returns at once if a font image is already held. Resource 2*hintIndex+1 holds the metrics
     * and resource 2*hintIndex+2 holds the image. The bytes begin with line height, baseline
     * offset and space width, then the glyph counts.
     */
    private static void loadFont(int hintIndex) {
        if (pendingState != null) return;

        byte[] hdr;
        int magic;
        int cnt;
        int idx;
        openResourceSet("fn", 3, FONT_BOUNDS);
        hdr = readResource(hintIndex * 2 + 1);
        magic = hdr[0];
        cnt   = hdr[1];
        spaceWidth = hdr[2];
        idx   = 3;
        // A "FAC" header carries the real metrics after it and a count of composite glyphs
        if (magic == 0x46 && cnt == 0x41 && spaceWidth == 0x43) {
            magic = hdr[3];
            cnt   = hdr[4];
            spaceWidth = hdr[5];
            idx   = 6;
            baseOffset = cnt;
            lineHeight = magic;
            // For a FAC header the plain glyph count is at byte 6 and the composite count at byte
            // 8, so the records start at byte 10.
            bitStateA  = readUnsignedShortBE(hdr, idx); idx += 2;
            bitStateB  = readUnsignedShortBE(hdr, 8); idx += 2;
        }
        else {
            baseOffset = cnt;
            lineHeight = magic;
            bitStateA  = readUnsignedShortBE(hdr, idx); idx += 2;
        }
        // Per-glyph tables, one entry per character code.
        glyphWidths   = new byte[cnt = charTable.length];
        glyphHeights   = new byte[cnt];
        glyphSourceX   = new byte[cnt];
        glyphSourceY   = new byte[cnt];
        glyphLifts   = new byte[cnt];
        charPageIndex  = new short[cnt];
        // Every font load resets the gap between glyphs to 1 pixel, so setSpacing has to be called
        // after loadFont.
        charSpacing  = 1;
        if (bitStateB > 0) {
            // Each composite has two parts, so these part tables hold two entries per composite.
            partGlyphs = new byte[bitStateB * 2];
            partOffsetX = new byte[bitStateB * 2];
            partOffsetY = new byte[bitStateB * 2];
        }
        short slot = 0;
        // Each plain record is 6 bytes: code, width, height, source x, source y and baseline lift.
        // For example, a record at byte 10 fills code hdr[10] from hdr[11..15].
        for (cnt = 0; cnt < bitStateA; ++cnt) {
            magic = hdr[idx++] & 0xFF;
            glyphWidths[magic] = hdr[idx++];
            glyphHeights[magic] = hdr[idx++];
            glyphSourceX[magic] = hdr[idx++];
            glyphSourceY[magic] = hdr[idx++];
            glyphLifts[magic] = hdr[idx++];
            charPageIndex[magic] = -1;
        }
        // Composite glyphs are drawn from two other glyphs
        for (cnt = 0; cnt < bitStateB; ++cnt) {
            magic = hdr[idx++] & 0xFF;
            glyphWidths[magic] = hdr[idx++];
            glyphHeights[magic] = hdr[idx++];
            glyphLifts[magic] = hdr[idx++];
            charPageIndex[magic] = slot;
            for (int part = 0; part < 2; ++part) {
                int charId = hdr[idx++] & 0xFF;
                partGlyphs[slot] = (byte) charId;
                partOffsetX[slot] = hdr[idx++];
                partOffsetY[slot] = hdr[idx++];
                ++slot;
            }
        }
        // Glyphs 0 and 1 take the width of a space.
        glyphWidths[0]   = spaceWidth;
        charPageIndex[0]  = -1;
        glyphWidths[1]   = spaceWidth;
        charPageIndex[1]  = -1;
        // Both resources are read before closeResource, so the set must stay open until here.
        byte[] fontData = readResource(hintIndex * 2 + 2);
        pendingState = new Loader();
        pendingState.load(fontData, 0, false);
        pendingState.setFrame(0);
        closeResource();
        System.gc();
    }

    public static void setSpacing(int value) { charSpacing = value; }
    /**
     * Loads only once. Resource 0 is a big-endian count followed by that many 16-bit characters,
     * so a count of 3 takes 8 bytes.
     */
    private static void loadCharTable() {
        if (charTable != null) return;
        openResourceSet("fn", 3, FONT_BOUNDS);
        byte[] data = readResource(0);
        int idx = 0;
        int count = readUnsignedShortBE(data, 0); idx += 2;
        charTable = new char[count];
        for (int i = 0; i < count; i++) {
            charTable[i] = (char) readUnsignedShortBE(data, idx);
            idx += 2;
        }
        closeResource();
    }

    /**
     * Draws the whole encoded string as one inclusive range.
     */
    private static void drawString(Graphics g, String s, int x, int y, int anchor) {
        byte[] b = encodeText(s);
        drawText(g, b, x, y, 0, b.length - 1, anchor);
    }

    /**
     * startIdx and endIdx are inclusive. The vertical anchor turns y into the top of the line, and
     * by is the baseline that drawGlyph lifts each glyph from.
     */
    public static void drawText(Graphics g, byte[] text, int x, int y, int startIdx, int endIdx, int anchor) {
        if (startIdx >= text.length || endIdx >= text.length) return;
        // With lineHeight 12 and baseOffset 10, BOTTOM at y=100 gives top 88 and baseline 98, and
        // BASELINE at y=100 gives top 90 and baseline 100.
        if      ((anchor & Graphics.BASELINE) != 0) y -= baseOffset;
        else if ((anchor & Graphics.BOTTOM)   != 0) y -= lineHeight;
        else if ((anchor & Graphics.VCENTER)  != 0) y -= lineHeight >> 1;
        if      ((anchor & Graphics.HCENTER)  != 0) x -= measureRange(text, startIdx, endIdx) >> 1;
        else if ((anchor & Graphics.RIGHT)    != 0) x -= measureRange(text, startIdx, endIdx);
        int by = y + baseOffset;
        // drawGlyph narrows the clip to each glyph cell, so the caller's clip is saved here and
        // restored after the loop.
        int sx = g.getClipX(),     sy = g.getClipY();
        int sw = g.getClipWidth(), sh = g.getClipHeight();
        for (int i = startIdx; i <= endIdx; i++) {
            int code = text[i] & 0xFF;
            if (code == 0xFF) continue;
            if (code != 0xFE) {
                drawGlyph(g, code, x, by);
                // Advances x by glyph width plus spacing. A 0xFE byte advances x only by the space
                // width and does not move down, because drawLines draws each line as its own
                // range.
                x += (text[i] & 0xFF) == 0xFE ? spaceWidth : glyphWidths[text[i] & 0xFF] + charSpacing;
            } else {
                x += spaceWidth;
            }
        }
        g.setClip(sx, sy, sw, sh);
    }
    private static void drawGlyph(Graphics g, int code, int x, int y) {
        // Composite glyphs recurse into their two part glyphs, each placed at its own x and y
        // offset.
        if (charPageIndex[code] != -1) {
            // Split glyph: draw both halves at their offsets
            int base = charPageIndex[code];
            int a, b;
            // When the second part's x offset is negative, the first part moves right by its size
            // and the second part stays at x. For example, offsets {3,-2} draw part 0 at x+2 and
            // part 1 at x.
            if (partOffsetX[base + 1] < 0) { a = -partOffsetX[base + 1]; b = 0; }
            else { a = partOffsetX[base]; b = partOffsetX[base + 1]; }
            drawGlyph(g, partGlyphs[base] & 0xFF, x + a, y + partOffsetY[base]);
            drawGlyph(g, partGlyphs[base + 1] & 0xFF, x + b, y + partOffsetY[base + 1]);
            return;
        }
        // The glyph's lift raises it above the baseline to give the top of its cell.
        y -= glyphLifts[code];
        int left = x;
        int top  = y;
        int w    = glyphWidths[code];
        int h    = glyphHeights[code];
        int ox   = glyphSourceX[code] & 0xFF;
        int oy   = glyphSourceY[code] & 0xFF;
        // Skips glyphs that lie wholly off the width by height screen, or that have no area.
        if (left > width || top > height) return;
        if (left + w < 0 || top + h < 0) return;
        if (w == 0 || h == 0) return;
        // The clip shows just this glyph. The whole image is drawn at TOP|LEFT (20), shifted by
        // the glyph's source position, so that glyph lands at left,top.
        g.setClip(left, top, w, h);
        pendingState.draw(g, left - ox, top - oy, 20);
    }

    private static int measureText(byte[] text) { return measureRange(text, 0, text.length - 1); }
    /**
     * Returns the width of the widest line in the range, with 0xFE starting a new line and
     * trailing spacing taken off. Glyphs of widths 5 and 6 with spacing 1 give 6+7=13, so 12 is
     * returned. Null or empty text gives -charSpacing.
     */
    private static int measureRange(byte[] text, int startIdx, int endIdx) {
        int max = 0, cur = 0;
        if (text != null)
        for (int i = startIdx; i <= endIdx; i++) {
            if ((text[i] & 0xFF) == 0xFF) continue;
            if ((text[i] & 0xFF) != 0xFE) {
                cur += (text[i] & 0xFF) == 0xFE ? spaceWidth : glyphWidths[text[i] & 0xFF] + charSpacing;
                continue;
            }
            if (cur > max) max = cur;
            cur = 0;
        }
        if (cur > max) max = cur;
        return max - charSpacing;
    }

    public static void setFrame(int frame) { pendingState.setFrame(frame); }
    /**
     * Linear search of the first markedCount marked entries for one recorded with this index, or -1.
     */
    private static int findSlot(int time) {
        for (int i = 0; i < markedCount; i++)
            if (frameTimes[i] == time) return i;
        return -1;
    }

    /**
     * Replacing a slot's bytes clears every expanded page that refers to that slot.
     */
    private static void setStringSlot(int slot, String text) { tileRows[slot] = encodeText(text); invalidateCaches(slot); }
    private static void setCodeSlot(int slot, int code)       { tileRows[slot] = getFrame(code);    invalidateCaches(slot); }
    /**
     * An entry refers to a slot through a 0xFF byte followed by the slot number.
     */
    private static void invalidateCaches(int slot) {
        for (int fi = 0; fi < markedCount; fi++)
            if (levelData[fi] != null)
                for (int j = 0; j < levelData[fi].length - 1; j++)
                    if ((levelData[fi][j] & 0xFF) == 0xFF && levelData[fi][j + 1] == slot) {
                        frameCache[fi] = null;
                        break;
                    }
    }

    /**
     * Expands 0xFF slot references in two passes, first sizing the result and then copying into
     * it. Missing slots are loaded as needed. For example, {0x10,0xFF,2,0x11} with a 3-byte slot 2
     * gives size 4-2+3=5 and the output 0x10, the three slot bytes, then 0x11.
     */
    private static byte[] buildPage(int index) {
        byte[] src = levelData[index];
        int size = src.length;
        int i;
        for (i = 0; i < src.length; i++) {
            if ((src[i] & 0xFF) == 0xFF) {
                size -= 2;  // skip 0xFF and following index byte
                byte slot = src[++i];
                if (tileRows[slot] == null) tileRows[slot] = loadTextBlock(slot);
                size += tileRows[slot].length;
            }
        }
        byte[] out = new byte[size];
        int pos = 0;
        for (i = 0; i < src.length; i++) {
            if ((src[i] & 0xFF) == 0xFF) {
                byte slot = src[++i];
                for (int j = 0; j < tileRows[slot].length; j++) out[pos++] = tileRows[slot][j];
            } else {
                out[pos++] = src[i];
            }
        }
        return out;
    }
    private static void clearCaches() {
        // The counts 37 and 27 match the array sizes set in initTables.
        if (frameCache  != null) for (int i = 0; i < 37; i++) frameCache[i] = null;
        if (tileRows != null) for (int i = 0; i < 27; i++) tileRows[i]    = null;
    }

    /**
     * Reads a signed-short length followed by the bytes, and returns null if the length cannot be
     * read.
     */
    private static byte[] readBytes(DataInputStream is) {
        byte[] buf = null;
        try { buf = new byte[is.readShort()]; is.readFully(buf); } catch (Exception ignored) {}
        return buf;
    }
    private static String readUtf(DataInputStream is) {
        String s = null;
        try { s = is.readUTF(); } catch (Exception ignored) {}
        return s;
    }
    /**
     * Reuses the cached wrap only if it was built for the same width and the same spacing;
     * otherwise it rebuilds into the slot, which may evict another slot. Entry 0 records the
     * frame, which computeLines leaves at -1.
     */
    private static short[] getLines(int frame, int maxWidth) {
        int slot = findLineSlot(frame, true);
        if (frameTable[slot] == null || frameTable[slot][1] != maxWidth || frameTable[slot][2] != charSpacing) {
            frameTable[slot] = computeLines(getFrame(frame), maxWidth);
            frameTable[slot][0] = (short)frame;
        }
        return frameTable[slot];
    }
    /**
     * The result is frame, maxWidth and spacing, then one (inclusive end index, width) pair per
     * line. 2*length+3 entries is enough, since each byte ends at most one line.
     */
    private static short[] computeLines(byte[] text, int maxWidth) {
        int[] buf = new int[text.length * 2 + 3];
        buf[0] = -1;
        buf[1] = maxWidth;
        buf[2] = charSpacing;
        int n = 3;
        int wordStart = 0;
        int curWidth = 0;
        int lastBreak = 0;
        int lastWidth = 0;
        short i = 0;
        while (i < text.length) {
            if ((text[i] & 0xFF) == 0xFE) {
                buf[n++] = i;
                buf[n++] = curWidth;
                wordStart = i + 1;
                curWidth = 0;
                lastWidth = 0;
                lastBreak = i;
            } else {
                // A code 0 byte records a wrap point and the width before it, so the space is not
                // counted in that line's width.
                if (text[i] == 0) { lastBreak = i; lastWidth = curWidth; }
                curWidth += (text[i] & 0xFF) == 0xFE ? spaceWidth : glyphWidths[text[i] & 0xFF] + charSpacing;
                // The allowance of charSpacing covers the spacing added after the last glyph.
                if (curWidth > maxWidth + charSpacing && i > wordStart) {
                    // If the line has no wrap point of its own, it breaks just before the current
                    // glyph.
                    if (lastBreak == 0 || (n > 3 && lastBreak == buf[n - 2])) {
                        lastBreak = i - 1;
                        lastWidth = measureRange(text, wordStart, i - 1);
                    }
                    // With maxWidth 20, spacing 1, glyph width 5 and space width 3, A,B,0,C reach
                    // 22 at C. That records (2,12), restarts at index 3 with width 5, and finishes
                    // with (3,5).
                    buf[n++] = lastBreak;
                    buf[n++] = lastWidth;
                    wordStart = lastBreak + 1;
                    curWidth = measureRange(text, wordStart, i);
                }
            }
            i++;
        }
        if (text.length > 0 && wordStart != text.length) {
            buf[n++] = text.length - 1;
            buf[n++] = curWidth;
        }
        short[] result = new short[n];
        for (int j = 0; j < n; j++) result[j] = (short)buf[j];
        return result;
    }
    /**
     * Returns the slot that holds this frame. Failing that, it returns the first empty slot when
     * allowed, or else evicts cacheHead in round-robin order. Without allocIfMissing it returns -1
     * when the frame is absent.
     */
    private static int findLineSlot(int frame, boolean allocIfMissing) {
        int free = -1;
        for (int i = 0; i < 5; i++) {
            if (frameTable[i] == null) { if (allocIfMissing && free < 0) free = i; }
            else if (frameTable[i][0] == frame) return i;
        }
        if (free >= 0) return free;
        if (allocIfMissing) { byte evict = cacheHead; releaseLine(cacheHead); return evict; }
        return -1;
    }
    /**
     * Ignores -1 and empty slots, and moves the eviction head on only when the head itself is
     * freed.
     */
    private static void releaseLine(int slot) {
        if (slot < 0 || slot >= 5 || frameTable[slot] == null) return;
        if (cacheHead == slot) cacheHead = (byte)((cacheHead + 1) % 5);
        frameTable[slot] = null;
    }
    /**
     * Must run before setPack or loadPack. It marks the 13 pack slots unloaded and every marked
     * entry unused.
     */
    private static void initTables() {
        loadCharTable();
        decodedFrames = new byte[259][];
        for (int i = 0; i < 13; i++) itemCounts[i] = -1;
        frameCache  = new byte[37][];
        levelData  = new byte[37][];
        frameTimes = new short[37];
        markedCount   = 0;
        for (int i = 0; i < 37; i++) frameTimes[i] = -1;
        tileRows = new byte[27][];
    }

    /**
     * Resource "I" holds an entry count, the largest key, then a key byte and a UTF string for
     * each entry. The first pass keeps encoded names only for keys whose pack exists. The second
     * pass reopens the resource to record which entry positions were present. Any exception ends
     * the load with the tables partly filled.
     */
    private static void loadIndex() {
        try {
            DataInputStream is = openResource("I");
            byte nEntries = is.readByte();
            byte maxKey   = is.readByte();
            packNames = new byte[maxKey + 1][];
            packKeys = new int[nEntries];
            int present = 0;
            for (int i = 0; i < nEntries; i++) {
                packKeys[i] = is.readByte();
                if (packExists(packKeys[i])) {
                    packNames[packKeys[i]] = encodeText(readUtf(is));
                    present++;
                } else {
                    readUtf(is);
                }
            }
            is.close();
            availableEntries = new int[present];
            is = openResource("I");
            int nn = is.readByte();
            is.readByte();
            int k = 0;
            for (int i = 0; i < nn; i++) {
                packKeys[i] = is.readByte();
                if (packExists(packKeys[i])) { readUtf(is); availableEntries[k++] = i; }
                else readUtf(is);
            }
            is.close();
        } catch (Exception ignored) {}
    }

    /**
     * Resets the marked entries, reloads every pack slot that is currently loaded from the new
     * pack, then drops the wrap and expansion caches.
     */
    private static void setPack(int packIdx) {
        // The current pack is already loaded: resetting the marked entries would lose them.
        if (packIdx == currentPack) return;
        currentPack = (byte)packIdx;
        markedCount   = 0;
        for (int i = 0; i < 37; i++) frameTimes[i] = -1;
        for (int p = 0; p < 13; p++)
            if (itemCounts[p] != -1) loadPack(p);
        for (int li = 0; li < 5; li++) frameTable[li] = null;
        clearCaches();
    }
    /**
     * A pack counts as present only if its resource opens without an exception.
     */
    private static boolean packExists(int idx) {
        boolean exists = false;
        try {
            DataInputStream is = openResource("PACK" + idx);
            if (is != null) { exists = true; is.close(); }
        } catch (Exception ignored) { exists = false; }
        return exists;
    }
    /**
     * Each itemCounts slot p holds its source pack at p, its first index at p+13 and its count at
     * p+26; -1 at p means nothing is loaded. The same pack is not loaded twice.
     */
    private static void loadPack(int slot) {
        if (itemCounts[slot] == currentPack) return;
        try {
            DataInputStream is = openResource("PACK" + currentPack);
            // A table of 2-byte offsets starts the pack, and each offset counts from just past its
            // own entry. For slot 3 with offset 100, the block starts at byte 108.
            is.skip(2 * slot);
            int off = is.readUnsignedShort();
            is.skip(off);
            short startIdx = 0, count = 0;
            // If the start and count cannot be read, count stays 0, and the slot is still marked
            // as loaded from this pack.
            try { startIdx = is.readShort(); count = is.readShort(); } catch (Exception ignored) {}
            itemCounts[slot + 13] = startIdx;
            itemCounts[slot + 26] = count;
            for (int i = 0; i < count; i++) {
                int idx = startIdx + i;
                decodedFrames[idx] = readBytes(is);
                // Entries that contain a 0xFF reference move to levelData, reusing their old slot
                // or taking the next one, and leave decodedFrames.
                boolean hasMarker = false;
                for (int j = 0; j < decodedFrames[idx].length; j++)
                    if ((decodedFrames[idx][j] & 0xFF) == 0xFF) { hasMarker = true; break; }
                if (!hasMarker) continue;
                int slot2 = -1;
                for (int a = 0; a < markedCount; a++)
                    if (frameTimes[a] == idx) slot2 = a;
                if (slot2 == -1) { levelData[markedCount] = decodedFrames[idx]; slot2 = markedCount++; }
                else levelData[slot2] = decodedFrames[idx];
                frameTimes[slot2] = (short) idx;
                decodedFrames[idx] = null;
            }
            is.close();
            System.gc();
            itemCounts[slot] = (short) currentPack;
            if (hasPacks) return;
            hasPacks = true;
        } catch (Exception ignored) {}
    }
    /**
     * Clears every index the slot loaded from the decoded entries, the expanded pages and the wrap
     * cache, then marks the slot unloaded.
     */
    private static void unloadPack(int slot) {
        if (itemCounts[slot] == -1) return;
        int base = itemCounts[slot + 13];
        short cnt  = itemCounts[slot + 26];
        for (int i = 0; i < cnt; i++) {
            decodedFrames[base] = null;
            int si = findSlot(base);
            if (si >= 0) { frameCache[si] = null; }
            releaseLine(findLineSlot(base, false));
            base++;
        }
        itemCounts[slot] = -1;
    }
    private static void unloadAllPacks() { for (int i = 0; i < 13; i++) unloadPack(i); }

    private static void drawBytesAt(Graphics g, byte[] text, int x, int y, int anchor) { drawAligned(g, text, 0, text.length - 1, x, y, anchor); }
    private static void drawIndexedText(Graphics g, int resIdx, int x, int y, int anchor) {
        byte[] text = getFrame(resIdx);
        drawAligned(g, text, 0, text.length - 1, x, y, anchor);
    }
    /**
     * Measures once here and strips the horizontal flag, so drawText does not measure again.
     * drawText still honours any vertical flag.
     */
    private static void drawAligned(Graphics g, byte[] text, int startIdx, int endIdx, int x, int y, int anchor) {
        int adjX = x;
        int adjA = anchor;
        if ((anchor & Graphics.HCENTER) != 0) {
            adjX -= measureRange(text, startIdx, endIdx) >> 1;
            adjA &= ~Graphics.HCENTER;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            adjX -= measureRange(text, startIdx, endIdx);
            adjA &= ~Graphics.RIGHT;
        }
        drawText(g, text, adjX, y, startIdx, endIdx, adjA | Graphics.TOP);
    }

    /**
     * Uses the cached wrap for the frame, while drawPageBytes wraps anew on every call.
     */
    private static boolean drawPageLine(Graphics g, int frame,
                                        int x, int y, int maxWidth, int maxHeight, int scrollIdx, int anchor) {
        byte[]  text  = getFrame(frame);
        short[] lineMeta = getLines(frame, maxWidth);
        return drawLines(g, text, lineMeta,
                         x, y, maxWidth, maxHeight, scrollIdx, anchor);
    }
    private static boolean drawPageBytes(Graphics g, byte[] text,
                                         int x, int y, int maxWidth, int maxHeight, int startIdx, int anchor) {
        short[] lineMeta = computeLines(text, maxWidth);
        return drawLines(g, text, lineMeta,
                         x, y, maxWidth, maxHeight, startIdx, anchor);
    }

    // Draws wrapped lines from startIdx on; returns false when the box is full before the last line.
    private static boolean drawLines(Graphics g, byte[] text, short[] lineMeta, int x, int y, int maxWidth, int maxHeight, int startIdx, int anchor) {
        // Each line is one pair after the 3-entry header, and starting past the last line draws
        // nothing.
        int totalLines = (lineMeta.length - 3) / 2;
        if (startIdx >= totalLines) return true;
        int startX = x;
        int lh     = lineHeight + lineGap;
        int startY = y;
        // Text that fits is centred in the box. Text that does not fit is only shifted by half of
        // maxHeight modulo the line step.
        if ((anchor & Graphics.VCENTER) != 0) { int vDiff = (maxHeight - totalLines * lh) / 2; startY += (vDiff > 0) ? vDiff : maxHeight % lh / 2; }
        if ((anchor & Graphics.BOTTOM)  != 0) {
            int vDiff = maxHeight - totalLines * lh;
            if (vDiff > 0) startY += vDiff;
            else if ((startIdx = totalLines - maxHeight / lh) < 0) startIdx = 0;
        }
        boolean center = false;
        boolean right  = false;
        if ((anchor & Graphics.HCENTER) != 0) {
            // startX becomes the centre or right edge, and each line is then shifted back by half
            // or all of its stored width.
            startX += maxWidth >> 1;
            center = true;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            startX += maxWidth;
            right = true;
        }
        // Stops once the next line would start below realHeight. With y=0, maxHeight 40 and a step
        // of 12, lines start at 0, 12 and 24, and after the third the next start of 36 passes 28.
        int realHeight = maxHeight + (startY - lh);
        int prevEnd   = 0;
        // A line begins one byte past the stored end of the line before it.
        if (startIdx != 0) prevEnd = lineMeta[3 + 2 * (startIdx - 1)] + 1;
        for (int i = startIdx; i < totalLines; i++) {
            int xOffset = 0;
            int ii = 3 + 2 * i;
            if (center) xOffset = lineMeta[ii + 1] / 2;
            if (right)  xOffset = lineMeta[ii + 1];
            drawText(g, text, startX   - xOffset, startY, prevEnd, lineMeta[ii], Graphics.TOP | Graphics.LEFT);
            startY += lh;
            if (startY > realHeight && i < totalLines - 1) return false;
            prevEnd = lineMeta[ii] + 1;
        }
        return true;
    }

}
