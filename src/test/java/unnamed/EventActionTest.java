package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Action strings as ProjectLoader parses them from event attributes. */
public class EventActionTest {

    @Test
    public void chainsStatementsWithNamedAndPositionalParameters() {
        EventAction show = new EventAction("onClick", "{show(v2, view:v3 , fade);hide;switch(outView: a, inView:b)}");
        assertTrue(show.isValid());
        assertEquals("show", show.getFunctionName());
        assertEquals("v2", show.getArgument(0).getText());
        assertEquals("v3", show.getParam("view").getText());
        assertNull(show.getArgument(2));

        EventAction hide = show.getNext();
        assertEquals("hide", hide.getFunctionName());
        assertEquals("onClick", hide.getEventName());
        assertNull(hide.getParams());
        EventAction swap = hide.getNext();
        assertEquals("switch", swap.getFunctionName());
        assertEquals("a", swap.getParam("outView").getText());
        assertEquals("b", swap.getParam("inView").getText());
        assertNull(swap.getNext());
        assertEquals("fade", show.getArgument(1).getText()); // trimmed like named values
    }

    @Test
    public void cdataProtectsSeparatorsAndAssignmentBindsTheResult() {
        EventAction request = new EventAction("onClick",
                "$root.$v.$img = request(url:[CDATAhttp://h/a.png,b;c], dataType:image);show(v2)");
        assertEquals("request", request.getFunctionName());
        assertEquals("http://h/a.png,b;c", request.getParam("url").getText());
        assertEquals("image", request.getParam("dataType").getText());
        assertEquals("show", request.getNext().getFunctionName());

        EventAction bind = (EventAction) request.getChildren().get("onDataReceived");
        assertEquals("bind", bind.getFunctionName());
        assertEquals("$this", bind.getParam("src").getText());
        assertEquals("$root.$v.$img", bind.getParam("dest").getText());
        assertEquals(1, request.getChildren().size());
        assertNull(request.getNext().getChildren());
    }
}
