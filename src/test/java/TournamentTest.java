/*
 * Exercises tournament entry, step advancing, place prizes, a mid-round save and reload, and the
 * options record stored in two RecordStores. keep copies record 1 of both stores before any test,
 * and restore writes them back afterwards, so the tests may overwrite or erase them. play ticks
 * table 0 until the action buttons show on a given hand. end forces the hand count and calls
 * endTournamentStep. snapshot flattens the state a reload must rebuild into one string for
 * equality checks.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Tournament entry, steps and prizes, a save / load in the middle of a round, the options record. */
public class TournamentTest {
    /**
     * Index 0 is the options store and index 1 the tournament store; kept holds each store's first
     * record.
     */
    private static final String[] STORES = {"options.sav", "tournament.sav"};
    private static final byte[][] kept = new byte[2][];
    private static GameCanvas2 g;
    private static GameController c;

    @BeforeClass
    public static void keep() throws Exception {
        g = GameHarness.start();
        c = g.menuCache.controller();
        // A missing store throws here and leaves kept[i] null, which restore treats as nothing to
        // put back.
        for (int i = 0; i < 2; i++)
            try {
                RecordStore rs = RecordStore.openRecordStore(STORES[i], false);
                kept[i] = rs.getRecord(1);
                rs.closeRecordStore();
            } catch (Exception e) { }
    }

    /** Puts both records back and reads them as a program start does. */
    @AfterClass
    public static void restore() throws Exception {
        synchronized (g) {
            for (int i = 0; i < 2; i++) {
                try {
                    RecordStore.deleteRecordStore(STORES[i]);
                } catch (Exception e) { }
                // A store is recreated only when a record was kept, so a store that was absent
                // stays absent.
                if (kept[i] != null) {
                    RecordStore rs = RecordStore.openRecordStore(STORES[i], true);
                    rs.addRecord(kept[i], 0, kept[i].length);
                    rs.closeRecordStore();
                }
            }
            // The controller is reset before and after loadState, so the reloaded records decide
            // the state before the menu is shown.
            g.tournamentRunning = false;
            c.reset();
            g.loadState();
            c.reset();
            g.menuCache.showMenu(1);
        }
    }

    private static void enter(int casino) {
        g.menuCache.onSelect(casino, casino, 0);
        g.menuCache.runCommand(MenuCache.PLAY_TOURNAMENT);
    }

    /** Ticks table 0 as GameTicker does (bet: fire, insurance: no, HUD: stand) until hand `hands` shows the HUD. */
    private static void play(int hands) {
        Channel t = c.board.channels[0];
        boolean hud = false;
        // Stops after 20000 frames, or once the HUD is up on a hand at least `hands`. A HUD seen
        // on the previous frame is answered with 1002 on this one.
        for (int f = 0; f < 20000 && !(hud && t.count >= hands); f++) {
            if (c.betChooser.active != 0 && c.betChooser.isDone() == 0)
                c.handleKey(1800);
            else if (hud || c.insurancePrompt.active != 0 && c.insurancePrompt.done == 0)
                c.handleKey(1002);
            // Only table 0 is ticked, directly, without frame's busy check.
            t.tick(c, 100, 0);
            hud = c.actionButtons.active != 0 && c.actionButtons.pressed == 0;
        }
        assertTrue(hud);
    }

    private static void end(int hands) {
        // Setting count jumps to the given hand number without playing it, then endTournamentStep
        // judges the places from the chips.
        c.board.channels[0].count = (byte) hands;
        g.menuCache.endTournamentStep();
    }

