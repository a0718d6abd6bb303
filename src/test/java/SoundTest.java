/*
 * Checks that effect ids 1 to 6 reach SoundPlayer with the controller's matching player only while
 * sound is on. The six player fields are swapped for counting players and put back in finally.
 * Each play call runs while holding sound.lock, so queuedPlayer can be read before
 * MusicPlayerThread takes it. The test then waits for that player's start count to rise, and
 * finally drives the queuedSound path with sound on and off.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Control;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import org.junit.Test;

public class SoundTest {
    /** Counts the starts MusicPlayerThread gives it. */
    static final class CountingPlayer implements Player {
        /**
         * volatile because start runs on the music thread while the test thread polls the count.
         */
        volatile int starts;
        public void realize() {}
        public void prefetch() {}
        public void start() { starts++; }
        public void stop() {}
        public void deallocate() {}
        public void close() {}
        public long setMediaTime(long t) { return 0; }
        public long getMediaTime() { return 0; }
        public int getState() { return PREFETCHED; }
        public long getDuration() { return 0; }
        public String getContentType() { return "audio/x-wav"; }
        public void setLoopCount(int n) {}
        public void addPlayerListener(PlayerListener l) {}
        public void removePlayerListener(PlayerListener l) {}
        public Control[] getControls() { return new Control[0]; }
        public Control getControl(String type) { return null; }
    }

    @Test
    public void anEffectIdReachesSoundPlayerWithItsPlayerOnlyWhileSoundIsOn() throws Exception {
        GameCanvas2 game = GameHarness.start();
        GameController controller = game.menuCache.controller();
        SoundPlayer sound = game.soundPlayer;
        // The samples ship, and the host either builds a player for them or yields null quietly.
        String[] names = {"snd_deal", "snd_bet", "snd_win", "snd_lose", "snd_shuffle", "snd_blackjack", "music_menu"};
        for (int i = 0; i < names.length; i++)
            assertTrue(names[i], ImageLoader.exists("/" + names[i] + ".wav"));
        controller.loadSounds();

        // Kept so finally can restore the real players.
        Player[] saved = {controller.dealSound, controller.betSound, controller.winSound, controller.lossSound,
                controller.shuffleSound, controller.blackjackSound};
        CountingPlayer[] fakes = new CountingPlayer[6];
        for (int i = 0; i < 6; i++)
            fakes[i] = new CountingPlayer();
        setPlayers(controller, fakes);
        try {
            sound.setEnabled(true);
            // Id n maps to fakes[n - 1] in the order setPlayers assigns: deal, bet, win, lose,
            // shuffle, blackjack.
            for (int id = 1; id <= 6; id++) {
                Thread.sleep(5);   // SoundPlayer drops a second request within the same millisecond
                synchronized (sound.lock) {   // keeps MusicPlayerThread from taking it meanwhile
                    controller.play(id);
                    assertSame("effect " + id, fakes[id - 1], sound.queuedPlayer);
                }
                waitForStart(fakes[id - 1], 1);
            }
            // The queued id goes the real way: MusicPlayerThread -> GameController.play -> start().
            Thread.sleep(5);
            game.queuedSound = 6;
            // Setting queuedSound to 6 must start the blackjack player a second time.
            waitForStart(fakes[5], 2);

            sound.setEnabled(false);
            // While sound is off, play must leave nothing queued.
            for (int id = 1; id <= 6; id++) {
                Thread.sleep(5);
                synchronized (sound.lock) {
                    controller.play(id);
                    assertNull("effect " + id + " while off", sound.queuedPlayer);
                }
            }
            // Waits until the music thread clears queuedSound, plus 100 ms. No further start may
            // have happened, so every count is 1 except the sixth, which is 2.
            game.queuedSound = 3;
            for (int i = 0; i < 100 && game.queuedSound != 0; i++)
                Thread.sleep(20);
            Thread.sleep(100);
            for (int i = 0; i < 6; i++)
                assertEquals(i == 5 ? 2 : 1, fakes[i].starts);
        } finally {
            setPlayers(controller, saved);
            // Sound is re-enabled only if the controller's setting has it on.
            sound.setEnabled(controller.soundOn != 0);
        }
    }

    private static void waitForStart(CountingPlayer p, int starts) throws InterruptedException {
        // Polls every 20 ms for up to 2 s.
        for (int i = 0; i < 100 && p.starts < starts; i++)
            Thread.sleep(20);
        assertEquals(starts, p.starts);
    }

    private static void setPlayers(GameController c, Player[] p) {
        c.dealSound = p[0];
        c.betSound = p[1];
        c.winSound = p[2];
        c.lossSound = p[3];
        c.shuffleSound = p[4];
        c.blackjackSound = p[5];
    }
}
