/**
 * Mutable holder of four short position and size fields plus a text label.
 */
final class LabelledRecord
{
    short left;
    short top;
    short width;
    short height;
    String label;
}
