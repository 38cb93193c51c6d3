import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.List;

/**
 * One client connection (directory or game; the stand-in serves both on one port). Reads the client's frames
 * [u16 LE payload length][u16 LE type][payload], dispatches each by type to one handler method, and writes replies
 * in the same framing.
 */
final class Session implements Runnable {
    // Types the login flow uses (GameScreen consumes their replies itself).
    static final int LOGIN = 1;
    static final int REGISTER = 2;
    static final int CREATE_ROLE = 3;
    static final int ENTER_WORLD = 4;
    static final int NOTICE = 91;
    static final int HEARTBEAT = 102;
    static final int SERVER_LIST = 103;
    static final int DELETE_ROLE = 118;
    static final int UNDELETE_ROLE = 120;
    static final int CLIENT_LOG = 156;
    static final int QUICK_REGISTER = 157;
    /** Pushed before each role list: i16 below 100 for a one-click account (the client saves it as kind 8). */
    static final int ACCOUNT_STATE = 160;
    static final int CAPTCHA = 166;
    static final int SELECT_SERVER = 173;
    // In-game types the stand-in handles (numbers of the in-game opcode table; replies reach GameEngine.dispatchPacket).
    static final int SETTING = 145;

    /** The client queues at most 2048 bytes (OutputWriter), so a longer claimed payload is not a frame. */
    static final int MAX_CLIENT_PAYLOAD = 2044;
    /** The client reads at most 8188 payload bytes per frame (SocketClient). */
    static final int MAX_SERVER_PAYLOAD = 8188;
    /** Client opcodes stay below this; a larger type means the header is not a frame. */
    static final int MAX_TYPE = 999;

    private final StandInServer server;
    private final Socket socket;
    private final int number;
    private OutputStream out;
    private Account account;   // set by a successful login
    private RoleData role;     // set by enter world

    Session(StandInServer server, Socket socket, int number) {
        this.server = server;
        this.socket = socket;
        this.number = number;
    }

    private void log(String s) {
        System.out.println("#" + number + " " + s);
    }

    public void run() {
        log("connected from " + socket.getRemoteSocketAddress());
        try {
            socket.setTcpNoDelay(true);
            InputStream in = socket.getInputStream();
            out = socket.getOutputStream();
            byte[] buf = new byte[8192];
            int have = 0;
            int n;
            while ((n = in.read(buf, have, buf.length - have)) > 0) {
                have = parse(buf, have + n);
                if (have == buf.length) {
                    byte[] bigger = new byte[buf.length * 2];
                    System.arraycopy(buf, 0, bigger, 0, have);
                    buf = bigger;
                }
            }
        } catch (IOException e) {
            log("connection error: " + e.getMessage());
        } finally {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            server.world.leave(this);
            server.battle.leave(this);
            server.mail.leave(this);
            server.social.leave(this);
            ShopService.leave(this);
            log("closed");
        }
    }

    private static int u16(byte[] b, int off) {
        return (b[off] & 0xff) | (b[off + 1] & 0xff) << 8;
    }

    /**
     * Handles every complete frame in buf[0..have) and returns how many bytes are left (moved to the front).
     * A header that cannot be a client frame is the client's raw 2-byte write (sendRefresh "00", sendSelectedRole):
     * those 2 bytes are logged and skipped.
     */
    private int parse(byte[] buf, int have) throws IOException {
        int pos = 0;
        while (have - pos >= 2) {
            int len = u16(buf, pos);
            boolean raw = len > MAX_CLIENT_PAYLOAD;
            if (!raw && have - pos >= 4) {
                int type = u16(buf, pos + 2);
                raw = type == 0 || type > MAX_TYPE;
            }
            if (raw) {
                log("recv raw 2 bytes " + (buf[pos] & 0xff) + "," + (buf[pos + 1] & 0xff) + " (skipped)");
                pos += 2;
                continue;
            }
            if (have - pos < 4 + len) {
                break;
            }
            int type = u16(buf, pos + 2);
            byte[] payload = new byte[len];
            System.arraycopy(buf, pos + 4, payload, 0, len);
            pos += 4 + len;
            log("recv type=" + type + " len=" + len);
            try {
                dispatch(type, new PacketIn(payload));
            } catch (IOException e) {
                log("bad payload for type " + type + ": " + e.getMessage());
            }
        }
        System.arraycopy(buf, pos, buf, 0, have - pos);
        return have - pos;
    }

