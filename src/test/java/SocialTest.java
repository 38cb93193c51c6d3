/*
 * Exercises nearby players and the player menu, friends and the blacklist, player cards, teams,
 * guilds, watching a fight, spars and PK. It presses hotkeys and soft keys against the server's
 * SocialService, and each test enters the world itself. Before every press the helpers wait on
 * panel fields read through Client.get and intField. Hotkeys are paged and '0' turns the page, so
 * nearby checks hotkeyPage first. friends, by contrast, assumes the first page is showing. List
 * helpers move the cursor down from row 0, so a panel must open with its cursor on the first row.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Other players, friends, teams, guilds, spar and PK through the panels as GameEngine joins
 * them, against the stand-in's SocialService: on map 1 the stand-in players 侠客 (12,12) alone, 剑仙 (6,12) leading
 * 小兰 and 青云帮 (with 云中鹤, offline), 斗士 (9,9) leading 天龙会; a new role spawns at (9,12).
 */
@RunWith(MidletRunner.class)
public class SocialTest {
    /**
     * Ids of the two players matched in the team and info checks.
     */
    static final int XIAKE = 900101, JIANXIAN = 900102;

    static GameEngine engine() {
        return Client.engine();
    }

    static Role role() {
        return GameEngine.getGameData();
    }

    static Object menu() {
        return engine().menu;
    }

    static void await(Client.Until u, String what) {
        u.await(what);
    }

    /** Waits for the engine's message box, or a panel's tip, with text and closes it with OK. */
    static void closeMessage(String text) {
        WorldTest.closeMessage(text);
    }

    static void tip(final String text) {
        await(new Client.Until() {
            boolean met() {
                // Needs both the text and the panel's tipShown flag, so a message box with the
                // same text does not satisfy it. The failure text shows the message at the time
                // the wait starts.
                return Client.message().indexOf(text) >= 0 && Client.flag(menu(), "tipShown");
            }
        }, "tip " + text + ", shows " + Client.message());
        Client.press(Client.FIRE);
    }

    /** Hotkey 1 of page 1: the players in view (ItemMenu); the cursor goes to the row of name. */
    static ItemMenu nearby(final String name) {
        // Turns back from the second hotkey page first, since hotkey 1 there does something else.
        if (Client.intField(engine(), "hotkeyPage") == 1) {
            Client.press('0');
        }
        Client.press('1');
        await(new Client.Until() {
            boolean met() {
                // Waits until the name is listed, not just until the list opens.
                return menu() instanceof ItemMenu && row(name) >= 0;
            }
        }, "nearby players with " + name);
        // Counts presses from row 0.
        Client.press(Client.DOWN, row(name));
        return (ItemMenu) menu();
    }

