/*
 * Runs a two-tab activity screen: a scrollable list of daily activities and a five-day
 * consecutive-login reward list. receive decodes server packets into the panel's state: mode 1
 * fills the activity list, mode 2 sets the login day and claimed flag, and mode 3 shows a text
 * popup. paint draws the current tab and then any open popup, and update turns key flags and
 * pointer hits into tab switches, selection moves and sendSelect requests. Switching tabs sends a
 * request and shows a wait message, which the matching reply hides while setting the tab. update
 * returns true to close the screen, or after starting a path move or rank init from a popup.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ActivityPanel {
    /**
     * Engine used for server requests, wait messages, the overlay image and starting path moves.
     */
    private GameEngine game;

    /**
     * Sheet that paint cuts with drawImageRegion for the title and the tab labels.
     */
    private Image sprites;

    /**
     * 0 shows daily activities, 1 shows consecutive login; both paint and update branch on it, and
     * receive sets it when data arrives.
     */
    private int tab;

    /**
     * On tab 0 an absolute index into activities; on tab 1 a day row from 0 to 4.
     */
    private int selected;
    /**
     * First activity shown on tab 0, so the highlighted screen row is selected minus scrollTop.
     */
    private int scrollTop;

    /**
     * Set from the packet in receive mode 1; paint on tab 0 replaces it with a fixed line before
     * drawing.
     */
    private String message;

    /**
     * Null until mode 1 arrives, or when it reports no entries; paint and update then skip the tab
     * 0 list.
     */
    private ActivityEntry[] activities;

    /**
     * 1-based login day from mode 2, compared with each row's day number.
     */
    private byte currentDay;
    /**
     * 0 means today's login reward has not been taken yet.
     */
    private byte claimed;

    /**
     * While set, paint overlays the popup and update handles only the popup, then returns.
     */
    private boolean popupShown;
    /**
     * 0 is a text panel closed by any key or tap, 1 is the activity detail dialog with two
     * buttons, 2 is a two-button dialog that runs initRanks on the first button.
     */
    private byte popupType;
    /**
     * Highlighted dialog button, 0 or 1, toggled with XOR.
     */
    private int option;

    /**
     * Starts on the daily tab with the first row selected; activities stay null until receive mode
     * 1 fills them.
     */
    public ActivityPanel(GameEngine game, int currentDay) {
        this.game = game;


        // 预加载主界面资源
        this.sprites = GraphicsHelper.loadImage("/res/pic/exitInfo.png");

        this.tab = 0;// 默认显示每日活动
        this.selected = 0; // 默认选中项为第一个
        this.message = "正在载入...";
    }


    public final void paint(Graphics g) {

        // Clears the full 240x320 screen before drawing the frame.
        g.setColor(0x262123);
        g.fillRect(0, 0, 240, 320);


        GameScreen.instance.drawTopFrame(g, 0);
        GameScreen.instance.drawTiledFrame(g, 2, 22, 236, 282);

        int y;
        int b;
        switch (this.tab) {
            case 0: // 每日活动
                GraphicsHelper.drawImageRegion(g, this.sprites, 0, 52, 49, 13, 96, 4);
                GraphicsHelper.drawImageRegion(g, this.sprites, 0, 13, 55, 13, 12, 32);
                GameEngine.drawNumberRight(g, 0, 65, 38, 1);
                GraphicsHelper.drawImageRegion(g, this.sprites, 0, 26, 55, 13, 72, 32);
                GameEngine.drawNumberRight(g, 0, 125, 38, 2);

                y = 52;
                g.setColor(0xe3b869);
                for (b = 0; b < 10; b++) {
                    g.drawLine(16, y, 224, y);
                    y += 26;
                }

                g.setColor(0);
                this.message = "您今天还有以下活动可以参加";
                // Text narrower than 200 px is drawn in place; wider text scrolls inside a 200 px
                // box.
                if (GraphicsHelper.stringWidth(this.message) < 200) {
                    g.setColor(0xff0000);
                    g.drawString(this.message, 18, 54, 0);
                } else {
                    GraphicsHelper.drawScrollingText1(g, this.message, 18, 54, 200, 2, 0xff0000);
                }

                g.setColor(0xd89209);
                // The highlight follows the visible row; for example selected 10 with scrollTop 3
                // puts the bar on row 7 at y 82 + 7 * 26 = 264.
                g.fillRect(4, 82 + 26 * (this.selected - this.scrollTop), 232, GraphicsHelper.fontHeight() + 2);

                y = 82;
                g.setColor(0);
                if (this.activities != null) {
                    // With more than 8 entries only 8 rows from scrollTop are drawn; for example
                    // 12 entries and scrollTop 4 draw entries 4 to 11.
                    b = ((this.activities.length > 8) ? (this.scrollTop + 8) : this.activities.length);

                    for (int i = this.scrollTop; i < b; i++) {
                        g.drawString(this.activities[i].name, 18, y, 0);
                        g.drawString("详情", 192, y, 0);
                        y += 26;
                    }

                    // Arrows and soft-key labels are drawn only when a list exists.
                    GameScreen.instance.drawLeftArrow(g, 94, 304);
                    GameScreen.instance.drawRightArrow(g, 130, 304);
                    GraphicsHelper.drawImageRegion(g, this.game.overlayImage, 0, 0, 24, 11, 12, 306);
                    GraphicsHelper.drawImageRegion(g, this.game.overlayImage, 0, 11, 24, 11, 204, 306);
                }
                break;

            case 1: // 连续登录
                GraphicsHelper.drawImageRegion(g, this.sprites, 0, 65, 49, 13, 96, 4);
                GraphicsHelper.drawImageRegion(g, this.sprites, 0, 0, 55, 13, 12, 32);
                GameEngine.drawNumberRight(g, 0, 65, 38, 1);
                GraphicsHelper.drawImageRegion(g, this.sprites, 0, 39, 55, 13, 72, 32);
                GameEngine.drawNumberRight(g, 0, 125, 38, 2);

                y = 52;
                g.setColor(0xe3b869);
                for (b = 0; b < 10; b++) {
                    g.drawLine(16, y, 224, y);
                    y += 26;
                }

                String tip = "连续登录可领取登录礼包，记得明日再来哦！";
                if (GraphicsHelper.stringWidth(tip) < 200) {
                    g.setColor(0xff0000);
                    g.drawString(tip, 18, 54, 0);
                } else {
                    GraphicsHelper.drawScrollingText1(g, tip, 18, 54, 200, 2, 0xff0000);
                }
                g.setColor(0xd89209);
                // The login tab never scrolls, so the bar uses selected directly.
                g.fillRect(4, 82 + 26 * this.selected, 232, GraphicsHelper.fontHeight() + 2);

                y = 82;
                g.setColor(0);
                for (b = 0; b < 5; b++) {
                    g.setColor(0);
                    g.drawString(new StringBuffer().append("第").append(b + 1).append("天").toString(), 18, y, 0);
                    // Each day's label comes from comparing it with currentDay; with currentDay 3
                    // and claimed 0, days 1 and 2 show already claimed, day 3 shows a black claim
                    // label, and days 4 and 5 show a grey claimable label.
                    if (b + 1 < this.currentDay) {
                        g.setColor(0x809278);
                        g.drawString("已领过", 133, y, 20);
                    } else if (b + 1 > this.currentDay) {
                        g.setColor(0x809278);
                        g.drawString("可领取", 133, y, 20);
                    } else if (b + 1 == this.currentDay) {
                        if (this.claimed == 0) {
                            g.setColor(0);
                            g.drawString("领取", 133, y, 20);
                        } else {
                            g.setColor(0x809278);
                            g.drawString("已领过", 133, y, 20);
                        }
                    }

                    y += 26;
                }

                GameScreen.instance.drawLeftArrow(g, 94, 304);
                GameScreen.instance.drawRightArrow(g, 130, 304);
                GraphicsHelper.drawImageRegion(g, this.game.overlayImage, 0, 0, 24, 11, 12, 306);
                GraphicsHelper.drawImageRegion(g, this.game.overlayImage, 0, 11, 24, 11, 204, 306);
                break;
        }

        // The popup is drawn last so it covers the list.
        if (!this.popupShown) {
            return;
        }

        if ((this.popupType == 1) || (this.popupType == 2)) {
            GraphicsHelper.drawDialog(g, this.option);
        } else if (this.popupType == 0) {
            GraphicsHelper.drawPanel(g);
        }
    }


    /**
     * Reads this frame's input; the popup branch comes first, so no tab or list input is handled
     * while a popup is open.
     */
    public final boolean update() {
        if (this.popupShown) {
            if (this.popupType == 0) {
                // A text panel closes on any key or tap and consumes the frame.
                if ((GameScreen.instance.keyState != 0) || (GameScreen.isScreenTapped())) {
                    this.popupShown = false;
                }
                return false;
            }
            if (this.popupType == 1) {
                boolean confirmed = false;
                // Two button rows are hit-tested: tapping an unselected row selects it, and
                // tapping the already selected row confirms it.
                for (int i = 0; i < 2; i++) {
                    if (!GameScreen.isPointerIn(67, GraphicsHelper.getButtonTop() + i * (GraphicsHelper.fontHeight() + 2), 226, GraphicsHelper.fontHeight() + 2, false)) {
                        continue;
                    }
                    if (this.option != i) this.option = i;
                    else {
                        confirmed = true;
                    }
                }

                // Flags 4096 and 32768 swap the button, 262144 closes with no action, and 131072,
                // 65536 or a confirming tap accept the current button.
                if ((GameEngine.hasFlag(4096)) || (GameEngine.hasFlag(32768))) {
                    this.option ^= 1;
                } else if (GameEngine.hasFlag(262144)) {
                    this.popupShown = false;
                } else if ((confirmed) || (GameEngine.hasFlag(131072)) || (GameEngine.hasFlag(65536))) {
                    this.popupShown = false;
                    if (this.option == 0) {
                        // The first button starts a move to the reward target and moves the game
                        // cursor to its kind and level; selected still points at the entry whose
                        // details are open.
                        NamedRecord reward = this.activities[this.selected].rewardInfo;
                        if (reward.code != -1) {
                            this.game.startMove(reward.code, reward.kind, reward.level);
                            this.game.chestOpen = true;
                            this.game.cursorRow = reward.kind;
                            this.game.cursorCol = reward.level;
                        }
                        return true;
                    }
                }
            } else if (this.popupType == 2) {
                if ((GameEngine.hasFlag(4096)) || (GameEngine.hasFlag(32768))) {
                    this.option ^= 1;
                } else if (GameEngine.hasFlag(262144)) {
                    this.popupShown = false;
                } else if ((GameEngine.hasFlag(131072)) || (GameEngine.hasFlag(65536))) {
                    this.popupShown = false;
                    if (this.option == 0) {
                        GameEngine.instance.initRanks();
                        return true;
                    }
                }
            }
            return false;
        }

        // 标签切换：每日活动 或 连续登录
        for (int i = 0; i < 2; i++) {
            // Tab hit boxes are 43x13 at x 12 and 68; a new tab resets the selection and requests
            // its data (1 for daily, 2 for login), and receive sets the tab once the reply
            // arrives.
            if (GameScreen.isPointerIn(12 + i * 56, 32, 43, 13, false)) {
                if (this.tab != i) {
                    this.tab = i;
                    this.selected = 0;
                    this.scrollTop = 0;
                    if (this.tab == 0) {
                        this.game.sendSelect(1);
                        this.game.showFlaggedMessage("请等待..", true);
                    } else if (this.tab == 1) {
                        this.game.sendSelect(2);
                        this.game.showFlaggedMessage("请等待..", true);
                    }
                }
            }

        }

        // Flags 2 and 4 jump to tab 0 and tab 1 with the same reset and request as a tap.
        if (GameEngine.hasFlag(2)) {
            if (this.tab != 0) {
                this.tab = 0;
                this.selected = 0;
                this.scrollTop = 0;

                this.game.sendSelect(1);
                this.game.showFlaggedMessage("请等待..", true);
            }
        } else if (GameEngine.hasFlag(4)) {
            if (this.tab != 1) {
                this.tab = 1;
                this.selected = 0;
                this.scrollTop = 0;

                this.game.sendSelect(2);
                this.game.showFlaggedMessage("请等待..", true);
            }
        }

        boolean touched;
        int b;
        if (this.tab == 0) {
            if (this.activities != null) {
                touched = false;
                // Row hit-testing is capped at min(length, 8) rows.
                b = ((this.activities.length < 8) ? this.activities.length : 8);
                for (int i = this.scrollTop; i < b; i++) {
                    if (!GameScreen.isPointerIn(0, 82 + i * 26, 240, GraphicsHelper.fontHeight() + 2, false)) {
                        continue;
                    }
                    if (this.selected - this.scrollTop != i) this.selected = (i + this.scrollTop);
                    else {
                        touched = true;
                    }
                }
                // Checks run in order: up (flag 4096 or the left arrow at 94,304), then down (flag
                // 32768 or the right arrow at 130,304), then open details, then flag 262144, which
                // returns true.
                if ((!GameEngine.hasFlag(4096)) && (!GameScreen.isPointerIn(94, 304, 20, 12, false))) {
                    if ((!GameEngine.hasFlag(32768)) && (!GameScreen.isPointerIn(130, 304, 20, 12, false))) {
                        if ((!touched) && (!GameEngine.hasFlag(65536)) && (!GameEngine.hasFlag(131072))) {
                            if (GameEngine.hasFlag(262144)) return true;
                        } else {
                            int i = this.selected;

                            // 显示活动详情
                            updatTodayActivity(i);
                        }
                    } else {
                        // Moving down scrolls once selected reaches scrollTop + 8 and wraps to the
                        // top after the last entry; for example 10 entries at selected 7 and
                        // scrollTop 0 become selected 8 and scrollTop 1.
                        if (this.selected < this.activities.length - 1) {
                            this.selected += 1;
                            if (this.selected >= this.scrollTop + 8)
                                this.scrollTop += 1;
                        } else {
                            this.selected = 0;
                            this.scrollTop = 0;
                        }
                    }
                } else if (this.selected > 0) {
                    // Moving up scrolls when the selection passes above scrollTop.
                    this.selected -= 1;
                    if (this.scrollTop > this.selected)
                        this.scrollTop -= 1;
                } else {
                    // Wrapping up to the last entry scrolls so it sits on the bottom row; 12
                    // entries give selected 11 and scrollTop 4, and fewer than 8 entries keep
                    // scrollTop 0.
                    this.selected = (this.activities.length - 1);
                    this.scrollTop = ((8 > this.activities.length) ? 0 : (this.activities.length - 8));
                }
            }

        } else if (this.tab == 1) {
            touched = false;
            // The login tab has five fixed rows, so touch hits map straight to selected.
            for (int i = 0; i < 5; i++) {
                if (!GameScreen.isPointerIn(0, 82 + i * 26, 240, GraphicsHelper.fontHeight() + 2, false)) continue;
                if (this.selected != i) this.selected = i;
                else {
                    touched = true;
                }
            }

            if (GameEngine.hasFlag(32768)) {
                if (this.selected < 4) this.selected += 1;
                else
                    this.selected = 0;
            } else if (GameEngine.hasFlag(4096)) {
                if (this.selected > 0) this.selected -= 1;
                else
                    this.selected = 4;
            } else if ((touched) || (GameEngine.hasFlag(65536)) || (GameEngine.hasFlag(131072))) {
                // Only today's row can be claimed, and only while claimed is 0; request 3 is
                // followed by request 2, the same request a tab switch uses to reload the login
                // data.
                if ((this.selected + 1 == this.currentDay) && (this.claimed == 0)) {
                    this.game.sendSelect(3);
                    this.game.sendSelect(2);
                } else {
                    showMessage("不能领取!");
                    return false;
                }
            } else if (GameEngine.hasFlag(262144)) {
                return true;
            }

        }
        return false;
    }


    /**
     * Joins title, time, npc and reward with "|" into one detail text; a reward code of -1 opens a
     * plain panel, and any other code opens a two-button dialog with the first button highlighted.
     */
    private void updatTodayActivity(int i) {
        // 显示活动详情
        GraphicsHelper.printLine(new StringBuffer().append("godetail ").append(i).toString());
        GraphicsHelper.printLine(new StringBuffer().append("exittip goDetail index = ").append(i).toString());

        ActivityEntry entry;
        entry = this.activities[i];

        StringBuffer buf = new StringBuffer();
        buf.append(entry.title);
        buf.append("|");
        buf.append("活动时间:");
        buf.append(entry.time);
        buf.append("|");
        buf.append("活动npc:");
        buf.append(entry.npc);
        buf.append("|");
        buf.append("活动奖励:");
        buf.append(entry.reward);

        this.popupShown = true;

        if ((entry.rewardInfo).code == -1) {
            this.popupType = 0;
            GraphicsHelper.showPanel(buf.toString());
        } else {
            this.popupType = 1;
            this.option = 0;
            GraphicsHelper.showButtonDialog(buf.toString(), new String[]{
                    "寻路", "取消"});
        }
    }

    /**
     * The first byte picks the mode, and p walks the buffer, so the field order below must match
     * the sender exactly.
     */
    public final void receive(byte[] d) {
        byte mode;
        int p = 0;
        switch (mode = d[(p++)]) {
            case 1:

                // Each string is a little-endian short byte length followed by that many bytes; p
                // moves past both.
                short len = GraphicsHelper.readShortLE(d, p);
                p += 2;
                this.message = GraphicsHelper.readString(d, p, len);
                p += len;

                // The count is a signed byte, so 0 or any value of 128 and above reads as zero or
                // negative and leaves activities null.
                byte count = d[p];
                p++;
                if (count > 0) {
                    this.activities = new ActivityEntry[count];

                    // Each entry holds five length-prefixed strings, then a little-endian short
                    // code and the bytes kind and level; an entry whose five strings are empty
                    // takes 5 * 2 + 4 = 14 bytes.
                    for (int i = 0; i < count; i++) {
                        ActivityEntry entry = new ActivityEntry(this);
                        len = GraphicsHelper.readShortLE(d, p);
                        p += 2;
                        entry.name = GraphicsHelper.readString(d, p, len);
                        p += len;

                        len = GraphicsHelper.readShortLE(d, p);
                        p += 2;
                        entry.title = GraphicsHelper.readString(d, p, len);
                        p += len;

                        len = GraphicsHelper.readShortLE(d, p);
                        p += 2;
                        entry.time = GraphicsHelper.readString(d, p, len);
                        p += len;

                        len = GraphicsHelper.readShortLE(d, p);
                        p += 2;
                        entry.npc = GraphicsHelper.readString(d, p, len);
                        p += len;

                        len = GraphicsHelper.readShortLE(d, p);
                        p += 2;
                        entry.reward = GraphicsHelper.readString(d, p, len);
                        p += len;

                        NamedRecord reward = new NamedRecord();
                        reward.code = GraphicsHelper.readShortLE(d, p);
                        p += 2;
                        reward.kind = d[(p++)];
                        reward.level = d[(p++)];
                        entry.rewardInfo = reward;

                        this.activities[i] = entry;
                    }
                } else {
                    this.activities = null;
                }
                // Showing the daily tab and hiding the wait message completes the request that a
                // tab switch started.
                this.tab = 0; // 加载完每日活动后，恢复到每日标签
                this.game.hideMessage();
                return;
            case 2:
                // Mode 2 reads fixed offsets: the day at byte 1 and the claimed flag at byte 2.
                this.currentDay = d[1];
                this.claimed = d[2];
                this.tab = 1; // 加载完连续登录后，切换到连续登录标签
                this.game.hideMessage();
                break;
            case 3:
                // Mode 3 reads a little-endian length at offset 1 and the text starting at offset
                // 3, then shows it as a text panel.
                showMessage(GraphicsHelper.readString(d, 3, GraphicsHelper.readShortLE(d, 1)));
        }
    }


    /**
     * Opens a text panel popup that update closes on the next key or tap.
     */
    private void showMessage(String s) {
        this.popupShown = true;
        GraphicsHelper.showPanel(s);
        this.popupType = 0;
    }
}
