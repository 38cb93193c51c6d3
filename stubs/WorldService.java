import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The world of the stand-in: where each role stands, the other roles around it (one of them a walker the stand-in
 * moves), the NPCs of each map with their dialogs and services, the chests on the maps, and each role's tasks.
 * Maps, transfer points and tiles are those of the client's res/dat/scene.dat and res/map.
 * Message layouts as GameEngine reads them; a reply reuses the request's type. Defined here:
 * 7 [3][npcId i16] closes the dialog (the engine reads the NPC id of every sub-command); 9 [1] a right answer (the NPC
 * then says so with 7 [0]); 6 [0][msg] not a transfer point; 32 [2][0][msg] a place out of reach; 177 carries the
 * line that goes with the new mark; the walker (WALKER_ID) is a role in view like any other (180/182, look 34).
 */
final class WorldService {
    // requests
    static final int MOVE = 5, TRANSFER = 6, TALK = 7, CHOOSE = 8, ANSWER = 9, PLACES = 32, LOOK = 34,
            TASK_TEXT = 75, TASK_CANCEL = 76;
    // pushes
    static final int NPC_LIST = 176, NPC_MARK = 177, ENTER_VIEW = 180, LEAVE_VIEW = 181, MOVED = 182, MAP = 183,
            OBJECTS = 184, OBJECT = 185, OBJECT_GONE = 186, VALUE = 192, TASK = 196;
    /** Push 192 keys (GameEngine.applySaveData field numbers). */
    static final int EXPERIENCE = 8, GOLD = 25;

