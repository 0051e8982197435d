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
		// The requested capacity is ignored and ten slots are always allocated.
		this.capacity = 10;
		this.buffer = new int[this.capacity];
	}

	public final int put(int item) {
		synchronized (this) {
			buffer[tail] = item;
			tail++;

			// Wraps one slot before the array end, so the last slot is never written.
			if (tail >= (capacity - 1)) {
				tail = 0;
			}

			// buffer full: the oldest value is dropped and returned
			if (tail == head) {
				int value = buffer[head];
				head++;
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
			if (head >= (capacity - 1)) {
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
