/**
 * Basic-strategy advice for one hand: which of Double and Split the hand allows and which button
 * (1 Hit, 2 Stand, 3 Double, 4 Split) the strategy chart recommends. The advice is read from a
 * Display built by the same code as the chart MenuRenderer.drawStrategyChart draws for the same rules, so the
 * recommendation always agrees with the chart the player sees.
 */
final class Effects {
    private final Display chart = new Display();

    /**
     * Fills out.doubleAllowed (non-zero: Double allowed), out.splitAllowed (non-zero: Split allowed) and
     * out.recommended (recommended button) for the hand against the dealer's up card. Like
     * HudButton, Double and Split are refused when the player's chips are below the hand's bet;
     * refusing them here makes the advice fall back the way the chart does (soft 18 vs 6 without
     * money to double: Stand, 8,8 vs 6 without money to split: Stand), not to plain Hit.
     */
    public final void apply(PlayerStats rules, Slot player, Info hand, ColorBank out) {
        out.reset();
        // Stand is the answer on every early return below: missing rules or hand, no cards, no
        // dealer card, or a total of 21 or more.
        out.recommended = 2;
        if (rules == null || hand == null || hand.cardCount <= 0 || hand.dealerUpRank <= 0) {
            return;
        }
        int up = hand.dealerUpRank;
        // bit 9 = dealer 2 ... bit 2 = 9, bit 1 = ten-value, bit 0 = ace
        int bit = 1 << (up == 1 ? 0 : (up >= 10 ? 1 : 11 - up));
        boolean soft = hand.soft != 0;
        int hard = hand.hardTotal;
        // One ace counts 11 when soft: A,6 has hard 7 and total 17.
        int total = soft ? hard + 10 : hard;
        if (total >= 21) {
            return;
        }
        int r0 = rankValue(hand.firstRank);
        boolean twoCards = hand.cardCount == 2;
        // Without a Slot the chip check is skipped, so Double and Split stay possible.
        boolean money = player == null || player.chips.value >= hand.bet.value;
        // Restriction 0 allows any two cards, 1 only hard 9..11, 2 only hard 10..11. Split aces
        // never double, and a split hand doubles only with doubleAfterSplit.
        boolean canDouble = twoCards && money && hand.splitAces == 0
                && (hand.noteCount <= 1 || rules.doubleAfterSplit != 0)
                && (rules.doubleRestriction == 0
                    || rules.doubleRestriction == 1 && !soft && total >= 9 && total <= 11
                    || rules.doubleRestriction == 2 && !soft && total >= 10 && total <= 11);
        // Ranks are compared by value, so K,Q is a pair. A split is offered only while fewer than
        // four hands exist.
        boolean canSplit = twoCards && money && hand.noteCount < 4 && r0 == rankValue(hand.secondRank);
        if (canDouble) out.doubleAllowed = 1;
        if (canSplit) out.splitAllowed = 1;

        // The base rows must be reloaded before fillChart on every call. Cells are only ORed in,
        // so a reused chart would keep the previous rules' bits.
        chart.loadBaseStrategy();
        MenuRenderer.fillChart(rules, chart);
        Display d = chart;
        // Split is checked first. Values with no split row (5, 10) return 0 and fall through to
        // the total.
        if (canSplit && (splitRow(d, r0) & bit) != 0) {
            out.recommended = 4;
            return;
        }
        int dbl;
        int hit;
        if (soft) {
            // A lone ace gives hard 1 + 10 = 11.
            if (total < 12) {            // a lone ace
                out.recommended = 1;
                return;
            }
            dbl = softDoubleRow(d, total);
            hit = softHitRow(d, total);
        } else {
            if (total < 2) {
                out.recommended = 1;
                return;
            }
            dbl = hardDoubleRow(d, total);
            hit = hardHitRow(d, total);
        }
        // Doubling needs both permission and a chart bit. Otherwise the hit row decides, and a
        // clear hit bit leaves Stand.
        if (canDouble && (dbl & bit) != 0) {
            out.recommended = 3;
        } else if ((hit & bit) != 0) {
            out.recommended = 1;
        }
    }

    // rank 1..13 to value 1..10 (J, Q, K count as ten)
    private static int rankValue(int rank) {
        return rank >= 10 ? 10 : rank;
    }

    /**
     * v is a card value 1..10; 5 and 10 give 0, so they are never recommended for a split.
     */
    private static int splitRow(Display d, int v) {
        switch (v) {
            case 1: return d.splitAces;
            case 2: return d.splitTwos;
            case 3: return d.splitThrees;
            case 4: return d.splitFours;
            case 6: return d.splitSixes;
            case 7: return d.splitSevens;
            case 8: return d.splitEights;
            case 9: return d.splitNines;
            default: return 0;
        }
    }

    private static int softDoubleRow(Display d, int t) {
        switch (t) {
            case 13: return d.doubleSoft13;
            case 14: return d.doubleSoft14;
            case 15: return d.doubleSoft15;
            case 16: return d.doubleSoft16;
            case 17: return d.doubleSoft17;
            case 18: return d.doubleSoft18;
            case 19: return d.doubleSoft19;
            default: return 0;
        }
    }

    private static int softHitRow(Display d, int t) {
        switch (t) {
            case 12: return d.hitSoft12;
            case 13: return d.hitSoft13;
            case 14: return d.hitSoft14;
            case 15: return d.hitSoft15;
            case 16: return d.hitSoft16;
            case 17: return d.hitSoft17;
            case 18: return d.hitSoft18;
            default: return 0;
        }
    }

    private static int hardDoubleRow(Display d, int t) {
        switch (t) {
            case 8: return d.doubleHard8;
            case 9: return d.doubleHard9;
            case 10: return d.doubleHard10;
            case 11: return d.doubleHard11;
            default: return 0;
        }
    }

    /**
     * Totals above 16 give 0, which means stand.
     */
    private static int hardHitRow(Display d, int t) {
        switch (t) {
            case 2: return d.hitHard2;
            case 3: return d.hitHard3;
            case 4: return d.hitHard4;
            case 5: return d.hitHard5;
            case 6: return d.hitHard6;
            case 7: return d.hitHard7;
            case 8: return d.hitHard8;
            case 9: return d.hitHard9;
            case 10: return d.hitHard10;
            case 11: return d.hitHard11;
            case 12: return d.hitHard12;
            case 13: return d.hitHard13;
            case 14: return d.hitHard14;
            case 15: return d.hitHard15;
            case 16: return d.hitHard16;
            default: return 0;
        }
    }
}
