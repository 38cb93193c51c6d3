/*
 * Drives the game client with key presses and taps to exercise the bag grid, item menus, safety
 * lock and forge, then checks the results on the client's role and, through reflection, on the
 * StandInServer's record of the same role. Small helpers find the current menu, move a grid cursor
 * by page, row and column, open an item's action menu and poll conditions with Client.Until.
 * newRole runs before each test, so every test starts from a fresh role whose starter items sit at
 * the slot constants. Each press changes which screen or dialog is current, so the order of
 * presses inside a test matters.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The bag, items, safety lock and forge through ItemPanel and EnhanceScreen as the engine opens them,
 * against the stand-in's ItemService; a new role's starter kit (ItemService.of) is in the bag at these slots.
 */
@RunWith(MidletRunner.class)
public class BagTest {
    /**
     * Bag slots are indices over pages of 18 cells laid out 6 per row. For example, TASK_ITEM = 21
     * lies on page 1, reached with key '2' because 21 / 18 = 1, at cell 3, which is row 0, column
     * 3.
     */
    static final int CLOTH = 0, HAT = 1, LEATHER = 2, HP_POTION = 3, MP_POTION = 4, TOWN = 5, FLY = 6, GEM = 7,
            CHARM = 8, HOLY = 9, BLACK_WEAPON = 10, BLACK_ARMOUR = 11, GREEN = 12, NUWA = 13, BLUE_SHOES = 14,
            JADE = 15, PET_ARMOUR = 16, DEW = 17, BAG_PLUS = 18, STORE_PLUS = 19, PET_PLUS = 20, TASK_ITEM = 21,
            EMERALD = 22;
    // ItemPanel menu actions (actionNames)
    static final int INFO = 0, EQUIP = 1, DROP = 2, USE = 5, ENHANCE = 7, CRAFT = 8, MAKE_GREEN = 9, SUBLIMATE = 10,
            BIND = 11, INLAY = 12, CARVE = 13, RECORD = 14, MOVE = 15, DROP_ALL = 18, LEARN = 19, LOCK = 20, UNLOCK = 21;


    /**
     * The client-side role; assertions read bag, equipment, HP and expiry fields from here rather
     * than from the server.
     */
    static Role role() {
        return GameEngine.getGameData();
    }

    /**
     * Whatever object the engine currently shows as its menu; it can be any screen type, so
     * callers test instanceof before casting.
     */
    static Object menu() {
        return Client.engine().menu;
    }

    /**
     * Casts without a check, so it is only valid while an ItemPanel is the engine's menu;
     * otherwise it throws ClassCastException.
     */
    static ItemPanel bag() {
        return (ItemPanel) menu();
    }

    /**
     * Reads the panel's private view field by reflection; the assertions label 1 as the item menu
     * and 5 as the pet list.
     */
    static int view() {
        return Client.intField(bag(), "view");
    }

    /**
     * Null means an empty slot, which awaitItem treats as item id 0.
     */
    static Gear item(int slot) {
        return role().getBagItem(slot);
    }

    /** Dismisses the engine's message box, or ItemPanel's hint / message. */
    static void dismiss() {
        // Because && binds tighter than ||, FIRE is pressed when the engine's box is shown, or
        // when an ItemPanel is current and has its dialog open. bag() is only reached after the
        // instanceof test, so this can be called from any screen.
        if (Client.flag(Client.engine(), "msgShown") || menu() instanceof ItemPanel && Client.flag(bag(), "dialogOpen")) {
            Client.press(Client.FIRE);
        }
    }

    /** The role's record in the stand-in of this JVM (system class loader), to move its clock or its values. */
    static Object standInRole() throws Exception {
        // Reads the static running field of StandInServer loaded through the system class loader,
        // then looks the role up by its lower-cased name; the lookup yields null if the map holds
        // no entry under that key.
        Object server = Client.get(ClassLoader.getSystemClassLoader().loadClass("StandInServer"), "running");
        return ((Map) Client.get(server, "rolesByName")).get(role().name.toLowerCase());
    }

    /**
     * getDeclaredField only sees fields declared by the object's own class, so an inherited field
     * throws NoSuchFieldException. Field.set unboxes Integer and Long for primitive fields.
     */
    static void set(Object owner, String name, Object value) throws Exception {
        java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(owner, value);
    }

    /**
     * The engine's statusView, which holds the EnhanceScreen while the forge is open.
     */
    static EnhanceScreen forge() {
        return Client.engine().statusView;
    }

