/*
 * Checks how EventAction splits an action string into a chain of statements, reads named and
 * positional parameters, keeps CDATA sections whole and turns a leading assignment into an
 * onDataReceived bind child. It then checks which listeners EventDispatcher drops. Each test
 * builds its own objects and shares no state with the others.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.Test;

/**
 * Action strings as ProjectLoader parses them from event attributes, and the dispatcher that
 * hands events to listeners.
 */
public class EventActionTest {

    @Test
    public void chainsStatementsWithNamedAndPositionalParameters() {
        // Statements are split on ';' inside the braces, and a named value uses ':'; spaces around
        // the name and the value are dropped, so ' view:v3 ' yields v3.
        EventAction show = new EventAction("onClick", "{show(v2, view:v3 , fade);hide;switch(outView: a, inView:b)}");
        assertTrue(show.isValid());
        assertEquals("show", show.getFunctionName());
        assertEquals("v2", show.getArgument(0).getText());
        assertEquals("v3", show.getParam("view").getText());
        // view:v3 is named and takes no position, so the positional arguments are only v2 (0) and
        // fade (1); index 2 is past the end and gives null.
        assertNull(show.getArgument(2));

        EventAction hide = show.getNext();
        assertEquals("hide", hide.getFunctionName());
        // Each chained statement keeps the event name of the first.
        assertEquals("onClick", hide.getEventName());
        // A statement with no parentheses has null params, not an empty list.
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
        // [CDATA...] shields ',' and ';' from both splitters, and the text inside reaches the
        // parameter verbatim.
        EventAction request = new EventAction("onClick",
                "$root.$v.$img = request(url:[CDATAhttp://h/a.png,b;c], dataType:image);show(v2)");
        assertEquals("request", request.getFunctionName());
        assertEquals("http://h/a.png,b;c", request.getParam("url").getText());
        assertEquals("image", request.getParam("dataType").getText());
        assertEquals("show", request.getNext().getFunctionName());

        // The assignment target becomes the dest of a bind that runs on onDataReceived, with $this
        // as its source. Only the statement that carries the assignment gets children; the chained
        // show has none.
        EventAction bind = (EventAction) request.getChildren().get("onDataReceived");
        assertEquals("bind", bind.getFunctionName());
        assertEquals("$this", bind.getParam("src").getText());
        assertEquals("$root.$v.$img", bind.getParam("dest").getText());
        assertEquals(1, request.getChildren().size());
        assertNull(request.getNext().getChildren());
    }

    @Test
    public void anEqualsSignInAnArgumentIsNoAssignment() {
        // The '=' comes after '(', so it is read as part of the url value, not as an assignment,
        // and no children are made.
        EventAction fetch = new EventAction("onClick", "request(url:http://h/l?type=event)");
        assertEquals("request", fetch.getFunctionName());
        assertEquals("http://h/l?type=event", fetch.getParam("url").getText());
        assertNull(fetch.getChildren());
    }

    /** A listener that logs its name when it handles an event, then runs then. */
    private static Callback listener(String name, BooleanSupplier ready, StringBuilder log, Runnable then) {
        // isReady asks the supplier on every call, so a lambda can change a listener's readiness
        // between dispatches.
        return new Callback() {
            public boolean isReady() {
                return ready.getAsBoolean();
            }

            public void handle(Event item) {
                log.append(name);
                then.run();
            }
        };
    }

    @Test
    public void dispatchPrunesOnlyListenersThatAreNotReadyAfterItsHandlers() {
        StringBuilder log = new StringBuilder();
        EventDispatcher style = new EventDispatcher("style");
        Callback late = listener("L", () -> true, log, () -> { });
        style.addListener(10, listener("h", () -> false, log, () -> { })); // hidden: pruned
        style.addListener(10, listener("a", () -> true, log, () -> style.addListener(10, late)));
        // First dispatch: h is skipped, and a logs 'a' and adds late, which this dispatch does not
        // call; once the handlers are done h is still not ready and is removed. Second dispatch:
        // a, then late, so the log is 'aaL'.
        style.dispatch(style.createEvent(10));
        style.dispatch(style.createEvent(10));
        assertEquals("aaL", log.toString()); // the listener added by a handler stays

        boolean[] awake = {false};
        EventDispatcher other = new EventDispatcher("other");
        other.addListener(10, listener("s", () -> awake[0], log, () -> { }));
        other.addListener(10, listener("w", () -> true, log, () -> awake[0] = true));
        log.setLength(0);
        other.dispatch(other.createEvent(10)); // s becomes ready while w is handled
        other.dispatch(other.createEvent(10));
        // First dispatch: s is skipped and w logs 'w', setting awake; by the prune s is ready and
        // stays. Second dispatch calls s, then w, in the order they were added, giving 'wsw'.
        assertEquals("wsw", log.toString());
    }
}
