package unnamed;

/**
 * Each property group has a "set" flag; while a flag is false and the style has a parent and is
 * inheritable, the getters for that group return the parent's value instead of the local field.
 */
public final class Style {
  /** CSS int-based padding values. */
  private int paddingTop;

  private int paddingRight;

  private int paddingBottom;

  private int paddingLeft;

  /** CSS int-based margin values. */
  private int marginTop;

  private int marginRight;

  private int marginBottom;

  private int marginLeft;

  /** Text alignment code, -1 when none is set. */
  private byte alpha;

  /** CSS generic border values. */
  private int borderWidth = 0;

  private int borderHeight = 0;

  private int borderSpacing = 0;

  private int borderColor = 0xffffff;

  private int borderStyle;

  private Alignment background;

  private ImageResource decoration;

  private TextRenderer font;

  /** Set where a max is inherited. */
  private int maxMargin = 0;

  private int maxPadding = 0;

  private boolean borderSet;

  private boolean borderWidthSet;

  private boolean borderColorSet;

  private boolean alphaSet;

  private boolean paddingSet;

  private boolean marginSet;

  private boolean decorationSet;

  private boolean backgroundSet;

  private boolean maxSet;

  private boolean fontSet;

  /** Indicates if this Style inherits properties from its parent Style */
  private boolean inheritable = true;

  private boolean hasAlpha;

  private  Style  parent = null;

  /**
   * Creates a new Style object.
   */
  public  Style() {
    reset();

    return;
  }

  /**
   * Creates a new Style object that inherits from the given parent.
   *
   * @param parent The parent style.
   */
  public  Style( Style parent) {
    // The parent is assigned after this() has run reset, so the default values written there are
    // not affected by it.
    this();

    if (this.parent == null) {
      this.parent = parent;
    }
  }

  /**
   * Method used to reset the styling to defaults.
   */
  private void  reset() {
    // The setters called below raise their own "set" flags, so every flag is cleared again at the
    // end; after a reset the style inherits everything while a parent is present and inheritable.
    borderSpacing           = 0;
    borderSet               = true;
    setBorderWidth( 0);
    setBorderColor( -1);
    borderStyle             = -1;
    borderColorSet          = true;
    // alphaSet is true here, so this call runs with the alpha value still held before the reset;
    // the second call after alpha becomes -1 works on the colors produced by this one.
    applyAlphaToColors();
    hasAlpha                = false;
    alpha                   = -1;
    alphaSet                = true;
    applyAlphaToColors();
    setPadding( 0);
    setMargin( 0);
    setDecoration( null);
    // The background is always rebuilt, so an Alignment handed out by getBackground before a reset
    // is no longer shared with this style.
    background              = new Alignment( 64 );
    borderSet               = false;
    borderWidthSet          = false;
    borderColorSet          = false;
    alphaSet                = false;
    paddingSet              = false;
    marginSet               = false;
    decorationSet           = false;
    backgroundSet           = false;
    maxSet                  = false;
    fontSet            = false;

    return;
  }

  /**
   * Retrieves the width of the inherited or set border.
   *
   * @return The value, in pixels, of the border width.
   */
  public final int  getBorderWidth() {
    // Width and height share the borderWidthSet flag, so a style that sets either one stops
    // inheriting both.
    if (!borderWidthSet && isInheritable()) {
      return (parent.getBorderWidth());
    }

    return (borderWidth);
  }
  
  public final int  getBorderHeight() {
    if (!borderWidthSet && isInheritable()) {
      return (parent.getBorderHeight());
    }

    return (borderHeight);
  }

  /**
   * Sets the width and height of the border to the same value. A positive
   * value updates the margin and padding.
   *
   * @param borderWidth The value, in pixels, the border should be set to.
   */
  public final void  setBorderWidth( int borderWidth) {
    this.borderHeight = borderWidth;
    this.borderWidth  = borderWidth;
    this.borderWidthSet    = true;

    // A zero or negative width leaves margin and padding as they were; a positive one replaces
    // them with the current maxima.
    if (borderWidth > 0) {
      updateFromDefaults();
    }
  }

