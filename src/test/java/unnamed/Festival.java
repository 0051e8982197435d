package unnamed;

import java.util.function.BooleanSupplier;

import net.prinevo.bemobile.ui.core.UIManager;
import net.prinevo.bemobile.ui.core.Widget;

/**
 * Starts the festival MIDlet once per JVM, headless, in the test class loader (Surefire gives each
 * test class its own JVM), and drives it with keys as a phone user would.
 */
final class Festival {

    /**
     * Device key codes for navigation and soft keys are negative. The digit keys are sent by
     * type() as their characters '0' to '9' instead.
     */
    static final int UP = -1, DOWN = -2, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /**
     * The index is the digit, and a letter's position in its string is the number of extra taps.
     * For example, 'c' sits at 2 in "abc2", so key 2 is tapped three times.
     */
    private static final String[] KEYPAD = {" 0", ".,?!1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9"};

    private static boolean started;

    /**
     * Synchronized together with the started flag, so callers in one JVM start one device and one
     * MIDlet between them.
     */
    static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        Thread t = new Thread(() -> org.microemu.app.Headless.main(
                new String[] {"--usesystemclassloader", "unnamed.SpoonfedFestivalMidlet"}));
        t.setDaemon(true);
        t.start();
        // The fixed sleep comes first; await alone would load UIManager before the device exists.
        Thread.sleep(2000); // the device must exist before UIManager's class is touched
        await(() -> UIManager.instance != null && UIManager.instance.getCurrentView() != null);
        started = true;
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Every wait shares a 15 s deadline and polls every 50 ms. On timeout it fails the test
        // instead of hanging.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(50);
        }
    }

    /** Presses and releases a key, then lets the UI thread handle it. */
    static void key(int keyCode) throws InterruptedException {
        UIManager.instance.keyPressed(keyCode);
        Thread.sleep(60);
        UIManager.instance.keyReleased(keyCode);
        Thread.sleep(400);
    }

    /** Types lower-case letters with the keypad's multi-tap keys. */
    static void type(String word) throws InterruptedException {
        int last = -1;
        for (char ch : word.toCharArray()) {
            for (int digit = 0; digit < 10; digit++) {
                int taps = KEYPAD[digit].indexOf(ch);
                if (taps < 0) {
                    continue;
                }
                // Two letters on one key in a row, such as "zz", would otherwise be read as more
                // taps on the first letter.
                if (digit == last) {
                    Thread.sleep(900); // past the multi-tap timeout, so the next tap starts a letter
                }
                // taps is an index, so a letter at index 2 takes three presses.
                for (int i = 0; i <= taps; i++) {
                    UIManager.instance.keyPressed('0' + digit);
                    Thread.sleep(40);
                    UIManager.instance.keyReleased('0' + digit);
                    Thread.sleep(40);
                }
                last = digit;
                break;
            }
        }
        Thread.sleep(300);
    }

    static Widget view() {
        return UIManager.instance.getCurrentView();
    }

    /** A widget of the current view by its id. */
    static Widget widget(String id) {
        return view().findByName(id);
    }

    /** The number of visible rows of a list. */
    static int rows(String listId) {
        int n = 0;
        // Only visible rows are counted. Rows that a filter hides stay children of the list.
        for (Widget row = widget(listId).getFirstMatchingChild(); row != null; row = row.getNextMatchingSibling()) {
            if (row.isVisible()) {
                n++;
            }
        }
        return n;
    }
}
