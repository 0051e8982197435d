/*
 * Drives the festival MIDlet's mini-app host scene with key presses. Each test loads
 * /miniapp_host.xml, writes a URL or key into the 'target' widget, moves focus to a button with UP
 * or DOWN and fires it, then waits for the 'status' widget or a store to change. A loopback
 * HttpServer serves whatever the files map holds at that moment, so serve() and files.clear()
 * decide which ADFs and images exist. start() boots the emulator as Festival.start does, but with
 * the JSR-75 file system and a fresh user.home. The later tests reach into TaskRunner and
 * UIManager by reflection; test8 stops the UI thread and runs last in name order.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Festival.DOWN;
import static unnamed.Festival.FIRE;
import static unnamed.Festival.UP;
import static unnamed.Festival.await;
import static unnamed.Festival.key;
import static unnamed.Festival.view;
import static unnamed.Festival.widget;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import com.sun.net.httpserver.HttpServer;

import net.prinevo.bemobile.ui.core.BeMobile;
import net.prinevo.bemobile.ui.core.UIManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Mini apps installed, opened and uninstalled by the buttons of /miniapp_host.xml, their ADFs
 * (/miniapp.xml) and images served over http; the host's stores and a socket request. The
 * mini-app index outlives a test, so the tests run in name order and the first two find it empty.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MiniAppTest {

    /**
     * The host's buttons in top-to-bottom focus order; press() compares positions in this list to
     * choose DOWN or UP.
     */
    private static final List<String> BUTTONS =
            Arrays.asList("install", "open", "uninstall", "save", "load", "shelve", "fetch", "chat");
    /**
     * Maps a request path to its response body. It is concurrent because the server thread reads
     * it while tests write to it, and a path not in it gets 404.
     */
    private static final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private static HttpServer http;
    private static String base;

    @BeforeClass
    public static void start() throws Exception {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", ex -> {
            byte[] body = files.get(ex.getRequestURI().getPath());
            // -1 sends no body with the 404.
            ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                ex.getResponseBody().write(body);
            }
            ex.close();
        });
        http.start();
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        // as Festival.start, with JSR-75 files (storePreference="file") under a fresh home
        System.setProperty("user.home", Files.createTempDirectory(Paths.get("target"), "emu-home").toString());
        Thread t = new Thread(() -> org.microemu.app.Headless.main(new String[] {"--usesystemclassloader",
                "--impl", "org.microemu.cldc.file.FileSystem", "unnamed.SpoonfedFestivalMidlet"}));
        t.setDaemon(true);
        t.start();
        // Same pause as Festival.start before UIManager is read.
        Thread.sleep(2000);
        await(() -> UIManager.instance != null && UIManager.instance.getCurrentView() != null);
    }

    @AfterClass
    public static void stop() {
        http.stop(0);
    }

    /** Serves a mini app's ADF with one image and returns the ADF's URL. */
    private static String serve(String id, String version, String image) throws Exception {
        // Every image path is served the same PNG bytes.
        files.put(image, Files.readAllBytes(Paths.get("src/main/resources/gfx/miniapp_icon.png")));
        String adf = new String(Files.readAllBytes(Paths.get("src/test/resources/miniapp.xml")), "UTF-8");
        // String.format fills the ADF template with the id, the version and the absolute image
        // URL, so each id gets its own ADF at /<id>.xml.
        files.put("/" + id + ".xml", String.format(adf, id, version, base + image).getBytes("UTF-8"));
        return base + "/" + id + ".xml";
    }

    /** A store as the MIDlet opens it by name, read afresh as after a restart. */
    private static DataStore store(String name) {
        return BeMobile.getInstance().getDataStore(name);
    }

    private static void host() throws Exception {
        AdfTest.load("/miniapp_host.xml");
        // Waits until the host scene, named home, is the current view.
        await(() -> "home".equals(view().getName()));
    }

    /** Sets the label the host's buttons read, clears its status, then focuses and fires a button. */
    private static void press(String button, String target) throws Exception {
        widget("target").setValue(target);
        widget("status").setValue("-");
        // Each round scans BUTTONS from the top for the focused button and presses one key toward
        // the wanted one. For example, going from open (1) to save (3) takes two DOWN presses. The
        // scan assumes one of BUTTONS has the focus.
        while (!widget(button).isFocused()) {
            int focused = 0;
            while (!widget(BUTTONS.get(focused)).isFocused()) {
                focused++;
            }
            key(BUTTONS.indexOf(button) > focused ? DOWN : UP);
        }
        key(FIRE);
    }

    /** The app's onInstalled / onUninstalled marks the host's status. */
    private static void press(String button, String url, String status) throws Exception {
        press(button, url);
        // press has just reset status to '-', so a value left over from an earlier press cannot
        // end the wait.
        await(() -> status.equals(widget("status").getValue()));
    }

    @Test
    public void test1UninstallNotInstalledInstall404AndMissingKeyChangeNothing() throws Exception {
        host();
        String gone = base + "/gone.xml";
        press("uninstall", gone);
        press("install", gone);
        press("load", "absent", "missing"); // on the task runner, after the two above
        // The failed uninstall and the 404 install left no index and stored no ADF for that URL.
        assertNull(BeMobile.getInstance().getMiniAppIndex());
        assertFalse(store(gone).contains("adf"));

        press("open", gone); // not installed: the default scene instead, and keys still act
        await(() -> widget("events") != null);
        key(DOWN);
        // From the default scene's first focus, DOWN lands on searchButton, which shows that keys
        // still work there.
        assertTrue(widget("searchButton").isFocused());
    }

    @Test
    public void test2UninstallClearsTheAppsStoresImagesAndEntry() throws Exception {
        host();
        // Both apps use the same image path, so its reference count should reach 2.
        String d = serve("d", "1", "/shared.png");
        String e = serve("e", "1", "/shared.png");
        String image = base + "/shared.png";
        press("install", d, "installed");
        press("install", e, "installed");
        // Puts a record into d's app data store, so the uninstall can be seen clearing it.
        BeMobile.getInstance().getDataStore("rms", "dAppData").putPermanent("k", "v".getBytes());
        // The count is stored as decimal text.
        assertEquals("2", new String(store("imageManagerCountDs").get(image)));

        press("uninstall", d, "uninstalled");
        assertFalse(store(d).contains("adf"));
        assertFalse(BeMobile.getInstance().getDataStore("rms", "dAppData").contains("k"));
        assertNull(BeMobile.getInstance().getMiniAppIndex(d));
        assertNotNull(BeMobile.getInstance().getMiniAppIndex(e));
        assertEquals("1", new String(store("imageManagerCountDs").get(image))); // e still uses it
        assertTrue(store("imageManagerDs").contains(image));

        press("uninstall", e, "uninstalled");
        // Once the last app using it is gone, both the image and its count entry are removed.
        assertFalse(store("imageManagerDs").contains(image));
        assertFalse(store("imageManagerCountDs").contains(image));
        // With no apps left the index is null, and its sharedds record is gone too.
        assertNull(BeMobile.getInstance().getMiniAppIndex());
        assertFalse(store("sharedds").contains("miniapps"));
    }

    @Test
    public void test3InstallKeepsAdfImageAndIndexEntryAndReinstallReplacesIt() throws Exception {
        host();
        String a = serve("a", "1", "/a.png");
        press("install", a, "installed");
        press("install", serve("b", "1", "/b.png"), "installed");
        // A version with XML entities, served under the same id and URL, so this third install is
        // a reinstall of a and shows how attribute text is escaped.
        serve("a", "2 &amp; &lt;&quot;3&quot;", "/a.png");
        press("install", a, "installed");

        // The stored ADF matches the bytes now served, that is, version 2.
        assertArrayEquals(files.get("/a.xml"), store(a).get("adf"));
        assertTrue(store("imageManagerDs").contains(base + "/a.png"));
        String index = new String(store("sharedds").get("miniapps"));
        Field cached = BeMobile.class.getDeclaredField("miniAppIndex");
        cached.setAccessible(true);
        // Clearing the cached field forces getMiniAppIndex to rebuild from sharedds.
        cached.set(BeMobile.getInstance(), null); // read back from the store, as after a restart
        assertEquals(index, new String(BeMobile.getInstance().getMiniAppIndex().load(null)));
        // Splitting on '<miniapp ' yields one more piece than there are matches, and the space
        // keeps '<miniapps' out. So 2 means a and b, and the reinstall replaced a's entry instead
        // of adding one.
        assertEquals(index, 2, index.split("<miniapp ").length - 1);
        // The entry must carry the reinstalled version with its entities kept escaped exactly as
        // served.
        assertTrue(index, index.contains("<miniapp adfUrl=\"" + a + "\" name=\"Name a\" vendor=\"Acme\" version=\"2 &amp; &lt;&quot;3&quot;\" desc=\"About a\" icon=\"pic\" />"));
    }

    @Test
    public void test4MiniAppOpensFromItsStoresAndExitOrDefaultMiniAppLeavesIt() throws Exception {
        host();
        String c = serve("c", "1", "/c.png");
        press("install", c, "installed");
        // From here every request gets 404, so opening c must use its stored ADF and cached image.
        files.clear();

        press("open", c);
        await(() -> "c".equals(view().getName()));
        assertNotNull(ImageManager.INSTANCE.getCachedImage("pic").getImage());
        key(FIRE); // Exit
        await(() -> widget("events") != null);

        host();
        press("open", c);
        await(() -> "c".equals(view().getName()));
        key(DOWN);
        key(FIRE); // Home
        await(() -> widget("events") != null);
    }

    @Test
    public void test5HostsFileStoreAndDataStoreKeepRecords() throws Exception {
        host();
        // The host scene's store is file-backed, which relies on the FileSystem implementation
        // passed at start.
        assertTrue(UIManager.instance.getCurrentScene().getStore() instanceof FileDataStore);
        press("save", "note");
        // A new FileDataStore with the same name reads the same file, so the saved record shows up
        // from outside the scene.
        await(() -> new FileDataStore("miniHostAppData").contains("note"));
        press("load", "note", "hello");

        press("shelve", "-");
        await(() -> store("shelf").contains("k1"));
        press("fetch", "-", "kept");
    }

    @Test
    public void test6SocketRequestSendsItsDataAndHandsOnEachAnswer() throws Exception {
        // Backlog 1 on loopback only; accept and the reads below time out after 5 s instead of
        // hanging.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            server.setSoTimeout(5000);
            host();
            press("chat", "socket://127.0.0.1:" + server.getLocalPort());
            try (Socket peer = server.accept()) {
                peer.setSoTimeout(5000);
                // readLine returns once a line end arrives or the stream closes.
                assertEquals("hello", new BufferedReader(new InputStreamReader(peer.getInputStream())).readLine());
                for (String answer : new String[] {"one", "two"}) {
                    peer.getOutputStream().write(answer.getBytes());
                    // Each answer must reach the status widget before the next one is written, so
                    // the two arrive as separate answers.
                    await(() -> answer.equals(widget("status").getValue()));
                }
            }
        }
    }

    /** A task for the TaskRunner that runs the given code when activated. */
    private static Actionable task(Runnable code) {
        // release does nothing because these tasks hold no resources.
        return new Actionable() {
            public void activate() {
                code.run();
            }

            public void release() {
            }
        };
    }

    @Test
    public void test7TaskRunnerRunsATaskQueuedAsItFallsIdleOrAfterAnErrorEndedItsWorker() throws Exception {
        TaskRunner runner = TaskRunner.INSTANCE;
        Field lock = TaskRunner.class.getDeclaredField("lock");
        Field worker = TaskRunner.class.getDeclaredField("worker");
        lock.setAccessible(true);
        worker.setAccessible(true);
        CountDownLatch started = new CountDownLatch(1), go = new CountDownLatch(1), ran = new CountDownLatch(2);
        runner.enqueue(task(() -> {
            started.countDown();
            try {
                go.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }));
        assertTrue(started.await(5, TimeUnit.SECONDS));
        Thread busy = (Thread) worker.get(runner);
        // Holding the runner's lock makes the worker block as soon as its task returns, so the
        // enqueue below lands in the gap between finishing one task and waiting for the next, and
        // the worker must still pick it up.
        synchronized (lock.get(runner)) {
            go.countDown();
            await(() -> busy.getState() == Thread.State.BLOCKED); // done, and about to wait for work
            runner.enqueue(task(ran::countDown));
        }
        // The count drops to 1 only once that queued task has run.
        await(() -> ran.getCount() == 1);

        runner.enqueue(task(() -> {
            throw new OutOfMemoryError("no room for the picture");
        }));
        // Waits until the Error from the task has ended that worker thread.
        await(() -> !busy.isAlive());
        // This enqueue must start a new worker; otherwise ran never reaches zero and the await
        // times out.
        runner.enqueue(task(ran::countDown));
        assertTrue(ran.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void test8StoppedUiThreadLogsItsCleanup() throws Exception {
        Method stop = UIManager.class.getDeclaredMethod("stop"); // as the MIDlet's destroyApp does
        Field thread = UIManager.class.getDeclaredField("thread");
        stop.setAccessible(true);
        thread.setAccessible(true);
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Captures stdout while the UI thread stops; the finally block puts the old stream back
        // even if invoke throws.
        System.setOut(new PrintStream(printed, true));
        try {
            stop.invoke(UIManager.instance);
            ((Thread) thread.get(UIManager.instance)).join(5000);
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString(), printed.toString().contains("INFO :: cleanup"));
    }
}
