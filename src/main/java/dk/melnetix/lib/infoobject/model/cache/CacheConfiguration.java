/*
 * Keeps one process-wide cache configuration: a caller installs a concrete subclass with
 * setCacheConfiguration, and other code reads it back with getInstance. Subclasses supply storage
 * for the cache folder, gallery ID, retention time, size and Android context.
 */
package dk.melnetix.lib.infoobject.model.cache;

import android.content.Context;

public abstract class CacheConfiguration {

    /* Singleton instance */
    private static CacheConfiguration instance;

    /*
     * Set the singleton instance associated with a given application.
     */
    public static void setCacheConfiguration(CacheConfiguration cacheConfiguration){
        instance=cacheConfiguration;
    }

    /*
     * Return the current singleton instance of the application
     */
    public static CacheConfiguration getInstance(){
        // Returns null until setCacheConfiguration has run; a later call replaces the earlier
        // instance.
        return instance;
    }

    abstract public String getCacheFolder();

    abstract public void setCacheFolder(String cacheFolder);

    abstract public String getGalleryID();

    abstract public void setGalleryID(String galleryID);

    abstract public int getRetentionTime();

    abstract public void setRetentionTime(int retentionTime);

    abstract public int getSize();

    abstract public void setSize(int size);

    abstract public Context getContext();

    abstract public void setContext(Context context);
}
