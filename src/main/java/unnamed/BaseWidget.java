/*
 * A non-focusable widget that shows a wrapped text string, sizes itself to that text when its
 * width or height is unset, and places the text by the style's alignment. setText and updateState
 * recompute the text-derived dimensions, doLayout and paintText call placeText to cache the
 * drawing origin, and paintSelf draws the superclass content first and the text over it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import net.prinevo.bemobile.ui.core.Widget;

public class BaseWidget extends Widget
{

    private String text = "";

    private boolean autoWidth = false; // width was derived from the text
    private boolean autoHeight = false; // height was derived from the text
    /**
     * Drawing origin of the text, written by placeText; both at -1 means no position has been
     * computed yet, which paintText checks before drawing.
     */
    protected int textX = -1;
    protected int textY = -1;


    public BaseWidget(final String name)
    {
        super(name);
        this.setFocusable(false);
    }

    public BaseWidget(final String name, final String text)
    {
        this(name);
        this.text = text;
    }

    /**
     * A TreeNode goes to the superclass as data, a String replaces the text, and any other value
     * is ignored.
     */
    public void setValue(final Object value)
    {
        if(value instanceof TreeNode)
        {
            super.setValue(value);
        }
        else if(value instanceof String)
        {
            this.setText((String) value);
        }
    }

    public Object getValue()
    {
        return this.getText();
    }

    public Object getLabel()
    {
        // Shows the bound data source's name when one is set, otherwise the widget's own text.
        return dataSource != null ? dataSource.getName() : text;
    }

    protected void setText(final String newText)
    {
        this.text = newText;
        if(newText != null)
        {
            // Unset dimensions, and those already derived from an earlier text, are computed from
            // the text
            if(this.width == -1 || autoWidth)
            {
                this.fitWidthToText();
                autoWidth = true;
            }
            if(this.height == -1 || autoHeight)
            {
                this.fitHeightToText();
                autoHeight = true;
            }
        }
        // Clearing the laid-out flag makes layout run again, so placeText recomputes the origin
        // for the new text; this happens even when the text is null.
        this.setLaidOut(false);
    }

    private void fitHeightToText()
    {
        // Height is the wrapped text height inside the width minus horizontal padding, plus the
        // style's max preferred height, vertical padding, and the top and right margins.
        this.setHeight(
                this.getRenderStyle().getFont().getWrappedHeight(text, textX, 0, this.getWidth() - (this.getStyle().getPaddingLeft() + this.getStyle().getPaddingRight()), 0)
                        + this.getStyle().getMaxPreferredHeight()
                        + (this.getStyle().getPaddingTop()
                                + this.getStyle().getPaddingBottom()
                                + (this.getRenderStyle().getMarginTop()
                                + this.getRenderStyle().getMarginRight())));

    }

    private void fitWidthToText()
    {
        this.setWidth(this.getStyle().getMaxPreferredWidth(this.getText())
                + (this.getStyle().getPaddingLeft()
                + this.getStyle().getPaddingRight()
                + (this.getRenderStyle().getMarginBottom()
                + this.getRenderStyle().getMarginLeft())));
    }


    public String getText()
    {
        return this.text;
    }


    /**
     * Only dimensions earlier derived from text are refitted, so sizes set explicitly are kept.
     */
    public void updateState(int flags)
    {
        if(autoWidth)
            fitWidthToText();
        if(autoHeight)
            fitHeightToText();

        super.updateState(flags);
    }

    protected void doLayout()
    {
        placeText();
    }


    public void paintSelf(Graphics graphics)
    {
        super.paintSelf(graphics);
        paintText(graphics);
    }

    public String getTypeName()
    {
        return "textWidget";
    }


    protected void paintText(final Graphics graphics)
    {
        if(textX == -1 && textY == -1)
        {
            placeText();
        }

        TextRenderer tr = this.getRenderStyle().getFont();
        tr.drawStringWrapped(graphics, text, textX, textY, this.getWidth() - (this.getStyle().getPaddingLeft() + this.getStyle().getPaddingRight()), this.getHeight(), 0);
    }

    // Computes the text position from the style's alignment values
    protected void placeText()
    {
        int tx = this.getStyle().getPaddingLeft();
        int ty = this.getStyle().getPaddingTop();
        // Text block height is one font line plus the wrapped height at the inner width.
        int block = this.getRenderStyle().getFont().getHeight() + this.getRenderStyle().getFont().getWrappedHeight(text, 0, 0, this.getWidth() - (this.getStyle().getPaddingLeft() + this.getStyle().getPaddingRight()), 0);

        if(this.getStyle().getHorizontalAlign()==1)
        {
            // The whole difference is halved, since >> binds looser than + and -: width 100,
            // padding 5 each side and string width 40 give 5 + (100 - 50 >> 1) = 30.
            tx = tx + (this.getWidth() - (this.getStyle().getPaddingLeft() + this.getStyle().getPaddingRight()+ this.getRenderStyle().getFont().getStringWidth(this.getText()))>>1);
        }
        else if(this.getStyle().getHorizontalAlign()==2)
        {
            // Right alignment puts the text's end at the right padding: 100 - 5 - 40 = 55.
            tx = this.getWidth() - this.getStyle().getPaddingRight() - this.getRenderStyle().getFont().getStringWidth(this.getText());
        }

        if(this.getStyle().getVerticalAlign() == 1)
        {
            // Centres the block in the height left after vertical padding, halved the same way as
            // the horizontal case.
            ty = ty + (this.getHeight() - (this.getStyle().getPaddingTop() + this.getStyle().getPaddingBottom() + block)>>1);
        }
        else if(this.getStyle().getVerticalAlign() == 2)
        {
            ty = this.getHeight() - this.getStyle().getPaddingBottom() - block;
        }

        textX = tx;
        textY = ty;
    }


    public final Widget copy()
    {
        // The copy gets a newly generated name and copies of the text, state flags, style, size,
        // data field, percentages, filter and handlers.
        BaseWidget newT = new BaseWidget(this.generateName(), new String(this.getText()));
        newT.setEnabled(this.isEnabled());
        newT.setVisible(this.isVisible());
        newT.setFocusable(this.isAvailable());
        newT.setStyle(this.getStyle());
        newT.setWidth(this.getWidth());
        newT.setHeight(this.getHeight());
        newT.setDataField(this.dataField);
        newT.percentHeight = this.percentHeight;
        newT.percentWidth = this.percentWidth;
        newT.autoWidth = this.autoWidth;
        newT.setFilter(getFilter());
        newT.saveHandlers(dispatcher.getEntries());
        return newT;
    }

    public String toString()
    {
        // A missing name or text prints as "(undefined)".
        if(this.name == null || this.text == null)
            return "TextWidget: " + this.name + "(undefined)";
        return "TextWidget: " + this.name + "(" +this.text+")";
    }

}
