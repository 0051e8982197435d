package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * Socket transport with a background reader thread that pushes each burst of received bytes to the
 * listener.
 */
public final class SocketTransport extends Transport implements Runnable {

	private StreamConnection conn;
	private DataInputStream in;
	private DataOutputStream out;

	private boolean running = false;
	private byte[] received;

	private Thread reader;

	public SocketTransport(DataListener callback) {
		super(callback);
	}

	public final String getProtocol() {
		return "socket";
	}

	/**
	 * Returns true even when the connection fails; failure is reported through onClose and
	 * getErrorMessage instead.
	 */
	public final boolean open(String url, ParamList query) {

		try {
			conn = (StreamConnection) Connector.open(url);

			// set before the streams open, so close() releases them if one fails
			running = true;

			in = conn.openDataInputStream();
			out = conn.openDataOutputStream();

			// The reader starts before onOpen, so data may arrive before the listener sees the
			// open.
			reader = new Thread(this);
			reader.start();

			callback.onOpen();

		} catch (Exception e) {
			error = e;
			close();
			callback.onClose();
		}

		return true;
	}

	public final boolean sendEmpty() {
		return this.send(null);
	}

	/**
	 * A null payload sends nothing and returns false; a write failure closes the socket and
	 * reports onClose.
	 */
	public final boolean send(byte[] data) {
		if (data != null) {
			try {
				out.write(data);
				out.flush();

				callback.onTimeout();
				return true;

			} catch (Exception e) {
				error = e;

				close();
				callback.onClose();

				return false;
			}
		}

		return false;
	}

	/**
	 * Guarded by running so repeated calls, including from the reader's own error path, close
	 * streams and connection only once.
	 */
	public final void close() {
		if (!running) {
			return;
		}

		// prevent thread from looping
		this.running = false;

		if (in != null) {
			try {
				in.close();
			} catch (Exception ex) {
				;
			}
		}

		if (out != null) {
			try {
				out.close();
			} catch (Exception ex) {
				;
			}
		}

		if (conn != null) {
			try {
				conn.close();
			} catch (Exception ex) {
				;
			}
		}

		try {
			if (reader != null && reader.isAlive()) {
				reader.interrupt();
			}
		} catch (Exception ex) {
			;
		}
	}

	/**
	 * Each loop blocks for one byte, then drains whatever is already available so one onData call
	 * carries the whole burst.
	 */
	public final void run() {

		while (running) {
			try {
				// waits for a byte
				byte b = in.readByte();
				ByteArrayOutputStream data = new ByteArrayOutputStream();
				data.write(b);

				// if there are more bytes, read them as they were received in same call
				int size = in.available();
				for (int i = 0; i < size; i++) {
					data.write(in.readByte());
				}

				// received data may be size of 1-* bytes, so collect it all
				this.received = data.toByteArray();
				callback.onData(received);

			} catch (Exception ex) {
				error = ex;

				close();
				callback.onClose();
			}
		}
	}
}
