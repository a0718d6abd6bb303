/**
 * A bankroll cell: 0 nobody, 1..40 the computer players, 41..43 the dealers, 45 the human.
 */
final class Slot {
    public Bound bound = new Bound();
    public TextBuilder icon = new TextBuilder();

    /**
     * Clears the cell's name; the chips stay.
     */
    public final void reset() {
        icon.clear();
    }
}
