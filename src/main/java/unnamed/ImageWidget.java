/*
 * Shows one image scaled to a configured size inside a widget. An image arrives through the image,
 * src or url attributes or through setValue as a string, ImageResource or Image. A string is
 * resolved from the ImageManager cache, or, if it starts with "http", kept in url until the next
 * doLayout, which attaches and fires an onChange request script that assigns the fetched image to
 * this widget's path. scaleImage sizes the widget for auto dimensions, fixes the target image
 * size, builds scaledImage and calls placeImage for the draw offset. doLayout recomputes
 * ratio-based sizes from the inner size and rescales only when scaledImage no longer matches.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import net.prinevo.bemobile.ui.core.Widget;

public final class ImageWidget
extends Widget {
    private Image image = null;
    private Image scaledImage = null;
    /**
     * Set when neither the widget nor the image has a height; each later scaleImage then clears
     * both, so a new image resizes the widget again.
     */
    private boolean heightAuto = false;
    private boolean widthAuto = false;
    /**
     * -1 means no ratio; otherwise a fraction of the inner size, turned back into pixels on every
     * doLayout.
     */
    private float imageWidthRatio = -1.0f;
    private float imageHeightRatio = -1.0f;
    /**
     * -1 means unset; otherwise the size scaledImage is built at.
     */
    private int imageWidth = -1;
    private int imageHeight = -1;
    /**
     * Offset of the image inside the widget, computed by placeImage.
     */
    private int imageX = -1;
    private int imageY = -1;
    private ImageManager imageManager;
    private ImageUtils scaler;
    /**
     * Last resource taken from the ImageManager cache.
     */
    private ImageResource imageSource = null;
    /**
     * An http image waiting for the next layout, when the widget's path in its view is known.
     */
    private String url = null;

    public ImageWidget(String id) {
        super(id);
        this.imageManager = ImageManager.INSTANCE;
        this.scaler = ImageUtils.INSTANCE;
        // Both sizes start at -1, so the first scaleImage sizes the widget from its image.
        this.width = -1;
        this.height = -1;
    }

    @Override
    protected final void doLayout() {
        // The script assigns the request result to $root followed by this widget's path, with the
        // address wrapped in a CDATA marker and the type set to image over http.
        if (this.url != null) {
            // remote images are fetched through an onChange request script
            EventAction eventAction = new EventAction("onChange", new StringBuffer().append(new StringBuffer().append("$root").append(".").append(this.getPath()).append(" = ").append("request(url:").append(new StringBuffer().append("[CDATA").append(this.url).append("]").toString()).append(",dataType:image,protocol:http)").toString()).toString());
            // url is cleared before the event fires, so the request is issued only once per
            // address.
            this.url = null;
            this.addListener("onChange", eventAction, true);
            this.fireEvent("onChange");
        }
        if (this.imageHeightRatio != -1.0f) {
            // For example, an inner height of 80 with ratio 0.5 gives an image height of 40.
            this.setImageHeight((int)(this.getInnerHeight() * this.imageHeightRatio));
        }
        if (this.imageWidthRatio != -1.0f) {
            this.setImageWidth((int)(this.getInnerWidth() * this.imageWidthRatio));
        }
        // Rescales only when no scaled image exists or its size differs from the target; with no
        // image, scaleImage returns at once and nothing is drawn.
        if (this.scaledImage == null || this.scaledImage.getHeight() != this.imageHeight || this.scaledImage.getWidth() != this.imageWidth) {
            this.scaleImage();
        }
        // Placement is recomputed on every layout because the widget's size or style may have
        // changed.
        this.placeImage();
    }

    @Override
    public final Widget copy() {
        ImageWidget imageWidget = new ImageWidget(this.generateName());
        imageWidget.setEnabled(this.isEnabled());
        imageWidget.setVisible(this.isVisible());
        imageWidget.setFocusable(this.isAvailable());
        imageWidget.setStyle(this.getStyle());
        imageWidget.setWidth(this.getWidth());
        imageWidget.setHeight(this.getHeight());
        // setValue runs before the image fields below are assigned, so those copied fields
        // override whatever it set.
        imageWidget.setValue(this.getValue());
        imageWidget.setDataField(this.getDataField());
        imageWidget.image = this.image;
        // Both images are shared by reference with the original.
        imageWidget.scaledImage = this.scaledImage;
        imageWidget.imageHeight = this.imageHeight;
        imageWidget.imageWidth = this.imageWidth;
        imageWidget.imageHeightRatio = this.imageHeightRatio;
        imageWidget.imageWidthRatio = this.imageWidthRatio;
        imageWidget.heightAuto = this.heightAuto;
        imageWidget.widthAuto = this.widthAuto;
        imageWidget.imageX = this.imageX;
        imageWidget.imageY = this.imageY;
        imageWidget.url = this.url;
        // Copies the fields above, then the event handlers.
        imageWidget.saveHandlers(this.dispatcher.getEntries());
        return imageWidget;
    }

    private void setImageWidth(int imageWidth) {
        this.imageWidth = imageWidth;
        this.updateState(4);
    }

    private void setImageHeight(int imageHeight) {
        this.imageHeight = imageHeight;
        this.updateState(5);
    }

    /**
     * A cached name is used at once; an uncached source starting with "http" is deferred to
     * doLayout; any other source is ignored.
     */
    private void loadImage(String source) {
        if (this.imageManager.hasImage(source)) {
            this.imageSource = this.imageManager.getCachedImage(source);
            this.setImageResource(this.imageSource);
        } else if (source.indexOf("http") == 0) {
            this.url = source;
        }
    }

    private void setImageResource(ImageResource imageResource) {
        // getImage makes the resource prepare itself if it has not yet been loaded.
        this.image = imageResource.getImage();
        this.scaleImage();
    }

    /**
     * Sizes the widget from the image when its size is auto, and rebuilds
     * the scaled image. Nothing happens while no image is set.
     */
    private void scaleImage() {
        if (this.image == null) {
            return;
        }
        // Auto dimensions are cleared first, so the new image's size decides them again.
        if (this.heightAuto) {
            this.imageHeight = -1;
            this.height = -1;
        }
        if (this.widthAuto) {
            this.imageWidth = -1;
            this.width = -1;
        }
        if (this.height == -1 && this.imageHeight == -1) {
            this.heightAuto = true;
            // The widget height is the image height plus top and bottom padding plus the two
            // render-style margins used here; a 32-pixel image with padding 2 and 2 and margins 1
            // and 1 gives 38.
            this.setHeight(this.image.getHeight() + (this.getStyle().getPaddingTop() + this.getStyle().getPaddingBottom()) + (this.getRenderStyle().getMarginTop() + this.getRenderStyle().getMarginRight()));
        }
        if (this.width == -1 && this.imageWidth == -1) {
            this.widthAuto = true;
            this.setWidth(this.image.getWidth() + (this.getStyle().getPaddingLeft() + this.getStyle().getPaddingRight()) + (this.getRenderStyle().getMarginBottom() + this.getRenderStyle().getMarginLeft()));
        }
        // The image size is reset to the natural size unless a size or a ratio was set.
        boolean sized = this.imageHeight != -1 || this.imageHeightRatio != -1.0f;
        if (!sized) {
            this.setImageHeight(this.image.getHeight());
        }
        sized = this.imageWidth != -1 || this.imageWidthRatio != -1.0f;
        if (!sized) {
            this.setImageWidth(this.image.getWidth());
        }
        // Scaling is skipped when the wanted size already matches the image exactly, so the
        // original is shared.
        if (this.imageWidth == this.image.getWidth() && this.imageHeight == this.image.getHeight()) {
            this.scaledImage = this.image;
        } else {
            // The scaled copy is rebuilt at the target size, which may differ from the widget's
            // own size.
            this.scaledImage = ImageUtils.scaleTo(this.image, this.imageWidth, this.imageHeight);
        }
        // The offset depends on the image size just set, so it is recomputed here.
        this.placeImage();
    }

    /**
     * Computes where the image is drawn. Alignment 1 centres it and 2
     * places it against the right or bottom inset; any other value keeps it at padding plus
     * border.
     */
    private void placeImage() {
        // The default position is padding plus margin from the top-left.
        this.imageX = this.getStyle().getPaddingLeft() + this.getRenderStyle().getMarginBottom();
        if (this.getStyle().getHorizontalAlign() == 1) {
            // Centring ignores padding: a widget 100 wide with a 40-pixel image gives 30. The
            // shift floors, so an image wider than the widget gets a negative offset.
            this.imageX = this.getWidth() - this.imageWidth >> 1;
        } else if (this.getStyle().getHorizontalAlign() == 2) {
            // For example, width 100, right padding 4, margin 2 and image 40 give 54.
            this.imageX = this.getWidth() - this.getStyle().getPaddingRight() - this.getRenderStyle().getMarginLeft() - this.imageWidth;
        }
        this.imageY = this.getStyle().getPaddingTop() + this.getRenderStyle().getMarginTop();
        if (this.getStyle().getVerticalAlign() == 1) {
            this.imageY = this.getHeight() - this.imageHeight >> 1;
        } else if (this.getStyle().getVerticalAlign() == 2) {
            this.imageY = this.getHeight() - this.getStyle().getPaddingBottom() - this.getRenderStyle().getMarginRight() - this.imageHeight;
        }
    }

    @Override
    public final boolean applyAttribute(String name, String value) {
        int pixels;
        int percent;
        String text;
        // The image, src and url attributes all load an image the same way.
        if (name.equals("image")) {
            this.loadImage(value);
            return true;
        }
        if (name.equals("src")) {
            this.loadImage(value);
            return true;
        }
        if (name.equals("url")) {
            this.loadImage(value);
            return true;
        }
        if (name.equals("imageWidth")) {
            // Values are tried in order: a plain integer is pixels; otherwise a float is a ratio
            // of the inner size, with "fill" meaning 1.0; otherwise a value containing "pi" is a
            // percentage; otherwise a value ending in "px" is pixels. Anything else is ignored,
            // but true is still returned.
            if ((text = value).equals("fill")) {
                text = "1.0";
            }
            // A parse result of -1 is treated as failure, so "-1" itself counts as not an integer.
            if ((pixels = Layout.parseIntSafe(text)) == -1) {
                this.imageWidthRatio = Layout.parseFloatSafe(text);
                if (this.imageWidthRatio != -1.0f) {
                    this.setImageWidth((int)(this.getInnerWidth() * this.imageWidthRatio));
                    return true;
                }
                if (text.indexOf("pi") != -1) {
                    text = StringUtil.replaceAll(text, "pi", "").trim();
                    if ((percent = Layout.parseIntSafe(text)) != -1) {
                        // For example, "50pi" gives a ratio of 0.5; doLayout later recomputes the
                        // pixel width from the inner width.
                        this.imageWidthRatio = percent / 100.0f;
                        this.setImageWidth((int)(this.getInnerHeight() * this.imageWidthRatio));
                    }
                    return true;
                }
                // "12px" strips to "12" and sets 12 pixels.
                if (text.indexOf("px") == -1 || (pixels = Layout.parseIntSafe(text = StringUtil.replaceAll(text, "px", "").trim())) == -1) {
                    return true;
                }
            }
            // A ratio set earlier is not cleared, so the next doLayout replaces this pixel size
            // with the ratio size.
            this.setImageWidth(pixels);
            return true;
        }
        if (name.equals("imageHeight")) {
            // Parsed in the same order as imageWidth, with ratios and percentages taken from the
            // inner height.
            if ((text = value).equals("fill")) {
                text = "1.0";
            }
            if ((pixels = Layout.parseIntSafe(text)) == -1) {
                this.imageHeightRatio = Layout.parseFloatSafe(text);
                if (this.imageHeightRatio != -1.0f) {
                    this.setImageHeight((int)(this.getInnerHeight() * this.imageHeightRatio));
                    return true;
                }
                if (text.indexOf("pi") != -1) {
                    text = StringUtil.replaceAll(text, "pi", "").trim();
                    if ((percent = Layout.parseIntSafe(text)) != -1) {
                        this.imageHeightRatio = percent / 100.0f;
                        this.setImageHeight((int)(this.getInnerHeight() * this.imageHeightRatio));
                    }
                    return true;
                }
                if (text.indexOf("px") == -1 || (pixels = Layout.parseIntSafe(text = StringUtil.replaceAll(text, "px", "").trim())) == -1) {
                    return true;
                }
            }
            this.setImageHeight(pixels);
            return true;
        }
        // Any other attribute is passed on to the base widget.
        return super.applyAttribute(name, value);
    }

    @Override
    public final void paintSelf(Graphics graphics) {
        // The widget's own painting comes first, so the image is drawn on top of it.
        super.paintSelf(graphics);
        if (this.scaledImage != null) {
            graphics.drawImage(this.scaledImage, this.imageX, this.imageY, 20);
        }
    }

    @Override
    public final String getTypeName() {
        return "imageWidget";
    }

    @Override
    public final void setValue(Object object) {
        // Only these four types are handled; any other value changes nothing but the state update
        // below.
        if (object instanceof TreeNode) {
            this.setDataSource((TreeNode)object);
        } else if (object instanceof String) {
            this.loadImage((String)object);
        } else if (object instanceof ImageResource) {
            this.setImageResource((ImageResource)object);
        } else if (object instanceof Image) {
            this.image = (Image)object;
            this.scaleImage();
        }
        this.updateState(10);
    }

    @Override
    public final Object getValue() {
        // A data-bound widget reports its data source's name; otherwise it reports the scaled
        // image, which is null until an image has been set.
        if (this.dataSource != null) {
            return this.dataSource.getName();
        }
        return this.scaledImage;
    }
}
