package unnamed;

import java.util.Vector;

/**
 * FIFO (First-In, First-Out) queue of events.
 */
public final class EventQueue implements Callback {
	/**
	 * Queued events, oldest first.
	 */
	private Vector items;

	/**
	 * Constructs an empty queue.
	 */
	public EventQueue() {
		this.items = new Vector();
	}

	@Override
	public final void handle(final Event event) {
		// Events join the tail in arrival order. Nothing here reorders them.
		addItem(event);
	}

	@Override
	public final boolean isReady() {
		return true;
	}

	/**
	 * Returns true if queue contains any elements.
	 *
	 * @return true if queue contains any elements
	 */
	public final boolean hasItems() {
		return (this.items.size() > 0);
	}

	/**
	 * Adds an event to the queue tail.
	 *
	 * @param event
	 *            the event to be stored in the queue
	 */
	public final void addItem(final Event event) {
		this.items.addElement(event);
	}

	/**
	 * Removes and returns the event at the head of the queue.
	 *
	 * @return the oldest queued event, or null if the queue is empty
	 */
	public final Event poll() {
		if (hasItems()) {
			final Event event = (Event)this.items.elementAt(0);
			// removeElement drops the first equal element, and index 0 is the earliest, so the
			// head itself is removed.
			this.items.removeElement(event);
			return event;
		}

		return null;
	}

}
