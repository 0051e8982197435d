package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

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
        MiniApp scene = new MiniApp(UIManager.instance, adf);
        UIManager.instance.handle(new PrioritizedValue(20, null, scene));
        Festival.await(scene::isInitialised);
        Thread.sleep(500);
        return scene;
    }

    @Test
    public void yieldsViewsStylesRequestsAndActions() throws Exception {
        MiniApp scene = load("/adf_scene.xml");
        Festival.await(() -> UIManager.instance.getCurrentScene() == scene);

        Widget home = scene.getItem("home");
        assertSame(home, scene.getDefaultItem());
        assertSame(home, Festival.view());
        assertTrue(scene.hasItem("other"));
        assertEquals("other", scene.getItem("other").findByName("note").getValue());
        assertTrue(!scene.hasItem("status") && scene.getItem("absent") == null);

        Widget status = Festival.widget("status");
        assertSame(StyleRegistry.INSTANCE.getStyle("boxed"), status.getStyle());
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
    }

    @Test
    public void missingMainViewShowsNothingFromTheAdf() throws Exception {
        Widget before = Festival.view();
        MiniApp scene = load("/adf_nomain.xml");

        assertTrue(scene.hasItem("lonely"));
        assertNull(scene.getDefaultItem());
        assertSame(before, Festival.view());
        assertNotSame(scene, UIManager.instance.getCurrentScene());
    }
}
