import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable
{
    public static short adCode = 1;
    public static boolean isVersion44 = adCode == 44;
    public static boolean isVersion45 = adCode == 45;
    private static String accountNameCache = "";
    private static String emptyText = "";
    public static boolean agreed = false;

    private long startTime = 0;

    private byte sceneId;

    private int sceneStep;
    public Image img_bg3;
    public Animation2 ani_k;
    public Animation2 ani_b;
    private byte[] pkg_len;
    private byte netState;
    private boolean autoConnect;
    private SocketClient gameNet;
    private SocketClient gameNetTwo;
    boolean net_isconnect2;
    private InputForm textBoxInput;
    public mainMidlet midx;
    public MailboxStore mailBoxStore;
    private String loginName;
    private String loginPwd;
    private int errSidx;
    private boolean netFlag = false;
    private boolean netWork_initFlag;

    private byte randomByte;
    public static boolean debugStartup;
    public static boolean debugDataLoaded;
    public static boolean debugEnabled;
    private byte actionType;
    private ServerEntry[] cachedConnectentitys;
    private byte cachedConnectIndex;
    private int sceneCheckIndex;

    private String myRandom;

    public int cntmoverom;
    public int Poseffect_x, Poseffect_y, Poseffect_z;
    public boolean splachExit = true;
    public boolean bgm_isok;
    private static byte reconnectCount;
    private boolean btn_key_flag = false;
    private byte selectedMenuIndex2 = -1;

    private int keyState = 0;

    private StringBuffer beginKey;

    public int countG;

    public boolean awaitingResponse;

    private long lastNetActivityTime;

    public final synchronized void onNetEvent(int net_state)
    {
        if (net_state == 2)
        {
            this.netFlag = true;

            // Connection is up: send the request the current scene is waiting for
            if (sceneId == 12)
            {
                showNetStatus(48);
                net_isconnect2 = true;
                int val1 = this.loginName.length();
                GraphicsHelper.writeShortLE(this.pkg_len, 0, val1 * 2);
                int len = 2;
                GraphicsHelper.writeString(this.pkg_len, len, this.loginName);
                len = (2 + val1 * 2);

                int val2 = this.loginPwd.length();
                GraphicsHelper.writeShortLE(this.pkg_len, len, val2 * 2);
                len += 2;
                GraphicsHelper.writeString(this.pkg_len, len, this.loginPwd);
                len = (len + val2 * 2);
                String val3 = "MDN73288";
                int len3 = val3.length();
                GraphicsHelper.writeShortLE(this.pkg_len, len, len3 * 2);
                len += 2;
                GraphicsHelper.writeString(this.pkg_len, len, val3);
                len = (len + len3 * 2);
                this.pkg_len[(len++)] = 0;
                this.pkg_len[(len++)] = 0;
                GraphicsHelper.writeShortLE(this.pkg_len, len, 0);
                len += 2;
                GraphicsHelper.writeShortLE(this.pkg_len, len, adCode);
                len += 2;
                if (this.mailBoxStore.hasTitle() == false)
                {
                    this.pkg_len[(len++)] = 1;
                }
                else
                {
                    this.pkg_len[(len++)] = 0;
                }
                String val4 = "JV";
                int len4 = val4.length();
                GraphicsHelper.writeShortLE(this.pkg_len, len, len4 * 2);
                len += 2;
                GraphicsHelper.writeString(this.pkg_len, len, val4);
                len = (len + len4 * 2);
                if (GraphicsHelper.hasRequiredClasses() == false)
                {
                    this.pkg_len[(len++)] = 0; 
                }
                else
                {
                    this.pkg_len[(len++)] = 1; 
                    String val5 = this.myRandom;
                    int len5 = val5.length();
                    GraphicsHelper.writeShortLE(this.pkg_len, len, len5 * 2);
                    len += 2;
                    GraphicsHelper.writeString(this.pkg_len, len, val5);

                    len = (len + len5 * 2);
                    GraphicsHelper.writeIntLE(this.pkg_len, len, this.sceneCheckIndex);
                    len += 4; 
                }

                this.gameNetTwo.dispatchPacket(2, this.pkg_len, len);
                GraphicsHelper.printLine("reqReg -- ");
                this.awaitingResponse = true;
                this.lastNetActivityTime = System.currentTimeMillis();
            }
            else if (sceneId == 14)
            {
                prepareLogin();
                this.awaitingResponse = true;
                this.lastNetActivityTime = System.currentTimeMillis();
                sendLogin();
            }
            else if (sceneId == 15)
            {
                showNetStatus(48);
                GraphicsHelper.printLine("netNotify ---GAME_GSERVERWAIT");
                net_isconnect2 = true;
                this.awaitingResponse = true;
                this.lastNetActivityTime = System.currentTimeMillis();
                requestServerList();
            }
            else if (sceneId == 18)
            {
                prepareLogin();
                sendLogin();
            }
            else if (sceneId == 20)
            {
                showNetStatus(48);
                net_isconnect2 = true;
                this.pkg_len[0] = 1;
                GraphicsHelper.writeShortLE(this.pkg_len, 1, 0);
                GraphicsHelper.writeShortLE(this.pkg_len, 3, adCode);
                gameNetTwo.dispatchPacket(157, this.pkg_len, 5);
                this.awaitingResponse = true;
                this.lastNetActivityTime = System.currentTimeMillis();
            }
            else if (sceneId == 21)
            {
                prepareLogin();
                this.pkg_len[0] = 2;
                int nameLen = this.loginName.length();
                GraphicsHelper.writeShortLE(this.pkg_len, 1, nameLen * 2);
                GraphicsHelper.writeString(this.pkg_len, 3, this.loginName);
                int len = (3 + nameLen * 2);
                int pwdLen = this.loginPwd.length();
                GraphicsHelper.writeShortLE(this.pkg_len, len, pwdLen * 2);
                len += 2;
                GraphicsHelper.writeString(this.pkg_len, len, this.loginPwd);
                len = (len + pwdLen * 2);
                int tokenLen = "MDN73288".length();
                GraphicsHelper.writeShortLE(this.pkg_len, len, tokenLen * 2);
                len += 2;
                GraphicsHelper.writeString(this.pkg_len, len, "MDN73288");
                len = (len + tokenLen * 2);
                GraphicsHelper.writeShortLE(this.pkg_len, len, 0);
                len += 2;
                GraphicsHelper.writeShortLE(this.pkg_len, len, adCode);
                len += 2;
                this.pkg_len[(len++)] = (byte) (agreed ? 1 : 0);
                gameNet.dispatchPacket(157, this.pkg_len, len);
                this.awaitingResponse = true;
                this.lastNetActivityTime = System.currentTimeMillis();
            }
            else if (sceneId == 1)
            {
                showNetStatus(48);
                net_isconnect2 = true;
                GraphicsHelper.printLine("netNotify ---GAME_TITLE");
            }
            else if (sceneId == 22)
            {
                showNetStatus(48);
                this.pkg_len[0] = 1;
                GraphicsHelper.writeShortLE(this.pkg_len, 1, 0);
                GraphicsHelper.writeShortLE(this.pkg_len, 3, adCode);
                gameNetTwo.dispatchPacket(165, this.pkg_len, 5);
            }
            else if (sceneId == 23)
            {
                showNetStatus(48);
                net_isconnect2 = true;
                requestRegVerify();
            }
            else if (sceneId == 24)
            {
                showNetStatus(48);
                net_isconnect2 = true;
                sendSelectServer((this.cachedConnectentitys[this.cachedConnectIndex]).level);
            }
        }
        else if (net_state == 3)
        {
            // Back to the title scene from any scene that was waiting on the connection
            if (sceneId == 12)
            {
                sceneId = 1;
                return;
            }
            if (sceneId == 14)
            {
                sceneId = 1;
                return;
            }
            if (sceneId == 20)
            {
                sceneId = 1;
                return;
            }
            if (sceneId == 23)
            {
                sceneId = 1;
                return;
            }
            if (sceneId == 18)
            {
                sceneId = 1;
                return;
            }
            if (sceneId == 15)
            {
                sceneId = 1;
                return;
            }
        }
        else if (net_state == 100)
        {
            this.errSidx = 100;
        }
        else if (net_state == 4)
        {
            this.errSidx = 8;
            GraphicsHelper.printLine("net stop  : 9");
            stopNet();
        }
        else if (net_state == 5)
        {
            GraphicsHelper.printLine("net stop  : 10");
            stopNet();

            reconnectCount++;
            this.netFlag = false;
            if (this.gameNet != null)
            {
                GraphicsHelper.printLine("net stop  : 6");
                this.gameNet.disconnect();
            }

            this.gameNet = new SocketClient(this);
            this.gameNet.setAddress((this.cachedConnectentitys[this.cachedConnectIndex]).description, (this.cachedConnectentitys[this.cachedConnectIndex]).id);
            this.bgm_isok = true;

            sceneId = 14;

            Display.getDisplay(this.midx).setCurrent(this); 

            if (autoConnect)
            {
                this.gameNet.connect();
            }
        }
        else if (net_state == 0)
        {
            GraphicsHelper.printLine("---- netNotify net == NetClient.NET_NOTCONNECT");
            errSidx = 7;
            sceneId = 1;
            sceneStep = 0;
        }

    }

    private static boolean isAlphanumeric(String str)
    {
        for (int i = 0; i < str.length(); i++)
        {
            char c = str.charAt(i);

            if (c > 0x7A)
            {
                return false;
            }
            if (c < 0x30)
            {
                return false;
            }
            while (c > 0x39 && c < 0x41)
            {
                return false;
            }
            while (c > 0x5A && c < 0x61)
            {
                return false;
            }
        }
        return true;
    }

    private boolean validateLogin()
    {
        if (loginName == null || loginName.length() == 0)
        {

            errSidx = 1;
            return false;

        }
        if (loginPwd == null || loginPwd.length() == 0)
        {
            errSidx = 2;
            return false;
        }
        if (!isAlphanumeric(loginName))
        {

            errSidx = 14;
            return false;
        }
        if (!isAlphanumeric(loginPwd))
        {
            errSidx = 15;
            return false;
        }
        return true;
    }

    private void sendRawRequest(String param1, int param2, int param3)
    {
        this.pkg_len[0] = this.actionType;
        int len = 1; 
        int str_len = param1.length();
        GraphicsHelper.writeShortLE(this.pkg_len, len, str_len * 2);
        len += 2;
        GraphicsHelper.writeString(this.pkg_len, len, param1);
        len = (len + str_len * 2);
        this.pkg_len[(len++)] = (byte) param2;
        this.pkg_len[(len++)] = (byte) param3;
        gameNet.dispatchPacket(3, this.pkg_len, len);
    }

    private void sendLogin()
    {
        if (isVersion44)
        {
            int len = 0; 
            int nameLen = this.loginName.length();
            GraphicsHelper.writeShortLE(this.pkg_len, len, nameLen * 2);
            len += 2;
            GraphicsHelper.writeString(this.pkg_len, len, this.loginName);
            int pwdLen = len + nameLen * 2;
            int pwdStrLen = (this.loginPwd.length() * 2);
            GraphicsHelper.writeShortLE(this.pkg_len, pwdLen, pwdStrLen);
            pwdLen += 2;
            GraphicsHelper.writeString(this.pkg_len, pwdLen, this.loginPwd);
            pwdLen = (pwdLen + pwdStrLen);
            int mobileLen = "MDN73288".length() * 2;
            GraphicsHelper.writeShortLE(this.pkg_len, pwdLen, mobileLen);
            pwdLen += 2;
            GraphicsHelper.writeString(this.pkg_len, pwdLen, "MDN73288");
            pwdLen = (pwdLen + mobileLen);
            GraphicsHelper.writeShortLE(this.pkg_len, pwdLen, 0);
            pwdLen += 2;
            GraphicsHelper.writeShortLE(this.pkg_len, pwdLen, adCode);
            pwdLen += 2;
            this.pkg_len[(pwdLen++)] = this.mailBoxStore.kind;
            this.pkg_len[(pwdLen++)] = 1;

            gameNet.dispatchPacket(1, this.pkg_len, pwdLen);
            GraphicsHelper.printLine("<MainCanvas>reqLoginNewDangle");
        }
        else if (isVersion45)
        {
            int len = 0; 
            int accountLen = emptyText.length() * 2;
            GraphicsHelper.writeShortLE(this.pkg_len, len, accountLen);
            len += 2;
            GraphicsHelper.writeString(this.pkg_len, len, emptyText);
            int passLen = len + accountLen;
            int accountNameLen = (accountNameCache.length() * 2);
            GraphicsHelper.writeShortLE(this.pkg_len, passLen, accountNameLen);
            passLen += 2;
            GraphicsHelper.writeString(this.pkg_len, passLen, accountNameCache);
            int deviceInfoLen = passLen + accountNameLen;
            int uuTokenLen = "MDN73288".length() * 2;
            GraphicsHelper.writeShortLE(this.pkg_len, deviceInfoLen, uuTokenLen);
            deviceInfoLen += 2;
            GraphicsHelper.writeString(this.pkg_len, deviceInfoLen, "MDN73288");
            deviceInfoLen = (deviceInfoLen + uuTokenLen);
            GraphicsHelper.writeShortLE(this.pkg_len, deviceInfoLen, 0);
            deviceInfoLen += 2;
            GraphicsHelper.writeShortLE(this.pkg_len, deviceInfoLen, adCode);
            deviceInfoLen += 2;
            this.pkg_len[(deviceInfoLen++)] = this.mailBoxStore.kind;

            gameNet.dispatchPacket(1, this.pkg_len, deviceInfoLen);
            GraphicsHelper.printLine("<MainCanvas>reqLoginUC");
        }
        else
        {
            int nameLen = this.loginName.length() * 2;
            GraphicsHelper.writeShortLE(this.pkg_len, 0, nameLen);
            GraphicsHelper.writeString(this.pkg_len, 2, this.loginName);
            int passLen = 2 + nameLen;
            int passStrLen = this.loginPwd.length() * 2;
            GraphicsHelper.writeShortLE(this.pkg_len, passLen, passStrLen);
            passLen += 2;
            GraphicsHelper.writeString(this.pkg_len, passLen, this.loginPwd);
            int tokenLen = passLen + passStrLen;
            int tokenStrLen = "MDN73288".length() * 2;
            GraphicsHelper.writeShortLE(this.pkg_len, tokenLen, tokenStrLen);
            tokenLen += 2;
            GraphicsHelper.writeString(this.pkg_len, tokenLen, "MDN73288");
            int extLen = tokenLen + tokenStrLen;
            GraphicsHelper.writeShortLE(this.pkg_len, extLen, 0);
            extLen += 2;
            GraphicsHelper.writeShortLE(this.pkg_len, extLen, adCode);
            extLen += 2;
            extLen++;
            this.pkg_len[(extLen++)] = 1;

            gameNet.dispatchPacket(1, this.pkg_len, extLen);
            GraphicsHelper.printLine("<MainCanvas>reqLogin");
        }
    }

    private void requestServerList()
    {
        GraphicsHelper.printLine("<MainCanvas>reqListServer:");
        GraphicsHelper.writeShortLE(this.pkg_len, 0, 0); 
        GraphicsHelper.writeShortLE(this.pkg_len, 2, adCode); 
        gameNetTwo.dispatchPacket(103, this.pkg_len, 4);
    }

    private void sendSelectServer(int param1)
    {

        GraphicsHelper.writeIntLE(this.pkg_len, 0, param1);
        this.pkg_len[4] = 1;
        gameNetTwo.dispatchPacket(173, this.pkg_len, 5);
    }

    private void requestRegVerify()
    {
        GraphicsHelper.writeShortLE(this.pkg_len, 0, 0);
        GraphicsHelper.writeShortLE(this.pkg_len, 2, adCode);
        GraphicsHelper.writeShortLE(this.pkg_len, 4, 288);
        gameNetTwo.dispatchPacket(166, this.pkg_len, 6);
        GraphicsHelper.printLine("reqRegVerify -- ");
    }

    public final void sendPacket(int opcode, byte[] payload, int length)
    {
        gameNet.dispatchPacket(opcode, payload, length);
    }

    private void sendRegisterInfo(int option)
    {
        GraphicsHelper.writeIntLE(this.pkg_len, 0, option);
        this.pkg_len[4] = (byte) (agreed ? 1 : 0);
        gameNet.dispatchPacket(4, this.pkg_len, 5);
    }

    private void requestSelectServer(int param1)
    {
        sceneId = 24;

        if (net_isconnect2)
        {
            sendSelectServer(param1);
        }
        else
        {
            connect();
        }
    }

    private void startRegister()
    {
        textBoxInput = null;

        sceneId = 12;

        randomByte = (byte) GraphicsHelper.randomInt(15);

        disconnect();
        connect();
    }

    private void startConnect()
    {
        this.netFlag = false;
        if (gameNet != null)
        {
            GraphicsHelper.printLine("net stop  : 1");
            gameNet.disconnect();
            gameNet = null;
        }
        gameNet = new SocketClient(this);

        gameNet.setAddress((cachedConnectentitys[cachedConnectIndex]).description,
                (cachedConnectentitys[cachedConnectIndex]).id);

        sceneId = 21;

        Display.getDisplay(this.midx).setCurrent(this); 

        if (autoConnect)
        {
            gameNet.connect();
        }
    }

    private void requestLoginVerify()
    {
        sceneId = 23;
        if (net_isconnect2)
        {
            requestRegVerify();
        }
        else
        {
            connect();
        }
    }

    public final void keyPressed(int key)
    {
        btn_key_flag = true;
        startTime = System.currentTimeMillis();

        // Key presses are recorded into beginKey on the title scene and in the mail editor
        if (48 == key)
        {
            this.keyState |= 0x0001;

            if (
            (sceneId == 7 && netState == 0) || (selectedMenuIndex2 == 1 && sceneId == 6))
            {
                this.beginKey.append("+N0");
                return;
            }
        }
        else if (49 == key)
        {
            this.keyState |= 0x0002;

            if (
            (sceneId == 7 && netState == 0) || (selectedMenuIndex2 == 1 && sceneId == 6))
            {
                this.beginKey.append("+N1");
                return;
            }
        }
        else if (50 == key)
        {
            this.keyState |= 0x0004;

            if (
            (sceneId == 7 && netState == 0) || (selectedMenuIndex2 == 1 && sceneId == 6))
            {
                this.beginKey.append("+N2");
                return;
            }
        }
        else if (51 == key)
        {
            this.keyState |= 0x0008;

            if (
            (sceneId == 7 && netState == 0) || (selectedMenuIndex2 == 1 && sceneId == 6))
            {
                this.beginKey.append("+N3");
                return;
            }
        }
        else if (52 == key)
        {
            this.keyState |= 0x0010;

            if (
            (sceneId == 7 && netState == 0) || (selectedMenuIndex2 == 1 && sceneId == 6))
            {
                this.beginKey.append("+N4");
                return;
            }
        }
        else if (53 == key)
        {
            this.keyState |= 0x0020;

            if (
            (sceneId == 7 && netState == 0) || (selectedMenuIndex2 == 1 && sceneId == 6))
            {
                this.beginKey.append("+N5");
                return;
            }
        }
        else if (54 == key)
        {
            this.keyState |= 0x0040;

            if (
            (sceneId == 7 && netState == 0) || (selectedMenuIndex2 == 1 && sceneId == 6))
            {
                this.beginKey.append("+N6");
                return;
            }
        }
        else if (55 == key)
        {
            this.keyState |= 0x0080;

            if (
            (sceneId == 7 && netState == 0) || (selectedMenuIndex2 == 1 && sceneId == 6))
            {
                this.beginKey.append("+N7");
                return;
            }
        }
        else if (56 == key)
        {
            this.keyState |= 0x0100;

            if (
            (sceneId == 7 && netState == 0) || (selectedMenuIndex2 == 1 && sceneId == 6))
            {
                this.beginKey.append("+N8");
                return;
            }
        }
        else if (57 == key)
        {
            this.keyState |= 0x0200;

            if (
            (sceneId == 7 && netState == 0) || (selectedMenuIndex2 == 1 && sceneId == 6))
            {
                this.beginKey.append("+N9");
                return;
            }
        }
        else if (42 == key)
        {
            this.keyState |= 0x0400;

            if (
            (sceneId == 7 && netState == 0) || (selectedMenuIndex2 == 1 && sceneId == 6))
            {
                this.beginKey.append("+*");
                return;
            }
        }
        else if (35 == key)
        {
            this.keyState |= 0x0800;

            if (
            (sceneId == 7 && netState == 0) || (selectedMenuIndex2 == 1 && sceneId == 6))
            {
                this.beginKey.append("+#");
                return;
            }
        }
        else if (-1 == key)
        {
            this.keyState = 0x1000;

            if (
            (sceneId == 7 && netState == 0) || (selectedMenuIndex2 == 1 && sceneId == 6))
            {
                this.beginKey.append("+Up");
                return;
            }
        }
        else if (-2 == key)
        {
            this.keyState = 0x8000;

            if (
            (sceneId == 7 && netState == 0) || (selectedMenuIndex2 == 1 && sceneId == 6))
            {
                this.beginKey.append("+Dw");
                return;
            }
        }
        else if (-3 == key)
        {
            this.keyState = 0x2000;

            if (
            (sceneId == 7 && netState == 0) || (selectedMenuIndex2 == 1 && sceneId == 6))
            {
                this.beginKey.append("+Lf");
                return;
            }
        }
        else if (-4 == key)
        {
            this.keyState = 0x4000;

            if (
            (sceneId == 7 && netState == 0) || (selectedMenuIndex2 == 1 && sceneId == 6))
            {
                this.beginKey.append("+Rt");
                return;
            }
        }
        else if (-6 == key || -21 == key)
        {
            this.keyState |= 0x00020000;

            if (
            (sceneId == 7 && netState == 0) || (selectedMenuIndex2 == 1 && sceneId == 6))
            {
                this.beginKey.append("+S1");
                return;
            }
        }
        else if (-7 == key || -22 == key)
        {
            this.keyState |= 0x00040000;

            if (
            (sceneId == 7 && netState == 0) || (selectedMenuIndex2 == 1 && sceneId == 6))
            {
                this.beginKey.append("+S2");
                return;
            }
        }
        else if (-5 == key)
        {
            this.keyState |= 0x00010000;

            if (
            (sceneId == 7 && netState == 0) || (selectedMenuIndex2 == 1 && sceneId == 6))
            {
                this.beginKey.append("+OK");
                return;
            }
        }
    }

    public final void keyReleased(int key)
    {
        btn_key_flag = false;
        if (48 == key)
        {
            this.keyState &= (~0x0001);
            return;
        }
        else if (49 == key)
        {
            this.keyState &= (~0x0002);
            return;
        }
        else if (50 == key)
        {
            this.keyState &= (~0x0004);
            return;
        }
        else if (51 == key)
        {
            this.keyState &= (~0x0008);
            return;
        }
        else if (52 == key)
        {
            this.keyState &= (~0x0010);
            return;
        }
        else if (53 == key)
        {
            this.keyState &= (~0x0020);
            return;
        }
        else if (54 == key)
        {
            this.keyState &= (~0x0040);
            return;
        }
        else if (55 == key)
        {
            this.keyState &= (~0x0080);
            return;
        }
        else if (56 == key)
        {
            this.keyState &= (~0x0100);
            return;
        }
        else if (57 == key)
        {
            this.keyState &= (~0x0200);
            return;
        }
        else if (42 == key)
        {
            this.keyState &= (~0x0400);
            return;
        }
        else if (35 == key)
        {
            this.keyState &= (~0x0800);
            return;
        }
        else if (-1 == key)
        {
            this.keyState &= (~0x1000);
            return;
        }
        else if (-2 == key)
        {
            this.keyState &= (~0x8000);
            return;
        }
        else if (-3 == key)
        {
            this.keyState &= (~0x2000);
            return;
        }
        else if (-4 == key)
        {
            this.keyState &= (~0x4000);
            return;
        }
        else if (-6 == key || -21 == key)
        {
            this.keyState &= (~0x00020000);
            return;
        }
        else if (-7 == key || -22 == key)
        {
            this.keyState &= (~0x00040000);
            return;
        }
        else if (-5 == key)
        {
            this.keyState &= (~0x00010000);
            return;
        }
    }

    public final boolean isKeyHeldLong()
    {
        if (System.currentTimeMillis() - startTime > 200 && btn_key_flag == true)
        {
            return true;
        }
        else
        {
            return false;
        }

    }

    private void requestServerWait()
    {
        sceneId = 15;

        randomByte = (byte) GraphicsHelper.randomInt(15);

        if (GameSession.cheatMode)
        {
            GraphicsHelper.printLine("Cheat getServer ,wait ----GAME_GSERVERWAIT");
            connect();
            return;
        }

        if (net_isconnect2)
        {

            awaitingResponse = true;
            lastNetActivityTime = System.currentTimeMillis();

            requestServerList();
        }
        else
        {
            GraphicsHelper.printLine("getServer ,wait ----GAME_GSERVERWAIT");
            connect();
        }
    }

}
