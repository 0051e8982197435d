package unnamed;

/**
 * Linked list where tail is the newest node and getNext walks back toward head, the oldest.
 */
public final class ParamList {
	private ValueNode head = null;
	private ValueNode tail = null;

	public ParamList() {
	}

	/**
	 * Return the first matching node without removing it from the list.
	 * Otherwise, return null.
	 */
	public final ValueNode findParam(String key) {
        // The search starts at the newest param, so a later duplicate key hides an earlier one.
        ValueNode node = this.tail;
        ValueNode tmp;

		while (node != null) {

            tmp = node;
            node = tmp.getNext();

			if (tmp.getKey().equalsIgnoreCase(key)) {
                return tmp;
            }
			
		}

		return null;
	}

	/**
	 * Add a parameter to the end of the list.
	 */
	public final void addParam(ValueNode param) {
        ValueNode last = this.tail;
		if (last != null) {
			// The new node becomes the tail, and its next points back to the old tail.
			last.setPrev(param);
            param.setNext(last);
            this.tail = param;
        }
        else {
            this.tail = param;
            this.head = param;
        }
	}

	/**
	 * Remove the specified parameter from the list.
	 */
	public final void removeParam(ValueNode param) {
		if (param == null) {
			return;
		}

		if (this.tail == param) {
			this.tail = param.getNext();
		}
		if (this.head == param) {
			this.head = param.getPrev();
		}
		param.unlink();
	}

	/**
	 * Remove all params from the list.
	 */
	public final void clear() {
        ValueNode node = this.tail;

        // Reads the next node after unlink; if unlink clears the links, the loop stops after one
        // node, but head and tail are reset anyway.
        while( node != null ) {
			node.unlink();
			node = node.getNext();
		}

		this.head = null;
		this.tail = null;
	}

	public final ValueNode getHead() {
		return this.head;
	}

	public final ValueNode getTail() {
		return this.tail;
	}

	public final ParamList copy() {
		ParamList result = new ParamList();
        // Walking from tail and adding each node reverses the order, so the newest param in the
        // copy is the original's oldest.
        ValueNode node = this.tail;
        ValueNode tmp;
		while( node != null ) {
			tmp = node;
			node = tmp.getNext();
			result.addParam(tmp.copy());
		}
		return result;
	}

}
