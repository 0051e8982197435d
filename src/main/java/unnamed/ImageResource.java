/*
 * Wraps one image and paints it in one of three ways. If both frame sizes are set it is an
 * animated Sprite; if borders are set and the requested size differs from the image's own, it is a
 * nine-part stretchable frame; otherwise it is drawn plainly. The image is either given directly
 * or loaded lazily from a path through ImageManager. prepare does the loading and slicing, and
 * runs whenever loaded is false: on paint, size queries, getImage and setBorders. Changing a frame
 * size clears loaded so the sprite is rebuilt, handle swaps in an image delivered as an event
 * value, and dispose drops every reference.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class ImageResource
implements Callback {
    private String name;
    private String path;
    private Image image;
    /**
     * Non-null switches prepare into cutting nine tiles and lets paintSized stretch the image as a
     * frame.
     */
    private Rect borders;
    /**
     * The nine slices in row order from the top-left: 0 to 2 are the top row, 3 to 5 the middle
     * and 6 to 8 the bottom.
     */
    private Image[] tiles;
    private Sprite sprite;
    /**
     * Set only at the end of prepare, once an image exists; while false, every use calls prepare
     * again.
     */
    private boolean loaded;
    /**
     * Minimum milliseconds between two sprite frame advances.
     */
    private long frameDelay = 150;
    private long lastFrameTime = 0;
    private long now = 0;
    /**
     * Zero means no animation; prepare builds a Sprite only when both frame sizes are non-zero.
     */
    private int frameHeight;
    private int frameWidth;

    /**
     * Loading from the path is deferred until the first use.
     */
    public ImageResource(String name, String path) {
        this.frameWidth = 0;
        this.frameHeight = 0;
        this.name = name;
        this.path = path;
    }

    /**
     * With an image given up front, prepare skips loading and only slices or builds the sprite.
     */
    public ImageResource(String name, Image image) {
        this.frameWidth = 0;
        this.frameHeight = 0;
        this.name = name;
        this.image = image;
    }

    /**
     * If the image is still null after loading, loaded stays false, so the next paint or size
     * query tries again.
     */
    private void prepare() {
        if (this.image == null) {
            this.image = ImageManager.INSTANCE.loadImage(this.path);
        }
        if (this.image == null) {
            return;
        }
        if (this.borders != null) {
            // cut the image into the nine parts of a stretchable frame
            this.tiles = new Image[9];
            // Each tile is a new mutable image of its slice's size; drawImageAt then fills it from
            // the matching part of the source.
            int width = this.image.getWidth();
            int height = this.image.getHeight();
            this.tiles[0] = Image.createImage(this.borders.getLeft(), this.borders.getTop());
            this.tiles[1] = Image.createImage(this.borders.getWidth(), this.borders.getTop());
            this.tiles[2] = Image.createImage(width - this.borders.getRight(), this.borders.getTop());
            this.tiles[3] = Image.createImage(this.borders.getX(), this.borders.getHeight());
            this.tiles[4] = Image.createImage(this.borders.getWidth(), this.borders.getHeight());
            this.tiles[5] = Image.createImage(width - this.borders.getRight(), this.borders.getHeight());
            this.tiles[6] = Image.createImage(this.borders.getX(), height - this.borders.getBottom());
            this.tiles[7] = Image.createImage(this.borders.getWidth(), height - this.borders.getBottom());
            this.tiles[8] = Image.createImage(width - this.borders.getRight(), height - this.borders.getBottom());
            // The offsets passed here are where each slice starts in the source; left slices start
            // at 0 and top slices at 0.
            ImageResource.drawImageAt(this.tiles[0], this.image, 0, 0);
            ImageResource.drawImageAt(this.tiles[1], this.image, this.borders.getX(), 0);
            ImageResource.drawImageAt(this.tiles[2], this.image, this.borders.getRight(), 0);
            ImageResource.drawImageAt(this.tiles[3], this.image, 0, this.borders.getTop());
            ImageResource.drawImageAt(this.tiles[4], this.image, this.borders.getX(), this.borders.getTop());
            ImageResource.drawImageAt(this.tiles[5], this.image, this.borders.getRight(), this.borders.getTop());
            ImageResource.drawImageAt(this.tiles[6], this.image, 0, this.borders.getBottom());
            ImageResource.drawImageAt(this.tiles[7], this.image, this.borders.getX(), this.borders.getBottom());
            ImageResource.drawImageAt(this.tiles[8], this.image, this.borders.getRight(), this.borders.getBottom());
        }
        // Under MIDP the image's width and height must be whole multiples of the frame size, or
        // the Sprite constructor throws.
        if (this.frameWidth != 0 && this.frameHeight != 0) {
            this.sprite = new Sprite(this.image, this.frameWidth, this.frameHeight);
        }
        this.loaded = true;
    }

    /**
     * Drawing the source at a negative offset puts source pixel (x, y) at the target's origin, and
     * everything outside the target's bounds is dropped; x = 8 copies from column 8 on.
     */
    private static void drawImageAt(Image target, Image source, int x, int y) {
        target.getGraphics().drawImage(source, -x, -y, 20);
    }

    public final void paint(Graphics graphics, int x, int y) {
        // A size of 0 by 0 means the image's own size, which paintSized draws without stretching.
        this.paintSized(graphics, x, y, 0, 0);
    }

    public final void paintSized(Graphics graphics, int x, int y, int width, int height) {
        if (!this.loaded) {
            this.prepare();
        }
        // Nothing could be loaded, so loaded is cleared to retry on the next paint and nothing is
        // drawn.
        if (this.image == null) {
            this.loaded = false;
            return;
        }
        // If either requested dimension is zero, both fall back to the image's own size.
        if (width == 0 || height == 0) {
            width = this.image.getWidth();
            height = this.image.getHeight();
        }
        if (this.frameWidth != 0 && this.frameHeight != 0) {
            // Advances at most one frame per frameDelay, whatever the paint rate; painting every
            // 50 ms with the default 150 moves on every third paint.
            this.now = System.currentTimeMillis();
            if (this.now - this.lastFrameTime >= this.frameDelay) {
                this.lastFrameTime = this.now;
                if (this.sprite != null) {
                    this.sprite.nextFrame();
                }
            }
            this.sprite.setPosition(x, y);
            this.sprite.paint(graphics);
        } else if (this.borders != null && (width != this.image.getWidth() || height != this.image.getHeight())) {
            // The top edge is tiled between the two top corners; for width 100 with 8-pixel
            // corners it covers 84 pixels starting at x + 8.
            ImageResource.tileImage(graphics, this.tiles[1], x + this.tiles[0].getWidth(), y, width - (this.tiles[2].getWidth() + this.tiles[0].getWidth()), this.tiles[1].getHeight(), Integer.MAX_VALUE, Integer.MAX_VALUE);
            // Corners are drawn at their natural size after the edges, so they sit on top at the
            // four corners.
            graphics.drawImage(this.tiles[0], x, y, 20);
            graphics.drawImage(this.tiles[2], x + width - this.tiles[2].getWidth(), y, 20);
            // The centre slice is tiled over whatever the four edges leave.
            ImageResource.tileImage(graphics, this.tiles[4], x + this.tiles[3].getWidth(), y + this.tiles[1].getHeight(), width - (this.tiles[3].getWidth() + this.tiles[5].getWidth()), height - (this.tiles[1].getHeight() + this.tiles[7].getHeight()), Integer.MAX_VALUE, Integer.MAX_VALUE);
            ImageResource.tileImage(graphics, this.tiles[3], x, y + this.tiles[0].getHeight(), this.tiles[3].getWidth(), height - (this.tiles[0].getHeight() + this.tiles[6].getHeight()), Integer.MAX_VALUE, Integer.MAX_VALUE);
            ImageResource.tileImage(graphics, this.tiles[5], x + (width - this.tiles[5].getWidth()), y + this.tiles[2].getHeight(), this.tiles[5].getWidth(), height - (this.tiles[2].getHeight() + this.tiles[8].getHeight()), Integer.MAX_VALUE, Integer.MAX_VALUE);
            ImageResource.tileImage(graphics, this.tiles[7], x + this.tiles[6].getWidth(), y + (height - this.tiles[7].getHeight()), width - (this.tiles[8].getWidth() + this.tiles[6].getWidth()), this.tiles[7].getHeight(), Integer.MAX_VALUE, Integer.MAX_VALUE);
            graphics.drawImage(this.tiles[6], x, y + (height - this.tiles[6].getHeight()), 20);
            graphics.drawImage(this.tiles[8], x + (width - this.tiles[8].getWidth()), y + height - this.tiles[6].getHeight(), 20);
        } else {
            // Reached when there are no borders, or when borders exist but the requested size
            // equals the image's own.
            graphics.drawImage(this.image, x, y, 20);
        }
    }

    // repeats the image over the given area, clipped to it and to the current clip
    private static void tileImage(Graphics graphics, Image image, int x, int y, int width, int height, int maxColumns, int maxRows) {
        // The current clip is saved so it can be restored once the tiles are drawn.
        int clipX = graphics.getClipX();
        int clipRight = clipX + graphics.getClipWidth();
        int clipY = graphics.getClipY();
        int clipBottom = clipY + graphics.getClipHeight();
        int left = x;
        int right = x + width;
        int top = y;
        int bottom = y + height;
        // The requested area is intersected with the current clip, so the tiles stay inside both.
        if (left < clipX) {
            left = clipX;
        }
        if (top < clipY) {
            top = clipY;
        }
        if (right > clipRight) {
            right = clipRight;
        }
        if (bottom > clipBottom) {
            bottom = clipBottom;
        }
        graphics.setClip(left, top, right - left, bottom - top);
        int imageWidth = image.getWidth();
        int imageHeight = image.getHeight();
        // Column and row counts come from the area divided by the tile size, passed through
        // Layout's step and integer conversions and capped by maxColumns and maxRows; every call
        // here passes Integer.MAX_VALUE, so no cap applies.
        int columns = Math.min(maxColumns, Layout.instance.toInteger(Layout.instance.snapToStep(Layout.instance.divide(width, imageWidth))));
        int rows = Math.min(maxRows, Layout.instance.toInteger(Layout.instance.snapToStep(Layout.instance.divide(height, imageHeight))));
        int column = 0;
        while (column < columns) {
            int row = 0;
            while (row < rows) {
                // Copies are laid out from the unclipped x and y, so a partial tile at the right
                // or bottom is cut off by the clip.
                graphics.drawImage(image, x + column * imageWidth, y + row * imageHeight, 20);
                ++row;
            }
            ++column;
        }
        // The saved clip is restored so later drawing is not confined to this area.
        graphics.setClip(clipX, clipY, clipRight - clipX, clipBottom - clipY);
    }

    public final void dispose() {
        // References are dropped before the collector is asked to run, and loaded is cleared so
        // any later use goes through prepare again.
        this.name = null;
        this.path = null;
        this.borders = null;
        this.image = null;
        this.tiles = null;
        this.sprite = null;
        System.gc();
        this.loaded = false;
    }

    public final String getName() {
        return this.name;
    }

    public final String getPath() {
        return this.path;
    }

    public final Image getImage() {
        if (!this.loaded) {
            this.prepare();
        }
        return this.image;
    }

    /**
     * Returns 0 when no image could be loaded, the frame width for a sprite, and otherwise the
     * image's width.
     */
    public final int getWidth() {
        if (!this.loaded) {
            this.prepare();
        }
        if (!this.loaded) {
            return 0;
        }
        if (this.frameWidth == 0) {
            return this.image.getWidth();
        }
        return this.frameWidth;
    }

    public final int getHeight() {
        if (!this.loaded) {
            this.prepare();
        }
        if (!this.loaded) {
            return 0;
        }
        if (this.frameHeight == 0) {
            return this.image.getHeight();
        }
        return this.frameHeight;
    }

    public final boolean hasBorders() {
        return this.borders != null;
    }

    public final void setBorders(int left, int top, int right, int bottom) {
        // Slices are cut right away when nothing has been prepared yet, so the tiles exist before
        // the first stretched paint.
        this.borders = new Rect(right, left, bottom, top);
        if (!this.loaded) {
            this.prepare();
        }
    }

    /**
     * A new frame size makes the next paint or size query prepare the sprite again.
     */
    public final void setFrameHeight(int frameHeight) {
        this.loaded = this.loaded && this.frameHeight == frameHeight;
        this.frameHeight = frameHeight;
    }

    public final void setFrameWidth(int frameWidth) {
        // loaded survives only when the width is unchanged, so a new width rebuilds the sprite on
        // next use.
        this.loaded = this.loaded && this.frameWidth == frameWidth;
        this.frameWidth = frameWidth;
    }

    /**
     * A null value leaves the current image alone; a value that is not an Image throws on the
     * cast, which is caught and ignored. loaded is not touched.
     */
    @Override
    public final void handle(Event event) {
        try {
            Image image;
            if ((image = (Image)event.value) != null) {
                this.image = image;
            }
        } catch (Exception exception) {
            return;
        }
        return;
    }

    /**
     * Always reports ready.
     */
    @Override
    public final boolean isReady() {
        return true;
    }
}
