/*
 * Drives lesson mode, the hand trainer and the strategy chart through the running game's
 * controller, ticking channel 0 by hand rather than waiting for the game thread. The lesson test
 * bets and deals, then steps back from the middle of a hand and from a hand's start. It checks
 * that the deck, count and chips come back each time, and that a final back leaves to menu 60. The
 * trainer test types hands and compares the advice with chart cells. The chart test draws charts
 * for chosen rules offscreen and reads pixel colours after scrolling to the end.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.After;
import org.junit.Test;

/** Lessons (mode 1), hand trainer (mode 2) and strategy chart, driven as GameTicker does. */
public class LessonTest {
    private static GameCanvas2 game;
    private static GameController c;

    /**
     * Every change is made under the game's monitor so the game thread never sees a half-reset
     * controller. returnMenu 60 is the menu id the lesson test expects after leaving, and one tick
     * gets channel 0 going before the channel is returned.
     */
    private static Channel begin(int mode) throws Exception {
        game = GameHarness.start();
        c = game.menuCache.controller();
        synchronized (game) {
            c.reset();
            c.board.mode = (byte) mode;
            c.board.tier = 0;
            c.start();
            c.returnMenu = 60;
        }
        tick();
        return c.board.channels[0];
    }

    @After
    public void leave() {
        // Resets the controller and points table input back at the dealer's card, so the next test
        // starts from the same place.
        synchronized (game) {
            c.reset();
            game.tableScreen.tableView.inputHand = 0;
        }
    }

    private static void tick() {
        // Passes the same arguments on every tick. Holding the monitor stops the game thread from
        // stepping between the test's checks.
        synchronized (game) { c.board.channels[0].tick(c, 100, 0); }
    }

    private static void key(int k) {
        synchronized (game) { c.handleKey(k); }
    }

    private static int chips() {
        // Cell 45 is the value the lesson test expects as the sum of the three regions' occupants.
        return c.board.cells.cells[45].chips.value;
    }

    /** Ticks until the human is asked: 1 bet, 2 move, 3 insurance. */
    private static int ask() {
        // Polls for up to 500 ticks and checks the prompts in the order bet, move, insurance. A
        // prompt counts only while it is active and not yet answered. If none comes, an
        // AssertionError is thrown.
        for (int f = 0; f < 500; f++) {
            tick();
            if (c.betChooser.active != 0 && c.betChooser.done == 0) return 1;
            if (c.actionButtons.active != 0 && c.actionButtons.pressed == 0) return 2;
            if (c.insurancePrompt.active != 0 && c.insurancePrompt.done == 0) return 3;
        }
        throw new AssertionError("not asked");
    }

    /** Bets; returns the human's two cards and the dealer's up card. */
    private static int[] deal(Channel ch) {
        key(1800);
        Note p = ch.regions[1].notes[0];
        // Ticks, at most 99 times, until the human's first hand and the dealer's hand hold three
        // cards between them. Masking with 0x3F keeps the low six bits, so a replayed deal
        // compares equal.
        for (int f = 0; f < 99 && p.cardCount + ch.dealerHand.cardCount < 3; f++)
            tick();
        return new int[] {p.cardAt(0) & 0x3F, p.cardAt(1) & 0x3F, ch.dealerHand.cardAt(0) & 0x3F};
    }

