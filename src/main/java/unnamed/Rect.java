package unnamed;

public final class Rect {

	private int x, y, width, height;

	public Rect(int x, int y, int width, int height) {

		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	// / <summary>
	// / The width of the rectangle.
	// / </summary>
	public final int getWidth() {
		return ( width );
	}

	// / <summary>
	// / The height of the rectangle.
	// / </summary>
	public final int getHeight()
	{
		return ( height );
	}
	
	// / <summary>
	// / The x coordinate of the rectangle's location.
	// / </summary>
	public final int getLeft()
	{
		return ( x );
	}

	// / <summary>
	// / A shortcut for specifying the rectangle's bottom coordinate.
	// / </summary>
	public final int getBottom() {

		return ( y + height );
	}

	// / <summary>
	// / The x coordinate of the rectangle's location.
	// / </summary>
	public final int getX() {
		return ( x );
	}

	// / <summary>
	// / A shortcut for specifying the rectangle's right coordinate.
	// / </summary>
	public final int getRight() {
		return ( x + width );
	}

	// / <summary>
	// / The y coordinate of the rectangle's location.
	// / </summary>
	public final int getTop() {
		return ( y );
	}

	// / <summary>
	// / Describes the location and size of this box.
	// / </summary>
	public final String toString() {
		final StringBuffer buf = new StringBuffer();
		buf.append( " TOP: " );
		buf.append( y );
		buf.append( " LEFT: " );
		buf.append( x );
		buf.append( " BOTTOM: " );
		buf.append( getBottom() );
		buf.append( " RIGHT: " );
		buf.append( getRight() );
		return ( buf.toString() );
	}

}
