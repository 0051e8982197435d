/*
 * Drop-down widget: a header row that, when pressed, opens a scrollable list of items below it,
 * with an optional select-all item first and clear-all item last. Adding items, data sources,
 * filters and unrecognised attributes are all passed to the inner list. Opening and closing run as
 * a state machine in the state field: key presses call toggle, setState picks the animation
 * target, and each renderAt frame moves scrollOffset toward targetScroll and resizes the list
 * until the animation ends. setOpen hands focus to the list and remembers the focused item, so
 * that item regains focus on the next open.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import net.prinevo.bemobile.ui.core.Widget;

/**
 * Dropdown menu class
 */
public final class ExpandableList extends BaseWidget {
    /**
     * Both flags start true, so build adds the select-all and clear-all items when the list is
     * first created.
     */
    private boolean selectAllEnabled = true;
    private Widget selectAllItem = null;
    private boolean clearAllEnabled = true;
    private Widget clearAllItem = null;
    private boolean dirty = false;
    private ScrollableContainer list;

    /**
     * 0 closed, 1 opening, 2 open, 3 closing, as driven by setState and renderAt.
     */
    private int state = 0;
    private int iconColour = 0;
    private int iconWidth = 8;
    private int iconHeight = 8;
    /**
     * -1 marks the icon position as not yet computed; paintText computes it lazily.
     */
    private int iconX = -1;
    private int iconY = -1;

    /**
     * targetScroll is the list height being animated toward, scrollOffset the height applied so
     * far.
     */
    private int targetScroll = 0;
    private int scrollOffset = 0;

    /**
     * Item that had focus when the list last lost focus, or that setValue matched; setOpen gives
     * it focus again on open.
     */
    private Widget selectedItem = null;

    public ExpandableList(String name) {
        super(name);
        setFocusable(true);
        build();
    }

    /**
     * The inner list is created only once, but every call places it directly below the header and
     * matches its width, so the list follows the widget's layout.
     */
    private void build() {
        if (list == null) {
            list = new Repeater(new StringBuffer().append(getName()).append("ListContainer").toString());

            list.setParent(this);
            list.setStyle(StyleRegistry.createScrollableStyle());
            list.setAutoExpand(true);
            list.setMatchMode(1);
            list.setKeepFocus(true);
            list.setLayoutMode(0);
            // Focus wrap depends on the layout mode, so it is set after setLayoutMode.
            updateFocusWrap();
            if (selectAllEnabled) {
                addSelectAllItem();
            }
            if (clearAllEnabled) {
                addClearAllItem();
            }
        }
        list.setPosition(getX(), getY() + height);
        list.setWidth(getWidth());
        if (pendingState == 8 || pendingState == 10 || pendingState == 7) {
            list.layout();
        }
    }

    /**
     * Own attributes are tried first, then the base widget's, and any other name is passed to the
     * inner list. The result is true when one of them accepted it.
     */
    public final boolean applyAttribute(String name, String value) {
        if (name.equals("iconColour")) {
            iconColour = StringUtil.parseHex(value);
            return true;
        }
        if (name.equals("iconWidth")) {
            iconWidth = StringUtil.parseIntOrNegative(value);
            return true;
        }
        if (name.equals("iconHeight")) {
            iconHeight = StringUtil.parseIntOrNegative(value);
            return true;
        }
        if (name.equals("inputEnabled")) {
            StringUtil.isTrue(value);
            return true;
        }
        if (name.equals("containerStyle")) {
            StyledItem style;

            // An unknown style name leaves the list style unchanged, but the attribute still
            // counts as handled.
            if ((style = StyleRegistry.INSTANCE.getStyle(value)) != null)
                list.setStyle(style);
            return true;
        }
        if (name.equals("addSelectAll")) {
            boolean enabled = StringUtil.isTrue(value);

            // The item is added or removed only when the flag changes, so repeating the same value
            // does nothing.
            if (selectAllEnabled != enabled) {
                selectAllEnabled = enabled;
                if (selectAllEnabled) {
                    addSelectAllItem();
                } else {
                    if (selectAllItem != null) {
                        list.removeChild(selectAllItem);
                        selectAllItem = null;
                    }
                }
            }
            return true;
        }
        if (name.equals("addClearAll")) {
            boolean enabled = StringUtil.isTrue(value);

            if (clearAllEnabled != enabled) {
                clearAllEnabled = enabled;
                if (clearAllEnabled) {
                    addClearAllItem();
                } else {
                    if (clearAllItem != null) {
                        list.removeChild(clearAllItem);
                        clearAllItem = null;
                    }
                }
            }
            return true;
        }
        if (name.equals("containerLayout")) {
            list.setLayout(value);
            updateFocusWrap();
            return true;
        }
        if (super.applyAttribute(name, value))
            return true;
        // A list attribute may change its layout mode, so focus wrap is refreshed after it.
        if (list.applyAttribute(name, value)) {
            updateFocusWrap();
            return true;
        }
        return false;
    }

