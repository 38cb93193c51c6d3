/*
 * Runs a three-page settings UI. Screen 0 assigns one of 19 menu functions to each of shortcuts 1
 * to 16 (eight per page) through GameEngine.getRank and setRank. Screen 1 toggles gameplay and
 * chat switches and sends each change at once. Screen 2 edits eight display values in a local byte
 * array that reaches GameScreen only through the save dialog. paint and handleInput both branch on
 * screen, and on state within screen 0. Screen 1 enters screen 2 through openDisplayPage, which
 * creates settingValues and so must run before screen 2 is painted. On screen 2 the preset popup
 * and the save dialog are drawn over the page and take input before it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds the selection state of every page; selectedRow and selectedSlot are shared by pages and
 * overlays, so most page or overlay changes reset whichever one the next view reads.
 */
final class SettingsScreen {
    private GameEngine owner;
    private Image infoImage;
    private Image flagImage;
    /**
     * Sub-view of screen 0 only: 0 is the shortcut list, 1 is the icon grid that picks a function
     * for the selected row.
     */
    private int state;
    /**
     * 0 is the shortcut page, 1 the switch page and 2 the display page; it starts from the
     * constructor argument and handleInput and openDisplayPage change it.
     */
    public int screen;
    /**
     * Highlighted row: 0 to 7 on screens 0 and 2, 0 to 8 on screen 1. The highlight and the touch
     * boxes both sit at y 45 or 44 plus selectedRow * 24.
     */
    private int selectedRow;
    /**
     * Reused index: a grid cell from 0 to 18 in the icon grid, and 0 or 1 in the preset popup and
     * the save dialog, where 0 is the upper choice.
     */
    private int selectedSlot;
    /**
     * 0 or 1. On screen 0 it selects which block of eight shortcut numbers the rows edit (page 1
     * adds 8); on screens 1 and 2 it only decides which tab graphic is drawn as active.
     */
    private int pageIndex;
    /**
     * Four chat switches for rows 5 to 8 of screen 1, mirroring bits 1, 2, 4 and 8 of
     * owner.currentScene; allocated only when the constructor receives screen 1.
     */
    private boolean[] switchStates;
    /**
     * Names of the 19 assignable functions, indexed by function id minus 1; menuDescriptions must
     * stay the same length and order.
     */
    private static String[] menuLabels = new String[]{"附近玩家列表", "物品背包", "人物状态", "宠物状态", "一键补血", "一键补蓝", "任务列表", "世界地图", "创建队伍", "向上", "\u961f\u5458\u4fe1\u606f", "向左", "离开队伍", "向右", "个人店铺", "向下", "好友列表", "一键挂机", "寻路"};
    private static String[] menuDescriptions = new String[]{"当前屏幕中所有玩家的名字的显示列表，可以用来选中玩家查看信息与交流。", "打开自己的（人物背包）界面，对背包进行操作。", "打开自己的（人物状态）界面，查看自己的当前属性。", "打开（宠物状态）界面，查看当前拥有的各个宠物的属性和操作宠物。", "只有在（人物背包）中有恢复血的药品或道具时才能快捷回血，直到药品或道具用完。", "只有在（人物背包）中有恢复法力的药品或道具时才能快捷回法力，直到药品或道具用完。", "在（任务列表）中查看当前所有已经接到的任务提示。", "查看整个游戏世界的微缩地图。", "快速建立玩家自己的队伍，并使自己成为这个队伍的队长。", "把手机上的任意一个数字键设置为向上的方向键。", "\u5f53\u81ea\u5df1\u548c\u522b\u7684\u73a9\u5bb6\u5728\u7ec4\u961f\u72b6\u6001\u65f6\uff0c\u53ef\u4ee5\u67e5\u770b\u522b\u7684\u961f\u5458\u7684\u4fe1\u606f\u3002", "把手机上的任意一个数字键设置为向左的方向键。", "使自己脱离组队的状态，当自己是队长时可以解散队伍。", "把手机上的任意一个数字键设置为向右的方向键。", "快速打开自己的（个人店铺），查看店里的出售物品或放上新的物品。", "把手机上的任意一个数字键设置为向下的方向键。", "快速打开自己的（好友列表）查看朋友的位置和在线情况并和他们联系。", "开启或关闭自动寻怪挂机功能。", "快速打开（自动寻路）的界面。"};
    /**
     * Row names of screen 1; its length bounds the paint loop and the input loop, and settingHints
     * must match it entry for entry.
     */
    private static final String[] settingLabels = new String[]{"声音开关", "任务追踪", "任务自动交互", "任务指引箭头", "屏蔽附近玩家", "世界聊天频道", "附近聊天频道", "战斗聊天频道", "帮派聊天频道"};
    private static final String[] settingHints = new String[]{"控制声音的开与关", "打开后可直接看到当前追踪任务状态", "打开后能在NPC附近自动与有任务的NPC进行交互", "系统指定任务可在地图显示指引箭头", "可选择屏蔽或显示周围玩家", "可关闭或打开世界聊天频道", "可关闭或打开附近聊天频道", "可关闭或打开战斗聊天频道", "可关闭或打开帮派聊天频道"};
    /**
     * Row names of screen 2; row i shows and edits settingValues[i].
     */
    private static final String[] displayLabels = new String[]{"显示人数", "名字显示", "称号显示", "坐骑显示", "宠铠显示", "宠物显示", "装备简化", "技能特效"};
    /**
     * Choices for display row 0; settingValues[0] indexes this array and is copied to and from
     * GameScreen.gameMode.
     */
    private static final String[] displayModes = new String[]{"全部", "20人", "10人", "屏蔽"};
    /**
     * Index 0 means on and 1 means off, matching the 0-means-on encoding of settingValues entries
     * 1 to 7.
     */
    private static final String[] onOffLabels = new String[]{"开", "关"};
    /**
     * Working copy of the eight display values, filled by openDisplayPage and written back to
     * GameScreen only when the save dialog is confirmed with its first choice.
     */
    private byte[] settingValues;
    /**
     * Set by any edit on screen 2; leaving the page while it is set opens the save dialog instead
     * of leaving.
     */
    private boolean dirty;
    /**
     * Set when the save dialog was opened by switching back to screen 1, so that once the dialog
     * closes the page goes to screen 1 instead of returning true.
     */
    private boolean pendingExit;
    /**
     * While set, handleInput on screen 2 only drives the yes/no dialog and paintOptions draws it
     * over the page.
     */
    private boolean showSaveConfirm;
    /**
     * On screen 2 this shows the two-entry preset popup (default or recommended values), not the
     * icon grid of screen 0, which is state 1.
     */
    private boolean showIconPicker;

