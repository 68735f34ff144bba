/*
 * A gallery fetch reports its galleries through getResult and a failure as text through onError.
 */
package dk.melnetix.lib.infoobject.model;

import java.util.List;

/**
 * Callback for gallery fetches.
 */
public interface InfoGalleryGalleryResultListener {
	public void getResult(List<InfoGalleryGallery> result);

	public void onError(String e);
}
