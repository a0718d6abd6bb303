/**
 * Snapshot of one hand, written by Board.fillInfo and read by Effects.apply.
 *
 * The Note methods copied here mean:
 *   type    = Note.type():    hard total (every ace counts 1, J/Q/K count 10)
 *   hasFlag = Note.hasFlag(): 1 if the hand is soft (an ace counts 11 and the total is <= 21)
 *   kind    = Note.kind():    1 if the hand is a two-card 21 not made after a split (blackjack)
 * so the player's best total is type + 10 when hasFlag != 0, otherwise type.
 */
final class Info {
    // dealer's best total
    public int flagTotal;
    // number of hands in the player's place (more than 1 after a split)
    public int noteCount;
    // number of cards in the hand
    public int sides;
    public int type;
    public int hasFlag;
    // dealer up card rank 1..13 (1 = ace), 0 when the dealer has no card
    public int flagValue;
    // ranks 1..13 of the hand's first two cards, 0 when missing
    public int side0;
    public int side1;
    public int kind;
    // 1 when this is hand 0 and its total is not 0
    public int isCurrent;
    // the hand's Note.marked
    public int marked;
    // 1 for a hand of split aces
    public int special;
    // the hand's bet
    public Bound bound = new Bound();

    /**
     * Zeroes every field, the bet included.
     */
    public final void clear() {
        flagTotal = 0;
        noteCount = 0;
        sides = 0;
        type = 0;
        hasFlag = 0;
        flagValue = 0;
        side0 = 0;
        side1 = 0;
        kind = 0;
        isCurrent = 0;
        marked = 0;
        special = 0;
        bound.value = 0;
    }
}
