package dk.melnetix.lib.infoobject;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.thetransactioncompany.jsonrpc2.JSONRPC2Response;

import dk.melnetix.lib.infoobject.jsonrpc.InfoGalleryJsonRpcClient;
import dk.melnetix.lib.infoobject.model.IGInfoObject;
import dk.melnetix.lib.infoobject.model.IGInfoObjectResultListener;
import dk.melnetix.lib.infoobject.model.InfoGalleryChannel;
import dk.melnetix.lib.infoobject.model.InfoGalleryChannelResultListener;
import dk.melnetix.lib.infoobject.model.InfoGalleryGallery;
import dk.melnetix.lib.infoobject.model.InfoGalleryGalleryResultListener;
import dk.melnetix.lib.infoobject.model.InfoGalleryId;
import dk.melnetix.lib.infoobject.model.InfoGalleryMedia;
import dk.melnetix.lib.infoobject.model.InfoGalleryMediaResultListener;
import dk.melnetix.lib.infoobject.model.cache.CacheConfiguration;
import dk.melnetix.lib.infoobject.model.cache.InfoGalleryCache;
import dk.melnetix.lib.infoobject.model.helper.NetworkHelper;
import dk.melnetix.lib.jsonrpc.JsonRpcClientCallResultListener;
import dk.melnetix.lib.jsonrpc.JsonRpcParser;
import dk.melnetix.lib.utils.AppConfiguration;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The {@code InfoGalleryManager} class handles downloading and caching of infogallery data. It is
 * implemented as a singleton.
 */
public class InfoGalleryManager {
	public static final String TAG = InfoGalleryManager.class.getCanonicalName();
	private static final String INFOGALLERY_MANAGER_SERVER_URL = "https://publish.example/ajax.php";
	private static final String INFOGALLERY_MANAGER_DEFAULT_LANGUAGE = "da";
	private static final String INFOGALLERY_MANAGER_DEFAULT_SEARCH_LANGUAGE = "da";
	private static final int FETCH_LIMIT = 60;
	
	private static final InfoGalleryCache igCache = InfoGalleryCache.getInstance();

	private static InfoGalleryManager mInstance;

	private String mGalleryID;

	private String mCustomerID;
	
	private String mAuthenticationToken;

	private boolean cacheEnabled = false;

	private String mLanguage = INFOGALLERY_MANAGER_DEFAULT_LANGUAGE;

	private String mSearchLanguage = INFOGALLERY_MANAGER_DEFAULT_SEARCH_LANGUAGE;

	private URL mServerUrl;
	private Context mContext;
	private final Object lock = new Object();

	/**
	 * Get singleton instance of class {@code InfoGalleryManager}.
	 * 
	 * @return The instance as an object.
	 */
	public static InfoGalleryManager getInstance() {
		// The instance is created on the first call and reused afterwards.
		if (mInstance == null) {
			mInstance = new InfoGalleryManager();
		}
		return mInstance;
	}

	/**
	 * If the URL constant cannot be parsed, mServerUrl stays null and getServerUrl returns null.
	 */
	private InfoGalleryManager() {
		try {
			mServerUrl = new URL(INFOGALLERY_MANAGER_SERVER_URL);
		} catch (MalformedURLException e) {

			Log.w(TAG, e.getMessage());
		}

	}

	/**
	 * Enables caching of infogallery data during use.
	 * @param cacheConfiguration The cache configuration
	 * @return {@code true} if the cache was successfully initialized, {@code false} if not
	 */
	public boolean enableCaching(final CacheConfiguration cacheConfiguration) {
		try {
			// The flag is set before initCache runs. It stays true even when initialization throws
			// and false is returned.
			cacheEnabled = true;
			igCache.initCache(cacheConfiguration);
		} catch (final IOException e) {
			Log.w(TAG, e.getMessage());
			return false;
		}
		return true;
	}

	public void clearCache() {
		if (cacheEnabled) {
			igCache.clearCache();
		}
	}

	public void setCustomerAndGalleryID(String partnerID, String galleryID) {
		// The constructor is private, so getInstance() returns this same object. The fields are
		// written on the singleton.
		final InfoGalleryManager manager = InfoGalleryManager.getInstance();
		manager.mCustomerID = partnerID;
		manager.mGalleryID = galleryID;
	}

