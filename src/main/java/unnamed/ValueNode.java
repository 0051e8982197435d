/*
 * Holds a key with a value that may be any object or text, plus prev and next links for a doubly
 * linked list that callers build with setPrev and setNext.
 */
package unnamed;

public final class ValueNode {

    private String key = null;

    private Object value = null;

    private String text = null;

    private ValueNode prev = null;

    private ValueNode next = null;

    public ValueNode() {
    }

    public ValueNode(String key, String value) {
        this.key = key;
        this.text = value;
        this.value = value;
    }

    public final String getKey() {
        return key;
    }

    public final Object getValue() {
        if (value != null) return value;
        if (text != null) return text;
        return null;
    }

    /**
     * setText keeps text and value equal, while setValue clears the text. getText then falls back
     * to casting the value, which must be a String.
     */
    public final String getText() {
        if (text != null) return text;
        if (value != null) return (String) value;
        return null;
    }

    public final void setText(String text) {
        this.text = text;
        value = text;
    }

    public final void setValue(Object value) {
        this.value = value;
        this.text = null;
    }

    public final ValueNode getPrev() {
        return prev;
    }

    public final void setPrev(ValueNode prev) {
        this.prev = prev;
    }

    public final ValueNode getNext() {
        return next;
    }

    public final void setNext(ValueNode next) {
        this.next = next;
    }

    /**
     * Joins the neighbours to each other but leaves this node's own prev and next unchanged.
     */
    public final void unlink() {
        if (next != null) next.setPrev(prev);
        if (prev != null) prev.setNext(next);
    }

    /**
     * Copies the key and content but no links, so the copy stands alone.
     */
    public final ValueNode copy() {
        ValueNode node = new ValueNode();
        node.key = key;
        if (text != null) node.setText(text); else node.setValue(value);
        return node;
    }
}
