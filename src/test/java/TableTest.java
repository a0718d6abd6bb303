/*
 * Drives blackjack rounds through the controller and the table channels under the game object's
 * lock, then checks settlements, rule variants, strategy advice, the chooser header and AI
 * betting. start builds a fresh game and can seat the human at a table. frame ticks the tables,
 * stack rigs the shoe, and round answers each open overlay with keys until the channel returns to
 * state 0. round reports the chip change of cell 45, the occupant that humanAlone shows the human
 * becomes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Test;

/** Plays rounds through GameController and Channel.tick the way GameTicker drives them. */
public class TableTest {
    /**
     * Replaced by every start call, so each test must call start, directly or through humanAlone,
     * before using these.
     */
    private static GameCanvas2 game;
    private static GameController c;

    /** Overlay k open: 1 bet chooser, 2 Hit/Stand/Double/Split, 3 insurance question. */
    private static boolean open(int k) {
        // An overlay counts as open only while it is active and still unanswered: the chooser is
        // not done, no button is pressed, or the insurance answer is not done.
        return k == 1 ? c.betChooser.active != 0 && c.betChooser.isDone() == 0
                : k == 2 ? c.actionButtons.active != 0 && c.actionButtons.pressed == 0
                : c.insurancePrompt.active != 0 && c.insurancePrompt.done == 0;
    }

    /** A fresh quick-play game; with index >= 0 the human picks that table (table 2 has no AIs). */
    private static Channel start(int index) throws Exception {
        game = GameHarness.start();
        c = game.menuCache.controller();
        synchronized (game) {
            c.reset();
            c.board.mode = 0;
            c.board.tier = 0;
            // mode and tier are set after reset and before start, so start runs with both at 0.
            c.start();
            // A negative index chooses no table, returns null and leaves the tables to the AIs.
            if (index < 0)
                return null;
            c.seat = (byte) index;
            c.handleKey(1800);                      // choose the table
        }
        return c.board.channels[index];
    }

    /** One GameTicker frame: only the busy table ticks, else all three. */
    private static void frame() {
        synchronized (game) {
            Board b = c.board;
            // busy is the lowest table with a nonzero busy flag, or -1 if there is none. For
            // example, if only table 2 is busy, only channels[2] ticks; if none is busy, all three
            // tick.
            int busy = b.channels[0].busy != 0 ? 0 : b.channels[1].busy != 0 ? 1 : b.channels[2].busy != 0 ? 2 : -1;
            for (int i = 0; i < 3; i++)
                if (busy < 0 || busy == i)
                    b.channels[i].tick(c, 100, i);
        }
    }

    /** Puts the ranks on top of the shoe, first rank drawn first. */
    private static void stack(Channel ch, int... ranks) {
        // The top of the shoe is cards[size - 1], so ranks[0] is drawn first. Each card is stored
        // as 0x20 OR its rank, so rank 10 becomes 0x2A.
        for (int i = 0; i < ranks.length; i++)
            ch.deck.cards[ch.deck.size - 1 - i] = (short) (0x20 | ranks[i]);
    }

    /**
     * Plays one round on table 2 with the human betting `bet`, answering insurance with
     * `insure` and the Hit/Stand/Double/Split buttons with `moves`; returns the chip change.
     */
    private static int round(Channel ch, int bet, boolean insure, int[] cards, int... moves) {
        // Net chips are the value of cell 45 after the loop minus its value here.
        int before = c.board.cells.cells[45].chips.value;
        boolean started = false;
        int move = 0;
        int closed = 0;
        int checked = 0;
        // The loop is capped at 3000 frames; a round that never ends fails the state assertion
        // after the loop.
        for (int f = 0; f < 3000; f++) {
            // The shoe is rigged on the first frame the channel leaves state 0, before the deal
            // that the expected results depend on.
            if (!started && ch.state != 0)
                stack(ch, cards);
            started |= ch.state != 0;
            // Once the round has started, state 0 again means it has ended.
            if (started && ch.state == 0)
                break;
            assertEquals("busy exactly while the human's round runs", ch.state != 0 ? 1 : 0, ch.busy);
            synchronized (game) {
                // Each overlay kind is closed once, on first sight, and the next frame must show
                // it reopened. closed holds the kind awaiting that check, and checked sets bit k
                // for each kind done, so after the chooser and the buttons it is 0b110.
                if (closed != 0) {
                    assertTrue("overlay " + closed + " reopened", open(closed));
                    closed = 0;
                } else
                    for (int k = 1; k <= 3; k++)
                        if ((checked & 1 << k) == 0 && open(k)) {   // close it as GameTicker or a restore would
                            checked |= 1 << (closed = k);
                            if (k == 1) c.betChooser.active = 0; else if (k == 2) c.actionButtons.active = 0; else c.insurancePrompt.active = 0;
                            break;
                        }
                // To bet, key 1400 is pressed 30 times, then 1300 once per minimum-bet step above
                // the minimum, then 1800. With a minimum of 5 and a bet of 20, 1300 is pressed for
                // k = 5, 10 and 15, three times.
                if (c.betChooser.active != 0 && c.betChooser.isDone() == 0) {
                    for (int k = 0; k < 30; k++)
                        c.handleKey(1400);
                    for (int k = ch.rules.minBet.value; k < bet; k += ch.rules.minBet.value)
                        c.handleKey(1300);
                    c.handleKey(1800);
                }
                if (c.insurancePrompt.active != 0 && c.insurancePrompt.done == 0)
                    c.handleKey(insure ? 1001 : 1002);
                // moves are consumed in order as key 1000 plus the button number: 1 hit, 2 stand,
                // 3 double, 4 split, matching what advice returns.
                if (c.actionButtons.active != 0 && c.actionButtons.pressed == 0)
                    c.handleKey(1000 + moves[move++]);
            }
            frame();
        }
        assertEquals("round over", 0, ch.state);
        assertEquals("every move used", moves.length, move);
        // Each discarded card must have bit 0x40 clear, which the assertion names face down.
        for (int i = 0; i < ch.deck.discardCount; i++)
            assertEquals("discards are face down", 0, ch.deck.discards[i] & 0x40);
        return c.board.cells.cells[45].chips.value - before;
    }

