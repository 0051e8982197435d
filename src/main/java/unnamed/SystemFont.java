package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws text with a device font in one colour.
 */
public final class SystemFont implements TextRenderer {

	private Font font;
	/**
	 * The default 0 is black in the 0x00RRGGBB form.
	 */
	private int colour = 0;

	/**
	 * The device's default font in black.
	 */
	public SystemFont()
	{
		font = Font.getDefaultFont();
	}

	/**
	 * Words to Font constants: face "monospace" or "proportional", else system; style naming bold,
	 * italic and/or underline, else plain; size "small" or "large", else medium.
	 * @param face - may be null
	 * @param style
	 * @param size
	 * @param colour - 0x00RRGGBB
	 */
	public SystemFont( String face, String style, String size, int colour )
	{
		int f = Font.FACE_SYSTEM;
		// Matching is a case-insensitive substring test, so monospace wins when both face words
		// appear.
		if( has( face, "monospace" ) ) f = Font.FACE_MONOSPACE;
		else if( has( face, "proportional" ) ) f = Font.FACE_PROPORTIONAL;

		int s = Font.STYLE_PLAIN;
		// Style words combine; for example, "bold italic" gives STYLE_BOLD | STYLE_ITALIC.
		if( has( style, "bold" ) ) s |= Font.STYLE_BOLD;
		if( has( style, "italic" ) ) s |= Font.STYLE_ITALIC;
		if( has( style, "underline" ) ) s |= Font.STYLE_UNDERLINED;

		int z = Font.SIZE_MEDIUM;
		if( has( size, "small" ) ) z = Font.SIZE_SMALL;
		else if( has( size, "large" ) ) z = Font.SIZE_LARGE;

		this.font = Font.getFont( f, s, z );
		this.colour = colour;
	}

	private static boolean has( String value, String word )
	{
		return value != null && value.toLowerCase().indexOf( word ) != -1;
	}

	/**
	 * Draws with its top-left at x,y; the Graphics colour and font are restored after.
	 */
	public final void drawString( Graphics g, String text, int x, int y )
	{
		int c = g.getColor();
		Font f = g.getFont();
		g.setColor( colour );
		g.setFont( font );
		g.drawString( text, x, y, Graphics.TOP | Graphics.LEFT );
		g.setColor( c );
		g.setFont( f );
	}

	public final void drawStringWrapped( Graphics g, String text, int x, int y, int width, int height, int lineSpacing )
	{
		wrap( g, text, x, y, width, height, lineSpacing );
	}

	/**
	 * Like CustomFont, the top y of the last wrapped line (not a height), 0 for empty text.
	 */
	public final int getWrappedHeight( String text, int x, int y, int width, int height )
	{
		return wrap( null, text, x, y, width, height, 0 );
	}

	/**
	 * Breaks at spaces: a word that would pass x + width starts a new line one font height (plus
	 * lineSpacing) lower. With a Graphics it draws each word and stops once past y + height.
	 * Returns the top y of the last line.
	 */
	private int wrap( Graphics g, String text, int x, int y, int width, int height, int lineSpacing )
	{
		if( text == null || text.trim().length() == 0 ) return 0;

		int startx = x;
		int endx = x + width;
		int endy = y + height;
		int space = font.charWidth( ' ' );

		for( int i = 0, n = text.length(); i < n; )
		{
			int end = text.indexOf( ' ', i );
			if( end == -1 ) end = n;

			if( end > i )
			{
				int w = font.substringWidth( text, i, end - i );
				// The x > startx test keeps a word wider than the whole width on its own line,
				// with no empty line before it.
				if( x > startx && x + w > endx )
				{
					x = startx;
					// With font height 12 and lineSpacing 2, the lines start at y, y + 14 and y +
					// 28.
					y += font.getHeight() + lineSpacing;
				}
				if( g != null )
				{
					// The test comes before drawing, so a line that starts exactly at y + height
					// is still drawn.
					if( y > endy ) return y;
					drawString( g, text.substring( i, end ), x, y );
				}
				x += w;
			}
			// Every space adds a space width, so consecutive spaces widen the gap between words.
			x += space;
			i = end + 1;
		}
		return y;
	}

	public final int getHeight()
	{
		return font.getHeight();
	}

	public final int getStringWidth( String str )
	{
		if( str == null ) return 0;
		return font.stringWidth( str );
	}

	public final int getCharsWidth( char[] ch, int offset, int length )
	{
		return font.charsWidth( ch, offset, length );
	}

	public final int getCharsWidth( char[] ch )
	{
		return font.charsWidth( ch, 0, ch.length );
	}
}
