/*
 * Holds one table session: the board, the overlay prompts, the cursor state and the six effect
 * players, and turns key codes into changes on them. reset clears the board and every overlay and
 * puts the controller back in phase 0 with no seat or slot. restart does the same but keeps the
 * board's mode, tier and step. start then picks the first seat, starts the board and loads the
 * sounds. handleKey has two paths. In board mode 2 it edits hands by drawing a chosen rank from
 * the deck and keeping the running count. In other modes it moves the seat, picks a slot and feeds
 * the active overlays in phase 0, or scrolls the chart in phase 2. release frees names, note
 * arrays, texts and players.
 */
import javax.microedition.media.Player;

final class GameController {

    /**
     * Only keeps the canvas; every sub-object is built by its field initialiser.
     */
    public GameController(GameCanvas2 canvas) {
        this.canvas = canvas;
    }

    /**
     * Clears each of the 46 cell names through board.cells before clearing the channels' card
     * arrays.
     */
    public final void release() {
        CellTable cellTable = board.cells;
        for (int i = 0; i < 46; i++)
            cellTable.cells[i].name.release();

        // Each of the 3 channels holds 3 regions of 4 notes plus the dealer's hand, and all of their
        // note data is cleared.
        for (int i = 0; i < 3; i++) {
            Channel channel = board.channels[i];
            for (int j = 0; j < 3; j++) {
                Region region = channel.regions[j];
                for (int k = 0; k < 4; k++) {
                    region.notes[k].cards = null;
                }
            }
            channel.dealerHand.cards = null;
        }

        amountText.release();
        labelText.release();
        sprite1.release();
        sprite2.release();
        sprite3.release();
        sprite4.release();
        messageTemplate.release();
        // The message box drops its three texts.
        Pointer dialog = messageBox;
        dialog.title = null;
        dialog.body = null;
        dialog.footer = null;
        // The shared sound player is released before the six effect players are closed.
        canvas.soundPlayer.release();
        SoundPlayer.closePlayer(dealSound);
        SoundPlayer.closePlayer(betSound);
        SoundPlayer.closePlayer(winSound);
        SoundPlayer.closePlayer(lossSound);
        SoundPlayer.closePlayer(shuffleSound);
        SoundPlayer.closePlayer(blackjackSound);
    }

    /**
     * Saves mode, tier and step, lets reset clear the board, then writes the three values back, so
     * a restart keeps the same game mode and level. When reset returns early because Channel is
     * locked, the writes just restore values that never changed.
     */
    public final void restart() {
        byte savedMode = board.mode;
        byte savedTier = board.tier;
        byte savedStep = board.step;
        reset();
        board.mode = savedMode;
        board.tier = savedTier;
        board.step = savedStep;
    }

    public final void reset() {
        // While Channel reports a lock, nothing is cleared at all.
        if (Channel.isLocked()) return;
        board.reset();
        this.labelAmount.value = 0;
        amountText.reset();
        labelText.clear();
        sprite1.clear();
        sprite2.clear();
        sprite3.clear();
        sprite4.clear();
        chartRules.clear();
        aiBetting.reset();
        this.strategyChart.loadBaseStrategy();
        menuB.clear();
        handInfo.clear();
        rowStats.reset();
        this.levelTimer.ticks = 0;
        advice.reset();
        this.chartView.reset();
        this.betChooser.reset();
        this.sitPrompt.reset();
        this.yesNoPrompt.reset();
        actionButtons.resetState();
        this.insurancePrompt.reset();
        messageBox.reset();
        // Phase 0 sends keys to seat and slot handling. Seat and slot of -1 mean none is chosen
        // yet, and moveLocked 0 allows the next seat move.
        phase = 0;
        seat = -1;
        slot = -1;
        moveLocked = 0;
    }

    /**
     * Seat always starts at 0. Mode 0 forces tier 0. Modes 4, 1 and 2 mark channel 0 as joined and
     * preselect slot 1, while every other mode keeps slot -1. The board starts with the resulting
     * tier and mode before the sounds load.
     */
    public final void start() {
        Channel.now();
        seat = 0;
        slot = -1;
        if (board.mode == 0) board.tier = 0;
        if (board.mode == 4 || board.mode == 1 || board.mode == 2) {
            board.channels[0].joined = 1;
            slot = 1;
        }
        board.start(board.tier, board.mode);
        loadSounds();
    }

