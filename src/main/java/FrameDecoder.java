/*
 * An image bank: one picture in one or more colour variants (the font image, the splash and logo
 * banks, a sprite set's image atlas), of which seekFrame selects the one drawn.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class FrameDecoder {
    /**
     * Size of the first variant; every variant is expected to have the same size.
     */
    public int width;
    public int height;
    /**
     * The selected variant.
     */
    public Image image;
    private Image[] images;

    /**
     * Builds the variants from data starting at offset. Format, all numbers little-endian:
     *   u8 K                                   number of variants
     *   K x { u32 length; length bytes }       each variant as a complete PNG file
     * The boolean is not needed by this format. Variant 0 is selected afterwards.
     */
    public void decode(byte[] data, int offset, boolean flag) {
        int count = ByteReader.readByte(data, offset);
        int pos = offset + 1;
        images = new Image[count];
        for (int i = 0; i < count; i++) {
            int length = ByteReader.readInt(data, pos);
            pos += 4;
            images[i] = Image.createImage(data, pos, length);
            pos += length;
        }
        width = images[0].getWidth();
        height = images[0].getHeight();
        seekFrame(0);
    }

    /**
     * Selects the variant drawn next; numbers past the last variant select the last one.
     */
    public void seekFrame(int frame) {
        image = images[frame < images.length ? frame : images.length - 1];
    }

    public void drawFrame(Graphics g, int x, int y, int anchor) {
        g.drawImage(image, x, y, anchor);
    }
}
