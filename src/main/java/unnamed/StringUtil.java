package unnamed;

import java.util.Vector;

public final class StringUtil 
{
    public static final StringUtil INSTANCE = new StringUtil();
    private StringUtil() {}

    /**
     * Join the array elements after the first one, separated by the delimiter.
     * @param p_words
     * @param p_delimiter
     * @param p_n_words unused
     * @return joined String, or "" for a null or empty array
     */
    public static String join(String[] p_words, String p_delimiter, int p_n_words) 
    {
        if( p_words == null || p_words.length == 0 ) return "";
        StringBuffer result = new StringBuffer();
    
        // The loop starts at index 1, so the first element never appears in the result and a
        // one-element array gives "". For example {"cmd","a","b"} joined with "," gives "a,b".
        for (int i = 1, n = p_words.length ; i < n; i++) {
            // The delimiter goes before every element but the first one appended, so the result
            // has no leading or trailing delimiter.
            if (i > 1) result.append(p_delimiter);
            result.append(p_words[i]);
        }
        return result.toString();
    }

    /**
     * Split a string into word parts.
     * @param text
     * @param delimiter
     * @return Array of parts
     */
    public static String[] split(String text, String delimiter) 
    {
        Vector parts = new Vector();
        int delimiterLength = delimiter.length();
        // Each match cuts its prefix off as a part, and the search restarts on the text after the
        // delimiter.
        int start = text.indexOf( delimiter );
        while( start >= 0 ) {
            parts.addElement( text.substring( 0, start ) );
            text = text.substring( start + delimiterLength );
            start = text.indexOf( delimiter );
        } 
        // The remainder after the last delimiter is always added, so the result has at least one
        // element. For example "a,,b" gives {"a","","b"}, "a," gives {"a",""}, and text with no
        // delimiter gives {text}.
        parts.addElement( text );

        String[] result = new String[ parts.size()];
        if( parts.size() > 0 ) {
            for( int i = 0; i < parts.size(); i++ ) {
                    result[i] = (String)parts.elementAt( i );
            }
        }
        return result;
    }
    

   /**
     * Split string using given delimiter with quote escaping.
     * Delimiters between the open and the close quote are kept in the part.
     * 
     * @param p_line
     * @return
     */
    public final String[] splitQuoted(String p_line, String delim, String open_quote, String close_quote){

            // Without both quote strings present, no quoting applies and this behaves exactly like
            // split.
            if( p_line.indexOf( open_quote ) == -1 ||  p_line.indexOf( close_quote ) == -1 ){
                    return split( p_line , delim);

            }else{
                    Vector oVector = new Vector();
                    boolean inQuotes = false;
                    // Only the first character of the delimiter and of each quote string is used.
                    char cDelim = delim.charAt( 0 );
                    char open_quote_char = open_quote.charAt( 0 );
                    char close_quote_char = close_quote.charAt( 0 );

                    char[] chars = p_line.toCharArray();
                    int len = chars.length;

                    StringBuffer line = new StringBuffer();
                    for( int i = 0; i < len; i++ ){
                            char cRead = chars[i];
                            // Quote characters are appended to the part like any other character.
                            // Quotes are not nested: any close quote ends quoting.
                            if( open_quote_char == cRead && !inQuotes ){
                                    inQuotes = true;

                            }else if( close_quote_char == cRead ){
                                    inQuotes = false;
                            }
                            if ( cRead == cDelim && inQuotes == false ){
                                    oVector.addElement( line.toString() );
                                    line.delete( 0, line.length() );

                            } else {
                                    line.append( cRead );
                            }
                    }
                    // Unlike split, a trailing empty part is dropped, so "a,b," gives {"a","b"}.
                    // Empty parts between two delimiters are still kept.
                    if ( line.length() > 0 ){
                            oVector.addElement( line.toString() );
                    }
                    String oParts[] = new String[ oVector.size() ];
                    if ( oVector.size() > 0 ) {
                            for( int i = 0; i < oVector.size(); i++ ) {
                                    oParts[i] = (String) oVector.elementAt( i );
                            }
                    }
                    return oParts;
            }
    }
    
    
    /**
     * Replace all occurrences of a substring with a new string.
     * @param source
     * @param oldString
     * @param newString
     * @return
     */
    public static String replaceAll(String source, String oldString, String newString) 
    {           
        
        String returnStr = null;
        int index = source.indexOf(oldString);
        boolean returned = false;
        
        // Each pass replaces one occurrence and then searches on after the inserted text.
        while (index > -1){
           returnStr = source.substring(0, index)+newString+source.substring(index+oldString.length()) ;
           source = returnStr;
           index = returnStr.indexOf(oldString, index + newString.length());
           returned = true;
        }
        // When nothing matched, the source is returned unchanged.
        if(!returned){
           returnStr = source;
        }
        return returnStr;
    }
    
    
    /**
     * UrlEncode spaces, ampersands, question marks and plus signs of an ascii string.
     * 
     * @param src
     * @return
     */
    public final String urlEncode(String src)
    {
        // "%" itself is not encoded, so existing escapes pass through. For example "a b&c" becomes
        // "a%20b%26c".
        String[] sub = { " "  , "&"  , "?"  , "+"   };
        String[] rpl = {  "%20", "%26", "%3F", "%2B" };
        
        for (int i = 0, n = sub.length; i < n; i++) 
        {
            src = replaceAll(src, sub[i], rpl[i] );
        }
        return src;
    }
    
    
    /**
     * Parse an attribute string value into boolean. 
     * Treat as well "yes" and "on" for "true".  
     * 
     * @param p_strAttr
     * @return
     */
    public static boolean isTrue( String p_strAttr )
    {
        boolean result = false;
        
        if(p_strAttr != null)
        {
            // The comparison ignores case. Any other text, and null, gives false.
            if ( p_strAttr.equalsIgnoreCase("true")
                 || p_strAttr.equalsIgnoreCase("yes")
                 || p_strAttr.equalsIgnoreCase("on")  )
            { 
                result = true;
            }
        }
        
        return result;
    }


    /**
     * Return integer from String or -1 on error.
     * @param p_iString
     * @return
     */
    public static int parseIntOrNegative( String p_iString )
    {
        // Null and unparseable input both give -1, which cannot be told apart from the input "-1".
        int iValue = -1;
        if( p_iString == null ) 
        {
            return -1;
        }
        try 
        {
            iValue = Integer.parseInt( p_iString );
        } 
        catch (NumberFormatException e)
        {
            
        }
        return iValue;
    }

    /**
     * Parse a hexadecimal string, ignoring everything up to an "x", or return 0 on error.
     * @param p_iString
     * @return
     */
    public static int parseHex( String p_iString )
    {
        if( p_iString == null || p_iString.length() == 0 ) 
        {
            return 0;
        }
        int iValue = 0;
        try 
        {
            // Only a lowercase "x" is recognised, and everything up to it is discarded, so "0x1F"
            // gives 31. Text that still fails to parse, such as "#1F", "0X1F" or a value above
            // 7FFFFFFF, gives 0.
            if ( p_iString.indexOf("x") == -1 )
            {
                iValue = Integer.valueOf(p_iString, 16).intValue();
            } else 
            {
                String val = p_iString.substring( p_iString.indexOf("x") + 1 );
                iValue = Integer.valueOf(val, 16).intValue();
            }
        } 
        catch (NumberFormatException e)
        {
            
        }
        return iValue;
    }

}
