/**
 * Pairs a tree's root node with a flat array of its nodes.
 */
final class NodeTable {
    TreeNode root;         // 树的根结点
    TreeNode[] entries;    // 结点表

    NodeTable(TreeLoader loader) {}
}
