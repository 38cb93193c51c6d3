/*
 * Draws and drives a two-mode point-allocation dialog on a fixed layout 240 pixels wide. Mode 0
 * shows the role's unallocated health and luck bonus counts with menu entries 0 to 2. Mode 1 shows
 * the automatic split for the role's kind with entries 3 and 4. handleInput runs each input pass:
 * it reads pointer taps and GameEngine key flags, updates selected and mode, and returns true when
 * the dialog should close. Confirming in mode 1 sends one action per point to GameEngine.
 * drawPanel and handleInput both depend on selected staying within 0 to 2 in mode 0 and 3 to 4 in
 * mode 1.
 */
import javax.microedition.lcdui.Graphics;

public final class PointAllocPage {
    private GameEngine game;
    /**
     * An index into MENU_ITEMS: 0 to 2 in mode 0, 3 or 4 in mode 1.
     */
    private int selected;
    /**
     * 0 is the choice menu; 1 is the automatic-split confirmation.
     */
    private int mode;
    /**
     * Indexed by role.kind - 1, so kind must be 1 to 5.
     */
    public static final String[] ELEMENT_NAMES = { "\u91d1", "\u6728", "\u6c34", "\u706b", "\u571f" };
    /**
     * One row per kind: [0] is the attribute that gets four points out of each five, and [1] gets
     * the fifth.
     */
    public static final String[][] ELEMENT_ATTRS = {
        { "\u7075\u529b", "\u8010\u529b" },
        { "\u529b\u91cf", "\u654f\u6377" },
        { "\u7075\u529b", "\u4f53\u529b" },
        { "\u7075\u529b", "\u654f\u6377" },
        { "\u529b\u91cf", "\u8010\u529b" }
    };
    /**
     * The first three entries are shown in mode 0 and the last two in mode 1.
     */
    private static final String[] MENU_ITEMS = { "\u81ea\u52a8\u914d\u70b9", "\u624b\u52a8\u914d\u70b9", "\u7a0d\u540e\u518d\u8bf4", "\u786e\u5b9a", "\u8fd4\u56de" };

    public PointAllocPage(final GameEngine game) {
        this.game = game;
    }

    public final void drawPanel(final Graphics g) {
        GameScreen.instance.drawTiledFrame(g, 32, 56, 176, 208);
        g.setColor(0);
        // The shift binds more loosely than the subtraction, so x is (240 - width) / 2.
        g.drawString("\u7cfb\u7edf\u914d\u70b9", 240 - GraphicsHelper.stringWidth("\u914d\u70b9\u9009\u62e9") >> 1, 56, 0);
        final Role role = GameEngine.getGameData();
        final int healthBonus = role.getHealthBonus();
        final int luckBonus = role.getLuckBonus();
        final StringBuffer sb = new StringBuffer();
        if (this.mode == 0) {
            sb.append("\u60a8\u76ee\u524d\u8fd8\u6709\u672a\u5206\u914d\u7684");
            sb.append(new StringBuffer().append(healthBonus).append("\u5c5e\u6027\u70b9\u548c").append(luckBonus).append("\u76f8\u6027\u70b9\u3002").toString());
        }
        else {
            // Example: healthBonus 23 gives half 4, so the text shows 16 and 4 points; the
            // remaining 3 do not appear in this split.
            final int half = healthBonus / 5;
            sb.append(new StringBuffer().append("\u60a8\u662f").append(PointAllocPage.ELEMENT_NAMES[role.kind - 1]).append("\u7cfb\u95e8\u6d3e\u5f1f\u5b50\uff0c\u81ea\u52a8\u5206\u914d\u70b9\u6570\u4e3a\uff1a").toString());
            sb.append(new StringBuffer().append(half * 4).append("\u70b9").append(PointAllocPage.ELEMENT_ATTRS[role.kind - 1][0]).append(half).append("\u70b9").append(PointAllocPage.ELEMENT_ATTRS[role.kind - 1][1]).toString());
            sb.append(new StringBuffer().append(luckBonus).append("\u70b9").append(PointAllocPage.ELEMENT_NAMES[role.kind - 1]).append("\u76f8\u3002").toString());
        }
        g.setColor(0);
        // Menu rows start 8 pixels below the wrapped text: 82 plus the value drawWrappedText
        // returns, times the font height.
        int y = 82 + GraphicsHelper.drawWrappedText(g, sb.toString(), 42, 82, 160, 0, 0) * GraphicsHelper.fontHeight() + 8;
        if (this.mode == 0) {
            for (int dx = 0; dx < 3; ++dx) {
                if (this.selected == dx) {
                    // 16711680 is 0xFF0000, pure red, which marks the selected row.
                    g.setColor(16711680);
                }
                else {
                    g.setColor(0);
                }
                g.drawString(PointAllocPage.MENU_ITEMS[dx], 40, y + (GraphicsHelper.fontHeight() + 2) * dx, 0);
            }
        }
        else {
            for (int dx2 = 3; dx2 < 5; ++dx2) {
                if (this.selected == dx2) {
                    g.setColor(16711680);
                }
                else {
                    g.setColor(0);
                }
                // Subtracting 3 puts mode 1's first entry on the same row as mode 0's first.
                g.drawString(PointAllocPage.MENU_ITEMS[dx2], 40, y + (GraphicsHelper.fontHeight() + 2) * (dx2 - 3), 0);
            }
        }
        // The two 24x11 regions at x 46 and 172, y 250, line up with the button pair that
        // handleInput checks.
        GraphicsHelper.drawImageRegion(g, this.game.overlayImage, 0, 0, 24, 11, 46, 250);
        GraphicsHelper.drawImageRegion(g, this.game.overlayImage, 0, 33, 24, 11, 172, 250);
    }

