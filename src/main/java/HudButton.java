/**
 * Runs the four-button action bar for a hand. updateState decides which buttons are enabled and
 * which one is recommended, and activate opens the bar for input. handleKey moves the highlight or
 * confirms a choice, and drawButtons paints either the bar or a hint popup. Buttons 1 and 2 are
 * always available, button 3 depends on doubleOk and button 4 on splitOk. A confirmed choice sets
 * pressed, which isPressed reports, and deactivates the bar until resetState or clearState clears
 * pressed. In board mode 1, a confirmed choice that differs from the recommended one becomes a
 * short hint instead.
 */
final class HudButton {
    private GameCanvas2 game;
    public byte active;
    public byte pressed;
    /**
     * Highlighted button; updateState clamps it into 1..4.
     */
    public byte selection;
    private byte doubleOk;
    private byte splitOk;
    /**
     * Button suggested by the strategy advice; button 1 replaces 3 or 4 when the chips cannot
     * cover the bet.
     */
    public byte defaultSelection;
    /**
     * Hint countdown, decremented on each drawButtons call in mode 2.
     */
    private byte timer;
    /**
     * 1 shows the buttons and accepts confirmation; 2 shows a hint popup until the timer runs out
     * or the confirm key closes it.
     */
    private byte mode;
    /**
     * Which of three hint texts the popup shows, from 0 to 2.
     */
    private int hintIndex;
    private String[] labels = new String[4];
    
    public final void setGame(GameCanvas2 game) {
        this.game = game;
        int i = 0;
        for (; i < 4; i++)
            this.labels[i] = this.game.strings.readString(0, i + 256);
        this.resetState();
    }
    
    /**
     * Also returns to button mode, so any pending hint is dropped.
     */
    public final void resetState() {
        this.active = 0;
        this.pressed = 0;
        this.selection = 0;
        this.doubleOk = 0;
        this.splitOk = 0;
        this.defaultSelection = 0;
        this.mode = 1;
    }
    
    /**
     * Recomputes which buttons are enabled and which one is the default for the given channel,
     * region and hand. Buttons 3 and 4 start disabled and are enabled only when the advice
     * allows Double or Split. The current selection is then clamped into 1..4.
     */
    public final void updateState(GameController ctrl, int channel, int region, int hand) {
        Board board = ctrl.board;
        CellTable cells = board.cells;
        PlayerStats rules = board.channels[channel].rules;
        this.doubleOk = 0;
        this.splitOk = 0;
        this.defaultSelection = 0;
        board.fillInfo(channel, region, hand, ctrl.handInfo);
        Slot humanCell = cells.cells[45];
        // Cell 45 is the human's seat. Its state and the hand info go to the strategy, which fills
        // ctrl.advice.
        ctrl.strategy.apply(rules, humanCell, ctrl.handInfo, ctrl.advice);
        // Any nonzero doubleAllowed or splitAllowed enables the matching button. The recommended
        // button becomes the default selection, but it can still be overridden below.
        if (0 != ctrl.advice.doubleAllowed)
            this.doubleOk = 1;
        if (0 != ctrl.advice.splitAllowed)
            this.splitOk = 1;
        this.defaultSelection = ctrl.advice.recommended;
        // Buttons 3 and 4 are unavailable when the human's chips are below the hand's bet
        if (cells.cells[45].chips.value < board.channels[channel].regions[region].notes[hand].bet.value) {
            this.doubleOk = 0;
            this.splitOk = 0;
            if (this.defaultSelection == 4 || this.defaultSelection == 3)
                this.defaultSelection = 1;
        }
        if (this.selection <= 0)
            this.selection = 1;
        if (this.selection > 4)
            this.selection = 4;
        // A highlight left on a button that is now disabled falls back to 1. For example,
        // selection 3 with 10 chips against a bet of 20 becomes 1.
        if (3 == this.selection && this.doubleOk == 0) {
            this.selection = 1;
            return;
        }
        if (4 == this.selection && this.splitOk == 0) {
            this.selection = 1;
            return;
        }
    }
    
