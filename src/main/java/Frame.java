/**
 * A yes/no chooser drawn without the controller: left and right move the choice (0 = yes,
 * 1 = no), fire confirms.
 */
final class Frame {
    public byte active;
    public byte done;
    public byte selection;

    /**
     * Clears done only if the chooser was closed, so activating an open one keeps its state;
     * selection is not reset, so it reopens on the last answer.
     */
    public final void activate() {
        if (active == 0)
            done = 0;
        active = 1;
    }

    public final void handleKey(int key) {
        if (active == 0 || done != 0)
            return;
        if (key == 1500 || key == 1001)
            selection = 0;
        if (key == 1600 || key == 1002)
            selection = 1;
        // Keys 1001 and 1002 choose and confirm at once; 1500 and 1600 only move the choice, and
        // 1800 confirms it.
        if (key == 1800 || key == 1001 || key == 1002) {
            done = 1;
            active = 0;
        }
    }

    public final void render(TableView tv) {
        tv.showPopup(120, 100, 0, PauseState.choiceLine(selection), 97, " ", 0, " ", 0, " ", 0);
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
