/*
 * Draws a blackjack table screen into a 240 by 320 area through the game object, loading its art
 * as PNG with a JPG fallback. loadImages must run once after game is set. After that, render is
 * called each frame with a horizontal offset and a table index: it calls updateLayout to recompute
 * seat geometry, lets drawTable reload per-tier art when the tier changes, and runs the draw
 * passes in a fixed back-to-front order. Every text call shares the one textLayout. drawHands
 * records chip positions in chipPos, which drawChipStacks and drawPopups read. Board mode 2 takes
 * a shorter path that shows a single hand with totals and advice.
 */
import javax.microedition.lcdui.Image;

final class TableView {

    /**
     * Source of every drawing, font, string and controller call; it must be assigned before
     * loadImages runs, because that method reads game first.
     */
    public GameCanvas2 game;
    /**
     * Scratch layout reused by every text measure and draw, so each caller resets and refills it
     * before use.
     */
    public TextLayout textLayout = new TextLayout();
    public Item headerItem;
    public Image handFrame;
    public Image cardFaces;
    private Image logoImage;
    private Image tableBg;
    private Image betLimits;
    public Image betCircle;
    public Image indicatorImage;
    public Image shoeBase;
    public Image shoeFrame;
    public Image chipsImage;
    public Image cardBack;
    public Image shoeImage;
    public Image smallDigits;
    public Image maskImage;
    public Image smallPopup;
    public Image hudObj1, hudSb, hudSetBet, hudCountCircle, hudTableSelect, hudTableSelect2;
    public Image hudButtonDigits, hudLabel, hudButtonDisabled, hudButtonClicked;
    public Image shoeCards;
    public Image hudButtonNormal;
    public Image chartYes;
    public Image chartGreenSquare;
    public Image chartRedSquare;
    private int logoY;
    public int cardWidth;
    public int cardHeight;
    /**
     * Index of the table that findActive reports, or -1 after loadImages; popups and prompts
     * appear only when it equals shownTable.
     */
    public int humanTable;
    /**
     * Table whose channel the draw passes read; updateLayout sets it from render's table argument.
     */
    public int shownTable;
    /**
     * Horizontal offset added to every table-relative x. It is nonzero while a table slides, which
     * turns off horizontal popup clamping and the prompt overlays.
     */
    public int originX;
    /**
     * Height of the bet circle image, used as the seat size for vertical layout.
     */
    public int seatHeight;
    private int betCircleHalf;
    /**
     * Incremented on each render that blinks the chosen empty seat; its parity decides whether the
     * lit circle is drawn.
     */
    public byte blinkCounter;
    /**
     * Tier whose art is loaded; -1 forces drawTable to reload it.
     */
    public byte loadedTier;
    /**
     * Top of each seat's bet circle, for seat indices 0..2; seat 0 sits at the right and seat 2 at
     * the left.
     */
    public int[] seatY = new int[3];
    private int[] seatX = new int[3];
    private int chipWidth;
    private int chipHeight;
    private int[] stackY = new int[3];
    private int[] centerX = new int[3];
    private int[] insuranceY = new int[3];
    private int[] insuranceX = new int[3];
    private int[] cardY = new int[3];
    private int[] slotX = new int[3];
    // y position of the dealer's cards
    public int dealerY;
    private int[] nameY = new int[3];
    private int[] nameX = new int[3];
    /**
     * Per seat, the number of hand stacks laid out; drawHands and drawChipStacks both apply the
     * rule that updates it.
     */
    public int[] stackCount = new int[3];
    /**
     * Per seat and hand, the x of that hand's chip stack relative to originX; 0 means no position
     * has been recorded.
     */
    private int[][] chipPos = new int[3][4];
    /**
     * Chip value indices for up to five chips, filled by drawChips; -1 marks an empty slot.
     */
    private int[] chipStack = new int[5];
    private int logoWidth;
    private int logoHeight;
    private short dealerLabelY;
    private short totalLabelY;
    private short adviceY;
    private short dealerCardsY;
    private short playerCardsY;
    /**
     * Selects which half of the hand frame sheet each frame uses in drawHandValues.
     */
    public short inputHand;
    /**
     * Advanced each time the focus marker is placed; frame / 2 % 2 makes the marker bob by one
     * pixel every two steps.
     */
    public int frame;

    public TableView() {
    }

    /**
     * Loads the shared table art and resets view state. Images behind a null check (the bet circle
     * and the shoe base, frame and cards) keep an earlier load; the rest are loaded again on every
     * call. Each load tries the PNG name first and, if that returns null or throws, tries again
     * with the .jpg name.
     */
    public void loadImages() {
        // -1 matches no tier, so the next drawTable reloads the logo, background, bet circle and
        // limits.
        loadedTier = -1;

        // The first background entry picks the bet circle used until drawTable loads the current
        // tier's one. Ids are stored offset by 6000, so an id of 6003 gives bet_circle_3.
        int bgId = game.entryIds[1][0] - 6000;

        if (betCircle == null) {
            try {
                betCircle = ImageLoader.loadImage("/bet_circle_" + bgId + ".png");
            } catch (Exception e) {
            }
            if (betCircle == null) {
                try {
                    String s = "/bet_circle_" + bgId + ".png";
                    // Dropping the last four characters removes .png, so /bet_circle_3.png becomes
                    // /bet_circle_3.jpg; every fallback below uses the same trick.
                    betCircle = ImageLoader.loadImage(s.substring(0, s.length() - 4) + ".jpg");
                } catch (Exception e) {
                }
            }
        }

        // Card back ids are offset by 4000. If the small card-back image for the chosen design is
        // absent, the choice falls back to entry 0 before the full-size back and shoe art are
        // loaded.
        int cardKey = game.entryIds[0][game.selectedEntries[0]] - 4000;
        if (!ImageLoader.exists("/cb33x43_" + cardKey + ".png")) {
            game.selectedEntries[0] = 0;
        }

        // Re-read after the possible reset so every card-back file uses the same key.
        cardKey = game.entryIds[0][game.selectedEntries[0]] - 4000;
        try {
            cardBack = ImageLoader.loadImage("/cb_" + cardKey + ".png");
        } catch (Exception e) {
        }
        if (cardBack == null) {
            try {
                String s = "/cb_" + cardKey + ".png";
                cardBack = ImageLoader.loadImage(s.substring(0, s.length() - 4) + ".jpg");
            } catch (Exception e) {
            }
        }

        // The shoe art follows the card-back design through the same key.
        try {
            shoeImage = ImageLoader.loadImage("/cb_" + cardKey + "_shoe.png");
        } catch (Exception e) {
        }
        if (shoeImage == null) {
            try {
                String s = "/cb_" + cardKey + "_shoe.png";
                shoeImage = ImageLoader.loadImage(s.substring(0, s.length() - 4) + ".jpg");
            } catch (Exception e) {
            }
        }

        try {
            cardFaces = ImageLoader.loadImage("/cf.png");
        } catch (Exception e) {
        }
        if (cardFaces == null) {
            try {
                String s = "/cf.png";
                cardFaces = ImageLoader.loadImage(s.substring(0, s.length() - 4) + ".jpg");
            } catch (Exception e) {
            }
        }

        try {
            handFrame = ImageLoader.loadImage("/cardframe.png");
        } catch (Exception e) {
        }
        if (handFrame == null) {
            try {
                String s = "/cardframe.png";
                handFrame = ImageLoader.loadImage(s.substring(0, s.length() - 4) + ".jpg");
            } catch (Exception e) {
            }
        }

        // cardBack must have loaded here, or this throws.
        cardWidth = cardBack.getWidth();
        // The card size taken from the back image also cuts the face sheet, which drawCard reads
        // as a 13-column grid of cells this size.
        cardHeight = cardBack.getHeight();

        try {
            chipsImage = ImageLoader.loadImage("/chips.png");
        } catch (Exception e) {
        }
        if (chipsImage == null) {
            try {
                String s = "/chips.png";
                chipsImage = ImageLoader.loadImage(s.substring(0, s.length() - 4) + ".jpg");
            } catch (Exception e) {
            }
        }
        try {
            smallDigits = ImageLoader.loadImage("/small_digits.png");
        } catch (Exception e) {
        }
        if (smallDigits == null) {
            try {
                String s = "/small_digits.png";
                smallDigits = ImageLoader.loadImage(s.substring(0, s.length() - 4) + ".jpg");
            } catch (Exception e) {
            }
        }
        try {
            maskImage = ImageLoader.loadImage("/mask.png");
        } catch (Exception e) {
        }
        if (maskImage == null) {
            try {
                String s = "/mask.png";
                maskImage = ImageLoader.loadImage(s.substring(0, s.length() - 4) + ".jpg");
            } catch (Exception e) {
            }
        }
        try {
            indicatorImage = ImageLoader.loadImage("/bjc_indicator.png");
        } catch (Exception e) {
        }
        if (indicatorImage == null) {
            try {
                String s = "/bjc_indicator.png";
                indicatorImage = ImageLoader.loadImage(s.substring(0, s.length() - 4) + ".jpg");
            } catch (Exception e) {
            }
        }
        // The shoe pieces are kept once loaded, unlike the images above, which are replaced on
        // every call.
        if (shoeBase == null) {
            try {
                shoeBase = ImageLoader.loadImage("/shoe_base.png");
            } catch (Exception e) {
            }
            if (shoeBase == null) {
                try {
                    String s = "/shoe_base.png";
                    shoeBase = ImageLoader.loadImage(s.substring(0, s.length() - 4) + ".jpg");
                } catch (Exception e) {
                }
            }
        }
        if (shoeFrame == null) {
            try {
                shoeFrame = ImageLoader.loadImage("/shoe_frame.png");
            } catch (Exception e) {
            }
            if (shoeFrame == null) {
                try {
                    String s = "/shoe_frame.png";
                    shoeFrame = ImageLoader.loadImage(s.substring(0, s.length() - 4) + ".jpg");
                } catch (Exception e) {
                }
            }
        }
        if (shoeCards == null) {
            try {
                shoeCards = ImageLoader.loadImage("/shoe_cards.png");
            } catch (Exception e) {
            }
            if (shoeCards == null) {
                try {
                    String s = "/shoe_cards.png";
                    shoeCards = ImageLoader.loadImage(s.substring(0, s.length() - 4) + ".jpg");
                } catch (Exception e) {
                }
            }
        }
        try {
            chartYes = ImageLoader.loadImage("/chart_yes.png");
        } catch (Exception e) {
        }
        if (chartYes == null) {
            try {
                String s = "/chart_yes.png";
                chartYes = ImageLoader.loadImage(s.substring(0, s.length() - 4) + ".jpg");
            } catch (Exception e) {
            }
        }
        try {
            chartGreenSquare = ImageLoader.loadImage("/chart_greensquare.png");
        } catch (Exception e) {
        }
        if (chartGreenSquare == null) {
            try {
                String s = "/chart_greensquare.png";
                chartGreenSquare = ImageLoader.loadImage(s.substring(0, s.length() - 4) + ".jpg");
            } catch (Exception e) {
            }
        }
        try {
            chartRedSquare = ImageLoader.loadImage("/chart_redsquare.png");
        } catch (Exception e) {
        }
        if (chartRedSquare == null) {
            try {
                String s = "/chart_redsquare.png";
                chartRedSquare = ImageLoader.loadImage(s.substring(0, s.length() - 4) + ".jpg");
            } catch (Exception e) {
            }
        }

        // The header item starts with both arrows on; drawStatus sets them per table before
        // drawing.
        headerItem = new Item(" ", null, 0, 0, 0, 8192);
        headerItem.subText = null;
        headerItem.text = null;
        headerItem.leftArrow = 1;
        headerItem.rightArrow = 1;
        textLayout.reset();

        textLayout.reset();
        // View state is reset so the first render starts unshifted at table 0, with no blink or
        // bob phase.
        humanTable = -1;
        shownTable = 0;
        originX = 0;
        seatHeight = 0;
        blinkCounter = 0;
        frame = 0;
        inputHand = 0;
        dealerY = 0;
        // Chip denominations from smallest to largest. drawChips walks them from index 7 down, and
        // each index is also the row of that chip in the chips sheet.
        game.chipValues[0] = 1;
        game.chipValues[1] = 5;
        game.chipValues[2] = 25;
        game.chipValues[3] = 100;
        game.chipValues[4] = 500;
        game.chipValues[5] = 1000;
        game.chipValues[6] = 5000;
        game.chipValues[7] = 10000;
        // Empty stack counts let drawHands and drawChipStacks start each seat fresh.
        stackCount[0] = 0;
        stackCount[1] = 0;
        stackCount[2] = 0;
    }

