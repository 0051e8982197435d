package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

import net.prinevo.bemobile.ui.core.BeMobile;

/**
 * A named network request that opens a transport for its protocol, stores received bytes into a
 * data item, and fires named actions on state changes. While a request is open it is registered in
 * a shared table by name, so copy() hands back that live instance.
 */
public final class Request extends EventDispatcher implements DataListener, CallbackListener, Actionable {

    /**
     * Maps a request name to the instance currently open under it. It is created lazily on the
     * first open and entries leave it on close or error, so one name has at most one open request.
     */
    private static Hashtable cache = null;
    
    /**
     * Drops the registration for a name and closes its transport. The lookup is by name, so
     * releasing affects whichever instance holds that name at the time. The request sets up a new
     * transport when it is activated again.
     */
    private static void release(String id) {
        if (cache == null || id == null)
            return;

        Request request = (Request) cache.remove(id);

        if (request != null) {
            if (request.service != null)
                request.service.close();
            request.service = null;
            request.started = false;
        }
    }

    private String url;                     // the base URL to fetch

    private String protocol;                // the protocol handler to use

    private Transport service;              // connection handling helper

    private String dataType;                // the type of the data result

    // data source for received data
    private String dataName = null;         // the DataSource resource name
    private TreeNode dataItem;              // dataItem to store the result

    private boolean cached = false;         // caching hint
    private String cacheKey = null;         // Cache key
    private String username = null;         // user name for basic auth
    private String password = null;         // password for basic auth
    private ParamList parameters;           // request parameters
    private String expiration = "-1";       // registration expiration
    /**
     * Changed only through setState. Once it is 2 no later call changes it, so a failed request
     * cannot reopen or report closed.
     */
    private int state = 0;                  // networking state: 0 closed, 1 open, 2 error
    private boolean started = false;        // true if request was activated
    private String error = null;            // error message if request failed

    private ItemTable actions;              // actions bound to request events

    private TreeNode cachedResult = null;   // last result of request
    private TreeNode content = null;        // last request content

    /**
     * Default constructor - assigns an identifier to this request
     * 
     * @param name
     *            the request name, used mostly by actions
     */
    public Request(String name) {
        super(name);
        
        actions = new ItemTable(this, this);
    }

    /**
     * Constructor
     * 
     * @param name
     *            the request name, used mostly by actions
     * @param url
     *            the URL to fetch
     * @param protocol
     *            the protocol handler to use
     * @param dataType
     *            the data type hint identifying the format of the result
     */
    public Request(String name, String url, String protocol, String dataType) {
        this(name);

        this.url = url;
        this.protocol = protocol;
        this.dataType = dataType;
    }

    /**
	 * Returns a copy of this Request, or the open request already registered
	 * under the same name
	 */
    public final Request copy(){

		// While a request under this name is open, the open instance itself is returned rather
		// than a copy, and later changes to it act on the live request.
		if (cache != null && getName() != null && cache.containsKey(getName()))
			return (Request) cache.get(getName());

		Request req = new Request(getName());
		// url, protocol and dataType must be non-null here, since new String(null) throws a
		// NullPointerException.
		req.setUrl(new String(url));
		req.setProtocol(new String(protocol));
		req.setDataType(new String(dataType));
		if(username != null)
			req.setUsername(username);
		if(password != null)
			req.setPassword(password);
		if(dataName != null)
			req.setDataName(new String(dataName));
		if(parameters != null)
			req.parameters = parameters.copy();
		
		// Actions are copied one by one so that consuming them on one request leaves the other's
		// copies in place.
		req.actions.addAllCopies(actions.getEntries());
		
		req.cached = cached;
		req.expiration = expiration;
		if(cacheKey != null)
			req.cacheKey = new String(cacheKey);		

		return req;
	}
    
    /**
     * Returns the name of this request element
     * 
     * @return The name of this request element
     */
    public final String getName() {
        return name;
    }

    /**
     * Set the URL of the request element
     * 
     * @param url
     *            The URL of the request element
     */
    public final void setUrl(String url) {
        this.url = url;
    }

    /**
     * Build actual URL from common URL and name-value request parameters
     * 
     * @return The actual URL that can be used for HTTP transfers
     */

    public final String buildUrl() {
        // A '?' already in the base URL means its query has begun, so every added parameter is
        // joined with '&'.
        boolean firstParam = false;

        StringBuffer buffer = new StringBuffer();

        if (url.indexOf("?") == -1)
            firstParam = true;

        buffer.append(url);

        if (parameters != null) {
            ValueNode param = parameters.getHead();

            // Parameters are walked from the head through getPrev(). Ones with a null key or value
            // are skipped, and values are appended without encoding. For example, "a?x=1" with
            // (b,2) yields "a?x=1&b=2".
            while (param != null) {
                String paramName = param.getKey();
                String paramValue = param.getText();

                if (paramName != null && paramValue != null) {
                    if (firstParam) {
                        firstParam = false;
                        buffer.append("?");
                    } else {
                        buffer.append("&");
                    }

                    buffer.append(paramName);
                    buffer.append("=");
                    buffer.append(paramValue);
                }

                param = param.getPrev();
            }
        }

        return buffer.toString();
    }

