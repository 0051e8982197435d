package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Pack specified images into fixed font using external font defn
 */
public final class CustomFont implements TextRenderer {

	private String key;
	
	private Image img;
	/**
	 * Atlas offsets are indexed by byte value 0..255.
	 */
	private int[] atlasX = new int[ 256 ];
	private int[] atlasY = new int[ 256 ];
	private int[] advances = null;
	/**
	 * Until configure runs, text is upper-cased before drawing and measuring.
	 */
	private boolean upperCase = true;
	private int charWidth = 0;
	private int height = 0;
	private int pad = 0;
	
	private String family = "";					// Font family name
	private String style = "";						// Plain, Italic
	private String size = "";							// Small, Medium, Large
	private String color = "";						// Black, Blue, Green
	
	private int word_spacing = 0;
	
	
	/**
	 * Returns the configuration key
	 * @return
	 */
	public final String getKey() {
		return key;
	}

	
	/**
	 * Intialize font atlas ie. custom handmade font.
	 * @param family
	 * @param style
	 * @param size
	 * @param color
	 * @param fontChars
	 * @param fontImg 
	 * @param width - glyph width in pixels
	 * @param height - line height in pixels
	 * @param fonts - unused
	 * @param advances
	 */
	public final void configure( String family, String style, 
					String size, String color, 
					String fontChars, Image fontImg, int width, int height, boolean fonts, int[] advances ) 
	{
		this.family = family;
		this.style = style;
		this.size = size;
		this.color = color;
		
		// For example "Arial", "Plain", "Small", "Black" give the key "Arial_Plain_Small_Black".
		StringBuffer key = new StringBuffer();
		key.append( this.family );
		key.append( "_" );
		key.append( this.style );
		key.append( "_" );
		key.append( this.size );
		key.append( "_" );
		key.append( this.color );
		
		this.key = key.toString();
		
		this.img = fontImg;
		
		upperCase = false;
		charWidth = width;
		word_spacing = charWidth;
		
		this.height = height;
		
		if( advances != null )
		{
			this.advances = new int[ 256 ];
		}
		
		// fontChars lists the glyphs in atlas order, left to right and then row by row. max_row
		// is the number of glyphs per row. For example a 10-wide image with width 8 gives 10
		// glyphs per row, so the 11th glyph sits at x 0, y height.
		byte[] bytes = fontChars.getBytes();
		
		int x = 0, y = 0, row = 0, col = 0;
		int max_row = fontImg.getWidth() / width;
		
		
		for( int i = 0; i < bytes.length; i ++ ) 
		{
			// Masking maps the signed byte to 0..255 for use as an index.
			int c = bytes[i];
				   c &= 0xff;
			
			atlasX[c] = x; 
			atlasY[c] = y;
			
			if( advances != null )
			{
				// advances is read by position in fontChars but stored by character code.
				this.advances[c] = advances[i];
			}
			
			col += 1;
			if( col >= max_row ) 
			{
				col = 0;
				
				x = 0;
				y += height;
				
			}else 
			{			
				x += width;
			}
		}

	}
	
	/**
	 * Default draw text for single line not wider than container bounds.
	 * @param pGfx
	 * @param text
	 * @param x
	 * @param y
	 */
	public final void drawString(Graphics pGfx, String text, int x, int y) 
	{
		// clipping of the single string must be relative to the final position. If below clip,
		// then ignore, and early break out.
		int clipX = pGfx.getClipX();
		int clipY = pGfx.getClipY();
		int clipW = pGfx.getClipWidth();
		int clipH = pGfx.getClipHeight();
		
		// simple clipping check
		if ( clipY+clipH < y ) {
			return;
		}
		if( upperCase ) 
		{
			text = text.toUpperCase();
		}
		
		byte[] bytes = text.getBytes();
		
		for( int i = 0; i < bytes.length; i ++ ) 
		{
			int c = bytes[i];
				   c &= 0xff; 
			
			if( c == 32 ) // space
			{
				

			} else
			{
				// draw char
                pGfx.setClip( clipX, clipY, clipW, clipH );
                pGfx.clipRect( x, y, charWidth, height );
                               
				// The caller's clip is narrowed to one glyph cell and the atlas is drawn shifted so
				// that glyph lands at x,y. The caller's clip is restored after the loop.
				pGfx.drawImage( img, x - atlasX[c], y - atlasY[c], 
						Graphics.LEFT | Graphics.TOP);
			}
			
			if( advances != null ) 
			{
				// An advance is added to the fixed width and may be negative to tighten spacing.
				x += charWidth + advances[c];
				
			} else
			{
				// fixed width
				x += charWidth;
			}
		}
		
		// reset
		pGfx.setClip(clipX, clipY, clipW, clipH);
	}
	

	
	
