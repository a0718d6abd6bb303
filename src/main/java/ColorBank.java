/**
 * Output of Effects.apply: which of the optional buttons the hand allows and the recommended
 * button (1 Hit, 2 Stand, 3 Double, 4 Split).
 */
final class ColorBank {
    // non-zero: Double (button 3) allowed
    public byte left;
    // non-zero: Split (button 4) allowed
    public byte right;
    // recommended button 1..4, 0 after reset
    public byte fallback;

    public final void reset() {
        left = 0;
        right = 0;
        fallback = 0;
    }
}
