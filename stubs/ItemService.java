import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The items of each role in the stand-in: bag, equipment, safety-lock password, the bag / warehouse / pet-slot
 * expansions with their expiry, and the flight charm's ten points. Applies the item requests (15-28, the
 * forge 63-71 and 116) to them and answers with the reply and the pushes of what changed: 193 bag slot, 194 equipment
 * slot, 192 role value. In the item block (GameEngine.readItem) its count is the enhance level (+N), its
 * price the stack size (what the bag shows and splits), flags bit 0 bound and bits 1-2 the quality (1 blue, 2 green).
 */
final class ItemService {
    static final int DROP_USE = 15, DETAIL = 16, DESCRIPTION = 17, EQUIP = 20, MOVE = 22, LOCK = 23,
            RECOVER = 27, POINTS = 28, ENHANCE = 63, PREVIEW = 64, CRAFT = 65, GREEN = 66, SUBLIMATE = 67, CARVE = 68,
            JEWEL_GREEN = 71, INLAY = 116;
    static final int VALUE = 192, BAG = 193, WORN = 194, NOTICE = 198;
    /** Bag slots of tier 0 (two pages); each tier opens one more page; the fourth page holds the expansion slots. */
    static final int PAGE = 18, SLOTS = 4 * PAGE;

    /** {id, category (item.dat level), requirement level (item.dat attack)}: the items of res/dat/item.dat. */
    static final int[][] TEMPLATES = {{101, 1, 1}, {102, 2, 1}, {103, 3, 1}, {104, 4, 1}, {105, 5, 1}, {201, 6, 1},
            {202, 6, 20}, {203, 6, 1}, {211, 7, 1}, {213, 7, 1}, {221, 8, 1}, {231, 9, 1}, {241, 10, 1}, {301, 14, 0}, {302, 14, 0}, {501, 17, 0},
            {251, 22, 1}, {610, 13, 0}, {611, 13, 0}, {612, 13, 0}, {615, 13, 0}, {622, 13, 0}, {630, 13, 0},
            {631, 13, 0}, {633, 13, 0}, {634, 13, 0}, {635, 13, 0}, {1809, 19, 0}, {1815, 19, 0}, {1905, 21, 0}, {2076, 13, 0},
            {2077, 13, 0}, {2078, 13, 0}};
    static final String[] DESCRIPTIONS = {"金系法杖", "木系爪刃", "水系长剑", "火系长枪", "土系大刀", "朴素的布衣",
            "结实的皮甲", "女子穿的布裙", "遮风挡雨的布帽", "女子戴的花帽", "求平安的护身符", "轻便的布鞋", "温润的玉佩", "恢复50点气血", "恢复30点法力",
            "村长托付的信物", "宠物穿的铠甲，带有镶嵌孔", "强化装备的宝石", "提高强化成功率、升华和雕琢的效果",
            "升华装备、雕琢饰品的材料", "把白色装备制作成蓝装", "为蓝装生成绿属性", "为鉴定过的饰品生成绿属性",
            "让宠物回到1级，遗忘天生技能", "镶嵌在绿色孔中", "镶嵌在蓝色孔中", "镶嵌在白色孔中", "回到四城之一",
            "飞到记录的地点", "宠物学习神速技能", "开启第四行囊的格子", "开启仓库的格子", "开启宠物仓库的格子"};
    /** Equipment slot of each category 1..12 (0 helmet, 1 armour, 2 amulet, 3 shoes, 4 weapon, 5..7 jewellery). */
    static final int[] SLOT_OF = {-1, 4, 4, 4, 4, 4, 1, 0, 2, 3, 5, 6, 7};
    /** Armour and helmets for women (item.dat locked = 1); the others of categories 6 and 7 are for men. */
    static final int[] FEMALE = {203, 213};
    /** Town return 1809, towns 0..3 (星寿村, 越亭郡, 丹阳城, 云州城): {map, x, y, facing}. */
    static final int[][] TOWNS = {{1, 9, 12, 8}, {2, 8, 10, 6}, {1, 11, 12, 8}, {2, 5, 10, 6}};
    static final int GEM = 610, CHARM = 611, HOLY = 612, BLACK = 615, GREEN_CRYSTAL = 622, NUWA = 630, TOWN = 1809,
            FLY = 1815, BAG_PLUS = 2076, STORE_PLUS = 2077, PET_PLUS = 2078;
    /** Split stones for the green, blue and white holes of pet armour. */
    static final int[] STONES = {633, 634, 635};
    static final int MAX_PLUS = 10, MAX_STACK = 20;

