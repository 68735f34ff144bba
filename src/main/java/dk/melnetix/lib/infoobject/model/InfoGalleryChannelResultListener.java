/*
 * A channel fetch reports its channels through getResult and a failure as text through onError.
 */
package dk.melnetix.lib.infoobject.model;

import java.util.List;

/**
 * Callback for channel fetches.
 */
public interface InfoGalleryChannelResultListener {
	public void getResult(List<InfoGalleryChannel> result);

	public void onError(String e);
}
