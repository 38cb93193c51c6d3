/**
 * Publicly writable slot holding a byte id and type, a short count, and a Gear and a Pet
 * reference.
 */
final class TradeSlot
{
    public byte slotId;
    public byte type;
    public short count;
    public Gear item;
    public Pet pet;
}
