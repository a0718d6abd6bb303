/**
 * The yes/no question (insurance): 1 or up picks yes (choice 0), 2 or down picks no (choice 1),
 * fire confirms; GameController handles the keys.
 */
final class PauseState {
    public byte active;
    public byte done;
    public byte choice;
    public String question = "";

    public final void render(TableView tv) {
        tv.showPopup(120, 100, 0, question, 97, choiceLine(choice), 97, " ", 0, " ", 0);
    }

    /** The answer line of a yes/no question with the marker on choice 0 (yes) or 1 (no). */
    static String choiceLine(int choice) {
        // Any choice other than 0 puts the marker on No.
        return choice == 0 ? "> 1 Yes   2 No" : "  1 Yes > 2 No";
    }

    public final void close() {
        active = 0;
    }

    public final void reset() {
        active = 0;
        done = 0;
        choice = 0;
    }
}