    /** The forge's own message box (EnhanceScreen.message), then OK on it. */
    static void awaitForgeMessage(final String text) {
        // Polls until the forge's message contains the text. The failure label reports the message
        // actually shown, and FIRE then closes the message.
        new Client.Until() {
            boolean met() {
                Object m = Client.get(forge(), "message");
                return m != null && ((String) m).indexOf(text) >= 0;
            }
        }.await("forge message " + text + ", shows " + Client.get(forge(), "message"));
        Client.press(Client.FIRE);
    }

    /** In a forge slot chooser (an ItemPanel picker): the bag slot, OK. */
    static void pick(int slot) {
        // The forge keeps its chooser in its own menu field. A slot past the first page presses
        // its page key first: EMERALD = 22 presses '2' and walks to cell 4. A slot below 18
        // presses no page key, so the picker must already be showing its first page.
        ItemPanel picker = (ItemPanel) Client.get(forge(), "menu");
        if (slot >= 18) {
            Client.press('1' + slot / 18);
        }
        walk(picker, slot % 18);
        Client.press(Client.FIRE);
    }

    /**
     * Enters the world with a new role before each test, so every test sees the starter kit in the
     * slots the constants name.
     */
    @Before
    public void newRole() {
        Client.enterWorld();
    }

    /** The hotkey bound to the function (SettingsScreen numbering), pressed on its page. */
    static void hotkey(int function) {
        // Scans hotkey positions 1..16. Positions 1..8 belong to page 0 and 9..16 to page 1, and
        // '0' is pressed once when the current hotkeyPage differs. For example, position 10 is on
        // page 1 and is pressed as '2', because (10 - 1) % 8 + 1 = 2. If no position is bound to
        // the function, it throws AssertionError.
        for (int k = 1; k <= 16; k++) {
            if (GameEngine.getRank(k) == function) {
                if (Client.intField(Client.engine(), "hotkeyPage") != (k - 1) / 8) {
                    Client.press('0');
                }
                Client.press('0' + (k - 1) % 8 + 1);
                return;
            }
        }
        throw new AssertionError("no hotkey for function " + function);
    }

    /** Hotkey 物品背包, past the first-time hint. */
    static void openBag() {
        // Function 2 opens the bag. Once the ItemPanel is current, dismiss clears a first-time
        // hint if one is up.
        hotkey(2);
        new Client.Until() {
            boolean met() {
                return menu() instanceof ItemPanel;
            }
        }.await("the bag");
        dismiss();
    }

    /** Moves the bag cursor to the slot: page key 1..4, then by rows and columns. */
    static void select(int target) {
        // Presses the page key while the cursor is in the inGrid mode or on another page. For
        // example, target 30 presses '2' and then walks to cell 12, which is row 2, column 0.
        if (Client.flag(bag(), "inGrid") || Client.intField(bag(), "page") != target / 18) {
            Client.press('1' + target / 18);
        }
        walk(bag(), target % 18);
    }

    /** The cursor of a bag grid (the bag or a forge's picker) from its cell to the cell of its page. */
    static void walk(ItemPanel panel, int cell) {
        // Presses vertical keys first, then horizontal ones, by the row and column differences in
        // a 6-wide grid. From cell 3 to cell 12, rows = 2 - 0 = 2 (DOWN twice) and cols = 0 - 3 =
        // -3 (LEFT three times). The final assertion fails if the cursor wrapped or was blocked.
        int from = Client.intField(panel, "slot");
        int rows = cell / 6 - from / 6;
        int cols = cell % 6 - from % 6;
        Client.press(rows > 0 ? Client.DOWN : Client.UP, Math.abs(rows));
        Client.press(cols > 0 ? Client.RIGHT : Client.LEFT, Math.abs(cols));
        assertEquals(cell, Client.intField(panel, "slot"));
    }

    /** OK on the selected item, then the action in its menu. */
    static void menu(int action) {
        // FIRE opens the item menu, and dismiss clears any hint first. The loop finds the action's
        // index in menuActions, and DOWN is pressed that many times from the top entry. The
        // assertTrue fails once ++i reaches menuCount, so a missing action fails the test before
        // actions[i] is read past the menu.
        Client.press(Client.FIRE);
        dismiss();
        assertEquals("the item menu", 1, view());
        int[] actions = (int[]) Client.get(bag(), "menuActions");
        int i = 0;
        while (actions[i] != action) {
            assertTrue("action " + action + " in the menu", ++i < Client.intField(bag(), "menuCount"));
        }
        Client.press(Client.DOWN, i);
        Client.press(Client.FIRE);
    }

