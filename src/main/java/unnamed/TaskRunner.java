package unnamed;

import java.util.Vector;

/**
 * Single background worker that runs queued tasks one at a time in enqueue order.
 */
public final class TaskRunner implements Runnable {

	public static final TaskRunner INSTANCE = new TaskRunner();

	private Vector tasks;
	private Thread worker;
	private boolean running;
	private Object lock;

	private TaskRunner() {
	}

	/**
	 * Starts the worker lazily on first use.
	 */
	public final void enqueue(Actionable task) {
		if (!running || worker == null) {
			lock = new Object();
			worker = new Thread(this);
			running = true;
			worker.start();
		}

		if (tasks == null) {
			tasks = new Vector();
		}

		tasks.addElement(task);

		// notify task runner there is work to do. it could
		// be sleeping and stay asleep with full tasks vector
		synchronized (lock) {
			lock.notifyAll();
		}
	}

	private boolean hasPending() {
		return tasks != null && tasks.size() != 0;
	}

	@Override
	public final void run() {

		try {
			while (running) {

				// if no tasks to do, wait; checked under the lock so enqueue cannot notify in between
				synchronized (lock) {
					if (!hasPending()) {
						try {
							lock.wait();
						} catch (InterruptedException ie) {
						}
					}
				}

				// if tasks to do, process queue
				if (hasPending()) {
					if (running) {
						Actionable task;

						// Repeats the check before taking a task; if nothing is taken, task is
						// null and the activate call throws.
						if (!hasPending()) {
							task = null;
						} else {
							task = ((Actionable) tasks.firstElement());
							tasks.removeElementAt(0);
						}

						// A task that throws is dropped; the worker goes on with the next one.
						try {
							task.activate();
							task.release();
						} catch (Exception e) {
							System.err.println(e.toString());
							e.printStackTrace();
						}

					} else {
						break;
					}
				}
			}
		} catch (Exception e) {
			// Any other exception stops the worker loop.
			System.err.println(e.toString());
			e.printStackTrace();
		} finally {
			// A worker that ends, also by an Error from a task, lets enqueue start a new one.
			running = false;
		}
	}
}
