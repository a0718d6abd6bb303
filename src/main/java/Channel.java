/**
 * A blackjack table: three seats, the dealer's hand, the shoe and the table's rules; tick runs
 * its rounds. The static side holds the game clock, the start-up of the MIDlet and the lock
 * guard.
 */
final class Channel {
    private GameCanvas2 game;

    public Region[] regions = new Region[3];
    public Note dealerHand = new Note();
    public CardDeck deck = new CardDeck();
    public PlayerStats rules = new PlayerStats();

    /** 1 = the human plays at this table. */
    public byte active;
    /** 1 = the human joins this table by itself (modes 1, 2, 4). */
    public byte joined;
    /** Non-zero while a round with the human runs here. */
    public byte busy;
    /** Round state: 7..10 betting, 24..32 playing. */
    public byte state;
    public byte focusSeat = -1;
    public byte focusRow = -1;
    public byte messageSeat = -1;
    public byte messageRow;
    public int messageId;
    /** Hands dealt at this table. */
    public byte count;
    /** The dealer's cell. */
    public byte dealerCell;
    /**
     * Lessons (mode 1): position counts the cards dealt since the lesson began; history holds
     * one checkpoint (the position) per hand start. GameController's back key moves position back
     * to the last checkpoint or pops one and sets replayRequest to -1; tick then replays that hand.
     */
    public int historyCount;
    public int[] history = new int[64];
    public int position;
    public byte replayRequest;
    /** Milliseconds before the engine's next step. */
    public int timer;
    /** Seat and hand the engine works on; group unused; overlayOpen 1 while the step's overlay is open. */
    public byte currentSeat;
    public byte currentHand;
    public byte group;
    public byte overlayOpen;
    /** Last bet of each seat (the bet chooser starts there); targets unused. */
    public int[] lastBets = new int[3];
    public int[] targets = new int[3];

    public Channel() {
        for (int i = 0; i < 3; i++)
            regions[i] = new Region();
    }

    public Channel(GameCanvas2 game) {
        this.game = game;
    }

    /** Starts the MIDlet: allocation first, then the display and the first menu. */
    public final void boot() {
        // initApp must run before launchApp.
        game.initApp();
        game.launchApp();
    }

    public static long now() {
        return System.currentTimeMillis();
    }

    /** Nothing in the game locks the tables, so this reports no lock. */
    public static boolean isLocked() {
        // Because this always returns false, the isLocked() check in tick never stops a table.
        return false;
    }

    public final void setGame(GameCanvas2 game) {
        this.game = game;
        deck.setGame(game);
    }

    // Round states. TableView reads 7..10 (betting) and 24..32 (playing); the others are free.
    static final byte IDLE = 0, BET = 7, HUMAN_BET = 8, BETS_SHOWN = 10, DEAL = 11, INSURANCE = 12,
            PEEK = 13, PLAY = 24, HUMAN_TURN = 25, AI_TURN = 26, DEALER = 33, SETTLE = 34, CLEANUP = 35;
    // Sound ids queued in GameCanvas2.queuedSound.
    static final int SND_DEAL = 1, SND_BET = 2, SND_WIN = 3, SND_LOSS = 4, SND_SHUFFLE = 5, SND_BLACKJACK = 6;
    // Strings (table 0) the engine shows.
    static final int MSG_SHUFFLE = 140, MSG_BLACKJACK = 141, MSG_BUST = 142, MSG_WIN = 143, MSG_PUSH = 144,
            MSG_LOSE = 145, MSG_INSURANCE = 146, MSG_DEALER_BJ = 147, MSG_DEALER_BUST = 150,
            MSG_EVEN_MONEY = 151, MSG_INSURANCE_PAYS = 152, MSG_NO_CHIPS = 153;

    /** True while messageBox.text holds a result this table wrote. */
    private boolean textShown;
    /** This table's index in board.channels, as the last tick passed it. */
    private int tableIndex;
    /** Board mode 1 (lessons), as the last tick saw it. */
    private boolean lesson;
    /**
     * Mode 1, one entry per checkpoint in history: the order of the lesson shoe (0 = the order
     * shuffleAndSave kept in deck.discards, else the seed that re-shuffled it), the cards drawn
     * from that shoe and the human's chips at the start of the hand.
     */
    private int[] shoeSeeds = new int[64], shoeDepths = new int[64], chipsAt = new int[64];
    /** Mode 1: order of the shoe in play (see shoeSeeds). */
    private int shoeSeed;

