/*
 * Checks walking, map transfers, NPC dialogs, tasks, hotkeys, a chest and auto hunt. It drives the
 * client with Client's key, tap and wait helpers, then compares the client's state with the
 * server's record of the role. The helpers read the engine, role and map anew on every call, so
 * they follow the running game across map changes. Most waits are Client.Until polls that fail
 * with their await text. Every test begins with Client.enterWorld(), and several call
 * takeFirstTask() before their own steps.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The world (with the hotkeys) through GameEngine as the program runs it, against the
 * stand-in's WorldService: map 1 spawn (9,12), transfer (18,12) to map 2 (2,10) and (1,10) back to (17,12); NPCs
 * 村长 (7,10), 守门人 (16,4) on map 1 and 猎人 (5,9) on map 2; the walker 900001; chest 2061 at (2,21) on map 1.
 */
@RunWith(MidletRunner.class)
public class WorldTest {
    static final int WALKER = 900001;


    static GameEngine engine() {
        return Client.engine();
    }

    static Role role() {
        return GameEngine.getGameData();
    }

    static TileMap map() {
        return engine().map;
    }

    static int screenState() {
        return engine().screenState;
    }

    /** The stand-in's record (RoleData) of the own role. */
    static Object served() throws Exception {
        // Client.get on a Class reads a static field, here StandInServer's running instance, with
        // the class loaded by name from the system class loader.
        Object server = Client.get(ClassLoader.getSystemClassLoader().loadClass("StandInServer"), "running");
        Object world = Client.get(server, "world");
        // Reads the here map while holding the world's monitor, so server code synchronizing on
        // the same object cannot change it mid-loop.
        synchronized (world) {
            for (Object h : ((Map) Client.get(world, "here")).values()) {
                Object r = Client.get(h, "role");
                // Returns the server's own RoleData object rather than a copy, so later reads of
                // it see later server-side changes.
                if (Client.intField(r, "id") == role().id) {
                    return r;
                }
            }
        }
        return null;
    }

    static Object setting(int key) throws Exception {
        return ((Map) Client.get(served(), "settings")).get(Integer.valueOf(key));
    }

    static void awaitSetting(final int key, final int value) {
        new Client.Until() {
            boolean met() {
                try {
                    // Integer.equals is false for an unset (null) setting, so the wait simply goes
                    // on until the server stores the value.
                    return Integer.valueOf(value).equals(setting(key));
                } catch (Exception e) {
                    // met() cannot throw checked exceptions, so reflection failures are rethrown
                    // unchecked and end the wait.
                    throw new RuntimeException(e);
                }
            }
        }.await("setting " + key + " = " + value + " (145)");
    }

    /** The guide arrows (TileMap.pathNodes) end at (x, y). */
    static void awaitArrowsTo(final int x, final int y) {
        new Client.Until() {
            boolean met() {
                // toArray takes one copy to read, so the length and the last element come from the
                // same snapshot.
                Object[] nodes = map().pathNodes.toArray();
                TreeNode2 last = nodes.length == 0 ? null : (TreeNode2) nodes[nodes.length - 1];
                return last != null && last.x == x && last.y == y;
            }
        }.await("arrows to " + x + "," + y);
    }

    /** A direction key held until a frame has read it, then the step walked: one step. */
    static void step(int key) {
        Client.press(key);
        new Client.Until() {
            boolean met() {
                return !role().isMoving();
            }
        }.await("the step");
    }

    static void tapTile(int x, int y) {
        // Tiles are 16 pixels: tile << 4, minus the map's scroll offset, plus 8 for the tile
        // centre; e.g. tile (15,12) with the map scrolled to (80,64) is tapped at (168,136).
        Client.tap((x << 4) - map().getPixelX() + 8, (y << 4) - map().getPixelY() + 8);
    }

