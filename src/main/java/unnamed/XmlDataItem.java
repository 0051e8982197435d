/*
 * Holds one XML element as a named item whose attributes and text become child nodes, and lets
 * several items form a chain. save parses XML bytes: the first selected element fills this item,
 * and a new chained item is made for each further one. load serializes this item and the items
 * after it back to XML. Children are linked from firstChild through each node's parent link; items
 * are linked through parent to the following item and next to the preceding one. lookup reads a
 * property by name from the children, and select copies the chained items whose property matches a
 * key and value.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.xmlpull.v1.XmlPullParserException;

/**
 * XML encoded data item.
 */

public final class XmlDataItem extends TreeNode
{
    /**
     * Head and tail of the child list. The list runs from firstChild through each node's parent
     * link, and lastChild lets appendChild add in constant time.
     */
    private TreeNode firstChild = null;
    private TreeNode lastChild = null;
    
    /**
     * Root XML data element.
     */
    public XmlDataItem()
    {
    
    }
    
    /**
     * Create an item with the given name.
     * @param p_strId
     */
    public XmlDataItem( String p_strId )
    {
        this.setName( p_strId );
    }
    
    /**
     * Comma-separated tag names that save turns into items; null means every tag except the root.
     */
    private String includeTags = null;
    public final void setIncludeTags( String p_strIncludeTags )
    {
        includeTags = p_strIncludeTags;
    }
    
    /**
     * Append child node to this item.
     * @param node
     */
    public final void appendChild( TreeNode node ) {
    		
            // The first child becomes both ends of the list; each later child is linked from the
            // old tail.
            if ( firstChild == null ) {
                    this.lastChild = node;
                    this.firstChild = node;
            } else {
                    lastChild.setParent( node );
                    lastChild = node;
            }
            
            // A child named id renames the item to its value, so an attribute id="7" makes the
            // item's name "7". With several id children the last one wins.
            if( node.getName().equals( "id" ) ) {
            		this.setName( (String) node.getValue() );
            }        	
    }
    

    
    /* (non-Javadoc)
     * @see unnamed.TreeNode#getValue()
     */
    public final Object getValue()
    {
        // The item's value is its name, which an id child may have set.
        return this.getName();
    }


    /**
     * Query using custom xml spec
     * @param p_strSelect
     * @return first matching copy, linked to the further matches, or this item when the spec has no key and value
     */
    public final TreeNode select( String p_strSelect )
    {
        ResourceSpec resource = new ResourceSpec( this, p_strSelect );
        
        XmlDataItem result = null;
        XmlDataItem last = null;

        // Without both a key and a value in the spec nothing is filtered, and this item itself is
        // returned.
        if( resource.key == null || resource.value == null ) return this;
        
        // The first pass starts at this item and follows next links to the preceding items. The
        // second starts at the following item and follows parent links, so each chained item is
        // tested once. Returns null when none match.
        TreeNode node = this;
        while( node != null ) 
        {
            Object value = node.lookup( resource.key );

            if( value != null && value.equals(resource.value) )
            {
                // Matches are copies that share the original children. They are chained like
                // save's items: parent link to the later copy, next link back to the earlier one.
                XmlDataItem newItem = new XmlDataItem();
                newItem.copyFrom( (XmlDataItem)node );

                if( result == null )
                {
                    result = newItem;
                    last = newItem;
                    
                } else
                {
                    last.setParent( newItem );
                    newItem.setNext( last );
                    last = newItem;
                }
            }
            node = node.getNext();
        }
        
        // search up as well.
        node = this.getParent();
        while( node != null ) 
        {
            Object value = node.lookup( resource.key );

            if( value != null && value.equals(resource.value) )
            {
                XmlDataItem newItem = new XmlDataItem();
                newItem.copyFrom( (XmlDataItem)node );

                if( result == null )
                {
                    result = newItem;
                    last = newItem;
                    
                } else
                {
                    last.setParent( newItem );
                    newItem.setNext( last );
                    last = newItem;
                }
            }
           
            node = node.getParent();

        }

        return result;
        
    }
    

    