	/**
	 * Configures the {@code InfoGalleryManager} given some specified
	 * data. 
	 * @param appConfiguration {@link AppConfiguration} holding server configuration
	 * @param context A context to pass to the manager
	 */
	public void setAppConfiguration(AppConfiguration appConfiguration,
			Context context) {
		
		// The API key from the configuration becomes the authentication token returned by
		// getAuthenticationToken.
		InfoGalleryManager manager = InfoGalleryManager.getInstance();
		manager.mCustomerID = appConfiguration.getCustomerId();
		manager.mGalleryID = appConfiguration.getGalleryId();
		manager.mAuthenticationToken = appConfiguration.getApiKey();
		manager.mContext = context;
	}

	public void setContext(Context ctx) {
		mContext = ctx;
	}

	/**
	 * The IDs are stored first, then the token.
	 */
	public void setCustomerIDGalleryIDAndAuthenticationCookie(
			String partnerID, String galleryID,
			String authenticationCookie) {

		setCustomerAndGalleryID(partnerID, galleryID);
		setAuthenticationCookie(authenticationCookie);

	}

	/**
	 * This is the same token that getAuthenticationToken returns.
	 */
	public void setAuthenticationCookie(String authenticationCookie) {
		InfoGalleryManager manager = InfoGalleryManager.getInstance();
		manager.mAuthenticationToken = authenticationCookie;
	}

	/**
	 * The authentication request is sent, but its result and failure are both ignored here.
	 */
	public void authenticate(String urlString, String partnerID, String galleryID) {
		InfoGalleryJsonRpcClient client = InfoGalleryJsonRpcClient.getInstance();
		client.authenticate(new JsonRpcClientCallResultListener() {

			@Override
			public void callFailed(String error) {
			}

			@Override
			public void callCompleted(JSONRPC2Response result) {
			}

			@Override
			public void callCompleted(List<JSONRPC2Response> result) {
			}
		}, urlString, partnerID, galleryID);
	}

	/**
	 * Calls the server to get all infogallery data. This makes several calls, first
	 * it get the channels for a given gallery. From those channels all referenced info objects
	 * are gathered and returned in the callback.
	 * <p>The channel and the infoobject will be cached, if caching is enabled</p>
	 * <p>It will check if there is any cache updates, if caching is enabled.
	 * It then checks if there is a network connection available</p>
	 * @param iieHandler The callback holding the data
	 */
	
	public void fetchAllInfoObjects(final IGInfoObjectResultListener iieHandler) {

		// Info objects are fetched only after the channel list arrives, because their ids come
		// from the channels. A channel error is passed straight on to the listener.
		fetchChannels(new InfoGalleryChannelResultListener() {

			@Override
			public void getResult(List<InfoGalleryChannel> result) {
				// Ids from all channels are concatenated. An id listed by several channels appears
				// once per channel.
				ArrayList<InfoGalleryId> allIds = new ArrayList<InfoGalleryId>();
				for (final InfoGalleryChannel infoGalleryChannel : result) {
					allIds.addAll(infoGalleryChannel.getInfoObjectIds());
				}
				fetchInfoObjects(allIds, iieHandler);
			}

			@Override
			public void onError(String e) {
				iieHandler.onError(e);
			}
		});

	}

	/**
	 * Calls the server to get all channels for a specified gallery. 
	 * <p>The channel and the infoobject will be cached, if caching is enabled</p>
	 * <p>It will check if there is any cache updates, if caching is enabled.
	 * It then checks if there is a network connection available</p>
	 * @param iieHandler The callback holding the data
	 */
	public void fetchChannels(final InfoGalleryChannelResultListener iieHandler) {
		// Channels served from a fresh cache are copied into a new list before being passed to the
		// listener.
		final List<InfoGalleryChannel> channels = new ArrayList<InfoGalleryChannel>();

		if (cacheEnabled) {
			// Freshness of the gallery entry decides whether all cached channels are served
			// without a network call.
			if (igCache.hasFresh(mGalleryID)) {
				channels.addAll(igCache.getAllInfoGalleryChannels());
				iieHandler.getResult(channels);
			} else {
				// Check if network exist
				boolean isNetworkAvailable = NetworkHelper.isNetworkConnected(mContext);
				// Check for internet connection
				if (isNetworkAvailable) {
					fetchChannelsOnline(iieHandler);
				} else {
					// Get objects from local
					List<InfoGalleryChannel> localObjects = igCache
							.getAllInfoGalleryChannels();
					// Offline with a null or empty cache, the caller gets an error instead of an
					// empty list.
					if (localObjects != null && localObjects.size() > 0) {
						iieHandler.getResult(localObjects);
					} else {
						iieHandler.onError("Unable to fetch data.");
					}
				}
			}
		} else {
			// Just fetch it
			fetchChannelsOnline(iieHandler);
		}

	}

