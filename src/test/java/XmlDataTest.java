/*
 * Checks that loadRewards fills list 0, card backs, and list 1, casinos, with names, ids, prices,
 * fees, bet limits, prizes, decks and colours, and that it marks free entries owned. Before
 * loading, the owned bit of each zero-price entry, bit i % 32 of word i / 32, is cleared so the
 * test sees loadRewards set it again. The private ownedCount array, read by reflection, must then
 * equal each list's count of set bits.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** loadRewards reads /rewards_store.xml (card backs) and /casino.xml (casinos). */
public class XmlDataTest {
    @Test
    public void bothListsAreReadWithTheirValuesAndTheFreeCardBackIsOwned() throws Exception {
        GameCanvas2 g = GameHarness.start();
        synchronized (g) {
            for (int list = 0; list < 2; list++)
                for (int i = 0; i < g.entryCounts[list]; i++)
                    if (g.entryPrices[list][i] == 0)
                        g.ownedBits[list][i / 32] &= ~(1 << i % 32);   // not yet owned, as on a first start
            g.loadRewards();
        }
        assertEquals(4, g.entryCounts[0]);
        assertEquals(5, g.entryCounts[1]);

        assertEquals("Silver Horseshoe", g.entryNames[1][1]);
        assertEquals(6001, g.entryIds[1][1]);
        assertEquals(500, g.casinoFees[1]);
        assertEquals(2000, g.casinoMinBank[1]);
        assertEquals(25, g.casinoMinBet[1]);
        assertEquals(500, g.casinoMaxBet[1]);
        assertArrayEquals(new int[] {5000, 2500, 1000}, g.placePrizes[1]);
        assertArrayEquals(new byte[] {2, 4, 6, 0}, g.casinoDecks[1]);
        assertEquals(0xC0C0C0, g.casinoColors[1]);

        assertEquals("Royal Gold", g.entryNames[0][3]);
        assertEquals(4003, g.entryIds[0][3]);
        assertEquals(200, g.entryPrices[0][3]);
        assertEquals(0, g.entryPrices[0][0]);
        assertTrue((g.ownedBits[0][0] & 1) != 0);
        // every owned entry counted once, free ones too
        java.lang.reflect.Field owned = GameCanvas2.class.getDeclaredField("ownedCount");
        owned.setAccessible(true);
        for (int list = 0; list < 2; list++) {
            int bits = 0;
            for (int i = 0; i < g.entryCounts[list]; i++)
                bits += g.ownedBits[list][i / 32] >>> i % 32 & 1;
            assertEquals("list " + list, bits, ((int[]) owned.get(g))[list]);
        }
    }
}
