package unnamed;

/**
 * A value paired with a priority, 100 by default. The dispatcher argument is accepted but not
 * stored.
 */
public final class Event {
    public Object value = null;
    public int priority = 100;

    public Event() {
    }

    public Event(int priority, EventDispatcher dispatcher) {
        this.priority = priority;
    }

    public Event(int priority, EventDispatcher dispatcher, Object value) {
        this(priority, dispatcher);
        this.value = value;
    }
}
