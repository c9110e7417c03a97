/**
 * Sprite set: animations made of frames, frames made of parts (rectangles of the image atlas held
 * in imageBank), plus each frame's box, anchor and hit points.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public class Entity
{
    /**
     * drawRegion transform for draw flags bit 0 (mirror left-right) and bit 1 (flip upside down).
     */
    private static final int[] TRANSFORMS = {Sprite.TRANS_NONE, Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_ROT180};

    /**
     * Per animation and step: the frame shown, how long (0 holds the frame), how far the unit
     * moves when the step starts, and the draw flags the step adds.
     */
    public short[][] frameIndex;
    public short[] frameCounts;
    public short[][] frameDurations;
    public byte[][] frameOffsetX;
    public byte[][] frameOffsetY;
    public byte[][] frameFlags;
    /**
     * Per frame: its box size, its parts, and its hit points relative to the anchor (null when the
     * frame has none).
     */
    public int shapeCount;
    public short[] frameWidths;
    public short[] frameHeights;
    public short[][] frameParts;
    public short[][] hitPointsX;
    public short[][] hitPointsY;
    private short[] anchorX;
    private short[] anchorY;
    private short[][] partX;
    private short[][] partY;
    /**
     * Per part: its rectangle in the image atlas, and how far it reaches above the point it is
     * drawn at.
     */
    public short[] partWidths;
    public short[] partHeights;
    public byte[] partOffsetsY;
    private short[] partImageX;
    private short[] partImageY;
    public FrameDecoder imageBank;
    /**
     * Image variant drawn; the set is shared by all units of a type, so it is set before drawing.
     */
    public int palette;

    /**
     * Reads the frame data starting at offset. Format, all numbers little-endian, s = signed,
     * u = unsigned:
     *   s16 M, then M parts:       s16 x, s16 y, s16 width, s16 height (rectangle in the image),
     *                              s8 offsetY
     *   s16 F, then F frames:      s16 anchorX, s16 anchorY, s16 width, s16 height (box; the anchor
     *                              is measured from the box's top-left),
     *                              u8 P, then P x {s16 part, s16 x, s16 y} (part top-left in the box),
     *                              u8 H, then H x {s16 x, s16 y} (hit points relative to the anchor)
     *   s16 A, then A animations:  u8 N, then N steps: s16 frame, u8 duration, s8 moveX, s8 moveY,
     *                              u8 flags
     */
    public void loadFrames(byte[] data, int offset)
    {
        int pos = offset;
        int count = ByteReader.readShort(data, pos);
        pos += 2;
        partImageX = new short[count];
        partImageY = new short[count];
        partWidths = new short[count];
        partHeights = new short[count];
        partOffsetsY = new byte[count];
        for (int i = 0; i < count; i++)
        {
            partImageX[i] = ByteReader.readShort(data, pos);
            partImageY[i] = ByteReader.readShort(data, pos + 2);
            partWidths[i] = ByteReader.readShort(data, pos + 4);
            partHeights[i] = ByteReader.readShort(data, pos + 6);
            partOffsetsY[i] = data[pos + 8];
            pos += 9;
        }
        shapeCount = ByteReader.readShort(data, pos);
        pos += 2;
        anchorX = new short[shapeCount];
        anchorY = new short[shapeCount];
        frameWidths = new short[shapeCount];
        frameHeights = new short[shapeCount];
        frameParts = new short[shapeCount][];
        partX = new short[shapeCount][];
        partY = new short[shapeCount][];
        hitPointsX = new short[shapeCount][];
        hitPointsY = new short[shapeCount][];
        for (int i = 0; i < shapeCount; i++)
        {
            anchorX[i] = ByteReader.readShort(data, pos);
            anchorY[i] = ByteReader.readShort(data, pos + 2);
            frameWidths[i] = ByteReader.readShort(data, pos + 4);
            frameHeights[i] = ByteReader.readShort(data, pos + 6);
            count = ByteReader.readByte(data, pos + 8);
            pos += 9;
            frameParts[i] = new short[count];
            partX[i] = new short[count];
            partY[i] = new short[count];
            for (int j = 0; j < count; j++)
            {
                frameParts[i][j] = ByteReader.readShort(data, pos);
                partX[i][j] = ByteReader.readShort(data, pos + 2);
                partY[i][j] = ByteReader.readShort(data, pos + 4);
                pos += 6;
            }
            count = ByteReader.readByte(data, pos);
            pos++;
            if (count > 0)
            {
                hitPointsX[i] = new short[count];
                hitPointsY[i] = new short[count];
                for (int j = 0; j < count; j++)
                {
                    hitPointsX[i][j] = ByteReader.readShort(data, pos);
                    hitPointsY[i][j] = ByteReader.readShort(data, pos + 2);
                    pos += 4;
                }
            }
        }
        count = ByteReader.readShort(data, pos);
        pos += 2;
        frameIndex = new short[count][];
        frameCounts = new short[count];
        frameDurations = new short[count][];
        frameOffsetX = new byte[count][];
        frameOffsetY = new byte[count][];
        frameFlags = new byte[count][];
        for (int i = 0; i < count; i++)
        {
            int steps = ByteReader.readByte(data, pos);
            pos++;
            frameCounts[i] = (short) steps;
            frameIndex[i] = new short[steps];
            frameDurations[i] = new short[steps];
            frameOffsetX[i] = new byte[steps];
            frameOffsetY[i] = new byte[steps];
            frameFlags[i] = new byte[steps];
            for (int j = 0; j < steps; j++)
            {
                frameIndex[i][j] = ByteReader.readShort(data, pos);
                frameDurations[i][j] = ByteReader.readByte(data, pos + 2);
                frameOffsetX[i][j] = data[pos + 3];
                frameOffsetY[i][j] = data[pos + 4];
                frameFlags[i][j] = data[pos + 5];
                pos += 6;
            }
        }
    }

    /**
     * Reads the image atlas, an image bank in FrameDecoder's format.
     */
    public void loadImages(byte[] data, int offset)
    {
        imageBank = new FrameDecoder();
        imageBank.decode(data, offset, false);
    }

    public void releaseFrames()
    {
        frameIndex = null;
        frameCounts = null;
        frameDurations = null;
        frameOffsetX = null;
        frameOffsetY = null;
        frameFlags = null;
        frameWidths = null;
        frameHeights = null;
        frameParts = null;
        hitPointsX = null;
        hitPointsY = null;
        anchorX = null;
        anchorY = null;
        partX = null;
        partY = null;
        partWidths = null;
        partHeights = null;
        partOffsetsY = null;
        partImageX = null;
        partImageY = null;
        shapeCount = 0;
    }

    public void releaseImages()
    {
        imageBank = null;
    }

    /**
     * True once the images are loaded.
     */
    public boolean isLoaded()
    {
        return imageBank != null;
    }

    public int getFrameCount(int sequence)
    {
        return frameCounts[sequence];
    }

    public int getFrameId(int sequence, int frame)
    {
        return frameIndex[sequence][frame];
    }

    public int frameWidth(int sequence, int frame)
    {
        return frameWidths[frameIndex[sequence][frame]];
    }

    public int frameHeight(int sequence, int frame)
    {
        return frameHeights[frameIndex[sequence][frame]];
    }

    /**
     * Anchor position measured from the frame box's left and top edges.
     */
    public int getAnchorX(int frameId)
    {
        return anchorX[frameId];
    }

    public int getAnchorY(int frameId)
    {
        return anchorY[frameId];
    }

    public int getAnchorX(int sequence, int frame)
    {
        return anchorX[frameIndex[sequence][frame]];
    }

    /**
     * Position of the frame's part i, measured from the frame box's left and top edges.
     */
    public int getPartX(int frameId, int i)
    {
        return partX[frameId][i];
    }

    public int getPartY(int frameId, int i)
    {
        return partY[frameId][i];
    }

    /**
     * How far the frame's bottom edge lies above its anchor (negative when below).
     */
    public int getVerticalShift(int frameId)
    {
        return anchorY[frameId] - frameHeights[frameId];
    }

    /**
     * Queries on the first frame of an animation: anchor x, anchor y, half the width, and the
     * left and right box edges relative to the anchor.
     */
    public int getAnchor(int sequence)
    {
        return anchorX[frameIndex[sequence][0]];
    }

    public int getOffset(int sequence)
    {
        return anchorY[frameIndex[sequence][0]];
    }

    public int getHalfWidth(int sequence)
    {
        return frameWidths[frameIndex[sequence][0]] / 2;
    }

    public int getLeft(int sequence)
    {
        return -anchorX[frameIndex[sequence][0]];
    }

    public int getRight(int sequence)
    {
        return frameWidths[frameIndex[sequence][0]] - anchorX[frameIndex[sequence][0]];
    }

    /**
     * First hit point of an animation step, relative to the anchor.
     */
    public int getAnimPointX(int sequence, int frame)
    {
        return hitPointsX[frameIndex[sequence][frame]][0];
    }

    public int getAnimPointY(int sequence, int frame)
    {
        return hitPointsY[frameIndex[sequence][frame]][0];
    }

    /**
     * Draws an animation step with its anchor at x, y; the step's own flags are added to flags.
     */
    public void drawFrame(Graphics g, int sequence, int frame, int x, int y, int flags)
    {
        drawFrameId(g, frameIndex[sequence][frame], x, y, flags ^ frameFlags[sequence][frame]);
    }

    /**
     * Draws a frame with its anchor at x, y. Flags bit 0 mirrors it left-right about the anchor
     * and bit 1 flips it upside down.
     */
    public void drawFrameId(Graphics g, int frameId, int x, int y, int flags)
    {
        int width = frameWidths[frameId];
        int height = frameHeights[frameId];
        int left = x - ((flags & 1) == 0 ? anchorX[frameId] : width - anchorX[frameId]);
        int top = y - ((flags & 2) == 0 ? anchorY[frameId] : height - anchorY[frameId]);
        for (int i = 0; i < frameParts[frameId].length; i++)
        {
            int part = frameParts[frameId][i];
            int px = (flags & 1) == 0 ? partX[frameId][i] : width - partX[frameId][i] - partWidths[part];
            int py = (flags & 2) == 0 ? partY[frameId][i] : height - partY[frameId][i] - partHeights[part];
            drawModule(g, part, left + px, top + py, flags);
        }
    }

    /**
     * Draws one part with its top-left at x, y, mirrored or flipped by flags like drawFrameId.
     */
    public void drawModule(Graphics g, int part, int x, int y, int flags)
    {
        imageBank.seekFrame(palette);
        g.drawRegion(imageBank.image, partImageX[part], partImageY[part], partWidths[part], partHeights[part],
                TRANSFORMS[flags & 3], x, y, Graphics.TOP | Graphics.LEFT);
    }
}