    /**
     * Selects the slot, then runs the action from that item's menu.
     */
    static void act(int slot, int action) {
        select(slot);
        menu(action);
    }

    /**
     * An id of 0 waits for an empty slot and ignores the stack; any other id needs both the id and
     * the exact stack count.
     */
    static void awaitItem(final int slot, final int id, final int stack) {
        new Client.Until() {
            boolean met() {
                Gear g = item(slot);
                return id == 0 ? g == null : g != null && g.itemId == id && g.stackCount == stack;
            }
        }.await("bag slot " + slot + " holds " + stack + " of " + id);
    }

    /** Details, equip (with the level check), unequip from the equipment grid. */
    @Test
    public void detailsEquipAndUnequip() {
        // INFO opens view 2; the description arrives later, so it is polled. The item stays marked
        // selected while the details are shown.
        openBag();
        act(CLOTH, INFO);
        assertEquals(2, view());
        new Client.Until() {
            boolean met() {
                return item(CLOTH).template.description != null;
            }
        }.await("the description (17)");
        assertTrue(item(CLOTH).selected);
        Client.press(Client.FIRE);
        final int cloth = item(CLOTH).itemId;
        // Equipping moves the cloth into equipment slot 1 and empties bag slot 0, which the next
        // checks assert.
        act(CLOTH, EQUIP);
        new Client.Until() {
            boolean met() {
                return role().getSlotItem(1) != null && role().getSlotItem(1).itemId == cloth;
            }
        }.await("the cloth worn");
        assertNull(item(CLOTH));
        // The leather is refused with the level message and stays in the bag.
        act(LEATHER, EQUIP);
        Client.awaitMessage("等级不足");
        dismiss();
        // Key '0', four RIGHTs, FIRE, DOWN and FIRE work from the equipment grid, after which the
        // cloth is back in bag slot 0 and equipment slot 1 is empty.
        Client.press('0');
        Client.press(Client.RIGHT, 4);
        Client.press(Client.FIRE);
        Client.press(Client.DOWN);
        Client.press(Client.FIRE);
        awaitItem(CLOTH, cloth, 1);
        assertNull(role().getSlotItem(1));
    }

    /**
     * Drop one with the confirm, drop all, the task item that cannot be dropped; move, sort (the stand-in makes
     * the same moves, so the next request finds the item there), bind.
     */
    @Test
    public void dropMoveSortAndBind() {
        // UP then FIRE picks the confirming button in each drop dialog. A single drop leaves a
        // stack of 4, and drop-all empties the slot.
        openBag();
        act(HP_POTION, DROP);
        Client.awaitMessage("确定要丢弃吗？");
        Client.press(Client.UP);
        Client.press(Client.FIRE);
        awaitItem(HP_POTION, 301, 4);
        act(HP_POTION, DROP_ALL);
        Client.awaitMessage("确定要全部丢弃吗？");
        Client.press(Client.UP);
        Client.press(Client.FIRE);
        awaitItem(HP_POTION, 0, 0);
        // The task item is refused, and the assertNotNull shows that it stays in its slot.
        act(TASK_ITEM, DROP);
        Client.awaitMessage("任务品无法丢弃");
        assertNotNull(item(TASK_ITEM));
        dismiss();
        final int cloth = item(CLOTH).itemId;
        // MOVE lets the cursor choose the destination; after FIRE, the cloth is at slot 30 and
        // slot 0 is empty.
        act(CLOTH, MOVE);
        select(30);
        Client.press(Client.FIRE);
        awaitItem(30, cloth, 1);
        assertNull(item(CLOTH));
        // LEFT_SOFT, two DOWNs and FIRE pick the sort, whose result the existing comment below
        // traces.
        Client.press(Client.LEFT_SOFT);
        Client.press(Client.DOWN, 2);
        Client.press(Client.FIRE);
        // from the back, each item to the last free slot before it: the cloth down to 3, the last kit item to 0
        assertEquals(cloth, item(HP_POTION).itemId);
        assertEquals(635, item(CLOTH).itemId);
        assertNull(item(30));
        // Binding is sent for slot 3 using the client's post-sort position. The check for "不存在" in
        // the message and the item id confirm that the server sorted the same way.
        act(HP_POTION, BIND);
        new Client.Until() {
            boolean met() {
                return item(HP_POTION) != null && item(HP_POTION).isBound() && item(HP_POTION).selected;
            }
        }.await("bound");
        // Gives any late server reply time to arrive before the bound cloth and the message are
        // checked again.
        Client.pause(500);
        assertEquals("the stand-in has the cloth at slot 3 too", cloth, item(HP_POTION).itemId);
        assertTrue(item(HP_POTION).isBound());
        assertTrue(Client.message(), Client.message().indexOf("不存在") < 0);
    }

