/*
 * Shows a two-tab page: tab 0 lists 15 badge slots with a not-owned, off or worn state, and tab 1
 * lists the profile's titles with their types, eight rows at a time. load builds the per-slot
 * states from the profile's queue and badgeId through slotMap, and it must run before draw or
 * handleInput, because both read badges, states and profile. handleInput switches tabs, moves
 * cursor and scrollOffset, and toggles the current entry so that at most one badge or one title is
 * on. draw renders from the same tab, cursor and scrollOffset. handleInput returns true when flag
 * 262144 is set, which lets the caller leave the page.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class BadgePage {
    private GameEngine canvas;
    private Image infoImage;
    /**
     * Index of the highlighted row within the whole list of the current tab, not within the
     * visible page.
     */
    private int cursor;
    private Animation2[] badges;
    private Role profile;
    /**
     * One entry per display slot, indexed like slotMap and badgeNames rather than by badge id: -1
     * not owned, 0 owned but off, 1 worn.
     */
    private byte[] states;
    /**
     * First list row shown; drawing and touch tests cover rows scrollOffset to scrollOffset+7, so
     * the cursor's on-screen row is cursor - scrollOffset.
     */
    private int scrollOffset;
    /**
     * 0 selects the badge list, 1 the title list.
     */
    private int tab = 0;
    /**
     * Maps a display slot to a zero-based badge id; the profile stores that id plus 1. Slot 0
     * holds id 9 (8+1), slot 1 holds id 1 and slot 9 holds id 10, so the entry for id 9 is listed
     * first.
     */
    private static int[] slotMap = new int[]{8, 0, 1, 2, 3, 4, 5, 6, 7, 9, 10, 11, 12, 13, 14};
    /**
     * Badge names in display-slot order, one per slotMap entry.
     */
    private static String[] badgeNames = new String[]{"\u516d\u754c\u91d1\u7b8d", "\u9b54\u9053\u91d1\u51a0", "\u9b54\u9053\u94f6\u51a0",
            "\u9b54\u9053\u94dc\u51a0", "\u9ad8\u7ea7\u5e08\u5085", "\u91d1\u79d1\u72b6\u5143",
            "\u94f6\u82b1\u699c\u773c", "\u63a2\u82b1\u5c0f\u674e", "\u5c0f\u5c0f\u79c0\u624d",
            "\u9b45\u529b\u5973\u751f", "\u8bda\u5b9e\u7537\u751f", "\u82f1\u96c4\u738b\u51a0",
            "\u660e\u65e5\u4e4b\u661f", "\u84dd\u9b45\u65b0\u6708", "\u5996\u6ce3\u6ef4\u8840"};
    /**
     * Text for the bottom bar, chosen by the cursor's slot; same order as badgeNames.
     */
    private static String[] badgeDescriptions = new String[]{"\u6311\u6218\u82f1\u96c4\u96be\u5ea6\u5341\u5996\u526f\u672c\u83b7\u5f97\uff087\u5929\uff09",
            "\u64c2\u53f0\u8d5b\u7b2c\u4e00\u540d\u83b7\u5f97\uff087\u5929\uff09",
            "\u64c2\u53f0\u8d5b\u7b2c\u4e8c\u540d\u83b7\u5f97\uff087\u5929\uff09",
            "\u64c2\u53f0\u8d5b\u7b2c\u4e09\u540d\u83b7\u5f97\uff087\u5929\uff09",
            "\u6210\u4e3a\u9ad8\u7ea7\u5e08\u5085\u4e14\u6709\u4e09\u540d\u5f92\u5f1f\u51fa\u5e08",
            "\u7b54\u9898\u6d3b\u52a8\u7b2c\u4e00\u540d\uff087\u5929\uff09",
            "\u7b54\u9898\u6d3b\u52a8\u7b2c\u4e8c\u540d\uff087\u5929\uff09",
            "\u7b54\u9898\u6d3b\u52a8\u7b2c\u4e09\u540d\uff087\u5929\uff09",
            "\u7b54\u9898\u6d3b\u52a8\u521d\u8bd5\uff087\u5929\uff09", "\u9b45\u529b\u5973\u751f\u6d3b\u52a8",
            "\u8bda\u5b9e\u7537\u751f\u6d3b\u52a8",
            "\u6311\u6218\u8d5b\u6216\u5145\u503c\u5956\u52b1\uff087\u5929\uff09",
            "\u6d3b\u52a8\u6216\u5145\u503c\u5956\u52b1\uff087\u5929\uff09",
            "\u6d3b\u52a8\u6216\u5145\u503c\u5956\u52b1\uff087\u5929\uff09",
            "\u6d3b\u52a8\u6216\u6311\u6218\u8d5b\u5956\u52b1\uff087\u5929\uff09"};

    public BadgePage(GameEngine owner) {
        this.canvas = owner;
        // Sized 15 to match slotMap; load fills it.
        this.states = new byte[15];
    }

    public final void load() {
        this.cursor = 0;
        // The profile is fetched again on each load, so the page starts from the current game
        // data.
        this.profile = GameEngine.getGameData();
        this.infoImage = GraphicsHelper.loadImage("/res/pic/hkinfo.png");
        this.badges = new Animation2[15];

        // Each slot gets its own animation object from the same "badge" source; drawBadgeList
        // passes slotMap[row] when drawing a slot.
        for (int i = 0; i < 15; ++i) {
            this.badges[i] = AnimCache.getInstance().loadAnimation("badge", "badge");
        }

        // state per slot: -1 not owned, 0 owned but off, 1 worn
        int i;
        // Every slot starts as not owned, so only badges found in the queue become owned.
        for (i = 0; i < slotMap.length; ++i) {
            this.states[i] = -1;
        }

        // Positive queue entries are one-based badge ids: an entry of 9 gives 9-1 = 8 =
        // slotMap[0], marking slot 0 owned. Entries of 0 or less are skipped.
        for (i = 0; i < this.profile.queue.length; ++i) {
            if (this.profile.queue[i] > 0) {
                for (int slot = 0; slot < slotMap.length; ++slot) {
                    if (this.profile.queue[i] - 1 == slotMap[slot]) {
                        this.states[slot] = 0;
                    }
                }
            }
        }

        // The worn badge comes from profile.badgeId: a badgeId of 1 gives 0 = slotMap[1], so slot
        // 1 becomes 1. A badgeId that matches no slot leaves every slot at -1 or 0.
        for (i = 0; i < this.states.length; ++i) {
            if (this.profile.badgeId - 1 == slotMap[i]) {
                this.states[i] = 1;
            }
        }

    }

    /**
     * Drops the info image and the badge array; load has to run again before the page is drawn.
     */
    public final void unload() {
        this.infoImage = null;

        for (int i = 0; i < 11; ++i) {
            this.badges[i] = null;
        }

        this.badges = null;
    }

    public final void draw(Graphics g) {
        // Clears the 240x320 screen, then draws the header, the list frame from y 22 and the
        // description bar at y 272, 32 pixels high.
        g.setColor(2498851);
        g.fillRect(0, 0, 240, 320);
        GameScreen.instance.drawTopFrame(g, 0);
        GraphicsHelper.drawImageRegion(g, this.infoImage, 0, 65, 49, 13, 96, 4);
        GameScreen.instance.drawTiledFrame(g, 2, 22, 236, 250);
        GameScreen.instance.drawTiledFrame(g, 2, 272, 236, 32);
        // With tab 0 the image at x 18 comes from source (0,91) and the one at x 75 from (33,78);
        // with tab 1 the sources become (33,91) and (0,78). x 18 and 75 line up with the tab touch
        // areas in handleInput.
        GraphicsHelper.drawImageRegion(g, this.infoImage, 33 * this.tab, 91, 33, 13, 18, 27);
        GraphicsHelper.drawImageRegion(g, this.infoImage, 33 * (1 - this.tab), 78, 33, 13, 75, 27);
        GraphicsHelper.drawImageRegion(g, this.infoImage, 50, 26, 5, 7, 6, 30);
        GraphicsHelper.drawImageRegion(g, this.infoImage, 56, 26, 5, 7, 228, 30);
        GameEngine.drawNumberRight(g, 0, 51, 34, 1);
        GameEngine.drawNumberRight(g, 0, 108, 34, 2);
        g.setColor(227, 184, 105);
        // The table is 214x192 from y 56: eight 24-pixel rows, split by seven lines at y 80, 104
        // and so on up to 224.
        int lineY = 80;
        g.drawRect(13, 56, 214, 192);

        for (int i = 0; i < 7; ++i) {
            g.drawLine(13, lineY, 227, lineY);
            lineY += 24;
        }

        g.setColor(0);

        int row;
        int textY = 82;
        // Row numbers for the visible page; the bound is 15 on tab 0 and titles.length on tab 1,
        // so a short last page stops early. Row r is drawn at y 62 + 24*(r - scrollOffset).
        for (row = this.scrollOffset; row < (this.tab == 0 ? 15 : this.profile.titles.length) && row < this.scrollOffset + 8; ++row) {
            g.drawString("" + (row + 1), 18, textY - 20, 0);
            textY += 24;
        }

        g.setColor(227, 184, 105);
        // Tab 0 gets an extra column between x 34 and 69 for the badge animation; both tabs split
        // off the state column at x 167.
        if (this.tab == 0) {
            g.drawLine(34, 56, 34, 248);
            g.drawLine(69, 56, 69, 248);
        } else {
            g.drawLine(52, 56, 52, 248);
        }

        g.drawLine(167, 56, 167, 248);
        if (this.tab == 0) {
            this.drawBadgeList(g);
        } else {
            this.drawRecordList(g);
        }

        GameScreen.instance.drawLeftArrow(g, 78, 306);
        GameScreen.instance.drawRightArrow(g, 146, 306);
        // Two soft-key images from the engine's overlay image, at the bottom left and bottom
        // right.
        GraphicsHelper.drawImageRegion(g, this.canvas.overlayImage, 0, 0, 24, 11, 12, 306);
        GraphicsHelper.drawImageRegion(g, this.canvas.overlayImage, 0, 33, 24, 11, 204, 306);
    }

    private void drawBadgeList(Graphics g) {
        // Names are drawn at y - 16, so page row k sits at 62 + 24*k, the same height as the row
        // numbers drawn in draw.
        int y = 78;

        int row;
        for (row = this.scrollOffset; row < this.scrollOffset + 8; ++row) {
            if (this.badges[row] != null) {
                this.badges[row].drawWith(g, slotMap[row], 50, y, true, 0);
            }

            g.setColor(0);
            g.drawString(badgeNames[row], 84, y - 16, 0);
            y += 24;
        }

        g.setColor(216, 146, 9);
        // Highlights the state cell of the cursor row; cursor 10 with scrollOffset 7 gives y 57 +
        // 3*24 = 129.
        g.fillRect(168, 57 + (this.cursor - this.scrollOffset) * 24, 60, 23);
        g.setColor(0);
        y = 62;

        for (row = this.scrollOffset; row < this.scrollOffset + 8; ++row) {
            // Label 0 is used for state 0 (off), label 1 for state 1 (worn) and label 2 for any
            // negative state (not owned).
            String[] labels = new String[]{"关闭", "开启", "未获得"};
            g.drawString(this.states[row] < 0 ? labels[2] : labels[this.states[row]], 170, y, 20);
            y += 24;
        }

        // A description wider than 224 pixels scrolls inside the bar; a shorter one is drawn once.
        // The y value centers one line in the 32-pixel bar, so a font height of 16 gives 272 + 8 =
        // 280.
        if (GraphicsHelper.stringWidth(badgeDescriptions[this.cursor]) > 224) {
            GraphicsHelper.drawScrollingText1(g, badgeDescriptions[this.cursor], 8, 272 + (32 - GraphicsHelper.fontHeight()) / 2, 228, 5, 0);
        } else {
            g.drawString(badgeDescriptions[this.cursor], 8, 272 + (32 - GraphicsHelper.fontHeight()) / 2, 20);
        }

    }

    private void drawRecordList(Graphics g) {
        int y = 78;

        int row;
        // Reads titles[scrollOffset] through titles[scrollOffset+7], so the list needs at least
        // scrollOffset + 8 entries.
        for (row = this.scrollOffset; row < this.scrollOffset + 8; ++row) {
            g.setColor(0);
            g.drawString(this.profile.titles[row], 84, y - 16, 0);
            y += 24;
        }

        g.setColor(216, 146, 9);
        g.fillRect(168, 57 + (this.cursor - this.scrollOffset) * 24, 60, 23);
        g.setColor(0);
        y = 62;

        for (row = this.scrollOffset; row < this.scrollOffset + 8; ++row) {
            // The label index is the title's type: 0 not obtained, 1 off, 2 on, matching the
            // toggles in handleInput.
            g.drawString((new String[]{"未获得", "关闭", "开启"})[this.profile.titleTypes[row]], 170, y, 20);
            y += 24;
        }

        // The bottom bar shows nameList at the cursor index, with the same width rule and
        // centering as the badge tab.
        String description = this.profile.nameList[this.cursor];
        if (GraphicsHelper.stringWidth(description) > 224) {
            GraphicsHelper.drawScrollingText1(g, description, 8, 272 + (32 - GraphicsHelper.fontHeight()) / 2, 228, 5, 0);
        } else {
            g.drawString(description, 8, 272 + (32 - GraphicsHelper.fontHeight()) / 2, 20);
        }

    }

    /**
     * slot -1 clears the engine's selection by passing 0; any other slot gives the one-based id
     * slotMap[slot]+1 to both the profile and the engine, so slot 0 gives 9.
     */
    private void equipBadge(int slot) {
        if (slot == -1) {
            GameEngine.setSelectedBadge(0);
            return;
        }

        for (int i = 0; i < 15 && i != slot; ++i) {
            if (this.states[i] == 1) {
                this.states[i] = 0;
            }
        }

        this.profile.setBadgeId(slotMap[slot] + 1);
        GameEngine.setSelectedBadge(slotMap[slot] + 1);
    }

    /**
     * Index -1 clears the profile's displayName; any other index sets it to that title. The engine
     * receives the raw index, including -1.
     */
    private void selectItem(int index) {
        if (index < 0) {
            this.profile.displayName = null;
        } else {
            this.profile.displayName = this.profile.titles[index];
        }

        GameEngine.setBadgeIndex(index);
    }

    public final boolean handleInput() {
        int i;
        // Tab switching comes first. A touch on the left tab or flag 8192 moves to tab 0, and a
        // touch on the right tab or flag 16384 moves to tab 1. Flags 2 and 4 select tab 0 and tab
        // 1 as well. Each switch resets cursor and scrollOffset, so both stay inside the new list.
        if (!GameScreen.isPointerIn(18, 26, 32, 12, false) && !GameEngine.hasFlag(8192)) {
            if (!GameScreen.isPointerIn(74, 26, 32, 12, false) && !GameEngine.hasFlag(16384)) {
                if (GameEngine.hasFlag(2)) {
                    this.tab = 0;
                    this.cursor = 0;
                    this.scrollOffset = 0;
                } else if (GameEngine.hasFlag(4)) {
                    this.tab = 1;
                    this.cursor = 0;
                    this.scrollOffset = 0;
                } else if (GameEngine.hasFlag(262144)) {
                    // Close check that runs before any cursor logic; the branches for each tab
                    // repeat it.
                    return true;
                }
            } else if (this.tab == 0) {
                this.tab = 1;
                this.cursor = 0;
                this.scrollOffset = 0;
            }
        } else if (this.tab == 1) {
            this.tab = 0;
            this.cursor = 0;
            this.scrollOffset = 0;
        }

        // Set when the already highlighted row is tapped again, which acts like a confirm key.
        boolean confirmed = false;
        int row;
        if (this.tab == 0) {
            for (row = this.scrollOffset; row < this.scrollOffset + 8; ++row) {
                // Each row's touch area is a 40x22 box over the state column, starting at y 57.
                // The first tap on a row moves the cursor there, and a second tap on the same row
                // confirms.
                if (GameScreen.isPointerIn(187, 57 + 24 * (row - this.scrollOffset), 40, 22, false)) {
                    if (this.cursor != row) {
                        this.cursor = row;
                    } else {
                        confirmed = true;
                    }
                    break;
                }
            }

            if (GameEngine.hasFlag(262144)) {
                return true;
            }

            // With no confirm (a second tap, flag 131072 or flag 65536), the left arrow or flag
            // 4096 moves the cursor up. The right arrow or flag 32768 moves it down. Both
            // directions wrap at the ends of the list.
            if (!confirmed && !GameEngine.hasFlag(131072) && !GameEngine.hasFlag(65536)) {
                if (!GameScreen.isPointerIn(78, 306, 21, 13, false) && !GameEngine.hasFlag(4096)) {
                    if (GameScreen.isPointerIn(146, 306, 21, 13, false) || GameEngine.hasFlag(32768)) {
                        // Moving past the last slot wraps to 0 and the first page; otherwise the
                        // page scrolls by one row once the cursor reaches scrollOffset+8.
                        ++this.cursor;
                        if (this.cursor >= 15) {
                            this.cursor = 0;
                            this.scrollOffset = 0;
                        }

                        if (this.scrollOffset + 8 <= this.cursor) {
                            ++this.scrollOffset;
                        }
                    }
                } else {
                    --this.cursor;
                    if (this.cursor < 0) {
                        // Wrapping upward lands on slot 14 with scrollOffset 7, which shows the
                        // last page, rows 7 to 14.
                        this.cursor = 14;
                        this.scrollOffset = 7;
                    }

                    if (this.cursor < this.scrollOffset) {
                        --this.scrollOffset;
                    }
                }
            } else if (this.states[this.cursor] >= 0) {
                if (this.states[this.cursor] == 0) {
                    this.states[this.cursor] = 1;

                    for (i = 0; i < this.states.length; ++i) {
                        if (i != this.cursor && this.states[i] >= 0) {
                            this.states[i] = 0;
                        }
                    }

                    this.equipBadge(this.cursor);
                } else if (this.states[this.cursor] == 1) {
                    this.states[this.cursor] = 0;
                    this.equipBadge(-1);
                    this.profile.setBadgeId(-1);
                }
            }
        } else {
            // The title tab repeats the same touch, close and cursor rules over titles.length
            // rows.
            for (row = this.scrollOffset; row < this.scrollOffset + 8; ++row) {
                if (GameScreen.isPointerIn(187, 57 + 24 * (row - this.scrollOffset), 40, 22, false)) {
                    if (this.cursor != row) {
                        this.cursor = row;
                    } else {
                        confirmed = true;
                    }
                    break;
                }
            }

            if (GameEngine.hasFlag(262144)) {
                return true;
            }

            if (!confirmed && !GameEngine.hasFlag(131072) && !GameEngine.hasFlag(65536)) {
                if (!GameScreen.isPointerIn(78, 306, 21, 13, false) && !GameEngine.hasFlag(4096)) {
                    if (GameScreen.isPointerIn(146, 306, 21, 13, false) || GameEngine.hasFlag(32768)) {
                        ++this.cursor;
                        if (this.cursor >= this.profile.titles.length) {
                            this.cursor = 0;
                            this.scrollOffset = 0;
                        }

                        if (this.scrollOffset + 8 <= this.cursor) {
                            ++this.scrollOffset;
                        }
                    }
                } else {
                    --this.cursor;
                    if (this.cursor < 0) {
                        this.cursor = this.profile.titles.length - 1;
                        // Wraps to the last title and shows it on a full last page. The expression
                        // equals length - 8, so 20 titles give (2-1)*8 + 4 = 12, which shows rows
                        // 12 to 19.
                        this.scrollOffset = (this.profile.titles.length / 8 - 1 << 3) + this.profile.titles.length % 8;
                    }

                    if (this.cursor < this.scrollOffset) {
                        --this.scrollOffset;
                    }
                }
            } else if (this.profile.titleTypes[this.cursor] > 0) {
                if (this.profile.titleTypes[this.cursor] == 1) {
                    this.profile.titleTypes[this.cursor] = 2;

                    for (i = 0; i < this.profile.titleTypes.length; ++i) {
                        if (i != this.cursor && this.profile.titleTypes[i] == 2) {
                            this.profile.titleTypes[i] = 1;
                        }
                    }

                    this.selectItem(this.cursor);
                } else if (this.profile.titleTypes[this.cursor] == 2) {
                    this.profile.titleTypes[this.cursor] = 1;
                    this.selectItem(-1);
                }
            }
        }

        return false;
    }
}
