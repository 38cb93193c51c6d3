/**
 * Mutable map node: a numeric id, coordinates, a type byte, a sprite and a track.
 */
final class MapNode {
    public int id;
    public int x;
    public int y;
    public byte type;
    public Gear sprite;
    public Pet track;
    MapNode(int id) {
        this.id = id;
    }
}
