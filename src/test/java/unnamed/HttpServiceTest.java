/*
 * Runs HttpService against a JDK HttpServer on loopback after Emulator.start() has brought up the
 * emulator runtime it needs. The handlers record what each request carried in volatile static
 * fields (query, auth, session), and the test methods assert on those fields. The fields are
 * shared across tests and never reset, so a test that reads one must make a request that writes it
 * first. Contexts cover echo, gzip, a 301 redirect, a 404 and a session header; one test starts a
 * second server on a non-loopback address.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.zip.GZIPOutputStream;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class HttpServiceTest {

    private static HttpServer server;
    private static String base;
    /**
     * Written by server handler threads and read by the test thread, hence volatile.
     */
    private static volatile String query;
    private static volatile String auth;
    /**
     * Set by the test before each /gzip request; the handler compresses whatever it holds when the
     * request arrives.
     */
    private static volatile String zipped;
    private static volatile String session;

    @BeforeClass
    public static void startServer() throws Exception {
        Emulator.start();
        // Port 0 lets the OS pick a free port; backlog 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/echo", ex -> {
            query = ex.getRequestURI().getRawQuery();
            auth = ex.getRequestHeaders().getFirst("Authorization");
            reply(ex, 200, "hello".getBytes());
        });
        server.createContext("/gzip", ex -> {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (GZIPOutputStream gz = new GZIPOutputStream(bytes)) {
                gz.write(zipped.getBytes("UTF-8"));
            }
            ex.getResponseHeaders().set("Content-Encoding", "gzip");
            reply(ex, 200, bytes.toByteArray());
        });
        server.createContext("/old", ex -> {
            // Absolute Location back to /echo, so a redirect that is followed ends with the body
            // 'hello'.
            ex.getResponseHeaders().set("Location", base + "/echo");
            reply(ex, 301, new byte[0]);
        });
        server.createContext("/missing", ex -> reply(ex, 404, "gone".getBytes()));
        server.createContext("/session", ex -> {
            session = ex.getRequestHeaders().getFirst("sessionID");
            ex.getResponseHeaders().set("sessionID", "s1");
            reply(ex, 200, "ok".getBytes());
        });
        server.start();
        // The bound port is known only from the server, so every URL is built from base.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    private static void reply(HttpExchange ex, int code, byte[] body) throws IOException {
        // For HttpExchange a length of -1 means no body, while 0 would mean a chunked body of
        // unknown length, so empty replies must pass -1.
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    /**
     * The recorder may be null when a test checks no listener events.
     */
    private static HttpService get(String path, Recorder recorder) {
        HttpService s = new HttpService(recorder);
        s.setUrl(base + path);
        return s;
    }

    @Test
    public void sendsParamsAsQueryAndHandsBodyToListener() {
        ParamList params = new ParamList();
        params.addParam(new ValueNode("a", "1"));
        params.addParam(new ValueNode("b", "x y&z"));
        Recorder recorder = new Recorder();
        HttpService s = new HttpService(recorder);

        // The params are appended after the URL's own query with '&'. The expected query shows the
        // space encoded as %20 and '&' as %26, so the two values cannot blur into a third
        // parameter.
        assertTrue(s.open(base + "/echo?k=v", params));
        assertTrue(s.sendEmpty());

        assertEquals("k=v&a=1&b=x%20y%26z", query);
        assertNull(auth);
        assertEquals("hello", new String(s.getResponse()));
        assertEquals("hello", recorder.text());
        // Each event is followed by one space: open, then data carrying the whole body, then
        // reset.
        assertEquals("open data reset ", recorder.events());
    }

    @Test
    public void inflatesGzipBody() throws Exception {
        StringBuilder longBody = new StringBuilder();
        for (int i = 0; i < 400; i++) {
            // i*7919 % 1000 scatters the numbers over 0..999, so the 400 lines are not a plain
            // repeat.
            longBody.append("line ").append(i * 7919 % 1000).append(i % 3 == 0 ? " fest\n" : " stage;");
        }
        // a short body compresses with fixed Huffman codes, a long one with dynamic codes
        for (String body : new String[] { "hello gzip", longBody.toString() }) {
            zipped = body;
            // The handler reads zipped while it serves this request, so zipped must be set first.
            HttpService s = get("/gzip", null);
            assertTrue(s.getErrorMessage(), s.sendEmpty());
            assertEquals(body, new String(s.getResponse(), "UTF-8"));
        }
    }

    @Test
    public void followsMovedPermanently() {
        HttpService s = get("/old", null);
        // sendEmpty must follow the 301 Location and return the body from /echo.
        assertTrue(s.getErrorMessage(), s.sendEmpty());
        assertEquals("hello", new String(s.getResponse()));
    }

    @Test
    public void sendsBasicAuthFromUserAndPassword() {
        HttpService s = get("/echo", null);
        s.setUsername("fan");
        s.setPassword("s3cret!");
        assertTrue(s.sendEmpty());
        // The expected header is 'Basic ' plus Base64 of user:password, as RFC 7617 defines it.
        assertEquals("Basic " + java.util.Base64.getEncoder().encodeToString("fan:s3cret!".getBytes()), auth);
    }

    @Test
    public void sendsNoCredentialsOverPlainHttpToAnotherHost() throws Exception {
        // Takes the first non-loopback IPv4 address of any interface; without one the test is
        // skipped, not failed.
        InetAddress lan = Collections.list(NetworkInterface.getNetworkInterfaces()).stream()
                .flatMap(i -> Collections.list(i.getInetAddresses()).stream())
                .filter(a -> a instanceof Inet4Address && !a.isLoopbackAddress()).findFirst().orElse(null);
        Assume.assumeNotNull(lan); // a host reached over the network, not this device's loopback
        HttpServer other = HttpServer.create(new InetSocketAddress(lan, 0), 0);
        other.createContext("/echo", ex -> {
            auth = ex.getRequestHeaders().getFirst("Authorization");
            reply(ex, 200, "hello".getBytes());
        });
        other.start();
        try {
            // A sentinel: the handler would overwrite it, even with null, so if it is unchanged
            // afterwards no request reached that server.
            auth = "none sent";
            HttpService s = new HttpService(null);
            s.setUrl("http://" + lan.getHostAddress() + ":" + other.getAddress().getPort() + "/echo");
            s.setUsername("fan");
            s.setPassword("s3cret!");
            assertFalse(s.sendEmpty());
            assertEquals("none sent", auth);
            assertTrue(s.getErrorMessage(), s.getErrorMessage().contains("https"));
        } finally {
            other.stop(0);
        }
    }

    @Test
    public void sendsBackTheSessionIdTheServerGaveToAnotherPathOfTheSameBase() {
        // The first response sets sessionID s1; the second request, to another path under the same
        // base, must send it back.
        assertTrue(get("/session/login", null).sendEmpty());
        assertTrue(get("/session/data", null).sendEmpty());
        assertEquals("s1", session);
    }

    @Test
    public void failsOnErrorStatusWithMessage() {
        Recorder recorder = new Recorder();
        HttpService s = get("/missing", recorder);
        assertFalse(s.sendEmpty());
        assertTrue(s.getErrorMessage(), s.getErrorMessage().contains("404"));
        assertNull(s.getResponse());
        // On failure the listener hears close first and gets no data.
        assertTrue(recorder.events(), recorder.events().startsWith("close "));
        assertEquals("", recorder.text());

        // The same instance is reused, and a later success clears the earlier error message.
        s.setUrl(base + "/echo"); // a later send that succeeds says so
        assertTrue(s.sendEmpty());
        assertNull(s.getErrorMessage());
    }
}