    public final boolean handleInput() {
        GameScreen.instance.checkButtonPair(46, 250, 24, 12, 172);
        boolean trigger = false;
        if (this.mode == 0) {
            for (int dx = 0; dx < 3; ++dx) {
                // Hit rows sit at a fixed y of 142 and do not follow the y computed in drawPanel.
                // A first tap selects a row, and a second tap on the same row confirms it.
                if (GameScreen.isPointerIn(40, 142 + (GraphicsHelper.fontHeight() + 2) * dx, GraphicsHelper.stringWidth("\u81ea\u52a8\u914d\u70b9"), GraphicsHelper.fontHeight(), false)) {
                    if (this.selected != dx) {
                        this.selected = dx;
                    }
                    else {
                        trigger = true;
                    }
                }
            }
            // Flag 4096 moves up and wraps to 2; flag 32768 moves down and wraps to 0. The
            // short-circuit means selected changes only when the flag is set.
            if (GameEngine.hasFlag(4096) && --this.selected < 0) {
                this.selected = 2;
            }
            if (GameEngine.hasFlag(32768) && ++this.selected > 2) {
                this.selected = 0;
            }
            // Entry 0 switches to mode 1 with entry 3 selected, entry 1 calls startLoad and
            // closes, and entry 2 just closes.
            if (trigger || GameEngine.hasFlag(131072) || GameEngine.hasFlag(65536)) {
                switch (this.selected) {
                    case 0: {
                        this.mode = 1;
                        this.selected = 3;
                        break;
                    }
                    case 1: {
                        this.game.startLoad();
                        return true;
                    }
                    case 2: {
                        return true;
                    }
                }
            }
            // Flag 262144 closes the dialog in mode 0; in mode 1 it only returns to mode 0.
            if (GameEngine.hasFlag(262144)) {
                return true;
            }
        }
        else if (this.mode == 1) {
            for (int dx = 0; dx < 2; ++dx) {
                // In mode 1, hit rows start at y 158.
                if (GameScreen.isPointerIn(40, 158 + (GraphicsHelper.fontHeight() + 2) * dx, GraphicsHelper.stringWidth("\u81ea\u52a8"), GraphicsHelper.fontHeight(), false)) {
                    if (this.selected != dx + 3) {
                        this.selected = dx + 3;
                    }
                    else {
                        trigger = true;
                    }
                }
            }
            // Toggle between the two entries 3 and 4
            if (GameEngine.hasFlag(4096) || GameEngine.hasFlag(32768)) {
                // Both direction keys toggle the selection: 3 gives (0 ^ 1) + 3 = 4, and 4 gives
                // (1 ^ 1) + 3 = 3.
                this.selected = (this.selected - 3 ^ 0x1) + 3;
            }
            if (trigger || GameEngine.hasFlag(131072) || GameEngine.hasFlag(65536)) {
                if (this.selected == 3) {
                    final Role role = GameEngine.getGameData();
                    final int healthBonus = role.getHealthBonus();
                    final int luckBonus = role.getLuckBonus();
                    final int kindIdx = GameEngine.getGameData().kind - 1;
                    // Example: healthBonus 10 and kindIdx 2 give half 2, so actions 4, 4, 4, 4, 1
                    // are sent twice (ten calls). Kinds 1 and 4 instead send action 2 four times,
                    // then 3 or 5.
                    if (kindIdx == 1 || kindIdx == 4) {
                        final int half = healthBonus / 5;
                        for (int i = 0; i < half; ++i) {
                            for (int j = 0; j < 4; ++j) {
                                GameEngine.sendActionOne(2);
                            }
                            GameEngine.sendActionOne((kindIdx == 1) ? 3 : 5);
                        }
                    }
                    else {
                        final int half = healthBonus / 5;
                        for (int i = 0; i < half; ++i) {
                            for (int j = 0; j < 4; ++j) {
                                GameEngine.sendActionOne(4);
                            }
                            if (kindIdx == 0) {
                                GameEngine.sendActionOne(5);
                            }
                            else if (kindIdx == 2) {
                                GameEngine.sendActionOne(1);
                            }
                            else {
                                GameEngine.sendActionOne(3);
                            }
                        }
                    }
                    // Each luck point is sent on its own, tagged with the role's kind number.
                    for (int i = 0; i < luckBonus; ++i) {
                        GameEngine.sendActionTwo(kindIdx + 1);
                    }
                    this.game.showMessage("\u5206\u914d\u6210\u529f");
                    return true;
                }
                // Entry 4 returns to the mode 0 menu with its first entry selected.
                this.mode = 0;
                this.selected = 0;
            }
            if (GameEngine.hasFlag(262144)) {
                this.mode = 0;
                this.selected = 0;
            }
        }
        return false;
    }
}
