import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas {
    private final gs60bjc2 game;
    
    public GameCanvas(gs60bjc2 g) {
        this.game = g;
    }
    
    protected final void showNotify() {
        this.game.resumeGame();
    }
    
    protected final void hideNotify() {
        this.game.pauseGame();
    }
    
    /**
     * Digits, '#' and '*' pass through unchanged. Soft keys and the fire key map to 1..4.
     * Directions map to 10..13, and anything else maps to 0.
     */
    private int mapKeyCode(int keyCode) {
        if (keyCode >= 48 && keyCode <= 57 || keyCode == 35 || keyCode == 42) {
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
        if (act == 2) {
            return 12;
        }
        if (act == 5) {
            return 13;
        }
        if (act == 1) {
            return 10;
        }
        if (act == 6) {
            return 11;
        }
        return 0;
    }
    
    protected final void keyPressed(int keyCode) {
        if (gs60bjc2.getGame(this.game).isPaused()) {
            return;
        }
        // Key handling and painting share the game's monitor, so a key cannot change state in the
        // middle of a frame.
        synchronized (gs60bjc2.getGame(this.game)) {
            this.game.tick(true);
            int btn = this.mapKeyCode(keyCode);
            if (btn != -1) {
                if (this.game.keyLock == 0 && this.game.screen != null) {
                    this.game.screen.handleKey(btn);
                }
            }
            this.game.tick(true);
        }
    }
    
    protected final void keyReleased(int keyCode) {
        if (gs60bjc2.getGame(this.game).isPaused()) {
            return;
        }
        synchronized (gs60bjc2.getGame(this.game)) {
            this.game.tick(true);
            // The mapped value is discarded, so releases only advance the tick.
            this.mapKeyCode(keyCode);
            this.game.tick(true);
        }
    }
    
    protected final void paint(Graphics g) {
        if (gs60bjc2.getGame(this.game).isPaused()) {
            return;
        }
        synchronized (gs60bjc2.getGame(this.game)) {
            // The Graphics object is valid only during paint. It is cleared afterwards so nothing
            // can draw outside this call.
            this.game.graphics = g;
            this.game.tick(false);
            if (this.game.screen != null) {
                gs60bjc2.getGame(this.game).item.update();
                gs60bjc2.updateGame(this.game, this.game.screen);
                if (gs60bjc2.getGame(this.game).frameDelay != 0) {
                    gs60bjc2.getGame(this.game).frameDelay--;
                }
            }
            // When a screen change is pending, the new screen gets a second update in the same
            // paint if tick reports it.
            if (this.game.pendingScreen != null) {
                if (this.game.tick(false)) {
                    gs60bjc2.updateGame(this.game, this.game.screen);
                    if (gs60bjc2.getGame(this.game).frameDelay != 0) {
                        gs60bjc2.getGame(this.game).frameDelay--;
                    }
                }
            }
            this.game.graphics = null;
        }
    }
}