    /**
     * Empties the table: seats, hands, dealer hand, round state and the tutorial history. The
     * shoe, the rules, the board's tier and mode are left alone.
     */
    public final void reset() {
        for (int i = 0; i < 3; i++) {
            Region r = regions[i];
            r.occupant = 0;
            r.blocked = 0;
            r.moving = 0;
            r.highlight = 0;
            r.handCount = 0;
            r.insurance.value = 0;
            for (int k = 0; k < 4; k++)
                r.notes[k].clear();
        }
        dealerHand.clear();
        active = joined = busy = state = count = 0;
        focusSeat = focusRow = messageSeat = -1;
        messageRow = 0;
        messageId = 0;
        historyCount = 0;
        for (int i = 0; i < history.length; i++)
            history[i] = -1;
        position = 0;
        replayRequest = 0;
        timer = 0;
        currentSeat = currentHand = group = overlayOpen = 0;
        for (int i = 0; i < 3; i++)
            lastBets[i] = targets[i] = 0;
        textShown = false;
        shoeSeed = 0;
    }

    /**
     * One frame of the round engine (called by GameTicker for every table, or only for the busy
     * one). Each step waits `timer` ms; the overlays the human answers (bet chooser, insurance
     * question, Hit/Stand/Double/Split, sit prompt) are polled every frame and reopened when
     * found closed, so a restored game carries on from its saved state.
     *
     * 0 idle: seats AIs, asks the human to sit, pauses between rounds; then shoe check, count++.
     * 7 bets seat by seat (8: the human's, through betChooser); 10 bets shown.
     * 11 deal: two cards each, the dealer's second face down (none with noHoleCard).
     * 12 insurance / even money for the human's hands on a dealer ace; 13 peek for blackjack.
     * 24 next hand to play (25 the human's through actionButtons, 26 an AI's through the advice).
     * 33 dealer reveals and draws; 34 settles hand by hand; 35 discards and returns to 0.
     * Mode 1 (lessons): the human alone in seat 1, no computer players; a checkpoint at each
     * hand's start, no discards (the saved shoe order stays replayable); replayRequest -1 replays.
     * Mode 2 (hand trainer): no round; the table only holds the hand the keypad builds.
     */
    public final void tick(GameController c, long elapsed, int index) {
        Board b = c.board;
        tableIndex = index;
        if (joined != 0 && active == 0)
            b.activate(index);
        lesson = b.mode == 1;
        if (b.mode == 2 && active != 0)
            trainer(c, index);
        int min = rules.minBet.value;
        // With min <= 0 the engine stops, which also keeps max / min in aiBet defined.
        if (b.mode < 0 || b.mode == 2 || min <= 0 || isLocked())
            return;
        // This runs before the state switch, so the same frame carries on at BET with the restored
        // shoe.
        if (lesson && replayRequest == -1)
            replay(c);
        Slot[] cells = b.cells.cells;
        // idle runs every IDLE frame, even while the timer counts down, so seats refill and the
        // sit prompt stays open.
        if (state == IDLE && !idle(c, index))
            return;
        // An overshoot past zero is dropped, not carried into the next step.
        if (timer > 0) {
            timer -= (int) elapsed;
            if (timer > 0)
                return;
            timer = 0;
        }
        switch (state) {
            case IDLE:
                if (!occupied())
                    return;
                // In mode 4, a step out of range or already fully played starts no new round.
                if (b.mode == 4 && (b.step < 0 || b.step >= b.handsPerStep.length || count >= b.handsPerStep[b.step])) {
                    tournamentStepEnded(c);
                    return;
                }
                say(c, -1, 0, 0);
                // The shoe is rebuilt before checkpoint, so the checkpoint records the new seed
                // and a depth of 0. The chips are refilled first, so chipsAt holds the refilled
                // amount.
                boolean shuffled = lesson && lessonShoe();
                if (!lesson)
                    deck.checkReshuffle();
                count++;
                // Cell 45 is the human's. In a lesson its chips are refilled at the first hand and
                // whenever they fall below the minimum.
                if (lesson && (historyCount == 0 || cells[45].chips.value < min))
                    cells[45].chips.value = CellTable.scoreFor(45);   // a lesson's chips never run out
                if (lesson)
                    checkpoint(c);
                // busy is set only when the human is seated with at least the minimum.
                busy = (byte) (humanSeated() && cells[45].chips.value >= min ? 1 : 0);
                currentSeat = 0;
                overlayOpen = 0;
                state = BET;
                // Either the deck's own reshuffle or a rebuilt lesson shoe shows the shuffle
                // message for 1.2 s.
                if (deck.takeShuffled() != 0 || shuffled) {
                    say(c, -1, 0, MSG_SHUFFLE);
                    sound(c, SND_SHUFFLE);
                    timer = 1200;
                }
                return;
            case BET:
                say(c, -1, 0, 0);
                for (; currentSeat < 3; currentSeat++) {
                    Region r = regions[currentSeat];
                    // Seats that already hold a hand are skipped, so returning from HUMAN_BET does
                    // not bet a seat twice. Seats short of the minimum are skipped too.
                    if (r.occupant == 0 || r.handCount != 0 || cells[r.occupant].chips.value < min)
                        continue;
                    if (r.occupant == 45) {
                        state = HUMAN_BET;
                        overlayOpen = 0;
                        return;
                    }
                    placeBet(c, r, aiBet(c, index, r.occupant));
                    // The return skips the loop's increment, so the seat is passed here.
                    currentSeat++;
                    timer = 300;
                    return;
                }
                // With no bets placed, the round goes straight to cleanup.
                state = inRound() ? BETS_SHOWN : CLEANUP;
                timer = 800;
                return;
            case HUMAN_BET: {
                Region r = regions[currentSeat];
                Pose p = c.betChooser;
                // The human's ceiling is the lower of the table limit and the chips.
                int max = Math.min(rules.maxBet.value, cells[45].chips.value);
                if (r.occupant != 45 || max < min) {
                    p.reset();
                    state = BET;
                    return;
                }
                p.min = min;
                p.max = max;
                p.step = min;
                // The chooser is reset once on entry; later frames only poll it.
                if (overlayOpen == 0) {
                    p.reset();
                    overlayOpen = 1;
                }
                if (p.done != 0) {
                    int bet = p.selection;
                    p.reset();
                    overlayOpen = 0;
                    // The chosen bet is clamped into min..max.
                    placeBet(c, r, bet < min ? min : bet > max ? max : bet);
                    currentSeat++;
                    state = BET;
                    timer = 300;
                } else if (p.active == 0) {
                    // A closed chooser is reopened at this seat's last bet, clamped.
                    int bet = lastBets[currentSeat];
                    p.selection = bet < min ? min : bet > max ? max : bet;
                    p.activate();
                }
                return;
            }
            case BETS_SHOWN:
                state = DEAL;
                return;
            case DEAL:
                // One card per frame: pass 0 gives each seated hand its first card and then the
                // dealer, and pass 1 the second. Testing cardCount against pass lets a restored
                // game resume mid-deal.
                for (int pass = 0; pass < 2; pass++) {
                    for (int i = 0; i < 3; i++) {
                        Note n = regions[i].notes[0];
                        if (regions[i].handCount > 0 && n.cardCount == pass) {
                            n.push(draw());
                            dealt(c, 350);
                            return;
                        }
                    }
                    if (dealerHand.cardCount == pass && (pass == 0 || rules.noHoleCard == 0)) {
                        // The dealer's second card comes from next() without 0x40, so it lies face
                        // down until PEEK or dealer() sets that bit.
                        dealerHand.push(pass == 0 ? draw() : next() & 0x3F);
                        dealt(c, 350);
                        return;
                    }
                }
                state = INSURANCE;
                currentSeat = 0;
                overlayOpen = 0;
                return;
            case INSURANCE:
                if (dealerHand.rankAt(0) == 1 && askInsurance(c, index))
                    return;
                state = PEEK;
                return;
            case PEEK: {
                int up = dealerHand.rankAt(0);
                state = PLAY;
                // This reads as cardCount < 2 || (up != 1 && up < 10): the peek runs only with two
                // cards and an ace or a rank of 10 or more showing.
                if (dealerHand.cardCount < 2 || up != 1 && up < 10)
                    return;
                if (dealerHand.total() == 21) {
                    dealerHand.cards[1] |= 0x40;
                    say(c, -1, 0, MSG_DEALER_BJ);
                    state = SETTLE;
                    timer = 1500;
                    return;
                }
                for (int i = 0; i < 3; i++)
                    regions[i].insurance.value = 0;      // no blackjack: insurance lost
                timer = 500;
                return;
            }
            case PLAY:
                play(c, index);
                return;
            case HUMAN_TURN: {
                HudButton h = c.actionButtons;
                if (overlayOpen == 0) {
                    h.clearState();
                    overlayOpen = 1;
                }
                if (h.isPressed() != 0) {
                    int choice = h.selection;
                    h.clearState();
                    overlayOpen = 0;
                    act(c, index, choice);
                    return;
                }
                // The buttons are refreshed every frame for the current seat and hand before they
                // are reopened.
                h.updateState(c, index, currentSeat, currentHand);
                h.activate();
                return;
            }
            case AI_TURN:
                b.fillInfo(index, currentSeat, currentHand, c.handInfo);
                c.strategy.apply(rules, cells[regions[currentSeat].occupant], c.handInfo, c.advice);
                act(c, index, c.advice.recommended);
                return;
            case DEALER:
                dealer(c, index);
                return;
            case SETTLE:
                settle(c, index);
                return;
            default:
                cleanup(c, index);
                return;
        }
    }

