package dk.melnetix.lib.utils.cache;

import android.graphics.Bitmap;

/**
 * Callback for ImageCache loads. The bitmap is null when the image could not be loaded.
 */
public interface ImageCacheListener {
    void imageLoaded(Bitmap image);
}
