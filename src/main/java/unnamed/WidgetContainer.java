/*
 * Lays out, focuses and paints a set of child widgets as one widget, walking them through
 * getFirstMatchingChild and getNextMatchingSibling. doLayout positions the children in one of four
 * modes, and computeContentHeight and computeContentWidth measure them; with autoExpand,
 * fitToContent resizes the container when children are added, removed or laid out. A key goes
 * first to focusedChild through handleKey, and an unused key then moves focus with
 * findNextFocusable, findPreviousFocusable and setFocusedChild. focusedChild is state shared by
 * the offset and content-size getters, getValue, show, hide and processEvents. setDataSource
 * passes data down the child tree and narrows it for filtered child containers.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import net.prinevo.bemobile.ui.core.Widget;

/**
 * A width or height field of -1 marks that dimension as sized from the children, which getWidth
 * and getHeight then compute on each call.
 */
public class WidgetContainer extends Widget {

    /**
     * Values stored in layoutMode. setLayout maps the attribute names vertical, horizontal, flow
     * and grid onto these four values.
     */
    private static final int LAYOUT_MODE_VERTICAL = 0;

    private static final int LAYOUT_MODE_HORIZONTAL = 1;

    private static final int LAYOUT_MODE_FLOW = 2;

    private static final int LAYOUT_MODE_GRID = 3;

    /**
     * Child that currently holds focus inside this container, or null. setFocusedChild accepts
     * only available children. setFocused may also assign it directly from a focus search, and it
     * is cleared when the container loses focus.
     */
    protected Widget focusedChild;
    
    /**
     * Saved by setFocused when keepFocus is on and the container loses focus, and focused again
     * when the container regains focus. This class never clears it, so every later regain returns
     * to the same child.
     */
    protected Widget rememberedChild = null;
    
    /**
     * If true, the container resizes itself to its content when children are added, removed or laid out*/
    private boolean autoExpand = false;
    
    /**
     * Upper bound on the content size, applied by computeExpandedWidth and computeExpandedHeight
     * before padding and margins are added; -1 means no bound. The maxExpandSize, maxExpandHeight
     * and maxExpandWidth attributes all write this one field.
     */
    private int maxExpandSize = -1;
    
    private int layoutMode = LAYOUT_MODE_VERTICAL;
    
    /**
     * When false, a focus search that reaches the end of the children stops there instead of
     * wrapping to the other end.
     */
    private boolean focusWrap = true;

    /**
     * If true, the focused child is remembered while the container is unfocused
     * and focused again when the container regains focus
     */
    private boolean keepFocus = false;

    /**
     * Set after positioning when the container has an available child; getOffsetY then adds the heights of the children before the focused one*/
    private boolean sizeFromContent = false;

    /**
     * Cached result of computeContentHeight, reset when an auto-expanding container is laid out*/
    protected int cachedContentHeight = -1;
    
    public WidgetContainer(String name) {
        super(name);
    }

    /**
     * Handles the container attributes itself and passes every other name on to Widget.
     */
    public boolean applyAttribute(String property, String value) {
        //Accept properties with a "container" prefix as well as plain widget properties
        String name = property;
        // A "container" prefix is stripped only when it starts the name, and the rest is
        // lowercased, so "containerLayout" becomes "layout".
        if (name.indexOf("container") == 0) {
            name = name.substring(name.indexOf("container") + "container".length()).toLowerCase();
        }
        if (name.equals("autoExpand")) {
            autoExpand = StringUtil.isTrue(value);
            return true;
        } else if (name.equals("layout")) {
            setLayout(value);
            return true;
        } else if (name.equals("maxExpandSize") || name.equals("maxExpandHeight") || name.equals("maxExpandWidth")) {
            maxExpandSize = StringUtil.parseIntOrNegative(value);
            return true;
        } else {
            // The name passed on is the one after stripping, so a prefixed plain widget attribute
            // also reaches Widget.
            return super.applyAttribute(name, value);
        }
    }    
    
    /**
     * When the width field is -1, the width is recomputed from the children on every call. The
     * result includes padding and margins and respects maxExpandSize.
     */
    public final int getWidth() {
        if (width == -1) {
             return computeExpandedWidth();
         } else {
            return super.getWidth();     
         }
    }
    
    /**
     * Same rule for height: a height field of -1 gives the content height, capped and padded by
     * computeExpandedHeight.
     */
    public final int getHeight() {
        if (height == -1) {
            return computeExpandedHeight();
        } else {
            return super.getHeight();
        }
    }
    
    /**
     * Adds the height of each child before focusedChild, plus one vertical spacing per child, to
     * the container's top inner edge. The sum runs only when doLayout has set sizeFromContent and
     * the container is available and enabled. Example: y 0, top padding 2, children 20 and 30
     * high, spacing 5, second child focused: 2+20+5 = 27. With no focused child the loop covers
     * every child.
     */
    public int getOffsetY() {
        int offset = getY() + getStyle().getPaddingTop();
        if(this.isAvailable() && this.isEnabled() && this.sizeFromContent) {
            Widget prev = getFirstMatchingChild();
            while(prev != null && prev != focusedChild) {
                offset += prev.getHeight();
                offset += getStyle().getVerticalSpacing();
                prev = prev.getNextMatchingSibling();
            }
        }
        return offset;
    }