    synchronized void send(PacketOut p) throws IOException {
        byte[] payload = p.payload();
        if (payload.length > MAX_SERVER_PAYLOAD) {
            log("not sent: type=" + p.type + " len=" + payload.length + " exceeds " + MAX_SERVER_PAYLOAD);
            return;
        }
        byte[] frame = new byte[4 + payload.length];
        frame[0] = (byte) payload.length;
        frame[1] = (byte) (payload.length >> 8);
        frame[2] = (byte) p.type;
        frame[3] = (byte) (p.type >> 8);
        System.arraycopy(payload, 0, frame, 4, payload.length);
        out.write(frame);
        out.flush();
        log("send type=" + p.type + " len=" + payload.length);
    }

    /** Ends the connection (a GM kicked the role). */
    void close() {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    /** The handler table: one method per message type. */
    private void dispatch(int type, PacketIn in) throws IOException {
        switch (type) {
        case LOGIN: onLogin(in); break;
        case REGISTER: onRegister(in); break;
        case CREATE_ROLE: onCreateRole(in); break;
        case ENTER_WORLD: onEnterWorld(in); break;
        case HEARTBEAT: onHeartbeat(in); break;
        case SERVER_LIST: onServerList(in); break;
        case DELETE_ROLE: onDeleteRole(in); break;
        case UNDELETE_ROLE: onUndeleteRole(in); break;
        case CLIENT_LOG: onClientLog(in); break;
        case QUICK_REGISTER: onQuickRegister(in); break;
        case CAPTCHA: onCaptcha(in); break;
        case SELECT_SERVER: onSelectServer(in); break;
        case SETTING: onSetting(in); break;
        case 5: case 6: case 7: case 8: case 32: case 75: case 76: server.world.handle(this, type, in); break;
        case SocialService.ANSWER: server.social.answer(this, role, in); break;   // the guild name, else the world's prompt
        case SocialService.LOOK: server.social.look(this, in); break;             // a stand-in player's look, else the world's
        case 11: case 12: case 33: case 35: case 37: case 43: case 44: case 45: case 54: case 122: case 123: case 133:
        case 134: case 201:
            server.social.handle(this, role, type, in); break;
        case ShopService.DETAIL: case ShopService.PET_DETAIL: server.social.detail(this, role, type, in); break;
        case BattleService.COMMAND: server.battle.onCommand(this, in); break;
        case BattleService.READY: server.battle.onReady(this, in); break;
        case 36: case 40: case 41: case 46: case 47: case 52: case 104: case 105: case 197: server.mail.handle(this, type, in); break;
        case 15: case 16: case 17: case 20: case 22: case 23: case 27: case 28: case 63: case 64: case 65: case 66: case 67:
        case 68: case 71: case 116: ItemService.handle(this, role, server.world, type, in); break;
        case 13: case 14: case 25: case 70: case 72: case 77: case 78: case 79: case 80:
            PetService.handle(this, role, server.battle, type, in); break;
        case 10: case 29: case 30: case 31: case 48: case 49: case 50: case 51: case 53:   // 19 and 69 through social.detail
            ShopService.handle(this, role, server, type, in); break;
        default: log("no handler for type " + type);
        }
        if (type == 5 && role != null) {
            server.battle.onStep(this, role);   // a step on the map may meet monsters
        }
        if ((type == 5 || type == 6 || type == 32) && role != null) {
            server.social.moved(this, role);    // the stand-in players of its team walk behind it
        }
    }

    // ---- directory messages ----

    /** 166 (i16 0, i16 adCode, i16 288) -> [u16 L][question UTF-16LE][i32 id][u8 2 = text question]. */
    private void onCaptcha(PacketIn in) throws IOException {
        send(captchaBlock(new PacketOut(CAPTCHA)));
    }

    private PacketOut captchaBlock(PacketOut p) {
        Object[] c = server.newCaptcha();
        return p.str((String) c[1]).i32(((Integer) c[0]).intValue()).u8(2);
    }

    private static boolean isAlphanumeric(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!(c >= '0' && c <= '9' || c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z')) {
                return false;
            }
        }
        return true;
    }

    private static boolean validCredential(String s) {
        return s.length() >= 4 && s.length() <= 16 && isAlphanumeric(s);
    }

