/*
 * JUnit tests that drive the running game client, through key presses, taps and its forms, against
 * the StandInServer running in the same JVM, covering letters, parcels, chat, complaints and the
 * anti-bot check. A second player is a Peer: its own socket to that server, with a reader thread
 * that queues every incoming frame for the test thread to wait on. Tests reach client and server
 * state by reflection through the Client helpers, roleData and standIn. Each test builds its own
 * peer, and closePeer shuts that peer's socket after the test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Letters, parcels, chat, complaints and the anti-bot check against the stand-in. */
@RunWith(MidletRunner.class)
public class MailTest {
    /** Another player: a bare connection to the stand-in that registers, makes a role and enters the world. */
    static final class Peer extends Thread {
        /**
         * Connects to the port read from the server object, so the peer always talks to the server
         * this run started.
         */
        final Socket socket;
        final OutputStream out;
        /**
         * Shared between the reader thread, which only appends {Integer type, byte[] payload}
         * pairs, and the test thread, which reads and removes them. Vector makes each single call
         * synchronized.
         */
        final Vector frames = new Vector();
        final String account;
        String name;
        int id;

        /**
         * The constructor runs four requests in a fixed order. It waits for each reply of the same
         * type before sending the next, so once it returns the peer has an account, a role named
         * name with id id, and has entered with it.
         */
        Peer(String prefix) throws IOException {
            socket = new Socket("127.0.0.1", Client.intField(standIn(), "port"));
            out = socket.getOutputStream();
            account = Client.uniqueName(prefix, 16);
            setDaemon(true);
            // The reader thread has to be running before the first send, or the replies awaited
            // below would never be queued.
            start();
            send(2, new Out().str(account).str("pass1").str("").u8(0).u8(0).i16(0).i16(1).u8(1).str("").u8(0));
            await(2, null);
            send(1, new Out().str(account).str("pass1"));
            await(1, null);
            name = Client.uniqueName("p", 6);
            send(3, new Out().u8(0).str(name).u8(1).u8(1));
            byte[] created = await(3, null);
            // The role id is read little-endian from payload bytes 2..5 of the type-3 reply. For
            // example, bytes 2..5 of 7, 1, 0, 0 give 7 + 256 = 263.
            id = created[2] & 0xff | (created[3] & 0xff) << 8 | (created[4] & 0xff) << 16 | (created[5] & 0xff) << 24;
            send(4, new Out().i32(id).u8(0));
            // After this reply the peer is in the world, which is what later letters, chat lines
            // and friend requests need.
            await(4, null);
        }

        public void run() {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                // Each frame is a 4-byte header (payload length, then type, both unsigned 16-bit
                // little-endian), followed by the payload.
                while (true) {
                    byte[] head = new byte[4];
                    in.readFully(head);
                    // For example, a header of 44, 1, 46, 0 means a 300-byte payload (44 + 1×256)
                    // of type 46.
                    byte[] payload = new byte[head[0] & 0xff | (head[1] & 0xff) << 8];
                    in.readFully(payload);
                    frames.addElement(new Object[] {new Integer(head[2] & 0xff | (head[3] & 0xff) << 8), payload});
                }
            } catch (IOException closed) {
                // When the socket closes, a frame of type -1 with an empty payload is queued, so
                // await(-1, null) can detect that the server dropped the peer.
                frames.addElement(new Object[] {new Integer(-1), new byte[0]});
            }
        }

        void send(int type, Out p) throws IOException {
            byte[] b = p.toByteArray();
            // The header uses the same layout the reader parses. Lengths above 65535 would not fit
            // the two length bytes.
            out.write(new byte[] {(byte) b.length, (byte) (b.length >> 8), (byte) type, (byte) (type >> 8)});
            out.write(b);
            out.flush();
        }