    /** What a restore must bring back: table, hands, shoe, running count, chips, overlay. */
    private static String snapshot() {
        Board b = c.board;
        Channel t = b.channels[0];
        CardDeck d = t.deck;
        // Some fields are joined without separators, which is enough because the string is only
        // compared for equality.
        StringBuffer s = new StringBuffer().append(b.step).append(b.firstOpponent).append(',').append(b.secondOpponent).append(',')
                .append(t.count).append(',').append(t.state).append(',').append(t.currentSeat).append(t.currentHand).append(t.overlayOpen)
                .append(c.slot).append('|').append(d.runningCount).append(',').append(d.trueCount);
        for (int i = 0; i < d.size; i++)
            s.append(',').append(d.cards[i]);
        for (int i = 0; i < d.discardCount; i++)
            s.append(';').append(d.discards[i]);
        for (int i = 0; i < 6; i++)
            s.append('p').append(b.picked[i]);
        // Passes r = 0..2 write each seat with its hands. Pass r = 3 repeats seat 0's header and
        // adds the dealer hand. Each hand is written as its bet, at i = -1, followed by its cards.
        for (int r = 0; r < 4; r++) {
            Region reg = t.regions[r % 3];
            Note[] notes = r < 3 ? reg.notes : new Note[] {t.dealerHand};
            s.append('|').append(reg.occupant).append(',').append(reg.handCount).append(',').append(b.cells.cells[reg.occupant].chips.value);
            for (Note n : notes)
                for (int i = -1; i < n.cardCount; i++)
                    s.append(':').append(i < 0 ? n.bet.value : n.cards[i]);
        }
        return s.append("|HUD").append(c.actionButtons.active).append(c.actionButtons.selection).toString();
    }

    @Test
    public void aTournamentSavedMidRoundComesBackExactly() throws Exception {
        synchronized (g) {
            Board b = c.board;
            // Entering casino 0 takes a fee of 100 from 1000, leaving 900, and sets mode 4 with
            // 2000 chips for cell 45 and both opponents.
            b.score = 1000;
            enter(0);
            assertTrue(b.firstOpponent >= 1 && b.secondOpponent <= 10 && b.firstOpponent != b.secondOpponent);
            assertEquals("900 4 " + b.firstOpponent + "," + b.secondOpponent + ",2000,2000,2000", b.score + " " + b.mode + " " + b.picked[0] + "," + b.picked[1] + ","
                    + b.cells.cells[45].chips.value + "," + b.cells.cells[b.firstOpponent].chips.value + "," + b.cells.cells[b.secondOpponent].chips.value);
            play(2);
            // A non-default HUD selection checks that the reload brings back the cursor as well.
            c.actionButtons.selection = 2;
            String before = snapshot();
            GameHarness.key(g, 2);                           // back to the game menu
            assertEquals(MenuCache.GAME_MENU, g.menuCache.menuId);
            g.menuCache.runCommand(MenuCache.LEAVE);
            assertEquals(-1, b.mode);
            // Loading the records after LEAVE yields tournamentState 1 and pendingDialog 2, so the
            // round was written out when leaving.
            g.loadState();                                   // as a new program start does
            c.reset();
            assertEquals("1 2 900", c.tournamentState + " " + c.pendingDialog + " " + b.score);
            // CONTINUE must rebuild the exact snapshot: shoe order, counts, discards, hands and
            // overlay.
            g.menuCache.runCommand(MenuCache.CONTINUE);
            assertEquals(before, snapshot());
            play(3);                                         // the restored round plays on
            GameHarness.key(g, 2);
            g.menuCache.runCommand(MenuCache.LEAVE);
        }
    }

