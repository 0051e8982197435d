/*
 * Abstract node with a name, a value and two links, plus abstract lookup, storage and persistence
 * hooks for subclasses. The page count and index start at 1, and no method in this class changes
 * them.
 */
package unnamed;

/**
 * A node in a singly linked chain with back links; parent is the following node, next the previous
 * one.
 */
public abstract class TreeNode {

	protected String name = null;
	protected String value = null;

	private TreeNode parent = null;
	private TreeNode next = null;

	private int pageCount = 1;
	private int pageIndex = 1;

	public final String getName() {
		return this.name;
	}

	public final void setName(String name) {
		this.name = name;
	}

	public abstract Object getValue();

	public abstract Object lookup(String delimited);

	public abstract void store(Object value);

	/**
	 * By default the key is ignored and this node is returned.
	 */
	public TreeNode select(String key) {
		return this;
	}

	public final TreeNode getParent() {
		return this.parent;
	}

	public final void setParent(TreeNode parent) {
		this.parent = parent;
	}

	public final TreeNode getNext() {
		return this.next;
	}

	public final void setNext(TreeNode next) {
		this.next = next;
	}

	/**
	 * Joins the neighbours around this node. This node keeps its own parent and next references.
	 */
	public final void unlink() {

		if (this.next != null) {
			this.next.parent = this.parent;
		}

		if (this.parent != null) {
			this.parent.next = this.next;
		}
	}

	public int getPageCount() {
		return this.pageCount;
	}

	public int getPageIndex() {
		return this.pageIndex;
	}

	public abstract boolean save(String id, byte[] data);

	public abstract byte[] load(String id);

	public abstract String getId();
}