    /**
     * Mode 4: called every idle frame once count has reached handsPerStep[step]; no further round
     * starts. The menus decide the places, the next step and the prizes.
     */
    public final void tournamentStepEnded(GameController c) {
        c.canvas.menuCache.endTournamentStep();
    }

    /** Between rounds; false while the human is asked to sit (no round starts then). */
    private boolean idle(GameController c, int index) {
        Board b = c.board;
        Slot[] cells = b.cells.cells;
        int min = rules.minBet.value;
        boolean fill = b.mode == 0 || b.mode == 3;
        busy = 0;
        focusSeat = focusRow = -1;
        for (int i = 0; i < 3; i++) {
            Region r = regions[i];
            // In modes 0 and 3, a player below the minimum leaves, and an empty seat with blocked
            // set gets b.pickSlot().
            if (fill && r.occupant != 0 && cells[r.occupant].chips.value < min)
                r.occupant = 0;                     // an AI or the human without the minimum leaves
            if (fill && r.occupant == 0 && r.blocked != 0)
                r.occupant = b.pickSlot();
        }
        // The sit prompt appears only at the board's active table, when the human plays there and
        // is not yet seated.
        if (active == 0 || b.findActive() != index || humanSeated())
            return true;
        // Without the minimum the human is told so, and the round goes on without them.
        if (cells[45].chips.value < min) {
            messageId = MSG_NO_CHIPS;
            messageSeat = -1;
            return true;
        }
        int s = c.slot;
        // The prompt is offered only for a free, unblocked seat in 0..2, and never in lessons.
        if (b.mode == 1 || s < 0 || s > 2 || regions[s].occupant != 0 || regions[s].blocked != 0)
            return true;
        Flag f = c.sitPrompt;
        if (f.active == 0 || f.done != 0) {
            f.active = 1;
            f.done = 0;
        }
        // Returning false keeps the table idle until the prompt is answered.
        return false;
    }