    /**
     * Creates the six effect players from the shipped samples (once: release() closes them). A
     * sample that is missing or that the host cannot play leaves its player null, and play(int)
     * then ignores that effect.
     */
    final void loadSounds() {
        if (dealSound == null) dealSound = SoundPlayer.createPlayer("/snd_deal");
        if (betSound == null) betSound = SoundPlayer.createPlayer("/snd_bet");
        if (winSound == null) winSound = SoundPlayer.createPlayer("/snd_win");
        if (lossSound == null) lossSound = SoundPlayer.createPlayer("/snd_lose");
        if (shuffleSound == null) shuffleSound = SoundPlayer.createPlayer("/snd_shuffle");
        if (blackjackSound == null) blackjackSound = SoundPlayer.createPlayer("/snd_blackjack");
        // A held loop refuses every other sample, so the music stops at the table (the menus
        // switch it back on) and the effects play.
        canvas.soundPlayer.setRepeat(false);
    }

    /**
     * Mode 2 indexes channels[seat] and regions[slot] directly, so both must be valid. start sets
     * seat 0 and slot 1 for that mode.
     */
    public final void handleKey(int key) {
        int rank = 0;
        if (Channel.isLocked()) return;

        if (board.mode == 2) {
            Channel channel;
            Note dealerHand;
            Note note;
            CardDeck deck;
            Region region;
            deck = (channel = board.channels[seat]).deck;
            region = channel.regions[slot];
            // Mode 2 edits only the first note of the current region, plus the channel's dealer
            // hand.
            note = region.notes[0];
            dealerHand = channel.dealerHand;
            // Keys 1300 and 1400 both just flip inputHand between 0 and 1. From 0, key 1300 gives
            // (-1 + 0 + 2) % 2 = 1. From 1, key 1400 gives (1 + 1 + 2) % 2 = 0.
            if (key == 1300)
                canvas.tableScreen.tableView.inputHand = (short) ((-1 + canvas.tableScreen.tableView.inputHand + 2) % 2);
            if (key == 1400)
                canvas.tableScreen.tableView.inputHand = (short) ((canvas.tableScreen.tableView.inputHand + 1 + 2) % 2);
            // Key 1500 returns cards to the deck. With hand 1 and cards in the note, only the top
            // card goes back. Otherwise the dealer's card and every note card go back, and hand
            // returns to 0.
            if (key == 1500) {
                if (canvas.tableScreen.tableView.inputHand != 0 && note.cardCount != 0) {
                    if (note.cardCount > 0)
                        deck.addCard(note.pop());
                } else {
                    // When the dealer hand is empty, the note's cards stay where they are and only
                    // inputHand goes back to 0.
                    if (dealerHand.cardCount > 0) {
                        deck.addCard(dealerHand.pop());
                        // The count is read first because each pop lowers cardCount.
                        byte count = note.cardCount;
                        for (int n = 0; n < count; n++)
                            deck.addCard(note.pop());
                    }
                    canvas.tableScreen.tableView.inputHand = 0;
                }
            }
            // The rank is the low four bits of a card. Key 1001 asks for rank 1 and key 1009 for
            // rank 9.
            if (key >= 1000 && key <= 1009) {
                // key 1000 picks a random rank from 10 to 13
                if ((rank = key - 1000) == 0) {
                    // Advances board.seed by a linear congruential step kept to 31 bits. Bits 8
                    // and up, taken modulo 4, give 10..13. For example, (seed >> 8) % 4 == 2
                    // yields rank 12.
                    board.seed = board.seed * 1664525 + 1013904223 & 0x7fffffff;
                    rank = (board.seed >> 8) % 4 + 10;
                }
                deck.checkReshuffle();
                short card = 0;
                if (deck.size > 0) {
                    int index = 0;
                    // Takes the first card in the deck whose rank matches. Removal moves the last
                    // card into its place, so deck order is not kept.
                    for (/**/; index < deck.size; index++) {
                        card = deck.cards[index];
                        if ((card & 0xf) == rank)
                            break;
                    }
                    // index == deck.size means no card of that rank is left, and nothing is drawn.
                    if (index != deck.size) {
                        deck.size--;
                        deck.cards[index] = deck.cards[deck.size];
                        // Ranks 2 to 6 add one to the running count and ranks 10 to 13 and 1 take one
                        // away. Ranks 7 to 9 leave it unchanged.
                        if (2 == (card & 0xf))
                            deck.runningCount++;
                        if (3 == (card & 0xf))
                            deck.runningCount++;
                        if (4 == (card & 0xf))
                            deck.runningCount++;
                        if (5 == (card & 0xf))
                            deck.runningCount++;
                        if (6 == (card & 0xf))
                            deck.runningCount++;
                        if (10 == (card & 0xf))
                            deck.runningCount--;
                        if (11 == (card & 0xf))
                            deck.runningCount--;
                        if (12 == (card & 0xf))
                            deck.runningCount--;
                        if (13 == (card & 0xf))
                            deck.runningCount--;
                        if (1 == (card & 0xf))
                            deck.runningCount--;
                        // The true count is recomputed after every running-count change.
                        deck.updateTrueCount();
                    } else card = 0;
                } else card = 0;
                short drawn = card;
                if (drawn != 0) {
                    // Cards in a hand carry bit 0x40, and the mask 0xffffffbf clears it when a
                    // card returns to the deck. For example, 0x0C becomes 0x4C in the hand.
                    drawn |= 0x40;
                    // With hand 0 the dealer's hand keeps at most one card, and any old dealer's card
                    // goes back to the deck. With hand 1 the card joins the note only while its
                    // total is below 21, and otherwise returns to the deck.
                    if (canvas.tableScreen.tableView.inputHand == 0) {
                        if (dealerHand.cardCount == 0)
                            dealerHand.push(drawn);
                        else {
                            deck.addCard(dealerHand.pop() & 0xffffffbf);
                            dealerHand.push(drawn);
                        }
                    } else if (note.total() < 21) note.push(drawn);
                    else deck.addCard(drawn & 0xffffffbf);
                }
            }
        } else {
            if (phase == 0) {
                // In mode 1, key 1700 steps back through the history. It first moves back to the
                // last saved position. When already there, it drops that entry. When only one
                // entry is left, or none, it leaves for screen returnMenu.
                if (board.mode == 1 && key == 1700) {
                    Channel channel = board.channels[seat];
                    if (channel.historyCount > 0) {
                        if (channel.position > channel.history[channel.historyCount - 1]) {
                            channel.position = channel.history[channel.historyCount - 1];
                            channel.replayRequest = -1;
                            return;
                        } else if (channel.historyCount > 1) {
                            // Empties the screen queue, setting popupsChanged once for each queued
                            // entry.
                            for (/**/; canvas.screenQueue.size() != 0; canvas.screenQueue.removeElementAt(0))
                                canvas.popupsChanged = true;
                            channel.history[--channel.historyCount] = -1;
                            channel.position = channel.history[channel.historyCount - 1];
                            channel.replayRequest = -1;
                            return;
                        } else {
                            // countT drops by one each time this path leaves for returnMenu.
                            countT--;
                            for (/**/; (canvas.screenQueue.size()) != 0; canvas.screenQueue.removeElementAt(0))
                                canvas.popupsChanged = true;
                            canvas.menuCache.showMenu(this.returnMenu);
                            return;
                        }
                    } else {
                        countT--;
                        for (/**/; canvas.screenQueue.size() != 0; canvas.screenQueue.removeElementAt(0))
                            canvas.popupsChanged = true;
                        canvas.menuCache.showMenu(this.returnMenu);
                        return;
                    }
                }
                // A result of -1 means no channel is active, so keys move the seat rather than the
                // slot.
                if (board.findActive() == -1)
                {
                    // With no active channel, keys 1500 and 1600 move the seat around the 3 seats
                    // and wrap at the ends. moveLocked blocks another move until it is cleared,
                    // and slideFromSeat keeps the seat being left.
                    if (1500 == key && moveLocked == 0) {
                        seat--;
                        if (seat < 0) seat = 2;
                        moveLocked = 1;
                        slideToSeat = seat;
                        // The seat being left is recorded for the slide. Moving left from seat 0
                        // wraps to 2, and slideFromSeat = (1 + 2) % 3 = 0. Moving right from 2
                        // wraps to 0, and (-1 + 0 + 3) % 3 = 2.
                        slideFromSeat = (byte) ((1 + slideToSeat) % 3);
                        slideStep = 0;
                    }
                    if (1600 == key && moveLocked == 0) {
                        seat++;
                        if (seat >= 3) seat = 0;
                        moveLocked = 1;
                        slideToSeat = seat;
                        slideFromSeat = (byte) ((-1 + slideToSeat + 3) % 3);
                        slideStep = 0;
                    }
                    if (1800 == key) {
                        this.betChooser.close();
                        this.sitPrompt.close();
                        this.yesNoPrompt.close();
                        this.actionButtons.clearState();
                        this.insurancePrompt.close();
                        // Seat is clamped into 0..2, since reset leaves it at -1.
                        if (seat < 0) seat = 0;
                        if (seat > 2) seat = 2;
                        board.activate(seat);
                    }
                } else {
                    // Slot choice only runs while the seat's channel is idle, no overlay is open
                    // and the mode is not 1.
                    if (0 == board.channels[seat].busy && (0 == this.betChooser.active)
                            && (0 == this.yesNoPrompt.active)
                            && (0 == actionButtons.active)
                            && (0 == this.insurancePrompt.active)
                            && (0 == messageBox.active)
                            && board.mode != 1) {
                        int startSlot = slot;
                        if (1500 == key) {
                            // Tries the two other slots upward with wrap and takes the first that
                            // has no occupant, is not moving and is not blocked. From slot 2 it
                            // tries 0 and then 1. From slot -1 it tries 0 and then 1.
                            for (int next = 1 + startSlot;
                                 next <= startSlot + 2; next++) {
                                int candidate;
                                if ((candidate = next % 3)
                                        != slot
                                        && board.channels[seat]
                                        .regions[candidate].occupant == 0
                                        && (board.channels[seat]
                                        .regions[candidate].moving == 0)
                                        && board.channels[seat]
                                        .regions[candidate].blocked == 0) {
                                    slot = (byte) candidate;
                                    this.sitPrompt.active = 0;
                                    break;
                                }
                            }
                        }
                        if (1600 == key) {
                            // Tries the two other slots downward with wrap. From slot 0 it tries 2
                            // and then 1. From -1 it tries 1 and then 0.
                            for (int prev = -1 + startSlot;
                                 prev >= startSlot - 2; prev--) {
                                int candidate;
                                if ((candidate = (prev
                                        + 3) % 3)
                                        != slot
                                        && board.channels[seat]
                                        .regions[candidate].occupant == 0
                                        && (board.channels[seat]
                                        .regions[candidate].moving == 0)
                                        && board.channels[seat]
                                        .regions[candidate].blocked == 0) {
                                    slot = (byte) candidate;
                                    this.sitPrompt.active = 0;
                                    break;
                                }
                            }
                        }
                        if (slot != startSlot)
                            this.sitPrompt.close();
                        if (1800 == key)
                            board.channels[seat].regions[slot].occupant = 45;
                    }
                }
                // Each open overlay in turn gets the same key, so more than one of them can react
                // to a single press.
                if (0 != this.betChooser.active)
                    this.betChooser.handleKey(key);
                if (0 != this.sitPrompt.active) {
                    Flag flag = this.sitPrompt;
                    // Only 1800 confirms the sit prompt, and confirming also closes it.
                    if (flag.active != 0 && flag.done == 0) {
                        switch (key) {
                            case 1800:
                                flag.done = 1;
                                break;
                            default:
                                break;
                        }
                        if (flag.done != 0)
                            flag.active = 0;
                    }
                }
                if (0 != this.yesNoPrompt.active)
                    this.yesNoPrompt.handleKey(key);
                if (0 != actionButtons.active)
                    actionButtons.handleKey(key);
                if (0 != this.insurancePrompt.active) {
                    PauseState insurance = this.insurancePrompt;
                    if (insurance.active != 0 && insurance.done == 0) {
                        switch (key) {
                            // Keys 1001 and 1002 pick choice 0 or 1 and close the insurance overlay.
                            // 1300 and 1400 only move the choice, and 1800 confirms the current
                            // one.
                            case 1001:
                                insurance.choice = 0;
                                insurance.done = 1;
                                break;
                            case 1002:
                                insurance.choice = 1;
                                insurance.done = 1;
                                break;
                            case 1300:
                                // Keys 1300 and 1400 clamp the choice to 0 or 1 without wrapping.
                                if (insurance.choice != 0)
                                    insurance.choice = 0;
                                break;
                            case 1400:
                                if (insurance.choice == 0)
                                    insurance.choice = 1;
                                break;
                            case 1800:
                                insurance.done = 1;
                                break;
                            default:
                                break;
                        }
                        if (insurance.done != 0)
                            insurance.active = 0;
                    }
                }
                if (0 != messageBox.active) {
                    Pointer dialog = messageBox;
                    // The message box closes on either 1700 or 1800 and ignores all other keys.
                    if (dialog.active != 0 && dialog.done == 0) {
                        switch (key) {
                            case 1700:
                                dialog.done = 1;
                                break;
                            case 1800:
                                dialog.done = 1;
                                break;
                            default:
                                break;
                        }
                        if (dialog.done != 0)
                            dialog.active = 0;
                    }
                }

                // In mode 4, key 1200 sets hintState to 2 and opens the standings menu.
                if (key == 1200 && this.board.mode == 4) {
                    hintState = 2;
                    canvas.menuCache.showMenu(MenuCache.STANDINGS);
                }
            }
            if (phase == 2) {
                if (1300 == key) {
                    // In phase 2, up and down scroll 40 pixels at a time. Scrolling stops at 0 at
                    // the top, and downward scrolling is refused once scrolledToEnd is set.
                    MenuRenderer menu = this.chartView;
                    // For example, an offset of 30 becomes -10 and is clamped to 0. Any upward
                    // move also clears scrolledToEnd, so scrolling down works again.
                    menu.scrollOffset -= 40;
                    menu.scrolledToEnd = false;
                    if (menu.scrollOffset < 0)
                        menu.scrollOffset = 0;
                }
                // Downward scrolling adds 40 only while scrolledToEnd is false.
                if (1400 == key && !this.chartView.scrolledToEnd)
                    this.chartView.scrollOffset += 40;
            }
        }
    }

