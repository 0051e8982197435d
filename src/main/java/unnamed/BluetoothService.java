/*
 * Transport named "bluetooth" that does no work: open, send and sendEmpty return false, and close
 * does nothing.
 */
package unnamed;

public final class BluetoothService extends Transport {
    public BluetoothService(DataListener l) {
        super(l);
    }

    public final String getProtocol() {
        return "bluetooth";
    }

    public final boolean open(String url, ParamList params) {
        return false;
    }

    public final void close() {
    }

    public final boolean send(byte[] data) {
        return false;
    }

    public final boolean sendEmpty() {
        return false;
    }
}
