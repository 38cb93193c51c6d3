/*
 * Plays battles end to end: a new role walks from map 1 into the wilds of map 2 until monsters
 * meet it, and then commands are given by keys, taps and chat forms. Helpers poll the engine's
 * battle and its private fields (state, subState, messages, units) by reflection through Client,
 * and they read or change the role's record in the StandInServer. meet must run first in each
 * test, because later helpers read battle() and the role's tile, and awaitTurn must succeed before
 * the next command key, or the key reaches a menu that is not yet open. Each test ends by leaving
 * or finishing the fight.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextField;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Battles through Battle as the engine joins it, against the stand-in's BattleService: a new role
 * crosses to map 2 and walks into the wilds north of the road, where every fifth step meets the next monster group
 * (1: 灵狐 and a catchable 灵狐 baby, 2: 石灵 and the sealing 火鸦).
 */
@RunWith(MidletRunner.class)
public class BattleTest {

    /**
     * The running engine; every helper goes through it.
     */
    static GameEngine engine() {
        return Client.engine();
    }

    static Role role() {
        return GameEngine.getGameData();
    }

    /**
     * The engine's battle, which is null whenever the role is on the map.
     */
    static Battle battle() {
        return engine().battle;
    }

    /**
     * The enemy units by reflection; a slot turns null once its unit is gone, as the catch checks
     * show.
     */
    static BattleUnit[] foes() {
        return (BattleUnit[]) Client.get(battle(), "enemyUnits");
    }

    /**
     * Own units, with the role at index 0 and a summoned pet at index 1.
     */
    static BattleUnit[] mine() {
        return (BattleUnit[]) Client.get(battle(), "myUnits");
    }

    /** One step: the key held until the role moves, then released (a message box in the way is closed first). */
    static void step(int key) {
        // A shown message box would swallow the key, so it is closed first. The key is then held
        // until the role moves or changes tile, for at most 20 waits of 30 ms, and released. After
        // that, the helper waits until the role stops or a battle has begun.
        if (Client.flag(engine(), "msgShown")) {
            Client.press(Client.FIRE);
        }
        int x = role().tileX;
        int y = role().tileY;
        Client.screen().keyPressed(key);
        for (int i = 0; i < 20 && !role().isMoving() && x == role().tileX && y == role().tileY; i++) {
            Client.pause(30);
        }
        Client.screen().keyReleased(key);
        new Client.Until() {
            boolean met() {
                return !role().isMoving() || battle() != null;
            }
        }.await("the step", 3);
        Client.pause(100);
    }

    /** Steps up and down in the wilds of map 2 until monsters meet the role, then waits for its first command turn. */
    static void meetAgain() {
        // Steps in the current direction, turning DOWN at tileY <= 2 and UP at tileY >= 7, for up
        // to 30 steps or until a battle starts.
        int key = Client.UP;
        for (int i = 0; i < 30 && battle() == null; i++) {
            key = role().tileY <= 2 ? Client.DOWN : role().tileY >= 7 ? Client.UP : key;
            step(key);
        }
        awaitTurn();
    }

    /** A new role on map 1, across the transfer point to map 2, into the wilds to the first fight. */
    static void meet() {
        // Taps tile (16,12) by converting tiles to screen pixels: tile * 16 minus the map's scroll
        // plus 8 for the tile's centre. For example, a pixelX of 100 gives 256 - 100 + 8 = 164. It
        // taps again only while the role stands still, for up to 20 tries 500 ms apart.
        Client.enterWorld();
        for (int i = 0; i < 20 && role().tileX != 16; i++) {
            if (!role().isMoving()) {
                TileMap map = engine().map;
                Client.tap((16 << 4) - map.getPixelX() + 8, (12 << 4) - map.getPixelY() + 8);
            }
            Client.pause(500);
        }
        new Client.Until() {
            boolean met() {
                return role().tileX == 16 && !role().isMoving() && engine().map.isPathEmpty();
            }
        }.await("the road's end", 10);
        // From the road's end, two steps right reach map 2.
        step(Client.RIGHT);
        step(Client.RIGHT);
        new Client.Until() {
            boolean met() {
                return engine().map.currentMapId == 2;
            }
        }.await("map 2", 5);
        meetAgain();
    }

    /** Waits for the command menu of the next round (a message of the battle closed first). */
    static void awaitTurn() {
        // State 3 with subState 1 is the command menu. Both the battle's message and the engine's
        // box must be closed, or the next key would only close them.
        new Client.Until() {
            boolean met() {
                Battle b = battle();
                return b != null && Client.intField(b, "state") == 3 && Client.intField(b, "subState") == 1
                        && !Client.flag(b, "showMessage") && !Client.flag(engine(), "msgShown");
            }
        }.await("a command turn", 25);
    }

    /** What the screen is at, for a failure's message. */
    static String state() {
        // Describes where the client is, by map and tile or by battle state, plus the engine's
        // message.
        Battle b = battle();
        String at = b == null ? "map " + engine().map.currentMapId + " at " + role().tileX + "," + role().tileY
                : "battle state " + Client.intField(b, "state") + "/" + Client.intField(b, "subState");
        return at + ", engine message " + Client.flag(engine(), "msgShown") + " " + Client.message();
    }

