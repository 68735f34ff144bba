package dk.melnetix.lib.infoobject.model;

import java.util.List;

/**
 * Callback for media fetches. There is no error callback. getResult may run on a background
 * thread.
 */
public interface InfoGalleryMediaResultListener {
	public void getResult(List<InfoGalleryMedia> result);
}