    /** {map, x, y, target map, arrival x, y, facing}: the transfer points of scene.dat. */
    static final int[][] TRANSFERS = {{1, 18, 12, 2, 2, 10, 6}, {2, 1, 10, 1, 17, 12, 4}};
    /** NPCs: {id, map, x, y, kind (0 picture npc0<look>, 1 human), look, armour, weapon, helmet}. */
    static final int[][] NPCS = {{1, 1, 7, 10, 0, 1, 0, 0, 0}, {2, 1, 12, 14, 0, 2, 0, 0, 0},
            {3, 1, 16, 4, 0, 3, 0, 0, 0}, {4, 2, 5, 9, 1, 0, 202, 104, 211}};
    static final String[] NPC_NAMES = {"\u6751\u957f", "\u6742\u8d27\u5546", "\u5b88\u95e8\u4eba", "\u730e\u4eba"}; // village head, grocer, gatekeeper, hunter
    static final String[] GREETINGS = {"\u5e74\u8f7b\u4eba\uff0c\u6b22\u8fce\u6765\u5230\u65b0\u624b\u6751\u3002", "\u5ba2\u5b98\uff0c\u770b\u770b\u6211\u7684\u8d27\u5427\u3002", // welcome to the village / have a look at my goods /
            "\u6b64\u95e8\u53ea\u8ba9\u77e5\u9053\u53e3\u4ee4\u7684\u4eba\u901a\u8fc7\u3002", "\u57ce\u5916\u91ce\u517d\u51fa\u6ca1\uff0c\u591a\u52a0\u5c0f\u5fc3\u3002"}; // only who knows the password passes / beasts outside the town, take care
    /** What an NPC says over its head for its task mark 0..3 (none, task to give, waiting, to hand in). */
    static final String[] MARK_LINES = {"", "\u6211\u8fd9\u91cc\u6709\u4e8b\u76f8\u6258\u3002", "\u4e8b\u60c5\u529e\u5f97\u600e\u6837\u4e86\uff1f", "\u4f60\u6765\u5f97\u6b63\u597d\uff01"}; // none / I have something for you / how is it going? / just in time!
    static final String PASSWORD = "moyudao"; // the game's name in pinyin
    /** Chests: {map, object id, x, y}; stepping on a closed one opens it for some silver, then it goes and comes back. */
    static final int[][] CHESTS = {{2, 2056, 13, 16}, {1, 2061, 2, 21}};
    static final int CHEST_GOLD = 20;
    static final long CHEST_GONE_MS = 3000, CHEST_BACK_MS = 20000;
    /** Tasks: {id, giver NPC, step (NPC id, or -1 - chest index), exp, gold, task handed in before (0 none)}. */
    static final int[][] TASKS = {{1001, 1, 4, 100, 50, 0}, {1002, 4, -1, 50, 100, 1001}};
    /** Per task: name, target before / after the step (with [p map,x,y,label] links), description, reward, step option. */
    static final String[][] TASK_TEXTS = {
            {"\u521d\u5165\u6c5f\u6e56", "\u524d\u5f80\u57ce\u5916\u62dc\u89c1[p2,5,9,\u730e\u4eba]\u3002", "\u56de\u65b0\u624b\u6751\u5411[p1,7,10,\u6751\u957f]\u590d\u547d\u3002", // First steps: visit the hunter outside the town / report back to the village head /
                    "\u6751\u957f\u8bf4\u57ce\u5916\u7684\u730e\u4eba\u89c1\u591a\u8bc6\u5e7f\uff0c\u8ba9\u4f60\u53bb\u62dc\u89c1\u4ed6\u3002", "\u7ecf\u9a8c100\uff0c\u94f6\u5b5050", "\u6751\u957f\u8ba9\u6211\u6765\u62dc\u89c1\u60a8"}, // the village head sends you to the hunter / reward: 100 exp, 50 silver / option: the head sent me
            {"\u57ce\u5916\u5bfb\u5b9d", "\u6253\u5f00\u57ce\u5916\u7684[p2,13,16,\u5b9d\u7bb1]\u3002", "\u56de\u53bb\u544a\u8bc9[p2,5,9,\u730e\u4eba]\u3002", // Treasure outside: open the chest outside the town / tell the hunter /
                    "\u730e\u4eba\u8bf4\u57ce\u5916\u4e1c\u5357\u89d2\u6709\u4e2a\u5b9d\u7bb1\uff0c\u8ba9\u4f60\u53bb\u6253\u5f00\u5b83\u3002", "\u7ecf\u9a8c50\uff0c\u94f6\u5b50100", ""}}; // the hunter tells of a chest in the south-east corner / reward: 50 exp, 100 silver
    /** The walker: a role the stand-in moves up and down the road south of the crossing on map 1. */
    static final int WALKER_ID = 900001, WALKER_MAP = 1, WALKER_X = 10, WALKER_TOP = 14, WALKER_BOTTOM = 19;
    static final String WALKER_NAME = "\u6e38\u4fa0"; // wanderer
    static final long TICK_MS = 700;
    /** Dialog actions. */
    static final int LEAVE = 0, ACCEPT = 1, STEP = 2, HAND = 3, SHOP = 4, RIDDLE = 5;

    /** One role in the world and its open NPC dialog. */
    private static final class Here {
        final Session session;
        final RoleData role;
        int npc;                           // NPC of the dialog last opened
        int[] actions = new int[0];        // the actions of the options it offered: kind << 8 | task
        boolean prompt;                    // its text prompt waits for the answer (9)
        final Map<Integer, Integer> marks = new HashMap<Integer, Integer>();   // NPC id -> task mark shown

        Here(Session session, RoleData role) {
            this.session = session;
            this.role = role;
        }
    }

    private final Map<Session, Here> here = new LinkedHashMap<Session, Here>();
    private final int[] chestState = new int[CHESTS.length];   // 0 closed, 1 open, 2 gone
    private final long[] chestTime = new long[CHESTS.length];
    private int walkerY = WALKER_TOP;
    private int walkerDir = 8;
    private Thread ticker;

    private static void log(String s) {
        System.out.println("world: " + s);
    }

    // ---- entering and leaving ----

    /** The role has entered the world (reply 4 sent): its map's objects and NPCs, and who is in view both ways. */
    synchronized void enter(Session s, RoleData r) throws IOException {
        Here h = new Here(s, r);
        here.put(s, h);
        showMap(h);
        if (ticker == null) {
            ticker = new Thread("world-ticker") {
                public void run() {
                    tickForever();
                }
            };
            ticker.setDaemon(true);
            ticker.start();
        }
    }

