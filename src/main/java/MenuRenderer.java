/**
 * Draws a scrollable strategy chart of pair, doubling and hit rows, and keeps its scroll state.
 * drawStrategyChart loads the base strategy into the controller's Display and lets fillChart OR in
 * the cells that depend on the PlayerStats rules. drawChart then lays out headings and rows from
 * scrollOffset and latches scrolledToEnd once the last row fits. drawChartRow turns each row's bit
 * mask into green cells marked with chartYes, or red cells. attach must run before drawing,
 * because drawChart reads the stored GameCanvas2 for images, fonts and strings.
 */
final class MenuRenderer {
    private GameCanvas2    game;
    /**
     * Number of pixels the chart content is moved up. drawChart draws the up arrow whenever this
     * is above zero, and nothing here clamps it.
     */
    public  int         scrollOffset;
    /**
     * While this is false, drawChart draws the down arrow at the bottom of the chart.
     */
    public  boolean     scrolledToEnd;

    /**
     * Call this before drawStrategyChart. It stores the canvas and restarts at the top, but reset
     * leaves the old scroll state while Channel is locked.
     */
    public final void attach(GameCanvas2 game) {
        this.game = game;
        reset();
    }

    public final void reset() {
        // While Channel.isLocked() is true, the scroll state keeps its old values.
        if (Channel.isLocked()) {
            return;
        }
        scrollOffset = 0;
        scrolledToEnd = false;
    }

    public final void drawStrategyChart(GameController controller, TableView table) {
        if (Channel.isLocked()) {
            return;
        }
        // The rules, the target Display and the shared label buffer all come from the controller,
        // so the chart reflects controller.chartRules as it is at the time of the call.
        PlayerStats stats = controller.chartRules;
        Display display = controller.strategyChart;
        TextBuilder text = controller.labelText;
        // fillChart only adds bits, so the base strategy has to be loaded before it runs.
        display.loadBaseStrategy();
        fillChart(stats, display);
        drawChart(controller, table, display, text);
    }

