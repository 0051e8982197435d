package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import net.prinevo.bemobile.ui.core.BeMobile;

/**
 * Parsed form of an event handler string: a chain of function calls linked through next, plus
 * named child actions keyed by event name. Templates are resolved in place; non-templates are
 * resolved on a copy.
 */
public final class EventAction {

    /**
     * Set once by the first setContext or by appendNext/copy, and pushed down the next chain so
     * every chained call keeps the same owner.
     */
    private CallbackListener ownerContext; // original context at creation time
    private CallbackListener context;

    private String eventName;
    private String functionName;
    private ParamList params;
    private EventAction next;

    private Hashtable children;

    private boolean template = false;
    private boolean valid = true;
    private Object payload;

    /**
     * Unparsed constructor.
     */
    public EventAction() {
        super();
    }

    /**
     * Unparsed constructor - used by parse() and copy().
     */
    public EventAction(String eventName) {
        super();
        this.eventName = eventName;
    }

    /**
     * Parsed constructor - top-level EventAction parser.
     */
    public EventAction(final String eventName, final String action) {
        this(eventName);
        this.valid = parse(action);
    }

    /**
     * Splits on ';' outside [ ] brackets; only the first statement sets up this action, later ones
     * become separate actions appended to the next chain. Returns false on null input or when a
     * chained statement fails to parse.
     */
    private boolean parse(String action) {
        this.valid = true;

        // action should at this point enclose the function name and parameter
        // list (eg. show();)
        if (null == action) {
            valid = false;
            return valid;
        }

        // strip any wrapping braces
        if (action.indexOf("{") == 0 && action.indexOf("}") != action.length())
            action = action.substring(action.indexOf("{") + 1, action.indexOf("}"));

        // Brackets are passed as quote markers so separators inside a [ ] value (for example a
        // props block) do not split the statement.
        String[] statements = StringUtil.INSTANCE.splitQuoted(action, ";", "[", "]");
        for (int i = 0; i < statements.length; i++) {

            // if there are nulls in here, we don't want to catch the data for parsing
            if (null == statements[i] || statements[i].trim().length() == 0)
                continue;

            /*
             * From a subsequent ';', parse the rest as additional functions....
             * NOTE: we only process additional children, setup is only done on the
             * first action.
             */
            if (i != 0) {
                // Each chained action shares this event name, and appendNext hands it this
                // action's context and owner context.
                final EventAction next = new EventAction(this.eventName);
                // The result of the last non-empty chained statement overwrites valid, so an
                // earlier failure can be hidden by a later success.
                valid = next.parse(statements[i]);
                appendNext(next);
                continue;
            }

            // ok, we know we have some data
            String statement = statements[0];
            String varName = null;

            // check for registration of the value; an '=' inside the call's parentheses, as in
            // "f(url:h?a=b)", belongs to an argument
            if (statement.indexOf("=") != -1 && (statement.indexOf("(") == -1
                    || statement.indexOf("=") < statement.indexOf("("))) {
                // Only the text before the first '=' is the variable name; join with offset 1 puts
                // back any further '=' characters into the call text, e.g. "x = f(a=b)" gives
                // varName "x" and statement " f(a=b)".
                String[] subStatement = StringUtil.split(statement, "=");
                if (subStatement.length > 1) {
                    if (null != subStatement[0])
                        varName = subStatement[0].trim();
                    statement = StringUtil.join(subStatement, "=", 1);
                }
            }
            if (statement.indexOf("(") == -1) {
                // the function has no parameters
                setFunctionName(statement);
                continue;
            }

            // The parameter text runs to the last ')', so nested parentheses stay inside the
            // arguments.
            setFunctionName(statement.substring(0, statement.indexOf("(")));

            int pos = 0;
            statement = statement.substring(statement.indexOf("(") + 1, statement.lastIndexOf(")".charAt(0)));

            // Arguments without a ':' get positional keys param0, param1, ...; pos counts only
            // those, so in "a, x:b, c" the keys are param0, x, param1.
            String[] pairs = StringUtil.INSTANCE.splitQuoted(statement, ",", "[", "]");
            for (int p = 0, max = pairs.length; p < max; p++) {

                // if there are nulls in here, we don't want to catch the data for parsing
                if (null == pairs[p] || pairs[p].trim().length() <= 0)
                    continue;

                statement = pairs[p];

                // check if there is a marker for named parameters
                if (statement.indexOf(":") == -1) {
                    addParam("param" + pos, statement.trim());
                    pos++;
                    continue;
                }
                // Splits at the first ':' only, so values may contain further colons; this array
                // always has two elements.
                String[] pair = new String[]
                {
                    statement.substring(0, statement.indexOf(":")),
                    statement.substring(statement.indexOf(":") + 1)
                };
                if (pair.length < 2) {
                    valid = false;
                    return valid;
                }
                final String pairName = pair[0].trim();
                String pairValue = pair[1].trim();

                // strip CDATA, if applicable
                if (pairValue.indexOf("CDATA") == 1)
                    pairValue = pairValue.substring(6, pairValue.length() - 1);

                // create a child for props-mode
                else if (pairName.indexOf("[") != -1) {
                    // A bracketed name such as "[onClick]" gives a child template keyed by the
                    // text inside the brackets; its value is parsed as a full action. Invalid
                    // children are dropped but still set valid to false.
                    final EventAction child =
                    new EventAction(pairName.substring(1, pairName.length() - 1));
                    child.setContext(context);
                    child.template = true;
                    valid = child.parse(pairValue);
                    if (valid)
                        addChild(child.eventName, child);
                    continue;
                }
                addParam(pairName, pairValue);
            }
            if (null != varName) {
                // a var name was specified - create a dynamic child to handle this.
                final EventAction child = new EventAction("onDataReceived");
                child.setFunctionName("bind");
                child.addParam("src", "$this");
                child.addParam("dest", varName);
                addChild(child.eventName, child);
            }
        }
        return valid;
    }

