import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Shops and trade in the stand-in: the NPC shops' goods (reply 7 [1], purchase 10), the mall (29, 30) with each role's
 * two mall balances, prepaid cards (31), the roles' stalls (48-52) and the trade between two roles (53, with 19 [1] and
 * 69 for the offered items and pets). Bags are ItemService's, pets PetService's, silver is RoleData.gold; the roles in
 * the world are SocialService's. A stand-in player stocks its stall from its bag, and in a trade this service plays
 * its side: it offers its first item that may be traded and some silver, and confirms and completes after the player.
 * Billing is outside the project: a card is answered unpaid unless a test sets paid, and nothing else credits 通宝.
 */
final class ShopService {
    static final int NPC_BUY = 10, DETAIL = 19, MALL = 29, MALL_BUY = 30, PAY = 31, UNLIST = 48, LIST = 49, STALL = 50,
            STALL_BUY = 51, STALL_ITEM = 52, TRADE = 53, PET_DETAIL = 69;
    static final int VALUE = 192, PET_DATA = 195, STALL_SLOT = 199, NOTICE = 198, GOLD = 25, TONGBAO = 26, MOBAO = 27;
    /** NPC goods: {npc id, item id, price in silver}. */
    static final int[][] GOODS = {{2, 301, 10}, {2, 302, 10}, {2, 201, 50}, {2, 211, 40}, {2, 231, 40}, {2, 101, 80},
            {2, 102, 80}, {2, 103, 80}, {2, 104, 80}, {2, 105, 80}};
    /** Mall entries: {entry id, item id, price (通宝 or 魔宝), tab 1..4}. */
    static final int[][] MALL_GOODS = {{1, 301, 5, 1}, {2, 302, 5, 1}, {3, 202, 200, 2}, {4, 211, 60, 2},
            {5, 221, 400, 3}, {6, 241, 300, 3}, {7, 610, 50, 4}, {8, 611, 80, 4}};
    /** A stand-in player's first wares: {bag slot of its starting kit (202 armour, 301 potions), price}. */
    static final int[][] STOCK = {{2, 120}, {3, 30}};
    static final int OFFER_SILVER = 50, MAX_COUNT = 20, MAX_PRICE = 100000000, STALL_SLOTS = 6, CARD_TONGBAO = 100;
    static final String NO_SILVER = "银子不足。", BAG_FULL = "包裹已满。", NOT_SOLD = "这里没有这件商品。",
            BOUND = "该物品已绑定，无法交易。", LOCKED = "该物品已加锁，无法交易。", PET_BOUND = "该宠物已绑定，无法交易。",
            PET_LOCKED = "该宠物已加锁，无法交易。", PET_BUSY = "出战或乘骑中的宠物不能交易。", NO_ITEM = "没有这件物品。",
            STALL_FULL = "店铺已满。", BAD_PRICE = "请设定出售价格。", PET_FULL = "宠物栏已满。", OFFLINE = "对方不在线。",
            SELF = "不能和自己交易。", BUSY = "对方正在交易中。", SOLD = "该商品已售出。", CANCELLED = "交易已取消。",
            NOT_READY = "双方都确认交易后才能完成交易。", CHANGED = "交易内容已改变，请双方重新确认。", PAID = "充值成功，获得通宝：";

    /** Billing answer for the next cards: true only when a test says the card was paid. */
    static volatile boolean paid;

    /** One stall slot: an item or a pet, its price, and the serial the buyer names. */
    static final class Ware {
        final ItemService.Item item;
        final PetService.PetData pet;
        final int price;
        final int serial;

        Ware(ItemService.Item item, PetService.PetData pet, int price) {
            this.item = item;
            this.pet = pet;
            this.price = price;
            this.serial = nextSerial++;
        }
    }

    /** A trade between two roles; side 0 asked for it. A side without a session is played by this service. */
    static final class Trade {
        final RoleData[] role = new RoleData[2];
        final Session[] session = new Session[2];
        final int[][][] offer = new int[2][3][];    // {type 0 item / 1 pet, bag slot or pet index, count}
        final int[] money = new int[2];
        final boolean[] ready = new boolean[2];
        final boolean[] done = new boolean[2];
    }

