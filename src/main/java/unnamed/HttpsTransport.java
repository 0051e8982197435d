/*
 * A Transport that names its protocol "https". Opening and both send methods return false without
 * acting, and close does nothing.
 */
package unnamed;

public final class HttpsTransport extends Transport {

	public HttpsTransport(DataListener callback) {
		super(callback);
	}

	@Override
	public final String getProtocol() {
		return "https";
	}

	@Override
	public final boolean sendEmpty() {
		return false;
	}

	@Override
	public final boolean send(byte[] data) {
		return false;
	}

	@Override
	public final boolean open(String url, ParamList query) {
		return false;
	}

	@Override
	public final void close() {
	}
}