    /**
     * Plays sound effect id 1..6 on its player.
     */
    public final void play(int id) {
        // Priorities lie above the music's 100, so an effect interrupts the loop (which
        // restartIfNeeded() restarts once the effect is over) and a rarer, later effect of the
        // round outranks a card being dealt: deal < bet < shuffle < loss < win < blackjack.
        Player player;
        int priority;
        switch (id) {
            case Channel.SND_DEAL: player = dealSound; priority = 101; break;
            case Channel.SND_BET: player = betSound; priority = 102; break;
            case Channel.SND_WIN: player = winSound; priority = 105; break;
            case Channel.SND_LOSS: player = lossSound; priority = 104; break;
            case Channel.SND_SHUFFLE: player = shuffleSound; priority = 103; break;
            case Channel.SND_BLACKJACK: player = blackjackSound; priority = 106; break;
            default: return;
        }
        // SoundPlayer.play ignores a null player and every request while sound is off.
        canvas.soundPlayer.play(player, priority, 0L);
    }

    public GameCanvas2 canvas;

    /**
     * The board shared with the canvas's other screens through canvas.controller.board.
     */
    public Board board = new Board();
    public Bound labelAmount = new Bound();
    public PieceQueue amountText = new PieceQueue();
    public TextBuilder labelText = new TextBuilder();
    public TextBuilder sprite1 = new TextBuilder();
    public TextBuilder sprite2 = new TextBuilder();
    public TextBuilder sprite3 = new TextBuilder();
    public TextBuilder sprite4 = new TextBuilder();
    public BonusTimer messageTemplate = new BonusTimer();
    public PlayerStats chartRules = new PlayerStats();
    public PlayerStats menuB = new PlayerStats();
    public Effects strategy = new Effects();
    public TimingCalculator aiBetting = new TimingCalculator();
    public Display strategyChart = new Display();
    public Info handInfo = new Info();
    public RowStats rowStats = new RowStats();
    public LevelTimer levelTimer = new LevelTimer();
    public ColorBank advice = new ColorBank();
    public MenuRenderer chartView = new MenuRenderer();
    public Pose betChooser = new Pose();
    public Flag sitPrompt = new Flag();
    public Frame yesNoPrompt = new Frame();
    public HudButton actionButtons = new HudButton();
    public PauseState insurancePrompt = new PauseState();
    public Pointer messageBox = new Pointer();

    public byte stateA;
    public byte soundOn;
    public byte countDisplay;
    public byte hintState;
    public byte suggestBestPlay;
    public byte stateF;
    public byte eraseSavesRequest;
    public byte tournamentState;
    public byte pendingDialog;
    public byte chartHintShown;

    public int pendingValue;
    public int counterL;
    /**
     * handleKey acts on phase 0 (table input) and phase 2 (chart scrolling). reset puts it back to
     * 0.
     */
    public int phase;

    /**
     * Seat is a channel index 0..2 and slot a region index 0..2; reset sets both to -1.
     */
    public byte seat;
    public byte slot;
    public byte side;

    public int countQ;
    public int countR;
    public int returnMenu;
    public int countT;

    /**
     * Set to 1 by each seat move in handleKey and cleared only outside this class.
     */
    public byte moveLocked;
    public byte slideStep;
    public byte slideFromSeat;
    public byte slideToSeat;

    /**
     * Null until loadSounds creates them; play hands a null player on to SoundPlayer.play, which
     * ignores it.
     */
    public Player dealSound;
    public Player betSound;
    public Player winSound;
    public Player lossSound;
    public Player shuffleSound;
    public Player blackjackSound;
}