    private static final Map<Integer, Ware[]> stalls = new HashMap<Integer, Ware[]>();
    private static final Map<Integer, Trade> trades = new HashMap<Integer, Trade>();
    private static int nextSerial = 1;

    private ShopService() {
    }

    private static Ware[] stall(RoleData r) {
        Ware[] w = stalls.get(r.id);
        if (w == null) {
            w = new Ware[STALL_SLOTS];
            stalls.put(r.id, w);
        }
        return w;
    }

    /** A stand-in player's stall, stocked from its bag when first looked at: its armour and its potions. */
    private static Ware[] standInStall(RoleData r) {
        boolean first = !stalls.containsKey(r.id);
        Ware[] w = stall(r);
        ItemService.Item[] bag = ItemService.of(r).bag;
        for (int i = 0; first && i < STOCK.length; i++) {
            if (bag[STOCK[i][0]] != null) {
                w[i] = new Ware(bag[STOCK[i][0]], null, STOCK[i][1]);
                bag[STOCK[i][0]] = null;
            }
        }
        return w;
    }

    private static void send(Session s, PacketOut p) throws IOException {
        if (s != null) {
            s.send(p);
        }
    }

    private static void value(Session s, int key, int v) throws IOException {
        send(s, new PacketOut(VALUE).u8(key).i32(v));
    }

    /** The session ended: its trade is cancelled for the other side. */
    static synchronized void leave(Session s) {
        for (Trade t : new java.util.ArrayList<Trade>(trades.values())) {
            for (int i = 0; i < 2; i++) {
                if (t.session[i] == s) {
                    t.session[i] = null;
                    try {
                        end(t, 5, CANCELLED);
                    } catch (IOException ignored) {
                    }
                }
            }
        }
    }

    // ---- save data ----

    /** Save data #48: the role's stall {slot, id, type, count, price} (Role.setEffectSlot's order). */
    static synchronized void writeStall(PacketOut p, RoleData r) {
        Ware[] w = stall(r);
        int n = 0;
        for (Ware x : w) {
            n += x == null ? 0 : 1;
        }
        p.u8(n);
        for (int i = 0; i < w.length; i++) {
            if (w[i] != null) {
                p.u8(i).i32(id(w[i])).u8(w[i].item == null ? 1 : 0).i32(count(w[i])).i32(w[i].price);
            }
        }
    }

    private static int id(Ware w) {
        return w.item != null ? w.item.id : w.pet.kind;
    }

    private static int count(Ware w) {
        return w.item != null ? w.item.stack : 1;
    }

    // ---- requests ----

    /**
     * The requests of this service, by type. The other role a request names, and its session, are looked up before
     * this service's lock is taken (this service calls no other while it holds the lock).
     */
    static void handle(Session s, RoleData r, StandInServer server, int type, PacketIn in) throws IOException {
        int sub = type == TRADE || type == DETAIL ? in.u8() : -1;
        int id = type == STALL || type == STALL_BUY || type == TRADE && sub == 0 ? in.i32() : 0;
        SocialService.Person p = id == 0 ? null : server.social.online(id);
        RoleData o = p == null ? null : p.role;
        Session os = p == null ? null : p.session;
        if (r != null) {
            synchronized (ShopService.class) {
                handle(s, r, o, os, type, sub, in);
            }
        }
    }

    private static void handle(Session s, RoleData r, RoleData o, Session os, int type, int sub, PacketIn in)
            throws IOException {
        switch (type) {
        case NPC_BUY: npcBuy(s, r, in.i16(), in.i16(), in.i32()); break;
        case MALL: mall(s); break;
        case MALL_BUY: mallBuy(s, r, in.i32(), in.i32(), in.u8()); break;
        case PAY: pay(s, r, in.u8(), in.str(), in.str(), in.i32()); break;
        case LIST: list(s, r, in.u8(), in.u8(), in.i32(), in.i32()); break;
        case UNLIST: unlist(s, r, in.u8()); break;
        case STALL: view(s, r, o, os); break;
        case STALL_BUY: buy(s, r, o, os, in.u8(), in.i32()); break;
        case TRADE: trade(s, r, o, os, sub, in); break;
        case DETAIL: if (sub == 1) { offeredItem(s, r, in.i32(), in.u8()); } break;
        case PET_DETAIL: offeredPet(s, r, in.i32(), (byte) in.u8()); break;
        default: break;
        }
    }

