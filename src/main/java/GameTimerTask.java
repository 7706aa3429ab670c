import java.util.TimerTask;

/**
 * Runs the computer's search off the paint thread. XiangqiGame.tick schedules it on
 * GameMIDlet.timer, and chooseMove cancels that timer when the search is done.
 */
final class GameTimerTask extends TimerTask {

    private final XiangqiGame game;

    GameTimerTask(XiangqiGame game) {
        this.game = game;
    }

    public void run() {
        game.chooseMove();
    }
}
