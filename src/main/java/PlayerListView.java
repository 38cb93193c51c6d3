/*
 * Shows a scrollable list of players decoded from server byte packets. It offers three screen
 * layouts, an action menu and a player info panel, and turns key flags and pointer taps into
 * selection moves and actions. A load method fills entries, entryCount and selectedIndex. A draw
 * method then renders the nine-row window that starts at firstVisible, and a handler method moves
 * the selection and window and runs the chosen action. All of them share the mode field: 0 is the
 * plain list, 1 overlays an action menu whose highlighted row is menuIndex, and 2 hands drawing
 * and input to the PlayerInfoPanel singleton until its update reports done.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class PlayerListView {
    /**
     * Owning engine, read for screenState, the overlay image, map names and the inventory and
     * auction panel hooks.
     */
    private GameEngine game;
    /**
     * Index of the entry drawn in the top row; the up and down handlers keep selectedIndex within
     * firstVisible to firstVisible + 8.
     */
    private int firstVisible;
    /**
     * Each load call sizes this array to the packet's count, so insertEntry's shift into slot i +
     * 1 stays in bounds while no more than count entries are inserted.
     */
    private PlayerEntry[] entries;
    private int entryCount;
    /**
     * -1 means nothing is selected; the load methods set 0 when at least one entry was read.
     */
    private int selectedIndex;
    private byte mode;
    /**
     * Highlighted action menu row, 0-based; handleMenuInput bounds it to 0..3 and
     * handleSimpleInput to 0..2.
     */
    private int menuIndex;
    private Image headerImage;
    private Image scrollImage;
    /**
     * While nonzero, confirming a list row returns true at once instead of opening the action
     * menu.
     */
    private int busy;

    public PlayerListView(GameEngine gameMain) {
        this.game = gameMain;
        this.headerImage = GraphicsHelper.loadImage("/res/pic/hinfo.png");
        this.scrollImage = ImageManager.getInstance().getImage("/res/pic/flag.png");
    }

    public final void setBusy(int val) {
        this.busy = val;
    }

    /**
     * Draws a three-row menu in a box centred on the 240 x 320 screen, max(title width + 2, 68) px
     * wide, with rows of fontHeight + 1 px. Example: with fontHeight 16 the height is 52 and the
     * box top is at y 134; a 68-wide box starts at x 86.
     */
    private void drawActionMenu(Graphics gr) {
        int height = (GraphicsHelper.fontHeight() + 1) * 3 + 1;
        String title = "\u4fe1\u606f\u67e5\u8be2";
        int textWidth = GraphicsHelper.stringWidth(title);
        int boxWidth = textWidth + 2;
        if (boxWidth < 68) {
            boxWidth = 68;
        }
        int xPos = (240 - boxWidth) / 2;
        int yPos = (320 - height) / 2;
        
        gr.setColor(136, 91, 15);
        gr.drawRect(xPos, yPos, boxWidth, height);
        gr.setColor(16639406);
        gr.fillRect(xPos + 1, yPos + 1, boxWidth - 1, height - 1);
        gr.setColor(216, 146, 9);
        // The highlight bar moves down one row per menuIndex step, so menuIndex must stay below
        // the row count for the bar to stay inside the box.
        gr.fillRect(xPos + 1, yPos + 1 + (GraphicsHelper.fontHeight() + 1) * this.menuIndex, boxWidth - 1, GraphicsHelper.fontHeight() + 1);
        
        // All labels share the x that centres the title, so longer labels extend to its right
        // instead of being centred themselves.
        int textX = xPos + (boxWidth - textWidth) / 2;
        gr.setColor(0);
        int yOffset2 = yPos + 2;
        gr.drawString(title, textX, yOffset2, 20);
        
        yOffset2 += GraphicsHelper.fontHeight() + 1;
        gr.drawString("\u53d1\u9001\u4fe1\u4ef6", textX, yOffset2, 20);
        
        yOffset2 += GraphicsHelper.fontHeight() + 1;
        gr.drawString("\u67e5\u770b\u5e97\u94fa", textX, yOffset2, 20);
        
        GraphicsHelper.fontHeight();
    }

    /**
     * An entry with value zero is appended. Any other entry goes to the index of the first
     * zero-value entry, or to index 0 when there is none, and everything from that index shifts
     * right one slot. Example: [A(5), Z(0)] plus C(7) gives [A, C, Z]; [A(5)] plus C(7) gives [C,
     * A].
     */
    private void insertEntry(PlayerEntry entry) {
        if (entry.value == 0) {
            this.entries[this.entryCount++] = entry;
            return;
        }
        
        int insertIndex = 0;
        int i;
        for (i = 0; i < this.entryCount; i++) {
            if (this.entries[i].value == 0) {
                insertIndex = i;
                break;
            }
        }
        
        // Shifting from the end backwards moves each entry before its slot is overwritten; it
        // needs entries.length > entryCount.
        for (i = this.entryCount - 1; i >= insertIndex; i--) {
            this.entries[i + 1] = this.entries[i];
        }
        
        this.entries[insertIndex] = entry;
        this.entryCount++;
    }

    /**
     * Byte 0 is the entry count, read as a signed byte. Records follow, each with a little-endian
     * int id, a short name length, that many name bytes, an unsigned byte status, a short value
     * and a short kind, for 11 + name length bytes per record. Example: a 6-byte name makes a
     * 17-byte record, so the second record starts at offset 18.
     */
    public final void loadFriendList(byte[] data) {
        int offset = 0;
        offset++;
        byte count = data[0];
        // Replacing the array and resetting entryCount discards whatever list was loaded before.
        this.entries = new PlayerEntry[count];
        this.entryCount = 0;
        
        for (int i = 0; i < count; i++) {
            PlayerEntry entry = new PlayerEntry();
            entry.id = GraphicsHelper.readIntLE(data, offset);
            offset += 4;
            
            short nameLen = GraphicsHelper.readShortLE(data, offset);
            offset += 2;
            entry.name = GraphicsHelper.readString(data, offset, nameLen);
            offset += nameLen;
            
            entry.status = GraphicsHelper.readUnsignedByte(data, offset);
            offset++;
            
            entry.value = GraphicsHelper.readShortLE(data, offset);
            offset += 2;
            
            entry.kind = GraphicsHelper.readShortLE(data, offset);
            offset += 2;
            
            // insertEntry, not packet order, decides the final row order.
            this.insertEntry(entry);
        }
        
        // Selection starts on the first row when any entry was read; otherwise it is -1, so the
        // draw methods skip the highlight bar.
        this.selectedIndex = -1;
        if (this.entryCount > 0) {
            this.selectedIndex = 0;
        }
    }

    /**
     * Uses the same record scheme with a different field order: unsigned byte kind, int id, short
     * name length, name bytes, short status and short value, again 11 + name length bytes per
     * record. The mentor and spouse screens look up status as a map id and print value as a
     * number.
     */
    public final void loadRelationList(byte[] data) {
        int offset = 0;
        offset++;
        byte count = data[0];
        this.entries = new PlayerEntry[count];
        this.entryCount = 0;
        
        for (int i = 0; i < count; i++) {
            PlayerEntry entry = new PlayerEntry();
            entry.kind = GraphicsHelper.readUnsignedByte(data, offset);
            offset++;
            
            entry.id = GraphicsHelper.readIntLE(data, offset);
            offset += 4;
            
            short nameLen = GraphicsHelper.readShortLE(data, offset);
            offset += 2;
            entry.name = GraphicsHelper.readString(data, offset, nameLen);
            offset += nameLen;
            
            entry.status = GraphicsHelper.readShortLE(data, offset);
            offset += 2;
            
            entry.value = GraphicsHelper.readShortLE(data, offset);
            offset += 2;
            
            this.insertEntry(entry);
        }
        
        this.selectedIndex = -1;
        if (this.entryCount > 0) {
            this.selectedIndex = 0;
        }
    }

    /**
     * Byte 0 is a presence flag, and zero empties the list and clears the selection. Otherwise one
     * record follows in the loadRelationList layout at fixed offsets: kind at 1, id at 2, name
     * length at 6 and the name from 8, then status and value. When the flag is zero the old array
     * is kept, but entryCount 0 hides it.
     */
    public final void loadSingleEntry(byte[] data) {
        if (data[0] == 0) {
            this.entryCount = 0;
            this.selectedIndex = -1;
            return;
        }
        
        // selectedIndex ends at 0, and entryCount is set back to 0 right after so insertEntry
        // places the single record at index 0 and raises the count to 1.
        this.entryCount = 1;
        this.selectedIndex = 0;
        this.entries = new PlayerEntry[1];
        this.entryCount = 0;
        
        PlayerEntry entry = new PlayerEntry();
        entry.kind = GraphicsHelper.readUnsignedByte(data, 1);
        entry.id = GraphicsHelper.readIntLE(data, 2);
        
        short nameLen = GraphicsHelper.readShortLE(data, 6);
        entry.name = GraphicsHelper.readString(data, 8, nameLen);
        
        // Example: a 4-byte name puts status at offset 12 and value at 14.
        int offset = nameLen + 8;
        entry.status = GraphicsHelper.readShortLE(data, offset);
        offset += 2;
        
        entry.value = GraphicsHelper.readShortLE(data, offset);
        this.insertEntry(entry);
    }

    /**
     * Draws the list screen whose name tag depends on kind (0 picks the first tag, any other value
     * the second). status is looked up as a map name and value is printed in the right column.
     */
    public final void drawMentorList(Graphics g) {
        g.setColor(2498851);
        g.fillRect(0, 0, 240, 320);
        GameScreen.instance.drawTopFrame(g, 0);
        
        g.setColor(16777215);
        GraphicsHelper.drawImageRegion(g, this.headerImage, 0, 72, 49, 13, 96, 4);
        GameScreen.instance.drawTiledFrame(g, 2, 22, 236, 282);
        
        g.setColor(227, 184, 105);
        // Ten separator lines from y 57 to y 291, 26 px apart, frame the nine rows.
        int yPos = 57;
        int i;
        for (i = 0; i < 10; i++) {
            g.drawLine(16, yPos, 224, yPos);
            yPos += 26;
        }
        
        g.setColor(0);
        g.drawString("\u73a9\u5bb6\u540d\u79f0", 16, 32, 0);
        g.drawString("\u5f53\u524d\u4f4d\u7f6e", 105, 32, 0);
        g.drawString("\u4eb2\u5bc6\u5ea6", 189, 32, 0);
        
        if (this.selectedIndex >= 0) {
            g.setColor(216, 146, 9);
            // For the top row the bar spans from fontHeight + 2 above y 83 down to y 83, and each
            // later row sits 26 px lower. Names are drawn top-left anchored (20) at 83 -
            // fontHeight, so the bar sits behind the text. Example: with fontHeight 16,
            // selectedIndex 3 and firstVisible 1, the bar is at y 117 and is 18 px tall.
            int highlightY = 83 + 26 * (this.selectedIndex - this.firstVisible) - GraphicsHelper.fontHeight() - 2;
            g.fillRect(4, highlightY, 232, GraphicsHelper.fontHeight() + 2);
        }
        
        int y = 83 - GraphicsHelper.fontHeight();
        boolean allShown = true;
        // Draws at most nine rows. allShown turns false when an entry exists past the window,
        // which turns on the lower scroll marker.
        for (i = this.firstVisible; i < this.entryCount; i++) {
            if (i >= this.firstVisible + 9) {
                allShown = false;
                break;
            }
            
            g.setColor(0);
            String name;
            if (this.entries[i].kind == 0) {
                name = new StringBuffer().append("[\u5e08]").append(this.entries[i].name).toString();
            } else {
                name = new StringBuffer().append("[\u5f92]").append(this.entries[i].name).toString();
            }
            
            // Only the selected row scrolls a name wider than 90 px. Other rows are clipped to 90
            // px, and the clip is then reset to the full screen so later drawing is not cut off.
            if (i == this.selectedIndex) {
                if (GraphicsHelper.stringWidth(name) > 90) {
                    GraphicsHelper.drawScrollingText2(g, name, 16, y, 90, 5, 0);
                } else {
                    g.drawString(name, 16, y, 20);
                }
            } else {
                g.setClip(16, y, 90, 20);
                g.drawString(name, 16, y, 20);
                g.setClip(0, 0, 240, 320);
            }
            
            // Status 0 shows a fixed string instead of a location; a nonzero status whose map name
            // is null leaves the cell empty.
            if (this.entries[i].status == 0) {
                g.drawString("\u79bb\u7ebf", 108, y, 20);
            } else {
                String mapName = this.game.getMapName(this.entries[i].status);
                if (mapName != null) {
                    g.drawString(mapName, 108, y, 20);
                }
            }
            
            g.drawString(Integer.toString(this.entries[i].value), 196, y, 20);
            y += 26;
        }
        
        // The menu or info panel is drawn after the rows so it covers them.
        if (this.mode == 1) {
            this.drawActionMenu(g);
        } else if (this.mode == 2) {
            PlayerInfoPanel.getInstance(this.game).draw(g);
        }
        
        GraphicsHelper.drawImageRegion(g, this.game.overlayImage, 0, 0, 24, 11, 12, 306);
        GraphicsHelper.drawImageRegion(g, this.game.overlayImage, 0, 33, 24, 11, 204, 306);
        
        // The upper marker shows when rows are scrolled off the top, the lower one when entries
        // remain below the window.
        if (this.firstVisible > 0) {
            GraphicsHelper.drawImageRegion(g, this.scrollImage, 56, 0, 5, 3, 118, 307);
        }
        if (!allShown) {
            GraphicsHelper.drawImageRegion(g, this.scrollImage, 56, 4, 5, 3, 118, 314);
        }
    }

    /**
     * Lays out the rows like drawMentorList but uses another header image region and another pair
     * of kind tags.
     */
    public final void drawSpouseList(Graphics g) {
        g.setColor(2498851);
        g.fillRect(0, 0, 240, 320);
        GameScreen.instance.drawTopFrame(g, 0);
        
        g.setColor(16777215);
        GraphicsHelper.drawImageRegion(g, this.headerImage, 0, 59, 49, 13, 96, 4);
        GameScreen.instance.drawTiledFrame(g, 2, 22, 236, 282);
        
        g.setColor(227, 184, 105);
        int yPos = 57;
        int i;
        for (i = 0; i < 10; i++) {
            g.drawLine(16, yPos, 224, yPos);
            yPos += 26;
        }
        
        g.setColor(0);
        g.drawString("\u73a9\u5bb6\u540d\u79f0", 16, 32, 0);
        g.drawString("\u5f53\u524d\u4f4d\u7f6e", 105, 32, 0);
        g.drawString("\u4eb2\u5bc6\u5ea6", 189, 32, 0);
        
        if (this.selectedIndex >= 0) {
            g.setColor(216, 146, 9);
            int highlightY = 83 + 26 * (this.selectedIndex - this.firstVisible) - GraphicsHelper.fontHeight() - 2;
            g.fillRect(4, highlightY, 232, GraphicsHelper.fontHeight() + 2);
        }
        
        int y = 83 - GraphicsHelper.fontHeight();
        boolean allShown = true;
        for (i = this.firstVisible; i < this.entryCount; i++) {
            if (i >= this.firstVisible + 9) {
                allShown = false;
                break;
            }
            
            g.setColor(0);
            String name;
            if (this.entries[i].kind == 0) {
                name = new StringBuffer().append("[\u592b]").append(this.entries[i].name).toString();
            } else {
                name = new StringBuffer().append("[\u59bb]").append(this.entries[i].name).toString();
            }
            
            if (i == this.selectedIndex) {
                if (GraphicsHelper.stringWidth(name) > 90) {
                    GraphicsHelper.drawScrollingText2(g, name, 16, y, 90, 5, 0);
                } else {
                    g.drawString(name, 16, y, 20);
                }
            } else {
                g.setClip(16, y, 90, 20);
                g.drawString(name, 16, y, 20);
                g.setClip(0, 0, 240, 320);
            }
            
            if (this.entries[i].status == 0) {
                g.drawString("\u79bb\u7ebf", 108, y, 20);
            } else {
                String mapName = this.game.getMapName(this.entries[i].status);
                if (mapName != null) {
                    g.drawString(mapName, 108, y, 20);
                }
            }
            
            g.drawString(Integer.toString(this.entries[i].value), 196, y, 20);
            y += 26;
        }
        
        if (this.mode == 1) {
            this.drawActionMenu(g);
        } else if (this.mode == 2) {
            PlayerInfoPanel.getInstance(this.game).draw(g);
        }
        
        GraphicsHelper.drawImageRegion(g, this.game.overlayImage, 0, 0, 24, 11, 12, 306);
        GraphicsHelper.drawImageRegion(g, this.game.overlayImage, 0, 33, 24, 11, 204, 306);
        
        if (this.firstVisible > 0) {
            GraphicsHelper.drawImageRegion(g, this.scrollImage, 56, 0, 5, 3, 118, 307);
        }
        if (!allShown) {
            GraphicsHelper.drawImageRegion(g, this.scrollImage, 56, 4, 5, 3, 118, 314);
        }
    }

    /**
     * The layout follows game.screenState: 19 and 13 pick one header region and column title, 26
     * picks the other, and any other state draws neither. Here value is the location (0 shows the
     * fixed string) and kind fills the numeric column, which matches the field order
     * loadFriendList reads.
     */
    public final void drawFriendList(Graphics g) {
        // The closing marker with the trailing # replaces this one, so a value left without it
        // shows that drawing stopped partway.
        GameEngine.debugMessage = "HotLstDw";
        g.setColor(2498851);
        g.fillRect(0, 0, 240, 320);
        GameScreen.instance.drawTopFrame(g, 0);
        
        if (this.game.screenState == 19 || this.game.screenState == 13) {
            GraphicsHelper.drawImageRegion(g, this.headerImage, 0, 0, 49, 13, 96, 4);
        } else if (this.game.screenState == 26) {
            GraphicsHelper.drawImageRegion(g, this.headerImage, 0, 46, 49, 13, 96, 4);
        }
        
        GameScreen.instance.drawTiledFrame(g, 2, 22, 236, 282);
        g.setColor(227, 184, 105);
        int yPos = 57;
        int i;
        for (i = 0; i < 10; i++) {
            g.drawLine(16, yPos, 224, yPos);
            yPos += 26;
        }
        
        g.setColor(0);
        g.drawString("\u73a9\u5bb6\u540d\u79f0", 16, 32, 20);
        g.drawString("\u5f53\u524d\u4f4d\u7f6e", 100, 32, 20);
        
        if (this.game.screenState == 19 || this.game.screenState == 13) {
            g.drawString("\u53cb\u597d\u5ea6", 180, 32, 20);
        } else if (this.game.screenState == 26) {
            g.drawString("\u4ec7\u6068\u5ea6", 180, 32, 20);
        }
        
        if (this.selectedIndex >= 0) {
            g.setColor(216, 146, 9);
            int highlightY = 83 + 26 * (this.selectedIndex - this.firstVisible) - GraphicsHelper.fontHeight() - 2;
            g.fillRect(4, highlightY, 232, GraphicsHelper.fontHeight() + 2);
        }
        
        int y = 83 - GraphicsHelper.fontHeight();
        boolean allShown = true;
        for (i = this.firstVisible; i < this.entryCount; i++) {
            if (i >= this.firstVisible + 9) {
                allShown = false;
                break;
            }
            
            g.setColor(0);
            String name = this.entries[i].name;
            
            if (i == this.selectedIndex) {
                if (GraphicsHelper.stringWidth(name) > 90) {
                    GraphicsHelper.drawScrollingText2(g, name, 16, y, 90, 5, 0);
                } else {
                    g.drawString(name, 16, y, 20);
                }
            } else {
                g.setClip(16, y, 90, 20);
                g.drawString(name, 16, y, 20);
                g.setClip(0, 0, 240, 320);
            }
            
            if (this.entries[i].value == 0) {
                g.drawString("\u79bb\u7ebf", 108, y, 20);
            } else {
                String mapName = this.game.getMapName(this.entries[i].value);
                if (mapName != null) {
                    g.drawString(mapName, 108, y, 20);
                }
            }
            
            g.drawString(Integer.toString(this.entries[i].kind), 196, y, 20);
            y += 26;
        }
        
        if (this.mode == 1) {
            // 带删除项的四行操作菜单
            int menuHeight = ((GraphicsHelper.fontHeight() + 1) << 2) + 1;
            String menuTitle = "\u4fe1\u606f\u67e5\u8be2";
            int titleWidth = GraphicsHelper.stringWidth(menuTitle);
            int menuWidth = titleWidth + 2;
            if (menuWidth < 68) {
                menuWidth = 68;
            }
            int menuX = (240 - menuWidth) / 2;
            int menuYOffset = (320 - menuHeight) / 2;
            
            g.setColor(136, 91, 15);
            g.drawRect(menuX, menuYOffset, menuWidth, menuHeight);
            g.setColor(16639406);
            g.fillRect(menuX + 1, menuYOffset + 1, menuWidth - 1, menuHeight - 1);
            g.setColor(216, 146, 9);
            g.fillRect(menuX + 1, menuYOffset + 1 + (GraphicsHelper.fontHeight() + 1) * this.menuIndex, menuWidth - 1, GraphicsHelper.fontHeight() + 1);
            
            int textX = menuX + (menuWidth - titleWidth) / 2;
            g.setColor(0);
            int textY = menuYOffset + 2;
            g.drawString(menuTitle, textX, textY, 20);
            
            textY += GraphicsHelper.fontHeight() + 1;
            g.drawString("\u53d1\u9001\u4fe1\u4ef6", textX, textY, 20);
            
            textY += GraphicsHelper.fontHeight() + 1;
            String deleteStr = "\u67e5\u770b\u5e97\u94fa";
            g.drawString(deleteStr, textX, textY, 20);
            
            // The fourth label is picked by screenState 19 or 26; in any other state deleteStr
            // still holds the third label, which is then drawn a second time.
            textY += GraphicsHelper.fontHeight() + 1;
            if (this.game.screenState == 19) {
                deleteStr = "\u5220\u9664\u597d\u53cb";
            } else if (this.game.screenState == 26) {
                deleteStr = "\u5220\u9664\u9ed1\u540d";
            }
            g.drawString(deleteStr, textX, textY, 20);
            
            GraphicsHelper.fontHeight();
            
        } else if (this.mode == 2) {
            PlayerInfoPanel.getInstance(this.game).draw(g);
        }
        
        GraphicsHelper.drawImageRegion(g, this.game.overlayImage, 0, 0, 24, 11, 12, 306);
        GraphicsHelper.drawImageRegion(g, this.game.overlayImage, 0, 33, 24, 11, 204, 306);
        // The engine draws the scroll markers here, given the window start and whether all rows
        // fit.
        this.game.drawScrollArrows(g, this.firstVisible, allShown);
        
        GameEngine.debugMessage = "HotLstDw#";
    }

    /**
     * Shifts the later entries left over the removed one. If the list becomes empty the selection
     * goes to -1, and if the removed row was the last one the selection moves up by one. Example:
     * with three entries and selectedIndex 2 removed, entryCount becomes 2 and selectedIndex 1.
     */
    private void removeEntry(int index) {
        for (int i = index; i < this.entryCount - 1; i++) {
            this.entries[i] = this.entries[i + 1];
        }
        
        this.entryCount--;
        if (this.entryCount == 0) {
            this.selectedIndex = -1;
        }
        if (this.selectedIndex >= this.entryCount) {
            this.selectedIndex--;
        }
    }

    public final int getSelectedIndex() {
        return this.selectedIndex;
    }

    /**
     * Callers pass an index in 0..entryCount - 1, such as getSelectedIndex() when it is not -1.
     */
    public final int getEntryId(int index) {
        return this.entries[index].id;
    }

    public final String getEntryName(int index) {
        return this.entries[index].name;
    }

    /**
     * Handles one round of input for the list with the four-row menu. In mode 2 it only forwards
     * to the info panel and goes back to mode 1 once update returns true. Otherwise a tap either
     * selects a row or, on the row already selected, counts as a confirm; after that up, down,
     * back or confirm is handled. It returns true on the auction, text input, stall, busy and
     * leave-list paths and false elsewhere.
     */
    public final boolean handleMenuInput() {
        if (this.mode == 2) {
            if (PlayerInfoPanel.getInstance(this.game).update()) {
                this.mode = 1;
            }
            return false;
        } else {
            // Set to 1 only when the tap lands on the row or menu item already selected; the
            // confirm branch below then runs as if flag 65536 were set.
            int itemCount = 0;
            
            if (this.mode == 1) {
                // 直接处理菜单项
                int i;
                for (i = 0; i < 4; i++) {
                    // Four 68 x 19 hit boxes starting at x 86 and y 123, lined up with a 68-wide
                    // centred menu whose rows are 19 px tall.
                    if (GameScreen.isPointerIn(86, 123 + i * 19, 68, 19, false)) {
                        if (this.menuIndex != i) {
                            this.menuIndex = i;
                            break;
                        }
                        itemCount = 1;
                        break;
                    }
                }
            } else {
                // 处理列表项
                int maxVisible = 9;
                // endIndex is the number of visible rows, min(9, entryCount - firstVisible).
                // Example: with 12 entries and firstVisible 5 it is 7.
                int endIndex = maxVisible;
                if (maxVisible >= this.entryCount - this.firstVisible) {
                    endIndex = this.entryCount - this.firstVisible;
                }
                
                for (int j = this.firstVisible; j < this.firstVisible + endIndex; j++) {
                    // Row k's hit box starts at y 65 + 26k and is 18 px tall, which matches the
                    // highlight bar when fontHeight is 16.
                    if (GameScreen.isPointerIn(0, 65 + (j - this.firstVisible) * 26, 240, 18, false)) {
                        if (this.selectedIndex != j) {
                            this.selectedIndex = j;
                            break;
                        }
                        itemCount = 1;
                        break;
                    }
                }
            }

            // The on-screen up and down buttons work only in mode 0, while flags 4096 and 32768
            // work in every mode.
            if ((this.mode == 0 && GameScreen.isPointerIn(78, 306, 21, 13, false)) || GameEngine.hasFlag(4096)) {
                if (this.mode == 1) {
                    if (this.menuIndex > 0) {
                        this.menuIndex--;
                    }
                } else if (this.selectedIndex > 0) {
                    this.selectedIndex--;
                    // Scrolls the window up one row when the selection moves above it.
                    if (this.firstVisible > this.selectedIndex) {
                        this.firstVisible--;
                    }
                }
            } else if ((this.mode == 0 && GameScreen.isPointerIn(146, 306, 21, 13, false)) || GameEngine.hasFlag(32768)) {
                if (this.mode == 1) {
                    if (this.menuIndex < 3) {
                        this.menuIndex++;
                    }
                } else if (this.selectedIndex < this.entryCount - 1) {
                    this.selectedIndex++;
                    // Keeps the selection inside the nine-row window. Example: with firstVisible
                    // 0, moving the selection from 8 to 9 sets firstVisible to 1.
                    if (this.selectedIndex > this.firstVisible + 8) {
                        this.firstVisible++;
                    }
                }
            } else if (itemCount == 0 && !GameEngine.hasFlag(65536)) {
                // Back is checked in this order: inventory limited mode leaves to screenState 0; a
                // pending auction panel is resumed at step 0; an open menu is closed; inventory
                // substate 5 returns to screenState 13 with inventory substate 3. If none applies,
                // the selection is cleared and true returned.
                if (GameEngine.hasFlag(262144)) {
                    if (this.game.inventory.limitedMode) {
                        this.game.screenState = 0;
                        return false;
                    }
                    if (this.game.auctionPanel != null) {
                        this.game.screenState = 3;
                        this.game.auctionPanel.step = 0;
                        return true;
                    }
                    if (this.mode == 1) {
                        this.mode = 0;
                        return false;
                    }
                    if (this.game.inventory != null && !this.game.inventory.limitedMode && this.game.inventory.screenState == 5) {
                        this.game.screenState = 13;
                        if (this.game.inventory != null) {
                            this.game.inventory.screenState = 3;
                        }
                        return false;
                    }
                    this.selectedIndex = -1;
                    return true;
                }
            } else {
                // Menu rows: 0 queries the selected player's info and switches to mode 2; 1 opens
                // text input for that player; 2 requests their stall; 3 deletes them from the list
                // matching screenState 19 or 26 and removes the row locally. Every row reads
                // entries[selectedIndex], and mode 1 is only entered below with selectedIndex >=
                // 0.
                if (this.mode == 1) {
                    if (this.menuIndex == 0) {
                        this.game.sendInfoQuery(3, this.entries[this.selectedIndex].id);
                        this.mode = 2;
                        PlayerInfoPanel.getInstance(this.game).startQuery(this.entries[this.selectedIndex].name);
                        return false;
                    }
                    if (this.menuIndex == 1) {
                        GameScreen.instance.showTextInput(this.entries[this.selectedIndex].id, this.entries[this.selectedIndex].name);
                        return true;
                    }
                    if (this.menuIndex == 2) {
                        GameEngine.sendViewStall(this.entries[this.selectedIndex].id);
                        return true;
                    }
                    if (this.menuIndex == 3) {
                        if (this.game.screenState == 19) {
                            this.mode = 0;
                            GameEngine.deleteFriend(this.entries[this.selectedIndex].id);
                            this.removeEntry(this.selectedIndex);
                        } else if (this.game.screenState == 26) {
                            this.mode = 0;
                            GameEngine.deleteBlacklisted(this.entries[this.selectedIndex].id);
                            this.removeEntry(this.selectedIndex);
                        }
                    }
                    return false;
                }
                
                if (this.busy != 0) {
                    return true;
                }
                
                // With a selection, an open auction panel receives the player's id and name and is
                // resumed; without one, the action menu opens on its first row.
                if (this.selectedIndex >= 0) {
                    // 有面板在等待选择玩家时，把选中的玩家交给它
                    if (this.game.auctionPanel != null) {
                        this.game.auctionPanel.targetId = this.entries[this.selectedIndex].id;
                        this.game.auctionPanel.targetName = this.entries[this.selectedIndex].name;
                        this.game.screenState = 3;
                        this.game.auctionPanel.step = 0;
                        return true;
                    }
                    this.mode = 1;
                    this.menuIndex = 0;
                }
            }
            return false;
        }
    }

    /**
     * Handles input for the list with the three-row menu. It works like handleMenuInput but has no
     * on-screen arrow buttons, no delete row, and no auction or inventory checks.
     */
    public final boolean handleSimpleInput() {
        GameScreen.instance.checkBottomButton();
        boolean itemCount = false;
        
        if (this.mode == 1) {
            for (int i = 0; i < 3; i++) {
                // Three hit boxes 19 px tall from y 132, one per row of the menu drawn by
                // drawActionMenu.
                if (GameScreen.isPointerIn(86, 132 + i * 19, 68, 19, false)) {
                    if (this.menuIndex != i) {
                        this.menuIndex = i;
                        break;
                    }
                    itemCount = true;
                    break;
                }
            }
        } else {
            // The loop bound joins entryCount and the nine-row window in one condition, the same
            // limit as endIndex in handleMenuInput.
            for (int j = this.firstVisible; j < this.entryCount && j < this.firstVisible + 9; j++) {
                if (GameScreen.isPointerIn(0, 65 + (j - this.firstVisible) * 26, 240, 18, false)) {
                    if (this.selectedIndex != j) {
                        this.selectedIndex = j;
                        break;
                    }
                    itemCount = true;
                    break;
                }
            }
        }

        if (GameEngine.hasFlag(4096)) {
            if (this.mode == 1) {
                if (this.menuIndex > 0) {
                    this.menuIndex--;
                }
            } else if (this.selectedIndex > 0) {
                this.selectedIndex--;
                if (this.firstVisible > this.selectedIndex) {
                    this.firstVisible--;
                }
            }
        } else if (GameEngine.hasFlag(32768)) {
            if (this.mode == 1) {
                if (this.menuIndex < 2) {
                    this.menuIndex++;
                }
            } else if (this.selectedIndex < this.entryCount - 1) {
                this.selectedIndex++;
                if (this.selectedIndex > this.firstVisible + 8) {
                    this.firstVisible++;
                }
            }
        } else if (!itemCount && !GameEngine.hasFlag(65536)) {
            // Back closes an open menu; otherwise it clears the selection and returns true.
            if (GameEngine.hasFlag(262144)) {
                if (this.mode == 1) {
                    this.mode = 0;
                    return false;
                }
                this.selectedIndex = -1;
                return true;
            }
        } else {
            // Rows 0 to 2 do what they do in handleMenuInput; any other menuIndex does nothing.
            if (this.mode == 1) {
                if (this.menuIndex == 0) {
                    this.game.sendInfoQuery(3, this.entries[this.selectedIndex].id);
                    this.mode = 2;
                    PlayerInfoPanel.getInstance(this.game).startQuery(this.entries[this.selectedIndex].name);
                    return false;
                }
                if (this.menuIndex == 1) {
                    GameScreen.instance.showTextInput(this.entries[this.selectedIndex].id, this.entries[this.selectedIndex].name);
                    return true;
                }
                if (this.menuIndex == 2) {
                    GameEngine.sendViewStall(this.entries[this.selectedIndex].id);
                    return true;
                }
                return false;
            }
            
            if (this.busy != 0) {
                return true;
            }
            
            if (this.selectedIndex >= 0) {
                this.mode = 1;
                this.menuIndex = 0;
            }
        }
        return false;
    }
}
