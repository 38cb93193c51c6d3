/*
 * Exercises the grocer's shop, the mall's purchases and recharge form, the role's own stall,
 * another player's stall and the trade view by pressing keys and tapping tiles as a player would.
 * It then checks silver, 通宝 and 魔宝 balances and bag counts. Each test starts from a freshly
 * entered world. The helpers wait on Client.Until conditions before pressing keys, so a press
 * lands only once the expected panel or value is showing. Private fields are read through
 * Client.get, intField and flag. ShopService's static paid flag is set by reflection to decide
 * whether billing succeeds. Many helpers assume the cursor sits where the previous helper left it,
 * so the order of calls matters.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Shops, mall, recharge, stalls and trade through ShopScreen, RechargeForm and TradeView as the
 * engine opens them, against the stand-in's ShopService. Silver and pets come from the login gift (PetsTest), a bound
 * item from the bag's menu (BagTest); the other player is the stand-in's 侠客 on map 1, stood next to at (11,12).
 */
@RunWith(MidletRunner.class)
public class ShopTest {
    /**
     * The grocer's tile is tapped to open the NPC shop. XIAKE is the other player's id, matched
     * against player menu entries and stall shop ids.
     */
    static final int GROCER_X = 12, GROCER_Y = 14, XIAKE = 900101;

    /**
     * Runs before every test, so balances start from the same values: the mall test sees 300 通宝
     * and 300 魔宝.
     */
    @Before
    public void newRole() {
        Client.enterWorld();
    }

    static Role role() {
        return GameEngine.getGameData();
    }

    static Object menu() {
        return Client.engine().menu;
    }

    static void await(Client.Until u, String what) {
        u.await(what);
    }

    /** The mall or the NPC shop open as the engine's panel, or a stall as the chat's popup. */
    static ShopScreen shop() {
        // A stall shows as the chat's popup instead of the engine's menu, so the popup is the
        // fallback. The result can be null while neither is showing, which the waits below check
        // for.
        return menu() instanceof ShopScreen ? (ShopScreen) menu() : Client.engine().chat.getPopup();
    }

    /** ShopScreen's own message box, then OK on it. */
    static void awaitShopMessage(final String text) {
        // shop() is looked up again on every poll because the panel can be replaced between
        // presses.
        await(new Client.Until() {
            boolean met() {
                return shop() != null && Client.flag(shop(), "showMessage")
                        && ((String) Client.get(shop(), "message")).indexOf(text) >= 0;
            }
        }, "shop message " + text);
        // FIRE dismisses the shop's message box so later presses reach the shop itself.
        Client.press(Client.FIRE);
    }

    /** The engine's message box, then OK on it. */
    static void awaitMessage(String text) {
        Client.awaitMessage(text);
        Client.press(Client.FIRE);
    }

    /**
     * Adds up stackCount over all 72 bag slots for the item, with empty slots counting 0. For
     * example, two slots of item 301 holding 3 and 2 give 5.
     */
    static int count(int itemId) {
        int n = 0;
        for (int i = 0; i < 72; i++) {
            Gear g = role().getBagItem(i);
            n += g != null && g.itemId == itemId ? g.stackCount : 0;
        }
        return n;
    }

    static void awaitGold(final int gold) {
        // Waits for an exact balance, not a lower bound. The failure text is built when the wait
        // starts, so it shows the silver held at that moment.
        await(new Client.Until() {
            boolean met() {
                return role().getSilver() == gold;
            }
        }, "silver " + gold + ", has " + role().getSilver());
    }

    static void tapTile(int x, int y) {
        TileMap map = Client.engine().map;
        // Tiles are 16 pixels (x << 4), shifted by the map's scroll and by 8 to hit the tile's
        // centre. With tile 12 and pixelX 0 the tap lands at x 200.
        Client.tap((x << 4) - map.getPixelX() + 8, (y << 4) - map.getPixelY() + 8);
    }

    /** The grocer's dialog, past its greeting, then its service 购买物品. */
    static void openGrocer() {
        tapTile(GROCER_X, GROCER_Y);
        await(new Client.Until() {
            boolean met() {
                // The wait's label names state 29 as the grocer's dialog; key presses before it
                // appears would be lost.
                return Client.engine().screenState == 29;
            }
        }, "the grocer's dialog");
        // Two OKs pass the greeting and pick the service, and only then does the ShopScreen take
        // the menu slot.
        Client.press(Client.FIRE);
        Client.press(Client.FIRE);
        await(new Client.Until() {
            boolean met() {
                return menu() instanceof ShopScreen;
            }
        }, "the grocer's shop");
    }

