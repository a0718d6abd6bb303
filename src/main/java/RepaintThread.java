/**
 * Polls the canvas deadline and triggers a repaint once it has passed; runs until the canvas
 * reports finished.
 */
final class RepaintThread implements Runnable {
    private final gs60bjc2 canvas;

    RepaintThread(gs60bjc2 canvas) {
        this.canvas = canvas;
    }

    public final void run() {
        while (!this.canvas.finished) {
            long now = Channel.now();
            long display = this.canvas.nextRepaintTime - now;
            if (display < 1L && !this.canvas.paused && this.canvas.display != null) {
                // The timestamp and deadline are written under the canvas lock so a concurrent
                // deadline update is not lost between the two writes.
                synchronized (gs60bjc2.lock(this.canvas)) {
                    gs60bjc2.setTimestamp(this.canvas, Channel.now());
                    // disarm the deadline until a new one is set
                    this.canvas.nextRepaintTime = now + Long.MAX_VALUE;
                    this.canvas.display.repaint();
                }
            } else {
                // Both clamps together always give a 15 ms sleep, so the deadline is checked at a
                // fixed rate whatever its distance.
                if (display > 15L) {
                    display = 15L;
                }

                if (display < 15L) {
                    display = 15L;
                }

                try {
                    Thread.currentThread();
                    Thread.sleep(display);
                }
                catch (Exception e) {
                }
            }
        }
    }
}
