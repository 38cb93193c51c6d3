/**
 * Holds a rectangle's left and top as shorts and its width and height as ints.
 */
final class Rect {
    short left;
    short top;
    int width;
    int height;
}
