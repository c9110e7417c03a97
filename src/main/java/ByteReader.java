/*
 * Reads numbers out of byte arrays: unsigned bytes, little-endian shorts and ints for the game
 * data, and big-endian unsigned shorts for the font tables.
 */
public class ByteReader {

    /**
     * Widens a byte to the range 0 to 255, so byte -1 reads as 255.
     */
    public static short readByte(byte data[], int index)
    {
        return (short)(data[index] & 0xff);
    }

    /**
     * Reads two bytes, low byte first: {0x34, 0x12} gives 0x1234. The cast back to short makes
     * values from 0x8000 up negative, so {0x00, 0x80} gives -32768.
     */
    public static short readShort(byte data[], int index)
    {
        return (short)((data[index] & 0xff) + ((data[index + 1] & 0xff) << 8));
    }

    /**
     * Reads two bytes, high byte first, as a value from 0 to 65535: {0x12, 0x34} gives 0x1234 and
     * {0xFF, 0xFF} gives 65535.
     */
    public static int readShortBE(byte data[], int index)
    {
        return (data[index + 1] & 0xff) + ((data[index] & 0xff) << 8) & 0xffff;
    }

    /**
     * Reads four bytes, low byte first, as a signed int, so a top byte of 0x80 or above yields a
     * negative result.
     */
    public static int readInt(byte data[], int index)
    {
        return (data[index] & 0xff) | ((data[index + 1] & 0xff) << 8) | ((data[index + 2] & 0xff) << 16) | ((data[index + 3] & 0xff) << 24);
    }
}