    /**
     * 设置界面
     */
    public SettingsScreen(GameEngine gameEngine, int n) {
        this.owner = gameEngine;
        this.infoImage = GraphicsHelper.loadImage("/res/pic/hkinfo.png");
        this.flagImage = ImageManager.getInstance().getImage("/res/pic/flag.png");
        this.state = 0;
        this.screen = n;
        // Only the switch page reads these bits, so switchStates is built just for screen 1; bit 1
        // << k becomes switchStates[k], e.g. currentScene 5 gives true, false, true, false.
        if (this.screen == 1) {
            n = gameEngine.currentScene;
            this.switchStates = new boolean[4];
            this.switchStates[0] = (n & 1) == 1;
            this.switchStates[1] = (n & 2) == 2;
            this.switchStates[2] = (n & 4) == 4;
            this.switchStates[3] = (n & 8) == 8;
        }
    }

    /**
     * Dispatches on screen; the shortcut list of screen 0 is drawn inline here and the other views
     * by the private paint methods below.
     */
    public final void paint(Graphics graphics) {
        Graphics graphics2 = graphics;
        if (this.screen == 0) {
            if (this.state == 0) {
                Graphics graphics3 = graphics;
                graphics3.setColor(2498851);
                graphics3.fillRect(0, 0, 240, 320);
                GameScreen.instance.drawTopFrame(graphics2, 0);
                GraphicsHelper.drawImageRegion(graphics3, this.infoImage, 0, 26, 49, 13, 96, 4);
                GameScreen.instance.drawTiledFrame(graphics3, 2, 22, 236, 250);
                GameScreen.instance.drawTiledFrame(graphics3, 2, 272, 236, 32);
                // The two tab graphics take source x 33 * pageIndex and 33 * (1 - pageIndex), so
                // flipping pageIndex swaps their looks; this assumes pageIndex is 0 or 1.
                GraphicsHelper.drawImageRegion(graphics3, this.infoImage, 33 * this.pageIndex, 0, 33, 13, 18, 27);
                GraphicsHelper.drawImageRegion(graphics3, this.infoImage, 33 * (1 - this.pageIndex), 0, 33, 13, 75, 27);
                GraphicsHelper.drawImageRegion(graphics3, this.infoImage, 50, 26, 5, 7, 6, 30);
                GraphicsHelper.drawImageRegion(graphics3, this.infoImage, 56, 26, 5, 7, 228, 30);
                GameEngine.drawNumberRight(graphics2, 0, 51, 34, 1);
                GameEngine.drawNumberRight(graphics2, 0, 108, 34, 2);
                graphics3.setColor(227, 184, 105);
                graphics3.drawRect(13, 44, 214, 216);
                // Eight separators at y 68 to 236, step 24; with the outer rectangle from 44 to
                // 260 this gives nine 24-pixel rows, of which this page fills eight.
                int n = 68;
                for (int i = 0; i < 8; ++i) {
                    graphics3.drawLine(13, n, 227, n);
                    n += 24;
                }
                // Column edges for key number, icon, function name and the set button starting at
                // x 187.
                graphics3.drawLine(45, 44, 45, 260);
                graphics3.drawLine(69, 44, 69, 260);
                graphics3.drawLine(187, 44, 187, 260);
                graphics3.setColor(216, 146, 9);
                // Highlights the set cell of the selected row; it uses the same 24-pixel pitch as
                // the touch boxes in handleInput.
                graphics3.fillRect(188, 45 + this.selectedRow * 24, 40, 23);
                graphics3.setColor(0);
                int n2 = 50;
                // Rows show keys i = 1 to 8, but the stored shortcut number is i + 8 * pageIndex,
                // so page 1 edits shortcuts 9 to 16 while the labels still read 1 to 8. getRank
                // returns the id stored by setRank, which is grid slot + 1, hence the -1:
                // getRank(11) = 5 shows menuLabels[4].
                for (int i = 1; i < 9; ++i) {
                    this.owner.drawNpcLabel(graphics3, 51, n2 - 1, i + (this.pageIndex << 3));
                    graphics3.drawString(new StringBuffer().append(Integer.toString(i)).append("键").toString(), 17, n2, 20);
                    graphics3.drawString(menuLabels[GameEngine.getRank(i + (this.pageIndex << 3)) - 1], 72, n2, 20);
                    graphics3.drawString("设置", 190, n2, 20);
                    n2 += 24;
                }
                final String string = "0键切换快捷栏，9键恢复系统设置";
                // Text wider than 224 pixels scrolls instead. y = 272 + (32 - fontHeight) / 2
                // centres it in the 32-pixel footer frame, e.g. 280 for a 16-pixel font.
                if (GraphicsHelper.stringWidth("0键切换快捷栏，9键恢复系统设置") > 224) {
                    GraphicsHelper.drawScrollingText1(graphics3, string, 8, 272 + (32 - GraphicsHelper.fontHeight()) / 2, 228, 5, 0);
                } else {
                    graphics3.drawString(string, 8, 272 + (32 - GraphicsHelper.fontHeight()) / 2, 20);
                }
                // Softkey graphics for the two bottom corners, taken from the owner's overlay
                // image.
                GraphicsHelper.drawImageRegion(graphics3, this.owner.overlayImage, 0, 0, 24, 11, 12, 306);
                GraphicsHelper.drawImageRegion(graphics3, this.owner.overlayImage, 0, 33, 24, 11, 204, 306);
                return;
            }
            // The icon grid replaces the list entirely while a function is being picked.
            if (this.state == 1) {
                this.paintIconPicker(graphics2);
            }
        } else {
            if (this.screen == 1) {
                this.paintSettings(graphics2);
                return;
            }
            if (this.screen == 2) {
                this.paintOptions(graphics2);
            }
        }
    }

