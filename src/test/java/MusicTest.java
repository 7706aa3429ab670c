/*
 * Turns the music on and off from the settings and checks its players: on starts the menu track,
 * and off closes that track and drops it. The board then opens silent, and a move makes a new
 * player.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import javax.microedition.media.Player;

import org.junit.Test;

public class MusicTest extends PhoneTest {

    @Test
    public void musicOnStartsTheMenuTrackOffReleasesItAndAMoveClicks() throws Exception {
        toMainMenu();
        openSettings();
        key(UP);
        key(FIRE);
        Player track = canvas.game.music.player;
        assertEquals(Player.STARTED, track.getState());
        key(DOWN);
        key(FIRE);
        assertNull(canvas.game.music);
        assertEquals(Player.CLOSED, track.getState());

        key(UP);
        key(FIRE);
        key(RIGHT_SOFT);
        // From the settings entry, three steps right wrap round to the first entry, start.
        keys(RIGHT, 3);
        newFreeGame(0);
        assertNull("the board starts without the menu track", canvas.game.music);
        move(2, 8, 5, 8);
        // Without a sound device the click has no player, and the game goes on all the same.
        assertNotNull("the move clicks", canvas.game.music);
    }
}