    /** 17 [id][text]: the goods' descriptions go with the mall's listing (it shows the selected one's). */
    private static void describe(Session s, int id) throws IOException {
        for (int i = 0; i < ItemService.TEMPLATES.length; i++) {
            if (ItemService.TEMPLATES[i][0] == id) {
                s.send(new PacketOut(ItemService.DESCRIPTION).i16(id).str(ItemService.DESCRIPTIONS[i]));
            }
        }
    }

    /** The NPC's shop: 7 [1][npc][n]{item id, price, ItemBlock}. */
    static synchronized void npcShop(Session s, int npc) throws IOException {
        int n = 0;
        for (int[] g : GOODS) {
            n += g[0] == npc ? 1 : 0;
        }
        PacketOut p = new PacketOut(WorldService.TALK).u8(1).i16(npc).u8(n);
        for (int[] g : GOODS) {
            if (g[0] == npc) {
                ItemService.block(p.i16(g[1]).i32(g[2]), new ItemService.Item(g[1]));
            }
        }
        s.send(p);
    }

    /** 10 [npc][item][count]: the price in silver, the goods into the bag -> 10 [ok][message]. */
    private static void npcBuy(Session s, RoleData r, int npc, int item, int count) throws IOException {
        int[] g = null;
        for (int[] x : GOODS) {
            g = x[0] == npc && x[1] == item ? x : g;
        }
        String refusal = g == null || count < 1 || count > MAX_COUNT ? NOT_SOLD : r.gold < g[2] * count ? NO_SILVER
                : !ItemService.give(s, r, item, count) ? BAG_FULL : null;
        if (refusal == null) {
            r.gold -= g[2] * count;
            value(s, GOLD, r.gold);
        }
        s.send(result(NPC_BUY, refusal));
    }

    private static PacketOut result(int type, String refusal) {
        return refusal == null ? new PacketOut(type).u8(1) : new PacketOut(type).u8(0).str(refusal);
    }

    /** 29 -> the descriptions, then [n]{entry, item id, 0, ItemBlock, price, tab}. */
    private static void mall(Session s) throws IOException {
        PacketOut p = new PacketOut(MALL).u8(MALL_GOODS.length);
        for (int[] m : MALL_GOODS) {
            describe(s, m[1]);
            ItemService.block(p.u8(m[0]).i16(m[1]).u8(0), new ItemService.Item(m[1])).i32(m[2]).u8(m[3]);
        }
        s.send(p);
    }

    /** 30 [entry][count][currency 0 通宝 / 1 魔宝] -> [ok]: the balance pays, the goods go into the bag. */
    private static void mallBuy(Session s, RoleData r, int entry, int count, int currency) throws IOException {
        int[] m = null;
        for (int[] x : MALL_GOODS) {
            m = x[0] == entry ? x : m;
        }
        int cost = m == null ? 0 : m[2] * count;
        int balance = currency == 0 ? r.tongbao : r.mobao;
        boolean ok = m != null && count >= 1 && count <= MAX_COUNT && balance >= cost && ItemService.give(s, r, m[1], count);
        if (ok && currency == 0) {
            r.tongbao -= cost;
            value(s, TONGBAO, r.tongbao);
        } else if (ok) {
            r.mobao -= cost;
            value(s, MOBAO, r.mobao);
        }
        s.send(new PacketOut(MALL_BUY).u8(ok ? 1 : 0));
    }

    /** 31 [channel][card][password][yuan] -> [1] submitted (the 通宝 follow) or [0] failed, as billing answers. */
    private static void pay(Session s, RoleData r, int channel, String card, String password, int yuan) throws IOException {
        boolean ok = paid && yuan > 0 && card.length() > 0 && password.length() > 0;
        s.send(new PacketOut(PAY).u8(ok ? 1 : 0));
        if (ok) {
            r.tongbao += yuan * CARD_TONGBAO;
            value(s, TONGBAO, r.tongbao);
            s.send(new PacketOut(NOTICE).str(PAID + yuan * CARD_TONGBAO));
        }
    }

    // ---- stalls ----

