/*
 * Scrolls its children so the focused one stays visible after each handled key, and draws them
 * shifted by an offset that eases toward the target. handleKey sets the target offsets offsetX and
 * offsetY. processEvents moves animatedX and animatedY halfway toward them on every call.
 * paintChildren draws children at the animated offset in layers, while paintSelf draws an optional
 * vertical scroll bar from the target offsetY. resetScroll clears focus and all offsets.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import net.prinevo.bemobile.ui.core.Widget;

public class ScrollableContainer
extends WidgetContainer {
    /**
     * Target scroll offsets; content is moved up or left by negative values.
     */
    private int offsetX = 0;
    private int offsetY = 0;
    /**
     * Values actually used for drawing; each processEvents halves the gap to the target, so from 0
     * toward -40 they go -20, -30, -35, -38, -39, -40.
     */
    private int animatedX = 0;
    private int animatedY = 0;
    private boolean showScrollBar = true;
    /**
     * Bar width in pixels; the thumb is also never shorter than twice this.
     */
    private int scrollBarWidth = 4;

    public ScrollableContainer() {
        super("scrollableContainer");
    }

    public ScrollableContainer(String name) {
        super(name);
    }

    public final void setScrollBarWidth(int width) {
        this.scrollBarWidth = width;
        // Zero or below hides the bar, and a later positive width does not show it again.
        if (this.scrollBarWidth <= 0) {
            this.showScrollBar = false;
        }
    }

    @Override
    public boolean applyAttribute(String name, String value) {
        // Superclass attributes take precedence over the two handled here.
        if (super.applyAttribute(name, value)) {
            return true;
        }
        if (name.equals("showScrollBar")) {
            this.showScrollBar = StringUtil.isTrue(value);
            return true;
        }
        if (name.equals("scrollBarWidth")) {
            // A value that parses to zero or below hides the bar.
            this.setScrollBarWidth(StringUtil.parseIntOrNegative(value));
            return true;
        }
        return false;
    }

    @Override
    public final String getTypeName() {
        return "scrollableContainer";
    }

    public final void resetScroll() {
        // Focus, the remembered child, both offset pairs and the cached content height are cleared
        // together, so scrolling starts again from the origin.
        this.focusedChild = null;
        this.rememberedChild = null;
        this.offsetX = 0;
        this.offsetY = 0;
        this.animatedX = 0;
        this.animatedY = 0;
        this.cachedContentHeight = -1;
    }

    @Override
    public boolean handleKey(int gameAction, int keyCode) {
        boolean handled;
        // Offsets are adjusted only when a child or the superclass used the key.
        if (handled = super.handleKey(gameAction, keyCode)) {
            // scroll so that the focused child stays inside the visible area
            if (this.getFocusedChild() != null && this.getFirstMatchingChild() != null) {
                // A child below the bottom is brought up until its bottom plus padding meets the
                // bottom: height 100, child at y 120 with content height 30 and padding 5 gives an
                // offset of -55.
                if (this.getFocusedChild().getY() + this.offsetY + this.getFocusedChild().getContentHeight() + this.getStyle().getPaddingBottom() > this.getHeight()) {
                    this.offsetY = this.getHeight() - (this.getFocusedChild().getY() + this.getFocusedChild().getContentHeight() + this.getStyle().getPaddingBottom());
                } else if (this.getFocusedChild().getOffsetY() + this.getY() + this.offsetY < this.getY() + this.getStyle().getPaddingTop()) {
                    if (this.getFocusedChild().getHeight() != this.getFocusedChild().getContentHeight()) {
                        this.offsetY = this.getStyle().getPaddingTop() + this.getRenderStyle().getMarginTop() - this.getFocusedChild().getOffsetY();
                    } else {
                        this.offsetY = this.getFirstMatchingChild().getHeight() + this.getStyle().getPaddingTop() + this.getRenderStyle().getMarginTop() - (this.getFocusedChild().getOffsetY() + this.getFocusedChild().getContentHeight());
                    }
                }
                // The same check is made horizontally: past the right edge aligns the child's
                // right side with the right padding, and past the left aligns it with the left
                // padding.
                if (this.getFocusedChild().getX() + this.offsetX + this.getFocusedChild().getContentWidth() + this.getStyle().getPaddingRight() > this.getWidth()) {
                    this.offsetX = this.getWidth() - (this.getFocusedChild().getX() + this.getFocusedChild().getWidth() + this.getStyle().getPaddingRight());
                } else if (this.getFocusedChild().getOffsetX() + this.getX() + this.offsetX < this.getX() + this.getStyle().getPaddingLeft()) {
                    this.offsetX = this.getStyle().getPaddingLeft() - this.getFocusedChild().getOffsetX();
                }
            }
        }
        return handled;
    }

    @Override
    public final boolean handleKeyUp(int gameAction, int keyCode) {
        return super.handleKeyUp(gameAction, keyCode);
    }

    @Override
    public final void processEvents() {
        super.processEvents();
        // Easing runs until both the target and the animated value are zero; the arithmetic shift
        // rounds the halved gap down.
        if (this.offsetY != 0 || this.offsetY != this.animatedY) {
            this.animatedY += this.offsetY - this.animatedY >> 1;
        }
        if (this.offsetX != 0 || this.offsetX != this.animatedX) {
            this.animatedX += this.offsetX - this.animatedX >> 1;
        }
    }

    @Override
    protected final void paintChildren(Graphics graphics) {
        // The first pass draws every child at layer 0 and finds the highest getDefaultValue among
        // them.
        int layers = 0;
        Widget child = this.getFirstMatchingChild();
        while (child != null) {
            layers = Math.max(child.getDefaultValue(), layers);
            child.renderAt(graphics, this.animatedX, this.animatedY, 0);
            child = child.getNextMatchingSibling();
        }
        int layer = 1;
        // Later passes redraw children whose value reaches the layer, so with a maximum of 3 a
        // child with value 3 is drawn at layers 0, 1 and 2.
        while (layer < layers) {
            child = this.getFirstMatchingChild();
            while (child != null) {
                if (child.getDefaultValue() >= layer) {
                    child.renderAt(graphics, this.animatedX, this.animatedY, layer);
                }
                child = child.getNextMatchingSibling();
            }
            ++layer;
        }
    }

    @Override
    public final void paintSelf(Graphics graphics) {
        super.paintSelf(graphics);
        // The scrolled extent is the content with the top and bottom margins. The bar is drawn only
        // when it is at least as tall as the view. The check also keeps contentHeight - height from
        // being negative; it can still be 0, in which case scrollRatio divides by zero.
        int contentHeight = this.computeContentHeight() + this.getStyle().getPaddingTop() + this.getStyle().getPaddingBottom();
        if (this.showScrollBar && contentHeight >= this.getHeight()) {
            int width = this.getWidth();
            int height = this.getHeight();
            // Scrolled distance as a positive number when the content has moved up.
            int scrolled = -1 * this.offsetY;
            int barX = width - this.scrollBarWidth;
            int bgColour = this.style.getIntProperty("scrollBarBgColour");
            int bgHighlightColour = this.style.getIntProperty("scrollBarBgHighlightColour");
            // A gradient is used only when the two colours differ and the highlight is positive;
            // otherwise the track is a solid fill.
            if (bgColour != bgHighlightColour && bgHighlightColour > 0) {
                Widget.drawGradient(graphics, barX, 0, this.scrollBarWidth, height, false, bgColour, bgHighlightColour, (byte) 0, 0.8);
            } else {
                graphics.setColor(bgColour);
                graphics.fillRect(barX, 0, this.scrollBarWidth, height);
            }
            int borderColour = this.style.getIntProperty("scrollBarBorderColour");
            if (borderColour > 0) {
                graphics.setColor(borderColour);
                graphics.drawLine(barX, 0, barX, height);
            }
            // For height 100, content 400 and 150 scrolled: scrollRatio is 0.5, visibleRatio 0.25,
            // the thumb is max(25, 8) = 25 high, halfThumb is 12, and the thumb starts at 12 + 38
            // - 12 = 38.
            double scrollRatio = (double)scrolled / (double)(contentHeight - height);
            double visibleHeight = height;
            double visibleRatio = (double)height / (double)contentHeight;
            int proportionalHeight = (int)Layout.roundToLong(visibleHeight * visibleRatio);
            int thumbHeight = Math.max(proportionalHeight, this.scrollBarWidth * 2);
            int halfThumb = thumbHeight / 2;
            int thumbY = halfThumb + (int)Layout.roundToLong(scrollRatio * (height - halfThumb * 2)) - halfThumb;
            int trackColour = this.style.getIntProperty("trackBallBgColour");
            int trackHighlightColour = this.style.getIntProperty("trackballBgHighlightColour");
            // The thumb follows the same colour rule as the track: a solid fill unless a distinct
            // positive highlight colour is given.
            if (trackColour == trackHighlightColour || trackHighlightColour <= 0) {
                graphics.setColor(trackColour);
                graphics.fillRect(barX, thumbY, this.scrollBarWidth, thumbHeight);
                return;
            }
            Widget.drawGradient(graphics, barX, thumbY, this.scrollBarWidth, thumbHeight, false, trackColour, trackHighlightColour, (byte) 0, 0.8);
        }
    }

    @Override
    public final int getOffsetY() {
        // A container with a height of its own is a viewport: its parent sees its position and
        // height, and its scroll offset stays inside it.
        if (this.height != -1) {
            return this.getY();
        }
        // Without a fixed height, the parent sees this container's offset shifted by its own
        // scroll.
        return super.getOffsetY() + this.offsetY;
    }

    @Override
    public final int getContentHeight() {
        // A fixed-height container reports its own height; otherwise its content height is shifted
        // by the scroll offset.
        if (this.height != -1) {
            return this.getHeight();
        }
        return super.getContentHeight() + this.offsetY;
    }
}
