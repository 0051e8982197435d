/*
 * Parses delimited text into a chain of DelimitedNode records linked through getParent. One
 * delimiter character gives a value per field; with two, the first separates rows and the second
 * splits each row into name and value. select chains every node whose value contains the text, and
 * load joins a chain back into delimited text.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DelimitedNodeTest {

    private static DelimitedNode saved(String delimiter, String text) {
        DelimitedNode node = new DelimitedNode();
        node.setDelimiter(delimiter);
        assertTrue(node.save("string", text.getBytes()));
        return node;
    }

    @Test
    public void splitsRowsAndIdValuePairs() {
        // The trailing newline does not end up in the last value, "8".
        DelimitedNode rows = saved(",", "3,5,8\n");
        assertEquals("3", rows.getValue());
        assertEquals("5", rows.getParent().getValue());
        assertEquals("8", rows.getParent().getParent().getValue());
        assertNull(rows.getParent().getParent().getParent());

        DelimitedNode pairs = saved(";=", "a=1;b=2");
        assertEquals("a", pairs.getName());
        assertEquals("1", pairs.getValue());
        assertEquals("b", pairs.getParent().getName());
        assertEquals("2", pairs.getParent().getValue());

        DelimitedNode pair = saved(";=", "k=v");
        assertEquals("k", pair.getName());
        assertEquals("v", pair.getValue());
        assertNull(pair.getParent());

        // A row without "=" becomes a value with no name.
        DelimitedNode mixed = saved(";=", "a=1;b;c=3"); // a row without the sub-delimiter
        assertEquals("b", mixed.getParent().getValue());
        assertEquals("c", mixed.getParent().getParent().getName());
        assertEquals("3", mixed.getParent().getParent().getValue());
    }

    @Test
    public void selectChainsEveryMatch() {
        // "ab" matches the values ab and abc but not b, and the matches are returned as their own
        // chain; no match gives null.
        TreeNode found = saved(",", "ab,c,abc,b").select("ab");
        assertEquals("ab", found.getValue());
        assertEquals("abc", found.getParent().getValue());
        assertNull(found.getParent().getParent());
        assertNull(saved(",", "a,c").select("b"));
    }

    @Test
    public void loadJoinsTheChain() {
        // FavouritesService appends an ID to the saved schedule, then stores load()
        DelimitedNode schedule = saved(",", "3,5");
        DelimitedNode added = new DelimitedNode();
        added.store("8");
        // A node added as the last link's parent is written after it, joined with the same
        // delimiter.
        schedule.getParent().setParent(added);
        assertEquals("3,5,8", new String(schedule.load("string")));

        assertEquals("a=1;b=2", new String(saved(";=", "a=1;b=2").load("string")));
    }
}
