/*
 * Draws a loading animation whose mode depends on whether frameHeight or frameWidth was set. With
 * a frame size, the image is sized into frames and drawn centred. Without one, a bar grows one
 * pixel per step across the widget, drawn from the image or filled with the bar colour, and starts
 * over when full. updateState resets the step count and timing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class LoadingIndicator extends BaseWidget {

    private int seconds = 10;

    private ImageResource image = null;

    private int barColour = 0;

    private long frameDelay = 50L;

    private int progress = 0;

    private int frame = 0;

    private int frameHeight = 0;

    private int frameWidth = 0;

    private boolean hasFrameSize = false;

    private long lastTick = 0L;

    private long now = 0;

    public LoadingIndicator(String name) {
        super(name);
        setFocusable(false);
    }

    /**
     * Frame sizes reach the image only in updateState, which loadingImage triggers, so sizes given
     * after loadingImage wait for the next update. Non-numeric sizes make parseInt throw
     * NumberFormatException.
     */
    public final boolean applyAttribute(String attr, String value) {
        if (super.applyAttribute(attr, value)) return true;
        if (attr.equals("loadingImage")) {
            image = ImageManager.INSTANCE.getCachedImage(value);
            updateState(10);
            return true;
        }
        if (attr.equals("seconds")) {
            seconds = StringUtil.parseIntOrNegative(value);
            return true;
        }
        if (attr.equals("loadingBarColour")) {
            barColour = StringUtil.parseHex(value);
            return true;
        }
        if (attr.equals("frameHeight")) {
            frameHeight = Integer.parseInt(value);
            hasFrameSize = true;
            return true;
        }
        if (attr.equals("frameWidth")) {
            frameWidth = Integer.parseInt(value);
            hasFrameSize = true;
            return true;
        }
        return false;
    }

    public final boolean handleKey(int action, int keyCode) {
        return false;
    }

    public final String getTypeName() {
        return "loading";
    }

    public final void updateState(int flags) {
        super.updateState(flags);
        if (image != null) {
            image.setFrameHeight(frameHeight);
            image.setFrameWidth(frameWidth);
        }
        frame = 0;
        progress = 0;
        lastTick = 0L;
        frameDelay = 50L;
    }

    public final void paintSelf(Graphics g) {
        super.paintSelf(g);
        if (!hasFrameSize) {
            // Spreads the seconds over the inner width: 10 seconds across 200 pixels gives 10000 /
            // 200 = 50 ms per pixel. The inner width must be positive for this integer division.
            frameDelay = 1000 * seconds / getInnerWidth();
        }
        if (hasFrameSize) {
            // Centres the image horizontally by halving the spare content width. Without an image
            // there is nothing to draw.
            if (image != null) {
                image.paint(g, getContentWidth() - image.getWidth() >> 1, getStyle().getPaddingTop());
            }
        } else {
            now = System.currentTimeMillis();
            // At most one step is taken per paint, and only after frameDelay has passed. Because a
            // reset sets lastTick to zero, the first paint after it steps at once.
            if (now - lastTick >= frameDelay) {
                lastTick = now;
                if (frame < getWidth()) {
                    ++frame;
                } else {
                    g.setClip(0, 0, getWidth(), getHeight());
                    frame = 0;
                }
            }
            if (image != null && image.hasBorders()) image.paintSized(g, 0, 0, frame, getHeight()); else if (image != null) {
                g.setClip(0, 0, frame, getHeight());
                image.paint(g, 0, 0);
            } else {
                g.setColor(barColour);
                g.fillRect(0, 0, frame, getHeight());
            }
        }
    }
}
