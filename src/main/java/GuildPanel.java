/*
 * Drives a guild screen as a state machine. The load methods parse server byte packets into text
 * fields and into a shared array of up to 20 entries, and they pick the state. update() polls
 * input flags on each call and acts on the current state and its popup subState, and render()
 * draws the same state. State 1 shows guild info, 2 a paged list whose entry ids feed view and
 * apply requests, 3 an applicant list, 4 and 6 a member list (6 being rank-adjust mode), and 5 the
 * management menu. The fields selected, scrollOffset, cursor and subState are shared by all
 * states, so the list loaders reset selected and scrollOffset. A tip dialog flagged by tipShown
 * overrides every state: update handles only the dialog while it is up, and render draws it last,
 * on top.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Has no timer of its own: all work happens when the owner calls update() and render(), and in the
 * load and handle methods, which take raw packet bytes.
 */
public final class GuildPanel {
    /**
     * Indexed by rank code minus one, so rank 1 prints 帮主 and rank 6 prints 帮众; drawAdjustPanel
     * and the member list both use this mapping.
     */
    private static String[] rankNames = {"帮主", "副帮主", "堂主", "香主", "精英", "帮众"};

    /**
     * Indexed by subRank. Slot 0 is empty, so a rank with subRank 0 prints only the rank name,
     * while subRanks 1 to 4 add a hall prefix; for example, subRank 3 with rank 3 gives 试炼堂堂主.
     */
    private static String[] hallNames = {"", "兵器堂", "百草堂", "试炼堂", "守御堂"};

    /** 帮众晋降选项名称 */
    private static String[] promoteNames = {"升至本堂帮众", "降为普通帮众"};
    /**
     * Entry storage shared by every list state. The first loader allocates it once with 20 slots
     * and later loaders reuse it. clampMemberCount caps counts to its length, and a count of
     * exactly 20 is what enables the next-page control.
     */
    private Button[] members;
    /**
     * Number of valid slots at the front of members; slots from this index on are stale or null.
     */
    private int memberCount = 0;
    private GameEngine canvas;
    private Image infoImage;
    /**
     * Page number of the current list, read from byte 1 of the list packets. Paging sends level
     * minus or plus one, and a level above 1 enables the previous-page arrow.
     */
    private int level;
    /**
     * Screen mode: 0 before any load (update and render then handle only the tip dialog), 1 info,
     * 2 paged list, 3 applicants, 4 and 6 members, 5 management menu.
     */
    private int state;
    private String guildName;
    /**
     * Popup layer inside the current state, with 0 meaning the base view. Its values mean
     * different popups per state; in state 4 or 6, for example, 2 is the rank menu and 5 the
     * player info view.
     */
    private byte subState;
    private String leaderName;
    private String slogan;
    private String announcement;
    /**
     * Absolute index into members of the highlighted row, not a screen row. It becomes -1 when the
     * last applicant is removed, which the confirm guards and the applicant renderer check.
     */
    private byte selected;
    /**
     * Highlighted row inside the open popup; each popup resets it to 0 when opened and clamps it
     * to its own row count.
     */
    private byte cursor;
    /**
     * Set when any management menu item is confirmed. While it is set, the 262144 flag in the
     * applicant list returns to the management menu instead of closing the panel.
     */
    private boolean hasActed;
    /**
     * Highlighted row in the state 5 menu, kept below the row count for the viewer's type code.
     */
    private byte menuIndex;
    /**
     * Index of the first visible list row. At most nine rows show, and key movement keeps selected
     * between scrollOffset and scrollOffset plus 8.
     */
    private byte scrollOffset;
    /**
     * Guild level shown on the info screen and in the detail popup, read as a signed byte.
     */
    private byte rankLevel;
    private int ranking;
    private short score;
    /**
     * Created on first use when a time popup opens and kept afterwards; drawTimePanel reads its
     * value, so that panel can only be shown after creation.
     */
    private NumberKeypad hourPicker;
    private int activity;
    /**
     * Highlighted button, 0 or 1, in the tip dialog; reset to 0 when the transfer dialog opens.
     */
    private int confirmIndex;

    /**
     * 帮主传位说明文字
     */
    private static String introText = "您可以将帮主之位传给帮派的副帮主，传位功能将于24小时后自动生效，24小时内您可以随时撤消传位操作或退出帮派";

    /**
     * 传位成功提示
     */
    private static String successTip = "传位成功，24小时内您可以随时撤消传位操作";

    /**
     * 撤消传位提示
     */
    private static String revokeTip = "已撤消传位状态";

    /**
     * 按钮标签
     */
    private static String[] actionLabels = {"立即传位", "撤消传位", "关闭"};
    /**
     * True for the leader transfer dialog, which needs a button choice; false for plain tips from
     * showTip, which any screen tap closes.
     */
    private boolean leaderTipMode;
    /**
     * While true, update only drives the dialog and returns false, and render draws the dialog
     * over the current state.
     */
    private boolean tipShown;
    /**
     * Starts in state 0, so nothing but a tip dialog is drawn or handled until a load method or a
     * state setter runs.
     */
    public GuildPanel(GameEngine canvas) {
        this.canvas = canvas;
        infoImage = GraphicsHelper.loadImage("/res/pic/bpinfo.png");
        hasActed = false;
        state = 0;
    }

    /**
     * Parses a paged list packet and enters state 2. Byte 1 is the page and byte 2 the entry
     * count. Each entry is a 4-byte id, a 2-byte name length, the name bytes, a 4-byte
     * contribution, then unsigned rank and subRank bytes. An entry with a 6-byte name takes
     * 4+2+6+4+1+1 = 18 bytes, so the first entry starts at offset 3 and the second at 21.
     */
    public final void loadFullInfo(byte[] data) {
        // After the two increments offset is 3, just past the page and count bytes.
        int offset = 1;
        offset++;
        level = data[1];
        // The array must exist before clampMemberCount runs, because that method reads
        // members.length.
        if (members == null) {
            members = new Button[20];
        }
        offset++;
        // data[2] is a signed byte, so a count byte of 200 reads as -56 and clamps to 0, while a
        // count of 25 clamps to 20; entries past the clamp are not parsed.
        this.memberCount = clampMemberCount(data[2]);
        for (int index = 0; index < this.memberCount; index++) {
            Button button;
            (button = new Button()).id = GraphicsHelper.readIntLE(data, offset);
            offset += 4;
            short length = GraphicsHelper.readShortLE(data, offset);
            offset += 2;
            button.name = GraphicsHelper.readString(data, offset, length);
            offset += length;
            button.contribution = GraphicsHelper.readIntLE(data, offset);
            offset += 4;
            button.rank = GraphicsHelper.readUnsignedByte(data, offset);
            offset++;
            button.subRank = GraphicsHelper.readUnsignedByte(data, offset);
            offset++;
            members[index] = button;
        }
        // Selection returns to the first row so an index left from the previous list cannot point
        // past the new count.
        scrollOffset = 0;
        selected = 0;
        state = 2;
    }

    /**
     * Parses the guild info packet and enters state 1. Bytes 0 to 5 are not read, the name length
     * sits at offset 6, and each text is a 2-byte length followed by that many bytes. After the
     * two names come a signed level byte, a 2-byte ranking, a 2-byte score, a 4-byte activity, the
     * announcement and the slogan. With a 4-byte guild name, the leader length is read at 12 and
     * its text at 14.
     */
    public final void loadBaseInfo(byte[] data) {
        short nameLength = GraphicsHelper.readShortLE(data, 6);
        guildName = GraphicsHelper.readString(data, 8, nameLength);
        int offset = nameLength + 8;
        short leaderLength = GraphicsHelper.readShortLE(data, offset);
        leaderName = GraphicsHelper.readString(data, offset + 2, leaderLength);
        int pos = offset + 2 + leaderLength;
        // The post-increment reads the level byte and leaves pos on the ranking field.
        rankLevel = data[pos++];
        ranking = GraphicsHelper.readShortLE(data, pos);
        pos += 2;
        score = GraphicsHelper.readShortLE(data, pos);
        pos += 2;
        activity = GraphicsHelper.readIntLE(data, pos);
        pos += 4;
        short announceLength = GraphicsHelper.readShortLE(data, pos);
        pos += 2;
        announcement = GraphicsHelper.readString(data, pos, announceLength);
        int pos2 = pos + announceLength;
        short sloganLength = GraphicsHelper.readShortLE(data, pos2);
        pos2 += 2;
        slogan = GraphicsHelper.readString(data, pos2, sloganLength);
        // Only state is set here; subState keeps its previous value.
        state = 1;
    }

    /**
     * 从成员列表中移除当前选中的成员，后续成员前移，selected 安全钳位。
     * 调用前须确保 memberCount > 0。
     */
    private void removeSelectedMember() {
        members[this.selected] = null;
        for (int index = this.selected; index < memberCount - 1; index++) {
            members[index] = members[index + 1];
        }
        // Clearing the old last slot drops the second reference that the shift left behind.
        members[memberCount - 1] = null;
        memberCount--;
        if (memberCount == 0) {
            this.selected = -1;
        } else if (this.selected >= memberCount) {
            this.selected = (byte) (memberCount - 1);
        }
    }