  /**
   * Sets the width and height of a border. A positive value updates the
   * margin and padding.
   *
   * @param borderWidth The value, in pixels, the border width should be set to.
   * @param borderHeight The value, in pixels, the border height should be set to.
   */
  public final void  setBorderSize( int borderWidth,  int borderHeight) {
    this.borderWidth  = borderWidth;
    this.borderHeight = borderHeight;
    this.borderWidthSet    = true;

    if ((borderWidth > 0) || (borderHeight > 0)) {
      updateFromDefaults();
    }
  }

  /**
   * Sets the margin &amp; padding on all sides to their current maximum.
   */
  private void  updateFromDefaults() {
    // getMaxMargin and getMaxPadding may return the parent's maxima while this style's own margin
    // or padding flag is unset; setMargin and setPadding then raise those flags.
    setMargin( getMaxMargin());
    setPadding( getMaxPadding());
  }

  /**
   * Returns the border color.
   */
  public final int  getBorderColor() {
    if (!borderColorSet && isInheritable()) {
      return (parent.getBorderColor());
    }

    return (borderColor);
  }

  /**
   * Sets the border color and clears the border style color.
   */
  public final void  setBorderColor( int borderColor) {
    this.borderColor     = borderColor;
    // A border style color set earlier through setBorderStyle is dropped here, and the next line
    // also stops the style color from being inherited.
    borderStyle = -1;
    borderColorSet = true;
    applyAlphaToColors();
  }

  /**
   * Returns the border style color.
   */
  public final int  getBorderStyle() {
    // The border style shares borderColorSet with the border color, so both are inherited or both
    // are local.
    if (!borderColorSet && isInheritable()) {
      return (parent.getBorderStyle());
    }

    return (borderStyle);
  }

  /**
   * Sets the border color, the border style color and whether the border
   * has alpha.
   */
  public final void  setBorderStyle( int borderColor,  int borderStyle,
                                     boolean hasAlpha) {
    this.borderColor     = borderColor;
    this.borderStyle     = borderStyle;
    this.hasAlpha        = hasAlpha;
    borderColorSet = true;
    applyAlphaToColors();
  }

  /**
   * Returns if the border has alpha assosiated with it
   */
  public final boolean  isAlphaSet() {
    // Reports the flag passed to setBorderStyle; it is not related to alphaSet or the text
    // alignment.
    return (hasAlpha);
  }

  /**
   * Gets the alignment selection.
   *
   * @return The alignment code.
   */
  public final byte  getAlpha() {
    if (!alphaSet && isInheritable()) {
      return (parent.getAlpha());
    }

    return (alpha);
  }

  public final boolean hasTextAlignment()
  {
	  // Only a locally set code counts, never an inherited one; -1 and 255 both mean no alignment.
	  if ( alphaSet )
	  {
		  if ( ( alpha != -1 ) && (  alpha != 255 ) )
		  {
			  return true;
		  }
	  }
	  
	  return false;
  }
  
  /**
   * Gets the padding top, in pixels.
   *
   * @return The pixel count.
   */
  public final int  getPaddingTop() {
    if (!paddingSet && isInheritable()) {
      return (parent.getPaddingTop());
    }

    return (paddingTop);
  }

  /**
   * Sets the padding top.
   *
   * @param paddingTop The pixel count.
   */
  public final void  setPaddingTop( int paddingTop) {
    this.paddingTop = paddingTop;
    paddingSet      = true;
  }

  /**
   * Gets the padding right, in pixels.
   *
   * @return The pixel count.
   */
  public final int  getPaddingRight() {
    if (!paddingSet && isInheritable()) {
      return (parent.getPaddingRight());
    }

    return (paddingRight);
  }

  /**
   * Sets the padding right.
   *
   * @param paddingRight The pixel count.
   */
  public final void  setPaddingRight( int paddingRight) {
    this.paddingRight = paddingRight;
    paddingSet        = true;
  }

  /**
   * Gets the padding bottom, in pixels.
   *
   * @return The pixel count.
   */
  public final int  getPaddingBottom() {
    if (!paddingSet && isInheritable()) {
      return (parent.getPaddingBottom());
    }

    return (paddingBottom);
  }

