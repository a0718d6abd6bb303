/**
 * One row of a menu list, or the header of a screen.
 */
final class Item {
    public String subText;
    public String text;
    public int command;
    public int value;
    public int tag;
    /**
     * Bit 0x20000 marks a row the cursor does not start on: MenuCache.showMenu moves the start row
     * past it, as for the store's credits line.
     */
    public int flags;
    public int style;
    public int leftArrow;
    public int rightArrow;
    public long scrollStart;
    public int scrollOffset;
    public int nextOffset;
    public boolean enabled = true;
    public int color = 0xFFFFFF;
    public int selectedColor = 0xDEBE39;
    public int selectedBackground;

    /**
     * Arrows, style, scroll state and selected background start at zero; only the colours and
     * enabled have other defaults.
     */
    public Item(String subText, String text, int command, int value, int tag, int flags) {
        this.subText = subText;
        this.text = text;
        this.command = command;
        this.value = value;
        this.tag = tag;
        this.flags = flags;
    }
}