	/**
	 * Calls the server to get all infogallery data specified by the ids parameter.
	 * <p>The channel and the infoobject will be cached, if caching is enabled</p>
	 * <p>It will check if there is any cache updates, if caching is enabled.
	 * It then checks if there is a network connection available</p>
	 * @param iieHandler The callback holding the data
	 */
	public void fetchInfoObjects(final List<InfoGalleryId> ids,
			final IGInfoObjectResultListener iieHandler) {

		List<IGInfoObject> cachedObjects = new ArrayList<IGInfoObject>();
		List<InfoGalleryId> idsToRemove = new ArrayList<InfoGalleryId>();

		if (cacheEnabled) {
			for (final InfoGalleryId infoGalleryId : ids) {
				// Check cache for item
				if (igCache.hasFresh(infoGalleryId.getLocalId())) {
					cachedObjects.add(igCache.getInfoObject(infoGalleryId));
				} else {
					idsToRemove.add(infoGalleryId);
				}
			}

			// The cache alone answers only when every id is fresh and at least one object was
			// found. An empty ids list falls through to the network branch.
			if (idsToRemove.isEmpty() && !cachedObjects.isEmpty()) {
				// Return cached results
				iieHandler.getResult(cachedObjects);
			} else {
				// Check if network exist
				boolean isNetworkAvailable = NetworkHelper.isNetworkConnected(mContext);
				// Fetch
				if (isNetworkAvailable) {
					// Only stale or missing ids are fetched. With a network and nothing stale (an
					// empty ids list), the empty cached list is the result.
					if (!idsToRemove.isEmpty()) {
						fetchInfoObjectsOnline(idsToRemove, iieHandler, cachedObjects);
					} else {
						iieHandler.getResult(cachedObjects);
					}
				} else {
					// Return the objects that are in the local cache
					List<IGInfoObject> localObjects = igCache.getInfoObjects(ids);
					iieHandler.getResult(localObjects);
				}
			}
		} else {
			// Just fetch it
			fetchInfoObjectsOnline(ids, iieHandler, null);
		}

	}

	private void fetchChannelsOnline(final InfoGalleryChannelResultListener iieHandler) {
		final List<InfoGalleryChannel> onlineChannels = new ArrayList<InfoGalleryChannel>();
		// These are positional search arguments. Their order must match what
		// InfoGalleryJsonRpcClient.searchGalleries expects.
		Object[] pargs = new Object[] { mLanguage, mSearchLanguage, "", false,
				new JSONObject(), new JSONObject(), Integer.valueOf(0),
				Integer.valueOf(0) };
		searchGalleries(pargs, new InfoGalleryGalleryResultListener() {

			@Override
			public void getResult(List<InfoGalleryGallery> result) {

				final List<InfoGalleryId> ids = new ArrayList<InfoGalleryId>();
				if (cacheEnabled && !result.isEmpty()) {
					// Only the first gallery of the result is written to the cache.
					igCache.put(result.get(0).getId().getLocalId(), result.get(0)
							.getJsonString());
				}

				for (final InfoGalleryGallery infoGalleryGallery : result) {
					ids.addAll(infoGalleryGallery.getChannelIds());
				}

				// Channel ids from all galleries are sent in one request, without batching.
				JSONObject parg = infoGalleryIdsToJSON(ids);
				Object[] parcs = new Object[] { mLanguage, mSearchLanguage, "", false,
						parg, new JSONObject(), Integer.valueOf(0), Integer.valueOf(0) };
				searchChannels(parcs, new InfoGalleryChannelResultListener() {

					@Override
					public void getResult(List<InfoGalleryChannel> result) {
						onlineChannels.addAll(result);
						if (cacheEnabled) {
							// Every channel is cached under its local id. fetchInfoObjects later
							// checks freshness using info object local ids, not these.
							for (final InfoGalleryChannel infoGalleryChannel : onlineChannels) {
								igCache.put(infoGalleryChannel.getId().getLocalId(),
										infoGalleryChannel.getJsonString());

							}
						}
						iieHandler.getResult(onlineChannels);

					}

					@Override
					public void onError(String e) {
						iieHandler.onError(e);
					}
				});

			}

			@Override
			public void onError(String e) {
				iieHandler.onError(e);
			}
		});
	}

