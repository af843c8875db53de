// Placeholder game data written for this build (the original data is missing).
/**
 * Image ids read by position (0 to 223). Entry k holds image id 340 + k, the one block of ids
 * that no id list of the GameCanvas constructor covers. A base id may be followed by up to 7
 * frame ids, so the ids used run from 340 to 570.
 */
public class FrameData
{
    public static final int[] frames = new int[224];

    static
    {
        for (int k = 0; k < frames.length; k++)
        {
            frames[k] = 340 + k;
        }
    }
}
