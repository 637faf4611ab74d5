/*
 * Loads images from resources by name once and keeps them in one shared Hashtable, so later
 * requests for a name return the same Image.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class ImageCache {
    private Hashtable cache;
    private static final ImageCache instance = new ImageCache();
    /**
     * Stored for names whose load failed, so a failure is remembered and told apart from a name
     * not yet tried, for which get returns null.
     */
    private static final int[] missingMarker = new int[0];

    private ImageCache() {
        this.cache = new Hashtable();
    }

    public static Image getImage(final String resource) {
        final Object item = ImageCache.instance.cache.get(resource);
        // Compared by identity, so only this array counts as the marker.
        if (item == missingMarker) {
            return null;
        }
        if (item == null) {
            Image image = null;
            try {
                image = Image.createImage(resource);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (image == null) {
                ImageCache.instance.cache.put(resource, missingMarker);
            } else {
                ImageCache.instance.cache.put(resource, image);
            }
            return image;
        }
        return (Image) item;
    }
}