	private void fetchInfoObjectsOnline(final List<InfoGalleryId> ids,
			final IGInfoObjectResultListener iieHandler, final List<IGInfoObject> cache) {

		final List<IGInfoObject> igOnlineObjects = new ArrayList<IGInfoObject>();
		// The counter belongs to this call and is shared by its batches only. It is counted up once
		// per batch, by either getResult or onError.
		final int[] requestsFinished = { 0 };
		// Ids are sent in batches of at most FETCH_LIMIT. For example, 130 ids give ceil(130 / 60)
		// = 3 requests covering [0,60), [60,120) and [120,130). An empty list gives 0 requests, so
		// no search is made and the empty list is the result.
		final int numberOfRequests = (int) Math.ceil((double) ids.size()
				/ (double) FETCH_LIMIT);
		if (numberOfRequests == 0) {
			iieHandler.getResult(igOnlineObjects);
		}
		for (int i = 0; i < numberOfRequests; i++) {
			final int from = i * FETCH_LIMIT;
			final int to = Math.min(ids.size(), from + FETCH_LIMIT);
			final List<InfoGalleryId> subIds = ids.subList(from, to);
			JSONObject parg = infoGalleryIdsToJSON(subIds);
			Object[] parcs = new Object[] { mLanguage, mSearchLanguage, "", false,
					parg, new JSONObject(), Integer.valueOf(0), Integer.valueOf(0), 1 };
			searchInfoObjects(parcs, new IGInfoObjectResultListener() {

				@Override
				public void getResult(List<IGInfoObject> result) {
					// Batch results are delivered by DownloadFilesTask from a background thread.
					// The lock keeps the cache writes, the list append and the counter increment
					// together for each batch.
					final int finished;
					synchronized (lock) {
						if (cacheEnabled) {
							for (final IGInfoObject infoGalleryObject : result) {
								igCache.put(infoGalleryObject.getId().getLocalId(),
										infoGalleryObject.getJsonString());
							}
						}
						igOnlineObjects.addAll(result);
						finished = ++requestsFinished[0];
					}
					// The combined list is handed over once the number of finished batches equals
					// the number of requests.
					if (numberOfRequests == finished) {
						if (cacheEnabled) {
							// When caching is enabled, fetchInfoObjects passes the fresh cached
							// objects here, so cache must be non-null in that case. When caching
							// is disabled, null is passed and not read.
							igOnlineObjects.addAll(cache);
						}
						iieHandler.getResult(igOnlineObjects);
					} else if (numberOfRequests < finished) {
						Log.e(TAG, "Exceeded number of requests");
						if (cacheEnabled) {
							igOnlineObjects.addAll(cache);
						}
						iieHandler.getResult(igOnlineObjects);
	
					}
					Log.w(TAG, "Result: Finished " + finished
							+ " out of " + numberOfRequests + " calls");
				}

				@Override
				public void onError(String e) {
					// A failed batch still counts as finished, and each failing batch reports its
					// own onError to the same listener.
					synchronized (lock) {
						requestsFinished[0]++;
					}
					iieHandler.onError(e);
					Log.w(TAG, "Error: Finished " + requestsFinished[0]
							+ " out of " + numberOfRequests + " calls");
				}

			});

		}
	}

	private void fetchMediaObjectsOnline(final List<InfoGalleryId> ids,
			final InfoGalleryMediaResultListener iieHandler, final List<InfoGalleryMedia> cache) {

		// Unlike info objects, all media ids go out in a single request.
		JSONObject parg = infoGalleryIdsToJSON(ids);
		Object[] parcs = new Object[] { mLanguage, mSearchLanguage, "", false,
				parg, new JSONObject(), Integer.valueOf(0), Integer.valueOf(0) };
		searchMedia(parcs, new InfoGalleryMediaResultListener() {

			@Override
			public void getResult(List<InfoGalleryMedia> result) {
				iieHandler.getResult(result);
			}
		});
	}

	/**
	 * Media is always fetched online. The cache is not consulted.
	 */
	public void fetchMedia(final List<InfoGalleryId> ids,
			final InfoGalleryMediaResultListener iieHandler) {
		fetchMediaObjectsOnline(ids, iieHandler, null);
	}

