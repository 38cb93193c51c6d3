/*
 * Draws and drives a reward popup in one of two modes set at construction. Mode 0 shows a single
 * prize from pick and itemName and closes on either key or button. Mode 1 shows a 3×3 grid of
 * chests held in the parallel arrays items and counts, where game.chestIndex 0 means the chests
 * are still closed. Picking one moves its contents into slot 0, remembers the pick in selected and
 * sets chestIndex to 1, after which paint reveals every slot. handleInput returns true when the
 * popup should close, and loadImages must run before paint.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ChestRewardScreen {

    private GameEngine game;
    private int mode;

    private Image shopImage;
    private Image flagImage;
    private Image chestImage;
    private Image chestTextImage;

    // Loads the popup images; the chest icons are only needed in chest mode (1).
    public final void loadImages() {
        shopImage = GraphicsHelper.loadImage("/res/pic/nshop.png");
        flagImage = ImageManager.getInstance().getImage("/res/pic/flag.png");
        if (mode == 1) {
            chestImage = ImageManager.getInstance().getImage("/res/pic/chest_icon.png");
            chestTextImage = ImageManager.getInstance().getImage("/res/pic/chest_txt.png");
        }
    }

    /**
     * Clears the image references; paint needs loadImages to be called again after this.
     */
    public final void releaseImages() {
        shopImage = null;
        flagImage = null;
        chestImage = null;
    }

    // Keeps a copy of slot 0's result for the message line.
    public final void copyResult() {
        // Copies the three values one by one, because the swap below moves the counts[0] array
        // itself into slot selected. paint reads result[0] as the reward kind, result[1] as an
        // amount and result[2] as a quantity.
        result = new int[3];
        result[0] = counts[0][0];
        result[1] = counts[0][1];
        result[2] = counts[0][2];
        // the prize (slot 0) shows in the picked chest
        Gear item = items[selected];
        // Whole entries are exchanged, item and counts array together, so each slot keeps its own
        // item paired with its own numbers.
        int[] c = counts[selected];
        items[selected] = items[0];
        counts[selected] = counts[0];
        items[0] = item;
        counts[0] = c;
    }

    public Gear pick;
    public Gear[] items;
    private int[] result;
    public int[][] counts;
    public String itemName;
    private int cursor;
    private int selected;

    public ChestRewardScreen(GameEngine game, int mode) {
        this.game = game;
        this.mode = mode;
    }

    public final void paint(Graphics g) {
        // Popup frame is 176×208 with its top-left corner at (32,47); the button strip sits below
        // it at y 241.
        GameScreen.instance.drawTiledFrame(g, 32, 47, 176, 208);

        // Title strip, row chosen by mode
        GraphicsHelper.drawImageRegion(g, shopImage, 0, 100 - mode * 13, 49, 13, 96, 52);

        // OK / back buttons below the popup
        GraphicsHelper.drawImageRegion(g, game.overlayImage, 0, 0, 24, 11, 46, 241);
        // Second button uses row 11 of the overlay strip at x 172. handleInput treats the 48×16
        // area at (160,239) as the back button.
        GraphicsHelper.drawImageRegion(g, game.overlayImage, 0, 11, 24, 11, 172, 241);

        String extra = "";

        if (mode == 0) {
            // Mode 0: bonus reward popup
            g.setColor(0xE3B869);
            g.drawLine(66, 228, 198, 228);

            g.setColor(0x000000);
            // A count of 1 or less adds no suffix; for example, 3 gives "×3".
            if (game.chestSlots[1] > 1) {
                extra = "×" + game.chestSlots[1];
            }
            GraphicsHelper.drawRichWrappedText(g, "恭喜你获得了[" + itemName + extra + "]，请按2键打开背包查看获得的宝物。", 42, 90, 168, 0, 0xFF0000, 22);

            // Item slot with flag frame
            g.setColor(0x7F5F2F);
            g.fillRect(42, 202, 28, 28);
            GraphicsHelper.drawImageRegion(g, flagImage, 1, 1, 26, 26, 43, 203);
            if (this.pick != null && this.pick.icon != null) {
                GraphicsHelper.drawImageRegion(g, this.pick.icon, 0, 0, 28, 28, 45, 205);
            }

            g.setColor(0x000000);
            // Anchor 20 is Graphics.TOP | LEFT, so subtracting the font height puts the name just
            // above the line drawn at y 228.
            g.drawString(itemName + extra, 77, 228 - GraphicsHelper.fontHeight(), 20);
            return;
        }

        // Mode 1: chest popup
        g.setColor(0x000000);
        // The prompt shows until a chest is opened and result has been filled by copyResult.
        if (game.chestIndex == 0 || result == null) {
            GraphicsHelper.drawWrappedText(g, "按OK键打开选中的宝箱", 42, 72, 168, 0, 22);
        } else if (result[0] != 1) {
            GraphicsHelper.drawRichWrappedText(g, "恭喜你获得了[" + result[1] + itemName + "]!", 42, 72, 168, 0, 0xFF0000, 22);
        } else {
            if (result[2] > 0) {
                extra = "×" + result[2];
            }
            GraphicsHelper.drawRichWrappedText(g, "恭喜你获得了[" + itemName + extra + "]!", 42, 72, 168, 0, 0xFF0000, 22);
        }

        g.setColor(0x886731);
        g.drawLine(75, 232, 165, 232);

        // 3x3 grid of chests
        for (int i = 0; i < items.length; i++) {
            g.setColor(0x7F5F2F);
            // Cells sit on a 30-pixel pitch with column i%3 and row i/3; for example, i=5 gives
            // (135,152).
            g.fillRect(75 + (i % 3) * 0x1E, 122 + (i / 3) * 0x1E, 28, 28);

            // Highlight the chest that was opened
            if (game.chestIndex == 1 && i == selected) {
                // The outline reuses the brown set above and is then filled with the highlight
                // colour, one pixel in.
                g.drawRect(75 + (i % 3) * 0x1E, 122 + (i / 3) * 0x1E, 27, 27);
                g.setColor(0xE6B765);
                g.fillRect(75 + (i % 3) * 0x1E + 1, 122 + (i / 3) * 0x1E + 1, 26, 26);
            }
            // Flag cursor
            if (cursor == i) {
                GraphicsHelper.drawImageRegion(g, flagImage, 1, 1, 26, 26, 76 + (i % 3) * 0x1E, 123 + (i / 3) * 0x1E);
            }

            if (game.chestIndex == 0) {
                // Unopened chest icon
                GraphicsHelper.drawImageRegion(g, this.chestImage, 0, 0, 22, 22, 78 + (i % 3) * 0x1E, 125 + (i / 3) * 0x1E);
            } else if (counts[i][0] >= 2) {
                // Stat reward label
                GraphicsHelper.drawImageRegion(g, chestTextImage, 0, 0 + (counts[i][0] - 2) * 13, 25, 13, 77 + (i % 3) * 0x1E, 0x80 + (i / 3) * 0x1E);

                // Kinds 2 to 4 are stat rewards whose amount is counts[i][1]. Their label is taken
                // from row (kind−2)×13 of chestTextImage, so kind 3 reads from y 13.
                if (cursor == i) {
                    String s = "";
                    switch (counts[i][0]) {
                        case 2:
                            s = "经验";
                            break;
                        case 3:
                            s = "潜能";
                            break;
                        case 4:
                            s = "道行";
                            break;
                    }
                    g.setColor(0x000000);
                    g.drawString(counts[i][1] + s, 75, 232 - GraphicsHelper.fontHeight(), 20);
                }
            } else if (items[i] != null && items[i].icon != null) {
                // Item icon
                GraphicsHelper.drawImageRegion(g, items[i].icon, 0, 0, 28, 28, 78 + (i % 3) * 0x1E, 125 + (i / 3) * 0x1E);

                // Quantity
                if (counts[i][2] > 1) {
                    // The quantity is right-aligned near the cell's right edge, at y 142 on the
                    // first row.
                    GameEngine.drawNumberRight(g, 1, 103 + (i % 3) * 0x1E, 0x8E + (i / 3) * 0x1E, counts[i][2]);
                }

                if (cursor == i) {
                    g.setColor(0x000000);
                    if (counts[i][2] > 1) {
                        extra = "×" + counts[i][2];
                    }
                    g.drawString(items[i].template.iconName + extra, 75, 232 - GraphicsHelper.fontHeight(), 20);
                }
            }
        }
    }

    public final boolean handleInput() {
        if (mode == 0) {
            // Mode 0 closes on either key flag or a tap on either button area.
            if (GameEngine.hasFlag(0x20000) || GameEngine.hasFlag(0x40000) ||
                    GameScreen.isPointerIn(32, 239, 48, 16, false) ||
                    GameScreen.isPointerIn(160, 239, 48, 16, false)) {
                return true;
            }
            return false;
        }

        // Mode 1: chest popup
        if (game.chestIndex == 0) {
            boolean touched = false;
            // A first tap on a cell only moves the cursor there; tapping the cell that already
            // holds the cursor counts as opening it.
            for (int i = 0; i < 9; i++) {
                if (GameScreen.isPointerIn(75 + 30 * (i % 3), 132 + 30 * (i / 3), 28, 28, false)) {
                    if (cursor != i) {
                        cursor = i;
                    } else {
                        touched = true;
                    }
                }
            }

            // Navigation
            if (GameEngine.hasFlag(0x2000)) {
                // Left and right wrap around 0 to 8. Up and down move by a row and wrap, so cursor
                // 1 going up lands on 7, and cursor 7 going down lands on 1.
                if (cursor > 0) cursor--;else cursor = 8;
            } else if (GameEngine.hasFlag(0x4000)) {
                if (cursor < 8) cursor++;else cursor = 0;
            } else if (GameEngine.hasFlag(0x1000)) {
                if (cursor >= 3) cursor -= 3;
                else cursor += 6;
            } else if (GameEngine.hasFlag(0x8000)) {
                if (cursor <= 5) cursor += 3;
                else cursor -= 6;
            }

            // Opening is triggered by a repeated tap, flag 0x20000, flag 0x10000 or the left
            // button. Otherwise, only the back key or the right button cancels, marking
            // chestCancelled in the game data.
            if (!touched && !GameEngine.hasFlag(0x20000) && !GameEngine.hasFlag(0x10000) &&
                    !GameScreen.isPointerIn(32, 239, 48, 16, false)) {
                if (GameEngine.hasFlag(0x40000) || GameScreen.isPointerIn(160, 239, 48, 16, false)) {
                    GameEngine.getGameData().chestCancelled = true;
                    return true;
                }
            } else {
                // Move the picked chest's contents into slot 0, then open it
                int v = cursor;
                // selected is kept for the highlight in paint and for the swap back in copyResult.
                selected = v;
                if (v != 0) {
                    // Values are copied into the existing arrays instead of swapping references;
                    // for example, with v=4, slots 0 and 4 exchange their item and all three
                    // numbers.
                    int[] tempC = new int[3];
                    Gear tempI = items[v];
                    tempC[0] = counts[v][0];
                    tempC[1] = counts[v][1];
                    tempC[2] = counts[v][2];
                    items[v] = items[0];
                    counts[v][0] = counts[0][0];
                    counts[v][1] = counts[0][1];
                    counts[v][2] = counts[0][2];
                    items[0] = tempI;
                    counts[0][0] = tempC[0];
                    counts[0][1] = tempC[1];
                    counts[0][2] = tempC[2];
                }
                // Setting chestIndex to 1 makes paint reveal every slot. The method still returns
                // false, so the popup stays open.
                game.chestIndex = 1;
                GameEngine.requestRefresh();
            }
        } else {
            // Chest already opened: browse the revealed slots
            for (int i = 0; i < 9; i++) {
                // Once the chests are open, taps only move the cursor and never act.
                if (GameScreen.isPointerIn(75 + 30 * (i % 3), 132 + 30 * (i / 3), 28, 28, false)) {
                    if (cursor != i) {
                        cursor = i;
                    }
                }
            }

            // Navigation
            if (GameEngine.hasFlag(0x2000)) {
                if (cursor > 0) cursor--;else cursor = 8;
            } else if (GameEngine.hasFlag(0x4000)) {
                if (cursor < 8) cursor++;else cursor = 0;
            } else if (GameEngine.hasFlag(0x1000)) {
                if (cursor >= 3) cursor -= 3;
                else cursor += 6;
            } else if (GameEngine.hasFlag(0x8000)) {
                if (cursor <= 5) cursor += 3;
                else cursor -= 6;
            }

            if (GameEngine.hasFlag(0x20000) || GameEngine.hasFlag(0x40000) ||
                    GameScreen.isPointerIn(32, 239, 48, 16, false) ||
                    GameScreen.isPointerIn(160, 239, 48, 16, false)) {
                // When mainStat is 0 the chest state is cleared; otherwise chestIndex −1 marks the
                // end.
                if (GameEngine.getGameData().mainStat == 0) {
                    game.clearChest();
                } else {
                    game.chestIndex = -1; // end
                }
                return true;
            }
        }
        // Returning false keeps the popup open for the next frame.
        return false;
    }

}
