/**
 * Box, alignment and style of one text label drawn by TableView.layoutText, and the box the text
 * took (left, top, right, bottom).
 */
final class TextLayout {
    public int x;
    public int y;
    public int maxWidth;
    public int maxHeight;
    public int mode;
    public int flags;
    public int noDraw;
    public int tone;
    public int left;
    public int top;
    public int right;
    public int bottom;

    /**
     * Clears only the inputs; left, top, right and bottom keep the last result until the next
     * layout writes them.
     */
    public final void reset() {
        x = 0;
        y = 0;
        maxWidth = 0;
        maxHeight = 0;
        mode = 0;
        flags = 0;
        noDraw = 0;
        tone = 0;
    }
}
