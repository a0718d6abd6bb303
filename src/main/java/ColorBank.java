/**
 * Output of Effects.apply: which of the optional buttons the hand allows and the recommended
 * button (1 Hit, 2 Stand, 3 Double, 4 Split).
 */
final class ColorBank {
    // non-zero: Double (button 3) allowed
    public byte doubleAllowed;
    // non-zero: Split (button 4) allowed
    public byte splitAllowed;
    // recommended button 1..4, 0 after reset
    public byte recommended;

    /**
     * Clears all three fields; Effects.apply then sets recommended to 2 (Stand) right after
     * calling this.
     */
    public final void reset() {
        doubleAllowed = 0;
        splitAllowed = 0;
        recommended = 0;
    }
}
