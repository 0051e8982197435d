/*
 * Receives connection events: open, close, incoming bytes, timeout and reset.
 */
package unnamed;

public interface DataListener {
    public void onOpen();

    public void onClose();

    public void onData(byte[] data);

    public void onTimeout();

    public void onReset();
}
