/*
 * Starts a free game in an empty slot. The slot select asks for a name, and the three glyphs
 * picked from the grid are stored in the slot. The opening then leads to the standard board with
 * red to move and the keys free.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class NewGameTest extends PhoneTest {

    /**
     * Each piece slot's (x, y) in a new game: red fills slots 0 to 15 on rows 7 to 10 and black
     * fills 16 to 31 on rows 1 to 4, each side's general first.
     */
    static final int[][] STANDARD = {
        {5, 10}, {4, 10}, {6, 10}, {3, 10}, {7, 10}, {2, 10}, {8, 10}, {1, 10}, {9, 10}, {2, 8}, {8, 8},
        {1, 7}, {3, 7}, {5, 7}, {7, 7}, {9, 7},
        {5, 1}, {4, 1}, {6, 1}, {3, 1}, {7, 1}, {2, 1}, {8, 1}, {1, 1}, {9, 1}, {2, 3}, {8, 3},
        {1, 4}, {3, 4}, {5, 4}, {7, 4}, {9, 4}};

    @Test
    public void anEmptySlotIsNamedAndOpensTheStandardBoardWithRedToMove() throws Exception {
        toMainMenu();
        key(FIRE);
        frame();
        assertEquals("mode select", 20, scene());
        key(FIRE);
        assertEquals("slot select", 26, scene());
        key(FIRE);
        assertEquals("an empty slot asks for a name", 27, scene());
        for (int k = 0; k < 3; k++) {
            key(FIRE);
            key(RIGHT);
        }
        key(-8);
        key(FIRE);
        assertArrayEquals(new byte[] {1, 2, 4}, ChessCanvas.saveSlots[0]);
        assertEquals("周曹李", ((String[]) get(canvas, "slotNames"))[0]);
        key(LEFT_SOFT);
        assertEquals("the opening", 1, scene());
        framesUntilScene(7);
        assertArrayEquals(STANDARD, positions());
        assertEquals(0, get(XiangqiGame.class, "currentSide"));
        assertFalse(ChessCanvas.inputBlocked);
    }
}