    @Test
    public void lessonStepsBackToTheHandsStartThenPopsThenLeaves() throws Exception {
        Channel ch = begin(1);
        assertEquals("seat 1", 45, ch.regions[0].occupant + ch.regions[1].occupant + ch.regions[2].occupant);
        int start = chips();
        assertEquals(1, ask());
        // At the first bet prompt, historyCount + position is 1.
        assertEquals(1, ch.historyCount + ch.position);
        int full = ch.deck.size;
        int[] cards = deal(ch);
        // The deal moved position to 3 or further, and the bet has left the chip stack.
        assertTrue(ch.position >= 3 && chips() < start);

        key(1700); // back in the middle of the hand
        // Back only records a replay request of -1; the rewind itself runs on the next tick.
        assertEquals(-1, ch.replayRequest);
        tick();
        // A zero sum here means the position, hand count, human's cards and dealer's cards are all
        // cleared.
        assertEquals(0, ch.position + ch.regions[1].handCount + ch.regions[1].notes[0].cardCount + ch.dealerHand.cardCount);
        assertEquals(full, ch.deck.size);
        assertEquals(0, ch.deck.runningCount);
        assertEquals(start, chips());
        assertEquals(1, ask());
        // The rewind restored the shoe, so the same two cards and up card come again.
        assertArrayEquals("same cards", cards, deal(ch));

        for (int k; (k = ask()) != 1; ) { // by the book to the next bet
            if (k == 3) { key(1002); continue; }
            int best = c.actionButtons.defaultSelection;
            // Presses a wrong button first, 2 when the default is 1 and 1 otherwise. The buttons
            // must stay active and unpressed before the default is taken.
            key(1000 + (best == 1 ? 2 : 1));
            assertEquals("wrong move refused", 1, c.actionButtons.active - c.actionButtons.pressed);
            key(1000 + best);
            assertEquals("right one taken", 1, c.actionButtons.pressed);
        }
        // After one full hand there are two history entries, and the position is the start
        // recorded for the second one.
        assertEquals(2, ch.historyCount);
        assertEquals(ch.history[1], ch.position);

        key(1700); // at a hand's start: back to the hand before
        tick();
        assertEquals(1, ch.historyCount + ch.position);
        assertEquals(full, ch.deck.size);
        assertEquals(start, chips());
        assertEquals(1, ask());
        key(1700); // nothing left: out to the menu
        // switchScreen applies the pending menu; 60 is the returnMenu set in begin.
        synchronized (game) { game.switchScreen(true); }
        assertEquals(60, game.menuCache.menuId);
    }

    /** Types the dealer's card and the hand; returns the advice TableView shows. */
    private static int advise(int up, int a, int b) {
        Channel ch = c.board.channels[0];
        // Clears the human's and the dealer's cards so the digit keys build a fresh hand. After
        // key 1400, the next two digits fill the human's hand, as the totals checked after advise
        // show.
        ch.regions[c.slot].notes[0].clear();
        ch.dealerHand.clear();
        game.tableScreen.tableView.inputHand = 0; // the dealer's card
        key(1000 + up);
        key(1400);
        key(1000 + a);
        key(1000 + b);
        synchronized (game) {
            // updateState recomputes the advice for the controller's seat and slot. recommended is
            // read under the same lock.
            c.actionButtons.updateState(c, c.seat, c.slot, 0);
            return c.advice.recommended;
        }
    }

    /** The chart for the trainer's table (decks 0) or for these rules. */
    private static Display chart(int decks, int h17, int das) {
        // Swaps game.graphics for a 240 x 320 offscreen image while drawing, then restores it.
        // fillRules copies the board's table rules into chartRules. When decks > 0, the deck
        // count, H17 and DAS are overridden and no-hole-card and the double restriction are
        // cleared.
        synchronized (game) {
            Graphics g = game.graphics;
            game.graphics = Image.createImage(240, 320).getGraphics();
            PlayerStats r = c.chartRules;
            c.board.fillRules(r);
            if (decks > 0) {
                r.deckCount = (byte) decks;
                r.dealerHitsSoft17 = (byte) h17;
                r.doubleAfterSplit = (byte) das;
                r.noHoleCard = r.doubleRestriction = 0;
            }
            game.tableScreen.tableView.loadImages();
            c.chartView.drawStrategyChart(c, game.tableScreen.tableView);
            game.graphics = g;
            return c.strategyChart;
        }
    }

