package unnamed;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

import net.prinevo.bemobile.ui.core.BeMobile;

/**
 * Singleton image cache backed by two persistent stores: one holding image bytes and one holding
 * per-id reference counts kept as decimal strings.
 */
public final class ImageManager {

    public static final ImageManager INSTANCE = new ImageManager();

    private DataStore imageStore = null;
    private DataStore countStore = null;

    private final Hashtable images;

    private ImageManager() {
        images = new Hashtable();
        imageStore = BeMobile.getInstance().getDataStore("imageManagerDs");
        countStore = BeMobile.getInstance().getDataStore("imageManagerCountDs");
    }

    /**
     * Add an image to the image manager cache
     * 
     * @param imageData
     *            The image resource, stored under its name
     */
    public final void addImage(ImageResource imageData) {
        images.put(imageData.getName(), imageData);
    }

    /**
     * Retrieves an image from the image manager cache
     * 
     * @param id
     *            The id image string
     * @return image The image object
     */
    public final ImageResource getCachedImage(String id) {
        if (images.containsKey(id)) {
            return ((ImageResource) images.get(id));
        }
        return null;
    }

    /**
     * A miss in memory falls through to a full load, so this check can read storage and fill the
     * cache.
     */
    public final boolean hasImage(String id) {
        if (images != null && images.containsKey(id))
            return true;

        if (loadImage(id) != null) {
            return true;
        }
        return false;
    }

    /**
     * Load image from the cache, the image store or the application resources
     * 
     */
    public final Image loadImage(String url) {
        if (url == null || url.length() == 0) {
            return null;
        }

        if (images.containsKey(url)) {
            return ((ImageResource) images.get(url)).getImage();
        }

        Image data = null;
        // Persisted bytes take priority over an application resource with the same name. A
        // resource that fails to load is only logged, and null is returned.
        if (imageStore.contains(url)) {
            data = ImageUtils.fromBytes(imageStore.get(url));
        } else {
            try {
                data = Image.createImage(url);
            } catch (IOException e) {
            }
        }

        if (data != null) {
            ImageResource image = new ImageResource(url, data);
            // Only successful loads are cached, so a failing url is retried on every call.
            images.put(url, image);
        }

        if (data == null) {
            System.err.println("ImangeManager.loadImage(); Error loading image : " + url);
        }

        return data;
    }

    /**
     * Remove the provided image form the system
     * 
     * @param id
     *            The image id
     */
    public final void removeImage(String id) {
        if (images.containsKey(id)) {
            ImageResource image = (ImageResource) images.get(id);
            image.dispose();
            images.remove(id);
        }
    }

    // Reference Methods

    public final void release(String id) {
        // An id with no count entry is treated as unreferenced, and its bytes are deleted at once.
        int imageCount = 0;// default to delete

        if (countStore != null && countStore.contains(id)) {

            byte[] data = countStore.get(id);

            // For example, a stored "3" becomes 2 and is written back. At 1 the count entry is
            // removed and the image bytes are deleted.
            imageCount = Integer.parseInt(new String(data));
            imageCount--;

            if (imageCount <= 0) {
                // remove the refCount entry in RMS
                countStore.remove(id);
            } else {
                countStore.putPermanent(id, Integer.toString(imageCount).getBytes());
            }
        }

        if (imageStore != null && imageCount <= 0) {
            // remove only when no references remain
            imageStore.remove(id);
        }
    }

    public final void retain(String id, Image data) {
        if (imageStore != null) {
            // Every retain call rewrites the bytes, even when the id is already stored, and then
            // increments its count.
            imageStore.putPermanent(id, ImageUtils.toBytesWithSize(data));
        }

        if (countStore != null) {
            if (countStore.contains(id)) {
                byte[] refc = countStore.get(id);

                int rc = Integer.parseInt(new String(refc));
                rc++;

                // update with value++
                countStore.putPermanent(id, Integer.toString(rc).getBytes());
            } else {
                countStore.putPermanent(id, "1".getBytes());
            }
        }
    }

}
