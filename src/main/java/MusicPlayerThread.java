import javax.microedition.media.Player;

/**
 * Background loop that plays queued sound effects and starts music handed over by SoundPlayer,
 * every 50 ms until game.stopped is set.
 */
final class MusicPlayerThread implements Runnable {
    private final gs60bjc2 game;

    MusicPlayerThread(gs60bjc2 game) {
        this.game = game;
    }

    public final void run() {
        while (!game.stopped) {
            if (game.pendingSound != 0) {
                try {
                    gs60bjc2.hostOf(game).audio.play(game.pendingSound);
                }
                catch (Exception ex) {
                }
                // Cleared even if playing failed, so a bad sound is not retried forever.
                game.pendingSound = 0;
            }
            try {
                if (game.soundPlayer != null) {
                    SoundPlayer sound = game.soundPlayer;
                    Player player = null;
                    // The player is taken under the lock but started outside it, so a slow start
                    // does not block other users of the lock.
                    synchronized (sound.lock) {
                        if (sound.playing != null) {
                            player = sound.playing;
                            sound.paused = true;
                            sound.playing = null;
                        }
                    }
                    if (player != null) {
                        try {
                            player.start();
                        }
                        catch (Exception ex) {
                        }
                    }
                    // paused is cleared even if start threw.
                    sound.paused = false;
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