    synchronized void leave(Session s) {
        Here h = here.remove(s);
        if (h != null) {
            toMap(h.role.mapId, h, new PacketOut(LEAVE_VIEW).i32(h.role.id));
        }
    }

    private void showMap(Here h) throws IOException {
        RoleData r = h.role;
        h.session.send(objects(r.mapId));
        PacketOut npcs = new PacketOut(NPC_LIST);
        List<int[]> onMap = npcsOn(r.mapId);
        npcs.u8(onMap.size());
        h.marks.clear();
        for (int[] n : onMap) {
            h.marks.put(n[0], mark(r, n[0]));
            npcs.i16(n[0]).u8(n[4]).i16(n[5]).u8(0).str(NPC_NAMES[n[0] - 1]).u8(n[2]).u8(n[3]).u8(8).u8(mark(r, n[0]));
            npcs.i16(n[6]).i16(n[7]).i16(n[8]).u8(0);
        }
        h.session.send(npcs);
        for (Here o : here.values()) {
            if (o != h && o.role.mapId == r.mapId) {
                h.session.send(view(o.role.id, o.role.tileX, o.role.tileY, o.role.facing));
            }
        }
        if (r.mapId == WALKER_MAP) {
            h.session.send(view(WALKER_ID, WALKER_X, walkerY, walkerDir));
        }
        toMap(r.mapId, h, view(r.id, r.tileX, r.tileY, r.facing));
    }

    private static PacketOut view(int id, int x, int y, int dir) {
        return new PacketOut(ENTER_VIEW).i32(id).u8(x).u8(y).u8(dir);
    }

    private static List<int[]> npcsOn(int map) {
        List<int[]> list = new ArrayList<int[]>();
        for (int[] n : NPCS) {
            if (n[1] == map) {
                list.add(n);
            }
        }
        return list;
    }

    private PacketOut objects(int map) {
        List<Integer> shown = new ArrayList<Integer>();
        for (int i = 0; i < CHESTS.length; i++) {
            if (CHESTS[i][0] == map && chestState[i] < 2) {
                shown.add(i);
            }
        }
        PacketOut p = new PacketOut(OBJECTS).u8(shown.size());
        for (int i : shown) {
            p.u8(0).i16(CHESTS[i][1]).u8(chestState[i]).u8(CHESTS[i][2]).u8(CHESTS[i][3]);
        }
        return p;
    }

    /** Sends p to every role on the map but skip. */
    private void toMap(int map, Here skip, PacketOut p) {
        for (Here o : here.values()) {
            if (o != skip && o.role.mapId == map) {
                try {
                    o.session.send(p);
                } catch (IOException e) {
                    log("send to " + o.role.name + " failed: " + e.getMessage());
                }
            }
        }
    }

    /** Moves the role to a map tile: gone from the old map's view, push 183, then the new map as on entering. */
    private void moveTo(Here h, int map, int x, int y, int dir) throws IOException {
        RoleData r = h.role;
        toMap(r.mapId, h, new PacketOut(LEAVE_VIEW).i32(r.id));
        r.mapId = map;
        r.tileX = x;
        r.tileY = y;
        r.facing = dir;
        h.session.send(new PacketOut(MAP).i16(map).u8(x).u8(y).u8(dir));
        showMap(h);
    }

    // ---- requests ----

