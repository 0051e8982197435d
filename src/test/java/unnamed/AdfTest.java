/*
 * Loads small application definition documents into the already running festival app and checks
 * what each resulting scene offers. The load helper posts the scene the way the program does,
 * waits until it reports itself initialised, then pauses briefly so lookups see it settled. One
 * test reads views, the default item, a style's painted border, a request's built URL, an onLoaded
 * binding and a button's key handlers. The other checks that a document with no main view leaves
 * the app on the festival scene. Festival.start must run first, so each test class starts it once.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Image;

import net.prinevo.bemobile.ui.core.MiniApp;
import net.prinevo.bemobile.ui.core.UIManager;
import net.prinevo.bemobile.ui.core.Widget;

import org.junit.BeforeClass;
import org.junit.Test;

/** Small ADFs loaded into the running festival app, as the program switches scenes. */
public class AdfTest {

    @BeforeClass
    public static void start() throws Exception {
        Festival.start();
    }

    /** Queues the scene for the UI thread, as MiniApp.release does; it loads on the TaskRunner. */
    static MiniApp load(String adf) throws InterruptedException {
        // Constructing the MiniApp does not load it; loading happens after the UI manager picks up
        // the queued event.
        MiniApp scene = new MiniApp(UIManager.instance, adf);
        // handle only queues the event, so the scene cannot be inspected until the wait below
        // succeeds.
        UIManager.instance.handle(new Event(20, null, scene));
        Festival.await(scene::isInitialised);
        // Being initialised does not yet make the scene current, so the half-second pause lets the
        // UI thread catch up; callers that need it current still wait for that.
        Thread.sleep(500);
        return scene;
    }

    @Test
    public void yieldsViewsStylesRequestsAndActions() throws Exception {
        // System.out is swapped for a buffer so the scene's onStart output can be checked; the
        // finally restores it even if loading throws.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        MiniApp scene;
        try {
            scene = load("/adf_scene.xml");
        } finally {
            System.setOut(out);
        }
        // Passing the whole printed text as the message shows what onStart actually wrote when the
        // check fails.
        assertTrue(printed.toString(), printed.toString().contains("param0, started")); // onStart
        Festival.await(() -> UIManager.instance.getCurrentScene() == scene);

        Widget home = scene.getItem("home");
        assertSame(home, scene.getDefaultItem());
        assertSame(home, Festival.view());
        assertTrue(scene.hasItem("other"));
        assertEquals("other", scene.getItem("other").findByName("note").getValue());
        // "status" is a widget inside a view, not a scene item, so hasItem is false; an unknown
        // name gives null instead of throwing.
        assertTrue(!scene.hasItem("status") && scene.getItem("absent") == null);
        assertEquals("x", Festival.widget("w1").getValue()); // a <widget type="label">

        Widget status = Festival.widget("status");
        assertSame(StyleRegistry.INSTANCE.getStyle("boxed"), status.getStyle());
        // The widget is painted into its own offscreen image, and the pixel at 0,0 must be the
        // border colour of the "boxed" style; the mask drops the alpha byte.
        Image image = Image.createImage(status.getWidth(), status.getHeight());
        status.paintWidget(image.getGraphics());
        int[] corner = new int[1];
        image.getRGB(corner, 0, 1, 0, 0, 1, 1);
        assertEquals(0x123456, corner[0] & 0xFFFFFF); // the style's border

        Request listing = scene.getAttribute("listing");
        assertTrue(scene.hasAttribute("listing"));
        assertEquals("listing", listing.getName());
        assertEquals("http://h/list?type=event", listing.buildUrl());
        assertTrue(listing.toString().contains("protocol: spoonfedService dataType: string"));

        // the application's <action event="onLoaded"> binds a literal into the main view
        Festival.await(() -> "loaded".equals(Festival.widget("status").getValue()));

        // keyPressed and keyReleased are called separately, rather than as one key press, so the
        // handler's result can be checked between them.
        UIManager.instance.keyPressed(Festival.DOWN); // the focused button's key handlers
        Festival.await(() -> "down".equals(Festival.widget("keyLog").getValue()));
        UIManager.instance.keyReleased(Festival.DOWN);
        Festival.await(() -> "up".equals(Festival.widget("keyLog").getValue()));
    }

    @Test
    public void missingMainViewGivesWayToTheDefaultScene() throws Exception {
        // This document names no main view, so the scene has no default item and the app falls
        // back to the main view of /spoonfed_festival.xml.
        MiniApp scene = load("/adf_nomain.xml");

        assertTrue(scene.hasItem("lonely"));
        assertNull(scene.getDefaultItem());
        Festival.await(() -> UIManager.instance.getCurrentScene() != null && "main".equals(Festival.view().getName())
                && "/spoonfed_festival.xml".equals(UIManager.instance.getCurrentScene().getUrl()));
    }
}
