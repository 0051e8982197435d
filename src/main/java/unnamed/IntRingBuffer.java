package unnamed;

/**
 * Fixed ring of ints; -666 is the marker for an empty read and for a put that dropped nothing.
 */
public final class IntRingBuffer {

	private int capacity = 0;
	private int[] buffer = null;

	private int head = 0;
	private int tail = 0;

	public IntRingBuffer(int capacity) {
		// One slot more than the capacity, as a full ring keeps one slot free to tell it from empty.
		this.capacity = capacity + 1;
		this.buffer = new int[this.capacity];
	}

	public final int put(int item) {
		synchronized (this) {
			buffer[tail] = item;
			tail++;

			if (tail >= capacity) {
				tail = 0;
			}

			// buffer full: the oldest value is dropped and returned
			if (tail == head) {
				int value = buffer[head];
				head++;
				if (head >= capacity) {
					head = 0;
				}
				return value;
			}

			return -666;
		}
	}

	public final int take() {
		synchronized (this) {
			if (head == tail) {
				return -666;
			}

			int value = buffer[head];
			buffer[head] = -666;

			head++;
			if (head >= capacity) {
				head = 0;
			}

			return value;
		}
	}

	public final int peek() {
		synchronized (this) {
			boolean empty = (head == tail);
			if (empty) {
				return -666;
			}

			return buffer[head];
		}
	}
}