    /**
     * Set the protocol of the request element
     * 
     * @param protocol
     *            The protocol of the request element
     */
    public final void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    /**
     * Set the username for basic authentication
     * 
     * @param username
     *            The username for basic authentication
     */
    public final void setUsername(String username) {
        this.username = username;
    }

    /**
     * Set the password for basic authentication
     * 
     * @param password
     *            The password for basic authentication
     */
    public final void setPassword(String password) {
        this.password = password;
    }

    /**
     * Set the registration expiration passed to the service
     * 
     * @param expiration
     *            The registration expiration
     */
    public final void setExpiration(String expiration) {
        this.expiration = expiration;
    }

    /**
     * Get the registration expiration passed to the service
     * 
     * @return The registration expiration
     */
    public final String getExpiration() {
        return expiration;
    }

    /**
     * Set the dataType for post processing
     * 
     * @param dataType
     *            The data type
     */
    public final void setDataType(String dataType) {
        this.dataType = dataType;
    }

    /**
     * Set the data source for post processing
     * 
     * @param dataName
     *            The data name
     */
    public final void setDataName(String dataName) {
        this.dataName = dataName;
    }

    /**
     * Sets the request's state (0 closed, 1 open, 2 error); an error state is
     * final
     * 
     * @param state
     *            The state to be set for the request.
     */
    private void setState(int state) {
        // A repeated state is ignored, so each event fires once per transition. Error is
        // absorbing.
        if (this.state == state || this.state == 2) {
            return;
        }

        this.state = state;

        // On closing or failing, the name is released before the event, so handlers see the
        // request already unregistered.
        if (this.state == 0) {
            release(name);
            dispatchEvent("onClosed");
        } else if (this.state == 2) {
            release(name);
            dispatchEvent("onError");
        } else if (this.state == 1) {
            // Registered before onOpened fires, so handlers calling copy() receive this instance.
            if (cache == null)
                cache = new Hashtable(2);
            cache.put(name, this);
            dispatchEvent("onOpened");
        }
    }

    /**
     * Set if the request should be cached
     * 
     * @param cached
     *            True to cache the request
     */
    public final void setCached(boolean cached) {
        this.cached = cached;
    }

    /**
     * Test if the request should be cached
     * 
     * @return True if the request should be cached
     */
    public final boolean isCached() {
        return cached;
    }
    
    /**
	 * Sets the request's cache key; a non-null key also marks the request as
	 * cached
	 * 
	 * @param cacheKey
	 */
    public final void setCacheKey(String cacheKey) {
		// Setting a null key does not clear the cached flag.
		if (cacheKey != null){
			cached = true;
		}
    	this.cacheKey = cacheKey;
    }

    /**
	 * Returns the request's cache key
	 * 
	 * @return the cacheKey
	 */
    public final String getCacheKey() {
    	return cacheKey;
    }

    /**
     * Returns the assoiated parameters
     * 
     * @return ParamList
     */
    public final ParamList getParameters() {
        return parameters;
    }

    /**
     * Adds a parameter to these attributes
     * 
     * @param key
     *            The parameter name
     * @param value
     *            The parameter value
     */
    public final void addParameter(String key, String value) {
        if (parameters == null)
            parameters = new ParamList();
        parameters.addParam(new ValueNode(key, value));
    }

    /**
     * Returns the last result, or an error status item if the request failed
     * 
     * @return TreeNode
     */
    public final TreeNode getResult() {

        // A stored result wins even after a later error. The error status item is only built when
        // no data was ever stored.
        if (cachedResult != null) {
            return cachedResult;
            
        } else if (state == 2) {
            String errorMsg = "No data available";
            if (error != null)
                errorMsg = error;
            // A fresh status node is built on each call, named after the request plus "Status".
            return new DelimitedNode(name + "Status", errorMsg);

        } else {
            return null;
        }
    }

    /**
     * Set the content of request as String, Image or TreeNode
     * 
     * @param data
     *            The String, image or TreeNode
     */
    public final void setContent(Object data) {
        // Values of any other type are ignored and leave the previous content in place.
        if (data instanceof String) {
            content = new DelimitedNode("tempStringData", (String) data);
        } else if (data instanceof Image) {
            content = new ImageNode("tempImageItem");
            content.store((Image) data);

        } else if (data instanceof TreeNode) {
            content = (TreeNode) data;
        }
    }

    /**
     * Set the content of the data source
     * 
     * @param c
     *            The content of the data source
     */
    public final void setContentItem(TreeNode c) {
        this.content = c;
    }

