package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class XmlDataItemTest {

    private static final String EVENTS = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<events>\n"
            + " <event id=\"e1\" venue=\"Main\"><title>Opening</title></event>\n"
            + " <note text=\"skipped\"/>\n"
            + " <event id=\"e2\" venue=\"Tent\"><title>Late Show</title></event>\n"
            + " <event id=\"e3\" venue=\"Main\"><title>Encore</title></event>\n"
            + "</events>";

    /** Parses EVENTS keeping only event elements, as a data item of type "xml" with tags does. */
    private static XmlDataItem events() {
        XmlDataItem item = new XmlDataItem();
        item.setIncludeTags("event");
        assertTrue(item.save("http", EVENTS.getBytes()));
        return item;
    }

    @Test
    public void parsesIncludedElementsIntoLinkedItems() {
        XmlDataItem first = events();
        TreeNode second = first.getParent();
        TreeNode third = second.getParent();

        assertEquals("e1", first.getName());
        assertEquals("Main", first.lookup("venue"));
        assertEquals("Opening", first.lookup("title"));
        assertEquals("e2", second.getName());
        assertEquals("Late Show", second.lookup("title"));
        assertEquals("Encore", third.lookup("title"));
        assertNull(third.getParent());
        assertSame(second, third.getNext());
        assertSame(first, second.getNext());
    }

    @Test
    public void selectsMatchingItems() {
        XmlDataItem first = events();

        TreeNode main = first.select("event[venue=Main]");
        assertEquals("Opening", main.lookup("title"));
        assertEquals("Encore", main.getParent().lookup("title"));
        assertNull(main.getParent().getParent());
        TreeNode fromLast = first.getParent().getParent().select("event[venue=Main]");
        assertEquals("Encore", fromLast.lookup("title"));
        assertEquals("Opening", fromLast.getParent().lookup("title"));

        assertEquals("Late Show", first.select("[e2]").lookup("title"));
        assertNull(first.select("event[venue=Beach]"));

        assertEquals("e2", first.lookup("[venue=Tent]/id"));
        assertEquals("e1", first.lookup("[price=5]/id")); // no item has a price: this item
    }

    @Test
    public void loadsItemsAsXmlThatParsesBack() {
        // the mini-app index: items built as MiniApp does, chained as BeMobile.addMiniAppIndex does
        XmlDataItem a = new XmlDataItem("http://x/a.adf");
        a.appendChild(new DelimitedNode("adfUrl", "http://x/a.adf"));
        a.appendChild(new DelimitedNode("name", "Alpha"));
        a.appendChild(new DelimitedNode("desc", "<b> & \"c\""));
        XmlDataItem b = new XmlDataItem("http://x/b.adf");
        b.appendChild(new DelimitedNode("adfUrl", "http://x/b.adf"));
        b.appendChild(new DelimitedNode("name", "Beta"));
        a.setParent(b);
        b.setNext(a);

        String xml = new String(a.load(null));
        assertTrue(xml, xml.contains(" desc=\"&lt;b&gt; &amp; &quot;c&quot;\" "));
        XmlDataItem index = new XmlDataItem();
        assertTrue(index.save(null, a.load(null)));
        assertEquals("<b> & \"c\"", index.lookup("desc"));

        assertEquals("http://x/a.adf", index.lookup("/adfUrl"));
        assertEquals("Alpha", index.lookup("name"));
        assertEquals("http://x/b.adf", index.getParent().lookup("/adfUrl"));
        assertEquals("Beta", index.getParent().lookup("name"));
        assertNull(index.getParent().getParent());
    }
}
