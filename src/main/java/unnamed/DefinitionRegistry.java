/*
 * Keeps one shared, lazily created table of CustomFont objects keyed by each font's getKey. Fonts
 * are registered once and later looked up by four attributes, and registering a second font under
 * the same key replaces the first.
 */
package unnamed;

import java.util.Hashtable;

public final class DefinitionRegistry {

    private static DefinitionRegistry instance = null;

    private Hashtable definitions = new Hashtable();

    private DefinitionRegistry() {
    }

    public static DefinitionRegistry getInstance() {
        if (instance == null) instance = new DefinitionRegistry();
        return instance;
    }

    public final void register(CustomFont font) {
        definitions.put(font.getKey(), font);
    }

    /**
     * Joins the four parts with underscores, so Arial, bold, 12 and red give the key
     * Arial_bold_12_red. This matches only if getKey produced the same text; otherwise null is
     * returned.
     */
    public final CustomFont find(String family, String style, String size, String color) {
        StringBuffer keyBuf = new StringBuffer();
        keyBuf.append(family);
        keyBuf.append("_");
        keyBuf.append(style);
        keyBuf.append("_");
        keyBuf.append(size);
        keyBuf.append("_");
        keyBuf.append(color);
        String key = keyBuf.toString();
        if (definitions.containsKey(key)) return (CustomFont) definitions.get(key);
        return null;
    }
}
