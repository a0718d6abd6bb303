/**
 * Counts frames.
 */
final class LevelTimer {
    /**
     * A plain counter; this class never advances or resets it.
     */
    public int ticks;
}