    /** Table 2 with the human alone at the middle seat; the dealer takes a hole card and stands on soft 17. */
    private static Channel humanAlone() throws Exception {
        Channel ch = start(2);
        // The rules are changed before any frame runs, so the first round already uses them.
        ch.rules.noHoleCard = 0;
        ch.rules.dealerHitsSoft17 = 0;
        // Five frames let the sit prompt open. It is then closed once, and the next frame's
        // polling must reopen it.
        for (int f = 0; f < 5; f++)
            frame();
        assertEquals("sit prompt open", 1, c.sitPrompt.active);
        c.sitPrompt.active = 0;                   // closed as a restore or the cursor would
        frame();
        assertEquals("sit prompt polled", 1, c.sitPrompt.active);
        assertEquals("no round before the human sits", 0, ch.state);
        synchronized (game) {
            c.handleKey(1800);                      // sit at the middle seat
        }
        assertEquals(45, ch.regions[1].occupant);
        assertEquals(1, c.sitPrompt.done);
        return ch;
    }

    @Test
    public void winLossPushBlackjackAndBustSettleAtEvenMoneyAndThreeToTwo() throws Exception {
        Channel ch = humanAlone();
        // deal order: player, dealer up, player, dealer hole; then the player's and dealer's draws
        assertEquals("19 beats 17", 10, round(ch, 10, false, new int[] {10, 10, 9, 7}, 2));
        assertEquals("17 loses to 19", -10, round(ch, 10, false, new int[] {10, 10, 7, 9}, 2));
        assertEquals("18 pushes 18", 0, round(ch, 10, false, new int[] {10, 10, 8, 8}, 2));
        // A and K is a blackjack that settles with no button press, paying 10 * 3 / 2 = 15.
        assertEquals("blackjack pays 3:2", 15, round(ch, 10, false, new int[] {1, 10, 13, 7}));
        // 10 + 6 hits and draws a 10 for 26, losing the whole bet of 20.
        assertEquals("bust loses", -20, round(ch, 20, false, new int[] {10, 10, 6, 7, 10}, 1));
        // count advanced once per round, five times here.
        assertEquals(5, ch.count);
    }

    @Test
    public void doubleAndSplitStakeAnotherBet() throws Exception {
        Channel ch = humanAlone();
        // 6 + 5 = 11 doubles and draws a 10 for 21. The dealer's 10 + 6 draws a 10 and busts, so
        // the doubled stake of 10 wins 20.
        assertEquals("doubled 11 wins twice", 20, round(ch, 10, false, new int[] {6, 10, 5, 6, 10, 10}, 3));
        // 8,8 vs 17: split, 8+10 = 18 wins, 8+9 = 17 pushes
        assertEquals("split", 10, round(ch, 10, false, new int[] {8, 10, 8, 7, 10, 9}, 4, 2, 2));
        // split aces take one card each and are not blackjacks: 21 and 21 vs 20
        assertEquals("split aces", 20, round(ch, 10, false, new int[] {1, 10, 1, 10, 13, 12}, 4));
    }

    @Test
    public void insuranceAndEvenMoneyPayTwoToOne() throws Exception {
        Channel ch = humanAlone();
        // A and K is a dealer blackjack. An insured bet of 10 gains 10 on insurance and loses 10
        // on the hand, for a net of 0.
        assertEquals("insured against blackjack", 0, round(ch, 10, true, new int[] {10, 1, 9, 13}));
        assertEquals("uninsured against blackjack", -10, round(ch, 10, false, new int[] {10, 1, 9, 13}));
        // Insurance is lost. 19 beats the dealer's A + 7, a soft 18 that stands, so the net is 5.
        assertEquals("insurance lost, hand won", 5, round(ch, 10, true, new int[] {10, 1, 9, 7}, 2));
        // A player blackjack against an ace up card, answered yes at the insurance prompt, is paid
        // 1:1, which is 10.
        assertEquals("even money", 10, round(ch, 10, true, new int[] {1, 1, 13, 12}));
    }