    /** Walks to the tile, then opens the players next to it (tap on the own tile) and runs the action on one. */
    static void playerAction(final int x, final int y, int playerId, String action) {
        // Walks only when needed and waits until the role has stopped, so the second tap falls on
        // the role's own tile.
        if (role().tileX != x || role().tileY != y) {
            tapTile(x, y);
            await(new Client.Until() {
                boolean met() {
                    return role().tileX == x && role().tileY == y && !role().isMoving();
                }
            }, "standing on " + x + "," + y);
        }
        // A tap on the own tile opens the PlayerMenuPanel of players next to it. The wait requires
        // at least one entry.
        tapTile(x, y);
        await(new Client.Until() {
            boolean met() {
                return menu() instanceof PlayerMenuPanel && Client.intField(menu(), "count") > 0;
            }
        }, "the players here");
        Object[] entries = (Object[]) Client.get(menu(), "entries");
        int row = 0;
        // Assumes playerId is listed; the row found is how far the cursor moves down from the
        // first entry.
        while (((Button) entries[row]).id != playerId) {
            row++;
        }
        Client.press(Client.DOWN, row);
        Client.press(Client.FIRE);
        // The labels come from the row of menuLabels picked by menuType, and action must match one
        // of them exactly.
        String[] labels = ((String[][]) Client.get(menu(), "menuLabels"))[Client.intField(menu(), "menuType")];
        int i = 0;
        while (!labels[i].equals(action)) {
            i++;
        }
        Client.press(Client.DOWN, i);
        Client.press(Client.FIRE);
    }

    static void setPaid(boolean paid) throws Exception {
        // paid is a static field, so it is set with a null target. It is reached through the
        // system class loader by name.
        java.lang.reflect.Field f = ClassLoader.getSystemClassLoader().loadClass("ShopService").getDeclaredField("paid");
        f.setAccessible(true);
        f.setBoolean(null, paid);
    }

    /** Mall tab 1: the card row, the first face value, 是; returns the recharge form. */
    static RechargeForm cardForm(int row, int region) {
        // Moves by the difference from the current selection, so it works wherever the cursor is.
        // For example, selected 1 and row 4 give 3 presses down.
        Client.press(Client.DOWN, row - Client.intField(shop(), "selected"));
        Client.press(Client.FIRE);
        // Row 1 has a region sub-list, used for the 江苏 local card in cardLengthsPerCarrier.
        if (row == 1) {
            Client.press(Client.DOWN, region);
            Client.press(Client.FIRE);
        }
        Client.press(Client.FIRE);
        Client.press(Client.FIRE);
        // The form is read from the current screen's chooseScreen field after the two OKs.
        return (RechargeForm) Client.get(Client.screen(), "chooseScreen");
    }

    /**
     * Only the lengths vary: the card and password are prefixes of fixed digit strings, so at most
     * 20 and 23 characters.
     */
    static void pay(RechargeForm form, int cardLength, int passwordLength) {
        ((TextField) Client.get(form, "cardField")).setString("12345678901234567890".substring(0, cardLength));
        ((TextField) Client.get(form, "passwordField")).setString("98765432109876543210123".substring(0, passwordLength));
        // Fires the form's OK command directly rather than through a key press.
        form.commandAction((javax.microedition.lcdui.Command) Client.get(form, "okCommand"), form);
    }

    static void openMall() {
        PetsTest.systemItem("商城");
        await(new Client.Until() {
            boolean met() {
                // Also waits for the engine's msgShown flag to clear, so no message box swallows
                // the next presses.
                return menu() instanceof ShopScreen && !Client.flag(Client.engine(), "msgShown");
            }
        }, "the mall");
    }

    // ---- NPC shop ----

    /** The grocer's shop: the quantity keypad (at most 20), silver pays into the bag, too little is refused. */
    @Test
    public void npcShopSellsForSilver() {
        openGrocer();
        // OK on the first ware opens the quantity keypad.
        Client.press(Client.FIRE);
        NumberKeypad pad = (NumberKeypad) Client.get(shop(), "amountInput");
        Client.press('2');
        Client.press('5');
        // Typing 2 then 5 keeps 2, because 25 would pass the limit of 20.
        assertEquals("25 is over the limit", 2, pad.getValue());
        // RIGHT jumps to the maximum, 20.
        Client.press(Client.RIGHT);
        assertEquals(20, pad.getValue());
        Client.press(Client.LEFT);
        Client.press('2');
        Client.press(Client.LEFT_SOFT);
        // Without the login gift the role cannot pay, so the buy is refused.
        awaitMessage("银子不足");
        PetsTest.claimGift();
        int gold = role().getSilver();
        int potions = count(301);
        int cloth = count(201);
        openGrocer();
        Client.press(Client.FIRE);
        Client.press('2');
        Client.press(Client.LEFT_SOFT);
        // Two of the first ware cost 20 silver, so 10 each.
        awaitGold(gold - 20);
        assertEquals(potions + 2, count(301));
        openGrocer();
        // The third ware is bought without a keypad. The balance drops by another 50, to 70 below
        // the start.
        Client.press(Client.RIGHT, 2);
        Client.press(Client.FIRE);
        awaitGold(gold - 70);
        assertEquals("布衣 needs no count", cloth + 1, count(201));
    }

