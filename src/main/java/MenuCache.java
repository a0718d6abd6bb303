import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Builds the menu screens and runs their commands; it also holds what the menu screens share:
 * the open time of the frame animation, the cursor row, the text buffers and the menu images.
 *
 * Menu ids (showMenu, and commands below 100 = show that menu): 1 main, 33 career casinos,
 * 34 casinos for the strategy chart, 50 tournament casinos, 60 in-game menu, 61 options,
 * 62 help, 63 about, 64 rewards store, 65 message page, 76 tournament standings.
 * Action commands: 200 quick play, 201 lessons, 202 hand trainer, 203 continue tournament,
 * 204 exit, 205 resume, 206 leave table, 207 sound, 208 count display, 209 best-play cursor,
 * 210 chart from the table, 211 back to the menu that opened options/help, 220 start career,
 * 221 start tournament, 222 chart for a casino, 223 buy/select a card back.
 */
final class MenuCache {
    static final int MAIN = 1, CAREER = 33, CHART = 34, TOURNAMENT = 50, GAME_MENU = 60, OPTIONS = 61,
            HELP = 62, ABOUT = 63, STORE = 64, MESSAGE = 65, STANDINGS = 76;
    static final int QUICK = 200, LESSONS = 201, TRAINER = 202, CONTINUE = 203, EXIT = 204, RESUME = 205,
            LEAVE = 206, SOUND = 207, COUNT = 208, BEST_PLAY = 209, TABLE_CHART = 210, BACK = 211,
            PLAY_CAREER = 220, PLAY_TOURNAMENT = 221, PLAY_CHART = 222, CARD_BACK = 223;

    private GameCanvas2 game;
    public int menuId;
    public int selectedIndex;
    public long openTime;
    public boolean cancelled;
    public int iconSet;
    public int style;
    public Image menuBar;
    public StringBuffer textBuffer = new StringBuffer();
    public StringBuffer numberBuffer = new StringBuffer();
    public Image softKeyImage;
    public Image arrowsImage;

    /** value of the last selected list item (casino or card back index). */
    private int picked;
    /** menu (main or in-game) that options and help return to. */
    private int backMenu = MAIN;
    /** last cursor row per list menu id, so a list reopens where it was left. */
    private int[] rows = new int[128];
    /** message page: body and the command its keys run. */
    private String messageTitle, messageText;
    private int messageBack;
    /** page 76 at the end of a tournament step: its body (null = the live standings) and back command. */
    private String standingsText;
    private int standingsBack = RESUME;
    /** what autosave last wrote (overlay, hand, seat, state, step). */
    private long lastSaved = -1;

    public MenuCache(GameCanvas2 game) {
        this.game = game;
    }

    /**
     * The controller and the table screen, created and wired on first use; the saved options and
     * the rewards and casino lists are read then.
     */
    final GameController controller() {
        // Built once, on the first call; every menu entry and command passes through here.
        if (game.controller == null) {
            GameController controller = game.controller = new GameController(game);
            controller.board.init(game);
            controller.aiBetting.init(game);
            controller.chartView.attach(game);
            controller.actionButtons.setGame(game);
            game.tableScreen = new GameTicker(game);
            game.tableScreen.tableView.game = game;
            controller.reset();
            loadOwned();
            game.loadRewards();
            // This must be checked before saveState(0) below creates options.sav; after that,
            // every run looks like a repeat run.
            boolean firstRun = !hasRecord("options.sav");
            game.loadState();
            if (firstRun) {
                // First-run defaults are sound on and starting chips CellTable.scoreFor(45), saved
                // at once.
                controller.soundOn = 1;
                controller.board.score = CellTable.scoreFor(45);
                game.soundPlayer.setEnabled(true);
                game.saveState(0);
            }
            // loadState starts a saved tournament's round; the menu starts from a clean board.
            controller.reset();
            game.soundPlayer.load("/music_menu");
        }
        return game.controller;
    }