    static void awaitTile(final int mapId, final int x, final int y) {
        // The failure text is built once, before waiting, so on a timeout it shows where the role
        // stood when the wait began.
        new Client.Until() {
            boolean met() {
                return map().currentMapId == mapId && role().tileX == x && role().tileY == y && !role().isMoving();
            }
        }.await("tile " + mapId + ":" + x + "," + y + ", at " + map().currentMapId + ":" + role().tileX + "," + role().tileY);
    }

    /** The stand-in has the role where the client shows it. */
    static void assertServed(int mapId, int x, int y) throws Exception {
        final Object r = served();
        Client.pause(300);
        assertEquals(mapId, Client.intField(r, "mapId"));
        assertEquals(x, Client.intField(r, "tileX"));
        assertEquals(y, Client.intField(r, "tileY"));
    }

    /** Waits for the message box with text, then closes it with OK. */
    static void closeMessage(final String text) {
        new Client.Until() {
            boolean met() {
                return Client.flag(engine(), "msgShown") && Client.message().indexOf(text) >= 0;
            }
        }.await("message " + text + ", shows " + Client.message());
        Client.press(Client.FIRE);
    }

    /** The NPC dialog's options (screen 29) once shown. */
    static String[] options() {
        new Client.Until() {
            boolean met() {
                // The dialog first shows a message box; the options count only once that box is
                // closed and screen 29 is up.
                return screenState() == 29 && !Client.flag(engine(), "msgShown");
            }
        }.await("the NPC options");
        return (String[]) Client.get(engine(), "dialogOptions");
    }

    static int buffCount() {
        return role().getBuffCount();
    }

    /** Taps 村长 and takes 初入江湖 (task 1001). */
    static void takeFirstTask() {
        new Client.Until() {
            boolean met() {
                Npc[] npcs = (Npc[]) Client.get(engine(), "npcs");
                return npcs != null && npcs.length > 0 && npcs[0] != null;
            }
        }.await("the village's NPCs");
        tapTile(7, 10);
        closeMessage("欢迎来到新手村");
        // The first option is highlighted, so the following FIRE accepts the task.
        assertTrue(options()[0].startsWith("接受任务"));
        Client.press(Client.FIRE);
        closeMessage("拜托你");
        // Accepted tasks live in the role's buff list, so one task makes the count 1.
        assertEquals(1, buffCount());
    }

    /** Task list, tab 寻路, place n (0 村长, 1 杂货商, 2 守门人, 3 猎人): the role walks up to it. */
    static void walkToPlace(int n) {
        // '7' opens the task list and RIGHT switches its tab; the menu must be a TaskMenu
        // afterwards, or the cast fails.
        Client.press('7');
        Client.press(Client.RIGHT);
        final TaskMenu tm = (TaskMenu) engine().menu;
        new Client.Until() {
            boolean met() {
                return Client.intField(tm, "mode") == 6 && Client.intField(tm, "itemCount") == 4;
            }
        }.await("the places");
        Client.press(Client.DOWN, n);
        Client.press(Client.FIRE);
    }

    /** Waits until the role stands still next to the NPC tile (x, y) and faces it. */
    static void awaitFacing(final int x, final int y) {
        new Client.Until() {
            boolean met() {
                int dx = x - role().tileX;
                int dy = y - role().tileY;
                // Direction the role must face: an NPC at larger x gives 6, smaller x 4, larger y
                // 8, else 2; e.g. role (5,10) and NPC (5,9) give dx 0, dy -1, so 2.
                int dir = dx > 0 ? 6 : dx < 0 ? 4 : dy > 0 ? 8 : 2;
                // A squared distance of 1 rules out diagonal neighbours, and an empty path means
                // the walk is over, not just paused between tiles.
                return !role().isMoving() && dx * dx + dy * dy == 1 && role().facing == dir && map().isPathEmpty();
            }
        }.await("facing " + x + "," + y + " from " + role().tileX + "," + role().tileY + " dir " + role().facing);
    }