    static int row(String name) {
        Button[] entries = (Button[]) Client.get(menu(), "entries");
        // Searches only the first entryCount entries. It returns -1 while entries is null or the
        // name is absent, which keeps the await polling.
        for (int i = 0; entries != null && i < Client.intField(menu(), "entryCount"); i++) {
            if (entries[i].name.equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /** In a list: OK opens the row's menu, then item n of it. */
    static void action(int n) {
        Client.press(Client.FIRE);
        Client.press(Client.DOWN, n);
        Client.press(Client.FIRE);
    }

    /** System menu → 帮派, then row n of the guild menu. */
    static void guildMenu(int n) {
        Client.press(Client.LEFT_SOFT);
        // Two rows down the system menu is 帮派. The wait's label names state 31 as the guild menu.
        Client.press(Client.DOWN, 2);
        Client.press(Client.FIRE);
        await(new Client.Until() {
            boolean met() {
                return engine().screenState == 31;
            }
        }, "the guild menu");
        Client.press(Client.DOWN, n);
        Client.press(Client.FIRE);
    }

    static GuildPanel guildState(final int state) {
        await(new Client.Until() {
            boolean met() {
                // Waits for the given panel state, not just the panel. The same GuildPanel moves
                // between states as rows are chosen.
                return menu() instanceof GuildPanel && Client.intField(menu(), "state") == state;
            }
        }, "guild panel state " + state);
        return (GuildPanel) menu();
    }

    /** Hotkey 好友列表 on the second hotkey page (0 turns the page). */
    static PlayerListView friends() {
        // Unconditional '0': assumes the first hotkey page is showing.
        Client.press('0');
        Client.press('5');
        await(new Client.Until() {
            boolean met() {
                // Waits for entries so entryCount can be read right after.
                return menu() instanceof PlayerListView && Client.get(menu(), "entries") != null;
            }
        }, "the friend list");
        return (PlayerListView) menu();
    }

    // ---- one test per job ----

    @Test
    public void nearbyListAndPlayerMenuAddAFriendAndBlacklistHim() {
        Client.enterWorld();
        nearby("侠客");
        // Row 5 adds a friend. Doing it a second time is refused as a duplicate.
        action(5);
        closeMessage("你已将侠客加为好友");
        nearby("侠客");
        action(5);
        closeMessage("侠客已经是你的好友了");
        // Two steps right from the spawn at (9,12) reach (11,12), next to 侠客 at (12,12).
        WorldTest.step(Client.RIGHT);
        WorldTest.step(Client.RIGHT);
        WorldTest.awaitTile(1, 11, 12);
        WorldTest.tapTile(11, 12);
        await(new Client.Until() {
            boolean met() {
                return menu() instanceof PlayerMenuPanel && Client.intField(menu(), "count") == 1;
            }
        }, "the players next to the role (11 [1])");
        assertEquals("侠客", ((Button[]) Client.get(menu(), "entries"))[0].name);
        // Row 8 blacklists. The friend list is then empty, so blacklisting removed him from the
        // friends.
        action(8);
        closeMessage("你已将侠客加入黑名单");
        assertEquals(0, Client.intField(friends(), "entryCount"));
        Client.press(Client.RIGHT_SOFT);
        Client.press(Client.LEFT_SOFT);
        // Row 7 of the system menu opens the blacklist.
        Client.press(Client.DOWN, 7);
        Client.press(Client.FIRE);
        await(new Client.Until() {
            boolean met() {
                return menu() instanceof PlayerListView && Client.intField(menu(), "entryCount") == 1;
            }
        }, "the blacklist (37)");
        PlayerEntry e = ((PlayerEntry[]) Client.get(menu(), "entries"))[0];
        assertEquals("侠客", e.name);
        // The entry's value is a map id, resolved to 新手村 on map 1.
        assertEquals("新手村", engine().getMapName(e.value));
        // Row 3 removes him, leaving the blacklist empty.
        action(3);
        assertEquals(0, Client.intField(menu(), "entryCount"));
    }

    @Test
    public void playerInfoWithEquipmentAndPet() {
        Client.enterWorld();
        nearby("侠客");
        // Row 7 opens the card. The panel is a singleton fetched from the engine, filled once
        // loaded is set.
        action(7);
        final PlayerInfoPanel info = PlayerInfoPanel.getInstance(engine());
        await(new Client.Until() {
            boolean met() {
                return Client.flag(info, "loaded");
            }
        }, "the card (201)");
        assertEquals(XIAKE, info.getPlayerId());
        assertEquals(12, Client.intField(info, "level"));
        assertEquals(3, Client.intField(info, "sectIndex"));
        // Equip slot 4 holds the weapon, item 103.
        final Gear weapon = ((Gear[]) Client.get(info, "equips"))[4];
        assertEquals(103, weapon.itemId);
        // Nine presses left reach the weapon and nine right the pet. RIGHT_SOFT closes each detail
        // view in between.
        Client.press(Client.LEFT, 9);
        Client.press(Client.FIRE);
        await(new Client.Until() {
            boolean met() {
                return weapon.selected;
            }
        }, "the weapon's details (19)");
        assertEquals(1, weapon.count);
        Client.press(Client.RIGHT_SOFT);
        Client.press(Client.RIGHT, 9);
        Client.press(Client.FIRE);
        final Pet pet = (Pet) Client.get(info, "pet");
        await(new Client.Until() {
            boolean met() {
                return pet.active;
            }
        }, "the pet's details (69)");
        assertEquals("石灵", pet.petName);
        assertEquals(12, pet.level);
        Client.press(Client.RIGHT_SOFT);
        Client.press(Client.RIGHT_SOFT);
        // The second RIGHT_SOFT closes the last detail view and returns the card to mode 0.
        assertEquals(0, Client.intField(info, "mode"));
    }

    @Test
    public void guildListApplyAndAnOfflineFriendFromTheMembers() {
        Client.enterWorld();
        guildMenu(0);
        // With no guild, row 0 lists the guilds in state 2.
        GuildPanel gp = guildState(2);
        assertEquals("青云帮", ((Button[]) Client.get(gp, "members"))[0].name);
        action(0);
        await(new Client.Until() {
            boolean met() {
                return Client.intField(menu(), "subState") == 2;
            }
        }, "the guild card (54 [2])");
        assertEquals("剑仙", Client.get(gp, "leaderName"));
        Client.press(Client.FIRE);
        // OK on the guild card applies, and the role joins at once.
        tip("你加入了青云帮");
        assertEquals("青云帮", role().getCreatorName());
        // The type code is 6 for an ordinary member here, and 1 after founding in the
        // guild-founding test.
        assertEquals(6, role().getTypeCode());
        Client.press(Client.RIGHT_SOFT);
        // Row 1 now lists the members in state 4, since the role has a guild.
        guildMenu(1);
        gp = guildState(4);
        Button[] members = (Button[]) Client.get(gp, "members");
        assertEquals("云中鹤", members[1].name);
        assertEquals(2, members[1].rank);
        Client.press(Client.DOWN);
        // DOWN selects 云中鹤 in row 1. Item 1 of his menu adds him as a friend.
        action(1);
        closeMessage("你已将云中鹤加为好友");
        Client.press(Client.RIGHT_SOFT);
        PlayerListView list = friends();
        PlayerEntry e = ((PlayerEntry[]) Client.get(list, "entries"))[0];
        assertEquals("云中鹤", e.name);
        // A value of 0 goes with the offline message when the card is requested.
        assertEquals(0, e.value);
        action(0);
        closeMessage("此用户不在线");
        final PlayerListView shown = list;
        await(new Client.Until() {
            boolean met() {
                // mode 1 means the row's menu stays open and no card is shown.
                return Client.intField(shown, "mode") == 1;
            }
        }, "the menu again, no card");
        // Row 3 of that menu removes the friend.
        Client.press(Client.DOWN, 3);
        Client.press(Client.FIRE);
        assertEquals(0, Client.intField(list, "entryCount"));
        Client.press(Client.RIGHT_SOFT);
        guildMenu(2);
        guildState(5);
        Client.press(Client.DOWN);
        Client.press(Client.FIRE);
        // Row 2 of the management panel opens the notice form, which an ordinary member may not
        // save.
        InputForm form = Client.waitForm(22);
        Client.type(form, "accountField", "明晚集合");
        Client.command(form, "okCommand");
        tip("你没有修改帮派公告的权限");
    }

    @Test
    public void teamCreateInviteFollowInfoLeaveThenJoinAStandInTeam() {
        Client.enterWorld();
        // '0' turns to the second page, where '1' creates a team and refuses a second one.
        Client.press('0');
        Client.press('1');
        closeMessage("队伍创建成功");
        Client.press('1');
        closeMessage("你已经在队伍中了");
        // nearby turns back to the first page before listing.
        nearby("侠客");
        action(3);
        closeMessage("侠客加入了队伍");
        final Unit xiake = PlayerManager.getInstance(engine()).getPlayer(XIAKE);
        assertTrue(role().isFollowing(xiake));
        WorldTest.step(Client.LEFT);
        WorldTest.step(Client.LEFT);
        await(new Client.Until() {
            boolean met() {
                // Two steps left from (9,12) put the role on (7,12), with 侠客 one tile behind on
                // (8,12).
                return xiake.tileX == 8 && xiake.tileY == 12 && xiake.moveSteps == 0;
            }
        }, "侠客 walks behind the role");
        // Back on the second page, '2' lists the own team with both members.
        Client.press('0');
        Client.press('2');
        await(new Client.Until() {
            boolean met() {
                return menu() instanceof ItemListScreen && Client.intField(menu(), "mode") == 3;
            }
        }, "the own team (35 [3])");
        assertEquals(2, Client.intField(menu(), "itemCount"));
        Client.press(Client.RIGHT_SOFT);
        Client.press('3');
        closeMessage("你离开了队伍");
        assertNull(role().party);
        // Outside a team, the same hotkey lists the teams in view in mode 1 instead.
        Client.press('2');
        await(new Client.Until() {
            boolean met() {
                return menu() instanceof ItemListScreen && Client.intField(menu(), "mode") == 1;
            }
        }, "the teams in view (35 [1])");
        TeamMember leader = ((TeamMember[]) Client.get(menu(), "items"))[0];
        assertEquals(JIANXIAN, leader.id);
        // The first team is 剑仙's. Joining puts him in party slot 0 as leader, and the role then
        // moves after him.
        assertEquals(2, leader.status);
        action(0);
        closeMessage("你加入了剑仙的队伍");
        assertEquals(JIANXIAN, role().party.slots[0].id);
        final int x = role().tileX;
        await(new Client.Until() {
            boolean met() {
                return role().tileX != x;
            }
        }, "the role follows 剑仙");
        Client.press('3');
        closeMessage("你离开了队伍");
    }

    @Test
    public void guildFoundRecruitAppointTransferAndExpel() {
        Client.enterWorld();
        guildMenu(1);
        // Without a guild, row 1 opens the founding form instead of the member list.
        InputForm form = Client.waitForm(29);
        String name = Client.uniqueName("帮", 6);
        Client.type(form, "accountField", name);
        Client.command(form, "okCommand");
        // The expected text is built from the typed name.
        closeMessage("恭喜你建立了" + name);
        assertEquals(1, role().getTypeCode());
        guildMenu(2);
        guildState(5);
        // OK on the first management row opens the applicants in state 3. Item 1 of 侠客's menu
        // accepts him.
        Client.press(Client.FIRE);
        GuildPanel gp = guildState(3);
        assertEquals("侠客", ((Button[]) Client.get(gp, "members"))[0].name);
        action(1);
        tip("侠客加入了帮派");
        Client.press(Client.RIGHT_SOFT);
        guildState(5);
        Client.press(Client.DOWN);
        Client.press(Client.FIRE);
        await(new Client.Until() {
            boolean met() {
                // Waits until both members are listed before moving to the second one.
                return Client.intField(menu(), "state") == 6 && Client.intField(menu(), "memberCount") == 2;
            }
        }, "the members to appoint (54 [6])");
        Client.press(Client.DOWN);
        action(0);
        final Button xiake = ((Button[]) Client.get(menu(), "members"))[1];
        await(new Client.Until() {
            boolean met() {
                return xiake.rank == 2;
            }
        }, "侠客 made vice leader (54 [8])");
        Client.press(Client.RIGHT_SOFT);
        guildMenu(2);
        guildState(5);
        // Row 4 takes the typed 2 and 1, and its tip mentions 每天21点.
        Client.press(Client.DOWN, 4);
        Client.press(Client.FIRE);
        Client.press('2');
        Client.press('1');
        Client.press(Client.FIRE);
        tip("每天21点");
        Client.press(Client.DOWN);
        // The next row hands over leadership, which sets retireState to 1. Two further OKs revoke
        // it.
        Client.press(Client.FIRE);
        Client.press(Client.FIRE);
        tip("传位成功");
        assertEquals(1, role().getRetireState());
        Client.press(Client.FIRE);
        Client.press(Client.FIRE);
        tip("已撤消传位");
        Client.press(Client.RIGHT_SOFT);
        guildMenu(1);
        guildState(4);
        // In the member list, item 3 of 侠客's menu, then DOWN and OK, expels him.
        Client.press(Client.DOWN);
        action(3);
        Client.press(Client.DOWN);
        Client.press(Client.FIRE);
        tip("已将侠客逐出帮派");
    }

    @Test
    public void watchAFightFromThePlayerMenuAndLeaveWithNine() {
        Client.enterWorld();
        // The first tap walks to (9,9). Once the role stands there, the second tap lists the
        // player next to it.
        WorldTest.tapTile(9, 9);
        WorldTest.awaitTile(1, 9, 9);
        WorldTest.tapTile(9, 9);
        await(new Client.Until() {
            boolean met() {
                return menu() instanceof PlayerMenuPanel && Client.intField(menu(), "count") == 1;
            }
        }, "the players next to the role (11 [1])");
        Button fighter = ((Button[]) Client.get(menu(), "entries"))[0];
        assertEquals("斗士", fighter.name);
        // Bit 8 of the entry's flags is set for 斗士.
        assertEquals(8, fighter.flags & 8);
        // Row 2 watches his fight, and the engine's watching flag is then set.
        action(2);
        await(new Client.Until() {
            boolean met() {
                return engine().battle != null && Client.flag(engine(), "watching");
            }
        }, "the fight from the stands (191 [0] spectator)");
        // '9' leaves the fight, and battle returns to null.
        Client.press('9');
        await(new Client.Until() {
            boolean met() {
                return engine().battle == null;
            }
        }, "back on the map (134)");
    }

    @Test
    public void sparAndPkLeadToBattlesButNotWithATeammate() {
        Client.enterWorld();
        nearby("侠客");
        action(3);
        closeMessage("侠客加入了队伍");
        nearby("侠客");
        // Item 1, a fight, is refused while 侠客 is a teammate, and no battle starts.
        action(1);
        closeMessage("不能与队友战斗");
        assertNull(engine().battle);
        // nearby turned to the first page, so '0' turns to the second, where '3' leaves the team.
        Client.press('0');
        Client.press('3');
        closeMessage("你离开了队伍");
        nearby("侠客");
        // Item 0 starts the spar as a fighter, not as a spectator.
        action(0);
        await(new Client.Until() {
            boolean met() {
                return engine().battle != null;
            }
        }, "the spar (191 [0])");
        assertFalse(Client.flag(engine(), "watching"));
        assertNotNull(engine().battle);
    }
}
