/*
 * Lays out and paints a form with a title bar, a content container and a command bar. doLayout
 * first resets the cached title position. It then places the command bar and the title widgets,
 * and after that calls placeContainer and lays out the container, so barHeight and padding are
 * read at that point. Keys, events, focus, show and hide, values and widget lookups go on to the
 * container, and the command bar gets the first chance at key presses.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import net.prinevo.bemobile.ui.core.UIManager;
import net.prinevo.bemobile.ui.core.Widget;

/**
 * Form widget made of an optional title bar drawn with titleStyle, a scrollable content container
 * below it, and an optional command bar at the bottom of the screen.
 */
public class Component extends Widget  {
	/**
	 * The form adds itself as a listener on this style when it is set; doLayout falls back to the
	 * registry's defaultStyle when a title exists but no style was given.
	 */
	private StyledItem titleStyle;
	private String title ;
	/**
	 * Title bar height in pixels; the container starts below it, and getInnerHeight subtracts it.
	 */
	private int barHeight ;
	/**
	 * Gap between the title bar and the container, also subtracted from the inner height.
	 */
	private int padding ;
	/**
	 * Cached title text position; -1 in both fields makes paintSelf recompute it, and doLayout
	 * sets them back to -1.
	 */
	private int titleX = -1 ;
	private int titleY = -1 ;
	/**
	 * Holder for the widgets drawn inside the title bar; its parent is this form, not the content
	 * container.
	 */
	private Widget titleBarWidgets ;
    protected ScrollableContainer container ;
	/**
	 * Optional bar placed at the bottom of the whole screen rather than inside this form's bounds.
	 */
	private CommandBar commandBar;

	public Component(String name) {
		super(name);
		titleBarWidgets = new WidgetContainer("titleBarWidgets");
		titleBarWidgets.setParent(this);
		// Runs during construction, so a subclass override runs before that subclass's own fields
		// are initialised.
		createContainer();
	}

	protected void createContainer() {
		// Keeps an existing container, so repeated calls do not replace it.
		if (this.container != null) return ;
		this.container = new ScrollableContainer(this.getName()+"Container");
		this.container.setLayoutMode(2);
		this.container.setFocused(true , true);
		this.container.setParent(this);
		// padding and barHeight are still zero at construction time, so the container starts at
		// the top until doLayout places it again.
		placeContainer();
	}
	protected final void placeContainer() {
		 int x = getStyle().getPaddingLeft()+getRenderStyle().getMarginLeft();
		 // Example: top padding 2, spacing 4, barHeight 20 and top margin 0 give y = 26.
		 int y=(getStyle().getPaddingTop()+padding + barHeight+ getRenderStyle().getMarginTop());
		
		container.setBounds(x, y, getInnerWidth(), getInnerHeight());
	}
	
	/** {@inheritDoc} */
	public final int getInnerHeight() {
		int innerHeight = super.getInnerHeight();
		// Example: inner height 300, spacing 4 and bar 20 leave 276; on a full-screen form a
		// command bar 30 high leaves 246.
		innerHeight -= padding + barHeight;
		// The command bar is subtracted only when this form is exactly as tall as the screen.
		if (commandBar != null && getHeight() == UIManager.instance.getHeight())
		    innerHeight -= commandBar.getHeight();
		return innerHeight;
	}

	public final void setText(String title) {
		// Only stores the text; its drawn position is recomputed after the next doLayout clears
		// the cache.
		this.title = title;
	}

	public final void setTitleHeight(int barHeight) {
		// An unchanged value returns early, so no state update is raised.
		if (this.barHeight == barHeight) return;
		this.barHeight = barHeight;
		updateState(5);
	}

	public final void setSpacing(int padding) {
		if (this.padding == padding) return;
		this.padding = padding;
		updateState(5);
	}
	public final void setTitleStyle(StyledItem titleStyle) {
	    // Detaches from the previous style first, so this form stays registered only with the
	    // current one.
	    if ( this.titleStyle != null )
	        this.titleStyle.removeListener(10, this);
		this.titleStyle = titleStyle;
		// The argument must be non-null, since addListener is called on it.
		this.titleStyle.addListener(10, this);
		updateState(9);
	}

	public final void setTitleWidget(Widget widget) {
		// Added widgets are positioned by doLayout according to their own alignment and drawn by
		// paintSelf.
		titleBarWidgets.addChild(widget);
		updateState(15);
	}

	public final ScrollableContainer getWidget() {
		return container;
	}
	
	public final void setStyle(StyledItem style) {
		if (container != null) {
			// The content container gets the same style as the form.
			container.setStyle(style);
		}
		super.setStyle(style);
	}
	
