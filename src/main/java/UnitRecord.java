/**
 * Plain record of a unit's code, level, attack, defense, lock flag, icon and text; both
 * constructors start it disabled.
 */
public final class UnitRecord {
    public short code;
    public byte level;
    public short attack;
    public short defense;
    public boolean locked;
    public String iconName;
    public String description;
    public boolean enabled;

    public UnitRecord() {
        enabled = false;
    }

    public UnitRecord(int code) {
        this.code = (short) code;
        enabled = false;
    }
}
