import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Stand-in for the game's account (directory) and game servers, for running and testing the client on this machine.
 * Not part of the client. One process plays both servers on 127.0.0.1: the server list it hands out points back at
 * itself. All state (accounts, roles, captchas) lives in memory and is lost when it stops.
 *
 * Usage: java StandInServer [port=5001] [noticeText [noticeUrl]]
 * A notice text, when given, is pushed (type 91) after every role list.
 */
public final class StandInServer {
    static final String HOST = "127.0.0.1";
    /** Heartbeat interval in client frames, sent back in reply 102. */
    static final int FRAME_INTERVAL = 250;
    /** The role-select screen reaches three slots (GameScreen.7 updateSlotSelect). */
    static final int MAX_ROLES = 3;
    static final long DELETE_DELAY_MS = 7L * 24 * 3600 * 1000;

    /** The server main started last (tests in the same JVM reach it through the system class loader). */
    static StandInServer running;

    final int port;
    /** The notice; tests may set it while the server runs. */
    volatile String noticeText;
    volatile String noticeUrl;
    private final Map<String, Account> accounts = new HashMap<String, Account>();
    private final Map<String, RoleData> rolesByName = new HashMap<String, RoleData>();
    private final Map<Integer, String> captchas = new HashMap<Integer, String>();
    private final Map<String, String> recommended = new HashMap<String, String>();
    private final Random random = new Random();
    final WorldService world = new WorldService();
    final BattleService battle = new BattleService();
    final MailService mail = new MailService(this);
    final SocialService social = new SocialService(this);
    private int nextAccountId = 1;
    private int nextRoleId = 10001;
    private int nextCaptchaId = 1;

    StandInServer(int port, String noticeText, String noticeUrl) {
        this.port = port;
        this.noticeText = noticeText;
        this.noticeUrl = noticeUrl;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 5001;
        StandInServer server = new StandInServer(port, args.length > 1 ? args[1] : null, args.length > 2 ? args[2] : "");
        running = server;
        ServerSocket listener = new ServerSocket(port, 50, InetAddress.getByName(HOST));
        System.out.println("stand-in server listening on " + HOST + ":" + port);
        for (int n = 1; ; n++) {
            Socket socket = listener.accept();
            new Thread(new Session(server, socket, n), "session-" + n).start();
        }
    }

    /** The server id is the port, so the client's id/level readings of an entry agree. */
    int serverId() {
        return (short) port;
    }

    private static String key(String name) {
        return name.toLowerCase();
    }

    // ---- captcha: an arithmetic question (type 2), answered once ----

    /** Returns {id, question}. */
    synchronized Object[] newCaptcha() {
        int a = 1 + random.nextInt(9);
        int b = 1 + random.nextInt(9);
        int id = nextCaptchaId++;
        captchas.put(id, Integer.toString(a + b));
        return new Object[] {id, a + "+" + b + "=?"};
    }

    synchronized boolean checkCaptcha(int id, String answer) {
        String expected = captchas.remove(id);
        return expected != null && expected.equals(answer.trim());
    }

    // ---- accounts ----

    synchronized Account findAccount(String name) {
        return accounts.get(key(name));
    }

    /** Null when the name is taken. */
    synchronized Account addAccount(String name, String password) {
        if (accounts.containsKey(key(name))) {
            return null;
        }
        Account a = new Account(nextAccountId++, name, password);
        accounts.put(key(name), a);
        recommended.remove(key(name));
        return a;
    }

    /** A free account name derived from a taken one, remembered with the password so it may register without captcha. */
    synchronized String recommendAccount(String name, String password) {
        String base = name.length() > 13 ? name.substring(0, 13) : name;
        for (int n = 1; ; n++) {
            String candidate = base + n;
            if (!accounts.containsKey(key(candidate)) && !recommended.containsKey(key(candidate))) {
                recommended.put(key(candidate), password);
                return candidate;
            }
        }
    }

    synchronized boolean isRecommended(String name, String password) {
        return password.equals(recommended.get(key(name)));
    }

    /** Quick registration: a generated account with a generated password. */
    synchronized Account quickAccount() {
        while (true) {
            String name = "mdq" + (100000 + random.nextInt(900000));
            if (!accounts.containsKey(key(name))) {
                Account a = addAccount(name, Integer.toString(100000 + random.nextInt(900000)));
                a.quick = true;
                return a;
            }
        }
    }

    // ---- roles ----

    /** The account's roles, after removing those whose deletion time has passed. */
    synchronized List<RoleData> rolesOf(Account a) {
        long now = System.currentTimeMillis();
        for (Iterator<RoleData> it = a.roles.iterator(); it.hasNext(); ) {
            RoleData r = it.next();
            if (r.deleteAt != 0 && now >= r.deleteAt) {
                it.remove();
                rolesByName.remove(key(r.name));
            }
        }
        return new ArrayList<RoleData>(a.roles);
    }

    synchronized RoleData findRole(Account a, int roleId) {
        for (RoleData r : rolesOf(a)) {
            if (r.id == roleId) {
                return r;
            }
        }
        return null;
    }

    /** Null when the name is taken. */
    synchronized RoleData createRole(Account a, String name, int faction, int head) {
        if (rolesByName.containsKey(key(name))) {
            return null;
        }
        RoleData r = new RoleData(nextRoleId++, a, name, faction, head);
        a.roles.add(r);
        rolesByName.put(key(name), r);
        return r;
    }

    /** A free role name of at most 6 characters derived from a taken one. */
    synchronized String suggestRoleName(String name) {
        for (int digits = 1; digits <= 5; digits++) {
            String base = name.length() > 6 - digits ? name.substring(0, 6 - digits) : name;
            int limit = (int) Math.pow(10, digits);
            for (int tries = 0; tries < 20; tries++) {
                String candidate = base + random.nextInt(limit);
                if (candidate.length() >= 2 && !rolesByName.containsKey(key(candidate))) {
                    return candidate;
                }
            }
        }
        return null;
    }

    synchronized RoleData roleNamed(String name) {
        return rolesByName.get(key(name));
    }

    synchronized RoleData roleWithId(int id) {
        for (RoleData r : rolesByName.values()) {
            if (r.id == id) {
                return r;
            }
        }
        return null;
    }

    synchronized void markDeleted(RoleData r, boolean deleting) {
        r.deleteAt = deleting ? System.currentTimeMillis() + DELETE_DELAY_MS : 0;
    }

    synchronized byte[] saveData(RoleData r) {
        return SaveData.encode(r);
    }

    synchronized void saveSetting(RoleData r, int key, int value) {
        r.settings.put(key, value);
    }
}
