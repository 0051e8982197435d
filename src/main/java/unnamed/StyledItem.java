/*
 * Holds a named item's look: a normal style, a focused style whose unset values read through to
 * the normal one, and a table of further styles keyed by name, plus its own alignment, padding,
 * gaps and integer properties. Every setter of those plain fields dispatches an event built from
 * code 10 after the change. Text measurements take the widest or tallest font over every style,
 * and copy rebuilds the style tree so the copies inherit from each other rather than from the
 * original's styles.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

public final class StyledItem extends EventDispatcher
{

  private String styleName = "";
  private int     horizontalAlign;

  private int     verticalAlign;
  private int     left;
  private int     top;
  private int     right;
  private int     bottom;
  private int     horizontalGap;
  private int     verticalGap;
  private Style   normalStyle;
  private Style   focusedStyle;
  
  /**
   * Named styles beyond normal and focused; getStyle checks those two names before this table, so
   * entries stored under them are only seen by hasStyle and the measuring loops.
   */
  private Hashtable styles;
  
  private IntMap     properties;
  
  /**
   * Creates a new StyledItem object.
   *
   * @param name the item's name.
   */
  public StyledItem( final String name)
  {
    super( name);
    this.styleName = name;
    normalStyle = new Style();
    // Giving the focused style the normal one as parent makes every value not set on it come from
    // the normal style.
    focusedStyle = new Style( normalStyle);

    styles = new Hashtable();
    properties = new IntMap();
    verticalAlign = 1;
    horizontalAlign = 1;
    // Runs after the tables are built, and already dispatches one event from the constructor.
    setSpacing( 1);
  }

  public final  void  putStyle( String pseudoClass, Style style )
  {
    styles.put( pseudoClass, style );
  }

  /**
   * Accessor to this object's normal Style
   */
  public final Style  getNormalStyle()
  {
    return ( normalStyle );
  }

  /**
   * Accesor for this object's focused Style
   */
  public final Style  getFocusedStyle()
  {
    return ( focusedStyle );
  }

  /**
   * Retrieves the Style by name, falling back to the normal Style.
   */
  public final Style  getStyle( String styleName)
  {
    // A null name throws here, before the table is consulted; any name not found falls back to the
    // normal style rather than null.
    if ( styleName.equals( "normal" ) )
    {
      return ( normalStyle );
    }
    else if ( styleName.equals( "focused" ) )
    {
      return ( focusedStyle );
    }  
    else if (  styles.containsKey( styleName ))  
    {
      return ( (Style)styles.get( styleName ));
	}
    else 
    {
      return ( normalStyle );
	}
  }

  /**
   * Returns true if this StyledItem has the requested style.
   */
  public final boolean  hasStyle( String styleName)
  {
    if (styles == null) return false;
    if (styles.containsKey( styleName ))
    {
      return true;
    }
    return false;
  }

  /**
   * Creates a copy of the normal Style.
   */
  public final Style  copyNormalStyle()
  {
    return ( normalStyle.copy() );
  }

  public final void setIntProperty( String name, int value) {
    properties.put( name, value);
  }
  
  public final int getIntProperty( String name) {
    return properties.get( name);
  }
  
  /**
   * Sets only this item's own padding fields, which are separate from the padding held in the
   * styles.
   */
  public final void  setPaddingAll( int padding )
  {
     left       = padding;
     top        = padding;
     right      = padding;
     bottom     = padding;
    
     dispatch( createEvent( 10 ));
  }

  public final int  getHorizontalAlign()
  {
    return ( horizontalAlign );
  }

  public final void  setHorizontalAlign( int horizontalAlign )
  {
    this.horizontalAlign = horizontalAlign;
    dispatch( createEvent( 10 ));
  }

  public final int  getVerticalAlign()
  {
    return ( verticalAlign );
  }

  public final void  setVerticalAlign( int verticalAlign )
  {
    this.verticalAlign = verticalAlign;
    dispatch( createEvent( 10 ));
  }

  public final void  setAlignment( int horizontalAlign, int verticalAlign )
  {
    this.horizontalAlign  = horizontalAlign;
    this.verticalAlign                   = verticalAlign;

    dispatch( createEvent( 10 ));
  }

  public final int  getPaddingLeft()
  {
    return ( left );
  }

  public final void  setPaddingLeft( int left )
  {
    this.left  = left;

    dispatch( createEvent( 10 ));
  }

  public final int  getPaddingTop()
  {
    return ( top );
  }

  public final void  setPaddingTop( int top )
  {
    this.top  = top;

    dispatch( createEvent( 10 ));
  }

  public final int  getPaddingRight()
  {
    return ( right );
  }

  public final void  setPaddingRight( int right )
  {
    this.right  = right;

    dispatch( createEvent( 10 ));
  }

  public final int  getPaddingBottom()
  {
    return ( bottom );
  }

  public final void  setPaddingBottom( int bottom )
  {
    this.bottom  = bottom;

    dispatch( createEvent( 10 ));
  }

  public final int  getHorizontalSpacing()
  {
    return ( horizontalGap );
  }

  public final int  getVerticalSpacing()
  {
    return ( verticalGap );
  }

  /**
   * Sets the horizontal and vertical gap to the same value.
   */
  public final void  setSpacing( int gap)
  {
    this.horizontalGap  = gap;
    this.verticalGap = gap;

    dispatch( createEvent( 10 ));
  }

  public final void  setHorizontalGap( int horizontalGap )
  {
    this.horizontalGap  = horizontalGap;

    dispatch( createEvent( 10 ));
  }

  public final void  setVerticalGap( int verticalGap )
  {
    this.verticalGap  = verticalGap;

    dispatch( createEvent( 10 ));
  }

  /**
   * Returns the widest text width of the value over all styles.
   */
  public final int  getMaxPreferredWidth( String value)
  {
    // The result is the maximum over the normal, focused and every named style font; for example
    // widths 40, 40 and 52 under a named style give 52. An unset focused font resolves through its
    // parent to the normal one.
    int  width    = normalStyle.getFont(  ).getStringWidth( value );

    if ( styles != null)
    {
      width  = Math.max( focusedStyle.getFont(  ).getStringWidth( value ),
                         width );
    }		    

    if ( styles != null)
    {
      Style s;
      for ( Enumeration e = styles.keys(  ); e.hasMoreElements(  ); )
      {
        String key    = (String)e.nextElement(  );
        s  = (Style)styles.get( key );
        width                =
        		Math.max( s.getFont(  ).getStringWidth( value ),
                           width );
      }
    }

    return ( width );
  }

  public final int  getMaxPreferredHeight(  )
  {
    // Same maximum as the width, taken over font heights.
    int  height    = normalStyle.getFont(  ).getHeight(  );

    if ( styles != null)
    {
      height       = Math.max( focusedStyle.getFont(  ).getHeight(  ),
                               height );
    }

    if ( styles != null)
    {
      Style s;
      for ( Enumeration e = styles.keys(  ); e.hasMoreElements(  ); )
      {
        String key    = (String)e.nextElement(  );
        s                = (Style)styles.get( key );
        height                =
        		Math.max( s.getFont(  ).getHeight(  ),
                           height );
      }
    }

    return ( height );
  }

  /**
   * Creates a copy of this item with the given id; copied styles are
   * re-parented onto the copied styles.
   */
  public final  StyledItem  copy( String id)
  {
    // The constructor already made fresh styles and dispatched an event; those styles are replaced
    // just below.
    StyledItem  renderer    = new  StyledItem( id);

    renderer.styleName             = new  String( styleName );
    renderer.normalStyle        = normalStyle.copy(  );
    renderer.focusedStyle       = focusedStyle.copy(  );

    // Style.copy keeps the original's parent, so the focused copy would still inherit from the old
    // normal style; this re-points it to the copied one.
    renderer.focusedStyle.setParent( renderer.normalStyle);

    renderer.horizontalAlign  = horizontalAlign;
    renderer.verticalAlign          = verticalAlign;
    renderer.verticalGap           = verticalGap;
    renderer.horizontalGap = horizontalGap;
    renderer.top               = top;
    renderer.left              = left;
    renderer.right            = right;
    renderer.bottom        = bottom;

    Style style = null;
    Enumeration e               = styles.keys(  );

    Style lastOld    = null;
    Style lastNew    = null;
    while ( e.hasMoreElements(  ) )
    {
      String name = (String)e.nextElement(  );
      style    = (  (Style)styles.get( name ));
      Style copy     = style.copy(  );
      renderer.putStyle( name, copy );

      // Each copy starts with the original's parent, or the original itself when it had none; a
      // parent that is the old normal, old focused or the style enumerated just before is swapped
      // for its copy, and any other parent is kept as it was.
      if ( copy.getParent(  ) == normalStyle )
      {
        copy.setParent( renderer.normalStyle );
      }
      else if ( copy.getParent(  ) == focusedStyle )
      {
        copy.setParent( renderer.focusedStyle );
      }
      else if ( copy.getParent(  ) == lastOld )
      {
        copy.setParent( lastNew );
      }
      // Remembers the original and its copy so the next style in Hashtable enumeration order,
      // which is not insertion order, can be re-parented.
      lastOld = (Style)styles.get(name);
      lastNew = copy;
    }

    renderer.properties = properties.copy();

    return ( renderer );
  }

        /**
         * Returns this item's name.
         */
        public final String toString(  )
        {
            return name;
        }

}
