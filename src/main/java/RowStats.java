/**
 * Session statistics of the table; nothing reads them yet.
 */
final class RowStats {
    /**
     * There is no state yet, so reset has nothing to clear.
     */
    public final void reset() {
    }
}