    /** One item in a bag or equipment slot. */
    static final class Item {
        int id;
        int stack = 1;
        int plus;
        int flags;          // bit 0 bound, bits 1-2 quality
        boolean locked;
        int grade;
        int level;
        int kind;           // faction of a weapon, else the category
        int timeLeft;       // durability, or the uses of a charm
        int[] bonus = new int[5];
        int green;
        int blue;
        int bonusBits;
        final List<int[]> attrs = new ArrayList<int[]>();    // {kind, value}; kind 0 = an empty hole

        Item(int id) {
            this.id = id;
            int c = category(id);
            kind = c;
            timeLeft = c < 13 || c == 22 ? 100 : 0;
            if (c == 14) {
                bonusBits = id == 301 ? 2 : 8;
                bonus[id == 301 ? 3 : 4] = id == 301 ? 50 : 30;
            } else if (c < 6) {
                bonus[0] = 10;
            } else if (c < 13 || c == 22) {
                bonus[1] = 5;
                bonus[c == 8 || c == 10 ? 4 : c == 9 || c == 22 ? 2 : 3] = 10;
                level = 1;
            }
        }

        Item attr(int kind, int value) {
            attrs.add(new int[] {kind, value});
            return this;
        }

        int quality() {
            return flags >> 1 & 3;
        }

        boolean stackable() {
            int c = category(id);
            return (c == 13 || c == 14) && id != BAG_PLUS && id != STORE_PLUS && id != PET_PLUS;
        }

        boolean stacksWith(Item o) {
            return o.id == id && stackable() && o.level == level
                    && (id != BLACK || o.attrs.get(0)[0] == attrs.get(0)[0] && o.attrs.get(0)[1] == attrs.get(0)[1]);
        }
    }

    /** A role's items. */
    static final class Bag {
        final Item[] bag = new Item[SLOTS];
        final Item[] worn = new Item[9];
        int tier = 1;                        // the third bag is open
        int bagSlots;                        // expansion slots on the fourth page, until bagUntil
        long bagUntil;
        int storeSlots;
        long storeUntil;
        int petSlots;
        long petUntil;
        boolean bagExpiryTold = true;
        String password = "";
        final int[][] points = new int[10][];    // flight charm: {map, x, y}
        int[] move;                              // where a charm takes the role: {map, x, y, facing}
    }

    private static final Random RANDOM = new Random();

    private ItemService() {
    }

    static int[] template(int id) {
        for (int[] t : TEMPLATES) {
            if (t[0] == id) {
                return t;
            }
        }
        return null;
    }

    static int category(int id) {
        int[] t = template(id);
        return t == null ? 0 : t[1];
    }

    /** The role's items; a new role gets its starter kit. */
    static synchronized Bag of(RoleData r) {
        if (r.items == null) {
            Bag b = new Bag();
            Item weapon = new Item(100 + r.faction);
            weapon.kind = r.faction;
            b.worn[4] = weapon;
            int[] kit = {r.female ? 203 : 201, r.female ? 213 : 211, 202, 301, 302, TOWN, FLY, GEM, CHARM, HOLY, BLACK, BLACK, GREEN_CRYSTAL, NUWA, 231,
                    241, 251, 631, BAG_PLUS, STORE_PLUS, PET_PLUS, 501, 633, 634, 635};
            for (int i = 0; i < kit.length; i++) {
                Item it = new Item(kit[i]);
                b.bag[i] = it;
                if (it.stackable() && kit[i] != BLACK && kit[i] < 630) {
                    it.stack = kit[i] < 610 ? 5 : 2;
                }
            }
            b.bag[5].timeLeft = 10;
            b.bag[6].timeLeft = 10;
            b.bag[8].level = 1;
            b.bag[10].attr(1, 8);
            b.bag[11].attr(4, 6);
            b.bag[14].flags = 2;
            b.bag[14].attr(7, 3);
            b.bag[15].flags = 2;
            b.bag[15].attr(5, 20);
            b.bag[16].kind = 22;
            b.bag[16].green = 1;
            b.bag[16].blue = 1;
            b.bag[16].attr(0, 0).attr(0, 0).attr(0, 0);
            b.bag[18].attr(6, 72);
            b.bag[19].attr(12, 72);
            b.bag[20].attr(2, 72);
            b.bag[22].attr(15, 2);
            b.bag[23].attr(10, 3);
            b.bag[24].attr(5, 20);
            r.items = b;
        }
        return r.items;
    }

