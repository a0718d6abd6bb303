/**
 * A bankroll cell: 0 nobody, 1..40 the computer players, 41..43 the dealers, 45 the human.
 */
final class Slot {
    public Bound chips = new Bound();
    public TextBuilder name = new TextBuilder();

    /**
     * Clears the cell's name; the chips stay.
     */
    public final void reset() {
        // Empties the existing builder rather than replacing it.
        name.clear();
    }
}