  /**
   * Sets the padding bottom.
   *
   * @param paddingBottom The pixel count.
   */
  public final void  setPaddingBottom( int paddingBottom) {
    this.paddingBottom = paddingBottom;
    paddingSet         = true;
  }

  /**
   * Gets the padding left, in pixels.
   *
   * @return The pixel count.
   */
  public final int  getPaddingLeft() {
    if (!paddingSet && isInheritable()) {
      return (parent.getPaddingLeft());
    }

    return (paddingLeft);
  }

  /**
   * Sets the padding left.
   *
   * @param paddingLeft The pixel count.
   */
  public final void  setPaddingLeft( int paddingLeft) {
    this.paddingLeft = paddingLeft;
    paddingSet       = true;
  }

  /**
   * Sets the padding on all sides to the same value.
   *
   * @param paddingSize The pixel count.
   */
  public final void  setPadding( int paddingSize) {
    // Sets all four sides and the single padding flag, so none of the four sides is inherited
    // afterwards.
    paddingTop = paddingBottom = paddingLeft = paddingRight = paddingSize;
    paddingSet = true;
  }

  /**
   * Gets the margin top, in pixels.
   *
   * @return The pixel count.
   */
  public final int  getMarginTop() {
    if (!marginSet && isInheritable()) {
      return (parent.getMarginTop());
    }

    return (marginTop);
  }

  /**
   * Sets the margin top.
   *
   * @param marginTop The pixel count.
   */
  public final void  setMarginTop( int marginTop) {
    this.marginTop = marginTop;
    marginSet      = true;
  }

  /**
   * Gets the margin right, in pixels.
   *
   * @return The pixel count.
   */
  public final int  getMarginRight() {
    if (!marginSet && isInheritable()) {
      return (parent.getMarginRight());
    }

    return (marginRight);
  }

  /**
   * Sets the margin right.
   *
   * @param marginRight The pixel count.
   */
  public final void  setMarginRight( int marginRight) {
    this.marginRight = marginRight;
    marginSet        = true;
  }

  /**
   * Gets the margin bottom, in pixels.
   *
   * @return The pixel count.
   */
  public final int  getMarginBottom() {
    if (!marginSet && isInheritable()) {
      return (parent.getMarginBottom());
    }

    return (marginBottom);
  }

  /**
   * Sets the margin bottom.
   *
   * @param marginBottom The pixel count.
   */
  public final void  setMarginBottom( int marginBottom) {
    this.marginBottom = marginBottom;
    marginSet         = true;
  }

  /**
   * Gets the margin left, in pixels.
   *
   * @return The pixel count.
   */
  public final int  getMarginLeft() {
    if (!marginSet && isInheritable()) {
      return (parent.getMarginLeft());
    }

    return (marginLeft);
  }

  /**
   * Sets the margin left.
   *
   * @param marginLeft The pixel count.
   */
  public final void  setMarginLeft( int marginLeft) {
    this.marginLeft = marginLeft;
    marginSet       = true;
  }

  /**
   * Sets the margin on all sides to the same value.
   *
   * @param marginSize The pixel count.
   */
  public final void  setMargin( int marginSize) {
    marginTop = marginBottom = marginLeft = marginRight = marginSize;
    marginSet = true;
  }

  /**
   * Gets the font, creating a default one when none is set.
   */
  public final TextRenderer  getFont() {
    if (!fontSet && isInheritable()) {
      return (parent.getFont());
    }

    // The default SystemFont is created lazily and kept, so later calls return the same instance.
    if (font == null) {
      font = new SystemFont();
    }

    return (font);
  }

  /**
   * Sets the font
   */
  public final void  setFont( TextRenderer font) {
    this.font   = font;
    fontSet     = true;
  }

  /**
   * Indicates whether the margin is evenly set to the same value all around.
   *
   * @return True if the margin is set to the same value all around.
   */
  public final boolean  isMarginSet() {
    // Unlike the getters, this follows the parent whenever one exists, even when inheritance is
    // turned off.
    if (!marginSet && (parent != null)) {
      return (parent.isMarginSet());
    }

    return ((marginRight == marginBottom) && (marginBottom == marginLeft) &&
        (marginLeft == marginTop));
  }

