/*
 * Shows a list of players parsed from a message body and lets the user pick one by keys or taps,
 * then opens an action submenu whose entries send requests through GameEngine. loadEntries fills
 * entries and count, paint draws the list and, in state 1, the submenu over it, and handleInput
 * moves the selection and switches state. The state values in use are 0 for the list, 1 for the
 * submenu and 3 while PlayerInfoPanel is shown. paint sets topY, menuType and menuCount, which
 * handleInput reads for hit-testing and dispatch, so a paint must come before input in the
 * submenu. handleInput returns true when the panel should close.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PlayerMenuPanel {

    private GameEngine game;
    private Button[] entries;
    private int count;
    /**
     * Index of the highlighted row in entries; it wraps at both ends.
     */
    private int selected;
    private byte state;
    /**
     * Highlighted row of the submenu, reset to 0 each time the submenu opens.
     */
    private int submenu;
    private Image headerImage;
    private Image digitImage;
    /**
     * Number of submenu rows actually shown, set by paint; it can be one less than the label row
     * length.
     */
    private int menuCount;
    /**
     * Row of menuLabels in use: 0 for the full menu, 1 for the short menu, 2 for the map-specific
     * menu.
     */
    private int menuType;
    /**
     * Top of the box drawn last; in state 1 the submenu overwrites it, so taps are tested against
     * submenu rows.
     */
    private int topY;

    /**
     * Labels per menuType; for types 0 and 2, paint replaces the first label depending on the
     * selected entry's flags.
     */
    private final String[][] menuLabels = {
            {"邀请组队", "切磋武功", "战斗PK", "加为好友", "发送信件", "信息查询", "查看店铺", "安全交易", "加黑名单", "观看战斗", "邀请入帮"},
            {"战斗PK", "信息查询", "观看战斗"},
            {"邀请组队", "加为好友", "发送信件", "信息查询", "查看店铺", "安全交易", "加黑名单", "观看战斗"}
    };

    /**
     * Starts in the list state with no entries, so painting before loadEntries draws an empty box.
     */
    public PlayerMenuPanel(GameEngine game) {
        this.game = game;
        this.state = 0;
        this.headerImage = ImageManager.getInstance().getImage("/res/pic/state.png");
        this.digitImage = ImageManager.getInstance().getImage("/res/pic/digit.png");
    }

    /**
     * Rows are drawn only while their top stays within 100 pixels below y.
     */
    public final void paint(Graphics g, int y) {
        if (this.state == 3) {
            PlayerInfoPanel.getInstance(game).draw(g);
            return;
        }
        Role role = GameEngine.getGameData();
        // Width is six glyph widths plus 16 for margins and icon, plus 28 for the level column;
        // with 12-pixel glyphs w = 116 and x = (240 - 116) / 2 = 62.
        int w = GraphicsHelper.stringWidth("字") * 6 + 16 + 28;
        int x = (240 - w) / 2;
        int h;
        // One row per entry plus a border pixel, but never under 48; with a 16-pixel font and two
        // entries, 35 is raised to 48 and topY = (300 - 48) / 2 = 126.
        if ((h = count * (GraphicsHelper.fontHeight() + 1) + 1) < 48) h = 48;
        topY = (300 - h) / 2;
        int drawY = topY;

        g.setColor(0x885B0F);
        g.drawRect(x, drawY, w, h);
        g.setColor(0xFDE5AE);
        g.fillRect(x + 1, drawY + 1, w - 1, h - 1);
        g.setColor(0xD89209);
        // Highlight bar offset by one row height per selected index.
        g.fillRect(x + 1, drawY + 1 + (GraphicsHelper.fontHeight() + 1) * selected, w - 1, GraphicsHelper.fontHeight() + 1);

        g.setColor(0x000000);

        x += 2;
        drawY += 2;
        for (int i = 0; i < count && drawY <= y + 100; i++, drawY += GraphicsHelper.fontHeight() + 1) {
            // Status icon chosen by flag bits
            if ((entries[i].flags & 2) == 2) {
                // Flag bit 2 wins over bit 1 when both are set; the two icons are stacked 12
                // pixels apart in the same image.
                GraphicsHelper.drawImageRegion(g, headerImage, 0, 0, 12, 12, x, drawY);
            } else if ((entries[i].flags & 1) == 1) {
                GraphicsHelper.drawImageRegion(g, headerImage, 0, 12, 12, 12, x, drawY);
            }
            g.drawString(entries[i].name, x + 12, drawY, Graphics.LEFT | Graphics.TOP);

            // Small label from the digit strip placed just left of the right-aligned level number.
            GraphicsHelper.drawImageRegion(g, digitImage, 55, 9 * 2 + 2, 9, 7, x + w - 28, drawY + 6);
            GameEngine.drawNumberRight(g, 0, x + w - 18, drawY + 6, entries[i].level);
        }

        // Action submenu for the selected player
        if (this.state == 1) {
            int maxTextW = GraphicsHelper.stringWidth("加入队伍");
            menuType = 0;
            // Flag bit 8 on the selected player picks the short menu; otherwise the map id check
            // picks type 2, else the full menu.
            if ((entries[selected].flags & 8) != 0) {
                menuType = 1;
            } else if (game.map.isSpecialMapId(260, 266)) {
                menuType = 2;
            }

            menuCount = menuLabels[menuType].length;
            // The full menu drops its last label when the role has no creator or its type code is
            // 6 or more.
            if (menuType == 0 && (!role.hasCreator() || role.getTypeCode() >= 6)) {
                menuCount = menuLabels[menuType].length - 1;
            }
            int m = menuCount * (GraphicsHelper.fontHeight() + 1) + 1;
            int SubSelectedW;
            // The submenu is at least 54 pixels wide.
            if ((SubSelectedW = maxTextW + 2) < 54) SubSelectedW = 54;
            int baseX = (240 - SubSelectedW) / 2;
            // Centred on a 320-pixel height, unlike the list's 300, and topY is replaced for the
            // submenu's hit tests.
            topY = drawY = (320 - m) / 2;
            g.setColor(0x885B0F);
            g.drawRect(baseX, drawY, SubSelectedW, m);
            g.setColor(0xFDE5AE);
            g.fillRect(baseX + 1, drawY + 1, SubSelectedW - 1, m - 1);
            g.setColor(0xD89209);
            g.fillRect(baseX + 1, drawY + 1 + (GraphicsHelper.fontHeight() + 1) * submenu, SubSelectedW - 1, GraphicsHelper.fontHeight() + 1);
            g.setColor(0x000000);

            baseX += (SubSelectedW - maxTextW) / 2;
            drawY += 2;
            for (int i = 0; i < menuCount; i++, drawY += GraphicsHelper.fontHeight() + 1) {
                // Type 1 has no team entry, so its first label comes straight from the table.
                if (i == 0 && menuType != 1) {
                    if ((entries[selected].flags & 2) == 2) {
                        g.drawString("加入队伍", baseX, drawY, Graphics.LEFT | Graphics.TOP);
                    } else {
                        g.drawString("邀请组队", baseX, drawY, Graphics.LEFT | Graphics.TOP);
                    }
                } else {
                    g.drawString(menuLabels[menuType][i], baseX, drawY, Graphics.LEFT | Graphics.TOP);
                }
            }
        }
    }

    public final boolean handleInput() {
        int skeyPressed;
        if (state == 0) {
            boolean sel = false;
            skeyPressed = 0;
            // A tap sets the close request first and clears it only when a row is hit; the first
            // tap on a row selects it and a second tap on the same row confirms.
            if (GameScreen.isScreenTapped()) {
                // A tap outside every row closes the list
                skeyPressed = 1;
                for (int i = 0; i < count; i++) {
                    // Rows are hit-tested as 18-pixel-tall boxes spaced 19 apart, at x 64 and 112
                    // wide.
                    if (GameScreen.isPointerIn(0x40, topY + (i * 19), 0x70, 18, false)) {
                        skeyPressed = 0;
                        if (selected != i) {
                            selected = i;
                        } else {
                            sel = true;
                        }
                    }
                }
            }
            if (GameEngine.hasFlag(0x1000)) {
                // Up wraps from the first row to the last; with count 3, selected 0 becomes 2.
                if (selected > 0) selected--;else selected = count - 1;
            } else if (GameEngine.hasFlag(0x8000)) {
                if (selected < count - 1) selected++;else selected = 0;
            } else if (sel || GameEngine.hasFlag(0x10000) || GameEngine.hasFlag(0x20000)) {
                // Confirming on an empty list closes the panel instead of opening the submenu.
                if (count <= 0) return true;

                state = 1;
                submenu = 0;
            } else if (skeyPressed != 0 ||
                    GameEngine.hasFlag(0x40000)) {
                return true;
            }
        } else if (state == 1) {
            boolean sel = false;
            for (int i = 0; i < menuCount; i++) {
                // Submenu rows are tested as boxes 53 wide at x 93, spaced 18 apart.
                if (GameScreen.isPointerIn(0x5d, topY + i * 18, 53, 18, false)) {
                    if (submenu != i) submenu = i;
                    else sel = true;
                }
            }
            if (GameEngine.hasFlag(0x1000)) {
                if (submenu > 0) submenu--;else submenu = menuCount - 1;
            } else if (GameEngine.hasFlag(0x8000)) {
                if (submenu < menuCount - 1) submenu++;else submenu = 0;
            } else if (sel || GameEngine.hasFlag(0x10000) || GameEngine.hasFlag(0x20000)) {
                // Actions are chosen by menuType and submenu index; each branch uses the id of the
                // selected entry.
                if (menuType == 0) {
                    if (submenu == 0) {
                        // Flag bit 2 sends the role-state request; otherwise the seat request is
                        // sent.
                        if ((entries[selected].flags & 2) == 2) {
                            GameEngine.sendRoleState(entries[selected].id);
                        } else {
                            GameEngine.sendSeat(entries[selected].id);
                        }
                    } else if (submenu == 1) {
                        GameEngine.sendFightRequest(1, entries[selected].id);
                    } else if (submenu == 2) {
                        GameEngine.sendPlayerInfo(entries[selected].id);
                    } else if (submenu == 3) {
                        GameEngine.sendAddFriend(entries[selected].id);
                    } else if (submenu == 4) {
                        GameScreen.instance.showTextInput(entries[selected].id, entries[selected].name);
                    } else if (submenu == 5) {
                        GraphicsHelper.printLine("Closeplayer menusel == 5");
                        // Switches to the info view, sends the query and returns false so the
                        // panel stays open while the reply is awaited.
                        state = 3;

                        game.sendInfoQuery(0, entries[selected].id);
                        PlayerInfoPanel.getInstance(game).startQuery(entries[selected].name);
                        return false;
                    } else if (submenu == 6) {
                        GameEngine.sendViewStall(entries[selected].id);
                    } else if (submenu == 7) {
                        GameEngine.sendTradeRequest(entries[selected].id);
                    } else if (submenu == 8) {
                        GameEngine.sendAddBlacklist(entries[selected].id);
                    } else if (submenu == 9) {
                        GameEngine.sendWatchBattle(entries[selected].id);
                    } else if (submenu == 10) {
                        GameEngine.sendGuildInvite(entries[selected].id);
                    }
                } else if (menuType == 1) {
                    if (submenu == 0) {
                        GameEngine.sendPlayerInfo(entries[selected].id);
                    } else if (submenu == 1) {
                        state = 3;

                        game.sendInfoQuery(0, entries[selected].id);
                        PlayerInfoPanel.getInstance(game).startQuery(entries[selected].name);
                        return false;
                    } else if (submenu == 2) {
                        GameEngine.sendWatchBattle(entries[selected].id);
                    }
                } else if (menuType == 2) {
                    if (submenu == 0) {
                        if ((entries[selected].flags & 2) == 2) {
                            GameEngine.sendRoleState(entries[selected].id);
                        } else {
                            GameEngine.sendSeat(entries[selected].id);
                        }
                    } else if (submenu == 1) {
                        GameEngine.sendAddFriend(entries[selected].id);
                    } else if (submenu == 2) {
                        GameScreen.instance.showTextInput(entries[selected].id, entries[selected].name);
                    } else if (submenu == 3) {
                        GraphicsHelper.printLine("Closeplayer menusel == 5");
                        state = 3;

                        game.sendInfoQuery(0, entries[selected].id);
                        PlayerInfoPanel.getInstance(game).startQuery(entries[selected].name);
                        return false;
                    } else if (submenu == 4) {
                        GameEngine.sendViewStall(entries[selected].id);
                    } else if (submenu == 5) {
                        GameEngine.sendTradeRequest(entries[selected].id);
                    } else if (submenu == 6) {
                        GameEngine.sendAddBlacklist(entries[selected].id);
                    } else if (submenu == 7) {
                        GameEngine.sendWatchBattle(entries[selected].id);
                    }
                }
                // Every other confirmed action closes the panel, including an index with no
                // branch.
                return true;
            } else if (GameEngine.hasFlag(0x40000)) {
                // Back key returns to the player list, keeping the current selection.
                state = 0;
            }
        } else if (state == 3) {
            // The info panel is polled on each call, and the submenu comes back once its update
            // reports it is finished.
            if (PlayerInfoPanel.getInstance(game).update()) {
                state = 1;
            }
        }
        return false;
    }

    /**
     * Reads a little-endian record stream after a one-byte count; earlier entries are dropped, but
     * selected is left as it was.
     */
    public final void loadEntries(byte[] body) {
        int msgOffset = 0;
        entries = null;

        // First byte holds the entry count
        msgOffset++;
        count = body[0];
        entries = new Button[count];

        // Each entry: int id, short length, name bytes, flags byte, level byte
        for (int i = 0; i < count; ) {
            int id = GraphicsHelper.readIntLE(body, msgOffset);
            msgOffset += 4;
            // The name length is a 16-bit value and the name occupies that many bytes.
            short len = GraphicsHelper.readShortLE(body, msgOffset);
            msgOffset += 2;
            String n = GraphicsHelper.readString(body, msgOffset, len);
            msgOffset += len;
            entries[i] = new Button(id, n);
            // Flags are the bits tested by paint and handleInput: 1 and 2 pick icons and team
            // actions, 8 picks the short menu.
            entries[i].flags = body[msgOffset++];
            entries[i].level = body[msgOffset++];
            i++;
        }
    }

}
