/*
 * Reads and writes records in the current scene's DataStore through the Transport interface. open
 * finds the store and builds the record key from the key followed by the query text made from the
 * params. send then reads that record when given null, or writes the payload with an expiry. open
 * must succeed before send or sendEmpty, since both use the store and key it sets.
 */
package unnamed;

import net.prinevo.bemobile.ui.core.UIManager;

public final class AppStore extends Transport {

    private DataStore store = null;

    private String recordKey = null;

    private byte[] record;

    public AppStore(DataListener listener) {
        super(listener);
    }

    public final String getProtocol() {
        return "appStore";
    }

    public final boolean open(String key, ParamList params) {
        store = UIManager.instance.getCurrentScene().getStore();
        recordKey = new StringBuffer().append(key).append(buildQuery(params)).toString();
        if (recordKey == null || store == null) {
            fail("unable to locate DataStore");
            return false;
        }
        callback.onOpen();
        return true;
    }

    public final void close() {
        callback.onReset();
    }

    public final boolean sendEmpty() {
        return send(null);
    }

    /**
     * Both a read and a write end with onReset. A missing record returns false before that point.
     */
    public final boolean send(byte[] payload) {
        if (payload == null) {
            if (!store.contains(recordKey)) {
                fail("unable to find record");
                return false;
            }
            record = store.get(recordKey);
            if (record != null) callback.onData(record);
        } else {
            store.put(recordKey, parseExpiry(getExpiry()), payload);
        }
        callback.onReset();
        return true;
    }
}