    /**
     * Measures s without drawing. The left and top flags (9) put the pen at 0, so right minus left
     * is the text width, and one pixel is added to any nonzero width. In mode 0 the width comes
     * from game.textWidth, so a width of 40 returns 41.
     */
    private int measureWidth(int mode, String s) {
        int dx;
        textLayout.reset();
        textLayout.x = 0;
        textLayout.y = 0;
        textLayout.maxWidth = 0;
        textLayout.maxHeight = 0;
        textLayout.mode = mode;
        textLayout.flags = 9;
        textLayout.noDraw = 1;
        layoutText(textLayout, s);
        dx = textLayout.right - textLayout.left;
        if (dx > 0) {
            dx += 1;
        }
        return dx;
    }

    /**
     * Same dry run as measureWidth, but returns the line height plus one. That is game.font.height
     * + 1 for modes other than 4 and 5, and 10 for the bitmap modes; the result does not depend on
     * the text.
     */
    private int measureHeight(int mode, String s) {
        int dy;
        textLayout.reset();
        textLayout.x = 0;
        textLayout.y = 0;
        textLayout.maxWidth = 0;
        textLayout.maxHeight = 0;
        textLayout.mode = mode;
        textLayout.flags = 9;
        textLayout.noDraw = 1;
        layoutText(textLayout, s);
        dy = textLayout.bottom - textLayout.top;
        if (dy > 0) {
            dy += 1;
        }
        return dy;
    }

    /**
     * Draws s at (x, y) in mode 1, left and top aligned, with layoutText forcing white on black
     * for that mode.
     */
    public void drawText(int x, int y, int w, int h, int align, String s) {
        textLayout.reset();
        textLayout.x = x;
        textLayout.y = y;
        textLayout.maxWidth = w;
        textLayout.maxHeight = 0;
        textLayout.mode = 1;
        textLayout.flags = 9;
        textLayout.noDraw = 0;
        layoutText(textLayout, s);
    }

    // x offset of a glyph in the small digits strip, for the bitmap font modes 4 and 5
    private static int glyphOffset(short ch, int mode) {
        // Indexed by character code minus the space character, so only characters from space up to
        // the table's end have an entry.
        short[] SMALL_FONT_ADV = {0, 0, 0, 0, 13, 22, 0, 0, 0, 0, 22, 31, 41, 51, 61, 71, 71, 83, 92, 102, 111, 122, 131, 142, 151, 162, 172, 0, 0, 0, 0, 0, 0, 0, 172, 182, 0, 182, 192, 0, 0, 0, 0, 192, 202, 221, 229, 0, 0, 0, 202, 213, 211, 223, 0};
        switch (mode) {
            case 4:
            case 5:
                return SMALL_FONT_ADV[ch - ' '];
            default:
                return -1;
        }
    }

    /**
     * A glyph's width is the distance to the next character's offset minus a 4-pixel gap between
     * strip cells. For any mode other than 4 and 5 both offsets are -1, which gives -4; layoutText
     * then discards that value.
     */
    private int glyphWidth(short ch, int mode) {
        return glyphOffset((short) (ch + 1), mode) - glyphOffset(ch, mode) - 4;
    }

    /**
     * Positions, measures and optionally draws one line of s using layout. Horizontal flags are 1
     * left, 2 centre and 4 right within maxWidth. Vertical flags are 8 top, 0x10 middle and 0x20
     * bottom within maxHeight. 0x40 drops the one-pixel gap between bitmap glyphs. Modes 4 and 5
     * draw from the small digits strip; other modes go through game's font. On return, left and
     * top hold the start point, right holds the pen after the text, and bottom holds top plus the
     * line height.
     */
    private void layoutText(TextLayout layout, String s) {
        int dx = 0;
        int dy = 0;
        // Tone 2 uses the loaded tier's casino colour, tone 1 a cream and anything else
        // near-white; mode 1 then overrides all of these with white on black. Tone 2 reads
        // casinoColors[loadedTier], so it needs a tier already loaded by drawTable.
        if (layout.tone == 2) {
            game.font.setColors(game.casinoColors[loadedTier], 0xFFFFFF);
        } else if (layout.tone == 1) {
            game.font.setColors(0xF6F5C9, 0x000000);
        } else {
            game.font.setColors(0xFAFAFA, 0x000000);
        }
        if (layout.mode == 1) {
            game.font.setColors(0xFFFFFF, 0x000000);
        }
        // Bitmap width is the sum of glyph widths plus one spacing pixel per gap unless 0x40 is
        // set; three glyphs of 5 pixels give 17.
        int iMax = s.length();
        int width = 0;
        for (int i = 0; i < iMax; i++) {
            width += glyphWidth((short) s.charAt(i), layout.mode);
        }
        if (iMax > 1 && (layout.flags & 0x40) == 0) {
            width += iMax - 1;
        }
        // For font modes the summed value is replaced by the font's own measure.
        if (layout.mode != 4 && layout.mode != 5) {
            width = game.textWidth(s);
        }
        int lineHeight;
        if (4 != layout.mode && 5 != layout.mode) {
            lineHeight = game.font.height;
        } else {
            lineHeight = 9;
        }
        int realWidth = width;
        // A zero maxWidth or maxHeight means unbounded; otherwise the size used for alignment is
        // capped at it.
        if (width > layout.maxWidth && layout.maxWidth != 0) {
            realWidth = layout.maxWidth;
        }
        int realHeight = lineHeight;
        if (lineHeight > layout.maxHeight && layout.maxHeight != 0) {
            realHeight = layout.maxHeight;
        }
        if ((layout.flags & 1) != 0) {
            dx = layout.x;
        } else if ((layout.flags & 2) != 0) {
            // With maxWidth 0, centring puts the text's middle on x: text 40 wide at x 120 starts
            // at 100. drawHandValues relies on this with x set to originX + 120.
            dx = layout.x + (layout.maxWidth - realWidth) / 2;
        } else if ((layout.flags & 4) != 0) {
            dx = layout.x + layout.maxWidth - realWidth;
        }
        if ((layout.flags & 8) != 0) {
            dy = layout.y;
        } else if ((layout.flags & 0x10) != 0) {
            dy = layout.y + (layout.maxHeight - realHeight) / 2;
        } else if ((layout.flags & 0x20) != 0) {
            dy = layout.y + layout.maxHeight - realHeight;
        }
        if (layout.mode != 4 && layout.mode != 5) {
            if (layout.noDraw == 0) {
                game.drawTextLine(s, dx, dy, 20);
            }
            // The pen advances past the text so that right reports the end position.
            dx += width;
        } else {
            // The loop stops once the pen reaches the right edge x + maxWidth, unless maxWidth is
            // 0.
            for (int i = 0; i < iMax && (dx < layout.x + layout.maxWidth || layout.maxWidth == 0); i++) {
                char ch = s.charAt(i);
                int glyphWidth = glyphWidth((short) ch, layout.mode);
                if (ch >= ' ' && ch < '\u007f') {
                    int offset = glyphOffset((short) ch, layout.mode);
                    if (layout.noDraw == 0) {
                        // The strip is placed offset pixels to the left of the pen, so the wanted
                        // glyph falls inside the glyphWidth by 14 box at the pen.
                        game.drawImageRegion(smallDigits, dx, dy, glyphWidth, 14, dx - offset, dy);
                    }
                }
                if ((layout.flags & 0x40) == 0) {
                    dx += glyphWidth + 1;
                } else {
                    dx += glyphWidth;
                }
            }
        }

        layout.left = layout.x;
        layout.top = layout.y;
        layout.right = dx;
        layout.bottom = layout.y + lineHeight;
    }

