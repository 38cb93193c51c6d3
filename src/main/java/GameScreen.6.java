import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

// 主游戏画布类：继承 GameCanvas，实现游戏循环。
public final class GameScreen extends GameCanvas implements Runnable {

    public static short adCode = 1;                       // 版本串号
    public static boolean isVersion44 = adCode == 44;
    public static boolean isVersion45 = adCode == 45;
    private static Font smallFont = Font.getFont(0, 0, 8);

    public int keyStatePrev = 0;
    public int keyState = 0;
    public int animFrame2;               // 登录进度条动画帧

    private byte state;                  // 当前界面状态
    private int menuIndex;               // 角色列表选中项
    private int createIndex;             // 弹出菜单选中项
    private int scrollOffset;            // 列表滚动偏移
    private Image frameImage;            // 面板/对话框边框图
    private Image progressBarImage;      // 进度条图
    private Image titleImage;            // 标题图
    private Image arrowImage2;           // 页脚按键图
    private Image aboutImage;            // 关于页 logo
    public Image backgroundImage2;       // 登录页背景
    public Image backgroundImage3;       // 登录页背景（中部）
    public Animation2 bodySprite;        // 登录页角色动画
    public Animation2 armourSprite;      // 登录页装备动画
    public Animation2 layerBack;         // 登录页背景层动画
    public Animation2 focusItem;         // 登录页焦点道具动画
    public mainMidlet midlet;            // 启动器
    public MailboxStore account;
    private int animFrame;               // 加载动画帧
    private int pendingAction;
    private boolean connected = false;   // 是否已连接
    private String message;              // 提示消息
    private boolean busy;                // 是否显示等待对话框
    private int messageTimer;            // 等待对话框进度条长度
    private String messageText;          // 等待对话框文字
    private boolean ready;               // 是否显示确认对话框
    private boolean editingAppearance;   // 是否显示角色操作菜单
    private Avatar avatar;               // 确认对话框文本排版
    private byte randomSeed;             // 当前提示语下标
    private EffectSprite[] characters = null;
    private int characterCount = 0;
    private ServerEntry[] roles;
    private byte roleIndex;
    public int layerOffsetX;
    public int layerOffsetY;
    public int layerOffsetZ;
    public boolean reconnecting;         // 出现异常后正在重新连接
    public int walkX;                    // 登录页动画横向位置
    private byte registerStep;           // 注册进度
    public boolean waitingResponse;      // 是否在等待服务器回应
    private long lastInputTime;
    private static byte loginRetryCount;
    private static byte enterRetryCount;