    public final void showMenu(int id) {
        GameController gc = controller();
        // The music loops in the menus; the table switches the loop off for its effects.
        game.soundPlayer.setRepeat(true);
        // Reopening the same menu keeps openTime, so the frame animation does not restart.
        if (id != menuId || game.currentScreen == null)
            openTime = Channel.now();
        menuId = id;
        cancelled = false;
        iconSet = 0;
        style = 0;
        game.titleShown = id == MAIN;
        game.menuActive = id == MAIN;
        Screen screen;
        switch (id) {
        case MAIN:
            ListMenu2 main = list("", 0, 0x200000);
            add(main, 101, QUICK);
            add(main, 102, CAREER);
            add(main, 103, TOURNAMENT);
            // "Continue" is listed only while a saved tournament exists (tournamentState 1).
            if (gc.tournamentState == 1)
                add(main, 104, CONTINUE);
            add(main, 105, LESSONS);
            add(main, 106, TRAINER);
            add(main, 107, CHART);
            add(main, 108, STORE);
            add(main, 109, OPTIONS);
            add(main, 110, HELP);
            add(main, 111, ABOUT);
            add(main, 112, EXIT);
            screen = main;
            break;
        case CAREER:
        case CHART:
        case TOURNAMENT:
            ListMenu2 casinos = list(text(id == TOURNAMENT ? 103 : id == CAREER ? 102 : 107), MAIN, 0);
            int command = id == CAREER ? PLAY_CAREER : id == CHART ? PLAY_CHART : PLAY_TOURNAMENT;
            // The item value i reaches picked through onSelect and chooses the casino for the
            // command.
            for (int i = 0; i < game.entryCounts[1]; i++)
                casinos.addItem(new Item("", game.entryNames[1][i], command, i, i, 0));
            screen = casinos;
            break;
        case GAME_MENU:
            ListMenu2 menu = list(text(129), RESUME, 0x200000);
            add(menu, 115, RESUME);
            // In lessons the back key steps through the lesson and in the trainer up/down pick the
            // hand, so the chart (which needs both) is offered only at the real tables.
            if (gc.board.mode == 0 || gc.board.mode >= 3)
                add(menu, 107, TABLE_CHART);
            add(menu, 109, OPTIONS);
            add(menu, 110, HELP);
            add(menu, 116, LEAVE);
            screen = menu;
            break;
        case OPTIONS:
            ListMenu2 options = list(text(109), BACK, 0);
            add(options, gc.soundOn != 0 ? 117 : 118, SOUND);
            // A countDisplay outside 0..2 shows string 119, the same as 0.
            add(options, 119 + (gc.countDisplay < 0 || gc.countDisplay > 2 ? 0 : gc.countDisplay), COUNT);
            add(options, gc.suggestBestPlay != 0 ? 156 : 157, BEST_PLAY);
            screen = options;
            break;
        case STORE:
            // Back from the store returns to whichever of the main or in-game menus opened it.
            ListMenu2 store = list(text(138), backMenu, 0);
            Item credits = new Item("", format(158, game.credits), 0, 0, 0, 0x20000);
            credits.color = 0xA0A0A0;
            store.addItem(credits);
            for (int i = 0; i < game.entryCounts[0]; i++) {
                // Unowned entries show their price (string 128); owned ones show string 126 if
                // selected, otherwise 127.
                String state = !owned(i) ? format(128, game.entryPrices[0][i])
                        : text(game.selectedEntries[0] == i ? 126 : 127);
                store.addItem(new Item("", game.entryNames[0][i] + ": " + state, CARD_BACK, i, i, 0));
            }
            screen = store;
            break;
        case HELP:
            screen = new ListMenu(game, this, text(110), text(130), BACK, 0, BACK, -1, 0);
            break;
        case ABOUT:
            screen = new ListMenu(game, this, text(111), text(131), BACK, 0, BACK, -1, 0x8000);
            break;
        case STANDINGS:
            // The live standings ('#' at the table) return to it; the page of a step's end carries
            // its own text and goes on to the next step (RESUME) or the main menu.
            int back = standingsText != null ? standingsBack : RESUME;
            String body = standingsText != null ? standingsText : standings();
            // This is used once only, so the next '#' at the table shows live standings.
            standingsText = null;
            screen = new ListMenu(game, this, text(132), body, back, 0, back, -1, 0);
            break;
        case MESSAGE:
            screen = new ListMenu(game, this, messageTitle, messageText, messageBack, 0, messageBack, -1, 0x8000);
            break;
        default:
            showMenu(MAIN);
            return;
        }
        // A paused tournament (game menu or standings over the table) is saved at once, so it
        // survives even a program that is killed rather than closed.
        if ((id == GAME_MENU || id == STANDINGS) && gc.board.mode == 4)
            saveTournament();
        if (screen instanceof ListMenu2) {
            ListMenu2 list = (ListMenu2) screen;
            // An empty list would make ListMenu2 loop forever.
            if (list.items.size() == 0 || list.items.size() == 1 && id == STORE)
                add(list, 122, id == STORE ? backMenu : MAIN);
            // A remembered row past the end falls back to 0. A no-start row moves to the next one,
            // wrapping to 0.
            int row = rows[id] < list.items.size() ? rows[id] : 0;
            if ((((Item) list.items.elementAt(row)).flags & 0x20000) != 0)
                row = (row + 1) % list.items.size();
            list.setStartRow(row);
            selectedIndex = row;
        }
        game.setNextScreen(screen);
    }

