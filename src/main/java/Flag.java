/**
 * The sit prompt: fire takes the seat under the cursor.
 */
final class Flag {
    public byte active;
    public byte done;
    public byte selection;

    /**
     * Only draws the prompt; nothing here reads keys or sets done or selection.
     */
    public final void render(GameController gm, TableView tv) {
        tv.showPopup(120, 150, 0, gm.canvas.strings.readString(0, 149), 97, " ", 0, " ", 0, " ", 0);
    }

    public final void close() {
        active = 0;
    }

    public final void reset() {
        active = 0;
        done = 0;
        selection = 0;
    }
}
