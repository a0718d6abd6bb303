import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Tournament entry, steps and prizes, a save / load in the middle of a round, the options record. */
public class TournamentTest {
    private static final String[] STORES = {"options.sav", "tournament.sav"};
    private static final byte[][] kept = new byte[2][];
    private static GameCanvas2 g;
    private static GameController c;

    @BeforeClass
    public static void keep() throws Exception {
        g = GameHarness.start();
        c = g.menuCache.controller();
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
                if (kept[i] != null) {
                    RecordStore rs = RecordStore.openRecordStore(STORES[i], true);
                    rs.addRecord(kept[i], 0, kept[i].length);
                    rs.closeRecordStore();
                }
            }
            g.hasSavedGame = false;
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
        for (int f = 0; f < 20000 && !(hud && t.count >= hands); f++) {
            if (c.cursorState.active != 0 && c.cursorState.isDone() == 0)
                c.handleKey(1800);
            else if (hud || c.pauseState.active != 0 && c.pauseState.done == 0)
                c.handleKey(1002);
            t.tick(c, 100, 0);
            hud = c.tileState.active != 0 && c.tileState.pressed == 0;
        }
        assertTrue(hud);
    }

    private static void end(int hands) {
        c.board.channels[0].count = (byte) hands;
        g.menuCache.endTournamentStep();
    }

    /** What a restore must bring back: table, hands, shoe, running count, chips, overlay. */
    private static String snapshot() {
        Board b = c.board;
        Channel t = b.channels[0];
        CardDeck d = t.deck;
        StringBuffer s = new StringBuffer().append(b.step).append(b.lowSlot).append(',').append(b.highSlot).append(',')
                .append(t.count).append(',').append(t.state).append(',').append(t.side).append(t.order).append(t.kind)
                .append(c.slot).append('|').append(d.score).append(',').append(d.value);
        for (int i = 0; i < d.size; i++)
            s.append(',').append(d.cards[i]);
        for (int i = 0; i < d.pendingCount; i++)
            s.append(';').append(d.discards[i]);
        for (int i = 0; i < 6; i++)
            s.append('p').append(b.picked[i]);
        for (int r = 0; r < 4; r++) {
            Region reg = t.regions[r % 3];
            Note[] notes = r < 3 ? reg.notes : new Note[] {t.spareNote};
            s.append('|').append(reg.number).append(',').append(reg.count).append(',').append(b.cells.cells[reg.number].bound.value);
            for (Note n : notes)
                for (int i = -1; i < n.cardCount; i++)
                    s.append(':').append(i < 0 ? n.counter.value : n.values[i]);
        }
        return s.append("|HUD").append(c.tileState.active).append(c.tileState.selection).toString();
    }

    @Test
    public void aTournamentSavedMidRoundComesBackExactly() throws Exception {
        synchronized (g) {
            Board b = c.board;
            b.score = 1000;
            enter(0);
            assertTrue(b.lowSlot >= 1 && b.highSlot <= 10 && b.lowSlot != b.highSlot);
            assertEquals("900 4 " + b.lowSlot + "," + b.highSlot + ",2000,2000,2000", b.score + " " + b.mode + " " + b.picked[0] + "," + b.picked[1] + ","
                    + b.cells.cells[45].bound.value + "," + b.cells.cells[b.lowSlot].bound.value + "," + b.cells.cells[b.highSlot].bound.value);
            play(2);
            c.tileState.selection = 2;
            String before = snapshot();
            GameHarness.key(g, 2);                           // back to the game menu
            assertEquals(MenuCache.GAME_MENU, g.menuCache.menuId);
            g.menuCache.runCommand(MenuCache.LEAVE);
            assertEquals(-1, b.mode);
            g.loadState();                                   // as a new program start does
            c.reset();
            assertEquals("1 2 900", c.stateH + " " + c.stateI + " " + b.score);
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
            assertEquals(100, b.score);
            int low = b.lowSlot, high = b.highSlot;
            cells[low].bound.value = 9000;
            cells[45].bound.value = 4000;
            cells[high].bound.value = 100;
            end(9);
            assertEquals(0, b.step);
            end(10);                                         // place 2: next step
            g.menuCache.endTournamentStep();                 // called every frame: once only
            assertEquals("1 0 76 1", b.step + " " + b.channels[0].count + " " + g.menuCache.menuId + " " + c.stateH);
            assertFalse(b.lowSlot == low || b.lowSlot == high || b.highSlot == low || b.highSlot == high);
            assertEquals(b.lowSlot + " " + b.highSlot + " 5000 5000", b.picked[2] + " " + b.picked[3] + " "
                    + cells[45].bound.value + " " + cells[b.highSlot].bound.value);
            cells[45].bound.value = 5001;
            end(15);                                         // place 1: last step
            assertEquals(2, b.step);
            cells[b.lowSlot].bound.value = 7000;
            end(20);                                         // place 2 after the last step: 2nd prize
            assertEquals((100 + g.placeBets[1][1]) + " -1 0 false", b.score + " " + b.mode + " " + c.stateH + " " + g.hasSavedGame);
            g.loadState();
            c.reset();
            assertEquals(0, c.stateH);                       // the saved tournament is cleared
            b.score = 100;
            enter(0);                                        // 100 chips pay the fee of 100
            assertEquals(0, b.score);
            cells[b.lowSlot].bound.value = cells[b.highSlot].bound.value = 2001;
            end(10);                                         // place 3 ends at once: 3rd prize
            assertEquals(g.placeBets[0][2] + " -1", b.score + " " + b.mode);
            b.score = 99;
            enter(0);                                        // refused
            assertEquals("65 99 -1", g.menuCache.menuId + " " + b.score + " " + b.mode);
        }
    }

    @Test
    public void theOptionsRecordKeepsChipsCreditsOptionsAndTheCardBack() throws Exception {
        synchronized (g) {
            Board b = c.board;
            c.reset();
            c.stateH = 0;
            b.mode = 3;                                      // career: the chips at the table are folded in
            b.score = 700;
            b.cells.cells[45].bound.value = 1300;
            g.credits = 42;
            g.savedCounts[0] = c.stateE = 1;
            c.stateC = 2;
            c.stateB = 0;
            g.saveState(1);
            b.score = g.credits = g.savedCounts[0] = 0;
            c.stateB = 1;
            c.stateC = c.stateE = 0;
            c.reset();
            g.loadState();
            assertEquals("2000 42 0 2 1 1", b.score + " " + g.credits + " " + c.stateB + " " + c.stateC + " " + c.stateE + " " + g.savedCounts[0]);
            c.stateG = 1;                                    // erase the saves
            g.saveState(1);
            assertEquals(0, c.stateG);
            for (int i = 0; i < 2; i++)
                try {
                    RecordStore.openRecordStore(STORES[i], false);
                    org.junit.Assert.fail(STORES[i] + " not erased");
                } catch (javax.microedition.rms.RecordStoreNotFoundException e) { }
        }
    }
}
