/*
 * Draws and drives a pet management screen whose page is chosen by the integer `state`: 0 is the
 * list and detail panel, 1 the action menu, 2 the growth panel, 3 and 7 item pickers, 4 the skill
 * page, 5 the equipment submenu and 6 the equipment detail. Each frame, `paint` renders the
 * current page and then its overlays, and `handleInput` reads pointer hits and engine key flags,
 * changes `state` and sends pet commands through the engine. The selection is the static
 * `selectedIndex`, a row of `petDisplayOrder`, which `sortPets` fills with role equip indices.
 * Most paths read the selected pet through that table, so `sortPets` must run after the pet list
 * changes and before the selection is used. The confirm and message boxes are drawn last and take
 * input before any page handling.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 宠物系统界面 - 管理宠物/灵兽列表、成长面板与操作菜单
 */
final class PetScreen {
    private GameEngine engine;
    private byte storageType; // 界面用途（0 普通，1 放店，2 交易，3 寄存）
    /**
     * These sprite sheets are static, so every instance and the static `drawPetInfoPanel` share
     * them. Both the constructor and `reloadImages` reassign them.
     */
    private static Image infoImage; // 信息面板精灵表
    private static Image flagImage; // 状态图标精灵表
    private Image infoDiv; // 经验条图片
    private Image arrowImage; // 箭头图片
    private static Image petClassImage;
    private static Image equipInfoImage;
    /**
     * Page selector, with values 0 to 7 as listed for the class. `paint` and `handleInput` each
     * branch on it, and most activations first set it back to 0 and then override it.
     */
    private int state;
    /**
     * Static row into `petDisplayOrder`, or -1 when no pet is selected. Any non-negative value
     * must be below the pet count, because most drawing and input paths index `petDisplayOrder`
     * with it and dereference the pet it yields.
     */
    private static int selectedIndex;
    /**
     * Shared cursor for the action menu, the two-row storage menu, the three-row equipment submenu
     * and the confirm box. In the confirm box, 0 is the first (affirmative) row.
     */
    private int skActionIndex; // 菜单/对话框光标
    /**
     * On the detail panel, this holds the stat row (0 to 4) being allocated while `listFocused` is
     * false. On the skill page it holds the position of the highlighted skill among the skills of
     * the current tab.
     */
    private int skActions; // 加点/技能列表光标
    /**
     * Index of the first visible row, used by both the four-row pet list and the four-row skill
     * list. The skill page resets it to 0 when it is left, so the pet list gets its scroll back.
     */
    private int skillMenuCursor; // 列表滚动偏移
    /**
     * `loadPetImage` clears both this field and `petEffect` and then sets at most one of them.
     */
    private Image petImage;
    private Animation2 petEffect;
    /**
     * Created lazily the first time a picker or the equipment detail needs it, and reused after
     * that. `handleInput` passes an extra `true` argument only when it creates the picker for item
     * use.
     */
    private ItemPanel itemSelector;
    /**
     * True while up and down move through the pet list. False while the cursor sits on the five
     * stat-allocation rows tracked by `skActions`.
     */
    private boolean listFocused;
    /**
     * Skill tab shown on page 4, either 0 or 1. It is compared with `skillCategory` of each skill
     * id.
     */
    private int statTab;
    private boolean confirmVisible;
    private String confirmText;
    /**
     * 0 marks a plain message with no yes/no rows. Values 1 to 4 choose the action that
     * `handleInput` carries out when the first row is confirmed.
     */
    private int confirmType;
    /**
     * Holds eight entries. `sortPets` writes one entry per pet, and entries past the current count
     * keep whatever was written before.
     */
    private static byte[] petDisplayOrder = new byte[8]; // 宠物在列表中的显示顺序
    /**
     * Zero or more while the upgrade box on the skill page shows the skill book found in that bag
     * slot.
     */
    private int skillBookSlot; // 技能书所在背包格（-1 无，-2 等待服务器）

    /**
     * The twelve positions match the activation branches of page 1. For pets where `isMagicPet` is
     * false, index 7 is hidden, and every later branch index shifts down by one.
     */
    private final String[] petActionMenu = {"\u9053\u5177", "\u88c5\u5907", "\u6210\u957f", "\u6280\u80fd", "\u51fa\u6218",
            "\u89c2\u770b", "\u4f11\u606f", "\u4e58\u9a91", "\u9057\u5f03", "\u914d\u70b9", "\u6539\u540d",
            "\u52a0\u9501"};

    /**
     * Differs from `petActionMenu` only in its last entry. `drawMenu` uses it in place of that
     * array when the selected pet is locked.
     */
    private final String[] unlockActionMenu = {"\u9053\u5177", "\u88c5\u5907", "\u6210\u957f", "\u6280\u80fd", "\u51fa\u6218",
            "\u89c2\u770b", "\u4f11\u606f", "\u4e58\u9a91", "\u9057\u5f03", "\u914d\u70b9", "\u6539\u540d",
            "\u89e3\u9501"};

    /**
     * With 12 entries, or 11 when index 7 is hidden, and 9 visible rows, `menuScroll` ranges over
     * 0..3 or 0..2.
     */
    private int visibleSkillCount = 9; // 菜单可见行数
    private int menuScroll; // 菜单滚动偏移
    private String errorMessage; // 提示信息

    /**
     * While set, the message box is drawn and `handleInput` swallows all input until a tap or key
     * flag closes it. Both `showDialog` and `onRenameResult` set it.
     */
    private boolean errorVisible; // 是否显示提示信息

    /**
     * Loads the sprite sheets and builds the display order. It selects row 0 and loads that pet's
     * picture when the role has at least one pet, and otherwise leaves the selection at -1. The
     * screen starts on the focused list in state 0.
     */
    PetScreen(GameEngine canvas) {
        this.engine = canvas;
        this.state = 0;
        infoImage = GraphicsHelper.loadImage("/res/pic/pinfo.png");
        this.infoDiv = GraphicsHelper.loadImage("/res/pic/exp.png");
        flagImage = ImageManager.getInstance().getImage("/res/pic/flag.png");
        this.arrowImage = ImageManager.getInstance().getImage("/res/pic/arrow.png");
        petClassImage = GraphicsHelper.loadImage("/res/pic/petClass.png");
        equipInfoImage = GraphicsHelper.loadImage("/res/pic/einfo.png");
        // Must run before `loadPetImage`, which reads `petDisplayOrder[selectedIndex]` and would
        // otherwise read a stale entry.
        sortPets();
        if (GameEngine.getGameData().getEquipCount() > 0) {
            selectedIndex = 0;
            loadPetImage();
        } else {
            selectedIndex = -1;
        }
        this.listFocused = true;
    }

    /**
     * 重新加载图像资源
     */
    public static void reloadImages() {
        infoImage = GraphicsHelper.loadImage("/res/pic/pinfo.png");
        flagImage = ImageManager.getInstance().getImage("/res/pic/flag.png");
        petClassImage = GraphicsHelper.loadImage("/res/pic/petClass.png");
        equipInfoImage = GraphicsHelper.loadImage("/res/pic/einfo.png");
    }

    /**
     * 设置界面用途（0 普通，1 放店，2 交易，3 寄存）
     */
    public final void setStorageType(int type) {
        this.storageType = (byte) type;
    }

    /**
     * 设置当前选中的宠物索引
     */
    public static void setSelectedIndex(int index) {
        selectedIndex = index;
    }

    /**
     * 打开成长面板界面
     */
    public final void openGrowthPanel() {
        this.state = 2;
        loadPetImage();
    }

    /**
     * 刷新宠物列表显示（刷新后重新排序）
     */
    public final void refreshPets() {
        sortPets();
    }

    /**
     * 重新排序宠物列表（出战宠物排在第一位，其余按原序排列）
     */
    private void sortPets() {
        int activeOrder = 0; // 出战宠物的显示索引

        Role role = GameEngine.getGameData();

        // 第一步：找到出战宠物（有flag=2的），将其放在第一位
        for (int i = 0; i < role.getEquipCount(); i++) {
            Pet pet;
            // The `break` stops at the first match, so at most one pet is put ahead of the others.
            if (((pet = role.getEquip(i)).petFlags & 2) == 2) {
                petDisplayOrder[activeOrder++] = (byte) i;
                break;
            }
        }

        // 第二步：其余宠物按原索引顺序排列（跳过出战宠物）
        for (int i = 0; i < role.getEquipCount(); i++) {
            Pet pet;
            if (((pet = role.getEquip(i)).petFlags & 2) == 0) {
                petDisplayOrder[activeOrder++] = (byte) i;
            }
        }
    }

    /**
     * 宠物改名结果回调
     */
    public final void onRenameResult(int resultType, String resultMsg) {
        if (resultType == 0) {
            // 显示返回的信息
            this.errorVisible = true;
            this.errorMessage = resultMsg;
        } else {
            // 改名成功
            this.errorVisible = true;
            this.errorMessage = "\u6539\u540d\u6210\u529f\uff01";
        }
    }

    /**
     * 绘制宠物列表
     */
    private void drawPetList(Graphics g) {
        Role role = GameEngine.getGameData();
        int y = 48;

        // 绘制选中项高亮背景
        g.setColor(216, 146, 9);
        if (selectedIndex >= 0) {
            g.fillRect(101, 48 + (selectedIndex - this.skillMenuCursor) * (GraphicsHelper.fontHeight() + 2), 131, GraphicsHelper.fontHeight() + 2);
        }

        g.setColor(0);
        int textY = y + 1;

        // 绘制可见范围内的宠物名称和属性图标
        for (int i = this.skillMenuCursor; i < role.getEquipCount() && i < this.skillMenuCursor + 4; i++) {
            Pet pet;
            // Rows are list positions, so the role equip index is taken from `petDisplayOrder`
            // before the pet is fetched.
            String displayName = (pet = role.getEquip(petDisplayOrder[i])).petName;

            // 绑定状态显示(绑)
            if (pet.isRiding()) {
                displayName = new StringBuffer().append(displayName).append("(\u7ed1)").toString();
            }

            // 显示宠物品质颜色
            if (pet.getPclass() > 0) {
                g.setColor(GameData.colors[pet.getPclass() - 1]);
            }
            g.drawString(displayName, 138, textY, 20);

            // When the bit-1 icon is drawn, this becomes 1 and shifts the next icons 12 pixels to
            // the right.
            int iconOffset = 0;

            // 绘制宠物属性图标
            if ((pet.petFlags & 1) == 1) {
                GraphicsHelper.drawImageRegion(g, infoImage, 57, 126, 12, 12, 102, textY + (GraphicsHelper.fontHeight() - 12) / 2);
                iconOffset = 1;
            }

            // The bit-2 and bit-8 icons are drawn at the same x, so when both bits are set the
            // second icon covers the first.
            if ((pet.petFlags & 2) == 2) {
                GraphicsHelper.drawImageRegion(g, infoImage, 57, 114, 12, 12, 103 + iconOffset * 12, textY + (GraphicsHelper.fontHeight() - 12) / 2);
            }

            if ((pet.petFlags & 8) == 8) {
                GraphicsHelper.drawImageRegion(g, infoImage, 57, 138, 12, 12, 103 + iconOffset * 12, textY + (GraphicsHelper.fontHeight() - 12) / 2);
            }

            if (pet.locked) {
                GraphicsHelper.drawImageRegion(g, flagImage, 56, 7, 9, 9, 116 + iconOffset * 12, textY + (GraphicsHelper.fontHeight() - 12) / 2);
            }

            textY += GraphicsHelper.fontHeight() + 2;
        }

        // 绘制上下滚动箭头
        GameScreen.instance.drawUpArrow(g, 210, 51);
        GameScreen.instance.drawDownArrow(g, 210, 128);
    }

