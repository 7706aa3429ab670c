import java.util.Timer;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The game's MIDlet. It owns the one ChessCanvas, drives its frames (the canvas has no loop of its
 * own) and holds the timer on which XiangqiGame runs the computer's search.
 */
public final class GameMIDlet extends MIDlet implements Runnable {

    static GameMIDlet instance;
    static Timer timer; // 电脑思考用的计时器
    ChessCanvas canvas;
    private Thread frames; // 帧线程，暂停或退出后为null

    protected void startApp() {
        instance = this;
        if (canvas == null) {
            canvas = new ChessCanvas();
            // The logo screens chain to the splash by themselves once started.
            ChessCanvas.setScreen((byte) -5);
        }
        Display.getDisplay(this).setCurrent(canvas);
        if (frames == null) {
            frames = new Thread(this);
            frames.start();
        }
    }

    protected void pauseApp() {
        frames = null;
    }

    protected void destroyApp(boolean unconditional) {
        frames = null;
    }

    /**
     * Repaints the canvas about ten times a second until the MIDlet is paused or ends.
     */
    public void run() {
        while (frames == Thread.currentThread()) {
            canvas.repaint();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    static void quit() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }
}
