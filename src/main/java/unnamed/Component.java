package unnamed;

import javax.microedition.lcdui.Graphics;
import net.prinevo.bemobile.ui.core.UIManager;
import net.prinevo.bemobile.ui.core.Widget;

/**
 * Form widget made of an optional title bar drawn with style2, a scrollable content container
 * below it, and an optional command bar at the bottom of the screen.
 */
public class Component extends Widget  {
	private StyledItem style2;
	private String title ;
	private int barHeight ;
	private int padding ;
	private int itemX = -1 ;
	private int itemY = -1 ;
	private Widget titleBarWidgets ;
    protected ScrollableContainer container ;
	private CommandBar commandBar;

	public Component(String name) {
		super(name);
		titleBarWidgets = new WidgetContainer("titleBarWidgets");
		titleBarWidgets.setParent(this);
		// Creates the container here, so every later method can rely on it being non-null.
		applyPercentWidth();
	}

	protected void applyPercentWidth() {
		// Returns early when the container exists, so repeated calls build it only once.
		if (this.container != null) return ;
		this.container = new ScrollableContainer(this.getName()+"Container");
		this.container.setLayoutMode(2);
		this.container.setFocused(true , true);
		this.container.setParent(this);
		applyPercentHeight();
	}
	protected final void applyPercentHeight() {
		 // Content starts below the border, the padding and the title bar.
		 int x = getStyle().getPaddingLeft()+getRenderStyle().getMarginLeft();
		 int y=(getStyle().getPaddingTop()+padding + barHeight+ getRenderStyle().getMarginTop());
		
		container.setBounds(x, y, getInnerWidth(), getInnerHeight());
	}
	
	/** {@inheritDoc} */
	public final int getInnerHeight() {
		int innerHeight = super.getInnerHeight();
		innerHeight -= padding + barHeight;
		// The command bar's space is taken out only when the form fills the full screen height,
		// because the bar sits at the screen bottom.
		if (commandBar != null && getHeight() == UIManager.instance.getHeight())
		    innerHeight -= commandBar.getHeight();
		return innerHeight;
	}

	public final void setText(String title) {
		this.title = title;
	}

	public final void setTitleHeight(int barHeight) {
		// An unchanged value skips the state update.
		if (this.barHeight == barHeight) return;
		this.barHeight = barHeight;
		updateState(5);
	}

	public final void setSpacing(int padding) {
		if (this.padding == padding) return;
		this.padding = padding;
		updateState(5);
	}
	public final void setTitleStyle(StyledItem style2) {
	    if ( this.style2 != null )
	        this.style2.removeListener(10, this);
		this.style2 = style2;
		this.style2.addListener(10, this);
		updateState(9);
	}

	public final void setTitleWidget(Widget widget) {
		titleBarWidgets.addChild(widget);
		updateState(15);
	}

	public final ScrollableContainer getWidget() {
		return container;
	}
	
	public final void setStyle(StyledItem style) {
		if (container != null) {
			container.setStyle(style);
		}
		super.setStyle(style);
	}
	
	public final void setCommandBar(CommandBar commandBar) {
	    this.commandBar = commandBar;
        if (commandBar != null) commandBar.setParent(this);
        updateState(15);
	}

	/** {@inheritDoc} */
    public final boolean applyAttribute(String name, String value) {
        return container.applyAttribute(name, value);
    }
	/** {@inheritDoc} */
	public final void setFocused(boolean focus, boolean propegate) {
	    super.setFocused(focus, propegate);
		container.setFocused(focus, propegate);
	}
	/** {@inheritDoc} */
    public final Widget findWidget(String id) {
        // Matches its own name case-insensitively, then searches only the container.
        if (this.getName().equalsIgnoreCase(id)) return this;
        Widget child = null ;
        return ((child=container.findWidget(id)) !=null) ? child : null;  
    }
	    
	/** {@inheritDoc} */
	public final Widget findSibling(String name) {
	    if (this.getName().equalsIgnoreCase(name)) return this;
	    Widget sibling = null;
        return((sibling = container.findSibling(name)) !=null) ? sibling: null;
	}	
	/** {@inheritDoc} */
	public final Widget findByName(String name){
	    return container.findByName(name);
	}

