// Placeholder game data written for this build (the original data is missing).
/**
 * enemyStats holds ten values per enemy type 0 to 40: [0] health, [1] front reach, [2] back
 * reach, [3] FrameData index of the first frame, [4] drops a body holds, [5] and [6] body extents
 * for the marker, [7] bolt chance, [8] chance of coin kind 4 and [9] chance of coin kind 3, the
 * chances out of 10000. roomExits holds the exit bits of each room (1 left, 2 up, 4 right,
 * 8 down), one bit for every neighbour cell of MapData.cellMap that holds a room. waveAnimation
 * and spawnAnimation are part lists: the part count, then five values per part (image offset from
 * FrameData.frames[177], x, y, mirror flag, alpha level).
 */
public class BalanceTable
{
    public static final int[] enemyStats = new int[41 * 10];
    public static final int[][] roomExits = new int[5][47];
    public static final int[] waveAnimation = {1, 0, 134, 141, 0, 0};
    public static final int[] spawnAnimation = {1, 0, 134, 141, 0, 0};

    // The stats every enemy type shares.
    private static final int[] stats = {100, 20, 20, 0, 1, 0, 0, 1000, 500, 2000};

    static
    {
        for (int type = 0; type < 41; type++)
        {
            System.arraycopy(stats, 0, enemyStats, type * 10, 10);
        }
        for (int chapter = 0; chapter < 5; chapter++)
        {
            int[] map = MapData.cellMap[chapter];
            for (int cell = 0; cell < 77; cell++)
            {
                if (map[cell] == -1)
                {
                    continue;
                }
                int exits = 0;
                if (cell % 11 > 0 && map[cell - 1] != -1)
                {
                    exits |= 1;
                }
                if (cell >= 11 && map[cell - 11] != -1)
                {
                    exits |= 2;
                }
                if (cell % 11 < 10 && map[cell + 1] != -1)
                {
                    exits |= 4;
                }
                if (cell + 11 < 77 && map[cell + 11] != -1)
                {
                    exits |= 8;
                }
                roomExits[chapter][map[cell]] = exits;
            }
        }
    }
}
