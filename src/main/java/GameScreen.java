/*
 * Drives the client from the splash screen through registration, server choice, login and role
 * selection, and once a role enters the world it hands each frame to a GameEngine. A loop thread
 * in run turns held keys into per-frame presses. runStateMachine then acts on the scene numbered
 * by state, paintCurrentScreen draws it, and the frame is flushed no more often than once per 68
 * ms. The key and pointer callbacks only record input for the next pass. Two SocketClient links
 * carry the traffic: netAux reaches the configured server for registration, captcha, the server
 * list and server selection, and connection reaches the chosen game server for login, roles and
 * entering the world. Their events arrive in onNetEvent, which sends the request the current state
 * waits for, and in dispatchMessage, which parses replies and moves state and pendingAction.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Only one instance is meant to run. The constructor publishes itself in instance, and engine, the
 * pointer position, nextState and the retry counters are static, so a second canvas would share
 * them.
 */
public final class GameScreen extends GameCanvas implements Runnable
{
    /**
     * Set by the constructor; handleCommand reaches the mail form through it rather than through
     * this.
     */
    public static GameScreen instance;
    /**
     * A numeric code that stays 1 until the startup step in state 19 replaces it with the decimal
     * text of the /res/ad resource. It is written into the registration, list, captcha and login
     * requests, into the key-log prefixes and the feedback header, and shown on the about screen.
     * Codes 3, 44 and 45 also switch the flags below.
     */
    public static short adCode = 1;
    /**
     * These flags are computed from adCode when the class loads, again in the static block, and
     * again after the startup step reads /res/ad. Code that runs before that step sees the values
     * for code 1, where all three are false. They choose the title rows, the login screen layout,
     * the login packet format and how account.kind is set.
     */
    public static boolean isVersion3 = adCode == 3;
    public static boolean isVersion44 = adCode == 44;
    /**
     * Labels for account.kind 0, 1 and 2 on the version 44 login screen and in its account-type
     * chooser.
     */
    private static final String[] accountTypeNames = {"当乐账号", "乐乐号", "魔道账号"};
    public static boolean isVersion45 = adCode == 45;
    /**
     * Both stay empty; the version 45 login packet sends them in the places where the other
     * layouts send the account name and password.
     */
    private static String accountNameCache = "";
    private static String emptyText = "";
    /**
     * This class only ever sets it to true, on any tap on the title menu. It is sent as a flag
     * byte in the one-click login packet (state 21) and in the enter-world request.
     */
    public static boolean agreed = false;
    /**
     * Font.getFont(0, 0, 8) is FACE_SYSTEM, STYLE_PLAIN, SIZE_SMALL; every frame is painted with
     * it.
     */
    private static Font smallFont = Font.getFont(0, 0, 8);

    private Thread gameThread;
    /**
     * run keeps looping while this is true. Once stopLoop clears it, the loop ends and run calls
     * midlet.exitApp, so stopLoop is how the menus exit the program.
     */
    private boolean running = false;
    /**
     * Time of the last keyPressed, compared by isKeyHeldLong.
     */
    private long startTime;

    /**
     * Turns on the periodic type 102 packet in runStateMachine. It is set when a login on the game
     * server is accepted (create screen or role list) and cleared when that session is dropped.
     */
    private boolean dirty = false;

    /**
     * Bit set of keys held now, kept by keyPressed and keyReleased. Digits 0 to 9 are bits 0x1 to
     * 0x200, star is 0x400 and hash 0x800. Up is 0x1000, left 0x2000, right 0x4000 and down
     * 0x8000. Fire is 0x10000, the left soft key 0x20000 and the right soft key 0x40000.
     */
    private int keysNow = 0;
    public int keyStatePrev = 0;
    /**
     * Holds only the keys that went down this frame, so a held key acts once. checkButtonPair may
     * replace it with a single soft-key bit when a soft-key area was tapped.
     */
    public int keyState = 0;

    /**
     * Counts painted frames; it drives the arrow wiggle on the create screen and the bar on the
     * registration progress screen.
     */
    public int animFrame2;

    /**
     * Scene number that both runStateMachine and paintCurrentScreen switch on. 19 is the splash
     * and startup, 1 the title menu, 2 help, 3 and 30 about, 4 a register form picture, 5 the
     * login form, 6 role creation, 7 the server list and 10 role selection. 12, 14, 15, 16, 18, 23
     * and 24 wait for a connection or a reply, 20 to 22 show the one-click registration progress,
     * and 25 is the world run by engine.
     */
    private byte state;
    /**
     * Highlighted row of the current list. The reconnect box drawn over the world also reads it,
     * so the code that enters the world resets it.
     */
    private int menuIndex;
    /**
     * Highlighted choice in the small dialogs: recommended account or name, the go-to-site dialog,
     * the option dialog, the role action menu and the account-type chooser.
     */
    private int createIndex;
    /**
     * Index into characters of the role being entered. It is static, so the reconnect path can
     * enter the same slot again once the role list has been read anew.
     */
    private static byte nextState;
    /**
     * Help page 0 to 2, moved by left and right in state 2; only page 1 draws different text.
     */
    private int errorKind;
    /**
     * First visible row of the server list (eight rows shown) or of the role slots (three shown).
     */
    private int scrollOffset;

    /**
     * Login-scene pictures loaded by loadResources. The enter-world reply sets most of them to
     * null, and prepareLogin or closeSession loads them again.
     */
    private Image backgroundImage;
    private Image imageLogo;
    private Image imageAux;
    private Image frameImage;
    private Image progressBarImage;
    private Image titleImage;
    private Image arrowImage;
    private Image barImage;
    private Image barSelImage;
    private Image barConfirmImage;
    private Image arrowImage2;
    private Image[] headImages;
    private Image chestImage;
    private Image coverSelImage;
    private Image imageDialog;
    private Image imageBanner;
    /**
     * Create-screen preview animations. Indexes 0 to 4 and 5 to 9 are the two body sets chosen by
     * lengthOdd, each numbered by the gender value, and armourParts follows the same index.
     * skillButtons holds two effect animations per gender value.
     */
    private Animation2[] blackButtons;
    private Animation2[] armourParts;
    private Animation2[] skillButtons;
    private Image aboutImage;
    private Image cinfoImage;
    public Image backgroundImage2;
    public Image backgroundImage3;
    public Image overlayImage;

    /**
     * Four layers of the walking figure on the one-click registration screen, picked at random by
     * loadResources.
     */
    public Animation2 bodySprite;
    public Animation2 armourSprite;
    public Animation2 layerBack;
    public Animation2 focusItem;

    /**
     * Scratch buffer of 1024 bytes, allocated in the startup step and shared by every request
     * builder. Each builder writes from offset 0 and passes on the length it reached, so no
     * request can be built before startup. Each packet must also be dispatched before the next one
     * is built.
     */
    private byte[] packetBuffer;
    /**
     * Create-screen value 1 to 5, stepped on row 0. It picks the factionDescriptions entry, the
     * body and skill animations and getAnimFrames, and is sent as the last byte of the create
     * request.
     */
    private byte gender;
    /**
     * Create-screen head choice 1 to 4, stepped on row 2.
     */
    private byte countIndex;
    /**
     * Create-screen toggle 0 or 1, changed on row 1. It picks the body animation set (0 to 4 or 5
     * to 9) and the label drawn. It also turns head choice n into head number 2n-1 when 0 and 2n
     * when 1.
     */
    private byte lengthOdd;
    /**
     * Role name typed in form type 5, or the recommended name accepted in the dialog.
     */
    private String nameInput;
    /**
     * 0 on the registration or manual-login path, 1 when the title's first row starts from the
     * saved account. onServerList, onLoginReply and onRegisterReply branch on it, and the server
     * list logs keys only while it is 0.
     */
    private byte connectState;
    /**
     * Whether a new game connection is told to connect right after its address is set; the startup
     * step leaves it true.
     */
    private boolean connecting;
    /**
     * Frames counted since the last type 102 packet. frameDelay is the count that triggers the
     * packet; it is 250 until a type 102 packet from the server replaces it.
     */
    private int sendCounter;
    private int frameDelay;
    /**
     * Time of the previous type 102 packet, or of entering the world; the packet carries the whole
     * seconds since then.
     */
    private long lastFrameTime = 0L;

    /**
     * Link to the game server taken from roles. A new SocketClient replaces it for each login,
     * reconnect and one-click registration.
     */
    private SocketClient connection;
    /**
     * Link to serverAddress:serverPort, used for registration, captcha, the server list and server
     * selection. connect creates it only when it is null and disconnect drops it, so getting a
     * fresh link needs disconnect first.
     */
    private SocketClient netAux;
    /**
     * True once netAux has reported a connection in a state that uses it. requestSelectServer,
     * requestLoginVerify and requestServerWait then send at once instead of connecting.
     */
    boolean connected2;

    /**
     * Forms shown as separate Displayables. Each is cleared once its result is read, so the next
     * open builds a fresh one. The exception is inputScreen, which showInputScreen reuses until
     * submitInput or a reset clears it.
     */
    private InputForm activeForm;
    public mainMidlet midlet;
    public MailboxStore account;
    /**
     * Session of the world, created by the enter-world reply and released by prepareLogin or
     * closeSession. It is static so getSession, getGameWorld and dispatchCommand can reach it.
     * While it exists it also receives every packet that dispatchMessage has no case for.
     */
    private static GameEngine engine = null;

    private MailForm nameScreen;
    private WorldChannelForm inputScreen;
    private ChatForm mailScreen;
    private RechargeForm chooseScreen;

    public long lastTick;

    private String accountName;
    private String password;
    private String recommendName;
    private String recommendPassword;
    private String defaultAddress;
    /**
     * Server number (a roles[].level value) of the saved account, used to find roleIndex.
     */
    private short selectedRoleId;
    /**
     * Dialog code over the title, login, create and role screens; 0 means none. A positive code
     * without message shows GameData.messages[code - 1]. 2 and 10 are two-choice recommend
     * dialogs, 13 and 14 reopen the login form after a captcha reply, 17 is a centred message box,
     * 18 a go-to-site dialog, and 12 on role selection shows message. updateSlotSelect sets -1 to
     * close its box.
     */
    private int pendingAction;
    /**
     * Set on every connected event and cleared whenever a new game connection is built. The wait
     * screens show a connecting label while it is false and a reading label once it is true.
     */
    boolean connected = false;
    private boolean inputDone;
    /**
     * Server text that takes the place of the GameData entry in the dialog boxes. It must be null
     * when a later dialog should show its own numbered message.
     */
    private String message;
    /**
     * Link text from the login refusal with code 10000; the first choice of that dialog opens it.
     */
    private String extraText;
    /**
     * Text from packet 91 that the option dialog opens with platformRequest when its first choice
     * is taken.
     */
    private String serverName;
    /**
     * Eighteen values, at indexes 0 to 17, that saveStats sends as settings 31 to 48.
     */
    public int[] stats = new int[18];
    private int cursorY;

    /**
     * While true, role selection shows a loading box and ignores input. showMessage sets it and
     * the enter-world reply clears it, which also stops the reconnect path from sending its
     * request every frame.
     */
    private boolean busy;
    /**
     * Set by packet 91. Role selection then shows the option dialog and routes input to it until a
     * choice is made.
     */
    private boolean ready = false;
    /**
     * From packet 91: when true, declining the option dialog ends the program.
     */
    private boolean announcementOn;
    private String tipTitle;
    private String tipText;
    private boolean showingTip;
    /**
     * Width in pixels, 0 to 130, of the moving bar in the loading and role-creation boxes; it
     * starts again at 0 after passing 130.
     */
    private int messageTimer;
    private String messageText;
    /**
     * Shared flag: on role selection it opens the delete/back menu, and on the version 44 login
     * screen the account-type chooser.
     */
    private boolean editingAppearance;
    private boolean roleCreated;
    private boolean loginFailed;
    /**
     * Parsed text of packet 91, drawn run by run in the option dialog.
     */
    private Avatar avatar;
    private String noticeText;

    /**
     * Tip number drawn on the wait screens, set from GraphicsHelper.randomInt(15) each time a wait
     * starts.
     */
    private byte randomSeed;
    /**
     * Role sprites from the role list, in an array of six created anew for each list; only the
     * first characterCount entries are filled.
     */
    private EffectSprite[] characters = null;
    private int characterCount = 0;
    /**
     * Slot a new role would take, equal to characterCount when the create screen opens; the create
     * reply copies it to nextState.
     */
    private byte selectedSlot;
    /**
     * Wall-clock hour and minute at startup and the time they were read; drawClock adds the
     * minutes elapsed since startMillis.
     */
    private int hour;
    private int minute;
    private long startMillis;
    /**
     * Fill width of the wait-screen progress bar, going back from 173 to 0.
     */
    private int animFrame;

    public static byte gameMode;
    public static boolean isFullscreen;
    public static boolean isLoadingAssets;
    public static boolean vibrateOn;
    public static boolean helpOn;
    public static boolean debugFlagA;
    public static boolean debugFlagB;
    public static boolean debugFlagC;

    /**
     * Server entries from the list. name is shown, description is the host and id the port of the
     * game connection, and level is the server number sent to select a server and stored with the
     * account.
     */
    private ServerEntry[] roles;
    /**
     * Index into roles of the chosen server.
     */
    private byte roleIndex;
    /**
     * Set by the first paint of state 19, so the startup work runs only after the splash has been
     * flushed once.
     */
    private boolean splashShown;
    private Image coverFontImage;
    private String errorText;
    /**
     * Captcha picture bytes from a captcha reply, handed to the login form when dataType is 1 or
     * 3.
     */
    private byte[] captchaImage;
    /**
     * Int that comes with each captcha; it is echoed at the end of the registration request when a
     * captcha is used.
     */
    private int loadStep;
    /**
     * Kind of captcha content: 1 or 3 for picture bytes, 2 for a text hint.
     */
    private int dataType;
    /**
     * Captcha text typed into the login form.
     */
    private String myRandom;
    private byte actionType;

    // frames per second, averaged over the last frame times
    public int actionCount;
    /**
     * Ring of the last 20 frame times in milliseconds; frameIndex is the next slot to write.
     */
    private short[] frameTimes = new short[20];
    private int frameIndex;

    /**
     * Address of the netAux server. It starts as a coded default, then takes the Server-Address
     * property; the sixth title row uses another coded default and Test-Server-Address instead.
     */
    private String serverAddress;
    private int serverPort;

    /**
     * Pixel shifts that line the body and weapon layers up with the chosen base layer on the
     * registration screen; only base kinds 0 and 2 assign them.
     */
    public int layerOffsetX;
    public int layerOffsetY;
    public int layerOffsetZ;

    /**
     * Set true when connect starts the poll thread and false by stopConnectThread.
     */
    public boolean active = true;
    private Thread connectThread = null;

    /**
     * True between a reconnect request and the reply that enters the world. Meanwhile the wait
     * screen shows its reconnect text, skips its retry, and role selection re-enters nextState on
     * its own.
     */
    public boolean reconnecting;
    /**
     * Reconnect attempts in this run of the program. From the third on, the error box offers the
     * site and manual login instead.
     */
    private static byte reconnectCount;

    /**
     * True from keyPressed until keyReleased, read by isKeyHeldLong.
     */
    private boolean btn_key_flag = false;
    /**
     * -1 means logging is off, 0 means it is armed when the create screen opens, and 1 means keys
     * are being logged. updateMenuInput moves it from 0 to 1 on its first frame.
     */
    private byte logState = -1;
    /**
     * Key-log texts sent in packet 156 when leaving the create screen. lastState is the earlier
     * log or NoRecord, and receiverName is the create-screen log.
     */
    private String lastState;
    private String receiverName;

    /**
     * Key-press log, begun with a prefix of 0, @, adCode and a stage mark; keyPressed appends one
     * token per key while a logged scene is showing.
     */
    private StringBuffer logBuffer;
    /**
     * True once a server list has been parsed; the title's first row can then go straight to the
     * login form.
     */
    private boolean readState;
    private static boolean startupFlag = false;
    /**
     * X position of the walking figure, advanced 8 pixels per frame and wrapped at 340.
     */
    public int walkX;
    /**
     * 1 while one-click registration waits for its account, 2 while it logs in with that account.
     * It picks the progress text, and 1 turns off the retry.
     */
    private byte registerStep;
    /**
     * Set when a request with a timeout goes out. The wait screens clear it after 5 seconds
     * without a reply and may retry.
     */
    public boolean awaitingResponse;
    private long lastNetActivityTime;

    /**
     * Static retry counters, each allowing at most three retries per run: logins on the
     * registration progress screen and server selections on the wait screen.
     */
    private static byte loginRetryCount;
    private static byte enterRetryCount;
    /**
     * True from sending the create request until its reply; it blocks create-screen input and
     * shows the creating box.
     */
    private boolean creating = false;

    /**
     * Hints by row. Entries 0 and 1 go with the register form's empty account and password fields,
     * and entries 5 and 6 appear under the login form's account and password rows as menuIndex +
     * 5.
     */
    private static String[] errorMessages = {
        "按ok键输入字母或数字",
        "按ok键输入字母或数字",
        "按此提交注册资料",
        "Invalid",
        "返回主选项界面",
        "按ok键输入您的pvp通行证",
        "请输入您的pvp通行证密码"
    };

    /**
     * Lines drawn under the register form.
     */
    private static String[] registerTips = {
        "游戏官网(wap.gamesite.example)",
        "1.可实名注册,设置密保,完善资料。",
        "2.可阅读本游戏用户协议。",
        "3.此处注册视玩家已同意用户协议。"
    };

    /**
     * One description per gender value 1 to 5, drawn on the create screen.
     */
    private static String[] factionDescriptions = {
        "五大仙派之金系门派。善于用杖，拥有技能绚丽的法师威能，能够封印敌人法术。克制木系。",
        "五大仙派之木系门派。善于用爪，拥有十步一杀的刺客本领，能够对敌人下毒。克制土系。",
        "五大仙派之水系门派。善于用剑，拥有仙风道骨般的道士风采，能够使敌人混乱。克制火系。",
        "五大仙派之火系门派。善于用枪，拥有神秘莫测的巫师风范，能够使敌人昏睡。克制金系。",
        "五大仙派之土系门派。善于用刀，拥有坚韧不屈的战士毅力，能够使敌人石化。克制水系。"
    };

    /**
     * Create-screen animation clock, 0 to 59. Bodies replay at ticks 0 and 30, and the skill
     * effect starts at getAnimFrames and again 30 ticks later. After tick 30 the second skill of
     * the pair is used.
     */
    private int animTick = 0;
    /**
     * Blink counter of the chest icon, 0 to 22.
     */
    private int chestFrame = 0;
    /**
     * Translucent backing for the chest timer, made once at the width of the first text drawn.
     */
    private Image tempImage;

    /**
     * Last released pointer position, -1 when there is none. resetPointer clears it after each
     * frame, so a tap counts for one frame only.
     */
    private static int lastMenuA = -1;
    private static int lastMenuB = -1;
    /**
     * Counts pointer hits for the trace line.
     */
    private static int hitCount = 0;

    /**
     * Builds the canvas in full-screen mode and starts at the splash. account, packetBuffer and
     * the other pictures are set up only by the startup step, after the splash has been painted.
     */
    public GameScreen(mainMidlet midlet)
    {
        // false keeps keyPressed and keyReleased being called for game keys too; they are what
        // fill keysNow.
        super(false);
        setFullScreenMode(true);
        this.midlet = midlet;
        instance = this;

        menuIndex = 0;
        // 250 frames between type 102 packets, until the server sends its own value.
        frameDelay = 250;
        // The splash in state 19 draws this picture before loadResources runs, so it is loaded
        // here.
        coverFontImage = GraphicsHelper.loadImage("/res/pic/cover_font.png");
        state = 19;
    }


    /**
     * Same value as getGameWorld; null outside the world.
     */
    public static GameEngine getSession()
    {
        return engine;
    }

