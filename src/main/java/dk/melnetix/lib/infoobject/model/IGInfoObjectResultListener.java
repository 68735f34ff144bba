package dk.melnetix.lib.infoobject.model;

import java.util.List;

/**
 * Callback for info object fetches. getResult may run on a background thread.
 */
public interface IGInfoObjectResultListener {
	public void getResult(List<IGInfoObject> result);

	public void onError(String e);
}