    /** Why an item may not leave its owner (bound, locked), or null. */
    private static String itemRefusal(ItemService.Item it, int count) {
        return it == null || count < 1 || count > it.stack ? NO_ITEM : (it.flags & 1) != 0 ? BOUND : it.locked ? LOCKED : null;
    }

    private static String petRefusal(PetService.PetData pet) {
        return pet == null ? NO_ITEM : (pet.flags & 4) != 0 ? PET_BOUND : pet.locked ? PET_LOCKED
                : (pet.flags & 10) != 0 ? PET_BUSY : null;
    }

    private static PetService.PetData pet(RoleData r, int index) {
        java.util.List<PetService.PetData> pets = PetService.of(r).pets;
        return index >= 0 && index < pets.size() ? pets.get(index) : null;
    }

    /** Takes the pet out of the role's list (the client closes the gap itself). */
    private static void takePet(Session s, RoleData r, PetService.PetData pet) throws IOException {
        int i = PetService.of(r).pets.indexOf(pet);
        PetService.of(r).pets.remove(i);
        send(s, new PacketOut(PET_DATA).u8(i).i16(0));
    }

    private static boolean petRoom(RoleData r, int n) {
        return PetService.of(r).pets.size() + n <= Math.min(8, 3 + r.level / 10);
    }

    private static int freeSlots(RoleData r) {
        ItemService.Bag b = ItemService.of(r);
        int n = 0;
        for (int i = 0; i < ItemService.SLOTS; i++) {
            n += b.bag[i] == null && ItemService.usable(b, i) ? 1 : 0;
        }
        return n;
    }

    private static PacketOut bagPush(int slot, ItemService.Item it) {
        PacketOut p = new PacketOut(ItemService.BAG).u8(slot).i16(it == null ? 0 : it.id);
        return it == null ? p : ItemService.block(p, it);
    }

    /** Puts the item with its stats into the first free bag slot and pushes it; false when the bag is full. */
    static boolean put(Session s, RoleData r, ItemService.Item it) throws IOException {
        ItemService.Bag b = ItemService.of(r);
        for (int i = 0; i < ItemService.SLOTS; i++) {
            if (b.bag[i] == null && ItemService.usable(b, i)) {
                b.bag[i] = it;
                send(s, bagPush(i, it));
                return true;
            }
        }
        return false;
    }

    /** Takes count from the bag slot's stack (all of it: the item itself), pushes the slot, returns what it took. */
    private static ItemService.Item take(Session s, RoleData r, int slot, int count) throws IOException {
        ItemService.Item[] bag = ItemService.of(r).bag;
        ItemService.Item it = bag[slot];
        if (count < it.stack) {
            it.stack -= count;
            it = new ItemService.Item(it.id);
            it.stack = count;
            it.level = bag[slot].level;
            it.attrs.addAll(bag[slot].attrs);
        } else {
            bag[slot] = null;
        }
        send(s, bagPush(slot, bag[slot]));
        return it;
    }

    /** Gives the pet to the role; false when it has no free pet slot. */
    private static boolean putPet(Session s, RoleData r, PetService.PetData pet) throws IOException {
        pet.flags &= ~3;
        if (s != null) {
            return PetService.givePet(s, r, PetService.of(r), pet);
        }
        return petRoom(r, 1) && PetService.of(r).pets.add(pet);
    }

    private static PacketOut slotPush(int slot, Ware w) {
        PacketOut p = new PacketOut(STALL_SLOT).u8(slot);
        return w == null ? p.u8(-1).i32(0).i32(0).i32(0) : p.u8(w.item == null ? 1 : 0).i32(id(w)).i32(count(w)).i32(w.price);
    }

    /** 49 [type 0 item / 1 pet][bag slot or pet][count][price] -> [ok][message]; the slot via 199. */
    private static void list(Session s, RoleData r, int type, int index, int count, int price) throws IOException {
        Ware[] w = stall(r);
        int free = 0;
        while (free < STALL_SLOTS && w[free] != null) {
            free++;
        }
        ItemService.Item it = type == 0 && index < ItemService.SLOTS ? ItemService.of(r).bag[index] : null;
        PetService.PetData pet = type == 1 ? pet(r, index) : null;
        count = Math.max(count, 1);
        String refusal = free == STALL_SLOTS ? STALL_FULL : price < 1 || price > MAX_PRICE ? BAD_PRICE
                : type == 0 ? itemRefusal(it, count) : petRefusal(pet);
        if (refusal == null && type == 0) {
            w[free] = new Ware(take(s, r, index, count), null, price);
        } else if (refusal == null) {
            takePet(s, r, pet);
            w[free] = new Ware(null, pet, price);
        }
        if (refusal == null) {
            s.send(slotPush(free, w[free]));
        }
        s.send(result(LIST, refusal));
    }

