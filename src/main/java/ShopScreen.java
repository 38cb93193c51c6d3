/*
 * Runs one of three shop screens, chosen once by the constructor's kind argument: kind 1 is an
 * item grid priced in silver with a quantity keypad, kind 2 is a five-tab mall whose first tab is
 * a prepaid-card recharge flow, and kind 3 is a six-slot stall that is either the player's own or
 * another player's. paint and handleInput each branch on kind and then on the integer state field,
 * which acts as a small per-mode state machine. handleInput reads GameEngine key flags and pointer
 * hits, updates selected, scroll and state, and sends requests through static GameEngine methods.
 * Contents arrive through addItem, setItem and load, and server replies arrive through
 * showBuyResult, handleResult, showPayResult and validateCardNumbers, which set the modal message
 * that later input dismisses.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class ShopScreen
{
    /**
     * Engine that supplies the overlay softkey image, the item and pet info panels, item parsing
     * and monster lookup, and that is passed on to every keypad and panel this screen creates.
     */
    private GameEngine owner;
    /**
     * Mode fixed at construction. 1, 2 and 3 pick the sprite sheet and the branch taken in paint
     * and handleInput. Any other value draws nothing, and handleInput returns false for it.
     */
    private int kind;
    /**
     * One-based title row for kind 1. paint reads the sheet at y = (tab - 1) * 13, so tab 1 reads
     * row 0 and tab 2 reads y 13.
     */
    private byte tab;
    /**
     * Current selection. Its meaning depends on mode: in kind 1 it is an absolute index into
     * items. In the kind 2 item tabs it is the position among entries whose type equals category,
     * not an array index. In the recharge tab it is the list row, and in kind 3 it is the slot 0
     * to 5. -1 means nothing is selected.
     */
    private int selected;
    /**
     * Payment currency in the kind 2 item tabs, 0 or 1. It is flipped with XOR, sent with each
     * purchase, and picks the wording of the failure text in showBuyResult.
     */
    private int currency;
    /**
     * Highlighted row of the denomination list (recharge state 2). Together with cardRow and
     * regionIndex it decides amount on confirm.
     */
    private int optionIndex;
    /**
     * Highlighted row 0 to 4 of the regional card sub-menu. When cardRow is 1 it also picks which
     * denomination list is shown, and it becomes carrier = regionIndex + 2.
     */
    private int regionIndex;
    /**
     * Face value chosen in the denomination list. It is shown in the confirmation text and passed
     * to sendPaymentRequest.
     */
    private int amount;
    /**
     * Card type code used by validateCardNumbers: 1, 2 to 6 for the regional rows, 10, 11 or 12.
     * It is set when leaving recharge state 0 or 1, and handed to showChooseScreen on
     * confirmation.
     */
    private int carrier;
    /**
     * Kind 1 outcome read through getResult after handleInput returns true. It is 1 for a directly
     * bought item, or the keypad quantity for the stackable levels.
     */
    private int result;
    /**
     * Kind 2 tab, 0 to 4. Tab 0 draws the recharge flow. Tabs 1 to 4 show only items whose
     * MapNode.type equals this value.
     */
    private int category;
    /**
     * Highlighted row in the yes/no box, the single-row box, and the kind 3 option menu.
     */
    private int cursor;
    /**
     * Number of valid entries at the front of options; handleInput sets it to 1 or 2.
     */
    private int optionCount;
    /**
     * Codes for the kind 3 option menu. Each code is an index into menuLabels and is matched
     * against 0 to 4 in handleInput.
     */
    private int[] options;
    /**
     * Sub-state of the current mode. Kind 1: 0 grid, 1 keypad. Recharge tab: 0 list, 1 region
     * menu, 2 denominations, 3 confirmation, and 4 is drawn as a one-row box. Item tabs: 0 grid, 1
     * keypad, 2 currency choice. Kind 3: 0 slots, 1 menu, 2 bag dialog, 3 price entry, 4 pet
     * picker, 5 buy confirmation.
     */
    private int state;
    private Image frameImage;
    private Image selectorImage;
    /**
     * Mode-specific sprite sheet for titles, tabs and labels. It is loaded only for kinds 1, 2 and
     * 3.
     */
    private Image sheetImage;
    /**
     * In kinds 1 and 2 this is the index of the first visible cell and moves in steps of 6, one
     * grid row. In kind 3 it is the scroll offset passed to the item detail panel and is reset to
     * 0 when the slot changes.
     */
    private int scroll;
    /**
     * Set by markDirty. While true, kind 3 input runs the short slot-browsing loop instead of the
     * state machine.
     */
    private boolean loaded;
    /**
     * Shop entries. sprite holds a Gear, track holds a Pet, x is the price, and y is the serial
     * sent back on purchase. type is the category in kind 2, and in kind 3 it is 0 for an item or
     * any other value for a pet.
     */
    private MapNode[] items;
    /**
     * Number of filled entries at the front of items in kinds 1 and 2. It is set to the array
     * length by setItem and load.
     */
    private int itemCount;
    /**
     * Limit for addItem, taken from setCapacity.
     */
    private int capacity;
    /**
     * Owner of the viewed stall. 0 or the player's role id means the player's own stall (see
     * isOwnShop).
     */
    private int shopId;
    private String shopName;
    /**
     * Chooses the red label over the green one in the stall title when the shop is not the
     * player's own.
     */
    public boolean official;
    /**
     * Bag picker used in kind 3 state 2. It is created once and reused, with setState(1) called
     * before each use.
     */
    private ItemPanel dialog;
    /**
     * Pet picker for kind 3 state 4. A new one is built each time and released after it closes.
     */
    private PetScreen subPanel;
    /**
     * Chosen entry. In the kind 2 item tabs it is the array index found from the filtered
     * position. In kind 3 it is the bag slot or pet index being listed.
     */
    private int targetIndex;
    /**
     * Item quantity to list on the stall, copied from the bag dialog.
     */
    private int quantity;
    /**
     * Kind of thing being listed in kind 3: 0 for a bag item, 1 for a pet. It picks both the
     * preview drawn in state 3 and the request's type argument.
     */
    private byte targetType;
    /**
     * Numeric keypad shared by quantity and price entry. It is created lazily on first need, and
     * its maximum is set again before every use: 20 for quantities, 100000000 for prices.
     */
    private NumberKeypad amountInput;
    /**
     * When true, the message box is drawn on top. In kinds 2 and 3 the next confirm or back input
     * only clears it.
     */
    private boolean showMessage;
    private String message;
    /**
     * Labels indexed by the option codes in options. handleInput acts on codes 0 to 4 by value, so
     * changing the order changes what each menu row does.
     */
    private static String[] menuLabels = new String[]{"物品", "宠物", "下架", "购买", "取消"};

    /**
     * Loads the shared selector and frame images and the sheet for this kind. Kind 3 gets a
     * six-slot array at once. Other kinds need setCapacity before addItem, or load, which builds
     * its own array.
     */
    public ShopScreen(GameEngine owner, int kind)
    {
        this.options = new int[5];
        this.owner = owner;
        this.kind = kind;
        this.selectorImage = ImageManager.getInstance().getImage("/res/pic/flag.png");
        this.frameImage = ImageManager.getInstance().getImage("/res/pic/frame.png");

        if (kind == 1)
        {
            this.sheetImage = GraphicsHelper.loadImage("/res/pic/nshop.png");
        }
        else if (kind == 2)
        {
            this.sheetImage = GraphicsHelper.loadImage("/res/pic/tshop.png");
        }
        else if (kind == 3)
        {
            this.sheetImage = GraphicsHelper.loadImage("/res/pic/tinfo.png");
        }

        // The stall always has six slots, so the array is sized here so paintMyShop and setItem
        // can index slots 0 to 5 before any data arrives.
        if (kind == 3)
        {
            this.items = new MapNode[6];
        }

        this.loaded = false;
        // Start on the first title row of the kind 1 sheet.
        this.tab = 1;
    }

    public final void setTab(int tab)
    {
        this.tab = (byte)tab;
    }

    /**
     * Replaces the array and drops any entries in it. itemCount is left as it was, so this belongs
     * before the first addItem.
     */
    public final void setCapacity(int capacity)
    {
        this.items = new MapNode[capacity];
        this.capacity = capacity;
    }

    public final void setCategory(int category)
    {
        this.category = category;
    }

    public final void setShopInfo(int shopId, String shopName)
    {
        this.shopId = shopId;
        this.shopName = shopName;
    }

    public final int getShopId()
    {
        return this.shopId;
    }

    /**
     * Draws the screen for the current kind. Kind 1 is drawn inline here, kind 2 is drawn by
     * paintCategory, and kind 3 by paintMyShop.
     */
    public final void paint(Graphics g)
    {
        if (this.kind == 1)
        {
            // debugMessage is set on entering a section and overwritten with a '#'-suffixed tag on
            // leaving it, so its value names the last section started or finished.
            GameEngine.debugMessage = "shopDw1";
            g.setColor(2498851);
            g.fillRect(0, 138, 240, 182);
            GameScreen.instance.drawTopFrame(g, 138);
            // Title strip taken from the sheet row picked by tab.
            GraphicsHelper.drawImageRegion(g, this.sheetImage, 0, (this.tab - 1) * 13, 49, 13, 96, 142);
            GameScreen.instance.drawTiledFrame(g, 2, 160, 236, 112);
            GameScreen.instance.drawTiledFrame(g, 2, 272, 236, 32);

            // Empty frames for a 6 by 3 grid at a 30-pixel pitch. Cell 7, for example, lands at x
            // = 34 + 30 * 1 = 64 and y = 165 + 30 * 1 = 195.
            for (int cell = 0; cell < 18; ++cell)
            {
                int cellX = 34 + 30 * (cell % 6);
                int cellY = 165 + 30 * (cell / 6);
                GraphicsHelper.drawImageRegion(g, this.frameImage, 128, 0, 28, 28, cellX, cellY);
            }

            // Walks only the visible window, from scroll to scroll + 17, and stops at itemCount.
            // Positions are taken relative to scroll, so with scroll 6 the entry at index 6 sits
            // in the top-left cell.
            for (int index = this.scroll; index < this.scroll + 18 && index < this.itemCount; ++index)
            {
                int cellX = 34 + 30 * ((index - this.scroll) % 6);
                int cellY = 165 + 30 * ((index - this.scroll) / 6);

                if (index == this.selected)
                {
                    GraphicsHelper.drawImageRegion(g, this.selectorImage, 1, 1, 26, 26, cellX + 1, cellY + 1);
                }

                Gear gear = this.items[index].sprite;

                // Template and icon are resolved on first draw and kept on the Gear.
                // template.defense serves as the image id here.
                if (gear.icon == null)
                {
                    gear.template = ItemManager.getInstance().getItem(gear.itemId);
                    gear.icon = ImageManager.getInstance().getItemImage(gear.template.defense);
                }

                if (gear.icon != null)
                {
                    g.drawImage(gear.icon, cellX + 2, cellY + 2, 20);
                }
            }

            GraphicsHelper.drawImageRegion(g, this.sheetImage, 23, 65, 23, 11, 25, 256);
            GraphicsHelper.drawImageRegion(g, this.sheetImage, 0, 76, 23, 11, 121, 256);
            GameEngine.drawInputBox(g, 51, 255, 57, 12);
            GameEngine.drawInputBox(g, 147, 255, 67, 12);
            // Silver balance in the right-hand box; the left box shows the selected entry's price
            // further down.
            GameEngine.drawNumberRight(g, 0, 149, 256, GameEngine.getGameData().getSilver());

            // The detail line is built only when an entry is selected. Back input in state 0 sets
            // selected to -1, which hides it.
            if (this.selected >= 0)
            {
                g.setColor(0);
                Gear gear = this.items[this.selected].sprite;
                String text = gear.template.iconName;
                String part;

                // The stats line depends on template.level. Below 6 it shows the attack bonus.
                // From 6 to 9 it shows the defense bonus plus one more: health for 6 and 7, mana
                // for 8, speed for 9. At 10 or above only kinds 14 and 16 add stats; other gear
                // shows the name alone.
                if (gear.template.level < 6)
                {
                    part = "装备等级:" + gear.template.attack;
                    text = text + " " + part;
                    part = "攻击+" + gear.bonusA;
                    text = text + " " + part;
                }
                else if (gear.template.level < 10)
                {
                    part = "装备等级:" + gear.template.attack;
                    text = text + " " + part;
                    part = "防御+" + gear.bonusB;
                    text = text + " " + part;

                    if (gear.template.level < 8)
                    {
                        part = "气血+" + gear.bonusD;
                    }
                    else if (gear.template.level == 8)
                    {
                        part = "法力+" + gear.bonusE;
                    }
                    else
                    {
                        part = "速度+" + gear.bonusC;
                    }

                    text = text + " " + part;
                }
                else if (gear.kind == 14 || gear.kind == 16)
                {
                    // stateCode bits choose the form of each bonus. Bit 1 gives percent health and
                    // bit 2 flat health, used only when bit 1 is clear. Bit 4 gives percent mana
                    // and bit 8 flat mana. For example, stateCode 5 shows both health and mana
                    // with a percent sign.
                    if ((gear.stateCode & 1) == 1)
                    {
                        part = "气血+" + gear.bonusD + "%";
                        text = text + " " + part;
                    }
                    else if ((gear.stateCode & 2) == 2)
                    {
                        part = "气血+" + gear.bonusD;
                        text = text + " " + part;
                    }

                    if ((gear.stateCode & 4) == 4)
                    {
                        part = "法力+" + gear.bonusE + "%";
                        text = text + " " + part;
                    }
                    else if ((gear.stateCode & 8) == 8)
                    {
                        part = "法力+" + gear.bonusE;
                        text = text + " " + part;
                    }
                }

                // Text wider than the 224-pixel strip scrolls; shorter text is drawn once, centred
                // vertically in the 32-pixel strip.
                if (GraphicsHelper.stringWidth(text) > 224)
                {
                    GraphicsHelper.drawScrollingText1(g, text, 8, 272 + (32 - GraphicsHelper.fontHeight()) / 2, 224, 5, 0);
                }
                else
                {
                    g.drawString(text, 8, 272 + (32 - GraphicsHelper.fontHeight()) / 2, 20);
                }

                // Price of the selected entry, written into the left input box.
                GameEngine.drawNumberRight(g, 0, 53, 256, this.items[this.selected].x);
            }

            // The quantity keypad is drawn over the grid for the selected Gear while state is 1.
            if (this.state == 1)
            {
                GameEngine.debugMessage = "shopDwS1";
                this.amountInput.drawDialog(g, this.items[this.selected].sprite, 48, 80);
                GameEngine.debugMessage = "shopDwS1#";
            }

            // Softkey labels from the owner's overlay image, drawn in both bottom corners.
            GraphicsHelper.drawImageRegion(g, this.owner.overlayImage, 0, 0, 24, 11, 12, 306);
            GraphicsHelper.drawImageRegion(g, this.owner.overlayImage, 0, 33, 24, 11, 204, 306);
            GameEngine.debugMessage = "shopDw1#";
        }
        else if (this.kind == 2)
        {
            GameEngine.debugMessage = "shopDw2";
            this.paintCategory(g);
            GameEngine.debugMessage = "shopDw2#";
        }
        else if (this.kind == 3)
        {
            GameEngine.debugMessage = "shopDw3";
            this.paintMyShop(g);
            GameEngine.debugMessage = "shopDw3#";
        }
    }

    /**
     * Modal message box: a 144 by 80 bordered panel with the text wrapped to 136 pixels. The
     * caller draws it last so it sits on top.
     */
    private void drawMessage(Graphics g)
    {
        g.setColor(136, 91, 15);
        g.drawRect(48, 96, 144, 80);
        g.setColor(16639406);
        g.fillRect(49, 97, 143, 79);
        g.setColor(0);
        GraphicsHelper.drawWrappedText(g, message, 52, 100, 136, 0, 20);
    }

    /**
     * Draws the full-screen mall. Five tabs come first, then either the recharge flow for category
     * 0, which returns early, or the filtered item grid with balances, details and any open
     * dialog.
     */
    private void paintCategory(Graphics g)
    {
        g.setColor(2498851);
        g.fillRect(0, 0, 240, 320);
        GameScreen.instance.drawTopFrame(g, 0);
        GraphicsHelper.drawImageRegion(g, this.sheetImage, 0, 65, 49, 13, 96, 4);
        GameScreen.instance.drawTiledFrame(g, 2, 22, 236, 154);
        GameScreen.instance.drawTiledFrame(g, 2, 178, 236, 126);
        int tabX = 18;

        // Tabs sit 43 pixels apart, starting at x 18. The selected tab takes its image from sheet
        // column 0 and the others from column 33, and each is numbered 1 to 5.
        for (int tabIndex = 0; tabIndex < 5; ++tabIndex)
        {
            if (this.category == tabIndex)
            {
                GraphicsHelper.drawImageRegion(g, this.sheetImage, 0, tabIndex * 13, 33, 13, tabX, 28);
            }
            else
            {
                GraphicsHelper.drawImageRegion(g, this.sheetImage, 33, tabIndex * 13, 33, 13, tabX, 28);
            }

            GameEngine.drawNumberRight(g, 0, tabX + 32, 35, tabIndex + 1);
            tabX += 43;
        }

        if (this.category == 0)
        {
            GameEngine.debugMessage = "shopDwC";

            // With isVersion45 the list has a single entry, so the highlight only ever marks row 0
            // and there is just one hint text.
            if (GameScreen.isVersion45)
            {
                String hint = null;
                GameEngine.debugMessage = "shopDwchg";
                g.setColor(216, 146, 9);
                g.fillRect(4, 48 + this.selected * 20, 232, GraphicsHelper.fontHeight() + 2);
                g.setColor(0);
                g.drawString("进入UC充值界面", 16, 50, 20);

                if (this.selected == 0)
                {
                    hint = "充值说明：目前支持多种充值渠道充值,可能各个渠道有不同的延时,请耐心等候";
                }

                GraphicsHelper.drawWrappedText(g, hint, 10, 180, 220, 0, 20);

                if (this.showMessage)
                {
                    this.drawMessage(g);
                }

                GraphicsHelper.drawImageRegion(g, this.owner.overlayImage, 0, 0, 24, 11, 12, 306);
                GraphicsHelper.drawImageRegion(g, this.owner.overlayImage, 0, 11, 24, 11, 204, 306);
                GameEngine.debugMessage = "shopDwchg#";
            }
            else
            {
                // lineY tracks where the next row goes. With isVersion44 two rows are skipped and
                // the rows below move up, so list positions differ between builds. cardRow and
                // validateCardNumbers account for that shift.
                String hint = null;
                String[] labels = new String[8];
                GameEngine.debugMessage = "shopDwchg";
                int lineY = 48;
                g.setColor(216, 146, 9);
                g.fillRect(4, 48 + this.selected * 20, 232, GraphicsHelper.fontHeight() + 2);
                lineY += 2;
                g.setColor(0);
                g.drawString("神州行充值卡全额支付", 16, 50, 20);
                lineY += 20;

                if (!GameScreen.isVersion44)
                {
                    g.drawString("地方充值卡全额支付", 16, 70, 20);
                    lineY += 20;
                }

                g.drawString("联通充值卡全额支付", 16, lineY, 20);
                lineY += 20;
                g.drawString("盛大互动娱乐卡支付", 16, lineY, 20);
                lineY += 20;
                g.drawString("巨人网络充值一卡通支付", 16, lineY, 20);
                lineY += 20;

                if (!GameScreen.isVersion44)
                {
                    g.drawString("支付宝充值", 16, lineY, 20);
                }

                // The hint below the list follows the highlighted row. Its index-to-text mapping
                // is different in the isVersion44 list, which has only four rows.
                if (!GameScreen.isVersion44)
                {
                    if (this.selected == 0)
                    {
                        hint = "充值说明：神州行卡全额支付（卡序列号为17位的面额10，30，50，100和300的移动神州行充值卡。）易宝充值热线：010-59370500";
                    }
                    else if (this.selected == 1)
                    {
                        hint = "充值说明：有江苏，浙江，辽宁卡，请注意卡号，密码的数位不同。易宝充值热线：010-59370500";
                    }
                    else if (this.selected == 2)
                    {
                        hint = "充值说明：联通充值卡序列号为15位，密码为19位。面额20，30，50，100元。易宝充值热线：010-59370500";
                    }
                    else if (this.selected == 3)
                    {
                        hint = "充值说明：只支持卡号为cs开头的盛大互动娱乐卡，数字开头的点卡暂不支持，在各地报亭，网吧，便利店，书店，校园等可以买到。易宝充值热线：010-59370500";
                    }
                    else if (this.selected == 4)
                    {
                        hint = "充值说明：在各地报亭，网吧，便利店，书店，校园等可以买到。易宝充值热线：010-59370500";
                    }
                    else if (this.selected == 5)
                    {
                        hint = "充值说明：无需开通网银，无需支付宝账号，一元起充。";
                    }
                }
                else if (this.selected == 0)
                {
                    hint = "充值说明：神州行卡全额支付（卡序列号为17位的面额10，30，50，100和300的移动神州行充值卡。）易宝充值热线：010-59370500";
                }
                else if (this.selected == 1)
                {
                    hint = "充值说明：联通充值卡序列号为15位，密码为19位。面额20，30，50，100元。易宝充值热线：010-59370500";
                }
                else if (this.selected == 2)
                {
                    hint = "充值说明：只支持卡号为cs开头的盛大互动娱乐卡，数字开头的点卡暂不支持，在各地报亭，网吧，便利店，书店，校园等可以买到。易宝充值热线：010-59370500";
                }
                else if (this.selected == 3)
                {
                    hint = "充值说明：在各地报亭，网吧，便利店，书店，校园等可以买到。易宝充值热线：010-59370500";
                }

                GraphicsHelper.drawWrappedText(g, hint, 10, 180, 220, 0, 20);

                //绘制支付选择菜单
                if (this.state == 1)
                {
                    int boxY = 52 + this.selected * 20;
                    labels[0] = "江苏移动卡";
                    labels[1] = "浙江移动卡";
                    labels[2] = "辽宁移动卡";
                    labels[3] = "广东移动卡";
                    labels[4] = "福建移动卡";
                    int boxHeight = 5 * (GraphicsHelper.fontHeight() + 1) + 1;
                    g.setColor(136, 103, 49);
                    g.drawRect(58, boxY, 124, boxHeight);
                    g.setColor(16639406);
                    g.fillRect(59, boxY + 1, 123, boxHeight - 1);
                    g.setColor(216, 146, 9);
                    g.fillRect(59, boxY + 1 + this.regionIndex * (GraphicsHelper.fontHeight() + 1), 123, GraphicsHelper.fontHeight() + 1);
                    g.setColor(0);
                    boxY += 2;

                    for (int row = 0; row < 5; ++row)
                    {
                        g.drawString(labels[row], 58 + (124 - GraphicsHelper.stringWidth(labels[row])) / 2, boxY, 20);
                        boxY += GraphicsHelper.fontHeight() + 1;
                    }
                }

                // Denomination list. cardRow chooses the list, and for cardRow 1 regionIndex does
                // as well. The row counts here must match those in handleInput, and the amount
                // mapping applied on confirm must match these labels.
                if (this.state == 2)
                {
                    int boxY = 52 + this.selected * 20;
                    int rowCount;

                    if (this.cardRow() == 0)
                    {
                        rowCount = 5;
                        labels[0] = "10元卡=1000通宝";
                        labels[1] = "30元卡=3000通宝";
                        labels[2] = "50元卡=5000通宝";
                        labels[3] = "100元卡=10000通宝";
                        labels[4] = "300元卡=30000通宝";
                    }
                    else if (this.cardRow() == 1)
                    {
                        if (this.regionIndex == 0)
                        {
                            rowCount = 3;
                            labels[0] = "30元卡=3000通宝";
                            labels[1] = "50元卡=5000通宝";
                            labels[2] = "100元卡=10000通宝";
                        }
                        else if (this.regionIndex == 1)
                        {
                            rowCount = 4;
                            labels[0] = "20元卡=2000通宝";
                            labels[1] = "30元卡=3000通宝";
                            labels[2] = "50元卡=5000通宝";
                            labels[3] = "100元卡=10000通宝";
                        }
                        else if (this.regionIndex == 2)
                        {
                            rowCount = 2;
                            labels[0] = "50元卡=5000通宝";
                            labels[1] = "100元卡=10000通宝";
                        }
                        else if (this.regionIndex == 3)
                        {
                            rowCount = 6;
                            labels[0] = "10元卡=1000通宝";
                            labels[1] = "30元卡=3000通宝";
                            labels[2] = "50元卡=5000通宝";
                            labels[3] = "100元卡=10000通宝";
                            labels[4] = "300元卡=30000通宝";
                            labels[5] = "500元卡=50000通宝";
                        }
                        else
                        {
                            rowCount = 2;
                            labels[0] = "50元卡=5000通宝";
                            labels[1] = "100元卡=10000通宝";
                        }
                    }
                    else if (this.cardRow() == 2)
                    {
                        rowCount = 4;
                        labels[0] = "20元卡=2000通宝";
                        labels[1] = "30元卡=3000通宝";
                        labels[2] = "50元卡=5000通宝";
                        labels[3] = "100元卡=10000通宝";
                    }
                    else if (this.cardRow() == 3)
                    {
                        rowCount = 6;
                        labels[0] = "5元卡=500通宝";
                        labels[1] = "10元卡=1000通宝";
                        labels[2] = "30元卡=3000通宝";
                        labels[3] = "45元卡=4500通宝";
                        labels[4] = "50元卡=5000通宝";
                        labels[5] = "100元卡=10000通宝";
                    }
                    else
                    {
                        labels[0] = "10元卡=1000通宝";
                        labels[1] = "20元卡=2000通宝";
                        labels[2] = "30元卡=3000通宝";
                        labels[3] = "50元卡=5000通宝";
                        labels[4] = "60元卡=6000通宝";
                        labels[5] = "100元卡=10000通宝";
                        labels[6] = "300元卡=30000通宝";
                        rowCount = 7;
                    }

                    int boxHeight = rowCount * (GraphicsHelper.fontHeight() + 1) + 1;
                    int textWidth;
                    int boxWidth;

                    // The box is sized to the widest label plus 2, but never narrower than 124
                    // pixels.
                    if ((boxWidth = (textWidth = GraphicsHelper.stringWidth("300元卡=30000通宝")) + 2) < 124)
                    {
                        boxWidth = 124;
                    }

                    g.setColor(136, 103, 49);
                    g.drawRect(58, boxY, boxWidth, boxHeight);
                    g.setColor(16639406);
                    g.fillRect(59, boxY + 1, boxWidth - 1, boxHeight - 1);
                    g.setColor(216, 146, 9);
                    g.fillRect(59, boxY + 1 + this.optionIndex * (GraphicsHelper.fontHeight() + 1), boxWidth - 1, GraphicsHelper.fontHeight() + 1);
                    g.setColor(0);
                    boxY += 2;

                    for (int row = 0; row < rowCount; ++row)
                    {
                        g.drawString(labels[row], 58 + (boxWidth - GraphicsHelper.stringWidth(labels[row])) / 2, boxY, 20);
                        boxY += GraphicsHelper.fontHeight() + 1;
                    }
                }

                // Yes/no confirmation showing amount. Row 0 (yes) sits at y 174 and row 1 (no) at
                // y 194, with cursor choosing the highlight; handleInput hit-tests the same rows.
                if (this.state == 3)
                {
                    String question = "您确认要用" + this.amount + "元面额的卡充值吗？";
                    int boxHeight = 66 + GraphicsHelper.fontHeight() + 3;
                    g.setColor(136, 103, 49);
                    g.drawRect(40, 128, 160, boxHeight);
                    g.setColor(16639406);
                    g.fillRect(41, 129, 159, boxHeight - 1);
                    g.setColor(216, 146, 9);
                    g.fillRect(41, 174 + this.cursor * 20, 159, GraphicsHelper.fontHeight() + 2);
                    g.setColor(0);
                    GraphicsHelper.drawWrappedText(g, question, 48, 134, 144, 0, 20);
                    int answerX = 40 + (160 - GraphicsHelper.stringWidth("是")) / 2;
                    g.drawString("是", answerX, 175, 20);
                    g.drawString("否", answerX, 195, 20);
                }

                // One-row box placed just above the bottom bar: its top is 302 minus its height.
                // The width fits the label plus 2, with a minimum of 54.
                if (this.state == 4)
                {
                    int boxHeight = GraphicsHelper.fontHeight() + 4 + 1;
                    int boxY = 302 - boxHeight;
                    String label = "问题反馈";
                    int textWidth;
                    int boxWidth;

                    if ((boxWidth = (textWidth = GraphicsHelper.stringWidth("问题反馈")) + 2) < 54)
                    {
                        boxWidth = 54;
                    }

                    g.setColor(136, 103, 49);
                    g.drawRect(4, boxY, boxWidth, boxHeight);
                    g.setColor(16639406);
                    g.fillRect(5, boxY + 1, boxWidth - 1, boxHeight - 1);
                    g.setColor(216, 146, 9);
                    g.fillRect(5, boxY + 1 + this.cursor * (GraphicsHelper.fontHeight() + 4), boxWidth - 1, GraphicsHelper.fontHeight() + 4);
                    g.setColor(0);
                    boxY += 2;
                    g.drawString(label, 4 + (boxWidth - textWidth) / 2, boxY, 20);
                    GraphicsHelper.fontHeight();
                }

                if (this.showMessage)
                {
                    this.drawMessage(g);
                }

                GraphicsHelper.drawImageRegion(g, this.owner.overlayImage, 0, 0, 24, 11, 12, 306);
                GraphicsHelper.drawImageRegion(g, this.owner.overlayImage, 0, 11, 24, 11, 204, 306);
                GameEngine.debugMessage = "shopDwchg#";
            }

            GameEngine.debugMessage = "shopDwC#";
            return;
        }

        // Item tabs: a 6 by 3 grid with a 30-pixel horizontal and 29-pixel vertical pitch,
        // followed by price and balance boxes.
        for (int cell = 0; cell < 18; ++cell)
        {
            int cellX = 34 + 30 * (cell % 6);
            int cellY = 49 + 29 * (cell / 6);
            GraphicsHelper.drawImageRegion(g, this.frameImage, 128, 0, 28, 28, cellX, cellY);
        }

        GraphicsHelper.drawImageRegion(g, this.sheetImage, 0, 78, 23, 11, 26, 141);
        GameEngine.drawInputBox(g, 52, 140, 57, 12);
        GraphicsHelper.drawImageRegion(g, this.sheetImage, 23, 78, 23, 11, 26, 157);
        GameEngine.drawInputBox(g, 52, 156, 66, 12);
        // The two balances shown are those the currency choice pays with: index 0 on the left,
        // index 1 on the right.
        GameEngine.drawNumberRight(g, 0, 54, 157, GameEngine.getGameData().getTongbao());
        GraphicsHelper.drawImageRegion(g, this.sheetImage, 0, 89, 23, 11, 122, 157);
        GameEngine.drawInputBox(g, 148, 156, 66, 12);
        GameEngine.drawNumberRight(g, 0, 150, 157, GameEngine.getGameData().getMobao());
        // shown counts only entries whose type matches category and that have a Gear. It gives
        // both the cell position and the value compared against selected, since selected is a
        // position in this filtered list.
        int shown = 0;

        // The null check on items lets this draw safely before any content has arrived.
        for (int index = 0; index < this.itemCount && this.items != null; ++index)
        {
            MapNode entry;

            if ((entry = this.items[index]) != null && entry.type == this.category)
            {
                int cellX = 34 + 30 * (shown % 6);
                int cellY = 49 + 29 * (shown / 6);

                if (shown == this.selected)
                {
                    GraphicsHelper.drawImageRegion(g, this.selectorImage, 1, 1, 26, 26, cellX + 1, cellY + 1);
                }

                Gear gear;

                if ((gear = entry.sprite) != null)
                {
                    if (gear.icon == null)
                    {
                        gear.template = ItemManager.getInstance().getItem(gear.itemId);

                        if (gear.template != null)
                        {
                            gear.icon = ImageManager.getInstance().getItemImage(gear.template.defense);
                        }
                    }

                    if (gear.icon != null)
                    {
                        g.drawImage(gear.icon, cellX + 3, cellY + 3, 20);
                    }

                    // Details for the highlighted entry go below the grid: the name, then level
                    // and a single attribute for kind 13 gear, then the wrapped description. lineY
                    // moves down 20 pixels per line drawn.
                    if (shown == this.selected)
                    {
                        int lineY = 184;
                        g.setColor(0);

                        if (gear.template != null && gear.template.iconName != null)
                        {
                            g.drawString(gear.template.iconName, 10, 184, 20);
                        }

                        lineY += 20;

                        if (gear.kind == 13)
                        {
                            if (gear.slot > 0)
                            {
                                g.drawString("等级:" + gear.slot, 10, 204, 20);
                                lineY += 20;
                            }

                            if (gear.attrCount == 1)
                            {
                                // attrNames is indexed from zero while attribute kinds start at 1,
                                // so kind 3 reads attrNames[2]. isWeaponAttr decides which of the
                                // two craft hints is shown.
                                g.drawString(GameData.attrNames[gear.attrs[0].kind - 1] + "+" + gear.attrs[0].value, 10, lineY, 20);
                                lineY += 20;
                                String craftText;

                                if (GameData.isWeaponAttr(gear.attrs[0].kind))
                                {
                                    craftText = "可制作：武器";
                                }
                                else
                                {
                                    craftText = "可制作：防具";
                                }

                                g.drawString(craftText, 10, lineY, 20);
                                lineY += 20;
                            }
                        }

                        if (gear.template != null && gear.template.description != null)
                        {
                            GraphicsHelper.drawWrappedText(g, gear.template.description, 10, lineY, 220, 0, 20);
                        }

                        // Price of the highlighted entry in the box beside the first label.
                        GameEngine.drawNumberRight(g, 0, 54, 141, this.items[index].x);
                    }

                    ++shown;
                }
            }
        }

        // Currency choice. The highlight moves (fontHeight + 4) pixels per currency index,
        // matching the hit rows tested in handleInput state 2.
        if (this.state == 2)
        {
            int boxHeight = (GraphicsHelper.fontHeight() + 8) * 3;
            g.setColor(136, 91, 15);
            g.drawRect(40, 128, 160, boxHeight);
            g.setColor(16639406);
            g.fillRect(41, 129, 159, boxHeight - 1);
            g.setColor(0);
            GraphicsHelper.drawWrappedText(g, "请选择购买方式:", 44, 132, 152, 0, 20);
            g.setColor(216, 146, 9);
            g.fillRect(41, 170 + (GraphicsHelper.fontHeight() + 4) * this.currency, 159, GraphicsHelper.fontHeight() + 2);
            g.setColor(0);
            g.drawString("通宝购买", (240 - GraphicsHelper.stringWidth("通宝购买")) / 2 - 8, 171, 20);
            g.drawString("魔宝购买", (240 - GraphicsHelper.stringWidth("魔宝购买")) / 2 - 8, 171 + GraphicsHelper.fontHeight() + 4, 20);
        }

        // The quantity keypad uses targetIndex, the real array index found when leaving state 2,
        // because selected is only a filtered position.
        if (this.state == 1)
        {
            this.amountInput.drawDialog(g, this.items[this.targetIndex].sprite, 48, 80);
        }

        if (this.showMessage)
        {
            this.drawMessage(g);
        }

        GraphicsHelper.drawImageRegion(g, this.owner.overlayImage, 0, 0, 24, 11, 12, 306);
        GraphicsHelper.drawImageRegion(g, this.owner.overlayImage, 0, 11, 24, 11, 204, 306);
    }

    /**
     * Kind 3 pop-up menu placed under the chosen slot at x = 34 + 30 * selected. The width comes
     * from the first option's label, with a minimum of 34, and every row is centred using that
     * same width.
     */
    private void drawOptionMenu(Graphics g)
    {
        int menuX = 34 + 30 * this.selected;
        int lineY = 90;
        int boxHeight = this.optionCount * (GraphicsHelper.fontHeight() + 1) + 1;
        int textWidth;
        int boxWidth;

        if ((boxWidth = (textWidth = GraphicsHelper.stringWidth(menuLabels[this.options[0]])) + 2) < 34)
        {
            boxWidth = 34;
        }

        g.setColor(136, 103, 49);
        g.drawRect(menuX, 90, boxWidth, boxHeight);
        g.setColor(16639406);
        g.fillRect(menuX + 1, 91, boxWidth - 1, boxHeight - 1);
        g.setColor(216, 146, 9);
        g.fillRect(menuX + 1, 91 + this.cursor * (GraphicsHelper.fontHeight() + 1), boxWidth - 1, GraphicsHelper.fontHeight() + 1);
        g.setColor(0);
        lineY += 2;

        for (int row = 0; row < this.optionCount; ++row)
        {
            g.drawString(menuLabels[this.options[row]], menuX + (boxWidth - textWidth) / 2, lineY, 20);
            lineY += GraphicsHelper.fontHeight() + 1;
        }
    }

    /**
     * Draws the detail panel for a stall entry. Type 0 uses the owner's item panel with the
     * current scroll, and any other type uses the pet panel. It returns without drawing while the
     * Gear's selected flag or the Pet's active flag is false.
     */
    private void drawPetPanel(Graphics g, MapNode entry)
    {
        GameEngine.debugMessage = "SpDwPspDtl";

        if (entry.type == 0)
        {
            Gear gear;

            if ((gear = entry.sprite) == null)
            {
                return;
            }

            if (!gear.selected)
            {
                return;
            }

            this.owner.drawItemInfoPanel(g, gear, false, this.scroll);
        }
        else
        {
            Pet pet;

            if ((pet = entry.track) == null)
            {
                return;
            }

            if (!pet.active)
            {
                return;
            }

            this.owner.drawPetInfoPanel(g, pet, false);
        }

        GameEngine.debugMessage = "SpDwPspDtl#";
    }

    /**
     * Draws the kind 3 stall. The pet picker replaces the whole screen in state 4. Otherwise it
     * draws the title, six slots, the selected entry's name, price and details, then the overlay
     * for the current state.
     */
    private void paintMyShop(Graphics g)
    {
        Role role = GameEngine.getGameData();
        MapNode[] entries;

        // Another player's stall reads the server-filled items array. The player's own stall, with
        // shopId equal to the role id or 0, reads the role's effect slots instead.
        if (this.shopId != role.id && this.shopId != 0)
        {
            entries = this.items;
        }
        else
        {
            entries = role.getEffectSlots();
        }

        if (this.state == 4)
        {
            this.subPanel.paint(g);
            return;
        }

        g.setColor(2498851);
        g.fillRect(0, 0, 240, 320);
        GameScreen.instance.drawTopFrame(g, 0);
        GameScreen.instance.drawTiledFrame(g, 2, 22, 236, 116);
        GameScreen.instance.drawTiledFrame(g, 2, 140, 236, 164);
        GraphicsHelper.drawImageRegion(g, this.sheetImage, 0, 83, 49, 13, 96, 4);
        g.setColor(0);

        // The title is drawn in three pieces so the middle label can take its own colour. Each
        // piece's x comes from the pixel width of the text before it.
        if (this.shopId == role.id)
        {
            g.drawString("我的店铺", 34, 40, 20);
        }
        else
        {
            int prefixWidth = GraphicsHelper.stringWidth(this.shopName + "【");

            if (this.official)
            {
                g.drawString(this.shopName + "【", 34, 40, 20);
                g.setColor(16711680);
                g.drawString("官方", prefixWidth + 34, 40, 20);
                int labelWidth = GraphicsHelper.stringWidth(this.shopName + "【官方");
                g.setColor(0);
                g.drawString("】的店铺", labelWidth + 34, 40, 20);
            }
            else
            {
                g.drawString(this.shopName + "【", 34, 40, 20);
                g.setColor(2919470);
                g.drawString("玩家", prefixWidth + 34, 40, 20);
                int labelWidth = GraphicsHelper.stringWidth(this.shopName + "【玩家");
                g.setColor(0);
                g.drawString("】的店铺", labelWidth + 34, 40, 20);
            }
        }

        int slotX = 34;

        // Six slots in one row at y 63, 30 pixels apart starting at x 34; slot index equals
        // selected.
        for (int slot = 0; slot < 6; ++slot)
        {
            GraphicsHelper.drawImageRegion(g, this.frameImage, 128, 0, 28, 28, slotX, 63);

            if (slot == this.selected)
            {
                GraphicsHelper.drawImageRegion(g, this.selectorImage, 1, 1, 26, 26, slotX + 1, 64);
            }

            if (entries[slot] != null)
            {
                if (entries[slot].type == 0)
                {
                    Gear gear;

                    // The template is resolved on first use. An entry whose template is not
                    // enabled is left as an empty frame.
                    if ((gear = entries[slot].sprite).template == null)
                    {
                        gear.template = ItemManager.getInstance().getItem(gear.itemId);
                    }

                    if (gear.template.enabled)
                    {
                        if (gear.icon == null)
                        {
                            gear.icon = ImageManager.getInstance().getItemImage(gear.template.defense);
                        }

                        if (gear.icon != null)
                        {
                            g.drawImage(gear.icon, slotX + 3, 66, 20);
                        }

                        // The stack count is drawn over the slot only for stacks of two or more.
                        if (gear.stackCount > 1)
                        {
                            GameEngine.drawNumberRight(g, 0, slotX + 20, 63, gear.stackCount);
                        }
                    }
                }
                else
                {
                    Pet pet;

                    // The portrait is requested on the first frame that sees it null and drawn
                    // only from the next frame, so a new pet's slot is blank for one frame.
                    if ((pet = entries[slot].track).portrait == null)
                    {
                        pet.portrait = ImageManager.getInstance().getImage("/res/head/mhead" + pet.getOwner().getSecondaryId() + ".png");
                    }
                    else
                    {
                        g.drawImage(pet.portrait, slotX + 3, 66, 20);
                    }
                }
            }

            slotX += 30;
        }

        GraphicsHelper.drawImageRegion(g, this.sheetImage, 0, 72, 23, 11, 8, 107);
        GameEngine.drawInputBox(g, 34, 99, 105, 27);
        GraphicsHelper.drawImageRegion(g, this.sheetImage, 23, 72, 23, 11, 142, 107);
        GameEngine.drawInputBox(g, 168, 106, 66, 12);

        // The price box and name for the selected slot. The detail panel is drawn only for item
        // entries whose template is enabled, and for every pet entry.
        if (entries[this.selected] != null)
        {
            GameEngine.drawNumberRight(g, 0, 170, 107, entries[this.selected].x);
            g.setColor(0);

            if (entries[this.selected].type == 0)
            {
                Gear gear;

                if ((gear = entries[this.selected].sprite) != null && gear.template.enabled)
                {
                    g.drawString(gear.template.iconName, 36, 99 + (27 - GraphicsHelper.fontHeight()) / 2, 20);
                    this.drawPetPanel(g, entries[this.selected]);
                }
            }
            else
            {
                Pet pet;

                if ((pet = entries[this.selected].track).petName != null)
                {
                    // A pet class above 0 colours the name from GameData.colors, index class - 1.
                    // The colour is reset to black after the name is drawn.
                    if (pet.getPclass() > 0)
                    {
                        g.setColor(GameData.colors[pet.getPclass() - 1]);
                    }

                    g.drawString(pet.petName, 36, 99 + (27 - GraphicsHelper.fontHeight()) / 2, 20);
                }

                g.setColor(0);
                this.drawPetPanel(g, entries[this.selected]);
            }
        }

        // The option menu is drawn over the stall while in state 1.
        if (this.state == 1)
        {
            GameEngine.debugMessage = "SpDwPsp1";
            this.drawOptionMenu(g);
            GameEngine.debugMessage = "SpDwPsp1#";
        }

        // The bag dialog draws itself. The early return skips the message box and softkeys while
        // it is open.
        if (this.state == 2)
        {
            this.dialog.paint(g);
            return;
        }

        // Price-entry dialog. The preview comes from the role's bag slot when targetType is 0, or
        // from its pet list at targetIndex otherwise. The keypad value is right-aligned in the
        // white box.
        if (this.state == 3)
        {
            GameEngine.debugMessage = "SpDwPsp3";
            Role currentRole = GameEngine.getGameData();
            g.setColor(143, 101, 29);
            g.drawRect(48, 80, 144, 211);
            g.setColor(16639406);
            g.fillRect(49, 81, 143, 210);
            GraphicsHelper.drawImageRegion(g, this.selectorImage, 62, 0, 3, 5, 85, 149);
            GraphicsHelper.drawImageRegion(g, this.selectorImage, 66, 0, 3, 5, 184, 149);
            g.setColor(134, 109, 113);
            g.fillRect(49, 272, 143, 20);
            g.setColor(16777215);
            g.drawString("确定", 52, 275, 20);
            g.drawString("返回", 156, 275, 20);
            g.setColor(143, 101, 29);
            g.drawRect(90, 143, 91, 16);
            g.setColor(255, 255, 255);
            g.fillRect(91, 144, 90, 15);
            GameEngine.drawNumberRight(g, 1, 181, 146, this.amountInput.getValue());
            g.setColor(0);

            if (this.targetType == 0)
            {
                Gear gear;

                if ((gear = currentRole.getBagItem(this.targetIndex)) != null)
                {
                    if (gear.icon == null)
                    {
                        if (gear.template == null)
                        {
                            gear.template = ItemManager.getInstance().getItem(gear.itemId);
                        }

                        gear.icon = ImageManager.getInstance().getItemImage(gear.template.defense);
                    }

                    if (gear.icon != null)
                    {
                        g.drawImage(gear.icon, 52, 85, 20);
                    }

                    if (gear.template != null && gear.template.iconName != null)
                    {
                        g.drawString(gear.template.iconName, 80, 106 - GraphicsHelper.fontHeight(), 20);
                    }
                }
            }
            else
            {
                Pet pet;

                if ((pet = currentRole.getEquip(this.targetIndex)) != null)
                {
                    if (pet.portrait == null)
                    {
                        pet.portrait = ImageManager.getInstance().getImage("/res/head/mhead" + pet.getOwner().getSecondaryId() + ".png");
                    }
                    else
                    {
                        g.drawImage(pet.portrait, 52, 85, 20);
                    }

                    g.drawString(pet.petName, 80, 106 - GraphicsHelper.fontHeight(), 20);
                }
            }

            this.amountInput.drawKeypad(g);
            g.setColor(0);
            g.drawString("设定出售价格", 50, 118, 20);
            g.drawString("金钱", 50, 162 - GraphicsHelper.fontHeight(), 20);
            GameEngine.debugMessage = "SpDwPsp3#";
        }

        // Purchase confirmation for another player's stall. It shows the selected entry's icon or
        // portrait, its name, and the price from getSelectedPrice.
        if (this.state == 5)
        {
            GameEngine.debugMessage = "SpDwPsp5";
            g.setColor(143, 101, 29);
            g.drawRect(48, 80, 144, 116);
            g.setColor(16639406);
            g.fillRect(49, 81, 143, 110);
            g.setColor(134, 109, 113);
            g.fillRect(49, 176, 143, 20);
            g.setColor(16777215);
            g.drawString("确定", 52, 177, 20);
            g.drawString("返回", 156, 177, 20);
            g.setColor(0);

            if (this.items[this.selected] != null)
            {
                if (this.items[this.selected].type == 0)
                {
                    Gear gear;

                    if ((gear = this.items[this.selected].sprite) != null)
                    {
                        if (gear.icon == null)
                        {
                            if (gear.template == null)
                            {
                                gear.template = ItemManager.getInstance().getItem(gear.itemId);
                            }

                            gear.icon = ImageManager.getInstance().getItemImage(gear.template.defense);
                        }

                        if (gear.icon != null)
                        {
                            g.drawImage(gear.icon, 52, 85, 20);
                        }

                        g.drawString(gear.template.iconName, 80, 106 - GraphicsHelper.fontHeight(), 20);
                    }
                }
                else
                {
                    Pet pet;

                    if ((pet = this.items[this.selected].track) != null)
                    {
                        if (pet.portrait == null)
                        {
                            pet.portrait = ImageManager.getInstance().getImage("/res/head/mhead" + pet.getOwner().getSecondaryId() + ".png");
                        }
                        else
                        {
                            g.drawImage(pet.portrait, 52, 85, 20);
                        }

                        if (pet.petName != null)
                        {
                            g.drawString(pet.petName, 80, 106 - GraphicsHelper.fontHeight(), 20);
                        }
                    }
                }
            }

            g.setColor(0);
            g.drawString("售价:" + this.getSelectedPrice(), 50, 134 - GraphicsHelper.fontHeight(), 20);
            g.drawString("确定要购买吗?", 50, 162 - GraphicsHelper.fontHeight(), 20);
            GameEngine.debugMessage = "SpDwPsp5#";
        }

        if (this.showMessage)
        {
            this.drawMessage(g);
        }

        GraphicsHelper.drawImageRegion(g, this.owner.overlayImage, 0, 0, 24, 11, 12, 306);
        GraphicsHelper.drawImageRegion(g, this.owner.overlayImage, 0, 33, 24, 11, 204, 306);
    }

    /**
     * Processes one frame of input for the current kind and state. It returns true when the caller
     * should act: close the screen, or read getResult in kind 1. Flags 131072 and 65536 confirm,
     * 262144 goes back, 8192 and 16384 move one cell, 4096 and 32768 move one row, 2 to 32 choose
     * tabs, and 1024 cycles tabs.
     */
    public final boolean handleInput()
    {
        if (this.kind == 1)
        {
            if (this.state == 0)
            {
                // Runs before the grid and flag checks below, so they see this frame's flags only
                // after it.
                GameScreen.instance.checkBottomButton();
                boolean confirmed = false;

                // A tap on a different visible cell selects it, and a tap on the already selected
                // cell counts as confirm. Cells are hit-tested relative to scroll, exactly as
                // painted.
                for (int index = this.scroll; index < this.scroll + 18 && index < this.itemCount; ++index)
                {
                    if (GameScreen.isPointerIn(34 + 30 * ((index - this.scroll) % 6), 165 + 30 * ((index - this.scroll) / 6), 27, 27, false))
                    {
                        if (this.selected != index)
                        {
                            this.selected = index;
                        }
                        else //选择物品后
                        {
                            confirmed = true;
                        }
                    }
                }

                if (!confirmed && !GameEngine.hasFlag(131072) && !GameEngine.hasFlag(65536))
                {
                    // Back clears the selection and closes the screen.
                    if (GameEngine.hasFlag(262144))
                    {
                        this.selected = -1;
                        return true;
                    }

                    // Moving past the top visible row scrolls up by one grid row. For example,
                    // with selected 6 and scroll 6, one step back gives selected 5, and scroll
                    // drops to 0.
                    if (GameEngine.hasFlag(8192))
                    {
                        if (this.selected > 0)
                        {
                            --this.selected;

                            if (this.scroll > this.selected)
                            {
                                this.scroll -= 6;
                            }
                        }
                    }
                    else if (GameEngine.hasFlag(16384))
                    {
                        if (this.selected < this.itemCount - 1)
                        {
                            ++this.selected;

                            // Moving past the last visible cell scrolls down one row. For example,
                            // with scroll 0, selected 17 moving forward becomes 18, which is at
                            // least 0 + 18, so scroll becomes 6.
                            if (this.selected >= this.scroll + 18)
                            {
                                this.scroll += 6;
                            }
                        }
                    }
                    else if (GameEngine.hasFlag(4096))
                    {
                        if (this.selected > 5)
                        {
                            this.selected -= 6;

                            if (this.scroll > this.selected)
                            {
                                this.scroll -= 6;
                            }
                        }
                    }
                    else if (GameEngine.hasFlag(32768) && this.selected + 6 < this.itemCount)
                    {
                        this.selected += 6;

                        if (this.selected >= this.scroll + 18)
                        {
                            this.scroll += 6;
                        }
                    }
                }
                else
                {
                    Gear gear = this.items[this.selected].sprite;
                    UnitRecord template;

                    // Only template levels 13, 14, 16 and 20 ask for a quantity. Any other level
                    // reports result 1 and closes at once, so the caller buys a single item.
                    if ((template = ItemManager.getInstance().getItem(gear.itemId)).level != 13
                            && template.level != 14 && template.level != 16 && template.level != 20)
                    {
                        this.result = 1;
                        return true;
                    }

                    if (this.amountInput == null)
                    {
                        this.amountInput = new NumberKeypad(this.owner);
                    }

                    // The quantity is capped at 20 each time the keypad opens.
                    this.amountInput.setMaxValue(20);
                    this.state = 1;
                }
            }
            else if (this.state == 1)
            {
                // Called before the flag checks that follow, and given the keypad dialog's button
                // layout.
                GameScreen.instance.checkButtonPair(49, 274, 38, 18, 153);

                if (!GameEngine.hasFlag(131072) && !GameEngine.hasFlag(65536))
                {
                    if (GameEngine.hasFlag(262144))
                    {
                        this.state = 0;
                    }
                    else
                    {
                        this.amountInput.handleKeypadInput();
                    }
                }
                else
                {
                    // A quantity of 0 from the keypad returns to the grid instead of reporting a
                    // purchase.
                    this.result = this.amountInput.getValue();

                    if (this.result > 0)
                    {
                        return true;
                    }

                    this.state = 0;
                }
            }

            return false;
        }

        if (this.kind == 2)
        {
            // While a message is shown, any tap, confirm or back only dismisses it, and nothing
            // else is processed that frame.
            if (this.showMessage)
            {
                if (!GameScreen.isScreenTapped() && !GameEngine.hasFlag(131072) && !GameEngine.hasFlag(65536))
                {
                    if (GameEngine.hasFlag(262144))
                    {
                        this.showMessage = false;
                    }
                }
                else
                {
                    this.showMessage = false;
                }

                return false;
            }

            if (this.category == 0)
            {
                if (GameScreen.isVersion45)
                {
                    if (this.state == 0)
                    {
                        for (int tabIndex = 0; tabIndex < 5; ++tabIndex)
                        {
                            if (GameScreen.isPointerIn(18 + tabIndex * 42, 28, 32, 12, false))
                            {
                                // << binds looser than +, so this is 1 << (tabIndex + 1): tab 0
                                // posts flag 2 and tab 4 posts flag 32, the same flags tested
                                // below.
                                GameEngine.pressKey(1 << tabIndex + 1);
                                break;
                            }
                        }

                        boolean confirmed = false;

                        // the UC build lists a single entry
                        if (GameScreen.isPointerIn(0, 48, 240, 19, false))
                        {
                            if (this.selected != 0)
                            {
                                this.selected = 0;
                            }
                            else
                            {
                                confirmed = true;
                            }
                        }

                        if (!confirmed && !GameEngine.hasFlag(131072) && !GameEngine.hasFlag(65536))
                        {
                            if (GameEngine.hasFlag(262144))
                            {
                                return true;
                            }

                            // Flags 4 to 32 jump to tabs 1 to 4. resetSelection then selects the
                            // first matching item, or -1 if there is none, and asks for its
                            // description.
                            if (GameEngine.hasFlag(4))
                            {
                                if (this.category != 1)
                                {
                                    this.category = 1;
                                    this.resetSelection();
                                }

                                return false;
                            }

                            if (GameEngine.hasFlag(8))
                            {
                                if (this.category != 2)
                                {
                                    this.category = 2;
                                    this.resetSelection();
                                }

                                return false;
                            }

                            if (GameEngine.hasFlag(16))
                            {
                                if (this.category != 3)
                                {
                                    this.category = 3;
                                    this.resetSelection();
                                }

                                return false;
                            }

                            if (GameEngine.hasFlag(32))
                            {
                                if (this.category != 4)
                                {
                                    this.category = 4;
                                    this.resetSelection();
                                }

                                return false;
                            }

                            if (GameEngine.hasFlag(4096))
                            {
                                if (this.selected > 0)
                                {
                                    --this.selected;
                                }

                                return false;
                            }

                            if (GameEngine.hasFlag(32768))
                            {
                                if (this.selected < 0)
                                {
                                    ++this.selected;
                                }

                                return false;
                            }

                            // Flag 1024 steps through tabs 0 to 4 and wraps from 4 to 0, leaving
                            // selected unchanged.
                            if (GameEngine.hasFlag(1024))
                            {
                                if (this.category < 4)
                                {
                                    ++this.category;
                                    return false;
                                }

                                this.category = 0;
                                return false;
                            }
                        }

                        return false;
                    }

                    return false;
                }

                if (this.state == 0)
                {
                    for (int tabIndex = 0; tabIndex < 5; ++tabIndex)
                    {
                        if (GameScreen.isPointerIn(18 + tabIndex * 42, 28, 32, 12, false))
                        {
                            GameEngine.pressKey(1 << tabIndex + 1);
                            break;
                        }
                    }

                    boolean confirmed = false;
                    // The row count matches the list paintCategory draws: six rows, or four with
                    // isVersion44.
                    int rowCount = 6;

                    if (GameScreen.isVersion44)
                    {
                        rowCount = 4;
                    }

                    // Rows are 20 pixels apart starting at y 48. A second tap on the highlighted
                    // row confirms it.
                    for (int row = 0; row < rowCount; ++row)
                    {
                        if (GameScreen.isPointerIn(0, 48 + row * 20, 240, 19, false))
                        {
                            if (this.selected != row)
                            {
                                this.selected = row;
                            }
                            else //选择商品后
                            {
                                confirmed = true;
                            }

                            break;
                        }
                    }

                    if (!confirmed && !GameEngine.hasFlag(131072) && !GameEngine.hasFlag(65536))
                    {
                        if (GameEngine.hasFlag(262144))
                        {
                            return true;
                        }

                        if (GameEngine.hasFlag(4))
                        {
                            if (this.category != 1)
                            {
                                this.category = 1;
                                this.resetSelection();
                            }

                            return false;
                        }

                        if (GameEngine.hasFlag(8))
                        {
                            if (this.category != 2)
                            {
                                this.category = 2;
                                this.resetSelection();
                            }

                            return false;
                        }

                        if (GameEngine.hasFlag(16))
                        {
                            if (this.category != 3)
                            {
                                this.category = 3;
                                this.resetSelection();
                            }

                            return false;
                        }

                        if (GameEngine.hasFlag(32))
                        {
                            if (this.category != 4)
                            {
                                this.category = 4;
                                this.resetSelection();
                            }

                            return false;
                        }

                        if (GameEngine.hasFlag(4096))
                        {
                            if (this.selected > 0)
                            {
                                --this.selected;
                            }

                            return false;
                        }

                        if (GameEngine.hasFlag(32768))
                        {
                            if (this.selected < rowCount - 1)
                            {
                                ++this.selected;
                            }

                            return false;
                        }

                        // Same 0-to-4 tab cycle as the other branches, without resetting the
                        // selection.
                        if (GameEngine.hasFlag(1024))
                        {
                            if (this.category < 4)
                            {
                                ++this.category;
                                return false;
                            }

                            this.category = 0;
                        }

                        return false;
                    }

                    // In the six-row list, row 1 opens the regional sub-menu and row 5 opens an
                    // external payment page. Rows 0, 2, 3 and 4 go straight to the denomination
                    // list with carriers 1, 10, 11 and 12.
                    if (!GameScreen.isVersion44)
                    {
                        if (this.selected == 1)
                        {
                            this.state = 1;
                            this.regionIndex = 0;
                            return false;
                        }

                        if (this.selected == 5)
                        {
                            GameScreen.instance.openUrl("http://wap.pay.example/paywap.php");
                            return false;
                        }

                        this.state = 2;
                        this.optionIndex = 0;

                        if (this.selected == 0)
                        {
                            this.carrier = 1;
                            return false;
                        }

                        if (this.selected == 2)
                        {
                            this.carrier = 10;
                            return false;
                        }

                        if (this.selected == 3)
                        {
                            this.carrier = 11;
                            return false;
                        }

                        this.carrier = 12;
                        return false;
                    }

                    // In the four-row list, rows 0 to 3 map directly to carriers 1, 10, 11 and 12.
                    this.state = 2;
                    this.optionIndex = 0;

                    if (this.selected == 0)
                    {
                        this.carrier = 1;
                        return false;
                    }

                    if (this.selected == 1)
                    {
                        this.carrier = 10;
                        return false;
                    }

                    if (this.selected == 2)
                    {
                        this.carrier = 11;
                        return false;
                    }

                    this.carrier = 12;
                    return false;
                }

                if (this.state == 1)
                {
                    boolean confirmed = false;

                    for (int row = 0; row < 5; ++row)
                    {
                        // Sub-menu rows are hit-tested 19 pixels apart below the chosen list row,
                        // matching where paintCategory anchors the box.
                        if (GameScreen.isPointerIn(58, 52 + 20 * this.selected + row * 19, 124, 18, false))
                        {
                            if (this.regionIndex != row)
                            {
                                this.regionIndex = row;
                            }
                            else
                            {
                                confirmed = true;
                            }
                        }
                    }

                    if (!confirmed && !GameEngine.hasFlag(131072) && !GameEngine.hasFlag(65536))
                    {
                        if (GameEngine.hasFlag(4096))
                        {
                            if (this.regionIndex > 0)
                            {
                                --this.regionIndex;
                            }
                        }
                        else if (GameEngine.hasFlag(32768))
                        {
                            if (this.regionIndex < 4)
                            {
                                ++this.regionIndex;
                            }
                        }
                        else if (GameEngine.hasFlag(262144))
                        {
                            this.state = 0;
                        }
                    }
                    else
                    {
                        // Regional rows 0 to 4 become carriers 2 to 6, so row 0 is carrier 2 and
                        // row 4 is carrier 6, the codes validateCardNumbers checks.
                        this.carrier = this.regionIndex + 2;
                        this.state = 2;
                        this.optionIndex = 0;
                    }
                }
                else if (this.state == 2)
                {
                    boolean confirmed = false;
                    int rowCount;

                    // The row count is worked out again the same way as in paintCategory. Keeping
                    // the two in step stops optionIndex from moving past the last visible label.
                    if (this.cardRow() == 0)
                    {
                        rowCount = 5;
                    }
                    else if (this.cardRow() == 1)
                    {
                        if (this.regionIndex == 0)
                        {
                            rowCount = 3;
                        }
                        else if (this.regionIndex == 1)
                        {
                            rowCount = 4;
                        }
                        else if (this.regionIndex == 3)
                        {
                            rowCount = 6;
                        }
                        else
                        {
                            rowCount = 2;
                        }
                    }
                    else if (this.cardRow() == 2)
                    {
                        rowCount = 4;
                    }
                    else if (this.cardRow() == 3)
                    {
                        rowCount = 6;
                    }
                    else
                    {
                        rowCount = 7;
                    }

                    for (int row = 0; row < rowCount; ++row)
                    {
                        if (GameScreen.isPointerIn(58, 52 + 20 * this.selected + row * 19, 124, 18, false))
                        {
                            if (this.optionIndex != row)
                            {
                                this.optionIndex = row;
                            }
                            else
                            {
                                confirmed = true;
                            }
                        }
                    }

                    if (!confirmed && !GameEngine.hasFlag(131072) && !GameEngine.hasFlag(65536))
                    {
                        if (GameEngine.hasFlag(4096))
                        {
                            if (this.optionIndex > 0)
                            {
                                --this.optionIndex;
                            }
                        }
                        else if (GameEngine.hasFlag(32768))
                        {
                            if (this.optionIndex < rowCount - 1)
                            {
                                ++this.optionIndex;
                            }
                        }
                        else if (GameEngine.hasFlag(262144))
                        {
                            this.state = 0;
                        }
                    }
                    else
                    {
                        // Confirming maps the highlighted row to its face value, following the
                        // label order drawn for the same cardRow and regionIndex. For example,
                        // cardRow 1 with regionIndex 1 and optionIndex 2 reads the third label of
                        // a four-row list and sets amount to 50.
                        this.state = 3;

                        if (this.cardRow() == 0)
                        {
                            if (this.optionIndex == 0)
                            {
                                this.amount = 10;
                            }
                            else if (this.optionIndex == 1)
                            {
                                this.amount = 30;
                            }
                            else if (this.optionIndex == 2)
                            {
                                this.amount = 50;
                            }
                            else if (this.optionIndex == 3)
                            {
                                this.amount = 100;
                            }
                            else
                            {
                                this.amount = 300;
                            }
                        }
                        else if (this.cardRow() == 1)
                        {
                            if (this.regionIndex == 0)
                            {
                                if (this.optionIndex == 0)
                                {
                                    this.amount = 30;
                                }
                                else if (this.optionIndex == 1)
                                {
                                    this.amount = 50;
                                }
                                else
                                {
                                    this.amount = 100;
                                }
                            }
                            else if (this.regionIndex == 1)
                            {
                                if (this.optionIndex == 0)
                                {
                                    this.amount = 20;
                                }
                                else if (this.optionIndex == 1)
                                {
                                    this.amount = 30;
                                }
                                else if (this.optionIndex == 2)
                                {
                                    this.amount = 50;
                                }
                                else
                                {
                                    this.amount = 100;
                                }
                            }
                            else if (this.regionIndex == 2)
                            {
                                if (this.optionIndex == 0)
                                {
                                    this.amount = 50;
                                }
                                else
                                {
                                    this.amount = 100;
                                }
                            }
                            else if (this.regionIndex == 3)
                            {
                                if (this.optionIndex == 0)
                                {
                                    this.amount = 10;
                                }
                                else if (this.optionIndex == 1)
                                {
                                    this.amount = 30;
                                }
                                else if (this.optionIndex == 2)
                                {
                                    this.amount = 50;
                                }
                                else if (this.optionIndex == 3)
                                {
                                    this.amount = 100;
                                }
                                else if (this.optionIndex == 4)
                                {
                                    this.amount = 300;
                                }
                                else
                                {
                                    this.amount = 500;
                                }
                            }
                            else if (this.optionIndex == 0)
                            {
                                this.amount = 50;
                            }
                            else
                            {
                                this.amount = 100;
                            }
                        }
                        else if (this.cardRow() == 2)
                        {
                            if (this.optionIndex == 0)
                            {
                                this.amount = 20;
                            }
                            else if (this.optionIndex == 1)
                            {
                                this.amount = 30;
                            }
                            else if (this.optionIndex == 2)
                            {
                                this.amount = 50;
                            }
                            else
                            {
                                this.amount = 100;
                            }
                        }
                        else if (this.cardRow() == 3)
                        {
                            if (this.optionIndex == 0)
                            {
                                this.amount = 5;
                            }
                            else if (this.optionIndex == 1)
                            {
                                this.amount = 10;
                            }
                            else if (this.optionIndex == 2)
                            {
                                this.amount = 30;
                            }
                            else if (this.optionIndex == 3)
                            {
                                this.amount = 45;
                            }
                            else if (this.optionIndex == 4)
                            {
                                this.amount = 50;
                            }
                            else
                            {
                                this.amount = 100;
                            }
                        }
                        else if (this.optionIndex == 0)
                        {
                            this.amount = 10;
                        }
                        else if (this.optionIndex == 1)
                        {
                            this.amount = 20;
                        }
                        else if (this.optionIndex == 2)
                        {
                            this.amount = 30;
                        }
                        else if (this.optionIndex == 3)
                        {
                            this.amount = 50;
                        }
                        else if (this.optionIndex == 4)
                        {
                            this.amount = 60;
                        }
                        else if (this.optionIndex == 5)
                        {
                            this.amount = 100;
                        }
                        else
                        {
                            this.amount = 300;
                        }

                        this.state = 3;
                    }
                }
                else if (this.state == 3)
                {
                    boolean confirmed = false;

                    // Yes and no rows are 20 pixels apart from y 174, as drawn. A second tap on
                    // the highlighted row confirms it.
                    for (int row = 0; row < 2; ++row)
                    {
                        if (GameScreen.isPointerIn(40, 174 + row * 20, 160, 19, false))
                        {
                            if (row != this.cursor)
                            {
                                this.cursor = row;
                            }
                            else
                            {
                                confirmed = true;
                            }
                        }
                    }

                    if (!confirmed && !GameEngine.hasFlag(131072) && !GameEngine.hasFlag(65536))
                    {
                        if (GameEngine.hasFlag(4096))
                        {
                            if (this.cursor > 0)
                            {
                                --this.cursor;
                            }
                        }
                        else if (GameEngine.hasFlag(32768))
                        {
                            if (this.cursor == 0)
                            {
                                this.cursor = 1;
                            }
                        }
                        else if (GameEngine.hasFlag(262144))
                        {
                            this.state = 0;
                        }
                    }
                    else if (this.cursor == 0) //“是”
                    {
                        this.state = 0;
                        GameScreen.instance.showChooseScreen(this.carrier);
                    }
                    else
                    {
                        this.state = 0;
                    }
                }

                return false;
            }

            if (this.state == 0)
            {
                for (int tabIndex = 0; tabIndex < 5; ++tabIndex)
                {
                    if (GameScreen.isPointerIn(18 + tabIndex * 42, 28, 32, 12, false))
                    {
                        GameEngine.pressKey(1 << tabIndex + 1);
                        break;
                    }
                }

                // Counts the entries in the current tab, so taps beyond the last filled cell are
                // ignored.
                int visibleCount = 0;

                for (int index = 0; index < this.itemCount; ++index)
                {
                    if (this.items[index].type == this.category)
                    {
                        ++visibleCount;
                    }
                }

                boolean confirmed = false;

                // A tap on a different cell selects that filtered position, and a tap on the
                // current one confirms. Cells are tested at a 30-pixel vertical pitch from y 48.
                for (int cell = 0; cell < visibleCount; ++cell)
                {
                    if (GameScreen.isPointerIn(34 + 30 * (cell % 6), 48 + 30 * (cell / 6), 26, 27, false))
                    {
                        if (this.selected != cell)
                        {
                            this.selected = cell;
                        }
                        else
                        {
                            confirmed = true;
                        }

                        break;
                    }
                }

                if (!confirmed && !GameEngine.hasFlag(131072) && !GameEngine.hasFlag(65536))
                {
                    if (GameEngine.hasFlag(262144))
                    {
                        return true;
                    }

                    // Flag 2 returns to the recharge tab and sets selected to 0 directly, since
                    // that list has no item entries.
                    if (GameEngine.hasFlag(2))
                    {
                        if (this.category != 0)
                        {
                            this.category = 0;
                            this.selected = 0;
                        }
                    }
                    else if (GameEngine.hasFlag(4))
                    {
                        if (this.category != 1)
                        {
                            this.category = 1;
                            this.resetSelection();
                        }
                    }
                    else if (GameEngine.hasFlag(8))
                    {
                        if (this.category != 2)
                        {
                            this.category = 2;
                            this.resetSelection();
                        }
                    }
                    else if (GameEngine.hasFlag(16))
                    {
                        if (this.category != 3)
                        {
                            this.category = 3;
                            this.resetSelection();
                        }
                    }
                    else if (GameEngine.hasFlag(32))
                    {
                        if (this.category != 4)
                        {
                            this.category = 4;
                            this.resetSelection();
                        }
                    }
                    else if (GameEngine.hasFlag(8192))
                    {
                        // Stepping back is ignored on the recharge tab. After each move,
                        // loadSelectedItem asks for the newly selected item's description if it
                        // has none yet.
                        if (this.category != 0 && this.selected > 0)
                        {
                            --this.selected;

                            if (this.selected < this.scroll)
                            {
                                this.scroll -= 6;
                            }

                            this.loadSelectedItem();
                        }
                    }
                    else if (GameEngine.hasFlag(16384))
                    {
                        // The forward bound is recounted from items each time, so it follows the
                        // current tab's contents.
                        int count = 0;

                        for (int index = 0; index < this.itemCount; ++index)
                        {
                            if (this.items[index].type == this.category)
                            {
                                ++count;
                            }
                        }

                        if (this.selected < count - 1)
                        {
                            ++this.selected;

                            if (this.selected > this.scroll + 18)
                            {
                                this.scroll += 6;
                            }

                            this.loadSelectedItem();
                        }
                    }
                    else if (GameEngine.hasFlag(4096))
                    {
                        if (this.selected >= 6)
                        {
                            this.selected -= 6;

                            if (this.scroll > this.selected)
                            {
                                this.scroll -= 6;
                            }

                            this.loadSelectedItem();
                        }
                    }
                    else if (GameEngine.hasFlag(32768))
                    {
                        int count = 0;

                        for (int index = 0; index < this.itemCount; ++index)
                        {
                            if (this.items[index].type == this.category)
                            {
                                ++count;
                            }
                        }

                        if (this.selected + 6 < count)
                        {
                            this.selected += 6;

                            if (this.selected > this.scroll + 18)
                            {
                                this.scroll += 6;
                            }

                            this.loadSelectedItem();
                        }
                    }
                    else if (GameEngine.hasFlag(1024))
                    {
                        if (this.category < 4)
                        {
                            ++this.category;
                        }
                        else
                        {
                            this.category = 0;
                        }
                    }
                }
                else
                {
                    // Confirming an item opens the currency choice with the first currency
                    // highlighted.
                    this.state = 2;
                    this.currency = 0;
                }
            }
            else if (this.state == 2)
            {
                boolean confirmed = false;

                for (int row = 0; row < 2; ++row)
                {
                    // The two currency rows are (fontHeight + 4) pixels apart from y 170, matching
                    // the highlight drawn for each currency index.
                    if (GameScreen.isPointerIn(40, 170 + (GraphicsHelper.fontHeight() + 4) * row, 160, GraphicsHelper.fontHeight() + 4, false))
                    {
                        if (row != this.currency)
                        {
                            this.currency = row;
                        }
                        else
                        {
                            confirmed = true;
                        }
                    }
                }

                // With only two rows, both row-up and row-down flip between 0 and 1.
                if (GameEngine.hasFlag(4096))
                {
                    this.currency ^= 1;
                }
                else if (GameEngine.hasFlag(32768))
                {
                    this.currency ^= 1;
                }

                // Back returns to the grid, but a confirm arriving in the same frame is still
                // processed below.
                if (GameEngine.hasFlag(262144))
                {
                    this.state = 0;
                }

                if (confirmed || GameEngine.hasFlag(131072) || GameEngine.hasFlag(65536))
                {
                    // Turns the filtered position back into an array index. For example, with
                    // entry types [1, 2, 2, 3], category 2 and selected 1, the loop skips index 0,
                    // counts index 1 as position 0, and stops at index 2.
                    int found = -1;
                    int counter = 0;

                    for (int index = 0; index < this.itemCount; ++index)
                    {
                        if (this.items[index].type != this.category)
                        {
                            continue;
                        }

                        if (counter == this.selected)
                        {
                            found = index;
                            break;
                        }

                        ++counter;
                    }

                    this.targetIndex = found;

                    // Usable goods open the quantity keypad, capped at 20. Any other entry is
                    // bought once through sendTriggerCode with quantity 1 and the chosen currency.
                    if (found >= 0 && this.items[this.targetIndex].sprite.isUsable())
                    {
                        if (found >= 0)
                        {
                            if (this.amountInput == null)
                            {
                                this.amountInput = new NumberKeypad(this.owner);
                            }

                            this.amountInput.setMaxValue(20);
                            this.state = 1;
                        }
                    }
                    else if (found >= 0)
                    {
                        GameEngine.sendTriggerCode(this.items[found].id, 1, this.currency);
                    }
                }
            }
            else
            {
                // Quantity keypad for the item tabs. It is given the dialog's button layout before
                // the flags are read.
                GameScreen.instance.checkButtonPair(48, 274, 34, 18, 154);

                if (GameEngine.hasFlag(131072) || GameEngine.hasFlag(65536))
                {
                    // The array index is found again from the filtered position before sending. A
                    // keypad value of 0 sends nothing, and the screen returns to the grid either
                    // way.
                    int found = -1;
                    int counter = 0;

                    for (int index = 0; index < this.itemCount; ++index)
                    {
                        if (this.items[index].type == this.category)
                        {
                            if (counter == this.selected)
                            {
                                found = index;
                                break;
                            }

                            ++counter;
                        }
                    }

                    if (this.amountInput.getValue() > 0)
                    {
                        GameEngine.sendTriggerCode(this.items[found].id, this.amountInput.getValue(), this.currency);
                    }

                    this.state = 0;
                    return false;
                }

                if (GameEngine.hasFlag(262144))
                {
                    this.state = 0;
                }
                else
                {
                    this.amountInput.handleKeypadInput();
                }
            }

            return false;
        }

        if (this.kind == 3)
        {
            // In the stall, a message blocks input until confirm or back clears it; taps do not
            // dismiss it here.
            if (this.showMessage)
            {
                if (!GameEngine.hasFlag(131072) && !GameEngine.hasFlag(65536))
                {
                    if (GameEngine.hasFlag(262144))
                    {
                        this.showMessage = false;
                    }
                }
                else
                {
                    this.showMessage = false;
                }

                return false;
            }

            // Browse loop used after markDirty. It moves through the role's effect slots, requests
            // details for slots not yet loaded, and scrolls the detail panel. Confirm returns
            // true, and back returns true with selected set to -1.
            if (this.loaded)
            {
                boolean confirmed = false;
                GameScreen.instance.checkBottomButton();

                for (int slot = 0; slot < 6; ++slot)
                {
                    if (GameScreen.isPointerIn(34 + slot * 30, 63, 27, 27, false))
                    {
                        if (this.selected != slot)
                        {
                            this.selected = slot;
                        }
                        else
                        {
                            confirmed = true;
                        }

                        break;
                    }
                }

                if (!confirmed && !GameEngine.hasFlag(131072) && !GameEngine.hasFlag(65536))
                {
                    if (GameEngine.hasFlag(262144))
                    {
                        this.selected = -1;
                        return true;
                    }

                    if (GameEngine.hasFlag(8192))
                    {
                        if (this.selected > 0)
                        {
                            --this.selected;
                            MapNode entry;

                            // Details are requested only for an occupied slot whose Gear selected
                            // flag or Pet active flag is still false, so each one is fetched once.
                            if ((entry = GameEngine.getGameData().getEffectSlot(this.selected)) != null)
                            {
                                if (entry.type == 0)
                                {
                                    if (!entry.sprite.selected)
                                    {
                                        this.selectSlot(this.selected);
                                    }
                                }
                                else if (!entry.track.active)
                                {
                                    this.selectSlot(this.selected);
                                }
                            }
                        }
                    }
                    else if (GameEngine.hasFlag(16384))
                    {
                        if (this.selected < 5)
                        {
                            ++this.selected;
                            MapNode entry;

                            if ((entry = GameEngine.getGameData().getEffectSlot(this.selected)) != null)
                            {
                                if (entry.type == 0)
                                {
                                    if (!entry.sprite.selected)
                                    {
                                        this.selectSlot(this.selected);
                                    }
                                }
                                else if (!entry.track.active)
                                {
                                    this.selectSlot(this.selected);
                                }
                            }
                        }
                    }
                    else if (GameEngine.hasFlag(4096))
                    {
                        // Row flags scroll the detail panel instead of the slot row. Scrolling
                        // down stops while owner.isOverflowed() returns false.
                        if (this.scroll > 0)
                        {
                            --this.scroll;
                        }
                    }
                    else if (GameEngine.hasFlag(32768) && !this.owner.isOverflowed())
                    {
                        ++this.scroll;
                    }

                    return false;
                }

                return true;
            }

            if (this.state == 0) //道具栏
            {
                boolean confirmed = false;

                // Tapping a new slot selects it and requests its details when not yet loaded.
                // Another player's stall is read from items, and the player's own from the role's
                // effect slots.
                for (int slot = 0; slot < 6; ++slot)
                {
                    if (GameScreen.isPointerIn(34 + slot * 30, 63, 27, 27, false))
                    {
                        if (this.selected != slot)
                        {
                            this.selected = slot;

                            if (!this.isOwnShop())
                            {
                                if (this.items[this.selected] != null)
                                {
                                    if (this.items[this.selected].type == 0)
                                    {
                                        if (!this.items[this.selected].sprite.selected)
                                        {
                                            this.selectSlot(this.selected);
                                        }
                                    }
                                    else if (!this.items[this.selected].track.active)
                                    {
                                        this.selectSlot(this.selected);
                                    }
                                }
                            }
                            else
                            {
                                MapNode[] slots;

                                if ((slots = GameEngine.getGameData().getEffectSlots())[this.selected] != null)
                                {
                                    if (slots[this.selected].type == 0)
                                    {
                                        if (!slots[this.selected].sprite.selected)
                                        {
                                            this.selectSlot(this.selected);
                                        }
                                    }
                                    else if (!slots[this.selected].track.active)
                                    {
                                        this.selectSlot(this.selected);
                                    }
                                }
                            }
                        }
                        else
                        {
                            confirmed = true;
                        }

                        break;
                    }
                }

                if (!confirmed && !GameEngine.hasFlag(131072) && !GameEngine.hasFlag(65536))
                {
                    if (GameEngine.hasFlag(262144))
                    {
                        return true;
                    }

                    if (GameEngine.hasFlag(8192))
                    {
                        if (this.selected > 0)
                        {
                            // Changing slot resets the detail scroll to 0 before requesting the
                            // new slot's details.
                            --this.selected;
                            this.scroll = 0;

                            if (!this.isOwnShop())
                            {
                                if (this.items[this.selected] != null)
                                {
                                    if (this.items[this.selected].type == 0)
                                    {
                                        if (!this.items[this.selected].sprite.selected)
                                        {
                                            this.selectSlot(this.selected);
                                        }
                                    }
                                    else if (!this.items[this.selected].track.active)
                                    {
                                        this.selectSlot(this.selected);
                                    }
                                }
                            }
                            else
                            {
                                MapNode[] slots;

                                if ((slots = GameEngine.getGameData().getEffectSlots())[this.selected] != null)
                                {
                                    if (slots[this.selected].type == 0)
                                    {
                                        if (!slots[this.selected].sprite.selected)
                                        {
                                            this.selectSlot(this.selected);
                                        }
                                    }
                                    else if (!slots[this.selected].track.active)
                                    {
                                        this.selectSlot(this.selected);
                                    }
                                }
                            }
                        }

                        return false;
                    }

                    if (GameEngine.hasFlag(16384))
                    {
                        if (this.selected < 5)
                        {
                            ++this.selected;
                            this.scroll = 0;

                            if (!this.isOwnShop())
                            {
                                if (this.items[this.selected] != null)
                                {
                                    if (this.items[this.selected].type == 0)
                                    {
                                        if (!this.items[this.selected].sprite.selected)
                                        {
                                            this.selectSlot(this.selected);
                                        }
                                    }
                                    else if (!this.items[this.selected].track.active)
                                    {
                                        this.selectSlot(this.selected);
                                    }
                                }
                            }
                            else
                            {
                                MapNode[] slots;

                                if ((slots = GameEngine.getGameData().getEffectSlots())[this.selected] != null)
                                {
                                    if (slots[this.selected].type == 0)
                                    {
                                        if (!slots[this.selected].sprite.selected)
                                        {
                                            this.selectSlot(this.selected);
                                        }
                                    }
                                    else if (!slots[this.selected].track.active)
                                    {
                                        this.selectSlot(this.selected);
                                    }
                                }
                            }
                        }

                        return false;
                    }

                    // Taps on the two small areas in the bottom bar act like the row-up and
                    // row-down flags and scroll the detail panel.
                    if (GameScreen.isPointerIn(78, 306, 20, 12, false) || GameEngine.hasFlag(4096))
                    {
                        if (this.scroll > 0)
                        {
                            --this.scroll;
                        }
                    }
                    else if ((GameScreen.isPointerIn(146, 306, 20, 12, false) || GameEngine.hasFlag(32768)) && !this.owner.isOverflowed())
                    {
                        ++this.scroll;
                    }

                    return false;
                }

                // Confirm on another player's stall opens buy/cancel (codes 3 and 4), but only for
                // an occupied slot.
                if (!this.isOwnShop())
                {
                    if (this.items[this.selected] != null)
                    {
                        this.optionCount = 2;
                        this.options[0] = 3;
                        this.options[1] = 4;
                        this.state = 1;
                        this.cursor = 0;
                    }

                    return false;
                }

                MapNode[] slots;

                // On the player's own stall, an empty slot offers item or pet listing (codes 0 and
                // 1), and an occupied slot offers only unlisting (code 2).
                if ((slots = GameEngine.getGameData().getEffectSlots())[this.selected] == null)
                {
                    this.optionCount = 2;
                    this.options[0] = 0;
                    this.options[1] = 1;
                }
                else
                {
                    this.optionCount = 1;
                    this.options[0] = 2;
                }

                this.state = 1;
                this.cursor = 0;
                return false;
            }

            if (this.state == 1) //菜单
            {
                boolean confirmed = false;

                for (int row = 0; row < this.optionCount; ++row)
                {
                    // Menu rows are 19 pixels apart below y 90, under the selected slot. A second
                    // tap on the highlighted row confirms it.
                    if (GameScreen.isPointerIn(34 + 30 * this.selected, 90 + row * 19, 34, 19, false))
                    {
                        if (this.cursor != row)
                        {
                            this.cursor = row;
                        }
                        else //选择菜单后
                        {
                            confirmed = true;
                        }

                        break;
                    }
                }

                if (!confirmed && !GameEngine.hasFlag(131072) && !GameEngine.hasFlag(65536))
                {
                    if (GameEngine.hasFlag(262144))
                    {
                        this.state = 0;
                        return false;
                    }

                    if (GameEngine.hasFlag(4096))
                    {
                        if (this.cursor > 0)
                        {
                            --this.cursor;
                        }

                        return false;
                    }

                    if (GameEngine.hasFlag(32768) && this.cursor < this.optionCount - 1)
                    {
                        ++this.cursor;
                    }

                    return false;
                }

                // Option codes act by value. 0 opens the bag dialog, 1 opens a new pet picker, 2
                // sends sendSlotAction for this slot, 3 opens the purchase confirmation, and 4
                // only closes the menu.
                if (this.options[this.cursor] == 0)
                {
                    if (this.dialog == null)
                    {
                        this.dialog = new ItemPanel(this.owner, 1, true);
                    }

                    this.dialog.setState(1);
                    this.state = 2;
                    return false;
                }

                if (this.options[this.cursor] == 1)
                {
                    this.subPanel = new PetScreen(this.owner);
                    this.subPanel.setStorageType(1);
                    this.state = 4;
                    return false;
                }

                if (this.options[this.cursor] == 2)
                {
                    GameEngine.sendSlotAction(this.selected);
                    this.state = 0;
                    return false;
                }

                if (this.options[this.cursor] == 3)
                {
                    this.state = 5;
                    this.cursor = 0;
                    return false;
                }

                if (this.options[this.cursor] == 4)
                {
                    this.state = 0;
                }

                return false;
            }

            if (this.state == 2)
            {
                // update returns true once the dialog closes, and state returns to 0 before the
                // chosen bag slot is checked.
                if (this.dialog.update())
                {
                    this.state = 0;
                    int slot;

                    if ((slot = this.dialog.getPendingSlot()) >= 0 && GameEngine.getGameData().getBagItem(slot) != null)
                    {
                        Role role = GameEngine.getGameData();
                        Gear gear = role.getBagItem(slot);

                        // Listing is refused for bound items (isLocked), then for locked items
                        // (locked), then for bag slots outside the active range; each refusal
                        // shows its message.
                        if (gear.isLocked())
                        {
                            this.showMessage("该物品已绑定，无法交易。");
                        }
                        else if (gear.locked)
                        {
                            this.showMessage("该物品已加锁，无法交易。");
                        }
                        else if (slot < 36 + role.packageTier * 18 + role.bagBonus
                                 && (slot < 36 + role.packageTier * 18
                                     || slot >= 36 + role.packageTier * 18 + role.bagBonus
                                     || role.expiryA >= 0))
                        {
                            this.targetIndex = slot;
                            this.quantity = this.dialog.getPendingCount(); //出售道具数量
                            this.targetType = 0;
                            this.state = 3;

                            if (this.amountInput == null)
                            {
                                this.amountInput = new NumberKeypad(this.owner);
                            }

                            // Prices go up to 100000000, unlike the 20 cap used for quantities.
                            this.amountInput.setMaxValue(100000000);
                        }
                        else
                        {
                            this.showMessage("行囊格失效，无法使用。");
                        }
                    }
                }
            }
            else if (this.state == 3)
            {
                // Price entry. Confirm sends the listing with the keypad value as the price, back
                // abandons it, and any other input goes to the keypad.
                GameScreen.instance.checkButtonPair(48, 272, 36, 19, 153);

                if (!GameEngine.hasFlag(131072) && !GameEngine.hasFlag(65536))
                {
                    if (GameEngine.hasFlag(262144))
                    {
                        this.state = 0;
                    }
                    else
                    {
                        this.amountInput.handleKeypadInput();
                    }
                }
                else
                {
                    GameEngine.sendListOnStall(this.targetType, this.targetIndex, this.quantity, this.amountInput.getValue());
                    this.state = 0;
                }
            }
            else if (this.state == 4)
            {
                // handleInput on the picker returns true when it closes. The chosen pet index is
                // read from PetScreen's static getter, and -1 means none was chosen.
                if (this.subPanel.handleInput())
                {
                    this.state = 0;
                    this.targetIndex = PetScreen.getSelectedPetId();
                    this.targetType = 1;

                    if (this.targetIndex >= 0)
                    {
                        Pet pet;

                        // A pet that is not free shows the bound message; otherwise price entry
                        // opens for it with targetType 1.
                        if (!(pet = GameEngine.getGameData().getEquip(this.targetIndex)).isFree())
                        {
                            this.showMessage("该宠物已绑定，无法交易。");
                        }
                        else
                        {
                            this.state = 3;

                            if (this.amountInput == null)
                            {
                                this.amountInput = new NumberKeypad(this.owner);
                            }

                            this.amountInput.setMaxValue(100000000);
                        }
                    }

                    // The picker is dropped after it closes; the next pet listing builds a new
                    // one.
                    this.subPanel = null;
                }
            }
            else if (this.state == 5)
            {
                GameScreen.instance.checkButtonPair(48, 176, 36, 19, 153);

                if (!GameEngine.hasFlag(131072) && !GameEngine.hasFlag(65536))
                {
                    if (GameEngine.hasFlag(262144))
                    {
                        this.state = 0;
                    }
                }
                else
                {
                    if (this.items[this.selected] != null)
                    {
                        // The purchase request carries the shop id, the slot index, and the
                        // entry's serial from y. An empty slot sends nothing.
                        GameEngine.sendShopPurchase(this.shopId, this.selected, this.items[this.selected].y);
                    }

                    this.state = 0;
                }
            }

            return false;
        }

        return false;
    }

    /**
     * Checks the card number and password lengths required for the current carrier, and shows that
     * carrier's rule as a message when they do not match. Otherwise it maps the selected list row
     * to a payment channel and sends the request with amount. A carrier not listed skips the
     * length check.
     */
    public final void validateCardNumbers(String cardNumber, String password)
    {
        String error = "";
        int numberLength = cardNumber.length();
        int passwordLength = password.length();
        boolean invalid = false;

        switch (carrier)
        {
            // Each case accepts exactly one pair of lengths. For example, carrier 10 accepts a
            // 15-character number with a 19-character password, and anything else is rejected.
            case 1:
                if (numberLength == 17 && passwordLength == 18)
                {
                    break;
                }

                invalid = true;
                error = "神州行全国卡系列号为17位，密码是18位。";
                break;

            case 2:
                if (numberLength == 16 && passwordLength == 17)
                {
                    break;
                }

                invalid = true;
                error = "神州行江苏地方卡系列号为16位，密码是17位。";
                break;

            case 3:
                if (numberLength == 10 && passwordLength == 8)
                {
                    break;
                }

                invalid = true;
                error = "神州行浙江地方卡系列号为10位，密码是8位。";
                break;

            case 4:
                if (numberLength == 16 && passwordLength == 21)
                {
                    break;
                }

                invalid = true;
                error = "神州行辽宁地方卡系列号为16位，密码是21位。";
                break;

            case 5:
                if (numberLength == 17 && passwordLength == 18)
                {
                    break;
                }

                invalid = true;
                error = "神州行广东地方卡系列号为17位，或者提示密码是18位。";
                break;

            case 6:
                if (numberLength == 16 && passwordLength == 17)
                {
                    break;
                }

                invalid = true;
                error = "神州行福建地方卡系列号为16位，或者提示密码是17位。";
                break;

            case 10:
                if (numberLength == 15 && passwordLength == 19)
                {
                    break;
                }

                invalid = true;
                error = "联通充值卡系列号为15位，密码是19位";
                break;

            case 11:
                if (numberLength == 15 && passwordLength == 8)
                {
                    break;
                }

                invalid = true;
                error = "盛大卡系列号为15位，密码是8位。";
                break;

            case 12:
                if (numberLength == 16 && passwordLength == 8)
                {
                    break;
                }

                invalid = true;
                error = "巨人卡系列号为16位，密码是8位。";
                break;

            default:
                break;
        }

        if (invalid)
        {
            showMessage(error);
            return;
        }

        // The channel is decided by the list row, not by carrier. The isVersion44 rows 0 to 3 give
        // 11 to 14. In the six-row list, rows 0 and 1 give 1, row 2 gives 4, row 3 gives 2 and row
        // 4 gives 3. Any other row keeps the default of 1.
        int channel = 1;

        if (GameScreen.isVersion44)
        {
            if (selected == 0)
            {
                channel = 11; //神州行卡
            }
            else if (selected == 1)
            {
                channel = 12; //联通卡
            }
            else if (selected == 2)
            {
                channel = 13; //盛大卡
            }
            else if (selected == 3)
            {
                channel = 14; //巨人卡
            }
        }
        else if (selected == 0) // 神州行
        {
            channel = 1;
        }
        else if (selected == 1) // 地方充值卡
        {
            channel = 1;
        }
        else if (selected == 2) // 联通
        {
            channel = 4;
        }
        else if (selected == 3) // 盛大互动娱乐
        {
            channel = 2;
        }
        else if (selected == 4) // 巨人网络
        {
            channel = 3;
        }

        //请求充值
        GameEngine.sendPaymentRequest(channel, cardNumber, password, amount);
    }

    /**
     * Shows the server's recharge reply: code 1 gives the submitted notice, and any other code
     * gives the failure text.
     */
    public final void showPayResult(int code)
    {
        if (code == 1)
        {
            message = "已提交！稍后您将收到充值是否成功的通知。";
        }
        else
        {
            message = "充值失败！有问题请与客服联系021-55500000。";
        }

        showMessage = true;
    }

    /**
     * Turns the filtered position in selected back into an array index and resolves that entry's
     * template. If the template has no description, one is requested. With selected -1, the
     * counter never matches, so nothing happens.
     */
    private void loadSelectedItem() //加载物品描述
    {
        int found = -1;
        int counter = 0;

        for (int index = 0; index < this.itemCount; ++index)
        {
            if (this.items[index].type == this.category)
            {
                if (counter == this.selected)
                {
                    found = index;
                    break;
                }

                ++counter;
            }
        }

        if (found >= 0)
        {
            if (this.items[found].sprite.template == null)
            {
                this.items[found].sprite.template = ItemManager.getInstance().getItem(this.items[found].sprite.itemId);
            }

            if (this.items[found].sprite.template.description == null)
            {
                GameEngine.requestItemDescription(this.items[found].sprite.itemId);
            }
        }
    }

    /**
     * Selects the first entry of the new tab, or -1 when the tab has no entries, then loads that
     * entry's description.
     */
    private void resetSelection() //物品选择重置
    {
        int count = 0;
        this.selected = 0;

        for (int index = 0; index < this.itemCount; ++index)
        {
            if (this.items[index].type == this.category)
            {
                ++count;
            }
        }

        if (count == 0)
        {
            this.selected = -1;
        }

        this.loadSelectedItem();
    }

    /**
     * Converts the shown list row to its index in the full six-row list. The isVersion44 list
     * leaves out the regional row, so each row after the first moves up by one: rows 1, 2 and 3
     * become 2, 3 and 4.
     */
    private int cardRow()
    {
        if (GameScreen.isVersion44 && this.selected > 0)
        {
            return this.selected + 1;
        }

        return this.selected;
    }

    /**
     * Sets loaded, which switches kind 3 input to the browse loop; the flag argument is not read.
     */
    public final void markDirty(boolean flag)
    {
        loaded = true;
    }

    public final int getSelected()
    {
        return this.selected;
    }

    /**
     * The player's own stall is indicated by shopId 0 or the player's role id, and in that case
     * slot data comes from the role rather than items.
     */
    private boolean isOwnShop()
    {
        //我的店铺
        if (shopId == 0)
        {
            return true;
        }

        if (shopId == GameEngine.getGameData().id)
        {
            return true;
        }

        return false;
    }

    // the price of the chosen stall entry
    public final int getSelectedPrice()
    {
        // Price of the selected stall slot, taken from the role's effect slot for the player's own
        // stall and from items otherwise. An empty slot yields 0.
        MapNode entry = this.isOwnShop() ? GameEngine.getGameData().getEffectSlot(this.selected) : this.items[this.selected];
        return entry == null ? 0 : entry.x;
    }

    public final int getSelectedIndex()
    {
        return selected;
    }

    public final int getResult()
    {
        return result;
    }

    /**
     * Appends a priced Gear in kinds 1 and 2. Once capacity is reached, further items are dropped
     * without notice. The array must already exist through setCapacity.
     */
    public final void addItem(Gear gear, int price)
    {
        if (this.itemCount >= this.capacity)
        {
            return;
        }

        this.items[this.itemCount] = new MapNode(gear.itemId);
        this.items[this.itemCount].x = price;
        this.items[this.itemCount].sprite = gear;
        ++this.itemCount;
    }

    /**
     * Sets the modal message. Input in kinds 2 and 3 is blocked until it is dismissed.
     */
    public final void showMessage(String text)
    {
        this.message = text;
        this.showMessage = true;
    }

    /**
     * A first byte of 1 reports success. Anything else reports failure, naming the currency
     * currently chosen.
     */
    public final void showBuyResult(byte[] data)
    {
        if (data[0] == 1)
        {
            this.message = "购买成功！";
            this.showMessage = true;
            return;
        }

        this.message = (currency == 0 ? "通" : "魔") + "宝不足或者包裹已满，购买失败！";
        this.showMessage = true;
    }

    /**
     * Code 1 empties the given slot. Any other code shows the server text as a message.
     */
    public final void handleResult(int code, int slot, String text)
    {
        if (code == 1)
        {
            this.items[slot] = null;
            return;
        }

        this.message = text;
        this.showMessage = true;
    }

    /**
     * Fills one stall slot from server data, first creating the six-slot array (itemCount 6) if
     * none exists. Type 0 builds a Gear with its stack count narrowed to a byte. Any other type
     * builds a Pet whose attributes come from the owner's monster lookup.
     */
    public final void setItem(int slot, int id, int type, int stackCount, int price, int serial)
    {
        if (this.items == null)
        {
            this.items = new MapNode[6];
            this.itemCount = 6;
        }

        MapNode entry = new MapNode(id);
        entry.type = (byte)type;
        entry.x = price;
        entry.y = serial;
        this.items[slot] = entry;

        if (type == 0)
        {
            this.items[slot].sprite = new Gear(id);
            this.items[slot].sprite.stackCount = (byte)stackCount;
            return;
        }

        this.items[slot].track = new Pet(id);
        AttributeSet attributes = this.owner.findMonsterById(id);
        this.items[slot].track.setOwner(attributes);
    }

    /**
     * Requests link details for a slot. For the player's own stall it does so only when the role's
     * slot is occupied. For another stall it requests details for any occupied slot and also asks
     * for an item's description when its template has none.
     */
    public final void selectSlot(int slot)
    {
        if (isOwnShop())
        {
            if (GameEngine.getGameData().getEffectSlot(slot) != null)
            {
                GameEngine.sendItemLinkDetail(0, shopId, slot);
            }

            return;
        }

        if (items[slot] != null)
        {
            GameEngine.sendItemLinkDetail(0, shopId, slot);

            if (items[slot].type == 0)
            {
                if (items[slot].sprite.template == null)
                {
                    items[slot].sprite.template = ItemManager.getInstance().getItem(items[slot].sprite.itemId);
                }

                if (items[slot].sprite.template.description == null)
                {
                    GameEngine.requestItemDescription(items[slot].sprite.itemId);
                }
            }
        }
    }

    /**
     * Returns the slot's Gear, or null when the slot is empty. A pet slot also gives null, since
     * it has no sprite set by setItem.
     */
    public final Gear getGoodsAt(int slot)
    {
        if (this.items[slot] == null)
        {
            return null;
        }

        return this.items[slot].sprite;
    }

    /**
     * Returns the slot's Pet, or null for an empty slot. An item slot also gives null, since it
     * has no track set by setItem.
     */
    public final Pet getPetAt(int slot)
    {
        if (this.items[slot] == null)
        {
            return null;
        }

        return this.items[slot].track;
    }

    /**
     * Replaces items with a list parsed from data. The first byte is the count, and a count above
     * 127 reads as negative, so the array allocation throws NegativeArraySizeException. Each entry
     * is a one-byte id, a two-byte item id, one skipped byte, an item block parsed by
     * owner.readItem (which returns the next offset), a four-byte price and a one-byte type.
     */
    public final void load(byte[] data)
    {
        int offset = 0;
        offset++;
        this.itemCount = data[0];
        this.items = new MapNode[this.itemCount];

        for (int index = 0; index < this.itemCount; ++index)
        {
            byte entryId = data[offset++];
            short itemId = GraphicsHelper.readShortLE(data, offset);
            offset += 2;
            MapNode entry = new MapNode(entryId);
            Gear gear = new Gear(itemId);
            entry.sprite = gear;
            // This byte is stepped over without being read.
            ++offset;
            // The owner's debug log is replaced before each item is parsed.
            this.owner.debugLog = new StringBuffer("GetEshop");
            offset = this.owner.readItem(gear, data, offset);
            int price = GraphicsHelper.readIntLE(data, offset);
            offset += 4;
            entry.type = data[offset++];
            entry.x = price;
            this.items[index] = entry;
        }
    }
}