    /** Asks the human's seats in turn (currentSeat) for insurance; false once every seat answered. */
    private boolean askInsurance(GameController c, int index) {
        PauseState q = c.insurancePrompt;
        Slot cell = c.board.cells.cells[45];
        for (; currentSeat < 3; currentSeat++) {
            Region r = regions[currentSeat];
            Note n = r.notes[0];
            // The stake is half the first hand's bet, rounded down, so a bet of 5 gives 2. Seats
            // that cannot pay it are skipped.
            int stake = n.bet.value / 2;
            if (r.occupant != 45 || r.handCount == 0 || stake <= 0 || cell.chips.value < stake)
                continue;
            if (overlayOpen == 0) {
                q.reset();
                // The prompt opens on choice 1; only choice 0 takes the insurance.
                q.choice = 1;
                q.active = 1;
                overlayOpen = 1;
            }
            if (q.done != 0) {
                if (q.choice == 0) {
                    cell.chips.value -= stake;
                    r.insurance.value = stake;
                    n.flags |= 1;
                    sound(c, SND_BET);
                }
                q.reset();
                overlayOpen = 0;
                // continue moves on to the next seat in the same frame.
                continue;
            }
            // A hand with blackjack is offered even money instead.
            q.question = c.canvas.strings.readString(0, n.isBlackjack() != 0 ? MSG_EVEN_MONEY : MSG_INSURANCE);
            q.active = 1;
            return true;
        }
        return false;
    }

