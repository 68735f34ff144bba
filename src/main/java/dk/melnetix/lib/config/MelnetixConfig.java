package dk.melnetix.lib.config;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Utility class for reading certain configuration parameters from the
 * configuration preferences.
 */
public class MelnetixConfig {

    /**
     * Reads the images web service base URL from the configuration preferences.
     *
     * @param context context to use for resolving configuration parameters
     * @return the images web service base URL
     */
    public static String getImagesWebServiceBaseUrl(Context context) {
        // Both getters read the same named preferences file, privately to the app.
        SharedPreferences prefs = context.getSharedPreferences(
                context.getString(R.string.configuration_preferences),
                Context.MODE_PRIVATE);

        // The not_public string serves both as the default and as the sentinel below.
        String url = prefs.getString(context.getString(R.string.prefs_images_web_service_base_url),
                context.getString(R.string.not_public));

        // A missing key and a stored value equal to not_public both end up here. The unchecked
        // exception means the value must be written before this is called.
        if (url.equals(context.getString(R.string.not_public))) {
            throw new RuntimeException("URL missing for images web service");
        }
        return url;
    }

    /**
     * Reads the Melnetix service API key from the configuration preferences.
     *
     * @param context context to use for resolving configuration parameters
     * @return the Melnetix service API key
     */
    public static String getMelnetixApiKey(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(
                context.getString(R.string.configuration_preferences),
                Context.MODE_PRIVATE);

        String key = prefs.getString(context.getString(R.string.prefs_melnetix_api_key),
                context.getString(R.string.not_public));

        // Same sentinel rule as the image URL: absent or not_public throws.
        if (key.equals(context.getString(R.string.not_public))) {
            throw new RuntimeException("Melnetix service API key missing.");
        }
        return key;
    }
}
