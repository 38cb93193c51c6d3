/**
 * Holds five public fields, one String and four ints, with no behaviour; callers set and read them
 * directly.
 */
final class PlayerEntry {
    public int id;
    public String name;
    public int status;
    public int value;
    public int kind;
}