    /** The world's requests, by type. */
    synchronized void handle(Session s, int type, PacketIn in) throws IOException {
        Here h = here.get(s);
        if (h == null) {
            log("type " + type + " before entering the world");
            return;
        }
        switch (type) {
        case MOVE: onMove(h, in.u8(), in.u8(), in.u8()); break;
        case TRANSFER: onTransfer(h, in.u8(), in.u8()); break;
        case TALK: talk(h, in.i16()); break;
        case CHOOSE: onChoose(h, in.i16(), (byte) in.u8()); break;
        case ANSWER: onAnswer(h, in.u8(), in.str()); break;
        case PLACES: onPlaces(h, in); break;
        case LOOK: onLook(h, in.i32()); break;
        case TASK_TEXT: onTaskText(h, in.i32()); break;
        case TASK_CANCEL: onTaskCancel(h, in.i32()); break;
        default: log("no world handler for type " + type);
        }
    }

    /** 5 [x][y][dir]: the tile the role steps onto. Others on the map see it (182); a closed chest there opens. */
    private void onMove(Here h, int x, int y, int dir) throws IOException {
        RoleData r = h.role;
        r.tileX = x;
        r.tileY = y;
        r.facing = dir;
        toMap(r.mapId, h, new PacketOut(MOVED).i32(r.id).u8(x).u8(y).u8(dir));
        for (int i = 0; i < CHESTS.length; i++) {
            if (CHESTS[i][0] == r.mapId && CHESTS[i][2] == x && CHESTS[i][3] == y && chestState[i] == 0) {
                openChest(h, i);
            }
        }
    }

    private void openChest(Here h, int i) throws IOException {
        chestState[i] = 1;
        chestTime[i] = System.currentTimeMillis();
        toMap(CHESTS[i][0], null, new PacketOut(OBJECT).i16(CHESTS[i][1]).u8(1).u8(CHESTS[i][2]).u8(CHESTS[i][3]));
        give(h, 0, CHEST_GOLD);
        for (int t = 0; t < TASKS.length; t++) {
            if (TASKS[t][2] == -1 - i && state(h.role, t) == 0) {
                stepDone(h, t);
            }
        }
    }

    /** 6 [x][y]: the role stepped on a transfer point of its map -> the target map (183), or 6 [0][message]. */
    private void onTransfer(Here h, int x, int y) throws IOException {
        for (int[] t : TRANSFERS) {
            if (t[0] == h.role.mapId && t[1] == x && t[2] == y) {
                moveTo(h, t[3], t[4], t[5], t[6]);
                return;
            }
        }
        h.session.send(new PacketOut(TRANSFER).u8(0).str("\u8fd9\u91cc\u6ca1\u6709\u4f20\u9001\u70b9\u3002")); // no transfer point here
    }

    /** 32 [0|1]: the places to walk to (the NPCs); 32 [2][map][x][y]: carried to another map, then the client walks. */
    private void onPlaces(Here h, PacketIn in) throws IOException {
        int sub = in.u8();
        if (sub < 2) {
            PacketOut p = new PacketOut(PLACES).u8(sub).u8(NPCS.length);
            for (int[] n : NPCS) {
                p.str(NPC_NAMES[n[0] - 1]).i16(n[1]).u8(n[2]).u8(n[3]);
            }
            h.session.send(p);
            return;
        }
        int map = in.i16();
        in.u8();
        in.u8();
        int[] arrival = null;
        for (int[] t : TRANSFERS) {
            if (t[3] == map) {
                arrival = t;
            }
        }
        if (map != h.role.mapId && arrival == null) {
            h.session.send(new PacketOut(PLACES).u8(2).u8(0).str("\u65e0\u6cd5\u5230\u8fbe\u8be5\u5730\u70b9\u3002")); // that place cannot be reached
            return;
        }
        h.session.send(new PacketOut(PLACES).u8(2).u8(1));
        if (map != h.role.mapId) {
            moveTo(h, map, arrival[4], arrival[5], arrival[6]);
        }
    }