	public final void setCommandBar(CommandBar commandBar) {
	    this.commandBar = commandBar;
        // Passing null removes the bar from layout, painting, events and key handling.
        if (commandBar != null) commandBar.setParent(this);
        updateState(15);
	}

	/** {@inheritDoc} */
    public final boolean applyAttribute(String name, String value) {
        // Attributes go only to the content container, not to this form.
        return container.applyAttribute(name, value);
    }
	/** {@inheritDoc} */
	public final void setFocused(boolean focus, boolean propegate) {
	    super.setFocused(focus, propegate);
		container.setFocused(focus, propegate);
	}
	/** {@inheritDoc} */
    public final Widget findWidget(String id) {
        // Matches this form's own name case-insensitively, then searches the container; the title
        // bar and command bar are not searched.
        if (this.getName().equalsIgnoreCase(id)) return this;
        return container.findWidget(id);
    }
	    
	/** {@inheritDoc} */
	public final Widget findSibling(String name) {
	    if (this.getName().equalsIgnoreCase(name)) return this;
        return container.findSibling(name);
	}	
	/** {@inheritDoc} */
	public final Widget findByName(String name){
	    // Unlike findWidget, this form's own name is not checked.
	    return container.findByName(name);
	}

	/** {@inheritDoc} */     
	public final boolean handleKey(int gameAction, int keyCode) {
	    // The command bar goes first, then the container, then the base widget; the first one that
	    // returns true stops the rest.
	    if ((commandBar!=null) && (commandBar.handleKey(gameAction, keyCode))) {
            return true;
        }
		if (container.handleKey(gameAction, keyCode))
			return true;
		return super.handleKey(gameAction, keyCode);
	}
	/** {@inheritDoc} */
	public final boolean handleKeyUp(int gameAction, int keyCode){
	    if ((commandBar!=null ) && (commandBar.handleKeyUp(gameAction, keyCode))) {
            return true;
        }
		if (container.handleKeyUp(gameAction, keyCode))
			return true;
		// Key releases never reach the base widget's handler.
		return false;
	}
	/** {@inheritDoc} */
	public final void doLayout() {
		// Clearing the cache makes paintSelf compute the title position again for the new size.
		titleX = -1;
		titleY = -1;
		if (title != null && titleStyle == null) {
			// A title without a style gets the registry default, and barHeight becomes that font's
			// height, replacing any value from setTitleHeight.
			this.titleStyle = StyleRegistry.INSTANCE.getStyle("defaultStyle");
			this.barHeight = titleStyle.getNormalStyle().getFont().getHeight();
		}
		
		if (commandBar != null) {
		    // Full screen width and flush with the screen bottom, whatever this form's position.
		    commandBar.setBounds(0, UIManager.instance.getHeight() - commandBar.getHeight(),
                    UIManager.instance.getWidth(), commandBar.getHeight());            
		}
		
		Widget w;
		int x = getX() + (titleStyle != null ? titleStyle.getPaddingLeft() :0);
		int y = getY() + (titleStyle != null ? titleStyle.getPaddingTop(): 0);
		// leftEdge and rightEdge add up the width already taken by centred and right-aligned
		// widgets, so the next one is placed beside the previous.
		int leftEdge = 0;
		int rightEdge = 0;
		for (w = titleBarWidgets.getFirstMatchingChild(); w != null; w = w.getNextMatchingSibling()) {
			//Position widgets along the center and right of the bar
		    int newX = x;
			int newY = y;
			if (w.getStyle().getHorizontalAlign() == 1) { //center
				// Example: form width 240 and a widget 40 wide give 100 plus leftEdge, which is
				// kept no smaller than x.
				newX = ((getWidth() - w.getWidth()) >> 1) + leftEdge;
				if (newX < x){
					newX = x + (titleStyle != null?titleStyle.getHorizontalAlign():0);
				}
				leftEdge = leftEdge +  (titleStyle != null ? titleStyle.getHorizontalAlign() : 0) + w.getWidth();
			} else if (w.getStyle().getHorizontalAlign() == 2) { //right
				// Example with no title style: in a form 240 wide, a first widget 30 wide goes to
				// 210, and a second one 20 wide goes to 240 - 20 - 30 = 190.
				newX = getWidth() - w.getWidth() - rightEdge - (titleStyle != null ? titleStyle.getPaddingRight() : 0);
				rightEdge = rightEdge +  (titleStyle != null ? titleStyle.getHorizontalAlign() : 0) +w.getWidth();
			} 
			if (w.getStyle().getVerticalAlign() == 1) { //center
				newY = Math.max((barHeight-w.getHeight())>>1, y);
			} else if (w.getStyle().getVerticalAlign() == 2) { //bottom
				// Puts the widget's bottom at the bar bottom plus the paddings, but never above y.
				newY = Math.max(y + (titleStyle != null ? titleStyle.getPaddingBottom() : 0) + barHeight - w.getHeight(), y);
			}
			w.setPosition(newX, newY);
		}
		
		// The container is placed only after the title settings are final, and then laid out; the
		// command bar is laid out last.
		placeContainer();

		container.layout();

		if (commandBar != null) commandBar.layout();
	}
	public final void processEvents(){
		super.processEvents();
		container.processEvents();
		if (commandBar != null) commandBar.processEvents();
	}
	
