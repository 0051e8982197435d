/*
 * Turns listings XML into chains of DataItem records linked through getParent, and checks them
 * against the SpoonfedService local stores. Before any test, the class feeds the listings to the
 * service once, so that its event and venue stores hold e1, e2, v1 and v2. The tests then parse
 * XML, round-trip the binary form, read a record written by serializeItem, filter by type, and
 * search the stores by field. Lookups cover plain fields, @ attributes, $ members and the page
 * counters. Because store order is unspecified, results are compared as sorted sets of ids.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Arrays;
import java.util.TreeSet;

import org.junit.BeforeClass;
import org.junit.Test;

/** Listings XML into DataItem records and back, and SpoonfedService's local store and search. */
public class DataItemTest {

    /**
     * Two events and two venues: e1 has member venue v1 and e2 has v2, and both item lists claim 3
     * pages at index 2.
     */
    private static final String LISTINGS = "<root>"
            + "<items type=\"event\" numberofpages=\"3\" pageindex=\"2\">"
            + "<item id=\"e1\" name=\"Opening Night\"><desc>First show</desc><date>2024-07-01</date>"
            + "<time>19:00</time><keywords>rock, live</keywords><attrs><attr name=\"price\" value=\"10\"/></attrs>"
            + "<members type=\"venue\"><member id=\"v1\"/></members></item>"
            + "<item id=\"e2\" name=\"Jazz Brunch\"><desc>Late</desc><date>2024-07-02</date><time>11:00</time>"
            + "<keywords>jazz</keywords><attrs><attr name=\"price\" value=\"5\"/></attrs>"
            + "<members type=\"venue\"><member id=\"v2\"/></members></item></items>"
            + "<items type=\"venue\" numberofpages=\"3\" pageindex=\"2\">"
            + "<item id=\"v1\" name=\"Main Stage\"/><item id=\"v2\" name=\"Tent\"/></items></root>";

    @BeforeClass
    public static void storeListings() throws Exception {
        Emulator.start();
        Recorder loaded = new Recorder();
        // Every later search and member lookup depends on this single store of the listings into
        // the service's local stores.
        new SpoonfedService(loaded).onData(LISTINGS.getBytes());
        assertEquals("Data loaded!", loaded.text());
    }

    /** The ids of the items of type event along the chain, sorted (RMS order is unspecified). */
    private static String events(DataItem first) {
        // A TreeSet sorts the ids and drops repeats, so the result does not depend on chain order.
        TreeSet<String> ids = new TreeSet<>();
        for (TreeNode n = first; n != null; n = n.getParent()) {
            if ("event".equals(n.lookup("type"))) {
                ids.add(n.getName());
            }
        }
        return String.join(" ", ids);
    }

    @Test
    public void readsXmlIntoRecordsAndBinaryBack() throws Exception {
        DataItem xml = new DataItem();
        // Parsed XML becomes one chain across both item lists, visited here in the order e1 v1 v2
        // e2.
        assertTrue(xml.save("http", LISTINGS.getBytes()));
        StringBuffer chain = new StringBuffer();
        for (TreeNode n = xml; n != null; n = n.getParent()) {
            chain.append(n.getName()).append(' ');
        }
        assertEquals("e1 v1 v2 e2", chain.toString().trim());

        DataItem copy = new DataItem();
        // load(null) yields the binary form, and saving it again under "appStore" must give the
        // same lookups as the XML.
        assertTrue(copy.save("appStore", xml.load(null)));
        for (DataItem item : new DataItem[] {xml, copy}) {
            assertEquals("e1", item.lookup("id"));
            assertEquals("Opening Night", item.lookup("name"));
            assertEquals("First show", item.lookup("desc"));
            // A leading slash resolves to the same field as the bare name.
            assertEquals("2024-07-01", item.lookup("/date"));
            assertEquals("19:00", item.lookup("time"));
            assertEquals("rock, live", item.lookup("keywords"));
            assertEquals("10", item.lookup("@price"));
            // A bracketed condition on an attribute the item lacks still lets the path reach name.
            assertEquals("Opening Night", item.lookup("[@seats=9]/name")); // no such attribute
            // $venue follows the member link to the venue item and reads its field.
            assertEquals("Main Stage", item.lookup("$venue/name"));
            // Page counters come back as integers, not strings.
            assertEquals(3, item.lookup("$maxPages"));
            assertEquals(2, item.lookup("$pageIndex"));
        }
        assertEquals("e1 e2", events(copy));

        // one record as serializeItem writes it, behind the two-int header
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Two ints of 1 go in front of the record, the same first eight bytes that readRecord
        // returns in the last test.
        out.writeInt(1);
        out.writeInt(1);
        out.write(xml.serializeItem("http"));
        DataItem one = new DataItem();
        assertTrue(one.readBinary("appStore", bytes.toByteArray()));
        assertEquals("Opening Night", one.lookup("name"));
        assertEquals("v1", one.lookup("$venue/id"));
        // The record read back holds only e1 as an event, though it still resolves its venue
        // member.
        assertEquals("e1", events(one));
    }

    private static String chain(DataItem first) {
        StringBuffer names = new StringBuffer();
        for (TreeNode n = first; n != null; n = n.getParent()) {
            names.append(n.getName()).append(' ');
        }
        return names.toString().trim();
    }

