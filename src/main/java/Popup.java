/**
 * Shows a text message inside a nine-patch frame and splits it into pages with the canvas's
 * wrapText. It removes itself from the front of canvas.screenQueue when dismissed by a key or by
 * the timeout. The first show() call sizes the frame and measures pages into pageStarts. Later
 * calls turn the scroll requests left by handleKey into page moves before drawing. handleKey
 * ignores input until show() has set startTime and 100 ms have passed. Both removal paths take
 * element 0 of screenQueue, so the popup has to be at its head.
 */
final class Popup {
    private GameCanvas2     canvas;
    private String       label;
    private boolean      dismissed;
    /**
     * Zero means there is no timeout. Otherwise show() removes the popup once more than this many
     * ms have passed since startTime.
     */
    private long         timeoutMillis;
    /**
     * Starts as the sentinel 732805818, which the first show() replaces with 20 or 17. Mode 17
     * also shifts the text x by half the text width in drawPage.
     */
    private int          layoutMode;
    private Painter      painter;
    /**
     * Stays zero until the first show(), and handleKey ignores keys while it is zero.
     */
    public  long         startTime;
    /**
     * Set by handleKey and consumed by the next show(), which moves at most one page per flag.
     */
    private boolean      scrollUpRequested;
    private boolean      scrollDownRequested;
    /**
     * Slot i+1 holds the value wrapText returned for page i; slot 0 is the start value for
     * the first page, and a negative entry ends measurePages.
     */
    private int[]        pageStarts      = new int[64];
    private int          hardBreaks;
    private int          totalLines;
    private int          pageCount;
    private int          currentPage;
    private boolean      multiPage;
    /**
     * Set only for multi-page text; a single-page popup passes 0 and 0 to drawScrollArrows.
     */
    private int          arrowsTop;
    private int          arrowsHeight;
    private int          frameX;
    private int          frameY;
    private int          frameWidth;
    private int          frameHeight;
    private int          backColor;
    private int          accentColor;
    private int          borderColor;
    private int          highlightColor;
    private int          titleColor;
    private int          separatorColor;
    private int          scrollX;
    private int          extraHeight;

    public Popup(GameCanvas2 canvas, String label, int mode, boolean flag, long timeout) {
        this.canvas = canvas;
        this.label = label;
        dismissed = false;
        timeoutMillis = timeout;
        startTime = 0L;
        pageStarts[0] = 0;
        // A value of -1 marks the popup as not yet laid out, and show() checks for it.
        currentPage = -1;
        scrollUpRequested = false;
        scrollDownRequested = false;
        layoutMode = 732805818;
        scrollX = 0;
        backColor = 0xffffff;
        accentColor = 0;
        highlightColor = 25610;
        borderColor = 0xffffff;
        separatorColor = 16148238;
        titleColor = 65290;
        painter = this.canvas.font;
    }

    public final int handleKey(int key) {
        int removed = 0;
        // Returns how many screens were removed, which is 0 or 1.
        if (startTime != 0L) {
            if (Channel.now() - startTime >= 100L) {
                canvas.popupsChanged = true;
                // Keys 53, 56 and 50 are folded into codes 1, 11 and 10 before the checks below,
                // so each of those pairs acts alike.
                if (key == 53) {
                    key = 1;
                }
                if (key == 56) {
                    key = 11;
                }
                if (key == 50) {
                    key = 10;
                }
                // Code 11 scrolls down while pages remain. On the last page it matches no case and
                // is ignored.
                if (key == 11 && currentPage < pageCount - 1) {
                    key = 1;
                }
                if (key == 10) {
                    scrollUpRequested = true;
                } else if (currentPage < pageCount - 1 && (key == 1 || key == 4)) {
                    scrollDownRequested = true;
                } else if (!dismissed && (key == 1 || key == 2 || key == 4
                        || key == 3)) {
                    canvas.popupsChanged = true;
                    canvas.screenQueue.removeElementAt(0);
                    removed++;
                    if ((key == 2 || key == 3) && canvas.screenQueue.size() != 0) {
                        canvas.screenQueue.firstElement();
                    }
                }
                return removed;
            }
        }
        return 0;
    }

    private void drawPage(int index, boolean draw, boolean reset) {
        // Example: frameWidth 216 leaves 186 px for text, or 180 px when the page indicator is
        // shown.
        int width = frameWidth - 30;
        if (multiPage) {
            width -= 6;
        }
        canvas.wholeLinesOnly = true;
        // When reset is set, -1 is passed as the start value. Otherwise page index resumes from
        // the value the previous page returned.
        pageStarts[index + 1] = canvas.wrapText(draw, label, 4 + frameX + 15 + (layoutMode == 17 ? width >> 1 : 0), 4 + frameY + extraHeight + 15, width, frameHeight - 30, 0, 0, 4, 0, layoutMode, reset ? -1 : pageStarts[index]);
    }

