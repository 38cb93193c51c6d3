/**
 * Mutable holder pairing a text string with a short code and two byte fields.
 */
final class NamedRecord
{
    String text;
    short code;
    byte kind;
    byte level;
}