    /**
     * 绘制宠物详细信息面板
     */
    private void drawPetDetail(Graphics g, Pet pet) {
        GameEngine.debugMessage = "petSwDwDPet";

        // 绘制宠物大图
        if (this.petImage != null) {
            // Centres the static picture in a 90 by 66 box at (6, 25). For example, a
            // 60-pixel-wide image lands at x = 6 + 15 = 21.
            g.drawImage(this.petImage, 6 + (90 - this.petImage.getWidth()) / 2, 25 + (66 - this.petImage.getHeight()) / 2, 20);
        } else {
            // 特殊宠物绘制效果（如有效期提示）
            int y = 91;
            if (pet.petId == 1 || pet.petId == 2) {
                y = 71;
            }
            if (pet.petId == 103 && this.engine.paused2) {
                g.setColor(16773844);
                g.fillRect(8, 68, 86, 20);
                g.setColor(0xFF0000);
                g.drawString("\u6709\u6548\u671f7\u5929", 9, 68, 20);
            }

            if (this.petEffect != null) {
                this.petEffect.drawAction(g, 51, y, 0);
            }
        }

        // 基础属性数值
        GameEngine.drawNumberRight(g, 0, 36, 93, pet.level);
        GameEngine.drawNumberRight(g, 0, 36, 112, pet.statB);
        GameEngine.drawNumberRight(g, 0, 36, 131, pet.bonus);

        // 绘制品质标签
        int g3 = pet.getPclass();
        GraphicsHelper.drawImageRegion(g, infoImage, 46, 33 + (g3 - 1) * 11, 23, 11, 36, 150);

        // 绘制类型标签
        if (pet.talentType == 0) {
            GraphicsHelper.drawImageRegion(g, infoImage, 46, 154, 11, 11, 106, 149);
        } else if (pet.talentType == 1) {
            GraphicsHelper.drawImageRegion(g, infoImage, 47, 0, 11, 11, 106, 149);
        } else if (pet.talentType == 2) {
            GraphicsHelper.drawImageRegion(g, infoImage, 47, 11, 11, 11, 106, 149);
        } else if (pet.talentType == 3) {
            GraphicsHelper.drawImageRegion(g, infoImage, 58, 0, 11, 11, 106, 149);
        } else if (pet.talentType == 4) {
            GraphicsHelper.drawImageRegion(g, infoImage, 58, 11, 11, 11, 106, 149);
        } else if (pet.talentType == 5) {
            GraphicsHelper.drawImageRegion(g, infoImage, 58, 22, 11, 11, 106, 149);
        }

        // 绘制经验条
        int expW = pet.exp * 82 / pet.hp;
        if (expW > 82) {
            expW = 82;
        }
        GraphicsHelper.drawImageRegion(g, this.infoDiv, 0, 0, expW, 10, 34, 164);
        GameEngine.drawNumberPair(g, 36, 163, pet.exp, pet.hp);

        // 绘制生命条
        int hpW = pet.maxHp * 82 / pet.attack;
        if (hpW > 82) {
            hpW = 82;
        }
        GraphicsHelper.drawImageRegion(g, this.infoDiv, 82, 0, hpW, 10, 150, 164);
        GameEngine.drawNumberPair(g, 152, 163, pet.maxHp, pet.attack);

        // 绘制灵力/悟性条
        int statW = pet.exp * 197 / pet.getExpNeeded();
        if (statW > 197) {
            statW = 197;
        }
        GraphicsHelper.drawImageRegion(g, this.infoDiv, 0, 20, statW, 10, 34, 178);
        GameEngine.drawNumberPair(g, 36, 177, pet.exp, pet.getExpNeeded());

        // 绘制装备栏
        if (pet.ownerId != 0) {
            if (pet.owner.template == null) {
                pet.owner.template = ItemManager.getInstance().getItem(pet.owner.itemId);
            }

            if (pet.owner.template.enabled) {
                pet.owner.icon = ImageManager.getInstance().getItemImage(pet.owner.template.defense);
            }

            if (pet.owner.icon != null) {
                g.drawImage(pet.owner.icon, 41, 192, 20);
            }

            if (pet.owner.locked) {
                GraphicsHelper.drawImageRegion(g, flagImage, 56, 7, 9, 9, 57, 208);
            }

            g.setColor(0);
            pet.owner.drawGradeLabel(g);
            // 显示装备名称和强化等级
            g.drawString(new StringBuffer().append("+")
                    .append(pet.owner.count)
                    .append(" ").append(pet.owner.template.iconName).toString(), 70, 190 + (26 - GraphicsHelper.fontHeight()) / 2, 20);
        }

        // 绘制其他数值属性
        GameEngine.drawNumberRight(g, 0, 36, 219, pet.defense);
        GameEngine.drawNumberRight(g, 0, 110, 219, pet.speed);
        GameEngine.drawNumberRight(g, 0, 36, 233, pet.hunger);
        GameEngine.drawNumberRight(g, 0, 110, 233, pet.loyalty);
        GameEngine.drawNumberRight(g, 0, 36, 247, pet.statD);
        // The second value is the cube of the level shifted left by 2, since `<<` binds more
        // loosely than `*`. Example: level 5 gives 125 << 2 = 500.
        this.engine.drawScore(g, 36, 262, pet.statC, pet.level * pet.level * pet.level << 2);
        GameEngine.drawNumberRight(g, 0, 110, 247, pet.statA);
        GameEngine.drawNumberRight(g, 0, 192, 191, pet.growth);

        // 绘制 5 个加点属性
        int rowY = 204;
        for (int i = 0; i < 5; i++) {
            GameEngine.drawNumberRight(g, 0, 180, rowY + 2, pet.baseStats[i]);
            if (pet.growth > 0) {
                GraphicsHelper.drawImageRegion(g, flagImage, 66, 18, 10, 10, 222, rowY + 1);
            } else {
                GraphicsHelper.drawImageRegion(g, flagImage, 66, 8, 10, 10, 222, rowY + 1);
            }
            rowY += 14;
        }

        // 绘制技能列表
        String skillName = "";
        for (int i = 0; i < pet.getSkillCount(); i++) {
            int skillId = pet.getSkillId(i);
            ItemInfo info;
            if ((info = this.engine.findSkillEntry(skillId)) != null) {
                skillName = new StringBuffer().append(skillName).append(info.name).append("(").append(pet.getSkillValue(i)).append(")").toString();
            }
        }

        g.setColor(0);
        // Text wider than the 224-pixel frame scrolls inside it, and shorter text is drawn
        // plainly.
        if (GraphicsHelper.stringWidth(skillName) > 224) {
            GraphicsHelper.drawScrollingText1(g, skillName, 8, 274 + (26 - GraphicsHelper.fontHeight()) / 2, 224, 5, 0);
        } else {
            g.drawString(skillName, 8, 274 + (26 - GraphicsHelper.fontHeight()) / 2, 20);
        }

        // 绘制光标（如果列表不处于聚焦状态）
        if (!this.listFocused) {
            int state = this.engine.state % 2;
            GraphicsHelper.drawImageRegion(g, flagImage, 56, 16, 10, 12, 222, 206 + this.skActions * 14);
            if (this.skActions == 0) {
                GraphicsHelper.drawImageRegion(g, infoImage, 47, 140, 9, 11, 102, state + 163);
                return;
            }
            if (this.skActions == 1) {
                GraphicsHelper.drawImageRegion(g, infoImage, 47, 140, 9, 11, 62, state + 219);
                return;
            }
            if (this.skActions == 2) {
                GraphicsHelper.drawImageRegion(g, infoImage, 47, 140, 9, 11, 138, state + 233);
                return;
            }
            if (this.skActions == 3) {
                GraphicsHelper.drawImageRegion(g, infoImage, 47, 140, 9, 11, 218, state + 164);
                GraphicsHelper.drawImageRegion(g, infoImage, 47, 140, 9, 11, 138, state + 219);
                return;
            }
            if (this.skActions == 4) {
                GraphicsHelper.drawImageRegion(g, infoImage, 47, 140, 9, 11, 62, state + 233);
                return;
            }
        }
    }