    /** 48 [slot]: back into the bag or the pet list -> [code][slot][message]. */
    private static void unlist(Session s, RoleData r, int slot) throws IOException {
        Ware[] w = stall(r);
        Ware x = slot < STALL_SLOTS ? w[slot] : null;
        String refusal = x == null ? NO_ITEM : x.item != null ? (put(s, r, x.item) ? null : BAG_FULL)
                : putPet(s, r, x.pet) ? null : PET_FULL;
        if (refusal == null) {
            w[slot] = null;
            s.send(slotPush(slot, null));
        }
        s.send(new PacketOut(UNLIST).u8(refusal == null ? 1 : 0).u8(slot).str(refusal == null ? "" : refusal));
    }

    /** 50 [role] -> [role id, 0 = offline][name][n]{slot, id, type, count, price, serial}[official 0]. */
    private static void view(Session s, RoleData me, RoleData o, Session os) throws IOException {
        if (o == null) {
            s.send(new PacketOut(STALL).i32(0));
            return;
        }
        Ware[] w = os == null ? standInStall(o) : stall(o);
        int n = 0;
        for (Ware x : w) {
            n += x == null ? 0 : 1;
        }
        PacketOut p = new PacketOut(STALL).i32(o.id).str(o.name).u8(n);
        for (int i = 0; i < w.length; i++) {
            if (w[i] != null) {
                p.u8(i).i16(id(w[i])).u8(w[i].item == null ? 1 : 0).u8(count(w[i])).i32(w[i].price).i32(w[i].serial);
            }
        }
        s.send(p.u8(0));
    }

    /** 51 [seller][slot][serial]: silver from buyer to seller, the ware to the buyer -> [code][slot][message]. */
    private static void buy(Session s, RoleData r, RoleData seller, Session ss, int slot, int serial) throws IOException {
        Ware x = seller == null || slot >= STALL_SLOTS ? null : stall(seller)[slot];
        String refusal = x == null || x.serial != serial ? SOLD : seller == r ? NOT_SOLD : r.gold < x.price ? NO_SILVER
                : x.item != null ? (put(s, r, x.item) ? null : BAG_FULL) : putPet(s, r, x.pet) ? null : PET_FULL;
        if (refusal == null) {
            stall(seller)[slot] = null;
            r.gold -= x.price;
            seller.gold += x.price;
            value(s, GOLD, r.gold);
            send(ss, slotPush(slot, null));
            value(ss, GOLD, seller.gold);
        }
        s.send(new PacketOut(STALL_BUY).u8(refusal == null ? 1 : 0).u8(slot).str(refusal == null ? "" : refusal));
    }

    /** 52 [0][owner][slot]: a stall item's details -> [0][owner][slot][item id][ItemBlock]. */
    static void stallItem(Session s, StandInServer server, int owner, int slot) throws IOException {
        SocialService.Person p = server.social.online(owner);
        RoleData o = p == null ? null : p.role;
        Ware x;
        synchronized (ShopService.class) {
            Ware[] w = o == null ? null : stalls.get(o.id);
            x = w == null || slot < 0 || slot >= STALL_SLOTS ? null : w[slot];
        }
        if (x != null && x.item != null) {
            s.send(ItemService.block(new PacketOut(STALL_ITEM).u8(0).i32(owner).i32(slot).i16(x.item.id), x.item));
        }
    }

    // ---- trade ----