    /**
     * In mode 1, draws four 52 by 30 buttons at y 288, centred at x 56, 109, 162 and 215, each
     * with a label frame and a digit frame. In mode 2, draws a hint popup instead and counts the
     * timer down.
     */
    public final void drawButtons(GameController ctrl, TableView tv) {
        if (this.mode == 1) {
            // Bit 4 marks the selected button, bit 8 a disabled one
            int btn1Flags = 3;
            int btn2Flags = 3;
            int btn3Flags = 3;
            int btn4Flags = 3;
            if (1 == this.selection)
                btn1Flags = btn1Flags + 4;
            if (2 == this.selection)
                btn2Flags = btn2Flags + 4;
            if (3 == this.selection)
                btn3Flags = btn3Flags + 4;
            if (4 == this.selection)
                btn4Flags = btn4Flags + 4;
            if (this.doubleOk == 0)
                btn3Flags = btn3Flags + 8;
            if (this.splitOk == 0)
                btn4Flags = btn4Flags + 8;
            // Images are loaded only while hudButtonNormal is null. Each image is tried as PNG first and
            // then as the same name with a .jpg extension. Load failures are swallowed, so an
            // image that is still null leads to a NullPointerException at the getWidth calls
            // below.
            if (tv.hudButtonNormal == null) {
                if (tv.hudButtonNormal == null) {
                    try {
                        tv.hudButtonNormal = ImageLoader.loadImage("/hud_button1_normal.png");
                    } catch (Exception e) {}
                    if (tv.hudButtonNormal == null)
                        try {
                            tv.hudButtonNormal = ImageLoader.loadImage("/hud_button1_normal.png".substring(0, "/hud_button1_normal.png".length() - 4) + ".jpg");
                        } catch (Exception e) {}
                }
                if (tv.hudButtonClicked == null) {
                    try {
                        tv.hudButtonClicked = ImageLoader.loadImage("/hud_button1_clicked.png");
                    } catch (Exception e) {}
                    if (tv.hudButtonClicked == null)
                        try {
                            tv.hudButtonClicked = ImageLoader.loadImage("/hud_button1_clicked.png".substring(0, "/hud_button1_clicked.png".length() - 4) + ".jpg");
                        } catch (Exception e) {}
                }
                if (tv.hudButtonDisabled == null) {
                    try {
                        tv.hudButtonDisabled = ImageLoader.loadImage("/hud_button2.png");
                    } catch (Exception e) {}
                    if (tv.hudButtonDisabled == null)
                        try {
                            tv.hudButtonDisabled = ImageLoader.loadImage("/hud_button2.png".substring(0, "/hud_button2.png".length() - 4) + ".jpg");
                        } catch (Exception e) {}
                }
                if (this.game.language == 1) {
                    if (tv.hudLabel == null) {
                        try {
                            tv.hudLabel = ImageLoader.loadImage("/hud_button_labels_fr.png");
                        } catch (Exception e) {}
                        if (tv.hudLabel == null)
                            try {
                                tv.hudLabel = ImageLoader.loadImage("/hud_button_labels_fr.png".substring(0, "/hud_button_labels_fr.png".length() - 4) + ".jpg");
                            } catch (Exception e) {}
                    }
                } else if (this.game.language == 2) {
                    if (tv.hudLabel == null) {
                        try {
                            tv.hudLabel = ImageLoader.loadImage("/hud_button_labels_ge.png");
                        } catch (Exception e) {}
                        if (tv.hudLabel == null)
                            try {
                                tv.hudLabel = ImageLoader.loadImage("/hud_button_labels_ge.png".substring(0, "/hud_button_labels_ge.png".length() - 4) + ".jpg");
                            } catch (Exception e) {}
                    }
                } else if (this.game.language == 3) {
                    if (tv.hudLabel == null) {
                        try {
                            tv.hudLabel = ImageLoader.loadImage("/hud_button_labels_sp.png");
                        } catch (Exception e) {}
                        if (tv.hudLabel == null)
                            try {
                                tv.hudLabel = ImageLoader.loadImage("/hud_button_labels_sp.png".substring(0, "/hud_button_labels_sp.png".length() - 4) + ".jpg");
                            } catch (Exception e) {}
                    }
                } else if (tv.hudLabel == null) {
                    try {
                        tv.hudLabel = ImageLoader.loadImage("/hud_button_labels.png");
                    } catch (Exception e) {}
                    if (tv.hudLabel == null)
                        try {
                            tv.hudLabel = ImageLoader.loadImage("/hud_button_labels.png".substring(0, "/hud_button_labels.png".length() - 4) + ".jpg");
                        } catch (Exception e) {}
                }
                if (tv.hudButtonDigits == null) {
                    try {
                        tv.hudButtonDigits = ImageLoader.loadImage("/hud_buttondigits.png");
                    } catch (Exception e) {}
                    if (tv.hudButtonDigits == null)
                        try {
                            tv.hudButtonDigits = ImageLoader.loadImage("/hud_buttondigits.png".substring(0, "/hud_buttondigits.png".length() - 4) + ".jpg");
                        } catch (Exception e) {}
                }
            }
            int btnX = 56;
            // The label strip holds four frames of equal width side by side, and the digit strip
            // is split the same way.
            int labelW = tv.hudLabel.getWidth() / 4;
            int labelH = tv.hudLabel.getHeight();
            int iw = tv.hudButtonNormal.getWidth();
            int ih = tv.hudButtonNormal.getHeight();
            int idx = 0;
            for (; idx < 4; idx++) {
                // The pressed image takes priority over the disabled one, so a highlighted
                // disabled button still looks selected.
                if (idx == 0 && (btn1Flags & 4) != 0 || idx == 1 && (btn2Flags & 4) != 0 || idx == 2 && (btn3Flags & 4) != 0 || idx == 3 && (btn4Flags & 4) != 0) {
                    this.game.drawNinePatch(tv.hudButtonClicked, btnX - 26, 288, 52, 30, iw, ih, iw / 3, iw / 3);
                } else if (idx == 0 && (btn1Flags & 8) != 0 || idx == 1 && (btn2Flags & 8) != 0 || idx == 2 && (btn3Flags & 8) != 0 || idx == 3 && (btn4Flags & 8) != 0) {
                    this.game.drawNinePatch(tv.hudButtonDisabled, btnX - 26, 288, 52, 30, iw, ih, iw / 3, iw / 3);
                } else {
                    this.game.drawNinePatch(tv.hudButtonNormal, btnX - 26, 288, 52, 30, iw, ih, iw / 3, iw / 3);
                }
                // Buttons 3 and 4 use label frames 3 and 2, so the strip's frames are not in
                // button order.
                int labelIdx = 0;
                if (idx == 0)
                    labelIdx = 0;
                else if (idx == 1)
                    labelIdx = 1;
                else if (idx == 2)
                    labelIdx = 3;
                else if (idx == 3)
                    labelIdx = 2;
                // The first box is labelW by labelH, centred on btnX and on y 303, the middle of
                // the button. The image origin is shifted left by labelIdx frame widths relative
                // to that box.
                this.game.drawImageRegion(tv.hudLabel, btnX - labelW / 2, 303 - labelH / 2, labelW, labelH, btnX - labelW / 2 - labelW * labelIdx, 303 - labelH / 2);
                int bw = tv.hudButtonDigits.getWidth() >> 2;
                int bh = tv.hudButtonDigits.getHeight();
                // Digit frame idx sits in the button's bottom-left corner, 2 pixels above its
                // bottom edge at 318.
                this.game.drawImageRegion(tv.hudButtonDigits, btnX - 26, 318 - bh - 2, bw, bh, btnX - 26 - bw * idx, 318 - bh - 2);
                btnX += 53;
            }
            return;
        }
        if (this.mode == 2) {
            // timer is compared before it is decremented, so starting from 15 the popup is drawn
            // on 17 calls, the last one after mode has already gone back to 1.
            if (this.timer-- < 0)
                this.mode = 1;
            // Hint 0 uses three strings, hint 1 two and hint 2 one; the unused lines are filled
            // with a single space.
            if (this.hintIndex == 0) {
                tv.showPopup(120, 106, 0, this.game.strings.readString(0, 266), 97, this.game.strings.readString(0, 267), 97, this.game.strings.readString(0, 268), 97, " ", 0);
            } else if (this.hintIndex == 1) {
                tv.showPopup(120, 106, 0, this.game.strings.readString(0, 269), 97, this.game.strings.readString(0, 270), 97, " ", 0, " ", 0);
            } else {
                tv.showPopup(120, 106, 0, this.game.strings.readString(0, 271), 97, " ", 0, " ", 0, " ", 0);
            }
        }
    }
    
