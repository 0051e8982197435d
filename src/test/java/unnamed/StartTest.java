/*
 * Starts the festival MIDlet once for the class, then checks its first view through Festival's
 * helpers and by reflection, and sends a key to move focus.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The festival MIDlet started with no listings server: it still shows its main view, and keys
 * reach it.
 */
public class StartTest {

    @BeforeClass
    public static void start() throws Exception {
        Festival.start();
    }

    @Test
    public void showsMainViewAndKeysMoveFocus() throws Exception {
        Component main = (Component) Festival.view();
        assertEquals("main", main.getName());
        assertEquals("Festival listings", field(main, "title"));
        assertNotNull(field(main, "commandBar"));
        assertTrue(Festival.widget("search") instanceof TextInput);
        assertTrue(Festival.widget("search").isFocused());
        // The events list has no rows.
        assertEquals(0, Festival.rows("events"));

        // One DOWN moves focus from the search field to the search button.
        Festival.key(Festival.DOWN);
        assertFalse(Festival.widget("search").isFocused());
        assertTrue(Festival.widget("searchButton").isFocused());
    }

    private static Object field(Object target, String name) throws Exception {
        // getDeclaredField finds only fields declared in Component itself, so the name must be one
        // of those.
        Field f = Component.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }
}