    private void updateFocusWrap() {
        if (list.getLayoutMode() == 0) {
            list.disableFocusWrap(false);
            return;
        }
        list.enableFocusWrap(true);
    }

    /**
     * Opening requests (1 or 2) act only while the list has children. From closed or closing they
     * start opening from height 0 to the list's full height, for example 0 to 60 for a list 60
     * high. Any other request while opening or open starts closing from the list's height down to
     * 0; otherwise the state is set directly. Reaching 0 takes focus from the list and reaching 2
     * gives it focus.
     */
    private void setState(int newState) {
        if (newState == 2 || newState == 1) {
            if (list.hasChildren())
                if (state == 0 || state == 3) {
                    state = 1;
                    targetScroll = list.getHeight();
                    scrollOffset = 0;
                } else {
                    state = newState;
                }
        } else if (state == 2 || state == 1) {
            state = 3;
            targetScroll = 0;
            scrollOffset = list.getHeight();
        } else {
            state = newState;
        }
        if (state == 0) {
            setOpen(false);
            return;
        }
        if (state == 2)
            setOpen(true);
    }

    /**
     * Closed or closing goes to opening; opening or open goes to closing.
     */
    private void toggle() {
        if (state == 0 || state == 3) {
            setState(1);
            return;
        }
        setState(3);
    }

    public final String getTypeName() {
        return "dropDown";
    }

    /**
     * build runs after the base layout so the list is placed from this widget's new position and
     * size, and the icon position is recomputed from that size.
     */
    protected final void doLayout() {
        super.doLayout();
        build();
        computeIconPosition();
    }

    public final void processEvents() {
        super.processEvents();
        list.processEvents();
    }

    public final void setFocused(boolean focused, boolean notify) {
        super.setFocused(focused, notify);
    }

