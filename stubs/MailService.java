import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.imageio.ImageIO;

/**
 * Letters, parcels, chat, GM actions and the anti-bot check of the stand-in. Keeps per role the letters waiting for
 * it, its parcels, its chat times and the items it linked in chat, and delivers them to the addressed roles online.
 * Layouts as GameEngine reads them; replies reuse the request's type.
 */
final class MailService {
    // requests
    static final int GM_ACTION = 36, CHAT = 40, EMOTE = 41, LETTER = 46, COLLECT = 47, LINK = 52, SYSTEM_BOX = 104,
            PARCEL_LIST = 105, BOT_ANSWER = 197;
    // pushes
    static final int CHAT_LINE = 187, TICKER = 188, NEW_LETTER = 189, PARCELS = 190, VALUE = 192, BOT_CHECK = 197, NOTICE = 198;
    /** Save data #30 bit of a GM role; a GM's account name starts with "gm". */
    static final int GM_BIT = 0x80;
    /** Push 192 keys: money (#25) and the sixth status value, stamina (#21). */
    static final int GOLD = 25, STAMINA = 216;
    static final int WORLD = 1, NEARBY = 2, TEAM = 3, GUILD = 4, BATTLE = 5;
    static final int WORLD_COST = 20;
    static final long WORLD_GAP_MS = 120000, NEARBY_GAP_MS = 20000;
    /** 145 key of the auto-hunt switch; turning it on brings the anti-bot check. */
    static final int AUTO_HUNT = 25;
    static final String GM_PREFIX_END = "$$$";
    static final String GM_NAME = "GM";

    static final String BAD_RECIPIENT = "ID\u6216\u540d\u5b57\u65e0\u6548\uff0c\u53d1\u9001\u5931\u8d25\uff01"; // invalid id or name, not sent
    static final String TO_SELF = "\u4e0d\u80fd\u7ed9\u81ea\u5df1\u53d1\u9001\u90ae\u4ef6\uff01"; // cannot mail yourself
    static final String EMPTY = "\u4fe1\u4ef6\u5185\u5bb9\u4e0d\u80fd\u4e3a\u7a7a\uff01"; // the letter is empty
    static final String MUTED = "\u4f60\u5df2\u88abGM\u7981\u6b62\u53d1\u8a00\u3002"; // a GM has muted you
    static final String TOO_FAST = "\u8bf4\u8bdd\u592a\u5feb\uff0c\u53d1\u8a00\u5931\u8d25"; // talking too fast
    static final String NO_STAMINA = "\u4f53\u529b\u4e0d\u8db3\uff0c\u4e16\u754c\u9891\u9053\u53d1\u8a00\u4e00\u6b21\u970020\u4f53\u529b\u503c\u3002"; // world chat costs 20 stamina
    static final String NO_RIGHT = "\u4f60\u6ca1\u6709\u6b64\u6743\u9650\u3002"; // not allowed
    static final String KICKED = "\u4f60\u5df2\u88abGM\u8e22\u4e0b\u7ebf\u3002"; // a GM has kicked you
    static final String[] GM_DONE = {"", "\u5df2\u5c01\u53f7\uff1a", "\u5df2\u7981\u6b62\u53d1\u8a00\uff1a", "\u5df2\u8e22\u4e0b\u7ebf\uff1a"}; // banned / muted / kicked: <name>
    static final String NO_ITEM = "\u8be5\u7269\u54c1\u4e0d\u5b58\u5728\uff01"; // no such item
    static final String NOT_TRADABLE = "\u8be5\u7269\u54c1\u5df2\u7ed1\u5b9a\u3001\u52a0\u9501\u6216\u4e3a\u4efb\u52a1\u7269\u54c1\uff0c\u65e0\u6cd5\u90ae\u5bc4\u3002"; // bound, locked or task item: cannot be mailed
    static final String NO_MONEY = "\u91d1\u94b1\u4e0d\u8db3\uff0c\u65e0\u6cd5\u90ae\u5bc4\u3002"; // not enough money
    static final String PARCEL_EMPTY = "\u90ae\u4ef6\u5185\u5bb9\u81f3\u5c11\u4e00\u9879\u4e0d\u80fd\u4e3a\u7a7a\uff01"; // the parcel is empty
    static final String PARCEL_SENT = "\u90ae\u4ef6\u5df2\u5bc4\u51fa\uff0c\u90ae\u5bc4\u8d39\u7528 "; // sent, postage <n>
    static final String PARCEL_COME = "\u60a8\u6536\u5230\u4e00\u4e2a\u90ae\u4ef6\uff0c\u8bf7\u5230\u7cfb\u7edf\u83dc\u5355\u9886\u53d6\u7269\u54c1\u3002"; // a parcel came: collect it from the system menu
    static final String NO_PARCEL = "\u60a8\u6ca1\u6709\u53ef\u9886\u53d6\u7684\u90ae\u4ef6\u3002"; // no parcel to collect
    static final String PARCEL_GONE = "\u8be5\u90ae\u4ef6\u4e0d\u5b58\u5728\u6216\u5df2\u8fc7\u671f\u3002"; // no such parcel, or expired
    static final String BAG_FULL = "\u80cc\u5305\u7a7a\u95f4\u4e0d\u8db3\uff0c\u65e0\u6cd5\u9886\u53d6\u3002"; // no room in the bag
    static final String BOT_OK = "\u9a8c\u8bc1\u901a\u8fc7\uff0c\u8c22\u8c22\u914d\u5408\u3002"; // check passed
    static final String BOT_WRONG = "\u8f93\u5165\u9519\u8bef\uff0c\u8bf7\u91cd\u65b0\u8f93\u5165\u3002"; // wrong, again