	/** {@inheritDoc} */     
	public final boolean handleKey(int key, int modifiers) {
	    // The command bar gets keys first, then the container, then the base widget.
	    if ((commandBar!=null) && (commandBar.handleKey(key, modifiers))) {
            return true;
        }
		if (container.handleKey(key, modifiers))
			return true;
		return super.handleKey(key,modifiers);
	}
	/** {@inheritDoc} */
	public final boolean handleKeyUp(int key, int modifiers){
	    if ((commandBar!=null ) && (commandBar.handleKeyUp(key,modifiers))) {
            return true;
        }
		if (container.handleKeyUp(key, modifiers))
			return true;
		return false;
	}
	/** {@inheritDoc} */
	public final void doLayout() {
		// Clears the cached title position so paintSelf recomputes it against the new layout.
		itemX = -1;
		itemY = -1;
		if (title != null && style2 == null) {
			// A title with no explicit style falls back to defaultStyle, and the bar height then
			// follows that style's animation height.
			this.style2 = StyleRegistry.INSTANCE.getStyle("defaultStyle");
			this.barHeight = style2.getNormalStyle().getAnimation().getHeight();
		}
		
		if (commandBar != null) {
		    // Placed in screen coordinates at the bottom, across the full screen width.
		    commandBar.setBounds(0, UIManager.instance.getHeight() - commandBar.getHeight(),
                    UIManager.instance.getWidth(), commandBar.getHeight());            
		}
		
		Widget w;
		int x = getX() + (style2 != null ? style2.getPaddingLeft() :0);
		int y = getY() + (style2 != null ? style2.getPaddingTop(): 0);
		int leftEdge = 0;
		int rightEdge = 0;
		for (w = titleBarWidgets.getFirstMatchingChild(); w != null; w = w.getNextMatchingSibling()) {
			//Position widgets along the center and right of the bar
		    int newX = x;
			int newY = y;
			if (w.getStyle().getPaddingValue() == 1) { //center
				// Centred widgets shift right by the width already used, so several of them sit
				// side by side.
				newX = ((getWidth() - w.getWidth()) >> 1) + leftEdge;
				if (newX < x){
					newX = x + (style2 != null?style2.getPaddingValue():0);
				}
				leftEdge = leftEdge +  (style2 != null ? style2.getPaddingValue() : 0) + w.getWidth();
			} else if (w.getStyle().getPaddingValue() == 2) { //right
				newX = getWidth() - w.getWidth() - rightEdge - (style2 != null ? style2.getPaddingRight() : 0);
				// Right-aligned widgets stack leftward from the right edge.
				rightEdge = rightEdge +  (style2 != null ? style2.getPaddingValue() : 0) +w.getWidth();
			} 
			if (w.getStyle().getMarginValue() == 1) { //center
				newY = Math.max((barHeight-w.getHeight())>>1, y);
			} else if (w.getStyle().getMarginValue() == 2) { //bottom
				newY = Math.max(y + (style2 != null ? style2.getPaddingBottom() : 0) + barHeight - w.getHeight(), y);
			}
			w.setPosition(newX, newY);
		}
		
		// barHeight may have changed above, so the container bounds are recomputed before its
		// layout.
		applyPercentHeight();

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
		paintCommandBar(g);
	}
	
	public final void paintSelf (Graphics g )
	{
	    super.paintSelf(g);
		container.render(g);
		if (style2 != null) {
			// The title bar is drawn over the top barHeight rows, after the container.
			drawBorder(g, style2.getNormalStyle(), 0, 0, getWidth(), barHeight);
			drawStyle(g, style2.getNormalStyle(), 0, 0, getWidth(), barHeight);
			
			// The title position is computed once per layout and cached in itemX and itemY.
			if (itemX == -1 && itemY == -1) {
				int x = getStyle().getPaddingLeft();
				int y = getStyle().getPaddingTop();

				if (style2.getPaddingValue() == 1) {//center
					x = (getWidth() - (style2.getPaddingLeft() + style2.getPaddingRight() + style2.getNormalStyle().getAnimation().getStringWidth(title))) >> 1;
				} else if (style2.getPaddingValue() == 2) {//right
					x = getWidth() - style2.getPaddingRight() - style2.getNormalStyle().getAnimation().getStringWidth(title);
				} 
				if (style2.getMarginValue() == 1) {//center
					y = (barHeight - style2.getNormalStyle().getAnimation().getHeight()) >> 1;
				} else if (style2.getMarginValue() == 2) {//bottom
					y = barHeight - style2.getPaddingBottom() - style2.getNormalStyle().getAnimation().getHeight();
				}
				itemX = x;
				itemY = y;
			}
			if (title != null) style2.getNormalStyle().getAnimation().drawString(g, title, itemX, itemY);
			
			for (Widget w = titleBarWidgets.getFirstMatchingChild(); w != null; w = w.getNextMatchingSibling()) {
			    Graphics g2 = g;
                w.render(g2);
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
    public final void setValue(Object x){
    	if( x instanceof TreeNode )
    		container.setDataSource((TreeNode) x);
    	else
    		container.setValue(x);
    }
    public final Object getValue(){
    	// Returns the focused child's value, or null when nothing is focused.
    	if( container.getFocusedChild() !=null )
    		return container.getFocusedChild().getValue();
    	return null;
    }
    public final Widget copy(){
		return null;
	}
    
    public String toString(){
        StringBuffer result = new StringBuffer() ;
        result.append(super.toString());
        result.append("\nContainer Children: \n");
        result.append(container.toString());
        return result.toString();
    }
}