    /**
     * Non-templates return a resolved copy so this parsed action stays reusable; templates have
     * their own parameters resolved in place and are returned as they are.
     */
    public final EventAction resolve() {
        // we don't do a full resolve on templates at this time...
        if (!this.template) {
            // need to create a copy and resolve that
            return copy(true);
        }

        // ...just resolve the parameters.
        resolveParams(this.params);
        return this;
    }

    public final boolean isValid() {
        return this.valid;
    }

    public final boolean isTemplate() {
        return this.template;
    }

    public final boolean hasPayload() {
        return null != this.payload;
    }

    public final Object getPayload() {
        return this.payload;
    }

    public final void setTemplate(final boolean template) {
        this.template = template;
    }

    /**
     * Goes down the next chain only; children are not touched.
     */
    private void setOwnerContext(CallbackListener ownerContext) {
        this.ownerContext = ownerContext;
        if (null != this.next)
            this.next.setOwnerContext(ownerContext);
    }

    public final CallbackListener getContext() {
        return this.context;
    }

    /**
     * The first context set also becomes the owner context. The new context spreads to the whole
     * next chain and to every child.
     */
    public final void setContext(final CallbackListener context) {
        this.context = context;
        if (null == this.ownerContext)
            setOwnerContext(this.context);
        if (null != this.next)
            this.next.setContext(context);
        if (null != this.children && this.children.size() > 0) {
            Enumeration itr = this.children.keys();
            while (itr.hasMoreElements()) {
                String key = (String) itr.nextElement();
                ((EventAction) this.children.get(key)).setContext(context);
            }
        }
    }

    public final String getEventName() {
        return this.eventName;
    }

    /**
     * Also renames every action further down the next chain.
     */
    public final void setEventName(final String name) {
        this.eventName = name;
        if (null != this.next)
            this.next.setEventName(this.eventName);
    }

    public final String getFunctionName() {
        return this.functionName;
    }

    /**
     * A null name is ignored and leaves the current one in place.
     */
    public final void setFunctionName(final String functionName) {
        if (null != functionName)
            this.functionName = functionName.trim();
    }

    public final ParamList getParams() {
        return this.params;
    }

    public final ValueNode getParam(String key) {
        if (null == this.params)
            return null;

        return this.params.findParam(key);
    }

    public final ValueNode getArgument(int pos) {
        if (null == this.params)
            return null;

        // Positional lookup uses the same "param" + pos keys given to arguments without a name
        // during parsing.
        return this.params.findParam("param" + pos);
    }