	private void searchInfoObjects(Object[] searchParams,
			final IGInfoObjectResultListener iieHandler) {
		InfoGalleryJsonRpcClient client = InfoGalleryJsonRpcClient.getInstance();
		client.searchInfoObjects(new JsonRpcClientCallResultListener() {

			@Override
			public void callFailed(String error) {
				iieHandler.onError(error);
			}

			@Override
			public void callCompleted(List<JSONRPC2Response> result) {
				// A batch (list) response is answered with an empty result list.
				iieHandler.getResult(new ArrayList<IGInfoObject>());
			}

			@Override
			public void callCompleted(JSONRPC2Response result) {
				// The listener goes at index 0 and the response at index 1. DownloadFilesTask
				// reads them back by these positions and casts them.
				Object[] params = new Object[2];
				params[0] = iieHandler;
				params[1] = result;
				// Wrapped so the task receives the pair as its first argument
				new DownloadFilesTask().execute(new Object[] { params });
			}
		}, searchParams);
	}

	private void searchGalleries(Object[] searchParams,
			final InfoGalleryGalleryResultListener iieHandler) {
		InfoGalleryJsonRpcClient client = InfoGalleryJsonRpcClient.getInstance();
		client.searchGalleries(new JsonRpcClientCallResultListener() {

			@Override
			public void callFailed(String error) {
				iieHandler.onError(error);
				Log.e(TAG + ":searchGalleries", error);
			}

			@Override
			public void callCompleted(JSONRPC2Response result) {
				// A response that JsonRpcParser rejects, or that fails to parse, is reported
				// through callFailed, which also logs it.
				try {
					if (JsonRpcParser.getResult(result.getResult())) {
						String data = JsonRpcParser.getData(result.getResult());
						List<InfoGalleryGallery> galleries = new ArrayList<InfoGalleryGallery>();
						JSONArray array = new JSONObject(data).getJSONArray("data");
						for (int i = 0; i < array.length(); i++) {
							InfoGalleryGallery gallery = InfoGalleryGallery
									.fromJsonObject(array.getJSONObject(i));
							galleries.add(gallery);
						}
						iieHandler.getResult(galleries);
					} else {
						callFailed("JsonRpcParser was unable to parse response.");
					}

				} catch (final JSONException e) {
					Log.w(TAG, e.getMessage());
					callFailed(e.getMessage());
				}

			}

			@Override
			public void callCompleted(List<JSONRPC2Response> result) {
				// This client sends single requests only, so a list response is turned into a
				// failure.
				callFailed("List result not implemented");
			}
		}, searchParams);

	}

	private void searchChannels(Object[] searchParams,
			final InfoGalleryChannelResultListener iieHandler) {
		InfoGalleryJsonRpcClient client = InfoGalleryJsonRpcClient.getInstance();
		client.searchChannels(new JsonRpcClientCallResultListener() {

			@Override
			public void callFailed(String error) {
				iieHandler.onError(error);
				Log.d(TAG, error);
			}

			@Override
			public void callCompleted(JSONRPC2Response result) {
				try {
					if (JsonRpcParser.getResult(result.getResult())) {
						String data = JsonRpcParser.getData(result.getResult());
						List<InfoGalleryChannel> channels = new ArrayList<InfoGalleryChannel>();
						JSONArray array = new JSONObject(data).getJSONArray("data");
						for (int i = 0; i < array.length(); i++) {
							InfoGalleryChannel channel = InfoGalleryChannel
									.fromJsonObject(array.getJSONObject(i));
							channels.add(channel);
						}
						iieHandler.getResult(channels);
					} else {
						callFailed("JsonRpcParser was unable to parse response.");
					}

				} catch (final JSONException e) {
					Log.w(TAG, e.getMessage());
					callFailed(e.getMessage());
				}

			}

			@Override
			public void callCompleted(List<JSONRPC2Response> result) {
				callFailed("List result not implemented");
			}
		}, searchParams);

	}

	private void searchMedia(Object[] searchParams,
			final InfoGalleryMediaResultListener iieHandler) {
		InfoGalleryJsonRpcClient client = InfoGalleryJsonRpcClient.getInstance();
		client.searchMedia(new JsonRpcClientCallResultListener() {

			// Failures are only logged. The media listener is never told about them.
			@Override
			public void callFailed(String error) {
				Log.w(TAG + ":searchMedia", error);
			}

			@Override
			public void callCompleted(JSONRPC2Response result) {
				// Now get the multimedia
				Object[] params = new Object[2];
				params[0] = iieHandler;
				params[1] = result;
				new DownloadMediaTask().execute(new Object[] { params });
			}

			@Override
			public void callCompleted(List<JSONRPC2Response> result) {
				callFailed("List result not implemented");
			}
		}, searchParams);
	}

