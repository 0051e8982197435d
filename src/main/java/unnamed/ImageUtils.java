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
	 * @param aInput
	 *            the source image.
	 * @param aX
	 *            output x size.
	 * @param aY
	 *            output y size.
	 * @return the scaled image.
	 */
	public static Image scaleTo(final Image aInput, final int aX,
			final int aY) {

		// input
		final int[] tin = new int[aInput.getHeight() * aInput.getWidth()];
		aInput.getRGB(tin, 0, aInput.getWidth(), 0, 0, aInput.getWidth(),
				aInput.getHeight());

		// output.
		final int[] tout = new int[aY * aX];

		// The division results are whole source steps per output pixel or row, and the remainders
		// are added up until they reach a full step.
		int aYx = 0;
		int aYr = 0;
		int haor = aInput.getHeight() / aY;
		int hore = aInput.getHeight() % aY;
		int waor = aInput.getWidth() / aX;
		int wore = aInput.getWidth() % aX;

		// The inner loop already advances xPos by about one source row per output row, so one row
		// is taken off the vertical step here.
		haor = (haor * aInput.getWidth()) - aInput.getWidth();

		int xPos = 0;
		int yPos = 0;
		int rw = 0;
		int rh = aY;
		int w = 0;

		// the x advance of each row is kept, it adds up to one source row
		while (rh > 0) {

			w = aX;
			rw = 0;

			while (w > 0) {

				// The sample position is yPos + xPos, so the horizontal offset carried over from
				// earlier rows is part of every row index.
				tout[aYx++] = tin[yPos + xPos];

				xPos += waor;
				rw += wore;

				if (rw >= aX) {
					rw -= aX;
					xPos++;
				}

				w--;
			}

			yPos += haor;
			aYr += hore;

			if (aYr >= aY) {
				aYr -= aY;
				yPos += aInput.getWidth();
			}

			rh--;
		}

		// The scaled image is created without alpha, so any transparency in the source is lost.
		return Image.createRGBImage(tout, aX, aY, false);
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
	
	public static Image fromBytes(byte[] dat) {

		if (dat == null || dat.length == 0) {
			return null;
		}

		try {
			ByteArrayInputStream in = new ByteArrayInputStream(dat);
			DataInputStream dos = new DataInputStream(in);

			int width = dos.readInt();
			int height = dos.readInt();

			int pcount = dos.readInt();
			int[] pixels = new int[pcount];

			for (int i = 0; i < pcount; i++) {
				pixels[i] = dos.readInt();
			}

			// Any read or image error, including a short array, gives null rather than an
			// exception.
			return Image.createRGBImage(pixels, width, height, true);
		} catch (Exception e) {
			return null;
		}
	}

}
