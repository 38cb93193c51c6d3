/**
 * Mutable holder with no methods, grouping a short reference, two byte flags and a short value.
 */
final class CompactRecord
{
    short refId;
    byte flagA;
    byte flagB;
    short value;
}
