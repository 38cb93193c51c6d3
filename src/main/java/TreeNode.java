/**
 * A tree node carrying display text, an effect, grading bytes and children.
 */
final class TreeNode {
    int id;
    String name;
    String description;
    Avatar effect;
    byte quality;          // 品质
    byte level;            // 档次
    TreeNode[] children;   // 子结点

    TreeNode(TreeLoader loader) {}
}