    /**
     * Query this node using arbitrary xml path parameter.
     * @param p_strPath
     * @return
     */
    public final Object lookup( String p_strPath )
    {
            ResourceSpec spec = new ResourceSpec( this, p_strPath );
            // A spec without a path gives null.
            if(spec.path == null ) return null;
            
            TreeNode node = this;
            
            // When a key and value are given and this item doesn't match, the preceding items and
            // then the following items are searched. A match found among the following items
            // replaces one found among the preceding.
            if( spec.key != null && spec.value != null ) 
            {
                if( !spec.value.equals(lookup(spec.key)) )
                {
                   
                    TreeNode candidate = this.getNext();
                    while( candidate != null ) {
                        if( spec.value.equals(candidate.lookup(spec.key)) ) {
                            node = candidate;
                            break;
                        }
                        candidate = candidate.getNext();
                    }
                    
                    // search up as well.
                    candidate = this.getParent();
                    while( candidate != null ) {
                        if( spec.value.equals(candidate.lookup(spec.key)) ) {
                            node = candidate;
                            break;
                        }
                        candidate = candidate.getParent();
                    }
                    
                } else 
                {
                    node = this;
                }
            }

            // The chosen node matters only for the id path, which returns that node's name.
            if( spec.path.equals("id") )
            {
                return node.getName();
            }
        
            // properties are read from this item
            TreeNode item = null;
            
            // The loop runs to the end without breaking, so with duplicate names the last child
            // wins: for children title=A then title=B the result is B. Returns null if no child
            // has the name.
            TreeNode prop = this.firstChild;
            while( prop != null ) {
                    if( prop.getName().equals(spec.path) ) {
                            item = prop;
                    }
                    prop = prop.getParent();
            }
            
            if( item == null ) return null;
            return item.getValue();

    }


    /**
     * @param p_dataitem
     */
    public final void store( Object p_dataitem )
    {
        // not implemented in static xml
    }

    
    /* (non-Javadoc)
     * @see unnamed.TreeNode#getId()
     */
    public final String getId()
    {
        return "xml";
    }
    
    /**
     * Serialize as application/xml.
     * @param p_strKey
     * @return
     */
    public final byte[] load( String p_strKey )
    {
        // The key is not used; the chain from this item onward is serialized with the declaration
        // and root element.
        return toXml(true).getBytes();
    }
    
    
    private String toXml( boolean p_includeHeaderAndRoot ) 
    {
        StringBuffer buf = new StringBuffer();
        
        
        // Only the outer call writes the declaration and the root element; the following items are
        // written inside it without them.
        if( p_includeHeaderAndRoot ) {
            buf.append( "<?xml version=\"1.0\" encoding=\"utf-8\"?>" );
            buf.append( "<root>" );            
        }
        
        buf.append( "<" );
        buf.append( "miniapp" );
        buf.append( " " );
        
        // Each child becomes an attribute of a miniapp element, so children id=7 and title=a&b
        // give <miniapp id="7" title="a&amp;b" />.
        TreeNode node = this.firstChild;
        while( node != null ) 
        {
            buf.append( node.getName() );
            buf.append( "=\"" );
            // &, <, > and " are written as entities, so the value reads back as it was
            String value = String.valueOf( node.getValue() );
            for( int i = 0; i < value.length(); i++ )
            {
                char c = value.charAt( i );
                if( c == '&' ) buf.append( "&amp;" );
                else if( c == '<' ) buf.append( "&lt;" );
                else if( c == '>' ) buf.append( "&gt;" );
                else if( c == '"' ) buf.append( "&quot;" );
                else buf.append( c );
            }
            buf.append( "\" " );
            
            node = node.getParent();
        }
        
        buf.append( "/>" );
        
        if( p_includeHeaderAndRoot ) {
            // Walks parent links to the following items; preceding items are not written. Every
            // item in that chain must be an XmlDataItem for the cast.
            node = this.getParent();
            while( node != null ) 
            {
                buf.append( ((XmlDataItem)node).toXml(false) );
                node = node.getParent();
            }
            
            buf.append( "</root>" );            
        }
        
        return buf.toString();
        
    }
    
    