    /**
     * 主绘制方法 - 根据界面状态绘制不同页面
     */
    public final void paint(Graphics g) {
        Pet pet = null;
        GameEngine.debugMessage = "petSwDw";
        // 宠物技能界面
        if (this.state == 4) {
            GameEngine.debugMessage = "petSwDw4";
            Graphics g2 = g;
            PetScreen canvas = this;
            g2.setColor(2498851);
            g2.fillRect(0, 0, 240, 320);
            GameScreen.instance.drawTopFrame(g2, 0);
            GraphicsHelper.drawImageRegion(g2, infoImage, 24, 101, 49, 13, 96, 4);
            g2.setColor(255, 220, 139);
            g2.fillRect(34, 44, 172, 58);
            GameScreen.instance.drawTiledFrame(g2, 2, 22, 236, 144);
            // 绘制技能分类标签
            int i = 18;
            for (int tabIdx = 0; tabIdx < 2; tabIdx++) {
                if (canvas.statTab == tabIdx) {
                    GraphicsHelper.drawImageRegion(g2, infoImage, 24, 114 + tabIdx * 13, 33, 13, i, 27);
                } else {
                    GraphicsHelper.drawImageRegion(g2, infoImage, 0 + tabIdx * 33, 176, 33, 13, i, 27);
                }
                GameEngine.drawNumberRight(g2, 0, i + 32, 35, tabIdx + 1);
                i += 43;
            }
            GraphicsHelper.drawImageRegion(g2, infoImage, 62, 159, 5, 7, 6, 30);
            GraphicsHelper.drawImageRegion(g2, infoImage, 68, 159, 5, 7, 228, 30);
            // 绘制技能列表区域
            GameScreen.instance.drawTiledFrame(g2, 2, 168, 236, 136);
            GraphicsHelper.drawImageRegion(g2, infoImage, 0, 154, 23, 11, 16, 45);
            GraphicsHelper.drawImageRegion(g2, infoImage, 23, 154, 23, 11, 102, 45);
            GraphicsHelper.drawImageRegion(g2, infoImage, 0, 165, 23, 11, 148, 45);
            GraphicsHelper.drawImageRegion(g2, infoImage, 23, 165, 23, 11, 198, 45);
            g2.setColor(0xE3B869);
            int y = 57;
            for (int tabIdx = 0; tabIdx < 5; tabIdx++) {
                g2.drawLine(16, y, 224, y);
                y += 26;
            }
            int y2 = 83;
            int itemIdx = 0;
            Role role = GameEngine.getGameData();
            Pet pet2 = null;
            g2.setColor(216, 146, 9);
            // Highlights row `skActions - skillMenuCursor`. With `skActions` 2 and
            // `skillMenuCursor` 1, the bar top is 83 + 26 - 17 = 92.
            if (canvas.skActions >= 0) {
                g2.fillRect(4, 83 + 26 * (canvas.skActions - canvas.skillMenuCursor) - 17, 232, 16);
            }

            g2.setColor(0);
            // `pet2` stays null without a selection. The loop below dereferences it, and state 4
            // is reached only from the action menu, which requires a selection.
            if (selectedIndex >= 0) {
                pet2 = role.getEquip(petDisplayOrder[selectedIndex]);
            }

            // 列出当前分类的技能
            for (int i2 = 0; i2 < pet2.getSkillCount(); i2++) {
                int skillId = pet2.getSkillId(i2);
                ItemInfo info;
                String skillName = (info = canvas.engine.findSkillEntry(skillId)).name;
                // `itemIdx` counts only skills of the current tab, starting at 1, and rows are
                // drawn while it lies in `(skillMenuCursor, skillMenuCursor+4]`.
                if (skillCategory(skillId) == canvas.statTab) {
                    itemIdx++;
                    if (itemIdx > canvas.skillMenuCursor && itemIdx <= canvas.skillMenuCursor + 4) {
                        g2.drawString(skillName, 16, y2 - GraphicsHelper.fontHeight(), 20);
                        int idx = i2;
                        g2.drawString(Integer.toString(pet2.getSkillValue(idx)), 102, y2 - GraphicsHelper.fontHeight(), 20);
                        // Skill ids of 160 or more show dashes in place of the tier and cost
                        // columns.
                        if (skillId >= 160) {
                            g2.drawString("-", 155, y2 - GraphicsHelper.fontHeight(), 20);
                            g2.drawString("-", 205, y2 - GraphicsHelper.fontHeight(), 20);
                        } else {
                            int cost = pet2.getSkillCost(idx);
                            g2.drawString(Integer.toString(pet2.getSkillTier(idx)), 155, y2 - GraphicsHelper.fontHeight(), 20);
                            g2.drawString(Integer.toString(cost), 187, y2 - GraphicsHelper.fontHeight(), 20);
                        }
                        y2 += 26;
                        // The description of the highlighted skill (position `skActions`, which
                        // equals `itemIdx - 1`) is drawn in the lower frame, but only while that
                        // row is visible and the description has been loaded.
                        if (canvas.skActions + 1 == itemIdx && info.description != null) {
                            GraphicsHelper.drawWrappedText(g2, info.description, 16, 180, 220, 0, 20);
                        }
                    }
                }
            }

            // 绘制技能升级确认框
            if (canvas.skillBookSlot != -1) {
                Graphics g3 = g2;
                PetScreen canvas2 = canvas;
                int h = GraphicsHelper.fontHeight() + 2;
                g3.setColor(136, 91, 15);
                g3.drawRect(48, 46, 144, 208);
                g3.setColor(16639406);
                g3.fillRect(49, 47, 143, 206 - h);
                g3.setColor(0);
                g3.fillRect(49, 254 - h, 143, h);
                g3.setColor(0);
                Pet pet3 = GameEngine.getGameData().getEquip(petDisplayOrder[selectedIndex]);
                int skillId = 0;
                int skillIdx = 0;
                // Finds the `skActions`-th skill of category 1. On a match, `skillIdx` is
                // overwritten with that skill's index in the pet's own list, which is then used to
                // read its value.
                for (int k = 0; k < pet3.getSkillCount(); k++) {
                    if (skillCategory(skillId = pet3.getSkillId(k)) == 1) {
                        if (canvas2.skActions == skillIdx) {
                            skillIdx = k;
                            break;
                        }
                        skillIdx++;
                    }
                }

                g3.drawString(canvas2.engine.findSkillEntry(skillId).name, 52, 70, 20);
                int startY = 70 + (h << 1);
                // The current level L indexes the three cost tables at L-1 beside the target L+1.
                // Example: level 3 reads entry 2 of each table.
                int level = pet3.getSkillValue(skillIdx);
                g3.drawString(new StringBuffer().append("\u5347\u81f3").append(level + 1).append("\u7ea7\u6d88\u8017\uff1a").toString(), 52, startY, 20);
                startY += h;
                g3.drawString(new StringBuffer().append("\u4fee\u4e3a\uff1a").append(GameData.expThresholds[level - 1]).toString(), 52, startY, 20);
                startY += h;
                g3.drawString(new StringBuffer().append("\u9053\u884c\uff1a").append(GameData.expRewards[level - 1]).toString(), 52, startY, 20);
                startY += h;
                g3.drawString(new StringBuffer().append("\u94f6\u5b50\uff1a").append(GameData.goldRewards[level - 1]).toString(), 52, startY, 20);
                startY += h + 10;
                GraphicsHelper.drawImageRegion(g3, flagImage, 28, 0, 28, 28, 52, startY);
                GraphicsHelper.drawImageRegion(g3, flagImage, 0, 0, 28, 28, 52, startY);

                Gear gear = null;
                // The bag item is looked up only for a real slot. At -2, the box is drawn without
                // the book icon or name.
                if (canvas2.skillBookSlot >= 0) {
                    gear = GameEngine.getGameData().getBagItem(canvas2.skillBookSlot);
                }

                if (gear != null) {
                    // A missing icon means the template may not be resolved yet either, so both
                    // are filled in here and kept on the bag item.
                    if (gear.icon == null) {
                        gear.template = ItemManager.getInstance().getItem(gear.itemId);
                        gear.icon = ImageManager.getInstance().getItemImage(gear.template.defense);
                    }

                    if (gear.icon != null) {
                        g3.drawImage(gear.icon, 55, startY + 3, 20);
                    }

                    g3.drawString(gear.template.iconName, 87, startY + 28 - h, 20);
                }

                g3.setColor(0xFFFFFF);
                g3.drawString("\u5347\u7ea7", 52, 254 - h, 20);
                g3.drawString("\u53d6\u6d88", 166, 254 - h, 20);
            }

            if (canvas.confirmVisible) {
                canvas.drawConfirm(g2);
            }
            g2.setColor(0xFFFFFF);
            // The left soft key shows a sprite on tab 0 and an upgrade label on tab 1, matching
            // the activation that `handleInput` performs for each tab.
            if (canvas.statTab == 0) {
                GraphicsHelper.drawImageRegion(g2, canvas.engine.overlayImage, 0, 0, 24, 11, 12, 306);
            } else if (canvas.statTab == 1) {
                g2.drawString("\u5347\u7ea7", 12, 304, 20);
            }

            canvas.engine.drawTopPanel(g2);
            canvas.engine.drawSidePanel(g2);
            canvas.engine.drawBottomPanel(g2);
            canvas.engine.drawFooter(g2);
            GraphicsHelper.drawImageRegion(g2, canvas.engine.overlayImage, 0, 33, 24, 11, 204, 306);
            GameEngine.debugMessage = "petSwDw4#";
            return;
        }

        // 其他界面的基础绘制
        Role role = GameEngine.getGameData();
        GameEngine.debugMessage = "petSwDwA";
        if (selectedIndex >= 0) {
            pet = role.getEquip(petDisplayOrder[selectedIndex]);
        }
        g.setColor(2498851);
        g.fillRect(0, 0, 240, 320);
        GameScreen.instance.drawTopFrame(g, 0);
        GameScreen.instance.drawTiledFrame(g, 2, 22, 236, 282);
        GraphicsHelper.drawImageRegion(g, infoImage, 24, 88, 49, 13, 96, 4);
        GameScreen.drawBorder(g, 6, 25, 90, 65);
        g.setColor(0);
        // The header shows the pet count against the role's equip capacity.
        g.drawString(new StringBuffer().append("\u9009\u62e9\u5ba0\u7269(").append(role.getEquipCount()).append("/").append(role.getEquipCapacity()).append(")").toString(), 100, 25, 20);
        GameScreen.drawBorder(g, 99, 45, 136, 102);

        // 绘制宠物列表和详情
        drawPetList(g);
        // Fixed labels and frames for every detail field. Their coordinates line up with the
        // values `drawPetDetail` draws, such as the level label and value both at y 93.
        GraphicsHelper.drawImageRegion(g, infoImage, 0, 11, 23, 11, 8, 93);
        GameScreen.drawBorder(g, 34, 92, 64, 13);
        GraphicsHelper.drawImageRegion(g, infoImage, 0, 22, 23, 11, 8, 112);
        GameScreen.drawBorder(g, 34, 111, 64, 13);
        GraphicsHelper.drawImageRegion(g, infoImage, 0, 33, 23, 11, 8, 131);
        GameScreen.drawBorder(g, 34, 130, 64, 13);
        GraphicsHelper.drawImageRegion(g, infoImage, 0, 44, 23, 11, 8, 150);
        GameScreen.drawBorder(g, 34, 149, 40, 13);
        GraphicsHelper.drawImageRegion(g, infoImage, 0, 55, 23, 11, 78, 149);
        GameScreen.drawBorder(g, 104, 149, 40, 13);
        GraphicsHelper.drawImageRegion(g, infoImage, 0, 189, 47, 11, 148, 149);
        GameScreen.drawBorder(g, 196, 149, 37, 13);
        GraphicsHelper.drawImageRegion(g, infoImage, 0, 66, 23, 11, 8, 163);
        GraphicsHelper.drawImageRegion(g, this.infoDiv, 0, 10, 82, 10, 34, 164);
        GraphicsHelper.drawImageRegion(g, infoImage, 23, 11, 23, 11, 124, 163);
        GraphicsHelper.drawImageRegion(g, this.infoDiv, 0, 10, 82, 10, 150, 164);
        GraphicsHelper.drawImageRegion(g, infoImage, 0, 77, 23, 11, 8, 177);
        GraphicsHelper.drawImageRegion(g, this.infoDiv, 0, 30, 197, 10, 34, 178);
        GraphicsHelper.drawImageRegion(g, infoImage, 0, 200, 47, 11, 8, 198);
        GameScreen.drawBorder(g, 34, 189, 116, 28);
        GraphicsHelper.drawImageRegion(g, flagImage, 28, 0, 28, 28, 38, 189);
        GraphicsHelper.drawImageRegion(g, infoImage, 0, 88, 23, 11, 8, 219);
        GameScreen.drawBorder(g, 34, 218, 38, 13);
        GraphicsHelper.drawImageRegion(g, infoImage, 0, 99, 23, 11, 81, 219);
        GameScreen.drawBorder(g, 107, 218, 43, 13);
        GraphicsHelper.drawImageRegion(g, infoImage, 0, 110, 23, 11, 8, 233);
        GameScreen.drawBorder(g, 34, 232, 38, 13);
        GraphicsHelper.drawImageRegion(g, infoImage, 0, 121, 23, 11, 81, 233);
        GameScreen.drawBorder(g, 107, 232, 43, 13);
        GraphicsHelper.drawImageRegion(g, infoImage, 0, 143, 23, 11, 8, 247);
        GameScreen.drawBorder(g, 34, 246, 38, 13);
        GraphicsHelper.drawImageRegion(g, infoImage, 0, 211, 23, 11, 81, 247);
        GameScreen.drawBorder(g, 107, 246, 43, 13);
        GraphicsHelper.drawImageRegion(g, infoImage, 23, 22, 35, 11, 152, 191);
        GameScreen.drawBorder(g, 190, 190, 42, 13);
        int rowY = 204;
        for (int i = 0; i < 5; i++) {
            GraphicsHelper.drawImageRegion(g, infoImage, 23, 33 + i * 11, 23, 11, 152, rowY + 1);
            GameScreen.drawBorder(g, 178, rowY, 37, 13);
            rowY += 14;
        }
        GraphicsHelper.drawImageRegion(g, infoImage, 0, 132, 23, 11, 8, 261);
        GameScreen.drawBorder(g, 34, 260, 116, 13);
        GameScreen.drawBorder(g, 6, 274, 228, 26);
        // Without a selection, only the empty frames are drawn.
        if (pet != null) {
            drawPetDetail(g, pet);
        }

        // 菜单界面
        if (this.state == 1) {
            GameEngine.debugMessage = "petSwDw1";
            drawMenu(g);
            GameEngine.debugMessage = "petSwDw1#";

            // 成长面板
        } else if (this.state == 2) {
            GameEngine.debugMessage = "petSwDw2";
            drawPetInfoPanel(g, pet);
            GameEngine.debugMessage = "petSwDw2#";

            // 宠物装备菜单
        } else if (this.state == 5) {
            GameEngine.debugMessage = "petSwDw5";
            Graphics g2 = g;
            PetScreen canvas = this;

            // Three rows of `fontHeight()+1` plus one pixel. The width is the first label's width
            // plus 2, with a minimum of 34, and `handleInput` tests taps on 34-pixel-wide,
            // 18-pixel rows at x 67.
            int h = 3 * (GraphicsHelper.fontHeight() + 1) + 1; // 菜单高度

            int h2;
            int w = (h2 = GraphicsHelper.stringWidth("\u4fe1\u606f")) + 2; // 菜单项的宽度
            if (w < 34) w = 34;

            g2.setColor(136, 103, 49);
            g2.drawRect(67, 189, w, h);
            g2.setColor(16639406);
            g2.fillRect(68, 190, w - 1, h - 1);
            g2.setColor(216, 146, 9);
            g2.fillRect(68, 190 + canvas.skActionIndex * (GraphicsHelper.fontHeight() + 1), w - 1, GraphicsHelper.fontHeight() + 1);

            // 绘制装备菜单的选项
            g2.setColor(0);
            String optionText = "\u4fe1\u606f";
            // `h2` is reused here as the x coordinate that centres the labels inside the box.
            h2 = 67 + (w - GraphicsHelper.stringWidth("\u4fe1\u606f")) / 2;
            g2.drawString(optionText, h2, 191, 20);
            optionText = "\u5378\u4e0b";
            int y = 191 + (GraphicsHelper.fontHeight() + 1);
            g2.drawString(optionText, h2, y, 20);
            optionText = "\u9000\u51fa";
            y += GraphicsHelper.fontHeight() + 1;
            g2.drawString(optionText, h2, y, 20);
            GraphicsHelper.fontHeight();
            GameEngine.debugMessage = "petSwDw5#";

            // 显示宠物装备详情
        } else if (this.state == 6) {
            GameEngine.debugMessage = "petSwDw6";
            // The panel may be created during painting, and the equipment detail page then reuses
            // it.
            if (this.itemSelector == null) {
                this.itemSelector = new ItemPanel(this.engine, 1); // 创建物品选择面板
            }
            this.itemSelector.drawItemDetail(g, pet.owner, -1); // 绘制宠物装备物品详情
            GameEngine.debugMessage = "petSwDw6#";
        }

        // 显示物品选择面板
        if (this.state == 3 || this.state == 7) {
            GameEngine.debugMessage = "petSwDw37";
            this.itemSelector.paint(g);
            GameEngine.debugMessage = "petSwDw37#";
        }

        GameEngine.debugMessage = "petSwDwtp";

        // 确认对话框
        if (this.confirmVisible) {
            drawConfirm(g);
        }

        // 提示信息
        if (errorVisible) {
            Graphics g2 = g;
            PetScreen canvas = this;
            g2.setColor(136, 91, 15);
            g2.drawRect(40, 120, 144, 80);
            g2.setColor(16639406);
            g2.fillRect(41, 121, 143, 79);
            g2.setColor(0);
            GraphicsHelper.drawWrappedText(g2, canvas.errorMessage, 44, 124, 136, 0, 30);
        }

        GameEngine.debugMessage = "petSwDwtp#";

        // 绘制底部按钮
        if (this.listFocused) {
            GraphicsHelper.drawImageRegion(g, this.engine.overlayImage, 0, 22, 24, 11, 12, 306);
            GraphicsHelper.drawImageRegion(g, this.engine.overlayImage, 0, 11, 24, 11, 204, 306);
        } else {
            GraphicsHelper.drawImageRegion(g, this.engine.overlayImage, 0, 0, 24, 11, 12, 306);
            GraphicsHelper.drawImageRegion(g, this.engine.overlayImage, 0, 33, 24, 11, 204, 306);
        }

        GameEngine.debugMessage = "petSwDw#";
    }

