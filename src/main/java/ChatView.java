/*
 * Keeps chat in seven per-channel page queues, a 20-line bottom ticker and a queue of scrolling
 * system banners, and drives a full-screen chat window whose behaviour is picked by `mode`.
 * Incoming text goes through addChannelMessage, which wraps it into ItemList lines of ChatItem
 * pieces at 208 px, files them into pages by channel and then calls addBotMessage to wrap the same
 * text again at 236 px for the ticker. handleKey reads key flags and pointer hits to move the
 * selection (channel, pageScroll, lineIndex, itemIndex) and to switch mode, and draw renders
 * whichever mode is active from that same shared state. clampSelection drops back to mode 0 when
 * the selection no longer points at a real item. The server reply handlers parse little-endian
 * byte arrays and open a panel by setting mode.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// ============================================================
//  ChatView.java — 聊天界面
// ============================================================
public final class ChatView {

    /**
     * Indexed by channel number 0–6 to build the bracketed prefix of each line; entries 0 and 6
     * share one label, and channelColors gives them one color too.
     */
    private static final String[] channelNames = {"系", "世", "附", "队", "帮", "战", "系"};
    /**
     * Palette for the main window, indexed like channelNames; the bottom ticker ignores it and
     * uses setChannelColor instead.
     */
    private static final int[] channelColors = {0xFF0000, 0x000000, 0x178DE8, 0x5C8406, 0x9C2101, 0x00CFFF, 0xFF0000};

    /**
     * Supplies the debug log, the `state` counter whose parity drives every blink here, the
     * overlay image and the one-shot inviteFlag read by sendChat.
     */
    private GameEngine game;

    // Bottom chat
    private static int maxLines = 20;
    /**
     * Ordered oldest-first; addLine drops index 0 once all maxLines (20) slots are used, so the
     * array holds the newest 20 ticker lines in arrival order.
     */
    private ItemList[] bottomLines = new ItemList[maxLines];
    /**
     * Number of filled slots at the front of bottomLines.
     */
    private int bottomCount;
    /**
     * Pixel offset subtracted from every ticker line's y; drawBottomPanel raises it by one per
     * frame.
     */
    private int bottomScroll;
    /**
     * Whether the ticker drew on the previous frame, so that bottomScroll restarts at 0 when the
     * panel reappears after being empty.
     */
    private boolean bottomShown;

    // System messages
    private String[] sysLines = new String[5];
    /**
     * Number of banners waiting in sysLines behind sysText.
     */
    private int sysCount;
    /**
     * Banner currently scrolling; null means no banner, and drawSysMessage then draws nothing.
     */
    private String sysText;
    /**
     * Pixel width of sysText, cached so the banner knows when it has fully left the screen.
     */
    private int sysTextWidth;
    /**
     * Pixels the banner has moved so far; it is drawn at 240 - sysTextX.
     */
    private int sysTextX;

    // Main chat
    private LineQueue[] pages;
    /**
     * One-based page number; the queue shown is pages[channel - 1], and pages 1–5 have tabs.
     */
    private int channel;
    /**
     * Queue index of the line drawn in the top row at y 83; draw walks down the screen toward
     * index 0, so row r shows index pageScroll - r.
     */
    private int pageScroll;
    /**
     * Queue index of the selected line, or -1 for none; while a selection exists it stays within
     * the nine visible rows, pageScroll - 8 to pageScroll.
     */
    private int lineIndex;
    /**
     * Index within the selected line's items of the selected name (kind 1) or item tag (kind 3),
     * or -1 when nothing is selectable.
     */
    private int itemIndex;
    /**
     * Set by draw's hit test when the tag that is already selected is tapped again; the next
     * handleKey call treats it like the confirm key and clears it.
     */
    private boolean pendingSelect = false;
    /**
     * True when the cursor has moved past the last line onto the tab row; flags 8192 and 16384
     * then change page instead of moving between items.
     */
    private boolean atPageEnd;

    private int mode; // -1=closed, 0=chat, 1=menu, 2=playerInfo, 3=shop, 4=faceMenu, 5=itemDetail, 6=guildInfo, 7=userShop
    /**
     * Shared by the popup menu (mode 1), where it indexes menuActions, and by the face grid (mode
     * 4), where it is a face number from 0 to 33.
     */
    private int menuCursor;
    /**
     * Action codes for the popup entries, in display order; each code indexes menuLabels and is
     * what handleKey dispatches on, and menuCount tells how many are set.
     */
    private byte[] menuActions = new byte[10];
    private int menuCount;
    /**
     * Labels indexed by action code 0–9.
     */
    private static String[] menuLabels = {
        "信息查询", "发送信件", "查看店铺", "加为好友", "申请入帮",
        "信息", "禁止发言", "踢下线", "封号", "加黑名单"
    };

    /**
     * Toggled between 0 and 1 by flags 4096 and 32768 while an alert is shown.
     */
    private int focusState;
    /**
     * Sheet holding 15×15 faces nine per row from y 0, plus the title strip and the two-frame grid
     * cursor at y 60.
     */
    private Image faceImage;
    /**
     * While true, handleKey swallows every input until a confirm or back flag arrives, and draw
     * paints alertText over the main window.
     */
    private boolean hasAlert;
    private String alertText;
    private int alertTimer;
    /**
     * Milliseconds of the last accepted send on page 1, used by sendChat for a two-minute spacing.
     */
    private long lastChatTime;
    /**
     * Milliseconds of the last accepted send on page 2, used by sendChat for a 20-second spacing.
     */
    private long lastWhisperTime;

    // Sub-panels
    private ShopScreen popup;
    /**
     * Filled by onGuildInfo and read by draw in mode 6 and by handleKey when the guild application
     * is confirmed.
     */
    private SaveRecord guildInfo;
    /**
     * Header and tab sprites for draw; loadInfoImage must run before the main window is drawn, and
     * releaseInfoImage drops it.
     */
    private Image infoImage;

    public ChatView(GameEngine game) {
        this.game = game;
        // One queue per channel index 0–6; addChannelMessage fills only indices 0 to 4.
        pages = new LineQueue[7];
        for (int i = 0; i < 7; i++) pages[i] = new LineQueue();
        // -1 means the chat window is closed; handleKey and draw act only on modes 0 to 7.
        mode = -1;
        faceImage = ImageManager.getInstance().getImage("/res/pic/face.png");
    }

    public final void loadInfoImage() {
        infoImage = GraphicsHelper.loadImage("/res/pic/chatinfo.png");
    }

    public final void releaseInfoImage() { infoImage = null; }

    public final void setLastChat(int val) {
        // val is in seconds; storing it pushes back the page-1 spacing check in sendChat.
        lastChatTime = val * 1000;
        GraphicsHelper.printLine(new StringBuffer().append("<Chat>setLastChat:").append(val).toString());
    }

    private void clampSelection() {
        // Acts only in the modes drawn over the main page; the shop and face-grid modes keep their
        // own state.
        if (mode != 0 && mode != 1 && mode != 2 && mode != 5 && mode != 6) return;
        // With no line selected, any of those modes falls back to plain chat, which also closes an
        // open menu, info panel or detail.
        if (lineIndex == -1) { mode = 0; return; }
        ItemList line = pages[channel - 1].items[lineIndex];
        // A line that now has fewer items than itemIndex loses its item selection, and with it the
        // popup mode.
        if (line != null && itemIndex >= line.count) itemIndex = -1;
        if (itemIndex == -1) mode = 0;
    }

    // ---- Channel message ----
    public final void addChannelMessage(int channel, int id, String name, String text, boolean flag) {
        // Wraps one incoming message for the main window, files the lines into page queues by
        // channel, keeps or flags the selection, then forwards the text to the ticker.
        game.debugLog.append("+toSp");

        // At most nine wrapped lines are kept (each store checks lineCount < 9); further lines are
        // built but dropped.
        ItemList[] lines = new ItemList[10];
        int lineCount = 0;
        boolean serverMsg = false;
        ItemList line = new ItemList();
        // Every wrapped line carries the sender id and name, so the menu, detail panel and
        // bindSender can reach the sender from any line.
        line.setIdAndName(channel, id, name);

        // Pixel x of the next piece within the current line; the line is 208 px wide.
        int xPos = 0;
        ChatItem item = newChatItem(0, channelColors[channel],
            new StringBuffer().append("[").append(channelNames[channel]).append("]").toString(), 0, xPos);
        line.addItem(item);
        xPos += GraphicsHelper.stringWidth(item.text);

        // Only channels 1–5 get a selectable sender name (kind 1) and a colon; channels 0 and 6
        // show the bracketed prefix alone.
        if (channel > 0 && channel < 6) {
            item = newChatItem(1, 0x8C1973, name, 0, xPos);
            line.addItem(item);
            xPos += GraphicsHelper.stringWidth(item.text);

            item = newChatItem(0, channelColors[channel], ":", 0, xPos);
            line.addItem(item);
            xPos += GraphicsHelper.stringWidth(item.text);
        }

        int totalLines;
        if (text.length() <= 0) {
            GraphicsHelper.printLine("Error: Split>System channel msg empty!");
            totalLines = 0;
        } else {
            String body = text;
            // On channel 6 a leading '>' marks a server message: the marker is removed and the
            // body is drawn in 0x8B8B instead of the channel color.
            if (channel == 6 && body.substring(0, 1).equals(">")) {
                serverMsg = true;
                body = body.substring(1, body.length());
            }

            int segStart = 0;
            int segLen = 0;
            int textLen = body.length();

            // segStart is the start of the plain run not yet emitted, i is the scan position and
            // segLen is the run's width in pixels; tokens are only ever consumed at segStart.
            for (int i = 0; i < textLen;) {
                // A face code returns its digit count: the token spans two lead characters, the
                // digits and one closing character, so three digits parse substring(segStart + 2,
                // segStart + 5) and advance segStart by 6.
                int skip = GameEngine.parseFaceCode(body, segStart);
                if (skip > 0) {
                    // A face takes 16 px; if it would pass 208 the current line is stored and the
                    // face starts a fresh line at x 0.
                    if (xPos + 16 > 208) {
                        if (lineCount < 9) lines[lineCount++] = line;
                        line = new ItemList();
                        line.setIdAndName(channel, id, name);
                        xPos = 0;
                    }
                    item = newChatItem(2, 0, null, 0, xPos);
                    item.face = GraphicsHelper.parseIntOrDefault(body.substring(segStart + 2, segStart + 2 + skip));
                    line.addItem(item);
                    i = segStart += skip + 3;
                    xPos += 16;
                } else if ((skip = isFaceTag(body, segStart)) > 0) {
                    // Item tags take 22 px and wrap the same way; "[*3]" yields skip 1, item code
                    // 3 from one character, and an advance of 4.
                    if (xPos + 22 > 208) {
                        if (lineCount < 9) lines[lineCount++] = line;
                        line = new ItemList();
                        line.setIdAndName(channel, id, name);
                        xPos = 0;
                    }
                    item = newChatItem(3, 0, null, 0, xPos);
                    item.itemCode = GraphicsHelper.parseIntOrDefault(body.substring(segStart + 2, segStart + 2 + skip));
                    line.addItem(item);
                    // Requests the tagged item's details from the server; when the reply arrives,
                    // bindSender attaches it to this item's sender field, and until then the tag
                    // draws nothing.
                    GameEngine.sendItemLinkDetail(1, id, item.itemCode);
                    i = segStart += skip + 3;
                    xPos += 22;
                } else if (GameEngine.parseFaceCode(body, i) > 0 || isFaceTag(body, i) > 0) {
                    item = newChatItem(0, 0, body.substring(segStart, i), 0, xPos);
                    item.color = serverMsg ? 0x8B8B : channelColors[channel];
                    line.addItem(item);
                    xPos += segLen;
                    segLen = 0;
                    segStart = i;
                } else {
                    // Characters are measured one by one; e.g. at xPos 60 only 148 px remain, and
                    // the character that pushes segLen past that is left unconsumed.
                    segLen += GraphicsHelper.charWidth(body.charAt(i));
                    // On overflow the run before i closes the line, a new line starts at x 0 with
                    // i as its first character, and `continue` re-measures that character there.
                    if (segLen > 208 - xPos) {
                        item = newChatItem(0, 0, body.substring(segStart, i), 0, xPos);
                        item.color = serverMsg ? 0x8B8B : channelColors[channel];
                        line.addItem(item);
                        xPos = 0;
                        if (lineCount < 9) lines[lineCount++] = line;
                        line = new ItemList();
                        line.setIdAndName(channel, id, name);
                        segStart = i;
                        segLen = 0;
                        continue;
                    }
                    i++;
                }
            }

            // Emits whatever plain text remains after the last token or wrap.
            if (segStart < textLen) {
                item = newChatItem(0, 0, body.substring(segStart), 0, xPos);
                item.color = serverMsg ? 0x8B8B : channelColors[channel];
                line.addItem(item);
            }
            // The last, partly filled line is stored as well, so `lines` now holds the message in
            // reading order.
            if (lineCount < 9) lines[lineCount++] = line;

            int idx = lineCount;
            ItemList l = null;
            // Wrapped lines are pushed last-to-first, the reverse of reading order.
            for (int i = 0; i < idx; i++) {
                l = lines[lineCount - 1 - i];

                // Page 1 takes channels 1–5, plus channels 0 and 6 when flag is set; e.g. a
                // channel-3 message lands in pages[0] and pages[2].
                if (channel > 0 && channel <= 5 || (channel == 6 || channel == 0) && flag)
                    pages[0].add(l);
                // Channels 2–4 also go to their own page.
                if (channel > 1 && channel < 5) pages[channel - 1].add(l);
                // Channel 5 shares page 3.
                if (channel == 5) pages[2].add(l);
                // Channels 0 and 6 go to page 5.
                if (channel == 6 || channel == 0) pages[4].add(l);
            }
            totalLines = lineCount;
        }

        // Empty text leaves totalLines at 0, so the selection shift below moves nothing.
        lineCount = totalLines;
        game.debugLog.append(new StringBuffer().append("+chn:").append(channel).toString());

        // Channel 1: world — always appears in pages[0]
        if (channel == 1) {
            // When page 1 is in view in chat mode, the selection is shifted by the number of new
            // lines; otherwise the page is flagged so its tab blinks.
            if (mode == 0 && this.channel == 1) {
                moveSelection(lineCount);
            } else {
                pages[0].setFlag(true);
            }
        } else if (mode == 0 && (channel == this.channel ||
            (channel == 0 || channel == 6) && (this.channel == 1 && flag || this.channel == 5) ||
            channel == 5 && this.channel == 3)) {
            // The condition above lists when the new lines land on the page in view: the same
            // channel, channels 0 or 6 on page 1 (with flag) or on page 5, or channel 5 on page 3.
            GameEngine.debugMessage = "setTag";
            moveSelection(lineCount);
        } else if (channel == 0 || channel == 6) {
            // Lines from channels 0 and 6 that are not in view flag page 5 for its tab.
            GameEngine.debugMessage = "setRead";
            pages[4].setFlag(true);
        } else {
            // Any other channel flags pages[channel - 1].
            pages[channel - 1].setFlag(true);
        }

        // Re-checks that the selection still points at an existing item after the shift.
        if (this.channel < 6) clampSelection();

        game.debugLog.append("+Bot");
        // Every message reaches the ticker except channel 6 without flag.
        if (channel != 6 || channel == 6 && flag)
            addBotMessage(channel, id, name, text);
    }

    /**
     * Builds the ticker copy of a message with the same token rules as addChannelMessage, but on a
     * 236 px line, with setChannelColor colors and gold (0xFFD700) for server text. Each wrapped
     * line goes straight to addLine, so there is no cap on lines per message.
     */
    private void addBotMessage(int channel, int id, String name, String msg) {
        boolean serverMsg = false;
        ItemList line = new ItemList();
        line.setIdAndName(channel, id, name);

        int xPos = 0;
        ChatItem item = newChatItem(0, 0,
            new StringBuffer().append("[").append(channelNames[channel]).append("]").toString(), 0, xPos);
        setChannelColor(item, channel);
        line.addItem(item);
        xPos += GraphicsHelper.stringWidth(item.text);

        // Empty text returns before anything reaches the ticker, and the prefix line built above
        // is discarded.
        if (msg.length() <= 0) {
            GraphicsHelper.printLine("Error: Bot>System channel msg empty!");
            return;
        }

        // The '>' server marker is stripped only on channel 6, matching the main-window rule.
        if (channel == 6) {
            game.debugLog.append("+BotSys");
            if (msg.substring(0, 1).equals(">")) {
                serverMsg = true;
                msg = msg.substring(1, msg.length());
            }
        }

        // The name item here uses kind 1 like the main copy, but the ticker draws it only as text.
        if (channel > 0 && channel < 6) {
            item = newChatItem(1, 0, name, 0, xPos);
            setChannelColor(item, channel);
            line.addItem(item);
            xPos += GraphicsHelper.stringWidth(item.text);

            item = newChatItem(0, 0, ":", 0, xPos);
            setChannelColor(item, channel);
            line.addItem(item);
            xPos += GraphicsHelper.stringWidth(item.text);
        }

        int segStart = 0;
        int segLen = 0;
        int textLen = msg.length();

        for (int i = 0; i < textLen;) {
            int skip = GameEngine.parseFaceCode(msg, segStart);
            if (skip > 0) {
                // A face wraps when it would pass the 236 px ticker width; the full line is
                // appended at once.
                if (xPos + 16 > 236) {
                    addLine(line);
                    line = new ItemList();
                    line.setIdAndName(channel, id, name);
                    xPos = 0;
                }
                item = newChatItem(2, 0, null, 0, xPos);
                item.face = GraphicsHelper.parseIntOrDefault(msg.substring(segStart + 2, segStart + 2 + skip));
                setChannelColor(item, channel);
                line.addItem(item);
                i = segStart += skip + 3;
                xPos += 16;
            } else if ((skip = isFaceTag(msg, segStart)) > 0) {
                // Item tags wrap at 22 px, as faces do; no detail request is sent here because the
                // main copy already sent one for the same sender and code.
                if (xPos + 22 > 236) {
                    addLine(line);
                    line = new ItemList();
                    line.setIdAndName(channel, id, name);
                    xPos = 0;
                }
                item = newChatItem(3, 0, null, 0, xPos);
                item.itemCode = GraphicsHelper.parseIntOrDefault(msg.substring(segStart + 2, segStart + 2 + skip));
                setChannelColor(item, channel);
                line.addItem(item);
                i = segStart += skip + 3;
                xPos += 22;
            } else if (GameEngine.parseFaceCode(msg, i) > 0 || isFaceTag(msg, i) > 0) {
                item = newChatItem(0, 0, msg.substring(segStart, i), 0, xPos);
                // Server text overrides the channel color only for plain runs, not for the prefix,
                // name or colon.
                if (serverMsg) item.color = 0xFFD700;
                else setChannelColor(item, channel);
                line.addItem(item);
                xPos += segLen;
                segLen = 0;
                segStart = i;
            } else {
                segLen += GraphicsHelper.charWidth(msg.charAt(i));
                // On overflow the run before i is emitted and a new line starts; i is left
                // unchanged, so the same character is measured again on the new line.
                if (segLen > 236 - xPos) {
                    item = newChatItem(0, 0, msg.substring(segStart, i), 0, xPos);
                    if (serverMsg) item.color = 0xFFD700;
                    else setChannelColor(item, channel);
                    line.addItem(item);
                    xPos = 0;
                    addLine(line);
                    line = new ItemList();
                    line.setIdAndName(channel, id, name);
                    segStart = i;
                    segLen = 0;
                } else {
                    i++;
                }
            }
        }

        // Emits the trailing plain run, then stores the final line.
        if (segStart < textLen) {
            item = newChatItem(0, 0, msg.substring(segStart), 0, xPos);
            if (serverMsg) item.color = 0xFFD700;
            else setChannelColor(item, channel);
            line.addItem(item);
        }
        addLine(line);
        game.debugLog.append("+#");
    }

    private static void setChannelColor(ChatItem item, int channel) {
        // Ticker palette: channels 0 and 6 red, 2 yellow, 3 and 5 green, 4 light blue, and channel
        // 1 and anything else white.
        if (item == null) return;
        switch (channel) {
            case 0: case 6: item.color = 0xFF0000; break;
            case 2: item.color = 0xFFFF00; break;
            case 3: case 5: item.color = 0x15FF03; break;
            case 4: item.color = 0x32B1FF; break;
            default: item.color = 0xFFFFFF; break;
        }
    }

    private void addLine(ItemList line) {
        // When all 20 slots are full, the oldest line is shifted out before the new one is placed
        // at the end.
        if (bottomCount >= maxLines) removeFirstLine();
        bottomLines[bottomCount++] = line;
    }

    // ---- Bind sender to items ----
    public final void bindSender(int id, int itemCode, MapNode unit) {
        // Attaches a server-resolved item or pet (unit) to every item tag with this sender id and
        // item code. The same ItemList object can sit in several page queues, so setting it twice
        // is harmless, while ticker lines are separate objects and need their own pass.
        ItemList line;
        // pages channels
        for (int ch = 0; ch < 7; ch++) {
            // All seven queues are scanned, including those addChannelMessage never fills.
            LineQueue queue = pages[ch];
            for (int i = 0; i < queue.getCount(); i++) {
                if ((line = queue.items[i]) == null) continue;
                if (line.id != id) continue;
                for (int j = 0; j < line.count; j++) {
                    ChatItem item = line.items[j];
                    if (item == null || item.kind != 3 || item.itemCode != itemCode) continue;
                    item.sender = unit;
                }
            }
        }
        // bottom
        for (int i = 0; i < bottomCount; i++) {
            // Ticker lines are built separately by addBotMessage, so their tags are matched the
            // same way.
            if ((line = bottomLines[i]) == null) continue;
            if (line.id != id) continue;
            for (int j = 0; j < line.count; j++) {
                ChatItem item = line.items[j];
                if (item == null || item.kind != 3 || item.itemCode != itemCode) continue;
                item.sender = unit;
            }
        }
    }

    // ---- System messages ----
    public final void addSysMessage(String text) {
        // With no banner running, the new text starts scrolling at once; otherwise it waits in
        // sysLines.
        if (sysText == null) {
            sysText = text;
            sysTextX = 0;
            sysTextWidth = GraphicsHelper.stringWidth(sysText);
        } else if (sysCount < 5) {
            // Up to five banners wait; any further text is dropped while the queue is full.
            sysLines[sysCount++] = text;
        }
    }

    /**
     * Draws the current banner in the top 20 px band, moving it 3 px left per call from the right
     * edge. Once sysTextX passes width + 240 the next queued banner starts. For example, a 100 px
     * banner ends after 114 calls, when sysTextX reaches 342.
     */
    public final void drawSysMessage(Graphics g) {
        if (sysText == null) return;
        GameEngine.debugMessage = "ChtDwSysMsg";
        // The shared translucent strip is loaded on first use and cached on GameEngine.
        if (GameEngine.logoImage == null)
            GameEngine.logoImage = GraphicsHelper.loadImage("/res/pic/Alpha.png");
        g.drawImage(GameEngine.logoImage, 0, 0, Graphics.LEFT | Graphics.TOP);
        g.setColor(23, 248, 97);
        // The clip keeps the banner inside the band; it is restored to the full 240×320 screen
        // afterwards.
        g.setClip(0, 0, 240, 20);
        g.drawString(sysText, 240 - sysTextX, 0 + (20 - GraphicsHelper.fontHeight()) / 2, Graphics.LEFT | Graphics.TOP);
        sysTextX += 3;
        g.setClip(0, 0, 240, 320);
        if (sysTextX > sysTextWidth + 240) {
            sysText = null;
            if (sysCount > 0) {
                sysText = sysLines[0];
                sysTextWidth = GraphicsHelper.stringWidth(sysText);
                // Shifts the waiting banners forward one slot and clears the vacated last slot.
                for (int i = 0; i < sysCount - 1; i++) sysLines[i] = sysLines[i + 1];
                sysLines[sysCount - 1] = null;
                sysCount--;
                sysTextX = 0;
            }
        }
        GameEngine.debugMessage = "ChtDwSysMsg#";
    }

    // ---- Draw bottom chat panel ----
    public final boolean drawBottomPanel(Graphics g) {
        // Draws the ticker over three 22 px strips from y 235 and returns false with nothing drawn
        // when it is empty. Lines stack downward from 44 px below y 235, minus bottomScroll, so
        // each frame moves them up one pixel. A line's height is 22 × (last drawn row + 1); every
        // item built in this class has row 0, so each line is 22 px.
        GameEngine.debugMessage = "ChtDwBtm";
        int y = 235;
        if (bottomCount == 0) { bottomShown = false; return false; }

        g.setColor(0xFFFFFF);
        g.setClip(0, 235, 240, 301);

        int i;
        if (GameEngine.logoImage == null)
            GameEngine.logoImage = GraphicsHelper.loadImage("/res/pic/Alpha.png");
        g.drawImage(GameEngine.logoImage, 0, 235, Graphics.LEFT | Graphics.TOP);
        g.drawImage(GameEngine.logoImage, 0, 257, Graphics.LEFT | Graphics.TOP);
        g.drawImage(GameEngine.logoImage, 0, 279, Graphics.LEFT | Graphics.TOP);

        // First frame after being hidden: scrolling restarts, so the first line appears at y 279.
        if (!bottomShown) { bottomShown = true; bottomScroll = 0; }

        for (i = 0; i < bottomCount; i++) {
            ItemList line = bottomLines[i];
            // With bottomScroll 0 the first line's top is at 279 and the next one's at 301.
            int lineY = y + 44 - bottomScroll;
            {
            int rows = 0;
            GameEngine.debugMessage = "ChtDwBtMsg";
            if (line != null && line.items != null && line.items.length > 0) {
                GameEngine.debugMessage = "ChtDwBtMsga";
                for (int j = 0; j < line.items.length; j++) {
                    ChatItem item = line.items[j];
                    GameEngine.debugMessage = "ChtDwBtMsgb";
                    if (item != null) {
                        g.setColor(item.color);
                        // Stops a line once its next row would reach y 301, the bottom of the
                        // ticker area.
                        if (lineY + item.row * 22  + 22 >= 301) break;
                        if (item.kind == 0 || item.kind == 1) {
                            int drawY = lineY + item.row * 22;
                            // Text is bottom-aligned within its 22 px row.
                            g.drawString(item.text, 2 + item.x, drawY + 22 - GraphicsHelper.fontHeight(), Graphics.LEFT | Graphics.TOP);
                        } else if (item.kind == 2) {
                            int drawY = lineY + item.row * 22;
                            // Face numbers are one-based on a nine-wide sheet of 15 px cells; face
                            // 12 reads column 2, row 1, i.e. source (30, 15).
                            int sx = (item.face - 1) % 9 * 15;
                            int sy = (item.face - 1) / 9 * 15;
                            GraphicsHelper.drawImageRegion(g, faceImage, sx, sy, 15, 15, 2 + item.x, drawY + 7);
                        } else if (item.kind == 3 && item.sender != null) {
                            // A sender of type 0 is a Gear whose icon is resolved lazily and
                            // cached on it; any other type is a Pet whose portrait path is built
                            // from its owner's secondary id.
                            if (item.sender.type == 0) {
                                Gear gear = item.sender.sprite;
                                if (gear != null) {
                                    if (gear.icon == null) {
                                        GameEngine.debugMessage = "ChtDwBtMsgc";
                                        // Looks up the template by itemId and uses its `defense`
                                        // value as the image key.
                                        gear.template = ItemManager.getInstance().getItem(gear.itemId);
                                        GameEngine.debugMessage = "ChtDwBtMsgd";
                                        gear.icon = ImageManager.getInstance().getItemImage(gear.template.defense);
                                    }
                                    if (gear.icon != null) g.drawImage(gear.icon, 2 + item.x, lineY + item.row * 22, Graphics.LEFT | Graphics.TOP);
                                }
                            } else {
                                Pet pet = item.sender.track;
                                if (pet != null) {
                                    // A pet with no owner only logs its id; it still draws if a
                                    // portrait was cached earlier.
                                    if (pet.getOwner() == null)
                                        GraphicsHelper.printLine(new StringBuffer().append("<Chat>drawBotMsg3:").append(pet.petId).toString());
                                    else if (pet.portrait == null) {
                                        GameEngine.debugMessage = "ChtDwBtMsge";
                                        pet.portrait = ImageManager.getInstance().getImage(
                                            new StringBuffer().append("/res/head/mhead").append(pet.getOwner().getSecondaryId()).append(".png").toString());
                                    }
                                    if (pet.portrait != null) g.drawImage(pet.portrait, 2 + item.x, lineY + item.row * 22, Graphics.LEFT | Graphics.TOP);
                                }
                            }
                        }
                        rows = item.row + 1;
                    }
                }
                GameEngine.debugMessage = "ChtDwBtMsg#";
            }
            // y moves to the next line; lines entirely below y 301 are not visited.
            y += rows * 22;
            if (y > 301) break;
            }
        }

        g.setClip(0, 0, 240, 320);
        // One pixel of scroll per frame.
        bottomScroll++;

        // Scroll to next message (only the first message)
        ItemList line = bottomLines[0];
        // When bottomScroll reaches 44 plus the first line's height (44 + 22 = 66), that line sits
        // at y 213, fully above the strip. Removing it and resetting the scroll to 44 leaves the
        // next line exactly where it was, at y 235, so the motion stays smooth. bottomCount is at
        // least 1 here, and each line has at least its prefix item.
        ChatItem lastItem = line.items[line.count - 1];
        if (bottomScroll >= 22 * 2 + (lastItem.row + 1) * 22) {
            removeFirstLine();
            bottomScroll = 22 * 2;
        }
        GameEngine.debugMessage = "ChtDwBtm#";
        return true;
    }

    private void removeFirstLine() {
        // Shifts every line down one slot, clears the now-duplicate last slot and shrinks the
        // count.
        for (int i = 0; i < bottomCount - 1; i++)
            bottomLines[i] = bottomLines[i + 1];
        bottomLines[bottomCount - 1] = null;
        bottomCount--;
    }

    // ---- Helpers ----
    // Returns 1 if an item tag [*N] (N from 0 to 5) starts at offset, otherwise 0
    private static int isFaceTag(String str, int offset) {
        // Needs four characters from offset; returning 1 tells the caller to parse one code
        // character and skip 1 + 3 = 4.
        if (str.length() - offset < 4) return 0;
        char c = str.charAt(offset);
        if (c != '[') return 0;
        // * at position 1, N at position 2, ] at position 3
        if (str.charAt(offset + 1) != '*') return 0;
        if (str.charAt(offset + 3) != ']') return 0;
        if ((c = str.charAt(offset + 2)) >= '0' && c <= '5') return 1;
        return 0;
    }

    // ---- Navigation ----
    private void moveSelection(int delta) {
        // Called after delta lines joined the page in view. With no selection, it selects line
        // delta - 1 and returns. Otherwise pageScroll moves up by delta to keep pace, and
        // lineIndex stays put. For example, pageScroll 20, lineIndex 14, delta 3 gives pageScroll
        // 23, and 14 < 15 pulls lineIndex to 15, the lowest visible row.
        if (lineIndex == -1) { pageScroll = delta - 1; lineIndex = pageScroll; return; }
        pageScroll += delta;
        GameEngine.debugMessage = "setTag0";
        if (pages == null || pages[channel - 1] == null) return;
        if (channel - 1 >= pages.length) return;
        // pageScroll never passes the newest line the queue actually holds.
        if (pageScroll >= pages[channel - 1].getCount()) pageScroll = pages[channel - 1].getCount() - 1;
        // A selection pushed below the nine visible rows is moved to the bottom row, and its item
        // choice is reset.
        if (lineIndex < pageScroll - 8) { lineIndex = pageScroll - 8; itemIndex = -1; }
        if (lineIndex >= pages[channel - 1].items.length) return;
        GameEngine.debugMessage = "setTag1";
        ItemList line = pages[channel - 1].items[lineIndex];
        GameEngine.debugMessage = "setTag2";
        if (line == null) return;
        if (itemIndex >= line.count) itemIndex = -1;
        GameEngine.debugMessage = "setTag3";
        // Plain text and faces are not selectable, so such an index is cleared.
        if (itemIndex >= 0 && (line.items[itemIndex].kind == 0 || line.items[itemIndex].kind == 2))
            itemIndex = -1;
        if (itemIndex == -1) {
            GameEngine.debugMessage = "setTag4";
            // Picks the first name or item tag on the line, if there is one.
            for (int i = 0; i < line.count && i < line.items.length; i++) {
                if (line.items[i].kind == 1 || line.items[i].kind == 3) {
                    itemIndex = i;
                    break;
                }
            }
        }
    }

    private void selectLastItem() {
        // Selects the newest line of the current page and its first name or tag; on an empty page
        // the selection fields keep the -1 set by callers.
        if (pages[channel - 1].getCount() > 0) {
            pageScroll = pages[channel - 1].getCount() - 1;
            lineIndex = pageScroll;
            ItemList line = pages[channel - 1].items[lineIndex];
            for (int i = 0; i < line.count; i++) {
                if (line.items[i].kind == 1 || line.items[i].kind == 3) {
                    itemIndex = i;
                    return;
                }
            }
        }
    }

    private void switchPage(int ch) {
        // Clears the unread flag of the page in `channel` when called. The tab-tap path assigns
        // channel before calling, so there the flag cleared is the new page's.
        pages[channel - 1].setFlag(false);
        lineIndex = pageScroll = itemIndex = -1;
        channel = ch;
        selectLastItem();
    }

    public final ShopScreen getPopup() { return popup; }

    public final void showOffline(boolean flag) {
        // The flag argument is ignored; the offline alert is always shown.
        showAlert("用户不在线!");
    }

    public final void onUserInfo(byte[] data) {
        // Layout: int role id at 0, where 0 means offline; short name length at 4; name from 6;
        // one byte item count; then 13 bytes per item (slot 1, item id 2, grade 1, props 1, cost
        // 4, stock 4); then one byte where 1 means official. With a 6-byte name the count is at
        // byte 12 and the first item spans 13–25.
        int roleId = GraphicsHelper.readIntLE(data, 0);
        if (roleId == 0) { showAlert("用户不在线!"); return; }
        short nameLen = GraphicsHelper.readShortLE(data, 4);
        String name = GraphicsHelper.readString(data, 6, nameLen);
        int pos = nameLen + 6;
        popup = new ShopScreen(game, 3);
        popup.setShopInfo(roleId, name);
        byte itemCount = data[pos++];
        for (int i = 0; i < itemCount; i++) {
            byte slot = data[pos++];
            short itemId = GraphicsHelper.readShortLE(data, pos); pos += 2;
            byte grade = data[pos++];
            byte props = data[pos++];
            int cost = GraphicsHelper.readIntLE(data, pos); pos += 4;
            int stock = GraphicsHelper.readIntLE(data, pos); pos += 4;
            popup.setItem(slot, itemId, grade, props, cost, stock);
        }
        popup.official = data[pos] == 1;
        popup.selectSlot(0);
        // Mode 7 shows the other player's shop; closing it returns to chat through clampSelection.
        mode = 7;
    }

    // ---- Alerts ----
    private void showAlert(String msg) {
        // alertTimer restarts for each new alert.
        alertText = msg;
        hasAlert = true;
        alertTimer = 0;
    }

    // ---- Global input ----
    public final boolean handleKey() {
        // Alert dismissal
        if (hasAlert) {
            // Returns true only when the back flag closes the window from chat mode (mode -1);
            // every other path returns false. While an alert shows, all input is consumed: confirm
            // or back dismisses it, and flags 4096 and 32768 toggle focusState.
            if (GameEngine.hasFlag(131072) || GameEngine.hasFlag(65536)) hasAlert = false;
            else if (GameEngine.hasFlag(262144)) hasAlert = false;
            else if (GameEngine.hasFlag(4096)) {
                if (focusState == 1) focusState = 0;
            } else if (GameEngine.hasFlag(32768)) {
                if (focusState == 0) focusState = 1;
            }
            return false;
        }

        // Checks run in a fixed priority: a tab tap is handled first, then exactly one branch of
        // the else-if chain below.
        if (mode == 0) { // Normal chat mode
            // Tab buttons
            for (int i = 0; i < 5; i++) {
                // Tabs are 18×12 hit boxes at x 28, 68, 108, 148 and 188, y 35; tapping the
                // current tab does nothing.
                if (GameScreen.isPointerIn(28 + i * 40, 35, 18, 12, false)) {
                    if (channel != i + 1) { channel = i + 1; switchPage(channel); }
                    break;
                }
            }

            if (GameEngine.hasFlag(8192)) {
                // Flag 8192 moves to the previous page while on the tab row; otherwise it cycles
                // the selection to the previous name or tag on the line, wrapping to the last one.
                if (atPageEnd) { if (channel > 1) switchPage(channel - 1); }
                else if (lineIndex >= 0) {
                    ItemList line = pages[channel - 1].items[lineIndex];
                    if (itemIndex != -1) {
                        boolean found = false;
                        for (int i = itemIndex - 1; i >= 0; i--) {
                            if (line.items[i].kind == 1 || line.items[i].kind == 3) {
                                itemIndex = i; found = true; break;
                            }
                        }
                        if (!found) {
                            // No earlier selectable item, so the search wraps from the end of the
                            // line.
                            for (int i = line.count - 1; i >= 0; i--) {
                                if (line.items[i].kind == 1 || line.items[i].kind == 3) {
                                    itemIndex = i; break;
                                }
                            }
                        }
                    }
                }
            } else if (GameEngine.hasFlag(16384)) {
                // Flag 16384 mirrors 8192: next page on the tab row, otherwise the next selectable
                // item, wrapping to the first.
                if (atPageEnd) { if (channel < 5) switchPage(channel + 1); }
                else if (lineIndex >= 0) {
                    ItemList line = pages[channel - 1].items[lineIndex];
                    if (itemIndex != -1) {
                        boolean found = false;
                        for (int i = itemIndex + 1; i < line.count; i++) {
                            if (line.items[i].kind == 1 || line.items[i].kind == 3) {
                                itemIndex = i; found = true; break;
                            }
                        }
                        if (!found) {
                            for (int i = 0; i < line.count; i++) {
                                if (line.items[i].kind == 1 || line.items[i].kind == 3) {
                                    itemIndex = i; break;
                                }
                            }
                        }
                    }
                }
            } else if (GameEngine.hasFlag(2)) {
                // Flags 2 through 32 jump straight to pages 1 through 5.
                if (channel != 1) switchPage(1);
            } else if (GameEngine.hasFlag(4)) {
                if (channel != 2) switchPage(2);
            } else if (GameEngine.hasFlag(8)) {
                if (channel != 3) switchPage(3);
            } else if (GameEngine.hasFlag(16)) {
                if (channel != 4) switchPage(4);
            } else if (GameEngine.hasFlag(32)) {
                if (channel != 5) switchPage(5);
            } else if (pageScroll < pages[channel - 1].getCount() - 1 && GameScreen.isPointerIn(78, 306, 21, 13, false)
                    || GameEngine.hasFlag(4096)) {
                // The button at (78, 306), usable only while newer lines exist above the view, or
                // flag 4096 moves the selection one line toward newer lines. From the newest line
                // it steps onto the tab row instead, and moving above the top row scrolls the view
                // with it.
                if (lineIndex == pages[channel - 1].getCount() - 1) atPageEnd = true;
                else if (lineIndex < pages[channel - 1].getCount() - 1) {
                    lineIndex++;
                    if (lineIndex > pageScroll) pageScroll++;
                    itemIndex = -1;
                    ItemList line = pages[channel - 1].items[lineIndex];
                    for (int i = 0; i < line.count; i++) {
                        if (line.items[i].kind == 1 || line.items[i].kind == 3) {
                            itemIndex = i; break;
                        }
                    }
                }
            } else if (GameScreen.isPointerIn(146, 306, 21, 13, false) || GameEngine.hasFlag(32768)) {
                // Leaving the tab row reselects the newest line; otherwise the selection moves one
                // line older, scrolling once it would drop below the nine-row window.
                if (atPageEnd) { atPageEnd = false; pageScroll = lineIndex = -1; selectLastItem(); }
                else if (lineIndex > 0) {
                    lineIndex--;
                    if (lineIndex < pageScroll - 8) pageScroll--;
                    ItemList line = pages[channel - 1].items[lineIndex];
                    itemIndex = -1;
                    for (int i = 0; i < line.count; i++) {
                        if (line.items[i].kind == 1 || line.items[i].kind == 3) {
                            itemIndex = i; break;
                        }
                    }
                }
            } else if (GameEngine.hasFlag(131072)) {
                // Opens text input for pages 1–4 and hides the chat window (mode -1) while it is
                // up; page 5 ignores the key.
                if (channel < 5) { GameScreen.instance.showInputScreen(channel); mode = -1; }
                else return false;
            } else if (pendingSelect || GameEngine.hasFlag(65536)) {
                // Confirm acts only on pages 1–4, with a selected item whose line comes from a
                // sender id of 10000 or more that is not the player.
                pendingSelect = false;
                if (channel >= 5) return false;
                if (itemIndex < 0) return false;
                ItemList line = pages[channel - 1].items[lineIndex];
                if (line.id < 10000) return false;
                ChatItem item = null;
                {
                    Role role = GameEngine.getGameData();
                    if (line.id != role.id) {
                        item = line.items[itemIndex];
                        if (item.kind == 1) {
                            // A name opens the menu with actions 0, 1, 2, 3 and 9, adds 4 when
                            // hasCreator is false, and adds 6, 7 and 8 when hasChanged is true; at
                            // most nine entries, within the ten-slot array.
                            mode = 1; menuCursor = 0;
                            menuActions[0] = 0; menuActions[1] = 1; menuActions[2] = 2;
                            menuActions[3] = 3; menuActions[4] = 9; menuCount = 5;
                            if (!GameEngine.getGameData().hasCreator()) menuActions[menuCount++] = 4;
                            if (GameEngine.getGameData().hasChanged()) {
                                menuActions[menuCount++] = 6;
                                menuActions[menuCount++] = 7;
                                menuActions[menuCount++] = 8;
                            }
                        } else {
                            // An item tag opens the detail panel drawn by drawDetail.
                            mode = 5;
                        }
                    } else showAlert("不能对自己操作");
                }
            } else if (GameEngine.hasFlag(0x400)) {
                // Flag 0x400 opens the face grid.
                startMenu();
            } else if (GameEngine.hasFlag(262144)) {
                mode = -1; return true;
            }
        } else if (mode == 1) { // Menu
            // The selection can be cleared while the menu is open (for example by new lines), and
            // then the menu closes.
            if (itemIndex == -1) { mode = 0; return false; }
            // Tapping the highlighted entry again confirms it (hitIndex 1); tapping any other
            // entry only moves the cursor there.
            int hitIndex = 0;
            for (int i = 0; i < menuCount; i++) {
                if (GameScreen.isPointerIn(86, 104 + (GraphicsHelper.fontHeight() + 1) * i, 68, 18, false)) {
                    if (menuCursor == i) hitIndex = 1;
                    else menuCursor = i;
                }
            }
            ItemList line = pages[channel - 1].items[lineIndex];
            ChatItem item = line.items[itemIndex];
            if (GameEngine.hasFlag(4096)) {
                if (item.kind == 1 && menuCursor > 0) menuCursor--;
            } else if (GameEngine.hasFlag(32768)) {
                if (item.kind == 1 && menuCursor < menuCount - 1) menuCursor++;
            } else if (hitIndex == 0 && !GameEngine.hasFlag(65536)) {
                // With no confirming tap or key, only back does anything here, closing the menu.
                if (GameEngine.hasFlag(262144)) mode = 0;
            } else if (item.kind == 1) {
                // mode is reset to chat before dispatch, so only action 0 leaves a different mode
                // set, the info panel.
                mode = 0;
                if (menuActions[menuCursor] == 0) {
                    game.sendInfoQuery(1, line.id);
                    PlayerInfoPanel.getInstance(game).startQuery(line.name);
                    mode = 2;
                } else if (menuActions[menuCursor] == 1) {
                    GameScreen.instance.showTextInput(line.id, line.name);
                    mode = 0;
                } else if (menuActions[menuCursor] == 2) {
                    GameEngine.sendViewStall(line.id);
                } else if (menuActions[menuCursor] == 3) {
                    GameEngine.sendAddFriend(line.id);
                } else if (menuActions[menuCursor] == 4) {
                    GameEngine.sendViewPlayerGuild(line.id);
                } else if (menuActions[menuCursor] == 6) {
                    GameEngine.sendItemAction(line.id, 2);
                } else if (menuActions[menuCursor] == 7) {
                    GameEngine.sendItemAction(line.id, 3);
                } else if (menuActions[menuCursor] == 8) {
                    GameEngine.sendItemAction(line.id, 1);
                } else if (menuActions[menuCursor] == 9) {
                    GameEngine.sendAddBlacklist(line.id);
                }
            } else if (menuActions[menuCursor] == 5) {
                // Action 5 is handled only for non-name items.
                GameEngine.sendViewStall(line.id);
            }
        } else if (mode == 2) { // Player info
            // The panel's update returns true when it is finished, and chat mode resumes.
            PlayerInfoPanel pi = PlayerInfoPanel.getInstance(game);
            if (pi.update()) mode = 0;
        } else if (mode == 3) { // Shop popup
            // handleInput returns true once the popup closes; a selected slot that maps to an
            // effect slot on the player is sent and closes the chat, and otherwise text input
            // reopens.
            if (popup.handleInput()) {
                int slot = popup.getSelected();
                if (slot >= 0) {
                    Role role = GameEngine.getGameData();
                    MapNode stallNode = role.getEffectSlot(slot);
                    popup = null;
                    if (stallNode != null) {
                        GameEngine.sendSlotAction(slot);
                        mode = -1;
                        return false;
                    }
                }
                mode = -1;
                GameScreen.instance.showInputScreen(channel);
            }
        } else if (mode == 4) { // Face menu
            // hitIndex becomes 1 when the tapped cell is already the cursor, which confirms that
            // face.
            int hitIndex = 0;
            // 34 faces in rows of six; cell i has a 20×20 hit box at (20 + 36·(i % 6), 37 + 40·(i
            // / 6)).
            for (int i = 0; i < 34; i++) {
                if (GameScreen.isPointerIn(20 + (i % 6) * 36, 37 + (i / 6) * 40, 20, 20, false)) {
                    if (menuCursor != i) menuCursor = i;
                    else hitIndex = 1;
                    break;
                }
            }
            // Flags 8192 and 16384 step the cursor by one, staying within 0–33.
            if (GameEngine.hasFlag(8192)) {
                if (menuCursor > 0) menuCursor--;
            } else if (GameEngine.hasFlag(16384)) {
                if (menuCursor < 33) menuCursor++;
            } else if (GameEngine.hasFlag(4096)) {
                // Flag 4096 moves up a row only when the cursor is not in the first row.
                if (menuCursor > 5) menuCursor -= 6;
            } else if (GameEngine.hasFlag(32768)) {
                // Flag 32768 moves down a row only when the result stays below 34; e.g. 27 goes to
                // 33, while 28 and above stay.
                if (menuCursor < 28) menuCursor += 6;
            } else if (hitIndex != 0 || GameEngine.hasFlag(65536) || GameEngine.hasFlag(131072)) {
                // Emote numbers are one-based, matching the face sheet's numbering.
                GameEngine.sendEmote(menuCursor + 1);
                mode = 0;
            } else if (GameEngine.hasFlag(262144)) {
                GameScreen.instance.showInputScreen(channel);
                mode = 0;
            }
        } else if (mode == 5) { // Item detail
            // Any tap or back closes the item detail panel.
            if (GameScreen.isScreenTapped() || GameEngine.hasFlag(262144)) mode = 0;
        } else if (mode == 6) { // Guild info
            if (GameEngine.hasFlag(65536) || GameEngine.hasFlag(131072)) {
                mode = 0;
                // Applies with the guild id that onGuildInfo stored in `level`.
                GameEngine.sendGuildApply(guildInfo.level);
            } else if (GameEngine.hasFlag(262144)) mode = 0;
        } else if (mode == 7) { // Shop view
            // Closing the other player's shop re-validates the selection, since new lines may have
            // arrived while it was open.
            if (popup.handleInput()) {
                popup = null;
                mode = 0;
                clampSelection();
            }
        }
        return false;
    }

    /**
     * Centres the popup menu on the 240×320 screen. Its width is 68 px for names (or the label
     * width + 2 if wider) and 34 px otherwise, which gives x 86, the x that handleKey's hit boxes
     * use. Height is (fontHeight + 1) per entry + 1; e.g. a 16 px font and 5 entries give h 86 and
     * top 117.
     */
    private void drawMenu(Graphics g, int y) {
        ItemList line = pages[channel - 1].items[lineIndex];
        ChatItem item = line.items[itemIndex];
        int w;
        if (item.kind == 1) {
            int nameW = GraphicsHelper.stringWidth(item.text);
            String menuTitle = "信息查询";
            w = GraphicsHelper.stringWidth("信息查询") + 2;
            if (w < 68) w = 68;
        } else {
            w = 34;
        }
        int h = (GraphicsHelper.fontHeight() + 1) * menuCount + 1;
        int x = (240 - w) / 2;
        int startY = (320 - h) / 2;
        g.setColor(136, 91, 15);
        g.drawRect(x, startY, w, h);
        g.setColor(0xFDE5AE);
        g.fillRect(x + 1, startY + 1, w - 1, h - 1);
        g.setColor(216, 146, 9);
        // The highlight band occupies the cursor's entry row.
        g.fillRect(x + 1, startY + 1 + (GraphicsHelper.fontHeight() + 1) * menuCursor, w - 1, GraphicsHelper.fontHeight() + 1);
        g.setColor(0x000000);
        int ty = startY + 2;
        for (int i = 0; i < menuCount; i++) {
            // Each label is centred within the menu width.
            int tx = x + (w - GraphicsHelper.stringWidth(menuLabels[menuActions[i]])) / 2;
            g.drawString(menuLabels[menuActions[i]], tx, ty, Graphics.LEFT | Graphics.TOP);
            ty += GraphicsHelper.fontHeight() + 1;
        }
    }

    // ---- Draw ----
    public final void resetPage() {
        // Opens chat on page 1 with the newest line and its first name or tag selected.
        channel = 1;
        lineIndex = pageScroll = itemIndex = -1;
        mode = 0;
        selectLastItem();
    }

    /**
     * Same as resetPage, but on the given page, which must be 1–7 since it indexes pages[ch - 1].
     */
    public final void setPage(int ch) {
        channel = ch;
        lineIndex = pageScroll = itemIndex = -1;
        mode = 0;
        selectLastItem();
    }

    /**
     * Sends are spaced on page 1 (120000 ms) and page 2 (20000 ms) unless hasChanged is true,
     * which skips the check, or game.inviteFlag is set, which lets one send through and is then
     * cleared. A rejected send shows an alert and leaves the timestamp unchanged; e.g. a retry 60
     * s after a page-1 send is refused.
     */
    public final void sendChat(int channel, String text) {
        mode = 0;
        if (channel == 1) {
            if (!GameEngine.getGameData().hasChanged()) {
                long elapsed = System.currentTimeMillis() - lastChatTime;
                if (elapsed <= 120000L && !game.inviteFlag) {
                    showAlert("说话太快，发言失败");
                } else {
                    game.inviteFlag = false;
                    lastChatTime = System.currentTimeMillis();
                    GameEngine.sendChatLine(channel, text);
                }
            } else {
                lastChatTime = System.currentTimeMillis();
                GameEngine.sendChatLine(channel, text);
            }
        } else if (channel == 2) {
            if (!GameEngine.getGameData().hasChanged()) {
                long elapsed = System.currentTimeMillis() - lastWhisperTime;
                if (elapsed <= 20000L && !game.inviteFlag) {
                    showAlert("说话太快，发言失败");
                } else {
                    game.inviteFlag = false;
                    lastWhisperTime = System.currentTimeMillis();
                    GameEngine.sendChatLine(channel, text);
                }
            } else {
                lastWhisperTime = System.currentTimeMillis();
                GameEngine.sendChatLine(channel, text);
            }
        } else {
            // Other pages are sent with no spacing check.
            GameEngine.sendChatLine(channel, text);
        }
        // Returns to chat mode with the selection re-checked.
        clampSelection();
    }

    /**
     * Leaves any panel for plain chat, keeping the selection only if it is still valid.
     */
    public final void cancelAction() {
        mode = 0;
        clampSelection();
    }

    public final void draw(Graphics g) {
        int y;

        // Modes 0, 1, 2, 5 and 6 all draw the main window first; the mode-specific panels follow
        // at the end of draw.
        if (mode == 0 || mode == 1 || mode == 2 || mode == 5 || mode == 6) {
            // --- Main chat info window ---
            GameEngine.debugMessage = "ChatDw0";
            g.setColor(0x262123);
            g.fillRect(0, 0, 240, 320);
            GameScreen.instance.drawTopFrame(g, 0);
            GameScreen.instance.drawTiledFrame(g, 2, 22, 236, 282);
            // infoImage holds one 13 px row per page, so the header label comes from y (channel -
            // 1) × 13.
            GraphicsHelper.drawImageRegion(g, infoImage, 0, channel * 13 - 13, 49, 13, 96, 4);

            if (atPageEnd) {
                g.setColor(216, 146, 9);
                g.fillRect(8, 33, 224, GraphicsHelper.fontHeight() + 2);
            }

            // Channel tabs
            GameEngine.debugMessage = "ChatDw01";
            // Tab i sits at x 28 + 40(i - 1). The current tab uses column 49; a flagged page among
            // 1–4 alternates between columns 73 and 97 on state parity, which makes it blink; any
            // other tab uses column 97.
            for (int i = 1, x = 28; i < 6; i++, x += 40) {
                if (i == channel) {
                    GraphicsHelper.drawImageRegion(g, infoImage, 49, i * 13 - 13, 24, 13, x, 35);
                } else if (i < 5 && pages[i - 1].getFlag()) {
                    GraphicsHelper.drawImageRegion(g, infoImage, 73 + game.state % 2 * 24, i * 13 - 13, 24, 13, x, 35);
                } else {
                    GraphicsHelper.drawImageRegion(g, infoImage, 97, i * 13 - 13, 24, 13, x, 35);
                }
            }
            // The two side arrows shift one pixel in opposite directions on alternate states.
            GraphicsHelper.drawImageRegion(g, infoImage, 12, 65, 5, 7, 15 - game.state % 2, 38);
            GraphicsHelper.drawImageRegion(g, infoImage, 18, 65, 5, 7, 220 + game.state % 2, 38);

            // Divider
            GameEngine.debugMessage = "ChatDw02";
            game.drawIcon(g, 212, 4);
            g.setColor(227, 184, 105);
            y = 57;
            for (int i = 0; i < 10; i++) {
                g.drawLine(16, y, 224, y);
                y += 26;
            }

            // --- Chat page messages ---
            GameEngine.debugMessage = "ChatDwChn";

            y = 83;
            // Becomes false when a tenth line would be needed, meaning older lines exist below the
            // window; it is passed to drawScrollArrows.
            boolean scrollable = true;
            int drawCount = 0;
            // Highlights the selected row, at offset pageScroll - lineIndex; on the tab row the
            // tab strip is highlighted instead.
            if (!atPageEnd) {
                g.setColor(216, 146, 9);
                g.fillRect(8, 83 + (pageScroll - lineIndex) * 26 - GraphicsHelper.fontHeight() - 2, 224, GraphicsHelper.fontHeight() + 3);
            }

            // Draws from the top row's line toward older lines, at most nine rows, stopping at the
            // first empty slot.
            for (int i = pageScroll; i >= 0 && pages != null && pages[channel - 1] != null && pages[channel - 1].items != null && i < pages[channel - 1].items.length; i--) {
                if (drawCount > 8) { scrollable = false; break; }
                ItemList line = pages[channel - 1].items[i];
                if (line == null) break;

                // The pointer hit test runs during drawing, so a tap changes the selection here
                // before handleKey sees it, and a second tap on the selected tag sets
                // pendingSelect for the next handleKey call.
                if (mode == 0) {
                    // Hit test for name/item tags
                    for (int j = 0; j < line.count && j <= line.items.length; j++) {
                        ChatItem item = line.items[j];
                        if (item == null) break;
                        if (item.kind == 1 || item.kind == 3) {
                            int hw = item.kind == 1 ? GraphicsHelper.stringWidth(item.text) : 22;
                            if (GameScreen.isPointerIn(16 + item.x, y - GraphicsHelper.fontHeight(), hw, GraphicsHelper.fontHeight(), false)) {
                                // A repeat tap on the selected tag confirms it rather than
                                // reselecting it.
                                if (lineIndex == i && itemIndex == j) { pendingSelect = true; break; }
                                lineIndex = i; itemIndex = j;
                                break;
                            }
                        }
                    }
                }

                // Draw line items
                for (int j = 0; j < line.count && j <= line.items.length; j++) {
                    ChatItem item = line.items[j];
                    if (item == null) break;
                    // Kinds: 0 plain text, 1 sender name, 2 face, 3 item tag; kinds 0 and 1 take
                    // the text path below.
                    if (item.kind != 0 && item.kind != 1) {
                        if (item.kind == 2) {
                            int sx = (item.face - 1) % 9 * 15;
                            int sy = (item.face - 1) / 9 * 15;
                            // Faces use the same one-based sheet lookup as the ticker and sit 2 px
                            // above the row baseline.
                            GraphicsHelper.drawImageRegion(g, faceImage, sx, sy, 15, 15, 16 + item.x, y - 15 - 2);
                        } else if (item.kind == 3 && item.sender != null) {
                            if (item.sender.type == 0) {
                                Gear gear = item.sender.sprite;
                                if (gear != null) {
                                    // The template is resolved once per Gear; only enabled
                                    // templates draw an icon.
                                    if (gear.template == null) gear.template = ItemManager.getInstance().getItem(gear.itemId);
                                    if (gear.template.enabled) {
                                        if (gear.icon == null) gear.icon = ImageManager.getInstance().getItemImage(gear.template.defense);
                                        if (gear.icon != null) g.drawImage(gear.icon, 16 + item.x, y - 22, Graphics.LEFT | Graphics.TOP);
                                    }
                                }
                            } else {
                                Pet pet = item.sender.track;
                                if (pet != null) {
                                    // The portrait is built only once the pet has an owner.
                                    if (pet.portrait == null && pet.getOwner() != null)
                                        pet.portrait = ImageManager.getInstance().getImage(
                                            new StringBuffer().append("/res/head/mhead").append(pet.getOwner().getSecondaryId()).append(".png").toString());
                                    if (pet.portrait != null) g.drawImage(pet.portrait, 16 + item.x, y - 22, Graphics.LEFT | Graphics.TOP);
                                }
                            }
                        }
                    } else {
                        g.setColor(item.color);
                        g.drawString(item.text, 16 + item.x, y - GraphicsHelper.fontHeight(), Graphics.LEFT | Graphics.TOP);
                    }
                }
                drawCount++;
                y += 26;
            }

            // Item cursor
            if (lineIndex >= 0 && channel < 5) {
                // Draws blinking corner brackets around the selected tag (outer cyan 5 px, inner
                // blue 4 px, inset by 1), only on pages 1–4.
                ItemList line = pages[channel - 1].items[lineIndex];
                if (itemIndex >= 0 && itemIndex < line.count) {
                    ChatItem item = line.items[itemIndex];
                    // Bracket width matches the hit box: the name's text width, or 22 px for an
                    // item tag.
                    int tagW = item.kind == 1 ? GraphicsHelper.stringWidth(item.text) : 22;
                    int tx = 16 + item.x;
                    // Uses the same row offset as the highlight band above.
                    int ty = 83 + (pageScroll - lineIndex) * 26 - GraphicsHelper.fontHeight() - 1;
                    int th = GraphicsHelper.fontHeight();
                    int tw = tagW;
                    // Visible when (state / 2) is odd, so the cursor toggles every two state
                    // ticks.
                    if (game.state / 2 % 2 != 0) {
                        g.setColor(0, 252, 255);
                        g.drawLine(tx, ty, tx + 5, ty);
                        g.drawLine(tx, ty, tx, ty + 5);
                        g.drawLine(tx, ty + th, tx + 5, ty + th);
                        g.drawLine(tx, ty + th - 5, tx, ty + th);
                        g.drawLine(tx + tw, ty, tx + tw - 5, ty);
                        g.drawLine(tx + tw, ty, tx + tw, ty + 5);
                        g.drawLine(tx + tw, ty + th, tx + tw - 5, ty + th);
                        g.drawLine(tx + tw, ty + th - 5, tx + tw, ty + th);
                        g.setColor(0, 0, 255);
                        tx++; ty++; th -= 2; tw -= 2;
                        g.drawLine(tx, ty, tx + 4, ty);
                        g.drawLine(tx, ty, tx, ty + 4);
                        g.drawLine(tx, ty + th, tx + 4, ty + th);
                        g.drawLine(tx, ty + th - 4, tx, ty + th);
                        g.drawLine(tx + tw, ty, tx + tw - 4, ty);
                        g.drawLine(tx + tw, ty, tx + tw, ty + 4);
                        g.drawLine(tx + tw, ty + th, tx + tw - 4, ty + th);
                        g.drawLine(tx + tw, ty + th - 4, tx + tw, ty + th);
                    }
                }
            }

            // Scroll bar
            game.drawScrollArrows(g, pages[channel - 1].getCount() - 1 - pageScroll, scrollable);
            // Thumb position runs from 56 when viewing the newest line down toward 237; e.g. 40
            // lines with pageScroll 0 gives 56 + 181·39/40 = 232.
            int totalCount = pages[channel - 1].getCount();
            int thumbY = totalCount == 0 ? 56 : 56 + (181 * (totalCount - pageScroll - 1) / totalCount);
            g.setColor(127, 95, 47);
            // The track is 236 px tall and the thumb 56 px tall.
            g.fillRect(233, 56, 2, 236);
            g.setColor(0, 132, 244);
            g.fillRect(233, thumbY, 2, 56);

            // Pop menu
            if (mode == 1) drawMenu(g, 83 + (pageScroll - lineIndex) * 26);

            // Item detail
            if (mode == 5) {
                GameEngine.debugMessage = "ChatDwDetl";
                // drawDetail returns early when the selected tag's sender has not been resolved
                // yet, leaving an empty panel.
                drawDetail(g);
                GameEngine.debugMessage = "ChatDwDetl#";
            }

            // Bottom bar labels
            GraphicsHelper.drawImageRegion(g, game.overlayImage, 0, 88, 24, 11, 12, 306);
            // Draws the right-hand label of the bottom bar from the overlay sheet; the left one is
            // drawn just above it.
            GraphicsHelper.drawImageRegion(g, game.overlayImage, 0, 11, 24, 11, 204, 306);
            GameEngine.debugMessage = "ChatDwChn#";

            // Alert
            if (hasAlert) {
                // The alert box is 40 px plus 20 px per wrapped line plus 8 tall, centred
                // vertically, with text wrapped at 152 px inside a 160 px frame.
                int lineCount = GraphicsHelper.countWrappedLines(alertText, 152);
                int ah = lineCount * 20 + 40 + 8;
                y = (320 - ah) / 2;
                g.setColor(136, 91, 15);
                g.drawRect(40, y, 160, ah);
                g.setColor(0xFDE5AE);
                g.fillRect(41, y + 1, 159, ah - 1);
                y += 4;
                g.setColor(0x000000);
                GraphicsHelper.drawWrappedText(g, alertText, 40 + 4, y, 152, 0, 20);
            }
            // The banner is drawn last over the main window, so it stays visible during alerts.
            drawSysMessage(g);
            GameEngine.debugMessage = "ChatDw0#";
        }

        // Panels for modes 2, 3, 4, 6 and 7 are drawn after, and over, any main window drawn
        // above.
        if (mode == 2) {
            GameEngine.debugMessage = "ChatDw2";
            PlayerInfoPanel.getInstance(game).draw(g);
            GameEngine.debugMessage = "ChatDw2#";
        } else if (mode == 3) {
            // Mode 3 does not draw the main window first, so the popup paints the whole view.
            popup.paint(g);
        } else if (mode == 4) {
            GameEngine.debugMessage = "ChatDw4";
            drawFaceMenu(g);
            GameEngine.debugMessage = "ChatDw4#";
        } else if (mode == 6) {
            GameEngine.debugMessage = "ChatDw6";
            // Guild panel: a 144×212 box at (48, 64) with two button labels on its bottom 20 px
            // strip.
            g.setColor(0x8F651D);
            g.drawRect(48, 64, 144, 212);
            g.setColor(0xFDE5AE);
            g.fillRect(48 + 1, 64 + 1, 144 - 1, 207);
            g.setColor(134, 109, 113);
            g.fillRect(48 + 1, 256, 144 - 1, 20);
            g.setColor(0xFFFFFF);
            g.drawString("申请加入", 48 + 4, 256 + 2, Graphics.LEFT | Graphics.TOP);
            g.drawString("返回", 48 + 108, 256 + 2, Graphics.LEFT | Graphics.TOP);
            g.setColor(0x000000);
            // Clipped to the panel so long names or a long note cannot spill outside it.
            g.setClip(48, 64, 144 - 2, 212);
            g.drawString(new StringBuffer().append("名称:").append(guildInfo.name).toString(), 48 + 4, 64 + 14, Graphics.LEFT | Graphics.TOP);
            g.drawString(new StringBuffer().append("帮主:").append(guildInfo.title).toString(), 48 + 4, 64 + 34, Graphics.LEFT | Graphics.TOP);
            g.drawString(new StringBuffer().append("等级:").append(Integer.toString(guildInfo.score)).toString(), 48 + 4, 64 + 54, Graphics.LEFT | Graphics.TOP);
            g.drawString(new StringBuffer().append("排名:").append(Integer.toString(guildInfo.coins)).toString(), 48 + 4, 64 + 74, Graphics.LEFT | Graphics.TOP);
            g.drawString(new StringBuffer().append("活跃:").append(Integer.toString(guildInfo.rank)).toString(), 48 + 4, 64 + 94, Graphics.LEFT | Graphics.TOP);
            GraphicsHelper.drawWrappedText(g, new StringBuffer().append("口号:").append(guildInfo.note).toString(), 48 + 4, 64 + 114, 136, 0, 0);
            // The full-screen clip is restored for later drawing.
            g.setClip(0, 0, 240, 320);
            GameEngine.debugMessage = "ChatDw6#";
        } else if (mode == 7) {
            // popup can be null here for a frame after handleKey closes it, so it is checked.
            if (popup != null) popup.paint(g);
        }
    }

    // ---- Item detail popup ----
    private void drawDetail(Graphics g) {
        // Draws the selected tag's resolved sender in a 144×208 box at (48, 64): gear shows its
        // grade, name and stats by kind, a pet shows its portrait and stats.
        g.setColor(136, 91, 15);
        g.drawRect(48, 64, 144, 208);
        g.setColor(0xFDE5AE);
        g.fillRect(48 + 1, 64 + 1, 144 - 1, 206);

        MapNode unit = null;
        // Returns early when the selected line is gone or its item has no sender yet.
        if (pages != null && pages[channel - 1].items != null) {
            ItemList line = pages[channel - 1].items[lineIndex];
            if (line == null) return;
            if (itemIndex >= 0) {
                ChatItem item = line.items[itemIndex];
                unit = item.sender;
            }
            if (unit == null) return;

            // Type 0 senders are Gear, others Pet, matching the split used when drawing the tags.
            if (unit.type == 0) { // Gear
                GameEngine.debugMessage = "ChatDwDetli";
                Gear gear = unit.sprite;
                if (gear != null) {
                    if (gear.icon != null) g.drawImage(gear.icon, 48 + 4, 64 + 10, Graphics.LEFT | Graphics.TOP);
                    // Grade label followed by the item name
                    String gradeLabel = gear.drawGradeLabel(g);
                    // drawGradeLabel returns the prefix that is placed before the template's name.
                    g.drawString(new StringBuffer().append(gradeLabel).append(gear.template.iconName).toString(), 48 + 32, 64 + 32 - GraphicsHelper.fontHeight(), Graphics.LEFT | Graphics.TOP);

                    int y = 64 + 32 - GraphicsHelper.fontHeight() + 20;
                    g.setColor(0x000000);
                    // Gear kinds below 6 show bonusA, 6–7 bonusB and bonusD, 8 bonusB and bonusE,
                    // 13 and 19 special rows, and 9 or any other kind only the name.
                    if (gear.kind < 6) {
                        g.drawString(new StringBuffer().append("攻击+").append(gear.bonusA).toString(), 48 + 4, y, Graphics.LEFT | Graphics.TOP); y += 20;
                        g.drawString(new StringBuffer().append("耐久度:").append(gear.timeLeft).toString(), 48 + 4, y, Graphics.LEFT | Graphics.TOP); y += 20;
                        g.drawString(new StringBuffer().append("强化等级").append(gear.count).toString(), 48 + 4, y, Graphics.LEFT | Graphics.TOP); y += 20;
                        for (int i = 0; i < gear.attrCount; i++) {
                            // Attribute kinds are one-based indexes into attrNames; an unknown
                            // kind draws nothing but still takes a 20 px row.
                            if (gear.attrs[i].kind - 1 < GameData.attrNames.length)
                                g.drawString(new StringBuffer().append(GameData.attrNames[gear.attrs[i].kind - 1]).append(":").append(gear.attrs[i].value).toString(), 48 + 4, y, Graphics.LEFT | Graphics.TOP);
                            y += 20;
                        }
                        // The restriction row appears only when bindState is 1..statNames.length;
                        // returning ends the panel there.
                        if (gear.bindState <= 0 || gear.bindState - 1 >= GameData.statNames.length) return;
                        g.drawString(new StringBuffer().append("装备限制:").append(GameData.statNames[gear.bindState - 1]).append(gear.durability).toString(), 48 + 4, y, Graphics.LEFT | Graphics.TOP);
                    } else if (gear.kind < 8) {
                        // Kinds 6 and 7 use bonusB and bonusD in their first two rows.
                        g.drawString(new StringBuffer().append("防御+").append(gear.bonusB).toString(), 48 + 4, y, Graphics.LEFT | Graphics.TOP); y += 20;
                        g.drawString(new StringBuffer().append("气血+").append(gear.bonusD).toString(), 48 + 4, y, Graphics.LEFT | Graphics.TOP); y += 20;
                        g.drawString(new StringBuffer().append("耐久度:").append(gear.timeLeft).toString(), 48 + 4, y, Graphics.LEFT | Graphics.TOP); y += 20;
                        g.drawString(new StringBuffer().append("强化等级:").append(gear.count).toString(), 48 + 4, y, Graphics.LEFT | Graphics.TOP); y += 15;
                        for (int i = 0; i < gear.attrCount; i++) {
                            if (gear.attrs[i].kind - 1 < GameData.attrNames.length)
                                g.drawString(new StringBuffer().append(GameData.attrNames[gear.attrs[i].kind - 1]).append(":").append(gear.attrs[i].value).toString(), 48 + 4, y, Graphics.LEFT | Graphics.TOP);
                            y += 20;
                        }
                        if (gear.bindState <= 0 || gear.bindState - 1 >= GameData.statNames.length) return;
                        g.drawString(new StringBuffer().append("装备限制:").append(GameData.statNames[gear.bindState - 1]).append(gear.durability).toString(), 48 + 4, y, Graphics.LEFT | Graphics.TOP);
                    } else if (gear.kind == 8) {
                        // Kind 8 uses bonusB and bonusE in its first two rows.
                        g.drawString(new StringBuffer().append("防御+").append(gear.bonusB).toString(), 48 + 4, y, Graphics.LEFT | Graphics.TOP); y += 20;
                        g.drawString(new StringBuffer().append("法力+").append(gear.bonusE).toString(), 48 + 4, y, Graphics.LEFT | Graphics.TOP); y += 20;
                        g.drawString(new StringBuffer().append("耐久度:").append(gear.timeLeft).toString(), 48 + 4, y, Graphics.LEFT | Graphics.TOP); y += 20;
                        g.drawString(new StringBuffer().append("强化等级:").append(gear.count).toString(), 48 + 4, y, Graphics.LEFT | Graphics.TOP); y += 20;
                        for (int i = 0; i < gear.attrCount; i++) {
                            if (gear.attrs[i].kind - 1 < GameData.attrNames.length)
                                g.drawString(new StringBuffer().append(GameData.attrNames[gear.attrs[i].kind - 1]).append(":").append(gear.attrs[i].value).toString(), 48 + 4, y, Graphics.LEFT | Graphics.TOP);
                            y += 20;
                        }
                        if (gear.bindState <= 0 || gear.bindState - 1 >= GameData.statNames.length) return;
                        g.drawString(new StringBuffer().append("装备限制:").append(GameData.statNames[gear.bindState - 1]).append(gear.durability).toString(), 48 + 4, y, Graphics.LEFT | Graphics.TOP);
                    } else if (gear.kind != 9) {
                        // Kind 13 shows attributes and a level only for item id 615.
                        if (gear.kind == 13) {
                            if (gear.itemId == 615) {
                                for (int i = 0; i < gear.attrCount; i++) {
                                    if (gear.attrs[i].kind - 1 < GameData.attrNames.length)
                                        g.drawString(new StringBuffer().append(GameData.attrNames[gear.attrs[i].kind - 1]).append(":").append(gear.attrs[i].value).toString(), 48 + 4, y, Graphics.LEFT | Graphics.TOP);
                                    y += 20;
                                }
                                if (gear.slot > 0)
                                    g.drawString(new StringBuffer().append("等级:").append(gear.slot).toString(), 48 + 4, y, Graphics.LEFT | Graphics.TOP);
                            }
                        } else if (gear.kind == 19) {
                            // Kind 19 shows timeLeft with one label when isSpecial is true, or
                            // with another for item id 1805.
                            if (gear.isSpecial())
                                g.drawString(new StringBuffer().append("剩余血量:").append(gear.timeLeft).toString(), 48 + 4, y, Graphics.LEFT | Graphics.TOP);
                            else if (gear.itemId == 1805)
                                g.drawString(new StringBuffer().append("剩余法力:").append(gear.timeLeft).toString(), 48 + 4, y, Graphics.LEFT | Graphics.TOP);
                        }
                    }
                }
            } else { // Pet
                GameEngine.debugMessage = "ChatDwDetlp";
                // Pet rows follow the portrait and name at 20 px spacing.
                Pet pet = unit.track;
                if (pet != null) {
                    if (pet.portrait != null) g.drawImage(pet.portrait, 48 + 4, 64 + 10, Graphics.LEFT | Graphics.TOP);
                    g.setColor(0x000000);
                    if (pet.petName != null) g.drawString(pet.petName, 48 + 32, 64 + 32 - GraphicsHelper.fontHeight(), Graphics.LEFT | Graphics.TOP);
                    int y = 64 + 32 - GraphicsHelper.fontHeight() + 20;
                    g.drawString(new StringBuffer().append("等级:").append(pet.level).toString(), 48 + 4, y, Graphics.LEFT | Graphics.TOP); y += 20;
                    g.drawString(new StringBuffer().append("寿命:").append(pet.bonus).toString(), 48 + 4, y, Graphics.LEFT | Graphics.TOP); y += 20;
                    // talentType is a one-based index into ELEMENT_NAMES; 0 or less draws the
                    // fixed "none" text.
                    if (pet.talentType > 0) g.drawString(new StringBuffer().append("属相:").append(PointAllocPage.ELEMENT_NAMES[pet.talentType - 1]).toString(), 48 + 4, y, Graphics.LEFT | Graphics.TOP);
                    else g.drawString("属相:无", 48 + 4, y, Graphics.LEFT | Graphics.TOP);
                    y += 20;
                    // getPclass is also a one-based index, into growthNames.
                    g.drawString(new StringBuffer().append("成长:").append(GameData.growthNames[pet.getPclass() - 1]).toString(), 48 + 4, y, Graphics.LEFT | Graphics.TOP); y += 20;
                    g.drawString(new StringBuffer().append("物攻:").append(pet.defense).toString(), 48 + 4, y, Graphics.LEFT | Graphics.TOP);
                }
            }
        }
    }

    // ---- Face menu ----
    public final void startMenu() { mode = 4; }
    /**
     * Opens the player's own shop in mode 3, using the player's id and name, and marks it dirty.
     */
    public final void openSelect() {
        Role role = GameEngine.getGameData();
        mode = 3;
        popup = new ShopScreen(game, 3);
        popup.setShopInfo(role.id, role.name);
        popup.markDirty(true);
    }

    /**
     * Draws the full-screen face grid: 34 faces six per row, with cells 36 px apart horizontally
     * and 40 px apart vertically from (19, 36). Each face is inset 4 px and read from the
     * nine-wide sheet.
     */
    private void drawFaceMenu(Graphics g) {
        g.setColor(0x262123);
        g.fillRect(0, 0, 240, 320);
        GameScreen.instance.drawTopFrame(g, 0);
        GraphicsHelper.drawImageRegion(g, faceImage, 46, 60, 49, 13, 96, 4);
        GameScreen.instance.drawTiledFrame(g, 2, 22, 236, 282);

        // sx walks the sheet column and resets every nine faces; dx and dy walk the screen grid
        // and reset every six.
        int sx = 0, dx = 19, dy = 36;
        // The 23×23 cursor frame alternates between two sheet frames on state parity; e.g. cursor
        // 10 lands at (19 + 4·36, 36 + 40) = (163, 76).
        GraphicsHelper.drawImageRegion(g, faceImage, 0 + game.state % 2 * 23, 60, 23, 23, 19 + menuCursor % 6 * 36, 36 + menuCursor / 6 * 40);
        for (int i = 0; i < 34; i++) {
            if (i > 0 && i % 6 == 0) { dx = 19; dy += 40; }
            if (i % 9 == 0) sx = 0;
            // Face i is read from row i / 9; e.g. i = 10 reads (15, 15).
            GraphicsHelper.drawImageRegion(g, faceImage, sx, 0 + 15 * (i / 9), 15, 15, dx + 4, dy + 4);
            sx += 15;
            dx += 36;
        }
        // Bottom-bar labels for the face grid come from different overlay rows than the main
        // window's.
        GraphicsHelper.drawImageRegion(g, game.overlayImage, 0, 0, 24, 11, 12, 306);
        GraphicsHelper.drawImageRegion(g, game.overlayImage, 0, 33, 24, 11, 204, 306);
    }

    // ---- Remaining handlers ----
    public final void onJoinReply(byte[] data, int flag) {
        // A zero first byte means the player is offline; otherwise the whole reply goes to the
        // info panel.
        if (data[0] == 0) showAlert("此用户不在线。");
        else PlayerInfoPanel.getInstance(game).applyInfo(data);
    }

    /**
     * Forwards the reply to the info panel's equipment view.
     */
    public final void onMailList(byte[] data, int flag) {
        PlayerInfoPanel.getInstance(game).applyEquipInfo(data);
    }

    /**
     * Forwards the reply to the info panel's pet view.
     */
    public final void onMailDetail(byte[] data, int flag) {
        PlayerInfoPanel.getInstance(game).applyPetInfo(data);
    }

    public final void onGuildInfo(byte[] data) {
        // A zero second byte means no guild or the player is offline.
        if (data[1] == 0) {
            showAlert("用户不在线或者没有加入帮派!");
            return;
        }
        // guildInfo is rebuilt for each reply, then shown in mode 6.
        guildInfo = new SaveRecord(this);
        // The int at offset 2 is the guild id, kept in `level` for sendGuildApply.
        int pos = GraphicsHelper.readIntLE(data, 2);
        guildInfo.level = pos;
        short nameLen = GraphicsHelper.readShortLE(data, 6);
        guildInfo.name = GraphicsHelper.readString(data, 8, nameLen);
        // Variable-length fields follow: the title with a short length, one byte stored in score,
        // a short in coins, an int in rank, then the note with a short length; e.g. a 4-byte name
        // puts the title length at offset 12.
        int offset = nameLen + 8;
        short titleLen = GraphicsHelper.readShortLE(data, offset);
        offset += 2;
        guildInfo.title = GraphicsHelper.readString(data, offset, titleLen);
        offset += titleLen;
        // score takes a single byte, so it is read as a signed byte.
        guildInfo.score = data[offset++];
        guildInfo.coins = GraphicsHelper.readShortLE(data, offset);
        offset += 2;
        guildInfo.rank = GraphicsHelper.readIntLE(data, offset);
        offset += 4;
        short noteLen = GraphicsHelper.readShortLE(data, offset);
        offset += 2;
        // The note is the last field read; bytes after it are ignored.
        guildInfo.note = GraphicsHelper.readString(data, offset, noteLen);
        mode = 6;
    }

    /**
     * Fills one chat piece; every caller in this class passes row 0, so all pieces sit on the
     * first row of their line.
     */
    private ChatItem newChatItem(int kind, int color, String text, int row, int x) {
        ChatItem item = new ChatItem();
        item.kind = kind;
        item.color = color;
        item.text = text;
        item.row = row;
        item.x = x;
        return item;
    }
}
