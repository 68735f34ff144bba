/*
 * Keeps, in memory, a map from a cvo key to ERAudioState. The map is loaded from a JSON file in
 * the offline audiobook folder when the single instance is built, and written back after each
 * setAudiostate. Each state carries a dirty flag, and sendDirtyStateToServer pushes the dirty ones
 * through ERStateSynchronizer. When the manager is its own listener, a successful reply is stored
 * again as not dirty, which rewrites the file. States that are not dirty are reported to the
 * listener as failures with the NOT_DIRTY message, and failed does not log those.
 */
package dk.ralmelin.data.OfflineMode;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import dk.ralmelin.data.OfflineMode.Model.ERAudioState;
import dk.melnetix.lib.utils.FileManager;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.HashMap;

/**
 * Manages the audio state of user audiobooks
 *
 */
public class ERAudioStateManager implements ERStateSynchronizer.ERStateSynchronizerListener {
    /**
     * persist and loadAudioStates both join the folder path and this name with no separator in
     * between, so both must build the same path string.
     */
    private static final String markingsFileName = "90h8u245tg0h78u9g24590-8q3r2kj-0m892qxcd7";
    private static final String TAG = ERAudioStateManager.class.toString();
    /**
     * Created on the first getInstance call; later calls ignore their context and reuse the first
     * one.
     */
    private static ERAudioStateManager instance;
    /**
     * Marker message passed to failed for states that need no upload; failed checks for it with
     * equals.
     */
    public static final String NOT_DIRTY = "Not dirty";
    private Context mContext;
    private HashMap<String, ERAudioState> audiostates;

    public static ERAudioStateManager getInstance( Context ctx ) {
        if (instance == null) {
            instance = new ERAudioStateManager( ctx );
        }
        return instance;
    }

    private ERAudioStateManager( Context ctx ) {
        this.mContext = ctx;
        this.audiostates = loadAudioStates();
    }

    public ERAudioState.EPubAudioState getEpubAudioStateForCVO( String cvo ) {
        ERAudioState audioState = audiostates.get( cvo );
        // Returns null both for an unknown cvo and for a stored state that has no audio state.
        return audioState != null ? audioState.ePubAudioState : null;
    }

    public void setAudiostate( String cvo, String isbn, String phid, String ePubAudioStateJson, boolean dirty ) {
        // read EPubAudioState from JSON
        Gson gson = new GsonBuilder().create();
        // The JSON is parsed into EPubAudioState with Gson. An existing entry for the cvo is
        // updated in place, or else a new one is made; either way the ids and the dirty flag are
        // overwritten, and then the whole map is written to disk.
        ERAudioState.EPubAudioState audioState = gson.fromJson( ePubAudioStateJson, ERAudioState.EPubAudioState.class );

        ERAudioState s = audiostates.get( cvo );
        if (s == null) {
            s = new ERAudioState( cvo, isbn, phid );
        }
        s.ePubAudioState = audioState;
        s.mCvo = cvo;
        s.mIsbn = isbn;
        s.mPhid = phid;
        s.dirty = dirty;
        // add or change object
        audiostates.put( cvo, s );

        persist();
    }

    public boolean removeAudiostate( String cvo ) {
        // Removes the entry only from memory; the file changes at the next persist.
        return audiostates.remove( cvo ) != null;
    }

    /**
     * Store the current status in a file
     */
    public void persist() {
        // The folder is created first if needed, then the whole map is written as one JSON object,
        // replacing the file's earlier content.
        String netlydFolderPath = EROfflineStorage.getInstance(mContext).getNetlydbogAbsolutePath();
        // Create netlydbøger directory
        FileManager.dirChecker(netlydFolderPath);

        Gson gson = new GsonBuilder().create();
        // Build JSON from object
        String jsonString = gson.toJson(audiostates);
        // Write JSON to file
        String filePath = netlydFolderPath + markingsFileName;
        FileManager.fileChecker(filePath);
        FileManager.writeStringToFile(jsonString, filePath);
    }

    private HashMap<String, ERAudioState> loadAudioStates() {
        HashMap<String, ERAudioState> storedAudioStates;
        String netlydFolderPath = EROfflineStorage.getInstance(mContext).getNetlydbogAbsolutePath();
        File file = new File(netlydFolderPath + markingsFileName);
        // Read the stored audio states
        if (file.exists()) {
            try {
                String jsonString = FileManager.readFileAsString( file.getAbsolutePath() );
                Gson gson = new GsonBuilder().create();
                // A TypeToken is needed because the generic map type is erased at runtime; without
                // it Gson could not tell that the values are ERAudioState.
                Type t = new TypeToken<HashMap<String, ERAudioState>>(){}.getType();
                storedAudioStates = gson.fromJson( jsonString , t);
                // An empty file makes Gson return null, which is replaced with an empty map so
                // later get and put calls work.
                if (storedAudioStates == null) {
                    Log.e(TAG, "Read empty audio state");
                    storedAudioStates = new HashMap<>();
                }
            } catch (IOException | JsonSyntaxException e) {
                // An unreadable file or bad JSON gives an empty map, and the file on disk is
                // overwritten at the next persist.
                e.printStackTrace();
                storedAudioStates = new HashMap<>();
            }
        } else {
            storedAudioStates = new HashMap<>();
        }
        return storedAudioStates;
    }

    /**
     * Each dirty state starts its own ERStateSynchronizer with the state's JSON, so a dirty entry
     * must have a non-null ePubAudioState. Every other entry reports NOT_DIRTY straight to the
     * listener.
     */
    public void sendDirtyStateToServer( ERStateSynchronizer.ERStateSynchronizerListener listener ) {
        for (ERAudioState audioState : audiostates.values()) {
            if (audioState.dirty) {
                // send state to server
                ERStateSynchronizer synchronizer = new ERStateSynchronizer( audioState.mIsbn, audioState.mPhid, audioState.mCvo, listener );
                synchronizer.synchronizeAudioStateWithServer( audioState.ePubAudioState.toJson() );
            } else {
                listener.failed( audioState.mIsbn, audioState.mCvo, audioState.mPhid, NOT_DIRTY );
            }
        }
    }

    public void sendDirtyStateToServer() {
        // With this manager as listener, successful replies reach finishedWithData, where the
        // server's JSON replaces the local state and clears the dirty flag.
        sendDirtyStateToServer( this );
    }

    @Override
    public void failed(String isbn, String cvo, String phid, String errorMsg) {
        if (!errorMsg.equals( NOT_DIRTY )) {
            Log.e( TAG, "Synchronizing audio state failed for cvo: " + cvo + " with response: " + errorMsg );
        }
    }

    /**
     * Store the synchronized audio state as not dirty
     */
    @Override
    public void finishedWithData( String isbn, String cvo, String phid, String json ) {
        // Goes through setAudiostate, so the whole map is persisted again with this entry marked
        // clean.
        setAudiostate( cvo, isbn, phid, json, false );
    }
}
