final class PathNode {
	int id; // 节点编号
	PathNode[] links; // 邻居节点数组
	int linkCount; // 邻居数量
	PathNode parent; // BFS父节点（路径重构用）

	PathNode(PathGraph graph, int id) {
		this.id = id;
	}
}
