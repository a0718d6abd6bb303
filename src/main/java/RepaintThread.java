/**
 * Polls canvas.nextFrameTime in a loop until renderStop is set. Once the deadline has passed, and
 * the canvas is neither paused nor missing its gameCanvas, it records the frame start and requests
 * a repaint while holding the lock from GameCanvas2.getRoot; otherwise it sleeps.
 */
final class RepaintThread implements Runnable {
    private final GameCanvas2 canvas;

    RepaintThread(GameCanvas2 canvas) {
        this.canvas = canvas;
    }

    public final void run() {
        while (!this.canvas.renderStop) {
            long now = Channel.now();
            long remaining = this.canvas.nextFrameTime - now;
            if (remaining < 1L && !this.canvas.paused && this.canvas.gameCanvas != null) {
                synchronized (GameCanvas2.getRoot(this.canvas)) {
                    GameCanvas2.setFrameStart(this.canvas, Channel.now());
                    // disarm the deadline until a new one is set
                    this.canvas.nextFrameTime = now + Long.MAX_VALUE;
                    this.canvas.gameCanvas.repaint();
                }
            } else {
                // Together the two clamps make every sleep exactly 15 ms.
                if (remaining > 15L) {
                    remaining = 15L;
                }

                if (remaining < 15L) {
                    remaining = 15L;
                }

                try {
                    Thread.currentThread();
                    Thread.sleep(remaining);
                }
                catch (Exception e) {
                }
            }
        }
    }
}
