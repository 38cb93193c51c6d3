/**
 * Holds one attribute pair, a byte kind and a short value, which Gear fills in after constructing
 * it.
 */
final class AttrEntry {
    public byte kind;
    public short value;

    AttrEntry(Gear owner) {}
}
