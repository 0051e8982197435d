package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.BeforeClass;
import org.junit.Test;

public class SocketTransportTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    private static ServerSocket listen() throws Exception {
        // Port 0 lets the system pick a free port, the backlog of 1 is enough for the one
        // transport, and the socket listens on loopback only.
        return new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
    }

    @Test
    public void exchangesBytesAndCloses() throws Exception {
        try (ServerSocket server = listen()) {
            Recorder recorder = new Recorder();
            SocketTransport transport = new SocketTransport(recorder);
            assertTrue(transport.open("socket://127.0.0.1:" + server.getLocalPort(), null));
            try (Socket peer = server.accept()) {
                // A read that never gets its bytes fails after five seconds instead of hanging the
                // test.
                peer.setSoTimeout(5000);
                assertTrue(transport.send("ping".getBytes()));
                byte[] got = new byte[4];
                new DataInputStream(peer.getInputStream()).readFully(got);
                assertEquals("ping", new String(got));

                peer.getOutputStream().write("pong".getBytes());
                // The recorder's text is the failure message, so a failed wait shows what did
                // arrive.
                assertTrue(recorder.text(), recorder.await(() -> recorder.text().equals("pong")));

                transport.close();
                // A read of -1 shows that the transport's close ended the stream the peer reads.
                assertEquals("peer sees end of stream", -1, peer.getInputStream().read());
            }
            // The events must begin with open, sent and data in that order; any event after them,
            // such as a close, isn't checked.
            assertTrue(recorder.events(), recorder.events().startsWith("open sent data"));
        }
    }

    @Test
    public void reportsRefusedConnection() throws Exception {
        int port;
        // Closing the server at once leaves a port with no listener, so the connection is refused.
        try (ServerSocket unused = listen()) {
            port = unused.getLocalPort();
        }
        Recorder recorder = new Recorder();
        SocketTransport transport = new SocketTransport(recorder);
        transport.open("socket://127.0.0.1:" + port, null);
        // Only a close event is recorded, with no open before it.
        assertEquals("close ", recorder.events());
        assertNotNull(transport.getErrorMessage());
    }

    @Test
    public void closesSocketWhenServerEndsStream() throws Exception {
        try (ServerSocket server = listen()) {
            Recorder recorder = new Recorder();
            new SocketTransport(recorder).open("socket://127.0.0.1:" + server.getLocalPort(), null);
            try (Socket peer = server.accept()) {
                peer.setSoTimeout(5000);
                // Ending only the peer's output sends end of stream to the transport, and the read
                // below then shows the transport closed its side in answer.
                peer.shutdownOutput();
                assertTrue(recorder.await(() -> recorder.events().contains("close")));
                assertEquals(-1, peer.getInputStream().read());
            }
        }
    }
}