    /**
     * Fills a box in a colour picked by style, lays text into it, then adds edge lines picked by
     * type. Style 5 skips the fill so the text sits on whatever is beneath; any style other than
     * 1, 2, 3, 4, 6 and 7 falls back to near-white. Type bits 4 and 8 choose the fill rectangle (8
     * insets it one pixel on every side). Bit 1 adds grey and dark lines along the bottom and
     * right, and bit 2 adds them along the top and left. align is passed through as layout flags:
     * 17 means left and middle, 18 centre and middle.
     */
    private void drawLabel(int x, int y, int w, int h, int type, int mode, String text, int style, int align) {
        game.setColor(0xFAFAFA);
        if (1 == style) {
            game.setColor(0xE9E678);
        }
        if (2 == style) {
            game.setColor(0xE6E6F0);
        }
        if (3 == style) {
            game.setColor(0x808080);
        }
        if (4 == style) {
            game.setColor(0xFF9999);
        }
        if (7 == style) {
            game.setColor(0x9AFB8B);
        }
        if (6 == style) {
            game.setColor(0xFFFFFF);
        }
        if (5 != style) {
            if ((type & 4) != 0) {
                game.fillRect(x, y, w - 1, h - 1);
            } else if ((type & 8) != 0) {
                game.fillRect(x + 1, y + 1, w - 2, h - 2);
            } else {
                game.fillRect(x + 1, y, w - 1, h);
            }
        }

        textLayout.reset();
        // Left-aligned text gets a 3-pixel margin inside the box.
        if ((1 & align) != 0) {
            textLayout.x = x + 3;
        } else {
            textLayout.x = x;
        }
        textLayout.y = y;
        textLayout.maxWidth = w;
        textLayout.maxHeight = h;
        textLayout.mode = mode;
        textLayout.flags = align;
        // Only style 1 switches the text to the cream tone.
        textLayout.tone = 1 == style ? 1 : 0;
        textLayout.noDraw = 0;
        layoutText(textLayout, text);
        if ((1 & type) != 0) {
            game.setColor(0x808080);
            game.fillRect(x + 1, y + (h - 2), w - 2, 1);
            game.fillRect(x + (w - 2), y + 1, 1, h - 2);
            game.setColor(0x404040);
            // The outer dark edge lines up with the fill rectangle that type chose above.
            if ((4 & type) == 0) {
                game.fillRect(x + 1, y + (h - 1), w - 1, 1);
                game.fillRect(x + (w - 1), y, 1, h);
            } else {
                game.fillRect(x, y + (h - 1), w - 1, 1);
                game.fillRect(x + (w - 1), y + 1, 1, h - 2);
            }
        }
        if ((2 & type) != 0) {
            game.setColor(0x404040);
            game.fillRect(x, y, w - 1, 1);
            game.fillRect(x, y, 1, h - 1);
            game.setColor(0x808080);
            game.fillRect(x + 1, y + 1, w - 3, 1);
            game.fillRect(x + 1, y + 1, 1, h - 3);
        }
    }

    /**
     * Draws up to four stacked text lines in a nine-patch bubble centred on (x, y); a style
     * argument of 0 leaves that line out. Each style is a bit set: 0x20 centres the line; 4, 0x10
     * and 8 pick text styles 1, 2 and 3, with the later test winning; 2 adds the bottom-right
     * edges. A line with none of the style bits is drawn unfilled (style 5). Lines are measured
     * and drawn in mode 0, and nothing is drawn when all styles are 0 or no shown line has a size.
     */
    public void showPopup(int x, int y, int mode, String s1, int style1, String s2, int style2, String s3, int style3, String s4, int style4) {
        if (style1 == 0 && style2 == 0 && style3 == 0 && style4 == 0) {
            return;
        }
        int width = 0;
        int lineHeight = 0;
        if (style1 != 0) {
            int w = measureWidth(0, s1), h = measureHeight(0, s1);
            if (w > 0) {
                width = w;
            }
            if (h > 0) {
                lineHeight = h;
            }
        }
        if (style2 != 0) {
            int w = measureWidth(0, s2), h = measureHeight(0, s2);
            if (w > width) {
                width = w;
            }
            if (h > lineHeight) {
                lineHeight = h;
            }
        }
        if (style3 != 0) {
            int w = measureWidth(0, s3), h = measureHeight(0, s3);
            if (w > width) {
                width = w;
            }
            if (h > lineHeight) {
                lineHeight = h;
            }
        }
        if (style4 != 0) {
            int w = measureWidth(0, s4), h = measureHeight(0, s4);
            if (w > width) {
                width = w;
            }
            if (h > lineHeight) {
                lineHeight = h;
            }
        }
        if (width <= 0) {
            return;
        }
        if (lineHeight <= 0) {
            return;
        }
        // Six pixels of padding are added. Every line then gets the widest line's width and the
        // tallest line's height plus 2.
        width += 6;
        int totalHeight = 0;
        if (style1 != 0) {
            totalHeight += lineHeight + 2;
        }
        if (style2 != 0) {
            totalHeight += lineHeight + 2;
        }
        if (style3 != 0) {
            totalHeight += lineHeight + 2;
        }
        if (style4 != 0) {
            totalHeight += lineHeight + 2;
        }
        // The bubble is kept inside the 240-pixel width only while the view is unshifted; on a
        // sliding table it moves with the table. x 230 with width 60 gives left 200, and because
        // 260 reaches 238 it is pulled back to 178.
        int left = x - width / 2;
        if (left + width >= 238 && originX == 0) {
            left = 238 - width;
        }
        if (left < 2 && originX == 0) {
            left = 2;
        }
        // Vertical clamping always applies: the bubble ends above row 320 and starts at row 2 or
        // lower. If the bubble is taller than the screen, the top clamp wins.
        int top = y - totalHeight / 2;
        if (top + totalHeight >= 320) {
            top = 319 - totalHeight;
        }
        if (top < 2) {
            top = 2;
        }
        // The popup art is loaded on first use and kept; drawEmptyBanner and render share the same
        // lazy load.
        if (smallPopup == null) {
            try {
                smallPopup = ImageLoader.loadImage("/small_popup.png");
            } catch (Exception e) {
            }
            if (smallPopup == null) {
                try {
                    String fileName = "/small_popup.png";
                    smallPopup = ImageLoader.loadImage(fileName.substring(0, fileName.length() - 4) + ".jpg");
                } catch (Exception e) {
                }
            }
        }
        // The nine-patch corners are one third of the source image in each direction.
        game.drawNinePatch(smallPopup, left - 2, top - 1, width + 4, totalHeight, smallPopup.getWidth(), smallPopup.getHeight(), smallPopup.getWidth() / 3, smallPopup.getHeight() / 3);
        int py = top;
        if (style1 != 0) {
            int h = lineHeight;
            int style = 5;
            // In layoutText's flag bits, 17 is left plus vertical middle and 18 is centre plus
            // vertical middle.
            int align = 17;
            if ((style1 & 0x20) != 0) {
                align = 18;
            }
            if ((style1 & 4) != 0) {
                style = 1;
            }
            if ((style1 & 0x10) != 0) {
                style = 2;
            }
            if ((style1 & 8) != 0) {
                style = 3;
            }
            int type = 0;
            if ((style1 & 2) != 0) {
                type = 1;
            }
            // Each line's box is two pixels wider on each side than the text column and starts one
            // pixel above py. py then steps by the shared line height plus 2.
            drawLabel(left - 2, py - 1, width + 4, h + 2, type, 0, s1, style, align);
            py += h + 2;
        }
        if (style2 != 0) {
            int h = lineHeight;
            int style = 5;
            int align = 17;
            if ((style2 & 0x20) != 0) {
                align = 18;
            }
            if ((style2 & 4) != 0) {
                style = 1;
            }
            if ((style2 & 0x10) != 0) {
                style = 2;
            }
            if ((style2 & 8) != 0) {
                style = 3;
            }
            int type = 0;
            if ((style2 & 2) != 0) {
                type = 1;
            }
            drawLabel(left - 2, py - 1, width + 4, h + 2, type, 0, s2, style, align);
            py += h + 2;
        }
        if (style3 != 0) {
            int h = lineHeight;
            int style = 5;
            int align = 17;
            if ((style3 & 0x20) != 0) {
                align = 18;
            }
            if ((style3 & 4) != 0) {
                style = 1;
            }
            if ((style3 & 0x10) != 0) {
                style = 2;
            }
            if ((style3 & 8) != 0) {
                style = 3;
            }
            int type = 0;
            if ((style3 & 2) != 0) {
                type = 1;
            }
            drawLabel(left - 2, py - 1, width + 4, h + 2, type, 0, s3, style, align);
            py += h + 2;
        }
        if (style4 != 0) {
            int h = lineHeight;
            int style = 5;
            int align = 17;
            if ((style4 & 0x20) != 0) {
                align = 18;
            }
            if ((style4 & 4) != 0) {
                style = 1;
            }
            if ((style4 & 0x10) != 0) {
                style = 2;
            }
            if ((style4 & 8) != 0) {
                style = 3;
            }
            int type = 0;
            if ((style4 & 2) != 0) {
                type = 1;
            }
            drawLabel(left - 2, py - 1, width + 4, h + 2, type, 0, s4, style, align);
        }
    }

    // low nibble is the rank (1..13), bits 4-5 the suit, bit 6 marks a face-up card
    private void drawCard(int x, int y, int cardId) {
        // Nothing is drawn while Channel reports locked; drawHands makes the same check for its
        // whole pass.
        if (Channel.isLocked()) {
            return;
        }
        // Rank 0 and ranks 14 and above draw nothing.
        if (0 == (cardId & 0xf)) {
            return;
        }
        if ((cardId & 0xf) >= 14) {
            return;
        }
        if (0 != (cardId & 0x40)) {
            // The face sheet is a grid of 13 ranks across and one suit per row. A face-up 12 of
            // suit 2 is 0x40 | 0x20 | 12 = 0x6C, giving index 11 + 26 = 37, which is column 11 and
            // row 2. The sheet is therefore shifted 11 card widths left and 2 card heights up.
            int cardIndex = (cardId & 0xf) - 1 + 13 * ((cardId & 0x30) >> 4);
            game.drawImageRegion(cardFaces, x, y, cardWidth, cardHeight, x - cardWidth * (cardIndex % 13), y - cardHeight * (cardIndex / 13));
            return;
        }
        // A face-down card shows the back image at the card position.
        game.drawImageRegion(cardBack, x, y, cardWidth, cardHeight, x - 0, y);
    }

