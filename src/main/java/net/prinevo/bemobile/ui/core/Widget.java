/*
 * Abstract base for widgets drawn with MIDP Graphics. Widgets form a tree through parent, sibling
 * and first/last child links, and each position is relative to its parent. A change to position,
 * size or children calls updateState, which clears laidOut on the widget and its laid-out
 * ancestors; renderAt then calls layout lazily, translates and clips to the widget, and paints
 * itself before its children. Child walks go through the matching helpers, so match text and match
 * mode settings hide children from painting, searching and availability checks. Named events go
 * through an ItemTable dispatcher, and queued Event objects wait until processEvents drains them.
 */
package net.prinevo.bemobile.ui.core;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

import unnamed.Alignment;
import unnamed.Callback;
import unnamed.CallbackListener;
import unnamed.Event;
import unnamed.EventAction;
import unnamed.EventDispatcher;
import unnamed.EventQueue;
import unnamed.ImageResource;
import unnamed.ItemTable;
import unnamed.Layout;
import unnamed.StringUtil;
import unnamed.Style;
import unnamed.StyleRegistry;
import unnamed.StyledItem;
import unnamed.TreeNode;

/**
 * Subclasses supply doLayout and copy. Type 10 is the code this widget registers for on its style
 * in setStyle, and processEvents turns a queued type 10 event into a relayout.
 */
public abstract class Widget extends EventDispatcher implements CallbackListener, Callback {

  /**
   * Protected so subclasses can read it directly; setFocused writes it and fires onFocus or
   * offFocus.
   */
  protected boolean focused;
  /**
   * Set by handleKey and setPressed; cleared by setFocused, handleKeyUp and hide. isPressed
   * reports it only while the widget is also focused and enabled.
   */
  private boolean pressed  = false;
  private boolean enabled;
  private boolean visible;
  private boolean focusable;
  private boolean selectable = false;
  private boolean selected = false;
  /**
   * Filled by handle and drained by processEvents; nothing else reads it.
   */
  private EventQueue events;
  /**
   * When false, the next renderAt, paintWidget or show call runs layout. updateState only
   * propagates while this is true, so invalidation stops at an ancestor that is already invalid.
   */
  private boolean laidOut = false;
  /**
   * Holds the flags of the last updateState call since the previous layout, which resets it to 0.
   * Codes in this class: 0 parent, 1 x, 2 y, 3 position, 4 width, 5 height, 6 bounds, 8 children,
   * 9 queued event.
   */
  protected int pendingState = 0;
  /**
   * renderAt returns at once while this is set; paintWidget does not check it.
   */
  private boolean suspended = false; // suspend rendering
  /**
   * Receives every non-TreeNode value passed to setValue; a TreeNode goes to setDataSource
   * instead.
   */
  private Object value;

  // data binding attributes

  // reference to the TreeNode of this widget
  protected TreeNode dataSource = null;

  // index of the data in this widget
  protected String dataField = null;
  /**
   * Stored and returned only; nothing in this class reads it.
   */
  protected String filter = null;

  /**
   * Built with this widget in both constructor arguments; fireEvent, onSuccess and all handler
   * registration delegate to it.
   */
  protected ItemTable dispatcher;
  /**
   * Pre-incremented, so generateName yields name1, name2 and so on.
   */
  private int nameCounter = 0;

  // position is relative to the parent widget
  private int x;
  /**
   * Relative to the parent, like x; getAbsoluteY adds the ancestors' offsets.
   */
  private int y;
  /**
   * -1 means unset. renderAt treats a width or height of zero or less as unbounded: no culling
   * test and no clipRect.
   */
  protected int width = -1;
  protected int height = -1;

  protected StyledItem style;

  /**
   * -1 means a fixed size. Otherwise a fraction such as 0.5, applied to the parent's inner width
   * (or the screen width without a parent) at each layout and when the widget is inserted as a
   * child.
   */
  protected float percentWidth = -1;
  protected float percentHeight = -1;
  /**
   * Stored and returned only, through setDataName and getDataName.
   */
  private String dataName = null;

  // relative tree related members
  private Widget parent;
  /**
   * Siblings form a doubly linked list whose ends are the parent's firstChild and lastChild.
   */
  private Widget previousSibling;
  private Widget nextSibling;
  protected Widget firstChild;
  private Widget lastChild;
  /**
   * matchText and matchMode filter the children that matches accepts. setMatchTextLayout copies
   * them into every descendant, so a sibling walk sees the same filter as its parent.
   */
  private String matchText = null;
  private int matchMode = 0;
  /**
   * Kept by onChildAdded and onChildRemoved rather than by walking the list, so it counts every
   * child whatever the match filter.
   */
  private int childCount = 0;
  /**
   * This field and the three that follow cache the fill pixels used by drawStyle's drawRGB path,
   * with the size and colour they were built for.
   */
  private transient int[] pixelBuffer;
  /**
   * True until the first buffered fill; drawStyle clears it after its first pass.
   */
  private boolean bufferNew = true;
  private transient int bufferWidth;
  private transient int bufferHeight;
  private transient int bufferColor;

  /**
   * getTypeName is called from this constructor, so a subclass override runs before the subclass
   * fields are initialised and must not depend on them.
   */
  public Widget(String name) {
    super(name);
    events = new EventQueue();

    dispatcher = new ItemTable(this, this);

    // Style choice: a registry style named after getTypeName, else the registry's "defaultStyle",
    // else a new StyledItem named after the widget plus "Style".
    if (StyleRegistry.INSTANCE.hasStyle(getTypeName())) {
      setStyle(StyleRegistry.INSTANCE.getStyle(getTypeName()));
    } else if (StyleRegistry.INSTANCE.hasStyle("defaultStyle")) {
      setStyle(StyleRegistry.INSTANCE.getStyle("defaultStyle"));
    } else {
      setStyle(new StyledItem(getName() + "Style"));
    }

    // New widgets start visible, enabled and focusable; selectable, selected and pressed start
    // false.
    visible = true;
    enabled = true;
    focusable = true;
  }

