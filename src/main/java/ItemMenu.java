/*
 * Shows a scrolling list of named entries, each with an id and a level, parsed from a byte packet,
 * and lets the user pick one by pointer taps or key flags. parseEntries fills the list and selects
 * the first entry. render and handleInput then share the selectedIndex, scrollTop, mode and
 * subIndex state. In mode 0 the list is navigated, and a confirm either calls
 * GameEngine.choosePlayer directly (once enableConfirm has been called) or opens an eight-item
 * action submenu (mode 1). The last submenu action switches to mode 2, where the PlayerInfoPanel
 * singleton is drawn and updated until it reports done, which returns to mode 1.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ItemMenu {

    private GameEngine owner;
    /**
     * Index of the first list entry on screen; rows scrollTop to scrollTop+8 are visible, nine at
     * most.
     */
    private int scrollTop;
    private Button[] entries;
    private int entryCount;
    /**
     * -1 means nothing is selected. parseEntries sets it to 0 when any entry exists, and the
     * cancel flag in handleInput sets it back to -1.
     */
    private int selectedIndex;
    /**
     * 0 is the list, 1 the action submenu, 2 the info panel; both render and handleInput branch on
     * it.
     */
    private byte mode;
    /**
     * Highlighted submenu row, 0 to 7.
     */
    private int subIndex;
    private Image panelImage;
    /**
     * When 1, confirming a list entry calls GameEngine.choosePlayer instead of opening the
     * submenu, and the down key no longer moves the submenu highlight.
     */
    private int confirmEnabled;

    public ItemMenu(GameEngine owner) {
        this.owner = owner;
        mode = 0;
        confirmEnabled = 0;
        panelImage = GraphicsHelper.loadImage("/res/pic/ninfo.png");
    }

    /**
     * Switches to direct-confirm mode for the rest of this object's life; nothing in this class
     * sets confirmEnabled back to 0.
     */
    public final void enableConfirm(int flag) {
        confirmEnabled = 1;
    }

    /**
     * Redraws the whole 240x320 screen on each call. It draws the frame and header images from
     * panelImage, then ten separators 26 pixels apart from y=57, then the visible rows, then the
     * submenu or info panel on top, and finally the arrow and soft-key images.
     */
    public final void render(Graphics g) {
        int y = 0;
        int itemY = 0;
        g.setColor(0x262123);
        g.fillRect(0, 0, 240, 320);
        GameScreen.instance.drawTopFrame(g, 0);
        GraphicsHelper.drawImageRegion(g, panelImage, 0, 33, 49, 13, 96, 4);
        GameScreen.instance.drawTiledFrame(g, 2, 22, 236, 282);
        g.setColor(227, 184, 105);
        itemY = 57;
        for (int i = 0; i < 10; i++) {
            g.drawLine(16, itemY, 224, itemY);
            itemY += 26;
        }
        GraphicsHelper.drawImageRegion(g, panelImage, 0, 0, 47, 11, 28, 35);
        GraphicsHelper.drawImageRegion(g, panelImage, 0, 22, 23, 11, 189, 35);

        // 选中项背景
        if (selectedIndex >= 0) {
            g.setColor(0xd89209);
            // The bar sits just above the row's separator. For screen row 2 and a 16-pixel font, y
            // = 83 + 2*26 - 16 - 1 = 118 with height 18, reaching the separator at y=135.
            g.fillRect(4, 83 + (selectedIndex - scrollTop) * 26 - GraphicsHelper.fontHeight() - 1, 232, GraphicsHelper.fontHeight() + 2);
        }
        // Anchor 20 is Graphics.LEFT|TOP, so each row's text starts one font height above its
        // separator, inside the highlight bar.
        itemY = 83 - GraphicsHelper.fontHeight();
        g.setColor(0);
        // Draws at most nine rows from scrollTop, matching the nine hit areas in handleInput;
        // names go at x=20 and levels at x=192.
        for (int i = scrollTop; i < entryCount && i < scrollTop + 9; i++) {
            g.drawString(entries[i].name, 20, itemY, 20);
            g.drawString(Integer.toString(entries[i].level), 192, itemY, 20);
            itemY += 26;
        }

        // 如果选中需要弹出子菜单（mode == 1）
        if (mode == 1) {
            String menuText = "\u5207\u78cb\u6b66\u529f";
            int titleH = GraphicsHelper.fontHeight();
            // The box fits eight lines of titleH+1 pixels plus one. Its width comes from the first
            // label but is at least 68, and every label starts at the first label's x.
            int menuH = 8 * (titleH + 1) + 1;
            int titleW = GraphicsHelper.stringWidth(menuText);
            int menuW = titleW + 2;
            if (menuW < 68) {
                menuW = 68;
            }
            int menuX = 86;
            // Centres the box vertically; with a 16-pixel font, menuH is 137 and menuY is 91.
            int menuY = (320 - menuH) / 2;
            g.setColor(0x885b0f);
            g.drawRect(menuX, menuY, menuW, menuH);
            g.setColor(0xfde5ae);
            g.fillRect(menuX + 1, menuY + 1, menuW - 1, menuH - 1);
            g.setColor(0xd89209);
            g.fillRect(menuX + 1, menuY + 1 + (titleH + 1) * subIndex, menuW - 1, titleH + 1);
            int textX = menuX + (menuW - titleW) / 2;
            int textY = menuY + 2;
            g.setColor(0);
            g.drawString(menuText, textX, textY, 20);
            menuText = "\u6218\u6597PK";
            textY += titleH + 1;
            g.drawString(menuText, textX, textY, Graphics.LEFT | Graphics.TOP);
            menuText = "\u5b89\u5168\u4ea4\u6613";
            textY += titleH + 1;
            g.drawString(menuText, textX, textY, Graphics.LEFT | Graphics.TOP);
            menuText = "\u9080\u8bf7\u7ec4\u961f";
            textY += titleH + 1;
            g.drawString(menuText, textX, textY, Graphics.LEFT | Graphics.TOP);
            menuText = "\u8bf7\u6c42\u52a0\u5165";
            textY += titleH + 1;
            g.drawString(menuText, textX, textY, Graphics.LEFT | Graphics.TOP);
            menuText = "\u52a0\u4e3a\u597d\u53cb";
            textY += titleH + 1;
            g.drawString(menuText, textX, textY, Graphics.LEFT | Graphics.TOP);
            menuText = "\u53d1\u9001\u4fe1\u4ef6";
            textY += titleH + 1;
            g.drawString(menuText, textX, textY, Graphics.LEFT | Graphics.TOP);
            menuText = "\u4fe1\u606f\u67e5\u8be2";
            textY += titleH + 1;
            g.drawString(menuText, textX, textY, Graphics.LEFT | Graphics.TOP);
        } else if (mode == 2) {
            // This is the same singleton that handleInput drives in mode 2, so drawing and
            // updating act on one panel.
            PlayerInfoPanel infoPanel = PlayerInfoPanel.getInstance(owner);
            infoPanel.draw(g);
        }

        // The arrow positions match the hit boxes at (78,303) and (139,303) tested in handleInput.
        GameScreen.instance.drawLeftArrow(g, 80, 305);
        GameScreen.instance.drawRightArrow(g, 140, 305);
        GraphicsHelper.drawImageRegion(g, owner.overlayImage, 0, 0, 24, 11, 12, 306);
        GraphicsHelper.drawImageRegion(g, owner.overlayImage, 0, 11, 24, 11, 204, 306);
    }

    public final int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Both getters index entries with selectedIndex, so they need a parsed list and selectedIndex
     * >= 0; after a cancel it is -1.
     */
    public final int getSelectedId() {
        return entries[selectedIndex].id;
    }

    public final String getSelectedName() {
        return entries[selectedIndex].name;
    }

    /**
     * Handles one round of input for the current mode. It returns true when the menu should close:
     * after a cancel in mode 0, after choosePlayer, or after any submenu action except the info
     * query, which keeps the menu up in mode 2.
     */
    public final boolean handleInput() {
        int clickResult = 0;
        if (mode == 0) {
            // Each visible row has an 18-pixel hit box from y=65+i*26. The first tap selects a
            // row, and a second tap on the already selected row counts as a confirm.
            for (int i = 0; i < (9 < entryCount ? 9 : entryCount); i++) {
                if (GameScreen.isPointerIn(0, 65 + i * 26, 240, 18, false)) {
                    if (selectedIndex != scrollTop + i) {
                        selectedIndex = scrollTop + i;
                    } else {
                        clickResult = 1;
                    }
                }
            }
            // Up moves the selection and scrolls when it passes the top row; it does nothing at
            // index 0 or with no selection.
            if (GameScreen.isPointerIn(78, 303, 22, 13, false) || GameEngine.hasFlag(4096)) {
                if (selectedIndex > 0) {
                    selectedIndex--;
                    if (scrollTop > selectedIndex) {
                        scrollTop--;
                    }
                }
            } else if (GameScreen.isPointerIn(139, 303, 22, 13, false) || GameEngine.hasFlag(32768)) {
                if (selectedIndex < entryCount - 1) {
                    selectedIndex++;
                    // Scrolls once the selection passes the ninth visible row. With scrollTop 0,
                    // moving from 8 to 9 makes 0+8<9 true, so scrollTop becomes 1 and rows 1 to 9
                    // show.
                    if (scrollTop + 8 < selectedIndex) {
                        scrollTop++;
                    }
                }
            } else if (clickResult != 0 || GameEngine.hasFlag(65536) || GameEngine.hasFlag(131072)) {
                if (confirmEnabled == 1) {
                    if (selectedIndex >= 0) {
                        GameEngine.choosePlayer(entries[selectedIndex].id);
                        return true;
                    }
                } else if (selectedIndex >= 0) {
                    mode = 1;
                    subIndex = 0;
                }
            } else if (GameEngine.hasFlag(262144)) {
                // Cancel clears the selection, so a caller reading getSelectedIndex sees -1.
                selectedIndex = -1;
                return true;
            }

        } else if (mode == 1) {
            // Submenu hit boxes use fixed coordinates (x 86, width 68, rows 18 pixels tall from y
            // 87), not the font-based layout from render.
            for (int i = 0; i < 8; i++) {
                if (GameScreen.isPointerIn(86, 87 + i * 18, 68, 18, false)) {
                    if (subIndex != i) {
                        subIndex = i;
                    } else {
                        clickResult = 1;
                    }
                }
            }
            if (GameEngine.hasFlag(4096)) {
                if (subIndex > 0) {
                    subIndex--;
                }
            } else if (GameEngine.hasFlag(32768)) {
                if (confirmEnabled == 0 && subIndex < 7) {
                    subIndex++;
                }
            } else if (clickResult != 0 || GameEngine.hasFlag(65536) || GameEngine.hasFlag(131072)) {
                // Each subIndex maps to one call for the selected entry's id; subIndex 6 opens a
                // text input with that entry's id and name.
                if (subIndex == 0) {
                    int targetId = entries[selectedIndex].id;
                    GameEngine.sendFightRequest(1, targetId);
                } else if (subIndex == 1) {
                    GameEngine.sendPlayerInfo(entries[selectedIndex].id);
                } else if (subIndex == 2) {
                    GameEngine.sendTradeRequest(entries[selectedIndex].id);
                } else if (subIndex == 3) {
                    GameEngine.sendSeat(entries[selectedIndex].id);
                } else if (subIndex == 4) {
                    GameEngine.sendRoleState(entries[selectedIndex].id);
                } else if (subIndex == 5) {
                    GameEngine.sendAddFriend(entries[selectedIndex].id);
                } else if (subIndex == 6) {
                    GameScreen.instance.showTextInput(entries[selectedIndex].id, entries[selectedIndex].name);
                } else if (subIndex == 7) {
                    // The info query switches to mode 2 and starts the shared panel on the entry's
                    // name. Returning false keeps the menu on screen so render can draw the panel.
                    owner.sendInfoQuery(4, entries[selectedIndex].id);
                    mode = 2;
                    PlayerInfoPanel panel = PlayerInfoPanel.getInstance(owner);
                    panel.startQuery(entries[selectedIndex].name);
                    return false;
                }
                return true;
            } else if (GameEngine.hasFlag(262144)) {
                // Cancel returns to the list and keeps the current selection.
                mode = 0;
            }
        } else if (mode == 2) {
            PlayerInfoPanel panel = PlayerInfoPanel.getInstance(owner);
            // When update returns true, control goes back to the submenu, not to the list.
            if (panel.update()) {
                mode = 1;
            }
        }
        return false;
    }

    /**
     * Reads one unsigned count byte, then for each entry a 4-byte id, a 2-byte name length, that
     * many name bytes and a 1-byte level, so 7+nameLen bytes in all. A short packet cuts
     * entryCount down to the entries fully read, while the array keeps the original count. data
     * must hold at least the count byte.
     */
    public final void parseEntries(byte[] data) {
        int offset = 0;
        entries = null;
        entryCount = data[offset++] & 0xff;
        entries = new Button[entryCount];
        for (int i = 0; i < entryCount; i++) {
            // Stops when the id and length fields would run past the end of data.
            if (offset + 6 > data.length) {
                entryCount = i;
                break;
            }
            int id = GraphicsHelper.readIntLE(data, offset);
            offset += 4;
            int nameLen = GraphicsHelper.readShortLE(data, offset);
            offset += 2;
            // The name and the level byte after it must both fit. For example, at offset 6 with
            // nameLen 4 and a 10-byte array, 6+4+1=11>10, so the entry is dropped.
            if (nameLen < 0 || offset + nameLen + 1 > data.length) {
                entryCount = i;
                break;
            }
            String name = GraphicsHelper.readString(data, offset, nameLen);
            offset += nameLen;
            entries[i] = new Button(id, name);
            entries[i].level = GraphicsHelper.readUnsignedByte(data, offset);
            offset += 1;
        }
        // Selects the first entry, or -1 when the list is empty; scrollTop and mode keep their
        // earlier values.
        selectedIndex = -1;
        if (entryCount > 0) {
            selectedIndex = 0;
        }
    }
}
