/**
 * The strategy chart as bitmasks, one int per chart row. Each row has ten dealer up-card columns:
 * bit 9 = 2, bit 8 = 3, ..., bit 2 = 9, bit 1 = T, bit 0 = A. A set bit means "yes" for the
 * row's question: split the pair, double the hand, or hit it (a clear hit bit means stand).
 * Not javax.microedition.lcdui.Display; files using this class must not wildcard-import lcdui.
 */
final class Display {
    // Split a pair (2,2 .. A,A; 5,5 and T,T are never split and have no row).
    public int splitTwos;
    public int splitThrees;
    public int splitFours;
    public int splitSixes;
    public int splitSevens;
    public int splitEights;
    public int splitNines;
    public int splitAces;
    // Double soft 13..19 (A,2 .. A,8) and hard 8..11.
    public int doubleSoft13;
    public int doubleSoft14;
    public int doubleSoft15;
    public int doubleSoft16;
    public int doubleSoft17;
    public int doubleSoft18;
    public int doubleSoft19;
    public int doubleHard8;
    public int doubleHard9;
    public int doubleHard10;
    public int doubleHard11;
    // Hit (when not doubling or splitting) soft 12..18 and hard 2..16; higher totals stand.
    public int hitSoft12;
    public int hitSoft13;
    public int hitSoft14;
    public int hitSoft15;
    public int hitSoft16;
    public int hitSoft17;
    public int hitSoft18;
    public int hitHard2;
    public int hitHard3;
    public int hitHard4;
    public int hitHard5;
    public int hitHard6;
    public int hitHard7;
    public int hitHard8;
    public int hitHard9;
    public int hitHard10;
    public int hitHard11;
    public int hitHard12;
    public int hitHard13;
    public int hitHard14;
    public int hitHard15;
    public int hitHard16;
    // Surrender hard 14..17 and 8,8; computed by MenuRenderer but never drawn.
    public int surrender14;
    public int surrender15;
    public int surrender16;
    public int surrender17;
    public int surrenderEights;

    /**
     * Loads the rule-independent base strategy. MenuRenderer.drawStrategyChart (and Effects) only OR in
     * the cells that depend on deck count, H17, DAS, hole card and the double restriction; with
     * those added the rows give standard basic strategy.
     */
    public final void loadBaseStrategy() {
        // 0x0F0 sets bits 7..4, which are dealer 4 through 7.
        splitTwos = 0x0F0;       // 4-7
        splitThrees = 0x0F0;     // 4-7
        splitFours = 0;
        splitSixes = 0x1E0;      // 3-6
        splitSevens = 0x3F0;     // 2-7
        // 0x3FC sets bits 9..2, which are dealer 2 through 9; bit 1 (T) and bit 0 (A) stay clear.
        splitEights = 0x3FC;     // 2-9 (T, A only with a hole card)
        // 0x3EC sets bits 9..5, 3 and 2; bit 4 (dealer 7) is clear.
        splitNines = 0x3EC;      // 2-6, 8, 9
        splitAces = 0x3FE;       // 2-T (A only with a hole card)
        // All soft doubles and hard 8 and 9 start empty, so every such bit comes from the
        // rule-dependent cells ORed in later.
        doubleSoft13 = 0;
        doubleSoft14 = 0;
        doubleSoft15 = 0;
        doubleSoft16 = 0;
        doubleSoft17 = 0;
        doubleSoft18 = 0;
        doubleSoft19 = 0;
        doubleHard8 = 0;
        doubleHard9 = 0;
        doubleHard10 = 0x3FC;    // 2-9
        doubleHard11 = 0x3FC;    // 2-9 (T, A depend on the rules)
        // 0x3FF sets all ten columns: always hit.
        hitSoft12 = 0x3FF;
        hitSoft13 = 0x3FF;
        hitSoft14 = 0x3FF;
        hitSoft15 = 0x3FF;
        hitSoft16 = 0x3FF;
        hitSoft17 = 0x3FF;
        // 0x006 is bits 2 and 1, so soft 18 hits only against 9 and T.
        hitSoft18 = 0x006;       // 9, T (A depends on the rules)
        hitHard2 = 0x3FF;
        hitHard3 = 0x3FF;
        hitHard4 = 0x3FF;
        hitHard5 = 0x3FF;
        hitHard6 = 0x3FF;
        hitHard7 = 0x3FF;
        hitHard8 = 0x3FF;
        hitHard9 = 0x3FF;
        hitHard10 = 0x3FF;
        hitHard11 = 0x3FF;
        // 0x31F is bits 9, 8 and 4..0, so hard 12 stands against 4, 5 and 6.
        hitHard12 = 0x31F;       // 2, 3, 7-A
        hitHard13 = 0x01F;       // 7-A
        hitHard14 = 0x01F;
        hitHard15 = 0x01F;
        hitHard16 = 0x01F;
        // The surrender rows start empty; only ORed-in cells ever set them.
        surrender14 = 0;
        surrender15 = 0;
        surrender16 = 0;
        surrender17 = 0;
        surrenderEights = 0;
    }
}