    /**
     * Draws screen 1: nine switch rows with their current value, plus the hint for the selected
     * row in the footer.
     */
    private void paintSettings(Graphics graphics) {
        graphics.setColor(2498851);
        graphics.fillRect(0, 0, 240, 320);
        GameScreen.instance.drawTopFrame(graphics, 0);
        Graphics graphics2 = graphics;
        GraphicsHelper.drawImageRegion(graphics2, this.infoImage, 25, 26, 24, 13, 108, 4);
        GameScreen.instance.drawTiledFrame(graphics2, 2, 22, 236, 250);
        GameScreen.instance.drawTiledFrame(graphics2, 2, 272, 236, 32);
        // Same tab swap as screen 0, but from rows 104 and 117 of the sheet.
        GraphicsHelper.drawImageRegion(graphics2, this.infoImage, 33 * this.pageIndex, 104, 33, 13, 18, 27);
        GraphicsHelper.drawImageRegion(graphics2, this.infoImage, 33 * (1 - this.pageIndex), 117, 33, 13, 75, 27);
        GraphicsHelper.drawImageRegion(graphics2, this.infoImage, 50, 26, 5, 7, 6, 30);
        GraphicsHelper.drawImageRegion(graphics2, this.infoImage, 56, 26, 5, 7, 228, 30);
        GameEngine.drawNumberRight(graphics, 0, 51, 34, 1);
        GameEngine.drawNumberRight(graphics, 0, 108, 34, 2);
        graphics.setColor(227, 184, 105);
        graphics.drawRect(13, 44, 214, 216);
        int n = 68;
        for (int i = 0; i < 8; ++i) {
            graphics.drawLine(13, n, 227, n);
            n += 24;
        }
        graphics.drawLine(45, 44, 45, 260);
        // Only two column edges are drawn here: number, label, and value from x 187.
        graphics.drawLine(187, 44, 187, 260);
        graphics.setColor(216, 146, 9);
        graphics.fillRect(188, 45 + this.selectedRow * 24, 40, 23);
        int n2 = 50;
        graphics.setColor(0);
        for (int j = 0; j < settingLabels.length; ++j) {
            graphics.drawString(new StringBuffer().append("").append(j + 1).toString(), 23, n2, 20);
            graphics.drawString(settingLabels[j], 49, n2, 20);
            // Row 0 draws no value and has no confirm action in handleInput. Rows 1 to 3 read
            // flags on the Role from getGameData, row 4 reads owner.dialogOpen, and rows 5 to 8
            // read switchStates[j - 5], which exists only if the constructor was given screen 1.
            switch (j) {
                case 0: {
                    break;
                }
                case 1: {
                    graphics.drawString(GameEngine.getGameData().isFlagged ? "开" : "关", 200, n2, 20);
                    break;
                }
                case 2: {
                    graphics.drawString(GameEngine.getGameData().isMarked ? "开" : "关", 200, n2, 20);
                    break;
                }
                case 3: {
                    graphics.drawString(GameEngine.getGameData().isHidden ? "开" : "关", 200, n2, 20);
                    break;
                }
                case 4: {
                    graphics.drawString(this.owner.dialogOpen ? "开" : "关", 200, n2, 20);
                    break;
                }
                case 5:
                case 6:
                case 7:
                case 8: {
                    graphics.drawString(this.switchStates[j - 5] ? "开" : "关", 200, n2, 20);
                    break;
                }
            }
            n2 += 24;
            // Only the selected row writes its hint. The loop keeps going with continue either
            // way, so later rows are still drawn.
            if (this.selectedRow != j) continue;
            if (GraphicsHelper.stringWidth(settingHints[j]) > 224) {
                GraphicsHelper.drawScrollingText1(graphics, settingHints[j], 8, 272 + (32 - GraphicsHelper.fontHeight()) / 2, 228, 5, 0);
                continue;
            }
            graphics.drawString(settingHints[j], 8, 272 + (32 - GraphicsHelper.fontHeight()) / 2, 20);
        }
        GraphicsHelper.drawImageRegion(graphics, this.owner.overlayImage, 0, 0, 24, 11, 12, 306);
        GraphicsHelper.drawImageRegion(graphics, this.owner.overlayImage, 0, 33, 24, 11, 204, 306);
    }

