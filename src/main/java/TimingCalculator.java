final class TimingCalculator {
    private int step;
    private int repeat;
    private GameCanvas2 game;
    private int once;
    private int pause;
    private int mode;

    public final void init(GameCanvas2 game) {
        this.game = game;
        this.reset();
    }

    public final void reset() {
        this.mode = 0;
        this.step = 0;
        this.repeat = 0;
        this.pause = 0;
        this.once = 0;
    }

    /**
     * Returns an amount for the given slot, limited to the player's low and high slot values and
     * to the slot's own current value, checked in that order so the slot value wins.
     */
    public final int computeTicks(int slot) {
        GameController controller = this.game.gameState;
        Board board = controller.board;
        Channel player = board.channels[controller.seat];
        PlayerStats stats = player.stats;
        Slot select = board.cells.cells[slot];
        int slotScore = select.bound.value;
        int maxScore = stats.decayBound.value;
        int minScore = stats.attackBound.value;
        int type = 1;

        // slots 1..40 are laid out in rows of ten; the position within a row selects the type
        if (slot > 0 && slot <= 40) {
            int row = (slot - 1) / 10;
            int col = (slot - 1) % 10;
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
        // The profile multiplier is clamped into 1..10.
        if (player.deck.value <= 1) {
            factor = 1;
        } else if (player.deck.value >= 10) {
            factor = 10;
        } else {
            factor = player.deck.value;
        }

        // minScore must be non-zero, and ratio must be at least 10, or the modulo below divides by
        // zero.
        int ratio = maxScore / minScore;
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

        // Types 1 to 3 scale by the profile multiplier, types 4 to 7 by the random variance;
        // repeat, pause and once decide which later rule applies.
        switch (type) {
            case 1:
                this.mode = 1;
                this.step = minScore * factor;
                this.repeat = 0;
                this.pause = 0;
                this.once = 1;
                break;
            case 2:
                this.mode = 2;
                this.step = minScore * factor;
                this.repeat = 1;
                this.pause = 0;
                this.once = 1;
                break;
            case 3:
                this.mode = 2;
                this.step = minScore * factor;
                this.repeat = 0;
                this.pause = 1;
                this.once = 1;
                break;
            case 4:
                this.mode = 1;
                this.step = minScore * variance;
                this.repeat = 0;
                this.pause = 0;
                this.once = 0;
                break;
            case 5:
                this.mode = 5;
                this.step = minScore * variance;
                this.repeat = 1;
                this.pause = 0;
                this.once = 0;
                break;
            case 6:
                this.mode = 5;
                this.step = minScore * variance;
                this.repeat = 0;
                this.pause = 1;
                this.once = 0;
                break;
            case 7:
                this.mode = 1;
                this.step = minScore * variance;
                this.repeat = 0;
                this.pause = 0;
                this.once = 0;
        }

        // A value of -1 means no rule has chosen yet; each later rule only applies while it is
        // still negative.
        int bestOpArchetype = -1;
        int topOpArchetypeA = -1;
        int topOpArchetypeB = -1;
        int myMaxArchetype = -1;
        byte myArchetype = player.count;
        byte target = board.thresholds[board.step];

        // find the two highest entry totals and the total of the entry on this slot
        for (int i = 0; i < 3; ++i) {
            Region opponent = player.regions[i];
            Note path = opponent.notes[0];
            Slot pathSlot = board.cells.cells[opponent.number];
            int pathScore = path.counter.value;
            int opPathScore = pathScore + pathSlot.bound.value;
            if (opPathScore > topOpArchetypeA) {
                topOpArchetypeB = topOpArchetypeA;
                topOpArchetypeA = opPathScore;
            } else if (opPathScore > topOpArchetypeB) {
                topOpArchetypeB = opPathScore;
            }

            // If no entry sits on this slot, myMaxArchetype stays -1 and any entry counts as
            // ahead.
            if (opponent.number == slot) {
                myMaxArchetype = opPathScore;
            }
        }

        if (myArchetype == target && topOpArchetypeA > myMaxArchetype) {
            int lead = topOpArchetypeA - myMaxArchetype;
            bestOpArchetype = maxScore;
        }

        if (myArchetype == target && topOpArchetypeA == myMaxArchetype && bestOpArchetype < 0) {
            // When level matches the threshold and this entry leads, the amount aims to put it 1.5
            // times maxScore plus one ahead of the runner-up, or minScore if it already is.
            if (myMaxArchetype - topOpArchetypeB > maxScore * 3 / 2) {
                bestOpArchetype = minScore;
            } else {
                bestOpArchetype = maxScore * 3 / 2 + topOpArchetypeB - myMaxArchetype + 1;
            }
        }

        if (topOpArchetypeA > myMaxArchetype && bestOpArchetype < 0) {
            int a = topOpArchetypeA - myMaxArchetype;
            // Chooses the maximum when the gap, in units of maxScore, is at least the levels still
            // needed to reach the threshold.
            int b = a / maxScore;
            int c = target - myArchetype;
            if (b >= c) {
                bestOpArchetype = maxScore;
            }
        }

        if (this.repeat != 0 && bestOpArchetype < 0) {
            if (myArchetype >= target * 3 / 4 && (myMaxArchetype < topOpArchetypeA || myMaxArchetype == topOpArchetypeA && myMaxArchetype - topOpArchetypeB < maxScore)) {
                // Multiplies the step by the mode while this entry trails or leads by less than
                // maxScore.
                bestOpArchetype = this.step * this.mode;
            } else {
                bestOpArchetype = this.step;
            }
        }

        if (this.pause != 0 && bestOpArchetype < 0) {
            if (myMaxArchetype < topOpArchetypeA || myMaxArchetype == topOpArchetypeA && myMaxArchetype - topOpArchetypeB < maxScore) {
                bestOpArchetype = this.step * this.mode;
            } else {
                bestOpArchetype = this.step;
            }
        }

        if (this.once != 0 && bestOpArchetype < 0) {
            bestOpArchetype = this.step;
        }

        // The last fallback makes sure a value is always chosen before clamping.
        if (bestOpArchetype < 0) {
            bestOpArchetype = this.step;
        }

        int result = bestOpArchetype;
        if (bestOpArchetype > maxScore) {
            result = maxScore;
        }

        if (result < minScore) {
            result = minScore;
        }

        if (result > slotScore) {
            result = slotScore;
        }

        return result;
    }
}
