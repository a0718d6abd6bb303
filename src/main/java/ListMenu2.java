/*
 * Shows a vertical list of Items under a title item, with optional icons, radio-style markers and
 * scroll arrows, and reports choices to its parent MenuCache. enter(1) measures rows once from the
 * font, icon size and item count, and centres the window on the first selectable item. handleKey
 * maps digit keys onto navigation codes, moves the cursor past items flagged 0x20000, and sends
 * selection, back and arrow commands to the parent. update redraws each frame and asks for the
 * next one after 50 ms. The cursor is mirrored into parentMenu.selectedIndex after each layout or
 * move.
 */
import java.util.Vector;

final class ListMenu2 extends Screen {
    /**
     * A firstVisible of -1 marks the window as not yet placed, so enter centres it on the cursor.
     */
    public ListMenu2(GameCanvas2 canvas, MenuCache parent, String title, int back, int mode, int flags) {
        super(canvas);
        items = new Vector();
        this.flags = flags;
        parentMenu = parent;
        backCommand = back;
        this.mode = mode;
        highlight = 0;
        startRow = 0;
        firstVisible = -1;
        titleItem = new Item(null, title, 0, 0, 0, this.flags | 0x1000);
    }

    /**
     * Only reason 1 computes the layout. Every call still applies the backCommand rule below.
     */
    public final void enter(int reason) {
        long now = Channel.now();
        if (reason == 1) {
            itemCount = items.size();
            canvas.drawItemHeader(titleItem, titleItem.flags);
            headerHeight = canvas.drawMenuHeader(false, 51);
            int available = 184 - headerHeight;
            rowHeight = canvas.font.height + 2;
            contentHeight = rowHeight - 2;
            // high half holds the extra width, low half the icon height
            int iconSize = parentMenu.drawIcon(
                    parentMenu.iconSet, false, 0, 0);
            // Example: a return value of 0x00080010 gives an extra width of 8 and an icon height of
            // 16.
            extraWidth = iconSize >> 16;
            iconHeight = (short) iconSize;
            // Icons taller than the text enlarge the row. With a font height of 14 the row is 16.
            // A 20-pixel icon then gives textOffsetY = (20 - 16 >> 1) + 1 = 3 and a rowHeight of
            // 22.
            if (iconHeight > rowHeight - 2) {
                textOffsetY = (iconHeight - rowHeight >> 1) + 1;
                rowHeight = iconHeight + 2;
                contentHeight = iconHeight;
            } else textOffsetY = 0;
            // The 6-pixel gap is added only when icons take width.
            if (extraWidth != 0) extraWidth += 6;
            // With 150 pixels available and 22-pixel rows, 6 rows fit. If all items fit, no
            // scrolling is needed.
            visibleRows = available / rowHeight;
            needsScroll = true;
            if (visibleRows >= itemCount) {
                visibleRows = itemCount;
                needsScroll = false;
            }
            baseRowHeight = rowHeight;
            // When scrolling, the leftover height is spread between the rows. With 150 available
            // and 6 rows of 22, spare is 18 and 18 / 7 = 2, giving 24-pixel rows. startY becomes
            // 53 + (150 - 144 >> 1) = 56, plus the header.
            if (visibleRows < itemCount) {
                int spare = available
                        - visibleRows * rowHeight;
                rowHeight += spare / (1 + visibleRows);
            }
            startY = 53 + (available - visibleRows * rowHeight >> 1);
            startY += headerHeight;
            textX = -1;
            // Starts at startRow and steps forward with wrap past items flagged 0x20000.
            for (cursor = startRow; ((((Item) items.elementAt(
                    cursor)).flags)
                    & 0x20000) != 0; cursor = (1 + cursor) % itemCount) {

            }
            // Places the window so the cursor sits in the middle. Cursor 7 with 5 rows gives 7 - 2
            // = 5. The window is then pulled back so it ends at the last item and never starts
            // below 0.
            if (firstVisible < 0)
                firstVisible = cursor - (-1 + visibleRows >> 1);
            while (firstVisible + visibleRows > itemCount)
                firstVisible--;
            if (firstVisible < 0) firstVisible = 0;
            lastMoveTime = now;
            parentMenu.selectedIndex = cursor;
        }
        // A backCommand of -1 turns flag 0x80000 on for this screen.
        if (backCommand == -1) flags |= 0x80000;
    }