    /** System menu (left soft key) → 系统设置, toggles row n (1 任务追踪, 3 任务指引箭头), closes. */
    static void systemSetting(int row) {
        Client.press(Client.LEFT_SOFT);
        String[] items = (String[]) Client.get(GameEngine.class, "SYSTEM_MENU");
        // One DOWN per entry before 系统设置 in SYSTEM_MENU, so the test follows the menu's actual
        // order.
        for (int i = 0; !items[i].equals("系统设置"); i++) {
            Client.press(Client.DOWN);
        }
        Client.press(Client.FIRE);
        assertTrue(engine().menu instanceof SettingsScreen);
        Client.press(Client.DOWN, row);
        Client.press(Client.FIRE);
        Client.press(Client.RIGHT_SOFT);
    }

    // ---- one test per job ----

    @Test
    public void walkByKeysAndTapAcrossTheTransferPoint() throws Exception {
        Client.enterWorld();
        awaitTile(1, 9, 12);
        step(Client.UP);
        awaitTile(1, 9, 11);
        assertServed(1, 9, 11);
        tapTile(15, 12);
        awaitTile(1, 15, 12);
        assertServed(1, 15, 12);
        step(Client.RIGHT);
        step(Client.RIGHT);
        awaitTile(1, 17, 12);
        tapTile(18, 12);
        awaitTile(2, 2, 10);
        // The role keeps facing 6, the direction of its last step to the right onto the transfer
        // tile.
        assertEquals(6, role().facing);
        assertEquals("城外", map().mapName);
        assertServed(2, 2, 10);
    }

    @Test
    public void otherPlayersAppearWithTheirLookAndMove() {
        Client.enterWorld();
        final PlayerManager pm = PlayerManager.getInstance(engine());
        new Client.Until() {
            boolean met() {
                Unit u = pm.getPlayer(WALKER);
                // The walker's unit can exist before its look is loaded; the wait needs an
                // EffectSprite with loaded set.
                return u instanceof EffectSprite && ((EffectSprite) u).loaded;
            }
        }.await("the walker's look (34)");
        final Unit walker = pm.getPlayer(WALKER);
        assertEquals("游侠", walker.name);
        // Any change of tileY counts as movement, and tileX must still be 10, so the walker moves
        // along y.
        final int y = walker.tileY;
        new Client.Until() {
            boolean met() {
                return walker.tileY != y;
            }
        }.await("the walker moves (182)");
        assertEquals(10, walker.tileX);
    }

    @Test
    public void aChestOpensWhenSteppedOnThenGoes() {
        Client.enterWorld();
        // A one-element array lets the anonymous met() store what it finds, since captured locals
        // must be final.
        final ObjectSprite[] chest = new ObjectSprite[1];
        new Client.Until() {
            boolean met() {
                // ObjectSprite.sharedValue counts the used entries of TileMap.mapObjects; it drops
                // to 0 below once the chest is gone.
                for (int i = 0; i < ObjectSprite.sharedValue; i++) {
                    if (TileMap.mapObjects[i].id == 2061) {
                        chest[0] = TileMap.mapObjects[i];
                    }
                }
                return chest[0] != null;
            }
        }.await("the chest in the object table (184)");
        assertEquals(0, chest[0].flags);
        final int gold = role().getSilver();
        tapTile(2, 21);
        new Client.Until() {
            boolean met() {
                return chest[0].flags == 1;
            }
        }.await("the chest opens (185)");
        new Client.Until() {
            boolean met() {
                return role().getSilver() == gold + 20;
            }
        }.await("20 silver from the chest (192)");
        new Client.Until() {
            boolean met() {
                return ObjectSprite.sharedValue == 0;
            }
        }.await("the chest goes (186)");
    }

