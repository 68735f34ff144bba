/*
 * Stores JSON strings for galleries, channels and info objects in a disk LRU cache, and records
 * when each key was last written so callers can ask whether an entry is still fresh. initCache
 * must run first: it opens the cache directory taken from the configuration and loads the
 * retention map, which is itself kept as a JSON entry under its own key. A successful put writes
 * the value, stamps its key in the map and rewrites the map entry. Readers go from the configured
 * gallery to its channels and then to each channel's info objects, parsing each one from cached
 * JSON.
 */
package dk.melnetix.lib.infoobject.model.cache;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import com.jakewharton.disklrucache.DiskLruCache;
import com.jakewharton.disklrucache.DiskLruCache.Editor;
import com.jakewharton.disklrucache.DiskLruCache.Snapshot;

import dk.melnetix.lib.infoobject.model.IGInfoObject;
import dk.melnetix.lib.infoobject.model.InfoGalleryChannel;
import dk.melnetix.lib.infoobject.model.InfoGalleryGallery;
import dk.melnetix.lib.infoobject.model.InfoGalleryId;
import dk.melnetix.lib.infoobject.model.JSONEncodingHelpers;
import dk.melnetix.lib.utils.FileManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class InfoGalleryCache{
	private static final String RETENTION_KEY = "retention_map";
	private static final int VALUE_COUNT = 1;
	private static final int LIBRARY_VERSION = 1;

	/**
	 * Null until initCache runs; putToFileCache and getJsonFromFileCache check for that before
	 * touching it.
	 */
	private  DiskLruCache mDiskCache;
	/**
	 * Maps each key to the epoch milliseconds of its last successful put, and is saved to disk
	 * under RETENTION_KEY; it is null if the stored map failed to parse.
	 */
	private Map<String, Long> mRetentionMap;
	/**
	 * Set by initCache and later read for the directory, the size, the retention time and the
	 * gallery id.
	 */
	private static CacheConfiguration mCacheConfiguration;
	
	// LOGGING
	private static final String TAG = InfoGalleryCache.class.getCanonicalName();
	
	// SINGLETON INFOGALLERYCACHE
	private static InfoGalleryCache mInstance;

	private InfoGalleryCache() {}

	/**
	 * Lazily creates the one shared instance on the first call.
	 */
	public static InfoGalleryCache getInstance() {
		if (mInstance == null) {
			mInstance = new InfoGalleryCache();
		}
		return mInstance;
	}
	
	/********* INITIALIZERS *********
	 * 
	 * 
	 */

	public void initCache(CacheConfiguration cacheConfiguration) throws IOException {
		mCacheConfiguration = cacheConfiguration;
		createCacheOnDisk();

	}

	private void createCacheOnDisk() throws IOException{
		// The retention map has to be loaded after the cache is opened, because it is read from
		// the cache itself. Passing LIBRARY_VERSION as the app version means that changing it
		// makes DiskLruCache discard the existing entries.
		mDiskCache = DiskLruCache.open(getDiskCacheDir(mCacheConfiguration.getContext(), mCacheConfiguration.getCacheFolder()), LIBRARY_VERSION, VALUE_COUNT, mCacheConfiguration.getSize());
		mRetentionMap = getRetentionMapFromDisk();
	}
	


	
	@SuppressLint("NewApi")
	private File getDiskCacheDir(Context context, String uniqueName) {
		//  Check if the device has an "External" CacheDir
		final String cachePath = FileManager.hasExternalStorage() && Utils.getExternalCacheDir(context) != null ?
				Utils.getExternalCacheDir(context).getPath() : context.getCacheDir().getPath();

				return new File(cachePath + File.separator + uniqueName);
	}



	
	/********* CACHE OPERATIONS *********
	 * 
	 * 
	 */
	
	private boolean writeObjectToFile(String object, Editor editor) {
		BufferedOutputStream bos;
		try {
			// Writes to value index 0, which is the only index because VALUE_COUNT is 1.
			bos = new BufferedOutputStream(editor.newOutputStream(0), 8192);
			bos.write(object.getBytes());
			bos.close();
			return true;
		} catch (IOException e) {
			Log.e(TAG, "Could not write to BufferedOutputStream");
			e.printStackTrace();
		}
		return false;

	}

	public void put(String key, String value){
		// The key is stamped only if its write succeeded. The map is then saved through
		// putToFileCache directly, so saving it does not stamp RETENTION_KEY again.
		if(putToFileCache(key, value)){
			updateRetentionOnKey(key);

			// putting the retention map to disk
			putToFileCache(RETENTION_KEY, new JSONObject(mRetentionMap).toString());
		}
	}

	private boolean putToFileCache(String key, String value){

		if(mDiskCache == null){
			return false;
		}

		Editor editor = null;
		try {
			editor = mDiskCache.edit(key);
			if (editor == null) {
				Log.e(TAG, "Could not get editor in Disk LRU Cache.");
				return false;
			}

			// Commits only after the whole value was written; on failure the edit is aborted, so
			// no partial entry becomes visible.
			if (writeObjectToFile(value, editor)) {
				mDiskCache.flush();
				editor.commit();
				return true;

			} else {
				editor.abort();
				Log.e("cache_test_DISK_", "ERROR on: object put on disk cache " + key);
			}
		} catch (IOException e) {
			Log.e("cache_test_DISK_", "ERROR on: object put on disk cache " + key);
			try {
				if (editor != null) {
					editor.abort();
				}
			} catch (IOException e2) {
			}
		}
		return false;
	}

	private String getJsonFromCache(String key){
		return getJsonFromFileCache(key);
	}

	private String getJsonFromFileCache(String key){
		if(mDiskCache == null){
			return "";
		}

		char[] buffer = new char[1024];
		StringBuilder sb = new StringBuilder();

		Snapshot snapshot = null;
		try {
			snapshot = mDiskCache.get(key);
			if (snapshot == null) {
				// Null means the key is absent, which callers treat differently from the empty
				// string returned when there is no cache.
				return null;
			}
			final InputStream in = snapshot.getInputStream(0);
			
			if (in != null) {
				InputStreamReader buffIn = new InputStreamReader(new BufferedInputStream(in, 8192), "UTF-8");

				int read;
				while ((read = buffIn.read(buffer)) != -1) {
					sb.append(buffer, 0, read);
				}

				return sb.toString();
			}

		} catch (IOException e) {
			Log.e(TAG, "Could not get " + key + " from file cache. IOException.");
			e.printStackTrace();
		}finally{
			if(snapshot != null){
				snapshot.close();
			}
		}
		// Reached after an IOException or a null stream, and returns whatever was read so far,
		// possibly "".
		return sb.toString();
	}
	

	public boolean containsKey(String key){
		Snapshot snapshot = null;
		try {
			snapshot = mDiskCache.get(key);
			return snapshot != null;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}finally{
			if(snapshot != null){
				snapshot.close();
			}
		}

	}

	
	
	/********* RETENTION TIME (CACHE LIFE) OPERATIONS *********
	 * 
	 * 
	 */
	
	
	public boolean hasFresh(String key){
		if(mRetentionMap == null){
			// Should never happen, but we dont know...
			return false;
		}

		Long keyTime = mRetentionMap.get(key);
		if(keyTime == null){
			return false;
		}

		Long now = new Date().getTime();

		// A stamp alone is not enough, because the entry may have been evicted or removed, so the
		// cache itself is checked too.
		if(!containsKey(key)){
			return false;
		}

		// Both times are truncated to whole minutes before subtracting, and the entry is fresh
		// while the difference stays below the retention time. With a retention of 5: stamped at
		// minute 100 and checked at minute 104 gives 4, which is fresh; at minute 105 it gives 5,
		// which is not.
		int m = (int) ((now/1000)/60); // Now minutes
		int km = (int) ((keyTime/1000)/60); // Key
		// Minutes

		return (m - km) < mCacheConfiguration.getRetentionTime();
	}

	private void updateRetentionOnKey(String key){
		if(mRetentionMap.containsKey(key)){
			mRetentionMap.remove(key);
		}

		mRetentionMap.put(key, new Date().getTime());
	}

	private Map<String, Long> getRetentionMapFromDisk(){
		try {
			String retentionCachedString = getJsonFromFileCache(RETENTION_KEY);

			// Null means no map is stored, as on first run or after clearCache; the new map then
			// holds only its own key.
			if(retentionCachedString == null){
				createNewRetentionMap(); // Must initialize the map by 'put'ing
				// the retention key itself
				return mRetentionMap;

			}else{
				return JSONEncodingHelpers.parseRetentionMap(new JSONObject(retentionCachedString));
			}
		} catch (ParseException e) {
			Log.e(TAG, "Could not parse time in retention map from disk cache!");
			e.printStackTrace();
		} catch (JSONException e) {
			Log.e(TAG, "Could not parse json in retention map from disk cache!");
			e.printStackTrace();
		}
		// Null is returned when the stored map's JSON or times cannot be parsed.
		return null;
	}

	private void createNewRetentionMap() {
		Log.d(TAG, "Creating new retention map, and saving to disk cache.");
		mRetentionMap =	new HashMap<String, Long>();
		updateRetentionOnKey(RETENTION_KEY);
	}
	
	// CLEAR + REMOVE

	public void clearCache() {
		try {
			// delete closes the cache and removes its directory; reopening gives an empty cache
			// and, since no map is stored, a fresh retention map.
			mDiskCache.delete();
			createCacheOnDisk();
		} catch (IOException e) {
			Log.e(TAG, "Clearing and recreating the cache failed!");
			e.printStackTrace();
		}
	}

	private File getCacheFolder() {
		return mDiskCache.getDirectory();
	}

	

	private void removeFromCaches(String key) throws IOException {
		// Removes only the disk entry. The key's retention stamp stays, but hasFresh still returns
		// false because containsKey fails.
		mDiskCache.remove(key);
	}

	
	/********* PARSING OPERATIONS *********
	 * 
	 * 
	 */

	// INFO OBJECTS
	public boolean removeInfoObject(InfoGalleryId id) {
		try {
			removeFromCaches(id.getLocalId());
			return true;
		} catch (IOException e) {
			Log.e(TAG, "Could not remove id " + id.getLocalId() + " from cache.");
			e.printStackTrace();
			return false;
		}
	}

	public List<IGInfoObject> getInfoObjects(List<InfoGalleryId> infoObIds){
		ArrayList<IGInfoObject> infoObs = new ArrayList<IGInfoObject>();
		IGInfoObject infoOb;
		// Ids with no entry or with unparseable JSON are skipped, so the result can be shorter
		// than the input.
		for(InfoGalleryId id : infoObIds){
			infoOb = getInfoObject(id);
			if(infoOb == null){
				continue;
			}
			infoObs.add(infoOb);
		}

		return infoObs;
	}

	public IGInfoObject getInfoObject(InfoGalleryId id){
		try {
			String objectJSONString = getJsonFromCache(id.getLocalId()); 
			if(objectJSONString == null ){
				return null;
			}
			return IGInfoObject.fromJsonObject(new JSONObject(objectJSONString));
		} catch (JSONException e) {
			Log.e(TAG, "Could not parse JSON from cache!");
		}
		return null;
	}

	// GALLERY

	public InfoGalleryGallery getInfoGalleryGallery(InfoGalleryId id) throws JSONException{
		String galleryJSONString = getJsonFromCache(id.getLocalId());
		if(galleryJSONString == null){
			return null;
		}

		return InfoGalleryGallery.fromJsonObject(new JSONObject(galleryJSONString));
	}

	public boolean removeInfoGalleryGallery(InfoGalleryId id){
		try {
			removeFromCaches(id.getLocalId());
			return true;
		} catch (IOException e) {
			Log.e(TAG, "Could not remove id " + id.getLocalId() + " from cache.");
			e.printStackTrace();
		}
		return false;
	}


	// CHANNEL

	public List<InfoGalleryChannel> getInfoGalleryChannels(List<InfoGalleryId> ids) throws JSONException{
		ArrayList<InfoGalleryChannel> channels = new ArrayList<InfoGalleryChannel>();

		for(InfoGalleryId id : ids){
			// Unlike getInfoObjects, a missing or bad channel is not skipped; it fails the whole
			// list with a JSONException.
			channels.add(getInfoGalleryChannel(id));
		}

		return channels;
	}

	public InfoGalleryChannel getInfoGalleryChannel(InfoGalleryId id) throws JSONException{
		try{
			// Any NullPointerException here, such as from the null string returned for an absent
			// key, is rethrown as a JSONException.
			JSONObject o = new JSONObject(getJsonFromCache(id.getLocalId()));
			return InfoGalleryChannel.fromJsonObject(o);
		}catch(NullPointerException e){
			throw new JSONException(e.getMessage());
		}

	}

	public boolean removeInfoGalleryChannel(InfoGalleryId id){
		try {
			removeFromCaches(id.getLocalId());
			return true;
		} catch (IOException e) {
			Log.e(TAG, "Could not remove id " + id.getLocalId() + " from cache.");
			e.printStackTrace();
		}
		return false;
	}


	public List<InfoGalleryChannel> getAllInfoGalleryChannels() {
		InfoGalleryGallery gallery;
		try {
			// Looks up the gallery entry by an id built from the configured gallery id.
			gallery = getInfoGalleryGallery(new InfoGalleryId("", mCacheConfiguration.getGalleryID()));
			if(gallery != null){
				// With no gallery entry the result is an empty list; a parse failure in any
				// channel also yields an empty list through the catch below.
				return getInfoGalleryChannels(gallery.getChannelIds());
			}
		} catch (JSONException e) {
			Log.e(TAG, "Could not parse JSON from cache.");
			e.printStackTrace();
		}

		return new ArrayList<InfoGalleryChannel>();
	}

	public List<IGInfoObject> getAllInfoObjects() throws JSONException {
		ArrayList<IGInfoObject> allInfoObs = new ArrayList<IGInfoObject>();

		// Each channel's objects are appended in channel order; an object id shared by two
		// channels appears twice.
		for(InfoGalleryChannel c : getAllInfoGalleryChannels()){
			allInfoObs.addAll(getInfoObjects(c.getInfoObjectIds()));
		}

		return allInfoObs;
	}


}