    @Test
    public void theDealerHitsSoft17OnlyUnderThatRuleAndDrawsNoHoleCardUnderTheOther() throws Exception {
        Channel ch = humanAlone();
        // The player holds 10 + 8 = 18. The dealer's A + 6 is a soft 17 and stands here, but with
        // the rule on it draws the 2 for 19.
        assertEquals("stands on soft 17", 10, round(ch, 10, false, new int[] {10, 1, 8, 6, 2}, 2));
        ch.rules.dealerHitsSoft17 = 1;
        assertEquals("hits soft 17 to 19", -10, round(ch, 10, false, new int[] {10, 1, 8, 6, 2}, 2));
        ch.rules.noHoleCard = 1;
        // no hole card: the dealer's second card (K) comes after the player stands on 19
        assertEquals("no hole card", -10, round(ch, 10, false, new int[] {10, 10, 9, 13}, 2));
    }

    /**
     * Seeds the middle seat with one hand of the given ranks and the dealer with the up card, each
     * card ORed with 0x40. It then asks updateState for the recommendation and checks that the
     * default button selection follows it.
     */
    private static int advice(Channel ch, int up, int... ranks) {
        Region r = ch.regions[1];
        r.handCount = 1;
        r.notes[0].clear();
        r.notes[0].bet.value = 10;
        for (int i = 0; i < ranks.length; i++)
            r.notes[0].push(0x40 | ranks[i]);
        ch.dealerHand.clear();
        ch.dealerHand.push(0x40 | up);
        c.actionButtons.updateState(c, 2, 1, 0);
        assertEquals(c.advice.recommended, c.actionButtons.defaultSelection);
        return c.advice.recommended;
    }

    @Test
    public void theButtonsRecommendBasicStrategy() throws Exception {
        Channel ch = start(2);
        synchronized (game) {
            assertEquals("hard 16 v 10 hits", 1, advice(ch, 10, 10, 6));
            assertEquals("hard 12 v 4 stands", 2, advice(ch, 4, 10, 2));
            assertEquals("hard 11 v 6 doubles", 3, advice(ch, 6, 6, 5));
            assertEquals("soft 18 v 9 hits", 1, advice(ch, 9, 1, 7));
            assertEquals("soft 18 v 6 doubles", 3, advice(ch, 6, 1, 7));
            assertEquals("8,8 v 6 splits", 4, advice(ch, 6, 8, 8));
            assertEquals("A,A v 5 splits", 4, advice(ch, 5, 1, 1));
            assertEquals("hard 9 of three cards v 6 hits", 1, advice(ch, 6, 2, 3, 4));
            assertEquals("no double with three cards", 0, c.advice.doubleAllowed);
            // Clears the seeded hand so it does not stay at the seat.
            ch.regions[1].handCount = 0;
        }
    }

    @Test
    public void theTableChooserNamesTheMinimumBetOfTheViewedTable() throws Exception {
        start(-1);
        synchronized (game) {
            Graphics screen = game.graphics;
            // drawStatus draws on an off-screen 240x320 image, and the real graphics are put back
            // afterwards.
            game.graphics = Image.createImage(240, 320).getGraphics();
            for (int i = 0; i < 3; i++) {
                game.tableScreen.tableView.drawStatus(i);
                assertEquals("table " + i, "Minimum bet: 5 chips", game.tableScreen.tableView.headerItem.text);
            }
            game.graphics = screen;
        }
    }

    @Test
    public void aiPlayersBetWithinTheLimitsAndPlayWhileNoTableIsChosen() throws Exception {
        start(-1);
        int seen = 0;
        // Over 4000 frames with no table chosen, each seat of tables 0 and 1 holding a hand in
        // state 10 must have an occupant in 1..40 and a bet within the rules' limits.
        for (int f = 0; f < 4000; f++) {
            frame();
            for (int t = 0; t < 2; t++) {
                Channel ch = c.board.channels[t];
                if (ch.state != 10)
                    continue;
                for (int s = 0; s < 3; s++) {
                    int bet = ch.regions[s].notes[0].bet.value;
                    if (ch.regions[s].handCount == 0)
                        continue;
                    assertTrue(ch.regions[s].occupant > 0 && ch.regions[s].occupant <= 40);
                    assertTrue("bet " + bet, bet >= ch.rules.minBet.value && bet <= ch.rules.maxBet.value);
                    seen++;
                }
            }
        }
        assertTrue("AI bets seen: " + seen, seen > 20);
        assertTrue("rounds played", c.board.channels[0].count > 3 && c.board.channels[1].count > 3);
        // Neither table sets busy while the human is not playing.
        assertEquals("no busy table without the human", 0, c.board.channels[0].busy + c.board.channels[1].busy);
    }
}
