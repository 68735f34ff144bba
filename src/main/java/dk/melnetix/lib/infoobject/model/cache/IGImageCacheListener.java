package dk.melnetix.lib.infoobject.model.cache;

import android.graphics.Bitmap;

/**
 * Callback for IGImageCache loads. The bitmap is null when the image could not be loaded.
 */
public interface IGImageCacheListener {
	public void imageLoaded(Bitmap image);
}