    // ---- for the stand-in's other services (pets, shop, mail, rewards) ----

    static String lockPassword(RoleData r) {
        return of(r).password;
    }

    // ---- wire ----

    /** The item block after the item id (GameEngine.readItem). */
    static PacketOut block(PacketOut p, Item it) {
        p.u8(it.kind).i16(it.plus).u8(it.flags).u8(it.locked ? 1 : 0).u8(it.grade).u8(it.level).u8(0).i16(0);
        p.i32(it.timeLeft).i32(it.stack);
        for (int v : it.bonus) {
            p.i16(v);
        }
        p.u8(it.green).u8(it.blue).u8(it.bonusBits).u8(it.attrs.size());
        for (int[] a : it.attrs) {
            p.u8(a[0]).i16(a[1]);
        }
        return p.u8(0);
    }

    private static PacketOut slot(int type, int slot, Item it) {
        PacketOut p = new PacketOut(type).u8(slot).i16(it == null ? 0 : it.id);
        return it == null ? p : block(p, it);
    }

    private static int seconds(long until) {
        return (int) Math.max(0, (until - System.currentTimeMillis()) / 1000);
    }

    /** Save data #39-#42: bag tier, then {slots, seconds left} of the bag, warehouse and pet-slot expansions. */
    static void writeBagState(PacketOut p, RoleData r) {
        Bag b = of(r);
        synchronized (b) {
            expire(b);
            b.bagExpiryTold = true;
            p.u8(b.tier).i32(b.bagSlots).i32(seconds(b.bagUntil)).i32(b.storeSlots).i32(seconds(b.storeUntil));
            p.i32(b.petSlots).i32(seconds(b.petUntil));
        }
    }

    /** Save data #43-#44: the bag items and the equipment. */
    static void writeItems(PacketOut p, RoleData r) {
        Bag b = of(r);
        synchronized (b) {
            for (Item[] items : new Item[][] {b.bag, b.worn}) {
                int n = 0;
                for (Item it : items) {
                    n += it == null ? 0 : 1;
                }
                p.u8(n);
                for (int i = 0; i < items.length; i++) {
                    if (items[i] != null) {
                        block(p.u8(i).i16(items[i].id), items[i]);
                    }
                }
            }
        }
    }

    /** An expansion past its time loses its slots (told to the client once, push 192 key 40). */
    private static void expire(Bag b) {
        if (b.bagSlots > 0 && seconds(b.bagUntil) == 0) {
            b.bagSlots = 0;
            b.bagExpiryTold = false;
        }
        if (b.storeSlots > 0 && seconds(b.storeUntil) == 0) {
            b.storeSlots = 0;
        }
        if (b.petSlots > 0 && seconds(b.petUntil) == 0) {
            b.petSlots = 0;
        }
    }

    /** The bag slots in use: the open pages and the unexpired expansion slots. */
    static boolean usable(Bag b, int slot) {
        return slot >= 0 && slot < (b.tier + 2) * PAGE + b.bagSlots;
    }

    private static Item at(Bag b, int slot) {
        return slot >= 0 && slot < SLOTS ? b.bag[slot] : null;
    }

    /**
     * Puts count of a new item id into the role's bag (onto a stack of the same item first) and pushes the slots.
     * Returns false, changing nothing, when they do not fit. For the stand-in's other services (shop, mail, rewards).
     */
    static boolean give(Session s, RoleData r, int id, int count) throws IOException {
        Bag b = of(r);
        synchronized (b) {
            Item proto = new Item(id);
            int room = 0;
            for (int i = 0; i < SLOTS && usable(b, i); i++) {
                Item it = b.bag[i];
                room += it == null ? (proto.stackable() ? MAX_STACK : 1) : it.stacksWith(proto) ? MAX_STACK - it.stack : 0;
            }
            if (room < count) {
                return false;
            }
            for (int i = 0; i < SLOTS && count > 0; i++) {
                Item it = b.bag[i];
                if (usable(b, i) && (it == null || it.stacksWith(proto) && it.stack < MAX_STACK)) {
                    if (it == null) {
                        it = b.bag[i] = new Item(id);
                        it.stack = 0;
                    }
                    int n = Math.min(count, proto.stackable() ? MAX_STACK - it.stack : 1);
                    it.stack += n;
                    count -= n;
                    s.send(slot(BAG, i, it));
                }
            }
            return true;
        }
    }