    public final void handleKey(int key) {
        long now = Channel.now();
        // The character codes of digits 8, 2, 5, 4 and 6 become codes 11, 10, 1, 12 and 13, so the
        // number pad works as arrows and fire.
        if (key == 56) key = 11;
        if (key == 50) key = 10;
        if (key == 53) key = 1;
        if (key == 52) key = 12;
        if (key == 54) key = 13;
        Item item = (Item) items.elementAt(cursor);
        canvas.requestRedraw();
        if (key == 1 || key == 4) {
            // Disabled items ignore selection. Enabled ones report onSelect first and then run
            // their command, if any.
            if (item.enabled) {
                parentMenu.onSelect(cursor, item.value, item.tag);
                if (item.command != 0) parentMenu.runCommand(item.command);
            }
        } else if (backCommand != 0 && (key == 2 || key == 3)) {
            // Back works only when a nonzero backCommand was given, and it marks the parent as
            // cancelled before running that command.
            parentMenu.cancelled = true;
            parentMenu.runCommand(backCommand);
        } else if (key == 12 && titleItem.leftArrow != 0)
            parentMenu.runCommand(titleItem.leftArrow);
        else if (key == 13 && titleItem.rightArrow != 0)
            parentMenu.runCommand(titleItem.rightArrow);
        else if (key == 10 || key == 11) {
            // skip items flagged as not selectable
            while (true) {
                if (key == 10) {
                    // With screen flag 0x20000 the cursor first jumps to the window's edge, so
                    // each press scrolls the whole window by one row. For example, with
                    // firstVisible 3 and 5 rows, down puts the cursor at 7, then 8, and
                    // firstVisible becomes 4.
                    if ((flags & 0x20000) != 0)
                        cursor = firstVisible;
                    cursor--;
                    // Moving up past the top wraps to the last item and shows the final page.
                    // Moving down past the bottom wraps to item 0.
                    if (cursor < 0) {
                        cursor = itemCount - 1;
                        firstVisible = itemCount - visibleRows;
                    } else if (cursor < firstVisible)
                        firstVisible--;
                } else {
                    if ((flags & 0x20000) != 0)
                        cursor = firstVisible + visibleRows - 1;
                    cursor++;
                    if (cursor >= itemCount) {
                        cursor = 0;
                        firstVisible = 0;
                    } else if (cursor >= (firstVisible + visibleRows))
                        firstVisible++;
                }
                if ((((Item) items.elementAt(cursor)).flags
                        & 0x20000) == 0) break;
            }
            lastMoveTime = now;
            ((Item) items.elementAt(cursor)).scrollStart = 0L;
            parentMenu.selectedIndex = cursor;
        }
    }