    public final void runCommand(int command) {
        GameController gc = controller();
        Board board = gc.board;
        if (command < 100) {
            // backMenu is recorded only when these pages are opened from the main or in-game menu;
            // from anywhere else the old value stays.
            if ((command == OPTIONS || command == HELP || command == STORE || command == ABOUT)
                    && (menuId == MAIN || menuId == GAME_MENU))
                backMenu = menuId;
            showMenu(command);
            return;
        }
        switch (command) {
        case QUICK:
            startPlay(0, 0);
            break;
        case LESSONS:
            startPlay(1, 0);
            break;
        case TRAINER:
            startPlay(2, 0);
            break;
        case PLAY_CAREER:
            // Career play needs at least casinoMinBank chips; the refusal page goes back to the
            // career list.
            if (board.score < game.casinoMinBank[picked]) {
                message(game.entryNames[1][picked], text(123) + "\\\\" + text(468) + "\\" + game.casinoMinBank[picked], CAREER);
                return;
            }
            startPlay(3, picked);
            break;
        case PLAY_TOURNAMENT:
            enterTournament(picked);
            break;
        case CONTINUE:
            // loadState restores a saved tournament (tournamentState 1) into a round started in mode 4.
            gc.reset();
            board.mode = 4;
            // Without both records (false) there is nothing to continue.
            if (!game.loadState())
                gc.tournamentState = 0;
            if (gc.tournamentState == 1) {
                restored();
                enterTable(0);
            } else
                showMenu(MAIN);
            break;
        case EXIT:
            game.requestExit();
            break;
        case RESUME:
            gc.hintState = 0;
            enterTable(0);
            break;
        case LEAVE:
            // Career chips at the table (cell 45) go back into the bankroll; a tournament is kept
            // for "Continue tournament" the way destroyApp keeps it.
            if (board.mode == 3) {
                board.score += board.cells.cells[45].chips.value;
                board.cells.cells[45].chips.value = 0;
            }
            if (board.mode == 4 && game.tournamentRunning) {
                gc.tournamentState = 1;
                game.saveState(1);
            } else {
                game.saveState(0);
            }
            game.tournamentRunning = false;
            gc.reset();
            showMenu(MAIN);
            break;
        case SOUND:
            // Each toggle saves at once and rebuilds the options page so it shows the new label.
            gc.soundOn = (byte) (gc.soundOn != 0 ? 0 : 1);
            game.soundPlayer.setEnabled(gc.soundOn != 0);
            saveOptions();
            break;
        case COUNT:
            // This cycles 0, 1, 2, 0.
            gc.countDisplay = (byte) ((gc.countDisplay + 1) % 3);
            saveOptions();
            break;
        case BEST_PLAY:
            gc.suggestBestPlay = (byte) (gc.suggestBestPlay != 0 ? 0 : 1);
            saveOptions();
            break;
        case TABLE_CHART:
            // fillRules takes table 0's deck count; the chart shows the rules of the table at hand.
            board.fillRules(gc.chartRules);
            gc.chartRules.deckCount = board.channels[gc.seat].rules.deckCount;
            gc.chartView.reset();
            enterTable(2);
            break;
        case PLAY_CHART:
            // fillRules reads board.tier; the chart returns to the main menu (returnMenu).
            board.tier = (byte) picked;
            board.fillRules(gc.chartRules);
            gc.chartView.reset();
            gc.returnMenu = MAIN;
            gc.phase = 2;
            game.tableScreen.tableView.loadImages();
            game.setNextScreen(game.tableScreen);
            break;
        case BACK:
            showMenu(backMenu);
            break;
        case CARD_BACK:
            if (!owned(picked)) {
                int price = game.entryPrices[0][picked];
                if (game.credits < price) {
                    message(game.entryNames[0][picked], text(124) + "\\\\" + format(158, game.credits), STORE);
                    return;
                }
                // Credits are spent before the bit is set. A purchase also selects the entry,
                // through the same code as selecting one that is already owned.
                game.credits -= price;
                // Entry 35, for example, sets bit 3 of word 1.
                game.ownedBits[0][picked / 32] |= 1 << picked % 32;
                saveOwned();
                game.loadRewards();
            }
            game.selectedEntries[0] = picked;
            game.saveState(0);
            showMenu(STORE);
            break;
        default:
            break;
        }
    }

