/*
 * Shows a complaint page with a heading, wrapped body text and a five-entry option list, and turns
 * touches and keys into a choice. drawPage computes listTop from the height of the wrapped body,
 * and handleInput tests touches against that value, so the page must be drawn before its input is
 * handled. Confirming one of the first four options opens the list screen with that option's
 * one-based number. handleInput returns true when the page should close.
 */
import javax.microedition.lcdui.Graphics;

public final class ComplaintPage {
    private GameEngine canvas;
    private int selectedIndex;
    private int mode;
    private String complaintTitle;
    private String complaintBody;
    private String[] options;
    private int listTop;

    public ComplaintPage(GameEngine owner) {
        this.canvas = owner;
    }

    /**
     * Sets mode 0 and fills in the texts; the last option is the one that declines.
     */
    public final void initContent(int contentId) {
        this.mode = 0;
        this.complaintTitle = "投诉客服";
        this.complaintBody = "如果您对我们游戏中客服的服务有什么不满意，请积极反馈给我们哦，欢迎大家监督。";
        this.options = new String[5];
        this.options[0] = "客服01";
        this.options[1] = "客服02";
        this.options[2] = "客服03";
        this.options[3] = "客服04";
        this.options[4] = "我现在不需要投诉";
    }

    public final void drawPage(Graphics g) {
        GameScreen.instance.drawTiledFrame(g, 0, 0, 240, 320);
        g.setColor(0);
        g.drawString(this.complaintTitle, 240 - GraphicsHelper.stringWidth(this.complaintTitle) >> 1, 0, 0);
        g.setColor(0);
        // The result of drawWrappedText is multiplied by the font height as a line count; the list
        // starts 8 pixels below the body, which begins at y 28.
        int cursorY = 28 + GraphicsHelper.drawWrappedText(g, this.complaintBody.toString(), 16, 28, 208, 0, 0) * GraphicsHelper.fontHeight() + 8;
        this.listTop = cursorY;
        for (int i = 0; i < this.options.length; i++) {
            // The highlight box starts 2 pixels left of the option text and is 4 pixels wider than
            // it; rows are font height + 2 apart.
            if (this.selectedIndex == i) {
                g.setColor(14193161);
                g.fillRect(38, this.listTop + (GraphicsHelper.fontHeight() + 2) * i, GraphicsHelper.stringWidth(this.options[i]) + 4, GraphicsHelper.fontHeight());
            }
            g.setColor(0);
            g.drawString(this.options[i], 40, this.listTop + (GraphicsHelper.fontHeight() + 2) * i, 0);
        }
        GraphicsHelper.drawImageRegion(g, this.canvas.overlayImage, 0, 0, 24, 11, 8, 308);
        GraphicsHelper.drawImageRegion(g, this.canvas.overlayImage, 0, 33, 24, 11, 238 - GraphicsHelper.stringWidth("返回"), 308);
    }

    public final boolean handleInput() {
        int bottomY = 308;
        // Called with the same positions where drawPage places the two soft-key images.
        GameScreen.instance.checkButtonPair(8, bottomY, 24, 12, 238 - GraphicsHelper.stringWidth("返回"));
        boolean actionTriggered = false;
        for (int i = 0; i < this.options.length; i++) {
            // The first tap on an option selects it, and tapping the selected option again
            // confirms it.
            if (GameScreen.isPointerIn(38, this.listTop + (GraphicsHelper.fontHeight() + 2) * i, GraphicsHelper.stringWidth(this.options[i]) + 4, GraphicsHelper.fontHeight(), false)) {
                if (this.selectedIndex != i) {
                    this.selectedIndex = i;
                } else {
                    actionTriggered = true;
                }
            }
        }
        if (actionTriggered || GameEngine.hasFlag(131072) || GameEngine.hasFlag(65536)) {
            // In mode 0, options 0 to 3 open list screens 1 to 4, and the last option only closes
            // the page. Any other mode returns false without acting.
            if (this.mode == 0) {
                if (this.selectedIndex < this.options.length - 1) {
                    GameScreen.instance.showListScreen(this.selectedIndex + 1);
                    return true;
                }
                return true;
            }
            return false;
        }
        // Flag 32768 moves the selection down and flag 4096 moves it up, wrapping around the five
        // options.
        if (GameEngine.hasFlag(32768)) {
            this.selectedIndex++;
            if (this.selectedIndex >= this.options.length) {
                this.selectedIndex = 0;
            }
        } else if (GameEngine.hasFlag(4096)) {
            this.selectedIndex--;
            if (this.selectedIndex < 0) {
                this.selectedIndex = this.options.length - 1;
            }
        }
        if (GameEngine.hasFlag(262144)) {
            return true;
        }
        return false;
    }
}