    /** Takes n from the stack in the slot (the item goes with its last one) and pushes the slot. */
    private static void take(Session s, Bag b, int slot, int n) throws IOException {
        Item it = b.bag[slot];
        it.stack -= n;
        if (it.stack <= 0) {
            b.bag[slot] = null;
        }
        s.send(slot(BAG, slot, b.bag[slot]));
    }

    private static PacketOut result(int type, int sub, String refusal) {
        PacketOut p = new PacketOut(type);
        if (sub >= 0) {
            p.u8(sub);
        }
        return refusal == null ? p.u8(1) : p.u8(0).str(refusal);
    }

    // ---- requests ----

    /** The item requests, by type. */
    static void handle(Session s, RoleData r, WorldService world, int type, PacketIn in) throws IOException {
        if (r == null) {
            return;
        }
        Bag b = of(r);
        synchronized (b) {
            expire(b);
            if (!b.bagExpiryTold) {
                b.bagExpiryTold = true;
                s.send(new PacketOut(VALUE).u8(40).i32(0).i32(0));
            }
            switch (type) {
            case DROP_USE: onDropOrUse(s, r, b, in); break;
            case DETAIL: onDetail(s, b, in.u8(), in.u8()); break;
            case DESCRIPTION: onDescription(s, in.i16()); break;
            case EQUIP: onEquip(s, r, b, in.u8(), in.u8()); break;
            case MOVE: onMove(s, b, in.u8(), in.u8()); break;
            case LOCK: onLock(s, b, in); break;
            case RECOVER: onRecover(s, r, b, in.u8()); break;
            case POINTS: onPoints(s, b); break;
            case ENHANCE: case PREVIEW: onEnhance(s, b, type, (byte) in.u8(), (byte) in.u8(), (byte) in.u8(), in.u8()); break;
            case CRAFT: onCraft(s, b, (byte) in.u8(), new int[] {(byte) in.u8(), (byte) in.u8(), (byte) in.u8()}); break;
            case GREEN: case JEWEL_GREEN: onGreen(s, b, type, (byte) in.u8(), (byte) in.u8()); break;
            case SUBLIMATE: case CARVE: onRaise(s, b, type, (byte) in.u8(), in.i32(), (byte) in.u8(), (byte) in.u8(), in.u8()); break;
            case INLAY: onInlay(s, b, (byte) in.u8(), in.i32(), (byte) in.u8()); break;
            default: break;
            }
        }
        int[] m = b.move;
        if (m != null) {
            b.move = null;
            world.leave(s);
            r.mapId = m[0];
            r.tileX = m[1];
            r.tileY = m[2];
            r.facing = m[3];
            s.send(new PacketOut(183).i16(m[0]).u8(m[1]).u8(m[2]).u8(m[3]));
            world.enter(s, r);
        }
    }

    /** 16 [0][bag slot] / [1][equipment slot] -> [sub][slot][id][ItemBlock]. */
    private static void onDetail(Session s, Bag b, int sub, int slot) throws IOException {
        Item it = sub == 0 ? at(b, slot) : slot < 9 ? b.worn[slot] : null;
        if (it != null) {
            s.send(block(new PacketOut(DETAIL).u8(sub).u8(slot).i16(it.id), it));
        }
    }

    /** 17 [id] -> [id][text]. */
    private static void onDescription(Session s, int id) throws IOException {
        for (int i = 0; i < TEMPLATES.length; i++) {
            if (TEMPLATES[i][0] == id) {
                s.send(new PacketOut(DESCRIPTION).i16(id).str(DESCRIPTIONS[i]));
            }
        }
    }