    /**
     * Breaks bet into at most five chips, largest denomination first, and draws them as a stack
     * that steps one pixel right and two up per chip. With the values set in loadImages, 130
     * becomes 100, 25 and 5, and the last two slots stay -1. Any amount left after five chips is
     * not drawn, and a bet of 0 draws nothing.
     */
    private void drawChips(int x, int y, int bet) {
        for (int i = 0; i < 5; i++) {
            for (int j = 7; j >= 0; j--) {
                // Each slot starts empty, and the inner loop stops at the first denomination not
                // above what remains.
                chipStack[i] = -1;
                if (bet >= game.chipValues[j]) {
                    chipStack[i] = j;
                    bet -= game.chipValues[j];
                    break;
                }
            }
        }
        for (int i = 0; i < 5; i++) {
            if (chipStack[i] >= 0) {
                // Row chipStack[i] of the chips sheet, each row chipHeight tall, is shifted into
                // the chip box.
                game.drawImageRegion(chipsImage, x, y, chipWidth, chipHeight, x, y - chipHeight * chipStack[i]);
                x += 1;
                y -= 2;
            }
        }
    }

    /**
     * Draws the felt, logo, limits, the mode-4 standings, the three bet circles and, in channel
     * states 7 to 10, chip labels for occupied seats. In mode 2 the tier is forced to 0 in the
     * board itself before any art is picked.
     */
    private void drawTable() {
        GameController gm = game.controller;
        Board brd = gm.board;
        if (brd.mode == 2) {
            brd.tier = 0;
        }
        // Per-tier art is reloaded only when the tier changes; loadedTier is -1 after loadImages,
        // which forces the first load.
        if (loadedTier != brd.tier) {
            loadedTier = brd.tier;
            // The new tier's background id selects every per-tier file, such as logo_ and
            // table_bg_.
            int bgId = game.entryIds[1][loadedTier] - 6000;
            game.font.setFont(5);
            game.font.setColors(game.casinoColors[loadedTier], 0xFFFFFF);
            logoImage = null;
            try {
                logoImage = ImageLoader.loadImage("/logo_" + bgId + ".png");
            } catch (Exception e) {
            }
            if (logoImage == null) {
                try {
                    String fileName = "/logo_" + bgId + ".png";
                    logoImage = ImageLoader.loadImage(fileName.substring(0, fileName.length() - 4) + ".jpg");
                } catch (Exception e) {
                }
            }
            // The logo must have loaded, or this throws.
            logoWidth = logoImage.getWidth();
            logoHeight = logoImage.getHeight();
            try {
                tableBg = ImageLoader.loadImage("/table_bg_" + bgId + ".png");
            } catch (Exception e) {
            }
            if (tableBg == null) {
                try {
                    String s = "/table_bg_" + bgId + ".png";
                    tableBg = ImageLoader.loadImage(s.substring(0, s.length() - 4) + ".jpg");
                } catch (Exception e) {
                }
            }
            try {
                betCircle = ImageLoader.loadImage("/bet_circle_" + bgId + ".png");
            } catch (Exception e) {
            }
            if (betCircle == null) {
                try {
                    String s = "/bet_circle_" + bgId + ".png";
                    betCircle = ImageLoader.loadImage(s.substring(0, s.length() - 4) + ".jpg");
                } catch (Exception e) {
                }
            }
            try {
                betLimits = ImageLoader.loadImage("/bet_limits_" + bgId + ".png");
            } catch (Exception e) {
            }
            if (betLimits == null) {
                try {
                    String s = "/bet_limits_" + bgId + ".png";
                    betLimits = ImageLoader.loadImage(s.substring(0, s.length() - 4) + ".jpg");
                } catch (Exception e) {
                }
            }
            // The HUD pieces are loaded once and kept across tier changes.
            if (hudObj1 == null) {
                try {
                    hudObj1 = ImageLoader.loadImage("/hud_obj1.png");
                } catch (Exception e) {
                }
                if (hudObj1 == null) {
                    try {
                        String fileName = "/hud_obj1.png";
                        hudObj1 = ImageLoader.loadImage(fileName.substring(0, fileName.length() - 4) + ".jpg");
                    } catch (Exception e) {
                    }
                }
            }
            if (hudSb == null) {
                try {
                    hudSb = ImageLoader.loadImage("/hud_sb.png");
                } catch (Exception e) {
                }
                if (hudSb == null) {
                    try {
                        String fileName = "/hud_sb.png";
                        hudSb = ImageLoader.loadImage(fileName.substring(0, fileName.length() - 4) + ".jpg");
                    } catch (Exception e) {
                    }
                }
            }
            if (hudSetBet == null) {
                try {
                    hudSetBet = ImageLoader.loadImage("/hud_setbet.png");
                } catch (Exception e) {
                }
                if (hudSetBet == null) {
                    try {
                        String fileName = "/hud_setbet.png";
                        hudSetBet = ImageLoader.loadImage(fileName.substring(0, fileName.length() - 4) + ".jpg");
                    } catch (Exception e) {
                    }
                }
            }
            if (hudCountCircle == null) {
                try {
                    hudCountCircle = ImageLoader.loadImage("/hud_countcircle.png");
                } catch (Exception e) {
                }
                if (hudCountCircle == null) {
                    try {
                        String fileName = "/hud_countcircle.png";
                        hudCountCircle = ImageLoader.loadImage(fileName.substring(0, fileName.length() - 4) + ".jpg");
                    } catch (Exception e) {
                    }
                }
            }
            if (hudTableSelect == null) {
                try {
                    hudTableSelect = ImageLoader.loadImage("/hud_tableselect.png");
                } catch (Exception e) {
                }
                if (hudTableSelect == null) {
                    try {
                        String fileName = "/hud_tableselect.png";
                        hudTableSelect = ImageLoader.loadImage(fileName.substring(0, fileName.length() - 4) + ".jpg");
                    } catch (Exception e) {
                    }
                }
            }
            if (hudTableSelect2 == null) {
                try {
                    hudTableSelect2 = ImageLoader.loadImage("/hud_tableselect2.png");
                } catch (Exception e) {
                }
                if (hudTableSelect2 == null) {
                    try {
                        String fileName = "/hud_tableselect2.png";
                        hudTableSelect2 = ImageLoader.loadImage(fileName.substring(0, fileName.length() - 4) + ".jpg");
                    } catch (Exception e) {
                    }
                }
            }
            int y = (320 - logoHeight) / 2;
            logoY = 0;
            while (logoY + 3 > y) {
                logoY--;
            }
            logoY = 50 + logoImage.getHeight();
            // These fixed rows for the mode-2 view are used by drawHandValues: dealer cards,
            // dealer label, player cards, total label and advice line.
            dealerCardsY = 11 + 4;
            dealerLabelY = 76 - 14;
            playerCardsY = 150 + 20;
            totalLabelY = 204 + 14;
            adviceY = 276 + 14;
        }
        // A black strip fills rows 282 to 319, below the 282-pixel table area, before the HUD is
        // drawn over it.
        game.setColor(0x000000);
        game.fillRect(0, 282, 240, 38);
        game.drawNinePatch(tableBg, originX, 0, 240, 282, tableBg.getWidth(), tableBg.getHeight(), tableBg.getWidth() / 3, tableBg.getHeight() / 3);
        // Modes 0 and 2 show no logo.
        if (brd.mode != 2 && brd.mode != 0) {
            game.drawImageAt(logoImage, originX + (240 - logoImage.getWidth()) / 2, 50);
        }
        game.drawImageAt(betLimits, originX, 0);
        StringBuffer prefix = new StringBuffer(16);
        // Mode 4 adds a progress line: string 467, then hands played / hands for the current step.
        // Once a place is known it adds string 466 with the place and an ordinal suffix picked
        // from its last digit, so 23 becomes 23rd.
        if (brd.mode == 4) {
            game.font.setColors(0x000000, 0xFFFFFF);
            prefix.setLength(0);
            game.strings.readStringInto(prefix, 0, 467);
            if (brd.mode == 4) {
                prefix.append(brd.channels[0].count);
                prefix.append("/");
                prefix.append(brd.handsPerStep[brd.step]);
            }
            game.drawTextLine(prefix.toString(), 5, 54, 20);
            if (brd.mode == 4 && brd.place != 0) {
                prefix.setLength(0);
                game.strings.readStringInto(prefix, 0, 466);
                prefix.append(brd.place);
                if (brd.place % 10 == 1) {
                    prefix.append("st");
                } else if (brd.place % 10 == 2) {
                    prefix.append("nd");
                } else if (brd.place % 10 == 3) {
                    prefix.append("rd");
                } else {
                    prefix.append("th");
                }
                game.drawTextLine(prefix.toString(), 5, 70, 20);
            }
        }
        Channel channel = brd.channels[shownTable];
        for (int i = 0; i < 3; i++) {
            if (brd.mode != 2) {
                // A seat is lit while it has focus and the channel state is in 24..32. The bet
                // circle sheet holds two halves, and the right half is used for lit seats, so lit
                // shifts the sheet left by half its width.
                int lit = channel.focusSeat == i && channel.state >= 24 && channel.state <= 32 ? 1 : 0;
                game.drawImageRegion(betCircle, originX + seatX[i], seatY[i], betCircle.getWidth() / 2, betCircle.getHeight(), originX + seatX[i] - (lit != 0 ? betCircle.getWidth() / 2 : 0), seatY[i]);
            }
            // In states 7 to 10 each occupied seat gets a 38 by 16 chip label under its circle,
            // showing the occupant's chips from the channel at gm.seat; occupants 0 and 45 are
            // skipped.
            if (channel.state >= 7 && channel.state <= 10) {
                CellTable cells = brd.cells;
                channel = brd.channels[gm.seat];
                Region region = channel.regions[i];
                Slot occupant = cells.cells[region.occupant];
                if (region.occupant != 45 && region.occupant != 0) {
                    gm.labelText.clear();
                    int val = occupant.chips.value;
                    gm.labelText.appendInt(val);
                    // The label is centred on the visible half circle (a quarter of the sheet
                    // width from seatX) and kept on screen: seat 2 is held at the left edge and
                    // seat 0 at the right.
                    int cx = originX + seatX[i] + (betCircle.getWidth() >> 2) - 19;
                    int cy = seatY[i] + 45;
                    if (i == 2 && cx < 0) {
                        cx = 0;
                    } else if (i == 0 && cx + 38 > 240) {
                        cx -= cx + 38 - 240;
                    }
                    gm.labelAmount.value = val;
                    // Values above 9999 use the shorter format flag.
                    gm.labelAmount.formatInto(gm.amountText, val > 9999 ? 1 : 0, true);
                    drawLabel(cx, cy, 38, 16, 8, 4, gm.amountText.build(), 2, 18);
                    // Black lines and corner pixels give the label box a rounded one-pixel
                    // outline.
                    game.setColor(0x000000);
                    game.fillRect(cx + 2, cy, 34, 1);
                    game.fillRect(cx + 2, cy + 16 - 1, 34, 1);
                    game.fillRect(cx, cy + 2, 1, 12);
                    game.fillRect(cx + 38 - 1, cy + 2, 1, 12);
                    game.fillRect(cx + 1, cy + 1, 1, 1);
                    game.fillRect(cx + 38 - 2, cy + 1, 1, 1);
                    game.fillRect(cx + 38 - 2, cy + 16 - 2, 1, 1);
                    game.fillRect(cx + 1, cy + 16 - 2, 1, 1);
                }
            }
        }
    }