	/* (non-Javadoc)
	 * @see unnamed.TextRenderer#drawStringWrapped(javax.microedition.lcdui.Graphics, java.lang.String, int, int, int, int)
	 */
	public final void drawStringWrapped( Graphics gc, String text, int x, int y, int w, int h, int flags)
	{
		// Words break only on the space character. A word that would pass the right edge moves to
		// a new line, and drawing stops once y passes the bottom.
		if( text == null || text.trim().length() == 0 ) return;
		
		String word = "";
		int l2r_width = 0;	

		x = x + pad; 
		y = y + pad; // top w pad

		int startx = x;
		int endx = x + w;	
		int endy = y + h;	


		char curr=0;
		
		for( int i = 0, n = text.length(); i < n; i++) 
		{ 
			curr = text.charAt(i);
            
            int left_right_width = measureChar( curr );
			
			if( curr != 32 ) 
			{
				word = word + String.valueOf( curr );	
				l2r_width += left_right_width;
				
			} else 
			{					
				if( l2r_width > 0 ) 
				{
					// the text contains a whitespace.
					
					if( word != null ) 
					{
						
						if( x + l2r_width > endx ) 
						{
							x = startx; 
							y += height;
						}
					
						if( y > endy ) 
						{
							return;
						}
						
						drawString(gc, word, x, y);

					}
				}
				// Every space advances x by word_spacing, which defaults to the glyph width, so
				// consecutive spaces add up.
				x += l2r_width + word_spacing;
				
				word = ""; // flush word buffer
				l2r_width = 0;
				
			}				
		}
		
		// last word
		if( l2r_width > 0 ) 
		{
			if( x + l2r_width > endx ) 
			{
				x = startx; 
				y += height;
			}
			
			drawString(gc, word, x, y);

		}
	}
	
	/**
	 * Calculate the y position of the last line of the wrapped text.
	 */
	/* (non-Javadoc)
	 * @see unnamed.TextRenderer#getWrappedHeight(java.lang.String, int, int, int, int)
	 */
	public final int getWrappedHeight(String text, int x, int y, int w, int h)
	{
		// This mirrors the layout of drawStringWrapped without drawing. It returns the top y of the last
		// line, including pad, not a height.
		if( text == null || text.trim().length() == 0 ) return 0;
		
		String word = "";
		int l2r_width = 0;	

		x = x + pad; 
		y = y + pad; // top w pad

		int startx = x;
		int endx = x + w;	


		char curr=0;
		
		for( int i = 0, n = text.length(); i < n; i++) 
		{ 
			curr = text.charAt(i);
                    
			int left_right_width = measureChar( curr );
			
			if( curr != 32 ) 
			{
				word = word + String.valueOf( curr );	
				l2r_width += left_right_width;
				
			} else 
			{					
				if( l2r_width > 0 ) 
				{
					// the text contains a whitespace.
					
					if( word != null ) 
					{
						if( x + l2r_width > endx ) 
						{
							x = startx; 
							y += height; 
						}
						
					}
				}
				
				x += l2r_width + word_spacing;
				
				word = ""; // flush word buffer
				l2r_width = 0;
				
			}				
		}
		
		// last word
		if( l2r_width > 0 ) 
		{
			if( x + l2r_width > endx ) 
			{
				x = startx; 
				y += height; 
			}
		}
		
		return y;
	}


	/**
	 * Width of a single character including its advance.
	 * @param ch
	 * @return
	 */
	private int measureChar( char ch ) 
	{
		// Only the low 8 bits of the char are used, so characters above 255 share the entries of
		// lower codes.
		int c = ch;
			   c = c & 0xff; 
		
		int result = 0;
		
		
		
		if( advances != null ) 
		{
			result = charWidth + advances[c];
		} else
		{
			// fixed width
			result = charWidth;
		}

		return result;
		
	}


	
	/* (non-Javadoc)
	 * @see unnamed.TextRenderer#getStringWidth(java.lang.String)
	 */
	public final int getStringWidth(String text) 
	{
		if( text == null ) return 0;
		int width = 0;
		
		if( upperCase ) 
		{
			text = text.toUpperCase();
		}
		
		byte[] b = text.getBytes();
		
		for( int i = 0; i < b.length; i++ ) 
		{
			int c = b[i];
				   c &= 0xff;
				   
			
			// adjust width
			if( advances != null ) 
			{
				width += charWidth + advances[c];
				
			} else 
			{
				width += charWidth;
			}
			

		}
	
		return width;
		
	}

	/* (non-Javadoc)
	 * @see unnamed.TextRenderer#getHeight()
	 */
	public final int getHeight() 
	{
		return height;
	}

	/* (non-Javadoc)
	 * @see unnamed.TextRenderer#getCharsWidth(char[], int, int)
	 */
	public final int getCharsWidth(char[] chars, int index, int range ) 
	{
		
		if( chars == null ) return 0;
		int width = 0;
		int size = chars.length;
	
		for( int i = index; i < index + range && i < size; i++ ) 
		{
			int c = chars[i];
				   c &= 0xff;
				   
			// adjust width
			if( advances != null ) 
			{
				width += charWidth + advances[c];
				
			} else 
			{
				width += charWidth;
			}
			
		}
		
		return width;
		
	}
	
	
	/* (non-Javadoc)
	 * @see unnamed.TextRenderer#getCharsWidth(char[])
	 */
	public final int getCharsWidth(char[] chars) 
	{
		
		if( chars == null ) return 0;
		
		return this.getCharsWidth(chars, 0, chars.length );
		
	}
	
	/* (non-Javadoc)
	 * @see unnamed.TextRenderer#setWordSpacing(int)
	 */
	public final void setWordSpacing( int value )
	{
		word_spacing = value;
	}
	
	
}