  /**
   * Indicates the maximum within the margin, between all sides.
   *
   * @return The maximum margin.
   */
  public final int  getMaxMargin() {
    if (!marginSet && (parent != null)) {
      return (parent.getMaxMargin());
    }

    // Example: margins top 2, right 5, bottom 1, left 3 give 5.
    return (Math.max( Math.max( marginRight, marginTop ),
                      Math.max( marginBottom, marginLeft )));
  }

  /**
   * Indicates the maximum within the padding, between all sides.
   *
   * @return The maximum padding.
   */
  public final int  getMaxPadding() {
    if (!paddingSet && (parent != null)) {
      return (parent.getMaxPadding());
    }

    return (Math.max( Math.max( paddingRight, paddingTop ),
                      Math.max( paddingLeft, paddingBottom )));
  }

  /**
   * Sets the decoration of the style.
   */
  public final void  setDecoration( ImageResource decoration) {
    this.decoration   = decoration;
    decorationSet    = true;
  }

  /**
   * Sets if the style should inherit properties of its parents; turning it
   * off resets the style to defaults.
   */
  public final void  setAllowInheritance( boolean inheritable) {
    this.inheritable = inheritable;

    if (!this.inheritable) {
      // Turning inheritance off replaces every local value with the defaults; turning it back on
      // keeps whatever values are current at that point.
      reset();
    }

    return;
  }

  /**
   * Gets the decoration of the style.
   */
  public final ImageResource  getDecoration() {
    if (!decorationSet && isInheritable()) {
      return (parent.getDecoration());
    }

    return (decoration);
  }

  /**
   * Sets the background size.
   *
   * @param width
   * @param height
   */
  public final void  setBackgroundSize( int width,  int height) {
    // Changes the Alignment object held by this style in place, so anything still holding it from
    // getBackground sees the new size too.
    background.setAlignment( width, height);
    backgroundSet    = true;
  }

  /**
   * Gets the background
   */
  public final Alignment  getBackground() {
    if (!backgroundSet && isInheritable()) {
      return (parent.getBackground());
    }

    return (background);
  }

  /**
   * Sets the max margin, if this value is not explicity set, it will be
   * inherited from its parent
   */
  public final void  setMaxMargin( int maxMargin) {
    this.maxMargin = maxMargin;
    this.maxSet    = true;
  }

  /**
   * Sets the max padding, if this value is not explicity set, it will be
   * inherited from its parent
   */
  public final void  setMaxPadding( int maxPadding) {
    // Shares maxSet with setMaxMargin, so setting either one stops both max values from being
    // inherited.
    this.maxPadding = maxPadding;
    this.maxSet     = true;
  }

  /**
   * Gets the max margin value.
   */
  public final int  getMaxMarginValue() {
    if (!maxSet && isInheritable()) {
      return (parent.getMaxMarginValue());
    }

    return (maxMargin);
  }

  /**
   * Gets the max padding value.
   */
  public final int  getMaxPaddingValue() {
    if (!maxSet && isInheritable()) {
      return (parent.getMaxPaddingValue());
    }

    return (maxPadding);
  }

  /**
   * Accessor for the decoration of this style or its parent.
   *
   * @return True if a decoration has been set here or in the parent.
   */
  public final boolean  hasDecoration() {
    // This checks the local value rather than decorationSet, so a decoration explicitly set to
    // null still falls back to the parent.
    if (( decoration != null) ) {
      return ( true);
    } else if (isInheritable()) {
      // return the parent's border
      return ( parent.hasDecoration());
    } else {
      return ( false);
    }
  }

  /**
   * Indicates if a border is visible
   */
  public final boolean  hasDecorationVisible() {
    if (!decorationSet && isInheritable()) {
      return (parent.hasDecorationVisible());
    }

    return (( decoration != null) ?  decoration.hasBorders() : false);
  }

