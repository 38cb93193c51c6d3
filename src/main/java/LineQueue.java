/**
 * Holds up to the 50 most recently added ItemList entries in arrival order; when full, add drops
 * the oldest by shifting every entry down one slot and stores the new one last.
 */
public final class LineQueue {

    public ItemList[] items;
    private int count;
    private boolean flag;

    public LineQueue() {
        this.count = 0;
        this.items = new ItemList[50];
    }

    public final boolean getFlag() {
        return this.flag;
    }

    public final void setFlag(boolean arg) {
        this.flag = arg;
    }

    public final int getCount() {
        return this.count;
    }

    public final void add(ItemList arg) {
        // At capacity the count stays at 50, so index 0 always holds the oldest entry.
        if (this.count == 50) {
            this.items[0] = null;
            for (int i = 0; i < 49; ++i) {
                this.items[i] = this.items[i + 1];
            }
            this.items[49] = null;
            this.items[49] = arg;
        } else {
            this.items[this.count] = arg;
            this.count++;
        }
    }
}
