/**
 * A full-screen state of the game. GameCanvas2 enters it when it becomes current (1) or resumes
 * (0), leaves it when replaced (1), paused (0) or destroyed (2), hands it mapped keys and asks it
 * to draw one frame per paint.
 */
abstract class Screen {
    /**
     * Fixed at construction; every screen draws and reads input through this canvas.
     */
    protected final GameCanvas2 canvas;

    Screen(GameCanvas2 canvas) {
        this.canvas = canvas;
    }

    /**
     * The default ignores the reason codes described above.
     */
    public void enter(int reason) {
    }

    public void leave(int reason) {
    }

    public abstract void handleKey(int key);

    public abstract void update();
}