    @Test
    public void serviceLoadLeavesOutAMemberItCannotFetch() {
        DataItem xml = new DataItem();
        assertTrue(xml.save("http", ("<root><items type=\"event\"><item id=\"e3\" name=\"Gala\"><members type=\"venue\">"
                + "<member id=\"gone\"/><member id=\"v1\"/></members></item><item id=\"e4\" name=\"Encore\"/></items></root>").getBytes()));
        DataItem loaded = new DataItem();
        // Saving under "spoonfedService" resolves members from the venue store: "gone" is absent
        // there and is left out, while v1 is found and e4 still follows.
        assertTrue(loaded.save("spoonfedService", xml.load(null)));
        assertEquals("v1", loaded.lookup("$venue/id")); // read from the VENUE store
        assertEquals("e3 e4", events(loaded));
    }

    @Test
    public void filteredLoadStartsAtTheFirstKeptItem() {
        DataItem xml = new DataItem();
        assertTrue(xml.save("http", ("<root><items type=\"event\"><item id=\"e9\" name=\"Gone\"><attrs><attr name=\"price\" value=\"7\"/>"
                + "</attrs></item></items><items type=\"venue\"><item id=\"v2\" name=\"Tent\"/></items></root>").getBytes()));
        // A DataItem built with a type keeps only items of that type, so the chain starts at the
        // first venue.
        DataItem venues = new DataItem("venue");
        assertTrue(venues.save("appStore", xml.load(null)));
        assertEquals("Tent", venues.lookup("name"));
        // e9 was dropped, so its price attribute cannot be reached from the kept chain.
        assertNull(venues.lookup("@price")); // the filtered-out event's attribute

        xml = new DataItem();
        assertTrue(xml.save("http", ("<root><items type=\"event\"><item id=\"e1\" name=\"Opening\"><members type=\"venue\">"
                + "<member id=\"v1\"/></members></item></items><items type=\"venue\"><item id=\"v2\" name=\"Tent\"/></items></root>").getBytes()));
        assertEquals("e1 v1 v2", chain(xml));
        venues = new DataItem("venue");
        assertTrue(venues.save("appStore", xml.load(null)));
        // The event's member v1 heads the filtered chain ahead of the listed venue v2.
        assertEquals("v1 v2", chain(venues)); // the event's member is the first kept item
    }

    @Test
    public void refusesDocumentsItCannotRead() {
        // A list claiming zero pages is refused.
        assertFalse(new DataItem().save("http",
                "<root><items type=\"event\" numberofpages=\"0\"><item id=\"x\" name=\"X\"/></items></root>".getBytes()));
        // A root element other than the listings' root is refused.
        assertFalse(new DataItem().save("http", "<listings><item id=\"x\" name=\"X\"/></listings>".getBytes()));
        DataItem xml = new DataItem();
        xml.save("http", LISTINGS.getBytes());
        byte[] binary = xml.load(null);
        // Binary data cut short by three bytes is refused rather than half read.
        assertFalse(new DataItem().readBinary("appStore", Arrays.copyOf(binary, binary.length - 3)));
    }

    /** Searches the EVENT store as a request with an empty url and type=event does. */
    private static Recorder search(boolean hit, String... keyValues) {
        Recorder r = new Recorder();
        SpoonfedService service = new SpoonfedService(r);
        ParamList params = new ParamList();
        params.addParam(new ValueNode("type", "event"));
        for (int i = 0; i < keyValues.length; i += 2) {
            params.addParam(new ValueNode(keyValues[i], keyValues[i + 1]));
        }
        // An empty url makes open search the local store named by the type parameter; every other
        // parameter must match.
        service.open("", params);
        assertEquals(hit, service.sendEmpty());
        // A hit reports data then reset; a miss reports close then reset and leaves an error
        // message.
        assertEquals(hit ? "data reset " : "close reset ", r.events());
        assertEquals(hit, service.getErrorMessage() == null);
        return r;
    }

    private static DataItem found(String... keyValues) {
        DataItem result = new DataItem();
        assertTrue(result.save("spoonfedService", search(true, keyValues).bytes()));
        return result;
    }

    @Test
    public void searchFindsStoredItemsByEachField() {
        DataItem jazz = found("name", "jazz");
        assertEquals("e2", events(jazz));
        assertEquals("Tent", jazz.lookup("$venue/name"));
        // Matching ignores case and finds words inside the field: LIVE matches "rock, live".
        assertEquals("e1", events(found("keywords", "LIVE")));
        assertEquals("e1", events(found("id", "e1")));
        // Fields not given by a tag, such as price and venue, match against attributes and member
        // ids.
        assertEquals("e2", events(found("price", "5")));
        assertEquals("e1", events(found("venue", "v1")));
        // "n" occurs in both event names, so both are found.
        assertEquals("e1 e2", events(found("name", "n")));
    }

    @Test
    public void searchWithoutHitClosesWithError() {
        search(false, "name", "zzz");
        // Criteria are combined: the jazz event has no rock keyword, so nothing matches.
        search(false, "name", "jazz", "keywords", "rock");
        // v1 is a venue id, and the search only looks at events.
        search(false, "id", "v1");

        Recorder r = new Recorder();
        SpoonfedService none = new SpoonfedService(r); // neither a url nor a type
        none.open("", new ParamList());
        assertFalse(none.sendEmpty());
        assertEquals("close reset ", r.events());
    }

    @Test
    public void readsOneRecordById() {
        SpoonfedService service = new SpoonfedService(null);
        // readRecord fetches one record by type and id; the record stands alone, with no parent.
        byte[] record = service.readRecord("venue", "v2", true);
        DataItem venue = new DataItem();
        assertTrue(venue.save("appStore", record));
        assertEquals("Tent", venue.lookup("name"));
        assertNull(venue.getParent());
        assertArrayEquals(new byte[] {0, 0, 0, 1, 0, 0, 0, 1}, Arrays.copyOf(record, 8));
        // An event id asked for as a venue gives null.
        assertNull(service.readRecord("venue", "e1", true));
    }
}
