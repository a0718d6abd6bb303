/**
 * One hand: up to 11 cards (rank in bits 0-3, suit in bits 4-5, 0x40 = face up) and its bet.
 */
final class Note {
    public short[] cards = new short[11];
    public byte cardCount;
    public Bound bet = new Bound();
    /** 1 once the hand takes no more cards (stood, doubled, bust, 21). */
    public byte finished;
    /** 1 for a hand made by a split. */
    public byte fromSplit;
    /** Bit 1: insured (the hand's owner took insurance). */
    public byte flags;
    /** Result after settlement: 0 none, 1 win, 2 push, 3 loss, 4 blackjack. */
    public byte result;

    /**
     * A twelfth card is dropped without notice; a hand never holds more than 11.
     */
    public final void push(int card) {
        if (cardCount < 11)
            cards[cardCount++] = (short) card;
    }

    public final int pop() {
        // The hand must hold at least one card: on an empty hand the index is -1 and the array
        // access throws.
        return cards[--cardCount];
    }

    public final int cardAt(int i) {
        return cards[i];
    }

    /** Rank 1..13 of card i. */
    public final int rankAt(int i) {
        // Keeps only the rank bits, so the suit and the face-up bit 0x40 never affect totals.
        return cards[i] & 0x0F;
    }

    /** Hard total: aces count 1, J/Q/K 10. */
    public final int hardTotal() {
        int sum = 0;
        for (int i = 0; i < cardCount; i++) {
            int rank = rankAt(i);
            sum += rank > 10 ? 10 : rank;
        }
        return sum;
    }

    /** Hard total plus 10 when the hand holds an ace, even past 21. */
    public final int softTotal() {
        int sum = hardTotal();
        // At most one ace counts 11, since two would add 20. For example, A, A, 9 is hard 11 and
        // soft 21.
        for (int i = 0; i < cardCount; i++)
            if (rankAt(i) == 1)
                return sum + 10;
        return sum;
    }

    /** Best total: one ace counts 11 when that stays at 21 or below. */
    public final int total() {
        int soft = softTotal();
        // For example, A, 6, 9 is soft 26, so the hard 16 is used.
        return soft <= 21 ? soft : hardTotal();
    }

    /** Hard total, as the strategy advice reads it. */
    public final int adviceHardTotal() {
        return hardTotal();
    }

    /** 1 when the hand is soft: an ace counts 11. */
    public final int isSoft() {
        // Soft only when the extra 10 survived, so A, 6, 9 (16) is hard.
        return total() != hardTotal() ? 1 : 0;
    }

    /** 1 for a blackjack: 21 with the first two cards of a hand that was not split. */
    public final int isBlackjack() {
        // Split hands never count, so a split ace plus a ten is a plain 21.
        return cardCount == 2 && fromSplit == 0 && total() == 21 ? 1 : 0;
    }

    public final int hasInsurance() {
        return flags & 1;
    }

    public final void clear() {
        // Old cards stay in the array; resetting the count is what hides them.
        cardCount = 0;
        bet.value = 0;
        finished = 0;
        fromSplit = 0;
        flags = 0;
        result = 0;
    }
}
