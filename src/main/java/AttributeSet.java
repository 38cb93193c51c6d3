/**
 * Holds two ids, five base values and five growth values, all stored as shorts, plus an active
 * flag. Values are read and written by a 1-based index from 1 to 5. totalGrowth reports how far
 * the growth values sit above the base values, added over all five slots.
 */
final class AttributeSet {

    private short primaryId; // id 主
    private short secondaryId; // id 次
    private short[] baseValues; // base value
    private short[] growthValues; // grow value
    private boolean active;  // 是否启用

    public AttributeSet(int id) {
        baseValues = new short[5];
        growthValues = new short[5];
        primaryId = (short) id;
    }

    public final void setSecondaryId(int id) {
        secondaryId = (short) id;
    }

    /**
     * Only exactly 1 turns the flag on; 0, 2 or -1 all leave it false.
     */
    public final void setActive(int active) {
        if (active == 1) {
            this.active = true;
        } else {
            this.active = false;
        }
    }

    public final boolean isActive() {
        return active;
    }

    public final int getPrimaryId() {
        return (int) primaryId;
    }

    public final int getSecondaryId() {
        return (int) secondaryId;
    }

    /**
     * Index 1 maps to slot 0, so index 0 or 6 throws ArrayIndexOutOfBoundsException; the value is
     * truncated to a short, so 40000 is stored as -25536.
     */
    public final void setBaseValue(int index, int value) {
        baseValues[index - 1] = (short) value;
    }

    public final void setGrowthValue(int index, int value) {
        growthValues[index - 1] = (short) value;
    }

    public final int getGrowthValue(int index) {
        return (int) growthValues[index - 1];
    }

    /**
     * Slots where growth is below base subtract from the sum; base {10,0,0,0,0} with growth
     * {15,0,0,0,0} gives 5.
     */
    public final int totalGrowth() {
        int sum = 0;
        for (int i = 0; i < 5; i++) {
            sum += growthValues[i] - baseValues[i];
        }
        return sum;
    }

    public final int getBaseValue(int index) {
        return (int) baseValues[index - 1];
    }
}