    /** 15 [0] drop, [1] use, [2] flight charm: reply [cmd][slot][0][ok][message if refused]. */
    private static void onDropOrUse(Session s, RoleData r, Bag b, PacketIn in) throws IOException {
        int cmd = in.u8();
        int slot = in.u8();
        Item it = at(b, slot);
        String refusal = null;
        if (it == null) {
            refusal = "该物品不存在！";
        } else if (it.locked) {
            refusal = "请解锁后再进行此操作";
        } else if (cmd == 0) {
            int count = in.i32();
            if (category(it.id) == 17) {
                refusal = "任务品无法丢弃";
            } else {
                take(s, b, slot, Math.max(1, Math.min(count, it.stack)));
            }
        } else if (!usable(b, slot)) {
            refusal = "该行囊格已失效，不能使用！";
        } else if (cmd == 1) {
            in.u8();
            refusal = use(s, r, b, slot, it, in.u8(), in.i32());
        } else {
            in.u8();
            int mode = in.u8();
            int point = in.u8();
            refusal = it.id != FLY || point > 9 ? "该物品不能这样使用！" : mode == 1 ? record(b, r, point)
                    : b.points[point] == null ? "该位置尚未记录！" : null;
            if (refusal == null && mode == 0) {
                spend(s, b, slot, it);
                int[] p = b.points[point];
                b.move = new int[] {p[0], p[1], p[2], 8};
            }
        }
        PacketOut p = new PacketOut(DROP_USE).u8(cmd).u8(slot).u8(0);
        s.send(refusal == null ? p.u8(1) : p.u8(0).str(refusal));
    }

    private static String record(Bag b, RoleData r, int point) {
        b.points[point] = new int[] {r.mapId, r.tileX, r.tileY};
        return null;
    }

    /** One use of a charm (1809, 1815): it goes when its uses are spent. */
    private static void spend(Session s, Bag b, int slot, Item it) throws IOException {
        it.timeLeft--;
        if (it.timeLeft <= 0) {
            b.bag[slot] = null;
        }
        s.send(slot(BAG, slot, b.bag[slot]));
    }

    /** 15 [1]: uses count of the item (count is 1, or the stack for 全使); choice is the town of 1809. */
    private static String use(Session s, RoleData r, Bag b, int slot, Item it, int choice, int count) throws IOException {
        int c = category(it.id);
        if (c == 14) {
            boolean hp = it.bonus[3] > 0;
            if (hp ? r.hp >= r.maxHp : r.mp >= r.maxMp) {
                return hp ? "气血已满，无需使用。" : "法力已满，无需使用。";
            }
            int n = Math.max(1, Math.min(count, it.stack));
            heal(s, r, it, n);
            take(s, b, slot, n);
            return null;
        }
        if (it.id == TOWN && choice < TOWNS.length) {
            spend(s, b, slot, it);
            b.move = TOWNS[choice];
            return null;
        }
        if (it.id == BAG_PLUS || it.id == STORE_PLUS || it.id == PET_PLUS) {
            if (it.id == BAG_PLUS && b.tier < 1) {
                return "请先开启第三行囊！";
            }
            int n = it.attrs.get(0)[0];
            long until = System.currentTimeMillis() + it.attrs.get(0)[1] * 3600000L;
            if (it.id == BAG_PLUS) {
                b.bagSlots = n;
                b.bagUntil = until;
            } else if (it.id == STORE_PLUS) {
                b.storeSlots = n;
                b.storeUntil = until;
            } else {
                b.petSlots = n;
                b.petUntil = until;
            }
            take(s, b, slot, 1);
            int key = it.id == BAG_PLUS ? 40 : it.id == STORE_PLUS ? 41 : 42;
            s.send(new PacketOut(VALUE).u8(key).i32(n).i32(seconds(until)));
            return null;
        }
        return c == 17 ? "任务物品需交给任务人物。" : "该物品不能直接使用！";
    }

    /** Potion effect: HP by bonus 4 (气血), MP by bonus 5 (法力), n times; pushes the new value (192 key 13 / 15). */
    private static void heal(Session s, RoleData r, Item it, int n) throws IOException {
        if (it.bonus[3] > 0) {
            r.hp = Math.min(r.maxHp, r.hp + it.bonus[3] * n);
            s.send(new PacketOut(VALUE).u8(13).i32(r.hp));
        } else {
            r.mp = Math.min(r.maxMp, r.mp + it.bonus[4] * n);
            s.send(new PacketOut(VALUE).u8(15).i32(r.mp));
        }
    }