	@SuppressWarnings("unused")
	private JSONObject infoGalleryIdToJSON(InfoGalleryId infoGalleryId) {

		JSONObject object = new JSONObject();
		JSONArray idsArray = new JSONArray();

		JSONObject idObject;
		try {
			idObject = new JSONObject();
			idObject.put("id", infoGalleryId.getLocalId());
			idObject.put("customerId", infoGalleryId.getCustomerId());
			idsArray.put(idObject);
			object.put("ids", idsArray);
		} catch (final JSONException e) {
			Log.w(TAG, e.getMessage());
		}

		return object;
	}

	/**
	 * Builds {"ids":[{"id":…,"customerId":…}, …]}. An empty list gives {"ids":[]}. On a
	 * JSONException the object built so far is returned.
	 */
	private JSONObject infoGalleryIdsToJSON(List<InfoGalleryId> infoGalleryId) {

		JSONObject object = new JSONObject();
		JSONArray idsArray = new JSONArray();

		JSONObject idObject;
		try {
			for (final InfoGalleryId id : infoGalleryId) {
				idObject = new JSONObject();
				idObject.put("id", id.getLocalId());
				idObject.put("customerId", id.getCustomerId());
				idsArray.put(idObject);
			}
			object.put("ids", idsArray);
		} catch (final JSONException e) {
			Log.w(TAG, e.getMessage());
		}

		return object;
	}

	/**
	 * Gets the authentication token.
	 * @return the token or {@code null} if no token exist
	 * @see #setAuthenticationCookie(String)
	 */
	public String getAuthenticationToken() {
		return mAuthenticationToken;
	}

	public URL getServerUrl() {
		return mServerUrl;
	}

	/**
	 * Parsing runs in doInBackground. The listener is called from there, so it runs on the worker
	 * thread and not in onPostExecute.
	 */
	private class DownloadFilesTask extends AsyncTask<Object, Integer, Object> {

		@Override
		protected Object doInBackground(Object... params) {

			Object[] obj = (Object[]) params[0];

			try {

				// If JsonRpcParser rejects the response, or parsing throws JSONException, the
				// listener gets an error.
				if (JsonRpcParser.getResult(((JSONRPC2Response) obj[1]).getResult())) {
					final String data = JsonRpcParser
							.getData(((JSONRPC2Response) obj[1]).getResult());

					final List<IGInfoObject> infoObjects = new ArrayList<IGInfoObject>();
					final JSONArray array = new JSONObject(data).getJSONArray("data");
					for (int i = 0; i < array.length(); i++) {

						final IGInfoObject infoGalleryObject = IGInfoObject
								.fromJsonObject(array.getJSONObject(i));
						infoObjects.add(infoGalleryObject);

					}
					((IGInfoObjectResultListener) obj[0]).getResult(infoObjects);

				} else {
					((IGInfoObjectResultListener) obj[0]).onError("JsonRpcParser was unable to parse response.");
				}
			} catch (final JSONException e) {

				Log.w(InfoGalleryManager.TAG, e.getMessage());
				((IGInfoObjectResultListener) obj[0]).onError(e.getMessage());
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
		}

		@Override
		protected void onPostExecute(Object result) {
		}
	}

	/**
	 * DownloadMediaTask mirrors DownloadFilesTask, but for media items. It uses the same
	 * [listener, response] layout.
	 */
	private class DownloadMediaTask extends AsyncTask<Object, Integer, Object> {

		@Override
		protected Object doInBackground(Object... params) {

			Object[] obj = (Object[]) params[0];

			try {

				if (JsonRpcParser.getResult(((JSONRPC2Response) obj[1]).getResult())) {
					final String data = JsonRpcParser
							.getData(((JSONRPC2Response) obj[1]).getResult());

					final List<InfoGalleryMedia> mediaList = new ArrayList<InfoGalleryMedia>();
					final JSONArray array = new JSONObject(data).getJSONArray("data");
					for (int i = 0; i < array.length(); i++) {

						final InfoGalleryMedia infoGalleryObject = InfoGalleryMedia
								.fromJsonObject(array.getJSONObject(i));
						mediaList.add(infoGalleryObject);

					}
					((InfoGalleryMediaResultListener) obj[0]).getResult(mediaList);

				}
			} catch (final JSONException e) {

				Log.w(InfoGalleryManager.TAG, e.getMessage());
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
		}

		@Override
		protected void onPostExecute(Object result) {
		}
	}

}
