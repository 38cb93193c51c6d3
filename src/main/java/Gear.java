/*
 * Keeps the state of one item instance: id, counts, flag bytes, equipment slot indexes, grade and
 * two lists of AttrEntry attributes. The main list is a fixed array of nine slots, appended to by
 * addAttr and emptied by clearAttrs. The second list is created on demand by setExtraAttr and is
 * also dropped by clearAttrs. isUsable looks up the shared item template from ItemManager on first
 * use and caches it in template. drawGradeLabel sets a Graphics colour and returns the label text
 * for the current grade.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Gear {
    public byte kind;
    public short itemId;
    public short slot;
    public short count;
    public byte flag;
    public byte flags;
    public int stackCount;
    public byte bindState;
    public short durability;
    public AttrEntry[] attrs;
    public byte attrCount;
    public AttrEntry[] extraAttrs;
    public int timeLeft;
    public short bonusA;
    public short bonusB;
    public short bonusC;
    public short bonusD;
    public short bonusE;
    public byte stateCode;
    public UnitRecord template;
    public boolean locked;
    public Image icon;
    public boolean selected;
    public boolean hidden;
    public byte equipSlotA;
    public byte equipSlotB;
    public byte equipSlotC;
    public byte rank;
    public byte grade;
    public String name;

    /**
     * Equipment slots start at -1, and attrs has room for nine entries, so no more than nine
     * addAttr calls can follow each clearAttrs.
     */
    public Gear(int itemId) {
        this.attrs = new AttrEntry[9];
        this.equipSlotA = -1;
        this.equipSlotB = -1;
        this.equipSlotC = -1;
        this.itemId = (short) itemId;
        this.selected = false;
        this.hidden = false;
    }

    public final boolean isSelected() {
        return this.selected;
    }

    /**
     * isUsable also uses these two ids to reject items whose template level is 19.
     */
    public final boolean isSpecial() {
        return this.itemId == 1804 || this.itemId == 1822;
    }

    public final boolean isVisible() {
        return !this.hidden;
    }

    /**
     * Only slots below attrCount can be filled, so nulling them and resetting the count leaves the
     * array empty for the next addAttr.
     */
    public final void clearAttrs() {
        for (int i = 0; i < this.attrCount; i++) {
            this.attrs[i] = null;
        }
        this.attrCount = 0;
        for (int j = 0; j < 2; j++) {
            if (this.extraAttrs != null) {
                this.extraAttrs[j] = null;
            }
        }
        // Dropping the array makes the next setExtraAttr allocate a new one with the size it is
        // given.
        this.extraAttrs = null;
    }

    /**
     * Appends at position attrCount and then advances it. The casts narrow the inputs, so a value
     * of 40000 is stored as -25536.
     */
    public final void addAttr(int kind, int value) {
        this.attrs[this.attrCount] = new AttrEntry(this);
        this.attrs[this.attrCount].kind = (byte) kind;
        this.attrs[this.attrCount].value = (short) value;
        this.attrCount++;
    }

    /**
     * size is only used when no array exists yet; later calls keep the existing length, so index
     * must fit the first size given.
     */
    public final void setExtraAttr(int size, int index, int kind, int value) {
        if (this.extraAttrs == null) {
            this.extraAttrs = new AttrEntry[size];
        }
        this.extraAttrs[index] = new AttrEntry(this);
        this.extraAttrs[index].kind = (byte) kind;
        this.extraAttrs[index].value = (short) value;
    }

    public final int getId() {
        return this.itemId;
    }

    /**
     * The template is fetched once, on the first call, and reused after that. Template levels 13,
     * 14 and 16 are always usable, and any level not checked here is not. At level 19 a fixed set
     * of ids is rejected and every other id is accepted: for example, 1805 returns false and 1806
     * returns true.
     */
    public final boolean isUsable() {
        if (this.template == null) {
            this.template = ItemManager.getInstance().getItem(this.itemId);
        }
        if (this.template.level == 14 || this.template.level == 16) {
            return true;
        }
        if (this.template.level == 13) {
            return true;
        }
        if (this.template.level == 19) {
            if (this.isSpecial() || this.itemId == 1805 || this.itemId == 1809 || this.itemId == 1815) {
                return false;
            }
            if (this.itemId == 1822 || this.itemId == 1823 || this.itemId == 1824 || this.itemId == 1825) {
                return false;
            }
            if (this.itemId == 1827 || this.itemId == 1828 || this.itemId == 1829) {
                return false;
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Both isBound and isLocked test bit 0 of flags, not the separate locked field.
     */
    public final boolean isBound() {
        return (this.flags & 0x1) == 0x1;
    }

    public final boolean isLocked() {
        return (this.flags & 0x1) == 0x1;
    }

    /**
     * Changes the colour of g as a side effect, so text drawn with g afterwards uses the grade
     * colour. Grades 1–2 use colors[1], 3–4 use colors[2], 5–6 use colors[3] and 7–8 use
     * colors[4]. Grade 0 uses colors[0] and returns an empty label. Any other grade sets colour 0
     * and also returns an empty label.
     */
    public final String drawGradeLabel(Graphics g) {
        switch (this.grade) {
            case 0: {
                g.setColor(GameData.colors[0]);
                return "";
            }
            case 1: {
                g.setColor(GameData.colors[1]);
                return "\u666e\u901a\u7684";
            }
            case 2: {
                g.setColor(GameData.colors[1]);
                return "\u5b9e\u7528\u7684";
            }
            case 3: {
                g.setColor(GameData.colors[2]);
                return "\u7cbe\u5236\u7684";
            }
            case 4: {
                g.setColor(GameData.colors[2]);
                return "\u65e0\u6687\u7684";
            }
            case 5: {
                g.setColor(GameData.colors[3]);
                return "\u7cbe\u7ec3\u7684";
            }
            case 6: {
                g.setColor(GameData.colors[3]);
                return "\u7a00\u6709\u7684";
            }
            case 7: {
                g.setColor(GameData.colors[4]);
                return "\u5b8c\u7f8e\u7684";
            }
            case 8: {
                g.setColor(GameData.colors[4]);
                return "\u9876\u7ea7\u7684";
            }
            // Catches grades outside 0–8, including negative byte values.
            default: {
                g.setColor(0);
                return "";
            }
        }
    }
}