	/** {@inheritDoc} */
	public final void renderAt( Graphics g , int x, int y, int layoutX )
	{
		super.renderAt(g, x, y, layoutX);
		// Painted after the form, so the command bar sits on top of it.
		paintCommandBar(g);
	}
	
	public final void paintSelf (Graphics g )
	{
	    super.paintSelf(g);
		// Content is drawn first, and the title bar is drawn over it.
		container.render(g);
		if (titleStyle != null) {
			drawBorder(g, titleStyle.getNormalStyle(), 0, 0, getWidth(), barHeight);
			drawStyle(g, titleStyle.getNormalStyle(), 0, 0, getWidth(), barHeight);
			
			// The title position is computed once per layout and cached in titleX and titleY.
			if (titleX == -1 && titleY == -1) {
				int x = getStyle().getPaddingLeft();
				int y = getStyle().getPaddingTop();

				if (titleStyle.getHorizontalAlign() == 1) {//center
					// Example: width 240, title paddings 4 and 4, and text 100 wide give (240 -
					// 108) >> 1 = 66.
					x = (getWidth() - (titleStyle.getPaddingLeft() + titleStyle.getPaddingRight() + titleStyle.getNormalStyle().getFont().getStringWidth(title))) >> 1;
				} else if (titleStyle.getHorizontalAlign() == 2) {//right
					x = getWidth() - titleStyle.getPaddingRight() - titleStyle.getNormalStyle().getFont().getStringWidth(title);
				} 
				if (titleStyle.getVerticalAlign() == 1) {//center
					// Example: bar 20 high and a font 12 high give y = 4.
					y = (barHeight - titleStyle.getNormalStyle().getFont().getHeight()) >> 1;
				} else if (titleStyle.getVerticalAlign() == 2) {//bottom
					y = barHeight - titleStyle.getPaddingBottom() - titleStyle.getNormalStyle().getFont().getHeight();
				}
				titleX = x;
				titleY = y;
			}
			// The bar and title widgets are drawn whenever a title style exists, but the text only
			// when a title is set.
			if (title != null) titleStyle.getNormalStyle().getFont().drawString(g, title, titleX, titleY);
			
			for (Widget w = titleBarWidgets.getFirstMatchingChild(); w != null; w = w.getNextMatchingSibling()) {
                w.render(g);
			}
		}
	}
	/** {@inheritDoc} */
    public final void paintWidget(Graphics g) {
        super.paintWidget(g);
        paintCommandBar(g);        
    }
	/** {@inheritDoc} */
	public final String getTypeName(){
		return "form";
	}
	public final void show() {
	    super.show();
	    container.show();
	    if (commandBar != null) commandBar.show();
	}
	public final void hide() {
	    super.hide();
	    container.hide();
	    if (commandBar != null) commandBar.hide();
	}
    public final void setDataSource(TreeNode e) {
        container.setDataSource(e);
    }
    public final TreeNode getDataSource() {
        return container.getDataSource();
    }
    private void paintCommandBar(Graphics g) {
        if (commandBar == null ) {
            return ;
        }
        commandBar.render(g);
    }
    public final void setValue(Object value){
    	// A TreeNode becomes the container's data source; any other value goes to the container's
    	// setValue.
    	if( value instanceof TreeNode )
    		container.setDataSource((TreeNode) value);
    	else
    		container.setValue(value);
    }
    public final Object getValue(){
    	// Returns the focused child's value, or null when no child of the container has focus.
    	if( container.getFocusedChild() !=null )
    		return container.getFocusedChild().getValue();
    	return null;
    }
    public final Widget copy(){
		return null;
	}
    
    public String toString(){
        // Prints this widget followed by the container's own description.
        StringBuffer result = new StringBuffer() ;
        result.append(super.toString());
        result.append("\nContainer Children: \n");
        result.append(container.toString());
        return result.toString();
    }
}
