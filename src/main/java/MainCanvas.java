import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class MainCanvas extends GameCanvas implements Runnable {
    public static short adCode = (short) 1;
    private static boolean isVersion3 = adCode == (short) 3;
    public static boolean isVersion44 = adCode == (short) 44;
    private static final String[] classNames = new String[]{"当乐账号", "乐乐号", "魔道账号"};
    public static boolean isVersion45 = adCode == (short) 45;
    private static Font smallFont = Font.getFont(0, 0, 8);
    private static GameEngine engine;
    private static byte errorCount;
    private byte state;
    public int animFrame2;
    private int pendingAction;
    public int actionCount;
    private int menuIndex;
    private boolean editingAppearance;
    boolean connected2;
    private byte roleIndex;
    private byte randomSeed;
    private String roomEndMessage;
    private boolean connected;
    private int scrollOffset;
    private boolean ready;
    public AccountInfo account;
    private ServerInfo[] roles;
    private boolean splashShown;
    private int createIndex;
    private String accountName;
    private String password;
    private Image titleImage;
    private Image barImage;
    private Image coverSelImage;
    public Image backgroundImage3;
    public Image overlayImage;
    private Image frameImage;
    private Image arrowImage2;
    private Image backgroundImage;
    private Image imageLogo;
    private Image imageAux;
    private Image coverFontImage;
    private int errorKind;
    private Image progressBarImage;
    private int animFrame;
    public SpriteData bodySprite;
    public int keyState = 0;
    public int keyStatePrev = 0;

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
                n4 = 171 + 30 * this.menuIndex;
                DrawUtil.drawImageRegion(graphics, this.backgroundImage, 0, 0, 240, 320, 0, 0);
                if (isVersion3) {
                    graphics.drawImage(this.coverSelImage, 116, n4 - 6, 0);
                    n5 = 169;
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
                            DrawUtil.drawImageRegion(graphics, this.imageAux, 0, n7 * 19, 75, 19, 140, n5);
                        } else {
                            DrawUtil.drawImageRegion(graphics, this.imageLogo, 0, n7 * 19, 75, 19, 140, n5);
                        }
                        n5 += 30;
                    }
                } else if (isVersion45) {
                    graphics.drawImage(this.coverSelImage, 116, n4 - 6, 0);
                    n5 = 169;
                    for (n3 = 0; n3 < 3; ++n3) {
                        if (n3 == this.menuIndex) {
                            DrawUtil.drawImageRegion(graphics, this.imageAux, 0, (n3 * 2 + 1) * 19, 75, 19, 140, n5);
                        } else {
                            DrawUtil.drawImageRegion(graphics, this.imageLogo, 0, (n3 * 2 + 1) * 19, 75, 19, 140, n5);
                        }
                        n5 += 30;
                    }
                } else {
                    graphics.drawImage(this.coverSelImage, 116, n4 - 6, 0);
                    n5 = 169;
                    n3 = GameEngine.paused ? 6 : 5;
                    for (int i = 0; i < n3; ++i) {
                        if (i < 5) {
                            if (i == this.menuIndex) {
                                DrawUtil.drawImageRegion(graphics, this.imageAux, 0, (i + 1) * 19, 75, 19, 140, n5);
                            } else {
                                DrawUtil.drawImageRegion(graphics, this.imageLogo, 0, (i + 1) * 19, 75, 19, 140, n5);
                            }
                        } else if (i == this.menuIndex) {
                            DrawUtil.drawImageRegion(graphics, this.imageAux, 0, 19, 75, 19, 140, n5);
                        } else {
                            DrawUtil.drawImageRegion(graphics, this.imageLogo, 0, 19, 75, 19, 140, n5);
                        }
                        n5 += 30;
                    }
                }
                graphics.setColor(16777215);
                graphics.drawString("3.00版", 240, 0, 24);
                if (this.pendingAction > 0) {
                    if (this.pendingAction == 2) {
                        DrawUtil.drawDialog(graphics, this.createIndex);
                        break;
                    }
                    if (this.pendingAction == 17) {
                        // Message box at least three lines high, centred vertically
                        n2 = (DrawUtil.countWrappedLines(this.roomEndMessage, 184) < 3 ? 3 : DrawUtil.countWrappedLines(this.roomEndMessage, 184) + 1) * DrawUtil.fontHeight();
                        n3 = 320 - n2 >> 1;
                        graphics.setColor(9397533);
                        graphics.drawRect(25, n3, 190, n2);
                        graphics.setColor(16773844);
                        graphics.fillRect(26, 1 + n3, 189, n2 - 1);
                        n3 += 2;
                        if ((n = DrawUtil.stringWidth(this.roomEndMessage)) > 240) {
                            DrawUtil.drawWrappedText(graphics, this.roomEndMessage, 28, n3 + (DrawUtil.fontHeight() >> 1), 184, 0, 0);
                            break;
                        }
                        graphics.setColor(0);
                        graphics.drawString(this.roomEndMessage, 240 - n >> 1, n3 + (n2 - DrawUtil.fontHeight() >> 1), 0);
                        break;
                    }
                    if (this.pendingAction == 18) {
                        DrawUtil.drawDialog(graphics, this.createIndex);
                        break;
                    }
                    if (this.roomEndMessage == null) {
                        this.drawInfoPanel(graphics);
                        break;
                    }
                    drawTextPanel(graphics, this.roomEndMessage);
                }
                break;
            }
            case 2: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                graphics.setColor(255, 255, 255);
                n4 = 0;
                if (this.errorKind == 1) {
                    graphics.drawString("Q:不能登陆游戏怎么办？", 10, 10, 20);
                    DrawUtil.drawWrappedText(graphics, "2、检查您下载的版本是不是您手机的专用版本", 10, DrawUtil.drawWrappedText(graphics, "1、检查您是否下载了最新版本的江湖客户端", 10, DrawUtil.drawWrappedText(graphics, "A:不能登陆游戏怎么办？解决的方法有以下几个：", 10, 10 + (DrawUtil.fontHeight() + 2), 220, 16777215, 0) + (DrawUtil.fontHeight() + 2), 220, 16777215, 0) + (DrawUtil.fontHeight() + 2), 220, 16777215, 0);
                    DrawUtil.fontHeight();
                    break;
                }
                graphics.drawString("更多信息请至help.example查询", 10, n4 + DrawUtil.drawWrappedText(graphics, "4、诺基亚系列手机请确保手机设置了接入点，具体设置方法请至help.example查询", 10, n4 + DrawUtil.drawWrappedText(graphics, "3、可能是手机所在地的当地网络问题，无法连入网络，这个问题暂时较难解决，如果您周围的朋友也无法登录，一般都是这个问题。", 10, 10, 220, 16777215, 0) + DrawUtil.fontHeight() + 2, 220, 16777215, 0) + DrawUtil.fontHeight() + 2, 20);
                break;
            }
            case 3: {
                this.drawAboutScreen(graphics);
                break;
            }
            case 4: {
                graphics.setColor(2498851);
                graphics.fillRect(0, 0, 240, 320);
                this.drawTopFrame(graphics, 0);
                DrawUtil.drawImageRegion(graphics, this.titleImage, 72, 58, 49, 13, 96, 4);
                this.drawTiledFrame(graphics, 2, 22, 236, 134);
                this.drawTiledFrame(graphics, 2, 158, 236, 146);
                if (this.menuIndex < 2) {
                    DrawUtil.drawImageRegion(graphics, this.barImage, 26, 0, 142, 26, 82, 41 + this.menuIndex * 40);
                } else {
                    DrawUtil.drawImageRegion(graphics, this.barImage, 26, 0, 142, 26, 49, 41 + this.menuIndex * 40);
                }
                DrawUtil.drawImageRegion(graphics, this.titleImage, 25, 50, 47, 11, 21, 49);
                drawBorder(graphics, 81, 40, 144, 28);
                graphics.setColor(0);
                if (this.accountName != null) {
                    graphics.drawString(this.accountName, 87, 40 + (28 - DrawUtil.fontHeight()) / 2, 20);
                }
                DrawUtil.drawImageRegion(graphics, this.titleImage, 25, 61, 47, 11, 21, 89);
                drawBorder(graphics, 81, 80, 144, 28);
                graphics.setColor(0);
                if (this.password != null) {
                    graphics.drawString(this.password, 87, 80 + (28 - DrawUtil.fontHeight()) / 2, 20);
                }
                drawBorder(graphics, 48, 120, 144, 28);
                graphics.setColor(0);
                graphics.drawString("确认注册", 240 - DrawUtil.stringWidth("提交注册") >> 1, 122, 20);
                if (this.menuIndex == 0 && this.accountName == null || this.menuIndex == 1 && this.password == null) {
                    if (DrawUtil.stringWidth(errorMessages[this.menuIndex]) < 144) {
                        graphics.drawString(errorMessages[this.menuIndex], 157, 40 + 40 * this.menuIndex + 7, 17);
                    } else {
                        DrawUtil.drawScrollingText1(graphics, errorMessages[this.menuIndex], 88, 40 + 40 * this.menuIndex + 7, 132, 5, 0);
                    }
                }
                graphics.setColor(0);
                n4 = 162;
                for (n2 = 0; n2 < registerTips.length; ++n2) {
                    n4 += DrawUtil.fontHeight() * DrawUtil.drawWrappedText(graphics, registerTips[n2], 6, n4, 226, 0, 0);
                }
                DrawUtil.drawImageRegion(graphics, this.frameImage, 0, 32, 48, 16, 0, 304);
                DrawUtil.drawImageRegion(graphics, this.frameImage, 0, 48, 48, 16, 192, 304);
                DrawUtil.drawImageRegion(graphics, this.arrowImage2, 0, 77, 24, 11, 12, 306);
                DrawUtil.drawImageRegion(graphics, this.arrowImage2, 0, 33, 24, 11, 204, 306);
                if (this.pendingAction <= 0) break;
                drawTextPanel(graphics, this.roomEndMessage);
                break;
            }
            case 5: {
                if (isVersion44) {
                    graphics.setColor(2498851);
                    graphics.fillRect(0, 0, 240, 320);
                    this.drawTopFrame(graphics, 0);
                    DrawUtil.drawImageRegion(graphics, this.titleImage, 72, 71, 49, 13, 96, 4);
                    this.drawTiledFrame(graphics, 2, 22, 236, 248);
                    this.drawTiledFrame(graphics, 2, 272, 236, 32);
                    if (this.menuIndex < 2) {
                        DrawUtil.drawImageRegion(graphics, this.barImage, 26, 0, 142, 26, 82, 48 + this.menuIndex * 35);
                    } else {
                        DrawUtil.drawImageRegion(graphics, this.barImage, 26, 0, 142, 26, 22, 48 + this.menuIndex * 35);
                        DrawUtil.drawImageRegion(graphics, this.barImage, 28, 0, 142, 26, 84, 48 + this.menuIndex * 35);
                    }
                    DrawUtil.drawImageRegion(graphics, this.titleImage, 25, 50, 47, 11, 21, 56);
                    drawBorder(graphics, 81, 47, 144, 28);
                    graphics.setColor(0);
                    if (this.accountName != null) {
                        if (DrawUtil.stringWidth(this.accountName) > 142) {
                            DrawUtil.drawScrollingText2(graphics, this.accountName, 87, 48 + (28 - DrawUtil.fontHeight()) / 2, 144, 5, 0);
                        } else {
                            graphics.drawString(this.accountName, 87, 48 + (28 - DrawUtil.fontHeight()) / 2, 20);
                        }
                    }
                    DrawUtil.drawImageRegion(graphics, this.titleImage, 25, 61, 47, 11, 21, 91);
                    drawBorder(graphics, 81, 82, 144, 28);
                    drawBorder(graphics, 21, 117, 204, 28);
                    drawBorder(graphics, 21, 152, 204, 28);
                    drawBorder(graphics, 21, 187, 204, 28);
                    drawBorder(graphics, 21, 222, 204, 28);
                    graphics.setColor(0);
                    if (this.password != null) {
                        graphics.drawString(this.password, 87, 82 + (28 - DrawUtil.fontHeight()) / 2, 20);
                    }
                    graphics.drawString("账号类型:" + classNames[this.account.kind], 25, 117 + (28 - DrawUtil.fontHeight()) / 2, 20);
                    graphics.drawString("上次登陆:" + (this.account.hasTitle() ? this.roles[this.roleIndex].name : ""), 25, 152 + (28 - DrawUtil.fontHeight()) / 2, 20);
                    graphics.drawString("切换其它服务器", 25, 187 + (28 - DrawUtil.fontHeight()) / 2, 20);
                    graphics.drawString("注册账号", 25, 222 + (28 - DrawUtil.fontHeight()) / 2, 20);
                    if (this.menuIndex < 2) {
                        DrawUtil.drawScrollingText1(graphics, errorMessages[this.menuIndex + 5], 6, 272 + (32 - DrawUtil.fontHeight()) / 2, 228, 5, 0);
                    }
                    if (this.pendingAction > 0) {
                        this.drawInfoPanel(graphics);
                    }
                    DrawUtil.drawImageRegion(graphics, this.frameImage, 0, 32, 48, 16, 0, 304);
                    DrawUtil.drawImageRegion(graphics, this.frameImage, 0, 48, 48, 16, 192, 304);
                    DrawUtil.drawImageRegion(graphics, this.arrowImage2, 0, 165, 24, 11, 12, 306);
                    DrawUtil.drawImageRegion(graphics, this.arrowImage2, 0, 33, 24, 11, 204, 306);
                    if (!this.editingAppearance) break;
                    // Account type chooser, at least 54 pixels wide
                    n3 = (n2 = DrawUtil.stringWidth("四个汉字")) + 2;
                    if (n3 < 54) {
                        n3 = 54;
                    }
                    n = 3 * (DrawUtil.fontHeight() + 4) + 1;
                    n5 = 240 - n3 >> 1;
                    n4 = 320 - n >> 1;
                    graphics.setColor(136, 103, 49);
                    graphics.drawRect(n5, n4, n3, n);
                    graphics.setColor(16639406);
                    graphics.fillRect(n5 + 1, n4 + 1, n3 - 1, n - 1);
                    graphics.setColor(216, 146, 9);
                    graphics.fillRect(n5 + 1, n4 + 1 + this.createIndex * (DrawUtil.fontHeight() + 4), n3 - 1, DrawUtil.fontHeight() + 4);
                    graphics.setColor(0);
                    n4 += 2;
                    n5 += (n3 - n2) / 2;
                    graphics.drawString(classNames[0], n5, n4, 20);
                    graphics.drawString(classNames[1], n5, n4 += DrawUtil.fontHeight() + 4, 20);
                    graphics.drawString(classNames[2], n5, n4 += DrawUtil.fontHeight() + 4, 20);
                    DrawUtil.fontHeight();
                    break;
                }
                graphics.setColor(2498851);
                graphics.fillRect(0, 0, 240, 320);
                this.drawTopFrame(graphics, 0);
                DrawUtil.drawImageRegion(graphics, this.titleImage, 72, 71, 49, 13, 96, 4);
                this.drawTiledFrame(graphics, 2, 22, 236, 248);
                this.drawTiledFrame(graphics, 2, 272, 236, 32);
                if (this.menuIndex < 2) {
                    DrawUtil.drawImageRegion(graphics, this.barImage, 26, 0, 142, 26, 82, 48 + this.menuIndex * 45);
                } else {
                    DrawUtil.drawImageRegion(graphics, this.barImage, 26, 0, 142, 26, 22, 48 + this.menuIndex * 45);
                    DrawUtil.drawImageRegion(graphics, this.barImage, 28, 0, 142, 26, 84, 48 + this.menuIndex * 45);
                }
                DrawUtil.drawImageRegion(graphics, this.titleImage, 25, 50, 47, 11, 21, 56);
                drawBorder(graphics, 81, 47, 144, 28);
                graphics.setColor(0);
                if (this.accountName != null) {
                    if (DrawUtil.stringWidth(this.accountName) > 142) {
                        DrawUtil.drawScrollingText2(graphics, this.accountName, 87, 48 + (28 - DrawUtil.fontHeight()) / 2, 144, 5, 0);
                    } else {
                        graphics.drawString(this.accountName, 87, 48 + (28 - DrawUtil.fontHeight()) / 2, 20);
                    }
                }
                DrawUtil.drawImageRegion(graphics, this.titleImage, 25, 61, 47, 11, 21, 101);
                drawBorder(graphics, 81, 92, 144, 28);
                drawBorder(graphics, 21, 137, 204, 28);
                drawBorder(graphics, 21, 182, 204, 28);
                drawBorder(graphics, 21, 227, 204, 28);
                graphics.setColor(0);
                if (this.password != null) {
                    graphics.drawString(this.password, 87, 92 + (28 - DrawUtil.fontHeight()) / 2, 20);
                }
                String string = "上次登陆:";
                n3 = DrawUtil.stringWidth(string);
                graphics.drawString(string, 25, 137 + (28 - DrawUtil.fontHeight()) / 2, 20);
                String string2 = string = this.account.hasTitle() ? this.roles[this.roleIndex].name : "";
                if (DrawUtil.stringWidth(string2) > 202 - n3) {
                    DrawUtil.drawScrollingText2(graphics, string2, 24 + n3, 137 + (28 - DrawUtil.fontHeight()) / 2, 198 - n3, 3, 0);
                } else {
                    graphics.drawString(string2, 25 + n3, 137 + (28 - DrawUtil.fontHeight()) / 2, 20);
                }
                graphics.drawString("切换其它服务器", 25, 182 + (28 - DrawUtil.fontHeight()) / 2, 20);
                graphics.drawString("注册账号", 25, 227 + (28 - DrawUtil.fontHeight()) / 2, 20);
                if (this.menuIndex < 2) {
                    DrawUtil.drawScrollingText1(graphics, errorMessages[this.menuIndex + 5], 6, 272 + (32 - DrawUtil.fontHeight()) / 2, 228, 5, 0);
                }
                if (this.pendingAction > 0) {
                    this.drawInfoPanel(graphics);
                }
                DrawUtil.drawImageRegion(graphics, this.frameImage, 0, 32, 48, 16, 0, 304);
                DrawUtil.drawImageRegion(graphics, this.frameImage, 0, 48, 48, 16, 192, 304);
                DrawUtil.drawImageRegion(graphics, this.arrowImage2, 0, 165, 24, 11, 12, 306);
                DrawUtil.drawImageRegion(graphics, this.arrowImage2, 0, 33, 24, 11, 204, 306);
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
                DrawUtil.drawImageRegion(graphics, this.titleImage, 25, 0, 49, 13, 96, 4);
                this.drawTiledFrame(graphics, 2, 22, 236, 248);
                this.drawTiledFrame(graphics, 2, 272, 236, 32);
                graphics.setColor(227, 184, 105);
                n4 = 83;
                for (n2 = 0; n2 < 8; ++n2) {
                    graphics.drawLine(16, n4, 224, n4);
                    n4 += 26;
                }
                graphics.setColor(216, 146, 9);
                graphics.fillRect(4, 84 + 26 * (this.menuIndex - this.scrollOffset) - DrawUtil.fontHeight() - 2, 232, DrawUtil.fontHeight() + 2);
                n5 = 83 - DrawUtil.fontHeight();
                graphics.setColor(0);
                // At most eight entries are visible from the scroll offset on
                for (n2 = this.scrollOffset; n2 < this.roles.length && n2 <= this.scrollOffset + 7; ++n2) {
                    graphics.drawString(this.roles[n2].name, 16, n5, 20);
                    n5 += 26;
                }
                graphics.setColor(0);
                graphics.drawString("欢迎来到魔与道的梦幻世界!", 10, 272 + (32 - DrawUtil.fontHeight()) / 2, 20);
                DrawUtil.drawImageRegion(graphics, this.frameImage, 0, 32, 48, 16, 0, 304);
                DrawUtil.drawImageRegion(graphics, this.frameImage, 0, 48, 48, 16, 192, 304);
                DrawUtil.drawImageRegion(graphics, this.arrowImage2, 0, 0, 24, 11, 12, 306);
                DrawUtil.drawImageRegion(graphics, this.arrowImage2, 0, 33, 24, 11, 204, 306);
                this.drawLeftArrow(graphics, 78, 306);
                this.drawRightArrow(graphics, 146, 306);
                break;
            }
            case 10: {
                this.drawCharacterSelect(graphics);
                break;
            }
            case 12:
            case 14:
            case 16:
            case 18: {
                this.drawConnectStatus(graphics);
                break;
            }
            case 15: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                DrawUtil.drawImageRegion(graphics, this.progressBarImage, 0, 0, 186, 7, 27, 253);
                DrawUtil.drawWrappedText(graphics, "小窍门：" + GameText.tips[this.randomSeed], 17, 68, 202, 16777215, 20);
                if (++this.animFrame == 174) {
                    this.animFrame = 0;
                }
                DrawUtil.drawImageRegion(graphics, this.progressBarImage, 6, 10, this.animFrame, 4, 33, 255);
                String string = !this.connected ? "连接中..." : "数据读取中...";
                graphics.setColor(16777215);
                graphics.drawString(string, (240 - DrawUtil.stringWidth(string)) / 2, 254 - DrawUtil.fontHeight() - 2, 20);
                break;
            }
            case 19: {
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
            for (n3 = 0; n3 < 15; ++n3) {
                graphics.drawImage(GameEngine.logoImage, 0, n4, 20);
                n4 += 22;
            }
            graphics.setColor(9397533);
            graphics.drawRect(1, 105, 238, 110);
            graphics.setColor(16773844);
            graphics.fillRect(2, 106, 237, 109);
            String string = errorCount < 3 ? "您的程序出现未知异常，选择自动重连，可以快速帮您重新连接。" : "检测到您的版本频繁出现程序异常，建议您到官网下载最新版本。";
            n5 = 105 + (DrawUtil.drawWrappedText(graphics, string, 4, 107, 232, 0, 0) * DrawUtil.fontHeight() + 4);
            graphics.setColor(14193161);
            graphics.fillRect(2, n5 + (DrawUtil.fontHeight() + 2) * this.menuIndex, 237, DrawUtil.fontHeight() + 2);
            n3 = 240 - DrawUtil.stringWidth("进入官网") >> 1;
            graphics.setColor(0);
            if (errorCount < 3) {
                graphics.drawString("自动重连", n3, n5, 20);
                graphics.drawString("手动登录", n3, n5 + DrawUtil.fontHeight() + 2, 20);
            } else {
                graphics.drawString("进入官网", n3, n5, 20);
                graphics.drawString("手动登录", n3, n5 + DrawUtil.fontHeight() + 2, 20);
            }
        }
    }
}
