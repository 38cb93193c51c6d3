/*
 * Runs the mailbox as a state machine keyed by screenState. render draws the current state, and
 * update consumes pointer hits and GameEngine input flags, returning true when the caller should
 * leave the screen or hand control elsewhere. Conversations live in mails (at most 50, one per
 * sender). addMail, updateMail and receiveMail fill that array, and the last two also write
 * through GameScreen.instance.account. A second list of parcel mails with attachments is held in
 * parallel arrays installed by setSenderList. A draft parcel keeps its recipient, two attachment
 * slots, gold and message text in fields until resetCompose clears them. Images are loaded when a
 * state is entered (sortMails for the list, openCompose for the compose frames, setSenderList for
 * the parcel list).
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 信箱界面：信件列表、阅读、写信与收件列表
final class MailScreen
{
    /**
     * Engine that supplies the overlay image, scroll arrows, pop-up messages and info queries; its
     * own screenState is also read in state 5.
     */
    private GameEngine gameCanvas;
    // 0 信件列表, 1 信件菜单, 2 阅读信件, 3 选择收信人, 4/5 玩家选择, 6 写信, 7 收件列表, 8 收件详情, 9 信息查询
    public int screenState;
    /**
     * Row index into mails in states 0 to 2, into the recipient menu in state 3, and into the
     * parcel arrays in states 7 and 8; it is -1 when the mail list is empty.
     */
    private int selectedIndex;
    /**
     * Row of the popup action menu: 0 to 5 over the mail list, 0 to 3 over the parcel list.
     */
    private int subCursor;
    /**
     * First visible row; the mail list shows 9 rows and the parcel list 8.
     */
    private int scrollTop;
    /**
     * Count of filled entries at the front of mails; the add paths stop at 50.
     */
    private int mailCount;
    /**
     * One conversation per sender, allocated with 50 slots on the first add and replaced by a
     * fresh 50-slot array in sortMails.
     */
    private Mail[] mails;
    /**
     * Player picker drawn and driven in state 4; built by startRequest and set to null once a
     * player is chosen.
     */
    private ItemMenu netTask;
    /**
     * Friend list drawn and driven in state 5; built by startProtocol and set to null once a
     * friend is chosen.
     */
    private PlayerListView protocol;
    private Image mailIcons;
    private Image faceIcons;
    private Image mainIcons;
    private Image frameIcon;
    private Image flagIcon;
    private Image costBarIcon;
    private Image tipIcon;
    /**
     * Index of the message drawn at the top of the reading view; drawMailView walks from here down
     * to index 0, and it starts at messageCount - 1.
     */
    private int lineScroll;
    /**
     * Cleared by drawMailView when a message started below y=291 and could not be drawn; update
     * lets lineScroll decrease only while it is false.
     */
    private boolean moreLines;
	/**
	 * First of the parallel parcel arrays; all of them are indexed by the same row and sized by
	 * setSenderList.
	 */
	public int[] mailIds;
    private int[] senderIds;
	public String[] senderNames;
    private Gear[][] attachmentItems;
    private int[][] attachmentCounts;
	private int[] senderGold;
    private String[] senderMessages;
    private int[] senderHours;
    private int senderCount;
	/**
	 * Two attachment slots of the draft; a null entry is an empty slot.
	 */
	private TradeSlot[] attachments;
    /**
     * Bag item picker, active while subState is 4; a new one is made each time an attachment slot
     * is confirmed.
     */
    private ItemPanel itemPicker;
    /**
     * Keypad for the gold amount, active while subState is 1; created once and reused.
     */
    private NumberKeypad moneyPicker;
    /**
     * Sub-mode: in compose 0 is field selection, 1 the gold keypad and 4 the item picker; over the
     * parcel list 6 means the action menu is open.
     */
    private int subState;
    private String popupText;
    /**
     * While true the compose popup is drawn over everything and update only waits for it to be
     * dismissed.
     */
    private boolean popupVisible;

    /**
     * When true the recipient menu has three rows instead of four, and a friend chosen in state 5
     * opens compose directly instead of the text input.
     */
    public boolean limitedMode = false;
    private String recipientName = "";
	private String messageText;
    /**
     * Compose field under the cursor: 0 and 1 are the attachment slots, 2 the gold box, 3 the
     * message box.
     */
    private byte selectedSlot;
    /**
     * A positive id makes the draft go out through sendMailById; otherwise recipientName is used.
     */
    private int recipientId;
    /**
     * Parcel row shown in state 8, found by searching mailIds.
     */
    private int senderIndex;
	private int gold;
	/**
	 * Number of non-empty draft parts (each attachment, gold above zero, a non-empty message);
	 * sending needs at least one.
	 */
	private byte filledSlots;
	/**
	 * Fee shown on the compose screen, recomputed on every compose update.
	 */
	private int postage;
    
    MailScreen(GameEngine canvas)
    {
        // mailCount is still zero at this point, so selectedIndex stays -1 until sortMails sets
        // it.
        gameCanvas = canvas;
        screenState = -1;
        selectedIndex = -1;
        if (mailCount > 0)
            selectedIndex = 0;
    }
    
    public void sortMails()
    {
        // Enters the mail list with the cursor on the first mail, or -1 when there are none, and
        // reorders mails so unread conversations come first. Each unread mail is inserted before
        // the first read mail already placed, shifting the rest down one, and each read mail is
        // appended, so order within each group is kept. Example: read A, unread B, read C, unread
        // D becomes B, D, A, C.
        screenState = 0;
        selectedIndex = -1;
        scrollTop = 0;
        if (mailCount > 0)
            selectedIndex = 0;
        // mailIcons is reloaded every time because leaving the list sets it to null.
        mailIcons = GraphicsHelper.loadImage("/res/pic/mail.png");
        faceIcons = ImageManager.getInstance().getImage("/res/pic/face.png");
        flagIcon = ImageManager.getInstance().getImage("/res/pic/flag.png");
        mainIcons = ImageManager.getInstance().getImage("/res/pic/main.png");
		{
			int sortedCount = 0;
            // With no mails the array is left as it is.
            if (mailCount != 0)
            {
                // 未读信件排在已读信件之前
        		Mail[] sorted = new Mail[50];
                for (int i = 0; i < mailCount; ++i)
                {
                    Mail mail = mails[i];
                    // A read mail goes straight to the end of the sorted part.
                    int insertAt = sortedCount;
                    if (mail.unread)
                    {
                        // Find the first read mail already placed; if there is none, the unread
                        // mail is appended.
                        for (int k = 0; k < sortedCount; ++k)
                        {
                            if (!sorted[k].unread)
                            {
                                insertAt = k;
                                break;
                            }
                        }
                        // Shift from the back so no entry is overwritten before it has moved.
                        for (int k = sortedCount - 1; k >= insertAt; --k)
                            sorted[k + 1] = sorted[k];
                        sorted[insertAt] = mail;
                    }
                    else
                        sorted[insertAt] = mail;
                    ++sortedCount;
                }
                // The sorted array replaces mails; mailCount is unchanged because every mail was
                // placed exactly once.
                mails = null;
                mails = sorted;
            }
        }
    }
    
    public void openCompose(int id, String name)
    {
        // Enters compose for this recipient with two empty attachment slots. Gold and message text
        // are not cleared here, so whatever resetCompose last left stays. The frame, flag, tip and
        // cost-bar images are loaded only when not loaded yet.
        recipientId = id;
        recipientName = name;
        screenState = 6;
        attachments = new TradeSlot[2];
        if (frameIcon == null)
            frameIcon = ImageManager.getInstance().getImage("/res/pic/frame.png");
        if (flagIcon == null)
            flagIcon = ImageManager.getInstance().getImage("/res/pic/flag.png");
        if (tipIcon == null)
            tipIcon = ImageManager.getInstance().getImage("/res/pic/tinfo.png");
        if (costBarIcon == null)
            costBarIcon = ImageManager.getInstance().getImage("/res/pic/cbar.png");
    }
    
    public void openRecipientMenu()
    {
        // Enters the recipient menu with the first row selected and reloads the mail and face
        // images it and the later states draw from.
        screenState = 3;
        mailIcons = GraphicsHelper.loadImage("/res/pic/mail.png");
        faceIcons = ImageManager.getInstance().getImage("/res/pic/face.png");
        selectedIndex = 0;
    }
    
    public void setSenderList(int[] ids, int[] fromIds, String[] names, Gear[][] items, int[][] counts, int[] golds, String[] messages, int[] hours)
    {
        // Copies parcel mail data into fresh parallel arrays and shows the parcel list at row 0.
        // Every input array needs at least ids.length entries and every items and counts row at
        // least two, or the copy throws ArrayIndexOutOfBoundsException. The Gear objects are
        // shared with the caller, not copied, so the lazy icon loading in drawSenderDetail changes
        // the caller's objects too.
        screenState = 7;
        selectedIndex = 0;
        scrollTop = 0;
        // ids.length alone sets the row count; the other arrays are read only up to it.
        senderCount = ids.length;
        mailIds = new int[senderCount];
        senderIds = new int[senderCount];
        senderNames = new String[senderCount];
        attachmentCounts = new int[senderCount][2];
        attachmentItems = new Gear[senderCount][2];
        senderGold = new int[senderCount];
        senderMessages = new String[senderCount];
        senderHours = new int[senderCount];
        for (int i = 0; i < senderCount; i++)
        {
            mailIds[i] = ids[i];
            senderIds[i] = fromIds[i];
            senderNames[i] = names[i];
            attachmentCounts[i][0] = counts[i][0];
            attachmentCounts[i][1] = counts[i][1];
            attachmentItems[i][0] = items[i][0];
            attachmentItems[i][1] = items[i][1];
            senderGold[i] = golds[i];
            senderMessages[i] = messages[i];
            senderHours[i] = hours[i];
        }
        // Loaded only when missing, since this list can open without going through sortMails.
        if (mailIcons == null)
            mailIcons = GraphicsHelper.loadImage("/res/pic/mail.png");
    }
    private void drawMailList(Graphics g)
    {
        int i = 0;
        g.setColor(0x262123);
        g.fillRect(0, 0, 240, 320);
        GameScreen.instance.drawTopFrame(g, 0);
        GraphicsHelper.drawImageRegion(g, mailIcons, 0, 0, 49, 13, 96, 4);
        GameScreen.instance.drawTiledFrame(g, 2, 22, 236, 282);
        g.setColor(0xE3B869);
        i = 57;
        for (int j = 0; j < 10; j++)
        {
            g.drawLine(16, i, 224, i);
            i += 26;
        }
        // Stays true only if the loop ends because the mails ran out; reaching a tenth visible row
        // clears it. The value is then passed to drawScrollArrows.
        boolean bDrawMoreIndicator = true;
        GraphicsHelper.drawImageRegion(g, mailIcons, 0, 26, 35, 11, 16, 36);
        GraphicsHelper.drawImageRegion(g, mailIcons, 0, 48, 47, 11, 178, 36);
        int i2 = 83;
        if (selectedIndex >= 0)
        {
            g.setColor(0xD89209);
            g.fillRect(4, 83 + 26 * (selectedIndex - scrollTop) - GraphicsHelper.fontHeight() - 2, 232, GraphicsHelper.fontHeight() + 2);
        }
        g.setColor(0);
        int iFrom = scrollTop;
        for (; iFrom < mailCount; ++iFrom)
        {
            if (iFrom >= scrollTop + 9)
            {
                bDrawMoreIndicator = false;
                break;
            }
            Mail pCurMail = mails[iFrom];
            // Unread mails get a 14x10 icon, read ones a 14x14 icon, both cut from mainIcons.
            if (pCurMail.unread)
                GraphicsHelper.drawImageRegion(g, mainIcons, 53, 15, 14, 10, 16, i2 - 15);
            else
                GraphicsHelper.drawImageRegion(g, mainIcons, 111, 0, 14, 14, 16, i2 - 19);
            // The name is followed by an opening bracket, a tag in red or green chosen by
            // official, then a closing bracket.
            String nameStr = new StringBuffer().append(pCurMail.senderName).append("\u3010").toString();
            g.drawString(nameStr, 32, i2 - GraphicsHelper.fontHeight() - 1, 20);
            int nameStrLen = GraphicsHelper.stringWidth(nameStr);
            if (pCurMail.official) {
                g.setColor(0xFF0000);
                g.drawString("\u5B98\u65B9", nameStrLen + 32, i2 - GraphicsHelper.fontHeight() - 1, 20);
            } else {
                g.setColor(0x2C8C2E);
                g.drawString("\u73A9\u5BB6", nameStrLen + 32, i2 - GraphicsHelper.fontHeight() - 1, 20);
            }
            // The closing bracket's x is measured from the name, the bracket and the red tag text,
            // and the same x is used for both tag kinds.
            String nameStrOff = new StringBuffer().append(pCurMail.senderName).append("\u3010\u5B98\u65B9").toString();
            int nameStrOffLen = GraphicsHelper.stringWidth(nameStrOff);
            g.setColor(0);
            g.drawString("\u3011", nameStrOffLen + 32, i2 - GraphicsHelper.fontHeight() - 1, 20);
            // The conversation's message count is drawn in its own column at x=192.
            String countStr = Integer.toString(pCurMail.messageCount);
            g.drawString(countStr, 192, i2 - GraphicsHelper.fontHeight() - 1, 20);
            i2 += 26;
        }
        gameCanvas.drawScrollArrows(g, scrollTop, bDrawMoreIndicator);
        // Soft-key labels cut from the engine's overlay image at the two bottom corners.
        GraphicsHelper.drawImageRegion(g, gameCanvas.overlayImage, 0, 0, 24, 11, 12, 306);
        GraphicsHelper.drawImageRegion(g, gameCanvas.overlayImage, 0, 33, 24, 11, 204, 306);
    }
    
    // 按表情标记与可用宽度把信件文本切成若干段
    private void wrapMessage(String senderName, MailMessage pMsg)
    {
        // Splits pMsg.text into ChatItem segments with an x offset and a row number; drawMailView
        // later draws row r at y + 26 * r and adds 16 to x. The first row starts after the speaker
        // label: the player's name and a colon for own messages, otherwise the sender name, colon,
        // bracketed tag and a space, each plus 48. Text wraps so no row extends past x=208.
        int lineNo = 0;
        Role self = GameEngine.getGameData();
        int x;
        if (pMsg.fromSelf)
            x = 48 + GraphicsHelper.stringWidth(new StringBuffer().append(self.name).append(":").toString());
        else
        {
            String str2 = new StringBuffer().append(senderName).append(":").toString();
            x = 48 + GraphicsHelper.stringWidth(new StringBuffer().append(str2).append("\u3010\u5b98\u65b9\u3011 ").toString());
        }
        String s = pMsg.text;
        int length = s.length();
        int start = 0;
        int pos = 0;
        int width = 0;
        while (pos < length)
        {
            // A positive result means a face tag at start whose number occupies tagLen characters
            // from start + 2 and whose full length is tagLen + 3.
            int tagLen = GameEngine.parseFaceCode(s, start);
            if (tagLen > 0)
            {
                ChatItem segment = new ChatItem();
                segment.kind = 2;
                segment.x = x;
                segment.row = lineNo;
                segment.face = GraphicsHelper.parseIntOrDefault(s.substring(start + 2, start + 2 + tagLen));
                pMsg.addSegment(segment);
                start += tagLen + 3;
                pos = start;
                // A face takes 16 pixels; once x passes 208 the next item begins a new row at x=0.
                x += 16;
                if (x > 208)
                {
                    x = 0;
                    lineNo++;
                }
                continue;
            }
            // A tag found after some plain text first flushes that text as a segment at the
            // current x; the next pass then sees the tag at start.
            if (GameEngine.parseFaceCode(s, pos) > 0)
            {
                ChatItem segment = new ChatItem();
                segment.kind = 0;
                segment.text = s.substring(start, pos);
                segment.x = x;
                segment.row = lineNo;
                segment.color = 0;
                pMsg.addSegment(segment);
                x += width;
                start = pos;
                width = 0;
                continue;
            }
            // Character widths accumulate until the run would pass 208 - x; the text before this
            // character then becomes a segment and the character starts the next row at x=0.
            // Example: from x=100 the limit is 108, so with 12-pixel characters nine fit (108) and
            // the tenth (120) moves down.
            width += GraphicsHelper.charWidth(s.charAt(pos));
            if (width > 208 - x)
            {
                ChatItem segment = new ChatItem();
                segment.kind = 0;
                segment.text = s.substring(start, pos);
                segment.x = x;
                segment.row = lineNo;
                segment.color = 0;
                pMsg.addSegment(segment);
                x = 0;
                lineNo++;
                start = pos;
                width = 0;
                continue;
            }
            // pos only advances when the character fitted, so the character that overflowed is
            // measured again on the new row.
            pos++;
        }
        // Text left after the loop becomes the last segment on the current row.
        if (start < length)
        {
            ChatItem segment = new ChatItem();
            segment.text = s.substring(start);
            segment.kind = 0;
            segment.x = x;
            segment.row = lineNo;
            segment.color = 0;
            pMsg.addSegment(segment);
        }
    }
    
    public void render(Graphics g)
    {
        // Draws the current state; states 4, 5 and 9 hand drawing to the player picker, the friend
        // list and the info panel. debugMessage records a marker before and after each draw call.
        if (screenState == 0)
        {
            GameEngine.debugMessage = "MalSysDw0";
            drawMailList(g);
            GameEngine.debugMessage = "MalSysDw0#";
        }
        else if (screenState == 1)
        {
            GameEngine.debugMessage = "MalSysDw1";
            drawMailList(g);
            GameEngine.debugMessage = "MalSysDw1#";
            // The action menu has six rows of fontHeight + 1 plus a border pixel, is centred on
            // the 240x320 screen, and is as wide as the first label plus 2, but at least 68.
            int menuHeight = 6 * (GraphicsHelper.fontHeight() + 1) + 1;
            String firstItem = "\u67E5\u770B\u4FE1\u4EF6";
            int textWidth = GraphicsHelper.stringWidth("\u67E5\u770B\u4FE1\u4EF6");
            int menuWidth = textWidth + 2;
            if (menuWidth < 68)
                menuWidth = 68;
            int menuX = (240 - menuWidth) / 2;
            int menuY = (320 - menuHeight) / 2;
            g.setColor(0x885B0F);
            g.drawRect(menuX, menuY, menuWidth, menuHeight);
            g.setColor(0xFDE5AE);
            g.fillRect(menuX + 1, menuY + 1, menuWidth - 1, menuHeight - 1);
            g.setColor(0xD89209);
            // The highlight row follows subCursor using the same row height as the labels.
            g.fillRect(menuX + 1, menuY + 1 + subCursor * (GraphicsHelper.fontHeight() + 1), menuWidth - 1, GraphicsHelper.fontHeight() + 1);
            g.setColor(0);
            int textY = menuY + 2;
            // All six labels share the x that centres the first label.
            int textX = menuX + (menuWidth - textWidth) / 2;
            g.drawString(firstItem, textX, textY, 20);
            textY += GraphicsHelper.fontHeight() + 1;
            g.drawString("\u4FE1\u606F\u67E5\u8BE2", textX, textY, 20);
            textY += GraphicsHelper.fontHeight() + 1;
            g.drawString("\u52A0\u4E3A\u597D\u53CB", textX, textY, 20);
            textY += GraphicsHelper.fontHeight() + 1;
            g.drawString("\u67E5\u770B\u5E97\u94FA", textX, textY, 20);
            textY += GraphicsHelper.fontHeight() + 1;
            g.drawString("\u5220\u9664\u4FE1\u4EF6", textX, textY, 20);
            g.drawString("\u6E05\u7A7A\u4FE1\u7BB1", textX, textY + (GraphicsHelper.fontHeight() + 1), 20);
            GraphicsHelper.fontHeight();
			GameEngine.debugMessage = "MalSysDw11#";
        }
        else if (screenState == 2)
        {
            GameEngine.debugMessage = "MalSysDw2";
            drawMailView(g);
            GameEngine.debugMessage = "MalSysDw2#";
        }
        else if (screenState == 3)
        {
            GameEngine.debugMessage = "MalSysDw3";
            drawRecipientMenu(g);
            GameEngine.debugMessage = "MalSysDw3#";
        }
        else if (screenState == 4)
        {
            GameEngine.debugMessage = "MalSysDw4";
            netTask.render(g);
            GameEngine.debugMessage = "MalSysDw4#";
        }
        else if (screenState == 5)
        {
            GameEngine.debugMessage = "MalSysDw5";
            protocol.drawFriendList(g);
            GameEngine.debugMessage = "MalSysDw5#";
        }
        else if (screenState == 6)
        {
            GameEngine.debugMessage = "MalSysDw6";
            drawCompose(g);
            GameEngine.debugMessage = "MalSysDw6#";
        }
        else if (screenState == 7)
        {
            GameEngine.debugMessage = "MalSysDw7";
            drawSenderList(g);
            GameEngine.debugMessage = "MalSysDw7#";
        }
	   else if (screenState == 8)
        {
            GameEngine.debugMessage = "MalSysDw8";
            drawSenderDetail(g);
            GameEngine.debugMessage = "MalSysDw8#";
        }
        else if (screenState == 9)
        {
            PlayerInfoPanel.getInstance(gameCanvas).draw(g);
        }
	}

    private void drawMailView(Graphics g)
    {
        // Shows the selected conversation: messages from index lineScroll down to 0, each with a
        // timestamp in small digits, the speaker label and the wrapped text, 26 pixels per row.
        // Drawing stops at the first message starting below y=291, which clears moreLines.
        g.setColor(0x262123);
        g.fillRect(0, 0, 240, 320);
        GameScreen.instance.drawTopFrame(g, 0);
        GraphicsHelper.drawImageRegion(g, mailIcons, 0, 13, 49, 13, 96, 4);
        GameScreen.instance.drawTiledFrame(g, 2, 22, 236, 282);
        g.setColor(0xE3B869);
        int i = 57;
        for (int j = 0; j < 10; j++)
        {
            g.drawLine(16, i, 224, i);
            i += 26;
        }
        Mail mail = null;
        GameEngine.debugMessage = "MalSysDmA";
        // The selected mail is read only when the array exists; with no mail nothing but the frame
        // is drawn.
        if (mails != null)
            mail = mails[selectedIndex];
        Role self = GameEngine.getGameData();
        int y = 57;
        moreLines = true;
        g.setColor(0);
        GameEngine.debugMessage = "MalSysDmB";
        if (mail != null && mail.messages != null && mail.messages.length > 0)
        {
            // The message at lineScroll comes first and older indices follow down the screen.
            for (int k = lineScroll; k >= 0; k--)
            {
                MailMessage msg = mail.messages[k];
                if (msg != null)
                {
                    // A message is skipped entirely, not cut, when its first row would start below
                    // y=291.
                    if (y > 291)
                    {
                        moreLines = false;
                        break;
                    }
                    g.setColor(0x8C1973);
                    GameEngine.debugMessage = "MalSysDmC";
                    // 时间：月-日 时:分，每位数字取自信件图标中的小数字
                    int timeY = y - 6;
                    // Each digit is a 3x5 cell at x = digit * 3 in row y=64 of mailIcons; values
                    // below 10 get a leading zero cell. Example: month 7 draws the cells at x=0
                    // and x=21, month 12 the cells at x=3 and x=6.
                    if (msg.month < 10)
                    {
                        GraphicsHelper.drawImageRegion(g, mailIcons, 0, 64, 3, 5, 16, timeY);
                        GraphicsHelper.drawImageRegion(g, mailIcons, msg.month * 3, 64, 3, 5, 20, timeY);
                    }
                    else
                    {
                        GraphicsHelper.drawImageRegion(g, mailIcons, msg.month / 10 * 3, 64, 3, 5, 16, timeY);
                        GraphicsHelper.drawImageRegion(g, mailIcons, msg.month % 10 * 3, 64, 3, 5, 20, timeY);
                    }
                    // The cells at x=30 and x=33 are the separators between month and day and
                    // between hour and minute.
                    GraphicsHelper.drawImageRegion(g, mailIcons, 30, 64, 3, 5, 24, timeY);
                    if (msg.day < 10)
                    {
                        GraphicsHelper.drawImageRegion(g, mailIcons, 0, 64, 3, 5, 28, timeY);
                        GraphicsHelper.drawImageRegion(g, mailIcons, msg.day * 3, 64, 3, 5, 32, timeY);
                    }
                    else
                    {
                        GraphicsHelper.drawImageRegion(g, mailIcons, msg.day / 10 * 3, 64, 3, 5, 28, timeY);
                        GraphicsHelper.drawImageRegion(g, mailIcons, msg.day % 10 * 3, 64, 3, 5, 32, timeY);
                    }
                    if (msg.hour < 10)
                    {
                        GraphicsHelper.drawImageRegion(g, mailIcons, 0, 64, 3, 5, 40, timeY);
                        GraphicsHelper.drawImageRegion(g, mailIcons, msg.hour * 3, 64, 3, 5, 44, timeY);
                    }
                    else
                    {
                        GraphicsHelper.drawImageRegion(g, mailIcons, msg.hour / 10 * 3, 64, 3, 5, 40, timeY);
                        GraphicsHelper.drawImageRegion(g, mailIcons, msg.hour % 10 * 3, 64, 3, 5, 44, timeY);
                    }
                    GraphicsHelper.drawImageRegion(g, mailIcons, 33, 64, 3, 5, 48, timeY);
                    if (msg.minute < 10)
                    {
                        GraphicsHelper.drawImageRegion(g, mailIcons, 0, 64, 3, 5, 52, timeY);
                        GraphicsHelper.drawImageRegion(g, mailIcons, msg.minute * 3, 64, 3, 5, 56, timeY);
                    }
                    else
                    {
                        GraphicsHelper.drawImageRegion(g, mailIcons, msg.minute / 10 * 3, 64, 3, 5, 52, timeY);
                        GraphicsHelper.drawImageRegion(g, mailIcons, msg.minute % 10 * 3, 64, 3, 5, 56, timeY);
                    }
                    GameEngine.debugMessage = "MalSysDmD";
                    // Own messages are labelled with the player's name; others get the sender name
                    // with the same bracketed red or green tag as the list, now chosen by the
                    // message's own official flag.
                    if (msg.fromSelf)
                    {
                        g.drawString(new StringBuffer().append(self.name).append(":").toString(), 64, y - GraphicsHelper.fontHeight(), 20);
                    }
                    else
                    {
                        String nameStr = new StringBuffer().append(mail.senderName).append("\u3010").toString();
                        g.drawString(nameStr, 64, y - GraphicsHelper.fontHeight(), 20);
                        int nameStrLen = GraphicsHelper.stringWidth(nameStr);
                        if (msg.official)
                        {
                            g.setColor(0xFF0000);
                            g.drawString("\u5B98\u65B9", nameStrLen + 64, y - GraphicsHelper.fontHeight(), 20);
                        }
                        else
                        {
                            g.setColor(0x2C8C2E);
                            g.drawString("\u73A9\u5BB6", nameStrLen + 64, y - GraphicsHelper.fontHeight(), 20);
                        }
                        int nameStrOffLen = GraphicsHelper.stringWidth(new StringBuffer().append(mail.senderName).append("\u3010\u5B98\u65B9").toString());
                        g.setColor(0x8C1973);
                        g.drawString("\u3011\uFF1A", nameStrOffLen + 64, y - GraphicsHelper.fontHeight(), 20);
                    }
                    // A message takes at least one row even if it has no segments.
                    int lines = 1;
                    GameEngine.debugMessage = "MalSysDmE";
                    // Segments are built only while the message has none.
                    if (msg.segmentCount == 0)
                        wrapMessage(mail.senderName, msg);
                    GameEngine.debugMessage = "MalSysDmF";
                    for (int n = 0; n < msg.segmentCount; n++)
                    {
                        ChatItem segment = msg.segments[n];
                        if (segment != null)
                        {
                            GameEngine.debugMessage = "MalSysDmG";
                            // Segments whose row would fall below y=291 are not drawn, and the
                            // rest of the message is dropped.
                            if (y + segment.row * 26 > 291)
                                break;
                            if (segment.kind != 0 && segment.kind != 1)
                            {
                                if (segment.kind == 2)
                                {
                                    int lineY = y + segment.row * 26;
                                    // Faces are 15x15 cells, nine per row in faceIcons, numbered
                                    // from 1. Example: face 10 is column 0, row 1, so the cell is
                                    // cut from (0, 15).
                                    int faceX = (segment.face - 1) % 9 * 15;
                                    int faceY = (segment.face - 1) / 9 * 15;
                                    GraphicsHelper.drawImageRegion(g, faceIcons, faceX, faceY, 15, 15, 16 + segment.x, lineY - 15);
                                }
                            }
                            else
                            {
                                int lineY = y + segment.row * 26;
                                g.setColor(segment.color);
                                g.drawString(segment.text, 16 + segment.x, lineY - GraphicsHelper.fontHeight(), 20);
                                GraphicsHelper.stringWidth(segment.text);
                            }
                            // The message's height in rows follows the row of the last segment
                            // drawn.
                            lines = segment.row + 1;
                        }
                    }
                    y += lines * 26;
                }
            }
            GameEngine.debugMessage = "MalSysDmH";
            // The first argument is the number of messages with an index above lineScroll, which
            // are not drawn.
            gameCanvas.drawScrollArrows(g, mail.messageCount - 1 - lineScroll, moreLines);
            if (GameEngine.logoImage != null)
                g.drawImage(GameEngine.logoImage, 0, 0, 20);
            // A fixed notice scrolls across the top of the screen in green.
            GraphicsHelper.drawScrollingText1(g,
                    "\u8bf7\u4e0d\u8981\u8f7b\u6613\u544a\u8bc9\u4ed6\u4eba\u8d26\u53f7\u3001\u5bc6\u7801\u4e0e\u5bc6\u4fdd\u7b49\u4e2a\u4eba\u91cd\u8981\u4fe1\u606f\uff0c\u4ee5\u9632\u88ab\u9a97!",
                    2, 2, 236, 3, 0x00FF00);
            GameEngine.debugMessage = "MalSysDmI";
            // Soft-key labels differ from the list screen in the left corner.
            GraphicsHelper.drawImageRegion(g, gameCanvas.overlayImage, 0, 99, 24, 11, 12, 306);
            GraphicsHelper.drawImageRegion(g, gameCanvas.overlayImage, 0, 33, 24, 11, 204, 306);
        }
    }

    public boolean update()
    {
        // Handles one input step for the current state and returns true when the caller should
        // close the mailbox or switch elsewhere. In the list and menu states, flags 4096 and 32768
        // move the cursor back and forward, 65536 or 131072 confirm, and 262144 generally leaves
        // the current state.
        if (screenState == 0)
        {
            boolean bStartX = false;
            int i = 0;
			// Visible rows are min(9, mailCount - scrollTop); a tap on the selected row confirms
			// it, a tap on another row only selects it.
			while (i < (9 < mailCount - scrollTop ? 9 : mailCount - scrollTop))
            {
                if (GameScreen.isPointerIn(0, 64 + i * 26, 240, 18, false))
                {
                    if (selectedIndex != scrollTop + i)
                        selectedIndex = scrollTop + i;
                    else
                        bStartX = true;
                    break;
                }
				++i;
            }
            // The on-screen arrow at (78, 306) only counts when rows are hidden above; the one at
            // (146, 306) only when rows are hidden below.
            if ((scrollTop > 0 && GameScreen.isPointerIn(78, 306, 21, 13, false)) || GameEngine.hasFlag(4096))
            {
                if (selectedIndex > 0)
                {
                    --selectedIndex;
                    if (selectedIndex < scrollTop)
                        --scrollTop;
                }
            }
            else if ((scrollTop + 9 < mailCount && GameScreen.isPointerIn(146, 306, 21, 13, false)) || GameEngine.hasFlag(32768))
            {
                if (selectedIndex < mailCount - 1)
                {
                    ++selectedIndex;
                    // Scroll one step so the selection stays within the 9 visible rows.
                    if (scrollTop + 9 <= selectedIndex)
                        ++scrollTop;
                }
            }
            else if (bStartX || GameEngine.hasFlag(65536) || GameEngine.hasFlag(131072))
            {
                // The menu opens only when there is a selected mail.
                if (selectedIndex >= 0)
                {
                    screenState = 1;
                    subCursor = 0;
                }
            }
            else if (GameEngine.hasFlag(262144))
            {
                // Leaving the list frees mailIcons; sortMails loads it again on the next visit.
                screenState = -1;
                mailIcons = null;
                return true;
            }
            return false;
        }
        if (screenState == 1)
        {
            boolean bStartX = false;
            // Menu rows are 18 pixels tall from y=105; unlike the list, the loop does not stop at
            // the first hit.
            for (int i = 0; i < 6; i++)
            {
                if (GameScreen.isPointerIn(86, 105 + i * 18, 68, 18, false))
                {
                    if (subCursor != i)
                        subCursor = i;
                    else
                        bStartX = true;
                }
            }
            if (GameEngine.hasFlag(4096))
            {
                if (subCursor > 0)
                    --subCursor;
            }
            else if (GameEngine.hasFlag(32768))
            {
                if (subCursor < 5)
                    ++subCursor;
            }
            else if (bStartX || GameEngine.hasFlag(65536) || GameEngine.hasFlag(131072))
            {
                if (subCursor == 0)  //----- 查看信件
                {
                    // Stored messages are loaded from the account store once per mail, and the
                    // first read clears unread and reports the mail's message count through
                    // writeEntryData.
                    Mail mail = mails[selectedIndex];
                    if (!mail.loaded)
                    {
                        GameScreen.instance.account.loadRecords(mail);
                        mail.loaded = true;
                    }
                    if (mail.unread)
                    {
                        mail.unread = false;
                        GameScreen.instance.account.writeEntryData(mail.senderId, mail.messageCount);
                    }
                    screenState = 2;
                    // Reading starts with the highest message index at the top.
                    lineScroll = mail.messageCount - 1;
                }
                else if (subCursor == 1)  //----- 信息查询
                {
                    gameCanvas.sendInfoQuery(3, mails[selectedIndex].senderId);
                    screenState = 9;
                    // The panel is started only after the query has been sent; state 9 then draws
                    // and updates it.
                    PlayerInfoPanel.getInstance(gameCanvas).startQuery(mails[selectedIndex].senderName);
                }
                else if (subCursor == 2) //----- 加为好友
                {
                    GameEngine.sendAddFriend(mails[selectedIndex].senderId);
                    screenState = 0;
                }
                else if (subCursor == 3) //----- 查看店铺
                {
                    GameEngine.sendViewStall(mails[selectedIndex].senderId);
                }
                else if (subCursor == 4) //----- 删除信件
                {
                    // Deleting shifts later mails down one, clears the freed last slot, removes
                    // the stored entry, and pulls selectedIndex back if it fell off the end.
                    // Example: with three mails and the last one selected, two remain and
                    // selectedIndex becomes 1.
                    screenState = 0;
                    int index = selectedIndex;
                    Mail pSelMail = mails[index];
                    for (int i = index; i < mailCount - 1; i++)
                    {
                        mails[i] = mails[i + 1];
                    }
                    mails[mailCount - 1] = null;
                    --mailCount;
                    GameScreen.instance.account.removeEntry(pSelMail.senderId, pSelMail.storeIndex);
                    if (mailCount == 0)
                        selectedIndex = -1;
                    else if (selectedIndex >= mailCount)
                        --selectedIndex;
                }
                else if (subCursor == 5) //----- 清空信箱
                {
                    screenState = 0;
                    // The store is cleared first, then every in-memory mail; the cursor goes to -1
                    // and the view to the top.
                    GameScreen.instance.account.clearEntries();
                    for (int i = 0; i < mailCount; i++)//清空mails[]中的所有信件对象；
                    {
                        mails[i] = null;
                    }
                    mailCount = 0;
                    selectedIndex = -1;
                    scrollTop = 0;
                }
            }
            else if (GameEngine.hasFlag(262144))
            {
                screenState = 0;
            }
            return false;
        }
        if (screenState == 2)
        {
            // Raising lineScroll is capped at messageCount - 1; lowering it is allowed only when
            // the last draw ran out of room.
            if (GameScreen.isPointerIn(78, 306, 21, 13, false) || GameEngine.hasFlag(4096))
            {
                Mail mail = mails[selectedIndex];
                if (lineScroll < mail.messageCount - 1)
                    ++lineScroll;
            }
            else if (GameScreen.isPointerIn(146, 306, 21, 13, false) || GameEngine.hasFlag(32768))
            {
                if (!moreLines)
                    --lineScroll;
            }
            else if (GameEngine.hasFlag(65536) || GameEngine.hasFlag(131072)) //----- 回复信件
            {
                // Reply goes to the text input screen with the sender's id and name.
                Mail mail = mails[selectedIndex];
                GameScreen.instance.showTextInput(mail.senderId, mail.senderName);
            }
            else if (GameEngine.hasFlag(262144))
            {
                screenState = 0;
            }
        }
        else if (screenState == 3)
        {
            boolean bStartX = false;
            // Recipient rows are 26 pixels apart from y=64; there is no break, so every row is
            // tested.
            for (int i = 0; i < 4; i++)
            {
                if (GameScreen.isPointerIn(0, 64 + i * 26, 240, 18, false))
                {
                    if (selectedIndex != i)
                        selectedIndex = i;
                    else
                        bStartX = true;
                }
            }
            if (GameEngine.hasFlag(4096))
            {
                if (selectedIndex > 0)
                    --selectedIndex;
            }
            else if (GameEngine.hasFlag(32768))
            {
                // The last row index is 2 in limited mode and 3 otherwise, matching the labels
                // drawRecipientMenu draws.
                if (selectedIndex < (limitedMode ? 2 : 3))
                    ++selectedIndex;
            }
            else if (bStartX || GameEngine.hasFlag(65536) || GameEngine.hasFlag(131072))
            {
                // Row 0 calls requestInfo in both modes; in limited mode rows 1 and 2 show tip
                // screens 35 and 34, otherwise row 1 calls selectRecipient(1) and rows 2 and 3
                // show tip screens 27 and 28.
                if (limitedMode)
                {
                    if (selectedIndex == 0)
                        GameEngine.requestInfo();
                    if (selectedIndex == 1) {
                        GameScreen.instance.showTipScreen(35);
                    } else if (selectedIndex == 2) {
                        GameScreen.instance.showTipScreen(34);
                    }
                }
                else if (selectedIndex == 0)
                    GameEngine.requestInfo();
                else if (selectedIndex == 1)
                    gameCanvas.selectRecipient(1);
                else if (selectedIndex == 2)
                    GameScreen.instance.showTipScreen(27);
                else if (selectedIndex == 3)
                    GameScreen.instance.showTipScreen(28);
            }
            else if (GameEngine.hasFlag(262144))
            {
                // Leaving the recipient menu ends limited mode.
                limitedMode = false;
                return true;
            }
            return false;
        }
        else if (screenState == 4)
        {
            // A true result ends the picker; with a selection its id and name go to the text input
            // screen, and either way the state returns to the recipient menu.
            if (netTask.handleInput())
            {
                if (netTask.getSelectedIndex() >= 0)
                {
                    int id = netTask.getSelectedId();
                    String name = netTask.getSelectedName();
                    netTask = null;
                    GameScreen.instance.showTextInput(id, name);
                }
                screenState = 3;
            }
        }
        else if (screenState == 5)
        {
            int index;
            // The assignment inside the condition runs only when handleMenuInput returned true, so
            // index is set whenever the block runs.
            if (protocol.handleMenuInput() && (index = protocol.getSelectedIndex()) >= 0)
            {
                int id = protocol.getEntryId(index);
                String name = protocol.getEntryName(index);
                // In limited mode the chosen friend becomes the draft's recipient; otherwise the
                // text input opens and the state returns to the recipient menu.
                protocol = null;
                if (!limitedMode)
                    GameScreen.instance.showTextInput(id, name);
                else
                    openCompose(id, name);
                screenState = limitedMode ? 6 : 3;
            }
            else if (gameCanvas.screenState == 0)
            {
                // the friend list's back key in a parcel's recipient choice leaves the mailbox
                limitedMode = false;
                return true;
            }
        }
        else if (screenState == 6)
        {
            // An open popup takes all input until a tap or one of the flags 131072, 65536 or
            // 262144 closes it.
            if (popupVisible)
            {
                if (GameScreen.isScreenTapped() || GameEngine.hasFlag(131072) || GameEngine.hasFlag(65536))
                    popupVisible = false;
                else if (GameEngine.hasFlag(262144))
                    popupVisible = false;
                return false;
            }
            // Postage is 3000 per used attachment slot plus 5 percent of gold, with integer
            // division. Example: one attachment and 2000 gold give 3000 + 100 = 3100.
            int usedSlots = 0;
            for (int i = 0; i < 2; i++)
            {
                if (attachments[i] != null)
                    ++usedSlots;
            }
            postage = 3000 * usedSlots + 5 * gold / 100;
            filledSlots = 0;
            if (attachments[0] != null)
                filledSlots = (byte)(filledSlots + 1);
            if (attachments[1] != null)
                filledSlots = (byte)(filledSlots + 1);
            if (gold > 0)
                filledSlots = (byte)(filledSlots + 1);
            if (messageText != null && messageText.length() > 0)
                filledSlots = (byte)(filledSlots + 1);

            boolean bStartX = false;
            if (subState == 0)
            {
                // Hit boxes match where drawCompose draws the fields: slots at (60, 62) and (140,
                // 62), gold box at (58, 123), message box at (58, 162); a second tap on the
                // selected field confirms it.
                if (GameScreen.isPointerIn(60, 62, 28, 28, false))
                {
                    if (selectedSlot != 0)
                        selectedSlot = 0;
                    else
                        bStartX = true;
                }
                else if (GameScreen.isPointerIn(140, 62, 28, 28, false))
                {
                    if (selectedSlot != 1)
                        selectedSlot = 1;
                    else
                        bStartX = true;
                }
                else if (GameScreen.isPointerIn(58, 123, 64, 10, false))
                {
                    if (selectedSlot != 2)
                        selectedSlot = 2;
                    else
                        bStartX = true;
                }
                else if (GameScreen.isPointerIn(58, 162, 142, 26, false))
                {
                    if (selectedSlot != 3)
                        selectedSlot = 3;
                    else
                        bStartX = true;
                }

                // Flag 65536 confirms the selected field.
                for (int i = 0; i < 4; i++)
                {
                    if (selectedSlot == i && GameEngine.hasFlag(65536))
                    {
                        bStartX = true;
                        break;
                    }
                }

                // Flags 4096 and 32768 cycle through all four fields with wrap-around.
                if (GameEngine.hasFlag(4096))
                {
                    selectedSlot--;
                    if (selectedSlot < 0)
                        selectedSlot = (byte)3;
                }
                else if (GameEngine.hasFlag(32768))
                {
                    selectedSlot++;
                    if (selectedSlot > 3)
                        selectedSlot = (byte)0;
                }

                // On an attachment slot, flags 8192 and 16384 toggle between the two slots.
                if (selectedSlot < 2)
                {
                    if (GameEngine.hasFlag(8192))
                    {
                        selectedSlot--;
                        if (selectedSlot < 0)
                            selectedSlot = (byte)1;
                    }
                    else if (GameEngine.hasFlag(16384))
                    {
                        selectedSlot++;
                        if (selectedSlot > 1)
                            selectedSlot = (byte)0;
                    }
                }
            }
            else if (subState == 4)
            {
                // When the picker finishes, a chosen bag slot is refused with a popup if the item
                // reports isLocked(), has its locked field set, has template level 17, 18 or 23,
                // or lies outside the usable bag range; otherwise it is stored in the selected
                // attachment slot with the chosen count.
                if (itemPicker.update())
                {
                    int slot = itemPicker.getPendingSlot();
                    if (slot >= 0)
                    {
                        Role role = GameEngine.getGameData();
                        Gear item = role.getBagItem(slot);

                        if (item.isLocked())
                            showPopup("\u8BE5\u7269\u54C1\u5DF2\u7ED1\u5B9A\uff0c\u65E0\u6CD5\u4EA4\u6613\u3002");
                        else if (item.locked)
                            showPopup("\u8BE5\u7269\u54C1\u5DF2\u52A0\u9501\uff0c\u65E0\u6CD5\u4EA4\u6613\u3002");
                        else if (item.template.level == 17 || item.template.level == 18 || item.template.level == 23)
                            showPopup("\u4EFB\u52A1\u7269\u54C1\uff0c\u65E0\u6CD5\u4EA4\u6613\u3002");
                        else if (slot >= 36 + role.packageTier * 18 + role.bagBonus || (slot >= 36 + role.packageTier * 18 && slot < 36 + role.packageTier * 18 + role.bagBonus && role.expiryA < 0))
                            showPopup("\u884C\u56CA\u683C\u5931\u6548\uff0c\u65E0\u6CD5\u4F7F\u7528\u3002");
                        else
                        {
                            int count = itemPicker.getPendingCount();
                            if (slot == -1) {
                                attachments[selectedSlot] = null;
                            } else {
                                if (attachments[selectedSlot] == null) {
                                    attachments[selectedSlot] = new TradeSlot();
                                }
                                attachments[selectedSlot].type = 0;
                                attachments[selectedSlot].slotId = (byte)slot;
                                attachments[selectedSlot].count = (short)count;
                            }
                            item.stackCount = item.stackCount - itemPicker.getPendingCount();
                        }
                    }
                    // Back to field selection whether or not an item was taken.
                    subState = 0;
                }
                return false;
            }

            if (bStartX)
            {
                // Confirming a field: attachments open a fresh bag picker, gold opens the keypad
                // capped at the current silver, and the message field shows tip screen 36; the
                // text itself arrives through setMessage.
                switch (selectedSlot)
                {
                case 0:
                case 1:
                    subState = 4;
                    itemPicker = new ItemPanel(gameCanvas, 1, true);
                    break;
                case 2:
                    subState = 1;
                    if (moneyPicker == null)
                        moneyPicker = new NumberKeypad(gameCanvas);
                    moneyPicker.setMaxValue(GameEngine.getGameData().getSilver());
                    break;
                case 3:
                    GameScreen.instance.showTipScreen(36);
                    break;
                default:
                    break;
                }
            }

            switch (subState)
            {
                case 0:
                    // Flag 262144 restores the previous engine screen, clears the draft and tells
                    // the caller to leave.
                    if (GameEngine.hasFlag(262144))
                    {
                        GameEngine.restoreScreen();
                        resetCompose();
                        return true;
                    }

                    // Sending needs at least one filled part. A positive recipientId sends by id,
                    // otherwise a non-empty name sends by name, and sending to oneself or with
                    // neither is refused with a message. Empty slots go out as slot -1 with count
                    // -1, and a null message as an empty string.
                    if (GameEngine.hasFlag(131072))
                    {
                        if (filledSlots > 0)
                        {
                            Role self = GameEngine.getGameData();
                            if (recipientId > 0) {
                                if (self.id == recipientId) {
                                    gameCanvas.showMessage("\u4E0D\u80FD\u7ED9\u81EA\u5DF1\u53D1\u9001\u90AE\u4EF6\uff01");
                                    resetCompose();
                                    gameCanvas.inputState = 0;
                                } else {
                                    byte slot1 = attachments[0] == null ? -1 : attachments[0].slotId;
                                    short count1 = attachments[0] == null ? (short)-1 : attachments[0].count;
                                    byte slot2 = attachments[1] == null ? -1 : attachments[1].slotId;
                                    short count2 = attachments[1] == null ? (short)-1 : attachments[1].count;
                                    GameEngine.sendMailById(recipientId, slot1, count1, slot2, count2, gold, messageText == null ? "" : messageText);//发送用户输入的信件内容
                                    resetCompose();
                                }
                            }
                            else if (recipientName != null && recipientName.length() > 0) {
                                if (recipientName.equals(self.name)) {
                                    gameCanvas.showMessage("\u4E0D\u80FD\u7ED9\u81EA\u5DF1\u53D1\u9001\u90AE\u4EF6\uff01");
                                    resetCompose();
                                    gameCanvas.inputState = 0;
                                } else {
                                    byte slot1 = attachments[0] == null ? -1 : attachments[0].slotId;
                                    short count1 = attachments[0] == null ? (short)-1 : attachments[0].count;
                                    byte slot2 = attachments[1] == null ? -1 : attachments[1].slotId;
                                    short count2 = attachments[1] == null ? (short)-1 : attachments[1].count;
                                    GameEngine.sendMailByName(recipientName, slot1, count1, slot2, count2, gold, messageText == null ? "" : messageText);//发送用户输入的信件内容
                                    resetCompose();
                                }
                            } else {
                                gameCanvas.showMessage("ID\u6216\u540D\u5B57\u65E0\u6548\uff0c\u53D1\u9001\u5931\u8D25\uff01");
                                resetCompose();
                                gameCanvas.inputState = 0;
                            }
                        }//end if (filledSlots > 0)
                        else
                            showPopup("\u90AE\u4EF6\u5185\u5BB9\u81F3\u5C11\u4E00\u9879\u4E0D\u80FD\u4E3A\u7A7A\uff01");
                    }//end if (GameEngine.hasFlag(131072))
                    break;

                case 1:
                    // Cancel resets the keypad and sets gold back to 0; the tap areas sit on the
                    // two labels that drawMoneyPanel draws at y=270.
                    if (GameEngine.hasFlag(262144) || GameScreen.isPointerIn(152, 270, 40, 20, false))
                    {
                        subState = 0;
                        moneyPicker.reset();
                        gold = 0;
                        break;
                    }
                    if (GameEngine.hasFlag(131072) || GameScreen.isPointerIn(52, 270, 40, 20, false)) {
                        // Accepting copies the keypad value into gold, which the next update uses
                        // for postage and filledSlots.
                        gold = moneyPicker.getValue();
                        subState = 0;
                        break;
                    }
                    // Other input goes to the keypad while it is open.
                    moneyPicker.handleKeypadInput();
                    break;
                default:
                    break;
            }
            // limitedMode is cleared after every compose step that gets this far.
            limitedMode = false;
            return false;
        }
        else if (screenState == 7)
        {
            return updateSenderList();
        }
        else if (screenState == 8)
        {
            if (GameEngine.hasFlag(262144)) //关闭邮件详情面板
            {
                // Back returns to the parcel list and closes its action menu.
                screenState = 7;
                subState = 0;
            }
            else if (GameEngine.hasFlag(131072))
            {
                // Flag 131072 collects the shown parcel by its mail id and leaves the mailbox.
                GameEngine.collectMail(mailIds[senderIndex]);
                screenState = -1;
                subState = 0;
                return true;
            }
            return false;
        }
        else if (screenState == 9)
        {
            // The info panel decides when the mailbox closes.
            if (PlayerInfoPanel.getInstance(gameCanvas).update()) {
                return true;
            }
        }
	    return false;
	}

    private boolean updateSenderList()
    {
        // Input for the parcel list: with subState 6 it drives the four-row action menu, otherwise
        // the 8-row list. Menu row 0 opens the detail view, row 1 starts an info query, and rows 2
        // and 3 send friend or stall requests and return true.
        if (subState == 6)
        {
            boolean bStartX = false;
            for (int i = 0; i < 4; i++)
            {
                // Menu rows are tested from y=122 in 18-pixel steps with 20-pixel hit boxes; the
                // first hit wins.
                if (GameScreen.isPointerIn(86, 122 + i * 18, 70, 20, false))
                {
                    if (subCursor != i)
                        subCursor = i;
                    else
                        bStartX = true;
                    break;
                }
            }
            // Unlike the mail menu, this cursor wraps around at both ends.
            if (GameEngine.hasFlag(4096))
            {
                subCursor--;
                if (subCursor < 0)
                    subCursor = 3;
                return false;
            }
            if (GameEngine.hasFlag(32768))
            {
                subCursor++;
                if (subCursor > 3)
                    subCursor = 0;
                return false;
            }
            if (GameEngine.hasFlag(262144))
            {
                screenState = 7;
                subState = 0;
                return false;
            }
            if (bStartX || GameEngine.hasFlag(131072) || GameEngine.hasFlag(65536))
            {
                switch (subCursor)
                {
                case 0:
                    {
                        // senderIndex is found by searching mailIds for the selected id, so when
                        // ids repeat the earliest matching row is shown.
                        int mailId = mailIds[selectedIndex];
                        screenState = 8;
                        for (int k = 0; k < mailIds.length; k++)
                        {
                            if (mailId == mailIds[k])
                            {
                                senderIndex = k;
                                break;
                            }
                        }
                        // The detail view reuses the compose frame images and loads them only when
                        // missing.
                        if (frameIcon == null)
                            frameIcon = ImageManager.getInstance().getImage("/res/pic/frame.png");
                        if (flagIcon == null)
                            flagIcon = ImageManager.getInstance().getImage("/res/pic/flag.png");
                        if (tipIcon == null)
                            tipIcon = ImageManager.getInstance().getImage("/res/pic/tinfo.png");
                        if (costBarIcon == null)
                            costBarIcon = ImageManager.getInstance().getImage("/res/pic/cbar.png");
                        break;
                    }
                case 1:
                    gameCanvas.sendInfoQuery(3, senderIds[selectedIndex]);
                    screenState = 9;
                    PlayerInfoPanel.getInstance(gameCanvas).startQuery(senderNames[selectedIndex]);
                    subState = 0;
                    return false;
                case 2:
                    GameEngine.sendAddFriend(senderIds[selectedIndex]);
                    subState = 0;
                    return true;
                case 3:
                    GameEngine.sendViewStall(senderIds[selectedIndex]);
                    subState = 0;
                    return true;
                default:
                    break;
                }
            }
            return false;
        }

        boolean bStartX = false;
	    int i = 0;
		// Visible rows are min(8, senderCount - scrollTop).
		while (i < (8 < senderCount - scrollTop ? 8 : senderCount - scrollTop))
        {
            // Row hit boxes use the same formula as the highlight in drawSenderList: top at 98 +
            // 28 * i - fontHeight - 16, height fontHeight + 4.
            if (GameScreen.isPointerIn(0, 98 + 28 * i - GraphicsHelper.fontHeight() - 16, 240, GraphicsHelper.fontHeight() + 4, false))
            {
                if (selectedIndex != scrollTop + i)
                    selectedIndex = scrollTop + i;
                else
                    bStartX = true;
                break;
            }
	        ++i;
        }
        if ((scrollTop > 0 && GameScreen.isPointerIn(78, 306, 21, 13, false)) || GameEngine.hasFlag(4096))
        {
            if (selectedIndex > 0)
            {
	            --selectedIndex;
	            if (selectedIndex < scrollTop)
	                --scrollTop;
            }
        }
        else if ((scrollTop < senderCount - 8 && GameScreen.isPointerIn(146, 306, 21, 13, false)) || GameEngine.hasFlag(32768))
        {
            if (selectedIndex < senderCount - 1)
            {
	            ++selectedIndex;
	            if (scrollTop + 8 <= selectedIndex)
                    ++scrollTop;
            }
        }
		else if (bStartX || GameEngine.hasFlag(65536) || GameEngine.hasFlag(131072))
        {
            // The action menu opens only for a row that exists.
            if (selectedIndex >= 0 && selectedIndex < senderCount)
            {
                subState = 6;
	            subCursor = 0;
            }
        }
        else if (GameEngine.hasFlag(262144))
        {
            subState = 0;
            return true;
        }
        return false;
    }//end method updateSenderList
 
	/**
	 * Appends a conversation without writing to the account store; calls past 50 mails are
	 * ignored, and mails is allocated on first use.
	 */
	public void addMail(int senderId, String senderName, boolean official, int messageCount,
			boolean unread, int storeIndex) {
		if (mailCount < 50)
		{
			if (mails == null)
                mails = new Mail[50];
            Mail mail = new Mail(senderId, senderName, official);
            mail.messageCount = messageCount;
            mail.unread = unread;
            mail.storeIndex = storeIndex;
            mails[mailCount++] = mail;
        }
    }

    public boolean hasUnread()
    {
        // Returns true at the first non-null unread mail among the first mailCount entries, and
        // false when there are none or mails is null or empty.
        boolean bHasUnread = false;
        int index = 0;
        while (index < mailCount)
        {
            if (mails != null && mails.length > 0)
            {
                if (mails[index] != null && mails[index].unread)
                {
                    bHasUnread = true;
                    break;
                }
                index++;

            }
            else
                return false;
        }
        return bHasUnread;
    }

    private Mail findMail(int sender)
	{
        // Linear search by senderId; returns the first match, or null if there is none.
        int index = 0;
        while (index < mailCount)
        {
            if (mails[index].senderId == sender)
                return mails[index];
			++index;
        }
        return null;
    }
    
    public void updateMail(int senderId, String senderName, String text, int month, int day, int hour, int minute, boolean official)
    {
        // Adds a message to the conversation with senderId, loading its stored records first. A
        // full conversation takes nothing more and shows a notice, which also appears right after
        // the message that fills it. A new sender gets a store entry first, and a Mail only if
        // addEntry returns a positive index; it is never marked unread. The last two flags passed
        // along are fixed as false and true.
        Mail mail = findMail(senderId);
        if (mail != null)
        {
            if (!mail.loaded)
            {
                GameScreen.instance.account.loadRecords(mail);
                mail.loaded = true;
            }
            if (!mail.isFull())
            {
                GameScreen.instance.account.replaceEntry(mail.storeIndex, text, month, day, hour, minute, false, true);
                mail.addMessage(text, month, day, hour, minute, false, true);
            }
            if (mail.isFull())
            {
				gameCanvas.showMessage("\u4fe1\u4ef6\u5df2\u6ee1\uff0c\u8bf7\u6e05\u7406\u4fe1\u7bb1");
            }
        }
        else
        {
        // The in-memory list stops growing at 50 mails.
        if (mailCount < 50)
        {
            int index = GameScreen.instance.account.addEntry(senderId, senderName, text, month, day, hour, minute, false, true);
            if (index > 0)
            {
                    if (mails == null)
                        mails = new Mail[50];
                    Mail newMail = new Mail(senderId, senderName, false);
                    newMail.storeIndex = index;
                    mails[mailCount++] = newMail;
                    newMail.addMessage(text, month, day, hour, minute, false, true);
                    newMail.loaded = true;
            }
        }
        }
        // When this conversation is open, the view jumps to its newest message.
        if (screenState == 2 && mails[selectedIndex].senderId == senderId)
                lineScroll = mails[selectedIndex].messageCount - 1;
    }

    public void receiveMail(int senderId, String senderName, String text, int month, int day, int hour, int minute, boolean official)
    {
        // Same flow as updateMail for an incoming message, but the mail is marked unread, official
        // is passed through, and the last flag is false. A new Mail is added before the store
        // entry, and its storeIndex is set only when addEntry returns a positive index.
        Mail mail = findMail(senderId);
        if (mail != null)
        {
            if (!mail.loaded)
            {
                GameScreen.instance.account.loadRecords(mail);
                mail.loaded = true;
            }
            if (!mail.isFull())
            {
                GameScreen.instance.account.replaceEntry(mail.storeIndex, text, month, day, hour, minute, official, false);
                mail.addMessage(text, month, day, hour, minute, official, false);
            }
            if (mail.isFull())
            {
				gameCanvas.showMessage("\u4fe1\u4ef6\u5df2\u6ee1\uff0c\u8bf7\u6e05\u7406\u4fe1\u7bb1");
            }
            // Set even when the conversation was already full, so the list still shows it as
            // unread.
            mail.unread = true;
        }
        else
        {
        if (mailCount < 50)
        {
            if (mails == null)
                mails = new Mail[50];
            Mail newMail = new Mail(senderId, senderName, official);
            mails[mailCount++] = newMail;
            newMail.addMessage(text, month, day, hour, minute, official, false);
            newMail.loaded = true;
            newMail.unread = true;
            int index = GameScreen.instance.account.addEntry(senderId, senderName, text, month, day, hour, minute, official, false);
            if (index > 0)
                newMail.storeIndex = index;
            }
        }
        if (screenState == 2 && mails[selectedIndex].senderId == senderId)
                lineScroll = mails[selectedIndex].messageCount - 1;
    }

    private void drawRecipientMenu(Graphics g)
    {
        // Recipient menu: label baselines at 83, 109, 135 and 161, 26 pixels apart, with the
        // highlight at 83 + 26 * selectedIndex; limited mode leaves out the second label, so only
        // three rows show.
        g.setColor(0x262123);
        g.fillRect(0, 0, 240, 320);
        GameScreen.instance.drawTopFrame(g, 0);
        GraphicsHelper.drawImageRegion(g, mailIcons, 0, 69, 49, 13, 96, 4);
        GameScreen.instance.drawTiledFrame(g, 2, 22, 236, 282);
        g.setColor(0xE3B869);
		int i = 57;
        for (int j = 0; j < 9; j++)
        {
            g.drawLine(16, i, 224, i);
            i += 26;
		}
        g.setColor(0xD89209);
        g.fillRect(4, 83 + 26 * selectedIndex - GraphicsHelper.fontHeight() - 2, 232, GraphicsHelper.fontHeight() + 2);
        g.setColor(0);
        g.drawString("\u9009\u62E9\u6536\u4FE1\u4EBA:", 16, 40, 20);
        g.drawString("\u597D\u53CB\u5217\u8868", 16, 83 - GraphicsHelper.fontHeight(), 20);
        if (limitedMode)
        {
			g.drawString("\u540D\u79F0\u67E5\u8BE2", 16, 109 - GraphicsHelper.fontHeight(), 20);
            g.drawString("ID\u67E5\u8BE2", 16, 135 - GraphicsHelper.fontHeight(), 20);
        }
        else
        {
			g.drawString("\u9644\u8FD1\u73A9\u5BB6", 16, 109 - GraphicsHelper.fontHeight(), 20);
            g.drawString("\u540D\u79F0\u67E5\u8BE2", 16, 135 - GraphicsHelper.fontHeight(), 20);
            g.drawString("ID\u67E5\u8BE2", 16, 161 - GraphicsHelper.fontHeight(), 20);
        }
        GraphicsHelper.drawImageRegion(g, gameCanvas.overlayImage, 0, 0, 24, 11, 12, 306);
        GraphicsHelper.drawImageRegion(g, gameCanvas.overlayImage, 0, 33, 24, 11, 204, 306);
	}

    public void startRequest(byte[] data)
    {
        // Builds the player picker from the raw data and enters state 4.
        netTask = new ItemMenu(gameCanvas);
        netTask.parseEntries(data);
        screenState = 4;
	}

    public void startProtocol(byte[] data, int mode)
	{
        // Builds the friend list from the raw data, sets its busy value to 1 and enters state 5.
        protocol = new PlayerListView(gameCanvas);
        protocol.loadFriendList(data);
        protocol.setBusy(1);
        screenState = 5;
    }
    
    private void drawCompose(Graphics g)
    {
        // Compose view: recipient (in red, or "<id>" plus the id when the name is null), two
        // attachment frames, gold and message boxes and the postage line. The keypad or item
        // picker is drawn next, then the soft keys, and the popup last so it covers everything.
        g.setColor(0x262123);
        g.fillRect(0, 0, 240, 320);
        GameScreen.instance.drawTopFrame(g, 0);
        GraphicsHelper.drawImageRegion(g, mailIcons, 0, 69, 49, 13, 96, 4);
        GameScreen.instance.drawTiledFrame(g, 2, 22, 236, 282);
        g.setColor(0);
        g.drawString("\u6536\u4FE1\u4EBA:", 10, 28, 20);
        g.setColor(0xFF0000);
        g.drawString(recipientName != null ? recipientName : new StringBuffer().append("<id>").append(recipientId).toString(), 10 + GraphicsHelper.stringWidth("\u6536\u4FE1\u4EBA: "), 28, 20);
        g.setColor(0);
        g.drawString("\u9053\u5177:", 10, 68, 20);
        GraphicsHelper.drawImageRegion(g, frameIcon, 128, 28, 28, 28, 60, 62);
        GraphicsHelper.drawImageRegion(g, frameIcon, 128, 28, 28, 28, 140, 62);
        // The highlight image for each field matches the hit boxes used by update.
        if (selectedSlot == 0)
            GraphicsHelper.drawImageRegion(g, flagIcon, 0, 0, 28, 28, 60, 62);
        else if (selectedSlot == 1)
            GraphicsHelper.drawImageRegion(g, flagIcon, 0, 0, 28, 28, 140, 62);
        else if (selectedSlot == 2)
            GraphicsHelper.drawImageRegion(g, tipIcon, 0, 0, 64, 10, 58, 123);
        else if (selectedSlot == 3)
            GraphicsHelper.drawImageRegion(g, costBarIcon, 26, 0, 142, 26, 58, 162);
        Role localCd = GameEngine.getGameData();
        int i = 0;
        while (i < 2)
        {
            if (attachments[i] != null)
            {
                // Icon x is 62 for slot 0 and 142 for slot 1, 2 pixels inside each frame.
                int j = i == 0 ? 62 : 142;
                Gear item;
                if (attachments[i].type == 0)
                {
                    item = localCd.getBagItem(attachments[i].slotId);
                    if (item != null)
                    {
                        // Template and icon are loaded on first draw and cached on the bag item;
                        // the icon is chosen by the template's defense value.
                        if (item.icon == null)
                        {
                            item.template = ItemManager.getInstance().getItem(item.itemId);
							item.icon = ImageManager.getInstance().getItemImage(item.template.defense);
                        }
                        if (item.icon != null)
                            g.drawImage(item.icon, j, 66, 20);
                        // A count is drawn only when more than one item is attached.
                        if (attachments[i].count > 1)
                            GameEngine.drawNumberRight(g, 0, j + 18, 64, attachments[i].count);
                        g.setColor(0);
                        g.drawString(item.template.iconName, j - 2, 94, 20);
                    }
                }
            }
            i++;
        }
        GameEngine.drawInputBox(g, 58, 122, 64, 12);
        GameEngine.drawInputBox(g, 58, 162, 142, 26);
        g.setColor(0);
        g.drawString("\u91D1\u94B1:", 10, 120, 20);
        GameEngine.drawNumberRight(g, 0, 62, 123, gold);
        g.drawString("\u7559\u8A00:", 10, 164, 20);
        if (messageText != null)
        {
            String str;
            // Text longer than 6 characters shows its first 5 characters plus a fixed suffix; the
            // full text is still what gets sent.
            if (messageText.length() > 6)
                str = new StringBuffer().append(messageText.substring(0, 5)).append("\uFF08\u4EE5\u4E0B\u7565\u2026\u2026\uFF09").toString();
            else
                str = messageText;
            g.drawString(new StringBuffer().append("").append(str).toString(), 60, 166, 20);
        }
        // postage comes from the last update, so it lags a change by one step.
        g.drawString(new StringBuffer().append("\u63D0\u793A: \u672C\u6B21\u90AE\u5BC4\u8D39\u7528\u4E3A ").append(postage).toString(), 10, 252, 20);
        if (subState == 1)
            drawMoneyPanel(g);
        if (subState == 4)
        {
            itemPicker.paint(g);
        }
        GraphicsHelper.drawImageRegion(g, gameCanvas.overlayImage, 0, 0, 24, 11, 12, 306);
        GraphicsHelper.drawImageRegion(g, gameCanvas.overlayImage, 0, 33, 24, 11, 204, 306);
        if (popupVisible)
        {
			g.setColor(0x885B0F);
			g.drawRect(40, 120, 144, 80);
            g.setColor(0xFDE5AE);
			g.fillRect(41, 121, 143, 79);
            g.setColor(0);
            GraphicsHelper.drawWrappedText(g, popupText, 44, 124, 136, 0, 30);
        }
	}

    private void drawSenderList(Graphics g)
    {
        g.setColor(0x262123);
        g.fillRect(0, 0, 240, 320);
        GameScreen.instance.drawTopFrame(g, 0);
        if (mailIcons != null)
        {
            GraphicsHelper.drawImageRegion(g, mailIcons, 0, 0, 49, 13, 96, 4);
        }
        GameScreen.instance.drawTiledFrame(g, 2, 22, 236, 282);
        g.setColor(0);
        g.drawString("\u53D1\u4EF6\u4EBA", 12, 38, 20);
        g.drawString("\u5269\u4F59\u65F6\u95F4(\u5C0F\u65F6)", 152, 38, 20);
        g.setColor(0xE3B869);
        int i = 60;
        for (int j = 0; j < 9; j++)
        {
            g.drawLine(13, i, 227, i);
            i += 28;
        }
        if (selectedIndex >= 0)
        {
            g.setColor(0xD89209);
            g.fillRect(5, 98 + 28 * (selectedIndex - scrollTop) - GraphicsHelper.fontHeight() - 16, 230, GraphicsHelper.fontHeight() + 4);
        }
        int k = 70;
        g.setColor(0);
        int j = scrollTop;
        while ((j < senderCount) && (j < (scrollTop + 8)))
        {
            g.drawString(senderNames[j], 12, k, 20);
            g.drawString(new StringBuffer().append("").append(senderHours[j] / 3600).toString(), 152, k, 20);
            k += 28;

			j++;
        }
        // The second argument is always false here, unlike the mail list.
        gameCanvas.drawScrollArrows(g, scrollTop, false);
        if (subState == 6)
        {
            // Same layout as the mail action menu, but with four rows.
            int menuHeight = 4 * (GraphicsHelper.fontHeight() + 1) + 1;
            String firstItem = "\u67E5\u770B\u4FE1\u4EF6";
            int textWidth = GraphicsHelper.stringWidth("\u67E5\u770B\u4FE1\u4EF6");
            int menuWidth = textWidth + 2;
            if (menuWidth < 68)
                menuWidth = 68;
            int menuX = (240 - menuWidth) / 2;
            int menuY = (320 - menuHeight) / 2;
            g.setColor(0x885B0F);
            g.drawRect(menuX, menuY, menuWidth, menuHeight);
            g.setColor(0xFDE5AE);
            g.fillRect(menuX + 1, menuY + 1, menuWidth - 1, menuHeight - 1);
            g.setColor(0xD89209);
            g.fillRect(menuX + 1, menuY + 1 + subCursor * (GraphicsHelper.fontHeight() + 1), menuWidth - 1, GraphicsHelper.fontHeight() + 1);
            g.setColor(0);
            int textY = menuY + 2;
            int textX = menuX + (menuWidth - textWidth) / 2;
            g.drawString(firstItem, textX, textY, 20);
            textY += GraphicsHelper.fontHeight() + 1;
            g.drawString("\u4FE1\u606F\u67E5\u8BE2", textX, textY, 20);
            textY += GraphicsHelper.fontHeight() + 1;
            g.drawString("\u52A0\u4E3A\u597D\u53CB", textX, textY, 20);
            g.drawString("\u67E5\u770B\u5E97\u94FA", textX, textY + (GraphicsHelper.fontHeight() + 1), 20);
        }
        GraphicsHelper.drawImageRegion(g, gameCanvas.overlayImage, 0, 0, 24, 11, 12, 306);
        GraphicsHelper.drawImageRegion(g, gameCanvas.overlayImage, 0, 33, 24, 11, 204, 306);
    }//end method drawSenderList

    private void drawSenderDetail(Graphics g)
    {
		// Parcel detail for senderIndex: sender name, up to two attachment icons 80 pixels apart
		// at x=62 and x=142, counts above 1, gold, the wrapped message and four ruled lines from
		// y=192.
		int i = 0;
        g.setColor(0x262123);
        g.fillRect(0, 0, 240, 320);
        GameScreen.instance.drawTopFrame(g, 0);
        if (mailIcons != null)
        {
            GraphicsHelper.drawImageRegion(g, mailIcons, 0, 13, 49, 13, 96, 4);
        }
        GameScreen.instance.drawTiledFrame(g, 2, 22, 236, 282);
        g.setColor(0);
        g.drawString("\u53D1\u4EF6\u4EBA:", 10, 28, 20);
        g.setColor(0xFF0000);
        g.drawString(senderNames[senderIndex], 10 + GraphicsHelper.stringWidth("\u53D1\u4EF6\u4EBA: "), 28, 20);
        g.setColor(0);
        g.drawString("\u9053\u5177:", 10, 68, 20);
        GraphicsHelper.drawImageRegion(g, frameIcon, 128, 28, 28, 28, 60, 62);
        GraphicsHelper.drawImageRegion(g, frameIcon, 128, 28, 28, 28, 140, 62);
        if (attachmentItems[senderIndex] != null)
        {
            i = 0;
            while (i < 2)
            {
                if (attachmentItems[senderIndex][i] != null)
                {
                    // The icon is loaded on first draw, and the template only when it is missing,
                    // then both are cached on the shared Gear.
                    if (attachmentItems[senderIndex][i].icon == null)
                    {
                        if (attachmentItems[senderIndex][i].template == null)
							attachmentItems[senderIndex][i].template = ItemManager.getInstance().getItem(attachmentItems[senderIndex][i].itemId);
	                    attachmentItems[senderIndex][i].icon = ImageManager.getInstance().getItemImage(attachmentItems[senderIndex][i].template.defense);
                    }
                    if (attachmentItems[senderIndex][i].icon != null)
                        g.drawImage(attachmentItems[senderIndex][i].icon, 62 + i * 80, 66, 20);
                    if (attachmentCounts[senderIndex][i] > 1)
                        GameEngine.drawNumberRight(g, 0, 62 + i * 80 + 20, 62, attachmentCounts[senderIndex][i]);
                    // Names are drawn only when the template has one.
                    if (attachmentItems[senderIndex][i].template.iconName != null)
                        g.drawString(attachmentItems[senderIndex][i].template.iconName, 60 + i * 80, 94, 20);
                }
            i++;
			}
        }
        GameEngine.drawInputBox(g, 58, 122, 64, 12);
        g.setColor(0);
        g.drawString("\u91D1\u94B1:", 10, 120, 20);
        GameEngine.drawNumberRight(g, 0, 62, 123, senderGold[senderIndex]);
        g.drawString("\u7559\u8A00:", 10, 150, 20);
        // The message wraps within 220 pixels from (14, 176).
        GraphicsHelper.drawWrappedText(g, senderMessages[senderIndex], 14, 176, 220, 0, 26);
        g.setColor(0xE3B869);
        i = 192;
        for (int j = 0; j < 4; j++)
        {
            g.drawLine(12, i, 228, i);
            i += 26;
        }
        GraphicsHelper.drawImageRegion(g, gameCanvas.overlayImage, 0, 242, 24, 11, 12, 306);
        GraphicsHelper.drawImageRegion(g, gameCanvas.overlayImage, 0, 33, 24, 11, 204, 306);
	}
    
    private void drawMoneyPanel(Graphics g)
    {
        // Gold keypad panel: current silver, the amount being typed, OK and back labels at y=270,
        // and a 4x3 grid of 27-pixel keys.
        Role localCd = GameEngine.getGameData();
        g.setColor(0x8F651D);
        g.drawRect(48, 96, 144, 192);
        g.setColor(0xFDE5AE);
        g.fillRect(49, 97, 143, 189);
        g.setColor(0x866D71);
        g.fillRect(49, 268, 143, 20);
        g.setColor(0xFFFFFF);
        g.drawString("\u786E\u5B9A", 52, 270, 20);
        g.drawString("\u8FD4\u56DE", 156, 270, 20);
        g.setColor(0);
        g.drawString("\u73B0\u91D1", 56, 110, 20);
        GameEngine.drawNumberRight(g, 0, 94, 111, localCd.getSilver());
        g.setColor(0);
        g.drawString("\u652F\u51FA", 56, 134, 20);
        g.setColor(143, 101, 29);
        g.drawRect(94, 132, 87, 17);
        g.setColor(255, 255, 255);
        g.fillRect(95, 133, 86, 15);
        GameEngine.drawNumberRight(g, 1, 181, 135, moneyPicker.getValue());
        g.setColor(0xD89209);
        // 数字键盘：0-9，10 为删除键，11 为确认键
        int i = 0;
        // Key i sits at column i % 4 and row i / 4, 30 pixels apart from (72, 185). Example: key 6
        // is column 2, row 1, anchored at (132, 215), with its box drawn from (122, 205).
        while (i < 12)
        {
            int j = 72 + i % 4 * 30;
            int k = 185 + i / 4 * 30;
            g.fillRect(j - 10, k - 10, 27, 27);
            if (i == 10)
                GameEngine.drawBackIcon(g, j - 5, k - 5);
            else if (i == 11)
                GameEngine.drawOkIcon(g, j - 2, k - 5);
            else
                GameEngine.drawNumberRight(g, 20, j, k, i);
            ++i;
        }
    }

    public void setMessage(String text) {
        // The draft text is sent as given; drawCompose only shortens it for display.
        messageText = text;
    }


    private void resetCompose()
    {
        // Clears the draft: limited mode, cursor, sub-mode, gold, message and attachments, and
        // resets the keypad if one exists. recipientId and recipientName stay until the next
        // openCompose.
        limitedMode = false;
        selectedSlot = 0;
        subState = 0;
        gold = 0;
        messageText = null;
        attachments = new TradeSlot[2];
        if (moneyPicker != null)
            moneyPicker.reset();
    }

	private void showPopup(String text)
	{
        // The text is drawn in the compose popup until update sees a tap or one of the confirm or
        // back flags.
        popupText = text;
        popupVisible = true;
    }//end method showPopup

}
