// 寻路图的结点：一个可通行的格子及其相邻格
final class TreeNode2 {
    int x;
    int y;
    int depth;
    TreeNode2 parent;
    /**
     * Room for four children; addChild appends in order, so a fifth call throws.
     */
    TreeNode2[] children = new TreeNode2[4];
    int childCount;

    TreeNode2(TileMap map, int x, int y) {
        this.x = x;
        this.y = y;
    }

    final void addChild(TreeNode2 child) {
        this.children[this.childCount++] = child;
    }
}