    /**
     * Returns 0 without children. In vertical mode it returns the distance from the content top to
     * the bottom of the focused child. With nothing focused it returns the bottom of the last
     * child plus one trailing spacing. Every other mode returns the inner height.
     */
    public int getContentHeight() {
        if (!hasChildren()) {
            return 0;
        } else if (layoutMode == LAYOUT_MODE_VERTICAL) {
            int offset = getInnerHeight();
            // The vertical sum starts from top padding plus top margin. Example: padding 2, margin
            // 0, children 20 and 30, spacing 5, second child focused: 2+20+5+30 = 57.
            offset = getStyle().getPaddingTop() + getRenderStyle().getMarginTop();
            Widget prev = getFirstMatchingChild();
            while(prev != null) {
                offset += prev.getHeight();
                if (prev == focusedChild) {
                    return offset;
                }
                offset += getStyle().getVerticalSpacing();
                prev = prev.getNextMatchingSibling();
            }
            return offset;
        } else if (layoutMode == LAYOUT_MODE_FLOW 
            || layoutMode == LAYOUT_MODE_GRID) {
            return getInnerHeight();
        }
        return getInnerHeight();
    }
    
    /**
     * Horizontal counterpart of getOffsetY, except that the children before focusedChild are
     * always summed, with no sizeFromContent check. Example: x 0, left padding 3, widths 40 and
     * 25, spacing 4, second child focused: 3+40+4 = 47.
     */
    public final int getOffsetX() {
        int offset = getX() + getStyle().getPaddingLeft();
        Widget child = getFirstMatchingChild();
        while(child != null && child != focusedChild) {
            offset += child.getWidth();
            offset += getStyle().getHorizontalSpacing();
            child = child.getNextMatchingSibling();
        }
        return offset;
    }
    
    /**
     * Returns 0 without children. In horizontal mode it sums widths and spacings up to and
     * including the focused child, or over all children plus one trailing spacing when nothing is
     * focused. Every other mode returns the widest child.
     */
    public final int getContentWidth() {
        if (!hasChildren()) {
            return 0;
        }
        int width = 0;
        if (layoutMode == LAYOUT_MODE_HORIZONTAL) {
            Widget child = getFirstMatchingChild();
            while(child != null) {
                width += child.getWidth();
                if (child == focusedChild) {
                    return width;
                }
                width += getStyle().getHorizontalSpacing();
                child = child.getNextMatchingSibling();                
            }
            return width;
        }
        width = getMaxChildWidth();
        return width;
    }
    
    /**
     * Checks, in order: this container's own name, the special name "focused", Widget's own
     * lookup, and then the direct children. name must not be null, because name.equals is called
     * on it.
     */
    public final Widget findByName(String name) {
        if (this.name != null && this.name.equals(name)) {
            return this;
        }
        
        Widget result = null;
        if (name.equals("focused")) {
            // "focused" returns focusedChild even when it is null, without trying the other
            // lookups.
            return focusedChild;
        } else {
            result = super.findByName(name);
        }
        if (result == null) {
            // Only direct children are compared by dataName here. The first visible match in
            // sibling order wins.
            Widget child = getFirstMatchingChild();
            while(child != null) {
                //Check if id attribute of child matches
                if (child.getDataName() != null && child.getDataName().equals(name)
                    && child.isVisible()) {
                    return child;
                }
                child = child.getNextMatchingSibling();
            }            
         }
         return result;
    }
    
    /**
     * @inheritDoc
     */
    public Widget insertChild(Widget newChild, Widget sibling, boolean after) {
        return super.insertChild(newChild, sibling, after);
    }
    
    /**
     * @inheritDoc
     */
    public final void onChildAdded(Widget child) {
        //Auto assign focus at time of addition of the first available child
        if (focused && focusedChild == null && child.isAvailable()) {
            setFocusedChild(child, true);
        }
        
        // Focus is assigned before super.onChildAdded runs. With autoExpand, the container then
        // resizes so that its size includes the new child.
        super.onChildAdded(child);
        if (autoExpand) {
            fitToContent();
        }
    }
    
    /**
     * Vertical, flow and grid modes change only the height, and horizontal mode changes only the
     * width. The other dimension is passed back from its field, so a -1 field stays sized from the
     * children.
     */
    private void fitToContent() {
        if (layoutMode == LAYOUT_MODE_VERTICAL || layoutMode == LAYOUT_MODE_FLOW 
                || layoutMode == LAYOUT_MODE_GRID) {
            setSize(width, computeExpandedHeight());
        }
        if (layoutMode == LAYOUT_MODE_HORIZONTAL) {
            setSize(computeExpandedWidth(), height);
        }
    }
    
    /**
     * Caps the content width at maxExpandSize when a bound is set, then adds the render style's
     * bottom and left margins and the left and right padding. Example: content 200, bound 150,
     * margins 0, padding 4 and 4 gives 158.
     */
    private int computeExpandedWidth() {
        int result = computeContentWidth();
        if (maxExpandSize != -1) {
            result = Math.min(maxExpandSize, result);               
        }
        result += getRenderStyle().getMarginBottom() + getRenderStyle().getMarginLeft()
            + getStyle().getPaddingLeft() + getStyle().getPaddingRight(); 
        return result;
    }
    
