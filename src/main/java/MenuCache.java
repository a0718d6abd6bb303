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
