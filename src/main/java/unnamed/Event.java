package unnamed;

/**
 * A value paired with a type, 100 by default. The dispatcher argument is accepted but not
 * stored.
 */
public final class Event {
    public Object value = null;
    /**
     * Type 100 stays in place when the no-argument constructor is used.
     */
    public int type = 100;

    public Event() {
    }

    public Event(int type, EventDispatcher dispatcher) {
        this.type = type;
    }

    public Event(int type, EventDispatcher dispatcher, Object value) {
        this(type, dispatcher);
        this.value = value;
    }
}