    /** 34 [id]: the look of a role in the world or of the walker; nothing for an id nobody has. */
    private void onLook(Here h, int id) throws IOException {
        PacketOut p = new PacketOut(LOOK).i32(id);
        if (id == WALKER_ID) {
            p.str(WALKER_NAME).u8(0).u8(0).u8(15).i16(202).u8(1).u8(8).i16(103).u8(3);
        } else {
            RoleData r = null;
            for (Here o : here.values()) {
                if (o.role.id == id) {
                    r = o.role;
                }
            }
            if (r == null) {
                return;
            }
            Integer badge = r.settings.get(3);
            p.str(r.name).u8(0).u8(r.female ? 1 : 0).u8(r.level).i16(0).u8(0).u8(8).i16(0).u8(0);
            h.session.send(p.i16(0).u8(0).i16(0).u8(0).u8(0).i16(badge == null ? 0 : badge.intValue()));
            return;
        }
        h.session.send(p.i16(0).u8(0).i16(0).u8(0).u8(0).i16(0));
    }

    // ---- NPCs ----

    private static int[] npc(int id) {
        for (int[] n : NPCS) {
            if (n[0] == id) {
                return n;
            }
        }
        return null;
    }

    /** 7 [npcId]: the NPC's dialog, its options from the role's tasks and the NPC's services. */
    private void talk(Here h, int npcId) throws IOException {
        int[] n = npc(npcId);
        h.prompt = false;
        if (n == null || n[1] != h.role.mapId) {
            h.actions = new int[0];
            h.session.send(new PacketOut(TALK).u8(3).i16(npcId));
            return;
        }
        List<String> labels = new ArrayList<String>();
        List<Integer> actions = new ArrayList<Integer>();
        for (int t = 0; t < TASKS.length; t++) {
            int state = state(h.role, t);
            String name = TASK_TEXTS[t][0];
            if (TASKS[t][1] == npcId && state < 0 && available(h.role, t)) {
                labels.add("\u63a5\u53d7\u4efb\u52a1\uff1a" + name); // take task: <name>
                actions.add(ACCEPT << 8 | t);
            } else if (TASKS[t][1] == npcId && state == 1) {
                labels.add("\u4ea4\u4ed8\u4efb\u52a1\uff1a" + name); // hand in task: <name>
                actions.add(HAND << 8 | t);
            } else if (TASKS[t][2] == npcId && state == 0) {
                labels.add(TASK_TEXTS[t][5]);
                actions.add(STEP << 8 | t);
            }
        }
        if (npcId == 2) {
            labels.add("\u8d2d\u4e70\u7269\u54c1"); // buy
            actions.add(SHOP << 8);
        } else if (npcId == 3) {
            labels.add("\u56de\u7b54\u53e3\u4ee4"); // say the password
            actions.add(RIDDLE << 8);
        }
        labels.add("\u79bb\u5f00"); // leave
        actions.add(LEAVE);
        h.npc = npcId;
        h.actions = new int[actions.size()];
        for (int i = 0; i < h.actions.length; i++) {
            h.actions[i] = actions.get(i);
        }
        PacketOut p = new PacketOut(TALK).u8(0).i16(npcId).str(GREETINGS[npcId - 1]).u8(labels.size());
        for (String l : labels) {
            p.str(l);
        }
        h.session.send(p);
    }

