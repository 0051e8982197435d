/*
 * Tree node holding a single String: store ignores other objects, and lookup returns that value
 * for any key.
 */
package unnamed;

public final class ObjectValue extends TreeNode {
    private Object object = null;

    public final Object getValue() {
        return this.object;
    }

    public final Object lookup(String s) {
        return this.object;
    }

    /**
     * A non-String argument leaves the held value unchanged.
     */
    public final void store(Object o) {

        if (o instanceof String) {
            this.object = o;
        }
    }

    /**
     * An answer is kept as its text; load always returns null.
     */
    public final boolean save(String s, byte[] buf) {

        store(new String(buf));
        return true;
    }

    public final byte[] load(String s) {
        return null;
    }

    public final String getId() {
        return "object";
    }
}
