/**
 * Keeps a blackjack shoe of one to six 52-card decks as packed short values. It deals from the top
 * of the undealt stack, collects used cards in a separate discard pile, and tracks a Hi-Lo style
 * running count together with its per-52-card true count. setGame must run first, because it seeds
 * the shuffle generator and fillDeck reads an application property through the game.
 * cards[0..size) are the undealt cards, with the top at size-1. drawCard, removeCard and addCard
 * move cards on and off that stack and adjust the counts. checkReshuffle and drawCard fold the
 * discards back in and reshuffle, raising the flag that takeShuffled reports once.
 */
final class CardDeck {
    private GameCanvas2 game;
    /**
     * Linear congruential state, kept within 31 bits by masking; shuffle advances it once per loop
     * step.
     */
    private int seed;
    public byte deckCount;
    /**
     * Set to 1 by each reshuffle and by shuffleAndSave, and cleared by takeShuffled and resetDeck.
     */
    private byte shuffled;
    /**
     * Set by drawCard after an emergency refill, so the next checkReshuffle shuffles again;
     * shuffle clears it.
     */
    private byte reshuffleNeeded;
    /**
     * Number of undealt cards; cards[size-1] is the next card drawCard returns.
     */
    public short size;
    /**
     * Number of filled slots at the front of discards, capped by addDiscard at 52 * deckCount.
     */
    public short discardCount;
    public short runningCount;
    public short trueCount;
    public byte flags;
    /**
     * 312 slots hold up to six decks; card & 63 identifies a card by suit and rank, and card & 15
     * is its rank from 1 to 13.
     */
    public short[] cards;
    public short[] discards;
    
    public CardDeck() {
        this.cards = new short[312];
        this.discards = new short[312];
    }
    
    public final void setGame(GameCanvas2 game) {
        this.game = game;
        this.seed = (int) (Channel.now() & 0x7FFFFFFFL);
        // game must already be set here, since fillDeck reads an application property through it.
        this.resetDeck();
    }
    
    /**
     * Rebuilds with a fixed count of one deck and clears the shuffled flag, so takeShuffled does
     * not report this reset.
     */
    public final void resetDeck() {
        this.shuffled = 0;
        this.runningCount = 0;
        this.trueCount = 0;
        this.flags = 0;
        this.fillDeck((byte)1);
        this.shuffle();
    }
    
    /**
     * Wipes both piles and writes count decks in a fixed, unshuffled order: suits 2 and 0 run from
     * rank 1 up to 13, and suits 1 and 3 run from 13 down to 1.
     */
    private void fillDeck(byte count) {
        int rank = 0;
        int suit = 0;
        for (int i = 0; i < 312; i++) {
            this.cards[i] = 0;
        }
        this.size = 0;
        this.deckCount = 0;
        this.runningCount = 0;
        this.trueCount = 0;
        this.flags = 0;
        for (int i = 0; i < 312; i++) {
            this.discards[i] = 0;
        }
        this.discardCount = 0;
        // The arrays only have room for six decks, so 0 becomes 1 and 8 becomes 6.
        if (count <= 0) count = 1;
        if (count > 6) count = 6;
        for (int d = 0; d < count; d++) {
            for (int c = 0; c < 52; c++) {
                if (c >= 0 && c < 13) {
                    suit = 2;
                    rank = c + 1;
                } else if (c >= 13 && c < 26) {
                    suit = 0;
                    rank = 1 + (c - 13);
                } else if (c >= 26 && c < 39) {
                    suit = 1;
                    rank = 39 - c;
                } else if (c >= 39 && c < 52) {
                    suit = 3;
                    rank = 52 - c;
                }
                int forced = 0;
                {
                    // Debug property: a decimal rank that replaces every card's rank
                    String property = this.game.getAppProperty("DEBUG_ALL_SAME_CARD");
                    int number = 0;
                    boolean ok = true;
                    if (property != null) {
                        for (int k = 0; k < property.length(); k++) {
                            char ch = property.charAt(k);
                            if (ch >= '0' && ch <= '9') {
                                number = number * 10 + (ch - '0');
                            } else {
                                ok = false;
                                break;
                            }
                        }
                        // A value containing any non-digit character is ignored entirely.
                        if (ok) {
                            forced = number;
                        }
                    }
                }
                // A forced rank keeps the card's suit but is masked to four bits, so 17 becomes
                // rank 1. For an unforced example, suit 3 with rank 13 is stored as 48 + 13 = 61.
                if (forced != 0) {
                    rank = forced;
                }
                // Card layout: suit in bits 4-5, rank in bits 0-3
                this.cards[d * 52 + c] = (short)(0 | (suit & 3) << 4 | (rank & 15));
            }
        }
        // size and deckCount use the clamped count, so a request for 8 decks yields 312 cards.
        this.size = (short)(count * 52);
        this.deckCount = count;
        this.runningCount = 0;
        this.trueCount = 0;
        this.flags = 0;
    }
    
