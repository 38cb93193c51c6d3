/**
 * Pair of coordinates, each narrowed from int to short on construction.
 */
final class Point {
    public short x;
    public short y;
    Point(int x, int y) {
        this.x = (short)x;
        this.y = (short)y;
    }
}
