import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

    public static short adCode = 1;
    public static boolean isVersion44 = adCode == 44;
    public static boolean isVersion45 = adCode == 45;
    private static String cachedText = "";
    private Thread gameThread;
    private boolean running = false;
    private long startTime;
    private boolean dirty = false;
    private int pendingStep = 0;
    public int keyStatePrev = 0;
    public int keyState = 0;
    private byte state;
    private int menuIndex;
    private int createIndex;
    private static byte nextState;
    private int scrollOffset;
    private Image imgtxt34;
    private Image imgtxtRole1;
    private Animation2[] roman;
    private Animation2[] font;
    private Animation2[] birds;
    public Image backgroundImage3;
    public Animation2 anmHoldDirection;
    private byte[] packetBuffer;
    private byte gender;
    private byte countIndex;
    private byte lengthOdd;
    private String nameInput;
    private SocketClient connection;
    private SocketClient netAux;
    boolean connected2;
    private InputForm activeForm;
    public mainMidlet midlet;
    public MailboxStore account;
    private static GameEngine engine;
    private String accountName;
    private String password;
    private String defaultAddress;
    private int pendingAction;
    private String message;
    private boolean busy;
    private int messageTimer;
    private String messageText;
    private boolean ready;
    private boolean flagBb;
    private boolean editingAppearance;
    private String serverName;
    private EffectSprite[] characters = null;
    private int characterCount = 0;
    public static byte gameMode;
    public static boolean isFullscreen;
    public static boolean isLoadingAssets;
    public static boolean vibrateOn;
    public static boolean helpOn;
    public static boolean debugFlagB;
    private byte byteBl;
    private ServerEntry[] roles;
    private byte roleIndex;
    public int actionCount;
    public boolean flagF;
    private byte byteBC = -1;
    private String lastState;
    private String receiverName;
    private StringBuffer logBuffer;
    public int countG;
    public boolean flagH;
    private boolean creating = false;

    private void updateMenuInput() {
        if (byteBC == 0) {
            byteBC = 1;
        }
        checkBottomButton();
        if (pendingAction > 0) {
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
        if (creating) {
            return;
        }
        int action = -1;
        for (int k = 0; k < 3; k++) {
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
                    state = 10;
                    menuIndex = byteBl;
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
                lengthOdd ^= 1;
                refreshLayout();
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
                refreshLayout();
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
            refreshLayout();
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
            refreshLayout();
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

    private void showMessage(String text) {
        busy = true;
        messageText = text;
        messageTimer = 0;
    }

    private void updateSlotSelect() {
        checkBottomButton();
        if (pendingAction == 12) {
            if (isScreenTapped() || (keyState & 0x20000) != 0 || (keyState & 0x10000) != 0 || (keyState & 0x40000) != 0) {
                pendingAction = -1;
                return;
            } else {
                return;
            }
        }
        if (busy) {
            return;
        }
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
                } else if (self.flagBb) {
                    self.stopLoop();
                    return;
                } else {
                    return;
                }
            }
            if ((self.keyState & 0x40000) != 0) {
                self.ready = false;
                if (self.flagBb) {
                    self.stopLoop();
                    return;
                }
                return;
            }
            return;
        }
        if (flagF) {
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
                    if (characters[menuIndex].toggled == 0) {
                        int id = characters[menuIndex].id;
                        GameScreen self = this;
                        GraphicsHelper.writeIntLE(self.packetBuffer, 0, id);
                        self.connection.dispatchPacket(118, self.packetBuffer, 4);
                        characters[menuIndex].toggled = 1;
                        characters[menuIndex].toggledTime = 168L;
                    } else {
                        int id = characters[menuIndex].id;
                        GameScreen self = this;
                        GraphicsHelper.writeIntLE(self.packetBuffer, 0, id);
                        self.connection.dispatchPacket(120, self.packetBuffer, 4);
                        characters[menuIndex].toggled = 0;
                        characters[menuIndex].toggledTime = 0L;
                    }
                    editingAppearance = false;
                    createIndex = 0;
                    return;
                } else {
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
                    byteBl = (byte) characterCount;
                    state = 6;
                    menuIndex = 0;
                    lengthOdd = 1;
                    countIndex = 1;
                    gender = 1;
                    if (roman == null) {
                        roman = new Animation2[10];
                        if (font == null) {
                            font = new Animation2[10];
                        }
                        for (int idx = 0; idx < 10; idx++) {
                            roman[idx] = new Animation2();
                            font[idx] = new Animation2();
                            if (idx < 5) {
                                roman[idx].loadFromResource(new StringBuffer().append("btmb").append(idx + 1).toString(), new StringBuffer().append("btmb").append(idx + 1).toString());
                                font[idx].loadFromResource(new StringBuffer().append("btmw").append(idx + 1).toString(), new StringBuffer().append("btmw").append(idx + 1).toString());
                            } else {
                                roman[idx].loadFromResource(new StringBuffer().append("btfb").append(idx - 4).toString(), new StringBuffer().append("btfb").append(idx - 4).toString());
                                font[idx].loadFromResource(new StringBuffer().append("btfw").append(idx - 4).toString(), new StringBuffer().append("btfw").append(idx - 4).toString());
                            }
                            roman[idx].setAction(2);
                            roman[idx].setLoop(false);
                            font[idx].setAction(2);
                            font[idx].setLoop(false);
                        }
                    }
                    if (birds == null) {
                        birds = new Animation2[10];
                        for (int idx = 0; idx < 10; idx++) {
                            String skillName = new StringBuffer().append("skill").append(4 * (idx / 2 + 1) - 1 + idx % 2).toString();
                            birds[idx] = new Animation2();
                            birds[idx].loadFromResource(skillName, skillName);
                            birds[idx].setEnabled(false);
                        }
                    }
                }
                for (int idx = 0; idx < characterCount; idx++) {
                    characters[idx].pendingAmount = 0;
                }
                return;
            } else if ((keyState & 0x40000) != 0) {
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
        SceneCache.current = null;
        ObjectSprite.sharedCount = 0;
        dirty = false;
        menuIndex = 0;
        if (engine != null) {
            engine.releaseResources();
        }
        engine = null;
        System.gc();
        loadResources(false);
        characters = null;
    }

    public static GameEngine getGameWorld() {
        return engine;
    }

    private void updateTitleMenu() {
        checkBottomButton();
        if (pendingAction > 0) {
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

}
