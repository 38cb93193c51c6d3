/**
 * Field-only holder with no methods; all fields are package-private and start at Java defaults
 * (null or zero).
 */
final class SpriteData {

    byte[] pixelData;
    byte[] timing;
    byte[] maskData;
    byte[] paletteData;
    int[] offsets;
    int[] xCoords;
    int[] yCoords;
    byte frameCount;
    byte height;
    short width;
    byte layer;
    byte mode;
    byte originX;
    byte originY;
    String name;
    int size;
    byte kind;
    BattleUnit[] nodes;

}
