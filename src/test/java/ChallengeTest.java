/*
 * Plays the challenge mode from the main menu through chapter 0. The chapter list refuses a locked
 * chapter. A fixed line of red moves, played against the computer's answers, wins chapter 0 and
 * shows the win banner for a set number of frames. The level it unlocks is saved and then read
 * back by a fresh canvas.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ChallengeTest extends PhoneTest {

    /** Red's moves that win chapter 0 against the computer's answers. */
    static final int[][] WINNING_LINE = {
        {3, 2, 4, 2}, {4, 2, 5, 2}, {5, 2, 6, 2}, {6, 10, 5, 10}, {5, 10, 5, 9}, {6, 2, 5, 2}, {5, 9, 5, 3}};

    /** From the main menu to the chapter list of a challenge in slot 0. */
    static void toChapterList() throws Exception {
        key(FIRE);
        frame();
        key(RIGHT);
        // Right once on the mode select picks the challenge, whose slot select is scene 26.
        key(FIRE);
        assertEquals(26, scene());
        key(FIRE);
        // Slot 0 may already hold a save from an earlier test, and only an empty slot asks for a
        // name; one glyph and the left soft key are enough there.
        if (scene() == 27) {
            key(FIRE);
            key(LEFT_SOFT);
        }
        assertEquals(21, scene());
    }

    @Test
    public void lockedChaptersStayShutAndWinningChapterZeroUnlocksTheNext() throws Exception {
        toMainMenu();
        toChapterList();
        key(DOWN);
        assertEquals("the cursor stops above a locked chapter", 0, get(ChessCanvas.class, "cursorX"));
        key(RIGHT);
        key(FIRE);
        assertEquals("chapter 5 is locked", 21, scene());
        key(LEFT);
        key(FIRE);
        framesUntilScene(7);
        // Chapter 0 holds only three pieces, and every other slot stays at (0, 0), off the board.
        int[][] layout = new int[32][2];
        layout[0] = new int[] {6, 10};
        layout[11] = new int[] {3, 2};
        layout[16] = new int[] {5, 3};
        assertArrayEquals(layout, positions());
        for (int[] step : WINNING_LINE) {
            move(step[0], step[1], step[2], step[3]);
            // The computer answers only while the black general, slot 16, is still on the board.
            if (XiangqiGame.piecePositions[16][0] > 0) {
                untilRedToMove();
            }
        }
        final int[] bannerFrames = {0};
        // In each frame until the chapter list is back, this counts the table sprites that show
        // image 47.
        framesUntil("back to the chapter list", () -> {
            for (int[] sprite : Renderer.spriteTable) {
                bannerFrames[0] += sprite != null && sprite[3] == 47 ? 1 : 0;
            }
            return scene() == 21;
        });
        // Drawn in the frame that made it, then still there after each of 38 more.
        assertEquals("the win banner stays its 39 frames", 38, bannerFrames[0]);
        assertEquals(0, XiangqiGame.piecePositions[16][0]);
        assertEquals(1, ChessCanvas.unlockedLevel);

        // Down now reaches the chapter that was just unlocked, and saving from its board writes
        // the new level into the record.
        key(DOWN);
        key(FIRE);
        framesUntilScene(7);
        SaveTest.saveFromTheBoard();
        assertEquals("byte 0 keeps the unlocked level", 1, SaveTest.saveRecord()[0]);
        // Clearing the level and building a new canvas acts as a restart, so the level seen
        // afterwards can only come from the saved record.
        ChessCanvas.unlockedLevel = 0;
        canvas = new ChessCanvas();
        ChessCanvas.setScreen((byte) -5);
        toMainMenu();
        key(FIRE);
        frame();
        key(RIGHT);
        key(FIRE);
        key(FIRE);
        assertEquals("a used slot starts at once", 1, scene());
        assertEquals(1, ChessCanvas.unlockedLevel);
    }
}
