/*
 * Keeps, per event name, a singly linked chain of EventAction objects joined through getNext, and
 * fires or edits those chains for its owner. putEntry, onError, addAll and addAllCopies append to
 * the tail of a chain and bind each action to the owner; fireEvent turns the head of a chain into
 * an event for the dispatcher; onSuccess unlinks a finished action.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Holds chains of event actions keyed by event name.
 */
public final class ItemTable implements CallbackListener {
    private CallbackListener owner;
    /**
     * Maps an event name to the head EventAction of its chain.
     */
    private Hashtable entries;
    private EventDispatcher dispatcher;

    public ItemTable(final EventDispatcher dispatcher,
                     final CallbackListener owner) {
        entries = new Hashtable();

        this.dispatcher = dispatcher;
        this.owner = owner;
    }

    public Hashtable getEntries() {
        return entries;
    }

    /**
     * Returns false when no chain is stored under the name; otherwise the head's resolve result is
     * wrapped by the dispatcher and dispatched, and the chain is left unchanged.
     */
    public boolean fireEvent(final String name) {
        if (entries.containsKey(name)) {
            final EventAction root = (EventAction) entries.get(name);
            final EventAction resolved = root.resolve();
            final Event event = dispatcher.createEvent(31, resolved);

            dispatcher.dispatch(event);
            return true;
        }

        return false;
    }

    /**
     * Searches the chain under the action's event name with equals; a match after the head is
     * unlinked by pointing its predecessor past it, and a matching head is removed, with the whole
     * entry, only when it has no successor.
     */
    public void onSuccess(final EventAction action) {
        // find entry
        if (entries.containsKey(action.getEventName())) {
            EventAction root = (EventAction) entries.get(action.getEventName());
            EventAction last = root;

            while (root != null) {
                if (root.equals(action)) {
                    if (last != root) {
                        last.setNext(root.getNext());
                    }

                    if (last == root && root.getNext() == null) {
                        entries.remove(root.getEventName());
                    }

                    break;
                }

                last = root;
                root = root.getNext();
            }
        }
    }

    // Appends the action to the end of the chain stored under the name
    public void putEntry(final String name, final EventAction action,
                         final boolean isTemplate) {
        // Template flag and owner context are set before linking, and walking to the tail keeps
        // earlier actions first.
        action.setTemplate(isTemplate);
        action.setContext(owner);

        if (entries.containsKey(name)) {
            EventAction root = (EventAction) entries.get(name);
            EventAction last = root;

            while (root != null) {
                last = root;
                root = root.getNext();
            }

            last.setNext(action);
        } else {
            entries.put(name, action);
        }
    }

    /**
     * Puts a failed action back at the end of its event's chain with its template flag unchanged.
     */
    public void onError(final EventAction action) {
        putEntry(action.getEventName(), action, action.isTemplate());
    }

    /**
     * Appends each action as a template under its own event name rather than the table key, so the
     * keys only drive the iteration.
     */
    public void addAll(final Hashtable table) {
        if (table == null || table.size() == 0) {
            return;
        }

        for (Enumeration e = table.keys(); e.hasMoreElements(); ) {
            final String name = (String) e.nextElement();
            final EventAction action = (EventAction) table.get(name);

            action.setContext(owner);
            putEntry(action.getEventName(), action, true);
        }
    }

    /**
     * Like addAll, but stores copy(true) of each action instead of the action itself; the original
     * still receives the owner context.
     */
    public void addAllCopies(final Hashtable table) {
        if (table == null || table.size() == 0) {
            return;
        }

        for (Enumeration e = table.keys(); e.hasMoreElements(); ) {
            final String name = (String) e.nextElement();
            final EventAction action = (EventAction) table.get(name);

            action.setContext(owner);
            putEntry(action.getEventName(), action.copy(true), true);
        }
    }
}
