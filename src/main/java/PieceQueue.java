/**
 * The text of a formatted amount, filled by Bound.formatInto.
 */
final class PieceQueue {
    StringBuffer buffer = new StringBuffer();

    public final void reset() {
        buffer.setLength(0);
    }

    public final void release() {
        // Swaps in a new buffer instead of emptying the old one, so the old capacity is let go.
        buffer = new StringBuffer();
    }

    public final String build() {
        return buffer.toString();
    }
}
