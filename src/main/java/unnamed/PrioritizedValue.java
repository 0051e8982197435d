package unnamed;

/**
 * A value paired with a priority, 100 by default. The dispatcher argument is accepted but not
 * stored.
 */
public final class PrioritizedValue {
    public Object value = null;
    public int priority = 100;

    public PrioritizedValue() {
    }

    public PrioritizedValue(int priority, EventDispatcher dispatcher) {
        this.priority = priority;
    }

    public PrioritizedValue(int priority, EventDispatcher dispatcher, Object value) {
        this(priority, dispatcher);
        this.value = value;
    }
}
