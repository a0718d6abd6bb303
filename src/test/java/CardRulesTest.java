/*
 * Checks how hands total with aces counted as 11 or 1, and how the shoe keeps its Hi-Lo running
 * count and true count and when it reshuffles.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CardRulesTest {
    /**
     * Builds a Note from ranks, with 1 for an ace and 10 to 13 for ten-valued cards; each card is
     * pushed with the 0x40 bit set above its rank.
     */
    private static Note hand(int... ranks) {
        Note note = new Note();
        for (int i = 0; i < ranks.length; i++)
            note.push(0x40 | ranks[i]);
        return note;
    }

    @Test
    public void acesCountElevenOnlyWhileTheHandStaysAtTwentyOneOrBelow() {
        assertEquals(21, hand(1, 13).total());
        assertEquals(1, hand(1, 13).isBlackjack());
        assertEquals(17, hand(1, 6).total());
        assertEquals(1, hand(1, 6).isSoft());
        // Two aces count 11 + 1 = 12, not 22.
        assertEquals(12, hand(1, 1).total());
        // With the ace as 11 the hand would be 11 + 6 + 9 = 26, so the ace counts 1 for a hard 16.
        assertEquals(16, hand(1, 6, 9).total());
        assertEquals(0, hand(1, 6, 9).isSoft());
        assertEquals(21, hand(1, 1, 9).total());
        assertEquals(20, hand(12, 11).total());
        // 10 + 5 + 10 = 25: a bust total is not capped at 21.
        assertEquals(25, hand(10, 5, 12).total());
    }

    @Test
    public void theShoeKeepsTheHiLoCountAndReshufflesBelowSeventeenCardsPerDeck() throws Exception {
        CardDeck deck = new CardDeck();
        deck.setGame(GameHarness.start());
        deck.shuffleAndSave((byte) 1);
        int count = 0;
        // Draws until fewer than 17 cards of the one deck remain and keeps its own Hi-Lo tally: 2
        // to 6 add 1, aces and ten-valued cards take 1 off, 7 to 9 add nothing.
        while (deck.size >= 17) {
            int rank = deck.drawCard() & 0x0F;
            count += rank >= 2 && rank <= 6 ? 1 : rank == 1 || rank >= 10 ? -1 : 0;
            deck.addDiscard(rank);
        }
        assertEquals(count, deck.runningCount);
        // The true count is the running count times 52 over the cards left, with the cards left
        // floored at 13. For example, a count of 4 with 16 cards left gives 208 / 16 = 13.
        assertEquals(52 * count / (deck.size < 13 ? 13 : deck.size), deck.getTrueCount());
        // Below the threshold, checkReshuffle refills the shoe to 52 cards and zeroes the running
        // count.
        deck.checkReshuffle();
        assertEquals(52, deck.size);
        assertEquals(0, deck.runningCount);
        // takeShuffled reports the reshuffle once and then reads 0.
        assertEquals(1, deck.takeShuffled());
        assertEquals(0, deck.takeShuffled());
    }
}
