/*
 * Sets up small positions with place and tries red's moves through the board's fire key, which
 * accepts only legal targets. The last two tests go on with frames so that the game's end and its
 * restart can be seen.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules that the board's keys and the computer's search rest on, tried on small positions in a
 * free game. A piece is {slot, x, y}; red's slots are 0 to 15 and black's 16 to 31.
 */
public class RulesTest extends PhoneTest {

    private static final int[] RED_GENERAL = {0, 5, 10};
    private static final int[] BLACK_GENERAL = {16, 4, 1};
    private static XiangqiGame game;

    @BeforeClass
    public static void openABoard() throws Exception {
        toMainMenu();
        newFreeGame(0);
        game = canvas.game;
    }

    /** Lays the pieces out and hands the move to red, as * does with the positions it finds. */
    private static void place(int[]... pieces) {
        game.onKeyPressed('*');
        // Every slot goes to (0, 0), off the board, before the listed pieces are put back, so only
        // those pieces stand.
        for (int[] at : XiangqiGame.piecePositions) {
            at[0] = 0;
            at[1] = 0;
        }
        for (int[] piece : pieces) {
            XiangqiGame.piecePositions[piece[0]] = new int[] {piece[1], piece[2]};
        }
        game.onKeyPressed('*');
    }

    /** Fire on the piece, then fire on the target: whether the piece moved there. */
    private static boolean moves(int x, int y, int toX, int toY) {
        XiangqiGame.cursorX = x;
        XiangqiGame.cursorY = y;
        game.onKeyPressed(FIRE);
        // The slot picked by the first press names the piece whose square is checked after the
        // second press.
        int piece = XiangqiGame.selectedPiece;
        XiangqiGame.cursorX = toX;
        XiangqiGame.cursorY = toY;
        game.onKeyPressed(FIRE);
        return XiangqiGame.piecePositions[piece][0] == toX && XiangqiGame.piecePositions[piece][1] == toY;
    }

    @Test
    public void aHorseLegOrAnElephantEyeBlocksAndElephantsStayHome() {
        // The horse in slot 5 on (2, 10) has its leg at (2, 9) on the way to (3, 8), where slot 11
        // stands; on the way to (4, 9) the leg is (3, 10), which is free.
        place(RED_GENERAL, BLACK_GENERAL, new int[] {5, 2, 10}, new int[] {11, 2, 9});
        assertFalse("the leg is blocked", moves(2, 10, 3, 8));
        assertTrue(moves(2, 10, 4, 9));
        // The elephant's eye on the way from (3, 10) to (5, 8) is (4, 9).
        place(RED_GENERAL, BLACK_GENERAL, new int[] {3, 3, 10}, new int[] {12, 4, 9});
        assertFalse("the eye is blocked", moves(3, 10, 5, 8));
        place(RED_GENERAL, BLACK_GENERAL, new int[] {3, 3, 10});
        assertTrue(moves(3, 10, 5, 8));
        // From (3, 6) the jump to (5, 4) would land across the river, while (1, 8) stays on red's
        // side.
        place(RED_GENERAL, BLACK_GENERAL, new int[] {3, 3, 6});
        assertFalse("no crossing the river", moves(3, 6, 5, 4));
        assertTrue(moves(3, 6, 1, 8));
    }

    @Test
    public void aCannonCapturesOverExactlyOneScreen() {
        place(RED_GENERAL, BLACK_GENERAL, new int[] {9, 1, 8}, new int[] {23, 1, 3});
        assertFalse("no screen", moves(1, 8, 1, 3));
        assertTrue(moves(1, 8, 1, 4));
        // With slot 27 on (1, 5) between them, the cannon's way to (1, 4) is blocked, and (1, 3)
        // is a capture over that one screen.
        place(RED_GENERAL, BLACK_GENERAL, new int[] {9, 1, 8}, new int[] {23, 1, 3}, new int[] {27, 1, 5});
        assertFalse("a plain move does not jump", moves(1, 8, 1, 4));
        assertTrue(moves(1, 8, 1, 3));
    }

    @Test
    public void soldiersStepSidewaysOnlyPastTheRiverAndNeverBack() {
        place(RED_GENERAL, BLACK_GENERAL, new int[] {11, 1, 7});
        assertFalse(moves(1, 7, 2, 7));
        assertTrue(moves(1, 7, 1, 6));
        // At (3, 5) the soldier is past the river, so a sideways step is allowed but the step back
        // to row 6 is not.
        place(RED_GENERAL, BLACK_GENERAL, new int[] {11, 3, 5});
        assertFalse(moves(3, 5, 3, 6));
        assertTrue(moves(3, 5, 4, 5));
    }

    @Test
    public void thePalaceHoldsGeneralsAndAdvisorsButFacingGeneralsCapture() throws Exception {
        // From (4, 8) the step to column 3 leaves the palace.
        place(new int[] {0, 4, 8}, BLACK_GENERAL, new int[] {1, 5, 9});
        assertFalse("out of the palace", moves(4, 8, 3, 8));
        assertFalse("advisors go diagonally", moves(5, 9, 5, 8));
        assertTrue(moves(5, 9, 6, 10));
        place(RED_GENERAL, new int[] {16, 5, 1}, new int[] {13, 5, 5});
        assertFalse("a piece stands between", moves(5, 10, 5, 1));
        // With nothing left between them on file 5, the general's move onto the black general is a
        // capture that ends the game.
        place(RED_GENERAL, new int[] {16, 5, 1});
        assertTrue("the generals face each other", moves(5, 10, 5, 1));
        assertEquals("red has won", 0, get(XiangqiGame.class, "gamePhase"));
        untilRedToMove();
        assertArrayEquals("a free game starts again", NewGameTest.STANDARD, positions());
    }

    @Test
    public void theSearchTakesAGeneralLeftHangingAndTheGameIsLost() throws Exception {
        // The black chariot, slot 23, shares file 5 with the red general and has nothing between
        // them. The soldier's step hands black the move, and the search then takes the general.
        place(RED_GENERAL, BLACK_GENERAL, new int[] {23, 5, 3}, new int[] {11, 1, 7});
        move(1, 7, 1, 6);
        framesUntil("the chariot takes the general", () -> XiangqiGame.piecePositions[0][0] == 0);
        assertArrayEquals(new int[] {5, 10}, XiangqiGame.piecePositions[23]);
        assertEquals("black has won", 1, get(XiangqiGame.class, "gamePhase"));
        untilRedToMove();
        assertArrayEquals("the same game starts again", NewGameTest.STANDARD, positions());
    }
}
