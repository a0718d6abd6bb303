/**
 * A boxed int: chips in a bankroll cell, a bet, a bet limit.
 */
final class Bound {
    public int value;

    /**
     * Writes the value into the queue, which is cleared first. Compact form 1 shortens large
     * amounts to K (thousands) and M (millions), using only glyphs of the small digit font.
     */
    public final void formatInto(PieceQueue queue, int compact, boolean label) {
        queue.reset();
        int v = value;
        // Division truncates toward zero: 1999999 gives 1M, -1500 gives -1K, and 999 stays 999.
        if (compact == 1 && (v >= 1000000 || v <= -1000000)) {
            queue.buffer.append(v / 1000000).append('M');
        } else if (compact == 1 && (v >= 1000 || v <= -1000)) {
            queue.buffer.append(v / 1000).append('K');
        } else {
            queue.buffer.append(v);
        }
    }
}
