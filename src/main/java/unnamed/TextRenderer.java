package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Measures and draws text in pixels. CommandBar sizes commands from getStringWidth and aligns
 * labels from getHeight, so these values must match what drawString paints.
 */
public interface TextRenderer {

	/**
	 * Draws the string at the given position.
	 *
	 * @param g
	 *            the graphics
	 * @param text
	 *            the string to be drawn
	 * @param x
	 *            the <em>x</em> coordinate
	 * @param y
	 *            the <em>y</em> coordinate
	 */
	void drawString(final Graphics g, final String text, final int x, final int y);

	/**
	 * Draws the string wrapped into the given box.
	 *
	 * @param g
	 *            the graphics
	 * @param text
	 *            the text to be drawn
	 * @param x
	 *            the <em>x</em> coordinate
	 * @param y
	 *            the <em>y</em> coordinate
	 * @param width
	 *            the width in pixels to fit text in
	 * @param height
	 *            the height in pixels to fit text in
	 * @param lineSpacing
	 *            the spacing in pixels between lines
	 */
	void drawStringWrapped(final Graphics g, final String text, final int x, final int y, final int width,
			final int height, final int lineSpacing);

	/**
	 * Returns the height of this {@code TextRenderer}.
	 *
	 * @return the height in pixels
	 */
	int getHeight();

	/**
	 * Returns the width of the specified {@code String}.
	 *
	 * @param str
	 *            the string to be measured
	 * @return the width in pixels
	 */
	int getStringWidth(final String str);

	/**
	 * Returns the width of a range of the character array.
	 *
	 * @param ch
	 *            the array of characters to be measured
	 * @param offset
	 *            the start of the range
	 * @param length
	 *            the length of the range
	 * @return the width in pixels
	 */
	int getCharsWidth(final char[] ch, final int offset, final int length);

	/**
	 * Returns the width of the character array.
	 *
	 * @param ch
	 *            the array of characters to be measured
	 * @return the width in pixels
	 */
	int getCharsWidth(final char[] ch);

	/**
	 * Returns the top y of the last line of the text when wrapped to the specified width.
	 *
	 * @param text
	 *            the text to be wrapped
	 * @param x
	 *            the <em>x</em> coordinate
	 * @param y
	 *            the <em>y</em> coordinate
	 * @param width
	 *            the width to wrap to
	 * @param height
	 *            the height in pixels to fit text in
	 * @return the top y of the last line
	 */
	int getWrappedHeight(final String text, final int x, final int y, final int width, final int height);
}
