/*
 * Drives the login canvas through the Client helpers as a user would, then checks the canvas's
 * private fields, its alerts and its dialogs by reflection. Each test first reaches the title
 * menu, then walks through register, login, the server list, the role list, role creation or the
 * world, by key presses and form commands. Tests share only the running GameScreen and the server
 * object reached through the system class loader. Several tests write fields on one of these
 * (password, frameDelay, notice text) to force a case. The last test runs SocketClient against its
 * own ServerSocket to check how incoming bytes are split into frames.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.Socket;

import javax.microedition.io.SocketConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The login canvas jobs against the stand-in, one test each, then the rules they rest on. */
@RunWith(MidletRunner.class)
public class LoginTest {
    /**
     * Reads a private field of the current GameScreen, looking through superclasses; a missing
     * field ends in a RuntimeException.
     */
    private static Object screenField(String name) {
        return Client.get(Client.screen(), name);
    }

    /**
     * Unlike Client.get, this looks only at fields declared on the owner's own class, so an
     * inherited field fails with a RuntimeException wrapping NoSuchFieldException.
     */
    private static void set(Object owner, String name, Object value) {
        try {
            java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            f.set(owner, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The canvas's pending dialog code, which the tests poll: the assertions tie 2 to the
     * recommended account, 3 to a wrong password, 8 to a lost connection, 10 to the recommended
     * role name, 12 to the deletion notice and 13 to a wrong captcha.
     */
    private static int pending() {
        return Client.intField(Client.screen(), "pendingAction");
    }

    /**
     * The saved account record; tests read its title, subtitle, kind and level fields.
     */
    private static Object account() {
        return screenField("account");
    }

    /** The stand-in of this JVM (loaded by the system class loader, not the MIDlet's). */
    private static Object standIn() throws Exception {
        // The class is loaded through the system class loader so that its static running field is
        // the one the server was started with. A copy loaded by the MIDlet's loader would have its
        // own separate statics.
        return Client.get(ClassLoader.getSystemClassLoader().loadClass("StandInServer"), "running");
    }

    /** Title "进入游戏" with the saved account, then "上次登陆": the role list of that account. */
    static void login() {
        // toTitle comes first so that this works from any state, including the world; state 5 is
        // the login screen and state 10 the role list.
        Client.toTitle();
        Client.titleItem(0);
        Client.waitState(5);
        // Two rows down; other tests use one row down for the password form and three for the
        // server list.
        Client.press(Client.DOWN, 2);
        Client.press(Client.FIRE);
        Client.waitState(10);
    }

    /** A fresh account, registered through the form: ends on the create-role screen (heartbeat running). */
    private static void freshAccount() {
        // Registering leaves the session open on the create-role screen (state 6).
        Client.toTitle();
        Client.register(Client.uniqueName("acct", 16), "pass1");
        Client.waitCreateScreen();
    }

    /** Back in the world, enters the fresh role again through the role list; returns the role's name. */
    private static String enterWorldAndRelog() {
        Client.enterWorld();
        // The role name is read while still in the world, before login() closes the session on its
        // way to the title.
        String name = GameEngine.getGameData().name;
        login();
        return name;
    }

    /** The crash dialog's row: 0 自动重连, 1 手动登录 (up/down switch between them). */
    private static void dialogChoice(int row) {
        // There are only two rows and DOWN switches between them, so at most one press is needed
        // before FIRE.
        if (Client.intField(Client.screen(), "menuIndex") != row) {
            Client.press(Client.DOWN);
        }
        Client.press(Client.FIRE);
    }

    /** The frame loop still runs: it paints a few frames in half a second. */
    private static void assertRunning() {
        // animFrame2 serves as a frame counter, and more than three steps in 500 ms counts as
        // running. Callers first set frameDelay to 3 so that frames come fast enough to pass.
        int frames = Client.intField(Client.screen(), "animFrame2");
        Client.pause(500);
        assertTrue("frame loop runs", Client.intField(Client.screen(), "animFrame2") > frames + 3);
    }

    private static Object slot(int i) {
        // The role list's slots; slot 0 holds the first role created.
        return ((Object[]) screenField("characters"))[i];
    }

    private static String alertText() {
        Object current = Display.getDisplay(Client.screen().midlet).getCurrent();
        // A failed form check replaces the form with an Alert, so the current displayable is
        // asserted before its text is read.
        assertTrue("an alert shows", current instanceof Alert);
        return ((Alert) current).getString();
    }

    /** Back from an alert to the form (Display.setCurrent takes effect later, on the event thread). */
    private static void show(InputForm form) {
        // Polls up to 20 times 50 ms, one second in all, because setCurrent takes effect later.
        Display display = Display.getDisplay(Client.screen().midlet);
        if (display.getCurrent() != form) {
            display.setCurrent(form);
        }
        for (int i = 0; i < 20 && display.getCurrent() != form; i++) {
            Client.pause(50);
        }
    }

    private static void submit(InputForm form, String account, String password, String captcha) {
        // The form must have a captcha field, since all three fields are typed into before OK.
        show(form);
        Client.type(form, "accountField", account);
        Client.type(form, "passwordField", password);
        Client.type(form, "captchaField", captcha);
        Client.command(form, "okCommand");
    }

    @Test
    public void titleMoreGamesOpensThePortal() throws Exception {
        // A one-element array lets the anonymous handler pass the URL back out.
        final String[] url = new String[1];
        ClassLoader emulator = ClassLoader.getSystemClassLoader();
        // The emulator's message classes live in the system class loader, so the proxy has to
        // implement that loader's interface.
        Class listener = emulator.loadClass("org.microemu.app.ui.MessageListener");
        Object proxy = Proxy.newProxyInstance(emulator, new Class[] {listener}, new InvocationHandler() {
            public Object invoke(Object p, Method m, Object[] args) {
                // The third argument of the listener call is taken as the URL the title item sent.
                url[0] = (String) args[2];
                return null;
            }
        });
        // The listener is registered through the static addListener before the menu item is
        // chosen, so the message cannot be missed.
        emulator.loadClass("org.microemu.app.ui.Message").getMethod("addListener", listener).invoke(null, proxy);
        Client.toTitle();
        Client.titleItem(3);
        // Waits up to two seconds; the title screen must stay in state 1 afterwards.
        for (int i = 0; i < 20 && url[0] == null; i++) {
            Client.pause(100);
        }
        assertTrue(url[0], url[0].endsWith("http://wap.portal.example"));
        assertEquals(1, Client.state());
    }

    @Test
    public void registerFormRulesAndCaptcha() {
        Client.toTitle();
        Client.titleItem(1);
        InputForm form = Client.waitForm(1);
        assertNotNull("captcha field (hasRequiredClasses)", Client.get(form, "captchaField"));
        String answer = Client.captchaAnswer();
        // Each bad submission (empty account, a three-letter or underscored account, a
        // three-letter or hyphenated password, an empty captcha) shows an alert, and submit
        // returns to the form before the next one.
        submit(form, "", "pass1", answer);
        assertEquals("账号或者密码不能为空！", alertText());
        submit(form, "abc", "pass1", answer);
        assertEquals(GameData.messages[13], alertText());
        submit(form, "ab_cd", "pass1", answer);
        assertEquals(GameData.messages[13], alertText());
        submit(form, "abcd", "pa1", answer);
        assertEquals(GameData.messages[14], alertText());
        submit(form, "abcd", "pa-s1", answer);
        assertEquals(GameData.messages[14], alertText());
        submit(form, "abcd", "pass1", "");
        assertEquals("验证码不能为空！", alertText());
        String name = Client.uniqueName("cap", 16);
        // A wrong captcha on purpose: 99, or 98 when 99 is the real answer.
        submit(form, name, "pass1", answer.equals("99") ? "98" : "99");
        // Polls the reply for up to five seconds (50 × 100 ms).
        for (int i = 0; i < 50 && pending() != 13; i++) {
            Client.pause(100);
        }
        assertEquals("wrong captcha refused with a new one", 13, pending());
        assertEquals("验证码错误,请重新输入", screenField("message"));
        // FIRE dismisses the message and the form comes back with the account kept and a new
        // question, so the answer is worked out again from errorText.
        Client.press(Client.FIRE);
        form = Client.waitForm(1);
        assertEquals(name, ((javax.microedition.lcdui.TextField) Client.get(form, "accountField")).getString());
        Client.type(form, "captchaField", Client.captchaAnswer());
        Client.command(form, "okCommand");
        Client.waitCreateScreen();
        assertEquals(name, Client.get(account(), "title"));
    }

    @Test
    public void registerTakenNameOffersTheRecommendedAccount() {
        Client.toTitle();
        // The same name is registered twice with different passwords. On the second attempt the
        // server offers the name plus "1" (pending 2), FIRE accepts it, and the account keeps the
        // new password as its subtitle.
        String name = Client.uniqueName("taken", 16);
        Client.register(name, "pass1");
        Client.waitCreateScreen();
        Client.toTitle();
        Client.register(name, "other2");
        for (int i = 0; i < 50 && pending() != 2; i++) {
            Client.pause(100);
        }
        assertEquals("recommended-account dialog", 2, pending());
        String recommended = (String) screenField("recommendName");
        assertEquals(name + "1", recommended);
        Client.press(Client.FIRE);
        Client.waitCreateScreen();
        assertEquals(recommended, Client.get(account(), "title"));
        assertEquals("other2", Client.get(account(), "subtitle"));
    }

    @Test
    public void oneClickRegistrationLogsIn() {
        // Once on the title, the saved account's title is cleared and readState set false, so item
        // 0 takes the one-click path. That path yields an account whose name starts with "mdq",
        // with kind 8 and an empty role list.
        Client.toTitle();
        set(account(), "title", null);
        set(Client.screen(), "readState", Boolean.FALSE);
        Client.titleItem(0);
        Client.waitState(10);
        assertEquals(0, Client.intField(Client.screen(), "characterCount"));
        assertTrue(((String) Client.get(account(), "title")).startsWith("mdq"));
        assertEquals("160: a one-click account", 8, ((Number) Client.get(account(), "kind")).intValue());
        // With no roles, FIRE on the role list leads to the create-role screen.
        Client.press(Client.FIRE);
        Client.waitState(6);
    }

    @Test
    public void savedAccountPrefillsLoginAndWrongPasswordIsRefused() {
        // The login screen must be prefilled from the saved account, and a separate MailboxStore
        // under the same name is loaded to check that title and server level were persisted.
        freshAccount();
        String name = (String) Client.get(account(), "title");
        Client.toTitle();
        Client.titleItem(0);
        Client.waitState(5);
        assertEquals(name, screenField("accountName"));
        assertEquals("pass1", screenField("password"));
        MailboxStore stored = new MailboxStore("pvpjh", Client.screen());
        stored.load();
        assertEquals(name, Client.get(stored, "title"));
        assertEquals("server id read back as saved", Client.get(account(), "level"), Client.get(stored, "level"));
        // DOWN and FIRE open the password form (type 4), which takes the password in its
        // accountField. The next DOWN and FIRE send the login, and a refusal keeps state 5 with
        // pending 3 until FIRE clears it to 0.
        Client.press(Client.DOWN);
        Client.press(Client.FIRE);
        InputForm form = Client.waitForm(4);
        Client.type(form, "accountField", "wrong9");
        Client.command(form, "okCommand");
        Client.press(Client.DOWN);
        Client.press(Client.FIRE);
        for (int i = 0; i < 50 && pending() != 3; i++) {
            Client.pause(100);
        }
        assertEquals(5, Client.state());
        assertEquals("wrong password: messages[2]", 3, pending());
        Client.press(Client.FIRE);
        assertEquals(0, pending());
    }

    @Test
    public void serverListChoosesTheServer() {
        freshAccount();
        Client.toTitle();
        Client.titleItem(0);
        Client.waitState(5);
        Client.press(Client.DOWN, 3);
        Client.press(Client.FIRE);
        Client.waitState(7);
        ServerEntry[] servers = (ServerEntry[]) screenField("roles");
        assertEquals(1, servers.length);
        assertEquals("本机服务器", servers[0].name);
        assertEquals("127.0.0.1", servers[0].description);
        Client.press(Client.FIRE);
        Client.waitState(10);
    }

    @Test
    public void loginRetriesWhenNoReplyComes() throws Exception {
        freshAccount();
        Client.toTitle();
        Client.titleItem(0);
        Client.waitState(5);
        // enterRetryCount is static on GameScreen and is read before logging in, so only the retry
        // caused here is counted.
        int retries = ((Number) Client.get(GameScreen.class, "enterRetryCount")).intValue();
        Object server = standIn();
        // The test relies on holding the server object's monitor to hold back its reply. After 6.5
        // s the count must have risen by exactly one, and once the lock is released the login
        // reaches the role list.
        synchronized (server) {
            Client.press(Client.DOWN, 2);
            Client.press(Client.FIRE);
            Client.pause(6500);
            assertEquals(retries + 1, ((Number) Client.get(GameScreen.class, "enterRetryCount")).intValue());
        }
        Client.waitState(10);
    }

    @Test
    public void roleListEntersTheWorld() {
        String first = enterWorldAndRelog();
        // RIGHT moves to the empty second slot and FIRE opens role creation. After relogging, both
        // roles are listed in creation order, the new one at level 1, and RIGHT with FIRE enters
        // it.
        Client.press(Client.RIGHT);
        Client.press(Client.FIRE);
        Client.createRole(Client.uniqueName("r", 6));
        String second = GameEngine.getGameData().name;
        login();
        assertEquals(first, Client.get(slot(0), "name"));
        assertEquals(second, Client.get(slot(1), "name"));
        assertEquals(1, Client.intField(slot(1), "level"));
        Client.press(Client.RIGHT);
        Client.press(Client.FIRE);
        Client.waitWorld();
        assertEquals(second, GameEngine.getGameData().name);
    }

    @Test
    public void deleteRoleAndCancelTheDeletion() {
        enterWorldAndRelog();
        // RIGHT_SOFT then FIRE on the selected role asks for deletion and shows the seven-day
        // notice (pending 12). After relogging the slot has deleteState 1 with 167 hours left, and
        // the same keys cancel it.
        Client.press(Client.RIGHT_SOFT);
        Client.press(Client.FIRE);
        for (int i = 0; i < 50 && pending() != 12; i++) {
            Client.pause(100);
        }
        assertEquals("您的角色将在7天后删除，7天内可取消删除角色。", screenField("message"));
        Client.press(Client.FIRE);
        login();
        assertEquals("the stand-in keeps the deletion", 1, Client.intField(slot(0), "deleteState"));
        assertEquals(167L, ((Long) Client.get(slot(0), "deleteHoursLeft")).longValue());
        Client.press(Client.RIGHT_SOFT);
        Client.press(Client.FIRE);
        assertEquals(0, Client.intField(slot(0), "deleteState"));
        login();
        assertEquals("120 cancelled it", 0, Client.intField(slot(0), "deleteState"));
    }

    @Test
    public void createRoleChoicesAndRecommendedName() {
        // A first role is created so that its name is already taken when the second account tries
        // to use it.
        Client.enterWorld();
        String taken = GameEngine.getGameData().name;
        Client.toTitle();
        Client.register(Client.uniqueName("crt", 16), "pass1");
        Client.waitCreateScreen();
        // These arrow presses set the choices asserted at the end: faction kind 3, male, head 3.
        // LEFT_SOFT then opens the name form (type 5).
        Client.press(Client.RIGHT, 2);
        Client.press(Client.DOWN);
        Client.press(Client.RIGHT);
        Client.press(Client.DOWN);
        Client.press(Client.RIGHT);
        Client.press(Client.LEFT_SOFT);
        InputForm form = Client.waitForm(5);
        // "x" is shorter than two characters and is refused by an alert. The taken name brings the
        // recommended-name dialog, whose suggestion is held in defaultAddress and accepted with
        // FIRE.
        Client.type(form, "accountField", "x");
        Client.command(form, "okCommand");
        assertEquals("名称不能为空,须为2-6个数字,字母或汉字", alertText());
        show(form);
        Client.type(form, "accountField", taken);
        Client.command(form, "okCommand");
        for (int i = 0; i < 50 && pending() != 10; i++) {
            Client.pause(100);
        }
        assertEquals("recommended-name dialog", 10, pending());
        String recommended = (String) screenField("defaultAddress");
        Client.press(Client.FIRE);
        Client.waitWorld();
        Role role = GameEngine.getGameData();
        assertEquals(recommended, role.name);
        assertEquals("faction 水", 3, role.kind);
        assertFalse(role.female);
        assertEquals("second male head", 3, role.headId);
    }

    @Test
    public void serverNoticeAnswersNo() throws Exception {
        freshAccount();
        // The notice fields are written on the server object. noticeText is reset in finally so
        // later logins do not get the dialog even if an assertion fails.
        Object server = standIn();
        set(server, "noticeText", "[c1]新版本[c0]|请更新");
        set(server, "noticeUrl", "http://update.example");
        try {
            login();
            // ready marks the notice dialog, and serverName holds the update URL. Choosing the
            // second row declines, which leaves the canvas running on the role list.
            for (int i = 0; i < 20 && !Client.flag(Client.screen(), "ready"); i++) {
                Client.pause(100);
            }
            assertTrue("notice dialog", Client.flag(Client.screen(), "ready"));
            assertEquals("http://update.example", screenField("serverName"));
        } finally {
            set(server, "noticeText", null);
        }
        Client.press(Client.DOWN);
        Client.press(Client.FIRE);
        assertFalse(Client.flag(Client.screen(), "ready"));
        assertTrue("still running", Client.flag(Client.screen(), "running"));
        assertEquals(10, Client.state());
    }

    @Test
    public void connectionLossOffersReconnectAndManualLogin() throws Exception {
        Client.enterWorld();
        String name = GameEngine.getGameData().name;
        GameEngine first = Client.engine();
        ((SocketConnection) Client.get(screenField("connection"), "socket")).close();
        for (int i = 0; i < 50 && !Client.flag(first, "hasError"); i++) {
            Client.pause(100);
        }
        assertTrue("reconnect dialog", Client.flag(first, "hasError"));
        set(Client.screen(), "frameDelay", new Integer(3));
        assertRunning();
        // Row 0 reconnects into a new engine with the same role. A second loss with row 1 goes
        // back to the title with no engine, pending 8 and no leftover message text.
        dialogChoice(0);
        Client.waitWorld();
        assertNotSame(first, Client.engine());
        assertEquals(name, GameEngine.getGameData().name);
        ((SocketConnection) Client.get(screenField("connection"), "socket")).close();
        for (int i = 0; i < 50 && !Client.flag(Client.engine(), "hasError"); i++) {
            Client.pause(100);
        }
        dialogChoice(1);
        Client.waitState(1);
        assertNull(Client.engine());
        assertEquals("与服务器的连接已断开: messages[7]", 8, pending());
        assertNull("no earlier reply's text instead", screenField("message"));
    }

    @Test
    public void refusedReloginAfterReconnectKeepsRunning() throws Exception {
        Client.enterWorld();
        ((SocketConnection) Client.get(screenField("connection"), "socket")).close();
        for (int i = 0; i < 50 && !Client.flag(Client.engine(), "hasError"); i++) {
            Client.pause(100);
        }
        set(Client.screen(), "password", "changed1");
        dialogChoice(0);
        Client.waitState(5);
        assertEquals("refused: messages[2]", 3, pending());
        set(Client.screen(), "frameDelay", new Integer(3));
        assertRunning();
        assertFalse(Client.flag(Client.screen(), "reconnecting"));
        Client.press(Client.FIRE);
        Client.press(Client.RIGHT_SOFT);
        Client.waitState(1);
        assertRunning();
    }

    @Test
    public void systemMenuReturnsToTitle() {
        Client.enterWorld();
        // LEFT_SOFT opens the system menu, whose rows are centred on y=160 and are fontHeight+4
        // high. For example, with rowH 16, four items and the row at index 3, y = 160-32+48+8 =
        // 184. The same point is tapped twice before waiting for the title.
        Client.press(Client.LEFT_SOFT);
        String[] items = (String[]) Client.get(GameEngine.class, "SYSTEM_MENU");
        int row = java.util.Arrays.asList(items).indexOf("返回登录");
        int rowH = GraphicsHelper.fontHeight() + 4;
        int y = 160 - items.length * rowH / 2 + row * rowH + rowH / 2;
        Client.tap(120, y);
        Client.tap(120, y);
        Client.waitState(1);
        assertNull(Client.engine());
        assertNull(screenField("connection"));
    }

    @Test
    public void heartbeatReplySetsTheInterval() {
        freshAccount();
        set(Client.screen(), "frameDelay", new Integer(3));
        for (int i = 0; i < 30 && Client.intField(Client.screen(), "frameDelay") == 3; i++) {
            Client.pause(100);
        }
        assertEquals("reply 102", 250, Client.intField(Client.screen(), "frameDelay"));
    }

    /** SocketClient reassembles a frame split over several reads and splits several frames of one read. */
    @Test
    public void framesSplitAcrossReads() throws Exception {
        freshAccount();
        set(Client.screen(), "sendCounter", new Integer(0));
        ServerSocket listener = new ServerSocket(0);
        SocketClient client = new SocketClient(Client.screen());
        client.setAddress("127.0.0.1", listener.getLocalPort());
        client.connect();
        Socket peer = listener.accept();
        OutputStream out = peer.getOutputStream();
        byte[] heartbeat = {4, 0, 102, 0, 44, 1, 0, 0};
        // The eight-byte frame goes out in chunks of 3, 3 and 2 bytes, 100 ms apart, so that it
        // reaches the client over several reads.
        for (int i = 0; i < heartbeat.length; i += 3) {
            out.write(heartbeat, i, Math.min(3, heartbeat.length - i));
            out.flush();
            Client.pause(100);
        }
        // Two frames are written in one write; the message "x" proves the second was read, and
        // frameDelay 400 proves the first was.
        ByteArrayOutputStream two = new ByteArrayOutputStream();
        two.write(new byte[] {4, 0, 102, 0, (byte) 144, 1, 0, 0});
        two.write(new byte[] {5, 0, 118, 0, 0, 2, 0, 'x', 0});
        out.write(two.toByteArray());
        out.flush();
        for (int i = 0; i < 20 && !"x".equals(screenField("message")); i++) {
            Client.pause(100);
        }
        assertEquals("second frame of the read", "x", screenField("message"));
        assertEquals("first frame of the read", 400, Client.intField(Client.screen(), "frameDelay"));
        client.disconnect();
        peer.close();
        listener.close();
    }
}
