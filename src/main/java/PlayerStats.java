/**
 * The rules of a table and its bet limits.
 */
final class PlayerStats {
    public byte deckCount;
    public byte dealerHitsSoft17;
    public byte pitch;
    public byte doubleAfterSplit;
    public byte noHoleCard;
    /** 0 double on any two cards, 1 on hard 9-11, 2 on hard 10-11. */
    public byte doubleRestriction;
    public byte mute;
    /** Minimum bet. */
    public Bound minBet = new Bound();
    /** Maximum bet. */
    public Bound maxBet = new Bound();

    /**
     * Zeroes the rules and limits in place; the two Bound objects are kept and only their values
     * reset.
     */
    public final void clear() {
        deckCount = 0;
        dealerHitsSoft17 = 0;
        pitch = 0;
        doubleAfterSplit = 0;
        noHoleCard = 0;
        doubleRestriction = 0;
        mute = 0;
        minBet.value = 0;
        maxBet.value = 0;
    }
}
