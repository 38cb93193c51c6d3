import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Battles of the stand-in (requests 130 and 131, push 191; values by 192, bag by 193, pets by 195). A fight keeps its
 * units on positions 1..12 (1..6 one side, 7..12 the other; a player on an odd position, its pet on the next one),
 * takes each player's commands (130) and resolves the round from the units' stats when all are in; monsters, and
 * roles nobody commands, act by a fixed rule. The end goes out when the client reports it is ready for the next
 * round (131 [0]) after showing the last one; 131 [10][0] answers auto battle off (Battle.resetMenu). A round is
 * 191 [1][n] with per action [actor position][kind] and Battle.parseBattleData's fields: 1 attack [target][1][guard
 * 0/1][1 hit][damage][0][0][protector's share], 2 skill, 3 item [target][hp or -1][mp or -1], 4 defend and 7 protect
 * [0], 5 summon [ok][unit], 6 recall [ok], 8 catch [target][ok][message if 0], 9 escape [ok]. All of it runs under
 * PetService's lock, which starts arena fights.
 */
final class BattleService {
    static final int COMMAND = 130, READY = 131, BATTLE = 191, VALUE = 192, CHAT = 187;
    /** Push 192 keys (GameEngine.applySaveData field numbers). */
    static final int HP = 13, MP = 15, GOLD = 25;
    /** Battle scene 1: a field battle (the client shows the rewards of a win). */
    static final int FIELD = 1;
    /** Monsters live in the north of this map (rows up to WILDS): every STEPS-th step there meets the next of GROUPS. */
    static final int MONSTER_MAP = 2, WILDS = 7, STEPS = 5;
    /** Monsters (looks = PetService pet kinds): {look, level, hp, attack, defense, speed, exp, silver, item, seal skill}. */
    static final int[][] MONSTERS = {{1, 1, 40, 16, 6, 8, 12, 6, 301, 0}, {2, 2, 55, 18, 8, 14, 16, 8, 0, 0},
            {3, 2, 45, 14, 6, 10, 18, 10, 302, 51}};
    /** The groups met in turn: monster looks, a negative look being a catchable baby of that monster. */
    static final int[][] GROUPS = {{1, -1}, {2, 3}, {2, 2, 1}};
    static final int AUTO_ROUNDS = 35, EFFECT_ROUNDS = 2;
    /**
     * A round goes on without the missing commands this long after a client reported it ready for the round (it
     * counts 30 s down, 10 s in the arena), or after the round's actions went out when none did.
     */
    static final long READY_MS = 33000, ARENA_READY_MS = 13000, TURN_MS = 90000;

    /** One unit on the field. */
    private static final class Fighter {
        final int type;                 // 0 monster, 1 player, 2 pet
        int pos, id, level, look, sex, weapon, hp, maxHp, mp, maxMp, attack, defense, speed, magic;
        String name;
        int[] monster;                  // a monster's template
        boolean baby;
        Session session;                // who commands a player and its pet (null: the stand-in does)
        RoleData role;                  // a player's role, or a pet's owner
        PetService.PetData pet;
        int kind, arg, target;          // this round's command
        boolean ready, defending;
        int seal, poison, poisonHit, stun, guard;   // rounds left of each effect
        Fighter protector;
        int flees, acts;
        int exp, silver;                // a player's rewards
        final List<Integer> items = new ArrayList<Integer>();

        Fighter(int type) {
            this.type = type;
        }

        boolean up() {
            return hp > 0;
        }

        int side() {
            return pos < 7 ? 0 : 1;
        }
    }

    private static final class Fight {
        final int scene;
        final List<Fighter> units = new ArrayList<Fighter>();
        final List<Session> sessions = new ArrayList<Session>();
        int round;
        int winner = -1;                // side that won, -1 while it goes on
        TimerTask turn;

        Fight(int scene) {
            this.scene = scene;
        }
    }

    private final Map<Session, Fight> fights = new HashMap<Session, Fight>();
    /** Per connection: auto-battle rounds left, then the commands it repeats (kind, arg, target of role and pet). */
    private final Map<Session, int[]> autos = new HashMap<Session, int[]>();
    /** Per role: steps on the monster map since the last fight, groups met. */
    private final Map<RoleData, int[]> walks = new HashMap<RoleData, int[]>();
    private final Timer timer = new Timer("battle-turns", true);

    private static void log(String s) {
        System.out.println("battle: " + s);
    }

    // ---- starting ----

    /** After each own step (request 5): in the wilds every STEPS-th step meets the next group. */
    void onStep(Session s, RoleData r) throws IOException {
        synchronized (PetService.class) {
            if (r.mapId != MONSTER_MAP || r.tileY > WILDS || fights.containsKey(s)) {
                return;
            }
            int[] w = walks.get(r);
            if (w == null) {
                walks.put(r, w = new int[2]);
            }
            if (++w[0] < STEPS) {
                return;
            }
            w[0] = 0;
            start(FIELD, new Session[] {s}, new RoleData[] {r}, new int[] {1}, GROUPS[w[1]++ % GROUPS.length]);
        }
    }

    /**
     * Starts a fight in a battle scene (1 field, 2 PK, 3 spar, 24 arena: Battle's rules): each role with its fighting
     * pet on its position (1, 3, 5 one side, 7, 9, 11 the other), commanded by its session (null: by the stand-in),
     * then the monsters of the looks from position 7 on.
     */
    void start(int scene, Session[] sessions, RoleData[] roles, int[] positions, int[] looks) throws IOException {
        synchronized (PetService.class) {
            Fight f = new Fight(scene);
            for (int i = 0; i < roles.length; i++) {
                join(f, sessions[i], roles[i], positions[i]);
            }
            for (int i = 0; i < looks.length; i++) {
                f.units.add(monster(looks[i], 7 + i));
            }
            for (Session s : f.sessions) {
                fights.put(s, f);
                PacketOut p = new PacketOut(BATTLE).u8(0).u8(scene).u8(0).i16(0).u8(f.units.size());
                for (Fighter u : f.units) {
                    writeUnit(p, u);
                }
                s.send(p);
            }
            log("fight in scene " + scene + " with " + f.units.size() + " units");
            waitTurn(f, TURN_MS);
        }
    }

    private void join(Fight f, Session s, RoleData r, int pos) {
        Fighter u = new Fighter(1);
        u.session = s;
        u.role = r;
        u.pos = pos;
        u.id = r.id;
        u.name = r.name;
        u.level = r.level;
        u.look = r.faction;
        u.sex = r.female ? 1 : 0;
        u.hp = r.hp;
        u.maxHp = r.maxHp;
        u.mp = r.mp;
        u.maxMp = r.maxMp;
        int[] v = stats(r);
        u.attack = v[0];
        u.defense = v[1];
        u.magic = v[2];
        u.speed = v[4];
        u.weapon = ItemService.of(r).worn[4] != null ? 1 : 0;
        f.units.add(u);
        if (s != null) {
            f.sessions.add(s);
        }
        List<PetService.PetData> pets = PetService.of(r).pets;
        for (PetService.PetData p : pets) {
            if ((p.flags & 2) != 0 && p.hp > 0) {
                f.units.add(pet(u, p));
                break;
            }
        }
    }

    /**
     * The role's unit values as the status page shows them (192 keys 211-215): 物攻, 物防, 法攻, 法防 and 速度, from
     * level, attributes and the worn equipment. Each comes from the attributes whose point rows mark it (attribute n
     * is attributes[n - 1], PetService.ROW_ATTRIBUTE): 物攻 2, 物防 4, 法攻 5, 法防 3, 速度 1 and 2.
     */
    static int[] stats(RoleData r) {
        short[] a = r.attributes;
        int[] v = {2 * a[1] + 4 * r.level, a[3] + 2 * r.level, 2 * a[4] + 4 * r.level, a[2] + 2 * r.level,
                a[0] + a[1] - 10 + r.level};
        for (ItemService.Item it : ItemService.of(r).worn) {
            if (it != null) {
                v[0] += it.bonus[0];
                v[1] += it.bonus[1];
                v[4] += it.bonus[2];
            }
        }
        return v;
    }

    /** Pushes the status page's values after a change of level, attributes or equipment. */
    static void sendStats(Session s, RoleData r) throws IOException {
        int[] v = stats(r);
        for (int i = 0; i < v.length; i++) {
            s.send(new PacketOut(VALUE).u8(211 + i).i32(v[i]));
        }
    }

    /** The pet's unit beside its owner; attack, defence and speed as its PetBlock shows them. */
    private static Fighter pet(Fighter owner, PetService.PetData p) {
        Fighter u = new Fighter(2);
        u.pet = p;
        u.session = owner.session;
        u.role = owner.role;
        u.pos = owner.pos + 1;
        u.id = p.kind;
        u.name = p.name;
        u.level = p.level;
        u.maxHp = p.maxHp();
        u.hp = Math.min(p.hp, u.maxHp);
        u.mp = u.maxMp = 50 + 10 * p.level;
        u.attack = u.magic = 8 + p.level * 3 + p.base[1] * 2;
        u.defense = 6 + p.level * 2 + p.base[2] * 2;
        u.speed = 10 + p.level + p.base[3] * 2;
        return u;
    }

    private static Fighter monster(int look, int pos) {
        int[] m = MONSTERS[Math.abs(look) - 1];
        Fighter u = new Fighter(0);
        u.monster = m;
        u.baby = look < 0;
        u.pos = pos;
        u.id = m[0];
        u.name = PetService.KIND_NAMES[m[0] - 1];
        u.level = m[1];
        u.hp = u.maxHp = u.baby ? m[2] * 3 / 4 : m[2];
        u.attack = u.magic = u.baby ? m[3] * 3 / 4 : m[3];
        u.defense = m[4];
        u.speed = m[5];
        return u;
    }

    /** A unit of the start message (Battle.parseUnitList) or of a summon. */
    private static void writeUnit(PacketOut p, Fighter u) {
        p.u8(u.type).u8(u.pos).i32(u.id).str(u.name).u8(u.level);
        if (u.type == 0) {
            p.i32(u.maxHp).i32(u.hp).u8(u.baby ? 1 : 0);
            return;
        }
        if (u.type == 1) {
            p.u8(u.look).u8(u.sex).u8(u.weapon);
        }
        p.i32(u.maxHp).i32(u.hp).i32(u.mp).i32(u.maxMp);
    }

    private void waitTurn(final Fight f, long ms) {
        if (f.turn != null) {
            f.turn.cancel();
        }
        f.turn = new TimerTask() {
            public void run() {
                synchronized (PetService.class) {
                    if (f.turn == this && f.winner < 0) {
                        try {
                            resolve(f);
                        } catch (IOException e) {
                            log("turn: " + e.getMessage());
                        }
                    }
                }
            }
        };
        timer.schedule(f.turn, ms);
    }

    // ---- requests ----

    /** 130 [kind][arg i32][target][petKind][petArg i32][petTarget]: the round's commands of the role and its pet. */
    void onCommand(Session s, PacketIn in) throws IOException {
        int[] c = {in.u8(), in.i32(), in.u8(), in.u8(), in.i32(), in.u8()};
        synchronized (PetService.class) {
            Fight f = fights.get(s);
            if (f != null && f.winner < 0) {
                command(f, s, c);
            }
        }
    }

    /** 131 [0]: ready for the round (a finished fight's end goes out now); 131 [10][on]: auto battle, off answered. */
    void onReady(Session s, PacketIn in) throws IOException {
        int sub = in.u8();
        int on = sub == 10 ? in.u8() : 0;
        synchronized (PetService.class) {
            Fight f = fights.get(s);
            int[] a = auto(s);
            if (sub == 10) {
                a[0] = on != 0 ? AUTO_ROUNDS : 0;
                if (a[0] == 0) {
                    s.send(new PacketOut(READY).u8(10).u8(0));
                }
            } else if (f != null && f.winner >= 0) {
                fights.remove(s);
                sendEnd(f, s);
                return;
            }
            if (f != null && a[0] > 0) {
                command(f, s, Arrays.copyOfRange(a, 1, 7));
            } else if (f != null && !canAct(f, s)) {
                command(f, s, new int[6]);
            } else if (f != null && sub == 0) {
                waitTurn(f, f.scene == PetService.ARENA_SCENE ? ARENA_READY_MS : READY_MS);
            }
        }
    }

    /** Whether the role of the session, or its pet, can be given a command this round (Battle asks for none else). */
    private static boolean canAct(Fight f, Session s) {
        for (Fighter u : f.units) {
            if (u.session == s && u.up() && u.stun == 0) {
                return true;
            }
        }
        return false;
    }

    private int[] auto(Session s) {
        int[] a = autos.get(s);
        if (a == null) {
            autos.put(s, a = new int[] {0, 1, 0, 0, 1, 0, 0});
        }
        return a;
    }

    /** The connection closed: its fight goes on without it. */
    void leave(Session s) {
        synchronized (PetService.class) {
            Fight f = fights.remove(s);
            autos.remove(s);
            if (f != null) {
                f.sessions.remove(s);
                for (Fighter u : f.units) {
                    if (u.session == s) {
                        u.session = null;
                    }
                }
            }
        }
    }

    /**
     * A chat line on channel 5 (request 40, echoed to its sender by MailService): over the speaker's head in its
     * fight (191 [3]) and in the battle channel of the others there (187).
     */
    void chat(Session s, RoleData r, String text) throws IOException {
        synchronized (PetService.class) {
            Fight f = fights.get(s);
            if (f == null) {
                return;
            }
            for (Session o : f.sessions) {
                o.send(new PacketOut(BATTLE).u8(3).i32(r.id).str(text));
                if (o != s) {
                    o.send(new PacketOut(CHAT).u8(5).i32(r.id).str(r.name).str(text).u8(0));
                }
            }
        }
    }

    // ---- rounds ----

    private void command(Fight f, Session s, int[] c) throws IOException {
        Fighter p = null;
        for (Fighter u : f.units) {
            if (u.type == 1 && u.session == s) {
                p = u;
            }
        }
        if (p == null || p.ready) {
            return;
        }
        Fighter pet = petOf(f, p);
        p.kind = c[0];
        p.arg = c[1];
        p.target = c[2];
        p.ready = true;
        if (pet != null) {
            pet.kind = c[3];
            pet.arg = c[4];
            pet.target = c[5];
            pet.ready = true;
        }
        int[] a = auto(s);
        for (int i = 0; i < 6; i += 3) {
            boolean repeatable = c[i] == 1 || c[i] == 2 || c[i] == 4 || c[i] == 7;
            a[1 + i] = repeatable ? c[i] : 1;
            a[2 + i] = repeatable ? c[i + 1] : 0;
            a[3 + i] = repeatable ? c[i + 2] : 0;
        }
        for (Fighter u : f.units) {
            if (u.type == 1 && u.session != null && !u.ready) {
                return;
            }
        }
        resolve(f);
    }

    private static Fighter petOf(Fight f, Fighter p) {
        for (Fighter u : f.units) {
            if (u.type == 2 && u.pos == p.pos + 1) {
                return u;
            }
        }
        return null;
    }

    private static Fighter at(Fight f, int pos) {
        for (Fighter u : f.units) {
            if (u.pos == pos && u.up()) {
                return u;
            }
        }
        return null;
    }

    private static List<Fighter> alive(Fight f, int side) {
        List<Fighter> list = new ArrayList<Fighter>();
        for (Fighter u : f.units) {
            if (u.side() == side && u.up()) {
                list.add(u);
            }
        }
        return list;
    }

    /** The living unit of the side on the chosen position, else the first living one of that side (null: none). */
    private static Fighter pick(Fight f, int side, int pos) {
        Fighter t = at(f, pos);
        if (t != null && t.side() == side) {
            return t;
        }
        List<Fighter> list = alive(f, side);
        return list.isEmpty() ? null : list.get(0);
    }

    /** Poison bites, then every unit acts once, fastest first; the actions go to everyone in the fight (191 [1]). */
    private void resolve(final Fight f) throws IOException {
        f.round++;
        List<Session> told = new ArrayList<Session>(f.sessions);
        List<Fighter> order = new ArrayList<Fighter>(f.units);
        Collections.sort(order, new Comparator<Fighter>() {
            public int compare(Fighter a, Fighter b) {
                return a.speed != b.speed ? b.speed - a.speed : a.pos - b.pos;
            }
        });
        for (Fighter u : order) {
            u.defending = u.ready && u.kind == 4;
            Fighter t = at(f, u.target);
            if (u.ready && u.kind == 7 && t != null && t != u && t.side() == u.side()) {
                t.protector = u;
            }
            if (u.poison > 0) {
                hurt(u, u.poisonHit);
            }
        }
        PacketOut acts = new PacketOut(0);
        int n = 0;
        for (Fighter u : order) {
            if (f.units.contains(u) && u.up() && u.stun == 0 && winner(f) < 0) {
                n += act(f, u, acts);
            }
        }
        for (Fighter u : f.units) {
            u.ready = false;
            u.defending = false;
            u.protector = null;
            u.seal = Math.max(0, u.seal - 1);
            u.poison = Math.max(0, u.poison - 1);
            u.stun = Math.max(0, u.stun - 1);
            u.guard = Math.max(0, u.guard - 1);
        }
        for (Fighter u : order) {
            if (u.type == 2 && !u.up() && f.units.contains(u)) {
                offField(f, u);
            }
        }
        f.winner = winner(f);
        byte[] body = acts.payload();
        for (Session s : told) {
            s.send(new PacketOut(BATTLE).u8(1).u8(n).bytes(body));
        }
        for (Fighter u : order) {
            if (u.type == 1 && u.session != null && told.contains(u.session)) {
                u.role.hp = u.hp;
                u.role.mp = u.mp;
                u.session.send(new PacketOut(VALUE).u8(HP).i32(u.hp));
                u.session.send(new PacketOut(VALUE).u8(MP).i32(u.mp));
                int[] a = auto(u.session);
                if (a[0] > 0 && --a[0] == 0) {
                    u.session.send(new PacketOut(READY).u8(10).u8(0));
                }
            }
        }
        if (f.winner >= 0 || f.sessions.isEmpty()) {
            f.turn.cancel();
        } else {
            waitTurn(f, TURN_MS);
        }
    }

    /** The side whose enemies are all down or gone, else -1. */
    private static int winner(Fight f) {
        if (alive(f, 1).isEmpty()) {
            return 0;
        }
        return alive(f, 0).isEmpty() ? 1 : -1;
    }

    /** Writes the unit's action of this round and applies it; returns the number of actions written. */
    private int act(Fight f, Fighter u, PacketOut out) throws IOException {
        if (u.type == 0 || u.session == null) {
            List<Fighter> foes = alive(f, 1 - u.side());
            if (u.type == 0 && u.monster[9] != 0 && u.seal == 0 && u.acts++ % 3 == 0) {
                for (Fighter t : foes) {
                    if (t.type == 1 && t.seal == 0) {
                        skill(f, u, u.monster[9], 1, t.pos, out);
                        return 1;
                    }
                }
            }
            attack(u, foes.get((f.round + u.pos) % foes.size()), out);
            return 1;
        }
        if (!u.ready) {
            return 0;
        }
        switch (u.kind) {
        case 1:
            attack(u, pick(f, 1 - u.side(), u.target), out);
            return 1;
        case 2:
            Integer level = u.pet != null ? u.pet.skills.get(u.arg) : PetService.of(u.role).skills.get(u.arg);
            if (level == null || u.seal > 0 || u.mp < cost(u.arg, level, u.pet != null)) {
                return 0;
            }
            skill(f, u, u.arg, level, u.target, out);
            return 1;
        case 3:
            return item(f, u, out);
        case 4:
        case 7:
            out.u8(u.pos).u8(u.kind).u8(0);
            return 1;
        case 5:
        case 6:
            return summon(f, u, out);
        case 8:
            return capture(f, u, out);
        case 9:
            return flee(f, u, out);
        default:
            return 0;
        }
    }

    /** A blow: attack against half the defence, halved when the target defends, shared with a protector. */
    private static void attack(Fighter a, Fighter t, PacketOut out) {
        int dmg = Math.max(1, a.attack - t.defense * (t.guard > 0 ? 3 : 2) / 4);
        int guard = 0;
        if (t.defending) {
            dmg = Math.max(1, dmg / 2);
            guard = 1;
        }
        int shared = 0;
        if (t.protector != null && t.protector.up()) {
            shared = dmg - dmg / 2;
            dmg /= 2;
            hurt(t.protector, shared);
        }
        hurt(t, dmg);
        out.u8(a.pos).u8(1).u8(t.pos).u8(1).u8(guard).u8(1).i32(dmg).u8(0).i32(0).i32(shared);
    }

    private static void hurt(Fighter t, int dmg) {
        t.hp = Math.max(0, t.hp - dmg);
    }

    /** Mana a skill costs: Role.getAttributeCost for a role, Pet.getSkillCost for a pet. */
    static int cost(int id, int lv, boolean pet) {
        if (id < 21) {
            int v = (id - 1) % 4;
            return pet ? new int[] {6, 18, 30, 20}[v] * lv + new int[] {25, 60, 90, 120}[v]
                    : new int[] {6, 14, 20, 20}[v] * lv + new int[] {25, 26, 76, 120}[v];
        }
        if (!pet && id < 25) {
            return id < 23 ? lv * 5 + 25 : id == 23 ? lv * 15 + 30 : lv * 18 + 22;
        }
        if (id < 121) {
            int v = (id - (id < 71 ? 51 : 101)) % 4 + 1;
            return v == 1 ? lv * 15 + 100 : v == 2 ? lv * 35 + 90 : v == 3 ? lv * 65 + 90 : lv * 40 + 240;
        }
        return pet ? (int) (lv * lv / 3.5) + 300 : id == 121 ? lv * 80 + 120 : lv * lv / 5 + 1;
    }

    /**
     * A skill by the client's kinds (Battle.executeSkillAction): below 50 it hurts one to three enemies by magic;
     * 50-99 seal (50-54, no skills), poison (55-58, hurts each round) or stun (59 on, no action) an enemy for
     * EFFECT_ROUNDS; 109-112 heal one of one's own side, 121 heals with the caster's blood, other 100s guard it.
     */
    private void skill(Fight f, Fighter u, int id, int level, int target, PacketOut out) {
        int mp = u.type == 0 ? 0 : cost(id, level, u.pet != null);
        u.mp -= mp;
        List<Fighter> targets = new ArrayList<Fighter>();
        Fighter first = pick(f, id < 100 ? 1 - u.side() : u.side(), target);
        targets.add(first);
        for (Fighter o : alive(f, first.side())) {
            if (id < 50 && o != first && targets.size() < Math.max(1, (id - 1) % 4)) {
                targets.add(o);
            }
        }
        out.u8(u.pos).u8(2).u8(id).u8(targets.size());
        for (Fighter t : targets) {
            int value = EFFECT_ROUNDS;
            int x = 0;
            if (id < 50) {
                value = Math.max(1, (u.magic + 8 * level - t.defense / 2) * (targets.size() > 1 ? 7 : 10) / 10);
                hurt(t, value);
            } else if (id < 55) {
                t.seal = EFFECT_ROUNDS;
            } else if (id < 59) {
                t.poison = EFFECT_ROUNDS;
                t.poisonHit = x = Math.max(1, u.magic / 2);
                hurt(t, x);
            } else if (id < 100) {
                t.stun = EFFECT_ROUNDS;
            } else if (id < 113 && id > 108) {
                value = 0;
                x = u.magic + 10 * level;
                t.hp = Math.min(t.maxHp, t.hp + x);
            } else if (id == 121) {
                value = u.magic * 2 + 10 * level;
                x = u.maxHp / 5;
                t.hp = Math.min(t.maxHp, t.hp + value);
                hurt(u, x);
            } else {
                t.guard = EFFECT_ROUNDS;
            }
            out.u8(t.pos).u8(1).u8(0).i32(value).u8(0).i32(x);
            if (id < 50) {
                out.i32(0);
            }
        }
        out.i32(mp);
    }

    /** A potion from the bag (ItemService): its 气血 and 法力 bonus heal one of one's own side (not in PK, spar, arena). */
    private int item(Fight f, Fighter u, PacketOut out) throws IOException {
        ItemService.Bag b = ItemService.of(u.role);
        synchronized (b) {
            ItemService.Item it = u.arg >= 0 && u.arg < b.bag.length ? b.bag[u.arg] : null;
            Fighter t = pick(f, u.side(), u.target);
            if (it == null || ItemService.category(it.id) != 14 || it.locked || f.scene == 2 || f.scene == 3
                    || f.scene == PetService.ARENA_SCENE) {
                return 0;
            }
            t.hp = Math.min(t.maxHp, t.hp + it.bonus[3]);
            t.mp = Math.min(t.maxMp, t.mp + it.bonus[4]);
            out.u8(u.pos).u8(3).u8(t.pos).i32(it.bonus[3] > 0 ? it.bonus[3] : -1).i32(it.bonus[4] > 0 ? it.bonus[4] : -1);
            if (--it.stack <= 0) {
                b.bag[u.arg] = null;
                it = null;
            }
            PacketOut slot = new PacketOut(ItemService.BAG).u8(u.arg).i16(it == null ? 0 : it.id);
            u.session.send(it == null ? slot : ItemService.block(slot, it));
            return 1;
        }
    }

    /**
     * 5 calls the role's pet of the index out (when none is out and it is at most 10 levels above the role): it becomes
     * the fighting pet (flags 2, bound 4, as PetService deploys one). 6 calls the pet on the field back.
     */
    private int summon(Fight f, Fighter u, PacketOut out) throws IOException {
        Fighter on = petOf(f, u);
        if (u.kind == 6) {
            if (u.type == 1 && on != null) {
                offField(f, on);
            }
            out.u8(u.pos).u8(6).u8(u.type == 1 && on != null ? 1 : 0);
            return 1;
        }
        List<PetService.PetData> pets = PetService.of(u.role).pets;
        PetService.PetData p = u.type == 1 && on == null && u.arg >= 0 && u.arg < pets.size() ? pets.get(u.arg) : null;
        if (p == null || p.hp <= 0 || p.level > u.role.level + 10) {
            out.u8(u.pos).u8(5).u8(0);
            return 1;
        }
        for (PetService.PetData o : pets) {
            if ((o.flags & 2) != 0 || o == p) {
                o.flags = o == p ? o.flags | 6 : o.flags & ~2;
                sendPet(u.session, u.role, o);
            }
        }
        Fighter pet = pet(u, p);
        f.units.add(pet);
        out.u8(u.pos).u8(5).u8(1).u8(pet.pos).i32(pet.id).str(pet.name).u8(pet.level);
        out.i32(pet.maxHp).i32(pet.hp).i32(pet.mp).i32(pet.maxMp);
        return 1;
    }

    /** Push 195: the pet's PetBlock at its index among the role's pets (while the role still has it). */
    private static void sendPet(Session s, RoleData r, PetService.PetData p) throws IOException {
        int i = PetService.of(r).pets.indexOf(p);
        if (s != null && i >= 0) {
            s.send(PetService.petBlock(new PacketOut(PetService.PET_DATA).u8(i).i16(p.kind), p));
        }
    }

    /** Catching a baby monster makes it the role's pet (PetService.givePet), when the role has room for one. */
    private int capture(Fight f, Fighter u, PacketOut out) throws IOException {
        Fighter t = pick(f, 1 - u.side(), u.target);
        String refusal = t.type != 0 || !t.baby ? "这不是宝宝，无法捕捉"
                : PetService.givePet(u.session, u.role, PetService.of(u.role), PetService.newPet(t.id, t.level)) ? null
                : "宠物已满，无法捕捉";
        out.u8(u.pos).u8(8).u8(t.pos);
        if (refusal != null) {
            out.u8(0).str(refusal);
            return 1;
        }
        out.u8(1);
        f.units.remove(t);
        return 1;
    }

    /** Escape: it works when the unit is as fast as the fastest enemy, each failed try counting 5 speed more. */
    private int flee(Fight f, Fighter u, PacketOut out) throws IOException {
        int fastest = 0;
        for (Fighter e : alive(f, 1 - u.side())) {
            fastest = Math.max(fastest, e.speed);
        }
        if (u.speed + 5 * u.flees < fastest) {
            u.flees++;
            out.u8(u.pos).u8(9).u8(0);
            return 1;
        }
        out.u8(u.pos).u8(9).u8(1);
        if (u.type == 2) {
            offField(f, u);
        } else {
            f.units.remove(u);
            keep(f, u);
            if (petOf(f, u) != null) {
                offField(f, petOf(f, u));
            }
            if (u.session != null) {
                fights.remove(u.session);
                f.sessions.remove(u.session);
            }
        }
        return 1;
    }

    /** A pet leaves the field (down, called back or fled): its blood is kept and shown (195). */
    private static void offField(Fight f, Fighter pet) throws IOException {
        f.units.remove(pet);
        pet.pet.hp = pet.hp;
        sendPet(pet.session, pet.role, pet.pet);
    }

    /** The role's and its pet's blood and mana after the fight (a role that is down gets a tenth back). */
    private static void keep(Fight f, Fighter u) {
        u.role.hp = u.up() ? u.hp : Math.max(1, u.maxHp / 10);
        u.role.mp = u.mp;
        Fighter pet = petOf(f, u);
        if (pet != null) {
            pet.pet.hp = pet.hp;
        }
    }

    // ---- the end ----

    /**
     * 191 [2][spectator][i16 0][result][exp][silver][n][item ids][pet exp, -1 none] for the role of the session, then
     * its new values. Winners of a field battle get the experience, silver and items of the monsters beaten; the
     * pet out at the end half the experience.
     */
    private void sendEnd(Fight f, Session s) throws IOException {
        for (Fighter u : f.units) {
            if (u.type != 1 || u.session != s) {
                continue;
            }
            RoleData r = u.role;
            boolean won = u.side() == f.winner;
            Fighter pet = petOf(f, u);
            int petExp = -1;
            if (won && f.scene == FIELD) {
                for (Fighter m : f.units) {
                    if (m.type == 0 && !m.up()) {
                        u.exp += m.monster[6];
                        u.silver += m.monster[7];
                        if (m.monster[8] != 0 && ItemService.give(s, r, m.monster[8], 1)) {
                            u.items.add(m.monster[8]);
                        }
                    }
                }
                petExp = pet == null ? -1 : u.exp / 2;
            }
            PacketOut p = new PacketOut(BATTLE).u8(2).u8(0).i16(0).u8(won ? 1 : 0).i32(u.exp).i32(u.silver);
            p.u8(u.items.size());
            for (int item : u.items) {
                p.i16(item);
            }
            s.send(p.i32(petExp));
            keep(f, u);
            r.gold += u.silver;
            s.send(new PacketOut(VALUE).u8(GOLD).i32(r.gold));
            s.send(new PacketOut(VALUE).u8(HP).i32(r.hp));
            s.send(new PacketOut(VALUE).u8(MP).i32(r.mp));
            PetService.addExp(s, r, PetService.of(r), u.exp);
            if (pet != null) {
                PetService.PetData data = pet.pet;
                data.exp += Math.max(0, petExp);
                int half = data.kind >= 100 && data.kind <= 103 ? 1 : 2;    // Pet.getExpNeeded
                while (data.level < PetService.LEVEL_EXP.length && data.exp >= PetService.LEVEL_EXP[data.level - 1] / half) {
                    data.exp -= PetService.LEVEL_EXP[data.level - 1] / half;
                    data.level++;
                    data.points += PetService.LEVEL_POINTS;
                    data.hp = data.maxHp();
                }
                sendPet(s, r, data);
            }
            if (f.scene == PetService.ARENA_SCENE) {
                PetService.arenaResult(s, r, won);
            }
        }
    }
}
