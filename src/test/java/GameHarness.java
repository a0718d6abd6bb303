/**
 * Starts the game once per test run the way the host does: MicroEmulator's headless runner loads
 * the MIDlet from the class path on a 240 x 320 screen and calls startApp.
 */
final class GameHarness {
    private static GameCanvas2 game;

    static synchronized GameCanvas2 start() throws InterruptedException {
        if (game == null) {
            // The runner starts on its own thread so this one can poll for the instance.
            new Thread() {
                public void run() {
                    org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", "blackjack.jad",
                            "--resizableDevice", "240", "320", "GameCanvas2"});
                }
            }.start();
            // Waits up to 200 x 50 ms = 10 s for the first screen. If none appears, game stays
            // null and the next call starts again.
            for (int i = 0; i < 200 && (GameCanvas2.instance == null || GameCanvas2.instance.currentScreen == null); i++)
                Thread.sleep(50);
            game = GameCanvas2.instance;
        }
        return game;
    }

    /** Presses a mapped key (1 fire, 2 back, 10..13 up/down/left/right, 48..57 digits) the way GameCanvas does. */
    static void key(GameCanvas2 game, int key) {
        synchronized (game) {
            // Pending switches are applied first so the key reaches the screen now showing, and
            // again after so a switch the key causes takes effect.
            game.switchScreen(true);
            game.currentScreen.handleKey(key);
            game.switchScreen(true);
        }
    }
}