    /**
     * Key codes: -5 is a press, -1 closes the list, and -2 reopens focus on the list.
     */
    public final boolean handleKey(int action, int keyCode) {
        // handled stays false unless the open list uses the key or a -5 press is processed.
        boolean handled = false;
        // After a -1 close the state stays open with the list unfocused, and -2 gives focus back
        // to the list.
        if (state == 2 && !list.isFocused() && keyCode == -2) {
            setOpen(true);
            return true;
        }
        if (state == 2 && list.isFocused()) {
            // In layout mode 0 the list sees every key first, and -1 closes focus only if the list
            // did not use it. In other modes -1 always closes focus and -2 is never passed to the
            // list.
            if (list.getLayoutMode() == 0) {
                if (!(handled = list.handleKey(action, keyCode)) && keyCode == -1) {
                    setOpen(false);
                    handled = true;
                }
                if (handled)
                    return true;
            } else {
                if (keyCode == -1) {
                    setOpen(false);
                    return true;
                }
                if (keyCode != -2 && list.handleKey(action, keyCode)) {
                    return true;
                }
            }
        }
        // A press counts as handled even when the select or clear step below is skipped, and
        // onClick fires in every case.
        if (!handled && keyCode == -5) {
            setPressed(true);
            handled = true;
            l1:
            {
                // A press toggles whenever the list is not open or not focused. So it opens a
                // closed list, and closes an open one whose focus was already given up.
                if (state != 2) {
                    toggle();
                } else {
                    if (state == 2 && !list.isFocused()) {
                        toggle();
                    } else if (keyCode == -5) {
                        // With neither special item enabled, the break skips straight to firing
                        // onClick.
                        if (!selectAllEnabled) {
                            if (!clearAllEnabled) {
                                break l1;
                            }
                        }
                        if (list.getFocusedChild() != null) {
                            // Select-all marks every matching item except the two special ones as
                            // selected, then deselects itself so it never stays marked. Clear-all
                            // does the same with deselection.
                            if (selectAllEnabled && list.getFocusedChild() == selectAllItem) {
                                for (Widget sibling = list.getFirstMatchingChild(); sibling != null; sibling = sibling.getNextMatchingSibling()) {
                                    if (sibling != selectAllItem && sibling != clearAllItem)
                                        sibling.setSelected(true);
                                }
                                selectAllItem.setSelected(false);
                            } else {
                                if (clearAllEnabled && list.getFocusedChild() == clearAllItem) {
                                    for (Widget sibling = list.getFirstMatchingChild(); sibling != null; sibling = sibling.getNextMatchingSibling()) {
                                        if (sibling != selectAllItem && sibling != clearAllItem)
                                            sibling.setSelected(false);
                                    }
                                    clearAllItem.setSelected(false);
                                }
                            }
                        }
                    }
                }
            }
            fireEvent("onClick");
        }
        return handled;
    }

    /**
     * Outside state updates are dropped while opening or closing; during the animation renderAt
     * calls the base method directly.
     */
    public final void updateState(int flags) {
        if (state == 2 || state == 0)
            super.updateState(flags);
    }

    public final void renderAt(Graphics g, int x, int y, int clipWidth) {
        super.renderAt(g, x, y, clipWidth);
        if (state != 0) {
            if (state == 1 || state == 3) {
                // Each frame moves the height by a step computed from the remaining distance and
                // applies it to the list. Once the target is reached, the state settles into open
                // or closed.
                scrollOffset += Layout.scaledDifference(targetScroll, scrollOffset);
                list.setHeight(scrollOffset);
                if (targetScroll == scrollOffset)
                    if (state == 3) {
                        setState(0);
                    } else {
                        setState(2);
                    }
                super.updateState(5);
            }
            // The list is drawn whenever it is not closed, including while its height is
            // animating.
            list.renderAt(g, x, y, 0);
        }
    }

    protected final void paintText(Graphics g) {
        super.paintText(g);
        if (iconX == -1 || iconY == -1)
            computeIconPosition();
        int color = g.getColor();
        g.setColor(iconColour);
        // Closed: a downward triangle with its tip at the bottom centre. Otherwise a triangle
        // pointing left, its tip halfway down the left edge.
        if (state == 0) {
            g.fillTriangle(iconX, iconY, iconX + iconWidth,
                    iconY, iconX + (iconWidth >> 1), iconY + iconHeight);
        } else {
            g.fillTriangle(iconX, iconY + (iconHeight >> 1), iconX + iconWidth,
                    iconY, iconX + iconWidth, iconY + iconHeight);
        }
        // The previous colour is restored so later drawing is unaffected.
        g.setColor(color);
    }

    /**
     * Null is ignored and a TreeNode becomes the list's data. Only an item whose value equals o is
     * selected, and the first match wins. If nothing matches, the current selection stays.
     */
    public final void setValue(Object o) {
        if (o == null) {
            return;
        }
        if (o instanceof TreeNode) {
            setDataSource((TreeNode) o);
            return;
        }
        Widget item = null;
        for (Widget child = list.getFirstMatchingChild(); child != null; child = child.getNextMatchingSibling()) {
            if (child.getValue() != null && child.getValue().equals(o)) {
                item = child;
                break;
            }
        }

        // Setting selectedItem makes the matched item regain focus the next time the list opens.
        // The values ALL and CLEAR can match the special items.
        if (item != null) {
            selectedItem = item;
            super.setValue(selectedItem.getValue());
        }
    }