    /**
     * ORs the cells that depend on the rules into the base strategy Display.loadBaseStrategy() loaded; the
     * strategy advice (Effects) reads the same chart.
     */
    static void fillChart(PlayerStats stats, Display target) {
        // Each rule test ORs one or more column bits into a row and never clears a bit, so running
        // this twice on the same Display gives the same result. Example: one deck with
        // dealerHitsSoft17 set gives surrender14 bits 2 and 1, which is 3, the last two columns.
        if (1 == stats.deckCount) {
            // Column bits follow drawChartRow: 0x200 is the first column and 1 the last.
            target.surrender14 |= 2;
        }
        if (1 == stats.deckCount && stats.dealerHitsSoft17 != 0) {
            target.surrender14 |= 1;
        }
        // This holds when the dealer hits soft 17 and there are either three or more decks, or
        // exactly two decks with doubleAfterSplit at 0.
        if (stats.dealerHitsSoft17 != 0 && (stats.deckCount >= 3 || 2 == stats.deckCount && stats.doubleAfterSplit == 0)) {
            target.surrender17 |= 1;
        }
        // This bit, and the two surrender16 bits further down, are set under every rule set.
        target.surrender15 |= 2;
        if (stats.dealerHitsSoft17 != 0) {
            target.surrender15 |= 1;
        }
        // Four or more decks add 4, which is the third-last column.
        if (stats.deckCount >= 4) {
            target.surrender16 |= 4;
        }
        target.surrender16 |= 2;
        target.surrender16 |= 1;
        if (stats.dealerHitsSoft17 != 0) {
            target.surrenderEights |= 1;
        }
        // 0x200 and 0x100 are the first two columns, which the kind 0 header row in drawChartRow
        // labels '2' and '3'.
        if (stats.doubleAfterSplit != 0) {
            target.splitTwos |= 0x200;
        }
        if (stats.doubleAfterSplit != 0 || 1 == stats.deckCount) {
            target.splitTwos |= 0x100;
        }
        if (stats.doubleAfterSplit != 0) {
            target.splitThrees |= 0x200;
        }
        if (stats.doubleAfterSplit != 0) {
            target.splitThrees |= 0x100;
        }
        if (stats.doubleAfterSplit != 0 && 1 == stats.deckCount) {
            target.splitThrees |= 8;
        }
        if (stats.doubleAfterSplit != 0 && 1 == stats.deckCount) {
            target.splitFours |= 0x80;
        }
        if (stats.doubleAfterSplit != 0) {
            target.splitFours |= 0x40;
        }
        if (stats.doubleAfterSplit != 0) {
            target.splitFours |= 0x20;
        }
        // Here either rule is enough: doubleAfterSplit alone, or two decks or fewer. The next test
        // needs both.
        if (stats.doubleAfterSplit != 0 || stats.deckCount <= 2) {
            target.splitSixes |= 0x200;
        }
        if (stats.doubleAfterSplit != 0 && stats.deckCount <= 2) {
            target.splitSixes |= 0x10;
        }
        if (stats.doubleAfterSplit != 0 && stats.deckCount <= 2) {
            target.splitSevens |= 8;
        }
        // noHoleCard == 0 is the only condition for the eights bits and the aces bit.
        if (stats.noHoleCard == 0) {
            target.splitEights |= 2;
        }
        if (stats.noHoleCard == 0) {
            target.splitEights |= 1;
        }
        if (1 == stats.deckCount && stats.doubleAfterSplit != 0 && stats.dealerHitsSoft17 != 0) {
            target.splitNines |= 1;
        }
        if (stats.noHoleCard == 0) {
            target.splitAces |= 1;
        }
        // The doubling rows depend on doubleRestriction. The soft rows and hard 8 need it to be 0,
        // hard 9 accepts 0 or 1, and hard 11 accepts 0, 1 or 2.
        if (stats.doubleRestriction == 0 && 1 == stats.deckCount) {
            target.doubleSoft13 |= 0x80;
            target.doubleSoft17 |= 0x200;
        }
        if (stats.doubleRestriction == 0) {
            target.doubleSoft13 |= 0x40;
        }
        if (stats.doubleRestriction == 0) {
            target.doubleSoft13 |= 0x20;
            // Example: 0x60 sets bits 6 and 5, which drawChartRow places in columns 3 and 4, under
            // the labels '5' and '6'. 0xe0 covers columns 2 to 4, and 0x1e0 covers columns 1 to 4.
            target.doubleSoft14 |= 0x60;
            target.doubleSoft15 |= 0x60;
            target.doubleSoft16 |= 0xe0;
            target.doubleSoft17 |= 0x1e0;
            target.doubleSoft18 |= 0x1e0;
        }
        if (stats.doubleRestriction == 0 && (1 == stats.deckCount || 2 == stats.deckCount && stats.dealerHitsSoft17 != 0)) {
            target.doubleSoft14 |= 0x80;
        }
        if (stats.doubleRestriction == 0) {
            target.doubleSoft15 |= 0x80;
        }
        if (stats.doubleRestriction == 0 && stats.deckCount >= 2 && stats.dealerHitsSoft17 != 0) {
            target.doubleSoft18 |= 0x200;
        }
        if (stats.doubleRestriction == 0 && (1 == stats.deckCount || stats.deckCount >= 2 && stats.dealerHitsSoft17 != 0)) {
            target.doubleSoft19 |= 0x20;
        }
        if (stats.doubleRestriction == 0 && 1 == stats.deckCount) {
            target.doubleHard8 |= 0x40;
        }
        if (stats.doubleRestriction == 0 && 1 == stats.deckCount) {
            target.doubleHard8 |= 0x20;
        }
        if ((stats.doubleRestriction == 1 || stats.doubleRestriction == 0) && stats.deckCount <= 2) {
            target.doubleHard9 |= 0x200;
        }
        if (stats.doubleRestriction == 1 || stats.doubleRestriction == 0) {
            target.doubleHard9 |= 0x100;
            target.doubleHard9 |= 0x80;
            target.doubleHard9 |= 0x40;
            target.doubleHard9 |= 0x20;
        }
        if ((stats.doubleRestriction == 1 || stats.doubleRestriction == 2 || stats.doubleRestriction == 0) && stats.noHoleCard == 0) {
            target.doubleHard11 |= 2;
        }
        // The extra clause means the last column is also added only with two decks or fewer, or
        // when the dealer hits soft 17.
        if ((stats.doubleRestriction == 1 || stats.doubleRestriction == 2 || stats.doubleRestriction == 0) && stats.noHoleCard == 0 && (stats.deckCount <= 2 || stats.dealerHitsSoft17 != 0)) {
            target.doubleHard11 |= 1;
        }
        // && binds tighter than ||, so this reads: one deck with the dealer hitting soft 17, or
        // two or more decks.
        if (stats.dealerHitsSoft17 != 0 && 1 == stats.deckCount || stats.deckCount >= 2) {
            target.hitSoft18 |= 1;
        }
    }