    /** 53 [0][partner] ask, [1][tslot][type][slot][count] offer, [2][money], [3] confirm, [4] complete, [5] cancel. */
    private static void trade(Session s, RoleData r, RoleData o, Session os, int sub, PacketIn in) throws IOException {
        Trade t = trades.get(r.id);
        if (sub == 0) {
            if (t != null) {
                end(t, 5, CANCELLED);
            }
            String refusal = o == null ? OFFLINE : o == r ? SELF
                    : trades.containsKey(o.id) ? BUSY : null;
            if (refusal != null) {
                s.send(new PacketOut(TRADE).u8(5).str(refusal));
                return;
            }
            t = new Trade();
            t.role[0] = r;
            t.role[1] = o;
            t.session[0] = s;
            t.session[1] = os;
            trades.put(r.id, t);
            trades.put(o.id, t);
            s.send(new PacketOut(TRADE).u8(0).i32(o.id).str(o.name));
            send(os, new PacketOut(TRADE).u8(0).i32(r.id).str(r.name));
            if (os == null) {
                standInOffers(t);
            }
            return;
        }
        if (t == null) {
            return;
        }
        int me = t.role[0] == r ? 0 : 1;
        if (sub == 1) {
            offer(t, me, in.u8(), in.u8(), (byte) in.u8(), in.i16());
        } else if (sub == 2) {
            int money = in.i32();
            if (money < 0 || money > r.gold) {
                end(t, 5, NO_SILVER);
                return;
            }
            t.money[me] = money;
            changed(t);
            send(t.session[1 - me], new PacketOut(TRADE).u8(2).i32(money));
        } else if (sub == 3) {
            confirm(t, me);
            if (t.session[1 - me] == null) {
                confirm(t, 1 - me);
            }
        } else if (sub == 4) {
            if (!t.ready[0] || !t.ready[1]) {
                s.send(new PacketOut(NOTICE).str(NOT_READY));
                return;
            }
            t.done[me] = true;
            if (t.session[1 - me] == null) {
                t.done[1 - me] = true;
            }
            if (t.done[0] && t.done[1]) {
                complete(t);
            }
        } else {
            end(t, 5, CANCELLED);
        }
    }

    /** An offer changed: confirmations given before no longer count, and both sides are told. */
    private static void changed(Trade t) throws IOException {
        if (t.ready[0] || t.ready[1]) {
            t.ready[0] = t.ready[1] = false;
            for (Session s : t.session) {
                send(s, new PacketOut(NOTICE).str(CHANGED));
            }
        }
    }

    private static void confirm(Trade t, int side) throws IOException {
        t.ready[side] = true;
        send(t.session[1 - side], new PacketOut(TRADE).u8(3));
    }

    /** The stand-in player offers its first item that may be traded and some silver. */
    private static void standInOffers(Trade t) throws IOException {
        ItemService.Item[] bag = ItemService.of(t.role[1]).bag;
        for (int i = 0; i < ItemService.SLOTS; i++) {
            if (itemRefusal(bag[i], 1) == null) {
                offer(t, 1, 0, 0, i, bag[i].stack);
                break;
            }
        }
        t.money[1] = Math.min(t.role[1].gold, OFFER_SILVER);
        send(t.session[0], new PacketOut(TRADE).u8(2).i32(t.money[1]));
    }

    /** An offer into trade slot tslot (slot -1 clears it): checked now and again on completion; a change unconfirms. */
    private static void offer(Trade t, int side, int tslot, int type, int slot, int count) throws IOException {
        RoleData r = t.role[side];
        if (tslot > 2 || type > 1) {
            return;
        }
        changed(t);
        t.offer[side][tslot] = slot < 0 ? null : new int[] {type, slot, Math.max(count, 1)};
        String refusal = slot < 0 ? null : refusal(t, side, tslot);
        if (refusal != null) {
            end(t, 5, refusal);
            return;
        }
        int id = slot < 0 ? 0 : type == 0 ? ItemService.of(r).bag[slot].id : pet(r, slot).kind;
        send(t.session[1 - side], new PacketOut(TRADE).u8(1).u8(tslot).u8(type).u8(slot).i16(id).u8(Math.max(count, 1)));
    }

    /** Why the offer in trade slot tslot may not go (gone, bound, locked, offered twice), or null. */
    private static String refusal(Trade t, int side, int tslot) {
        int[] o = t.offer[side][tslot];
        RoleData r = t.role[side];
        for (int i = 0; i < 3; i++) {
            int[] p = t.offer[side][i];
            if (i != tslot && p != null && p[0] == o[0] && p[1] == o[1]) {
                return NO_ITEM;
            }
        }
        return o[0] == 0 ? itemRefusal(o[1] < ItemService.SLOTS ? ItemService.of(r).bag[o[1]] : null, o[2])
                : petRefusal(pet(r, o[1]));
    }