    // ---- mall ----

    /** Tab 2 with 通宝 and a count; 魔宝 short for 护身符 on tab 4. */
    @Test
    public void mallBuysWithEitherBalance() {
        openMall();
        // '2' selects tab 2. The two OKs pick the ware and open its count.
        Client.press('2');
        Client.press(Client.FIRE);
        Client.press(Client.FIRE);
        Client.press('3');
        Client.press(Client.LEFT_SOFT);
        awaitShopMessage("购买成功！");
        // Three wares cost 15 通宝 from the starting 300.
        assertEquals(285, role().getTongbao());
        Client.press('4');
        Client.press(Client.FIRE);
        // DOWN picks 护身符, the second ware on tab 4.
        Client.press(Client.DOWN);
        Client.press(Client.FIRE);
        awaitShopMessage("魔宝不足或者包裹已满，购买失败！");
        // The failed buy leaves 魔宝 at 300.
        assertEquals(300, role().getMobao());
    }

    // ---- recharge ----

    /** 神州行 10 yuan: the length check, billing unpaid, then a card the test's billing pays. */
    @Test
    public void rechargeChecksTheCardAndBillingDecides() throws Exception {
        openMall();
        RechargeForm form = cardForm(0, 0);
        assertEquals("游戏充值", form.getTitle());
        // A 5-digit card fails the length check before anything is billed.
        pay(form, 5, 18);
        awaitShopMessage("神州行全国卡系列号为17位，密码是18位。");
        form = cardForm(0, 0);
        // The right lengths reach billing, which is unpaid, so no 通宝 arrive.
        pay(form, 17, 18);
        awaitShopMessage("充值失败！");
        assertEquals(300, role().getTongbao());
        setPaid(true);
        // The finally block resets paid even if the wait fails, so later tests see unpaid billing
        // again.
        try {
            form = cardForm(0, 0);
            pay(form, 17, 18);
            awaitShopMessage("已提交！稍后您将收到充值是否成功的通知。");
        } finally {
            setPaid(false);
        }
        await(new Client.Until() {
            boolean met() {
                // 300 plus the 1000 for 10 yuan.
                return role().getTongbao() == 1300;
            }
        }, "1000 通宝 for 10 yuan");
    }

    /** Each carrier's card number and password lengths (江苏 local, 联通, 巨人). */
    @Test
    public void cardLengthsPerCarrier() {
        openMall();
        // Each row holds the tab row, the region, the card length and the password length.
        int[][] cards = {{1, 0, 16, 17}, {2, 0, 15, 19}, {4, 0, 16, 8}};
        String[] errors = {"神州行江苏地方卡系列号为16位，密码是17位。", "联通充值卡系列号为15位，密码是19位", "巨人卡系列号为16位，密码是8位。"};
        for (int i = 0; i < cards.length; i++) {
            RechargeForm form = cardForm(cards[i][0], cards[i][1]);
            // A password one digit short shows the carrier's length rule. The exact lengths then
            // reach unpaid billing and fail.
            pay(form, cards[i][2], cards[i][3] - 1);
            awaitShopMessage(errors[i]);
            form = cardForm(cards[i][0], cards[i][1]);
            pay(form, cards[i][2], cards[i][3]);
            awaitShopMessage("充值失败！");
        }
    }

    // ---- own stall ----

    /** The bag's first item bound through its menu, the bag closed again. */
    static void bindFirstItem() {
        BagTest.openBag();
        BagTest.act(0, BagTest.BIND);
        await(new Client.Until() {
            boolean met() {
                return role().getBagItem(0).isBound();
            }
        }, "bound");
        // RIGHT_SOFT closes the bag so the next hotkey reaches the map.
        Client.press(Client.RIGHT_SOFT);
    }