    private static final class Letter {
        final int fromId;
        final String from;
        final String text;
        final long time;
        final boolean official;

        Letter(int fromId, String from, String text, boolean official) {
            this.fromId = fromId;
            this.from = from;
            this.text = text;
            this.time = System.currentTimeMillis();
            this.official = official;
        }
    }

    /** Postage: per item, plus a share of the money (MailScreen shows the same sum). */
    static final int ITEM_POSTAGE = 3000, MONEY_POSTAGE_PERCENT = 5;
    static final long PARCEL_LIFE_MS = 72L * 3600 * 1000;
    /** Item categories (item.dat level) of task items, which cannot be mailed. */
    static final int[] TASK_CATEGORIES = {17, 18, 23};
    /** Items a role linked in chat ([*k], k 0..5), newest over the oldest. */
    static final int LINKS = 6;

    private static final class Parcel {
        final int id;
        final int fromId;
        final String from;
        final ItemService.Item[] items;
        final int gold;
        final String text;
        final long expires = System.currentTimeMillis() + PARCEL_LIFE_MS;

        Parcel(int id, RoleData from, ItemService.Item[] items, int gold, String text) {
            this.id = id;
            this.fromId = from.id;
            this.from = from.name;
            this.items = items;
            this.gold = gold;
            this.text = text;
        }
    }

    private final StandInServer server;
    /** Roles in the world: role id -> session, session -> role. */
    private final Map<Integer, Session> sessions = new HashMap<Integer, Session>();
    private final Map<Session, RoleData> roles = new HashMap<Session, RoleData>();
    /** Letters for roles not in the world, delivered when they enter. */
    private final Map<Integer, List<Letter>> waiting = new HashMap<Integer, List<Letter>>();
    /** Letters to the GM (46 to id 0) and to the system mailbox (104), for the GM roles. */
    private final List<Letter> gmBox = new ArrayList<Letter>();
    private final Set<Integer> muted = new HashSet<Integer>();
    private final Set<String> banned = new HashSet<String>();
    private final Map<Integer, Long> lastWorld = new HashMap<Integer, Long>();
    private final Map<Integer, Long> lastNearby = new HashMap<Integer, Long>();
    /** The text the anti-bot picture shows to a role, until it types it. */
    private final Map<Integer, String> botChecks = new HashMap<Integer, String>();
    private final Random random = new Random();
    private final Map<Integer, List<Parcel>> parcels = new HashMap<Integer, List<Parcel>>();
    private int nextParcel = 1;
    /** Per role: the items linked in chat, by code k, and the next code to use. */
    private final Map<Integer, ItemService.Item[]> links = new HashMap<Integer, ItemService.Item[]>();
    private final Map<Integer, Integer> nextLink = new HashMap<Integer, Integer>();

