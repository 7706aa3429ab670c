/*
 * Runs frames from launch and records each new scene number until scene -2 appears or 60 frames
 * pass. The recorded run must be the tail of the expected logo chain, and a number key then leads
 * to the menu, scene 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class StartTest extends PhoneTest {

    @Test
    public void logoScreensPassToTheSplashAndAnyKeyOpensTheMenu() throws Exception {
        List<Integer> chain = Arrays.asList(-5, -3, -4, -6, -2);
        List<Integer> seen = new ArrayList<Integer>();
        seen.add(scene());
        // The frame limit keeps a stuck logo screen from hanging the test.
        for (int k = 0; k < 60 && scene() != -2; k++) {
            frame();
            if (scene() != seen.get(seen.size() - 1)) {
                seen.add(scene());
            }
        }
        // The MIDlet's own frames before the test took over may have passed the first one.
        assertTrue(seen.size() >= 4);
        // With four scenes seen, the expected list is chain.subList(1, 5), that is -3, -4, -6, -2.
        assertEquals("the logo screens in order, by themselves", chain.subList(5 - seen.size(), 5), seen);
        frame();
        key(Canvas.KEY_NUM1);
        assertEquals(2, scene());
    }
}
