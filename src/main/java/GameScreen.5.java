import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * 主游戏画布，按当前状态处理各界面的输入与更新。
 */
public final class GameScreen extends GameCanvas implements Runnable {

    public static short adCode = 1;
    private static boolean isVersion3 = adCode == 3;
    public static boolean isVersion44 = adCode == 44;
    private static final String[] accountNames = {"\u5f53\u4e50\u8d26\u53f7", "\u4e50\u4e50\u53f7", "\u9b54\u9053\u8d26\u53f7"};
    public static boolean isVersion45 = adCode == 45;
    private static String cachedName = "";
    private static String cachedValue = "";
    public static boolean agreed;
    private static Font smallFont = Font.getFont(0, 0, 8);
    private Thread gameThread;
    private boolean running = false;
    private long startTime;
    private boolean dirty = false;
    public int keyState = 0;
    private byte state;
    private int menuIndex;
    private int createIndex;
    private int errorKind;
    private int scrollOffset;
    private Animation2[] armourParts;
    public Image backgroundImage3;
    public Animation2 layerBack;
    public Animation2 focusItem;
    private byte[] packetBuffer;
    private byte connectState;
    private boolean connecting;
    private int sendCounter;
    private int frameDelay;
    private long lastFrameTime = 0L;
    private SocketClient connection;
    private InputForm activeForm;
    public mainMidlet midlet;
    public MailboxStore account;
    private static GameEngine engine;
    private String accountName;
    private String password;
    private String recommendName;
    private String recommendPassword;
    private short selectedRoleId;
    private int pendingAction;
    private boolean inputDone;
    private String extraText;
    private boolean ready;
    private int hour;
    private int minute;
    private long startMillis;
    public static byte gameMode;
    public static boolean isLoadingAssets;
    public static boolean vibrateOn;
    public static boolean debugFlag;
    private ServerEntry[] roles;
    private byte roleIndex;
    private boolean initReady;
    private String errorText;
    private byte[] captchaImage;
    private int loadStep;
    private int dataType;
    public int actionCount;
    private String serverAddress;
    private int serverPort;
    public boolean active = true;
    private static byte errorCode;
    private boolean hasSavedAccount;
    private static boolean startupFlag = false;
    public int auxCount;
    public boolean auxFlag;