    /** Finds the next unfinished hand (seat 0 first) and plays its automatic steps. */
    private void play(GameController c, int index) {
        say(c, -1, 0, 0);
        int s = 0;
        int j = 0;
        for (; s < 3; s++) {
            Region r = regions[s];
            // The loop has an empty body: it stops at the first unfinished hand of seat s.
            for (j = 0; j < r.handCount && r.notes[j].finished != 0; j++) {
            }
            if (j < r.handCount)
                break;
        }
        if (s == 3) {
            focusSeat = focusRow = -1;
            state = DEALER;
            return;
        }
        Region r = regions[s];
        Note n = r.notes[j];
        currentSeat = focusSeat = (byte) s;
        currentHand = focusRow = (byte) j;
        if (n.cardCount < 2) {                    // a split hand takes its second card
            n.push(draw());
            dealt(c, 450);
            return;
        }
        if (n.isBlackjack() != 0) {
            n.finished = 1;
            say(c, s, j, MSG_BLACKJACK);
            sound(c, SND_BLACKJACK);
            timer = 1000;
            return;
        }
        int total = n.total();
        if (total > 21) {
            n.finished = 1;
            say(c, s, j, MSG_BUST);
            sound(c, SND_LOSS);
            timer = 1000;
            return;
        }
        if (total == 21 || n.fromSplit != 0 && n.rankAt(0) == 1) {   // 21, or split aces: one card each
            n.finished = 1;
            timer = 400;
            return;
        }
        overlayOpen = 0;
        if (r.occupant == 45) {
            state = HUMAN_TURN;
        } else {
            state = AI_TURN;
            timer = 700;
        }
    }

    /** Carries out 1 Hit, 2 Stand, 3 Double or 4 Split for the hand (currentSeat, currentHand). */
    private void act(GameController c, int index, int choice) {
        Region r = regions[currentSeat];
        Note n = r.notes[currentHand];
        Bound chips = c.board.cells.cells[r.occupant].chips;
        int bet = n.bet.value;
        state = PLAY;
        // Double only on the first two cards with chips to match; the hand gets exactly one card
        // and is finished.
        if (choice == 3 && n.cardCount == 2 && chips.value >= bet) {
            chips.value -= bet;
            n.bet.value += bet;
            n.push(draw());
            n.finished = 1;
            if (n.total() > 21) {
                say(c, currentSeat, currentHand, MSG_BUST);
                sound(c, SND_LOSS);
                timer = 1000;
            } else {
                dealt(c, 600);
            }
            return;
        }
        // Ranks are capped at 10, so any two ten-value cards split. A seat holds at most four
        // hands, the size of notes. The new hand takes the second card and gets another in play().
        if (choice == 4 && n.cardCount == 2 && r.handCount < 4 && chips.value >= bet
                && Math.min(n.rankAt(0), 10) == Math.min(n.rankAt(1), 10)) {
            Note m = r.notes[r.handCount];
            m.clear();
            m.push(n.pop());
            m.bet.value = bet;
            m.fromSplit = 1;
            n.fromSplit = 1;
            chips.value -= bet;
            r.handCount++;
            sound(c, SND_BET);
            timer = 400;
            return;
        }
        if (choice == 2) {
            n.finished = 1;
            timer = 300;
            return;
        }
        // Any other choice hits.
        n.push(draw());
        dealt(c, 450);
    }

