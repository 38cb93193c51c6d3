import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    public static short adCode = 1;
    public static boolean isVersion44 = adCode == 44;
    public static boolean isVersion45 = adCode == 45;
    private long startTime;
    public int keyStatePrev = 0;
    public int keyState = 0;
    public int animFrame2;
    private byte state;
    private int menuIndex;
    private int createIndex;
    private int scrollOffset;
    private Image arrowImage2;
    private Animation2[] armourParts;
    public Image backgroundImage2;
    public Image backgroundImage3;
    public Animation2 bodySprite;
    public Animation2 armourSprite;
    public Animation2 focusItem;
    private byte gender;
    private byte countIndex;
    private byte lengthOdd;
    private String nameInput;
    private byte connectState;
    private boolean connecting;
    private SocketClient connection; // network socket client
    private InputForm activeForm; // input form
    public mainMidlet midlet;
    public MailboxStore account;
    private static GameEngine engine;
    public long lastTick;
    private String accountName;
    private String password;
    private String recommendName;
    private String recommendPassword;
    private short selectedRoleId;
    private int pendingAction;
    private boolean connected = false;
    private String message;
    private boolean ready;
    private boolean editingAppearance;
    private byte randomSeed;
    public static boolean isLoadingAssets;
    public static boolean vibrateOn;
    public static boolean debugEnabled;
    private ServerEntry[] roles;
    private byte roleIndex;
    private String errorText;
    private byte[] payloadBytes;
    private int loadStep;
    private int dataType;
    private String deviceId;
    public int layerOffsetY;
    public boolean active = true;
    private StringBuffer logBuffer;
    private boolean readState;
    public boolean hidden;
    private long lastInputTime;
    private boolean creating = false; // in create

    public final synchronized void handleCommand(int i) {
        switch (i) {
            case 1:
            case 2:
                accountName = activeForm.accountField.getString();
                password = activeForm.passwordField.getString();
                if (accountName == null || password == null
                        || accountName.length() <= 0 || password.length() <= 0) {
                    Alert alert6 = new Alert("错误", "账号或者密码不能为空！", null,
                            AlertType.WARNING);
                    Display.getDisplay(midlet).setCurrent(alert6, activeForm);
                    break;
                }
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


                if (errCode == 0) {
                    if (GraphicsHelper.hasRequiredClasses()) {
                        deviceId = activeForm.captchaField.getString();
                    }
                    if (isVersion44) {
                        account.kind = 2;
                    }
                    startRegister();
                    activeForm = null;
                    lastInputTime = System.currentTimeMillis();
                    Display.getDisplay(midlet).setCurrent(this);
                } else {
                    Alert alert8 = new Alert("错误", GameData.messages[errCode - 1], null,
                            AlertType.WARNING);
                    Display.getDisplay(midlet).setCurrent(alert8, activeForm);
                }
                break;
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
                if (nameInput == null || nameInput.length() == 0 || nameInput.length() < 2) {
                    Alert alert2 = new Alert("错误", "名称不能为空,须为2-6个数字,字母或汉字",
                            null, AlertType.WARNING);
                    Display.getDisplay(midlet).setCurrent(alert2, activeForm);
                    break;
                }
                activeForm = null;
                int index;
                if (lengthOdd == 0) {
                    index = (countIndex << 1) - 1;
                } else {
                    index = countIndex << 1;
                }
                creating = true;
                sendRawRequest(nameInput, index, gender);
                Display.getDisplay(midlet).setCurrent(this);
                break;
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
                if (activeForm.formType == 22) {
                    String text = activeForm.accountField.getString();
                    GameEngine.sendString54(text);
                    activeForm = null;
                    Display.getDisplay(midlet).setCurrent(this);
                    return;
                }
                if (activeForm.formType == 23) {
                    String text = activeForm.accountField.getString();
                    GameEngine.sendString54b(text);
                    activeForm = null;
                    Display.getDisplay(midlet).setCurrent(this);
                    return;
                }
                if (activeForm.formType == 28) {
                    int value = activeForm.getAccountNumber();
                    activeForm = null;
                    Display.getDisplay(midlet).setCurrent(this);
                    if (value > 0) {
                        MailScreen mailScreen = engine.inventory;
                        int slot = value;
                        MailScreen screenRef = mailScreen;
                        GameEngine.sendText(slot, null);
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
                        GameEngine.sendText(-1, content);
                    }
                    return;
                }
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
                    engine.showMessage(value, null);
                    return;
                }
                if (activeForm.formType == 35) {
                    String text = activeForm.accountField.getString();
                    activeForm = null;
                    Display.getDisplay(midlet).setCurrent(this);
                    engine.showMessage(-1, text);
                    return;
                }
                if (activeForm.formType == 36) {
                    String text = activeForm.accountField.getString();
                    activeForm = null;
                    Display.getDisplay(midlet).setCurrent(this);
                    engine.inventory.onTextEntered(text);
                    return;
                }
                if (activeForm.formType == 37) {
                    String text = activeForm.accountField.getString();
                    activeForm = null;
                    Display.getDisplay(midlet).setCurrent(this);
                    GameEngine.sendNamed25(9, engine.selectedSlot, text);
                    engine.selectedSlot = -1;
                    return;
                }
                if (activeForm.formType == 38) {
                    String recipient = activeForm.accountField.getString();
                    String msg = activeForm.passwordField.getString();
                    engine.sendMessagePacket(recipient, msg);
                    activeForm = null;
                    Display.getDisplay(midlet).setCurrent(this);
                    return;
                }
                if (activeForm.formType == 39) {
                    String text3 = activeForm.accountField.getString();
                    if (text3.equals(GameEngine.getGameData().getLockPassword())) {
                        Gear gear = GameEngine.getGameData().getGear(engine.frameCount2);
                        gear.equipped = false;
                        GameEngine.sendNamedStatus(engine.frameCount2, text3);
                    } else {
                        handleMenuAction(0);
                        engine.setMessage("您输入的安全锁密码有误！");
                    }
                    Display.getDisplay(midlet).setCurrent(this);
                    return;
                }
                if (activeForm.formType == 40) {
                    String text2 = activeForm.accountField.getString();
                    if (text2.equals(GameEngine.getGameData().getLockPassword())) {
                        Pet pet = GameEngine.getGameData().getPet(engine.frameCount2);
                        pet.fighting = false;
                        GameEngine.sendNamed14(engine.frameCount2, text2);
                    } else {
                        handleMenuAction(0);
                        engine.setMessage("您输入的安全锁密码有误！");
                    }
                    Display.getDisplay(midlet).setCurrent(this);
                    return;
                }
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

    private void onRegisterReply(byte[] data) {
        int idx;
        int pos;
        int tmp;
        idx = 0;
        GraphicsHelper.printLine(">>>Recv reg :" + data[0]);
        idx++;
        if (data[0] == 0) {
            pos = idx;
            pos = GraphicsHelper.readShortLE(data, pos);
            idx++;
            idx++;
            message = GraphicsHelper.readString(data, idx, pos);
            idx += pos;
            tmp = data[idx++];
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
                    payloadBytes = new byte[pos];
                    System.arraycopy(data, idx, payloadBytes, 0, pos);
                } else if (dataType == 2) {
                    errorText = GraphicsHelper.readString(data, idx, pos);
                }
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
                    payloadBytes = new byte[pos];
                    System.arraycopy(data, idx, payloadBytes, 0, pos);
                } else if (dataType == 2) {
                    errorText = GraphicsHelper.readString(data, idx, pos);
                }
                pendingAction = 14;
            } else {
                pendingAction = 1;
            }
            disconnect();
        } else if (connectState == 0) {
            if (account.hasTitle()) {
                if (readState) {
                    state = 7;
                    scrollOffset = 0;
                    menuIndex = 0;
                } else {
                    requestServerWait();
                }
            } else {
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
            logBuffer = new StringBuffer().append(0).append("@").append(adCode).append(">S：");
            account.nextMark();
            account.setInfo(accountName, password, -1);
            return;
        }
        state = 1;
    }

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
            if (isVersion45) {
                state = 7;
            }
        }
        scrollOffset = 0;
        menuIndex = 0;
    }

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
            for (idx = 0; idx < roles.length; idx++) {
                if (tmpId == roles[idx].level) {
                    roleIndex = (byte) idx;
                    break;
                }
            }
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
                screen.randomSeed = (byte) GraphicsHelper.randomInt(15);
                screen.state = 14;
                Display.getDisplay(screen.midlet).setCurrent(screen);
                GraphicsHelper.printLine("beginLogin --- ");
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

    public static void dispatchCommand(int i) {
        engine.setCountdown(i);
    }
}
