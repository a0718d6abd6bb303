/**
 * A fixed table of 46 cells, each with an amount and a name.
 */
final class CellTable {

    /**
     * Allocates the 46 slots once. init and refresh only reset and refill these same objects and
     * never replace them.
     */
    public CellTable() {
        cells = new Slot[46];
        for (int i = 0; i < 46; i++)
            cells[i] = new Slot();

    }

    /**
     * Stores the canvas before anything else, because refresh and applyLevelScores both read
     * this.canvas. Each slot's amount is zeroed and its name cleared before refresh reloads the
     * names. Call init before the other instance methods.
     */
    public final void init(GameCanvas2 canvas) {
        this.canvas = canvas;
        for (int i = 0; i < 46; i++) {
            Slot slot = cells[i];
            slot.chips.value = 0;
            slot.name.clear();
            slot.reset();
        }

        refresh();
    }

    /**
     * Gives a fixed amount per cell index. Cells 1–10 give 9000, 11–20 give 90000, 21–30 give
     * 900000, 31–40 give 9000000, and 45 gives 5000. Cells 0 and 41–44, and any index outside
     * 0..45, give 0. Each band of ten is ten times the one before. For example, scoreFor(15) is
     * 90000 and scoreFor(46) falls to the default 0.
     */
    public static int scoreFor(int cell) {
        int score = 0;
        switch (cell) {
            case 0:
                score = 0;
                break;
            case 1:
                score = 9000;
                break;
            case 2:
                score = 9000;
                break;
            case 3:
                score = 9000;
                break;
            case 4:
                score = 9000;
                break;
            case 5:
                score = 9000;
                break;
            case 6:
                score = 9000;
                break;
            case 7:
                score = 9000;
                break;
            case 8:
                score = 9000;
                break;
            case 9:
                score = 9000;
                break;
            case 10:
                score = 9000;
                break;
            case 11:
                score = 90000;
                break;
            case 12:
                score = 90000;
                break;
            case 13:
                score = 90000;
                break;
            case 14:
                score = 90000;
                break;
            case 15:
                score = 90000;
                break;
            case 16:
                score = 90000;
                break;
            case 17:
                score = 90000;
                break;
            case 18:
                score = 90000;
                break;
            case 19:
                score = 90000;
                break;
            case 20:
                score = 90000;
                break;
            case 21:
                score = 900000;
                break;
            case 22:
                score = 900000;
                break;
            case 23:
                score = 900000;
                break;
            case 24:
                score = 900000;
                break;
            case 25:
                score = 900000;
                break;
            case 26:
                score = 900000;
                break;
            case 27:
                score = 900000;
                break;
            case 28:
                score = 900000;
                break;
            case 29:
                score = 900000;
                break;
            case 30:
                score = 900000;
                break;
            case 31:
                score = 9000000;
                break;
            case 32:
                score = 9000000;
                break;
            case 33:
                score = 9000000;
                break;
            case 34:
                score = 9000000;
                break;
            case 35:
                score = 9000000;
                break;
            case 36:
                score = 9000000;
                break;
            case 37:
                score = 9000000;
                break;
            case 38:
                score = 9000000;
                break;
            case 39:
                score = 9000000;
                break;
            case 40:
                score = 9000000;
                break;
            case 41:
                score = 0;
                break;
            case 42:
                score = 0;
                break;
            case 43:
                score = 0;
                break;
            case 44:
                score = 0;
                break;
            case 45:
                score = 5000;
                break;
            default:
                score = 0;
        }
        return score;
    }

    /**
     * Resets every slot first and then reads the names, so no slot keeps a stale state while its
     * name changes. Cell i takes string (0, i + 25): cell 0 reads entry 25 and cell 45 reads entry
     * 70.
     */
    public final void refresh() {
        for (int i = 0; i < 46; i++)
            cells[i].reset();

        for (int i = 0; i < 46; i++)
            cells[i].name.set(this.canvas.strings.readString(0, i + 25));
    }

    /**
     * Only board modes 3 and 0 change amounts; any other mode leaves every cell as it is. Neither
     * branch touches cells 41–44.
     */
    public final void applyLevelScores() {
        byte mode = this.canvas.controller.board.mode;
        // In mode 3, cells 0–40 get their fixed amounts and cell 45 takes the board's score, which
        // is then set to 0. A second call before the score is refilled therefore sets cell 45 to
        // 0.
        if (mode == 3) {
            for (int i = 0; i <= 40; i++) {
                Bound bound = cells[i].chips;
                int score = scoreFor(i);
                bound.value = score;
            }

            Bound bound = cells[45].chips;
            int bonus = canvas.controller.board.score;
            bound.value = bonus;
            canvas.controller.board.score = 0;
            return;
        }
        // In mode 0 the same table fills cells 0–40, cell 45 gets 5000 (the same as scoreFor(45)),
        // and board.score is left unchanged.
        if (mode == 0) {
            for (int i = 0; i <= 40; i++) {
                Bound bound = cells[i].chips;
                int score = scoreFor(i);
                bound.value = score;
            }

            Bound bound = cells[45].chips;
            int bonus = 5000;
            bound.value = bonus;
        }
    }

    /**
     * Null until init runs.
     */
    private GameCanvas2 canvas;
    /**
     * Indexed 0..45 and filled by the constructor.
     */
    public Slot[] cells;
}
