/*
 * Runs a seven-mode equipment workshop screen, where the mode byte given to the constructor picks
 * one paint routine and one branch of handleInput. All modes share the slots and slotCounts
 * arrays, the selected and scroll cursors, the state machine and the message flag. Slot 0 holds
 * the bag index of the target gear, and later slots take materials chosen through an ItemPanel
 * picker. Actions are sent through GameEngine send calls. Server replies come back through
 * setEnhanceResult and the on*Result methods, which store preview numbers or set a message that
 * paint shows and the next confirm input dismisses.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class EnhanceScreen {
    private GameEngine game;
    /**
     * Layout and input selector, valid from 1 to 7; paint and handleInput both branch on it, and
     * any other value draws nothing and ignores input.
     */
    private byte mode;
    /**
     * Bag indices per slot, where -1 means empty; slot 0 is the target gear, slots 1 and 2 hold
     * materials, and only mode 2 uses slot 3.
     */
    private byte[] slots;
    /**
     * Quantity chosen in the picker for each slot; only the slot 2 count is sent with enhance,
     * sublimate and quint-tuple requests, and counts above 1 are drawn on the slot.
     */
    private byte[] slotCounts;
    /**
     * Percent shown in mode 1, taken from byte 0 of setEnhanceResult; it stays 0 until a preview
     * arrives, and the low-rate tip never fires at 0.
     */
    private byte successRate;
    private short prevValue;
    private short nextValue;
    /**
     * Cursor over the material slot rows, clamped per mode to 0..1, 0..2 or 0..3.
     */
    private int selected;
    /**
     * Highlighted attribute row in modes 4 and 6, or highlighted hole row in mode 7; it is reset
     * to 0 when a new target gear is picked.
     */
    private int scroll;
    private Image frameImage;
    private Image selectImage;
    private Image infoImage;
    /**
     * Per-mode state: modes 1, 2, 3 and 5 use 0 for browsing and 1 for an open picker; modes 4 and
     * 6 use 0 for the attribute tooltip, 1 for slot browsing and 2 for the picker; mode 7 uses 0
     * for the hole list, 1 for the picker and 2 for slot browsing.
     */
    private int state;
    /**
     * Created anew each time a picker opens, and only painted or updated while state is the picker
     * state of the current mode.
     */
    private ItemPanel menu;
    private boolean hasMessage;
    private boolean tipShown;
    /**
     * Text for paintMessage; when null while hasMessage is set, paintMessage draws the shared
     * GraphicsHelper panel filled by an earlier showPanel call instead.
     */
    private String message;
    /**
     * Chosen attribute row, -1 until one is picked; indices below attrCount address attrs, and
     * higher ones address extraAttrs at index minus attrCount.
     */
    private int selectedAttr;
    /**
     * Touch rectangle of the first slot row; the paint routines rewrite it each frame, and
     * handleInput steps down by hitH per row, so input follows the last painted layout.
     */
    private int hitX;
    private int hitY;
    private int hitW;
    private int hitH;
    /**
     * Tooltip width and first-row y, stored by paintTooltip so the attribute-row hit tests in
     * modes 4 and 6 match what was drawn.
     */
    private int boxWidth;
    private int boxY;
    /**
     * Set when the slot 0 picker opens in modes 4 and 6, so that the pick result can tell a new
     * target gear from the same one.
     */
    private boolean awaitingSlot = false;

    /**
     * Starts in state 0 with no attribute chosen; the caller fills slot 0 afterwards, and paths
     * that read slot 0 assume it holds a bag item.
     */
    public EnhanceScreen(GameEngine game, int mode) {
        this.game = game;
        this.mode = (byte)mode;
        this.slots = new byte[4];
        this.slotCounts = new byte[4];

        // Marks every slot empty; paint code checks for a value of at least 0 before looking up
        // the bag.
        for(int slot = 0; slot < 4; ++slot) {
            this.slots[slot] = -1;
        }

        this.frameImage = ImageManager.getInstance().getImage("/res/pic/frame.png");
        this.selectImage = ImageManager.getInstance().getImage("/res/pic/flag.png");
        // Sprite sheet: each mode cuts its 49x13 title from a different row (y 0, 13, 26, 39, 52,
        // 65) and a shared 74x13 footer strip at y 78.
        this.infoImage = GraphicsHelper.loadImage("/res/pic/einfo.png");
        this.state = 0;
        this.selectedAttr = -1;
    }

    /**
     * Mode 1 is drawn inline here; every other mode is delegated to its own paint routine below.
     */
    public final void paint(Graphics graphics) {
        if (this.mode == 1) {
            Role role = GameEngine.getGameData();
            graphics.setColor(2498851);
            graphics.fillRect(0, 0, 240, 320);
            GameScreen.instance.drawTopFrame(graphics, 0);
            GraphicsHelper.drawImageRegion(graphics, this.infoImage, 0, 0, 49, 13, 96, 4);
            GameScreen.instance.drawTiledFrame(graphics, 2, 22, 236, 282);
            graphics.setColor(14923881);

            // Running y for the slot column: 57 + 26 + 10 + 66 = 159 when the slot loop starts,
            // the same value hard-coded into hitY.
            int y = 57;
            for(int line = 0; line < 7; ++line) {
                if (line < 2) {
                    graphics.drawLine(12, 57 + line * 26, 224, 57 + line * 26);
                } else if (line < 4) {
                    graphics.drawLine(16, 65 + line * 26, 220, 65 + line * 26);
                } else {
                    graphics.drawLine(48, 55 + (line << 5), 208, 55 + (line << 5));
                }
            }

            y += 26;
            graphics.drawRect(12, 91, 216, 168);
            // Text top is 57 minus one font height, so the first wrapped row sits just above the
            // first divider.
            GraphicsHelper.drawWrappedText(graphics, "提升强度，增加基础属性。添加炼化石，提高成功率。", 12, 57 - GraphicsHelper.fontHeight(), 216, 0, 26);
            graphics.setColor(0);
            y += 10;
            // The value preview needs a filled target slot that still resolves to a bag item;
            // otherwise only the rate line is drawn.
            if (this.slots[0] >= 0) {
                Gear equipment;
                if ((equipment = role.getBagItem(this.slots[0])) != null) {
                    String label;
                    // Gear kinds below 6 get the damage label, all others the defense label; the
                    // numbers after it come from the last setEnhanceResult.
                    if (equipment.kind < 6) {
                        label = "伤害";
                    } else {
                        label = "防御";
                    }

                    int labelWidth = GraphicsHelper.stringWidth(label);
                    graphics.drawString(label, 18, 93, 20);
                    graphics.setColor(3329330);
                    graphics.drawString(Integer.toString(this.prevValue) + "->" + Integer.toString(this.nextValue), 18 + labelWidth, 93, 20);
                }
            }

            graphics.setColor(0);
            String rateLabel = "成功率：";
            int rateWidth = GraphicsHelper.stringWidth("成功率：");
            // The rate line sits one font height below the value line at y 93, whether or not the
            // value line was drawn.
            graphics.drawString(rateLabel, 18, 93 + GraphicsHelper.fontHeight(), 20);
            graphics.setColor(3329330);
            graphics.drawString(this.successRate + "%", 18 + rateWidth, 93 + GraphicsHelper.fontHeight(), 20);
            graphics.setColor(0);
            y += 66;
            // Fixed touch rectangle matching the first slot frame at x 18 and y 159 computed
            // above.
            this.hitX = 18;
            this.hitY = 159;
            this.hitW = 28;
            this.hitH = 28;

            // Three slot rows stepped 30 pixels apart; slot 0 is the gear, slot 1 the enhancement
            // gem, slot 2 the optional stone.
            for(int slot = 0; slot < 3; ++slot) {
                GraphicsHelper.drawImageRegion(graphics, this.frameImage, 128, 0, 28, 28, 18, y);
                if (slot == this.selected) {
                    GraphicsHelper.drawImageRegion(graphics, this.selectImage, 1, 1, 26, 26, 19, y + 1);
                }

                Gear gear = null;
                if (this.slots[slot] >= 0) {
                    gear = role.getBagItem(this.slots[slot]);
                }

                if (gear != null) {
                    // Lazy icon load: the template is fetched from ItemManager by itemId if
                    // missing, then the icon is looked up from template.defense and cached on the
                    // gear, so later frames skip both lookups.
                    if (gear.icon == null) {
                        if (gear.template == null) {
                            ItemManager itemManager = ItemManager.getInstance();
                            gear.template = itemManager.getItem(gear.itemId);
                        }

                        gear.icon = ImageManager.getInstance().getItemImage(gear.template.defense);
                    }

                    if (gear.icon != null) {
                        graphics.drawImage(gear.icon, 20, y + 2, 20);
                    }

                    if (this.slotCounts[slot] > 1) {
                        GameEngine.drawNumberRight(graphics, 0, 38, y, this.slotCounts[slot]);
                    }

                    String name;
                    // Levels 9 and below, and level 22, show a "+count" prefix; higher levels show
                    // a level prefix for item 611 and the bare name otherwise.
                    if (gear.template.level > 9 && gear.template.level != 22) {
                        if (gear.itemId == 611) {
                            name = gear.slot + "级" + gear.template.iconName;
                        } else if (gear.itemId == 611) {
                            name = gear.slot + "级" + gear.template.iconName;
                        } else {
                            name = gear.template.iconName;
                        }
                    } else {
                        name = "+" + gear.count + gear.template.iconName;
                    }

                    graphics.drawString(name, 50, y + 28 - GraphicsHelper.fontHeight(), 20);
                } else {
                    // Empty slots draw a grey hint for slots 1 and 2; slot 0 stays blank.
                    graphics.setColor(11184810);
                    if (slot == 1) {
                        graphics.drawString("添加强化宝石", 50, y + 28 - GraphicsHelper.fontHeight(), 20);
                    } else if (slot == 2) {
                        graphics.drawString("添加炼化石", 50, y + 28 - GraphicsHelper.fontHeight(), 20);
                    }
                }

                y += 30;
            }

            GraphicsHelper.drawImageRegion(graphics, this.infoImage, 0, 78, 74, 13, 12, y + 26);
            if (this.state == 1) {
                this.menu.paint(graphics);
            }

            // Low-rate tip: shown once when the rate is between 1 and 50 and unlockedFlags[10] is
            // set; handleInput later clears the flag so it does not come back.
            if (this.successRate != 0 && this.successRate <= 50 && !this.tipShown && GameEngine.getGameData().unlockedFlags[10]) {
                this.tipShown = true;
                GraphicsHelper.showPanel("您当前的强化成功率较低，使用[c1]炼化石[c0]能够提升成功几率");
            }

            if (this.hasMessage) {
                this.paintMessage(graphics);
            }

            // The tip panel stays on screen until dismissed, but only while no specific message
            // text is pending.
            if (this.tipShown && this.message == null) {
                GraphicsHelper.drawPanel(graphics);
            }

            // Soft-key hints are drawn only while browsing, not while the picker is open.
            if (this.state == 0) {
                GraphicsHelper.drawImageRegion(graphics, this.game.overlayImage, 0, 44, 24, 11, 12, 306);
                GraphicsHelper.drawImageRegion(graphics, this.game.overlayImage, 0, 11, 24, 11, 204, 306);
            }
        } else if (this.mode == 2) {
            this.paintCraft(graphics);
        } else if (this.mode == 3) {
            this.paintGreenCrystal(graphics);
        } else if (this.mode == 4) {
            this.paintAttrAdjust(graphics);
        } else if (this.mode == 5) {
            this.paintStoneSetup(graphics);
        } else if (this.mode == 6) {
            this.paintSpiritAdd(graphics);
        } else if (this.mode == 7) {
            this.paintInlay(graphics);
        }
    }

    /**
     * Handles one frame of input for the current mode, moving the cursor, opening pickers, storing
     * picks or sending requests. It returns true on the exit flag, after a shop jump and after an
     * inlay request; every other path returns false.
     */
    public final boolean handleInput() {
        if (this.mode == 1) {
            if (this.state == 0) {
                // Clears the equip-slot marker that a shop jump sets, each frame this mode is
                // browsing.
                if (this.game.getEquipSlot() != -1) {
                    this.game.setEquipSlot(-1);
                }

                // A tap or any of the three action flags first dismisses a pending message, then
                // the tip; returning false consumes the input so it cannot also trigger an action.
                if (GameScreen.isScreenTapped() || GameEngine.hasFlag(131072) || GameEngine.hasFlag(65536) || GameEngine.hasFlag(262144)) {
                    if (this.hasMessage) {
                        this.hasMessage = false;
                        this.message = null;
                        return false;
                    }

                    if (this.tipShown) {
                        this.tipShown = false;
                        // Clearing unlockedFlags[10] and sending setting 17 keeps the low-rate tip
                        // from showing again.
                        if (GameEngine.getGameData().unlockedFlags[10]) {
                            GameEngine.getGameData().unlockedFlags[10] = false;
                            GameEngine.sendSetting((byte)17, 1);
                        }

                        return false;
                    }
                }

                // Becomes true when a tap lands on the row that is already selected, which then
                // acts like the 65536 flag below and opens that slot's picker.
                boolean reselected = false;

                // Tap rows start at hitY and step by hitH, for example 159, 187 and 215 with hitH
                // 28.
                for(int slot = 0; slot < 3; ++slot) {
                    if (GameScreen.isPointerIn(this.hitX, this.hitY + this.hitH * slot, this.hitW, this.hitH, false)) {
                        if (this.selected != slot) {
                            this.selected = slot;
                        } else {
                            reselected = true;
                        }
                    }
                }

                // Flag 4096 moves up and 32768 moves down, clamped to rows 0 to 2.
                if (GameEngine.hasFlag(4096)) {
                    if (this.selected > 0) {
                        --this.selected;
                    }
                } else if (GameEngine.hasFlag(32768)) {
                    if (this.selected < 2) {
                        ++this.selected;
                    }
                } else if (GameEngine.hasFlag(131072)) {
                    if (GameEngine.getGameData().getBagItem(this.slots[1]) != null) {
                        if (GameEngine.getGameData().getBagItem(this.slots[1]).locked) {
                            this.message = "强化宝石已加锁！";
                            this.hasMessage = true;
                        } else {
                            // Sends slots 0 to 2 and only the slot 2 count; the progress message
                            // stays up until onEquipResult hides it.
                            GameEngine.sendEnhanceGear(this.slots[0], this.slots[1], this.slots[2], this.slotCounts[2]);
                            this.game.showMessage("正在强化...");
                        }
                    } else {
                        this.message = null;
                        GraphicsHelper.showPanel("强化宝石已用完，请添加或进入商城购买。");
                        this.hasMessage = true;
                    }
                } else if (!reselected && !GameEngine.hasFlag(65536)) {
                    if (GameEngine.hasFlag(262144)) {
                        return true;
                    }

                    if (GameEngine.hasFlag(2048)) {
                        this.game.sendEnterShop();
                        this.game.setSelectedSlot(2);
                        byte bagSlot = this.slots[0];
                        // The bag is laid out 18 per row, so bag index 40 becomes row 2, column 4.
                        this.game.setGridPosition(bagSlot / 18, bagSlot % 18);
                        this.game.setEquipSlot(1);
                        return true;
                    }
                } else if (this.selected == 0) {
                    this.menu = new ItemPanel(this.game, 1, true);
                    this.menu.setFilter(10, 0);
                    this.state = 1;
                } else if (this.selected == 1) {
                    if (GameEngine.getGameData().getBagItem(this.slots[1]) == null) {
                        this.menu = new ItemPanel(this.game, 1, true);
                        this.menu.setFilter(610, 2);
                        this.state = 1;
                    }
                } else if (this.selected == 2) {
                    this.menu = new ItemPanel(this.game, 1, true);
                    this.menu.setFilter(611, 1);
                    this.state = 1;
                }
            } else if (this.state == 1 && this.menu.update()) {
                int pending;
                if ((pending = this.menu.getPendingSlot()) >= 0 && GameEngine.getGameData().getBagItem(pending) != null) {
                    this.slots[this.selected] = (byte)pending;
                    this.slotCounts[this.selected] = (byte)this.menu.getPendingCount();
                    this.sendEnhance();
                }

                this.state = 0;
            }
        } else if (this.mode == 2) {
            if (this.state == 0) {
                if (this.hasMessage) {
                    if (!GameEngine.hasFlag(131072) && !GameEngine.hasFlag(65536)) {
                        if (GameEngine.hasFlag(262144)) {
                            this.hasMessage = false;
                        }
                    } else {
                        this.hasMessage = false;
                    }

                    return false;
                }

                if (GameEngine.hasFlag(4096)) {
                    if (this.selected > 0) {
                        --this.selected;
                    }
                } else if (GameEngine.hasFlag(32768)) {
                    // Four slot rows here, so the cursor runs from 0 to 3.
                    if (this.selected < 3) {
                        ++this.selected;
                    }
                } else if (GameEngine.hasFlag(65536)) {
                    // The picker opens only for material slots; slot 0 comes from setFirstSlot and
                    // cannot be changed on this screen.
                    if (this.selected > 0) {
                        this.menu = new ItemPanel(this.game, 1, true);
                        this.state = 1;
                    }
                } else if (GameEngine.hasFlag(131072) || GameEngine.hasFlag(65536)) {
                    // All four slot indices go out as they are, with empty slots still -1.
                    GameEngine.sendCraftBlueGear(this.slots[0], this.slots[1], this.slots[2], this.slots[3]);
                } else if (GameEngine.hasFlag(262144)) {
                    return true;
                }
            } else if (this.state == 1 && this.menu.update()) {
                int pending;
                // Only item 615 picks are stored; any other pick is discarded and the state still
                // returns to 0.
                if ((pending = this.menu.getPendingSlot()) >= 0 && GameEngine.getGameData().getBagItem(pending).itemId == 615) {
                    this.slots[this.selected] = (byte)pending;
                    this.slotCounts[this.selected] = (byte)this.menu.getPendingCount();
                }

                this.state = 0;
            }
        } else if (this.mode == 3) {
            if (this.state == 0) {
                if (this.hasMessage) {
                    if (!GameScreen.isScreenTapped() && !GameEngine.hasFlag(131072) && !GameEngine.hasFlag(65536)) {
                        if (GameEngine.hasFlag(262144)) {
                            this.hasMessage = false;
                        }
                    } else {
                        this.hasMessage = false;
                    }

                    return false;
                }

                boolean reselected = false;

                for(int slot = 0; slot < 2; ++slot) {
                    if (GameScreen.isPointerIn(this.hitX, this.hitY + this.hitH * slot, this.hitW, this.hitH, false)) {
                        if (this.selected != slot) {
                            this.selected = slot;
                        } else {
                            reselected = true;
                        }
                    }
                }

                if (GameEngine.hasFlag(4096)) {
                    if (this.selected > 0) {
                        --this.selected;
                    }
                } else if (GameEngine.hasFlag(32768)) {
                    // With two rows the down move stops at 1, since it only steps from 0.
                    if (this.selected <= 0) {
                        ++this.selected;
                    }
                } else if (GameEngine.hasFlag(131072)) {
                    if (GameEngine.getGameData().getBagItem(this.slots[1]) != null) {
                        if (GameEngine.getGameData().getBagItem(this.slots[1]).locked) {
                            this.message = "绿水晶已加锁！";
                            this.hasMessage = true;
                        } else {
                            // No preview or progress message in this mode; the reply comes through
                            // onAttrResult.
                            GameEngine.sendMakeGreenGear(this.slots[0], this.slots[1]);
                        }
                    } else {
                        this.message = null;
                        GraphicsHelper.showPanel("绿水晶已用完，请添加或进入商城购买。");
                        this.hasMessage = true;
                    }
                } else if (!reselected && !GameEngine.hasFlag(65536)) {
                    if (GameEngine.hasFlag(262144)) {
                        return true;
                    }

                    if (GameEngine.hasFlag(2048)) {
                        this.game.sendEnterShop();
                        this.game.setSelectedSlot(2);
                        byte bagSlot = this.slots[0];
                        this.game.setGridPosition(bagSlot / 18, bagSlot % 18);
                        // Shop jumps tag the equip slot with a per-mode value: 1, 4, 2, 3 and 5
                        // for modes 1, 3, 4, 6 and 5.
                        this.game.setEquipSlot(4);
                        return true;
                    }
                } else if (this.selected == 0) {
                    this.menu = new ItemPanel(this.game, 1);
                    this.menu.setFilter(10, 4);
                    this.state = 1;
                } else if (this.selected == 1 && GameEngine.getGameData().getBagItem(this.slots[1]) == null) {
                    this.menu = new ItemPanel(this.game, 1);
                    this.menu.setFilter(622, 3);
                    this.state = 1;
                }
            } else if (this.state == 1 && this.menu.update()) {
                int pending;
                if ((pending = this.menu.getPendingSlot()) >= 0 && GameEngine.getGameData().getBagItem(pending) != null) {
                    this.slots[this.selected] = (byte)pending;
                    this.slotCounts[this.selected] = (byte)this.menu.getPendingCount();
                }

                this.state = 0;
            }
        } else if (this.mode == 4) {
            Role role = GameEngine.getGameData();
            Gear equipment = role.getBagItem(this.slots[0]);
            if (this.state == 0) {
                boolean reselected = false;
                // Rows are base attributes plus any extra ones; for example 3 attrs and 2
                // extraAttrs give 5 rows, with scroll limited to 0..4.
                int attrTotal = equipment.attrCount + (equipment.extraAttrs == null ? 0 : equipment.extraAttrs.length);
                // Subtraction binds before the shift, so this is (240 - boxWidth) / 2; a width of
                // 144 gives a left edge of 48.
                int boxLeft = 240 - this.boxWidth >> 1;

                for(int row = 0; row < attrTotal; ++row) {
                    // Row pitch is fontHeight + 2, the same spacing paintTooltip uses from boxY.
                    if (GameScreen.isPointerIn(boxLeft, this.boxY + (GraphicsHelper.fontHeight() + 2) * row, this.boxWidth, GraphicsHelper.fontHeight() + 2, false)) {
                        if (this.scroll != row) {
                            this.scroll = row;
                        } else {
                            reselected = true;
                        }
                    }
                }

                if (GameEngine.hasFlag(4096)) {
                    if (this.scroll > 0) {
                        --this.scroll;
                    }
                } else if (GameEngine.hasFlag(32768)) {
                    if (this.scroll < attrTotal - 1) {
                        ++this.scroll;
                    }
                } else if (reselected || GameEngine.hasFlag(131072) || GameEngine.hasFlag(65536)) {
                    this.selectedAttr = this.scroll;
                    this.state = 1;
                } else if (GameEngine.hasFlag(262144)) {
                    return true;
                }
            } else if (this.state == 1) {
                if (this.hasMessage) {
                    if (!GameScreen.isScreenTapped() && !GameEngine.hasFlag(131072) && !GameEngine.hasFlag(65536)) {
                        if (GameEngine.hasFlag(262144)) {
                            this.hasMessage = false;
                        }
                    } else {
                        this.hasMessage = false;
                    }

                    return false;
                }

                boolean reselected = false;

                for(int slot = 0; slot < 3; ++slot) {
                    if (GameScreen.isPointerIn(this.hitX, this.hitY + this.hitH * slot, this.hitW, this.hitH, false)) {
                        if (this.selected != slot) {
                            this.selected = slot;
                        } else {
                            reselected = true;
                        }
                    }
                }

                if (GameEngine.hasFlag(4096)) {
                    if (this.selected > 0) {
                        --this.selected;
                    }
                } else if (GameEngine.hasFlag(32768)) {
                    if (this.selected < 2) {
                        ++this.selected;
                    }
                } else if (GameEngine.hasFlag(131072)) {
                    if (GameEngine.getGameData().getBagItem(this.slots[1]) != null) {
                        if (GameEngine.getGameData().getBagItem(this.slots[1]).locked) {
                            this.message = "圣水晶已加锁！";
                            this.hasMessage = true;
                        } else {
                            // Sends the target, the chosen attribute row, the crystal, the stone
                            // and the stone count.
                            GameEngine.sendSublimateGear(this.slots[0], this.selectedAttr, this.slots[1], this.slots[2], this.slotCounts[2]);
                        }
                    } else {
                        this.message = null;
                        GraphicsHelper.showPanel("圣水晶已用完，请添加或进入商城购买。");
                        this.hasMessage = true;
                    }
                } else if (!reselected && !GameEngine.hasFlag(65536)) {
                    if (GameEngine.hasFlag(262144)) {
                        return true;
                    }

                    if (GameEngine.hasFlag(2048)) {
                        this.game.sendEnterShop();
                        this.game.setSelectedSlot(2);
                        byte bagSlot = this.slots[0];
                        this.game.setGridPosition(bagSlot / 18, bagSlot % 18);
                        // The shop jump also passes the chosen attribute row along with the bag
                        // position.
                        this.game.setHoverSlot(this.selectedAttr);
                        this.game.setEquipSlot(2);
                        return true;
                    }
                } else if (this.selected == 0) {
                    this.menu = new ItemPanel(this.game, 1);
                    this.menu.setFilter(10, 6);
                    this.state = 2;
                    this.awaitingSlot = true;
                } else if (this.selected == 1) {
                    if (GameEngine.getGameData().getBagItem(this.slots[1]) == null) {
                        this.menu = new ItemPanel(this.game, 1);
                        this.menu.setFilter(612, 5);
                        this.state = 2;
                    }
                } else if (this.selected == 2) {
                    this.menu = new ItemPanel(this.game, 1);
                    this.menu.setFilter(611, 1);
                    this.state = 2;
                }
            } else if (this.state == 2 && this.menu.update()) {
                int pending;
                // Picks must fall below bag capacity (packageTier + 2) * 18 + bagBonus; tier 1
                // with no bonus allows indices 0 to 53.
                if ((pending = this.menu.getPendingSlot()) >= 0 && pending < (role.packageTier + 2) * 18 + role.bagBonus && role.getBagItem(pending) != null) {
                    // New target gear: attribute choice and scroll reset, and the state returns to
                    // 0 so an attribute is chosen again. Same gear: back to slot browsing. The
                    // early return keeps the state set at the end from overriding this choice.
                    if (this.awaitingSlot) {
                        if (this.slots[this.selected] != pending) {
                            this.selectedAttr = 0;
                            this.scroll = 0;
                            this.slots[this.selected] = (byte)pending;
                            this.slotCounts[this.selected] = (byte)this.menu.getPendingCount();
                            this.state = 0;
                        } else {
                            this.state = 1;
                        }

                        this.awaitingSlot = false;
                        return false;
                    }

                    this.slots[this.selected] = (byte)pending;
                    this.slotCounts[this.selected] = (byte)this.menu.getPendingCount();
                }

                // Material picks, and target picks that fail the checks, return to slot browsing.
                this.state = 1;
            }
        } else if (this.mode == 5) {
            if (this.state == 0) {
                if (this.hasMessage) {
                    if (!GameEngine.hasFlag(131072) && !GameEngine.hasFlag(65536)) {
                        if (GameEngine.hasFlag(262144)) {
                            this.hasMessage = false;
                        }
                    } else {
                        this.hasMessage = false;
                    }

                    return false;
                }

                boolean reselected = false;

                for(int slot = 0; slot < 2; ++slot) {
                    if (GameScreen.isPointerIn(this.hitX, this.hitY + this.hitH * slot, this.hitW, this.hitH, false)) {
                        if (this.selected != slot) {
                            this.selected = slot;
                        } else {
                            reselected = true;
                        }
                    }
                }

                if (GameEngine.hasFlag(4096)) {
                    if (this.selected > 0) {
                        --this.selected;
                    }
                } else if (GameEngine.hasFlag(32768)) {
                    if (this.selected <= 0) {
                        ++this.selected;
                    }
                } else if (GameEngine.hasFlag(131072)) {
                    if (GameEngine.getGameData().getBagItem(this.slots[1]) != null) {
                        if (GameEngine.getGameData().getBagItem(this.slots[1]).locked) {
                            this.message = "女娲石已加锁！";
                            this.hasMessage = true;
                        } else {
                            GameEngine.sendMakeGreenJewel(this.slots[0], this.slots[1]);
                        }
                    } else {
                        this.message = null;
                        GraphicsHelper.showPanel("女娲石已用完，请添加或进入商城购买。");
                        this.hasMessage = true;
                    }
                } else if (!reselected && !GameEngine.hasFlag(65536)) {
                    if (GameEngine.hasFlag(262144)) {
                        return true;
                    }

                    if (GameEngine.hasFlag(2048)) {
                        this.game.sendEnterShop();
                        this.game.setSelectedSlot(2);
                        byte bagSlot = this.slots[0];
                        this.game.setGridPosition(bagSlot / 18, bagSlot % 18);
                        this.game.setEquipSlot(5);
                        return true;
                    }
                } else if (this.selected == 0) {
                    this.menu = new ItemPanel(this.game, 1);
                    this.menu.setFilter(13, 12);
                    this.state = 1;
                } else if (this.selected == 1 && GameEngine.getGameData().getBagItem(this.slots[1]) == null) {
                    this.menu = new ItemPanel(this.game, 1);
                    this.menu.setFilter(630, 11);
                    this.state = 1;
                }
            } else if (this.state == 1 && this.menu.update()) {
                int pending;
                if ((pending = this.menu.getPendingSlot()) >= 0 && GameEngine.getGameData().getBagItem(pending) != null) {
                    this.slots[this.selected] = (byte)pending;
                    this.slotCounts[this.selected] = (byte)this.menu.getPendingCount();
                }

                this.state = 0;
            }
        } else if (this.mode == 6) {
            Role role = GameEngine.getGameData();
            Gear equipment = role.getBagItem(this.slots[0]);
            if (this.state == 0) {
                boolean reselected = false;
                int attrTotal = equipment.attrCount + (equipment.extraAttrs == null ? 0 : equipment.extraAttrs.length);
                int boxLeft = 240 - this.boxWidth >> 1;

                for(int row = 0; row < attrTotal; ++row) {
                    if (GameScreen.isPointerIn(boxLeft, this.boxY + (GraphicsHelper.fontHeight() + 2) * row, this.boxWidth, GraphicsHelper.fontHeight() + 2, false)) {
                        if (this.scroll != row) {
                            this.scroll = row;
                        } else {
                            reselected = true;
                        }
                    }
                }

                if (GameEngine.hasFlag(4096)) {
                    if (this.scroll > 0) {
                        --this.scroll;
                    }
                } else if (GameEngine.hasFlag(32768)) {
                    if (this.scroll < attrTotal - 1) {
                        ++this.scroll;
                    }
                } else if (reselected || GameEngine.hasFlag(131072) || GameEngine.hasFlag(65536)) {
                    this.selectedAttr = this.scroll;
                    this.state = 1;
                } else if (GameEngine.hasFlag(262144)) {
                    return true;
                }
            } else if (this.state == 1) {
                if (this.hasMessage) {
                    if (!GameEngine.hasFlag(131072) && !GameEngine.hasFlag(65536)) {
                        if (GameEngine.hasFlag(262144)) {
                            this.hasMessage = false;
                        }
                    } else {
                        this.hasMessage = false;
                    }

                    return false;
                }

                boolean reselected = false;

                for(int slot = 0; slot < 3; ++slot) {
                    if (GameScreen.isPointerIn(this.hitX, this.hitY + this.hitH * slot, this.hitW, this.hitH, false)) {
                        if (this.selected != slot) {
                            this.selected = slot;
                        } else {
                            reselected = true;
                        }
                    }
                }

                if (GameEngine.hasFlag(4096)) {
                    if (this.selected > 0) {
                        --this.selected;
                    }
                } else if (GameEngine.hasFlag(32768)) {
                    if (this.selected < 2) {
                        ++this.selected;
                    }
                } else if (GameEngine.hasFlag(131072)) {
                    if (GameEngine.getGameData().getBagItem(this.slots[1]) != null) {
                        if (GameEngine.getGameData().getBagItem(this.slots[1]).locked) {
                            this.message = "圣水晶已加锁！";
                            this.hasMessage = true;
                        } else {
                            GameEngine.sendQuintTuple(this.slots[0], this.selectedAttr, this.slots[1], this.slots[2], this.slotCounts[2]);
                        }
                    } else {
                        this.message = null;
                        GraphicsHelper.showPanel("圣水晶已用完，请添加或进入商城购买。");
                        this.hasMessage = true;
                    }
                } else if (!reselected && !GameEngine.hasFlag(65536)) {
                    if (GameEngine.hasFlag(262144)) {
                        return true;
                    }

                    if (GameEngine.hasFlag(2048)) {
                        this.game.sendEnterShop();
                        this.game.setSelectedSlot(2);
                        byte bagSlot = this.slots[0];
                        this.game.setGridPosition(bagSlot / 18, bagSlot % 18);
                        this.game.setHoverSlot(this.selectedAttr);
                        this.game.setEquipSlot(3);
                        return true;
                    }
                } else if (this.selected == 0) {
                    this.menu = new ItemPanel(this.game, 1);
                    this.menu.setFilter(13, 7);
                    this.state = 2;
                    this.awaitingSlot = true;
                } else if (this.selected == 1) {
                    if (GameEngine.getGameData().getBagItem(this.slots[1]) == null) {
                        this.menu = new ItemPanel(this.game, 1);
                        this.menu.setFilter(612, 5);
                        this.state = 2;
                    }
                } else if (this.selected == 2) {
                    this.menu = new ItemPanel(this.game, 1);
                    this.menu.setFilter(611, 1);
                    this.state = 2;
                }
            } else if (this.state == 2 && this.menu.update()) {
                int pending;
                if ((pending = this.menu.getPendingSlot()) >= 0 && GameEngine.getGameData().getBagItem(pending) != null) {
                    if (this.awaitingSlot) {
                        if (this.slots[this.selected] != pending) {
                            this.selectedAttr = 0;
                            this.scroll = 0;
                            this.slots[this.selected] = (byte)pending;
                            this.slotCounts[this.selected] = (byte)this.menu.getPendingCount();
                            this.state = 0;
                        } else {
                            this.state = 1;
                        }

                        this.awaitingSlot = false;
                        return false;
                    }

                    this.slots[this.selected] = (byte)pending;
                    this.slotCounts[this.selected] = (byte)this.menu.getPendingCount();
                }

                this.state = 1;
            }
        } else if (this.mode == 7) {
            if (this.hasMessage) {
                if (!GameScreen.isScreenTapped() && !GameEngine.hasFlag(131072) && !GameEngine.hasFlag(65536)) {
                    if (GameEngine.hasFlag(262144)) {
                        this.hasMessage = false;
                    }
                } else {
                    this.hasMessage = false;
                }

                return false;
            }

            if (this.state == 2) {
                boolean reselected = false;

                // Fixed rows at x 28 and y 154 + 32 * slot, the same positions paintInlay draws;
                // the loop stops at the first hit.
                for(int slot = 0; slot < 2; ++slot) {
                    if (GameScreen.isPointerIn(28, 154 + (slot << 5), 27, 27, false)) {
                        if (this.selected != slot) {
                            this.selected = slot;
                        } else {
                            reselected = true;
                        }

                        break;
                    }
                }

                // Cursor moves consume the frame and return at once, so no other action happens on
                // the same input.
                if (GameEngine.hasFlag(4096)) {
                    if (this.selected > 0) {
                        --this.selected;
                    }

                    return false;
                }

                if (GameEngine.hasFlag(32768)) {
                    if (this.selected <= 0) {
                        ++this.selected;
                    }

                    return false;
                }

                if (!reselected && !GameEngine.hasFlag(65536)) {
                    if (GameEngine.hasFlag(131072)) {
                        // Confirm without a stone in slot 1 shows a prompt instead of sending.
                        if (this.slots[1] == -1) {
                            this.message = "请选择一颗拆分石。";
                            this.hasMessage = true;
                            return false;
                        }

                        Gear equipment = GameEngine.getGameData().getBagItem(this.slots[0]);
                        // Hole index relative to the start of its group, offset by 3 per group
                        int hole;
                        // Example with equipSlotA 2 and equipSlotB 2: scroll 1 stays 1, scroll 3
                        // gives 3 - 2 + 3 = 4, and scroll 4 gives 4 - 4 + 6 = 6.
                        if (this.scroll >= equipment.equipSlotA + equipment.equipSlotB) {
                            hole = this.scroll - (equipment.equipSlotA + equipment.equipSlotB) + 6;
                        } else if (this.scroll >= equipment.equipSlotA) {
                            hole = this.scroll - equipment.equipSlotA + 3;
                        } else {
                            hole = this.scroll;
                        }

                        // Returns true right after sending, unlike the other modes, which wait on
                        // the screen for a result.
                        GameEngine.sendInlayGem(this.slots[0], hole, this.slots[1]);
                        return true;
                    }

                    if (GameEngine.hasFlag(262144)) {
                        return true;
                    }

                    return false;
                }

                // Only the stone slot opens a picker, and it is unfiltered; slot 0 holds the gear
                // and is fixed.
                if (this.selected == 1) {
                    this.menu = new ItemPanel(this.game, 1, true);
                    this.state = 1;
                }

                return false;
            }

            // Picks are checked against bag capacity and existence, and the state goes back to
            // slot browsing either way.
            if (this.state == 1) {
                if (this.menu.update()) {
                    Role role = GameEngine.getGameData();
                    int pending;
                    if ((pending = this.menu.getPendingSlot()) >= 0 && pending < (role.packageTier + 2) * 18 + role.bagBonus && GameEngine.getGameData().getBagItem(pending) != null) {
                        this.slots[this.selected] = (byte)pending;
                        this.slotCounts[this.selected] = (byte)this.menu.getPendingCount();
                    }

                    this.state = 2;
                }
            } else if (this.state == 0) {
                Gear equipment = GameEngine.getGameData().getBagItem(this.slots[0]);
                boolean reselected = false;

                for(int row = 0; row < equipment.attrCount; ++row) {
                    if (GameScreen.isPointerIn(48, 107 + row * 20, 144, 18, false)) {
                        if (this.scroll != row) {
                            this.scroll = row;
                        } else {
                            reselected = true;
                        }

                        break;
                    }
                }

                if (GameEngine.hasFlag(4096)) {
                    if (this.scroll > 0) {
                        --this.scroll;
                    }

                    return false;
                }

                if (GameEngine.hasFlag(32768)) {
                    if (this.scroll < equipment.attrCount - 1) {
                        ++this.scroll;
                    }

                    return false;
                }

                // Without a confirm input, the only action is the 262144 exit.
                if (!reselected && !GameEngine.hasFlag(131072) && !GameEngine.hasFlag(65536)) {
                    if (GameEngine.hasFlag(262144)) {
                        return true;
                    }

                    return false;
                }

                // Only empty holes (kind 0) can be chosen; a filled hole sets a message and stays
                // in state 0.
                if (equipment.attrs[this.scroll].kind != 0) {
                    this.message = "请选择一个未镶嵌的孔来镶嵌。";
                    this.hasMessage = true;
                    return false;
                }

                this.state = 2;
                return false;
            }

            return false;
        }

        return false;
    }

    /**
     * With no text, the shared panel is drawn instead. Otherwise the box is 160 wide at x 40, with
     * a height of wrapped lines times font height plus 12 and a minimum of 60, centred vertically.
     * For example, 2 lines at a 16-pixel font give 44, raised to 60, so top = (320 - 60) >> 1 =
     * 130.
     */
    private void paintMessage(Graphics graphics) {
        if (this.message == null) {
            GraphicsHelper.drawPanel(graphics);
        } else {
            int lines = GraphicsHelper.countWrappedLines(this.message, 152);
            int height;
            if ((height = lines * GraphicsHelper.fontHeight() + 12) < 60) {
                height = 60;
            }

            int top = 320 - height >> 1;
            graphics.setColor(9397533);
            graphics.drawRect(40, top, 160, height);
            graphics.setColor(16639406);
            graphics.fillRect(41, top + 1, 159, height - 1);
            // One line is centred in the box; longer text is wrapped from its top-left corner.
            if (lines <= 1) {
                graphics.setColor(0);
                graphics.drawString(this.message, 40 + (160 - GraphicsHelper.stringWidth(this.message) >> 1), top + (height - GraphicsHelper.fontHeight() >> 1), 0);
            } else {
                GraphicsHelper.drawWrappedText(graphics, this.message, 44, top + 2, 158, 0, 0);
            }
        }
    }

    /**
     * Expects at least 5 bytes: byte 0 is the success rate, and the values before and after come
     * from shorts at offsets 1 and 3.
     */
    public final void setEnhanceResult(byte[] data) {
        this.successRate = data[0];
        this.prevValue = GraphicsHelper.readShortLE(data, 1);
        this.nextValue = GraphicsHelper.readShortLE(data, 3);
    }

    /**
     * Byte 0 equal to 1 means success; any other value means a short at offset 1 gives the length
     * of a string starting at offset 3. The preview is then re-requested, because the consumed
     * materials change it, and the progress message is hidden.
     */
    public final void onEquipResult(byte[] data) {
        if (data[0] == 1) {
            this.message = "装备强化成功！";
        } else {
            this.message = GraphicsHelper.readString(data, 3, GraphicsHelper.readShortLE(data, 1));
        }

        this.hasMessage = true;
        this.sendEnhance();
        this.game.hideMessage();
    }

    /**
     * Same reply layout as onEquipResult, but it only sets the message.
     */
    public final void onCraftResult(byte[] data) {
        if (data[0] == 1) {
            this.message = "蓝装制作成功！";
        } else {
            this.message = GraphicsHelper.readString(data, 3, GraphicsHelper.readShortLE(data, 1));
        }

        this.hasMessage = true;
    }

    public final void onAttrResult(byte[] data) {
        if (data[0] == 1) {
            this.message = "成功生成装备绿属性！";
        } else {
            this.message = GraphicsHelper.readString(data, 3, GraphicsHelper.readShortLE(data, 1));
        }

        this.hasMessage = true;
    }

    public final void onUpgradeResult(byte[] data) {
        if (data[0] == 1) {
            this.message = "成功提升装备属性！";
        } else {
            this.message = GraphicsHelper.readString(data, 3, GraphicsHelper.readShortLE(data, 1));
        }

        this.hasMessage = true;
    }

    public final void onFashionResult(byte[] data) {
        if (data[0] == 1) {
            this.message = "成功生成饰品绿属性！";
        } else {
            this.message = GraphicsHelper.readString(data, 3, GraphicsHelper.readShortLE(data, 1));
        }

        this.hasMessage = true;
    }

    /**
     * Same reply layout; the message shows on the next paint and is cleared by the next confirm
     * input.
     */
    public final void onInlayResult(byte[] data) {
        if (data[0] == 1) {
            this.message = "镶嵌成功！属性值已附加。";
        } else {
            this.message = GraphicsHelper.readString(data, 3, GraphicsHelper.readShortLE(data, 1));
        }

        this.hasMessage = true;
    }

    /**
     * After the reply, slots whose bag items were used up are set back to -1, so later paints and
     * sends do not keep stale bag indices.
     */
    public final void onJewelryResult(byte[] data) {
        if (data[0] == 1) {
            this.message = "成功提升饰品属性。";
        } else {
            this.message = GraphicsHelper.readString(data, 3, GraphicsHelper.readShortLE(data, 1));
        }

        Role role = GameEngine.getGameData();

        for(int slot = 0; slot < 3; ++slot) {
            if (this.slots[slot] >= 0 && role.getBagItem(this.slots[slot]) == null) {
                this.slots[slot] = -1;
            }
        }

        this.hasMessage = true;
    }

    /**
     * Sets the target gear with a count of 1; the modes that read slot 0 expect this call before
     * they paint.
     */
    public final void setFirstSlot(int bagSlot) {
        this.slots[0] = (byte)bagSlot;
        this.slotCounts[0] = 1;
    }

    /**
     * Stores bagSlot as the slot 1 material with a count of 1.
     */
    public final void setSecondSlot(int unused, int bagSlot, int unusedCount) {
        this.slots[1] = (byte)bagSlot;
        this.slotCounts[1] = 1;
    }

    public final void setSelectedAttr(int selectedAttr) {
        this.selectedAttr = selectedAttr;
    }

    /**
     * The meaning of the value depends on the mode (see the state field).
     */
    public final void setState(int state) {
        this.state = state;
    }

    /**
     * Sends the same slot indices and slot 2 count as the real enhance request, so the preview
     * describes the combination actually on screen.
     */
    public final void sendEnhance() {
        GameEngine.sendEnhancePreview(this.slots[0], this.slots[1], this.slots[2], this.slotCounts[2]);
    }

    /**
     * Four slots stepped 32 pixels from y 164; the touch rectangle is not set, since mode 2 takes
     * no taps.
     */
    private void paintCraft(Graphics graphics) {
        Role role = GameEngine.getGameData();
        graphics.setColor(2498851);
        graphics.fillRect(0, 0, 240, 320);
        GameScreen.instance.drawTopFrame(graphics, 0);
        GraphicsHelper.drawImageRegion(graphics, this.infoImage, 0, 13, 49, 13, 96, 4);
        GameScreen.instance.drawTiledFrame(graphics, 2, 22, 236, 282);
        graphics.setColor(227, 184, 105);
        int lineY = 57;

        for(int line = 0; line < 3; ++line) {
            graphics.drawLine(16, lineY, 224, lineY);
            lineY += 26;
        }

        graphics.drawRect(16, 135, 208, 157);
        String description = "请放入白色的装备和1~3颗符合条件的黑水晶。";
        graphics.setColor(0);
        GraphicsHelper.drawWrappedText(graphics, description, 16, 57 - GraphicsHelper.fontHeight(), 208, 0, 26);
        int slotY = 164;

        for(int slot = 0; slot < 4; ++slot) {
            GraphicsHelper.drawImageRegion(graphics, this.frameImage, 128, 0, 28, 28, 28, slotY);
            if (slot == this.selected) {
                GraphicsHelper.drawImageRegion(graphics, this.selectImage, 1, 1, 26, 26, 29, slotY + 1);
            }

            Gear gear = null;
            if (this.slots[slot] >= 0) {
                gear = role.getBagItem(this.slots[slot]);
            }

            if (gear != null) {
                if (gear.icon == null) {
                    if (gear.template == null) {
                        ItemManager itemManager = ItemManager.getInstance();
                        gear.template = itemManager.getItem(gear.itemId);
                    }

                    gear.icon = ImageManager.getInstance().getItemImage(gear.template.defense);
                }

                if (gear.icon != null) {
                    graphics.drawImage(gear.icon, 31, slotY + 3, 20);
                }

                String name;
                // Gear without detail data triggers a detail request for its bag slot and is
                // marked hidden, showing its plain name meanwhile.
                if (!gear.selected && gear.isVisible()) {
                    GameEngine.sendBagItemDetail(this.slots[slot]);
                    gear.hidden = true;
                    name = gear.template.iconName;
                } else {
                    name = gear.template.iconName;
                    if (gear.template.level <= 9) {
                        name = "+" + gear.count + gear.template.iconName;
                    } else if (gear.itemId == 615 && gear.attrCount > 0) {
                        String attrText = GameData.attrNames[gear.attrs[0].kind - 1] + "+" + gear.attrs[0].value;
                        if (GameData.isWeaponAttr(gear.attrs[0].kind)) {
                            name = attrText + "(武器)";
                        } else {
                            name = attrText + "(防具)";
                        }
                    }
                }

                graphics.drawString(name, 60, slotY + 28 - GraphicsHelper.fontHeight(), 20);
            }

            slotY += 32;
        }

        if (this.state == 1) {
            this.menu.paint(graphics);
        }

        if (this.hasMessage) {
            this.paintMessage(graphics);
        }

        GraphicsHelper.drawImageRegion(graphics, this.game.overlayImage, 0, 55, 24, 11, 12, 306);
        GraphicsHelper.drawImageRegion(graphics, this.game.overlayImage, 0, 11, 24, 11, 204, 306);
    }

    /**
     * The description depends on whether the target's flag is 1. Green attributes are listed only
     * once the gear has its detail data, and the two slot rows sit below three font-height rows
     * reserved for that list.
     */
    private void paintGreenCrystal(Graphics graphics) {
        Role role = GameEngine.getGameData();
        graphics.setColor(2498851);
        graphics.fillRect(0, 0, 240, 320);
        GameScreen.instance.drawTopFrame(graphics, 0);
        GraphicsHelper.drawImageRegion(graphics, this.infoImage, 0, 26, 49, 13, 96, 4);
        GameScreen.instance.drawTiledFrame(graphics, 2, 22, 236, 282);
        graphics.setColor(14923881);

        for(int line = 0; line < 5; ++line) {
            if (line >= 2) {
                graphics.drawLine(24, 65 + line * GraphicsHelper.fontHeight(), 208, 65 + line * GraphicsHelper.fontHeight());
            } else {
                graphics.drawLine(16, 57 + line * GraphicsHelper.fontHeight(), 224, 57 + line * GraphicsHelper.fontHeight());
            }
        }

        int y = 57 + GraphicsHelper.fontHeight();
        graphics.drawRect(16, y + 8, 208, 166);
        String description;
        // The same bag lookup is done again below, so this code expects slot 0 to resolve to a bag
        // item.
        if (role.getBagItem(this.slots[0]).flag == 1) {
            description = "消耗绿水晶，为蓝色装备附加1~3条绿色属性。";
        } else {
            description = "消去所有绿属性并重新生成1~3条绿属性。";
        }

        graphics.setColor(0);
        GraphicsHelper.drawWrappedText(graphics, description, 16, 57 - GraphicsHelper.fontHeight(), 210, 0, 26);
        y += 12;
        Gear equipment = role.getBagItem(this.slots[0]);
        if (equipment.selected) {
            int row = 0;

            for(int attr = 0; attr < equipment.attrCount; ++attr) {
                if (GameData.isGreenAttr(equipment.attrs[attr].kind)) {
                    graphics.setColor(3329330);
                    graphics.drawString(GameData.attrNames[equipment.attrs[attr].kind - 1] + ":" + equipment.attrs[attr].value, 24, y + row++ * GraphicsHelper.fontHeight(), 20);
                }
            }
        }

        // With a 16-pixel font: y = 57 + 16 + 12 = 85, slotY = 85 + 56 = 141, and the touch
        // rectangle starts at 142.
        int slotY = y + (GraphicsHelper.fontHeight() * 3 + 8);
        this.hitX = 25;
        this.hitY = slotY + 1;
        this.hitW = 28;
        this.hitH = 28;
        graphics.setColor(0);

        for(int slot = 0; slot < 2; ++slot) {
            GraphicsHelper.drawImageRegion(graphics, this.frameImage, 128, 0, 28, 28, 24, slotY);
            if (slot == this.selected) {
                GraphicsHelper.drawImageRegion(graphics, this.selectImage, 1, 1, 26, 26, 25, slotY + 1);
            }

            Gear gear = null;
            if (this.slots[slot] >= 0) {
                gear = role.getBagItem(this.slots[slot]);
            }

            if (gear != null) {
                if (gear.icon == null) {
                    if (gear.template == null) {
                        ItemManager itemManager = ItemManager.getInstance();
                        gear.template = itemManager.getItem(gear.itemId);
                    }

                    gear.icon = ImageManager.getInstance().getItemImage(gear.template.defense);
                }

                if (gear.icon != null) {
                    graphics.drawImage(gear.icon, 27, slotY + 3, 20);
                }

                String name;
                if (!gear.selected && gear.isVisible()) {
                    GameEngine.sendBagItemDetail(this.slots[slot]);
                    gear.hidden = true;
                    name = gear.template.iconName;
                } else if (gear.template.level <= 9) {
                    name = "+" + gear.count + gear.template.iconName;
                } else {
                    name = gear.template.iconName;
                }

                graphics.drawString(name, 56, slotY + 28 - GraphicsHelper.fontHeight(), 20);
            } else {
                graphics.setColor(11184810);
                if (slot == 1) {
                    graphics.drawString("添加绿水晶", 56, slotY + 28 - GraphicsHelper.fontHeight(), 20);
                }
            }

            slotY += 32;
        }

        GraphicsHelper.drawImageRegion(graphics, this.infoImage, 0, 78, 74, 13, 16, slotY + 26);
        if (this.state == 1) {
            this.menu.paint(graphics);
        }

        if (this.hasMessage) {
            this.paintMessage(graphics);
        }

        GraphicsHelper.drawImageRegion(graphics, this.game.overlayImage, 0, 132, 24, 11, 12, 306);
        GraphicsHelper.drawImageRegion(graphics, this.game.overlayImage, 0, 11, 24, 11, 204, 306);
    }

    /**
     * Lists every hole of the target gear in 20-pixel rows from y 108, with the scroll row
     * highlighted behind them. The first equipSlotA holes, the next equipSlotB holes and the
     * remaining holes each get their own colour and empty-hole text.
     */
    private void paintInlayDetail(Graphics graphics) {
        graphics.setColor(136, 103, 49);
        graphics.drawRect(48, 64, 144, 192);
        graphics.setColor(16639406);
        graphics.fillRect(49, 65, 143, 191);
        Role role = GameEngine.getGameData();
        Gear gear = role.getBagItem(this.slots[0]);
        int y = 108;
        graphics.setColor(216, 146, 9);
        // The highlight starts one pixel above the row text and is fontHeight + 2 tall, tracking
        // scroll.
        graphics.fillRect(49, 108 + 20 * this.scroll - 1, 143, GraphicsHelper.fontHeight() + 2);
        if (gear != null) {
            if (gear.icon == null) {
                if (gear.template == null) {
                    ItemManager itemManager = ItemManager.getInstance();
                    gear.template = itemManager.getItem(gear.itemId);
                }

                gear.icon = ImageManager.getInstance().getItemImage(gear.template.defense);
            }

            if (gear.icon != null) {
                graphics.drawImage(gear.icon, 54, 70, 20);
            }

            String grade = gear.drawGradeLabel(graphics);
            graphics.drawString(grade + gear.template.iconName, 82, 94 - GraphicsHelper.fontHeight(), 20);

            for(int hole = 0; hole < gear.attrCount; ++hole) {
                if (hole < gear.equipSlotA) {
                    graphics.setColor(65280);
                } else if (hole < gear.equipSlotA + gear.equipSlotB) {
                    graphics.setColor(255);
                } else {
                    graphics.setColor(5592405);
                }

                if (gear.attrs[hole].kind == 0) {
                    if (hole < gear.equipSlotA) {
                        graphics.drawString("可镶嵌祖母绿", 54, y, 20);
                    } else if (hole < gear.equipSlotA + gear.equipSlotB) {
                        graphics.drawString("可镶嵌海蓝宝", 54, y, 20);
                    } else {
                        graphics.drawString("可镶嵌月光石", 54, y, 20);
                    }
                } else {
                    graphics.drawString("已镶嵌：" + GameData.attrNames[gear.attrs[hole].kind - 1] + "+" + gear.attrs[hole].value, 54, y, 20);
                }

                y += 20;
            }
        }
    }

    /**
     * Sizes the box to the grade label plus name plus 38 pixels, or 144 with no gear, and centres
     * it on the 240x320 screen. It also stores boxY for touch tests.
     */
    private void paintTooltip(Graphics graphics) {
        Role role = GameEngine.getGameData();
        Gear gear;
        if ((gear = role.getBagItem(this.slots[0])) != null) {
            this.boxWidth = GraphicsHelper.stringWidth(gear.drawGradeLabel(graphics) + gear.template.iconName) + 38;
        } else {
            this.boxWidth = 144;
        }

        // Room for nine rows: with a 16-pixel font, 9 * 18 + 12 = 174, so the top is (320 - 174)
        // >> 1 = 73.
        int height = 9 * (GraphicsHelper.fontHeight() + 2) + 12;
        int left = 240 - this.boxWidth >> 1;
        int top = 320 - height >> 1;
        graphics.setColor(9397533);
        graphics.drawRect(left, top, this.boxWidth, height);
        graphics.setColor(16639406);
        graphics.fillRect(left + 1, top + 1, this.boxWidth - 1, height - 1);
        if (gear != null) {
            if (gear.icon == null) {
                if (gear.template == null) {
                    ItemManager itemManager = ItemManager.getInstance();
                    gear.template = itemManager.getItem(gear.itemId);
                }

                gear.icon = ImageManager.getInstance().getItemImage(gear.template.defense);
            }

            if (gear.icon != null) {
                graphics.drawImage(gear.icon, left + 6, top + 6, 20);
            }

            String grade = gear.drawGradeLabel(graphics);
            graphics.drawString(grade + gear.template.iconName, left + 32, top + 6, 20);
            int y = top + (GraphicsHelper.fontHeight() + 12);
            this.boxY = y;
            graphics.setColor(14193161);
            graphics.fillRect(left + 1, y + (GraphicsHelper.fontHeight() + 2) * this.scroll, this.boxWidth - 1, GraphicsHelper.fontHeight() + 2);
            // Base attributes are coloured by whether they are green; extra attributes follow in
            // one colour, indexed from row - attrCount.
            int attrTotal = gear.attrCount + (gear.extraAttrs == null ? 0 : gear.extraAttrs.length);

            for(int row = 0; row < attrTotal; ++row) {
                String text;
                if (row < gear.attrCount) {
                    if (GameData.isGreenAttr(gear.attrs[row].kind)) {
                        graphics.setColor(0, 192, 18);
                    } else {
                        graphics.setColor(0, 0, 255);
                    }

                    text = GameData.attrNames[gear.attrs[row].kind - 1] + ":" + gear.attrs[row].value;
                } else {
                    graphics.setColor(9699539);
                    text = GameData.attrNames[gear.extraAttrs[row - gear.attrCount].kind - 1] + ":" + gear.extraAttrs[row - gear.attrCount].value;
                }

                graphics.drawString(text, left + 6, y, 20);
                y += GraphicsHelper.fontHeight() + 2;
            }
        }
    }

    /**
     * Shows the selected attribute and three material slots; the attribute tooltip covers them in
     * state 0, and the picker replaces the message and soft keys in state 2.
     */
    private void paintAttrAdjust(Graphics graphics) {
        Role role = GameEngine.getGameData();
        graphics.setColor(2498851);
        graphics.fillRect(0, 0, 240, 320);
        GameScreen.instance.drawTopFrame(graphics, 0);
        GraphicsHelper.drawImageRegion(graphics, this.infoImage, 0, 39, 49, 13, 96, 4);
        GameScreen.instance.drawTiledFrame(graphics, 2, 22, 236, 282);
        graphics.setColor(14923881);

        for(int line = 0; line < 3; ++line) {
            graphics.drawLine(16, 57 + line * GraphicsHelper.fontHeight(), 224, 57 + line * GraphicsHelper.fontHeight());
        }

        graphics.drawRect(16, 57 + (GraphicsHelper.fontHeight() << 1) + 8, 208, 142);
        String description = "提升装备属性，添加的炼化石数量和品质越高，属性强度提升越明显。";
        graphics.setColor(0);
        GraphicsHelper.drawWrappedText(graphics, description, 16, 57 - GraphicsHelper.fontHeight(), 210, 0, 26);
        // Attribute line position: 57 plus two font heights plus 12; the slot column starts one
        // font height plus 8 below it.
        int y = 57 + ((GraphicsHelper.fontHeight() << 1) + 12);
        if (this.selectedAttr >= 0) {
            Gear equipment = role.getBagItem(this.slots[0]);
            String attrText;
            // The index splits the same way as in the tooltip: below attrCount reads attrs,
            // otherwise extraAttrs at the index minus attrCount.
            if (this.selectedAttr < equipment.attrCount) {
                if (GameData.isGreenAttr(equipment.attrs[this.selectedAttr].kind)) {
                    graphics.setColor(0, 192, 18);
                } else {
                    graphics.setColor(0, 0, 255);
                }

                attrText = GameData.attrNames[equipment.attrs[this.selectedAttr].kind - 1] + "+" + equipment.attrs[this.selectedAttr].value;
            } else {
                graphics.setColor(9699539);
                attrText = GameData.attrNames[equipment.extraAttrs[this.selectedAttr - equipment.attrCount].kind - 1] + "+" + equipment.extraAttrs[this.selectedAttr - equipment.attrCount].value;
            }

            graphics.drawString(attrText, 28, y, 20);
        }

        graphics.setColor(0);
        int slotY = y + (GraphicsHelper.fontHeight() + 8);
        this.hitX = 29;
        this.hitY = slotY + 1;
        this.hitW = 28;
        this.hitH = 28;

        for(int slot = 0; slot < 3; ++slot) {
            GraphicsHelper.drawImageRegion(graphics, this.frameImage, 128, 0, 28, 28, 28, slotY);
            if (slot == this.selected) {
                GraphicsHelper.drawImageRegion(graphics, this.selectImage, 1, 1, 26, 26, 29, slotY + 1);
            }

            Gear gear = null;
            if (this.slots[slot] >= 0) {
                gear = role.getBagItem(this.slots[slot]);
            }

            if (gear != null) {
                if (gear.icon == null) {
                    if (gear.template == null) {
                        ItemManager itemManager = ItemManager.getInstance();
                        gear.template = itemManager.getItem(gear.itemId);
                    }

                    gear.icon = ImageManager.getInstance().getItemImage(gear.template.defense);
                }

                if (gear.icon != null) {
                    graphics.drawImage(gear.icon, 31, slotY + 3, 20);
                }

                if (this.slotCounts[slot] > 1) {
                    GameEngine.drawNumberRight(graphics, 0, 48, slotY, this.slotCounts[slot]);
                }

                // Levels 9 and below show "+count", item 611 shows its level prefix, and
                // everything else shows the bare name.
                String name = gear.template.level <= 9 ? "+" + gear.count + gear.template.iconName : (gear.itemId == 611 ? gear.slot + "级" + gear.template.iconName : gear.template.iconName);
                graphics.drawString(name, 60, slotY + 28 - GraphicsHelper.fontHeight(), 20);
            } else {
                graphics.setColor(11184810);
                if (slot == 1) {
                    graphics.drawString("添加圣水晶", 60, slotY + 28 - GraphicsHelper.fontHeight(), 20);
                } else if (slot == 2) {
                    graphics.drawString("添加炼化石", 60, slotY + 28 - GraphicsHelper.fontHeight(), 20);
                }
            }

            slotY += 32;
        }

        GraphicsHelper.drawImageRegion(graphics, this.infoImage, 0, 78, 74, 13, 16, slotY + 20);
        // The tooltip draws after the slots so it covers them while an attribute is being picked.
        if (this.state == 0) {
            this.paintTooltip(graphics);
        }

        if (this.state == 2) {
            this.menu.paint(graphics);
        } else {
            if (this.hasMessage) {
                this.paintMessage(graphics);
            }

            GraphicsHelper.drawImageRegion(graphics, this.game.overlayImage, 0, 143, 24, 11, 12, 306);
            GraphicsHelper.drawImageRegion(graphics, this.game.overlayImage, 0, 11, 24, 11, 204, 306);
        }
    }

    /**
     * Same layout as the green-crystal routine, but the description is fixed and green attributes
     * are listed only when slot 0 resolves to a detailed bag item.
     */
    private void paintStoneSetup(Graphics graphics) {
        Role role = GameEngine.getGameData();
        graphics.setColor(2498851);
        graphics.fillRect(0, 0, 240, 320);
        GameScreen.instance.drawTopFrame(graphics, 0);
        GraphicsHelper.drawImageRegion(graphics, this.infoImage, 0, 52, 49, 13, 96, 4);
        GameScreen.instance.drawTiledFrame(graphics, 2, 22, 236, 282);
        graphics.setColor(227, 184, 105);

        for(int line = 0; line < 6; ++line) {
            if (line >= 3) {
                graphics.drawLine(24, 65 + line * GraphicsHelper.fontHeight(), 208, 65 + line * GraphicsHelper.fontHeight());
            } else {
                graphics.drawLine(16, 57 + line * GraphicsHelper.fontHeight(), 224, 57 + line * GraphicsHelper.fontHeight());
            }
        }

        int y = 57 + (GraphicsHelper.fontHeight() << 1);
        graphics.drawRect(16, y + 8, 208, 156);
        GraphicsHelper.drawWrappedText(graphics, "为蓝色饰品附加1~3条绿属性或改变绿属性。", 16, 57 - GraphicsHelper.fontHeight(), 210, 0, 26);
        y += 12;
        Gear equipment;
        if ((equipment = role.getBagItem(this.slots[0])) != null) {
            if (equipment.selected) {
                int row = 0;
                graphics.setColor(3329330);

                for(int attr = 0; attr < equipment.attrCount; ++attr) {
                    if (GameData.isGreenAttr(equipment.attrs[attr].kind)) {
                        graphics.drawString(GameData.attrNames[equipment.attrs[attr].kind - 1] + ":" + equipment.attrs[attr].value, 24, y + row++ * GraphicsHelper.fontHeight(), 20);
                    }
                }
            }
        }

        // Slot rows start below three font-height rows reserved for green attributes, and the
        // touch rectangle sits one pixel inside the first frame.
        int slotY = y + (GraphicsHelper.fontHeight() * 3 + 8);
        this.hitX = 25;
        this.hitY = slotY + 1;
        this.hitW = 28;
        this.hitH = 28;
        graphics.setColor(0);

        for(int slot = 0; slot < 2; ++slot) {
            GraphicsHelper.drawImageRegion(graphics, this.frameImage, 128, 0, 28, 28, 24, slotY);
            if (slot == this.selected) {
                GraphicsHelper.drawImageRegion(graphics, this.selectImage, 1, 1, 26, 26, 25, slotY + 1);
            }

            Gear gear = null;
            if (this.slots[slot] >= 0) {
                gear = role.getBagItem(this.slots[slot]);
            }

            if (gear != null) {
                if (gear.icon == null) {
                    if (gear.template == null) {
                        ItemManager itemManager = ItemManager.getInstance();
                        gear.template = itemManager.getItem(gear.itemId);
                    }

                    gear.icon = ImageManager.getInstance().getItemImage(gear.template.defense);
                }

                if (gear.icon != null) {
                    graphics.drawImage(gear.icon, 27, slotY + 3, 20);
                }

                String name;
                if (!gear.selected && gear.isVisible()) {
                    GameEngine.sendBagItemDetail(this.slots[slot]);
                    gear.hidden = true;
                    name = gear.template.iconName;
                } else if (gear.template.level <= 9) {
                    name = "+" + gear.count + gear.template.iconName;
                } else {
                    name = gear.template.iconName;
                }

                graphics.drawString(name, 56, slotY + 28 - GraphicsHelper.fontHeight(), 20);
            } else {
                graphics.setColor(11184810);
                if (slot == 1) {
                    graphics.drawString("添加女娲石", 56, slotY + 28 - GraphicsHelper.fontHeight(), 20);
                }
            }

            slotY += 32;
        }

        GraphicsHelper.drawImageRegion(graphics, this.infoImage, 0, 78, 74, 13, 16, slotY + 10);
        if (this.state == 1) {
            this.menu.paint(graphics);
        }

        if (this.hasMessage) {
            this.paintMessage(graphics);
        }

        GraphicsHelper.drawImageRegion(graphics, this.game.overlayImage, 0, 187, 24, 11, 12, 306);
        GraphicsHelper.drawImageRegion(graphics, this.game.overlayImage, 0, 11, 24, 11, 204, 306);
    }

    /**
     * Slot rows at y 154 and 186 match the fixed touch rows in handleInput. The hole detail covers
     * them in state 0, and the picker draws over them in state 1.
     */
    private void paintInlay(Graphics graphics) {
        Role role = GameEngine.getGameData();
        graphics.setColor(2498851);
        graphics.fillRect(0, 0, 240, 320);
        GameScreen.instance.drawTopFrame(graphics, 0);
        GraphicsHelper.drawImageRegion(graphics, this.infoImage, 0, 52, 49, 13, 96, 4);
        GameScreen.instance.drawTiledFrame(graphics, 2, 22, 236, 282);
        graphics.setColor(227, 184, 105);
        int lineY = 57;

        for(int line = 0; line < 3; ++line) {
            graphics.drawLine(16, lineY, 224, lineY);
            lineY += 26;
        }

        graphics.drawRect(16, 135, 208, 157);
        String description = "可在指定部位镶嵌一颗拆分石。其中蓝色为海蓝宝，绿色为祖母绿，白色为月光石。";
        graphics.setColor(0);
        GraphicsHelper.drawWrappedText(graphics, description, 16, 57 - GraphicsHelper.fontHeight(), 210, 0, 26);
        int slotY = 154;
        graphics.setColor(0);

        for(int slot = 0; slot < 2; ++slot) {
            GraphicsHelper.drawImageRegion(graphics, this.frameImage, 128, 0, 28, 28, 28, slotY);
            if (slot == this.selected) {
                GraphicsHelper.drawImageRegion(graphics, this.selectImage, 1, 1, 26, 26, 29, slotY + 1);
            }

            Gear gear = null;
            String name = "";
            if (this.slots[slot] >= 0) {
                gear = role.getBagItem(this.slots[slot]);
            }

            if (gear != null) {
                if (gear.icon == null) {
                    if (gear.template == null) {
                        ItemManager itemManager = ItemManager.getInstance();
                        gear.template = itemManager.getItem(gear.itemId);
                    }

                    gear.icon = ImageManager.getInstance().getItemImage(gear.template.defense);
                }

                if (gear.icon != null) {
                    graphics.drawImage(gear.icon, 31, slotY + 3, 20);
                }

                // Stones show "+count" when their kind is 22; otherwise the first attribute is
                // shown, coloured green or blue by isGreenAttr.
                if (!gear.selected && gear.isVisible()) {
                    GameEngine.sendBagItemDetail(this.slots[slot]);
                    gear.hidden = true;
                    name = gear.template.iconName;
                } else if (gear.kind == 22) {
                    graphics.setColor(0);
                    name = "+" + gear.count + gear.template.iconName;
                } else if (gear.attrs[0] != null) {
                    if (GameData.isGreenAttr(gear.attrs[0].kind)) {
                        graphics.setColor(0, 192, 18);
                    } else {
                        graphics.setColor(0, 0, 255);
                    }

                    name = GameData.attrNames[gear.attrs[0].kind - 1] + "+" + gear.attrs[0].value;
                }

                graphics.drawString(name, 60, slotY + 28 - GraphicsHelper.fontHeight(), 20);
            }

            slotY += 32;
        }

        if (this.state == 1) {
            this.menu.paint(graphics);
        }

        if (this.state == 0) {
            this.paintInlayDetail(graphics);
        }

        if (this.hasMessage) {
            this.paintMessage(graphics);
        }

        GraphicsHelper.drawImageRegion(graphics, this.game.overlayImage, 0, 187, 24, 11, 12, 306);
        GraphicsHelper.drawImageRegion(graphics, this.game.overlayImage, 0, 11, 24, 11, 204, 306);
    }

    /**
     * Same layout and state handling as paintAttrAdjust, with its own title row, description and
     * soft-key strip.
     */
    private void paintSpiritAdd(Graphics graphics) {
        Role role = GameEngine.getGameData();
        graphics.setColor(2498851);
        graphics.fillRect(0, 0, 240, 320);
        GameScreen.instance.drawTopFrame(graphics, 0);
        GraphicsHelper.drawImageRegion(graphics, this.infoImage, 0, 65, 49, 13, 96, 4);
        GameScreen.instance.drawTiledFrame(graphics, 2, 22, 236, 282);
        graphics.setColor(14923881);

        for(int line = 0; line < 3; ++line) {
            graphics.drawLine(16, 57 + line * GraphicsHelper.fontHeight(), 224, 57 + line * GraphicsHelper.fontHeight());
        }

        graphics.drawRect(16, 57 + (GraphicsHelper.fontHeight() << 1) + 8, 208, 142);
        String description = "添加的炼化石数量和品质越高，属性强度提升越明显。";
        graphics.setColor(0);
        GraphicsHelper.drawWrappedText(graphics, description, 16, 57 - GraphicsHelper.fontHeight(), 210, 0, 26);
        int y = 57 + ((GraphicsHelper.fontHeight() << 1) + 12);
        if (this.selectedAttr >= 0) {
            Gear equipment = role.getBagItem(this.slots[0]);
            String attrText;
            if (this.selectedAttr < equipment.attrCount) {
                if (GameData.isGreenAttr(equipment.attrs[this.selectedAttr].kind)) {
                    graphics.setColor(0, 192, 18);
                } else {
                    graphics.setColor(0, 0, 255);
                }

                attrText = GameData.attrNames[equipment.attrs[this.selectedAttr].kind - 1] + "+" + equipment.attrs[this.selectedAttr].value;
            } else {
                graphics.setColor(9699539);
                attrText = GameData.attrNames[equipment.extraAttrs[this.selectedAttr - equipment.attrCount].kind - 1] + "+" + equipment.extraAttrs[this.selectedAttr - equipment.attrCount].value;
            }

            graphics.drawString(attrText, 28, y, 20);
        }

        graphics.setColor(0);
        int slotY = y + (GraphicsHelper.fontHeight() + 8);
        this.hitX = 29;
        this.hitY = slotY + 1;

        // The touch size is rewritten on each pass, but hitX and hitY are fixed at the first row
        // before the loop.
        for(int slot = 0; slot < 3; ++slot) {
            GraphicsHelper.drawImageRegion(graphics, this.frameImage, 128, 0, 28, 28, 28, slotY);
            this.hitW = 28;
            this.hitH = 28;
            if (slot == this.selected) {
                GraphicsHelper.drawImageRegion(graphics, this.selectImage, 1, 1, 26, 26, 29, slotY + 1);
            }

            Gear gear = null;
            if (this.slots[slot] >= 0) {
                gear = role.getBagItem(this.slots[slot]);
            }

            if (gear != null) {
                if (gear.icon == null) {
                    if (gear.template == null) {
                        ItemManager itemManager = ItemManager.getInstance();
                        gear.template = itemManager.getItem(gear.itemId);
                    }

                    gear.icon = ImageManager.getInstance().getItemImage(gear.template.defense);
                }

                if (gear.icon != null) {
                    graphics.drawImage(gear.icon, 31, slotY + 3, 20);
                }

                if (this.slotCounts[slot] > 1) {
                    GameEngine.drawNumberRight(graphics, 0, 48, slotY, this.slotCounts[slot]);
                }

                String name = gear.template.level <= 9 ? "+" + gear.count + gear.template.iconName : (gear.itemId == 611 ? gear.slot + "级" + gear.template.iconName : gear.template.iconName);
                graphics.drawString(name, 60, slotY + 28 - GraphicsHelper.fontHeight(), 20);
            } else {
                graphics.setColor(11184810);
                if (slot == 1) {
                    graphics.drawString("添加圣水晶", 60, slotY + 28 - GraphicsHelper.fontHeight(), 20);
                } else if (slot == 2) {
                    graphics.drawString("添加炼化石", 60, slotY + 28 - GraphicsHelper.fontHeight(), 20);
                }
            }

            slotY += 32;
        }

        GraphicsHelper.drawImageRegion(graphics, this.infoImage, 0, 78, 74, 13, 16, slotY + 26);
        // As in paintAttrAdjust, the tooltip covers the slots while the attribute is chosen, and
        // the picker suppresses messages and soft keys.
        if (this.state == 0) {
            this.paintTooltip(graphics);
        }

        if (this.state == 2) {
            this.menu.paint(graphics);
        } else {
            if (this.hasMessage) {
                this.paintMessage(graphics);
            }

            GraphicsHelper.drawImageRegion(graphics, this.game.overlayImage, 0, 198, 24, 11, 12, 306);
            GraphicsHelper.drawImageRegion(graphics, this.game.overlayImage, 0, 11, 24, 11, 204, 306);
        }
    }
}
