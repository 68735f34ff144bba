package dk.ralmelin.helper;

import dk.melnetix.lib.utils.AppConfiguration;

/**
 * The app's configuration: melnetix api key, customer and gallery ids, content language and
 * production mode, plus static app-wide values (version, service keys, beta flags). The static
 * members need no Context, so they work before Application.onCreate.
 */
public class ralmeLinConfiguration extends AppConfiguration {
    /**
     * Must equal the string resource melnetix_api_key, which the application copies into the
     * prefs read by MelnetixConfig.
     */
    private static final String API_KEY = "ralmelin-api-key";
    private static final String CUSTOMER_ID = "ralmelin";
    private static final String GALLERY_ID = "53a96642425a49b039784448";
    private static final String APP_VERSION = "2.3.14";
    /**
     * Sent as the x-service-key header to the ralmeLin and Netlydbog streaming services.
     */
    private static final String RALMELIN_KEY = "ralmelin-service-key";
    private static final String NETLYDBOG_KEY = "netlydbog-service-key";
    /**
     * Download size of an audiobook in MB per second of playing time.
     */
    private static final float EBOOK_MB_PER_SECOND = 0.016f;

    private static boolean sReaderInBeta = false;
    private static boolean sPlayerInBeta = false;

    private boolean mProductionMode = true;
    private String mContentLanguage = "da";
    private String mPlatformVersion;

    public static String getAppVersion() {
        return APP_VERSION;
    }

    public static String getRalmelinKey() {
        return RALMELIN_KEY;
    }

    public static String getNetlydbogKey() {
        return NETLYDBOG_KEY;
    }

    public static float getEbookMbPerSecond() {
        return EBOOK_MB_PER_SECOND;
    }

    public static boolean isReaderInBeta() {
        return sReaderInBeta;
    }

    public static void setReaderInBeta(boolean readerInBeta) {
        sReaderInBeta = readerInBeta;
    }

    public static boolean isPlayerInBeta() {
        return sPlayerInBeta;
    }

    public static void setPlayerInBeta(boolean playerInBeta) {
        sPlayerInBeta = playerInBeta;
    }

    @Override
    public String getApiKey() {
        return API_KEY;
    }

    @Override
    public String getCustomerId() {
        return CUSTOMER_ID;
    }

    @Override
    public String getGalleryId() {
        return GALLERY_ID;
    }

    @Override
    public boolean getProductionMode() {
        return mProductionMode;
    }

    @Override
    public void setProductionMode(boolean productionMode) {
        mProductionMode = productionMode;
    }

    @Override
    public String getContentLanguage() {
        return mContentLanguage;
    }

    @Override
    public void setContentLanguage(String newLanguage) {
        mContentLanguage = newLanguage;
    }

    /**
     * The Android release, e.g. "14", sent to the JS updater.
     */
    public String getPlatformVersion() {
        return mPlatformVersion;
    }

    public void setPlatformVersion(String platformVersion) {
        mPlatformVersion = platformVersion;
    }
}
