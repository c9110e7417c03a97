/*
 * Reads numbered entries out of packed resource sets. A set is a base name plus a table of
 * ascending boundaries: pack file k (base name followed by k, e.g. "s0") holds the global entries
 * from bounds[k] up to but not including bounds[k+1]. A pack starts with one 4-byte little-endian
 * size per entry, followed by the entries back to back. acquire chooses the set, read returns one
 * entry, and release closes the held pack.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ResourceArchive {
    /**
     * Base name to which read appends the pack number.
     */
    private static String baseName;
    /**
     * Name of the held pack, opened again whenever read has to move backwards.
     */
    private static String packName;
    /**
     * Ascending boundaries set by acquire.
     */
    private static int[] bounds;
    /**
     * Number of the pack whose stream and tables are held, or -1 when none is.
     */
    private static int pack = -1;
    /**
     * Byte offset of each entry from the start of the held pack, header included.
     */
    private static int[] offsets;
    /**
     * Byte size of each entry in the held pack, as read from its header.
     */
    private static int[] sizes;
    /**
     * Open stream of the held pack, expected to sit at position streamPos.
     */
    private static DataInputStream stream;
    /**
     * Byte position read assumes stream is at.
     */
    private static int streamPos;

    /**
     * Records only the base name and the boundary table; id is not needed to find entries. The
     * next read loads a pack header even when a pack with the same number was held.
     */
    public static void acquire(String name, int id, int[] indices)
    {
        baseName = name;
        bounds = indices;
        pack = -1;
    }

    /**
     * Drops the offset and size tables and closes the held pack.
     */
    public static void release()
    {
        offsets = null;
        sizes = null;
        try {
            stream.close();
        } catch(Exception exception){}
        stream = null;
        System.gc();
        pack = -1;
    }

    // Reads one entry from the pack file holding the given index; null when it cannot be read
    public static byte[] read(int index)
    {
        try
        {
            // targetPack stays -1 when the index lies outside every range; the array accesses below
            // then throw, and the catch turns that into a null result.
            int targetPack = -1;
            for (int i = 0; i < bounds.length-1; i++)
            {
                if (index >= bounds[i] && index < bounds[i+1])
                {
                    targetPack = i;
                    break;
                }
            }

            if (pack != targetPack)
            {
                pack = targetPack;
                int count = bounds[targetPack+1] - bounds[targetPack];
                offsets = new int[count];
                sizes = new int[count];
                packName = baseName + pack;
                if(stream != null)
                {
                    stream.close();
                    stream = null;
                }
                stream = GameApp.openResource(packName);
                streamPos = 4 * count;
                offsets[0] = streamPos;
                for(int j = 0; j < count; j++)
                    sizes[j] = readInt(stream);
                for(int j = 1; j < count; j++)
                    offsets[j] = offsets[j - 1] + sizes[j - 1];

            }
            int idx = index - bounds[pack];

            // Skip forward when possible, otherwise reopen the pack and seek from its start
            if(offsets[idx] > streamPos)
                stream.skipBytes(offsets[idx] - streamPos);
            else
            if(offsets[idx] < streamPos)
            {
                stream.close();
                stream = GameApp.openResource(packName);
                stream.skipBytes(offsets[idx]);
            }
            int l = sizes[idx];
            byte buf[] = new byte[l];
            // readFully, because a single read may return fewer bytes from a compressed JAR entry
            stream.readFully(buf, 0, l);
            streamPos = offsets[idx] + l;
            return buf;
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        return null;
    }

    /**
     * Reads a 4-byte little-endian int from the stream; an IOException yields 0.
     */
    private static int readInt(InputStream in)
    {
        try
        {
            return (in.read() & 0xff) + ((in.read() & 0xff) << 8) + ((in.read() & 0xff) << 16) + ((in.read() & 0xff) << 24);
        }
        catch(IOException exception)
        {
            return 0;
        }
    }
}
