final class TimingCalculator {
    private int baseBet;
    private int pressLate;
    private GameCanvas2 game;
    private int countBased;
    private int pressWhenClose;
    private int pressFactor;

    public final void init(GameCanvas2 game) {
        this.game = game;
        this.reset();
    }

    public final void reset() {
        this.pressFactor = 0;
        this.baseBet = 0;
        this.pressLate = 0;
        this.pressWhenClose = 0;
        this.countBased = 0;
    }

    /**
     * Returns the bet for the AI in the given cell, limited to the table's minimum and maximum bet
     * and to the cell's own chips, checked in that order so the chips win.
     */
    public final int computeAiBet(int cell) {
        GameController controller = this.game.controller;
        Board board = controller.board;
        Channel table = board.channels[controller.seat];
        PlayerStats stats = table.rules;
        Slot aiCell = board.cells.cells[cell];
        int chips = aiCell.chips.value;
        int maxBet = stats.maxBet.value;
        int minBet = stats.minBet.value;
        int type = 1;

        // slots 1..40 are laid out in rows of ten; the position within a row selects the type
        if (cell > 0 && cell <= 40) {
            int row = (cell - 1) / 10;
            int col = (cell - 1) % 10;
            switch (row) {
                case 0:
                    if (col < 2) {
                        type = 4;
                    } else if (col < 5) {
                        type = 5;
                    } else if (col < 8) {
                        type = 6;
                    } else {
                        type = 7;
                    }
                    break;
                case 1:
                    if (col == 0) {
                        type = 1;
                    } else if (col == 1) {
                        type = 3;
                    } else if (col <= 3) {
                        type = 4;
                    } else if (col <= 5) {
                        type = 5;
                    } else if (col <= 7) {
                        type = 6;
                    } else {
                        type = 7;
                    }
                    break;
                case 2:
                    if (col <= 1) {
                        type = 1;
                    } else if (col <= 2) {
                        type = 2;
                    } else if (col <= 3) {
                        type = 3;
                    } else if (col <= 5) {
                        type = 4;
                    } else if (col <= 7) {
                        type = 5;
                    } else if (col <= 8) {
                        type = 6;
                    } else {
                        type = 7;
                    }
                    break;
                case 3:
                    if (col <= 2) {
                        type = 1;
                    } else if (col <= 5) {
                        type = 2;
                    } else if (col <= 7) {
                        type = 3;
                    } else if (col <= 8) {
                        type = 5;
                    } else {
                        type = 6;
                    }
                    break;
            }
        }

        short factor;
        // The true count is clamped into 1..10.
        if (table.deck.trueCount <= 1) {
            factor = 1;
        } else if (table.deck.trueCount >= 10) {
            factor = 10;
        } else {
            factor = table.deck.trueCount;
        }

        // minBet must be non-zero, and ratio must be at least 10, or the modulo below divides by
        // zero.
        int ratio = maxBet / minBet;
        // linear congruential step on the board's seed
        board.seed = board.seed * 1664525 + 1013904223 & 0x7fffffff;
        // Example: high 500 and low 10 give ratio 50, so variance is 0..4, then raised to at least
        // 2.
        int variance = (board.seed >> 8) % (ratio / 10);
        if (variance < 2) {
            variance = 2;
        }

        if (type <= 0 || type > 7) {
            type = 1;
        }

        // Types 1 to 3 scale by the true count, types 4 to 7 by the random variance;
        // pressLate, pressWhenClose and countBased decide which later rule applies.
        switch (type) {
            case 1:
                this.pressFactor = 1;
                this.baseBet = minBet * factor;
                this.pressLate = 0;
                this.pressWhenClose = 0;
                this.countBased = 1;
                break;
            case 2:
                this.pressFactor = 2;
                this.baseBet = minBet * factor;
                this.pressLate = 1;
                this.pressWhenClose = 0;
                this.countBased = 1;
                break;
            case 3:
                this.pressFactor = 2;
                this.baseBet = minBet * factor;
                this.pressLate = 0;
                this.pressWhenClose = 1;
                this.countBased = 1;
                break;
            case 4:
                this.pressFactor = 1;
                this.baseBet = minBet * variance;
                this.pressLate = 0;
                this.pressWhenClose = 0;
                this.countBased = 0;
                break;
            case 5:
                this.pressFactor = 5;
                this.baseBet = minBet * variance;
                this.pressLate = 1;
                this.pressWhenClose = 0;
                this.countBased = 0;
                break;
            case 6:
                this.pressFactor = 5;
                this.baseBet = minBet * variance;
                this.pressLate = 0;
                this.pressWhenClose = 1;
                this.countBased = 0;
                break;
            case 7:
                this.pressFactor = 1;
                this.baseBet = minBet * variance;
                this.pressLate = 0;
                this.pressWhenClose = 0;
                this.countBased = 0;
        }

        // A value of -1 means no rule has chosen yet; each later rule only applies while it is
        // still negative.
        int bet = -1;
        int leaderTotal = -1;
        int runnerUpTotal = -1;
        int ownTotal = -1;
        byte handNumber = table.count;
        byte lastHand = board.handsPerStep[board.step];

        // find the two highest entry totals and the total of the entry on this cell
        for (int i = 0; i < 3; ++i) {
            Region region = table.regions[i];
            Note hand = region.notes[0];
            Slot occupantCell = board.cells.cells[region.occupant];
            int handBet = hand.bet.value;
            int total = handBet + occupantCell.chips.value;
            if (total > leaderTotal) {
                runnerUpTotal = leaderTotal;
                leaderTotal = total;
            } else if (total > runnerUpTotal) {
                runnerUpTotal = total;
            }

            // If no entry sits on this cell, ownTotal stays -1 and any entry counts as
            // ahead.
            if (region.occupant == cell) {
                ownTotal = total;
            }
        }

        if (handNumber == lastHand && leaderTotal > ownTotal) {
            int lead = leaderTotal - ownTotal;
            bet = maxBet;
        }

        if (handNumber == lastHand && leaderTotal == ownTotal && bet < 0) {
            // When handNumber reaches lastHand and this entry leads, the amount aims to put it 1.5
            // times maxBet plus one ahead of the runner-up, or minBet if it already is.
            if (ownTotal - runnerUpTotal > maxBet * 3 / 2) {
                bet = minBet;
            } else {
                bet = maxBet * 3 / 2 + runnerUpTotal - ownTotal + 1;
            }
        }

        if (leaderTotal > ownTotal && bet < 0) {
            int gap = leaderTotal - ownTotal;
            // Chooses the maximum when the gap, in units of maxBet, is at least the levels still
            // needed to reach the threshold.
            int gapInMaxBets = gap / maxBet;
            int handsLeft = lastHand - handNumber;
            if (gapInMaxBets >= handsLeft) {
                bet = maxBet;
            }
        }

        if (this.pressLate != 0 && bet < 0) {
            if (handNumber >= lastHand * 3 / 4 && (ownTotal < leaderTotal || ownTotal == leaderTotal && ownTotal - runnerUpTotal < maxBet)) {
                // Multiplies baseBet by pressFactor while this entry trails or leads by less than
                // maxBet.
                bet = this.baseBet * this.pressFactor;
            } else {
                bet = this.baseBet;
            }
        }

        if (this.pressWhenClose != 0 && bet < 0) {
            if (ownTotal < leaderTotal || ownTotal == leaderTotal && ownTotal - runnerUpTotal < maxBet) {
                bet = this.baseBet * this.pressFactor;
            } else {
                bet = this.baseBet;
            }
        }

        if (this.countBased != 0 && bet < 0) {
            bet = this.baseBet;
        }

        // The last fallback makes sure a value is always chosen before clamping.
        if (bet < 0) {
            bet = this.baseBet;
        }

        int result = bet;
        if (bet > maxBet) {
            result = maxBet;
        }

        if (result < minBet) {
            result = minBet;
        }

        if (result > chips) {
            result = chips;
        }

        return result;
    }
}