    /** Both completed: everything checked again, then the offers and the silver change hands. */
    private static void complete(Trade t) throws IOException {
        String refusal = null;
        int[] items = new int[2];
        int[] pets = new int[2];
        for (int side = 0; side < 2; side++) {
            for (int i = 0; i < 3; i++) {
                if (t.offer[side][i] != null) {
                    refusal = refusal != null ? refusal : refusal(t, side, i);
                    items[side] += t.offer[side][i][0] == 0 ? 1 : 0;
                    pets[side] += t.offer[side][i][0];
                }
            }
            refusal = refusal != null ? refusal : t.money[side] > t.role[side].gold ? NO_SILVER : null;
        }
        for (int side = 0; side < 2 && refusal == null; side++) {
            refusal = freeSlots(t.role[side]) < items[1 - side] ? BAG_FULL
                    : !petRoom(t.role[side], pets[1 - side] - pets[side]) ? PET_FULL : null;
        }
        if (refusal != null) {
            end(t, 4, refusal);
            return;
        }
        Object[][] goods = new Object[2][3];
        for (int side = 0; side < 2; side++) {
            RoleData r = t.role[side];
            for (int i = 0; i < 3; i++) {
                int[] o = t.offer[side][i];
                goods[side][i] = o == null ? null : o[0] == 0 ? ItemService.of(r).bag[o[1]] : pet(r, o[1]);
            }
            for (int i = 0; i < 3; i++) {
                int[] o = t.offer[side][i];
                if (o != null && o[0] == 0) {
                    goods[side][i] = take(t.session[side], r, o[1], o[2]);
                } else if (o != null) {
                    takePet(t.session[side], r, (PetService.PetData) goods[side][i]);
                }
            }
            r.gold -= t.money[side];
            t.role[1 - side].gold += t.money[side];
        }
        for (int side = 0; side < 2; side++) {
            for (Object g : goods[1 - side]) {
                if (g instanceof ItemService.Item) {
                    put(t.session[side], t.role[side], (ItemService.Item) g);
                } else if (g != null) {
                    putPet(t.session[side], t.role[side], (PetService.PetData) g);
                }
            }
            value(t.session[side], GOLD, t.role[side].gold);
        }
        end(t, 4, null);
    }

    /** Closes the trade on both sides: [4][ok][message] done / refused, [5][message] cancelled. */
    private static void end(Trade t, int sub, String message) throws IOException {
        trades.remove(t.role[0].id);
        trades.remove(t.role[1].id);
        for (Session s : t.session) {
            PacketOut p = new PacketOut(TRADE).u8(sub);
            send(s, sub == 5 ? p.str(message) : message == null ? p.u8(1) : p.u8(0).str(message));
        }
    }

    /** 19 [1][partner][bag slot]: an item the partner offers -> [1][partner][slot][item id][locked][ItemBlock]. */
    private static void offeredItem(Session s, RoleData r, int partner, int slot) throws IOException {
        Trade t = trades.get(r.id);
        int side = t == null ? -1 : t.role[0].id == partner ? 0 : t.role[1].id == partner ? 1 : -1;
        ItemService.Item it = side < 0 || slot >= ItemService.SLOTS ? null : ItemService.of(t.role[side]).bag[slot];
        if (it != null) {
            s.send(ItemService.block(new PacketOut(DETAIL).u8(1).i32(partner).u8(slot).i16(it.id).u8(it.locked ? 1 : 0), it));
        }
    }

    /** 69 [partner][pet index]: a pet the partner offers -> [1][partner][index][PetBlock]. */
    private static void offeredPet(Session s, RoleData r, int partner, int index) throws IOException {
        Trade t = trades.get(r.id);
        int side = t == null ? -1 : t.role[0].id == partner ? 0 : t.role[1].id == partner ? 1 : -1;
        PetService.PetData pet = side < 0 ? null : pet(t.role[side], index);
        if (pet != null) {
            s.send(PetService.petBlock(new PacketOut(PET_DETAIL).u8(1).i32(partner).u8(index), pet));
        }
    }
}
