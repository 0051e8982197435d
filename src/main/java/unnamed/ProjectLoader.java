/*
 * Reads the miniapp's definition document from the host's stream with an XML pull parser and turns
 * it into images, styles, views, requests and actions, then hands the collected views, styles and
 * view ids to the host. load resets the parse state and calls parseDocument, which checks the
 * root/application frame and passes each child element to a dedicated parse method. Those methods
 * move the same parser forward themselves, so each must stop at or past its own element's end for
 * the caller's loop to resume correctly. The methods share context through instance fields:
 * viewStack for open containers, actionStack for open view actions, currentStyle with the in*
 * flags for the style section being filled, and currentView, currentList and commandBar for
 * objects under construction. When load is called with addResourcesOnly set, images go to the host
 * as resources, style elements are skipped, and views, requests and top-level actions are not
 * built.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;
import net.prinevo.bemobile.ui.core.MiniApp;
import net.prinevo.bemobile.ui.core.UIManager;
import net.prinevo.bemobile.ui.core.Widget;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Initialises the miniapp project
 */

public final class ProjectLoader
{
    /**
     * The only ProjectLoader. All parse state lives in instance fields, so two loads running at
     * once on it would read and overwrite the same fields.
     */
    public static final ProjectLoader
        instance = new ProjectLoader();

    /**
     * Private so that instance stays the only object of this class.
     */
    private ProjectLoader()
    {
    };

    /**
     * The MiniApp being filled. It receives the application attributes, top-level actions, parsed
     * requests through its attribute table, image resources in resource-only mode, and the final
     * initialise call.
     */
    private MiniApp host;

    /**
     * Copied from load's addResourcesOnly; parseDocument, parseStyles and parseImage test it to
     * decide what to build.
     */
    private boolean skipDefinitions = false;    // only load images, if true;

    /**
     * Finished top-level views in document order; parseView appends a view when it reaches the
     * view's end, and load passes the vector to host.initialise.
     */
    private Vector views;
    /**
     * Finished StyledItems in document order. findStyle searches only this vector, so a style can
     * be extended or referenced only after its definition has been fully parsed earlier in the
     * document.
     */
    private Vector styles;

    /**
     * The view being built. It is set when parseView accepts a view and cleared at the view's end;
     * parseTitle, parseLayer, parseContainer and parseCommandBar all read it, so they are only
     * meaningful inside a view.
     */
    private Component currentView;
    /**
     * Stack of open widget containers. parseView pushes the view's own widget as the bottom entry,
     * parseContainer pushes each nested container, and a container end tag pops it and adds it to
     * the new top. The stack is created on first use and load does not replace it.
     */
    private Stack viewStack;
    /**
     * The style element being filled. Nested state sections (focused, scrollBar, trackBall and
     * named states) are parsed by recursive parseStyle calls that keep writing into this same
     * object through activeStyle.
     */
    private StyledItem currentStyle;
    /**
     * Command bar created at a commandBar start tag. leftCommand, rightCommand and command
     * elements fill it, and the commandBar end tag attaches it to the current view and clears it.
     */
    private CommandBar commandBar;
    /**
     * Widget created by parseWidget, kept until parseWidget returns. While it is non-null, a
     * closing outermost action in parseView is handed to it rather than to the view.
     */
    private Widget currentWidget;
    /**
     * Actions opened inside a view by pushAction. On each closing action tag the top entry is
     * popped and either becomes a child of the action beneath it or, when it was the outermost, is
     * handed to the widget or view.
     */
    private Stack actionStack;

    /**
     * Repeater or PageSelector most recently made by a list or paging container. Template contents
     * are set on it when the view is not a listView, and it is cleared at the template end tag.
     */
    private Repeater currentList = null;

    /**
     * Ids of the main, splash and loading views, read from the views element attributes and passed
     * to host.initialise; each stays null if its attribute is absent.
     */
    private String mainView;
    private String splashView;
    private String loadingView;

    /**
     * True while a focused section inside a style is parsed, which makes activeStyle return the
     * focused style.
     */
    private boolean inFocused;
    /**
     * True while a scrollBar section is parsed; background and border colours then become scroll
     * bar int properties on the style.
     */
    private boolean inScrollBar;
    /**
     * True between the start and end of a views element. parseView only pops and attaches closing
     * action elements while this is set.
     */
    private boolean inViews;
    /**
     * True while a trackBall section is parsed; it takes precedence over inScrollBar when routing
     * background colours.
     */
    private boolean inTrackBall;
    /**
     * Set at a leftCommand start tag and cleared at its end; decides the side that texts, panel
     * styles, event suffixes and commands go to.
     */
    private boolean inLeftCommand;
    /**
     * Set at a rightCommand start tag and cleared at its end. parseCommand places a command on the
     * right side whenever inLeftCommand is false, whatever this flag says.
     */
    private boolean inRightCommand;
    /**
     * Set by a template tag and cleared at the template end. While set and templateDepth is 0, a
     * closed container or a new widget becomes the list's template instead of being added as a
     * child.
     */
    private boolean inTemplate;
    /**
     * Containers opened inside the current template and not yet closed. Example: a template
     * holding one container, which holds two widgets: the start tag raises the depth to 1, so both
     * widgets are added to that container; its end tag lowers it to 0, so the container itself
     * becomes the template.
     */
    private int templateDepth = 0;
    /**
     * True while parseTitle reads the title's child elements, so parseWidget sets each widget as
     * the view's title widget.
     */
    private boolean inTitle = false;

    /**
     * Element name of a named style state other than focused, scrollBar, trackBall and background.
     * Its value starts as a copy of the normal style, receives the nested settings through
     * activeStyle, and is stored with putStyle under this name.
     */
    private String currentStyleName = null;
    private Style currentStyleValue = null;

    /**
     * Data name set by a layered start tag and cleared by its end tag; containers created in
     * between are given it by parseContainer.
     */
    private String layerName = null;

    /**
     * Load a project.
     */
    public final void load(MiniApp app, boolean addResourcesOnly)
    {
        // Parse state is reset before the null check, so even a call with a null app clears the
        // views, styles and view ids of an earlier load.
        host = null;
        views = new Vector();
        styles = new Vector();

        currentView = null;
        currentStyle = null;
        commandBar = null;
        currentList = null;
        mainView = null;
        splashView = null;
        loadingView = null;
        inFocused = false;
        inScrollBar = false;
        inViews = false;
        inTrackBall = false;
        inLeftCommand = false;
        inRightCommand = false;
        inTemplate = false;
        inTitle = false;
        currentStyleName = null;
        currentStyleValue = null;
        layerName = null;
        templateDepth = 0;

        // With no app there is no stream to read, so nothing is parsed and initialise is not
        // called.
        if (app == null) {
            return;
        }
        host = app;

        skipDefinitions = addResourcesOnly;

        try {

            XmlParser xp = new XmlParser();


            // The stream comes from the host, and the reader decodes it with the platform's
            // default charset.
            InputStream is = app.openAdfStream();
            xp.setInput(new InputStreamReader(is));

            // parseDocument catches its own exceptions, so initialise still runs after a malformed
            // document, with whatever styles and views were collected before the failure.
            parseDocument(xp);

            // The main, splash and loading ids are whatever the views element supplied, and may be
            // null.
            host.initialise(mainView, splashView,
                        loadingView, styles, views);
        }
        catch (Exception e) {
            // Failures in opening the stream, creating the parser or initialising the host are
            // only printed; load returns normally and the host is not initialised if the failure
            // came before this call.
            e.printStackTrace();
        }

    }

