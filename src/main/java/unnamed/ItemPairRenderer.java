/*
 * Captures two widgets as offscreen snapshots for a transition: each is painted into an image of
 * its own size, its absolute position is stored beside the image, and the widget is then
 * suspended, so subclasses can draw the images in place of the live widgets. The widget passed
 * second is stored as the start and the one passed first as the end.
 */
package unnamed;

import javax.microedition.lcdui.Image;

import net.prinevo.bemobile.ui.core.Widget;

public abstract class  ItemPairRenderer implements Transition
{
  protected Widget  first      = null;

  protected Widget  second             = null;

  protected Image      firstImage  = null;

  protected Image      secondImage = null;

  protected int        firstX  = 0;

  protected int        firstY  = 0;

  protected int        secondX = 0;

  protected int         secondY = 0;

  /**
   * Paints each given widget into an image, records its absolute position
   * and suspends it.
   */
  public void  setBounds( final Widget  first, final Widget  second )
  {
    // A null argument skips its half, leaving that widget, image and position from any earlier
    // call in place.
    if  ( ( second != null ) )
    {
      this.first  = second;
      firstImage  =
           Image.createImage( second.getWidth(  ),
                              second.getHeight(  ) );
      second.paintWidget(
          firstImage.getGraphics(  ) );

      firstX  = this.first.getAbsoluteX(  );
      firstY  = this.first.getAbsoluteY(  );
      this.first.suspend(  );
    }

    if  ( ( first != null ) )
    {
      this.second          = first;
      secondImage  =
           Image.createImage( first.getWidth(  ),
                              first.getHeight(  ) );
      first.paintWidget(
          secondImage.getGraphics(  ) );

      secondX  = this.second.getAbsoluteX(  );
      secondY  = this.second.getAbsoluteY(  );
      this.second.suspend(  );
    }
  }

  public final Widget  getStart()
  {
    return ( first );
  }

  public final Widget  getEnd()
  {
    return ( second );
  }
}
