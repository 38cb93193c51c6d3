/*
 * Shows the role's character sheet and lets the player spend two pools of unspent points: one on
 * five attribute rows, paid from getHealthBonus(), and one on five affinity rows, paid from
 * getLuckBonus(). Choices live only in attrPoints and skillPoints as pending additions. paint
 * shows each base value plus its pending points, and each pool minus the pending sum.
 * loadResources must run before paint draws anything, because paint checks the avatar image; it
 * may also open a first-visit guidance panel. handleInput moves a ten-row cursor, adds points, and
 * on confirm hands both arrays to the engine; it returns true when confirm or cancel is pressed
 * with nothing pending.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 分配属性点数的窗口，主要是加点
final class AttributePointPage {

    /**
     * Sheet of field labels, class and affinity icons and the bobbing marker; every label on the
     * page is cut from it by source offset.
     */
    private Image uiSprites;
    private Image avatar;
    /**
     * Bar strips for HP, MP and experience, plus the active and greyed plus buttons at x 82 and x
     * 92 of source row 10.
     */
    private Image barSprites;
    private Image flagSprite;
    /**
     * Retire-level badges stacked 11 pixels apart, picked by getRetireLevel() - 1.
     */
    private Image retireSprites;
    private GameEngine game;
    /**
     * Input mode: 1 is normal allocation; in mode 2 only a lone 262144 flag does anything,
     * returning to mode 1 with the cursor at the top.
     */
    private int phase;
    /**
     * Selected row from 0 to 9: rows 0–4 are attributes and rows 5–9 affinities, a split that
     * paint and handleInput both rely on.
     */
    private int cursor;
    /**
     * Guidance texts with [c1]/[c0] colour tags; GameScreen.agreed picks the pointer wording (1,
     * 3) over the key wording (0, 2). Entries 0 and 1 end mid-sentence so loadResources can append
     * the recommended amounts.
     */
    private static String[] hints = {
        "按方向键选择属性，[c1]按OK键[c0]进行加点，根据您的职业，建议您[c1]加", "[c1]点击[c0]属性/相性后面的[c1]加号按钮[c0]进行加点，根据您的职业，建议您[c1]加", "按[c1]左软键[c0]确认本次加点行为，按[c1]右软键[c0]取消本次加点行为", "点击[c1]确认[c0]按钮执行本次加点行为，点击[c1]取消[c0]按钮撤消本次加点行为"
    };
    /**
     * Pending points per attribute row, in display order, not yet sent; their sum never exceeds
     * getHealthBonus() because handleInput adds only while some remain.
     */
    private int[] attrPoints = new int[5];
    /**
     * Pending points for the five affinity rows, bounded in the same way by getLuckBonus().
     */
    private int[] skillPoints = new int[5];
    /**
     * True while the panel from showMessage is up; paint draws it and handleInput does nothing but
     * close it.
     */
    private boolean showingMessage;

    /**
     * Starts in phase 1 with the cursor on the first attribute row; every image stays null until
     * loadResources.
     */
    AttributePointPage(GameEngine game) {
        this.game = game;
        this.phase = 1;
        this.cursor = 0;
    }

    /**
     * Offers the confirm/cancel hint once both pools are fully allocated, but only while
     * unlockedFlags[7] is set; handleInput clears that flag when the panel is dismissed with both
     * pools still spent.
     */
    private void showFinishHint() {
        Role role;
        if (((role = GameEngine.getGameData()).getHealthBonus() - this.sumAttrPoints()) == 0 && (role.getLuckBonus() - this.sumSkillPoints()) == 0 && role.unlockedFlags[7]) {
            this.showMessage(GameScreen.agreed ? hints[3] : hints[2]);
        }

    }

    /**
     * Total pending affinity points; subtracted from getLuckBonus() everywhere to get what is
     * left.
     */
    private int sumSkillPoints() {
        int sum = 0;

        for (int index = 0; index < 5; ++index) {
            sum = sum + this.skillPoints[index];
        }

        return sum;
    }

    /**
     * Total pending attribute points; subtracted from getHealthBonus() everywhere to get what is
     * left.
     */
    private int sumAttrPoints() {
        int sum = 0;

        for (int index = 0; index < 5; ++index) {
            sum = sum + this.attrPoints[index];
        }

        return sum;
    }

    /**
     * Builds the first-visit guidance, then loads the page images. The guidance appears only while
     * unlockedFlags[8] is set and at least one pool is positive.
     */
    public final void loadResources() {
        Role role;
        // role is assigned in the first operand, so it is set even when the condition fails, and
        // the avatar load below still has it.
        if ((role = GameEngine.getGameData()).unlockedFlags[8] && (role.getHealthBonus() > 0 || role.getLuckBonus() > 0)) {
            StringBuffer hint;
            (hint = new StringBuffer()).append(GameScreen.agreed ? hints[1] : hints[0]);
            if (role.getHealthBonus() > 0) {
                int mainPoints;
                // Recommends about four fifths of the attribute pool for the first attribute,
                // since (bonus / 5) << 2 equals (bonus / 5) * 4 in integer maths. A pool of 7
                // gives 4 and leaves 3; 10 gives 8 and 2. Pools under 5 give 0, so the whole pool
                // is put on the first attribute instead.
                if ((mainPoints = role.getHealthBonus() / 5 << 2) == 0) {
                    mainPoints = role.getHealthBonus();
                }

                int restPoints = role.getHealthBonus() - mainPoints;
                if (mainPoints != 0) {
                    // The attribute names depend on role.kind, which starts at 1, hence the - 1.
                    hint.append(new StringBuffer().append(mainPoints).append("点").append(PointAllocPage.ELEMENT_ATTRS[role.kind - 1][0]).toString());
                    hint.append("[c0]");
                }

                // Non-zero for every pool of 5 or more; below 5 the main share has taken the whole
                // pool, so no second recommendation is added.
                if (restPoints != 0) {
                    hint.append(",");
                    hint.append("[c1]");
                    hint.append(new StringBuffer().append(restPoints).append("点").append(PointAllocPage.ELEMENT_ATTRS[role.kind - 1][1]).toString());
                    hint.append("[c0]");
                }
            }

            if (role.getLuckBonus() > 0) {
                hint.append(",");
                hint.append("[c1]");
                // Recommends the whole affinity pool for the element tied to the role's kind.
                hint.append(new StringBuffer().append(role.getLuckBonus()).append("点").append(PointAllocPage.ELEMENT_NAMES[role.kind - 1]).append("相。").toString());
                hint.append("[c0]");
            }

            this.showMessage(hint.toString());
        }

        // Three sheets come through GraphicsHelper.loadImage and the avatar and flag through
        // ImageManager.getInstance().getImage.
        this.uiSprites = GraphicsHelper.loadImage("/res/pic/cinfo.png");
        this.barSprites = GraphicsHelper.loadImage("/res/pic/exp.png");
        // The avatar file is chosen by role.headId.
        this.avatar = ImageManager.getInstance().getImage(new StringBuffer().append("/res/pic/head").append(role.headId).append(".png").toString());
        this.flagSprite = ImageManager.getInstance().getImage("/res/pic/flag.png");
        this.retireSprites = GraphicsHelper.loadImage("/res/pic/minfo.png");
    }

    /**
     * After this paint draws nothing until loadResources runs again, because it checks avatar
     * first.
     */
    public final void releaseResources() {
        this.uiSprites = null;
        this.barSprites = null;
        this.avatar = null;
        this.flagSprite = null;
        this.retireSprites = null;
    }

    // 绘制加点界面
    public final void paint(Graphics graphics) {
        Role role = GameEngine.getGameData();
        // Skipping the frame while avatar is null keeps paint off sheets that are not loaded yet
        // or have been released.
        if (this.avatar != null) {
            //background 背景
            graphics.setColor(0x262123);
            // Fills the whole 240 by 320 area that every fixed coordinate below assumes.
            graphics.fillRect(0, 0, 240, 320);
            //title 标题
            GameScreen.instance.drawTopFrame(graphics, 0);
            GraphicsHelper.drawImageRegion(graphics, this.uiSprites, 0, 165, 49, 13, 95, 4);
            GameScreen.instance.drawTiledFrame(graphics, 2, 22, 236, 282);
            //头像
            graphics.drawImage(this.avatar, 8, 28, 20);

            //name 姓名
            GraphicsHelper.drawImageRegion(graphics, this.uiSprites, 0, 0, 23, 11, 34, 39);
            GameScreen.drawBorder(graphics, 62, 25, 110, 28);
            graphics.setColor(0, 0, 0);
            // Centres the name vertically inside the 28-pixel box.
            graphics.drawString(role.name, 64, 25 + (28 - GraphicsHelper.fontHeight()) / 2, 20);

            //level 等级
            GraphicsHelper.drawImageRegion(graphics, this.uiSprites, 23, 0, 23, 11, 176, 40);
            GameScreen.drawBorder(graphics, 202, 39, 32, 13);
            GameEngine.drawNumberRight(graphics, 0, 205, 40, role.getLevel());

            // 角色职业区
            GraphicsHelper.drawImageRegion(graphics, this.uiSprites, 46, 22, 23, 11, 176, 26);
            GameScreen.drawBorder(graphics, 202, 25, 32, 13);
            // Class icon: one 11-pixel row per kind, starting at y 55 + 11 * kind.
            GraphicsHelper.drawImageRegion(graphics, this.uiSprites, 46, 55 + role.kind * 11, 10, 11, 213, 26);

            GraphicsHelper.drawImageRegion(graphics, this.uiSprites, 0, 11, 23, 11, 8, 53);
            // The empty strip is drawn first and the fill over it, so the unfilled remainder shows
            // through.
            GraphicsHelper.drawImageRegion(graphics, this.barSprites, 0, 10, 82, 10, 35, 54);
            int hpWidth;
            // Scales 82 pixels by hp / maxHp in integer maths, multiplying first so small ratios
            // survive: hp 50 of 100 gives 41. The clamp stops hp above max from spilling past the
            // frame.
            if ((hpWidth = 82 * role.getHp() / role.getMaxHp()) > 82) {
                hpWidth = 82;
            }

            GraphicsHelper.drawImageRegion(graphics, this.barSprites, 0, 0, hpWidth, 10, 35, 54);
            GameEngine.drawNumberPair(graphics, 36, 53, role.getHp(), role.getMaxHp());
            GraphicsHelper.drawImageRegion(graphics, this.uiSprites, 23, 11, 23, 11, 124, 53);
            GraphicsHelper.drawImageRegion(graphics, this.barSprites, 0, 10, 82, 10, 150, 54);
            int mpWidth;
            if ((mpWidth = 82 * role.getMp() / role.getMaxMp()) > 82) {
                mpWidth = 82;
            }

            // The MP fill is taken from x 82 of the bar sheet, next to the HP fill.
            GraphicsHelper.drawImageRegion(graphics, this.barSprites, 82, 0, mpWidth, 10, 150, 54);
            GameEngine.drawNumberPair(graphics, 151, 53, role.getMp(), role.getMaxMp());
            //experience 当前经验/升级所需经验
            GraphicsHelper.drawImageRegion(graphics, this.uiSprites, 0, 22, 23, 11, 8, 65);
            GraphicsHelper.drawImageRegion(graphics, this.barSprites, 0, 30, 197, 10, 35, 66);
            int expWidth;
            // Experience is computed in doubles and truncated: 300 of 1000 gives 59.1, so 59 of
            // 197 pixels. The clamp keeps an over-full bar inside the frame.
            if ((expWidth = (int) ((double) role.getExperience() * 197.0D / (double) role.getLevelUpExp())) > 197) {
                expWidth = 197;
            }

            GraphicsHelper.drawImageRegion(graphics, this.barSprites, 0, 20, expWidth, 10, 35, 66);
            GameEngine.drawNumberPair(graphics, 36, 65, role.getExperience(), role.getLevelUpExp());
            GraphicsHelper.drawImageRegion(graphics, this.uiSprites, 0, 33, 23, 11, 8, 86);
            GameScreen.drawBorder(graphics, 34, 77, 99, 28);
            String creator;
            // The creator name is optional; when it is null the box stays empty.
            if ((creator = role.getCreatorName()) != null) {
                graphics.setColor(0);
                graphics.drawString(creator, 36, 77 + (32 - GraphicsHelper.fontHeight()) / 2, 20);
            }

            GraphicsHelper.drawImageRegion(graphics, this.uiSprites, 23, 22, 23, 11, 136, 86);
            GameScreen.drawBorder(graphics, 161, 77, 72, 28);
            GraphicsHelper.drawImageRegion(graphics, this.uiSprites, 0, 44, 23, 11, 8, 107);
            GameScreen.drawBorder(graphics, 34, 106, 54, 13);
            int retireLevel;
            // Level 0 shows no badge; level n uses badge row n - 1, so level 2 reads from y 11.
            if ((retireLevel = role.getRetireLevel()) > 0) {
                GraphicsHelper.drawImageRegion(graphics, this.retireSprites, 0, 11 * (retireLevel - 1), 35, 11, 36, 107);
            }

            GraphicsHelper.drawImageRegion(graphics, this.uiSprites, 23, 33, 23, 11, 92, 107);
            GameScreen.drawBorder(graphics, 119, 106, 43, 13);
            GameEngine.drawNumberRight(graphics, 0, 121, 107, role.getSellRank());
            GraphicsHelper.drawImageRegion(graphics, this.uiSprites, 46, 0, 23, 11, 164, 107);
            GameScreen.drawBorder(graphics, 190, 106, 43, 13);
            GameEngine.drawNumberRight(graphics, 0, 192, 107, role.getRankPoints());
            GraphicsHelper.drawImageRegion(graphics, this.uiSprites, 0, 55, 23, 11, 8, 121);
            GameScreen.drawBorder(graphics, 34, 120, 54, 13);
            GameEngine.drawNumberRight(graphics, 0, 36, 121, role.getTrainingLimit());
            GraphicsHelper.drawImageRegion(graphics, this.uiSprites, 23, 44, 23, 11, 92, 121);
            GameScreen.drawBorder(graphics, 119, 120, 43, 13);
            GameEngine.drawNumberRight(graphics, 0, 121, 121, role.getTrainingProgress());
            GraphicsHelper.drawImageRegion(graphics, this.uiSprites, 46, 11, 23, 11, 164, 121);
            GameScreen.drawBorder(graphics, 190, 120, 43, 13);
            GameEngine.drawNumberRight(graphics, 0, 191, 121, role.tempStat);
            GraphicsHelper.drawImageRegion(graphics, this.uiSprites, 0, 66, 23, 11, 8, 135);
            GameScreen.drawBorder(graphics, 34, 134, 86, 13);
            GameEngine.drawNumberRight(graphics, 0, 36, 135, role.getHunger());

            GraphicsHelper.drawImageRegion(graphics, this.uiSprites, 0, 77, 23, 11, 8, 149);
            GameScreen.drawBorder(graphics, 34, 148, 86, 13);
            GameEngine.drawNumberRight(graphics, 0, 36, 149, role.getThirst());
            GraphicsHelper.drawImageRegion(graphics, this.uiSprites, 0, 88, 23, 11, 8, 163);
            GameScreen.drawBorder(graphics, 34, 162, 86, 13);
            GameEngine.drawNumberRight(graphics, 0, 36, 163, role.getSleep());
            GraphicsHelper.drawImageRegion(graphics, this.uiSprites, 0, 99, 23, 11, 8, 177);
            GameScreen.drawBorder(graphics, 34, 176, 86, 13);
            GameEngine.drawNumberRight(graphics, 0, 36, 177, role.getMood());
            GraphicsHelper.drawImageRegion(graphics, this.uiSprites, 0, 110, 23, 11, 8, 191);
            GameScreen.drawBorder(graphics, 34, 190, 86, 13);
            GameEngine.drawNumberRight(graphics, 0, 36, 191, role.getFatigue());
            GraphicsHelper.drawImageRegion(graphics, this.uiSprites, 0, 121, 23, 11, 8, 205);
            GameScreen.drawBorder(graphics, 34, 204, 86, 13);
            GameEngine.drawNumberRight(graphics, 0, 36, 205, role.getStamina());

            GraphicsHelper.drawImageRegion(graphics, this.uiSprites, 0, 132, 23, 11, 8, 219);
            GameScreen.drawBorder(graphics, 34, 218, 86, 13);
            GameEngine.drawNumberRight(graphics, 0, 36, 219, role.getExtraStat(0));
            GraphicsHelper.drawImageRegion(graphics, this.uiSprites, 0, 143, 23, 11, 8, 233);
            GameScreen.drawBorder(graphics, 34, 232, 86, 13);
            GameEngine.drawNumberRight(graphics, 0, 36, 233, role.getExtraStat(1));
            GraphicsHelper.drawImageRegion(graphics, this.uiSprites, 0, 154, 23, 11, 8, 247);
            GameScreen.drawBorder(graphics, 34, 246, 86, 13);
            GameEngine.drawNumberRight(graphics, 0, 36, 247, role.getExtraStat(2));
            GraphicsHelper.drawImageRegion(graphics, this.uiSprites, 23, 132, 23, 11, 8, 261);
            GameScreen.drawBorder(graphics, 34, 260, 86, 13);
            GameEngine.drawNumberRight(graphics, 0, 36, 261, role.getExtraStat(3));
            GraphicsHelper.drawImageRegion(graphics, this.uiSprites, 23, 143, 23, 11, 8, 275);
            GameScreen.drawBorder(graphics, 34, 274, 86, 13);
            GameEngine.drawNumberRight(graphics, 0, 36, 275, role.getExtraStat(4));
            GraphicsHelper.drawImageRegion(graphics, this.uiSprites, 23, 154, 23, 11, 8, 289);
            GameScreen.drawBorder(graphics, 34, 288, 86, 13);
            GameEngine.drawNumberRight(graphics, 0, 36, 289, role.getExtraStat(5));
            // 剩余属性点及各属性的加点行
            GraphicsHelper.drawImageRegion(graphics, this.uiSprites, 23, 55, 36, 11, 137, 134);
            GameScreen.drawBorder(graphics, 178, 134, 55, 13);
            // The remaining figure is the pool minus pending points, so it drops as points are
            // added and comes back after a cancel.
            GameEngine.drawNumberRight(graphics, 0, 180, 135, role.getHealthBonus() - this.sumAttrPoints());
            int rowY = 148;
            GraphicsHelper.drawImageRegion(graphics, this.uiSprites, 23, 77, 23, 11, 137, 149);
            GameScreen.drawBorder(graphics, 166, 148, 50, 13);
            // The first two rows swap the sheet order used by the loop below: row 0 shows
            // getSkillLevel(2) with the label at 66 + 11, and row 1 shows getSkillLevel(1) with
            // the label at 66. attrPoints stays indexed by display row, so attrPoints[0] is shown
            // with skill level 2.
            GameEngine.drawNumberRight(graphics, 0, 168, 149, role.getSkillLevel(2) + this.attrPoints[0]);
            // Every attribute row's plus button looks active while any attribute point is left and
            // greyed at zero.
            if (role.getHealthBonus() - this.sumAttrPoints() > 0) {
                GraphicsHelper.drawImageRegion(graphics, this.barSprites, 82, 10, 10, 10, 222, 149);
            } else {
                GraphicsHelper.drawImageRegion(graphics, this.barSprites, 92, 10, 10, 10, 222, 149);
            }

            rowY = 162;
            GraphicsHelper.drawImageRegion(graphics, this.uiSprites, 23, 66, 23, 11, 137, 163);
            GameScreen.drawBorder(graphics, 166, 162, 50, 13);
            GameEngine.drawNumberRight(graphics, 0, 168, 163, role.getSkillLevel(1) + this.attrPoints[1]);
            if (role.getHealthBonus() - this.sumAttrPoints() > 0) {
                GraphicsHelper.drawImageRegion(graphics, this.barSprites, 82, 10, 10, 10, 222, 163);
            } else {
                GraphicsHelper.drawImageRegion(graphics, this.barSprites, 92, 10, 10, 10, 222, 163);
            }

            rowY = 176;

            int index;
            // Rows 2–4 follow sheet order: label at 66 + 11 * index, value from
            // getSkillLevel(index + 1), 14 pixels apart from y 176.
            for (index = 2; index < 5; ++index) {
                GraphicsHelper.drawImageRegion(graphics, this.uiSprites, 23, 66 + index * 11, 23, 11, 137, rowY + 1);
                GameScreen.drawBorder(graphics, 166, rowY, 50, 13);
                GameEngine.drawNumberRight(graphics, 0, 168, rowY + 1, role.getSkillLevel(index + 1) + this.attrPoints[index]);
                if (role.getHealthBonus() - this.sumAttrPoints() > 0) {
                    GraphicsHelper.drawImageRegion(graphics, this.barSprites, 82, 10, 10, 10, 222, rowY + 1);
                } else {
                    GraphicsHelper.drawImageRegion(graphics, this.barSprites, 92, 10, 10, 10, 222, rowY + 1);
                }

                rowY += 14;
            }

            // 剩余相性点及五个相性的加点行
            GraphicsHelper.drawImageRegion(graphics, this.uiSprites, 23, 121, 36, 11, 137, 219);
            GameScreen.drawBorder(graphics, 178, 218, 55, 13);
            // Affinity points left after pending additions, shown above the five affinity rows.
            GameEngine.drawNumberRight(graphics, 0, 180, 219, role.getLuckBonus() - this.sumSkillPoints());
            rowY = 232;

            // Affinity rows start at y 232; each shows getSkillCap(index + 1) plus its pending
            // points, with its icon from the 10-pixel-wide column at x 46.
            for (index = 0; index < 5; ++index) {
                GraphicsHelper.drawImageRegion(graphics, this.uiSprites, 46, 66 + index * 11, 10, 11, 137, rowY + 1);
                GameScreen.drawBorder(graphics, 166, rowY, 50, 13);
                GameEngine.drawNumberRight(graphics, 0, 168, rowY + 1, role.getSkillCap(index + 1) + this.skillPoints[index]);
                if (role.getLuckBonus() - this.sumSkillPoints() > 0) {
                    GraphicsHelper.drawImageRegion(graphics, this.barSprites, 82, 10, 10, 10, 222, rowY + 1);
                } else {
                    GraphicsHelper.drawImageRegion(graphics, this.barSprites, 92, 10, 10, 10, 222, rowY + 1);
                }

                rowY += 14;
            }

            // 光标所在行的标志，以及与之相关的数值旁闪动的提示标记
            if (this.cursor < 5) {
                // Attribute rows put the flag at 150 + 14 * cursor. Every marker y below adds
                // game.state % 2, so the markers bob by one pixel as the state counter alternates
                // between even and odd.
                GraphicsHelper.drawImageRegion(graphics, this.flagSprite, 56, 16, 10, 12, 222, 150 + this.cursor * 14);
                if (this.cursor == 0) {
                    // Markers at x 106 sit right of the left-column readouts, and each y matches a
                    // readout drawn above: 135 hunger, 191 fatigue, 219 and 233 extra stats 0 and
                    // 1. role.kind 2 moves this marker from 219 to 233.
                    GraphicsHelper.drawImageRegion(graphics, this.uiSprites, 49, 167, 10, 11, 106, this.game.state % 2 + 135);
                    GraphicsHelper.drawImageRegion(graphics, this.uiSprites, 49, 167, 10, 11, 106, this.game.state % 2 + 191);
                    if (role.kind == 2) {
                        GraphicsHelper.drawImageRegion(graphics, this.uiSprites, 49, 167, 10, 11, 106, this.game.state % 2 + 233);
                    } else {
                        GraphicsHelper.drawImageRegion(graphics, this.uiSprites, 49, 167, 10, 11, 106, this.game.state % 2 + 219);
                    }
                } else if (this.cursor == 1) {
                    // x 104 at y 54 lands on the HP bar row, so this cursor row also flags the HP
                    // figure.
                    GraphicsHelper.drawImageRegion(graphics, this.uiSprites, 49, 167, 10, 11, 104, this.game.state % 2 + 54);
                    GraphicsHelper.drawImageRegion(graphics, this.uiSprites, 49, 167, 10, 11, 106, this.game.state % 2 + 191);
                    GraphicsHelper.drawImageRegion(graphics, this.uiSprites, 49, 167, 10, 11, 106, this.game.state % 2 + 247);
                } else if (this.cursor == 2) {
                    GraphicsHelper.drawImageRegion(graphics, this.uiSprites, 49, 167, 10, 11, 106, this.game.state % 2 + 177);
                    GraphicsHelper.drawImageRegion(graphics, this.uiSprites, 49, 167, 10, 11, 106, this.game.state % 2 + 205);
                    GraphicsHelper.drawImageRegion(graphics, this.uiSprites, 49, 167, 10, 11, 106, this.game.state % 2 + 261);
                } else if (this.cursor == 3) {
                    // x 218 at y 54 lands on the MP bar row.
                    GraphicsHelper.drawImageRegion(graphics, this.uiSprites, 49, 167, 10, 11, 218, this.game.state % 2 + 54);
                    GraphicsHelper.drawImageRegion(graphics, this.uiSprites, 49, 167, 10, 11, 106, this.game.state % 2 + 149);
                    GraphicsHelper.drawImageRegion(graphics, this.uiSprites, 49, 167, 10, 11, 106, this.game.state % 2 + 289);
                } else if (this.cursor == 4) {
                    GraphicsHelper.drawImageRegion(graphics, this.uiSprites, 49, 167, 10, 11, 106, this.game.state % 2 + 163);
                    GraphicsHelper.drawImageRegion(graphics, this.uiSprites, 49, 167, 10, 11, 106, this.game.state % 2 + 205);
                    if (role.kind == 2) {
                        GraphicsHelper.drawImageRegion(graphics, this.uiSprites, 49, 167, 10, 11, 106, this.game.state % 2 + 219);
                    } else {
                        GraphicsHelper.drawImageRegion(graphics, this.uiSprites, 49, 167, 10, 11, 106, this.game.state % 2 + 233);
                    }
                }
            } else {
                // Affinity rows flag readouts in the same way; for rows 6–8 one extra marker
                // depends on role.kind.
                if (this.cursor == 5) {
                    GraphicsHelper.drawImageRegion(graphics, this.uiSprites, 49, 167, 10, 11, 106, this.game.state % 2 + 149);
                    GraphicsHelper.drawImageRegion(graphics, this.uiSprites, 49, 167, 10, 11, 106, this.game.state % 2 + 191);
                    GraphicsHelper.drawImageRegion(graphics, this.uiSprites, 49, 167, 10, 11, 106, this.game.state % 2 + 289);
                } else if (this.cursor == 6) {
                    GraphicsHelper.drawImageRegion(graphics, this.uiSprites, 49, 167, 10, 11, 218, this.game.state % 2 + 54);
                    GraphicsHelper.drawImageRegion(graphics, this.uiSprites, 49, 167, 10, 11, 106, this.game.state % 2 + 205);
                    GraphicsHelper.drawImageRegion(graphics, this.uiSprites, 49, 167, 10, 11, 106, this.game.state % 2 + 233);
                    if (role.kind == 2) {
                        GraphicsHelper.drawImageRegion(graphics, this.uiSprites, 49, 167, 10, 11, 106, this.game.state % 2 + 135);
                    }
                } else if (this.cursor == 7) {
                    GraphicsHelper.drawImageRegion(graphics, this.uiSprites, 49, 167, 10, 11, 104, this.game.state % 2 + 54);
                    GraphicsHelper.drawImageRegion(graphics, this.uiSprites, 49, 167, 10, 11, 106, this.game.state % 2 + 191);
                    GraphicsHelper.drawImageRegion(graphics, this.uiSprites, 49, 167, 10, 11, 106, this.game.state % 2 + 247);
                    if (role.kind == 3) {
                        GraphicsHelper.drawImageRegion(graphics, this.uiSprites, 49, 167, 10, 11, 106, this.game.state % 2 + 149);
                    }
                } else if (this.cursor == 8) {
                    GraphicsHelper.drawImageRegion(graphics, this.uiSprites, 49, 167, 10, 11, 106, this.game.state % 2 + 177);
                    GraphicsHelper.drawImageRegion(graphics, this.uiSprites, 49, 167, 10, 11, 106, this.game.state % 2 + 205);
                    GraphicsHelper.drawImageRegion(graphics, this.uiSprites, 49, 167, 10, 11, 106, this.game.state % 2 + 261);
                    if (role.kind == 4) {
                        GraphicsHelper.drawImageRegion(graphics, this.uiSprites, 49, 167, 10, 11, 106, this.game.state % 2 + 149);
                    }
                } else if (this.cursor == 9) {
                    GraphicsHelper.drawImageRegion(graphics, this.uiSprites, 49, 167, 10, 11, 106, this.game.state % 2 + 135);
                    GraphicsHelper.drawImageRegion(graphics, this.uiSprites, 49, 167, 10, 11, 106, this.game.state % 2 + 219);
                }

                // Affinity flags start at y 234, so row 5 is at 234 and row 9 at 290.
                GraphicsHelper.drawImageRegion(graphics, this.flagSprite, 56, 16, 10, 12, 222, 234 + (this.cursor - 5) * 14);
            }

            if (this.showingMessage) {
                // Drawn after the sheet so the panel covers it.
                GraphicsHelper.drawPanel(graphics);
            }

            // Soft-key captions from the shared overlay image: left at x 12, right at x 204.
            GraphicsHelper.drawImageRegion(graphics, this.game.overlayImage, 0, 0, 24, 11, 12, 306);
            GraphicsHelper.drawImageRegion(graphics, this.game.overlayImage, 0, 11, 24, 11, 204, 306);
        }
    }

    private void showMessage(String text) {
        // Marks the panel open; handleInput decides when it closes.
        GraphicsHelper.showPanel(text);
        this.showingMessage = true;
    }

    // 处理输入事件 
    public final boolean handleInput() {
        // 获取按键输入
        GameScreen.instance.checkBottomButton();
        // While a panel is open every press only closes it and returns false, so the same press
        // never also adds a point.
        if (this.showingMessage) {
            // A tap or any of the three action flags closes the panel; the cursor movement flags
            // do not.
            if (GameScreen.isScreenTapped() || GameEngine.hasFlag(131072) || GameEngine.hasFlag(262144) || GameEngine.hasFlag(65536)) {
                this.showingMessage = false;
                // Dismissing clears the tutorial flag behind the panel and reports it with
                // sendSetting: flag 8 with setting 15 for the opening guidance, flag 7 with
                // setting 14 for the finish hint. Flag 8 is checked first, so when both are set
                // only 8 is cleared on this dismissal.
                if (GameEngine.getGameData().unlockedFlags[8]) {
                    GameEngine.getGameData().unlockedFlags[8] = false;
                    GameEngine.sendSetting((byte) 15, 1);
                } else if (GameEngine.getGameData().unlockedFlags[7] && GameEngine.getGameData().getHealthBonus() - this.sumAttrPoints() == 0 && GameEngine.getGameData().getLuckBonus() - this.sumSkillPoints() == 0) {
                    GameEngine.getGameData().unlockedFlags[7] = false;
                    GameEngine.sendSetting((byte) 14, 1);
                }
            }

            return false;
        } else {
            // Set when the pointer hits the plus button of the row already selected; a first tap
            // on another row only moves the cursor there.
            int tapped = 0;

            int row;
            // Hit boxes are 12 by 10 at x 220, at y 149 + 14 * row for attributes and 232 + 14 *
            // (row - 5) for affinities, covering the plus buttons paint draws at x 222.
            for (row = 0; row < 10; ++row) {
                if (row < 5) {
                    if (GameScreen.isPointerIn(220, 149 + row * 14, 12, 10, true)) {
                        if (this.cursor != row) {
                            this.cursor = row;
                        } else {
                            tapped = 1;
                        }
                    }
                } else if (GameScreen.isPointerIn(220, 232 + 14 * (row - 5), 12, 10, true)) {
                    if (this.cursor != row) {
                        this.cursor = row;
                    } else {
                        tapped = 1;
                    }
                }
            }

            if (this.phase == 1) {
                // Flag 4096 moves up and 32768 moves down, clamped to rows 0 and 9 with no
                // wrap-around.
                if (GameEngine.hasFlag(4096)) {
                    if (this.cursor > 0) {
                        --this.cursor;
                    }
                } else if (GameEngine.hasFlag(32768)) {
                    if (this.cursor < 9) {
                        ++this.cursor;
                    }
                } else if (tapped != 0 || GameEngine.hasFlag(65536)) {
                    // One point is added to the selected row only while its pool has some left.
                    // With a pool of 3 and 2 pending, one more is allowed; then showFinishHint may
                    // open its panel.
                    if (this.cursor < 5) {
                        Role role;
                        if ((role = GameEngine.getGameData()).getHealthBonus() - this.sumAttrPoints() > 0) {
                            ++this.attrPoints[this.cursor];
                            this.showFinishHint();
                        }
                    } else {
                        Role role;
                        if ((role = GameEngine.getGameData()).getLuckBonus() - this.sumSkillPoints() > 0) {
                            // Affinity rows are 5–9, so cursor - 5 indexes skillPoints.
                            ++this.skillPoints[this.cursor - 5];
                            this.showFinishHint();
                        }
                    }
                } else if (tapped != 0 || GameEngine.hasFlag(131072)) {
                    // A confirm with nothing pending returns true; otherwise both pending arrays
                    // go to sendInventoryUpdates.
                    if (this.sumAttrPoints() == 0 && this.sumSkillPoints() == 0) {
                        return true;
                    }

                    this.game.sendInventoryUpdates(this.attrPoints, this.skillPoints);
                    // Fresh arrays replace the sent ones instead of being zeroed, so later
                    // additions never change the arrays already passed on.
                    this.attrPoints = new int[5];
                    this.skillPoints = new int[5];
                } else if (GameEngine.hasFlag(262144)) {
                    // A cancel with nothing pending also returns true; otherwise it only discards
                    // the pending points and returns false.
                    if (this.sumAttrPoints() == 0 && this.sumSkillPoints() == 0) {
                        return true;
                    }

                    this.attrPoints = new int[5];
                    this.skillPoints = new int[5];
                }
            } else if (this.phase == 2 && !GameEngine.hasFlag(4096) && !GameEngine.hasFlag(32768) && !GameEngine.hasFlag(65536) && !GameEngine.hasFlag(131072) && GameEngine.hasFlag(262144)) {
                this.phase = 1;
                this.cursor = 0;
            }

            // Every path that is not an empty confirm or cancel returns false.
            return false;
        }
    }
}