    /**
     * 2 (account, password, token, u8 0, u8 0, i16 0, i16 adCode, u8 firstRegister, platform, u8 hasCaptcha
     * [, answer, i32 captchaId]) -> [u8 1][u8 n][server entries] or [u8 0][message][u8 extra ...].
     */
    private void onRegister(PacketIn in) throws IOException {
        String name = in.str();
        String password = in.str();
        in.str();
        in.u8();
        in.u8();
        in.i16();
        in.i16();
        in.u8();
        in.str();
        boolean hasCaptcha = in.u8() != 0;
        if (!validCredential(name)) {
            send(new PacketOut(REGISTER).u8(0).str(Text.BAD_ACCOUNT).u8(0));
            return;
        }
        if (!validCredential(password)) {
            send(new PacketOut(REGISTER).u8(0).str(Text.BAD_PASSWORD).u8(0));
            return;
        }
        if (hasCaptcha && !server.isRecommended(name, password)) {
            String answer = in.str();
            if (!server.checkCaptcha(in.i32(), answer)) {
                send(captchaBlock(new PacketOut(REGISTER).u8(0).str(Text.BAD_CAPTCHA).u8(2)));
                return;
            }
        }
        if (server.addAccount(name, password) == null) {
            String suggestion = server.recommendAccount(name, password);
            send(new PacketOut(REGISTER).u8(0).str(Text.ACCOUNT + name + Text.TAKEN).u8(1).str(suggestion).str(password));
            return;
        }
        log("registered account " + name);
        send(serverEntry(new PacketOut(REGISTER).u8(1).u8(1)));
    }

    /** Appends the one server entry: name, host, i32 port, i16 serverId. */
    private PacketOut serverEntry(PacketOut p) {
        return p.str(Text.SERVER_NAME).str(StandInServer.HOST).i32(server.port).i16(server.serverId());
    }

    /** 103 (i16 0, i16 adCode) -> [u8 n]{name, host, i32 port, i16 serverId}: this server only. */
    private void onServerList(PacketIn in) throws IOException {
        send(serverEntry(new PacketOut(SERVER_LIST).u8(1)));
    }

    /** 173 (i32 serverId, u8 1) -> [i32 serverId][u8 1], or [u8 0][message] for an unknown id. */
    private void onSelectServer(PacketIn in) throws IOException {
        int id = in.i32();
        if (id == server.serverId()) {
            send(new PacketOut(SELECT_SERVER).i32(id).u8(1));
        } else {
            send(new PacketOut(SELECT_SERVER).i32(id).u8(0).str(Text.NO_SERVER));
        }
    }

    /**
     * 157 sub 1 (directory): make an account -> [u8 1][account][password][server name][i16 port][i16 serverId][host].
     * 157 sub 2 (game): log in with it (account, password, token, i16 0, i16 adCode, u8 touch) -> role list type 1.
     */
    private void onQuickRegister(PacketIn in) throws IOException {
        if (in.u8() == 1) {
            Account a = server.quickAccount();
            log("quick-registered account " + a.name);
            send(new PacketOut(QUICK_REGISTER).u8(1).str(a.name).str(a.password).str(Text.SERVER_NAME)
                    .i16(server.port).i16(server.serverId()).str(StandInServer.HOST));
        } else {
            login(in.str(), in.str());
        }
    }

    // ---- game server: account and roles ----

    /** 1 (account, password, token, i16 0, i16 adCode, u8, u8 1) -> 160 and the role list, or [u8 0][u8 0] (wrong account or password). */
    private void onLogin(PacketIn in) throws IOException {
        login(in.str(), in.str());
    }

    private void login(String name, String password) throws IOException {
        Account a = server.findAccount(name);
        if (a == null || !a.password.equals(password) || server.mail.isBanned(a)) {
            log("login refused for " + name);
            send(new PacketOut(LOGIN).u8(0).u8(0));
            return;
        }
        account = a;
        role = null;
        send(new PacketOut(ACCOUNT_STATE).i16(a.quick ? 0 : 100));
        sendRoleList();
        if (server.noticeText != null) {
            send(new PacketOut(NOTICE).u8(0).str(server.noticeText).str(server.noticeUrl));
        }
    }

    /**
     * [u8 1][i32 accountId][u8 n] then per role: i32 id, name, u8 level, u8 faction, u8 head, u8 female,
     * i16 weapon id, i16 0, i16 armour id (EffectSprite.refresh), u8 pendingDeletion, i32 seconds until deletion.
     */
    private void sendRoleList() throws IOException {
        List<RoleData> roles = server.rolesOf(account);
        PacketOut p = new PacketOut(LOGIN).u8(1).i32(account.id).u8(roles.size());
        long now = System.currentTimeMillis();
        for (RoleData r : roles) {
            ItemService.Item weapon = ItemService.of(r).worn[4], armour = ItemService.of(r).worn[1];   // the preview's look
            p.i32(r.id).str(r.name).u8(r.level).u8(r.faction).u8(r.head).u8(r.female ? 1 : 0)
                    .i16(weapon == null ? 0 : weapon.id).i16(0).i16(armour == null ? 0 : armour.id);
            p.u8(r.deleteAt != 0 ? 1 : 0).i32(r.deleteAt != 0 ? (int) ((r.deleteAt - now) / 1000) : 0);
        }
        send(p);
    }

