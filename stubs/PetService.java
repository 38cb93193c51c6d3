import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * The role's progress in the stand-in: pets, skills, attribute points, badges and titles, the daily activities and the
 * login gift, the online chest and the arena. Requests 13, 14, 25, 70, 72, 77-80; pushes 26, 174, 175, 178, 192, 195,
 * 198, laid out as GameEngine reads them. Every answer comes from the role's Standing kept here.
 */
final class PetService {
    static final int LOCK = 13, UNLOCK = 14, PET = 25, BOOK = 26, ARENA = 70, ACTIVITY = 72, LEARN = 77, SKILL_TEXT = 78,
            POINTS = 79, CHEST = 80;
    static final int PET_KIND = 174, SKILL = 175, SKILL_LEVEL = 178, VALUE = 192, PET_DATA = 195, NOTICE = 198;
    /** Push 192 keys (GameEngine.applySaveData field numbers; 59 badge won and 61 潜能 added here). */
    static final int LEVEL = 7, EXP = 8, MAX_HP = 14, MAX_MP = 16, FREE_ATTR = 17, FREE_AFFINITY = 18, DAOHANG = 23,
            GOLD = 25, CHEST_MINUTES = 55, CHEST_READY = 57, BADGE_WON = 59, POTENTIAL = 61;

    /** Pet kinds: {id, look, animated, base aptitude, top aptitude}; 101 is the wolf mount (Pet.isMagicPet). */
    static final int[][] KINDS = {{1, 1, 0, 20, 40}, {2, 2, 0, 22, 44}, {3, 3, 0, 24, 48}, {101, 101, 1, 30, 60}};
    static final String[] KIND_NAMES = {"灵狐", "石灵", "火鸦", "天狼"};
    /** Pet items: 归元露 (reset), skill books (GameData.itemPairs: book, skill), pet armour (template level 22). */
    static final int RESET_DEW = 631, ARMOUR = 251, HEAL = 301, FEED = 302, BOOK_SPEED = 1905;
    static final int[] BOOKS = {1901, 21, 1902, 22, 1903, 23, 1904, 24, 1905, 25, 1906, 26, 1907, 27, 1908, 28};
    static final int MAX_SKILL_LEVEL = 100, RENAME_LEVEL = 35, RENAME_INTIMACY = 10000, RENAME_COST = 1000;

    static final String[] ELEMENTS = {"金", "木", "水", "火", "土"};
    /** Role skill names by group (ids 1-20, 51-70, 101-120) and tier; 21-24 and 121 are shared steps, 25-28 pet skills. */
    static final String[][] SKILL_WORDS = {{"灵弹", "护体", "连击", "天罚"}, {"封印", "破甲", "狂暴", "灭神"},
            {"疗伤", "疾行", "护盾", "复苏"}};
    static final String[] SHARED_SKILLS = {"清心诀", "金钟罩", "清心诀·贰", "金钟罩·贰", "神速", "强力", "坚甲", "吸血"};
    static final int[] SHARED_IDS = {21, 22, 23, 24, 25, 26, 27, 28};

    /** Attribute points per level (the auto allocation of PointAllocPage spends them in fives) and affinity points. */
    static final int LEVEL_POINTS = 5, LEVEL_AFFINITY = 1;
    static final int[] LEVEL_EXP = {40, 108, 133, 188, 285, 436, 653, 948, 1333, 1820, 2421, 3148, 4013, 5028, 6205,
            7556, 9093, 10828, 12773, 14940, 17341, 19988, 22893, 26068, 29525, 33276, 37333, 41708, 46413, 51460};

    /** The online chest: the first one 10 seconds after a new role's first login, then one every 5 minutes. */
    static final int FIRST_CHEST_SECONDS = 10, CHEST_EVERY_MINUTES = 5;
    /** Chest prizes: {kind (1 item, 2 exp, 3 潜能, 4 道行), value (item id or amount), count}. */
    static final int[][] PRIZES = {{2, 800, 1}, {2, 1500, 1}, {3, 500, 1}, {3, 1000, 1}, {4, 20, 1}, {1, HEAL, 3},
            {1, FEED, 3}, {1, RESET_DEW, 1}, {1, BOOK_SPEED, 1}};

    /** Badges (BadgePage: badge id = slot + 1): the arena reward gives one by rank. */
    static final int BADGE_GOLD = 1, BADGE_SILVER = 2, BADGE_BRONZE = 3, BADGE_HERO = 12, BADGE_STAR = 13;
    /** Titles every role has in its list (BadgePage tab 2 draws eight rows); the first is owned from the start. */
    static final String[] TITLES = {"初入江湖", "竞技新秀", "连胜达人", "擂台霸主", "百战之师", "宠物大师", "寻宝奇人", "魔道宗师"};
    static final String[] TITLE_NOTES = {"新角色获得", "竞技场首胜获得", "竞技场三连胜获得", "竞技场排名第一获得",
            "竞技场胜利一百场获得", "拥有五只宠物获得", "打开十个在线宝箱获得", "人物等级达到100级获得"};
    static final int TITLE_FIRST_WIN = 1, TITLE_STREAK = 2, TITLE_TOP = 3;

    /** Arena: challenges per day, the pause after each, the reward interval, the opponents shown above one's rank. */
    static final int ARENA_PER_DAY = 15, ARENA_WINDOW = 4;
    static final long ARENA_COOLDOWN_MS = 5 * 60 * 1000L, ARENA_REWARD_MS = 60 * 60 * 1000L;
    /** The battle scene of arena fights (Battle's rules). */
    static final int ARENA_SCENE = 24;
    static final String[] GUARDS = {"铁壁", "追风", "惊雷", "流云", "破军", "寒霜", "烈火", "青锋", "玄武", "白虎"};
    static final int GUARD_ID = 800001;

    /** Daily activities: {NPC index in WorldService.NPCS or -1}, with name, time and reward. */
    static final int[] ACTIVITY_NPCS = {0, 1, 3, -1};
    static final String[][] ACTIVITIES = {{"新手指引", "全天", "经验、银子"}, {"杂货特卖", "每天12:00-14:00", "药品八折"},
            {"城外狩猎", "每天20:00-22:00", "经验、宠物"}, {"竞技场挑战", "全天", "银子、徽章"}};
    static final int GIFT_DAYS = 5;