    public final Widget insertItem(Widget item, Widget sibling, boolean after) {
        return this.list.insertChild(item, sibling, after);
    }

    /**
     * New items go before the clear-all item so it stays last; without it they are appended.
     */
    public final Widget addChild(Widget item) {
        if (clearAllItem != null) {
            return insertItem(item, clearAllItem, false);
        }
        return list.addChild(item);
    }

    public final void removeItem(Widget item) {
        list.removeChild(item);
    }

    public final void clear() {
        list.removeAllChildren();
    }

    /**
     * The widget's own name is checked before the list's items are searched.
     */
    public final Widget findItemByName(String s) {
        if (name != null && name.equals(s)) {
            return this;
        }
        return this.list.findByName(s);
    }

    public final boolean hasItems() {
        return this.list.hasChildren();
    }

    /**
     * The special items are added again after the data source changes. The add methods skip this
     * if the existing item is still found in the list.
     */
    public final void setDataSource(TreeNode adapter) {
        this.list.setDataSource(adapter);
        if (selectAllEnabled) {
            addSelectAllItem();
        }
        if (clearAllEnabled) {
            addClearAllItem();
        }
    }

    public final TreeNode getDataSource() {
        return list.getDataSource();
    }

    /**
     * While opening or closing, the list height is the current animated height, so the reported
     * height grows and shrinks with the animation.
     */
    public final int getHeight() {
        if (state != 0) {
            return super.getHeight() + this.list.getHeight();
        }
        return super.getHeight();

    }

    public final void setDataField(String s) {
        this.list.setDataField(s);
    }

    public final int getItemCount() {
        return getHeight() + 1;
    }

    /**
     * The text becomes the list's filter rather than header text.
     */
    public final void setText(String s) {

        this.list.setFilter(s);
    }

    /**
     * No second item is created while the current one is still found in the list by name. The new
     * item goes before the first matching child, so it heads the list.
     */
    private void addSelectAllItem() {
        if (selectAllItem != null && list.findByName(selectAllItem.getName()) != null) {
            return;
        }
        selectAllItem = StyleRegistry.INSTANCE.createWidget("item",
                new StringBuffer().append(getName()).append("SelectAll").toString());
        selectAllItem.setValue("ALL");
        selectAllItem.setSelectable(false);
        list.insertChild(selectAllItem, this.list.getFirstMatchingChild(), false);
    }

    /**
     * Placed after the last matching child, so it ends the list; addChild keeps it there.
     */
    private void addClearAllItem() {
        if (clearAllItem != null && list.findByName(clearAllItem.getName()) != null) {
            return;
        }
        clearAllItem = StyleRegistry.INSTANCE.createWidget("item",
                new StringBuffer().append(getName()).append("ClearAll").toString());
        clearAllItem.setValue("CLEAR");
        clearAllItem.setSelectable(false);
        list.insertChild(clearAllItem, this.list.getLastMatchingChild(), true);
    }

    /**
     * Opening focuses the list and moves focus to the remembered item. Closing saves the focused
     * child before taking focus away. A close while the list is unfocused changes nothing.
     */
    private void setOpen(boolean open) {
        if (open && !list.isFocused()) {
            list.setFocused(true, true);
            if (selectedItem != null) {
                list.setFocusedChild(selectedItem, true);
                return;
            }
            return;
        } else if (list.isFocused()) {
            selectedItem = list.getFocusedChild();
            list.setFocused(false, false);
        }
    }

    /**
     * The shift applies after the subtraction, centring the icon vertically: height 20 and
     * iconHeight 8 give iconY 6. iconX sits 5 left of the right padding: width 100, padding 4 and
     * iconWidth 8 give 83.
     */
    private void computeIconPosition() {
        iconY = super.getHeight() - iconHeight >> 1;
        iconX = super.getWidth() - getStyle().getPaddingRight() - iconWidth - 5;
    }
}