    static void awaitNoBattle() {
        new Client.Until() {
            boolean met() {
                return battle() == null;
            }
        }.await("back on the map", 15);
    }

    /** The engine's message box with the win's rewards. */
    static String awaitResult() {
        // Returns the text of the first engine message box that appears, which after a win holds
        // the rewards.
        new Client.Until() {
            boolean met() {
                return Client.flag(engine(), "msgShown");
            }
        }.await("the result", 25);
        return Client.message();
    }

    /** Taps a unit on the field (Battle's 28x50 hit box above its feet). */
    static void tap(BattleUnit u) {
        // posY is the unit's feet, so 20 pixels up lands inside its hit box.
        Client.tap(u.posX, u.posY - 20);
    }

    /** The tip Battle shows for a few frames after the key (its text stays until the next tip). */
    static String tipAfter(int key) {
        // Reads tipText right after the press, before a later tip can replace it.
        Client.press(key);
        return (String) Client.get(battle(), "tipText");
    }

    /** The stand-in's record of the own role. */
    static Object served() {
        // Loads StandInServer through the system class loader and looks up the role under its
        // lower-cased name.
        Object server = Client.get(classOfStandIn(), "running");
        return ((Map) Client.get(server, "rolesByName")).get(role().name.toLowerCase());
    }