    /** Hotkey 个人店铺, then OK three times: the first slot, the bag's first item, on to its price. */
    static void openOwnStallSlot(String what) {
        BagTest.hotkey(15);
        await(new Client.Until() {
            boolean met() {
                // The own stall opens as the chat's popup; the wait checks for exactly that.
                return shop() != null && Client.engine().chat.getPopup() == shop();
            }
        }, what);
        Client.press(Client.FIRE);
        Client.press(Client.FIRE);
        Client.press(Client.FIRE);
    }

    /** Hotkey 个人店铺: an item and a pet up at a price, the item down again; a bound item is refused. */
    @Test
    public void ownStallListsAndTakesDown() {
        PetsTest.claimGift();
        // The gift's first bag item is kept to check later that the same item comes back.
        final Gear cloth = role().getBagItem(0);
        openOwnStallSlot("my stall");
        Client.press('2');
        Client.press('5');
        Client.press(Client.LEFT_SOFT);
        await(new Client.Until() {
            boolean met() {
                MapNode n = role().getEffectSlot(0);
                // The stall slot keeps the price in x, here 25. Bag slot 0 empties when the item
                // goes up.
                return n != null && n.x == 25 && role().getBagItem(0) == null;
            }
        }, "the item on the stall at 25");
        // RIGHT moves to the second stall slot. DOWN switches the choice to a pet before the price
        // of 9 is typed.
        Client.press(Client.RIGHT);
        Client.press(Client.FIRE);
        Client.press(Client.DOWN);
        Client.press(Client.FIRE);
        Client.press(Client.FIRE);
        Client.press(Client.FIRE);
        Client.press('9');
        Client.press(Client.LEFT_SOFT);
        await(new Client.Until() {
            boolean met() {
                MapNode n = role().getEffectSlot(1);
                return n != null && n.type == 1 && role().getEquipCount() == 1;
            }
        }, "a pet on the stall");
        // LEFT returns to slot 0, and two OKs take the item down.
        Client.press(Client.LEFT);
        Client.press(Client.FIRE);
        Client.press(Client.FIRE);
        await(new Client.Until() {
            boolean met() {
                return role().getEffectSlot(0) == null && role().getBagItem(0) != null
                        && role().getBagItem(0).itemId == cloth.itemId;
            }
        }, "the item back in the bag");
        // Two RIGHT_SOFTs close the stall before the bag is opened again.
        Client.press(Client.RIGHT_SOFT);
        Client.press(Client.RIGHT_SOFT);
        bindFirstItem();
        openOwnStallSlot("my stall again");
        awaitShopMessage("该物品已绑定，无法交易。");
        // The refused bound item never reaches the slot.
        assertNull(role().getEffectSlot(0));
    }

    // ---- another player's stall ----

    /** 侠客's stall from the player menu; buying moves the silver to him and empties his slot. */
    @Test
    public void buyFromAnotherPlayersStall() throws Exception {
        PetsTest.claimGift();
        final int gold = role().getSilver();
        // (11,12) is the tile next to 侠客, where the player menu lists him.
        playerAction(11, 12, XIAKE, "查看店铺");
        await(new Client.Until() {
            boolean met() {
                return shop() != null && shop().getShopId() == XIAKE && shop().getGoodsAt(0) != null;
            }
        }, "侠客's stall");
        // The price is read from the slot's x, as in the own stall.
        int price = ((MapNode[]) Client.get(shop(), "items"))[0].x;
        final int id = shop().getGoodsAt(0).itemId;
        final int had = count(id);
        Client.press(Client.FIRE);
        Client.press(Client.FIRE);
        Client.press(Client.LEFT_SOFT);
        // Silver drops by exactly the price read above.
        awaitGold(gold - price);
        await(new Client.Until() {
            boolean met() {
                return count(id) == had + 1 && shop().getGoodsAt(0) == null;
            }
        }, "the ware in my bag, the slot empty");
        // The running server object is reached through its static running field. The seller is
        // looked up in its social people map by Integer id.
        Object server = Client.get(ClassLoader.getSystemClassLoader().loadClass("StandInServer"), "running");
        Object seller = ((Map) Client.get(Client.get(server, "social"), "people")).get(Integer.valueOf(XIAKE));
        // A lower bound, which holds whatever silver the seller held before.
        assertTrue("the seller got the silver", ((Number) Client.get(Client.get(seller, "role"), "gold")).intValue() >= price);
    }

    // ---- trade ----

    static TradeView trade() {
        playerAction(11, 12, XIAKE, "安全交易");
        await(new Client.Until() {
            boolean met() {
                // Returns only once the partner's first offer slot is filled, so callers can read
                // it at once.
                return menu() instanceof TradeView && ((Object[]) Client.get(menu(), "offerSlots"))[0] != null;
            }
        }, "the trade with the partner's offer");
        return (TradeView) menu();
    }