    public final void update() {
        long now = Channel.now();

        // For the first 200 ms after the parent opens, only the clear, soft keys and frame request
        // happen. A clock that has gone backwards resets openTime.
        boolean tick = (now - parentMenu.openTime >= 200L);
        if (now - parentMenu.openTime < 0L) parentMenu.openTime = now;
        canvas.font.setColors(16777215, 0);
        int markerSize = 0;
        // Mode 1 reserves a marker column the font height minus 2 wide.
        if (mode == 1)
            markerSize = (canvas.font.height - 2);
        canvas.clearScreen();
        int pos = markerSize;
        int index;
        // A negative textX means the text column has not been placed yet. It is placed once from
        // the widest text and subtext, and is left-aligned unless flag 0x200000 asks for centring.
        if (textX < 0) {
            sumHeight = 0;
            int maxTextWidth = 0;
            for (index = 0; index < itemCount; index++) {
                Item item = (Item) items.elementAt(index);
                int width;
                if ((width = canvas.textWidth(item.text))
                        > maxTextWidth)
                    maxTextWidth = width;
                int subWidth;
                if ((subWidth = canvas.textWidth(item.subText))
                        > maxTextWidth)
                    maxTextWidth = subWidth;
            }
            // Centres the widest text. For example, with a width of 100, pos 0 and no icons, (196
            // - 100 + 12) >> 1 = 54. The centred value is kept only with flag 0x200000 and never
            // falls left of pos + 12 + extraWidth. Every placed text column then moves 22 pixels
            // right.
            textX = ((196 - maxTextWidth
                    + 12 + pos + extraWidth) >> 1);
            if (textX < pos + 12 + extraWidth
                    || ((flags & 0x200000)
                    == 0))
                textX = pos + 12 + extraWidth;
            startY = startY;
            textX += 22;
        }
        if (tick) {
            canvas.drawMenuHeader(true, 51);
            canvas.font.setColors(16777215, 0);
            pos = startY;
            int markerFill = 0;
            int markerColor = 0;
            // The column width comes from the text start before the 22-pixel shift. Text is
            // clipped so it never passes x = 216.
            int columnWidth = (190 - (textX - 22));
            int end = firstVisible + visibleRows;
            for (index = firstVisible; index < end; index++) {
                int clipWidth = columnWidth;
                Item item = (Item) items.elementAt(index);
                highlightCursor = true;
                if ((flags & 0x20000) != 0)
                    highlightCursor = false;
                // Loads the selection bar lazily when the highlighted row is first drawn. It tries
                // the PNG and then the same path with .jpg. Failures are swallowed and leave it
                // null, so the next frame tries again.
                if (cursor == index && highlightCursor
                        && parentMenu.menuBar == null) {
                    try {
                        parentMenu.menuBar
                                = ImageLoader.loadImage("/menu_bar.png");
                    } catch (Exception e) {
                        /* empty */
                    }
                    if (parentMenu.menuBar == null) {
                        try {
                            parentMenu.menuBar
                                    = ImageLoader.loadImage(new StringBuffer().append("/menu_bar.png".substring(0, "/menu_bar.png".length() - 4)).append(".jpg").toString());
                        } catch (Exception e) {
                            /* empty */
                        }
                    }
                }
                // Each icon is centred vertically within the row's unstretched height.
                parentMenu.drawIcon(
                        parentMenu.iconSet, true,
                        pos + (baseRowHeight - iconHeight >> 1),
                        index);
                if (textX + columnWidth
                        > 216)
                    clipWidth = 216 - textX;
                // On the selected row in a nonzero mode, the marker is filled only if this row is
                // the one chosen by selectItemByTag.
                if (cursor == index && highlightCursor) {
                    if (mode != 0) {
                        if (highlight == index) {
                            markerFill = 14597689;
                            markerColor = 14597689;
                        } else {
                            markerFill = -1;
                            markerColor = 16777215;
                        }
                    }
                    canvas.font.setColors(item.selectedColor, item.selectedBackground);
                    // After the cursor has rested for 500 ms, the selected name is drawn through
                    // drawItemName, starting its scroll at that moment. Before that it is drawn
                    // fitted and still.
                    if (now - lastMoveTime > 500L) {
                        if (item.scrollStart == 0L) {
                            item.scrollStart = now;
                            item.scrollOffset = 0;
                        }
                        canvas.drawItemName(item, textX,
                                pos + 1 + textOffsetY,
                                clipWidth, 20);
                    } else
                        canvas.drawFittedText(item.text, textX,
                                pos + 1 + textOffsetY,
                                clipWidth, 20);
                } else {
                    if (highlight == index) {
                        markerFill = 14597689;
                        markerColor = 0;
                    } else {
                        markerFill = -1;
                        markerColor = 0;
                    }
                    canvas.font.setColors(item.color, 0);
                    canvas.drawFittedText(item.text, textX,
                            pos + 1 + textOffsetY,
                            clipWidth, 20);
                }
                if (mode == 1) {
                    int markerX = (textX - 6) - (markerSize >> 1);
                    markerX -= extraWidth;
                    int markerY = pos + (baseRowHeight >> 1);
                    // The marker circle sits left of the text and is filled only when markerFill
                    // is not -1.
                    canvas.drawCircle(markerX, markerY, (markerSize >> 1) - 1,
                            markerColor, markerFill, markerFill != -1);
                }
                pos += rowHeight;
            }
        }
        // A left soft key is shown when there is a back command. A right one is shown when the
        // current item has a command or the screen has flag 0x10.
        int leftKey = -1;
        int rightKey = -1;
        if (backCommand != 0) leftKey = 0;
        if (((Item) items.elementAt(cursor)).command != 0)
            rightKey = 1;
        if ((flags & 0x10) != 0) rightKey = 1;
        canvas.drawSoftKeys(16777215, leftKey, rightKey, 0);
        if (tick) {
            canvas.drawItemHeader(titleItem, titleItem.flags | 0x4000);
            if (needsScroll)
                canvas.drawScrollArrows(itemCount, firstVisible, visibleRows,
                        120, 52 + headerHeight,
                        186 - headerHeight);
        }
        canvas.scheduleFrame(50L, true);
    }

    /**
     * Finds the first item with a matching tag, or -1 if none matches. For example, with tags 4,
     * 7, 7, tag 7 gives index 1.
     */
    public final void selectItemByTag(int tag) {
        highlight = 0;
        while (highlight < items.size()) {
            if (((Item) items.elementAt(highlight)).tag == tag) {
                return;
            } else
                highlight++;
        }
        highlight = -1;
    }

    public final void addItem(Item item) {
        items.addElement(item);
        // The item takes the menu cache's style as it stands when the item is added.
        item.style = this.canvas.menuCache.style;
    }

    /**
     * Takes effect at the next enter(1), which starts the cursor search from this row.
     */
    public final void setStartRow(int row) {
        this.startRow = row;
    }

    public final void leave(int reason) {
    }

    private MenuCache parentMenu;
    public Vector items;
    private int backCommand;
    private Item titleItem;
    private int mode;
    private int visibleRows;
    private int itemCount;
    private int startY;
    /**
     * Negative until update places the text column.
     */
    private int textX;
    private boolean needsScroll;
    private int flags;
    public int cursor;
    private int startRow;
    private int firstVisible;
    private long lastMoveTime;
    /**
     * Index of the item drawn with the filled marker, or -1.
     */
    private int highlight;
    private int rowHeight;
    private int baseRowHeight;
    private int iconHeight;
    private int extraWidth;
    private int textOffsetY;
    private int contentHeight;
    private int sumHeight;
    private int headerHeight;
    public boolean highlightCursor;
}
