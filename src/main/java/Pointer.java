/**
 * The message box: set(table, id) opens it with a string from the table; fire or back closes it.
 */
final class Pointer {
    public byte active;
    public byte done;
    public String title;
    public String body;
    public String footer;
    public StringBuffer text = new StringBuffer();
    private GameCanvas2 game;

    public final void set(int table, int id) {
        game = GameCanvas2.instance;
        body = game.strings.readString(table, id);
        active = 1;
        done = 0;
    }

    /**
     * Draws the box; called every frame while it is open.
     */
    public final void finish() {
        game.wrapText(true, body, 120, 100, 196, 120, 0, 0, game.font.height >> 1, 0, 17, -1);
    }

    public final void reset() {
        active = 0;
        done = 0;
        text.setLength(0);
    }
}