    static final class PetData {
        final int kind;
        String name;
        int flags;                 // 1 shown, 2 fighting, 4 bound, 8 ridden (Role.setEquipFlags, Pet.isRiding)
        boolean locked;
        int talent;
        int level = 1;
        int exp;
        int hp;
        int intimacy;
        int life = 5000;
        int cultivation;           // 修为 (statC)
        int daohang;               // 道行 (statD)
        final int[] base = {10, 10, 10, 10, 10};
        int points;                // unspent growth points
        final int[] aptitude = new int[5];
        int armour;
        int armourGrade;
        ItemService.Item worn;     // the armour itself, with its holes and stones, while the pet wears it
        final Map<Integer, Integer> skills = new LinkedHashMap<Integer, Integer>();

        PetData(int kind, String name) {
            this.kind = kind;
            this.name = name;
        }

        int maxHp() {
            return 60 + level * 15 + base[0] * 6;
        }
    }

    /** Everything of one role that this service keeps. */
    static final class Standing {
        final List<PetData> pets = new ArrayList<PetData>();
        final Map<Integer, Integer> skills = new LinkedHashMap<Integer, Integer>();
        int potential;
        int daohang;
        int freeAttr;
        int freeAffinity;
        final int[] affinity = new int[5];
        final List<Integer> badges = new ArrayList<Integer>();
        final int[] titles = new int[TITLES.length];       // 0 not owned, 1 owned
        long lastLoginDay = -1;
        int loginDay;
        long claimedDay = -1;
        int chestMinutes;
        long chestStart;
        boolean chestReady;
        int chestsOpened;
        int arenaLeft = ARENA_PER_DAY;
        long arenaDay = -1;
        long arenaCooldownUntil;
        long arenaRewardAt;
        int streak;
        int wins;
        final int[] arenaSettings = {0, 0, 0};
        final List<Object[]> records = new ArrayList<Object[]>();    // {text, time ms}
        Session session;
        Fighter fighter;
        Fighter foe;               // the arena fight going on
        int levelSeen = 1;         // levels up to this one gave their points

        Standing() {
            titles[0] = 1;
        }
    }

    /** One place on the arena ladder: a role, or one of the guards the ladder starts with. */
    static final class Fighter {
        final RoleData role;
        int lastRank;

        Fighter(RoleData role) {
            this.role = role;
        }
    }

