// Scrollable text screen with soft-key actions.
final class ListMenu extends Screen {
    /**
     * Receives the commands, the cancelled flag and the page-shown call; its openTime drives the
     * tick timing in update.
     */
    private MenuCache parent;
    private String body;
    /**
     * Height returned by drawMenuHeader; drawRow and the scroll arrows shift the text area down by
     * it, and it keeps its last value on frames that skip the header.
     */
    private int menuBlockHeight;
    /**
     * Bit 0x2000 selects the full-screen layout with a white background, and bit 0x8000 selects a
     * line height of 17 with x at 120; the value, plus 0x1000, is also given to the title item.
     */
    private int flags;

    private Item titleItem;

    /**
     * Entry n is the body offset where page n starts; a negative entry after a page means that
     * page reached the end of the text.
     */
    private int [] rowStarts   = new int[64];
    private int  rowCount;
    /**
     * Index of the page shown; it stays -1 until the first tick lays out all pages.
     */
    private int  selected;
    /**
     * Set by handleKey and cleared on the next tick of update, which moves selected by at most one
     * page.
     */
    private boolean scrollUp;
    private boolean scrollDown;

    private int  backCommand;
    private int  selectCommand;
    private int  rightKeyFrame;
    private int  leftKeyFrame;
    /**
     * Counts ticks up to the second one; keys are accepted only after that.
     */
    private int  frameCount;

    public final void enter(int reason) {
    }

    public final void handleKey(int key) {
        // ignore keys until the second frame has been drawn
        if (frameCount < 2) return;
        // In menu 76 the '#' key acts as the back key.
        if ((parent.menuId == 76) && (key == 35))
            key = 2;                                  // '#'
        if (key == 56) key = 11;                      // '8' scrolls down
        if (key == 50) key = 10;                      // '2' scrolls up
        if (key == 53) key = 1;                       // '5'
        if (key == 52) key = 12;                      // '4'
        if (key == 54) key = 13;                      // '6'
        // A value of -1 for rightKeyFrame or leftKeyFrame disables that soft key.
        if (key == 4) { if (rightKeyFrame == -1) return; key = 1; }
        if (key == 3) { if (leftKeyFrame == -1) return; key = 2; }
        // while more rows follow, selecting pages down instead
        if ((key == 1) && (rowStarts[selected + 1] >= 0)) key = 11;

        // Back marks the parent cancelled before running the command, so the command already sees
        // the flag.
        if (key == 2) {
            if (backCommand != 0) {
                parent.cancelled = true;
                parent.runCommand(backCommand);
                return;
            }
        } else if (key == 1) {
            if (selectCommand != 0) {
                parent.runCommand(selectCommand);
                if (canvas.nextScreen != null) return;
            }
        } else if ((key == 12) && (titleItem.leftArrow != 0)){
            parent.runCommand(titleItem.leftArrow);
            if (canvas.nextScreen != null) return;
        } else if ((key == 13) && (titleItem.rightArrow != 0)) {
            parent.runCommand(titleItem.rightArrow);
            if (canvas.nextScreen != null) return;
        } else {
            if (key == 10) {
                scrollUp  = true;
                canvas.requestRedraw();
                return;
            }
            if (key == 11) {
                scrollDown  = true;
                canvas.requestRedraw();
            }
        }
    }

    private void drawRow(int n, boolean draw, int headerHeight) {
        int x, y, w, h;
        
        // For example, with headerHeight 30, menuBlockHeight 20 and softKeyHeight 40, the
        // full-screen box gets y 52 and h 320 - 20 - 30 - 40 - 2 = 228.
        if ((flags & 0x2000) != 0) {
            x = 3;
            y = headerHeight + menuBlockHeight + 2;
            w = 234;
            h = 320 - menuBlockHeight - headerHeight - canvas.softKeyHeight - 2;
        } else {
            // Fixed box 190 wide; a menuBlockHeight of 20 gives y 73 and h 164.
            x = 25;
            y = 53 + menuBlockHeight;
            w = 190;
            h = 184 - menuBlockHeight;
        }
        canvas.wholeLinesOnly = true;
        int lineHeight = 20;
        if ((flags & 0x8000) != 0) {
            lineHeight = 17;
            x = 120;
        }
        // The returned continuation is stored in rowStarts[n + 1], so rows must be drawn in order
        // before n + 1 can be selected; there are at most 63 rows.
        rowStarts[n + 1] = canvas.wrapText(draw, body, x, y, w, h, 0, 0, 4, 0, lineHeight, rowStarts[n]);
    }