    /** Reveals the hole card (or deals the second card) and draws to 17. */
    private void dealer(GameController c, int index) {
        Note d = dealerHand;
        say(c, -1, 0, 0);
        boolean live = false;          // a hand the dealer's total decides
        boolean pending = false;       // anything left that the dealer's second card decides
        for (int i = 0; i < 3; i++) {
            Region r = regions[i];
            if (r.insurance.value > 0)
                pending = true;
            for (int j = 0; j < r.handCount; j++) {
                if (r.notes[j].total() <= 21) {
                    pending = true;
                    if (r.notes[j].isBlackjack() == 0)
                        live = true;
                }
            }
        }
        // The hole card is turned over in a step of its own before any drawing, with a 700 ms
        // pause.
        if (d.cardCount >= 2 && (d.cards[1] & 0x40) == 0) {
            d.cards[1] |= 0x40;
            dealt(c, 700);
            return;
        }
        int total = d.total();
        // With noHoleCard the dealer takes a second card only while a bet still depends on it.
        // Beyond that it draws only while some non-blackjack hand stands at 21 or less.
        if (d.cardCount == 1 && pending
                || live && (total < 17 || total == 17 && d.isSoft() != 0 && rules.dealerHitsSoft17 != 0)) {
            d.push(draw());
            dealt(c, 700);
            return;
        }
        state = SETTLE;
        // The bust message shows only when a hand depended on the dealer's total.
        if (live && total > 21) {
            say(c, -1, 0, MSG_DEALER_BUST);
            timer = 1200;
        }
    }

    /** Pays one seat's insurance or one hand per call; then the round is cleaned up. */
    private void settle(GameController c, int index) {
        Board b = c.board;
        Note d = dealerHand;
        boolean dealerBj = d.isBlackjack() != 0;
        say(c, -1, 0, 0);
        for (int i = 0; i < 3; i++) {
            Region r = regions[i];
            if (r.handCount == 0)
                continue;
            Bound chips = b.cells.cells[r.occupant].chips;
            boolean human = r.occupant == 45;
            if (r.insurance.value > 0) {
                int stake = r.insurance.value;
                // The stake is cleared either way; without a dealer blackjack it is lost. Each
                // return settles one item, so the results show one at a time.
                r.insurance.value = 0;
                timer = 300;
                if (dealerBj) {
                    // A stake of 5 returns 15, the stake plus 2:1, and the message shows the 10
                    // won.
                    pay(chips, 3 * stake);
                    if (human)
                        sayAmount(c, index, i, 0, MSG_INSURANCE_PAYS, 2 * stake);
                    timer = human ? 1300 : 400;
                }
                return;
            }
            for (int j = 0; j < r.handCount; j++) {
                Note n = r.notes[j];
                // Hands that have a result are skipped, so the next call resumes at the next
                // unsettled hand.
                if (n.result != 0)
                    continue;
                int bet = n.bet.value;
                int total = n.total();
                int result;
                if (total > 21)
                    result = 3;
                else if (n.isBlackjack() != 0)
                    result = dealerBj ? 2 : 4;
                else if (dealerBj)
                    result = 3;
                else if (d.total() > 21 || total > d.total())
                    result = 1;
                else
                    result = total == d.total() ? 2 : 3;
                // Blackjack pays 3:2, rounded down: a bet of 5 wins 7 and 12 comes back. A loss
                // pays nothing because placeBet already took the stake.
                int won = result == 4 ? bet * 3 / 2 : result == 1 ? bet : 0;
                pay(chips, result == 3 ? 0 : bet + won);
                n.bet.value = 0;
                n.result = (byte) result;
                timer = 400;
                if (result == 2)
                    say(c, i, j, MSG_PUSH);
                if (human) {
                    timer = 1300;
                    if (result == 3)
                        say(c, i, j, MSG_LOSE);
                    else if (result != 2)
                        sayAmount(c, index, i, j, MSG_WIN, won);
                    sound(c, result == 3 ? SND_LOSS : result == 4 ? SND_BLACKJACK : SND_WIN);
                }
                return;
            }
        }
        // In mode 4, places are updated once every hand is settled.
        if (b.mode == 4)
            b.updatePlace();
        state = CLEANUP;
    }

    /** Discards every card (face-up bit masked) and clears hands, bets and messages. */
    private void cleanup(GameController c, int index) {
        for (int i = 0; i < 3; i++) {
            Region r = regions[i];
            for (int k = 0; k < 4; k++)
                discard(r.notes[k]);
            r.handCount = 0;
            r.insurance.value = 0;
        }
        discard(dealerHand);
        say(c, -1, 0, 0);
        focusSeat = focusRow = -1;
        currentSeat = currentHand = group = overlayOpen = 0;
        busy = 0;
        state = IDLE;
        // A one-second pause before the idle step.
        timer = 1000;
    }

