package unnamed;

import net.prinevo.bemobile.ui.core.Widget;

public final class PageSelector extends Repeater
{

  private int  numberPages = 1;

  private int  pageIndex = 1;
  
  public PageSelector( final String name )
  {
    super( name );
  }

  public final boolean  applyAttribute( final String key, final String val )
  {
    // Values that do not parse become negative, as the method name says; rebuildRows
    // replaces both values from the data source anyway.
    if ( key.equals( "pageIndex" ) == true )
    {
      pageIndex = StringUtil.parseIntOrNegative( val ); 
      return true;
    }
    else if ( key.equals( "numberPages" ) == true )
    {
      numberPages = StringUtil.parseIntOrNegative( val ); 
      return true;
    }
    
    return super.applyAttribute( key, val );    
  }

  protected final void  rebuildRows()
  {
    // Earlier page children are dropped first so repeated calls never add the page copies twice.
    removeAllChildren();

      TreeNode   dataSrc;
	  if  (( dataSrc=super.getDataSource() ) == null )
	  {
	      return;
	  }
  	
    // The data source supplies the page count and the current page.
    numberPages = dataSrc.getPageCount();
    pageIndex = dataSrc.getPageIndex();
    
  	// A single page gets no page children and the selector itself cannot take focus.
  	if  ( numberPages == 1 )
  	{
        this.setFocusable(false);  	
  	    return;
  	}
  	
      final Widget   widget = getTemplate();
      Widget         copy;
  	
  	// one copy of the template per page, the current page is not focusable
  	for ( int ct = 1; ct <= numberPages; ct++ )
  	{
        ( copy = widget.copy()).setName( copy.getName() + ct );
        // Each copy gets a name and a value made from its 1-based page number, so page 3 of a
        // template named "p" is named "p3".
        copy.setValue("" + ct + "");
        
        if  ( ct == pageIndex )
        {
            copy.setFocusable(false);
        }
        
  	    addChild( copy );
  	}

	super.resetScroll();
  }

}
