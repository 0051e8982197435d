package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * GET-only transport. Session ids and the user agent are static, so every instance shares them.
 */
public final class HttpService extends Transport
{
    /** User-agent header built from the platform properties. */
    private static String userAgent = null;

    /** The request URL as given. */
    private String  url;

    /** The URL without its last path segment and query, used as session key. */
    private String baseUrl;

    /** Query string built from the request parameters. */
    private String queryString;

    /** True if the URL is valid and starts with "http://" or "https://". */
    private boolean valid = false;

    /** Raw binary response body from the server. */
    private byte responseData[];

    /** Stores session IDs for different URLs to allow reuse. */
    private static Hashtable sessionIds = null;

    /**
     * Checks if a session already exists for the given URL.
     *
     * @param url the base URL to check for a session
     * @return true if a session exists, false otherwise
     */
    private static boolean hasSession(String url)
    {
        // The table is created only when a response first carries a session id.
        if (sessionIds == null) return false;
        if (sessionIds.size() == 0) return false;

        // This will return true if the key exists in the hashtable
        return sessionIds.containsKey(url);
    }

    /**
     * Retrieves the session ID for a given URL if one has been stored.
     *
     * @param url the base URL to look up
     * @return the session ID string, or null if none exists
     */
    private static String getSession(String url)
    {
        if (sessionIds == null) return null;
        if (sessionIds.size() == 0) return null;

        // This will return the sessionID associated with the URL key
        return (String) sessionIds.get(url);
    }

    /**
     * Tells whether the URL's host is this device itself: localhost or 127.0.0.1.
     *
     * @param url the full URL
     * @return true if the host is this device, false otherwise or when the URL names a user
     */
    private static boolean isLocal(String url)
    {
        int start = url.indexOf("://") + 3;
        int end = start;
        while (end < url.length() && "/?#".indexOf(url.charAt(end)) == -1) end++;

        String host = url.substring(start, end).toLowerCase();
        // A user part before '@' makes the URL count as not local.
        if (host.indexOf("@") != -1) return false;
        if (host.indexOf(":") != -1) host = host.substring(0, host.indexOf(":"));
        return host.equals("localhost") || host.equals("127.0.0.1");
    }

    /**
     * Constructs a new HTTP service with a given data listener.
     *
     * @param callback the listener to handle response events
     */
    public HttpService(DataListener callback)
    {
        super(callback);
    }

    /**
     * Returns the protocol associated with this service.
     *
     * @return the string "http"
     */
    public final String getProtocol()
    {
        return "http";
    }

    /**
     * Stores the request URL and derives its base URL.
     *
     * @param url the complete URL to validate
     * @return true if the URL is non-empty and starts with "http://" or "https://"
     */
    public final boolean setUrl(String url) {
        this.url = url;
        String base = this.url;

        // Base URL: drop the last path segment and any query string
        int idx = base.lastIndexOf("/");
        if (idx != -1 && idx > 7) {
            base = base.substring(0, base.lastIndexOf("/".charAt(0)));
        }
        idx = base.indexOf("?");
        if (idx != -1) {
            base = base.substring(0, base.indexOf("?"));
        }
        baseUrl = base;

        // Validate URL format
        valid = this.url != null &&
                this.url.trim().length() != 0 &&
                (this.url.indexOf("http://") == 0 || this.url.indexOf("https://") == 0);

        return valid;
    }

    /**
     * Opens the service with a URL and optional query parameters.
     *
     * @param url the full URL
     * @param params query parameters to encode and append
     * @return true if the URL is valid, false otherwise
     */
    public final boolean open(String url, ParamList params)
    {
        setUrl(url);
        // The query is rebuilt on every open and replaces the previous one.
        queryString = buildQuery(params);
        System.out.println("====>_paramsAsQueryString:" + queryString);
        return valid;
    }

    /**
     * Sends a GET request with no request body.
     *
     * @return true if the request succeeded, false otherwise
     */
    public final boolean sendEmpty()
    {
        return send(null);
    }