    /**
     * 任命操作所需的职位等级。
     *
     * @param index 菜单索引
     * @return 该位价对应的职位代码
     */
    private static int getRequiredLevel(int index) {
        if (index == 0) {
            return 2;
        } else if (index > 0 && index <= 4) {
            return 3;
        } else if (index >= 5 && index <= 8) {
            return 4;
        } else {
            return 6;
        }
    }

    /**
     * Processes one frame of input and returns true only when the caller should close the panel.
     * That happens on flag 262144 in the base view of states 2, 4, 5 and 6, on 262144 or 131072 in
     * the base view of state 1, and on 262144 in state 3 when hasActed is false. Row taps are
     * tested first, then flags in a fixed else-if order, so only the first matching flag takes
     * effect.
     */
    public final boolean update() {
        if (tipShown) {
            GuildPanel panel = this;
            int tapped = 0;
            // Two dialog button rows are stacked from getButtonTop, each fontHeight+2 tall.
            // Tapping the highlighted row confirms; tapping the other row only moves the
            // highlight.
            for (int i = 0; i < 2; i++) {
                if (GameScreen.isPointerIn(67, GraphicsHelper.getButtonTop() + (GraphicsHelper.fontHeight() + 2) * i, 226, GraphicsHelper.fontHeight() + 2, false)) {
                    if (panel.confirmIndex == i) {
                        tapped = 1;
                    } else {
                        panel.confirmIndex = i;
                    }
                }
            }
            int closeFlag;
            // A plain tip closes on any screen tap; the transfer dialog ignores general taps so
            // that only its buttons decide.
            if (!panel.leaderTipMode && GameScreen.isScreenTapped()) {
                closeFlag = 1;
            } else if (GameEngine.hasFlag(4096)) {
                // confirmIndex stays within 0 and 1: flag 4096 steps down to 0, and 32768 only
                // steps from 0 to 1.
                if (panel.confirmIndex > 0) {
                    panel.confirmIndex--;
                }
                closeFlag = 0;
            } else if (GameEngine.hasFlag(32768)) {
                if (panel.confirmIndex == 0) {
                    panel.confirmIndex++;
                }
                closeFlag = 0;
            } else if (tapped != 0 || GameEngine.hasFlag(131072) || GameEngine.hasFlag(65536)) {
                if (panel.leaderTipMode) {
                    // Only the first button of the transfer dialog, opened from the management
                    // menu, sends a request, and it passes the current retire state. The same call
                    // therefore both starts and revokes a transfer, matching the button label
                    // chosen from that state; handleTip flips the stored state when it handles the
                    // reply.
                    if (panel.state == 5 && panel.confirmIndex == 0) {
                        GameEngine.sendGuildTransfer(GameEngine.getGameData().getRetireState());
                    }
                }
                closeFlag = 1;
            } else if (GameEngine.hasFlag(262144)) {
                // Flag 262144 dismisses either dialog without sending anything.
                closeFlag = 1;
            } else {
                closeFlag = 0;
            }
            if ((closeFlag) != 0) {
                tipShown = false;
            }
            // Returning false here keeps the panel open while any dialog is up.
            return false;
        }
        // Info screen: subState 0 is the plain view, 1 a three-row edit menu, and 2 the hour
        // entry.
        if (state == 1) {
            GuildPanel panel = this;
            if (subState == 0) {
                if (GameEngine.hasFlag(131072)) {
                    return true;
                } else if (GameEngine.hasFlag(262144)) {
                    return true;
                }
            } else if (panel.subState == 1) {
                // The cursor is clamped to 0..2 for the three rows drawn in render: announcement,
                // activity time and chat room.
                if (GameEngine.hasFlag(4096)) {
                    if (panel.cursor > 0) {
                        panel.cursor--;
                    }
                } else if (GameEngine.hasFlag(32768)) {
                    if (panel.cursor < 2) {
                        panel.cursor++;
                    }
                } else if (GameEngine.hasFlag(131072) || GameEngine.hasFlag(65536)) {
                    // subState drops to 0 before the branch, so rows 0 and 2 close the menu and
                    // row 1 then switches to the hour entry. Row 2 has no action here.
                    panel.subState = 0;
                    if (panel.cursor == 0) {
                        // Tip screen 22 is the same screen the management menu opens for its
                        // 变更帮派公告 row.
                        GameScreen.instance.showTipScreen(22);
                    } else if (panel.cursor == 1) {
                        panel.subState = 2;
                        if (panel.hourPicker == null) {
                            panel.hourPicker = new NumberKeypad(panel.canvas);
                        }
                        // The limit is set again on each opening; the prompt drawn by
                        // drawTimePanel reads 0-23.
                        panel.hourPicker.setMaxValue(24);
                    }
                } else if (GameEngine.hasFlag(262144)) {
                    panel.subState = 0;
                }
            } else if (panel.subState == 2) {
                if (GameEngine.hasFlag(131072) || GameEngine.hasFlag(65536)) {
                    // Confirm sends the picker's value and returns to the plain view. Any frame
                    // without confirm or back goes to the picker as keypad input.
                    GameEngine.sendGuildActivityHour(panel.hourPicker.getValue());
                    panel.subState = 0;
                } else if (GameEngine.hasFlag(262144)) {
                    panel.subState = 0;
                } else {
                    panel.hourPicker.handleKeypadInput();
                }
            }
            return false;
        }
        // Paged list: subState 0 browses, 1 is the view/apply popup, and 2 is the detail popup
        // that loadInfoLite opens.
        if (state == 2) {
            GuildPanel panel = this;
            if (subState == 0) {
                GameScreen.instance.checkBottomButton();
                int tapped = 0;
                byte menuIdx2 = 0;
                // Only rows that hold an entry are hit-tested, min(9, memberCount - scrollOffset).
                // For example, 12 entries scrolled by 5 give 7 rows, 26 px apart from y 65.
                while (menuIdx2 < (9 < panel.memberCount - panel.scrollOffset ? 9 : panel.memberCount - panel.scrollOffset)) {
                    if (GameScreen.isPointerIn(0, 65 + menuIdx2 * 26, 240, 18, false)) {
                        if (panel.selected - panel.scrollOffset == menuIdx2) {
                            tapped = 1;
                        } else {
                            // The first tap on a row selects it; a second tap on the same row
                            // counts as confirm.
                            panel.selected = (byte) (menuIdx2 + panel.scrollOffset);
                        }
                    }
                    menuIdx2++;
                }
                // Moving up scrolls by one when selected leaves the top of the window.
                if (GameScreen.isPointerIn(77, 306, 22, 11, false) || GameEngine.hasFlag(4096)) {
                    if (panel.selected > 0) {
                        panel.selected--;
                        if (panel.scrollOffset > panel.selected) {
                            panel.scrollOffset--;
                        }
                    }
                } else if (GameScreen.isPointerIn(146, 306, 22, 11, false) || GameEngine.hasFlag(32768)) {
                    if (panel.selected < panel.memberCount - 1) {
                        panel.selected++;
                        // The window holds rows scrollOffset..scrollOffset+8. With scrollOffset 0,
                        // moving selected from 8 to 9 gives 0+8 < 9, so the list scrolls by one.
                        if (panel.scrollOffset + 8 < panel.selected) {
                            panel.scrollOffset++;
                        }
                    }
                } else if (GameScreen.isPointerIn(56, 300, 11, 19, false) || GameEngine.hasFlag(8192)) {
                    // Paging only sends a request; the list changes when the next list packet is
                    // loaded.
                    if (panel.level > 1) {
                        GameEngine.sendGuildListPage(panel.level - 1);
                    }
                } else if (GameScreen.isPointerIn(176, 300, 11, 19, false) || GameEngine.hasFlag(16384)) {
                    // A next page is offered only when this page is full at 20 entries, the array
                    // size.
                    if (panel.memberCount == 20) {
                        GameEngine.sendGuildListPage(panel.level + 1);
                    }
                } else if (tapped != 0 || GameEngine.hasFlag(131072) || GameEngine.hasFlag(65536)) {
                    // The bounds check stops the popup on an empty page, where selected 0 is not
                    // below memberCount 0.
                    if (panel.selected >= 0 && panel.selected < panel.memberCount) {
                        panel.subState = 1;
                        panel.cursor = 0;
                    }
                } else if (GameEngine.hasFlag(262144)) {
                    return true;
                }
            } else if (panel.subState == 1) {
                if (GameEngine.hasFlag(4096)) {
                    if (panel.cursor > 0) {
                        panel.cursor--;
                    }
                } else if (GameEngine.hasFlag(32768)) {
                    // Two rows: cursor 0 views the entry and cursor 1 applies; this check caps the
                    // cursor at 1.
                    if (panel.cursor <= 0) {
                        panel.cursor++;
                    }
                } else if (GameEngine.hasFlag(131072) || GameEngine.hasFlag(65536)) {
                    if (panel.cursor == 0) {
                        // Both actions pass the selected entry's id and then close the popup.
                        GameEngine.sendViewGuild(panel.members[panel.selected].id);
                    } else {
                        GameEngine.sendGuildApply(panel.members[panel.selected].id);
                    }
                    panel.subState = 0;
                } else if (GameEngine.hasFlag(262144)) {
                    panel.subState = 0;
                }
            } else if (panel.subState == 2) {
                // Detail popup: confirm applies to the selected entry, and back just closes it.
                if (GameEngine.hasFlag(131072) || GameEngine.hasFlag(65536)) {
                    GameEngine.sendGuildApply(panel.members[panel.selected].id);
                    panel.subState = 0;
                } else if (GameEngine.hasFlag(262144)) {
                    panel.subState = 0;
                }
            }
            return false;
        }
        // Applicant list: browsing here uses keys only, and confirm opens the five-row action menu
        // drawn by drawRecruitPanel.
        if (state == 3) {
            GuildPanel panel = this;
            if (subState == 0) {
                if (GameEngine.hasFlag(4096)) {
                    if (panel.selected > 0) {
                        panel.selected--;
                        if (panel.scrollOffset > panel.selected) {
                            panel.scrollOffset--;
                        }
                    }
                } else if (GameEngine.hasFlag(32768)) {
                    if (panel.selected < panel.memberCount - 1) {
                        panel.selected++;
                        if (panel.scrollOffset + 8 < panel.selected) {
                            panel.scrollOffset++;
                        }
                    }
                } else if (GameEngine.hasFlag(131072) || GameEngine.hasFlag(65536)) {
                    // Guards against selected being -1 after the last applicant has been removed.
                    if (panel.selected >= 0 && panel.selected < panel.memberCount) {
                        panel.subState = 1;
                        panel.cursor = 0;
                    }
                } else if (GameEngine.hasFlag(262144)) {
                    // Without a prior management action, back closes the panel; after one, it
                    // returns to the state 5 menu.
                    if (!panel.hasActed) {
                        return true;
                    }
                    panel.state = 5;
                }
            } else if (panel.subState == 1) {
                if (GameEngine.hasFlag(4096)) {
                    if (panel.cursor > 0) {
                        panel.cursor--;
                    }
                } else if (GameEngine.hasFlag(32768)) {
                    // Five rows: view info, accept, reject, add friend, send mail.
                    if (panel.cursor < 4) {
                        panel.cursor++;
                    }
                } else if (GameEngine.hasFlag(131072) || GameEngine.hasFlag(65536)) {
                    // Resetting subState first closes the menu for every row; row 0 then switches
                    // to the info view instead.
                    panel.subState = 0;
                    if (panel.cursor == 0) {
                        // Sends the info query and starts PlayerInfoPanel with the name. subState
                        // 2 keeps forwarding update to that panel until it returns true, and then
                        // the action menu reopens.
                        panel.canvas.sendInfoQuery(2, panel.members[panel.selected].id);
                        PlayerInfoPanel.getInstance(panel.canvas).startQuery(panel.members[panel.selected].name);
                        panel.subState = 2;
                    } else if (panel.cursor == 1) {
                        // Accept sends answer 1 and reject sends answer 0. The entry is removed
                        // from the local list at once, and removeSelectedMember keeps selected
                        // inside the shortened list.
                        GameEngine.sendGuildAnswerApplicant(panel.members[panel.selected].id, 1);
                        panel.removeSelectedMember();
                    } else if (panel.cursor == 2) {
                        GameEngine.sendGuildAnswerApplicant(panel.members[panel.selected].id, 0);
                        panel.removeSelectedMember();
                    } else if (panel.cursor == 3) {
                        GameEngine.sendAddFriend(panel.members[panel.selected].id);
                    } else if (panel.cursor == 4) {
                        GameScreen.instance.showTextInput(panel.members[panel.selected].id, panel.members[panel.selected].name);
                    }
                } else if (GameEngine.hasFlag(262144)) {
                    panel.subState = 0;
                }
            } else if (panel.subState == 2 && PlayerInfoPanel.getInstance(panel.canvas).update()) {
                panel.subState = 1;
            }
            return false;
        }
        // Member list: state 4 opens a contact menu on confirm, while state 6 opens rank popups
        // instead.
        if (state == 4 || state == 6) {
            GuildPanel panel = this;
            if (subState == 0) {
                int tapped = 0;
                int menuIdx2 = 0;
                while (menuIdx2 < (9 < panel.memberCount ? 9 : panel.memberCount)) {
                    // Row hit areas match the list rows drawn by drawMemberPanel, 26 px apart from
                    // y 65.
                    if (GameScreen.isPointerIn(0, 65 + menuIdx2 * 26, 240, 18, false)) {
                        if (panel.selected - panel.scrollOffset == menuIdx2) {
                            tapped = 1;
                        } else {
                            panel.selected = (byte) (menuIdx2 + panel.scrollOffset);
                        }
                    }
                    menuIdx2++;
                }
                if (GameScreen.isPointerIn(78, 306, 20, 12, false) || GameEngine.hasFlag(4096)) {
                    if (panel.selected > 0) {
                        panel.selected--;
                        if (panel.scrollOffset > panel.selected) {
                            panel.scrollOffset--;
                        }
                    }
                } else if (GameScreen.isPointerIn(146, 306, 20, 12, false) || GameEngine.hasFlag(32768)) {
                    if (panel.selected < panel.memberCount - 1) {
                        panel.selected++;
                        if (panel.scrollOffset + 8 < panel.selected) {
                            panel.scrollOffset++;
                        }
                    }
                } else if (GameScreen.isPointerIn(56, 302, 12, 18, false) || GameEngine.hasFlag(8192)) {
                    // Pages for this list are requested with sendReadDataTeam(page, 0).
                    if (panel.level > 1) {
                        panel.canvas.sendReadDataTeam(panel.level - 1, 0);
                    }
                } else if (GameScreen.isPointerIn(174, 302, 12, 18, false) || GameEngine.hasFlag(16384)) {
                    if (panel.memberCount == 20) {
                        panel.canvas.sendReadDataTeam(panel.level + 1, 0);
                    }
                } else if (tapped != 0 || GameEngine.hasFlag(131072) || GameEngine.hasFlag(65536)) {
                    // In rank-adjust mode a popup opens only when the viewer's type code is lower
                    // than the target's rank code, that is, earlier in rankNames. Types 1 and 2
                    // get the full adjust menu. Type 3 can act only on rank-6 members whose
                    // subRank is 0 or equals the viewer's tier; at tier 2, subRank 0 or 2 opens
                    // the popup but 3 does not.
                    if (panel.state == 6) {
                        if (GameEngine.getGameData().getTypeCode() < panel.members[panel.selected].rank) {
                            if (GameEngine.getGameData().getTypeCode() == 1 || GameEngine.getGameData().getTypeCode() == 2) {
                                panel.subState = 2;
                                panel.cursor = 0;
                            } else if (GameEngine.getGameData().getTypeCode() == 3) {
                                if (panel.members[panel.selected].rank == 6) {
                                    if (panel.members[panel.selected].subRank == GameEngine.getGameData().tier || panel.members[panel.selected].subRank == 0) {
                                        panel.subState = 4;
                                        panel.cursor = 0;
                                    }
                                }
                            }
                        }
                    } else if (panel.members[panel.selected].id != GameEngine.getGameData().id) {
                        panel.subState = 1;
                        panel.cursor = 0;
                    }
                } else if (GameEngine.hasFlag(262144)) {
                    return true;
                }
            } else if (panel.subState == 1) {
                int tapped = 0;
                int menuIdx;
                // Type codes 1 and 2 get a fourth row, expel, matching the menu drawn in
                // drawMemberPanel.
                if (GameEngine.getGameData().getTypeCode() != 1 && GameEngine.getGameData().getTypeCode() != 2) {
                    menuIdx = 3;
                } else {
                    menuIdx = 4;
                }
                for (int i = 0; i < menuIdx; i++) {
                    // Tap rows are 19 px apart from y 132.
                    if (GameScreen.isPointerIn(86, 132 + i * 19, 68, 18, false)) {
                        if (panel.cursor == i) {
                            tapped = 1;
                        } else {
                            panel.cursor = (byte) i;
                        }
                    }
                }
                if (GameEngine.hasFlag(4096)) {
                    if (panel.cursor > 0) {
                        panel.cursor--;
                    }
                } else if (GameEngine.hasFlag(32768)) {
                    if (panel.cursor < menuIdx - 1) {
                        panel.cursor++;
                    }
                } else if (tapped != 0 || GameEngine.hasFlag(131072) || GameEngine.hasFlag(65536)) {
                    // Row 0 opens player info (subState 5), row 1 adds a friend, row 2 sends mail,
                    // and row 3 opens the expel confirmation with cursor 0, so 否 is highlighted
                    // first.
                    if (panel.cursor == 0) {
                        panel.canvas.sendInfoQuery(2, panel.members[panel.selected].id);
                        PlayerInfoPanel.getInstance(panel.canvas).startQuery(panel.members[panel.selected].name);
                        panel.subState = 5;
                    } else if (panel.cursor == 1) {
                        GameEngine.sendAddFriend(panel.members[panel.selected].id);
                        panel.subState = 0;
                    } else if (panel.cursor == 2) {
                        GameScreen.instance.showTextInput(panel.members[panel.selected].id, panel.members[panel.selected].name);
                        panel.subState = 0;
                    } else if (panel.cursor == 3) {
                        panel.cursor = 0;
                        panel.subState = 3;
                    }
                } else if (GameEngine.hasFlag(262144)) {
                    panel.subState = 0;
                }
            } else if (panel.subState == 2) {
                // Type 1 sees ten rows including the deputy row, and type 2 sees nine rows
                // starting with the hall masters. Only these two types reach this popup.
                int menuIdx3 = GameEngine.getGameData().getTypeCode() == 1 ? 10 : 9;
                if (GameEngine.hasFlag(4096)) {
                    if (panel.cursor > 0) {
                        panel.cursor--;
                    }
                } else if (GameEngine.hasFlag(32768)) {
                    if (panel.cursor < menuIdx3 - 1) {
                        panel.cursor++;
                    }
                } else if (GameEngine.hasFlag(131072) || GameEngine.hasFlag(65536)) {
                    // For type 1 the first test fails, because getRequiredLevel never returns less
                    // than 2, so the else chain maps rows as getRequiredLevel does: row 5 sends
                    // rank 4 with hall 1. For type 2 both tests pass on every row, and the nine
                    // rows map one lower: row 0 sends rank 3 hall 1, row 4 rank 4 hall 1, and row
                    // 8 rank 6 hall 0.
                    if (menuIdx3 != 10 || GameEngine.getGameData().getTypeCode() >= getRequiredLevel(panel.cursor)) {
                        if (GameEngine.getGameData().getTypeCode() < getRequiredLevel(panel.cursor + 1)) {
                            if (panel.cursor >= 0 && panel.cursor <= 3) {
                                panel.canvas.sendGuildAppoint(panel.members[panel.selected].id, 3, panel.cursor + 1);
                            } else if (panel.cursor >= 4 && panel.cursor <= 7) {
                                panel.canvas.sendGuildAppoint(panel.members[panel.selected].id, 4, panel.cursor - 3);
                            } else if (panel.cursor == 8) {
                                panel.canvas.sendGuildAppoint(panel.members[panel.selected].id, 6, 0);
                            }
                        }
                    } else if (panel.cursor == 0) {
                        panel.canvas.sendGuildAppoint(panel.members[panel.selected].id, 2, 0);
                    } else if (panel.cursor > 0 && panel.cursor <= 4) {
                        panel.canvas.sendGuildAppoint(panel.members[panel.selected].id, 3, panel.cursor);
                    } else if (panel.cursor >= 5 && panel.cursor <= 8) {
                        panel.canvas.sendGuildAppoint(panel.members[panel.selected].id, 4, panel.cursor - 4);
                    } else if (panel.cursor == 9) {
                        panel.canvas.sendGuildAppoint(panel.members[panel.selected].id, 6, 0);
                    }
                    // The popup closes after confirm whether or not a request was sent. The list
                    // is not changed here; handleRankTip writes rank and subRank into the selected
                    // entry when it handles a success packet.
                    panel.subState = 0;
                } else if (GameEngine.hasFlag(262144)) {
                    panel.subState = 0;
                }
            } else if (panel.subState == 3) {
                if (GameEngine.hasFlag(4096)) {
                    if (panel.cursor > 0) {
                        panel.cursor--;
                    }
                } else if (GameEngine.hasFlag(32768)) {
                    // Two rows, 否 then 是; only 是 sends the expel request.
                    if (panel.cursor <= 0) {
                        panel.cursor++;
                    }
                } else if (GameEngine.hasFlag(131072) || GameEngine.hasFlag(65536)) {
                    if (panel.cursor == 1) {
                        GameEngine.sendGuildExpel(panel.members[panel.selected].id);
                    }
                    panel.subState = 0;
                } else if (GameEngine.hasFlag(262144)) {
                    panel.subState = 0;
                }
            } else if (panel.subState == 4) {
                // Single-row popup: confirm toggles the member between the viewer's hall and none,
                // sending rank 6 with the tier or with 0. subRank is updated locally so the label
                // flips. With tier 3 and subRank 0 it sends (6, 3) and stores 3; the next confirm
                // sends (6, 0).
                if (GameEngine.hasFlag(131072) || GameEngine.hasFlag(65536)) {
                    if (panel.cursor == 0) {
                        if (panel.members[panel.selected].subRank == 0) {
                            panel.canvas.sendGuildAppoint(panel.members[panel.selected].id, 6, GameEngine.getGameData().tier);
                            panel.members[panel.selected].subRank = GameEngine.getGameData().tier;
                        } else {
                            panel.canvas.sendGuildAppoint(panel.members[panel.selected].id, 6, 0);
                            panel.members[panel.selected].subRank = 0;
                        }
                        panel.subState = 0;
                    }
                } else if (GameEngine.hasFlag(262144)) {
                    panel.subState = 0;
                }
            } else if (panel.subState == 5 && PlayerInfoPanel.getInstance(panel.canvas).update()) {
                panel.subState = 0;
            }
            return false;
        }
        // Management menu: its row count depends on the viewer's type code and matches the rows
        // drawn by drawManagePanel.
        if (state == 5) {
            GuildPanel panel = this;
            if (subState == 0) {
                int menuCount = 0;
                if (GameEngine.getGameData().getTypeCode() == 1) {
                    menuCount = 6;
                } else if (GameEngine.getGameData().getTypeCode() == 2 || GameEngine.getGameData().getTypeCode() == 3) {
                    menuCount = 4;
                } else {
                    menuCount = 2;
                }
                int tapped = 0;
                int menuIdx2 = 0;
                while (menuIdx2 < menuCount) {
                    // Tap rows line up with the highlight bar drawn by drawManagePanel, 26 px
                    // apart.
                    if (GameScreen.isPointerIn(0, 83 - GraphicsHelper.fontHeight() - 1 + menuIdx2 * 26, 240, GraphicsHelper.fontHeight() + 2, false)) {
                        if (panel.menuIndex == menuIdx2) {
                            tapped = 1;
                        } else {
                            panel.menuIndex = (byte) menuIdx2;
                        }
                    }
                    menuIdx2++;
                }
                if (GameEngine.hasFlag(4096)) {
                    if (panel.menuIndex > 0) {
                        panel.menuIndex--;
                    }
                } else if (GameEngine.hasFlag(32768)) {
                    if (panel.menuIndex < menuCount - 1) {
                        panel.menuIndex++;
                    }
                } else if (tapped != 0 || GameEngine.hasFlag(131072) || GameEngine.hasFlag(65536)) {
                    // Set before the action runs, so a later back from the applicant list returns
                    // here.
                    panel.hasActed = true;
                    // Row actions by type code. Type 1: applicants, sendReadDataTeam(1, 1), tip
                    // 22, tip 23, activity hour, leader transfer. Types 2 and 3: the first three
                    // actions, then the hour. Any other type: only applicants and tip 22.
                    if (GameEngine.getGameData().getTypeCode() == 1) {
                        if (panel.menuIndex == 0) {
                            GameEngine.sendGuildApplicants();
                        } else if (panel.menuIndex == 1) {
                            panel.canvas.sendReadDataTeam(1, 1);
                        } else if (panel.menuIndex == 2) {
                            GameScreen.instance.showTipScreen(22);
                        } else if (panel.menuIndex == 3) {
                            GameScreen.instance.showTipScreen(23);
                        } else if (panel.menuIndex == 4) {
                            panel.subState = 1;
                            if (panel.hourPicker == null) {
                                panel.hourPicker = new NumberKeypad(panel.canvas);
                            }
                            panel.hourPicker.setMaxValue(24);
                        } else if (panel.menuIndex == 5) {
                            GraphicsHelper.printLine("bangpai enter bangzhu ");
                            // The first button reads 立即传位 when the retire state is 0 and 撤消传位
                            // otherwise; the second reads 关闭. update sends the transfer request
                            // only for the first.
                            GraphicsHelper.showButtonDialog(introText, new String[]{GameEngine.getGameData().getRetireState() == 0 ? actionLabels[0] : actionLabels[1], actionLabels[2]});
                            panel.tipShown = true;
                            panel.confirmIndex = 0;
                            panel.leaderTipMode = true;
                        }
                    } else if (GameEngine.getGameData().getTypeCode() == 2) {
                        if (panel.menuIndex == 0) {
                            GameEngine.sendGuildApplicants();
                        } else if (panel.menuIndex == 1) {
                            panel.canvas.sendReadDataTeam(1, 1);
                        } else if (panel.menuIndex == 2) {
                            GameScreen.instance.showTipScreen(22);
                        } else if (panel.menuIndex == 3) {
                            panel.subState = 1;
                            if (panel.hourPicker == null) {
                                panel.hourPicker = new NumberKeypad(panel.canvas);
                            }
                            panel.hourPicker.setMaxValue(24);
                        }
                    } else if (GameEngine.getGameData().getTypeCode() == 3) {
                        if (panel.menuIndex == 0) {
                            GameEngine.sendGuildApplicants();
                        } else if (panel.menuIndex == 1) {
                            panel.canvas.sendReadDataTeam(1, 1);
                        } else if (panel.menuIndex == 2) {
                            GameScreen.instance.showTipScreen(22);
                        } else if (panel.menuIndex == 3) {
                            panel.subState = 1;
                            if (panel.hourPicker == null) {
                                panel.hourPicker = new NumberKeypad(panel.canvas);
                            }
                            panel.hourPicker.setMaxValue(24);
                        }
                    } else if (panel.menuIndex == 0) {
                        GameEngine.sendGuildApplicants();
                    } else if (panel.menuIndex == 1) {
                        GameScreen.instance.showTipScreen(22);
                    }
                } else if (GameEngine.hasFlag(262144)) {
                    return true;
                }
            } else if (panel.subState == 1) {
                // Hour entry: the same picker flow as on the info screen.
                if (GameEngine.hasFlag(131072) || GameEngine.hasFlag(65536)) {
                    GameEngine.sendGuildActivityHour(panel.hourPicker.getValue());
                    panel.subState = 0;
                } else if (GameEngine.hasFlag(262144)) {
                    panel.subState = 0;
                } else {
                    panel.hourPicker.handleKeypadInput();
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Parses the short guild detail packet. Its layout matches loadBaseInfo up to the ranking,
     * then has a 4-byte activity and the slogan, with no score or announcement. It sets only
     * subState 2, which in state 2 shows the detail popup over the list.
     */
    public final void loadInfoLite(byte[] data) {
        short nameLength = GraphicsHelper.readShortLE(data, 6);
        guildName = GraphicsHelper.readString(data, 8, nameLength);
        int offset = nameLength + 8;
        short leaderLength = GraphicsHelper.readShortLE(data, offset);
        leaderName = GraphicsHelper.readString(data, offset + 2, leaderLength);
        int pos = offset + 2 + leaderLength;
        rankLevel = data[pos++];
        ranking = GraphicsHelper.readShortLE(data, pos);
        pos += 2;
        activity = GraphicsHelper.readIntLE(data, pos);
        pos += 4;
        short sloganLength = GraphicsHelper.readShortLE(data, pos);
        pos += 2;
        slogan = GraphicsHelper.readString(data, pos, sloganLength);
        subState = 2;
    }

    /**
     * The panel height covers ten rows of fontHeight+1 plus a title block. With fontHeight 12 that
     * is 130+12+6+5 = 153 px, and top = (320-153)/2 = 83. The deputy row is drawn only for type
     * code 1, so for type 2 the nine rows start with the hall masters, matching the rank popup in
     * update.
     */
    private void drawAdjustPanel(Graphics graphics) {
        int panelHeight = (GraphicsHelper.fontHeight() + 1) * 10 + GraphicsHelper.fontHeight() + 6 + 5;
        int top = (320 - panelHeight) / 2;
        graphics.setColor(136, 103, 49);
        graphics.drawRect(48, top, 144, panelHeight);
        graphics.setColor(16639406);
        graphics.fillRect(49, top + 1, 143, panelHeight - 1);
        graphics.setColor(216, 146, 9);
        // The highlight bar steps by fontHeight per cursor row, starting below the title.
        graphics.fillRect(49, top + GraphicsHelper.fontHeight() + 10 + cursor * GraphicsHelper.fontHeight() + 1, 143, GraphicsHelper.fontHeight() + 1);
        graphics.setColor(0);
        String title = "选择要调整的位价";
        int width = GraphicsHelper.stringWidth(title);
        top += 4;
        graphics.drawString(title, 48 + (144 - width) / 2, top, 20);
        int y = top + (GraphicsHelper.fontHeight() + 1);
        if (GameEngine.getGameData().getTypeCode() == 1) {
            String text = rankNames[1];
            graphics.drawString(text, 48 + (144 - GraphicsHelper.stringWidth(text)) / 2, y, 20);
            y += GraphicsHelper.fontHeight() + 1;
        }
        for (int row = 0; row < 4; row++) {
            // Hall names 1 to 4 are joined with rankNames[2] (堂主) here, and with rankNames[3] (香主)
            // in the next loop.
            String text = new StringBuffer().append(hallNames[row + 1]).append(rankNames[2]).toString();
            graphics.drawString(text, 48 + (144 - GraphicsHelper.stringWidth(text)) / 2, y, 20);
            y += GraphicsHelper.fontHeight() + 1;
        }
        for (int row = 0; row < 4; row++) {
            String text = new StringBuffer().append(hallNames[row + 1]).append(rankNames[3]).toString();
            graphics.drawString(text, 48 + (144 - GraphicsHelper.stringWidth(text)) / 2, y, 20);
            y += GraphicsHelper.fontHeight() + 1;
        }
        String text = "帮众";
        graphics.drawString(text, 48 + (144 - GraphicsHelper.stringWidth(text)) / 2, y, 20);
    }

    /**
     * Draws the member list for states 4 and 6, then the popup for the current subState, then the
     * paging and scroll arrows.
     */
    private void drawMemberPanel(Graphics graphics) {
        int rowY;
        graphics.setColor(2498851);
        graphics.fillRect(0, 0, 240, 320);
        GameScreen.instance.drawTopFrame(graphics, 0);
        GraphicsHelper.drawImageRegion(graphics, infoImage, 47, 52, 49, 13, 95, 4);
        GameScreen.instance.drawTiledFrame(graphics, 2, 22, 236, 282);
        graphics.setColor(227, 184, 105);
        int lineY = 57;
        // Ten separators, 26 px apart from y 57, frame the nine visible rows.
        for (int index = 0; index < 10; index++) {
            graphics.drawLine(16, lineY, 224, lineY);
            lineY += 26;
        }
        GraphicsHelper.drawImageRegion(graphics, infoImage, 0, 0, 23, 11, 16, 35);
        GraphicsHelper.drawImageRegion(graphics, infoImage, 0, 66, 23, 11, 130, 35);
        GraphicsHelper.drawImageRegion(graphics, infoImage, 61, 66, 34, 11, 189, 35);
        rowY = 83;
        graphics.setColor(216, 146, 9);
        // The highlight is placed from the selected row's offset inside the visible window.
        graphics.fillRect(4, 83 + (selected - scrollOffset) * 26 - GraphicsHelper.fontHeight() - 1, 232, GraphicsHelper.fontHeight() + 2);
        graphics.setColor(0);
        // moreBelow stays true when the loop runs out of entries. It turns false only when a tenth
        // row from scrollOffset exists; for example, 12 entries with scrollOffset 0 stop at row 9
        // and leave it false.
        boolean moreBelow = true;
        for (int row = scrollOffset; row < memberCount; row++) {
            if (row >= scrollOffset + 9) {
                moreBelow = false;
                break;
            }
            // The name is clipped to x 16..127 so it cannot run into the rank column at 130, and
            // the full clip is restored before the next strings.
            graphics.setClip(16, 0, 112, 320);
            graphics.drawString(members[row].name, 16, rowY - GraphicsHelper.fontHeight(), 20);
            graphics.setClip(0, 0, 240, 320);
            // Ranks 3, 4 and 6 get a hall prefix from subRank: rank 4 with subRank 2 prints 百草堂香主,
            // and rank 6 with subRank 0 prints just 帮众.
            graphics.drawString((members[row].rank == 3 || members[row].rank == 4 || members[row].rank == 6) ? new StringBuffer().append(hallNames[members[row].subRank]).append(rankNames[members[row].rank - 1]).toString() : rankNames[members[row].rank - 1], 130, rowY - GraphicsHelper.fontHeight(), 20);
            graphics.drawString(Integer.toString(members[row].contribution), 189, rowY - GraphicsHelper.fontHeight(), 20);
            rowY += 26;
        }
        if (subState == 1) {
            Graphics g = graphics;
            GuildPanel panel = this;
            int menuCount;
            // The row count mirrors the contact menu in update: four rows with expel for type 1 or
            // 2, otherwise three.
            if (GameEngine.getGameData().getTypeCode() == 1 || GameEngine.getGameData().getTypeCode() == 2) {
                menuCount = 4;
            } else {
                menuCount = 3;
            }
            int menuHeight = menuCount * (GraphicsHelper.fontHeight() + 1) + 1;
            String title = "查看信息";
            int textWidth = GraphicsHelper.stringWidth("查看信息");
            int menuWidth = textWidth + 2;
            // The width is at least 68 px, and the menu is centred on the 240x320 screen.
            if (menuWidth < 68) {
                menuWidth = 68;
            }
            int menuX = (240 - menuWidth) / 2;
            int menuY = (320 - menuHeight) / 2;
            g.setColor(136, 103, 49);
            g.drawRect(menuX, menuY, menuWidth, menuHeight);
            g.setColor(16639406);
            g.fillRect(menuX + 1, menuY + 1, menuWidth - 1, menuHeight - 1);
            g.setColor(216, 146, 9);
            g.fillRect(menuX + 1, menuY + 1 + panel.cursor * (GraphicsHelper.fontHeight() + 1), menuWidth - 1, GraphicsHelper.fontHeight() + 1);
            g.setColor(0);
            menuY += 2;
            int textX = menuX + (menuWidth - textWidth) / 2;
            g.drawString(title, textX, menuY, 20);
            int y = menuY + (GraphicsHelper.fontHeight() + 1);
            g.drawString("加为好友", textX, y, 20);
            y += GraphicsHelper.fontHeight() + 1;
            g.drawString("发送信件", textX, y, 20);
            y += GraphicsHelper.fontHeight() + 1;
            if (GameEngine.getGameData().getTypeCode() == 1 || GameEngine.getGameData().getTypeCode() == 2) {
                g.drawString("逐出帮派", textX, y, 20);
                GraphicsHelper.fontHeight();
            }
        }
        if (subState == 2) {
            drawAdjustPanel(graphics);
        }
        if (subState == 3) {
            Graphics g = graphics;
            GuildPanel panel = this;
            g.setColor(136, 91, 15);
            g.drawRect(40, 128, 160, 76);
            g.setColor(16639406);
            g.fillRect(41, 129, 159, 75);
            g.setColor(0);
            GraphicsHelper.drawWrappedText(g, new StringBuffer().append("是否真的要将").append(panel.members[panel.selected].name).append("逐出帮派？").toString(), 44, 132, 152, 0, 20);
            // The two answer rows sit at the bottom of the 76 px box, fontHeight+4 apart, with 否
            // above 是.
            int y = 204 - 2 * GraphicsHelper.fontHeight() - 6;
            g.setColor(216, 146, 9);
            g.fillRect(41, y + (GraphicsHelper.fontHeight() + 4) * panel.cursor, 159, GraphicsHelper.fontHeight() + 2);
            g.setColor(0);
            g.drawString("否", 112, y + 1, 20);
            g.drawString("是", 112, y + 1 + GraphicsHelper.fontHeight() + 4, 20);
        }
        if (subState == 4) {
            Graphics g = graphics;
            GuildPanel panel = this;
            int menuHeight = 11 * (GraphicsHelper.fontHeight() + 2) + GraphicsHelper.fontHeight() + 6 + 5;
            int top = (320 - menuHeight) / 2;
            g.setColor(136, 103, 49);
            g.drawRect(60, top, 242, menuHeight);
            g.setColor(16639406);
            g.fillRect(61, top + 1, 241, menuHeight - 1);
            g.setColor(216, 146, 9);
            g.fillRect(61, top + (GraphicsHelper.fontHeight() + 6) + 4 + panel.cursor * (GraphicsHelper.fontHeight() + 6), 241, GraphicsHelper.fontHeight() + 1);
            g.setColor(0);
            String title = "选择对帮众的操作";
            int width = GraphicsHelper.stringWidth(title);
            top += 4;
            g.drawString(title, 48 + (144 - width) / 2, top, 20);
            // Uses label index 1 (降为普通帮众) when the member is already in the viewer's hall, and
            // index 0 (升至本堂帮众) otherwise.
            String text = promoteNames[panel.members[panel.selected].subRank == GameEngine.getGameData().tier ? 1 : 0];
            int y = top + (GraphicsHelper.fontHeight() + 6);
            g.drawString(text, 48 + (144 - GraphicsHelper.stringWidth(text)) / 2, y, 20);
        }
        if (subState == 5) {
            PlayerInfoPanel.getInstance(canvas).draw(graphics);
        }
        // Paging arrows follow the same conditions as the paging keys in update: previous when
        // level > 1, next when the page holds 20 entries.
        canvas.drawScrollArrows(graphics, scrollOffset, moreBelow);
        if (level > 1) {
            GameScreen.instance.drawLeftArrow(graphics, 56, 302);
        }
        if (memberCount == 20) {
            GameScreen.instance.drawRightArrow(graphics, 174, 302);
        }
        GraphicsHelper.drawImageRegion(graphics, canvas.overlayImage, 0, 0, 24, 11, 12, 306);
        GraphicsHelper.drawImageRegion(graphics, canvas.overlayImage, 0, 33, 24, 11, 204, 306);
    }

    /**
     * Draws the state 3 applicant list with name and contribution columns, then the five-row
     * action menu for subState 1 or the player info for subState 2.
     */
    private void drawRecruitPanel(Graphics graphics) {
        Graphics g;
        graphics.setColor(2498851);
        graphics.fillRect(0, 0, 240, 320);
        GameScreen.instance.drawTopFrame(graphics, 0);
        GraphicsHelper.drawImageRegion(graphics, infoImage, 47, 39, 49, 13, 95, 4);
        GameScreen.instance.drawTiledFrame(graphics, 2, 22, 236, 282);
        graphics.setColor(227, 184, 105);
        int lineY = 57;
        for (int index = 0; index < 10; index++) {
            graphics.drawLine(16, lineY, 224, lineY);
            lineY += 26;
        }
        GraphicsHelper.drawImageRegion(graphics, infoImage, 0, 77, 35, 11, 16, 35);
        GraphicsHelper.drawImageRegion(graphics, infoImage, 23, 11, 23, 11, 192, 35);
        int rowY = 83;
        // No highlight is drawn when selected is -1 after the last applicant was removed.
        if (selected >= 0) {
            graphics.setColor(216, 146, 9);
            graphics.fillRect(4, 83 + (selected - scrollOffset) * 26 - GraphicsHelper.fontHeight() - 1, 232, GraphicsHelper.fontHeight() + 2);
        }
        graphics.setColor(0);
        boolean moreBelow = true;
        for (int row = scrollOffset; row < memberCount; row++) {
            if (row >= scrollOffset + 9) {
                moreBelow = false;
                break;
            }
            graphics.drawString(members[row].name, 16, rowY - GraphicsHelper.fontHeight(), 20);
            graphics.drawString(Integer.toString(members[row].contribution), 192, rowY - GraphicsHelper.fontHeight(), 20);
            rowY += 26;
        }
        if (subState == 1) {
            g = graphics;
            GuildPanel panel = this;
            int menuCount = 5;
            int menuHeight = menuCount * (GraphicsHelper.fontHeight() + 1) + 1;
            String title = "查看信息";
            int textWidth = GraphicsHelper.stringWidth("查看信息");
            int menuWidth = textWidth + 2;
            if (menuWidth < 68) {
                menuWidth = 68;
            }
            int menuX = (240 - menuWidth) / 2;
            int menuY = (320 - menuHeight) / 2;
            g.setColor(136, 103, 49);
            g.drawRect(menuX, menuY, menuWidth, menuHeight);
            g.setColor(16639406);
            g.fillRect(menuX + 1, menuY + 1, menuWidth - 1, menuHeight - 1);
            g.setColor(216, 146, 9);
            g.fillRect(menuX + 1, menuY + 1 + panel.cursor * (GraphicsHelper.fontHeight() + 1), menuWidth - 1, GraphicsHelper.fontHeight() + 1);
            menuY += 2;
            g.setColor(0);
            int textX = menuX + (menuWidth - textWidth) / 2;
            g.drawString(title, textX, menuY, 20);
            int y = menuY + (GraphicsHelper.fontHeight() + 1);
            g.drawString("招收入帮", textX, y, 20);
            y += GraphicsHelper.fontHeight() + 1;
            g.drawString("拒绝入帮", textX, y, 20);
            y += GraphicsHelper.fontHeight() + 1;
            g.drawString("加为好友", textX, y, 20);
            g.drawString("发送信件", textX, y + (GraphicsHelper.fontHeight() + 1), 20);
            GraphicsHelper.fontHeight();
        } else if (subState == 2) {
            PlayerInfoPanel.getInstance(canvas).draw(graphics);
        }
        // Scroll hints come directly from infoImage: up when scrolled, down when moreBelow is
        // false.
        if (scrollOffset > 0) {
            GraphicsHelper.drawImageRegion(graphics, infoImage, 4, 22, 5, 3, 121, 307);
        }
        if (!moreBelow) {
            GraphicsHelper.drawImageRegion(graphics, infoImage, 4, 32, 5, 3, 121, 314);
        }
        GraphicsHelper.drawImageRegion(graphics, canvas.overlayImage, 0, 0, 24, 11, 12, 306);
        GraphicsHelper.drawImageRegion(graphics, canvas.overlayImage, 0, 33, 24, 11, 204, 306);
    }

    /**
     * Opens a plain tip. leaderTipMode false lets any tap close it, and render then passes -1 to
     * drawDialog so no button is highlighted.
     */
    private void showTip(String text) {
        GraphicsHelper.showPanel(text);
        tipShown = true;
        leaderTipMode = false;
    }

    /**
     * Handles the transfer reply, where byte 1 is the flag and byte 2 the option. Option 1 is
     * success: flag 0 marks a new transfer (retire state 1), and any other flag marks a revoke
     * (retire state 0). Any other option carries a message with a 2-byte length at offset 3 and
     * text from offset 5. The second argument is not read.
     */
    public final void handleTip(byte[] data, int unused) {
        byte flag = data[1];
        byte option = data[2];
        GraphicsHelper.printLine(new StringBuffer().append("bangpai go tip flg = ").append(flag).append(", opt = ").append(option).toString());
        if (option == 1) {
            if (flag == 0) {
                GameEngine.getGameData().setRetireState((byte) 1);
                showTip(successTip);
            } else {
                showTip(revokeTip);
                GameEngine.getGameData().setRetireState((byte) 0);
            }
        } else {
            short length = GraphicsHelper.readShortLE(data, 3);
            String msg = GraphicsHelper.readString(data, 5, length);
            showTip(msg);
        }
    }

    /**
     * Handles a rank-change reply. Flag 1 carries a 4-byte id at offset 2 and the new rank and
     * subRank at offsets 6 and 7, which are written into the selected entry; the id is compared
     * only to print a log line. Other flags carry a message with its length at offset 2 and text
     * from offset 4.
     */
    public final void handleRankTip(byte[] data, int unused) {
        GraphicsHelper.printLine("bangpai go ranktip ");
        byte flag = data[1];
        if (flag == 1) {
            int id = GraphicsHelper.readIntLE(data, 2);
            byte rank = data[6];
            byte subRank = data[7];
            members[selected].rank = rank;
            members[selected].subRank = subRank;
            GraphicsHelper.printLine(new StringBuffer().append("bangpai tip rank = ").append(rank).append(", rank2 = ").append(subRank).toString());
            if (members[selected].id != id) {
                GraphicsHelper.printLine("error !!!!!!!!!!");
            }
        } else {
            short length = GraphicsHelper.readShortLE(data, 2);
            String msg = GraphicsHelper.readString(data, 4, length);
            showTip(msg);
        }
    }

    /**
     * Draws the view for the current state, then the tip dialog on top when tipShown is set.
     * debugMessage is set at the start and end of each section to mark how far drawing got.
     */
    public final void render(Graphics graphics) {
        if (state == 1) {
            GameEngine.debugMessage = "BangpDw1";
            Graphics g = graphics;
            GuildPanel panel = this;
            g.setColor(2498851);
            g.fillRect(0, 0, 240, 320);
            GameScreen.instance.drawTopFrame(g, 0);
            GraphicsHelper.drawImageRegion(g, panel.infoImage, 47, 0, 49, 13, 95, 4);
            GameScreen.instance.drawTiledFrame(g, 2, 22, 236, 282);
            // Label images come from regions of bpinfo.png, and each value sits in a bordered box
            // beside its label.
            GraphicsHelper.drawImageRegion(g, panel.infoImage, 0, 0, 23, 11, 11, 36);
            GameScreen.drawBorder(g, 37, 27, 105, 28);
            g.setColor(0);
            g.drawString(panel.guildName, 39, 27 + (28 - GraphicsHelper.fontHeight()) / 2, 20);
            GraphicsHelper.drawImageRegion(g, panel.infoImage, 0, 11, 23, 11, 11, 66);
            GameScreen.drawBorder(g, 37, 57, 105, 28);
            g.setColor(0);
            g.drawString(panel.leaderName, 39, 57 + (28 - GraphicsHelper.fontHeight()) / 2, 20);
            GraphicsHelper.drawImageRegion(g, panel.infoImage, 23, 0, 23, 11, 146, 28);
            GameScreen.drawBorder(g, 172, 27, 57, 13);
            GameEngine.drawNumberRight(g, 0, 174, 28, panel.rankLevel);
            GraphicsHelper.drawImageRegion(g, panel.infoImage, 23, 11, 23, 11, 146, 43);
            GameScreen.drawBorder(g, 172, 42, 57, 13);
            GameEngine.drawNumberRight(g, 0, 174, 43, panel.ranking);
            GraphicsHelper.drawImageRegion(g, panel.infoImage, 23, 22, 23, 11, 146, 58);
            GameScreen.drawBorder(g, 172, 57, 57, 13);
            GameEngine.drawNumberRight(g, 0, 174, 58, panel.score);
            GraphicsHelper.drawImageRegion(g, panel.infoImage, 23, 33, 23, 11, 146, 73);
            GameScreen.drawBorder(g, 172, 72, 57, 13);
            GameEngine.drawNumberRight(g, 0, 174, 73, panel.activity);
            GraphicsHelper.drawImageRegion(g, panel.infoImage, 0, 44, 47, 11, 11, 89);
            g.setColor(227, 184, 105);
            g.drawRect(11, 102, 218, 112);
            GraphicsHelper.drawWrappedText(g, panel.announcement, 16, 114, 208, 0, 0);
            GraphicsHelper.drawImageRegion(g, panel.infoImage, 0, 55, 47, 11, 11, 216);
            g.setColor(227, 184, 105);
            g.drawRect(11, 229, 218, 68);
            GraphicsHelper.drawWrappedText(g, panel.slogan, 16, 242, 208, 0, 0);
            if (panel.subState == 1) {
                g.setColor(136, 103, 49);
                g.drawRect(79, 96, 82, 47);
                g.setColor(16639406);
                g.fillRect(80, 97, 81, 46);
                g.setColor(216, 146, 9);
                g.fillRect(80, 97 + panel.cursor * 15, 81, 15);
                g.setColor(0);
                String title = "修改帮派公告";
                int textX = 79 + (82 - GraphicsHelper.stringWidth("修改帮派公告")) / 2;
                g.drawString(title, textX, 96, 20);
                g.drawString("修改活动时间", textX, 111, 20);
                g.drawString("帮派聊天室", textX, 126, 20);
            }
            if (panel.subState == 2) {
                panel.drawTimePanel(g);
            }
            GraphicsHelper.drawImageRegion(g, panel.canvas.overlayImage, 0, 0, 24, 11, 12, 306);
            GraphicsHelper.drawImageRegion(g, panel.canvas.overlayImage, 0, 33, 24, 11, 204, 306);
            GameEngine.debugMessage = "BangpDw1#";
        } else if (state == 2) {
            GameEngine.debugMessage = "BangpDw2";
            Graphics g = graphics;
            GuildPanel panel = this;
            g.setColor(2498851);
            g.fillRect(0, 0, 240, 320);
            GameScreen.instance.drawTopFrame(g, 0);
            GraphicsHelper.drawImageRegion(g, panel.infoImage, 47, 13, 49, 13, 95, 4);
            GameScreen.instance.drawTiledFrame(g, 2, 22, 236, 282);
            g.setColor(227, 184, 105);
            int lineY = 57;
            for (int row = 0; row < 10; row++) {
                g.drawLine(16, lineY, 224, lineY);
                lineY += 26;
            }
            GraphicsHelper.drawImageRegion(g, panel.infoImage, 0, 0, 23, 11, 23, 35);
            GraphicsHelper.drawImageRegion(g, panel.infoImage, 23, 66, 36, 11, 180, 35);
            int rowY = 83;
            g.setColor(216, 146, 9);
            g.fillRect(4, 83 + (panel.selected - panel.scrollOffset) * 26 - GraphicsHelper.fontHeight() - 1, 232, GraphicsHelper.fontHeight() + 2);
            g.setColor(0);
            boolean moreBelow = true;
            for (int index = panel.scrollOffset; index < panel.memberCount; index++) {
                if (index >= panel.scrollOffset + 9) {
                    moreBelow = false;
                    break;
                }
                // Rank is read as bit flags here: bit 1 draws the icon at y 12 of state.png and
                // bit 2 the icon at y 36, both at the same spot, so rank 3 draws both. The image
                // is loaded on first need into the engine's background2.
                if (panel.members[index].rank != 0) {
                    if (panel.canvas.background2 == null) {
                        panel.canvas.background2 = ImageManager.getInstance().getImage("/res/pic/state.png");
                    }
                    if ((panel.members[index].rank & 1) != 0) {
                        GraphicsHelper.drawImageRegion(g, panel.canvas.background2, 0, 12, 12, 12, 10, rowY - GraphicsHelper.fontHeight());
                    }
                    if ((panel.members[index].rank & 2) != 0) {
                        GraphicsHelper.drawImageRegion(g, panel.canvas.background2, 0, 36, 12, 12, 10, rowY - GraphicsHelper.fontHeight());
                    }
                }
                g.drawString(panel.members[index].name, 25, rowY - GraphicsHelper.fontHeight(), 20);
                g.drawString(Integer.toString(panel.members[index].contribution), 200, rowY - GraphicsHelper.fontHeight(), 20);
                rowY += 26;
            }
            if (panel.subState == 1) {
                GameEngine.debugMessage = "BangpDwbs1";
                Graphics g2 = g;
                GuildPanel panel2 = panel;
                int menuCount = 2;
                int menuHeight = menuCount * (GraphicsHelper.fontHeight() + 1) + 1;
                String title = "帮派信息";
                int textWidth = GraphicsHelper.stringWidth("帮派信息");
                int menuWidth = textWidth + 2;
                if (menuWidth < 68) {
                    menuWidth = 68;
                }
                // This popup sits at a fixed x of 87 with two rows, guild info and apply, matching
                // the two-row cursor in update.
                int menuX = 87;
                int menuY = (320 - menuHeight) / 2;
                g2.setColor(136, 103, 49);
                g2.drawRect(menuX, menuY, menuWidth, menuHeight);
                g2.setColor(16639406);
                g2.fillRect(menuX + 1, menuY + 1, menuWidth - 1, menuHeight - 1);
                g2.setColor(216, 146, 9);
                g2.fillRect(menuX + 1, menuY + 1 + panel2.cursor * (GraphicsHelper.fontHeight() + 1), menuWidth - 1, GraphicsHelper.fontHeight() + 1);
                menuY += 2;
                g2.setColor(0);
                int textX = menuX + (menuWidth - textWidth) / 2;
                g2.drawString(title, textX, menuY, 20);
                g2.drawString("申请加入", textX, menuY + (GraphicsHelper.fontHeight() + 1), 20);
                GraphicsHelper.fontHeight();
                GameEngine.debugMessage = "BangpDwbs1#";
            } else if (panel.subState == 2) {
                GameEngine.debugMessage = "BangpDwbs2#";
                Graphics g2 = g;
                GuildPanel panel2 = panel;
                g2.setColor(143, 101, 29);
                g2.drawRect(48, 64, 144, 212);
                g2.setColor(16639406);
                g2.fillRect(49, 65, 143, 207);
                g2.setColor(134, 109, 113);
                g2.fillRect(49, 256, 143, 20);
                g2.setColor(16777215);
                g2.drawString("申请加入", 52, 258, 20);
                g2.drawString("返回", 156, 258, 20);
                g2.setColor(0);
                // Clipping keeps long values inside the box, and the full-screen clip is restored
                // afterwards.
                g2.setClip(48, 64, 142, 212);
                g2.drawString(new StringBuffer().append("名称:").append(panel2.guildName).toString(), 52, 78, 20);
                g2.drawString(new StringBuffer().append("帮主:").append(panel2.leaderName).toString(), 52, 98, 20);
                g2.drawString(new StringBuffer().append("等级:").append(Integer.toString(panel2.rankLevel)).toString(), 52, 118, 20);
                g2.drawString(new StringBuffer().append("排名:").append(Integer.toString(panel2.ranking)).toString(), 52, 138, 20);
                g2.drawString(new StringBuffer().append("活跃:").append(Integer.toString(panel2.activity)).toString(), 52, 158, 20);
                GraphicsHelper.drawWrappedText(g2, new StringBuffer().append("口号:").append(panel2.slogan).toString(), 52, 178, 136, 0, 0);
                g2.setClip(0, 0, 240, 320);
                GameEngine.debugMessage = "BangpDwbs2#";
            }
            panel.canvas.drawScrollArrows(g, panel.scrollOffset, moreBelow);
            // In this state both paging arrows are drawn whatever the page.
            GameScreen.instance.drawLeftArrow(g, 56, 300);
            GameScreen.instance.drawRightArrow(g, 176, 300);
            GraphicsHelper.drawImageRegion(g, panel.canvas.overlayImage, 0, 0, 24, 11, 12, 306);
            GraphicsHelper.drawImageRegion(g, panel.canvas.overlayImage, 0, 33, 24, 11, 204, 306);
            GameEngine.debugMessage = "BangpDw2#";
        } else if (state == 3) {
            GameEngine.debugMessage = "BangpDw3";
            drawRecruitPanel(graphics);
            GameEngine.debugMessage = "BangpDw3#";
        } else if (state == 4 || state == 6) {
            GameEngine.debugMessage = "BangpDw4";
            drawMemberPanel(graphics);
            GameEngine.debugMessage = "BangpDw4#";
        } else if (state == 5) {
            GameEngine.debugMessage = "BangpDw5";
            drawManagePanel(graphics);
            GameEngine.debugMessage = "BangpDw5#";
        }
        if (tipShown) {
            if (leaderTipMode) {
                // Only the transfer dialog shows a highlighted button; plain tips pass -1.
                GraphicsHelper.drawDialog(graphics, confirmIndex);
            } else {
                GraphicsHelper.drawDialog(graphics, -1);
            }
        }
    }

    /**
     * Parses the applicant list and enters state 3 with the popup closed. Byte 1 is the count;
     * each entry is a 4-byte id, a 2-byte name length, the name, and one unsigned contribution
     * byte. An entry with a 4-byte name takes 4+2+4+1 = 11 bytes, so for such names entries start
     * at offsets 2, 13 and so on.
     */
    public final void loadMemberList(byte[] data) {
        int offset = 1;
        offset++;
        if (members == null) {
            members = new Button[20];
        }
        memberCount = clampMemberCount(data[1]);
        for (int i = 0; i < memberCount; i++) {
            Button btn;
            (btn = new Button()).id = GraphicsHelper.readIntLE(data, offset);
            offset += 4;
            short nameLen = GraphicsHelper.readShortLE(data, offset);
            offset += 2;
            btn.name = GraphicsHelper.readString(data, offset, nameLen);
            offset += nameLen;
            btn.contribution = GraphicsHelper.readUnsignedByte(data, offset);
            offset++;
            members[i] = btn;
        }
        scrollOffset = 0;
        selected = 0;
        state = 3;
        subState = 0;
    }

    /**
     * Parses a member page. Byte 1 is the page and byte 2 the count. Each entry is a 4-byte id, a
     * 2-byte name length, the name, signed rank and subRank bytes, and a 4-byte contribution, so
     * rank comes before contribution here, unlike in loadFullInfo. An entry with a 6-byte name
     * takes 4+2+6+1+1+4 = 18 bytes.
     */
    public final void loadMemberDetail(byte[] data) {
        int offset = 1;
        offset++;
        level = data[1];
        if (members == null) {
            members = new Button[20];
        }
        offset++;
        memberCount = clampMemberCount(data[2]);
        for (int i = 0; i < memberCount; i++) {
            Button btn;
            (btn = new Button()).id = GraphicsHelper.readIntLE(data, offset);
            offset += 4;
            short nameLen = GraphicsHelper.readShortLE(data, offset);
            offset += 2;
            btn.name = GraphicsHelper.readString(data, offset, nameLen);
            offset += nameLen;
            btn.rank = data[offset++];
            btn.subRank = data[offset++];
            btn.contribution = GraphicsHelper.readIntLE(data, offset);
            offset += 4;
            members[i] = btn;
        }
        scrollOffset = 0;
        selected = 0;
        // state becomes 4 only from 0; any other state, such as 6 from setMemberState, is kept, so
        // later pages stay in the same mode.
        if (state == 0) {
            state = 4;
        }
    }

    /**
     * Switches the member list to rank-adjust mode, where confirm opens the rank popups.
     */
    public final void setMemberState() {
        state = 6;
    }

    /**
     * Needs members to be allocated. Negative counts become 0, and counts above the array length
     * become that length, 20.
     */
    private int clampMemberCount(int count) {
        if (count < 0) {
            return 0;
        }
        return count > members.length ? members.length : count;
    }

    /**
     * Shows the management menu; menuIndex keeps its previous row.
     */
    public final void setManageState() {
        state = 5;
    }

    /**
     * Draws a fixed 144x112 box with a white input field, and the picker value is drawn
     * right-aligned at x 181. hourPicker must already exist; the menu actions that open this panel
     * create it first.
     */
    private void drawTimePanel(Graphics g) {
        int panelX = 48;
        int panelY = 96;
        int panelW = 144;
        int panelH = 112;

        g.setColor(143, 101, 29);
        g.drawRect(panelX, panelY, panelW, panelH);
        g.setColor(16639406);
        g.fillRect(panelX + 1, panelY + 1, panelW - 1, panelH - 2);

        int boxX = 96;
        int boxY = 152;
        int boxW = 85;
        int boxH = 17;
        g.setColor(143, 101, 29);
        g.drawRect(boxX, boxY, boxW, boxH);
        g.setColor(255, 255, 255);
        g.fillRect(boxX + 1, boxY + 1, boxW - 1, boxH - 2);

        GameEngine.debugMessage = "BangpDwAtI";
        GameEngine.drawNumberRight(g, 1, 181, 155, hourPicker.getValue());
        g.setColor(0);
        g.drawString("输入时间(0-23)", 58, 110, 20);
        g.drawString("时间", 58, 169 - GraphicsHelper.fontHeight(), 20);
    }

    /**
     * Draws the management menu. Its row labels depend on the type code in the same way as the row
     * counts in update: six for type 1, four for types 2 and 3, and two otherwise.
     */
    private void drawManagePanel(Graphics graphics) {
        int rowY;
        graphics.setColor(2498851);
        graphics.fillRect(0, 0, 240, 320);
        GameScreen.instance.drawTopFrame(graphics, 0);
        GraphicsHelper.drawImageRegion(graphics, infoImage, 47, 26, 49, 13, 95, 4);
        GameScreen.instance.drawTiledFrame(graphics, 2, 22, 236, 282);
        graphics.setColor(227, 184, 105);
        int lineY = 57;
        for (int index = 0; index < 10; index++) {
            graphics.drawLine(16, lineY, 224, lineY);
            lineY += 26;
        }
        // rowY starts at the top of the first text row, 83 minus fontHeight, and steps by 26 like
        // the highlight.
        rowY = 83 - GraphicsHelper.fontHeight();
        graphics.setColor(216, 146, 9);
        graphics.fillRect(4, 83 + menuIndex * 26 - GraphicsHelper.fontHeight() - 1, 232, GraphicsHelper.fontHeight() + 2);
        graphics.setColor(0);
        graphics.drawString("选择帮派管理项目:", 16, 34, 20);
        if (GameEngine.getGameData().getTypeCode() == 1) {
            graphics.drawString("1.招收帮众", 18, rowY, 20);
            rowY += 26;
            graphics.drawString("2.调整位价", 18, rowY, 20);
            rowY += 26;
            graphics.drawString("3.变更帮派公告", 18, rowY, 20);
            rowY += 26;
            graphics.drawString("4.修改帮派口号", 18, rowY, 20);
            rowY += 26;
            graphics.drawString("5.修改帮派活动时间", 18, rowY, 20);
            rowY += 26;
            graphics.drawString("6.帮主传位", 18, rowY, 20);
        } else {
            if (GameEngine.getGameData().getTypeCode() == 2 || GameEngine.getGameData().getTypeCode() == 3) {
                graphics.drawString("1.招收帮众", 18, rowY, 20);
                rowY += 26;
                graphics.drawString("2.调整位价", 18, rowY, 20);
                rowY += 26;
                graphics.drawString("3.变更帮派公告", 18, rowY, 20);
                rowY += 26;
                graphics.drawString("4.修改帮派活动时间", 18, rowY, 20);
            } else {
                graphics.drawString("1.招收帮众", 18, rowY, 20);
                rowY += 26;
                graphics.drawString("2.变更帮派公告", 18, rowY, 20);
            }
        }
        if (subState == 1) {
            drawTimePanel(graphics);
        }
        GraphicsHelper.drawImageRegion(graphics, canvas.overlayImage, 0, 0, 24, 11, 12, 306);
        GraphicsHelper.drawImageRegion(graphics, canvas.overlayImage, 0, 33, 24, 11, 204, 306);
    }
}
