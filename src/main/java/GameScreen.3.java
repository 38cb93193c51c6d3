import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

    // ══════════════════════════════════════════════════════════════
    //  §1  Build Settings
    // ══════════════════════════════════════════════════════════════
    public static short adCode = 1;

    public static boolean isVersion44 = adCode == 44;
    public static boolean isVersion45 = adCode == 45;

    private static String emptyText = "";

    private static Font smallFont = Font.getFont(0, 0, 8);

    // ══════════════════════════════════════════════════════════════
    //  §2  Main State
    // ══════════════════════════════════════════════════════════════

    private boolean dirty = false;
    public int keyStatePrev = 0;
    public int animFrame2;
    private byte state;
    private int menuIndex;
    private int createIndex;
    private int scrollOffset;

    private Image backgroundImage;
    private Image imageLogo;
    private Image imageAux;
    private Image progressBarImage;
    private Image titleImage;
    private Image barImage;
    private Image barSelImage;
    private Image barConfirmImage;
    private Image arrowImage2;
    private Image[] headImages;
    private Image coverSelImage;
    private Image imageDialog;
    private Image cinfoImage;
    private Animation2[] blackButtons;
    private Animation2[] armourParts;
    private Animation2[] skillButtons;
    private Image imageBanner;
    public Animation2 focusItem;

    private byte[] packetBuffer;
    private byte gender;
    private byte countIndex;
    private byte lengthOdd;
    private int frameDelay;

    private long lastFrameTime = 0L;

    private SocketClient connection;
    private SocketClient netAux;

    public mainMidlet midlet;
    public MailboxStore account;
    private static GameEngine engine;

    // ── Account / Role ──
    private String accountName;
    private String password;
    private String defaultAddress;
    private short selectedRoleId;
    public int[] stats = new int[18];

    // ── Dialog / Message ──
    private int pendingAction;
    private String message;
    private String extraText;
    private boolean busy;
    private boolean ready;
    private boolean announcementOn;
    private boolean editingAppearance;

    // ── Appearance ──
    private Avatar avatar;

    private String serverName;

    // ── Character Selection ──
    private EffectSprite[] characters = null;
    private int characterCount = 0;

    // ── Timers ──
    private long startMillis;

    // ── Flags ──
    public static boolean isLoadingAssets;
    public static boolean vibrateOn;
    public static boolean debugFlagA;
    public static boolean debugFlagB;
    public static boolean debugFlagC;
    private byte selectedSlot;

    private ServerEntry[] roles;
    private byte roleIndex;

    private Image coverFontImage;
    private String errorText;

    private byte[] verifyData;

    private int loadStep;
    private int dataType;

    public int layerOffsetX;
    public boolean active;

    private byte logState = -1;

    // ── Network String Buffers ──
    private String lastState;
    private StringBuffer logBuffer;
    private byte loginStage;

    // ── Misc Flags ──
    public boolean touchActive;
    private long lastInputTime;
    private boolean creating = false;

    // ══════════════════════════════════════════════════════════════
    //  §5  Message Dispatcher
    // ══════════════════════════════════════════════════════════════

    /**
     * Central message dispatcher. Routes incoming server packets to the correct
     * handler based on the message type.
     */
    public final synchronized void dispatchMessage(int type, byte[] data, int length) {
        switch (type) {
        case 1:
            if (data[0] == 0) {
                if (data[1] == 0) {
                    state = 5;
                    pendingAction = 3;
                } else if (data[1] == 2) {
                    state = 5;
                    pendingAction = 4;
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

                menuIndex = 0;

                for (int i = 0; i < roles.length; ++i) {
                    if (selectedRoleId == roles[i].id) {
                        roleIndex = (byte) i;
                        break;
                    }
                }

                GraphicsHelper.printLine("net stop  : 5");
                connection.disconnect();
                connection = null;
                break;
            }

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
                account.setInfo(accountName, password, roles[roleIndex].id);
                pendingAction = 0;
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
                        String resourceName = (new StringBuffer()).append("skill").append(4 * (i / 2 + 1) - 1 + i % 2).toString();
                        skillButtons[i] = new Animation2();
                        skillButtons[i].loadFromResource(resourceName, resourceName);
                        skillButtons[i].setEnabled(false);
                    }
                }
            } else {
                account.setInfo(accountName, password, roles[roleIndex].id);
                account.load();
                int offset = 1;
                // skip four bytes
                offset += 4;
                characters = null;
                characterCount = data[offset++];
                characters = new EffectSprite[6];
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
                        characters[i].timeType = data[offset++];
                        characters[i].remainingHours = GraphicsHelper.readIntLE(data, offset) / 3600;
                        offset += 4;
                        characters[i].lifeCount = 8;
                        characters[i].refresh();
                    }
                }

                if (characterCount > 0) {
                    characters[0].setPosition(8, 16);
                }

                state = 10;
                menuIndex = 0;
                scrollOffset = 0;
                dirty = true;
            }
            break;
        case 2:
            onRegisterReply(data);
            break;
        case 3:
            if (data[0] == 1) {
                int code = GraphicsHelper.readIntLE(data, 2);
                logState = -1;
                showMessage("读取数据中...");
                sendRegisterInfo(code);
            } else {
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

            creating = false;
            break;

        case 4:
            busy = false;
            if (data[0] == 0) {
                pendingAction = 12;
                message = GraphicsHelper.readString(data, 3, GraphicsHelper.readShortLE(data, 1));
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
                lastInputTime = 0L;
                touchActive = false;
                System.gc();
                disconnect();
                engine = new GameEngine(this);
                state = 25;
                GameEngine.sendByteInt145((byte) 19, 0);
                GameEngine.sendByteInt145((byte) 20, 0);
                GameEngine.sendByteInt145((byte) 25, 0);
                GameEngine.sendByteInt145((byte) 22, 0);
                GameEngine.sendPair146((byte) 90, (byte) 1);
                engine.applySaveData(data);
                lastFrameTime = System.currentTimeMillis();
                checkTopButton();
            }
            break;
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
            avatar.init(avatarData, 144);
            textLength = GraphicsHelper.readShortLE(data, offset);
            offset += 2;
            serverName = GraphicsHelper.readString(data, offset, textLength);
            break;
        case 102:
            frameDelay = GraphicsHelper.readIntLE(data, 0);
            break;
        case 103:
            onServerList(data);
            break;
        case 118:
            if (data[0] == 0) {
                pendingAction = 12;
                message = GraphicsHelper.readString(data, 3, GraphicsHelper.readShortLE(data, 1));
            } else {
                pendingAction = 12;
                message = "您的角色将在7天后删除，7天内可取消删除角色。";
            }
            break;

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
                roles[roleIndex].status = GraphicsHelper.readShortLE(data, position);
                position += 2;
                roles[roleIndex].id = (byte) GraphicsHelper.readShortLE(data, position);
                position += 2;
                fieldLength = GraphicsHelper.readShortLE(data, position);
                position += 2;
                roles[roleIndex].address = GraphicsHelper.readString(data, position, fieldLength);
                account.nextMark();
                account.setInfo(accountName, password, roles[roleIndex].id);
                startConnect();
                loginStage = 2;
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
        case 166:
            int verifyOffset = GraphicsHelper.readShortLE(data, 0) + 2;
            loadStep = GraphicsHelper.readIntLE(data, verifyOffset);
            verifyOffset += 4;
            dataType = data[verifyOffset];
            short verifyLength = GraphicsHelper.readShortLE(data, 0);
            if (dataType == 1 || dataType == 3) {
                verifyData = new byte[verifyLength];
                System.arraycopy(data, 2, verifyData, 0, verifyLength);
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
        short roleId = roles[roleIndex].id;
        packetBuffer[0] = (byte) (roleId >> 8);
        packetBuffer[1] = (byte) roleId;
        GraphicsHelper.printLine((new StringBuffer()).append("*---- ").append(packetBuffer[0]).append(",").append(packetBuffer[1]).toString());
        connection.sendRaw(packetBuffer, 2);
    }

}
