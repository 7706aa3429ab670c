/*
 * Hides the canvas as the phone does on an interruption: the game pauses, its music stops without
 * being closed, every key but 5 is ignored, and 5 resumes both. With the music off, 5 still clears
 * a pause taken during the computer's search.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.Test;

public class PauseTest extends PhoneTest {

    @Test
    public void hideNotifyPausesTheGameAndItsMusicUntilFive() throws Exception {
        toMainMenu();
        openSettings();
        key(UP);
        key(FIRE);
        key(RIGHT_SOFT);
        assertEquals(2, scene());
        Player track = canvas.game.music.player;
        canvas.hideNotify();
        assertEquals("the music stops", Player.PREFETCHED, track.getState());
        key(LEFT);
        assertEquals("keys other than 5 are ignored", 3, get(ChessCanvas.class, "cursorX"));
        assertEquals(true, get(canvas, "pause"));
        key(Canvas.KEY_NUM5);
        assertEquals(false, get(canvas, "pause"));
        assertEquals(Player.STARTED, track.getState());
        key(LEFT);
        assertEquals(2, get(ChessCanvas.class, "cursorX"));

        // Two lefts bring the cursor back to entry 0, so three rights reach the settings again
        // and, after them, three lefts reach start.
        keys(LEFT, 2);
        openSettings();
        key(DOWN);
        key(FIRE);
        key(RIGHT_SOFT);
        keys(LEFT, 3);
        newFreeGame(0);
        move(2, 8, 5, 8);
        assertTrue("the computer answers", ChessCanvas.inputBlocked);
        canvas.hideNotify();
        key(Canvas.KEY_NUM5);
        assertEquals("with the music off there is no track to resume", false, get(canvas, "pause"));
    }
}
