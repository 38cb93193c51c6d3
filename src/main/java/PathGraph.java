/*
 * Reads a node graph and a small rule table from /res/dat/path.dat, then answers breadth-first
 * reachability queries between node ids. A successful isReachable fills pending with the route,
 * and callers then take it one step at a time through nextNode. For a route A to B to C, nextNode
 * returns B, then C, then 0. The parent links used to rebuild a route are stored on the shared
 * nodes, so each search overwrites the previous one's.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

final class PathGraph {
	private Vector nodes = new Vector();
	private Vector pending = new Vector();

	private CompactRecord[] rules;
	private byte ruleCount;

	public final void load() {
		PathNode v = null;

		byte[] buffer = new byte[2048];
		InputStream fs;
		try {
			fs = getClass().getResourceAsStream("/res/dat/path.dat");
		} catch (Exception e) {
			GraphicsHelper.printLine("open path.dat error!");
			return;
		}
		try {
			fs.read(buffer, 0, 2);
			short count = GraphicsHelper.readShortLE(buffer, 0);
			// All link and rule data after the count is parsed from this single read of up to 2048
			// bytes.
			fs.read(buffer, 0, 2048);
			int pos = 0;
			// Each record holds a little-endian id, a link-count byte and that many little-endian
			// neighbour ids. A neighbour not yet seen is created as a placeholder, and it is
			// reused when its own record appears.
			for (int i = 0; i < count; i++) {
				short idx = GraphicsHelper.readShortLE(buffer, pos);
				pos += 2;
				byte linkCount = buffer[(pos++)];
				if ((v = findNode(idx)) == null) {
					v = new PathNode(this, idx);
					nodes.addElement(v);
				}
				v.linkCount = 0;
				v.links = new PathNode[linkCount];
				for (int j = 0; j < linkCount; j++) {
					short linkIdx = GraphicsHelper.readShortLE(buffer, pos);
					pos += 2;

					PathNode ve;

					if ((ve = findNode(linkIdx)) == null) {
						ve = new PathNode(this, linkIdx);
						nodes.addElement(ve);
					}

					v.links[(v.linkCount++)] = ve;
				}
			}

			// Rules follow the nodes: a count byte, then six bytes each, holding refId (2 bytes),
			// flagA, flagB and value (2 bytes).
			this.ruleCount = buffer[(pos++)];
			this.rules = new CompactRecord[this.ruleCount];
			for (int i = 0; i < this.ruleCount; i++) {
				this.rules[i] = new CompactRecord();
				this.rules[i].refId = GraphicsHelper.readShortLE(buffer, pos);
				pos += 2;
				this.rules[i].flagA = buffer[(pos++)];
				this.rules[i].flagB = buffer[(pos++)];
				this.rules[i].value = GraphicsHelper.readShortLE(buffer, pos);
				pos += 2;
			}

			fs.close();
		} catch (IOException e) {
		}
	}

	/**
	 * Returns the first rule whose refId equals a and whose value equals b, or null when none
	 * matches.
	 */
	public final CompactRecord findRule(int a, int b) {
		for (int i = 0; i < this.ruleCount; i++) {
			if ((this.rules[i].refId == a) && (this.rules[i].value == b)) {
				return this.rules[i];
			}
		}
		return null;
	}

	private PathNode findNode(int idx) {
		for (int i = 0; i < this.nodes.size(); i++) {
			PathNode v;

			if ((v = (PathNode) this.nodes.elementAt(i)).id == idx) {
				return v;
			}
		}

		return null;
	}

	/**
	 * Walks parent links back from the destination, inserting each node at the front. The result
	 * is in source-to-destination order and leaves out the source, whose parent is null.
	 */
	private void buildPath(PathNode v) {
		this.pending.removeAllElements();

		while (v.parent != null) {
			this.pending.insertElementAt(v, 0);
			v = v.parent;
		}
	}

	public final int nextNode() {
		if (this.pending.isEmpty()) {
			return 0;
		}
		PathNode v = (PathNode) this.pending.elementAt(0);
		this.pending.removeElementAt(0);
		return v.id;
	}

	public final boolean isReachable(int src, int dst) {
		Vector visited = new Vector();

		Vector queue = new Vector();

		PathNode vSrc = findNode(src);

		PathNode vDst;
		if ((vSrc != null) && ((vDst = findNode(dst)) != null)) {
			queue.addElement(vSrc);
			// Clearing the source's parent makes buildPath stop there. Other nodes keep parents
			// from earlier searches until this search overwrites them.
			vSrc.parent = null;
			while (!queue.isEmpty()) {
				PathNode v = (PathNode) queue.elementAt(0);
				queue.removeElementAt(0);
				if (v == vDst) {
					buildPath(vDst);
					return true;
				}
				visited.addElement(v);
				for (int i = 0; i < v.linkCount; i++) {
					PathNode neighbor = v.links[i];
					// A node enters the queue at most once, so its first parent lies on a route
					// with the fewest links.
					if ((visited.contains(neighbor))
							|| (queue.contains(neighbor)))
						continue;
					neighbor.parent = v;
					queue.addElement(neighbor);
				}

			}

			return false;
		}
		return false;
	}
}
