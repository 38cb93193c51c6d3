import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The social side of the stand-in (requests 11, 12, 19 [0], 33, 35, 37, 43-45, 54, 69 [id][-1], 122, 123, 133, 134,
 * 201): the other roles around a role, friends and blacklists, teams, guilds, spar, PK and watching a fight. Besides
 * the players' roles it keeps stand-in players on map 1 near the spawn, with a team, two guilds and a fight to watch;
 * they answer as players would (they take invitations and challenges, a guild they lead takes applicants). Messages
 * of its own: 35 [4][leaderId][u8 n]{memberId} the members following a team leader on the map; 54 [15][guildId][name]
 * [position u8][hall u8] the role's own guild; 54 [16] founding a guild, answered with the name prompt 7 [2] (form 29)
 * whose answer (9) it takes; lists 44 / 37 {id, name, u8 online, i16 map (0 offline), i16 intimacy or hatred}.
 */
final class SocialService {
    static final int NEARBY = 11, TEAM_SELF = 12, FIGHT = 33, LOOK = 34, TEAM = 35, BLACKLIST = 37, ADD_FRIEND = 43,
            FRIENDS = 44, DROP_FRIEND = 45, GUILD = 54, ADD_BLACK = 122, DROP_BLACK = 123, WATCH = 133, UNWATCH = 134,
            INFO = 201;
    static final int TALK = 7, ANSWER = 9, ENTER_VIEW = 180, LEAVE_VIEW = 181, MOVED = 182, BATTLE = 191, VALUE = 192,
            NOTICE = 198;
    /** Battle scenes of a challenge (BattleService.start). */
    static final int PK = 2, SPAR = 3;
    /** Guild positions (GuildPanel.rankNames 1..6) and the save-data key of a pending leader transfer. */
    static final int LEADER = 1, VICE = 2, HALL_HEAD = 3, HALL_DEPUTY = 4, MEMBER = 6, RETIRE_STATE = 10;
    static final int TEAM_SIZE = 3, MAX_FRIENDS = 30, PAGE = 20, VIEW_X = 7, VIEW_Y = 9;
    static final long TRANSFER_MS = 24L * 3600 * 1000, WALK_MS = 800;
    /** Stand-in players on map 1: {id, faction, head, level, x, y, facing, pet kind, present}. */
    static final int[][] PLAYERS = {{900101, 3, 1, 12, 12, 12, 4, 2, 1}, {900102, 1, 3, 25, 6, 12, 6, 1, 1},
            {900103, 2, 2, 18, 5, 12, 6, 3, 1}, {900104, 4, 5, 30, 9, 9, 8, 0, 1}, {900105, 5, 7, 40, 1, 1, 8, 0, 0}};
    static final String[] PLAYER_NAMES = {"侠客", "剑仙", "小兰", "斗士", "云中鹤"};
    /** The stand-in team on the road west of the spawn, and the row its leader walks while a player follows it. */
    static final int[] TEAM_IDS = {900102, 900103};
    static final int WALK_LEFT = 4, WALK_RIGHT = 8;
    /**
     * The fight 斗士 keeps up on the field, one monster after another, for others to watch: the monster's {look, level,
     * hp, attack}, 斗士's attack and the blows of a round, a round every BOUT_TICKS walker ticks while someone watches.
     */
    static final int FIGHTER = 900104, BOUT_TICKS = 3;
    static final int[] BOUT_MONSTER = {3, 2, 120, 14};
    static final String BOUT_MONSTER_NAME = "水妖";
    static final int BOUT_ATTACK = 30;
    /** Guilds of the stand-in players: name, slogan, notice; {level, activity, hour}; {member id, position, hall}. */
    static final String[][] GUILD_TEXTS = {{"青云帮", "青云直上，同心协力", "每晚八点帮派活动，大家准时参加。"},
            {"天龙会", "天龙在天，群英聚会", "欢迎各路英雄加入。"}};
    static final int[][] GUILD_VALUES = {{3, 120, 20}, {2, 60, 21}};
    static final int[][][] GUILD_MEMBERS = {{{900102, LEADER, 0}, {900105, VICE, 0}, {900103, MEMBER, 1}},
            {{900104, LEADER, 0}}};

    /** A role the service knows: a player's role (online while it has a session) or a stand-in player. */
    static final class Person {
        final RoleData role;
        final boolean standIn;
        Session session;
        boolean present;                  // a stand-in player on its map
        int lastMap;
        Team team;
        boolean away;                     // 暂离: in the team but not following
        Guild guild;
        int position;
        int hall;
        int contribution;
        int pks;                          // PK fights started (魔障)
        boolean founding;                 // the guild name prompt (form 29) waits for its answer (9)
        final Map<Integer, Integer> friends = new LinkedHashMap<Integer, Integer>();   // id -> intimacy
        final Map<Integer, Integer> enemies = new LinkedHashMap<Integer, Integer>();   // id -> hatred

        Person(RoleData role, boolean standIn) {
            this.role = role;
            this.standIn = standIn;
        }

        boolean online() {
            return standIn ? present : session != null;
        }

        int id() {
            return role.id;
        }
    }

    /** A team: the leader first, then the members in the order they follow. */
    static final class Team {
        final List<Person> members = new ArrayList<Person>();

        Person leader() {
            return members.get(0);
        }
    }

    static final class Guild {
        final int id;
        final String name;
        String slogan = "";
        String notice = "";
        int level = 1;
        int activity;
        int hour = 20;
        long transferAt;                  // when the leader's transfer to the vice leader completes, 0 none
        final List<Person> members = new ArrayList<Person>();
        final List<Person> applicants = new ArrayList<Person>();

