/*
 * Shows a scrollable list of the player's learnable skills with their level, costs and
 * prerequisites, and turns a selection into a learn request. open() resets the cursor and calls
 * refreshSkills, which copies learned levels from the player's attributes into skills[].top and
 * computes each row's costs into width and height. checkRequirements reads those rows to grade a
 * skill, draw greys out rows that fail it, and handleInput either sends the learn request or
 * switches to a message state. onLearnResult takes the reply: it either shows the returned text or
 * bumps the level and recomputes costs.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SkillPanel {

    private GameEngine game;

    /**
     * Each Rect is used as a skill row rather than a rectangle: left is the skill id, top the
     * learned level, width the cost checked against player.tempStat, and height the silver cost.
     * Only the first skillCount entries are read.
     */
    public Rect[] skills;
    public int skillCount;

    /**
     * Absolute index into skills of the highlighted row. draw and handleInput index skills with it
     * whenever it is non-negative, so at least one row must exist once the panel is open.
     */
    private int selectedIndex;
    /**
     * Index of the first of the four visible rows. Navigation keeps selectedIndex within
     * scrollOffset to scrollOffset + 3.
     */
    private int scrollOffset;
    /**
     * 0 means browsing the list and 1 means a modal message or panel is shown; handleInput does
     * nothing for any other value.
     */
    private int state;
    private Image infoImage;
    /**
     * Text for the state 1 box. When it is null, draw falls back to GraphicsHelper.drawPanel,
     * which shows whatever was last passed to showPanel.
     */
    private String message;
    /**
     * draw picks one of these two hints from GameScreen.agreed while unlockedFlags[9] is set.
     */
    private static String[] hints = {
        "[c1]\u6309\u5de6\u8f6f\u952e[c0]\u53ef[c1]\u63d0\u5347[c0]\u5f53\u524d\u6240\u9009\u4e2d[c1]\u6280\u80fd\u7684\u7b49\u7ea7[c0]",
        "[c1]\u70b9\u51fb\u786e\u5b9a[c0]\u6309\u94ae\u53ef[c1]\u63d0\u5347[c0]\u5f53\u524d\u6240\u9009\u4e2d[c1]\u6280\u80fd\u7684\u7b49\u7ea7[c0]"
    };

    public SkillPanel(GameEngine game) {
        this.game = game;
    }

    /**
     * Resets the cursor, scroll and state on every open, but loads the image only once and keeps
     * it across opens. It relies on skills and skillCount being filled before the call, because
     * refreshSkills walks them.
     */
    public final void open() {
        selectedIndex = 0;
        scrollOffset = 0;
        state = 0;
        if (infoImage == null) {
            infoImage = GraphicsHelper.loadImage("/res/pic/slinfo.png");
        }
        refreshSkills();
    }

    /**
     * A zero result shows desc in a message box. Any other result raises the selected row's level
     * by one and recomputes costs. refreshSkills then overwrites top for any id found in the
     * player's attributes, so the local increment survives only for rows the player data does not
     * list.
     */
    public final void onLearnResult(int result, String desc) {
        if (result == 0) {
            state = 1;
            message = desc;
        } else {
            skills[selectedIndex].top++;
            refreshSkills();
        }
    }

    /**
     * Grades a skill, and the first failing check decides the code: 0 learnable, 1 skill level
     * already at or above player level, 2 a player level or prerequisite skill level is too low, 3
     * not enough silver for height, 4 tempStat below width. Prerequisites are looked up by skill
     * id through findAttribute, and a missing one counts as too low.
     */
    private int checkRequirements(int skillIdx) {
        Role player = GameEngine.getGameData();
        int error = 0;
        int curLevel;
        // A skill can never be raised past the player's own level. For example, at player level 15
        // a skill at level 15 returns 1.
        if ((curLevel = skills[skillIdx].top) >= player.getLevel()) {
            return 1;
        }
        int tier = 0, attrIdx, attrLevel;
        // Ids below 50 form the first band, which needs player level 10 before any tier check. Id
        // 50 itself matches neither this branch nor the 51..70 branch.
        if (skills[skillIdx].left < 50) {
            if (player.getLevel() < 10) {
                return 2;
            }
            if (skills[skillIdx].left == 21) {
                tier = 1;
            } else if (skills[skillIdx].left == 22) {
                tier = 1;
            } else if (skills[skillIdx].left == 23 || skills[skillIdx].left == 24) {
                tier = 3;
            } else {
                // Ids cycle through four tiers: id 5 gives (4 % 4) + 1 = 1, 6 gives 2, 7 gives 3
                // and 8 gives 4. Ids 21 and 22 are forced to tier 1, and 23 and 24 to tier 3.
                tier = (skills[skillIdx].left - 1) % 4 + 1;
            }
            if (tier == 1) {
                if (player.getLevel() < 10) {
                    return 2;
                }
            } else if (tier == 2) {
                if (player.getLevel() < 20) {
                    return 2;
                }
                // The tier 2 prerequisite is normally the id just below it at level 20. Ids 6 and
                // 18 point to 21 and 22 instead, because id 5 and id 17 would fall in the previous
                // tier 4 slot.
                if (skills[skillIdx].left == 6) {
                    attrIdx = player.findAttribute(21);
                } else if (skills[skillIdx].left == 18) {
                    attrIdx = player.findAttribute(22);
                } else {
                    attrIdx = player.findAttribute(skills[skillIdx].left - 1);
                }
                if (attrIdx == -1) {
                    return 2;
                }
                // 前置技能等级
                if ((attrLevel = player.getAttributeBase(attrIdx)) < 20) {
                    return 2;
                }
            } else if (tier == 3) {
                // 中级获得高级
                if (player.getLevel() < 40) {
                    return 2;
                }
                // Tier 3 needs player level 40 and two prerequisites at level 40. For id 7 those
                // are 6 and 21, not 5. Ids 23 and 24 use 21 with 6, and 22 with 18.
                if (skills[skillIdx].left == 23) {
                    attrIdx = player.findAttribute(21);
                } else if (skills[skillIdx].left == 24) {
                    attrIdx = player.findAttribute(22);
                } else {
                    attrIdx = player.findAttribute(skills[skillIdx].left - 1);
                }
                if (attrIdx == -1) {
                    return 2;
                }
                if ((attrLevel = player.getAttributeBase(attrIdx)) < 40) {
                    return 2;
                }
                if (skills[skillIdx].left == 7) {
                    attrIdx = player.findAttribute(21);
                } else if (skills[skillIdx].left == 19) {
                    attrIdx = player.findAttribute(22);
                } else if (skills[skillIdx].left == 23) {
                    attrIdx = player.findAttribute(6);
                } else if (skills[skillIdx].left == 24) {
                    attrIdx = player.findAttribute(18);
                } else {
                    attrIdx = player.findAttribute(skills[skillIdx].left - 2);
                }
                if (attrIdx == -1) {
                    return 2;
                }
                if ((attrLevel = player.getAttributeBase(attrIdx)) < 40) {
                    return 2;
                }
            } else if (tier == 4) {
                // 高级获得绝学
                if (player.getLevel() < 60) {
                    return 2;
                }
                // 三个前置技能等级
                if ((attrIdx = player.findAttribute(skills[skillIdx].left - 1)) == -1) {
                    return 2;
                }
                if ((attrLevel = player.getAttributeBase(attrIdx)) < 60) {
                    return 2;
                }
                if ((attrIdx = player.findAttribute(skills[skillIdx].left - 2)) == -1) {
                    return 2;
                }
                if ((attrLevel = player.getAttributeBase(attrIdx)) < 60) {
                    return 2;
                }
                if (skills[skillIdx].left == 8) {
                    attrIdx = player.findAttribute(21);
                } else if (skills[skillIdx].left == 20) {
                    attrIdx = player.findAttribute(22);
                } else {
                    attrIdx = player.findAttribute(skills[skillIdx].left - 3);
                }
                if (attrIdx == -1) {
                    return 2;
                }
                if ((attrLevel = player.getAttributeBase(attrIdx)) < 60) {
                    return 2;
                }
            }
        } else if (skills[skillIdx].left > 50 && skills[skillIdx].left < 71) {
            if (player.getLevel() < 40) {
                return 2;
            }
            tier = (skills[skillIdx].left - 51) % 4 + 1;
            if (tier == 2) {
                if ((attrIdx = player.findAttribute(skills[skillIdx].left - 1)) == -1) {
                    return 2;
                }
                if ((attrLevel = player.getAttributeBase(attrIdx)) < 20) {
                    return 2;
                }
            } else if (tier == 3) {
                if ((attrIdx = player.findAttribute(skills[skillIdx].left - 1)) == -1) {
                    return 2;
                }
                if ((attrLevel = player.getAttributeBase(attrIdx)) < 40) {
                    return 2;
                }
                if ((attrIdx = player.findAttribute(skills[skillIdx].left - 2)) == -1) {
                    return 2;
                }
                if ((attrLevel = player.getAttributeBase(attrIdx)) < 40) {
                    return 2;
                }
            } else if (tier == 4) {
                if ((attrIdx = player.findAttribute(skills[skillIdx].left - 1)) == -1) {
                    return 2;
                }
                if ((attrLevel = player.getAttributeBase(attrIdx)) < 60) {
                    return 2;
                }
                if ((attrIdx = player.findAttribute(skills[skillIdx].left - 2)) == -1) {
                    return 2;
                }
                if ((attrLevel = player.getAttributeBase(attrIdx)) < 60) {
                    return 2;
                }
                if ((attrIdx = player.findAttribute(skills[skillIdx].left - 3)) == -1) {
                    return 2;
                }
                attrLevel = player.getAttributeBase(attrIdx);
                if (attrLevel < 60) {
                    return 2;
                }
            }
        }

        // This band check runs independently after the earlier ones. The "<= 19", "<= 39" and "<=
        // 59" tests mean a level of at least 20, 40 or 60 is required.
        if (skills[skillIdx].left > 100 && skills[skillIdx].left < 122) {
            if (player.getLevel() <= 19) {
                return 2;
            }
            if (skills[skillIdx].left == 121) {
                tier = 1;
            } else {
                // Id 121 is a tier 1 entry, and 110, 111 and 112 use it in place of 109. For
                // example, 110 gives (9 % 4) + 1 = 2 and needs 121 at level 20, and 112 gives tier
                // 4 with 111, 110 and 121 at 59 or more.
                tier = (skills[skillIdx].left - 101) % 4 + 1;
            }

            if (tier == 2) {
                if (skills[skillIdx].left == 110) {
                    attrIdx = player.findAttribute(121);
                } else {
                    attrIdx = player.findAttribute(skills[skillIdx].left - 1);
                }
                if (attrIdx == -1) {
                    return 2;
                }
                // 前置技能等级
                if ((attrLevel = player.getAttributeBase(attrIdx)) <= 19) {
                    return 2;
                }
            } else if (tier == 3) {
                // 中级获得高级
                if (player.getLevel() <= 39) {
                    return 2;
                }

                if ((attrIdx = player.findAttribute(skills[skillIdx].left - 1)) == -1) {
                    return 2;
                }
                if ((attrLevel = player.getAttributeBase(attrIdx)) <= 39) {
                    return 2;
                }
                if (skills[skillIdx].left == 111) {
                    attrIdx = player.findAttribute(121);
                } else {
                    attrIdx = player.findAttribute(skills[skillIdx].left - 2);
                }

                if (attrIdx == -1) {
                    return 2;
                }
                if ((attrLevel = player.getAttributeBase(attrIdx)) <= 39) {
                    return 2;
                }
            } else if (tier == 4) {
                // 高级获得绝学
                if (player.getLevel() <= 59) {
                    return 2;
                }
                // 三个前置技能等级
                if ((attrIdx = player.findAttribute(skills[skillIdx].left - 1)) == -1) {
                    return 2;
                }
                if ((attrLevel = player.getAttributeBase(attrIdx)) <= 59) {
                    return 2;
                }
                if ((attrIdx = player.findAttribute(skills[skillIdx].left - 2)) == -1) {
                    return 2;
                }
                if ((attrLevel = player.getAttributeBase(attrIdx)) <= 59) {
                    return 2;
                }
                if (skills[skillIdx].left == 112) {
                    attrIdx = player.findAttribute(121);
                } else {
                    attrIdx = player.findAttribute(skills[skillIdx].left - 3);
                }
                if (attrIdx == -1) {
                    return 2;
                }
                if ((attrLevel = player.getAttributeBase(attrIdx)) <= 59) {
                    return 2;
                }
            }
        }

        // Cost checks come last, so a skill that is both locked and unaffordable reports 2 rather
        // than 3 or 4. Silver is tested before width, so when both fall short the result is 3.
        if (player.getSilver() < skills[skillIdx].height) {
            return 3;
        }
        if (player.tempStat < skills[skillIdx].width) {
            return 4;
        }
        return error;
    }

    /**
     * Must run after any change to skill levels, because the costs in width and height depend on
     * top. onLearnResult and open both call it.
     */
    private void refreshSkills() {
        Role player = GameEngine.getGameData();
        int i;
        int learnedLevel;

        // For each player attribute, every row whose id matches gets that attribute's base level.
        // Rows with no matching attribute keep their existing top.
        for (i = 0; i < player.getAttributeCount(); i++) {
            int l = 0;
            for (; l < skillCount; l++) {
                int id = player.getAttributeId(i);
                if (id != skills[l].left) {
                    continue;
                }
                skills[l].top = (short) player.getAttributeBase(i); // 同步已学习的技能等级
            }
        }

        // 按技能段和层级计算潜能消耗，金钱消耗为其三分之一
        for (int k = 0; k < skillCount; k++) {
            // Cost grows with the square of the next level: (top + 1)^2 times a per-tier rate,
            // multiplied before dividing so truncation happens once. For example, id 21 at top 0
            // gives 1 * 45 / 10 = 4.
            learnedLevel = 0;
            if (skills[k].left == 21) {
                skills[k].width = (skills[k].top + 1) * (skills[k].top + 1) * 45 / 10;
            } else if (skills[k].left <= 50) {
                // In this cost table id 22 uses the tier 2 rate, while checkRequirements and draw
                // put 22 in tier 1. Id 5 at top 9 costs 100 * 4 = 400.
                switch ((skills[k].left == 22) ? 2
                        : ((skills[k].left == 23 || skills[k].left == 24) ? 3 : (skills[k].left - 1) % 4 + 1)) {
                    case 1:
                        skills[k].width = (skills[k].top + 1) * (skills[k].top + 1) * 4 / 1;
                        break;
                    case 2:
                        skills[k].width = (skills[k].top + 1) * (skills[k].top + 1) * 5 / 1;
                        break;
                    case 3:
                        skills[k].width = (skills[k].top + 1) * (skills[k].top + 1) * 7 / 1;
                        break;
                    case 4:
                        skills[k].width = (skills[k].top + 1) * (skills[k].top + 1) * 8 / 1;
                        break;
                    default:
                }
            } else if (skills[k].left < 71) {
                // Rates here are twice those of the first band's matching tier, divided by ten.
                // For example, id 53 at top 2 gives 9 * 147 / 10 = 132.
                switch ((skills[k].left - 51) % 4 + 1) {
                    case 1:
                        skills[k].width = (skills[k].top + 1) * (skills[k].top + 1) * 84 / 10;
                        break;
                    case 2:
                        skills[k].width = (skills[k].top + 1) * (skills[k].top + 1) * 105 / 10;
                        break;
                    case 3:
                        skills[k].width = (skills[k].top + 1) * (skills[k].top + 1) * 147 / 10;
                        break;
                    case 4:
                        skills[k].width = (skills[k].top + 1) * (skills[k].top + 1) * 168 / 10;
                        break;
                    default:
                }
            } else {
                // Everything from 71 up falls into this table, and 121 is again treated as tier 1.
                switch ((skills[k].left == 121) ? 1 : ((skills[k].left - 101) % 4 + 1)) {
                    case 1:
                        skills[k].width = (skills[k].top + 1) * (skills[k].top + 1) * 48 / 10;
                        break;
                    case 2:
                        skills[k].width = (skills[k].top + 1) * (skills[k].top + 1) * 6 / 1;
                        break;
                    case 3:
                        skills[k].width = (skills[k].top + 1) * (skills[k].top + 1) * 84 / 10;
                        break;
                    case 4:
                        skills[k].width = (skills[k].top + 1) * (skills[k].top + 1) * 96 / 10;
                        break;
                    default:
                }
            }
            // The silver cost is a third of width, truncated, so 400 gives 133 and 4 gives 1.
            skills[k].height = skills[k].width / 3;
        }
    }

    /**
     * Paints the full 240x320 screen. It also drives two side effects: it calls checkRequirements
     * for each visible row, and it forces state 1 whenever unlockedFlags[9] is set.
     */
    public final void draw(Graphics graphics) {
        graphics.setColor(2498851);
        graphics.fillRect(0, 0, 240, 320);
        GameScreen.instance.drawTopFrame(graphics, 0);
        GraphicsHelper.drawImageRegion(graphics, infoImage, 0, 44, 49, 13, 96, 4);
        GameScreen.instance.drawTiledFrame(graphics, 2, 22, 236, 138);
        GameScreen.instance.drawTiledFrame(graphics, 2, 160, 236, 140);
        GameEngine.drawFrameBottom(graphics, 2, 302, 238);
        GraphicsHelper.drawImageRegion(graphics, game.overlayImage, 0, 0, 24, 11, 8, 304);
        GraphicsHelper.drawImageRegion(graphics, game.overlayImage, 0, 11, 24, 11, 208, 304);
        graphics.setColor(227, 184, 105);
        // Draws the five row separators 26 pixels apart, starting at y 50.
        int y = 50;
        for (int i = 0; i < 5; i++) {
            graphics.drawLine(10, y, 224, y);
            y += 26;
        }
        graphics.drawLine(50, 228, 222, 228);
        graphics.drawLine(50, 254, 222, 254);
        graphics.drawLine(12, 274 + GraphicsHelper.fontHeight() + 1, 222, 274 + GraphicsHelper.fontHeight() + 1);
        GraphicsHelper.drawImageRegion(graphics, infoImage, 0, 0, 47, 11, 16, 34);
        GraphicsHelper.drawImageRegion(graphics, infoImage, 0, 11, 23, 11, 192, 34);
        GraphicsHelper.drawImageRegion(graphics, infoImage, 0, 57, 56, 13, 12, 168);
        GraphicsHelper.drawImageRegion(graphics, infoImage, 0, 70, 56, 13, 12, 258);
        GraphicsHelper.drawImageRegion(graphics, infoImage, 0, 22, 23, 11, 20, 192);
        GraphicsHelper.drawImageRegion(graphics, infoImage, 23, 22, 23, 11, 130, 192);
        GraphicsHelper.drawImageRegion(graphics, infoImage, 0, 33, 23, 11, 20, 214);
        GameScreen.drawBorder(graphics, 50, 192, 64, 12);
        GameScreen.drawBorder(graphics, 158, 192, 64, 12);
        int rowY = 74;  // 每行间隔 26
        // The highlight bar is placed relative to the scroll window. For example, selectedIndex 2
        // with scrollOffset 1 gives a top of 100 - fontHeight - 1.
        if (selectedIndex >= 0) {
            graphics.setColor(216, 146, 9);
            graphics.fillRect(4, 74 + 26 * (selectedIndex - scrollOffset) - GraphicsHelper.fontHeight() - 1, 232, GraphicsHelper.fontHeight() + 2);
        }
        // Set to 1 when a fifth row exists beyond the visible four.
        int hasMore = 0;
        for (int index = scrollOffset; index < skillCount; index++) {
            if (index >= scrollOffset + 4) {  // 一次显示4行
                hasMore = 1;
                break;
            }
            // Rows that would fail checkRequirements are drawn grey and learnable ones black.
            // Because the grade is recomputed on every frame, the colours follow silver and level
            // changes without a refresh.
            if (checkRequirements(index) == 0) {
                graphics.setColor(0);
            } else {
                graphics.setColor(127, 127, 127);
            }
            // The name comes from game.findSkillEntry by skill id, and its result is dereferenced
            // here without a null check.
            graphics.drawString(game.findSkillEntry(skills[index].left).name, 14, rowY - GraphicsHelper.fontHeight(), 20);
            graphics.drawString(new StringBuffer().append("Lv").append(Integer.toString(skills[index].top)).toString(),
                    192, rowY - GraphicsHelper.fontHeight(), 20);
            rowY += 26;
        }
        if (selectedIndex >= 0) {
            // Shows the selected row's width and height costs in the two bordered boxes.
            GameEngine.drawNumberRight(graphics, 0, 52, 193, skills[selectedIndex].width);
            GameEngine.drawNumberRight(graphics, 0, 160, 193, skills[selectedIndex].height);

            int tier;
            // The tier is recomputed with the same id rules as checkRequirements, so that the
            // prerequisite text matches the checks that are applied.
            if (skills[selectedIndex].left < 50) {
                tier = (skills[selectedIndex].left == 21 || skills[selectedIndex].left == 22) ? 1
                        : ((skills[selectedIndex].left == 23 || skills[selectedIndex].left == 24) ? 3
                        : (skills[selectedIndex].left - 1) % 4 + 1);
            } else if (skills[selectedIndex].left < 71) {
                tier = (skills[selectedIndex].left - 51) % 4 + 1;
            } else {
                tier = (skills[selectedIndex].left == 121) ? 1 : ((skills[selectedIndex].left - 101) % 4 + 1);
            }
            String name1;
            // Tier 1 has no skill prerequisite, so a fixed label chosen by id band is shown
            // instead.
            if (tier == 1) {
                if (skills[selectedIndex].left < 50) {
                    name1 = "\u65e0";
                } else if (skills[selectedIndex].left < 71) {
                    name1 = "\u4eba\u7269\u7b49\u7ea740";
                } else {
                    name1 = "\u4eba\u7269\u7b49\u7ea720";
                }
                graphics.setColor(0);
                graphics.drawString(name1, 79, 212, 20);
            } else if (tier == 2) {
                // Each prerequisite line is the skill name plus the required level, 20, 40 or 60.
                // It uses the same substitute ids as checkRequirements, such as 21 for id 6 and
                // 121 for id 110.
                if (skills[selectedIndex].left == 6) {
                    name1 = new StringBuffer().append(game.findSkillEntry(21).name).append("20").toString();
                } else if (skills[selectedIndex].left == 18) {
                    name1 = new StringBuffer().append(game.findSkillEntry(22).name).append("20").toString();
                } else if (skills[selectedIndex].left == 110) {
                    name1 = new StringBuffer().append(game.findSkillEntry(121).name).append("20").toString();
                } else {
                    name1 = new StringBuffer().append(game.findSkillEntry(skills[selectedIndex].left - 1).name).append("20").toString();
                }
                graphics.setColor(0);
                graphics.drawString(name1, 79, 212, 20);
            } else if (tier == 3) {
                if (skills[selectedIndex].left == 23) {
                    name1 = new StringBuffer().append(game.findSkillEntry(21).name).append("40").toString();
                } else if (skills[selectedIndex].left == 24) {
                    name1 = new StringBuffer().append(game.findSkillEntry(22).name).append("40").toString();
                } else {
                    name1 = new StringBuffer().append(game.findSkillEntry(skills[selectedIndex].left - 1).name).append("40").toString();
                }
                graphics.setColor(0);
                graphics.drawString(name1, 79, 212, 20);

                String name2;
                if (skills[selectedIndex].left == 7) {
                    name2 = new StringBuffer().append(game.findSkillEntry(21).name).append("40").toString();
                } else if (skills[selectedIndex].left == 19) {
                    name2 = new StringBuffer().append(game.findSkillEntry(22).name).append("40").toString();
                } else if (skills[selectedIndex].left == 111) {
                    name2 = new StringBuffer().append(game.findSkillEntry(121).name).append("40").toString();
                } else if (skills[selectedIndex].left == 23) {
                    name2 = new StringBuffer().append(game.findSkillEntry(6).name).append("40").toString();
                } else if (skills[selectedIndex].left == 24) {
                    name2 = new StringBuffer().append(game.findSkillEntry(18).name).append("40").toString();
                } else {
                    name2 = new StringBuffer().append(game.findSkillEntry(skills[selectedIndex].left - 2).name).append("40").toString();
                }
                graphics.drawString(name2, 79, 238, 20);
            } else {
                // Any tier other than 1 to 3 is shown as tier 4, with three prerequisites at level
                // 60. The third is drawn to the right on the second line.
                String s1 = new StringBuffer().append(game.findSkillEntry(skills[selectedIndex].left - 1).name).append("60").toString();
                graphics.setColor(0);
                graphics.drawString(s1, 79, 212, 20);
                s1 = new StringBuffer().append(game.findSkillEntry(skills[selectedIndex].left - 2).name).append("60").toString();
                graphics.drawString(s1, 79, 238, 20);

                String name3;
                if (skills[selectedIndex].left == 8) {
                    name3 = new StringBuffer().append(game.findSkillEntry(21).name).append("60").toString();
                } else if (skills[selectedIndex].left == 20) {
                    name3 = new StringBuffer().append(game.findSkillEntry(22).name).append("60").toString();
                } else if (skills[selectedIndex].left == 112) {
                    name3 = new StringBuffer().append(game.findSkillEntry(121).name).append("60").toString();
                } else {
                    name3 = new StringBuffer().append(game.findSkillEntry(skills[selectedIndex].left - 3).name).append("60").toString();
                }
                graphics.drawString(name3, 119, 238, 20);
            }
            // The description can still be null until it is fetched: handleInput requests it with
            // requestSkillInfo when the cursor moves onto a row that lacks one.
            String desc = game.findSkillEntry(skills[selectedIndex].left).description;
            if (desc != null) {
                GraphicsHelper.drawScrollingText1(graphics, desc, 12, 276, 218, 2, 0);
            }
        }
        // The left arrow is drawn only once the list has been scrolled down.
        if (scrollOffset > 0) {
            GameScreen.instance.drawLeftArrow(graphics, 94, 304);
        }
        if (hasMore == 0) {
            GameScreen.instance.drawRightArrow(graphics, 130, 304);
        }
        // While this flag is set, the panel stays in state 1 with the hint on every frame.
        // handleInput clears it when the user dismisses the message.
        if (GameEngine.getGameData().unlockedFlags[9]) {
            state = 1;
            GraphicsHelper.showPanel(GameScreen.agreed
                    ? hints[1] : hints[0]);
        }
        // A non-null message is drawn as a centred box with wrapped text. Otherwise the panel text
        // from the last showPanel call is drawn.
        if (state == 1) {
            if (message != null) {
                Graphics gfx = graphics;
                SkillPanel panel = this;
                gfx.setColor(136, 91, 15);
                gfx.drawRect(48, 128, 144, 60);
                gfx.setColor(16639406);
                gfx.fillRect(49, 129, 143, 59);
                gfx.setColor(0);
                GraphicsHelper.drawWrappedText(gfx, panel.message, 50, 130, 140, 0, 0);
            } else {
                GraphicsHelper.drawPanel(graphics);
            }
        }
    }

    /**
     * Returns true only when flag 0x40000 is set while browsing. Every other path returns false.
     */
    public final boolean handleInput() {
        boolean handled;
        int requirementResult;
        if (state == 0) {
            handled = false;
            // The tap test covers at most four rows and never goes past skillCount. For example,
            // with 6 skills and scrollOffset 4, only rows 0 and 1 are tested.
            GameScreen.instance.checkButtonPair(4, 300, 50, 18, 202);
            int l = 0;
            while (l < (4 < skillCount - scrollOffset ? 4 : skillCount - scrollOffset)) {
                if (!GameScreen.isPointerIn(4, 74 + l * 26 - GraphicsHelper.fontHeight(), 232, GraphicsHelper.fontHeight() + 2, false)) {
                    l++;
                } else {
                    // 首次点中某行只选中，再次点中才学习
                    if (selectedIndex != scrollOffset + l) {
                        selectedIndex = scrollOffset + l;
                    } else {
                        handled = true;
                    }
                    break;
                }
            }
            // A second tap on the selected row, or key flag 0x20000 or 0x10000, tries to learn the
            // selected skill.
            if (handled || GameEngine.hasFlag(0x20000) || GameEngine.hasFlag(0x10000)) {
                if ((requirementResult = checkRequirements(selectedIndex)) == 0) {
                    // On success only the request is sent. The level changes later through
                    // onLearnResult, not here.
                    GameEngine.sendRequestAt(skills[selectedIndex].left);
                    return false;
                }
                if (requirementResult == 1) {
                    state = 1;
                    message = "\u7b49\u7ea7\u4e0d\u591f\uff0c\u8bf7\u5347\u7ea7\u540e\u518d\u6765\u5b66\u3002";
                    return false;
                }
                if (requirementResult == 2) {
                    state = 1;
                    message = "\u6839\u57fa\u672a\u7262\uff0c\u4e0d\u80fd\u5b66\u4e60\u6b64\u6280\u80fd\u3002";
                    return false;
                }
                if (requirementResult == 3) {
                    state = 1;
                    message = "\u91d1\u94b1\u4e0d\u591f\uff0c\u4e0d\u80fd\u5b66\u4e60\u3002";
                    return false;
                }
                int result;
                // Code 4 gives a level-dependent hint through showPanel with message null, so draw
                // shows the panel. It covers player level 30 or below, and 31 to 59. At 60 or
                // above a plain message box is used instead.
                if (requirementResult == 4) {
                    state = 1;
                    message = null;
                    if ((result = GameEngine.getGameData().getLevel()) <= 30) {
                        GraphicsHelper.showPanel("\u6f5c\u80fd\u4e0d\u8db3\uff0c\u60a8\u53ef\u53bb\u8d8a\u4ead\u90e1[c1]\u62db\u8ba8\u4f7f[c0]\u5904\u63a5\u53d6\u4efb\u52a1\u83b7\u5f97\u3002");
                    } else if (result > 30 && result <= 59) {
                        GraphicsHelper.showPanel("\u6f5c\u80fd\u4e0d\u8db3\uff0c\u60a8\u53ef\u53bb[c1]\u4e39\u9633\u592a\u5b88[c0]\u5904\u63a5\u53d6\u4efb\u52a1\u6216\u524d\u5f80[c1]\u5170\u82e5\u5bfa\u7b49\u526f\u672c[c0]\u83b7\u5f97\u3002");
                    } else {
                        message = "\u6f5c\u80fd\u4e0d\u8db3\uff0c\u4e0d\u80fd\u5b66\u4e60\u3002";
                    }
                    return false;
                } else {
                    return false;
                }
            } else {
                // This back-style flag is checked before navigation, so it wins over a
                // simultaneous arrow key.
                if (GameEngine.hasFlag(0x40000)) {
                    return true;
                }
                // Touch at 94,266 or flag 0x1000 moves up. Otherwise touch at 130,266 or flag
                // 0x8000 moves down, unless the last row is already selected.
                if (!GameScreen.isPointerIn(94, 266, 20, 12, false) && !GameEngine.hasFlag(0x1000)) {
                    if (!GameScreen.isPointerIn(130, 266, 20, 12, false) && !GameEngine.hasFlag(0x8000)
                            || selectedIndex >= skillCount - 1) {
                        return false;
                    }
                    selectedIndex++;
                    ItemInfo entry;
                    // 尚无描述时向服务器请求
                    if ((entry = game.findSkillEntry(skills[selectedIndex].left)) != null && entry.description == null) {
                        GameEngine.requestSkillInfo(skills[selectedIndex].left);
                    }
                    // The window follows the cursor one row at a time. For example, moving from 3
                    // to 4 with scrollOffset 0 makes scrollOffset 1.
                    if (selectedIndex >= scrollOffset + 4) {
                        scrollOffset++;
                    }
                    return false;
                }
                // Moving up fetches a missing description just as moving down does, and scrolls
                // back when the cursor goes above the window.
                if (selectedIndex > 0) {
                    selectedIndex--;
                    ItemInfo entry;
                    if ((entry = game.findSkillEntry(skills[selectedIndex].left)) != null && entry.description == null) {
                        GameEngine.requestSkillInfo(skills[selectedIndex].left);
                    }
                    if (scrollOffset > selectedIndex) {
                        scrollOffset--;
                        return false;
                    }
                }
                return false;
            }
        } else if (state == 1) {
            // Any tap or confirm/back flag closes the modal and returns the panel to browsing.
            if (GameScreen.isScreenTapped() || GameEngine.hasFlag(0x20000) || GameEngine.hasFlag(0x40000) || GameEngine.hasFlag(0x10000)) {
                state = 0;
                // Clearing the flag stops draw from forcing the hint again. sendSetting reports
                // the dismissal once with (16, 1).
                if (GameEngine.getGameData().unlockedFlags[9]) {
                    GameEngine.getGameData().unlockedFlags[9] = false;
                    GameEngine.sendSetting((byte) 16, 1);
                }
            }
            return false;
        } else {
            return false;
        }
    }
}