    /**
     * 绘制宠物操作菜单（道具/装备/成长/技能/出战等）
     */
    private void drawMenu(Graphics g) {
        if (this.storageType > 0) {
            int y;
            // This matches the row y used by `drawPetList`, so the storage menu opens beside the
            // selected pet.
            y = 48 + (selectedIndex - this.skillMenuCursor) * (GraphicsHelper.fontHeight() + 2);

            int w;
            int h = 2 * (GraphicsHelper.fontHeight() + 1) + 1;
            int h2;
            w = (h2 = GraphicsHelper.stringWidth("\u9053\u5177")) + 2;
            if (w < 34) w = 34;
            g.setColor(136, 103, 49);
            g.drawRect(149, y, w, h);
            g.setColor(16639406);
            g.fillRect(150, y + 1, w - 1, h - 1);
            g.setColor(216, 146, 9);
            g.fillRect(150, y + 1 + this.skActionIndex * (GraphicsHelper.fontHeight() + 1), w - 1, GraphicsHelper.fontHeight() + 1);
            g.setColor(0);
            String buttonText;
            if (this.storageType == 3) buttonText = "\u5bc4\u5b58";
            else if (this.storageType == 1) buttonText = "\u653e\u5e97";
            else buttonText = "\u4ea4\u6613";

            h2 = 149 + (w - GraphicsHelper.stringWidth(buttonText)) / 2;
            y += 2;
            g.drawString(buttonText, h2, y, 20);
            buttonText = "\u6210\u957f";
            y += GraphicsHelper.fontHeight() + 1;
            g.drawString(buttonText, h2, y, 20);
            GraphicsHelper.fontHeight();
            return;
        }
        int y = 40;

        // 不满足 isMagicPet 的宠物少一个菜单项（乘骑）
        Pet pet4;
        // 12 entries for magic pets, otherwise 11, because index 7 is hidden.
        int actions = (pet4 = GameEngine.getGameData().getEquip(petDisplayOrder[selectedIndex])).isMagicPet() ? petActionMenu.length : petActionMenu.length - 1;
        // The height is the visible rows times `fontHeight()+1`, plus 33 pixels for the arrow
        // strips. Example: 9 rows at font height 12 give 9*13 + 33 = 150.
        int h = (visibleSkillCount > actions ? actions : visibleSkillCount) * (GraphicsHelper.fontHeight() + 1) + 1 + 32;
        int w;
        // The box width comes from the first label's width plus 2, with a minimum of 34, and text
        // is centred using that first label's width.
        int h2 = (w = GraphicsHelper.stringWidth(petActionMenu[0])) + 2;
        if (h2 < 34) h2 = 34;
        g.setColor(136, 103, 49);
        g.drawRect(149, 24, h2, h);
        g.setColor(16639406);
        g.fillRect(150, 25, h2 - 1, h - 1);
        g.setColor(216, 146, 9);
        // The highlight is placed by the cursor's offset from `menuScroll`, one `fontHeight()+1`
        // row each, starting at y 41.
        g.fillRect(150, 41 + (this.skActionIndex - this.menuScroll) * (GraphicsHelper.fontHeight() + 1), h2 - 1, GraphicsHelper.fontHeight() + 1);
        GameScreen.instance.drawUpArrow(g, 149 + (h2 - 19 >> 1), 28);
        GameScreen.instance.drawDownArrow(g, 149 + (h2 - 19 >> 1), h + 40 - 30);
        g.setColor(0);
        y += 2;
        int x = 149 + (h2 - w) / 2;
        for (int i = this.menuScroll; i < petActionMenu.length; i++) {
            // When index 7 is hidden, the window is one index wider, so skipping it still draws up
            // to nine rows. Example: with scroll 0, indices 0 to 9 are scanned and 7 is dropped.
            if (i < this.menuScroll + this.visibleSkillCount + (pet4.isMagicPet() ? 0 : 1)) {
                if (i == 7 && !pet4.isMagicPet()) continue;
                String buttonText = !pet4.locked ? petActionMenu[i] : this.unlockActionMenu[i];
                g.drawString(buttonText, x, y, 20);
                y += GraphicsHelper.fontHeight() + 1;
            }
        }
    }

    /**
     * 绘制进度条（宠物属性显示）
     */
    public static void drawProgressBar(Graphics g, int x, int y, int width) {
        g.setColor(84, 59, 63);
        g.drawRect(x, y, 81, 11);
        g.setColor(82, 105, 89);
        g.fillRect(x + 1, y + 1, 80, 10);
        g.setColor(230, 84, 29);
        g.fillRect(x + 1, y + 1, width, 10);
    }