    /**
     * Caps the content height the same way, then adds top and bottom padding and the render
     * style's top and right margins. Example: content 70, no bound, padding 2 and 2, margins 1 and
     * 0 gives 75.
     */
    private int computeExpandedHeight() {
        int result = computeContentHeight();
        if (maxExpandSize != -1) {
            result = Math.min(maxExpandSize, result);               
        }
        result += getStyle().getPaddingTop() + getStyle().getPaddingBottom()
            + getRenderStyle().getMarginTop() + getRenderStyle().getMarginRight();
        return result;
    }
    
    public final void onChildRemoved(Widget child) {
        // Focus is moved before super.onChildRemoved runs. If the backward search returns the
        // removed child itself, focus is cleared instead.
        if (focusedChild == child) {
            //Set previous available widget as focused
            Widget newFocus = findPreviousFocusable(false);
            if (newFocus != focusedChild) {
                setFocusedChild(newFocus, true);
            } else {
                setFocusedChild(null, true);
            }
        }
        super.onChildRemoved(child);
        if (autoExpand) {
            fitToContent();
        }
    }
    
    /**
     * Events are processed for this container first, and then only for the focused child; this
     * method does not reach any other child.
     */
    public void processEvents() {
        super.processEvents();
        if (focusedChild != null) {
            focusedChild.processEvents();
        }
    }
    
    /**
     * With keepFocus, losing focus saves focusedChild and gaining focus focuses the saved child
     * again. In other cases, gaining focus picks a child with a search that does not wrap: a
     * forward search when focusDidCycle is true, otherwise a backward one. With no current child,
     * that search returns the first or the last available child.
     */
    public final void setFocused(boolean focused, boolean focusDidCycle) {
        this.focused = focused;
        if (keepFocus && !focused && focusedChild != null) {
            rememberedChild = focusedChild;
        } else if (keepFocus && focused && rememberedChild != null) {
            setFocusedChild(rememberedChild, focusDidCycle);
        } else if (focused) {
            if(focusDidCycle) {
                focusedChild = findNextFocusable(true);
            } else {
                focusedChild = findPreviousFocusable(true);
            }
        }
        // Whichever child was chosen receives the same focus state and cycle direction as the
        // container.
        if (focusedChild != null) {
            focusedChild.setFocused(focused, focusDidCycle);
        }
        // The reference is dropped only after the child has been told it lost focus. With
        // keepFocus, rememberedChild is what restores it later.
        if(!focused) {
            focusedChild = null;
        }
    }

    public boolean handleKey(int gameAction, int internalKeyCode) {
        if (!isEnabled()) {
            return false;
        }
        // The focused child gets the key first, after its onKeyDown handlers run. Focus moves only
        // if the child does not consume it.
        if (focusedChild != null) {
            focusedChild.fireEvent("onKeyDown");
        }
        if (focusedChild != null && focusedChild.handleKey(gameAction, internalKeyCode)) {
            return true;
        }
        
        boolean focusNext = false;
        boolean focusBack = false;
        // With keepFocus in vertical or horizontal mode, only the two codes that belong to that
        // axis move focus. Flow, grid and containers without keepFocus treat -1/-3 as back and
        // -2/-4 as next.
        if (keepFocus && layoutMode != LAYOUT_MODE_FLOW && layoutMode != LAYOUT_MODE_GRID) {
            //Start from item with stored focus
            if (layoutMode == LAYOUT_MODE_HORIZONTAL) {
                if (internalKeyCode == -3) {
                    focusBack = true;
                } else if (internalKeyCode == -4) {
                    focusNext = true;
                } 
            } else if (layoutMode == LAYOUT_MODE_VERTICAL) {
                if (internalKeyCode == -2) {
                    focusNext = true;
                } else if (internalKeyCode == -1) {
                    focusBack = true;
                } 
            }
        } else {
            if (internalKeyCode == -2 || internalKeyCode == -4) {
                focusNext = true;
            } else if (internalKeyCode == -1 || internalKeyCode == -3) {
                focusBack = true;
            } 
        }

        // Forward moves pass focusDidCycle true and backward moves pass false. When the search
        // finds no different child, the key is not consumed here and handling continues below.
        if (focusNext) {
            Widget newFocus = findNextFocusable(false);
            if (newFocus != null && focusedChild != newFocus) {
                setFocusedChild(newFocus, true);
                return true;
            }
        } else if (focusBack) {
            Widget newFocus = findPreviousFocusable(false);
            if (newFocus != null && focusedChild != newFocus) {
                setFocusedChild(newFocus, false);
                return true;
            }
        }
        // Code -5 first toggles selection on a selectable container, using isActive as the current
        // state, and then fires onClick, whose result is returned. Every other unconsumed code
        // returns false.
        if (internalKeyCode == -5 && isSelectable()) {
            setSelected(!isActive());
        }
        if (internalKeyCode == -5) {
            return fireEvent("onClick");
        } else {
            return false;
        }
    }
    
    /**
     * Only forwards the key release to the focused child, after firing its onKeyUp handlers. The
     * container itself never consumes a key release.
     */
    public boolean handleKeyUp(int gameAction, int internalKeyCode) {
        if (focusedChild != null) {
            focusedChild.fireEvent("onKeyUp");
        }
        if (focusedChild != null && focusedChild.handleKeyUp(gameAction, internalKeyCode)) {
            return true;
        }
        return false;
    }
    
