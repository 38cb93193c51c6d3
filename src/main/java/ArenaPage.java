/*
 * Draws an arena screen on a 240x320 canvas and handles its input. onPacket parses server replies
 * into the data for one view and picks that view through mode. paint draws the view plus any popup
 * chosen by subMode. update reads taps and key flags each frame to move selections, open popups or
 * send requests through the owning GameEngine. The challenge cooldown and reward countdown are
 * counted from the moment the last type-0 or type-1 packet arrived, and a pending message covers
 * every view and takes all input until dismissed.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 竞技场页面
public final class ArenaPage {
    /**
     * Selects the view that paint draws and update handles: 0 challenge list, 1 reward summary, 2
     * ranking, 3 battle settings, 5 records hall, and any other value draws only the shared frame.
     * It is set in the constructor and otherwise only in onPacket.
     */
    private int mode;
    private GameEngine owner;
    /**
     * Copied from byte 1 of a type-0 packet and forced to 1 when that packet reports failure. The
     * first item of the mode-0 bottom menu sends its request only while this is 1.
     */
    private byte flag;
    /**
     * Challenge-list entries from type-0 packets. label is drawn as the name, id is passed to the
     * info query and sendSlotOp, and value and seconds are the two numbers drawn beside the name.
     */
    private Button[] opponents;
    /**
     * Ranking entries from type-2 packets. Here seconds holds a single byte, and a value of 1 adds
     * the challenge option to the row's popup; state picks one of three trend icons.
     */
    private Button[] rivals;
    /**
     * Records from type-3 packets, each with a title and an age in seconds. A zero count in a
     * later packet does not replace the previous array.
     */
    private Button[] personalRecords;
    private Button[] heroRanking;
    /**
     * Items of the popup opened from a list view. Wherever they are set, menuCount equals
     * menuItems.length, and subSelected indexes into them.
     */
    private String[] menuItems;
    private int menuCount;
    /**
     * Drop-down choices built in mode 3 when a settings row is confirmed. Entry 0 is the basic or
     * empty choice, so a choice n>0 maps to source index n-1, or n-2 for pet skills, which have
     * two fixed entries.
     */
    private String[] listItems;
    private int listCount;
    /**
     * Tab last requested, by a tap or a flag, as a value from 0 to 3. It is compared before each
     * request so that re-selecting the current tab sends nothing.
     */
    private int tabIndex;
    /**
     * Battle settings that sendMoveFunction sends back when mode 3 is left; all three are -1 until
     * a type-4 packet fills them. selectedHeroId 0 means basic attack, formationIndex 0 means no
     * pet and n means equip n-1, and skillId 0 and 1000 are the two fixed pet choices.
     */
    private int selectedHeroId = -1;
    private int formationIndex = -1;
    private int skillId = -1;
    /**
     * While true a message panel covers the page, and update uses input only to dismiss it.
     */
    private boolean showMessage;
    /**
     * Seconds of challenge cooldown at startTime. The value shown is this minus the whole seconds
     * elapsed since then.
     */
    private int cooldownSeconds;
    /**
     * Challenges left today, from the type-1 packet; it is only displayed.
     */
    private int remainingChallenges;
    private int rank;
    private int winStreak;
    /**
     * Seconds until the reward can be claimed, measured from startTime. Mode 1 allows claiming
     * once it reaches zero or below.
     */
    private int rewardCountdown;
    private String rewardText;
    /**
     * Set when a type-0 or type-1 packet succeeds. Both countdowns use it, so a type-0 packet also
     * moves the base of the reward countdown.
     */
    private long startTime;
    /**
     * Text laid out for the description popups, rebuilt by type-3 and type-11 packets. The
     * painters walk its parallel arrays texts, colors, newLines and indents up to count.
     */
    private Avatar descPanel;
    /**
     * Index of the first descPanel entry drawn. It moves only through descPanel.scrollUp and
     * scrollDown, and is reset to 0 when a description is requested or closed.
     */
    private int descScroll;
    /**
     * Written by the description painters, false when entries remain after the eighth line. update
     * reads it before scrolling down, so it reflects the last paint rather than the last scroll.
     */
    private boolean listEnd;
    /**
     * Column headers of the challenge list: name, level, rank.
     */
    private static String[] rankColumns = {"玩家", "等级", "排名"};
    /**
     * Column headers of the ranking list, whose third column holds the trend icon.
     */
    private static String[] trendColumns = {"玩家", "等级", "趋势"};
    /**
     * Table labels of the battle-settings view; entry 0 is the spanning header and entries 1 to 3
     * label settings rows 0 to 2.
     */
    private static String[] battleMenuItems = {"战斗设置", "人物战斗", "出战宠物", "宠物战斗"};
    /**
     * Sprite sheet for titles, tab captions and trend icons. Every drawImageRegion call on it
     * picks a fixed rectangle.
     */
    private Image infoImage;
    /**
     * Popup or sub-state inside the current mode; each value means a different popup per mode. 0
     * is the base view and the only state in which the tabs react.
     */
    private int subMode;
    /**
     * Highlighted row: an opponent index, an absolute rival index (not relative to the page), or a
     * settings row from 0 to 2.
     */
    private int selected;
    /**
     * Highlighted item of the open popup or drop-down.
     */
    private int subSelected;
    /**
     * First visible row of the ranking list, paged by 8, or of the settings drop-down, paged by 6.
     * update keeps selected or subSelected inside that window.
     */
    private int scrollOffset;

    /**
     * Loads the sheet once and starts in mode 0 with no lists. paint therefore shows only headers
     * and the highlight until a type-0 packet arrives.
     */
    public ArenaPage(GameEngine owner) {
        this.owner = owner;
        this.infoImage = GraphicsHelper.loadImage("/res/pic/arenaInfo.png");
        this.mode = 0;
        this.selected = 0;
        this.subSelected = 0;
        this.subMode = 0;
    }

    /**
     * Clears to the background and draws the common frame, then the view for mode. The message
     * panel is drawn last so it sits above any view or popup.
     */
    public final void paint(Graphics graphics) {
        graphics.setColor(2498851);
        graphics.fillRect(0, 0, 240, 320);
        GameScreen.instance.drawTopFrame(graphics, 0);
        GameScreen.instance.drawTiledFrame(graphics, 2, 22, 236, 282);
        int lineY;
        int row;
        int elapsed;
        int remaining;
        int bottomY;
        switch(this.mode) {
            case 0:
                // The tab captions at x 12, 68, 124 and 180 line up with the tap areas 12 + tab*56
                // tested in update, and each caption is followed by its number 1 to 4. Each view
                // uses its own caption regions.
                GraphicsHelper.drawImageRegion(graphics, this.infoImage, 0, 0, 49, 13, 96, 4);
                GraphicsHelper.drawImageRegion(graphics, this.infoImage, 0, 39, 43, 13, 12, 32);
                GameEngine.drawNumberRight(graphics, 0, 55, 38, 1);
                GraphicsHelper.drawImageRegion(graphics, this.infoImage, 0, 52, 43, 13, 68, 32);
                GameEngine.drawNumberRight(graphics, 0, 112, 38, 2);
                GraphicsHelper.drawImageRegion(graphics, this.infoImage, 0, 78, 43, 13, 124, 32);
                GameEngine.drawNumberRight(graphics, 0, 168, 38, 3);
                GraphicsHelper.drawImageRegion(graphics, this.infoImage, 0, 104, 43, 13, 180, 32);
                GameEngine.drawNumberRight(graphics, 0, 224, 38, 4);
                graphics.setColor(14923881);

                // Row separators every 26 pixels from y 52 to 286, the same row pitch used for
                // text, highlights and hit tests.
                for(lineY = 52; lineY < 312; lineY += 26) {
                    graphics.drawLine(16, lineY, 224, lineY);
                }

                // The first header is at x 18 and the others at 88 + row*52, that is 140 and 192,
                // the same x positions as the numbers drawn on each row.
                for(row = 0; row < 3; ++row) {
                    graphics.setColor(0);
                    if (row == 0) {
                        graphics.drawString(rankColumns[0], 18, 54, 0);
                    } else {
                        graphics.drawString(rankColumns[row], 88 + row * 52, 54, 0);
                    }
                }

                graphics.setColor(14193161);
                // The highlight is filled before the text so the text stays on top. Row n sits at
                // y 82 + 26n, the same rectangle update hit-tests.
                graphics.fillRect(4, 82 + 26 * this.selected, 232, GraphicsHelper.fontHeight() + 2);
                lineY = 82;
                graphics.setColor(0);
                // Entries, the cooldown footer, popups and arrows appear only after a type-0
                // packet has created the list.
                if (this.opponents != null) {
                    for(row = 0; row < this.opponents.length; ++row) {
                        graphics.drawString(this.opponents[row].label, 18, lineY, 0);
                        // value and seconds are drawn as plain numbers under the second and third
                        // headers.
                        graphics.drawString(new StringBuffer().append("").append(this.opponents[row].value).toString(), 140, lineY, 0);
                        graphics.drawString(new StringBuffer().append("").append(this.opponents[row].seconds).toString(), 192, lineY, 0);
                        lineY += 26;
                    }

                    graphics.setColor(16773844);
                    // Footer box two text lines tall, ending at y 302 (18 pixels above the bottom
                    // edge), which leaves the bottom strip for the arrows and soft-key images.
                    graphics.fillRect(4, 320 - 18 - (GraphicsHelper.fontHeight() + 2 << 1), 232, GraphicsHelper.fontHeight() + 2 << 1);
                    graphics.setColor(255);
                    // Recomputed from the wall clock each frame. For example, cooldownSeconds 120
                    // received 45 seconds ago gives 75, shown as 1分15秒; zero or less shows 0秒.
                    elapsed = (int)((System.currentTimeMillis() - this.startTime) / 1000L);
                    remaining = this.cooldownSeconds - elapsed;
                    bottomY = 320 - 18;
                    String cooldownText = formatTime(remaining);
                    graphics.drawString(new StringBuffer().append("挑战冷却时间 ：").append(cooldownText).toString(), 6, bottomY - (GraphicsHelper.fontHeight() + 2 << 1), 20);
                    graphics.drawString(new StringBuffer().append("当前排名：").append(this.rank).toString(), 6, bottomY - GraphicsHelper.fontHeight() + 2, 20);
                    // Popups are drawn after the list so they cover it. subMode 5 hands drawing to
                    // the shared player-info panel.
                    if (this.subMode == 1) {
                        this.drawCenteredMenu(graphics);
                    } else if (this.subMode == 2) {
                        this.drawBottomMenu(graphics);
                    } else if (this.subMode == 3) {
                        this.drawDescription(graphics);
                    } else if (this.subMode == 4) {
                        this.drawDescriptionWithTitle(graphics);
                    } else if (this.subMode == 5) {
                        PlayerInfoPanel.getInstance(this.owner).draw(graphics);
                    }

                    // These arrows sit on the tap areas at (94,304) and (130,304), which update
                    // treats like the two scroll flags.
                    GameScreen.instance.drawLeftArrow(graphics, 94, 304);
                    GameScreen.instance.drawRightArrow(graphics, 130, 304);
                    GraphicsHelper.drawImageRegion(graphics, this.owner.overlayImage, 0, 22, 24, 11, 12, 306);
                    GraphicsHelper.drawImageRegion(graphics, this.owner.overlayImage, 0, 11, 24, 11, 204, 306);
                }
                break;
            case 1:
                this.drawRewardPage(graphics);
                break;
            case 2:
                this.drawRankPage(graphics);
                break;
            case 3:
                this.drawTeamPage(graphics);
                break;
            // Mode 4 and unknown values have no view, so only the frame and any message appear.
            case 4:
            default:
                break;
            case 5:
                this.drawHallPage(graphics);
        }

        // The message overlay is checked last, so it covers every mode.
        if (this.showMessage) {
            GraphicsHelper.drawPanel(graphics);
        }

    }

    /**
     * Centers a box whose width is item 0's width plus 6 and whose height is one fontHeight+4 row
     * per item. With two items, a highlight of half the box per step equals one row. For example,
     * fontHeight 12 gives 16-pixel rows and a 32-pixel box at y 144, highlighted at 144 or 160.
     */
    private void drawCenteredMenu(Graphics graphics) {
        if (this.menuItems != null) {
            // Only item 0 sets the width; in every menu built here item 0 is the widest label.
            int width = GraphicsHelper.stringWidth(this.menuItems[0]) + 6;
            int height = (GraphicsHelper.fontHeight() + 4) * this.menuCount;
            int left = 240 - width >> 1;
            int top = 320 - height >> 1;
            graphics.setColor(9397533);
            graphics.drawRect(left - 1, top - 1, width + 1, height + 1);
            graphics.setColor(16773844);
            graphics.fillRect(left, top, width, height);
            graphics.setColor(14193161);
            if (this.menuCount > 1) {
                graphics.fillRect(left, top + (height >> 1) * this.subSelected, width, height >> 1);
            } else {
                graphics.fillRect(left, top + height * this.subSelected, width, height);
            }

            graphics.setColor(0);

            for(int index = 0; index < this.menuCount; ++index) {
                // Each label is centered horizontally, on rows fontHeight+4 apart starting one
                // pixel below the top.
                graphics.drawString(this.menuItems[index], left + (width - GraphicsHelper.stringWidth(this.menuItems[index]) >> 1), top + 1 + index * (GraphicsHelper.fontHeight() + 4), 0);
            }

        }
    }

    /**
     * Anchors a box to the left edge just above the footer strip. Its width is fixed by the widest
     * label it shows, and its height grows by fontHeight+4 per item; for example, 3 items at
     * fontHeight 12 give 48 pixels starting at y 254.
     */
    private void drawBottomMenu(Graphics graphics) {
        if (this.menuItems != null) {
            int width = GraphicsHelper.stringWidth("越级挑战") + 4;
            int height = (GraphicsHelper.fontHeight() + 4) * this.menuCount;
            int top = 320 - 18 - height;
            graphics.setColor(9397533);
            graphics.drawRect(0, top - 1, width + 1, height + 1);
            graphics.setColor(16773844);
            graphics.fillRect(1, top, width, height);
            graphics.setColor(14193161);
            graphics.fillRect(1, top + (GraphicsHelper.fontHeight() + 4) * this.subSelected, width + 1, GraphicsHelper.fontHeight() + 4);
            graphics.setColor(0);

            for(int index = 0; index < this.menuCount; ++index) {
                graphics.drawString(this.menuItems[index], 2 + (width - GraphicsHelper.stringWidth(this.menuItems[index]) >> 1), top + 1 + index * (GraphicsHelper.fontHeight() + 4), 0);
            }

        }
    }

    /**
     * Pages through descPanel. An entry flagged in newLines starts 20 pixels lower at x 24; other
     * entries continue the current line at 24 plus their indent. Drawing stops at the first entry
     * after the eighth line start, which clears listEnd and so enables the right arrow and
     * scrolling down in update.
     */
    private void drawDescription(Graphics graphics) {
        GameScreen.instance.drawTiledFrame(graphics, 18, 46, 204, 228);
        graphics.setColor(0);
        graphics.drawString("说明", 240 - GraphicsHelper.stringWidth("说明") >> 1, 48, 20);
        int lineY = 54;
        int lineCount = 1;
        // Assume the rest fits until the loop finds an entry beyond the page.
        this.listEnd = true;

        for(int index = this.descScroll; index < this.descPanel.count; ++index) {
            // 每页最多显示 8 行
            if (lineCount > 8) {
                this.listEnd = false;
                break;
            }

            // A colour of -1 marks default text, drawn black.
            if (this.descPanel.colors[index] == -1) {
                graphics.setColor(0);
            } else {
                graphics.setColor(this.descPanel.colors[index]);
            }

            int textX;
            if (this.descPanel.newLines[index]) {
                textX = 24;
                lineY += 20;
                ++lineCount;
            } else {
                textX = 24 + this.descPanel.indents[index];
            }

            graphics.drawString(this.descPanel.texts[index], textX, lineY, 20);
        }

        // The left arrow shows only when the page does not start at entry 0.
        if (this.descScroll > 0) {
            GameScreen.instance.drawLeftArrow(graphics, 94, 260);
        }

        if (!this.listEnd) {
            GameScreen.instance.drawRightArrow(graphics, 130, 260);
        }

        // The footer icons at x 26 and 188, y 260, fall inside the 32x11 close areas that update
        // tests at x 22 and 184.
        GraphicsHelper.drawImageRegion(graphics, this.owner.overlayImage, 0, 0, 24, 11, 26, 260);
        GraphicsHelper.drawImageRegion(graphics, this.owner.overlayImage, 0, 11, 24, 11, 188, 260);
    }

    /**
     * Same paging and arrows as drawDescription, with a title from the sheet instead of drawn
     * text. paint reaches it in mode 0 with subMode 4, the state a type-3 packet sets after
     * building descPanel from the records.
     */
    private void drawDescriptionWithTitle(Graphics graphics) {
        GameScreen.instance.drawTiledFrame(graphics, 18, 46, 204, 228);
        GraphicsHelper.drawImageRegion(graphics, this.infoImage, 0, 13, 49, 13, 94, 50);
        int lineY = 54;
        int lineCount = 1;
        this.listEnd = true;

        for(int index = this.descScroll; index < this.descPanel.count; ++index) {
            // 每页最多显示 8 行
            if (lineCount > 8) {
                this.listEnd = false;
                break;
            }

            if (this.descPanel.colors[index] == -1) {
                graphics.setColor(0);
            } else {
                graphics.setColor(this.descPanel.colors[index]);
            }

            int textX;
            if (this.descPanel.newLines[index]) {
                textX = 24;
                lineY += 20;
                ++lineCount;
            } else {
                textX = 24 + this.descPanel.indents[index];
            }

            graphics.drawString(this.descPanel.texts[index], textX, lineY, 20);
        }

        if (this.descScroll > 0) {
            GameScreen.instance.drawLeftArrow(graphics, 94, 260);
        }

        if (!this.listEnd) {
            GameScreen.instance.drawRightArrow(graphics, 130, 260);
        }

        GraphicsHelper.drawImageRegion(graphics, this.owner.overlayImage, 0, 0, 24, 11, 26, 260);
        GraphicsHelper.drawImageRegion(graphics, this.owner.overlayImage, 0, 11, 24, 11, 188, 260);
    }

    // 竞技场-挑战奖励
    private void drawRewardPage(Graphics graphics) {
        // Same header and tab layout as mode 0 with its own caption regions. It lists cooldown,
        // remaining challenges, rank, win streak and reward countdown on 26-pixel rows from y 56,
        // then wraps the reward text within 220 pixels.
        GraphicsHelper.drawImageRegion(graphics, this.infoImage, 0, 0, 49, 13, 96, 4);
        GraphicsHelper.drawImageRegion(graphics, this.infoImage, 0, 26, 43, 13, 12, 32);
        GameEngine.drawNumberRight(graphics, 0, 55, 38, 1);
        GraphicsHelper.drawImageRegion(graphics, this.infoImage, 0, 65, 43, 13, 68, 32);
        GameEngine.drawNumberRight(graphics, 0, 112, 38, 2);
        GraphicsHelper.drawImageRegion(graphics, this.infoImage, 0, 78, 43, 13, 124, 32);
        GameEngine.drawNumberRight(graphics, 0, 168, 38, 3);
        GraphicsHelper.drawImageRegion(graphics, this.infoImage, 0, 104, 43, 13, 180, 32);
        GameEngine.drawNumberRight(graphics, 0, 224, 38, 4);
        graphics.setColor(14923881);

        int lineY;
        for(lineY = 52; lineY < 312; lineY += 26) {
            graphics.drawLine(16, lineY, 224, lineY);
        }

        // Both countdowns subtract the same elapsed seconds. For example, rewardCountdown 600 with
        // 30 seconds elapsed shows 9分30秒.
        int elapsed = (int)((System.currentTimeMillis() - this.startTime) / 1000L);
        int cooldownLeft = this.cooldownSeconds - elapsed;
        String timeText = formatTime(cooldownLeft);
        graphics.setColor(0);
        graphics.drawString(new StringBuffer().append("挑战冷却: ").append(timeText).toString(), 12, 56, 20);
        graphics.drawString(new StringBuffer().append("当日还可挑战: ").append(this.remainingChallenges).append("次").toString(), 12, 82, 20);
        graphics.drawString(new StringBuffer().append("你当前竞技场排名: ").append(this.rank).toString(), 12, 108, 20);
        graphics.drawString(new StringBuffer().append("当前连胜: ").append(this.winStreak).append("场").toString(), 12, 134, 20);
        int rewardLeft = this.rewardCountdown - elapsed;
        timeText = formatTime(rewardLeft);
        graphics.drawString(new StringBuffer().append("领取奖励倒计时: ").append(timeText).toString(), 12, 160, 20);
        GraphicsHelper.drawWrappedText(graphics, new StringBuffer().append("可领取奖励: ").append(this.rewardText).toString(), 12, 186, 220, 0, 20);
        GraphicsHelper.drawImageRegion(graphics, this.owner.overlayImage, 0, 231, 24, 11, 12, 306);
        GraphicsHelper.drawImageRegion(graphics, this.owner.overlayImage, 0, 11, 24, 11, 204, 306);
    }

    // 竞技场-排行榜
    private void drawRankPage(Graphics graphics) {
        // Shows rivals one page of eight at a time from scrollOffset, each with rank number
        // index+1, name, value and a trend icon. The popup for subMode and the arrows follow.
        GraphicsHelper.drawImageRegion(graphics, this.infoImage, 0, 0, 49, 13, 96, 4);
        GraphicsHelper.drawImageRegion(graphics, this.infoImage, 0, 26, 43, 13, 12, 32);
        GameEngine.drawNumberRight(graphics, 0, 55, 38, 1);
        GraphicsHelper.drawImageRegion(graphics, this.infoImage, 0, 52, 43, 13, 68, 32);
        GameEngine.drawNumberRight(graphics, 0, 112, 38, 2);
        GraphicsHelper.drawImageRegion(graphics, this.infoImage, 0, 91, 43, 13, 124, 32);
        GameEngine.drawNumberRight(graphics, 0, 168, 38, 3);
        GraphicsHelper.drawImageRegion(graphics, this.infoImage, 0, 104, 43, 13, 180, 32);
        GameEngine.drawNumberRight(graphics, 0, 224, 38, 4);
        graphics.setColor(14923881);

        int lineY;
        for(lineY = 52; lineY < 312; lineY += 26) {
            graphics.drawLine(16, lineY, 224, lineY);
        }

        for(lineY = 0; lineY < 3; ++lineY) {
            graphics.setColor(0);
            if (lineY == 0) {
                graphics.drawString(trendColumns[0], 18, 54, 0);
            } else {
                graphics.drawString(trendColumns[lineY], 88 + lineY * 52, 54, 0);
            }
        }

        graphics.setColor(14193161);
        lineY = 82;
        // The highlight is relative to the page: selected 10 with scrollOffset 3 lights row 7, at
        // y 264.
        graphics.fillRect(4, lineY + 26 * (this.selected - this.scrollOffset), 232, GraphicsHelper.fontHeight() + 2);
        graphics.setColor(0);
        lineY = 82;
        // Without a ranking packet only headers and the highlight are drawn; popups and arrows are
        // skipped with the list.
        if (this.rivals == null) {
            return;
        }

        // 每页最多显示 8 条
        int end = this.rivals.length > 8 ? this.scrollOffset + 8 : this.rivals.length;

        // With more than eight rivals, the window runs from scrollOffset to scrollOffset+7, and
        // update keeps it inside the array; for example, 12 rivals at offset 4 draw ranks 5 to 12.
        // With eight or fewer, all are drawn.
        for(int index = this.scrollOffset; index < end; ++index) {
            // The number shown is the list position plus one, so packet order is ranking order.
            GameEngine.drawNumberRight(graphics, 0, 18, lineY + 6, index + 1);
            graphics.drawString(this.rivals[index].label, 32, lineY, 0);
            graphics.drawString(new StringBuffer().append("").append(this.rivals[index].value).toString(), 144, lineY, 0);
            // states 0, 1 and 2 pick three icons from row 130 of the sheet; any other value draws
            // no icon.
            if (this.rivals[index].state == 0) {
                GraphicsHelper.drawImageRegion(graphics, this.infoImage, 32, 130, 17, 20, 200, lineY);
            } else if (this.rivals[index].state == 1) {
                GraphicsHelper.drawImageRegion(graphics, this.infoImage, 0, 130, 16, 20, 200, lineY);
            } else if (this.rivals[index].state == 2) {
                GraphicsHelper.drawImageRegion(graphics, this.infoImage, 16, 130, 16, 20, 200, lineY);
            }

            lineY += 26;
        }

        // In this mode subMode 4 is the player-info panel, whereas in mode 0 it is the titled
        // records text.
        if (this.subMode == 1) {
            this.drawCenteredMenu(graphics);
        } else if (this.subMode == 2) {
            this.drawBottomMenu(graphics);
        } else if (this.subMode == 3) {
            this.drawDescription(graphics);
        } else if (this.subMode == 4) {
            PlayerInfoPanel.getInstance(this.owner).draw(graphics);
        }

        GameScreen.instance.drawLeftArrow(graphics, 94, 304);
        GameScreen.instance.drawRightArrow(graphics, 130, 304);
        GraphicsHelper.drawImageRegion(graphics, this.owner.overlayImage, 0, 22, 24, 11, 12, 306);
        GraphicsHelper.drawImageRegion(graphics, this.owner.overlayImage, 0, 11, 24, 11, 204, 306);
    }

    // 个人挑战与英雄榜记录
    private void drawHallPage(Graphics graphics) {
        // Lists personal records, then hero-ranking records, as wrapped text with 26 pixels per
        // line. The second heading follows wherever the first section ended.
        GraphicsHelper.drawImageRegion(graphics, this.infoImage, 0, 13, 49, 13, 96, 4);
        graphics.setColor(16711680);
        graphics.drawString("个人挑战", 12, 32, 20);
        int lineY = 58;
        int lines;
        String text;
        if (this.personalRecords != null) {
            for(int index = 0; index < this.personalRecords.length; ++index) {
                // The age comes from formatMinutes with 钟前 appended, so 150 seconds reads 2分钟前
                // before the title.
                text = new StringBuffer().append(formatMinutes(this.personalRecords[index].seconds)).append("钟前").append(this.personalRecords[index].title).toString();
                // drawWrappedText returns the number of lines it used, which moves lineY down 26
                // pixels per line.
                lines = GraphicsHelper.drawWrappedText(graphics, text, 12, lineY, 228, 0, 20);
                lineY += lines * 26;
            }
        }

        graphics.setColor(16711680);
        graphics.drawString("英雄榜", 12, lineY, 20);
        lineY += 26;
        if (this.heroRanking != null) {
            for(int index = 0; index < this.heroRanking.length; ++index) {
                text = new StringBuffer().append(formatMinutes(this.heroRanking[index].seconds)).append("钟前").append(this.heroRanking[index].title).toString();
                lines = GraphicsHelper.drawWrappedText(graphics, text, 12, lineY, 228, 0, 20);
                lineY += lines * 26;
            }
        }

        GraphicsHelper.drawImageRegion(graphics, this.owner.overlayImage, 0, 0, 24, 11, 12, 306);
        GraphicsHelper.drawImageRegion(graphics, this.owner.overlayImage, 0, 33, 24, 11, 204, 306);
    }

    // 战斗设置
    private void drawTeamPage(Graphics graphics) {
        // Draws a four-row table. Row 0 is a spanning header, and rows 1 to 3 hold a label on the
        // left half and the current setting on the right half. selected 0 to 2 highlights the
        // right cell of rows 1 to 3, and subMode 1 lays a drop-down over that column.
        GraphicsHelper.drawImageRegion(graphics, this.infoImage, 0, 0, 49, 13, 96, 4);
        GraphicsHelper.drawImageRegion(graphics, this.infoImage, 0, 26, 43, 13, 12, 32);
        GameEngine.drawNumberRight(graphics, 0, 55, 38, 1);
        GraphicsHelper.drawImageRegion(graphics, this.infoImage, 0, 52, 43, 13, 68, 32);
        GameEngine.drawNumberRight(graphics, 0, 112, 38, 2);
        GraphicsHelper.drawImageRegion(graphics, this.infoImage, 0, 78, 43, 13, 124, 32);
        GameEngine.drawNumberRight(graphics, 0, 168, 38, 3);
        GraphicsHelper.drawImageRegion(graphics, this.infoImage, 0, 117, 43, 13, 180, 32);
        GameEngine.drawNumberRight(graphics, 0, 224, 38, 4);
        graphics.setColor(9397533);
        // The box is 180 wide and 104 tall from y 86. The divider at x 120 splits the three lower
        // rows into two 90-pixel columns.
        graphics.drawRect(30, 86, 180, 26 * 4);
        graphics.drawLine(120, 112, 120, 190);

        int row;
        for(row = 0; row < 3; ++row) {
            graphics.drawLine(30, 112 + row * 26, 210, 112 + row * 26);
        }

        graphics.setColor(14193161);
        // Highlights settings row selected+1; for example, selected 0 lights y 112, the same cell
        // update hit-tests.
        graphics.fillRect(120, 112 + 26 * this.selected, 90, 26);
        graphics.setColor(0);

        String valueText;
        for(row = 0; row < battleMenuItems.length; ++row) {
            if (row == 0) {
                graphics.drawString(battleMenuItems[0], 30 + (180 - GraphicsHelper.stringWidth(battleMenuItems[0]) >> 1), 90, 20);
            } else {
                // Labels are centered using item 0's width, so all three start at the same x.
                graphics.drawString(battleMenuItems[row], 30 + (90 - GraphicsHelper.stringWidth(battleMenuItems[0]) >> 1), 90 + row * 26, 20);
                valueText = "";
                // Values are looked up from the role data on every frame, so they follow changes
                // to the role's attributes and pets.
                Role role = GameEngine.getGameData();
                if (row == 1) {
                    // Id 0 shows basic attack. Otherwise the first role attribute whose id matches
                    // gives the skill name, and no match leaves the cell empty.
                    if (this.selectedHeroId != 0) {
                        for(int index = 0; index < role.getAttributeCount(); ++index) {
                            int attributeId = role.getAttributeId(index);
                            ItemInfo skillEntry = this.owner.findSkillEntry(attributeId);
                            if (attributeId == this.selectedHeroId) {
                                valueText = skillEntry.name;
                                break;
                            }
                        }
                    } else {
                        valueText = "普攻";
                    }

                    graphics.drawString(valueText, 120 + (90 - GraphicsHelper.stringWidth(valueText) >> 1), 90 + row * 26, 20);
                } else if (row == 2) {
                    // formationIndex n>0 shows the name of equip n-1. The loop only finds that
                    // index, so an index past the last equip leaves the cell empty.
                    if (this.formationIndex == 0) {
                        valueText = "无";
                    } else {
                        int equipCount = role.getEquipCount();
                        if (equipCount != 0) {
                            for(int index = 0; index < equipCount; ++index) {
                                if (index == this.formationIndex - 1) {
                                    Pet pet = role.getEquip(index);
                                    valueText = pet.petName;
                                    break;
                                }
                            }
                        } else {
                            // With no pets equipped the choice is forced back to 0. Painting can
                            // therefore change the value that sendMoveFunction later sends.
                            valueText = "无";
                            this.formationIndex = 0;
                        }
                    }

                    graphics.drawString(valueText, 120 + (90 - GraphicsHelper.stringWidth(valueText) >> 1), 90 + row * 26, 20);
                } else if (row == 3) {
                    // Without a pet this row reads 无. 0 and 1000 are the two fixed choices, and
                    // any other id is matched against the current pet's skill ids.
                    if (this.formationIndex == 0) {
                        valueText = "无";
                    } else if (this.skillId == 0) {
                        valueText = "普攻";
                    } else if (this.skillId == 1000) {
                        valueText = "护主";
                    } else {
                        Pet pet = role.getEquip(this.formationIndex - 1);

                        for(int index = 0; index < pet.getSkillCount(); ++index) {
                            int petSkillId = pet.getSkillId(index);
                            if (petSkillId == this.skillId) {
                                ItemInfo skillEntry = this.owner.findSkillEntry(petSkillId);
                                valueText = skillEntry.name;
                                break;
                            }
                        }
                    }

                    graphics.drawString(valueText, 120 + (90 - GraphicsHelper.stringWidth(valueText) >> 1), 90 + row * 26, 20);
                }
            }
        }

        // Drop-down over the right column: its height is 28 plus 26 per item, capped at 184 above
        // six items, so 3 items give 106. The arrows sit at its top and 12 pixels above its
        // bottom, and items start at y 112 on the table's 26-pixel rows.
        if (this.subMode == 1) {
            int textY = 98;
            int popupHeight = listCount > 6 ? 184 : 28 + listCount * 26;
            graphics.setColor(9397533);
            graphics.drawRect(119, 97, 92, popupHeight + 2);
            graphics.setColor(16773844);
            graphics.fillRect(120, 98, 90, popupHeight);
            GameScreen.instance.drawUpArrow(graphics, 154, 98);
            GameScreen.instance.drawDownArrow(graphics, 154, popupHeight + 98 - 12);
            textY += 14;
            graphics.setColor(14193161);
            // The highlight is relative to the page, as in the ranking list.
            graphics.fillRect(120, 112 + (subSelected - scrollOffset) * 26, 90, 26);
            graphics.setColor(0);

            // 下拉列表每页最多显示 6 项
            int end = listCount > 6 ? scrollOffset + 6 : listCount;
            // With more than six items, the window runs from scrollOffset to scrollOffset+5, kept
            // in range by the scrolling in update.
            for (int i = scrollOffset; i < end; ++i) {
                graphics.drawString(listItems[i], 120 + (90 - GraphicsHelper.stringWidth(listItems[i]) >> 1), textY + 4, 20);
                textY += 26;
            }
        }

        GraphicsHelper.drawImageRegion(graphics, this.owner.overlayImage, 0, 0, 24, 11, 12, 306);
        GraphicsHelper.drawImageRegion(graphics, this.owner.overlayImage, 0, 33, 24, 11, 204, 306);
    }

    /**
     * Handles one frame of input for the current mode and subMode. It returns true only when flag
     * 262144 arrives in mode 1 or in the base view of modes 0, 2 and 3; mode 3 first sends its
     * settings. Every other path returns false after moving a selection, opening or closing a
     * popup, or sending a request.
     */
    public final boolean update() {
        // A pending message takes the whole frame: any tap or non-zero key state dismisses it, and
        // nothing else is processed until the next call.
        if (this.showMessage) {
            if (GameScreen.isScreenTapped() || GameScreen.instance.keyState != 0) {
                this.showMessage = false;
            }

            return false;
        } else {
            int tab;
            // Tabs react only while no popup is open and outside mode 5, whose view draws no tabs.
            if (this.subMode == 0 && mode != 5) {
                for(tab = 0; tab < 4; ++tab) {
                    // The 43x13 tap areas at x 12 + tab*56 match the drawn captions. Tab 0 sends
                    // requestDataSlot(1), tab 3 sends requestData(4), and tabs 1 and 2 send
                    // requestData with their own number.
                    if (GameScreen.isPointerIn(12 + tab * 56, 32, 43, 13, false) && this.tabIndex != tab) {
                        this.tabIndex = tab;
                        if (tab == 0) {
                            this.owner.requestDataSlot(1);
                        } else if(tab == 3) {
                            this.owner.requestData(4);
                        }else {
                            this.owner.requestData(tab);
                        }
                    }
                }

                // Flags 2, 4, 8 and 16 jump to tabs 0 to 3 with the same requests as a tap. Only
                // the first set flag in that order counts, and a tab already current sends
                // nothing.
                if (GameEngine.hasFlag(2)) {
                    if (this.tabIndex != 0) {
                        this.tabIndex = 0;
                        this.owner.requestDataSlot(1);
                    }
                } else if (GameEngine.hasFlag(4)) {
                    if (this.tabIndex != 1) {
                        this.tabIndex = 1;
                        this.owner.requestData(1);
                    }
                } else if (GameEngine.hasFlag(8)) {
                    if (this.tabIndex != 2) {
                        this.tabIndex = 2;
                        this.owner.requestData(2);
                    }
                } else if (GameEngine.hasFlag(16) && this.tabIndex != 3) {
                    this.tabIndex = 3;
                    this.owner.requestData(4);
                }
            }

            // 挑战列表
            if (this.mode == 0) {
                int count;
                int row;
                if (this.subMode == 0) {
                    if (this.opponents != null && this.opponents.length > 0) {
                        boolean confirmed = false;
                        count = this.opponents.length;

                        // The first tap on a row selects it; a second tap on the row already
                        // selected confirms it, the same as flag 65536.
                        for(row = 0; row < count; ++row) {
                            if (GameScreen.isPointerIn(0, 82 + row * 26, 240, GraphicsHelper.fontHeight() + 2, false)) {
                                if (this.selected != row) {
                                    this.selected = row;
                                } else {
                                    confirmed = true;
                                }
                            }
                        }

                        // Flag 4096 or a tap on the left arrow moves up, wrapping from the first
                        // row to the last. Flag 32768 or the right arrow moves down and wraps to
                        // 0. Only when neither applies can a confirm open the two-item menu.
                        if (!GameEngine.hasFlag(4096) && !GameScreen.isPointerIn(94, 304, 20, 12, false)) {
                            if (!GameEngine.hasFlag(32768) && !GameScreen.isPointerIn(130, 304, 20, 12, false)) {
                                if (confirmed || GameEngine.hasFlag(65536)) {
                                    this.subMode = 1;
                                    this.subSelected = 0;
                                    this.menuItems = new String[2];
                                    this.menuItems[0] = "查看信息";
                                    this.menuItems[1] = "挑战他";
                                    this.menuCount = 2;
                                }
                            } else if (this.selected < count - 1) {
                                ++this.selected;
                            } else {
                                this.selected = 0;
                            }
                        } else if (this.selected > 0) {
                            --this.selected;
                        } else {
                            this.selected = count - 1;
                        }
                    }

                    // Checked after the list handling, so a frame carrying this flag can still
                    // move the selection before returning.
                    if (GameEngine.hasFlag(262144)) {
                        return true;
                    }

                    // Runs after the confirm check, so in the same frame it replaces a two-item
                    // menu just opened with the three-item bottom menu.
                    if (GameEngine.hasFlag(131072)) {
                        this.subMode = 2;
                        this.subSelected = 0;
                        this.menuItems = new String[3];
                        this.menuItems[0] = "越级挑战";
                        this.menuItems[1] = "说明";
                        this.menuItems[2] = "记录";
                        this.menuCount = 3;
                    }
                } else if (this.subMode == 1) {
                    boolean confirmed = false;

                    // Tap targets are fixed 54-pixel-wide rows starting at y 138, one fontHeight+4
                    // row per item.
                    for(row = 0; row < this.menuCount; ++row) {
                        if (GameScreen.isPointerIn(93, 138 + (GraphicsHelper.fontHeight() + 4) * row, 54, GraphicsHelper.fontHeight() + 4, false)) {
                            if (row != this.subSelected) {
                                this.subSelected = row;
                            } else {
                                confirmed = true;
                            }
                        }
                    }

                    // Either scroll flag flips between the two items with XOR. This works because
                    // this menu is always built with exactly two items.
                    if (!GameEngine.hasFlag(32768) && !GameEngine.hasFlag(4096)) {
                        // A confirm comes from a tap on the highlighted item or from flag 131072
                        // or 65536; flag 262144 closes the menu without acting.
                        if (!confirmed && !GameEngine.hasFlag(131072) && !GameEngine.hasFlag(65536)) {
                            if (GameEngine.hasFlag(262144)) {
                                this.subMode = 0;
                            }
                        } else if (this.subSelected == 0) {
                            this.subMode = 5;
                            this.owner.sendInfoQuery(0, this.opponents[this.selected].id);
                            PlayerInfoPanel.getInstance(this.owner).startQuery(this.opponents[this.selected].label);
                            return false;
                        } else {
                            // Item 1 passes the selected opponent's id to sendSlotOp and returns
                            // to the list.
                            GameEngine.sendSlotOp(this.opponents[this.selected].id, false);
                            this.subMode = 0;
                            return false;
                        }
                    } else {
                        this.subSelected ^= 1;
                    }
                } else if (this.subMode == 2) {
                    boolean confirmed = false;

                    for(row = 0; row < this.menuCount; ++row) {
                        if (GameScreen.isPointerIn(0, 236 + (GraphicsHelper.fontHeight() + 4) * row, 54, GraphicsHelper.fontHeight() + 4, false)) {
                            if (row != this.subSelected) {
                                this.subSelected = row;
                            } else {
                                confirmed = true;
                            }
                        }
                    }

                    // The bottom menu scrolls without wrapping, between index 0 and index 2, its
                    // last item.
                    if (GameEngine.hasFlag(32768)) {
                        if (this.subSelected < 2) {
                            ++this.subSelected;
                        }
                    } else if (GameEngine.hasFlag(4096)) {
                        if (this.subSelected > 0) {
                            --this.subSelected;
                        }
                    } else if (!confirmed && !GameEngine.hasFlag(65536)) {
                        if (GameEngine.hasFlag(262144)) {
                            this.subMode = 0;
                        }
                    } else if (this.subSelected == 0) {
                        // Item 0 sends requestDataSlot(2) and a waiting message only when flag is
                        // 1; otherwise it just closes.
                        if (this.flag == 1) {
                            this.owner.requestDataSlot(2);
                            this.owner.showFlaggedMessage("请稍候...", true);
                            this.subMode = 0;
                        } else {
                            this.subMode = 0;
                        }
                    } else if (this.subSelected == 1) {
                        // Item 1 requests the description and resets descScroll so the text opens
                        // at its top; a type-11 packet then sets subMode 3.
                        this.owner.requestData(11);
                        this.owner.showFlaggedMessage("请稍候...", true);
                        this.subMode = 0;
                        this.descScroll = 0;
                    } else if (this.subSelected == 2) {
                        // Item 2 requests the records; a type-3 packet builds them into descPanel
                        // and sets subMode 4.
                        this.owner.requestData(3);
                        this.owner.showFlaggedMessage("请稍候...", true);
                        this.subMode = 0;
                    }
                } else if (this.subMode == 3) {
                    // Text popups close on flag 131072 or 262144 or on a tap on either footer
                    // icon. Otherwise flag 4096 scrolls up when not at the top, and flag 32768
                    // scrolls down when the last paint left entries unshown.
                    if (!GameEngine.hasFlag(131072) && !GameEngine.hasFlag(262144) && !GameScreen.isPointerIn(22, 320 - 60, 32, 11, false) && !GameScreen.isPointerIn(184, 320 - 60, 32, 11, false)) {
                        if (GameEngine.hasFlag(4096)) {
                            if (this.descScroll > 0) {
                                this.descScroll = this.descPanel.scrollUp(this.descScroll);
                            }
                        } else if (GameEngine.hasFlag(32768) && !this.listEnd) {
                            this.descScroll = this.descPanel.scrollDown(this.descScroll);
                        }
                    } else {
                        this.subMode = 0;
                        this.descScroll = 0;
                    }
                } else if (this.subMode == 4) {
                    // Same handling for the titled records text.
                    if (!GameEngine.hasFlag(131072) && !GameEngine.hasFlag(262144) && !GameScreen.isPointerIn(22, 320 - 60, 32, 11, false) && !GameScreen.isPointerIn(184, 320 - 60, 32, 11, false)) {
                        if (GameEngine.hasFlag(4096)) {
                            if (this.descScroll > 0) {
                                this.descScroll = this.descPanel.scrollUp(this.descScroll);
                            }
                        } else if (GameEngine.hasFlag(32768) && !this.listEnd) {
                            this.descScroll = this.descPanel.scrollDown(this.descScroll);
                        }
                    } else {
                        this.subMode = 0;
                        this.descScroll = 0;
                    }
                } else if (this.subMode == 5) {
                    // The shared panel takes input while open; when its update reports done, the
                    // opponent menu returns with its previous highlight.
                    if (PlayerInfoPanel.getInstance(this.owner).update()) {
                        this.subMode = 1;
                    }

                    return false;
                }
            } else if (this.mode == 1) {
                // Flag 131072 claims the reward only once the countdown has run out, calling
                // requestRefreshAll and then requestData(1); earlier attempts show a message
                // instead.
                if (GameEngine.hasFlag(131072)) {
                    // Uses the same clock arithmetic as the painted countdown, so claiming works
                    // from the frame the screen shows 0秒.
                    int elapsed = (int)((System.currentTimeMillis() - this.startTime) / 1000L);
                    int rewardLeft = this.rewardCountdown - elapsed;
                    if (rewardLeft <= 0) {
                        this.owner.requestRefreshAll();
                        this.owner.requestData(1);
                    } else {
                        this.showMessage("请稍等再领取奖励!");
                    }
                } else if (GameEngine.hasFlag(262144)) {
                    return true;
                }
            }
            //排位界面 排行榜
            else if (this.mode == 2) {
                //排行榜页面
                if (this.subMode == 0) {

                    // Ranking base view: hit tests cover up to eight visible rows, and a tap maps
                    // back to the absolute index by adding scrollOffset; for example, tapping row
                    // 2 at offset 5 selects rival 7.
                    if (this.rivals != null) {
                        int visible = this.rivals.length < 8 ? this.rivals.length : 8;
                        boolean confirmed = false;

                        for(int row = 0; row < visible; ++row) {
                            if (GameScreen.isPointerIn(0, 82 + row * 26, 240, GraphicsHelper.fontHeight() + 2, false)) {
                                if (this.selected - this.scrollOffset != row) {
                                    this.selected = row + this.scrollOffset;
                                } else {
                                    confirmed = true;
                                }
                            }
                        }

                        // Unlike mode 0, this list scrolls. Moving down past the eighth visible
                        // row advances scrollOffset, and moving up above the window pulls it back.
                        // Wrapping jumps to the top or to the last full page.
                        if (!GameEngine.hasFlag(32768) && !GameScreen.isPointerIn(130, 304, 20, 12, false)) {
                            if (!GameEngine.hasFlag(4096) && !GameScreen.isPointerIn(94, 304, 20, 12, false)) {
                                if (confirmed || GameEngine.hasFlag(65536)) {
                                    this.subMode = 1;
                                    this.subSelected = 0;
                                    // Only rivals whose byte in seconds is 1 get the challenge
                                    // option; the others get a menu with info only.
                                    if (this.rivals[this.selected].seconds == 1) {
                                        this.menuItems = new String[2];
                                        this.menuItems[0] = "查看信息";
                                        this.menuItems[1] = "挑战他";
                                        this.menuCount = 2;
                                    } else {
                                        this.menuItems = new String[1];
                                        this.menuItems[0] = "查看信息";
                                        this.menuCount = 1;
                                    }
                                }
                            } else if (this.selected > 0) {
                                --this.selected;
                                if (this.scrollOffset > this.selected) {
                                    --this.scrollOffset;
                                }
                            } else {
                                this.selected = this.rivals.length - 1;
                                // Wrapping to the last rival shows the final page; for example, 12
                                // rivals give scrollOffset 4, and eight or fewer keep it at 0.
                                this.scrollOffset = 8 > this.rivals.length ? 0 : this.rivals.length - 8;
                            }
                        } else if (this.selected < this.rivals.length - 1) {
                            ++this.selected;
                            if (this.selected >= this.scrollOffset + 8) {
                                ++this.scrollOffset;
                            }
                        } else {
                            this.selected = 0;
                            this.scrollOffset = 0;
                        }
                    }

                    if (GameEngine.hasFlag(262144)) {
                        return true;
                    }

                    // Flag 131072 opens a one-item bottom menu holding only the description.
                    if (GameEngine.hasFlag(131072)) {
                        this.subMode = 2;
                        this.subSelected = 0;
                        this.menuItems = new String[1];
                        this.menuItems[0] = "说明";
                        this.menuCount = 1;
                    }
                }
                //点击人物弹出菜单 查看信息 挑战他
                else if (this.subMode == 1) {
                    boolean confirmed = false;

                    // Same fixed tap rows as the mode-0 opponent menu.
                    for(int row = 0; row < this.menuCount; ++row) {
                        if (GameScreen.isPointerIn(93, 138 + (GraphicsHelper.fontHeight() + 4) * row, 54, GraphicsHelper.fontHeight() + 4, false)) {
                            if (row != this.subSelected) {
                                this.subSelected = row;
                            } else {
                                confirmed = true;
                            }
                        }
                    }

                    // With two items the scroll flags toggle as in mode 0; a one-item menu ignores
                    // them.
                    if (!GameEngine.hasFlag(32768) && !GameEngine.hasFlag(4096)) {
                        if (!confirmed && !GameEngine.hasFlag(131072) && !GameEngine.hasFlag(65536)) {
                            if (GameEngine.hasFlag(262144)) {
                                this.subMode = 0;
                            }
                        } else if (this.menuCount > 1) {
                            if (this.subSelected == 0) {
                                this.owner.sendInfoQuery(0, this.rivals[this.selected].id);
                                this.subMode = 4;
                                PlayerInfoPanel.getInstance(this.owner).startQuery(this.rivals[this.selected].label);
                                return false;
                            } else {
                                GameEngine.sendSlotOp(this.rivals[this.selected].id, false);
                                this.subMode = 0;
                                return false;
                            }
                        } else {
                            this.owner.sendInfoQuery(0, this.rivals[this.selected].id);
                            this.subMode = 4;
                            PlayerInfoPanel.getInstance(this.owner).startQuery(this.rivals[this.selected].label);
                            return false;
                        }
                    } else if (this.menuCount > 1) {
                        this.subSelected ^= 1;
                    }
                }
                //说明菜单
                else if (this.subMode == 2) {
                    boolean confirmed = false;
                    // The single item is tap-tested at a fixed y of 280 on the left edge.
                    if (GameScreen.isPointerIn(0, 280, 54, GraphicsHelper.fontHeight() + 4, false)) {
                        confirmed = true;
                    }

                    // A tap or flag 65536 requests the description and resets descScroll; flag
                    // 262144 closes.
                    if (!confirmed && !GameEngine.hasFlag(65536)) {
                        if (GameEngine.hasFlag(262144)) {
                            this.subMode = 0;
                        }
                    } else {
                        this.owner.requestData(11);
                        this.owner.showFlaggedMessage("请稍候...", true);
                        this.subMode = 0;
                        this.descScroll = 0;
                    }
                } else if (this.subMode == 3) {
                    // Same closing and scrolling rules as the mode-0 text popup.
                    if (!GameEngine.hasFlag(131072) && !GameEngine.hasFlag(262144) && !GameScreen.isPointerIn(22, 320 - 60, 32, 11, false) && !GameScreen.isPointerIn(184, 320 - 60, 32, 11, false)) {
                        if (GameEngine.hasFlag(4096)) {
                            if (this.descScroll > 0) {
                                this.descScroll = this.descPanel.scrollUp(this.descScroll);
                            }
                        } else if (GameEngine.hasFlag(32768) && !this.listEnd) {
                            this.descScroll = this.descPanel.scrollDown(this.descScroll);
                        }
                    } else {
                        this.subMode = 0;
                        this.descScroll = 0;
                    }
                } else if (this.subMode == 4) {
                    // The player panel closes straight back to the list.
                    if (PlayerInfoPanel.getInstance(this.owner).update()) {
                        this.subMode = 0;
                    }

                    return false;
                }
            }
            //战斗设置    mode = 3
            else if (this.mode == 3) {
                // Settings base view: the three right-hand cells are tap targets at y 112 +
                // row*26, and a second tap on the highlighted cell confirms it.
                if (this.subMode == 0) {
                    boolean confirmed = false;

                    for(int row = 0; row < 3; ++row) {
                        if (GameScreen.isPointerIn(120, 112 + row * 26, 90, 26, false)) {
                            if (this.selected != row) {
                                this.selected = row;
                            } else {
                                confirmed = true;
                            }
                        }
                    }

                    // 返回时提交战斗设置
                    if (GameEngine.hasFlag(262144)) {
                        // The three current values are sent before leaving, whatever they hold,
                        // including -1 when no type-4 packet arrived.
                        GameEngine.sendMoveFunction(this.selectedHeroId, this.formationIndex, this.skillId);
                        return true;
                    }

                    // The scroll flags cycle the three rows with wrap. A confirm by tap or by flag
                    // 131072 or 65536 builds the drop-down for the highlighted row.
                    if (!confirmed && !GameEngine.hasFlag(131072) && !GameEngine.hasFlag(65536)) {
                        if (GameEngine.hasFlag(4096)) {
                            if (this.selected > 0) {
                                --this.selected;
                            } else {
                                this.selected = 2;
                            }
                        } else if (GameEngine.hasFlag(32768)) {
                            if (this.selected < 2) {
                                ++this.selected;
                            } else {
                                this.selected = 0;
                            }
                        }
                    } else {
                        Role role = GameEngine.getGameData();
                        if (this.selected == 0) {
                            // Row 0 lists 普攻, then the skill name of each role attribute in order,
                            // so drop-down index n>0 maps to attribute n-1 on confirm.
                            this.listCount = 1 + role.getAttributeCount();
                            this.listItems = new String[this.listCount];
                            this.listItems[0] = "普攻";

                            for(int index = 0; index < role.getAttributeCount(); ++index) {
                                int attributeId = role.getAttributeId(index);
                                ItemInfo skillEntry = this.owner.findSkillEntry(attributeId);
                                this.listItems[index + 1] = skillEntry.name;
                            }

                            this.subMode = 1;
                            this.subSelected = 0;
                            this.scrollOffset = 0;
                        } else if (this.selected == 1) {
                            // Row 1 lists 无, then each equipped pet's name; the chosen index is
                            // stored unchanged in formationIndex.
                            this.listCount = 1 + role.getEquipCount();
                            this.listItems = new String[this.listCount];
                            this.listItems[0] = "无";

                            for(int index = 0; index < role.getEquipCount(); ++index) {
                                Pet pet = role.getEquip(index);
                                this.listItems[index + 1] = pet.petName;
                            }

                            this.subMode = 1;
                            this.subSelected = 0;
                            this.scrollOffset = 0;
                        } else if (this.selected == 2) {
                            // Row 2 needs a chosen pet and lists 普攻, 护主 and then that pet's
                            // skills, so the skills start at index 2. With no pet the list is
                            // cleared and no drop-down opens.
                            if (this.formationIndex != 0) {
                                Pet pet = role.getEquip(this.formationIndex - 1);
                                this.listCount = 2 + pet.getSkillCount();
                                this.listItems = new String[this.listCount];
                                this.listItems[0] = "普攻";
                                this.listItems[1] = "护主";

                                for(int index = 0; index < pet.getSkillCount(); ++index) {
                                    int petSkillId = pet.getSkillId(index);
                                    ItemInfo skillEntry = this.owner.findSkillEntry(petSkillId);
                                    this.listItems[index + 2] = skillEntry.name;
                                }

                                this.subMode = 1;
                                this.subSelected = 0;
                                this.scrollOffset = 0;
                            } else {
                                this.listCount = 0;
                                this.listItems = null;
                            }
                        }
                    }
                    //人物,宠物 下拉菜单
                } else if (this.subMode == 1) {
                    // Drop-down: hit tests cover up to six visible items and map back through
                    // scrollOffset, as in the ranking list.
                    boolean confirmed = false;
                    int visible = this.listCount > 6 ? 6 : this.listCount;

                    for(int row = 0; row < visible; ++row) {
                        if (GameScreen.isPointerIn(120, 112 + row * 26, 90, 26, false)) {
                            if (this.subSelected - this.scrollOffset != row) {
                                this.subSelected = row + this.scrollOffset;
                            } else {
                                confirmed = true;
                            }
                        }
                    }

                    boolean upTapped = false;
                    boolean downTapped = false;
                    // Twelve-pixel strips above the first item and below the last visible item act
                    // as the drawn up and down arrows.
                    if (GameScreen.isPointerIn(120, 112 - 14, 90, 12, false)) {
                        upTapped = true;
                    }

                    if (GameScreen.isPointerIn(120, 112 + (this.listCount > 6 ? 6 : this.listCount) * 26, 90, 12, false)) {
                        downTapped = true;
                    }

                    // Flag 262144 closes the drop-down without changing the setting.
                    if (GameEngine.hasFlag(262144)) {
                        this.subMode = 0;
                    } else if (!confirmed && !GameEngine.hasFlag(131072) && !GameEngine.hasFlag(65536)) {
                        // Up and down wrap and scroll with a page of six; for example, wrapping up
                        // from item 0 of 9 items selects 8 with scrollOffset 3.
                        if (!GameEngine.hasFlag(4096) && !upTapped) {
                            if (GameEngine.hasFlag(32768) || downTapped) {
                                if (this.subSelected < this.listCount - 1) {
                                    ++this.subSelected;
                                    if (this.subSelected >= this.scrollOffset + 6) {
                                        ++this.scrollOffset;
                                    }
                                } else {
                                    this.subSelected = 0;
                                    this.scrollOffset = 0;
                                }
                            }
                        } else if (this.subSelected > 0) {
                            --this.subSelected;
                            if (this.scrollOffset > this.subSelected) {
                                --this.scrollOffset;
                            }
                        } else {
                            this.subSelected = this.listCount - 1;
                            this.scrollOffset = 6 > this.listCount ? 0 : this.listCount - 6;
                        }
                    } else {
                        // A confirm turns the drop-down index into a setting. Row 0 stores 0 or
                        // the attribute id at index-1; row 1 stores the index itself; row 2 stores
                        // 0, 1000 or the pet's skill id at index-2.
                        if (this.selected == 0) {
                            if (this.subSelected == 0) {
                                this.selectedHeroId = 0;
                            } else {
                                this.selectedHeroId = GameEngine.getGameData().getAttributeId(this.subSelected - 1);
                            }
                        } else if (this.selected == 1) {
                            this.formationIndex = this.subSelected;
                        } else if (this.selected == 2) {
                            this.skillId = this.subSelected;
                            if (this.subSelected == 1) {
                                this.skillId = 1000;
                            } else if (this.subSelected == 0) {
                                this.skillId = 0;
                            } else {
                                Role role = GameEngine.getGameData();
                                Pet pet = role.getEquip(this.formationIndex - 1);
                                this.skillId = pet.getSkillId(this.subSelected - 2);
                            }
                        }

                        // Any confirm returns to the table; the settings are sent only when the
                        // page is left.
                        this.subMode = 0;
                    }
                }
            }

            return false;
        }
    }

    /**
     * Parses a server reply whose layout depends on type, reading little-endian 16- and 32-bit
     * numbers and strings prefixed by a 16-bit length. Most types carry a status byte where 1
     * means success; a failure carries a message that is shown. A success fills the data for one
     * view, usually sets mode and resets the selection, and fields must appear in exactly the
     * order read.
     */
    public final void onPacket(byte[] data, int type) {
        int offset = 1;
        int index;
        byte status;
        byte count;
        short length;
        // Type 0, challenge list: byte 1 is flag, byte 2 the status and byte 3 the count. Each
        // opponent then has a name, a 32-bit id, a 16-bit value, a state byte and a 32-bit number,
        // followed by the 32-bit cooldown and rank.
        if (type == 0) {
            this.mode = 0;
            this.selected = 0;
            offset = 1 + 1;
            this.flag = data[1];
            status = data[offset++];
            // On failure flag becomes 1, the message length is at offset 3 with its text from
            // offset 5, and the previous list is kept.
            if (status != 1) {
                this.flag = 1;
                length = GraphicsHelper.readShortLE(data, offset);
                this.showMessage(GraphicsHelper.readString(data, 3 + 2, length));
            } else {
                count = data[offset++];
                this.opponents = new Button[count];

                for(index = 0; index < count; ++index) {
                    this.opponents[index] = new Button();
                    length = GraphicsHelper.readShortLE(data, offset);
                    offset += 2;
                    this.opponents[index].label = GraphicsHelper.readString(data, offset, length);
                    offset += length;
                    this.opponents[index].id = GraphicsHelper.readIntLE(data, offset);
                    offset += 4;
                    this.opponents[index].value = GraphicsHelper.readShortLE(data, offset);
                    offset += 2;
                    this.opponents[index].state = data[offset++];
                    this.opponents[index].seconds = GraphicsHelper.readIntLE(data, offset);
                    offset += 4;
                }

                this.cooldownSeconds = GraphicsHelper.readIntLE(data, offset);
                offset += 4;
                this.rank = GraphicsHelper.readIntLE(data, offset);
                // Both countdowns are measured from this moment.
                this.startTime = System.currentTimeMillis();
            }
        } else if (type == 1) {
            // Type 1, reward summary at fixed offsets: cooldown int at 2, challenges short at 6,
            // rank int at 8, streak short at 12, reward countdown int at 14, and reward text
            // length at 18 with the text from 20. Mode switches even on failure.
            this.mode = 1;
            status = data[1];
            if (status != 1) {
                length = GraphicsHelper.readShortLE(data, 2);
                this.showMessage(GraphicsHelper.readString(data, 2 + 2, length));
            } else {
                this.cooldownSeconds = GraphicsHelper.readIntLE(data, 2);
                this.remainingChallenges = GraphicsHelper.readShortLE(data, 6);
                this.rank = GraphicsHelper.readIntLE(data, 8);
                this.winStreak = GraphicsHelper.readShortLE(data, 12);
                this.rewardCountdown = GraphicsHelper.readIntLE(data, 14);
                length = GraphicsHelper.readShortLE(data, 18);
                this.rewardText = GraphicsHelper.readString(data, 20, length);
                this.startTime = System.currentTimeMillis();
            }
        } else if (type == 2) {
            // Type 2, ranking: status at 1 and count at 2. Each rival then has a name, a 32-bit
            // id, a 16-bit value, a state byte and a byte kept in seconds. The selection and the
            // scroll reset to the top.
            this.mode = 2;
            this.selected = 0;
            this.scrollOffset = 0;
            offset = 1 + 1;
            status = data[1];
            if (status != 1) {
                length = GraphicsHelper.readShortLE(data, 2);
                this.showMessage(GraphicsHelper.readString(data, 2 + 2, length));
            } else {
                // Moves offset from 2 to 3, past the count byte that is read directly from
                // data[2].
                ++offset;
                count = data[2];
                this.rivals = new Button[count];

                for(index = 0; index < count; ++index) {
                    this.rivals[index] = new Button();
                    length = GraphicsHelper.readShortLE(data, offset);
                    offset += 2;
                    this.rivals[index].label = GraphicsHelper.readString(data, offset, length);
                    offset += length;
                    this.rivals[index].id = GraphicsHelper.readIntLE(data, offset);
                    offset += 4;
                    this.rivals[index].value = GraphicsHelper.readShortLE(data, offset);
                    offset += 2;
                    this.rivals[index].state = data[offset++];
                    this.rivals[index].seconds = data[offset++];
                }
            }
        } else if (type == 3) {
            // Type 3, records: status at 1, then two counted sections of title, 32-bit id and
            // 32-bit age in seconds. The second count byte follows the first section directly.
            // mode is left unchanged.
            offset = 1 + 1;
            status = data[1];
            if (status != 1) {
                length = GraphicsHelper.readShortLE(data, 2);
                this.showMessage(GraphicsHelper.readString(data, 2 + 2, length));
            } else {
                ++offset;
                count = data[2];
                int entry;
                if (count != 0) {
                    this.personalRecords = new Button[count];

                    for(index = 0; index < count; ++index) {
                        this.personalRecords[index] = new Button();
                        length = GraphicsHelper.readShortLE(data, offset);
                        offset += 2;
                        this.personalRecords[index].title = GraphicsHelper.readString(data, offset, length);
                        offset += length;
                        this.personalRecords[index].id = GraphicsHelper.readIntLE(data, offset);
                        offset += 4;
                        this.personalRecords[index].seconds = GraphicsHelper.readIntLE(data, offset);
                        offset += 4;
                    }
                }

                count = data[offset++];
                if (count != 0) {
                    this.heroRanking = new Button[count];

                    for(index = 0; index < count; ++index) {
                        this.heroRanking[index] = new Button();
                        length = GraphicsHelper.readShortLE(data, offset);
                        offset += 2;
                        this.heroRanking[index].title = GraphicsHelper.readString(data, offset, length);
                        offset += length;
                        this.heroRanking[index].id = GraphicsHelper.readIntLE(data, offset);
                        offset += 4;
                        this.heroRanking[index].seconds = GraphicsHelper.readIntLE(data, offset);
                        offset += 4;
                    }
                }

                // The records are also flattened into text for descPanel: each heading is wrapped
                // in [c1] and [c0] markers, | ends every heading and entry, and entries use the
                // same age format as drawHallPage. subMode 4 then shows the text in the titled
                // popup.
                this.subMode = 4;
                StringBuffer buffer = new StringBuffer();
                buffer.append("[c1]个人挑战[c0]|");

                if (this.personalRecords != null) {
                    for(entry = 0; entry < this.personalRecords.length; ++entry) {
                        buffer.append(new StringBuffer().append(formatMinutes(this.personalRecords[entry].seconds)).append("钟前").append(this.personalRecords[entry].title).append("|").toString());
                    }
                }

                buffer.append("[c1]英雄榜[c0]|");

                if (this.heroRanking != null) {
                    for(entry = 0; entry < this.heroRanking.length; ++entry) {
                        buffer.append(new StringBuffer().append(formatMinutes(this.heroRanking[entry].seconds)).append("钟前").append(this.heroRanking[entry].title).append("|").toString());
                    }
                }

                // A new Avatar replaces the previous text and is loaded with 194, as for type 11.
                this.descPanel = new Avatar();
                this.descPanel.load(buffer.toString(), 194);
            }
        } else if (type == 4) {
            // Type 4, battle settings: three shorts at offsets 1, 3 and 5 with no status byte. It
            // opens mode 3 at the first row with the drop-down scroll reset.
            this.mode = 3;
            this.selected = 0;
            this.subSelected = 0;
            this.scrollOffset = 0;
            offset = 1;
            this.selectedHeroId = GraphicsHelper.readShortLE(data, offset);
            offset += 2;
            this.formationIndex = GraphicsHelper.readShortLE(data, offset);
            offset += 2;
            this.skillId = GraphicsHelper.readShortLE(data, offset);
        } else if (type == 5) {
            // Type 5 only reports failures; a success changes nothing here.
            if (data[1] != 1) {
                length = GraphicsHelper.readShortLE(data, 2);
                this.showMessage(GraphicsHelper.readString(data, 2 + 2, length));
            }
        } else if (type == 10) {
            // Type 10 always shows its message, with the length at offset 2 and the text from 4.
            length = GraphicsHelper.readShortLE(data, 2);
            this.showMessage(GraphicsHelper.readString(data, 2 + 2, length));
        } else if (type == 11) {
            // Type 11, description: a length at offset 1 and text from offset 3 become a new
            // descPanel, shown as subMode 3 of the current mode.
            this.subMode = 3;
            length = GraphicsHelper.readShortLE(data, 1);
            String text = GraphicsHelper.readString(data, 1 + 2, length);
            this.descPanel = new Avatar();
            this.descPanel.load(text, 194);
        }

    }

    /**
     * Hands the text to the shared panel and blocks this page's input until update sees a tap or a
     * key.
     */
    private void showMessage(String message) {
        this.showMessage = true;
        GraphicsHelper.showPanel(message);
    }

    /**
     * Splits seconds into hours, minutes and seconds and drops leading zero units only: 3725 gives
     * 1小时2分5秒, 65 gives 1分5秒, 3600 gives 1小时0分0秒, and zero or negative gives 0秒.
     */
    private static String formatTime(int seconds) {
        if (seconds <= 0) return "0秒";
        int h = seconds / 3600;
        int m = (seconds % 3600) / 60;
        // Equal to seconds % 60.
        int s = (seconds % 3600) % 60;

        StringBuffer sb = new StringBuffer();
        if (h > 0) {
            sb.append(h).append("小时").append(m).append("分").append(s).append("秒");
        } else if (m > 0) {
            sb.append(m).append("分").append(s).append("秒");
        } else {
            sb.append(s).append("秒");
        }
        return sb.toString();
    }

    /**
     * Age text without seconds, to which callers append 钟前. 3725 gives 1小时2分 and 150 gives 2分; any
     * positive value under a minute gives 0分, and only zero or negative gives 0秒.
     */
    private static String formatMinutes(int seconds) {
        if (seconds <= 0) return "0秒";
        int h = seconds / 3600;
        int m = (seconds % 3600) / 60;
        StringBuffer sb = new StringBuffer();
        if (h > 0) {
            sb.append(h).append("小时").append(m).append("分");
        } else {
            sb.append(m).append("分");
        }
        return sb.toString();
    }

}