    @Test
    public void taskWalkCarriesToTheHunterThenTheTaskIsHandedIn() throws Exception {
        Client.enterWorld();
        takeFirstTask();
        Client.press('7');
        // FIRE on the list opens the first task, whose first node has type 2; the next FIRE starts
        // the walk toward 猎人.
        Client.press(Client.FIRE);
        ChatMessage task = role().getBuff(0);
        assertEquals(2, task.getNodeType(0));
        Client.press(Client.FIRE);
        // Facing 猎人 at (5,9) with map id 2 shows the walk crossed the transfer point on its own.
        awaitFacing(5, 9);
        assertEquals(2, map().currentMapId);
        Client.press(Client.FIRE);
        closeMessage("城外野兽");
        assertEquals("村长让我来拜见您", options()[0]);
        Client.press(Client.FIRE);
        closeMessage("回去复命");
        // The task's flag turns true after 猎人's dialog; right after taking the task it is false.
        assertTrue(role().getBuff(0).flag);
        walkToPlace(0);
        awaitFacing(7, 10);
        assertEquals(1, map().currentMapId);
        Client.press(Client.FIRE);
        closeMessage("欢迎来到新手村");
        assertTrue(options()[0].startsWith("交付任务"));
        int gold = role().getSilver();
        int exp = role().getExperience();
        Client.press(Client.FIRE);
        closeMessage("奖励");
        assertEquals(0, buffCount());
        assertEquals(gold + 50, role().getSilver());
        assertEquals(exp + 100, role().getExperience());
        // The server's tasks map holds 2 for task 1001 once it is handed in, 0 while it is taken,
        // and no entry after abandoning.
        assertEquals(Integer.valueOf(2), ((Map) Client.get(served(), "tasks")).get(Integer.valueOf(1001)));
    }

    @Test
    public void talkToTheVillageHeadAndTakeATask() throws Exception {
        Client.enterWorld();
        takeFirstTask();
        ChatMessage task = role().getBuff(0);
        assertEquals("初入江湖", task.getName());
        assertFalse(task.flag);
        assertEquals(Integer.valueOf(0), ((Map) Client.get(served(), "tasks")).get(Integer.valueOf(1001)));
        // Taking the task sets 村长's markType to 2, and his dialog then offers a single option.
        assertEquals(2, ((Npc[]) Client.get(engine(), "npcs"))[0].markType);
        tapTile(7, 10);
        closeMessage("欢迎来到新手村");
        assertEquals(1, options().length);
        Client.press(Client.RIGHT_SOFT);
        new Client.Until() {
            boolean met() {
                return engine().menu == null;
            }
        }.await("the dialog closes");
    }

    @Test
    public void taskListDetailTrackingAndAbandoning() throws Exception {
        Client.enterWorld();
        takeFirstTask();
        systemSetting(1);
        assertTrue(role().isFlagged);
        Client.press('7');
        TaskMenu tm = (TaskMenu) engine().menu;
        // Closing the list at once leaves no menu and lastBuff at 0, and the server then stores
        // setting 1 as 0.
        Client.press(Client.RIGHT_SOFT);
        assertNull(engine().menu);
        assertEquals(0, role().lastBuff);
        awaitSetting(1, 0);
        Client.press('7');
        tm = (TaskMenu) engine().menu;
        // FIRE opens mode 2, the task's detail, whose sender text mentions 猎人.
        Client.press(Client.FIRE);
        assertEquals(2, Client.intField(tm, "mode"));
        assertTrue(role().getBuff(0).getSender().indexOf("猎人") >= 0);
        // LEFT_SOFT opens the task's actions, DOWN picks the second, FIRE abandons it; the list
        // then returns to mode 1.
        Client.press(Client.LEFT_SOFT);
        Client.press(Client.DOWN);
        Client.press(Client.FIRE);
        new Client.Until() {
            boolean met() {
                return buffCount() == 0;
            }
        }.await("the task abandoned (196)");
        assertEquals("the list again", 1, Client.intField(tm, "mode"));
        assertNull(((Map) Client.get(served(), "tasks")).get(Integer.valueOf(1001)));
    }

