// Placeholder game data written for this build (the original data is missing).
/**
 * The value handed to Board.drawRoom for each room, by [chapter][room]. Every room uses 0.
 */
public class Levels
{
    public static final int[][] maps = new int[5][47];
}