    private void shuffle() {
        this.reshuffleNeeded = 0;
        // With two or fewer cards, the order is left unchanged.
        if (this.size <= 2) {
            return;
        }
        // A Fisher-Yates pass: r is drawn from 0..n, so a card may also keep its slot.
        for (int n = this.size - 1; n > 0; n--) {
            // r is taken from the bits above the lowest eight, reduced modulo n + 1.
            this.seed = this.seed * 1664525 + 1013904223 & 0x7FFFFFFF;
            int r = (this.seed >> 8) % (n + 1);
            if (n >= 0 && n < this.size && r >= 0 && r < this.size && n != r) {
                short tmp = this.cards[n];
                this.cards[n] = this.cards[r];
                this.cards[r] = tmp;
            }
        }
    }
    
    /**
     * Stacks the discard pile above the undealt cards without mixing them, so callers shuffle
     * afterwards. Zeroing the discard slots also erases an order saved by shuffleAndSave.
     */
    private void returnDiscards() {
        int i = 0;
        while (i < this.discardCount) {
            this.cards[this.size + i] = this.discards[i];
            this.discards[i] = 0;
            i++;
        }
        this.size = (short)(this.size + this.discardCount);
        this.discardCount = 0;
        this.runningCount = 0;
        this.trueCount = 0;
        this.flags = 0;
    }
    
    /**
     * Builds and shuffles a new shoe, then copies the full 312-slot array into discards so that
     * restoreDeck can reproduce the same order. discardCount stays 0.
     */
    public final void shuffleAndSave(byte count) {
        this.fillDeck(count);
        this.shuffle();
        for (int i = 0; i < 312; i++) {
            this.discards[i] = this.cards[i];
        }
        this.runningCount = 0;
        this.trueCount = 0;
        this.flags = 0;
        this.shuffled = 1;
    }
    
    /**
     * Copies the order saved by shuffleAndSave back into cards. count is not clamped here, so a
     * value other than the one used when saving gives a size that does not match the saved cards.
     * Cards added with addDiscard since the save have overwritten its front slots.
     */
    public final void restoreDeck(byte count) {
        for (int i = 0; i < 312; i++)
            this.cards[i] = this.discards[i];
        this.size = (short)(count * 52);
        this.deckCount = count;
        this.runningCount = 0;
        this.trueCount = 0;
        this.flags = 0;
    }
    
    /**
     * Reshuffles when drawCard asked for it or when fewer than 17 cards per deck remain; with six
     * decks, that means 101 cards or fewer. The discard pile goes back in first.
     */
    public final void checkReshuffle() {
        if (this.reshuffleNeeded != 0 || this.size < this.deckCount * 17) {
            this.returnDiscards();
            this.shuffle();
            this.shuffled = 1;
            this.runningCount = 0;
            this.trueCount = 0;
            this.flags = 0;
        }
    }
    
    /**
     * Reports a reshuffle once: it returns 1 and clears the flag, so the next call returns 0 until
     * another reshuffle.
     */
    public final int takeShuffled() {
        if (this.shuffled != 0) {
            this.shuffled = 0;
            return 1;
        }
        return 0;
    }
    
