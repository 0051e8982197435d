package unnamed;

/**
 * Consumer of events. isReady reports whether handle can accept an item now.
 */
public interface Callback {
	boolean isReady();
	void handle(Event event);
}