    /**
     * The order of steps matters. With autoExpand, the content-height cache is reset and the size
     * is refitted first. Then each child not yet laid out is laid out, so its size is known before
     * positions are computed from it.
     */
    protected final void doLayout() {
        if (autoExpand) {
            cachedContentHeight = -1;
            fitToContent();
        }
        Widget subwidget = getFirstMatchingChild();
        while(subwidget != null) {
            if (!subwidget.isLaidOut()) {
                subwidget.layout();
            }
            subwidget = subwidget.getNextMatchingSibling();
        }
        //Do not position widgets unless style has been loaded
        if (pendingState == 3 || pendingState == 1
                || pendingState == 2) {
            return;
        }
        switch (layoutMode) {
        case LAYOUT_MODE_VERTICAL:
            // Vertical mode. Positions start from padding and margins, not from getX or getY.
            // Consecutive children that share a non-null dataName form one row at the same y. The
            // row advances y by its tallest member once a different group or an ungrouped child
            // follows.
            int x = getStyle().getPaddingLeft() + getRenderStyle().getMarginBottom();
            int y = getStyle().getPaddingTop() + getRenderStyle().getMarginTop();
            int width = getInnerWidth();
            int height = getInnerHeight();
            
            // Vertical align 0 or 1 stacks children from the top, and 1 also moves them down by
            // half the free space, for example (100-60)/2 = 20. Any other value stacks them from
            // the bottom, walking the children last to first.
            if (getStyle().getVerticalAlign() == 0 || getStyle().getVerticalAlign() == 1) {
                if (getStyle().getVerticalAlign() == 1 && computeContentHeight() < getHeight()) {
                    y+= (height - computeContentHeight()) >> 1; //Vertical center alignment
                }
                int rowHeight = 0;
                //Row lengths in horizontal layout items groups        
                String currentGroup = null;
                // Example with spacing 5: A ungrouped 20 high at 0; B and C in group "g", 10 and
                // 15 high, both at 25; then ungrouped D at 25+15+5 = 45.
                for (Widget child = getFirstMatchingChild(); child != null; child = child.getNextMatchingSibling()) {
                    //Check for horizontal grouping via same dataName
                    if (child.getDataName() != null
                        && currentGroup == null) {
                    	currentGroup = child.getDataName();
                    } else if (child.getDataName() != null
                            && !child.getDataName().equals(currentGroup)) {
                        y+= rowHeight + getStyle().getVerticalSpacing();
                        rowHeight = 0;
                        currentGroup = child.getDataName();
                    } else if (child.getDataName() == null 
                        && currentGroup != null) {
                        y += rowHeight;
                        rowHeight = 0;
                        y += getStyle().getVerticalSpacing();
                        currentGroup = null;
                    }
                    int posX = x;
                    // Horizontal align 1 centres each child in the inner width and 2 aligns it to
                    // the right edge. Example: width 100, child 40 gives an offset of 30 when
                    // centred and 60 when right-aligned.
                    if (getStyle().getHorizontalAlign() == 1) {
                        //Horizontal center alignment
                        posX += (width - child.getWidth()) >> 1;
                    } else if (getStyle().getHorizontalAlign() == 2) {
                        posX += width - child.getWidth();
                    }
                    child.setPosition(posX, y);            
                    if (child.getDataName() == null) {
                        y += child.getHeight();
                        y += getStyle().getVerticalSpacing();
                    } else if (child.getDataName() != null){
                        rowHeight = Math.max(rowHeight, child.getHeight());
                    }
                }                
            } else {
                // y starts at the bottom of the inner area and each child is placed with its
                // bottom edge at y, so the last child ends up lowest.
                y += height;
                int rowHeight = 0;
                //Row lengths in horizontal layout items groups        
                String currentGroup = null;
                for (Widget child = getLastMatchingChild(); child != null; child = child.getPrevMatchingSibling()) {
                    //Check for horizontal grouping via same dataName
                    if (child.getDataName() != null
                        && currentGroup == null) {
                        currentGroup = child.getDataName();
                    } else if (child.getDataName() != null
                            && !child.getDataName().equals(currentGroup)) {
                        y -= rowHeight + getStyle().getVerticalSpacing();
                        rowHeight = 0;
                        currentGroup = child.getDataName();
                    } else if (child.getDataName() == null 
                        && currentGroup != null) {
                        y -= rowHeight;
                        rowHeight = 0;
                        y -= getStyle().getVerticalSpacing();
                        currentGroup = null;
                    }
                    int posX = x;
                    if (getStyle().getHorizontalAlign() == 1) {
                        //Horizontal center alignment
                        posX += (width - child.getWidth()) >> 1;
                    } else if (getStyle().getHorizontalAlign() == 2) {
                        posX += width - child.getWidth();
                    }
                    child.setPosition(posX, y - child.getHeight());            
                    if (child.getDataName() == null) {
                        y-= child.getHeight();
                        y-= getStyle().getVerticalSpacing();
                    } else if (child.getDataName() != null){
                        rowHeight = Math.max(rowHeight, child.getHeight());
                    }
                }
            }
            break;
        case LAYOUT_MODE_HORIZONTAL:
            // Horizontal mode reuses the variables declared in the vertical case. Consecutive
            // children with the same dataName share one x, and rowHeight here holds the widest of
            // them.
            x = getStyle().getPaddingLeft() + getRenderStyle().getMarginBottom();
            y = getStyle().getPaddingTop() + getRenderStyle().getMarginTop();
            width = getInnerWidth();
            height = getInnerHeight();
            if (getStyle().getVerticalAlign() == 1 && computeContentHeight() < getInnerHeight()) {
                y+= (height - computeContentHeight()) >> 1; //Vertical center alignment
            } else if (getStyle().getVerticalAlign() == 2) {
                // Bottom alignment moves y to the inner bottom edge, and each child is then placed
                // with its bottom edge on that line.
                y += height;
            }
            if (getStyle().getHorizontalAlign() == 1) {
                //Horizontal center alignment
                x+= (width - computeContentWidth()) >> 1;
            }
            // Right alignment still walks first to last but moves x leftwards, so the first child
            // is rightmost. Example: width 100, padding 0, widths 30 and 20, spacing 5: the first
            // child is at 70, the second at 45.
            if (getStyle().getHorizontalAlign() == 2) {
                x += width;
                int rowHeight = 0;
                //Row lengths in horizontal layout items groups        
                String currentGroup = null;
                for (Widget child = getFirstMatchingChild(); child != null; child = child.getNextMatchingSibling()) {
                    //Check for horizontal grouping via same dataName
                    if (child.getDataName() != null
                            && currentGroup == null) {
                        currentGroup = child.getDataName();
                    } else if (child.getDataName() != null
                            && !child.getDataName().equals(currentGroup)) {
                        x -= rowHeight + getStyle().getHorizontalSpacing();
                        rowHeight = 0;
                        currentGroup = child.getDataName();
                    } else if (child.getDataName() == null 
                        && currentGroup != null) {
                        x-= rowHeight;
                        rowHeight = 0;
                        x-= getStyle().getHorizontalSpacing();
                        currentGroup = null;
                    }
                    child.setPosition(x - child.getWidth(), (getStyle().getVerticalAlign() == 2) ? y - child.getHeight() : y);            
                    if (child.getDataName() == null) {
                        x-= child.getWidth();
                        x-= getStyle().getHorizontalSpacing();
                    } else if (child.getDataName() != null){
                        rowHeight = Math.max(rowHeight, child.getWidth());
                    }
                }
            } else {
                // Left or centred placement: x grows by each ungrouped child's width plus spacing.
                int rowHeight = 0;
                //Row lengths in horizontal layout items groups        
                String currentGroup = null;
                for (Widget child = getFirstMatchingChild(); child != null; child = child.getNextMatchingSibling()) {
                    //Check for horizontal grouping via same dataName
                    if (child.getDataName() != null
                        && currentGroup == null) {
                        currentGroup = child.getDataName();
                    } else if (child.getDataName() != null
                            && !child.getDataName().equals(currentGroup)) {
                        x += rowHeight + getStyle().getHorizontalSpacing();
                        rowHeight = 0;
                        currentGroup = child.getDataName();
                    } else if (child.getDataName() == null 
                        && currentGroup != null) {
                        x += rowHeight;
                        rowHeight = 0;
                        x += getStyle().getHorizontalSpacing();
                        currentGroup = null;
                    }
                    child.setPosition(x, (getStyle().getVerticalAlign() == 2) ? y - child.getHeight() : y);            
                    if (child.getDataName() == null) {
                        x+= child.getWidth();
                        x+= getStyle().getHorizontalSpacing();
                    } else if (child.getDataName() != null){
                        rowHeight = Math.max(rowHeight, child.getWidth());
                    }
                }
            }
            break;
        case LAYOUT_MODE_FLOW:
            // Flow and grid positioning are both handled by layoutFlowOrGrid.
            layoutFlowOrGrid();
            break;
        case LAYOUT_MODE_GRID:
            layoutFlowOrGrid();
            break;
        }
        // Only pendingState 8 refreshes sizeFromContent, and it is what turns on the per-child sum
        // in getOffsetY.
        if (pendingState == 8) {
           sizeFromContent = hasAvailableChild(); 
        }
    }
    