    /**
     * Writes each occupied seat's name centred at nameX and nameY for the shown table; a negative
     * occupant gets no centring width. While moves are not locked, a name that would cross an edge
     * moves nameX so it ends 2 pixels inside: a left of -10 shifts it 12 right, and a right of 250
     * shifts it 12 left.
     */
    private void drawSeatNames() {
        GameController gm = game.controller;
        Board brd = gm.board;
        CellTable cells = brd.cells;
        Channel channel = brd.channels[shownTable];
        for (int i = 0; i < 3; i++) {
            byte occupant = channel.regions[i].occupant;
            if (occupant != 0) {
                textLayout.reset();
                textLayout.x = nameX[i] + originX;
                textLayout.y = nameY[i];
                textLayout.maxWidth = 0;
                textLayout.maxHeight = 0;
                textLayout.mode = 2;
                textLayout.flags = 10;
                textLayout.noDraw = 0;
                game.font.setColors(game.casinoColors[loadedTier], 0xFFFFFF);
                int halfWidth = 0;
                if (occupant >= 0) {
                    halfWidth = game.textWidth(cells.cells[occupant].name.getText()) / 2;
                }
                int left = nameX[i] + originX - halfWidth;
                int right = nameX[i] + originX + halfWidth;
                if (gm.moveLocked == 0) {
                    // The title shift is stored back into nameX and so persists. It only happens
                    // before layout is done, and later calls to updateLayout reset it.
                    if (left < 0) {
                        nameX[i] -= left - 2;
                    } else if (right > 240) {
                        nameX[i] -= right - 240 + 2;
                    }
                }
                game.drawTextLine(cells.cells[occupant].name.getText(), nameX[i] + originX, nameY[i], 17);
            }
        }
    }

    /**
     * Mode-2 view of the player's first hand at gm.seat and gm.slot against the dealer. It draws
     * the dealer label, the player's total message and an advice line, then both hands in card
     * frames. The three text lines are centred on originX + 120 at the rows drawTable set, in tone
     * 2 colours.
     */
    private void drawHandValues() {
        GameController gm = game.controller;
        Board brd = gm.board;
        Channel channel = brd.channels[gm.seat];
        Region region = channel.regions[gm.slot];
        Note playerHand = region.notes[0];
        Note dealerHand = channel.dealerHand;
        textLayout.reset();
        textLayout.x = originX + 120;
        textLayout.y = dealerLabelY;
        textLayout.maxWidth = 0;
        textLayout.maxHeight = 0;
        textLayout.mode = 0;
        textLayout.flags = 10;
        textLayout.noDraw = 0;
        textLayout.tone = 2;
        gm.messageTemplate.reset();
        gm.messageTemplate.append(game.strings.readString(0, 10));
        layoutText(textLayout, gm.messageTemplate.build());
        gm.messageTemplate.reset();
        // The total goes into the template's first part. Message 13 is used when the hard total
        // differs from both the soft and the shown total, 12 otherwise, and 16 for a zero total.
        // With one card, 12 and 13 become 14 and 15.
        gm.messageTemplate.parts[0].setValue(playerHand.total());
        int msgid = 13;
        if (playerHand.hardTotal() == playerHand.softTotal() || playerHand.hardTotal() == playerHand.total()) {
            msgid = 12;
        }
        if (playerHand.total() == 0) {
            msgid = 16;
        }
        if (playerHand.cardCount == 1) {
            if (msgid == 13) {
                msgid = 15;
            }
            if (msgid == 12) {
                msgid = 14;
            }
        }
        gm.messageTemplate.append(game.strings.readString(0, msgid));
        textLayout.y = totalLabelY;
        layoutText(textLayout, gm.messageTemplate.build());
        // The action buttons are updated before advice.recommended is read; a recommendation of 0
        // is raised to 1.
        gm.actionButtons.updateState(gm, gm.seat, gm.slot, 0);
        if (gm.advice.recommended == 0) {
            gm.advice.recommended = 1;
        }
        gm.messageTemplate.reset();
        // Advice text is 23 by default. It becomes 16 plus the recommendation once the player has
        // two cards and the dealer one, 21 for blackjack, and 17 for insurance, each later test
        // overriding the earlier.
        msgid = 23;
        if (playerHand.cardCount >= 2) {
            if (dealerHand.cardCount == 1) {
                msgid = 17 + gm.advice.recommended - 1;
            }
        }
        if (playerHand.isBlackjack() != 0) {
            msgid = 21;
        }
        if (playerHand.hasInsurance() != 0) {
            msgid = 17;
        }
        gm.messageTemplate.append(game.strings.readString(0, msgid));
        textLayout.y = adviceY;
        layoutText(textLayout, gm.messageTemplate.build());

        byte dealerCount = dealerHand.cardCount;
        // The frame sheet holds two frames side by side, so one frame is half its width; the pads
        // centre a card inside a frame.
        int frameWidth = handFrame.getWidth() / 2;
        int frameHeight = handFrame.getHeight();
        int padX = (frameWidth - cardWidth) / 2;
        int padY = (frameHeight - cardHeight) / 2;
        int step = frameWidth;
        // Dealer cards start centred in the middle 80-pixel column (80..160) and are placed one
        // frame width apart.
        int drawX = 80 + (80 - cardWidth) / 2;
        int destX = originX + drawX + 0 - padX;
        int destY = dealerCardsY - padY;
        // The frame sheet holds two halves; inputHand picks one, and this frame uses the opposite half
        // from the frame drawn further down.
        game.drawImageRegion(handFrame, destX, destY, frameWidth, frameHeight, destX - (inputHand == 0 ? frameWidth : 0), destY);
        for (int i = 0; i < dealerCount; i++) {
            int cardX = drawX + step * i;
            int cardVal = dealerHand.cardAt(i);
            drawCard(originX + cardX, dealerCardsY, cardVal);
        }
        Note hand = region.notes[0];
        byte count = hand.cardCount;
        // The player's row, cards plus a trailing frame, is centred in the middle column. If it
        // would start left of 0, the step shrinks from three quarters of a card until the row fits
        // 240 pixels. With cardWidth 30 and frameWidth 40, six cards give 270 and x = -15, so the
        // step drops to 22, the row is 180 wide and x becomes 30.
        int x = 80 + (80 - (cardWidth + (count - 1) * step + frameWidth)) / 2;
        if (x < 0) {
            for (step = cardWidth * 3 / 4; cardWidth + (count - 1) * step + frameWidth > 240; step--) {
            }
            x = 80 + (80 - (cardWidth + (count - 1) * step + frameWidth)) / 2;
        }
        // The frame sits just after the last card.
        int fx = x + step * (count - 1) + frameWidth - padX;
        int fy = playerCardsY - padY;
        game.drawImageRegion(handFrame, fx, fy, frameWidth, frameHeight, fx - (inputHand == 0 ? 0 : frameWidth), fy);
        for (int i = 0; i < count; i++) {
            int cardX = x + step * i;
            int cardVal = hand.cardAt(i);
            drawCard(originX + cardX, playerCardsY, cardVal);
        }
    }

    /**
     * Draws the shoe in the top-right 75 pixels of the table, plus a cards strip whose visible
     * part slides as the shoe empties. deck.deckCount must be nonzero.
     */
    private void drawShoe() {
        GameController gm = game.controller;
        Board brd = gm.board;
        Channel channel = brd.channels[shownTable];
        CardDeck deck = channel.deck;
        int w = shoeBase.getWidth();
        if (75 < w) {
            w = 75;
        }
        game.drawImageRegion(shoeBase, originX + 240 - 75, 0, w, shoeBase.getHeight(), originX + 240 - 75, 0);
        game.drawImageAt(shoeImage, originX + 240 - 75 + 12, 5);
        game.drawImageAt(shoeFrame, originX + 240 - 75, 0);
        // the remaining cards strip is 64 pixels tall for the whole shoe
        int filled = 64 * deck.size / (deck.deckCount * 52);
        // shift is one deck's share of the strip minus the filled part, floored at 0. With 2
        // decks, 104 cards fill 64 and give shift 0, 52 cards fill 32 and give shift 0, and 26
        // cards fill 16 and give shift 16.
        int shift = 64 / deck.deckCount - filled;
        if (shift < 0) {
            shift = 0;
        }
        int stripWidth = shoeCards.getWidth();
        if (stripWidth > 25) {
            stripWidth = 25;
        }
        // The strip is cut to at most 25 by 44 pixels at x 215 and moved left by shift.
        game.drawImageRegion(shoeCards, 215 + originX, 3, stripWidth, 44, 215 + originX - shift, 3);
    }