    private void handleMenuInput() {
        if (this.pendingAction > 0) {
            int tapped;
            if (this.pendingAction == 2) {
                tapped = 0;

                for (int row = 0; row < 2; ++row) {
                    if (this.isPointerIn(67, Util.dialogTop() + (Util.lineHeight() + 2) * row, 226, Util.lineHeight() + 2, false)) {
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
                        this.accountName = this.recommendName;
                        this.password = this.recommendPassword;
                        Util.log("MainCanvas select use recomandName---");
                        this.loadStep = 0;
                        this.startRegister();
                        this.connectState = 0;
                        this.pendingAction = 0;
                    } else {
                        this.pendingAction = 0;
                        if (Util.isVerifyMode()) {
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
                    if (this.isPointerIn(67, Util.dialogTop() + (Util.lineHeight() + 2) * row, 226, Util.lineHeight() + 2, false)) {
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

                if (Util.isVerifyMode()) {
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
                agreed = true;
            }

            // 按键须依次匹配序列，输错则从头开始；完整输入后置位标志
            if ((this.keyState & 0xfffff) != 0) {
                if ((this.keyState & GameEngine.keySequence[GameEngine.keySequenceIndex++]) == 0) {
                    GameEngine.keySequenceIndex = 0;
                }

                if (GameEngine.keySequenceIndex == GameEngine.keySequence.length) {
                    GameEngine.paused = true;
                    this.disconnect();
                    GameEngine.keySequenceIndex = 0;
                }
            }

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
                            if (this.hasSavedAccount) {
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
                                this.connectToServer();
                            }
                            break;
                        case 1:
                            if (Util.isVerifyMode()) {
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
                if (GameEngine.paused) {
                    itemCount = 6;
                } else {
                    itemCount = 5;
                }

                tapped = 0;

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
                        this.connectState = 1;
                        if (this.hasSavedAccount) {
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
                            this.connectToServer();
                        }
                        break;
                    case 1:
                        if (Util.isVerifyMode()) {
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
                    case 5:
                        this.serverAddress = "192.168.0.202";
                        this.serverPort = 6001;
                        this.connectToServer();
                        this.connectState = 1;
                }
            }
        }

    }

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

    private void openModeScreen() {
        this.accountName = null;
        this.password = null;
        this.menuIndex = 0;
        this.inputDone = false;
        this.activeForm = new InputForm(this, 1);
        this.activeForm.setAccount(this.accountName);
        this.activeForm.setPassword(this.password);

        if (Util.isVerifyMode()) {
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

    public final void openDataScreen(byte[] data) {
        this.activeForm = new InputForm(this, 10);
        this.activeForm.imageData = data;
        this.activeForm.showCaptcha(10, 0);
        Display.getDisplay(this.midlet).setCurrent(this.activeForm);
    }

    private synchronized void runStateMachine() {
        if (this.dirty) {
            ++this.sendCounter;
            if (this.sendCounter >= this.frameDelay) {
                // 计算与上次发送时间差
                long now = System.currentTimeMillis();
                int timeDiffSec = (int) ((now - this.lastFrameTime) / 1000L);

                // 将时间差写入packetBuffer起始位置
                Util.writeInt(this.packetBuffer, 0, timeDiffSec);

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
            case 5:
                if (isVersion44) {
                    this.updateTitleMenu();
                } else {
                    this.updateMainMenu();
                }
                break;
            case 6:
                this.handleSubScreen();
                break;
            case 7:
                this.handleChannelSelect();
                break;
            case 10:
                this.updateSlotSelect();
                break;
            case 19:
                if (this.initReady) {
                    smallFont.getHeight();
                    smallFont.charWidth('中');

                    try {
                        InputStream stream;
                        if ((stream = Util.openResource("/res/ad")) != null) {
                            byte[] content = new byte[stream.available()];
                            stream.read(content);
                            adCode = Integer.valueOf(new String(content)).shortValue();
                            Util.log("readSetting AD_CODE = " + adCode);
                        }
                    } catch (IOException e) {
                    }

                    isVersion3 = adCode == 3;
                    isVersion44 = adCode == 44;
                    isVersion45 = adCode == 45;
                    Util.log("readsetting IS_UC_VERSION = " + isVersion45);
                    this.account = new MailboxStore("pvpjh", this);
                    this.account.load();
                    Util.log("" + System.currentTimeMillis());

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
                    this.hour = calendar.get(11);
                    this.minute = calendar.get(12);
                    this.startMillis = System.currentTimeMillis();
                    this.loadResources(true);
                }
                break;
            case 25:
                if (!engine.hasError) {
                    engine.update();
                }
        }

        if (engine != null && engine.hasError) {
            int tapped = 0;

            for (int row = 0; row < 2; row++) {
                if (GameEngine.isPointerIn(2, 163 + (Util.lineHeight() + 2) * row, 237, Util.lineHeight() + 2, false)) {
                    if (this.menuIndex != row) {
                        this.menuIndex = row;
                    } else {
                        tapped = 1;
                    }
                }
            }

            if (!GameEngine.hasFlag(4096) && !GameEngine.hasFlag(32768)) {
                if (tapped != 0 || GameEngine.hasFlag(65536) || GameEngine.hasFlag(131072)) {
                    if (errorCode < 3) {
                        if (this.menuIndex == 0) {
                            this.onNetEvent(5);
                        } else if (this.menuIndex == 1) {
                            Util.log("net stop  : 8");
                            this.resetSession();
                        }
                    } else if (this.menuIndex == 0) {
                        this.openUrl("http://wap.portal.example");
                        this.midlet.exitApp();
                    } else if (this.menuIndex == 1) {
                        this.resetSession();
                    }
                }

            } else {
                this.menuIndex ^= 1;
            }
        }

    }

}
