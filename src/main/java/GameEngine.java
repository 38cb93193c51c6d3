/*
 * Runs the world side of the client once a role has entered: update() and render() are called each
 * frame and go, in that order of priority, to the message box, the battle, the open panel held in
 * menu, or the world walk and HUD. Server frames come in through dispatchPacket, which copies the
 * payload and splits pushes (types 174..199) from replies. The handlers decode fields with the
 * shared cursor pos and the u8/i16/i32/str readers, then update myRole, the NPC arrays,
 * PlayerManager or whichever panel is open. Requests leave through request3/requestText, which use
 * the per-engine req buffer, or through the static send helpers, which use sendBuffer. The engine,
 * the own role and the shared images are static, and releaseResources clears them when the world
 * is left.
 */
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The in-world hub: own role, map, players, panels, server messages and the shared drawing helpers.
final class GameEngine {
    /**
     * Set by the constructor and cleared by releaseResources. Static helpers such as choosePlayer,
     * closeMenu, restoreScreen and setRank read it directly, so they need a live engine.
     */
    static GameEngine instance;
    static boolean paused;
    static boolean cheatMode;
    // secret title-screen code (* # * # 1 3 5) that unlocks the test server entry
    static int[] keySequence = new int[]{0x400, 0x800, 0x400, 0x800, 2, 8, 32};
    static int keySequenceIndex;
    /**
     * Holds the name of the step now running. drawAll, drawHud, readSaveData, enterMap and
     * paintPanel set it, and dispatchPacket sets it to "recv" plus the type. fail() puts it into
     * its log line and error report, so the last value shows where a throwable came from.
     */
    static String debugMessage = "";
    /**
     * Loaded through GraphicsHelper rather than ImageManager, unlike the three images below.
     */
    static Image logoImage;
    /**
     * Soft-key caption sheet: region (0,0) 24x11 is drawn as the confirm caption and region (0,33)
     * 24x11 as the back caption, by drawOkIcon/drawBackIcon and paintOwnScreen.
     */
    static Image overlayImage;
    /**
     * Digit sheet: glyphs are 5x7 on row y=20, in order '0'..'9', so a digit's column is digit*5.
     * The 11x20 region at (62,0) is the guide pointer drawn by drawIcon(g,x,y).
     */
    static Image backgroundImage;
    static int dirtyFlag;
    /**
     * cancelMove sets this back to null.
     */
    static Object damageList;
    static int viewFilter;
    /**
     * applyDisplay sets this from gameMode: 50 for mode 0, 20 for mode 1, 10 for mode 2 and -1 for
     * mode 3. enterMap uses it as the length of PlayerManager.allowedIds in modes 1 and 2, so
     * there it acts as a player count rather than a number of seconds.
     */
    static int autoRefreshSeconds = 50;
    static String[] taskHelpTexts = new String[]{"这里是任务列表，按OK键查看任务详情。", "选中任务后按OK键打开任务菜单。", "选择“自动寻路”可自动走到任务目标。", "在列表中选择目的地，按OK键开始寻路。", "寻路途中按方向键可以停止。", "按右软键返回游戏。"};
    static String[] teamHelpTexts = new String[]{"这里是队伍界面，可查看队员信息。", "选中队员后按OK键打开菜单。", "队长可以请离队员或解散队伍。", "组队后队员会跟随队长行走。", "按右软键返回游戏。"};
    static String[] trashHelpTexts = new String[]{"选中物品后按OK键打开物品菜单。", "选择“移动”可以整理背包。", "不需要的物品可以选择“丢弃”。"};
    /**
     * Built by readSaveData from the enter-world reply, handed out by getGameData, and set back to
     * null in releaseResources. Nearly every world method dereferences it without checking.
     */
    private static Role myRole;
    /**
     * Function number for each of the 16 hotkey slots, used by getRank when the stored value is
     * outside 1..19. Slot s uses index s-1, so slots 1..8 make up hotkey page 0 and slots 9..16
     * page 1. For example, slot 10 defaults to function 11.
     */
    private static final int[] DEFAULT_RANKS = new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 11, 13, 15, 17, 18, 19, 10};

    /**
     * Set by setCountdown and fail. Nothing in this class clears it.
     */
    boolean hasError;
    /**
     * Frame counter, raised once per update. state % 2 gives the one-pixel blink of the arrows and
     * the guide pointer, and state % 3 spaces out particle spawns in drawEffects.
     */
    int state;
    /**
     * The id passed to openPanel, and 0 when closePanel runs. For the engine's own screens (menu
     * == this) it picks the content: 7 world map, 25 system menu, 29 NPC dialog, 30 face picker,
     * 31 guild menu. choosePlayer writes 3 here.
     */
    int screenState;
    /**
     * The open panel, or the engine itself for its own screens, or null when world input is
     * active. While it is non-null, update gives input to the panel even during a battle.
     */
    Object menu;
    TileMap map;
    ChatView chat;
    MailScreen inventory;
    /**
     * Waiting target prompt. choosePlayer fills its target only while this is set.
     */
    TargetPrompt auctionPanel;
    /**
     * Forge screen kept for forge replies: onForge routes types 63..71 and 116 here whenever it is
     * non-null. returnFromMall rebuilds it.
     */
    EnhanceScreen statusView;
    /**
     * Created only when the role's isHidden option is set, at enter-world. guide() and drawAll's
     * path painting both skip their work while it is null.
     */
    PathGraph cardBar;
    Battle battle;
    /**
     * Taken from byte 2 of the battle-start packet and passed to the battle's input, drawing and
     * result handling.
     */
    private boolean watching;
    StringBuffer debugLog = new StringBuffer();
    Image background2;
    private Image frameImage;
    Animation2[] sprites;
    int[] counts;
    boolean active;
    /**
     * Cache of monster and pet templates keyed by Integer id. findMonsterById adds placeholders,
     * and push 174 fills them in.
     */
    private Hashtable monsters = new Hashtable();
    /**
     * Cache of skill templates keyed by Integer id. findSkillEntry adds placeholders, and push 175
     * and reply 78 fill them in.
     */
    private Hashtable skills = new Hashtable();
    /**
     * Rect rows whose left holds a learnable skill id. Push 175 appends one row when its flag byte
     * is 1, and system item 0 copies them all into a new SkillPanel.
     */
    private Vector learnable = new Vector();
    /**
     * Built on first use by getMapName and then kept for the engine's lifetime.
     */
    private Hashtable mapNames;
    /**
     * npcs and npcTile are parallel arrays replaced together by loadNpcs and enterMap. npcTile[i]
     * packs the tile as x << 8 | y, so tile (12,7) is stored as 0x0C07.
     */
    private Npc[] npcs = new Npc[0];
    private int[] npcTile = new int[0];
    /**
     * Set by drawDetailLines to true when the last text line is visible. isOverflowed hands it to
     * callers that scroll the detail box.
     */
    private boolean overflow;
    /**
     * msgShown is true while the GraphicsHelper message box is up. While it is set, update does
     * nothing but wait for the key that closes the box. msgWait narrows that key to the right soft
     * key.
     */
    private boolean msgShown;
    private boolean msgWait;
    /**
     * 0 or 1, flipped by key bit 1. Digit keys 1..8 address slot (hotkeyPage << 3) + k, so page 1
     * turns key 3 into slot 11.
     */
    private int hotkeyPage;
    /**
     * Row or cell under the cursor on the engine's own screens. Callers reset it to 0 right after
     * openPanel.
     */
    private int menuCursor;
    boolean canAttack;
    boolean busy2;
    boolean dialogOpen;
    boolean visible;
    boolean inviteFlag;
    boolean paused2;
    boolean showSkillPicker;
    int currentScene = 15;
    int selectedSlot = -1;
    int frameCount2;
    int inputState;
    // tutorials: task guide, team guide, bag guide
    boolean autoMode;
    boolean hasFocus;
    /**
     * Set at enter-world: 0 when either tutorial flag is on, else -1. drawHelpOverlay uses
     * lastDirection % 4 to pick the row it points at.
     */
    int lastDirection;
    boolean guideActive;
    int lastSeat;
    boolean dataLoaded;
    boolean dragging;
    int alertKind;
    // chest reward and auto-walk targets
    int chestIndex;
    /**
     * Only arrive() reads and clears this flag. When it is set, arrive talks to the NPC found at
     * tile (cursorRow, cursorCol), with cursorRow taken as x.
     */
    boolean chestOpen;
    int[] chestSlots;
    int cursorCol;
    int cursorRow;
    /**
     * Map id of the current auto-walk target, with 0 meaning none. walk() calls arrive() once the
     * path is empty on that map, and enterMap keeps it across cancelMove so a walk that crosses
     * maps carries on after the transfer.
     */
    private short moveMap;
    /**
     * Set after each own step, on map entry and on task pushes (196). walk() then rebuilds the
     * task arrows once, on the game thread, before it reads keys.
     */
    private boolean guideStale;
    /**
     * Target tile of the auto-walk. enterMap paths to it when the new map is moveMap.
     */
    private int moveX;
    private int moveY;
    /**
     * The walk target replayed by endBattle when pendingCode is non-zero. endBattle clears it
     * afterwards.
     */
    private short pendingCode;
    private byte pendingKind;
    private byte pendingLevel;
    // where to come back after the mall
    private int returnScreen = -1;
    /**
     * Filled by the setters below before the mall opens, and read by returnFromMall when the mall
     * closes.
     */
    private int returnView;
    private int returnPage;
    private int returnSlot;
    private int returnDrag;
    private int returnHover;

    /**
     * Loads the four shared images and builds the map, chat and mail views. The chat info image
     * loaded here is released again in releaseResources.
     */
    GameEngine(GameScreen screen) {
        instance = this;
        logoImage = GraphicsHelper.loadImage("/res/pic/Alpha.png");
        overlayImage = ImageManager.getInstance().getImage("/res/pic/bmword.png");
        backgroundImage = ImageManager.getInstance().getImage("/res/pic/digit.png");
        this.frameImage = ImageManager.getInstance().getImage("/res/pic/frame.png");
        this.map = new TileMap(this);
        this.chat = new ChatView(this);
        this.chat.loadInfoImage();
        this.inventory = new MailScreen(this);
    }

    /**
     * Returns null before the enter-world reply has been decoded and after releaseResources.
     */
    static Role getGameData() {
        return myRole;
    }

    // SocketClient met a corrupt frame length: the stream is lost, offer the reconnect box
    public final void setCountdown(int length) {
        GraphicsHelper.printLine(new StringBuffer().append("bad frame length ").append(length).toString());
        this.hasError = true;
    }

    /**
     * Logs the failure with the step name and sets hasError. It then reports to the server with
     * sendLog code 22222. Any exception from that send is swallowed, so fail never throws out of
     * update, render, applySaveData or dispatchPacket.
     */
    private void fail(Throwable e) {
        GraphicsHelper.printLine(new StringBuffer().append("engine error at ").append(debugMessage).append(": ").append(e).toString());
        this.hasError = true;
        try {
            // The report text is the fixed prefix, then the step name and the throwable, joined by
            // '>'.
            sendLog(22222, new StringBuffer().append("0>3.00>").append(debugMessage).append(">").append(e.toString()).toString());
        } catch (Exception ignored) {
        }
    }

    /**
     * Tears down in order: the player manager's running flag and players, the battle effects, the
     * role's equipment sprites, then the open panel, so that its release hook runs while the map
     * still exists. After this, update's map check keeps PlayerManager from being rebuilt.
     */
    public final void releaseResources() {
        if (PlayerManager.instance != null) {
            PlayerManager.instance.running = false;
            PlayerManager.instance.clearPlayers();
            PlayerManager.instance = null;
        }
        if (this.battle != null) {
            this.battle.releaseEffects();
            this.battle = null;
        }
        if (myRole != null) {
            myRole.releaseEquipSprites();
        }
        // closePanel runs the release hook of an AttributePointPage, BadgePage or
        // ChestRewardScreen that is still open.
        this.closePanel();
        this.chat.releaseInfoImage();
        this.map = null;
        this.npcs = new Npc[0];
        TileMap.mapObjects = null;
        myRole = null;
        instance = null;
        overlayImage = null;
        backgroundImage = null;
        this.background2 = null;
    }

    // ---------------------------------------------------------------- input

    static boolean hasFlag(int mask) {
        // Tests this frame's key bits. Bits 1..0x200 are the digit keys, 0x1000..0x8000 the
        // directions (up, left, right, down, matching DIR_KEYS), 0x10000 confirm, 0x20000 the left
        // soft key (菜单) and 0x40000 the right soft key (聊天), as the HUD captions and updateWorld
        // use them.
        return (GameScreen.instance.keyState & mask) != 0;
    }

    static void pressKey(int mask) {
        // ORs a bit in, so later checks in the same frame see it as pressed.
        GameScreen.instance.keyState |= mask;
    }

    static boolean hasAnyLowFlag() {
        // The mask 0x3ff covers the ten bits that firstFlagIndex scans.
        return (GameScreen.instance.keyState & 0x3ff) != 0;
    }

    static int firstFlagIndex() {
        // Returns the lowest set bit among bits 0..9, or -1. For example, keyState 0x0C gives 2.
        for (int i = 0; i < 10; ++i) {
            if ((GameScreen.instance.keyState & 1 << i) != 0) {
                return i;
            }
        }
        return -1;
    }

    public final boolean isScrollUpTapped() {
        // Hit boxes 16 wide and 24 high around the arrows that drawScrollUpArrow and
        // drawScrollDownArrow place at detailRight() - 14, with y 66 and 250.
        return GameScreen.isPointerIn(detailRight() - 16, 64, 16, 24, true);
    }

    public final boolean isScrollDownTapped() {
        return GameScreen.isPointerIn(detailRight() - 16, 248, 16, 24, true);
    }

    public final boolean canScrollUp() {
        // canScrollUp and canScrollDown cover the tab arrows that drawTopPanel and drawSidePanel
        // put at (104,27) and (130,27).
        return GameScreen.isPointerIn(104, 25, 24, 16, true);
    }

    public final boolean canScrollDown() {
        return GameScreen.isPointerIn(130, 25, 24, 16, true);
    }

    public final boolean canPageUp() {
        // canPageUp and canPageDown cover the list arrows that drawBottomPanel and drawFooter put
        // at x 224, y 61 and 141.
        return GameScreen.isPointerIn(222, 60, 14, 22, true);
    }

    public final boolean canPageDown() {
        return GameScreen.isPointerIn(222, 140, 14, 22, true);
    }

    // ---------------------------------------------------------------- drawing helpers

    // bitmap digits 5x7 from digit.png row y=20, drawn from x on; style 20 centres a digit in a keypad cell
    static void drawNumberRight(Graphics g, int style, int x, int y, int value) {
        // Style 1 right-aligns: x moves left by 5 px per digit plus 1, so 123 drawn at x = 100
        // starts at 84. Style 20 shifts 2 px left, and any other style starts at x.
        if (style == 20) {
            x -= 2;
        } else if (style == 1) {
            x -= Integer.toString(value).length() * 5 + 1;
        }
        drawDigits(g, x, y, value);
    }

    private static int drawDigits(Graphics g, int x, int y, int value) {
        // A negative value gets a 4-px black line as its minus sign and a 5-px advance, then its
        // magnitude is drawn. The returned x is just past the last glyph, so callers can chain
        // further drawing.
        if (value < 0) {
            g.setColor(0);
            g.drawLine(x, y + 3, x + 3, y + 3);
            x += 5;
            value = -value;
        }
        String s = Integer.toString(value);
        for (int i = 0; i < s.length(); ++i) {
            // Each digit selects column digit*5 on the sheet row y = 20. For example, '7' is cut
            // from x = 35.
            GraphicsHelper.drawImageRegion(g, backgroundImage, (s.charAt(i) - '0') * 5, 20, 5, 7, x, y);
            x += 5;
        }
        return x;
    }

    static void drawNumberPair(Graphics g, int x, int y, int a, int b) {
        // Draws "a/b": the slash is a black line from (x+3, y) to (x, y+6), and b starts 5 px
        // further on. For example, 45 and 100 read as 45/100.
        x = drawDigits(g, x, y, a);
        g.setColor(0);
        g.drawLine(x + 3, y, x, y + 6);
        drawDigits(g, x + 5, y, b);
    }

    static void drawInputBox(Graphics g, int x, int y, int w, int h) {
        g.setColor(0xffffff);
        // The white fill is inset by one pixel so the border drawn next frames it.
        g.fillRect(x + 1, y + 1, w - 2, h - 2);
        GameScreen.drawBorder(g, x, y, w, h);
    }

    static void drawFrameBottom(Graphics g, int x, int y, int w) {
        Image frame = instance.frameImage;
        // Tiles the 38-px strip, leaving a remainder of 1..38 px for the last draw. For example, w
        // = 100 is drawn as 38, 38 and 24.
        for (; w > 38; x += 38, w -= 38) {
            GraphicsHelper.drawImageRegion(g, frame, 85, 43, 38, 3, x, y);
        }
        GraphicsHelper.drawImageRegion(g, frame, 85, 43, w, 3, x, y);
    }

    // keypad cells: confirm / delete captions from the soft-key sheet
    static void drawOkIcon(Graphics g, int x, int y) {
        // drawOkIcon and drawBackIcon shift the captions by -4 and -7 px, so they sit inside a
        // keypad cell whose corner is (x, y).
        GraphicsHelper.drawImageRegion(g, overlayImage, 0, 0, 24, 11, x - 4, y + 2);
    }

    static void drawBackIcon(Graphics g, int x, int y) {
        GraphicsHelper.drawImageRegion(g, overlayImage, 0, 33, 24, 11, x - 7, y + 2);
    }

    static int parseFaceCode(String s, int i) {
        // Returns the digit count of a "[#n]" emote tag at index i, or 0 if there is none. Only
        // one or two digits are accepted, with no leading zero and a value of at most 34 (the face
        // picker's 34 cells). For example, "[#12]" gives 2, while "[#05]" and "[#35]" give 0.
        int len = s.length();
        if (i + 3 >= len || s.charAt(i) != '[' || s.charAt(i + 1) != '#') {
            return 0;
        }
        int j = i + 2;
        while (j < len && j < i + 4 && s.charAt(j) >= '0' && s.charAt(j) <= '9') {
            ++j;
        }
        // The digit loop stops at the first non-digit or after two digits. It must then sit on
        // ']', and j == i + 2 means no digit was found.
        if (j == i + 2 || j >= len || s.charAt(j) != ']' || Integer.parseInt(s.substring(i + 2, j)) > 34 || s.charAt(i + 2) == '0') {
            return 0;
        }
        return j - i - 2;
    }

    private static UnitRecord templateOf(Gear gear) {
        // Looks the template up once and caches it on the gear.
        if (gear.template == null) {
            gear.template = ItemManager.getInstance().getItem(gear.itemId);
        }
        return gear.template;
    }

    // one-line description in the bottom info bar of the bag
    static void drawItemSummary(Graphics g, Gear gear, String note) {
        // Joins the template name, ": description" and the optional note into one line.
        UnitRecord t = templateOf(gear);
        StringBuffer sb = new StringBuffer(t.iconName == null ? "" : t.iconName);
        if (t.description != null) {
            sb.append(": ").append(t.description);
        }
        if (note != null) {
            sb.append(note);
        }
        String text = sb.toString();
        // Centres the font vertically in the 32-px bar that starts at y 272.
        int y = 272 + (32 - GraphicsHelper.fontHeight()) / 2;
        g.setColor(0);
        // Text wider than 224 px scrolls in a 228-px strip. Shorter text is drawn once, anchored
        // top-left (20).
        if (GraphicsHelper.stringWidth(text) > 224) {
            GraphicsHelper.drawScrollingText1(g, text, 8, y, 228, 5, 0);
        } else {
            g.drawString(text, 8, y, 20);
        }
    }

    private int beginDetail(Graphics g, Image icon, String title) {
        // The detail box is twelve wide characters across and centred in 240 px. If a character is
        // 12 px wide, w = 144, the box spans 48..192 and the returned text x is 54.
        int w = 12 * GraphicsHelper.stringWidth("字");
        // Shift binds looser than minus, so this is (240 - w) / 2.
        int x = 240 - w >> 1;
        g.setColor(136, 91, 15);
        g.drawRect(x, 64, w, 208);
        g.setColor(16639406);
        g.fillRect(x + 1, 65, w - 1, 206);
        if (icon != null) {
            g.drawImage(icon, x + 6, 74, 20);
        }
        g.setColor(0);
        g.drawString(title, x + 34, 96 - GraphicsHelper.fontHeight(), 20);
        return x + 6;
    }

    // draws the text lines from scroll on, 7 at most; overflow = nothing more below (isOverflowed)
    private void drawDetailLines(Graphics g, String[] lines, int n, int x, int scroll) {
        int y = 116 - GraphicsHelper.fontHeight();
        int shown = 0;
        for (int i = scroll; i < n && shown < 7; ++i, ++shown) {
            g.drawString(lines[i], x, y, 20);
            y += 20;
        }
        // True once the last line is among those drawn.
        this.overflow = scroll + shown >= n;
        if (scroll > 0) {
            this.drawScrollUpArrow(g);
        }
        if (!this.overflow) {
            this.drawScrollDownArrow(g);
        }
    }

    public final void drawItemInfoPanel(Graphics g, Gear gear, boolean offered, int scroll) {
        // Loads the item image on first show, keyed by the template's defense value.
        UnitRecord t = templateOf(gear);
        if (gear.icon == null) {
            gear.icon = ImageManager.getInstance().getItemImage(t.defense);
        }
        // The template level works as a category here. Below 10, or exactly 22, the item counts as
        // equipment: count then shows as a "+n" title prefix and a durability line appears. Other
        // items list count as a quantity only when it is above 1.
        boolean equipment = t.level < 10 || t.level == 22;
        StringBuffer title = new StringBuffer();
        // The title shows "+count" for equipment, then the name, then "(绑)" for bound gear.
        if (equipment && gear.count > 0) {
            title.append('+').append(gear.count);
        }
        title.append(t.iconName);
        if (gear.isBound()) {
            title.append("(绑)");
        }
        int x = this.beginDetail(g, gear.icon, title.toString());
        // Room for 24 lines, from which drawDetailLines picks seven at a time.
        String[] lines = new String[24];
        int n = 0;
        if (t.level < 6) {
            lines[n++] = new StringBuffer().append("装备限制:").append(t.attack).append("级").toString();
            lines[n++] = new StringBuffer().append("攻击+").append(gear.bonusA).toString();
        }
        for (int i = 0; i < gear.attrCount; ++i) {
            // Attribute kinds are 1-based into GameData.attrNames: kind 1 names attrNames[0], and
            // out-of-range kinds are skipped.
            if (gear.attrs[i] != null && gear.attrs[i].kind - 1 < GameData.attrNames.length && gear.attrs[i].kind > 0) {
                lines[n++] = new StringBuffer().append(GameData.attrNames[gear.attrs[i].kind - 1]).append("+").append(gear.attrs[i].value).toString();
            }
        }
        if (gear.extraAttrs != null) {
            // Extra attributes are listed with a "(仙)" suffix while fewer than 20 lines have been
            // built.
            for (int i = 0; i < gear.extraAttrs.length && n < 20; ++i) {
                if (gear.extraAttrs[i] != null && gear.extraAttrs[i].kind > 0 && gear.extraAttrs[i].kind - 1 < GameData.attrNames.length) {
                    lines[n++] = new StringBuffer().append(GameData.attrNames[gear.extraAttrs[i].kind - 1]).append("+").append(gear.extraAttrs[i].value).append(" (仙)").toString();
                }
            }
        }
        if (gear.bonusD > 0) {
            lines[n++] = new StringBuffer().append("气血+").append(gear.bonusD).toString();
        }
        if (gear.bonusE > 0) {
            lines[n++] = new StringBuffer().append("法力+").append(gear.bonusE).toString();
        }
        if (equipment) {
            lines[n++] = new StringBuffer().append("耐久度:").append(gear.timeLeft).toString();
        }
        if (!equipment && gear.count > 1) {
            lines[n++] = new StringBuffer().append("数量:").append(gear.count).toString();
        }
        if (!offered) { // a stall's entry: its price, since this box covers the stall's 价格 box
            lines[n++] = new StringBuffer().append("售价:").append(this.openShop().getSelectedPrice()).toString();
        }
        if (gear.locked) {
            lines[n++] = "已加锁";
        }
        if (t.description != null) {
            lines[n++] = t.description;
        }
        this.drawDetailLines(g, lines, n, x, scroll);
    }

    /**
     * Same box as the item panel, with a fixed set of stat lines. The text never scrolls (scroll
     * 0).
     */
    public final void drawPetInfoPanel(Graphics g, Pet pet, boolean offered) {
        int x = this.beginDetail(g, pet.portrait, pet.petName == null ? "" : pet.petName);
        String[] lines = new String[12];
        int n = 0;
        lines[n++] = new StringBuffer().append("等级:").append(pet.level).toString();
        lines[n++] = new StringBuffer().append("气血:").append(pet.hp).append("/").append(pet.maxHp).toString();
        lines[n++] = new StringBuffer().append("攻击:").append(pet.attack).toString();
        lines[n++] = new StringBuffer().append("物攻:").append(pet.defense).toString();
        lines[n++] = new StringBuffer().append("速度:").append(pet.speed).toString();
        lines[n++] = new StringBuffer().append("亲密度:").append(pet.loyalty).toString();
        lines[n++] = new StringBuffer().append("寿命:").append(pet.hunger).toString();
        // The talent type is 1-based into ELEMENT_NAMES, and 0 shows no element line.
        if (pet.talentType > 0 && pet.talentType - 1 < PointAllocPage.ELEMENT_NAMES.length) {
            lines[n++] = new StringBuffer().append("属相:").append(PointAllocPage.ELEMENT_NAMES[pet.talentType - 1]).toString();
        }
        if (pet.locked) {
            lines[n++] = "已加锁";
        }
        // As for items, the price line comes from the open shop or from the chat popup's stall.
        if (!offered) {
            lines[n++] = new StringBuffer().append("售价:").append(this.openShop().getSelectedPrice()).toString();
        }
        this.drawDetailLines(g, lines, n, x, 0);
    }

    public final boolean isOverflowed() {
        return this.overflow;
    }

    private static int detailRight() {
        // Right edge of the detail box. Shift binds after the addition, so for w = 144 this is
        // (240 + 144) >> 1 = 192.
        return 240 + 12 * GraphicsHelper.stringWidth("字") >> 1;
    }

    public final void drawScrollUpArrow(Graphics g) {
        // The arrow bobs one pixel on alternate frames.
        GameScreen.instance.drawUpArrow(g, detailRight() - 14, 66 - this.state % 2);
    }

    public final void drawScrollDownArrow(Graphics g) {
        GameScreen.instance.drawDownArrow(g, detailRight() - 14, 250 + this.state % 2);
    }

    // list arrows in the bottom bar (hit areas 78/146,306,21,13): up when scrolled, down when not all rows are shown
    public final void drawScrollArrows(Graphics g, int top, boolean allShown) {
        g.setColor(0xffffff);
        if (top > 0) {
            g.fillTriangle(88, 307, 80, 318, 96, 318);
        }
        if (!allShown) {
            g.fillTriangle(148, 307, 164, 307, 156, 318);
        }
    }

    // PetScreen skill page: tab arrows (top/side) and list arrows (bottom/footer)
    public final void drawTopPanel(Graphics g) {
        GameScreen.instance.drawLeftArrow(g, 104 - this.state % 2, 27);
    }

    public final void drawSidePanel(Graphics g) {
        GameScreen.instance.drawRightArrow(g, 130 + this.state % 2, 27);
    }

    public final void drawBottomPanel(Graphics g) {
        GameScreen.instance.drawUpArrow(g, 224, 61 - this.state % 2);
    }

    public final void drawFooter(Graphics g) {
        GameScreen.instance.drawDownArrow(g, 224, 141 + this.state % 2);
    }

    // value/max bar (pet experience)
    public final void drawScore(Graphics g, int x, int y, int value, int max) {
        // The multiply is done in long so a large value cannot overflow before the division. For
        // example, value 300 of max 1200 fills 20 of the 80 px. A max of 0 or less leaves the bar
        // empty, and the width is capped at full.
        int w = max <= 0 ? 0 : (int) ((long) value * 80 / max);
        if (w > 80) {
            w = 80;
        }
        g.setColor(0x5b5755);
        g.fillRect(x, y, 80, 8);
        g.setColor(0x17f861);
        g.fillRect(x, y, w, 8);
        g.setColor(0);
        g.drawRect(x, y, 80, 8);
        drawNumberPair(g, x + 84, y, value, max);
    }

    // guide pointer (blinking cursor of the digit sheet)
    public final void drawIcon(Graphics g, int x, int y) {
        // The 11x20 pointer is placed so its bottom edge meets (x, y), and it bobs 2 px on
        // alternate frames.
        GraphicsHelper.drawImageRegion(g, backgroundImage, 62, 0, 11, 20, x - 5, y - 20 - this.state % 2 * 2);
    }

    // icon of hotkey function idx (1..19)
    public final void drawIcon(Graphics g, int x, int y, int idx) {
        g.setColor(0xd89209);
        g.fillRoundRect(x, y, 14, 14, 4, 4);
        g.setColor(0x885b0f);
        g.drawRoundRect(x, y, 14, 14, 4, 4);
        // One-digit numbers start 5 px in and two-digit ones 2 px in, which centres them in the
        // 14-px square.
        drawNumberRight(g, 0, idx < 10 ? x + 5 : x + 2, y + 4, idx);
    }

    // icon of the function bound to hotkey slot 1..16
    public final void drawNpcLabel(Graphics g, int x, int y, int slot) {
        this.drawIcon(g, x, y, getRank(slot));
    }

    private int screenXOf(Unit u) {
        // Tile x times 16, plus the unit's pixel offset, plus 8 for the tile's horizontal centre,
        // minus the camera. For example, tileX 10, offX 4 and camera 96 give 76. screenYOf adds 16
        // instead, so y is the tile's bottom edge.
        return (u.tileX << 4) + u.offX + 8 - this.map.getPixelX();
    }

    private int screenYOf(Unit u) {
        // The bottom edge is where drawUnit places the unit's feet, and the badge goes 70 px above
        // it.
        return (u.tileY << 4) + u.offY + 16 - this.map.getPixelY();
    }

    private void drawUnitWithName(Graphics g, Unit u, int nameColor) {
        int x = this.screenXOf(u);
        int y = this.screenYOf(u);
        u.drawUnit(g, x, y);
        // Names are drawn only in fullscreen mode, with a one-pixel black shadow. When
        // isLoadingAssets is set, the display name (title) goes in front of the name.
        if (GameScreen.isFullscreen && u.name != null) {
            String name = u.displayName != null && GameScreen.isLoadingAssets ? new StringBuffer().append(u.displayName).append(" ").append(u.name).toString() : u.name;
            int w = GraphicsHelper.stringWidth(name);
            g.setColor(0);
            g.drawString(name, x - w / 2 + 1, y + 1, 20);
            g.setColor(nameColor);
            g.drawString(name, x - w / 2, y, 20);
        }
        // The badge is always drawn 70 px above the feet; the name tag follows at the feet.
        u.drawBadge(g, x, y - 70);
        u.drawNameTag(g, x, y);
    }

    // another player on the map: body, name and chat bubble
    public final void drawNpcLabel(Graphics g, EffectSprite player) {
        this.drawUnitWithName(g, player, 0xffffff);
    }

    public final void drawPlayerNameplate(Graphics g) {
        this.drawUnitWithName(g, myRole, 0xffff00);
    }

    // tutorial text box at the bottom of a panel
    public final void drawGuide(Graphics g, String text) {
        if (text == null) {
            return;
        }
        // The box grows upward from y 270: each wrapped line adds the font height plus 2, and 6 px
        // more are added for padding.
        int lines = GraphicsHelper.countWrappedLines(text, 200);
        int h = lines * (GraphicsHelper.fontHeight() + 2) + 6;
        int y = 270 - h;
        g.setColor(0x178de8);
        g.drawRect(16, y, 208, h);
        g.setColor(0xfde5ae);
        g.fillRect(17, y + 1, 207, h - 1);
        GraphicsHelper.drawWrappedText(g, text, 20, y + 3, 200, 0, GraphicsHelper.fontHeight() + 2);
    }

    // tutorial arrow pointing down at (x, y); last marks the final target and blinks
    public final void drawGuideArrow(Graphics g, int x, int y, boolean last) {
        // Only the final target's arrow bobs, by 3 px on alternate frames. The others stay still.
        int bob = last ? this.state % 2 * 3 : 0;
        g.setColor(0x00fa00);
        g.fillTriangle(x - 6, y - 12 - bob, x + 6, y - 12 - bob, x, y - 2 - bob);
        g.fillRect(x - 2, y - 20 - bob, 5, 8);
    }

    // task guide: points at the current step's target row
    public final void drawHelpOverlay(Graphics g) {
        if (this.autoMode && this.lastDirection >= 0) {
            // Rows are 26 px apart starting at 57. For example, lastDirection 5 points at row 1, y
            // 83.
            this.drawGuideArrow(g, 120, 57 + (this.lastDirection % 4) * 26, true);
        }
    }

    // ---------------------------------------------------------------- frame loop

    public final void update() {
        try {
            // Runs the tick even while the message box is up, so state and the coin timer keep
            // going.
            ++this.state;
            CoinEffect.updateTimer();
            if (this.msgShown) {
                // A box with msgWait set closes only on the right soft key. Any other box closes
                // on a tap or on confirm, either soft key. While it is up, nothing else gets
                // input.
                if (this.msgWait ? hasFlag(0x40000) : GameScreen.isScreenTapped() || hasFlag(0x70000)) {
                    this.msgShown = false;
                }
                return;
            }
            // The battle takes input only when no panel is open over it, such as the system menu
            // started with startSaveMenu.
            if (this.battle != null && this.menu == null) {
                this.battle.handleInput(this.watching);
                return;
            }
            if (this.menu != null) {
                Object panel = this.menu;
                // A panel reports true to be closed. The close is skipped if menu no longer holds
                // the same panel, because the panel's own update may already have replaced it
                // through openPanel or closePanel.
                if (this.updatePanel(panel) && this.menu == panel) {
                    this.closePanel();
                }
            } else {
                this.updateWorld();
            }
            if (this.battle == null && this.map != null && this.map.isLoaded()) { // no map: 返回登录 released it
                PlayerManager.getInstance(this).updatePlayers();
            }
        } catch (Throwable e) {
            this.fail(e);
        }
    }

    public final void render(Graphics g) {
        try {
            if (this.battle != null) {
                // In battle, the battle draws the whole screen, including drawAll as its
                // background and drawPanel last.
                this.battle.updateBattle2(g, this.watching);
            } else {
                this.drawAll(g);
                this.chat.drawSysMessage(g);
                // The HUD is hidden while a panel covers the world.
                if (this.menu == null) {
                    this.drawHud(g);
                }
                this.drawPanel(g);
            }
            // The panel is drawn over either the world or the battle, and the message box is drawn
            // again on top of it.
            if (this.menu != null) {
                this.paintPanel(g, this.menu);
                this.drawMessageBox(g);
            }
        } catch (Throwable e) {
            this.fail(e);
        }
    }

    // the world scene; Battle uses it as its background
    public final void drawAll(Graphics g) {
        debugMessage = "EngDwAll";
        // The screen stays black until the map has loaded.
        if (!this.map.isLoaded()) {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            return;
        }
        // Clipped to 304 px so the soft-key bar below stays untouched. The layers go ground,
        // transfer markers, task arrows, objects, NPCs, pet, players, top layer, then particles.
        g.setClip(0, 0, 240, 304);
        this.map.paintMap(g);
        this.map.paintTransMarkers(g);
        if (this.cardBar != null) {
            this.map.paintPath(g);
        }
        this.map.paintObjects(g);
        int px = this.map.getPixelX();
        int py = this.map.getPixelY();
        for (int i = 0; i < this.npcs.length; ++i) {
            Npc npc = this.npcs[i];
            // Unpacks the NPC tile (x in the high byte, y in the low byte) to pixels relative to
            // the camera.
            int x = (this.npcTile[i] >> 8 << 4) - px;
            int y = ((this.npcTile[i] & 0xff) << 4) - py;
            // NPCs are drawn only when inside the 240x304 view widened by 48 px on every side,
            // which leaves room for sprites and bubbles that stick out of their tile.
            if (x > -48 && x < 288 && y > -48 && y < 352) {
                npc.draw(g, x, y);
                npc.drawMark(g, x, y);
                npc.drawBubble(g, x + 8, y - npc.height);
            }
        }
        // The role's pet is drawn before the players, so player sprites cover it.
        myRole.drawPet(g, px, py);
        PlayerManager.getInstance(this).drawPlayers(g);
        this.map.paintTopLayer(g);
        this.drawEffects(g);
        g.setClip(0, 0, 240, 320);
        debugMessage = "EngDwAll#";
    }

    // the engine's message box over the world, or over the battle (Battle calls it last)
    public final void drawPanel(Graphics g) {
        if (this.menu == null) {
            // While a panel is open, render draws the box after the panel instead.
            this.drawMessageBox(g);
        }
    }

    private void drawMessageBox(Graphics g) {
        if (this.msgShown) {
            GraphicsHelper.drawPanel(g);
        }
    }

    private void drawHud(Graphics g) {
        debugMessage = "EngDwHud";
        // The chat panel may set its own clip, so the full screen clip is restored before the
        // clock and bar.
        this.chat.drawBottomPanel(g);
        g.setClip(0, 0, 240, 320);
        GameScreen.instance.drawClock(g);
        GameScreen.instance.drawChestTimer(g);
        g.setColor(0x262123);
        g.fillRect(0, 304, 240, 16);
        GraphicsHelper.drawImageRegion(g, this.frameImage, 0, 32, 48, 16, 0, 304);
        GraphicsHelper.drawImageRegion(g, this.frameImage, 0, 48, 48, 16, 192, 304);
        g.setColor(0xffffff);
        g.drawString("菜单", 8, 305, 20);
        g.drawString("聊天", 204, 305, 20);
        if (this.hotkeyPage == 1) {
            g.drawString("快捷栏2", 120 - GraphicsHelper.stringWidth("快捷栏2") / 2, 305, 20);
        }
        // Shown while auto-hunt (function 18) is on, the same flag that makes walk() roam.
        if (myRole.hasFlag) {
            g.setColor(0xffff00);
            g.drawString("挂机中", 120 - GraphicsHelper.stringWidth("挂机中") / 2, 20, 20);
        }
        // With the tracking option on, the tracked task's name and its done state are drawn
        // right-aligned (anchor 24, top-right) under the clock line.
        ChatMessage tracked = myRole.isFlagged ? myRole.getBuff(myRole.lastBuff) : null;
        if (tracked != null) {
            g.setColor(0xffff00);
            // The y position is the font height plus 22, which puts the line just below the
            // auto-hunt label at y 20.
            g.drawString(new StringBuffer().append(tracked.getName()).append(tracked.flag ? "[已完成]" : "[未完成]").toString(), 238, 22 + GraphicsHelper.fontHeight(), 24);
        }
    }

    /**
     * DIR_KEYS[i] maps to DIRS[i]: up 2, left 4, right 6, down 8, the direction codes that step()
     * and Role use.
     */
    private static final int[] DIR_KEYS = new int[]{0x1000, 0x2000, 0x4000, 0x8000};
    private static final int[] DIRS = new int[]{2, 4, 6, 8};

    private void updateWorld() {
        // Handles at most one action per frame, in order: system menu, chat, page toggle, digit
        // hotkeys, chest, talk, tap, then walking.
        GameScreen.instance.checkBottomButton();
        if (hasFlag(0x20000)) {
            this.openPanel(25, null);
            this.menuCursor = 0;
            return;
        }
        if (hasFlag(0x40000)) {
            this.openChat();
            return;
        }
        if (hasFlag(1)) {
            this.hotkeyPage ^= 1;
            return;
        }
        // Digit k on page p runs the function of slot 8p + k. For example, page 1 key 3 is slot
        // 11, which by default is function 13.
        for (int k = 1; k <= 8; ++k) {
            if (hasFlag(1 << k)) {
                this.runFunction(getRank((this.hotkeyPage << 3) + k));
                return;
            }
        }
        // The chest opens only while the role's chest flag (isLocked) is set; onChest and
        // clearChest clear it.
        if (hasFlag(0x200) && myRole.isLocked) {
            this.openChest();
            return;
        }
        if (hasFlag(0x10000) && this.interactAhead()) {
            return;
        }
        // Map taps are only taken inside the area between the top bar and the bottom bar (y
        // 20..304).
        int tx = GameScreen.getPointerX();
        int ty = GameScreen.getPointerY();
        if (GameScreen.isPointerIn(0, 20, 240, 284, true)) {
            this.tapMap(tx, ty);
        }
        this.walk();
    }

    // one tile per step: held direction keys (or digit keys bound to 向上/向左/向右/向下), else the auto path
    private void walk() {
        // No step is taken while the last one is still animating, during a battle, or while the
        // role is in a party it does not lead. Followers move behind their leader instead.
        if (myRole.isMoving() || this.battle != null || myRole.party != null && myRole.party.slots[0] != myRole) {
            return;
        }
        if (this.guideStale) {
            this.guide();
        }
        // Uses the held key state, so holding a direction keeps walking. If several are held, the
        // last one in DIR_KEYS order wins.
        int held = GameScreen.instance.keyStatePrev;
        int dir = 0;
        for (int i = 0; i < 4; ++i) {
            if ((held & DIR_KEYS[i]) != 0) {
                dir = DIRS[i];
            }
        }
        // Digit keys bound to functions 10, 12, 14 and 16 also walk: up, left, right and down.
        // runFunction has no case for those numbers.
        for (int k = 1; k <= 8 && dir == 0; ++k) {
            if ((held & 1 << k) != 0) {
                int f = getRank((this.hotkeyPage << 3) + k);
                dir = f == 10 ? 2 : f == 12 ? 4 : f == 14 ? 6 : f == 16 ? 8 : 0;
            }
        }
        // A manual step drops the auto path and target.
        if (dir != 0) {
            this.cancelMove();
            this.step(dir);
            return;
        }
        // Pops the next path tile and turns its offset from the role into a direction. If the step
        // is blocked while more steps remain, the whole path is dropped.
        if (!this.map.isPathEmpty()) {
            int nx = this.map.getNextX();
            int ny = this.map.getNextY();
            this.map.pathSteps.removeElementAt(0);
            dir = nx > myRole.tileX ? 6 : nx < myRole.tileX ? 4 : ny > myRole.tileY ? 8 : 2;
            // step() returns false when an NPC or wall blocks the tile; the role then only turns.
            if (!this.step(dir) && !this.map.isPathEmpty()) {
                this.cancelMove();
            }
        } else if (this.moveMap == this.map.currentMapId) {
            this.arrive();
        } else if (myRole.hasFlag) {
            // auto-hunt: roam near by until a monster meets the role (the server starts the battle)
            int x = myRole.tileX + GraphicsHelper.randomInt(9) - 4;
            int y = myRole.tileY + GraphicsHelper.randomInt(9) - 4;
            // Roaming targets skip transfer points and NPC tiles. Then findPath runs from the
            // current tile.
            if (!this.map.hasPointAt(x, y) && this.npcAt(x, y) < 0) {
                this.map.findPath(myRole.tileX, myRole.tileY, x, y, false);
            }
        }
    }

    private boolean step(int dir) {
        // Direction codes move the tile: 4 and 6 change x by -1 and +1, 2 and 8 change y by -1 and
        // +1.
        int x = myRole.tileX + (dir == 4 ? -1 : dir == 6 ? 1 : 0);
        int y = myRole.tileY + (dir == 2 ? -1 : dir == 8 ? 1 : 0);
        if (!this.map.isWalkable(x, y) || this.npcAt(x, y) >= 0) {
            myRole.facing = (byte) dir;
            return false;
        }
        // One tile is 16 px. updateBoard reports the step once it has been queued.
        myRole.queueMove(dir, 16);
        return true;
    }

    // after each own step (Role.queueMove): tell the server, and take a transfer point
    public final void updateBoard() {
        // Rebuilds the entered tile from the previous tile and the facing. For example, prev (5,9)
        // facing 8 gives (5,10).
        int x = myRole.prevTileX + (myRole.facing == 4 ? -1 : myRole.facing == 6 ? 1 : 0);
        int y = myRole.prevTileY + (myRole.facing == 2 ? -1 : myRole.facing == 8 ? 1 : 0);
        // Op 5 carries x, y and facing as three bytes.
        this.request3(5, x, y, myRole.facing);
        // Stepping on a transfer point ends the auto path and sends op 6 with the tile (two
        // bytes). The server then answers with a map change (push 183).
        if (this.map.hasPointAt(x, y)) {
            this.cancelMove();
            this.request3(6, x, y, 0);
        }
        this.guideStale = true;
    }

    // 任务指引箭头: arrows (TileMap.pathNodes) from the role to the tracked (else the first) task's first target, or to
    // the transfer point towards the target's map (PathGraph route and rule); on the game thread, as paintPath
    private void guide() {
        // The old arrows are cleared first, so every early return leaves none.
        this.guideStale = false;
        this.map.pathNodes.removeAllElements();
        ChatMessage t = myRole.getBuff(myRole.lastBuff < 0 ? 0 : myRole.lastBuff);
        // Arrows are drawn only with a route graph, the guide option on, and a task that is active
        // and has targets.
        if (this.cardBar == null || !myRole.isHidden || t == null || !t.isActive() || t.getCount() == 0) {
            return;
        }
        // Target node 0 gives the tile on this map.
        CompactRecord to = new CompactRecord();
        to.flagA = (byte) t.getNodeX(0);
        to.flagB = (byte) t.getNodeY(0);
        int map = t.getNodeType(0);
        // The target is on another map: if the graph can reach it, the next hop's transfer rule
        // gives the tile to head for. If it cannot, there are no arrows.
        if (map != this.map.currentMapId) {
            to = this.cardBar.isReachable(this.map.currentMapId, map) ? this.cardBar.findRule(this.map.currentMapId, this.cardBar.nextNode()) : null;
        }
        if (to != null) {
            this.map.findPath(myRole.tileX, myRole.tileY, to.flagA, to.flagB, true);
        }
    }

    // end of an auto-walk: with a task/activity target (chestOpen) talk to the NPC standing there
    private void arrive() {
        // moveMap is cleared first, so the next frame's walk() does not arrive a second time.
        this.moveMap = 0;
        if (this.chestOpen) {
            this.chestOpen = false;
            // The NPC is talked to only if the role's option bit 2 (isMarked) is set.
            int n = this.npcAt(this.cursorRow, this.cursorCol);
            if (n >= 0 && myRole.isMarked) {
                this.request3(7, this.npcs[n].npcId, 0, 0);
            }
        }
    }

    private int npcAt(int x, int y) {
        // Linear search on the packed tile; the first NPC found wins.
        for (int i = 0; i < this.npcs.length; ++i) {
            if (this.npcTile[i] == (x << 8 | y)) {
                return i;
            }
        }
        return -1;
    }

    private boolean interactAhead() {
        // The tile in front is worked out as in step(); an NPC there gets op 7 with its id.
        int x = myRole.tileX + (myRole.facing == 4 ? -1 : myRole.facing == 6 ? 1 : 0);
        int y = myRole.tileY + (myRole.facing == 2 ? -1 : myRole.facing == 8 ? 1 : 0);
        int n = this.npcAt(x, y);
        if (n >= 0) {
            this.request3(7, this.npcs[n].npcId, 0, 0);
            return true;
        }
        return false;
    }

    private void tapMap(int sx, int sy) {
        // Screen to tile: add the camera, then shift by 4. The shift binds after the addition.
        int x = sx + this.map.getPixelX() >> 4;
        int y = sy + this.map.getPixelY() >> 4;
        int n = this.npcAt(x, y);
        // Also tries the tile one row below the tap, since a sprite drawn at its tile reaches up
        // into the row above.
        if (n < 0) {
            n = this.npcAt(x, y + 1);
        }
        if (n >= 0) {
            this.request3(7, this.npcs[n].npcId, 0, 0);
            return;
        }
        // Tapping the role's own tile asks for nearby players (op 11 [1]). Reply 11 [1] opens them
        // in a PlayerMenuPanel.
        if (x == myRole.tileX && y == myRole.tileY) {
            this.request3(11, 1, 0, 0);
            return;
        }
        this.map.findPath(myRole.tileX, myRole.tileY, x, y, false);
    }

    public final void cancelMove() {
        // The map is null after releaseResources; the other resets still run.
        if (this.map != null) {
            this.map.pathSteps.removeAllElements();
        }
        this.moveMap = 0;
        damageList = null;
    }

    // auto-walk to (x = kind, y = level) on map code; another map: the server moves us there (push 183), then we walk
    public final void startMove(short code, byte kind, byte level) {
        this.cancelMove();
        this.closePanel();
        this.moveMap = code;
        this.moveX = kind;
        this.moveY = level;
        // Same map: walk there directly. Otherwise enterMap paths to (moveX, moveY) once the
        // server's push 183 has moved the role.
        if (code == this.map.currentMapId) {
            this.map.findPath(myRole.tileX, myRole.tileY, kind, level, false);
        } else {
            // Op 32 [2][map i16][x][y]: request3 splits c into a high and a low byte. For example,
            // x 12 and y 30 give 0x0C1E, sent as 12 then 30.
            this.request3(32, 2, code, kind << 8 | level & 0xff);
        }
    }

    // a target to walk to again when a status (battle, transformation) interrupted the walk
    public final void setPendingCommand(short code, byte kind, byte level) {
        this.pendingCode = code;
        this.pendingKind = kind;
        this.pendingLevel = level;
    }

    static boolean isWithinRange(int x1, int y1, int x2, int y2) {
        // Squared distance, so this holds within a radius of 4 tiles. For example, offset (3,2)
        // gives 13 (in range) while (4,1) gives 17 (not).
        int dx = x1 - x2;
        int dy = y1 - y2;
        return dx * dx + dy * dy <= 16;
    }

    // engine requests without a helper in the tree
    private final byte[] req = new byte[64];

    private void request3(int op, int a, int b, int c) {
        int len;
        // Layouts: op 5 is [x][y][facing], op 6 [x][y], op 7 [npcId i16], op 8 [npcId
        // i16][option][c], op 32 [sub][map i16][hi][lo], and any other op is a single byte a.
        switch (op) {
            case 5:
            case 6:
                this.req[0] = (byte) a;
                this.req[1] = (byte) b;
                this.req[2] = (byte) c;
                len = op == 5 ? 3 : 2;
                break;
            case 7:
                GraphicsHelper.writeShortLE(this.req, 0, a);
                len = 2;
                break;
            case 8:
                GraphicsHelper.writeShortLE(this.req, 0, a);
                this.req[2] = (byte) b;
                this.req[3] = (byte) c;
                len = 4;
                break;
            case 32:
                this.req[0] = (byte) a;
                GraphicsHelper.writeShortLE(this.req, 1, b);
                this.req[3] = (byte) (c >> 8);
                this.req[4] = (byte) c;
                len = 5;
                break;
            default:
                this.req[0] = (byte) a;
                len = 1;
                break;
        }
        GameScreen.instance.sendPacket(op, this.req, len);
    }

    // [a u8 unless a < 0][text str]
    private void requestText(int op, int a, String text) {
        // With a below 0 the leading byte is left out: req[0] is still written, then overwritten
        // by the length.
        int off = a < 0 ? 0 : 1;
        this.req[0] = (byte) a;
        int n = text == null ? 0 : text.length();
        // Text is cut to 30 characters. The longest packet is 1 + 2 + 60 = 63 bytes, within req's
        // 64.
        if (n > 30) {
            n = 30;
        }
        // The length field counts bytes, two per character. For example, "你好" gives 4.
        GraphicsHelper.writeShortLE(this.req, off, n << 1);
        if (n > 0) {
            GraphicsHelper.writeString(this.req, off + 2, text.substring(0, n));
        }
        GameScreen.instance.sendPacket(op, this.req, off + 2 + (n << 1));
    }

    // ---------------------------------------------------------------- panels

    private static final String[] SYSTEM_MENU = new String[]{"技能", "技能介绍", "帮派", "信件", "竞技场", "活动", "徽章", "黑名单", "商城", "快捷键设置", "系统设置", "显示设置", "投诉客服", "写信", "邮寄物品", "领取物品", "安全锁", "返回登录"};
    /**
     * Chooses where reply 11 goes: 0 to the ItemMenu, 1 to the mail screen's recipient list (set
     * by selectRecipient).
     */
    private int nearbyTarget;
    /**
     * mall and npcShop let closePanel tell which shop just closed. Each is set to null there.
     */
    private ShopScreen mall;
    private ShopScreen npcShop;
    /**
     * Chooses where returnToInput sends a picked face: 0 to chat input, 1 to the letter form.
     */
    private int faceTarget;
    /**
     * Chat page last used, reopened by openChat and the pickers' cancel paths. Only applyMenuItem
     * outside battle changes it.
     */
    private int chatChannel = 1;
    /**
     * NPC of the last dialog reply. Dialog choices (op 8) and NPC-shop purchases (op 10) carry it.
     */
    private short dialogNpc;
    /**
     * Rows of screen 29 (NPC options) and screen 31 (guild menu). Both screens share it.
     */
    private String[] dialogOptions;

    private void openPanel(int id, Object panel) {
        // The old panel is closed first, so its release hook and close actions run before the new
        // one takes over.
        this.closePanel();
        // A null panel means one of the engine's own screens, picked by id.
        this.menu = panel == null ? this : panel;
        this.screenState = id;
        // These panels load images or data when opened, and closePanel releases them again.
        if (panel instanceof AttributePointPage) {
            ((AttributePointPage) panel).loadResources();
        } else if (panel instanceof BadgePage) {
            ((BadgePage) panel).load();
        } else if (panel instanceof ChestRewardScreen) {
            ((ChestRewardScreen) panel).loadImages();
        }
    }

    void closePanel() {
        // p keeps the closing panel, so its follow-up action can run after menu has been cleared.
        Object p = this.menu;
        if (p instanceof AttributePointPage) {
            ((AttributePointPage) p).releaseResources();
        } else if (p instanceof BadgePage) {
            ((BadgePage) p).unload();
        } else if (p instanceof ChestRewardScreen) {
            ((ChestRewardScreen) p).releaseImages();
        } else if (p instanceof SettingsScreen && this.visible) {
            // Hotkey stats are saved once on leaving the settings, and only when setRank changed a
            // slot.
            this.visible = false;
            GameScreen.instance.saveStats();
        }
        // Cleared before the follow-ups below, so they may open a new panel.
        this.menu = null;
        this.screenState = 0;
        if (p == null) {
            return;
        }
        // The chat item picker hands its slot back to the chat input.
        if (p == this.chatPicker) {
            this.pickedChatItem();
        } else if (p == this.npcShop) {
            this.npcShop = null;
            ShopScreen shop = (ShopScreen) p;
            // A purchase is sent as the NPC shop closes: op 10 [npcId i16][itemId i16][result
            // i32], and only when the shop's result is positive.
            if (shop.getResult() > 0) {
                GraphicsHelper.writeShortLE(this.req, 0, this.dialogNpc);
                GraphicsHelper.writeShortLE(this.req, 2, shop.getGoodsAt(shop.getSelectedIndex()).itemId);
                GraphicsHelper.writeIntLE(this.req, 4, shop.getResult());
                GameScreen.instance.sendPacket(10, this.req, 8);
            }
        } else if (p == this.mall) {
            this.mall = null;
            // returnScreen is -1 unless the mall was entered from a screen that set it.
            if (this.returnScreen >= 0) {
                this.returnFromMall();
            }
        }
    }

    private boolean updatePanel(Object p) {
        // The engine's own screens report through updateOwnScreen.
        if (p == this) {
            return this.updateOwnScreen();
        }
        if (p instanceof ItemPanel) {
            return ((ItemPanel) p).update();
        }
        if (p instanceof AttributePointPage) {
            return ((AttributePointPage) p).handleInput();
        }
        if (p instanceof PetScreen) {
            return ((PetScreen) p).handleInput();
        }
        if (p instanceof TaskMenu) {
            return ((TaskMenu) p).handleInput();
        }
        if (p instanceof ItemListScreen) {
            return ((ItemListScreen) p).handleInput();
        }
        if (p instanceof ShopScreen) {
            return ((ShopScreen) p).handleInput();
        }
        if (p instanceof SettingsScreen) {
            return ((SettingsScreen) p).handleInput();
        }
        if (p instanceof MailScreen) {
            return ((MailScreen) p).update();
        }
        if (p instanceof ChatView) {
            return ((ChatView) p).handleKey();
        }
        if (p instanceof PlayerListView) {
            return ((PlayerListView) p).handleMenuInput();
        }
        if (p instanceof SkillPanel) {
            return ((SkillPanel) p).handleInput();
        }
        if (p instanceof SkillPanel2) {
            return ((SkillPanel2) p).handleInput();
        }
        if (p instanceof GuildPanel) {
            return ((GuildPanel) p).update();
        }
        if (p instanceof ArenaPage) {
            return ((ArenaPage) p).update();
        }
        if (p instanceof ActivityPanel) {
            return ((ActivityPanel) p).update();
        }
        if (p instanceof BadgePage) {
            return ((BadgePage) p).handleInput();
        }
        if (p instanceof TradeView) {
            return ((TradeView) p).update();
        }
        if (p instanceof ChestRewardScreen) {
            return ((ChestRewardScreen) p).handleInput();
        }
        if (p instanceof ComplaintPage) {
            return ((ComplaintPage) p).handleInput();
        }
        if (p instanceof PlayerMenuPanel) {
            return ((PlayerMenuPanel) p).handleInput();
        }
        if (p instanceof ItemMenu) {
            return ((ItemMenu) p).handleInput();
        }
        if (p instanceof PointAllocPage) {
            return ((PointAllocPage) p).handleInput();
        }
        // An unknown panel type asks to be closed.
        return true;
    }

    private void paintPanel(Graphics g, Object p) {
        // Each panel type has its own paint method name; an unmatched type draws nothing.
        debugMessage = "EngDwPnl";
        if (p == this) {
            this.paintOwnScreen(g);
        } else if (p instanceof ItemPanel) {
            ((ItemPanel) p).paint(g);
        } else if (p instanceof AttributePointPage) {
            ((AttributePointPage) p).paint(g);
        } else if (p instanceof PetScreen) {
            ((PetScreen) p).paint(g);
        } else if (p instanceof TaskMenu) {
            ((TaskMenu) p).draw(g);
        } else if (p instanceof ItemListScreen) {
            ((ItemListScreen) p).paint(g);
        } else if (p instanceof ShopScreen) {
            ((ShopScreen) p).paint(g);
        } else if (p instanceof SettingsScreen) {
            ((SettingsScreen) p).paint(g);
        } else if (p instanceof MailScreen) {
            ((MailScreen) p).render(g);
        } else if (p instanceof ChatView) {
            ((ChatView) p).draw(g);
        } else if (p instanceof PlayerListView) {
            ((PlayerListView) p).drawFriendList(g);
        } else if (p instanceof SkillPanel) {
            ((SkillPanel) p).draw(g);
        } else if (p instanceof SkillPanel2) {
            ((SkillPanel2) p).paint(g);
        } else if (p instanceof GuildPanel) {
            ((GuildPanel) p).render(g);
        } else if (p instanceof ArenaPage) {
            ((ArenaPage) p).paint(g);
        } else if (p instanceof ActivityPanel) {
            ((ActivityPanel) p).paint(g);
        } else if (p instanceof BadgePage) {
            ((BadgePage) p).draw(g);
        } else if (p instanceof TradeView) {
            ((TradeView) p).paint(g);
        } else if (p instanceof ChestRewardScreen) {
            ((ChestRewardScreen) p).paint(g);
        } else if (p instanceof ComplaintPage) {
            ((ComplaintPage) p).drawPage(g);
        } else if (p instanceof PlayerMenuPanel) {
            ((PlayerMenuPanel) p).paint(g, 200);
        } else if (p instanceof ItemMenu) {
            ((ItemMenu) p).render(g);
        } else if (p instanceof PointAllocPage) {
            ((PointAllocPage) p).drawPanel(g);
        }
    }

    // hotkey functions, numbered as SettingsScreen.menuLabels
    private void runFunction(int f) {
        // Function numbers match SettingsScreen.menuLabels. Numbers 10, 12, 14 and 16 (directions)
        // are handled in walk() instead.
        switch (f) {
            case 1:
                // Resets routing so reply 11 fills this ItemMenu. Op 11 [0] asks the server for
                // the list.
                this.nearbyTarget = 0;
                this.openPanel(1, new ItemMenu(this));
                this.request3(11, 0, 0, 0);
                break;
            case 2:
                this.openPanel(2, new ItemPanel(this, 2));
                break;
            case 3:
                this.openPanel(4, new AttributePointPage(this));
                break;
            case 4:
                // A role without pets gets a message instead of the pet screen.
                if (myRole.getEquipCount() == 0) {
                    this.showMessage("您还没有宠物。");
                } else {
                    this.openPanel(5, new PetScreen(this));
                }
                break;
            case 5:
                sendQuickRecover(0);
                break;
            case 6:
                sendQuickRecover(1);
                break;
            // Functions 7 and 19 both open the task menu. 19 also asks for the walk-to places (op
            // 32 [0]).
            case 7:
            case 19:
                TaskMenu tasks = new TaskMenu(this);
                tasks.reset();
                this.openPanel(6, tasks);
                if (f == 19) {
                    this.request3(32, 0, 0, 0);
                }
                break;
            case 8:
                // Screen 7 is the engine's own world-map view.
                this.openPanel(7, null);
                break;
            // Functions 9 and 13 send op 12 with 0 or 1 and open no panel.
            case 9:
            case 13:
                this.request3(12, f == 9 ? 0 : 1, 0, 0);
                break;
            // The item list screen opens empty, and op 12 [2] asks for its contents (reply 35).
            case 11:
                this.openPanel(8, new ItemListScreen(this));
                this.request3(12, 2, 0, 0);
                break;
            // Asks for the role's own stall (op 50 with its own id). Reply 50 opens it in the chat
            // view.
            case 15:
                sendViewStall(myRole.id);
                break;
            case 17:
                this.openPanel(19, new PlayerListView(this));
                requestInfo();
                break;
            // Toggles auto-hunt, mirrors it in achievedFlags[6] and stores it as setting 25.
            case 18:
                myRole.hasFlag = !myRole.hasFlag;
                myRole.achievedFlags[6] = myRole.hasFlag;
                sendSetting((byte) 25, myRole.hasFlag ? 1 : 0);
                break;
            // Unlisted numbers do nothing here.
            default:
                break;
        }
    }

    private void openChat() {
        // Opens chat on the remembered page.
        this.chat.setPage(this.chatChannel);
        this.openPanel(12, this.chat);
    }

    private void runSystemItem(int i) {
        // Indices follow SYSTEM_MENU. The last entry, 返回登录, falls to default and ends the session.
        switch (i) {
            case 0:
                // The skill panel gets a snapshot of the learnable list as it is now.
                SkillPanel skills = new SkillPanel(this);
                skills.skillCount = this.learnable.size();
                skills.skills = new Rect[skills.skillCount];
                this.learnable.copyInto(skills.skills);
                skills.open();
                this.openPanel(14, skills);
                break;
            case 1:
                this.openPanel(27, new SkillPanel2(this));
                break;
            case 2:
                this.openGuildMenu();
                break;
            case 3:
                this.openMail();
                break;
            case 4:
                this.openPanel(16, new ArenaPage(this));
                this.requestDataSlot(1);
                break;
            case 5:
                this.openPanel(17, new ActivityPanel(this, 0));
                this.sendSelect(1);
                break;
            case 6:
                this.openPanel(18, new BadgePage(this));
                break;
            case 7:
                this.openPanel(26, new PlayerListView(this));
                this.request3(37, 0, 0, 0);
                break;
            // The message waits (msgWait) until reply 29 hides it and opens the mall.
            case 8:
                this.sendEnterShop();
                this.showFlaggedMessage("进入商城，请稍后……", true);
                break;
            // Entries 9 and 10 open SettingsScreen on its page 0 or 1.
            case 9:
            case 10:
                this.openPanel(10, new SettingsScreen(this, i - 9));
                break;
            case 11: // 显示设置: 系统设置 turned to its display page, as its right key does
                SettingsScreen settings = new SettingsScreen(this, 1);
                settings.openDisplayPage();
                this.openPanel(10, settings);
                break;
            // The complaint page is filled with content 0 before it is shown.
            case 12:
                ComplaintPage page = new ComplaintPage(this);
                page.initContent(0);
                this.openPanel(22, page);
                break;
            case 13:
                GameScreen.instance.showNameInput();
                break;
            // Mail with items: the mail screen starts in limited mode on its recipient menu.
            case 14:
                this.inventory.limitedMode = true;
                this.inventory.openRecipientMenu();
                this.openPanel(11, this.inventory);
                break;
            case 15:
                this.request3(105, 0, 0, 0);
                break;
            case 16:
                GameScreen.instance.showTitledTipScreen(38, "设置安全锁密码");
                break;
            // Index 17 and anything larger close the session.
            default:
                GameScreen.instance.closeSession();
                break;
        }
    }

    /**
     * Entries 0..3 are for guild members; 3 and 4 are for players without a guild.
     */
    private static final String[] GUILD_MENU = new String[]{"帮派信息", "帮派成员", "帮派管理", "帮派列表", "建立帮派"};
    /**
     * Set when guild entry 2 is chosen. onGuild then turns a member-detail reply into the
     * member-management state.
     */
    private boolean guildManage;

    // system menu 帮派: a member's guild screens, else the guild list and founding one
    private void openGuildMenu() {
        // With a guild the first four entries show. Without one, only 帮派列表 and 建立帮派 show, and
        // runGuildItem gets the cursor plus 3. For example, cursor 1 becomes item 4.
        int from = myRole.hasCreator() ? 0 : 3;
        this.dialogOptions = new String[from == 0 ? 4 : 2];
        System.arraycopy(GUILD_MENU, from, this.dialogOptions, 0, this.dialogOptions.length);
        this.openPanel(31, null);
        this.menuCursor = 0;
    }

    private void runGuildItem(int i) {
        // Founding a guild sends op 54 [16] and opens no panel.
        if (i == 4) {
            this.request3(54, 16, 0, 0);
            return;
        }
        GuildPanel gp = new GuildPanel(this);
        // Info, members and list each send their request, whose reply fills the GuildPanel opened
        // below. Manage switches the panel into its manage state.
        this.guildManage = i == 2;
        if (i == 0) {
            this.request3(54, 0, 0, 0);
        } else if (i == 1) {
            this.sendReadDataTeam(1, 0);
        } else if (i == 2) {
            gp.setManageState();
        } else {
            sendGuildListPage(1);
        }
        this.openPanel(15, gp);
    }

    private void openMail() {
        // Mails are sorted each time before the mail screen is shown.
        this.inventory.sortMails();
        this.openPanel(11, this.inventory);
    }

    // engine-owned screens: 7 world map, 25 system menu, 29 NPC dialog, 30 face picker
    private boolean updateOwnScreen() {
        // Counts rows per screen: the system menu length, the option rows for 29 and 31, and 34
        // faces for 30. The world map has none.
        GameScreen.instance.checkBottomButton();
        // The face grid has 6 columns and cells of 36x40 px. A tap on the cell or row already
        // under the cursor confirms it; the first tap only moves the cursor.
        int n = this.screenState == 25 ? SYSTEM_MENU.length : this.screenState == 29 || this.screenState == 31 ? (this.dialogOptions == null ? 0 : this.dialogOptions.length) : this.screenState == 30 ? 34 : 0;
        int rowH = GraphicsHelper.fontHeight() + 4;
        boolean chosen = false;
        // Cell i sits at column i % 6, row i / 6. For example, face 13 is column 1, row 2.
        if (this.screenState == 30) {
            for (int i = 0; i < 34; ++i) {
                if (GameScreen.isPointerIn(19 + i % 6 * 36, 36 + i / 6 * 40, 30, 30, true)) {
                    chosen = this.menuCursor == i;
                    this.menuCursor = i;
                }
            }
        } else {
            for (int i = 0; i < n; ++i) {
                if (GameScreen.isPointerIn(20, this.listTop(n) + i * rowH, 200, rowH, true)) {
                    chosen = this.menuCursor == i;
                    this.menuCursor = i;
                }
            }
        }
        // Up and down move by one row: 6 cells in the face grid, 1 in lists. Left and right work
        // only in the grid.
        int step = this.screenState == 30 ? 6 : 1;
        if (hasFlag(0x1000) && this.menuCursor >= step) {
            this.menuCursor -= step;
        } else if (hasFlag(0x8000) && this.menuCursor + step < n) {
            this.menuCursor += step;
        } else if (this.screenState == 30 && hasFlag(0x2000) && this.menuCursor > 0) {
            --this.menuCursor;
        } else if (this.screenState == 30 && hasFlag(0x4000) && this.menuCursor < n - 1) {
            ++this.menuCursor;
        } else if (hasFlag(0x40000)) {
            if (this.screenState == 29) {
                this.request3(8, this.dialogNpc, -1, 0);
            } else if (this.screenState == 30) {
                this.returnToInput(-1);
            }
            return true;
        } else if (chosen || hasFlag(0x30000)) {
            // The system and guild menus close before running the item. They return false because
            // the item may already have opened the next panel.
            if (this.screenState == 25) {
                this.closePanel();
                this.runSystemItem(this.menuCursor);
                return false;
            }
            if (this.screenState == 31) {
                this.closePanel();
                this.runGuildItem(this.menuCursor + (myRole.hasCreator() ? 0 : 3));
                return false;
            }
            // A dialog choice goes out as op 8 [npc][index][0], and the screen closes.
            if (this.screenState == 29 && n > 0) {
                this.request3(8, this.dialogNpc, this.menuCursor, 0);
                return true;
            }
            if (this.screenState == 30) {
                this.returnToInput(this.menuCursor + 1);
                return true;
            }
            // The world map closes on confirm. A dialog with no rows stays open.
            return this.screenState != 29;
        }
        return false;
    }

    private int listTop(int n) {
        // Centres n rows around y 160. For example, with font height 12 (rows 16 px), 18 rows
        // start at 160 - 144 = 16.
        return 160 - n * (GraphicsHelper.fontHeight() + 4) / 2;
    }

    private void paintOwnScreen(Graphics g) {
        // World map: the minimap is drawn with an offset of (20,30), and the role is a red 3x3 dot
        // at its tile coordinates, one pixel per tile.
        if (this.screenState == 7) {
            g.setColor(0x262123);
            g.fillRect(0, 0, 240, 320);
            GameScreen.instance.drawTopFrame(g, 0);
            g.setColor(0xffffff);
            g.drawString(this.map.mapName == null ? "" : this.map.mapName, 120 - GraphicsHelper.stringWidth(this.map.mapName == null ? "" : this.map.mapName) / 2, 2, 20);
            g.translate(20, 30);
            this.map.paintMinimap(g, 0, 0);
            g.setColor(0xff0000);
            // Drawn in the translated space, so tile (10,5) lands on screen at (30,35).
            g.fillRect(myRole.tileX, myRole.tileY, 3, 3);
            g.translate(-20, -30);
        } else if (this.screenState == 30) {
            g.setColor(0x262123);
            g.fillRect(0, 0, 240, 320);
            GameScreen.instance.drawTopFrame(g, 0);
            GameScreen.instance.drawTiledFrame(g, 2, 22, 236, 282);
            Image faces = ImageManager.getInstance().getImage("/res/pic/face.png");
            g.setColor(0xd89209);
            g.fillRect(19 + this.menuCursor % 6 * 36, 36 + this.menuCursor / 6 * 40, 23, 23);
            for (int i = 0; i < 34; ++i) {
                // The face sheet has 9 faces of 15 px per row, while the screen grid has 6 per
                // row. Face i is cut from column i % 9, row i / 9.
                GraphicsHelper.drawImageRegion(g, faces, i % 9 * 15, i / 9 * 15, 15, 15, 23 + i % 6 * 36, 40 + i / 6 * 40);
            }
        } else {
            // Dialog and guild screens both draw dialogOptions.
            String[] rows = this.screenState == 25 ? SYSTEM_MENU : this.dialogOptions;
            int n = rows == null ? 0 : rows.length;
            int rowH = GraphicsHelper.fontHeight() + 4;
            int top = this.listTop(n);
            g.setColor(136, 91, 15);
            g.drawRect(20, top - 4, 200, n * rowH + 8);
            g.setColor(16639406);
            g.fillRect(21, top - 3, 199, n * rowH + 7);
            for (int i = 0; i < n; ++i) {
                if (i == this.menuCursor) {
                    g.setColor(216, 146, 9);
                    g.fillRect(21, top + i * rowH, 199, rowH);
                }
                g.setColor(0);
                g.drawString(rows[i], 120 - GraphicsHelper.stringWidth(rows[i]) / 2, top + i * rowH + 2, 20);
            }
        }
        // Soft-key captions for every own screen: confirm on the left, back on the right.
        GraphicsHelper.drawImageRegion(g, overlayImage, 0, 0, 24, 11, 12, 306);
        GraphicsHelper.drawImageRegion(g, overlayImage, 0, 33, 24, 11, 204, 306);
    }

    // the face picker was opened from the chat input (faceTarget 0) or from the letter form (1)
    private void returnToInput(int face) {
        // A face above 0 is inserted into the target input. -1 just reopens that input unchanged.
        if (this.faceTarget == 1) {
            if (face > 0) {
                GameScreen.instance.showNameScreenWithValue(face);
            } else {
                GameScreen.instance.showNameScreen();
            }
        } else if (face > 0) {
            GameScreen.instance.insertMarkA(face);
        } else {
            GameScreen.instance.showInputScreen(this.chatChannel);
        }
    }

    // ---------------------------------------------------------------- messages and form callbacks

    public final void showMessage(String text) {
        // This box closes on any confirm or tap.
        this.showFlaggedMessage(text, false);
    }

    // wait = true keeps the box until hideMessage() (a reply is pending) or the right soft key
    public final void showFlaggedMessage(String text, boolean wait) {
        GraphicsHelper.showPanel(text);
        this.msgShown = true;
        this.msgWait = wait;
    }

    /**
     * Replies that end a wait, such as the mall list or results, call this.
     */
    public final void hideMessage() {
        this.msgShown = false;
    }

    // chat text from WorldChannelForm (its channel) or ChatForm (5 = battle)
    public final void applyMenuItem(int mode, String text) {
        this.chat.setPage(mode);
        this.chat.sendChat(mode, text);
        // In battle, the line is sent but the chat panel is not reopened and the channel is not
        // remembered.
        if (this.battle == null) {
            this.chatChannel = mode;
            this.openPanel(12, this.chat);
        }
    }

    public final void finishMenu() {
        // The chat form was left without sending; outside battle the chat panel comes back.
        if (this.battle == null) {
            this.chat.cancelAction();
            this.openPanel(12, this.chat);
        }
    }

    public final void applyTrade(String card, String password) {
        // Card and password go only to an open ShopScreen; otherwise they are dropped.
        if (this.menu instanceof ShopScreen) {
            ((ShopScreen) this.menu).validateCardNumbers(card, password);
        }
    }

    // emote picker for the chat input, item picker for the chat input, emote picker for the letter form
    public final void nextPage() {
        this.faceTarget = 0;
        this.openPanel(30, null);
        this.menuCursor = 0;
    }

    public final void pauseScene() {
        this.faceTarget = 1;
        this.openPanel(30, null);
        this.menuCursor = 0;
    }

    public final void prevPage() {
        // Item picker in chat mode. closePanel spots it through chatPicker and calls
        // pickedChatItem.
        this.chatPicker = new ItemPanel(this, 1, true);
        this.openPanel(2, this.chatPicker);
    }

    /**
     * Non-null only while the chat item picker is open.
     */
    private ItemPanel chatPicker;

    private void pickedChatItem() {
        // The picker's chosen slot is read, then the reference is dropped.
        int slot = this.chatPicker.getPendingSlot();
        this.chatPicker = null;
        // A slot that still holds an item is inserted as a link. Otherwise the chat input reopens
        // on chatChannel.
        if (slot >= 0 && myRole.getBagItem(slot) != null) {
            GameScreen.instance.insertMarkB(slot);
        } else {
            GameScreen.instance.showInputScreen(this.chatChannel);
        }
    }

    // answer to the server's text prompt (InputForm 29/32): ok = 1 with the text, 0 = cancelled
    public final void forwardInteract(int ok, String text) {
        this.requestText(9, ok, text);
    }

    // answer to the anti-bot check (InputForm 10)
    public final void closeMessageWith(String text) {
        this.requestText(197, -1, text);
    }

    public final void selectRecipient(int kind) {
        // Reply 11 goes to the mail screen's recipient list when this is 1.
        this.nearbyTarget = kind;
        this.request3(11, 0, 0, 0);
    }

    // ItemMenu in pick mode: the player chosen for the waiting panel
    static void choosePlayer(int id) {
        GameEngine e = instance;
        // The chosen player id is written only if a prompt is waiting.
        if (e.auctionPanel != null) {
            e.auctionPanel.targetId = id;
            e.auctionPanel.step = 0;
            e.screenState = 3;
        }
    }

    // TaskMenu's second tab: the places to walk to ("寻路"), answered with 32 [1] → TaskMenu.loadListAndSelect (tab view)
    static void closeMenu() {
        instance.request3(32, 1, 0, 0);
    }

    static void restoreScreen() {
        instance.closePanel();
    }

    public final void setCurrentIndex(byte pet) {
        // Only the slot number is stored; nothing else changes.
        this.selectedSlot = pet;
    }

    // Battle toolbar '#': the system menu over the battle
    public final void startSaveMenu() {
        // Opens the engine's system menu, which update then serves before the battle.
        this.openPanel(25, null);
        this.menuCursor = 0;
    }

    // PointAllocPage option 1: allocate the points by hand
    public final void startLoad() {
        // Opens the manual point allocation page, screen 4.
        this.openPanel(4, new AttributePointPage(this));
    }

    public final void endBattle() {
        // Effects are released before the battle is dropped.
        if (this.battle != null) {
            this.battle.releaseEffects();
        }
        this.battle = null;
        this.watching = false;
        // With points to spend and hint 7 unlocked, the allocation page opens after the battle.
        if (myRole.hasBonus() && myRole.unlockedFlags[7]) {
            this.openPanel(28, new PointAllocPage(this));
        }
        // A walk that was interrupted is resumed once. The target is cleared after the restart.
        if (this.pendingCode != 0) {
            this.startMove(this.pendingCode, this.pendingKind, this.pendingLevel);
            this.pendingCode = 0;
        }
    }

    public final void handleEnterPacket(byte[] packet) {
        this.startBattle(packet);
    }

    private void startBattle(byte[] data) {
        // A start that arrives during a battle is copied and parked in pendingPacket, and the
        // running battle is told to end.
        if (this.battle != null) {
            byte[] copy = new byte[data.length];
            System.arraycopy(data, 0, copy, 0, data.length);
            this.battle.pendingPacket = copy;
            this.battle.markBattleEnded();
            return;
        }
        this.cancelMove();
        this.closePanel();
        // Layout: [sub][byte 1][watching][i16 at 3][unit list from 5]. Byte 1 and the i16 go to
        // the Battle constructor.
        this.watching = data[2] != 0;
        // Walking and the open panel are dropped before the battle is built, so neither carries
        // into it.
        this.battle = new Battle(this, data[1], GraphicsHelper.readShortLE(data, 3));
        this.battle.parseUnitList(data, 5, this.watching);
        this.battle.loadBattleAssets();
    }

    public final void onLevelUp() {
        // Adds a system line and starts the falling peach flowers that drawEffects spawns.
        this.chat.addSysMessage(new StringBuffer().append("恭喜你升到").append(myRole.getLevel()).append("级！").toString());
        PeachFlowerEffect.trigger();
    }

    // the bag/equipment view (screenState 2) shows equipment slot `slot`, which changed
    public final void refreshSlot(int slot, boolean toBag) {
        if (this.menu instanceof ItemPanel) {
            ((ItemPanel) this.menu).setState(1);
        }
    }

    // Role.sortBag moved a bag item (onto a stack or a free slot): the server does the same; keep the open bag's cursor on it
    static void notifySlotMove(int from, int to) {
        // The same move is sent as op 22 [from][to].
        sendMoveItem(from, to);
        if (instance != null && instance.menu instanceof ItemPanel) {
            ItemPanel bag = (ItemPanel) instance.menu;
            // 18 slots per bag page. For example, slot 40 is page 2, slot 4.
            bag.setPage(to / 18);
            bag.setSlot(to % 18);
        }
    }

    public final void clearChest() {
        // Clears the chest state and the role's chest flag and value.
        this.chestIndex = -1;
        this.chestSlots = null;
        myRole.isLocked = false;
        myRole.mainStat = 0;
    }

    // mall context: where to come back when the mall closes
    public final void setSelectedSlot(int screen) {
        this.returnScreen = screen;
    }

    public final void setEquipSlot(int view) {
        this.returnView = view;
    }

    public final int getEquipSlot() {
        return this.returnView;
    }

    public final void setGridPosition(int page, int slot) {
        this.returnPage = page;
        this.returnSlot = slot;
    }

    public final void setDragSlot(int index) {
        this.returnDrag = index;
    }

    public final void setHoverSlot(int attr) {
        this.returnHover = attr;
    }

    private void returnFromMall() {
        // returnScreen is reset first, so closing the reopened view does not return again.
        int r = this.returnScreen;
        this.returnScreen = -1;
        // From the bag forge: the bag and the forge screen reopen on the same item (page*18 +
        // slot) and attribute, and the bag is busy in state 3.
        if (r == 2) {
            ItemPanel bag = new ItemPanel(this, 2);
            bag.setPage(this.returnPage);
            bag.setSlot(this.returnSlot);
            this.statusView = new EnhanceScreen(this, this.returnView);
            this.statusView.setFirstSlot(this.returnPage * 18 + this.returnSlot);
            this.statusView.setSelectedAttr(this.returnHover);
            bag.setBusy(3);
            this.openPanel(2, bag);
        } else if (this.returnView == 10) {
            // View 10 is the bag's revive mode, restored with the saved index.
            ItemPanel bag = new ItemPanel(this, 2);
            bag.openRevive(this.returnDrag);
            this.openPanel(2, bag);
        } else {
            // Otherwise the pet screen reopens on the saved pet.
            PetScreen.setSelectedIndex(this.returnDrag);
            this.openPanel(5, new PetScreen(this));
        }
    }

    // ---------------------------------------------------------------- settings

    static int getRank(int slot) {
        // Slots are 1-based. A stored function outside 1..19 falls back to the default. For
        // example, slot 1 holding 0 gives function 1.
        int f = GameScreen.instance.stats[slot - 1];
        return f <= 0 || f > 19 ? DEFAULT_RANKS[slot - 1] : f;
    }

    static void setRank(int slot, int function) {
        // Marks the change so closing the settings screen saves the stats.
        GameScreen.instance.setStat(slot - 1, function);
        instance.visible = true;
    }

    static void initRanks() {
        // Writes all 16 defaults and saves at once.
        for (int i = 0; i < 16; ++i) {
            GameScreen.instance.setStat(i, DEFAULT_RANKS[i]);
        }
        GameScreen.instance.saveStats();
    }

    // SettingsScreen rows: 1..4 world/nearby/battle/guild channel, 6 other players shown; stored as 145 keys 51..56
    static void setOption(int option, int value) {
        // Key 50 + option. For example, option 6 is key 56.
        sendSetting((byte) (50 + option), value);
    }

    static void setSelectedBadge(int badge) {
        // Updates the role, then stores the badge as setting 3.
        myRole.setBadgeId(badge);
        sendSetting((byte) 3, badge);
    }

    // BadgePage shows title `title` (-1 none): it becomes the role's type-2 title
    static void setBadgeIndex(int title) {
        // The previous type-2 title goes back to 1 and the chosen one becomes 2. For example,
        // [1,2,1] with title 2 becomes [1,1,2], and title -1 leaves no type-2 entry.
        int[] types = myRole.titleTypes;
        for (int i = 0; types != null && i < types.length; ++i) {
            if (types[i] == 2 || i == title) {
                types[i] = i == title ? 2 : 1;
            }
        }
        sendSetting((byte) 4, title);
    }

    // ---------------------------------------------------------------- game data

    // monster / pet / mount template; unknown ids get a plain-image template until push 174 fills it
    public final AttributeSet findMonsterById(int id) {
        // Missing ids are made once, with their own id as the secondary id, and are kept from then
        // on.
        AttributeSet set = (AttributeSet) this.monsters.get(new Integer(id));
        if (set == null) {
            set = new AttributeSet(id);
            set.setSecondaryId(id);
            this.monsters.put(new Integer(id), set);
        }
        return set;
    }

    // skill template (name, tier in level, description); filled by push 175 and reply 78; id 0 is no skill
    public final ItemInfo findSkillEntry(int id) {
        ItemInfo info = (ItemInfo) this.skills.get(new Integer(id));
        // Id 0 returns null; any other unknown id gets the placeholder name "技能" plus the id, at
        // tier 1.
        if (info == null && id != 0) {
            info = new ItemInfo();
            info.name = new StringBuffer().append("技能").append(id).toString();
            info.level = 1;
            this.skills.put(new Integer(id), info);
        }
        return info;
    }

    static int getLevelTier(int skillId) {
        // Reads the tier of a skill; id 0 has no entry, so it returns null.
        return instance.findSkillEntry(skillId).level;
    }

    // map name from /res/dat/scene.dat (the same records TileMap.loadMapInfo reads)
    public final String getMapName(int id) {
        // Built once. Records are [mapId i16][nameLen i16][name][2 bytes][points u8][points × 4
        // bytes]; only the name is kept.
        if (this.mapNames == null) {
            this.mapNames = new Hashtable();
            try {
                InputStream in = this.getClass().getResourceAsStream("/res/dat/scene.dat");
                byte[] buf = new byte[4096];
                // A count of records comes first, as i16.
                in.read(buf, 0, 2);
                int count = GraphicsHelper.readShortLE(buf, 0);
                for (int i = 0; i < count; ++i) {
                    in.read(buf, 0, 4);
                    int mapId = GraphicsHelper.readShortLE(buf, 0);
                    int nameLen = GraphicsHelper.readShortLE(buf, 2);
                    // Reads the name plus three bytes: two skipped, and the point count.
                    in.read(buf, 0, nameLen + 3);
                    int points = buf[nameLen + 2];
                    if (points > 0) {
                        in.read(buf, nameLen + 3, points << 2);
                    }
                    // The name is decoded from the start of the buffer, which the reads above have
                    // filled.
                    this.mapNames.put(new Integer(mapId), GraphicsHelper.readString(buf, 0, nameLen));
                }
                in.close();
            } catch (Exception e) {
                GraphicsHelper.printLine("getMapName: scene.dat");
            }
        }
        // An unknown id, or a failed read, gives "离线".
        String name = (String) this.mapNames.get(new Integer(id));
        return name == null ? "离线" : name;
    }

    // the item block after the item id; marks the details as loaded; returns the offset after it
    public final int readItem(Gear gear, byte[] data, int off) {
        // Layout: kind, count i16, flags, locked, grade, slot, bind, durability i16, timeLeft i32,
        // stackCount i32, five i16 bonuses, three bytes, then the attribute lists. With one
        // attribute and no extras the block is 31 + 1 + 3 + 1 = 36 bytes.
        gear.kind = data[off++];
        gear.count = GraphicsHelper.readShortLE(data, off);
        off += 2;
        gear.flags = data[off++];
        // flag is bits 1 and 2 of flags. For example, flags 0x05 gives 2.
        gear.flag = (byte) (gear.flags >> 1 & 3);
        gear.locked = data[off++] == 1;
        gear.grade = data[off++];
        gear.slot = (short) (data[off++] & 0xff);
        gear.bindState = data[off++];
        gear.durability = GraphicsHelper.readShortLE(data, off);
        off += 2;
        gear.timeLeft = GraphicsHelper.readIntLE(data, off);
        off += 4;
        gear.stackCount = GraphicsHelper.readIntLE(data, off);
        off += 4;
        gear.bonusA = GraphicsHelper.readShortLE(data, off);
        gear.bonusB = GraphicsHelper.readShortLE(data, off + 2);
        gear.bonusC = GraphicsHelper.readShortLE(data, off + 4);
        gear.bonusD = GraphicsHelper.readShortLE(data, off + 6);
        gear.bonusE = GraphicsHelper.readShortLE(data, off + 8);
        off += 10;
        gear.equipSlotA = data[off++];
        gear.equipSlotB = data[off++];
        gear.stateCode = data[off++];
        // Old attributes are cleared, so a re-read replaces them instead of adding to them.
        gear.clearAttrs();
        // Each attribute entry is [kind u8][value i16], 3 bytes.
        int n = data[off++];
        for (int i = 0; i < n; ++i) {
            gear.addAttr(data[off], GraphicsHelper.readShortLE(data, off + 1));
            off += 3;
        }
        // Extra attributes use the same 3-byte entries; their count goes along with each entry.
        n = data[off++];
        for (int i = 0; i < n; ++i) {
            gear.setExtraAttr(n, i, data[off], GraphicsHelper.readShortLE(data, off + 1));
            off += 3;
        }
        // Re-fetches the template and marks the details as loaded.
        gear.template = ItemManager.getInstance().getItem(gear.itemId);
        gear.selected = true;
        return off;
    }

    // the pet block after the pet id; returns the offset after it
    public final int readItem(Pet pet, byte[] data, int off) {
        // Layout: name, flags, locked, talent, level i16, eight i32 (exp, hp, max hp, attack,
        // defense, speed, loyalty, hunger), evolve i16, four i32, five i16 stats, growth, five
        // skill levels, bonus, happiness, ownerId, class, skills.
        int len = GraphicsHelper.readShortLE(data, off);
        pet.petName = GraphicsHelper.readString(data, off + 2, len);
        off += 2 + len;
        pet.petFlags = data[off++];
        pet.locked = data[off++] == 1;
        pet.talentType = data[off++];
        pet.level = GraphicsHelper.readShortLE(data, off);
        off += 2;
        pet.exp = GraphicsHelper.readIntLE(data, off);
        pet.hp = GraphicsHelper.readIntLE(data, off + 4);
        pet.maxHp = GraphicsHelper.readIntLE(data, off + 8);
        pet.attack = GraphicsHelper.readIntLE(data, off + 12);
        pet.defense = GraphicsHelper.readIntLE(data, off + 16);
        pet.speed = GraphicsHelper.readIntLE(data, off + 20);
        pet.loyalty = GraphicsHelper.readIntLE(data, off + 24);
        pet.hunger = GraphicsHelper.readIntLE(data, off + 28);
        off += 32;
        pet.evolveStage = GraphicsHelper.readShortLE(data, off);
        off += 2;
        pet.statA = GraphicsHelper.readIntLE(data, off);
        pet.statB = GraphicsHelper.readIntLE(data, off + 4);
        pet.statC = GraphicsHelper.readIntLE(data, off + 8);
        pet.statD = GraphicsHelper.readIntLE(data, off + 12);
        off += 16;
        for (int i = 0; i < 5; ++i, off += 2) {
            pet.setStat(i, GraphicsHelper.readShortLE(data, off));
        }
        pet.growth = GraphicsHelper.readShortLE(data, off);
        off += 2;
        for (int i = 0; i < 5; ++i, off += 2) {
            pet.skillLevels[i] = GraphicsHelper.readShortLE(data, off);
        }
        pet.bonus = GraphicsHelper.readShortLE(data, off);
        pet.happiness = GraphicsHelper.readShortLE(data, off + 2);
        pet.ownerId = GraphicsHelper.readShortLE(data, off + 4);
        off += 6;
        pet.petClass = data[off++];
        // An owner id above 0 makes a bare Gear with that id; 0 leaves no owner.
        pet.owner = pet.ownerId > 0 ? new Gear(pet.ownerId) : null;
        pet.clearSkills();
        // Each skill entry is [id i16][level i16], 4 bytes.
        int n = data[off++];
        for (int i = 0; i < n; ++i, off += 4) {
            pet.setSkill(GraphicsHelper.readShortLE(data, off), GraphicsHelper.readShortLE(data, off + 2));
        }
        // Links the monster template, which may be a placeholder until push 174 arrives.
        pet.setOwner(this.findMonsterById(pet.petId));
        pet.active = true;
        return off;
    }

    // equipment set bonus: per quality tier (grade+1)/2 the number of worn pieces, the glow shown on them
    // from three pieces on, and the one-shot flag that restarts the glow (null = own equipment)
    public final void refreshEffects(Gear[] equips) {
        // Counts the nine worn slots by tier. Grades 1-2 give tier 0, 3-4 tier 1, 5-6 tier 2 and
        // 7-8 tier 3; grade 5, for example, counts as tier 2.
        this.counts = new int[4];
        for (int i = 0; i < 9; ++i) {
            Gear gear = equips == null ? myRole.getSlotItem(i) : equips[i];
            if (gear != null && gear.grade > 0 && gear.grade < 9) {
                // Grades outside 1..8 and empty slots are not counted.
                ++this.counts[(gear.grade + 1) / 2 - 1];
            }
        }
        this.sprites = new Animation2[4];
        for (int t = 0; t < 4; ++t) {
            if (this.counts[t] >= 3) {
                // Tiers 0 and 1 use the "weaponb" glow and tiers 2 and 3 "weaponp". A tier with
                // fewer than three pieces keeps a null sprite.
                this.sprites[t] = AnimCache.getInstance().loadAnimation(t < 2 ? "weaponb" : "weaponp", "wpeffect");
            }
        }
        this.active = true;
    }

    // ---------------------------------------------------------------- enter-world data (reply 4)

    private int pos;

    /**
     * Reads one byte at pos as 0..255 and advances pos. Every decoder sets pos before its first
     * read, and the item readers return their end offset, which callers store back into pos.
     */
    private int u8(byte[] d) {
        return d[this.pos++] & 0xff;
    }

    /**
     * Advances pos by 2, then reads the little-endian short that was just passed over.
     */
    private int i16(byte[] d) {
        this.pos += 2;
        return GraphicsHelper.readShortLE(d, this.pos - 2);
    }

    private int i32(byte[] d) {
        this.pos += 4;
        return GraphicsHelper.readIntLE(d, this.pos - 4);
    }

    /**
     * A string is [byte length i16][bytes]. pos ends past the text.
     */
    private String str(byte[] d) {
        int len = this.i16(d);
        this.pos += len;
        return GraphicsHelper.readString(d, this.pos - len, len);
    }

    public final void applySaveData(byte[] data) {
        // A decoding error goes to fail(), which sets hasError, instead of out to the caller.
        try {
            this.readSaveData(data);
        } catch (Throwable e) {
            this.fail(e);
        }
    }

    private void readSaveData(byte[] data) {
        debugMessage = "ApSvDt";
        // Byte 0 is skipped; fields follow in the fixed order below. Push 192 keys refer to these
        // field numbers.
        this.pos = 1;
        int id = this.i32(data);
        // myRole is set at once, so the later setters and enterMap see the new role.
        Role r = new Role(this, id, this.str(data));
        myRole = r;
        r.female = this.u8(data) == 1;
        r.setKind(this.u8(data));
        r.headId = (byte) this.u8(data);
        r.setLevel(this.u8(data));
        r.setExperience(this.i32(data));
        r.setRetireLevel(this.u8(data));
        r.setRetireState((byte) this.u8(data));
        r.setRankPoints(this.i16(data));
        r.setSellRank(this.i16(data));
        r.setHp(this.i32(data));
        r.setMaxHp(this.i32(data));
        r.setMp(this.i32(data));
        r.setMaxMp(this.i32(data));
        r.setHealthBonus(this.i16(data));
        r.setLuckBonus(this.i16(data));
        for (int i = 1; i <= 5; ++i) {
            r.setSkillLevel(i, this.i16(data));
        }
        for (int i = 1; i <= 5; ++i) {
            r.setSkillCap(i, this.i16(data));
        }
        r.setHunger(this.i32(data));
        r.setThirst(this.i32(data));
        r.setSleep(this.i32(data));
        r.setMood(this.i32(data));
        r.setFatigue(this.i32(data));
        r.setStamina(this.i32(data));
        for (int i = 0; i < 6; ++i) {
            r.setExtraStat(i, this.i16(data));
        }
        r.setTrainingLimit(this.i32(data));
        r.setTrainingProgress(this.i32(data));
        r.setSilver(this.i32(data));
        r.setTongbao(this.i32(data));
        r.setMobao(this.i32(data));
        r.setLockPassword(this.str(data));
        // A guild id of 0 means there are no guild name or rank bytes to read. Java evaluates
        // arguments left to right, so the reads happen in order.
        int guild = this.i32(data);
        if (guild != 0) {
            r.setCreator(guild, this.str(data), this.u8(data), this.u8(data));
        }
        r.setStateBits(this.i32(data));
        r.setBadgeId(this.i16(data));
        // The look comes before its extra byte, so it is read into a local first.
        int look = this.i16(data);
        r.setAppearance(look, 0, 0, this.u8(data));
        int mapId = this.i16(data);
        int x = this.u8(data);
        int y = this.u8(data);
        int dir = this.u8(data);
        // Map, x, y and facing are read before the mount id. They are kept for enterMap at the
        // end.
        r.setMountPosition(this.i16(data), x, y, dir);
        r.openPackage(this.u8(data));
        // Each expansion is [slots i32][seconds i32], both read in argument order.
        r.setBagExpiry(this.i32(data), this.i32(data));
        r.setStorageExpiry(this.i32(data), this.i32(data));
        r.setPetExpiry(this.i32(data), this.i32(data));
        // Bag entries are [slot][itemId i16][ItemBlock]; worn entries below use the same form.
        for (int n = this.u8(data); n > 0; --n) {
            int slot = this.u8(data);
            Gear gear = new Gear(this.i16(data));
            this.pos = this.readItem(gear, data, this.pos);
            r.setBagItem(slot, gear);
        }
        for (int n = this.u8(data); n > 0; --n) {
            int slot = this.u8(data);
            Gear gear = new Gear(this.i16(data));
            this.pos = this.readItem(gear, data, this.pos);
            r.setSlotItem(slot, gear);
        }
        // The last pet with non-zero flags becomes the shown pet once every pet has loaded.
        int pets = this.u8(data);
        int shown = -1;
        for (int i = 0; i < pets; ++i) {
            Pet pet = new Pet(this.i16(data));
            this.pos = this.readItem(pet, data, this.pos);
            r.setEquipSlot(i, pet);
            if (pet.petFlags != 0) {
                shown = i;
            }
        }
        if (shown >= 0) {
            r.setEquipFlags(shown, r.getEquip(shown).petFlags);
        }
        for (int n = this.u8(data); n > 0; --n) {
            r.setAttribute(this.i16(data), this.i16(data));
        }
        for (int n = this.u8(data); n > 0; --n) {
            // Task entries are [id i16][name str][progress str]; empty progress text is skipped.
            int task = this.i16(data);
            r.addBuff(task, this.str(data));
            String text = this.str(data);
            if (text.length() > 0) {
                r.updateBuff(task, text);
            }
        }
        for (int n = this.u8(data); n > 0; --n) {
            r.setEffectSlot(this.u8(data), this.i32(data), this.u8(data), this.i32(data), this.i32(data));
        }
        // Option bits: 1 tracks a task on the HUD, 2 allows talking on arrival, 4 turns on the
        // task arrows.
        int options = this.u8(data);
        r.isFlagged = (options & 1) != 0;
        r.isMarked = (options & 2) != 0;
        r.isHidden = (options & 4) != 0;
        // Twelve hint bits. For example, 0x0083 unlocks hints 0, 1 and 7.
        int hints = this.i16(data);
        r.unlockedFlags = new boolean[12];
        for (int i = 0; i < 12; ++i) {
            r.unlockedFlags[i] = (hints & 1 << i) != 0;
        }
        r.achievedFlags = new boolean[7];
        this.autoMode = r.unlockedFlags[0];
        this.hasFocus = r.unlockedFlags[1];
        // The tutorial pointer starts at row 0 when either tutorial is on.
        this.lastDirection = this.autoMode || this.hasFocus ? 0 : -1;
        this.currentScene = this.u8(data);
        this.applyDisplay(data);
        // 18 stat bytes, of which the first 16 are the hotkey slots read by getRank.
        for (int i = 0; i < 18; ++i) {
            GameScreen.instance.setStat(i, this.u8(data));
        }
        this.chat.setLastChat(this.i32(data));
        r.mainStat = this.i32(data);
        // The server sends seconds already elapsed. The start is backdated to now minus that many
        // milliseconds.
        r.expireTime = System.currentTimeMillis() - this.i32(data) * 1000L;
        r.isLocked = this.u8(data) == 1;
        r.lastBuff = (short) this.i16(data);
        // The queue holds 15 entries, filled with the listed ids.
        r.queue = new short[15];
        for (int n = this.u8(data); n > 0; --n) {
            r.enqueue(this.i16(data));
        }
        int titles = this.u8(data);
        r.titles = new String[titles];
        r.titleTypes = new int[titles];
        r.nameList = new String[titles];
        for (int i = 0; i < titles; ++i) {
            r.titles[i] = this.str(data);
            r.titleTypes[i] = this.u8(data);
            r.nameList[i] = this.str(data);
        }
        r.refreshDisplayName();
        // The route graph for the task arrows is loaded only when the guide option is on.
        if (r.isHidden) {
            this.cardBar = new PathGraph();
            this.cardBar.load();
        }
        r.loadExtras();
        // The mailbox is kept per role id.
        GameScreen.instance.account.loadMailBox(r.id);
        // The map is entered last, after every role field is set.
        this.enterMap(mapId, x, y, dir);
        if (r.hasBonus() && r.unlockedFlags[7]) {
            this.openPanel(28, new PointAllocPage(this));
        }
        debugMessage = "ApSvDt#";
    }

    // the eight display values stored with 145 keys 82..89 (SettingsScreen screen 2)
    private void applyDisplay(byte[] data) {
        // For most flags a stored 0 means on; debugFlagB is on when non-zero. gameMode picks the
        // player limit: mode 1 gives 20, mode 2 gives 10, and 0 or 3 leave no limit.
        GameScreen.gameMode = (byte) this.u8(data);
        GameScreen.isFullscreen = this.u8(data) == 0;
        GameScreen.isLoadingAssets = this.u8(data) == 0;
        GameScreen.vibrateOn = this.u8(data) == 0;
        GameScreen.helpOn = this.u8(data) == 0;
        GameScreen.debugFlagA = this.u8(data) == 0;
        GameScreen.debugFlagB = this.u8(data) != 0;
        GameScreen.debugFlagC = this.u8(data) == 0;
        this.dialogOpen = GameScreen.gameMode == 3;
        // Mode 3 opens the dialog flag and makes the value -1.
        autoRefreshSeconds = GameScreen.gameMode == 1 ? 20 : GameScreen.gameMode == 2 ? 10 : GameScreen.gameMode == 3 ? -1 : 50;
    }

    private void enterMap(int mapId, int x, int y, int dir) {
        debugMessage = "EntMap";
        // The walk target is kept across cancelMove, so a walk to this map carries on after the
        // transfer.
        short target = this.moveMap;
        this.cancelMove();
        this.moveMap = target;
        PlayerManager pm = PlayerManager.getInstance(this);
        pm.clearPlayers();
        // In limited modes the allowed-id slots start empty (zeros), and allow() fills them as
        // players appear.
        pm.allowedIds = GameScreen.gameMode == 1 || GameScreen.gameMode == 2 ? new int[autoRefreshSeconds] : null;
        pm.loadState = 4;
        this.npcs = new Npc[0];
        this.npcTile = new int[0];
        TileMap.mapObjects = null;
        ObjectSprite.sharedValue = 0;
        // NPCs and objects are cleared before the load. Pushes 176 and 184 fill them for the new
        // map.
        this.map.loadMap(mapId, null);
        this.map.reset();
        myRole.setPositionAndSync(x, y, dir);
        this.map.setCamera(x, y, 0, 0);
        this.guideStale = true;
        // The map is the walk's target, so the role paths to the stored tile.
        if (this.moveMap == mapId) {
            this.map.findPath(x, y, this.moveX, this.moveY, false);
        }
    }

    // ---------------------------------------------------------------- server messages

    public final void dispatchPacket(int type, byte[] payload, int length) {
        // Copies exactly length bytes, so handlers may use d.length as the frame size and keep d.
        byte[] d = new byte[length];
        System.arraycopy(payload, 0, d, 0, length);
        debugMessage = new StringBuffer().append("recv").append(type).toString();
        try {
            // Types 174..199 are pushes; all others, 201 included, are replies.
            if (type >= 174 && type <= 199) {
                this.dispatchPush(type, d);
            } else {
                this.dispatchReply(type, d);
            }
        } catch (Throwable e) {
            this.fail(e);
        }
    }

    private static byte[] tail(byte[] d, int from) {
        // Copies from index from to the end, giving handlers a payload that starts at 0.
        byte[] t = new byte[d.length - from];
        System.arraycopy(d, from, t, 0, t.length);
        return t;
    }

    private String strAt(byte[] d, int off) {
        // Sets pos, so a str() that follows continues after this string.
        this.pos = off;
        return this.str(d);
    }

    // generic result [ok u8][msg str if ok == 0] at off
    private void result(byte[] d, int off) {
        this.hideMessage();
        // Shows the text only when ok is 0 and at least two bytes follow. For example, [1] just
        // hides the box, while [0][len][text] shows the text.
        if (d.length > off && d[off] == 0 && d.length > off + 2) {
            this.showMessage(this.strAt(d, off + 1));
        }
    }

    private ShopScreen openShop() {
        // A stall shown in the chat popup counts as the shop too.
        return this.menu instanceof ShopScreen ? (ShopScreen) this.menu : this.chat.getPopup();
    }

    private void dispatchReply(int type, byte[] d) {
        // The panel is captured once for the whole dispatch.
        Object p = this.menu;
        switch (type) {
            case 7:
                this.onNpcDialog(d);
                break;
            case 11:
                // 11: [1] nearby players opens the menu; otherwise the list goes to the mail
                // recipients or the ItemMenu, depending on nearbyTarget.
                if (d[0] == 1) {
                    PlayerMenuPanel players = new PlayerMenuPanel(this);
                    players.loadEntries(tail(d, 1));
                    this.openPanel(24, players);
                } else if (this.nearbyTarget == 1) {
                    this.inventory.startRequest(tail(d, 1));
                } else if (p instanceof ItemMenu) {
                    ((ItemMenu) p).parseEntries(tail(d, 1));
                }
                break;
            case 15:
                // 15: a success with the bag open goes to it; otherwise the result at byte 3 is
                // shown.
                if (d[0] == 1 && p instanceof ItemPanel) {
                    ((ItemPanel) p).onSocketResult(d);
                } else {
                    this.result(d, 3);
                }
                break;
            case 16: {
                // 16: [0 bag | 1 worn][slot][itemId i16][block]. The block is applied only if that
                // slot still holds that item.
                Gear gear = d[0] == 0 ? myRole.getBagItem(d[1]) : myRole.getSlotItem(d[1]);
                if (gear != null && gear.itemId == GraphicsHelper.readShortLE(d, 2)) {
                    this.readItem(gear, d, 4);
                }
                break;
            }
            case 17:
                // 17: [itemId i16][description str].
                ItemManager.getInstance().getItem(GraphicsHelper.readShortLE(d, 0)).description = this.strAt(d, 2);
                break;
            case 18: {
                // 18: [id][level][attack][locked][name length][name][icon id i16]. After this the
                // template counts as loaded.
                UnitRecord t = ItemManager.getInstance().getItem(GraphicsHelper.readShortLE(d, 0));
                t.level = d[2];
                t.attack = d[3];
                t.locked = d[4] != 0;
                t.iconName = GraphicsHelper.readString(d, 6, d[5]);
                t.defense = GraphicsHelper.readShortLE(d, 6 + d[5]);
                t.enabled = true;
                break;
            }
            case 19:
                // 19: [0] is a mail list. Otherwise a trade item: slot at 5, locked at 8, block
                // from 9.
                if (d[0] == 0) {
                    this.chat.onMailList(d, 0);
                } else if (p instanceof TradeView) {
                    Gear gear = ((TradeView) p).findOfferedItem(d[5]);
                    if (gear != null) {
                        gear.locked = d[8] == 1;
                        this.readItem(gear, d, 9);
                    }
                }
                break;
            case 20:
            case 33:
                this.result(d, 1);
                break;
            case 46:
                // a letter went out: [sub][1][id i32][name str][text str][month][day][hour][minute] joins the mailbox
                if (d[0] < 2 && d[1] == 1) {
                    int id = GraphicsHelper.readIntLE(d, 2);
                    String name = this.strAt(d, 6);
                    String text = this.str(d);
                    this.inventory.updateMail(id, name, text, d[this.pos], d[this.pos + 1], d[this.pos + 2], d[this.pos + 3], false);
                } else {
                    this.result(d, 1);
                }
                break;
            case 23:
                // 23: [3][1][password] confirms a new safety password; other subs show their
                // result.
                if (d[0] == 3 && d[1] == 1) {
                    myRole.setLockPassword(this.strAt(d, 2));
                    this.showMessage("安全锁密码设置成功！");
                } else {
                    this.result(d, 1);
                }
                break;
            case 25:
                // 25: pet results go to the pet screen by sub: 10 skill upgrade, 11 equip, 9
                // rename. Rename success carries the name.
                if (p instanceof PetScreen && d[0] == 10) {
                    ((PetScreen) p).onSkillUpgradeResult(d);
                } else if (p instanceof PetScreen && d[0] == 11) {
                    ((PetScreen) p).onEquipResult(d);
                } else if (p instanceof PetScreen && d[0] == 9) {
                    ((PetScreen) p).onRenameResult(d[1], d[1] == 0 ? this.strAt(d, 2) : null);
                } else {
                    this.result(d, 1);
                }
                break;
            case 26:
                if (p instanceof ItemPanel) {
                    ((ItemPanel) p).onSkillLearnPacket(d);
                }
                break;
            case 28:
                myRole.readTraits(d);
                break;
            case 29:
                this.hideMessage();
                // 29: hides the "进入商城" wait box and opens the mall with its list.
                this.mall = new ShopScreen(this, 2);
                this.mall.load(d);
                this.openPanel(9, this.mall);
                break;
            case 30:
                if (this.mall != null) {
                    this.mall.showBuyResult(d);
                }
                break;
            case 31:
                if (this.mall != null) {
                    this.mall.showPayResult(d[0]);
                }
                break;
            case 32:
                // 32: [0] list and [1] list-with-selection fill an open TaskMenu. [2] is a result.
                if (d[0] < 2 && p instanceof TaskMenu) {
                    if (d[0] == 0) {
                        ((TaskMenu) p).loadList(tail(d, 1));
                    } else {
                        ((TaskMenu) p).loadListAndSelect(tail(d, 1));
                    }
                } else if (d[0] == 2) {
                    this.result(d, 1);
                }
                break;
            case 34:
                this.onAppearance(d);
                break;
            case 35:
                // 35: sub 1..3 fill the item list screen, 0 shows text, 4 sets a team's walking
                // order.
                if (p instanceof ItemListScreen && d[0] == 1) {
                    ((ItemListScreen) p).loadItemsFormat1(d);
                } else if (p instanceof ItemListScreen && d[0] == 2) {
                    ((ItemListScreen) p).loadItemsFormat2(d);
                } else if (p instanceof ItemListScreen && d[0] == 3) {
                    ((ItemListScreen) p).loadItemsFormat3(d);
                } else if (d[0] == 0) {
                    this.showMessage(this.strAt(d, 1));
                } else if (d[0] == 4) {
                    this.setTeam(d);
                }
                break;
            case 37:
            case 44:
                // 44 goes to the mail screen when it is open; 37 and 44 otherwise fill a
                // PlayerListView.
                if (type == 44 && p == this.inventory) {
                    this.inventory.startProtocol(d, 0);
                } else if (p instanceof PlayerListView) {
                    ((PlayerListView) p).loadFriendList(d);
                }
                break;
            case 48:
            case 51: {
                // 48 and 51: [ok][code][message] for the open shop or the stall popup.
                ShopScreen shop = this.openShop();
                if (shop != null) {
                    shop.handleResult(d[0], d[1], this.strAt(d, 2));
                }
                break;
            }
            case 50:
                // 50: the stall view lives in the chat panel, which is opened first if needed.
                if (p != this.chat) {
                    this.chat.setPage(this.chatChannel);
                    this.openPanel(12, this.chat);
                }
                this.chat.onUserInfo(d);
                break;
            case 52: {
                Gear gear;
                // 52: [0] details a shop good by its index (i32 at 5). [1] is a chat link: item id
                // at 9, sender ids at 1 and 5.
                if (d[0] == 0) {
                    ShopScreen shop = this.openShop();
                    gear = shop == null ? null : shop.getGoodsAt(GraphicsHelper.readIntLE(d, 5));
                } else {
                    gear = new Gear(GraphicsHelper.readShortLE(d, 9));
                }
                if (gear != null) {
                    this.readItem(gear, d, 11);
                    // A chat link's gear is wrapped in a MapNode and bound to its sender and
                    // message ids.
                    if (d[0] == 1) {
                        MapNode node = new MapNode(gear.itemId);
                        node.sprite = gear;
                        this.chat.bindSender(GraphicsHelper.readIntLE(d, 1), GraphicsHelper.readIntLE(d, 5), node);
                    }
                }
                break;
            }
            case 53:
                this.onTrade(d);
                break;
            case 54:
                this.onGuild(d);
                break;
            case 63:
            case 64:
            case 65:
            case 66:
            case 67:
            case 68:
            case 71:
            case 116:
                this.onForge(type, d);
                break;
            case 69:
                // 69: byte 5 = -1 is a mail detail; otherwise it is the pet in that trade slot,
                // block from 6.
                if (d[5] == -1) {
                    this.chat.onMailDetail(d, 0);
                } else if (p instanceof TradeView) {
                    Pet pet = ((TradeView) p).findOfferedPet(d[5]);
                    if (pet != null) {
                        this.readItem(pet, d, 6);
                    }
                }
                break;
            case 70:
                // 70: a pending wait box closes before the arena handles the data.
                if (this.msgWait) {
                    this.hideMessage();
                }
                if (p instanceof ArenaPage) {
                    ((ArenaPage) p).onPacket(d, d[0]);
                }
                break;
            case 72:
                if (p instanceof ActivityPanel) {
                    ((ActivityPanel) p).receive(d);
                }
                break;
            case 75:
                myRole.updateBuff(GraphicsHelper.readIntLE(d, 0), this.strAt(d, 4));
                break;
            case 77:
                if (p instanceof SkillPanel) {
                    ((SkillPanel) p).onLearnResult(d[0], d[0] == 0 ? this.strAt(d, 1) : null);
                }
                break;
            case 78:
                this.findSkillEntry(GraphicsHelper.readShortLE(d, 0)).description = this.strAt(d, 2);
                break;
            case 80:
                this.onChest(d);
                break;
            case 131:
                // auto battle turned off (by 9, or its rounds ran out): the command menu comes back
                if (this.battle != null) {
                    this.battle.resetMenu();
                }
                break;
            case 201:
                // 201: [0] marks the player offline. That shows a message unless the chat is open.
                PlayerInfoPanel.getInstance(this).offline = d[0] == 0;
                if (d[0] == 0 && p != this.chat) {
                    this.showMessage("此用户不在线。");
                } else {
                    this.chat.onJoinReply(d, 0);
                }
                break;
            default:
                // Any unlisted reply is treated as a generic result at byte 0.
                this.result(d, 0);
                break;
        }
    }

    // 7: [0][npcId i16][text str][u8 n]{option str}  [1][npcId i16][u8 n]{itemId i16, price i32, ItemBlock}
    //    [2][npcId i16][form u8 29/32][title str]    [3] close
    private void onNpcDialog(byte[] d) {
        // The NPC id is read for every sub, the close sub included.
        this.dialogNpc = GraphicsHelper.readShortLE(d, 1);
        switch (d[0]) {
            case 0: {
                String text = this.strAt(d, 3);
                String[] options = new String[this.u8(d)];
                for (int i = 0; i < options.length; ++i) {
                    options[i] = this.str(d);
                }
                // The text also appears as the NPC's bubble when the NPC is on this map.
                int n = this.npcIndex(this.dialogNpc);
                if (n >= 0) {
                    this.npcs[n].setBubble(text);
                }
                // With no options the text is just a message box.
                if (options.length == 0) {
                    this.showMessage(text);
                    break;
                }
                // Options open dialog screen 29, and the message box then shows the text over it.
                this.dialogOptions = options;
                this.openPanel(29, null);
                this.menuCursor = 0;
                this.showMessage(text);
                break;
            }
            case 1: {
                ShopScreen shop = new ShopScreen(this, 1);
                // Entries are [itemId i16][price i32][ItemBlock], read in turn with the shared
                // cursor.
                this.pos = 3;
                int n = this.u8(d);
                shop.setCapacity(n);
                for (int i = 0; i < n; ++i) {
                    Gear gear = new Gear(this.i16(d));
                    int price = this.i32(d);
                    this.pos = this.readItem(gear, d, this.pos);
                    shop.addItem(gear, price);
                }
                this.openPanel(9, shop);
                // Set after openPanel, so closing the previous panel still compares against the
                // old npcShop.
                this.npcShop = shop;
                break;
            }
            case 2:
                // Byte 3 picks the input form (29 or 32), and the title follows.
                GameScreen.instance.showTitledTipScreen(d[3], this.strAt(d, 4));
                break;
            default:
                // Close: the dialog screen closes only if it is the open one; the box is hidden in
                // any case.
                if (this.screenState == 29) {
                    this.closePanel();
                }
                this.hideMessage();
                break;
        }
    }

    /**
     * Linear search by id; -1 if the NPC is not on this map.
     */
    private int npcIndex(int npcId) {
        for (int i = 0; i < this.npcs.length; ++i) {
            if (this.npcs[i].npcId == npcId) {
                return i;
            }
        }
        return -1;
    }

    // 34: appearance of another player (PlayerLoadThread asked for it)
    private void onAppearance(byte[] d) {
        // 34: players not found, or not EffectSprites, are ignored.
        PlayerManager pm = PlayerManager.getInstance(this);
        Unit u = pm.getPlayer(GraphicsHelper.readIntLE(d, 0));
        if (!(u instanceof EffectSprite)) {
            return;
        }
        EffectSprite s = (EffectSprite) u;
        // Layout from 4: name, look, sex, level, armor i16, armor star, extra, weapon i16, weapon
        // level, mount i16, action, mount armour i16, extra, state, badge i16.
        s.name = this.strAt(d, 4);
        int look = this.u8(d);
        s.female = this.u8(d) == 1;
        s.level = this.u8(d);
        s.armorId = (short) this.i16(d);
        s.armorStar = (byte) this.u8(d);
        s.setAppearance(look, s.armorId, s.armorStar, this.u8(d));
        s.weaponId = (short) this.i16(d);
        s.weaponLevel = (byte) this.u8(d);
        int mount = this.i16(d);
        int action = this.u8(d);
        int mountArmour = this.i16(d);
        // The mount id, action and mount armour must be read into locals first, because the last
        // value is read in the call's own argument list.
        s.updateEffects(mount, action, mountArmour, this.u8(d));
        s.stateFlags = (byte) this.u8(d);
        s.badgeId = (short) this.i16(d);
        s.refreshDisplayName();
        s.loaded = true;
        pm.ownRole = s;
        pm.loadState = 1;
    }

    // 35 [4][leaderId i32][u8 n]{memberId i32}: the members following a team leader on the map, in walking order
    private void setTeam(byte[] d) {
        PlayerManager pm = PlayerManager.getInstance(this);
        // The old party is disbanded before followers are added, so the list arrives in walking
        // order. An unknown leader is ignored.
        Unit leader = pm.getPlayer(GraphicsHelper.readIntLE(d, 1));
        if (leader == null) {
            return;
        }
        leader.disbandParty();
        // The member count at byte 5 is read as a signed byte.
        for (int i = 0; i < d[5]; ++i) {
            Unit u = pm.getPlayer(GraphicsHelper.readIntLE(d, 6 + i * 4));
            if (u != null && u != leader) {
                u.leaveParty();
                leader.enableFollowers();
                leader.addFollower(u);
            }
        }
    }

    // 53: the trade window, both sides
    private void onTrade(byte[] d) {
        // 53: the open trade view, or null when none is open.
        TradeView tv = this.menu instanceof TradeView ? (TradeView) this.menu : null;
        switch (d[0]) {
            case 0:
                // [0] opens a new trade with the partner's id and name.
                tv = new TradeView(this);
                tv.setPartner(GraphicsHelper.readIntLE(d, 1), this.strAt(d, 5));
                this.openPanel(20, tv);
                break;
            case 1:
                // [1] is an offer slot: slot, type, index, id i16 and count. Offers, money and
                // ready states are dropped while no trade view is open.
                if (tv != null) {
                    tv.setOffer(d[1], d[2], d[3], GraphicsHelper.readShortLE(d, 4), d[6] & 0xff);
                }
                break;
            case 2:
                if (tv != null) {
                    tv.setMyMoney(GraphicsHelper.readIntLE(d, 1));
                }
                break;
            case 3:
                if (tv != null) {
                    tv.setMyReady();
                }
                break;
            default:
                // 4 and above end the trade: the view closes, then [4][1] reports success and
                // other endings show the server's text.
                if (tv != null) {
                    this.closePanel();
                }
                // [4][0] puts its text at byte 2; other endings put it at byte 1.
                if (d[0] == 4) {
                    this.showMessage(d[1] == 1 ? "交易完成！" : this.strAt(d, 2));
                } else {
                    this.showMessage(this.strAt(d, 1));
                }
                break;
        }
    }

    // 54: guild replies, routed by the sub-command
    private void onGuild(byte[] d) {
        // 54: the open guild panel, or null.
        GuildPanel gp = this.menu instanceof GuildPanel ? (GuildPanel) this.menu : null;
        // Guild info for another player goes to the chat view.
        if (d[0] == 4) {
            this.chat.onGuildInfo(d);
            return;
        }
        // [15] sets the own guild: id i32, name, then two bytes right after the name.
        if (d[0] == 15) {
            myRole.setCreator(GraphicsHelper.readIntLE(d, 1), this.strAt(d, 5), d[this.pos], d[this.pos + 1]);
            return;
        }
        // Without an open panel, only subs 3 and up with text show a message.
        if (gp == null) {
            if (d[0] >= 3 && d.length > 5) {
                this.showMessage(this.strAt(d, 3));
            }
            return;
        }
        switch (d[0]) {
            case 0:
                gp.loadBaseInfo(d);
                break;
            case 1:
                gp.loadFullInfo(d);
                break;
            case 2:
                gp.loadInfoLite(d);
                break;
            case 5:
                gp.loadMemberList(d);
                break;
            case 6:
                gp.loadMemberDetail(d);
                // In manage mode a member detail turns the panel into member management.
                if (this.guildManage) {
                    gp.setMemberState();
                }
                break;
            case 8:
                gp.handleRankTip(d, 0);
                break;
            case 10:
                this.showMessage(this.strAt(d, 3));
                break;
            default:
                gp.handleTip(d, 0);
                break;
        }
    }

    // forge results go to the EnhanceScreen the bag keeps in statusView
    private void onForge(int type, byte[] d) {
        // With no forge screen, only the enchant result (116) goes to an open bag; the rest are
        // shown as results.
        EnhanceScreen es = this.statusView;
        if (es == null) {
            // 116 (inlay) uses the bag's enchant handler when no forge screen exists.
            if (type == 116 && this.menu instanceof ItemPanel) {
                ((ItemPanel) this.menu).onEnchantResult(d);
            } else {
                this.result(d, 0);
            }
            return;
        }
        switch (type) {
            case 63:
                es.onEquipResult(d);
                break;
            case 64:
                es.setEnhanceResult(d);
                break;
            case 65:
                es.onCraftResult(d);
                break;
            case 66:
                es.onAttrResult(d);
                break;
            case 67:
                es.onUpgradeResult(d);
                break;
            case 68:
                es.onJewelryResult(d);
                break;
            case 71:
                es.onFashionResult(d);
                break;
            default:
                es.onInlayResult(d);
                break;
        }
    }

    // 80: the nine chest contents after the pick, slot 0 = the prize
    private void onChest(byte[] d) {
        // 80: ignored unless the chest screen is open.
        if (!(this.menu instanceof ChestRewardScreen)) {
            return;
        }
        ChestRewardScreen cs = (ChestRewardScreen) this.menu;
        // Entries are [kind u8][value i32][count i32], 9 bytes each, starting after the count
        // byte.
        this.pos = 1;
        // At most nine entries are read, however many the count byte claims.
        for (int i = 0; i < 9 && i < d[0]; ++i) {
            int kind = this.u8(d);
            int value = this.i32(d);
            int count = this.i32(d);
            cs.counts[i][0] = kind;
            cs.counts[i][1] = value;
            cs.counts[i][2] = count;
            // Kinds 0 and 1 are items whose value is the item id, so their template and icon are
            // loaded.
            if (kind <= 1) {
                cs.items[i] = new Gear(value);
                cs.items[i].template = ItemManager.getInstance().getItem(value);
                cs.items[i].icon = ImageManager.getInstance().getItemImage(cs.items[i].template.defense);
            }
        }
        // The prize name: the item's name for kinds 0-1, 经验 for 2, 潜能 for 3, 道行 for anything else.
        cs.itemName = cs.counts[0][0] <= 1 ? cs.items[0].template.iconName : cs.counts[0][0] == 2 ? "经验" : cs.counts[0][0] == 3 ? "潜能" : "道行";
        // Keeps the prize's value and count.
        this.chestSlots = new int[]{cs.counts[0][1], cs.counts[0][2]};
        cs.copyResult();
        // The chest is used up, so the chest key no longer opens it.
        myRole.isLocked = false;
    }

    private void openChest() {
        // Nine empty slots, filled by reply 80.
        ChestRewardScreen cs = new ChestRewardScreen(this, 1);
        cs.items = new Gear[9];
        cs.counts = new int[9][3];
        this.chestIndex = 0;
        this.openPanel(21, cs);
    }

    private void dispatchPush(int type, byte[] d) {
        // Pushes are unsolicited server messages; the player manager is fetched once for them.
        PlayerManager pm = PlayerManager.getInstance(this);
        switch (type) {
            case 174: {
                // 174: [id][secondary id][active at 4]. Base values sit at 5, 7, ..., 13 and
                // growth at 15, ..., 23; for stat 1 these are offsets 5 and 15.
                AttributeSet set = this.findMonsterById(GraphicsHelper.readShortLE(d, 0));
                set.setSecondaryId(GraphicsHelper.readShortLE(d, 2));
                set.setActive(d[4]);
                for (int i = 1; i <= 5; ++i) {
                    set.setBaseValue(i, GraphicsHelper.readShortLE(d, 3 + i * 2));
                    set.setGrowthValue(i, GraphicsHelper.readShortLE(d, 13 + i * 2));
                }
                break;
            }
            case 175: {
                // 175: [id][tier][learnable flag][name][description].
                int id = GraphicsHelper.readShortLE(d, 0);
                ItemInfo info = this.findSkillEntry(id);
                info.level = d[2];
                // A flag of 1 adds the skill to the learnable rows shown by the skill panel.
                if (d[3] == 1) {
                    Rect row = new Rect();
                    row.left = (short) id;
                    this.learnable.addElement(row);
                }
                info.name = this.strAt(d, 4);
                info.description = this.str(d);
                // An empty description is stored as null.
                if (info.description.length() == 0) {
                    info.description = null;
                }
                break;
            }
            case 176:
                this.loadNpcs(d);
                break;
            case 178:
                myRole.setAttribute(GraphicsHelper.readShortLE(d, 0), GraphicsHelper.readShortLE(d, 2));
                break;
            case 177: {
                int n = this.npcIndex(GraphicsHelper.readShortLE(d, 0));
                if (n >= 0) {
                    this.npcs[n].setMark(d[2]);
                    this.npcs[n].setBubble(this.strAt(d, 3));
                }
                break;
            }
            case 180:
                // 180: [id i32][x][y][facing]. The new id takes a free (0) slot of the display
                // limit.
                pm.addPlayer(GraphicsHelper.readIntLE(d, 0), d[4], d[5], d[6]);
                allow(pm, GraphicsHelper.readIntLE(d, 0), 0);
                break;
            case 181:
                // 181: the removed id's slot is set back to 0.
                pm.removePlayer(GraphicsHelper.readIntLE(d, 0));
                allow(pm, 0, GraphicsHelper.readIntLE(d, 0));
                break;
            case 182: {
                // 182: another player moved. The own role's echo is ignored.
                Unit u = pm.getPlayer(GraphicsHelper.readIntLE(d, 0));
                if (u != null && u != myRole) {
                    this.walkTo(u, d[4], d[5], d[6]);
                }
                break;
            }
            case 183:
                // 183: [map i16][x][y][facing] moves the role to a new map.
                this.enterMap(GraphicsHelper.readShortLE(d, 0), d[2], d[3], d[4]);
                break;
            case 184:
                TileMap.loadObjectTable(d);
                break;
            case 185:
                TileMap.updateObject(d);
                break;
            case 186:
                TileMap.removeObject(d);
                break;
            case 187: {
                // 187: [channel][id i32][name][text][flag]. Channel 2 also shows the line as a
                // bubble over the speaker.
                int id = GraphicsHelper.readIntLE(d, 1);
                String name = this.strAt(d, 5);
                String text = this.str(d);
                this.chat.addChannelMessage(d[0], id, name, text, d[this.pos] != 0);
                Unit u = pm.getPlayer(id);
                if (u != null && d[0] == 2) {
                    u.chatText = text;
                    u.chatTime = System.currentTimeMillis();
                }
                break;
            }
            case 188:
                this.chat.addSysMessage(this.strAt(d, 0));
                break;
            case 189: {
                // 189: a letter arrives: [id][name][text][four time bytes][flag]. A system line
                // announces it.
                int id = GraphicsHelper.readIntLE(d, 0);
                String name = this.strAt(d, 4);
                String text = this.str(d);
                this.inventory.receiveMail(id, name, text, d[this.pos], d[this.pos + 1], d[this.pos + 2], d[this.pos + 3], d[this.pos + 4] == 1);
                this.chat.addSysMessage(new StringBuffer().append("您收到").append(name).append("的来信。").toString());
                break;
            }
            case 190:
                this.onParcels(d);
                break;
            case 191:
                this.onBattle(d);
                break;
            case 192:
                // 192: keys 40..42 carry two ints; every other key carries one.
                if (d[0] >= 40 && d[0] <= 42) {
                    this.setExpansion(d[0], GraphicsHelper.readIntLE(d, 1), GraphicsHelper.readIntLE(d, 5));
                    break;
                }
                this.setRoleValue(d[0] & 0xff, GraphicsHelper.readIntLE(d, 1));
                break;
            case 193:
            case 194: {
                // 193 is a bag slot and 194 a worn slot: [slot][itemId i16][block]. Item id 0
                // empties the slot.
                int slot = d[0] & 0xff;
                int itemId = GraphicsHelper.readShortLE(d, 1);
                Gear gear = null;
                if (itemId != 0) {
                    gear = new Gear(itemId);
                    this.readItem(gear, d, 3);
                }
                // Worn slots are replaced through the role with its third argument set to true.
                if (type == 194) {
                    if (gear == null) {
                        myRole.clearSlotItem(slot);
                    } else {
                        myRole.replaceSlotItem(slot, gear, true);
                    }
                } else if (gear == null) {
                    myRole.removeBagItem(slot);
                } else {
                    myRole.setBagItem(slot, gear);
                }
                break;
            }
            case 195:
                this.onPet(d);
                break;
            case 196: {
                // 196: [op][task id i32][text from 5]. 2 removes, 1 updates, anything else adds.
                // Each case marks the arrows to rebuild.
                int task = GraphicsHelper.readIntLE(d, 1);
                this.guideStale = true;
                if (d[0] == 2) {
                    myRole.removeBuff(task);
                    if (this.menu instanceof TaskMenu) {
                        ((TaskMenu) this.menu).reset();
                    }
                } else if (d[0] == 1) {
                    myRole.updateBuff(task, this.strAt(d, 5));
                } else {
                    myRole.addBuff(task, this.strAt(d, 5));
                }
                break;
            }
            case 197:
                GameScreen.instance.openDataScreen(d);
                break;
            case 198:
                this.showMessage(this.strAt(d, 0));
                break;
            case 199:
                // 199: [slot][kind][i32 at 2][i32 at 6][i32 at 10]. A negative kind clears the
                // slot.
                if (d[1] < 0) {
                    myRole.clearEffectSlot(d[0]);
                } else {
                    myRole.setEffectSlot(d[0], GraphicsHelper.readIntLE(d, 2), d[1], GraphicsHelper.readIntLE(d, 6), GraphicsHelper.readIntLE(d, 10));
                }
                break;
            default:
                break;
        }
    }

    // the display limit (20 / 10 players): the first ids that came into view take the slots of allowedIds
    private static void allow(PlayerManager pm, int id, int old) {
        // The slot holding old gets id: 180 passes old 0 to fill a free slot, and 181 passes id 0
        // to free one. For example, ids [7,0,0] plus player 9 become [7,9,0].
        int[] ids = pm.allowedIds;
        for (int i = 0; ids != null && i < ids.length; ++i) {
            if (ids[i] == old) {
                ids[i] = id;
                return;
            }
        }
    }

    // another player's move: queue the steps towards the new tile like Unit.moveTo would jump there
    private void walkTo(Unit u, int x, int y, int dir) {
        // Moves of one or two tiles in a straight line are walked. Larger ones jump.
        int dx = x - u.tileX;
        int dy = y - u.tileY;
        // A squared distance above 4 means jump. For example, (2,0) gives 4 and walks 32 px right,
        // while (2,1) gives 5 and jumps.
        if (dx * dx + dy * dy > 4) {
            u.moveTo(x, y, dir);
            return;
        }
        // x steps are queued before y, each as one stretch of 16 px per tile.
        if (dx != 0) {
            u.queueMove(dx > 0 ? 6 : 4, (dx > 0 ? dx : -dx) << 4);
        }
        if (dy != 0) {
            u.queueMove(dy > 0 ? 8 : 2, (dy > 0 ? dy : -dy) << 4);
        }
    }

    // 176: [u8 n]{npcId i16, kind u8, look i16, sex u8, name str, x u8, y u8, facing u8, mark u8,
    //      armorId i16, weaponId i16, helmetId i16, weaponGrade u8} for the current map
    private void loadNpcs(byte[] d) {
        // Replaces the whole NPC list of this map.
        this.pos = 0;
        int n = this.u8(d);
        this.npcs = new Npc[n];
        this.npcTile = new int[n];
        for (int i = 0; i < n; ++i) {
            Npc npc = new Npc(this.i16(d));
            npc.kind = (byte) this.u8(d);
            npc.npcNo = (short) this.i16(d);
            npc.sex = (byte) this.u8(d);
            npc.female = npc.sex == 1;
            npc.name = this.str(d);
            int x = this.u8(d);
            // x goes into the high byte and y into the low byte, as npcAt and drawAll expect.
            this.npcTile[i] = x << 8 | this.u8(d);
            npc.facing = (byte) this.u8(d);
            int mark = this.u8(d);
            npc.armorId = (short) this.i16(d);
            npc.weaponId = (short) this.i16(d);
            npc.helmetId = (short) this.i16(d);
            npc.weaponGrade = (byte) this.u8(d);
            npc.load(this);
            // The mark is applied after load(), once the NPC's sprites are set up.
            npc.setMark(mark);
            this.npcs[i] = npc;
        }
    }

    // 190: [u8 n]{mailId i32, fromId i32, name str, 2 × {itemId i16, count i32}, gold i32, message str, hours i32}
    private void onParcels(byte[] d) {
        // Each parcel holds up to two item slots. Slots whose item id is 0 stay null, and their
        // counts are kept anyway.
        this.pos = 0;
        int n = this.u8(d);
        int[] ids = new int[n];
        int[] from = new int[n];
        String[] names = new String[n];
        Gear[][] items = new Gear[n][2];
        int[][] counts = new int[n][2];
        int[] golds = new int[n];
        String[] messages = new String[n];
        int[] hours = new int[n];
        for (int i = 0; i < n; ++i) {
            ids[i] = this.i32(d);
            from[i] = this.i32(d);
            names[i] = this.str(d);
            // Item templates are fetched now, so the parcel list can show names.
            for (int k = 0; k < 2; ++k) {
                int itemId = this.i16(d);
                counts[i][k] = this.i32(d);
                if (itemId != 0) {
                    items[i][k] = new Gear(itemId);
                    items[i][k].template = ItemManager.getInstance().getItem(itemId);
                }
            }
            golds[i] = this.i32(d);
            messages[i] = this.str(d);
            hours[i] = this.i32(d);
        }
        // Hands every list to the mail screen and opens it.
        this.inventory.setSenderList(ids, from, names, items, counts, golds, messages, hours);
        this.openPanel(11, this.inventory);
    }

    // 191: battle start [0], round [1], result [2], unit text [3]
    private void onBattle(byte[] d) {
        // Every case except the start is ignored while no battle is running.
        switch (d[0]) {
            case 0:
                this.startBattle(d);
                break;
            case 1:
                if (this.battle != null) {
                    this.battle.parseBattleData(d);
                }
                break;
            case 2:
                if (this.battle != null) {
                    this.battle.onBattleResult(d, this.watching);
                }
                break;
            default:
                if (this.battle != null) {
                    this.battle.addUnitText(GraphicsHelper.readIntLE(d, 1), this.strAt(d, 5));
                }
                break;
        }
    }

    // 195: [pet u8][petId i16 (0 = removed)][PetBlock]
    private void onPet(byte[] d) {
        // The pet index comes from byte 0, which Java reads as a signed byte.
        int idx = d[0];
        int petId = GraphicsHelper.readShortLE(d, 1);
        Pet pet = myRole.getEquip(idx);
        // Id 0 removes the pet in that slot, if there is one.
        if (petId == 0) {
            if (pet != null) {
                myRole.removeEquip(idx);
            }
        } else if (pet != null && pet.petId == petId) {
            // Same pet: the block is re-read. A change of flags is rolled back and passed through
            // setEquipFlags, so the role handles the change.
            byte old = pet.petFlags;
            this.readItem(pet, d, 3);
            byte flags = pet.petFlags;
            // Any other pet in the slot is replaced by a new one.
            if (flags != old) {
                pet.petFlags = old;
                myRole.setEquipFlags(idx, flags);
            }
        } else {
            pet = new Pet(petId);
            this.readItem(pet, d, 3);
            myRole.setEquipSlot(idx, pet);
        }
        if (this.menu instanceof PetScreen) {
            ((PetScreen) this.menu).reloadPets();
        }
    }

    // 192: one own value changed; keys are the field numbers of applySaveData (arrays: 190+i, 200+i, 210+i, 220+i)
    private void setRoleValue(int key, int v) {
        // Keys follow the field numbers of the enter-world data. Keys 191..195, 201..205, 211..216
        // and 220..225 are array elements.
        Role r = myRole;
        switch (key) {
            case 7:
                // Level-up effects play only when the level rises.
                if (v > r.getLevel()) {
                    r.setLevel(v);
                    this.onLevelUp();
                } else {
                    r.setLevel(v);
                }
                break;
            case 8:
                r.setExperience(v);
                break;
            case 9:
                r.setRetireLevel(v);
                break;
            case 10:
                r.setRetireState((byte) v);
                break;
            case 11:
                r.setRankPoints(v);
                break;
            case 12:
                r.setSellRank(v);
                break;
            case 13:
                r.setHp(v);
                break;
            case 14:
                r.setMaxHp(v);
                break;
            case 15:
                r.setMp(v);
                break;
            case 16:
                r.setMaxMp(v);
                break;
            case 17:
                r.setHealthBonus(v);
                break;
            case 18:
                r.setLuckBonus(v);
                break;
            case 23:
                r.setTrainingLimit(v);
                break;
            case 24:
                r.setTrainingProgress(v);
                break;
            case 25:
                // Only a gain in silver starts the falling coins.
                if (v > r.getSilver()) {
                    CoinEffect.startTimer();
                }
                r.setSilver(v);
                break;
            case 26:
                r.setTongbao(v);
                break;
            case 27:
                r.setMobao(v);
                break;
            case 30:
                r.setStateBits(v);
                break;
            case 31:
                r.showBadge(v);
                break;
            case 39:
                r.openPackage(v);
                break;
            case 55:
                // Key 55 restarts the chest timer from now and clears the cancelled flag.
                r.mainStat = v;
                r.expireTime = System.currentTimeMillis();
                r.chestCancelled = false;
                break;
            case 57:
                r.isLocked = v == 1;
                break;
            case 59:
                r.enqueue(v);
                break;
            case 61:
                r.tempStat = v;
                break;
            default:
                // Skill levels 191..195 and caps 201..205 map to 1..5, vitals 211..216 map to
                // 0..5, and extra stats 220..225 map to 0..5.
                if (key > 190 && key <= 195) {
                    r.setSkillLevel(key - 190, v);
                } else if (key > 200 && key <= 205) {
                    r.setSkillCap(key - 200, v);
                } else if (key >= 211 && key <= 216) {
                    this.setVital(r, key - 211, v);
                } else if (key >= 220 && key <= 225) {
                    r.setExtraStat(key - 220, v);
                }
                break;
        }
    }

    // 192 keys 40..42 (savedata #40-#42): slots and seconds left of the bag, warehouse and pet-slot expansions
    private void setExpansion(int key, int slots, int seconds) {
        // Key 40 is the bag, 41 storage, anything else (42) pet slots.
        if (key == 40) {
            myRole.setBagExpiry(slots, seconds);
        } else if (key == 41) {
            myRole.setStorageExpiry(slots, seconds);
        } else {
            myRole.setPetExpiry(slots, seconds);
        }
    }

    private void setVital(Role r, int i, int v) {
        // Index 0..5 follows the field order of enter-world: hunger, thirst, sleep, mood, fatigue,
        // stamina.
        switch (i) {
            case 0:
                r.setHunger(v);
                break;
            case 1:
                r.setThirst(v);
                break;
            case 2:
                r.setSleep(v);
                break;
            case 3:
                r.setMood(v);
                break;
            case 4:
                r.setFatigue(v);
                break;
            default:
                r.setStamina(v);
                break;
        }
    }

    // falling coins (money gained) and peach flowers (level up) over the world
    private ScrollCamera[] particles = new ScrollCamera[12];

    private void drawEffects(Graphics g) {
        // Advances the flower phase before spawning or playing particles.
        PeachFlowerEffect.tick();
        for (int i = 0; i < this.particles.length; ++i) {
            // While coins or flowers are active, each empty slot gets one particle every third
            // frame. Coins come before flowers.
            if (this.particles[i] == null && (CoinEffect.timerState == 1 || PeachFlowerEffect.phase == 1) && this.state % 3 == 0) {
                // The new particle is attached to the current map.
                this.particles[i] = CoinEffect.timerState == 1 ? (ScrollCamera) new CoinEffect() : new PeachFlowerEffect();
                this.particles[i].attachStage(this.map);
            } else if (this.particles[i] != null && this.particles[i].playFrame(g)) {
                this.particles[i] = null;
            }
        }
    }

    // a panel waiting for a target player (engine.auctionPanel): picked in the friend list, or typed in InputForm 33
    static final class TargetPrompt {
        /**
         * step is reset to 0 by both choosePlayer and onTextEntered once a target is known.
         */
        int step;
        int targetId;
        String targetName;

        /**
         * Opens input form 33, whose text comes back through onTextEntered.
         */
        void open() {
            GameScreen.instance.showTipScreen(33);
        }

        void onTextEntered(String text) {
            // A typed name has no id, so the id is -1.
            this.targetId = -1;
            this.targetName = text;
            this.step = 0;
        }
    }

    // ---- network send helpers ----
    static byte[] sendBuffer = new byte[1024];

    /**
     * All static helpers share sendBuffer: each writes from offset 0 and sends at once, before the
     * next helper runs.
     */
    private static void sendOp(int opcode, int length) {
        GameScreen.instance.sendPacket(opcode, sendBuffer, length);
    }

    /**
     * Writes [byte length i16][text] and returns the next free offset. For example, "ab" at offset
     * 1 puts 4 at 1..2 and the text at 3..6, and returns 7.
     */
    private static int writeText(int offset, String text) {
        int byteLength = text.length() << 1;
        GraphicsHelper.writeShortLE(sendBuffer, offset, byteLength);
        GraphicsHelper.writeString(sendBuffer, offset + 2, text);
        return offset + 2 + byteLength;
    }

    private static void sendByteOp(int opcode, int value) {
        sendBuffer[0] = (byte) value;
        sendOp(opcode, 1);
    }

    private static void sendBytePair(int opcode, int a, int b) {
        sendBuffer[0] = (byte) a;
        sendBuffer[1] = (byte) b;
        sendOp(opcode, 2);
    }

    private static void sendIntOp(int opcode, int value) {
        GraphicsHelper.writeIntLE(sendBuffer, 0, value);
        sendOp(opcode, 4);
    }

    /**
     * Layout: [sub][value i32], 5 bytes.
     */
    private static void sendSubInt(int opcode, int sub, int value) {
        sendBuffer[0] = (byte) sub;
        GraphicsHelper.writeIntLE(sendBuffer, 1, value);
        sendOp(opcode, 5);
    }

    private static void sendSubText(int opcode, int sub, String text) {
        sendBuffer[0] = (byte) sub;
        sendOp(opcode, writeText(1, text));
    }

    /**
     * Four single bytes in order, used by the forge ops 63..65.
     */
    private static void sendFourBytes(int opcode, byte a, byte b, byte c, byte d) {
        sendBuffer[0] = a;
        sendBuffer[1] = b;
        sendBuffer[2] = c;
        sendBuffer[3] = d;
        sendOp(opcode, 4);
    }

    /**
     * Layout: [gear][attr i32][crystal][stone][count], 8 bytes, shared by ops 67 and 68.
     */
    private static void sendAttrRaise(int opcode, byte gear, int attr, byte crystal, byte stone, byte count) {
        sendBuffer[0] = gear;
        GraphicsHelper.writeIntLE(sendBuffer, 1, attr);
        sendBuffer[5] = crystal;
        sendBuffer[6] = stone;
        sendBuffer[7] = count;
        sendOp(opcode, 8);
    }

    /**
     * Op 46: [sub][id i32, or name str][slot1][count1 i16][slot2][count2 i16][gold i32][text]. Sub
     * 2 addresses by id, 3 by name.
     */
    private static void sendMail(int sub, int id, String name, byte slot1, short count1, byte slot2, short count2, int gold, String text) {
        sendBuffer[0] = (byte) sub;
        int offset;
        // Without a name the id takes four bytes. A name's length decides where the item fields
        // start.
        if (name == null) {
            GraphicsHelper.writeIntLE(sendBuffer, 1, id);
            offset = 5;
        } else {
            offset = writeText(1, name);
        }
        sendBuffer[offset] = slot1;
        GraphicsHelper.writeShortLE(sendBuffer, offset + 1, count1);
        sendBuffer[offset + 3] = slot2;
        GraphicsHelper.writeShortLE(sendBuffer, offset + 4, count2);
        GraphicsHelper.writeIntLE(sendBuffer, offset + 6, gold);
        sendOp(46, writeText(offset + 10, text));
    }

    /**
     * Op 145 [key][value i32]: hotkey, badge, title, channel and auto-hunt settings all go through
     * here.
     */
    public static void sendSetting(byte key, int value) {
        sendBuffer[0] = key;
        GraphicsHelper.writeIntLE(sendBuffer, 1, value);
        sendOp(145, 5);
    }

    public static void sendPair146(byte a, byte b) {
        sendBytePair(146, a, b);
    }

    /**
     * Op 155 [code i32][text], used by fail() for error reports.
     */
    public static void sendLog(int code, String text) {
        GraphicsHelper.writeIntLE(sendBuffer, 0, code);
        sendOp(155, writeText(4, text));
    }

    // details of an own bag item
    public static void sendBagItemDetail(int slot) {
        // Op 16 [0][slot] asks for a bag item and [1][slot] for a worn one. Reply 16 answers both.
        sendBytePair(16, 0, slot);
    }

    public static void requestSlotItem(int slot) {
        sendBytePair(16, 1, slot);
    }

    public static void requestItemDescription(short itemId) {
        GraphicsHelper.writeShortLE(sendBuffer, 0, itemId);
        sendOp(17, 2);
    }

    public static void requestItem(int itemId) {
        GraphicsHelper.writeShortLE(sendBuffer, 0, itemId);
        sendOp(18, 2);
    }

    /**
     * Op 15 sub 1 uses an item: [1][slot][target][choice][count i32].
     */
    public static void sendUseItem(int slot, int target, int choice, int count) {
        sendBuffer[0] = 1;
        sendBuffer[1] = (byte) slot;
        sendBuffer[2] = (byte) target;
        sendBuffer[3] = (byte) choice;
        GraphicsHelper.writeIntLE(sendBuffer, 4, count);
        sendOp(15, 8);
    }

    /**
     * Op 15 sub 0 drops: [0][slot][count i32].
     */
    public static void sendDropItem(int slot, int count) {
        sendBuffer[0] = 0;
        sendBuffer[1] = (byte) slot;
        GraphicsHelper.writeIntLE(sendBuffer, 2, count);
        sendOp(15, 6);
    }

    /**
     * Op 15 sub 2, a six-byte flying-charm use: slot, target, mode, point and count.
     */
    public static void sendFlyCharm(int slot, int target, int mode, int point, int count) {
        sendBuffer[0] = 2;
        sendBuffer[1] = (byte) slot;
        sendBuffer[2] = (byte) target;
        sendBuffer[3] = (byte) mode;
        sendBuffer[4] = (byte) point;
        sendBuffer[5] = (byte) count;
        sendOp(15, 6);
    }

    /**
     * Op 20 [0][slot] equips and [1][slot] removes. Reply 20 is a plain result.
     */
    public static void sendEquip(int slot) {
        sendBytePair(20, 0, slot);
    }

    public static void sendUnequip(int slot) {
        sendBytePair(20, 1, slot);
    }

    /**
     * Op 22 [from][to], also sent by notifySlotMove.
     */
    public static void sendMoveItem(int from, int to) {
        sendBytePair(22, from, to);
    }

    /**
     * Op 23 subs: 0 binds, 1 locks, 2 unlocks with a password, 3 sets the password.
     */
    public static void sendBind(int slot) {
        sendBytePair(23, 0, slot);
    }

    public static void sendLock(int slot) {
        sendBytePair(23, 1, slot);
    }

    // unlocks a safety-locked bag item
    public static void sendNamedStatus(int slot, String password) {
        // Layout: [2][slot][password str].
        sendBuffer[0] = 2;
        sendBuffer[1] = (byte) slot;
        sendOp(23, writeText(2, password));
    }

    // form 38: sets the safety-lock password
    public void sendMessagePacket(String password, String confirm) {
        // Layout: [3][password str][confirm str]. The first text's end offset is where the second
        // starts.
        sendBuffer[0] = 3;
        sendOp(23, writeText(writeText(1, password), confirm));
    }

    /**
     * Op 27 [kind]: functions 5 and 6 send 0 and 1.
     */
    public static void sendQuickRecover(int kind) {
        sendByteOp(27, kind);
    }

    public static void requestTraitList() {
        sendOp(28, 0);
    }

    // requests the mall listing
    public void sendEnterShop() {
        sendOp(29, 0);
    }

    // buys from the mall
    public static void sendTriggerCode(int entryId, int count, int currency) {
        // Op 30 [entryId i32][count i32][currency], 9 bytes. Reply 30 goes to the mall.
        GraphicsHelper.writeIntLE(sendBuffer, 0, entryId);
        GraphicsHelper.writeIntLE(sendBuffer, 4, count);
        sendBuffer[8] = (byte) currency;
        sendOp(30, 9);
    }

    /**
     * Op 31 [channel][card str][password str][amount i32].
     */
    public static void sendPaymentRequest(int channel, String card, String password, int amount) {
        sendBuffer[0] = (byte) channel;
        int offset = writeText(writeText(1, card), password);
        GraphicsHelper.writeIntLE(sendBuffer, offset, amount);
        sendOp(31, offset + 4);
    }

    /**
     * Ops 63 and 64 share the four-byte layout [gear][gem][charm][count].
     */
    public static void sendEnhanceGear(byte gear, byte gem, byte charm, byte count) {
        sendFourBytes(63, gear, gem, charm, count);
    }

    public static void sendEnhancePreview(byte gear, byte gem, byte charm, byte count) {
        sendFourBytes(64, gear, gem, charm, count);
    }

    public static void sendCraftBlueGear(byte a, byte b, byte c, byte d) {
        sendFourBytes(65, a, b, c, d);
    }

    /**
     * Ops 66 and 71 send two slot bytes.
     */
    public static void sendMakeGreenGear(byte gear, byte crystal) {
        sendBytePair(66, gear, crystal);
    }

    /**
     * Ops 67 and 68 share the attribute-raise layout.
     */
    public static void sendSublimateGear(byte gear, int attr, byte crystal, byte stone, byte count) {
        sendAttrRaise(67, gear, attr, crystal, stone, count);
    }

    public static void sendQuintTuple(byte jewel, int attr, byte crystal, byte stone, byte count) {
        sendAttrRaise(68, jewel, attr, crystal, stone, count);
    }

    public static void sendMakeGreenJewel(byte jewel, byte stone) {
        sendBytePair(71, jewel, stone);
    }

    /**
     * Op 116 [gear][hole i32][gem], 6 bytes.
     */
    public static void sendInlayGem(byte gear, int hole, byte gem) {
        sendBuffer[0] = gear;
        GraphicsHelper.writeIntLE(sendBuffer, 1, hole);
        sendBuffer[5] = gem;
        sendOp(116, 6);
    }

    /**
     * Op 25 [sub][pet][value i32].
     */
    public static void sendPetCommand(int sub, int pet, int value) {
        sendBuffer[0] = (byte) sub;
        sendBuffer[1] = (byte) pet;
        GraphicsHelper.writeIntLE(sendBuffer, 2, value);
        sendOp(25, 6);
    }

    public static void sendAbandonPet(int sub, int pet) {
        sendBytePair(25, sub, pet);
    }

    /**
     * Op 25 rename: [sub][pet][name str]. Reply 25 sub 9 returns the result.
     */
    public static void sendRenamePet(int sub, int pet, String name) {
        sendBuffer[0] = (byte) sub;
        sendBuffer[1] = (byte) pet;
        sendOp(25, writeText(2, name));
    }

    /**
     * Op 25 subs 3, 4, 5 and 12 carry just the pet index.
     */
    public void sendPetWatch(byte pet) {
        sendBytePair(25, 3, pet);
    }

    public void sendPetFight(byte pet) {
        sendBytePair(25, 4, pet);
    }

    public void sendPetRest(byte pet) {
        sendBytePair(25, 5, pet);
    }

    public void sendPetRide(byte pet) {
        sendBytePair(25, 12, pet);
    }

    /**
     * Op 13 locks a pet. Op 14 unlocks it with [pet][password str].
     */
    public static void sendLockPet(byte pet) {
        sendByteOp(13, pet);
    }

    public static void sendUnlockPet(int pet, String password) {
        sendBuffer[0] = (byte) pet;
        sendOp(14, writeText(1, password));
    }

    /**
     * Op 201 [source][playerId i32]. Reply 201 reports whether the player is online.
     */
    public void sendInfoQuery(int source, int playerId) {
        sendSubInt(201, source, playerId);
    }

    /**
     * Op 19 [0][playerId][slot] asks for another player's worn item. [1] asks for a trade
     * partner's item. Reply 19 tells the two apart by byte 0.
     */
    public static void sendWornItemDetail(int playerId, int slot) {
        sendBuffer[0] = 0;
        GraphicsHelper.writeIntLE(sendBuffer, 1, playerId);
        sendBuffer[5] = (byte) slot;
        sendOp(19, 6);
    }

    public static void sendTradeItemDetail(int partnerId, int slot) {
        sendBuffer[0] = 1;
        GraphicsHelper.writeIntLE(sendBuffer, 1, partnerId);
        sendBuffer[5] = (byte) slot;
        sendOp(19, 6);
    }

    /**
     * Op 69 [playerId i32][slot].
     */
    public static void sendPetDetail(int playerId, int slot) {
        GraphicsHelper.writeIntLE(sendBuffer, 0, playerId);
        sendBuffer[4] = (byte) slot;
        sendOp(69, 5);
    }

    public static void sendLookRequest(int playerId) {
        // Uses its own four-byte array instead of sendBuffer. Reply 34 fills the player's
        // appearance.
        byte[] payload = new byte[4];
        GraphicsHelper.writeIntLE(payload, 0, playerId);
        GameScreen.instance.sendPacket(34, payload, 4);
    }

    /**
     * Ops 43 and 45 add and remove friends; ops 122 and 123 do the same for the blacklist.
     */
    public static void sendAddFriend(int playerId) {
        sendIntOp(43, playerId);
    }

    // requests the friend list
    public static void requestInfo() {
        sendOp(44, 0);
    }

    public static void deleteFriend(int playerId) {
        sendIntOp(45, playerId);
    }

    public static void sendAddBlacklist(int playerId) {
        sendIntOp(122, playerId);
    }

    public static void deleteBlacklisted(int playerId) {
        sendIntOp(123, playerId);
    }

    /**
     * Op 33 [kind][playerId i32]. The PK challenge below uses kind 2.
     */
    public static void sendFightRequest(int kind, int playerId) {
        sendSubInt(33, kind, playerId);
    }

    // PK challenge
    public static void sendPlayerInfo(int playerId) {
        sendSubInt(33, 2, playerId);
    }

    public static void sendWatchBattle(int playerId) {
        sendIntOp(133, playerId);
    }

    // invites the player into my team
    public static void sendSeat(int playerId) {
        // Op 35 subs 20 and 21 invite into, or ask to join, a team.
        sendSubInt(35, 20, playerId);
    }

    // asks to join the player's team
    public static void sendRoleState(int playerId) {
        sendSubInt(35, 21, playerId);
    }

    public void sendMemberAction(int action, TeamMember member) {
        // Actions 3..6 map to other requests or open a text input. Other actions go out as op 35
        // [action][memberId].
        if (action == 3) {
            sendInfoQuery(5, member.id);
        } else if (action == 4) {
            sendAddFriend(member.id);
        } else if (action == 5) {
            GameScreen.instance.showTextInput(member.id, member.name);
        } else if (action == 6) {
            sendTradeRequest(member.id);
        } else {
            sendSubInt(35, action, member.id);
        }
    }

    // GM ban / mute / kick
    public static void sendItemAction(int playerId, int action) {
        // Op 36 [playerId i32][action].
        GraphicsHelper.writeIntLE(sendBuffer, 0, playerId);
        sendBuffer[4] = (byte) action;
        sendOp(36, 5);
    }

    /**
     * Op 40 [channel][text str].
     */
    public static void sendChatLine(int channel, String text) {
        sendSubText(40, channel, text);
    }

    // sends an emote
    public static void sendEmote(int face) {
        sendByteOp(41, face);
    }

    /**
     * Op 52 [mode][ownerId i32][value i32]. Reply 52 uses mode 0 for shop goods and 1 for chat
     * links.
     */
    public static void sendItemLinkDetail(int mode, int ownerId, int value) {
        sendBuffer[0] = (byte) mode;
        GraphicsHelper.writeIntLE(sendBuffer, 1, ownerId);
        GraphicsHelper.writeIntLE(sendBuffer, 5, value);
        sendOp(52, 9);
    }

    public static void sendViewStall(int playerId) {
        sendIntOp(50, playerId);
    }

    /**
     * Op 49 [type][index][quantity i32][price i32], 10 bytes.
     */
    public static void sendListOnStall(byte type, int index, int quantity, int price) {
        sendBuffer[0] = type;
        sendBuffer[1] = (byte) index;
        GraphicsHelper.writeIntLE(sendBuffer, 2, quantity);
        GraphicsHelper.writeIntLE(sendBuffer, 6, price);
        sendOp(49, 10);
    }

    // takes an item off the own stall
    public static void sendSlotAction(int slot) {
        sendByteOp(48, slot);
    }

    /**
     * Op 51 [shopId i32][slot][serial i32].
     */
    public static void sendShopPurchase(int shopId, int slot, int serial) {
        GraphicsHelper.writeIntLE(sendBuffer, 0, shopId);
        sendBuffer[4] = (byte) slot;
        GraphicsHelper.writeIntLE(sendBuffer, 5, serial);
        sendOp(51, 9);
    }

    /**
     * Op 46 sub 2 addresses the letter by id, and sub 3 by name.
     */
    public static void sendMailById(int id, byte slot1, short count1, byte slot2, short count2, int gold, String text) {
        sendMail(2, id, null, slot1, count1, slot2, count2, gold, text);
    }

    public static void sendMailByName(String name, byte slot1, short count1, byte slot2, short count2, int gold, String text) {
        sendMail(3, 0, name, slot1, count1, slot2, count2, gold, text);
    }

    /**
     * Op 47 [mailId i32] collects a parcel.
     */
    public static void collectMail(int mailId) {
        sendIntOp(47, mailId);
    }

    public static void sendTradeRequest(int playerId) {
        // Op 53 subs: 0 request, 1 offer, 2 money, 3 confirm, 4 complete, 5 cancel.
        sendSubInt(53, 0, playerId);
    }

    /**
     * Layout: [1][tradeSlot][type][slot][count i16], 6 bytes.
     */
    public static void sendRequestPair(int tradeSlot, int type, int slot, int count) {
        sendBuffer[0] = 1;
        sendBuffer[1] = (byte) tradeSlot;
        sendBuffer[2] = (byte) type;
        sendBuffer[3] = (byte) slot;
        GraphicsHelper.writeShortLE(sendBuffer, 4, count);
        sendOp(53, 6);
    }

    // offers money in the trade
    public static void sendTradeMoney(int money) {
        sendSubInt(53, 2, money);
    }

    public static void sendTradeConfirm() {
        sendByteOp(53, 3);
    }

    public static void sendTradeComplete() {
        sendByteOp(53, 4);
    }

    public static void sendTradeCancel() {
        sendByteOp(53, 5);
    }

    /**
     * Op 54 subs follow the guild menu and panel actions. Replies come back through onGuild.
     */
    public static void sendGuildListPage(int page) {
        sendBytePair(54, 1, page);
    }

    public static void sendViewGuild(int guildId) {
        sendSubInt(54, 2, guildId);
    }

    public static void sendGuildApply(int guildId) {
        sendSubInt(54, 3, guildId);
    }

    public static void sendViewPlayerGuild(int playerId) {
        sendSubInt(54, 4, playerId);
    }

    public static void sendGuildApplicants() {
        sendByteOp(54, 5);
    }

    /**
     * Op 54 [6][page][mode], 3 bytes.
     */
    public void sendReadDataTeam(int page, int mode) {
        sendBuffer[0] = 6;
        sendBuffer[1] = (byte) page;
        sendBuffer[2] = (byte) mode;
        sendOp(54, 3);
    }

    /**
     * Layout: [7][memberId i32][accept], 6 bytes.
     */
    public static void sendGuildAnswerApplicant(int memberId, int accept) {
        sendBuffer[0] = 7;
        GraphicsHelper.writeIntLE(sendBuffer, 1, memberId);
        sendBuffer[5] = (byte) accept;
        sendOp(54, 6);
    }

    /**
     * Layout: [8][memberId i32][rank][value], 7 bytes.
     */
    public void sendGuildAppoint(int memberId, int rank, int value) {
        sendBuffer[0] = 8;
        GraphicsHelper.writeIntLE(sendBuffer, 1, memberId);
        sendBuffer[5] = (byte) rank;
        sendBuffer[6] = (byte) value;
        sendOp(54, 7);
    }

    /**
     * Subs 9 and 10 carry a player id as i32.
     */
    public static void sendGuildExpel(int memberId) {
        sendSubInt(54, 9, memberId);
    }

    public static void sendGuildInvite(int playerId) {
        sendSubInt(54, 10, playerId);
    }

    /**
     * Sub 11 carries the hour as one byte.
     */
    public static void sendGuildActivityHour(int hour) {
        sendBytePair(54, 11, hour);
    }

    // leader transfer to the vice leader (0), or its revocation (1)
    public static void sendGuildTransfer(int revoke) {
        sendBytePair(54, 14, revoke);
    }

    public static void sendGuildAnnouncement(String announcement) {
        sendSubText(54, 12, announcement);
    }

    public static void sendGuildSlogan(String slogan) {
        sendSubText(54, 13, slogan);
    }

    /**
     * Op 70 [0][mode] asks for arena data. requestData sends just [type].
     */
    public void requestDataSlot(int mode) {
        sendBytePair(70, 0, mode);
    }

    public void requestData(int type) {
        sendByteOp(70, type);
    }

    // claims the arena reward
    public void requestRefreshAll() {
        sendByteOp(70, 5);
    }

    // saves the arena battle settings
    public static void sendMoveFunction(int heroId, int formation, int skillId) {
        // Op 70 [6][hero i16][formation i16][skill i16], 7 bytes.
        sendBuffer[0] = 6;
        GraphicsHelper.writeShortLE(sendBuffer, 1, heroId);
        GraphicsHelper.writeShortLE(sendBuffer, 3, formation);
        GraphicsHelper.writeShortLE(sendBuffer, 5, skillId);
        sendOp(70, 7);
    }

    // challenges an arena opponent
    public static void sendSlotOp(int opponentId, boolean flag) {
        // Op 70 [10][opponentId i32][flag], 6 bytes.
        sendBuffer[0] = 10;
        GraphicsHelper.writeIntLE(sendBuffer, 1, opponentId);
        sendBuffer[5] = (byte) (flag ? 1 : 0);
        sendOp(70, 6);
    }

    /**
     * Op 72 [mode]. Reply 72 fills the activity panel.
     */
    public void sendSelect(int mode) {
        sendByteOp(72, mode);
    }

    // requests the task details
    public void sendReadData(int taskId) {
        // Op 75 asks for a task and op 76 cancels one, each by task id as i32.
        sendIntOp(75, taskId);
    }

    public static void cancelTask(int taskId) {
        sendIntOp(76, taskId);
    }

    // learns the skill
    public static void sendRequestAt(short skillId) {
        // Op 77 learns a skill (reply 77). Op 78 asks for its description (reply 78).
        GraphicsHelper.writeShortLE(sendBuffer, 0, skillId);
        sendOp(77, 2);
    }

    public static void requestSkillInfo(int skillId) {
        GraphicsHelper.writeShortLE(sendBuffer, 0, skillId);
        sendOp(78, 2);
    }

    // one attribute point
    public static void sendActionOne(int attr) {
        // Op 79 [1][attr] adds one attribute point. [2][kind] adds one affinity point.
        sendBytePair(79, 1, attr);
    }

    // one affinity point
    public static void sendActionTwo(int kind) {
        sendBytePair(79, 2, kind);
    }

    // commits the manual point allocation
    public void sendInventoryUpdates(int[] attrPoints, int[] affinityPoints) {
        // Layout: [3], five attribute i32 at 1..20 and five affinity i32 at 21..40, 41 bytes in
        // all.
        sendBuffer[0] = 3;
        for (int i = 0; i < 5; i++) {
            GraphicsHelper.writeIntLE(sendBuffer, 1 + i * 4, attrPoints[i]);
            GraphicsHelper.writeIntLE(sendBuffer, 21 + i * 4, affinityPoints[i]);
        }
        sendOp(79, 41);
    }

    // opens the chosen online-reward chest
    public static void requestRefresh() {
        sendOp(80, 0);
    }

    // the round's actions of role and pet
    public static void sendComposite(byte kind, int arg, int target, int petKind, int petArg, int petTarget) {
        // Op 130: [kind][arg i32][target][pet kind][pet arg i32][pet target], 12 bytes.
        sendBuffer[0] = kind;
        GraphicsHelper.writeIntLE(sendBuffer, 1, arg);
        sendBuffer[5] = (byte) target;
        sendBuffer[6] = (byte) petKind;
        GraphicsHelper.writeIntLE(sendBuffer, 7, petArg);
        sendBuffer[11] = (byte) petTarget;
        sendOp(130, 12);
    }

    // ready for the round (auto fight)
    public static void sendTimedRequestReset() {
        // Op 131 [0] marks the round ready. [sub][on] switches auto battle. Reply 131 brings the
        // command menu back.
        sendByteOp(131, 0);
    }

    // auto battle on/off
    public static void sendTradeAmount(int sub, int on) {
        sendBytePair(131, sub, on);
    }

    /**
     * Op 134 has no payload.
     */
    public static void sendStopWatching() {
        sendOp(134, 0);
    }
}