    /**
     * Draws screen 2 from settingValues, then the preset popup and the save dialog on top when
     * their flags are set.
     */
    private void paintOptions(Graphics graphics) {
        graphics.setColor(2498851);
        graphics.fillRect(0, 0, 240, 320);
        GameScreen.instance.drawTopFrame(graphics, 0);
        Graphics graphics2 = graphics;
        GraphicsHelper.drawImageRegion(graphics2, this.infoImage, 25, 26, 24, 13, 108, 4);
        GameScreen.instance.drawTiledFrame(graphics2, 2, 22, 236, 250);
        GameScreen.instance.drawTiledFrame(graphics2, 2, 272, 236, 32);
        GraphicsHelper.drawImageRegion(graphics2, this.infoImage, 33 * this.pageIndex, 104, 33, 13, 18, 27);
        GraphicsHelper.drawImageRegion(graphics2, this.infoImage, 33 * (1 - this.pageIndex), 117, 33, 13, 75, 27);
        GraphicsHelper.drawImageRegion(graphics2, this.infoImage, 50, 26, 5, 7, 6, 30);
        GraphicsHelper.drawImageRegion(graphics2, this.infoImage, 56, 26, 5, 7, 228, 30);
        GameEngine.drawNumberRight(graphics2, 0, 51, 34, 1);
        GameEngine.drawNumberRight(graphics2, 0, 108, 34, 2);
        graphics2.setColor(227, 184, 105);
        graphics2.drawRect(13, 44, 214, 216);
        int n = 68;
        for (int i = 0; i < 8; ++i) {
            graphics2.drawLine(13, n, 227, n);
            n += 24;
        }
        graphics2.drawLine(45, 44, 45, 260);
        // One edge at x 152; the value column spans 152 to 227 and its highlight is 75 pixels
        // wide.
        graphics2.drawLine(152, 44, 152, 260);
        graphics2.setColor(14193161);
        graphics2.fillRect(152, 45 + this.selectedRow * 24, 75, 23);
        graphics2.setColor(0);
        int n2 = 0;
        n = 50;
        for (int i = 0; i < displayLabels.length; ++i) {
            graphics2.drawString(new StringBuffer().append("").append(i + 1).toString(), 23, n, 20);
            graphics2.drawString(displayLabels[i], 49, n, 20);
            if (i == 0) {
                if (this.selectedRow == i) {
                    // (GameEngine.instance.state % 2) << 1 is 0 or 2, so on the selected row the
                    // arrows step 2 pixels outward on odd values of that state; unselected rows
                    // draw them in place.
                    GameScreen.instance.drawLeftArrow(graphics2, 152 - (GameEngine.instance.state % 2 << 1), n - 2);
                    GameScreen.instance.drawRightArrow(graphics2, 214 + (GameEngine.instance.state % 2 << 1), n - 2);
                } else {
                    GameScreen.instance.drawLeftArrow(graphics2, 152, n - 2);
                    GameScreen.instance.drawRightArrow(graphics2, 214, n - 2);
                }
                // Centres the label in the 76-pixel column: 151 + ((76 - width) >> 1), e.g. width
                // 24 gives x 177.
                graphics2.drawString(displayModes[this.settingValues[i]], 151 + (76 - GraphicsHelper.stringWidth(displayModes[this.settingValues[i]]) >> 1), n, 20);
            } else {
                // Rows 1 to 7 index a two-entry array, so their values must stay 0 or 1;
                // openDisplayPage, the toggles and the presets only ever store 0 or 1.
                graphics2.drawString(onOffLabels[this.settingValues[i]], 151 + (76 - GraphicsHelper.stringWidth(onOffLabels[this.settingValues[i]]) >> 1), n, 20);
            }
            n += 24;
        }
        // Fixed notice at y 278 in colour 255; the same colour is passed to the scroller when the
        // text is wider than 228.
        final String string = "部分设置需要重新登陆或切换场景后才能生效";
        if (GraphicsHelper.stringWidth("部分设置需要重新登陆或切换场景后才能生效") > 228) {
            GraphicsHelper.drawScrollingText1(graphics2, string, 6, 278, 228, 5, 255);
        } else {
            graphics2.setColor(255);
            graphics2.drawString(string, 6, 278, 0);
        }
        if (this.showIconPicker) {
            // Popup height is two rows of fontHeight + 4 plus 1, and width is the label width + 2
            // with a minimum of 54. Its top is at 302 minus the height, so it always ends at y
            // 302; a 16-pixel font gives height 41 and top 261.
            int n3 = 2 * (GraphicsHelper.fontHeight() + 4) + 1;
            int n4 = GraphicsHelper.stringWidth("默认设置") + 2;
            if (n4 < 54) {
                n4 = 54;
            }
            n = 302 - n3;
            graphics2.setColor(136, 103, 49);
            graphics2.drawRect(4, n, n4, n3);
            graphics2.setColor(16639406);
            graphics2.fillRect(5, n + 1, n4 - 1, n3 - 1);
            graphics2.setColor(216, 146, 9);
            graphics2.fillRect(5, n + 1 + this.selectedSlot * (GraphicsHelper.fontHeight() + 4), n4 - 1, GraphicsHelper.fontHeight() + 4);
            graphics2.setColor(0);
            graphics2.drawString("默认设置", 4 + (n4 - GraphicsHelper.stringWidth("默认设置")) / 2, n + 2, 20);
            // Both labels are centred using the width of the first label.
            graphics2.drawString("推荐设置", 4 + (n4 - GraphicsHelper.stringWidth("默认设置")) / 2, n + 2 + (GraphicsHelper.fontHeight() + 4), 20);
        }
        if (this.showSaveConfirm) {
            // Drawn last so it sits above the page and the popup; selectedSlot tells it which
            // choice to highlight.
            GraphicsHelper.drawDialog(graphics2, this.selectedSlot);
        }
        // The left softkey graphic comes from row 22 of the overlay image here, where the other
        // pages use row 0.
        GraphicsHelper.drawImageRegion(graphics2, this.owner.overlayImage, 0, 22, 24, 11, 12, 306);
        GraphicsHelper.drawImageRegion(graphics2, this.owner.overlayImage, 0, 33, 24, 11, 204, 306);
    }