    /** One-key heal from the bag's menu, one-key mana by hotkey, and without potions. */
    @Test
    public void quickHealAndMana() throws Exception {
        set(standInRole(), "hp", Integer.valueOf(30));
        set(standInRole(), "mp", Integer.valueOf(10));
        // HP and MP were lowered on the server record first, so the potions have something to
        // restore.
        openBag();
        // LEFT_SOFT then FIRE runs the one-key heal from the bag's soft menu; one potion leaves a
        // stack of 3 and HP reaches 100.
        Client.press(Client.LEFT_SOFT);
        Client.press(Client.FIRE);
        awaitItem(HP_POTION, 301, 3);
        assertEquals(100, role().getHp());
        Client.press(Client.RIGHT_SOFT);
        // Function 6 is the one-key mana hotkey. The wait needs the mana stack at 3 and MP at 50,
        // which the label calls two potions.
        hotkey(6);
        new Client.Until() {
            boolean met() {
                return item(MP_POTION).stackCount == 3 && role().getMp() == 50;
            }
        }.await("mana from two potions");
        openBag();
        // After every mana potion is dropped, the same hotkey shows the no-potion message instead.
        act(MP_POTION, DROP_ALL);
        Client.press(Client.UP);
        Client.press(Client.FIRE);
        awaitItem(MP_POTION, 0, 0);
        Client.press(Client.RIGHT_SOFT);
        hotkey(6);
        Client.awaitMessage("背包里没有补充法力的药品！");
    }

    /**
     * Needs the map id and both tile coordinates to match, so it also waits out the rest of a
     * walk.
     */
    static void awaitPlace(final int map, final int x, final int y) {
        new Client.Until() {
            boolean met() {
                return Client.engine().map.currentMapId == map && role().tileX == x && role().tileY == y;
            }
        }.await("on map " + map + " at " + x + "," + y);
    }

    /**
     * The town return to another town, the flight charm's record and flight; the bag, warehouse and pet-slot
     * expansions (confirm, slots, expiry text); 归元露 opens the pet list.
     */
    @Test
    public void specialItems() {
        // Using the town return opens view 7. DOWN and FIRE pick its second entry, which lands on
        // map 2 at 8,10, and the item's timeLeft then reads 9.
        openBag();
        act(TOWN, USE);
        assertEquals(7, view());
        Client.press(Client.DOWN);
        Client.press(Client.FIRE);
        awaitPlace(2, 8, 10);
        assertEquals(9, item(TOWN).timeLeft);
        // RECORD opens view 9, and FIRE stores point 0; the wait needs trait 0 to hold code 2, the
        // same as the current map id.
        act(FLY, RECORD);
        assertEquals(9, view());
        Client.press(Client.FIRE);
        new Client.Until() {
            boolean met() {
                return role().getTrait(0) != null && role().getTrait(0).code == 2;
            }
        }.await("point 0 recorded");
        // The town return's first entry leads to map 1 at 9,12. From there, the flight charm (view
        // 8) returns the role to the recorded 8,10 on map 2.
        act(TOWN, USE);
        Client.press(Client.FIRE);
        awaitPlace(1, 9, 12);
        act(FLY, USE);
        assertEquals(8, view());
        Client.press(Client.FIRE);
        awaitPlace(2, 8, 10);
        assertEquals(9, item(FLY).timeLeft);
        // Each expansion asks for confirmation first. Afterwards, bagBonus becomes 6 with a
        // nonzero expiryA and an expiry text.
        act(BAG_PLUS, USE);
        Client.awaitMessage("确定要开启6格第四行囊？");
        Client.press(Client.FIRE);
        new Client.Until() {
            boolean met() {
                return role().bagBonus == 6 && role().expiryA > 0;
            }
        }.await("six more bag slots");
        assertTrue(role().bagExpireMsg.startsWith("该行囊格将于"));
        // The warehouse and pet-slot expansions are confirmed back to back, then awaited together:
        // expiryB 12 and expiryD 2 match the counts in their prompts.
        act(STORE_PLUS, USE);
        Client.awaitMessage("确定要开启12格仓库栏？");
        Client.press(Client.FIRE);
        act(PET_PLUS, USE);
        Client.awaitMessage("确定要开启2格宠物仓库？");
        Client.press(Client.FIRE);
        new Client.Until() {
            boolean met() {
                return role().expiryB == 12 && role().expiryD == 2 && role().petExpireMsg != null;
            }
        }.await("warehouse and pet slots");
        // The dew switches the panel to view 5, the pet list.
        act(DEW, USE);
        assertEquals("the pets to reset", 5, view());
    }