    /** 27 [0 HP | 1 MP]: potions from the bag, one after another, until full or none left; else a notice (198). */
    private static void onRecover(Session s, RoleData r, Bag b, int kind) throws IOException {
        boolean hp = kind == 0;
        boolean found = false;
        boolean used = false;
        for (int i = 0; i < SLOTS; i++) {
            Item it = b.bag[i];
            if (it != null && usable(b, i) && !it.locked && category(it.id) == 14 && it.bonus[hp ? 3 : 4] > 0) {
                found = true;
                if (hp ? r.hp < r.maxHp : r.mp < r.maxMp) {
                    heal(s, r, it, 1);
                    take(s, b, i--, 1);
                    used = true;
                }
            }
        }
        if (!used) {
            s.send(new PacketOut(NOTICE).str(!found ? (hp ? "背包里没有补充气血的药品！" : "背包里没有补充法力的药品！")
                    : hp ? "气血已满。" : "法力已满。"));
        }
    }

    /** 28 -> [10]{map i16 (0 empty), x, y}: the flight charm's points. */
    private static void onPoints(Session s, Bag b) throws IOException {
        PacketOut p = new PacketOut(POINTS).u8(10);
        for (int[] pt : b.points) {
            p.i16(pt == null ? 0 : pt[0]).u8(pt == null ? 0 : pt[1]).u8(pt == null ? 0 : pt[2]);
        }
        s.send(p);
    }

    /** 20 [0][bag slot] equips (the worn one comes back to that slot), [1][equipment slot] takes off. */
    private static void onEquip(Session s, RoleData r, Bag b, int sub, int slot) throws IOException {
        String refusal = null;
        if (sub == 0) {
            Item it = at(b, slot);
            int c = it == null ? 0 : category(it.id);
            if (it == null || c < 1 || c > 12) {
                refusal = "该物品不能装备！";
            } else if (!usable(b, slot)) {
                refusal = "该行囊格已失效，不能操作！";
            } else if (r.level < template(it.id)[2]) {
                refusal = "等级不足，无法装备！";
            } else if (c <= 5 && it.kind != r.faction) {
                refusal = "门派不符，无法装备！";
            } else if ((c == 6 || c == 7) && r.female != (it.id == FEMALE[0] || it.id == FEMALE[1])) {
                refusal = "性别不符，无法装备！";
            } else {
                int w = SLOT_OF[c];
                b.bag[slot] = b.worn[w];
                b.worn[w] = it;
                s.send(slot(WORN, w, it));
                s.send(slot(BAG, slot, b.bag[slot]));
            }
        } else {
            int free = -1;
            for (int i = SLOTS - 1; i >= 0; i--) {
                free = b.bag[i] == null && usable(b, i) ? i : free;
            }
            if (slot > 8 || b.worn[slot] == null) {
                refusal = "该位置没有装备！";
            } else if (free < 0) {
                refusal = "背包已满，无法卸下！";
            } else {
                b.bag[free] = b.worn[slot];
                b.worn[slot] = null;
                s.send(slot(WORN, slot, null));
                s.send(slot(BAG, free, b.bag[free]));
            }
        }
        if (refusal == null) {
            BattleService.sendStats(s, r);
        }
        s.send(result(EQUIP, sub, refusal));
    }

    /** 22 [from][to]: onto a stack of the same item as far as it takes (the bag's sort does the same), else swaps. */
    private static void onMove(Session s, Bag b, int from, int to) throws IOException {
        Item a = at(b, from);
        if (a == null || to >= SLOTS || from == to) {
            return;
        }
        if (!usable(b, to)) {
            s.send(new PacketOut(NOTICE).str("该行囊格已失效，不能操作！"));
            return;
        }
        Item o = b.bag[to];
        if (o != null && o.stacksWith(a) && o.stack < MAX_STACK) {
            int n = Math.min(a.stack, MAX_STACK - o.stack);
            o.stack += n;
            a.stack -= n;
            b.bag[from] = a.stack > 0 ? a : null;
        } else {
            b.bag[from] = o;
            b.bag[to] = a;
        }
        s.send(slot(BAG, from, b.bag[from]));
        s.send(slot(BAG, to, b.bag[to]));
    }