    /**
     * Draws the function picker: name and wrapped description of selectedSlot on top, and a 7 by 3
     * grid of icon cells.
     */
    private void paintIconPicker(Graphics graphics) {
        graphics.setColor(2498851);
        graphics.fillRect(0, 0, 240, 320);
        GameScreen.instance.drawTopFrame(graphics, 0);
        Graphics graphics2 = graphics;
        GraphicsHelper.drawImageRegion(graphics2, this.infoImage, 0, 39, 49, 13, 96, 4);
        GameScreen.instance.drawTiledFrame(graphics2, 2, 22, 236, 136);
        GameScreen.instance.drawTiledFrame(graphics2, 2, 161, 236, 143);
        graphics2.setColor(0);
        Graphics graphics3 = graphics;
        graphics3.drawString("名称", 10, 37, 20);
        int n = GraphicsHelper.stringWidth("名称");
        GameScreen.drawBorder(graphics3, n + 13, 30, 217 - n, 28);
        graphics3.setColor(0);
        // selectedSlot indexes the 19-entry label and description arrays, so it must stay from 0
        // to 18; the state-1 input code keeps it in that range.
        graphics3.drawString(menuLabels[this.selectedSlot], n + 17, 37, 20);
        graphics3.drawString("简介", 10, 175, 20);
        GraphicsHelper.drawWrappedText(graphics3, menuDescriptions[this.selectedSlot], 10, 198, 220, 0, 20);
        // Cell i sits at column i % 7 and row i / 7 with a 32-pixel pitch from (10, 60), e.g. cell
        // 9 at (74, 92). Only the first 19 cells get an icon, with id i + 1, so the last two are
        // empty frames.
        for (int i = 0; i < 21; ++i) {
            int n2 = 10 + 32 * (i % 7);
            int n3 = 60 + 32 * (i / 7);
            GraphicsHelper.drawImageRegion(graphics3, this.flagImage, 28, 0, 28, 28, n2, n3);
            if (i == this.selectedSlot) {
                GraphicsHelper.drawImageRegion(graphics3, this.flagImage, 1, 1, 26, 26, n2 + 1, n3 + 1);
            }
            if (i < 19) {
                this.owner.drawIcon(graphics3, n2 + 7, n3 + 7, i + 1);
            }
        }
        GraphicsHelper.drawImageRegion(graphics3, this.owner.overlayImage, 0, 0, 24, 11, 12, 306);
        GraphicsHelper.drawImageRegion(graphics3, this.owner.overlayImage, 0, 33, 24, 11, 204, 306);
    }

    // the display page (screen 2) with the current display settings
    final void openDisplayPage() {
        this.screen = 2;
        // Each boolean is stored as 0 when true and 1 when false, so that it indexes onOffLabels.
        // gameMode is copied directly as an index into displayModes.
        this.settingValues = new byte[8];
        this.settingValues[0] = GameScreen.gameMode;
        this.settingValues[1] = (byte)(GameScreen.isFullscreen ? 0 : 1);
        this.settingValues[2] = (byte)(GameScreen.isLoadingAssets ? 0 : 1);
        this.settingValues[3] = (byte)(GameScreen.vibrateOn ? 0 : 1);
        this.settingValues[4] = (byte)(GameScreen.helpOn ? 0 : 1);
        this.settingValues[5] = (byte)(GameScreen.debugFlagA ? 0 : 1);
        this.settingValues[6] = (byte)(GameScreen.debugFlagB ? 0 : 1);
        this.settingValues[7] = (byte)(GameScreen.debugFlagC ? 0 : 1);
        // Screen 1 may have row 8 selected, which screen 2 does not have, so the row is reset.
        this.selectedRow = 0;
        // Only changes which tab graphic is drawn as active.
        this.pageIndex = 1;
    }

