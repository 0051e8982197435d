/*
 * A Transport registered for "tcp" whose operations do nothing: open, send and sendEmpty always
 * return false and close is empty.
 */
package unnamed;

public final class TcpConnection
extends Transport {
    public TcpConnection(DataListener dataListener) {
        super(dataListener);
    }

    @Override
    public final String getProtocol() {
        return "tcp";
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
    public final boolean open(String url, ParamList params) {
        return false;
    }

    @Override
    public final void close() {
    }
}
