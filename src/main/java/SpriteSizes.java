// Placeholder game data written for this build (the original data is missing).
/**
 * Anchor point of every image id 0 to 1171: [id][0] is the x anchor and [id][1] the y anchor,
 * subtracted from the point an image is drawn at. The figures (hero frames 144-198, the frame
 * table 340-563, 24 x 48) and the portraits (584-594, 52 x 55) stand on their bottom centre, as
 * the placeholder images are sized; every other image is drawn from its top-left corner.
 */
public class SpriteSizes
{
    public static final int[][] anchors = new int[1172][2];

    static {
        for (int id = 144; id < 595; id++) {
            if (id < 199 || id >= 340 && id < 564) {
                anchors[id][0] = 12;
                anchors[id][1] = 47;
            } else if (id >= 584) {
                anchors[id][0] = 26;
                anchors[id][1] = 53;
            }
        }
    }
}