    MailService(StandInServer server) {
        this.server = server;
    }

    static boolean isGm(RoleData r) {
        return r.owner != null && r.owner.name.toLowerCase().startsWith("gm");
    }

    synchronized boolean isBanned(Account a) {
        return banned.contains(a.name.toLowerCase());
    }

    // ---- entering and leaving ----

    /** The role has entered the world: the letters that waited for it. */
    synchronized void enter(Session s, RoleData r) throws IOException {
        leave(s);
        sessions.put(r.id, s);
        roles.put(s, r);
        List<Letter> list = waiting.remove(r.id);
        if (list != null) {
            for (Letter l : list) {
                s.send(letterPush(l));
            }
        }
        if (isGm(r)) {
            for (Letter l : gmBox) {
                s.send(letterPush(l));
            }
            gmBox.clear();
        }
    }

    synchronized void leave(Session s) {
        RoleData r = roles.remove(s);
        if (r != null && sessions.get(r.id) == s) {
            sessions.remove(r.id);
        }
    }

    /** The requests of this service, by type. */
    synchronized void handle(Session s, int type, PacketIn in) throws IOException {
        RoleData r = roles.get(s);
        if (r == null) {
            return;
        }
        switch (type) {
        case CHAT: chat(s, r, in.u8(), in.str()); break;
        case EMOTE: emote(s, r, in.u8()); break;
        case LETTER: letter(s, r, in); break;
        case SYSTEM_BOX: in.u8(); toGm(new Letter(r.id, r.name, in.str(), false)); break;
        case GM_ACTION: gmAction(s, r, in.i32(), in.u8()); break;
        case COLLECT: collect(s, r, in.i32()); break;
        case PARCEL_LIST: parcelList(s, r); break;
        case LINK: link(s, in.u8(), in.i32(), in.i32()); break;
        case BOT_ANSWER: botAnswer(s, r, in.str()); break;
        default: break;
        }
    }

    private static void notice(Session s, String text) throws IOException {
        s.send(new PacketOut(NOTICE).str(text));
    }

    // ---- letters ----

