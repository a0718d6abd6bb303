/*
 * Exercises the menus of the running game: before each test, main menu 1 is shown and applied
 * under the game's lock. Tests move the cursor with the down key and fire through pick, then check
 * menu ids, the current screen, board mode and controller settings. Tests that change the bank,
 * credits, options or owned items restore the old values and save state at the end. settle waits
 * on screens that ignore keys until they have drawn.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/** Drives the menus the way the canvas does: showMenu, then mapped keys on the current screen. */
public class MenuTest {
    private GameCanvas2 g;

    @Before
    public void mainMenu() throws Exception {
        g = GameHarness.start();
        synchronized (g) {
            g.menuCache.showMenu(1);
            g.switchScreen(true);
        }
    }

    private Vector items() {
        return ((ListMenu2) g.currentScreen).items;
    }

    /** Moves the cursor down to the item with this text and presses fire. */
    private void pick(String text) {
        ListMenu2 menu = (ListMenu2) g.currentScreen;
        // Presses down at most once per item and stops at the first item whose text matches. The
        // assert that follows fails if the text never came under the cursor.
        for (int i = 0; i < menu.items.size() && !text.equals(((Item) menu.items.elementAt(menu.cursor)).text); i++)
            GameHarness.key(g, 11);
        assertEquals(text, ((Item) menu.items.elementAt(menu.cursor)).text);
        GameHarness.key(g, 1);
    }

    /** A ListMenu takes keys once it has drawn two frames. */
    private static void settle() throws InterruptedException {
        // 700 ms is taken as long enough for the two frames.
        Thread.sleep(700);
    }

    private static Object field(Object o, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, so an inherited field would not
        // be found.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    public void startAppShowsTheMainMenuWithEveryEntry() {
        String[] texts = {"Quick play", "Casino career", "Tournament", "Lessons", "Hand trainer", "Strategy chart",
                "Rewards store", "Options", "Help", "About", "Exit"};
        Vector items = items();
        int at = 0;
        // Requires these texts in this order while allowing other items between them; at counts
        // how many matched.
        for (int i = 0; i < items.size(); i++)
            if (at < texts.length && texts[at].equals(((Item) items.elementAt(i)).text))
                at++;
        assertEquals(texts.length, at);
        assertEquals(1, g.menuCache.menuId);
    }

    @Test
    public void quickPlayPausesIntoTheGameMenuShowsTheChartAndLeaves() {
        pick("Quick play");
        assertSame(g.tableScreen, g.currentScreen);
        assertEquals(0, g.controller.board.mode);
        // Pausing and then resuming the running game lands on game menu 60.
        g.pauseGame();
        g.resumeGame();
        assertEquals(60, g.menuCache.menuId);
        pick("Resume");
        assertSame(g.tableScreen, g.currentScreen);
        // Back from the table opens the game menu. The chart sets phase 2, and fire returns to
        // menu 60. Leaving the table gives menu 1 and board mode -1.
        GameHarness.key(g, 2);
        pick("Strategy chart");
        assertEquals(2, g.controller.phase);
        GameHarness.key(g, 1);
        assertEquals(60, g.menuCache.menuId);
        pick("Leave table");
        assertEquals(1, g.menuCache.menuId);
        assertEquals(-1, g.controller.board.mode);
    }

    @Test
    public void theChartFromTheGameMenuAdvisesAsTheTableAtHand() {
        pick("Quick play");
        GameController c = g.controller;
        Channel ch = c.board.channels[2];
        synchronized (g) {
            c.seat = 2;                             // table 3 deals from 4 decks, table 1 from 1
            // Key 1800 is the one LessonTest's deal sends to bet.
            c.handleKey(1800);
        }
        GameHarness.key(g, 2);
        pick("Strategy chart");
        assertEquals(2, c.phase);
        Region r = ch.regions[c.slot];
        ColorBank chart = new ColorBank();
        synchronized (g) {
            // handCount 1 makes the slot hold one hand. The loops try each dealer up card 1 to 10
            // against each pair with a <= b, so every two-card hand is tried once regardless of
            // order: 10 * 55 = 550 cases.
            r.handCount = 1;
            for (int up = 1; up <= 10; up++)
                for (int a = 1; a <= 10; a++)
                    for (int b = a; b <= 10; b++) {
                        r.notes[0].clear();
                        r.notes[0].push(0x40 | a);
                        r.notes[0].push(0x40 | b);
                        ch.dealerHand.clear();
                        ch.dealerHand.push(0x40 | up);
                        c.actionButtons.updateState(c, 2, c.slot, 0);          // the table's advice
                        // Applies the strategy to chartRules with the same handInfo into a fresh
                        // ColorBank. Its recommendation must equal the table's advice for the case
                        // named in the message.
                        c.strategy.apply(c.chartRules, null, c.handInfo, chart);  // the chart drawn from chartRules
                        assertEquals(a + "," + b + " v " + up, chart.recommended, c.advice.recommended);
                    }
            // Empties the slot again before the game thread resumes drawing it.
            r.handCount = 0;
            r.notes[0].clear();
            ch.dealerHand.clear();
        }
        GameHarness.key(g, 1);
        pick("Leave table");
    }

