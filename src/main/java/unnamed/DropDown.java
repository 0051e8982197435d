/*
 * A text field that opens an animated list of items below itself and shows the chosen item's text.
 * The list is a Repeater held in dropDownContainer, and children, data source, data field and
 * unknown attributes are passed on to it. A state field moves between closed, opening, open and
 * closing, and renderAt steps the list height each frame toward its target. Key presses, typed
 * text and setValue all pick an item through setSelectedWidget, which updates the shown text and
 * closes the list.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import net.prinevo.bemobile.ui.core.Widget;

public final class DropDown extends TextInput {

    private ScrollableContainer dropDownContainer;

    /**
     * Holds one of the four STATE_ constants; only STATE_NORMAL means the list is fully open and
     * takes keys first.
     */
    private int state = STATE_NONE;

    private boolean inputEnabled = true;

    private int iconColour = 0x00;

    private int iconWidth = 8;

    private int iconHeight = 8;

    private int iconX = -1;

    private int iconY = -1;

    private boolean iconVisible = true;

    private static final int STATE_NONE = 0;

    private static final int STATE_PULL_DOWN = 1;

    private static final int STATE_NORMAL = 2;

    private static final int STATE_PULL_UP = 3;

    /**
     * Animation endpoints in pixels: scrollOffset is the list's current height, moved toward
     * scrollTarget each frame.
     */
    private int scrollTarget = 0;

    private int scrollOffset = 0;

    private Widget selectedWidget = null;

    private String containerStyle = null;

    private String containerItemStyle = null;

    private StyledItem containerItem = null;

    /**
     * Set once the container styles are applied, so later layouts do not apply them to the
     * children again.
     */
    private boolean styleApplied = false;

    public DropDown(final String name) {
        super(name);
        buildContainer();
    }

    /**
     * Creates the list once, then on every call sets its position and width so it stays directly
     * under the field at the same width. Named styles are resolved here because applyAttribute
     * only stores the style names.
     */
    private void buildContainer() {
        if (dropDownContainer == null) {
            dropDownContainer = new Repeater(new StringBuffer().append(getName()).append("DropDownContainer").toString());
            dropDownContainer.setParent(this);
            dropDownContainer.setLayoutMode(0);
            dropDownContainer.setStyle(StyleRegistry.createScrollableStyle());
            dropDownContainer.setAutoExpand(true);
            dropDownContainer.setMatchMode(1);
            dropDownContainer.getStyle().setSpacing(1);
            dropDownContainer.applyAttribute("mutuallyExclusive", "true");
        }

        if ((containerItemStyle != null || containerStyle != null) && !styleApplied) {
            if (containerItemStyle != null) {
                containerItem = StyleRegistry.INSTANCE.getStyle(containerItemStyle);
                for (Widget child = dropDownContainer.getFirstMatchingChild(); child != null; child = child.getNextMatchingSibling()) {
                    child.setStyle(containerItem);
                }
            }

            if (containerStyle != null) {
                final StyledItem item = StyleRegistry.INSTANCE.getStyle(containerStyle);
                if (item != null) {
                    dropDownContainer.setStyle(item);
                }
            }
            styleApplied = true;
        }

        dropDownContainer.setPosition(getX(), getY() + getHeight());
        dropDownContainer.setWidth(getWidth());
        dropDownContainer.layout();
    }

    /**
     * A request to open does nothing while the list is empty. From closed or closing, opening
     * restarts the animation from height 0 up to the list height; from open or opening, the
     * requested state is stored as it is. Closing mirrors this, from the full height down to 0.
     * Focus follows: the list loses focus when closed, and otherwise the selected widget gets
     * focus.
     */
    private void setState(final int state) {
        if (state == STATE_NORMAL || state == STATE_PULL_DOWN) {
            if (!dropDownContainer.hasChildren()) {
                // don't pull down if no children
            } else {
                if (this.state == STATE_NONE || this.state == STATE_PULL_UP) {
                    this.state = STATE_PULL_DOWN;
                    scrollTarget = dropDownContainer.getHeight();
                    scrollOffset = 0;
                } else {
                    this.state = state;
                }
            }
        } else {
            if (this.state == STATE_NORMAL || this.state == STATE_PULL_DOWN) {
                this.state = STATE_PULL_UP;
                scrollTarget = 0;
                scrollOffset = dropDownContainer.getHeight();
            } else {
                this.state = state;
            }
        }

        if (this.state == STATE_NONE) {
            dropDownContainer.setFocused(false, true);
        } else {
            dropDownContainer.setFocused(true, true);
            dropDownContainer.setFocusedChild(selectedWidget, true);
        }
    }

    /**
     * Deselects the previous item, takes the new item's label (or its value if it is not a
     * BaseWidget) as the field text, and asks to close the list; if the list is open, this starts
     * the closing animation.
     */
    private void setSelectedWidget(final Widget widget) {
        if (this.selectedWidget != null) {
            this.selectedWidget.setSelected(false);
        }
        this.selectedWidget = widget;

        if (this.selectedWidget != null) {
            selectedWidget.setFocused(true, true);
            if (this.selectedWidget instanceof BaseWidget) {
                super.setValue(((BaseWidget) selectedWidget).getLabel());
            } else {
                super.setValue(selectedWidget.getValue());
            }
        }
        setState(STATE_NONE);
    }

    /**
     * This class's own attributes are checked first, then those of TextInput, and any other name
     * is passed to the list, whose result is returned.
     */
    public final boolean applyAttribute(final String name, final String value) {
        if (name.equals("iconColour")) {
            this.iconColour = StringUtil.parseHex(value);
            return true;
        } else if (name.equals("iconWidth")) {
            this.iconWidth = StringUtil.parseIntOrNegative(value);
            return true;
        } else if (name.equals("iconHeight")) {
            this.iconHeight = StringUtil.parseIntOrNegative(value);
            return true;
        } else if (name.equals("inputEnabled")) {
            this.inputEnabled = StringUtil.isTrue(value);
            return true;
        } else if (name.equals("containerStyle")) {
            this.containerStyle = value;
            return true;
        } else if (name.equals("containerItemStyle")) {
            this.containerItemStyle = value;
            return true;
        } else if (name.equals("iconVisible")) {
            this.iconVisible = StringUtil.isTrue(value);
            return true;
        }

        if (super.applyAttribute(name, value)) {
            return true;
        } else {
            return dropDownContainer.applyAttribute(name, value);
        }
    }

    public final void processEvents() {
        super.processEvents();
        this.dropDownContainer.processEvents();
    }

    /**
     * Losing focus sets the state straight to closed and skips the closing animation.
     */
    public final void setFocused(final boolean focused, final boolean applyRecursively) {
        if (!focused) {
            state = STATE_NONE;
        }
        super.setFocused(focused, applyRecursively);
    }

    /**
     * State updates reach TextInput only while the list is closed or fully open, not during an
     * animation.
     */
    public final void updateState(final int mode) {
        if (state == STATE_NORMAL || state == STATE_NONE) {
            super.updateState(mode);
        }
    }

    protected final void doLayout() {
        super.doLayout();
        buildContainer();
        computeIconPosition();
    }

    /**
     * Layer 0 draws the field itself; any other layer draws the list while it is not closed.
     * During an animation, each call adds Layout.scaledDifference of target and offset to the
     * height and lays the list out again, and once the offset equals the target the state switches
     * to open or closed.
     */
    public final void renderAt(final Graphics g, final int x, final int y, final int layer) {
        if (layer == 0) {
            super.renderAt(g, x, y, layer);
        } else if (state != STATE_NONE) {
            if (state == STATE_PULL_DOWN || state == STATE_PULL_UP) {
                scrollOffset += Layout.scaledDifference(scrollTarget, scrollOffset);
                dropDownContainer.setHeight(scrollOffset);

                dropDownContainer.layout();

                if (scrollTarget == scrollOffset) {
                    if (state == STATE_PULL_UP) {
                        setState(STATE_NONE);
                    } else {
                        setState(STATE_NORMAL);
                    }
                }
            }
            dropDownContainer.renderAt(g, x, y, 0);
        }
    }

    protected final void paintText(final Graphics graphics) {
        super.paintText(graphics);
        if (iconVisible) {
            // The positions are -1 until computeIconPosition has run, so they are computed at the
            // first paint if layout has not done it yet.
            if (iconX == -1 || iconY == -1) {
                computeIconPosition();
            }
            final int oldcolor = graphics.getColor();
            graphics.setColor(iconColour);
            // The arrow points down while the list is closed, and left while it is opening, open
            // or closing.
            if (state == STATE_NONE) {
                // arrow pointing down
                graphics.fillTriangle(iconX, iconY, iconX + iconWidth, iconY, iconX + (iconWidth >> 1), iconY
                        + iconHeight);
            } else {
                // arrow pointing left
                graphics.fillTriangle(iconX, iconY + (iconHeight >> 1), iconX + iconWidth, iconY, iconX + iconWidth,
                        iconY + iconHeight);
            }
            graphics.setColor(oldcolor);
        }
    }

    public final String getTypeName() {
        return "dropDown";
    }

    public final int getDefaultValue() {
        return 2;
    }

    /**
     * While the list is fully open it gets the first chance at the key. Otherwise, if typing is
     * enabled and TextInput takes the key, the list is filtered by the new text and opened. A
     * select key that nothing took toggles the list: a closed or closing list opens, and an open
     * list commits its focused item and closes; onClick fires in both cases.
     */
    public final boolean handleKey(final int action, final int keyCode) {
        boolean result = false;

        if (state == STATE_NORMAL) {
            if (dropDownContainer.handleKey(action, keyCode)) {
                return true;
            }
        }

        if (inputEnabled && (result = super.handleKey(action, keyCode))) {
            dropDownContainer.setMatchText(getText());
            if (state == STATE_NONE) {
                setState(STATE_PULL_DOWN);
            } else if (state == STATE_PULL_UP) {
                setState(STATE_PULL_DOWN);
            }
        }

        if (!result && keyCode == -5) {
            setPressed(true);
            result = true;
            if (state == STATE_NONE || state == STATE_PULL_UP) {
                setState(STATE_PULL_DOWN);
            } else {
                // Only a fully open list commits an item; pressing during the opening animation
                // just reverses it.
                if (state == STATE_NORMAL) {
                    setSelectedWidget(dropDownContainer.getFocusedChild());
                }
                setState(STATE_PULL_UP);
            }
            fireEvent("onClick");
        }
        return result;
    }

    public final Object getValue() {
        if (selectedWidget == null) {
            return null;
        }

        return selectedWidget.getValue();
    }

    /**
     * Returns the same as getValue: the selected item's value, or null before anything is
     * selected.
     */
    public final Object getData() {
        if (selectedWidget == null) {
            return null;
        }

        return selectedWidget.getValue();
    }

    /**
     * A TreeNode becomes the list's data source. Any other value selects the first list item whose
     * value equals it; if none matches, a temporary item widget holding the value is created and
     * selected without being added to the list.
     */
    public final void setValue(final Object value) {
        if (value == null) {
            return;
        }

        if (value instanceof TreeNode) {
            dataSource = (TreeNode) value;
            setDataSource(dataSource);
            return;
        }

        Widget matchingWidget = null;
        for (Widget child = dropDownContainer.getFirstMatchingChild(); child != null; child = child
                .getNextMatchingSibling()) {
            if (child.getValue() != null && child.getValue().equals(value)) {
                matchingWidget = child;
                break;
            }
        }

        if (matchingWidget != null) {
            setSelectedWidget(matchingWidget);
        } else {
            final BaseWidget item = (BaseWidget) StyleRegistry.INSTANCE.createWidget("item", new StringBuffer().append(getName()).append("SelectedWidgetTemp").toString());
            item.setValue(value);
            item.setWidth("0.9");
            setSelectedWidget(item);
        }
    }

    public final Widget insertChild(final Widget child, final Widget sibling, final boolean after) {
        if (selectedWidget == null) {
            // The first inserted item becomes the default selection.
            setSelectedWidget(child);
        }
        return dropDownContainer.insertChild(child, sibling, after);
    }

    public final void addWidget(final Widget widget) {
        dropDownContainer.addChild(widget);
    }

    public final void clearWidgets() {
        dropDownContainer.removeAllChildren();
    }

    /**
     * Matches this widget's own name first, then searches the list's items.
     */
    public final Widget findWidget(final String name) {
        if (this.name != null && this.name.equals(name)) {
            return this;
        }

        return dropDownContainer.findWidget(name);
    }

    public final int getPreferredWidth() {
        return Math.max(getWidth(), dropDownContainer.getWidth());
    }

    public final boolean hasChildren() {
        return dropDownContainer.hasChildren();
    }

    public final void setDataSource(final TreeNode resource) {
        dropDownContainer.setDataSource(resource);
    }

    public final TreeNode getDataSource() {
        return dropDownContainer.getDataSource();
    }

    public final void setDataField(final String field) {
        dropDownContainer.setDataField(field);
    }

    /**
     * Centres the icon vertically and places it 5 pixels left of the right padding; for example,
     * height 30, width 100, right padding 4 and an 8-pixel icon give iconY = 22 >> 1 = 11 and
     * iconX = 100 - 4 - 8 - 5 = 83.
     */
    private void computeIconPosition() {
        iconY = (super.getHeight() - iconHeight) >> 1;
        iconX = super.getWidth() - getStyle().getPaddingRight() - iconWidth - 5;
    }

}
