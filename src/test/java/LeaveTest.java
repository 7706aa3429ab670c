/*
 * Leaves the game from the main menu. Left from the first entry wraps to exit, which asks first.
 * No returns to the menu, yes opens the more-games screen, and that screen's right soft key ends
 * the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class LeaveTest extends PhoneTest {

    @Test
    public void exitAsksFirstAndTheMoreGamesScreenEndsTheMidlet() throws Exception {
        toMainMenu();
        key(LEFT);
        key(FIRE);
        assertEquals("are you sure", 28, scene());
        key(RIGHT_SOFT);
        assertEquals("no returns to the menu", 2, scene());
        key(FIRE);
        key(LEFT_SOFT);
        assertEquals("more games", 29, scene());
        assertSame(midlet, MIDletBridge.getCurrentMIDlet());
        key(RIGHT_SOFT);
        assertNotSame("the phone is back at its launcher", midlet, MIDletBridge.getCurrentMIDlet());
    }
}
