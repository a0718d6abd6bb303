/**
 * Snapshot of one hand, written by Board.fillInfo and read by Effects.apply.
 *
 * The Note methods copied here mean:
 *   hardTotal = Note.adviceHardTotal(): hard total (every ace counts 1, J/Q/K count 10)
 *   soft      = Note.isSoft(): 1 if the hand is soft (an ace counts 11 and the total is <= 21)
 *   blackjack = Note.isBlackjack(): 1 if the hand is a two-card 21 not made after a split
 * so the player's best total is hardTotal + 10 when soft != 0, otherwise hardTotal.
 */
final class Info {
    // dealer's best total
    public int dealerTotal;
    // number of hands in the player's place (more than 1 after a split)
    public int noteCount;
    // number of cards in the hand
    public int cardCount;
    /**
     * For example, A,6 gives hardTotal 7 and soft 1, so the best total is 17.
     */
    public int hardTotal;
    public int soft;
    // dealer up card rank 1..13 (1 = ace), 0 when the dealer has no card
    public int dealerUpRank;
    // ranks 1..13 of the hand's first two cards, 0 when missing
    public int firstRank;
    public int secondRank;
    /**
     * Non-zero means a two-card 21 not made after a split.
     */
    public int blackjack;
    // 1 when this is hand 0 and its total is not 0
    public int isCurrent;
    // the hand's Note.finished
    public int finished;
    // 1 for a hand of split aces
    public int splitAces;
    // the hand's bet
    public Bound bet = new Bound();

    /**
     * Zeroes every field, the bet included.
     */
    public final void clear() {
        dealerTotal = 0;
        noteCount = 0;
        cardCount = 0;
        hardTotal = 0;
        soft = 0;
        dealerUpRank = 0;
        firstRank = 0;
        secondRank = 0;
        blackjack = 0;
        isCurrent = 0;
        finished = 0;
        splitAces = 0;
        // The Bound object itself is kept; only its value is zeroed.
        bet.value = 0;
    }
}
