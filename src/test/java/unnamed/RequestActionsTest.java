/*
 * One loopback HttpServer answers every path through answer(), which chooses the body, status and
 * headers by path. /count increments a shared counter so that caching can be checked. start()
 * writes requests_run.xml beside the scene resource, boots the MIDlet through Festival, loads that
 * copy and waits for the scene named r. Tests run in name order and share the scene, its focus and
 * the counter: press only moves the focus down, test5 expects one hit on /count, and test7 reads
 * the counter relative to its current value.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.microedition.lcdui.Image;

import net.prinevo.bemobile.ui.core.UIManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Binds, requests, answers and caching from /requests_scene.xml, its @BASE@ set to a local http
 * server; one scene, each test fires its button with the fire key.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RequestActionsTest {

    private static HttpServer server;
    private static String base;
    /**
     * Hits on /count so far; test5 and test7 read it.
     */
    private static final AtomicInteger counted = new AtomicInteger();
    /**
     * "zipped" in two dynamic blocks: in the first, one zero run covers the last two literal
     * lengths and the first distance length; the second's distance lengths begin by repeating the
     * last literal length.
     */
    private static final byte[] DYNAMIC = Base64.getDecoder().decode(
            "H4sIAAAAAAAA/xTCIQEAAACAoL02s+sNEF4wWBIAAAAA6Cx0/icsGVdowuIGAAAA");

    @BeforeClass
    public static void start() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", RequestActionsTest::answer);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The resource is opened as a file path, so it must sit on disk. The rewritten copy goes
        // beside it, where AdfTest.load can find it as /requests_run.xml.
        Path adf = Paths.get(RequestActionsTest.class.getResource("/requests_scene.xml").toURI());
        Files.write(adf.resolveSibling("requests_run.xml"),
                new String(Files.readAllBytes(adf), "UTF-8").replace("@BASE@", base).getBytes("UTF-8"));
        Festival.start();
        AdfTest.load("/requests_run.xml");
        Festival.await(() -> "r".equals(Festival.view().getName()));
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
    }

    private static void answer(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] body = "plain".getBytes();
        int code = 200;
        // Any path not matched below gets 200 with the body 'plain'.
        if (path.equals("/echo")) {
            // Echoes the raw query back, so /echo requests must carry one.
            body = ex.getRequestURI().getRawQuery().getBytes();
        } else if (path.equals("/text")) {
            body = "a;b;c".getBytes();
        } else if (path.equals("/xml")) {
            // Two item elements around a note, so a list that keeps only items shows 2 rows.
            body = "<r><item id=\"1\" name=\"One\"/><note/><item id=\"2\" name=\"Two\"/></r>".getBytes();
        } else if (path.equals("/gz")) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (GZIPOutputStream gz = new GZIPOutputStream(bytes)) {
                gz.write("zipped".getBytes());
            }
            ex.getResponseHeaders().set("Content-Encoding", "gzip");
            body = bytes.toByteArray();
        } else if (path.equals("/gzDynamic")) {
            ex.getResponseHeaders().set("Content-Encoding", "gzip");
            body = DYNAMIC;
        } else if (path.equals("/301") || path.equals("/307")) {
            ex.getResponseHeaders().set("Location", base + "/plain");
            // The status comes from the path, 301 or 307, and both redirect to /plain.
            code = Integer.parseInt(path.substring(1));
            body = new byte[0];
        } else if (path.equals("/auth")) {
            String expected = "Basic " + Base64.getEncoder().encodeToString("u:p".getBytes());
            body = "welcome".getBytes();
            // 200 only for user u with password p; any other header gets 401 with the same body.
            code = expected.equals(ex.getRequestHeaders().getFirst("Authorization")) ? 200 : 401;
        } else if (path.equals("/count")) {
            body = ("hit" + counted.incrementAndGet()).getBytes();
        } else if (path.equals("/img")) {
            try {
                body = Files.readAllBytes(Paths.get(RequestActionsTest.class.getResource("/gfx/miniapp_icon.png").toURI()));
            } catch (Exception e) {
                throw new IOException(e);
            }
        } else if (path.equals("/missing")) {
            // A 404 that keeps the default 'plain' body.
            code = 404;
        }
        // An empty body is sent as length -1, which means no body.
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    /** Moves the focus down to the button and fires it. */
    private static void press(String button) throws Exception {
        // At most five DOWN presses and never UP, so a button above the focus, or more than five
        // steps down, fails the assert below.
        for (int i = 0; i < 5 && !Festival.widget(button).isFocused(); i++) {
            Festival.key(Festival.DOWN);
        }
        assertTrue(button + " focused", Festival.widget(button).isFocused());
        Festival.key(Festival.FIRE);
    }

    private static String text(String id) {
        // valueOf turns a null value into the text 'null' instead of throwing.
        return String.valueOf(Festival.widget(id).getValue());
    }

    private static void awaitText(String id, String value) throws Exception {
        Festival.await(() -> value.equals(text(id)));
    }

    @Test
    public void test2BindFromWidgetsFocusLiteralAndAnswer() throws Exception {
        press("binds");
        assertEquals("abc", text("copy"));
        assertEquals("binds", text("focusCopy"));
        assertFalse(Festival.widget("term").isVisible()); // a literal into a named property
        Festival.await(() -> Festival.rows("rows") == 3); // the answer "a;b;c" split on ';'
    }

    @Test
    public void test3NamedAndAdHocRequestsWithTheirChildrenAndEvents() throws Exception {
        press("named"); // starts with an unknown request name, which must not stop the rest
        Festival.await(() -> Festival.widget("done").isVisible()); // [onCompleted]:show(..)
        String query = text("echoed"); // echoed = echo(..): the server echoes the query
        assertTrue(query, query.contains("term=abc") && query.contains("ref=term"));
        // Uses the same date helper as the app, so the check holds on any day.
        assertTrue(query, query.contains("today=" + DateHelper.formatDateAfterDays(0))
                && query.contains("day=" + DateHelper.formatDateAfterDays(1)));
        assertTrue(Festival.widget("opened").isVisible() && Festival.widget("closed").isVisible());
        // The image arrives asynchronously, so the test waits for a data source before checking
        // its type.
        Festival.await(() -> Festival.widget("img").getDataSource() != null);
        assertTrue(Festival.widget("img").getDataSource().getValue() instanceof Image);
    }

    @Test
    public void test4AnswerTypesAuthGzipRedirectsAndErrorStatus() throws Exception {
        press("types");
        awaitText("object", "plain");
        assertEquals(2, Festival.rows("items")); // only <item> kept
        assertEquals("zipped", text("zipped"));
        // Decodes DYNAMIC with java.util.zip as well, which shows the bytes are a valid gzip
        // stream of the same six bytes the app must produce.
        DataInputStream unzip = new DataInputStream(new GZIPInputStream(new ByteArrayInputStream(DYNAMIC)));
        byte[] plain = new byte[6];
        unzip.readFully(plain);
        assertEquals(-1, unzip.read()); // java.util.zip reads the same stream
        assertEquals("zipped", new String(plain));
        assertEquals("zipped", text("zippedDynamic"));
        assertEquals("plain", text("moved301"));
        assertEquals("plain", text("moved307"));
        assertEquals("welcome", text("authed"));
        assertTrue(text("failed"), text("failed").contains("404")); // onError
    }

    @Test
    public void test5CacheServesTheStoreAndStoreStandsAlone() throws Exception {
        press("cache");
        // The first fetch through the cache hits the server once.
        awaitText("cached", "hit1");
        awaitText("storedOut", "abc");
        Festival.await(() -> UIManager.instance.getCurrentScene().getStore().contains("k1"));

        // The value is cleared and the still-focused cache button fired again; the answer must
        // come from the store, so it is hit1 again and the counter stays at 1.
        Festival.widget("cached").setValue("");
        Festival.key(Festival.FIRE);
        awaitText("cached", "hit1");
        assertEquals(1, counted.get());
    }

    @Test
    public void test6SysoutPrintsItsParametersPastResetLoadAndAFailedRequest() throws Exception {
        // Cleared so the wait at the end can only be met by a new value.
        Festival.widget("zipped").setValue("");
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Captures stdout only while the button is pressed; the finally block restores it.
        System.setOut(new PrintStream(printed, true));
        try {
            press("misc");
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString(), printed.toString().contains("param0, hello"));
        assertTrue(printed.toString(), printed.toString().contains("key, value"));
        awaitText("zipped", "zipped"); // sent after the request of an unknown protocol
    }

    @Test
    public void test7ARequestActivatesAgainAfterItClosedAndOneOfAnUnknownProtocolWaits() {
        // Activating a request with an unknown protocol must return without throwing, or the test
        // stops here.
        new Request("unknown", base + "/plain", "nosuch", "string").activate();

        int before = counted.get();
        Request again = new Request("again", base + "/count", "http", "string");
        again.activate();
        again.activate(); // its first answer closed it
        // Two server hits, and the result holds the answer to the second.
        assertEquals(before + 2, counted.get());
        assertEquals("hit" + (before + 2), again.getResult().getValue());
    }
}
