/*
 * On the settings screen, RIGHT and LEFT move a cursor kept in sceneTimer, and DOWN or UP followed
 * by FIRE turns hints off or on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SettingsTest extends PhoneTest {

    @Test
    public void hintsTurnOffAndOnAndTheCursorWraps() throws Exception {
        toMainMenu();
        openSettings();
        key(RIGHT);
        assertEquals(1, get(ChessCanvas.class, "sceneTimer"));
        key(DOWN);
        key(FIRE);
        assertFalse(ChessCanvas.isHintOn);
        key(UP);
        key(FIRE);
        assertTrue(ChessCanvas.isHintOn);
        // From 1, two RIGHT presses give 2, then 0, so the cursor wraps after its third entry;
        // LEFT from 0 wraps back to 2.
        keys(RIGHT, 2);
        assertEquals(0, get(ChessCanvas.class, "sceneTimer"));
        key(LEFT);
        assertEquals(2, get(ChessCanvas.class, "sceneTimer"));
    }
}