    /**
     * 绘制宠物成长信息面板（包括属性、技能、归元露等）
     */
    public static void drawPetInfoPanel(Graphics g, Pet pet9) {
        Role role = GameEngine.getGameData();
        g.setColor(2498851);
        g.drawRect(30, 30, 180, 260);
        g.setColor(16639406);
        g.fillRect(31, 31, 179, 259);
        g.setColor(14193161);
        g.fillRect(31, 31, 179, GraphicsHelper.fontHeight() + 4);
        g.fillRect(31, 290 - GraphicsHelper.fontHeight() - 4, 179, GraphicsHelper.fontHeight() + 4);
        g.setColor(2498851);
        g.drawLine(30, 30 + GraphicsHelper.fontHeight() + 4, 210, 30 + GraphicsHelper.fontHeight() + 4);
        g.drawLine(30, 290 - GraphicsHelper.fontHeight() - 4, 210, 290 - GraphicsHelper.fontHeight() - 4);
        g.setColor(0);
        g.drawString("\u5f52\u5143", 32, 290 - GraphicsHelper.fontHeight() - 2, 0);
        g.drawString("\u8fd4\u56de", 206 - GraphicsHelper.stringWidth("\u8fd4\u56de"), 290 - GraphicsHelper.fontHeight() - 2, 0);
        g.setColor(0);
        String petName = new StringBuffer().append(pet9.petName).append(pet9.isRiding() ? "(\u7ed1)" : "").toString();
        g.drawString(petName, (180 - GraphicsHelper.stringWidth(petName) >> 1) + 30, 32, 0);
        int y = 30 + (GraphicsHelper.fontHeight() + 4);
        GraphicsHelper.drawImageRegion(g, infoImage, 46, 189, 23, 11, 38, y + 8);
        int starCount = pet9.getPclass();
        int starWidth = 0;
        // Star cells are square, sized by the image height, with filled and empty stars at x
        // offsets 0 and `starWidth`. Without the image, `starWidth` stays 0 and the following
        // labels shift left.
        if (petClassImage != null) {
            starWidth = petClassImage.getHeight();
            for (int i = 0; i < 5; i++) {
                if (i < starCount) {
                    GraphicsHelper.drawImageRegion(g, petClassImage, 0, 0, starWidth, starWidth, 62 + i * (starWidth + 2), y + 4);
                } else {
                    GraphicsHelper.drawImageRegion(g, petClassImage, starWidth, 0, starWidth, starWidth, 62 + i * (starWidth + 2), y + 4);
                }
            }
        }
        GraphicsHelper.drawImageRegion(g, infoImage, 23, 211, 47, 11, 66 + 5 * (starWidth + 2), y + 8);
        GraphicsHelper.drawImageRegion(g, infoImage, 46, 33 + (starCount - 1) * 11, 32, 11, 70 + 5 * (starWidth + 2), y + 8);
        int y2 = y + GraphicsHelper.fontHeight();
        g.setColor(11184810);
        g.drawLine(34, y2, 202, y2);
        g.drawLine(34, y2 + 118, 202, y2 + 118);
        g.drawLine(34, y2 + 152, 202, y2 + 152);
        y2 += 8;
        GraphicsHelper.drawImageRegion(g, infoImage, 0, 66, 23, 11, 38, y2);
        GraphicsHelper.drawImageRegion(g, infoImage, 0, 44, 23, 11, 61, y2);
        // Each bar scales base stat over pet stat to 80 pixels. Example: 30 of 60 gives 40 pixels.
        drawProgressBar(g, 96, y2, 80 * pet9.getBaseStat(1) / pet9.getPetStat(1));
        GameEngine.drawNumberPair(g, 97, y2, pet9.getBaseStat(1), pet9.getPetStat(1));
        y2 += 14;
        GraphicsHelper.drawImageRegion(g, infoImage, 23, 11, 23, 11, 38, y2);
        GraphicsHelper.drawImageRegion(g, infoImage, 0, 44, 23, 11, 61, y2);
        drawProgressBar(g, 96, y2, 80 * pet9.getBaseStat(2) / pet9.getPetStat(2));
        GameEngine.drawNumberPair(g, 97, y2, pet9.getBaseStat(2), pet9.getPetStat(2));
        y2 += 14;
        GraphicsHelper.drawImageRegion(g, infoImage, 0, 121, 23, 11, 38, y2);
        GraphicsHelper.drawImageRegion(g, infoImage, 0, 44, 23, 11, 61, y2);
        drawProgressBar(g, 96, y2, 80 * pet9.getBaseStat(3) / pet9.getPetStat(3));
        GameEngine.drawNumberPair(g, 97, y2, pet9.getBaseStat(3), pet9.getPetStat(3));
        y2 += 14;
        GraphicsHelper.drawImageRegion(g, infoImage, 0, 88, 23, 11, 38, y2);
        GraphicsHelper.drawImageRegion(g, infoImage, 0, 44, 23, 11, 61, y2);
        drawProgressBar(g, 96, y2, 80 * pet9.getBaseStat(4) / pet9.getPetStat(4));
        GameEngine.drawNumberPair(g, 97, y2, pet9.getBaseStat(4), pet9.getPetStat(4));
        y2 += 14;
        GraphicsHelper.drawImageRegion(g, infoImage, 0, 99, 23, 11, 38, y2);
        GraphicsHelper.drawImageRegion(g, infoImage, 0, 44, 23, 11, 61, y2);
        drawProgressBar(g, 96, y2, 80 * pet9.getBaseStat(5) / pet9.getPetStat(5));
        GameEngine.drawNumberPair(g, 97, y2, pet9.getBaseStat(5), pet9.getPetStat(5));
        y2 += 14;
        g.setColor(0);
        GraphicsHelper.drawImageRegion(g, infoImage, 23, 200, 47, 11, 37, y2);
        String skillName = "";
        int skillCount = 0;
        // Names the first category-1 skill, adds a comma and the second, and on a third appends
        // "..." and stops. Example: skills A, B and C give "A,B...".
        for (int i = 0; i < pet9.getSkillCount(); i++) {
            int skillId;
            if (skillCategory(skillId = pet9.getSkillId(i)) == 1) {
                ItemInfo info = GameEngine.instance.findSkillEntry(skillId);
                if (++skillCount > 2) {
                    skillName = new StringBuffer().append(skillName).append("...").toString();
                    break;
                }
                if (skillCount == 2) {
                    skillName = new StringBuffer().append(skillName).append(",").toString();
                }
                skillName = new StringBuffer().append(skillName).append(info.name).toString();
            }
        }
        y2 += 18;
        if (GraphicsHelper.stringWidth(skillName) > 178) {
            GraphicsHelper.drawScrollingText2(g, skillName, 36, y2 - 2, 172, 3, 0);
        } else {
            g.drawString(skillName, 36, y2 - 2, 20);
        }
        GraphicsHelper.drawImageRegion(g, flagImage, 28, 0, 28, 28, 42, y2 + 26);
        int slot;
        Gear item2 = null;
        // The item is drawn only when slot 631 is found and the bag returns an entry for it. Its
        // template and icon are resolved lazily and cached on that entry.
        if ((slot = role.findBagItem(631)) >= 0 && (item2 = role.getBagItem(slot)) != null) {
            if (item2.icon == null) {
                if (item2.template == null) {
                    item2.template = ItemManager.getInstance().getItem(item2.itemId);
                }
                item2.icon = ImageManager.getInstance().getItemImage(item2.template.defense);
            }
            if (item2.icon != null) {
                g.drawImage(item2.icon, 45, y2 + 28, 20);
            }
            g.setColor(0);
            g.drawString(item2.template.iconName, 73, y2 + 28, 0);
        }
        y2 += 54;
        GraphicsHelper.drawImageRegion(g, equipInfoImage, 0, 78, 74, 13, 38, y2 + 6);
    }

    /**
     * 加载宠物图片（大图和动画）
     */
    private void loadPetImage() {
        this.petImage = null;
        this.petEffect = null;
        Pet pet = GameEngine.getGameData().getEquip(petDisplayOrder[selectedIndex]);
        AttributeSet monster;
        if ((monster = this.engine.findMonsterById(pet.petId)).isActive()) {
            if (pet.petId == 101) {
                this.petEffect = AnimCache.getInstance().loadAnimation("r_wolf", "r_wolf");
                this.petEffect.setAction(2);
            } else if (pet.petId == 100) {
                this.petEffect = AnimCache.getInstance().loadAnimation("r_calabash", "r_calabash");
                this.petEffect.setAction(2);
            } else if (pet.petId == 102) {
                this.petEffect = AnimCache.getInstance().loadAnimation("r_kylin", "r_kylin");
                this.petEffect.setAction(2);
            } else if (pet.petId == 103) {
                this.petEffect = AnimCache.getInstance().loadAnimation("r_phenix_1", "r_phenix");
                this.petEffect.setAction(3);
            } else {
                this.petEffect = AnimCache.getInstance().loadAnimation(new StringBuffer().append("btm").append(monster.getSecondaryId()).toString(), new StringBuffer().append("btm").append(monster.getSecondaryId()).toString());
            }
        } else {
            this.petImage = ImageManager.getInstance().getImage(new StringBuffer().append("/res/pic/btm").append(monster.getSecondaryId()).append(".png").toString());
        }
    }

    /**
     * 获取当前选中的宠物在角色宠物列表中的索引
     */
    public static int getSelectedPetId() {
        if (selectedIndex == -1) {
            return -1;
        }
        return petDisplayOrder[selectedIndex];
    }

    /**
     * 重新加载宠物列表和详情
     */
    public final void reloadPets() {
        sortPets();
        if (selectedIndex >= GameEngine.getGameData().getEquipCount()) {
            selectedIndex = GameEngine.getGameData().getEquipCount() - 1;
        }
        if (selectedIndex >= 0) {
            loadPetImage();
        }
    }