    /** 8 [npcId][option (-1 leaves)][0]: the chosen option's action, answered with 7. */
    private void onChoose(Here h, int npcId, int option) throws IOException {
        int a = npcId == h.npc && option >= 0 && option < h.actions.length ? h.actions[option] : LEAVE;
        h.actions = new int[0];
        int t = a & 0xff;
        int kind = a >> 8;
        if (kind == ACCEPT && state(h.role, t) < 0 && available(h.role, t)) {
            h.role.tasks.put(TASKS[t][0], 0);
            h.session.send(new PacketOut(TASK).u8(0).i32(TASKS[t][0]).str(TASK_TEXTS[t][0]));
            h.session.send(new PacketOut(TASK).u8(1).i32(TASKS[t][0]).str(taskText(t, 0)));
            say(h, npcId, "\u597d\uff0c\u8fd9\u4ef6\u4e8b\u5c31\u62dc\u6258\u4f60\u4e86\u3002"); // good, I count on you
            refreshMarks(h);
        } else if (kind == STEP && state(h.role, t) == 0) {
            stepDone(h, t);
            say(h, npcId, "\u597d\uff0c\u6211\u77e5\u9053\u4e86\uff0c\u4f60\u56de\u53bb\u590d\u547d\u5427\u3002"); // I see, go back and report
        } else if (kind == HAND && state(h.role, t) == 1) {
            h.role.tasks.put(TASKS[t][0], 2);
            h.session.send(new PacketOut(TASK).u8(2).i32(TASKS[t][0]).str(""));
            give(h, TASKS[t][3], TASKS[t][4]);
            say(h, npcId, "\u8f9b\u82e6\u4e86\uff01\u8fd9\u662f\u7ed9\u4f60\u7684\u5956\u52b1\uff1a" + TASK_TEXTS[t][4] + "\u3002"); // well done, your reward: <reward>
            refreshMarks(h);
        } else if (kind == SHOP) {
            ShopService.npcShop(h.session, npcId);   // the goods and purchase 10 are ShopService's
        } else if (kind == RIDDLE) {
            h.prompt = true;
            h.session.send(new PacketOut(TALK).u8(2).i16(npcId).u8(32).str("\u8bf7\u8bf4\u51fa\u53e3\u4ee4(\u6e38\u620f\u540d\u7684\u62fc\u97f3)")); // say the password (the game's name in pinyin)
        } else {
            h.session.send(new PacketOut(TALK).u8(3).i16(npcId));
        }
    }

    /** 9 [ok][text]: the answer to the text prompt; a cancelled prompt gets no reply. */
    private void onAnswer(Here h, int ok, String text) throws IOException {
        if (!h.prompt || ok == 0) {
            h.prompt = false;
            return;
        }
        h.prompt = false;
        if (!text.trim().equals(PASSWORD)) {
            h.session.send(new PacketOut(ANSWER).u8(0).str("\u53e3\u4ee4\u4e0d\u5bf9\uff0c\u4e0d\u80fd\u901a\u8fc7\u3002")); // wrong password, you may not pass
            return;
        }
        h.session.send(new PacketOut(ANSWER).u8(1));
        say(h, h.npc, "\u53e3\u4ee4\u6b63\u786e\uff0c\u8bf7\u8fdb\u5427\u3002"); // right password, come in
    }

    /** A dialog line without options (7 [0] with n = 0). */
    private static void say(Here h, int npcId, String text) throws IOException {
        h.session.send(new PacketOut(TALK).u8(0).i16(npcId).str(text).u8(0));
    }

    /** Adds experience and silver to the role and pushes the new totals (192). */
    private static void give(Here h, int exp, int gold) throws IOException {
        RoleData r = h.role;
        if (exp > 0) {
            r.experience += exp;
            h.session.send(new PacketOut(VALUE).u8(EXPERIENCE).i32(r.experience));
        }
        r.gold += gold;
        h.session.send(new PacketOut(VALUE).u8(GOLD).i32(r.gold));
    }

    // ---- tasks ----

    /** The state of task t for the role: -1 not taken, 0 taken, 1 step done, 2 handed in. */
    private static int state(RoleData r, int t) {
        Integer s = r.tasks.get(TASKS[t][0]);
        return s == null ? -1 : s.intValue();
    }

    private static boolean available(RoleData r, int t) {
        return TASKS[t][5] == 0 || r.tasks.containsKey(TASKS[t][5]) && r.tasks.get(TASKS[t][5]) == 2;
    }

    /** The client's task text "target|description|reward|body|extra|done". */
    static String taskText(int t, int state) {
        return TASK_TEXTS[t][state == 0 ? 1 : 2] + "|" + TASK_TEXTS[t][3] + "|" + TASK_TEXTS[t][4] + "|||"
                + (state == 0 ? "0" : "1");
    }

