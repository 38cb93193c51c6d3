/**
 * Plain holder of an item's short level, name and description.
 */
final class ItemInfo {
    short level;
    String name;
    String description;
}