    @Test
    public void placesOneAndTwoGoOnAndThePrizeForThePlaceEndsIt() throws Exception {
        synchronized (g) {
            Board b = c.board;
            Slot[] cells = b.cells.cells;
            b.score = 600;
            enter(1);                                        // Silver Horseshoe: fee 500, 5000 chips each
            // 600 - 500 leaves 100.
            assertEquals(100, b.score);
            int low = b.firstOpponent, high = b.secondOpponent;
            // Chips decide the places: low leads with 9000, the human at cell 45 is second with
            // 4000, and high is last with 100. Hand 9 is too early to end step 0.
            cells[low].chips.value = 9000;
            cells[45].chips.value = 4000;
            cells[high].chips.value = 100;
            end(9);
            assertEquals(0, b.step);
            end(10);                                         // place 2: next step
            g.menuCache.endTournamentStep();                 // called every frame: once only
            assertEquals("1 0 76 1", b.step + " " + b.channels[0].count + " " + g.menuCache.menuId + " " + c.tournamentState);
            // The new opponents differ from both earlier ones and start at 5000 chips, like the
            // human.
            assertFalse(b.firstOpponent == low || b.firstOpponent == high || b.secondOpponent == low || b.secondOpponent == high);
            assertEquals(b.firstOpponent + " " + b.secondOpponent + " 5000 5000", b.picked[2] + " " + b.picked[3] + " "
                    + cells[45].chips.value + " " + cells[b.secondOpponent].chips.value);
            // 5001 puts the human above both new opponents' 5000, for place 1.
            cells[45].chips.value = 5001;
            end(15);                                         // place 1: last step
            assertEquals(2, b.step);
            // At 7000 the first opponent passes the human's 5001, so the last step ends in place 2
            // and adds placePrizes[1][1] to the remaining 100.
            cells[b.firstOpponent].chips.value = 7000;
            end(20);                                         // place 2 after the last step: 2nd prize
            assertEquals((100 + g.placePrizes[1][1]) + " -1 0 false", b.score + " " + b.mode + " " + c.tournamentState + " " + g.tournamentRunning);
            g.loadState();
            c.reset();
            assertEquals(0, c.tournamentState);                       // the saved tournament is cleared
            b.score = 100;
            enter(0);                                        // 100 chips pay the fee of 100
            assertEquals(0, b.score);
            // Both opponents at 2001 rank above the human's 2000, so place 3 ends the tournament
            // at once with casino 0's third prize.
            cells[b.firstOpponent].chips.value = cells[b.secondOpponent].chips.value = 2001;
            end(10);                                         // place 3 ends at once: 3rd prize
            assertEquals(g.placePrizes[0][2] + " -1", b.score + " " + b.mode);
            b.score = 99;
            enter(0);                                        // refused
            // 99 is below the fee of 100, so entry is refused: menu 65 is shown, nothing is
            // charged and mode stays -1.
            assertEquals("65 99 -1", g.menuCache.menuId + " " + b.score + " " + b.mode);
        }
    }

    @Test
    public void theOptionsRecordKeepsChipsCreditsOptionsAndTheCardBack() throws Exception {
        synchronized (g) {
            Board b = c.board;
            c.reset();
            c.tournamentState = 0;
            b.mode = 3;                                      // career: the chips at the table are folded in
            b.score = 700;
            b.cells.cells[45].chips.value = 1300;
            g.credits = 42;
            g.selectedEntries[0] = c.suggestBestPlay = 1;
            c.countDisplay = 2;
            c.soundOn = 0;
            // In mode 3 the 1300 chips at cell 45 are added to the score of 700, so loading yields
            // 2000.
            g.saveState(1);
            b.score = g.credits = g.selectedEntries[0] = 0;
            c.soundOn = 1;
            c.countDisplay = c.suggestBestPlay = 0;
            c.reset();
            g.loadState();
            assertEquals("2000 42 0 2 1 1", b.score + " " + g.credits + " " + c.soundOn + " " + c.countDisplay + " " + c.suggestBestPlay + " " + g.selectedEntries[0]);
            c.eraseSavesRequest = 1;                                    // erase the saves
            g.saveState(1);
            // saveState clears the request and deletes both stores. Opening each store without
            // create must then throw RecordStoreNotFoundException.
            assertEquals(0, c.eraseSavesRequest);
            for (int i = 0; i < 2; i++)
                try {
                    RecordStore.openRecordStore(STORES[i], false);
                    org.junit.Assert.fail(STORES[i] + " not erased");
                } catch (javax.microedition.rms.RecordStoreNotFoundException e) { }
        }
    }
}