    /**
     * 处理宠物界面的输入
     */
    public final boolean handleInput() {
        GameScreen.instance.checkBottomButton();
        // 处理确认对话框
        if (this.confirmVisible) {
            PetScreen canvas = this;
            // Activation closes the box. A tap inside the first row forces the choice to 0, and
            // the pending action in `confirmType` runs only when row 0 is chosen. Type 0 simply
            // closes.
            if (GameScreen.isScreenTapped() || GameEngine.hasFlag(0x20000) || GameEngine.hasFlag(0x10000)) {
                if (GameScreen.isPointerIn(40, 170, 160, 18, false)) {
                    canvas.skActionIndex = 0;
                }
                canvas.confirmVisible = false;
                // Type 1 looks up bag item 631 again at confirm time and sends command 6 only if
                // it is still there.
                if (canvas.confirmType == 1) {
                    if (canvas.skActionIndex == 0) {
                        Role role = GameEngine.getGameData();
                        int bagSlot;
                        if ((bagSlot = role.findBagItem(631)) >= 0) {
                            GameEngine.sendPetCommand(6, petDisplayOrder[selectedIndex], bagSlot);
                        }
                    }
                } else if (canvas.confirmType == 2) {
                    if (canvas.skActionIndex == 0) {
                        GameEngine.sendAbandonPet(8, petDisplayOrder[selectedIndex]);
                    }
                } else if (canvas.confirmType == 3) {
                    if (canvas.skActionIndex == 0) {
                        canvas.engine.sendPetFight(petDisplayOrder[selectedIndex]);
                        // The order is rebuilt right away so the list reflects the new first pet
                        // without waiting for a separate refresh.
                        canvas.sortPets();
                    }
                } else if (canvas.confirmType == 4) {
                    // Type 4 hands the pet index to the engine and opens tip screen 37. Choosing
                    // the second row instead returns to the list.
                    if (canvas.skActionIndex == 0) {
                        canvas.engine.setCurrentIndex(petDisplayOrder[selectedIndex]);
                        GameScreen.instance.showTipScreen(37);
                    } else {
                        canvas.state = 0;
                        canvas.confirmVisible = false;
                    }
                }
            } else if (GameEngine.hasFlag(0x40000)) {
                canvas.confirmVisible = false;
            } else if (GameEngine.hasFlag(0x1000)) {
                if (canvas.skActionIndex == 1) {
                    canvas.skActionIndex = 0;
                }
            } else if (GameEngine.hasFlag(0x8000) && canvas.skActionIndex == 0) {
                canvas.skActionIndex = 1;
            }
            return false;
        }
        if (this.errorVisible) {
            PetScreen canvas = this;
            if (GameScreen.isScreenTapped() || GameEngine.hasFlag(0x20000) || GameEngine.hasFlag(0x10000)) {
                canvas.errorVisible = false;
            } else if (GameEngine.hasFlag(0x40000)) {
                canvas.errorVisible = false;
            }
            return false;
        }
        if (this.state == 0) {
            boolean flag = false;
            Role role = GameEngine.getGameData();
            // Tap targets cover `min(4, count - skillMenuCursor)` rows. Tapping a different row
            // selects it and loads its picture, and tapping the already-selected row sets `flag`
            // to open the action menu.
            for (int i = 0; i < (4 < role.getEquipCount() - this.skillMenuCursor ? 4 : role.getEquipCount() - this.skillMenuCursor); i++) {
                if (GameScreen.isPointerIn(101, 48 + (GraphicsHelper.fontHeight() + 2) * i, 103, GraphicsHelper.fontHeight() + 2, false)) {
                    if (selectedIndex - this.skillMenuCursor != i) {
                        selectedIndex = this.skillMenuCursor + i;
                        loadPetImage();
                    } else {
                        flag = true;
                    }
                    this.listFocused = true;
                }
            }
            if (this.listFocused) {
                Pet pet = null;
                if (selectedIndex != -1) {
                    pet = GameEngine.getGameData().getEquip(petDisplayOrder[selectedIndex]);
                }
                // Tapping a stat marker moves focus to that row, but only for an unlocked pet.
                if (pet != null && !pet.locked) {
                    for (int i = 0; i < 5; i++) {
                        if (GameScreen.isPointerIn(221, 205 + i * 14, 10, 9, false)) {
                            this.skActions = i;
                            this.listFocused = false;
                        }
                    }
                }
                if (GameEngine.hasFlag(0x40000)) {
                    selectedIndex = -1;
                    return true;
                }
                // Moving up past the top visible row scrolls the window up by one. Example: with
                // cursor 2, going from row 2 to row 1 makes the cursor 1.
                if (GameScreen.isPointerIn(210, 50, 19, 11, false) || GameEngine.hasFlag(0x1000)) {
                    if (selectedIndex > 0) {
                        selectedIndex--;
                        if (this.skillMenuCursor > selectedIndex) {
                            this.skillMenuCursor--;
                        }
                        loadPetImage();
                    }
                } else if (GameScreen.isPointerIn(210, 128, 19, 11, false) || GameEngine.hasFlag(0x8000)) {
                    // The window scrolls down once the selection passes the fourth visible row,
                    // `skillMenuCursor + 3`.
                    if (selectedIndex < role.getEquipCount() - 1) {
                        selectedIndex++;
                        if (selectedIndex > this.skillMenuCursor + 3) {
                            this.skillMenuCursor++;
                        }
                        loadPetImage();
                    }
                } else if ((flag || GameEngine.hasFlag(0x20000) || GameEngine.hasFlag(0x10000)) && selectedIndex >= 0) {
                    this.state = 1;
                    this.skActionIndex = 0;
                    this.menuScroll = 0;
                }
            } else if (GameEngine.hasFlag(0x40000)) {
                this.listFocused = true;
                this.skActions = 0;
            } else {
                // Stat allocation mode: taps or up and down pick one of five rows, flag 1 returns
                // focus to the list, and activation spends one point.
                PetScreen canvas = this;
                boolean tapped = false;
                for (int i = 0; i < 5; i++) {
                    if (GameScreen.isPointerIn(221, 205 + i * 14, 10, 9, false)) {
                        if (canvas.skActions != i) {
                            canvas.skActions = i;
                        } else {
                            tapped = true;
                        }
                    }
                }
                if (GameEngine.hasFlag(0x1000)) {
                    if (canvas.skActions > 0) {
                        canvas.skActions--;
                    }
                } else if (GameEngine.hasFlag(0x8000)) {
                    if (canvas.skActions < 4) {
                        canvas.skActions++;
                    }
                } else if (GameEngine.hasFlag(1)) {
                    canvas.listFocused = true;
                } else if (tapped || GameEngine.hasFlag(0x20000) || GameEngine.hasFlag(0x10000)) {
                    Role role1 = GameEngine.getGameData();
                    Pet pet;
                    // With unspent `growth`, it sends command 0 with the stat number 1 to 5 and
                    // updates the local copy at once. Example: `skActions` 2 sends stat 3, raises
                    // `baseStats[2]` and lowers `growth` by 1.
                    if ((pet = role1.getEquip(petDisplayOrder[selectedIndex])).growth > 0) {
                        GameEngine.sendPetCommand(0, petDisplayOrder[selectedIndex], canvas.skActions + 1);
                        int a = canvas.skActions + 1;
                        Pet pet5 = pet;
                        if (pet.growth != 0) {
                            pet5.baseStats[a - 1]++;
                            pet5.growth--;
                        }
                    }
                }
            }
        } else if (this.state == 1) {
            PetScreen canvas = this;
            Pet pet;
            pet = GameEngine.getGameData().getEquip(petDisplayOrder[selectedIndex]);
            boolean flag = false;
            boolean flag2 = false;
            boolean flag3 = false;
            // In normal mode, taps are tested on nine rows from y 40 plus the two arrow strips.
            // Storage mode uses two 18-pixel rows from the selected pet's position.
            if (canvas.storageType == 0) {
                for (int i = 0; i < canvas.visibleSkillCount; i++) {
                    if (GameScreen.isPointerIn(149, 40 + (GraphicsHelper.fontHeight() + 1) * i, 34, GraphicsHelper.fontHeight() + 1, false)) {
                        if (canvas.skActionIndex != i + canvas.menuScroll) {
                            canvas.skActionIndex = i + canvas.menuScroll;
                        } else {
                            flag = true;
                        }
                    }
                }
                if (GameScreen.isPointerIn(150, 20, 32, 18, false)) {
                    flag2 = true;
                }
                if (GameScreen.isPointerIn(150, 256, 32, 18, false)) {
                    flag3 = true;
                }
            } else {
                for (int i = 0; i < 2; i++) {
                    if (GameScreen.isPointerIn(149, 48 + selectedIndex * 18 + i * 18, 34, 19, false)) {
                        if (canvas.skActionIndex != i) {
                            canvas.skActionIndex = i;
                        } else {
                            flag = true;
                        }
                    }
                }
            }
            if (GameEngine.hasFlag(0x40000)) {
                canvas.state = 0;
            } else if (GameEngine.hasFlag(0x1000) || flag2) {
                if (canvas.skActionIndex > 0) {
                    canvas.skActionIndex--;
                    if (canvas.menuScroll > canvas.skActionIndex) {
                        canvas.menuScroll--;
                    }
                } else if (canvas.storageType > 0) {
                    canvas.skActionIndex = 1;
                } else {
                    canvas.skActionIndex = (pet.isMagicPet() ? canvas.petActionMenu.length : canvas.petActionMenu.length - 1) - 1;
                    canvas.menuScroll = (pet.isMagicPet() ? canvas.petActionMenu.length : canvas.petActionMenu.length - 1) - canvas.visibleSkillCount;
                }
            } else if (GameEngine.hasFlag(0x8000) || flag3) {
                // Storage mode toggles between rows 0 and 1. The normal menu wraps from the last
                // entry back to the top, with the scroll reset.
                if (canvas.storageType > 0) {
                    if (canvas.skActionIndex <= 0) {
                        canvas.skActionIndex++;
                    } else {
                        canvas.skActionIndex = 0;
                    }
                } else if (canvas.skActionIndex < (pet.isMagicPet() ? canvas.petActionMenu.length : canvas.petActionMenu.length - 1) - 1) {
                    canvas.skActionIndex++;
                    if (canvas.skActionIndex >= canvas.menuScroll + canvas.visibleSkillCount) {
                        canvas.menuScroll++;
                    }
                } else {
                    canvas.skActionIndex = 0;
                    canvas.menuScroll = 0;
                }
            } else if (flag || GameEngine.hasFlag(0x20000) || GameEngine.hasFlag(0x10000)) {
                canvas.state = 0;
                if (canvas.storageType == 0) {
                    if (canvas.skActionIndex == 0) {
                        canvas.state = 3;
                        if (canvas.itemSelector == null) {
                            canvas.itemSelector = new ItemPanel(canvas.engine, 1, true);
                        }
                        canvas.itemSelector.setState(0);
                    } else if (canvas.skActionIndex == 1) {
                        if (pet.owner != null) {
                            canvas.state = 5;
                            canvas.skActionIndex = 0;
                        } else {
                            canvas.state = 7;
                            if (canvas.itemSelector == null) {
                                canvas.itemSelector = new ItemPanel(canvas.engine, 1);
                            }
                            canvas.itemSelector.setState(0);
                        }
                    } else if (canvas.skActionIndex == 2) {
                        canvas.state = 2;
                    } else if (canvas.skActionIndex == 3) {
                        // Enters the skill page on tab 0 with no book slot, and `resetCursor`
                        // requests the first skill's description if it has not been loaded.
                        canvas.state = 4;
                        canvas.statTab = 0;
                        canvas.skillMenuCursor = 0;
                        canvas.skillBookSlot = -1;
                        canvas.resetCursor();
                    } else if (canvas.skActionIndex == 4) {
                        // A pet that is not yet riding asks first (type 3, defaulting to the
                        // second row). Otherwise the fight command is sent directly.
                        if (!pet.isRiding()) {
                            canvas.showConfirm(3, "\u5ba0\u7269\u51fa\u6218\u5373\u7ed1\u5b9a,\u662f\u5426\u771f\u7684\u8981\u51fa\u6218\uff1f", false);
                        } else {
                            canvas.engine.sendPetFight(petDisplayOrder[selectedIndex]);
                            canvas.sortPets();
                        }
                    } else if (canvas.skActionIndex == 5) {
                        canvas.engine.sendPetWatch(petDisplayOrder[selectedIndex]);
                    } else if (canvas.skActionIndex == 6) {
                        canvas.engine.sendPetRest(petDisplayOrder[selectedIndex]);
                    } else if (pet.isMagicPet() && canvas.skActionIndex == 7) {
                        canvas.engine.sendPetRide(petDisplayOrder[selectedIndex]);
                    } else if (canvas.skActionIndex == (pet.isMagicPet() ? 8 : 7)) {
                        if (pet.locked) {
                            canvas.showMessage("\u8bf7\u89e3\u9501\u5ba0\u7269\u540e\u518d\u8fdb\u884c\u6b64\u64cd\u4f5c\uff01");
                        } else if (pet.ownerId > 0) {
                            canvas.showMessage("\u8bf7\u5378\u4e0b\u5ba0\u7269\u94e0\u7532\u540e\u518d\u8fdb\u884c\u6b64\u64cd\u4f5c!");
                        } else {
                            canvas.showConfirm(2, "\u662f\u5426\u771f\u7684\u8981\u9057\u5f03\uff1f", false);
                        }
                    } else if (canvas.skActionIndex == (pet.isMagicPet() ? 9 : 8)) {
                        if (pet.locked) {
                            canvas.showMessage("\u8bf7\u89e3\u9501\u540e\u518d\u8fdb\u884c\u6b64\u64cd\u4f5c\uff01");
                        } else {
                            canvas.listFocused = false;
                            canvas.skActions = 0;
                        }
                    } else if (canvas.skActionIndex == (pet.isMagicPet() ? 10 : 9)) {
                        if (pet.locked) {
                            canvas.showMessage("\u8bf7\u89e3\u9501\u540e\u518d\u8fdb\u884c\u6b64\u64cd\u4f5c\uff01");
                        } else if (pet.level >= 35 && pet.statA >= 10000) {
                            canvas.showConfirm(4, "\u786e\u5b9a\u8981\u6d88\u80171000\u5ba0\u7269\u4eb2\u5bc6\u8fdb\u884c\u6539\u540d\u5417\uff1f", true);
                        } else {
                            canvas.state = 0;
                            if (pet.level < 35) {
                                canvas.showDialog("\u53ea\u670935\u7ea7\u4ee5\u4e0a\u7684\u5ba0\u7269\u624d\u80fd\u6539\u540d");
                            } else {
                                canvas.showDialog("\u53ea\u6709\u4eb2\u5bc6\u5ea6\u8fbe\u523010000\u4ee5\u4e0a\u7684\u5ba0\u7269\u624d\u80fd\u6539\u540d");
                            }
                        }
                    } else if (canvas.skActionIndex == (pet.isMagicPet() ? 11 : 10)) {
                        // A locked pet opens password entry (tip screen 40) and parks its index in
                        // `engine.frameCount2`. Without a stored lock password a message is shown.
                        // Otherwise the pet is marked locked locally and the lock request is sent.
                        if (pet.locked) {
                            GameScreen.instance.showTitledTipScreen(40, "\u8bf7\u8f93\u5165\u5b89\u5168\u9501\u5bc6\u7801");
                            canvas.engine.frameCount2 = petDisplayOrder[selectedIndex];
                        } else if (GameEngine.getGameData().getLockPassword() == null || GameEngine.getGameData().getLockPassword().length() <= 0) {
                            canvas.showMessage("\u60a8\u8fd8\u672a\u8bbe\u7f6e\u5b89\u5168\u9501\u5bc6\u7801\uff01");
                        } else {
                            pet.locked = true;
                            GameEngine.sendLockPet(petDisplayOrder[selectedIndex]);
                        }
                    }
                } else if (canvas.storageType == 1) {
                    // Types 1 and 2 refuse locked pets with a dialog. The final branch covers type
                    // 3, which returns true regardless of the lock.
                    if (canvas.skActionIndex == 0) {
                        if (!pet.locked) {
                            return true;
                        }
                        canvas.showDialog("\u8be5\u5ba0\u7269\u5df2\u52a0\u9501\uff01");
                    } else if (canvas.skActionIndex == 1) {
                        canvas.state = 2;
                    }
                } else if (canvas.storageType == 2) {
                    if (canvas.skActionIndex == 0) {
                        if (!pet.locked) {
                            return true;
                        }
                        canvas.showDialog("\u8be5\u5ba0\u7269\u5df2\u52a0\u9501\uff01");
                    } else if (canvas.skActionIndex == 1) {
                        canvas.state = 2;
                    }
                } else if (canvas.skActionIndex == 0) {
                    return true;
                } else if (canvas.skActionIndex == 1) {
                    canvas.state = 2;
                }
            }
            return false;
        } else if (this.state == 2) {
            PetScreen canvas = this;
            // Activation tries to use bag item 631, checking in order: item present, the bag
            // entry's `selected` field (when false, the item detail is requested and a wait
            // message shown), item lock, pet lock and equipment. Level 1 pets get the command at
            // once, and higher levels confirm first.
            GameScreen.instance.checkBottomButton();
            if (GameEngine.hasFlag(0x20000) || GameEngine.hasFlag(0x10000)) {
                int bagSlot;
                Role role = GameEngine.getGameData();
                if ((bagSlot = role.findBagItem(631)) == -1) {
                    canvas.showMessage("\u6ca1\u6709\u5f52\u5143\u9732\uff0c\u8bf7\u5230\u5546\u57ce\u8d2d\u4e70\u3002");
                } else {
                    Gear item;
                    if (!(item = role.getBagItem(bagSlot)).selected) {
                        GameEngine.sendBagItemDetail(bagSlot);
                        canvas.engine.showMessage("\u8bf7\u7a0d\u540e\u2026\u2026");
                    } else if (role.getBagItem(bagSlot).locked) {
                        canvas.showMessage("\u5f52\u5143\u9732\u5df2\u52a0\u9501!");
                    } else {
                        Pet pet;
                        if ((pet = role.getEquip(petDisplayOrder[selectedIndex])).locked) {
                            canvas.showMessage("\u8bf7\u89e3\u9501\u540e\u518d\u8fdb\u884c\u6b64\u64cd\u4f5c\uff01");
                        } else if (pet.ownerId > 0) {
                            canvas.showMessage("\u8bf7\u5378\u4e0b\u5ba0\u7269\u94e0\u7532\u540e\u518d\u4f7f\u7528\u5f52\u5143\u9732!");
                        } else if (pet.level > 1) {
                            canvas.showConfirm(1, "\u5f52\u539f\u540e\u5ba0\u7269\u7b49\u7ea7\u5c06\u56de\u52301\u7ea7\uff0c\u5e76\u9057\u5fd8\u6240\u6709\u5929\u751f\u6280\u80fd", true);
                        } else {
                            GameEngine.sendPetCommand(6, petDisplayOrder[selectedIndex], bagSlot);
                        }
                    }
                }
            } else if (GameEngine.hasFlag(0x40000)) {
                canvas.state = 0;
            } else if (GameEngine.hasFlag(0x800)) {
                // Flag 0x800 opens the shop, passing the current row along with the fixed slot
                // values 3 and 9.
                canvas.engine.sendEnterShop();
                canvas.engine.setSelectedSlot(3);
                canvas.engine.setDragSlot(selectedIndex);
                canvas.engine.setEquipSlot(9);
            }
        } else if (this.state == 3) {
            // 对宠物使用所选道具
            if (this.itemSelector.update()) {
                int i = this.itemSelector.getPendingSlot();
                Role role = GameEngine.getGameData();
                if (i >= 0) {
                    if (role.getBagItem(i).locked) {
                        showMessage("\u8be5\u7269\u54c1\u5df2\u52a0\u9501\uff01");
                    } else {
                        Pet pet = role.getEquip(petDisplayOrder[selectedIndex]);
                        Gear item3;
                        item3 = role.getBagItem(i);
                        if (pet.locked && (item3.itemId == 631 || item3.kind == 21)) {
                            showMessage("\u5ba0\u7269\u5df2\u52a0\u9501\uff01\u4e0d\u80fd\u4f7f\u7528\uff01");
                        } else {
                            GameEngine.sendPetCommand(6, petDisplayOrder[selectedIndex], i);
                        }
                    }
                }
                this.state = 0;
            }
        } else if (this.state == 4) {
            PetScreen canvas = this;
            int selected = -1;
            // With no upgrade box open, this handles tab taps, skill row taps, tab and row
            // movement, activation and exit. When the box is open, only confirm and cancel are
            // read.
            if (canvas.skillBookSlot == -1) {
                boolean flag = false;
                for (int i = 0; i < 2; i++) {
                    if (GameScreen.isPointerIn(18 + i * 42, 27, 32, 13, false) && canvas.statTab != i) {
                        canvas.statTab = i;
                        canvas.resetCursor();
                    }
                }
                Role role = GameEngine.getGameData();
                Pet pet = role.getEquip(petDisplayOrder[selectedIndex]);
                // `tabCount` limits row taps to the skills present in the current tab, at most
                // four, on rows 26 pixels apart from y 66.
                int tabCount = 0;
                for (int i = 0; i < pet.getSkillCount(); i++) {
                    int skillId;
                    if (skillCategory(skillId = pet.getSkillId(i)) == canvas.statTab) {
                        tabCount++;
                    }
                }
                for (int i = 0; i < (tabCount > 4 ? 4 : tabCount); i++) {
                    if (GameScreen.isPointerIn(0, 66 + i * 26, 240, 15, false)) {
                        if (canvas.skActions != i + canvas.skillMenuCursor) {
                            canvas.skActions = i + canvas.skillMenuCursor;
                        } else {
                            flag = true;
                        }
                        break;
                    }
                }
                // Flags 0x2000 and 0x4000 (or the engine scroll checks) step between the two tabs.
                // Flags 2 and 4 jump straight to tab 0 or tab 1. Every tab change resets the
                // cursors.
                if (GameEngine.hasFlag(0x2000) || canvas.engine.canScrollUp()) {
                    if (canvas.statTab > 0) {
                        canvas.statTab--;
                        canvas.resetCursor();
                    }
                } else if (GameEngine.hasFlag(0x4000) || canvas.engine.canScrollDown()) {
                    if (canvas.statTab <= 0) {
                        canvas.statTab++;
                        canvas.resetCursor();
                    }
                } else if (GameEngine.hasFlag(2)) {
                    if (canvas.statTab != 0) {
                        canvas.statTab = 0;
                        canvas.resetCursor();
                    }
                } else if (GameEngine.hasFlag(4)) {
                    if (canvas.statTab != 1) {
                        canvas.statTab = 1;
                        canvas.resetCursor();
                    }
                } else if (GameEngine.hasFlag(0x1000) || canvas.engine.canPageUp()) {
                    // After moving up, it looks up the tab skill at position `skActions+1` and
                    // requests its description if it has none.
                    if (canvas.skActions > 0) {
                        canvas.skActions--;
                        if (canvas.skillMenuCursor > canvas.skActions) {
                            canvas.skillMenuCursor--;
                        }
                        int count = 0;
                        for (int i = 0; i < pet.getSkillCount(); i++) {
                            int skillId;
                            if (skillCategory(skillId = pet.getSkillId(i)) == canvas.statTab) {
                                if (canvas.skActions + 1 == count) {
                                    selected = i;
                                }
                                count++;
                            }
                        }
                        int skillId = pet.getSkillId(selected);
                        ItemInfo info;
                        if ((info = canvas.engine.findSkillEntry(skillId)).description == null) {
                            GameEngine.requestSkillInfo(skillId);
                        }
                    }
                } else if (GameEngine.hasFlag(0x8000) || canvas.engine.canPageDown()) {
                    // Counts the tab's skills and records the one at position `skActions+1`, which
                    // becomes the highlighted skill after the increment. Its description is
                    // requested if missing.
                    int count = 0;
                    for (int i = 0; i < pet.getSkillCount(); i++) {
                        int skillId;
                        if (skillCategory(skillId = pet.getSkillId(i)) == canvas.statTab) {
                            if (canvas.skActions + 1 == count) {
                                selected = i;
                            }
                            count++;
                        }
                    }
                    if (canvas.skActions < count - 1) {
                        canvas.skActions++;
                        if (canvas.skActions - canvas.skillMenuCursor > 3) {
                            canvas.skillMenuCursor++;
                        }
                        int skillId = pet.getSkillId(selected);
                        ItemInfo info;
                        if ((info = canvas.engine.findSkillEntry(skillId)).description == null) {
                            GameEngine.requestSkillInfo(skillId);
                        }
                    }
                } else if (flag || GameEngine.hasFlag(0x20000)) {
                    // On tab 0, activation leaves the page. On tab 1 it finds the highlighted
                    // upgradable skill and, after the level, pairing and bag checks, opens the
                    // upgrade box by storing the book's bag slot.
                    if (canvas.statTab == 0) {
                        canvas.state = 0;
                        canvas.skillMenuCursor = 0;
                    } else {
                        int learnedIdx = -1;
                        int i;
                        for (i = 0; i < pet.getSkillCount(); i++) {
                            int skillId;
                            if (skillCategory(skillId = pet.getSkillId(i)) == 1) {
                                learnedIdx++;
                                if (canvas.skActions == learnedIdx) {
                                    selected = skillId;
                                    break;
                                }
                            }
                        }
                        // A `learnedIdx` still at -1 means the pet has no category-1 skills, so
                        // the page is left.
                        if (learnedIdx == -1) {
                            canvas.state = 0;
                            canvas.skillMenuCursor = 0;
                        } else {
                            int a;
                            if ((a = pet.getSkillValue(i)) >= 100) {
                                canvas.showMessage("\u8be5\u6280\u80fd\u5df2\u7ecf\u5347\u5230\u4e86\u9876\u7ea7\uff01");
                            } else {
                                // itemPairs 按 (技能书物品ID, 技能ID) 成对存放
                                int idx;
                                // Scans `itemPairs` two entries at a time, comparing the odd
                                // element with the skill id. Example: for pairs {b0, s0, b1, s1}
                                // with skill s1, `idx` stops at 2 and the book id is
                                // `itemPairs[2]`.
                                for (idx = 0; idx < GameData.itemPairs.length && selected != GameData.itemPairs[idx + 1]; idx += 2) {
                                }
                                if (idx >= GameData.itemPairs.length) {
                                    canvas.showMessage("\u6ca1\u6709\u8be5\u6280\u80fd!");
                                } else {
                                    int bagItem;
                                    if ((bagItem = role.findBagItem(GameData.itemPairs[idx])) == -1) {
                                        canvas.showMessage("\u80cc\u5305\u91cc\u6ca1\u6709\u8be5\u6280\u80fd\u7684\u6280\u80fd\u5b66\u4e60\u4e66!");
                                    } else if (role.getBagItem(bagItem).locked) {
                                        canvas.showMessage("\u6280\u80fd\u4e66\u5df2\u52a0\u9501!");
                                    } else {
                                        canvas.skillBookSlot = bagItem;
                                    }
                                }
                            }
                        }
                    }
                } else if (GameEngine.hasFlag(0x40000)) {
                    canvas.state = 0;
                    canvas.skillMenuCursor = 0;
                }
            } else if (GameScreen.isPointerIn(49, 235, 30, 19, false) || GameEngine.hasFlag(0x10000) || GameEngine.hasFlag(0x20000)) {
                // At -2 a request is already waiting, so further confirms are ignored. Otherwise
                // the skill id is found again, the slot is marked -2, and command 10 is sent with
                // that id.
                if (canvas.skillBookSlot != -2) {
                    int learnedIdx = 0;
                    Role role = GameEngine.getGameData();
                    Pet pet = role.getEquip(petDisplayOrder[selectedIndex]);
                    int skillId;
                    skillId = 0;
                    for (int i = 0; i < pet.getSkillCount(); i++) {
                        if (skillCategory(skillId = pet.getSkillId(i)) == 1) {
                            if (canvas.skActions == learnedIdx) {
                                selected = skillId;
                                break;
                            }
                            learnedIdx++;
                        }
                    }
                    canvas.skillBookSlot = -2;
                    GameEngine.sendPetCommand(10, petDisplayOrder[selectedIndex], selected);
                }
            } else if (GameScreen.isPointerIn(163, 235, 29, 19, false) || GameEngine.hasFlag(0x40000)) {
                // Cancel closes the box. `onSkillUpgradeResult` also sets -1 when the reply
                // arrives.
                canvas.skillBookSlot = -1;
            }
        } else if (this.state == 5) {
            // 处理宠物装备菜单
            PetScreen canvas = this;
            boolean flag = false;
            // Three 18-pixel rows from y 189. A tap on a different row only moves the cursor, and
            // a tap on the current row activates it.
            for (int i = 0; i < 3; i++) {
                if (GameScreen.isPointerIn(67, 189 + i * 18, 34, 18, false)) {
                    if (canvas.skActionIndex != i) {
                        canvas.skActionIndex = i;
                    } else {
                        flag = true;
                    }
                    break;
                }
            }
            if (GameEngine.hasFlag(0x40000)) {
                canvas.state = 0;
            } else if (GameEngine.hasFlag(0x1000)) {
                // Up and down wrap within 0..2 and return at once, which skips the cursor reset at
                // the end.
                if (canvas.skActionIndex > 0) {
                    canvas.skActionIndex--;
                } else {
                    canvas.skActionIndex = 2;
                }
                return false;
            } else if (GameEngine.hasFlag(0x8000)) {
                if (canvas.skActionIndex < 2) {
                    canvas.skActionIndex++;
                } else {
                    canvas.skActionIndex = 0;
                }
                return false;
            } else if (flag || GameEngine.hasFlag(0x20000) || GameEngine.hasFlag(0x10000)) {
                Pet pet = GameEngine.getGameData().getEquip(petDisplayOrder[selectedIndex]);
                // Row 0 shows the equipped item's detail, row 1 sends command 11 with -1 to remove
                // it, and row 2 goes back to the list.
                switch (canvas.skActionIndex) {
                    case 0:
                        if (pet.owner != null) {
                            canvas.state = 6;
                            break;
                        }
                        canvas.state = 0;
                        break;
                    case 1:
                        canvas.state = 0;
                        if (pet.owner != null) {
                            GameEngine.sendPetCommand(11, petDisplayOrder[selectedIndex], -1);
                        }
                        break;
                    case 2:
                        canvas.state = 0;
                        break;
                    default:
                        break;
                }
            } else {
                return false;
            }
            // Reached after exit or activation, so the next menu opens on its first row.
            canvas.skActionIndex = 0;
            // 宠物装备详情界面
        } else if (this.state == 6) {
            PetScreen canvas = this;
            if (canvas.itemSelector == null) {
                canvas.itemSelector = new ItemPanel(canvas.engine, 1);
            }
            // Scrolls the detail text through the panel's `scrollOffset`. Scrolling down stops
            // while the panel reports `scrollLocked`.
            if (GameScreen.isPointerIn(78, 305, 22, 14, false) || GameEngine.hasFlag(0x1000)) {
                if (canvas.itemSelector.scrollOffset > 0) {
                    canvas.itemSelector.scrollOffset--;
                }
            } else if ((GameScreen.isPointerIn(145, 305, 22, 14, false) || GameEngine.hasFlag(0x8000)) && !canvas.itemSelector.scrollLocked) {
                canvas.itemSelector.scrollOffset++;
            }
            // Any screen tap or any of the three listed key flags closes the detail and returns to
            // the list.
            if (GameScreen.isScreenTapped() || GameEngine.hasFlag(0x40000) || GameEngine.hasFlag(0x20000) || GameEngine.hasFlag(0x10000)) {
                canvas.state = 0;
                canvas.skActionIndex = 0;
            }
            // 选择宠物装备
        } else if (this.state == 7) {
            PetScreen canvas = this;
            if (canvas.itemSelector.update()) {
                int i;
                if ((i = canvas.itemSelector.getPendingSlot()) != -1) {
                    Gear item4;
                    // Only bag items whose template level is 22 are accepted. On a mismatch a
                    // message is shown and the method returns before `state` is reset, so the
                    // picker page stays open.
                    if ((item4 = GameEngine.getGameData().getBagItem(i)) == null || item4.template.level != 22) {
                        canvas.showMessage("\u7269\u54c1\u4e0d\u7b26\uff01");
                        return false;
                    }
                    if (i >= 0) {
                        GameEngine.sendPetCommand(11, petDisplayOrder[selectedIndex], i);
                    }
                }
                canvas.state = 0;
            }
        }
        return false;
    }

