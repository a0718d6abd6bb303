final class Board {
    private GameCanvas2 game;

    public Channel[]  channels = new Channel[3];
    public CellTable  cells    = new CellTable();
    public int        seed;                       // LCG state for this round
    public byte       tier;
    public byte       mode;
    public byte       step;                       // index of the pair in 'picked' filled in mode 4
    public int        score;
    public byte       lowSlot;
    public byte       highSlot;
    public int        multiplier;
    public boolean    ready = false;

    public byte[]     picked;                     // mode 4: cells already handed out (two per step)
    public byte[]     thresholds;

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
        thresholds = new byte[3];
    }

    public final void init(GameCanvas2 g) {
        game = g;
        for (int i = 0; i < 3; i++) {
            channels[i].setGame(game);
        }
        cells.init(game);
        thresholds[0] = 10;
        thresholds[1] = 15;
        thresholds[2] = 20;
        lowSlot = 0;
        highSlot = 0;
        multiplier = 1;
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
        multiplier = 1;
    }

    public final int baseValue(int diff) { return game.casinoFees[diff]; }

    private int minBetOf(int diff) { return game.casinoMinBet[diff]; }

    private int maxBetOf(int diff) { return game.casinoMaxBet[diff]; }

    public final int maxValue() { return game.casinoMinBank[tier]; }

    // minimum and maximum bet for the current tier
    public final int currentThreshold() { return minBetOf(tier); }
    public final int currentStep()      { return maxBetOf(tier); }

    public final void fillVoice(PlayerStats ps) {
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

        ps.attackBound.value = minBetOf(tier);
        ps.decayBound.value = maxBetOf(tier);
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
        ch.deck.getValue();
        info.flagTotal = ch.spareNote.total();
        info.noteCount = region_rec.noteCount();
        if (note < region_rec.noteCount()) {
            Note note_rec = region_rec.notes[note];

            info.sides    = note_rec.cardCount;
            info.type     = note_rec.type();
            info.hasFlag  = note_rec.hasFlag();
            info.flagValue = 0;
            if (ch.spareNote.cardCount > 0) info.flagValue = ch.spareNote.sideAt(0);
            info.side0 = (note_rec.cardCount > 0) ? note_rec.sideAt(0) : 0;
            info.side1 = (note_rec.cardCount > 1) ? note_rec.sideAt(1) : 0;
            info.kind = note_rec.kind();
            info.isCurrent = 0;
            // Only note 0 can be current, and only when its total is non-zero.
            if (note_rec.total() != 0 && note == 0)
                info.isCurrent = 1;
            info.marked = note_rec.marked;
            info.special = 0;
            if ((note_rec.tag != 0) && (note_rec.cardCount > 0) && (1 == note_rec.sideAt(0)))
                info.special = 1;
        } else {
            info.sides     = 0;
            info.type      = 0;
            info.hasFlag   = 0;
            info.flagValue = 0;
            info.side0     = 0;
            info.side1     = 0;
            info.kind      = 0;
            info.isCurrent = 0;
            info.marked    = 0;
            info.special   = 0;
        }
        info.bound.value = 0;
        if (note < region_rec.noteCount()) {
            Note note_rec = region_rec.notes[note];
            info.bound.value = note_rec.counter.value;
        }
        
        if (4 == mode) {
        	// In mode 4 every info query also recomputes the multiplier.
        	updateMultiplier();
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
                        if (pick == ch.regions[c].number) { used = true; break; }
                    }
                }
                if (mode == 4) {
                    for (int k = 0; k < 6; k++) {
                        if (picked[k] == pick) { used = true; break; }
                    }
                }
                // modes 0 and 3: a candidate whose bound fell below five minimum bets is reset to the maximum bet
                if (mode == 0 || 3 == mode) {
                    // This reset runs for every probed candidate, used or not, before the used
                    // test.
                    if (cells.cells[pick].bound.value < 5 * currentThreshold())
                        cells.cells[pick].bound.value = currentStep();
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
                ch.regions[i].number = 45;
                game.gameState.slot = (byte)i;
            }
        } else {
            if (ch.regions[1].blocked == 0) {
                game.gameState.slot = 1;
            } else {
                game.gameState.slot = 0;
            }
        }
    }

    private void setupChannel(byte tier, byte mode, int channel) {
        Channel   ch    = channels[channel];
        PlayerStats ps      = ch.stats;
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
        ps.attackBound.value = minBetOf(this.tier);
        ps.decayBound.value = maxBetOf(this.tier);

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
                ch.regions[1].number = 45;
        }

        // mode 4: the first blocked region gets lowSlot, later blocked ones highSlot,
        // open regions get 45; then every region's cell bound is raised
        if (mode == 4) {
            int s = 0;
            // Only the first blocked region takes lowSlot; any later blocked region takes
            // highSlot.
            for (; s < 3; s++) {
                if (ch.regions[s].blocked == 0) continue;
                ch.regions[s].number = lowSlot;
                for (int k = s + 1; k < 3; k++) {
                    if (ch.regions[k].blocked != 0) ch.regions[k].number = highSlot;
                }
                break;
            }
            for (int k = 0; k < 3; k++) {
                if (ch.regions[k].blocked == 0) ch.regions[k].number = 45;
            }
            // at least 2000
            for (int k = 0; k < 3; k++) {
                int v = minBetOf(this.tier) * 200;
                if (v < 2000) v = 2000;
                // Example: a minimum bet of 8 gives 1600, raised to 2000; a minimum bet of 15 gives
                // 3000.
                cells.cells[ch.regions[k].number].bound.value = v;
            }
        }

        // Tags run 0x29, 0x2A and 0x2B for channels 0 to 2.
        ch.tag = (byte)(channel + 0x29);
    }

    // 1 plus one for each slot whose bound exceeds that of cell 45
    public final void updateMultiplier() {
    	byte[] shown = new byte[3];
        int[] vals = new int[3];
        int m = 1;

        multiplier = 1;
        
        shown[0] = lowSlot;
        shown[1] = 45;
        shown[2] = highSlot;
        for (int i = 0; i < 3; i++) vals[i] = cells.cells[shown[i]].bound.value;
        // Example: bounds 3000, 2000 and 2500 for lowSlot, 45 and highSlot give a multiplier of 3.
        if (vals[0] > vals[1]) m++;
        if (vals[2] > vals[1]) m++;
        multiplier = m;        
    }

}