    /**
     * Only a change from inactive picks the starting highlight: the recommended button if
     * suggestBestPlay is on, else button 1. Calling it again while active keeps the current
     * highlight.
     */
    public final void activate() {
        if (this.active == 0) {
            if (this.game.controller.suggestBestPlay != 0) {
                this.selection = this.defaultSelection;
            } else {
                this.selection = 1;
            }
        }
        this.active = 1;
    }
    
    /**
     * Sets the same field values as resetState; timer and hintIndex keep whatever they held.
     */
    public final void clearState() {
        this.active = 0;
        this.pressed = 0;
        this.selection = 0;
        this.doubleOk = 0;
        this.splitOk = 0;
        this.defaultSelection = 0;
        this.mode = 1;
    }
    
    public final int isPressed() {
        return this.pressed;
    }
    
    /**
     * Ignored unless the bar is active and not yet pressed. 1001 to 1004 pick and confirm a button
     * directly, ignoring 3 and 4 while disabled. 1500 and 1600 move left and right with
     * wrap-around, skipping disabled buttons. 1100 jumps to the recommended button. 1800 confirms
     * in mode 1 and closes the hint in mode 2.
     */
    public final void handleKey(int key) {
        if (this.active == 0)
            return;
        if (this.pressed != 0)
            return;
        switch (key) {
        case 1001:
            this.selection = 1;
            this.pressed = 1;
            break;
        case 1002:
            this.selection = 2;
            this.pressed = 1;
            break;
        case 1003:
            if (this.doubleOk != 0) {
                this.selection = 3;
                this.pressed = 1;
            }
            break;
        case 1004:
            if (this.splitOk != 0) {
                this.selection = 4;
                this.pressed = 1;
            }
            break;
        // Moving left from 1 wraps to the rightmost enabled button: 4 if split is allowed, else 3
        // if double is, else 2.
        case 1500:
            if (this.selection == 3) {
                this.selection = 2;
                break;
            }
            if (this.selection == 4) {
                if (this.doubleOk != 0)
                    this.selection = 3;
                else
                    this.selection = 2;
                break;
            }
            if (this.selection == 2) {
                this.selection = 1;
                break;
            }
            if (this.selection == 1) {
                if (this.splitOk != 0) {
                    this.selection = 4;
                    break;
                }
                if (this.doubleOk != 0) {
                    this.selection = 3;
                    break;
                }
                this.selection = 2;
            }
            break;
        // With double disabled and split allowed, moving right from 2 goes to 4, and the next move
        // wraps to 1.
        case 1600:
            if (this.selection == 1) {
                this.selection = 2;
                break;
            }
            if (this.selection == 2) {
                if (this.doubleOk != 0) {
                    this.selection = 3;
                    break;
                }
                if (this.splitOk != 0) {
                    this.selection = 4;
                    break;
                }
                this.selection = 1;
                break;
            }
            if (this.selection == 3) {
                if (this.splitOk != 0) {
                    this.selection = 4;
                    break;
                }
                this.selection = 1;
                break;
            }
            if (this.selection == 4)
                this.selection = 1;
            break;
        case 1100:
            this.selection = this.defaultSelection;
            break;
        case 1800:
            if (this.mode == 1)
                this.pressed = 1;
            else if (this.mode == 2)
                this.mode = 1;
            break;
        }
        // In this board mode a choice other than the default is rejected and a random hint is shown
        if (this.game.controller.board.mode == 1 && this.selection != this.defaultSelection && this.pressed == 1) {
            this.selection = this.defaultSelection;
            this.timer = 15;
            this.mode = 2;
            // Clearing pressed keeps the bar active, so the player can choose again after the
            // hint.
            this.pressed = 0;
            // Uses the same generator step as the shuffle, on the board's seed. The 31-bit value
            // shifted right by 8, taken modulo 3, gives a hint index of 0, 1 or 2.
            this.game.controller.board.seed = this.game.controller.board.seed * 1664525 + 1013904223 & 0x7FFFFFFF;
            this.hintIndex = this.game.controller.board.seed >> 8;
            this.hintIndex %= 3;
        }
        // A confirmed choice stops further keys until resetState or clearState clears pressed and
        // activate sets active again.
        if (this.pressed != 0) {
            this.active = 0;
            return;
        }
    }
}