    /** Save data #47: the tasks not handed in, {i16 id, name, text}. */
    static void writeTasks(PacketOut p, RoleData r) {
        List<Integer> open = new ArrayList<Integer>();
        for (int t = 0; t < TASKS.length; t++) {
            if (state(r, t) == 0 || state(r, t) == 1) {
                open.add(t);
            }
        }
        p.u8(open.size());
        for (int t : open) {
            p.i16(TASKS[t][0]).str(TASK_TEXTS[t][0]).str(taskText(t, state(r, t)));
        }
    }

    private void stepDone(Here h, int t) throws IOException {
        h.role.tasks.put(TASKS[t][0], 1);
        h.session.send(new PacketOut(TASK).u8(1).i32(TASKS[t][0]).str(taskText(t, 1)));
        refreshMarks(h);
    }

    /** 75 [taskId]: the text of one of the role's tasks. */
    private void onTaskText(Here h, int id) throws IOException {
        for (int t = 0; t < TASKS.length; t++) {
            if (TASKS[t][0] == id && (state(h.role, t) == 0 || state(h.role, t) == 1)) {
                h.session.send(new PacketOut(TASK_TEXT).i32(id).str(taskText(t, state(h.role, t))));
            }
        }
    }

    /** 76 [taskId]: abandons the task; it can be taken again. */
    private void onTaskCancel(Here h, int id) throws IOException {
        for (int t = 0; t < TASKS.length; t++) {
            if (TASKS[t][0] == id && (state(h.role, t) == 0 || state(h.role, t) == 1)) {
                h.role.tasks.remove(id);
                h.session.send(new PacketOut(TASK).u8(2).i32(id).str(""));
                refreshMarks(h);
            }
        }
    }

    /** The task mark of an NPC for the role: 3 something to report or hand in here, 1 a task to take, 2 one running. */
    private static int mark(RoleData r, int npcId) {
        int m = 0;
        for (int t = 0; t < TASKS.length; t++) {
            int s = state(r, t);
            if (TASKS[t][1] == npcId && s == 1 || TASKS[t][2] == npcId && s == 0) {
                return 3;
            }
            if (TASKS[t][1] == npcId && s < 0 && available(r, t)) {
                m = 1;
            } else if (TASKS[t][1] == npcId && s == 0 && m == 0) {
                m = 2;
            }
        }
        return m;
    }

    /** 177 for each NPC of the role's map whose mark changed: the new mark and the line that goes with it. */
    private void refreshMarks(Here h) throws IOException {
        for (int[] n : npcsOn(h.role.mapId)) {
            int m = mark(h.role, n[0]);
            if (!Integer.valueOf(m).equals(h.marks.put(n[0], m))) {
                h.session.send(new PacketOut(NPC_MARK).i16(n[0]).u8(m).str(m == 0 ? GREETINGS[n[0] - 1] : MARK_LINES[m]));
            }
        }
    }

    // ---- the walker and the chests over time ----

    private void tickForever() {
        while (true) {
            try {
                Thread.sleep(TICK_MS);
                tick();
            } catch (Exception e) {
                log("tick: " + e);
            }
        }
    }

    synchronized void tick() {
        if (walkerY == WALKER_TOP || walkerY == WALKER_BOTTOM) {
            walkerDir = walkerY == WALKER_TOP ? 8 : 2;
        }
        walkerY += walkerDir == 8 ? 1 : -1;
        toMap(WALKER_MAP, null, new PacketOut(MOVED).i32(WALKER_ID).u8(WALKER_X).u8(walkerY).u8(walkerDir));
        long now = System.currentTimeMillis();
        for (int i = 0; i < CHESTS.length; i++) {
            if (chestState[i] == 1 && now - chestTime[i] > CHEST_GONE_MS) {
                chestState[i] = 2;
                toMap(CHESTS[i][0], null, new PacketOut(OBJECT_GONE).i16(CHESTS[i][1]).u8(CHESTS[i][2]).u8(CHESTS[i][3]));
            } else if (chestState[i] == 2 && now - chestTime[i] > CHEST_BACK_MS) {
                chestState[i] = 0;
                toMap(CHESTS[i][0], null, objects(CHESTS[i][0]));
            }
        }
    }
}
