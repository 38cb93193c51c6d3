import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private boolean dirty = false;
    private int spare = 0;
    public static short adCode = 1;
    public static boolean isVersion44;
    public static boolean isVersion45;
    public int keyStatePrev = 0;
    public int keyState = 0;
    public int animFrame2;
    private byte state;
    private int menuIndex;
    private int createIndex;
    private byte gender;
    private byte lengthOdd;
    private byte countIndex;
    private int scrollOffset;
    private static String accountNameCache = "";
    private Image frameImage;
    private Image titleImage;
    private Image arrowImage;
    private Image barSelImage;
    private Image barConfirmImage;
    private Image arrowImage2;
    private Image[] headImages;
    private Image chestImage;
    private Image imageDialog;
    private Image cinfoImage;
    private Animation2[] blackButtons;
    private Animation2[] armourParts;
    private Animation2[] skillButtons;
    private Image imageBanner;
    public Image backgroundImage3;
    public Animation2 bodySprite;
    private byte[] packetBuffer;
    private SocketClient connection;
    private SocketClient netAux;
    private InputForm activeForm;
    private static GameEngine engine;
    public mainMidlet midlet;
    public MailboxStore account;
    public long lastTick;
    private String accountName;
    private String password;
    public int[] stats = new int[18];
    private int pendingAction;
    private String message;
    private int messageTimer;
    private boolean ready;
    private boolean editingAppearance;
    private int hour;
    private int minute;
    private long startMillis;
    public static byte gameMode;
    public static boolean isFullscreen;
    public static boolean isLoadingAssets;
    public static boolean vibrateOn;
    private ServerEntry[] roles;
    private byte roleIndex;
    public int actionCount;
    public int countG;
    private boolean creating = false;
    private int animTick = 0;
    private int chestFrame = 0;
    private Image tempImage;
    private static int lastMenuA;
    private static int lastMenuB;
    private static int hitCount;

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
                this.account.selectedOption = (byte) this.createIndex;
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
                    this.requestSelectServer(this.roles[this.roleIndex].id);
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
                this.activeForm.setText(this.accountName);
                Display.getDisplay(this.midlet).setCurrent(this.activeForm);
            } else if (this.menuIndex == 1) {
                this.activeForm = new InputForm(this, 4);
                this.activeForm.setText(this.password);
                Display.getDisplay(this.midlet).setCurrent(this.activeForm);
            } else if (this.menuIndex == 2) {
                GraphicsHelper.printLine("---2");
                this.editingAppearance = true;
                this.createIndex = this.account.selectedOption;
            } else if (this.menuIndex == 3) {
                if (this.account.hasTitle()) {
                    if (this.validateLogin()) {
                        this.requestSelectServer(this.roles[this.roleIndex].id);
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

    private static void drawTextPanel(Graphics graphics, String text) {
        graphics.setColor(136, 91, 15);
        graphics.drawRect(25, 30, 190, 260);
        graphics.setColor(0xFDE5AE);
        graphics.fillRect(26, 31, 189, 259);
        graphics.setColor(0);
        GraphicsHelper.drawWrappedText(graphics, text, 27, 32, 184, 0, 0);
    }

    private void drawInfoPanel(Graphics graphics) {
        graphics.setColor(136, 91, 15);
        graphics.drawRect(25, 30, 190, 260);
        graphics.setColor(0xFDE5AE);
        graphics.fillRect(26, 31, 189, 259);
        graphics.setColor(0);
        GraphicsHelper.drawWrappedText(graphics, GameData.messages[this.pendingAction - 1], 27, 32, 190, 0, 0);
    }

    private void drawTopFrame(Graphics graphics, int y) {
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
                this.blackButtons[bodyIndex].load(new StringBuffer().append("btmb").append(bodyIndex + 1).toString(),
                        new StringBuffer().append("btmb").append(bodyIndex + 1).toString());
                this.armourParts[bodyIndex].load(new StringBuffer().append("btmw").append(bodyIndex + 1).toString(),
                        new StringBuffer().append("btmw").append(bodyIndex + 1).toString());
            } else {
                this.blackButtons[bodyIndex].load(new StringBuffer().append("btfb").append(bodyIndex - 4).toString(),
                        new StringBuffer().append("btfb").append(bodyIndex - 4).toString());
                this.armourParts[bodyIndex].load(new StringBuffer().append("btfw").append(bodyIndex - 4).toString(),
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
            this.skillButtons[skillIndex].load(skillName, skillName);
            this.skillButtons[skillIndex].setEnabled(false);
        }
        this.blackButtons[bodyIndex].draw(graphics, 217, 126, 0);
        this.armourParts[bodyIndex].draw(graphics, 217, 126, 0);
        if (!this.skillButtons[skillIndex].isFinished()) {
            this.skillButtons[skillIndex].draw(graphics, 162, 126, 0);
        }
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

    public static void sendRequest(int first, String text, boolean firstFlag, int second, boolean secondFlag, int third) {
        GameScreen.engine.inventory.request(first, text, firstFlag, second, secondFlag, third);
    }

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

    public final void drawChestTimer(Graphics graphics) {
        if (this.chestImage == null) {
            this.chestImage = GraphicsHelper.loadImage("/res/pic/chest.png");
        }
        int remaining = GameEngine.getGameData().chestMinutes * 60 - (int) ((System.currentTimeMillis() - GameEngine.getGameData().chestStartTime) / 1000L);
        int mins = remaining / 60;
        int secs = remaining % 60;
        if (mins <= 0) {
            mins = 0;
        }
        if (secs <= 0) {
            secs = 0;
        }
        String time = new StringBuffer().append(mins < 10 ? "0" : "").append(mins).append(":").append(secs < 10 ? "0" : "").append(secs).toString();
        if (GameEngine.getGameData().chestMinutes != 0) {
            if (this.tempImage == null) {
                this.tempImage = GraphicsHelper.createSolidImage(GraphicsHelper.stringWidth(time), GraphicsHelper.fontHeight() + 2, 0, 0, 0, 180);
            }
            graphics.drawImage(this.tempImage, 240 - GraphicsHelper.stringWidth(time), 102, 20);
            graphics.setColor(0xFFFFFF);
            if (GameEngine.getGameData().chestReady) {
                graphics.drawString("\u63099\u952e", 240, 102, 24);
            } else if (GameScreen.engine.menu == null) {
                graphics.drawString(time, 240, 102, 24);
            }
            if (GameEngine.getGameData().chestReady && GameScreen.engine.menu == null) {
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

    protected final void pointerPressed(int x, int y) {
        GraphicsHelper.printLine(new StringBuffer().append("[Pressed] px = ").append(x).append(" py = ").append(y).toString());
    }

    protected final void pointerDragged(int x, int y) {
    }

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
            this.keyState = 131072;
        }
        if (GameScreen.isPointerIn(rightX, y, width, height, false)) {
            this.keyState = 262144;
        }
    }

    public static boolean isScreenTapped() {
        if (GameScreen.isPointerIn(0, 0, 240, 320, false)) {
            return true;
        }
        return false;
    }

    static SocketClient getNetIn(GameScreen screen) {
        return screen.netAux;
    }

    static {
        isVersion44 = GameScreen.adCode == 44;
        isVersion45 = GameScreen.adCode == 45;
        GameScreen.lastMenuA = -1;
        GameScreen.lastMenuB = -1;
        GameScreen.hitCount = 0;
    }
}