    private static boolean validRoleName(String s) {
        if (s.length() < 2 || s.length() > 6) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!(isAlphanumeric(String.valueOf(c)) || c >= '\u4e00' && c <= '\u9fa5')) {
                return false;
            }
        }
        return true;
    }

    private void refuseCreate(String message) throws IOException {
        send(new PacketOut(CREATE_ROLE).u8(0).str(message).u8(0));
    }

    /** 3 (u8 0, name, u8 head 1..8, u8 faction 1..5) -> [u8 1][u8 0][i32 roleId] or [u8 0][message][u8 hasSuggestion[, name]]. */
    private void onCreateRole(PacketIn in) throws IOException {
        in.u8();
        String name = in.str();
        int head = in.u8();
        int faction = in.u8();
        if (account == null) {
            refuseCreate(Text.LOGIN_FIRST);
        } else if (!validRoleName(name)) {
            refuseCreate(Text.BAD_ROLE_NAME);
        } else if (head < 1 || head > 8 || faction < 1 || faction > 5) {
            refuseCreate(Text.BAD_LOOK);
        } else if (server.rolesOf(account).size() >= StandInServer.MAX_ROLES) {
            refuseCreate(Text.ROLES_FULL);
        } else {
            RoleData r = server.createRole(account, name, faction, head);
            if (r != null) {
                log("created role " + r.id + " " + name);
                send(new PacketOut(CREATE_ROLE).u8(1).u8(0).i32(r.id));
                return;
            }
            String suggestion = server.suggestRoleName(name);
            PacketOut p = new PacketOut(CREATE_ROLE).u8(0).str(Text.ROLE_NAME + name + Text.NAME_USED);
            send(suggestion != null ? p.u8(1).str(suggestion) : p.u8(0));
        }
    }

    /** 118 (i32 roleId) -> [u8 1], or [u8 0][message]. The role goes after StandInServer.DELETE_DELAY_MS. */
    private void onDeleteRole(PacketIn in) throws IOException {
        RoleData r = account == null ? null : server.findRole(account, in.i32());
        if (r == null) {
            send(new PacketOut(DELETE_ROLE).u8(0).str(Text.NO_ROLE));
        } else if (r.deleteAt != 0) {
            send(new PacketOut(DELETE_ROLE).u8(0).str(Text.DELETING));
        } else {
            server.markDeleted(r, true);
            send(new PacketOut(DELETE_ROLE).u8(1));
        }
    }

    /** 120 (i32 roleId): cancels a pending deletion. The client handles no reply. */
    private void onUndeleteRole(PacketIn in) throws IOException {
        RoleData r = account == null ? null : server.findRole(account, in.i32());
        if (r != null) {
            server.markDeleted(r, false);
        }
    }

    /** 4 (i32 roleId, u8 touch) -> [u8 1][save data] or [u8 0][message]. */
    private void onEnterWorld(PacketIn in) throws IOException {
        RoleData r = account == null ? null : server.findRole(account, in.i32());
        if (r == null) {
            send(new PacketOut(ENTER_WORLD).u8(0).str(Text.NO_ROLE));
            return;
        }
        role = r;
        log("role " + r.id + " " + r.name + " enters the world");
        send(new PacketOut(ENTER_WORLD).u8(1).bytes(server.saveData(r)));
        server.mail.enter(this, r);
        server.world.enter(this, r);
        server.social.enter(this, r);
        PetService.enter(this, r);
    }

    /** 102 (i32 seconds since the last one) -> [i32 heartbeat interval in frames]. */
    private void onHeartbeat(PacketIn in) throws IOException {
        in.i32();
        send(new PacketOut(HEARTBEAT).i32(StandInServer.FRAME_INTERVAL));
    }

    /** 156 (lastState, keys): the client's funnel log; printed, no reply. */
    private void onClientLog(PacketIn in) throws IOException {
        log("client log: " + in.str() + " " + in.str());
    }

    // ---- in game ----

    /** 145 (u8 key, i32 value): a client setting or flag, kept with the role for its save data. No reply. */
    private void onSetting(PacketIn in) throws IOException {
        int key = in.u8();
        int value = in.i32();
        if (role != null) {
            server.saveSetting(role, key, value);
            server.mail.onSetting(this, key, value);
        }
    }
}