    private void drawChart(GameController controller, TableView table, Display display, TextBuilder text) {
        game.menuCache.openTime = Channel.now() - 2000L;
        game.drawMenu();
        // The arrows image is loaded once and cached in menuCache. If the PNG does not load, the
        // same path ending in .jpg is tried, and load exceptions are swallowed.
        if (game.menuCache.arrowsImage == null) {
            try {
                game.menuCache.arrowsImage = ImageLoader.loadImage("/menu_arrows.png");
            } catch (Exception ex) {
            }

            if (game.menuCache.arrowsImage == null) {
                try {
                    // The fallback name is made by cutting the four characters ".png" and
                    // appending ".jpg".
                    game.menuCache.arrowsImage = ImageLoader.loadImage(new StringBuffer().append("/menu_arrows.png".substring(0, "/menu_arrows.png".length() - 4)).append(".jpg").toString());
                } catch (Exception ex) {
                }
            }
        }
        // The image is handled as cells of halfWidth by halfHeight. Example: a 40 by 30 image
        // gives 20 by 15 cells, and the arrow is centred at x = (240 - 20) >> 1 = 110, because >>
        // binds looser than -.
        int halfWidth = game.menuCache.arrowsImage.getWidth() >> 1;
        int halfHeight = game.menuCache.arrowsImage.getHeight() >> 1;
        long frameTime = Channel.now();
        if (scrollOffset > 0) {
            // The last coordinate moves up by halfHeight on odd millisecond readings, so the arrow
            // alternates between the two rows of cells from one frame to the next.
            game.drawImageRegion(game.menuCache.arrowsImage, 240 - halfWidth >> 1, 32 - halfHeight - 1, halfWidth, halfHeight, 240 - halfWidth >> 1, 32 - halfHeight - 1 - (frameTime % 2L == 0L ? 0 : halfHeight));
        }
        // Layout is in content coordinates, with each row 15 px below the previous one. A row is
        // drawn only when its y is in -10..191, and it is drawn at screen y + 32. Example:
        // scrollOffset 30 gives scrollY -30. The heading and the header row are then skipped, and
        // the 2-2 row lands at y 0, which is screen y 32.
        int scrollY = -scrollOffset;
        // This is the heading height used when the heading is outside the band and is not wrapped.
        // Otherwise the value returned by wrapText replaces it.
        int advance = 15;
        if (scrollY >= -10 && scrollY <= 191) {
            text.clear();
            text.append(game.strings.readString(0, 210));
            game.font.setColors(16448250, 0);
            advance = game.wrapText(true, text.getText(), 25, scrollY + 32, 196, 320, 0, 0, 15, 0, 20, -1);
        }
        int y;
        // Two strings share this line, at x 120 and at x 25, each drawn with a different last
        // argument.
        if ((y = scrollY + advance) >= -10 && y <= 191) {
            game.font.setColors(16448250, 0);
            text.clear();
            text.append(game.strings.readString(0, 260));
            game.drawTextLine(text.getText(), 120, y + 32, 17);
            text.clear();
            text.append(game.strings.readString(0, 261));
            game.drawTextLine(text.getText(), 25, y + 32, 20);
        }
        y += 15;
        if (y >= -10 && y <= 191) {
            // Kind 0 draws the column labels '2' to 'A' above the pair rows.
            drawChartRow(controller, table, 0, y + 32, '0', '0', 0);
        }
        y += 15;
        if (y >= -10 && y <= 191) {
            // Each pair row passes its two label characters and its Display mask. The 5-5 and T-T
            // rows pass 0, so all their cells are red.
            drawChartRow(controller, table, 1, y + 32, '2', '2', display.splitTwos);
        }
        y += 15;
        if (y >= -10 && y <= 191) {
            drawChartRow(controller, table, 1, y + 32, '3', '3', display.splitThrees);
        }
        y += 15;
        if (y >= -10 && y <= 191) {
            drawChartRow(controller, table, 1, y + 32, '4', '4', display.splitFours);
        }
        y += 15;
        if (y >= -10 && y <= 191) {
            drawChartRow(controller, table, 1, y + 32, '5', '5', 0);
        }
        y += 15;
        if (y >= -10 && y <= 191) {
            drawChartRow(controller, table, 1, y + 32, '6', '6', display.splitSixes);
        }
        y += 15;
        if (y >= -10 && y <= 191) {
            drawChartRow(controller, table, 1, y + 32, '7', '7', display.splitSevens);
        }
        y += 15;
        if (y >= -10 && y <= 191) {
            drawChartRow(controller, table, 1, y + 32, '8', '8', display.splitEights);
        }
        y += 15;
        if (y >= -10 && y <= 191) {
            drawChartRow(controller, table, 1, y + 32, '9', '9', display.splitNines);
        }
        y += 15;
        if (y >= -10 && y <= 191) {
            drawChartRow(controller, table, 1, y + 32, 'T', 'T', 0);
        }
        y += 15;
        if (y >= -10 && y <= 191) {
            drawChartRow(controller, table, 1, y + 32, 'A', 'A', display.splitAces);
        }
        // Two steps of 15 leave a blank row before the doubling heading.
        y += 15;
        y += 15;
        int doubleAdvance = 15;
        if (y >= -10 && y <= 191) {
            text.clear();
            text.append(game.strings.readString(0, 211));
            game.font.setColors(16448250, 0);
            doubleAdvance = game.wrapText(true, text.getText(), 25, y + 32, 196, 320, 0, 0, 15, 0, 20, -1);
        }
        int doubleY;
        // The doubling section repeats the same pattern: heading, header row, rows A2 to A8, a 4
        // px gap, another header row, then hard 8 to 11.
        if ((doubleY = y + doubleAdvance) >= -10 && doubleY <= 191) {
            drawChartRow(controller, table, 0, doubleY + 32, '0', '0', 0);
        }
        doubleY += 15;
        if (doubleY >= -10 && doubleY <= 191) {
            drawChartRow(controller, table, 2, doubleY + 32, 'A', '2', display.doubleSoft13);
        }
        doubleY += 15;
        if (doubleY >= -10 && doubleY <= 191) {
            drawChartRow(controller, table, 2, doubleY + 32, 'A', '3', display.doubleSoft14);
        }
        doubleY += 15;
        if (doubleY >= -10 && doubleY <= 191) {
            drawChartRow(controller, table, 2, doubleY + 32, 'A', '4', display.doubleSoft15);
        }
        doubleY += 15;
        if (doubleY >= -10 && doubleY <= 191) {
            drawChartRow(controller, table, 2, doubleY + 32, 'A', '5', display.doubleSoft16);
        }
        doubleY += 15;
        if (doubleY >= -10 && doubleY <= 191) {
            drawChartRow(controller, table, 2, doubleY + 32, 'A', '6', display.doubleSoft17);
        }
        doubleY += 15;
        if (doubleY >= -10 && doubleY <= 191) {
            drawChartRow(controller, table, 2, doubleY + 32, 'A', '7', display.doubleSoft18);
        }
        doubleY += 15;
        if (doubleY >= -10 && doubleY <= 191) {
            drawChartRow(controller, table, 2, doubleY + 32, 'A', '8', display.doubleSoft19);
        }
        doubleY += 15;
        // An extra 4 px separates the two groups in this section.
        doubleY += 4;
        if (doubleY >= -10 && doubleY <= 191) {
            drawChartRow(controller, table, 0, doubleY + 32, '0', '0', 0);
        }
        doubleY += 15;
        if (doubleY >= -10 && doubleY <= 191) {
            drawChartRow(controller, table, 2, doubleY + 32, ' ', '8', display.doubleHard8);
        }
        doubleY += 15;
        if (doubleY >= -10 && doubleY <= 191) {
            drawChartRow(controller, table, 2, doubleY + 32, ' ', '9', display.doubleHard9);
        }
        doubleY += 15;
        if (doubleY >= -10 && doubleY <= 191) {
            // fillChart never touches doubleHard10, so this row shows whatever the Display already
            // holds after loadBaseStrategy.
            drawChartRow(controller, table, 2, doubleY + 32, '1', '0', display.doubleHard10);
        }
        doubleY += 15;
        if (doubleY >= -10 && doubleY <= 191) {
            drawChartRow(controller, table, 2, doubleY + 32, '1', '1', display.doubleHard11);
        }
        doubleY += 15;
        doubleY += 15;
        int hitAdvance = 15;
        if (doubleY >= -10 && doubleY <= 191) {
            text.clear();
            text.append(game.strings.readString(0, 212));
            game.font.setColors(16448250, 0);
            hitAdvance = game.wrapText(true, text.getText(), 25, doubleY + 32, 196, 320, 0, 0, 15, 0, 20, -1);
        }
        int hitY;
        // The hit section follows the same pattern. Its A-A row uses hitSoft12 and comes after
        // A-T. The A8, A9 and AT rows and the rows 17 to 21 pass 0, so they are drawn all red.
        if ((hitY = doubleY + hitAdvance) >= -10 && hitY <= 191) {
            drawChartRow(controller, table, 0, hitY + 32, '0', '0', 0);
        }
        hitY += 15;
        if (hitY >= -10 && hitY <= 191) {
            drawChartRow(controller, table, 3, hitY + 32, 'A', '2', display.hitSoft13);
        }
        hitY += 15;
        if (hitY >= -10 && hitY <= 191) {
            drawChartRow(controller, table, 3, hitY + 32, 'A', '3', display.hitSoft14);
        }
        hitY += 15;
        if (hitY >= -10 && hitY <= 191) {
            drawChartRow(controller, table, 3, hitY + 32, 'A', '4', display.hitSoft15);
        }
        hitY += 15;
        if (hitY >= -10 && hitY <= 191) {
            drawChartRow(controller, table, 3, hitY + 32, 'A', '5', display.hitSoft16);
        }
        hitY += 15;
        if (hitY >= -10 && hitY <= 191) {
            drawChartRow(controller, table, 3, hitY + 32, 'A', '6', display.hitSoft17);
        }
        hitY += 15;
        if (hitY >= -10 && hitY <= 191) {
            // hitSoft18 is the only hit row that fillChart changes.
            drawChartRow(controller, table, 3, hitY + 32, 'A', '7', display.hitSoft18);
        }
        hitY += 15;
        if (hitY >= -10 && hitY <= 191) {
            drawChartRow(controller, table, 3, hitY + 32, 'A', '8', 0);
        }
        hitY += 15;
        if (hitY >= -10 && hitY <= 191) {
            drawChartRow(controller, table, 3, hitY + 32, 'A', '9', 0);
        }
        hitY += 15;
        if (hitY >= -10 && hitY <= 191) {
            drawChartRow(controller, table, 3, hitY + 32, 'A', 'T', 0);
        }
        hitY += 15;
        if (hitY >= -10 && hitY <= 191) {
            drawChartRow(controller, table, 3, hitY + 32, 'A', 'A', display.hitSoft12);
        }
        hitY += 15;
        hitY += 4;
        if (hitY >= -10 && hitY <= 191) {
            drawChartRow(controller, table, 0, hitY + 32, '0', '0', 0);
        }
        hitY += 15;
        if (hitY >= -10 && hitY <= 191) {
            drawChartRow(controller, table, 3, hitY + 32, ' ', '2', display.hitHard2);
        }
        hitY += 15;
        if (hitY >= -10 && hitY <= 191) {
            drawChartRow(controller, table, 3, hitY + 32, ' ', '3', display.hitHard3);
        }
        hitY += 15;
        if (hitY >= -10 && hitY <= 191) {
            drawChartRow(controller, table, 3, hitY + 32, ' ', '4', display.hitHard4);
        }
        hitY += 15;
        if (hitY >= -10 && hitY <= 191) {
            drawChartRow(controller, table, 3, hitY + 32, ' ', '5', display.hitHard5);
        }
        hitY += 15;
        if (hitY >= -10 && hitY <= 191) {
            drawChartRow(controller, table, 3, hitY + 32, ' ', '6', display.hitHard6);
        }
        hitY += 15;
        if (hitY >= -10 && hitY <= 191) {
            drawChartRow(controller, table, 3, hitY + 32, ' ', '7', display.hitHard7);
        }
        hitY += 15;
        if (hitY >= -10 && hitY <= 191) {
            drawChartRow(controller, table, 3, hitY + 32, ' ', '8', display.hitHard8);
        }
        hitY += 15;
        if (hitY >= -10 && hitY <= 191) {
            drawChartRow(controller, table, 3, hitY + 32, ' ', '9', display.hitHard9);
        }
        hitY += 15;
        if (hitY >= -10 && hitY <= 191) {
            drawChartRow(controller, table, 3, hitY + 32, '1', '0', display.hitHard10);
        }
        hitY += 15;
        if (hitY >= -10 && hitY <= 191) {
            drawChartRow(controller, table, 3, hitY + 32, '1', '1', display.hitHard11);
        }
        hitY += 15;
        if (hitY >= -10 && hitY <= 191) {
            drawChartRow(controller, table, 3, hitY + 32, '1', '2', display.hitHard12);
        }
        hitY += 15;
        if (hitY >= -10 && hitY <= 191) {
            drawChartRow(controller, table, 3, hitY + 32, '1', '3', display.hitHard13);
        }
        hitY += 15;
        if (hitY >= -10 && hitY <= 191) {
            drawChartRow(controller, table, 3, hitY + 32, '1', '4', display.hitHard14);
        }
        hitY += 15;
        if (hitY >= -10 && hitY <= 191) {
            drawChartRow(controller, table, 3, hitY + 32, '1', '5', display.hitHard15);
        }
        hitY += 15;
        if (hitY >= -10 && hitY <= 191) {
            drawChartRow(controller, table, 3, hitY + 32, '1', '6', display.hitHard16);
        }
        hitY += 15;
        if (hitY >= -10 && hitY <= 191) {
            drawChartRow(controller, table, 3, hitY + 32, '1', '7', 0);
        }
        hitY += 15;
        if (hitY >= -10 && hitY <= 191) {
            drawChartRow(controller, table, 3, hitY + 32, '1', '8', 0);
        }
        hitY += 15;
        if (hitY >= -10 && hitY <= 191) {
            drawChartRow(controller, table, 3, hitY + 32, '1', '9', 0);
        }
        hitY += 15;
        if (hitY >= -10 && hitY <= 191) {
            drawChartRow(controller, table, 3, hitY + 32, '2', '0', 0);
        }
        hitY += 15;
        if (hitY >= -10 && hitY <= 191) {
            drawChartRow(controller, table, 3, hitY + 32, '2', '1', 0);
        }
        hitY += 15;
        hitY += 4;
        if (hitY >= -10 && hitY <= 191) {
            drawChartRow(controller, table, 0, hitY + 32, '0', '0', 0);
        }
        hitY += 15;
        // Once the last row (at hitY - 15) lies in the drawn band the end is reached; the flag is only reset
        // by reset(), not set back here.
        if (hitY <= 191 + 15) {
            scrolledToEnd = true;
        }
        // The down arrow uses the same cells but is offset by halfWidth as well, which selects the
        // other column of cells. It sits just below y 227.
        if (!scrolledToEnd) {
            game.drawImageRegion(game.menuCache.arrowsImage, 240 - halfWidth >> 1, halfHeight + 227 + 1, halfWidth, halfHeight, (240 - halfWidth >> 1) - halfWidth, halfHeight + 227 + 1 - (frameTime % 2L == 0L ? 0 : halfHeight));
        }
        // The soft-key strip is loaded and cached the same way as the arrows image.
        if (game.menuCache.softKeyImage == null) {
            try {
                game.menuCache.softKeyImage = ImageLoader.loadImage("/menu_sb.png");
            } catch (Exception ex) {
            }

            if (game.menuCache.softKeyImage == null) {
                try {
                    game.menuCache.softKeyImage = ImageLoader.loadImage(new StringBuffer().append("/menu_sb.png".substring(0, "/menu_sb.png".length() - 4)).append(".jpg").toString());
                } catch (Exception ex) {
                }
            }
        }
        // The strip is cut into four equal segments. The left key is drawn at x 0 from the first
        // segment. The right key is drawn at 240 - segmentWidth, with its offset moved by one
        // segment so the second segment shows. Example: a 160 px wide image gives 40 px segments,
        // and the right key is at x 200.
        int segmentWidth = game.menuCache.softKeyImage.getWidth() / 4;
        int height = game.menuCache.softKeyImage.getHeight();
        game.drawImageRegion(game.menuCache.softKeyImage, 0, 320 - height, segmentWidth, height, 0 - segmentWidth * 0, 320 - height);
        game.drawImageRegion(game.menuCache.softKeyImage, 240 - segmentWidth, 320 - height, segmentWidth, height, 240 - segmentWidth - segmentWidth * 1, 320 - height);
    }

