/**
 * A growable list of ChatItem under an id and a name; the array is created with room for 10 on the
 * first add and grows by 10 whenever it fills.
 */
public final class ItemList {

    public int id;
    public String name;
    public ChatItem[] items;
    public int count;
    private int capacity;

    public final void addItem(ChatItem item) {
        if (items == null) {
            count = 0;
            capacity = 10;
            items = new ChatItem[capacity];
        }
        // The 11th add copies ten items into a new array of 20; count always marks the first free
        // slot.
        if (count == capacity) {
            int newCap = capacity + 10;
            ChatItem[] newArr = new ChatItem[newCap];
            capacity = newCap;
            for (int i = 0; i < count; i++) {
                newArr[i] = items[i];
            }
            items = null;
            items = newArr;
        }
        items[count++] = item;
    }

    public final void setIdAndName(int unused, int id, String name) {
        this.id = id;
        this.name = name;
    }
}
