package unnamed;

import java.util.Hashtable;

import net.prinevo.bemobile.ui.core.UIManager;

/**
 * Dispatches events to registered callbacks.
 * <p>
 * <b>NOTE: </b> events dispatched through this class are dispatched using a
 * single thread. The calling thread will call each listener in turn and then
 * return. Callbacks should perform any long running operations as a backgound
 * task.
 * </p>
 * 
 */
public class EventDispatcher {
	/**
	 * Single-threaded dispatch: listeners run in turn on the caller's thread.
	 */
	protected String name = "";
	private Hashtable listeners = null;

	/**
	 * Create a new event dispatcher with the given name.
	 */
	public EventDispatcher(String name) {
		this.name = name;
	}

	public String getName() {
		return this.name;
	}

	public final void setName(String name) {
		this.name = name;
	}

	/**
	 * Add a callback to receive events. The type argument is ignored; the
	 * callback is always registered under type 10.
	 * 
	 * @param type
	 *            ignored.
	 * @param callback
	 *            the callback that will receive events.
	 */
	public final void addListener(int type, Callback callback) {
        Callback[] listenerArray; 

        // All listeners are stored under key "10", whatever type is passed.
        String key = Integer.toString(10);
        if (this.listeners == null) {
        		this.listeners = new Hashtable(2);
        }

        // Arrays are replaced, not changed in place, so a dispatch that is already running keeps
        // its own copy.
        if (this.listeners.containsKey(key)) {

        		listenerArray = (Callback[]) this.listeners.get(key);

            int registered = listenerArray.length;
			// A callback already present is not added again; identity, not equals, decides.
			for (int i = 0; i < registered; i++) {
				if (listenerArray[i] == callback) {
					return;
				}
			}
             
            Callback[] tmp = new Callback[registered+1];
			System.arraycopy(listenerArray, 0, tmp, 0, registered);
			tmp[registered] = callback;
            listenerArray = tmp;
        }
        else {
            listenerArray = new Callback[]{ callback };
        }

        this.listeners.put(key, listenerArray);

	}

	/**
	 * Remove a callback from receiving events. The type argument is ignored;
	 * the callback is looked up under type 10.
	 * 
	 * @param type
	 *            ignored.
	 * @param callback
	 *            the callback that will no longer receive events.
	 */
	public final void removeListener(int type, Callback callback) {
        if( this.listeners == null )
            return;

		String key = Integer.toString(10);
        if (this.listeners.containsKey(key)) {

            Callback[] listenerArray = (Callback[]) this.listeners.get(key);
            int registered = listenerArray.length;
			int found = -1;

			for (int i = 0; i < registered; i++) {
				if (listenerArray[i] == callback) {
					found = i;
					break;
				}
			}
			if (found != -1) {
				// Only the first identical entry is taken out, which is enough because add rejects
				// duplicates.
				Callback[] updated = new Callback[registered - 1];
				int nextIndex = 0;
				for (int i = 0; i < registered; i++) {
					if (i != found) {
						updated[nextIndex] = listenerArray[i];
						nextIndex++;
					}
				}
                listenerArray = updated;
                
                this.listeners.put( key, listenerArray );
			}
        }
        else
            return;
	}

	/**
	 * Dispatch an event to all of the callbacks registered for this event from
	 * this dispatcher object.
	 * 
	 * @param event
	 *            the event to dispatch.
	 * @see #createEvent(int, Object) method.
	 * @see #createEvent(int) method.
	 */
	public final void dispatch(Event event) {
		if (this.listeners == null) {
            UIManager.instance.handle(event);
			return;
		}

		int eventCount = 0;
		//
		// Listeners registered for the event's type receive it; if there are
		// none for that type, the listeners registered under "110" receive it
		// instead. Listeners that are not ready are dropped from the list.
		//
        // Listeners are looked up by the event's type as a string, so only type 10 reaches
        // listeners added through addListener.
        String key = String.valueOf(event.type);
        
		if (this.listeners.containsKey(key)) {
			Callback[] listenerArray = (Callback[]) this.listeners.get(key);

			int registered = listenerArray.length;
			int dispatched = 0;
            for( int i=0; i < registered; i++ ) {
				if (listenerArray[i] != null && listenerArray[i].isReady()) {
					listenerArray[i].handle(event);
                    eventCount++;
					dispatched++;
                }
			}

			// Listeners that are not ready are pruned after each dispatch, and the key is removed
			// once none remain; they must be added again later. They are taken out of the current
			// array, so listeners a handler added or removed meanwhile stay as it left them.
			if (dispatched == 0) {
				this.listeners.remove(key);
			}
			else if (dispatched < registered) {
				for (int i = 0; i < registered; i++) {
					if (listenerArray[i] == null || !listenerArray[i].isReady()) {
						removeListener(10, listenerArray[i]);
					}
				}
			}

		} else {
			key = "110";
			if (this.listeners.containsKey(key)) {
				Callback[] listenerArray = (Callback[]) this.listeners
						.get(key);

				int registered = listenerArray.length;
				int dispatched = 0;
				for (int i = 0; i < registered; i++) {
					if (listenerArray[i] != null && listenerArray[i].isReady()) {
						listenerArray[i].handle(event);
						dispatched++;
                        eventCount++;
					}
				}

				if (dispatched == 0) {
					this.listeners.remove(key);
				}
				else if (dispatched < registered) {
					int nextIndex = 0;
					Callback[] tmp = new Callback[dispatched];
					for (int i = 0; i < registered; i++) {
						if (listenerArray[i] != null
								&& listenerArray[i].isReady()) {
							tmp[nextIndex] = listenerArray[i];
							nextIndex++;
						}
					}
					this.listeners.put(key, tmp);
				}
			}
		}

		// When no listener handled the event, UIManager gets it, just as when no listeners were
		// ever registered.
		if( eventCount == 0 ) {
            UIManager.instance.handle(event);
		}


	}

	/**
	 * Helper method for creating the event object to dispatch to the listeners
	 * through {@link #dispatch dispatch}.
	 * <p>
	 * Creates an Event of type 10 with this dispatcher as its
	 * source; the type argument is ignored.
	 * </p>
	 * 
	 * @see #createEvent(int, Object) method.
	 */
	protected final Event createEvent(int type) {
		// Type 10 matches the key addListener uses.
		return new Event(10, this);
	}

	/**
	 * Helper method for creating the event object to dispatch to the listeners
	 * through {@link #dispatch dispatch}.
	 * <p>
	 * This is a convenience method that creates an Event object using the
	 * EventDispatcher.this object reference and the subject object as
	 * the arguments to the Event constructor.
	 * </p>
	 * 
	 * @param type
	 *            the type of event to create
	 * @param subject
	 *            the subject object that the callback object will receive with
	 *            the Event.
	 * 
	 * @see #createEvent(int) method.
	 */
	protected final Event createEvent(int type, Object subject) {
		// Any type other than 10 goes only to "110" listeners or UIManager.
		return new Event(type, this, subject);
	}

}
