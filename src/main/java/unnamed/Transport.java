/*
 * Base for connections that report through a DataListener and keep the last failure in error.
 * Subclasses implement open, send and close. Shared helpers turn the error into text, record a
 * failure, build a query string and convert a day count into an expiry time.
 */
package unnamed;

public abstract class Transport {

	protected DataListener callback;
	protected Exception error;

	protected String username = null;
	protected String password = null;

	private String expiry = null;

	public Transport(DataListener callback) {
		this.callback = callback;
	}

	public abstract boolean open(String url, ParamList query);

	public abstract void close();

	public abstract boolean sendEmpty();

	public abstract boolean send(byte[] data);

	public abstract String getProtocol();

	public final String getErrorMessage() {
		if (error == null) {
			return null;
		}

		// Prefers the message and falls back to toString for exceptions that have none.
		if (error.getMessage() != null) {
			return error.getMessage();
		}

		return error.toString();
	}

	protected final void fail(String message) {
		// error is set before onClose, so the listener can read it through getErrorMessage.
		error = new Exception(message);
		callback.onClose();
	}

	protected static String buildQuery(ParamList query) {
		StringUtil strings = StringUtil.INSTANCE;

		if (query == null) {
			return "";
		}

		StringBuffer q = new StringBuffer();

		ValueNode current = query.getHead();

		// Follows prev links from the head and skips pairs with a null key or value; q=a and n=1
		// give "q=a&n=1".
		while (current != null) {
			String key = current.getKey();
			String value = current.getText();

			if (key != null && value != null) {
				if (q.length() != 0) {
					q.append("&");
				}

				q.append(key);
				q.append("=");
				q.append(strings.urlEncode(value));
			}

			current = current.getPrev();
		}

		String s = q.toString();
		// Runs on the whole string, so spaces left in keys also become %20.
		s = StringUtil.replaceAll(s, " ", "%20");

		return s;
	}

	public final void setUsername(String username) {
		this.username = username;
	}

	protected final String getUsername() {
		return this.username;
	}

	public final void setPassword(String password) {
		this.password = password;
	}

	protected final String getPassword() {
		return this.password;
	}

	protected final void setExpiry(String expiry) {
		this.expiry = expiry;
	}

	protected final String getExpiry() {
		return this.expiry;
	}

	protected final long parseExpiry(String expiry) {

		if (expiry == null) {
			// -1 means no expiry
			return -1;
		}

		long expireAt = -1;
		// A non-numeric string throws NumberFormatException. "7" gives timeAfterDays(7), while "0"
		// or a negative count keeps -1.
		int expires = Integer.parseInt(expiry);

		if (expires > 0) {
			expireAt = DateHelper.timeAfterDays(expires);
		}

		return expireAt;
	}
}
