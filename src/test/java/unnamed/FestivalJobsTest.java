/*
 * End-to-end tests that drive the festival app only through key presses, against a stub listings
 * server started on port 18080 before the app itself. The statically imported helpers supply the
 * app control used here: start, key, await, widget, view, rows, type and the key constants. Every
 * test begins with home, which returns focus to the search field, and reads results back from
 * widget values and listings.xml. Tests run in name order and share one app and its store: test3
 * starts with no favourites, and test9 exits the app, so it must stay last.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Festival.*;

import java.io.File;
import java.lang.reflect.Field;
import java.net.Socket;
import java.util.*;

import javax.microedition.lcdui.Image;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import net.prinevo.bemobile.ui.core.UIManager;
import net.prinevo.bemobile.ui.core.Widget;

import org.junit.*;
import org.junit.runners.MethodSorters;
import org.xml.sax.InputSource;

/** A phone user's jobs by keys, with the listings stub; tests share one app, in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FestivalJobsTest {

    /**
     * Stub server process, started once for the class and destroyed after all tests.
     */
    private static Process server;

    @BeforeClass
    public static void begin() throws Exception {
        // Runs the stub as a single-file Java program with its output discarded.
        server = new ProcessBuilder("java", "stubs/ListingsServer.java", "18080")
                .redirectOutput(new File("/dev/null")).start();
        // Retries a TCP connect until the port accepts, so the app never starts before the stub
        // listens.
        await(() -> {
            try (Socket s = new Socket("127.0.0.1", 18080)) {
                return true;
            } catch (Exception e) {
                return false;
            }
        });
        start();
        // Each later test relies on this full list of 12 rows being present.
        await(() -> rows("events") == 12);
    }

    @AfterClass
    public static void end() throws Exception {
        server.destroy();
        // Waiting for the process to end frees the port before another run binds it.
        server.waitFor();
    }

    @Test
    public void test1FetchAndRefresh() throws Exception {
        home();
        // A refresh replaces the row widgets, so a different first child shows that the reload
        // happened.
        Widget first = widget("events").getFirstMatchingChild();
        keys(LEFT_SOFT, DOWN, LEFT_SOFT); // Menu > Refresh
        await(() -> widget("events").getFirstMatchingChild() != first);
        assertEquals(12, rows("events"));
        // A set of the same size shows the refreshed list holds no duplicate names.
        assertEquals(12, new HashSet<>(names("events")).size());
    }

    @Test
    public void test2Browse() throws Exception {
        home();
        List<String> names = names("events");
        keys(DOWN, DOWN, FIRE);
        assertEquals(event(names.get(0)), details());
        assertEquals("", text("answer")); // until Add answers
        // Back returns to the list with the first row still focused, so one Down opens the second
        // event.
        keys(RIGHT_SOFT, DOWN, FIRE);
        assertEquals(event(names.get(1)), details());
        for (String id : new String[] {"name", "date", "time", "venue", "description"}) {
            BaseWidget label = (BaseWidget) widget(id); // sized and placed for this event's text
            // Expected width is the text width plus 4; the id is the failure message, so a
            // mismatch names the label.
            assertEquals(id, label.getRenderStyle().getFont().getStringWidth(text(id)) + 4, label.getWidth());
            assertEquals(id, 2, label.textX);
        }
        keys(RIGHT_SOFT, DOWN, DOWN, DOWN); // the fifth row, below the list's first screen
        Widget row = widget("events").getFirstMatchingChild();
        for (int i = 0; i < 4; i++) {
            row = row.getNextMatchingSibling();
        }
        Widget list = widget("listings");
        Field scroll = ScrollableContainer.class.getDeclaredField("offsetY");
        scroll.setAccessible(true);
        // Puts the row's absolute y, the list's private scroll offset and the list's top together
        // into the row's place in the list's visible area.
        int y = row.getAbsoluteY() + scroll.getInt(list) - list.getAbsoluteY();
        assertTrue("row on screen", row.isFocused() && y >= 0 && y + row.getHeight() <= list.getHeight());
        Widget button = widget("searchButton"); // drawn as it stands, under no scrolled row
        int w = button.getWidth(), h = button.getHeight();
        // Renders the full 176 by 220 screen and the button alone, then compares the button's
        // rectangle pixel by pixel.
        Image screen = Image.createImage(176, 220), alone = Image.createImage(w, h);
        view().renderAt(screen.getGraphics(), 0, 0, 0);
        button.paintWidget(alone.getGraphics());
        int[] drawn = new int[w * h], own = new int[w * h];
        screen.getRGB(drawn, 0, w, button.getAbsoluteX(), button.getAbsoluteY(), w, h);
        alone.getRGB(own, 0, w, 0, 0, w, h);
        assertArrayEquals(own, drawn);
    }

    @Test
    public void test3Favourites() throws Exception {
        home();
        List<String> names = names("events");
        add(DOWN, DOWN);
        keys(LEFT_SOFT);
        // Adding the same event again reaches the service's add branch, which finds the ID and
        // answers "Already exists".
        await(() -> "Already exists".equals(text("answer")));
        favourites(1);
        assertEquals(names.subList(0, 1), names("favouriteEvents"));
        home();
        // Home returns to search, so three Downs open the second event.
        add(DOWN, DOWN, DOWN);
        favourites(2);
        List<String> favs = names("favouriteEvents");
        // Compared as sets, so the order of the favourites list is not asserted.
        assertEquals(new HashSet<>(names.subList(0, 2)), new HashSet<>(favs));
        keys(LEFT_SOFT); // Remove, on the focused first row
        await(() -> rows("favouriteEvents") == 1);
        // After the first row is removed, only the other favourite remains.
        assertEquals(favs.subList(1, 2), names("favouriteEvents"));
        keys(LEFT_SOFT);
        await(() -> rows("favouriteEvents") == 0);
        // Forced visible first, so the hide that follows is an observable change.
        widget("favouriteListings").setVisible(true);
        keys(LEFT_SOFT); // nothing stored: onError hides the list
        await(() -> !widget("favouriteListings").isVisible());
    }

    @Test
    public void test4Search() throws Exception {
        home();
        type("jazz");
        keys(DOWN, FIRE);
        await(() -> rows("events") < 12);
        // Search for "jazz" leaves just one event visible.
        assertEquals("[Jazz Late]", names("events").toString());
        home();
        type("xyz"); // "jazzxyz"
        keys(DOWN, FIRE);
        await(() -> rows("events") == 0);
        // With no rows left, Up returns focus to the search field.
        keys(UP);
        assertTrue(widget("search").isFocused());
    }

    @Test
    public void test9Exit() throws Exception {
        home();
        keys(RIGHT_SOFT);
        Field running = UIManager.class.getDeclaredField("running");
        running.setAccessible(true);
        // Polls UIManager's private running flag for up to 50 times 100 ms, about 5 seconds.
        for (int i = 0; i < 50 && running.getBoolean(UIManager.instance); i++) {
            Thread.sleep(100);
        }
        assertFalse(running.getBoolean(UIManager.instance));
    }

    /** From search, opens a row and adds it. */
    private static void add(int... downs) throws InterruptedException {
        keys(downs);
        keys(FIRE, LEFT_SOFT);
        // The answer label reads "Added." only after the service stores the ID.
        await(() -> "Added.".equals(text("answer")));
    }

    /** Back, Menu > Favourites. */
    private static void favourites(int rows) throws InterruptedException {
        keys(RIGHT_SOFT, LEFT_SOFT, LEFT_SOFT);
        // Checks that the view switched before waiting on its rows.
        assertEquals("favourites", view().getName());
        await(() -> rows("favouriteEvents") == rows);
    }

    /** Back to main, up to search. */
    private static void home() throws InterruptedException {
        // Capped at 15 presses, so a lost path fails the assertion below rather than looping
        // forever.
        for (int i = 0; i < 15 && !(widget("search") != null && widget("search").isFocused()); i++) {
            keys(widget("search") != null ? UP : RIGHT_SOFT); // no search field: not on main
        }
        assertTrue(widget("search").isFocused());
    }

    private static void keys(int... codes) throws InterruptedException {
        for (int code : codes) {
            key(code);
        }
    }

    private static List<String> names(String list) {
        List<String> names = new ArrayList<>();
        for (Widget w = widget(list).getFirstMatchingChild(); w != null; w = w.getNextMatchingSibling()) {
            // Hidden rows are skipped, so filtered-out events are not counted.
            if (w.isVisible()) {
                names.add((String) w.getFirstMatchingChild().getValue());
            }
        }
        return names;
    }

    /** An event's details as listings.xml has them. */
    private static List<String> event(String name) throws Exception {
        InputSource d = new InputSource("stubs/listings.xml");
        XPath x = XPathFactory.newInstance().newXPath();
        // The venue is the name of the item whose id equals this event's member id.
        String e = "//item[@name='" + name + "']/";
        return Arrays.asList(name, x.evaluate(e + "date", d), x.evaluate(e + "time", d),
                x.evaluate("//item[@id=" + e + "/member/@id]/@name", d), x.evaluate(e + "desc", d));
    }

    private static List<String> details() {
        assertEquals("details", view().getName());
        return Arrays.asList(text("name"), text("date"), text("time"), text("venue"), text("description"));
    }

    private static String text(String id) {
        return (String) widget(id).getValue();
    }
}