  /**
   * Indicates if the padding differs between sides.
   */
  public final boolean  hasPaddingChanged() {
    // The getters return local values here because paddingSet is true; example: top 2, right 2,
    // bottom 3, left 2 returns true.
    if (paddingSet) {
      return ( ( getPaddingTop() != getPaddingRight()) ||
               ( getPaddingLeft() != getPaddingBottom()) ||
               ( getPaddingTop() != getPaddingLeft()));
    }

    if (parent != null) {
      return ( parent.hasPaddingChanged());
    }

    return (false);
  }

  /**
   * Accessor to set the Parent Style, ignored when null.
   */
  public final void  setParent( Style parent) {
    // A null argument is ignored, so this method cannot detach a style from its parent.
    if (parent != null) {
      this.parent = parent;
    }
  }

  /**
   * Accessor to get the Parent Style
   */
  public final Style  getParent() {
    return (parent);
  }

  /**
   * Gets the state if this element can accept parent style parameters.
   */
  private boolean  isInheritable() {
    if ((parent != null) && inheritable) {
      return (true);
    }

    return (false);
  }

  /**
   * Accessor to indicate if a border has been defined or inherited.
   *
   * @return True if a border has been defined or inherited.
   */
  public final boolean  hasBorder() {
    // This follows the parent whenever one exists and the width is unset, even when inheritance is
    // turned off.
    if ((parent != null) && !borderWidthSet) {
      return ( parent.hasBorder());
    } else if ((borderHeight > 0) || (borderWidth > 0)) // non default border
     {
      return ( true);
    } else {
      return ( false);
    }
  }

  /**
   * Puts the alpha value into the border colors that are set.
   */
  private void  applyAlphaToColors() {
    if (!alphaSet) {
      return;
    }

    // The color components are rebuilt and alpha is placed in the top byte; colors equal to
    // 0xffffffff are left unchanged.
    int  r,
         g,
         b;
    //apply alpha to the border color value
    if (borderColor != 0xffffffff) {
      r              = (borderColor >> 16) & 0xff;
      g              = (borderColor & 0xff0000) >> 8;
      b              = (borderColor & 0xff0000);
      borderColor    = (alpha << 24) + (r << 16) + (g << 8) + b;
    }

    //apply alpha to the border style color value
    if (borderStyle != 0xffffffff) {
      r               = (borderStyle >> 16) & 0xff;
      g               = (borderStyle & 0xff0000) >> 8;
      b               = (borderStyle & 0xff0000);
      borderStyle     = (alpha << 24) + (r << 16) + (g << 8) + b;
    }
  }

  /**
   * Creates a copy of this style. The copy's parent is this style's parent,
   * or this style when it has none.
   */
  public final Style  copy() {
    Style  style    = new Style();

    // A style with no parent becomes the parent of its copy, so unset properties of the copy
    // resolve through the original.
    if (parent == null) {
        style.parent = this;   
    }
    else  { 
       style.parent = parent;
    }
    
    style.borderHeight  = borderHeight;
    style.borderWidth      = borderWidth;
    style.borderColor      = borderColor;
    style.maxPadding       = maxPadding;
    style.decoration        = decoration;
    // Only the background is duplicated; decoration and font objects stay shared between the
    // original and the copy.
    style.background       = background.copy();
    style.alpha            = alpha;
    style.maxMargin        = maxMargin;
    style.borderStyle      = borderStyle;
    style.paddingLeft      = paddingLeft;
    style.paddingBottom    = paddingBottom;
    style.paddingRight     = paddingRight;
    style.paddingTop       = paddingTop;

    style.marginLeft      = marginLeft;
    style.marginBottom    = marginBottom;
    style.marginRight     = marginRight;
    style.marginTop       = marginTop;
    style.borderSet = borderSet;
    style.borderWidthSet           = borderWidthSet;
    style.borderColorSet           = borderColorSet;
    style.alphaSet       = alphaSet;
    style.paddingSet     = paddingSet;
    style.marginSet      = marginSet;
    style.decorationSet  = decorationSet;
    style.backgroundSet  = backgroundSet;
    style.maxSet         = maxSet;
    style.fontSet   = fontSet;
    style.hasAlpha       = hasAlpha;
    style.inheritable    = inheritable;
    style.font      = font;
    style.borderSpacing  = borderSpacing;
    return ( style);
  }
}