    /**
     * Parse a stringified XML document.
     * Append matching XML elements as linked XmlDataItems.
     * 
     * @param xml
     * @return
     */
    public final boolean save( String p_strKey, byte[] xml ) 
    {
    	// Returns false for null input; the key is not used.
    	if( xml == null ) return false;
    	
        boolean result = true;
        
        ByteArrayInputStream instream = null;
        
        String[] include_parts = null;
        XmlDataItem first = null;
        XmlDataItem prev = null;
        XmlDataItem curr = null;
        boolean add = false;
        String root = null;

        if( this.includeTags != null ) 
        {
            // For "app,item" the selected tags are app and item. Names must match exactly, so a
            // space after a comma stays in the part.
            include_parts = StringUtil.split( this.includeTags, ",");
            if ( include_parts.length == 0 ) 
            {
                return false; 
            }
        }

        try 
        {
            
            XmlParser parser = new XmlParser ();
            instream = new ByteArrayInputStream( xml );

            parser.setInput ( new InputStreamReader ( instream ) ) ;

                do 
                {
                    // first parse root tag
                    int type = parser.next();
                    
                    // The root name is taken from the first event that has a name. With no include
                    // list, tags of that name are not made into items, and the root's end tag
                    // stops the loop.
                    if( root == null ) 
                    {
                        root = parser.getName();
                    }
        
                    switch ( type ) 
                    {
                        case XmlParser.START_TAG:
                        {
                            String r_tag = parser.getName();
                            
                            if ( include_parts != null ) 
                            {
                                add = false;
                                for ( int i = 0; i < include_parts.length; i++ ) 
                                {
                                    if( include_parts[i].equals(r_tag) )
                                    {
                                        add = true;
                                        break;
                                    }
                                }
                            } else 
                            {
                                //skip the root element (known from previous parsing).
                                add = ( r_tag != null && !r_tag.equals(root) ); 
                            }
                            
                            if( add ) 
                            {
                                curr = null;
                                // The first selected element fills this item, renamed to the tag;
                                // each later one gets a fresh item.
                                if ( first == null ) 
                                {
                                	this.setName( r_tag );
                                    curr = this;
                                    
                                } else 
                                {
                                    curr = new XmlDataItem(r_tag);
                                }
                                // parseElement consumes events up to this element's end tag, so
                                // its nested tags are folded into it as properties and never
                                // become items themselves.
                                parseElement( parser, curr);
   
                                if ( curr != null ) 
                                {
                                    if ( first == null ) 
                                    {
                                        first = curr;
                                        prev = curr;
                                    } else 
                                    {
                                        // Chains the new item after the previous one, parent link
                                        // forward and next link back, which is the order select
                                        // and toXml walk.
                                        prev.setParent( curr );
                                        curr.setNext( prev );
                                        prev = curr;
                                    }
                                }
                               
                            }

                            break;
                        }
                        default: 
                        {
                            break;
                        }
                    }

                    // end tag of the root element
                    if ( parser.getEventType() == XmlParser.END_TAG ) {
                        // Stops on the root's end tag and returns true.
                        if ( parser.getName() != null && parser.getName().equals( root) ) {
                            break;
                        }
                    }

                }                
                while ( true );

                return true;

            } 
            catch ( Exception e ) 
            {
                // Any parse or read error returns false; items already chained before the error
                // remain.
                e.printStackTrace();
                result = false;

            } 
            finally 
            {
                try 
                {
                    if( instream != null ) 
                    {
                        instream.close();
                    }
                } catch ( Exception ioe ) 
                { }
            }
            return result;
        
    }
    
    
    private static XmlDataItem parseElement ( XmlParser parser, XmlDataItem element ) throws IOException, XmlPullParserException 
    {
        // Called with the parser on the element's start tag, whose name marks the end tag that
        // finishes the element.
        int type = parser.getEventType();
        String startName = parser.getName();

        String txtName = null;
        do {
            switch ( type ) 
            {
                case XmlParser.START_TAG:
                {
                    txtName = parser.getName();
                    break;
                }
            }

            // Attributes of the current event become children named by attribute, in document
            // order.
            int attr_count = parser.getAttributeCount();
            for ( int i = 0; i < attr_count; i++ )
            {
                String attr_key = parser.getAttributeName( i );
                String attr_value = parser.getAttributeValue( i );
    
                DelimitedNode tag = new DelimitedNode( attr_key, attr_value );
                element.appendChild( tag );
                
            }

            // Non-blank text becomes a child named after the most recent start tag. So <app
            // id="3"><title>Hi</title></app> gives children id=3 and title=Hi, and the item is
            // renamed 3.
            String text = parser.getText();
            
            if( text != null && text.trim().length() > 0 )
            {
                DelimitedNode tag = new DelimitedNode( txtName, text );
                element.appendChild( tag );
            }
            type = parser.next();

            // end tag of the element
            if ( type == XmlParser.END_TAG ) {
                if ( parser.getName() != null && parser.getName().equals(startName) ) {
                    break;
                }
            }
        }
        while ( true );

        return element;
    }


    /** 
     * Copy item node tree structure from src to this item.
     * @param src
     */
    private void copyFrom( XmlDataItem src )
    {
        // Copies the name and links the source's child nodes into this item. The nodes are shared,
        // not duplicated, and an id child renames this item again through appendChild.
        this.name = src.getName();
        
        TreeNode node = src.firstChild;
        while( node != null )
        {
            this.appendChild( node );
            node = node.getParent();
        }

        this.includeTags = src.includeTags;
    }
}
