/*
 * Concrete cache configuration holding the values its CacheConfiguration parent exposes. It starts
 * with fixed defaults for size, folder name, gallery ID and retention time, and the context stays
 * null until setContext is called. Each setter replaces one field, and each getter returns its
 * current value.
 */
package dk.ralmelin.helper;

import android.content.Context;

import dk.melnetix.lib.infoobject.model.cache.CacheConfiguration;

public class ralmeLinCacheConfiguration extends CacheConfiguration
{
    private Context mContext;
    /**
     * Defaults used until the matching setter runs; the setters apply no range checks, so any int,
     * including zero or a negative, is stored as given.
     */
    private int mSize = 520000;
    private String mCacheFolder = "ralmeLinCache";
    private String mGalleryID = "53a96642425a49b039784448";
    private int mRetentionTime = 60;

    @Override
    public void setSize(int bytes) {
        this.mSize = bytes;
    }

    @Override
    public void setContext(Context context) {
        this.mContext = context;
    }

    @Override
    public void setCacheFolder(String name) {
        this.mCacheFolder = name;
    }

    @Override
    public void setGalleryID(String ID) {
        this.mGalleryID = ID;
    }

    @Override
    public void setRetentionTime(int minutes) {
        this.mRetentionTime = minutes;
    }

    @Override
    public Context getContext() {
        return mContext;
    }

    @Override
    public int getSize() {
        return mSize;
    }

    @Override
    public String getCacheFolder() {
        return mCacheFolder;
    }

    @Override
    public String getGalleryID() {
        return mGalleryID;
    }

    @Override
    public int getRetentionTime() {
        return mRetentionTime;
    }
}
