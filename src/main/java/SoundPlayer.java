import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * One of the game's tracks: a MIDP Player made from a resource under /mid. A player that cannot be
 * made or started prints its error and the game goes on without sound.
 */
final class SoundPlayer {

    Player player;

    /**
     * loops is the number of times to play: 1 once, -1 for ever. The move click passes -2, a short
     * effect that plays once.
     */
    SoundPlayer(String resource, int loops) {
        try {
            player = Manager.createPlayer(getClass().getResourceAsStream(resource),
                    resource.endsWith(".wav") ? "audio/x-wav" : "audio/midi");
            player.realize();
            player.setLoopCount(loops == -2 ? 1 : loops);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void play() {
        try {
            player.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Callers drop a track once they stop it, so stopping also lets go of the player.
     */
    void stop() {
        release();
    }

    void release() {
        if (player != null) {
            player.close();
            player = null;
        }
    }
}
