/*
 * Pages through the help screen, whose page is kept in sceneTimer: up on the first page and down
 * past the last page both leave it unchanged.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HelpTest extends PhoneTest {

    @Test
    public void pagesStopAtTheFirstAndTheLast() throws Exception {
        toMainMenu();
        key(RIGHT);
        key(FIRE);
        assertEquals(5, scene());
        key(UP);
        assertEquals(0, get(ChessCanvas.class, "sceneTimer"));
        keys(DOWN, 3);
        assertEquals(2, get(ChessCanvas.class, "sceneTimer"));
        key(UP);
        assertEquals(1, get(ChessCanvas.class, "sceneTimer"));
    }
}
