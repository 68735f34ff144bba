/*
 * Bundles a book's reading-state map and bookmark change log with its three identifiers, for
 * round-tripping through JSON with Gson. The main constructor substitutes an empty list for a null
 * bookmark log. The copy constructor shares the source's map and list instead of building new
 * ones.
 */
package dk.ralmelin.data.OfflineMode.Model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Class containing reading state to be sent to server
 */
public class EREbookState
{
    public String phid;
    public String cvo;
    public String isbn;
    public HashMap<String, String> readingState;
    public ArrayList<HashMap<String, String>> bookmark_changeLog;

    /**
     * Constructor
     */
    public EREbookState(String isbn, String phid, String cvo, HashMap<String, String> readingState, ArrayList<HashMap<String, String>> bookmarkList) {
        this.phid = phid;
        this.cvo = cvo;
        this.isbn = isbn;
        // A null readingState leaves the field null, and Gson by default omits null fields, so
        // toJSON then writes no readingState key.
        if (readingState != null) {
            this.readingState = readingState;
        }
        // Unlike readingState, the bookmark log is never left null by this constructor: a null
        // argument becomes an empty list.
        if (bookmarkList != null) {
            this.bookmark_changeLog = bookmarkList;
        } else {
            this.bookmark_changeLog = new ArrayList<>();
        }
    }

    /**
     * Copy constructor
     *
     * @param rEbookState source
     */
    public EREbookState(EREbookState rEbookState) {
        this.phid = rEbookState.phid;
        this.cvo = rEbookState.cvo;
        this.isbn = rEbookState.isbn;
        // Only the references are copied, so a change to the map or list through either object is
        // seen through both.
        this.readingState = rEbookState.readingState;
        this.bookmark_changeLog = rEbookState.bookmark_changeLog;
    }

    /**
     * Converts to JSON
     */
    public String toJSON() {
        Gson gson = new GsonBuilder().create();
        return gson.toJson(this);
    }

    /**
     * Converts JSON to state object
     */
    public static EREbookState fromJSON(String json) {
        // Gson fills fields without running these constructors, so bookmark_changeLog is null when
        // the JSON lacks it.
        Gson gson = new GsonBuilder().create();
        return gson.fromJson(json, EREbookState.class);
    }
}