    /**
     * Draws one 15 px row at screen y. Kind 0 draws the column header; any other kind draws the
     * two label characters at x 25 and 40 plus ten cells from bits. Rows whose y is below 32 are
     * skipped entirely, so no row is drawn above the chart's top edge.
     */
    private void drawChartRow(GameController controller, TableView table, int kind, int y, char firstChar, char secondChar, int bits) {
        if (y < 32) {
            return;
        }
        // This is the controller's shared buffer, which drawChart also uses, so it is cleared
        // before every character.
        TextBuilder text = controller.labelText;
        if (kind == 0) {
            text.clear();
            text.append('2');
            // The labels sit at x 56 to 191 in steps of 15, one pixel right of each cell's x in
            // the loop below.
            table.drawText(56, y, 240, 0, 1, text.getText());
            text.clear();
            text.append('3');
            table.drawText(71, y, 240, 0, 1, text.getText());
            text.clear();
            text.append('4');
            table.drawText(86, y, 240, 0, 1, text.getText());
            text.clear();
            text.append('5');
            table.drawText(101, y, 240, 0, 1, text.getText());
            text.clear();
            text.append('6');
            table.drawText(116, y, 240, 0, 1, text.getText());
            text.clear();
            text.append('7');
            table.drawText(131, y, 240, 0, 1, text.getText());
            text.clear();
            text.append('8');
            table.drawText(146, y, 240, 0, 1, text.getText());
            text.clear();
            text.append('9');
            table.drawText(161, y, 240, 0, 1, text.getText());
            text.clear();
            text.append('T');
            table.drawText(176, y, 240, 0, 1, text.getText());
            text.clear();
            text.append('A');
            table.drawText(191, y, 240, 0, 1, text.getText());
        }
        if (kind != 0) {
            text.clear();
            text.append(firstChar);
            table.drawText(25, y, 240, 0, 1, text.getText());
            text.clear();
            text.append(secondChar);
            table.drawText(40, y, 240, 0, 1, text.getText());
            // bit 9 is the first column, bit 0 the last
            for (int column = 0; column <= 9; ++column) {
                // Example: column 0 is at x 55 and column 9 at x 190. With bits 0x200 only, the
                // first cell is green and the other nine are red.
                int x = 25 + (column + 2) * 15;
                if (((bits >> 9 - column) & 1) != 0) {
                    game.drawImageAt(game.tableScreen.tableView.chartGreenSquare, x, y);
                    int width = game.tableScreen.tableView.chartYes.getWidth();
                    int height = game.tableScreen.tableView.chartYes.getHeight();
                    // Centres chartYes in the 15 px cell. A 9 px wide image is offset by (15 - 9 +
                    // 1) / 2 = 3.
                    game.drawImageAt(game.tableScreen.tableView.chartYes, x + (15 - width + 1) / 2, y + (15 - height + 1) / 2);
                } else {
                    game.drawImageAt(game.tableScreen.tableView.chartRedSquare, x, y);
                }
            }
        }
    }
}