    public final void drawTitleDialog(Graphics g, String title, int x, int y) {
        int w = 240;
        int h = 320;
        g.setColor(0x262123);
        g.fillRect(0, 0, w, h);
        drawTopFrame(g, 0);
        int panelY = 23;
        int panelH = h - 23 - 18;
        drawTiledFrame(g, 3, panelY, w - 6, panelH);
        GfxUtil.drawRegion(g, this.frameImage, 0, 32, 48, 16, 0, h - 16);
        GfxUtil.drawRegion(g, this.frameImage, 0, 48, 48, 16, w - 48, h - 16);
    }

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
        GfxUtil.drawRegion(g, this.frameImage, 0, 32, 48, 16, px, bottom - 16);
        GfxUtil.drawRegion(g, this.frameImage, 0, 48, 48, 16, (px + w) - 48, bottom - 16);
        g.setClip(0, 0, 240, 320);
    }

    private void drawAboutScreen(Graphics g) {
        drawTitleDialog(g, "关于游戏", 0, 0);
        if (this.aboutImage == null) {
            this.aboutImage = GfxUtil.loadImage("/res/pic/about_game.png");
        }
        g.drawImage(this.aboutImage, 96, 4, 20);
        g.setColor(0xe3, 0xb8, 0x69);
        int y = 83;
        for (int i = 0; i < 8; i++) {
            g.drawLine(16, y, 224, y);
            y += 26;
        }
        int ty = 83 - GfxUtil.fontHeight();
        g.setColor(0);
        g.drawString("开发公司：示例公司", 16, ty, 20);
        g.drawString("官方网站：wap.game.example", 16, ty + 26, 20);
        g.drawString("客服电话：000-00000000", 16, ty + 52, 20);
        g.drawString("客服工作时间：7*24小时", 16, ty + 78, 20);
        g.drawString("版本串号：0@" + adCode, 16, ty + 104, 20);
        GfxUtil.drawRegion(g, this.arrowImage2, 0, 0, 24, 11, 12, 306);
        GfxUtil.drawRegion(g, this.arrowImage2, 0, 33, 24, 11, 204, 306);
    }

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
        this.layerBack.draw(g, 7, this.walkX - 50, 216, true, 0);
        this.armourSprite.draw(g, 7, this.walkX - 50, 216, true, 0);
        this.bodySprite.draw(g, 7, (this.walkX - 50) + this.layerOffsetX, 216 + this.layerOffsetY, true, 0);
        this.focusItem.draw(g, 7, this.walkX - 50, 216 + this.layerOffsetZ, true, 0);
        this.walkX = (this.walkX + 8) % 340;
        if (GameScreen.loginRetryCount < 3 && this.waitingResponse
                && System.currentTimeMillis() - this.lastInputTime > 5000L) {
            this.waitingResponse = false;
            if (this.registerStep != 1) {
                GameScreen.loginRetryCount++;
                this.startConnect();
                status = "正在重新登陆.....";
            }
        }
        int idx = this.animFrame2 % 174;
        GfxUtil.drawRegion(g, this.progressBarImage, 0, 0, 186, 7, 27, 278);
        GfxUtil.drawRegion(g, this.progressBarImage, 6, 10, idx, 4, 33, 280);
        g.setColor(0xffffff);
        GfxUtil.drawWrappedText(g, status, 17, 33, 202, 0xffffff, 20);
    }

    private void drawConnectStatus(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        GfxUtil.drawRegion(g, this.progressBarImage, 0, 0, 186, 7, 27, 253);
        String status;
        if (this.reconnecting) {
            status = "程序出现异常，正在帮您重新连接……";
            GfxUtil.drawWrappedText(g, status, 17, 68, 202, 0xffffff, 20);
        } else if (this.state == 16) {
            status = "正在进入游戏……";
            GfxUtil.drawWrappedText(g, status, 17, 68, 202, 0xffffff, 20);
        } else {
            status = "小窍门：" + GameData.tips[this.randomSeed];
            GfxUtil.drawWrappedText(g, status, 17, 68, 202, 0xffffff, 20);
        }
        this.animFrame++;
        if (this.animFrame == 174) {
            this.animFrame = 0;
        }
        GfxUtil.drawRegion(g, this.progressBarImage, 6, 10, this.animFrame, 4, 33, 255);
        String label;
        if (!this.connected) {
            label = "连接中...";
        } else {
            label = "数据读取中...";
        }
        if (this.waitingResponse) {
            long waited = System.currentTimeMillis() - this.lastInputTime;
            if (waited > 5000L) {
                this.waitingResponse = false;
                if (this.state != 12 && this.state == 14 && !this.reconnecting && GameScreen.enterRetryCount < 3) {
                    label = "正在重新开始登陆.....";
                    this.requestSelectServer(this.roles[this.roleIndex].id);
                    GameScreen.enterRetryCount++;
                }
            }
        }
        g.setColor(0xffffff);
        int stringWidth = GfxUtil.stringWidth(label);
        int lx = (240 - stringWidth) / 2;
        g.drawString(label, lx, 254 - GfxUtil.fontHeight() - 2, 20);
    }

    private void drawTiledFrame(Graphics g, int x, int y, int w, int h) {
        int ty;
        GfxUtil.drawRegion(g, this.frameImage, 82, 6, 32, 32, x, y);
        GfxUtil.drawRegion(g, this.frameImage, 94, 6, 32, 32, (x + w) - 32, y);
        g.setColor(0xffdc8b);
        g.fillRect(x + 32, y + 3, w - 64, h - 6);
        int remaining = h - 32;
        for (ty = y + 32; remaining > 32; ty += 32, remaining -= 32) {
            GfxUtil.drawRegion(g, this.frameImage, 82, 10, 32, 32, x, ty);
            GfxUtil.drawRegion(g, this.frameImage, 94, 10, 32, 32, (x + w) - 32, ty);
        }
        if (remaining > 0) {
            GfxUtil.drawRegion(g, this.frameImage, 82, 10, 32, remaining, x, ty);
            GfxUtil.drawRegion(g, this.frameImage, 94, 10, 32, remaining, (x + w) - 32, ty);
        }
        int tx = x + 32;
        remaining = w - 64;
        for (; remaining > 80; tx += 80, remaining -= 80) {
            GfxUtil.drawRegion(g, this.frameImage, 0, 22, 80, 3, tx, y);
        }
        if (remaining > 0) {
            GfxUtil.drawRegion(g, this.frameImage, 0, 22, remaining, 3, tx, y);
        }
        int tx2 = x + 2;
        int remaining2 = w - 4;
        int bottomY = (y + h) - 3;
        for (; remaining2 > 38; tx2 += 38, remaining2 -= 38) {
            GfxUtil.drawRegion(g, this.frameImage, 85, 43, 38, 3, tx2, bottomY);
        }
        if (remaining2 > 0) {
            GfxUtil.drawRegion(g, this.frameImage, 85, 43, remaining2, 3, tx2, bottomY);
        }
    }

    private static void drawBorder(Graphics g, int x, int y, int w, int h) {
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

    private void drawOptionMenu(Graphics g) {
        int rowH = avatar.lineCount() * 20 + 2 * GfxUtil.fontHeight() + 8;
        int menuY = 320 - rowH - 10 >> 1;
        g.setColor(0x88, 0x5b, 0x0f);
        g.drawRect(48, menuY, 144, rowH);
        g.setColor(0xfde5ae);
        g.fillRect(49, menuY + 1, 143, rowH - 1);
        int drawX = 0;
        int yy = menuY + 4;
        g.setColor(0);
        yy -= 20;
        for (int i = 0; i < avatar.count; i++) {
            if (avatar.colors[i] == -1) {
                g.setColor(0);
            } else {
                g.setColor(avatar.colors[i]);
            }
            if (avatar.lineStarts[i]) {
                drawX = 50;
                yy += 20;
            } else {
                drawX = 50 + avatar.offsets[i];
            }
            g.drawString(avatar.texts[i], drawX, yy, 20);
        }
        yy += 20;
        g.setColor(0xd8, 0x92, 9);
        g.fillRect(49, yy + (GfxUtil.fontHeight() + 2) * createIndex, 143, GfxUtil.fontHeight() + 2);
        g.setColor(0);
        g.drawString("是", 112, yy + 1, 20);
        g.drawString("否", 112, yy + 1 + GfxUtil.fontHeight() + 2, 20);
    }

    private void drawRoleSelect(Graphics g) {
        if (this.state != 10) {
            return;
        }
        g.setColor(0x262123);
        g.fillRect(0, 0, 240, 320);
        drawTopFrame(g, 0);
        GfxUtil.drawRegion(g, this.titleImage, 25, 13, 49, 13, 96, 4);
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
            if (role.deleteState == 1) {
                g.setColor(0);
                g.drawString("角色删除剩余时间:" + role.deleteHoursLeft + "小时", 24, 129, 20);
            }
            GfxUtil.drawRegion(g, this.titleImage, 74, 0, 23, 11, 30, 169);
            drawBorder(g, 66, 160, 144, 28);
            GfxUtil.drawRegion(g, this.titleImage, 74, 11, 23, 11, 30, 206);
            drawBorder(g, 66, 197, 144, 28);
            GfxUtil.drawRegion(g, this.titleImage, 74, 22, 23, 11, 30, 243);
            drawBorder(g, 66, 234, 144, 28);
            GfxUtil.drawRegion(g, this.titleImage, 97, 22, 23, 11, 30, 280);
            drawBorder(g, 66, 271, 144, 28);
            g.setColor(0);
            g.drawString(role.name, 70, 160 + (28 - GfxUtil.fontHeight()) / 2, 20);
            g.drawString(Integer.toString(role.level), 70, 197 + (28 - GfxUtil.fontHeight()) / 2, 20);
            g.drawString(Integer.toString(role.experience), 70, 234 + (28 - GfxUtil.fontHeight()) / 2, 20);
            g.drawString(GameData.elementNames[role.element - 1], 70, 271 + (28 - GfxUtil.fontHeight()) / 2, 20);
        } else {
            g.setColor(0);
            g.drawString("按键进入设定界面", 10,
                    176 + GfxUtil.drawWrappedText(g, "创建新角色,您可以自由设定名字,头像,五行。",
                            10, 176, 220, 0, GfxUtil.fontHeight() + 2) * (GfxUtil.fontHeight() + 2), 20);
        }
        if (this.pendingAction == 12) {
            g.setColor(0x88, 0x5b, 0x0f);
            g.drawRect(48, 128, 144, 60);
            g.setColor(0xfde5ae);
            g.fillRect(49, 129, 143, 59);
            g.setColor(0);
            GfxUtil.drawWrappedText(g, this.message, 50, 130, 140, 0, 0);
        }
        GfxUtil.drawRegion(g, this.frameImage, 0, 32, 48, 16, 0, 304);
        GfxUtil.drawRegion(g, this.frameImage, 0, 48, 48, 16, 192, 304);
        if (this.menuIndex < this.characterCount && this.characters[this.menuIndex].level > 0) {
            GfxUtil.drawRegion(g, this.arrowImage2, 0, 165, 24, 11, 12, 306);
        } else {
            GfxUtil.drawRegion(g, this.arrowImage2, 0, 77, 24, 11, 12, 306);
        }
        GfxUtil.drawRegion(g, this.arrowImage2, 0, 22, 24, 11, 204, 306);
        drawLeftArrow(g, 5, 72);
        drawRightArrow(g, 223, 72);
        if (this.editingAppearance) {
            // 角色操作菜单（删除/取消删除、返回）
            int textW = GfxUtil.stringWidth("四个汉字");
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
            int boxH = rows * (GfxUtil.fontHeight() + 4) + 1;
            int boxX = 236 - boxW;
            int boxY = 302 - boxH;
            g.setColor(0x88, 0x67, 0x31);
            g.drawRect(boxX, boxY, boxW, boxH);
            g.setColor(0xfde5ae);
            g.fillRect(boxX + 1, boxY + 1, boxW - 1, boxH - 1);
            g.setColor(0xd8, 0x92, 9);
            g.fillRect(boxX + 1, boxY + 1 + this.createIndex * (GfxUtil.fontHeight() + 4), boxW - 1,
                    GfxUtil.fontHeight() + 4);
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
                boxY += GfxUtil.fontHeight() + 4;
            }
            g.drawString("  返回", textX, boxY, 20);
            GfxUtil.fontHeight();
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
}
