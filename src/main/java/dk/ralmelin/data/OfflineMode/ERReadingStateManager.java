/*
 * Keeps each book's reading position and bookmark change log in memory, keyed by CVO, and mirrors
 * the whole map to markings.json under the offline storage path. The map is read once when the
 * singleton is built. setReadingState, addBookmark and removeBookmark change one entry and then
 * rewrite the whole file through persist. sendDirtyStateToServer posts one JSON array per book
 * through ERStateSynchronizer, and when this object is the listener, finishedWithData replaces
 * that book's entry with the server's reply and persists again.
 */
package dk.ralmelin.data.OfflineMode;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import dk.ralmelin.data.OfflineMode.Model.EREbookState;
import dk.melnetix.lib.utils.FileManager;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ERReadingStateManager implements ERStateSynchronizer.ERStateSynchronizerListener
{
	/**
	 * Created lazily by getInstance; the Context given on the first call is kept and later
	 * contexts are ignored.
	 */
	private static ERReadingStateManager instance = null;

	private static final String TAG = ERReadingStateManager.class.toString();
	private Context mContext;
	private HashMap<String, EREbookState> bookstates;

	// Singleton instance
	private ERReadingStateManager (Context context)
	{
		mContext = context;
		bookstates = loadBookstates();

	}

	public static ERReadingStateManager getInstance(Context context)
	{
		if(instance == null)
			instance = new ERReadingStateManager(context);

		return instance;
	}

	/**
	 * Returns the live map held by the state object, so caller changes reach the cache; null when
	 * the CVO has no entry.
	 */
	@Nullable
	public HashMap<String, String> getReadingStateForCVO(String cvo)
	{
		if(bookstates == null)
			bookstates = loadBookstates();

		EREbookState state = bookstates.get(cvo);

		if(state != null)
		{
			return state.readingState;
		}
		else
		{
			Log.e(TAG, "Could not get bookmarks for CVO");
			return null;
		}
	}


	/**
	 * Returns the live change log, which still holds bookmarks that removeBookmark marked
	 * "delete"; null when the CVO has no entry.
	 */
	public  ArrayList<HashMap<String, String>> getBookmarksForCVO(String cvo)
	{
		EREbookState state = bookstates.get(cvo);

		if(state != null)
		{
			return state.bookmark_changeLog;
		}
		else
		{
			Log.e(TAG, "Could not get bookmarks for CVO");
			return null;
		}
	}

	/**
	 * Records the latest position as a map marked "update", creating the book entry when missing,
	 * then rewrites markings.json.
	 */
	public void setReadingState(String tocIndex, String characterIndex, String nodeIndex, String elemntIndex, String isbn, String phid, String cvo)
	{
		String dateStr = createCurrentDateAsString();

		// Create state object
		HashMap<String, String> state_bookmarkMap = new HashMap<>();
		state_bookmarkMap.put("cvo", cvo);
		state_bookmarkMap.put("date", dateStr);
		state_bookmarkMap.put("type", "readingstate");
		state_bookmarkMap.put("tocindex", tocIndex);
		state_bookmarkMap.put("characterindex", characterIndex);
		state_bookmarkMap.put("nodeindex", nodeIndex);
		state_bookmarkMap.put("elementindex", elemntIndex);
		state_bookmarkMap.put("persistancestate", "update"); // update or delete or create

		// An existing reading state is merged with putAll, so keys the new map lacks, such as an
		// "id" added by sendDirtyStateToServer, survive while position, date and persistancestate
		// are overwritten.
		EREbookState bookstate = bookstates.get(cvo);
		if(bookstate != null)
		{
			// Overwrite the reading state values but keep the bookmark change log.
			if(bookstate.readingState != null)
				bookstate.readingState.putAll(state_bookmarkMap);
			else
				bookstate.readingState = state_bookmarkMap;
		}
		else // Create bookstate and add reading state map
		{
			bookstate = new EREbookState(isbn, phid, cvo, state_bookmarkMap, null);
			bookstates.put(cvo, bookstate);
		}

		// Persist state.
		persist();
	}

	/**
	 * The random UUID stored as "id" is returned so the caller can later pass it to
	 * removeBookmark.
	 */
	public String addBookmark(String tocIndex, String characterIndex, String nodeIndex, String elemntIndex, String message, String isbn, String phid, String cvo)
	{
		String dateStr = createCurrentDateAsString();
		String uuid = UUID.randomUUID().toString();

		// Create state object
		HashMap<String, String> state_bookmarkMap = new HashMap<>();
		state_bookmarkMap.put("id", uuid);
		state_bookmarkMap.put("cvo", cvo);
		state_bookmarkMap.put("date", dateStr);
		state_bookmarkMap.put("type", "bookmark");
		state_bookmarkMap.put("tocindex", tocIndex);
		state_bookmarkMap.put("characterindex", characterIndex);
		state_bookmarkMap.put("nodeindex", nodeIndex);
		state_bookmarkMap.put("elementindex", elemntIndex);
		state_bookmarkMap.put("persistancestate", "create"); // update or delete or create
		state_bookmarkMap.put("message",message);

		EREbookState bookstate = bookstates.get(cvo);
		if(bookstate != null)
		{
			// just add the bookmark to the bookmark_changeLog
			bookstate.bookmark_changeLog.add(state_bookmarkMap);
		}
		else // Create bookstate and add the bookmark
		{
			// Create array for bookmarks
			ArrayList<HashMap<String, String>> bookmarks = new ArrayList<HashMap<String, String>>();
			bookmarks.add(state_bookmarkMap);
			bookstate = new EREbookState(isbn, phid, cvo, null, bookmarks);
			bookstates.put(cvo, bookstate);
		}

		// Persist state.
		persist();
		return uuid;
	}

	/**
	 * Does not drop the entry; it sets persistancestate to "delete" so the next sync sends the
	 * deletion, persists, and stops at the first matching id. Returns false, writing nothing, when
	 * the CVO is unknown or no entry has that id.
	 */
	public boolean removeBookmark(String uuid, String cvo)
	{
		boolean success = false;

		EREbookState bookstate = bookstates.get(cvo);
		if(bookstate != null)
		{
			for (HashMap<String, String> stateBookmarkMap : bookstate.bookmark_changeLog)
			{
				String tmpuuid = stateBookmarkMap.get("id");
				if(tmpuuid.equals(uuid))
				{
					// We have ourselves a match, mark the bookmark as deleted in the change log
					stateBookmarkMap.put("persistancestate", "delete");

					// Persist state.
					persist();

					success = true;
					break;
				}


			}

		}

		return success;
	}

	/**
	 * Local time with milliseconds and no time zone designator.
	 */
	public String createCurrentDateAsString()
	{
		// Create date
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
		Date date = new Date();
		return formatter.format(date);
	}

	/**
	 * basePath is joined to the file name without a separator, so getRalmelinAbsolutePath has to
	 * return a path ending in one; loadBookstates reads the same path.
	 */
	public void persist()
	{

		String basePath = EROfflineStorage.getInstance(mContext).getRalmelinAbsolutePath();
		FileManager.dirChecker(basePath);

		Gson gson = new GsonBuilder().create();
		String json = gson.toJson(bookstates);

		String path = basePath+"markings.json";

		FileManager.fileChecker(path);
		FileManager.writeStringToFile(json, path);
		Log.d(TAG, "Persisted filepath: "+path);

	}

	/**
	 * Falls back to an empty map when the file is missing, unreadable, malformed or holds JSON
	 * null, so the result is never null.
	 */
	@NonNull
	private HashMap<String,EREbookState> loadBookstates()
	{
		HashMap<String,EREbookState> jsonMap = new HashMap<>();

		// Get file path
		String basePath = EROfflineStorage.getInstance(mContext).getRalmelinAbsolutePath();

		File file = new File(basePath+"markings.json");
		if(file.exists())
		{
			try
			{
				String json = FileManager.readFileAsString(file.getAbsolutePath());
				Type type = new TypeToken<HashMap<String,EREbookState>>(){}.getType();
				jsonMap = new GsonBuilder().create().fromJson(json, type);

				if(jsonMap == null)
					jsonMap = new HashMap<>();
			}
			catch (IOException|JsonSyntaxException e)
			{
				e.printStackTrace();
				jsonMap = new HashMap<>();
			}
		}


		return jsonMap;
	}

	/**
	 * One request per book; the calls run asynchronously, so replies reach the listener later and
	 * in any order.
	 */
	public void sendDirtyStateToServer(ERStateSynchronizer.ERStateSynchronizerListener listener)
	{
		if(bookstates == null)
			return;

		for (EREbookState bookstate : bookstates.values())
		{
			// Create and send state update. Iterate the bookstates

			JSONArray jPayload = new JSONArray();
			// Create payload for sync.


			if(bookstate.readingState != null)
			{
				// A reading state never synced has no "id", so it gets a new UUID and is sent as
				// "create"; later syncs keep that id.
				if(bookstate.readingState.get("id") == null)
				{
					String uuid = UUID.randomUUID().toString();
					bookstate.readingState.put("id", uuid);
					bookstate.readingState.put("persistancestate","create");
				}

				if(bookstate.readingState.get("persistancestate") == null)
					bookstate.readingState.put("persistancestate","update");

				jPayload.put(new JSONObject(bookstate.readingState));
			}

			// addBookmark always sets persistancestate, so every stored bookmark is sent,
			// including ones marked "delete", until a server reply replaces the log.
			for (HashMap<String, String> stateBookMap : bookstate.bookmark_changeLog)
			{
				// Check for the persistancestate key. Only dirty objects should be sendt over.
				if(stateBookMap.get("persistancestate") != null)
					jPayload.put(new JSONObject(stateBookMap));
			}

			// Send the payload to the server
			ERStateSynchronizer sync = new ERStateSynchronizer(bookstate.isbn, bookstate.phid, bookstate.cvo, listener);
			sync.synchronizeEbookStateWithServer(jPayload.toString());
		}
	}

	/**
	 * Uses this manager as listener so the reply rewrites the local cache through
	 * finishedWithData.
	 */
	public void sendDirtyStateToServer()
	{
		sendDirtyStateToServer(this);
	}

	/**
	 * Removes the entry from memory only; markings.json keeps it until the next persist.
	 */
	public boolean removeStateForCVO(String cvo)
	{
		EREbookState state = bookstates.remove(cvo);
		return state != null;
	}

	/**
	 * Local state is left as it is, so the same changes go out again on the next sync.
	 */
	@Override
	public void failed(String isbn, String cvo, String phid, String result)
	{
		Log.e(TAG, "Kunne ikke synce bog "+cvo+" med serveren: "+result);
	}

	@Override
	public void finishedWithData(String isbn, String cvo, String phid, String data)
	{
		// Remove cvo state.
		bookstates.remove(cvo);
		EREbookState state = null;
		if(data.equals("[]"))
			return;

		try
		{
			// Create local cache from response.
			JSONArray jArray = new JSONArray(data);
			ArrayList<HashMap<String, String>> bookmarks = new ArrayList<>();
			HashMap<String,String> readingState = null;
			for (int i=0; i < jArray.length(); i++)
			{
				JSONObject object = jArray.getJSONObject(i);

				// Create java object
				Type type = new TypeToken<HashMap<String,String>>(){}.getType();
				HashMap<String,String> stateBookMap = new GsonBuilder().create().fromJson(object.toString(), type);

				// Add to list.
				// Only the last readingstate is kept.
				if(!stateBookMap.containsValue("readingstate")){
					bookmarks.add(stateBookMap);
				}
				else {
					readingState = stateBookMap;
				}
			}

			// Create cache
			state = new EREbookState(isbn,phid, cvo, readingState, bookmarks);
			bookstates.put(cvo, state);
			persist();
		}
		catch (JSONException e)
		{
			Log.e(TAG, "Online state sync failed: "+e.toString());
		}


	}
}