    protected void paintChildren(Graphics g) {
        //Render widgets in different z-ordering, first pass is normal with all 0-layer widgets
        int highestLayer = 0;
        Widget prev = getFirstMatchingChild();
        while(prev != null) {
            // The first pass renders every child and records the highest getDefaultValue. The
            // later passes call renderAt on the children that have a layer, for layers from 1 up
            // to one less than that value.
            highestLayer = Math.max(prev.getDefaultValue(), highestLayer);
            prev.render(g);
            prev = prev.getNextMatchingSibling();
        }
        //The highest layer determines layer depth, but all widgets without explicit level are added to layer depth 0
        for(int layerDepth=1;layerDepth < highestLayer;layerDepth++) {
            Widget child = getFirstMatchingChild();
            while(child != null) {
                // Example: with a highest value of 3, the extra passes are layers 1 and 2. A child
                // valued 3 is drawn again at both layers, and a child valued 1 only at layer 1.
                // With a highest value of 0 or 1, no extra pass runs.
                if (child.getDefaultValue() >= layerDepth) {
                    child.renderAt(g, 0, 0, layerDepth);
                }
                child = child.getNextMatchingSibling();
            }
        }        
    }
    
    public String getTypeName() {
        return "widgetContainer";
    }
    
    /**
     * Besides super.show, only the focused child is shown from here; hide below mirrors this.
     */
    public final void show() {
        super.show();
        if (focusedChild != null) {
            focusedChild.show();
        }
    }

