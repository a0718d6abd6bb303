/*
 * Connects the MIDP canvas to the game. Visibility changes pause and resume it, key presses are
 * turned into small button codes for the current screen, and each repaint lends the Graphics to
 * the game for one frame. The key and paint handlers return at once when the root reports an exit.
 * Otherwise they run while holding the root object's lock, so they never run at the same time.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas {
    private final GameCanvas2 game;
    
    public GameCanvas(GameCanvas2 g) {
        this.game = g;
    }
    
    protected final void showNotify() {
        this.game.resumeGame();
    }
    
    protected final void hideNotify() {
        this.game.pauseGame();
    }
    
    /**
     * Number, star and pound keys keep their codes, and a few fixed negative codes become 1 to 4.
     * Otherwise the game action gives 10 to 13 for up, down, left and right. Anything else gives
     * 0, including a code that getGameAction rejects with an exception.
     */
    private int mapKeyCode(int keyCode) {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9 || keyCode == KEY_POUND || keyCode == KEY_STAR) {
            return keyCode;
        }
        if (keyCode == -6) {
            return 3;
        }
        if (keyCode == -7) {
            return 4;
        }
        if (keyCode == -5) {
            return 1;
        }
        if (keyCode == -8) {
            return 2;
        }
        if (keyCode == -11) {
            return 2;
        }
        int act = 0;
        try {
            act = this.getGameAction(keyCode);
        } catch (Exception e) {
            return 0;
        }
        if (act == LEFT) {
            return 12;
        }
        if (act == RIGHT) {
            return 13;
        }
        if (act == UP) {
            return 10;
        }
        if (act == DOWN) {
            return 11;
        }
        return 0;
    }
    
    protected final void keyPressed(int keyCode) {
        if (GameCanvas2.getRoot(this.game).checkExit()) {
            return;
        }
        synchronized (GameCanvas2.getRoot(this.game)) {
            this.game.switchScreen(true);
            int btn = this.mapKeyCode(keyCode);
            if (btn != -1) {
                // Unmapped keys arrive at the screen as 0. Keys are dropped while keyLockFrames is
                // nonzero; paint lowers it by one per screen update.
                if (this.game.keyLockFrames == 0 && this.game.currentScreen != null) {
                    this.game.currentScreen.handleKey(btn);
                }
            }
            this.game.switchScreen(true);
        }
    }
    
    protected final void keyReleased(int keyCode) {
        if (GameCanvas2.getRoot(this.game).checkExit()) {
            return;
        }
        synchronized (GameCanvas2.getRoot(this.game)) {
            this.game.switchScreen(true);
            // The mapped value is discarded; a release only gives switchScreen a chance to run.
            this.mapKeyCode(keyCode);
            this.game.switchScreen(true);
        }
    }
    
    protected final void paint(Graphics g) {
        if (GameCanvas2.getRoot(this.game).checkExit()) {
            return;
        }
        synchronized (GameCanvas2.getRoot(this.game)) {
            // graphics is only set inside this block and is cleared at its end, so drawing through
            // it outside paint finds null.
            this.game.graphics = g;
            this.game.switchScreen(false);
            if (this.game.currentScreen != null) {
                GameCanvas2.getRoot(this.game).soundPlayer.restartIfNeeded();
                GameCanvas2.updateScreen(this.game, this.game.currentScreen);
                if (GameCanvas2.getRoot(this.game).keyLockFrames != 0) {
                    GameCanvas2.getRoot(this.game).keyLockFrames--;
                }
            }
            // A pending screen change that switches now gets its first update in the same paint,
            // so keyLockFrames can drop twice in one frame.
            if (this.game.nextScreen != null) {
                if (this.game.switchScreen(false)) {
                    GameCanvas2.updateScreen(this.game, this.game.currentScreen);
                    if (GameCanvas2.getRoot(this.game).keyLockFrames != 0) {
                        GameCanvas2.getRoot(this.game).keyLockFrames--;
                    }
                }
            }
            this.game.graphics = null;
        }
    }
}
