/*
 * Holds one text value in a tree node and turns delimited byte text into a chain of such nodes and
 * back again. save splits the text into rows, fills this node from the first row and links each
 * further row as a new node through setParent, so the chain is walked with getParent. load walks
 * that same chain to rebuild the text. The delimiters set by setDelimiter drive both directions,
 * so they must be set before save and left unchanged for load to mirror it.
 */
package unnamed;

public final class DelimitedNode extends TreeNode {

    private String text;

    private String delimiter;

    private String subDelimiter;

    public DelimitedNode() {
        text = null;
        delimiter = null;
        subDelimiter = null;
    }

    private DelimitedNode(String id) {
        text = null;
        delimiter = null;
        subDelimiter = null;
        setName(id);
    }

    public DelimitedNode(String id, String value) {
        text = null;
        delimiter = null;
        subDelimiter = null;
        setName(id);
        store(value);
    }

    public final Object getValue() {
        return text;
    }

    public final Object lookup(String id) {
        if (id.equals("/id")) return name;
        return text;
    }

    public final void store(Object value) {
        if (value instanceof String) text = (String) value;
    }

    /**
     * A string of two or more characters splits into a one-character row delimiter and a
     * one-character sub-delimiter, so ;= gives ; and =, and any further characters are dropped. A
     * shorter string or null becomes the row delimiter and leaves the sub-delimiter as it was.
     */
    public final void setDelimiter(String delimiter) {
        if (delimiter != null && delimiter.length() > 1) {
            this.delimiter = new StringBuffer().append(delimiter.charAt(0)).append("").toString();
            subDelimiter = new StringBuffer().append(delimiter.charAt(1)).append("").toString();
        } else this.delimiter = delimiter;
    }

    public final String getId() {
        return "string";
    }

    /**
     * Returns false only for null or empty input. Text with the sub-delimiter but no row delimiter
     * sets only this node's name and value, and text with neither becomes the value. With ;= as
     * delimiters, a=1;b=2 names this node a with value 1 and links one new node b with value 2.
     */
    public final boolean save(String id, byte[] value) {
        if (value == null || value.length == 0) return false;
        String str = new String(value);
        str = str.trim();
        if (delimiter != null && str.indexOf(delimiter) != -1) {
            String[] rows = StringUtil.split(str, delimiter);
            DelimitedNode prevNode = null;
            for (int i = 0; i < rows.length; ++i) {
                if (rows[i] != null) {
                    String rowValue = rows[i];
                    // A row without the sub-delimiter gets an id made of this node's name at that
                    // moment plus the row index.
                    String rowId = new StringBuffer().append(getName()).append(Integer.toString(i)).toString();
                    // The id/value split applies only to a row that holds the sub-delimiter.
                    if (subDelimiter != null && rows[i].indexOf(subDelimiter) != -1) {
                        String[] vals;
                        rowId = (vals = StringUtil.split(rows[i], subDelimiter))[0];
                        rowValue = vals[1];
                    }
                    if (i == 0) {
                        setName(rowId);
                        store(rowValue);
                    } else {
                        DelimitedNode node = new DelimitedNode(rowId, rowValue);
                        if (prevNode == null) {
                            setParent(node);
                            prevNode = node;
                        } else {
                            prevNode.setParent(node);
                            prevNode = node;
                        }
                    }
                }
            }
        } else if (subDelimiter != null && str.indexOf(subDelimiter) != -1) {
            String[] vals = StringUtil.split(str, subDelimiter);
            setName(vals[0]);
            store(vals[1]);
        } else store(str);
        return true;
    }

    /**
     * Without a row delimiter, a newline is added to the stored text itself when it has none. With
     * one, this node's text and that of each node up the getParent chain are trimmed and joined by
     * the delimiter, each prefixed by name and sub-delimiter when one is set, so a=1;b=2 loads
     * back unchanged. Every node on the chain must be a DelimitedNode or the cast fails.
     */
    public final byte[] load(String id) {
        if (text == null) return null;
        if (delimiter == null) {
            if (text != null) {
                if (text.indexOf(10) == -1) text = new StringBuffer().append(text).append('\n').toString();
                return text.getBytes();
            } else return null;
        } else {
            StringBuffer buf = new StringBuffer();
            if (subDelimiter != null) {
                buf.append(getName());
                buf.append(subDelimiter);
            }
            buf.append(text.trim());
            for (TreeNode owner = getParent(); owner != null; owner = owner.getParent()) {
                buf.append(delimiter);
                if (subDelimiter != null) {
                    buf.append(owner.getName());
                    buf.append(subDelimiter);
                }
                buf.append(((DelimitedNode) owner).text.trim());
            }
            return buf.toString().getBytes();
        }
    }

    public final void dump() {
        System.out.println("------------------------------------------");
        for (TreeNode owner = this; owner != null; owner = owner.getParent()) System.out.println(new StringBuffer().append("value: ").append(owner.getValue()).append(", id: ").append(owner.getName()).toString());
        System.out.println("------------------------------------------");
    }

    /**
     * Copies only the name and text, leaving this node's delimiters and links as they were.
     */
    public final void copyFrom(DelimitedNode node) {
        name = node.name;
        text = node.text;
    }

    public final TreeNode select(String token) {
        DelimitedNode firstNode = null;
        DelimitedNode lastNode = null;
        // Collects nodes whose value contains the token, from this node along getParent as save
        // links them, into new nodes and returns the first match, or null when none match.
        for (TreeNode node = this; node != null; node = node.getParent()) {
            if (node.getValue() != null && ((String) node.getValue()).indexOf(token) >= 0) {
                DelimitedNode newNode = new DelimitedNode(node.name, (String) node.getValue());
                // The first copy heads the result. Each later copy becomes the getParent of the
                // copy before it, with setNext pointing back, so the copies keep the source order
                // and can be walked both ways.
                if (firstNode == null) firstNode = newNode; else if (lastNode == null) {
                    lastNode = newNode;
                    firstNode.setParent(newNode);
                    newNode.setNext(firstNode);
                } else {
                    newNode.setNext(lastNode);
                    lastNode.setParent(newNode);
                    lastNode = newNode;
                }
            }
        }
        return firstNode;
    }
}
