/*
 * Tests the byte order of ByteReader, entry lookup across the packs of ResourceArchive, and the
 * sprite-set reader and frame drawing of Entity.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;
import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.Color;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;

public class HelpersTest {

    @Test
    public void byteReaderReadsLittleEndianAndBigEndian() {
        byte[] d = {0x34, 0x12, 0x00, (byte) 0x80, (byte) 0xFF};
        // The low byte comes first: 0x34 + (0x12 << 8) gives 0x1234.
        assertEquals(0x1234, ByteReader.readShort(d, 0));
        // Bytes 0x00, 0x80 make 0x8000, and the expected -32768 shows that readShort sign-extends
        // its 16 bits.
        assertEquals(-32768, ByteReader.readShort(d, 2));
        // 0xFF comes back as 255, so readByte does not sign-extend.
        assertEquals(255, ByteReader.readByte(d, 4));
        assertEquals(0x3412, ByteReader.readShortBE(d, 0));
        // The high byte comes first: 0x80, 0xFF gives 0x80FF (33023). It is expected positive,
        // unlike readShort at offset 2.
        assertEquals(0x80FF, ByteReader.readShortBE(d, 3));
        // Bytes 34 12 00 80, read low byte first, give 0x80001234. The literal is also a negative
        // int, so both sides compare equal.
        assertEquals(0x80001234, ByteReader.readInt(d, 0));
    }

    @Test
    public void archiveFindsEntriesAcrossPacks() {
        setUpDevice();
        // tpk0 holds entries 0-2 ("A", "BB", "CCC"), tpk1 holds entries 3-4 ("DDDD", "E")
        ResourceArchive.acquire("tpk", 0, new int[]{0, 3, 5});
        // With pack start indexes {0, 3, 5}, entry 3 lies in the second pack (3 <= 3 < 5) and
        // entry 2 in the first. The reads hop between packs, go back, and repeat entry 2, so each
        // read has to find its pack by index rather than by read order.
        assertEquals("DDDD", new String(ResourceArchive.read(3)));
        assertEquals("E", new String(ResourceArchive.read(4)));
        assertEquals("CCC", new String(ResourceArchive.read(2)));
        assertEquals("A", new String(ResourceArchive.read(0)));
        assertEquals("CCC", new String(ResourceArchive.read(2)));
        assertEquals("BB", new String(ResourceArchive.read(1)));
        // After the first release, a read of entry 4 is still expected to return "E", and a second
        // release then follows.
        ResourceArchive.release();
        assertEquals("E", new String(ResourceArchive.read(4)));
        ResourceArchive.release();
    }

    /**
     * Shared buffer that s16, u8 and png append to. spriteSet and the drawing test replace it
     * before writing, so whatever it held earlier is dropped.
     */
    private static ByteArrayOutputStream out;

    /**
     * Writes each value as two bytes, low byte first, the order ByteReader.readShort reads. write
     * keeps only the low 8 bits of each, so -2 becomes FE FF.
     */
    private static void s16(int... values) {
        for (int v : values) {
            out.write(v);
            out.write(v >> 8);
        }
    }

    /**
     * Writes one byte per value, low 8 bits only: -3 is stored as 0xFD and 200 as 0xC8.
     */
    private static void u8(int... values) {
        for (int v : values) out.write(v);
    }

    /**
     * Part 0 is 2x1 at the atlas origin. Frame 0: anchor (0,0), box 3x1, part 0 at (0,0), no hit
     * points. Frame 1: anchor (2,12), box 14x8, parts 0 at (0,0) and 1 at (8,-2), hit points
     * (5,-3) and (-7,1). Frame 2: one hit point (300,-300). Anim 0: frame 0. Anim 1: frame 1
     * (duration 200, move -3/2, flags 1), then frame 0 with flags 1. Anim 2: frame 0 with flags 1.
     */
    private static byte[] spriteSet() {
        out = new ByteArrayOutputStream();
        // Part count 2, then part 0 at (0,0) sized 2x1, with the byte 0xFE that comes back as
        // partOffsetsY[0] = -2.
        s16(2, 0, 0, 2, 1); u8(0xFE);
        // Part 1 at (8,0) sized 6x10, and partHeights[1] is expected to be its 10.
        s16(8, 0, 6, 10); u8(3);
        // Three frames, and this count becomes shapeCount.
        s16(3);
        s16(0, 0, 3, 1); u8(1); s16(0, 0, 0); u8(0);
        // Frame 1: anchor, box, two parts as (index, x, y) triples, then two hit points as x, y
        // pairs.
        s16(2, 12, 14, 8); u8(2); s16(0, 0, 0, 1, 8, -2); u8(2); s16(5, -3, -7, 1);
        // Frame 2 has no parts and one hit point, and 300 and -300 need the full 16 bits that s16
        // writes.
        s16(0, 0, 1, 1); u8(0, 1); s16(300, -300);
        s16(3);
        // Each anim is a step-count byte, then for each step a 16-bit frame index and the bytes
        // duration, move x, move y and flags.
        u8(1); s16(0); u8(4, 0, 0, 0);
        // Duration 200 is written as 0xC8 and expected back as 200, while -3 is expected back as
        // -3, so durations read unsigned and moves read signed.
        u8(2); s16(1); u8(200, -3, 2, 1); s16(0); u8(4, 1, -1, 1);
        u8(1); s16(0); u8(4, 0, 0, 1);
        return out.toByteArray();
    }

    @Test
    public void entityReadsFramesAndHitPoints() {
        Entity e = new Entity();
        byte[] data = spriteSet();
        // Copying the set three bytes in and loading from offset 3 checks that every field is read
        // relative to the start offset.
        byte[] shifted = new byte[data.length + 3];
        System.arraycopy(data, 0, shifted, 3, data.length);
        e.loadFrames(shifted, 3);
        assertEquals(3, e.shapeCount);
        assertEquals(2, e.getFrameCount(1));
        assertEquals(1, e.frameIndex[1][0]);
        assertEquals(0, e.frameIndex[1][1]);
        // frameWidth and frameHeight take an anim and a step. Step 0 of anim 1 is frame 1 (width
        // 14), and step 1 is frame 0 (height 1).
        assertEquals(14, e.frameWidth(1, 0));
        assertEquals(1, e.frameHeight(1, 1));
        assertEquals(200, e.frameDurations[1][0]);
        assertEquals(-3, e.frameOffsetX[1][0]);
        assertEquals(-1, e.frameOffsetY[1][1]);
        // Frame 0 has no hit points, so its arrays are expected to be null rather than empty.
        assertNull(e.hitPointsX[0]);
        assertArrayEquals(new short[]{5, -7}, e.hitPointsX[1]);
        assertArrayEquals(new short[]{-3, 1}, e.hitPointsY[1]);
        assertEquals(-300, e.hitPointsY[2][0]);
        // 5 is the x of frame 1's first hit point.
        assertEquals(5, e.getAnimPointX(1, 0));
        assertEquals(1, e.frameParts[1][1]);
        assertEquals(-2, e.getPartY(1, 1));
        assertEquals(10, e.partHeights[1]);
        assertEquals(-2, e.partOffsetsY[0]);
        assertEquals(12, e.getAnchorY(1));
        // The expected 4 equals frame 1's anchor y of 12 minus its box height of 8.
        assertEquals(4, e.getVerticalShift(1));
        // The expected -2 and 12 equal minus the anchor x of 2, and the box width of 14 minus that
        // anchor x.
        assertEquals(-2, e.getLeft(1));
        assertEquals(12, e.getRight(1));
    }

    /**
     * Gives MicroEmulator a device whose display can decode PNGs and draw into mutable images.
     */
    private static void setUpDevice() {
        final J2SEDeviceDisplay display = new J2SEDeviceDisplay(null);
        display.setIsColor(true);
        display.setNumColors(1 << 24);
        display.setNumAlphaLevels(256);
        display.setBackgroundColor(new Color(0xFFFFFF));
        display.setForegroundColor(new Color(0));
        final J2SEFontManager fonts = new J2SEFontManager();
        // The proxy Device returns objects only from getDeviceDisplay and getFontManager, and
        // every other method returns null.
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(HelpersTest.class.getClassLoader(),
                new Class[]{Device.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method m, Object[] args) {
                        return m.getName().equals("getDeviceDisplay") ? display
                                : m.getName().equals("getFontManager") ? fonts : null;
                    }
                }));
    }

    /**
     * Appends a 2x1 PNG holding the two given ARGB pixels, prefixed by its length as four bytes,
     * low byte first. The top two bytes are written as zero, which holds while the PNG is under
     * 65536 bytes.
     */
    private static void png(int left, int right) throws Exception {
        BufferedImage image = new BufferedImage(2, 1, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, left);
        image.setRGB(1, 0, right);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        byte[] b = bytes.toByteArray();
        out.write(b.length);
        out.write(b.length >> 8);
        out.write(0);
        out.write(0);
        out.write(b, 0, b.length);
    }

    /**
     * Draws into a fresh 5x1 image and returns all five pixels, so pixels landing left or right of
     * the unmirrored frame both show up.
     */
    private static int[] drawn(Entity e, int anim, int flags) {
        Image target = Image.createImage(5, 1);
        e.drawFrame(target.getGraphics(), anim, 0, 2, 0, flags);
        int[] rgb = new int[5];
        target.getRGB(rgb, 0, 5, 0, 0, 5, 1);
        return rgb;
    }

    @Test
    public void entityDrawsMirroredAboutTheAnchor() throws Exception {
        // PNG decoding and mutable images need the proxy device.
        setUpDevice();
        Entity e = new Entity();
        e.loadFrames(spriteSet(), 0);
        out = new ByteArrayOutputStream();
        // The leading byte 2 gives two images: red/green first and blue/yellow second.
        out.write(2);
        png(0xFFFF0000, 0xFF00FF00);
        png(0xFF0000FF, 0xFFFFFF00);
        e.loadImages(out.toByteArray(), 0);
        // Opaque white, the fill of a new mutable image.
        int w = 0xFFFFFFFF;
        // Unmirrored, frame 0's 2x1 part sits in columns 2 and 3. Mirrored, it flips about column
        // 2 into columns 1 and 0, which swaps red and green.
        assertArrayEquals(new int[]{w, w, 0xFFFF0000, 0xFF00FF00, w}, drawn(e, 0, 0));
        assertArrayEquals(new int[]{0xFF00FF00, 0xFFFF0000, w, w, w}, drawn(e, 0, 1));
        // the step's own flag 1 cancels the mirror asked for
        assertArrayEquals(new int[]{w, w, 0xFFFF0000, 0xFF00FF00, w}, drawn(e, 2, 1));
        // Palette 1 picks the second image, drawn at the same place.
        e.palette = 1;
        assertArrayEquals(new int[]{w, w, 0xFF0000FF, 0xFFFFFF00, w}, drawn(e, 0, 0));
    }
}
