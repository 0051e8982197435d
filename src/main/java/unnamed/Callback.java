package unnamed;

/**
 * Consumer of prioritized values. isReady reports whether handle can accept an item now.
 */
public interface Callback {
	boolean isReady();
	void handle(Event event);
}