    private static final Map<RoleData, Standing> standings = new HashMap<RoleData, Standing>();
    private static final List<Fighter> ladder = new ArrayList<Fighter>();
    private static final List<Object[]> heroNews = new ArrayList<Object[]>();
    private static final Random random = new Random();
    private static final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "pet-timer");
            t.setDaemon(true);
            return t;
        }
    });

    static {
        for (int i = 0; i < GUARDS.length; i++) {
            RoleData g = new RoleData(GUARD_ID + i, null, GUARDS[i], i % 5 + 1, i % 8 + 1);
            g.level = 1 + (GUARDS.length - 1 - i) * 4;
            g.maxHp = g.hp = 60 + g.level * 20;
            Fighter f = new Fighter(g);
            f.lastRank = i + 1;
            ladder.add(f);
        }
    }

    private PetService() {
    }

    static synchronized Standing of(RoleData r) {
        Standing st = standings.get(r);
        if (st == null) {
            st = new Standing();
            standings.put(r, st);
        }
        return st;
    }

    private static long today() {
        return System.currentTimeMillis() / (24 * 3600 * 1000L);
    }

    private static void log(String s) {
        System.out.println("pets: " + s);
    }

    // ---- entering the world ----

    /** After reply 4: the login day, the pet kinds and skills the panels name, 潜能, and the chest timer. */
    static synchronized void enter(Session s, RoleData r) throws IOException {
        Standing st = of(r);
        st.session = s;
        long day = today();
        if (st.lastLoginDay != day) {
            st.loginDay = st.lastLoginDay == day - 1 ? st.loginDay % GIFT_DAYS + 1 : 1;
            st.lastLoginDay = day;
        }
        for (int[] k : KINDS) {
            s.send(kind(k));
        }
        sendSkills(s, r);
        s.send(value(POTENTIAL, st.potential));
        if (st.chestMinutes > 0 && !st.chestReady) {
            scheduleChest(r, st);
        }
    }

    /** The enter-world fields this service keeps (SaveData), chest #55-57. */
    static synchronized void writeChest(PacketOut p, RoleData r) {
        Standing st = of(r);
        if (st.chestMinutes == 0 && st.chestsOpened == 0) {
            st.chestMinutes = 1;
            st.chestStart = System.currentTimeMillis() - (60 - FIRST_CHEST_SECONDS) * 1000L;
        }
        int elapsed = (int) ((System.currentTimeMillis() - st.chestStart) / 1000);
        p.i32(st.chestMinutes).i32(Math.min(elapsed, st.chestMinutes * 60)).u8(st.chestReady ? 1 : 0);
    }

    /** #17, #18: unspent attribute and affinity points. */
    static synchronized void writePoints(PacketOut p, RoleData r) {
        Standing st = of(r);
        gainLevels(r, st);
        p.i16(st.freeAttr).i16(st.freeAffinity);
    }

    /** #20: the five affinities. */
    static synchronized void writeAffinities(PacketOut p, RoleData r) {
        for (int v : of(r).affinity) {
            p.i16(v);
        }
    }

    /** #23: 道行 (training limit). */
    static synchronized int daohang(RoleData r) {
        return of(r).daohang;
    }

    /** #45 pets, #46 skills. */
    static synchronized void writePetsAndSkills(PacketOut p, RoleData r) {
        Standing st = of(r);
        p.u8(st.pets.size());
        for (PetData pet : st.pets) {
            petBlock(p.i16(pet.kind), pet);
        }
        p.u8(st.skills.size());
        for (Map.Entry<Integer, Integer> e : st.skills.entrySet()) {
            p.i16(e.getKey()).i16(e.getValue());
        }
    }

    /** #59 badges owned, #60 titles (type 2 = the one shown, 145 key 4). */
    static synchronized void writeBadgesAndTitles(PacketOut p, RoleData r) {
        Standing st = of(r);
        p.u8(st.badges.size());
        for (int b : st.badges) {
            p.i16(b);
        }
        Integer shown = r.settings.get(4);
        p.u8(TITLES.length);
        for (int i = 0; i < TITLES.length; i++) {
            int type = st.titles[i] == 0 ? 0 : shown != null && shown == i ? 2 : 1;
            p.str(TITLES[i]).u8(type).str(TITLE_NOTES[i]);
        }
    }

    // ---- requests ----

    static void handle(Session s, RoleData r, BattleService battle, int type, PacketIn in) throws IOException {
        if (r == null) {
            return;
        }
        synchronized (PetService.class) {
            Standing st = of(r);
            st.session = s;
            levelPoints(s, r, st);
            switch (type) {
            case PET: onPet(s, r, st, in); break;
            case LOCK: onLock(s, r, st, in.u8(), true, null); break;
            case UNLOCK: onLock(s, r, st, in.u8(), false, in.str()); break;
            case LEARN: onLearn(s, r, st, in.i16()); break;
            case SKILL_TEXT: onSkillText(s, r, in.i16()); break;
            case POINTS: onPoints(s, r, st, in); break;
            case ACTIVITY: onActivity(s, r, st, in.u8()); break;
            case CHEST: onChest(s, r, st); break;
            case ARENA: onArena(s, r, st, battle, in); break;
            default: break;
            }
        }
    }

    private static PacketOut value(int key, int v) {
        return new PacketOut(VALUE).u8(key).i32(v);
    }

    private static PacketOut result(int type, int sub, String refusal) {
        PacketOut p = new PacketOut(type).u8(sub).u8(refusal == null ? 1 : 0);
        return refusal == null ? p : p.str(refusal);
    }

    // ---- pets (25, 13, 14) ----

    private static int[] kindOf(int id) {
        for (int[] k : KINDS) {
            if (k[0] == id) {
                return k;
            }
        }
        return KINDS[0];
    }

    private static PacketOut kind(int[] k) {
        PacketOut p = new PacketOut(PET_KIND).i16(k[0]).i16(k[1]).u8(k[2]);
        for (int i = 0; i < 5; i++) {
            p.i16(k[3]);
        }
        for (int i = 0; i < 5; i++) {
            p.i16(k[4]);
        }
        return p;
    }

    /** The pet block after the pet id (GameEngine.readItem(Pet, ..)). */
    static PacketOut petBlock(PacketOut p, PetData pet) {
        int maxHp = pet.maxHp();
        p.str(pet.name).u8(pet.flags).u8(pet.locked ? 1 : 0).u8(pet.talent).i16(pet.level).i32(pet.exp);
        p.i32(Math.min(pet.hp, maxHp)).i32(maxHp).i32(8 + pet.level * 3 + pet.base[1] * 2)
                .i32(6 + pet.level * 2 + pet.base[2] * 2).i32(10 + pet.level + pet.base[3] * 2);
        p.i32(100).i32(pet.life).i16(0).i32(pet.intimacy).i32(0).i32(pet.cultivation).i32(pet.daohang);
        for (int v : pet.base) {
            p.i16(v);
        }
        p.i16(pet.points);
        for (int v : pet.aptitude) {
            p.i16(v);
        }
        p.i16(pet.life).i16(8).i16(pet.armour).u8(pet.armourGrade).u8(pet.skills.size());
        for (Map.Entry<Integer, Integer> e : pet.skills.entrySet()) {
            p.i16(e.getKey()).i16(e.getValue());
        }
        return p;
    }

    private static void sendPet(Session s, Standing st, int index) throws IOException {
        PetData pet = st.pets.get(index);
        s.send(petBlock(new PacketOut(PET_DATA).u8(index).i16(pet.kind), pet));
    }

    static PetData newPet(int kindId, int level) {
        int[] k = kindOf(kindId);
        PetData pet = new PetData(kindId, KIND_NAMES[indexOfKind(kindId)]);
        pet.talent = 1 + random.nextInt(5);
        for (int i = 0; i < 5; i++) {
            pet.aptitude[i] = k[3] + random.nextInt(k[4] - k[3] + 1);
        }
        pet.skills.put(pet.talent * 4 - 3, 1);
        pet.skills.put(pet.talent * 4 - 2, 1);
        pet.points = LEVEL_POINTS;
        pet.level = level;
        pet.points += (level - 1) * LEVEL_POINTS;
        pet.hp = pet.maxHp();
        return pet;
    }

    private static int indexOfKind(int kindId) {
        for (int i = 0; i < KINDS.length; i++) {
            if (KINDS[i][0] == kindId) {
                return i;
            }
        }
        return 0;
    }

    /** Adds a pet to the role (gifts, rewards): refused when the role has no free pet slot (Role.getEquipCapacity). */
    static boolean givePet(Session s, RoleData r, Standing st, PetData pet) throws IOException {
        if (st.pets.size() >= Math.min(8, 3 + r.level / 10)) {
            return false;
        }
        st.pets.add(pet);
        sendPet(s, st, st.pets.size() - 1);
        return true;
    }

    private static void onPet(Session s, RoleData r, Standing st, PacketIn in) throws IOException {
        int sub = in.u8();
        int index = in.u8();
        int value = sub == 0 || sub == 6 || sub == 10 || sub == 11 ? in.i32() : 0;
        if (index >= st.pets.size()) {
            s.send(result(PET, sub, "没有这只宠物"));
            return;
        }
        PetData pet = st.pets.get(index);
        String refusal = null;
        switch (sub) {
        case 0:
            refusal = pet.locked ? "宠物已加锁！" : pet.points <= 0 ? "没有可分配的成长点" : value < 1 || value > 5 ? "属性无效" : null;
            if (refusal == null) {
                pet.points--;
                pet.base[value - 1]++;
            }
            break;
        case 3:
            setFlag(s, st, index, 1, (pet.flags & 1) == 0);
            break;
        case 4:
            if (pet.level > r.level + 10) {
                refusal = "宠物等级高于人物10级，无法出战";
            } else {
                pet.flags |= 4;
                setFlag(s, st, index, 2, true);
            }
            break;
        case 5:
            pet.flags &= ~3;
            break;
        case 12:
            refusal = pet.kind < 100 ? "只有坐骑才能乘骑" : null;
            if (refusal == null) {
                setFlag(s, st, index, 8, (pet.flags & 8) == 0);
            }
            break;
        case 8:
            refusal = pet.locked ? "宠物已加锁！" : pet.armour != 0 ? "请卸下宠物铠甲后再进行此操作!" : null;
            if (refusal == null) {
                st.pets.remove(index);
                s.send(new PacketOut(PET_DATA).u8(index).i16(0));
                for (int i = index; i < st.pets.size(); i++) {
                    sendPet(s, st, i);
                }
                s.send(result(PET, sub, null));
                return;
            }
            break;
        case 9:
            refusal = rename(pet, in.str());
            break;
        case 6:
            refusal = useItem(s, r, st, pet, value);
            break;
        case 10:
            refusal = upgradeSkill(s, r, pet, value);
            break;
        case 11:
            refusal = armour(s, r, pet, value);
            break;
        default:
            refusal = "无效操作";
            break;
        }
        if (refusal == null) {
            sendPet(s, st, index);
        }
        s.send(result(PET, sub, refusal));
    }

    /** Sets or clears a flag that only one pet may have, pushing each pet that changed. */
    private static void setFlag(Session s, Standing st, int index, int flag, boolean on) throws IOException {
        for (int i = 0; i < st.pets.size(); i++) {
            PetData other = st.pets.get(i);
            if (i != index && (other.flags & flag) != 0) {
                other.flags &= ~flag;
                sendPet(s, st, i);
            }
        }
        PetData pet = st.pets.get(index);
        pet.flags = on ? pet.flags | flag : pet.flags & ~flag;
    }

    /** Rename (form 37): level 35 and 10000 intimacy, costs 1000 intimacy; 2-6 letters, digits or Chinese characters. */
    static String rename(PetData pet, String name) {
        if (pet.locked) {
            return "宠物已加锁！";
        }
        if (pet.level < RENAME_LEVEL) {
            return "只有35级以上的宠物才能改名";
        }
        if (pet.intimacy < RENAME_INTIMACY) {
            return "只有亲密度达到10000以上的宠物才能改名";
        }
        if (name.length() < 2 || name.length() > 6 || !name.matches("[0-9A-Za-z\u4e00-\u9fa5]+")) {
            return "宠物名字须为2-6个数字、字母或汉字";
        }
        pet.name = name;
        pet.intimacy -= RENAME_COST;
        return null;
    }

    private static void onLock(Session s, RoleData r, Standing st, int index, boolean lock, String password)
            throws IOException {
        int type = lock ? LOCK : UNLOCK;
        String set = Items.lockPassword(r);
        String refusal = index >= st.pets.size() ? "没有这只宠物" : set == null || set.length() == 0 ? "您还未设置安全锁密码！"
                : !lock && !set.equals(password) ? "您输入的安全锁密码有误！" : null;
        if (refusal == null) {
            st.pets.get(index).locked = lock;
            sendPet(s, st, index);
            s.send(new PacketOut(type).u8(1));
        } else {
            if (index < st.pets.size()) {
                sendPet(s, st, index);
            }
            s.send(new PacketOut(type).u8(0).str(refusal));
        }
    }

    /** 25 sub 6: a bag item on the pet. A skill book answers with 26 (ItemPanel's learn view) besides 25. */
    private static String useItem(Session s, RoleData r, Standing st, PetData pet, int slot) throws IOException {
        int item = Items.itemAt(r, slot);
        if (item == 0) {
            return "物品不存在";
        }
        if (Items.locked(r, slot)) {
            return "该物品已加锁！";
        }
        int skill = bookSkill(item);
        if (skill > 0) {
            if (pet.locked) {
                return "宠物已加锁！不能使用！";
            }
            boolean known = pet.skills.containsKey(skill);
            if (!known) {
                pet.skills.put(skill, 1);
                Items.take(s, r, slot, 1);
            }
            s.send(new PacketOut(BOOK).u8(1).u8(known ? 0 : 1).i32(known ? 0 : skill).i32(0));
            return null;
        }
        if (item == RESET_DEW) {
            if (pet.locked) {
                return "宠物已加锁！不能使用！";
            }
            if (pet.armour != 0) {
                return "请卸下宠物铠甲后再使用归元露!";
            }
            PetData fresh = newPet(pet.kind, 1);
            pet.level = 1;
            pet.exp = 0;
            pet.talent = fresh.talent;
            System.arraycopy(fresh.aptitude, 0, pet.aptitude, 0, 5);
            System.arraycopy(fresh.base, 0, pet.base, 0, 5);
            pet.points = fresh.points;
            for (java.util.Iterator<Integer> it = pet.skills.keySet().iterator(); it.hasNext(); ) {
                int id = it.next();
                if (id < 21 && id % 4 != 3) {
                    it.remove();
                }
            }
            pet.skills.putAll(fresh.skills);
            pet.hp = pet.maxHp();
        } else if (item == HEAL) {
            pet.hp = pet.maxHp();
        } else if (item == FEED) {
            pet.intimacy += 100;
        } else {
            return "该物品不能对宠物使用";
        }
        Items.take(s, r, slot, 1);
        return null;
    }

    static int bookSkill(int item) {
        for (int i = 0; i < BOOKS.length; i += 2) {
            if (BOOKS[i] == item) {
                return BOOKS[i + 1];
            }
        }
        return 0;
    }

    /** 25 sub 10: one skill level for the book of the skill, 修为, 道行 and silver (GameData tables). */
    private static String upgradeSkill(Session s, RoleData r, PetData pet, int skill) throws IOException {
        Integer level = pet.skills.get(skill);
        if (level == null) {
            return "没有该技能!";
        }
        if (level >= MAX_SKILL_LEVEL) {
            return "该技能已经升到了顶级！";
        }
        int book = 0;
        for (int i = 0; i < BOOKS.length; i += 2) {
            book = BOOKS[i + 1] == skill ? BOOKS[i] : book;
        }
        int slot = book == 0 ? -1 : Items.find(r, book);
        int cultivation = level * level * 20 + 200, daohang = level * 10, silver = level * level * 100 + 1000;
        String refusal = slot < 0 ? "背包里没有该技能的技能学习书!" : Items.locked(r, slot) ? "技能书已加锁!"
                : pet.cultivation < cultivation ? "宠物修为不足" : pet.daohang < daohang ? "宠物道行不足"
                : r.gold < silver ? "银子不足" : null;
        if (refusal == null) {
            Items.take(s, r, slot, 1);
            pet.cultivation -= cultivation;
            pet.daohang -= daohang;
            r.gold -= silver;
            s.send(value(GOLD, r.gold));
            pet.skills.put(skill, level + 1);
        }
        return refusal;
    }

    /** 25 sub 11: a pet armour from the bag slot onto the pet, or (slot -1) back into the bag. */
    private static String armour(Session s, RoleData r, PetData pet, int slot) throws IOException {
        if (slot < 0) {
            if (pet.armour == 0) {
                return "宠物没有穿戴铠甲";
            }
            pet.worn.stack = 1;
            if (!ShopService.put(s, r, pet.worn)) {
                return "包裹已满";
            }
            pet.armour = 0;
            return null;
        }
        int item = Items.itemAt(r, slot);
        if (item != ARMOUR) {
            return "物品不符！";
        }
        if (pet.armour != 0) {
            return "请先卸下宠物铠甲";
        }
        pet.worn = Items.at(r, slot);
        Items.take(s, r, slot, 1);
        pet.armour = item;
        pet.armourGrade = 1;
        return null;
    }

    // ---- skills (77, 78) ----

    /** The skill ids of a faction (1-5) in the order SkillPanel lists them. */
    static int[] factionSkills(int f) {
        int a = 4 * f - 3;
        int[] own = f == 2 ? new int[] {a, 21, a + 1, 23, a + 2, a + 3} : f == 5 ? new int[] {a, 22, a + 1, 24, a + 2, a + 3}
                : new int[] {a, a + 1, a + 2, a + 3};
        int[] all = new int[own.length + (f == 3 ? 9 : 8)];
        System.arraycopy(own, 0, all, 0, own.length);
        for (int i = 0; i < 4; i++) {
            all[own.length + i] = 101 + 4 * (f - 1) + i;
            all[own.length + 4 + i] = 51 + 4 * (f - 1) + i;
        }
        if (f == 3) {
            all[all.length - 1] = 121;
        }
        return all;
    }

    static String skillName(int id) {
        for (int i = 0; i < SHARED_IDS.length; i++) {
            if (SHARED_IDS[i] == id) {
                return SHARED_SKILLS[i];
            }
        }
        if (id == 121) {
            return "水·回天";
        }
        int g = id < 50 ? 0 : id < 100 ? 1 : 2;
        int n = id - (g == 0 ? 1 : g == 1 ? 51 : 101);
        return ELEMENTS[n / 4] + "·" + SKILL_WORDS[g][n % 4];
    }

    /** The skill's tier 1-4 (SkillPanel.checkRequirements). */
    static int tier(int id) {
        if (id == 21 || id == 22 || id == 121) {
            return 1;
        }
        if (id == 23 || id == 24) {
            return 3;
        }
        return id < 50 ? (id - 1) % 4 + 1 : id < 100 ? (id - 51) % 4 + 1 : (id - 101) % 4 + 1;
    }

    /** {role level, prerequisite skill, its level, ...} as SkillPanel.checkRequirements tests them. */
    static int[] requirements(int id) {
        int t = tier(id);
        if (id < 50) {
            int pre1 = id == 6 ? 21 : id == 18 ? 22 : id == 23 ? 21 : id == 24 ? 22 : id - 1;
            int pre2 = id == 23 ? 6 : id == 24 ? 18 : id == 7 ? 21 : id == 19 ? 22 : id - 2;
            return t == 1 ? new int[] {10} : t == 2 ? new int[] {20, pre1, 20} : t == 3 ? new int[] {40, pre1, 40, pre2, 40}
                    : new int[] {60, id - 1, 60, id - 2, 60, id == 8 ? 21 : id == 20 ? 22 : id - 3, 60};
        }
        if (id < 100) {
            return t == 1 ? new int[] {40} : t == 2 ? new int[] {40, id - 1, 20} : t == 3 ? new int[] {40, id - 1, 40, id - 2, 40}
                    : new int[] {40, id - 1, 60, id - 2, 60, id - 3, 60};
        }
        int shared = id == 110 || id == 111 || id == 112 ? 121 : 0;
        return t == 1 ? new int[] {20} : t == 2 ? new int[] {20, shared != 0 ? shared : id - 1, 20}
                : t == 3 ? new int[] {40, id - 1, 40, shared != 0 ? shared : id - 2, 40}
                : new int[] {60, id - 1, 60, id - 2, 60, shared != 0 ? shared : id - 3, 60};
    }

    /** 潜能 for the next level (SkillPanel.refreshSkills); the silver is a third of it. */
    static int potentialCost(int id, int level) {
        int n = (level + 1) * (level + 1);
        int t = id == 22 ? 2 : tier(id);
        if (id == 21) {
            return n * 45 / 10;
        }
        if (id <= 50) {
            return n * new int[] {4, 5, 7, 8}[t - 1];
        }
        if (id < 71) {
            return n * new int[] {84, 105, 147, 168}[t - 1] / 10;
        }
        return n * new int[] {48, 60, 84, 96}[t - 1] / 10;
    }

    /** Null when the role may learn the next level of the skill, else the refusal SkillPanel shows. */
    static String learnRefusal(RoleData r, Standing st, int id) {
        int level = st.skills.containsKey(id) ? st.skills.get(id) : 0;
        if (level >= r.level) {
            return "等级不够，请升级后再来学。";
        }
        int[] req = requirements(id);
        boolean ok = r.level >= req[0];
        for (int i = 1; i < req.length; i += 2) {
            Integer pre = st.skills.get(req[i]);
            ok &= pre != null && pre >= req[i + 1];
        }
        if (!ok) {
            return "根基未牢，不能学习此技能。";
        }
        int cost = potentialCost(id, level);
        return r.gold < cost / 3 ? "金钱不够，不能学习。" : st.potential < cost ? "潜能不足，不能学习。" : null;
    }

    private static boolean inFaction(RoleData r, int id) {
        for (int s : factionSkills(r.faction)) {
            if (s == id) {
                return true;
            }
        }
        return false;
    }

    private static void onLearn(Session s, RoleData r, Standing st, int id) throws IOException {
        String refusal = inFaction(r, id) ? learnRefusal(r, st, id) : "本门派不能学习此技能。";
        if (refusal != null) {
            s.send(new PacketOut(LEARN).u8(0).str(refusal));
            return;
        }
        int level = st.skills.containsKey(id) ? st.skills.get(id) : 0;
        int cost = potentialCost(id, level);
        st.potential -= cost;
        r.gold -= cost / 3;
        st.skills.put(id, level + 1);
        s.send(value(POTENTIAL, st.potential));
        s.send(value(GOLD, r.gold));
        s.send(new PacketOut(SKILL_LEVEL).i16(id).i16(level + 1));
        s.send(new PacketOut(LEARN).u8(1));
    }

    private static String skillText(int id) {
        int[] req = requirements(id);
        StringBuilder b = new StringBuilder(skillName(id)).append("：").append(tier(id)).append("阶技能，人物").append(req[0])
                .append("级可学");
        for (int i = 1; i < req.length; i += 2) {
            b.append("，需").append(skillName(req[i])).append(req[i + 1]).append("级");
        }
        return b.append("。").toString();
    }

    /** Pushes 175 for the faction's skills (learnable, in SkillPanel's order) and the other named skills. */
    private static void sendSkills(Session s, RoleData r) throws IOException {
        int[] own = factionSkills(r.faction);
        List<Integer> ids = new ArrayList<Integer>();
        for (int id : own) {
            ids.add(id);
        }
        for (int id = 1; id <= 28; id++) {
            if (!ids.contains(id)) {
                ids.add(id);
            }
        }
        for (int i = 0; i < ids.size(); i++) {
            int id = ids.get(i);
            int tab = id > 50 && id < 71 ? 4 : tier(id) - 1;
            s.send(new PacketOut(SKILL).i16(id).u8(tab).u8(i < own.length ? 1 : 0).str(skillName(id))
                    .str(id > 24 && id <= 28 ? skillName(id) + "：宠物技能，用技能书学习和升级。" : skillText(id)));
        }
    }

    private static void onSkillText(Session s, RoleData r, int id) throws IOException {
        s.send(new PacketOut(SKILL_TEXT).i16(id).str(skillText(id)));
    }

    // ---- attribute points (79) ----

    /** Row i of AttributePointPage shows attribute {2, 1, 3, 4, 5}[i] (Role.getSkillLevel). */
    static final int[] ROW_ATTRIBUTE = {2, 1, 3, 4, 5};

    private static void onPoints(Session s, RoleData r, Standing st, PacketIn in) throws IOException {
        int sub = in.u8();
        int[] attr = new int[5];
        int[] aff = new int[5];
        if (sub == 1) {
            attr[in.u8() - 1] = 1;
        } else if (sub == 2) {
            aff[in.u8() - 1] = 1;
        } else {
            for (int i = 0; i < 5; i++) {
                attr[ROW_ATTRIBUTE[i] - 1] = in.i32();
            }
            for (int i = 0; i < 5; i++) {
                aff[i] = in.i32();
            }
        }
        String refusal = spendPoints(r, st, attr, aff);
        if (refusal != null) {
            s.send(new PacketOut(NOTICE).str(refusal));
            return;
        }
        for (int i = 0; i < 5; i++) {
            if (attr[i] != 0) {
                s.send(value(191 + i, r.attributes[i]));
            }
            if (aff[i] != 0) {
                s.send(value(201 + i, st.affinity[i]));
            }
        }
        s.send(value(FREE_ATTR, st.freeAttr));
        s.send(value(FREE_AFFINITY, st.freeAffinity));
        s.send(value(MAX_HP, r.maxHp));
        s.send(value(MAX_MP, r.maxMp));
        BattleService.sendStats(s, r);
    }

    /** Spends points on attributes 1-5 and affinities; refused when a count is negative or more than the free points. */
    static String spendPoints(RoleData r, Standing st, int[] attr, int[] aff) {
        int a = 0, f = 0;
        for (int i = 0; i < 5; i++) {
            if (attr[i] < 0 || aff[i] < 0) {
                return "点数无效";
            }
            a += attr[i];
            f += aff[i];
        }
        if (a > st.freeAttr || f > st.freeAffinity) {
            return "可分配的点数不足";
        }
        st.freeAttr -= a;
        st.freeAffinity -= f;
        for (int i = 0; i < 5; i++) {
            r.attributes[i] += attr[i];
            st.affinity[i] += aff[i];
        }
        r.maxHp += attr[0] * 10;
        r.maxMp += attr[3] * 5;
        return null;
    }

    /** Experience with its level rises: each level gives attribute and affinity points. */
    static void addExp(Session s, RoleData r, Standing st, int exp) throws IOException {
        r.experience += exp;
        int levels = 0;
        while (r.level <= LEVEL_EXP.length && r.experience >= LEVEL_EXP[r.level - 1]) {
            r.experience -= LEVEL_EXP[r.level - 1];
            r.level++;
            levels++;
        }
        if (levels > 0) {
            r.maxHp += levels * 20;
            r.maxMp += levels * 10;
            r.hp = r.maxHp;
            r.mp = r.maxMp;
            s.send(value(LEVEL, r.level));
            levelPoints(s, r, st);
            s.send(value(MAX_HP, r.maxHp));
            s.send(value(13, r.hp));
            s.send(value(MAX_MP, r.maxMp));
            s.send(value(15, r.mp));
            BattleService.sendStats(s, r);
        }
        s.send(value(EXP, r.experience));
    }

    // ---- activities and the login gift (72) ----

    private static void onActivity(Session s, RoleData r, Standing st, int mode) throws IOException {
        if (mode == 1) {
            PacketOut p = new PacketOut(ACTIVITY).u8(1).str("您今天还有以下活动可以参加").u8(ACTIVITIES.length);
            for (int i = 0; i < ACTIVITIES.length; i++) {
                int n = ACTIVITY_NPCS[i];
                int[] npc = n < 0 ? null : WorldService.NPCS[n];
                p.str(ACTIVITIES[i][0]).str("【" + ACTIVITIES[i][0] + "】").str(ACTIVITIES[i][1])
                        .str(npc == null ? "无" : WorldService.NPC_NAMES[n]).str(ACTIVITIES[i][2]);
                p.i16(npc == null ? -1 : npc[1]).u8(npc == null ? 0 : npc[2]).u8(npc == null ? 0 : npc[3]);
            }
            s.send(p);
        } else if (mode == 2) {
            s.send(new PacketOut(ACTIVITY).u8(2).u8(st.loginDay).u8(st.claimedDay == today() ? 1 : 0));
        } else if (mode == 3) {
            if (st.claimedDay == today()) {
                s.send(new PacketOut(ACTIVITY).u8(3).str("今天的登录礼包已经领过了，记得明日再来哦！"));
                return;
            }
            st.claimedDay = today();
            s.send(new PacketOut(ACTIVITY).u8(3).str("领取成功！获得" + gift(s, r, st, st.loginDay)));
        }
    }

    /** The login gift of the day (1-5): what it gives, applied to the role. */
    private static String gift(Session s, RoleData r, Standing st, int day) throws IOException {
        StringBuilder b = new StringBuilder();
        if (day == 1) {
            givePet(s, r, st, newPet(1, 1));
            PetData mount = newPet(101, RENAME_LEVEL);
            mount.intimacy = RENAME_INTIMACY;
            mount.cultivation = 5000;
            mount.daohang = 500;
            givePet(s, r, st, mount);
            Items.give(s, r, BOOK_SPEED, 2);
            b.append("宠物灵狐、坐骑天狼、神速技能书×2，");
        } else {
            Items.give(s, r, HEAL, day);
            b.append("金创药×").append(day).append("，");
        }
        int silver = day == 1 ? 20000 : day * 1000, exp = day == 1 ? 5000 : day * 500, potential = day * 2000;
        r.gold += silver;
        s.send(value(GOLD, r.gold));
        st.potential += potential;
        s.send(value(POTENTIAL, st.potential));
        addExp(s, r, st, exp);
        return b.append("银子").append(silver).append("，经验").append(exp).append("，潜能").append(potential).toString();
    }

    // ---- the online chest (80) ----

    private static void scheduleChest(final RoleData r, final Standing st) {
        long left = st.chestStart + st.chestMinutes * 60000L - System.currentTimeMillis();
        timer.schedule(new Runnable() {
            public void run() {
                synchronized (PetService.class) {
                    if (st.chestReady || System.currentTimeMillis() < st.chestStart + st.chestMinutes * 60000L - 50) {
                        return;
                    }
                    st.chestReady = true;
                    try {
                        st.session.send(value(CHEST_READY, 1));
                    } catch (IOException e) {
                        log("chest ready not sent: " + e.getMessage());
                    }
                }
            }
        }, Math.max(0, left), TimeUnit.MILLISECONDS);
    }

    /** 80: the nine chests' contents, the prize first; the prize goes to the role and the next chest's timer starts. */
    private static void onChest(Session s, RoleData r, Standing st) throws IOException {
        if (!st.chestReady) {
            s.send(new PacketOut(NOTICE).str("宝箱还不能打开"));
            return;
        }
        List<int[]> pool = new ArrayList<int[]>();
        for (int[] prize : PRIZES) {
            pool.add(prize);
        }
        java.util.Collections.shuffle(pool, random);
        int[] prize = pool.get(0);
        PacketOut p = new PacketOut(CHEST).u8(9);
        for (int[] c : pool) {
            p.u8(c[0]).i32(c[1]).i32(c[2]);
        }
        st.chestReady = false;
        st.chestsOpened++;
        st.chestMinutes = CHEST_EVERY_MINUTES;
        st.chestStart = System.currentTimeMillis();
        s.send(p);
        if (prize[0] == 1) {
            Items.give(s, r, prize[1], prize[2]);
        } else if (prize[0] == 2) {
            addExp(s, r, st, prize[1]);
        } else if (prize[0] == 3) {
            st.potential += prize[1];
            s.send(value(POTENTIAL, st.potential));
        } else {
            st.daohang += prize[1];
            s.send(value(DAOHANG, st.daohang));
        }
        s.send(value(CHEST_MINUTES, st.chestMinutes));
        scheduleChest(r, st);
    }

    // ---- the arena (70) ----

    private static Fighter fighter(RoleData r, Standing st) {
        if (st.fighter == null) {
            st.fighter = new Fighter(r);
            ladder.add(st.fighter);
            st.fighter.lastRank = ladder.size();
            st.arenaRewardAt = System.currentTimeMillis();
        }
        if (st.arenaDay != today()) {
            st.arenaDay = today();
            st.arenaLeft = ARENA_PER_DAY;
        }
        return st.fighter;
    }

    private static int rank(Fighter f) {
        return ladder.indexOf(f) + 1;
    }

    private static int seconds(long until) {
        return (int) Math.max(0, (until - System.currentTimeMillis() + 999) / 1000);
    }

    /** The ladder places from rank-far to rank-near (1-based, clipped at 1). */
    private static List<Fighter> above(Fighter me, int near, int far) {
        List<Fighter> list = new ArrayList<Fighter>();
        int rank = rank(me);
        for (int k = Math.max(1, rank - far); k <= rank - near; k++) {
            list.add(ladder.get(k - 1));
        }
        return list;
    }

    private static void onArena(Session s, RoleData r, Standing st, BattleService battle, PacketIn in)
            throws IOException {
        int type = in.u8();
        Fighter me = fighter(r, st);
        long now = System.currentTimeMillis();
        switch (type) {
        case 0: {
            boolean further = in.u8() == 2;
            List<Fighter> list = further ? above(me, ARENA_WINDOW + 1, 2 * ARENA_WINDOW) : above(me, 1, ARENA_WINDOW);
            PacketOut p = new PacketOut(ARENA).u8(0).u8(rank(me) > ARENA_WINDOW + 1 ? 1 : 0).u8(1).u8(list.size());
            for (Fighter f : list) {
                p.str(f.role.name).i32(f.role.id).i16(f.role.level).u8(0).i32(rank(f));
            }
            s.send(p.i32(seconds(st.arenaCooldownUntil)).i32(rank(me)));
            break;
        }
        case 1:
            s.send(new PacketOut(ARENA).u8(1).u8(1).i32(seconds(st.arenaCooldownUntil)).i16(st.arenaLeft).i32(rank(me))
                    .i16(st.streak).i32(seconds(st.arenaRewardAt)).str(rewardText(rank(me))));
            break;
        case 2: {
            int n = Math.min(10, ladder.size());
            PacketOut p = new PacketOut(ARENA).u8(2).u8(1).u8(n);
            List<Fighter> mine = above(me, 1, 2 * ARENA_WINDOW);
            for (int i = 0; i < n; i++) {
                Fighter f = ladder.get(i);
                p.str(f.role.name).i32(f.role.id).i16(f.role.level).u8(f.lastRank > i + 1 ? 1 : f.lastRank < i + 1 ? 2 : 0)
                        .u8(mine.contains(f) ? 1 : 0);
            }
            s.send(p);
            break;
        }
        case 3: {
            PacketOut p = new PacketOut(ARENA).u8(3).u8(1);
            records(p, st.records, now);
            records(p, heroNews, now);
            s.send(p);
            break;
        }
        case 4:
            s.send(new PacketOut(ARENA).u8(4).i16(st.arenaSettings[0]).i16(st.arenaSettings[1]).i16(st.arenaSettings[2]));
            break;
        case 5:
            if (now < st.arenaRewardAt) {
                s.send(new PacketOut(ARENA).u8(5).u8(0).str("请稍等再领取奖励!"));
                break;
            }
            st.arenaRewardAt = now + ARENA_REWARD_MS;
            claimReward(s, r, st, rank(me));
            s.send(new PacketOut(ARENA).u8(5).u8(1));
            break;
        case 6:
            for (int i = 0; i < 3; i++) {
                st.arenaSettings[i] = in.i16();
            }
            break;
        case 10:
            challenge(s, r, st, me, battle, in.i32());
            break;
        case 11:
            s.send(new PacketOut(ARENA).u8(11).str("[c1]竞技场说明[c0]|每天可挑战" + ARENA_PER_DAY + "次，每次挑战后需等待"
                    + ARENA_COOLDOWN_MS / 60000 + "分钟。|可挑战排名在你之前的" + ARENA_WINDOW + "名玩家，排名在第"
                    + (ARENA_WINDOW + 2) + "名之后可越级挑战。|挑战胜利与对手交换排名。|每小时可按排名领取一次奖励。"));
            break;
        default:
            break;
        }
    }

    private static void records(PacketOut p, List<Object[]> list, long now) {
        int n = Math.min(list.size(), 5);
        p.u8(n);
        for (int i = list.size() - n; i < list.size(); i++) {
            Object[] rec = list.get(i);
            p.str((String) rec[0]).i32(0).i32((int) ((now - (Long) rec[1]) / 1000));
        }
    }

    static int rewardSilver(int rank) {
        return Math.max(500, 5000 - (rank - 1) * 200);
    }

    static int rewardBadge(int rank) {
        return rank == 1 ? BADGE_GOLD : rank == 2 ? BADGE_SILVER : rank == 3 ? BADGE_BRONZE : rank <= 10 ? BADGE_HERO : BADGE_STAR;
    }

    private static String rewardText(int rank) {
        return "银子" + rewardSilver(rank) + "，" + BADGE_NAMES[rewardBadge(rank) - 1] + "徽章（7天）";
    }

    static final String[] BADGE_NAMES = {"魔道金冠", "魔道银冠", "魔道铜冠", "高级师傅", "金科状元", "银花榜眼", "探花小李",
            "小小秀才", "六界金箍", "魅力女生", "诚实男生", "英雄王冠", "明日之星", "蓝魅新月", "妖泣滴血"};

    private static void claimReward(Session s, RoleData r, Standing st, int rank) throws IOException {
        r.gold += rewardSilver(rank);
        s.send(value(GOLD, r.gold));
        int badge = rewardBadge(rank);
        if (!st.badges.contains(badge)) {
            st.badges.add(badge);
            s.send(value(BADGE_WON, badge));
        }
        s.send(new PacketOut(NOTICE).str("领取了" + rewardText(rank)));
    }

    private static void challenge(Session s, RoleData r, Standing st, Fighter me, BattleService battle, int id)
            throws IOException {
        Fighter foe = null;
        for (Fighter f : above(me, 1, 2 * ARENA_WINDOW)) {
            foe = f.role.id == id ? f : foe;
        }
        long now = System.currentTimeMillis();
        String refusal = foe == null ? "只能挑战排名在你之前的玩家" : st.arenaLeft <= 0 ? "今天的挑战次数已经用完了"
                : now < st.arenaCooldownUntil ? "挑战冷却中，请" + seconds(st.arenaCooldownUntil) + "秒后再来" : null;
        if (refusal != null) {
            s.send(new PacketOut(ARENA).u8(10).u8(0).str(refusal));
            return;
        }
        st.arenaLeft--;
        st.arenaCooldownUntil = now + ARENA_COOLDOWN_MS;
        log(r.name + " challenges " + foe.role.name);
        st.foe = foe;
        if (foe.role.owner == null) {
            foe.role.hp = foe.role.maxHp;
        }
        battle.start(ARENA_SCENE, new Session[] {s, null}, new RoleData[] {r, foe.role}, new int[] {1, 7}, new int[0]);
    }

    /** The end of the role's arena fight (BattleService): a win swaps the places, the records and titles follow. */
    static void arenaResult(Session s, RoleData r, boolean won) throws IOException {
        synchronized (PetService.class) {
            Standing st = of(r);
            Fighter me = fighter(r, st);
            Fighter foe = st.foe;
            st.foe = null;
            if (foe == null || s == null) {
                return;
            }
            long now = System.currentTimeMillis();
            int myRank = rank(me), foeRank = rank(foe);
            me.lastRank = myRank;
            foe.lastRank = foeRank;
            if (won && foeRank < myRank) {
                ladder.set(foeRank - 1, me);
                ladder.set(myRank - 1, foe);
            }
            st.streak = won ? st.streak + 1 : 0;
            st.wins += won ? 1 : 0;
            st.records.add(new Object[] {(won ? "你战胜了" : "你败给了") + foe.role.name + "，排名" + rank(me), now});
            if (won && rank(me) == 1) {
                heroNews.add(new Object[] {r.name + "登上了英雄榜第一名", now});
            }
            StringBuilder b = new StringBuilder(won ? "挑战胜利！" : "挑战失败！").append("当前竞技场排名：").append(rank(me));
            title(b, st, TITLE_FIRST_WIN, st.wins >= 1);
            title(b, st, TITLE_STREAK, st.streak >= 3);
            title(b, st, TITLE_TOP, rank(me) == 1);
            s.send(new PacketOut(NOTICE).str(b.toString()));
        }
    }

    /** A title earned (shown in the title list from the next login). */
    private static void title(StringBuilder b, Standing st, int t, boolean earned) {
        if (earned && st.titles[t] == 0) {
            st.titles[t] = 1;
            b.append("。获得称号【").append(TITLES[t]).append("】");
        }
    }
    /** Levels gained anywhere (battles, rewards) give their attribute and affinity points. */
    private static void levelPoints(Session s, RoleData r, Standing st) throws IOException {
        if (gainLevels(r, st)) {
            s.send(value(FREE_ATTR, st.freeAttr));
            s.send(value(FREE_AFFINITY, st.freeAffinity));
        }
    }

    private static boolean gainLevels(RoleData r, Standing st) {
        if (r.level <= st.levelSeen) {
            return false;
        }
        st.freeAttr += (r.level - st.levelSeen) * LEVEL_POINTS;
        st.freeAffinity += (r.level - st.levelSeen) * LEVEL_AFFINITY;
        st.levelSeen = r.level;
        return true;
    }

    /** The role's bag, kept by ItemService. */
    static final class Items {
        private static ItemService.Item at(RoleData r, int slot) {
            ItemService.Bag b = ItemService.of(r);
            return slot >= 0 && slot < b.bag.length ? b.bag[slot] : null;
        }

        static int itemAt(RoleData r, int slot) {
            ItemService.Item it = at(r, slot);
            return it == null ? 0 : it.id;
        }

        static boolean locked(RoleData r, int slot) {
            ItemService.Item it = at(r, slot);
            return it != null && it.locked;
        }

        static int find(RoleData r, int id) {
            ItemService.Bag b = ItemService.of(r);
            for (int i = 0; i < b.bag.length; i++) {
                if (b.bag[i] != null && b.bag[i].id == id) {
                    return i;
                }
            }
            return -1;
        }

        static void take(Session s, RoleData r, int slot, int n) throws IOException {
            ItemService.Bag b = ItemService.of(r);
            synchronized (b) {
                ItemService.Item it = b.bag[slot];
                it.stack -= n;
                PacketOut p = new PacketOut(ItemService.BAG).u8(slot);
                if (it.stack <= 0) {
                    b.bag[slot] = null;
                    p.i16(0);
                } else {
                    ItemService.block(p.i16(it.id), it);
                }
                s.send(p);
            }
        }

        static boolean give(Session s, RoleData r, int id, int n) throws IOException {
            return ItemService.give(s, r, id, n);
        }

        static String lockPassword(RoleData r) {
            return ItemService.lockPassword(r);
        }
    }
}