        /** Waits for a frame of the type (whose payload holds text, if given), takes it and returns its payload. */
        byte[] await(int type, String text) {
            // Polls up to 100 times with 100 ms pauses, so it fails after about 10 seconds.
            for (int i = 0; i < 100; i++) {
                for (int k = 0; k < frames.size(); k++) {
                    Object[] f = (Object[]) frames.elementAt(k);
                    if (((Integer) f[0]).intValue() == type && (text == null || holds((byte[]) f[1], text))) {
                        // Removing the matched frame keeps a later await of the same type and text
                        // from matching the same reply again.
                        frames.removeElementAt(k);
                        return (byte[]) f[1];
                    }
                }
                Client.pause(100);
            }
            throw new AssertionError("peer got no " + type + " " + text);
        }

        /**
         * Unlike await, this checks once without waiting and leaves the frame queued. It is used
         * to prove a frame did not arrive after a later one did.
         */
        boolean got(int type, String text) {
            for (int k = 0; k < frames.size(); k++) {
                Object[] f = (Object[]) frames.elementAt(k);
                if (((Integer) f[0]).intValue() == type && holds((byte[]) f[1], text)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * The text is encoded as bare UTF-16LE characters, with no length prefix, and searched for
         * as a byte run anywhere in the payload. It therefore matches inside a str() field and
         * also inside longer text.
         */
        static boolean holds(byte[] b, String text) {
            // For example, "hi" becomes 68 00 69 00.
            byte[] t = new Out().chars(text).toByteArray();
            for (int i = 0; i + t.length <= b.length; i++) {
                int k = 0;
                while (k < t.length && b[i + k] == t[k]) {
                    k++;
                }
                if (k == t.length) {
                    return true;
                }
            }
            return false;
        }

        void close() throws IOException {
            // Closing the socket makes readFully throw in run, which queues the -1 frame and ends
            // the daemon thread.
            socket.close();
        }
    }

    /** A payload in the client's encoding. */
    static final class Out extends ByteArrayOutputStream {
        /**
         * ByteArrayOutputStream.write keeps only the low 8 bits, so u8(-1) writes 0xFF.
         */
        Out u8(int v) {
            write(v);
            return this;
        }

        /**
         * Little-endian: i16(300) writes 44, 1, and i16(-1) writes FF FF.
         */
        Out i16(int v) {
            return u8(v).u8(v >> 8);
        }

        Out i32(int v) {
            return i16(v).i16(v >> 16);
        }

        Out chars(String s) {
            for (int i = 0; i < s.length(); i++) {
                i16(s.charAt(i));
            }
            return this;
        }

        /**
         * The length prefix counts bytes, two per char: str("ab") writes 4, 0, 97, 0, 98, 0.
         */
        Out str(String s) {
            return i16(s.length() * 2).chars(s);
        }
    }

    private Peer peer;

    @After
    public void closePeer() throws IOException {
        // Tests that fail before creating their peer leave it null.
        if (peer != null) {
            peer.close();
        }
    }

    /**
     * Loads StandInServer through the system class loader and reads its static running field. The
     * test class itself runs as the MIDlet loader's copy, and this reaches the server the runner
     * started rather than a fresh class.
     */
    static Object standIn() {
        try {
            return Client.get(ClassLoader.getSystemClassLoader().loadClass("StandInServer"), "running");
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** The stand-in's record of a role (RoleData), by name. */
    static Object roleData(String name) throws Exception {
        Object server = standIn();
        // roleNamed is private to the server, so it is made accessible before the call.
        java.lang.reflect.Method m = server.getClass().getDeclaredMethod("roleNamed", String.class);
        m.setAccessible(true);
        return m.invoke(server, name);
    }

    /**
     * Writes the gold field of the role's server record directly. The second roleData call fetches
     * the same record to write to, so the role must exist by name on the server.
     */
    static void setGold(String role, int gold) throws Exception {
        java.lang.reflect.Field f = roleData(role).getClass().getDeclaredField("gold");
        f.setAccessible(true);
        f.setInt(roleData(role), gold);
    }

    static Role me() {
        return GameEngine.getGameData();
    }

    static MailScreen mailbox() {
        return Client.engine().inventory;
    }

    static ChatView chat() {
        return Client.engine().chat;
    }

    /** Opens the system menu (left soft key in the world) and picks the item by its label with two taps. */
    static void menu(String label) {
        // Presses the left soft key at most three times, stopping once screenState is 25, the
        // system menu state.
        for (int t = 0; t < 3 && Client.engine().screenState != 25; t++) {
            Client.press(Client.LEFT_SOFT);
        }
        String[] items = (String[]) Client.get(GameEngine.class, "SYSTEM_MENU");
        int i = 0;
        // A label not in SYSTEM_MENU runs past the array's end and throws.
        while (!items[i].equals(label)) {
            i++;
        }
        int rowH = GraphicsHelper.fontHeight() + 4;
        // The rows are centred on y 160. With a font height of 12 (row height 16), 5 items and
        // index 2, y = 160 - 40 + 32 + 8 = 160, the middle of row 2.
        int y = 160 - items.length * rowH / 2 + i * rowH + rowH / 2;
        // The first tap moves menuCursor onto the row. The loop below taps again until the menu
        // leaves state 25, which picks the item.
        for (int t = 0; t < 3 && Client.intField(Client.engine(), "menuCursor") != i; t++) {
            Client.tap(120, y);
        }
        for (int t = 0; t < 3 && Client.engine().screenState == 25; t++) {
            Client.tap(120, y);
        }
    }

    static Displayable current() {
        return Display.getDisplay(Client.screen().midlet).getCurrent();
    }

    /** Waits for a form of the class to show. */
    static Displayable waitShown(Class c) {
        // Waits up to 5 seconds (50 polls of 100 ms) for the MIDlet's current Displayable to be an
        // instance of c.
        for (int i = 0; i < 50 && !c.isInstance(current()); i++) {
            Client.pause(100);
        }
        assertTrue("shows " + c.getName() + ", not " + current(), c.isInstance(current()));
        return current();
    }

    /**
     * Sets a form's private TextField directly, read by field name through Client.get.
     */
    static void typeIn(Object form, String field, String text) {
        ((TextField) Client.get(form, field)).setString(text);
    }

    /** A form's command by its field name, run as the soft key would. */
    static void command(Displayable form, String which) {
        ((javax.microedition.lcdui.CommandListener) form).commandAction((Command) Client.get(form, which), form);
        // The pause gives the command's effects time to reach the client before the test checks
        // them.
        Client.pause(300);
    }

    /** The letter form shown (MailForm): content, optionally the typed recipient, then 发送. */
    static void sendLetter(String to, String text) {
        Displayable form = waitShown(MailForm.class);
        // A null recipient leaves nameField as the form filled it, as in a reply. An empty string
        // sends with an empty name.
        if (to != null) {
            typeIn(form, "nameField", to);
        }
        typeIn(form, "contentField", text);
        command(form, "sendCommand");
    }

    static void waitFor(String what, Check c) {
        // Polls up to 60 times at 100 ms, about 6 seconds, then asserts once more so a failure
        // reports what.
        for (int i = 0; i < 60 && !c.ok(); i++) {
            Client.pause(100);
        }
        assertTrue(what, c.ok());
    }

    abstract static class Check {
        abstract boolean ok();
    }

    static Mail[] mails() {
        Mail[] m = (Mail[]) Client.get(mailbox(), "mails");
        // A mailbox with no letters array counts as empty.
        return m == null ? new Mail[0] : m;
    }

    static int mailCount() {
        return Client.intField(mailbox(), "mailCount");
    }

    /** The chat page's last line (channel page 1..5), or an empty one. */
    static ItemList lastLine(int page) {
        LineQueue[] pages = (LineQueue[]) Client.get(chat(), "pages");
        int n = pages[page - 1].getCount();
        // Pages are numbered 1..5 and stored from index 0. An empty page yields a fresh ItemList,
        // so callers can read id and count without a null check.
        return n == 0 ? new ItemList() : pages[page - 1].items[n - 1];
    }

    /** The chat input form of the open chat window: the text, then 发送. */
    static void say(String text) {
        // The left soft key in the open chat window brings up the WorldChannelForm.
        Client.press(Client.LEFT_SOFT);
        WorldChannelForm form = (WorldChannelForm) waitShown(WorldChannelForm.class);
        form.inputField.setString(text);
        command(form, "sendCommand");
    }

    @Test
    public void lettersReadReplyAndDelete() throws Exception {
        Client.enterWorld();
        peer = new Peer("acct");
        // The peer sends a type-46 frame to my role id, then waits for a type-46 reply carrying
        // the same text.
        peer.send(46, new Out().u8(0).i32(me().id).str("hello from the peer"));
        peer.await(46, "hello from the peer");
        waitFor("the letter came", new Check() {
            boolean ok() {
                return mailCount() == 1;
            }
        });
        menu("信件");
        assertEquals(0, mailbox().screenState);
        assertEquals(peer.name, mails()[0].senderName);
        assertTrue(mails()[0].unread);
        // Two presses open the first letter. Opening it clears unread and moves the mailbox to
        // screenState 2.
        Client.press(Client.FIRE);
        Client.press(Client.FIRE);
        assertEquals("reading", 2, mailbox().screenState);
        assertFalse(mails()[0].unread);
        assertEquals("hello from the peer", mails()[0].messages[0].text);
        // A further press opens the reply form, so sendLetter needs no recipient here.
        Client.press(Client.FIRE);
        sendLetter(null, "thanks[#3]");
        // The [#3] face code travels literally in the text the peer receives.
        peer.await(189, "thanks[#3]");
        waitFor("the reply joins the letters", new Check() {
            boolean ok() {
                return mails()[0].messageCount == 2;
            }
        });
        assertTrue(mails()[0].messages[1].fromSelf);
        // Right soft, fire, four downs and fire pick the delete entry from the mailbox's menu,
        // which empties it.
        Client.press(Client.RIGHT_SOFT);
        Client.press(Client.FIRE);
        Client.press(Client.DOWN, 4);
        Client.press(Client.FIRE);
        assertEquals("删除信件", 0, mailCount());
    }

    @Test
    public void writeByNameAndToTheSystemMailbox() throws Exception {
        // This peer's account is made with the gm prefix before the client enters. The letter with
        // an empty recipient below also reaches it.
        peer = new Peer("gm");
        Client.enterWorld();
        menu("写信");
        sendLetter(peer.name, "a letter by name");
        peer.await(189, "a letter by name");
        menu("写信");
        // An empty recipient sends the letter to the system mailbox, answered by the message
        // asserted below.
        sendLetter("", "a question");
        peer.await(189, "a question");
        assertTrue(Client.message(), Client.message().startsWith("您的问题已提交系统信箱"));
    }

    @Test
    public void complaintGoesToTheGm() throws Exception {
        peer = new Peer("gm");
        Client.enterWorld();
        menu("投诉客服");
        assertTrue(Client.engine().menu instanceof ComplaintPage);
        // The second entry of the complaint page is chosen, and the peer receives the typed text
        // with the prefix checked literally.
        Client.press(Client.DOWN);
        Client.press(Client.FIRE);
        sendLetter(null, "rude answer");
        peer.await(189, "投诉客服2:rude answer");
        assertTrue(Client.message(), Client.message().startsWith("您提交的问题，已成功发信到GM信箱"));
    }

    /** 190 [n][parcel id i32]...: the first parcel's id. */
    static int firstParcel(byte[] list) {
        // Byte 0 is the parcel count. The first parcel id is little-endian in bytes 1..4.
        return list[1] & 0xff | (list[2] & 0xff) << 8 | (list[3] & 0xff) << 16 | (list[4] & 0xff) << 24;
    }

    /** System menu 邮寄物品, 名称查询, the name: the parcel compose. */
    static void composeTo(String name) {
        menu("邮寄物品");
        // The second option asks for the name in input form type 35. Confirming it opens the
        // compose screen, state 6.
        Client.press(Client.DOWN);
        Client.press(Client.FIRE);
        InputForm byName = Client.waitForm(35);
        Client.type(byName, "accountField", name);
        Client.command(byName, "okCommand");
        assertEquals("compose", 6, mailbox().screenState);
    }

    /** In the compose: the first item of the bag into the first slot. */
    static void attachFirstItem() {
        // The first press selects the first slot and the second puts the bag's first item into it.
        // The pause lets the compose screen update.
        Client.press(Client.FIRE);
        Client.press(Client.FIRE);
        Client.pause(200);
    }

    @Test
    public void parcelSendAndCollect() throws Exception {
        Client.enterWorld();
        peer = new Peer("acct");
        // Money is set on the server so the 3000 postage can be paid: 5000 - 3000 leaves the 2000
        // asserted below.
        setGold(me().name, 5000);
        setGold(peer.name, 1000);
        // Being friends puts the peer in the friend list that the first 邮寄物品 option shows.
        GameEngine.sendAddFriend(peer.id);
        waitFor("a friend", new Check() {
            boolean ok() {
                return Client.message().endsWith("加为好友。");
            }
        });
        Client.press(Client.FIRE);
        menu("邮寄物品");
        Client.press(Client.FIRE);
        waitFor("the friend list", new Check() {
            boolean ok() {
                return mailbox().screenState == 5;
            }
        });
        Client.press(Client.FIRE);
        assertEquals("compose to the friend", peer.name, Client.get(mailbox(), "recipientName"));
        // The item id is read before sending, because the bag slot empties once the parcel leaves.
        int item = me().getBagItem(0).itemId;
        attachFirstItem();
        assertEquals("postage shown", 3000, Client.intField(mailbox(), "postage"));
        Client.press(Client.LEFT_SOFT);
        waitFor("the item left the bag", new Check() {
            boolean ok() {
                return me().getBagItem(0) == null;
            }
        });
        assertEquals("money less the postage", 2000, me().getSilver());
        assertEquals("邮件已寄出，邮寄费用 3000", Client.message());
        Client.press(Client.FIRE);
        // The peer asks for its parcel list, takes the first parcel and checks the success byte.
        // The item id in the following type-193 frame, little-endian in bytes 1..2, must equal the
        // sent item.
        peer.send(105, new Out().u8(0));
        byte[] list = peer.await(190, me().name);
        peer.send(47, new Out().i32(firstParcel(list)));
        assertEquals(1, peer.await(47, null)[0]);
        byte[] slot = peer.await(193, null);
        assertEquals(item, slot[1] & 0xff | (slot[2] & 0xff) << 8);

        // The peer sends me a parcel carrying 500 in money and some text. Byte 1 of its reply is 1
        // on success.
        peer.send(46, new Out().u8(2).i32(me().id).u8(-1).i16(-1).u8(-1).i16(-1).i32(500).str("some silver"));
        assertEquals(1, peer.await(46, null)[1]);
        Client.press(Client.RIGHT_SOFT);
        menu("领取物品");
        waitFor("the parcel list", new Check() {
            boolean ok() {
                return mailbox().screenState == 7;
            }
        });
        assertEquals(peer.name, mailbox().senderNames[0]);
        // 加为好友 from the parcel menu; a parcel compose after it still answers its back key
        Client.press(Client.FIRE);
        // Two downs and fire pick the add-friend entry for the parcel's sender, who is already a
        // friend.
        Client.press(Client.DOWN, 2);
        Client.press(Client.FIRE);
        Client.awaitMessage("已经是你的好友了");
        Client.press(Client.FIRE);
        composeTo(peer.name);
        Client.press(Client.RIGHT_SOFT);
        menu("领取物品");
        waitFor("the parcel list again", new Check() {
            boolean ok() {
                return mailbox().screenState == 7;
            }
        });
        // Two presses open the first parcel, screenState 8. The left soft key collects it: 2000 +
        // 500 gives the 2500 waited for.
        Client.press(Client.FIRE);
        Client.press(Client.FIRE);
        assertEquals("the parcel", 8, mailbox().screenState);
        Client.press(Client.LEFT_SOFT);
        waitFor("the money collected", new Check() {
            boolean ok() {
                return me().getSilver() == 2500;
            }
        });
    }

    @Test
    public void parcelChecks() throws Exception {
        Client.enterWorld();
        // Sending to my own name with nothing attached is refused with a popup first. Once an item
        // is attached, the self-send is refused by message.
        composeTo(me().name);
        Client.press(Client.LEFT_SOFT);
        assertEquals("邮件内容至少一项不能为空！", Client.get(mailbox(), "popupText"));
        Client.press(Client.FIRE);
        attachFirstItem();
        Client.press(Client.LEFT_SOFT);
        assertEquals("不能给自己发送邮件！", Client.message());
        Client.press(Client.FIRE);
        Client.press(Client.RIGHT_SOFT);
        // An unknown name is only refused once the server answers, hence the wait.
        composeTo("nobody");
        attachFirstItem();
        Client.press(Client.LEFT_SOFT);
        waitFor("an unknown name refused", new Check() {
            boolean ok() {
                return "ID或名字无效，发送失败！".equals(Client.message());
            }
        });
        Client.press(Client.FIRE);
        // The peer gets no money set here, so postage cannot be paid and the attached item stays
        // in the bag.
        peer = new Peer("acct");
        Client.press(Client.RIGHT_SOFT);
        composeTo(peer.name);
        attachFirstItem();
        Client.press(Client.LEFT_SOFT);
        waitFor("no money for the postage", new Check() {
            boolean ok() {
                return Client.message().startsWith("金钱不足");
            }
        });
        assertNotNull("the item stays", me().getBagItem(0));
    }

    @Test
    public void chatChannelsFacesAndItemLinks() throws Exception {
        Client.enterWorld();
        peer = new Peer("acct");
        // The right soft key opens the chat window that say() expects.
        Client.press(Client.RIGHT_SOFT);
        say("hi all[#3]");
        peer.await(187, "hi all[#3]");
        waitFor("a face in my line", new Check() {
            boolean ok() {
                // A line ending in a face has its last item of kind 2.
                return lastLine(1).items[lastLine(1).count - 1].kind == 2;
            }
        });
        assertEquals("stamina paid", 80, me().getStamina());
        // Key '2' moves to chat page 2 before the item link is inserted through itemCommand.
        Client.press('2');
        Client.press(Client.LEFT_SOFT);
        WorldChannelForm form = (WorldChannelForm) waitShown(WorldChannelForm.class);
        command(form, "itemCommand");
        Client.press(Client.FIRE);
        form = (WorldChannelForm) waitShown(WorldChannelForm.class);
        // Picking the first bag item puts the link code [*0] into the input field.
        assertEquals("[*0]", form.inputField.getString());
        command(form, "sendCommand");
        peer.await(187, "[*0]");
        // A line right after the last one is refused with the alert asserted below, so it does not
        // reach the server.
        say("again");
        assertEquals("说话太快，发言失败", Client.get(chat(), "alertText"));
        Client.press(Client.FIRE);
        // An item link in the peer's page-2 line fills the last item's sender once shown.
        peer.send(40, new Out().u8(2).str("look[*12]"));
        waitFor("the peer's item link shows its item", new Check() {
            boolean ok() {
                ItemList line = lastLine(2);
                return line.id == peer.id && line.items[line.count - 1].sender != null;
            }
        });
        // Up, right and fire select the link in that line and open item detail, mode 5.
        Client.press(Client.UP);
        Client.press(Client.RIGHT);
        Client.press(Client.FIRE);
        assertEquals("item detail", 5, Client.intField(chat(), "mode"));
    }

    @Test
    public void speakerMenu() throws Exception {
        Client.enterWorld();
        peer = new Peer("acct");
        Client.press(Client.RIGHT_SOFT);
        say("me first");
        Client.press(Client.RIGHT_SOFT);
        Client.press(Client.RIGHT_SOFT);
        // Fire on my own line brings an alert instead of the speaker menu.
        Client.press(Client.FIRE);
        assertEquals("不能对自己操作", Client.get(chat(), "alertText"));
        Client.press(Client.FIRE);
        peer.send(40, new Out().u8(1).str("hello"));
        waitFor("the peer's line", new Check() {
            boolean ok() {
                return lastLine(1).id == peer.id;
            }
        });
        Client.press(Client.UP);
        Client.press(Client.FIRE);
        assertEquals("the speaker menu", 1, Client.intField(chat(), "mode"));
        // An ordinary role gets 6 entries. The GM test below expects 9 for a gm-prefixed account.
        assertEquals("no GM actions", 6, Client.intField(chat(), "menuCount"));
        // The second entry opens a letter form addressed to the speaker.
        Client.press(Client.DOWN);
        Client.press(Client.FIRE);
        sendLetter(null, "saw you talk");
        peer.await(189, "saw you talk");
    }

    @Test
    public void gmActionsFromChat() throws Exception {
        peer = new Peer("acct");
        // The role is made through the client's title screen with a gm-prefixed account, which
        // gives the extra chat actions.
        Client.toTitle();
        Client.register(Client.uniqueName("gm", 16), "pass1");
        Client.waitCreateScreen();
        Client.createRole(Client.uniqueName("g", 6));
        peer.send(40, new Out().u8(1).str("hello gm"));
        waitFor("the peer's line", new Check() {
            boolean ok() {
                return lastLine(1).id == peer.id;
            }
        });
        Client.press(Client.RIGHT_SOFT);
        Client.press(Client.FIRE);
        assertEquals("GM actions too", 9, Client.intField(chat(), "menuCount"));
        // The seventh entry mutes the peer. Its second line is answered with the same type-198
        // notice.
        Client.press(Client.DOWN, 6);
        Client.press(Client.FIRE);
        peer.await(198, "禁止发言");
        peer.send(40, new Out().u8(2).str("still here"));
        peer.await(198, "禁止发言");
        assertTrue(Client.message(), Client.message().startsWith("已禁止发言"));
        Client.press(Client.FIRE);
        Client.press(Client.FIRE);
        // The eighth entry makes the server close the peer's socket, seen as the -1 frame.
        Client.press(Client.DOWN, 7);
        Client.press(Client.FIRE);
        peer.await(-1, null);
    }

    @Test
    public void emoteMenu() throws Exception {
        Client.enterWorld();
        peer = new Peer("acct");
        Client.press(Client.RIGHT_SOFT);
        // Key '*' opens the face picker, mode 4.
        Client.press('*');
        assertEquals("the faces", 4, Client.intField(chat(), "mode"));
        Client.press(Client.RIGHT, 2);
        Client.press(Client.FIRE);
        peer.await(187, "[#3]");
        waitFor("the emote in the nearby page", new Check() {
            boolean ok() {
                // The emote appears as my own line on page 2, with face 3.
                return lastLine(2).id == me().id && lastLine(2).items[lastLine(2).count - 1].face == 3;
            }
        });
    }

    @Test
    public void antiBotCheck() throws Exception {
        Client.enterWorld();
        // Keys '0' then '6' open the check's input form, type 10.
        Client.press('0');
        Client.press('6');
        InputForm check = Client.waitForm(10);
        Client.type(check, "accountField", "????");
        Client.command(check, "okCommand");
        // A wrong answer brings a new form of type 10 along with the message.
        waitFor("wrong: a new picture", new Check() {
            boolean ok() {
                Object f = Client.get(Client.screen(), "activeForm");
                return f instanceof InputForm && ((InputForm) f).formType == 10;
            }
        });
        assertEquals("输入错误，请重新输入。", Client.message());
        check = Client.waitForm(10);
        Object service = Client.get(standIn(), "mail");
        // The expected answer is read from the server's mail service, keyed by my role id. It is
        // typed in lowercase and still passes.
        String answer = (String) ((java.util.Map) Client.get(service, "botChecks")).get(new Integer(me().id));
        Client.type(check, "accountField", answer.toLowerCase());
        Client.command(check, "okCommand");
        waitFor("passed", new Check() {
            boolean ok() {
                return Client.message().startsWith("验证通过");
            }
        });
    }

    @Test
    public void letterStoreKeepsLettersOverALogin() throws Exception {
        Client.enterWorld();
        final int myId = me().id;
        peer = new Peer("acct");
        Peer other = new Peer("acct");
        peer.send(46, new Out().u8(0).i32(myId).str("first"));
        waitFor("the first letter", new Check() {
            boolean ok() {
                return mailCount() == 1;
            }
        });
        menu("信件");
        Client.press(Client.FIRE);
        Client.press(Client.FIRE);
        assertFalse("read", mails()[0].unread);
        Client.toTitle();
        other.send(46, new Out().u8(0).i32(myId).str("second"));
        other.await(46, "second");
        PetsTest.enterAgain();
        waitFor("the stored letter and the one that waited", new Check() {
            boolean ok() {
                return mailCount() == 2;
            }
        });
        menu("信件");
        // After entering again, the unread waiting letter is listed before the stored,
        // already-read one.
        assertEquals("unread first", other.name, mails()[0].senderName);
        assertFalse(mails()[1].unread);
        Client.press(Client.DOWN);
        Client.press(Client.FIRE);
        Client.press(Client.FIRE);
        assertEquals("first", mails()[1].messages[0].text);
        // With "first", 19 more from this peer make 20 messages in one conversation, ending in the
        // full-mailbox message.
        for (int i = 0; i < 19; i++) {
            peer.send(46, new Out().u8(0).i32(myId).str("more " + i));
        }
        waitFor("a full conversation", new Check() {
            boolean ok() {
                return "信件已满，请清理信箱".equals(Client.message());
            }
        });
        Client.press(Client.FIRE);
        Client.press(Client.RIGHT_SOFT);
        Client.press(Client.FIRE);
        // Right soft, fire, five downs and fire choose clearing the whole mailbox.
        Client.press(Client.DOWN, 5);
        Client.press(Client.FIRE);
        assertEquals("清空信箱", 0, mailCount());
        Client.press(Client.FIRE);
        assertEquals("nothing to open", 0, mailbox().screenState);
        // Entering again still shows no letters, so the clear also reached the server's store.
        PetsTest.enterAgain();
        assertEquals(0, mailCount());
        other.close();
    }

    @Test
    public void chatStaminaChannelSwitchesAndTeam() throws Exception {
        peer = new Peer("acct");
        Client.toTitle();
        Client.register(Client.uniqueName("gm", 16), "pass1");
        Client.waitCreateScreen();
        Client.createRole(Client.uniqueName("g", 6));
        Client.press(Client.RIGHT_SOFT);
        // Between these two type-145 frames, the world line "quiet" never reaches the peer, as
        // asserted below.
        peer.send(145, new Out().u8(51).i32(0));
        say("quiet");
        peer.send(145, new Out().u8(51).i32(1));
        say("loud");
        peer.await(187, "loud");
        assertFalse("world channel off", peer.got(187, "quiet"));
        say("three");
        say("four");
        say("five");
        // loud, three, four and five used all stamina, so "six" is refused and not sent.
        assertEquals(0, me().getStamina());
        say("six");
        waitFor("no stamina left", new Check() {
            boolean ok() {
                return Client.message().startsWith("体力不足");
            }
        });
        assertFalse(peer.got(187, "six"));
        // The peer's type-35 frame is followed by a type-40 line on channel 3, which must show as
        // the peer's line on page 3.
        peer.send(35, new Out().u8(20).i32(me().id));
        peer.send(40, new Out().u8(3).str("team talk"));
        waitFor("a team line from the team", new Check() {
            boolean ok() {
                return lastLine(3).id == peer.id;
            }
        });
    }
}
