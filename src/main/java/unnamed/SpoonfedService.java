/*
 * Transport whose open picks a backend. Http urls go to HttpService, other urls longer than one
 * character to DataStoreLoader, and otherwise the record store named by the query's type parameter
 * is opened and served by this class itself. send then reads one record by id or searches that
 * store, hands the bytes to the callback, and always ends with onReset. As the DataListener of a
 * delegated handler, onData parses the received bytes into items, writes each into the record
 * store named by its type, and reports a fixed message. open must come before send.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class SpoonfedService extends Transport implements DataListener {
    private byte[] resultBytes;
    private Transport handler = null;

    private RecordStore recordStore = null;
    private String storeName = null;

    private ParamList query = null;

    public SpoonfedService(DataListener l) {
        super(l);
    }

    public final String getProtocol() {
        return "spoonfedService";
    }

    public final boolean open(String url, ParamList query) {

        // The query is kept because send reads its id and type parameters.
        this.query = query;

        // indexOf returning 0 means the url starts with http.
        if (url != null && url.indexOf("http") == 0) {
            this.handler = new HttpService(this);
            this.handler.setUsername(getUsername());
            this.handler.setPassword(getPassword());
            this.handler.open(url, query);
        } else if (url != null && url.length() > 1) {
            this.handler = new DataStoreLoader(this);
            this.handler.open(url, query);
        } else {
            // Without a type parameter, or if the store fails to open, handler stays null and send
            // fails.
            if (query != null && query.findParam("type") != null) {

                this.storeName = query.findParam("type").getText();
                try {
                    // The name is uppercased, as readRecord also does, so both reach the same
                    // store.
                    recordStore = RecordStore.openRecordStore(storeName.toUpperCase(), true);
                    this.handler = this;
                } catch (RecordStoreException e) {
                    return false;
                }
            }
        }
        return false;
    }

    public final boolean sendEmpty() {
        return send(null);
    }

    public final boolean send(byte[] buf) {
        this.error = null;
        // When another handler was chosen, buf is not forwarded; that handler is sent an empty
        // request. Without a handler (no url or type, or the store did not open) the send fails.
        if (this.handler == null) {
            this.error = new Exception(" No url or store to send to ");
            if (this.callback != null)
                this.callback.onClose();
        } else if (this.handler != this) {
            this.handler.sendEmpty();
        } else {

            // The id lookup is used only when both id and type are present and the query's tail
            // key equals its head; every other query is searched by its parameters.
            if (query.findParam("id") != null && query.findParam("type") != null
                    && query.getTail().getKey().equals(query.getHead())) {

                this.resultBytes = readRecord(this.storeName, query.findParam("id").getText(), true);

                if (this.resultBytes != null) {
                    if (this.callback != null)
                        this.callback.onData(this.resultBytes);
                } else {
                    this.error = new Exception(new StringBuffer().append("Item with id: ").append(query.findParam("id").getValue()).append(" and type ").append(
                            this.storeName).append(" not found ").toString());
                }
            } else {
                // Type names the store rather than a field to match, so it is removed before the
                // search. This changes the caller's query, so a later send with it no longer meets
                // the type check above.
                query.removeParam(query.findParam("type"));
                if (searchStore()) {
                    if (this.callback != null)
                        this.callback.onData(this.resultBytes);
                } else {
                    this.error = new Exception(new StringBuffer().append(query.toString()).append(" query had problems exectuing ").toString());
                }
            }
        }

        // onReset follows every send, after onData or onClose.
        if (this.callback != null) {
            this.callback.onReset();
        }
        // With a delegated handler the error stays null, so true is returned whatever sendEmpty
        // reported.
        if (this.error == null) {
            return true;
        }
        return false;
    }

    public final void close() {
    }

    /**
     * Opens its own store by name, apart from the recordStore field. With the header, the result
     * is two ints of 1 followed by the first matching record: a 20-byte record gives 28 bytes.
     */
    public final byte[] readRecord(String storeName, String id, boolean withHeader) {

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(out);

        RecordStore store = null;
        try {

            store = RecordStore.openRecordStore(storeName.toUpperCase(), true);
            RecordEnumeration enumeration = store.enumerateRecords(new RecordMatcher(this, id), null, false);

            if (withHeader) {
                dataOut.writeInt(1);
                dataOut.writeInt(1);
            }

            // only the first matching record is returned
            if (enumeration.numRecords() <= 0) {
                return null;
            }

            byte[] currentBytes = store.getRecord(enumeration.nextRecordId());
            dataOut.write(currentBytes, 0, currentBytes.length);
            // The enumeration is released only after the record bytes have been copied.
            enumeration.destroy();

            return out.toByteArray();

        } catch (Exception e) {
            return null;
        } finally {
            try {
                store.closeRecordStore();
                dataOut.close();
                out.close();
            } catch (Exception e) {
            }
        }

    }

    /**
     * Writes the same two-int header, then appends every record the query matches, so the result
     * is the header plus all matches concatenated. With no match, it records an error, notifies
     * onClose and returns false, leaving resultBytes holding only the header. The store opened in
     * open is closed afterwards.
     */
    private boolean searchStore() {

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(out);

        try {
            RecordEnumeration enumeration = recordStore.enumerateRecords(new RecordMatcher(this, this.query), null, false);
            int count = enumeration.numRecords();
            System.out.println(new StringBuffer().append("SpoonfedService.search: Found ").append(count).append(" entries").toString());

            byte[] currentBytes;
            boolean found = false;
            dataOut.writeInt(1);
            dataOut.writeInt(1);
            for (int i = 0; i < count; i++) {
                currentBytes = this.recordStore.getRecord(enumeration.nextRecordId());
                dataOut.write(currentBytes, 0, currentBytes.length);
                found = true;
            }
            if (count == 0) {
                this.error = new Exception("No results found ");
                if (this.callback != null) {
                    this.callback.onClose();
                }
            }

            this.resultBytes = out.toByteArray();
            enumeration.destroy();
            return found;
        } catch (Exception e) {
            return false;
        } finally {
            try {
                recordStore.closeRecordStore();
                dataOut.close();
                out.close();
            } catch (Exception e) {
            }
        }

    }

    /**
     * Serializes with the same directInsert key that onData uses to parse, and reports failure
     * when addRecord returns -1 or anything throws.
     */
    private static boolean insertRecord(RecordStore store, DataItem item) {
        try {
            byte[] recordBytes = item.serializeItem("directInsert");

            if (store.addRecord(recordBytes, 0, recordBytes.length) == -1) {
                return false;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * These callbacks pass the delegated handler's events through to this transport's own callback
     * when one is set.
     */
    public final void onOpen() {
        if (this.callback != null)
            this.callback.onOpen();
    }

    public final void onClose() {
        if (this.callback != null)
            this.callback.onClose();
    }

    /**
     * Parsing uses the directInsert key. The loop starts at the parsed root and follows getParent,
     * inserting each item into the store named by its type. Each store is opened once and cached
     * in the table, then all are closed. An exception stops the inserts silently, and the fixed
     * message is still sent.
     */
    public final void onData(byte[] buf) {

        DataItem root = new DataItem();
        if (buf != null && root.save("directInsert", buf)) {
            try {
                Hashtable storeTable = new Hashtable();
                RecordStore currentStore;
                for (DataItem record = root; record != null; record = (DataItem) record.getParent()) {

                    if (storeTable.containsKey(record.type)) {
                        currentStore = (RecordStore) storeTable.get(record.type);
                    } else {
                        currentStore = RecordStore.openRecordStore(record.type.toUpperCase(), true);
                        storeTable.put(record.type, currentStore);
                    }
                    insertRecord(currentStore, record);
                }

                for (Enumeration allStores = storeTable.keys(); allStores.hasMoreElements();) {
                    currentStore = (RecordStore) storeTable.get(allStores.nextElement());
                    currentStore.closeRecordStore();
                }
            } catch (Exception e) {
            }

            if (this.callback != null) {
                this.callback.onData("Data loaded!".getBytes());
            }
            return;
        }

        // Reached when buf is null or could not be parsed; the failure is reported through
        // onClose.
        this.error = new Exception(" Error loading data. ");
        if (this.callback != null) {
            this.callback.onClose();
        }
    }

    public final void onTimeout() {
        if (this.callback != null) {
            this.callback.onTimeout();
        }
    }

    public final void onReset() {
        if (this.callback != null) {
            this.callback.onReset();
        }
    }
}