    public final void hide() {
        super.hide();
        if (focusedChild != null) {
            focusedChild.hide();
        }
    }
    
    /**
     * Places the children in rows that wrap when the next cell would pass an edge of the inner
     * area. A flow cell is as wide as its child; a grid cell is as wide as the widest child. Every
     * row is as tall as the tallest child. Top-left placement walks the children first to last.
     * Right or bottom alignment walks them last to first from that corner.
     */
    private void layoutFlowOrGrid() {
        int x = getStyle().getPaddingLeft() + getRenderStyle().getMarginBottom();
        int y = getStyle().getPaddingTop() + getRenderStyle().getMarginTop();
        int width = getInnerWidth();
        int height = getInnerHeight();
        int alignmentY = getStyle().getVerticalAlign();
        int alignmentX = getStyle().getHorizontalAlign();
        int startX = x;

        int cellWidth = -1;
        int cellHeight = getMaxChildHeight();
        if (layoutMode == LAYOUT_MODE_GRID) {
            cellWidth = getMaxChildWidth();
        }

        // Centring uses the computed content size, so the content height cache must be current at
        // this point.
        if (alignmentY == 1) {
            //Vertical center alignment
            y += (height - computeContentHeight()) >> 1;
        }
        if (alignmentX == 1) {
            //Horizontal center alignment
            x += (width - computeContentWidth()) >> 1;
        }

        if (alignmentY != 2 && alignmentX != 2) {
            //Default top left alignment
            int posX = x;
            int posY = y;
            Widget child = getFirstMatchingChild();
            while(child != null) {
                // Example grid: inner width 100, x 0, cell 40, spacing 5. Children go at 0 and 45,
                // then 90+40 > 100 wraps the third child to x 0 on the next row, which is
                // cellHeight+spacing lower.
                if (posX + ((layoutMode == LAYOUT_MODE_GRID) ? cellWidth : child.getWidth()) > x + width) {
                    posX = x;
                    posY += cellHeight + getStyle().getVerticalSpacing();
                }
                child.setPosition(posX, posY);
                posX += (layoutMode == LAYOUT_MODE_GRID) ? cellWidth : child.getWidth();
                
                posX += getStyle().getHorizontalSpacing();
                child = child.getNextMatchingSibling();
            }
        } else {
            //Right or bottom align
            if (alignmentY == 2) {
                // For bottom alignment, the start line is the inner height, or the tallest child's
                // height when that is larger, below y.
                y += (getMaxChildHeight() > height ? getMaxChildHeight() : height);
            }
            if (alignmentX == 2) {
                x += width;
            }
            int posX = x;
            int posY = y;
            //Make right aligned wrap right aligned also
            Widget child = getLastMatchingChild();
            while(child != null) {
                if (alignmentX == 2) {
                	// Right-aligned rows wrap when a cell would cross startX, the left inner edge
                	// before any centring shift.
                	if (posX - ((layoutMode == LAYOUT_MODE_GRID) ? cellWidth : child.getWidth()) < startX) {
                        posX = x;
                        if (alignmentY == 2) {
                            posY -= cellHeight + getStyle().getVerticalSpacing();
                        } else {
                            posY += cellHeight + getStyle().getVerticalSpacing();
                        }
                    }
                } else {
                    if (posX + ((layoutMode == LAYOUT_MODE_GRID) ? cellWidth : child.getWidth()) > x + width) {
	                    posX = x;
	                    if (alignmentY == 2) {
	                        posY -= cellHeight + getStyle().getVerticalSpacing();
	                    } else {
	                        posY += cellHeight + getStyle().getVerticalSpacing();
	                    }
	                }
                }

                // posX and posY track the far edges, so the cell width is subtracted for right
                // alignment and the cell height for bottom alignment.
                child.setPosition(alignmentX == 2 ? posX - ((layoutMode == LAYOUT_MODE_GRID) ? cellWidth : child.getWidth()) : posX, alignmentY == 2 ? posY - cellHeight : posY);
                if (alignmentX == 2) {
                    posX -= (layoutMode == LAYOUT_MODE_GRID) ? cellWidth : child.getWidth();
                    posX -= getStyle().getHorizontalSpacing();
                } else {
                    posX += (layoutMode == LAYOUT_MODE_GRID) ? cellWidth : child.getWidth();
                    posX += getStyle().getHorizontalSpacing();
                }
                child = child.getPrevMatchingSibling();
            }
        }
    }
    