    private void discard(Note n) {
        for (int i = 0; !lesson && i < n.cardCount; i++)   // lessons keep the saved shoe order
            deck.addDiscard(n.cards[i] & 0x3F);
        n.clear();
    }

    private void placeBet(GameController c, Region r, int bet) {
        Bound chips = c.board.cells.cells[r.occupant].chips;
        // The bet is capped at the chips, so they never go below 0 here.
        if (bet > chips.value)
            bet = chips.value;
        chips.value -= bet;
        r.notes[0].clear();
        r.notes[0].bet.value = bet;
        r.handCount = 1;
        lastBets[currentSeat] = bet;
        sound(c, SND_BET);
    }

    /**
     * An AI's bet: TimingCalculator's bet for the viewed table (it reads channels[c.seat]), else
     * one to three minimum bets by the AI's cell; always within the table limits.
     */
    private int aiBet(GameController c, int index, int cell) {
        int min = rules.minBet.value;
        int max = rules.maxBet.value;
        // min is positive here because tick returns when it is not, so max / min cannot divide by
        // zero. The fallback bets 1 to 3 minimums; cell 7 bets 2 * min.
        int bet = index == c.seat && max / min >= 10 ? c.aiBetting.computeAiBet(cell) : min * (1 + cell % 3);
        return bet > max ? max : bet < min ? min : bet;
    }

    private static void pay(Bound chips, int amount) {
        long v = (long) chips.value + amount;
        // The sum is taken in long and capped at 2,000,000,000, so large wins never overflow int.
        chips.value = v > 2000000000L ? 2000000000 : (int) v;
    }

    private int draw() {
        // 0x40 marks a card face up; masking with 0x3F strips it again.
        return next() | 0x40;
    }

    /** Draws the next card of the shoe; a lesson counts it in position. */
    private int next() {
        // Every card counts, the dealer's hole card included.
        if (lesson)
            position++;
        return deck.drawCard();
    }

    /**
     * Mode 1, at the start of each hand: pushes a checkpoint (position, shoe order and depth,
     * chips). A full stack drops its oldest entry.
     */
    private void checkpoint(GameController c) {
        int n = history.length;
        // With the stack full, the oldest entry of all four arrays is shifted out and the new one
        // lands in the last slot.
        if (historyCount >= n) {
            for (int i = 1; i < n; i++) {
                history[i - 1] = history[i];
                shoeSeeds[i - 1] = shoeSeeds[i];
                shoeDepths[i - 1] = shoeDepths[i];
                chipsAt[i - 1] = chipsAt[i];
            }
            historyCount = n - 1;
        }
        history[historyCount] = position;
        shoeSeeds[historyCount] = shoeSeed;
        // Cards drawn so far, taking a full shoe as deckCount * 52; six decks with 250 left give
        // 62.
        shoeDepths[historyCount] = deck.deckCount * 52 - deck.size;
        chipsAt[historyCount++] = c.board.cells.cells[45].chips.value;
    }

    /**
     * Mode 1: a shoe running low is not reshuffled by CardDeck (its seed cannot be replayed) but
     * rebuilt from the saved order with a new, recorded seed. True when it was.
     */
    private boolean lessonShoe() {
        // The shoe is rebuilt below max(deckCount * 17, 20) cards: under 102 with six decks, under
        // 20 with one.
        if (deck.size >= Math.max(deck.deckCount * 17, 20))
            return false;
        // The mask and |1 keep the seed positive and odd, so it is never 0, which would mean the
        // unshuffled saved order. From seed 0 the first value is 1013904223.
        shoeSeed = (shoeSeed * 1664525 + 1013904223 & 0x7FFFFFFF) | 1;
        rebuild(shoeSeed, 0);
        return true;
    }

    /** The lesson shoe: the saved order, shuffled by seed unless 0, with depth cards drawn. */
    private void rebuild(int seed, int depth) {
        CardDeck d = deck;
        // restoreDeck puts back the saved order; seed 0 leaves it unshuffled.
        d.restoreDeck(d.deckCount);
        for (int i = d.size - 1; seed != 0 && i > 0; i--) {
            // + binds before &, so the mask clears only the sign bit of the sum and r stays in
            // 0..i. The same seed always gives the same order, which replay relies on.
            seed = seed * 1664525 + 1013904223 & 0x7FFFFFFF;
            int r = (seed >> 8) % (i + 1);
            short t = d.cards[i];
            d.cards[i] = d.cards[r];
            d.cards[r] = t;
        }
        // Drawing the cards again, rather than moving an index, keeps the deck's running count in
        // step with the replayed position.
        while (depth-- > 0)
            d.drawCard();                 // the running count follows the cards again
    }