    @Test
    public void careerIsRefusedBelowTheMinimumBankAndFoldsTheChipsBackOnLeaving() throws Exception {
        Board board = g.controller.board;
        int saved = board.score;
        // With 1999, picking the casino opens refusal menu 65, a ListMenu. With 2500, fire closes
        // it and the same pick seats the player in mode 3, tier 1, with the whole bank as chips.
        board.score = 1999;
        pick("Casino career");
        assertEquals(33, g.menuCache.menuId);
        pick("Silver Horseshoe");
        assertEquals(65, g.menuCache.menuId);
        assertTrue(g.currentScreen instanceof ListMenu);
        settle();
        board.score = 2500;
        GameHarness.key(g, 1);
        pick("Silver Horseshoe");
        assertEquals(3, board.mode);
        assertEquals(1, board.tier);
        assertEquals(2500, board.cells.cells[45].chips.value);
        // Leaving must copy the 2600 chips back into score.
        board.cells.cells[45].chips.value = 2600;
        GameHarness.key(g, 2);
        pick("Leave table");
        assertEquals(2600, board.score);
        board.score = saved;
        g.saveState(0);
    }

    @Test
    public void tournamentShowsStandingsOnHashAndCanBeContinued() throws Exception {
        int chips = g.controller.board.score;
        // Key 35 opens standings menu 76, and pressing it again returns to the table.
        g.controller.board.score = 100;                      // the entry fee of Lucky Star
        pick("Tournament");
        assertEquals(50, g.menuCache.menuId);
        pick("Lucky Star");
        assertEquals(4, g.controller.board.mode);
        GameHarness.key(g, 35);
        assertEquals(76, g.menuCache.menuId);
        settle();
        GameHarness.key(g, 35);
        assertSame(g.tableScreen, g.currentScreen);
        GameHarness.key(g, 2);
        pick("Leave table");
        // After leaving, the main menu offers to continue, and that returns to mode 4 at the
        // table. tournamentState and score are then reset and saved.
        pick("Continue tournament");
        assertEquals(4, g.controller.board.mode);
        assertSame(g.tableScreen, g.currentScreen);
        GameHarness.key(g, 2);
        pick("Leave table");
        g.controller.tournamentState = 0;
        g.controller.board.score = chips;
        g.saveState(1);
    }

    @Test
    public void optionsToggleSoundAndCountAndAreSaved() throws Exception {
        GameController gc = g.controller;
        byte sound = gc.soundOn, count = gc.countDisplay;
        pick("Options");
        // Picks whichever label matches the current state. Sound flips, and SoundPlayer's private
        // enabled field follows it. The count display cycles 0 running, 1 true, 2 hidden, so it
        // becomes (count + 1) % 3.
        pick(sound != 0 ? "Sound: on" : "Sound: off");
        assertEquals(sound != 0 ? 0 : 1, gc.soundOn);
        assertEquals(Boolean.valueOf(gc.soundOn != 0), field(g.soundPlayer, "enabled"));
        pick(count == 0 ? "Count: running" : count == 1 ? "Count: true" : "Count: hidden");
        assertEquals((count + 1) % 3, gc.countDisplay);
        // Puts the old values back in memory only, so loadState must return the toggled values
        // that pick saved.
        gc.soundOn = sound;
        gc.countDisplay = count;
        g.loadState();
        assertEquals(sound != 0 ? 0 : 1, gc.soundOn);
        assertEquals((count + 1) % 3, gc.countDisplay);
        gc.soundOn = sound;
        gc.countDisplay = count;
        g.soundPlayer.setEnabled(sound != 0);
        g.saveState(0);
        GameHarness.key(g, 2);
        assertEquals(1, g.menuCache.menuId);
    }

    @Test
    public void theStoreBuysAndSelectsCardBacks() throws Exception {
        int credits = g.credits, bits = g.ownedBits[0][0], chosen = g.selectedEntries[0];
        // With 60 credits and bit 2 of the owned bits cleared, the 100-credit item is refused with
        // menu 65. The 50-credit one is bought, leaving 10, setting bit 2 and selecting entry 1.
        // Picking the owned Classic Red selects entry 0.
        g.credits = 60;
        g.ownedBits[0][0] &= ~2;
        pick("Rewards store");
        pick("Emerald Felt: 100 cr");
        assertEquals(65, g.menuCache.menuId);
        assertEquals(60, g.credits);
        settle();
        GameHarness.key(g, 2);
        pick("Midnight Blue: 50 cr");
        assertEquals(10, g.credits);
        assertEquals(2, g.ownedBits[0][0] & 2);
        assertEquals(1, g.selectedEntries[0]);
        pick("Classic Red: Owned");
        assertEquals(0, g.selectedEntries[0]);
        g.credits = credits;
        g.ownedBits[0][0] = bits;
        g.selectedEntries[0] = chosen;
        g.menuCache.saveOwned();
        g.saveState(0);
    }

    @Test
    public void helpPagesDownAndBackReturnsToTheMainMenu() throws Exception {
        pick("Help");
        assertTrue(g.currentScreen instanceof ListMenu);
        settle();
        // One down key after a 300 ms wait moves the help page's private selected field to 1.
        GameHarness.key(g, 11);
        Thread.sleep(300);
        assertEquals(1, ((Integer) field(g.currentScreen, "selected")).intValue());
        GameHarness.key(g, 2);
        assertEquals(1, g.menuCache.menuId);
    }
}