    /** Lock needs a password (system menu 安全锁, form 38); a locked item refuses; unlock with form 39. */
    @Test
    public void safetyLock() {
        // Locking before any password is set gives the not-set message.
        openBag();
        act(HAT, LOCK);
        Client.awaitMessage("您还未设置安全锁密码！");
        dismiss();
        // RIGHT_SOFT leaves the bag. The row of 安全锁 is then found in SYSTEM_MENU by reflection.
        Client.press(Client.RIGHT_SOFT);
        String[] system = (String[]) Client.get(GameEngine.class, "SYSTEM_MENU");
        int i = 0;
        while (!system[i].equals("安全锁")) {
            i++;
        }
        // The menu rows are fontHeight + 4 high and centred on y = 160. With a font height of 12
        // and 5 entries, rowH = 16, and index 2 gives 160 - 40 + 32 + 8 = 160, the middle of that
        // row.
        int rowH = GraphicsHelper.fontHeight() + 4;
        int y = 160 - system.length * rowH / 2 + i * rowH + rowH / 2;
        // The first pass confirms with a different password and is rejected. The second pass sets
        // "abcd", which the role then returns.
        for (int pass = 0; pass < 2; pass++) {
            Client.press(Client.LEFT_SOFT);
            Client.tap(120, y);
            Client.tap(120, y);
            // Form 38 takes the password in accountField and its repeat in passwordField.
            InputForm form = Client.waitForm(38);
            Client.type(form, "accountField", "abcd");
            Client.type(form, "passwordField", pass == 0 ? "abce" : "abcd");
            Client.command(form, "okCommand");
            Client.awaitMessage(pass == 0 ? "两次输入的密码不一致！" : "安全锁密码设置成功！");
            dismiss();
        }
        assertEquals("abcd", role().getLockPassword());
        openBag();
        // Locks both the hat and the enhancement gem. The pause lets the replies arrive before the
        // hat's locked flag is checked.
        act(HAT, LOCK);
        act(GEM, LOCK);
        Client.pause(300);
        assertTrue(item(HAT).locked);
        // A locked hat refuses DROP. Enhancing the cloth is refused too, because the gem it needs
        // is locked.
        act(HAT, DROP);
        Client.awaitMessage("请解锁后再进行此操作");
        dismiss();
        act(CLOTH, ENHANCE);
        Client.awaitMessage("强化宝石已加锁！");
        dismiss();
        // Pass 0 enters a wrong password into form 39, gets the error and leaves the hat locked.
        // Pass 1 enters "abcd", after which the hat is unlocked and still selected.
        for (int pass = 0; pass < 2; pass++) {
            act(HAT, UNLOCK);
            InputForm form = Client.waitForm(39);
            Client.type(form, "accountField", pass == 0 ? "abce" : "abcd");
            Client.command(form, "okCommand");
            if (pass == 0) {
                Client.awaitMessage("您输入的安全锁密码有误！");
                assertTrue(item(HAT).locked);
                dismiss();
            }
        }
        new Client.Until() {
            boolean met() {
                return !item(HAT).locked && item(HAT).selected;
            }
        }.await("unlocked");
    }