        Guild(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    private final StandInServer server;
    private final Map<Integer, Person> people = new LinkedHashMap<Integer, Person>();
    private final List<Guild> guilds = new ArrayList<Guild>();
    private int walkDir = 4;
    private Thread walker;
    private final List<Session> watchers = new ArrayList<Session>();
    private int boutHp = BOUT_MONSTER[2];
    private int ticks;

    SocialService(StandInServer server) {
        this.server = server;
        for (int i = 0; i < PLAYERS.length; i++) {
            int[] d = PLAYERS[i];
            RoleData r = new RoleData(d[0], null, PLAYER_NAMES[i], d[1], d[2]);
            r.level = d[3];
            r.maxHp = r.hp = 100 + 20 * d[3];
            r.tileX = d[4];
            r.tileY = d[5];
            r.facing = d[6];
            ItemService.Bag b = ItemService.of(r);
            b.worn[0] = new ItemService.Item(211);
            b.worn[1] = new ItemService.Item(d[3] >= 20 ? 202 : 201);
            b.worn[4].plus = d[3] / 10;
            b.worn[4].grade = d[3] / 10;
            if (d[7] != 0) {
                PetService.PetData pet = PetService.newPet(d[7], d[3]);
                pet.flags = 1;
                PetService.of(r).pets.add(pet);
            }
            Person p = new Person(r, true);
            p.present = d[8] != 0;
            p.lastMap = r.mapId;
            people.put(r.id, p);
        }
        Team t = new Team();
        for (int id : TEAM_IDS) {
            join(t, people.get(id));
        }
        for (int i = 0; i < GUILD_TEXTS.length; i++) {
            Guild g = new Guild(i + 1, GUILD_TEXTS[i][0]);
            g.slogan = GUILD_TEXTS[i][1];
            g.notice = GUILD_TEXTS[i][2];
            g.level = GUILD_VALUES[i][0];
            g.activity = GUILD_VALUES[i][1];
            g.hour = GUILD_VALUES[i][2];
            for (int[] m : GUILD_MEMBERS[i]) {
                Person p = people.get(m[0]);
                enroll(g, p, m[1], m[2]);
                p.contribution = 10 * p.role.level;
            }
            guilds.add(g);
        }
    }

    private static void log(String s) {
        System.out.println("social: " + s);
    }

    private static void send(Person p, PacketOut out) {
        if (p.session != null) {
            sendTo(p.session, out);
        }
    }

    private static void sendTo(Session s, PacketOut out) {
        try {
            s.send(out);
        } catch (IOException e) {
            log("send failed: " + e.getMessage());
        }
    }

    private static void notice(Person p, String text) {
        send(p, new PacketOut(NOTICE).str(text));
    }

    /** The role with this id while it is in the world: a player's (with its session) or a stand-in player. */
    synchronized Person online(int id) {
        Person p = people.get(id);
        return p != null && p.online() ? p : null;
    }

    private synchronized Person person(RoleData r) {
        Person p = people.get(r.id);
        if (p == null) {
            people.put(r.id, p = new Person(r, false));
        }
        return p;
    }

    // ---- entering, leaving, moving ----

    /** The role entered the world (after the world showed its map): its guild, and the stand-in players in view. */
    synchronized void enter(Session s, RoleData r) throws IOException {
        Person p = person(r);
        p.session = s;
        p.lastMap = r.mapId;
        sendGuild(p);
        showMap(p);
        startWalker();
    }

    synchronized void leave(Session s) {
        watchers.remove(s);
        for (Person p : people.values()) {
            if (p.session == s) {
                p.session = null;
                p.founding = false;
                if (p.team != null) {
                    quit(p);
                }
            }
        }
    }

    /** The stand-in players on the role's map and the teams there; sent after the world's own views of the map. */
    private void showMap(Person p) {
        for (Person o : people.values()) {
            if (o.standIn && o.present && o.role.mapId == p.role.mapId) {
                send(p, new PacketOut(ENTER_VIEW).i32(o.id()).u8(o.role.tileX).u8(o.role.tileY).u8(o.role.facing));
            }
        }
        for (Person o : people.values()) {
            if (o.team != null && o.team.leader() == o && o.role.mapId == p.role.mapId && o.online()) {
                send(p, teamView(o.team));
            }
        }
    }

    /**
     * After a step or a map change of the role (requests 5, 6, 32): the stand-in players of its team walk behind it;
     * on another map they come along and the role sees the new map's stand-in players.
     */
    synchronized void moved(Session s, RoleData r) {
        Person p = person(r);
        if (p.team == null || p.team.leader() != p) {
            if (p.lastMap != r.mapId) {
                p.lastMap = r.mapId;
                showMap(p);
            }
            return;
        }
        boolean newMap = p.lastMap != r.mapId;
        for (Person m : p.team.members) {
            if (m.standIn && !m.away && m != p) {
                if (newMap) {
                    toMap(m.role.mapId, null, new PacketOut(LEAVE_VIEW).i32(m.id()));
                }
                m.role.mapId = r.mapId;
                m.role.tileX = r.tileX;
                m.role.tileY = r.tileY;
                if (newMap) {
                    toMap(r.mapId, p, new PacketOut(ENTER_VIEW).i32(m.id()).u8(r.tileX).u8(r.tileY).u8(r.facing));
                }
            }
        }
        if (newMap) {
            p.lastMap = r.mapId;
            showMap(p);
            toMap(r.mapId, p, teamView(p.team));
        }
    }

    /** Sends out to every online player on the map but skip. */
    private void toMap(int map, Person skip, PacketOut out) {
        for (Person o : people.values()) {
            if (o != skip && o.session != null && o.role.mapId == map) {
                send(o, out);
            }
        }
    }

    /** 34 [id]: the look of a stand-in player; other ids go to the world. */
    synchronized void look(Session s, PacketIn in) throws IOException {
        int id = in.i32();
        Person o = people.get(id);
        if (o == null || !o.standIn) {
            server.world.handle(s, LOOK, new PacketIn(new PacketOut(LOOK).i32(id).payload()));
            return;
        }
        RoleData r = o.role;
        ItemService.Bag b = ItemService.of(r);
        s.send(new PacketOut(LOOK).i32(id).str(r.name).u8(0).u8(r.female ? 1 : 0).u8(r.level).i16(b.worn[1].id)
                .u8(b.worn[1].grade).u8(8).i16(b.worn[4].id).u8(b.worn[4].grade).i16(0).u8(0).i16(0).u8(0).u8(0)
                .i16(0));
    }

    // ---- requests ----

    synchronized void handle(Session s, RoleData r, int type, PacketIn in) throws IOException {
        if (r == null) {
            return;
        }
        Person p = person(r);
        switch (type) {
        case NEARBY: onNearby(p, in.u8()); break;
        case TEAM_SELF: onTeamSelf(p, in.u8()); break;
        case FIGHT: onFight(p, in.u8(), in.i32()); break;
        case TEAM: onTeam(p, in.u8(), in.i32()); break;
        case BLACKLIST: sendList(p, BLACKLIST, p.enemies); break;
        case FRIENDS: sendList(p, FRIENDS, p.friends); break;
        case ADD_FRIEND: onAdd(p, ADD_FRIEND, in.i32()); break;
        case ADD_BLACK: onAdd(p, ADD_BLACK, in.i32()); break;
        case DROP_FRIEND: onDrop(p, DROP_FRIEND, p.friends, in.i32()); break;
        case DROP_BLACK: onDrop(p, DROP_BLACK, p.enemies, in.i32()); break;
        case GUILD: onGuild(p, in); break;
        case INFO: in.u8(); onInfo(p, in.i32()); break;
        case WATCH: onWatch(p, in.i32()); break;
        case UNWATCH: watchers.remove(s); break;
        default: log("no social handler for type " + type);
        }
    }

    /** 9: the guild name when the founding prompt waits for it, else the world's NPC prompt. */
    synchronized void answer(Session s, RoleData r, PacketIn in) throws IOException {
        Person p = r == null ? null : person(r);
        if (p == null || !p.founding) {
            server.world.handle(s, ANSWER, in);
            return;
        }
        p.founding = false;
        if (in.u8() != 0) {
            found(p, in.str().trim());
        }
    }

    private static boolean near(Person a, Person b, int dx, int dy) {
        return a != b && b.online() && a.role.mapId == b.role.mapId && Math.abs(a.role.tileX - b.role.tileX) <= dx
                && Math.abs(a.role.tileY - b.role.tileY) <= dy;
    }

    /** 11 [0]: the players in view {id, name, level}; 11 [1]: those on the role's tile or next to it, with flags. */
    private void onNearby(Person p, int sub) {
        List<Person> list = new ArrayList<Person>();
        for (Person o : people.values()) {
            if (sub == 0 ? near(p, o, VIEW_X, VIEW_Y) : near(p, o, 1, 1)) {
                list.add(o);
            }
        }
        PacketOut out = new PacketOut(NEARBY).u8(sub).u8(list.size());
        for (Person o : list) {
            out.i32(o.id()).str(o.role.name);
            if (sub == 1) {
                out.u8((o.team == null ? 0 : o.team.leader() == o ? 3 : 2) | (o.id() == FIGHTER ? 8 : 0));
            }
            out.u8(o.role.level);
        }
        send(p, out);
    }

    /** 201 [source][id]: the player's card, [0] when offline. */
    private void onInfo(Person p, int id) {
        Person o = online(id);
        if (o == null) {
            send(p, new PacketOut(INFO).u8(0));
            return;
        }
        RoleData r = o.role;
        PetService.PetData pet = shownPet(r);
        PacketOut out = new PacketOut(INFO).u8(1).i32(id).u8(r.head).u8(0).str(r.name).u8(r.level).u8(r.faction)
                .i16(pet == null ? 0 : pet.kind).i32(o.guild == null ? 0 : o.guild.id);
        if (o.guild != null) {
            out.str(o.guild.name);
        }
        ItemService.Item[] worn = ItemService.of(r).worn;
        for (ItemService.Item it : worn) {
            out.i16(it == null ? 0 : it.id).u8(it == null ? 0 : it.grade);
        }
        send(p, out.i32(PetService.daohang(r)).i16(o.pks).u8(0));
    }

    /**
     * 19 [0][id][slot]: an item the player wears -> [0][id][slot][item id, 0 none][locked][ItemBlock]; 69 [id][-1]:
     * the player's shown pet -> [1][id][-1][PetBlock]. The trade's items and pets (19 [1], 69 [id][index]) go to the shop,
     * outside this service's lock (the shop looks up roles here).
     */
    void detail(Session s, RoleData r, int type, PacketIn in) throws IOException {
        int sub = type == ShopService.DETAIL ? in.u8() : 0;
        int id = in.i32();
        int slot = (byte) in.u8();
        if (type == ShopService.DETAIL ? sub != 0 : slot != -1) {
            PacketOut again = new PacketOut(type);
            if (type == ShopService.DETAIL) {
                again.u8(sub);
            }
            ShopService.handle(s, r, server, type, new PacketIn(again.i32(id).u8(slot).payload()));
            return;
        }
        Person o = online(id);
        if (o == null || r == null) {
            return;
        }
        if (type == ShopService.DETAIL) {
            ItemService.Item it = slot >= 0 && slot < 9 ? ItemService.of(o.role).worn[slot] : null;
            PacketOut out = new PacketOut(type).u8(0).i32(id).u8(slot).i16(it == null ? 0 : it.id);
            s.send(it == null ? out : ItemService.block(out.u8(it.locked ? 1 : 0), it));
        } else if (shownPet(o.role) != null) {
            s.send(PetService.petBlock(new PacketOut(type).u8(1).i32(id).u8(-1), shownPet(o.role)));
        }
    }

    private static PetService.PetData shownPet(RoleData r) {
        for (PetService.PetData pet : PetService.of(r).pets) {
            if ((pet.flags & 3) != 0) {
                return pet;
            }
        }
        return null;
    }

    // ---- friends and blacklist ----

    /** 44 / 37: {id, name, u8 online, i16 map (0 offline), i16 intimacy or hatred}. */
    private void sendList(Person p, int type, Map<Integer, Integer> list) {
        PacketOut out = new PacketOut(type).u8(list.size());
        for (Map.Entry<Integer, Integer> e : list.entrySet()) {
            Person o = people.get(e.getKey());
            out.i32(o.id()).str(o.role.name).u8(o.online() ? 1 : 0).i16(o.online() ? o.role.mapId : 0)
                    .i16(e.getValue());
        }
        send(p, out);
    }

    /** 43 / 122 [id]: adds a friend, or an enemy to the blacklist (which ends a friendship); [1] or [0][message]. */
    private void onAdd(Person p, int type, int id) {
        Person o = people.get(id);
        Map<Integer, Integer> list = type == ADD_FRIEND ? p.friends : p.enemies;
        String refusal = o == p ? "不能对自己操作" : o == null ? "该玩家不存在" : list.containsKey(id)
                ? o.role.name + (type == ADD_FRIEND ? "已经是你的好友了" : "已经在你的黑名单中了")
                : type == ADD_FRIEND && p.enemies.containsKey(id) ? o.role.name + "在你的黑名单中"
                : list.size() >= MAX_FRIENDS ? "名单已满" : null;
        if (refusal != null) {
            send(p, new PacketOut(type).u8(0).str(refusal));
            return;
        }
        list.put(id, 0);
        p.friends.keySet().removeAll(p.enemies.keySet());
        send(p, new PacketOut(type).u8(1));
        notice(p, type == ADD_FRIEND ? "你已将" + o.role.name + "加为好友。" : "你已将" + o.role.name + "加入黑名单。");
    }

    /** 45 / 123 [id]: removes from the friends or the blacklist. */
    private void onDrop(Person p, int type, Map<Integer, Integer> list, int id) {
        if (list.remove(id) == null) {
            send(p, new PacketOut(type).u8(0).str("名单中没有该玩家"));
        } else {
            send(p, new PacketOut(type).u8(1));
        }
    }

    /** Intimacy between friends grows with each team formed and each spar fought together. */
    private static void befriend(Person a, Person b) {
        if (a.friends.containsKey(b.id())) {
            a.friends.put(b.id(), a.friends.get(b.id()) + 1);
        }
        if (b.friends.containsKey(a.id())) {
            b.friends.put(a.id(), b.friends.get(a.id()) + 1);
        }
    }

    // ---- teams ----

    private static void join(Team t, Person p) {
        t.members.add(p);
        p.team = t;
        p.away = false;
        for (Person m : t.members) {
            if (m != p) {
                befriend(m, p);
            }
        }
    }

    /** 35 [4]: who follows the team's leader on the map. */
    private static PacketOut teamView(Team t) {
        List<Person> following = new ArrayList<Person>();
        for (Person m : t.members) {
            if (m != t.leader() && !m.away) {
                following.add(m);
            }
        }
        PacketOut out = new PacketOut(TEAM).u8(4).i32(t.leader().id()).u8(following.size());
        for (Person m : following) {
            out.i32(m.id());
        }
        return out;
    }

    private void showTeam(Team t) {
        toMap(t.leader().role.mapId, null, teamView(t));
    }

    /** The role leaves its team; a leader hands it to the next member, a team of one is gone. */
    private void quit(Person p) {
        Team t = p.team;
        Person leader = t.leader();
        t.members.remove(p);
        p.team = null;
        p.away = false;
        toMap(leader.role.mapId, null, new PacketOut(TEAM).u8(4).i32(leader.id()).u8(0));
        home(p);
        boolean followed = false;
        for (Person m : t.members) {
            followed |= !m.standIn;
        }
        for (Person m : t.members) {
            if (!followed) {
                home(m);
            }
        }
        if (t.members.size() == 1) {
            t.members.get(0).team = null;
        } else if (t.members.size() > 1) {
            showTeam(t);
        }
    }

    /** A stand-in player out of a player's team goes back to its place. */
    private void home(Person p) {
        for (int[] d : PLAYERS) {
            if (d[0] == p.id() && (p.role.mapId != SaveData.START_MAP || p.role.tileX != d[4] || p.role.tileY != d[5])) {
                if (p.role.mapId != SaveData.START_MAP) {
                    toMap(p.role.mapId, null, new PacketOut(LEAVE_VIEW).i32(p.id()));
                }
                p.role.mapId = SaveData.START_MAP;
                p.role.tileX = d[4];
                p.role.tileY = d[5];
                p.role.facing = d[6];
                toMap(p.role.mapId, null, new PacketOut(ENTER_VIEW).i32(p.id()).u8(d[4]).u8(d[5]).u8(d[6]));
            }
        }
    }

    private static PacketOut teamResult(String text) {
        return new PacketOut(TEAM).u8(0).str(text);
    }

    /** 12 [0] create a team, [1] leave it: [1] or [0][message]; [2] the team panel (35 [3], or [1] teams / [2] players in view). */
    private void onTeamSelf(Person p, int sub) {
        if (sub == 2) {
            sendTeamPanel(p);
        } else if (sub == 0 && p.team != null) {
            send(p, new PacketOut(TEAM_SELF).u8(0).str("你已经在队伍中了"));
        } else if (sub == 1 && p.team == null) {
            send(p, new PacketOut(TEAM_SELF).u8(0).str("你不在队伍中"));
        } else {
            if (sub == 0) {
                join(new Team(), p);
                showTeam(p.team);
            } else {
                quit(p);
            }
            send(p, new PacketOut(TEAM_SELF).u8(1));
            notice(p, sub == 0 ? "队伍创建成功，你是队长。" : "你离开了队伍。");
        }
    }

    private void sendTeamPanel(Person p) {
        if (p.team != null) {
            PacketOut out = new PacketOut(TEAM).u8(3).u8(p.team.members.size());
            for (Person m : p.team.members) {
                out.i32(m.id()).str(m.role.name).u8(m.role.faction).u8(m.role.level).u8(m.away ? 1 : 0);
            }
            send(p, out);
            return;
        }
        List<Person> leaders = new ArrayList<Person>();
        List<Person> alone = new ArrayList<Person>();
        for (Person o : people.values()) {
            if (near(p, o, VIEW_X, VIEW_Y)) {
                if (o.team == null) {
                    alone.add(o);
                } else if (o.team.leader() == o) {
                    leaders.add(o);
                }
            }
        }
        boolean teams = !leaders.isEmpty();
        PacketOut out = new PacketOut(TEAM).u8(teams ? 1 : 2).u8(0).u8(teams ? leaders.size() : alone.size());
        for (Person o : teams ? leaders : alone) {
            out.i32(o.id()).str(o.role.name).u8(o.role.faction).u8(o.role.level);
            if (teams) {
                out.u8(o.team.members.size());
            }
        }
        send(p, out);
    }

    /**
     * 35 [action][id], actions of GameData.teamMenuActions: 0 leave, 1 send away, 2 make leader, 7 step away, 8 come
     * back, 9 break up, 10 / 20 invite, 13 / 21 ask to join; answered with 35 [0][message].
     */
    private void onTeam(Person p, int action, int id) {
        Person o = people.get(id);
        Team t = p.team;
        boolean leads = t != null && t.leader() == p;
        String text;
        if (action == 0 || action == 7 || action == 8) {
            text = t == null ? "你不在队伍中" : action == 0 ? null : leads ? "队长不能暂离队伍"
                    : p.away == (action == 7) ? (p.away ? "你已经暂离了队伍" : "你没有暂离队伍") : null;
            if (text == null) {
                if (action == 0) {
                    quit(p);
                    text = "你离开了队伍。";
                } else {
                    p.away = action == 7;
                    showTeam(t);
                    text = p.away ? "你暂时离开了队伍。" : "你回到了队伍。";
                }
            }
        } else if (action == 1 || action == 2 || action == 9) {
            text = !leads ? "只有队长才能这样做" : action != 9 && (o == null || o.team != t || o == p) ? "该玩家不是你的队员"
                    : null;
            if (text == null && action == 1) {
                quit(o);
                notice(o, "你被请离了队伍。");
                text = "已将" + o.role.name + "请离队伍。";
            } else if (text == null && action == 2) {
                t.members.remove(o);
                t.members.add(0, o);
                o.away = false;
                toMap(p.role.mapId, null, new PacketOut(TEAM).u8(4).i32(p.id()).u8(0));
                showTeam(t);
                notice(o, "你成为了队长。");
                text = o.role.name + "成为了队长。";
            } else if (text == null) {
                while (t.members.size() > 1) {
                    quit(t.members.get(t.members.size() - 1));
                }
                text = "队伍已解散。";
            }
        } else if (action == 10 || action == 20) {
            text = invite(p, o);
        } else if (action == 13 || action == 21) {
            text = o == null || o.team == null ? "对方没有队伍" : p.team != null ? "你已经在队伍中了"
                    : !near(p, o, VIEW_X, VIEW_Y) ? "对方不在附近" : o.team.members.size() >= TEAM_SIZE ? "对方的队伍已满" : null;
            if (text == null) {
                join(o.team, p);
                showTeam(o.team);
                notice(o.team.leader(), p.role.name + "加入了队伍。");
                text = "你加入了" + o.team.leader().role.name + "的队伍。";
            }
        } else {
            text = "无效的操作";
        }
        send(p, teamResult(text));
    }

    /** Invites o into p's team (made when p has none); the invited player takes it. */
    private String invite(Person p, Person o) {
        String refusal = o == null || o == p ? "无效的对象" : !near(p, o, VIEW_X, VIEW_Y) ? "对方不在附近"
                : o.team != null ? o.role.name + "已经在队伍中了" : o.id() == FIGHTER ? "对方正在战斗中" : p.team != null && p.team.leader() != p ? "只有队长才能邀请"
                : p.team != null && p.team.members.size() >= TEAM_SIZE ? "队伍已满" : null;
        if (refusal != null) {
            return refusal;
        }
        if (p.team == null) {
            join(new Team(), p);
        }
        join(p.team, o);
        showTeam(p.team);
        notice(o, p.role.name + "邀请你加入了队伍。");
        return o.role.name + "加入了队伍。";
    }

    /** A stand-in leader with a player following it walks its row, so the player follows it. */
    private void startWalker() {
        if (walker != null) {
            return;
        }
        walker = new Thread("social-walker") {
            public void run() {
                while (true) {
                    try {
                        Thread.sleep(WALK_MS);
                        walk();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        };
        walker.setDaemon(true);
        walker.start();
    }

    synchronized void walk() {
        if (!watchers.isEmpty() && ++ticks % BOUT_TICKS == 0) {
            bout();
        }
        for (Person l : people.values()) {
            if (!l.standIn || l.team == null || l.team.leader() != l || !l.present) {
                continue;
            }
            boolean followed = false;
            for (Person m : l.team.members) {
                followed |= !m.standIn && !m.away;
            }
            if (!followed) {
                continue;
            }
            RoleData r = l.role;
            if (r.tileX <= WALK_LEFT || r.tileX >= WALK_RIGHT) {
                walkDir = r.tileX <= WALK_LEFT ? 6 : 4;
            }
            for (int i = l.team.members.size() - 1; i > 0; i--) {
                Person m = l.team.members.get(i);
                if (m.standIn) {
                    m.role.tileX = l.team.members.get(i - 1).role.tileX;
                }
            }
            r.tileX += walkDir == 6 ? 1 : -1;
            r.facing = walkDir;
            toMap(r.mapId, null, new PacketOut(MOVED).i32(r.id).u8(r.tileX).u8(r.tileY).u8(walkDir));
        }
    }

    // ---- watching ----

    /** 133 [id]: the player's fight from the stands (191 [0] with spectator 1), or 198 when the player fights none. */
    private void onWatch(Person p, int id) {
        if (id != FIGHTER || !near(p, people.get(id), VIEW_X, VIEW_Y)) {
            notice(p, "对方不在战斗中。");
            return;
        }
        RoleData r = people.get(id).role;
        PacketOut out = new PacketOut(BATTLE).u8(0).u8(1).u8(1).i16(0).u8(2);
        out.u8(1).u8(1).i32(id).str(r.name).u8(r.level).u8(r.faction).u8(r.female ? 1 : 0).u8(0);
        out.i32(r.maxHp).i32(r.hp).i32(r.mp).i32(r.maxMp);
        out.u8(0).u8(7).i32(BOUT_MONSTER[0]).str(BOUT_MONSTER_NAME).u8(BOUT_MONSTER[1]).i32(BOUT_MONSTER[2]).i32(boutHp)
                .u8(0);
        if (!watchers.contains(p.session)) {
            watchers.add(p.session);
        }
        send(p, out);
    }

    /** A round of 斗士's fight: each strikes once; a beaten monster ends the fight for its watchers, the next comes. */
    private void bout() {
        RoleData r = people.get(FIGHTER).role;
        boutHp = Math.max(0, boutHp - BOUT_ATTACK);
        PacketOut round = new PacketOut(BATTLE).u8(1).u8(boutHp > 0 ? 2 : 1);
        round.u8(1).u8(1).u8(7).u8(1).u8(0).u8(1).i32(BOUT_ATTACK).u8(0).i32(0).i32(0);
        if (boutHp > 0) {
            round.u8(7).u8(1).u8(1).u8(1).u8(0).u8(1).i32(BOUT_MONSTER[3]).u8(0).i32(0).i32(0);
            r.hp = Math.max(1, r.hp - BOUT_MONSTER[3]);
        }
        for (Session w : watchers) {
            sendTo(w, round);
        }
        if (boutHp == 0) {
            for (Session w : watchers) {
                sendTo(w, new PacketOut(BATTLE).u8(2).u8(1).i16(0).u8(1).i32(0).i32(0).u8(0).i32(-1));
            }
            watchers.clear();
            boutHp = BOUT_MONSTER[2];
            r.hp = r.maxHp;
        }
    }

    // ---- spar and PK ----

    /** 33 [1 spar | 2 PK][id]: [kind][1] and the fight (BattleService, push 191), or [kind][0][message]. */
    private void onFight(Person p, int kind, int id) throws IOException {
        Person o = people.get(id);
        String refusal = o == p ? "不能对自己操作" : o == null || !near(p, o, VIEW_X, VIEW_Y) ? "对方不在附近"
                : id == FIGHTER ? "对方正在战斗中" : kind == 2 && o.team != null && o.team == p.team ? "不能与队友战斗" : null;
        if (refusal != null) {
            send(p, new PacketOut(FIGHT).u8(kind).u8(0).str(refusal));
            return;
        }
        send(p, new PacketOut(FIGHT).u8(kind).u8(1));
        if (kind == 1) {
            befriend(p, o);
        } else {
            p.pks++;
            if (o.enemies.containsKey(p.id())) {
                o.enemies.put(p.id(), o.enemies.get(p.id()) + 1);
            }
            notice(o, p.role.name + "对你发起了PK！");
        }
        server.battle.start(kind == 1 ? SPAR : PK, new Session[] {p.session, o.session},
                new RoleData[] {p.role, o.role}, new int[] {1, 7}, new int[0]);
    }

    // ---- guilds ----

    private static void enroll(Guild g, Person p, int position, int hall) {
        g.members.add(p);
        g.applicants.remove(p);
        p.guild = g;
        p.position = position;
        p.hall = hall;
    }

    /** 54 [15]: the role's guild (id 0: none). */
    private void sendGuild(Person p) {
        Guild g = p.guild;
        send(p, new PacketOut(GUILD).u8(15).i32(g == null ? 0 : g.id).str(g == null ? "" : g.name)
                .u8(g == null ? 0 : p.position).u8(p.hall));
        send(p, new PacketOut(VALUE).u8(RETIRE_STATE).i32(g != null && p.position == LEADER && g.transferAt != 0 ? 1 : 0));
    }

    private static PacketOut tip(int sub, boolean ok, String text) {
        return new PacketOut(GUILD).u8(sub).u8(ok ? 1 : 0).u8(0).str(text);
    }

    private List<Guild> ranked() {
        List<Guild> list = new ArrayList<Guild>(guilds);
        Collections.sort(list, new Comparator<Guild>() {
            public int compare(Guild a, Guild b) {
                return a.level != b.level ? b.level - a.level : a.activity != b.activity ? b.activity - a.activity
                        : a.id - b.id;
            }
        });
        return list;
    }

    private Guild guild(int id) {
        for (Guild g : guilds) {
            if (g.id == id) {
                return g;
            }
        }
        return null;
    }

    /** A due leader transfer: the vice leader leads, the old leader becomes a member. */
    private void settle(Guild g) {
        if (g.transferAt == 0 || System.currentTimeMillis() < g.transferAt) {
            return;
        }
        g.transferAt = 0;
        for (Person m : new ArrayList<Person>(g.members)) {
            if (m.position <= VICE) {
                m.position = m.position == LEADER ? MEMBER : LEADER;
                sendGuild(m);
            }
        }
    }

    /** [name][leader][level u8][ranking i16], as the guild cards of subs 0, 2 and 4 begin. */
    private PacketOut card(PacketOut out, Guild g) {
        Person leader = null;
        for (Person m : g.members) {
            if (m.position == LEADER) {
                leader = m;
            }
        }
        return out.str(g.name).str(leader == null ? "" : leader.role.name).u8(g.level).i16(ranked().indexOf(g) + 1);
    }

    private void onGuild(Person p, PacketIn in) throws IOException {
        int sub = in.u8();
        Guild g = p.guild;
        if (g != null) {
            settle(g);
        }
        switch (sub) {
        case 0:
            if (g == null) {
                sendPage(p, 1);
            } else {
                int score = 0;
                for (Person m : g.members) {
                    score += m.contribution;
                }
                send(p, card(new PacketOut(GUILD).u8(0).u8(1).i32(g.id), g).i16(score).i32(g.activity).str(g.notice)
                        .str(g.slogan));
            }
            break;
        case 1: sendPage(p, Math.max(1, in.u8())); break;
        case 2: {
            Guild o = guild(in.i32());
            if (o != null) {
                send(p, card(new PacketOut(GUILD).u8(2).u8(1).i32(o.id), o).i32(o.activity).str(o.slogan));
            }
            break;
        }
        case 3: apply(p, guild(in.i32())); break;
        case 4: {
            Person o = people.get(in.i32());
            Guild og = o == null || !o.online() ? null : o.guild;
            send(p, og == null ? new PacketOut(GUILD).u8(4).u8(0)
                    : card(new PacketOut(GUILD).u8(4).u8(1).i32(og.id), og).i32(og.activity).str(og.slogan));
            break;
        }
        case 5: {
            List<Person> list = g == null ? new ArrayList<Person>() : g.applicants;
            PacketOut out = new PacketOut(GUILD).u8(5).u8(list.size());
            for (Person a : list) {
                out.i32(a.id()).str(a.role.name).u8(a.role.level);
            }
            send(p, out);
            break;
        }
        case 6: sendMembers(p, Math.max(1, in.u8())); break;
        case 7: recruit(p, people.get(in.i32()), in.u8() != 0); break;
        case 8: appoint(p, people.get(in.i32()), in.u8(), in.u8()); break;
        case 9: expel(p, people.get(in.i32())); break;
        case 10: {
            Person o = people.get(in.i32());
            String refusal = g == null || p.position > 5 ? "你没有邀请入帮的权限" : o == null || !o.online()
                    ? "对方不在线" : o.guild != null ? o.role.name + "已经加入了帮派" : null;
            if (refusal == null) {
                enroll(g, o, MEMBER, 0);
                sendGuild(o);
                notice(o, "你加入了" + g.name + "。");
            }
            send(p, tip(10, refusal == null, refusal == null ? o.role.name + "加入了帮派。" : refusal));
            break;
        }
        case 11: {
            int hour = in.u8();
            String refusal = manager(p) ? hour > 23 ? "时间须在0-23之间" : null : "你没有修改活动时间的权限";
            if (refusal == null) {
                g.hour = hour;
            }
            send(p, tip(11, refusal == null, refusal == null ? "帮派活动时间改为每天" + hour + "点。" : refusal));
            break;
        }
        case 12:
        case 13: {
            String text = in.str();
            String refusal = sub == 12 ? manager(p) ? null : "你没有修改帮派公告的权限"
                    : g != null && p.position == LEADER ? null : "只有帮主才能修改帮派口号";
            if (refusal == null && sub == 12) {
                g.notice = text;
            } else if (refusal == null) {
                g.slogan = text;
            }
            send(p, tip(sub, refusal == null, refusal == null ? sub == 12 ? "帮派公告已修改。" : "帮派口号已修改。" : refusal));
            break;
        }
        case 14: transfer(p, in.u8() != 0); break;
        case 16:
            if (g != null) {
                send(p, tip(16, false, "你已经加入了帮派"));
            } else {
                p.founding = true;
                send(p, new PacketOut(TALK).u8(2).i16(0).u8(29).str("建立帮派"));
            }
            break;
        default: log("no guild handler for sub " + sub);
        }
    }

    private static boolean manager(Person p) {
        return p.guild != null && p.position <= HALL_HEAD;
    }

    /** 54 [1][page]: {id, name, activity, u8 bits (1 own guild, 2 applied), u8 0}. */
    private void sendPage(Person p, int page) {
        List<Guild> list = ranked();
        int from = Math.min((page - 1) * PAGE, list.size());
        List<Guild> shown = list.subList(from, Math.min(from + PAGE, list.size()));
        PacketOut out = new PacketOut(GUILD).u8(1).u8(page).u8(shown.size());
        for (Guild g : shown) {
            out.i32(g.id).str(g.name).i32(g.activity).u8((p.guild == g ? 1 : 0) | (g.applicants.contains(p) ? 2 : 0))
                    .u8(0);
        }
        send(p, out);
    }

    /** 54 [6][page]: the members by position, {id, name, position, hall, contribution}. */
    private void sendMembers(Person p, int page) {
        List<Person> list = new ArrayList<Person>(p.guild == null ? new ArrayList<Person>() : p.guild.members);
        Collections.sort(list, new Comparator<Person>() {
            public int compare(Person a, Person b) {
                return a.position != b.position ? a.position - b.position : a.id() - b.id();
            }
        });
        int from = Math.min((page - 1) * PAGE, list.size());
        List<Person> shown = list.subList(from, Math.min(from + PAGE, list.size()));
        PacketOut out = new PacketOut(GUILD).u8(6).u8(page).u8(shown.size());
        for (Person m : shown) {
            out.i32(m.id()).str(m.role.name).u8(m.position).u8(m.hall).i32(m.contribution);
        }
        send(p, out);
    }

    /** 54 [3][guildId]: a guild led by a stand-in player takes the applicant at once, others keep the application. */
    private void apply(Person p, Guild g) {
        String refusal = p.guild != null ? "你已经加入了帮派" : g == null ? "该帮派不存在"
                : g.applicants.contains(p) ? "你已经申请过了，请等待审核" : null;
        if (refusal != null) {
            send(p, tip(3, false, refusal));
            return;
        }
        Person leader = null;
        for (Person m : g.members) {
            if (m.position == LEADER) {
                leader = m;
            }
        }
        if (leader != null && leader.standIn) {
            enroll(g, p, MEMBER, 0);
            sendGuild(p);
            send(p, tip(3, true, "你加入了" + g.name + "。"));
        } else {
            g.applicants.add(p);
            send(p, tip(3, true, "申请已提交，请等待审核。"));
        }
    }

    /** 54 [7][id][accept]: positions 1-3 take or turn away an applicant. */
    private void recruit(Person p, Person a, boolean accept) {
        Guild g = p.guild;
        String refusal = !manager(p) ? "你没有招收帮众的权限" : a == null || !g.applicants.contains(a) ? "该玩家没有申请"
                : accept && a.guild != null ? a.role.name + "已加入其他帮派" : null;
        if (refusal == null && accept) {
            enroll(g, a, MEMBER, 0);
            sendGuild(a);
            notice(a, "你加入了" + g.name + "。");
        } else if (refusal == null) {
            g.applicants.remove(a);
        }
        send(p, tip(7, refusal == null, refusal != null ? refusal
                : accept ? a.role.name + "加入了帮派。" : "已拒绝" + a.role.name + "的申请。"));
    }

    /**
     * 54 [8][id][position][value]: the leader appoints a vice leader; leader and vice leader hall heads and deputies
     * (value = hall 1..4, one of each per hall) and members of a hall; a hall head moves members of no hall into his
     * own and back. Only positions below one's own.
     */
    private void appoint(Person p, Person t, int position, int hall) {
        Guild g = p.guild;
        String refusal = g == null || t == null || t.guild != g || t == p ? "该玩家不是你的帮众"
                : t.position <= p.position || position <= p.position ? "你不能调整该成员的位价"
                : position == VICE ? taken(g, VICE, 0) ? "副帮主已有人担任" : null
                : position == HALL_HEAD || position == HALL_DEPUTY ? p.position > VICE ? "你不能调整该成员的位价"
                        : hall < 1 || hall > 4 ? "无效的堂口" : taken(g, position, hall) ? "该堂口已有人担任此职" : null
                : position != MEMBER || hall > 4 ? "无效的位价"
                : p.position == HALL_HEAD && (t.position != MEMBER || hall != 0 && hall != p.hall
                        || t.hall != 0 && t.hall != p.hall) ? "你只能调整本堂的帮众" : null;
        if (refusal != null) {
            send(p, new PacketOut(GUILD).u8(8).u8(0).str(refusal));
            return;
        }
        t.position = position;
        t.hall = position == VICE ? 0 : hall;
        sendGuild(t);
        send(p, new PacketOut(GUILD).u8(8).u8(1).i32(t.id()).u8(t.position).u8(t.hall));
    }

    private static boolean taken(Guild g, int position, int hall) {
        for (Person m : g.members) {
            if (m.position == position && m.hall == hall) {
                return true;
            }
        }
        return false;
    }

    /** 54 [9][id]: leader and vice leader expel a member of a lower position. */
    private void expel(Person p, Person t) {
        Guild g = p.guild;
        String refusal = g == null || p.position > VICE ? "你没有逐出帮众的权限" : t == null || t.guild != g || t == p
                ? "该玩家不是你的帮众" : t.position <= p.position ? "你不能逐出该成员" : null;
        if (refusal == null) {
            g.members.remove(t);
            t.guild = null;
            t.position = 0;
            t.hall = 0;
            sendGuild(t);
            notice(t, "你被逐出了" + g.name + "。");
        }
        send(p, tip(9, refusal == null, refusal == null ? "已将" + t.role.name + "逐出帮派。" : refusal));
    }

    /** 54 [14][revoke]: the leader hands the guild to the vice leader in 24 hours, or takes that back: [14][0 or 1][1]. */
    private void transfer(Person p, boolean revoke) {
        Guild g = p.guild;
        String refusal = g == null || p.position != LEADER ? "只有帮主才能传位" : revoke ? g.transferAt == 0 ? "没有进行中的传位"
                : null : g.transferAt != 0 ? "传位已在进行中" : !taken(g, VICE, 0) ? "帮派中没有副帮主，无法传位" : null;
        if (refusal != null) {
            send(p, tip(14, false, refusal));
            return;
        }
        g.transferAt = revoke ? 0 : System.currentTimeMillis() + TRANSFER_MS;
        send(p, new PacketOut(GUILD).u8(14).u8(revoke ? 1 : 0).u8(1));
    }

    /** The founding prompt's name: a new guild with the role as leader; stand-in players in view without one apply. */
    private void found(Person p, String name) {
        boolean used = false;
        for (Guild g : guilds) {
            used |= g.name.equals(name);
        }
        String refusal = p.guild != null ? "你已经加入了帮派" : name.length() < 2 || name.length() > 6 ? "帮派名须为2-6个字"
                : used ? "帮派名" + name + "已被使用" : null;
        if (refusal != null) {
            send(p, new PacketOut(ANSWER).u8(0).str(refusal));
            return;
        }
        Guild g = new Guild(guilds.size() + 1, name);
        guilds.add(g);
        enroll(g, p, LEADER, 0);
        for (Person o : people.values()) {
            if (o.standIn && o.guild == null && near(p, o, VIEW_X, VIEW_Y)) {
                g.applicants.add(o);
            }
        }
        send(p, new PacketOut(ANSWER).u8(1));
        sendGuild(p);
        notice(p, "恭喜你建立了" + name + "！");
    }
}