    @Test
    public void hotkeysOnTwoPagesOpenTheirPanels() {
        Client.enterWorld();
        // Pairs run in order: once "0" switches hotkeyPage to 1, "5" and "7" are pressed on that
        // page, and "8" expects the engine itself as the menu.
        Object[][] keys = {{"1", ItemMenu.class}, {"2", ItemPanel.class}, {"3", AttributePointPage.class},
                {"7", TaskMenu.class}, {"8", GameEngine.class}, {"0", null}, {"5", PlayerListView.class},
                {"7", TaskMenu.class}};
        for (int i = 0; i < keys.length; i++) {
            Client.press(((String) keys[i][0]).charAt(0));
            final Class panel = (Class) keys[i][1];
            new Client.Until() {
                boolean met() {
                    return panel == null ? Client.intField(engine(), "hotkeyPage") == 1 : panel.isInstance(engine().menu);
                }
            }.await(keys[i][0] + " opens " + panel, 3);
            if (panel == null) {
                continue;
            }
            // At most three presses, stopping once no menu is left, so a panel that never closes
            // fails the assertion below instead of looping.
            for (int n = 0; n < 3 && engine().menu != null; n++) {
                Client.press(Client.RIGHT_SOFT); // a pending message box takes the first press
                Client.pause(200);
            }
            assertNull(panel + " closes", engine().menu);
        }
        assertFalse(engine().hasError);
    }

    @Test
    public void worldMapShowsTheMap() {
        Client.enterWorld();
        Client.press('8');
        assertEquals(7, screenState());
        Client.pause(300);
        assertFalse(engine().hasError);
        Client.press(Client.RIGHT_SOFT);
        assertNull(engine().menu);
    }

    @Test
    public void autoHuntRoamsUntilSwitchedOff() throws Exception {
        Client.enterWorld();
        // '0' flips to hotkey page 1, where '6' toggles auto hunt, shown by role().hasFlag.
        Client.press('0');
        Client.press('6');
        assertTrue(role().hasFlag);
        new Client.Until() {
            boolean met() {
                return role().tileX != 9 || role().tileY != 12;
            }
        }.await("the role roams");
        // The server keeps the hunt switch as setting 25: 1 on, 0 off.
        awaitSetting(25, 1);
        Client.press('6');
        assertFalse(role().hasFlag);
        awaitSetting(25, 0);
        // The 1.5 s pause lets a step already under way end; the tile then must not change over
        // 600 ms more.
        Client.pause(1500);
        int x = role().tileX;
        int y = role().tileY;
        Client.pause(600);
        assertEquals(x, role().tileX);
        assertEquals(y, role().tileY);
    }

    // ---- the rules the jobs rest on ----

    @Test
    public void blockedTilesAndPaths() throws Exception {
        Client.enterWorld();
        TileMap m = map();
        assertFalse(m.isWalkable(0, 12));
        assertFalse(m.isWalkable(4, 3));
        assertFalse(m.isWalkable(20, 12));
        assertTrue(m.isWalkable(18, 12));
        assertTrue(m.findPath(2, 3, 7, 3, true));
        int x = 2;
        int y = 3;
        // The start tile is not in pathNodes: the first node lies one tile from (2,3), and each
        // next node one tile from the one before.
        for (int i = 0; i < m.pathNodes.size(); i++) {
            TreeNode2 n = (TreeNode2) m.pathNodes.elementAt(i);
            assertTrue(m.isWalkable(n.x, n.y));
            assertEquals(1, Math.abs(n.x - x) + Math.abs(n.y - y));
            x = n.x;
            y = n.y;
        }
        assertEquals(7, x);
        // (4,3) is blocked, so a path from (2,3) to (7,3) cannot go straight in 5 steps and needs
        // more than 5 nodes.
        assertTrue(m.pathNodes.size() > 5);
        // (18,12) is the transfer point, so a path between its neighbours above and below must go
        // round it.
        assertTrue(m.findPath(18, 11, 18, 13, true));
        for (int i = 0; i < m.pathNodes.size(); i++) {
            TreeNode2 n = (TreeNode2) m.pathNodes.elementAt(i);
            assertFalse("through the transfer point", n.x == 18 && n.y == 12);
        }
        m.pathNodes.removeAllElements();
        tapTile(2, 12);
        awaitTile(1, 2, 12);
        step(Client.LEFT);
        awaitTile(1, 1, 12);
        // (0,12) is blocked: the second step left only turns the role to face 4, and both client
        // and server keep it at (1,12).
        step(Client.LEFT);
        Client.pause(300);
        assertEquals(1, role().tileX);
        assertEquals(4, role().facing);
        assertServed(1, 1, 12);
    }