  /**
   * Returns true for each recognised key even when its value is rejected, and false for an unknown
   * key so the caller can handle it. Keys are case-sensitive except "visible". Example: with x at
   * 10, moveX "5" sets x to 15; with width 100, expandWidth "20" calls setWidth(120).
   */
  public boolean applyAttribute(String key, String value) {
    if (key.equals("x")) {
      int x = StringUtil.parseIntOrNegative(value);
      // x and y are applied only when the parsed result is zero or more; otherwise the key is
      // still reported as handled.
      if (x >= 0) {
        this.setX(x);
      }
      return true;
    } else if (key.equals("y")) {
      int y = StringUtil.parseIntOrNegative(value);
      if (y >= 0) {
        this.setY(y);
      }
      return true;
    } else if (key.equals("width")) {
      this.setWidth(value);

      return true;
    } else if (key.equals("height")) {
      this.setHeight(value);

      return true;
    } else if (key.equals("enabled")) {
      this.enabled = StringUtil.isTrue(value);

      return true;
    } else if (key.equals("focusable")) {
      this.focusable = StringUtil.isTrue(value);

      return true;
    } else if (key.equalsIgnoreCase("visible")) {
      this.setVisible(StringUtil.isTrue(value));

      return true;
    } else if (key.equals("value")) {
      this.setValue(value);

      return true;
    } else if (key.equals("moveX")) {
      this.setX(this.x + StringUtil.parseIntOrNegative(value));

      return true;
    } else if (key.equals("moveY")) {
      this.setY(this.y + StringUtil.parseIntOrNegative(value));

      return true;
    } else if (key.equals("expandWidth")) {
      this.setWidth(this.getWidth() + StringUtil.parseIntOrNegative(value));

      return true;
    } else if (key.equals("expandHeight")) {
      this.setHeight(this.getHeight() + StringUtil.parseIntOrNegative(value));

      return true;
    } else if (key.equals("style")) {
      // An unknown style name leaves the current style in place.
      StyledItem style = StyleRegistry.INSTANCE.getStyle(value);

      if (style != null) {
        this.setStyle(style);
      }

      return true;
    } else if (key.equals("selectable")) {
      this.selectable = StringUtil.isTrue(value);

      return true;
    } else if (key.equals("selected")) {
      this.setSelected(StringUtil.isTrue(value));

      return true;
    } else if (key.equals("dataField")) {
      setDataField(value);

      return true;
    } else if (key.equals("filter")) {
      setFilter(value);

      return true;
    } else {
      return false;
    }
  }

  /**
   * With a widget named "list", the first call returns "list1" and the second "list2".
   */
  protected final String generateName() {
    return getName() + ++nameCounter;
  }

  public final boolean isSelectable() {
    return selectable;
  }

  public final void setSelectable(boolean selectable) {
    this.selectable = selectable;
  }

  /**
   * True only when the widget is both selectable and selected. getRenderStyle uses it to pick the
   * "selected" substyle, and match mode 4 returns its result.
   */
  public boolean isActive() {
    if (selectable && selected) {
      return true;
    } else {
      return false;
    }
  }

  public void setSelected(boolean selected) {
    this.selected = selected;
  }

  public final void suspend() {
    suspended = true;
  }

  public final void resume() {
    suspended = false;
  }

  /**
   * A widget that has not been laid out returns at once, so a change made before the first layout
   * does not reach its parent. Example: after a full layout, setX on a grandchild clears laidOut
   * on it, its parent and the root, each with pendingState 1, and the next render of the root
   * relays them out.
   */
  public void updateState(int flags) {
    if(!laidOut) {
      return;
    }

    pendingState = flags;

    laidOut = false;

    if (this.parent != null) {
      this.parent.updateState(flags);
    }
  }

  public final boolean isLaidOut() {
    return laidOut;
  }

  public final void setLaidOut(boolean laid) {
    laidOut = laid;
  }

  /**
   * Percent sizes are resolved first, height then width, so doLayout sees the final size. Their
   * setWidth or setHeight calls do not propagate when laidOut is already false; afterwards laidOut
   * becomes true and pendingState returns to 0.
   */
  public final void layout() {
    if(percentHeight != -1) {
      applyPercentHeight();
    }

    if (percentWidth != -1) {
      applyPercentWidth();
    }

    doLayout();

    laidOut = true;
    pendingState = 0;
  }

  /**
   * Subclasses place and size their children here; layout calls it and then marks the widget as
   * laid out.
   */
  protected abstract void doLayout();

  /**
   * Drains the whole queue in one pass. Each type 10 event calls updateState(9), which has an
   * effect only while the widget is laid out.
   */
  public void processEvents() {
    while (events.hasItems()) {
      Event handler = events.poll();

      // Events of type 10 trigger a relayout with reason 9. Other events are taken off the
      // queue and dropped.
      if (handler.type == 10) {
        updateState(9);
      }
    }
  }

  /**
   * A widget counts as visible only when its own flag and every ancestor's flag are true.
   */
  public final boolean isVisible() {
    if (visible && parent != null) {
      return parent.isVisible();
    } else {
      return visible;
    }
  }

  /**
   * Fires onShow or onHide on every call, even when the flag does not change.
   */
  public final void setVisible(boolean visible) {
    this.visible = visible;

    if (this.visible) {
      fireEvent("onShow");
    } else {
      fireEvent("onHide");
    }
  }

  /**
   * Always clears pressed. onFocus fires only when the widget is being focused and is visible; any
   * other call, including focusing a hidden widget, fires offFocus.
   */
  public void setFocused(boolean focused, boolean focusedByPointer) {
    this.focused = focused;
    pressed = false;

    if (this.focused && isVisible()) {
      fireEvent("onFocus");
    } else {
      fireEvent("offFocus");
    }
  }

  public final boolean isFocused() {
    return focused;
  }

