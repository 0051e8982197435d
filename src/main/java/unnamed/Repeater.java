/*
 * Builds one row per data item by copying a template widget for each node on the data source's
 * getParent chain. Setting the data source or the template, or shrinking the page size, rebuilds
 * every row. In mutually exclusive mode with a data source, rows are paged: handleKey tracks the
 * focused row's position in cursor and appends or drops rows as it crosses page boundaries.
 */
package unnamed;

import net.prinevo.bemobile.ui.core.Widget;

public class Repeater extends ScrollableContainer {

    private Widget template = null;

    private boolean mutuallyExclusive = false;

    private int pageSize = -1;

    private int cursor = 0;

    public Repeater(String name) {
        super(name);
    }

    /**
     * A changed page size rebuilds the rows only when it is below the current row count; a larger
     * one waits for the next rebuild.
     */
    public boolean applyAttribute(String name, String value) {
        if (name.equals("template")) {
            setTemplate(StyleRegistry.INSTANCE.createWidget(this.getName() + "Template", value));
            return true;
        }
        if (name.equals("mutuallyExclusive")) {
            mutuallyExclusive = StringUtil.isTrue(value);
            return true;
        }
        if (name.equals("pageSize")) {
            int newPageSize = StringUtil.parseIntOrNegative(value);
            if (pageSize != newPageSize) {
                pageSize = newPageSize;
                if (pageSize < getChildCount()) {
                    rebuildRows();
                }
            }
            return true;
        }
        return super.applyAttribute(name, value);
    }

    public final TreeNode getDataSource() {
        return dataSource;
    }

    public final void setDataSource(TreeNode dataSource) {
        this.dataSource = dataSource;
        // The repeater's own value comes from the data field path when one is set, otherwise from
        // the node's value, and is null without a data source. The rows are rebuilt in every case.
        if (this.dataSource != null) if (getDataField() != null) setValue(this.dataSource.lookup(getDataField())); else setValue(this.dataSource.getValue()); else setValue(null);
        rebuildRows();
    }

    /**
     * Paging applies only in mutually exclusive mode with a data source; the -1 returned otherwise
     * means no limit.
     */
    private int activePageSize() {
        if (mutuallyExclusive && dataSource != null) return pageSize;
        return -1;
    }

    public final void setTemplate(Widget widget) {
        template = widget;
        template.setParent(this);
        if (getDataField() != null) template.setDataField(getDataField());
        if (getFilter() != null) template.setFilter(getFilter());
        rebuildRows();
    }

    /**
     * When no template is set, each call makes a new default widget.
     */
    public final Widget getTemplate() {
        if (template != null) return template; else {
            Widget widget = StyleRegistry.INSTANCE.createWidget("item", getName() + "Template");
            widget.setParent(this);
            return widget;
        }
    }

    /**
     * Each row's name gets a one-based index appended. The first available row takes focus when
     * the repeater is focused and no row has focus. The loop stops once the page limit of rows
     * exists.
     */
    protected void rebuildRows() {
        removeAllChildren();
        cursor = 0;
        Widget rowTemplate = getTemplate();
        TreeNode item = dataSource;
        updateState(8);
        super.resetScroll();
        int index = 1;
        for (TreeNode node = item; node != null; node = node.getParent()) {
            Widget child = rowTemplate.copy();
            child.setName(child.getName() + index);
            addChild(child);
            child.setDataSource(node);
            if (focusedChild == null && (child.isAvailable() & isFocused())) setFocusedChild(child, true);
            if (activePageSize() > 0 && getChildCount() >= activePageSize()) break;
            index++;
        }
    }

    /**
     * Appends copies for the nodes after the given row's data item, up to limit of them; a limit
     * of zero or less adds all remaining nodes. Unlike rebuildRows, it neither renames rows nor
     * moves focus.
     */
    private void populateFrom(Widget widget, int limit) {
        Widget rowTemplate = getTemplate();
        int size = 0;
        for (TreeNode item = widget.getDataSource().getParent(); item != null; item = item.getParent()) {
            Widget child = rowTemplate.copy();
            child.setDataSource(item);
            addChild(child);
            ++size;
            if (limit > 0 && limit == size) break;
        }
    }

    public final void setDataField(String dataField) {
        super.setDataField(dataField);
        getTemplate().setDataField(dataField);
    }

    /**
     * Every row added here is made selectable; a null widget is ignored.
     */
    public final Widget insertChild(Widget widget, Widget sibling, boolean after) {
        if (widget == null) return null;
        widget.setSelectable(true);
        return super.insertChild(widget, sibling, after);
    }

    public final boolean handleKey(int gameAction, int keyCode) {
        if (!isEnabled()) return false;
        int previousCursor = 0;
        Widget previousFocus = null;
        Widget firstRow = null;
        previousFocus = getFocusedChild();
        boolean isHandled = super.handleKey(gameAction, keyCode);
        if (isHandled && activePageSize() > 0) {
            previousCursor = cursor;
            if (previousFocus != getFocusedChild()) {
                // Focus on the first row sets cursor to 0, and on the last row to the row count. A
                // move to the adjacent row before or after changes it by one.
                if (getFocusedChild() == getFirstMatchingChild()) cursor = 0; else if (getFocusedChild() == getLastMatchingChild()) cursor = getChildCount(); else if (previousFocus != null && previousFocus.getPrevMatchingSibling() == getFocusedChild()) --cursor; else if (previousFocus != null && previousFocus.getNextMatchingSibling() == getFocusedChild()) ++cursor;
            }
            if (activePageSize() > 0) {
                // With a page size of 5, moving back more than 5 places rebuilds from the start.
                // Moving forward to 5 appends the next 5 items after the last row. At 10, 15 and
                // so on, up to 5 inactive rows are first removed from the top.
                if (previousCursor - cursor > pageSize) rebuildRows();
                if (previousCursor <= cursor) {
                    if (cursor == activePageSize()) populateFrom(getLastMatchingChild(), activePageSize()); else if (cursor > activePageSize()) if (cursor % activePageSize() == 0) {
                        // drop a page of unselected rows from the top before appending the next page
                        firstRow = getFirstMatchingChild();
                        int target = activePageSize();
                        int count = 0;
                        Widget removed = null;
                        Widget current = firstRow;
                        while (current != null) {
                            // Active rows are kept; only inactive ones are detached and counted, and
                            // the next sibling is read before detaching.
                            if (!current.isActive()) {
                                ++count;
                                removed = current;
                                current = current.getNextMatchingSibling();
                                removed.detach();
                                if (count == target) break;
                            } else current = current.getNextMatchingSibling();
                        }
                        populateFrom(getLastMatchingChild(), activePageSize());
                    }
                }
            }
        }
        // In exclusive mode, key code -5 clears the selection on every row except the focused one.
        if (mutuallyExclusive && keyCode == -5) {
            for (Widget currentWidget = getFirstMatchingChild(); currentWidget != null; currentWidget = currentWidget.getNextMatchingSibling()) if (currentWidget != getFocusedChild()) currentWidget.setSelected(false);
        }
        return isHandled;
    }

    /**
     * Gives the value of the first row that is active or focused. An empty string is returned when
     * no row is, or when not in mutually exclusive mode.
     */
    public final Object getValue() {
        if (mutuallyExclusive) {
            for (Widget currentWidget = getFirstMatchingChild(); currentWidget != null; currentWidget = currentWidget.getNextMatchingSibling()) if (currentWidget.isActive() || currentWidget.isFocused()) return currentWidget.getValue();
            return "";
        } else return "";
    }
}