    @Test
    public void transferBothWaysAndTheGuideArrowLeadsToIt() throws Exception {
        Client.enterWorld();
        takeFirstTask();
        // Row 3 toggles the guide arrows; with a task taken they lead on map 1 to the transfer
        // point (18,12) and on map 2 to 猎人 at (5,9).
        systemSetting(3);
        assertNotNull(engine().cardBar);
        step(Client.RIGHT);
        awaitTile(1, 10, 12);
        awaitArrowsTo(18, 12);
        tapTile(16, 12);
        awaitTile(1, 16, 12);
        tapTile(18, 12);
        awaitTile(2, 2, 10);
        awaitArrowsTo(5, 9);
        tapTile(1, 10);
        awaitTile(1, 17, 12);
        assertEquals(4, role().facing);
        assertEquals("新手村", map().mapName);
        assertServed(1, 17, 12);
    }

    @Test
    public void messagesRouteByType() {
        Client.enterWorld();
        byte[] buf = new byte[64];
        // Packet 177: byte 0 is 1, byte 2 the mark 3, then a little-endian short byte length (2
        // per char) and the text; 3 chars make 5 + 6 = 11 bytes, and npcs[0] takes them.
        buf[0] = 1;
        buf[2] = 3;
        String text = "新任务";
        GraphicsHelper.writeShortLE(buf, 3, text.length() * 2);
        GraphicsHelper.writeString(buf, 5, text);
        engine().dispatchPacket(177, buf, 5 + text.length() * 2);
        Npc head = ((Npc[]) Client.get(engine(), "npcs"))[0];
        assertEquals(3, head.markType);
        assertEquals(text, head.bubbleText);
        buf[0] = 0;
        // Packet 196 with byte 0 = 0 adds a task (int 4242, then a 4-byte name), 7 + 4 = 11 bytes;
        // byte 0 = 2 with the same int removes it in 5 bytes.
        GraphicsHelper.writeIntLE(buf, 1, 4242);
        GraphicsHelper.writeShortLE(buf, 5, 4);
        GraphicsHelper.writeString(buf, 7, "试炼");
        engine().dispatchPacket(196, buf, 11);
        assertEquals("试炼", role().getBuff(0).getName());
        buf[0] = 2;
        engine().dispatchPacket(196, buf, 5);
        assertEquals(0, buffCount());
        buf[0] = 0;
        // Packet 6 with byte 0 = 0 carries a short length 8 and four chars from byte 3, 11 bytes
        // in all, and opens the message box.
        GraphicsHelper.writeShortLE(buf, 1, 8);
        GraphicsHelper.writeString(buf, 3, "无法到达");
        engine().dispatchPacket(6, buf, 11);
        assertTrue(Client.flag(engine(), "msgShown"));
        assertEquals("无法到达", Client.message());
        Client.press(Client.FIRE);
        assertFalse(engine().hasError);
    }

    @Test
    public void anNpcPromptChecksTheAnswer() throws Exception {
        Client.enterWorld();
        // Place 2 is 守门人 at (16,4); FIRE talks, and the option 回答口令 opens an input form on screen
        // 32.
        walkToPlace(2);
        awaitFacing(16, 4);
        Client.press(Client.FIRE);
        closeMessage("口令");
        assertEquals("回答口令", options()[0]);
        Client.press(Client.FIRE);
        InputForm form = Client.waitForm(32);
        Client.type(form, "accountField", "芝麻开门");
        Client.command(form, "okCommand");
        closeMessage("口令不对");
        Client.press(Client.FIRE);
        closeMessage("口令");
        Client.press(Client.FIRE);
        form = Client.waitForm(32);
        Client.type(form, "accountField", "moyudao");
        Client.command(form, "okCommand");
        closeMessage("口令正确");
        assertFalse(engine().hasError);
    }
}