    public final void addParam(String key, String text) {
        // Lazy-Setter, saves memory on actions without parameters
        if (null == this.params)
            this.params = new ParamList();

        this.params.addParam(new ValueNode(key, text));
    }

    public final EventAction getNext() {
        return this.next;
    }

    public final void setNext(final EventAction next) {
        this.next = next;
    }

    /**
     * The appended action takes this action's contexts before it is linked at the tail of the
     * chain.
     */
    private void appendNext(final EventAction next) {
        next.setOwnerContext(this.ownerContext);
        next.setContext(this.context);

        // ...we're the end of the list
        if (null == this.next) {
            this.next = next;
            return;
        }

        EventAction last = null;
        for (EventAction current = this.next; null != current; current = current.next)
            last = current;

        last.next = next;
    }

    public final boolean hasChildren() {
        if (null == this.children || this.children.size() == 0)
            return false;

        return true;
    }

    public final Hashtable getChildren() {
        return this.children;
    }

    /**
     * A second child with the same id is chained after the existing one through next, so one event
     * can run several actions in order.
     */
    public final void addChild(String id, EventAction child) {
        if (null == this.children)
            this.children = new Hashtable();

        // if the child node exists, we need to get the tail of the children nodes
        // we know and chain it into that...
        if (this.children.containsKey(id)) {
            EventAction last = (EventAction) this.children.get(id);
            EventAction current = last;

            while (null != current) {
                last = current;
                current = current.next;
            }

            last.next = child;
            return;
        }
        this.children.put(id, child);
    }

    /**
     * Resolve parameter values.
     */
    private static void resolveParams(ParamList params) {

        if (null == params)
            return;

        // The list is walked from its head through getPrev.
        for (ValueNode param = params.getHead(); null != param; param = param.getPrev()) {
            String value = param.getText();

            // ignore if there's no value or it refers to $this or $root
            if (null == value || value.length() <= 0 || value.indexOf("$") == -1
                    || value.indexOf("$this") != -1 || value.indexOf("$root") != -1)
                continue;

            // interpret the value
            value = BeMobile.getInstance().getActionInterpreter().resolvePath(value);
            if (null != value)
                param.setText(value.trim());
        }
        return;
    }

    /**
     * Deep copy of the next chain and the parameters. Children are always copied without
     * resolving, so their $ values stay live until they are resolved themselves.
     */
    public final EventAction copy(final boolean resolve) {

        // new String throws on a null name, so only actions with both an event and a function name
        // can be copied.
        EventAction copy = new EventAction(new String(this.eventName));
        copy.setFunctionName(new String(this.functionName));

        if (null != this.next) {
            copy.next = this.next.copy(resolve);
        }
        if (null != this.params)
            copy.params = this.params.copy();

        // resolve if specified
        if (resolve)
            resolveParams(copy.params);

        // copy children
        if (null != this.children) {
            Enumeration keys = this.children.keys();
            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                copy.addChild(key, ((EventAction) this.children.get(key)).copy(false));
            }
        }
        // setContext sets the owner only while it is null, so the explicit setOwnerContext after
        // it makes the copy keep the source's owner rather than the current context.
        copy.setContext(this.context);
        copy.setOwnerContext(this.ownerContext);
        copy.template = this.template;
        copy.valid = this.valid;
        return copy;
    }

    public final String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("The function " + this.functionName + " will be called on the event "
                      + this.eventName);
        buffer.append(" :: using parameters: ");
        if (null != this.params) {
            for (ValueNode param = this.params.getHead(); null != param; param = param.getPrev()) {
                buffer.append(" : ");
                buffer.append(param.getKey());
                if (null != param.getText()) {
                    buffer.append(", ");
                    buffer.append(param.getText());
                }
            }
        }
        return buffer.toString();
    }

    /**
     * Equality looks only at the event and function names and ignores parameters and the chain;
     * hashCode is not overridden.
     */
    public final boolean equals(Object o) {
        if (!(o instanceof EventAction))
            return false;

        final EventAction other = (EventAction) o;
        if (this.eventName.equals(other.eventName) && this.functionName.equals(other.functionName))
            return true;

        return false;
    }
}
