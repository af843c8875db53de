// Placeholder game data written for this build (the original data is missing).
/**
 * The enemy waves of every room, by [chapter][room][position]. Each stream starts with two
 * header values, columns then difficulty (1 to 3), followed by columns * difficulty cells; each
 * cell is an enemy count followed by that many enemy types. Every battle room holds four enemies
 * of type 0 in two columns on all three lanes (difficulty 3), one more than tick lets onto the
 * field at once. Room 0 (the lab) holds no cell, and each chapter's boss room holds its boss.
 * Room 7 is each chapter's escape room (MapData.nodeTypes): the hero runs after the one enemy,
 * four screens ahead, which leaves the player about four seconds for the keys.
 */
public class TileData
{
    public static final int[][][] waves = new int[5][47][];

    // The boss room of each chapter and the boss type placed in it.
    private static final int[] bossRooms = {34, 40, 46, 18, 30};
    private static final int[] bossTypes = {33, 34, 35, 36, 39};

    static
    {
        for (int chapter = 0; chapter < 5; chapter++)
        {
            for (int room = 0; room < 47; room++)
            {
                waves[chapter][room] = new int[] {2, 3, 1, 0, 1, 0, 1, 0, 1, 0, 0, 0};
            }
            waves[chapter][0] = new int[] {0, 0};
            waves[chapter][7] = new int[] {6, 1, 0, 0, 0, 0, 0, 1, 0};
            waves[chapter][bossRooms[chapter]] = new int[] {1, 1, 1, bossTypes[chapter]};
        }
    }
}
