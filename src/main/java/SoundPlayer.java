import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// Plays samples through one shared player slot, letting a sample of equal
// or higher priority replace the one currently playing.
final class SoundPlayer {

    public Player     queuedPlayer;     // accepted, waiting for MusicPlayerThread to start it (null = none)
    public boolean    starting;
    public Object     lock = new Object();   // guards 'queuedPlayer'
    private Player    currentPlayer   = null;
    private int       priority        = 0;   // priority of the playing sample
    private boolean   enabled         = true;
    private boolean   repeat          = true;
    private boolean   loopLoaded      = false;
    private Player    loopPlayer;
    private boolean   loopRestarted;
    private long      lastPlayTime    = 0;   // time of the last accepted play request

    public final void setEnabled(boolean on) { enabled = on; }

    public final void setRepeat(boolean on) { repeat = on; }

    // True when nothing is queued, starting or playing.
    public final boolean isIdle() {
        // Starting counts as busy even with no player set, so a starting slot is never reported idle.
        if (queuedPlayer != null || starting) return false;
        // The field 'queuedPlayer' may already be null while the player object still runs; asking the
        // player's state catches that case.
        if (currentPlayer != null && currentPlayer.getState() == Player.STARTED)
            return false;
        return true;
    }

    public SoundPlayer(GameCanvas2 g) {}

    // Creates and realizes a player for a file base-name (no extension),
    // trying mp3, amr, wav and mid in that order. Returns null if no file
    // was found or the player could not be created or realized.
    public static Player createPlayer(String name) {
        Player p = null;
        byte[] data = null;
        String mime = null;

        // The first extension found wins; if a file exists but readBytes returns null, the next
        // format is tried.
        if (ImageLoader.exists(name + ".mp3")) {
            data = ImageLoader.loadBytes(name + ".mp3");
            mime = "audio/mpeg";
        }
        if (data == null && ImageLoader.exists(name + ".amr")) {
            data = ImageLoader.loadBytes(name + ".amr");
            mime = "audio/amr";
        }
        if (data == null && ImageLoader.exists(name + ".wav")) {
            data = ImageLoader.loadBytes(name + ".wav");
            mime = "audio/x-wav";
        }
        if (data == null && ImageLoader.exists(name + ".mid")) {
            data = ImageLoader.loadBytes(name + ".mid");
            mime = "audio/midi";
        }

        if (data != null) {
            // Creation errors are swallowed so a missing codec simply yields null.
            try { p = Manager.createPlayer(new ByteArrayInputStream(data), mime); }
            catch (Exception e) {}
        }
        if (p != null) {
            try { p.realize(); }
            catch (Exception e2) {
                // A player that fails to realize is closed here so the caller never receives a
                // half-built player.
                try { p.close(); } catch (Exception e3) {}
                p = null;
            }
        }
        return p;
    }

    public static void closePlayer(Player p) {
        // Any close failure, including a null player, is swallowed.
        try { p.close(); } catch (Exception e) {}
    }


    // Plays p if enabled, not held by a looping sample, the clock has moved
    // since the last request, and p's priority is >= the one playing.
    public final void play(Player p, int pri, long duration) {
        long now = Channel.now();
        // A looping sample that has been loaded blocks every other request. Two requests at the
        // same clock value drop the second; the first request ever (lastPlayTime 0) always passes.
        if (!enabled || p == null || (loopLoaded && repeat)
        	|| (now - lastPlayTime <= 0 && lastPlayTime != 0))
            return;
        // The timestamp is taken before the priority test, so a rejected request still counts as
        // the last one.
        lastPlayTime = now;
        // Equal priority replaces the current sample, so a new sound wins a tie.
        if (isIdle() || pri >= priority) {
            // the same player is still running: just rewind it
            if (p == currentPlayer && p.getState() == Player.STARTED) {
                try {
                    // If rewinding fails, control falls through to a full stop and restart of the
                    // same player.
                    currentPlayer.setMediaTime(0);
                    priority = pri;
                    return;
                } catch (Exception e) {}
            }
            if (currentPlayer != null) {
            	try {
            		currentPlayer.stop();
            		try { currentPlayer.setMediaTime(0); } catch(Exception e) {}
                    // The incoming player keeps its resources; only a different outgoing player is
                    // deallocated.
                    if (currentPlayer != p)
                        currentPlayer.deallocate();
            	} catch (Exception e) {}
            }
            try {
                p.setMediaTime(0);
                // Only 'queuedPlayer' is guarded by the lock; currentPlayer and priority are written
                // outside it.
                synchronized(lock) {
                	queuedPlayer   = p;
                }
                currentPlayer = p;
                priority  = pri;
            } catch (Exception e) {}
        }
    }

    // Stops and releases the playing sample.
    public final void stop() {
        // When already idle this does nothing, so priority keeps its old value.
        if (!isIdle()) {
            synchronized(lock) {
            	queuedPlayer = null;
            }
            if (currentPlayer != null) {
                try { currentPlayer.stop(); } catch (Exception e) {}
                try { currentPlayer.setMediaTime(0); } catch (Exception e) {}
                try { currentPlayer.deallocate(); } catch (Exception e) {} 
            }
            currentPlayer = null;

            // Resetting to 0 lets any later request of priority >= 0 play.
            priority = 0;
        }
    }

    public final void restartIfNeeded() {
        if (loopLoaded) {
            if (repeat && enabled) {
                // loopLoaded is cleared around play() because play() refuses every request while
                // loopLoaded and repeat are both set.
                if (isIdle()) {
                    loopLoaded = false;
                    this.play(loopPlayer,
                              100, 0L);
                    loopRestarted = true;
                    loopLoaded = true;
                }
            } else if (loopRestarted && !isIdle()) {
                // Once looping is switched off or sound is disabled, a loop started here is
                // stopped a single time.
                stop();
                loopRestarted = false;
            }
        }
    }

    public final void load(String name) {
        // Only one looping sample is held; a second load is ignored until release().
        if (!loopLoaded) {
            loopPlayer = createPlayer(name);
            if (loopPlayer != null) {
                loopLoaded = true;
            }
        }
    }

    public final void release() {
        if (loopLoaded) {
            stop();
            // closePlayer is reached with a null loopPlayer only if loopLoaded was set some other
            // way; its exception is swallowed.
            closePlayer(loopPlayer);
            loopLoaded = false;
            loopPlayer = null;
        }
    }
}