    @Test
    public void trainerAdvisesAsTheChartForItsTable() throws Exception {
        Channel ch = begin(2);
        assertEquals(0, c.board.findActive());
        Display d = chart(0, 0, 0);
        assertEquals(c.chartRules.deckCount, ch.rules.deckCount);
        Note hand = ch.regions[c.slot].notes[0];
        // chart cell, then advice: 8,8 v 6 split; A,7 v 9 hit, v 6 double; T,2 v 4 stand
        assertEquals(0x20, d.splitEights & 0x20);
        // advise returns 4 for split, 1 for hit, 3 for double and 2 for stand, matching the moves
        // named in the comment above.
        assertEquals(4, advise(6, 8, 8));
        assertEquals(4, d.hitSoft18 & 4);
        assertEquals(1, advise(9, 1, 7));
        // 18 + 100 * 1 = 118: A,7 typed by digits is a soft 18.
        assertEquals(118, hand.total() + 100 * hand.isSoft());
        assertEquals(0x20, d.doubleSoft18 & 0x20);
        assertEquals(3, advise(6, 1, 7));
        assertEquals(0, d.hitHard12 & 0x80);
        // Digit 0 types a ten-valued card, so 10 + 2 gives the hard 12 checked next.
        assertEquals(2, advise(4, 0, 2));
        assertEquals(12, hand.total() + 100 * hand.isSoft());
        // Typing hands into the trainer must not start a round.
        assertEquals("no round runs", 0, ch.state + ch.busy);
        String prompt = game.strings.readString(0, 23);         // drawn centred on one line
        // String 23 of table 0 must be no wider than the 240-pixel screen.
        assertTrue(prompt, game.bodyFont.stringWidth(prompt, 0, prompt.length()) <= 240);
    }

    @Test
    public void chartRowsFollowTheRulesAndScrollToTheEnd() throws Exception {
        begin(0);
        // Each pair sets the chart's rules one way and then the other, and tests the single bit
        // the comment names.
        assertEquals(0x100, chart(1, 0, 0).splitTwos & 0x100); // 2,2 v 3: one deck
        assertEquals(0, chart(2, 0, 0).splitTwos & 0x100);
        assertEquals(0, chart(4, 0, 0).doubleHard11 & 1); // 11 v A: H17
        assertEquals(1, chart(4, 1, 0).doubleHard11 & 1);
        assertEquals(0, chart(6, 0, 0).splitFours & 0x40); // 4,4 v 5: DAS
        assertEquals(0x40, chart(6, 0, 1).splitFours & 0x40);

        synchronized (game) {
            Graphics g = game.graphics;
            byte shown = c.chartHintShown;
            Image screen = Image.createImage(240, 320);
            game.graphics = screen.getGraphics();
            // Clearing chartHintShown makes the first update open the hint box. phase 2 shows the
            // chart, and returnMenu 1 sends the exit to the main menu checked at the end.
            c.chartHintShown = 0;
            c.chartView.reset();
            c.phase = 2;
            c.returnMenu = 1;
            GameTicker t = game.tableScreen;
            t.update();
            assertEquals(game.strings.readString(0, 463), c.messageBox.active == 1 ? c.messageBox.body : null);
            t.handleKey(11); // any key closes the hint; down scrolls
            assertEquals(0, c.messageBox.active);
            // Scrolls down up to 60 times, sending a key only while the end has not been reached
            // after an update.
            for (int i = 0; i < 60 && !c.chartView.scrolledToEnd; i++) {
                t.update();
                if (!c.chartView.scrolledToEnd)
                    t.handleKey(11);
            }
            // the dealer's ace column: hard 16 green, then 17..21 red
            int[] px = new int[320];
            // Reads the single pixel column at x = 197, top to bottom.
            screen.getRGB(px, 0, 1, 197, 0, 1, 320);
            int red = 0;
            for (int y = 0; y < 320; y++) {
                int r = px[y] >> 16 & 0xFF, gr = px[y] >> 8 & 0xFF;
                // Keeps the length of the red run since the last green pixel: a greenish pixel
                // (green > 120, red < 100) resets it, a reddish one (red > 150, green < 100) adds
                // one, and any other colour leaves it.
                red = gr > 120 && r < 100 ? 0 : r > 150 && gr < 100 ? red + 1 : red;
            }
            // Requires at least 5 * 12 = 60 red pixels below the last green one.
            assertTrue("red below the last green: " + red, red >= 5 * 12);
            // Fire leaves the chart; the hint flag and graphics are put back before the screen
            // switch is applied.
            t.handleKey(1);
            c.chartHintShown = shown;
            game.graphics = g;
            game.switchScreen(true);
        }
        assertEquals(1, game.menuCache.menuId);
    }
}