    public final void update() {
        long now = Channel.now();
        // This method moves openTime only when the clock runs backwards, so every frame from 200
        // after openTime onwards is a tick.
        boolean tick = (now - parent.openTime >= 200);
        // If the clock moves backwards, openTime is reset so that ticks resume.
        if (((now - parent.openTime) < 0)) {
            parent.openTime = now;
        }

        // on the second frame, replay the last key to the parent
        if (tick && (++frameCount == 2)) parent.pageShown(parent.menuId);

        int headerHeight = canvas.drawItemHeader(titleItem, titleItem.flags);
        
        // The full-screen layout repaints white and redraws the menu header every frame; the other
        // layout refreshes the header, and menuBlockHeight, only on ticks.
        if ((flags & 0x2000) != 0)
        {
        	canvas.setColor(0xFFFFFF);
        	canvas.fillRect(0, 0, 240, 320);
        	menuBlockHeight = canvas.drawMenuHeader(true, headerHeight);
        }
        else
        {
        	canvas.clearScreen();
            if (tick) {
            	menuBlockHeight = canvas.drawMenuHeader(true, 51);
            }
        }

        if (tick) {
        	canvas.font.setColors(0xFFFFFF, 0);
            // draw is false in this pass, so it only fills rowStarts and rowCount.
            if (selected < 0) {
                // first pass: lay out all rows
                rowCount = 0;
                // The loop runs at least once, filling rowStarts until a row reports that no text is
                // left.
                do {
                    drawRow(rowCount++, false, headerHeight);
                } while (rowStarts[rowCount] >= 0);
                selected = 0;
            } else {
                if (scrollUp) {
                    if (selected > 0) selected--;
                    scrollUp = false;
                }
                if (scrollDown) {
                    // Scrolling down stops at the last page, whose following entry is negative.
                    if (rowStarts[selected + 1] >= 0) selected++;
                    scrollDown = false;
                }
            }
            canvas.font.setColors(0xFFFFFF, 0);
            drawRow(selected, true, headerHeight);
        }
        
        canvas.drawSoftKeys(0xFFFFFF, leftKeyFrame, rightKeyFrame, 0);
        if (tick) {
            canvas.drawItemHeader(titleItem, titleItem.flags | 0x4000);
            // The scroll arrows use the same text area as drawRow, minus the menu block.
            int listTop   = ((flags & 0x2000) != 0) ? headerHeight + 1 :  52;
            int listHeight = ((flags & 0x2000) != 0) ? 320 - canvas.softKeyHeight - headerHeight - 2 : 186;
            canvas.drawScrollArrows(rowCount, selected, 1, 120, listTop + menuBlockHeight, listHeight - menuBlockHeight);
        }
        canvas.scheduleFrame(50, true);
    }

    public ListMenu(GameCanvas2 canvas, MenuCache parent,
    		String caption, String body, int backCommand, int leftKeyFrame,
            int selectCommand, int rightKeyFrame, int flags) {
        super(canvas);
        this.flags = flags;
        this.parent = parent;
        titleItem = new Item(null, caption, 0, 0, 0, flags | 0x1000);
        this.body   = body;
        this.backCommand   = backCommand;
        this.selectCommand   = selectCommand;
        // Page 0 starts at offset 0 of the body, and a selected value of -1 makes the first tick
        // lay out all pages.
        rowStarts[0] = 0;
        selected = -1;
        scrollUp = false;
        scrollDown = false;
        this.rightKeyFrame     = rightKeyFrame;
        this.leftKeyFrame     = leftKeyFrame;
        frameCount = 0;
    }
}
