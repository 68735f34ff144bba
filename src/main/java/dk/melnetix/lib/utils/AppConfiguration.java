/*
 * Holds one process-wide configuration object whose subclass supplies the API key, customer,
 * gallery, production mode and content language; setAppConfiguration must run before getInstance
 * is used.
 */
package dk.melnetix.lib.utils;

public abstract class AppConfiguration {
	private static AppConfiguration instance;

	public static void setAppConfiguration(AppConfiguration instance) {
		AppConfiguration.instance = instance;
	}
	
	/**
	 * Returns null until setAppConfiguration is called; each later call replaces the held
	 * instance.
	 */
	public static AppConfiguration getInstance(){
		return AppConfiguration.instance;
	}

	public abstract String getApiKey();

	public abstract String getCustomerId();

	public abstract String getGalleryId();

	public abstract boolean getProductionMode();

	public abstract String getContentLanguage();

	public abstract void setProductionMode(boolean productionMode);

	public abstract void setContentLanguage(String newLanguage);

}
