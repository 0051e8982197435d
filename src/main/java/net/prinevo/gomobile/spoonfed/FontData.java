package net.prinevo.gomobile.spoonfed;

/**
 * Advance adjustments of the bitmap fonts, one for each byte of the glyph list, added to the
 * fixed glyph width. The glyph images are blank placeholders with no real widths, so every
 * adjustment is zero and the fonts are fixed-width.
 */
final class FontData {

	/**
	 * Java zero-fills new int arrays, so all 256 adjustments start at zero.
	 */
	static final int[] MEDIUM = new int[256];

	static final int[] SMALL = new int[256];
}
