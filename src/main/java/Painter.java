import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws text in one system font with a 1 px outline. Setting its colours makes it the MIDlet's
 * current font, through which all text is measured and drawn.
 */
final class Painter {
    private GameCanvas2 game;
    private Font face;
    private int color;
    private int outline;
    public int height;

    public final void init(GameCanvas2 game, Font face) {
        this.game = game;
        this.face = face;
        // Adds 2 for the outline's extra pixel above and below the glyphs.
        this.height = face.getHeight() + 2;
    }

    public final void release() {
        face = null;
    }

    /** The style code is kept for the caller's sake; one face serves every style. */
    public final void setFont(int style) {
    }

    public final void setColors(int color, int outline) {
        this.color = color;
        this.outline = outline;
        // Installs this painter as the current font, so set its colours before measuring or
        // drawing text with it.
        game.font = this;
    }

    public final int stringWidth(String text, int offset, int length) {
        // Adds 2 for the outline's pixel on the left and right.
        return face.substringWidth(text, offset, length) + 2;
    }

    public final void drawString(String text, int offset, int length, int x, int y) {
        Graphics g = game.graphics;
        g.setFont(face);
        g.setColor(outline);
        // Four copies one pixel left, right, up and down form the outline; the fill drawn last at
        // (x+1, y+1) keeps everything inside the measured box.
        g.drawSubstring(text, offset, length, x, y + 1, Graphics.TOP | Graphics.LEFT);
        g.drawSubstring(text, offset, length, x + 2, y + 1, Graphics.TOP | Graphics.LEFT);
        g.drawSubstring(text, offset, length, x + 1, y, Graphics.TOP | Graphics.LEFT);
        g.drawSubstring(text, offset, length, x + 1, y + 2, Graphics.TOP | Graphics.LEFT);
        g.setColor(color);
        g.drawSubstring(text, offset, length, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
    }
}
