import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.microemu.app.Headless;

/**
 * Starts GameMIDlet in MicroEmulator's headless mode, once for each test class (Surefire gives each
 * class a JVM of its own), stops the MIDlet's frame thread and then paints every frame itself, so
 * that a test sees the same frames on every run.
 */
public abstract class PhoneTest {

    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int FIRE = -5;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;

    static GameMIDlet midlet;
    static ChessCanvas canvas;
    private static Image screen;

    @BeforeClass
    public static void startPhone() throws Exception {
        Headless.main(new String[] {"--resizableDevice", "240", "320", "--appclassloader", "system", "GameMIDlet"});
        midlet = GameMIDlet.instance;
        canvas = midlet.canvas;
        Thread frames = (Thread) get(midlet, "frames");
        midlet.pauseApp();
        frames.join();
        // Twice: showing the canvas queues its first repaint behind whatever waits at the time.
        for (int k = 0; k < 2; k++) {
            final Object drained = new Object();
            synchronized (drained) {
                Display.getDisplay(midlet).callSerially(new Runnable() {
                    public void run() {
                        synchronized (drained) {
                            drained.notify();
                        }
                    }
                });
                drained.wait();
            }
        }
        screen = Image.createImage(240, 320);
    }

    /** The logo screens pass by themselves to the splash, and a key there opens the main menu. */
    static void toMainMenu() throws InterruptedException {
        framesUntilScene(-2);
        frame();
        key(FIRE);
        assertEquals(2, scene());
    }

    /** Paints one frame, as the phone does ten times a second. */
    static void frame() {
        canvas.paint(screen.getGraphics());
    }

    /** A press and a release, then one frame. */
    static void key(int code) {
        canvas.keyPressed(code);
        canvas.keyReleased(code);
        frame();
    }

    static void keys(int code, int times) {
        for (int k = 0; k < times; k++) {
            key(code);
        }
    }

    static int scene() {
        return ((Byte) get(ChessCanvas.class, "scene")).intValue();
    }

    static void framesUntilScene(final int wanted) throws InterruptedException {
        framesUntil("scene " + wanted, () -> scene() == wanted);
    }

    static void untilRedToMove() throws InterruptedException {
        framesUntil("the keys work again", () -> !ChessCanvas.inputBlocked);
    }

    /**
     * Paints frames until the condition holds, waiting out the computer's search whenever it runs (a
     * minute in all at most), so the number of frames does not depend on how fast the search is.
     */
    static void framesUntil(String what, BooleanSupplier condition) throws InterruptedException {
        long searchEnds = System.currentTimeMillis() + 60000;
        for (int k = 0; k < 200 && !condition.getAsBoolean(); k++) {
            frame();
            while (GameMIDlet.timer != null && System.currentTimeMillis() < searchEnds) {
                Thread.sleep(10);
            }
        }
        assertTrue(what, condition.getAsBoolean());
    }

    /** From the main menu: a free game in the slot, named with the first two glyphs of the grid. */
    static void newFreeGame(int slot) throws InterruptedException {
        key(FIRE);
        frame();
        assertEquals(20, scene());
        key(FIRE);
        assertEquals(26, scene());
        keys(RIGHT, slot);
        key(FIRE);
        assertEquals(27, scene());
        key(FIRE);
        key(RIGHT);
        key(FIRE);
        key(LEFT_SOFT);
        framesUntilScene(7);
    }

    /** Fire with the board's cursor on (x, y). */
    static void fireAt(int x, int y) {
        XiangqiGame.cursorX = x;
        XiangqiGame.cursorY = y;
        key(FIRE);
    }

    /** Selects the piece on (x, y) and presses fire on (toX, toY). */
    static void move(int x, int y, int toX, int toY) {
        fireAt(x, y);
        fireAt(toX, toY);
    }

    /** From the main menu to the settings. */
    static void openSettings() {
        keys(RIGHT, 3);
        key(FIRE);
        assertEquals(4, scene());
    }

    static int[][] positions() {
        int[][] copy = new int[32][];
        for (int k = 0; k < 32; k++) {
            copy[k] = XiangqiGame.piecePositions[k].clone();
        }
        return copy;
    }

    /** A field of an object, or a static field of a class, whatever its access. */
    static Object get(Object owner, String name) {
        try {
            Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner instanceof Class ? null : owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
