/*
 * Shows a team member list in one of three layouts, picked by whichever load method parsed the
 * last packet, plus a fourth mode that hands drawing and input to PlayerInfoPanel. Each load
 * method fills items and sets mode, paint draws the layout for that mode, and handleInput moves
 * the selection and can open a popup of action ids. Once an action is chosen, handleInput passes
 * it to canvas.sendMemberAction. paint and handleInput share cursor, scrollTop and the popup
 * fields, so the popup is drawn at the same place its taps are tested. handleInput returns true to
 * leave the screen.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class ItemListScreen {
    /**
     * Stays 0 until a load method runs, and in that state paint draws nothing and handleInput
     * returns false; loads set 1, 2 or 3, and choosing action id 3 sets 4.
     */
    private int mode;

    private GameEngine canvas;

    /**
     * Index of the first visible row; modes 1 and 2 show up to nine rows starting here.
     */
    private int scrollTop;

    private TeamMember[] items;

    /**
     * Read from a single signed packet byte, so it is at most 127.
     */
    private int itemCount;

    /**
     * Absolute index into items; in modes 1 and 2 the visible row is cursor - scrollTop.
     */
    private int cursor;

    /**
     * Action ids for the popup rows, used as indexes into GameData.teamMenuActions; six slots
     * match the largest menu that handleInput builds.
     */
    private int[] optionIds = new int[6];

    /**
     * Number of optionIds slots in use, and so the number of popup rows.
     */
    private int optionCount;

    private int optionCursor;

    /**
     * While true, the up/down flags and taps act on optionCursor instead of cursor.
     */
    private boolean menuOpen;

    /**
     * Sprite sheet holding the titles and column headers for all three layouts.
     */
    private Image background;

    public ItemListScreen(GameEngine canvas) {
        this.canvas = canvas;
        background = GraphicsHelper.loadImage("/res/pic/tminfo.png");
    }

    // ---- Private helpers ----

    private void drawPopupMenu(Graphics g, int top, int boxY) {
        // Menu is sized to fit four characters, at least 68 pixels wide
        int textWidth = GraphicsHelper.stringWidth("\u56db\u4e2a\u6c49\u5b57");
        // The width stays 68 unless the sample text plus 2 pixels reaches it; e.g. textWidth 48
        // keeps 68, while textWidth 70 gives 72.
        int boxWidth = 68;
        if (textWidth + 2 >= boxWidth) {
            boxWidth = textWidth + 2;
        }
        // Each option row is fontHeight + 4 pixels tall, plus 1 pixel for the top border; e.g.
        // fontHeight 16 with 5 options gives 1 + 5 * 20 = 101.
        int boxHeight = 1 + optionCount * (4 + GraphicsHelper.fontHeight());

        g.setColor(136, 91, 15);
        g.drawRect(86, boxY, boxWidth, boxHeight);

        // Fill inside
        g.setColor(0xFDE5AE);
        // The fill starts one pixel inside the outline so the border drawn at x 86 stays visible.
        g.fillRect(87, boxY + 1, boxWidth - 1, boxHeight - 1);

        // Highlight selected option
        g.setColor(216, 146, 9);
        // Uses the same row pitch as the text, so optionCursor 2 with fontHeight 16 puts the band
        // at boxY + 1 + 40.
        g.fillRect(87, boxY + 1 + optionCursor * (4 + GraphicsHelper.fontHeight()),
                boxWidth - 1, GraphicsHelper.fontHeight() + 4);

        // Labels are centred on the sample width, not on their own widths, so they all share one
        // left edge; e.g. box 68 and text 48 give x = 96.
        int x = 86 + (boxWidth - textWidth) / 2;
        g.setColor(0);

        int textY = boxY + 2;
        for (int i = 0; i < optionCount; i++) {
            // Anchor 20 is TOP|LEFT; each optionIds entry must be a valid index into
            // teamMenuActions.
            g.drawString(GameData.teamMenuActions[optionIds[i]], x, textY, 20);
            textY += 4 + GraphicsHelper.fontHeight();
        }
    }

    /** The popup's top beside the cursor's visible row in the scrolled lists (modes 1 and 2). */
    private int popupTop() {
        // Example: cursor 5 with scrollTop 3 gives 84 + 54 - 17 = 121.
        return 84 + 27 * (cursor - scrollTop) - 17;
    }

    /** Option i of the popup drawn from boxY, as drawPopupMenu lays its rows out. */
    private boolean isOptionTapped(int boxY, int i) {
        // The hit box is always 68 wide, the popup's minimum width, and uses the same row pitch
        // that drawPopupMenu uses for its rows.
        return GameScreen.isPointerIn(86, boxY + i * (4 + GraphicsHelper.fontHeight()), 68,
                4 + GraphicsHelper.fontHeight(), false);
    }

    /**
     * Mode 2 layout: element tag, name and level for up to nine rows from scrollTop, then the
     * optional popup, the guide overlay and the soft-key labels.
     */
    private void drawListScreen(Graphics g) {
        g.setColor(0x262123);
        g.fillRect(0, 0, 240, 320);

        // Frame header
        GameScreen.instance.drawTopFrame(g, 0);

        // Title
        GraphicsHelper.drawImageRegion(g, background, 0, 0, 49, 13, 96, 4);

        // Main panel
        GameScreen.instance.drawTiledFrame(g, 2, 22, 236, 282);

        // Separator lines
        g.setColor(227, 184, 105);
        // Nine separators 26 pixels apart, from y 57 to y 265.
        int lineY = 57;
        for (int i = 0; i < 9; i++) {
            g.drawLine(16, lineY, 224, lineY);
            lineY += 26;
        }

        // Column headers
        GraphicsHelper.drawImageRegion(g, background, 0, 39, 23, 11, 28, 30);
        GraphicsHelper.drawImageRegion(g, background, 23, 39, 23, 11, 189, 30);

        // Highlight selected row
        g.setColor(216, 146, 9);
        // The band sits at the visible row, starting one pixel above the text top and fontHeight +
        // 2 tall.
        g.fillRect(4, 83 + 26 * (cursor - scrollTop) - GraphicsHelper.fontHeight() - 1, 232,
                GraphicsHelper.fontHeight() + 2);

        // Draw items
        int rowY = 83 - GraphicsHelper.fontHeight();
        // Stops at the end of items or after nine rows, whichever comes first.
        for (int i = scrollTop; i < itemCount && scrollTop >= 0 && i < scrollTop + 9; i++) {
            g.setColor(0, 84, 255);
            // element is treated as 1-based: element 1 maps to ELEMENT_NAMES[0].
            String tag = new StringBuffer().append("[")
                    .append(PointAllocPage.ELEMENT_NAMES[items[i].element - 1]).append("]")
                    .toString();
            g.drawString(tag, 16, rowY, 20);

            g.setColor(0);
            // The name starts 2 pixels after the measured tag, so tags of different widths push
            // the name along.
            g.drawString(items[i].name, 16 + GraphicsHelper.stringWidth(tag) + 2, rowY, 20);

            g.setColor(0);
            g.drawString(Integer.toString(items[i].level), 190, rowY, 20);

            rowY += 26;
        }

        // Popup menu
        if (menuOpen) {
            drawPopupMenu(g, 86, popupTop());
        }

        // Help overlay
        if (canvas.guideActive) {
            // The help text comes from canvas.lastSeat, which loadItemsFormat2 and handleInput
            // advance as the guide goes on.
            canvas.drawGuide(g, GameEngine.teamHelpTexts[canvas.lastSeat]);
        }

        // Soft key labels
        GraphicsHelper.drawImageRegion(g, canvas.overlayImage, 0, 22, 24, 11, 12, 306);
        // The left label comes from row 22 of the overlay sheet here, while modes 1 and 3 use row
        // 0.
        GraphicsHelper.drawImageRegion(g, canvas.overlayImage, 0, 33, 24, 11, 204, 306);
    }

    /**
     * Mode 3 layout: rows start at scrollTop, but the highlight and popup are placed by the
     * absolute cursor.
     */
    private void drawDetailScreen(Graphics g) {
        g.setColor(0x262123);
        g.fillRect(0, 0, 240, 320);

        // Frame header
        GameScreen.instance.drawTopFrame(g, 0);

        // Title
        GraphicsHelper.drawImageRegion(g, background, 0, 26, 49, 13, 96, 4);

        // Main panel
        GameScreen.instance.drawTiledFrame(g, 2, 22, 236, 282);

        // Separator lines
        g.setColor(227, 184, 105);
        int lineY = 57;
        for (int i = 0; i < 9; i++) {
            g.drawLine(16, lineY, 224, lineY);
            lineY += 26;
        }

        // Column headers
        GraphicsHelper.drawImageRegion(g, background, 0, 39, 23, 11, 28, 30);
        GraphicsHelper.drawImageRegion(g, background, 23, 39, 23, 11, 189, 30);

        // Highlight selected row
        g.setColor(216, 146, 9);
        // Uses cursor itself instead of cursor - scrollTop, unlike the other two layouts.
        g.fillRect(4, 84 + 26 * cursor - GraphicsHelper.fontHeight() - 1, 232,
                GraphicsHelper.fontHeight() + 2);

        // Draw items
        int rowY = 84 - GraphicsHelper.fontHeight();
        // With no items, or scrollTop out of range, only the frame, title, lines and headers are
        // drawn, with no popup or soft keys.
        if (scrollTop >= 0 && scrollTop < itemCount) {
            int i = scrollTop;
            // Rows stop once the text bottom would pass y 180; with fontHeight 16 the rows sit at
            // 68, 94, 120 and 146, and 172 + 16 = 188 ends the loop after four rows.
            while (i < itemCount && items != null && items[i] != null && rowY
                    + GraphicsHelper.fontHeight() <= 180) {
                g.setColor(0, 84, 255);
                String tag = new StringBuffer().append("[")
                        .append(PointAllocPage.ELEMENT_NAMES[items[i].element - 1])
                        .append("]").toString();
                g.drawString(tag, 16, rowY, 20);

                g.setColor(0);
                // Status 1 adds a fixed suffix after the name; other status values show the name
                // alone.
                g.drawString(
                        (new StringBuffer())
                                .append(items[i].name)
                                .append(
                                        items[i].status == 1 ? "(\u6682\u79bb)"
                                                : "").toString(),
                        16 + GraphicsHelper.stringWidth(tag) + 2, rowY, 20);

                g.setColor(0);
                g.drawString(Integer.toString(items[i].level), 190, rowY, 20);

                rowY += 26;
                i++;
            }

            // Popup menu
            if (menuOpen) {
                // Same absolute-cursor offset that handleInput tests for mode 3 popup taps.
                drawPopupMenu(g, 86, 84 + 27 * cursor - 17);
            }

            // Soft key labels
            GraphicsHelper.drawImageRegion(g, canvas.overlayImage, 0, 0, 24, 11, 12, 306);
            GraphicsHelper.drawImageRegion(g, canvas.overlayImage, 0, 33, 24, 11, 204, 306);
        }
    }

    // ---- Load packets ----

    public final void loadItemsFormat1(byte[] data) {
        // Bytes 0 and 1 are skipped and byte 2 holds the count, so the records start at offset 3.
        int offset = 1;
        offset++;
        offset++;
        itemCount = data[2];
        items = new TeamMember[itemCount];
        for (int i = 0; i < itemCount; i++) {
            TeamMember item = new TeamMember();
            // Each record is a 4-byte little-endian id, a 2-byte little-endian name length, the
            // name bytes, then element, level and status bytes, so 9 + len bytes; e.g. a 6-byte
            // name puts the next record 15 bytes later.
            item.id = GraphicsHelper.readIntLE(data, offset);
            offset += 4;
            short len = GraphicsHelper.readShortLE(data, offset);
            offset += 2;
            item.name = GraphicsHelper.readString(data, offset, len);
            offset += len;
            item.element = data[offset++];
            item.level = data[offset++];
            item.status = data[offset++];

            items[i] = item;
        }

        // cursor, scrollTop and menuOpen keep whatever values they had before this load.
        mode = 1;
    }

    /**
     * Same layout as format 1 but without the status byte, so each record is 8 + len bytes.
     */
    public final void loadItemsFormat2(byte[] data) {
        int offset = 1;
        offset++;
        offset++;
        itemCount = data[2];
        items = new TeamMember[itemCount];
        for (int i = 0; i < itemCount; i++) {
            TeamMember item = new TeamMember();
            item.id = GraphicsHelper.readIntLE(data, offset);
            offset += 4;
            short len = GraphicsHelper.readShortLE(data, offset);
            offset += 2;
            item.name = GraphicsHelper.readString(data, offset, len);
            offset += len;
            item.element = data[offset++];
            item.level = data[offset++];

            items[i] = item;
        }

        mode = 2;
        // During the guide this selects help step 3, which handleInput moves to 4 when the popup
        // opens.
        if (canvas.guideActive) {
            canvas.lastSeat = 3;
        }
    }

    /**
     * The count sits at byte 1 instead of byte 2, so the records start at offset 2 and keep the
     * format 1 record layout.
     */
    public final void loadItemsFormat3(byte[] data) {
        int offset = 1;
        offset++;
        itemCount = data[1];
        items = new TeamMember[itemCount];
        for (int i = 0; i < itemCount; i++) {
            TeamMember item = new TeamMember();
            item.id = GraphicsHelper.readIntLE(data, offset);
            offset += 4;
            short len = GraphicsHelper.readShortLE(data, offset);
            offset += 2;
            item.name = GraphicsHelper.readString(data, offset, len);
            offset += len;
            item.element = data[offset++];
            item.level = data[offset++];
            item.status = data[offset++];

            items[i] = item;
        }

        mode = 3;
    }

    // ---- Paint ----

    public final void paint(Graphics g) {
        // Mode 1 is drawn inline, with an extra column showing status as "n/3".
        if (mode == 1) {
            // The message is set again with a trailing '#' after drawing, so a value left without
            // '#' shows the draw did not finish.
            GameEngine.debugMessage = "TmDdw1";

            // Background
            g.setColor(0x262123);
            g.fillRect(0, 0, 240, 320);

            // Frame header
            GameScreen.instance.drawTopFrame(g, 0);

            // Title
            GraphicsHelper.drawImageRegion(g, background, 0, 13, 49, 13, 96, 4);

            // Main panel
            GameScreen.instance.drawTiledFrame(g, 2, 22, 236, 282);

            // Separator lines
            g.setColor(227, 184, 105);
            int lineY = 57;
            for (int i = 0; i < 9; i++) {
                g.drawLine(16, lineY, 224, lineY);
                lineY += 26;
            }

            // Column headers
            GraphicsHelper.drawImageRegion(g, background, 0, 50, 48, 11, 28, 30);
            GraphicsHelper.drawImageRegion(g, background, 0, 61, 35, 11, 138, 30);
            GraphicsHelper.drawImageRegion(g, background, 23, 39, 23, 11, 189, 30);

            // Highlight selected row
            g.setColor(216, 146, 9);
            // The band starts two pixels above the text top here, one more than in the other
            // layouts.
            g.fillRect(4, 84 + 26 * (cursor - scrollTop) - GraphicsHelper.fontHeight() - 2,
                    232, GraphicsHelper.fontHeight() + 2);

            // Draw items
            int rowY = 84 - GraphicsHelper.fontHeight();
            for (int i = scrollTop; i < itemCount && scrollTop >= 0 && i < scrollTop + 9; i++) {
                g.setColor(0, 84, 255);
                String tag = new StringBuffer().append("[")
                        .append(PointAllocPage.ELEMENT_NAMES[items[i].element - 1]).append("]")
                        .toString();
                g.drawString(tag, 16, rowY, 20);

                g.setColor(0);
                g.drawString(items[i].name, 16 + GraphicsHelper.stringWidth(tag) + 1, rowY,
                        20);

                // Status values of 3 or more are drawn in red, lower values in black.
                if (items[i].status < 3) {
                    g.setColor(0);
                } else {
                    g.setColor(255, 0, 0);
                }
                g.drawString(
                        (new StringBuffer())
                                .append(Integer.toString(items[i].status))
                                .append("/3").toString(), 144, rowY, 20);

                g.setColor(0);
                g.drawString(Integer.toString(items[i].level), 190, rowY, 20);

                rowY += 26;
            }

            // Popup menu
            if (menuOpen) {
                drawPopupMenu(g, 86, popupTop());
            }

            // Soft key labels
            GraphicsHelper.drawImageRegion(g, canvas.overlayImage, 0, 0, 24, 11, 12, 306);
            GraphicsHelper.drawImageRegion(g, canvas.overlayImage, 0, 33, 24, 11, 204, 306);

            GameEngine.debugMessage = "TmDdw1#";
        } else if (mode == 2) {
            GameEngine.debugMessage = "TmDdw2";
            drawListScreen(g);
            GameEngine.debugMessage = "TmDdw2#";
        } else if (mode == 3) {
            GameEngine.debugMessage = "TmDdw3";
            drawDetailScreen(g);
            GameEngine.debugMessage = "TmDdw3#";
        } else if (mode == 4) {
            // Mode 4 hands all drawing to the shared PlayerInfoPanel.
            PlayerInfoPanel.getInstance(canvas).draw(g);
        }
    }

    // ---- Input ----

    public final boolean handleInput() {
        // Each mode first checks pointer taps: a tap on a new row or option only moves the
        // selection, while a tap on the one already selected sets clicked. Key flags are then read
        // in order: 4096 moves back, 32768 moves forward, and clicked or 65536 confirms. Without
        // either, 262144 closes the popup or leaves the screen.
        if (mode == 1) {
            boolean clicked = false;
            if (menuOpen) {
                // Five option rows are tested, matching the five-option menu this mode always
                // builds.
                for (int i = 0; i < 5; i++) {
                    if (isOptionTapped(popupTop(), i)) {
                        if (optionCursor != i) {
                            optionCursor = i;
                            break;
                        }
                        clicked = true;
                        break;
                    }
                }
            } else {
                // Hit rows are 25 pixels apart from y 65 and 18 tall, limited to the rows actually
                // on screen.
                int visibleRows = itemCount < 9 ? itemCount : 9;
                for (int i = 0; i < visibleRows; i++) {
                    if (GameScreen.isPointerIn(0, 65 + i
                            * 25, 240, 18, false)) {
                        if (cursor - scrollTop != i) {
                            cursor = i + scrollTop;
                            break;
                        }
                        clicked = true;
                        break;
                    }
                }
            }

            if (GameEngine.hasFlag(4096)) {
                if (menuOpen) {
                    if (optionCursor > 0) {
                        optionCursor--;
                    }
                } else if (cursor > 0) {
                    cursor--;
                    if (scrollTop > cursor) {
                        scrollTop--;
                    }
                } else {
                    // Wraps to the last item and scrolls it to the bottom row; e.g. itemCount 12
                    // gives cursor 11 and scrollTop 3.
                    cursor = itemCount - 1;
                    if (cursor >= scrollTop + 9) {
                        scrollTop = cursor - 9 + 1;
                    }
                }
            } else if (GameEngine.hasFlag(32768)) {
                if (menuOpen) {
                    // Capped at 4 because this mode's menu always has five options.
                    if (optionCursor < 4) {
                        optionCursor++;
                    }
                } else if (cursor < itemCount - 1) {
                    cursor++;
                    if (cursor >= scrollTop + 9) {
                        scrollTop++;
                    }
                } else {
                    // Moving past the last item wraps back to the top of the list.
                    cursor = 0;
                    scrollTop = 0;
                }
            } else if (!clicked && !GameEngine.hasFlag(65536)) {
                if (GameEngine.hasFlag(262144)) {
                    if (menuOpen) {
                        menuOpen = false;
                    } else {
                        return true;
                    }
                }
            } else if (menuOpen) {
                // Any action id other than 3 closes the screen; id 3 instead starts a profile
                // query by the member's name and switches to mode 4.
                canvas.sendMemberAction(optionIds[optionCursor], items[cursor]);
                if (optionIds[optionCursor] != 3) {
                    return true;
                }
                PlayerInfoPanel.getInstance(canvas).startQuery(
                        items[cursor].name);
                mode = 4;
            } else if (cursor < itemCount) {
                // Opens a fixed five-option menu on the selected member.
                menuOpen = true;
                optionCursor = 0;
                optionIds[0] = 13;
                optionIds[1] = 3;
                optionIds[2] = 4;
                optionIds[3] = 5;
                optionIds[4] = 6;
                optionCount = 5;
            }
        } else if (mode == 2) {
            boolean clicked = false;
            if (menuOpen) {
                // Unlike mode 1, both the tap test and the forward limit use optionCount.
                for (int i = 0; i < optionCount; i++) {
                    if (isOptionTapped(popupTop(), i)) {
                        if (optionCursor != i) {
                            optionCursor = i;
                            break;
                        }
                        clicked = true;
                        break;
                    }
                }
            } else {
                final int visibleRows = itemCount < 9 ? itemCount : 9;
                for (int i = 0; i < visibleRows; i++) {
                    // Hit rows here are 26 pixels apart, while modes 1 and 3 use 25.
                    if (GameScreen.isPointerIn(0, 65 + i
                            * 26, 240, 18, false)) {
                        if (cursor - scrollTop != i) {
                            cursor = i + scrollTop;
                            break;
                        }
                        clicked = true;
                        break;
                    }
                }
            }

            if (GameEngine.hasFlag(4096)) {
                if (menuOpen) {
                    if (optionCursor > 0) {
                        optionCursor--;
                    }
                } else if (cursor > 0) {
                    cursor--;
                    if (scrollTop > cursor) {
                        scrollTop--;
                    }
                } else {
                    cursor = itemCount - 1;
                    if (cursor >= scrollTop + 9) {
                        scrollTop = cursor - 9 + 1;
                    }
                }
            } else if (GameEngine.hasFlag(32768)) {
                if (menuOpen) {
                    if (optionCursor < optionCount - 1) {
                        optionCursor++;
                    }
                } else if (cursor < itemCount - 1) {
                    cursor++;
                    if (cursor >= scrollTop + 9) {
                        scrollTop++;
                    }
                } else {
                    cursor = 0;
                    scrollTop = 0;
                }
            } else if (!clicked && !GameEngine.hasFlag(65536)) {
                if (GameEngine.hasFlag(262144)) {
                    if (menuOpen) {
                        menuOpen = false;

                        // Closing the popup during the guide moves the help text back to step 3.
                        if (canvas.guideActive) {
                            canvas.lastSeat = 3;
                        }
                    } else {
                        return true;
                    }
                }
            } else if (menuOpen) {
                // Guards the items[cursor] lookup, for example when the list is empty.
                if (cursor >= itemCount) {
                    return false;
                }

                canvas.sendMemberAction(optionIds[optionCursor], items[cursor]);

                // Confirming the first option during the guide ends it and clears lastSeat to -1;
                // any other confirm sets lastSeat to 0.
                if (optionCursor == 0 && canvas.guideActive) {
                    canvas.guideActive = false;
                    canvas.lastSeat = -1;
                } else {
                    canvas.lastSeat = 0;
                }
                if (optionIds[optionCursor] != 3) {
                    return true;
                }
                PlayerInfoPanel.getInstance(canvas).startQuery(
                        items[cursor].name);
                mode = 4;
            } else if (cursor < itemCount) {
                menuOpen = true;
                optionCursor = 0;
                optionIds[0] = 10;
                optionIds[1] = 3;
                optionIds[2] = 4;
                optionIds[3] = 5;
                optionIds[4] = 6;
                optionCount = 5;

                // Advances the guide from step 3 to step 4 once the popup is open.
                if (canvas.lastSeat == 3) {
                    canvas.lastSeat = 4;
                }
            }
        } else if (mode == 3) {
            boolean clicked = false;
            if (menuOpen) {
                for (int i = 0; i < optionCount; i++) {
                    // The popup is tested at the absolute-cursor offset that drawDetailScreen
                    // uses.
                    if (isOptionTapped(84 + 27 * cursor - 17, i)) {
                        if (optionCursor != i) {
                            optionCursor = i;
                            break;
                        }
                        clicked = true;
                        break;
                    }
                }
            } else {
                // Every item is tested at a 25-pixel pitch from y 65, not just the rows drawn.
                for (int i = 0; i < itemCount; i++) {
                    if (GameScreen.isPointerIn(0, 65 + i * 25,
                            240, 18, false)) {
                        if (cursor != i) {
                            cursor = i;
                            break;
                        }
                        clicked = true;
                        break;
                    }
                }
            }

            if (GameEngine.hasFlag(4096)) {
                if (menuOpen) {
                    if (optionCursor > 0) {
                        optionCursor--;
                    }
                } else if (cursor > 0) {
                    // In this mode the cursor neither wraps nor scrolls.
                    cursor--;
                }
            } else if (GameEngine.hasFlag(32768)) {
                if (menuOpen) {
                    if (optionCursor < optionCount - 1) {
                        optionCursor++;
                    }
                } else if (cursor < itemCount - 1) {
                    cursor++;
                }
            } else if (!clicked && !GameEngine.hasFlag(65536)) {
                if (GameEngine.hasFlag(262144)) {
                    if (menuOpen) {
                        menuOpen = false;
                    } else {
                        return true;
                    }
                }
            } else if (menuOpen) {
                canvas.sendMemberAction(optionIds[optionCursor], items[cursor]);
                if (optionIds[optionCursor] != 3) {
                    return true;
                } else {
                    PlayerInfoPanel.getInstance(canvas).startQuery(
                            items[cursor].name);
                    mode = 4;
                }
            } else if (cursor < itemCount) {
                // Options depend on whether the first entry and the selected entry are the local player
                if (cursor == 0
                        && items[0].id == GameEngine.getGameData().id) {
                    // Exactly one of the four branches matches any pair of ids: whether the first
                    // entry is the local player, then whether the selected one is. e.g. local
                    // player first and selected gives the single option 0.
                    optionIds[0] = 0;
                    optionCount = 1;
                } else if (cursor != 0
                        && items[0].id == GameEngine.getGameData().id) {
                    // This case fills all six optionIds slots.
                    optionIds[0] = 1;
                    optionIds[1] = 2;
                    optionIds[2] = 3;
                    optionIds[3] = 4;
                    optionIds[4] = 5;
                    optionIds[5] = 6;
                    optionCount = 6;
                } else if (items[0].id != GameEngine.getGameData().id
                        && items[cursor].id == GameEngine.getGameData().id) {
                    optionIds[0] = 7;
                    optionIds[1] = 0;
                    optionIds[2] = 8;
                    optionCount = 3;
                } else if (items[0].id != GameEngine.getGameData().id
                        && items[cursor].id != GameEngine.getGameData().id) {
                    optionIds[0] = 3;
                    optionIds[1] = 4;
                    optionIds[2] = 5;
                    optionIds[3] = 6;
                    optionCount = 4;
                }
                // The popup opens only after optionIds and optionCount are filled, so paint never
                // sees a half-built menu.
                menuOpen = true;
                optionCursor = 0;
            }
        } else if (mode == 4) {
            // The panel's update returning true closes the screen; otherwise mode stays 4.
            if (PlayerInfoPanel.getInstance(canvas).update()) {
                return true;
            }
        }

        // false keeps the screen open.
        return false;
    }
}