    /**
     * Draws every seat's hands for the shown table, the dealer's hand with its total and the focus
     * marker, and records where each hand's chips go in chipPos. Each seat owns an 80-pixel
     * column, with seat 0 rightmost at 160..240. Up to four hands per seat are laid side by side;
     * hand 0 is rightmost and drawn last.
     */
    private void drawHands() {
        if (Channel.isLocked()) {
            return;
        }
        GameController gm = game.controller;
        Board brd = gm.board;
        Channel channel = brd.channels[shownTable];
        int y = 0;
        int markerX = 0;
        int markerY = 0;
        int markerW = 0;
        int markerH = 0;
        for (int i = 0; i < 3; i++) {
            int columnX = (2 - i) * 80;
            Region region = channel.regions[i];
            int baseY = cardY[i];
            // fanHeight is the room from the insurance row to the bottom of the seat's cards, plus
            // 18 when countDisplay is 2.
            int fanHeight = cardY[i] + cardHeight - insuranceY[i];
            if (gm.countDisplay == 2) {
                fanHeight += 18;
            }
            int n = 0;
            for (int j = 0; j < 4; j++) {
                if (region.notes[j].bet.value > 0 || region.notes[j].cardCount > 0) {
                    n++;
                }
            }
            // stackCount only grows while a seat has hands and drops to 0 when it has none, so a
            // seat that goes from 2 hands to 1 keeps a layout of 2.
            if (n > stackCount[i] || n == 0) {
                stackCount[i] = n;
            }
            n = stackCount[i];
            int handStep;
            // Hand spacing starts at four thirds of a card and shrinks until all n hands fit the
            // column. With cardWidth 30 and 3 hands it stops at 25, and the row is exactly 80
            // wide.
            for (handStep = (cardWidth << 2) / 3; cardWidth + (n - 1) * handStep > 80; handStep--) {
            }
            int x;
            // Several hands are centred in the column. A lone hand under 4 cards starts a third of
            // a card left of its seat circle; a longer one starts 3 pixels inside the column's
            // left edge.
            if (n > 1) {
                x = (2 - i) * 80 + (80 - handStep * (n - 1) - cardWidth) / 2;
            } else if (region.notes[0].cardCount < 4) {
                x = slotX[i] - cardWidth / 3;
            } else {
                x = (2 - i) * 80 + 3;
            }
            for (int j = n - 1; j >= 0; j--) {
                Note note = region.notes[j];
                byte count = note.cardCount;
                if (count == 0) {
                    continue;
                }
                int cardStep;
                // Hands in a row stack their cards at one x and rely on the vertical lift. A lone
                // hand fans right from three fifths of a card, shrinking the step to fit 80
                // pixels.
                if (n > 1) {
                    cardStep = 0;
                } else {
                    for (cardStep = cardWidth * 3 / 5; cardWidth + (count - 1) * cardStep > 80; cardStep--) {
                    }
                }
                int cardLiftStep;
                // Lower the vertical lift per card until the fanned hand fits in fanHeight pixels. It
                // can end at zero or a negative value when a single card is already taller than
                // fanHeight.
                for (cardLiftStep = cardHeight / 2; cardHeight + (count - 1) * cardLiftStep > fanHeight; cardLiftStep--) {
                }
                for (int k = 0; k < count; k++) {
                    // with several hands the cards are drawn back to front
                    if (n > 1) {
                        // Mirror k so this hand is drawn from its last card to its first; the
                        // mirror is undone further down, so the loop counter still runs 0..count-1.
                        k = count - k - 1;
                    }
                    int card = note.cardAt(k);
                    int cardX = x + (n - 1 - j) * handStep + k * cardStep;
                    y = baseY - cardLiftStep * k;
                    drawCard(originX + cardX, y, card);
                    if (n > 1) {
                        k = count - k - 1;
                    }
                    // For chipPos, a lone hand puts its chips at the middle of its seat circle. In
                    // a row, hand 0 centres them on its card and later hands centre them on the
                    // handStep-wide strip left of the next hand.
                    if (n == 1) {
                        chipPos[i][j] = seatX[i] + seatHeight / 2;
                    } else if (j != 0) {
                        chipPos[i][j] = cardX + handStep / 2;
                    } else {
                        chipPos[i][j] = cardX + cardWidth / 2;
                    }
                }
                int labelX = 0;
                if (count > 1) {
                    // The 29-pixel count circle is centred on the hand's x; (cardWidth - 29 >> 1)
                    // parses as (cardWidth - 29) >> 1. While moves are not locked it may not start
                    // left of 0.
                    labelX = originX + x + handStep * (n - 1 - j) + (cardWidth - 29 >> 1);
                    if (gm.moveLocked == 0 && labelX < 0) {
                        labelX = 0;
                    }
                }
                // Labels and the marker are lifted less as cards increase: 5 pixels minus the card
                // count, never below 0.
                int chipLiftStep = 5 - count;
                if (chipLiftStep < 0) {
                    chipLiftStep = 0;
                }
                // Only the focused seat and row place the marker. In a row it sits over the hand's
                // visible strip, or its whole card for hand 0 or wide spacing, 18 pixels above the
                // top card. A lone hand centres it on the column, 18 pixels higher still when it
                // has exactly two cards.
                if (channel.focusSeat == i && channel.focusRow == j) {
                    markerW = indicatorImage.getWidth();
                    markerH = indicatorImage.getHeight();
                    if (n > 1) {
                        int handX = x + handStep * (n - 1 - j);
                        if (j != 0 && handStep < cardWidth) {
                            markerX = handX + (handStep - markerW + 1 >> 1);
                        } else {
                            markerX = handX + (cardWidth - markerW >> 1);
                        }
                        markerY = y - cardLiftStep * (count - 1) - markerH - chipLiftStep - frame++ / 2 % 2 - 18;
                    } else {
                        markerX = columnX + 40 - markerW / 2;
                        markerY = y - markerH - chipLiftStep - frame++ / 2 % 2;
                        if (count == 2) {
                            markerY -= 18;
                        }
                    }
                }
                int labelY;
                if (n > 1) {
                    labelY = y - cardLiftStep * (count - 1) - 18 - chipLiftStep;
                } else {
                    labelY = baseY - cardLiftStep * (count > 4 ? count - 3 : 1) - 18 - chipLiftStep;
                }
                // With more than three hands the totals move below the cards, and every odd hand's
                // total is 10 pixels lower than the even ones.
                if (n > 3) {
                    labelY = baseY + cardHeight;
                    if (j % 2 == 1) {
                        labelY += 10;
                    }
                }
                // Totals are shown only for hands with at least two cards.
                if (count > 1) {
                    gm.labelText.clear();
                    gm.labelText.appendInt(note.total());
                    game.drawImageAt(hudCountCircle, labelX, labelY);
                    drawLabel(labelX, labelY, 29, 18, 8, 4, gm.labelText.getText(), 5, 18);
                }
            }
        }

        Note lead = channel.dealerHand;
        byte leadCount = lead.cardCount;
        int leadStep;
        // A two-card dealer hand with its second card face down spreads the cards a card width
        // plus 2 apart; otherwise they overlap at three quarters of a card. Either step shrinks
        // until the hand fits the middle column.
        if (leadCount == 2 && (0x40 & lead.cardAt(1)) == 0) {
            leadStep = cardWidth + 2;
        } else {
            leadStep = cardWidth * 3 / 4;
        }
        for (; cardWidth + (leadCount - 1) * leadStep > 80; leadStep--) {
        }
        int leadX = 80 + (80 - (cardWidth + (leadCount - 1) * leadStep)) / 2;
        int leadY = dealerY;
        for (int i = 0; i < leadCount; i++) {
            int cx = leadX + leadStep * i;
            int card = lead.cardAt(i);
            drawCard(originX + cx, leadY, card);
        }
        if (leadCount > 1) {
            int labelY = leadY + cardHeight + 1;
            gm.labelText.clear();
            int shownTotal;
            // While the second card is face down only the first card counts: ranks above 10 show
            // 10 and an ace shows 11, so a queen shows 10. Otherwise the full total is shown.
            if (lead.cardCount == 1 || (lead.cardCount == 2 && (0x40 & lead.cardAt(1)) == 0)) {
                shownTotal = lead.rankAt(0);
                if (shownTotal > 10) {
                    shownTotal = 10;
                } else if (shownTotal == 1) {
                    shownTotal += 10;
                }
            } else {
                shownTotal = lead.total();
            }
            gm.labelText.appendInt(shownTotal);
            game.drawImageAt(hudCountCircle, originX + 105, labelY);
            drawLabel(originX + 105, labelY, 29, 18, 8, 4, gm.labelText.getText(), 5, 18);
        }

        // The marker is drawn last so it sits above cards and labels; markerX 0 means no hand had
        // focus.
        if (markerX != 0) {
            game.drawImageRegion(indicatorImage, originX + markerX, markerY, markerW, markerH, originX + markerX, markerY);
        }
    }