  public final void setFocusable(boolean focusable) {
    this.focusable = focusable;
  }

  /**
   * A widget can take focus when it is visible, focusable and enabled, or when any matching child
   * can.
   */
  public final boolean isAvailable() {
    if(isVisible() == false) { return false; }

    if (focusable && enabled) {
      return true;
    } else {
      return hasAvailableChild();
    }
  }

  /**
   * Checks only the children the match filter accepts; the recursion runs through each child's
   * isAvailable.
   */
  protected final boolean hasAvailableChild() {
    Widget child = getFirstMatchingChild();

    while (child != null) {
      if (child.isAvailable() && child.enabled && child.isVisible()) {
        return true;
      }

      child = child.getNextMatchingSibling();
    }

    return false;
  }

  public final boolean isPressed() {
    if (focused && enabled && pressed) {
      return true;
    } else {
      return false;
    }
  }

  public final void setPressed(boolean pressed) {
    this.pressed = pressed;
  }

  public final void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public final boolean isEnabled() {
    return enabled;
  }

  /**
   * A call with the current coordinates does nothing; otherwise a single updateState(3) covers
   * both axes.
   */
  public final void setPosition(int x, int y) {
    if (this.x == x && this.y == y) {
      return;
    }

    this.x = x;
    this.y = y;

    updateState(3);
  }

  /**
   * Writes the fields directly, so one updateState(6) covers all four values. A percent size stays
   * set and is reapplied at the next layout.
   */
  public final void setBounds(int x, int y, int width, int height) {
    if (this.x == x && this.y == y && this.width == width && this.height == height) {
      return;
    }

    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;

    updateState(6);
  }

  /**
   * Does nothing when x is unchanged; otherwise it invalidates with flag 1.
   */
  public final void setX(int x) {
    if(this.x == x) { return; }

    this.x = x;
    updateState(1);
  }

  public final int getX() {
    return x;
  }

  /**
   * Adds x up the parent chain: a child at x 5 inside a parent at x 10 under a root at x 0 returns
   * 15.
   */
  public final int getAbsoluteX() {
    if (this.parent == null) {
      return x;
    } else {
      return this.parent.getAbsoluteX() + x;
    }
  }

  /**
   * Overridable; the base version returns the relative x.
   */
  public int getOffsetX() {
    return x;
  }

  public final void setY(int y) {
    this.y = y;

    updateState(2);
  }

  public final int getY() {
    return y;
  }

  public final int getAbsoluteY() {
    if (this.parent == null) {
      return y;
    } else {
      return this.parent.getAbsoluteY() + y;
    }
  }

  public int getOffsetY() {
    return y;
  }

  /**
   * Accepts a plain size, a percent accepted by Layout.parseFloatSafe, "N pi" (N hundredths of the
   * parent's inner width, or of the screen width without a parent), or "N px". Any other text, or
   * an unparsable number, leaves the width unchanged.
   */
  public final void setWidth(String width) {
    // Layout.parseIntSafe returns -1 for text that is not a plain integer, and only then are the
    // suffixed forms tried.
    int w = Layout.parseIntSafe(width);

    if (w == -1) {
      percentWidth = Layout.parseFloatSafe(width);

      if (percentWidth != -1) {
        applyPercentWidth();
        return;
      } else {
        if (width.indexOf("pi") != -1) {
          String pi = StringUtil.replaceAll(width, "pi", "").trim();
          int hundredths = Layout.parseIntSafe(pi);

          if (hundredths == -1) {
            return;
          }

          // Example: "25 pi" gives 25 hundredths, so percentWidth becomes 0.25, and a parent inner
          // width of 200 gives 50.
          percentWidth = hundredths / 100f;

          applyPercentWidth();
          return;
        } else if (width.indexOf("px") != -1) {
          String px = StringUtil.replaceAll(width, "px", "").trim();
          int pixels = Layout.parseIntSafe(px);

          if (pixels == -1) {
            return;
          }

          // Example: "120px" gives 120, which falls through to setWidth(120); percentWidth was
          // just set to -1, so the size stays fixed.
          w = pixels;
        } else {
          return;
        }
      }
    }

    this.setWidth(w);
  }

  /**
   * Truncates through the int cast: 0.33 of 100 gives 33. The screen size comes from
   * UIManager.instance when there is no parent.
   */
  private void applyPercentWidth() {
    if (percentWidth == -1) {
      return;
    }

    if (parent != null) {
      getWidth();
      this.setWidth((int) (this.percentWidth * parent.getInnerWidth()));
    } else {
      UIManager ui = UIManager.instance;
      this.setWidth((int) (this.percentWidth * ui.getWidth()));
    }
  }

  /**
   * Does nothing when width is unchanged; otherwise it invalidates with flag 4.
   */
  public final void setWidth(int width) {
    if (this.width == width) { return; }

    this.width = width;

    updateState(4);
  }

  public int getWidth() {
    return width;
  }

  /**
   * Subtracts the base style's left and right padding plus two margin values from the current
   * render style. The render style follows pressed, selected and focus state, so the result can
   * change with focus. Example: width 100, padding 2 and 2, margins 1 and 1 gives 94.
   */
  public final int getInnerWidth() {
    StyledItem style = this.style;
    Style s = this.getRenderStyle();

    return this.getWidth() - (
        style.getPaddingLeft() +
        style.getPaddingRight() +
        s.getMarginBottom() +
        s.getMarginLeft());
  }

  /**
   * Overridable; the base version returns the plain width.
   */
  public int getContentWidth() {
    return getWidth();
  }