    /** 23 [0] bind, [1] lock, [2][pwd] unlock, [3][pwd][confirm] sets the password -> [sub][ok][message]. */
    private static void onLock(Session s, Bag b, PacketIn in) throws IOException {
        int sub = in.u8();
        if (sub == 3) {
            String pwd = in.str();
            String confirm = in.str();
            String refusal = b.password.length() > 0 ? "您已设置过安全锁密码！" : !pwd.equals(confirm) ? "两次输入的密码不一致！"
                    : !pwd.matches("[0-9A-Za-z]{4,16}") ? "密码须为4-16个数字或英文字母！" : null;
            if (refusal == null) {
                b.password = pwd;
                s.send(new PacketOut(LOCK).u8(3).u8(1).str(pwd));
            } else {
                s.send(result(LOCK, 3, refusal));
            }
            return;
        }
        int slot = in.u8();
        Item it = at(b, slot);
        String refusal = null;
        if (it == null) {
            refusal = "该物品不存在！";
        } else if (sub == 0) {
            it.flags |= 1;
        } else if (b.password.length() == 0) {
            refusal = "您还未设置安全锁密码！";
        } else if (sub == 1) {
            it.locked = true;
        } else if (!in.str().equals(b.password)) {
            refusal = "您输入的安全锁密码有误！";
        } else {
            it.locked = false;
        }
        if (it != null) {
            s.send(slot(BAG, slot, it));
        }
        s.send(result(LOCK, sub, refusal));
    }

    // ---- the forge ----

    /** A bag item of one of the ids, not safety-locked, or null. */
    private static Item material(Bag b, int slot, int... ids) {
        Item it = at(b, slot);
        if (it == null || it.locked || !usable(b, slot)) {
            return null;
        }
        for (int id : ids) {
            if (it.id == id) {
                return it;
            }
        }
        return null;
    }

    /** Forge rule for enhancing: 100% at +0, 15 points less per level, 5 more per charm level and charm. */
    static int rate(int plus, int charmLevel, int charms) {
        return Math.max(0, Math.min(100, 100 - 15 * plus + 5 * charmLevel * charms));
    }

    /** 64 preview -> [rate][before i16][after i16]; 63 enhance -> [ok][message]: +1 and 5 attack or 3 defence. */
    private static void onEnhance(Session s, Bag b, int type, int gear, int gem, int charm, int charms) throws IOException {
        Item it = at(b, gear);
        int c = it == null ? 0 : category(it.id);
        boolean weapon = it != null && it.kind < 6;
        Item g = material(b, gem, GEM);
        Item m = charm < 0 ? null : material(b, charm, CHARM);
        int n = m == null ? 0 : Math.min(charms, m.stack);
        String refusal = it == null || c >= 10 && c != 22 ? "请放入可以强化的装备！" : it.locked ? "装备已加锁！"
                : it.plus >= MAX_PLUS ? "装备已强化到最高等级！" : g == null ? "请放入强化宝石！" : null;
        int rate = refusal == null ? rate(it.plus, m == null ? 0 : Math.max(1, m.level), n) : 0;
        int before = it == null ? 0 : it.bonus[weapon ? 0 : 1];
        if (type == PREVIEW) {
            s.send(new PacketOut(PREVIEW).u8(rate).i16(before).i16(refusal == null ? before + (weapon ? 5 : 3) : before));
            return;
        }
        if (refusal == null) {
            take(s, b, gem, 1);
            if (n > 0) {
                take(s, b, charm, n);
            }
            if (RANDOM.nextInt(100) < rate) {
                it.plus++;
                it.bonus[weapon ? 0 : 1] += weapon ? 5 : 3;
                s.send(slot(BAG, gear, it));
            } else {
                refusal = "强化失败，强化宝石已消耗。";
            }
        }
        s.send(result(ENHANCE, -1, refusal));
    }

    /** 65: a white equipment and 1-3 black crystals fitting it (weapon or armour attribute) -> a blue one with them. */
    private static void onCraft(Session s, Bag b, int gear, int[] crystals) throws IOException {
        Item it = at(b, gear);
        String refusal = it == null || category(it.id) >= 10 ? "请放入白色装备！" : it.locked ? "装备已加锁！"
                : it.quality() != 0 ? "只有白色装备才能制作蓝装！" : null;
        List<Item> used = new ArrayList<Item>();
        for (int slot : crystals) {
            Item k = slot < 0 || refusal != null ? null : material(b, slot, BLACK);
            if (k != null) {
                int a = k.attrs.get(0)[0];
                boolean weaponAttr = a <= 3 || a >= 15 && a <= 17;
                refusal = weaponAttr != it.kind < 6 ? "黑水晶的属性不适合这件装备！" : refusal;
                used.add(k);
            }
        }
        refusal = refusal == null && used.isEmpty() ? "请放入1~3颗黑水晶！" : refusal;
        if (refusal == null) {
            for (int i = 0; i < crystals.length; i++) {
                Item k = at(b, crystals[i]);
                if (k != null && k.id == BLACK) {
                    it.attr(k.attrs.get(0)[0], k.attrs.get(0)[1]);
                    take(s, b, crystals[i], 1);
                }
            }
            it.flags |= 2;
            it.grade = Math.max(it.grade, 3);
            s.send(slot(BAG, gear, it));
        }
        s.send(result(CRAFT, -1, refusal));
    }