    static Class classOfStandIn() {
        try {
            return ClassLoader.getSystemClassLoader().loadClass("StandInServer");
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** The stack of the stand-in's bag slot. */
    static int stack(int slot) {
        // The server-side stack of a bag slot, with 0 for an empty slot; it shows consumption
        // without waiting for the client.
        Object bag = Client.get(Client.get(served(), "items"), "bag");
        Object item = ((Object[]) bag)[slot];
        return item == null ? 0 : Client.intField(item, "stack");
    }

    // ---- one test per job ----

    @Test
    public void monstersInTheWildsFoughtByKeysAndTapsCaughtAndTheWinPaysOut() {
        // The first group has the fox at index 0 and the baby at index 1, and the role is own unit
        // 0.
        meet();
        BattleUnit fox = foes()[0];
        assertEquals("灵狐", fox.name);
        assertEquals(1, foes()[1].reservedY);
        assertEquals(role().id, mine()[0].unitId);
        int exp = role().getExperience();
        int silver = role().getSilver();
        // '0' enters target choice (subState 2), and tapping the fox attacks it. One exchange
        // leaves both sides below full HP.
        Client.press('0');
        assertEquals(2, Client.intField(battle(), "subState"));
        tap(fox);
        awaitTurn();
        assertTrue(fox.hp < fox.maxHp);
        assertTrue(role().getHp() < role().getMaxHp());
        // The tap at 10,290 followed by a tap on the fox starts another attack, after which the
        // fox has fainted.
        Client.tap(10, 290);
        tap(fox);
        awaitTurn();
        assertTrue(fox.fainted);
        // After '7', the result box lists 12 experience, 6 money and the potion, with no pet
        // experience. After closing, the role owns one pet entry named 灵狐.
        Client.press('7');
        String result = awaitResult();
        assertTrue(result, result.indexOf("获得经验12") >= 0 && result.indexOf("获得金钱6") >= 0
                && result.indexOf("获得金创药") >= 0 && result.indexOf("宠物经验") < 0);
        assertEquals(1, Client.intField(battle(), "battleResult"));
        Client.press(Client.FIRE);
        awaitNoBattle();
        assertEquals(exp + 12, role().getExperience());
        assertEquals(silver + 6, role().getSilver());
        assertEquals(1, role().getEquipCount());
        assertEquals("灵狐", role().getEquip(0).petName);
    }

    @Test
    public void potionSummonRecallDefendAndEscape() {
        // '7', RIGHT and FIRE take the baby at index 1: foes()[1] is then null, and the role has
        // one pet.
        meet();
        Client.press('7');
        Client.press(Client.RIGHT);
        Client.press(Client.FIRE);
        awaitTurn();
        assertEquals(1, role().getEquipCount());
        assertNull(foes()[1]);
        // '1' opens the item picker, whose slot is set directly to 3. FIRE moves to subState 4 and
        // FIRE again confirms, so the server stack drops by one.
        int potions = stack(3);
        Client.press('1');
        ItemPanel picker = (ItemPanel) Client.get(battle(), "skillPicker");
        picker.setSlot(3);
        Client.press(Client.FIRE);
        assertEquals(4, Client.intField(battle(), "subState"));
        Client.press(Client.FIRE);
        awaitTurn();
        assertEquals(potions - 1, stack(3));
        // '4' and FIRE summon the pet into own unit 1. A second '4' with FIRE followed by '3'
        // leaves the pet on the field.
        Client.press('4');
        Client.press(Client.FIRE);
        awaitTurn();
        assertEquals("灵狐", mine()[1].name);
        Client.press('4');
        Client.press(Client.FIRE);
        Client.press('3');
        awaitTurn();
        assertNotNull(mine()[1]);
        // '5' then '3' empties own unit 1. '8' ends the fight without a result box.
        Client.press('5');
        Client.press('3');
        awaitTurn();
        assertNull(mine()[1]);
        Client.press('8');
        awaitNoBattle();
        assertFalse(Client.flag(engine(), "msgShown"));
    }

    @Test
    public void autoBattleCountsItsRoundsAndNineStopsIt() {
        // '9' sets fullyGrown. The wait for growthStage 33 is what the label calls two auto
        // rounds.
        meet();
        Client.press('9');
        assertTrue(role().fullyGrown);
        new Client.Until() {
            boolean met() {
                return role().growthStage == 33;
            }
        }.await("two auto rounds", 20);
        // A second '9' clears the flag. The next turn shows the full command menu of 11 entries.
        Client.press('9');
        new Client.Until() {
            boolean met() {
                return !role().fullyGrown;
            }
        }.await("auto off", 10);
        awaitTurn();
        assertEquals(11, Client.intField(battle(), "menuCount"));
        Client.press('8');
        awaitNoBattle();
    }

    @Test
    public void battleChatTextAndPresetShowOverTheSpeaker() {
        // '*' opens the ChatForm. The test fills the field and calls commandAction directly, and
        // the text appears as the role's bubble.
        meet();
        Client.press('*');
        ChatForm form = awaitChatForm();
        ((TextField) Client.get(form, "input")).setString("加油");
        form.commandAction((Command) Client.get(form, "sendCommand"), form);
        awaitBubble("加油");
        // Preset index 1 is sent the same way and shows "给我加血".
        Client.press('*');
        form = awaitChatForm();
        ((ChoiceGroup) Client.get(form, "presets")).setSelectedIndex(1, true);
        form.commandAction((Command) Client.get(form, "sendCommand"), form);
        awaitBubble("给我加血");
        Client.press('8');
        awaitNoBattle();
    }

    static ChatForm awaitChatForm() {
        new Client.Until() {
            boolean met() {
                // Waits for the ChatForm to become the display's current screen.
                return Display.getDisplay(Client.screen().midlet).getCurrent() instanceof ChatForm;
            }
        }.await("战斗聊天", 5);
        return (ChatForm) Display.getDisplay(Client.screen().midlet).getCurrent();
    }

    static void awaitBubble(final String text) {
        new Client.Until() {
            boolean met() {
                // Needs the role's bubble text to equal the sent text.
                return text.equals(mine()[0].bubbleText);
            }
        }.await("the bubble " + text, 5);
    }

    // ---- the rules the battle rests on ----

    @Test
    public void commandChecksShowTheirMessages() {
        // The first fight catches the baby so that the role owns a pet. After the escape,
        // meetAgain leads to the second group with the sealing 火鸦.
        meet();
        Client.press('7');
        Client.press(Client.RIGHT);
        Client.press(Client.FIRE);
        awaitTurn();
        Client.press('8');
        awaitNoBattle();
        meetAgain();
        // Five RIGHTs then FIRE pick recall while no pet is out, which shows the no-pet message.
        Client.press(Client.RIGHT, 5);
        Client.press(Client.FIRE);
        assertEquals("没有宠物无法收回", Client.get(battle(), "messageText"));
        Client.press(Client.FIRE);
        // After the pet is summoned, the role carries one buff, and '2' shows the sealed tip.
        Client.press('4');
        Client.press(Client.FIRE);
        awaitTurn();
        assertEquals(1, mine()[0].buffCount);
        assertEquals("封印期间无法施法", tipAfter('2'));
        // Item slot 0 is not usable in battle. Leaving the picker, then '3', '2' and '1' end on
        // the not-enough-mana message.
        Client.press('1');
        ((ItemPanel) Client.get(battle(), "skillPicker")).setSlot(0);
        assertEquals("战斗中无法使用!", tipAfter(Client.FIRE));
        Client.press(Client.RIGHT_SOFT);
        Client.press('3');
        Client.press('2');
        Client.press('1');
        assertEquals("法力不够不能使用", Client.get(battle(), "messageText"));
    }

    @Test
    public void aLostFightRevivesTheRoleWeakAndPaysNothing() {
        // Escapes the first fight, then sets the server HP to 5 so the next fight is lost with a
        // single '3'.
        meet();
        Client.press('8');
        awaitNoBattle();
        setServedHp(5);
        int exp = role().getExperience();
        meetAgain();
        final Battle b = battle();
        Client.press('3');
        new Client.Until() {
            boolean met() {
                return Client.flag(b, "battleEnded");
            }
        }.await("the end", 25);
        // Result 0 is the loss. The role comes back with 10 HP and unchanged experience.
        assertEquals(0, Client.intField(b, "battleResult"));
        awaitNoBattle();
        assertEquals(10, role().getHp());
        assertEquals(exp, role().getExperience());
    }

    /**
     * Sets the hp int on the server record by reflection, rethrowing any failure unchecked;
     * served() is looked up again for the write.
     */
    static void setServedHp(int hp) {
        try {
            java.lang.reflect.Field f = served().getClass().getDeclaredField("hp");
            f.setAccessible(true);
            f.setInt(served(), hp);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