  /**
   * Accepts the same forms as setWidth(String) and resolves percent forms against the parent's
   * inner height or the screen height.
   */
  public final void setHeight(String height) {
    int h = Layout.parseIntSafe(height);

    if (h == -1) {
      percentHeight = Layout.parseFloatSafe(height);

      if (percentHeight != -1) {
        applyPercentHeight();
        return;
      } else {
        if (height.indexOf("pi") != -1) {
          String pi = StringUtil.replaceAll(height, "pi", "").trim();
          int hundredths = Layout.parseIntSafe(pi);

          if (hundredths == -1) {
            return;
          }

          percentHeight = hundredths / 100f;

          applyPercentHeight();
          return;
        } else if (height.indexOf("px") != -1) {
          String px = StringUtil.replaceAll(height, "px", "").trim();
          int pixels = Layout.parseIntSafe(px);

          if (pixels == -1) {
            return;
          }

          h = pixels;
        } else {
          return;
        }
      }
    }

    this.setHeight(h);
  }

  /**
   * Same as applyPercentWidth, using inner height. Example: 0.5 of 300 gives 150.
   */
  private void applyPercentHeight() {
    if (percentHeight == -1) {
      return;
    }

    if (parent != null) {
      getHeight();
      this.setHeight((int) (this.percentHeight * parent.getInnerHeight()));
    } else {
      UIManager ui = UIManager.instance;
      this.setHeight((int) (this.percentHeight * ui.getHeight()));
    }
  }

  /**
   * Does nothing when height is unchanged; otherwise it invalidates with flag 5.
   */
  public final void setHeight(int height) {
    if(this.height == height) { return; }

    this.height = height;

    updateState(5);
  }

  public int getHeight() {
    return height;
  }

  /**
   * Overridable, unlike getInnerWidth; it subtracts top and bottom padding and two margin values
   * from the render style.
   */
  public int getInnerHeight() {
    StyledItem style = this.style;
    Style s = this.getRenderStyle();

    return this.getHeight() - (
        style.getPaddingTop() +
        style.getPaddingBottom() +
        s.getMarginTop() +
        s.getMarginRight()
        );
  }

  public int getContentHeight() {
    return getHeight();
  }

  /**
   * Two separate setters, so up to two updateState calls run (flags 4 then 5).
   */
  public final void setSize(int width, int height) {
    setWidth(width);
    setHeight(height);
  }

  public final String getDataName() {
    return dataName;
  }

  public final void setDataName(String name) {
    this.dataName = name;
  }

  /**
   * Counts every linked child, including those the match filter hides.
   */
  public final int getChildCount() {
    return childCount;
  }

  /**
   * A null argument is ignored. Otherwise the type 10 listener moves from the old style to the new
   * one, so only the current style notifies this widget.
   */
  public void setStyle(StyledItem item) {
    if (item == null) { return; }

    if (style != null) {
      style.removeListener(10, this);
    }

    style = item;

    if (style != null) {
      style.addListener(10, this);
    }
  }

  public final StyledItem getStyle() {
    return style;
  }

  /**
   * Priority order: the "keyDown" substyle while pressed, the "selected" substyle when active and
   * not focused, then the focused style, then the normal style. Example: a focused, selectable and
   * selected widget gets the focused style, because the selected branch requires no focus.
   */
  public Style getRenderStyle() {
    StyledItem styled = this.style;

    if (styled == null) { return null; }
    if (isPressed() && styled.hasStyle("keyDown")) {
      return styled.getStyle("keyDown");
    } else if (isActive() && styled.hasStyle("selected") && !focused) {
      return styled.getStyle("selected");
    } else if (focused) {
      return styled.getFocusedStyle();
    } else {
      return styled.getNormalStyle();
    }
  }

  /**
   * Passes origin 0,0, and renderAt then adds this widget's own x and y. Because paintChildren
   * calls render inside the parent's translation, the offsets of nested children add up.
   */
  public final void render(Graphics g) {
    renderAt(g, 0, 0, 0);
  }

  public void renderAt(Graphics g, int x, int y, int parentWidth) {
    if (visible == false || suspended) { return; }
    if (laidOut == false) { layout(); }

    // safety check for this widget's paint method
    x += this.x;
    y += this.y;
    // The clip is saved here and restored at the end, because clipRect can only shrink the clip
    // and siblings painted later would otherwise inherit this widget's clip.
    int clipWidth = g.getClipWidth();
    int clipHeight = g.getClipHeight();
    int clipX = g.getClipX();
    int clipY = g.getClipY();

    // Culls only widgets with a known size whose rectangle lies fully outside the clip. Example:
    // clip x from 0 to 240 and a widget at x 250 with width 20 gives 240 <= 250, so it returns. A
    // widget whose width or height is zero or less is never culled.
    if ((width <= 0 || height <= 0) == false && (
        clipX + clipWidth <= x ||
        clipX >= x + width ||
        clipY + clipHeight <= y ||
        clipY >= y + height)) {
      // stop if this widget isn't in the clipArea
      return;
    }

    // After the translation paintSelf draws at 0,0 and children use their relative positions.
    g.translate(x, y);

    if (width > 0 && height > 0) {
      g.clipRect(0, 0, width, height);
    }

    paintSelf(g);
    paintChildren(g);

    // Undoing the translation and restoring the saved clip leaves the Graphics as the caller
    // passed it in.
    g.translate(-(x), -(y));
    g.setClip(clipX, clipY, clipWidth, clipHeight);
  }

  /**
   * Paints at the current translation with no offset, clipping, visibility or suspend checks, and
   * lays out first when needed.
   */
  public void paintWidget(Graphics g) {
    if (laidOut == false) { layout(); }
    paintSelf(g);
    paintChildren(g);
  }

  public void paintSelf(Graphics g) {
    // the x and y are always 0 for paintSelf because renderAt
    // translates and clips for me
    drawBorder(g, getRenderStyle(), 0, 0, getWidth(), getHeight());
    drawStyle(g, getRenderStyle(), 0, 0, getWidth(), getHeight());
  }

  /**
   * Only children the match filter accepts are drawn, in list order, so later children cover
   * earlier ones.
   */
  protected void paintChildren(Graphics g) {
    Widget child = getFirstMatchingChild();

    while (child != null) {
      child.render(g);

      child = child.getNextMatchingSibling();
    }
  }