    protected final int computeContentHeight() {
        // A cached value is reused while isLaidOut() is true. doLayout clears the cache only for
        // autoExpand containers.
        if (cachedContentHeight != -1 && isLaidOut()) {
            return cachedContentHeight;
        }
        
        int y = 0;
        if (layoutMode == LAYOUT_MODE_VERTICAL) {
            Widget child = getFirstMatchingChild();
            while(child != null) {
                y += child.getHeight();
                y += getStyle().getVerticalSpacing();
                child = child.getNextMatchingSibling();
            }
            // Removes the spacing added after the last child. For example, three children of 20
            // with spacing 5 give 70. With no children, the result is minus one spacing.
            y -= getStyle().getVerticalSpacing();
        } else if (layoutMode == LAYOUT_MODE_HORIZONTAL) {
            // In horizontal mode, only the tallest child counts.
            y = getMaxChildHeight();
        } else {
            //Flow/grid layout
            int posX = 0;
            
            int width = getInnerWidth();
            
            // In flow and grid mode each row counts as its tallest child plus one vertical
            // spacing. Example: inner width 100, widths 60 and 50, heights 20 and 30, spacing 5:
            // the second child wraps (65+50 > 100), giving 25+35 = 60.
            int largestHeight = 0;
            // Grid cells are as wide as the widest child, as doLayout places them.
            int gridWidth = (layoutMode == LAYOUT_MODE_GRID) ? getMaxChildWidth() : -1;
            Widget child = getFirstMatchingChild();
            while(child != null) {
                int cellWidth = (gridWidth != -1) ? gridWidth : child.getWidth();
                //Horizontal overlap?
                if (posX + cellWidth > width) {
                    //Next row
                    y += largestHeight;
                    largestHeight = 0;
                    posX = 0;
                }
                posX += cellWidth + getStyle().getHorizontalSpacing();
                largestHeight = Math.max(largestHeight, child.getHeight() + getStyle().getVerticalSpacing());
                child = child.getNextMatchingSibling();
            }
            y += largestHeight; 
        }
        // The value is stored even when the container is not laid out yet, but it is read back
        // only once isLaidOut() is true.
        cachedContentHeight = y;
        return y;
    }

    /** 
    * Returns the height of the highest child in the container
    */
    private int getMaxChildHeight() {
        // Returns 0 when there are no children.
        int maxHeight = 0;
        Widget child = getFirstMatchingChild();
        while(child != null) {
            maxHeight = Math.max(maxHeight, child.getHeight());
            child = child.getNextMatchingSibling();
        }
        return maxHeight;
    }

    /**
     * Horizontal mode gives the sum of widths with the spacing between children. For example, 40
     * and 25 with spacing 4 give 69; with no children the result is minus one spacing. Vertical
     * mode gives the widest child. Flow and grid add every width plus one spacing each.
     */
    private int computeContentWidth() {
        int x = 0;
        if (layoutMode == LAYOUT_MODE_HORIZONTAL) {
            Widget child = getFirstMatchingChild();
            while(child != null) {
                x += child.getWidth();
                x += getStyle().getHorizontalSpacing();
                child = child.getNextMatchingSibling();
            }
            x -= getStyle().getHorizontalSpacing();
        } else if (layoutMode == LAYOUT_MODE_VERTICAL){
            x = getMaxChildWidth();
        } else { //Flow/grid layout
            Widget child = getFirstMatchingChild();
            while(child != null) {
                x += child.getWidth();
                x += getStyle().getHorizontalSpacing();   
                // With a width of its own, flow and grid content width never exceeds the inner
                // width. Once the running total passes it, the inner width is returned.
                if (width != -1 && x > getInnerWidth()) {
                    return getInnerWidth();
                }
                child = child.getNextMatchingSibling();
            }
        }
        return x;
    }
    

    /** 
    * Returns the width of the widest child in the container
    */
    private int getMaxChildWidth() {
        // Returns 0 when there are no children.
        int maxWidth = 0;
        Widget child = getFirstMatchingChild();
        while(child != null) {
            maxWidth = Math.max(maxWidth, child.getWidth());
            child = child.getNextMatchingSibling();
        }
        return maxWidth;
    }

    /**
     * First scans forward from the focused child for an available sibling. If none is found, the
     * wrap rule below may return null. Otherwise a scan from the first child returns the first
     * available one, or the focused child itself if it comes first, which callers treat as no
     * move. Example: A, B and C all available, C focused, wrapping on: A is returned.
     */
    private Widget findNextFocusable(boolean includeCurrentWidget) {
        if (focusedChild != null) {
            //First, check if it is an internal focus change on existing container
            Widget current = focusedChild;
            while(current != null) {
                if (current.isAvailable() && current != focusedChild) {
                    return current;
                }
                current = current.getNextMatchingSibling();
            }
        }
            
        //Wrap-around for widgets without keeping the focused child, but horizontal containers keep focus
        if ((!focusWrap || includeCurrentWidget || (keepFocus && layoutMode != LAYOUT_MODE_HORIZONTAL)) && focusedChild != null) {
            return null;
        }
            
        Widget current = getFirstMatchingChild();
        while(current != null) {
            if (current == focusedChild) {
                return focusedChild;
            }
            if (current.isAvailable()) {
                return current;
            }
            current = current.getNextMatchingSibling();
        }
        return null;
    }

    /**
     * Mirror of findNextFocusable. It scans backward from the focused child and, when allowed,
     * wraps to the last child.
     */
    private Widget findPreviousFocusable(boolean includeCurrentWidget) {
        if (focusedChild != null) {
            //First, check if it is an internal focus change on existing container
            Widget current = focusedChild;
            while(current != null) {
                if (current.isAvailable() && current != focusedChild) {
                    return current;
                }
                current = current.getPrevMatchingSibling();
            }
        }

        //Wrap-around for widgets without keeping the focused child, but horizontal containers keep focus
        if ((!focusWrap || includeCurrentWidget || (keepFocus && layoutMode != LAYOUT_MODE_HORIZONTAL)) && focusedChild != null) {
            return null;
        }
            
        Widget current = getLastMatchingChild();
        while(current != null) {
            if (current == focusedChild) {
                return focusedChild;
            }
            if (current.isAvailable()) {
                return current;
            }
            current = current.getPrevMatchingSibling();
        }
        return null;
    }
    