    // parser event types: 1 end of document, 2 start tag, 3 end tag
    private void parseDocument(XmlParser xp)
    {
        // Event type numbers are the XmlPullParser constants: 1 END_DOCUMENT, 2 START_TAG, 3
        // END_TAG. Any exception, including a failed require, is printed at the end of this method
        // and parsing stops there, keeping what was collected so far.
        try {
            // The document must be root with application as its first child. require() throws
            // otherwise, which ends the parse.
            xp.next(); // move to root, root must exists with only one child, application
            xp.require(2, null, "root"); //no need to check for null element
            xp.next(); // move to application node
            xp.require(2, null, "application"); // no need to check for null node

            // at application node
            int n = xp.getAttributeCount();
            EventAction action;
            Vector actions = null;

            for (int i = 0; i < n; i++) {
                String attrName = xp.getAttributeName(i);
                String attrVal = xp.getAttributeValue(i);

                // An id sets the name and fills the display name only if none is set yet, while
                // name always sets it. So for id="shop" name="Shop" the display name is "Shop" in
                // either attribute order.
                if (attrName.equals("id")) {
                    host.setName(attrVal);
                    if (host.getDisplayName() == null) {
                        host.setDisplayName(attrVal);
                    }

                }
                else if (attrName.equals("publisher")) {
                    host.setVendor(attrVal);
                }
                else if (attrName.equals("version")) {
                    host.setVersion(attrVal);
                }
                else if (attrName.equals("vendor")) {
                    host.setVendor(attrVal);
                }
                else if (attrName.equals("description")) {
                    host.setDescription(attrVal);
                }
                else if (attrName.equals("storePreference")) {
                    host.setStoreType(attrVal);
                }
                else if (attrName.equalsIgnoreCase("name")) {
                    host.setDisplayName(attrVal);
                }
                else if (attrName.equalsIgnoreCase("imageId")) {
                    host.setIcon(attrVal);
                }
                else if (isEventAttribute(attrName)) {
                    // Event attributes are collected first and registered after the loop; an
                    // EventAction whose isValid is false is dropped.
                    action = new EventAction(attrName, attrVal);
                    if (action.isValid()) {
                        if (actions == null) {
                            actions = new Vector();
                        }
                        actions.addElement(action);
                    }
                }
            }

            if (actions != null && actions.size() > 0) {
                Enumeration e = actions.elements();
                while (e.hasMoreElements()) {
                    action = (EventAction) e.nextElement();
                    host.addListenerTo(
                                action.getEventName(),
                                action, false);
                }
            }

            String name;
            int type;

            // Each dispatched parse method consumes its whole element, so the next event read here
            // follows that element. The loop ends only at the application end tag; other events,
            // such as text, match no branch and are skipped.
            while (true) {
                type = xp.next();
                name = xp.getName();
                if (type == 3 && name != null
                        && name.equals("application")) {
                    break;
                }

                // Styles are always parsed, because images inside them are still needed in
                // resource-only mode.
                if ("styles".equals(name)) {
                    parseStyles(xp);
                }
                else if ("views".equals(name)) {
                    if (!skipDefinitions) {
                        parseViews(xp);
                    }
                }
                else if ("view".equals(xp.getName())
                        || xp.getName().equals("listView")) {
                    if (!skipDefinitions) {
                        parseView(xp);
                    }
                }
                else if ("requests".equals(name)) {
                    if (!skipDefinitions) {
                        parseRequests(xp);
                    }
                }
                else if ("request".equals(name)) {
                    if (!skipDefinitions) {
                        parseRequest(xp);
                    }
                }
                else if (name.equals("action")) {
                    // In resource-only mode the action's inner param and action elements are then
                    // read by this loop one event at a time, matching no branch.
                    if (skipDefinitions) {
                        continue;
                    }
                    // parseAction reads to the action's end tag and passes the finished
                    // EventAction to the host through onError.
                    parseAction(xp, host); // listen on the host
                }
            }

            // After application only the root end tag and the end of document are allowed.
            // require() throws on anything else.
            xp.next(); // should move to root end tag
            xp.require(3, null, "root"); // should be at root end tag
            xp.skipToEnd(); // no need to capture what was insde root
            // after root nothing should be outside
            xp.require(1, null, null); // should be end of document
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Entered at the requests start tag. Each following event goes to parseRequest, which ignores
     * anything that is not a request start tag and otherwise reads through that request's end; the
     * loop stops at the first event named requests, expected to be the closing tag.
     */
    private void parseRequests(XmlParser xp)
            throws IOException, XmlPullParserException
    {
        xp.next();

        while (true) {
            if ("requests".equals(xp.getName())) {
                break;
            }
            parseRequest(xp);
            xp.next();
        }

        xp.skipToEnd();
    }

    /**
     * Reads one request element, with its param and action children, into a Request stored in the
     * host's attributes. The early returns leave the parser where it was, so on a missing id,
     * protocol or dataType the caller's loop meets the request's children itself.
     */
    private void parseRequest(XmlParser xp)
            throws IOException, XmlPullParserException
    {
        String name;
        String attrName;
        String attrVal;
        String protocol;
        String method;
        String dataName;
        boolean cached;
        String cacheKey;
        String username;
        String password;
        String cacheExpire;
        Request r;

        name = xp.getName();

        // End tags and other element names are ignored, which lets parseRequests feed every event
        // to this method.
        if (name == null
                || name.equals("request") == false
                || xp.getEventType() == 3) {
            return;
        }

        String id = null;
        String url = null;
        protocol = null;
        method = null;
        dataName = null;
        cached = false;
        cacheKey = null;
        username = null;
        password = null;
        // The expiration is always set, as the string "-1" when the cacheExpire attribute is
        // missing.
        cacheExpire = "-1";

        // The attribute dataType becomes the request's method and dataTypeParams its data name.
        for (int i = 0, n = xp.getAttributeCount(); i < n; i++) {
            attrName = xp.getAttributeName(i);
            attrVal = xp.getAttributeValue(i);
            if (attrName.equals("id")) {
                id = attrVal;
            }
            else if (attrName.equals("protocol")) {
                protocol = attrVal;
            }
            else if (attrName.equals("dataType")) {
                method = attrVal;
            }
            else if (attrName.equals("dataTypeParams")) {
                dataName = attrVal;
            }
            else if (attrName.equals("cache")) {
                cached = parseBoolean(attrVal);
            }
            else if (attrName.equals("cacheKey")) {
                cacheKey = attrVal;
            }
            else if (attrName.equals("url")) {
                url = attrVal;
            }
            else if (attrName.equals("username")) {
                username = attrVal;
            }
            else if (attrName.equals("password")) {
                password = attrVal;
            }
            else if (attrName.equals("cacheExpire")) {
                cacheExpire = attrVal;
            }
        }

        // id, protocol and dataType are required; url may be absent and is then passed as null.
        if (id == null || protocol == null || method == null) {
            return;
        }

        r = new Request(id, url, protocol, method);

        if (username != null) {
            r.setUsername(username);
        }
        if (password != null) {
            r.setPassword(password);
        }

        // The optional settings are applied only when given, except expiration, which always gets
        // the attribute or its default.
        r.setExpiration(cacheExpire);

        if (dataName != null) {
            r.setDataName(dataName);
        }

        if (cached) {
            r.setCached(true);
        }

        if (cacheKey != null) {
            r.setCacheKey(cacheKey);
        }

        int type;

        // Reads until this request's end tag. Each param start tag adds its name and value, either
        // of which may be null, and each action start tag is parsed with the request as its
        // listener.
        while (true) {
            type = xp.next();



            if (type ==
                        3
                    && xp.getName() != null
                    && xp.getName().equals("request")) {
                break;
            }

            if (xp.getName().equals("param")
                    && type == 2) {
                String paramName = null;
                String paramValue = null;

                for (int i = 0, n = xp.getAttributeCount(); i < n; i++) {
                    attrName = xp.getAttributeName(i);
                    attrVal = xp.getAttributeValue(i);
                    if (attrName.equals("name")) {
                        paramName = attrVal;
                    }
                    else if (attrName.equals("value")) {
                        paramValue = attrVal;
                    }
                }
                r.addParameter(paramName, paramValue);
            }
            else if (xp.getName().equals("action")
                    && type == 2) {
                parseAction(xp, r);
            }
        }

        // The request is stored under its own name, not under a separate key from the document.
        host.getAttributes().put(r.getName(), r);
    }

    /**
     * Entered at the views start tag. The splash, loading and main attributes give the view ids
     * later handed to host.initialise.
     */
    private void parseViews(XmlParser xp)
            throws IOException, XmlPullParserException
    {
        int n = xp.getAttributeCount();

        for (int i = 0; i < n; i++) {
            String name = xp.getAttributeName(i);
            String attrVal = xp.getAttributeValue(i);

            if (name.equals("splash")) {
                splashView = attrVal;
            }
            else if (name.equals("loading")) {
                loadingView = attrVal;
            }
            else if (name.equals("main")) {
                mainView = attrVal;
            }
        }

        // Lets parseView attach closing action elements to widgets and views while the views
        // element is open.
        inViews = true;

        // parseView reads through each accepted view's end tag, so the first end tag this loop
        // sees is expected to be the views end tag.
        while (xp.next() != 3) {
            if ("view".equals(xp.getName())
                    || xp.getName().equals("listView")) {
                parseView(xp);
            }
        }

        // inViews is cleared only when the loop stopped at the views tag; stopping at another end
        // tag leaves it set.
        if ("views".equals(xp.getName())) {
            inViews = false;
        }

        xp.skipToEnd();
    }

    /**
     * Builds one view from a view or listView element, then reads its children until an event
     * named view or listView. Children change shared state: containers push and pop viewStack,
     * actions use actionStack, command bars fill commandBar, and widgets attach to the top of
     * viewStack. The finished view is added to views.
     */
    private void parseView(XmlParser xp)
            throws IOException, XmlPullParserException
    {
        String id = null;
        String styleName = null;
        int x = 0;
        int y = 0;
        // Width and height are passed to the view as strings, with "1.0" used when the attribute
        // is missing.
        String width = "1.0";
        String height = "1.0";
        String xDock = null;
        String yDock = null;
        // Attributes that are neither known layout settings nor events are stored here and applied
        // through applyAttribute after size, position, style and listeners have been set.
        Vector vAction = null;   // event attributes from 'view' node
        Hashtable vAttributes = null; // other non widget attributes
        EventAction event = null;

        for (int i = 0, n = xp.getAttributeCount(); i < n; i++) {
            String name = xp.getAttributeName(i);
            String attrVal = xp.getAttributeValue(i);

            if (name.equals("id")) {
                id = attrVal;
            }
            else if (name.equals("style")) {
                styleName = attrVal;
            }
            else if (name.equals("x")) {
                x = parseInt(attrVal);
            }
            else if (name.equals("y")) {
                y = parseInt(attrVal);
            }
            else if (name.equals("width")) {
                width = attrVal;
            }
            else if (name.equals("height")) {
                height = attrVal;
            }
            else if (name.equals("xDock")) {
                xDock = attrVal;
            }
            else if (name.equals("yDock")) {
                yDock = attrVal;
            }
            else if (name.equals("style")) {
                styleName = attrVal;
            }
            else if (isEventAttribute(name)) {
                event = new EventAction(name, attrVal);
                if (!event.isValid()) {
                    continue;
                }

                if (vAction == null) {
                    vAction = new Vector();
                }
                vAction.addElement(event);
            }
            else {
                if (vAttributes == null) {
                    vAttributes = new Hashtable();
                }

                vAttributes.put(name, attrVal);
            }
        }

        // A view without an id is dropped without consuming its children, so the caller's loop
        // reads them instead.
        if (id == null) {
            return;     // not accepting nameless view
        }

        // A listView gets a ContainerWidget, whose widget is later cast to Repeater when a
        // template is set; a plain view gets a Component.
        if (xp.getName().equals("listView")) {
            currentView = new ContainerWidget(id);
        }
        else {
            currentView = new Component(id);
        }

        currentView.setWidth(width);
        currentView.setHeight(height);

        // x is used only when the view floats. Docking uses the screen width from UIManager after
        // the width is set: with a 240 screen and a 200 view, right gives 40 and centre gives (240
        // - 200) >> 1 = 20. An unknown xDock value leaves x unset.
        if (xDock == null || xDock.equals("float")) {
            currentView.setX(x);
        }
        else {
            if (xDock.equals("left")) {
                currentView.setX(0);
            }
            else if (xDock.equals("right")) {
                currentView.setX(UIManager.instance.getWidth()
                        - currentView.getWidth());
            }
            else if (xDock.equals("centre")) {
                currentView.setX((UIManager.instance.getWidth()
                        - currentView.getWidth()) >> 1);
            }
        }

        // y follows the same rule against the screen height: with a 320 screen and a 300 view,
        // bottom gives 20 and centre gives 10. An unknown yDock value leaves y unset.
        if (yDock == null || yDock.equals("float")) {
            currentView.setY(y);
        }
        else {
            if (yDock.equals("top")) {
                currentView.setY(0);
            }
            else if (yDock.equals("bottom")) {
                currentView.setY(UIManager.instance.getHeight()
                        - currentView.getHeight());
            }
            else if (yDock.equals("centre")) {
                currentView.setY((UIManager.instance.getHeight()
                        - currentView.getHeight()) >> 1);
            }
        }

        StyledItem si;

        // A style name that does not match a completed style is ignored.
        if (styleName != null) {
            si = findStyle(styleName);
            if (si != null) {
                currentView.setStyle(si);
            }
        }

        if (vAction != null && vAction.size() > 0) {

            Enumeration e = vAction.elements();
            while (e.hasMoreElements()) {
                event = (EventAction) e.nextElement();

                currentView.addListener(
                            event.getEventName(),
                            event, false);
            }
        }

        if (vAttributes != null) {
            Enumeration ee = vAttributes.keys();
            while (ee.hasMoreElements()) {
                String key = (String) ee.nextElement();
                String value = (String) vAttributes.get(key);
                currentView.applyAttribute(key, value);
            }

        }

        if (viewStack == null) {
            viewStack = new Stack();
        }

        // The view's own widget is the bottom entry, so every top-level container is added to it
        // when it closes.
        viewStack.push(currentView.getWidget());

        // process rest of children
        String name;
        // Moves from the view's start tag to its first child event; every branch below expects to
        // be called at a start or end tag.
        xp.next();

        while (true) {
            name = xp.getName();
            // The first event named view or listView ends the loop; it is expected to be this
            // view's end tag.
            if ("view".equals(name) || xp.getName().equals("listView")) {
                break;
            }

            if (name.equals("title")) {
                parseTitle(xp);
            }
            else if (name.equals("layered")) {
                if (xp.getEventType() == 3) {
                    layerName = null;
                }
                else {
                    parseLayer(xp);
                }
            }
            else if (name.equals("container")
                    || name.equals("list")
                    || name.equals("paging")) {
                // At a start tag the container is created and pushed; its children are then read
                // by this same loop until its end tag.
                if (xp.getEventType() == 2) {
                    if (inTemplate) {
                        templateDepth++;
                    }

                    parseContainer(name, xp);
                }
                else if (3 == xp.getEventType()) {
                    if (inTemplate) {
                        templateDepth--;
                    }

                    // The end tag pops the innermost container. If that leaves the stack empty,
                    // the popped entry was the view's own widget and is not attached anywhere.
                    if (viewStack != null && viewStack.size() > 0) {
                        WidgetContainer wc =
                                    (WidgetContainer) viewStack.pop();

                        if (viewStack.size() < 1) {
                            // possible orphan

                        }
                        else {
                            if (currentView == null) {
                                // no view to attach to
                            }
                            else if (inTemplate
                                    && templateDepth == 0) {
                                if (currentView instanceof ContainerWidget) {
                                    ((Repeater) currentView.
                                                getWidget())
                                            .setTemplate(wc);
                                }
                                else {
                                    currentList.
                                            setTemplate(wc);
                                }
                            }
                            else {
                                // Otherwise the closed container becomes a child of the container
                                // that is now on top.
                                WidgetContainer parent = (WidgetContainer) viewStack.peek();
                                parent.addChild(wc);
                            }
                        }
                    }
                }
            }
            else if (name.equals("action")) {
                // Nested actions form a tree. For <action event="a"><action event="b"/></action>:
                // a and b are pushed; at b's end b is popped and added to a; at a's end a is
                // popped, the stack is empty, and a goes to the current widget if there is one,
                // otherwise to the view.
                if (3
                        == xp.getEventType()) {
                    if (inViews && actionStack != null
                            && actionStack.size()
                            > 0 && currentWidget != null) {
                        EventAction ea =
                                    (EventAction) actionStack.pop();
                        if (actionStack.size() == 0) {
                            currentWidget.onError(ea);
                        }
                        else {
                            EventAction parent =
                                        (EventAction) actionStack.peek();
                            parent.addChild(ea.getEventName(), ea);

                        }
                    }
                    else if (inViews && actionStack != null
                            && actionStack.size()
                            > 0 && currentView != null) {
                        EventAction ea =
                                    (EventAction) actionStack.pop();
                        if (actionStack.size() == 0) {
                            currentView.onError(ea);
                        }
                        else {
                            EventAction parent =
                                        (EventAction) actionStack.peek();
                            parent.addChild(ea.getEventName(), ea);

                        }
                    }
                }
                else {
                    // At an action start tag only the action itself is created; its params and
                    // nested actions are read by this loop.
                    pushAction(xp);
                }

            }
            else if (name.equals("param")
                    && actionStack != null && actionStack.size() > 0) {
                // A param adds to the innermost open action, and only when both its name and value
                // are given.
                if (2
                        == xp.getEventType()) {
                    parseRequestParam(xp);
                }
            }
            else if (name.equals("commandBar")) {
                if (3
                        == xp.getEventType()) {
                    // The commandBar end tag attaches the bar to the view and clears it, so a
                    // later bar starts fresh.
                    if (commandBar != null) {
                        if (currentView != null) {
                            currentView.setCommandBar(commandBar);
                        }
                        commandBar = null;
                    }
                }
                else {
                    parseCommandBar(xp);
                }
            }
            else if (name.equals("leftCommand")) {
                if (3
                        == xp.getEventType()) {
                    inLeftCommand = false;
                }
                else {
                    // The flag is set before reading the attributes because parseCommandBarItems
                    // uses it to pick the side.
                    inLeftCommand = true;
                    parseCommandBarItems(xp);
                }
            }
            else if (name.equals("rightCommand")) {
                if (3
                        == xp.getEventType()) {
                    inRightCommand = false;
                }
                else {
                    inRightCommand = true;
                    parseCommandBarItems(xp);
                }
            }
            else if (name.equals("command")) {
                if (2
                        == xp.getEventType()) {
                    parseCommand(xp);
                }

            }
            else if (name.equals("template")) {
                // The flag is set on both tags; the end tag then clears it, resets the depth and
                // drops currentList.
                inTemplate = true;
                if (3
                        == xp.getEventType()) {
                    templateDepth = 0;
                    inTemplate = false;
                    currentList = null;
                }
            }
            else if (name.equals("layered")) {
                if (2
                        == xp.getEventType()) {
                    parseLayer(xp);
                }
            }
            else if (name.equals("widget")) {
                if (2
                        == xp.getEventType()) {
                    // A generic widget element, whose widget type comes from its type attribute.
                    parseWidget(name, xp);
                }
            }
            else {
                // Any other element name the registry knows as a widget type is built as a widget
                // of that type.
                if (StyleRegistry.isKnownWidget(name)) {
                    parseWidget(name, xp);
                }
            }

            xp.next();
        }

        // at "view" end, hopefully
        if ("view".equals(xp.getName()) || xp.getName().equals("listView")) {
            // The finished view is published and currentView cleared so later elements do not
            // attach to it.
            if (currentView != null) {
                views.addElement(currentView);
                currentView = null;
            }
        }

        xp.skipToEnd();
    }

    /**
     * Applies the title element's attributes to the current view, then parses every start tag
     * inside the title as a widget while inTitle is set, so parseWidget makes each one the view's
     * title widget. It stops at the title end tag.
     */
    private void parseTitle(XmlParser xp)
            throws IOException, XmlPullParserException
    {
        for (int i = 0, n = xp.getAttributeCount(); i < n; i++) {
            String attrName = xp.getAttributeName(i);
            String attrVal = xp.getAttributeValue(i);

            if (attrName.equals("text")
                    || attrName.equals("value")) {
                currentView.setText(attrVal);
            }
            else if (attrName.equals("height")) {
                // Non-numeric height or space values become 0 through parseInt.
                currentView.setTitleHeight(parseInt(attrVal));
            }
            else if (attrName.equals("space")) {
                currentView.setSpacing(parseInt(attrVal));
            }
            else if (attrName.equals("style")) {
                // An unknown title style is ignored.
                StyledItem s = findStyle(attrVal);
                if (s != null) {
                    currentView.setTitleStyle(s);
                }
            }
        }

        int type;
        String name;
        inTitle = true;

        while (true) {
            type = xp.next();
            name = xp.getName();

            if (type == 3 && name != null
                    && name.equals("title")) {
                break;
            }
            else if (type == 2) {
                parseWidget(xp.getName(), xp);
            }
        }

        inTitle = false;
    }

    /**
     * Creates a container for a container, list or paging start tag, applies its attributes and
     * pushes it on viewStack. It does not move the parser; parseView later handles the children
     * and the end tag that pops the container. It needs currentView and a non-empty viewStack.
     */
    private void parseContainer(String name, XmlParser xp)
    {
        String id = null;
        String styleName = null;
        String layout = null;
        int scrollBarWidth = 0;
        boolean scrollable = false;
        String visible = null;
        String width = null;
        String height = null;

        Vector vAction = null;   // event attributes from the container node
        Hashtable vAttributes = null; // other non widget attributes
        EventAction event = null;

        for (int i = 0, n = xp.getAttributeCount(); i < n; i++) {
            String attrName = xp.getAttributeName(i);
            String attrVal = xp.getAttributeValue(i);

            if (attrName.equals("id")) {
                id = attrVal;
            }
            else if (attrName.equals("style")) {
                styleName = attrVal;
            }
            else if (attrName.equals("layout")) {
                layout = attrVal;
            }
            else if (attrName.equals("scrollBarWidth")) {
                scrollBarWidth = parseInt(attrVal);
            }
            else if (attrName.equals("scrollable")) {
                scrollable = parseBoolean(attrVal);
            }
            else if (attrName.equals("widgetWidth")
                    || attrName.equals("widgetHeight")) {
                // widgetWidth and widgetHeight are skipped, so they are neither applied nor passed
                // to applyAttribute.
                continue;
            }
            else if (attrName.equals("width")) {
                width = attrVal;
            }
            else if (attrName.equals("height")) {
                height = attrVal;
            }
            else if (attrName.equals("visible")) {
                visible = attrVal;
            }
            else if (isEventAttribute(attrName)) {
                event = new EventAction(attrName, attrVal);
                if (!event.isValid()) {
                    continue;
                }

                if (vAction == null) {
                    vAction = new Vector();
                }
                vAction.addElement(event);
            }
            else {
                if (vAttributes == null) {
                    vAttributes = new Hashtable();
                }

                vAttributes.put(attrName, attrVal);
            }
        }

        // A container without an id is named after the view widget and the stack depth. For a view
        // widget named "home" with only that widget on the stack, the id is "home2".
        if (id == null) {
            id = currentView.getWidget().getName() + (viewStack.size() + 1);
        }

        // Read before the new container is pushed, so this is the data name of the enclosing
        // container.
        String parentDataName = ((WidgetContainer) viewStack.peek()).getDataName();

        // list and paging containers also become currentList, the target of a template when the
        // view is not a listView. scrollable only decides the type of a plain container.
        if (name.equals("list")) {
            currentList = new Repeater(id);
            currentList.setKeepFocus(true);
            viewStack.push(currentList);

        }
        else if (name.equals("paging")) {
            currentList = new PageSelector(id);
            currentList.setKeepFocus(true);
            viewStack.push(currentList);
        }
        else if (scrollable) {
            ScrollableContainer container =
                        new ScrollableContainer(id);

            container.setKeepFocus(true);
            viewStack.push(container);
        }
        else {
            WidgetContainer widget = new WidgetContainer(id);

            widget.setKeepFocus(true);
            viewStack.push(widget);
        }

        WidgetContainer wc = (WidgetContainer) viewStack.peek();

        // After the push a size of 2 means the parent is the view's widget. Example: with layer
        // "news", a container inside a parent whose data name is "news" at depth 3 keeps no data
        // name of its own, while a parent named "sports" would let it take "news".
        if (layerName != null) {
            // the layer name is not given again to a container nested in a
            // parent that already carries it
            if (parentDataName == null
                    || viewStack.size() <= 2
                    || layerName.equals(parentDataName) == false) {
                wc.setDataName(layerName);
            }
        }

        if (styleName != null) {
            StyledItem si = findStyle(styleName);
            if (si != null) {
                wc.setStyle(si);
            }
        }

        if (visible != null) {
            wc.setVisible(parseBoolean(visible));
        }

        if (width != null) {
            wc.setWidth(width);
        }

        if (height != null) {
            wc.setHeight(height);
        }

        if (layout != null) {
            wc.setLayout(layout);
        }

        // The scroll bar width is applied only to scrollable plain containers and only when it is
        // greater than 0.
        if (scrollable) {
            if (scrollBarWidth > 0) {
                ((ScrollableContainer) wc).setScrollBarWidth(scrollBarWidth);
            }
        }

        if (vAction != null && vAction.size() > 0) {

            Enumeration e = vAction.elements();
            while (e.hasMoreElements()) {
                event = (EventAction) e.nextElement();

                wc.addListener(
                            event.getEventName(),
                            event, false);
            }
        }

        if (vAttributes != null) {
            Enumeration ee = vAttributes.keys();
            while (ee.hasMoreElements()) {
                String key = (String) ee.nextElement();
                String value = (String) vAttributes.get(key);
                wc.applyAttribute(key, value);
            }
        }
    }

    /**
     * Reads an action element through its end tag and passes the result to listener.onError. The
     * EventAction exists only when both event and function are given; otherwise null is passed.
     * Nested action elements are built recursively as its children, and params are added to it.
     */
    private void parseAction(XmlParser xp, CallbackListener listener)
            throws IOException, XmlPullParserException
    {
        int n = xp.getAttributeCount();
        String eventName = null;
        String func = null;
        EventAction ea = null;

        for (int j = 0; j < n; j++) {
            String attrName = xp.getAttributeName(j);
            String attrVal = xp.getAttributeValue(j);
            if (attrName.equals("event")) {
                eventName = attrVal;
            }
            else if (attrName.equals("function")) {
                func = attrVal;
            }
        }

        if (eventName != null && func != null) {
            ea = new EventAction();
            ea.setEventName(eventName);
            ea.setFunctionName(func);
        }

        int type;
        String name;

        while (true) {
            // Nested actions read through their own end tags, so the first action end tag this
            // loop meets is this action's.
            type = xp.next();
            name = xp.getName();
            if (type == 3 && name != null
                    && name.equals("action")) {
                break;
            }
            if (xp.getName().equals("param")
                    && type == 2) {
                parseParam(xp, ea);
            }
            else if (xp.getName().equals("action")
                    && type == 2) {
                parseNestedAction(xp, ea);
            }
        }

        listener.onError(ea);

    }

    /**
     * Same reading as parseAction, but the result is added to the parent action as a child keyed
     * by its event name. It is dropped when the parent or this action is null.
     */
    private void parseNestedAction(XmlParser xp, EventAction parent)
            throws IOException, XmlPullParserException
    {
        int n = xp.getAttributeCount();
        String eventName = null;
        String func = null;
        EventAction ea = null;

        for (int j = 0; j < n; j++) {
            String attrName = xp.getAttributeName(j);
            String attrVal = xp.getAttributeValue(j);
            if (attrName.equals("event")) {
                eventName = attrVal;
            }
            else if (attrName.equals("function")) {
                func = attrVal;
            }
        }

        if (eventName != null && func != null) {
            ea = new EventAction();
            ea.setEventName(eventName);
            ea.setFunctionName(func);
        }

        int type;
        String name;

        while (true) {
            type = xp.next();
            name = xp.getName();
            if (type == 3 && name != null
                    && name.equals("action")) {
                break;
            }
            if (xp.getName().equals("param")
                    && type == 2) {
                parseParam(xp, ea);
            }
            else if (xp.getName().equals("action")
                    && type == 2) {
                // Recursion allows any nesting depth, each level consuming through its own end
                // tag.
                parseNestedAction(xp, ea);
            }
        }
        if (parent == null || ea == null) {
            return;
        }
        else {
            parent.addChild(ea.getEventName(), ea);
        }
    }

    /**
     * Adds one name/value pair to the action; either may be null when its attribute is absent.
     */
    private static void parseParam(XmlParser xp, EventAction ea)
    {
        String paramName = null;
        String paramValue = null;

        int n = xp.getAttributeCount();
        for (int j = 0; j < n; j++) {
            String attrName = xp.getAttributeName(j);
            String attrVal = xp.getAttributeValue(j);
            if (attrName.equals("name")) {
                paramName = attrVal;
            }
            else if (attrName.equals("value")) {
                paramValue = attrVal;
            }
        }
        ea.addParam(paramName, paramValue);
    }

    /**
     * Unlike parseAction, this creates the action even without event or function and does not read
     * the children; parseView adds params and pops the action at the end tag.
     */
    private void pushAction(XmlParser xp)
    {
        EventAction ea = new EventAction();

        for (int i = 0, n = xp.getAttributeCount(); i < n; i++) {
            String name = xp.getAttributeName(i);
            String attrVal = xp.getAttributeValue(i);

            if (name.equals("event")) {
                ea.setEventName(attrVal);
            }
            else if (name.equals("function")) {
                ea.setFunctionName(attrVal);
            }
        }

        if (actionStack == null) {
            actionStack = new Stack();
        }
        actionStack.push(ea);
    }

    /**
     * Adds a param to the action on top of actionStack. parseView calls this only when the stack
     * is non-empty, and a param missing its name or value is ignored.
     */
    private void parseRequestParam(XmlParser xp)
    {
        String paramName = null;
        String paramValue = null;

        int n = xp.getAttributeCount();

        // more than one possible
        for (int j = 0; j < n; j++) {
            String name = xp.getAttributeName(j);
            String attrVal = xp.getAttributeValue(j);
            if (name.equals("name")) {
                paramName = attrVal;
            }
            else if (name.equals("value")) {
                paramValue = attrVal;
            }
        }

        if (paramName == null || paramValue == null) {
            return;
        }
        else {
            EventAction ea = (EventAction) actionStack.peek();
            ea.addParam(paramName, paramValue);
        }
    }

    /**
     * Creates the view's command bar from the start tag's attributes. It is not attached here; the
     * commandBar end tag in parseView gives it to the current view.
     */
    private void parseCommandBar(XmlParser xp)
    {
        String id = null;
        String styleName = null;
        // The bar height defaults to 20 when the attribute is missing; a non-numeric value becomes
        // 0.
        int height = 20;
        int commandHeight = 0;
        int commandWidth = 0;

        for (int i = 0, n = xp.getAttributeCount(); i < n; i++) {
            String name = xp.getAttributeName(i);
            String attrVal = xp.getAttributeValue(i);

            if (name.equals("id")) {
                id = attrVal;
            }
            else if (name.equals("height")) {
                height = parseInt(attrVal);
            }
            else if (name.equals("style")) {
                styleName = attrVal;
            }
            else if (name.equals("commandHeight")) {
                commandHeight = parseInt(attrVal);
            }
            else if (name.equals("commandWidth")) {
                commandWidth = parseInt(attrVal);
            }
        }


        // Without an id the bar is named after the current view, for example "homeCommandBar".
        if (id == null) {
            id = currentView.getName() + "CommandBar";
        }

        commandBar = new CommandBar(id);
        commandBar.setHeight(height);

        // Command height and width are applied only when positive, so 0, missing or non-numeric
        // values leave the bar's own settings.
        if (commandHeight > 0) {

            commandBar.setCommandHeight(commandHeight);
        }
        if (commandWidth > 0) {

            commandBar.setCommandWidth(commandWidth);

        }
        StyledItem si;

        if (styleName != null) {
            si = findStyle(styleName);
            if (si != null) {
                commandBar.setStyle(si);
            }
        }
    }

    /**
     * Applies a leftCommand or rightCommand element's attributes to the current command bar, using
     * the side flags set by parseView. Without an open command bar it does nothing.
     */
    private void parseCommandBarItems(XmlParser xp)
    {
        if (commandBar == null) {
            return;
        }

        Vector vAction = null;

        EventAction event;

        for (int i = 0, n = xp.getAttributeCount(); i < n; i++) {
            String name = xp.getAttributeName(i);
            String attrVal = xp.getAttributeValue(i);

            if (name.equals("text")
                    || name.equals("value")) {
                // Outside both sides, text and panel style attributes are read but not applied.
                if (inLeftCommand) {
                    commandBar.setLeftText(attrVal);
                }
                else if (inRightCommand) {
                    commandBar.setRightText(attrVal);
                }
            }
            else if (name.equals("panelStyle")) {
                StyledItem si = findStyle(attrVal);
                if (si == null) {
                    continue;
                }

                if (inLeftCommand) {
                    commandBar.setLeftPanelStyle(si);
                }
                else if (inRightCommand) {
                    commandBar.setRightPanelStyle(si);
                }
            }
            else if (isEventAttribute(name)) {
                // Event names get the side as a suffix before the action is created, so onClick on
                // leftCommand registers "onClickLeft" on the bar itself.
                if (inLeftCommand) {
                    name += "Left";
                }
                else if (inRightCommand) {
                    name += "Right";
                }

                event = new EventAction(name, attrVal);

                if (!event.isValid()) {
                    continue;
                }

                if (vAction == null) {
                    vAction = new Vector();
                }

                vAction.addElement(event);
            }
        }

        if (vAction != null && vAction.size() > 0) {

            Enumeration ee = vAction.elements();

            // now we have a command list lets add
            while (ee.hasMoreElements()) {
                event = (EventAction) ee.nextElement();

                commandBar.addListener(event.getEventName(), event, false);
            }
        }
    }

    /**
     * Builds one command item from the registry's "commandBarItem" type and adds it to the open
     * command bar's left or right list. Without an open command bar it does nothing.
     */
    private void parseCommand(XmlParser xp)
    {
        if (commandBar == null) {
            return;
        }

        String id = null;
        StyledItem style = null;
        String visible = null;
        String focusable = null;
        String width = null;
        String height = null;
        String value = null;
        Hashtable attributes = null;
        Vector vAction = null;
        EventAction event;

        for (int i = 0, n = xp.getAttributeCount(); i < n; i++) {
            String name = xp.getAttributeName(i);
            String attrVal = xp.getAttributeValue(i);

            if (name.equals("id")) {
                id = attrVal;
            }
            else if (name.equals("style")) {
                style = findStyle(attrVal);
            }
            else if (name.equals("width")) {
                width = attrVal;
            }
            else if (name.equals("height")) {
                height = attrVal;
            }
            else if (name.equals("focusable")) {
                focusable = attrVal;
            }
            else if (name.equals("visible")) {
                visible = attrVal;
            }
            else if (name.equals("value")
                    || name.equals("text")) {
                value = attrVal;
            }
            else if (isEventAttribute(name)) {
                event = new EventAction(name, attrVal);

                if (!event.isValid()) {
                    continue;
                }

                if (vAction == null) {
                    vAction = new Vector();
                }

                vAction.addElement(event);
            }
            else {
                if (attributes == null) {
                    attributes = new Hashtable();
                }

                attributes.put(name, attrVal);
            }
        }

        // The default id uses the side's item count before this item is added. For a bar named
        // "homeCommandBar" with no left items, the first unnamed left command is
        // "homeCommandBarLeftCmd0".
        if (id == null) {
            id = commandBar.getName();

            if (inLeftCommand) {
                id += "LeftCmd" + commandBar.getLeftItemCount();
            }
            else {
                id += "RightCmd" + commandBar.getRightItemCount();
            }
        }

        Widget item = StyleRegistry.INSTANCE.createWidget("commandBarItem", id);

        // The registry may not produce an item, and then the command is skipped.
        if (item == null) {
            return;
        }

        if (width != null) {
            item.setWidth(width);
        }
        else {
            // Missing width or height is passed as -1 rather than leaving the item's own size.
            item.setWidth(-1);
        }

        if (height != null) {
            item.setHeight(height);
        }
        else {
            item.setHeight(-1);
        }

        if (value != null) {
            item.setValue(value);
        }

        if (visible != null) {
            item.setVisible(parseBoolean(visible));
        }

        if (focusable != null) {
            item.setFocusable(parseBoolean(focusable));
        }

        if (attributes != null) {
            Enumeration ek = attributes.keys();
            while (ek.hasMoreElements()) {
                String name = (String) ek.nextElement();
                String attrVal = (String) attributes.get(name);
                item.applyAttribute(name, attrVal);
            }
        }

        // The style is applied after applyAttribute, so it is set last of all the item's settings
        // except the listeners.
        if (style != null) {
            item.setStyle(style);
        }

        if (vAction != null && vAction.size() > 0) {

            Enumeration e = vAction.elements();
            while (e.hasMoreElements()) {
                event = (EventAction) e.nextElement();

                item.addListener(event.getEventName(), event, false);
            }
        }

        // Commands outside leftCommand go to the right side.
        if (inLeftCommand) {
            commandBar.addLeftCommand(item);
        }
        else {
            commandBar.addRightCommand(item);
        }
    }

    /**
     * Creates a widget through the style registry, attaches it, and then reads to the end tag
     * named widgetName, parsing item children. The type is the element name unless a type
     * attribute overrides it; both an id and a type are required. Early returns happen before the
     * children are read, so parseView's loop then meets them.
     */
    private void parseWidget(String widgetName, XmlParser xp)
            throws IOException, XmlPullParserException
    {
        String type = null;
        String id = null;
        StyledItem style = null;
        String visible = null;
        String focusable = null;
        String width = null;
        String height = null;
        String value = null;

        Hashtable attributes = null;
        Vector vAction = null;
        EventAction event;

        if (widgetName != null) {
            type = widgetName;
        }

        for (int i = 0, n = xp.getAttributeCount(); i < n; i++) {

            String name = xp.getAttributeName(i);
            String attrVal = xp.getAttributeValue(i);

            if (name.equals("type")) {
                type = attrVal;
            }
            else if (name.equals("id")) {
                id = attrVal;
            }
            else if (name.equals("style")) {
                style = findStyle(attrVal);
            }
            else if (name.equals("width")) {
                width = attrVal;
            }
            else if (name.equals("height")) {
                height = attrVal;
            }
            else if (name.equals("focusable")) {
                focusable = attrVal;
            }
            else if (name.equals("visible")) {
                visible = attrVal;
            }
            else if (name.equals("value")) {
                value = attrVal;
            }
            else if (isEventAttribute(name)) {
                event = new EventAction(name, attrVal);

                if (!event.isValid()) {
                    continue;
                }

                if (vAction == null) {
                    vAction = new Vector();
                }

                vAction.addElement(event);
            }
            else {
                if (attributes == null) {
                    attributes = new Hashtable();
                }

                attributes.put(name, attrVal);
            }
        }

        if (id == null || type == null) {
            return;
        }

        // currentWidget is set before attaching so parseItem children and closing actions can
        // refer to it.
        currentWidget = StyleRegistry.INSTANCE.createWidget(type, id);

        if (currentWidget == null) {
            return;
        }

        if (width != null) {
            currentWidget.setWidth(width);
        }

        if (height != null) {
            currentWidget.setHeight(height);
        }

        if (value != null) {
            currentWidget.setValue(value);
        }

        if (visible != null) {
            currentWidget.setVisible(parseBoolean(visible));
        }

        if (focusable != null) {
            currentWidget.setFocusable(parseBoolean(focusable));
        }

        if (attributes != null) {
            String key;
            String aValue;
            Enumeration ek = attributes.keys();
            while (ek.hasMoreElements()) {
                key = (String) ek.nextElement();
                aValue = (String) attributes.get(key);
                currentWidget.applyAttribute(key, aValue);
            }
        }

        // Without a style attribute, a completed style whose id equals the widget type serves as
        // the default. Example: a style with id "button" applies to every button widget that names
        // no style.
        if (style != null) {
            currentWidget.setStyle(style);
        }
        else {
            // use default style
            StyledItem defStyle = findStyle(type);
            if (defStyle != null) {
                currentWidget.setStyle(defStyle);
            }
        }

        if (vAction != null && vAction.size() > 0) {

            Enumeration e = vAction.elements();
            while (e.hasMoreElements()) {
                event = (EventAction) e.nextElement();

                currentWidget.addListener(
                            event.getEventName(),
                            event, false);
            }
        }

        // The title takes precedence over a template, and a template at depth 0 takes precedence
        // over the innermost container.
        if (inTitle) {
            currentView.setTitleWidget(currentWidget);
        }
        else if (inTemplate && templateDepth == 0) {
            if (currentView instanceof ContainerWidget) {
                ((Repeater) currentView.getWidget()).setTemplate(currentWidget);
            }
            else {
                currentList.setTemplate(currentWidget);
            }
        }
        else if (viewStack != null && viewStack.size() > 0) {
            // The container on top was pushed by parseContainer, or is the view's own widget.
            WidgetContainer wc = (WidgetContainer) viewStack.peek(); // already pushed
            wc.addChild(currentWidget);
        }

        // until it reaches the end for the widget
        int eventType;
        String name;
        while (true) {
            eventType = xp.next();
            name = xp.getName();
            // The end tag is matched on the element name, not the type attribute, so a generic
            // widget element ends at its own end tag.
            if (eventType == 3 && name != null
                    && name.equals(widgetName)) {
                break;
            }
            if (xp.getName().equals("item")
                    && eventType == 2) {
                parseItem(xp, currentWidget);
            }
        }
        // Cleared so a later closing action in parseView does not attach to this widget.
        currentWidget = null;
    }

    /**
     * Creates item and attached to its parent
     * @param xp parser
     * @param parent Parent item
     */
    private void parseItem(XmlParser xp, Widget parent)
    {
        // Without a parent widget the item element is ignored. The parser is not moved, so
        // parseWidget's loop continues after the item's start tag.
        if (parent == null) {
            return;
        }

        String id = null;
        StyledItem style = null;
        String visible = null;
        String focusable = null;
        String width = null;
        String height = null;
        String value = null;

        Hashtable attributes = null;
        Vector vAction = null;

        EventAction event;

        for (int i = 0, n = xp.getAttributeCount(); i < n; i++) {
            String name = xp.getAttributeName(i);
            String attrVal = xp.getAttributeValue(i);

            if (name.equals("id")) {
                id = attrVal;
            }
            else if (name.equals("style")) {
                style = findStyle(attrVal);
            }
            else if (name.equals("width")) {
                width = attrVal;
            }
            else if (name.equals("height")) {
                height = attrVal;
            }
            else if (name.equals("focusable")) {
                focusable = attrVal;
            }
            else if (name.equals("visible")) {
                visible = attrVal;
            }
            else if (name.equals("value")
                    || name.equals("text")) {
                value = attrVal;
            }
            else if (isEventAttribute(name)) {
                event = new EventAction(name, attrVal);

                if (!event.isValid()) {
                    continue;
                }

                if (vAction == null) {
                    vAction = new Vector();
                }

                vAction.addElement(event);
            }
            else {
                if (attributes == null) {
                    attributes = new Hashtable();
                }

                attributes.put(name, attrVal);
            }
        }

        // The id may be null; the registry receives it as given.
        Widget item = StyleRegistry.INSTANCE.createWidget("item", id);
        if (item == null) {
            return;
        }

        if (width != null) {
            item.setWidth(width);
        }
        else {
            // As with commands, a missing width or height is passed as -1.
            item.setWidth(-1);
        }

        if (height != null) {
            item.setHeight(height);
        }
        else {
            item.setHeight(-1);
        }

        if (value != null) {
            item.setValue(value);
        }

        if (visible != null) {
            item.setVisible(parseBoolean(visible));
        }

        if (focusable != null) {
            item.setFocusable(parseBoolean(focusable));
        }

        if (attributes != null) {
            Enumeration ek = attributes.keys();
            while (ek.hasMoreElements()) {
                String name = (String) ek.nextElement();
                String attrVal = (String) attributes.get(name);
                // apply other attributes
                item.applyAttribute(name, attrVal);
            }
        }

        // now set other properties afterwards
        if (style != null) {
            // The style is applied after the extra attributes, and the listeners after the style.
            item.setStyle(style);
        }

        if (vAction != null && vAction.size() > 0) {

            Enumeration e = vAction.elements();
            while (e.hasMoreElements()) {
                event = (EventAction) e.nextElement();

                item.addListener(event.getEventName(), event, false);
            }
        }

        // Items are added in document order to the widget whose element encloses them.
        parent.addChild(item);
    }

    /**
     * Entered at the styles start tag. Image and style children are parsed until an end tag
     * reaches this loop.
     */
    private void parseStyles(XmlParser xp)
            throws IOException, XmlPullParserException
    {
        while (xp.next() != 3) {
            String name = xp.getName();

            if ("image".equals(name)) {
                parseImage(xp);
            }
            else if ("style".equals(name)) {
                // In resource-only mode styles are skipped but images are still read, so
                // parseImage can hand them to the host.
                if (skipDefinitions) {
                    xp.skipToEnd();
                    continue;
                }

                parseStyle(xp);
            }
        }

        xp.skipToEnd();
    }

    /**
     * Parses a style element, or, through recursion, a state section inside one, into
     * currentStyle. The outer call creates or copies the StyledItem; nested calls have no id while
     * currentStyle is set, so they keep writing into the same object through activeStyle. Only the
     * call that ends at a style end tag publishes the style.
     */
    private void parseStyle(XmlParser xp)
            throws IOException, XmlPullParserException
    {
        int n = xp.getAttributeCount();
        String id = null;
        String styleName = null;
        String allowInheritance = null;
        String attrVal;

        for (int i = 0; i < n; i++) {
            String attrName = xp.getAttributeName(i);
            attrVal = xp.getAttributeValue(i);

            if (attrName.equals("id")) {
                id = attrVal;
            }
            else if (attrName.equals("extends")) {
                styleName = attrVal;
            }
            else if (attrName.equals("allowInheritance")) {
                allowInheritance = attrVal;
            }
        }

        // A top-level style without an id is named "noname"; it is parsed but never added to
        // styles.
        if (id == null && currentStyle == null) {
            id = "noname";
        }

        // extends must name a style already completed; otherwise, or when extends is absent, a new
        // empty style is made. Nested state sections reach the empty branch and leave currentStyle
        // unchanged.
        if (styleName == null || findStyle(styleName) == null) {
            if (id == null) {
                // no style of such name
                // no current style
            }
            else {
                currentStyle = new StyledItem(id);
            }
        }
        else {
            // Extending copies the parent's settings under the new id, and the rest of the element
            // then overrides them.
            currentStyle = findStyle(styleName).copy(id);
        }

        if (allowInheritance != null
                && activeStyle() != null) {
            activeStyle().setAllowInheritance(
                        parseBoolean(allowInheritance));
        }

        int r;
        int s;
        int t;
        int colour;
        boolean fillVertically;
        String name;
        String paramName;
        String paramValue;
        String align;
        String fontColour;
        String imgId;

        String fontType;
        String fontSize;
        String fontStyle;
        String fontFace;

        int padding;
        int verticalPadding;
        int horizontalPadding;

        ImageResource img;

        // Each child element below moves the parser past itself, so the first end tag this loop
        // sees belongs to this element.
        while (xp.next() != 3) {
            name = xp.getName();

            if ("margin".equals(name)) {
                // margin attributes are stored with the style's padding setters; width sets all
                // four sides at once, and any side given after it overrides that side.
                for (r = 0, s = xp.getAttributeCount(); r < s; r++) {
                    paramName = xp.getAttributeName(r);
                    t = parseInt(xp.getAttributeValue(r));
                    if (paramName.equals("width")) {
                        currentStyle.setPaddingAll(t);
                    }
                    else if (paramName.equals("rightWidth")) {
                        currentStyle.setPaddingRight(t);
                    }
                    else if (paramName.equals("leftWidth")) {
                        currentStyle.setPaddingLeft(t);
                    }
                    else if (paramName.equals("topWidth")) {
                        currentStyle.setPaddingTop(t);
                    }
                    else if (paramName.equals("bottomWidth")) {
                        currentStyle.setPaddingBottom(t);
                    }
                }
                xp.skipToEnd(); // move past end
            }
            else if ("gap".equals(name)) {
                // gap width becomes the style's spacing; vertical and horizontal set the separate
                // gaps.
                for (r = 0, s = xp.getAttributeCount(); r < s; r++) {
                    paramName = xp.getAttributeName(r);
                    t = parseInt(xp.getAttributeValue(r));
                    if (paramName.equals("width")) {
                        currentStyle.setSpacing(t);
                    }
                    else if (paramName.equals("vertical")) {
                        currentStyle.setVerticalGap(t);
                    }
                    else if (paramName.equals("horizontal")) {
                        currentStyle.setHorizontalGap(t);
                    }
                }
                xp.skipToEnd();// move past end tag
            }
            else if ("background".equals(name)) {
                fillVertically = false;
                // -99 marks a colour as not given.
                colour = -99;
                // Holds the secondaryColour; -99 means it was not given.
                t = -99;
                imgId = null;
                String imgVAlign = null;
                String imgHAlign = null;
                String imgAlign = null;
                // -1 marks a padding as not given; only positive values are applied below.
                padding = -1;
                verticalPadding = -1;
                horizontalPadding = -1;

                for (r = 0, s = xp.getAttributeCount(); r < s; r++) {
                    paramName = xp.getAttributeName(r);
                    paramValue = xp.getAttributeValue(r);
                    if (paramName.equals("colour")) {
                        colour = parseColour(paramValue);
                    }
                    else if (paramName.equals("secondaryColour")) {
                        t = parseColour(paramValue);
                    }
                    else if (paramName.equals("fillVertically")) {
                        fillVertically = parseBoolean(paramValue);
                    }
                    else if (paramName.equals("imageId")) {
                        imgId = paramValue;
                    }
                    else if (paramName.equals("imageAlign")) {
                        imgAlign = paramValue;
                    }
                    else if (paramName.equals("imageVAlign")) {
                        imgVAlign = paramValue;
                    }
                    else if (paramName.equals("imageHAlign")) {
                        imgHAlign = paramValue;
                    }
                    else if (paramName.equals("vPadding")) {
                        verticalPadding = parseInt(paramValue);
                    }
                    else if (paramName.equals("hPadding")) {
                        horizontalPadding = parseInt(paramValue);
                    }
                    else if (paramName.equals("padding")) {
                        padding = parseInt(paramValue);
                    }
                }

                // Inside a scrollBar section with both colours, the first becomes the background
                // colour and the second the highlight colour; with only colour given, it becomes
                // the highlight.
                if (inScrollBar && !inTrackBall) {
                    if (t != -99 && colour != -99) {
                        currentStyle.setIntProperty("scrollBarBgColour", colour);
                        currentStyle.setIntProperty("scrollBarBgHighlightColour", t);
                    }
                    else if (colour != -99) {
                        currentStyle.setIntProperty(
                                    "scrollBarBgHighlightColour", colour);
                    }
                }
                else if (inTrackBall) {
                    if (t != -99 && colour != -99) {
                        currentStyle.setIntProperty("trackBallBgColour", colour);
                        currentStyle.setIntProperty("trackballBgHighlightColour",
                                                    t);
                    }
                    else if (colour != -99) {

                        currentStyle.setIntProperty("trackballBgHighlightColour",
                                                    colour);
                    }
                }
                else if (t != -99 && colour != -99) {
                    activeStyle().setBorderStyle(colour, t, fillVertically);
                }
                else if (colour != -99) {
                    activeStyle().setBorderColor(colour);
                }

                // The image must already be in the ImageManager cache, so it has to be defined
                // before the style that uses it; an unknown id adds no decoration.
                if (imgId != null) {
                    img = ImageManager.INSTANCE.getCachedImage(imgId);

                    if (img != null) {
                        activeStyle().setDecoration(img);

                        // imageAlign sets both alignments from one value; separate vertical and
                        // horizontal values are used only when both are given.
                        if (imgAlign != null) {
                            activeStyle().setBackgroundSize(
                                        Alignment.parseAlignment(imgAlign),
                                        Alignment.parseAlignment(imgAlign));
                        }
                        else if (imgVAlign != null
                                && imgHAlign != null) {
                            activeStyle().setBackgroundSize(
                                        Alignment.parseAlignment(imgVAlign),
                                        Alignment.parseAlignment(imgHAlign));
                        }
                    }
                }

                // A positive padding sets both maxima. Example: padding="4" gives max margin 4 and
                // max padding 4, and vPadding and hPadding are then ignored.
                if (padding > 0) {
                    activeStyle().setMaxMargin(padding);
                    activeStyle().setMaxPadding(padding);
                }
                else {
                    if (verticalPadding > 0) {
                        activeStyle().
                                    setMaxMargin(verticalPadding);
                    }
                    if (horizontalPadding > 0) {
                        activeStyle().
                                    setMaxPadding(horizontalPadding);
                    }
                }

                xp.skipToEnd(); // background end tag
            }
            else if ("border".equals(name)) {
                // Border widths go to the active style's margin setters and border colours to its
                // padding setters, each value passed through parseInt or parseColour.
                for (r = 0, s = xp.getAttributeCount(); r < s; r++) {
                    paramName = xp.getAttributeName(r);
                    paramValue = xp.getAttributeValue(r);

                    if (paramName.equals("width")) {
                        activeStyle().
                                    setMargin(parseInt(paramValue));
                    }
                    else if (paramName.equals("topWidth")) {
                        activeStyle().
                                    setMarginTop(parseInt(paramValue));
                    }
                    else if (paramName.equals("bottomWidth")) {
                        activeStyle().
                                    setMarginRight(parseInt(paramValue));
                    }
                    else if (paramName.equals("leftWidth")) {
                        activeStyle().
                                    setMarginBottom(parseInt(paramValue));
                    }
                    else if (paramName.equals("rightWidth")) {
                        activeStyle().
                                    setMarginLeft(parseInt(paramValue));
                    }
                    else if (paramName.equals("colour")) {
                        // Inside a scrollBar section the border colour becomes the
                        // scrollBarBorderColour property instead.
                        if (inScrollBar) {
                            currentStyle.
                                        setIntProperty("scrollBarBorderColour",
                                                       parseColour(paramValue));
                        }
                        else {
                            activeStyle().
                                        setPadding(parseColour(paramValue));
                        }
                    }
                    else if (paramName.equals("topColour")) {
                        activeStyle().
                                    setPaddingTop(parseColour(paramValue));
                    }
                    else if (paramName.equals("bottomColour")) {
                        activeStyle().
                                    setPaddingRight(parseColour(paramValue));
                    }
                    else if (paramName.equals("leftColour")) {
                        activeStyle().
                                    setPaddingLeft(parseColour(paramValue));
                    }
                    else if (paramName.equals("rightColour")) {
                        activeStyle().
                                    setPaddingBottom(parseColour(paramValue));
                    }
                }

                xp.skipToEnd();
            }
            else if ("arc".equals(name)) {
                int arcWidth = -1;
                int arcHeight = -1;
                for (r = 0, s = xp.getAttributeCount(); r < s; r++) {
                    paramName = xp.getAttributeName(r);
                    t = parseInt(xp.getAttributeValue(r));
                    if (paramName.equals("width")) {
                        arcWidth = t;
                    }
                    else if (paramName.equals("height")) {
                        arcHeight = t;
                    }
                }

                // One given dimension is used for both. For width="6" alone, setBorderWidth(6) is
                // called; for width="6" height="4", setBorderSize(6, 4); if neither is given,
                // setBorderWidth(-1).
                if (arcHeight == -1) {
                    activeStyle().setBorderWidth(arcWidth);
                }
                else if (arcWidth == -1) {
                    activeStyle().setBorderWidth(arcHeight);
                }
                else {
                    activeStyle().
                                setBorderSize(arcWidth, arcHeight);
                }

                xp.skipToEnd();
            }
            else if ("alignment".equals(name)) {
                for (r = 0, s = xp.getAttributeCount(); r < s; r++) {
                    paramName = xp.getAttributeName(r);
                    align = xp.getAttributeValue(r);

                    // Alignment values map to 0, 1 and 2 for left/top, centre or middle, and
                    // right/bottom, compared ignoring case; other values leave the alignment
                    // unchanged.
                    if (paramName.equals("horizontal")) {
                        if (align.equalsIgnoreCase("left")) {
                            currentStyle.setHorizontalAlign(0);
                        }
                        else if (align.equalsIgnoreCase("centre")
                                || align.equalsIgnoreCase("middle")) {
                            currentStyle.setHorizontalAlign(1);
                        }

                        else if (align.equalsIgnoreCase("right")) {
                            currentStyle.setHorizontalAlign(2);
                        }
                    }
                    else if (paramName.equals("vertical")) {
                        if (align.equalsIgnoreCase("top")) {
                            currentStyle.setVerticalAlign(0);
                        }
                        else if (align.equalsIgnoreCase("centre")
                                || align.equalsIgnoreCase("middle")) {
                            currentStyle.setVerticalAlign(1);
                        }

                        else if (align.equalsIgnoreCase("bottom")) {
                            currentStyle.setVerticalAlign(2);
                        }
                    }
                }

                xp.skipToEnd();
            }
            else if ("font".equals(name)) {
                // Empty strings stand for absent font attributes, so the equals checks below never
                // see null.
                fontType = "";
                fontSize = "";
                fontColour = "";
                fontStyle = "";
                fontFace = "";

                for (r = 0, s = xp.getAttributeCount(); r < s; r++) {
                    paramName = xp.getAttributeName(r);
                    attrVal = xp.getAttributeValue(r);

                    if (paramName.equals("type")) {
                        fontType = attrVal;
                    }
                    else if (paramName.equals("size")) {
                        fontSize = attrVal;
                    }
                    else if (paramName.equals("colour")) {
                        fontColour = attrVal;
                    }
                    else if (paramName.equals("style")) {
                        fontStyle = attrVal;
                    }
                    else if (paramName.equals("face")) {
                        fontFace = attrVal;
                    }
                }

                // A system font takes style, size and the parsed colour; an empty colour string
                // becomes 0.
                if (fontType.equals("system")) {
                    SystemFont f = new SystemFont(null, fontStyle,
                                fontSize,
                                parseColour(fontColour));
                    activeStyle().setFont(f);
                }

                // A custom font is looked up by face, style, size and the colour string, and is
                // applied only if the registry finds one. Any other type sets no font.
                if (fontType.equals("custom")) {
                    CustomFont f = DefinitionRegistry.getInstance().
                                find(fontFace,
                                     fontStyle,
                                     fontSize,
                                     fontColour);
                    if (f != null) {
                        activeStyle().setFont(f);
                    }
                }
                xp.skipToEnd(); // font end tag
            }
            else if ("image".equals(name)) {
                parseImage(xp);

            }
            else {
                // look if its a name for the state
                if (currentStyle != null) {
                    // State sections are read only while a style is open; each flag is set just
                    // for the recursive call so activeStyle and the colour routing see it.
                    if (name.equals("focused")) {
                        inFocused = true;
                        parseStyle(xp);
                        inFocused = false;
                    }
                    else if (name.equals("scrollBar")) {
                        inScrollBar = true;
                        parseStyle(xp);
                        inScrollBar = false;
                    }
                    else if (name.equals("trackBall")) {
                        inTrackBall = true;
                        parseStyle(xp);
                        inTrackBall = false;
                    }
                    else if (name.equals("background")) {
                        parseStyle(xp);
                    }
                    else {
                        // Any other element name is treated as a named state. It starts as a copy
                        // of the normal style, the recursive call fills it through activeStyle,
                        // and it is then stored under the element name.
                        currentStyleName = new String(name);
                        currentStyleValue = currentStyle.copyNormalStyle();
                        parseStyle(xp);
                        if (currentStyleValue != null && currentStyle != null) {
                            currentStyle.putStyle(currentStyleName,
                                        currentStyleValue);
                        }

                        currentStyleName = null;
                        currentStyleValue = null;

                    }
                }
            }
        }

        // Only a call ending at the style end tag publishes, so nested state sections, which end
        // at their own tags, do not add the style a second time.
        if ("style".equals(xp.getName())) {
            if (currentStyle != null) {
                if (!currentStyle.getName().equals("noname")) {
                    styles.addElement(currentStyle);
                    currentStyle = null;
                }
            }
        }
        xp.skipToEnd();
    }

    /**
     * Creates an image resource from its id and src, with optional scale-grid borders. In
     * resource-only mode it goes to the host; otherwise it goes to the ImageManager, where style
     * backgrounds look it up.
     */
    private void parseImage(XmlParser xp)
            throws IOException, XmlPullParserException
    {
        String id = null;
        String src = null;

        int top = 0;
        int bottom = 0;
        int left = 0;
        int right = 0;

        for (int i = 0, n = xp.getAttributeCount(); i < n; i++) {
            String name = xp.getAttributeName(i);
            String attrVal = xp.getAttributeValue(i);

            if (name.equals("id")) {
                id = attrVal;
            }

            else if (name.equals("src")) {
                src = attrVal;
            }
            else if (name.equals("scaleGridTop")) {
                top = parseInt(attrVal);
            }
            else if (name.equals("scaleGridBottom")) {
                bottom = parseInt(attrVal);
            }
            else if (name.equals("scaleGridLeft")) {
                left = parseInt(attrVal);
            }
            else if (name.equals("scaleGridRight")) {
                right = parseInt(attrVal);
            }
        }

        // id and src are both required; the element is otherwise ignored.
        if (id == null || src == null) {
            return;
        }

        ImageResource img = new ImageResource(id, src);

        // Borders are set only when right and bottom are positive, so top and left may stay 0.
        // Example: scaleGridBottom="5" with scaleGridRight="5" sets borders 0, 5, 0, 5; with
        // scaleGridRight missing, no borders are set.
        if (right > 0 && bottom > 0) {
            img.setBorders(top, bottom, left, right);
        }

        if (skipDefinitions) {
            host.addResource(img);
        }
        else {
            ImageManager.INSTANCE.addImage(img);
        }

        xp.skipToEnd();
    }

    /**
     * Sets layerName from a layered start tag. Outside a view it does nothing.
     */
    private void parseLayer(XmlParser xp)
    {
        if (currentView == null) {
            return;
        }

        String id = null;
        int childCount = 0;

        for (int i = 0, n = xp.getAttributeCount(); i < n; i++) {
            String name = xp.getAttributeName(i);
            String attrVal = xp.getAttributeValue(i);

            if (name.equals("id")) {
                id = attrVal;
            }
        }

        // Without an id the name comes from the innermost open container above the view's widget,
        // or from the view's widget, plus "Layer" and its current child count. Example: container
        // "home2" with 3 children gives "home2Layer3".
        if (id == null) {
            id = currentView.getWidget().getName();

            childCount = currentView.getWidget().getChildCount();

            if (viewStack != null && viewStack.size() > 1) {
                WidgetContainer wc =
                            (WidgetContainer) viewStack.peek();
                id = wc.getName();
                childCount = wc.getChildCount();
            }

            id += ("Layer" + childCount);
        }

        layerName = id;
    }

    /**
     * Picks the style object the current section writes to: the focused style inside a focused
     * section, then a named state being built, and otherwise the normal style. It returns null
     * when no style is open.
     */
    private Style activeStyle()
    {
        if (currentStyle == null) {
            return null;
        }

        if (inFocused) {
            return currentStyle.getFocusedStyle();
        }

        if (currentStyleName != null && currentStyleValue != null) {
            return currentStyleValue;
        }

        return currentStyle.getNormalStyle();
    }

    // searches all available styles
    private StyledItem findStyle(String name)
    {
        // Returns the first completed style whose name matches exactly. The style still being
        // parsed is not in the vector yet, so it cannot find itself.
        if (styles == null || styles.size() == 0) {
            return null;
        }

        Enumeration e = styles.elements();
        StyledItem si;

        while (e.hasMoreElements()) {
            si = (StyledItem) e.nextElement();
            if (si.getName().equals(name)) {
                return si;
            }
        }

        return null;
    }

    /**
     * Parses a hex colour, dropping everything up to and including the first 'x'. "0xFF0000" gives
     * 16711680. A value without 'x' but with another prefix, such as "#FF0000", fails and gives 0,
     * as does any value above 7FFFFFFF such as "FFFFFFFF"; 0 is also black, so a failure cannot be
     * told apart from black.
     */
    private static int parseColour(String hex)
    {
        if (hex == null || hex.length() == 0) {
            return 0;
        }

        int index = hex.indexOf("x");
        hex = (index == -1) ? hex : hex.substring(index + 1);

        try {
            return Integer.valueOf(hex, 16);
        }
        catch (NumberFormatException e) {
            return 0; // black
        }
    }

    /**
     * Returns 0 for null, empty or non-numeric input. Integer.parseInt does not trim, so "12px"
     * and " 5" both give 0.
     */
    private static int parseInt(String num)
    {
        if (num == null || num.length() == 0) {
            return 0;
        }
        try {
            return Integer.parseInt(num);
        }
        catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * After trimming, "true" and "yes" are accepted in any case, but "on" only in lower case;
     * "ON", "1", null and everything else give false.
     */
    private static boolean parseBoolean(String attr)
    {
        if (attr == null || attr.length() == 0) {
            return false;
        }
        attr = attr.trim();
        return (attr.equalsIgnoreCase("true") || attr.equalsIgnoreCase("yes")
                || attr.equals("on"));
    }

    /**
     * Case-sensitive check against a fixed set of event attribute names; "onclick", for example,
     * is not one, so it would be handled as an ordinary attribute.
     */
    private static boolean isEventAttribute(String attr)
    {
        if (attr.equals("offFocus")) {
            return true;
        }
        if (attr.equals("onChange")) {
            return true;
        }
        if (attr.equals("onClick")) {
            return true;
        }
        if (attr.equals("onClick")) {
            return true;
        }
        if (attr.equals("onClose")) {
            return true;
        }
        if (attr.equals("onCloseOK")) {
            return true;
        }
        if (attr.equals("onCompleted")) {
            return true;
        }
        if (attr.equals("onError")) {
            return true;
        }
        if (attr.equals("onFocus")) {
            return true;
        }
        if (attr.equals("onHide")) {
            return true;
        }
        if (attr.equals("onInstalled")) {
            return true;
        }
        if (attr.equals("onKeyDown")) {
            return true;
        }
        if (attr.equals("onKeyUp")) {
            return true;
        }
        if (attr.equals("onLoaded")) {
            return true;
        }
        if (attr.equals("onShow")) {
            return true;
        }
        if (attr.equals("onStart")) {
            return true;
        }
        if (attr.equals("onUninstalled")) {
            return true;
        }
        return false;
    }
}