    private static PacketOut letterPush(Letter l) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(l.time);
        PacketOut p = new PacketOut(NEW_LETTER).i32(l.fromId).str(l.from).str(l.text);
        return p.u8(c.get(Calendar.MONTH) + 1).u8(c.get(Calendar.DAY_OF_MONTH)).u8(c.get(Calendar.HOUR_OF_DAY))
                .u8(c.get(Calendar.MINUTE)).u8(l.official ? 1 : 0);
    }

    /** 46 [0][id][text] or [1][name][text]: a letter; 46 [2|3]: a parcel (parcel below). */
    private void letter(Session s, RoleData r, PacketIn in) throws IOException {
        int sub = in.u8();
        if (sub > 1) {
            parcel(s, r, sub, in);
            return;
        }
        int id = sub == 0 ? in.i32() : -1;
        RoleData to = sub == 0 ? server.roleWithId(id) : server.roleNamed(in.str());
        SocialService.Person standIn = to == null && id > 0 ? server.social.online(id) : null;
        to = standIn != null ? standIn.role : to;
        String text = in.str();
        if (id == 0) {
            int end = text.indexOf(GM_PREFIX_END);
            text = end < 0 ? text : text.substring(end + GM_PREFIX_END.length());
        }
        String refusal = text.trim().length() == 0 ? EMPTY : to == null && id != 0 ? BAD_RECIPIENT : to == r ? TO_SELF : null;
        if (refusal != null) {
            s.send(new PacketOut(LETTER).u8(sub).u8(0).str(refusal));
            return;
        }
        Letter l = new Letter(r.id, r.name, text, isGm(r));
        if (to == null) {
            toGm(l);
        } else {
            deliver(to.id, l);
        }
        Calendar c = Calendar.getInstance();
        s.send(new PacketOut(LETTER).u8(sub).u8(1).i32(to == null ? 0 : to.id).str(to == null ? GM_NAME : to.name).str(text)
                .u8(c.get(Calendar.MONTH) + 1).u8(c.get(Calendar.DAY_OF_MONTH)).u8(c.get(Calendar.HOUR_OF_DAY))
                .u8(c.get(Calendar.MINUTE)));
    }

    // ---- parcels ----

    private static boolean mailable(ItemService.Item it) {
        for (int c : TASK_CATEGORIES) {
            if (ItemService.category(it.id) == c) {
                return false;
            }
        }
        return (it.flags & 1) == 0 && !it.locked;
    }

    /**
     * 46 [2][id] / [3][name], then [slot1 i8][count1 i16][slot2 i8][count2 i16][gold i32][text]: a parcel. The items
     * and the money leave the sender with the postage; the recipient collects them (105, 47) within PARCEL_LIFE_MS.
     */
    private void parcel(Session s, RoleData r, int sub, PacketIn in) throws IOException {
        RoleData to = sub == 2 ? server.roleWithId(in.i32()) : server.roleNamed(in.str());
        int[] slots = {(byte) in.u8(), in.i16(), (byte) in.u8(), in.i16()};
        int gold = in.i32();
        String text = in.str();
        ItemService.Bag b = ItemService.of(r);
        synchronized (b) {
            ItemService.Item[] items = new ItemService.Item[2];
            String refusal = to == null ? BAD_RECIPIENT : to == r ? TO_SELF : gold < 0 ? NO_MONEY : null;
            int postage = 0;
            for (int i = 0; i < 2 && refusal == null; i++) {
                int slot = slots[2 * i];
                if (slot >= 0) {
                    items[i] = slot < ItemService.SLOTS ? b.bag[slot] : null;
                    refusal = items[i] == null || slots[2 * i + 1] > items[i].stack || slot == slots[2 - 2 * i] ? NO_ITEM
                            : !mailable(items[i]) ? NOT_TRADABLE : null;
                    postage += ITEM_POSTAGE;
                }
            }
            postage += gold * MONEY_POSTAGE_PERCENT / 100;
            if (refusal == null && items[0] == null && items[1] == null && gold == 0 && text.length() == 0) {
                refusal = PARCEL_EMPTY;
            } else if (refusal == null && r.gold < gold + postage) {
                refusal = NO_MONEY;
            }
            if (refusal != null) {
                s.send(new PacketOut(LETTER).u8(sub).u8(0).str(refusal));
                return;
            }
            for (int i = 0; i < 2; i++) {
                if (items[i] != null) {
                    items[i] = takeItem(s, b, slots[2 * i], Math.max(1, slots[2 * i + 1]));
                }
            }
            r.gold -= gold + postage;
            s.send(new PacketOut(VALUE).u8(GOLD).i32(r.gold));
            List<Parcel> list = parcels.get(to.id);
            if (list == null) {
                list = new ArrayList<Parcel>();
                parcels.put(to.id, list);
            }
            list.add(new Parcel(nextParcel++, r, items, gold, text));
            s.send(new PacketOut(LETTER).u8(sub).u8(1));
            notice(s, PARCEL_SENT + postage);
            Session ts = sessions.get(to.id);
            if (ts != null) {
                ts.send(new PacketOut(TICKER).str(PARCEL_COME));
            }
        }
    }

    /** Takes count of the bag slot's item (all of it: the item itself) and pushes the slot. */
    private static ItemService.Item takeItem(Session s, ItemService.Bag b, int slot, int count) throws IOException {
        ItemService.Item it = b.bag[slot];
        if (count < it.stack) {
            ItemService.Item part = new ItemService.Item(it.id);
            part.stack = count;
            part.level = it.level;
            part.attrs.addAll(it.attrs);
            it.stack -= count;
            s.send(ItemService.block(new PacketOut(ItemService.BAG).u8(slot).i16(it.id), it));
            return part;
        }
        b.bag[slot] = null;
        s.send(new PacketOut(ItemService.BAG).u8(slot).i16(0));
        return it;
    }

    /** The role's parcels still within their time. */
    private List<Parcel> parcelsOf(RoleData r) {
        List<Parcel> list = parcels.get(r.id);
        if (list == null) {
            return new ArrayList<Parcel>();
        }
        long now = System.currentTimeMillis();
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.get(i).expires <= now) {
                list.remove(i);
            }
        }
        return list;
    }

    /** 105: the parcels -> 190 [n]{id, fromId, name, 2 x {item id, count}, gold, text, seconds left}. */
    private void parcelList(Session s, RoleData r) throws IOException {
        List<Parcel> list = parcelsOf(r);
        if (list.isEmpty()) {
            notice(s, NO_PARCEL);
            return;
        }
        PacketOut p = new PacketOut(PARCELS).u8(list.size());
        for (Parcel pc : list) {
            p.i32(pc.id).i32(pc.fromId).str(pc.from);
            for (ItemService.Item it : pc.items) {
                p.i16(it == null ? 0 : it.id).i32(it == null ? 0 : it.stack);
            }
            p.i32(pc.gold).str(pc.text).i32((int) ((pc.expires - System.currentTimeMillis()) / 1000));
        }
        s.send(p);
    }

    /** 47 [parcel id]: its items go to free bag slots and its money to the role -> 47 [ok][message if refused]. */
    private void collect(Session s, RoleData r, int id) throws IOException {
        Parcel pc = null;
        for (Parcel p : parcelsOf(r)) {
            if (p.id == id) {
                pc = p;
            }
        }
        ItemService.Bag b = ItemService.of(r);
        synchronized (b) {
            int[] free = new int[2];
            int found = 0;
            int usable = Math.min(ItemService.SLOTS, (b.tier + 2) * ItemService.PAGE + b.bagSlots);
            for (int i = 0; i < usable && found < 2; i++) {
                if (b.bag[i] == null) {
                    free[found++] = i;
                }
            }
            int need = pc == null ? 0 : (pc.items[0] == null ? 0 : 1) + (pc.items[1] == null ? 0 : 1);
            String refusal = pc == null ? PARCEL_GONE : found < need ? BAG_FULL : null;
            if (refusal != null) {
                s.send(new PacketOut(COLLECT).u8(0).str(refusal));
                return;
            }
            parcels.get(r.id).remove(pc);
            int n = 0;
            for (ItemService.Item it : pc.items) {
                if (it != null) {
                    b.bag[free[n]] = it;
                    s.send(ItemService.block(new PacketOut(ItemService.BAG).u8(free[n++]).i16(it.id), it));
                }
            }
            r.gold += pc.gold;
            s.send(new PacketOut(VALUE).u8(GOLD).i32(r.gold));
            s.send(new PacketOut(COLLECT).u8(1));
        }
    }

    private void deliver(int roleId, Letter l) throws IOException {
        Session to = sessions.get(roleId);
        if (to != null) {
            to.send(letterPush(l));
            return;
        }
        List<Letter> list = waiting.get(roleId);
        if (list == null) {
            list = new ArrayList<Letter>();
            waiting.put(roleId, list);
        }
        list.add(l);
    }

    /** A letter to the GM or to the system mailbox: to the GM roles in the world, else kept for the next one. */
    private void toGm(Letter l) throws IOException {
        boolean sent = false;
        for (Map.Entry<Session, RoleData> e : roles.entrySet()) {
            if (isGm(e.getValue())) {
                e.getKey().send(letterPush(l));
                sent = true;
            }
        }
        if (!sent) {
            gmBox.add(l);
        }
    }

    // ---- chat ----

    /** 40 [channel][text]: one line to the roles of the channel that have it on (145 keys 51..54), the sender too. */
    private void chat(Session s, RoleData r, int channel, String text) throws IOException {
        if (channel < WORLD || channel > BATTLE) {
            return;
        }
        if (muted.contains(r.id)) {
            notice(s, MUTED);
            return;
        }
        long now = System.currentTimeMillis();
        boolean gm = isGm(r);
        if (channel == WORLD || channel == NEARBY) {
            Map<Integer, Long> last = channel == WORLD ? lastWorld : lastNearby;
            Long t = last.get(r.id);
            if (!gm && t != null && now - t.longValue() < (channel == WORLD ? WORLD_GAP_MS : NEARBY_GAP_MS)) {
                notice(s, TOO_FAST);
                return;
            }
            if (channel == WORLD) {
                if (r.stamina < WORLD_COST) {
                    notice(s, NO_STAMINA);
                    return;
                }
                r.stamina -= WORLD_COST;
                s.send(new PacketOut(VALUE).u8(STAMINA).i32(r.stamina));
            }
            last.put(r.id, now);
        }
        broadcast(r, channel, linkItems(r, text));
    }

    /**
     * Each item tag [*slot] (a bag slot) of the line becomes [*k]: k names that item, kept for the role, which
     * the hearers ask for (52 [1]). A tag of an empty slot is left out.
     */
    private String linkItems(RoleData r, String text) {
        StringBuilder b = new StringBuilder();
        int from = 0;
        for (int at = text.indexOf("[*"); at >= 0; at = text.indexOf("[*", from)) {
            int end = text.indexOf(']', at);
            int slot;
            try {
                slot = end < 0 ? -1 : Integer.parseInt(text.substring(at + 2, end));
            } catch (NumberFormatException e) {
                slot = -1;
            }
            if (slot < 0) {
                break;
            }
            b.append(text, from, at);
            from = end + 1;
            ItemService.Item it = slot < ItemService.SLOTS ? ItemService.of(r).bag[slot] : null;
            if (it != null) {
                ItemService.Item[] mine = links.get(r.id);
                if (mine == null) {
                    mine = new ItemService.Item[LINKS];
                    links.put(r.id, mine);
                }
                Integer k = nextLink.get(r.id);
                int code = k == null ? 0 : k.intValue();
                mine[code] = it;
                nextLink.put(r.id, (code + 1) % LINKS);
                b.append("[*").append(code).append(']');
            }
        }
        return b.append(text.substring(from)).toString();
    }

    /** 52 [1][owner][k]: the item behind a chat link -> [1][owner][k][item id][ItemBlock]. ([0] is a stall item.) */
    private void link(Session s, int mode, int owner, int code) throws IOException {
        if (mode == 0) {
            ShopService.stallItem(s, server, owner, code);
            return;
        }
        ItemService.Item[] mine = links.get(owner);
        ItemService.Item it = mine != null && code >= 0 && code < LINKS ? mine[code] : null;
        if (it != null) {
            s.send(ItemService.block(new PacketOut(LINK).u8(1).i32(owner).i32(code).i16(it.id), it));
        }
    }

    /** 41 [face 1..34]: the emote as a nearby line "[#face]". */
    private void emote(Session s, RoleData r, int face) throws IOException {
        if (face >= 1 && face <= 34 && !muted.contains(r.id)) {
            broadcast(r, NEARBY, "[#" + face + "]");
        }
    }

    private void broadcast(RoleData from, int channel, String text) throws IOException {
        PacketOut line = new PacketOut(CHAT_LINE).u8(channel).i32(from.id).str(from.name).str(text).u8(0);
        if (channel == BATTLE) {
            Session s = sessions.get(from.id);
            server.battle.chat(s, from, text);
            s.send(line);
            return;
        }
        for (Map.Entry<Session, RoleData> e : roles.entrySet()) {
            if (hears(e.getValue(), from, channel)) {
                e.getKey().send(line);
            }
        }
    }

    private static boolean on(RoleData r, int key) {
        Integer v = r.settings.get(key);
        return v == null || v.intValue() != 0;
    }

    /** Whether role o gets a line of the channel from role from. */
    private boolean hears(RoleData o, RoleData from, int channel) {
        if (o == from) {
            return true;
        }
        SocialService.Person p = server.social.online(o.id);
        SocialService.Person q = server.social.online(from.id);
        switch (channel) {
        case WORLD: return on(o, 51);
        case NEARBY: return o.mapId == from.mapId && on(o, 52);
        case TEAM: return p != null && q != null && p.team != null && p.team == q.team;
        default: return p != null && q != null && p.guild != null && p.guild == q.guild && on(o, 54);
        }
    }

    // ---- GM ----

    /** 36 [playerId][action 1 ban, 2 mute, 3 kick]: only from a GM role. */
    private void gmAction(Session s, RoleData r, int id, int action) throws IOException {
        RoleData target = server.roleWithId(id);
        if (!isGm(r) || target == null || action < 1 || action > 3) {
            s.send(new PacketOut(GM_ACTION).u8(0).str(isGm(r) ? BAD_RECIPIENT : NO_RIGHT));
            return;
        }
        Session ts = sessions.get(id);
        if (action == 2) {
            muted.add(id);
            if (ts != null) {
                notice(ts, MUTED);
            }
        } else {
            if (action == 1) {
                banned.add(target.owner.name.toLowerCase());
            }
            if (ts != null) {
                notice(ts, KICKED);
                ts.close();
            }
        }
        s.send(new PacketOut(GM_ACTION).u8(1));
        notice(s, GM_DONE[action] + target.name);
    }

    // ---- anti-bot check ----

    /** 145 [key][value] seen by the session: auto-hunt switched on brings the check (197 with a picture). */
    synchronized void onSetting(Session s, int key, int value) throws IOException {
        RoleData r = roles.get(s);
        if (r != null && key == AUTO_HUNT && value != 0) {
            botCheck(s, r);
        }
    }

    private void botCheck(Session s, RoleData r) throws IOException {
        String chars = "ACDEFHJKLMNPQRTUVWXY3479";
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            b.append(chars.charAt(random.nextInt(chars.length())));
        }
        botChecks.put(r.id, b.toString());
        BufferedImage img = new BufferedImage(72, 24, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 72, 24);
        for (int i = 0; i < 6; i++) {
            g.setColor(new Color(random.nextInt(0x1000000)));
            g.drawLine(random.nextInt(72), random.nextInt(24), random.nextInt(72), random.nextInt(24));
        }
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 18));
        g.drawString(b.toString(), 8, 19);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        s.send(new PacketOut(BOT_CHECK).bytes(png.toByteArray()));
    }

    /** 197 [answer]: right clears the check, wrong brings a new picture. */
    private void botAnswer(Session s, RoleData r, String answer) throws IOException {
        String expected = botChecks.get(r.id);
        if (expected == null) {
            return;
        }
        if (expected.equalsIgnoreCase(answer.trim())) {
            botChecks.remove(r.id);
            notice(s, BOT_OK);
        } else {
            notice(s, BOT_WRONG);
            botCheck(s, r);
        }
    }
}
