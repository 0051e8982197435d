package unnamed;

import java.io.IOException;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Pull parser for the application definition and the data documents. It is the kXML2 parser
 * with the few steps its readers take beyond it.
 */
public final class XmlParser extends KXmlParser {

    /**
     * Moves to the next event, passing over text that is only whitespace: the readers never
     * expect text between tags.
     */
    public final int next() throws XmlPullParserException, IOException {
        int type = super.next();
        // isWhitespace() is only asked of TEXT events; the pull API throws when it is asked of
        // most other event kinds, and those pass through unchanged.
        while (type == TEXT && isWhitespace()) {
            type = super.next();
        }
        return type;
    }

    /**
     * On a start tag, skips the element and stops on its end tag; on the end tag of the root
     * element, reads on to the end of the document.
     */
    public final void skipToEnd() throws XmlPullParserException, IOException {
        if (getEventType() == START_TAG) {
            skipSubTree();
        } else if (getEventType() == END_TAG && getDepth() == 1) {
            // next() is the override above, so whitespace after the root is passed over too; any
            // other event, or an end tag below the root, leaves the parser where it is.
            while (next() != END_DOCUMENT) {
            }
        }
    }
}