    /**
     * 显示对话框消息
     */
    private void showDialog(String message) {
        errorMessage = message;
        errorVisible = true;
    }

    /**
     * 重置技能列表光标，并按需请求首个技能的说明
     */
    private void resetCursor() {
        Role role;
        Pet pet;
        role = GameEngine.getGameData();
        pet = null;
        if (selectedIndex >= 0) {
            pet = role.getEquip(petDisplayOrder[selectedIndex]);
        }
        int firstIdx = -1;
        for (int i = 0; i < pet.getSkillCount(); ++i) {
            int skillId = pet.getSkillId(i);
            if (PetScreen.skillCategory(skillId) == statTab) {
                skActions = 0;
                firstIdx = i;
                break;
            }
        }

        if (firstIdx >= 0) {
            // 尝试获取技能信息
            int skillId = pet.getSkillId(firstIdx);
            ItemInfo itemInfo = engine.findSkillEntry(skillId);
            if (itemInfo.description == null) {
                GameEngine.requestSkillInfo(skillId);
            }
        }
        skActions = 0;
        skillMenuCursor = 0;
    }

    /**
     * 处理技能升级结果
     */
    public final void onSkillUpgradeResult(byte[] buf) {
        skillBookSlot = -1;
        if (buf[0] != 10) {
            return;
        }

        if (buf[1] == 0) {
            String msg = GraphicsHelper.readString(buf, 4, GraphicsHelper.readShortLE(buf, 2));
            showMessage(msg);
        }
    }

