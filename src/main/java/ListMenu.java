// Scrollable text screen with soft-key actions.
final class ListMenu extends Screen {
    private MenuCache parent;
    private String title;
    private int rowHeight;
    private int flags;

    private Item titleItem;

    private int [] rowIds   = new int[64];
    private int  firstRow;
    private int  selected;
    private boolean scrollUp;
    private boolean scrollDown;

    private int  helpId;
    private int  backId;
    private int  offsetX;
    private int  offsetY;
    private int  frameCount;

    public final void enter(int key) {
    }

    public final void handleKey(int key) {
        // ignore keys until the second frame has been drawn
        if (frameCount < 2) return;
        if ((parent.menuId == 76) && (key == 35))
            key = 2;                                  // '#'
        if (key == 56) key = 11;                      // '8' scrolls down
        if (key == 50) key = 10;                      // '2' scrolls up
        if (key == 53) key = 1;                       // '5'
        if (key == 52) key = 12;                      // '4'
        if (key == 54) key = 13;                      // '6'
        // A value of -1 for offsetX or offsetY disables that soft key.
        if (key == 4) { if (offsetX == -1) return; key = 1; }
        if (key == 3) { if (offsetY == -1) return; key = 2; }
        // while more rows follow, selecting pages down instead
        if ((key == 1) && (rowIds[selected + 1] >= 0)) key = 11;

        if (key == 2) {
            if (helpId != 0) {
                parent.cancelled = true;
                parent.runCommand(helpId);
                return;
            }
        } else if (key == 1) {
            if (backId != 0) {
                parent.runCommand(backId);
                // If the dispatch replaced the current screen, this menu stops handling the key.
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

    private void drawRow(int n, boolean attribute, int headerHeight) {
        int x, y, w, h;
        
        if ((flags & 0x2000) != 0) {
            x = 3;
            y = headerHeight + rowHeight + 2;
            w = 234;
            // The 320 by 240 screen size is assumed for the full-screen layout.
            h = 320 - rowHeight - headerHeight - canvas.menuSbHeight - 2;
        } else {
            x = 25;
            y = 53 + rowHeight;
            w = 190;
            h = 184 - rowHeight;
        }
        canvas.textPending = true;
        int lineHeight = 20;
        if ((flags & 0x8000) != 0) {
            lineHeight = 17;
            x = 120;
        }
        // The returned continuation is stored in rowIds[n + 1], so rows must be drawn in order
        // before n + 1 can be selected; there are at most 63 rows.
        rowIds[n + 1] = canvas.wrapText(attribute, title, x, y, w, h, 0, 0, 4, 0, lineHeight, rowIds[n]);
    }

    public final void update() {
        long now = Channel.now();
        // Redrawing is limited to one frame every 200 ms of clock time.
        boolean tick = (now - parent.openTime >= 200);
        long t = now;
        // If the clock moves backwards, lastTick is reset so that ticks resume.
        if (((t - parent.openTime) < 0)) {
            parent.openTime = t;
        }

        // on the second frame, replay the last key to the parent
        if (tick && (++frameCount == 2)) parent.handleKey(parent.menuId);

        int headerHeight = canvas.drawItemHeader(titleItem, titleItem.flags);
        
        if ((flags & 0x2000) != 0)
        {
        	canvas.setColor(0xFFFFFF);
        	canvas.fillRect(0, 0, 240, 320);
        	rowHeight = canvas.menuHeight(true, headerHeight);
        }
        else
        {
        	canvas.clearScreen();
            if (tick) {
            	rowHeight = canvas.menuHeight(true, 51);
            }
        }

        if (tick) {
        	canvas.font.setColors(0xFFFFFF, 0);
            if (selected < 0) {
                // first pass: lay out all rows
                firstRow = 0;
                // The loop runs at least once, filling rowIds until a row reports that no text is
                // left.
                do {
                    drawRow(firstRow++, false, headerHeight);
                } while (rowIds[firstRow] >= 0);
                // Leaving the value -1 starts the one-time layout pass, so the constructor must
                // set selected to -1.
                selected = 0;
            } else {
                if (scrollUp) {
                    if (selected > 0) selected--;
                    scrollUp = false;
                }
                if (scrollDown) {
                    if (rowIds[selected + 1] >= 0) selected++;
                    scrollDown = false;
                }
            }
            // The buffer is cleared again so only the selected row remains drawn.
            canvas.font.setColors(0xFFFFFF, 0);
            drawRow(selected, true, headerHeight);
        }
        
        canvas.drawScrollBars(0xFFFFFF, offsetY, offsetX, 0);
        if (tick) {
            canvas.drawItemHeader(titleItem, titleItem.flags | 0x4000);
            int contentX   = ((flags & 0x2000) != 0) ? headerHeight + 1 :  52;
            int scrollX = ((flags & 0x2000) != 0) ? 320 - canvas.menuSbHeight - headerHeight - 2 : 186;
            canvas.drawScrollArrows(firstRow, selected, 1, 120, contentX + rowHeight, scrollX - rowHeight);
        }
        canvas.scheduleFrame(50, true);
    }

    public ListMenu(GameCanvas2 D, MenuCache parent,
    		String caption, String source, int helpId, int offsetY,
            int backId, int offsetX, int flags) {
        super(D);
        this.flags = flags;
        this.parent = parent;
        titleItem = new Item(null, caption, 0, 0, 0, flags | 0x1000);
        this.title   = source;
        this.helpId   = helpId;
        this.backId   = backId;
        // The first row starts at text offset 0.
        rowIds[0] = 0;
        selected = -1;
        scrollUp = false;
        scrollDown = false;
        this.offsetX     = offsetX;
        this.offsetY     = offsetY;
        frameCount = 0;
    }
}
