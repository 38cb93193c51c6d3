/*
 * Drives a fixed 240x320 task screen whose page is picked by mode: 1 lists the role's buff
 * entries, 2 to 4 show one entry's detail with a two-option popup or node picker over it, and 5
 * and 6 list records parsed from a byte array. draw paints the current page, and handleInput reads
 * GameEngine flags and pointer hits to move selected, scrollOffset, subIndex or menuIndex and to
 * switch modes. handleInput returns true on the paths that start a move through host.startMove or
 * hand control back, such as the 262144 flag. drawDetail records the target text under the pointer
 * in hoverIndex, and handleInput reads it on its next mode 2 call, so a frame must draw before it
 * reads input for target taps to register. loadList and loadListAndSelect fill items and switch to
 * mode 5 or 6, while open enters the detail view directly.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class TaskMenu {
  private GameEngine host;
  /**
   * Absolute index of the highlighted entry in the active list; the visible row is selected -
   * scrollOffset.
   */
  private int selected;
  /**
   * Index of the first of the ten visible rows; the key handlers keep selected inside
   * scrollOffset..scrollOffset+9.
   */
  private int scrollOffset;
  /**
   * Which target of the current entry, 0..getCount()-1, the detail view brackets and a mode 2
   * confirm moves to.
   */
  private int subIndex;
  /**
   * Current page: 1 buff list, 2 entry detail, 3 detail with two-option popup, 4 detail with node
   * list, 5 and 6 loaded item lists; draw and handleInput both branch on it.
   */
  private int mode;
  private Image navBar;
  private Image missionSheet;
  /**
   * Highlighted row of the mode 3 popup (0 or 1) or of the mode 4 node list.
   */
  private int menuIndex;
  private NamedRecord[] items;
  /**
   * Number of usable entries in items; loading can cut it below items.length when the data runs
   * short, so loops bound by itemCount and still skip null slots.
   */
  private int itemCount;
  /**
   * Target index under the pointer, set while the detail view is drawn and reset to -1 once mode 2
   * input reads it.
   */
  private int hoverIndex = -1;
  /**
   * When set by open, the first back flag in mode 2 returns true instead of dropping to the buff
   * list, and clears itself.
   */
  private boolean returnable;

  TaskMenu(GameEngine hostArg) {
    this.host = hostArg;
    // Starts on the buff list; both sprite sheets are loaded once here and reused by every draw.
    this.mode = 1;
    this.navBar = GraphicsHelper.loadImage("/res/pic/nbar.png");
    this.missionSheet = GraphicsHelper.loadImage("/res/pic/mission.png");
  }

  public final void reset() {
    this.mode = 1;
    this.selected = 0;
  }

  public final void selectIndex(int index) {
    // Indexes below 10 fit the first window, so the offset is zero; larger ones scroll to the last
    // full window, e.g. 14 buffs and index 12 give scrollOffset 4 with the highlight on visible
    // row 8.
    if (index >= 10) {
      Role r = GameEngine.getGameData();
      this.scrollOffset = r.getBuffCount() - 10;
      this.selected = index;
    } else {
      this.selected = index;
      this.scrollOffset = 0;
    }
  }

  /**
   * Paints entry selected as a ruled page: text segments from the entry's Avatar laid out by their
   * newline and indent flags, blinking brackets on the target segment chosen by subIndex, then
   * sender and target blocks below; modes 3 and 4 add their popups on top.
   */
  private void drawDetail(Graphics g) {
    Role r = GameEngine.getGameData();
    ChatMessage msg;
    int i;
    Avatar info;
    g.setColor(2498851);
    g.fillRect(0, 0, 240, 320);
    GameScreen.instance.drawTopFrame(g, 0);
    GraphicsHelper.drawImageRegion(g, this.missionSheet, 0, 13, 49, 13, 96, 4);
    GameScreen.instance.drawTiledFrame(g, 2, 22, 236, 282);
    g.setColor(227, 184, 105);
    int y = 57;
    // Ten ruling lines from y 57 to 291, 26 pixels apart, the same pitch the text rows use below.
    for (i = 0; i < 10; i++) {
      g.drawLine(16, y, 224, y);
      y += 26;
    }
    GraphicsHelper.drawImageRegion(g, this.missionSheet, 0, 26, 55, 13, 16, 44);
    if ((msg = r.getBuff(selected)) == null) {
      return;
    }
    int row = 0;
    // An inactive entry only shows the two section headings at fixed rows 148 and 226, with no
    // text.
    if (!msg.isActive()) {
      GraphicsHelper.drawImageRegion(g, this.missionSheet, 0, 39, 55, 13, 16, 148);
      GraphicsHelper.drawImageRegion(g, this.missionSheet, 0, 52, 55, 13, 16, 226);
    } else {
      g.setColor(0);
      int rightCol = 83;
      int x = 16;
      y = 83;
      // y starts one row above 83 because a segment flagged as a new line first adds 26, so a
      // leading newline segment lands on 83; segments without the flag stay on the current row,
      // shifted right by their indent.
      y -= 26;
      if ((info = msg.getData()) == null) {
        return;
      }
      for (i = 0; i < info.count; i++) {
        // A color of -1 means the default black; any other value is used as an RGB color.
        if (info.colors[i] == -1) {
          g.setColor(0);
        } else {
          g.setColor(info.colors[i]);
        }
        if (info.newLines[i]) {
          x = 16;
          y += 26;
          row++;
        } else {
          x = 16 + info.indents[i];
        }
        // Anchor 20 is TOP|LEFT, so drawing at y minus the font height puts the text's bottom on
        // the ruling line.
        g.drawString(info.texts[i], x, y - GraphicsHelper.fontHeight(), 20);
        // Each value of the entry is a segment index; if this segment is one of them and the
        // pointer lies within its text box, the value's position j is stored for handleInput.
        for (int j = 0; j < msg.getCount(); j++) {
          if (i != msg.getValueAt(j)) continue;
          if (!GameScreen.isPointerIn(x - 1, y - GraphicsHelper.fontHeight() - 1, GraphicsHelper.stringWidth(info.texts[i]) + 1, GraphicsHelper.fontHeight(), false)) continue;
          hoverIndex = j;
        }
        // Only the segment named by subIndex gets brackets; an out-of-range subIndex draws none.
        if (this.subIndex < 0 || this.subIndex >= msg.getCount() || i != msg.getValueAt(this.subIndex)) {
          continue;
        }
        int x1 = x - 1;
        int y1 = y - GraphicsHelper.fontHeight() - 1;
        int x2 = x1 + (GraphicsHelper.stringWidth(info.texts[i]) + 1);
        int y2 = y1 + GraphicsHelper.fontHeight();
        // blinking corner brackets around the selected target
        if (this.host.state / 2 % 2 == 0) continue;
        // Outer cyan corners five pixels long, then inner blue corners drawn one pixel further in.
        g.setColor(0, 252, 255);
        g.drawLine(x1, y1, x1 + 5, y1);
        g.drawLine(x1, y1, x1, y1 + 5);
        g.drawLine(x1, y2, x1 + 5, y2);
        g.drawLine(x1, y2 - 5, x1, y2);
        g.drawLine(x2, y1, x2 - 5, y1);
        g.drawLine(x2, y1, x2, y1 + 5);
        g.drawLine(x2, y2, x2 - 5, y2);
        g.drawLine(x2, y2 - 5, x2, y2);
        g.setColor(0, 0, 255);
        g.drawLine(x1 + 1, y1 + 1, x1 + 1 + 4, y1 + 1);
        g.drawLine(x1 + 1, y1 + 1, x1 + 1, y1 + 1 + 4);
        g.drawLine(x1 + 1, y2 - 1, x1 + 1 + 4, y2 - 1);
        g.drawLine(x1 + 1, y2 - 1 - 4, x1 + 1, y2 - 1);
        g.drawLine(x2 - 1, y1 + 1, x2 - 1 - 4, y1 + 1);
        g.drawLine(x2 - 1, y1 + 1, x2 - 1, y1 + 1 + 4);
        g.drawLine(x2 - 1, y2 - 1, x2 - 1 - 4, y2 - 1);
        g.drawLine(x2 - 1, y2 - 1 - 4, x2 - 1, y2 - 1);
      }
      // At least two text rows are reserved, so the first heading never sits above y 122 (83 +
      // 26*2 - 13).
      if (row < 2) {
        row = 2;
      }
      rightCol += 26 * row;
      GraphicsHelper.drawImageRegion(g, this.missionSheet, 0, 39, 55, 13, 16, rightCol - 13);
      rightCol += 26;
      // The wrapped-text result is used as a line count of 26 pixels each; e.g. three sender lines
      // starting from rightCol 161 put the second heading at 161 + 78 - 13 = 226.
      rightCol += GraphicsHelper.drawWrappedText(g, msg.getSender(), 16, rightCol - GraphicsHelper.fontHeight(), 208, 0, 26) * 26;
      GraphicsHelper.drawImageRegion(g, this.missionSheet, 0, 52, 55, 13, 16, rightCol - 13);
      String target;
      if ((target = msg.getTarget()) != null) {
        // The target text starts one row below the second heading.
        GraphicsHelper.drawWrappedText(g, msg.getTarget(), 16, (rightCol += 26) - GraphicsHelper.fontHeight(), 208, 0, 26);
      }
    }
    // The guide text is picked by host.lastDirection, which toggleSubMenu and the input handlers
    // set.
    if (this.host.hasFocus) {
      this.host.drawGuide(g, GameEngine.taskHelpTexts[this.host.lastDirection]);
    }
    GraphicsHelper.drawImageRegion(g, this.host.overlayImage, 0, 22, 24, 11, 12, 306);
    GraphicsHelper.drawImageRegion(g, this.host.overlayImage, 0, 33, 24, 11, 204, 306);
    // Two fixed labels in a box at least 54 pixels wide whose bottom is near y 301, with the
    // menuIndex row filled in a darker color.
    if (this.mode == 3) {
      String[] names = new String[2];
      names[0] = "\u81ea\u52a8\u5bfb\u8def";
      names[1] = "\u53d6\u6d88\u4efb\u52a1";
      // Each row is fontHeight()+4 tall; with a font height of 17 the box starts at 301 - 42 =
      // 259, which is where handleInput's 21-pixel hit rows for this popup begin.
      y = 301 - 2 * (GraphicsHelper.fontHeight() + 4);
      int x = 4;
      int boxWidth = GraphicsHelper.stringWidth(names[0]) + 2;
      int boxHeight = 2 * (GraphicsHelper.fontHeight() + 4) + 1;
      if (boxWidth < 54) {
        boxWidth = 54;
      }
      g.setColor(136, 103, 49);
      g.drawRect(x, y, boxWidth, boxHeight);
      g.setColor(16639406);
      g.fillRect(x + 1, y + 1, boxWidth - 1, boxHeight - 1);
      g.setColor(216, 146, 9);
      g.fillRect(x + 1, y + 1 + this.menuIndex * (GraphicsHelper.fontHeight() + 4), boxWidth - 1, GraphicsHelper.fontHeight() + 4);
      g.setColor(0);
      y += 2;
      // Both labels share the x that centers the first one in the box.
      x += (boxWidth - GraphicsHelper.stringWidth(names[0])) / 2;
      g.drawString(names[0], x, y, 20);
      y += GraphicsHelper.fontHeight() + 4;
      g.drawString(names[1], x, y, 20);
    }
    // One line per target node of the entry, 20 pixels apart, in a box anchored to the screen
    // bottom and at least 60 tall, with the title bar image above it.
    if (this.mode == 4) {
      GameEngine.debugMessage = "TskDdwTs";
      if ((msg = GameEngine.getGameData().getBuff(this.selected)) != null) {
        // E.g. 4 nodes give boxHeight 80, a box top at 240 and the title bar at 219; 2 nodes are
        // raised to the 60 minimum.
        int boxHeight = msg.getCount() * 20;
        if (boxHeight < 60) {
          boxHeight = 60;
        }
        y = 320 - boxHeight;
        g.setColor(136, 103, 49);
        g.drawRect(0, y, 240, boxHeight);
        g.setColor(16639406);
        g.fillRect(1, y + 1, 239, boxHeight - 1);
        g.drawImage(this.navBar, 0, 320 - boxHeight - 21, 20);
        g.setColor(0);
        g.drawString("\u81ea\u52a8\u5bfb\u8def", 8, 320 - boxHeight - 21 + (21 - GraphicsHelper.fontHeight()) / 2, 20);
        y += 2;
        for (i = 0; i < msg.getCount(); i++) {
          // The row matching menuIndex is drawn in red and the rest in black.
          if (i == this.menuIndex) {
            g.setColor(16711680);
          } else {
            g.setColor(0);
          }
          g.drawString(msg.getText(i), 18, y, 20);
          y += 20;
        }
      }
      GameEngine.debugMessage = "TskDdwTs#";
    }
  }

  /**
   * Mode 6 page: the loaded items as a scrolling list of ten rows, each item's map name from
   * host.getMapName in a right column, and scroll markers at the bottom.
   */
  private void drawItemList(Graphics g) {
    g.setColor(2498851);
    g.fillRect(0, 0, 240, 320);
    GameScreen.instance.drawTopFrame(g, 0);
    GraphicsHelper.drawImageRegion(g, this.missionSheet, 0, 0, 49, 13, 96, 4);
    GameScreen.instance.drawTiledFrame(g, 2, 22, 236, 282);
    GraphicsHelper.drawImageRegion(g, this.missionSheet, 49, 0, 6, 7, 12, 34);
    GraphicsHelper.drawImageRegion(g, this.missionSheet, 49, 7, 6, 7, 221, 34);
    // Header tab images at (28,30) and (100,30); handleInput treats a tap on the one at (28,30) as
    // a return to mode 1.
    GraphicsHelper.drawImageRegion(g, this.missionSheet, 0, 117, 55, 13, 28, 30);
    GraphicsHelper.drawImageRegion(g, this.missionSheet, 0, 78, 55, 13, 100, 30);
    GameEngine.drawNumberRight(g, 0, 84, 34, 1);
    GameEngine.drawNumberRight(g, 0, 156, 34, 2);
    g.setColor(227, 184, 105);
    int y = 87;
    for (int i = 0; i < 10; i++) {
      g.drawLine(16, y, 224, y);
      y += 26;
    }
    g.setColor(216, 146, 9);
    g.fillRect(4, 87 + 26 * (this.selected - this.scrollOffset) - GraphicsHelper.fontHeight() - 2, 232, GraphicsHelper.fontHeight() + 2);
    g.setColor(0);
    boolean done = false;
    y = 57;
    // Text tops at 87 - fontHeight(), so each name rests on its ruling line like the highlight.
    y = y - GraphicsHelper.fontHeight() + 30;
    // Stops after ten rows or at itemCount; reaching itemCount sets done, which hides the down
    // marker.
    for (int i2 = this.scrollOffset; i2 < this.scrollOffset + 10 && this.scrollOffset >= 0; i2++) {
      String name;
      if (i2 >= this.itemCount) {
        done = true;
        break;
      }
      if (this.items == null) {
        return;
      }
      if (this.items[i2] != null && this.items[i2].text != null) {
        g.drawString(this.items[i2].text, 16, y, 20);
        // Rows with a null item or text are skipped without advancing y, so later items move up a
        // row.
        if ((name = this.host.getMapName(this.items[i2].code)) != null) {
          g.drawString(name, 168, y, 20);
        }
        y += 26;
      }
    }
    if (this.host.autoMode) {
      this.host.drawGuide(g, GameEngine.taskHelpTexts[this.host.lastDirection]);
    }
    // The up marker appears when rows exist above the window.
    if (this.scrollOffset > 0) {
      GraphicsHelper.drawImageRegion(g, this.missionSheet, 50, 19, 5, 3, 118, 308);
    }
    if (!done) {
      GraphicsHelper.drawImageRegion(g, this.missionSheet, 50, 23, 5, 3, 118, 314);
    }
    GraphicsHelper.drawImageRegion(g, this.host.overlayImage, 0, 220, 24, 11, 12, 306);
    GraphicsHelper.drawImageRegion(g, this.host.overlayImage, 0, 33, 24, 11, 204, 306);
  }

  /**
   * Picks the page for mode: 1 and 5 are drawn here, 6 by drawItemList, and every other mode falls
   * through to drawDetail; debugMessage is set before and after each page, the '#' form marking
   * that drawing finished.
   */
  public final void draw(Graphics g) {
    ChatMessage msg;
    int y;
    if (this.mode == 1) {
      GameEngine.debugMessage = "TskDdw1";
      g.setColor(2498851);
      g.fillRect(0, 0, 240, 320);
      Role r = GameEngine.getGameData();
      GameScreen.instance.drawTopFrame(g, 0);
      GraphicsHelper.drawImageRegion(g, this.missionSheet, 0, 0, 49, 13, 96, 4);
      GameScreen.instance.drawTiledFrame(g, 2, 22, 236, 282);
      GraphicsHelper.drawImageRegion(g, this.missionSheet, 49, 0, 6, 7, 12, 34);
      GraphicsHelper.drawImageRegion(g, this.missionSheet, 49, 7, 6, 7, 221, 34);
      GraphicsHelper.drawImageRegion(g, this.missionSheet, 0, 104, 55, 13, 28, 30);
      GraphicsHelper.drawImageRegion(g, this.missionSheet, 0, 91, 55, 13, 100, 30);
      GameEngine.drawNumberRight(g, 0, 84, 34, 1);
      GameEngine.drawNumberRight(g, 0, 156, 34, 2);
      g.setColor(227, 184, 105);
      y = 73;
      for (int i = 0; i < 10; i++) {
        g.drawLine(16, y, 224, y);
        y += 26;
      }
      g.setColor(216, 146, 9);
      // The highlight bar for visible row selected - scrollOffset ends one pixel below that row's
      // ruling line, e.g. row 1 ends at 100.
      g.fillRect(4, 73 + 26 * (this.selected - this.scrollOffset) - GraphicsHelper.fontHeight() - 1, 232, GraphicsHelper.fontHeight() + 2);
      y = 73 - GraphicsHelper.fontHeight();
      g.setColor(0);
      // Shows at most ten buffs starting at scrollOffset; null buffs are skipped without using a
      // row.
      for (int i2 = this.scrollOffset; i2 < r.getBuffCount() && this.scrollOffset >= 0 && i2 < this.scrollOffset + 10; i2++) {
        if ((msg = r.getBuff(i2)) != null) {
          g.drawString(msg.getName(), 20, y, 20);
          // When the role is flagged, three small arrow pieces are stacked left of the selected
          // row.
          if (r.isFlagged && i2 == this.selected) {
            GraphicsHelper.drawImageRegion(g, this.missionSheet, 49, 7, 6, 7, 4, y + 4);
            GraphicsHelper.drawImageRegion(g, this.missionSheet, 49, 7, 6, 7, 4, y + 4 + 7);
            GraphicsHelper.drawImageRegion(g, this.missionSheet, 49, 7, 6, 7, 9, y + 4 + 3);
          }
          // Anchor 40 is BOTTOM|RIGHT, so the status text ends at x 234 with its bottom level with
          // the name's bottom; msg.flag picks which of the two labels appears.
          g.drawString(msg.flag ? "[\u5df2\u5b8c\u6210]" : "[\u672a\u5b8c\u6210]", 234, y + GraphicsHelper.fontHeight(), 40);
          y += 26;
        }
      }
      // The guide shows in auto mode, or with focus as long as lastDirection is not 0.
      if (this.host.autoMode || this.host.hasFocus && this.host.lastDirection != 0) {
        this.host.drawGuide(g, GameEngine.taskHelpTexts[this.host.lastDirection]);
      }
      // Soft key images in the bottom corners; other pages take different regions of the same
      // overlay image.
      GraphicsHelper.drawImageRegion(g, this.host.overlayImage, 0, 0, 24, 11, 12, 306);
      GraphicsHelper.drawImageRegion(g, this.host.overlayImage, 0, 11, 24, 11, 204, 306);
      GameEngine.debugMessage = "TskDdw1#";
      return;
    }
    if (this.mode == 5) {
      GameEngine.debugMessage = "TskDdw2";
      g.setColor(2498851);
      g.fillRect(0, 0, 240, 320);
      GameScreen.instance.drawTopFrame(g, 0);
      GraphicsHelper.drawImageRegion(g, this.missionSheet, 0, 65, 49, 13, 96, 4);
      GameScreen.instance.drawTiledFrame(g, 2, 22, 236, 282);
      g.setColor(227, 184, 105);
      y = 57;
      int i = 0;
      while (i < 10) {
        g.drawLine(16, y, 224, y);
        ++i;
        y += 26;
      }
      g.setColor(216, 146, 9);
      g.fillRect(4, 57 + 26 * (this.selected - this.scrollOffset) - GraphicsHelper.fontHeight() - 2, 232, GraphicsHelper.fontHeight() + 2);
      y = 57 - GraphicsHelper.fontHeight();
      g.setColor(0);
      boolean listMissing = false;
      // Each row shows an item's text and its kind and level as a "(kind,level)" pair; a null
      // items array stops the loop and also skips the overlays.
      for (i = this.scrollOffset; i < this.itemCount && this.scrollOffset >= 0 && i < this.scrollOffset + 10; ++i) {
        if (this.items == null) {
          listMissing = true;
          break;
        }
        if (this.items[i] == null || this.items[i].text == null) continue;
        g.drawString(this.items[i].text, 16, y, 20);
        g.drawString("(" + Integer.toString(this.items[i].kind) + "," + Integer.toString(this.items[i].level) + ")", 168, y, 20);
        y += 26;
      }
      if (!listMissing) {
        this.host.drawHelpOverlay(g);
        GraphicsHelper.drawImageRegion(g, this.host.overlayImage, 0, 0, 24, 11, 12, 306);
        GraphicsHelper.drawImageRegion(g, this.host.overlayImage, 0, 33, 24, 11, 204, 306);
      }
      GameEngine.debugMessage = "TskDdw2#";
      return;
    }
    if (this.mode == 6) {
      GameEngine.debugMessage = "TskDdw3";
      this.drawItemList(g);
      GameEngine.debugMessage = "TskDdw3#";
      return;
    }
    GameEngine.debugMessage = "TskDdw4";
    this.drawDetail(g);
    GameEngine.debugMessage = "TskDdw4#";
  }

  /**
   * Opens the detail of entry idx at its first target; requestNext makes the next back flag in
   * mode 2 return true instead of returning to the list.
   */
  public final void open(int idx, boolean requestNext) {
    this.mode = 2;
    this.subIndex = 0;
    this.selected = idx;
    this.returnable = requestNext;
  }

  /**
   * Handles one frame of input for the current mode and returns true when a move was started or
   * control is handed back, false otherwise. In the lists, a first tap on a row only selects it,
   * and a tap on the already selected row counts as a confirm through hoverHit.
   */
  public final boolean handleInput() {
    int lineCount;
    Role r = GameEngine.getGameData();
    if (this.mode == 1) {
      boolean hoverHit = false;
      // Pointer rows are tested only for the first min(buffCount,10) window positions, each
      // fontHeight() tall, starting at y 52 and 26 apart.
      int count = r.getBuffCount() < 10 ? r.getBuffCount() : 10;
      for (int i = 0; i < count; ++i) {
        if (!GameScreen.isPointerIn(0, 52 + i * 26, 240, GraphicsHelper.fontHeight(), false)) continue;
        if (this.selected - this.scrollOffset != i) {
          this.selected = i + this.scrollOffset;
          continue;
        }
        hoverHit = true;
      }
      // Moving before the first entry wraps to the last and scrolls so it becomes the window's
      // bottom row, e.g. 15 buffs give selected 14 and scrollOffset 5.
      if (GameEngine.hasFlag(4096)) {
        if (this.selected > 0) {
          --this.selected;
          if (this.scrollOffset > this.selected) {
            --this.scrollOffset;
          }
        } else {
          this.selected = r.getBuffCount() - 1;
          if (this.selected >= this.scrollOffset + 10) {
            this.scrollOffset = this.selected - 10 + 1;
          }
        }
      } else if (GameEngine.hasFlag(32768)) {
        // Moving past the last entry wraps to 0 with the window reset to the top.
        if (this.selected < r.getBuffCount() - 1) {
          ++this.selected;
          if (this.selected >= this.scrollOffset + 10) {
            ++this.scrollOffset;
          }
        } else {
          this.selected = 0;
          this.scrollOffset = 0;
        }
      } else if (GameEngine.hasFlag(16384) || GameScreen.isPointerIn(100, 30, 55, 13, false) || GameEngine.hasFlag(4)) {
        if (r.isFlagged) {
          r.lastBuff = (short)this.selected;
          GameEngine.sendSetting((byte)1, this.selected);
        }
        this.selected = 0;
        this.scrollOffset = 0;
        GameEngine.closeMenu();
      } else if (hoverHit || GameEngine.hasFlag(65536) || GameEngine.hasFlag(131072)) {
        Role r2 = GameEngine.getGameData();
        if (this.selected >= 0 && this.selected < r2.getBuffCount()) {
          this.mode = 2;
          this.subIndex = 0;
          ChatMessage msg = r2.getBuff(this.selected);
          if (!msg.isValid()) {
            this.host.sendReadData(msg.getId());
          }
        }
        if (this.host.hasFocus) {
          this.host.lastDirection = 5;
        }
      } else if (GameEngine.hasFlag(262144)) {
        if (r.isFlagged) {
          r.lastBuff = (short)this.selected;
          GameEngine.sendSetting((byte)1, this.selected);
        }
        return true;
      }
    } else if (this.mode == 2) {
      boolean hoverHit = false;
      // A pointer hit recorded by drawDetail first selects that target; hitting the already
      // selected target confirms it.
      if (this.hoverIndex >= 0) {
        if (this.subIndex != this.hoverIndex) {
          this.subIndex = this.hoverIndex;
        } else {
          hoverHit = true;
        }
        this.hoverIndex = -1;
      }
      // Opens the two-option popup at row 0.
      if (GameEngine.hasFlag(131072)) {
        this.mode = 3;
        this.menuIndex = 0;
        if (this.host.hasFocus) {
          this.toggleSubMenu();
        }
      } else if (GameEngine.hasFlag(262144)) {
        if (this.returnable) {
          this.returnable = false;
          return true;
        }
        this.mode = 1;
        if (this.host.hasFocus) {
          this.toggleSubMenu();
        }
      } else if (GameEngine.hasFlag(8192)) {
        // Target selection is clamped to 0..getCount()-1, with no wrap.
        if (this.subIndex > 0) {
          --this.subIndex;
        }
      } else if (GameEngine.hasFlag(16384)) {
        ChatMessage msg = r.getBuff(this.selected);
        if (this.subIndex < msg.getCount() - 1) {
          ++this.subIndex;
        }
      }
      // Confirm moves toward node subIndex of the entry; an entry with no nodes returns false and
      // stays in mode 2.
      if (hoverHit || GameEngine.hasFlag(65536)) {
        if (this.host.hasFocus) {
          this.toggleSubMenu();
        }
        Role r22 = GameEngine.getGameData();
        ChatMessage msg = r22.getBuff(this.selected);
        lineCount = msg.getCount();
        if (lineCount == 0) {
          return false;
        }
        if (r22.isFlagged) {
          r22.lastBuff = (short)this.selected;
          GameEngine.sendSetting((byte)1, this.selected);
        }
        // The same node also goes to setPendingCommand when the role has a status buff, as on
        // every move path below.
        this.host.startMove((short) msg.getNodeType(this.subIndex), (byte) msg.getNodeX(this.subIndex), (byte) msg.getNodeY(this.subIndex));
        if (GameEngine.getGameData().findStatusBuff() != null) {
          this.host.setPendingCommand((short) msg.getNodeType(this.subIndex), (byte) msg.getNodeX(this.subIndex), (byte) msg.getNodeY(this.subIndex));
        }
        return true;
      }
    } else if (this.mode == 3) {
      boolean hoverHit = false;
      // Hit rows at y 259 and 280, each 21 pixels tall, for the two popup entries.
      for (int i = 0; i < 2; ++i) {
        if (!GameScreen.isPointerIn(3, 259 + i * 21, 55, 21, false)) continue;
        if (this.menuIndex != i) {
          this.menuIndex = i;
          continue;
        }
        hoverHit = true;
      }
      if (hoverHit || GameEngine.hasFlag(65536) || GameEngine.hasFlag(131072)) {
        // Row 0 with a single node moves there at once; with several nodes it opens mode 4, whose
        // cursor starts at 0 because menuIndex is already 0 here; with none nothing happens. Row 1
        // cancels the task by its id and stays in mode 3.
        if (this.menuIndex == 0) {
          Role r22 = GameEngine.getGameData();
          ChatMessage msg = r22.getBuff(this.selected);
          lineCount = msg.getCount();
          if (lineCount != 0) {
            if (lineCount == 1) {
              this.host.startMove((short) msg.getNodeType(0), (byte) msg.getNodeX(0), (byte) msg.getNodeY(0));
              if (GameEngine.getGameData().findStatusBuff() != null) {
                this.host.setPendingCommand((short) msg.getNodeType(0), (byte) msg.getNodeX(0), (byte) msg.getNodeY(0));
              }
              return true;
            }
            this.mode = 4;
          }
        } else {
          Role r22 = GameEngine.getGameData();
          ChatMessage msg = r22.getBuff(this.selected);
          GameEngine.cancelTask(msg.getId());
        }
      }
      if (GameEngine.hasFlag(4096)) {
        if (this.menuIndex > 0) {
          --this.menuIndex;
        }
      } else if (GameEngine.hasFlag(32768)) {
        // menuIndex can only rise from 0 to 1, matching the two popup rows.
        if (this.menuIndex <= 0) {
          ++this.menuIndex;
        }
      } else if (GameEngine.hasFlag(262144)) {
        this.mode = 2;
      }
    } else if (this.mode == 4) {
      if (GameEngine.hasFlag(4096)) {
        if (this.menuIndex > 0) {
          --this.menuIndex;
        }
      } else if (GameEngine.hasFlag(32768)) {
        Role r22 = GameEngine.getGameData();
        ChatMessage msg = r22.getBuff(this.selected);
        // The node list cursor is clamped to 0..getCount()-1.
        if (this.menuIndex < msg.getCount() - 1) {
          ++this.menuIndex;
        }
      } else if (GameEngine.hasFlag(65536) || GameEngine.hasFlag(131072)) {
        Role r22 = GameEngine.getGameData();
        ChatMessage msg = r22.getBuff(this.selected);
        this.host.startMove((short) msg.getNodeType(this.menuIndex), (byte) msg.getNodeX(this.menuIndex), (byte) msg.getNodeY(this.menuIndex));
        if (GameEngine.getGameData().findStatusBuff() != null) {
          this.host.setPendingCommand((short) msg.getNodeType(this.menuIndex), (byte) msg.getNodeX(this.menuIndex), (byte) msg.getNodeY(this.menuIndex));
        }
        return true;
      } else if (GameEngine.hasFlag(262144)) {
        this.mode = 2;
      }
    } else if (this.mode == 5 || this.mode == 6) {
      boolean hoverHit = false;
      if (this.mode == 5) {
        // Both list modes test only the first min(itemCount,10) window rows, 18 pixels tall; mode
        // 5 rows start at 57 minus the font height and mode 6 rows at 65.
        int listAvail = this.itemCount < 10 ? this.itemCount : 10;
        for (int i = 0; i < listAvail; ++i) {
          if (!GameScreen.isPointerIn(0, 57 + i * 26 - GraphicsHelper.fontHeight(), 240, 18, false)) continue;
          if (this.selected - this.scrollOffset != i) {
            this.selected = i + this.scrollOffset;
            continue;
          }
          hoverHit = true;
        }
      } else {
        int listAvail = this.itemCount < 10 ? this.itemCount : 10;
        for (int i = 0; i < listAvail; ++i) {
          if (!GameScreen.isPointerIn(0, 65 + i * 26, 240, 18, false)) continue;
          if (this.selected - this.scrollOffset != i) {
            this.selected = i + this.scrollOffset;
            continue;
          }
          hoverHit = true;
        }
      }
      // Taps at (78,306) and (146,306) act like the previous and next flags; stepping back from 0
      // wraps to the last item, with scrollOffset = selected - 9, only when itemCount > 0.
      if (GameScreen.isPointerIn(78, 306, 20, 12, false) || GameEngine.hasFlag(4096)) {
        if (this.selected > 0) {
          --this.selected;
          if (this.scrollOffset > this.selected) {
            --this.scrollOffset;
          }
        } else if (this.itemCount > 0) {
          this.selected = this.itemCount - 1;
          if (this.selected >= this.scrollOffset + 10) {
            this.scrollOffset = this.selected - 9;
          }
        }
      } else if (GameScreen.isPointerIn(146, 306, 20, 12, false) || GameEngine.hasFlag(32768)) {
        if (this.selected < this.itemCount - 1) {
          ++this.selected;
          if (this.selected >= this.scrollOffset + 10) {
            ++this.scrollOffset;
          }
        } else {
          this.selected = 0;
          this.scrollOffset = 0;
        }
      } else if (this.mode == 6 && (GameEngine.hasFlag(8192) || GameScreen.isPointerIn(28, 30, 55, 13, false) || GameEngine.hasFlag(2))) {
        this.mode = 1;
        this.scrollOffset = 0;
        this.selected = 0;
        if (this.host.autoMode) {
          this.toggleSubMenu();
        }
      } else if (hoverHit || GameEngine.hasFlag(65536) || GameEngine.hasFlag(131072)) {
        // Confirm starts a move to the item's code, kind and level, sets chestOpen and copies kind
        // and level into the host cursor; true is returned even when selected is out of range.
        if (this.selected >= 0 && this.selected < this.itemCount) {
          this.host.startMove(this.items[this.selected].code, this.items[this.selected].kind, this.items[this.selected].level);
          this.host.chestOpen = true;
          this.host.cursorRow = this.items[this.selected].kind;
          this.host.cursorCol = this.items[this.selected].level;
          if (GameEngine.getGameData().findStatusBuff() != null) {
            this.host.setPendingCommand(this.items[this.selected].code, this.items[this.selected].kind, this.items[this.selected].level);
          }
        }
        if (this.host.autoMode) {
          this.toggleSubMenu();
        }
        return true;
      } else if (GameEngine.hasFlag(262144)) {
        if (this.host.autoMode) {
          this.toggleSubMenu();
        }
        return true;
      }
    }
    return false;
  }

  /**
   * When autoMode is set it is turned off and focus is given with lastDirection 0; otherwise focus
   * is dropped with lastDirection -1. Each branch updates the matching unlockedFlags entry and
   * sends the new value as setting 8, plus setting 7 when auto mode ends.
   */
  private void toggleSubMenu() {
    if (this.host.autoMode) {
      this.host.autoMode = false;
      GameEngine.getGameData().unlockedFlags[0] = false;
      GameEngine.sendSetting((byte)7, 0);
      this.host.lastDirection = 0;
      this.host.hasFocus = true;
      GameEngine.getGameData().unlockedFlags[1] = true;
      GameEngine.sendSetting((byte)8, 2);
    } else {
      this.host.hasFocus = false;
      this.host.lastDirection = -1;
      GameEngine.getGameData().unlockedFlags[1] = false;
      GameEngine.sendSetting((byte)8, 0);
    }
  }

  // record layout: count byte, then per item: name length, name, code, kind, level
  public final void loadList(byte[] data) {
    int offset = 0;
    // Skips the count byte; a zero-length array gives an empty list.
    ++offset;
    // The count is read unsigned, so up to 255 items; e.g. a byte 0xFF gives 255, not -1.
    this.itemCount = data.length > 0 ? data[0] & 0xFF : 0;
    this.items = new NamedRecord[this.itemCount];
    for (int i = 0; i < this.itemCount; ++i) {
      // Reading stops at the first incomplete record and itemCount is cut to the records read,
      // e.g. a count of 3 with data for only two gives itemCount 2 while items keeps length 3.
      if (offset + 2 > data.length) {
        this.itemCount = i;
        break;
      }
      NamedRecord item = new NamedRecord();
      short len = GraphicsHelper.readShortLE(data, offset);
      offset += 2;
      // The extra 4 bytes cover the two-byte code plus the kind and level bytes, so a record is
      // read only when it is whole; a negative length also ends the list.
      if (len < 0 || offset + len + 4 > data.length) {
        this.itemCount = i;
        break;
      }
      item.text = GraphicsHelper.readString(data, offset, len);
      offset += len;
      item.code = GraphicsHelper.readShortLE(data, offset);
      offset += 2;
      // kind and level are stored as signed bytes.
      item.kind = data[offset++];
      item.level = data[offset++];
      this.items[i] = item;
    }
    // selected and scrollOffset keep their earlier values here.
    this.mode = 5;
  }

  /**
   * Parses the same layout as loadList, then shows the list in mode 6 with selection at 0 and, in
   * auto mode, sets lastDirection to 3 for the guide.
   */
  public final void loadListAndSelect(byte[] data) {
    int offset = 0;
    ++offset;
    this.itemCount = data.length > 0 ? data[0] & 0xFF : 0;
    this.items = new NamedRecord[this.itemCount];
    for (int i = 0; i < this.itemCount; ++i) {
      if (offset + 2 > data.length) {
        this.itemCount = i;
        break;
      }
      NamedRecord item = new NamedRecord();
      short len = GraphicsHelper.readShortLE(data, offset);
      offset += 2;
      if (len < 0 || offset + len + 4 > data.length) {
        this.itemCount = i;
        break;
      }
      item.text = GraphicsHelper.readString(data, offset, len);
      offset += len;
      item.code = GraphicsHelper.readShortLE(data, offset);
      offset += 2;
      item.kind = data[offset++];
      item.level = data[offset++];
      this.items[i] = item;
    }
    this.mode = 6;
    this.selected = 0;
    if (this.host.autoMode) {
      this.host.lastDirection = 3;
    }
  }
}