    /** 66 (blue or green equipment, green crystal) / 71 (identified jewellery, 女娲石): 1-3 new green attributes. */
    private static void onGreen(Session s, Bag b, int type, int gear, int stone) throws IOException {
        Item it = at(b, gear);
        int c = it == null ? 0 : category(it.id);
        boolean jewel = type == JEWEL_GREEN;
        Item m = material(b, stone, jewel ? NUWA : GREEN_CRYSTAL);
        String refusal = it == null || (jewel ? c < 10 || c > 12 : c >= 10) ? (jewel ? "请放入可以镶嵌的饰品！" : "请放入蓝装！")
                : it.locked ? "装备已加锁！" : it.quality() == 0 ? (jewel ? "只有鉴定过的首饰才可能镶嵌" : "只有蓝装才可以做绿装")
                : m == null ? (jewel ? "请放入女娲石！" : "请放入绿水晶！") : null;
        if (refusal == null) {
            for (int i = it.attrs.size() - 1; i >= 0; i--) {
                if (it.attrs.get(i)[0] >= 15) {
                    it.attrs.remove(i);
                }
            }
            for (int n = 1 + RANDOM.nextInt(3); n > 0; n--) {
                it.attr(15 + RANDOM.nextInt(6), 1 + RANDOM.nextInt(5));
            }
            it.flags = it.flags & 1 | 4;
            take(s, b, stone, 1);
            s.send(slot(BAG, gear, it));
        }
        s.send(result(type, -1, refusal));
    }

    /** 67 sublimate (blue/green equipment) / 68 carve (jewellery): the chosen attribute + 1 + charm level x charms. */
    private static void onRaise(Session s, Bag b, int type, int gear, int attr, int crystal, int charm, int charms)
            throws IOException {
        Item it = at(b, gear);
        int c = it == null ? 0 : category(it.id);
        boolean jewel = type == CARVE;
        Item h = material(b, crystal, HOLY);
        Item m = charm < 0 ? null : material(b, charm, CHARM);
        int n = m == null ? 0 : Math.min(charms, m.stack);
        String refusal = it == null || (jewel ? c < 10 || c > 12 : c >= 10) || it.quality() == 0
                ? (jewel ? "请放入可以雕琢的饰品！" : "请放入可以升华的装备！") : it.locked ? "装备已加锁！"
                : attr < 0 || attr >= it.attrs.size() ? "请选择要提升的属性！" : h == null ? "请放入圣水晶！" : null;
        if (refusal == null) {
            it.attrs.get(attr)[1] += 1 + n * Math.max(1, m == null ? 0 : m.level);
            take(s, b, crystal, 1);
            if (n > 0) {
                take(s, b, charm, n);
            }
            s.send(slot(BAG, gear, it));
        }
        s.send(result(type, -1, refusal));
    }

    /** 116 [gear][hole: group x 3 + index; groups green, blue, white][stone]: the stone's attribute into the hole. */
    private static void onInlay(Session s, Bag b, int gear, int hole, int stone) throws IOException {
        Item it = at(b, gear);
        Item st = material(b, stone, STONES);
        int group = hole / 3;
        int i = group == 0 ? hole : group == 1 ? it == null ? -1 : it.green + hole % 3
                : it == null ? -1 : it.green + it.blue + hole % 3;
        String refusal = it == null || it.kind != 22 ? "请放入可以镶嵌的装备！" : it.locked ? "装备已加锁！"
                : i < 0 || i >= it.attrs.size() || it.attrs.get(i)[0] != 0 ? "请选择一个未镶嵌的孔来镶嵌。"
                : st == null ? "请选择一颗拆分石。" : st.id != STONES[Math.min(group, 2)] ? "该宝石不能镶嵌在这个孔中！" : null;
        if (refusal == null) {
            it.attrs.set(i, new int[] {st.attrs.get(0)[0], st.attrs.get(0)[1]});
            take(s, b, stone, 1);
            s.send(slot(BAG, gear, it));
        }
        s.send(result(INLAY, -1, refusal));
    }
}