    /**
     * Draws each hand's bet chips and each seat's insurance chips for the shown table. render
     * calls this before drawHands, so the chipPos values read here are the ones drawHands left on
     * the previous frame. Hand 0 is drawn even before it has a position, while later hands wait
     * for one.
     */
    private void drawChipStacks() {
        GameController gm = game.controller;
        Board brd = gm.board;
        Channel channel = brd.channels[shownTable];
        for (int i = 0; i < 3; i++) {
            Region region = channel.regions[i];
            int n = 0;
            for (int j = 0; j < 4; j++) {
                if (region.notes[j].bet.value > 0 || region.notes[j].cardCount > 0) {
                    n++;
                }
            }
            // This uses the same only-grow-or-reset rule as drawHands, so both passes agree
            // on n for a seat.
            if (n > stackCount[i] || n == 0) {
                stackCount[i] = n;
            }
            n = stackCount[i];
            // A seat with no hands still uses the single-hand position.
            if (n == 0) {
                n = 1;
            }
            for (int j = 0; j < 4; j++) {
                Note note = region.notes[j];
                int bet = note.bet.value;
                // A hand without a bet forgets its chip position.
                if (bet == 0) {
                    chipPos[i][j] = 0;
                } else if (chipPos[i][j] != 0 || j <= 0) {
                    // A single-hand layout puts the chips 15 pixels into the seat circle; a row
                    // centres them on the hand's recorded position.
                    int cx = n <= 1 ? seatX[i] + 15 : chipPos[i][j] - chipWidth / 2;
                    int cy = stackY[i];
                    // small pseudo-random jitter so stacks don't look identical
                    int rnd = (channel.count + 5) * (i + 1) + (bet + 3) * (j + 1);
                    // With count 0, seat 0, bet 25 and hand 0, rnd is 5 + 28 = 33, so x moves by
                    // 33 % 3 - 1 = -1 and y by 8 % 3 - 1 = +1.
                    cx += rnd % 3 - 1;
                    cy += (rnd >> 2) % 3 - 1;
                    drawChips(originX + cx, cy, bet);
                    // In state 10 the first hand also gets an amount label centred on the seat
                    // circle, sized at 7 pixels per character plus 7 (21 wide for two characters).
                    // It has the same rounded outline as drawTable's labels.
                    if (j == 0 && channel.state == 10) {
                        gm.labelAmount.value = bet;
                        gm.labelAmount.formatInto(gm.amountText, 0, false);
                        int w = gm.amountText.build().length() * 7 + 7;
                        int labelX = originX + seatX[i] + seatHeight / 2 - w / 2;
                        int labelY = seatY[i] + seatHeight / 2 - 7;
                        drawLabel(labelX, labelY, w, 14, 8, 4, gm.amountText.build(), 2, 18);
                        game.setColor(0x000000);
                        game.fillRect(labelX + 2, labelY, w - 4, 1);
                        game.fillRect(labelX + 2, labelY + 14 - 1, w - 4, 1);
                        game.fillRect(labelX, labelY + 2, 1, 10);
                        game.fillRect(labelX + w - 1, labelY + 2, 1, 10);
                        game.fillRect(labelX + 1, labelY + 1, 1, 1);
                        game.fillRect(labelX + w - 2, labelY + 1, 1, 1);
                        game.fillRect(labelX + w - 2, labelY + 14 - 2, 1, 1);
                        game.fillRect(labelX + 1, labelY + 14 - 2, 1, 1);
                    }
                }
            }
            // Insurance chips go at the seat's fixed insurance position, not beside a hand.
            int insurance = region.insurance.value;
            if (insurance > 0) {
                drawChips(insuranceX[i] + originX, insuranceY[i], insurance);
            }
        }
    }

    /**
     * Draws the bottom HUD bar from hudObj1 tiles at row 268. With a slot chosen and mode other
     * than 2, the bar left of x 52 is tiled from 23-pixel slices and the full image sits at 52.
     * Otherwise the repeating piece is the image minus its first 48 columns. Outside modes 1 and
     * 2, with a slot chosen, the chip balance is drawn with a currency icon.
     */
    private void drawCurrency() {
        GameController gm = game.controller;
        Board board = gm.board;
        int w = hudObj1.getWidth();
        int h = hudObj1.getHeight();
        int x = 52;
        while (x > 0) {
            if (game.controller.slot != -1 && board.mode != 2) {
                game.drawImageRegion(hudObj1, x - 23, 268, 23, h, x - 23, 268);
                x -= 23;
                continue;
            }
            game.drawImageRegion(hudObj1, x - w + 48, 268, w - 48, h, x - w, 268);
            x -= w - 48;
        }
        if (game.controller.slot != -1 && board.mode != 2) {
            game.drawImageAt(hudObj1, 52, 268);
            x = w + 100 - 48;
        } else {
            x = 0;
        }
        for (; x < 240; x += w - 48) {
            game.drawImageRegion(hudObj1, x, 268, w - 48, h, x - 48, 268);
        }
        if (board.mode != 2 && board.mode != 1 && game.controller.slot != -1) {
            if (board.mode == 4) {
                // Mode 4 shows tournament chips and other modes ordinary chips; both icons are
                // loaded on first use and cached on game.
                if (game.tournamentChipsImage == null) {
                    try {
                        game.tournamentChipsImage = ImageLoader.loadImage("/currency_tchips.png");
                    } catch (Exception e) {
                    }
                    if (game.tournamentChipsImage == null) {
                        try {
                            String fileName = "/currency_tchips.png";
                            game.tournamentChipsImage = ImageLoader.loadImage(fileName.substring(0, fileName.length() - 4) + ".jpg");
                        } catch (Exception e) {
                        }
                    }
                }
                game.drawImageAt(game.tournamentChipsImage, 66, 275);
            } else {
                if (game.chipsImage == null) {
                    try {
                        game.chipsImage = ImageLoader.loadImage("/currency_chips.png");
                    } catch (Exception e) {
                    }
                    if (game.chipsImage == null) {
                        try {
                            String fileName = "/currency_chips.png";
                            game.chipsImage = ImageLoader.loadImage(fileName.substring(0, fileName.length() - 4) + ".jpg");
                        } catch (Exception e) {
                        }
                    }
                }
                game.drawImageAt(game.chipsImage, 66, 275);
            }
            // Cell 45 holds the balance shown here. Values above 2,000,000,000 or below 0 are
            // pinned to 2,000,000,000 and written back to the cell.
            int val = board.cells.cells[45].chips.value;
            if (val > 2000000000 || val < 0) {
                val = 2000000000;
                board.cells.cells[45].chips.value = 2000000000;
            }
            gm.labelAmount.value = val;
            // From 100000 up the compact format flag is used; the amount is drawn in black at x
            // 64, row 273, with anchor 24.
            gm.labelAmount.formatInto(gm.amountText, val >= 100000 ? 1 : 0, false);
            game.font.setColors(0x000000, 0xFFFFFF);
            game.drawTextLine(gm.amountText.build(), 64, 273, 24);
        }
    }

    /**
     * Only when no slot is chosen (slot -1): covers the screen with the tiled mask. If moves are
     * not locked, it also shows message 24 in a popup, with the table selector and soft key 1
     * below it.
     */
    private void drawEmptyBanner() {
        Image img = maskImage;
        int w = img.getWidth();
        int h = img.getHeight();
        GameController gm = game.controller;
        if (game.controller.slot != -1) {
            return;
        }
        int y;
        for (y = 0; y < 320; y += h) {
            for (int x = 0; x < 240; x += w) {
                game.drawImageAt(img, x, y);
            }
        }
        if (320 % h != 0) {
            int i;
            for (i = 0; i < 240 / w; i++) {
                game.drawImageRegion(img, i * w, y * h, w, h, i * w, y * h);
            }
            if (240 % w != 0) {
                game.drawImageRegion(img, i * w, y * h, w, h, i * w, y * h);
            }
        }
        if (gm.moveLocked == 0) {
            game.font.setColors(0xFFFFFF, 0x000000);
            game.menuCache.textBuffer.setLength(0);
            game.strings.readStringInto(game.menuCache.textBuffer, 0, 24);
            // The first wrapText call, passed false, only supplies the height used to centre the
            // block vertically. The second, passed true, draws the same text centred on x 120.
            int textHeight = game.wrapText(false, game.menuCache.textBuffer.toString(), 0, 0, 196, 320, 0, 0, game.font.height >> 1, 0, 17, -1);
            int textY = (320 - textHeight) / 2;
            if (smallPopup == null) {
                try {
                    smallPopup = ImageLoader.loadImage("/small_popup.png");
                } catch (Exception e) {
                }
                if (smallPopup == null) {
                    try {
                        String fileName = "/small_popup.png";
                        smallPopup = ImageLoader.loadImage(fileName.substring(0, fileName.length() - 4) + ".jpg");
                    } catch (Exception e) {
                    }
                }
            }
            game.drawNinePatch(smallPopup, 20, textY - 2, 200, textHeight + 4, smallPopup.getWidth(), smallPopup.getHeight(), smallPopup.getWidth() / 3, smallPopup.getHeight() / 3);
            game.wrapText(true, game.menuCache.textBuffer.toString(), 120, textY, 196, 320, 0, 0, game.font.height >> 1, 0, 17, -1);
            // The selector sits centred on the bottom edge. hudTableSelect2 holds three frames
            // side by side and controller.seat picks one, so seat 2 shifts the sheet left by two
            // frame widths.
            game.drawImageAt(hudTableSelect, 240 - hudTableSelect.getWidth() >> 1, 320 - hudTableSelect.getHeight());
            int cw = hudTableSelect2.getWidth() / 3;
            int ch = hudTableSelect2.getHeight();
            game.drawImageRegion(hudTableSelect2, 120 - (cw >> 1), 320 - hudTableSelect.getHeight() + 11, cw, ch, 120 - (cw >> 1) - cw * game.controller.seat, 320 - hudTableSelect.getHeight() + 11);
            drawSoftKey(1);
        }
    }

    /**
     * Shows the channel's message and the controller's message box as popups, then any active
     * prompts. A message tied to a seat appears just under its circle at the chip position of the
     * message row; otherwise it appears at (originX + 120, 80).
     */
    private void drawPopups() {
        GameController gm = game.controller;
        Board brd = gm.board;
        Channel channel = brd.channels[shownTable];
        int x, y;
        if (channel.messageSeat >= 0 && channel.messageSeat < 3) {
            y = seatY[channel.messageSeat] + seatHeight - 1;
            x = originX + chipPos[channel.messageSeat][channel.messageRow];
        } else {
            x = originX + 120;
            y = 80;
        }
        if (channel.messageId != 0) {
            // Channel messages use style 65, which is left aligned and unfilled.
            showPopup(x, y, 0, game.strings.readString(0, channel.messageId), 65, " ", 0, " ", 0, " ", 0);
        }
        if (gm.messageBox.text.length() != 0) {
            showPopup(x, y, 0, gm.messageBox.text.toString(), 1, " ", 0, " ", 0, " ", 0);
        }
        // Prompts and buttons are drawn only when the view is not sliding and shows the human's
        // table. Each is drawn while it is active and not finished, in this order, so later ones
        // paint over earlier ones.
        if (originX == 0 && humanTable == shownTable) {
            if (0 != gm.betChooser.active && 0 == gm.betChooser.isDone()) {
                gm.betChooser.render(gm, this);
            }
            if (0 != gm.sitPrompt.active && 0 == gm.sitPrompt.done) {
                gm.sitPrompt.render(gm, this);
            }
            if (0 != gm.yesNoPrompt.active && 0 == gm.yesNoPrompt.done) {
                gm.yesNoPrompt.render(this);
            }
            if (0 != gm.actionButtons.active && 0 == gm.actionButtons.pressed) {
                gm.actionButtons.drawButtons(gm, this);
            }
            if (0 != gm.insurancePrompt.active && 0 == gm.insurancePrompt.done) {
                gm.insurancePrompt.render(this);
            }
            if (0 != gm.messageBox.active && 0 == gm.messageBox.done) {
                gm.messageBox.draw();
            }
        }
    }

