/*
 * A tree node that holds one Image, which getValue and lookup return whatever name is given. save
 * decodes bytes into the image and returns whether decoding gave one, and load encodes it back, or
 * returns null when there is none. An appName of "appStore" selects ImageUtils.fromBytes and
 * ImageUtils.toBytesWithSize; save matches that name ignoring case, while load matches it exactly.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class ImageNode extends TreeNode {
	private Image image = null;

	public ImageNode() {
	}

	public ImageNode(String name) {
		setName(name);
	}

	public final Object getValue() {
		return image;
	}

	public final Object lookup(String name) {
		return image;
	}

	public final void store(final Object value) {
		if (value instanceof Image) {
			image = (Image) value;
		}
	}

	public final boolean save(final String appName, final byte[] data) {
		if (appName != null && appName.equalsIgnoreCase("appStore")) {
			image = ImageUtils.fromBytes(data);
		} else {
			image = Image.createImage(data, 0, data.length);
		}

		if (image != null) {
			return true;
		}

		return false;
	}

	public final byte[] load(final String appName) {
		if (image == null) {
			return null;
		} else if (appName != null && appName.equals("appStore")) {
			return ImageUtils.toBytesWithSize(image);
		} else {
			return ImageUtils.toBytes(image);
		}
	}

	public final String getId() {
		return "image";
	}

}