    /** Moves the trade cursor from my first slot to my money box, OK, the amount, OK. */
    static void offerMoney(String digits) {
        // The cursor starts on the first own slot.
        Client.press(Client.DOWN, 3);
        Client.press(Client.FIRE);
        for (int i = 0; i < digits.length(); i++) {
            Client.press(digits.charAt(i));
        }
        Client.press(Client.LEFT_SOFT);
        // UP 3 brings the cursor back, so later presses start from the first own slot again.
        Client.press(Client.UP, 3);
    }

    /**
     * The tests use row 2 to complete the trade and row 1 to confirm again.
     */
    static void tradeMenu(int row) {
        Client.press(Client.LEFT_SOFT);
        Client.press(Client.DOWN, row);
        Client.press(Client.FIRE);
    }

    /** 侠客's offer inspected, my item and silver offered, both confirm, complete: the goods change hands. */
    @Test
    public void tradeWithAPlayer() {
        PetsTest.claimGift();
        final int gold = role().getSilver();
        final TradeView tv = trade();
        // The partner's Gear is found through the slotId of the first offer slot.
        final Gear theirs = tv.findOfferedItem(((TradeSlot) ((Object[]) Client.get(tv, "offerSlots"))[0]).slotId);
        final int theirsBefore = count(theirs.itemId);
        // UP 3 moves to the partner's offer. Two OKs open its details, which set the item's
        // selected flag.
        Client.press(Client.UP, 3);
        Client.press(Client.FIRE);
        Client.press(Client.FIRE);
        await(new Client.Until() {
            boolean met() {
                return theirs.selected;
            }
        }, "the partner's item details");
        Client.press(Client.FIRE);
        // The presses reach the own slots and choose bag slot 1, the second item, as the first
        // offer.
        Client.press(Client.DOWN, 3);
        Client.press(Client.FIRE);
        Client.press(Client.FIRE);
        Client.press(Client.RIGHT);
        Client.press(Client.FIRE);
        // Read after offering: the item stays in the bag until the trade completes.
        final int mine = role().getBagItem(1).itemId;
        final int minesBefore = count(mine);
        assertNotNull("my bag slot 1 offered", ((Object[]) Client.get(tv, "bagSlots"))[0]);
        offerMoney("30");
        Client.press(Client.LEFT_SOFT);
        await(new Client.Until() {
            boolean met() {
                return Client.flag(tv, "myConfirmed");
            }
        }, "the partner confirms");
        tradeMenu(2);
        awaitMessage("交易完成！");
        // Completing the trade closes the view and clears the menu.
        assertNull(menu());
        awaitGold(gold - 30);
        // One item goes each way, and the silver falls by the 30 offered.
        assertEquals("my item went", minesBefore - 1, count(mine));
        assertEquals(theirsBefore + 1, count(theirs.itemId));
    }

    /** A change after confirming needs a new confirmation; a bound item is refused; cancel closes. */
    @Test
    public void tradeRules() {
        PetsTest.claimGift();
        TradeView tv = trade();
        offerMoney("5");
        // Confirms after offering 5. The further offer of 1 changes the content and clears that
        // confirmation.
        Client.press(Client.LEFT_SOFT);
        offerMoney("1");
        awaitMessage("交易内容已改变，请双方重新确认。");
        tradeMenu(2);
        awaitMessage("双方都确认交易后才能完成交易。");
        // The refused completion leaves the same trade view open.
        assertTrue(menu() == tv);
        tradeMenu(1);
        tradeMenu(2);
        awaitMessage("交易完成！");
        bindFirstItem();
        final TradeView again = trade();
        // The OKs try to offer the first bag item, which is now bound. The refusal keeps
        // bagSlots[0] empty.
        Client.press(Client.FIRE);
        Client.press(Client.FIRE);
        Client.press(Client.FIRE);
        await(new Client.Until() {
            boolean met() {
                return Client.flag(again, "messageShown")
                        && "该物品已绑定，无法交易。".equals(Client.get(again, "message"));
            }
        }, "the bound item refused");
        assertNull(((Object[]) Client.get(again, "bagSlots"))[0]);
        Client.press(Client.FIRE);
        // After the message is dismissed, RIGHT_SOFT cancels the trade and closes the view.
        Client.press(Client.RIGHT_SOFT);
        awaitMessage("交易已取消。");
        assertNull(menu());
    }
}
