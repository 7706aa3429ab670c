/*
 * Takes a position snapshot before the second red move, then expects '*' to bring the board back
 * to it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import org.junit.Test;

public class TakeBackTest extends PhoneTest {

    @Test
    public void starRestoresThePositionBeforeTheLastRedMove() throws Exception {
        toMainMenu();
        newFreeGame(0);
        move(2, 8, 5, 8);
        untilRedToMove();
        int[][] beforeRed = positions();
        move(8, 8, 8, 4);
        untilRedToMove();
        // Confirms the move changed the board, so the final comparison can show an actual restore.
        assertFalse(Arrays.deepEquals(beforeRed, positions()));
        key('*');
        assertArrayEquals(beforeRed, positions());
    }
}
