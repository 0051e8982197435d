/*
 * Splits a path into public fields: a "$" path yields subject and tail only, otherwise an optional
 * bracketed key=value filter and the last segment.
 */
package unnamed;

public final class LocationSpec {

    public String key = null;
    public String value = null;
    public String tail = null;
    public String path = null;
    public String subject = null;
  
    public LocationSpec( DataItem parent, String path ) {
        if( path == null )
            return;

        if (path.indexOf("$") != -1) {
            if (path.indexOf("/") == 0) {
                path = path.substring(1, path.length());
            }
            int end = (path.indexOf("/") != -1 ? path.indexOf("/") : path
                    .length());
            // For "/$user/name" the leading slash goes, end is 5, subject is "user" and tail is
            // "/name".
            this.subject = path.substring(path.indexOf("$") + 1, end);
            if (end < path.length())
                this.tail = path.substring(end);
            return;
        }
        
        // extract the search parameters, if any
        if (path.indexOf("[") != -1 && path.indexOf("]") != -1) {
            String spec = path.substring(path.indexOf("[") + 1, path
                    .indexOf("]"));
            // A bare "[3]" gives key "id" and value "3"; "[type=a]" gives key "type" and value
            // "a".
            if (spec.indexOf("=") == -1) {
                this.value = spec;
                this.key = "id";
            }
            else {
                this.key = spec.substring(0, spec.indexOf("="));
                this.value = spec.substring(spec.indexOf("=") + 1);
            }
        }

        // Bracket text stays in path: "a/b[id=3]" gives "b[id=3]".
        if( path.lastIndexOf( "/".toCharArray()[0] ) != -1 ) {
            this.path = path.substring( path.lastIndexOf( "/".toCharArray()[0])+1 );
        }
        else {
            this.path = path;
        }

    }

}
