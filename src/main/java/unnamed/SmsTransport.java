/*
 * A Transport for the "sms" protocol that does nothing: open, send and sendEmpty always return
 * false, and close has no effect.
 */
package unnamed;

public final class SmsTransport extends Transport {

	public SmsTransport(DataListener listener) {
		super(listener);
	}

	@Override
	public final String getProtocol() {
		return "sms";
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
	public final boolean open(String uri, ParamList params) {
		return false;
	}

	@Override
	public final void close() {

	}

}