    /**
     * Sends a GET request.
     * (Note: the byte array is ignored)
     *
     * @param bytes optional byte array
     * @return true if the request succeeded, false otherwise
     */
    public final boolean send(byte[] bytes)
    {
        // The bytes argument is never read. Every request is a GET with a zero Content-Length.
        HttpConnection conn = null;
        InputStream input = null;
        responseData = null;
        error = null;

        // Build user-agent string if not already done
        if (userAgent == null) {
            // Built on the first send and kept for the life of the class.
            String platform = System.getProperty("microedition.profiles");
            String configuration = System.getProperty("microedition.configuration");
            userAgent = "Profile/" + platform + " Configuration/" + configuration;
        }

        // Parameters are joined with '&' when the URL already has a query, otherwise with '?'.
        try {
            // Construct full URL with query string
            String url = queryString == null ? this.url : 
                (this.url.indexOf("?") != -1 ? this.url + "&" + this.queryString : this.url + "?" + this.queryString);

            // Open HTTP connection
            conn = (HttpConnection) Connector.open(url, Connector.READ_WRITE, true);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("User-Agent", userAgent);
            conn.setRequestProperty("Connection", "close");
            conn.setRequestProperty("Cache-Control", "no-transform");
            conn.setRequestProperty("Content-Length", String.valueOf("0"));

            // Add Basic Auth if credentials provided; they go only over https, or to this device
            if (this.username != null && this.password != null) 
            {
                // Credentials are refused before any request goes out unless the URL is https or
                // its host is this device.
                if (url.indexOf("https://") != 0 && !isLocal(url)) {
                    throw new Exception("credentials are sent over https only");
                }
                String auth = this.username + ":" + this.password;
                String encoded = Base64.encode(auth);
                conn.setRequestProperty("Authorization", "Basic " + encoded);
            }

            // Include session ID if available
            if (hasSession(this.baseUrl)) {
                conn.setRequestProperty("sessionID", getSession(this.baseUrl));
            }

            // Get response code
            int responseCode = conn.getResponseCode();

            // Handle redirect responses
            if (responseCode == HttpConnection.HTTP_TEMP_REDIRECT || responseCode == HttpConnection.HTTP_MOVED_PERM) {
                // Only 301 and 307 are followed, and only once. The second request carries no
                // Authorization header and uses the session of the original base URL.
                String loc = conn.getHeaderField("Location");
                if (loc != null) {
                    try { conn.close(); } catch (Exception x) { }

                    // Follow redirect
                    conn = (HttpConnection) Connector.open(loc);
                    conn.setRequestMethod("GET");
                    conn.setRequestProperty("User-Agent", userAgent);
                    conn.setRequestProperty("Connection", "close");
                    conn.setRequestProperty("Cache-Control", "no-transform");
                    conn.setRequestProperty("Content-Length", String.valueOf("0"));

                    if (hasSession(this.baseUrl)) {
                        conn.setRequestProperty("sessionID", getSession(this.baseUrl));
                    }

                    responseCode = conn.getResponseCode();
                }
            }

            // Check if response is valid
            if (responseCode != HttpConnection.HTTP_OK) {
                // Both 200 and 201 count as success. Any other code fails here, including a
                // redirect without a Location.
                if (responseCode == HttpConnection.HTTP_CREATED) {
                    // Accept created status codes too
                } else {
                    this.error = new Exception("response code is " + responseCode + " and not equal to OK or CREATED ");
                    if (this.callback != null) this.callback.onClose();
                    // Returning here skips the onReset call at the end, though the finally block
                    // still closes the connection.
                    return false;
                }
            }

            // Notify callback of successful connection
            if (this.callback != null) this.callback.onOpen();

            // Retrieve and store session ID
            String sessionId = conn.getHeaderField("sessionID");
            // Stored under this request's base URL even after a redirect, replacing any earlier
            // id.
            if (sessionId != null) {
                if (sessionIds == null) sessionIds = new Hashtable(2);
                sessionIds.put(this.baseUrl, sessionId);
            }

            // Read response data
            input = conn.openInputStream();
            conn.getLength();

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int chr;
            // Reads one byte at a time until the end of the stream.
            while ((chr = input.read()) != -1) {
                baos.write(chr);
            }
            responseData = baos.toByteArray();

            // Decompress if gzipped
            if (conn.getEncoding() != null && conn.getEncoding().indexOf("gzip") >= 0) {
                // Any Content-Encoding containing "gzip" is inflated before the listener sees the
                // data.
                responseData = GzipInflater.decompress(baos.toByteArray());
            }

            baos.close();

            // Notify callback of received data
            if (this.callback != null) this.callback.onData(responseData);

        } catch (Exception ex) {
            // Every failure, including the credential check, lands here. error is set, onClose and
            // then onReset run, and send returns false.
            this.error = ex;
            if (this.callback != null) this.callback.onClose();
        } finally {
            // Clean up resources
            try {
                if (input != null) input.close();
                if (conn != null) conn.close();
            } catch (Exception y) { }
        }

        // On success the callbacks run in the order onOpen, onData, onReset.
        if (this.callback != null) this.callback.onReset();
        return error == null;
    }

    /**
     * Returns the binary response data from the server.
     *
     * @return byte array containing the full response body
     */
    public final byte[] getResponse() { return responseData; }

    /**
     * Does nothing; send() closes its own resources.
     */
    public final void close() {}

}
