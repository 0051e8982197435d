package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class ImageUtils {

	public static final ImageUtils INSTANCE = new ImageUtils();

	private ImageUtils() {
		
	}
	
	/**
	 * Returns a image with an alpha value added to it.
	 * @param img
	 * @param alpha
	 * @return A Image with the given alpha applied to all pixels.
	 */
	public final Image tint(final Image img, final int alpha) {

		if (img == null) {
			return null;
		}

		int[] pixels = getPixelsFromImage(img);

		// Any existing alpha is replaced by the given value; the alpha argument should be in the
		// range 0 to 255 for the shift to give one byte.
		for (int i = 0; i < pixels.length; ++i) {
			int pix = pixels[i];

			int r = (pix >> 16) & 0xff;
			int g = (pix >> 8) & 0xff;
			int b = pix & 0xff;

			// add in alpha value
			pixels[i] = (alpha << 24) + (r << 16) + (g << 8) + b;
		}

		return Image.createRGBImage(pixels, img.getWidth(), img.getHeight(),
				true);
	}

	/**
	 * Returns the ARGB pixels of an image, or null for a null image.
	 */
	private static int[] getPixelsFromImage(final Image img) {

		if (img == null) {
			return null;
		}

		// Reads the image in ARGB form, one int per pixel, row by row with a scan length equal to
		// the width.
		int[] pixels = new int[img.getWidth() * img.getHeight()];
		img.getRGB(pixels, 0, img.getWidth(), 0, 0, img.getWidth(),
				img.getHeight());
		return pixels;
	}

	/**
	 * Scale an image using a simple nearest neighbor algorithm.
	 * 
	 * @param source
	 *            the source image.
	 * @param width
	 *            output x size.
	 * @param height
	 *            output y size.
	 * @return the scaled image.
	 */
	public static Image scaleTo(final Image source, final int width,
			final int height) {

		// input
		final int[] sourcePixels = new int[source.getHeight() * source.getWidth()];
		source.getRGB(sourcePixels, 0, source.getWidth(), 0, 0, source.getWidth(),
				source.getHeight());

		// output.
		final int[] pixels = new int[height * width];

		// The division results are whole source steps per output pixel or row, and the remainders
		// are added up until they reach a full step.
		int index = 0;
		int rowError = 0;
		int rowStep = source.getHeight() / height;
		int rowRemainder = source.getHeight() % height;
		int columnStep = source.getWidth() / width;
		int columnRemainder = source.getWidth() % width;

		// The inner loop already advances xPos by about one source row per output row, so one row
		// is taken off the vertical step here.
		rowStep = (rowStep * source.getWidth()) - source.getWidth();

		int xPos = 0;
		int yPos = 0;
		int columnError = 0;
		int rowsLeft = height;
		int columnsLeft = 0;

		// the x advance of each row is kept, it adds up to one source row
		while (rowsLeft > 0) {

			columnsLeft = width;
			columnError = 0;

			while (columnsLeft > 0) {

				// The sample position is yPos + xPos, so the horizontal offset carried over from
				// earlier rows is part of every row index.
				pixels[index++] = sourcePixels[yPos + xPos];

				xPos += columnStep;
				columnError += columnRemainder;

				if (columnError >= width) {
					columnError -= width;
					xPos++;
				}

				columnsLeft--;
			}

			yPos += rowStep;
			rowError += rowRemainder;

			if (rowError >= height) {
				rowError -= height;
				yPos += source.getWidth();
			}

			rowsLeft--;
		}

		// The scaled image is created without alpha, so any transparency in the source is lost.
		return Image.createRGBImage(pixels, width, height, false);
	}

	/**
	 * Writes only the raw pixels without width or height, so fromBytes cannot read the result; use
	 * toBytesWithSize for that.
	 */
	public static byte[] toBytes(Image img) {

		int[] pixels = getPixelsFromImage(img);

		ByteArrayOutputStream out = null;

		out = new ByteArrayOutputStream();

		DataOutputStream dos = new DataOutputStream( out );

		byte[] bytes = null;

		for ( int i = 0; i < pixels.length; i++) {

			try {
				dos.writeInt( pixels[ i ]);
			} catch ( IOException e ) {
				return null;
			}

		}

		bytes = out.toByteArray();

		try {
			out.close();
			dos.close();
		} catch ( IOException e ) {
		}

		return bytes;
	}

	public static byte[] toBytesWithSize( Image img ) {
		
		if ( img == null ) {
			return null;
		}
		
		final int width = img.getWidth();
		final int height = img.getHeight();
		
		int[] pixels = new int[ width * height ];
		
		try {
			img.getRGB( pixels, 0, width, 0, 0, width, height );

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream( out );
			
			// Layout: width, height, pixel count, then one int per pixel, all big-endian as
			// written by DataOutputStream; fromBytes reads this layout back.
			dos.writeInt( width );
			dos.writeInt( height );
			
			final int len = pixels.length;
			
			dos.writeInt( len );

			for ( int i = 0; i < len; i++) {
				dos.writeInt( pixels[ i ]);
			}
			dos.flush();
			dos.close();

			return out.toByteArray();
		} catch (Exception e) {
			return null;
		}
	}
	
	public static Image fromBytes(byte[] data) {

		if (data == null || data.length == 0) {
			return null;
		}

		try {
			ByteArrayInputStream in = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(in);

			int width = dis.readInt();
			int height = dis.readInt();

			int pcount = dis.readInt();
			int[] pixels = new int[pcount];

			for (int i = 0; i < pcount; i++) {
				pixels[i] = dis.readInt();
			}

			// Any read or image error, including a short array, gives null rather than an
			// exception.
			return Image.createRGBImage(pixels, width, height, true);
		} catch (Exception e) {
			return null;
		}
	}

}
