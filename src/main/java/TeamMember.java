/**
 * Plain data record with no behaviour; every field starts at zero or null.
 */
final class TeamMember {
    public int id;
    public String name;
    public byte element;
    public byte level;
    public byte status;
}
