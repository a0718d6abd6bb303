final class Board {
    private GameCanvas2 game;

    public Channel[]  channels = new Channel[3];
    public CellTable  cells    = new CellTable();
    public int        seed;                       // LCG state for this round
    public byte       tier;
    public byte       mode;
    public byte       step;                       // index of the pair in 'picked' filled in mode 4
    public int        score;
    public byte       firstOpponent;
    public byte       secondOpponent;
    public int        place;
    public boolean    ready = false;

    public byte[]     picked;                     // mode 4: cells already handed out (two per step)
    public byte[]     handsPerStep;

    // clamps tier and mode, then seeds the round and sets up the channels
    public final void start(byte tier, byte mode) {
        // Tier has no upper clamp here; the game tables indexed by tier must cover every value
        // passed in.
        if (tier < 0) tier = 0;
        if (mode < 0) mode = 0;
        if (mode > 4) mode = 4;

        this.tier = tier;
        this.mode = mode;
        // Mode 1 always uses tier 0 flags, but setupChannel still receives the requested tier for
        // the deck count lookup.
        if (mode == 1) this.tier = 0;

        // Masking keeps the seed non-negative, so seed >> 8 and the later % operations never give
        // negative results.
        seed = (int)(Channel.now() & 0x7fffffffL);
        cells.refresh();
        cells.applyLevelScores();
        setupChannel(tier, mode, 0);
        // Modes 1, 2 and 4 set up only channel 0.
        if (mode == 0 || mode == 3) {
            setupChannel(tier, mode, 1);
            setupChannel(tier, mode, 2);
        }
    }

    Board() {
        for (int i = 0; i < 3; i++) {
            channels[i] = new Channel();
        }
        picked = new byte[6];
        handsPerStep = new byte[3];
    }

    public final void init(GameCanvas2 g) {
        game = g;
        for (int i = 0; i < 3; i++) {
            channels[i].setGame(game);
        }
        cells.init(game);
        handsPerStep[0] = 10;
        handsPerStep[1] = 15;
        handsPerStep[2] = 20;
        firstOpponent = 0;
        secondOpponent = 0;
        place = 1;
        // Zero means a free pick slot; pickSlot never returns 0 for a real cell because the band
        // starts at 1.
        picked[0] = 0; picked[1] = 0; picked[2] = 0;
        picked[3] = 0; picked[4] = 0; picked[5] = 0;
        reset();
    }

    public final void reset() {
        cells.refresh();
        for (int i = 0; i < 3; i++) channels[i].reset();
        // -1 marks "no round"; tier-indexed calls are only valid after start().
        tier = -1;
        mode = -1;
        step = 0;
        place = 1;
    }

    public final int casinoFee(int diff) { return game.casinoFees[diff]; }

    private int minBetOf(int diff) { return game.casinoMinBet[diff]; }

    private int maxBetOf(int diff) { return game.casinoMaxBet[diff]; }

    public final int minBankroll() { return game.casinoMinBank[tier]; }

    // minimum and maximum bet for the current tier
    public final int currentMinBet() { return minBetOf(tier); }
    public final int currentMaxBet()      { return maxBetOf(tier); }

    public final void fillRules(PlayerStats ps) {
        ps.clear();
        ps.deckCount = game.casinoDecks[tier][0];

        // per-tier flags are packed as bit masks indexed by tier
        ps.dealerHitsSoft17   = (byte)((120 >> tier) & 1);
        ps.pitch  = (byte)((  5 >> tier) & 1);
        ps.doubleAfterSplit = (byte)((31  >> tier) & 1);
        ps.noHoleCard    = (byte)((  3 >> tier) & 1);
        // Example: tier 2 gives (42272 >> 4) & 3 = 2642 & 3 = 2.
        ps.doubleRestriction  = (byte)((42272 >> (tier << 1)) & 3); // two bits per tier
        ps.mute   = (byte)((171 >> tier) & 1);

        ps.minBet.value = minBetOf(tier);
        ps.maxBet.value = maxBetOf(tier);
    }

    // fills info for the given player, region and note; out-of-range indices leave it cleared
    public final void fillInfo(int player, int region, int note, Info info) {
        // While the channels are locked, info is left untouched, not even cleared.
        if (Channel.isLocked()) {
            return;
        }
        info.clear();
        if (player < 0) return;
        if (player >= 3) return;
        if (region < 0) return;
        if (region >= 3) return;
        if (note < 0) return;
        if (note >= 4) return;
        Channel ch       = channels[player];
        Region region_rec = ch.regions[region];

        // The result is discarded; only the call itself is kept.
        ch.deck.getTrueCount();
        info.dealerTotal = ch.dealerHand.total();
        info.noteCount = region_rec.noteCount();
        if (note < region_rec.noteCount()) {
            Note note_rec = region_rec.notes[note];

            info.cardCount    = note_rec.cardCount;
            info.hardTotal     = note_rec.adviceHardTotal();
            info.soft  = note_rec.isSoft();
            info.dealerUpRank = 0;
            if (ch.dealerHand.cardCount > 0) info.dealerUpRank = ch.dealerHand.rankAt(0);
            info.firstRank = (note_rec.cardCount > 0) ? note_rec.rankAt(0) : 0;
            info.secondRank = (note_rec.cardCount > 1) ? note_rec.rankAt(1) : 0;
            info.blackjack = note_rec.isBlackjack();
            info.isCurrent = 0;
            // Only note 0 can be current, and only when its total is non-zero.
            if (note_rec.total() != 0 && note == 0)
                info.isCurrent = 1;
            info.finished = note_rec.finished;
            info.splitAces = 0;
            if ((note_rec.fromSplit != 0) && (note_rec.cardCount > 0) && (1 == note_rec.rankAt(0)))
                info.splitAces = 1;
        } else {
            info.cardCount     = 0;
            info.hardTotal      = 0;
            info.soft   = 0;
            info.dealerUpRank = 0;
            info.firstRank     = 0;
            info.secondRank     = 0;
            info.blackjack      = 0;
            info.isCurrent = 0;
            info.finished    = 0;
            info.splitAces   = 0;
        }
        info.bet.value = 0;
        if (note < region_rec.noteCount()) {
            Note note_rec = region_rec.notes[note];
            info.bet.value = note_rec.bet.value;
        }
        
        if (4 == mode) {
        	// In mode 4 every info query also recomputes the place.
        	updatePlace();
        }
    }

    // picks a cell number from the current tier's band of ten that no
    // channel region (and in mode 4 no earlier pick) uses yet; 0 if none found
    public final byte pickSlot() {
        // Tiers pair into bands of ten: tiers 1 and 2 give 1..10, tiers 3 and 4 give 11..20. Tier
        // 0 also gives 1..10 because integer division truncates toward zero.
        int lo = 1 + ((tier - 1) / 2) * 10;
        int hi = lo + 9;
        int tries = 0;
        while (tries < 200) {
            // The & binds looser than + in Java, so the whole LCG result is masked to 31 bits.
            seed = seed * 1664525 + 1013904223 & 0x7fffffff;
            int r   = seed >> 8;             //  drop the LCG's weak low bits
            // probe upwards from a random start within the band
            for (int pick = lo + r % (hi - lo + 1); pick <= hi; pick++) {
                boolean used = false;
                for (int i = 0; i < 3 && !used; i++) {
                    Channel ch    = channels[i];
                    for (int c = 0; c < 3; c++) {
                        if (pick == ch.regions[c].occupant) { used = true; break; }
                    }
                }
                if (mode == 4) {
                    for (int k = 0; k < 6; k++) {
                        if (picked[k] == pick) { used = true; break; }
                    }
                }
                // modes 0 and 3: a candidate whose chips fell below five minimum bets is reset to the maximum bet
                if (mode == 0 || 3 == mode) {
                    // This reset runs for every probed candidate, used or not, before the used
                    // test.
                    if (cells.cells[pick].chips.value < 5 * currentMinBet())
                        cells.cells[pick].chips.value = currentMaxBet();
                }
                if (!used) {
                    // mode 4: remember the pick in the first free slot of the current step's pair
                    if (mode == 4) {
                        // Each step owns slots 2*step and 2*step+1; with 6 entries, step must stay
                        // below 3.
                        if (picked[step << 1] == 0) picked[step << 1] = (byte)pick;
                        else                        picked[(step << 1) + 1] = (byte)pick;
                    }
                    return (byte)pick;
                }
            }
            tries++;
        }
        // 200 failed draws give 0, which callers must treat as "no cell".
        return 0;
    }

    // index of the first active channel, or -1
    public final int findActive() {
        int found = -1;
        for (int i = 0; i < 3; i++)
            if (channels[i].active != 0) { found = i; break; }
        return found;
    }

    // marks the channel active and records which of its regions is the open one
    public final void activate(int idx) {
        Channel ch = channels[idx];
        ch.active = 1;

        int available = 0;
        // Blocked regions are counted as unavailable; any non-zero value counts as blocked.
        for (int i = 0; i < 3; i++)
            if (ch.regions[i].blocked == 0) available++;
        if (available == 1) {
            for (int i = 0; i < 3; i++) {
                if (ch.regions[i].blocked != 0)
                    continue;
                // If exactly one region is open, it is set to cell 45 and its index is stored in
                // the controller's slot.
                ch.regions[i].occupant = 45;
                game.controller.slot = (byte)i;
            }
        } else {
            if (ch.regions[1].blocked == 0) {
                game.controller.slot = 1;
            } else {
                game.controller.slot = 0;
            }
        }
    }

    private void setupChannel(byte tier, byte mode, int channel) {
        Channel   ch    = channels[channel];
        PlayerStats ps      = ch.rules;
        CardDeck  deck  = ch.deck;

        // the deck count comes from the requested tier, the flags from the current one
        byte deckCount = game.casinoDecks[tier][channel];
        ps.deckCount = deckCount;
        ps.dealerHitsSoft17   = (byte)((120   >> this.tier) & 1);
        ps.pitch  = (byte)((5     >> this.tier) & 1);
        ps.doubleAfterSplit = (byte)((31    >> this.tier) & 1);
        ps.noHoleCard    = (byte)((3     >> this.tier) & 1);
        ps.doubleRestriction  = (byte)((42272 >> (this.tier << 1)) & 3);
        ps.mute   = (byte)((171 >> this.tier) & 1);
        ps.minBet.value = minBetOf(this.tier);
        ps.maxBet.value = maxBetOf(this.tier);

        deck.shuffleAndSave(deckCount);

        // channels 0 and 1 keep one random region open and block the other two
        seed = seed * 1664525 + 1013904223 & 0x7fffffff;
        int r   = seed >> 8;
        // Regions 0 to 2 are equally likely to stay open; channel 2 draws the number but never
        // uses it.
        int openRegion = r % 3;
        if (channel == 0) {
            for (int i = 0; i < 3; i++) {
                if (i != openRegion) ch.regions[i].blocked = 1;
            }
        } else if (channel == 1) {
            for (int i = 0; i < 3; i++) {
                if (i != openRegion) ch.regions[i].blocked = 1;
            }
        }

        // mode 1: all regions open
        if (mode == 1) {
            ch.regions[0].blocked = 0;
            ch.regions[1].blocked = 0;
            ch.regions[2].blocked = 0;
            if (channel == 0)
                ch.regions[1].occupant = 45;
        }

        // mode 4: the first blocked region gets firstOpponent, later blocked ones secondOpponent,
        // open regions get 45; then every region's cell's chips are raised
        if (mode == 4) {
            int s = 0;
            // Only the first blocked region takes firstOpponent; any later blocked region takes
            // secondOpponent.
            for (; s < 3; s++) {
                if (ch.regions[s].blocked == 0) continue;
                ch.regions[s].occupant = firstOpponent;
                for (int k = s + 1; k < 3; k++) {
                    if (ch.regions[k].blocked != 0) ch.regions[k].occupant = secondOpponent;
                }
                break;
            }
            for (int k = 0; k < 3; k++) {
                if (ch.regions[k].blocked == 0) ch.regions[k].occupant = 45;
            }
            // at least 2000
            for (int k = 0; k < 3; k++) {
                int v = minBetOf(this.tier) * 200;
                if (v < 2000) v = 2000;
                // Example: a minimum bet of 8 gives 1600, raised to 2000; a minimum bet of 15 gives
                // 3000.
                cells.cells[ch.regions[k].occupant].chips.value = v;
            }
        }

        // Tags run 0x29, 0x2A and 0x2B for channels 0 to 2.
        ch.dealerCell = (byte)(channel + 0x29);
    }

    // 1 plus one for each slot whose chips exceed those of cell 45
    public final void updatePlace() {
    	byte[] shown = new byte[3];
        int[] vals = new int[3];
        int m = 1;

        place = 1;
        
        shown[0] = firstOpponent;
        shown[1] = 45;
        shown[2] = secondOpponent;
        for (int i = 0; i < 3; i++) vals[i] = cells.cells[shown[i]].chips.value;
        // Example: bounds 3000, 2000 and 2500 for firstOpponent, 45 and secondOpponent give a place of 3.
        if (vals[0] > vals[1]) m++;
        if (vals[2] > vals[1]) m++;
        place = m;        
    }

}