    /**
     * 处理宠物装备结果
     */
    public final void onEquipResult(byte[] buf) {
        skillBookSlot = -1;
        if (buf[0] != 11) {
            return;
        }
        if (buf[1] == 0) {
            String msg = GraphicsHelper.readString(buf, 4, GraphicsHelper.readShortLE(buf, 2));
            showMessage(msg);
        }
    }

    /**
     * 判断技能类别（0 = 普通技能，1 = 可升级技能）
     */
    public static int skillCategory(int skillId) {
        if (skillId < 21 && skillId % 4 != 3) {
            return 0;
        } else {
            return 1;
        }
    }

    /**
     * Type 0 draws no yes/no rows, and any activation in `handleInput` just closes the box.
     */
    public final void showMessage(String msg) {
        confirmText = msg;
        confirmVisible = true;
        confirmType = 0;
    }

    /**
     * 显示确认对话框
     */
    private void showConfirm(int type, String msg, boolean defaultYes) {
        confirmText = msg;
        confirmVisible = true;
        confirmType = type;
        skActionIndex = 0;
        if (!defaultYes) {
            skActionIndex = 1;
        }
    }

    /**
     * 绘制确认窗口UI（是/否选择）
     */
    private void drawConfirm(Graphics g) {
        g.setColor(136, 91, 15);
        g.drawRect(40, 128, 160, 86);
        g.setColor(16639406);
        g.fillRect(41, 129, 159, 85);
        g.setColor(0);
        GraphicsHelper.drawWrappedText(g, confirmText, 44, 132, 152, 0, 20);

        if (confirmType > 0) {
            g.setColor(216, 146, 9);
            int y = 170 + (GraphicsHelper.fontHeight() + 4) * skActionIndex;
            g.fillRect(41, y, 159, GraphicsHelper.fontHeight() + 2);

            g.setColor(0);
            g.drawString("\u662f", 112, 171, 20);
            int no = 171 + GraphicsHelper.fontHeight() + 4;
            g.drawString("\u5426", 112, no, 20);
        }
    }
}
