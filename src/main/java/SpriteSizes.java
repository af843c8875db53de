// Placeholder game data written for this build (the original data is missing).
/**
 * Anchor point of every image id 0 to 1171: [id][0] is the x anchor and [id][1] the y anchor,
 * subtracted from the point an image is drawn at. All anchors are 0, so every sprite is drawn
 * with its top-left corner at the given point.
 */
public class SpriteSizes
{
    public static final int[][] sizes = new int[1172][2];
}
