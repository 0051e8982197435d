/*
 * A focusable toggle widget that draws, for each of its two states, either a supplied image or a
 * filled box, with its label beside it. Attributes from applyAttribute set the images and style
 * fields, doLayout turns them into pixel positions, and paintSelf reads those positions to draw.
 * updateState sets the positions back to -1 until the next layout. A select key flips the state
 * and fires onChange, then onClick, and getValue gives the widget name only while it is selected.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class CheckBox extends BaseWidget {

    /**
     * Optional images; when one is null, that state is drawn as a box from the checkbox style
     * fields instead.
     */
    private ImageResource selectedImage = null;

    private ImageResource unselectedImage = null;

    private boolean selected = false;

    /**
     * Gap in pixels between the box and the label text.
     */
    private int padding = 5;

    /**
     * Draw positions for each state's graphic, computed separately in doLayout because the two
     * images may differ in size; -1 means not yet laid out.
     */
    private int selectedX = -1;

    private int selectedY = -1;

    private int unselectedX = -1;

    private int unselectedY = -1;

    // style

    private int checkboxBorderWidth = 2;

    private int checkboxBorderColour = 0x000000;

    /**
     * Size of the drawn box, also used for layout when the matching image is absent.
     */
    private int checkboxWidth = 14;

    private int checkboxHeight = 14;

    private int checkboxColour = 0xFFFFFF;

    private int checkboxSelectedColour = 0xCCCCCC;

    private int checkboxSelectedPadding = 2;

    public CheckBox(final String name) {
        super(name);
        setFocusable(true);
    }

    /**
     * Numbers are read with StringUtil.parseIntOrNegative and colours with StringUtil.parseHex;
     * returns false for names that neither this class nor the base widget knows.
     */
    public final boolean applyAttribute(final String name, final String value) {
        // attributes known to the base widget take precedence
        if (super.applyAttribute(name, value)) {
            return true;
        }

        if (name.equals("selectedImage")) {
            setSelectedImage(value);
            return true;
        } else if (name.equals("unselectedImage")) {
            setUnselectedImage(value);
            return true;
        } else if (name.equals("padding")) {
            setPadding(StringUtil.parseIntOrNegative(value));
            return true;
        } else if (name.equals("selected")) {
            setSelected(StringUtil.isTrue(value));
            return true;
            // custom stuff
        } else if (name.equals("checkboxBorderWidth")) {
            this.checkboxBorderWidth = StringUtil.parseIntOrNegative(value);
            return true;
        } else if (name.equals("checkboxWidth")) {
            this.checkboxWidth = StringUtil.parseIntOrNegative(value);
            return true;
        } else if (name.equals("checkboxBorderColour")) {
            this.checkboxBorderColour = StringUtil.parseHex(value);
            return true;
        } else if (name.equals("checkboxColour")) {
            this.checkboxColour = StringUtil.parseHex(value);
            return true;
        } else if (name.equals("checkboxSelectedColour")) {
            this.checkboxSelectedColour = StringUtil.parseHex(value);
            return true;
        } else if (name.equals("checkboxSelectedPadding")) {
            this.checkboxSelectedPadding = StringUtil.parseIntOrNegative(value);
            return true;
        } else if (name.equals("checkboxHeight")) {
            this.checkboxHeight = StringUtil.parseIntOrNegative(value);
            return true;
        }

        return false;
    }

    public final void updateState(final int mode) {
        super.updateState(mode);
        selectedY = unselectedY = selectedX = unselectedX = -1;
    }

    protected final void doLayout() {
        super.doLayout();

        // Size of the selected graphic: the image size if one is set, else the drawn box size.
        int width = checkboxWidth;
        int height = checkboxHeight;
        if (selectedImage != null) {
            width = selectedImage.getWidth();
            height = selectedImage.getHeight();
        }

        // align the checkbox
        if (getStyle().getHorizontalAlign() == 0) {
            selectedX = getStyle().getPaddingLeft() + getRenderStyle().getMarginBottom();
        } else if (getStyle().getHorizontalAlign() == 2) {
            // Alignment 2 puts the box against the right inset, so its right edge ends the padding
            // and margin short of the inner width.
            selectedX = getInnerWidth() - (getStyle().getPaddingRight() + getRenderStyle().getMarginLeft() + width);
        } else {
            // Any other horizontal alignment centres the box; for example, an inner width of 100
            // and a box width of 14 give x = 86 >> 1 = 43.
            selectedX = (getInnerWidth() - width) >> 1;
        }

        // calculate y offsets
        if (getStyle().getVerticalAlign() == 0) {
            selectedY = getStyle().getPaddingTop() + getRenderStyle().getMarginTop();
        } else if (getStyle().getVerticalAlign() == 2) {
            // Vertical alignment 2 anchors the box to the bottom by subtracting its height from
            // the widget height less the bottom padding.
            selectedY = getHeight() + getRenderStyle().getMarginTop() - getStyle().getPaddingBottom() - height;
        } else {
            // Otherwise the box is centred: a height of 30 with a box of 14 gives y = 16 >> 1 = 8.
            selectedY = (getHeight() - height) >> 1;
        }

        // now do the same work for unselected item

        width = checkboxWidth;
        // The same steps are repeated with the unselected graphic's size, so each state is placed
        // by its own dimensions.
        height = checkboxHeight;
        if (unselectedImage != null) {
            width = unselectedImage.getWidth();
            height = unselectedImage.getHeight();
        }

        // align the checkbox
        if (getStyle().getHorizontalAlign() == 0) {
            unselectedX = getStyle().getPaddingLeft() + getRenderStyle().getMarginBottom();
        } else if (getStyle().getHorizontalAlign() == 2) {
            unselectedX = getInnerWidth() - (getStyle().getPaddingRight() + getRenderStyle().getMarginLeft() + width);
        } else {
            unselectedX = (getInnerWidth() - width) >> 1;
        }

        // calculate y offsets
        if (getStyle().getVerticalAlign() == 0) {
            unselectedY = getStyle().getPaddingTop() + getRenderStyle().getMarginTop();
        } else if (getStyle().getVerticalAlign() == 2) {
            unselectedY = getHeight() + getRenderStyle().getMarginTop() - getStyle().getPaddingBottom() - height;
        } else {
            unselectedY = (getHeight() - height) >> 1;
        }

        // calculate label offset
        int boxWidth = checkboxWidth;
        int boxHeight = 0;
        if (unselectedImage != null) {
            boxWidth = unselectedImage.getWidth();
            boxHeight = unselectedImage.getHeight();
        }
        // With right alignment the label sits left of the box and ends padding pixels before it;
        // otherwise it starts padding pixels past the box's right edge, so x 5, padding 5 and
        // width 14 give textX 24.
        if (getStyle().getHorizontalAlign() == 2) {
            textX = Math.max(unselectedX, selectedX) - padding
                    - getRenderStyle().getFont().getStringWidth((String) getLabel());
        } else {
            textX = Math.max(unselectedX, selectedX) + padding + boxWidth;
        }
        textY = Math.max(unselectedY, selectedY);

    }

    public final String getTypeName() {
        return "option";
    }

    /**
     * The state flips before the events fire, so onChange and onClick handlers read the new value;
     * the result of the onClick dispatch is returned.
     */
    public final boolean handleKey(final int action, final int keyCode) {
        // Only this key code toggles the state; every other key is left unhandled.
        if (keyCode == -5) {
            setPressed(true);
            setSelected(!isSelected());
            fireEvent("onChange");
            return fireEvent("onClick");
        }
        return false;
    }

    public final void paintSelf(final Graphics graphics) {
        super.paintSelf(graphics);

        if (isSelected()) {
            if (this.selectedImage != null) {
                this.selectedImage.paint(graphics, this.selectedX, this.selectedY);
            } else {
                paintCheckbox(graphics);
            }
        } else {
            if (this.unselectedImage != null) {
                this.unselectedImage.paint(graphics, this.unselectedX, this.unselectedY);
            } else {
                paintCheckbox(graphics);
            }
        }
    }

    /**
     * Draws the box in up to three layers at the current state's position: a border-coloured
     * rectangle, an inner rectangle inset by the border width on each side, and, for the selected
     * state, a mark inset further by checkboxSelectedPadding.
     */
    private void paintCheckbox(final Graphics graphics) {
        final int currentColor = graphics.getColor();

        int x = selectedX;
        int y = selectedY;
        if (!isSelected()) {
            x = unselectedX;
            y = unselectedY;
        }

        // draw a checkbox
        graphics.setColor(checkboxBorderColour);
        graphics.fillRect(x, y, checkboxWidth, checkboxHeight);
        graphics.setColor(checkboxColour);
        // With the defaults (14 wide, border 2) the inner area is 14 - 4 = 10 pixels; the
        // selection mark removes padding 2 per side, leaving 6 pixels at offset 4.
        graphics
                .fillRect(x + checkboxBorderWidth, y + checkboxBorderWidth, checkboxWidth - (checkboxBorderWidth << 1),
                        checkboxHeight - (checkboxBorderWidth << 1));
        if (isSelected()) {
            graphics.setColor(checkboxSelectedColour);
            graphics
                    .fillRect(x
                                    + (checkboxBorderWidth + checkboxSelectedPadding),
                            y
                                    + (checkboxBorderWidth + checkboxSelectedPadding),
                            checkboxWidth - (checkboxBorderWidth << 1)
                                    - (checkboxSelectedPadding << 1),
                            checkboxHeight - (checkboxBorderWidth << 1)
                                    - (checkboxSelectedPadding << 1));
        }

        // Restores the caller's colour so later painting is unaffected.
        graphics.setColor(currentColor);
    }

    public final boolean isSelected() {
        return selected;
    }

    public final void setSelected(final boolean selected) {
        this.selected = selected;
    }

    private void setSelectedImage(final String value) {
        this.selectedImage = ImageManager.INSTANCE.getCachedImage(value);
        // A new image changes the size that layout uses, so a state update is requested.
        updateState(10);
    }

    private void setUnselectedImage(final String value) {
        this.unselectedImage = ImageManager.INSTANCE.getCachedImage(value);
        updateState(10);
    }

    private void setPadding(final int padding) {
        this.padding = padding;
        updateState(9);
    }

    public final Object getValue() {
        // A selected box reports its name and an unselected one an empty string, so only checked
        // boxes give a non-empty value.
        return isSelected() ? name : "";
    }

}