    /**
     * Applies one frame of key flags and taps to the current view. It returns true only when the
     * settings screens are left as a whole, through flag 262144 at the top level or a resolved
     * save dialog without pendingExit. Every other path returns false. Flag 262144 backs out one
     * level in every branch.
     */
    public final boolean handleInput() {
        int n;
        if (this.screen == 0) {
            if (this.state == 0) {
                boolean bl = false;
                // The tap pattern used throughout: the first tap on a row's box selects it, and a
                // tap on the already selected box sets bl and counts as confirm.
                for (n = 0; n < 8; ++n) {
                    if (!GameScreen.isPointerIn(187, 44 + n * 24, 40, 22, false)) continue;
                    if (this.selectedRow != n) {
                        this.selectedRow = n;
                        break;
                    }
                    bl = true;
                    break;
                }
                // Confirm comes from a second tap or from flag 131072 or 65536 and opens the icon
                // grid. Otherwise the first matching flag below acts and the list stays open.
                if (!bl && !GameEngine.hasFlag(131072) && !GameEngine.hasFlag(65536)) {
                    if (GameEngine.hasFlag(262144)) {
                        return true;
                    }
                    if (GameEngine.hasFlag(4096)) {
                        if (this.selectedRow > 0) {
                            --this.selectedRow;
                        }
                        return false;
                    }
                    if (GameEngine.hasFlag(32768)) {
                        if (this.selectedRow < 7) {
                            ++this.selectedRow;
                        }
                        return false;
                    }
                    if (GameEngine.hasFlag(8192) || GameEngine.hasFlag(16384)) {
                        // Left or right flips between the two pages of shortcuts and restarts at
                        // the first row.
                        this.pageIndex ^= 1;
                        this.selectedRow = 0;
                        return false;
                    }
                    // Flag 2 or a tap on the first tab selects page 0; flag 4 or the second tab
                    // selects page 1.
                    if (GameEngine.hasFlag(2) || GameScreen.isPointerIn(18, 26, 32, 12, false)) {
                        this.pageIndex = 0;
                        this.selectedRow = 0;
                        return false;
                    }
                    if (GameEngine.hasFlag(4) || GameScreen.isPointerIn(74, 26, 32, 12, false)) {
                        this.pageIndex = 1;
                        this.selectedRow = 0;
                        return false;
                    }
                    // Flag 512 calls GameEngine.initRanks, which the footer hint offers as
                    // restoring the system settings.
                    if (!GameEngine.hasFlag(512)) return false;
                    GameEngine.initRanks();
                    return false;
                }
                // selectedSlot is not reset here, so the grid opens on the cell picked last time.
                this.state = 1;
                return false;
            }
            if (this.state == 1) {
                boolean bl = false;
                // Only the 19 icon cells take taps; the two empty cells do not.
                for (n = 0; n < 19; ++n) {
                    if (!GameScreen.isPointerIn(10 + 32 * (n % 7), 60 + 32 * (n / 7), 26, 27, false)) continue;
                    if (this.selectedSlot != n) {
                        this.selectedSlot = n;
                        break;
                    }
                    bl = true;
                    break;
                }
                if (!bl && !GameEngine.hasFlag(131072) && !GameEngine.hasFlag(65536)) {
                    if (GameEngine.hasFlag(262144)) {
                        this.state = 0;
                        return false;
                    }
                    if (GameEngine.hasFlag(4096)) {
                        // Up moves one grid row back; slots 0 to 6 are already in the top row and
                        // stay put.
                        if (this.selectedSlot > 6) {
                            this.selectedSlot -= 7;
                        }
                        return false;
                    }
                    if (GameEngine.hasFlag(32768)) {
                        // Down moves one grid row forward only if the target exists: slot 11 goes
                        // to 18, while slot 12 stays because 19 is past the last icon.
                        if (this.selectedSlot + 7 < 19) {
                            this.selectedSlot += 7;
                        }
                        return false;
                    }
                    // Left and right step the linear index, so they cross rows: right from slot 6
                    // lands on slot 7, the first cell of the second row.
                    if (GameEngine.hasFlag(8192)) {
                        if (this.selectedSlot > 0) {
                            --this.selectedSlot;
                        }
                        return false;
                    }
                    if (!GameEngine.hasFlag(16384)) return false;
                    if (this.selectedSlot >= 18) return false;
                    ++this.selectedSlot;
                    return false;
                }
                this.owner.visible = true;
                // Stores slot + 1 as the function of shortcut 8 * pageIndex + row + 1, e.g. page
                // 1, row 2 and slot 4 call setRank(11, 5), which paint then shows as
                // menuLabels[4].
                GameEngine.setRank((this.pageIndex << 3) + this.selectedRow + 1, this.selectedSlot + 1);
                this.state = 0;
                return false;
            }
            return false;
        }
        // Switch page: changes are applied and sent as soon as a row is confirmed; there is no
        // save step.
        if (this.screen == 1) {
            n = settingLabels.length;
            boolean bl = false;
            for (int i = 0; i < n; ++i) {
                if (!GameScreen.isPointerIn(187, 44 + i * 24, 40, 22, false)) continue;
                if (this.selectedRow != i) {
                    this.selectedRow = i;
                    break;
                }
                bl = true;
                break;
            }
            // Up and down stop at rows 0 and n - 1. Only right (flag 16384), flag 4 or a tap on
            // the second tab moves on to the display page; any other key does nothing.
            if (!bl && !GameEngine.hasFlag(131072) && !GameEngine.hasFlag(65536)) {
                if (GameEngine.hasFlag(262144)) {
                    return true;
                }
                if (GameEngine.hasFlag(4096)) {
                    if (this.selectedRow > 0) {
                        --this.selectedRow;
                        return false;
                    }
                } else if (GameEngine.hasFlag(32768)) {
                    if (this.selectedRow < n - 1) {
                        ++this.selectedRow;
                        return false;
                    }
                } else {
                    if (!GameEngine.hasFlag(16384) && !GameEngine.hasFlag(4) && !GameScreen.isPointerIn(71, 25, 40, 16, false)) return false;
                    this.openDisplayPage();
                }
                return false;
            }
            // Confirm flips the selected row's value. Row 0 has no case, so confirming it does
            // nothing.
            switch (this.selectedRow) {
                case 1: {
                    Role role = GameEngine.getGameData();
                    role.isFlagged = !role.isFlagged;
                    // The encodings differ per row: row 1 sends 1 when on, while rows 2 and 3 send
                    // 0 when on.
                    GameEngine.sendSetting((byte)0, role.isFlagged ? 1 : 0);
                    return false;
                }
                case 2: {
                    Role role = GameEngine.getGameData();
                    role.isMarked = !role.isMarked;
                    GameEngine.sendSetting((byte)2, role.isMarked ? 0 : 1);
                    return false;
                }
                case 3: {
                    Role role = GameEngine.getGameData();
                    role.isHidden = !role.isHidden;
                    GameEngine.sendSetting((byte)6, role.isHidden ? 0 : 1);
                    // The PathGraph is created and loaded only when the flag turns on and none
                    // exists yet; turning the flag off keeps it.
                    if (role.isHidden && this.owner.cardBar == null) {
                        this.owner.cardBar = new PathGraph();
                        this.owner.cardBar.load();
                    }
                    return false;
                }
                case 4: {
                    // This row shares GameScreen.gameMode with display row 0. Turning it on sets
                    // mode 3 (the last displayModes entry) and turning it off sets mode 0, both
                    // sent as id 82, the same id the save path uses for settingValues[0]. Saving
                    // mode 3 there sets dialogOpen in turn.
                    this.owner.dialogOpen = !this.owner.dialogOpen;
                    if (this.owner.dialogOpen) {
                        GameEngine.setOption(6, 0);
                        GameScreen.gameMode = 3;
                        GameEngine.sendSetting((byte)82, 3);
                        return false;
                    }
                    GameEngine.setOption(6, 1);
                    GameScreen.gameMode = 0;
                    GameEngine.sendSetting((byte)82, 0);
                    return false;
                }
                case 5:
                case 6:
                case 7:
                case 8: {
                    // Rows 5 to 8 map to option ids 1 to 4, and the value sent is 0 when the
                    // switch is on before the flip. The matching currentScene bit 1 << (row - 5)
                    // is then flipped along with switchStates, keeping the two in step; row 7, for
                    // instance, uses option 3 and bit 4.
                    GameEngine.setOption(this.selectedRow - 5 + 1, this.switchStates[this.selectedRow - 5] ? 0 : 1);
                    switch (this.selectedRow - 5) {
                        case 0: {
                            this.owner.currentScene ^= 1;
                            break;
                        }
                        case 1: {
                            this.owner.currentScene ^= 2;
                            break;
                        }
                        case 2: {
                            this.owner.currentScene ^= 4;
                            break;
                        }
                        case 3: {
                            this.owner.currentScene ^= 8;
                            break;
                        }
                    }
                    this.switchStates[this.selectedRow - 5] = !this.switchStates[this.selectedRow - 5];
                    return false;
                }
            }
            return false;
        }
        // Display page. The save dialog, then the preset popup, get the input before the page
        // itself.
        if (this.showSaveConfirm) {
            boolean bl = false;
            // continue rather than break, so both choice boxes are checked on every call.
            for (n = 0; n < 2; ++n) {
                if (!GameScreen.isPointerIn(40, 154 + (GraphicsHelper.fontHeight() + 2) * n, 163, GraphicsHelper.fontHeight() + 2, false)) continue;
                if (this.selectedSlot != n) {
                    this.selectedSlot = n;
                    continue;
                }
                bl = true;
            }
            // Up or down falls through to the bottom and flips between the two choices.
            if (!GameEngine.hasFlag(4096) && !GameEngine.hasFlag(32768)) {
                // Back closes the dialog and clears dirty without applying anything; settingValues
                // keeps the edits until openDisplayPage refills it.
                if (GameEngine.hasFlag(262144)) {
                    this.showSaveConfirm = false;
                    this.dirty = false;
                    if (!this.pendingExit) return true;
                    this.pendingExit = false;
                    this.screen = 1;
                    this.selectedRow = 0;
                    this.pageIndex = 0;
                    return false;
                }
                // Any other key leaves the dialog open; only flag 65536, flag 131072 or a second
                // tap resolves it.
                if (!GameEngine.hasFlag(65536) && !GameEngine.hasFlag(131072) && !bl) return false;
                this.showSaveConfirm = false;
                this.dirty = false;
                // The first choice writes the values back, where 0 becomes true for every boolean.
                if (this.selectedSlot == 0) {
                    GameScreen.gameMode = this.settingValues[0];
                    GameScreen.isFullscreen = this.settingValues[1] == 0;
                    GameScreen.isLoadingAssets = this.settingValues[2] == 0;
                    GameScreen.vibrateOn = this.settingValues[3] == 0;
                    GameScreen.helpOn = this.settingValues[4] == 0;
                    GameScreen.debugFlagA = this.settingValues[5] == 0;
                    GameScreen.debugFlagB = this.settingValues[6] == 0;
                    GameScreen.debugFlagC = this.settingValues[7] == 0;
                    // Mode 1 sets autoRefreshSeconds to 20 and mode 2 sets it to 10, each with an
                    // allowedIds array of that length. Mode 3 sets -1 and switches dialogOpen on;
                    // any other mode sets 50 and clears allowedIds. Every mode except 3 switches
                    // dialogOpen off, so switch-page row 4 ends up matching the chosen mode.
                    if (GameScreen.gameMode == 1) {
                        GameEngine.autoRefreshSeconds = 20;
                        PlayerManager.getInstance(this.owner).allowedIds = new int[GameEngine.autoRefreshSeconds];
                        if (this.owner.dialogOpen) {
                            this.owner.dialogOpen = false;
                            GameEngine.setOption(6, 1);
                        }
                    } else if (GameScreen.gameMode == 2) {
                        GameEngine.autoRefreshSeconds = 10;
                        PlayerManager.getInstance(this.owner).allowedIds = new int[GameEngine.autoRefreshSeconds];
                        if (this.owner.dialogOpen) {
                            this.owner.dialogOpen = false;
                            GameEngine.setOption(6, 1);
                        }
                    } else if (GameScreen.gameMode == 3) {
                        GameEngine.autoRefreshSeconds = -1;
                        if (!this.owner.dialogOpen) {
                            this.owner.dialogOpen = true;
                            GameEngine.setOption(6, 0);
                        }
                    } else {
                        GameEngine.autoRefreshSeconds = 50;
                        PlayerManager.getInstance(this.owner).allowedIds = null;
                        if (this.owner.dialogOpen) {
                            this.owner.dialogOpen = false;
                            GameEngine.setOption(6, 1);
                        }
                    }
                    // Sends entry n under id 82 + n, i.e. ids 82 to 89. Entry 6 is XORed with 1 in
                    // the array before it is sent, so a stored 0 goes out as 1 and stays 1 in the
                    // array.
                    for (n = 0; n < this.settingValues.length; ++n) {
                        if (n == 6) {
                            this.settingValues[n] = (byte)(this.settingValues[n] ^ 1);
                            GameEngine.sendSetting((byte)(n + 82), (int)this.settingValues[n]);
                            continue;
                        }
                        GameEngine.sendSetting((byte)(n + 82), (int)this.settingValues[n]);
                    }
                } else if (!this.pendingExit) return true;
                this.dirty = false;
                // When the dialog came from switching pages, control returns to screen 1 at its
                // first row and first tab.
                if (!this.pendingExit) return true;
                this.pendingExit = false;
                this.screen = 1;
                this.selectedRow = 0;
                this.pageIndex = 0;
                return false;
            }
            this.selectedSlot ^= 1;
            return false;
        }
        // Preset popup: only selectedSlot and, on confirm, settingValues change; nothing reaches
        // GameScreen until the save dialog applies it.
        if (this.showIconPicker) {
            boolean bl = false;
            for (n = 0; n < 2; ++n) {
                // The hit boxes are fixed 64 by 27 rows at y 249 and 276, not derived from the
                // font height the popup is drawn with.
                if (!GameScreen.isPointerIn(5, 249 + n * 27, 64, 27, false)) continue;
                if (this.selectedSlot != n) {
                    this.selectedSlot = n;
                    continue;
                }
                bl = true;
            }
            // With two entries, up and down both flip the choice.
            if (GameEngine.hasFlag(4096) || GameEngine.hasFlag(32768)) {
                this.selectedSlot ^= 1;
                return false;
            }
            if (GameEngine.hasFlag(262144)) {
                this.showIconPicker = false;
                return false;
            }
            // Only flag 65536 or a second tap confirms here; flag 131072 does not.
            if (!GameEngine.hasFlag(65536) && !bl) return false;
            // Default preset: mode 0, entries 1 to 5 and 7 on, entry 6 off. It marks the page
            // dirty so that leaving it offers the save dialog.
            if (this.selectedSlot == 0) {
                this.settingValues[0] = 0;
                this.settingValues[1] = 0;
                this.settingValues[2] = 0;
                this.settingValues[3] = 0;
                this.settingValues[4] = 0;
                this.settingValues[5] = 0;
                this.settingValues[6] = 1;
                this.settingValues[7] = 0;
                this.dirty = true;
                this.showIconPicker = false;
                return false;
            }
            // Recommended preset: mode 2, entries 1, 5 and 6 on, entries 2, 3, 4 and 7 off; both
            // pairs linked by the toggle rules below stay consistent.
            this.settingValues[0] = 2;
            this.settingValues[1] = 0;
            this.settingValues[2] = 1;
            this.settingValues[3] = 1;
            this.settingValues[4] = 1;
            this.settingValues[5] = 0;
            this.settingValues[6] = 0;
            this.settingValues[7] = 1;
            this.dirty = true;
            this.showIconPicker = false;
            return false;
        }
        // Holds 1 for a tap on the left arrow of row 0 and 2 for the right arrow; it is set only
        // while row 0 is selected.
        byte by = 0;
        if (this.selectedRow == 0) {
            if (GameScreen.isPointerIn(150, 44, 20, 24, true)) {
                by = 1;
            } else if (GameScreen.isPointerIn(208, 44, 20, 24, true)) {
                by = 2;
            }
        }
        // n is reused here as the second-tap flag for the row boxes.
        n = 0;
        for (int i = 0; i < displayLabels.length; ++i) {
            if (!GameScreen.isPointerIn(150, 44 + i * 24, 78, 22, false)) continue;
            if (this.selectedRow != i) {
                this.selectedRow = i;
                break;
            }
            n = 1;
            break;
        }
        // Back with unsaved edits opens the dialog with pendingExit false, so resolving it returns
        // true.
        if (GameEngine.hasFlag(262144)) {
            if (this.dirty) {
                this.showSaveDialog();
                return false;
            }
            return true;
        }
        // Flag 131072 opens the preset popup on its first entry.
        if (GameEngine.hasFlag(131072)) {
            this.selectedSlot = 0;
            this.showIconPicker = true;
            return false;
        }
        if (GameEngine.hasFlag(4096)) {
            if (this.selectedRow > 0) {
                --this.selectedRow;
            }
            return false;
        }
        if (GameEngine.hasFlag(32768)) {
            if (this.selectedRow < displayLabels.length - 1) {
                ++this.selectedRow;
            }
            return false;
        }
        // Row 0 cycles through the four modes with wrap-around: right from 3 gives 4, which resets
        // to 0; left from 0 gives -1, which becomes 3.
        if (GameEngine.hasFlag(8192) || GameEngine.hasFlag(16384) || by != 0) {
            if (this.selectedRow == 0) {
                if (GameEngine.hasFlag(16384) || by == 2) {
                    ++this.settingValues[0];
                    if (this.settingValues[0] >= displayModes.length) {
                        this.settingValues[0] = 0;
                    }
                } else if (GameEngine.hasFlag(8192) || by == 1) {
                    --this.settingValues[0];
                    if (this.settingValues[0] < 0) {
                        this.settingValues[0] = (byte)(displayModes.length - 1);
                    }
                }
                this.dirty = true;
                return false;
            }
            // On rows 1 to 7, left or right goes back to screen 1, through the save dialog with
            // pendingExit set if there are edits; showSaveDialog does not touch pendingExit, so
            // setting it afterwards is enough.
            if (GameEngine.hasFlag(8192) || GameEngine.hasFlag(16384)) {
                if (this.dirty) {
                    this.showSaveDialog();
                    this.pendingExit = true;
                    return false;
                }
                this.screen = 1;
                this.selectedRow = 0;
                this.pageIndex = 0;
                return false;
            }
        } else {
            // Confirm or a second tap toggles the row; row 0 has no case, because it changes only
            // with left and right.
            if (GameEngine.hasFlag(65536) || n != 0) {
                switch (this.selectedRow) {
                    case 1: 
                    case 2: {
                        this.settingValues[this.selectedRow] = (byte)(this.settingValues[this.selectedRow] ^ 1);
                        this.dirty = true;
                        // Name display off forces title display off. Turning row 2 on while row 1
                        // is off flips it to 0 and then back to 1, so it stays off.
                        if (this.settingValues[1] != 1) return false;
                        this.settingValues[2] = 1;
                        return false;
                    }
                    case 3: 
                    case 4: {
                        this.settingValues[this.selectedRow] = (byte)(this.settingValues[this.selectedRow] ^ 1);
                        this.dirty = true;
                        // Same link for rows 3 and 4: with entry 3 off, entry 4 is forced off.
                        if (this.settingValues[3] != 1) return false;
                        this.settingValues[4] = 1;
                        return false;
                    }
                    case 5: 
                    case 6: 
                    case 7: {
                        this.settingValues[this.selectedRow] = (byte)(this.settingValues[this.selectedRow] ^ 1);
                        this.dirty = true;
                        return false;
                    }
                }
                return false;
            }
            // Flag 2 or a tap on the first tab returns to screen 1 the same way as left and right
            // on rows 1 to 7.
            if (GameEngine.hasFlag(2) || GameScreen.isPointerIn(14, 25, 40, 16, false)) {
                if (this.dirty) {
                    this.showSaveDialog();
                    this.pendingExit = true;
                    return false;
                }
                this.screen = 1;
                this.selectedRow = 0;
                this.pageIndex = 0;
                return false;
            }
        }
        return false;
    }

    /**
     * Opens the yes/no prompt with the first answer preselected; callers that should return to
     * screen 1 afterwards set pendingExit themselves.
     */
    private void showSaveDialog() {
        this.showSaveConfirm = true;
        this.selectedSlot = 0;
        GraphicsHelper.showButtonDialog("是否保存当前更改？", new String[]{"是", "否"});
    }
}
