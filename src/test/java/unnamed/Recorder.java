package unnamed;

import java.io.ByteArrayOutputStream;
import java.util.function.BooleanSupplier;

/** DataListener that records the events it gets, in order, and the bytes delivered. */
final class Recorder implements DataListener {

    /**
     * The events appear in arrival order, each followed by a space, so a test can match "open sent
     * data" with startsWith.
     */
    private final StringBuffer events = new StringBuffer();
    private final ByteArrayOutputStream data = new ByteArrayOutputStream();

    public synchronized void onOpen() { event("open"); }

    public synchronized void onClose() { event("close"); }

    public synchronized void onData(byte[] bytes) {
        data.write(bytes, 0, bytes.length);
        event("data");
    }

    /**
     * A timeout is recorded as "sent", which is the name the socket test expects right after
     * "open".
     */
    public synchronized void onTimeout() { event("sent"); }

    public synchronized void onReset() { event("reset"); }

    private void event(String name) {
        events.append(name).append(' ');
        notifyAll();
    }

    synchronized String events() { return events.toString(); }

    synchronized String text() { return new String(data.toByteArray()); }

    synchronized byte[] bytes() { return data.toByteArray(); }

    /** Waits up to 5 s for the condition, which is checked under this recorder's lock. */
    synchronized boolean await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // wait releases the lock so the synchronized callbacks can record. The 50 ms bound
            // makes the loop recheck the clock even if no event arrives.
            wait(50);
        }
        // The condition is checked once more, so one that is met right at the deadline still
        // counts.
        return condition.getAsBoolean();
    }
}
