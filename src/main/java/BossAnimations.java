// Placeholder game data written for this build (the original data is missing).
/**
 * Part lists of the multi-part bosses 36 and 37: the part count, then five values per part
 * (image offset from FrameData.frames[177], x, y, mirror flag, alpha level). The enemy's own
 * point is (134, 141). Each list holds one part at that point.
 */
public class BossAnimations
{
    public static final int[] openSeq = {1, 0, 134, 141, 0, 0};
    public static final int[] windupSeq = {1, 0, 134, 141, 0, 0};
    public static final int[] pulseSeqA = {1, 0, 134, 141, 0, 0};
    public static final int[] pulseSeqB = {1, 0, 134, 141, 0, 0};
    public static final int[] burstSeq = {1, 0, 134, 141, 0, 0};
    public static final int[] riseSeq = {1, 0, 134, 141, 0, 0};
    public static final int[] spinSeq = {1, 0, 134, 141, 0, 0};
    public static final int[] strikeSeq = {1, 0, 134, 141, 0, 0};
    public static final int[] holdSeq = {1, 0, 134, 141, 0, 0};
    public static final int[] flashSeq = {1, 0, 134, 141, 0, 0};
    public static final int[] recoilSeq = {1, 0, 134, 141, 0, 0};
    public static final int[] slamSeq = {1, 0, 134, 141, 0, 0};
    public static final int[] shakeSeq = {1, 0, 134, 141, 0, 0};
    public static final int[] settleSeq = {1, 0, 134, 141, 0, 0};
    public static final int[] fadeSeq = {1, 0, 134, 141, 0, 0};
    public static final int[] recoverSeq = {1, 0, 134, 141, 0, 0};
    public static final int[] closeSeq = {1, 0, 134, 141, 0, 0};
}
