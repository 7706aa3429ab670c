/*
 * Plays the red cannon in a free game and checks the computer's answer. A wrong square or the
 * right soft key only clears the selection. A legal move blocks the keys until exactly one black
 * piece has moved, and the game's own isLegalMove must accept that move.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.Test;

public class MoveTest extends PhoneTest {

    @Test
    public void aLegalMoveGetsALegalAnswerAndOtherPressesOnlyClear() throws Exception {
        toMainMenu();
        newFreeGame(0);
        int[][] start = positions();
        key(LEFT);
        assertEquals("hints stop the cursor on the red cannon", 2, XiangqiGame.cursorX);
        key(FIRE);
        // Slot 9 stands on (2, 8) in the standard layout.
        assertEquals(9, XiangqiGame.selectedPiece);
        fireAt(4, 7);
        assertEquals("an illegal square clears the selection", 32, XiangqiGame.selectedPiece);
        assertArrayEquals(start, positions());
        fireAt(2, 8);
        key(RIGHT_SOFT);
        assertEquals("the right soft key cancels", 32, XiangqiGame.selectedPiece);
        assertArrayEquals(start, positions());

        fireAt(2, 8);
        // Three steps right from column 2 put the cursor on (5, 8).
        keys(RIGHT, 3);
        key(FIRE);
        assertArrayEquals(new int[] {5, 8}, XiangqiGame.piecePositions[9]);
        assertTrue(ChessCanvas.inputBlocked);
        int[][] before = positions();
        untilRedToMove();
        int moved = -1;
        for (int k = 16; k < 32; k++) {
            if (!Arrays.equals(before[k], XiangqiGame.piecePositions[k])) {
                assertEquals("one black piece moves", -1, moved);
                moved = k;
            }
        }
        assertTrue(moved >= 16);
        // Rebuilds the board as it stood before black's answer, as an [x][y] grid with 32 for an
        // empty square, the form isLegalMove takes; a slot with x of 0 is off the board and is
        // left out.
        int[][] board = new int[11][12];
        for (int[] column : board) {
            Arrays.fill(column, 32);
        }
        for (int k = 0; k < 32; k++) {
            if (before[k][0] > 0) {
                board[before[k][0]][before[k][1]] = k;
            }
        }
        Method legal = XiangqiGame.class.getDeclaredMethod("isLegalMove", int[][].class, int.class, int[].class, int[].class);
        legal.setAccessible(true);
        assertEquals(true, legal.invoke(canvas.game, board, moved, before[moved], XiangqiGame.piecePositions[moved]));
        // Red's piece on (1, 10), slot 7, can be picked again once the answer is in.
        fireAt(1, 10);
        assertEquals("the keys work again", 7, XiangqiGame.selectedPiece);
        key(RIGHT_SOFT);
        XiangqiGame.cursorX = 5;
        XiangqiGame.cursorY = 6;
        key(LEFT);
        assertEquals("on a row with no red piece, hints leave the cursor where it is", 5, XiangqiGame.cursorX);
    }
}