    /**
     * Measures again from page 0 with the current frame, adding up overflow and line counts until
     * wrapText returns a negative value; pageStarts fits at most 63 pages.
     */
    private void measurePages() {
        hardBreaks = 0;
        pageCount = 0;
        totalLines = 0;
        do {
            drawPage(pageCount++, false, false);
            // wrapBreaks and lineCount are read right after each wrapText call, so the sums add up
            // per page.
            hardBreaks += canvas.wrapBreaks;
            totalLines += canvas.lineCount;
        } while (pageStarts[pageCount] >= 0);
    }

    /**
     * Draws the popup; on the first call (currentPage < 0) it also fixes the frame and page
     * count, and on later calls it applies queued scroll requests.
     */
    public final void show() {
        canvas.popupsChanged = false;
        // The frame image is loaded once into the canvas and shared. A .jpg with the same name is
        // tried if the PNG fails.
        if (canvas.popupFrameImage == null) {
            try {
                canvas.popupFrameImage = ImageLoader.loadImage("/popup_frame.png");
            } catch (Exception ex) {
            }

            if (canvas.popupFrameImage == null) {
                try {
                    canvas.popupFrameImage = ImageLoader.loadImage(new StringBuffer().append("/popup_frame.png".substring(0, "/popup_frame.png".length() - 4)).append(".jpg").toString());
                } catch (Exception ex) {
                }
            }
        }
        int width = canvas.popupFrameImage.getWidth();
        int height = canvas.popupFrameImage.getHeight();
        painter.setColors(0, backColor);
        if (currentPage < 0) {
            startTime = Channel.now();
            extraHeight = 0;
            canvas.keyLockFrames = 4;
            currentPage = 0;
            multiPage = false;
            frameX = 8;
            frameY = 20;
            frameWidth = 216;
            frameHeight = 262;
            measurePages();
            // A positive hardBreaks widens the frame from 216 to 226 px at x 3, and the pages are
            // measured again for the new width.
            if (hardBreaks > 0) {
                frameX = 3;
                frameWidth = 226;
                measurePages();
            }
            // Multi-page text keeps the full-height frame and reserves space for the page
            // indicator, which shrinks the text width in drawPage, so it is measured again.
            if (pageCount > 1) {
                multiPage = true;
                arrowsTop = frameY + 14;
                arrowsHeight = frameHeight - 28;
                measurePages();
            } else {
                // For a single page, the value returned from a reset start is used as the text
                // height. Example: 60 gives frameHeight 90. With a 150 px frame image the minimum
                // is 100, so extraHeight = (100 - 90) >> 1 = 5 moves the text down, and frameY =
                // (302 - 100) >> 1 = 101.
                drawPage(0, false, true);
                frameHeight = pageStarts[1] + 30;
                if (frameHeight < (height << 1) / 3) {
                    extraHeight = (height << 1) / 3 - frameHeight >> 1;
                    frameHeight = (height << 1) / 3;
                }
                frameY = 302 - frameHeight >> 1;
            }
            if (layoutMode == 732805818) {
                // Only the sentinel is replaced: more than three lines gives 20, and otherwise 17.
                layoutMode = totalLines > 3 ? 20 : 17;
            }
        } else {
            // Scroll requests are clamped to the page range and are cleared even when they cannot
            // move.
            if (scrollUpRequested) {
                if (currentPage > 0) {
                    --currentPage;
                }
                scrollUpRequested = false;
            }
            if (scrollDownRequested) {
                if (currentPage < pageCount - 1) {
                    ++currentPage;
                }
                scrollDownRequested = false;
            }
        }
        if (Channel.now() - startTime >= 0L) {
            int left = 4 + frameX;
            int top = 4 + frameY;
            // Each corner takes a third of the frame image in each direction.
            canvas.drawNinePatch(canvas.popupFrameImage, left, top, frameWidth, frameHeight, width, height, width / 3, height / 3);
            painter.setColors(0, backColor);
            drawPage(currentPage, true, false);
            canvas.drawScrollArrows(pageCount, currentPage, 1, 120, 4 + arrowsTop, arrowsHeight);
            // The timeout removes the popup from the queue but still lets the current frame finish
            // drawing.
            if (timeoutMillis != 0L) {
                if (Channel.now() - startTime > timeoutMillis) {
                    canvas.popupsChanged = true;
                    canvas.screenQueue.removeElementAt(0);
                }
            }
        }
    }
}