  /**
   * Only key code -5 is handled: it toggles selected when selectable, sets pressed, and returns
   * the result of dispatching onClick. Every other key returns false so the caller can pass it on.
   */
  public boolean handleKey(int gameAction, int keyCode) {
    // fire key
    if(keyCode == -5) {
      if (this.selectable) {
        this.selected = !this.selected;
      }

      this.pressed = true;

      return fireEvent("onClick");
    }

    return false;
  }

  /**
   * Always clears pressed and returns false, so the release is never reported as consumed.
   */
  public boolean handleKeyUp(int gameAction, int keyCode) {
    this.pressed = false;

    return false;
  }

  /**
   * Key used by the constructor to look up a registry style; subclasses override it to get their
   * own default style.
   */
  public String getTypeName() {
    return "baseWidget";
  }

  /******************************
   *  Relative tree structure   
   ******************************/

  public int getDefaultValue() { return 0; }

  public final Widget getParent() {
    return parent;
  }

  /**
   * The updateState(0) call has an effect only if this widget was laid out. insertChild calls this
   * after linking the child in.
   */
  public void setParent(Widget parent) {
    this.parent = parent;

    updateState(0);
  }

  /**
   * Copies the match settings to every descendant, then relays this widget out.
   */
  public final void setMatchMode(int mode) {
    this.matchMode = 1;
    this.setMatchTextLayout();
    this.layout();
  }

  /**
   * setMatchTextLayout lays out each descendant after its own children, and this widget is laid
   * out last.
   */
  public final void setMatchText(String matchText) {
    this.matchText = matchText;
    this.setMatchTextLayout();
    this.layout();
  }

  private void setMatchTextLayout() {
    Widget child = this.firstChild;

    while (child != null) {
      child.matchMode = matchMode;
      child.matchText = matchText;
      child.setMatchTextLayout();
      child.layout();

      child = child.nextSibling;
    }
  }

  /**
   * Mode 0 or no match text accepts every candidate. Modes 1, 2 and 3 compare the candidate's
   * String value, lower-cased, by prefix, equality or containment; a null or non-String value
   * never matches. Example: text "ab" in mode 1 accepts the value "Abc". Mode 4 returns
   * isActive().
   */
  private boolean matches(Widget candidate) {
    if (candidate == null) {
      return false;
    }

    if (matchMode == 0 || matchText == null) { return true; }

    if (matchMode == 3 || matchMode == 2 ||
        matchMode == 1) {
      String text;
      String lowerMatch = matchText.toLowerCase();

      if (candidate.getValue() == null || candidate.getValue() instanceof String == false) {
        return false;
      }

      text = (String) candidate.getValue();

      switch (matchMode) {
        case 1:
          if (text.toLowerCase().startsWith(lowerMatch)) {
            return true;
          } else {
            return false;
          }

        case 2:
          if (text.toLowerCase().equals(lowerMatch)) {
            return true;
          } else {
            return false;
          }

        case 3:
          if (text.toLowerCase().indexOf(lowerMatch) != -1) {
            return true;
          } else {
            return false;
          }
      }
    }
    else if (matchMode == 4) {
      if (isActive()) {
        return true;
      }

      return false;
    }

    return false;
  }

  /**
   * Walks previous links until a sibling passes matches, using this widget's own filter settings.
   */
  public final Widget getPrevMatchingSibling() {
    Widget self = this;

    if (self.previousSibling == null) {
      return null;
    }

    if (matches(self.previousSibling)) {
      return self.previousSibling;
    } else {
      if (self.previousSibling.previousSibling != null) {
        self = self.previousSibling;

        while (self != null) {
          if (matches(self)) {
            return self;
          } else {
            self = self.previousSibling;
          }
        }
      }
    }

    return null;
  }

  /**
   * Walks next links until a sibling passes this widget's filter, or returns null at the end.
   */
  public final Widget getNextMatchingSibling() {
    Widget self = this;

    if (self.nextSibling == null) {
      return null;
    }

    if (matches(self.nextSibling)) {
      return self.nextSibling;
    } else {
      self = self.nextSibling;

      while (self != null) {
        if (matches(self)) {
          return self;
        } else {
          self = self.nextSibling;
        }
      }
    }

    return null;
  }

  /**
   * Tests the first child with this widget's filter and the rest with the first child's;
   * setMatchTextLayout keeps these the same.
   */
  public final Widget getFirstMatchingChild() {
    if (this.firstChild == null) {
      return null;
    }

    if (matches(this.firstChild)) {
      return this.firstChild;
    } else {
      return this.firstChild.getNextMatchingSibling();
    }
  }

