/*
 * Holds a number entered on a 4x3 on-screen keypad and draws both the keypad and a quantity
 * dialog. Each input method first turns a touch on a cell into a key press through
 * GameEngine.pressKey, then reads the key flags. It changes value by at most one step per call and
 * never goes above maxValue. Cells 0 to 9 enter digits, and cells 10 and 11 press flags 8192 and
 * 16384. handleKeypadInput treats those two flags as clear and set-to-maximum, and handleBackspace
 * treats them as drop-last-digit and clear. originX and originY place both the drawn cells and
 * their touch areas, so the two stay aligned.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class NumberKeypad {
    /**
     * Current entry; starts at 0 and only grows through the digit checks against maxValue.
     */
    private int value;
    /**
     * Upper bound for value; 99999 unless setMaxValue changes it.
     */
    private int maxValue;
    private GameEngine canvas;
    private Image flagImage;

    /**
     * Reference point of cell 0; cell i is offset by (i % 4)*30 horizontally and (i / 4)*30
     * vertically.
     */
    private int originX;


    private int originY;

    NumberKeypad(GameEngine owner) {
        this.canvas = owner;
        this.maxValue = 99999;
        this.value = 0;
        this.flagImage = ImageManager.getInstance().getImage("/res/pic/flag.png");
        ImageManager.getInstance().getImage("/res/pic/digit.png");
        this.originX = 72;
        this.originY = 185;
    }

    public final void setOrigin(int x, int y) {
        this.originX = 72;
        this.originY = y;
    }

    /**
     * value is not checked here; a value above the new maximum stays until the next change.
     */
    public final void setMaxValue(int max) {
        this.maxValue = max;
    }

    public final void reset() {
        this.value = 0;
    }

    public final int getValue() {
        return this.value;
    }

    /**
     * A digit is appended on the right when the result stays within maxValue. With max 99999,
     * value 1234 plus 5 gives 12345, while 12345 plus any digit is ignored. Only the first
     * matching flag in the chain is handled per call.
     */
    public final void handleKeypadInput() {
        // translate touches on the 4x3 keypad cells into key bits
        for (int i = 0; i < 12; ++i) {
            // With origin (72,185), cell 5 is column 1, row 1, and its 27x27 touch box spans x 92
            // to 118 and y 205 to 231.
            if (GameScreen.isPointerIn(originX + i % 4 * 30 - 10, this.originY + i / 4 * 30 - 10, 27, 27, false)) {
                if (i < 10) {
                    GameEngine.pressKey(1 << i);
                } else if (i == 10) {
                    GameEngine.pressKey(8192);
                } else if (i == 11) {
                    GameEngine.pressKey(16384);
                }
            }
        }

        // Flag 8192 resets a positive value to 0, and flag 16384 jumps to maxValue.
        if (GameEngine.hasFlag(8192)) {
            if (this.value > 0) {
                this.value = 0;
                return;
            }
        } else {
            if (GameEngine.hasFlag(16384)) {
                this.value = this.maxValue;
                return;
            }

            if (GameEngine.hasFlag(1)) {
                // A zero entered at value 0 is ignored, so leading zeros never build up.
                if (this.value == 0) {
                    return;
                }

                // value*10 + d stays within int range as long as maxValue is at most 214748363.
                if (this.value * 10 <= this.maxValue) {
                    this.value *= 10;
                    return;
                }
            } else if (GameEngine.hasFlag(2)) {
                if (this.value * 10 + 1 <= this.maxValue) {
                    this.value = this.value * 10 + 1;
                    return;
                }
            } else if (GameEngine.hasFlag(4)) {
                if (this.value * 10 + 2 <= this.maxValue) {
                    this.value = this.value * 10 + 2;
                    return;
                }
            } else if (GameEngine.hasFlag(8)) {
                if (this.value * 10 + 3 <= this.maxValue) {
                    this.value = this.value * 10 + 3;
                    return;
                }
            } else if (GameEngine.hasFlag(16)) {
                if (this.value * 10 + 4 <= this.maxValue) {
                    this.value = this.value * 10 + 4;
                    return;
                }
            } else if (GameEngine.hasFlag(32)) {
                if (this.value * 10 + 5 <= this.maxValue) {
                    this.value = this.value * 10 + 5;
                    return;
                }
            } else if (GameEngine.hasFlag(64)) {
                if (this.value * 10 + 6 <= this.maxValue) {
                    this.value = this.value * 10 + 6;
                    return;
                }
            } else if (GameEngine.hasFlag(128)) {
                if (this.value * 10 + 7 <= this.maxValue) {
                    this.value = this.value * 10 + 7;
                    return;
                }
            } else if (GameEngine.hasFlag(256)) {
                if (this.value * 10 + 8 <= this.maxValue) {
                    this.value = this.value * 10 + 8;
                    return;
                }
            } else if (GameEngine.hasFlag(512) && this.value * 10 + 9 <= this.maxValue) {
                this.value = this.value * 10 + 9;
                return;
            }
        }

    }

    /**
     * Same digit entry as handleKeypadInput, but flag 8192 removes the last digit and flag 16384
     * clears the value.
     */
    public final void handleBackspace() {
        // translate touches on the 4x3 keypad cells into key bits
        for (int i = 0; i < 12; ++i) {
            if (GameScreen.isPointerIn(originX + i % 4 * 30 - 10, this.originY + i / 4 * 30 - 10, 27, 27, false)) {
                if (i < 10) {
                    GameEngine.pressKey(1 << i);
                } else if (i == 10) {
                    GameEngine.pressKey(8192);
                } else if (i == 11) {
                    GameEngine.pressKey(16384);
                }
            }
        }

        if (GameEngine.hasFlag(8192)) {
            // Integer division drops the last digit: 1234 becomes 123, and values from 0 to 9
            // become 0.
            if (this.value >= 10) {
                this.value /= 10;
                return;
            }

            this.value = 0;
            return;
        }

        if (GameEngine.hasFlag(16384)) {
            if (this.value > 0) {
                this.value = 0;
                return;
            }
        } else if (GameEngine.hasFlag(1)) {
            if (this.value == 0) {
                return;
            }

            if (this.value * 10 <= this.maxValue) {
                this.value *= 10;
                return;
            }
        } else if (GameEngine.hasFlag(2)) {
            if (this.value * 10 + 1 <= this.maxValue) {
                this.value = this.value * 10 + 1;
                return;
            }
        } else if (GameEngine.hasFlag(4)) {
            if (this.value * 10 + 2 <= this.maxValue) {
                this.value = this.value * 10 + 2;
                return;
            }
        } else if (GameEngine.hasFlag(8)) {
            if (this.value * 10 + 3 <= this.maxValue) {
                this.value = this.value * 10 + 3;
                return;
            }
        } else if (GameEngine.hasFlag(16)) {
            if (this.value * 10 + 4 <= this.maxValue) {
                this.value = this.value * 10 + 4;
                return;
            }
        } else if (GameEngine.hasFlag(32)) {
            if (this.value * 10 + 5 <= this.maxValue) {
                this.value = this.value * 10 + 5;
                return;
            }
        } else if (GameEngine.hasFlag(64)) {
            if (this.value * 10 + 6 <= this.maxValue) {
                this.value = this.value * 10 + 6;
                return;
            }
        } else if (GameEngine.hasFlag(128)) {
            if (this.value * 10 + 7 <= this.maxValue) {
                this.value = this.value * 10 + 7;
                return;
            }
        } else if (GameEngine.hasFlag(256)) {
            if (this.value * 10 + 8 <= this.maxValue) {
                this.value = this.value * 10 + 8;
                return;
            }
        } else if (GameEngine.hasFlag(512) && this.value * 10 + 9 <= this.maxValue) {
            this.value = this.value * 10 + 9;
        }

    }

    /**
     * Draws the dialog frame, a bottom bar with two labels, the value right-aligned to x 181, an
     * optional gear row, the keypad and the quantity caption. gear.template and gear.icon are
     * fetched on first use and stored on the gear, so later frames reuse them.
     */
    public final void drawDialog(Graphics g, Gear gear, int x, int y) {
        // Set at the start and replaced at the end; if drawing throws partway, the starting value
        // remains.
        GameEngine.debugMessage = "NIptDwStd";
        g.setColor(143, 101, 29);
        g.drawRect(48, 80, 144, 116);
        g.setColor(16639406);
        g.fillRect(49, 81, 143, 210);
        GraphicsHelper.drawImageRegion(g, this.flagImage, 62, 0, 3, 5, 91, 149);
        GraphicsHelper.drawImageRegion(g, this.flagImage, 66, 0, 3, 5, 184, 149);
        g.setColor(134, 109, 113);
        g.fillRect(49, 274, 143, 20);
        g.setColor(16777215);
        g.drawString("\u786e\u5b9a", 52, 275, 20);
        g.drawString("\u8fd4\u56de", 156, 275, 20);
        g.setColor(143, 101, 29);
        g.drawRect(96, 143, 85, 17);
        g.setColor(255, 255, 255);
        g.fillRect(97, 144, 84, 16);
        GameEngine.drawNumberRight(g, 1, 181, 146, this.value);
        g.setColor(0);
        // A null gear skips the item row, and a template that is not enabled draws neither icon
        // nor name.
        if (gear != null) {
            if (gear.template == null) {
                gear.template = ItemManager.getInstance().getItem(gear.itemId);
            }

            if (gear.template.enabled) {
                if (gear.icon == null) {
                    gear.icon = ImageManager.getInstance().getItemImage(gear.template.defense);
                }

                if (gear.icon != null) {
                    g.drawImage(gear.icon, 52, 100, 20);
                }

                g.setColor(0);
                g.drawString(gear.template.iconName, 80, 122 - GraphicsHelper.fontHeight(), 20);
            }
        }

        this.drawKeypad(g);
        g.setColor(0);
        g.drawString("\u6570\u91cf", 52, 162 - GraphicsHelper.fontHeight(), 20);

        GameEngine.debugMessage = "NIptDwStd#";
    }

    /**
     * Cells are laid out row by row: digits 0 to 3, then 4 to 7, then 8, 9, the OK icon at cell 10
     * and the back icon at cell 11. Each 27x27 cell is shifted 10 pixels up and left from its
     * reference point, matching the touch boxes.
     */
    public final void drawKeypad(Graphics g) {
        g.setColor(14193161);

        for (int i = 0; i < 12; ++i) {
            int cellX = this.originX + i % 4 * 30;
            int cellY = this.originY + i / 4 * 30;
            g.fillRect(cellX - 10, cellY - 10, 27, 27);
            if (i == 10) {
                GameEngine.drawOkIcon(g, cellX - 5, cellY - 5);
            } else if (i == 11) {
                GameEngine.drawBackIcon(g, cellX - 2, cellY - 5);
            } else {
                GameEngine.drawNumberRight(g, 20, cellX, cellY, i);
            }
        }

    }
}