    /**
     * Mode 1 after the back key (GameController 1700 set replayRequest to -1 and position to the
     * last checkpoint): the table as it was at the start of that hand, the same shoe, count and
     * chips, no hands, bets, messages or open overlays; the hand starts again with the bet, so
     * it is dealt the same cards.
     */
    private void replay(GameController c) {
        // The newest checkpoint is replayed; with none, the request is only cleared.
        int k = historyCount - 1;
        replayRequest = 0;
        if (k < 0)
            return;
        shoeSeed = shoeSeeds[k];
        rebuild(shoeSeed, shoeDepths[k]);
        position = history[k];
        c.board.cells.cells[45].chips.value = chipsAt[k];
        for (int i = 0; i < 3; i++) {
            Region r = regions[i];
            for (int j = 0; j < 4; j++)
                r.notes[j].clear();
            r.handCount = 0;
            r.insurance.value = 0;
        }
        dealerHand.clear();
        c.betChooser.reset();
        c.actionButtons.clearState();
        c.insurancePrompt.reset();
        say(c, -1, 0, 0);
        focusSeat = focusRow = -1;
        currentSeat = currentHand = overlayOpen = 0;
        count = (byte) historyCount;
        busy = (byte) (humanSeated() && chipsAt[k] >= rules.minBet.value ? 1 : 0);
        // BET skips IDLE, so count is not raised again and no new checkpoint is pushed for the
        // replayed hand.
        state = BET;
        timer = 300;
    }

    /**
     * Mode 2 (hand trainer): no round runs; the human's seat holds the hand the keypad builds,
     * counted as one hand so that fillInfo and the advice read it.
     */
    private void trainer(GameController c, int index) {
        int s = c.slot;
        // This acts only at the viewed table and only for a seat in 0..2.
        if (index != c.seat || s < 0 || s > 2)
            return;
        // The human takes the seat (cell 45) with one hand, so fillInfo reads it.
        regions[s].occupant = 45;
        regions[s].handCount = 1;
    }

    private void dealt(GameController c, int ms) {
        sound(c, SND_DEAL);
        timer = ms;
    }

    /** Queues a sound effect, only for the table on screen. */
    private void sound(GameController c, int id) {
        // Only the table on screen queues sounds, and a later call in the same frame overwrites an
        // earlier one.
        if (tableIndex == c.seat)
            c.canvas.queuedSound = id;
    }

    /** Shows string id at hand (seat, row) or, with seat -1, at the centre; 0 clears. */
    private void say(GameController c, int seat, int row, int id) {
        messageId = id;
        messageSeat = (byte) seat;
        messageRow = (byte) (seat < 0 ? 0 : row);
        // The shared text is cleared only if this table wrote it, so another table's text stays.
        if (textShown) {
            c.messageBox.text.setLength(0);
            textShown = false;
        }
    }

    /** As say, with %0 filled in; shown through messageBox.text on the human's table only. */
    private void sayAmount(GameController c, int index, int seat, int row, int id, int amount) {
        say(c, seat, row, 0);
        // Other tables are left with messageId 0 and no text; the amount text is built only for
        // the active table.
        if (c.board.findActive() != index)
            return;
        String s = c.canvas.strings.readString(0, id);
        int p = s.indexOf("%0");
        StringBuffer t = c.messageBox.text;
        t.setLength(0);
        // Only the first %0 is replaced; a template without one is shown as it is.
        if (p < 0)
            t.append(s);
        else
            t.append(s.substring(0, p)).append(amount).append(s.substring(p + 2));
        textShown = true;
    }

    private boolean humanSeated() {
        return regions[0].occupant == 45 || regions[1].occupant == 45 || regions[2].occupant == 45;
    }

    private boolean occupied() {
        return regions[0].occupant != 0 || regions[1].occupant != 0 || regions[2].occupant != 0;
    }

    private boolean inRound() {
        return regions[0].handCount != 0 || regions[1].handCount != 0 || regions[2].handCount != 0;
    }
}
