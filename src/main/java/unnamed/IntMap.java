/*
 * Maps strings to ints in a doubly linked list, matching keys without regard to case. New entries
 * go in at the head, and tail marks the oldest entry.
 */
package unnamed;

public final class IntMap {

    private MapEntry tail;

    private MapEntry head;

    public final void put(String key, int value) {
        // An existing key, in any case, keeps its entry and position and only takes the new value.
        for (MapEntry entry = head; entry != null; entry = entry.next) if (entry.key.equalsIgnoreCase(key)) {
            findEntry(key).value = value;
            return;
        }
        append(new MapEntry(this, key, value));
    }

    /**
     * A missing key gives -1, the same as a stored -1.
     */
    public final int get(String key) {
        MapEntry entry;
        if ((entry = findEntry(key)) != null) return entry.value;
        return -1;
    }

    private MapEntry findEntry(String key) {
        for (MapEntry entry = head; entry != null; entry = entry.next) if (entry.key.equalsIgnoreCase(key)) {
            return entry;
        }
        return null;
    }

    private void append(MapEntry entry) {
        if (head != null) {
            head.prev = entry;
            entry.next = head;
            head = entry;
        } else {
            head = entry;
            tail = entry;
        }
    }

    public final IntMap copy() {
        IntMap map = new IntMap();
        // Walks from the oldest entry toward the head while each copy goes in at the new map's
        // head, so the copy keeps the same order.
        for (MapEntry entry = tail; entry != null; entry = entry.prev) {
            map.append(new MapEntry(this, new String(entry.key), entry.value));
        }
        return map;
    }
}
