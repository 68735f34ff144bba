/*
 * Turns JSON from the lending service into model objects: loans, products, reviews, curated
 * topics, topics, search results, authors and loan-creation replies. Methods that take a
 * JSONRPC2Response re-serialise the response result, parse it as a JSON object, throw
 * ParserException when its "code" equals the one value each checks, and otherwise read the "data"
 * object. Methods that take a JSONObject or JSONArray read fields directly, and private helpers
 * build nested parts such as contributors, search collections and records. Required fields are
 * read with getString, getInt or getJSONArray, so a missing or mistyped field throws JSONException
 * unless the method catches it for that item.
 */
package dk.ralmelin.data;

import android.support.annotation.NonNull;
import android.util.Log;
import android.util.Pair;

import com.thetransactioncompany.jsonrpc2.JSONRPC2Response;

import dk.ralmelin.data.ObjectModel.ERPublizonAuthor;
import dk.ralmelin.data.ObjectModel.ERPublizonCuratedTopic;
import dk.ralmelin.data.ObjectModel.ERPublizonCuratedTopicItem;
import dk.ralmelin.data.ObjectModel.ERPublizonLoan;
import dk.ralmelin.data.ObjectModel.ERPublizonLoanCreation;
import dk.ralmelin.data.ObjectModel.ERPublizonProduct;
import dk.ralmelin.data.ObjectModel.ERPublizonQuery;
import dk.ralmelin.data.ObjectModel.ERPublizonResource;
import dk.ralmelin.data.ObjectModel.ERPublizonReview;
import dk.ralmelin.data.ObjectModel.ERPublizonSearchCollection;
import dk.ralmelin.data.ObjectModel.ERPublizonSearchRecord;
import dk.ralmelin.data.ObjectModel.ERPublizonSearchResult;
import dk.ralmelin.data.ObjectModel.ERPublizonTopic;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ERPublizonResourceParser {

    /**
     * Thrown when the result code equals the value a method checks for; the message names the
     * case, such as no review or no author found.
     */
    public static class ParserException extends Exception {
        public ParserException(String message) {
            super(message);
        }
    }

    /**
     * toString() on a Class yields "class " followed by the full name, so log lines carry that
     * prefix.
     */
    private static final String TAG = ERPublizonResourceParser.class.toString();

	/**
	 * Builds a map from ISBN to loan for each element of the array. An element that throws
	 * JSONException, or whose private parse returns null because "authors" is missing, is skipped
	 * and the rest still load. A later element with the same ISBN replaces the earlier one. An
	 * empty array gives an empty map, never null.
	 */
	@NonNull
	public static Map<String, ERPublizonLoan> parseLoan(JSONArray result, ERPublizonResource.Source source) {
        Map<String, ERPublizonLoan> returnData = new HashMap<>();

        for (int i=0; i<result.length(); i++) {
            try {
                Pair<String, ERPublizonLoan> entry = parseLoan(result.getJSONObject(i), source);
                if (entry != null) {
                    returnData.put(entry.first, entry.second);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return returnData;
	}

    /**
     * A missing "authors" array returns null so the caller drops the loan quietly; any other
     * missing required field throws JSONException to the caller. Order and expiry dates are read
     * as ints. A download or thumbnail URL that fails to parse becomes null with a warning, but a
     * missing URL key still throws.
     */
    private static Pair<String, ERPublizonLoan> parseLoan(JSONObject json, ERPublizonResource.Source source) throws JSONException {
        JSONArray authors;
        try {
            authors = json.getJSONArray("authors");
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        String isbn = json.getString("isbn");
        String retailerOrderNumber = json.getString("retailerordernumber");
        String internalOrderNumber = json.getString("internalordernumber");
        String status = json.getString("status");
        int orderDate = json.getInt("order_date");
        int expireDate = json.getInt("expire_date");
        String title = json.getString("title");
        String[] authorsArraw = new String[authors.length()];
        for (int j=0; j<authors.length(); j++) {
            authorsArraw[j] = authors.get(j).toString();
        }
        String publisher = json.getString("publisher");

        URL downloadUrl = null;
        try {
            downloadUrl = new URL(json.getString("download_url"));
        } catch (MalformedURLException e) {
            Log.w(TAG, e.getMessage());
        }

        URL thumbnailUrl = null;
        try {
            thumbnailUrl = new URL(json.getString("thumbnail_url"));
        } catch (MalformedURLException e) {
            Log.w(TAG, e.getMessage());
        }

        // The ISBN is used twice: as the map key and inside the loan.
        return new Pair<>(isbn, new ERPublizonLoan(isbn, retailerOrderNumber, internalOrderNumber, status, orderDate, expireDate, title, authorsArraw, downloadUrl, publisher, thumbnailUrl, source));
    }

	/**
	 * Code 343 throws ParserException; any other code goes on to read "data", so a reply without
	 * data throws JSONException.
	 */
	public static ERPublizonProduct parseProduct(JSONRPC2Response response, ERPublizonResource.Source source) throws JSONException, MalformedURLException, ParserException {
		JSONObject result = new JSONObject(response.getResult().toString());

		if (result.getInt("code") == 343) {
            throw new ParserException("Fetch product returned error code 343");
        }

		JSONObject data = new JSONObject(result.get("data").toString());

		return parseProduct(data, source);
	}
	
	/**
	 * Unlike loan parsing, a malformed thumbnail URL here throws MalformedURLException instead of
	 * becoming null.
	 */
	private static ERPublizonProduct parseProduct(JSONObject json, ERPublizonResource.Source source) throws JSONException, MalformedURLException {
        
	    JSONArray contributorsJson = json.getJSONArray("contributors");
	    
	    // Each contributor is a three-element list in fixed order: index 0 first name, 1 family
	    // name, 2 type; readers depend on this order.
	    List<List<String>> contributors = new ArrayList<List<String>>();
    
	    for (int i=0; i < contributorsJson.length(); i++) {
	        List<String> contributor = new ArrayList<String>();
	        contributor.add(contributorsJson.getJSONObject(i).getString("firstName"));
	        contributor.add(contributorsJson.getJSONObject(i).getString("familyName"));
	        contributor.add(contributorsJson.getJSONObject(i).getString("type"));
	        
	        contributors.add(contributor);
	    }
	    
	    return new ERPublizonProduct(
	            json.getString("format"),
	            json.getString("title"),
	            json.getString("publisher"),
	            json.getInt("createdData"),
	            json.getInt("duration"),
	            json.getInt("updatedData"),
	            json.getString("cover"),
	            new URL(json.getString("thumbnail")),
	            contributors,
	            json.getString("description"),
                json.getString("isbn"),
	            json.getString("phid"),
	            json.getInt("firstPublished"),
	            json.getString("language"),
                source);
	}

	/**
	 * Same pattern as parseProduct, with code 647 raising ParserException; the data object must
	 * hold title, description and link.
	 */
	public static ERPublizonReview parseReview(JSONRPC2Response response) throws JSONException, ParserException {
		JSONObject result = new JSONObject(response.getResult().toString());
		
		if (result.getInt("code") == 647) {
            throw new ParserException("No review found");
        }

		JSONObject data = new JSONObject(result.get("data").toString());
		
		return new ERPublizonReview(
				data.getString("title"),
				data.getString("description"),
				data.getString("link"));
	}

	/**
	 * Title, guid and the "books" array are required; a book that fails to parse is logged and
	 * left out, so three books where one lacks "isbn" yield a topic with two items.
	 */
	public static ERPublizonCuratedTopic parseCuratedTopic(JSONObject result, ERPublizonResource.Source source) throws JSONException {
		String name;
		String guid;
		List<ERPublizonCuratedTopicItem> products = new ArrayList<>();
		
		name = result.getString("title");
		guid = result.getString("guid");


		JSONArray array = result.getJSONArray("books");

		for (int j = 0; j < array.length(); j++) {
            try {
                products.add(parseCuratedTopicItem(array.getJSONObject(j), source));
            } catch (JSONException e) {
                Log.e(TAG, "Parsing product failed: " + e.getMessage());
            }
		}

        return new ERPublizonCuratedTopic(guid, name, products);
	}
	
	private static ERPublizonCuratedTopicItem parseCuratedTopicItem(JSONObject json, ERPublizonResource.Source source) throws JSONException {
		return new ERPublizonCuratedTopicItem(
				json.getString("title"),
				json.getString("cover"),
                json.getString("isbn"));
	}

	/**
	 * Unlike curated topics, one query missing its title or query aborts the whole topic with
	 * JSONException.
	 */
	public static ERPublizonTopic parseTopic(JSONObject result) throws JSONException {
		
		String title = result.getString("title");
		String guid = result.getString("guid");
		JSONArray jsonArray = result.getJSONArray("queries");
		ArrayList<ERPublizonQuery> queries = new ArrayList<ERPublizonQuery>();
		for (int j=0; j<jsonArray.length(); j++) {
			String queryTitle = jsonArray.getJSONObject(j).getString("title");
			String queryQuery = jsonArray.getJSONObject(j).getString("query");
			queries.add(new ERPublizonQuery(queryTitle, queryQuery));
		}
		return new ERPublizonTopic(guid, title, queries);
	}

	/**
	 * Count and the more flag are taken as the service sends them; a missing field in any
	 * collection or record fails the whole search.
	 */
	public static ERPublizonSearchResult parseSearch(JSONObject result) throws JSONException {
		return new ERPublizonSearchResult(result.getInt("count"), result.getBoolean("more"), parseCollections(result.getJSONArray("data")));
	}
	
	private static List<ERPublizonSearchCollection> parseCollections(JSONArray jsonArray) throws JSONException {
		List<ERPublizonSearchCollection> collections = new ArrayList<ERPublizonSearchCollection>();
		for (int i=0; i<jsonArray.length(); i++) {
			// Size is read from the JSON, not counted from the parsed records.
			collections.add(new ERPublizonSearchCollection(jsonArray.getJSONObject(i).getInt("size"), parseRecords(jsonArray.getJSONObject(i).getJSONArray("records"))));
		}
		return collections;		
	}
	
	private static List<ERPublizonSearchRecord> parseRecords(JSONArray jsonArray) throws JSONException {
		List<ERPublizonSearchRecord> records = new ArrayList<ERPublizonSearchRecord>();
		for (int i=0; i<jsonArray.length(); i++) {
            String title = jsonArray.getJSONObject(i).getString("title");
            List<String> creators = parseStringArray(jsonArray.getJSONObject(i).getJSONArray("creators"));
            String isbn = jsonArray.getJSONObject(i).getString("isbn");
            String type = jsonArray.getJSONObject(i).getString("type");
            String source = jsonArray.getJSONObject(i).getString("source");
            String publisher = jsonArray.getJSONObject(i).getString("publisher");
            // Year is kept as the string the service sends.
            String year = jsonArray.getJSONObject(i).getString("year");
            String edition = jsonArray.getJSONObject(i).getString("edition");
            String language = jsonArray.getJSONObject(i).getString("language");
            String anAbstract = jsonArray.getJSONObject(i).getString("abstract");
            String description = jsonArray.getJSONObject(i).getString("description");
            List<String> subjects = parseStringArray(jsonArray.getJSONObject(i).getJSONArray("subjects"));
            String coverUrl = jsonArray.getJSONObject(i).getString("coverUrl");
            // True when the string is non-empty: "" gives false, and any other text, even "0",
            // gives true.
            boolean subscription = !jsonArray.getJSONObject(i).getString("subscription").isEmpty();
            records.add(new ERPublizonSearchRecord(
                    title, creators, isbn, type, source, publisher, year, edition, language, anAbstract, description, subjects, coverUrl, subscription
            ));
		}
		return records;		
	}
	
	/**
	 * Copies each element with getString in array order; an empty array gives an empty list.
	 */
	private static List<String> parseStringArray(JSONArray jsonArray) throws JSONException {
		List<String> list = new ArrayList<String>();
		for (int i=0; i<jsonArray.length(); i++) {
            list.add(jsonArray.getString(i));
		}
		return list;	
	}

	/**
	 * Code 163 throws ParserException; the author's url must parse or MalformedURLException is
	 * thrown.
	 */
	public static ERPublizonAuthor parseAuthor(JSONRPC2Response response) throws JSONException, MalformedURLException, ParserException {
		JSONObject result = new JSONObject(response.getResult().toString());

        if (result.getInt("code") == 163) {
            throw new ParserException("No author found");
        }

        JSONObject author = new JSONObject(result.get("data").toString());
    
        return new ERPublizonAuthor(
                author.getString("abstract"),
                author.getString("invertedName"),
                author.getString("name"),
                author.getString("type"),
                new URL(author.getString("url")));
	}

    /**
     * Reply to creating a loan: returns code and message without checking them, so the caller
     * decides what the code means.
     */
    public static ERPublizonLoanCreation parseLoan(JSONRPC2Response response) throws JSONException {
        JSONObject result = new JSONObject(response.getResult().toString());
        return new ERPublizonLoanCreation(result.getInt("code"), result.getString("message"));
    }

}
