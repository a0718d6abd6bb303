/**
 * The bet chooser: up and right raise the bet by one step (the minimum bet), down and left lower
 * it, fire confirms. The round engine sets min, max, step and the starting selection, polls
 * isDone() every frame and reopens the chooser if it finds it closed unanswered.
 */
final class Pose {
    public byte active;
    public byte done;
    public int selection;
    public int min;
    public int max;
    public int step;

    public final void activate() {
        // Reopening a closed chooser clears the old answer; calling this while it is already open
        // changes nothing.
        if (active == 0)
            done = 0;
        active = 1;
    }

    public final int isDone() {
        return done;
    }

    public final void handleKey(int key) {
        // Keys are ignored once answered, until activate() opens the chooser again.
        if (active == 0 || done != 0)
            return;
        // A step of 0 or less falls back to the minimum bet. For example, with min 10 and step 0,
        // each press moves 10.
        int by = step > 0 ? step : min;
        if (key == 1300 || key == 1600)
            selection += by;
        if (key == 1400 || key == 1500)
            selection -= by;
        // Clamps to max before min, so if min exceeds max, min wins.
        if (selection > max)
            selection = max;
        if (selection < min)
            selection = min;
        // Fire confirms the selection already clamped above.
        if (key == 1800) {
            done = 1;
            active = 0;
        }
    }

    public final void render(GameController gm, TableView tv) {
        gm.messageTemplate.reset();
        gm.messageTemplate.parts[0].setValue(selection);
        gm.messageTemplate.append(gm.canvas.strings.readString(0, 154));
        tv.showPopup(120, 150, 0, gm.messageTemplate.build(), 97, gm.canvas.strings.readString(0, 148), 97, min + " - " + max, 97, " ", 0);
    }

    public final void close() {
        active = 0;
    }

    public final void reset() {
        active = 0;
        done = 0;
        selection = 0;
    }
}
