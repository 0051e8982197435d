package unnamed;

import javax.microedition.lcdui.Graphics;

import net.prinevo.bemobile.ui.core.Widget;

/**
 * Fades out the first (outgoing) widget by lowering its pixels' alpha step by step over the
 * second (incoming) widget's image.
 */
public final class FadeEffect extends ItemPairRenderer {

	private long startTime = -1;
	private int duration = 500;
	private int alphaThreshold;
	private int alphaDelta;
	private int[] pixels;
	private int width;
	private int height;

	private int frame = 0;

	public FadeEffect(int duration) {
		this.duration = 500;
		// With the fixed 500 ms duration this is 255 / 16 = 15 alpha per step.
		this.alphaThreshold = (255 / (this.duration / 30));
		this.alphaDelta = alphaThreshold << 24;
	}

	/**
	 * Captures the first widget's pixels once so each step edits the copy, not the image.
	 */
	public final void setBounds(Widget previous, Widget next) {

		// Passed swapped, as ImageOverlay does: the base stores its arguments crosswise.
		super.setBounds(next, previous);

		if (first != null) {
			startTime = -1;

			width = firstImage.getWidth();
			height = firstImage.getHeight();
			pixels = new int[width * height];
			firstImage.getRGB(pixels, 0, width, 0, 0, width, height);
		}
	}

	/**
	 * Also advances the animation by one step; the first call starts the clock.
	 */
	public final boolean isFinished() {
		if (pixels == null) {
			return true;
		}

		if (startTime == -1) {
			startTime = System.currentTimeMillis();
		}

		if (System.currentTimeMillis() - startTime > duration) {
			return true;
		}

		if (pixels.length == 0) {
			return true;
		}

		int alpha = pixels[0] >>> 24;
		if (alpha < alphaThreshold) {
			return true;
		}

		// mark by alternating frame every cycle
		// Alternates between odd and even pixels so each pixel dims every second call.
		int everySecond = (frame++ % 2);

		// apply only to every other pixel on alternating frame
		for (int i = pixels.length - 1 - everySecond; i >= 0; i -= 2) {
			// A pixel fainter than one step becomes transparent rather than wrapping to opaque.
			pixels[i] = (pixels[i] >>> 24) < alphaThreshold ? pixels[i] & 0x00FFFFFF : pixels[i] - alphaDelta;
		}

		return false;
	}

	public final void paint(Graphics g) {
		if (secondImage != null) {
			g.drawImage(secondImage, secondX, secondY, Graphics.TOP | Graphics.LEFT);
		}

		if (firstImage != null) {
			g.drawRGB(pixels, 0, width, firstX, firstY, width, height, true);
		}
	}
}