    public final void onOpen() {
        setState(1);
    }

    public final void onClose() {
        // Every close from the transport is treated as an error, and the transport's message is
        // kept before the state change releases it.
        if (service != null && service.getErrorMessage() != null) {
            error = service.getErrorMessage();
        }
        setState(2);
    }

    public final void onData(byte[] buffer) {
        if (dataItem != null && buffer != null) {

            // A failed save is handled like a transport close, so the request enters the error
            // state and onDataReceived is not fired.
            if (dataItem.save(service.getProtocol(), buffer) == false) {
                onClose();
                return;
            }

            cachedResult = dataItem;
        }

        dispatchEvent("onDataReceived");
    }

    /**
     * Content is cleared so the next activate() sends an empty body rather than resending it.
     */
    public final void onTimeout() {
        content = null;
        dispatchEvent("onDataSent");
    }

    public final void onReset() {
        setState(0);
    }

    public final void activate() {
        // The transport and data item are set up once, and again after a release dropped the
        // transport. If either is missing, started stays false and every later call retries the
        // setup.
        if (!started) {

            // NETWORK DELEGATE
            service = BeMobile.getInstance().getService(protocol, this);
            if (service == null)
                return;

            if (username != null && password != null) {
                service.setUsername(username);
                service.setPassword(password);
            }

            service.setExpiry(expiration);

            // DATA SOURCE
            dataItem = BeMobile.getInstance().getDataItem(dataType, dataName);

            // ACTIVATION
            if (service != null && dataItem != null) {
                started = true;
            }
        }

        if (!started)
            return;

        // An already-open connection is reused. Otherwise it is opened with the base URL and the
        // parameter list, not the result of buildUrl().
        if (state != 1)
            service.open(url, parameters);

        if (content == null)
            service.sendEmpty();
        else
            service.send(content.load(service.getProtocol()));
    }

    public final void release() {
        dispatchEvent("onCompleted");
    }

    /**
     * Dispatch event and execute the associated action
     * 
     * @param event
     *            The event caught by the document
     * @return true if associated action was found
     */
    private boolean dispatchEvent(String event) {
        return actions.fireEvent(event);
    }
    
    public final void onSuccess(EventAction action) {
        // After a successful "bind" action, the table's success handling is skipped.
        if (!action.getFunctionName().equals("bind"))
            actions.onSuccess(action);
    }

    public final void addActionAt(String index, EventAction action, boolean multi) {
        actions.putEntry(index, action, multi);
    }

    public final void onError(EventAction action) {
        // A failed action is put back under its event name so that it can fire again.
        addActionAt(action.getEventName(), action, action.isTemplate());
    }

    public final void setActions(Hashtable actions) {
        this.actions.addAll(actions);
    }

    public final String toString() {
        StringBuffer buffer = new StringBuffer();

        buffer.append("id: ");
        buffer.append(name);
        buffer.append(" url: ");
        buffer.append(url);
        buffer.append(" protocol: ");
        buffer.append(protocol);
        buffer.append(" dataType: ");
        buffer.append(dataType);
        buffer.append(" cached: ");
        buffer.append(cached);
        buffer.append(" username: ");
        buffer.append(username);
        buffer.append(" password: ");
        buffer.append(password);
        if (parameters != null) {
            buffer.append("\n\tParameters: ");

            ValueNode param = parameters.getHead();
            while (param != null) {
                buffer.append(" \n\tname: ");
                buffer.append(param.getKey());
                if (param.getText() != null) {
                    buffer.append(" \t, value: ");
                    buffer.append(param.getText());
                }

                param = param.getPrev();
            }
        }

        if (actions.getEntries() != null && actions.getEntries().size() > 0) {
            buffer.append("\n\tActions: ");
            Enumeration entries = actions.getEntries().elements();
            while (entries.hasMoreElements()) {
                EventAction action = (EventAction) entries.nextElement();
                buffer.append(action.toString() + " ... ");
            }
        }

        return buffer.toString();
    }

	/**
	 * Checks for conflict with a reserved keyword
	 * @param key the key to check
	 * @return Whether the given key is reserved for some other action
	 */
	public static boolean isReservedKey(String key) {
		// The key is trimmed before the comparison, so " url " counts as reserved. A null key
		// throws.
		String trimmedKey = key.trim();
		return  ( trimmedKey.equals("cache")
				|| trimmedKey.equals("cacheKey")
				|| trimmedKey.equals("dataType")
				|| trimmedKey.equals("dataTypeParams")
				|| trimmedKey.equals("protocol")
				|| trimmedKey.equals("url")
				|| trimmedKey.equals("data")
				|| trimmedKey.equals("username")
				|| trimmedKey.equals("password")
				|| trimmedKey.equals("expiration"));
	}
}
