/*
 * Runs RmsDataStore and FileDataStore through the same DataStore calls: put, putPermanent, get,
 * contains and remove. It also checks that entries whose expiry time has passed are purged when a
 * store is opened again. Each test uses its own store name. Counting helpers open the backing
 * record store or directory directly to confirm how many entries are really kept. The file store
 * is also checked for closing its files on reads and for keeping other entries when it reuses
 * space after a removal.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Enumeration;
import java.util.function.Function;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** RmsDataStore and FileDataStore, through the DataStore calls the program makes. */
public class DataStoreTest {

    private static int rmsRecords(String name) throws Exception {
        // false keeps openRecordStore from creating a store that does not already exist.
        RecordStore data = RecordStore.openRecordStore(name, false);
        int n = data.getNumRecords();
        data.closeRecordStore();
        return n;
    }

    private static int fileRecords(String name) throws Exception {
        // File stores live in a directory named after the store under the first file-system root.
        String root = (String) FileSystemRegistry.listRoots().nextElement();
        FileConnection dir = (FileConnection) Connector.open("file:///" + root + name + "/");
        // Starting at -1 leaves the index.dat file out of the count of .dat files.
        int n = -1; // not counting index.dat
        for (Enumeration e = dir.list("*.dat", true); e.hasMoreElements(); e.nextElement()) {
            n++;
        }
        dir.close();
        return n;
    }

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    private static String text(byte[] b) {
        return b == null ? null : new String(b);
    }

    private static void putGetContainsRemove(DataStore store) {
        assertTrue(store.isReady());
        assertFalse(store.contains("a"));
        // The -1 expiry is in the past, yet the entry stays readable until the store is reopened;
        // the second put to "a" replaces its value instead of adding an entry.
        store.put("a", -1, "first".getBytes());
        store.putPermanent("b", "second".getBytes());
        store.put("a", -1, "1st".getBytes());

        assertTrue(store.contains("a"));
        assertEquals("1st", text(store.get("a")));
        assertEquals("second", text(store.get("b")));

        store.remove("a");
        assertFalse(store.contains("a"));
        assertNull(store.get("a"));
        assertEquals("second", text(store.get("b")));
    }

    /**
     * Expiry times are absolute milliseconds: "old" expired a minute ago, while "later" expires in
     * an hour.
     */
    private static void reopenPurgesExpired(Function<String, DataStore> open, String name) {
        DataStore store = open.apply(name);
        long now = System.currentTimeMillis();
        store.put("old", now - 60000, "stale".getBytes());
        store.putPermanent("keep", "kept".getBytes());
        store.put("later", now + 3600000, "fresh".getBytes());
        // An expired entry still counts as present until a reopen purges it.
        assertTrue(store.contains("old"));

        DataStore reopened = open.apply(name);
        assertFalse(reopened.contains("old"));
        assertNull(reopened.get("old"));
        assertEquals("kept", text(reopened.get("keep")));
        assertEquals("fresh", text(reopened.get("later")));
    }

    @Test
    public void rmsStorePutsGetsAndRemoves() throws Exception {
        putGetContainsRemove(new RmsDataStore("rmsTrip"));
        // Only "b" remains, so the removal deleted its record and the overwrite did not leave a
        // second one.
        assertEquals(1, rmsRecords("rmsTrip"));
    }

    @Test
    public void fileStorePutsGetsAndRemoves() throws Exception {
        putGetContainsRemove(new FileDataStore("fileTrip"));
        assertEquals(1, fileRecords("fileTrip"));
    }

    @Test
    public void rmsStorePurgesExpiredEntryOnOpen() throws Exception {
        reopenPurgesExpired(RmsDataStore::new, "rmsExpiry");
        // "keep" and "later" remain after the purge.
        assertEquals(2, rmsRecords("rmsExpiry"));
    }

    @Test
    public void fileStorePurgesExpiredEntryOnOpen() throws Exception {
        reopenPurgesExpired(FileDataStore::new, "fileExpiry");
        assertEquals(2, fileRecords("fileExpiry"));
    }

    /** Open files are counted as this JVM's file descriptors (Linux). */
    @Test
    public void fileStoreReadsCloseTheirFiles() {
        DataStore store = new FileDataStore("fileReads");
        store.putPermanent("a", "A".getBytes());
        // The count of descriptors under /proc/self/fd is taken before twenty reads; if it grew by
        // twenty or more, the reads would be leaving files open.
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 20; i++) {
            assertEquals("A", text(store.get("a")));
        }
        assertTrue(new File("/proc/self/fd").list().length < open + 20);
    }

    @Test
    public void fileStoreKeepsOtherEntriesWhenAddingAfterRemove() {
        DataStore store = new FileDataStore("fileReuse");
        store.putPermanent("a", "A".getBytes());
        store.putPermanent("b", "B".getBytes());
        // Adding "c" after removing "a" must not overwrite the data of "b".
        store.remove("a");
        store.putPermanent("c", "C".getBytes());
        assertEquals("B", text(store.get("b")));
        assertEquals("C", text(store.get("c")));
    }
}