    /**
     * Starts play in a board mode (0 quick, 1 lessons, 2 trainer, 3 career, 4 tournament) at a
     * casino tier and switches to the table; back at the table opens the in-game menu.
     */
    final void startPlay(int mode, int tier) {
        GameController gc = controller();
        gc.reset();
        gc.board.mode = (byte) mode;
        gc.board.tier = (byte) tier;
        gc.start();
        enterTable(0);
    }

    /** Shows the table (phase 0) or the strategy chart (phase 2); back returns to the in-game menu. */
    private void enterTable(int phase) {
        GameController gc = controller();
        gc.returnMenu = GAME_MENU;
        gc.phase = phase;
        // The in-game menu reopens at its first row after each return to the table.
        rows[GAME_MENU] = 0;
        game.titleShown = false;
        game.menuActive = false;
        game.tableScreen.tableView.loadImages();
        game.setNextScreen(game.tableScreen);
    }

    private void saveOptions() {
        game.saveState(0);
        showMenu(OPTIONS);
    }

    private void message(String title, String body, int back) {
        messageTitle = title;
        messageText = body;
        messageBack = back;
        showMenu(MESSAGE);
    }

    /**
     * Menu 76: the round (step), the player's place, the player and the two opponents by their
     * chips (most first; a tie ranks the player ahead, as updatePlace counts), hands left.
     */
    private String standings() {
        Board board = controller().board;
        if (board.mode == 4)
            board.updatePlace();
        int place = board.place;
        // A step outside 0..2 is shown and counted as step 2.
        int step = board.step < 0 || board.step > 2 ? 2 : board.step;
        StringBuffer body = new StringBuffer(format(161, step + 1)).append('\\').append(text(466)).append(place)
                .append(place == 1 ? "st" : place == 2 ? "nd" : place == 3 ? "rd" : "th").append('\\');
        Slot[] cells = board.cells.cells;
        int[] seats = {45, board.firstOpponent, board.secondOpponent};
        // This is an insertion sort by chips, most first. The strict > keeps the player, listed
        // first, ahead on a tie.
        for (int i = 1; i < 3; i++)
            for (int j = i; j > 0 && cells[seats[j]].chips.value > cells[seats[j - 1]].chips.value; j--) {
                int t = seats[j];
                seats[j] = seats[j - 1];
                seats[j - 1] = t;
            }
        for (int i = 0, n = 1; i < 3; i++)
            if (seats[i] > 0)
                body.append('\\').append(n++).append(". ").append(cells[seats[i]].name.getText()).append('}')
                        .append(cells[seats[i]].chips.value);
        // Hands left is held at 0 once count passes the step's total.
        int left = board.handsPerStep[step] - board.channels[0].count;
        body.append("\\\\").append(format(133, left < 0 ? 0 : left));
        return body.toString();
    }

    /**
     * Tournament entry (menu 50): the casino's fee comes out of the chips (board.score); without
     * enough chips a message page refuses. Any saved tournament is replaced by the new one.
     */
    private void enterTournament(int tier) {
        GameController gc = controller();
        int fee = game.casinoFees[tier];
        if (gc.board.score < fee) {
            message(game.entryNames[1][tier], text(123) + "\\\\" + text(183) + "\\" + fee, TOURNAMENT);
            return;
        }
        // The fee is taken before reset. The six opponent records (two per step, three steps) are
        // cleared so any opponent can be drawn.
        gc.board.score -= fee;
        gc.reset();
        for (int i = 0; i < 6; i++)
            gc.board.picked[i] = 0;
        startStep(tier, 0);
        // Saved at once, which replaces any earlier tournament record.
        saveTournament();
        enterTable(0);
    }

