// 地图上的特效格
final class Cell {
    byte effectId;
    byte tileX;
    byte tileY;
    Animation2 animation;

    /**
     * Every field starts at zero or null; the constructor stores nothing.
     */
    Cell(TileMap map) {}
}
