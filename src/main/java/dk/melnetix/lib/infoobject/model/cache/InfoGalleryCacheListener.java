/*
 * Declares one no-argument callback, cacheUp, for implementing listeners.
 */
package dk.melnetix.lib.infoobject.model.cache;

public interface InfoGalleryCacheListener {
	public void cacheUp();
}
