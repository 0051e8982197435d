package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import net.prinevo.bemobile.ui.core.UIManager;
import net.prinevo.bemobile.ui.core.Widget;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Button actions of /actions_scene.xml fired with the fire key. The interpreter's back history
 * outlives a scene, so the tests run in name order, each from a freshly loaded scene.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ActionInterpreterTest {

    @BeforeClass
    public static void start() throws Exception {
        Festival.start();
    }

    private static void load() throws Exception {
        AdfTest.load("/actions_scene.xml");
        // Each test waits here until v1 is the current view, so it starts from the same place
        // whatever the previous test left.
        Festival.await(() -> "v1".equals(Festival.view().getName()));
    }

    /** Fires the focused button, which must be the given one, and returns the view then current. */
    private static String press(String button) throws Exception {
        // Fire acts on whatever has focus, so checking focus first makes a failure name the button
        // instead of a wrong view.
        assertTrue(button + " focused", Festival.widget(button).isFocused());
        Festival.key(Festival.FIRE);
        return Festival.view().getName();
    }

    private static String back() throws Exception {
        Festival.key(Festival.RIGHT_SOFT);
        return Festival.view().getName();
    }

    @Test
    public void showSwitchAndBackThroughHistory() throws Exception {
        load();
        assertEquals("v2", press("toV2"));
        // In v2 focus starts on toV2's successor list at toV3; DOWN reaches swap, and UP below
        // returns to toV3.
        Festival.key(Festival.DOWN);
        press("swap");
        assertFalse(Festival.widget("shown").isVisible());
        assertTrue(Festival.widget("hidden").isVisible());

        Festival.key(Festival.UP);
        assertEquals("v3", press("toV3"));
        // A plain view, not stacked, so it enters the history: two backs lead to v2, then v1.
        assertFalse(UIManager.instance.isStacked(Festival.view()));
        assertEquals("v2", back());
        assertEquals("v1", back());
    }

    @Test
    public void stackedDialogHidesAndLeavesHistory() throws Exception {
        load();
        Widget v1 = Festival.view();
        Festival.key(Festival.DOWN);
        assertEquals("v3", press("dialog"));
        // The dialog is stacked over v1; closing it must restore that same v1 widget and add no
        // history entry, which the back() to v1 below confirms.
        assertTrue(UIManager.instance.isStacked(Festival.view()));

        assertEquals("v1", press("close"));
        assertEquals(v1, Festival.view());
        assertFalse(UIManager.instance.isStacked(UIManager.instance.getCurrentScene().getItem("v3")));

        assertEquals("v2", press("toV2")); // focus is back on the first button
        assertEquals("v1", back());
    }

    /** The text of a widget of a scene view. */
    private static Object text(String view, String id) {
        return UIManager.instance.getCurrentScene().getItem(view).findByName(id).getValue();
    }

    /** A pixel of the screen as last drawn. */
    private static int pixel(int x, int y) throws Exception {
        // UIManager.instance is read as a GameCanvas; its private offscreenBuffer image holds the
        // frame last drawn.
        Field f = GameCanvas.class.getDeclaredField("offscreenBuffer");
        f.setAccessible(true);
        int[] rgb = new int[1];
        ((Image) f.get(UIManager.instance)).getRGB(rgb, 0, 1, x, y, 1, 1);
        // Alpha is masked off so only the RGB value is compared.
        return rgb[0] & 0xFFFFFF;
    }

    /**
     * /views_scene.xml: each transition swaps the views and fires onHide/onShow on them; focus
     * events name their widget; a dialog lies over a tinted snapshot; widgets are hidden, shown,
     * switched and changed, and showing a missing view changes nothing. No back here: the history
     * left by the tests above names views of another scene.
     */
    @Test
    public void transitionsDialogWidgetsAndTheirEvents() throws Exception {
        AdfTest.load("/views_scene.xml");
        Festival.await(() -> "a".equals(Festival.view().getName()));
        for (String t : new String[] {"fade", "slide", "slideUp", "slideDown", "slideRight"}) {
            assertTrue(t + " focused", Festival.widget(t).isFocused());
            // Press and release are sent apart so the test can wait for the transition to be
            // pending before the key comes up.
            UIManager.instance.keyPressed(Festival.FIRE);
            Festival.await(() -> UIManager.instance.getPendingTransition() != null);
            UIManager.instance.keyReleased(Festival.FIRE);
            // The onShow/onHide logs of both views are widgets of b, read from b even while a is
            // current.
            Festival.await(() -> "b".equals(Festival.view().getName()) && "shown".equals(text("b", "bLog")));
            assertEquals("hidden", text("b", "aLog"));
            Festival.key(Festival.RIGHT_SOFT); // show(a)
            Festival.await(() -> "a".equals(Festival.view().getName()) && "shown".equals(text("b", "aLog")));
            assertEquals("hidden", text("b", "bLog"));
            // Moves focus to the next transition button for the next round.
            Festival.key(Festival.DOWN);
        }
        assertEquals("slide", text("b", "focus"));
        assertEquals("fade", text("b", "blur"));

        // Black at (2,150) before the dialog; the tint over the snapshot must lift it into the
        // grey range, and closing restores black.
        assertEquals(0, pixel(2, 150));
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // The dialog's onShow and onHide print to System.out; it is restored in finally so a
        // failure never leaves output redirected.
        System.setOut(new PrintStream(printed, true));
        try {
            assertEquals("d", press("dialog"));
            int tinted = pixel(2, 150);
            assertTrue(Integer.toHexString(tinted), tinted > 0x606060 && tinted < 0xA0A0A0);
            assertEquals("a", press("close"));
        } finally {
            System.setOut(out);
        }
        assertEquals(0, pixel(2, 150));
        String log = printed.toString(); // the dialog's onShow and onHide, once each
        // split yields two parts when the marker occurs once with text after it; a second
        // occurrence would make three.
        assertEquals(log, 2, log.split("dShown").length);
        assertEquals(log, 2, log.split("dHidden").length);

        // Bounded at nine presses so a missing widget fails the assertion below instead of looping
        // forever.
        for (int i = 0; i < 9 && !Festival.widget("widgets").isFocused(); i++) {
            Festival.key(Festival.DOWN); // dismissing the dialog focused the first button
        }
        assertEquals("a", press("widgets"));
        // The change lands on b after the action returns, so it is awaited.
        Festival.await(() -> "changed".equals(text("b", "change")));
        assertFalse(Festival.widget("note").isVisible());
        assertTrue(Festival.widget("note2").isVisible());
        assertFalse(Festival.widget("box1").isVisible());
        assertTrue(Festival.widget("box2").isVisible());
    }
}
