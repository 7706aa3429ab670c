import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.media.Player;

import org.junit.Test;

public class MusicTest extends PhoneTest {

    @Test
    public void musicOnStartsTheMenuTrackAndOffReleasesIt() throws Exception {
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
    }
}
