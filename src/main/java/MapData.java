// Placeholder game data written for this build (the original data is missing).
/**
 * The world map of each chapter on the 11 x 7 grid (cell = row * 11 + column). cellMap holds the
 * room in each cell or -1 for an empty cell: room n sits in cell n, so the rooms fill the grid row
 * by row, and the last room of each chapter is its boss room. nodeTypes holds the type of each
 * room: 3 is a normal room, 5 an escape (QTE) room.
 */
public class MapData
{
    public static final int[][] cellMap = new int[5][77];
    public static final int[][] nodeTypes = new int[5][47];

    // Rooms per chapter, 0 (the lab) up to the boss room.
    private static final int[] roomCounts = {35, 41, 47, 19, 31};

    static
    {
        for (int chapter = 0; chapter < 5; chapter++)
        {
            for (int cell = 0; cell < 77; cell++)
            {
                cellMap[chapter][cell] = cell < roomCounts[chapter] ? cell : -1;
            }
            for (int room = 0; room < 47; room++)
            {
                nodeTypes[chapter][room] = 3;
            }
            // Room 7 sits at the far end of the top row, seven steps from the lab.
            nodeTypes[chapter][7] = 5;
        }
    }
}
