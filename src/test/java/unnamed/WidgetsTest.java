package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Festival.*;

import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.IntStream;

import javax.microedition.lcdui.Image;

import com.sun.net.httpserver.HttpServer;

import net.prinevo.bemobile.ui.core.UIManager;
import net.prinevo.bemobile.ui.core.Widget;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The widgets and styles an ADF offers, one job per test, each from a small ADF loaded into the
 * running festival MIDlet and driven with keys; fetched images and data come from a local server.
 */
public class WidgetsTest {

    /**
     * Three items with paging attributes: three pages, page index 2.
     */
    private static final String FRUIT = "<root><items type=\"fruit\" numberofpages=\"3\" pageindex=\"2\">"
            + "<item id=\"1\" name=\"Apple\"/><item id=\"2\" name=\"Banana\"/><item id=\"3\" name=\"Cherry\"/></items></root>";

    private static HttpServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // /fruit answers CSV and /fruit.xml answers FRUIT; any other path is read from the
            // test classpath.
            byte[] body = path.equals("/fruit") ? "Apple,Banana,Cherry".getBytes()
                    : path.equals("/fruit.xml") ? FRUIT.getBytes() : read(path);
            // A missing resource gives 404 with length -1, so no body is written.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        Festival.start();
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
    }

    private static byte[] read(String resource) {
        URL url = WidgetsTest.class.getResource(resource);
        try {
            // null for a missing resource or one that cannot be read as a file, which the server
            // turns into 404.
            return url == null ? null : Files.readAllBytes(Paths.get(url.toURI()));
        } catch (Exception e) {
            return null;
        }
    }

    /** Loads a test ADF, "PORT" in it made the server's port, and awaits its view v. */
    private static void load(String adf) throws Exception {
        // Every "PORT" in the ADF becomes the server's port. The copy is written as run_<name> at
        // the classpath root.
        String text = new String(read("/" + adf), "UTF-8").replace("PORT", "" + server.getAddress().getPort());
        Files.write(Paths.get(WidgetsTest.class.getResource("/").toURI()).resolve("run_" + adf), text.getBytes("UTF-8"));
        AdfTest.load("/run_" + adf);
        // Every test ADF names its view "v"; the load counts as done once that view shows.
        await(() -> "v".equals(view().getName()));
    }

    private static Widget w(String id) {
        return widget(id);
    }

    /** The widget painted alone, as 0xRRGGBB pixels row by row. */
    private static int[] paint(Widget widget) {
        // The image has the widget's own size; a pixel (x, y) is at y * width + x.
        return pixels(widget, widget.getWidth(), widget.getHeight());
    }

    /** The 176 x 220 screen as the UI thread draws the current view. */
    private static int[] screen() {
        // 176 x 220 is the screen size, so screen()[y * 176 + x] is the pixel (x, y): 15 * 176 +
        // 174 is (174, 15).
        return pixels(null, 176, 220);
    }

    private static int[] pixels(Widget widget, int width, int height) {
        Image image = Image.createImage(width, height);
        if (widget == null) {
            // The whole view is rendered, title and command bar included.
            view().renderAt(image.getGraphics(), 0, 0, 0);
        } else {
            widget.paintWidget(image.getGraphics()); // unclipped
        }
        int[] rgb = new int[width * height];
        image.getRGB(rgb, 0, width, 0, 0, width, height);
        for (int i = 0; i < rgb.length; i++) {
            // The alpha byte is dropped, so pixels compare with plain 0xRRGGBB constants.
            rgb[i] &= 0xFFFFFF;
        }
        return rgb;
    }

    private static int count(int[] pixels, int rgb) {
        int n = 0;
        for (int p : pixels) {
            n += p == rgb ? 1 : 0;
        }
        return n;
    }

    /** The values of a list's rows, the active (selected) ones marked with *. */
    private static String rows(Widget list) {
        String values = "";
        for (Widget row = list.getFirstMatchingChild(); row != null; row = row.getNextMatchingSibling()) {
            // Each value is followed by a space, or "* " when active; the trailing space is
            // trimmed.
            values += row.getValue() + (row.isActive() ? "* " : " ");
        }
        return values.trim();
    }

    private static String text(String id) {
        return ((TextInput) w(id)).getText();
    }

    private static void keys(int key, int n) throws Exception {
        for (int i = 0; i < n; i++) {
            key(key);
        }
    }

    /** Taps a key n times in quick succession, as multi-tap needs. */
    private static void taps(int key, int n) throws Exception {
        for (int i = 0; i < n; i++) {
            UIManager.instance.keyPressed(key);
            Thread.sleep(40);
            UIManager.instance.keyReleased(key);
            Thread.sleep(40);
        }
        // Taps 40 ms apart count as one sequence. The final pause lets the pending letter be
        // accepted, so the next taps start a new letter.
        Thread.sleep(700);
    }

    /** Job 1: labels, text widgets, a button, a titled view and a command bar with a menu. */
    @Test
    public void textWidgetsButtonTitleAndCommandBar() throws Exception {
        load("widgets_bar.xml");
        // The view's widget starts at y = 30, so the title is 30 high.
        assertEquals(30, ((Component) view()).getWidget().getY()); // below the title's height
        int[] screen = screen();
        // The pixel (60, 1).
        assertEquals(0xFF0000, screen[176 + 60]); // the title's style
        assertEquals(0xFFFF00, screen[15 * 176 + 174]); // the right-aligned title widget
        // Black pixels in the first 30 rows come from the title text.
        assertTrue("title text", count(Arrays.copyOf(screen, 30 * 176), 0) > 10);
        // tw is the leftmost column of the yellow title widget. Black pixels left of it belong to
        // the title text.
        int tw = IntStream.range(0, 30 * 176).filter(i -> screen[i] == 0xFFFF00).map(i -> i % 176).min().getAsInt();
        int[] title = IntStream.range(0, 30 * 176).filter(i -> i % 176 < tw && screen[i] == 0).toArray();
        assertTrue("title text to the bottom right", title.length > 10
                && Arrays.stream(title).allMatch(i -> i % 176 >= 100 && i / 176 >= 10));
        // a 24 high bar whose 70 wide, 30 high commands stand 6 pixels above it
        assertEquals(0x0000FF, screen[190 * 176 + 5]);
        assertEquals(0x0000FF, screen[190 * 176 + 106]);
        // Column 88 falls between the two commands.
        assertNotEquals(0x0000FF, screen[190 * 176 + 88]);

        assertSame(w("b").getStyle().getFocusedStyle(), w("b").getRenderStyle());
        key(FIRE);
        assertEquals("pressed", w("l").getValue());
        key(RIGHT_SOFT);
        assertEquals("back", w("l").getValue());
        key(LEFT_SOFT); // opens the menu in its panel style
        assertTrue(count(screen(), 0x00FF00) > 100);
        key(DOWN);
        key(LEFT_SOFT); // Select
        assertEquals("second", w("t").getValue());
        // Gives the menu time to close before counting its colour again.
        Thread.sleep(500);
        assertEquals(0, count(screen(), 0x00FF00));
    }

    /** Job 2: text fields by multi-tap, their input modes, length limits, cursor and scrolling. */
    @Test
    public void textFieldEntry() throws Exception {
        load("widgets_field.xml");
        StyledItem len = w("name").getStyle();
        type("ad");
        // The name field has validation states: it stays notValid while shorter than 3 characters.
        assertSame(len.getStyle("notValid"), w("name").getRenderStyle()); // shorter than 3
        type("g");
        assertSame(len.getStyle("valid"), w("name").getRenderStyle());
        type("jmn"); // past maxLength 4: m is dropped, and n's second tap must not change j
        assertEquals("adgj", text("name"));

        key(DOWN);
        type("adadadad");
        // Painted 120 wide although the field is 40 wide, so any ink past x = 40 shows text drawn
        // outside the field.
        int[] ink = pixels(w("text"), 120, 20);
        for (int i = 0; i < ink.length; i++) {
            assertTrue("scrolled inside the 40 wide field", i % 120 < 40 || ink[i] == 0xFFFFFF);
        }
        keys(-3, 2); // the cursor two characters back
        type("g");
        key('#'); // upper case
        type("j");
        Thread.sleep(1300); // a pause without holding the key keeps the letter
        UIManager.instance.keyPressed('5');
        Thread.sleep(1300); // holding a key gives its digit
        UIManager.instance.keyReleased('5');
        Thread.sleep(300);
        // "adadadad", cursor two back, then g, J in upper case and the held 5, gives adadad + gJ5
        // + ad.
        assertEquals("adadadgJ5ad", text("text"));

        key(DOWN);
        type("adg");
        assertEquals("234", text("num"));
        // Pressed and released without pauses, the ten digits must all be kept and in order.
        for (char digit : "1234567890".toCharArray()) { // ten keys queued faster than they are taken
            UIManager.instance.keyPressed(digit);
            UIManager.instance.keyReleased(digit);
        }
        Thread.sleep(1000);
        assertEquals("2341234567890", text("num"));
        key(DOWN);
        taps('1', 3);
        taps('0', 2);
        assertEquals("@00", text("mail"));
        key(DOWN);
        type("a");
        taps('1', 2); // a space per tap, as '1' has no characters in this mode
        assertEquals("a  ", text("pw"));
        keys(DOWN, 2);
        assertTrue(Arrays.equals(paint(w("stars")), paint(w("pw")))); // drawn masked
        type("ad"); // a field of automatic width
        assertEquals("ad", text("auto"));
        assertEquals("abc", text("cut")); // a maxLength given after the value cuts it
    }

    /** Job 3: check boxes, drawn or from their two images, toggled by fire. */
    @Test
    public void optionsToggle() throws Exception {
        load("widgets_option.xml");
        // The pixel (2, 218), near the bottom of the screen.
        assertEquals(0xFFFFFF, screen()[218 * 176 + 2]); // a title with no text; no command bar given, none shown
        CheckBox drawn = (CheckBox) w("drawn");
        assertTrue(drawn.isFocused() && !drawn.isSelected());
        // The check box is 100 wide, so 7 * 100 + 7 is the pixel (7, 7).
        assertEquals(0xFFFFFF, paint(drawn)[7 * 100 + 7]); // inside the drawn box
        key(FIRE);
        assertTrue(drawn.isSelected());
        assertEquals("drawn", drawn.getValue());
        assertEquals("changed", w("log").getValue()); // onChange
        assertEquals(0xCCCCCC, paint(drawn)[7 * 100 + 7]); // the selection mark

        CheckBox pics = (CheckBox) w("pics");
        assertTrue(pics.isSelected()); // selected="true"
        assertEquals(0xFF0000, paint(pics)[0]);
        // 100 + 4 is the pixel (4, 1).
        assertEquals(0xFFFFFF, paint(pics)[100 + 4]); // the selected image
        key(DOWN);
        key(FIRE);
        assertEquals("", pics.getValue());
        assertEquals(0x00FF00, paint(pics)[100 + 4]); // the unselected image
    }

    /** Job 4: a drop down filtered by typing, and expandable lists of items and of bound data. */
    @Test
    public void dropDownAndExpandableList() throws Exception {
        load("widgets_lists.xml");
        DropDown dd = (DropDown) w("dd");
        // The list is found through its first item, i1.
        Widget list = dd.findWidget("i1").getParent();
        type("a");
        Thread.sleep(500); // the list slides open
        assertEquals("Apple Apricot", rows(list));
        // The list's position in screen coordinates, through the box that holds it.
        int x = w("box").getAbsoluteX() + list.getX();
        int y = w("box").getAbsoluteY() + list.getY();
        assertEquals(dd.getAbsoluteY() + 20, y); // beneath the field
        int[] shown = paint(list);
        int[] screen = screen();
        // Every pixel of the list painted alone must match the screen, so the list is drawn over
        // the label, not under it.
        for (int i = 0; i < shown.length; i++) { // over the label below the field
            assertEquals(shown[i], screen[(y + i / list.getWidth()) * 176 + x + i % list.getWidth()]);
        }
        keys(DOWN, 2); // to the second row
        key(FIRE);
        assertEquals("Apricot", dd.getText()); // the chosen item fills the field
        assertEquals("Apricot", dd.getValue());

        assertEquals("One Two", rows(((ExpandableList) w("el2")).findItemByName("e1").getParent())); // no extra rows
        key(DOWN);
        Widget el = w("el");
        Widget items = ((ExpandableList) el).findItemByName("elSelectAll").getParent();
        assertEquals("ALL Apple Banana Cherry CLEAR", rows(items)); // filled from the bound data
        assertEquals("Banana", ((DropDown) w("dd3")).getText()); // bound data keeps the chosen value
        assertEquals(20, el.getHeight());
        key(FIRE);
        Thread.sleep(500);
        // Opening adds exactly the height of its items.
        assertEquals(20 + items.getHeight(), el.getHeight()); // open
        key(DOWN);
        key(FIRE);
        key(DOWN);
        assertEquals("ALL Apple* Banana Cherry CLEAR", rows(items));
        // Apple's row is found by its generated name.
        Widget apple = items.findByName("elListContainerTemplate11");
        assertSame(apple.getStyle().getStyle("selected"), apple.getRenderStyle()); // an item's selected state
        keys(UP, 2);
        key(FIRE);
        assertEquals("ALL Apple* Banana* Cherry* CLEAR", rows(items));
        keys(DOWN, 4);
        key(FIRE);
        assertEquals("ALL Apple Banana Cherry CLEAR", rows(items));
        keys(UP, 5); // up past the first row leaves the list
        key(FIRE);
        Thread.sleep(500);
        assertEquals(20, el.getHeight()); // closed
        keys(DOWN, 2); // a list with clear-all but no select-all
        Widget items3 = ((ExpandableList) w("el3")).findItemByName("t1").getParent();
        key(FIRE);
        Thread.sleep(500);
        key(FIRE);
        assertEquals("One* Two CLEAR", rows(items3));
        keys(DOWN, 2);
        key(FIRE);
        assertEquals("One Two CLEAR", rows(items3));
        key(DOWN); // on from the last row to a drop down led by a disabled item
        DropDown dd2 = (DropDown) w("dd2");
        assertEquals("Choose", dd2.getValue());
        key(FIRE);
        Thread.sleep(500);
        key(FIRE); // the open list has no item to choose
        // Firing on a list with no item to choose leaves no value.
        assertEquals(null, dd2.getValue());
        key(UP);
        assertTrue(w("el3").isFocused()); // keys still work
    }

    /** Job 4: a drop down's list filtered by a search keeps the rows it hides; a row's parts are filtered too. */
    @Test
    public void searchFilteredListKeepsItsHiddenRows() throws Exception {
        load("widgets_lists.xml");
        // A separate row, not part of any view, to test part filtering alone.
        Widget row = StyleRegistry.INSTANCE.createWidget("item", "row"); // a row of two parts
        Widget first = StyleRegistry.INSTANCE.createWidget("item", "p1");
        first.setValue("Apple");
        Widget second = StyleRegistry.INSTANCE.createWidget("item", "p2");
        second.setValue("Banana");
        row.addChild(first);
        row.addChild(second);
        first.setPosition(45, 0); // beside Banana
        row.setMatchMode(1); // by prefix, as a drop down's search
        row.setMatchText("b"); // Banana alone is shown
        // The painted row is kept to compare with the row after the first part is hidden.
        int[] shown = pixels(row, 90, 16);
        first.setVisible(false);
        assertTrue(Arrays.equals(pixels(row, 90, 16), shown)); // the hidden first part isn't painted

        Widget list = w("dd").findWidget("i1").getParent();
        Widget apple = list.findWidget("i1");
        Widget cherry = list.findWidget("i3");
        Widget apricot = list.findWidget("i4");
        Widget cranberry = StyleRegistry.INSTANCE.createWidget("item", "i5");
        cranberry.setValue("Cranberry");
        Widget coconut = StyleRegistry.INSTANCE.createWidget("item", "i6");
        coconut.setValue("Coconut");
        list.setMatchText("ch"); // Cherry alone is shown
        list.insertChild(cranberry, cherry, true); // behind it
        list.insertChild(coconut, cherry, false); // ahead of it
        list.setMatchText("b");
        paint(list);
        // Hidden rows take no place: Banana moves up to Apple's position.
        assertEquals(apple.getY(), list.findWidget("i2").getY()); // Banana takes the hidden first row's place
        list.removeChild(apple); // the hidden first and last rows
        list.removeChild(apricot);
        ((ExpandableList) w("el2")).findItemByName("e1").getParent().addChild(cherry); // moved to another list
        list.setMatchText(null);
        // Coconut went ahead of Cherry and Cranberry behind it. Once Cherry moved away, the order
        // is Banana Coconut Cranberry.
        assertEquals("Banana Coconut Cranberry", rows(list));
        assertEquals("One Two Cherry", rows(cherry.getParent()));

        list.setMatchText("b");
        // Removes the rows hidden by the filter too and clears each one's parent.
        list.removeAllChildren();
        assertEquals(0, list.getChildCount());
        assertEquals(null, coconut.getParent());
    }

    /** Job 5: packaged images, one fetched over http, scaled and aligned; images that can't load. */
    @Test
    public void imagesPackagedAndFetched() throws Exception {
        load("widgets_images.xml");
        int[] packaged = paint(w("packaged"));
        assertEquals(9, count(packaged, 0xFF0000)); // the 9 x 9 image's 3 x 3 corners
        int[] scaled = paint(w("scaled"));
        // Scaled by 2 across and 3 down, each red pixel becomes 6: 9 * 6 = 54.
        assertEquals(6 * 9, count(scaled, 0xFF0000)); // scaled to 18 x 27
        // Centred: (30 - 18) / 2 = 6 across and (40 - 27) / 2 = 6 down. So (6, 6) is red and (5,
        // 5) is white.
        assertEquals(0xFF0000, scaled[6 * 30 + 6]); // centred in 30 x 40
        assertEquals(0xFFFFFF, scaled[5 * 30 + 5]);
        int[] aligned = paint(w("aligned"));
        // The widget is 40 wide; (39, 19) is its bottom right pixel.
        assertEquals(0x0000FF, aligned[19 * 40 + 39]); // right and bottom
        assertEquals(0xFF0000, aligned[16 * 40 + 28]);
        assertEquals(1, count(paint(w("small")), 0xFF0000)); // 3 x 3, in an inner area of 9 x 9
        await(() -> w("pics").getFirstMatchingChild() != null);
        assertEquals(1, count(paint(w("pics").getFirstMatchingChild()), 0xFF0000)); // a row copied from the template

        // Waits for the image fetched over http, since the width stays 0 until then.
        await(() -> w("web").getWidth() > 0);
        assertEquals(16, count(paint(w("web")), 0x00FF00)); // the 12 x 4 strip over http
        // Gives the failed loads time to end before checking their widths.
        Thread.sleep(500);
        assertEquals(-1, w("missing").getWidth()); // no such resource: nothing to show
        assertEquals(-1, w("gone").getWidth()); // not found over http
    }

    /** Job 6: a loading bar growing over its seconds, and an animated strip of frames. */
    @Test
    public void loadingBarAndFrames() throws Exception {
        load("widgets_loading.xml");
        // Red pixels divided by 10 give the filled length in columns.
        int before = count(paint(w("bar")), 0xFF0000) / 10;
        Thread.sleep(1000);
        int grown = count(paint(w("bar")), 0xFF0000) / 10 - before;
        // About 60 pixels in 4 seconds is 15 per second. One second should add about 15, checked
        // loosely as 3 to 24.
        assertTrue("about 60 pixels in 4 seconds: " + grown, grown > 2 && grown < 25);
        Set<Integer> frames = new HashSet<>();
        for (int i = 0; i < 8; i++) {
            frames.add(paint(w("anim"))[20 + 9]); // a 4 x 4 frame centred at the top
            Thread.sleep(100);
        }
        assertTrue(frames.toString(), frames.size() > 1 && Arrays.asList(0xFF0000, 0x00FF00, 0x0000FF).containsAll(frames));
        assertEquals("loading", w("plain").getStyle().getName()); // the registry's default for its type
        int[] again = paint(w("again")); // its image was prepared before the frame size came
        // Exactly 16 coloured pixels: a single 4 x 4 frame.
        assertEquals(16, again.length - count(again, 0xFFFFFF));
        assertEquals(0xFF0000, paint(w("imgbar"))[0]); // an image bar, no frame size
        assertEquals(200, count(paint(w("noimg")), 0xFFFFFF)); // a frame size but no image
    }

    /** Job 7: container layouts, scrolling, layers, lists of bound data, paging and a list view. */
    @Test
    public void containersAndLists() throws Exception {
        load("widgets_containers.xml");
        int[] bar = paint(w("sc")); // 40 x 40, the thumb at the top of its 6 wide scroll bar
        // sc is 40 wide, so these are column 39 at rows 38 and 1. After scrolling to the end the
        // two swap.
        assertEquals(0xC0C0C0, bar[38 * 40 + 39]);
        assertNotEquals(0xC0C0C0, bar[40 + 39]);
        // Column 33 lies just left of a bar covering columns 34 to 39.
        assertEquals(0xFFFFFF, bar[38 * 40 + 33]); // 6 wide
        keys(DOWN, 3);
        assertTrue(w("s4").isFocused());
        bar = paint(w("sc")); // scrolled to the end
        assertNotEquals(0xC0C0C0, bar[38 * 40 + 39]);
        assertEquals(0xC0C0C0, bar[40 + 39]);

        // A one pixel gap between neighbours.
        assertEquals(w("h1").getWidth() + 1, w("h2").getX()); // side by side
        assertEquals(w("f1").getWidth() + 1, w("f2").getX()); // flow: wraps at the width
        assertEquals(w("f1").getHeight() + 1, w("f3").getY());
        assertTrue(w("flow").getHeight() >= w("f3").getY() + w("f3").getHeight());
        assertEquals(w("g2").getWidth() + 1, w("g2").getX() - w("g1").getX()); // grid: cells of the widest
        assertEquals(w("g1").getX(), w("g3").getX());
        assertTrue(w("grid").getHeight() >= w("g3").getY() + w("g3").getHeight());
        assertEquals(w("a1").getHeight(), w("auto").getHeight()); // expanded to its content
        assertEquals(w("la").getY(), w("lb").getY()); // one layer over the other
        assertSame(w("la"), w("lay")); // the layer's visible container
        assertTrue(w("end").getY() >= w("la").getY() + w("la").getHeight());
        key(DOWN); // into the 30 wide row of 25 wide red buttons, right of two labels
        assertEquals(0xFF0000, paint(w("hs"))[5 * 30 + 3]);
        keys(-4, 2);
        keys(-3, 2); // scrolled back to the first button
        assertTrue(w("hb1").isFocused());
        assertEquals(0xFF0000, paint(w("hs"))[5 * 30 + 3]);
        // A container made apart from the view, to test removing a focused only child.
        WidgetContainer box = new WidgetContainer("box");
        Widget only = StyleRegistry.INSTANCE.createWidget("button", "only");
        box.addChild(only);
        box.setFocused(true, true);
        only.detach(); // the focused only child removed: nothing is focused
        assertEquals(null, box.getFocusedChild());

        key(RIGHT_SOFT);
        assertEquals("Apple Banana", rows(w("rows"))); // a page of 2 rows
        key(DOWN);
        key(FIRE);
        assertEquals("Apple Banana* Cherry", rows(w("rows"))); // the next page appended
        key(DOWN);
        key(FIRE);
        assertEquals("Apple Banana Cherry*", rows(w("rows"))); // mutually exclusive
        assertEquals("Cherry", w("rows").getValue());
        assertEquals("1 2 3", rows(w("pages"))); // a button per page
        assertFalse(w("pages").getFirstMatchingChild().getNextMatchingSibling().isAvailable()); // page 2 is shown
        assertEquals("Cherry", rows(w("only"))); // filtered
        key(RIGHT_SOFT);
        assertEquals("Apple Banana", rows(w("many")));
        key(DOWN);
        key(FIRE);
        keys(DOWN, 2); // to the fourth row: the top page's unselected row makes way for the next page
        assertEquals("Banana* Date Elder", rows(w("many")));
        key(RIGHT_SOFT);
        assertEquals("Apple Banana Cherry", rows(((Component) view()).getWidget()));
    }

    /** Job 8: style properties, style states, extends and inheritance, and default styles. */
    @Test
    public void stylesAndStates() throws Exception {
        load("widgets_styles.xml");
        Widget l = w("l");
        assertEquals("label", l.getStyle().getName()); // the ADF's default for its type
        // The width is the text plus 10, a margin of 5 on each side. The loop below checks the
        // left 5 columns stay white.
        assertEquals(l.getRenderStyle().getFont().getStringWidth("Lab") + 10, l.getWidth());
        int[] label = paint(l);
        for (int i = 0; i < label.length; i++) {
            assertTrue("margin", i % l.getWidth() >= 5 || label[i] == 0xFFFFFF);
        }
        int[] corner = paint(w("rb"));
        for (int i = 0; i < corner.length; i++) {
            // rb is 40 x 40, and its text lies in the quarter from (20, 20).
            assertTrue("text to the bottom right", i % 40 >= 20 && i / 40 >= 20 || corner[i] == 0xFFFFFF);
        }
        assertTrue(count(corner, 0xFFFFFF) < corner.length);
        int[] middle = paint(w("mid")); // extends corner, centred both ways
        for (int i = 0; i < middle.length; i++) {
            // Centred text lies within x 10..29 and y 8..31.
            assertTrue("text in the middle", i % 40 >= 10 && i % 40 < 30 && i / 40 >= 8 && i / 40 < 32 || middle[i] == 0xFFFFFF);
        }
        assertTrue(count(middle, 0xFFFFFF) < middle.length);
        assertEquals(w("c1").getHeight() + 7, w("c2").getY() - w("c1").getY()); // gap
        // c is 60 wide, so a right edge at 59 leaves a margin of 1.
        assertEquals(59, w("c1").getX() + w("c1").getWidth()); // right aligned within the margin
        assertEquals(w("c2").getY() + w("c2").getHeight() + 1, w("c").getHeight()); // one bottom margin
        int[] box = paint(w("c"));
        // On some row the blue part of column 1 exceeds 0xF0, while the last pixel's red part
        // exceeds 0x80.
        assertTrue(IntStream.range(0, w("c").getHeight()).anyMatch(y -> (box[y * 60 + 1] & 0xFF) > 0xF0)
                && (box[box.length - 1] >> 16) > 0x80); // two-colour gradient

        int[] s = paint(w("s")); // a border of four widths and colours
        // s is 20 wide: (10, 0) is on the top border, (1, 10) left, (17, 10) right and (10, 16)
        // bottom.
        assertEquals(0xFF0000, s[10]);
        assertEquals(0x00FF00, s[10 * 20 + 1]);
        assertEquals(0x0000FF, s[10 * 20 + 17]);
        assertEquals(0x000000, s[16 * 20 + 10]);
        assertEquals(0xFFFFFF, paint(w("r"))[0]); // round corners
        int[] p = paint(w("p")); // an image centred inside the background's padding
        // The image begins at x = 10 on row 5.
        assertEquals(0xFF0000, p[5 * 30 + 10]);
        assertEquals(0xFFFFFF, p[5 * 30 + 9]);
        int[] g = paint(w("g")); // a nine-part image stretched to 30 x 30
        assertEquals(0xFF0000, g[2 * 30 + 2]);
        assertEquals(0x00FF00, g[2 * 30 + 27]);
        assertEquals(0x000000, g[29 * 30 + 29]);
        assertEquals(0xFFFFFF, g[3 * 30 + 3]);

        Widget x = w("x"); // extends bord, with a large bold font
        assertEquals(0x00FF00, paint(x)[0]);
        assertTrue(x.getRenderStyle().getFont().getHeight() > w("y").getRenderStyle().getFont().getHeight());
        assertTrue(count(paint(x), 0xFF0000) > 5);
        assertEquals(0xFFFFFF, paint(w("y"))[0]); // extends bord, inheriting nothing
        assertEquals(0xFFFFFF, paint(w("y2"))[0]); // extends bare, still inheriting nothing
        assertTrue(w("f").getRenderStyle().getFont() instanceof CustomFont);
        int[] sb = paint(w("sb")); // scroll bar and track ball colours
        // The pixels in the last column at rows 0 and 18.
        assertEquals(0xFF0000, sb[w("sb").getWidth() - 1]);
        assertEquals(0x00FF00, sb[19 * w("sb").getWidth() - 1]);
        int[] mb = paint(w("mb")); // 45 of content with margins of 4 over 50: a bar too
        assertEquals(0xFF0000, mb[w("mb").getWidth() - 1]);
        assertEquals(0x00FF00, mb[50 * w("mb").getWidth() - 1]);
        StyledItem bar1 = StyleRegistry.INSTANCE.getStyle("bar1"); // a primary colour alone is the highlight
        assertEquals(0x0000FF, bar1.getIntProperty("scrollBarBgHighlightColour"));
        assertEquals(0xFF00FF, bar1.getIntProperty("trackballBgHighlightColour"));

        Widget b = w("b");
        assertEquals(0x0000FF, paint(b)[2 * b.getWidth() + 2]); // focused
        // The key is held down, without release, so the pressed style can be seen; 300 ms lets the
        // UI thread repaint.
        UIManager.instance.keyPressed(FIRE);
        Thread.sleep(300);
        assertEquals(0xFF00FF, paint(b)[2 * b.getWidth() + 2]); // key down
        UIManager.instance.keyReleased(FIRE);
        key(DOWN);
        // Once the focus moves away after firing, b shows its selected style.
        assertEquals(0x00FFFF, paint(b)[2 * b.getWidth() + 2]); // selected
    }
}
