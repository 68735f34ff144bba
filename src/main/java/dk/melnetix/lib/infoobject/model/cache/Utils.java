package dk.melnetix.lib.infoobject.model.cache;

import android.content.Context;

import java.io.File;

/**
 * Cache helpers.
 */
public class Utils {

	/**
	 * The app's external cache folder, or null when external storage is not available.
	 */
	public static File getExternalCacheDir(Context context) {
		return context.getExternalCacheDir();
	}
}
