import javax.microedition.lcdui.Image;

/**
 * Builds the menu screens and runs their commands; it also holds what the menu screens share:
 * the open time of the frame animation, the cursor row, the text buffers and the menu images.
 */
final class MenuCache {
    private GameCanvas2 game;
    public int menuId;
    public int selectedIndex;
    public long openTime;
    public boolean cancelled;
    public int iconSet;
    public int style;
    public Image menuBar;
    public StringBuffer textBuffer = new StringBuffer();
    public StringBuffer numberBuffer = new StringBuffer();
    public Image scrollBarImage;
    public Image arrowsImage;

    public MenuCache(GameCanvas2 game) {
        this.game = game;
    }

    /**
     * The controller and the table screen, created and wired on first use; the saved options and
     * the rewards and casino lists are read then.
     */
    final GameController controller() {
        if (game.gameState == null) {
            GameController controller = game.gameState = new GameController(game);
            controller.board.init(game);
            controller.sound.init(game);
            controller.joystickState.attach(game);
            controller.tileState.setGame(game);
            game.gameSession = new GameTicker(game);
            game.gameSession.buffer.game = game;
            controller.reset();
            game.loadRewards();
            game.loadState();
        }
        return game.gameState;
    }

    public final void showMenu(int id) {
        menuId = id;
        openTime = Channel.now();
    }

    public final void runCommand(int command) {
    }

    public final void onSelect(int index, int value, int tag) {
    }

    public final int drawIcon(int iconSet, boolean draw, int y, int index) {
        return 0;
    }

    public final void handleKey(int id) {
    }
}
