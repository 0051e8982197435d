/*
 * Draws two images for an item pair: the first fixed at an absolute position, the second sliding
 * onto the second widget's absolute position. setBounds and setAlignment start the second image
 * one widget width or height away from its base, and each isFinished call halves that offset, so
 * paint shows it moving in.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import net.prinevo.bemobile.ui.core.Widget;

public final class ImageOverlay extends ItemPairRenderer {

    private int imageX = 0;

    private int imageY = 0;

    private int offsetX = 0;

    private int offsetY = 0;

    private int baseX = 0;

    private int baseY = 0;

    private int alignment = 0;

    public final void setBounds(final Widget first, final Widget second) {
        super.setBounds(second, first);

        if (first != null) {
            this.imageX = this.first.getAbsoluteX();
            this.imageY = this.first.getAbsoluteY();
        }

        if (second != null) {
            recomputeOffsets();
        }
    }

    private void recomputeOffsets() {
        offsetX = offsetY = 0;
        baseX = second.getAbsoluteX();
        baseY = second.getAbsoluteY();

        // Alignment 0, and any unknown value, starts the image one width to the right; 1 starts it
        // one width to the left, 2 one height below and 3 one height above.
        if (alignment == 0) {
            offsetX += second.getWidth();
        } else if (alignment == 1) {
            offsetX -= second.getWidth();
        } else if (alignment == 3) {
            offsetY -= second.getHeight();
        } else if (alignment == 2) {
            offsetY += second.getHeight();
        } else {
            offsetX += second.getWidth();
        }
    }

    public final boolean isFinished() {
        boolean finished = false;
        if (secondImage != null) {
            // Arithmetic shifts halve positive offsets down to zero but stop at -1 for negative
            // ones: 40 goes 20, 10, 5, 2, 1, 0, while -40 goes -20, -10, -5, -3, -2, -1 and stays
            // there, so both end values count as done.
            offsetX >>= 1;
            offsetY >>= 1;
            finished = (offsetX == 0 || offsetX == -1) && (offsetY == 0 || offsetY == -1);
        } else {
            finished = true;
        }
        return finished;
    }

    public final void paint(final Graphics g) {
        if (firstImage != null) {
            g.drawImage(firstImage, imageX, imageY, Graphics.LEFT | Graphics.TOP);
        }
        if (secondImage != null) {
            g.drawImage(secondImage, baseX + offsetX, baseY + offsetY, Graphics.LEFT | Graphics.TOP);
        }

    }

    public final void setAlignment(final int alignment) {
        this.alignment = alignment;
        recomputeOffsets();
    }

}
