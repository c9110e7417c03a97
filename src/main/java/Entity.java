/**
 * Sprite data: frames give hit box indices whose point offsets strikeUnit reads; size queries
 * return zero.
 */
public class Entity
{
    public short[][][] frames;
    public short[][] hitOffsetsX;
    public short[][] hitOffsetsY;

    public int frameLength(int sequence)
    {
        return 0;
    }

    public int frameHeight(int sequence, int frame)
    {
        return 0;
    }
}