    public final void startLoop()
    {
        // running must be true before the thread starts, or run would leave its loop at once.
        running = true;
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * Ends the frame loop; run then exits the program.
     */
    private synchronized void stopLoop()
    {
        running = false;
        gameThread = null;
    }


    /**
     * Hands a link to the platform; any failure is ignored.
     */
    public final void openUrl(String url)
    {
        try
        {
            midlet.platformRequest(url);
        } catch (Exception e1)
        {
        }
    }

    /**
     * Draws nothing of its own: frames are built in the off-screen buffer by run and shown by
     * flushGraphics.
     */
    public final void paint(Graphics graphics)
    {
        super.paint(graphics);
    }



    public final void run()
    {
        Graphics graphics;
        // GameCanvas supplies one Graphics for its off-screen buffer, and it is reused for every
        // frame.
        graphics = getGraphics();

        try
        {
            for (; running; )
            {
                long frameStart = System.currentTimeMillis();

                // keys that went down since the previous frame
                keyState = ~keyStatePrev & keysNow;
                // Storing the held set now means a key counts again only after it has been
                // released and pressed again.
                keyStatePrev = keysNow;

                // Logic runs before painting, so a scene change shows in the same frame.
                runStateMachine();

                paintCurrentScreen(graphics);

                flushGraphics();
                // The tap position is cleared after the frame that could read it, so each release
                // acts once.
                resetPointer();

                long elapsed;
                // Frames shorter than 68 ms sleep for the rest, which keeps the loop near 14
                // frames per second; longer frames go on at once.
                if ((elapsed = System.currentTimeMillis() - frameStart) < 68L)
                {

                    Thread.sleep(68L - elapsed);
                }

                // Stores the whole frame time, sleep included.
                frameTimes[frameIndex] = (short) (int) (System
                        .currentTimeMillis() - frameStart);

                frameIndex++;

                int i = frameTimes.length;

                if (frameIndex == i)
                {
                    frameIndex = 0;
                }
                int j = 0;

                for (int k = 0; k < i; k++)
                {
                    j += frameTimes[k];
                }

                // Example: twenty frames of 68 ms sum to 1360, and 20000 / 1360 gives 14. Slots
                // not yet written count as 0, so the first frame gives 20000 / 68 = 294 and the
                // figure settles after twenty frames.
                actionCount = (1000 * i) / j;
            }

            // Reached only after stopLoop; an exception skips it.
            midlet.exitApp();
        } catch (Exception exception)
        {
            exception.printStackTrace();
        }
    }


    /**
     * Loads the login-scene pictures, picks a random figure for the registration screen, and sets
     * the netAux address. By version it then sets account.kind and the title state; with loadSkill
     * it also opens netAux. Startup calls it with true, and prepareLogin and closeSession call it
     * with false.
     */
    private void loadResources(boolean loadSkill)
    {

        imageLogo = GraphicsHelper.loadImage("/res/pic/title.png");
        imageAux = GraphicsHelper.loadImage("/res/pic/title_sel.png");

        backgroundImage = GraphicsHelper.loadImage("/res/pic/cover.jpg");
        coverSelImage = GraphicsHelper.loadImage("/res/pic/cover_sel.png");
        // Loaded only when the enter-world reply dropped it; at startup the constructor has
        // already loaded it.
        if (coverFontImage == null)
            coverFontImage = GraphicsHelper.loadImage(
                    "/res/pic/cover_font.png");
        frameImage = GraphicsHelper.loadImage("/res/pic/frame.png");
        arrowImage2 = GraphicsHelper.loadImage("/res/pic/bmword.png");
        progressBarImage = GraphicsHelper.loadImage("/res/pic/wait.png");
        barImage = GraphicsHelper.loadImage("/res/pic/cbar.png");
        barSelImage = GraphicsHelper.loadImage("/res/pic/cbarSel.png");
        barConfirmImage = GraphicsHelper.loadImage("/res/pic/cbarCfm.png");
        titleImage = GraphicsHelper.loadImage("/res/pic/rinfo.png");
        GraphicsHelper.loadImage("/res/pic/flag.png");
        arrowImage = GraphicsHelper.loadImage("/res/pic/arrow.png");
        // Heads are loaded on first use by drawCreateScreen; the eight slots cover head numbers 1
        // to 8.
        headImages = new Image[8];
        GraphicsHelper.loadImage("/res/pic/xiang.png");
        backgroundImage2 = GraphicsHelper.loadImage("/res/pic/loading01.png");
        backgroundImage3 = GraphicsHelper.loadImage("/res/pic/loading02.png");


        bodySprite = new Animation2();
        armourSprite = new Animation2();
        // randomInt(2) chooses between the two armour and weapon names (0 gives the first of
        // each), randomInt(3) chooses the base in the switch, and randomInt(5) + 1 numbers the
        // weapon.
        int gender = GraphicsHelper.randomInt(2);
        int variant = GraphicsHelper.randomInt(5) + 1;
        int kind = GraphicsHelper.randomInt(3);

        String bodyName = (gender == 0) ? "r_marmor_80_g" : "r_farmor_80_g";
        String baseName = "";
        String weaponName = (gender == 0) ? "mweapon" : "fweapon";

        // Base kinds 0 and 2 set the layer shifts; kind 1 does not assign them.
        switch (kind)
        {
            case 0:
                baseName = "r_calabash";
                layerOffsetX = -8;
                layerOffsetY = 0;
                layerOffsetZ = 0;
                break;
            case 1:
                baseName = "r_wolf";
                break;
            case 2:
                baseName = "r_kylin";
                layerOffsetX = -8;
                layerOffsetY = -6;
                layerOffsetZ = -6;
                break;
        }

        bodySprite.loadFromResource(bodyName, "r_wolf_body");

        // Base kind 0 uses a separate armour picture named after the base; the other kinds use the
        // base itself.
        if (kind == 0)
        {
            armourSprite.loadFromResource(baseName + "_armour_g", baseName);
        } else
        {
            armourSprite.loadFromResource(baseName, baseName);
        }
        layerBack = new Animation2();
        // The shadow layer is taken from AnimCache instead of being loaded here.
        layerBack = AnimCache.getInstance().getAnimation(
                baseName + "_shadow", baseName + "_shadow");
        focusItem = new Animation2();
        focusItem.loadFromResource(weaponName + variant, "r_wolf_" + weaponName
                + variant);

        // Coded default for the netAux server, replaced when the Server-Address property is set.
        serverAddress = "203.0.113.25";
        serverPort = 5001;
        readServerAddress("Server-Address");


        // Version 44 keeps the saved kind but caps it at 2, and leaves state as the caller set it.
        // The other versions force kind 2 and go back to the title state, which is why
        // prepareLogin saves and restores state around this call.
        if (isVersion44)
        {
            if (account.kind >= 2)
            {
                account.kind = 2;
            }
        } else if (isVersion45)
        {
            account.kind = 2;
            state = 1;
        } else
        {
            account.kind = 2;

            state = 1;

            // While GameEngine.paused is set by the key sequence, netAux is dropped instead of
            // opened, so the title's sixth row can connect somewhere else.
            if (GameEngine.paused)
            {
                disconnect();
                return;
            } else
            {
                if (loadSkill)
                {
                    connect();
                }
            }
        }
    }

    // "host:port" from the MIDlet property; the coded address stays when it is absent
    private void readServerAddress(String property)
    {
        String value = midlet.getAppProperty(property);
        int colon;
        // No colon, or a colon at index 0, keeps the current address. Example: host:7000 gives
        // host and port 7000. A port that is not a number throws NumberFormatException out of this
        // method.
        if (value != null && (colon = value.indexOf(':')) > 0)
        {
            serverAddress = value.substring(0, colon).trim();
            serverPort = Integer.parseInt(value.substring(colon + 1).trim());
        }
    }

    /**
     * Clears active and the thread reference; it neither joins nor interrupts the thread.
     */
    private void stopConnectThread()
    {
        active = false;
        connectThread = null;
    }

    /**
     * Opens netAux only when none exists and starts a PollThread with a four-byte buffer
     * alongside. The connected event later arrives in onNetEvent, which sends whatever the current
     * state waits for, so callers set state before calling this.
     */
    private void connect()
    {
        if (netAux == null)
        {
            connected2 = false;
            netAux = new SocketClient(this);
            netAux.setAddress(serverAddress, serverPort);
            netAux.connect();
            // Returns the display to this canvas, so a wait screen shows while connecting.
            Display.getDisplay(midlet).setCurrent(this);

            active = true;
            byte[] buf = new byte[4];
            (connectThread = new PollThread(this, buf)).start();
        }
    }

    /**
     * Drops only netAux; the game connection is left open.
     */
    private void disconnect()
    {
        if (netAux != null)
        {
            GraphicsHelper.printLine("net stop  : 10");
            netAux.disconnect();
            netAux = null;
            connected2 = false;
            stopConnectThread();

        }
    }



    /**
     * Sends stats[0] to stats[17] as settings 31 to 48; for example index 0 goes as 31 and index
     * 17 as 48.
     */
    public final void saveStats()
    {
        for (int i = 0; i < 18; i++)
            GameEngine.sendSetting((byte) (i + 31), stats[i]);
    }


    public final void setStat(int index, int value)
    {
        stats[index] = value;
    }


    /**
     * These three open a new MailForm variant in nameScreen; sendFeedback, showNameScreen and
     * showNameScreenWithValue later read or show that same form.
     */
    public final void showTextInput(int kind, String text)
    {
        nameScreen = new MailForm(this, kind, text);
        Display.getDisplay(midlet).setCurrent(nameScreen);
    }

    public final void showNameInput()
    {
        nameScreen = new MailForm(this);
        Display.getDisplay(midlet).setCurrent(nameScreen);
    }

    public final void showListScreen(int kind)
    {
        nameScreen = new MailForm(this, kind);
        Display.getDisplay(midlet).setCurrent(nameScreen);
    }

    /**
     * Opens a new RechargeForm of the given kind.
     */
    public final void showChooseScreen(int kind)
    {
        chooseScreen = new RechargeForm(this, kind);
        Display.getDisplay(midlet).setCurrent(chooseScreen);
    }

    /**
     * Reuses the input form while it exists, so text typed before a tag was inserted is kept;
     * submitInput clears it.
     */
    public final void showInputScreen(int mode)
    {
        if (inputScreen == null)
            inputScreen = new WorldChannelForm(this, mode);
        Display.getDisplay(midlet).setCurrent(inputScreen);
    }

    /**
     * Inserts a [#code] tag at the caret when five more characters fit: the limit is 10 in mode 2
     * and 50 otherwise. Example: in mode 2 with 6 characters typed, 6 + 5 = 11 exceeds 10, so a
     * hint line is appended instead. Either way the form is shown again.
     */
    public final void insertMarkA(int code)
    {
        WorldChannelForm form = inputScreen;

        int max = form.mode == 2 ? 10 : 50;
        if (form.inputField.getString().length() + 5 > max)
        {
            form.hintLabel = new StringItem(null, "已超出字数限制！不能继续插入！");
            form.append(form.hintLabel);
        } else
        {
            String tag = "[#" + code + "]";
            try
            {
                // A failed insertion, such as one exceeding the field's own maximum size, is
                // ignored.
                form.inputField.insert(tag, form.inputField.getCaretPosition());
            } catch (Exception e)
            {
            }
        }
        Display.getDisplay(midlet).setCurrent(inputScreen);
    }

    /**
     * Passes the text and the form's mode to engine.applyMenuItem, then drops the form so the next
     * showInputScreen builds a new one.
     */
    public final synchronized void submitInput()
    {
        String text = inputScreen.inputField.getString();
        int mode = inputScreen.mode;
        engine.applyMenuItem(mode, text);
        inputScreen = null;
        Display.getDisplay(midlet).setCurrent(this);
    }

    public final void showNameScreen()
    {
        Display.getDisplay(midlet).setCurrent(nameScreen);
    }

    public final void showNameScreenWithValue(int value)
    {
        // Adds a tag for value to the open MailForm and shows it again.
        nameScreen.insertTag(value);
        Display.getDisplay(midlet).setCurrent(nameScreen);
    }

    /**
     * Same limits as insertMarkA, with a [*code] tag instead.
     */
    public final void insertMarkB(int code)
    {
        WorldChannelForm form = inputScreen;
        int max = form.mode == 2 ? 10 : 50;
        if (form.inputField.getString().length() + 5 > max)
        {
            form.hintLabel = new StringItem(null, "已超出字数限制！不能继续插入！");
            form.append(form.hintLabel);
        } else
        {
            String tag = "[*" + code + "]";
            try
            {
                form.inputField.insert(tag, form.inputField.getCaretPosition());
            } catch (Exception e)
            {
            }
        }
        Display.getDisplay(midlet).setCurrent(inputScreen);
    }

    /**
     * Each of these four shows the canvas again and hands control to one engine call; only
     * resetSession makes its call before switching the display.
     */
    public final void showSessionStatus()
    {
        Display.getDisplay(midlet).setCurrent(this);
        engine.nextPage();
    }

    public final void showSessionOptions()
    {
        Display.getDisplay(midlet).setCurrent(this);
        engine.pauseScene();
    }

    public final synchronized void resetSession()
    {
        engine.prevPage();
        Display.getDisplay(midlet).setCurrent(this);
    }

    public final void sendSessionMessage(String s1, String s2)
    {
        Display.getDisplay(midlet).setCurrent(this);
        engine.applyTrade(s1, s2);
    }

    /**
     * Opens a fresh ChatForm; submitMailText takes its result.
     */
    public final void showMailScreen()
    {
        mailScreen = new ChatForm(this);
        Display.getDisplay(midlet).setCurrent(mailScreen);
    }

    /**
     * Opens an InputForm of the given type; handleCommand reads activeForm's fields and branches
     * on its type.
     */
    public final void showTipScreen(int kind)
    {
        activeForm = new InputForm(this, kind);
        Display.getDisplay(midlet).setCurrent(activeForm);
    }

    public final void showTitledTipScreen(int kind, String title)
    {
        activeForm = new InputForm(this, kind);
        activeForm.setTitle(title);
        Display.getDisplay(midlet).setCurrent(activeForm);
    }

    /**
     * Shows the canvas, runs the engine step chosen by the code, and drops every open form. 0x26
     * closes the auction panel only when one exists. Any other code, such as the 0 passed after a
     * wrong lock password, only does the reset.
     */
    public final synchronized void handleMenuAction(int action)
    {
        Display.getDisplay(midlet).setCurrent(this);
        if (action == 0x20)
        {
            engine.forwardInteract(0, null);
        } else if (action == 0x1F)
        {
            engine.finishMenu();
        } else if (action == 0x21)
        {
            engine.auctionPanel.open();
        } else if (action == 0x26)
        {
            if (engine.auctionPanel != null)
            {
                engine.auctionPanel = null;
                engine.screenState = 0;
            }
        }
        activeForm = null;
        inputScreen = null;
        nameScreen = null;
        chooseScreen = null;
    }

    /**
     * Drops activeForm and inputScreen and shows the canvas; nameScreen and chooseScreen are kept.
     */
    public final void clearScreens()
    {
        if (activeForm != null)
            activeForm = null;
        if (inputScreen != null)
            inputScreen = null;
        Display.getDisplay(midlet).setCurrent(this);
    }

    /**
     * Sends the text of the open MailForm by one of three routes. A recipient id of 0 or more goes
     * as a type 46 packet to that id, a recipient name goes as a type 46 packet carrying the name,
     * and with neither the text goes as a type 104 packet to the system mailbox. A type of -1
     * sends the text as typed; other values prefix it with a complaint marker and the number.
     */
    public final void sendFeedback(int type)
    {
        int recipientId        = nameScreen.getRecipientId();
        String recipientName  = nameScreen.getRecipientName();
        String content;

        if (type == -1)
        {
            content = nameScreen.getContent();
        } else
        {
            content = "投诉客服" + type + ":" + nameScreen.getContent();
        }

        activeForm = null;
        Display.getDisplay(midlet).setCurrent(this);

        if (recipientId >= 0)
        {
            if (recipientId == 0)
            {
                // Id 0 gets a header of 3.00@0@, adCode and $$$ in front of the content.
                sendStringPacket(recipientId,
                        "3.00@0@" + adCode + "$$$" + content);
            } else
            {
                sendStringPacket(recipientId, content);
            }

        } else if (recipientName != null)
        {
            String name = recipientName;
            String text = content;
            GameScreen self = this;

            // Named recipient: byte 1, the name's byte length and text, then the content's byte
            // length and text, at two bytes per character as writeString is counted.
            self.packetBuffer[0] = 1;
            int nameLen = name.length() << 1;
            GraphicsHelper.writeIntLE(self.packetBuffer, 1, nameLen);
            GraphicsHelper.writeString(self.packetBuffer, 3, name);
            int offset = nameLen + 3;
            int contentLen = text.length() << 1;
            GraphicsHelper.writeShortLE(self.packetBuffer, offset, contentLen);
            offset += 2;
            GraphicsHelper.writeString(self.packetBuffer, offset, text);
            self.connection.dispatchPacket(0x2E, self.packetBuffer, offset + contentLen);

        } else
        {
            String text = content;
            GameScreen self = this;

            // Mailbox route: byte 1, the content's byte length as a short, then the content; the
            // packet is contentLen + 3 bytes long.
            self.packetBuffer[0] = 1;
            int contentLen = text.length() << 1;
            GraphicsHelper.writeShortLE(self.packetBuffer, 1, contentLen);
            GraphicsHelper.writeString(self.packetBuffer, 3, text);
            self.connection
                    .dispatchPacket(0x68, self.packetBuffer, contentLen + 3);

            engine.showMessage("您的问题已提交系统信箱，请等待我们1-2个工作日内的回复，谢谢。");
        }

        // The confirmation for id 0 is shown after the packet has gone.
        if (recipientId == 0 && recipientName == null)
            engine.showMessage("您提交的问题，已成功发信到GM信箱，请静待GM的回复。");
    }

    /**
     * Empty text is dropped; otherwise it goes to engine.applyMenuItem as item 5.
     */
    public final synchronized void submitMailText(String text)
    {
        mailScreen = null;
        Display.getDisplay(midlet).setCurrent(this);
        if (text.length() > 0)
            engine.applyMenuItem(5, text);
    }

    /**
     * Reads the result of activeForm. Cases 1 and 2 submit the register or login form, 3 and 4
     * edit the account or password, 5 submits a role name, and 29 and 32 pass text to the engine;
     * any other code is routed by activeForm.formType. Finished paths drop the form and show the
     * canvas, while invalid input raises an Alert that returns to the same form.
     */
    public final synchronized void handleCommand(int i) {
        switch (i) {
            case 1:
            case 2:
                accountName = activeForm.accountField.getString();
                password = activeForm.passwordField.getString();
                // Empty fields stop here with an alert over the form.
                if (accountName == null || password == null
                        || accountName.length() <= 0 || password.length() <= 0) {
                    Alert alert6 = new Alert("错误", "账号或者密码不能为空！", null,
                            AlertType.WARNING);
                    Display.getDisplay(midlet).setCurrent(alert6, activeForm);
                    break;
                }
                // When GraphicsHelper.hasRequiredClasses is true the form also has a captcha
                // field, and an empty captcha is refused.
                if (GraphicsHelper.hasRequiredClasses()
                        && activeForm.captchaField.getString().length() <= 0) {
                    Alert alert7 = new Alert("错误", "验证码不能为空！", null,
                            AlertType.WARNING);
                    Display.getDisplay(midlet).setCurrent(alert7, activeForm);
                    break;
                }


                GameScreen screen;
                int errCode;
                screen = this;
                // errCode is a 1-based index into GameData.messages, 0 means valid
                if (accountName == null || screen.accountName.length() == 0) {
                    errCode = 1;
                } else if (screen.password != null && screen.password.length() != 0) {
                    // Each field must be 4 to 16 ASCII letters and digits. For example abc fails
                    // with 14 for being short, and abcd_1 fails with 14 for the underscore; the
                    // same faults in the password give 15.
                    if (screen.accountName.length() < 4 || screen.accountName.length() > 16) {
                        errCode = 14;
                    } else if (!isAlphanumeric(screen.accountName)) {
                        errCode = 14;
                    } else if (screen.password.length() < 4 || screen.password.length() > 16) {
                        errCode = 15;
                    } else {
                        errCode = !isAlphanumeric(screen.password) ? 15 : 0;
                    }
                } else {
                    errCode = 2;
                }


                // Valid input starts registration: the captcha text is kept for the request,
                // netAux is reopened in state 12, and the request goes out once it connects.
                if (errCode == 0) {
                    if (GraphicsHelper.hasRequiredClasses()) {
                        myRandom = activeForm.captchaField.getString();
                    }
                    // Version 44 forces account kind 2 on this path.
                    if (isVersion44) {
                        account.kind = 2;
                    }
                    startRegister();
                    activeForm = null;
                    lastNetActivityTime = System.currentTimeMillis();
                    Display.getDisplay(midlet).setCurrent(this);
                } else {
                    // errCode - 1 indexes GameData.messages, so 14 shows messages[13].
                    Alert alert8 = new Alert("错误", GameData.messages[errCode - 1], null,
                            AlertType.WARNING);
                    Display.getDisplay(midlet).setCurrent(alert8, activeForm);
                }
                break;
            // Both edit forms keep their text in accountField, whether it is the account or the
            // password.
            case 3:
                accountName = activeForm.accountField.getString();
                activeForm = null;
                Display.getDisplay(midlet).setCurrent(this);
                break;
            case 4:
                password = activeForm.accountField.getString();
                activeForm = null;
                Display.getDisplay(midlet).setCurrent(this);
                break;
            case 5:
                nameInput = activeForm.accountField.getString();
                // Names shorter than two characters are refused with an alert over the form.
                if (nameInput == null || nameInput.length() == 0 || nameInput.length() < 2) {
                    Alert alert2 = new Alert("错误", "名称不能为空,须为2-6个数字,字母或汉字",
                            null, AlertType.WARNING);
                    Display.getDisplay(midlet).setCurrent(alert2, activeForm);
                    break;
                }
                activeForm = null;
                int index;
                // Head number sent with the name: with lengthOdd 0 head choice 3 becomes 5, and
                // with lengthOdd 1 it becomes 6.
                if (lengthOdd == 0) {
                    index = (countIndex << 1) - 1;
                } else {
                    index = countIndex << 1;
                }
                // creating blocks create-screen input until the type 3 reply clears it.
                creating = true;
                sendRawRequest(nameInput, index, gender);
                Display.getDisplay(midlet).setCurrent(this);
                break;
            // Both codes pass the entered text to engine.forwardInteract in mode 1.
            case 29: {
                String text = activeForm.accountField.getString();
                engine.forwardInteract(1, text);
                activeForm = null;
                Display.getDisplay(midlet).setCurrent(this);
                break;
            }
            case 32: {
                String text2 = activeForm.accountField.getString();
                engine.forwardInteract(1, text2);
                activeForm = null;
                Display.getDisplay(midlet).setCurrent(this);
                break;
            }
            default:
                // Form types are matched one by one; each branch reads its field, drops the form
                // and acts, and a type with no branch does nothing. Types 22 and 23 send the guild
                // announcement and slogan straight from the text.
                if (activeForm.formType == 22) {
                    String text = activeForm.accountField.getString();
                    GameEngine.sendGuildAnnouncement(text);
                    activeForm = null;
                    Display.getDisplay(midlet).setCurrent(this);
                    return;
                }
                if (activeForm.formType == 23) {
                    String text = activeForm.accountField.getString();
                    GameEngine.sendGuildSlogan(text);
                    activeForm = null;
                    Display.getDisplay(midlet).setCurrent(this);
                    return;
                }
                // Types 28 and 27 reopen the mail composer, 28 with a positive recipient number
                // and 27 with the entered text; a value of 0 or less, or empty text, opens
                // nothing.
                if (activeForm.formType == 28) {
                    int value = activeForm.getAccountNumber();
                    activeForm = null;
                    Display.getDisplay(midlet).setCurrent(this);
                    if (value > 0) {
                        MailScreen mailScreen = engine.inventory;
                        int slot = value;
                        MailScreen screenRef = mailScreen;
                        GameScreen.instance.showTextInput(slot, null);
                    }
                    return;
                }
                if (activeForm.formType == 27) {
                    String text = activeForm.accountField.getString();
                    activeForm = null;
                    Display.getDisplay(midlet).setCurrent(this);
                    if (text.length() > 0) {
                        MailScreen mailScreen = engine.inventory;
                        String content = text;
                        MailScreen screenRef = mailScreen;
                        GameScreen.instance.showTextInput(-1, content);
                    }
                    return;
                }
                // Type 33 hands non-empty text to the auction panel. 34 and 35 open the inventory
                // composer by number or by text, and 36 sets the inventory message.
                if (activeForm.formType == 33) {
                    String text = activeForm.accountField.getString();
                    activeForm = null;
                    Display.getDisplay(midlet).setCurrent(this);
                    if (text.length() > 0) {
                        engine.auctionPanel.onTextEntered(text);
                    }
                    return;
                }
                if (activeForm.formType == 34) {
                    int value = activeForm.getAccountNumber();
                    activeForm = null;
                    Display.getDisplay(midlet).setCurrent(this);
                    engine.inventory.openCompose(value, null);
                    return;
                }
                if (activeForm.formType == 35) {
                    String text = activeForm.accountField.getString();
                    activeForm = null;
                    Display.getDisplay(midlet).setCurrent(this);
                    engine.inventory.openCompose(-1, text);
                    return;
                }
                if (activeForm.formType == 36) {
                    String text = activeForm.accountField.getString();
                    activeForm = null;
                    Display.getDisplay(midlet).setCurrent(this);
                    engine.inventory.setMessage(text);
                    return;
                }
                // Type 37 renames the pet in engine.selectedSlot and then clears the selection
                // with -1.
                if (activeForm.formType == 37) {
                    String text = activeForm.accountField.getString();
                    activeForm = null;
                    Display.getDisplay(midlet).setCurrent(this);
                    GameEngine.sendRenamePet(9, engine.selectedSlot, text);
                    engine.selectedSlot = -1;
                    return;
                }
                // Type 38 sends a message to the recipient typed in accountField, with the text
                // from passwordField.
                if (activeForm.formType == 38) {
                    String recipient = activeForm.accountField.getString();
                    String msg = activeForm.passwordField.getString();
                    engine.sendMessagePacket(recipient, msg);
                    activeForm = null;
                    Display.getDisplay(midlet).setCurrent(this);
                    return;
                }
                // Types 39 and 40 unlock the bag item or the Pet from getEquip only when the text
                // equals the stored lock password; the local locked flag is cleared and the unlock
                // is sent. A wrong password resets the forms through handleMenuAction(0) and shows
                // an error.
                if (activeForm.formType == 39) {
                    String text3 = activeForm.accountField.getString();
                    if (text3.equals(GameEngine.getGameData().getLockPassword())) {
                        Gear gear = GameEngine.getGameData().getBagItem(engine.frameCount2);
                        gear.locked = false;
                        GameEngine.sendNamedStatus(engine.frameCount2, text3);
                    } else {
                        handleMenuAction(0);
                        engine.showMessage("您输入的安全锁密码有误！");
                    }
                    Display.getDisplay(midlet).setCurrent(this);
                    return;
                }
                if (activeForm.formType == 40) {
                    String text2 = activeForm.accountField.getString();
                    if (text2.equals(GameEngine.getGameData().getLockPassword())) {
                        Pet pet = GameEngine.getGameData().getEquip(engine.frameCount2);
                        pet.locked = false;
                        GameEngine.sendUnlockPet(engine.frameCount2, text2);
                    } else {
                        handleMenuAction(0);
                        engine.showMessage("您输入的安全锁密码有误！");
                    }
                    Display.getDisplay(midlet).setCurrent(this);
                    return;
                }
                // Type 10 closes the engine's message with the entered text.
                if (activeForm.formType == 10) {
                    String text = activeForm.accountField.getString();
                    engine.closeMessageWith(text);
                    activeForm = null;
                    Display.getDisplay(midlet).setCurrent(this);
                    return;
                }
                break;
        }
    }

    /**
     * Handles the type 2 reply from netAux. A first byte of 0 is a refusal: a message follows,
     * then a byte choosing a recommended account, a new captcha that reopens the filled login
     * form, a new captcha that opens a blank one, or the message alone, and netAux is closed. Any
     * other first byte is success. On the registration path this moves on to the server list; with
     * no saved account the reply itself lists the servers and the first one is selected.
     */
    private void onRegisterReply(byte[] data) {
        int idx;
        int pos;
        int tmp;
        idx = 0;
        GraphicsHelper.printLine(">>>Recv reg :" + data[0]);
        idx++;
        if (data[0] == 0) {
            pos = idx;
            // Message layout: a little-endian short byte length at offset 1, the text from offset
            // 3, then the follow-up byte.
            pos = GraphicsHelper.readShortLE(data, pos);
            idx++;
            idx++;
            message = GraphicsHelper.readString(data, idx, pos);
            idx += pos;
            tmp = data[idx++];
            // Follow-up 1 carries two more length-prefixed strings, the recommended account and
            // password, shown in a two-choice dialog; message is cleared once the dialog text has
            // been built from it.
            if (tmp == 1) {
                pos = idx;
                pos = GraphicsHelper.readShortLE(data, pos);
                idx += 2;
                recommendName = GraphicsHelper.readString(data, idx, pos);
                idx += pos;
                pos = idx;
                pos = GraphicsHelper.readShortLE(data, pos);
                idx += 2;
                recommendPassword = GraphicsHelper.readString(data, idx, pos);
                idx += pos;
                message += ",系统已为你推荐账号!|用户名:[c1]" + recommendName + "[c0]|密码:[c1]"
                        + recommendPassword + "[c0]|[c3]请牢记用户名和密码尽快去官网修改[c0]";
                GraphicsHelper.showButtonDialog(message, new String[]{"立即使用", "重新注册"});
                message = null;
                pendingAction = 2;
                createIndex = 0;
            } else if (tmp == 2) {
                // Follow-ups 2 and 3 carry [short n][n bytes][int loadStep][byte dataType]. The
                // reader skips the block to reach loadStep and dataType, then steps back to read
                // the block as picture bytes or hint text. Example: n = 3 puts loadStep 5 bytes
                // and dataType 9 bytes after the block's start.
                int start = idx;
                pos = GraphicsHelper.readShortLE(data, idx);
                idx += 2;
                idx += pos;
                loadStep = GraphicsHelper.readIntLE(data, idx);
                idx += 4;
                dataType = data[idx];
                // the payload is the length-prefixed block read at the start
                idx = start;
                pos = GraphicsHelper.readShortLE(data, idx);
                idx += 2;
                if (dataType == 1 || dataType == 3) {
                    captchaImage = new byte[pos];
                    System.arraycopy(data, idx, captchaImage, 0, pos);
                } else if (dataType == 2) {
                    errorText = GraphicsHelper.readString(data, idx, pos);
                }
                // 13 reopens the login form with the typed account and password kept, while 14
                // below opens a blank one.
                pendingAction = 13;
            } else if (tmp == 3) {
                int start = idx;
                pos = GraphicsHelper.readShortLE(data, idx);
                idx += 2;
                idx += pos;
                loadStep = GraphicsHelper.readIntLE(data, idx);
                idx += 4;
                dataType = data[idx];
                // the payload is the length-prefixed block read at the start
                idx = start;
                pos = GraphicsHelper.readShortLE(data, idx);
                idx += 2;
                if (dataType == 1 || dataType == 3) {
                    captchaImage = new byte[pos];
                    System.arraycopy(data, idx, captchaImage, 0, pos);
                } else if (dataType == 2) {
                    errorText = GraphicsHelper.readString(data, idx, pos);
                }
                pendingAction = 14;
            } else {
                // Any other follow-up shows the message in a plain box.
                pendingAction = 1;
            }
            // Every refusal closes netAux; the next attempt opens a new link.
            disconnect();
        } else if (connectState == 0) {
            // With a saved account, the known list is shown, or the list is requested if there is
            // none yet. Without one, the reply itself lists the servers and the first is selected.
            if (account.hasTitle()) {
                if (readState) {
                    state = 7;
                    scrollOffset = 0;
                    menuIndex = 0;
                } else {
                    requestServerWait();
                }
            } else {
                // The server count is the second byte, and each entry has the same layout as in
                // onServerList.
                idx++;
                tmp = data[1];
                roles = new ServerEntry[tmp];
                for (pos = 0; pos < tmp; pos++) {
                    roles[pos] = new ServerEntry(this);
                    int len = idx;
                    len = GraphicsHelper.readShortLE(data, len);
                    idx += 2;
                    roles[pos].name = GraphicsHelper.readString(data, idx, len);
                    idx += len;
                    len = idx;
                    len = GraphicsHelper.readShortLE(data, len);
                    idx += 2;
                    roles[pos].description = GraphicsHelper.readString(data, idx, len);
                    idx += len;
                    roles[pos].id = GraphicsHelper.readIntLE(data, idx);
                    idx += 4;
                    roles[pos].level = GraphicsHelper.readShortLE(data, idx);
                    idx += 2;
                }
                roleIndex = 0;
                requestSelectServer(roles[roleIndex].level);
            }
            // Starts the key log for the server-list stage; keyPressed appends to it while state 7
            // and connectState 0 hold.
            logBuffer = new StringBuffer().append(0).append("@").append(adCode).append(">S：");
            // The account is saved without a server yet (-1).
            account.nextMark();
            account.setInfo(accountName, password, -1);
            return;
        }
        // A success outside the registration path just returns to the title.
        state = 1;
    }

    /**
     * Parses a type 103 list. The first byte is the count, and each entry has a short-prefixed
     * name, a short-prefixed host, an int port and a short server number. Example: an entry with a
     * 4-byte name and a 10-byte host takes 2+4+2+10+4+2 = 24 bytes.
     */
    private void onServerList(byte[] data) {
        int idx;
        short len;
        int tmp;
        int index;
        idx = 0;
        idx++;
        tmp = data[0];
        roles = new ServerEntry[tmp];
        for (index = 0; index < tmp; index++) {
            roles[index] = new ServerEntry(this);
            len = GraphicsHelper.readShortLE(data, idx);
            idx += 2;
            roles[index].name = GraphicsHelper.readString(data, idx, len);
            idx += len;
            len = GraphicsHelper.readShortLE(data, idx);
            idx += 2;
            roles[index].description = GraphicsHelper.readString(data, idx, len);
            idx += len;
            roles[index].id = GraphicsHelper.readIntLE(data, idx);
            idx += 4;
            roles[index].level = GraphicsHelper.readShortLE(data, idx);
            idx += 2;
        }
        // The list is kept, and later title choices reuse it without asking again.
        readState = true;
        if (connectState == 0) {
            state = 7;
        } else if (connectState == 1) {
            state = 5;
            accountName = account.title;
            password = account.subtitle;
            selectedRoleId = account.level;
            for (index = 0; index < tmp; index++) {
                if (selectedRoleId == roles[index].level) {
                    roleIndex = (byte) index;
                    break;
                }
            }
            // Version 45 shows the list instead of the form.
            if (isVersion45) {
                state = 7;
            }
        }
        scrollOffset = 0;
        menuIndex = 0;
    }

    /**
     * Handles type 173, the reply to sendSelectServer: an int server number, then a result byte
     * where 1 means accepted. On acceptance the game connection is rebuilt for that server's host
     * and port, and the state tells onNetEvent which login to send. On refusal the text at offset
     * 5 goes into the centred box and netAux closes.
     */
    private void onLoginReply(byte[] data) {
        int tmpId = GraphicsHelper.readIntLE(data, 0);
        int idx;
        boolean success;
        idx = data[4];
        if (idx == 1) {
            success = true;
        } else {
            success = false;
        }
        if (success) {
            // roleIndex follows the server number the reply names.
            for (idx = 0; idx < roles.length; idx++) {
                if (tmpId == roles[idx].level) {
                    roleIndex = (byte) idx;
                    break;
                }
            }
            // Quick start waits in state 14, whose login leads to the role list; the registration
            // path waits in state 18, whose login leads to the create screen.
            if (connectState == 1) {
                GameScreen screen;

                screen = this;
                connected = false;
                if (screen.connection != null) {
                    GraphicsHelper.printLine("net stop  : 2");
                    screen.connection.disconnect();
                }
                screen.connection = new SocketClient(screen);
                screen.connection.setAddress(screen.roles[screen.roleIndex].description, screen.roles[screen.roleIndex].id);
                // A new random tip for the wait screen.
                screen.randomSeed = (byte) GraphicsHelper.randomInt(15);
                screen.state = 14;
                Display.getDisplay(screen.midlet).setCurrent(screen);
                GraphicsHelper.printLine("beginLogin --- ");
                // When connecting is false, nothing connects here.
                if (screen.connecting) {
                    screen.connection.connect();
                }
            } else {
                connected = false;
                connection = new SocketClient(this);
                connection.setAddress(roles[roleIndex].description, roles[roleIndex].id);
                state = 18;
                activeForm = null;
                randomSeed = (byte) GraphicsHelper.randomInt(15);
                if (connecting) {
                    connection.connect();
                }
            }
        } else {
            idx = GraphicsHelper.readShortLE(data, 5);
            message = GraphicsHelper.readString(data, 7, idx);
            state = 1;
            pendingAction = 17;
            menuIndex = 0;
            disconnect();
        }
    }

    /**
     * Passes a countdown value to the engine, which must exist.
     */
    public static void dispatchCommand(int i) {
        engine.setCountdown(i);
    }

    // ══════════════════════════════════════════════════════════════
    //  §5  Message Dispatcher
    // ══════════════════════════════════════════════════════════════

    /**
     * Central message dispatcher. Routes incoming server packets to the correct
     * handler based on the message type.
     */
    public final synchronized void dispatchMessage(int type, byte[] data, int length) {
        switch (type) {
        // Type 1, the game server's login reply. A first byte of 0 is a refusal whose second byte
        // picks the dialog. Otherwise the login stands and the scene depends on state: 18 opens
        // role creation, and any other state reads the role list.
        case 1:
            if (data[0] == 0) {
                if (data[1] == 0) {
                    state = 5;
                    pendingAction = 3;
                } else if (data[1] == 2) {
                    state = 5;
                    pendingAction = 4;
                    // Refusal 2 with code 10000 carries a dialog text and a link; it goes back to
                    // the title with a two-choice dialog instead of the login form.
                    if (GraphicsHelper.readIntLE(data, 2) == 10000) {
                        short textLength = GraphicsHelper.readShortLE(data, 6);
                        String dialogText = GraphicsHelper.readString(data, 8, textLength);
                        int offset = textLength + 8;
                        textLength = GraphicsHelper.readShortLE(data, offset);
                        offset += 2;
                        extraText = GraphicsHelper.readString(data, offset, textLength);

                        pendingAction = 18;
                        GraphicsHelper.showButtonDialog(dialogText, new String[] { "马上去", "取消" });
                        state = 1;
                    }
                    // this reply keeps the connection open
                    break;
                } else if (data[1] == 3) {
                    state = 5;
                    pendingAction = 5;
                }

                // Refusals 0, 2 and 3 reopen the login form. Every refusal except the code 10000
                // case then resets menuIndex, finds roleIndex for the saved server and closes the
                // game link.
                menuIndex = 0;

                for (int i = 0; i < roles.length; ++i) {
                    if (selectedRoleId == roles[i].level) {
                        roleIndex = (byte) i;
                        break;
                    }
                }

                GraphicsHelper.printLine("net stop  : 5");
                connection.disconnect();
                connection = null;
                // no session any more (a refused re-login after a reconnect): stop the heartbeat and the reconnect
                dirty = false;
                reconnecting = false;
                break;
            }

            // State 18 means the account has no role yet. The create screen opens with first
            // values, and key logging for creation starts, keeping the server-list log as
            // lastState.
            if (state == 18) {
                state = 6;
                menuIndex = 0;
                scrollOffset = 0;
                characterCount = 0;
                selectedSlot = (byte) characterCount;
                lengthOdd = 1;
                countIndex = 1;
                gender = 1;
                dirty = true;
                logState = 0;
                lastState = logBuffer.toString();
                logBuffer = (new StringBuffer()).append("0").append("@").append(adCode).append(">C0:");
                // The server is now stored with the account.
                account.setInfo(accountName, password, roles[roleIndex].level);
                pendingAction = 0;
                // The ten body animations are loaded on entry so that resetAnimation, which the
                // first input on this screen may call, finds them. Index i below 5 loads set one
                // numbered i+1; the others load set two numbered i-4.
                if (blackButtons == null) {
                    blackButtons = new Animation2[10];
                    if (armourParts == null) {
                        armourParts = new Animation2[10];
                    }

                    for (int i = 0; i < 10; ++i) {
                        blackButtons[i] = new Animation2();
                        armourParts[i] = new Animation2();
                        if (i < 5) {
                            blackButtons[i].loadFromResource((new StringBuffer()).append("btmb").append(i + 1).toString(), (new StringBuffer()).append("btmb").append(i + 1).toString());
                            armourParts[i].loadFromResource((new StringBuffer()).append("btmw").append(i + 1).toString(), (new StringBuffer()).append("btmw").append(i + 1).toString());
                        } else {
                            blackButtons[i].loadFromResource((new StringBuffer()).append("btfb").append(i - 4).toString(), (new StringBuffer()).append("btfb").append(i - 4).toString());
                            armourParts[i].loadFromResource((new StringBuffer()).append("btfw").append(i - 4).toString(), (new StringBuffer()).append("btfw").append(i - 4).toString());
                        }

                        blackButtons[i].setAction(2);
                        blackButtons[i].setLoop(false);
                        armourParts[i].setAction(2);
                        armourParts[i].setLoop(false);
                    }
                }

                if (skillButtons == null) {
                    skillButtons = new Animation2[10];

                    for (int i = 0; i < 10; ++i) {
                        // Skill effect numbers come in pairs per gender value, 4k-1 and 4k for k =
                        // i/2 + 1; i = 0 gives 3, i = 1 gives 4 and i = 9 gives 20.
                        String resourceName = (new StringBuffer()).append("skill").append(4 * (i / 2 + 1) - 1 + i % 2).toString();
                        skillButtons[i] = new Animation2();
                        skillButtons[i].loadFromResource(resourceName, resourceName);
                        skillButtons[i].setEnabled(false);
                    }
                }
            } else {
                account.setInfo(accountName, password, roles[roleIndex].level);
                account.load();
                // Role-list layout: after the first byte come four skipped bytes, then a count
                // byte, then for each role an int id, followed by the fields below only when the
                // id is above 0.
                int offset = 1;
                // skip four bytes
                offset += 4;
                characters = null;
                characterCount = data[offset++];
                characters = new EffectSprite[6];
                // With no roles the key log restarts with the NoRecord mark.
                if (characterCount == 0) {
                    lastState = "NoRecord";
                    logBuffer = (new StringBuffer()).append("0").append("@").append(adCode).append(">C1:");
                    logState = 0;
                }

                for (int i = 0; i < characterCount; ++i) {
                    if (characters[i] == null) {
                        characters[i] = new EffectSprite(engine, 0);
                    }

                    characters[i].id = GraphicsHelper.readIntLE(data, offset);
                    offset += 4;
                    if (characters[i].id > 0) {
                        short nameLength = GraphicsHelper.readShortLE(data, offset);
                        offset += 2;
                        characters[i].name = GraphicsHelper.readString(data, offset, nameLength);
                        offset += nameLength;
                        characters[i].level = data[offset++];
                        characters[i].kind = data[offset++];
                        characters[i].star = (short) data[offset++];
                        characters[i].bound = data[offset++] != 0;
                        characters[i].range = GraphicsHelper.readShortLE(data, offset);
                        offset += 2;
                        // skip two bytes
                        offset += 2;
                        characters[i].cooldown = GraphicsHelper.readShortLE(data, offset);
                        offset += 2;
                        characters[i].deleteState = data[offset++];
                        // Seconds left until deletion become whole hours; 90000 seconds gives 25.
                        characters[i].deleteHoursLeft = GraphicsHelper.readIntLE(data, offset) / 3600;
                        offset += 4;
                        characters[i].lifeCount = 8;
                        characters[i].refresh();
                    }
                }

                if (characterCount > 0) {
                    // The first role starts selected, matching menuIndex 0.
                    characters[0].select(8, 16);
                }

                // Role selection, with the heartbeat on.
                state = 10;
                menuIndex = 0;
                scrollOffset = 0;
                dirty = true;
            }
            break;
        case 2:
            onRegisterReply(data);
            break;
        // Type 3, the create-role reply. A 1 at offset 0 means the role was created, and the new
        // role's id at offset 2 is entered at once through the enter-world request. Otherwise a
        // message follows, with an optional recommended name that opens a two-choice dialog
        // (pendingAction 10); without one only the message shows (9).
        case 3:
            if (data[0] == 1) {
                int code = GraphicsHelper.readIntLE(data, 2);
                logState = -1;
                nextState = selectedSlot; // a reconnect enters the new role, listed in the slot it was made in
                showMessage("读取数据中...");
                sendRegisterInfo(code);
            } else {
                // Here the message length is read as unsigned.
                int textLength = GraphicsHelper.readUnsignedShortLE(data, 1);
                message = GraphicsHelper.readString(data, 3, textLength);
                int offset = textLength + 3;
                if (data[offset++] == 1) {
                    pendingAction = 10;
                    int nameLength = GraphicsHelper.readUnsignedShortLE(data, offset);
                    offset += 2;
                    defaultAddress = GraphicsHelper.readString(data, offset, nameLength);
                    message = (new StringBuffer()).append(message).append("|系统已为你推荐角色名!|推荐角色名:[c1]").append(defaultAddress).append("[c0]|是否使用?").toString();
                    GraphicsHelper.showButtonDialog(message, new String[]{"使用并进入游戏", "重新取名"});
                    createIndex = 0;
                } else {
                    pendingAction = 9;
                }
            }

            // Either way, create-screen input is unblocked.
            creating = false;
            break;

        // Type 4, the enter-world reply. A first byte of 0 is a refusal with a message. Otherwise
        // the login pictures are dropped, netAux closes, and a new GameEngine is built and fed the
        // reply. State 25 then hands the frames to it.
        case 4:
            busy = false;
            if (data[0] == 0) {
                pendingAction = 12;
                message = GraphicsHelper.readString(data, 3, GraphicsHelper.readShortLE(data, 1));
                // Outside role selection, a refusal falls back to the title.
                if (state != 10) {
                    state = 1;
                }
            } else {
                imageLogo = null;
                imageAux = null;
                backgroundImage = null;
                coverSelImage = null;
                titleImage = null;
                headImages = null;
                progressBarImage = null;
                barImage = null;
                barSelImage = null;
                barConfirmImage = null;
                arrowImage2 = null;
                blackButtons = null;
                armourParts = null;
                skillButtons = null;
                imageDialog = null;
                cinfoImage = null;
                characters = null;
                imageBanner = null;
                coverFontImage = null;
                // Clearing these stops the wait-screen timeouts and the reconnect mode.
                lastNetActivityTime = 0L;
                awaitingResponse = false;
                reconnecting = false;
                // The pictures are released before the engine is built, so their memory can be
                // reclaimed first.
                System.gc();
                disconnect();
                engine = new GameEngine(this);
                state = 25;
                // the reconnect box reads menuIndex: not the row the create screen left
                menuIndex = 0;
                // Settings 19, 20, 25 and 22 are reset to 0, and pair 90 is set to 1, for the new
                // session.
                GameEngine.sendSetting((byte) 19, 0);
                GameEngine.sendSetting((byte) 20, 0);
                GameEngine.sendSetting((byte) 25, 0);
                GameEngine.sendSetting((byte) 22, 0);
                GameEngine.sendPair146((byte) 90, (byte) 1);
                engine.applySaveData(data);
                // The heartbeat counts from the moment of entering.
                lastFrameTime = System.currentTimeMillis();
                checkTopButton();
            }
            break;
        // Type 91 carries a flag byte, then a short-prefixed text parsed into avatar for the
        // option dialog, then a short-prefixed text kept as serverName. ready makes role selection
        // show the dialog.
        case 91:
            ready = true;
            if (data[0] == 1) {
                announcementOn = true;
            } else {
                announcementOn = false;
            }

            short textLength = GraphicsHelper.readShortLE(data, 1);
            String avatarData = GraphicsHelper.readString(data, 3, textLength);
            int offset = textLength + 3;
            avatar = new Avatar();
            avatar.load(avatarData, 144);
            textLength = GraphicsHelper.readShortLE(data, offset);
            offset += 2;
            serverName = GraphicsHelper.readString(data, offset, textLength);
            break;
        // Type 102 sets the number of frames between heartbeats.
        case 102:
            frameDelay = GraphicsHelper.readIntLE(data, 0);
            break;
        case 103:
            onServerList(data);
            break;
        // Type 118, the delete-role reply: 0 carries a message, and success shows the fixed
        // seven-day notice.
        case 118:
            if (data[0] == 0) {
                pendingAction = 12;
                message = GraphicsHelper.readString(data, 3, GraphicsHelper.readShortLE(data, 1));
            } else {
                pendingAction = 12;
                message = "您的角色将在7天后删除，7天内可取消删除角色。";
            }
            break;

        // Type 157, the one-click registration reply. Result 1 carries an account, a password and
        // one server (name, port as a short, server number, host); these are saved and the game
        // link opens in state 21. Result 0 shows its message on the title.
        case 157:
            byte result = data[0];
            if (result == 1) {
                short fieldLength = GraphicsHelper.readShortLE(data, 1);
                accountName = GraphicsHelper.readString(data, 3, fieldLength);
                int position = fieldLength + 3;
                fieldLength = GraphicsHelper.readShortLE(data, position);
                position += 2;
                password = GraphicsHelper.readString(data, position, fieldLength);
                position += fieldLength;
                roles = new ServerEntry[1];
                roleIndex = 0;
                roles[roleIndex] = new ServerEntry(this);
                fieldLength = GraphicsHelper.readShortLE(data, position);
                position += 2;
                roles[roleIndex].name = GraphicsHelper.readString(data, position, fieldLength);
                position += fieldLength;
                roles[roleIndex].id = GraphicsHelper.readShortLE(data, position);
                position += 2;
                roles[roleIndex].level = (byte) GraphicsHelper.readShortLE(data, position);
                position += 2;
                fieldLength = GraphicsHelper.readShortLE(data, position);
                position += 2;
                roles[roleIndex].description = GraphicsHelper.readString(data, position, fieldLength);
                account.nextMark();
                account.setInfo(accountName, password, roles[roleIndex].level);
                startConnect();
                // Switches the progress text to logging in.
                registerStep = 2;
            } else if (result == 0) {
                message = GraphicsHelper.readString(data, 3, GraphicsHelper.readShortLE(data, 1));
                pendingAction = 11;
                state = 1;
            }
            break;
        case 160:
            if (GraphicsHelper.readShortLE(data, 0) < 100) {
                account.kind = 8;
                account.setInfo(accountName, password, -1);
            }
            break;
        // Type 165 carries an account and password from the server, saved with server 0.
        case 165:
            short loginLength = GraphicsHelper.readShortLE(data, 0);
            accountName = GraphicsHelper.readString(data, 2, loginLength);
            int loginOffset = loginLength + 2;
            loginLength = GraphicsHelper.readShortLE(data, loginOffset);
            loginOffset += 2;
            password = GraphicsHelper.readString(data, loginOffset, loginLength);
            account.nextMark();
            account.setInfo(accountName, password, 0);
            break;
        // Type 166, the captcha reply, uses the [short n][n bytes][int loadStep][byte dataType]
        // layout with the block starting at offset 2. Example: n = 100 puts loadStep at 102 and
        // dataType at 106. It then opens a blank login form with the captcha.
        case 166:
            int verifyOffset = GraphicsHelper.readShortLE(data, 0) + 2;
            loadStep = GraphicsHelper.readIntLE(data, verifyOffset);
            verifyOffset += 4;
            dataType = data[verifyOffset];
            short verifyLength = GraphicsHelper.readShortLE(data, 0);
            if (dataType == 1 || dataType == 3) {
                captchaImage = new byte[verifyLength];
                System.arraycopy(data, 2, captchaImage, 0, verifyLength);
            } else if (dataType == 2) {
                errorText = GraphicsHelper.readString(data, 2, verifyLength);
            }

            state = 1;
            openModeScreen();
            GraphicsHelper.printLine("recvRegVerify -- ");
            break;
        case 173:
            onLoginReply(data);
            break;
        // Types without a case belong to the world and are dropped while no engine exists.
        default:
            if (engine != null) {
                engine.dispatchPacket(type, data, length);
            }
        }

    }

    private void sendRefresh(int type) {
        packetBuffer[0] = (byte) 48;
        packetBuffer[1] = (byte) 48;
        netAux.sendRaw(packetBuffer, 2);
    }

    private void sendSelectedRole() {
        short roleId = roles[roleIndex].level;
        packetBuffer[0] = (byte) (roleId >> 8);
        packetBuffer[1] = (byte) roleId;
        GraphicsHelper.printLine((new StringBuffer()).append("*---- ").append(packetBuffer[0]).append(",").append(packetBuffer[1]).toString());
        connection.sendRaw(packetBuffer, 2);
    }

    /**
     * Called with link events. 2 means a link came up, and the request the current state waits for
     * is sent. 3 sends waiting states back to the title. 4 marks a broken game link and raises the
     * reconnect box. 5 comes from that box's first choice and reconnects to the current server. 0
     * shows the no-connection message, and 100 only sets its dialog code.
     */
    public final synchronized void onNetEvent(int net_state)
    {
        if (net_state == 2)
        {
            this.connected = true;

            // Connection is up: send the request the current scene is waiting for
            if (state == 12)
            {
                showNetStatus(48);
                connected2 = true;
                // Registration request on netAux (type 2). It holds the account, password and a
                // fixed token, each as a byte-length short and two bytes per character, then two
                // zero bytes, short 0, adCode, a byte 1 when no account is saved and the text JV.
                // A captcha flag ends it, followed when 1 by the typed captcha and loadStep.
                // Example: account abcd puts 8 at offset 0 and the password length at offset 10.
                int val1 = this.accountName.length();
                GraphicsHelper.writeShortLE(this.packetBuffer, 0, val1 * 2);
                int len = 2;
                GraphicsHelper.writeString(this.packetBuffer, len, this.accountName);
                len = (2 + val1 * 2);

                int val2 = this.password.length();
                GraphicsHelper.writeShortLE(this.packetBuffer, len, val2 * 2);
                len += 2;
                GraphicsHelper.writeString(this.packetBuffer, len, this.password);
                len = (len + val2 * 2);
                String val3 = "MDN73288";
                int len3 = val3.length();
                GraphicsHelper.writeShortLE(this.packetBuffer, len, len3 * 2);
                len += 2;
                GraphicsHelper.writeString(this.packetBuffer, len, val3);
                len = (len + len3 * 2);
                this.packetBuffer[(len++)] = 0;
                this.packetBuffer[(len++)] = 0;
                GraphicsHelper.writeShortLE(this.packetBuffer, len, 0);
                len += 2;
                GraphicsHelper.writeShortLE(this.packetBuffer, len, adCode);
                len += 2;
                if (this.account.hasTitle() == false)
                {
                    this.packetBuffer[(len++)] = 1;
                }
                else
                {
                    this.packetBuffer[(len++)] = 0;
                }
                String val4 = "JV";
                int len4 = val4.length();
                GraphicsHelper.writeShortLE(this.packetBuffer, len, len4 * 2);
                len += 2;
                GraphicsHelper.writeString(this.packetBuffer, len, val4);
                len = (len + len4 * 2);
                if (GraphicsHelper.hasRequiredClasses() == false)
                {
                    this.packetBuffer[(len++)] = 0; 
                }
                else
                {
                    this.packetBuffer[(len++)] = 1; 
                    String val5 = this.myRandom;
                    int len5 = val5.length();
                    GraphicsHelper.writeShortLE(this.packetBuffer, len, len5 * 2);
                    len += 2;
                    GraphicsHelper.writeString(this.packetBuffer, len, val5);

                    len = (len + len5 * 2);
                    GraphicsHelper.writeIntLE(this.packetBuffer, len, this.loadStep);
                    len += 4; 
                }

                this.netAux.dispatchPacket(2, this.packetBuffer, len);
                GraphicsHelper.printLine("reqReg -- ");
                this.awaitingResponse = true;
                this.lastNetActivityTime = System.currentTimeMillis();
            }
            else if (state == 14)
            {
                // State 14 logs in on the game server for the role list and arms the timeout for
                // the wait screen's retry; prepareLogin first releases any world a reconnect left
                // behind.
                prepareLogin();
                this.awaitingResponse = true;
                this.lastNetActivityTime = System.currentTimeMillis();
                sendLogin();
            }
            else if (state == 15)
            {
                // State 15 asks netAux for the server list.
                showNetStatus(48);
                GraphicsHelper.printLine("netNotify ---GAME_GSERVERWAIT");
                connected2 = true;
                this.awaitingResponse = true;
                this.lastNetActivityTime = System.currentTimeMillis();
                requestServerList();
            }
            else if (state == 18)
            {
                // State 18 is the login for the create path, sent without a timeout.
                prepareLogin();
                sendLogin();
            }
            else if (state == 20)
            {
                // State 20 sends the one-click registration request (type 157) on netAux: byte 1,
                // short 0 and adCode.
                showNetStatus(48);
                connected2 = true;
                this.packetBuffer[0] = 1;
                GraphicsHelper.writeShortLE(this.packetBuffer, 1, 0);
                GraphicsHelper.writeShortLE(this.packetBuffer, 3, adCode);
                netAux.dispatchPacket(157, this.packetBuffer, 5);
                this.awaitingResponse = true;
                this.lastNetActivityTime = System.currentTimeMillis();
            }
            else if (state == 21)
            {
                // State 21 logs in on the game link with the account from the one-click reply,
                // starting with byte 2 and ending with the agreed flag.
                prepareLogin();
                this.packetBuffer[0] = 2;
                int nameLen = this.accountName.length();
                GraphicsHelper.writeShortLE(this.packetBuffer, 1, nameLen * 2);
                GraphicsHelper.writeString(this.packetBuffer, 3, this.accountName);
                int len = (3 + nameLen * 2);
                int pwdLen = this.password.length();
                GraphicsHelper.writeShortLE(this.packetBuffer, len, pwdLen * 2);
                len += 2;
                GraphicsHelper.writeString(this.packetBuffer, len, this.password);
                len = (len + pwdLen * 2);
                int tokenLen = "MDN73288".length();
                GraphicsHelper.writeShortLE(this.packetBuffer, len, tokenLen * 2);
                len += 2;
                GraphicsHelper.writeString(this.packetBuffer, len, "MDN73288");
                len = (len + tokenLen * 2);
                GraphicsHelper.writeShortLE(this.packetBuffer, len, 0);
                len += 2;
                GraphicsHelper.writeShortLE(this.packetBuffer, len, adCode);
                len += 2;
                this.packetBuffer[(len++)] = (byte) (agreed ? 1 : 0);
                connection.dispatchPacket(157, this.packetBuffer, len);
                this.awaitingResponse = true;
                this.lastNetActivityTime = System.currentTimeMillis();
            }
            else if (state == 1)
            {
                // State 1 only marks netAux as usable; the connect made at startup lands here.
                showNetStatus(48);
                connected2 = true;
                GraphicsHelper.printLine("netNotify ---GAME_TITLE");
            }
            else if (state == 22)
            {
                // State 22 sends type 165 with the same five bytes as state 20.
                showNetStatus(48);
                this.packetBuffer[0] = 1;
                GraphicsHelper.writeShortLE(this.packetBuffer, 1, 0);
                GraphicsHelper.writeShortLE(this.packetBuffer, 3, adCode);
                netAux.dispatchPacket(165, this.packetBuffer, 5);
            }
            else if (state == 23)
            {
                // State 23 asks for a captcha.
                showNetStatus(48);
                connected2 = true;
                requestRegVerify();
            }
            else if (state == 24)
            {
                // State 24 selects roles[roleIndex] by its server number.
                showNetStatus(48);
                connected2 = true;
                sendSelectServer((this.roles[this.roleIndex]).level);
            }
        }
        else if (net_state == 3)
        {
            // Back to the title scene from any scene that was waiting on the connection
            if (state == 12)
            {
                state = 1;
                return;
            }
            if (state == 14)
            {
                state = 1;
                return;
            }
            if (state == 20)
            {
                state = 1;
                return;
            }
            if (state == 23)
            {
                state = 1;
                return;
            }
            if (state == 18)
            {
                state = 1;
                return;
            }
            if (state == 15)
            {
                state = 1;
                return;
            }
        }
        else if (net_state == 100)
        {
            this.pendingAction = 100;
        }
        else if (net_state == 4)
        {
            this.pendingAction = 8;
            // the box shows messages[7], not a text an earlier reply left
            this.message = null;
            GraphicsHelper.printLine("net stop  : 9");
            disconnect();
            // the game connection broke in the world: the engine offers its reconnect box
            if (engine != null)
            {
                engine.hasError = true;
            }
        }
        else if (net_state == 5)
        {
            // Reconnect: netAux closes and the counter rises. A new game link to the same server
            // is built in state 14 with reconnecting set, so its login goes on to the role list,
            // and updateSlotSelect then enters the role in nextState.
            GraphicsHelper.printLine("net stop  : 10");
            disconnect();

            reconnectCount++;
            this.connected = false;
            if (this.connection != null)
            {
                GraphicsHelper.printLine("net stop  : 6");
                this.connection.disconnect();
            }

            this.connection = new SocketClient(this);
            this.connection.setAddress((this.roles[this.roleIndex]).description, (this.roles[this.roleIndex]).id);
            this.reconnecting = true;

            state = 14;

            Display.getDisplay(this.midlet).setCurrent(this); 

            if (connecting)
            {
                this.connection.connect();
            }
        }
        else if (net_state == 0)
        {
            // No connection: the title shows dialog 7.
            GraphicsHelper.printLine("---- netNotify net == NetClient.NET_NOTCONNECT");
            pendingAction = 7;
            state = 1;
            menuIndex = 0;
        }

    }

    // trace of a connection reaching the directory server, like the "net stop" traces
    private void showNetStatus(int code)
    {
        GraphicsHelper.printLine("net state : " + code + " scene " + state);
    }

    // a login on the game server opens a new session: release the one a crash left behind
    private void prepareLogin()
    {
        if (engine != null)
        {
            engine.releaseResources();
            engine = null;
            // entering the world freed the login screens' pictures: load them again, in this state
            byte current = state;
            loadResources(false);
            state = current;
        }
    }

    /**
     * True when every character is an ASCII digit or letter. Anything above z or below 0 fails, as
     * do the gaps between 9 and A and between Z and a. An empty string passes. Example: a_1 fails
     * on the underscore, 0x5F.
     */
    private static boolean isAlphanumeric(String str)
    {
        for (int i = 0; i < str.length(); i++)
        {
            char c = str.charAt(i);

            if (c > 0x7A)
            {
                return false;
            }
            if (c < 0x30)
            {
                return false;
            }
            while (c > 0x39 && c < 0x41)
            {
                return false;
            }
            while (c > 0x5A && c < 0x61)
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks the account and password for emptiness and for their characters, setting
     * pendingAction to the matching message number (1, 2, 14 or 15) when one fails; unlike
     * handleCommand, it does not check lengths.
     */
    private boolean validateLogin()
    {
        if (accountName == null || accountName.length() == 0)
        {

            pendingAction = 1;
            return false;

        }
        if (password == null || password.length() == 0)
        {
            pendingAction = 2;
            return false;
        }
        if (!isAlphanumeric(accountName))
        {

            pendingAction = 14;
            return false;
        }
        if (!isAlphanumeric(password))
        {
            pendingAction = 15;
            return false;
        }
        return true;
    }

    /**
     * Create-role request (type 3) on the game link: the actionType byte, the name as a
     * byte-length short and its text, then the head number and the gender value as single bytes.
     * Example: a two-character name has length 4 and the packet ends at offset 9.
     */
    private void sendRawRequest(String param1, int param2, int param3)
    {
        this.packetBuffer[0] = this.actionType;
        int len = 1; 
        int str_len = param1.length();
        GraphicsHelper.writeShortLE(this.packetBuffer, len, str_len * 2);
        len += 2;
        GraphicsHelper.writeString(this.packetBuffer, len, param1);
        len = (len + str_len * 2);
        this.packetBuffer[(len++)] = (byte) param2;
        this.packetBuffer[(len++)] = (byte) param3;
        connection.dispatchPacket(3, this.packetBuffer, len);
    }

    /**
     * Game-server login request (type 1) in three layouts by version. Each has length-prefixed
     * account, password and token text, then short 0 and adCode. Version 44 adds account.kind and
     * 1. Version 45 sends the two empty strings in place of account and password and adds
     * account.kind. The default skips one byte and then writes 1.
     */
    private void sendLogin()
    {
        if (isVersion44)
        {
            int len = 0; 
            int nameLen = this.accountName.length();
            GraphicsHelper.writeShortLE(this.packetBuffer, len, nameLen * 2);
            len += 2;
            GraphicsHelper.writeString(this.packetBuffer, len, this.accountName);
            int pwdLen = len + nameLen * 2;
            int pwdStrLen = (this.password.length() * 2);
            GraphicsHelper.writeShortLE(this.packetBuffer, pwdLen, pwdStrLen);
            pwdLen += 2;
            GraphicsHelper.writeString(this.packetBuffer, pwdLen, this.password);
            pwdLen = (pwdLen + pwdStrLen);
            int mobileLen = "MDN73288".length() * 2;
            GraphicsHelper.writeShortLE(this.packetBuffer, pwdLen, mobileLen);
            pwdLen += 2;
            GraphicsHelper.writeString(this.packetBuffer, pwdLen, "MDN73288");
            pwdLen = (pwdLen + mobileLen);
            GraphicsHelper.writeShortLE(this.packetBuffer, pwdLen, 0);
            pwdLen += 2;
            GraphicsHelper.writeShortLE(this.packetBuffer, pwdLen, adCode);
            pwdLen += 2;
            this.packetBuffer[(pwdLen++)] = this.account.kind;
            this.packetBuffer[(pwdLen++)] = 1;

            connection.dispatchPacket(1, this.packetBuffer, pwdLen);
            GraphicsHelper.printLine("<MainCanvas>reqLoginNewDangle");
        }
        else if (isVersion45)
        {
            int len = 0; 
            int accountLen = emptyText.length() * 2;
            GraphicsHelper.writeShortLE(this.packetBuffer, len, accountLen);
            len += 2;
            GraphicsHelper.writeString(this.packetBuffer, len, emptyText);
            int passLen = len + accountLen;
            int accountNameLen = (accountNameCache.length() * 2);
            GraphicsHelper.writeShortLE(this.packetBuffer, passLen, accountNameLen);
            passLen += 2;
            GraphicsHelper.writeString(this.packetBuffer, passLen, accountNameCache);
            int deviceInfoLen = passLen + accountNameLen;
            int uuTokenLen = "MDN73288".length() * 2;
            GraphicsHelper.writeShortLE(this.packetBuffer, deviceInfoLen, uuTokenLen);
            deviceInfoLen += 2;
            GraphicsHelper.writeString(this.packetBuffer, deviceInfoLen, "MDN73288");
            deviceInfoLen = (deviceInfoLen + uuTokenLen);
            GraphicsHelper.writeShortLE(this.packetBuffer, deviceInfoLen, 0);
            deviceInfoLen += 2;
            GraphicsHelper.writeShortLE(this.packetBuffer, deviceInfoLen, adCode);
            deviceInfoLen += 2;
            this.packetBuffer[(deviceInfoLen++)] = this.account.kind;

            connection.dispatchPacket(1, this.packetBuffer, deviceInfoLen);
            GraphicsHelper.printLine("<MainCanvas>reqLoginUC");
        }
        else
        {
            int nameLen = this.accountName.length() * 2;
            GraphicsHelper.writeShortLE(this.packetBuffer, 0, nameLen);
            GraphicsHelper.writeString(this.packetBuffer, 2, this.accountName);
            int passLen = 2 + nameLen;
            int passStrLen = this.password.length() * 2;
            GraphicsHelper.writeShortLE(this.packetBuffer, passLen, passStrLen);
            passLen += 2;
            GraphicsHelper.writeString(this.packetBuffer, passLen, this.password);
            int tokenLen = passLen + passStrLen;
            int tokenStrLen = "MDN73288".length() * 2;
            GraphicsHelper.writeShortLE(this.packetBuffer, tokenLen, tokenStrLen);
            tokenLen += 2;
            GraphicsHelper.writeString(this.packetBuffer, tokenLen, "MDN73288");
            int extLen = tokenLen + tokenStrLen;
            GraphicsHelper.writeShortLE(this.packetBuffer, extLen, 0);
            extLen += 2;
            GraphicsHelper.writeShortLE(this.packetBuffer, extLen, adCode);
            extLen += 2;
            extLen++;
            this.packetBuffer[(extLen++)] = 1;

            connection.dispatchPacket(1, this.packetBuffer, extLen);
            GraphicsHelper.printLine("<MainCanvas>reqLogin");
        }
    }

    /**
     * Type 103 list request: short 0 and adCode.
     */
    private void requestServerList()
    {
        GraphicsHelper.printLine("<MainCanvas>reqListServer:");
        GraphicsHelper.writeShortLE(this.packetBuffer, 0, 0); 
        GraphicsHelper.writeShortLE(this.packetBuffer, 2, adCode); 
        netAux.dispatchPacket(103, this.packetBuffer, 4);
    }

    /**
     * Type 173 select request: the server number as an int and a byte 1; the reply goes to
     * onLoginReply.
     */
    private void sendSelectServer(int param1)
    {

        GraphicsHelper.writeIntLE(this.packetBuffer, 0, param1);
        this.packetBuffer[4] = 1;
        netAux.dispatchPacket(173, this.packetBuffer, 5);
    }

    /**
     * Type 166 captcha request: short 0, adCode and 288.
     */
    private void requestRegVerify()
    {
        GraphicsHelper.writeShortLE(this.packetBuffer, 0, 0);
        GraphicsHelper.writeShortLE(this.packetBuffer, 2, adCode);
        GraphicsHelper.writeShortLE(this.packetBuffer, 4, 288);
        netAux.dispatchPacket(166, this.packetBuffer, 6);
        GraphicsHelper.printLine("reqRegVerify -- ");
    }

    /**
     * Hands a packet to the game link, which must exist.
     */
    public final void sendPacket(int opcode, byte[] payload, int length)
    {
        connection.dispatchPacket(opcode, payload, length);
    }

    /**
     * Enter-world request (type 4): the role id and the agreed flag.
     */
    private void sendRegisterInfo(int option)
    {
        GraphicsHelper.writeIntLE(this.packetBuffer, 0, option);
        this.packetBuffer[4] = (byte) (agreed ? 1 : 0);
        connection.dispatchPacket(4, this.packetBuffer, 5);
    }

    /**
     * state is set to 24 first, so a link that is still connecting sends the request from
     * onNetEvent.
     */
    private void requestSelectServer(int param1)
    {
        state = 24;

        if (connected2)
        {
            sendSelectServer(param1);
        }
        else
        {
            connect();
        }
    }

    /**
     * Closing and reopening netAux makes its connected event arrive in state 12, where the
     * registration request is built.
     */
    private void startRegister()
    {
        activeForm = null;

        state = 12;

        randomSeed = (byte) GraphicsHelper.randomInt(15);

        disconnect();
        connect();
    }

    /**
     * Builds a new game link to roles[roleIndex] in state 21, where the one-click login is sent
     * once it connects.
     */
    private void startConnect()
    {
        this.connected = false;
        if (connection != null)
        {
            GraphicsHelper.printLine("net stop  : 1");
            connection.disconnect();
            connection = null;
        }
        connection = new SocketClient(this);

        connection.setAddress((roles[roleIndex]).description,
                (roles[roleIndex]).id);

        state = 21;

        Display.getDisplay(this.midlet).setCurrent(this); 

        if (connecting)
        {
            connection.connect();
        }
    }

    /**
     * Same pattern as requestSelectServer: state 23 first, then either send now or connect and let
     * onNetEvent send.
     */
    private void requestLoginVerify()
    {
        state = 23;
        if (connected2)
        {
            requestRegVerify();
        }
        else
        {
            connect();
        }
    }

    /**
     * Sets the key's bit in keysNow. On the server list during registration, and on the create
     * screen while logging, a token for the key is also appended to logBuffer. The early return
     * only skips the rest of this method, since the bit is already set. Unlisted key codes are
     * ignored.
     */
    public final void keyPressed(int key)
    {
        btn_key_flag = true;
        startTime = System.currentTimeMillis();

        // Key presses are logged into logBuffer on the server list while registering and on the create-role screen
        if (48 == key)
        {
            this.keysNow |= 0x0001;

            if (
            (state == 7 && connectState == 0) || (logState == 1 && state == 6))
            {
                this.logBuffer.append("+N0");
                return;
            }
        }
        else if (49 == key)
        {
            this.keysNow |= 0x0002;

            if (
            (state == 7 && connectState == 0) || (logState == 1 && state == 6))
            {
                this.logBuffer.append("+N1");
                return;
            }
        }
        else if (50 == key)
        {
            this.keysNow |= 0x0004;

            if (
            (state == 7 && connectState == 0) || (logState == 1 && state == 6))
            {
                this.logBuffer.append("+N2");
                return;
            }
        }
        else if (51 == key)
        {
            this.keysNow |= 0x0008;

            if (
            (state == 7 && connectState == 0) || (logState == 1 && state == 6))
            {
                this.logBuffer.append("+N3");
                return;
            }
        }
        else if (52 == key)
        {
            this.keysNow |= 0x0010;

            if (
            (state == 7 && connectState == 0) || (logState == 1 && state == 6))
            {
                this.logBuffer.append("+N4");
                return;
            }
        }
        else if (53 == key)
        {
            this.keysNow |= 0x0020;

            if (
            (state == 7 && connectState == 0) || (logState == 1 && state == 6))
            {
                this.logBuffer.append("+N5");
                return;
            }
        }
        else if (54 == key)
        {
            this.keysNow |= 0x0040;

            if (
            (state == 7 && connectState == 0) || (logState == 1 && state == 6))
            {
                this.logBuffer.append("+N6");
                return;
            }
        }
        else if (55 == key)
        {
            this.keysNow |= 0x0080;

            if (
            (state == 7 && connectState == 0) || (logState == 1 && state == 6))
            {
                this.logBuffer.append("+N7");
                return;
            }
        }
        else if (56 == key)
        {
            this.keysNow |= 0x0100;

            if (
            (state == 7 && connectState == 0) || (logState == 1 && state == 6))
            {
                this.logBuffer.append("+N8");
                return;
            }
        }
        else if (57 == key)
        {
            this.keysNow |= 0x0200;

            if (
            (state == 7 && connectState == 0) || (logState == 1 && state == 6))
            {
                this.logBuffer.append("+N9");
                return;
            }
        }
        else if (42 == key)
        {
            this.keysNow |= 0x0400;

            if (
            (state == 7 && connectState == 0) || (logState == 1 && state == 6))
            {
                this.logBuffer.append("+*");
                return;
            }
        }
        else if (35 == key)
        {
            this.keysNow |= 0x0800;

            if (
            (state == 7 && connectState == 0) || (logState == 1 && state == 6))
            {
                this.logBuffer.append("+#");
                return;
            }
        }
        else if (-1 == key)
        {
            this.keysNow |= 0x1000;

            if (
            (state == 7 && connectState == 0) || (logState == 1 && state == 6))
            {
                this.logBuffer.append("+Up");
                return;
            }
        }
        else if (-2 == key)
        {
            this.keysNow |= 0x8000;

            if (
            (state == 7 && connectState == 0) || (logState == 1 && state == 6))
            {
                this.logBuffer.append("+Dw");
                return;
            }
        }
        else if (-3 == key)
        {
            this.keysNow |= 0x2000;

            if (
            (state == 7 && connectState == 0) || (logState == 1 && state == 6))
            {
                this.logBuffer.append("+Lf");
                return;
            }
        }
        else if (-4 == key)
        {
            this.keysNow |= 0x4000;

            if (
            (state == 7 && connectState == 0) || (logState == 1 && state == 6))
            {
                this.logBuffer.append("+Rt");
                return;
            }
        }
        else if (-6 == key || -21 == key)
        {
            this.keysNow |= 0x00020000;

            if (
            (state == 7 && connectState == 0) || (logState == 1 && state == 6))
            {
                this.logBuffer.append("+S1");
                return;
            }
        }
        else if (-7 == key || -22 == key)
        {
            this.keysNow |= 0x00040000;

            if (
            (state == 7 && connectState == 0) || (logState == 1 && state == 6))
            {
                this.logBuffer.append("+S2");
                return;
            }
        }
        else if (-5 == key)
        {
            this.keysNow |= 0x00010000;

            if (
            (state == 7 && connectState == 0) || (logState == 1 && state == 6))
            {
                this.logBuffer.append("+OK");
                return;
            }
        }
    }

    /**
     * Clears the released key's bit; btn_key_flag drops on any release, even while another key is
     * still held.
     */
    public final void keyReleased(int key)
    {
        btn_key_flag = false;
        if (48 == key)
        {
            this.keysNow &= (~0x0001);
            return;
        }
        else if (49 == key)
        {
            this.keysNow &= (~0x0002);
            return;
        }
        else if (50 == key)
        {
            this.keysNow &= (~0x0004);
            return;
        }
        else if (51 == key)
        {
            this.keysNow &= (~0x0008);
            return;
        }
        else if (52 == key)
        {
            this.keysNow &= (~0x0010);
            return;
        }
        else if (53 == key)
        {
            this.keysNow &= (~0x0020);
            return;
        }
        else if (54 == key)
        {
            this.keysNow &= (~0x0040);
            return;
        }
        else if (55 == key)
        {
            this.keysNow &= (~0x0080);
            return;
        }
        else if (56 == key)
        {
            this.keysNow &= (~0x0100);
            return;
        }
        else if (57 == key)
        {
            this.keysNow &= (~0x0200);
            return;
        }
        else if (42 == key)
        {
            this.keysNow &= (~0x0400);
            return;
        }
        else if (35 == key)
        {
            this.keysNow &= (~0x0800);
            return;
        }
        else if (-1 == key)
        {
            this.keysNow &= (~0x1000);
            return;
        }
        else if (-2 == key)
        {
            this.keysNow &= (~0x8000);
            return;
        }
        else if (-3 == key)
        {
            this.keysNow &= (~0x2000);
            return;
        }
        else if (-4 == key)
        {
            this.keysNow &= (~0x4000);
            return;
        }
        else if (-6 == key || -21 == key)
        {
            this.keysNow &= (~0x00020000);
            return;
        }
        else if (-7 == key || -22 == key)
        {
            this.keysNow &= (~0x00040000);
            return;
        }
        else if (-5 == key)
        {
            this.keysNow &= (~0x00010000);
            return;
        }
    }

    /**
     * True once 200 ms have passed since the last press with no release in between.
     */
    public final boolean isKeyHeldLong()
    {
        if (System.currentTimeMillis() - startTime > 200 && btn_key_flag == true)
        {
            return true;
        }
        else
        {
            return false;
        }

    }

    /**
     * Waits in state 15 for the server list. It sends the request at once when netAux is usable;
     * otherwise it opens the link and onNetEvent sends the request. While GameEngine.paused is
     * set, it always takes the connect route.
     */
    private void requestServerWait()
    {
        state = 15;

        randomSeed = (byte) GraphicsHelper.randomInt(15);

        if (GameEngine.paused)
        {
            GraphicsHelper.printLine("Cheat getServer ,wait ----GAME_GSERVERWAIT");
            connect();
            return;
        }

        if (connected2)
        {

            awaitingResponse = true;
            lastNetActivityTime = System.currentTimeMillis();

            requestServerList();
        }
        else
        {
            GraphicsHelper.printLine("getServer ,wait ----GAME_GSERVERWAIT");
            connect();
        }
    }

    /**
     * Title input (state 1). While a dialog is up, only that dialog is handled. Otherwise the
     * method tracks the hidden key sequence and runs the menu for the version. A tap on a row
     * first selects it, and a second tap on the same row confirms it, like fire or the left soft
     * key.
     */
    private void handleMenuInput() {
        if (this.pendingAction > 0) {
            int tapped;
            if (this.pendingAction == 2) {
                tapped = 0;

                // Dialog rows sit at getButtonTop plus fontHeight + 2 per row; tapping the
                // highlighted row confirms it.
                for (int row = 0; row < 2; ++row) {
                    if (this.isPointerIn(67, GraphicsHelper.getButtonTop() + (GraphicsHelper.fontHeight() + 2) * row, 226, GraphicsHelper.fontHeight() + 2, false)) {
                        if (this.createIndex != row) {
                            this.createIndex = row;
                        } else {
                            tapped = 1;
                        }
                    }
                }

                // Up or down flips between the two choices.
                if ((this.keyState & 0x8000) != 0 || (this.keyState & 0x1000) != 0) {
                    this.createIndex ^= 1;
                } else if (tapped != 0 || (this.keyState & 0x10000) != 0 || (this.keyState & 0x20000) != 0) {
                    // Taking the recommended account registers with it at once. Declining opens
                    // the login form, after a captcha request when captchas are in use.
                    if (this.createIndex == 0) {
                        this.accountName = this.recommendName;
                        this.password = this.recommendPassword;
                        GraphicsHelper.printLine("MainCanvas select use recomandName---");
                        this.loadStep = 0;
                        this.startRegister();
                        this.connectState = 0;
                        this.pendingAction = 0;
                    } else {
                        this.pendingAction = 0;
                        if (GraphicsHelper.hasRequiredClasses()) {
                            this.requestLoginVerify();
                        } else {
                            this.openLoginScreen();
                        }
                    }
                } else if ((this.keyState & 0x40000) != 0) {
                    this.pendingAction = 0;
                }
            } else if (this.pendingAction == 18) {
                tapped = 0;

                for (int row = 0; row < 2; row++) {
                    if (this.isPointerIn(67, GraphicsHelper.getButtonTop() + (GraphicsHelper.fontHeight() + 2) * row, 226, GraphicsHelper.fontHeight() + 2, false)) {
                        if (this.createIndex != row) {
                            this.createIndex = row;
                        } else {
                            tapped = 1;
                        }
                    }
                }

                if ((this.keyState & 0x8000) != 0 || (this.keyState & 0x1000) != 0) {
                    this.createIndex ^= 1;
                } else if (tapped != 0 || (this.keyState & 0x10000) != 0 || (this.keyState & 0x20000) != 0) {
                    if (this.createIndex == 0) {
                        this.openUrl(this.extraText);
                        this.menuIndex = 0;
                        this.pendingAction = 0;
                    } else {
                        this.menuIndex = 0;
                        this.pendingAction = 0;
                    }
                } else if ((this.keyState & 0x40000) != 0) {
                    this.menuIndex = 0;
                    this.pendingAction = 0;
                }
            } else if (this.pendingAction == 13) {
                if (!this.isScreenTapped() && this.keyState == 0) {
                    return;
                }

                this.pendingAction = 0;
                this.menuIndex = 0;
                this.inputDone = false;
                this.activeForm = new InputForm(this, 1);
                this.activeForm.setAccount(this.accountName);
                this.activeForm.setPassword(this.password);

                if (GraphicsHelper.hasRequiredClasses()) {
                    if (this.dataType != 1 && this.dataType != 3) {
                        if (this.dataType == 2) {
                            this.activeForm.setHint(this.errorText);
                        }
                    } else {
                        this.activeForm.imageData = this.captchaImage;
                    }
                }

                this.activeForm.showCaptcha(1, this.dataType);
                this.connectState = 0;
                Display.getDisplay(this.midlet).setCurrent(this.activeForm);
            } else if (this.pendingAction == 14) {
                if (!this.isScreenTapped() && this.keyState == 0) {
                    return;
                }

                this.pendingAction = 0;
                this.openModeScreen();
            } else if (this.isScreenTapped() || this.keyState != 0) {
                this.pendingAction = 0;
            }
        } else {
            int itemCount;
            int tapped;
            if (this.isScreenTapped()) {
                // Any tap on the title counts as agreement, which is sent later in the one-click
                // login and the enter-world request.
                agreed = true;
            }

            // 按键须依次匹配序列，输错则从头开始；完整输入后置位标志
            if ((this.keyState & 0xfffff) != 0) {
                // The index moves on before the test, and a wrong key sets it back to 0. Only the
                // full sequence in order reaches the end, and the key that broke it does not start
                // a new attempt.
                if ((this.keyState & GameEngine.keySequence[GameEngine.keySequenceIndex++]) == 0) {
                    GameEngine.keySequenceIndex = 0;
                }

                if (GameEngine.keySequenceIndex == GameEngine.keySequence.length) {
                    // Completing the sequence sets GameEngine.paused, drops netAux and adds a
                    // sixth title row.
                    GameEngine.paused = true;
                    this.disconnect();
                    GameEngine.keySequenceIndex = 0;
                }
            }

            // Version 3 has four rows: quick start, login, about and exit. Up and left move back,
            // down and right move on, and both wrap.
            if (isVersion3) {
                tapped = 0;

                for (int row = 0; row < 4; row++) {
                    if (this.isPointerIn(140, 169 + row * 30, 75, 19, true)) {
                        if (this.menuIndex == row) {
                            tapped = 1;
                        } else {
                            this.menuIndex = row;
                        }
                        break;
                    }
                }

                if ((this.keyState & 0x2000) == 0 && (this.keyState & 0x1000) == 0) {
                    if ((this.keyState & 0x4000) != 0 || (this.keyState & 0x8000) != 0) {
                        if (this.menuIndex < 3) {
                            this.menuIndex++;
                        } else {
                            this.menuIndex = 0;
                        }
                        return;
                    }

                    if (tapped == 0 && (this.keyState & 0x20000) == 0 && (this.keyState & 0x10000) == 0) {
                        return;
                    }

                    switch (this.menuIndex) {
                        case 0:
                            this.connectState = 1;
                            if (this.readState) {
                                this.state = 5;
                                this.accountName = this.account.title;
                                this.password = this.account.subtitle;
                                this.selectedRoleId = this.account.level;

                                for (int row = 0; row < this.roles.length; row++) {
                                    if (this.selectedRoleId == this.roles[row].level) {
                                        this.roleIndex = (byte) row;
                                        break;
                                    }
                                }
                            } else {
                                this.requestServerWait();
                            }
                            break;
                        case 1:
                            if (GraphicsHelper.hasRequiredClasses()) {
                                this.requestLoginVerify();
                            } else {
                                this.openLoginScreen();
                            }
                            break;
                        case 2:
                            this.state = 3;
                            break;
                        case 3:
                            this.stopLoop();
                    }
                } else {
                    if (this.menuIndex > 0) {
                        this.menuIndex--;
                    } else {
                        this.menuIndex = 3;
                    }
                }
            } else if (isVersion45) {
                tapped = 0;

                for (int row = 0; row < 3; row++) {
                    if (this.isPointerIn(140, 171 + row * 30, 75, 19, true)) {
                        if (this.menuIndex == row) {
                            tapped = 1;
                        } else {
                            this.menuIndex = row;
                        }
                        break;
                    }
                }

                if ((this.keyState & 0x2000) == 0 && (this.keyState & 0x1000) == 0) {
                    if ((this.keyState & 0x4000) != 0 || (this.keyState & 0x8000) != 0) {
                        if (this.menuIndex < 2) {
                            this.menuIndex++;
                        } else {
                            this.menuIndex = 0;
                        }
                        return;
                    }

                    if (tapped == 0 && (this.keyState & 0x20000) == 0 && (this.keyState & 0x10000) == 0) {
                        return;
                    }

                    switch (this.menuIndex) {
                        case 0:
                            break;
                        case 1:
                            this.state = 3;
                            break;
                        case 2:
                            this.stopLoop();
                    }
                } else {
                    if (this.menuIndex > 0) {
                        this.menuIndex--;
                    } else {
                        this.menuIndex = 2;
                    }
                }
            } else {
                // Default rows are quick start, login, about, the portal link and exit, plus,
                // while paused, a sixth row that connects to the test address.
                if (GameEngine.paused) {
                    itemCount = 6;
                } else {
                    itemCount = 5;
                }

                tapped = 0;

                // Rows are 19 pixels high, every 30 pixels from y 169; a hit consumes the tap.
                for (int row = 0; row < itemCount; row++) {
                    if (this.isPointerIn(140, 169 + row * 30, 75, 19, true)) {
                        if (this.menuIndex == row) {
                            tapped = 1;
                        } else {
                            this.menuIndex = row;
                        }
                        break;
                    }
                }

                if ((this.keyState & 0x2000) != 0 || (this.keyState & 0x1000) != 0) {
                    if (this.menuIndex > 0) {
                        this.menuIndex--;
                    } else {
                        this.menuIndex = itemCount - 1;
                    }
                    return;
                }

                if ((this.keyState & 0x4000) != 0 || (this.keyState & 0x8000) != 0) {
                    if (this.menuIndex < itemCount - 1) {
                        this.menuIndex++;
                    } else {
                        this.menuIndex = 0;
                    }
                    return;
                }

                if (tapped == 0 && (this.keyState & 0x20000) == 0 && (this.keyState & 0x10000) == 0) {
                    return;
                }

                switch (this.menuIndex) {
                    case 0:
                        // Quick start: with a known list it goes to the login form on the saved
                        // server; with no saved account it starts one-click registration;
                        // otherwise it fetches the list.
                        this.connectState = 1;
                        if (this.readState) {
                            this.state = 5;
                            this.accountName = this.account.title;
                            this.password = this.account.subtitle;
                            this.selectedRoleId = this.account.level;

                            for (int row = 0; row < this.roles.length; row++) {
                                if (this.selectedRoleId == this.roles[row].level) {
                                    this.roleIndex = (byte) row;
                                    break;
                                }
                            }
                        } else if (!this.account.hasTitle()) {
                            // no saved account: one-click registration (states 20, 21)
                            this.registerStep = 1;
                            this.state = 20;
                            this.disconnect();
                            this.connect();
                        } else {
                            this.requestServerWait();
                        }
                        break;
                    case 1:
                        if (GraphicsHelper.hasRequiredClasses()) {
                            this.requestLoginVerify();
                        } else {
                            this.openLoginScreen();
                        }
                        break;
                    case 2:
                        this.state = 3;
                        break;
                    case 3:
                        if (adCode != 5 && adCode != 7) {
                            this.openUrl("http://wap.portal.example");
                        } else {
                            this.openUrl("http://g.uc.cn");
                        }
                        break;
                    case 4:
                        this.stopLoop();
                        break;
                    // Row 5 uses another coded address, or Test-Server-Address, and fetches its
                    // list; connectState 1 then routes the list to the login form.
                    case 5:
                        this.serverAddress = "192.168.0.202";
                        this.serverPort = 6001;
                        this.readServerAddress("Test-Server-Address");
                        this.requestServerWait();
                        this.connectState = 1;
                }
            }
        }

    }

    /**
     * Server-list input (state 7). Eight rows are visible at y 66 plus 26 per row, and the arrows
     * drawn at the bottom act as up and down. Choosing a server asks netAux to select it; the
     * right soft key returns to the title and closes netAux.
     */
    private void handleChannelSelect() {
        int tapped = 0;
        this.checkBottomButton();

        for (int row = 0; row < (this.roles.length > 8 ? 8 : this.roles.length); row++) {
            if (this.isPointerIn(0, 66 + row * 26, 240, 14, true)) {
                if (this.menuIndex != row + this.scrollOffset) {
                    this.menuIndex = row + this.scrollOffset;
                } else {
                    tapped = 1;
                }
            }
        }

        // Up from the first row wraps to the last and scrolls so the last eight show; with 10
        // servers that gives menuIndex 9 and scrollOffset 2.
        if ((this.keyState & 0x1000) != 0 || this.isPointerIn(78, 306, 23, 13, false)) {
            if (this.menuIndex > 0) {
                this.menuIndex--;
            } else {
                this.menuIndex = this.roles.length - 1;
                this.scrollOffset = this.roles.length > 8 ? this.roles.length - 8 : 0;
            }

            if (this.scrollOffset > this.menuIndex) {
                this.scrollOffset--;
                return;
            }
        } else if ((this.keyState & 0x8000) != 0 || this.isPointerIn(146, 306, 23, 13, false)) {
            if (this.menuIndex < this.roles.length - 1) {
                this.menuIndex++;
            } else {
                this.menuIndex = 0;
                this.scrollOffset = 0;
            }

            // Moving past the eighth visible row scrolls one step.
            if (this.menuIndex > this.scrollOffset + 7) {
                this.scrollOffset++;
                return;
            }
        } else {
            if (tapped != 0 || (this.keyState & 0x20000) != 0 || (this.keyState & 0x10000) != 0) {
                this.roleIndex = (byte) this.menuIndex;
                this.requestSelectServer(this.roles[this.roleIndex].level);
                return;
            }

            if ((this.keyState & 0x40000) != 0) {
                this.state = 1;
                this.menuIndex = 0;
                this.disconnect();
            }
        }

    }

    /**
     * Opens a blank login form (type 1) without a captcha, on the registration path.
     */
    private void openLoginScreen() {
        this.accountName = null;
        this.password = null;
        this.menuIndex = 0;
        this.inputDone = false;
        this.activeForm = new InputForm(this, 1);
        this.activeForm.setAccount(this.accountName);
        this.activeForm.setPassword(this.password);
        this.connectState = 0;
        Display.getDisplay(this.midlet).setCurrent(this.activeForm);
    }

    /**
     * Opens a blank login form and attaches the last captcha: the picture for dataType 1 or 3, the
     * hint for 2.
     */
    private void openModeScreen() {
        this.accountName = null;
        this.password = null;
        this.menuIndex = 0;
        this.inputDone = false;
        this.activeForm = new InputForm(this, 1);
        this.activeForm.setAccount(this.accountName);
        this.activeForm.setPassword(this.password);

        if (GraphicsHelper.hasRequiredClasses()) {
            if (this.dataType != 1 && this.dataType != 3) {
                if (this.dataType == 2) {
                    this.activeForm.setHint(this.errorText);
                }
            } else {
                this.activeForm.imageData = this.captchaImage;
            }
        }

        this.activeForm.showCaptcha(1, this.dataType);
        this.connectState = 0;
        Display.getDisplay(this.midlet).setCurrent(this.activeForm);
    }

    /**
     * Shows an InputForm of type 10 with the given picture; handleCommand handles form type 10.
     */
    public final void openDataScreen(byte[] data) {
        this.activeForm = new InputForm(this, 10);
        this.activeForm.imageData = data;
        this.activeForm.showCaptcha(10, 0);
        Display.getDisplay(this.midlet).setCurrent(this.activeForm);
    }

    /**
     * Per-frame logic. It covers the heartbeat, the input handler for the current state, the
     * startup work in state 19 and the world update in 25. The reconnect box takes input whenever
     * the engine reports an error.
     */
    private synchronized void runStateMachine() {
        if (this.dirty) {
            ++this.sendCounter;
            // Example: with frameDelay 250 and frames of about 68 ms, the packet goes out about
            // every 17 seconds and carries 17.
            if (this.sendCounter >= this.frameDelay) {
                // 计算与上次发送时间差
                long now = System.currentTimeMillis();
                int timeDiffSec = (int) ((now - this.lastFrameTime) / 1000L);

                // 将时间差写入packetBuffer起始位置
                GraphicsHelper.writeIntLE(this.packetBuffer, 0, timeDiffSec);

                // 发送102号数据包（4字节）
                this.connection.dispatchPacket(102, this.packetBuffer, 4);

                // 重置计数器
                this.sendCounter = 0;

                // 更新上次发送时间
                this.lastFrameTime = System.currentTimeMillis();
            }
        }

        switch (this.state) {
            case 1:
                this.handleMenuInput();
                break;
            case 2:
                // Help: either soft key or fire returns to the title, and left and right turn
                // pages 0 to 2.
                this.checkBottomButton();
                if ((this.keyState & 0x20000) != 0 || (this.keyState & 0x10000) != 0) {
                    this.state = 1;
                } else if ((this.keyState & 0x40000) != 0) {
                    this.state = 1;
                } else if ((this.keyState & 0x2000) != 0) {
                    if (this.errorKind > 0) {
                        --this.errorKind;
                    }
                } else if ((this.keyState & 0x4000) != 0 && this.errorKind < 2) {
                    ++this.errorKind;
                }
                break;
            case 3:
            case 30:
                // About: either soft key or fire returns to the title.
                this.checkBottomButton();
                if ((this.keyState & 0x20000) != 0 || (this.keyState & 0x10000) != 0 || (this.keyState & 0x40000) != 0) {
                    this.state = 1;
                }
                break;
            case 4:
            case 8:
            case 9:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 26:
            case 27:
            case 28:
            case 29:
            default:
                break;
            // Version 44 uses the six-row login form with the account-type chooser.
            case 5:
                if (isVersion44) {
                    this.updateMainMenu();
                } else {
                    this.updateTitleMenu();
                }
                break;
            case 6:
                this.updateMenuInput();
                break;
            case 7:
                this.handleChannelSelect();
                break;
            case 10:
                this.updateSlotSelect();
                break;
            case 19:
                // Startup runs once, on the first frame after the splash has been painted.
                if (this.splashShown) {
                    smallFont.getHeight();
                    smallFont.charWidth('中');

                    try {
                        InputStream stream;
                        // /res/ad holds adCode as decimal text; a missing resource keeps 1, and a
                        // read error is ignored.
                        if ((stream = GraphicsHelper.openResource("/res/ad")) != null) {
                            byte[] content = new byte[stream.available()];
                            stream.read(content);
                            adCode = Integer.valueOf(new String(content)).shortValue();
                            GraphicsHelper.printLine("readSetting AD_CODE = " + adCode);
                        }
                    } catch (IOException e) {
                    }

                    isVersion3 = adCode == 3;
                    isVersion44 = adCode == 44;
                    isVersion45 = adCode == 45;
                    GraphicsHelper.printLine("readsetting IS_UC_VERSION = " + isVersion45);
                    // The account store is opened and loaded here, before anything reads account.
                    this.account = new MailboxStore("pvpjh", this);
                    this.account.load();
                    GraphicsHelper.printLine("" + System.currentTimeMillis());

                    this.packetBuffer = new byte[1024];

                    this.state = 1;
                    startupFlag = false;
                    this.connecting = true;
                    String platform;
                    String platformLower = (platform = System.getProperty("microedition.platform")).toLowerCase();
                    if ("j2me".compareTo(platformLower) == 0) {
                        this.connecting = false;
                    }

                    if (platformLower.startsWith("jbed")) {
                        this.connecting = false;
                    }

                    this.connecting = true;
                    Calendar calendar = Calendar.getInstance();
                    // 11 and 12 are Calendar.HOUR_OF_DAY and Calendar.MINUTE; drawClock counts on
                    // from them.
                    this.hour = calendar.get(11);
                    this.minute = calendar.get(12);
                    this.startMillis = System.currentTimeMillis();
                    // true also opens netAux, so the title's link starts early.
                    this.loadResources(true);
                }
                break;
            case 25:
                // The world stops updating while the error box is up.
                if (!engine.hasError) {
                    engine.update();
                }
        }

        // Reconnect-box input over any state: two rows at y 163 plus fontHeight + 2 per row.
        if (engine != null && engine.hasError) {
            int tapped = 0;

            for (int row = 0; row < 2; row++) {
                if (GameScreen.isPointerIn(2, 163 + (GraphicsHelper.fontHeight() + 2) * row, 237, GraphicsHelper.fontHeight() + 2, false)) {
                    if (this.menuIndex != row) {
                        this.menuIndex = row;
                    } else {
                        tapped = 1;
                    }
                }
            }

            // The flag numbers equal the up, down, fire and left soft-key bits. Up or down flips
            // the row; fire, the left soft key or a second tap confirms.
            if (!GameEngine.hasFlag(4096) && !GameEngine.hasFlag(32768)) {
                if (tapped != 0 || GameEngine.hasFlag(65536) || GameEngine.hasFlag(131072)) {
                    // Below three reconnects the rows are reconnect and manual login; after that
                    // they are open the site and exit, and manual login.
                    if (reconnectCount < 3) {
                        if (this.menuIndex == 0) {
                            this.onNetEvent(5);
                        } else if (this.menuIndex == 1) {
                            GraphicsHelper.printLine("net stop  : 8");
                            this.closeSession();
                        }
                    } else if (this.menuIndex == 0) {
                        this.openUrl("http://wap.portal.example");
                        this.midlet.exitApp();
                    } else if (this.menuIndex == 1) {
                        this.closeSession();
                    }
                }

            } else {
                this.menuIndex ^= 1;
            }
        }

    }

    /**
     * Fills the screen and draws the full-screen panel: the header, a tiled frame from y 23 to 18
     * pixels above the bottom, and the two bottom soft-key plates.
     */
    public final void drawTitleDialog(Graphics g, String title, int x, int y) {
        int w = 240;
        int h = 320;
        g.setColor(0x262123);
        g.fillRect(0, 0, w, h);
        drawTopFrame(g, 0);
        int panelY = 23;
        int panelH = h - 23 - 18;
        drawTiledFrame(g, 3, panelY, w - 6, panelH);
        GraphicsHelper.drawImageRegion(g, this.frameImage, 0, 32, 48, 16, 0, h - 16);
        GraphicsHelper.drawImageRegion(g, this.frameImage, 0, 48, 48, 16, w - 48, h - 16);
    }

    /**
     * Draws a w by h panel centred on the 240 by 320 screen and clipped to it. Example: h 100
     * gives py = (320 - 100) >> 1 = 110, since the shift binds more loosely than the minus.
     */
    public final void drawCenteredPanel(Graphics g, int w, int h) {
        int py = 320 - h >> 1;
        int px = 240 - w >> 1;
        g.setClip(px, py, w, h);
        g.setColor(0x262123);
        g.fillRect(px, py, w, h);
        drawTopFrame(g, py);
        int fy = py + 21;
        int fh = h - 21 - 16;
        drawTiledFrame(g, px, fy, w, fh);
        int bottom = py + h;
        GraphicsHelper.drawImageRegion(g, this.frameImage, 0, 32, 48, 16, px, bottom - 16);
        GraphicsHelper.drawImageRegion(g, this.frameImage, 0, 48, 48, 16, (px + w) - 48, bottom - 16);
        g.setClip(0, 0, 240, 320);
    }

    private void drawAboutScreen(Graphics g) {
        drawTitleDialog(g, "关于游戏", 0, 0);
        if (this.aboutImage == null) {
            this.aboutImage = GraphicsHelper.loadImage("/res/pic/about_game.png");
        }
        g.drawImage(this.aboutImage, 96, 4, 20);
        g.setColor(0xe3, 0xb8, 0x69);
        int y = 83;
        for (int i = 0; i < 8; i++) {
            g.drawLine(16, y, 224, y);
            y += 26;
        }
        int ty = 83 - GraphicsHelper.fontHeight();
        g.setColor(0);
        g.drawString("开发公司：示例公司", 16, ty, 20);
        g.drawString("官方网站：wap.game.example", 16, ty + 26, 20);
        g.drawString("客服电话：000-00000000", 16, ty + 52, 20);
        g.drawString("客服工作时间：7*24小时", 16, ty + 78, 20);
        g.drawString("版本串号：0@" + adCode, 16, ty + 104, 20);
        GraphicsHelper.drawImageRegion(g, this.arrowImage2, 0, 0, 24, 11, 12, 306);
        GraphicsHelper.drawImageRegion(g, this.arrowImage2, 0, 33, 24, 11, 204, 306);
    }

    /**
     * One-click registration screen (states 20 to 22): background strips, the four-layer figure
     * walking across, a bar and the step text. It also times out the login after 5 seconds and
     * retries up to three times per run, except while the account is still being registered.
     */
    private void drawLoginProgress(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        String status = "";
        switch (this.registerStep) {
            case 1:
                status = "正在注册中……";
                break;
            case 2:
                status = "注册成功，正在为您登陆……";
                break;
        }
        g.drawImage(this.backgroundImage2, 0, -2, 20);
        g.drawImage(this.backgroundImage2, 0, this.backgroundImage2.getHeight() - 3, 20);
        g.drawImage(this.backgroundImage3, 0, this.backgroundImage2.getHeight(), 20);
        g.drawImage(this.backgroundImage2, 0, 320 - this.backgroundImage2.getHeight(), 20);
        this.layerBack.drawWith(g, 7, this.walkX - 50, 216, true, 0);
        this.armourSprite.drawWith(g, 7, this.walkX - 50, 216, true, 0);
        this.bodySprite.drawWith(g, 7, (this.walkX - 50) + this.layerOffsetX, 216 + this.layerOffsetY, true, 0);
        this.focusItem.drawWith(g, 7, this.walkX - 50, 216 + this.layerOffsetZ, true, 0);
        // Wrapping at 340 brings the figure, drawn at walkX - 50, back in from the left edge.
        this.walkX = (this.walkX + 8) % 340;
        if (GameScreen.loginRetryCount < 3 && this.awaitingResponse
                && System.currentTimeMillis() - this.lastNetActivityTime > 5000L) {
            this.awaitingResponse = false;
            if (this.registerStep != 1) {
                GameScreen.loginRetryCount++;
                this.startConnect();
                status = "正在重新登陆.....";
            }
        }
        // The bar fill grows from 0 to 173 pixels with the frame count.
        int idx = this.animFrame2 % 174;
        GraphicsHelper.drawImageRegion(g, this.progressBarImage, 0, 0, 186, 7, 27, 278);
        GraphicsHelper.drawImageRegion(g, this.progressBarImage, 6, 10, idx, 4, 33, 280);
        g.setColor(0xffffff);
        GraphicsHelper.drawWrappedText(g, status, 17, 33, 202, 0xffffff, 20);
    }

    /**
     * Wait screen for game-server logins. It shows the reconnect, entering or tip text, a bar that
     * grows one pixel per frame, and a connecting or reading label. In state 14, outside a
     * reconnect, a 5-second timeout restarts server selection, at most three times per run.
     */
    private void drawConnectStatus(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        GraphicsHelper.drawImageRegion(g, this.progressBarImage, 0, 0, 186, 7, 27, 253);
        String status;
        if (this.reconnecting) {
            status = "程序出现异常，正在帮您重新连接……";
            GraphicsHelper.drawWrappedText(g, status, 17, 68, 202, 0xffffff, 20);
        } else if (this.state == 16) {
            status = "正在进入游戏……";
            GraphicsHelper.drawWrappedText(g, status, 17, 68, 202, 0xffffff, 20);
        } else {
            status = "小窍门：" + GameData.tips[this.randomSeed];
            GraphicsHelper.drawWrappedText(g, status, 17, 68, 202, 0xffffff, 20);
        }
        this.animFrame++;
        if (this.animFrame == 174) {
            this.animFrame = 0;
        }
        GraphicsHelper.drawImageRegion(g, this.progressBarImage, 6, 10, this.animFrame, 4, 33, 255);
        String label;
        if (!this.connected) {
            label = "连接中...";
        } else {
            label = "数据读取中...";
        }
        if (this.awaitingResponse) {
            long waited = System.currentTimeMillis() - this.lastNetActivityTime;
            if (waited > 5000L) {
                this.awaitingResponse = false;
                if (this.state != 12 && this.state == 14 && !this.reconnecting && GameScreen.enterRetryCount < 3) {
                    label = "正在重新开始登陆.....";
                    this.requestSelectServer(this.roles[this.roleIndex].level);
                    GameScreen.enterRetryCount++;
                }
            }
        }
        g.setColor(0xffffff);
        int stringWidth = GraphicsHelper.stringWidth(label);
        int lx = (240 - stringWidth) / 2;
        g.drawString(label, lx, 254 - GraphicsHelper.fontHeight() - 2, 20);
    }

    /**
     * Framed panel built from frameImage slices: 32-pixel corner pieces, a filled middle, side
     * pieces every 32 pixels with a cut last piece, a top edge in 80-pixel steps and a bottom edge
     * in 38-pixel steps. Example: h 136 leaves 104 below the corners, so side pieces go at y+32,
     * y+64 and y+96, with an 8-pixel piece at y+128.
     */
    public final void drawTiledFrame(Graphics g, int x, int y, int w, int h) {
        int ty;
        GraphicsHelper.drawImageRegion(g, this.frameImage, 82, 6, 32, 32, x, y);
        GraphicsHelper.drawImageRegion(g, this.frameImage, 94, 6, 32, 32, (x + w) - 32, y);
        g.setColor(0xffdc8b);
        g.fillRect(x + 32, y + 3, w - 64, h - 6);
        int remaining = h - 32;
        for (ty = y + 32; remaining > 32; ty += 32, remaining -= 32) {
            GraphicsHelper.drawImageRegion(g, this.frameImage, 82, 10, 32, 32, x, ty);
            GraphicsHelper.drawImageRegion(g, this.frameImage, 94, 10, 32, 32, (x + w) - 32, ty);
        }
        if (remaining > 0) {
            GraphicsHelper.drawImageRegion(g, this.frameImage, 82, 10, 32, remaining, x, ty);
            GraphicsHelper.drawImageRegion(g, this.frameImage, 94, 10, 32, remaining, (x + w) - 32, ty);
        }
        int tx = x + 32;
        remaining = w - 64;
        for (; remaining > 80; tx += 80, remaining -= 80) {
            GraphicsHelper.drawImageRegion(g, this.frameImage, 0, 22, 80, 3, tx, y);
        }
        if (remaining > 0) {
            GraphicsHelper.drawImageRegion(g, this.frameImage, 0, 22, remaining, 3, tx, y);
        }
        int tx2 = x + 2;
        int remaining2 = w - 4;
        int bottomY = (y + h) - 3;
        for (; remaining2 > 38; tx2 += 38, remaining2 -= 38) {
            GraphicsHelper.drawImageRegion(g, this.frameImage, 85, 43, 38, 3, tx2, bottomY);
        }
        if (remaining2 > 0) {
            GraphicsHelper.drawImageRegion(g, this.frameImage, 85, 43, remaining2, 3, tx2, bottomY);
        }
    }

    /**
     * One-pixel outline with the corners cut and a small inward step at each, in gold brown.
     */
    public static void drawBorder(Graphics g, int x, int y, int w, int h) {
        g.setColor(0xa5, 0x7b, 0x31);
        g.drawLine(x + 1, y, x + w - 2, y);
        g.drawLine(x, y + 1, x, y + h - 2);
        g.drawLine(x + 1, y + h - 1, x + w - 2, y + h - 1);
        g.drawLine(x + w - 1, y + 1, x + w - 1, y + h - 2);
        g.drawLine(x, y + 1, x + 1, y + 1);
        g.drawLine(x + w - 2, y + 1, x + w - 1, y + 1);
        g.drawLine(x, y + h - 2, x + 1, y + h - 2);
        g.drawLine(x + w - 2, y + h - 2, x + w - 1, y + h - 2);
    }

    /**
     * Option dialog from packet 91. Its height is the avatar's line count at 20 pixels a line plus
     * two choice rows, and it is centred vertically. A run starts a new line when newLines is set
     * and otherwise sits at its indent on the current line; colour -1 means black.
     */
    private void drawOptionMenu(Graphics g) {
        int rowH = avatar.getLineCount() * 20 + 2 * GraphicsHelper.fontHeight() + 8;
        int menuY = 320 - rowH - 10 >> 1;
        g.setColor(0x88, 0x5b, 0x0f);
        g.drawRect(48, menuY, 144, rowH);
        g.setColor(0xfde5ae);
        g.fillRect(49, menuY + 1, 143, rowH - 1);
        int drawX = 0;
        int yy = menuY + 4;
        g.setColor(0);
        // y starts one line up, so a run that opens a line lands at menuY + 4.
        yy -= 20;
        for (int i = 0; i < avatar.count; i++) {
            if (avatar.colors[i] == -1) {
                g.setColor(0);
            } else {
                g.setColor(avatar.colors[i]);
            }
            if (avatar.newLines[i]) {
                drawX = 50;
                yy += 20;
            } else {
                drawX = 50 + avatar.indents[i];
            }
            g.drawString(avatar.texts[i], drawX, yy, 20);
        }
        yy += 20;
        g.setColor(0xd8, 0x92, 9);
        // The highlighted choice row follows createIndex.
        g.fillRect(49, yy + (GraphicsHelper.fontHeight() + 2) * createIndex, 143, GraphicsHelper.fontHeight() + 2);
        g.setColor(0);
        g.drawString("是", 112, yy + 1, 20);
        g.drawString("否", 112, yy + 1 + GraphicsHelper.fontHeight() + 2, 20);
    }

    /**
     * Role selection (state 10): three slots from scrollOffset, with the selected one in blue,
     * then the details of the selected role or a create prompt. Above them come the message box,
     * the role action menu, the loading box and the option dialog.
     */
    private void drawRoleSelect(Graphics g) {
        if (this.state != 10) {
            return;
        }
        g.setColor(0x262123);
        g.fillRect(0, 0, 240, 320);
        drawTopFrame(g, 0);
        GraphicsHelper.drawImageRegion(g, this.titleImage, 25, 13, 49, 13, 96, 4);
        // A role counts as present when its level is above 0; the lower panel splits in two when
        // no present role is selected.
        if (this.menuIndex < this.characterCount && this.characters[this.menuIndex].level > 0) {
            drawTiledFrame(g, 2, 22, 236, 282);
        } else {
            drawTiledFrame(g, 2, 22, 236, 136);
            drawTiledFrame(g, 2, 160, 236, 144);
        }
        // 三个角色槽位
        int slotX = 24;
        for (int i = this.scrollOffset; i < this.scrollOffset + 3; i++) {
            drawBorder(g, slotX, 42, 61, 82);
            if (i == this.menuIndex) {
                g.setColor(0x02cfff);
            } else {
                g.setColor(0xaaaaaa);
            }
            g.fillRect(slotX + 2, 44, 57, 78);
            if (i < this.characterCount && this.characters[i] != null && this.characters[i].level > 0) {
                this.characters[i].drawPreview(g, slotX + 30, 109);
            }
            slotX += 66;
        }
        if (this.menuIndex < this.characterCount && this.characters[this.menuIndex].level > 0) {
            EffectSprite role = this.characters[this.menuIndex];
            // deleteState 1 shows the hours left before deletion.
            if (role.deleteState == 1) {
                g.setColor(0);
                g.drawString("角色删除剩余时间:" + role.deleteHoursLeft + "小时", 24, 129, 20);
            }
            GraphicsHelper.drawImageRegion(g, this.titleImage, 74, 0, 23, 11, 30, 169);
            drawBorder(g, 66, 160, 144, 28);
            GraphicsHelper.drawImageRegion(g, this.titleImage, 74, 11, 23, 11, 30, 206);
            drawBorder(g, 66, 197, 144, 28);
            GraphicsHelper.drawImageRegion(g, this.titleImage, 74, 22, 23, 11, 30, 243);
            drawBorder(g, 66, 234, 144, 28);
            GraphicsHelper.drawImageRegion(g, this.titleImage, 97, 22, 23, 11, 30, 280);
            drawBorder(g, 66, 271, 144, 28);
            g.setColor(0);
            g.drawString(role.name, 70, 160 + (28 - GraphicsHelper.fontHeight()) / 2, 20);
            g.drawString(Integer.toString(role.level), 70, 197 + (28 - GraphicsHelper.fontHeight()) / 2, 20);
            g.drawString(Integer.toString(role.experience), 70, 234 + (28 - GraphicsHelper.fontHeight()) / 2, 20);
            g.drawString(PointAllocPage.ELEMENT_NAMES[role.kind - 1], 70, 271 + (28 - GraphicsHelper.fontHeight()) / 2, 20);
        } else {
            g.setColor(0);
            g.drawString("按键进入设定界面", 10,
                    176 + GraphicsHelper.drawWrappedText(g, "创建新角色,您可以自由设定名字,头像,五行。",
                            10, 176, 220, 0, GraphicsHelper.fontHeight() + 2) * (GraphicsHelper.fontHeight() + 2), 20);
        }
        if (this.pendingAction == 12) {
            g.setColor(0x88, 0x5b, 0x0f);
            g.drawRect(48, 128, 144, 60);
            g.setColor(0xfde5ae);
            g.fillRect(49, 129, 143, 59);
            g.setColor(0);
            GraphicsHelper.drawWrappedText(g, this.message, 50, 130, 140, 0, 0);
        }
        GraphicsHelper.drawImageRegion(g, this.frameImage, 0, 32, 48, 16, 0, 304);
        GraphicsHelper.drawImageRegion(g, this.frameImage, 0, 48, 48, 16, 192, 304);
        // The left soft-key label changes with whether a present role is selected.
        if (this.menuIndex < this.characterCount && this.characters[this.menuIndex].level > 0) {
            GraphicsHelper.drawImageRegion(g, this.arrowImage2, 0, 165, 24, 11, 12, 306);
        } else {
            GraphicsHelper.drawImageRegion(g, this.arrowImage2, 0, 77, 24, 11, 12, 306);
        }
        GraphicsHelper.drawImageRegion(g, this.arrowImage2, 0, 22, 24, 11, 204, 306);
        drawLeftArrow(g, 5, 72);
        drawRightArrow(g, 223, 72);
        if (this.editingAppearance) {
            // 角色操作菜单（删除/取消删除、返回）
            int textW = GraphicsHelper.stringWidth("四个汉字");
            int boxW = textW + 2;
            if (boxW < 54) {
                boxW = 54;
            }
            int rows;
            if (this.menuIndex < this.characterCount) {
                rows = 2;
            } else {
                rows = 1;
            }
            int boxH = rows * (GraphicsHelper.fontHeight() + 4) + 1;
            int boxX = 236 - boxW;
            int boxY = 302 - boxH;
            g.setColor(0x88, 0x67, 0x31);
            g.drawRect(boxX, boxY, boxW, boxH);
            g.setColor(0xfde5ae);
            g.fillRect(boxX + 1, boxY + 1, boxW - 1, boxH - 1);
            g.setColor(0xd8, 0x92, 9);
            g.fillRect(boxX + 1, boxY + 1 + this.createIndex * (GraphicsHelper.fontHeight() + 4), boxW - 1,
                    GraphicsHelper.fontHeight() + 4);
            g.setColor(0);
            boxY += 2;
            int textX = boxX + (boxW - textW) / 2;
            if (rows == 2) {
                String label;
                if (this.characters[this.menuIndex].deleteState == 0) {
                    label = "删除角色";
                } else {
                    label = "取消删除";
                }
                g.drawString(label, textX, boxY, 20);
                boxY += GraphicsHelper.fontHeight() + 4;
            }
            g.drawString("  返回", textX, boxY, 20);
            GraphicsHelper.fontHeight();
        }
        if (this.busy) {
            g.setColor(0x88, 0x67, 0x31);
            g.drawRect(48, 96, 144, 32);
            g.setColor(0xfde5ae);
            g.fillRect(49, 97, 143, 31);
            g.setColor(0);
            g.drawString(this.messageText, 55, 100, 20);
            g.setColor(0xc3, 0xcd, 0xd3);
            g.fillRect(55, 118, 130, 4);
            g.setColor(0x0d, 0x9b, 0xff);
            g.fillRect(55, 118, this.messageTimer, 4);
            this.messageTimer++;
            if (this.messageTimer > 130) {
                this.messageTimer = 0;
            }
        }
        if (this.ready) {
            drawOptionMenu(g);
        }
    }

    /**
     * Create-screen input (state 6). Row 0 steps the gender value 1 to 5, row 1 toggles lengthOdd,
     * row 2 steps the head 1 to 4, and row 3 creates. Left and right or the arrow taps change the
     * selected row's value with wrap, and up and down move between rows without wrap. The right
     * soft key goes back to role selection and sends the key log.
     */
    private void updateMenuInput() {
        // The first frame turns key logging on.
        if (logState == 0) {
            logState = 1;
        }
        checkBottomButton();
        if (pendingAction > 0) {
            // Dialog 10 offers the recommended name: taking it sends the create request with that
            // name at once, and declining opens the name form.
            if (pendingAction == 10) {
                int hit = 0;
                for (int k = 0; k < 2; k++) {
                    if (isPointerIn(67, GraphicsHelper.getButtonTop() + (GraphicsHelper.fontHeight() + 2) * k, 226, GraphicsHelper.fontHeight() + 2, false)) {
                        if (createIndex != k) {
                            createIndex = k;
                        } else {
                            hit = 1;
                        }
                    }
                }
                if ((keyState & 0x8000) == 0 && (keyState & 0x1000) == 0) {
                    if (hit != 0 || (keyState & 0x20000) != 0 || (keyState & 0x10000) != 0) {
                        pendingAction = 0;
                        message = null;
                        if (createIndex == 0) {
                            nameInput = defaultAddress;
                            int offset;
                            if (lengthOdd == 0) {
                                offset = (countIndex << 1) - 1;
                            } else {
                                offset = countIndex << 1;
                            }
                            sendRawRequest(nameInput, offset, gender);
                        } else {
                            activeForm = new InputForm(this, 5);
                            activeForm.setAccount(nameInput);
                            Display.getDisplay(midlet).setCurrent(activeForm);
                        }
                    } else if ((keyState & 0x40000) != 0) {
                        pendingAction = 0;
                        message = null;
                        return;
                    }
                } else {
                    createIndex ^= 1;
                    return;
                }
            } else if (isScreenTapped()) {
                pendingAction = 0;
                return;
            } else if ((keyState & 0x20000) != 0 || (keyState & 0x10000) != 0) {
                pendingAction = 0;
                message = null;
                return;
            } else if ((keyState & 0x40000) != 0) {
                pendingAction = 0;
                message = null;
                return;
            } else {
                return;
            }
            return;
        }
        // Nothing moves while a create request is out.
        if (creating) {
            return;
        }
        int action = -1;
        for (int k = 0; k < 3; k++) {
            // A tap on an unselected row's box selects it; the arrows at x 39 and x 109 act only
            // on the selected row.
            if (isPointerIn(34, 28 + k * 42, 93, 28, false) && menuIndex != k) {
                menuIndex = k;
                break;
            }
            if (isPointerIn(39, 28 + k * 42, 14, 22, true)) {
                if (menuIndex == k) {
                    action = 1;
                }
            } else if (isPointerIn(109, 28 + k * 42, 14, 22, true) && menuIndex == k) {
                action = 2;
            }
        }
        if (isPointerIn(6, 155, 226, 28, false)) {
            if (menuIndex == 3) {
                action = 3;
            } else {
                menuIndex = 3;
            }
        }
        // action 1 or the left key decreases and action 2 or the right key increases; through the
        // nested tests, the decrease lands in the outer else.
        if (action != 1 && (keyState & 0x2000) == 0) {
            if (action != 2 && (keyState & 0x4000) == 0) {
                if ((keyState & 0x1000) != 0) {
                    if (menuIndex > 0) {
                        menuIndex--;
                        GraphicsHelper.scrollOffset1 = 0;
                        return;
                    }
                    return;
                } else if ((keyState & 0x8000) != 0) {
                    if (menuIndex < 3) {
                        menuIndex++;
                        GraphicsHelper.scrollOffset1 = 0;
                        return;
                    }
                    return;
                } else if ((keyState & 0x20000) != 0 || action == 3 || ((keyState & 0x10000) != 0 && menuIndex == 3)) {
                    activeForm = new InputForm(this, 5);
                    activeForm.setAccount(nameInput);
                    Display.getDisplay(midlet).setCurrent(activeForm);
                    return;
                } else if ((keyState & 0x40000) != 0) {
                    // Back to role selection: the key log goes out as packet 156 and a new log
                    // stage starts.
                    state = 10;
                    menuIndex = selectedSlot;
                    if (logBuffer != null) {
                        this.receiverName = logBuffer.toString();
                    }
                    if (lastState != null && receiverName != null) {
                        // two length-prefixed strings: last state, then receiver
                        String lastStateText = lastState;
                        String receiverText = receiverName;
                        int headerLen = lastStateText.length() << 1;
                        GraphicsHelper.writeShortLE(packetBuffer, 0, headerLen);
                        GraphicsHelper.writeString(packetBuffer, 2, lastStateText);
                        int pos = headerLen + 2;
                        int bodyLen = receiverText.length() << 1;
                        GraphicsHelper.writeShortLE(packetBuffer, pos, bodyLen);
                        pos += 2;
                        GraphicsHelper.writeString(packetBuffer, pos, receiverText);
                        connection.dispatchPacket(156, packetBuffer, pos + bodyLen);
                    }
                    logBuffer = new StringBuffer().append(0).append("@").append(adCode).append(">C2:");
                    return;
                } else {
                    return;
                }
            } else if (menuIndex == 1) {
                // resetAnimation restarts animTick and the body and skill preview.
                lengthOdd ^= 1;
                resetAnimation();
                return;
            } else if (menuIndex == 2) {
                if (countIndex < 4) {
                    countIndex++;
                    return;
                } else {
                    countIndex = 1;
                    return;
                }
            } else if (menuIndex == 0) {
                resetAnimation();
                if (gender < 5) {
                    gender++;
                    return;
                } else {
                    gender = 1;
                    return;
                }
            } else {
                return;
            }
        } else if (menuIndex == 1) {
            lengthOdd ^= 1;
            resetAnimation();
            return;
        } else if (menuIndex == 2) {
            if (countIndex > 1) {
                countIndex--;
                return;
            } else {
                countIndex = 4;
                return;
            }
        } else if (menuIndex == 0) {
            resetAnimation();
            if (gender > 1) {
                gender--;
                return;
            } else {
                gender = 5;
                return;
            }
        } else {
            return;
        }
    }

    /**
     * Raises the loading box on role selection and blocks its input until busy clears.
     */
    private void showMessage(String text) {
        busy = true;
        messageText = text;
        messageTimer = 0;
    }

    /**
     * Role-selection input (state 10), taken in order of priority: the message box, the loading
     * wait, the option dialog, a reconnect, the role action menu, and finally slot movement and
     * choice.
     */
    private void updateSlotSelect() {
        checkBottomButton();
        if (pendingAction == 12) {
            if (isScreenTapped() || (keyState & 0x20000) != 0 || (keyState & 0x10000) != 0 || (keyState & 0x40000) != 0) {
                // -1 closes the box, since the dialog tests look only for values above 0.
                pendingAction = -1;
                return;
            } else {
                return;
            }
        }
        if (busy) {
            return;
        }
        // Option dialog: the first choice closes the game link, ends the loop and opens
        // serverName. The second choice or the right soft key ends the loop only when
        // announcementOn is set.
        if (ready) {
            GameScreen self = this;
            int hit = 0;
            int k = 0;
            while (k < 2) {
                if (!isPointerIn(48, 168 + k * 19, 144, 18, false)) {
                    k++;
                } else {
                    if (self.createIndex != k) {
                        self.createIndex = k;
                    } else {
                        hit = 1;
                    }
                    break;
                }
            }
            if ((self.keyState & 0x1000) != 0) {
                if (self.createIndex > 0) {
                    self.createIndex--;
                    return;
                }
                return;
            }
            if ((self.keyState & 0x8000) != 0) {
                // Down only moves from row 0 to row 1.
                if (self.createIndex <= 0) {
                    self.createIndex++;
                    return;
                }
                return;
            }
            if (hit != 0 || (self.keyState & 0x20000) != 0 || (self.keyState & 0x10000) != 0) {
                self.ready = false;
                if (self.createIndex == 0) {
                    GraphicsHelper.printLine("net stop  : 4");
                    self.connection.disconnect();
                    self.connection = null;
                    self.stopLoop();
                    self.openUrl(self.serverName);
                    return;
                } else if (self.announcementOn) {
                    self.stopLoop();
                    return;
                } else {
                    return;
                }
            }
            if ((self.keyState & 0x40000) != 0) {
                self.ready = false;
                if (self.announcementOn) {
                    self.stopLoop();
                    return;
                }
                return;
            }
            return;
        }
        // After a reconnect the role list is back, so the role in nextState is entered straight
        // away; busy stops a repeat on the next frame.
        if (reconnecting) {
            showMessage("\u8bfb\u53d6\u6570\u636e\u4e2d...");
            sendRegisterInfo(characters[nextState].id);
            return;
        } else if (editingAppearance) {
            int hit = 0;
            int count;
            if (menuIndex < characterCount) {
                count = 2;
            } else {
                count = 1;
            }
            // The menu sits above the bottom bar at x 182. An existing slot gets two rows, delete
            // or undelete and back; an empty slot gets back only.
            int listTop = count * (GraphicsHelper.fontHeight() + 4) + 1;
            int j = 0;
            while (j < count) {
                if (!isPointerIn(182, 304 - listTop + j * (GraphicsHelper.fontHeight() + 4), 56, GraphicsHelper.fontHeight() + 4, false)) {
                    j++;
                } else {
                    if (createIndex != j) {
                        createIndex = j;
                    } else {
                        hit = 1;
                    }
                    break;
                }
            }
            if ((keyState & 0x1000) != 0) {
                if (createIndex <= 0) {
                    createIndex = count - 1;
                    return;
                }
                createIndex--;
                return;
            } else if ((keyState & 0x8000) != 0) {
                if (createIndex >= count - 1) {
                    createIndex = 0;
                    return;
                }
                createIndex++;
                return;
            } else if ((keyState & 0x40000) != 0) {
                editingAppearance = false;
                createIndex = 0;
                return;
            } else if (hit != 0 || (keyState & 0x20000) != 0 || (keyState & 0x10000) != 0) {
                if (count == 2 && createIndex == 0) {
                    // Delete (type 118) or undelete (type 120) with the role id; the local state
                    // changes at once, 168 hours being seven days.
                    if (characters[menuIndex].deleteState == 0) {
                        int id = characters[menuIndex].id;
                        GameScreen self = this;
                        GraphicsHelper.writeIntLE(self.packetBuffer, 0, id);
                        self.connection.dispatchPacket(118, self.packetBuffer, 4);
                        characters[menuIndex].deleteState = 1;
                        characters[menuIndex].deleteHoursLeft = 168L;
                    } else {
                        int id = characters[menuIndex].id;
                        GameScreen self = this;
                        GraphicsHelper.writeIntLE(self.packetBuffer, 0, id);
                        self.connection.dispatchPacket(120, self.packetBuffer, 4);
                        characters[menuIndex].deleteState = 0;
                        characters[menuIndex].deleteHoursLeft = 0L;
                    }
                    editingAppearance = false;
                    createIndex = 0;
                    return;
                } else {
                    // Back closes both links, stops the heartbeat and returns to the title.
                    editingAppearance = false;
                    createIndex = 0;
                    if (connection != null) {
                        GraphicsHelper.printLine("net stop  : 9");
                        connection.disconnect();
                        connection = null;
                    }
                    disconnect();
                    dirty = false;
                    state = 1;
                    menuIndex = 0;
                    for (int j2 = 0; j2 < characterCount; j2++) {
                        characters[j2].pendingAmount = 0;
                    }
                    return;
                }
            } else {
                return;
            }
        } else {
            int hit = 0;
            // Slots are 66 pixels apart from x 24; the first tap selects and the second confirms.
            for (int k = 0; k < 3; k++) {
                if (isPointerIn(24 + k * 66, 42, 60, 81, true)) {
                    if (menuIndex != k + scrollOffset) {
                        if (menuIndex < characterCount) {
                            characters[menuIndex].pendingAmount = 0;
                        }
                        menuIndex = k + scrollOffset;
                        if (menuIndex < characterCount) {
                            characters[menuIndex].select(8, 16);
                        }
                    } else {
                        hit = 1;
                    }
                }
            }
            // Left moves one slot down to 0, moves the highlight from the old role to the new one,
            // and scrolls back when needed.
            if (isPointerIn(5, 72, 11, 18, false) || (keyState & 0x2000) != 0) {
                if (pendingAction > 0) {
                    return;
                } else if (menuIndex > 0) {
                    if (menuIndex < characterCount) {
                        characters[menuIndex].deselect();
                    }
                    menuIndex--;
                    if (menuIndex < characterCount) {
                        characters[menuIndex].select(8, 16);
                    }
                }
                if (scrollOffset > menuIndex) {
                    scrollOffset--;
                    return;
                }
                return;
            } else if (isPointerIn(223, 72, 11, 18, false) || (keyState & 0x4000) != 0) {
                if (pendingAction > 0) {
                    return;
                } else if (menuIndex >= 2) {
                    if (menuIndex < characterCount - 1) {
                        if (menuIndex < characterCount) {
                            characters[menuIndex].deselect();
                        }
                        menuIndex++;
                        if (menuIndex < characterCount) {
                            characters[menuIndex].select(8, 16);
                        }
                    }
                    if (scrollOffset < menuIndex - 2) {
                        scrollOffset++;
                        return;
                    }
                    return;
                } else {
                    if (menuIndex < characterCount) {
                        characters[menuIndex].deselect();
                    }
                    menuIndex++;
                    if (menuIndex < characterCount) {
                        characters[menuIndex].select(8, 16);
                    }
                    if (scrollOffset < menuIndex - 2) {
                        scrollOffset++;
                        return;
                    }
                    return;
                }
            } else if (hit != 0 || (keyState & 0x20000) != 0 || (keyState & 0x10000) != 0) {
                if (pendingAction > 0) {
                    pendingAction = 0;
                    return;
                } else if (menuIndex < characterCount && characters[menuIndex].id > 0) {
                    showMessage("\u8bfb\u53d6\u6570\u636e\u4e2d...");
                    sendRegisterInfo(characters[menuIndex].id);
                    nextState = (byte) menuIndex;
                    menuIndex = 0;
                    lastState = null;
                    receiverName = null;
                    logBuffer = null;
                } else {
                    // An empty slot opens the create screen with first values, loading the
                    // animations when they are missing.
                    selectedSlot = (byte) characterCount;
                    state = 6;
                    menuIndex = 0;
                    lengthOdd = 1;
                    countIndex = 1;
                    gender = 1;
                    if (blackButtons == null) {
                        blackButtons = new Animation2[10];
                        if (armourParts == null) {
                            armourParts = new Animation2[10];
                        }
                        for (int idx = 0; idx < 10; idx++) {
                            blackButtons[idx] = new Animation2();
                            armourParts[idx] = new Animation2();
                            if (idx < 5) {
                                blackButtons[idx].loadFromResource(new StringBuffer().append("btmb").append(idx + 1).toString(), new StringBuffer().append("btmb").append(idx + 1).toString());
                                armourParts[idx].loadFromResource(new StringBuffer().append("btmw").append(idx + 1).toString(), new StringBuffer().append("btmw").append(idx + 1).toString());
                            } else {
                                blackButtons[idx].loadFromResource(new StringBuffer().append("btfb").append(idx - 4).toString(), new StringBuffer().append("btfb").append(idx - 4).toString());
                                armourParts[idx].loadFromResource(new StringBuffer().append("btfw").append(idx - 4).toString(), new StringBuffer().append("btfw").append(idx - 4).toString());
                            }
                            blackButtons[idx].setAction(2);
                            blackButtons[idx].setLoop(false);
                            armourParts[idx].setAction(2);
                            armourParts[idx].setLoop(false);
                        }
                    }
                    if (skillButtons == null) {
                        skillButtons = new Animation2[10];
                        for (int idx = 0; idx < 10; idx++) {
                            String skillName = new StringBuffer().append("skill").append(4 * (idx / 2 + 1) - 1 + idx % 2).toString();
                            skillButtons[idx] = new Animation2();
                            skillButtons[idx].loadFromResource(skillName, skillName);
                            skillButtons[idx].setEnabled(false);
                        }
                    }
                }
                for (int idx = 0; idx < characterCount; idx++) {
                    characters[idx].pendingAmount = 0;
                }
                return;
            } else if ((keyState & 0x40000) != 0) {
                // The right soft key closes a dialog, or otherwise opens the role action menu.
                if (pendingAction > 0) {
                    pendingAction = 0;
                    return;
                } else {
                    editingAppearance = true;
                    createIndex = 0;
                    return;
                }
            } else {
                return;
            }
        }
    }

    /**
     * Ends any session: it closes both links, returns to the title, and clears the heartbeat, the
     * reconnect mode and the world statics. It then releases the engine and reloads the login
     * pictures. The reconnect box's manual-login choice calls it.
     */
    public final void closeSession() {
        if (connection != null) {
            GraphicsHelper.printLine("net stop  : 3");
            connection.disconnect();
            connection = null;
        }
        if (netAux != null) {
            GraphicsHelper.printLine("net stop  : 10");
            netAux.disconnect();
            netAux = null;
            connected2 = false;
            stopConnectThread();
        }
        state = 1;
        reconnecting = false;
        TileMap.mapObjects = null;
        ObjectSprite.sharedValue = 0;
        dirty = false;
        menuIndex = 0;
        if (engine != null) {
            engine.releaseResources();
        }
        engine = null;
        System.gc();
        // loadResources(false) may reset state and account.kind by version, as at startup, but
        // opens no link.
        loadResources(false);
        characters = null;
    }

    public static GameEngine getGameWorld() {
        return engine;
    }

    /**
     * Login-form input (state 5, versions other than 44). Rows 0 and 1 edit the account and
     * password in forms 3 and 4. Row 2 logs in to the last server, or shows the list when no
     * account is saved; row 3 shows the list and row 4 registers. Each login first passes
     * validateLogin.
     */
    private void updateTitleMenu() {
        checkBottomButton();
        if (pendingAction > 0) {
            // Dialog 4 ends the program and opens the site; other dialog codes just close.
            if (isScreenTapped() || (keyState & 0x40000) != 0 || (keyState & 0x20000) != 0 || (keyState & 0x10000) != 0) {
                if (pendingAction == 4) {
                    stopLoop();
                    openUrl("wap.gamesite.example");
                }
                pendingAction = 0;
            }
            return;
        }
        int hit = 0;
        // Rows are 45 pixels apart from y 48: two short ones at x 81 and three wide ones at x 21.
        for (int k = 0; k < 2; k++) {
            if (isPointerIn(81, 48 + k * 45, 144, 28, true)) {
                if (menuIndex != k) {
                    menuIndex = k;
                } else {
                    hit = 1;
                }
            }
        }
        for (int k = 0; k < 3; k++) {
            if (isPointerIn(21, 48 + 45 * (k + 2), 204, 28, true)) {
                if (menuIndex != k + 2) {
                    menuIndex = k + 2;
                } else {
                    hit = 1;
                }
            }
        }
        if ((keyState & 0x1000) != 0) {
            if (menuIndex > 0) {
                menuIndex--;
                GraphicsHelper.scrollOffset1 = 0;
                return;
            }
            return;
        } else if ((keyState & 0x8000) != 0) {
            if (menuIndex < 4) {
                menuIndex++;
                GraphicsHelper.scrollOffset1 = 0;
                return;
            }
            return;
        } else if ((keyState & 0x40000) != 0) {
            if (pendingAction > 0) {
                if (pendingAction == 4) {
                    stopLoop();
                    openUrl("wap.gamesite.example");
                }
                pendingAction = 0;
                return;
            }
            state = 1;
            menuIndex = 0;
            return;
        } else if ((keyState & 0x20000) != 0) {
            if (pendingAction > 0) {
                if (pendingAction == 4) {
                    stopLoop();
                    openUrl("wap.gamesite.example");
                }
                pendingAction = 0;
                return;
            } else if (menuIndex != 3 && account.hasTitle()) {
                if (validateLogin()) {
                    requestSelectServer(roles[roleIndex].level);
                    return;
                }
                return;
            } else if (validateLogin()) {
                state = 7;
                menuIndex = 0;
                scrollOffset = 0;
                return;
            } else {
                return;
            }
        } else if (hit != 0 || (keyState & 0x10000) != 0) {
            if (pendingAction > 0) {
                if (pendingAction == 4) {
                    stopLoop();
                    openUrl("wap.gamesite.example");
                }
                pendingAction = 0;
                return;
            }
            if (menuIndex == 0) {
                activeForm = new InputForm(this, 3);
                activeForm.setAccount(accountName);
                Display.getDisplay(midlet).setCurrent(activeForm);
                return;
            } else if (menuIndex == 1) {
                activeForm = new InputForm(this, 4);
                activeForm.setAccount(password);
                Display.getDisplay(midlet).setCurrent(activeForm);
                return;
            } else if (menuIndex == 2) {
                if (account.hasTitle()) {
                    if (validateLogin()) {
                        requestSelectServer(roles[roleIndex].level);
                        return;
                    }
                    return;
                } else if (validateLogin()) {
                    state = 7;
                    menuIndex = 0;
                    scrollOffset = 0;
                    return;
                } else {
                    return;
                }
            } else if (menuIndex == 3) {
                if (validateLogin()) {
                    state = 7;
                    menuIndex = 0;
                    scrollOffset = 0;
                    return;
                }
                return;
            } else if (menuIndex == 4) {
                if (GraphicsHelper.hasRequiredClasses()) {
                    requestLoginVerify();
                    return;
                } else {
                    openLoginScreen();
                    return;
                }
            } else {
                return;
            }
        } else {
            return;
        }
    }

    /**
     * Version 44 login-form input. It works like updateTitleMenu, with 35-pixel rows and a sixth
     * row. Row 2 opens the account-type chooser, and rows 3 to 5 are last server, list and
     * register.
     */
    private void updateMainMenu() {
        this.checkBottomButton();
        if (this.pendingAction > 0) {
            if (isScreenTapped() || (this.keyState & 0x40000) != 0 || (this.keyState & 0x20000) != 0
                    || (this.keyState & 0x10000) != 0) {
                if (this.pendingAction == 4) {
                    this.stopLoop();
                    this.openUrl("wap.portal.example");
                }
                this.pendingAction = 0;
            }
            return;
        }
        // Chooser: three rows centred on the screen. Up and down wrap, the right soft key or a tap
        // outside the rows closes it, and fire, the left soft key or a second tap sets
        // account.kind to the row.
        if (this.editingAppearance) {
            boolean confirmed = false;
            int listHeight = 3 * (GraphicsHelper.fontHeight() + 4) + 1;
            int textWidth = GraphicsHelper.stringWidth("四个汉字");
            int boxWidth = textWidth + 2;
            if (boxWidth < 54) {
                boxWidth = 54;
            }
            int boxX = 240 - boxWidth >> 1;
            int itemY = 320 - listHeight >> 1;
            int itemX = boxX + (boxWidth - textWidth) / 2;
            for (int row = 0; row < 3; ++row) {
                if (!GameScreen.isPointerIn(itemX, itemY, 56, GraphicsHelper.fontHeight() + 4, false)) {
                    itemY += GraphicsHelper.fontHeight() + 4;
                    continue;
                }
                if (this.createIndex != row) {
                    this.createIndex = row;
                    break;
                }
                confirmed = true;
                break;
            }
            if ((this.keyState & 0x1000) != 0) {
                if (this.createIndex > 0) {
                    --this.createIndex;
                } else {
                    this.createIndex = 2;
                }
            } else if ((this.keyState & 0x8000) != 0) {
                if (this.createIndex < 2) {
                    ++this.createIndex;
                } else {
                    this.createIndex = 0;
                }
            } else {
                if ((this.keyState & 0x40000) != 0) {
                    this.editingAppearance = false;
                    this.createIndex = 0;
                    return;
                }
                if (!confirmed && (this.keyState & 0x20000) == 0 && (this.keyState & 0x10000) == 0) {
                    if (isScreenTapped()) {
                        this.editingAppearance = false;
                        this.createIndex = 0;
                    }
                    return;
                }
                this.account.kind = (byte) this.createIndex;
                this.editingAppearance = false;
            }
            return;
        }
        boolean confirmed = false;
        for (int row = 0; row < 2; ++row) {
            if (GameScreen.isPointerIn(81, 48 + row * 35, 144, 28, true)) {
                if (this.menuIndex != row) {
                    this.menuIndex = row;
                    continue;
                }
                confirmed = true;
            }
        }
        for (int row = 0; row < 4; ++row) {
            if (GameScreen.isPointerIn(21, 48 + 35 * (row + 2), 204, 28, true)) {
                if (this.menuIndex != row + 2) {
                    this.menuIndex = row + 2;
                    continue;
                }
                confirmed = true;
            }
        }
        if ((this.keyState & 0x1000) != 0) {
            if (this.menuIndex > 0) {
                --this.menuIndex;
                GraphicsHelper.scrollOffset1 = 0;
            }
        } else if ((this.keyState & 0x8000) != 0) {
            if (this.menuIndex < 5) {
                ++this.menuIndex;
                GraphicsHelper.scrollOffset1 = 0;
            }
        } else if ((this.keyState & 0x40000) != 0) {
            if (this.pendingAction > 0) {
                if (this.pendingAction == 4) {
                    this.stopLoop();
                    this.openUrl("wap.portal.example");
                }
                this.pendingAction = 0;
            } else {
                this.state = 1;
                this.menuIndex = 0;
            }
        } else if ((this.keyState & 0x20000) != 0) {
            if (this.pendingAction > 0) {
                if (this.pendingAction == 4) {
                    this.stopLoop();
                    this.openUrl("wap.portal.example");
                }
                this.pendingAction = 0;
            } else if (this.menuIndex != 4 && this.account.hasTitle()) {
                if (this.validateLogin()) {
                    this.requestSelectServer(this.roles[this.roleIndex].level);
                }
            } else if (this.validateLogin()) {
                this.state = 7;
                this.menuIndex = 0;
                this.scrollOffset = 0;
            }
        } else if (confirmed || (this.keyState & 0x10000) != 0) {
            if (this.pendingAction > 0) {
                if (this.pendingAction == 4) {
                    this.stopLoop();
                    this.openUrl("wap.portal.example");
                }
                this.pendingAction = 0;
            } else if (this.menuIndex == 0) {
                this.activeForm = new InputForm(this, 3);
                this.activeForm.setAccount(this.accountName);
                Display.getDisplay(this.midlet).setCurrent(this.activeForm);
            } else if (this.menuIndex == 1) {
                this.activeForm = new InputForm(this, 4);
                this.activeForm.setAccount(this.password);
                Display.getDisplay(this.midlet).setCurrent(this.activeForm);
            } else if (this.menuIndex == 2) {
                GraphicsHelper.printLine("---2");
                this.editingAppearance = true;
                this.createIndex = this.account.kind;
            } else if (this.menuIndex == 3) {
                if (this.account.hasTitle()) {
                    if (this.validateLogin()) {
                        this.requestSelectServer(this.roles[this.roleIndex].level);
                    }
                } else if (this.validateLogin()) {
                        this.state = 7;
                        this.menuIndex = 0;
                        this.scrollOffset = 0;
                }
            } else if (this.menuIndex == 4) {
                if (this.validateLogin()) {
                    this.state = 7;
                    this.menuIndex = 0;
                    this.scrollOffset = 0;
                }
            } else if (this.menuIndex == 5) {
                if (GraphicsHelper.hasRequiredClasses()) {
                    this.requestLoginVerify();
                } else {
                    this.openLoginScreen();
                }
            }
        }
    }

    /**
     * Message box 190 by 260 at 25,30 with wrapped text.
     */
    private static void drawTextPanel(Graphics graphics, String text) {
        graphics.setColor(136, 91, 15);
        graphics.drawRect(25, 30, 190, 260);
        graphics.setColor(0xFDE5AE);
        graphics.fillRect(26, 31, 189, 259);
        graphics.setColor(0);
        GraphicsHelper.drawWrappedText(graphics, text, 27, 32, 184, 0, 0);
    }

    /**
     * Same box showing GameData.messages[pendingAction - 1], so pendingAction must be 1 or more.
     */
    private void drawInfoPanel(Graphics graphics) {
        graphics.setColor(136, 91, 15);
        graphics.drawRect(25, 30, 190, 260);
        graphics.setColor(0xFDE5AE);
        graphics.fillRect(26, 31, 189, 259);
        graphics.setColor(0);
        GraphicsHelper.drawWrappedText(graphics, GameData.messages[this.pendingAction - 1], 27, 32, 190, 0, 0);
    }

    /**
     * Header bar drawn from frameImage slices, loading the picture if it is missing. Example: the
     * loop tiles 16-pixel middle pieces at x 80, 96, 112 and 128 while remaining falls from 80 to
     * 16; one more piece goes at 144 and the right cap at 160.
     */
    public final void drawTopFrame(Graphics graphics, int y) {
        if (this.frameImage == null) {
            this.frameImage = GraphicsHelper.loadImage("/res/pic/frame.png");
        }
        GraphicsHelper.drawImageRegion(graphics, this.frameImage, 80, 0, 48, 4, 0, y + 16);
        GraphicsHelper.drawImageRegion(graphics, this.frameImage, 80, 0, 48, 4, 192, y + 16);
        GraphicsHelper.drawImageRegion(graphics, this.frameImage, 0, 0, 32, 20, 48, y);
        int x = 80;
        int remaining = 80;
        while (remaining > 16) {
            GraphicsHelper.drawImageRegion(graphics, this.frameImage, 32, 0, 16, 20, x, y);
            x += 16;
            remaining -= 16;
        }
        GraphicsHelper.drawImageRegion(graphics, this.frameImage, 32, 0, 16, 20, 144, y);
        GraphicsHelper.drawImageRegion(graphics, this.frameImage, 48, 0, 32, 20, 160, y);
    }

    /**
     * Create screen: three value rows and a create button on the upper panel, a clipped preview of
     * body and skill effect on the right, and the description below, with dialogs and the creating
     * box on top. The preview loads each animation it needs on first use.
     */
    private void drawCreateScreen(Graphics graphics) {
        graphics.setColor(0x262123);
        graphics.fillRect(0, 0, 240, 320);
        this.drawTopFrame(graphics, 0);
        GraphicsHelper.drawImageRegion(graphics, this.titleImage, 25, 26, 49, 13, 96, 4);
        this.drawTiledFrame(graphics, 2, 22, 236, 168);
        this.drawTiledFrame(graphics, 2, 192, 236, 112);
        if (this.menuIndex < 3) {
            GraphicsHelper.drawImageRegion(graphics, this.barSelImage, 0, 0, 92, 26, 35, 28 + this.menuIndex * 42);
        } else if (this.menuIndex == 3) {
            GraphicsHelper.drawImageRegion(graphics, this.barConfirmImage, 0, 0, 224, 26, 8, 28 + this.menuIndex * 42);
        }
        if (this.cinfoImage == null) {
            this.cinfoImage = GraphicsHelper.loadImage("/res/pic/cinfo.png");
        }
        GraphicsHelper.drawImageRegion(graphics, this.cinfoImage, 0, 44, 23, 11, 6, 36);
        this.drawBorder(graphics, 34, 28, 93, 28);
        if (this.menuIndex == 0) {
            // The selected row's arrows spread 2 pixels apart and back every other frame.
            this.drawUpArrow(graphics, 40 - (this.animFrame2 % 2 << 1), 33);
            this.drawDownArrow(graphics, 110 + (this.animFrame2 % 2 << 1), 33);
        } else {
            this.drawUpArrow(graphics, 40, 33);
            this.drawDownArrow(graphics, 110, 33);
        }
        if (this.gender > 0) {
            if (this.imageDialog == null) {
                this.imageDialog = GraphicsHelper.loadImage("/res/pic/minfo.png");
            }
            GraphicsHelper.drawImageRegion(graphics, this.imageDialog, 0, 11 * (this.gender - 1), 35, 11, 64, 36);
        }
        GraphicsHelper.drawImageRegion(graphics, this.titleImage, 97, 0, 23, 11, 6, 78);
        this.drawBorder(graphics, 34, 70, 93, 28);
        if (this.menuIndex == 1) {
            this.drawUpArrow(graphics, 40 - (this.animFrame2 % 2 << 1), 75);
            this.drawDownArrow(graphics, 110 + (this.animFrame2 % 2 << 1), 75);
        } else {
            this.drawUpArrow(graphics, 40, 75);
            this.drawDownArrow(graphics, 110, 75);
        }
        if (this.lengthOdd == 0) {
            graphics.setColor(0);
            String label = "\u7537";
            graphics.drawString(label, 82 - GraphicsHelper.stringWidth(label) / 2, 70 + (28 - GraphicsHelper.fontHeight()) / 2, 20);
        } else {
            graphics.setColor(0);
            String label = "\u5973";
            graphics.drawString(label, 82 - GraphicsHelper.stringWidth(label) / 2, 70 + (28 - GraphicsHelper.fontHeight()) / 2, 20);
        }
        GraphicsHelper.drawImageRegion(graphics, this.titleImage, 97, 11, 23, 11, 6, 120);
        this.drawBorder(graphics, 34, 112, 93, 28);
        if (this.menuIndex == 2) {
            this.drawUpArrow(graphics, 40 - (this.animFrame2 % 2 << 1), 117);
            this.drawDownArrow(graphics, 110 + (this.animFrame2 % 2 << 1), 117);
        } else {
            this.drawUpArrow(graphics, 40, 117);
            this.drawDownArrow(graphics, 110, 117);
        }
        graphics.setColor(0);
        if (this.countIndex > 0) {
            Integer.toString(this.countIndex);
            // Same head number as in the create request, 2n-1 or 2n; heads load on first use.
            int headIndex = this.lengthOdd == 0 ? (this.countIndex << 1) - 1 : this.countIndex << 1;
            if (this.headImages[headIndex - 1] == null) {
                this.headImages[headIndex - 1] = GraphicsHelper.loadImage(new StringBuffer().append("/res/pic/head").append(headIndex).append(".png").toString());
            }
            graphics.drawImage(this.headImages[headIndex - 1], 70, 115, 20);
        }
        this.drawBorder(graphics, 6, 154, 226, 28);
        graphics.setColor(0);
        String label = "\u6309\u8fd9\u91cc\u521b\u5efa\u89d2\u8272";
        graphics.drawString(label, 120 - GraphicsHelper.stringWidth(label) / 2, 154 + (28 - GraphicsHelper.fontHeight()) / 2, 20);
        graphics.setClip(130, 26, 104, 126);
        this.drawBorder(graphics, 130, 26, 104, 126);
        if (this.imageBanner == null) {
            this.imageBanner = GraphicsHelper.loadImage("/res/pic/castsamplebk.png");
        }
        graphics.setClip(132, 28, 100, 122);
        graphics.drawImage(this.imageBanner, 132, 28, 0);
        // Example: lengthOdd 1 and gender 3 give bodyIndex 7 (set two, number 3). Before tick 31
        // they give skillIndex 4, which loads effect 11.
        int bodyIndex = this.lengthOdd == 0 ? this.gender - 1 : this.gender + 4;
        int skillIndex = (this.gender - 1 << 1) + (this.animTick > 30 ? 1 : 0);
        if (this.blackButtons == null) {
            this.blackButtons = new Animation2[10];
        }
        if (this.blackButtons[bodyIndex] == null) {
            if (this.armourParts == null) {
                this.armourParts = new Animation2[10];
            }
            this.blackButtons[bodyIndex] = new Animation2();
            this.armourParts[bodyIndex] = new Animation2();
            if (bodyIndex < 5) {
                this.blackButtons[bodyIndex].loadFromResource(new StringBuffer().append("btmb").append(bodyIndex + 1).toString(),
                        new StringBuffer().append("btmb").append(bodyIndex + 1).toString());
                this.armourParts[bodyIndex].loadFromResource(new StringBuffer().append("btmw").append(bodyIndex + 1).toString(),
                        new StringBuffer().append("btmw").append(bodyIndex + 1).toString());
            } else {
                this.blackButtons[bodyIndex].loadFromResource(new StringBuffer().append("btfb").append(bodyIndex - 4).toString(),
                        new StringBuffer().append("btfb").append(bodyIndex - 4).toString());
                this.armourParts[bodyIndex].loadFromResource(new StringBuffer().append("btfw").append(bodyIndex - 4).toString(),
                        new StringBuffer().append("btfw").append(bodyIndex - 4).toString());
            }
            this.blackButtons[bodyIndex].setAction(2);
            this.blackButtons[bodyIndex].setLoop(false);
            this.armourParts[bodyIndex].setAction(2);
            this.armourParts[bodyIndex].setLoop(false);
        }
        if (this.skillButtons == null) {
            this.skillButtons = new Animation2[10];
        }
        if (this.skillButtons[skillIndex] == null) {
            String skillName = new StringBuffer().append("skill").append(4 * (skillIndex / 2 + 1) - 1 + skillIndex % 2).toString();
            this.skillButtons[skillIndex] = new Animation2();
            this.skillButtons[skillIndex].loadFromResource(skillName, skillName);
            this.skillButtons[skillIndex].setEnabled(false);
        }
        this.blackButtons[bodyIndex].drawAction(graphics, 217, 126, 0);
        this.armourParts[bodyIndex].drawAction(graphics, 217, 126, 0);
        if (!this.skillButtons[skillIndex].isFinished()) {
            this.skillButtons[skillIndex].drawAction(graphics, 162, 126, 0);
        }
        // A finished body action falls back to action 0 until the next replay.
        if (this.blackButtons[bodyIndex].isFinished()) {
            this.blackButtons[bodyIndex].setAction(0);
            this.armourParts[bodyIndex].setAction(0);
        }
        // Restart the skill effect at the frame given by getAnimFrames() in each 30-tick half cycle.
        if (this.animTick == this.getAnimFrames() || this.animTick == this.getAnimFrames() + 30) {
            this.skillButtons[skillIndex].restartAction();
            this.skillButtons[skillIndex].setLoop(false);
            this.skillButtons[skillIndex].setEnabled(true);
        }
        ++this.animTick;
        // At ticks 30 and 60 the body replays action 2 once, and 60 also wraps the clock.
        if (this.animTick == 30 || this.animTick == 60) {
            if (this.animTick == 60) {
                this.animTick = 0;
            }
            this.blackButtons[bodyIndex].setAction(2);
            this.blackButtons[bodyIndex].setLoop(false);
            this.armourParts[bodyIndex].setAction(2);
            this.armourParts[bodyIndex].setLoop(false);
        }
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(165, 123, 49);
        int lineY = 220;
        for (int i = 0; i < 4; ++i) {
            graphics.drawLine(12, lineY, 226, lineY);
            lineY += 26;
        }
        GraphicsHelper.drawWrappedText(graphics, factionDescriptions[this.gender - 1], 14, 202, 208, 0, 26);
        if (this.pendingAction > 0) {
            if (this.pendingAction == 10) {
                GraphicsHelper.drawDialog(graphics, this.createIndex);
            } else if (this.message == null) {
                this.drawInfoPanel(graphics);
            } else {
                GameScreen.drawTextPanel(graphics, this.message);
            }
        }
        if (this.creating) {
            graphics.setColor(136, 103, 49);
            graphics.drawRect(48, 96, 144, 32);
            graphics.setColor(0xFDE5AE);
            graphics.fillRect(49, 97, 143, 31);
            graphics.setColor(0);
            graphics.drawString("\u89d2\u8272\u521b\u5efa\u4e2d\u2026\u2026", 55, 100, 20);
            graphics.setColor(195, 205, 211);
            graphics.fillRect(55, 118, 130, 4);
            graphics.setColor(13, 155, 255);
            graphics.fillRect(55, 118, this.messageTimer, 4);
            ++this.messageTimer;
            if (this.messageTimer > 130) {
                this.messageTimer = 0;
            }
        }
        GraphicsHelper.drawImageRegion(graphics, this.frameImage, 0, 32, 48, 16, 0, 304);
        GraphicsHelper.drawImageRegion(graphics, this.frameImage, 0, 48, 48, 16, 192, 304);
        GraphicsHelper.drawImageRegion(graphics, this.arrowImage2, 0, 77, 24, 11, 12, 306);
        GraphicsHelper.drawImageRegion(graphics, this.arrowImage2, 0, 33, 24, 11, 204, 306);
    }

    /**
     * Restarts animTick and the current body and skill animations, keeping the skill hidden until
     * its start tick; the arrays must already hold these entries.
     */
    private void resetAnimation() {
        int skillIndex = (this.gender - 1 << 1) + (this.animTick > 30 ? 1 : 0);
        int bodyIndex = this.lengthOdd == 0 ? this.gender - 1 : this.gender + 4;
        this.animTick = 0;
        this.blackButtons[bodyIndex].restartAction();
        this.blackButtons[bodyIndex].setAction(2);
        this.blackButtons[bodyIndex].setLoop(false);
        this.armourParts[bodyIndex].restartAction();
        this.armourParts[bodyIndex].setAction(2);
        this.armourParts[bodyIndex].setLoop(false);
        this.skillButtons[skillIndex].restartAction();
        this.skillButtons[skillIndex].setLoop(false);
        this.skillButtons[skillIndex].setEnabled(false);
    }

    /**
     * Tick within each 30-tick half at which the skill effect starts, chosen by lengthOdd and the
     * gender value.
     */
    private int getAnimFrames() {
        if (this.lengthOdd == 0) {
            if (this.gender == 1) {
                return 14;
            }
            if (this.gender == 2) {
                return 11;
            }
            if (this.gender == 3) {
                return 11;
            }
            if (this.gender == 4) {
                return 11;
            }
            return 4;
        }
        if (this.gender == 1) {
            return 9;
        }
        if (this.gender == 2) {
            return 11;
        }
        if (this.gender == 3) {
            return 11;
        }
        if (this.gender == 4) {
            return 9;
        }
        return 9;
    }

    /**
     * Adds a mail to the engine's inventory through getSession.
     */
    public static void sendRequest(int first, String text, boolean firstFlag, int second, boolean secondFlag, int third) {
        GameScreen.getSession().inventory.addMail(first, text, firstFlag, second, secondFlag, third);
    }

    /**
     * Type 46: byte 0, the recipient id, the text's byte length and the text. Example: 5
     * characters give length 10 and a packet of 17 bytes.
     */
    public final void sendStringPacket(int id, String text) {
        this.packetBuffer[0] = 0;
        GraphicsHelper.writeIntLE(this.packetBuffer, 1, id);
        int byteLength = text.length() << 1;
        GraphicsHelper.writeShortLE(this.packetBuffer, 5, byteLength);
        GraphicsHelper.writeString(this.packetBuffer, 7, text);
        this.connection.dispatchPacket(46, this.packetBuffer, 7 + byteLength);
    }

    public final void drawClock(Graphics graphics) {
        // Start time plus the minutes elapsed since startMillis, wrapped to a 24-hour clock.
        long elapsed = System.currentTimeMillis() - this.startMillis;
        long minutes = elapsed / 60000L;
        int displayMinute = this.minute + (int) (minutes % 60L);
        int displayHour = this.hour + (int) (minutes / 60L);
        // Example: a start of 23:50 and 15 minutes elapsed make minute 65, which becomes 5, and
        // hour 24, which becomes 0, giving 00:05.
        if (displayMinute >= 60) {
            displayMinute -= 60;
            ++displayHour;
        }
        if (displayHour >= 24) {
            displayHour -= 24;
        }
        String time = new StringBuffer().append(displayHour < 10 ? "0" : "").append(displayHour).append(":").append(displayMinute < 10 ? "0" : "").append(displayMinute).toString();
        graphics.setColor(0);
        graphics.drawString(time, 58, 1, 20);
        graphics.setColor(255, 255, 0);
        graphics.drawString(time, 59, 2, 20);
    }

    /**
     * Countdown of mainStat minutes from expireTime. Example: mainStat 10 with 125 seconds gone
     * leaves 475 seconds, shown as 07:55. Past the end, both parts clamp to 0.
     */
    public final void drawChestTimer(Graphics graphics) {
        if (this.chestImage == null) {
            this.chestImage = GraphicsHelper.loadImage("/res/pic/chest.png");
        }
        int remaining = GameEngine.getGameData().mainStat * 60 - (int) ((System.currentTimeMillis() - GameEngine.getGameData().expireTime) / 1000L);
        int mins = remaining / 60;
        int secs = remaining % 60;
        if (mins <= 0) {
            mins = 0;
        }
        if (secs <= 0) {
            secs = 0;
        }
        String time = new StringBuffer().append(mins < 10 ? "0" : "").append(mins).append(":").append(secs < 10 ? "0" : "").append(secs).toString();
        // Nothing is drawn while mainStat is 0.
        if (GameEngine.getGameData().mainStat != 0) {
            if (this.tempImage == null) {
                this.tempImage = GraphicsHelper.createSolidImage(GraphicsHelper.stringWidth(time), GraphicsHelper.fontHeight() + 2, 0, 0, 0, 180);
            }
            graphics.drawImage(this.tempImage, 240 - GraphicsHelper.stringWidth(time), 102, 20);
            graphics.setColor(0xFFFFFF);
            // While locked, a fixed key hint replaces the time and the chest blinks between two
            // pictures over a 23-frame cycle. The time is hidden while an engine menu is open.
            if (GameEngine.getGameData().isLocked) {
                graphics.drawString("\u63099\u952e", 240, 102, 24);
            } else if (GameScreen.engine.menu == null) {
                graphics.drawString(time, 240, 102, 24);
            }
            if (GameEngine.getGameData().isLocked && GameScreen.engine.menu == null) {
                ++this.chestFrame;
                if (this.chestFrame > 8) {
                    GraphicsHelper.drawImageRegion(graphics, this.chestImage, 0, 0, 34, 43, 204, 60);
                } else {
                    GraphicsHelper.drawImageRegion(graphics, this.chestImage, 34, 0, 34, 43, 204, 60);
                }
                if (this.chestFrame > 22) {
                    this.chestFrame = 0;
                }
            } else {
                GraphicsHelper.drawImageRegion(graphics, this.chestImage, 0, 0, 34, 43, 204, 60);
            }
        }
    }

    /**
     * Each arrow draw is skipped while arrowImage is not loaded.
     */
    public final void drawLeftArrow(Graphics graphics, int x, int y) {
        if (this.arrowImage != null) {
            GraphicsHelper.drawImageRegion(graphics, this.arrowImage, 0, 0, 22, 12, x, y);
        }
    }

    public final void drawRightArrow(Graphics graphics, int x, int y) {
        if (this.arrowImage != null) {
            GraphicsHelper.drawImageRegion(graphics, this.arrowImage, 0, 14, 22, 12, x, y);
        }
    }

    public final void drawUpArrow(Graphics graphics, int x, int y) {
        if (this.arrowImage != null) {
            GraphicsHelper.drawImageRegion(graphics, this.arrowImage, 0, 27, 12, 20, x, y);
        }
    }

    public final void drawDownArrow(Graphics graphics, int x, int y) {
        if (this.arrowImage != null) {
            GraphicsHelper.drawImageRegion(graphics, this.arrowImage, 14, 27, 12, 20, x, y);
        }
    }

    /**
     * Presses are only traced; taps count on release.
     */
    protected final void pointerPressed(int x, int y) {
        GraphicsHelper.printLine(new StringBuffer().append("[Pressed] px = ").append(x).append(" py = ").append(y).toString());
    }

    protected final void pointerDragged(int x, int y) {
    }

    /**
     * Recorded for the next logic pass, and cleared after paint by resetPointer.
     */
    protected final void pointerReleased(int x, int y) {
        GameScreen.lastMenuA = x;
        GameScreen.lastMenuB = y;
    }

    protected static void resetPointer() {
        GameScreen.lastMenuA = -1;
        GameScreen.lastMenuB = -1;
    }

    // Tests the last released pointer position against a rectangle; consume clears it on a hit.
    public static boolean isPointerIn(int x, int y, int width, int height, boolean consume) {
        // Bounds are inclusive: the rectangle 140,169,75,19 accepts x 140 to 215 and y 169 to 188.
        if (GameScreen.lastMenuA >= x && GameScreen.lastMenuA <= x + width && GameScreen.lastMenuB >= y && GameScreen.lastMenuB <= y + height) {
            if (consume) {
                GameScreen.lastMenuA = -1;
                GameScreen.lastMenuB = -1;
            }
            GraphicsHelper.printLine(new StringBuffer().append("point successfully ").append(hitCount++).toString());
            return true;
        }
        return false;
    }

    public static int getPointerX() {
        return GameScreen.lastMenuA;
    }

    public static int getPointerY() {
        return GameScreen.lastMenuB;
    }

    public final void checkTopButton() {
        this.checkButtonPair(0, 300, 26, 20, 214);
    }

    public final void checkBottomButton() {
        this.checkButtonPair(0, 304, 48, 16, 192);
    }

    public final void checkMiddleButton() {
        this.checkButtonPair(32, 250, 46, 18, 160);
    }

    // Maps a tap on the left or right soft-key area to its key bit.
    public final void checkButtonPair(int leftX, int y, int width, int height, int rightX) {
        if (GameScreen.isPointerIn(leftX, y, width, height, false)) {
            // This is an assignment, not an OR: a tapped soft-key area replaces every other key of
            // this frame, and the right area wins if both match.
            this.keyState = 131072;
        }
        if (GameScreen.isPointerIn(rightX, y, width, height, false)) {
            this.keyState = 262144;
        }
    }

    /**
     * True for any release this frame; it does not consume the tap.
     */
    public static boolean isScreenTapped() {
        if (GameScreen.isPointerIn(0, 0, 240, 320, false)) {
            return true;
        }
        return false;
    }

    /**
     * Gives other classes in the package the netAux link.
     */
    static SocketClient getNetIn(GameScreen screen) {
        return screen.netAux;
    }

    static {
        // Runs after the field initialisers, which already set these the same way.
        isVersion44 = GameScreen.adCode == 44;
        isVersion45 = GameScreen.adCode == 45;
        GameScreen.lastMenuA = -1;
        GameScreen.lastMenuB = -1;
        GameScreen.hitCount = 0;
    }

    /**
     * Draws the scene for state on the shared buffer, then the reconnect box over it when the
     * engine reports an error. States without a case draw nothing, so the buffer keeps the last
     * frame.
     */
    private synchronized void paintCurrentScreen(Graphics graphics) {
        int n;
        int n2;
        int n3;
        int n4;
        int n5;
        System.currentTimeMillis();
        ++this.animFrame2;
        graphics.setFont(smallFont);
        switch (this.state) {
            case 1: {
                // Selection marker at 171 plus 30 per row, drawn 6 pixels higher.
                n4 = 171 + 30 * this.menuIndex;
                GraphicsHelper.drawImageRegion(graphics, this.backgroundImage, 0, 0, 240, 320, 0, 0);
                if (isVersion3) {
                    graphics.drawImage(this.coverSelImage, 116, n4 - 6, 0);
                    n5 = 169;
                    // Version 3 row labels are strips 1, 2, 3 and 5 of the 19-pixel title strips;
                    // the selected row uses imageAux.
                    for (n3 = 0; n3 < 4; ++n3) {
                        int n7 = 0;
                        if (n3 == 0) {
                            n7 = 1;
                        } else if (n3 == 1) {
                            n7 = 2;
                        } else if (n3 == 2) {
                            n7 = 3;
                        } else if (n3 == 3) {
                            n7 = 5;
                        }
                        if (n3 == this.menuIndex) {
                            GraphicsHelper.drawImageRegion(graphics, this.imageAux, 0, n7 * 19, 75, 19, 140, n5);
                        } else {
                            GraphicsHelper.drawImageRegion(graphics, this.imageLogo, 0, n7 * 19, 75, 19, 140, n5);
                        }
                        n5 += 30;
                    }
                } else if (isVersion45) {
                    graphics.drawImage(this.coverSelImage, 116, n4 - 6, 0);
                    n5 = 169;
                    // Version 45 uses strips 1, 3 and 5.
                    for (n3 = 0; n3 < 3; ++n3) {
                        if (n3 == this.menuIndex) {
                            GraphicsHelper.drawImageRegion(graphics, this.imageAux, 0, (n3 * 2 + 1) * 19, 75, 19, 140, n5);
                        } else {
                            GraphicsHelper.drawImageRegion(graphics, this.imageLogo, 0, (n3 * 2 + 1) * 19, 75, 19, 140, n5);
                        }
                        n5 += 30;
                    }
                } else {
                    graphics.drawImage(this.coverSelImage, 116, n4 - 6, 0);
                    n5 = 169;
                    n3 = GameEngine.paused ? 6 : 5;
                    // Default rows use strips 1 to 5, and the sixth row reuses strip 1.
                    for (int i = 0; i < n3; ++i) {
                        if (i < 5) {
                            if (i == this.menuIndex) {
                                GraphicsHelper.drawImageRegion(graphics, this.imageAux, 0, (i + 1) * 19, 75, 19, 140, n5);
                            } else {
                                GraphicsHelper.drawImageRegion(graphics, this.imageLogo, 0, (i + 1) * 19, 75, 19, 140, n5);
                            }
                        } else if (i == this.menuIndex) {
                            GraphicsHelper.drawImageRegion(graphics, this.imageAux, 0, 19, 75, 19, 140, n5);
                        } else {
                            GraphicsHelper.drawImageRegion(graphics, this.imageLogo, 0, 19, 75, 19, 140, n5);
                        }
                        n5 += 30;
                    }
                }
                graphics.setColor(16777215);
                graphics.drawString("3.00版", 240, 0, 24);
                if (this.pendingAction > 0) {
                    if (this.pendingAction == 2) {
                        GraphicsHelper.drawDialog(graphics, this.createIndex);
                        break;
                    }
                    if (this.pendingAction == 17) {
                        // Message box at least three lines high, centred vertically
                        n2 = (GraphicsHelper.countWrappedLines(this.message, 184) < 3 ? 3 : GraphicsHelper.countWrappedLines(this.message, 184) + 1) * GraphicsHelper.fontHeight();
                        // Example: fontHeight 12 and 5 lines give 72 pixels, placed at (320 - 72)
                        // >> 1 = 124.
                        n3 = 320 - n2 >> 1;
                        graphics.setColor(9397533);
                        graphics.drawRect(25, n3, 190, n2);
                        graphics.setColor(16773844);
                        graphics.fillRect(26, 1 + n3, 189, n2 - 1);
                        n3 += 2;
                        // Text wider than the screen wraps at 184 pixels; shorter text is centred
                        // on one line.
                        if ((n = GraphicsHelper.stringWidth(this.message)) > 240) {
                            GraphicsHelper.drawWrappedText(graphics, this.message, 28, n3 + (GraphicsHelper.fontHeight() >> 1), 184, 0, 0);
                            break;
                        }
                        graphics.setColor(0);
                        graphics.drawString(this.message, 240 - n >> 1, n3 + (n2 - GraphicsHelper.fontHeight() >> 1), 0);
                        break;
                    }
                    if (this.pendingAction == 18) {
                        GraphicsHelper.drawDialog(graphics, this.createIndex);
                        break;
                    }
                    if (this.message == null) {
                        this.drawInfoPanel(graphics);
                        break;
                    }
                    drawTextPanel(graphics, this.message);
                }
                break;
            }
            case 2: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                graphics.setColor(255, 255, 255);
                n4 = 0;
                // Page 1 shows one question with its answers; pages 0 and 2 show the other answers
                // and the help line.
                if (this.errorKind == 1) {
                    graphics.drawString("Q:不能登陆游戏怎么办？", 10, 10, 20);
                    GraphicsHelper.drawWrappedText(graphics, "2、检查您下载的版本是不是您手机的专用版本", 10, GraphicsHelper.drawWrappedText(graphics, "1、检查您是否下载了最新版本的江湖客户端", 10, GraphicsHelper.drawWrappedText(graphics, "A:不能登陆游戏怎么办？解决的方法有以下几个：", 10, 10 + (GraphicsHelper.fontHeight() + 2), 220, 16777215, 0) + (GraphicsHelper.fontHeight() + 2), 220, 16777215, 0) + (GraphicsHelper.fontHeight() + 2), 220, 16777215, 0);
                    GraphicsHelper.fontHeight();
                    break;
                }
                graphics.drawString("更多信息请至help.example查询", 10, n4 + GraphicsHelper.drawWrappedText(graphics, "4、诺基亚系列手机请确保手机设置了接入点，具体设置方法请至help.example查询", 10, n4 + GraphicsHelper.drawWrappedText(graphics, "3、可能是手机所在地的当地网络问题，无法连入网络，这个问题暂时较难解决，如果您周围的朋友也无法登录，一般都是这个问题。", 10, 10, 220, 16777215, 0) + GraphicsHelper.fontHeight() + 2, 220, 16777215, 0) + GraphicsHelper.fontHeight() + 2, 20);
                break;
            }
            case 3: {
                this.drawAboutScreen(graphics);
                break;
            }
            // Register-form picture: account and password rows, a confirm row, the hint for an
            // empty selected field, and the tips.
            case 4: {
                graphics.setColor(2498851);
                graphics.fillRect(0, 0, 240, 320);
                this.drawTopFrame(graphics, 0);
                GraphicsHelper.drawImageRegion(graphics, this.titleImage, 72, 58, 49, 13, 96, 4);
                this.drawTiledFrame(graphics, 2, 22, 236, 134);
                this.drawTiledFrame(graphics, 2, 158, 236, 146);
                if (this.menuIndex < 2) {
                    GraphicsHelper.drawImageRegion(graphics, this.barImage, 26, 0, 142, 26, 82, 41 + this.menuIndex * 40);
                } else {
                    GraphicsHelper.drawImageRegion(graphics, this.barImage, 26, 0, 142, 26, 49, 41 + this.menuIndex * 40);
                }
                GraphicsHelper.drawImageRegion(graphics, this.titleImage, 25, 50, 47, 11, 21, 49);
                drawBorder(graphics, 81, 40, 144, 28);
                graphics.setColor(0);
                if (this.accountName != null) {
                    graphics.drawString(this.accountName, 87, 40 + (28 - GraphicsHelper.fontHeight()) / 2, 20);
                }
                GraphicsHelper.drawImageRegion(graphics, this.titleImage, 25, 61, 47, 11, 21, 89);
                drawBorder(graphics, 81, 80, 144, 28);
                graphics.setColor(0);
                if (this.password != null) {
                    graphics.drawString(this.password, 87, 80 + (28 - GraphicsHelper.fontHeight()) / 2, 20);
                }
                drawBorder(graphics, 48, 120, 144, 28);
                graphics.setColor(0);
                graphics.drawString("确认注册", 240 - GraphicsHelper.stringWidth("提交注册") >> 1, 122, 20);
                if (this.menuIndex == 0 && this.accountName == null || this.menuIndex == 1 && this.password == null) {
                    // Hints wider than 144 pixels scroll.
                    if (GraphicsHelper.stringWidth(errorMessages[this.menuIndex]) < 144) {
                        graphics.drawString(errorMessages[this.menuIndex], 157, 40 + 40 * this.menuIndex + 7, 17);
                    } else {
                        GraphicsHelper.drawScrollingText1(graphics, errorMessages[this.menuIndex], 88, 40 + 40 * this.menuIndex + 7, 132, 5, 0);
                    }
                }
                graphics.setColor(0);
                n4 = 162;
                // Each tip moves down by its wrapped line count times fontHeight.
                for (n2 = 0; n2 < registerTips.length; ++n2) {
                    n4 += GraphicsHelper.fontHeight() * GraphicsHelper.drawWrappedText(graphics, registerTips[n2], 6, n4, 226, 0, 0);
                }
                GraphicsHelper.drawImageRegion(graphics, this.frameImage, 0, 32, 48, 16, 0, 304);
                GraphicsHelper.drawImageRegion(graphics, this.frameImage, 0, 48, 48, 16, 192, 304);
                GraphicsHelper.drawImageRegion(graphics, this.arrowImage2, 0, 77, 24, 11, 12, 306);
                GraphicsHelper.drawImageRegion(graphics, this.arrowImage2, 0, 33, 24, 11, 204, 306);
                if (this.pendingAction <= 0) break;
                drawTextPanel(graphics, this.message);
                break;
            }
            // Version 44 login form: 35-pixel rows, the account-type and last-server lines, and
            // the chooser popup when it is open.
            case 5: {
                if (isVersion44) {
                    graphics.setColor(2498851);
                    graphics.fillRect(0, 0, 240, 320);
                    this.drawTopFrame(graphics, 0);
                    GraphicsHelper.drawImageRegion(graphics, this.titleImage, 72, 71, 49, 13, 96, 4);
                    this.drawTiledFrame(graphics, 2, 22, 236, 248);
                    this.drawTiledFrame(graphics, 2, 272, 236, 32);
                    if (this.menuIndex < 2) {
                        GraphicsHelper.drawImageRegion(graphics, this.barImage, 26, 0, 142, 26, 82, 48 + this.menuIndex * 35);
                    } else {
                        GraphicsHelper.drawImageRegion(graphics, this.barImage, 26, 0, 142, 26, 22, 48 + this.menuIndex * 35);
                        GraphicsHelper.drawImageRegion(graphics, this.barImage, 28, 0, 142, 26, 84, 48 + this.menuIndex * 35);
                    }
                    GraphicsHelper.drawImageRegion(graphics, this.titleImage, 25, 50, 47, 11, 21, 56);
                    drawBorder(graphics, 81, 47, 144, 28);
                    graphics.setColor(0);
                    if (this.accountName != null) {
                        if (GraphicsHelper.stringWidth(this.accountName) > 142) {
                            GraphicsHelper.drawScrollingText2(graphics, this.accountName, 87, 48 + (28 - GraphicsHelper.fontHeight()) / 2, 144, 5, 0);
                        } else {
                            graphics.drawString(this.accountName, 87, 48 + (28 - GraphicsHelper.fontHeight()) / 2, 20);
                        }
                    }
                    GraphicsHelper.drawImageRegion(graphics, this.titleImage, 25, 61, 47, 11, 21, 91);
                    drawBorder(graphics, 81, 82, 144, 28);
                    drawBorder(graphics, 21, 117, 204, 28);
                    drawBorder(graphics, 21, 152, 204, 28);
                    drawBorder(graphics, 21, 187, 204, 28);
                    drawBorder(graphics, 21, 222, 204, 28);
                    graphics.setColor(0);
                    if (this.password != null) {
                        graphics.drawString(this.password, 87, 82 + (28 - GraphicsHelper.fontHeight()) / 2, 20);
                    }
                    graphics.drawString("账号类型:" + accountTypeNames[this.account.kind], 25, 117 + (28 - GraphicsHelper.fontHeight()) / 2, 20);
                    graphics.drawString("上次登陆:" + (this.account.hasTitle() ? this.roles[this.roleIndex].name : ""), 25, 152 + (28 - GraphicsHelper.fontHeight()) / 2, 20);
                    graphics.drawString("切换其它服务器", 25, 187 + (28 - GraphicsHelper.fontHeight()) / 2, 20);
                    graphics.drawString("注册账号", 25, 222 + (28 - GraphicsHelper.fontHeight()) / 2, 20);
                    if (this.menuIndex < 2) {
                        GraphicsHelper.drawScrollingText1(graphics, errorMessages[this.menuIndex + 5], 6, 272 + (32 - GraphicsHelper.fontHeight()) / 2, 228, 5, 0);
                    }
                    if (this.pendingAction > 0) {
                        this.drawInfoPanel(graphics);
                    }
                    GraphicsHelper.drawImageRegion(graphics, this.frameImage, 0, 32, 48, 16, 0, 304);
                    GraphicsHelper.drawImageRegion(graphics, this.frameImage, 0, 48, 48, 16, 192, 304);
                    GraphicsHelper.drawImageRegion(graphics, this.arrowImage2, 0, 165, 24, 11, 12, 306);
                    GraphicsHelper.drawImageRegion(graphics, this.arrowImage2, 0, 33, 24, 11, 204, 306);
                    if (!this.editingAppearance) break;
                    // Account type chooser, at least 54 pixels wide
                    n3 = (n2 = GraphicsHelper.stringWidth("四个汉字")) + 2;
                    if (n3 < 54) {
                        n3 = 54;
                    }
                    n = 3 * (GraphicsHelper.fontHeight() + 4) + 1;
                    n5 = 240 - n3 >> 1;
                    n4 = 320 - n >> 1;
                    graphics.setColor(136, 103, 49);
                    graphics.drawRect(n5, n4, n3, n);
                    graphics.setColor(16639406);
                    graphics.fillRect(n5 + 1, n4 + 1, n3 - 1, n - 1);
                    graphics.setColor(216, 146, 9);
                    graphics.fillRect(n5 + 1, n4 + 1 + this.createIndex * (GraphicsHelper.fontHeight() + 4), n3 - 1, GraphicsHelper.fontHeight() + 4);
                    graphics.setColor(0);
                    n4 += 2;
                    n5 += (n3 - n2) / 2;
                    graphics.drawString(accountTypeNames[0], n5, n4, 20);
                    graphics.drawString(accountTypeNames[1], n5, n4 += GraphicsHelper.fontHeight() + 4, 20);
                    graphics.drawString(accountTypeNames[2], n5, n4 += GraphicsHelper.fontHeight() + 4, 20);
                    GraphicsHelper.fontHeight();
                    break;
                }
                // Login form in the other versions, with rows 45 pixels apart.
                graphics.setColor(2498851);
                graphics.fillRect(0, 0, 240, 320);
                this.drawTopFrame(graphics, 0);
                GraphicsHelper.drawImageRegion(graphics, this.titleImage, 72, 71, 49, 13, 96, 4);
                this.drawTiledFrame(graphics, 2, 22, 236, 248);
                this.drawTiledFrame(graphics, 2, 272, 236, 32);
                if (this.menuIndex < 2) {
                    GraphicsHelper.drawImageRegion(graphics, this.barImage, 26, 0, 142, 26, 82, 48 + this.menuIndex * 45);
                } else {
                    GraphicsHelper.drawImageRegion(graphics, this.barImage, 26, 0, 142, 26, 22, 48 + this.menuIndex * 45);
                    GraphicsHelper.drawImageRegion(graphics, this.barImage, 28, 0, 142, 26, 84, 48 + this.menuIndex * 45);
                }
                GraphicsHelper.drawImageRegion(graphics, this.titleImage, 25, 50, 47, 11, 21, 56);
                drawBorder(graphics, 81, 47, 144, 28);
                graphics.setColor(0);
                if (this.accountName != null) {
                    if (GraphicsHelper.stringWidth(this.accountName) > 142) {
                        GraphicsHelper.drawScrollingText2(graphics, this.accountName, 87, 48 + (28 - GraphicsHelper.fontHeight()) / 2, 144, 5, 0);
                    } else {
                        graphics.drawString(this.accountName, 87, 48 + (28 - GraphicsHelper.fontHeight()) / 2, 20);
                    }
                }
                GraphicsHelper.drawImageRegion(graphics, this.titleImage, 25, 61, 47, 11, 21, 101);
                drawBorder(graphics, 81, 92, 144, 28);
                drawBorder(graphics, 21, 137, 204, 28);
                drawBorder(graphics, 21, 182, 204, 28);
                drawBorder(graphics, 21, 227, 204, 28);
                graphics.setColor(0);
                if (this.password != null) {
                    graphics.drawString(this.password, 87, 92 + (28 - GraphicsHelper.fontHeight()) / 2, 20);
                }
                String string = "上次登陆:";
                n3 = GraphicsHelper.stringWidth(string);
                graphics.drawString(string, 25, 137 + (28 - GraphicsHelper.fontHeight()) / 2, 20);
                // A long server name scrolls in the space after its label.
                String string2 = string = this.account.hasTitle() ? this.roles[this.roleIndex].name : "";
                if (GraphicsHelper.stringWidth(string2) > 202 - n3) {
                    GraphicsHelper.drawScrollingText2(graphics, string2, 24 + n3, 137 + (28 - GraphicsHelper.fontHeight()) / 2, 198 - n3, 3, 0);
                } else {
                    graphics.drawString(string2, 25 + n3, 137 + (28 - GraphicsHelper.fontHeight()) / 2, 20);
                }
                graphics.drawString("切换其它服务器", 25, 182 + (28 - GraphicsHelper.fontHeight()) / 2, 20);
                graphics.drawString("注册账号", 25, 227 + (28 - GraphicsHelper.fontHeight()) / 2, 20);
                if (this.menuIndex < 2) {
                    GraphicsHelper.drawScrollingText1(graphics, errorMessages[this.menuIndex + 5], 6, 272 + (32 - GraphicsHelper.fontHeight()) / 2, 228, 5, 0);
                }
                if (this.pendingAction > 0) {
                    this.drawInfoPanel(graphics);
                }
                GraphicsHelper.drawImageRegion(graphics, this.frameImage, 0, 32, 48, 16, 0, 304);
                GraphicsHelper.drawImageRegion(graphics, this.frameImage, 0, 48, 48, 16, 192, 304);
                GraphicsHelper.drawImageRegion(graphics, this.arrowImage2, 0, 165, 24, 11, 12, 306);
                GraphicsHelper.drawImageRegion(graphics, this.arrowImage2, 0, 33, 24, 11, 204, 306);
                break;
            }
            case 6: {
                this.drawCreateScreen(graphics);
                break;
            }
            case 7: {
                graphics.setColor(2498851);
                graphics.fillRect(0, 0, 240, 320);
                this.drawTopFrame(graphics, 0);
                GraphicsHelper.drawImageRegion(graphics, this.titleImage, 25, 0, 49, 13, 96, 4);
                this.drawTiledFrame(graphics, 2, 22, 236, 248);
                this.drawTiledFrame(graphics, 2, 272, 236, 32);
                graphics.setColor(227, 184, 105);
                n4 = 83;
                for (n2 = 0; n2 < 8; ++n2) {
                    graphics.drawLine(16, n4, 224, n4);
                    n4 += 26;
                }
                graphics.setColor(216, 146, 9);
                graphics.fillRect(4, 84 + 26 * (this.menuIndex - this.scrollOffset) - GraphicsHelper.fontHeight() - 2, 232, GraphicsHelper.fontHeight() + 2);
                n5 = 83 - GraphicsHelper.fontHeight();
                graphics.setColor(0);
                // At most eight entries are visible from the scroll offset on
                for (n2 = this.scrollOffset; n2 < this.roles.length && n2 <= this.scrollOffset + 7; ++n2) {
                    graphics.drawString(this.roles[n2].name, 16, n5, 20);
                    n5 += 26;
                }
                graphics.setColor(0);
                graphics.drawString("欢迎来到魔与道的梦幻世界!", 10, 272 + (32 - GraphicsHelper.fontHeight()) / 2, 20);
                GraphicsHelper.drawImageRegion(graphics, this.frameImage, 0, 32, 48, 16, 0, 304);
                GraphicsHelper.drawImageRegion(graphics, this.frameImage, 0, 48, 48, 16, 192, 304);
                GraphicsHelper.drawImageRegion(graphics, this.arrowImage2, 0, 0, 24, 11, 12, 306);
                GraphicsHelper.drawImageRegion(graphics, this.arrowImage2, 0, 33, 24, 11, 204, 306);
                this.drawLeftArrow(graphics, 78, 306);
                this.drawRightArrow(graphics, 146, 306);
                break;
            }
            case 10: {
                this.drawRoleSelect(graphics);
                break;
            }
            case 12:
            case 14:
            case 16:
            case 18: {
                this.drawConnectStatus(graphics);
                break;
            }
            // Server-list wait: tip, bar and status label, without the timeout of
            // drawConnectStatus.
            case 15: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                GraphicsHelper.drawImageRegion(graphics, this.progressBarImage, 0, 0, 186, 7, 27, 253);
                GraphicsHelper.drawWrappedText(graphics, "小窍门：" + GameData.tips[this.randomSeed], 17, 68, 202, 16777215, 20);
                if (++this.animFrame == 174) {
                    this.animFrame = 0;
                }
                GraphicsHelper.drawImageRegion(graphics, this.progressBarImage, 6, 10, this.animFrame, 4, 33, 255);
                String string = !this.connected ? "连接中..." : "数据读取中...";
                graphics.setColor(16777215);
                graphics.drawString(string, (240 - GraphicsHelper.stringWidth(string)) / 2, 254 - GraphicsHelper.fontHeight() - 2, 20);
                break;
            }
            case 19: {
                // Marks the splash as shown, which lets the startup work run on the next frame.
                this.splashShown = true;
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                graphics.drawImage(this.coverFontImage, 240 - this.coverFontImage.getWidth() >> 1, 320 - this.coverFontImage.getHeight() >> 1, 0);
                break;
            }
            case 21:
            case 20: {
                this.drawLoginProgress(graphics);
                break;
            }
            case 22: {
                this.drawLoginProgress(graphics);
                break;
            }
            case 23:
            case 24: {
                // Once netAux is up nothing is drawn, leaving the previous picture on screen.
                if (this.connected2) break;
                this.drawConnectStatus(graphics);
                break;
            }
            case 25: {
                engine.render(graphics);
            }
        }
        // Error dialog offering reconnect or manual login over the current screen
        if (engine != null && engine.hasError) {
            n4 = 0;
            // Fifteen copies of logoImage, 22 pixels apart, cover the screen behind the box.
            for (n3 = 0; n3 < 15; ++n3) {
                graphics.drawImage(GameEngine.logoImage, 0, n4, 20);
                n4 += 22;
            }
            graphics.setColor(9397533);
            graphics.drawRect(1, 105, 238, 110);
            graphics.setColor(16773844);
            graphics.fillRect(2, 106, 237, 109);
            String string = reconnectCount < 3 ? "您的程序出现未知异常，选择自动重连，可以快速帮您重新连接。" : "检测到您的版本频繁出现程序异常，建议您到官网下载最新版本。";
            // The choice rows start below the wrapped text: 105 plus lines times fontHeight, plus
            // 4.
            n5 = 105 + (GraphicsHelper.drawWrappedText(graphics, string, 4, 107, 232, 0, 0) * GraphicsHelper.fontHeight() + 4);
            graphics.setColor(14193161);
            graphics.fillRect(2, n5 + (GraphicsHelper.fontHeight() + 2) * this.menuIndex, 237, GraphicsHelper.fontHeight() + 2);
            n3 = 240 - GraphicsHelper.stringWidth("进入官网") >> 1;
            graphics.setColor(0);
            if (reconnectCount < 3) {
                graphics.drawString("自动重连", n3, n5, 20);
                graphics.drawString("手动登录", n3, n5 + GraphicsHelper.fontHeight() + 2, 20);
            } else {
                graphics.drawString("进入官网", n3, n5, 20);
                graphics.drawString("手动登录", n3, n5 + GraphicsHelper.fontHeight() + 2, 20);
            }
        }
    }
}