    /** Enhance with the rate preview; when the gems are gone, the mall prompt leads to the mall and back. */
    @Test
    public void enhanceAndMallPrompt() {
        // ENHANCE opens view 3, and the wait covers the preview reply with a 100 rate and a next
        // value of 8.
        openBag();
        act(CLOTH, ENHANCE);
        assertEquals(3, view());
        new Client.Until() {
            boolean met() {
                return Client.intField(forge(), "successRate") == 100 && Client.intField(forge(), "nextValue") == 8;
            }
        }.await("the preview (64)");
        // The first enhancement leaves the cloth's count at 1 and one gem in the stack.
        Client.press(Client.LEFT_SOFT);
        awaitForgeMessage("装备强化成功！");
        assertEquals(1, item(CLOTH).count);
        assertEquals(1, item(GEM).stackCount);
        // The second attempt uses up the last gem. Any message is accepted, since only the emptied
        // slot matters here.
        Client.press(Client.LEFT_SOFT);
        new Client.Until() {
            boolean met() {
                return item(GEM) == null && Client.get(forge(), "message") != null;
            }
        }.await("the second gem used");
        // FIRE closes the message, and RIGHT_SOFT leaves the forge. Reopening it without a gem
        // then gives the mall prompt.
        Client.press(Client.FIRE);
        Client.press(Client.RIGHT_SOFT);
        act(CLOTH, ENHANCE);
        Client.awaitMessage("您包裹里没有强化宝石！立即去商城购买？");
        // Accepting the prompt opens the ShopScreen. RIGHT_SOFT there returns to the bag panel
        // with view 3, the forge.
        Client.press(Client.FIRE);
        new Client.Until() {
            boolean met() {
                return menu() instanceof ShopScreen;
            }
        }.await("the mall");
        Client.press(Client.RIGHT_SOFT);
        new Client.Until() {
            boolean met() {
                return menu() instanceof ItemPanel && view() == 3;
            }
        }.await("back in the forge");
    }

    /** A white cloth and a black crystal make a blue one; a green crystal gives it green attributes. */
    @Test
    public void craftBlueThenGreen() {
        // DOWN and FIRE open the material chooser, where the black crystal is picked. LEFT_SOFT
        // crafts, making flag 1, with attribute 0 of kind 4, and consuming the crystal.
        openBag();
        act(CLOTH, CRAFT);
        Client.press(Client.DOWN);
        Client.press(Client.FIRE);
        pick(BLACK_ARMOUR);
        Client.press(Client.LEFT_SOFT);
        awaitForgeMessage("蓝装制作成功！");
        assertEquals(1, item(CLOTH).flag);
        assertEquals(4, item(CLOTH).attrs[0].kind);
        assertNull(item(BLACK_ARMOUR));
        Client.press(Client.RIGHT_SOFT);
        // The green step raises the flag to 2, adds a green attribute at index 1 and leaves one
        // green crystal.
        act(CLOTH, MAKE_GREEN);
        Client.press(Client.LEFT_SOFT);
        awaitForgeMessage("成功生成装备绿属性！");
        assertEquals(2, item(CLOTH).flag);
        assertTrue(GameData.isGreenAttr(item(CLOTH).attrs[1].kind));
        assertEquals(1, item(GREEN).stackCount);
    }

    /** Sublimate a blue item's attribute; green attributes on and carving of identified jewellery. */
    @Test
    public void sublimateAndJewellery() {
        // Sublimation raises the blue shoes' attribute 0 to a value of 4.
        openBag();
        act(BLUE_SHOES, SUBLIMATE);
        Client.press(Client.FIRE);
        Client.press(Client.LEFT_SOFT);
        awaitForgeMessage("成功提升装备属性！");
        assertEquals(4, item(BLUE_SHOES).attrs[0].value);
        Client.press(Client.RIGHT_SOFT);
        // On the jade, INLAY adds green attributes (flag 2), and CARVE raises attribute 0 to 21
        // while consuming the item at the HOLY slot.
        act(JADE, INLAY);
        Client.press(Client.LEFT_SOFT);
        awaitForgeMessage("成功生成饰品绿属性！");
        assertEquals(2, item(JADE).flag);
        Client.press(Client.RIGHT_SOFT);
        act(JADE, CARVE);
        Client.press(Client.FIRE);
        Client.press(Client.LEFT_SOFT);
        awaitForgeMessage("成功提升饰品属性。");
        assertEquals(21, item(JADE).attrs[0].value);
        assertNull(item(HOLY));
    }

