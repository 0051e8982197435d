/*
 * Splits a resource path into an optional bracketed filter, as key and value, and its final
 * segment; the parent argument is not read.
 */
package unnamed;

public final class ResourceSpec {

	public String key = null;
    public String value = null;
    public String path = null;

    public ResourceSpec( XmlDataItem parent, String path ) {
        if( path == null )
            return;

        // extract the search parameters, if any
        if (path.indexOf("[") != -1 && path.indexOf("]") != -1) {
            String spec = path.substring(path.indexOf("[") + 1, path
                    .indexOf("]"));
            // Without "=", the key is "id" and the whole bracket text is the value, so "[7]" gives
            // value "7".
            if (spec.indexOf("=") == -1) {
                this.value = spec;
                this.key = "id";
            }
            else {
                this.key = spec.substring(0, spec.indexOf("="));
                this.value = spec.substring(spec.indexOf("=") + 1);
            }
        }

        // Text after the last "/" becomes path, brackets included.
        if( path.lastIndexOf( "/".toCharArray()[0] ) != -1 ) {
            this.path = path.substring( path.lastIndexOf( "/".toCharArray()[0])+1 );
        }
        else {
            this.path = path;
        }

    }
}
