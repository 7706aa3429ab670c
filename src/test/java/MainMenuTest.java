/*
 * Walks the six main-menu entries: left from the first wraps to the last and right wraps back, and
 * entries 1 to 3 each open their screen and come back with the right soft key.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MainMenuTest extends PhoneTest {

    @Test
    public void entriesWrapAndOpenTheirScreens() throws Exception {
        toMainMenu();
        key(LEFT);
        assertEquals(5, get(ChessCanvas.class, "cursorX"));
        key(RIGHT);
        assertEquals(0, get(ChessCanvas.class, "cursorX"));
        key(FIRE);
        assertEquals("start opens the mode select", 20, scene());
        // Leaving the mode select keeps the cursor on entry 0, so each right press in the loop
        // steps exactly one entry.
        key(RIGHT_SOFT);
        int[] entries = {1, 2, 3};
        int[] screens = {5, 6, 4};
        for (int k = 0; k < entries.length; k++) {
            key(RIGHT);
            assertEquals(entries[k], get(ChessCanvas.class, "cursorX"));
            key(FIRE);
            assertEquals(screens[k], scene());
            key(RIGHT_SOFT);
            assertEquals("the right soft key comes back", 2, scene());
        }
    }
}