    /**
     * Seats tournament step `step` at casino `tier`: table 0 with the player and two opponents
     * not met in earlier steps (pickSlot records them in picked[2*step..]), everyone with
     * setupChannel's max(200 x min bet, 2000) chips, no hands played yet.
     */
    private void startStep(int tier, int step) {
        GameController gc = controller();
        Board board = gc.board;
        gc.reset();
        board.mode = 4;
        board.tier = (byte) tier;
        board.step = (byte) step;
        // The seed is the clock masked to a non-negative int.
        board.seed = (int) (Channel.now() & 0x7fffffffL);
        // Both are zeroed before picking, so the first pickSlot runs with no opponent set.
        board.firstOpponent = board.secondOpponent = 0;
        board.firstOpponent = board.pickSlot();
        board.secondOpponent = board.pickSlot();
        gc.start();
        board.updatePlace();
    }

    /**
     * Every table frame in mode 4 (GameTicker.update): saves the tournament whenever the table
     * waits for the player (bet chooser, Hit/Stand/Double/Split, insurance; again when the
     * highlighted answer moves) and once between hands. MicroEmulator's window close and Exit
     * end the VM without destroyApp, and a phone may kill the program, so this is what keeps a
     * tournament closed mid-round; it resumes at the last question the player was asked.
     */
    final void autosave() {
        GameController gc = controller();
        Channel table = gc.board.channels[0];
        // The low 3 bits give the open question (1 bet, 2 action, 4 insurance) and the highlighted
        // choice sits above them; for example, action choice 2 gives 2 + 16 = 18. No open question
        // gives 0.
        long dialog = gc.betChooser.active != 0 && gc.betChooser.isDone() == 0 ? 1 + 8L * gc.betChooser.selection
                : gc.actionButtons.active != 0 && gc.actionButtons.pressed == 0 ? 2 + 8 * gc.actionButtons.selection
                : gc.insurancePrompt.active != 0 && gc.insurancePrompt.done == 0 ? 4 + 8 * gc.insurancePrompt.choice : 0;
        // Only mode 4 at the table is saved. With no question open, only an idle table between
        // hands is saved.
        if (gc.board.mode != 4 || gc.phase != 0 || dialog == 0 && table.state != Channel.IDLE)
            return;
        // The question, hand count, seat, hand, table state and step are packed into one key. A
        // save is written only when the key changes, so repeated frames write nothing.
        long saved = dialog << 32 | (table.count & 0xFF) << 24 | (table.currentSeat & 0xF) << 20 | (table.currentHand & 0xF) << 16
                | (table.state & 0xFF) << 8 | gc.board.step;
        if (saved != lastSaved) {
            lastSaved = saved;
            saveTournament();
        }
    }

    /** Writes the tournament in progress (tournamentState 1, with the overlay open at the table). */
    private void saveTournament() {
        game.tournamentRunning = true;
        // Both flags are set before saveState(1), so the record marks a running tournament.
        controller().tournamentState = 1;
        game.saveState(1);
    }

    /**
     * After loadState restored a tournament: the player's seat index (start() guessed 1; the
     * table was already active, so activate() does not run again), the place, and no shuffle
     * notice from the throw-away shoe start() built before the saved one was read.
     */
    private void restored() {
        GameController gc = controller();
        Channel table = gc.board.channels[0];
        // The player's seat is the region occupied by cell 45.
        for (int i = 0; i < 3; i++)
            if (table.regions[i].occupant == 45)
                gc.slot = (byte) i;
        table.deck.takeShuffled();
        gc.board.updatePlace();
        game.tournamentRunning = true;
    }

    public final void onSelect(int index, int value, int tag) {
        // The PLAY_CAREER, PLAY_TOURNAMENT, PLAY_CHART and CARD_BACK commands read picked. Menu
        // ids outside rows do not remember their row.
        picked = value;
        if (menuId >= 0 && menuId < rows.length)
            rows[menuId] = index;
    }

    public final int drawIcon(int iconSet, boolean draw, int y, int index) {
        return 0;
    }

    /** ListMenu's "page shown" hook: nothing is deferred, and it must not rebuild the page. */
    public final void pageShown(int id) {
    }

    private ListMenu2 list(String title, int back, int flags) {
        return new ListMenu2(game, this, title, back, 0, flags | 0x400000);
    }

    private void add(ListMenu2 list, int textId, int command) {
        list.addItem(new Item("", text(textId), command, 0, textId, 0));
    }

    private String text(int id) {
        return game.strings.readString(0, id);
    }

