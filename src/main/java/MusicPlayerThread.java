import javax.microedition.media.Player;

/**
 * Background loop that plays queued sound effects and starts music handed over by SoundPlayer,
 * every 50 ms until game.musicStop is set.
 */
final class MusicPlayerThread implements Runnable {
    private final GameCanvas2 game;

    MusicPlayerThread(GameCanvas2 game) {
        this.game = game;
    }

    public final void run() {
        while (!game.musicStop) {
            int id = game.queuedSound;
            if (id != 0) {
                // Cleared before playing, so a sound queued meanwhile is kept, and even if playing
                // fails, so a bad sound is not retried forever.
                game.queuedSound = 0;
                try {
                    GameCanvas2.getRoot(game).controller.play(id);
                }
                catch (Exception ex) {
                }
            }
            try {
                if (game.soundPlayer != null) {
                    SoundPlayer sound = game.soundPlayer;
                    Player player = null;
                    // The player is taken under the lock but started outside it, so a slow start
                    // does not block other users of the lock.
                    synchronized (sound.lock) {
                        if (sound.queuedPlayer != null) {
                            player = sound.queuedPlayer;
                            sound.starting = true;
                            sound.queuedPlayer = null;
                        }
                    }
                    if (player != null) {
                        try {
                            player.start();
                        }
                        catch (Exception ex) {
                        }
                    }
                    // starting is cleared even if start threw.
                    sound.starting = false;
                }
            }
            catch (Exception ex) {
            }
            try {
                Thread.sleep(50L);
            }
            catch (Exception ex) {
            }
        }
    }
}