  /**
   * Counts only children the filter accepts, so a widget whose children are all filtered out
   * reports none.
   */
  public boolean hasChildren() {
    if (this.getFirstMatchingChild() != null) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Tests the last child with this widget's filter and then walks backwards with the last child's
   * filter.
   */
  public final Widget getLastMatchingChild() {
    if (this.lastChild == null) {
      return null;
    }

    if (matches(this.lastChild)) {
      return this.lastChild;
    } else {
      if (this.lastChild.getPrevMatchingSibling() != null) {
        return this.lastChild.getPrevMatchingSibling();
      }
    }

    return null;
  }

  /**
   * Appends after the last child and returns this widget, not the child, so calls can be chained.
   */
  public Widget addChild(Widget child) {
    return insertChild(child, lastChild, true);
  }

  /**
   * If the sibling belongs to another parent, the tree is left unchanged. after == true links the
   * child after the sibling, and false links it ahead of it.
   */
  public Widget insertChild(Widget child, Widget sibling, boolean after) {
    if (sibling != null && sibling.parent != this) {
      return this;
    }

    // A child with a different parent is detached before it is linked in here, so detaching
    // rewrites only the old parent's links; setParent then records this widget as the parent.
    if (child.parent != null && child.parent != this) {
      child.detach();
    }

    // With an empty list the child becomes both first and last, and the sibling and after
    // arguments are ignored.
    if (this.lastChild == null) {
      this.firstChild = child;
      this.lastChild = child;
    } else {
      // no sibling given: append after the last child
      if (sibling == null) {
        sibling = this.lastChild;
        after = true;
      }

      if (after) {
        // link the child in behind the sibling
        Widget nextNext = sibling.nextSibling;

        sibling.nextSibling = child;
        child.previousSibling = sibling;
        child.nextSibling = nextNext;

        if (nextNext != null) {
          nextNext.previousSibling = child;
        } else {
          this.lastChild = child;
        }
      } else {
        // link the child in ahead of the sibling
        Widget prevPrev = sibling.previousSibling;

        sibling.previousSibling = child;
        child.previousSibling = prevPrev;
        child.nextSibling = sibling;

        if (prevPrev != null) {
          prevPrev.nextSibling = child;
        } else {
          this.firstChild = child;
        }
      }
    }

    // Order matters: setParent runs after linking, onChildAdded then counts the child and
    // invalidates, and percent sizes are resolved last so they use this parent's inner size.
    // Example: a child at 0.5 in a parent with inner width 200 gets width 100.
    child.setParent(this);

    this.onChildAdded(child);

    if (child.percentWidth != -1) {
      child.applyPercentWidth();
    }

    if (child.percentHeight != -1) {
      child.applyPercentHeight();
    }

    return this;
  }

  /**
   * Clears the parent's first or last reference when they point here, splices the neighbours
   * together, and clears this widget's own links. parent is nulled before onChildRemoved so the
   * old parent sees a fully detached child. The method then requests garbage collection.
   */
  public final void detach() {
    if (this.parent == null) {
      return;
    }

    if (this.parent.firstChild == this) {
      this.parent.firstChild = this.nextSibling;
    }

    if (this.parent.lastChild == this) {
      this.parent.lastChild = this.previousSibling;
    }

    if (this.previousSibling != null) {
      this.previousSibling.nextSibling = this.nextSibling;
    }

    if (this.nextSibling != null) {
      this.nextSibling.previousSibling = this.previousSibling;
      this.nextSibling = null;
    }

    this.previousSibling = null;

    Widget oldParent = this.parent;
    this.parent = null;
    oldParent.onChildRemoved(this);
    System.gc();
  }

  public void removeChild(Widget child) {
    child.detach();
  }

  /**
   * Walks backwards from the last child and saves each previous link before detach, because detach
   * clears it.
   */
  public void removeAllChildren() {
    Widget child = lastChild;

    while (child != null) {
      Widget prev = child.previousSibling;

      child.detach();

      child = prev;
    }

    lastChild = null;
    firstChild = null;

    System.gc();
  }

  // locates this Widget or a widget below it in the hierarchy
  // with the given name
  public Widget findByName(String name) {
    Widget child = this.firstChild;
    Widget result;

    if (this.name != null && this.name.equals(name)) {
      return this;
    }

    while (child != null) {
      if ((result = child.findByName(name)) != null) {
        return result;
      }

      child = child.getNextMatchingSibling();
    }

    return null;
  }

  /**
   * Increments the count and invalidates with flag 8; onChildRemoved is its mirror.
   */
  public void onChildAdded(Widget widget) {
    this.childCount++;

    this.updateState(8);
  }

  public void onChildRemoved(Widget widget) {
    this.childCount--;

    this.updateState(8);
  }

  /*******************
   *  Drawing tools
   ********************/

  public static void drawGradient(
      Graphics g,
      int x,
      int y,
      int width,
      int height,
      boolean horizontal,
      int topColor,
      int bottomColor,
      byte gradientDirection,
      double middle) {
    // Splits both colours into 8-bit red, green and blue channels.
    int topRed = topColor >>16  & 0xFF;
    int topGreen = topColor >>8  & 0xFF;
    int topBlue = topColor & 0xFF;
    int bottomRed = bottomColor >>16  & 0xFF;
    int bottomGreen = bottomColor >>8  & 0xFF;
    int bottomBlue = bottomColor & 0xFF;
    int steps;
    int i;
    int red;
    int green;
    int blue;
    double ratio;
    int argb;

    // horizontal stacks one horizontal line per row over the height; otherwise one vertical line
    // is drawn per column over the width.
    if (horizontal) {
      steps = height;
    } else {
      steps = width;
    }

    for (i = 0; i < steps; i++) {
      // Blend weight for the top colour. Example: middle 0.2 and 10 steps gives 0.2 at i 0, 0 at i
      // 2 (pure bottom colour) and 0.7 at i 9.
      ratio = Math.abs(middle - (i / (double) steps));

      red = (int) (topRed * ratio + (bottomRed * (1 - ratio)));
      green = (int) (topGreen * ratio + ((bottomGreen) * (1 - ratio)));
      blue = (int) (topBlue * ratio + ((bottomBlue) * (1 - ratio)));

      argb = (gradientDirection <<24) + (red<<16) + (green<<8) + blue;

      // With -1 the channels are set directly. Otherwise the value goes into the high byte of the
      // packed colour, and MIDP's setColor(int) uses only the low 24 bits.
      if (gradientDirection == -1) {
        g.setColor(red, green, blue);
      } else {
        g.setColor(argb);
      }

      if (horizontal) {
        g.drawLine(
            x, y + i, x + width, y + i);
      } else {
        g.drawLine(x + i, y, x + i, y + height);
      }
    }
  }

  /**
   * Works out the inner rectangle, fills it with a solid colour, buffered pixels, a rounded
   * rectangle or a gradient, and then draws any decoration image aligned inside it. The border
   * colour is the fill colour, and the value from getBorderStyle serves as a second colour, with
   * -1 meaning absent.
   */
  public final void drawStyle(
      Graphics g,
      Style style,
      int x,
      int y,
      int width,
      int height) {
    int color;
    int topColor;
    int oldColor;
    boolean fillIsTranslucent;

    if (style == null) {
      return;
    }

    color = style.getBorderColor();
    topColor = style.getBorderStyle();
    fillIsTranslucent = style.isAlphaSet();

    if (style.getMaxMargin() > 0) {
      x += style.getMarginBottom();
      y += style.getMarginTop();

      width -= style.getMarginBottom() + style.getMarginLeft();
      height -= style.getMarginTop() + style.getMarginRight();
    }

    // Further insets on both sides. Example: x 0, width 100 and a max padding value of 3 give x 3
    // and width 94.
    x += style.getMaxPaddingValue();
    y += style.getMaxMarginValue();
    width -= style.getMaxPaddingValue()<<0x01;
    height -= style.getMaxMarginValue()<<0x01;

    // One colour gives a solid fill, and the caller's colour is saved and restored around it; two
    // colours give a gradient.
    if (topColor == -1 && color != -1) {
      oldColor = g.getColor();

      g.setColor(color);

      if (!style.hasBorder()) {
        if(style.hasTextAlignment()) {
          color = style.getBorderColor();

          int[] buffer;
          int i;

          // cached fill pixels; drawn with a scan length of 0,
          // so every row reuses the first width pixels
          if (bufferNew) {
            // The fill buffer is rebuilt only when the size or colour differs from the cached one.
            // Because it is drawn with a scan length of 0, one row of width pixels is enough; a
            // buffer of width*height entries is kept only the first time.
            if (width != bufferWidth || height != bufferHeight) {
              bufferWidth = width;
              bufferHeight = height;
              bufferColor = color;

              buffer = new int[width * height];

              for (i = buffer.length - 1; i >= 0; i--) {
                buffer[i] = color;
              }

              pixelBuffer = buffer;
            }

            bufferNew = false;
          }

          // the width or the colour has changed.
          if (width != bufferWidth || color != bufferColor) {
            bufferWidth = width;
            bufferColor = color;

            buffer = new int[width];

            for (i = buffer.length - 1; i >= 0; i--) {
              buffer[i] = color;
            }

            pixelBuffer = buffer;
          }

          // Negative left or top edges are trimmed before drawRGB. Example: left -5 with width 100
          // becomes left 0 with width 95; every row is the same colour, so nothing shifts.
          int left = x;
          int top = y;
          int w = width;
          int h = height;

          if (left < 0) {
            w += left;
            left = 0;
          }

          if (w > 0) {
            if (top < 0) {
              h += top;
              top = 0;
            }

            if (h > 0) {
              g.drawRGB(pixelBuffer, 0, 0, left, top, w, h, true);
            }
          }
        } else {
          g.fillRect(x, y, width, height);
        }
      } else {
        g.fillRoundRect(
            x,
            y,
            width,
            height,
            style.getBorderWidth(),
            style.getBorderHeight());
      }

      g.setColor(oldColor);
    } else if (topColor != -1 && color != -1) {
      // isAlphaSet chooses the orientation, getAlpha is passed as the high-byte argument, and the
      // blend centre is fixed at 0.2.
      Widget.drawGradient(
          g,
          x,
          y,
          width,
          height,
          fillIsTranslucent,
          color,
          topColor,
          style.getAlpha(),
          0.2);
    }

    if(style.hasDecoration()) {
      Alignment alignment = style.getBackground();
      ImageResource img = style.getDecoration();
      int iconX = 0;
      int iconY = 0;
      int iconWidth = width;
      int iconHeight = height;

      // Without hasDecorationVisible the image keeps its own size; otherwise it is stretched over
      // the whole inner area.
      if(!style.hasDecorationVisible()) {
        iconWidth = img.getWidth();
        iconHeight = img.getHeight();
      }

      // Example: inner width 94 and image width 30 give a centred iconX of (94 - 30) >> 1 = 32.
      if (alignment.isCentre()) {
        iconX += (width - iconWidth) >>1;
      } else if (alignment.isRight()) {
        iconX += width - iconWidth;
      }

      if (alignment.isVerticalCentre()) {
        iconY += (height - iconHeight) >>1;
      } else if (alignment.isBottom()) {
        iconY += height - iconHeight;
      }

      img.paintSized(g, x + iconX, y + iconY, iconWidth, iconHeight);
    }
  }

  // draws the border around a widget that's to be rendered(painted).
  public final void drawBorder(
      Graphics g,
      Style scopedStyle,
      int x,
      int y,
      int width,
      int height) {
    int oldColor;
    int border;

    if(scopedStyle == null) { return; }
    if(scopedStyle.getMaxMargin() > 0) {
      int left = x;
      int top = y;
      int right = width;
      int bottom = height;

      oldColor = g.getColor();

      g.setColor(scopedStyle.getMaxPadding());

      if(!scopedStyle.hasBorder() && scopedStyle.hasPaddingChanged()) {
        drawBevel(g, scopedStyle, left, top, width, height);
      }

      if (scopedStyle.hasBorder()) {
        g.fillRoundRect(left, top, right, bottom,
                20, 20);
      } else if (scopedStyle.isMarginSet()) {
        // Draws getMarginRight nested one-pixel rectangles: i 0 covers width - 1, and i 1 starts
        // one pixel in with width - 3.
        border = scopedStyle.getMarginRight();

        for (int i = 0; i < border; i++) {
          g.drawRect(x + i, y + i, width - 1 - (i << 1), height - (1 + (i << 1)));
        }
      } else {
        drawBevel(g, scopedStyle, x, y, width, height);
      }

      g.setColor(oldColor);
    }
  }

  /**
   * Draws four edges, each in its own colour from a padding getter and with its thickness from a
   * margin getter. Top rows move down and left columns move right, while the right and bottom
   * edges step inwards. Example: a top thickness of 2 at y 0 draws rows 0 and 1.
   */
  private static void drawBevel (
          Graphics g,
          Style scopedStyle,
          int x,
          int y,
          int width,
          int height
          ) {
    int top = y;
    int left = x;
    int right = width - 1;
    int bottom = height - 1;
    int i = 0;

    g.setColor(scopedStyle.getPaddingTop());

    while(i < scopedStyle.getMarginTop()) {
      g.drawLine(left, top, left + right, top++);
      i++;
    }

    // draw left border      
    i = 0;
    top = y + scopedStyle.getMarginTop();
    right = width - 1;

    g.setColor(scopedStyle.getPaddingLeft());

    while(i < scopedStyle.getMarginBottom()) {
      g.drawLine(left, top, left, top + bottom);
      left++;
      i++;
    }

    i = 0;
    left = x;
    top = y + scopedStyle.getMarginTop();
    right = width - 1;
    bottom = height - 1;

    g.setColor(scopedStyle.getPaddingBottom());

    while(i < scopedStyle.getMarginLeft()) {
      g.drawLine(left + right, top, left + right--, top + bottom);
      i++;
    }

    i = 0;
    left = x;
    right = width - 1;
    bottom = height - 1;

    g.setColor(scopedStyle.getPaddingRight());

    while(i < scopedStyle.getMarginRight()) {
      g.drawLine(left, bottom, left + right, bottom--);
      i++;
    }
  }

  /******************************
   *      Event
   *      processing
   *******************************/

  public void handle(Event aHandler) {
    events.addItem(aHandler);
  }

  /**
   * Same as isVisible: ready only when this widget and all its ancestors are visible.
   */
  public final boolean isReady() {
    return isVisible();
  }

  /**
   * Returns the dispatcher's result; handleKey passes it on as its own result.
   */
  public final boolean fireEvent(String aName) {
    return dispatcher.fireEvent(aName);
  }

  public final void onSuccess(EventAction aCaller) {
    dispatcher.onSuccess(aCaller);
  }

  public final void addListener(String onEvent, EventAction eventHandler, boolean overwrite) {
    dispatcher.putEntry(onEvent, eventHandler, overwrite);
  }

  /**
   * Registers the handler again under its own event name, with isTemplate as the overwrite flag.
   */
  public final void onError(EventAction aHandler) {
    addListener(aHandler.getEventName(), aHandler, aHandler.isTemplate());
  }

  public final void loadHandlers(Hashtable handlers) {
    dispatcher.addAll(handlers);
  }

  public final void saveHandlers(Hashtable handlers) {
    dispatcher.addAllCopies(handlers);
  }

  // find recursively
  public Widget findWidget(String name) {
    Widget match;

    if (this.getName().equalsIgnoreCase(name)) {
      return this;
    }

    if ((match = this.findSibling(name)) == null) {
      Widget child = this.getFirstMatchingChild();

      while (child != null) {
        if ((match = child.findWidget(name)) != null) {

          return match;
        } else {
          child = child.getNextMatchingSibling();
        }
      }
    }

    return match;
  }

  /**
   * Searches forwards and then backwards. The direct neighbours are tested regardless of the
   * filter, and further steps use the matching walks.
   */
  public Widget findSibling(String name) {
    Widget result;

    if (this.getName().equalsIgnoreCase(name)) {
      return this;
    }

    result = this.nextSibling;

    while (result != null) {
      if (result.getName().equalsIgnoreCase(name)) {
        return result;
      } else {
        result = result.getNextMatchingSibling();
      }
    }

    result = this.previousSibling;

    while (result != null) {
      if (result.getName().equalsIgnoreCase(name)) {
        return result;
      } else {
        result = result.getPrevMatchingSibling();
      }
    }

    return null;
  }

  /**
   * Builds the names from the root down: a root "a" with a child "b" gives "$a.$b".
   */
  public final String getPath() {
    StringBuffer result = new StringBuffer();

    if (this.parent != null) {
      result.append(this.parent.getPath());
    }

    if (result.length() > 0) {
      result.append(".");
    }

    result.append("$");
    result.append(getName());

    return result.toString();
  }

  public abstract Widget copy();

  /**
   * Lists only direct children, starting at firstChild and moving on with the matching walk.
   */
  public String toString() {
    StringBuffer buf = new StringBuffer();

    buf.append("-----\n");
    buf.append("Widget: " + getName());

    if (this.firstChild != null) {
      buf.append("\nChildren:\n");

      Widget child = this.firstChild;

      while (child != null) {
        buf.append(child.getName());
        buf.append("\n");
        child = child.getNextMatchingSibling();
      }
    }
    return buf.toString();
  }

  /**
   * onShow handlers run before the lazy layout, so they see the old layout state.
   */
  public void show() {
    fireEvent("onShow");

    if(!this.laidOut) {
      layout();
    }
  }

  /**
   * Clears pressed and fires onHide but leaves the visible flag unchanged.
   */
  public void hide() {
    this.pressed = false;

    fireEvent("onHide");
  }

  /**
   * A TreeNode is not stored in value; setDataSource resolves it and calls back here with the
   * resolved value.
   */
  public void setValue(Object value) {
    if (value instanceof TreeNode) {
      setDataSource((TreeNode) value);
    } else {
      this.value = value;
    }

    fireEvent("onChange");
  }

  public Object getValue() {
    return value;
  }

  /**
   * Uses the widget name as its label.
   */
  public Object getLabel() {
    return name;
  }

  /**
   * A non-empty dataField looks up that field in the node, a node without one supplies its own
   * value, and null clears the value, each through setValue.
   */
  public void setDataSource(TreeNode data) {
    dataSource = data;

    if (dataSource != null && dataField != null && dataField.length() > 0) {
      setValue(dataSource.lookup(dataField));
    } else if (dataSource != null) {
      setValue(dataSource.getValue());
    } else {
      setValue(null);
    }
  }

  public TreeNode getDataSource() {
    return dataSource;
  }

  /**
   * Setting the field does not re-resolve the current data source; it takes effect at the next
   * setDataSource call.
   */
  public void setDataField(String dataField) {
    this.dataField = dataField;
  }

  public final String getDataField() {
    return dataField;
  }

  public void setFilter(String filter) {
    this.filter = filter;
  }

  public final String getFilter() {
    return filter;
  }
}