    /**
     * With fewer than two cards left, it first folds the discards in and reshuffles. It then pops
     * the top card, or returns 0 if none is left even after that refill.
     */
    public final int drawCard() {
        if (this.size < 2) {
            this.returnDiscards();
            this.shuffle();
            this.shuffled = 1;
            this.reshuffleNeeded = 1;
            this.runningCount = 0;
            this.trueCount = 0;
            this.flags = 0;
        }
        if (this.size > 0) {
            this.size--;
            short card = this.cards[this.size];
            // Running count: low ranks raise it, tens and aces lower it
            if (2 == (card & 15)) this.runningCount++;
            if (3 == (card & 15)) this.runningCount++;
            if (4 == (card & 15)) this.runningCount++;
            if (5 == (card & 15)) this.runningCount++;
            if (6 == (card & 15)) this.runningCount++;
            if (10 == (card & 15)) this.runningCount--;
            if (11 == (card & 15)) this.runningCount--;
            if (12 == (card & 15)) this.runningCount--;
            if (13 == (card & 15)) this.runningCount--;
            if (1 == (card & 15)) this.runningCount--;
            // Ranks 7 to 9 leave the count unchanged. Drawing a 5 and then a king brings it back
            // to where it started.
            this.updateTrueCount();
            return card;
        }
        return 0;
    }
    
    /**
     * Finds the first undealt card whose suit and rank equal cardInt, and moves the last undealt
     * card into its slot, so the order of the rest changes. Returns the stored value, or 0 if no
     * card matches or the shoe is empty. checkReshuffle runs first and may reshuffle.
     */
    public final int removeCard(int cardInt, int silent) {
        this.checkReshuffle();
        if (this.size <= 0) {
            return 0;
        }
        int idx;
        short card = 0;
        idx = 0;
        while (idx < this.size && ((card = this.cards[idx]) & 63) != cardInt) {
            idx++;
        }
        if (idx == this.size) {
            return 0;
        }
        this.size--;
        this.cards[idx] = this.cards[this.size];
        // A nonzero silent removes the card without touching either count.
        if (silent == 0) {
            if (2 == (card & 15)) this.runningCount++;
            if (3 == (card & 15)) this.runningCount++;
            if (4 == (card & 15)) this.runningCount++;
            if (5 == (card & 15)) this.runningCount++;
            if (6 == (card & 15)) this.runningCount++;
            if (10 == (card & 15)) this.runningCount--;
            if (11 == (card & 15)) this.runningCount--;
            if (12 == (card & 15)) this.runningCount--;
            if (13 == (card & 15)) this.runningCount--;
            if (1 == (card & 15)) this.runningCount--;
            this.updateTrueCount();
        }
        return card;
    }
    
    /**
     * Pushes a card onto the top and reverses its count contribution, so adding back a card just
     * drawn restores runningCount. size must be below 312 beforehand.
     */
    public final void addCard(int cardInt) {
        this.cards[this.size++] = (short)cardInt;
        if (2 == (cardInt & 15)) this.runningCount--;
        if (3 == (cardInt & 15)) this.runningCount--;
        if (4 == (cardInt & 15)) this.runningCount--;
        if (5 == (cardInt & 15)) this.runningCount--;
        if (6 == (cardInt & 15)) this.runningCount--;
        if (10 == (cardInt & 15)) this.runningCount++;
        if (11 == (cardInt & 15)) this.runningCount++;
        if (12 == (cardInt & 15)) this.runningCount++;
        if (13 == (cardInt & 15)) this.runningCount++;
        if (1 == (cardInt & 15)) this.runningCount++;
        this.updateTrueCount();
    }
    
    /**
     * Scales the running count to a per-52-card value, with the divisor floored at 13. For
     * example, runningCount 6 with 104 cards gives 3, and runningCount 6 with 5 cards gives 24.
     */
    public final void updateTrueCount() {
        if (this.size > 0) {
            short divisor = this.size;
            if (divisor < 13) divisor = 13;
            // Division truncates toward zero: runningCount -5 with 104 cards gives -260 / 104 =
            // -2.
            this.trueCount = (short)(52 * this.runningCount / divisor);
            return;
        }
        // An empty shoe acts as a divisor of 1, so runningCount 2 gives 104.
        this.trueCount = (short)(52 * this.runningCount);
    }
    
    /**
     * Accepts only values from 1 to 127 and keeps at most 52 * deckCount of them; any further
     * cards are silently dropped.
     */
    public final void addDiscard(int cardInt) {
        if (cardInt <= 0) {
            return;
        }
        if (cardInt > 127) {
            return;
        }
        if (this.discardCount < 52 * this.deckCount) {
            this.discards[this.discardCount] = (short)cardInt;
            this.discardCount++;
        }
    }
    
    public final int getTrueCount() {
        // Recomputing first covers size changes that did not update the count, such as a silent
        // removeCard.
        this.updateTrueCount();
        return this.trueCount;
    }
}