    /** A split stone into a free hole of the pet armour; the wrong stone for a hole is refused. */
    @Test
    public void socketStone() {
        // Hole 1 is tried first, and DOWN is pressed hole times to reach it. Because the refusal
        // keeps the emerald, the same stone can then go into hole 0.
        openBag();
        for (int hole = 1; hole >= 0; hole--) {
            act(PET_ARMOUR, INLAY);
            Client.press(Client.DOWN, hole);
            Client.press(Client.FIRE);
            Client.press(Client.DOWN);
            Client.press(Client.FIRE);
            pick(EMERALD);
            Client.press(Client.LEFT_SOFT);
            Client.awaitMessage(hole == 1 ? "该宝石不能镶嵌在这个孔中！" : "镶嵌成功！属性值已附加。");
            dismiss();
        }
        // Afterwards, only hole 0 holds an attribute (kind 15), and the emerald is gone.
        assertEquals(15, item(PET_ARMOUR).attrs[0].kind);
        assertEquals(0, item(PET_ARMOUR).attrs[1].kind);
        assertNull(item(EMERALD));
    }

    /** Rule: expansion slots past their time: the stand-in says so (192 key 40), the items there are restricted. */
    @Test
    public void expiredBagSlots() throws Exception {
        // Opens the six extra bag slots first, so that slot 54, on page 4, exists.
        openBag();
        act(BAG_PLUS, USE);
        Client.press(Client.FIRE);
        new Client.Until() {
            boolean met() {
                return role().bagBonus == 6;
            }
        }.await("six more bag slots");
        // MOVE, then '4' with FIRE, puts the cloth in slot 54, the first cell of page 4 (3 * 18).
        final int cloth = item(CLOTH).itemId;
        act(CLOTH, MOVE);
        Client.press('4');
        Client.press(Client.FIRE);
        awaitItem(54, cloth, 1);
        set(Client.get(standInRole(), "items"), "bagUntil", Long.valueOf(1));
        // With bagUntil set to 1 on the server, an info request and its close bring back a state
        // where bagBonus and expiryA are 0.
        act(HAT, INFO);
        Client.press(Client.FIRE);
        new Client.Until() {
            boolean met() {
                return role().bagBonus == 0 && role().expiryA == 0;
            }
        }.await("the expansion gone");
        // The item left in the expired slot offers only four actions.
        select(54);
        Client.press(Client.FIRE);
        assertEquals("信息 移动 加锁 丢弃 only", 4, Client.intField(bag(), "menuCount"));
        // Moving the item back to slot 0 is still allowed, and the cloth arrives there.
        Client.press(Client.RIGHT_SOFT);
        act(54, MOVE);
        select(CLOTH);
        Client.press(Client.FIRE);
        awaitItem(CLOTH, cloth, 1);
    }

    /** Rules: the forge's material and item checks, on the client and in the stand-in. */
    @Test
    public void forgeChecks() {
        // A hat that is neither blue nor green is refused both the green step and sublimation,
        // with a message each time.
        openBag();
        act(HAT, MAKE_GREEN);
        Client.awaitMessage("只有蓝装才可以做绿装");
        dismiss();
        act(HAT, SUBLIMATE);
        Client.awaitMessage("只有蓝装和绿装可以升华");
        dismiss();
        // A weapon crystal on the hat is rejected by the server-side check. The hat keeps flag 0,
        // and the crystal stays in the bag.
        act(HAT, CRAFT);
        Client.press(Client.DOWN);
        Client.press(Client.FIRE);
        pick(BLACK_WEAPON);
        Client.press(Client.LEFT_SOFT);
        awaitForgeMessage("黑水晶的属性不适合这件装备！");
        assertEquals(0, item(HAT).flag);
        assertNotNull(item(BLACK_WEAPON));
        Client.press(Client.RIGHT_SOFT);
        // Two green steps on the blue shoes succeed. The third reports that the green crystals are
        // used up.
        act(BLUE_SHOES, MAKE_GREEN);
        for (int i = 0; i < 2; i++) {
            Client.press(Client.LEFT_SOFT);
            awaitForgeMessage("成功生成装备绿属性！");
        }
        Client.press(Client.LEFT_SOFT);
        Client.awaitMessage("绿水晶已用完，请添加或进入商城购买。");
        Client.press(Client.FIRE);
        Client.press(Client.RIGHT_SOFT);
        // Reopening gives the mall prompt, and DOWN with FIRE declines it. The bag stays current
        // with no dialog open.
        act(BLUE_SHOES, MAKE_GREEN);
        Client.awaitMessage("您包裹里没有绿水晶！立即去商城购买？");
        Client.press(Client.DOWN);
        Client.press(Client.FIRE);
        assertTrue(menu() instanceof ItemPanel);
        assertFalse(Client.flag(bag(), "dialogOpen"));
    }
}