    /** String id with its %0 replaced by a number. */
    private String format(int id, int value) {
        String s = text(id);
        int at = s.indexOf("%0");
        // Only the first %0 is replaced; a string with no %0 is returned as it is.
        return at < 0 ? s : s.substring(0, at) + value + s.substring(at + 2);
    }

    private boolean owned(int i) {
        return (game.ownedBits[0][i / 32] & 1 << i % 32) != 0;
    }

    private static boolean hasRecord(String name) {
        // listRecordStores returns null when the MIDlet has no record stores.
        String[] names = RecordStore.listRecordStores();
        for (int i = 0; names != null && i < names.length; i++)
            if (name.equals(names[i]))
                return true;
        return false;
    }

    /** Bought card backs (ownership bits of list 0), kept in their own record "rewards.sav". */
    final void saveOwned() {
        try {
            // The first 8 ownership words (entries 0..255) go in 32 bytes, low byte first: byte i
            // holds bits 8*(i%4)..8*(i%4)+7 of word i/4.
            byte[] data = new byte[32];
            for (int i = 0; i < 32; i++)
                data[i] = (byte) (game.ownedBits[0][i / 4] >> 8 * (i % 4));
            try {
                // The store is deleted first so the new one holds a single record, id 1, which
                // loadOwned reads. A missing store throws here, and that is ignored.
                RecordStore.deleteRecordStore("rewards.sav");
            } catch (Exception e) {
            }
            RecordStore rs = RecordStore.openRecordStore("rewards.sav", true);
            rs.addRecord(data, 0, data.length);
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    private void loadOwned() {
        try {
            if (!hasRecord("rewards.sav"))
                return;
            RecordStore rs = RecordStore.openRecordStore("rewards.sav", false);
            byte[] data = rs.getRecord(1);
            rs.closeRecordStore();
            for (int i = 0; i < 32 && i < data.length; i++)
                game.ownedBits[0][i / 4] |= (data[i] & 0xFF) << 8 * (i % 4);
        } catch (Exception e) {
        }
    }

    /**
     * Called by the table every idle frame once the hands of a tournament step are played
     * (channels[0].count >= handsPerStep[step]).
     *
     * Rule: the place is the player's rank by chips against the two opponents (board.place
     * after updatePlace: 1 plus each opponent with more chips, so ties favour the player).
     * Places 1 and 2 go on to the next step while one is left (steps of 10, 15 and 20 hands), with
     * two new opponents and fresh chips for all three. Place 3, or any place after the last step,
     * ends the tournament: the casino's prize for that place (casino.xml <1st>/<2nd>/<3rd>,
     * placePrizes[tier][place - 1]) goes into the chips (board.score); there is no reward-credit
     * prize, since nothing in casino.xml or the code gives credits a source. Either way the
     * standings page shows the result; back from it resumes the table or opens the main menu.
     *
     * Called once per step end: the next step starts with count 0, and the end resets the board
     * (mode -1), so the table stops calling.
     */
    final void endTournamentStep() {
        GameController gc = controller();
        Board board = gc.board;
        if (board.mode != 4 || board.step < 0 || board.step >= board.handsPerStep.length
                || board.channels[0].count < board.handsPerStep[board.step])
            return;
        // The page is taken before startStep, so it shows the step just played, not the fresh one.
        String table = standings();
        int place = board.place;
        int tier = board.tier;
        StringBuffer result = new StringBuffer(table).append("\\\\").append(format(134, place)).append('\\');
        // Only places 1 and 2 go on, and only while a later step exists. The new step starts at
        // count 0, so this returns early until its hands are played.
        if (place <= 2 && board.step + 1 < board.handsPerStep.length) {
            result.append(text(136));
            startStep(tier, board.step + 1);
            saveTournament();
            standingsBack = RESUME;
        } else {
            // place is 1..3 and indexes the casino's prize row.
            int prize = game.placePrizes[tier][place - 1];
            long chips = (long) board.score + prize;
            // The sum is done in a long and capped at 2,000,000,000 so score stays a valid int.
            board.score = chips > 2000000000L ? 2000000000 : (int) chips;
            result.append(format(135, prize)).append('\\').append(text(137));
            game.tournamentRunning = false;
            gc.tournamentState = 0;
            gc.reset();
            // With tournamentState 0, this overwrites the saved tournament, so it can no longer be
            // continued.
            game.saveState(1);
            standingsBack = MAIN;
            rows[MAIN] = 2;                                  // "Continue tournament" is gone
        }
        standingsText = result.toString();
        showMenu(STANDINGS);
    }
}