    /**
     * Recomputes all seat geometry from the bet circle, chip and card sizes, and records the
     * active table, the shown table and the offset. Seat 1 sits lowest, 68 pixels above the
     * bottom, and seats 0 and 2 are half a circle higher. seatX centres the visible half circle on
     * x 200, 120 and 40: an 80-pixel sheet gives a half of 40 and seatX[1] = 100, so that circle
     * spans 100..140.
     */
    private void updateLayout(int offsetX, int table) {
        humanTable = game.controller.board.findActive();
        shownTable = table;
        originX = offsetX;
        seatHeight = betCircle.getHeight();
        betCircleHalf = betCircle.getWidth() / 2;
        seatY[1] = 320 - seatHeight - 68;
        seatY[0] = seatY[1] - seatHeight / 2;
        seatY[2] = seatY[1] - seatHeight / 2;
        seatX[0] = 200 - betCircleHalf / 2;
        seatX[1] = 120 - betCircleHalf / 2;
        seatX[2] = 40 - betCircleHalf / 2;
        chipWidth = chipsImage.getWidth();
        // The chips sheet stacks eight chip rows, one per entry of chipValues.
        chipHeight = chipsImage.getHeight() / 8;
        for (int i = 0; i < 3; i++) {
            stackY[i] = seatY[i] + seatHeight / 2 - chipHeight / 2;
            centerX[i] = seatX[i] + betCircleHalf / 2;
        }
        dealerY = 2;
        for (int i = 0; i < 3; i++) {
            insuranceX[i] = seatX[i];
        }
        // Insurance chips sit at row 100, with seat 1 half a circle lower.
        insuranceY[0] = 100;
        insuranceY[1] = insuranceY[0] + seatHeight / 2;
        insuranceY[2] = insuranceY[0];
        for (int i = 0; i < 3; i++) {
            // Cards start one pixel above the seat circle.
            cardY[i] = seatY[i] - 1 - cardHeight;
            slotX[i] = seatX[i];
        }
        for (int i = 0; i < 3; i++) {
            nameY[i] = seatY[i] + 28;
            nameX[i] = seatX[i] + 22;
        }
    }

    /**
     * Draws one frame for table at horizontal offset offsetX. Outside mode 2 the passes run back
     * to front: table, seat highlights, count box, shoe, names, chips, hands, HUD, popups and
     * finally the empty-seat banner. Mode 2 draws the table, shoe, the single-hand view and
     * popups. Soft keys come last in both paths.
     */
    public void render(int offsetX, int table) {
        GameController gm = game.controller;
        Board brd = gm.board;
        if (brd.mode != 2) {
            updateLayout(offsetX, table);
            drawTable();
            for (int i = 0; i < 3; i++) {
                Region region = game.controller.board.channels[game.controller.seat].regions[i];
                // The seat being chosen blinks while it is empty, the channel is not busy and no
                // insurance prompt is up: the lit half is drawn on every other render. Other empty
                // seats with highlight set stay lit.
                if (game.controller.slot == i && region.occupant == 0 && game.controller.board.channels[game.controller.seat].busy == 0 && game.controller.insurancePrompt.active == 0) {
                    if (blinkCounter++ % 2 == 0) {
                        game.drawImageRegion(betCircle, originX + seatX[i], seatY[i], betCircle.getWidth() / 2, betCircle.getHeight(), originX + seatX[i] - betCircle.getWidth() / 2, seatY[i]);
                    }
                } else if (region.occupant == 0 && region.highlight != 0) {
                    game.drawImageRegion(betCircle, originX + seatX[i], seatY[i], betCircle.getWidth() / 2, betCircle.getHeight(), originX + seatX[i] - betCircle.getWidth() / 2, seatY[i]);
                }
            }
            if (game.controller.board.findActive() != -1) {
                Channel channel = gm.board.channels[shownTable];
                CardDeck deck = channel.deck;

                // The count box is shown unless countDisplay is 2; mode 1 shows it regardless.
                if (gm.countDisplay != 2 || gm.board.mode == 1) {
                    // the displayed running count is temporarily lowered on this screen
                    if (gm.board.mode == 1 && gm.returnMenu == 346 && channel.timer > 364) {
                        deck.runningCount -= 3;
                    }
                    gm.labelText.clear();
                    int roundScore;
                    // Outside mode 1, from countDisplay 1 on, the true count is shown with a T prefix;
                    // otherwise the running count is shown with an R prefix.
                    if (gm.countDisplay != 0 && gm.board.mode != 1) {
                        gm.labelText.append('T');
                        roundScore = deck.getTrueCount();
                    } else {
                        gm.labelText.append('R');
                        roundScore = deck.runningCount;
                    }
                    // The adjustment is undone straight after reading, so deck.runningCount is
                    // unchanged once render returns.
                    if (gm.board.mode == 1 && gm.returnMenu == 346 && channel.timer > 364) {
                        deck.runningCount += 3;
                    }
                    // Non-negative counts get a plus sign: a running count of 4 reads R+4, and a
                    // true count of -2 reads T-2.
                    if (roundScore >= 0) {
                        gm.labelText.append('+');
                    }
                    gm.labelText.appendInt(roundScore);
                    int boxX = 188 + originX;
                    if (smallPopup == null) {
                        try {
                            smallPopup = ImageLoader.loadImage("/small_popup.png");
                        } catch (Exception e) {
                        }
                        if (smallPopup == null) {
                            try {
                                String fileName = "/small_popup.png";
                                smallPopup = ImageLoader.loadImage(fileName.substring(0, fileName.length() - 4) + ".jpg");
                            } catch (Exception e) {
                            }
                        }
                    }
                    // A 52 by 18 box at x 188, under the shoe, holds the count.
                    game.drawNinePatch(smallPopup, boxX, 67, 52, 18, smallPopup.getWidth(), smallPopup.getHeight(), smallPopup.getWidth() / 3, smallPopup.getHeight() / 3);
                    drawLabel(boxX, 67, 52, 18, 0, 4, gm.labelText.getText(), 5, 18);
                }
            }

            drawShoe();
            drawSeatNames();
            drawChipStacks();
            drawHands();
            drawCurrency();
            drawPopups();
            // The banner is skipped only while moves are locked and slideToSeat is this table.
            if (gm.moveLocked == 0 || gm.slideToSeat != table) {
                drawEmptyBanner();
            }
        } else {
            updateLayout(offsetX, table);
            drawTable();
            drawShoe();
            drawHandValues();
            drawPopups();
        }
        // The right soft key appears for an active message box in mode 1 or a queued screen in
        // mode 2, but not while action buttons are active. The left key then shows icon 2 in modes
        // 1 and 2 and icon 0 otherwise.
        if ((brd.mode == 1 && 0 != gm.messageBox.active || brd.mode == 2 && game.screenQueue.size() != 0) && 0 == gm.actionButtons.active) {
            drawSoftKey(1);
        }
        drawSoftKey(brd.mode != 1 && brd.mode != 2 ? 0 : 2);
    }

    /**
     * Draws the header for a table, with arrows to step to neighbouring tables and the minimum bet
     * message. Message 263 is used for a minimum above 1 and 262 otherwise, with the value in the
     * template's first part. A negative table gets no arrows and whatever the freshly reset
     * template builds.
     */
    public void drawStatus(int table) {
        GameController gm = game.controller;
        Board brd = gm.board;
        gm.messageTemplate.reset();
        headerItem.leftArrow = 0;
        headerItem.rightArrow = 0;
        if (table >= 0) {
            if (table > 0) {
                headerItem.leftArrow = 1;
            }
            // The arrows are enabled only inside table indices 0..2.
            if (table < 2) {
                headerItem.rightArrow = 1;
            }
            gm.messageTemplate.parts[0].setValue(brd.channels[table].rules.minBet.value);
            int msgid = 262;
            if (brd.channels[table].rules.minBet.value > 1) {
                msgid = 263;
            }
            gm.messageTemplate.append(game.strings.readString(0, msgid));
        }
        headerItem.text = gm.messageTemplate.build();
        game.drawItemHeader(headerItem, 28672);
    }

    /**
     * Loads hud_sb on first use. With a 90-pixel sheet the frames are 30 wide: icons 0 and 2 draw
     * at x 0 with the sheet at 0 or -60. Icon 1 draws at x 210 with the sheet at 180, so its frame
     * lands at the right edge. All three sit on the bottom row.
     */
    public void drawSoftKey(int icon) {
        if (hudSb == null) {
            try {
                hudSb = ImageLoader.loadImage("/hud_sb.png");
            } catch (Exception e) {
            }
            if (hudSb == null) {
                try {
                    String fileName = "/hud_sb.png";
                    hudSb = ImageLoader.loadImage(fileName.substring(0, fileName.length() - 4) + ".jpg");
                } catch (Exception e) {
                }
            }
        }
        Image img = hudSb;
        int w = img.getWidth() / 3;
        int h = img.getHeight();
        // hud_sb holds three frames side by side; icon picks the frame, and frame 1 is drawn at the
        // right edge instead of the left.
        game.drawImageRegion(img, icon != 1 ? 0 : 240 - w, 320 - h, w, h, icon != 1 ? -w * icon : 240 - w - w * icon, 320 - h);
    }
}
