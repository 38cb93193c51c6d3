/*
 * Draws and drives an inventory panel in two forms. Panel type 1 is a compact bag picker painted
 * from y 138 down; it fills getPendingSlot and getPendingCount when the player settles on a cell.
 * Panel type 2 is a full screen with character stats, a 3×3 equipment grid, four 18-cell bag
 * pages, per-item action menus, item detail pages and several sub-lists. The owner calls paint for
 * each frame and update for input; both share page, slot, inGrid, view and cursor, and a bag index
 * is always page*18+slot. Confirm dialogs go through showMessage and showConfirm and are answered
 * in handleDialogInput, and server replies come in through onSkillLearnPacket, onEnchantResult and
 * onSocketResult.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 背包面板：物品格、装备栏、物品功能菜单与详情
final class ItemPanel {
    /**
     * GameEngine that hosts this panel. It supplies the overlay caption image, the statusView
     * sub-screen used in view 3, guide arrows, drag state, move cancelling and the shop
     * redirection calls used by the dialogs.
     */
    private GameEngine owner;
    /**
     * Border sprite sheet. paint cuts the stats box sides, its top strip and the divider at y 155
     * from fixed regions of this image.
     */
    private Image frameImage;
    /**
     * Cell sprite sheet. The 28×28 region at x 28 is the plain cell and the region at x 76 is the
     * alternate equipment cell. The 26×26 region at (1,1) is the selection and move-mark
     * highlight, and the 9×9 piece at (56,7) is the lock badge drawn on locked items.
     */
    private Image flagImage;
    /**
     * Label sheet. It holds the panel title at (0,0), the stat captions at x 50 and x 73, and the
     * page tab images (rows 13 and 26 for selected tabs, row 55 for unselected ones).
     */
    private Image infoImage;
    /**
     * Bar sheet. Row 10 is the empty bar background; row 0 holds the HP fill at x 0 and the MP
     * fill at x 82, each 82 pixels wide.
     */
    private Image expImage;
    // 当前页
    private int page;
    // 当前选中槽位
    private int slot;
    // 移动物品时标记的页
    private int markPage;
    // 移动物品时标记的槽位
    private int markSlot;
    // 宠物列表中的选中索引
    private int scrollIndex;
    // 待处理的数量
    private int pendingCount;
    // 待处理的槽位
    private int pendingSlot;
    // 面板状态
    private byte state;
    // 面板类型: 1=简易背包, 2=完整背包
    private int panelType;
    // 菜单光标
    private int cursor;
    // 菜单动作数量
    private int menuCount;
    // 菜单动作数组
    private int[] menuActions;
    // 当前显示模式
    private int view;
    // 焦点是否在装备栏上
    private boolean inGrid;
    /**
     * Counts the icons loaded during the current frame. paint resets it to 0 and drawItemGrid
     * stops loading new bag icons once it reaches 4. A page full of unloaded items is therefore
     * filled in over several frames instead of one long frame.
     */
    private int loadedCount;
    // 数量选择器
    private NumberKeypad countSelector;
    // 详情滚动偏移
    public int scrollOffset;
    // 详情是否已全部显示（为假时可继续向下滚动）
    public boolean scrollLocked;
    // 是否处于移动物品状态
    private boolean marked;
    // 是否正在显示对话框
    private boolean dialogOpen;
    // 对话框类型
    private int dialogType;
    // 菜单顶部纵坐标
    private int menuY;
    // 学习技能的结果
    private int learnedSkill;
    /**
     * Skill id reported as forgotten by the last learn result. It is -1 while the result is still
     * awaited, and 0 together with learnedSkill 0 when learning failed.
     */
    private int forgottenSkill;
    // 菜单动作名称
    private static String[] actionNames;
    /**
     * Value a confirmed item must match under pendingFilter. For the id filters it is an item id
     * that itemId must equal; for the others it is an exclusive upper bound on template level. It
     * is -1 when no filter is set.
     */
    private int filterType;
    /**
     * Filter rule checked when a cell is confirmed in panel type 1, and also the index into
     * errorTexts for the rejection hint. -1 means no filter, so any filled, valid cell is
     * accepted.
     */
    private int pendingFilter;
    /**
     * Rejection hints, one per pendingFilter value from 0 to 12, shown through showHint when a
     * confirmed item fails that filter.
     */
    private static final String[] errorTexts;
    // 装备栏特效是否已加载
    private boolean listLoaded;
    // 提示显示剩余帧数
    private int flashTimer;
    /**
     * When set, panel type 1 refuses locked items with a hint instead of returning them. Only the
     * three-argument constructor turns it on.
     */
    public boolean shopMode;
    /**
     * Progress of the staged equipment icon load done at the start of handleMainInput. Steps 0 to
     * 8 each resolve one equipment slot, step 9 starts the equipment effects, and 10 or more means
     * the load is done. paint loads missing equipment icons itself only from step 9 on.
     */
    private byte loadStep;
    // 新手引导中需要标出的物品
    public static int[] boundItemIds;
    // 新手引导提示
    private static String[] hintTexts;

    static {
        // Action captions indexed by the codes stored in menuActions, 0 to 21. runMenuAction
        // switches on the same codes, so a new action needs both a caption here and a case there,
        // and the order must not change.
        actionNames = new String[]{"\u4fe1\u606f", "\u88c5\u5907", "\u4e22\u5f03", "\u5378\u4e0b", "\u653e\u5e97", "\u4f7f\u7528", "\u5ba0\u7269", "\u5f3a\u5316", "\u5236\u4f5c", "\u7eff\u88c5", "\u5347\u534e", "\u7ed1\u5b9a", "\u9576\u5d4c", "\u96d5\u7422", "\u8bb0\u5f55", "\u79fb\u52a8", "\u4fee\u7406", "\u5168\u4f7f", "\u5168\u4e22", "\u5b66\u4e60", "\u52a0\u9501", "\u89e3\u9501"};
        int[] array = {1, 51, 101, 151, 201};
        int[] array2 = {265, 315, 351, 381, 251, 301, 351, 381};
        // Tutorial hints in pairs for three steps: opening the item menu, choosing the first
        // action, and choosing the use action. The even entry gives the key wording and the odd
        // entry the tap wording; GameScreen.agreed selects the odd one.
        hintTexts = new String[]{"按[c1]方向键[c0]选中道具后，按OK键调出道具功能列表", "选中道具后[c1]再次点击[c0]该道具调出功能列表", "[c1]选中装备[c0]文字，[c1]按OK键[c0]可执行相应功能，按右软键可关闭该列表", "[c1]选中装备[c0]文字，[c1]并再次点击该文字[c0]可执行相应功能，点击屏幕右下角的取消按钮可以关闭该列表", "[c1]选中使用[c0]文字，[c1]按OK键[c0]可执行相应功能，按右软键可关闭该列表", "[c1]选中使用[c0]文字，[c1]并再次点击该文字[c0]可执行相应功能，点击屏幕右下角的取消按钮可以关闭该列表"};
        // Order must match the pendingFilter numbers tested in update. For example, filter 2
        // accepts only an item whose id equals filterType and otherwise shows entry 2.
        errorTexts = new String[]{"请放入替换装备！", "请放入炼化石！", "请放入强化宝石！", "请放入绿水晶！", "请放入蓝装！", "请放入圣水晶！", "请放入可以升华的装备！", "请放入可以雕琢的饰品！", "请放入可以鉴定的蓝水晶！", "请放入天换石！", "请放入要转换属性的装备！", "请放入女娲石！", "请放入可以镶嵌的饰品！"};
    }

    /**
     * Builds a panel of the given type (1 compact picker, 2 full screen), loads its sprite sheets
     * and starts in state 1. For type 2 it also shows the first tutorial hint while
     * unlockedFlags[4] is set; handleDialogInput clears that flag and reports it once the hint is
     * dismissed in view 0.
     */
    ItemPanel(final GameEngine owner, final int panelType) {
        // Ten entries is the length of the longest action menu, the one built for items whose
        // template level is below 10.
        this.menuActions = new int[10];
        this.filterType = -1;
        this.pendingFilter = -1;
        this.loadStep = 0;
        this.owner = owner;
        this.page = 0;
        this.panelType = panelType;
        this.frameImage = ImageManager.getInstance().getImage("/res/pic/frame.png");
        this.flagImage = ImageManager.getInstance().getImage("/res/pic/flag.png");
        this.infoImage = GraphicsHelper.loadImage("/res/pic/binfo.png");
        GraphicsHelper.loadImage("/res/pic/pinfo.png");
        this.expImage = GraphicsHelper.loadImage("/res/pic/exp.png");
        // State 1 sends type-1 confirmation through the full filter check and the stack-count
        // keypad. setState(0) selects the short path, which checks only filters 8 to 10 and always
        // returns a count of 1.
        this.state = 1;
        if (panelType == 2) {
            if (GameEngine.getGameData().unlockedFlags[4]) {
                // showMessage sets dialogOpen, so handleMainInput sends all input to
                // handleDialogInput until the hint is closed.
                this.showMessage(GameScreen.agreed ? ItemPanel.hintTexts[1] : ItemPanel.hintTexts[0]);
            }
            this.loadStep = 0;
        }
    }

    /**
     * Shop variant: a compact bag picker (type 1) with shopMode on and both filters cleared. It
     * also places the bmword sheet in owner.overlayImage, which is the image paint takes the two
     * bottom corner captions from.
     */
    ItemPanel(final GameEngine owner, final int filterType, final boolean shopMode) {
        this.menuActions = new int[10];
        this.filterType = -1;
        this.pendingFilter = -1;
        this.loadStep = 0;
        this.owner = owner;
        this.page = 0;
        this.panelType = 1;
        this.shopMode = true;
        this.filterType = -1;
        this.pendingFilter = -1;
        this.frameImage = ImageManager.getInstance().getImage("/res/pic/frame.png");
        this.flagImage = ImageManager.getInstance().getImage("/res/pic/flag.png");
        this.infoImage = GraphicsHelper.loadImage("/res/pic/binfo.png");
        GraphicsHelper.loadImage("/res/pic/pinfo.png");
        this.expImage = GraphicsHelper.loadImage("/res/pic/exp.png");
        owner.overlayImage = ImageManager.getInstance().getImage("/res/pic/bmword.png");
        this.state = 1;
    }

    /**
     * Sets the item rule for type-1 confirmation, as described at filterType and pendingFilter. It
     * must be called before the player confirms a cell, because update reads both values at that
     * moment.
     */
    public final void setFilter(final int filterType, final int pendingFilter) {
        this.filterType = filterType;
        this.pendingFilter = pendingFilter;
    }

    /**
     * Always switches to view 3, where paint draws owner.statusView and handleMainInput forwards
     * input to it. owner.statusView therefore has to be set before the next frame is painted.
     */
    public final void setBusy(final int view) {
        this.view = 3;
    }

    /**
     * Selects which 18-cell page the grid shows. Indexes into the bag are computed as
     * page*18+slot, so page 2 with slot 5 is index 41.
     */
    public final void setPage(final int page) {
        this.page = page;
    }

    /**
     * slot is a bag cell 0 to 17 (6 columns, 3 rows) or, while inGrid is set, an equipment cell 0
     * to 8.
     */
    public final void setSlot(final int slot) {
        this.slot = slot;
    }

    /**
     * Stored as a byte; see the note in the constructor for what states 0 and 1 select.
     */
    public final void setState(final int n) {
        this.state = (byte) n;
    }

    /**
     * Draws one frame. Type 1 paints only the lower part from y 138: the title, the bag grid and,
     * depending on view, the count keypad or the item details, plus a timed hint bar. Type 2
     * paints the whole 240×320 screen: stats, the equipment grid with icons and effect sprites,
     * the bag grid, the overlay for the current view, the dialog bar, and last the two corner
     * captions. View 3 replaces all of this with owner.statusView.
     */
    public final void paint(final Graphics graphics) {
        if (this.panelType == 1) {
            // Each drawing stage writes a marker into GameEngine.debugMessage before and after it
            // runs, so the last value written shows how far the frame got.
            GameEngine.debugMessage = "BkpkDwMa";
            graphics.setColor(2498851);
            graphics.fillRect(0, 138, 240, 182);
            // Resets the per-frame icon budget before drawItemGrid uses it.
            this.loadedCount = 0;
            GameScreen.instance.drawTopFrame(graphics, 138);
            GraphicsHelper.drawImageRegion(graphics, this.infoImage, 0, 0, 49, 13, 94, 142);
            GameEngine.debugMessage = "BkpkDwMa1dwPk";
            this.drawItemGrid(graphics, 160);
            GameEngine.debugMessage = "BkpkDwMa1dwPk#";
            if (this.view == 1) {
                GameEngine.debugMessage = "BkpkDwMa1";
                // The keypad is given the selected bag item by absolute index; for example page 1
                // with slot 4 is index 22.
                final Gear bagItem = GameEngine.getGameData().getBagItem(this.page * 18 + this.slot);
                this.countSelector.drawDialog(graphics, bagItem, 48, 80);
                GameEngine.debugMessage = "BkpkDwMa1#";
            }
            if (this.view == 2) {
                GameEngine.debugMessage = "BkpkDwMa2";
                this.drawSelectedItem(graphics);
                GameEngine.debugMessage = "BkpkDwMa2";
            }
            // flashTimer counts down the frames of a hint raised with showHint. The bar is drawn
            // for 12 frames after the call and then stops, with no input needed.
            if (this.flashTimer > 0) {
                this.drawConfirmBar(graphics);
                --this.flashTimer;
            }
            // Corner captions taken from owner.overlayImage, bottom left and bottom right. They
            // are drawn last so they sit above whatever view is open.
            GraphicsHelper.drawImageRegion(graphics, this.owner.overlayImage, 0, 22, 24, 11, 12, 306);
            GraphicsHelper.drawImageRegion(graphics, this.owner.overlayImage, 0, 11, 24, 11, 204, 306);
            GameEngine.debugMessage = "BkpkDwMa#";
            return;
        }
        // In view 3 the enhance-style sub-screen owns the whole screen, so nothing else of the
        // panel is drawn.
        if (this.view == 3) {
            GameEngine.debugMessage = "BkpkDwMb3";
            this.owner.statusView.paint(graphics);
            GameEngine.debugMessage = "BkpkDwMa3#";
            return;
        }
        graphics.setColor(2498851);
        graphics.fillRect(0, 0, 240, 320);
        GameScreen.instance.drawTopFrame(graphics, 0);
        GraphicsHelper.drawImageRegion(graphics, this.infoImage, 0, 0, 49, 13, 94, 4);
        this.loadedCount = 0;
        GameEngine.debugMessage = "BkpkDwMbDwEqp";
        // Side borders of the stats box. Top caps go at y 22, then 32-pixel pieces at y 54, 86 and
        // 118 (the loop runs for i of 104, 72 and 40), then an 8-pixel tail at y 150 that closes
        // the box at y 158.
        GraphicsHelper.drawImageRegion(graphics, this.frameImage, 82, 6, 32, 32, 2, 22);
        GraphicsHelper.drawImageRegion(graphics, this.frameImage, 94, 6, 32, 32, 206, 22);
        graphics.setColor(255, 220, 139);
        graphics.fillRect(5, 25, 230, 130);
        int n = 54;
        for (int i = 104; i > 32; i -= 32) {
            GraphicsHelper.drawImageRegion(graphics, this.frameImage, 82, 10, 32, 32, 2, n);
            GraphicsHelper.drawImageRegion(graphics, this.frameImage, 94, 10, 32, 32, 206, n);
            n += 32;
        }
        GraphicsHelper.drawImageRegion(graphics, this.frameImage, 82, 10, 32, 8, 2, 150);
        GraphicsHelper.drawImageRegion(graphics, this.frameImage, 94, 10, 32, 8, 206, 150);
        // Top strip: two 80-pixel pieces at x 34 and x 114 (the loop runs for n2 of 176 and 96),
        // then a 16-pixel piece at x 194, covering x 34 to 210 between the corner caps.
        int j = 34;
        for (int n2 = 176; n2 > 80; n2 -= 80) {
            GraphicsHelper.drawImageRegion(graphics, this.frameImage, 0, 22, 80, 3, j, 22);
            j += 80;
        }
        GraphicsHelper.drawImageRegion(graphics, this.frameImage, 0, 22, 16, 3, 194, 22);
        int m;
        int n3;
        // Tiles a 232-pixel divider from x 4 in 38-pixel pieces. Six full pieces run while n3 is
        // above 38 and end at m 232 with n3 at 4, and the partial piece below covers the last 4
        // pixels.
        for (m = 4, n3 = 232; n3 > 38; n3 -= 38, m += 38) {
            GraphicsHelper.drawImageRegion(graphics, this.frameImage, 85, 43, 38, 3, m, 155);
        }
        if (n3 > 0) {
            GraphicsHelper.drawImageRegion(graphics, this.frameImage, 85, 43, n3, 3, m, 155);
        }
        final Role gameData = GameEngine.getGameData();
        final Graphics graphics2 = graphics;
        final ItemPanel itemPanel = this;
        final Role gameData2 = GameEngine.getGameData();
        GraphicsHelper.drawImageRegion(graphics2, itemPanel.infoImage, 50, 0, 23, 11, 10, 29);
        GraphicsHelper.drawImageRegion(graphics2, itemPanel.expImage, 0, 10, 82, 10, 36, 30);
        // HP fill is proportional to current over maximum and capped at the full 82 pixels. For
        // example HP 50 of 200 gives 82*50/200 = 20 pixels after integer division.
        int width = 82 * gameData2.getHp() / gameData2.getMaxHp();
        if (width > 82) {
            width = 82;
        }
        GraphicsHelper.drawImageRegion(graphics2, itemPanel.expImage, 0, 0, width, 10, 36, 30);
        GameEngine.drawNumberPair(graphics2, 38, 29, gameData2.getHp(), gameData2.getMaxHp());
        GraphicsHelper.drawImageRegion(graphics2, itemPanel.infoImage, 50, 11, 23, 11, 10, 45);
        GraphicsHelper.drawImageRegion(graphics2, itemPanel.expImage, 0, 10, 82, 10, 36, 46);
        // Same proportional fill for MP, cut from the MP strip at x 82 of expImage. An MP above
        // its maximum still draws at most 82 pixels.
        int width2 = 82 * gameData2.getMp() / gameData2.getMaxMp();
        if (width2 > 82) {
            width2 = 82;
        }
        GraphicsHelper.drawImageRegion(graphics2, itemPanel.expImage, 82, 0, width2, 10, 36, 46);
        GameEngine.drawNumberPair(graphics2, 38, 45, gameData2.getMp(), gameData2.getMaxMp());
        GraphicsHelper.drawImageRegion(graphics2, itemPanel.infoImage, 50, 22, 23, 11, 10, 61);
        GameScreen.drawBorder(graphics2, 36, 61, 100, 12);
        // The six need values (hunger, thirst, mood, sleep, fatigue, stamina) are drawn as numbers
        // in bordered boxes at 16-pixel steps from y 61; these boxes have no proportional fill.
        GameEngine.drawNumberRight(graphics2, 0, 40, 62, gameData2.getHunger());
        GraphicsHelper.drawImageRegion(graphics2, itemPanel.infoImage, 50, 33, 23, 11, 10, 77);
        GameScreen.drawBorder(graphics2, 36, 77, 100, 12);
        GameEngine.drawNumberRight(graphics2, 0, 40, 78, gameData2.getThirst());
        GraphicsHelper.drawImageRegion(graphics2, itemPanel.infoImage, 50, 44, 23, 11, 10, 93);
        GameScreen.drawBorder(graphics2, 36, 93, 100, 12);
        GameEngine.drawNumberRight(graphics2, 0, 40, 94, gameData2.getMood());
        GraphicsHelper.drawImageRegion(graphics2, itemPanel.infoImage, 73, 0, 23, 11, 10, 109);
        GameScreen.drawBorder(graphics2, 36, 109, 100, 12);
        GameEngine.drawNumberRight(graphics2, 0, 40, 110, gameData2.getSleep());
        GraphicsHelper.drawImageRegion(graphics2, itemPanel.infoImage, 73, 11, 23, 11, 10, 125);
        GameScreen.drawBorder(graphics2, 36, 125, 100, 12);
        GameEngine.drawNumberRight(graphics2, 0, 40, 126, gameData2.getFatigue());
        GraphicsHelper.drawImageRegion(graphics2, itemPanel.infoImage, 73, 22, 23, 11, 10, 141);
        GameScreen.drawBorder(graphics2, 36, 141, 100, 12);
        GameEngine.drawNumberRight(graphics2, 0, 40, 142, gameData2.getStamina());
        GraphicsHelper.drawImageRegion(graphics2, itemPanel.infoImage, 73, 33, 23, 11, 140, 125);
        GameScreen.drawBorder(graphics2, 166, 125, 63, 12);
        // Money rows sit in narrower 63-pixel boxes to the right of the last two need rows.
        GameEngine.drawNumberRight(graphics2, 0, 170, 126, gameData2.getSilver());
        GraphicsHelper.drawImageRegion(graphics2, itemPanel.infoImage, 73, 44, 23, 11, 140, 141);
        GameScreen.drawBorder(graphics2, 166, 141, 63, 12);
        GameEngine.drawNumberRight(graphics2, 0, 170, 142, gameData2.getTongbao());
        // Equipment cell backgrounds in a 3×3 grid in GameData.indexOrder order: cell k is at
        // (143+k%3*29, 30+k/3*30), so k 5 lands at (201, 60). Only positions whose indexOrder
        // value is below 5 can get the alternate background, and only when an item is worn there
        // with timeLeft 0.
        for (int k = 0; k < GameData.indexOrder.length; ++k) {
            final Gear slotItem = gameData.getSlotItem(GameData.indexOrder[k]);
            if (GameData.indexOrder[k] < 5) {
                if (slotItem != null && slotItem.timeLeft == 0) {
                    GraphicsHelper.drawImageRegion(graphics2, itemPanel.flagImage, 76, 0, 28, 28, 143 + k % 3 * 29, 30 + k / 3 * 30);
                }
                else {
                    GraphicsHelper.drawImageRegion(graphics2, itemPanel.flagImage, 28, 0, 28, 28, 143 + k % 3 * 29, 30 + k / 3 * 30);
                }
            }
            else {
                GraphicsHelper.drawImageRegion(graphics2, itemPanel.flagImage, 28, 0, 28, 28, 143 + k % 3 * 29, 30 + k / 3 * 30);
            }
        }
        // The highlight is inset by one pixel on the same 29×30 pitch, shown only while focus is
        // on the equipment grid.
        if (itemPanel.inGrid) {
            GraphicsHelper.drawImageRegion(graphics2, itemPanel.flagImage, 1, 1, 26, 26, 144 + itemPanel.slot % 3 * 29, 31 + itemPanel.slot / 3 * 30);
        }
        int n4 = 146;
        int n5 = 33;
        // Icons in the same grid order. A missing icon is resolved here only once loadStep reaches
        // 9, after handleMainInput's staged loader has made its pass over all nine positions; each
        // lazy load also counts against loadedCount.
        for (int l = 0; l < GameData.indexOrder.length; ++l) {
            final Gear slotItem2 = gameData.getSlotItem(GameData.indexOrder[l]);
            if (slotItem2 != null) {
                if (slotItem2.icon == null && itemPanel.loadStep >= 9) {
                    slotItem2.template = ItemManager.getInstance().getItem(slotItem2.itemId);
                    if (slotItem2.template != null) {
                        slotItem2.icon = ImageManager.getInstance().getItemImage(slotItem2.template.defense);
                    }
                    ++itemPanel.loadedCount;
                }
                if (slotItem2.icon != null) {
                    graphics2.drawImage(slotItem2.icon, n4, n5, 20);
                }
                if (slotItem2.locked) {
                    GraphicsHelper.drawImageRegion(graphics2, itemPanel.flagImage, 56, 7, 9, 9, n4 + 14, n5 + 15);
                }
            }
            // n4 steps 29 pixels per column and returns to 146 after the third column; n5 moves
            // down 30 after each row, so icons sit 3 pixels inside their cells.
            if (l % 3 < 2) {
                n4 += 29;
            }
            else {
                n4 = 146;
            }
            if (l % 3 == 2) {
                n5 += 30;
            }
        }
        // Effect sprites start once the staged loader has passed step 9. Each worn item with a
        // positive grade gets its tier sprite centred on the cell (offset 11,11). The tier is
        // (grade+1)/2, so grades 1 and 2 share tier 1 and grade 7 gives tier 4; the four counters
        // cover grades 1 to 8.
        if (itemPanel.listLoaded) {
            final int[] array = new int[4];
            int n6 = 146;
            int n7 = 33;
            for (int n8 = 0; n8 < GameData.indexOrder.length; ++n8) {
                final Gear slotItem3 = gameData.getSlotItem(GameData.indexOrder[n8]);
                if (slotItem3 != null && slotItem3.grade > 0) {
                    final int n9 = (slotItem3.grade + 1) / 2;
                    ++array[n9 - 1];
                    // The last argument to drawAt is true for the first graded item drawn after
                    // owner.active was set, which also clears owner.active. Otherwise it is true
                    // only when the running count for that tier equals owner.counts for it.
                    final boolean flag;
                    if (itemPanel.owner.active) {
                        itemPanel.owner.active = false;
                        flag = true;
                    }
                    else {
                        flag = array[n9 - 1] == itemPanel.owner.counts[n9 - 1];
                    }
                    // Sprites are skipped when owner.sprites or the tier entry is not yet present.
                    if (itemPanel.owner.sprites != null && itemPanel.owner.sprites[n9 - 1] != null) {
                        itemPanel.owner.sprites[n9 - 1].drawAt(graphics2, n6 + 11, n7 + 11, 0, flag);
                    }
                }
                if (n8 % 3 < 2) {
                    n6 += 29;
                }
                else {
                    n6 = 146;
                }
                if (n8 % 3 == 2) {
                    n7 += 30;
                }
            }
        }
        GameEngine.debugMessage = "BkpkDwMbDwEqp#";
        // The bag area below the stats is drawn after the equipment grid in both panel types.
        itemPanel.drawItemGrid(graphics2, 160);
        GameEngine.debugMessage = "BkpkDwMbDwpk#";
        if (itemPanel.view == 1) {
            GameEngine.debugMessage = "BkpkDwMb1";
            // Menu anchor: the selected equipment cell or the selected bag cell, pushed up so the
            // menu bottom stays at y 303. With font height 12 and 10 actions the menu is 10*13+1 =
            // 131 high, so a bag cell on row 2 (y 240) moves the menu up to y 172.
            int n10;
            int n11;
            if (itemPanel.inGrid) {
                n10 = 143 + itemPanel.slot % 3 * 29;
                n11 = 30 + itemPanel.slot / 3 * 30;
            }
            else {
                n10 = 34 + 30 * (itemPanel.slot % 6);
                n11 = 182 + 29 * (itemPanel.slot / 6);
            }
            final int n13 = itemPanel.menuCount * (GraphicsHelper.fontHeight() + 1) + 1;
            if (n11 + n13 > 303) {
                n11 = 303 - n13;
            }
            // menuY is stored because runMenuAction hit-tests the menu rows against it.
            itemPanel.menuY = n11;
            // The box width comes from the first caption alone, with a minimum of 34 pixels. Every
            // row is centred using that first caption's width, so longer captions start at the
            // same x.
            final int stringWidth = GraphicsHelper.stringWidth(ItemPanel.actionNames[itemPanel.menuActions[0]]);
            int width3;
            if ((width3 = stringWidth + 2) < 34) {
                width3 = 34;
            }
            graphics2.setColor(136, 103, 49);
            graphics2.drawRect(n10, n11, width3, n13);
            graphics2.setColor(16639406);
            graphics2.fillRect(n10 + 1, n11 + 1, width3 - 1, n13 - 1);
            graphics2.setColor(216, 146, 9);
            // Highlight band for the cursor row, one fontHeight+1 step per row, matching the
            // hit-test rows in runMenuAction.
            graphics2.fillRect(n10 + 1, n11 + 1 + itemPanel.cursor * (GraphicsHelper.fontHeight() + 1), width3 - 1, GraphicsHelper.fontHeight() + 1);
            graphics2.setColor(0);
            int n14 = n11 + 2;
            for (int n15 = 0; n15 < itemPanel.menuCount; ++n15) {
                graphics2.drawString(ItemPanel.actionNames[itemPanel.menuActions[n15]], n10 + (width3 - stringWidth) / 2, n14, 20);
                n14 += GraphicsHelper.fontHeight() + 1;
            }
            GameEngine.debugMessage = "BkpkDwMb1Gide";
            // Tutorial arrow: a bound tutorial item gets an arrow at its cell, lower by one row
            // offset for kind 17. Otherwise, while owner.dragging is set, the arrow points at the
            // menu row holding action code 2.
            final Gear bagItem2 = GameEngine.getGameData().getBagItem(itemPanel.slot);
            if (bagItem2 != null) {
                if (itemPanel.owner.dataLoaded && isBoundItem(bagItem2)) {
                    if (!itemPanel.inGrid) {
                        final int n16 = 46 + 30 * (itemPanel.slot % 6);
                        final int n17 = (bagItem2.kind == 17) ? (208 + 29 * (itemPanel.slot / 6)) : (146 + 29 * (itemPanel.slot / 6));
                        itemPanel.owner.drawGuideArrow(graphics2, n16, n17, true);
                    }
                }
                else if (itemPanel.owner.dragging && !itemPanel.inGrid) {
                    final int n18 = 46 + 30 * (itemPanel.slot % 6);
                    int n19 = -1;
                    // The search runs from the last row down to row 1, so an action 2 in row 0 is
                    // never pointed at and n19 stays -1.
                    for (int n20 = itemPanel.menuCount - 1; n20 > 0; --n20) {
                        if (itemPanel.menuActions[n20] == 2) {
                            n19 = n20;
                            break;
                        }
                    }
                    if (n19 > 0) {
                        // Repeats the menu placement clamp so the arrow lines up with the row
                        // drawn above.
                        int n21 = 182 + 29 * (itemPanel.slot / 6);
                        final int n22 = itemPanel.menuCount * (GraphicsHelper.fontHeight() + 1) + 1;
                        if (n21 + n22 > 303) {
                            n21 = 303 - n22;
                        }
                        itemPanel.owner.drawGuideArrow(graphics2, n18, n21 + n19 * (GraphicsHelper.fontHeight() + 1), true);
                    }
                }
            }
            GameEngine.debugMessage = "BkpkDwMb1#";
        }
        else if (itemPanel.view == 2) {
            GameEngine.debugMessage = "BkpkDwMb2";
            itemPanel.drawSelectedItem(graphics2);
            // The scroll tip is shown once per tutorial step: dialogOpen stays set until
            // handleDialogInput clears unlockedFlags[11] for view 2.
            if (GameEngine.getGameData().unlockedFlags[11] && !itemPanel.dialogOpen && !itemPanel.scrollLocked) {
                itemPanel.dialogOpen = true;
                GraphicsHelper.showPanel(GameScreen.agreed ? "点击向下按钮可进一步浏览当前未被显示的道具信息" : "按方向键下可进一步浏览当前未被显示的道具信息");
            }
            GameEngine.debugMessage = "BkpkDwMb2#";
        }
        else if (itemPanel.view == 4) {
            GameEngine.debugMessage = "BkpkDwMb4";
            // With font height 12 the box is 3*16+1 = 49 high and starts at y 253, ending at 302.
            final int n23 = 3 * (GraphicsHelper.fontHeight() + 4) + 1;
            final int n24 = 302 - n23;
            final String s = "\u4e00\u952e\u52a0\u8840";
            final int stringWidth2 = GraphicsHelper.stringWidth("\u4e00\u952e\u52a0\u8840");
            int width4;
            if ((width4 = stringWidth2 + 2) < 54) {
                width4 = 54;
            }
            graphics2.setColor(136, 103, 49);
            graphics2.drawRect(4, n24, width4, n23);
            graphics2.setColor(16639406);
            graphics2.fillRect(5, n24 + 1, width4 - 1, n23 - 1);
            graphics2.setColor(216, 146, 9);
            graphics2.fillRect(5, n24 + 1 + itemPanel.cursor * (GraphicsHelper.fontHeight() + 4), width4 - 1, GraphicsHelper.fontHeight() + 4);
            graphics2.setColor(0);
            final int n25 = n24 + 2;
            final int n26 = 4 + (width4 - stringWidth2) / 2;
            graphics2.drawString(s, n26, n25, 20);
            final int n27 = n25 + (GraphicsHelper.fontHeight() + 4);
            graphics2.drawString("\u4e00\u952e\u52a0\u84dd", n26, n27, 20);
            final int n28 = n27 + (GraphicsHelper.fontHeight() + 4);
            graphics2.drawString("\u6574\u7406\u80cc\u5305", n26, n28, 20);
            GraphicsHelper.fontHeight();
            GameEngine.debugMessage = "BkpkDwMb4#";
        }
        else if (itemPanel.view == 5) {
            GameEngine.debugMessage = "BkpkDwMb5";
            final Role gameData3 = GameEngine.getGameData();
            graphics2.setColor(143, 101, 29);
            graphics2.drawRect(48, 64, 144, 208);
            graphics2.setColor(136, 103, 49);
            graphics2.drawRect(49, 65, 143, 208);
            graphics2.setColor(16639406);
            graphics2.fillRect(49, 65, 143, 207);
            graphics2.setColor(0);
            graphics2.drawString("\u540d\u79f0", 64, 68, 20);
            graphics2.drawString("\u7b49\u7ea7", 148, 68, 20);
            int n30 = 88;
            if (itemPanel.scrollIndex >= 0) {
                graphics2.setColor(216, 146, 9);
                graphics2.fillRect(49, 88 + itemPanel.scrollIndex * 24, 143, GraphicsHelper.fontHeight() + 4);
            }
            graphics2.setColor(0);
            int n31 = n30 + 2;
            for (int n32 = 0; n32 < gameData3.getEquipCount(); ++n32) {
                final Pet equip = gameData3.getEquip(n32);
                graphics2.drawString(equip.petName, 64, n31, 20);
                graphics2.drawString(Integer.toString(equip.level), 157, n31, 20);
                n31 += 24;
            }
            GameEngine.debugMessage = "BkpkDwMb5#";
        }
        else if (itemPanel.view == 6) {
            GameEngine.debugMessage = "BkpkDwMb6";
            PetScreen.drawPetInfoPanel(graphics2, GameEngine.getGameData().getEquip(itemPanel.scrollIndex));
            GameEngine.debugMessage = "BkpkDwMb6#";
        }
        else if (itemPanel.view == 7) {
            GameEngine.debugMessage = "BkpkDwMb7";
            final int n33 = (GraphicsHelper.fontHeight() + 1 << 2) + 1;
            int n34 = (320 - n33) / 2;
            graphics2.setColor(136, 103, 49);
            graphics2.drawRect(88, n34, 64, n33);
            graphics2.setColor(16639406);
            graphics2.fillRect(89, n34 + 1, 63, n33 - 1);
            graphics2.setColor(216, 146, 9);
            graphics2.fillRect(89, n34 + 1 + itemPanel.cursor * (GraphicsHelper.fontHeight() + 1), 63, GraphicsHelper.fontHeight() + 1);
            graphics2.setColor(0);
            n34 += 2;
            final String s2 = "\u661f\u5bff\u6751";
            final int n35 = 88 + (64 - GraphicsHelper.stringWidth(s2)) / 2;
            graphics2.drawString(s2, n35, n34, 20);
            final int n36 = n34 + (GraphicsHelper.fontHeight() + 1);
            graphics2.drawString("\u8d8a\u4ead\u90e1", n35, n36, 20);
            final int n37 = n36 + (GraphicsHelper.fontHeight() + 1);
            graphics2.drawString("\u4e39\u9633\u57ce", n35, n37, 20);
            graphics2.drawString("\u4e91\u5dde\u57ce", n35, n37 + (GraphicsHelper.fontHeight() + 1), 20);
            GraphicsHelper.fontHeight();
            GameEngine.debugMessage = "BkpkDwMb7#";
        }
        else if (itemPanel.view == 8 || itemPanel.view == 9) {
            GameEngine.debugMessage = "BkpkDwMb8";
            final Role gameData4 = GameEngine.getGameData();
            // Height fits ten rows; with font height 12 it is 131, centred at y 94, and that top
            // is stored in menuY for the tap test.
            final int n39 = (GraphicsHelper.fontHeight() + 1) * 10 + 1;
            int n40 = 0;
            for (int n41 = 0; n41 < 10; ++n41) {
                final NamedRecord trait = gameData4.getTrait(n41);
                if (trait != null) {
                    if (trait.text == null) {
                        trait.text = itemPanel.owner.getMapName(trait.code);
                    }
                    final int stringWidth3 = GraphicsHelper.stringWidth(trait.text + "(" + Integer.toString(trait.kind) + "," + Integer.toString(trait.level) + ")");
                    if (n40 < stringWidth3) {
                        n40 = stringWidth3;
                    }
                }
            }
            // Width is the widest label plus 4 with a minimum of 128, centred horizontally; for
            // example a widest label of 150 gives a box from x 43.
            n40 += 4;
            if (n40 < 128) {
                n40 = 128;
            }
            final int n42 = (240 - n40) / 2;
            final int n43 = (320 - n39) / 2;
            itemPanel.menuY = n43;
            graphics2.setColor(136, 103, 49);
            graphics2.drawRect(n42, n43, n40, n39);
            graphics2.setColor(16639406);
            graphics2.fillRect(n42 + 1, n43 + 1, n40 - 1, n39 - 1);
            graphics2.setColor(216, 146, 9);
            graphics2.fillRect(n42 + 1, n43 + 1 + itemPanel.cursor * (GraphicsHelper.fontHeight() + 1), n40 - 1, GraphicsHelper.fontHeight() + 1);
            graphics2.setColor(0);
            int n44 = n43 + 2;
            for (int n45 = 0; n45 < 10; ++n45) {
                String text;
                final NamedRecord trait2 = gameData4.getTrait(n45);
                // Empty record slots still take a row, so the cursor index always equals the
                // record index sent by sendFlyCharm.
                if (trait2 == null) {
                    text = "---------";
                }
                else {
                    if (trait2.text == null) {
                        trait2.text = itemPanel.owner.getMapName(trait2.code);
                    }
                    text = trait2.text + "(" + Integer.toString(trait2.kind) + "," + Integer.toString(trait2.level) + ")";
                }
                graphics2.drawString(text, n42 + 2, n44, 20);
                n44 += GraphicsHelper.fontHeight() + 1;
            }
            GameEngine.debugMessage = "BkpkDwMb8#";
        }
        else if (itemPanel.view == 10) {
            GameEngine.debugMessage = "BkpkDwMb10";
            itemPanel.drawSkillLearn(graphics2);
            GameEngine.debugMessage = "BkpkDwMb10#";
        }
        // The dialog bar is drawn over any view while dialogOpen is set; its buttons are
        // highlighted only for confirm dialogs.
        if (itemPanel.dialogOpen) {
            itemPanel.drawConfirmBar(graphics2);
        }
        // Drag tutorial text is drawn only for alertKind 2 while owner.dragging is set.
        if (itemPanel.owner.dragging && itemPanel.owner.alertKind == 2) {
            itemPanel.owner.drawGuide(graphics2, GameEngine.trashHelpTexts[itemPanel.owner.alertKind]);
        }
        GraphicsHelper.drawImageRegion(graphics2, itemPanel.owner.overlayImage, 0, 22, 24, 11, 12, 306);
        GraphicsHelper.drawImageRegion(graphics2, itemPanel.owner.overlayImage, 0, 11, 24, 11, 204, 306);
    }

    /**
     * Opens a message dialog and starts the 12-frame timer. Type-1 paint draws the bar while the
     * timer runs; type 2 draws it while dialogOpen is set.
     */
    public final void showHint(final String s) {
        this.showMessage(s);
        this.flashTimer = 12;
    }

    /**
     * Per-frame input. Type 1 handles the compact picker here and returns true when a choice is
     * ready (pendingSlot and pendingCount set) or was cancelled (pendingSlot -1). Type 2 hands off
     * to handleMainInput. All other paths return false.
     */
    public final boolean update() {
        GameScreen.instance.checkBottomButton();
        if (this.panelType == 1) {
            final Role gameData = GameEngine.getGameData();
            if (this.view == 0) {
                boolean touched = false;
                // Hit-tests the 18 cells: 6 columns 30 apart from x 34, 3 rows 29 apart from y
                // 182. A tap on a new cell selects it; a tap on the cell already selected counts
                // as a confirm through touched.
                for (int i = 0; i < 18; ++i) {
                    if (GameScreen.isPointerIn(34 + i % 6 * 30, 182 + i / 6 * 29, 27, 27, false)) {
                        if (this.slot != i) {
                            this.slot = i;
                            final Gear bagItem;
                            // isUsable is true for a present item whose selected flag is clear.
                            // Only such items trigger sendBagItemDetail, and a tap also shows a
                            // loading message; selected gates the detail lines in drawItemDetail.
                            if (isUsable(bagItem = gameData.getBagItem(this.page * 18 + this.slot))) {
                                GameEngine.sendBagItemDetail(this.page * 18 + this.slot);
                                this.owner.showMessage("\u6570\u636e\u8bfb\u53d6\u4e2d\u2026\u2026");
                            }
                        }
                        else {
                            touched = true;
                        }
                        break;
                    }
                }
                // Four page tabs 57 pixels apart from x 18 at y 165. n2 becomes 1 to 4 for the
                // tapped tab and stays -1 otherwise.
                int n2 = -1;
                for (int j = 0; j < 4; ++j) {
                    if (GameScreen.isPointerIn(18 + j * 57, 165, 32, 13, false)) {
                        n2 = j + 1;
                        break;
                    }
                }
                // Horizontal moves step through the 18 cells in reading order and stop at 0 and
                // 17. For example slot 6 moved back lands on slot 5, the end of the row above.
                if (GameEngine.hasFlag(8192)) {
                    if (this.slot > 0) {
                        --this.slot;
                        final Gear bagItem2;
                        if (isUsable(bagItem2 = gameData.getBagItem(this.page * 18 + this.slot))) {
                            GameEngine.sendBagItemDetail(this.page * 18 + this.slot);
                        }
                    }
                }
                else if (GameEngine.hasFlag(16384)) {
                    if (this.slot < 17) {
                        ++this.slot;
                        final Gear bagItem3;
                        if (isUsable(bagItem3 = gameData.getBagItem(this.page * 18 + this.slot))) {
                            GameEngine.sendBagItemDetail(this.page * 18 + this.slot);
                        }
                    }
                }
                else if (GameEngine.hasFlag(4096)) {
                    // Vertical moves go by a whole row of 6 and only when a row exists in that
                    // direction: up needs slot above 5, down needs slot below 12.
                    if (this.slot > 5) {
                        this.slot -= 6;
                        final Gear bagItem4;
                        if (isUsable(bagItem4 = gameData.getBagItem(this.page * 18 + this.slot))) {
                            GameEngine.sendBagItemDetail(this.page * 18 + this.slot);
                        }
                    }
                }
                else if (GameEngine.hasFlag(32768)) {
                    if (this.slot < 12) {
                        this.slot += 6;
                        final Gear bagItem5;
                        if (isUsable(bagItem5 = gameData.getBagItem(this.page * 18 + this.slot))) {
                            GameEngine.sendBagItemDetail(this.page * 18 + this.slot);
                        }
                    }
                }
                else if (n2 == 1 || GameEngine.hasFlag(2)) {
                    if (this.page != 0) {
                        this.page = 0;
                        this.slot = 0;
                        final Gear bagItem6;
                        if (isUsable(bagItem6 = gameData.getBagItem(this.page * 18 + this.slot))) {
                            GameEngine.sendBagItemDetail(this.page * 18 + this.slot);
                        }
                    }
                }
                else if (n2 != 2 && !GameEngine.hasFlag(4)) {
                    if (n2 == 3 || GameEngine.hasFlag(8)) {
                        final Role gameData2;
                        if ((gameData2 = GameEngine.getGameData()).isOpenPack(1) && this.page != 2) {
                            this.page = 2;
                            this.slot = 0;
                            final Gear bagItem7;
                            if (isUsable(bagItem7 = gameData2.getBagItem(this.page * 18 + this.slot))) {
                                GameEngine.sendBagItemDetail(this.page * 18 + this.slot);
                            }
                        }
                    }
                    else if (n2 == 4 || GameEngine.hasFlag(16)) {
                        if (gameData.isOpenPack(1) && this.page != 3) {
                            this.page = 3;
                            this.slot = 0;
                            final Gear bagItem8;
                            if (isUsable(bagItem8 = gameData.getBagItem(this.page * 18 + this.slot))) {
                                GameEngine.sendBagItemDetail(this.page * 18 + this.slot);
                            }
                        }
                    }
                    else if (GameEngine.hasFlag(1)) {
                        this.useSelected();
                        this.view = 2;
                    }
                    else if (touched || GameEngine.hasFlag(131072) || GameEngine.hasFlag(65536)) {
                        // Confirm path; empty cells do nothing.
                        final int index = this.page * 18 + this.slot;
                        final Gear bagItem9;
                        if ((bagItem9 = gameData.getBagItem(index)) != null) {
                            // Cells past the opened bag size are refused. The limit is
                            // (packageTier+2)*18+bagBonus; for example tier 1 with bagBonus 6
                            // allows indexes 0 to 59, so page 3 cell 12 (index 66) gets the hint.
                            if (index >= (gameData.packageTier + 2) * 18 + gameData.bagBonus) {
                                this.showHint("该行囊格已失效，不能操作！");
                                return false;
                            }
                            // Until the item's details have arrived, confirming only requests
                            // them; the player must confirm again afterwards.
                            if (!bagItem9.selected) {
                                GameEngine.sendBagItemDetail(index);
                                this.owner.showMessage("请稍后……");
                            }
                            else if (this.shopMode && bagItem9.locked) {
                                this.showHint("该物品已加锁，请解锁后再操作！");
                            }
                            else {
                                // State 0 checks only filters 8 to 10. Filter 8 needs the exact id
                                // and no attributes, filter 9 the exact id, and filter 10 a
                                // template level below filterType plus a nonzero flag. It then
                                // returns a count of 1 without the keypad.
                                if (this.state == 0) {
                                    if (this.pendingFilter == 8) {
                                        if (bagItem9.itemId != this.filterType || bagItem9.attrCount > 0) {
                                            this.showHint(ItemPanel.errorTexts[this.pendingFilter]);
                                            return false;
                                        }
                                    }
                                    else if (this.pendingFilter == 9) {
                                        if (bagItem9.itemId != this.filterType) {
                                            this.showHint(ItemPanel.errorTexts[this.pendingFilter]);
                                            return false;
                                        }
                                    }
                                    else if (this.pendingFilter == 10 && (bagItem9.template.level >= this.filterType || bagItem9.flag == 0)) {
                                        this.showHint(ItemPanel.errorTexts[this.pendingFilter]);
                                        return false;
                                    }
                                    this.pendingSlot = index;
                                    this.pendingCount = 1;
                                    return true;
                                }
                                // Full filter table. Filters 1, 2, 3, 5 and 11 need itemId equal
                                // to filterType. Filter 0 needs template level below filterType or
                                // exactly 22. Filters 4 and 6 need level below filterType and a
                                // nonzero flag, and 7 and 12 additionally need level 10 or more.
                                // Other values pass unchecked on this path.
                                if (this.pendingFilter >= 0) {
                                    if (this.pendingFilter == 0) {
                                        if (bagItem9.template.level >= this.filterType && bagItem9.template.level != 22) {
                                            this.showHint(ItemPanel.errorTexts[this.pendingFilter]);
                                            return false;
                                        }
                                    }
                                    else if (this.pendingFilter == 1) {
                                        if (bagItem9.itemId != this.filterType) {
                                            this.showHint(ItemPanel.errorTexts[this.pendingFilter]);
                                            return false;
                                        }
                                    }
                                    else if (this.pendingFilter == 2) {
                                        if (bagItem9.itemId != this.filterType) {
                                            this.showHint(ItemPanel.errorTexts[this.pendingFilter]);
                                            return false;
                                        }
                                    }
                                    else if (this.pendingFilter == 3) {
                                        if (bagItem9.itemId != this.filterType) {
                                            this.showHint(ItemPanel.errorTexts[this.pendingFilter]);
                                            return false;
                                        }
                                    }
                                    else if (this.pendingFilter == 4) {
                                        if (bagItem9.template.level >= this.filterType || bagItem9.flag == 0) {
                                            this.showHint(ItemPanel.errorTexts[this.pendingFilter]);
                                            return false;
                                        }
                                    }
                                    else if (this.pendingFilter == 5) {
                                        if (bagItem9.itemId != this.filterType) {
                                            this.showHint(ItemPanel.errorTexts[this.pendingFilter]);
                                            return false;
                                        }
                                    }
                                    else if (this.pendingFilter == 6) {
                                        if (bagItem9.template.level >= this.filterType || bagItem9.flag == 0) {
                                            this.showHint(ItemPanel.errorTexts[this.pendingFilter]);
                                            return false;
                                        }
                                    }
                                    else if (this.pendingFilter == 7) {
                                        if (bagItem9.template.level < 10 || bagItem9.template.level >= this.filterType || bagItem9.flag == 0) {
                                            this.showHint(ItemPanel.errorTexts[this.pendingFilter]);
                                            return false;
                                        }
                                    }
                                    else if (this.pendingFilter == 11) {
                                        if (bagItem9.itemId != this.filterType) {
                                            this.showHint(ItemPanel.errorTexts[this.pendingFilter]);
                                            return false;
                                        }
                                    }
                                    else if (this.pendingFilter == 12 && (bagItem9.template.level < 10 || bagItem9.template.level >= this.filterType || bagItem9.flag == 0)) {
                                        this.showHint(ItemPanel.errorTexts[this.pendingFilter]);
                                        return false;
                                    }
                                }
                                // A stack opens the count keypad, capped at the stack size, and
                                // the choice is finished in view 1. A single item is returned at
                                // once with count 1.
                                if (bagItem9.stackCount > 1) {
                                    if (this.countSelector == null) {
                                        this.countSelector = new NumberKeypad(this.owner);
                                    }
                                    this.countSelector.reset();
                                    this.countSelector.setMaxValue(bagItem9.stackCount);
                                    this.view = 1;
                                }
                                else {
                                    this.pendingSlot = this.page * 18 + this.slot;
                                    this.pendingCount = 1;
                                    return true;
                                }
                            }
                        }
                    }
                    else if (GameEngine.hasFlag(262144)) {
                        this.pendingSlot = -1;
                        return true;
                    }
                }
                else if (this.page != 1) {
                    this.page = 1;
                    this.slot = 0;
                    final Gear bagItem10;
                    if (isUsable(bagItem10 = gameData.getBagItem(this.page * 18 + this.slot))) {
                        GameEngine.sendBagItemDetail(this.page * 18 + this.slot);
                    }
                }
            }
            else if (this.view == 1) {
                GameScreen.instance.checkButtonPair(49, 274, 28, 19, 153);
                if (GameEngine.hasFlag(131072) || GameEngine.hasFlag(65536)) {
                    this.view = 0;
                    final Gear bagItem11;
                    if ((bagItem11 = gameData.getBagItem(this.page * 18 + this.slot)) != null) {
                        final int value = this.countSelector.getValue();
                        // The keypad value is accepted only from 1 to stackCount. Otherwise the
                        // keypad closes and nothing is returned, so the player is back in view 0.
                        if (value > 0 && value <= bagItem11.stackCount) {
                            this.pendingSlot = this.page * 18 + this.slot;
                            this.pendingCount = value;
                            return true;
                        }
                    }
                }
                else if (GameEngine.hasFlag(262144)) {
                    this.view = 0;
                }
                else {
                    this.countSelector.handleKeypadInput();
                }
            }
            else if (this.view == 2) {
                if (GameEngine.hasFlag(8192)) {
                    if (this.slot > 0) {
                        --this.slot;
                        final Gear bagItem12;
                        if ((bagItem12 = gameData.getBagItem(this.page * 18 + this.slot)) != null && !bagItem12.selected) {
                            GameEngine.sendBagItemDetail(this.page * 18 + this.slot);
                        }
                        // Entering a cell whose template has no description yet asks the server
                        // for it. drawItemDetail shows the description text only once it is
                        // present.
                        if (bagItem12 != null && bagItem12.template.description == null) {
                            GameEngine.requestItemDescription(bagItem12.itemId);
                        }
                    }
                }
                else if (GameEngine.hasFlag(16384)) {
                    if (this.slot < 17) {
                        ++this.slot;
                        final Gear bagItem13;
                        if ((bagItem13 = gameData.getBagItem(this.page * 18 + this.slot)) != null && !bagItem13.selected) {
                            GameEngine.sendBagItemDetail(this.page * 18 + this.slot);
                        }
                        if (bagItem13 != null && bagItem13.template.description == null) {
                            GameEngine.requestItemDescription(bagItem13.itemId);
                        }
                    }
                }
                else if (GameEngine.hasFlag(4096)) {
                    // Scrolling up stops at offset 0. Scrolling down is allowed only while
                    // scrollLocked is clear, which drawItemDetail does when lines are cut off.
                    if (this.scrollOffset > 0) {
                        --this.scrollOffset;
                    }
                }
                else if (GameEngine.hasFlag(32768)) {
                    if (!this.scrollLocked) {
                        ++this.scrollOffset;
                    }
                }
                else if (GameEngine.hasFlag(2)) {
                    if (this.page != 0) {
                        this.page = 0;
                        this.slot = 0;
                    }
                }
                else if (GameEngine.hasFlag(4)) {
                    if (this.page != 1) {
                        this.page = 1;
                        this.slot = 0;
                    }
                }
                else if (GameEngine.hasFlag(8) || GameEngine.hasFlag(16)) {}
                else if (GameEngine.hasFlag(32)) {
                    if (this.page != 4) {
                        this.page = 4;
                        this.slot = 0;
                    }
                }
                else if (GameEngine.hasFlag(262144) || GameEngine.hasFlag(131072) || GameEngine.hasFlag(65536)) {
                    this.view = 0;
                }
            }
            // Every other type-1 path leaves the panel open without a result.
            return false;
        }
        if (this.panelType == 2) {
            return this.handleMainInput();
        }
        return false;
    }

    /**
     * Makes sure the selected bag item's details and description are requested before it is shown
     * in view 2. It does nothing on an empty cell and does not wait for the replies.
     */
    public final void useSelected() {
        final int n = this.page * 18 + this.slot;
        final Role gameData;
        final Gear bagItem;
        if ((bagItem = (gameData = GameEngine.getGameData()).getBagItem(n)) == null) {
            return;
        }
        if (!bagItem.selected) {
            GameEngine.sendBagItemDetail(n);
        }
        if (bagItem.template != null && bagItem.template.description == null) {
            GameEngine.requestItemDescription(bagItem.itemId);
        }
    }

    /**
     * Input for the open action menu (view 1 on a bag cell). Rows are hit-tested at the selected
     * column against menuY saved by paint, and up and down wrap around. Confirming closes the menu
     * first and then runs the action code under the cursor. That may open another view, show a
     * message or confirm dialog, start an EnhanceScreen or send a request.
     */
    private void runMenuAction() {
        boolean touched = false;
        for (int i = 0; i < this.menuCount; ++i) {
            // Rows are 34 pixels wide at the cell's column and fontHeight+1 high from menuY.
            // Tapping the highlighted row confirms it; tapping another row only moves the cursor.
            if (GameScreen.isPointerIn(34 + this.slot % 6 * 30, this.menuY + (GraphicsHelper.fontHeight() + 1) * i, 34, GraphicsHelper.fontHeight() + 1, false)) {
                if (this.cursor != i) {
                    this.cursor = i;
                }
                else {
                    touched = true;
                }
            }
        }
        // Wrap-around: with 5 actions, up from row 0 lands on row 4, and down from row 4 lands on
        // row 0.
        if (GameEngine.hasFlag(4096)) {
            if (this.cursor > 0) {
                --this.cursor;
            }
            else {
                this.cursor = this.menuCount - 1;
            }
        }
        else if (GameEngine.hasFlag(32768)) {
            if (this.cursor < this.menuCount - 1) {
                ++this.cursor;
            }
            else {
                this.cursor = 0;
            }
        }
        else if (touched || GameEngine.hasFlag(131072) || GameEngine.hasFlag(65536)) {
            final Role gameData;
            final Gear bagItem;
            // If the cell was emptied while the menu was open, the menu just closes.
            if ((bagItem = (gameData = GameEngine.getGameData()).getBagItem(this.page * 18 + this.slot)) == null) {
                this.view = 0;
                return;
            }
            this.view = 0;
            switch (this.menuActions[this.cursor]) {
                // Codes 3 and 4 do nothing here; code 3 is handled only in the equipment menu of
                // handleMainInput.
                case 3: {
                    break;
                }
                case 4: {
                    break;
                }
                // Code 0 opens the detail page from the top and requests any missing details or
                // description.
                case 0: {
                    if (!bagItem.selected) {
                        GameEngine.sendBagItemDetail(this.page * 18 + this.slot);
                    }
                    if (bagItem.template.description == null) {
                        GameEngine.requestItemDescription(bagItem.itemId);
                    }
                    this.view = 2;
                    this.scrollOffset = 0;
                    break;
                }
                // Code 1 asks the server to equip the item; the bag and grid refresh only when the
                // server's reply updates the game data.
                case 1: {
                    GameEngine.sendEquip(this.page * 18 + this.slot);
                    break;
                }
                // Code 2 refuses template levels 17 and 18 and locked items. Otherwise it opens
                // confirm type 1 and clears the drag tutorial step, reporting it with sendSetting
                // code 9.
                case 2: {
                    if (bagItem.template.level == 17 || bagItem.template.level == 18) {
                        this.showMessage("\u4efb\u52a1\u54c1\u65e0\u6cd5\u4e22\u5f03");
                        break;
                    }
                    if (bagItem.locked) {
                        this.showMessage("请解锁后再进行此操作");
                        break;
                    }
                    // Passing false puts the cursor on the second button, so a hurried confirm
                    // does not drop anything. handleDialogInput drops one unit only when the
                    // cursor is on the first button.
                    this.showConfirm(1, "\u786e\u5b9a\u8981\u4e22\u5f03\u5417\uff1f", false);
                    this.owner.dragging = false;
                    GameEngine.getGameData().unlockedFlags[2] = false;
                    GameEngine.sendSetting((byte)9, 0);
                    break;
                }
                // Code 5 uses an item, with special routes by id. 631 opens the pet list, 1809 the
                // four destinations, 1815 the travel records (not while in a party), 1834 only
                // shows a message, and 2076 to 2078 ask for confirmation. Any other item is used
                // directly.
                case 5: {
                    if (bagItem.locked) {
                        this.showMessage("\u8bf7\u89e3\u9501\u540e\u518d\u4f7f\u7528\uff01");
                        break;
                    }
                    // scrollIndex -1 marks an empty pet list, so paint draws no highlight and
                    // confirm in view 5 is ignored.
                    if (bagItem.itemId == 631) {
                        this.view = 5;
                        if (gameData.getEquipCount() > 0) {
                            this.scrollIndex = 0;
                            break;
                        }
                        this.scrollIndex = -1;
                        break;
                    }
                    else if (bagItem.itemId == 1809) {
                        this.cursor = 0;
                        this.view = 7;
                        break;
                    }
                    else if (bagItem.itemId == 1815) {
                        if (gameData.hasParty()) {
                            this.showMessage("组队时不可使用飞行符");
                            break;
                        }
                        this.cursor = 0;
                        this.view = 8;
                        // The record list is requested only when not yet loaded; the view opens at
                        // once and fills in when the data arrives.
                        if (!gameData.hasTraitsLoaded()) {
                            GameEngine.requestTraitList();
                            break;
                        }
                        break;
                    }
                    else if (bagItem.itemId == 1834) {
                        this.showMessage("请找宠物仙子解绑宠物");
                        break;
                    }
                    else if (bagItem.itemId == 2076 || bagItem.itemId == 2077 || bagItem.itemId == 2078) {
                        if (bagItem.itemId == 2076 && gameData.packageTier <= 0) {
                            this.showConfirm(0, "请先开启第三行囊！", true);
                            break;
                        }
                        switch (bagItem.itemId) {
                            case 2076: {
                                // Replacement wording is chosen when the matching extension is
                                // already active: bagBonus and expiryA both positive for 2076,
                                // expiryB and expiryC for 2077, expiryD and expiryE for 2078.
                                if (gameData.bagBonus > 0 && gameData.expiryA > 0) {
                                    String string = " ";
                                    if (bagItem.attrs != null && bagItem.attrs[0] != null) {
                                        string = "" + bagItem.attrs[0].kind;
                                    }
                                    this.showConfirm(4, "是否用" + string + "格行囊替换已经装备的" + gameData.bagBonus + "格行囊？", bagItem.attrs != null && bagItem.attrs[0] != null);
                                    break;
                                }
                                String string2 = " ";
                                if (bagItem.attrs != null && bagItem.attrs[0] != null) {
                                    string2 = "" + bagItem.attrs[0].kind;
                                }
                                this.showConfirm(4, "确定要开启" + string2 + "格" + "第四行囊？", bagItem.attrs != null && bagItem.attrs[0] != null);
                                break;
                            }
                            case 2077: {
                                if (gameData.expiryB > 0 && gameData.expiryC > 0) {
                                    String string3 = " ";
                                    if (bagItem.attrs != null && bagItem.attrs[0] != null) {
                                        string3 = "" + bagItem.attrs[0].kind;
                                    }
                                    this.showConfirm(4, "是否用" + string3 + "格仓库栏替换已经装备的" + gameData.expiryB + "格仓库栏？", bagItem.attrs != null && bagItem.attrs[0] != null);
                                    break;
                                }
                                String string4 = " ";
                                if (bagItem.attrs != null && bagItem.attrs[0] != null) {
                                    string4 = "" + bagItem.attrs[0].kind;
                                }
                                this.showConfirm(4, "确定要开启" + string4 + "格" + "仓库栏？", bagItem.attrs != null && bagItem.attrs[0] != null);
                                break;
                            }
                            case 2078: {
                                if (gameData.expiryD > 0 && gameData.expiryE > 0) {
                                    String string5 = " ";
                                    if (bagItem.attrs != null && bagItem.attrs[0] != null) {
                                        string5 = "" + bagItem.attrs[0].kind;
                                    }
                                    this.showConfirm(4, "是否用" + string5 + "格宠物仓库替换已经装备的" + gameData.expiryD + "格宠物仓库？", bagItem.attrs != null && bagItem.attrs[0] != null);
                                    break;
                                }
                                String string6 = " ";
                                if (bagItem.attrs != null && bagItem.attrs[0] != null) {
                                    string6 = "" + bagItem.attrs[0].kind;
                                }
                                this.showConfirm(4, "确定要开启" + string6 + "格" + "宠物仓库？", bagItem.attrs != null && bagItem.attrs[0] != null);
                                break;
                            }
                        }
                        break;
                    }
                    else {
                        // Using a kind-17 item while tutorial data is loaded ends the tutorial
                        // highlighting by clearing boundItemIds. Any pending move is cancelled
                        // before the use request goes out.
                        if (this.owner.dataLoaded && bagItem.kind == 17) {
                            ItemPanel.boundItemIds = null;
                        }
                        this.owner.cancelMove();
                        GameEngine.sendUseItem(this.page * 18 + this.slot, 0, 0, 1);
                        break;
                    }
                }
                case 6: {
                    // Code 6 needs an equipped pet from findEquipSlot. It refuses locked items
                    // except kind 22, and sends pet command 11 for kind 22 and command 6 for
                    // others.
                    if (bagItem.locked && bagItem.kind != 22) {
                        this.showMessage("请解锁后再使用！");
                        break;
                    }
                    this.view = 0;
                    final int indexOfGear;
                    if ((indexOfGear = gameData.findEquipSlot()) < 0) {
                        break;
                    }
                    if (bagItem.kind == 22) {
                        GameEngine.sendPetCommand(11, indexOfGear, this.page * 18 + this.slot);
                        break;
                    }
                    GameEngine.sendPetCommand(6, indexOfGear, this.page * 18 + this.slot);
                    break;
                }
                // Code 7 needs an unlocked item and a 610 item in the bag. With both present it
                // opens EnhanceScreen mode 1 with this item first and the 610 item second, and
                // sends the request at once.
                case 7: {
                    if (bagItem.locked) {
                        this.showMessage("请解锁后再进行此操作！");
                        break;
                    }
                    this.view = 0;
                    final int slot;
                    // findBagItem returns an absolute bag index or -1. With no 610 item, confirm
                    // type 5 offers the shop and defaults to the first button.
                    if ((slot = gameData.findBagItem(610)) == -1) {
                        this.showConfirm(5, "您包裹里没有强化宝石！立即去商城购买？", true);
                    }
                    else {
                        // Missing material details are requested, but the flow goes on with the
                        // data already cached.
                        if (!gameData.getBagItem(slot).selected) {
                            GameEngine.sendBagItemDetail(slot);
                            this.owner.showMessage("数据读取中……");
                        }
                        if (gameData.getBagItem(slot).locked) {
                            this.showMessage("强化宝石已加锁！");
                            break;
                        }
                        // An existing statusView is reused untouched. Only a newly created one is
                        // seeded with both slots and the immediate sendEnhance, and view 3 then
                        // routes input to it until its handleInput returns true.
                        if (this.owner.statusView == null) {
                            (this.owner.statusView = new EnhanceScreen(this.owner, 1)).setFirstSlot(this.page * 18 + this.slot);
                            this.owner.statusView.setSecondSlot(1, slot, 1);
                            this.owner.statusView.sendEnhance();
                        }
                        this.view = 3;
                        break;
                    }
                    break;
                }
                // Code 8 opens EnhanceScreen mode 2 with this item as the first slot, without
                // checking for materials or locks.
                case 8: {
                    if (this.owner.statusView == null) {
                        (this.owner.statusView = new EnhanceScreen(this.owner, 2)).setFirstSlot(this.page * 18 + this.slot);
                    }
                    this.view = 3;
                    break;
                }
                // Code 9 needs an unlocked item with a nonzero flag and a 622 item, then opens
                // EnhanceScreen mode 3. A missing material leads to confirm type 6.
                case 9: {
                    if (bagItem.locked) {
                        this.showMessage("请解锁后再进行此操作！");
                        break;
                    }
                    if (bagItem.flag == 0) {
                        this.showMessage("只有蓝装才可以做绿装");
                        break;
                    }
                    final int slot2;
                    if ((slot2 = gameData.findBagItem(622)) == -1) {
                        this.showConfirm(6, "您包裹里没有绿水晶！立即去商城购买？", true);
                    }
                    else {
                        if (!gameData.getBagItem(slot2).selected) {
                            GameEngine.sendBagItemDetail(slot2);
                            this.owner.showMessage("数据读取中……");
                        }
                        if (gameData.getBagItem(slot2).locked) {
                            this.showMessage("绿水晶已加锁！");
                            break;
                        }
                        if (this.owner.statusView == null) {
                            (this.owner.statusView = new EnhanceScreen(this.owner, 3)).setFirstSlot(this.page * 18 + this.slot);
                            this.owner.statusView.setSecondSlot(1, slot2, 1);
                        }
                        this.view = 3;
                        break;
                    }
                    break;
                }
                // Code 10 needs an unlocked item with at least one attribute and a 612 item, then
                // opens EnhanceScreen mode 4. A missing material leads to confirm type 7.
                case 10: {
                    if (!bagItem.selected) {
                        GameEngine.sendBagItemDetail(this.page * 18 + this.slot);
                    }
                    if (bagItem.locked) {
                        this.showMessage("请解锁后再进行此操作！");
                        break;
                    }
                    if (bagItem.attrCount == 0) {
                        this.showMessage("只有蓝装和绿装可以升华");
                        break;
                    }
                    final int slot3;
                    if ((slot3 = gameData.findBagItem(612)) == -1) {
                        this.showConfirm(7, "您包裹里没有圣水晶！立即去商城购买？", true);
                    }
                    else {
                        if (!gameData.getBagItem(slot3).selected) {
                            GameEngine.sendBagItemDetail(slot3);
                            this.owner.showMessage("数据读取中……");
                        }
                        if (gameData.getBagItem(slot3).locked) {
                            this.showMessage("圣水晶已加锁！");
                            break;
                        }
                        if (this.owner.statusView == null) {
                            (this.owner.statusView = new EnhanceScreen(this.owner, 4)).setFirstSlot(this.page * 18 + this.slot);
                            this.owner.statusView.setSecondSlot(1, slot3, 1);
                        }
                        this.view = 3;
                        break;
                    }
                    break;
                }
                // Code 11 marks the bag entry locally before sending the bind request.
                case 11: {
                    this.view = 0;
                    gameData.markBagItem(this.page * 18 + this.slot);
                    GameEngine.sendBind(this.page * 18 + this.slot);
                    break;
                }
                // Code 12 has two routes. Kind 22 items need a free socket and open EnhanceScreen
                // mode 7. Other items need a nonzero flag and a 630 item and open mode 5, or get
                // confirm type 9 without the material.
                case 12: {
                    if (bagItem.locked) {
                        this.showMessage("请解锁后再进行此操作！");
                        break;
                    }
                    if (bagItem.kind == 22) {
                        int n6;
                        // n6 stops at the first attribute with kind 0 and value 0. For example
                        // attributes (3,5),(0,0) give n6 1, which is below attrCount, so a socket
                        // is free. If all are filled, n6 equals attrCount.
                        for (n6 = 0; n6 < bagItem.attrCount && (bagItem.attrs[n6].kind != 0 || bagItem.attrs[n6].value != 0); ++n6) {}
                        if (n6 != bagItem.attrCount) {
                            if (this.owner.statusView == null) {
                                (this.owner.statusView = new EnhanceScreen(this.owner, 7)).setFirstSlot(this.page * 18 + this.slot);
                            }
                            this.view = 3;
                            break;
                        }
                        this.showMessage("该装备没有多余的孔可以镶嵌！");
                        break;
                    }
                    else {
                        if (bagItem.flag == 0) {
                            this.showMessage("只有鉴定过的首饰才可能镶嵌");
                            break;
                        }
                        final int slot4;
                        if ((slot4 = gameData.findBagItem(630)) == -1) {
                            this.showConfirm(9, "您包裹里没有女娲石！立即去商城购买？", true);
                        }
                        else {
                            if (!gameData.getBagItem(slot4).selected) {
                                GameEngine.sendBagItemDetail(slot4);
                                this.owner.showMessage("数据读取中……");
                            }
                            if (gameData.getBagItem(slot4).locked) {
                                this.showMessage("女娲石已加锁！");
                                break;
                            }
                            if (this.owner.statusView == null) {
                                (this.owner.statusView = new EnhanceScreen(this.owner, 5)).setFirstSlot(this.page * 18 + this.slot);
                                this.owner.statusView.setSecondSlot(1, slot4, 1);
                            }
                            this.view = 3;
                            break;
                        }
                    }
                    break;
                }
                // Code 13 needs an unlocked item with a nonzero flag and a 612 item, then opens
                // EnhanceScreen mode 6. A missing material leads to confirm type 8, which sends
                // the player to the shop with a different equip slot than code 10.
                case 13: {
                    if (bagItem.locked) {
                        this.showMessage("请解锁后再进行此操作！");
                        break;
                    }
                    if (bagItem.flag == 0) {
                        this.showMessage("只有鉴定过的首饰才可能雕琢");
                        break;
                    }
                    final int slot5;
                    if ((slot5 = gameData.findBagItem(612)) == -1) {
                        this.showConfirm(8, "您包裹里没有圣水晶！立即去商城购买？", true);
                        break;
                    }
                    if (!gameData.getBagItem(slot5).selected) {
                        GameEngine.sendBagItemDetail(slot5);
                        this.owner.showMessage("数据读取中……");
                    }
                    if (gameData.getBagItem(slot5).locked) {
                        this.showMessage("圣水晶已加锁！");
                        break;
                    }
                    if (this.owner.statusView == null) {
                        (this.owner.statusView = new EnhanceScreen(this.owner, 6)).setFirstSlot(this.page * 18 + this.slot);
                        this.owner.statusView.setSecondSlot(1, slot5, 1);
                    }
                    this.view = 3;
                    break;
                }
                // Code 14 opens the record list in view 9 only for item 1815; other items just
                // close the menu.
                case 14: {
                    if (bagItem.locked) {
                        this.showMessage("请解锁后再进行此操作！");
                        break;
                    }
                    if (bagItem.itemId == 1815) {
                        this.cursor = 0;
                        this.view = 9;
                        if (!gameData.hasTraitsLoaded()) {
                            GameEngine.requestTraitList();
                            break;
                        }
                        break;
                    }
                    else {
                        break;
                    }
                }
                // Code 15 remembers the cell as the move source. The next confirm in bag view 0
                // sends the move to the cell then selected; back clears the mark.
                case 15: {
                    this.view = 0;
                    this.markPage = this.page;
                    this.markSlot = this.slot;
                    this.marked = true;
                    break;
                }
                // Code 16 sends a single-use request without cancelling a pending move, unlike
                // code 5.
                case 16: {
                    GameEngine.sendUseItem(this.page * 18 + this.slot, 0, 0, 1);
                    break;
                }
                // Code 17 uses the whole stack in one request, passing stackCount as the count.
                case 17: {
                    if (bagItem.locked) {
                        this.showMessage("请解锁后再进行此操作！");
                        break;
                    }
                    this.owner.cancelMove();
                    GameEngine.sendUseItem(this.page * 18 + this.slot, 0, 0, bagItem.stackCount);
                    break;
                }
                // Code 18 refuses locked items and template levels 17 and 18. Otherwise it opens
                // confirm type 2, defaulting to the second button, and the drop sends the stack
                // size read when the player confirms.
                case 18: {
                    if (bagItem.locked) {
                        this.showMessage("请解锁后再进行此操作！");
                        break;
                    }
                    if (bagItem.template.level == 17 || bagItem.template.level == 18) {
                        this.showMessage("\u4efb\u52a1\u54c1\u65e0\u6cd5\u4e22\u5f03");
                        break;
                    }
                    this.showConfirm(2, "确定要全部丢弃吗？", false);
                    break;
                }
                // Code 19 applies only to kind 21 items and needs an equipped, unlocked pet and an
                // unlocked book. Both skill results are reset to -1 before the request, so
                // drawSkillLearn shows no success or failure header until onSkillLearnPacket
                // answers.
                case 19: {
                    if (bagItem.kind != 21) {
                        break;
                    }
                    if (gameData.findEquipSlot() == -1) {
                        this.showMessage("只对出战宠使用，请准备好出战宠");
                        break;
                    }
                    final Pet equip;
                    if ((equip = gameData.getEquip(gameData.findEquipSlot())) == null) {
                        break;
                    }
                    if (equip.locked) {
                        this.showMessage("请解锁宠物后再进行此操作！");
                        break;
                    }
                    if (bagItem.locked) {
                        this.showMessage("请解锁技能书后再进行此操作！");
                        break;
                    }
                    this.forgottenSkill = -1;
                    this.learnedSkill = -1;
                    GameEngine.sendPetCommand(6, gameData.findEquipSlot(), this.page * 18 + this.slot);
                    this.view = 10;
                    break;
                }
                case 20: {
                    // Code 20 needs a lock password to be set. The item is marked locked locally
                    // at once, so the next menu already offers code 21.
                    if (gameData.getLockPassword() == null || gameData.getLockPassword().length() <= 0) {
                        this.showMessage("\u60a8\u8fd8\u672a\u8bbe\u7f6e\u5b89\u5168\u9501\u5bc6\u7801\uff01");
                        break;
                    }
                    bagItem.locked = true;
                    GameEngine.sendLock(this.page * 18 + this.slot);
                    break;
                }
                case 21: {
                    // Code 21 opens the password prompt and parks the bag index in
                    // owner.frameCount2 for the unlock request that follows it.
                    GameScreen.instance.showTitledTipScreen(39, "\u8bf7\u8f93\u5165\u5b89\u5168\u9501\u5bc6\u7801");
                    this.owner.frameCount2 = this.page * 18 + this.slot;
                    break;
                }
            }
        }
        else if (GameEngine.hasFlag(262144)) {
            this.view = 0;
        }
    }

    /**
     * True only for a present item whose details have not been marked as received; used to decide
     * when to call sendBagItemDetail.
     */
    private static boolean isUsable(final Gear gear) {
        if (gear == null) {
            return false;
        }
        return !gear.selected;
    }

    /**
     * Input while a dialog is open in panel type 2. A pending tutorial hint for views 0, 1 and 2
     * is dismissed first. Otherwise the two buttons are hit-tested in rows of fontHeight+2 from
     * getButtonTop. Any confirm closes the dialog, but dialogType is acted on only when the cursor
     * is on the first button. Returns true only when a shop redirect starts.
     */
    private boolean handleDialogInput() {
        // A tap or any confirm or back key while the tutorial flag for the current view is set
        // clears that flag, reports it with sendSetting (11, 12 or 18 for views 0, 1 and 2), and
        // closes the dialog without any other action.
        if (GameScreen.isScreenTapped() || GameEngine.hasFlag(131072) || GameEngine.hasFlag(65536) || GameEngine.hasFlag(262144)) {
            if (this.view == 0) {
                if (GameEngine.getGameData().unlockedFlags[4]) {
                    this.dialogOpen = false;
                    GameEngine.getGameData().unlockedFlags[4] = false;
                    GameEngine.sendSetting((byte)11, 1);
                    return false;
                }
            }
            else if (this.view == 1) {
                if (GameEngine.getGameData().unlockedFlags[5]) {
                    this.dialogOpen = false;
                    GameEngine.getGameData().unlockedFlags[5] = false;
                    GameEngine.sendSetting((byte)12, 1);
                    return false;
                }
            }
            else if (this.view == 2 && GameEngine.getGameData().unlockedFlags[11]) {
                GameEngine.getGameData().unlockedFlags[11] = false;
                GameEngine.sendSetting((byte)18, 1);
                this.dialogOpen = false;
                return false;
            }
        }
        boolean touched = false;
        // Two button rows 160 wide from x 40; a tap on the highlighted button confirms it, a tap
        // on the other only moves the cursor.
        if (GameScreen.isPointerIn(40, GraphicsHelper.getButtonTop(), 160, GraphicsHelper.fontHeight() + 2, false)) {
            if (this.cursor != 0) {
                this.cursor = 0;
            }
            else {
                touched = true;
            }
        }
        else if (GameScreen.isPointerIn(40, GraphicsHelper.getButtonTop() + GraphicsHelper.fontHeight() + 2, 160, GraphicsHelper.fontHeight() + 2, false)) {
            if (this.cursor != 1) {
                this.cursor = 1;
            }
            else {
                touched = true;
            }
        }
        if (touched || GameEngine.hasFlag(131072) || GameEngine.hasFlag(65536)) {
            this.dialogOpen = false;
            // Type 1 drops one unit of the selected bag item.
            if (this.dialogType == 1) {
                if (this.cursor == 0) {
                    GameEngine.sendDropItem(this.page * 18 + this.slot, 1);
                }
            }
            else if (this.dialogType == 2) {
                // Type 2 drops the whole stack, using the stack size at confirm time; an emptied
                // cell aborts.
                if (this.cursor == 0) {
                    final Role gameData;
                    final Gear bagItem;
                    if ((bagItem = (gameData = GameEngine.getGameData()).getBagItem(this.page * 18 + this.slot)) == null) {
                        return false;
                    }
                    GameEngine.sendDropItem(this.page * 18 + this.slot, bagItem.stackCount);
                }
            }
            else if (this.dialogType == 3) {
                final Role gameData2;
                final int slot;
                gameData2 = GameEngine.getGameData();
                slot = gameData2.findBagItem(631);
                if (this.cursor == 0) {
                    if (slot < 0) {
                        this.showMessage("没有归元露，请到商城购买。");
                    }
                    else {
                        GameEngine.sendPetCommand(6, this.scrollIndex, slot);
                    }
                }
            }
            else if (this.dialogType == 4) {
                if (this.cursor == 0) {
                    this.owner.cancelMove();
                    GameEngine.sendUseItem(this.page * 18 + this.slot, 0, 0, 1);
                }
            }
            else if (this.dialogType == 5) {
                if (this.cursor == 0) {
                    this.owner.sendEnterShop();
                    this.owner.setSelectedSlot(2);
                    this.owner.setGridPosition(this.page, this.slot);
                    this.owner.setEquipSlot(1);
                    return true;
                }
            }
            else if (this.dialogType == 6) {
                if (this.cursor == 0) {
                    this.owner.sendEnterShop();
                    this.owner.setSelectedSlot(2);
                    this.owner.setGridPosition(this.page, this.slot);
                    this.owner.setEquipSlot(4);
                    return true;
                }
            }
            else if (this.dialogType == 7) {
                if (this.cursor == 0) {
                    this.owner.sendEnterShop();
                    this.owner.setSelectedSlot(2);
                    this.owner.setGridPosition(this.page, this.slot);
                    this.owner.setEquipSlot(2);
                    return true;
                }
            }
            else if (this.dialogType == 8) {
                if (this.cursor == 0) {
                    this.owner.sendEnterShop();
                    this.owner.setSelectedSlot(2);
                    this.owner.setGridPosition(this.page, this.slot);
                    this.owner.setEquipSlot(3);
                    return true;
                }
            }
            else if (this.dialogType == 9) {
                if (this.cursor == 0) {
                    this.owner.sendEnterShop();
                    this.owner.setSelectedSlot(2);
                    this.owner.setGridPosition(this.page, this.slot);
                    this.owner.setEquipSlot(5);
                    return true;
                }
            }
        }
        else if (GameEngine.hasFlag(262144)) {
            this.dialogOpen = false;
        }
        else if (GameEngine.hasFlag(4096)) {
            if (this.cursor == 1) {
                this.cursor = 0;
            }
        }
        else if (GameEngine.hasFlag(32768) && this.cursor == 0) {
            this.cursor = 1;
        }
        return false;
    }

    /**
     * Full-panel input. It first advances the staged equipment icon load by one step per call,
     * then gives a dialog priority, then hit-tests tabs, equipment and bag cells. After that it
     * dispatches on inGrid and view. Returns true when the panel should close: back from the
     * equipment grid, back from the bag with nothing marked, or a shop redirect from a dialog.
     */
    private boolean handleMainInput() {
        // Steps 0 to 8 resolve one equipment position each, in indexOrder order, spreading
        // template and image loads over nine frames.
        switch (this.loadStep) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8: {
                final Gear gear;
                if ((gear = GameEngine.getGameData().getSlotItem(GameData.indexOrder[this.loadStep])) != null) {
                    gear.template = ItemManager.getInstance().getItem(gear.itemId);
                    if (gear.template != null) {
                        gear.icon = ImageManager.getInstance().getItemImage(gear.template.defense);
                    }
                    ++this.loadedCount;
                }
                ++this.loadStep;
                break;
            }
            case 9: {
                // Step 9 starts the equipment effects once; paint draws the effect sprites from
                // then on.
                if (!this.listLoaded) {
                    this.listLoaded = true;
                    this.owner.refreshEffects(null);
                }
                ++this.loadStep;
                break;
            }
            default: {}
        }
        // While a dialog is open, no other input reaches the panel.
        if (this.dialogOpen) {
            return this.handleDialogInput();
        }
        boolean touched = false;
        // Pointer hit-testing runs without grid focus in views 0, 5, 6 and 10, and with grid focus
        // in any view except 1, so a tap never changes the selection under an open menu.
        if ((this.inGrid && this.view != 1) || (this.view != 1 && this.view != 2 && this.view != 3 && this.view != 4 && this.view != 7 && this.view != 8 && this.view != 9)) {
            for (int i = 0; i < 4; ++i) {
                // Tapping tab i opens page i with slot 0. For pages 2 and 3 without isOpenPack(1),
                // the whole input pass ends.
                if (GameScreen.isPointerIn(18 + i * 56, 164, 32, 12, false) && this.page != i) {
                    if (i >= 2 && !GameEngine.getGameData().isOpenPack(1)) {
                        return false;
                    }
                    this.inGrid = false;
                    this.page = i;
                    this.slot = 0;
                }
            }
            // Equipment cells 30 apart from (142, 30). A second tap on the focused cell confirms;
            // any other tap moves focus there.
            for (int j = 0; j < 9; ++j) {
                if (GameScreen.isPointerIn(142 + j % 3 * 30, 30 + j / 3 * 30, 27, 27, false)) {
                    if (this.inGrid && this.slot == j) {
                        touched = true;
                    }
                    else {
                        this.inGrid = true;
                        this.slot = j;
                    }
                }
            }
            // Bag cells as in the type-1 picker. Moving to a new cell requests its details if they
            // are missing; a second tap confirms.
            for (int k = 0; k < 18; ++k) {
                if (GameScreen.isPointerIn(34 + k % 6 * 30, 182 + k / 6 * 29, 27, 27, false)) {
                    if (!this.inGrid && this.slot == k) {
                        touched = true;
                    }
                    else {
                        this.inGrid = false;
                        this.slot = k;
                        final Gear bagItem;
                        if (isUsable(bagItem = GameEngine.getGameData().getBagItem(this.page * 18 + this.slot))) {
                            GameEngine.sendBagItemDetail(this.page * 18 + this.slot);
                        }
                    }
                }
            }
        }
        // Equipment grid navigation in 3×3 steps. Down from the bottom row moves focus to bag cell
        // 0; page keys and flag 1 also leave the grid.
        if (this.inGrid) {
            if (this.view == 0) {
                if (GameEngine.hasFlag(8192)) {
                    if (this.slot > 0) {
                        --this.slot;
                    }
                }
                else if (GameEngine.hasFlag(16384)) {
                    if (this.slot < 8) {
                        ++this.slot;
                    }
                }
                else if (GameEngine.hasFlag(4096)) {
                    if (this.slot > 2) {
                        this.slot -= 3;
                    }
                }
                else if (GameEngine.hasFlag(32768)) {
                    if (this.slot < 6) {
                        this.slot += 3;
                    }
                    else {
                        this.inGrid = false;
                        this.slot = 0;
                    }
                }
                else if (GameEngine.hasFlag(2)) {
                    this.inGrid = false;
                    if (this.page != 0) {
                        this.page = 0;
                        this.slot = 0;
                    }
                }
                else if (GameEngine.hasFlag(4)) {
                    this.inGrid = false;
                    if (this.page != 1) {
                        this.page = 1;
                        this.slot = 0;
                    }
                }
                else if (!GameEngine.hasFlag(8) && !GameEngine.hasFlag(16)) {
                    if (GameEngine.hasFlag(32)) {
                        this.inGrid = false;
                        if (this.page != 4) {
                            this.page = 4;
                            this.slot = 0;
                        }
                    }
                    else if (GameEngine.hasFlag(1)) {
                        this.inGrid = false;
                        this.slot = 0;
                    }
                    else if (!touched && !GameEngine.hasFlag(131072) && !GameEngine.hasFlag(65536)) {
                        // Back from the equipment grid ends the tutorial highlighting and closes
                        // the panel.
                        if (GameEngine.hasFlag(262144)) {
                            ItemPanel.boundItemIds = null;
                            return true;
                        }
                    }
                    else {
                        final Role gameData = GameEngine.getGameData();
                        // 装备栏格子到装备部位的映射
                        int slotIndex = 0;
                        if (this.slot == 0) {
                            slotIndex = 4;
                        }
                        else if (this.slot == 1) {
                            slotIndex = 0;
                        }
                        else if (this.slot == 2) {
                            slotIndex = 5;
                        }
                        else if (this.slot == 3) {
                            slotIndex = 2;
                        }
                        else if (this.slot == 4) {
                            slotIndex = 1;
                        }
                        else if (this.slot == 5) {
                            slotIndex = 6;
                        }
                        else if (this.slot == 6) {
                            slotIndex = 7;
                        }
                        else if (this.slot == 7) {
                            slotIndex = 3;
                        }
                        else if (this.slot == 8) {
                            slotIndex = 8;
                        }
                        // An empty equipment position opens no menu. Otherwise a two-row menu of
                        // codes 0 and 3 opens with the cursor on the first row.
                        if (gameData.getSlotItem(slotIndex) == null) {
                            return false;
                        }
                        this.view = 1;
                        this.cursor = 0;
                        this.menuActions[0] = 0;
                        this.menuActions[1] = 3;
                        this.menuCount = 2;
                    }
                }
            }
            else if (this.view == 1) {
                // Two rows 18 pixels apart at the focused cell; a second tap on the highlighted
                // row confirms it.
                boolean menuTouched = false;
                for (int l = 0; l < 2; ++l) {
                    if (GameScreen.isPointerIn(142 + this.slot % 3 * 30, 30 + this.slot / 3 * 30 + l * 18, 27, 27, false)) {
                        if (this.cursor != l) {
                            this.cursor = l;
                        }
                        else {
                            menuTouched = true;
                        }
                    }
                }
                if (GameEngine.hasFlag(4096)) {
                    if (this.cursor > 0) {
                        --this.cursor;
                    }
                }
                else if (GameEngine.hasFlag(32768)) {
                    // Down moves only from row 0 to row 1; up only from row 1 to row 0.
                    if (this.cursor <= 0) {
                        ++this.cursor;
                    }
                }
                else if (!menuTouched && !GameEngine.hasFlag(131072) && !GameEngine.hasFlag(65536)) {
                    if (GameEngine.hasFlag(262144)) {
                        this.view = 0;
                    }
                }
                else {
                    this.view = 0;
                    final Role gameData3 = GameEngine.getGameData();
                    int slotIndex = 0;
                    if (this.slot == 0) {
                        slotIndex = 4;
                    }
                    else if (this.slot == 1) {
                        slotIndex = 0;
                    }
                    else if (this.slot == 2) {
                        slotIndex = 5;
                    }
                    else if (this.slot == 3) {
                        slotIndex = 2;
                    }
                    else if (this.slot == 4) {
                        slotIndex = 1;
                    }
                    else if (this.slot == 5) {
                        slotIndex = 6;
                    }
                    else if (this.slot == 6) {
                        slotIndex = 7;
                    }
                    else if (this.slot == 7) {
                        slotIndex = 3;
                    }
                    else if (this.slot == 8) {
                        slotIndex = 8;
                    }
                    final Gear slotItem;
                    if ((slotItem = gameData3.getSlotItem(slotIndex)) == null) {
                        return false;
                    }
                    // Row 1 unequips the item at the mapped position. Row 0 opens details,
                    // requesting them through requestSlotItem if they are missing.
                    if (this.cursor == 1) {
                        GameEngine.sendUnequip(slotIndex);
                    }
                    else {
                        if (!slotItem.selected) {
                            GameEngine.requestSlotItem(slotIndex);
                        }
                        this.view = 2;
                    }
                }
            }
            else if (this.view == 2) {
                // Details of worn items: left and right walk the nine cells, requesting missing
                // details. Up and down (keys or the on-screen arrows) scroll. Page keys leave the
                // grid for the bag page.
                if (GameEngine.hasFlag(8192)) {
                    if (this.slot > 0) {
                        final Role gameData4 = GameEngine.getGameData();
                        --this.slot;
                        int slotIndex = 0;
                        if (this.slot == 0) {
                            slotIndex = 4;
                        }
                        else if (this.slot == 1) {
                            slotIndex = 0;
                        }
                        else if (this.slot == 2) {
                            slotIndex = 5;
                        }
                        else if (this.slot == 3) {
                            slotIndex = 2;
                        }
                        else if (this.slot == 4) {
                            slotIndex = 1;
                        }
                        else if (this.slot == 5) {
                            slotIndex = 6;
                        }
                        else if (this.slot == 6) {
                            slotIndex = 7;
                        }
                        else if (this.slot == 7) {
                            slotIndex = 3;
                        }
                        else if (this.slot == 8) {
                            slotIndex = 8;
                        }
                        final Gear slotItem2;
                        if ((slotItem2 = gameData4.getSlotItem(slotIndex)) != null && !slotItem2.selected) {
                            GameEngine.requestSlotItem(slotIndex);
                        }
                    }
                }
                else if (GameEngine.hasFlag(16384)) {
                    if (this.slot < 8) {
                        final Role gameData5 = GameEngine.getGameData();
                        ++this.slot;
                        int slotIndex = 0;
                        if (this.slot == 0) {
                            slotIndex = 4;
                        }
                        else if (this.slot == 1) {
                            slotIndex = 0;
                        }
                        else if (this.slot == 2) {
                            slotIndex = 5;
                        }
                        else if (this.slot == 3) {
                            slotIndex = 2;
                        }
                        else if (this.slot == 4) {
                            slotIndex = 1;
                        }
                        else if (this.slot == 5) {
                            slotIndex = 6;
                        }
                        else if (this.slot == 6) {
                            slotIndex = 7;
                        }
                        else if (this.slot == 7) {
                            slotIndex = 3;
                        }
                        else if (this.slot == 8) {
                            slotIndex = 8;
                        }
                        final Gear slotItem3;
                        if ((slotItem3 = gameData5.getSlotItem(slotIndex)) != null && !slotItem3.selected) {
                            GameEngine.requestSlotItem(slotIndex);
                        }
                    }
                }
                else if (!GameEngine.hasFlag(4096) && !this.owner.isScrollUpTapped()) {
                    if (!GameEngine.hasFlag(32768) && !this.owner.isScrollDownTapped()) {
                        if (GameEngine.hasFlag(2)) {
                            this.inGrid = false;
                            if (this.page != 0) {
                                this.page = 0;
                                this.slot = 0;
                                final Gear gear3;
                                if ((gear3 = GameEngine.getGameData().getBagItem(this.page * 18 + this.slot)) != null && !gear3.selected) {
                                    GameEngine.sendBagItemDetail(this.page * 18 + this.slot);
                                }
                                if (gear3 != null && gear3.template.description == null) {
                                    GameEngine.requestItemDescription(gear3.itemId);
                                }
                            }
                        }
                        else if (GameEngine.hasFlag(4)) {
                            this.inGrid = false;
                            if (this.page != 1) {
                                this.page = 1;
                                this.slot = 0;
                                final Gear gear4;
                                if ((gear4 = GameEngine.getGameData().getBagItem(this.page * 18 + this.slot)) != null && !gear4.selected) {
                                    GameEngine.sendBagItemDetail(this.page * 18 + this.slot);
                                }
                                if (gear4 != null && gear4.template.description == null) {
                                    GameEngine.requestItemDescription(gear4.itemId);
                                }
                            }
                        }
                        else if (GameEngine.hasFlag(8)) {
                            final Role gameData8;
                            if (!(gameData8 = GameEngine.getGameData()).isOpenPack(1)) {
                                return false;
                            }
                            if (this.page != 2) {
                                this.page = 2;
                                this.slot = 0;
                                final Gear gear5;
                                if ((gear5 = gameData8.getBagItem(this.page * 18 + this.slot)) != null && !gear5.selected) {
                                    GameEngine.sendBagItemDetail(this.page * 18 + this.slot);
                                }
                                if (gear5 != null && gear5.template.description == null) {
                                    GameEngine.requestItemDescription(gear5.itemId);
                                }
                            }
                        }
                        else if (GameEngine.hasFlag(16)) {
                            final Role gameData10;
                            if (!(gameData10 = GameEngine.getGameData()).isOpenPack(1)) {
                                return false;
                            }
                            if (this.page != 3) {
                                this.page = 3;
                                this.slot = 0;
                                final Gear gear6;
                                if ((gear6 = gameData10.getBagItem(this.page * 18 + this.slot)) != null && !gear6.selected) {
                                    GameEngine.sendBagItemDetail(this.page * 18 + this.slot);
                                }
                                if (gear6 != null && gear6.template.description == null) {
                                    GameEngine.requestItemDescription(gear6.itemId);
                                }
                            }
                        }
                        else if (GameEngine.hasFlag(1)) {
                            this.inGrid = false;
                            this.slot = 0;
                        }
                        else if (!GameScreen.isScreenTapped() && !GameEngine.hasFlag(262144)) {
                            if (touched || GameEngine.hasFlag(131072) || GameEngine.hasFlag(65536)) {
                                this.view = 0;
                            }
                        }
                        else {
                            this.view = 0;
                        }
                    }
                    else if (!this.scrollLocked) {
                        ++this.scrollOffset;
                    }
                }
                else if (this.scrollOffset > 0) {
                    --this.scrollOffset;
                }
            }
        }
        else if (this.view == 0) {
            // Bag navigation without grid focus, the same moves as in the type-1 picker.
            if (GameEngine.hasFlag(8192)) {
                if (this.slot > 0) {
                    --this.slot;
                    final Gear bagItem5;
                    if (isUsable(bagItem5 = GameEngine.getGameData().getBagItem(this.page * 18 + this.slot))) {
                        GameEngine.sendBagItemDetail(this.page * 18 + this.slot);
                    }
                }
            }
            else if (GameEngine.hasFlag(16384)) {
                if (this.slot < 17) {
                    ++this.slot;
                    final Gear bagItem6;
                    if (isUsable(bagItem6 = GameEngine.getGameData().getBagItem(this.page * 18 + this.slot))) {
                        GameEngine.sendBagItemDetail(this.page * 18 + this.slot);
                    }
                }
            }
            else if (GameEngine.hasFlag(4096)) {
                if (this.slot > 5) {
                    this.slot -= 6;
                    final Gear bagItem7;
                    if (isUsable(bagItem7 = GameEngine.getGameData().getBagItem(this.page * 18 + this.slot))) {
                        GameEngine.sendBagItemDetail(this.page * 18 + this.slot);
                    }
                }
                else if (!this.marked) {
                    this.inGrid = true;
                    this.slot = 6;
                }
            }
            else if (GameEngine.hasFlag(32768)) {
                if (this.slot < 12) {
                    this.slot += 6;
                    final Gear bagItem8;
                    if (isUsable(bagItem8 = GameEngine.getGameData().getBagItem(this.page * 18 + this.slot))) {
                        GameEngine.sendBagItemDetail(this.page * 18 + this.slot);
                    }
                }
            }
            else if (GameEngine.hasFlag(2)) {
                if (this.page != 0) {
                    this.page = 0;
                    this.slot = 0;
                    final Gear bagItem9;
                    if (isUsable(bagItem9 = GameEngine.getGameData().getBagItem(this.page * 18 + this.slot))) {
                        GameEngine.sendBagItemDetail(this.page * 18 + this.slot);
                    }
                }
            }
            else if (GameEngine.hasFlag(4)) {
                if (this.page != 1) {
                    this.page = 1;
                    this.slot = 0;
                    final Gear bagItem10;
                    if (isUsable(bagItem10 = GameEngine.getGameData().getBagItem(this.page * 18 + this.slot))) {
                        GameEngine.sendBagItemDetail(this.page * 18 + this.slot);
                    }
                }
            }
            else if (GameEngine.hasFlag(8)) {
                if (!GameEngine.getGameData().isOpenPack(1)) {
                    return false;
                }
                if (this.page != 2) {
                    this.page = 2;
                    this.slot = 0;
                    final Gear bagItem11;
                    if (isUsable(bagItem11 = GameEngine.getGameData().getBagItem(this.page * 18 + this.slot))) {
                        GameEngine.sendBagItemDetail(this.page * 18 + this.slot);
                    }
                }
            }
            else if (GameEngine.hasFlag(16)) {
                if (!GameEngine.getGameData().isOpenPack(1)) {
                    return false;
                }
                if (this.page != 3) {
                    this.page = 3;
                    this.slot = 0;
                    final Gear bagItem12;
                    if (isUsable(bagItem12 = GameEngine.getGameData().getBagItem(this.page * 18 + this.slot))) {
                        GameEngine.sendBagItemDetail(this.page * 18 + this.slot);
                    }
                }
            }
            else if (GameEngine.hasFlag(1)) {
                this.inGrid = true;
                this.slot = 0;
            }
            else if (GameEngine.hasFlag(131072)) {
                if (this.marked) {
                    GameEngine.sendMoveItem(this.markPage * 18 + this.markSlot, this.page * 18 + this.slot);
                    this.marked = false;
                    return false;
                }
                this.view = 4;
                this.cursor = 0;
            }
            else if (!touched && !GameEngine.hasFlag(65536)) {
                if (GameEngine.hasFlag(262144)) {
                    // Back first cancels a pending move; a second back sets slot -1 and closes the
                    // panel.
                    if (this.marked) {
                        this.marked = false;
                        return false;
                    }
                    this.slot = -1;
                    return true;
                }
            }
            else {
                // Tap or the other confirm key: ends a pending move or builds the action menu for
                // the selected item.
                if (this.marked) {
                    GameEngine.sendMoveItem(this.markPage * 18 + this.markSlot, this.page * 18 + this.slot);
                    this.marked = false;
                    return false;
                }
                final Role gameData20 = GameEngine.getGameData();
                final int n11 = this.page * 18 + this.slot;
                final Gear bagItem13 = gameData20.getBagItem(n11);
                // Cells past the opened size offer only codes 0, 15, the lock toggle and 2. The
                // size is 36 + packageTier*18, plus bagBonus only while expiryA is positive. For
                // example tier 1, bagBonus 6 and expiryA 0 give 54, so page 3 cell 0 (index 54)
                // gets the short menu.
                if (n11 >= 36 + gameData20.packageTier * 18 + ((gameData20.expiryA > 0) ? gameData20.bagBonus : 0) && bagItem13 != null) {
                    this.menuActions[0] = 0;
                    this.menuActions[1] = 15;
                    if (bagItem13.locked) {
                        this.menuActions[2] = 21;
                    }
                    else {
                        this.menuActions[2] = 20;
                    }
                    this.menuActions[3] = 2;
                    this.menuCount = 4;
                }
                else {
                    if (bagItem13 == null) {
                        return false;
                    }
                    if (bagItem13.template == null) {
                        return false;
                    }
                    // Menus by template level. Below 10 gets the full ten entries including codes
                    // 7, 9, 10, 11 and 8; 10 to 12 get 12, 13 and 11; higher levels get use-style
                    // lists chosen partly by item id. Every list starts with code 0, contains 15
                    // and 2, and shows 21 for a locked item or 20 otherwise.
                    if (bagItem13.template.level < 10) {
                        this.menuActions[0] = 0;
                        this.menuActions[1] = 1;
                        this.menuActions[2] = 7;
                        this.menuActions[3] = 9;
                        this.menuActions[4] = 10;
                        this.menuActions[5] = 11;
                        this.menuActions[6] = 15;
                        if (bagItem13.locked) {
                            this.menuActions[7] = 21;
                        }
                        else {
                            this.menuActions[7] = 20;
                        }
                        this.menuActions[8] = 2;
                        this.menuActions[9] = 8;
                        this.menuCount = 10;
                    }
                    else if (bagItem13.template.level < 13) {
                        this.menuActions[0] = 0;
                        this.menuActions[1] = 1;
                        this.menuActions[2] = 12;
                        this.menuActions[3] = 13;
                        this.menuActions[4] = 11;
                        this.menuActions[5] = 15;
                        if (bagItem13.locked) {
                            this.menuActions[6] = 21;
                        }
                        else {
                            this.menuActions[6] = 20;
                        }
                        this.menuActions[7] = 2;
                        this.menuCount = 8;
                    }
                    else if (bagItem13.template.level == 13) {
                        // Among level 13 items only 631 and the capacity items 2076 to 2078 get
                        // the use entry; others get the short list.
                        if (bagItem13.itemId == 631) {
                            this.menuActions[0] = 0;
                            this.menuActions[1] = 5;
                            this.menuActions[2] = 15;
                            if (bagItem13.locked) {
                                this.menuActions[3] = 21;
                            }
                            else {
                                this.menuActions[3] = 20;
                            }
                            this.menuActions[4] = 2;
                            this.menuCount = 5;
                        }
                        else if (bagItem13.itemId != 2076 && bagItem13.itemId != 2077 && bagItem13.itemId != 2078) {
                            this.menuActions[0] = 0;
                            this.menuActions[1] = 15;
                            if (bagItem13.locked) {
                                this.menuActions[2] = 21;
                            }
                            else {
                                this.menuActions[2] = 20;
                            }
                            this.menuActions[3] = 2;
                            this.menuCount = 4;
                        }
                        else {
                            this.menuActions[0] = 0;
                            this.menuActions[1] = 5;
                            this.menuActions[2] = 15;
                            if (bagItem13.locked) {
                                this.menuActions[3] = 21;
                            }
                            else {
                                this.menuActions[3] = 20;
                            }
                            this.menuActions[4] = 2;
                            this.menuCount = 5;
                        }
                    }
                    else if (bagItem13.template.level == 14) {
                        this.menuActions[0] = 0;
                        this.menuActions[1] = 5;
                        this.menuActions[2] = 17;
                        this.menuActions[3] = 6;
                        this.menuActions[4] = 15;
                        if (bagItem13.locked) {
                            this.menuActions[5] = 21;
                        }
                        else {
                            this.menuActions[5] = 20;
                        }
                        this.menuActions[6] = 2;
                        this.menuActions[7] = 18;
                        this.menuCount = 8;
                    }
                    else if (bagItem13.template.level == 16) {
                        // Items 750 and 780 get code 6 instead of use, use-all and drop-all.
                        if (bagItem13.itemId == 750 || bagItem13.itemId == 780) {
                            this.menuActions[0] = 0;
                            this.menuActions[1] = 6;
                            this.menuActions[2] = 15;
                            if (bagItem13.locked) {
                                this.menuActions[3] = 21;
                            }
                            else {
                                this.menuActions[3] = 20;
                            }
                            this.menuActions[4] = 2;
                            this.menuCount = 5;
                        }
                        else {
                            this.menuActions[0] = 0;
                            this.menuActions[1] = 5;
                            this.menuActions[2] = 17;
                            this.menuActions[3] = 6;
                            this.menuActions[4] = 15;
                            if (bagItem13.locked) {
                                this.menuActions[5] = 21;
                            }
                            else {
                                this.menuActions[5] = 20;
                            }
                            this.menuActions[6] = 2;
                            this.menuActions[7] = 18;
                            this.menuCount = 8;
                        }
                    }
                    else if (bagItem13.template.level == 15) {
                        this.menuActions[0] = 0;
                        this.menuActions[1] = 5;
                        this.menuActions[2] = 15;
                        if (bagItem13.locked) {
                            this.menuActions[3] = 21;
                        }
                        else {
                            this.menuActions[3] = 20;
                        }
                        this.menuActions[4] = 2;
                        this.menuCount = 5;
                    }
                    else if (bagItem13.template.level == 17) {
                        this.menuActions[0] = 0;
                        this.menuActions[1] = 5;
                        this.menuActions[2] = 15;
                        if (bagItem13.locked) {
                            this.menuActions[3] = 21;
                        }
                        else {
                            this.menuActions[3] = 20;
                        }
                        this.menuActions[4] = 2;
                        this.menuCount = 5;
                    }
                    else if (bagItem13.template.level == 18) {
                        this.menuActions[0] = 0;
                        this.menuActions[1] = 5;
                        this.menuActions[2] = 15;
                        if (bagItem13.locked) {
                            this.menuActions[3] = 21;
                        }
                        else {
                            this.menuActions[3] = 20;
                        }
                        this.menuActions[4] = 2;
                        this.menuCount = 5;
                    }
                    else if (bagItem13.template.level == 19) {
                        // Item 1815 also gets the record entry 14; items 1827 to 1829 get code 16
                        // in place of use.
                        if (bagItem13.itemId == 1815) {
                            this.menuActions[0] = 0;
                            this.menuActions[1] = 5;
                            this.menuActions[2] = 14;
                            this.menuActions[3] = 15;
                            if (bagItem13.locked) {
                                this.menuActions[4] = 21;
                            }
                            else {
                                this.menuActions[4] = 20;
                            }
                            this.menuActions[5] = 2;
                            this.menuCount = 6;
                        }
                        else if (bagItem13.itemId == 1827 || bagItem13.itemId == 1828 || bagItem13.itemId == 1829) {
                            this.menuActions[0] = 0;
                            this.menuActions[1] = 16;
                            this.menuActions[2] = 15;
                            if (bagItem13.locked) {
                                this.menuActions[3] = 21;
                            }
                            else {
                                this.menuActions[3] = 20;
                            }
                            this.menuActions[4] = 2;
                            this.menuCount = 5;
                        }
                        else {
                            this.menuActions[0] = 0;
                            this.menuActions[1] = 5;
                            this.menuActions[2] = 15;
                            if (bagItem13.locked) {
                                this.menuActions[3] = 21;
                            }
                            else {
                                this.menuActions[3] = 20;
                            }
                            this.menuActions[4] = 2;
                            this.menuCount = 5;
                        }
                    }
                    else if (bagItem13.template.level == 21) {
                        // Level 21 items get code 19 for learning a pet skill.
                        this.menuActions[0] = 0;
                        this.menuActions[1] = 19;
                        this.menuActions[2] = 15;
                        if (bagItem13.locked) {
                            this.menuActions[3] = 21;
                        }
                        else {
                            this.menuActions[3] = 20;
                        }
                        this.menuActions[4] = 2;
                        this.menuCount = 5;
                    }
                    else if (bagItem13.template.level == 22) {
                        // Level 22 items get codes 6, 7, 12 and 11 and no use entry.
                        this.menuActions[0] = 0;
                        this.menuActions[1] = 6;
                        this.menuActions[2] = 7;
                        this.menuActions[3] = 12;
                        this.menuActions[4] = 11;
                        this.menuActions[5] = 15;
                        if (bagItem13.locked) {
                            this.menuActions[6] = 21;
                        }
                        else {
                            this.menuActions[6] = 20;
                        }
                        this.menuActions[7] = 2;
                        this.menuCount = 8;
                    }
                    else {
                        this.menuActions[0] = 0;
                        this.menuActions[1] = 15;
                        if (bagItem13.locked) {
                            this.menuActions[2] = 21;
                        }
                        else {
                            this.menuActions[2] = 20;
                        }
                        this.menuActions[3] = 2;
                        this.menuCount = 4;
                    }
                }
                // While tutorial flag 5 is set, a hint explains the first menu choice: levels
                // below 9 get the equip wording, others the use wording. handleDialogInput clears
                // the flag in view 1.
                if (gameData20.unlockedFlags[5]) {
                    if (bagItem13.template.level < 9) {
                        this.showMessage(GameScreen.agreed ? ItemPanel.hintTexts[3] : ItemPanel.hintTexts[2]);
                    }
                    else {
                        this.showMessage(GameScreen.agreed ? ItemPanel.hintTexts[5] : ItemPanel.hintTexts[4]);
                    }
                }
                this.view = 1;
                this.cursor = 0;
                // For a tutorial item the cursor starts on row 1, the row the tutorial points at.
                if (this.owner.dataLoaded && isBoundItem(bagItem13)) {
                    this.cursor = 1;
                }
            }
        }
        else if (this.view == 1) {
            this.runMenuAction();
        }
        else if (this.view == 2) {
            // Bag detail view: left and right move within the page; an empty cell is still
            // selected but no requests are sent. The rectangles at (78,305) and (145,305) act as
            // the up and down scroll buttons.
            if (GameEngine.hasFlag(8192)) {
                if (this.slot > 0) {
                    --this.slot;
                    final Gear gear7;
                    if ((gear7 = GameEngine.getGameData().getBagItem(this.page * 18 + this.slot)) == null) {
                        return false;
                    }
                    if (!gear7.selected) {
                        GameEngine.sendBagItemDetail(this.page * 18 + this.slot);
                    }
                    if (gear7.template.description == null) {
                        GameEngine.requestItemDescription(gear7.itemId);
                    }
                }
            }
            else if (GameEngine.hasFlag(16384)) {
                if (this.slot < 17) {
                    ++this.slot;
                    final Gear gear8;
                    if ((gear8 = GameEngine.getGameData().getBagItem(this.page * 18 + this.slot)) == null) {
                        return false;
                    }
                    if (!gear8.selected) {
                        GameEngine.sendBagItemDetail(this.page * 18 + this.slot);
                    }
                    if (gear8.template.description == null) {
                        GameEngine.requestItemDescription(gear8.itemId);
                    }
                }
            }
            else if (GameScreen.isPointerIn(78, 305, 22, 14, false) || GameEngine.hasFlag(4096)) {
                if (this.scrollOffset > 0) {
                    --this.scrollOffset;
                }
            }
            else if (GameScreen.isPointerIn(145, 305, 22, 14, false) || GameEngine.hasFlag(32768)) {
                if (!this.scrollLocked) {
                    ++this.scrollOffset;
                }
            }
            else if (GameEngine.hasFlag(2)) {
                if (this.page != 0) {
                    this.page = 0;
                    this.slot = 0;
                }
            }
            else if (GameEngine.hasFlag(4)) {
                if (this.page != 1) {
                    this.page = 1;
                    this.slot = 0;
                }
            }
            else if (!GameEngine.hasFlag(8) && !GameEngine.hasFlag(16)) {
                if (GameEngine.hasFlag(1)) {
                    this.inGrid = true;
                    this.slot = 0;
                }
                else if (!GameScreen.isScreenTapped() && !GameEngine.hasFlag(262144)) {
                    if (GameEngine.hasFlag(131072) || GameEngine.hasFlag(65536)) {
                        this.view = 0;
                    }
                }
                else {
                    this.view = 0;
                }
            }
        }
        else if (this.view == 3) {
            // The sub-screen owns input until its handleInput returns true; it is then dropped, so
            // the next enhance action builds a fresh one.
            if (this.owner.statusView.handleInput()) {
                this.view = 0;
                this.owner.statusView = null;
            }
        }
        else if (this.view == 4) {
            // Quick menu rows are hit-tested 22 pixels apart from y 238, 58 wide. Cursor 0 and 1
            // send quick recover modes 0 and 1, and cursor 2 sorts the bag locally.
            boolean menuTouched = false;
            for (int n7 = 0; n7 < 3; ++n7) {
                if (GameScreen.isPointerIn(0, 238 + n7 * 22, 58, 21, false)) {
                    if (this.cursor != n7) {
                        this.cursor = n7;
                    }
                    else {
                        menuTouched = true;
                    }
                }
            }
            if (GameEngine.hasFlag(4096)) {
                if (this.cursor > 0) {
                    --this.cursor;
                }
            }
            else if (GameEngine.hasFlag(32768)) {
                if (this.cursor < 2) {
                    ++this.cursor;
                }
            }
            else if (GameEngine.hasFlag(262144)) {
                this.view = 0;
            }
            else if (menuTouched || GameEngine.hasFlag(131072) || GameEngine.hasFlag(65536)) {
                if (this.cursor == 0) {
                    GameEngine.sendQuickRecover(0);
                }
                else if (this.cursor == 1) {
                    GameEngine.sendQuickRecover(1);
                }
                else {
                    GameEngine.getGameData().sortBag();
                }
                this.view = 0;
            }
        }
        else if (this.view == 5) {
            // Pet list for item 631: up and down stay within the pets. Confirm opens the pet info
            // only when a pet exists, reloading pet images first.
            final Role gameData12 = GameEngine.getGameData();
            if (GameEngine.hasFlag(262144)) {
                this.view = 0;
            }
            else if (GameEngine.hasFlag(4096)) {
                if (this.scrollIndex > 0) {
                    --this.scrollIndex;
                }
            }
            else if (GameEngine.hasFlag(32768)) {
                if (this.scrollIndex < gameData12.getEquipCount() - 1) {
                    ++this.scrollIndex;
                }
            }
            else if ((GameEngine.hasFlag(131072) || GameEngine.hasFlag(65536)) && this.scrollIndex >= 0) {
                this.view = 6;
                PetScreen.reloadImages();
            }
        }
        else if (this.view == 6) {
            if (!GameEngine.hasFlag(131072) && !GameEngine.hasFlag(65536)) {
                if (GameEngine.hasFlag(262144)) {
                    this.view = 0;
                }
                else if (GameEngine.hasFlag(2048)) {
                    this.owner.sendEnterShop();
                    this.owner.setSelectedSlot(3);
                    this.owner.setDragSlot(this.scrollIndex);
                    this.owner.setEquipSlot(10);
                    this.owner.showMessage("\u8fdb\u5165\u5546\u57ce\uff0c\u8bf7\u7a0d\u540e\u2026\u2026");
                }
            }
            else {
                // Confirm applies item 631 to the pet only after checks: the pet must be unlocked
                // and have ownerId 0. Above level 1 it asks via confirm type 3, defaulting to the
                // first button, and that answer repeats the lookup. A level-1 pet is handled
                // directly, with a message when no 631 item is left.
                final Role gameData13;
                final int pageIndexForItem = (gameData13 = GameEngine.getGameData()).findBagItem(631);
                final Pet equip;
                if ((equip = gameData13.getEquip(this.scrollIndex)).locked) {
                    this.showMessage("请解锁后再进行此操作!");
                    return false;
                }
                if (equip.ownerId > 0) {
                    this.showMessage("请卸下宠物铠甲后再使用归元露!");
                    return false;
                }
                if (equip.level > 1) {
                    this.showConfirm(3, "归原后宠物等级将回到1级，并遗忘所有天生技能", true);
                    return false;
                }
                if (pageIndexForItem < 0) {
                    this.showMessage("没有归元露，请到商城购买。");
                    return false;
                }
                GameEngine.sendPetCommand(6, this.scrollIndex, pageIndexForItem);
            }
        }
        else {
            if (this.view == 7) {
                // Rows use the same vertical formula as paint's view 7 box; back, up and down
                // return early so a single key press never also confirms.
                for (int n9 = 0; n9 < 4; ++n9) {
                    if (GameScreen.isPointerIn(88, (320 - (GraphicsHelper.fontHeight() + 1 << 2) - 1) / 2 + 1 + n9 * (GraphicsHelper.fontHeight() + 1), 64, GraphicsHelper.fontHeight() + 1, false)) {
                        if (this.cursor != n9) {
                            this.cursor = n9;
                        }
                        else {
                            touched = true;
                        }
                        break;
                    }
                }
                if (GameEngine.hasFlag(262144)) {
                    this.view = 0;
                    return false;
                }
                if (GameEngine.hasFlag(4096)) {
                    if (this.cursor > 0) {
                        --this.cursor;
                    }
                    return false;
                }
                if (GameEngine.hasFlag(32768)) {
                    if (this.cursor < 3) {
                        ++this.cursor;
                    }
                    return false;
                }
                if (!touched && !GameEngine.hasFlag(131072) && !GameEngine.hasFlag(65536)) {
                    return false;
                }
                this.view = 0;
                this.owner.cancelMove();
                // Confirm uses item 1809 with the cursor index (0 to 3) as the destination,
                // cancelling any pending move first.
                GameEngine.sendUseItem(this.page * 18 + this.slot, 0, this.cursor, 1);
                return false;
            }
            if (this.view == 8 || this.view == 9) {
                // Ten record rows hit-tested at menuY. View 8 travels with mode 0 after cancelling
                // a pending move; view 9 records with mode 1 and then reloads the record list so
                // the new entry shows.
                for (int n10 = 0; n10 < 10; ++n10) {
                    if (GameScreen.isPointerIn(56, this.menuY + n10 * (GraphicsHelper.fontHeight() + 1), 128, GraphicsHelper.fontHeight() + 1, false)) {
                        if (this.cursor != n10) {
                            this.cursor = n10;
                        }
                        else {
                            touched = true;
                        }
                        break;
                    }
                }
                if (GameEngine.hasFlag(262144)) {
                    this.view = 0;
                    return false;
                }
                if (GameEngine.hasFlag(4096)) {
                    if (this.cursor > 0) {
                        --this.cursor;
                    }
                    return false;
                }
                if (GameEngine.hasFlag(32768)) {
                    if (this.cursor < 9) {
                        ++this.cursor;
                    }
                    return false;
                }
                if (!touched && !GameEngine.hasFlag(65536) && !GameEngine.hasFlag(131072)) {
                    return false;
                }
                if (this.view == 8) {
                    this.owner.cancelMove();
                    GameEngine.sendFlyCharm(this.page * 18 + this.slot, 0, 0, this.cursor, 1);
                }
                else {
                    GameEngine.sendFlyCharm(this.page * 18 + this.slot, 0, 1, this.cursor, 1);
                    GameEngine.requestTraitList();
                }
                this.view = 0;
                return false;
            }
            if (this.view == 10) {
                // The skill result closes on a tap, any confirm key, or back.
                if (!GameScreen.isScreenTapped() && !GameEngine.hasFlag(131072) && !GameEngine.hasFlag(65536)) {
                    if (GameEngine.hasFlag(262144)) {
                        this.view = 0;
                    }
                }
                else {
                    this.view = 0;
                }
            }
        }
        return false;
    }

    /**
     * Absolute bag index of the type-1 choice, or -1 after a cancel; meaningful only once update
     * has returned true.
     */
    public final int getPendingSlot() {
        return this.pendingSlot;
    }

    /**
     * Units chosen in type 1: 1 for single items and state 0, otherwise the keypad value from 1 to
     * the stack size.
     */
    public final int getPendingCount() {
        return this.pendingCount;
    }

    /**
     * Draws the bag area from y 160. That covers four page tabs, the 18 cells of the current page
     * with icons, stack counts, lock and move highlights, a summary strip at y 272 for the focused
     * item, and tutorial arrows. It is used by both panel types and loads at most four missing bag
     * icons per frame through loadedCount.
     */
    private void drawItemGrid(final Graphics graphics, final int n) {
        graphics.setColor(255, 220, 139);
        graphics.fillRect(34, 182, 172, 58);
        GameScreen.instance.drawTiledFrame(graphics, 2, 160, 236, 112);
        int n2 = 18;
        // Tab 0 has its own selected and unselected art; tabs 1 to 3 share one pair and are placed
        // 57 pixels apart.
        if (this.page == 0) {
            GraphicsHelper.drawImageRegion(graphics, this.infoImage, 0, 13, 33, 13, 18, 165);
        }
        else {
            GraphicsHelper.drawImageRegion(graphics, this.infoImage, 0, 55, 33, 13, 18, 165);
        }
        n2 += 57;
        for (int i = 1; i < 4; ++i) {
            if (this.page == i) {
                GraphicsHelper.drawImageRegion(graphics, this.infoImage, 0, 26, 33, 13, n2, 165);
            }
            else {
                GraphicsHelper.drawImageRegion(graphics, this.infoImage, 33, 55, 33, 13, n2, 165);
            }
            n2 += 57;
        }
        // Tab numbers 1 to 4 are drawn over the tab images at the same 57-pixel pitch.
        GameEngine.drawNumberRight(graphics, 0, 50, 170, 1);
        GameEngine.drawNumberRight(graphics, 0, 107, 170, 2);
        GameEngine.drawNumberRight(graphics, 0, 164, 170, 3);
        GameEngine.drawNumberRight(graphics, 0, 221, 170, 4);
        final Role gameData = GameEngine.getGameData();
        GameEngine.debugMessage = "BkpkDwpackA";
        // Cell j is at (34+30*(j%6), 182+29*(j/6)); for example j 13 is column 1, row 2, at (64,
        // 240).
        for (int j = 0; j < 18; ++j) {
            final int n5 = 34 + 30 * (j % 6);
            final int n6 = 182 + 29 * (j / 6);
            GraphicsHelper.drawImageRegion(graphics, this.flagImage, 28, 0, 28, 28, n5, n6);
            // On page 3, cells at or past bagBonus, or all of them while expiryA is not positive,
            // are shaded as unavailable.
            if (this.page == 3 && (j >= gameData.bagBonus || gameData.expiryA <= 0)) {
                graphics.setColor(10779444);
                graphics.fillRect(n5 + 1, n6 + 1, 26, 26);
            }
            if (!this.inGrid && j == this.slot) {
                GraphicsHelper.drawImageRegion(graphics, this.flagImage, 1, 1, 26, 26, n5 + 1, n6 + 1);
            }
            // The move source keeps its highlight only while its own page is shown.
            if (this.marked && j == this.markSlot && this.page == this.markPage) {
                GraphicsHelper.drawImageRegion(graphics, this.flagImage, 1, 1, 26, 26, n5 + 1, n6 + 1);
            }
            final Gear bagItem;
            if ((bagItem = gameData.getBagItem(this.page * 18 + j)) != null) {
                // A missing icon is loaded only while the frame budget allows and the template is
                // enabled; the rest keep waiting for later frames.
                if (bagItem.icon == null && this.loadedCount < 4) {
                    bagItem.template = ItemManager.getInstance().getItem(bagItem.itemId);
                    if (bagItem.template.enabled) {
                        bagItem.icon = ImageManager.getInstance().getItemImage(bagItem.template.defense);
                        ++this.loadedCount;
                    }
                }
                if (bagItem.icon != null) {
                    graphics.drawImage(bagItem.icon, n5 + 3, n6 + 3, 20);
                    // Counts are drawn only for stacks of two or more.
                    if (bagItem.stackCount > 1) {
                        GameEngine.drawNumberRight(graphics, 0, n5 + 20, n6, bagItem.stackCount);
                    }
                    if (bagItem.locked) {
                        GraphicsHelper.drawImageRegion(graphics, this.flagImage, 56, 7, 9, 9, n5 + 18, n6 + 18);
                    }
                }
            }
        }
        GameScreen.instance.drawTiledFrame(graphics, 2, 272, 236, 32);
        Gear gear;
        // The summary strip follows focus: the worn item at the mapped equipment position, or the
        // selected bag item.
        if (this.inGrid) {
            int slotIndex = 0;
            if (this.slot == 0) {
                slotIndex = 4;
            }
            else if (this.slot == 1) {
                slotIndex = 0;
            }
            else if (this.slot == 2) {
                slotIndex = 5;
            }
            else if (this.slot == 3) {
                slotIndex = 2;
            }
            else if (this.slot == 4) {
                slotIndex = 1;
            }
            else if (this.slot == 5) {
                slotIndex = 6;
            }
            else if (this.slot == 6) {
                slotIndex = 7;
            }
            else if (this.slot == 7) {
                slotIndex = 3;
            }
            else if (this.slot == 8) {
                slotIndex = 8;
            }
            gear = gameData.getSlotItem(slotIndex);
        }
        else {
            gear = gameData.getBagItem(this.page * 18 + this.slot);
        }
        GameEngine.debugMessage = "BkpkDwpackB";
        if (gear != null) {
            graphics.setColor(0);
            if (gear.template != null) {
                // Page 3 summaries add the bag expiry note for valid cells, or a fixed note asking
                // to move the item out of an expired cell.
                if (this.page == 3 && !this.inGrid) {
                    if (this.slot < gameData.bagBonus && gameData.expiryA > 0) {
                        GameEngine.drawItemSummary(graphics, gear, (gameData.bagExpireMsg == null) ? null : ("(" + gameData.bagExpireMsg + ")"));
                    }
                    else if (this.slot >= gameData.bagBonus || gameData.expiryA <= 0) {
                        GameEngine.drawItemSummary(graphics, gear, "(该行囊格已失效，请移出后使用。)");
                    }
                }
                else {
                    GameEngine.drawItemSummary(graphics, gear, null);
                }
            }
        }
        else if (this.page == 3) {
            if (this.slot < gameData.bagBonus && gameData.expiryA > 0) {
                final int n8 = 272 + (32 - GraphicsHelper.fontHeight()) / 2;
                graphics.setColor(0);
                if (gameData.bagExpireMsg != null) {
                    if (GraphicsHelper.stringWidth(gameData.bagExpireMsg) > 224) {
                        GraphicsHelper.drawScrollingText1(graphics, gameData.bagExpireMsg, 8, n8, 224, 5, 0);
                    }
                    else {
                        graphics.drawString(gameData.bagExpireMsg, 8, n8, 20);
                    }
                }
            }
            else {
                final int n9 = 272 + (32 - GraphicsHelper.fontHeight()) / 2;
                graphics.setColor(0);
                final String string = "该行囊格尚未开启，可通过十妖副本获得";
                if (GraphicsHelper.stringWidth(string) > 224) {
                    GraphicsHelper.drawScrollingText1(graphics, string, 8, n9, 224, 5, 0);
                }
                else {
                    graphics.drawString(string, 8, n9, 20);
                }
            }
        }
        GameEngine.debugMessage = "BkpkDwpackC";
        // Tutorial items found on the current page get an arrow and a frame, hidden while a menu
        // is open.
        if (ItemPanel.boundItemIds != null && this.view != 1) {
            for (int k = 0; k < ItemPanel.boundItemIds.length; ++k) {
                final int bagSlot = GameEngine.getGameData().findBagItem(ItemPanel.boundItemIds[k]);
                // An absolute index splits into page and cell; for example index 40 is page 2 cell
                // 4, giving an arrow at x 32+120+12 = 164 and y 180.
                final int bagPage = bagSlot / 18;
                final int pageSlot = bagSlot % 18;
                if (bagSlot != -1 && bagPage == this.page) {
                    final int n12 = 32 + 30 * (pageSlot % 6);
                    final int n13 = 180 + 30 * (pageSlot / 6);
                    // Only the last listed tutorial item gets true as the arrow flag.
                    final boolean b = k == ItemPanel.boundItemIds.length - 1;
                    this.owner.drawGuideArrow(graphics, n12 + 12, n13, b);
                    graphics.setColor(255);
                    graphics.drawRect(n12 + 1, n13 + 1, 28, 28);
                }
            }
        }
    }

    /**
     * Skill learn reply. Byte 0 must be 1. Byte 1 of 0 stores 0 for both skills, which
     * drawSkillLearn shows as failure. Otherwise two little-endian ints at offsets 2 and 6 give
     * the learned and forgotten skill ids.
     */
    public final void onSkillLearnPacket(final byte[] array) {
        if (array[0] == 1) {
            if (array[1] == 0) {
                this.learnedSkill = 0;
                this.forgottenSkill = 0;
                return;
            }
            this.learnedSkill = GraphicsHelper.readIntLE(array, 2);
            this.forgottenSkill = GraphicsHelper.readIntLE(array, 6);
        }
    }

    /**
     * Result page for a skill book. It shows a header from the two result fields, the learned and
     * forgotten skill names (empty where findSkillEntry finds nothing), a divider, and the skills
     * and levels of the equipped pet. It stops before the list when no pet is equipped.
     */
    private void drawSkillLearn(final Graphics graphics) {
        final Role gameData = GameEngine.getGameData();
        graphics.setColor(136, 91, 15);
        graphics.drawRect(48, 46, 144, 208);
        graphics.setColor(16639406);
        graphics.fillRect(49, 47, 143, 206);
        final int lineHeight = GraphicsHelper.fontHeight();
        graphics.setColor(0);
        // Both at 0 means failure. Any other value except both -1 means success; while both are -1
        // no header is drawn yet.
        if (this.forgottenSkill == 0 && this.learnedSkill == 0) {
            graphics.drawString("\u5b66\u4e60\u5931\u8d25\uff01", 52, 60, 20);
        }
        else if (this.forgottenSkill != -1 || this.learnedSkill != -1) {
            graphics.drawString("\u5b66\u4e60\u6210\u529f\uff01", 52, 60, 20);
        }
        int y = 60 + (lineHeight << 1);
        if (this.forgottenSkill == 0 && this.learnedSkill == 0) {
            graphics.drawString("\u4f60\u5df2\u7ecf\u5b66\u4f1a\u4e86\u8be5\u6280\u80fd\uff01", 52, y, 20);
            y += lineHeight << 1;
        }
        else {
            final ItemInfo learned = this.owner.findSkillEntry(this.learnedSkill);
            graphics.drawString("\u4e60\u5f97\u4e86   " + (learned == null ? "" : learned.name), 52, y, 20);
            y += lineHeight;
            final ItemInfo forgotten = this.owner.findSkillEntry(this.forgottenSkill);
            graphics.drawString("\u9057\u5fd8\u4e86   " + (forgotten == null ? "" : forgotten.name), 52, y, 20);
            y += lineHeight;
        }
        graphics.drawString("----------------------------", 52, y, 20);
        y += lineHeight;
        graphics.drawString("\u5df2\u5b66\u6280\u80fd\uff1a", 52, y, 20);
        y += lineHeight;
        final Pet pet;
        if ((pet = gameData.getEquip(gameData.findEquipSlot())) == null) {
            return;
        }
        for (int i = 0; i < pet.getSkillCount(); ++i) {
            final int skillId = pet.getSkillId(i);
            graphics.drawString(this.owner.findSkillEntry(skillId).name, 52, y, 20);
            graphics.drawString("LV" + pet.getSkillValue(i), 152, y, 20);
            y += lineHeight;
        }
    }

    /**
     * Picks the focused item the same way as the summary strip and draws its detail page.
     */
    private void drawSelectedItem(final Graphics graphics) {
        final Role gameData = GameEngine.getGameData();
        Gear gear;
        if (this.inGrid) {
            int slotIndex = 0;
            if (this.slot == 0) {
                slotIndex = 4;
            }
            else if (this.slot == 1) {
                slotIndex = 0;
            }
            else if (this.slot == 2) {
                slotIndex = 5;
            }
            else if (this.slot == 3) {
                slotIndex = 2;
            }
            else if (this.slot == 4) {
                slotIndex = 1;
            }
            else if (this.slot == 5) {
                slotIndex = 6;
            }
            else if (this.slot == 6) {
                slotIndex = 7;
            }
            else if (this.slot == 7) {
                slotIndex = 3;
            }
            else if (this.slot == 8) {
                slotIndex = 8;
            }
            gear = gameData.getSlotItem(slotIndex);
        }
        else {
            gear = gameData.getBagItem(this.page * 18 + this.slot);
        }
        GameEngine.debugMessage = "BkpkDwDtl";
        this.drawItemDetail(graphics, gear, -1);
        GameEngine.debugMessage = "BkpkDwDtl#";
    }

    /**
     * Detail page for one item in a box 12 glyphs wide from y 64. It draws the icon and title,
     * then stops until details are loaded, then draws a layout chosen by template level. Lines
     * with an index below scrollOffset are skipped. At most 8 counted lines are drawn, and
     * reaching 8 clears scrollLocked so the down arrow appears and scrolling down is allowed. A
     * null gear draws only the empty box and arrows.
     */
    public final void drawItemDetail(final Graphics graphics, final Gear gear, final int option) {
        // 已绘制的属性行数，最多8行
        int lineCount = 0;
        final Role gameData = GameEngine.getGameData();
        // Width is 12 glyph widths, centred; with 12-pixel glyphs it is 144, so the box starts at
        // x 48 and text at x 54.
        final int width = 12 * GraphicsHelper.stringWidth("\u5b57");
        int x = 240 - width >> 1;
        graphics.setColor(136, 91, 15);
        graphics.drawRect(x, 64, width, 208);
        graphics.setColor(16639406);
        graphics.fillRect(x + 1, 65, width - 1, 206);
        x += 6;
        final int lineHeight = GraphicsHelper.fontHeight();
        // Reset on every draw, so scrolling down stays possible only while some line is still
        // hidden.
        this.scrollLocked = true;
        if (gear != null) {
            // Template and icon are resolved lazily on first display, so the page also works for
            // items not yet shown in a grid.
            if (gear.icon == null) {
                if (gear.template == null) {
                    GameEngine.debugMessage = "BkpkDwDtlA";
                    gear.template = ItemManager.getInstance().getItem(gear.itemId);
                }
                GameEngine.debugMessage = "BkpkDwDtlB";
                gear.icon = ImageManager.getInstance().getItemImage(gear.template.defense);
            }
            if (gear.icon != null) {
                graphics.drawImage(gear.icon, x, 74, 20);
            }
            graphics.setColor(0);
            final String prefix = "";
            GameEngine.debugMessage = "BkpkDwDtlC" + gear.template.level;
            String title;
            // The title is built by template level. Levels 10 to 12 get the grade label and name.
            // Level 13 item 615 shows a red or brown name by its first attribute, or an
            // unidentified suffix when it has none. Levels below 10 and level 22 get a plus count
            // and grade label. A bound item gets a suffix.
            if (gear.template.level >= 10 && gear.template.level != 22) {
                if (gear.template.level < 13) {
                    final String quality = gear.drawGradeLabel(graphics);
                    title = quality + gear.template.iconName;
                    if (gear.isBound()) {
                        title = title + "(\u7ed1)";
                    }
                }
                else if (gear.template.level == 13) {
                    if (gear.itemId == 615) {
                        if (gear.attrCount > 0) {
                            title = gear.template.iconName;
                            if (GameData.isWeaponAttr(gear.attrs[0].kind)) {
                                graphics.setColor(255, 0, 0);
                            }
                            else {
                                graphics.setColor(136, 91, 15);
                            }
                            if (gear.isBound()) {
                                title = title + "(\u7ed1)";
                            }
                        }
                        else {
                            title = gear.template.iconName + "\uff08\u672a\u9274\u5b9a\uff09";
                        }
                    }
                    else {
                        title = gear.template.iconName;
                        if (gear.isBound()) {
                            title = title + "(\u7ed1)";
                        }
                    }
                }
                else {
                    title = gear.template.iconName;
                    if (gear.isBound()) {
                        title = title + "(\u7ed1)";
                    }
                }
            }
            else {
                final String quality = prefix + gear.drawGradeLabel(graphics);
                if (gear.count > 0) {
                    title = "+" + gear.count + quality + gear.template.iconName;
                }
                else {
                    title = quality + gear.template.iconName;
                }
                if (gear.isBound()) {
                    title = title + "(\u7ed1)";
                }
            }
            // Items below level 13 that carry extra attributes get one more title suffix.
            if (gear.template.level < 13 && gear.extraAttrs != null) {
                title = title + "(\u4ed9)";
            }
            graphics.drawString(title, x + 28, 96 - lineHeight, 20);
            // Without loaded details only the icon and title appear; the loaded details fill in on
            // a later frame.
            if (!gear.selected) {
                return;
            }
            graphics.setColor(0);
            int y = 96 - lineHeight;
            y += 20;
            GameEngine.debugMessage = "BkpkDwDtlD" + gear.template.level;
            graphics.setColor(0);
            // Levels below 6 show a requirement line (level and career, red where the player does
            // not meet them), an attack line, blue or green attributes, purple extra attributes,
            // durability and an optional stat requirement, each with its own scroll threshold.
            if (gear.template.level < 6) {
                if (this.scrollOffset <= 0) {
                    final String label = "\u88c5\u5907\u9650\u5236:";
                    graphics.drawString(label, x, y, 20);
                    if (gameData.getLevel() < gear.template.attack) {
                        graphics.setColor(255, 0, 0);
                    }
                    graphics.drawString(Integer.toString(gear.template.attack) + "\u7ea7", x + GraphicsHelper.stringWidth(label), y, 20);
                    final String labelWithLevel = label + gear.template.attack + "\u7ea7";
                    if (gameData.kind != gear.kind) {
                        graphics.setColor(255, 0, 0);
                    }
                    graphics.drawString(GameData.careerNames[gear.kind - 1], x + GraphicsHelper.stringWidth(labelWithLevel), y, 20);
                    graphics.setColor(0);
                    y += 20;
                    ++lineCount;
                }
                if (this.scrollOffset <= 1) {
                    graphics.drawString("\u653b\u51fb+" + gear.bonusA, x, y, 20);
                    y += 20;
                    ++lineCount;
                }
                // Attribute i is drawn while scrollOffset is below i+2 and fewer than 8 lines are
                // drawn. For example 10 attributes after 2 header lines stop at 8 lines and clear
                // scrollLocked.
                for (int i = 0; i < gear.attrCount; ++i) {
                    if (lineCount == 8) {
                        this.scrollLocked = false;
                    }
                    if (gear.attrs == null) {
                        break;
                    }
                    if (gear.attrs[i] != null && this.scrollOffset < i + 2 && lineCount < 8) {
                        if (GameData.isGreenAttr(gear.attrs[i].kind)) {
                            graphics.setColor(0, 192, 18);
                        }
                        else {
                            graphics.setColor(0, 0, 255);
                        }
                        if (gear.attrs[i].kind - 1 < GameData.attrNames.length) {
                            graphics.drawString(GameData.attrNames[gear.attrs[i].kind - 1] + "+" + gear.attrs[i].value, x, y, 20);
                        }
                        y += 20;
                        ++lineCount;
                    }
                }
                int index = 2 + gear.attrCount;
                if (gear.extraAttrs != null) {
                    for (int i = 0; i < gear.extraAttrs.length; ++i) {
                        if (lineCount == 8) {
                            this.scrollLocked = false;
                        }
                        if (gear.extraAttrs == null) {
                            break;
                        }
                        if (gear.extraAttrs[i] != null && this.scrollOffset < index + i && lineCount < 8) {
                            graphics.setColor(9699539);
                            if (gear.extraAttrs[i].kind - 1 < GameData.attrNames.length) {
                                graphics.drawString(GameData.attrNames[gear.extraAttrs[i].kind - 1] + "+" + gear.extraAttrs[i].value + " (\u4ed9)", x, y, 20);
                            }
                            y += 20;
                            ++lineCount;
                        }
                    }
                    index += gear.extraAttrs.length;
                }
                graphics.setColor(0);
                if (lineCount == 8) {
                    this.scrollLocked = false;
                }
                // Durability follows the attributes and extra attributes at index
                // 2+attrCount+extra count.
                if (this.scrollOffset <= index && lineCount < 8) {
                    graphics.drawString("\u8010\u4e45\u5ea6:" + gear.timeLeft, x, y, 20);
                    y += 20;
                    ++lineCount;
                }
                ++index;
                // A positive bindState adds a stat requirement line, red when hasSkillLevel
                // reports the player below durability in that stat.
                if (gear.bindState > 0) {
                    if (lineCount == 8) {
                        this.scrollLocked = false;
                    }
                    if (this.scrollOffset <= index && lineCount < 8) {
                        graphics.setColor(0);
                        final String label = "\u5c5e\u6027\u9650\u5236:";
                        graphics.drawString(label, x, y, 20);
                        if (!gameData.hasSkillLevel(gear.bindState, gear.durability)) {
                            graphics.setColor(255, 0, 0);
                        }
                        if (gear.bindState - 1 < GameData.statNames.length) {
                            graphics.drawString(GameData.statNames[gear.bindState - 1] + gear.durability, x + GraphicsHelper.stringWidth(label), y, 20);
                        }
                        graphics.setColor(0);
                    }
                }
            }
            else if (gear.template.level < 10) {
                if (this.scrollOffset <= 0) {
                    final String label = "\u88c5\u5907\u9650\u5236:";
                    graphics.drawString(label, x, y, 20);
                    if (gameData.getLevel() < gear.template.attack) {
                        graphics.setColor(255, 0, 0);
                    }
                    graphics.drawString(Integer.toString(gear.template.attack) + "\u7ea7", x + GraphicsHelper.stringWidth(label), y, 20);
                    if (gear.kind == 6 || gear.kind == 7) {
                        final String labelWithLevel = label + gear.template.attack + "\u7ea7";
                        // The gender shown follows template.locked; it turns red when that differs
                        // from gameData.female.
                        if (gear.template.locked != gameData.female) {
                            graphics.setColor(255, 0, 0);
                        }
                        if (gear.template.locked) {
                            graphics.drawString("\u5973", x + GraphicsHelper.stringWidth(labelWithLevel), y, 20);
                        }
                        else {
                            graphics.drawString("\u7537", x + GraphicsHelper.stringWidth(labelWithLevel), y, 20);
                        }
                    }
                    graphics.setColor(0);
                    y += 20;
                    ++lineCount;
                }
                if (this.scrollOffset <= 1) {
                    graphics.drawString("\u9632\u5fa1+" + gear.bonusB, x, y, 20);
                    y += 20;
                    ++lineCount;
                }
                if (this.scrollOffset <= 2) {
                    String text;
                    // The third line shows bonusD for kinds below 8, bonusE for kind 8, and bonusC
                    // otherwise.
                    if (gear.kind < 8) {
                        text = "\u6c14\u8840+" + gear.bonusD;
                    }
                    else if (gear.kind == 8) {
                        text = "\u6cd5\u529b+" + gear.bonusE;
                    }
                    else {
                        text = "\u901f\u5ea6+" + gear.bonusC;
                    }
                    graphics.drawString(text, x, y, 20);
                    y += 20;
                    ++lineCount;
                }
                // Here the loop stops at the eighth line instead of skipping, and the attribute
                // threshold is i+3 after the three header lines.
                for (int i = 0; i < gear.attrCount; ++i) {
                    if (lineCount == 8) {
                        this.scrollLocked = false;
                        break;
                    }
                    if (this.scrollOffset <= i + 3) {
                        if (GameData.isGreenAttr(gear.attrs[i].kind)) {
                            graphics.setColor(0, 192, 18);
                        }
                        else {
                            graphics.setColor(0, 0, 255);
                        }
                        if (gear.attrs[i].kind - 1 < GameData.attrNames.length) {
                            graphics.drawString(GameData.attrNames[gear.attrs[i].kind - 1] + "+" + gear.attrs[i].value, x, y, 20);
                        }
                        y += 20;
                        ++lineCount;
                    }
                }
                int index = 3 + gear.attrCount;
                if (gear.extraAttrs != null) {
                    for (int i = 0; i < gear.extraAttrs.length; ++i) {
                        if (lineCount == 8) {
                            this.scrollLocked = false;
                            break;
                        }
                        if (this.scrollOffset <= index + i) {
                            graphics.setColor(9699539);
                            if (gear.extraAttrs[i].kind - 1 < GameData.attrNames.length) {
                                graphics.drawString(GameData.attrNames[gear.extraAttrs[i].kind - 1] + "+" + gear.extraAttrs[i].value + " (\u4ed9)", x, y, 20);
                            }
                            y += 20;
                            ++lineCount;
                        }
                    }
                    index += gear.extraAttrs.length;
                }
                graphics.setColor(0);
                if (lineCount == 8) {
                    this.scrollLocked = false;
                }
                else if (this.scrollOffset <= index) {
                    graphics.drawString("\u8010\u4e45\u5ea6:" + gear.timeLeft, x, y, 20);
                    y += 20;
                    ++lineCount;
                }
                ++index;
                if (gear.bindState > 0) {
                    if (lineCount == 8) {
                        this.scrollLocked = false;
                    }
                    else if (this.scrollOffset <= index) {
                        graphics.setColor(0);
                        final String label = "\u5c5e\u6027\u9650\u5236:";
                        graphics.drawString(label, x, y, 20);
                        if (!gameData.hasSkillLevel(gear.bindState, gear.durability)) {
                            graphics.setColor(255, 0, 0);
                        }
                        if (gear.bindState - 1 < GameData.statNames.length) {
                            graphics.drawString(GameData.statNames[gear.bindState - 1] + gear.durability, x + GraphicsHelper.stringWidth(label), y, 20);
                        }
                        graphics.setColor(0);
                    }
                }
            }
            else if (gear.template.level < 13) {
                // Levels 10 to 12 show an equip level line, one bonus chosen by kind (bonusE for
                // 10, bonusD for 11, bonusA otherwise), attributes and extra attributes.
                if (this.scrollOffset == 0) {
                    graphics.drawString("\u88c5\u5907\u7b49\u7ea7:" + gear.template.attack, x, y, 20);
                    y += 20;
                    ++lineCount;
                }
                if (this.scrollOffset <= 1) {
                    String text;
                    if (gear.kind == 10) {
                        text = "\u6cd5\u529b+" + gear.bonusE;
                    }
                    else if (gear.kind == 11) {
                        text = "\u6c14\u8840+" + gear.bonusD;
                    }
                    else {
                        text = "\u653b\u51fb+" + gear.bonusA;
                    }
                    graphics.drawString(text, x, y, 20);
                    y += 20;
                    ++lineCount;
                }
                for (int i = 0; i < gear.attrCount; ++i) {
                    if (lineCount == 8) {
                        this.scrollLocked = false;
                        break;
                    }
                    if (this.scrollOffset <= i + 2) {
                        if (GameData.isGreenAttr(gear.attrs[i].kind)) {
                            graphics.setColor(0, 192, 18);
                        }
                        else {
                            graphics.setColor(0, 0, 255);
                        }
                        if (gear.attrs[i].kind - 1 < GameData.attrNames.length) {
                            graphics.drawString(GameData.attrNames[gear.attrs[i].kind - 1] + "+" + gear.attrs[i].value, x, y, 20);
                        }
                        y += 20;
                        ++lineCount;
                    }
                }
                final int index = 2 + gear.attrCount;
                if (gear.extraAttrs != null) {
                    for (int i = 0; i < gear.extraAttrs.length; ++i) {
                        if (lineCount == 8) {
                            this.scrollLocked = false;
                        }
                        if (gear.extraAttrs == null) {
                            break;
                        }
                        if (gear.extraAttrs[i] != null && this.scrollOffset < index + i && lineCount < 8) {
                            graphics.setColor(9699539);
                            if (gear.extraAttrs[i].kind - 1 < GameData.attrNames.length) {
                                graphics.drawString(GameData.attrNames[gear.extraAttrs[i].kind - 1] + "+" + gear.extraAttrs[i].value + " (\u4ed9)", x, y, 20);
                            }
                            y += 20;
                            ++lineCount;
                        }
                    }
                }
                // Template codes 463 and 464 add a wrapped line pairing gear.name with the
                // player's name.
                if (gear.template.code == 463 || gear.template.code == 464) {
                    graphics.setColor(0);
                    GraphicsHelper.drawWrappedText(graphics, gear.name + "\u4e0e" + GameEngine.getGameData().name + "\u7684\u5b9a\u60c5\u4fe1\u7269", x, y, 136, 0, 20);
                }
            }
            else if (gear.template.level == 13) {
                // Level 13 shows a level line for 611, the first attribute and craft type for
                // identified 615, or the first attribute for 633 to 635, followed by the
                // description.
                if (gear.itemId == 611) {
                    graphics.drawString("\u7b49\u7ea7:" + gear.slot, x, y, 20);
                    y += 20;
                }
                else if (gear.itemId == 615) {
                    if (gear.attrCount > 0) {
                        if (gear.attrs[0].kind - 1 < GameData.attrNames.length) {
                            graphics.drawString(GameData.attrNames[gear.attrs[0].kind - 1] + "+" + gear.attrs[0].value, x, y, 20);
                        }
                        y += 20;
                        if (gear.itemId == 615) {
                            String text;
                            if (GameData.isWeaponAttr(gear.attrs[0].kind)) {
                                text = "\u53ef\u5236\u4f5c\uff1a\u6b66\u5668";
                            }
                            else {
                                text = "\u53ef\u5236\u4f5c\uff1a\u9632\u5177";
                            }
                            graphics.drawString(text, x, y, 20);
                            y += 20;
                        }
                    }
                }
                else if ((gear.itemId == 633 || gear.itemId == 634 || gear.itemId == 635) && gear.attrCount > 0) {
                    if (GameData.isGreenAttr(gear.attrs[0].kind)) {
                        graphics.setColor(0, 192, 18);
                    }
                    else {
                        graphics.setColor(0, 0, 255);
                    }
                    if (gear.attrs[0].kind - 1 < GameData.attrNames.length) {
                        graphics.drawString(GameData.attrNames[gear.attrs[0].kind - 1] + "+" + gear.attrs[0].value, x, y, 20);
                    }
                    y += 20;
                }
                if (gear.template.description != null) {
                    GraphicsHelper.drawWrappedText(graphics, gear.template.description, x, y, 136, 0, 20);
                }
            }
            else if (gear.template.level == 15) {
                // Level 15 shows remaining durability only for 1101 to 1103, then the description.
                if (gear.itemId == 1101 || gear.itemId == 1102 || gear.itemId == 1103) {
                    graphics.drawString("\u5269\u4f59\u8010\u4e45:" + gear.timeLeft, x, y, 20);
                    y += 20;
                }
                if (gear.template.description != null) {
                    GraphicsHelper.drawWrappedText(graphics, gear.template.description, x, y, 136, 0, 20);
                }
            }
            else if (gear.template.level != 14 && gear.template.level != 16) {
                if (gear.template.level == 17) {
                    if (gear.itemId == 1005) {
                        graphics.drawString("\u7b49\u7ea7" + gear.slot, x, y, 20);
                        y += 20;
                        graphics.drawString("\u7ecf\u9a8c\u503c\uff1a" + gear.timeLeft, x, y, 20);
                        y += 20;
                    }
                    if (gear.template.description != null) {
                        GraphicsHelper.drawWrappedText(graphics, gear.template.description, x, y, 136, 0, 20);
                    }
                }
                else if (gear.template.level == 19) {
                    // Level 19 shows one remaining-value line chosen by item id (and by
                    // isSpecial), then the description.
                    if (!gear.isSpecial() && gear.itemId != 683) {
                        if (gear.itemId != 1805 && gear.itemId != 684) {
                            if (gear.itemId == 1809) {
                                graphics.drawString("\u5269\u4f59\u6b21\u6570:" + gear.timeLeft, x, y, 20);
                                y += 20;
                            }
                            else if (gear.itemId == 1815) {
                                graphics.drawString("\u5269\u4f59\u6b21\u6570:" + gear.timeLeft, x, y, 20);
                                y += 20;
                            }
                            else if (gear.itemId == 1827 || gear.itemId == 1828 || gear.itemId == 1829 || gear.itemId == 1830 || gear.itemId == 1831) {
                                graphics.drawString("\u5269\u4f59\u8010\u4e45:" + gear.timeLeft, x, y, 20);
                                y += 20;
                            }
                        }
                        else {
                            graphics.drawString("\u5269\u4f59\u6cd5\u529b:" + gear.timeLeft, x, y, 20);
                            y += 20;
                        }
                    }
                    else {
                        graphics.drawString("\u5269\u4f59\u8840\u91cf:" + gear.timeLeft, x, y, 20);
                        y += 20;
                    }
                    if (gear.template.description != null) {
                        GraphicsHelper.drawWrappedText(graphics, gear.template.description, x, y, 136, 0, 20);
                    }
                }
                else if (gear.template.level == 22) {
                    // Level 22 shows level, defense and speed, then one line per socket, then
                    // durability. Sockets stop at y 255, clearing scrollLocked so the rest can be
                    // scrolled into view.
                    if (this.scrollOffset <= 0) {
                        graphics.drawString("\u88c5\u5907\u7b49\u7ea7:" + gear.slot, x, y, 20);
                        y += 20;
                    }
                    if (this.scrollOffset < 2) {
                        graphics.drawString("\u9632\u5fa1+" + gear.bonusB, x, y, 20);
                        y += 20;
                    }
                    if (this.scrollOffset < 3) {
                        graphics.drawString("\u901f\u5ea6+" + gear.bonusC, x, y, 20);
                        y += 20;
                    }
                    this.scrollLocked = true;
                    for (int i = 0; i < gear.attrCount && i < gear.attrs.length; ++i) {
                        // Only the first two sockets scroll away, at offsets 4 and 5; later
                        // sockets are always drawn until the box is full.
                        if ((i != 0 || this.scrollOffset < 4) && (i != 1 || this.scrollOffset < 5)) {
                            if (y > 255) {
                                this.scrollLocked = false;
                                break;
                            }
                            // Sockets below equipSlotA are green, the next equipSlotB blue, and
                            // the rest grey. For example equipSlotA 2 and equipSlotB 1 give green,
                            // green, blue, then grey. An empty socket names the stone it accepts;
                            // a filled one shows its attribute.
                            if (i < gear.equipSlotA) {
                                graphics.setColor(65280);
                            }
                            else if (i < gear.equipSlotA + gear.equipSlotB) {
                                graphics.setColor(255);
                            }
                            else {
                                graphics.setColor(5592405);
                            }
                            if (gear.attrs[i].kind == 0) {
                                if (i < gear.equipSlotA) {
                                    graphics.drawString("\u53ef\u9576\u5d4c\u7956\u6bcd\u7eff", x, y, 20);
                                }
                                else if (i < gear.equipSlotA + gear.equipSlotB) {
                                    graphics.drawString("\u53ef\u9576\u5d4c\u6d77\u84dd\u5b9d", x, y, 20);
                                }
                                else {
                                    graphics.drawString("\u53ef\u9576\u5d4c\u6708\u5149\u77f3", x, y, 20);
                                }
                            }
                            else if (gear.attrs[i].kind - 1 < GameData.attrNames.length) {
                                graphics.drawString("\u5df2\u9576\u5d4c\uff1a" + GameData.attrNames[gear.attrs[i].kind - 1] + "+" + gear.attrs[i].value, x, y, 20);
                            }
                            y += 20;
                        }
                    }
                    // Durability is drawn only when no socket was cut off.
                    if (this.scrollLocked) {
                        if (y > 255) {
                            this.scrollLocked = false;
                        }
                        graphics.setColor(0);
                        graphics.drawString("\u8010\u4e45\u5ea6:" + gear.timeLeft, x, y, 20);
                    }
                }
                else if (gear.template.description != null) {
                    GraphicsHelper.drawWrappedText(graphics, gear.template.description, x, y, 136, 0, 20);
                }
            }
            else {
                // 药品：按标志位显示百分比或固定值
                if ((gear.stateCode & 1) == 1) {
                    graphics.drawString("\u6c14\u8840+" + gear.bonusD + "%", x, y, 20);
                    y += 20;
                }
                else if ((gear.stateCode & 2) == 2) {
                    graphics.drawString("\u6c14\u8840+" + gear.bonusD, x, y, 20);
                    y += 20;
                }
                if ((gear.stateCode & 4) == 4) {
                    graphics.drawString("\u6cd5\u529b+" + gear.bonusE + "%", x, y, 20);
                    y += 20;
                }
                else if ((gear.stateCode & 8) == 8) {
                    graphics.drawString("\u6cd5\u529b+" + gear.bonusE, x, y, 20);
                    y += 20;
                }
                if (gear.template.description != null) {
                    GraphicsHelper.drawWrappedText(graphics, gear.template.description, x, y, 136, 0, 20);
                }
            }
        }
        // The arrows reflect the state this draw just computed: up when scrolled, down when lines
        // were cut off.
        if (this.scrollOffset > 0) {
            this.owner.drawScrollUpArrow(graphics);
        }
        if (!this.scrollLocked) {
            this.owner.drawScrollDownArrow(graphics);
        }
    }

    /**
     * Confirm dialogs (dialogType above 0) highlight the button under the cursor; messages are
     * drawn with no highlight.
     */
    private void drawConfirmBar(final Graphics graphics) {
        if (this.dialogType > 0) {
            GraphicsHelper.drawDialog(graphics, this.cursor);
            return;
        }
        GraphicsHelper.drawDialog(graphics, -1);
    }

    /**
     * Opens a plain message dialog; handleDialogInput closes it on confirm or back with no action.
     */
    public final void showMessage(final String text) {
        GraphicsHelper.showPanel(text);
        this.dialogOpen = true;
        this.dialogType = 0;
    }

    /**
     * Opens a two-button confirm of the given type. The cursor starts on the first button when b
     * is true and on the second when false, so b decides what a blind confirm does.
     */
    private void showConfirm(final int dialogType, final String text, final boolean b) {
        GraphicsHelper.showButtonDialog(text, new String[] { "\u662f", "\u5426" });
        this.dialogOpen = true;
        this.dialogType = dialogType;
        this.cursor = 0;
        if (!b) {
            this.cursor = 1;
        }
    }

    /**
     * Socketing reply: byte 0 of 1 shows a fixed success text. Otherwise a little-endian short at
     * offset 1 gives the length of the server text that starts at offset 3.
     */
    public final void onEnchantResult(final byte[] array) {
        String s;
        if (array[0] == 1) {
            s = "\u9576\u5d4c\u6210\u529f\uff01\u5c5e\u6027\u503c\u5df2\u9644\u52a0\u3002";
        }
        else {
            s = GraphicsHelper.readString(array, 3, GraphicsHelper.readShortLE(array, 1));
        }
        this.showMessage(s);
        this.dialogOpen = true;
    }

    /**
     * Shows the server text (length at offset 4, text from offset 6) only when byte 0 is 1 and
     * byte 3 is 0; any other reply is ignored.
     */
    public final void onSocketResult(final byte[] array) {
        final byte b = array[0];
        final byte b3 = array[3];
        if (b == 1 && b3 == 0) {
            this.showMessage(GraphicsHelper.readString(array, 6, GraphicsHelper.readShortLE(array, 4)));
        }
    }

    /**
     * True when the item's id appears in boundItemIds; false whenever the list is null.
     */
    private static boolean isBoundItem(final Gear gear) {
        if (ItemPanel.boundItemIds != null) {
            for (int i = 0; i < ItemPanel.boundItemIds.length; ++i) {
                if (gear.itemId == ItemPanel.boundItemIds[i]) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Jumps straight to the pet info view for the given pet index; confirm there runs the checks
     * in handleMainInput before item 631 is used.
     */
    public final void openRevive(final int scrollIndex) {
        this.scrollIndex = scrollIndex;
        PetScreen.reloadImages();
        this.view = 6;
    }
}
