import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable
{
    public static short adCode = 1;
    private static boolean testMode = 1 == 3;
    public static boolean isVersion44 = adCode == 44;
    private static final String[] accountTypeNames = {"当乐账号", "乐乐号", "魔道账号"};
    public static boolean isVersion45 = adCode == 45;
    private static String loginName = "";
    private static String loginPassword = "";
    public static boolean autoLogin;
    private static Font smallFont = Font.getFont(0, 0, 8);

    private Thread gameThread;
    private boolean running = false;
    private long startTime;

    private boolean dirty = false;

    private int keysNow = 0;
    public int keyStatePrev = 0;
    public int keyState = 0;

    public int animFrame2;

    private byte state;
    private int menuIndex;
    private int createIndex;
    private static byte createStep;
    private int errorKind;
    private int scrollOffset;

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
    private Animation2[] roleAnimations;
    private Animation2[] weaponAnimations;
    private Animation2[] mountAnimations;
    private Image aboutImage;
    private Image cinfoImage;
    public Image backgroundImage2;
    public Image backgroundImage3;

    public Animation2 bodySprite;
    public Animation2 armourSprite;
    public Animation2 layerBack;
    public Animation2 focusItem;

    private byte[] packetBuffer;
    private byte roleGender;
    private byte roleFaction;
    private byte roleHead;
    private String roleName;
    private byte optionIndex;
    private boolean waiting;
    private int frameCounter;
    private int frameDelay;
    private long lastPingTime = 0L;

    private SocketClient connection;
    private SocketClient netAux;
    boolean connected;

    private InputForm activeForm;
    public mainMidlet midlet;
    public MailboxStore account;
    private static GameEngine engine = null;

    private MailForm nameScreen;
    private WorldChannelForm inputScreen;
    private ChatForm mailScreen;
    private RechargeForm chooseScreen;

    public long lastTick;

    private String accountText;
    private String passwordText;
    private String message;
    private String extraText;
    private String serverName;
    private short currentDir;
    public int[] stats = new int[18];
    private int cursorX;
    private int cursorY;

    private boolean busy;
    private boolean ready = false;
    private String tipTitle;
    private String tipText;
    private boolean showingTip;
    private int messageTimer;
    private String messageText;
    private boolean editingAppearance;
    private boolean roleCreated;
    private boolean loginFailed;
    private Avatar avatar;
    private String noticeText;

    private byte randomSeed;
    private EffectSprite[] characters = null;
    private int characterCount = 0;
    private int listTop;
    private int listSize;
    private long lastActionTime;

    public static byte gameMode;
    public static boolean isFullscreen;
    public static boolean isLoadingAssets;
    public static boolean vibrateOn;
    public static boolean helpOn;
    public static boolean soundOn;
    public static boolean musicOn;
    public static boolean showNames;

    private byte roleCount;
    private ServerEntry[] roles;
    private byte roleIndex;
    private boolean roleSelected;
    private Image coverFontImage;
    private String versionText;
    private byte[] receiveBuffer;
    private int loadStep;
    private int dataType;
    private String statusText;

    // frames per second, averaged over the last frame times
    public int actionCount;
    private short[] frameTimes = new short[20];
    private int frameIndex;

    private String serverAddress;
    private int serverPort;

    public int layerOffsetX;
    public int layerOffsetY;
    public int layerOffsetZ;

    public boolean active = true;
    private Thread connectThread = null;

    public boolean loggedIn;
    private static byte loginStep;

    private boolean exiting = false;
    private byte pendingMenu = -1;
    private String lastState;
    private String receiverName;

    private StringBuffer logBuffer;
    private boolean inputDone;
    private static boolean initialized = false;
    public int idleCount;
    private byte tipStep;
    public boolean idle;
    private long lastInputTime;

    private static byte hintIndex;
    private static byte hintStep;
    private boolean creating = false;

    private static String[] errorMessages = {
        "按ok键输入字母或数字",
        "按ok键输入字母或数字",
        "按此提交注册资料",
        "Invalid",
        "返回主选项界面",
        "按ok键输入您的pvp通行证",
        "请输入您的pvp通行证密码"
    };

    private static String[] registerTips = {
        "游戏官网(wap.gamesite.example)",
        "1.可实名注册,设置密保,完善资料。",
        "2.可阅读本游戏用户协议。",
        "3.此处注册视玩家已同意用户协议。"
    };

    private static String[] factionDescriptions = {
        "五大仙派之金系门派。善于用杖，拥有技能绚丽的法师威能，能够封印敌人法术。克制木系。",
        "五大仙派之木系门派。善于用爪，拥有十步一杀的刺客本领，能够对敌人下毒。克制土系。",
        "五大仙派之水系门派。善于用剑，拥有仙风道骨般的道士风采，能够使敌人混乱。克制火系。",
        "五大仙派之火系门派。善于用枪，拥有神秘莫测的巫师风范，能够使敌人昏睡。克制金系。",
        "五大仙派之土系门派。善于用刀，拥有坚韧不屈的战士毅力，能够使敌人石化。克制水系。"
    };

    private int scrollX = 0;
    private int scrollY = 0;
    private Image popupImage;

    private static int lastMenuA = -1;
    private static int lastMenuB = -1;
    private static int hitCount = 0;

    public GameScreen(mainMidlet midlet)
    {
        super(false);
        setFullScreenMode(true);
        this.midlet = midlet;

        menuIndex = 0;
        frameDelay = 250;
        coverFontImage = GraphicsHelper.loadImage("/res/pic/cover_font.png");
        state = 19;
    }


    public static GameEngine getSession()
    {
        return engine;
    }

    public final void startLoop()
    {
        running = true;
        gameThread = new Thread(this);
        gameThread.start();
    }

    private synchronized void stopLoop()
    {
        running = false;
        gameThread = null;
    }


    public final void openUrl(String url)
    {
        try
        {
            midlet.platformRequest(url);
        } catch (Exception e1)
        {
        }
    }

    public final void paint(Graphics graphics)
    {

    }



    public final void run()
    {
        Graphics graphics;
        graphics = getGraphics();

        try
        {
            for (; running; )
            {
                long frameStart = System.currentTimeMillis();

                // keys that went down since the previous frame
                keyState = ~keyStatePrev & keysNow;
                keyStatePrev = keysNow;

                runStateMachine();

                paintCurrentScreen(graphics);

                flushGraphics();
                resetPointer();

                long elapsed;
                if ((elapsed = System.currentTimeMillis() - frameStart) < 68L)
                {

                    Thread.sleep(68L - elapsed);
                }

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

                actionCount = (1000 * i) / j;
            }

            midlet.exitApp();
        } catch (Exception exception)
        {
            exception.printStackTrace();
        }
    }


    private void loadResources(boolean loadSkill)
    {

        imageLogo = GraphicsHelper.loadImage("/res/pic/title.png");
        imageAux = GraphicsHelper.loadImage("/res/pic/title_sel.png");

        backgroundImage = GraphicsHelper.loadImage("/res/pic/cover.jpg");
        coverSelImage = GraphicsHelper.loadImage("/res/pic/cover_sel.png");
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
        headImages = new Image[8];
        GraphicsHelper.loadImage("/res/pic/xiang.png");
        backgroundImage2 = GraphicsHelper.loadImage("/res/pic/loading01.png");
        backgroundImage3 = GraphicsHelper.loadImage("/res/pic/loading02.png");


        bodySprite = new Animation2();
        armourSprite = new Animation2();
        int gender = GraphicsHelper.randomInt(2);
        int variant = GraphicsHelper.randomInt(5) + 1;
        int kind = GraphicsHelper.randomInt(3);

        String bodyName = (gender == 0) ? "r_marmor_80_g" : "r_farmor_80_g";
        String baseName = "";
        String weaponName = (gender == 0) ? "mweapon" : "fweapon";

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

        if (kind == 0)
        {
            armourSprite.loadFromResource(baseName + "_armour_g", baseName);
        } else
        {
            armourSprite.loadFromResource(baseName, baseName);
        }
        layerBack = new Animation2();
        layerBack = AnimCache.getInstance().getAnimation(
                baseName + "_shadow", baseName + "_shadow");
        focusItem = new Animation2();
        focusItem.loadFromResource(weaponName + variant, "r_wolf_" + weaponName
                + variant);

        serverAddress = "203.0.113.25";
        serverPort = 5001;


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

    private void stopConnectThread()
    {
        active = false;
        connectThread = null;
    }

    private void connect()
    {
        if (netAux == null)
        {
            connected = false;
            netAux = new SocketClient(this);
            netAux.setAddress(serverAddress, serverPort);
            netAux.connect();
            Display.getDisplay(midlet).setCurrent(this);

            active = true;
            byte[] buf = new byte[4];
            (connectThread = new PollThread(this, buf)).start();
        }
    }

    private void disconnect()
    {
        if (netAux != null)
        {
            GraphicsHelper.printLine("net stop  : 10");
            netAux.disconnect();
            netAux = null;
            connected = false;
            stopConnectThread();

        }
    }



    public final void saveStats()
    {
        for (int i = 0; i < 18; i++)
            GameEngine.sendByteInt145((byte) (i + 31), stats[i]);
    }


    public final void setStat(int index, int value)
    {
        stats[index] = value;
    }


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

    public final void showChooseScreen(int kind)
    {
        chooseScreen = new RechargeForm(this, kind);
        Display.getDisplay(midlet).setCurrent(chooseScreen);
    }

    public final void showInputScreen(int mode)
    {
        if (inputScreen == null)
            inputScreen = new WorldChannelForm(this, mode);
        Display.getDisplay(midlet).setCurrent(inputScreen);
    }

    public final void insertMarkA(int code)
    {
        WorldChannelForm form = inputScreen;

        int max = form.mode == 2 ? 10 : 50;
        if (form.inputField.getString().length() + 5 > max)
        {
            form.hintItem = new StringItem(null, "已超出字数限制！不能继续插入！");
            form.append(form.hintItem);
        } else
        {
            String tag = "[#" + code + "]";
            try
            {
                form.inputField.insert(tag, form.inputField.getCaretPosition());
            } catch (Exception e)
            {
            }
        }
        Display.getDisplay(midlet).setCurrent(inputScreen);
    }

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
        nameScreen.insertTag(value);
        Display.getDisplay(midlet).setCurrent(nameScreen);
    }

    public final void insertMarkB(int code)
    {
        WorldChannelForm form = inputScreen;
        int max = form.mode == 2 ? 10 : 50;
        if (form.inputField.getString().length() + 5 > max)
        {
            form.hintItem = new StringItem(null, "已超出字数限制！不能继续插入！");
            form.append(form.hintItem);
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

    public final void showMailScreen()
    {
        mailScreen = new ChatForm(this);
        Display.getDisplay(midlet).setCurrent(mailScreen);
    }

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

    public final void clearScreens()
    {
        if (activeForm != null)
            activeForm = null;
        if (inputScreen != null)
            inputScreen = null;
        Display.getDisplay(midlet).setCurrent(this);
    }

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

            self.packetBuffer[0] = 1;
            int contentLen = text.length() << 1;
            GraphicsHelper.writeShortLE(self.packetBuffer, 1, contentLen);
            GraphicsHelper.writeString(self.packetBuffer, 3, text);
            self.connection
                    .dispatchPacket(0x68, self.packetBuffer, contentLen + 3);

            engine.showTip("您的问题已提交系统信箱，请等待我们1-2个工作日内的回复，谢谢。");
        }

        if (recipientId == 0 && recipientName == null)
            engine.setMessage("您提交的问题，已成功发信到GM信箱，请静待GM的回复。");
    }

    public final synchronized void submitMailText(String text)
    {
        mailScreen = null;
        Display.getDisplay(midlet).setCurrent(this);
        if (text.length() > 0)
            engine.applyMenuItem(5, text);
    }
}