    /**
     * Makes the container remember its focused child while it is unfocused and
     * focus that child again when the container is focused. The argument is ignored.
     */
    public final void setKeepFocus(boolean doKeepFocus) {
        keepFocus = true;
    }
    
    public final boolean isFocusedChildKept() {
        return keepFocus;
    }
    
    /**
     * Stops keyboard focus from wrapping around to the other end of the container.
     * The argument is ignored.
     */
    public final void disableFocusWrap(boolean disabled) {
        focusWrap = false;
    }
    
    /**
     * The argument is not read; wrapping is always switched back on.
     */
    public final void enableFocusWrap(boolean enabled) {
        focusWrap = true;
    }
    
    public final void setAutoExpand(boolean autoExpand) {
        // Only takes effect on the next child addition, removal or layout; the container is not
        // resized here.
        this.autoExpand = autoExpand;
    }
        
    public final void setFocusedChild(Widget child, boolean focusDidCycle) {
        // The old child is always unfocused. A null argument then clears the focus.
        if (focusedChild != null) {
            focusedChild.setFocused(false, focusDidCycle);
        }
        if (child == null) {
            focusedChild = null;
            return;
        }

        // An unavailable child is refused and focus is cleared. The new child is told it has focus
        // only while the container itself is focused. Inside an unfocused container, the choice is
        // only recorded.
        if (child.isAvailable()) {
            focusedChild = child;
        } else {
            focusedChild = null;
        }
        
        if (focusedChild != null && focused) {
            focusedChild.setFocused(true, focusDidCycle);
        }
    }
    
    public final Widget getFocusedChild() {
        return focusedChild;
    }
    
    public final void setLayout(String layoutName) {
        // Any other name leaves the current mode unchanged.
        if (layoutName.equals("flow")) {
            setLayoutMode(LAYOUT_MODE_FLOW);
        } else if (layoutName.equals("horizontal")) {
            setLayoutMode(LAYOUT_MODE_HORIZONTAL);
        } else if (layoutName.equals("vertical")) {
            setLayoutMode(LAYOUT_MODE_VERTICAL);
        } else if (layoutName.equals("grid")) {
            setLayoutMode(LAYOUT_MODE_GRID);
        }
    }
    
    public final void setLayoutMode(int layoutMode) {
        // Stores the mode and calls updateState(7) on every call, even when the mode does not
        // change.
        this.layoutMode = layoutMode;
        updateState(7);
    }

    public final int getLayoutMode() {
        return layoutMode;
    }
    
    public final Widget copy() {
        // The copy gets a newly generated name. The size is taken from the fields, so an
        // auto-sized container stays auto-sized in the copy.
        WidgetContainer copy = new WidgetContainer(generateName());
        copy.autoExpand = autoExpand;
        copy.setLayoutMode(layoutMode);
        copy.setEnabled(isEnabled());
        copy.setVisible(isVisible());
        copy.setStyle(getStyle());
        copy.setWidth(width);
        copy.setHeight(height);
        copy.setDataField(dataField);
        copy.setFilter(filter);
        copy.saveHandlers(dispatcher.getEntries());
        // Each child is copied with its own copy(). The walk starts at firstChild and advances
        // with getNextMatchingSibling. keepFocus, focusWrap, maxExpandSize and the focus state
        // start at their defaults in the copy.
        if (firstChild != null) {
            Widget child = firstChild;
            //Copy each recursively
            while(child != null) {
                copy.addChild(child.copy());
                child = child.getNextMatchingSibling();
            }
        }
        return copy;
    }

    public final void setValue(Object value) {
        super.setValue(value);
    }
    
    public Object getValue() {
        // With a dataSource, the value looked up for dataField is cast to String, so a value of
        // another type throws ClassCastException. Without dataField, the source's name is
        // returned. Without a dataSource, the focused child's value is used, and "" when nothing
        // is focused.
        if (dataSource != null) {
            if(dataField != null) {
                return (String)dataSource.lookup(dataField);
            } else {
                return dataSource.getName();
            }
        } else {
            if (focusedChild != null) {
                return focusedChild.getValue();
            }
        }
        return "";
    }
    
    /**
     * Applies the dataSource to this container and passes it down to its children.
     * Child containers with a filter receive the part of the data selected by
     * their filter instead.
     */
    public void setDataSource(TreeNode dataSource) {
        super.setDataSource(dataSource);
        TreeNode subSource = null;
        Widget child = getFirstMatchingChild();
        while(child != null) {
            //Filter the dataSource 
            if (child instanceof WidgetContainer && child.getFilter() != null) {
                subSource = this.dataSource.select(child.getFilter());
            }
            if (subSource != null) {
                child.setDataSource(subSource);
            } else {
                child.setDataSource(dataSource);
            }
            // Reset on every pass, so one child's filtered selection is never handed to the next
            // child.
            subSource = null;
            child = child.getNextMatchingSibling();
        }        
    }
    
    
}
