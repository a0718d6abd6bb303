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
     * Draws the box, a framed panel sized to the wrapped text around y = 100; called every frame
     * while it is open.
     */
    public final void draw() {
        // body stays null until the first set(), which is also what sets game, so this check keeps
        // draw from using a null game.
        if (body == null)
            return;
        int gap = game.font.height >> 1;
        // The height from this call sizes the panel; the text is drawn by the second call after
        // the panel, so it lies on top.
        int h = game.wrapText(false, body, 120, 0, 196, 320, 0, 0, gap, 0, 17, -1);
        // Centres the box on y = 100, for example h = 60 gives y = 70. The floor of 8 keeps the
        // top border (y - 6) on screen.
        int y = 100 - h / 2;
        if (y < 8)
            y = 8;
        game.setColor(0x101830);
        game.fillRect(16, y - 6, 208, h + 12);
        game.setColor(0xC0A040);
        game.fillRect(16, y - 6, 208, 1);
        game.fillRect(16, y + h + 5, 208, 1);
        game.fillRect(16, y - 6, 1, h + 12);
        game.fillRect(223, y - 6, 1, h + 12);
        game.wrapText(true, body, 120, y, 196, h + 2, 0, 0, gap, 0, 17, -1);
    }

    public final void reset() {
        active = 0;
        done = 0;
        // Empties text but keeps body, title and footer.
        text.setLength(0);
    }
}
