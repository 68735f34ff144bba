/*
 * Fronts a JSON-RPC service for two content sources, RALMELIN and NETLYDBOG. Each request goes
 * through ERPublizonCallClient and its reply comes back to the caller's listener, while in-memory
 * caches hold loans, reservations, reading-list items, products and product loan statuses.
 * createInstance must run before getInstance returns anything but null; it restores the cached
 * maps from JSON files in the offline storage directory and drops expired loans. Most replies
 * carry a code field that is 0 on success, and many calls, on the no-session code, have the
 * application verify the session and then repeat once. Loan, reservation and reading-list fetches
 * rebuild their cache, write it to disk and notify the requester plus registered observers, and
 * public STATE fields track each feed fetch.
 */
package dk.ralmelin.data;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Response;

import dk.ralmelin.R;
import dk.ralmelin.data.Delegates.ERPublizonAddToReadLaterListResultListener;
import dk.ralmelin.data.Delegates.ERPublizonCreateLoanResultListener;
import dk.ralmelin.data.Delegates.ERPublizonEndOfLifeListener;
import dk.ralmelin.data.Delegates.ERPublizonFetchAboutAuthorResultListener;
import dk.ralmelin.data.Delegates.ERPublizonFetchCuratedFeedResultListener;
import dk.ralmelin.data.Delegates.ERPublizonFetchLibraryListResultListener;
import dk.ralmelin.data.Delegates.ERPublizonFetchLoansResultListener;
import dk.ralmelin.data.Delegates.ERPublizonFetchProductResultListener;
import dk.ralmelin.data.Delegates.ERPublizonFetchQuotaResultListener;
import dk.ralmelin.data.Delegates.ERPublizonFetchReadingListItemResultListener;
import dk.ralmelin.data.Delegates.ERPublizonFetchReviewResultListener;
import dk.ralmelin.data.Delegates.ERPublizonFetchTopicFeedResultListener;
import dk.ralmelin.data.Delegates.ERPublizonGetLinkForFacebookResultListener;
import dk.ralmelin.data.Delegates.ERPublizonGetProductLoanStatusListResultListener;
import dk.ralmelin.data.Delegates.ERPublizonGetProductLoanStatusResultListener;
import dk.ralmelin.data.Delegates.ERPublizonGetReservationsResultListener;
import dk.ralmelin.data.Delegates.ERPublizonLogoutResultListener;
import dk.ralmelin.data.Delegates.ERPublizonPerformLoginResultListener;
import dk.ralmelin.data.Delegates.ERPublizonRemoveFromReadLaterListResultListener;
import dk.ralmelin.data.Delegates.ERPublizonSearchResultListener;
import dk.ralmelin.data.Delegates.ERPublizonSimpleResultListener;
import dk.ralmelin.data.Delegates.ERPublizonSupportedListener;
import dk.ralmelin.data.ObjectModel.ERPublizonCuratedTopic;
import dk.ralmelin.data.ObjectModel.ERPublizonLoan;
import dk.ralmelin.data.ObjectModel.ERPublizonLoanCreation;
import dk.ralmelin.data.ObjectModel.ERPublizonProduct;
import dk.ralmelin.data.ObjectModel.ERPublizonProductLoanStatus;
import dk.ralmelin.data.ObjectModel.ERPublizonQuota;
import dk.ralmelin.data.ObjectModel.ERPublizonReadLaterListItem;
import dk.ralmelin.data.ObjectModel.ERPublizonReservation;
import dk.ralmelin.data.ObjectModel.ERPublizonResource;
import dk.ralmelin.data.ObjectModel.ERPublizonSearchCollection;
import dk.ralmelin.data.ObjectModel.ERPublizonSearchRecord;
import dk.ralmelin.data.ObjectModel.ERPublizonSearchResult;
import dk.ralmelin.data.ObjectModel.ERPublizonSupported;
import dk.ralmelin.data.ObjectModel.ERPublizonTopic;
import dk.ralmelin.data.OfflineMode.EROfflineStorage;
import dk.ralmelin.helper.ralmeLinConfiguration;
import dk.melnetix.lib.jsonrpc.JsonRpcClientCallResultListener;
import dk.melnetix.lib.utils.AppConfiguration;
import dk.melnetix.lib.utils.FileManager;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class Encapsulates all trafic from/to Publizon
 */
public class ERPublizonDataSource {
    public static final int DEFAULT_LIBRARY_ID = 816;

    // Number of products to cache.
    private static final int MAX_SAVED_PRODUCTS = 1000;
    private static final String TAG = ERPublizonDataSource.class.getCanonicalName();
    /**
     * Chosen once, when the class loads, from AppConfiguration's production mode: the production
     * endpoint when it is true, the staging one otherwise. Changing the mode later does not change
     * the URL held here or in mServerUrl.
     */
    private static final String SERVER_URL = AppConfiguration.getInstance().getProductionMode()
            ? "https://api.example/v5/rpc.php" : "https://api-staging.example/v5/rpc.php";
    /**
     * Set only by createInstance and null until then, so anything calling getInstance earlier gets
     * null. A second createInstance call replaces the instance, its caches and its observer lists.
     */
    private static ERPublizonDataSource mInstance = null;
    /*
     * Handling scheduling of asynch jobs
     */
    public STATE FETCHING_CURATEDFEED_STATE = STATE.IDLE;
    /**
     * The STATE fields are public and are written from the request callbacks. Each starts as IDLE,
     * becomes INPROGRESS when its fetch starts and COMPLETE when a callback finishes. Nothing in
     * this class sets IDLE again, so IDLE only means that fetch has not yet run on this instance.
     */
    public STATE FETCHING_LOANS_STATE = STATE.IDLE;
    public STATE FETCHING_READINGLISTS_STATE = STATE.IDLE;
    public STATE FETCHING_RESERVATIONS_STATE = STATE.IDLE;
    public STATE FETCHING_TOPICSFEED_STATE = STATE.IDLE;
    public STATE SEARCHING_STATE = STATE.IDLE;
    private ralmeLinApplication mApplication;
    private LibraryManager mLibraryManager;
    /**
     * Observers get every loans result or failure that also reaches the requesting listener. The
     * requester is compared by reference, so a listener that is both requester and observer is
     * called once. removeExpiredLoans notifies this list too, without any request being made.
     */
    private List<ERPublizonFetchLoansResultListener> mLoansObservers = new ArrayList<>();
    private List<ERPublizonGetReservationsResultListener> mReservationObservers = new ArrayList<>();
    private List<ERPublizonFetchReadingListItemResultListener> mReadinglistObservers = new ArrayList<>();

    /*
     * Cached values
     */
    private HashMap<String, ERPublizonLoan> mAllLoans = new HashMap<>();
    /**
     * mAllLoans is the union of the regular and subscription maps and is rebuilt whenever either
     * changes. Because subscription loans are added second, a subscription loan replaces a regular
     * one stored under the same key.
     */
    private HashMap<String, ERPublizonLoan> mRegularLoans = new HashMap<>();
    private HashMap<String, ERPublizonLoan> mSubscriptionLoans = new HashMap<>();
    private HashMap<String, ERPublizonReservation> mReservations = new HashMap<>();
    private HashMap<String, ERPublizonReadLaterListItem> mReadingLists = new HashMap<>();
    /**
     * Products come from fetchProduct or from the file restored at start, keyed by ISBN. Both
     * paths store ERPublizonProduct objects, which is what removeOldestProducts and the cache hit
     * in fetchProduct cast the values back to.
     */
    private HashMap<String, ERPublizonResource> mProducts = new HashMap<>();
    private HashMap<String, ERPublizonResource> mProductLoanStatusList = new HashMap<>();
    /**
     * Loan statuses keyed by ebook id. Only getProductLoanStatusList fills this map and only
     * clearLoanStatusCache empties it; getProductLoanStatus neither reads nor writes it.
     */
    private HashMap<String, ERPublizonProductLoanStatus> productLoanStatusHashMap = new HashMap<>();
    /**
     * Stays null if SERVER_URL cannot be parsed, because the constructor only logs the exception
     * and carries on.
     */
    private URL mServerUrl;

    /**
     * Private, so the only instance is the one createInstance builds and stores in mInstance.
     */
    private ERPublizonDataSource() {
        try {
            mServerUrl = new URL(SERVER_URL);
        } catch (MalformedURLException e) {
            Log.e(TAG, "Server url malformed: " + e.getMessage());
        }
    }

    /**
     * Get instance
     */
    public static ERPublizonDataSource getInstance() {
        // Returns null until createInstance has run at least once.
        return mInstance;
    }

    /**
     * @param application application requesting instance
     */
    public static void createInstance(ralmeLinApplication application) {
        // Order matters: mApplication must be set before any restore, because loadJsonFromDisk and
        // removeExpiredLoans need it for the offline storage path and context. Loans are restored
        // and pruned first, then products, reservations and reading lists; the library manager is
        // created last, so getLibraryId and fetchLibraryList only work once this method has
        // returned.
        mInstance = new ERPublizonDataSource();
        mInstance.mApplication = application;
        mInstance.mRegularLoans = mInstance.restoreLoans(application.getString(R.string.data_source_regular_loans_file_name));
        mInstance.mSubscriptionLoans = mInstance.restoreLoans(application.getString(R.string.data_source_subscription_loans_file_name));
        // Besides pruning both loan maps, this fills mAllLoans from them. The new instance has no
        // observers yet, so nobody is notified even when loans are removed.
        mInstance.removeExpiredLoans();
        mInstance.mProducts = mInstance.restoreProducts(application.getString(R.string.data_source_products_file_name));
        mInstance.mReservations = mInstance.restoreReservations(application.getString(R.string.data_source_reservations_file_name));
        mInstance.mReadingLists = mInstance.restoreReadingLists(application.getString(R.string.data_source_reading_list_file_name));
        mInstance.mLibraryManager = new LibraryManager(application);
    }

    /**
     * A read failure or malformed JSON gives an empty map. When the file holds no JSON, Gson
     * returns null, which is also replaced by an empty map, so the result is never null.
     */
    @NonNull
    private HashMap<String, ERPublizonLoan> restoreLoans(String offlineLoansKey) {
        HashMap<String, ERPublizonLoan> loans;
        try {
            String storedLoansAsJson = loadJsonFromDisk(offlineLoansKey);
            Gson gson = new Gson();
            // An anonymous TypeToken subclass keeps the generic map type at runtime, so Gson
            // builds ERPublizonLoan values instead of plain maps of fields.
            java.lang.reflect.Type typeOfHashMap = new TypeToken<HashMap<String, ERPublizonLoan>>() {
            }.getType();

            loans = gson.fromJson(storedLoansAsJson, typeOfHashMap);
            if (loans == null) {
                loans = new HashMap<>();
            }
        } catch (IOException | JsonSyntaxException e) {
            Log.e(TAG, "Failed restoring loans: " + e.toString());
            loans = new HashMap<>();
        }
        return loans;
    }

    /**
     * Will remove expired loans and notify observers if any change occurs
     */
    public void removeExpiredLoans() {
        // Each map's size is taken before its pruning, and observers are notified only if either
        // count changed. Example: 3 regular and 2 subscription loans with one regular loan expired
        // gives 2 against 3, so every loans observer receives both maps; with nothing expired, no
        // observer is called.
        int prevRegular = mRegularLoans.size();
        removeExpiredLoans(mRegularLoans,mApplication);
        int prevSubs = mSubscriptionLoans.size();
        removeExpiredLoans(mSubscriptionLoans,mApplication);

        // mAllLoans is rebuilt from scratch so it matches the pruned maps exactly, even though the
        // private overload has already removed the expired keys from it.
        mAllLoans.clear();
        mAllLoans.putAll(mRegularLoans);
        mAllLoans.putAll(mSubscriptionLoans);

        if((prevRegular != mRegularLoans.size()) || (prevSubs != mSubscriptionLoans.size())){
            for(ERPublizonFetchLoansResultListener observer : mLoansObservers){
                observer.getResult(mRegularLoans,mSubscriptionLoans);
            }
        }
    }

    /**
     * Gson is told to build HashMap<String, ERPublizonProduct>, so every restored value is an
     * ERPublizonProduct. That keeps the casts in removeOldestProducts and fetchProduct valid for
     * restored entries. A failed read, malformed JSON or a file with no JSON gives an empty map.
     */
    @NonNull
    private HashMap<String, ERPublizonResource> restoreProducts(String offlineProductKey) {
        HashMap<String, ERPublizonResource> products;
        try {
            String storedLoansAsJson = loadJsonFromDisk(offlineProductKey);
            Gson gson = new Gson();
            java.lang.reflect.Type typeOfHashMap = new TypeToken<HashMap<String, ERPublizonProduct>>() {
            }.getType();

            products = gson.fromJson(storedLoansAsJson, typeOfHashMap);
            if (products == null) {
                products = new HashMap<>();
            }
            // Clean up list if needed.
            if (products.size() > MAX_SAVED_PRODUCTS) {
                // The trim happens only here, on restore, so the in-memory cache can grow past
                // MAX_SAVED_PRODUCTS while the app runs and is cut back at the next start.
                // Example: 1005 stored products give numberToDelete = 1005 - 1000 = 5.
                int numberToDelete = products.size() - MAX_SAVED_PRODUCTS;
                // removeOldestProducts works on mProducts, so the restored map is put there first.
                // Both names then refer to the same object, so the deletions also shrink the
                // products map this method returns, and createInstance assigns that same map
                // again.
                mProducts = products;
                removeOldestProducts(numberToDelete);
            }
        } catch (IOException | JsonSyntaxException e) {
            Log.e(TAG, "Failed restoring products: " + e.toString());
            products = new HashMap<>();
        }
        return products;
    }

    /**
     * Same scheme as restoreLoans: read the reservations file, let Gson build the map, and fall
     * back to an empty map on a read failure, malformed JSON or a file with no JSON, so the result
     * is never null.
     */
    @NonNull
    private HashMap<String, ERPublizonReservation> restoreReservations(String offlineReservationsKey) {
        HashMap<String, ERPublizonReservation> reservations;
        try {
            String storedLoansAsJson = loadJsonFromDisk(offlineReservationsKey);
            Gson gson = new Gson();
            java.lang.reflect.Type typeOfHashMap = new TypeToken<HashMap<String, ERPublizonReservation>>() {
            }.getType();

            reservations = gson.fromJson(storedLoansAsJson, typeOfHashMap);
            if (reservations == null) {
                reservations = new HashMap<>();
            }
        } catch (IOException | JsonSyntaxException e) {
            Log.e(TAG, "Failed restoring reservations: " + e.toString());
            reservations = new HashMap<>();
        }
        return reservations;
    }

    /**
     * Same scheme for reading-list items. An IOException or JsonSyntaxException is logged and
     * gives an empty map, so the reading list starts empty instead of failing createInstance.
     */
    @NonNull
    private HashMap<String, ERPublizonReadLaterListItem> restoreReadingLists(String offlineReadingListKey) {
        HashMap<String, ERPublizonReadLaterListItem> readingLists;
        try {
            String storedLoansAsJson = loadJsonFromDisk(offlineReadingListKey);
            Gson gson = new Gson();
            java.lang.reflect.Type typeOfHashMap = new TypeToken<HashMap<String, ERPublizonReadLaterListItem>>() {
            }.getType();

            readingLists = gson.fromJson(storedLoansAsJson, typeOfHashMap);
            if (readingLists == null) {
                readingLists = new HashMap<>();
            }
        } catch (IOException | JsonSyntaxException e) {
            Log.e(TAG, "Failed restoring reservations: " + e.toString());
            readingLists = new HashMap<>();
        }
        return readingLists;
    }

    /**
     * The path is the EROfflineStorage directory plus "/" plus the key plus ".json", which is the
     * same path store writes. Each restore therefore reads the file written by the store call that
     * used the same resource string; for example, key "loans" reads "<offline path>/loans.json".
     */
    private String loadJsonFromDisk(String offlineLoansKey) throws IOException {
        String pathString = EROfflineStorage.getInstance(mApplication).getOfflineAbsolutePath();
        FileManager.dirChecker(pathString);
        String fileName = offlineLoansKey + ".json";
        String filePath = pathString + "/" + fileName;
        FileManager.fileChecker(filePath);
        // An IOException from the read passes up to the restore methods, which turn it into an
        // empty map.
        return FileManager.readFileAsString(filePath);
    }

    /**
     * The collection is first handed to EROfflineStorage.removeExpired. Then the expired entries
     * are dropped both from the given map and from mAllLoans, so the union stays in step even
     * before removeExpiredLoans rebuilds it.
     */
    private void removeExpiredLoans(HashMap<String, ERPublizonLoan> loans, Context context) {
        EROfflineStorage.getInstance(context).removeExpired(loans.values());

        // Expired loans are collected first and removed in a second loop. Removing from a HashMap
        // while iterating its values view would throw ConcurrentModificationException.
        List<ERPublizonLoan> toErase = new ArrayList<>();
        // Loop trough all loans and collect expired loans
        for (ERPublizonLoan loan : loans.values()) {
            if (loan.isExpired()) {
                toErase.add(loan);
            }
        }

        // Remove expired
        for (ERPublizonLoan expiredLoan : toErase) {
            // Entries are removed by the loan's ISBN, so a loan is only removed if the map holds
            // it under that ISBN.
            loans.remove(expiredLoan.getIsbn());
            mAllLoans.remove(expiredLoan.getIsbn());
        }
    }

    /**
     * Deletes up to numberToDelete products with the smallest timestamps from mProducts.
     * Timestamps are used as String keys, so the TreeMap orders them by String comparison, and
     * products with equal timestamps share one key, the later one replacing the earlier. The loop
     * also stops once the TreeMap is empty.
     */
    private void removeOldestProducts(int numberToDelete) {
        TreeMap<String, ERPublizonProduct> tMap = new TreeMap<>();
        for (ERPublizonResource resource : mProducts.values()) {
            ERPublizonProduct product = (ERPublizonProduct) resource;
            tMap.put(String.valueOf(product.getTimeStamp()), product);
        }
        int i = 0;
        while (i < numberToDelete && tMap.size() > 0) {
            // firstKey is the lowest remaining key. Its product is removed from mProducts by ISBN,
            // then the key is removed from the TreeMap, so the next pass finds the next lowest.
            mProducts.remove(tMap.get(tMap.firstKey()).getIsbn()); //Erase the entry with the lowest timestamp
            tMap.remove(tMap.firstKey());
            i++;
        }
    }

    /**
     * Check if a error code is equivalent to a no login
     *
     * @param error error code
     */
    public boolean loggedOut(int error) {
        // True only for the no-session code held in the integer resource. The retry branches below
        // compare reply codes against the same resource value.
        return error == mApplication.getResources().getInteger(R.integer.error_code_no_session);
    }

    public URL getServerUrl() {
        // Can be null when the constructor could not parse SERVER_URL.
        return mServerUrl;
    }

    public int getLibraryId(String libName) {
        // Delegates to the LibraryManager that createInstance builds, so it works only after
        // createInstance.
        return mLibraryManager.getLibraryId(libName);
    }

    public void fetchLibraryList(final ERPublizonFetchLibraryListResultListener listener) {
        mLibraryManager.fetchLibraryList(listener);
    }

    /**
     * Logs in at the given library. A nonzero code goes to getError with the server's message. On
     * code 0, data supplies retailerid, cardnumber and a ralmelin and a netlydbog object, each
     * with a boolean result, and these build the ERPublizonLogin. Unlike isAuthenticated, the
     * login is reported even when one or both result flags are false.
     */
    public void authenticate(final ERPublizonPerformLoginResultListener resultListener, int libraryId, String username,
                             String password) {
        ERPublizonCallClient.getInstance().authenticate(new JsonRpcClientCallResultListener() {
            @Override
            public void callCompleted(JSONRPC2Response response) {
                try {
                    JSONObject responseJson = new JSONObject(response.getResult().toString());
                    int code = responseJson.getInt("code");
                    if (code != 0) {
                        String errorMessage = responseJson.getString("message");
                        resultListener.getError(code, errorMessage);
                        return;
                    }

                    // data, ralmelin and netlydbog are each read with get, turned into a String
                    // and parsed again. Each must therefore be a JSON object; a missing key or
                    // another type throws JSONException, which the catch below turns into
                    // callFailed.
                    JSONObject data = new JSONObject(responseJson.get("data").toString());
                    int retailerID = data.getInt("retailerid");
                    String cardNumber = data.getString("cardnumber");

                    JSONObject ralmelin = new JSONObject(data.get("ralmelin").toString());
                    JSONObject netlydbog = new JSONObject(data.get("netlydbog").toString());

                    ERPublizonLogin erPublizonLogin = new ERPublizonLogin(ralmelin.getBoolean("result"),
                            netlydbog.getBoolean("result"), retailerID, cardNumber);
                    resultListener.getLogin(erPublizonLogin);
                } catch (JSONException e) {
                    // Parse errors take the same route as transport failures, so the listener sees
                    // code -1 with the exception message.
                    callFailed(e.getMessage());
                }
            }

            @Override
            public void callFailed(String s) {
                resultListener.getError(-1, s);
            }

            @Override
            public void callCompleted(List<JSONRPC2Response> list) {
                // Not implemented
            }
        }, libraryId, username, password);
    }

    /**
     * Checks whether the current session is valid. Success needs code 0 and both source flags
     * true. A nonzero code is reported with the fixed message "Not authenticated." instead of the
     * server's message.
     */
    public void isAuthenticated(final ERPublizonPerformLoginResultListener resultListener) {
        ERPublizonCallClient.getInstance().isAuthenticated(new JsonRpcClientCallResultListener() {
            @Override
            public void callCompleted(JSONRPC2Response response) {
                try {
                    JSONObject responseJson = new JSONObject(response.getResult().toString());
                    int code = responseJson.getInt("code");
                    if (code != 0) {
                        resultListener.getError(code, "Not authenticated.");
                        return;
                    }

                    JSONObject data = new JSONObject(responseJson.get("data").toString());
                    int retailerID = data.getInt("retailerid");
                    String cardNumber = data.getString("cardnumber");

                    JSONObject ralmelin = new JSONObject(data.get("ralmelin").toString());
                    JSONObject netlydbog = new JSONObject(data.get("netlydbog").toString());

                    ERPublizonLogin erPublizonLogin = new ERPublizonLogin(ralmelin.getBoolean("result"),
                            netlydbog.getBoolean("result"), retailerID, cardNumber);
                    if (ralmelin.getBoolean("result") && netlydbog.getBoolean("result")) {
                        resultListener.getLogin(erPublizonLogin);
                    } else {
                        // Only code 0 reaches this branch, so this error carries code 0 together
                        // with the localized authentication error text. Callers therefore cannot
                        // tell this case from others by code alone.
                        resultListener.getError(code,
                                mApplication.getString(R.string.authentication_error_message));
                    }
                } catch (JSONException e) {
                    callFailed(e.getMessage());
                }
            }

            @Override
            public void callFailed(String s) {
                resultListener.getError(-1, s);
            }

            @Override
            public void callCompleted(List<JSONRPC2Response> list) {
                // Not implemented
            }
        });
    }

    /**
     * Any completed reply counts as a logout; its code is not read, and only a transport failure
     * gives getError(-1). No cached loans, reservations or reading lists are cleared here;
     * clearAllLoans clears the loans.
     */
    public void deAuthenticate(final ERPublizonLogoutResultListener resultListener) {
        ERPublizonCallClient.getInstance().deAuthenticate(new JsonRpcClientCallResultListener() {
            @Override
            public void callCompleted(JSONRPC2Response response) {
                resultListener.getLogout();
            }

            @Override
            public void callFailed(String s) {
                resultListener.getError(-1, s);
            }

            @Override
            public void callCompleted(List<JSONRPC2Response> list) {
                // Not implemented
            }
        });
    }

    /**
     * Starts with retry allowed, so a no-session reply leads to at most one session check and one
     * repeated request.
     */
    public void fetchLoans(final ERPublizonFetchLoansResultListener listener) {
        fetchLoans(listener, true);
    }

    /**
     * FETCHING_LOANS_STATE is set to INPROGRESS before the request, and each callback below sets
     * it to COMPLETE.
     */
    private void fetchLoans(final ERPublizonFetchLoansResultListener resultListener, final boolean retry) {
        FETCHING_LOANS_STATE = STATE.INPROGRESS;

        ERPublizonCallClient.getInstance().getLoans(new JsonRpcClientCallResultListener() {
            @Override
            public void callCompleted(JSONRPC2Response response) {
                // COMPLETE is set before the reply is even parsed. If a retry follows, the
                // repeated fetchLoans sets INPROGRESS again.
                FETCHING_LOANS_STATE = STATE.COMPLETE;
                try {
                    JSONObject jsonResponse = new JSONObject(response.getResult().toString());
                    int code = jsonResponse.getInt("code");
                    if (code != 0) {
                        // On the no-session code with retry still true, the application verifies
                        // the session, and on success the fetch repeats with retry false. A second
                        // no-session reply then falls through to the else branch as an ordinary
                        // error. If the verification fails, its own code and message reach the
                        // requester.
                        if(retry && code == mApplication.getResources().getInteger(R.integer.error_code_no_session)){
                            mApplication.verifySession(new ERPublizonSimpleResultListener() {
                                @Override
                                public void success() {
                                    fetchLoans(resultListener, false);
                                }

                                @Override
                                public void error(int errorCode, String errorMessage) {
                                    Log.e(TAG,"Loans error "+errorCode+" verifying session: "+errorMessage);
                                    resultListener.getError(errorCode,errorMessage);
                                }
                            });
                        } else {
                            // Server error codes reach only the requesting listener; observers
                            // hear about failures only through callFailed.
                            resultListener.getError(jsonResponse.getInt("code"), jsonResponse.getString("message"));
                        }

                    } else {
                        getLoansSuccess(resultListener, jsonResponse);
                    }
                } catch (JSONException e) {
                    callFailed(e.getMessage());
                }
            }

            @Override
            public void callFailed(String s) {
                // Transport and parse failures go to the requester and to every other registered
                // observer, all with code -1.
                FETCHING_LOANS_STATE = STATE.COMPLETE;
                resultListener.getError(-1, s);
                for (ERPublizonFetchLoansResultListener observer : mLoansObservers) {
                    if (resultListener != observer) observer.getError(-1, s);
                }
            }

            @Override
            public void callCompleted(List<JSONRPC2Response> list) {
                // Not implemented
            }
        });
    }

    /**
     * Expired cached loans are pruned first, which can notify observers with the old maps. Then
     * both maps are rebuilt from four arrays: data.netlydbog.data and data.ralmelin.data, each
     * holding regularloans and subscriptionloans. All of these are read before either map is
     * cleared, so a missing level throws JSONException and leaves the caches unchanged.
     */
    private void getLoansSuccess(ERPublizonFetchLoansResultListener listener, JSONObject response)
            throws JSONException {
        removeExpiredLoans();

        JSONObject data = response.getJSONObject("data");

        JSONObject netlydbog = data.getJSONObject("netlydbog").getJSONObject("data");
        JSONArray netlydbogRegular = netlydbog.getJSONArray("regularloans");
        JSONArray netlydbogSubs = netlydbog.getJSONArray("subscriptionloans");

        JSONObject erebogLoans = data.getJSONObject("ralmelin").getJSONObject("data");
        JSONArray ralmelinRegular = erebogLoans.getJSONArray("regularloans");
        JSONArray ralmelinSubs = erebogLoans.getJSONArray("subscriptionloans");

        mRegularLoans.clear();
        // Netlydbog is added before ralmelin, so on a duplicate ISBN the ralmelin loan wins in each
        // map.
        mRegularLoans.putAll(ERPublizonResourceParser.parseLoan(netlydbogRegular, ERPublizonResource.Source.NETLYDBOG));
        mRegularLoans.putAll(ERPublizonResourceParser.parseLoan(ralmelinRegular, ERPublizonResource.Source.RALMELIN));

        mSubscriptionLoans.clear();
        mSubscriptionLoans.putAll(ERPublizonResourceParser.parseLoan(netlydbogSubs, ERPublizonResource.Source.NETLYDBOG));
        mSubscriptionLoans.putAll(ERPublizonResourceParser.parseLoan(ralmelinSubs, ERPublizonResource.Source.RALMELIN));

        // Every loan in the subscription map gets the subscription flag, whichever source it came
        // from, so the flag matches the map the loan sits in.
        for(ERPublizonLoan loan : mSubscriptionLoans.values()){
            loan.setSubscription(true);
        }

        // Same merge as in removeExpiredLoans: a subscription loan replaces a regular loan stored
        // under the same key.
        mAllLoans.clear();
        mAllLoans.putAll(mRegularLoans);
        mAllLoans.putAll(mSubscriptionLoans);

        // Listeners receive the cached maps themselves, not copies, so a later fetch or clear
        // changes what they hold.
        listener.getResult(mRegularLoans, mSubscriptionLoans);
        for (ERPublizonFetchLoansResultListener observer : mLoansObservers) {
            if (listener != observer) observer.getResult(mRegularLoans, mSubscriptionLoans);
        }
        // The maps are written after the listeners have been called, and createInstance restores
        // these files at the next start.
        storeLoans();
    }

    /**
     * Empties all three loan maps and writes the empty regular and subscription maps to disk, so
     * the next start restores no loans. Observers are not notified, and reservations and reading
     * lists are left alone.
     */
    public void clearAllLoans() {
        mRegularLoans.clear();
        mSubscriptionLoans.clear();
        mAllLoans.clear();
        storeLoans();
    }

    /**
     * Only the regular and subscription maps get files. mAllLoans is always rebuilt from them, so
     * it needs no file of its own.
     */
    public void storeLoans(){
        store(mRegularLoans, mApplication.getString(R.string.data_source_regular_loans_file_name));
        store(mSubscriptionLoans, mApplication.getString(R.string.data_source_subscription_loans_file_name));
    }

    /**
     * Gson serializes whatever object it is given, and the JSON goes to the offline storage
     * directory plus "/" plus the key plus ".json". That is the path loadJsonFromDisk reads, so a
     * store with a given resource key pairs with the restore that uses the same key.
     */
    private void store(Object object, String offlineLoansKey) {
        Gson gson = new Gson();
        String json = gson.toJson(object);
        String pathString = EROfflineStorage.getInstance(mApplication).getOfflineAbsolutePath();

        FileManager.dirChecker(pathString);
        String fileName = offlineLoansKey + ".json";
        String filePath = pathString + "/" + fileName;

        FileManager.fileChecker(filePath);
        FileManager.writeStringToFile(json, filePath);
    }

    /**
     * Starts with retry allowed, giving at most one session check and one repeat.
     */
    public void fetchQuotas(final ERPublizonFetchQuotaResultListener listener) {
        fetchQuotas(listener, true);
    }

    /**
     * Same one-retry scheme as fetchLoans, but with no STATE field, observers or cache. On success
     * the data object goes to ERPublizonQuota.fromJson and the result to getQuota.
     */
    private void fetchQuotas(final ERPublizonFetchQuotaResultListener resultListener, final boolean retry) {
        ERPublizonCallClient.getInstance().getQuotas(new JsonRpcClientCallResultListener() {
            @Override
            public void callCompleted(JSONRPC2Response response) {
                try {
                    JSONObject jsonResponse = new JSONObject(response.getResult().toString());
                    int code = jsonResponse.getInt("code");
                    if (code != 0) {
                        if(retry && code == mApplication.getResources().getInteger(R.integer.error_code_no_session)){
                            mApplication.verifySession(new ERPublizonSimpleResultListener() {
                                @Override
                                public void success() {
                                    fetchQuotas(resultListener, false);
                                }

                                @Override
                                public void error(int errorCode, String errorMessage) {
                                    Log.e(TAG,"Quotas error "+errorCode+" verifying session: "+errorMessage);
                                    resultListener.getError(errorCode,errorMessage);
                                }
                            });
                        } else {
                            resultListener.getError(code, jsonResponse.getString("message"));
                        }
                    } else {
                        JSONObject data = jsonResponse.getJSONObject("data");
                        resultListener.getQuota(ERPublizonQuota.fromJson(data));

                    }
                } catch (JSONException e) {
                    callFailed(e.getMessage());
                }
            }

            @Override
            public void callFailed(String s) {
                resultListener.getError(-1, s);
            }

            @Override
            public void callCompleted(List<JSONRPC2Response> list) {
                // Not implemented
            }
        });
    }

    public void fetchReadingList(final ERPublizonFetchReadingListItemResultListener listener) {
        fetchReadingList(listener, true);
    }

    /**
     * FETCHING_READINGLISTS_STATE becomes INPROGRESS here. The finally block marks it COMPLETE
     * when callCompleted returns, whatever branch ran; on the retry path the repeated fetch sets
     * INPROGRESS again.
     */
    private void fetchReadingList(final ERPublizonFetchReadingListItemResultListener resultListener, final boolean retry) {
        FETCHING_READINGLISTS_STATE = STATE.INPROGRESS;
        ERPublizonCallClient.getInstance().getReadingList(new JsonRpcClientCallResultListener() {
            @Override
            public void callCompleted(JSONRPC2Response response) {
                try {
                    JSONObject jsonResponse = new JSONObject(response.getResult().toString());
                    int code = jsonResponse.getInt("code");
                    if (code != 0) {
                        if(retry && code == mApplication.getResources().getInteger(R.integer.error_code_no_session)){
                            mApplication.verifySession(new ERPublizonSimpleResultListener() {
                                @Override
                                public void success() {
                                    fetchReadingList(resultListener, false);
                                }

                                @Override
                                public void error(int errorCode, String errorMessage) {
                                    // A failed session check reaches only the requester; observers
                                    // are not told.
                                    resultListener.getError(errorCode,errorMessage);

                                }
                            });
                        } else {
                            // Server error codes also go only to the requester, while transport
                            // failures below reach observers as well.
                            resultListener.getError(code, jsonResponse.getString("message"));
                        }
                    } else {
                        fetchReadingListSuccess(resultListener, jsonResponse);
                    }
                } catch (JSONException e) {
                    callFailed(e.getMessage());
                } finally {
                     FETCHING_READINGLISTS_STATE = STATE.COMPLETE;
                }
            }

            @Override
            public void callFailed(String s) {
                FETCHING_READINGLISTS_STATE = STATE.COMPLETE;
                resultListener.getError(-1, s);
                // Observers other than the requester get the same code -1 failure.
                for (ERPublizonFetchReadingListItemResultListener observer : mReadinglistObservers) {
                    if (resultListener != observer) observer.getError(-1, s);
                }
            }

            @Override
            public void callCompleted(List<JSONRPC2Response> list) {
                // Not implemented
            }
        });
    }

    /**
     * Only ralmelin items are looked up. One search for all their ISBNs (from 0, count equal to the
     * number of ISBNs) sets the subscription flag on any matching cached item that the search
     * marks as a subscription.
     */
    private void addSubscription(final ERPublizonFetchReadingListItemResultListener resultListener, JSONArray ralmelinRead) throws JSONException {
        final List<String> isbns = new ArrayList<>();

        for (int i = 0; i < ralmelinRead.length(); i++) {
            // Each ralmelin entry is parsed again only to read its ISBN; the flags set later go on
            // the objects already stored in mReadingLists.
            isbns.add(i, ERPublizonReadLaterListItem.fromJson(ralmelinRead.get(i).toString()).getIsbn());
        }

        // With no ralmelin items no search is made, and the listeners get the list straight away.
        if(!isbns.isEmpty()) {

            HashMap<String, List<String>> termParam = new HashMap<>();

            // The search filters on the term key "term.isbn" with every collected ISBN; search
            // turns the list into a JSON array inside its terms object.
            termParam.put("term.isbn", isbns);
            ERPublizonDataSource.getInstance().search(new ERPublizonSearchResultListener() {
                @Override
                public void getResult(ERPublizonSearchResult result) {
                    // The ISBN count is only the initial capacity. Records from every collection
                    // in the result are added, however many there are.
                    List<ERPublizonSearchRecord> records = new ArrayList<>(isbns.size());


                    for (ERPublizonSearchCollection data : result.getData()) {
                        records.addAll(data.getSearchRecords());
                    }
                    for (int i = 0; i < records.size(); i++) {

                        ERPublizonSearchRecord searchRecord = records.get(i);

                        // A subscription record changes a cached item only if mReadingLists holds
                        // one under the record's ISBN; records for other ISBNs are ignored. Items
                        // that are not subscriptions are left as parsed.
                        if (records.get(i).isSubscription()) {
                            ERPublizonResource resource = mReadingLists.get(searchRecord.getIsbn());
                            if (resource != null) {
                                resource.setSubscription(true);
                            }
                        }
                    }

                    // The list is written a second time so the subscription flags reach disk;
                    // fetchReadingListSuccess already stored it without them.
                    store(mReadingLists,mApplication.getString(R.string.data_source_reading_list_file_name));

                    // Listeners get the reading list only after the search returns, so the result
                    // waits on a second network round trip whenever ralmelin items exist.
                    resultListener.getResult(mReadingLists);
                    for (ERPublizonFetchReadingListItemResultListener observer : mReadinglistObservers) {
                        if (resultListener != observer) observer.getResult(mReadingLists);
                    }
                }

                @Override
                public void getError(int code, String error) {
                    // A failed search reaches the requester and observers as an error, although
                    // mReadingLists has already been rebuilt and written to disk by then.
                    resultListener.getError(code, error);
                    for (ERPublizonFetchReadingListItemResultListener observer : mReadinglistObservers) {
                        if (resultListener != observer) observer.getError(code, error);
                    }
                }
            }, "", 0, isbns.size(), termParam, null, null, ERPublizonResource.Source.RALMELIN);
        }else{
            resultListener.getResult(mReadingLists);
            for (ERPublizonFetchReadingListItemResultListener observer : mReadinglistObservers) {
                if (resultListener != observer) observer.getResult(mReadingLists);
            }
        }
    }

    /**
     * Expects data.netlydbog and data.ralmelin to be arrays of item JSON. Both arrays are read
     * before the cache is cleared, so a reply missing either leaves the old list in place. After
     * rebuilding, the list is stored, then addSubscription delivers it to listeners.
     */
    private void fetchReadingListSuccess(ERPublizonFetchReadingListItemResultListener resultListener, JSONObject jsonResponse) throws JSONException {
        final JSONObject data = new JSONObject(jsonResponse.get("data").toString());
        final JSONArray netlydbogRead = new JSONArray(data.get("netlydbog").toString());
        final JSONArray ralmelinRead = new JSONArray(data.get("ralmelin").toString());

        // The cached list is rebuilt from scratch. Netlydbog items go in first and ralmelin items
        // with the same ISBN replace them.
        mReadingLists.clear();

        for (int i = 0; i < netlydbogRead.length(); i++) {
            ERPublizonReadLaterListItem newRead = ERPublizonReadLaterListItem.fromJson(netlydbogRead.get(i).toString());
            // Here the source is set as a lowercase string, whereas loans and reservations carry
            // the Source enum.
            newRead.setSource("netlydbog");
            mReadingLists.put(newRead.getIsbn(), newRead);
        }

        for (int i = 0; i < ralmelinRead.length(); i++) {
            ERPublizonReadLaterListItem newRead = ERPublizonReadLaterListItem.fromJson(ralmelinRead.get(i).toString());
            newRead.setSource("ralmelin");
            mReadingLists.put(newRead.getIsbn(), newRead);
        }

        // The list is stored before the subscription lookup, so it is on disk even if that search
        // fails.
        this.store(mReadingLists, mApplication.getString(R.string.data_source_reading_list_file_name));

        /*
         * Add subscription
         */
        addSubscription(resultListener, ralmelinRead);

    }

    /**
     * Cache first: a hit in mProducts is returned at once, with no request and no use of token or
     * client. On a miss the product is fetched, parsed for the given client, cached under its own
     * ISBN and the whole product map is written to disk before the listener is called.
     */
    public void fetchProduct(final ERPublizonFetchProductResultListener resultListener, String token, final String isbn,
                             final ERPublizonResource.Source client) {
        ERPublizonResource resource = mProducts.get(isbn);
        if (resource != null) {
            resultListener.getResult((ERPublizonProduct) resource);
            return;
        }
        ERPublizonCallClient.getInstance().getProduct(new JsonRpcClientCallResultListener() {
            @Override
            public void callCompleted(JSONRPC2Response response) {
                try {
                    JSONObject jsonResponse = new JSONObject(response.getResult().toString());
                    if (jsonResponse.getInt("code") != 0) {
                        resultListener.getError(jsonResponse.getInt("code"), jsonResponse.getString("message"));
                        return;
                    }

                    ERPublizonProduct product = ERPublizonResourceParser.parseProduct(response, client);
                    // The key is the parsed product's ISBN, not the requested isbn. If the two
                    // differ, later lookups of the requested ISBN miss the cache and fetch again.
                    mProducts.put(product.getIsbn(), product);
                    store(mProducts, mApplication.getString(R.string.data_source_products_file_name));
                    resultListener.getResult(product);
                } catch (JSONException | MalformedURLException | ERPublizonResourceParser.ParserException e) {
                    callFailed(e.getMessage());
                }
            }

            @Override
            public void callFailed(String s) {
                resultListener.getError(-1, s);
            }

            @Override
            public void callCompleted(List<JSONRPC2Response> list) {
                // Not implemented
            }
        }, token, isbn, client.toString());
    }

    /**
     * No code check here: the whole reply goes to parseReview, and its exceptions become
     * getError(-1). The client name is lowercased with Locale.ROOT, unlike the other calls, which
     * pass toString() unchanged; ROOT makes the case mapping independent of the device locale.
     */
    public void fetchReview(final ERPublizonFetchReviewResultListener resultListener, String token, final String isbn,
                            @NonNull final ERPublizonResource.Source client) {
        ERPublizonCallClient.getInstance().getReview(new JsonRpcClientCallResultListener() {
            @Override
            public void callCompleted(JSONRPC2Response response) {
                try {
                    resultListener.getResult(ERPublizonResourceParser.parseReview(response));
                } catch (JSONException | ERPublizonResourceParser.ParserException e) {
                    callFailed(e.getMessage());
                }
            }

            @Override
            public void callFailed(String s) {
                resultListener.getError(-1, s);
            }

            @Override
            public void callCompleted(List<JSONRPC2Response> list) {
                // Not implemented
            }
        }, token, isbn, client.toString().toLowerCase(Locale.ROOT));
    }

    public void addToReadLaterList(final ERPublizonAddToReadLaterListResultListener listener, final String isbn,
                                   final ERPublizonResource.Source client){
        addToReadLaterList(listener, isbn, client, true);
    }

    /**
     * Same one-retry scheme as fetchLoans. Success carries no data, and mReadingLists is not
     * updated, so the cached list reflects the addition only after the next fetchReadingList.
     */
    private void addToReadLaterList(final ERPublizonAddToReadLaterListResultListener resultListener, final String isbn,
                                    final ERPublizonResource.Source client, final boolean retry){
        ERPublizonCallClient.getInstance().addToReadLaterList(new JsonRpcClientCallResultListener() {
            @Override
            public void callCompleted(JSONRPC2Response response) {
                try {

                    JSONObject jsonResponse = new JSONObject(response.getResult().toString());
                    int code = jsonResponse.getInt("code");
                    if (code != 0) {
                        if (retry && code == mApplication.getResources().getInteger(R.integer.error_code_no_session)) {
                            mApplication.verifySession(new ERPublizonSimpleResultListener() {
                                @Override
                                public void success() {
                                    addToReadLaterList(resultListener,isbn,client,false);
                                }

                                @Override
                                public void error(int errorCode, String errorMessage) {
                                    resultListener.getError(errorCode,errorMessage);
                                }
                            });
                        } else {
                            resultListener.getError(code, jsonResponse.getString("message"));
                        }
                    } else {
                        resultListener.getResult();
                    }
                } catch (JSONException e) {
                    callFailed(e.getMessage());
                }
            }

            @Override
            public void callFailed(String s) {
                resultListener.getError(-1, s);
            }

            @Override
            public void callCompleted(List<JSONRPC2Response> list) {
                // Not implemented
            }
        },isbn,client.toString());
    }

    public void removeFromReadLaterList(final ERPublizonRemoveFromReadLaterListResultListener listener,
                                        final String isbn, final ERPublizonResource.Source client){
        removeFromReadLaterList(listener, isbn, client, true);
    }

    /**
     * Mirrors addToReadLaterList. The removal does not touch mReadingLists; the item stays in the
     * cached list until fetchReadingList rebuilds it.
     */
    private void removeFromReadLaterList(final ERPublizonRemoveFromReadLaterListResultListener resultListener,
                                         final String isbn, final ERPublizonResource.Source client, final boolean retry){
        ERPublizonCallClient.getInstance().removeFromReadLaterList(new JsonRpcClientCallResultListener() {
            @Override
            public void callCompleted(JSONRPC2Response response) {
                try {
                    JSONObject jsonResponse = new JSONObject(response.getResult().toString());
                    int code = jsonResponse.getInt("code");
                    if (code != 0){
                        if (retry && code == mApplication.getResources().getInteger(R.integer.error_code_no_session)) {
                            mApplication.verifySession(new ERPublizonSimpleResultListener() {
                                @Override
                                public void success() {
                                    removeFromReadLaterList(resultListener,isbn,client,false);
                                }

                                @Override
                                public void error(int errorCode, String errorMessage) {
                                    resultListener.getError(errorCode,errorMessage);
                                }
                            });
                        } else {
                            resultListener.getError(code, jsonResponse.getString("message"));
                        }
                    } else {
                        resultListener.getResult();
                    }
                } catch (JSONException e) {
                    callFailed(e.getMessage());
                }
            }

            @Override
            public void callFailed(String s) {
                resultListener.getError(-1, s);
            }

            @Override
            public void callCompleted(List<JSONRPC2Response> list) {
                //Not implemented
            }
        },isbn,client.toString());
    }

    /**
     * Each element of data.data is parsed by parseCuratedTopic for the requested client, and the
     * list keeps the server's order. The state is set COMPLETE after a success, after a parse
     * failure and in callFailed.
     */
    public void fetchCuratedProductFeed(final ERPublizonFetchCuratedFeedResultListener resultListener,
                                        final ERPublizonResource.Source client) {
        FETCHING_CURATEDFEED_STATE = STATE.INPROGRESS;

        ERPublizonCallClient.getInstance().getCuratedFeed(new JsonRpcClientCallResultListener() {
            @Override
            public void callCompleted(JSONRPC2Response response) {
                try {
                    JSONObject jsonResponse = new JSONObject(response.getResult().toString());
                    int code = jsonResponse.getInt("code");
                    if (code != 0) {
                        resultListener.getError(code, jsonResponse.getString("message"));
                        return;
                    }
                    // The reply holds a data object that itself contains the data array of topics.
                    JSONArray jsonArray = jsonResponse.getJSONObject("data").getJSONArray("data");
                    List<ERPublizonCuratedTopic> list = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        ERPublizonCuratedTopic item = ERPublizonResourceParser.parseCuratedTopic(jsonArray.getJSONObject(i), client);
                        list.add(item);
                    }
                    resultListener.getResult(list);
                    FETCHING_CURATEDFEED_STATE = STATE.COMPLETE;
                } catch (JSONException e) {
                    callFailed(e.getMessage());
                }
                FETCHING_CURATEDFEED_STATE = STATE.COMPLETE;
            }

            @Override
            public void callFailed(String s) {
                resultListener.getError(-1, s);
                FETCHING_CURATEDFEED_STATE = STATE.COMPLETE;
            }

            @Override
            public void callCompleted(List<JSONRPC2Response> list) {
                // Not implemented
            }
        }, client.toString());
    }

    /**
     * sort and local go to the call client unchanged; parseTopic takes no client. The finally
     * block marks FETCHING_TOPICSFEED_STATE COMPLETE when callCompleted returns, and callFailed
     * does the same.
     */
    public void fetchTopicsFeed(final ERPublizonFetchTopicFeedResultListener resultListener,
                                final ERPublizonResource.Source client, boolean sort, boolean local) {
        FETCHING_TOPICSFEED_STATE = STATE.INPROGRESS;

        ERPublizonCallClient.getInstance().getTopicsFeed(new JsonRpcClientCallResultListener() {
            @Override
            public void callCompleted(JSONRPC2Response response) {
                try {
                    JSONObject jsonResponse = new JSONObject(response.getResult().toString());
                    if (jsonResponse.getInt("code") == 0) {
                        JSONArray jsonArray = jsonResponse.getJSONObject("data").getJSONArray("data");
                        List<ERPublizonTopic> list = new ArrayList<>();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            ERPublizonTopic item = ERPublizonResourceParser.parseTopic(jsonArray.getJSONObject(i));
                            list.add(item);
                        }
                        resultListener.getResult(list);
                    } else {
                        resultListener.getError(jsonResponse.getInt("code"), jsonResponse.getString("message"));
                        FETCHING_TOPICSFEED_STATE = STATE.COMPLETE;
                    }
                } catch (JSONException e) {
                    callFailed(e.getMessage());
                } finally {
                    FETCHING_TOPICSFEED_STATE = STATE.COMPLETE;
                }
            }

            @Override
            public void callFailed(String s) {
                resultListener.getError(-1, s);
                FETCHING_TOPICSFEED_STATE = STATE.COMPLETE;
            }

            @Override
            public void callCompleted(List<JSONRPC2Response> list) {
                // Not implemented
            }
        }, client.toString(), sort, local);
    }

    /**
     * terms maps each key to a list of values, and each list is sent as a JSON array under its
     * key; null terms sends a null terms object. from and count are passed through for paging. One
     * shared SEARCHING_STATE field tracks every search, including the one addSubscription starts.
     */
    public void search(final ERPublizonSearchResultListener resultListener, String method, int from, int count,
                       @Nullable Map<String, List<String>> terms, @Nullable String filter, @Nullable String sort,
                       ERPublizonResource.Source client) {
        SEARCHING_STATE = STATE.INPROGRESS;
        JSONObject termsObject = null;
        // convert terms
        if (terms != null) {
            termsObject = new JSONObject();
            for (String key : terms.keySet()) {
                try {
                    termsObject.put(key, new JSONArray(terms.get(key)));
                } catch (JSONException e) {
                    resultListener.getError(-1, e.getMessage());
                }
            }
        }

        ERPublizonCallClient.getInstance().search(new JsonRpcClientCallResultListener() {
            @Override
            public void callCompleted(JSONRPC2Response response) {
                try {
                    // A null result is treated as a failure before any parsing, so the listener
                    // gets getError(-1, "Result was null").
                    if (response.getResult() == null) {
                        callFailed("Result was null");
                        return;
                    }
                    JSONObject jsonResponse = new JSONObject(response.getResult().toString());
                    int code = jsonResponse.getInt("code");
                    if (code == 0) {
                        JSONObject data = jsonResponse.getJSONObject("data");
                        // parseSearch builds the ERPublizonSearchResult whose collections and
                        // records addSubscription walks.
                        resultListener.getResult(ERPublizonResourceParser.parseSearch(data));
                    } else {
                        resultListener.getError(code, jsonResponse.getString("message"));
                        SEARCHING_STATE = STATE.COMPLETE;
                    }
                } catch (JSONException e) {
                    callFailed(e.getMessage());
                } finally {
                    SEARCHING_STATE = STATE.COMPLETE;
                }
            }

            @Override
            public void callFailed(String s) {
                resultListener.getError(-1, s);
                SEARCHING_STATE = STATE.COMPLETE;
            }

            @Override
            public void callCompleted(List<JSONRPC2Response> list) {
                // Not implemented
            }
        }, method, from, count, termsObject, filter, sort, client.toString());
    }

    /**
     * The identifier goes to the call client unchanged. After the code check, the whole reply is
     * passed to parseAuthor, and parse, URL and parser errors become getError(-1).
     */
    public void fetchAboutAuthor(final ERPublizonFetchAboutAuthorResultListener resultListener, String idetifier) {
        ERPublizonCallClient.getInstance().getAboutAuthor(new JsonRpcClientCallResultListener() {
            @Override
            public void callCompleted(JSONRPC2Response response) {
                try {
                    JSONObject jsonResponse = new JSONObject(response.getResult().toString());
                    int code = jsonResponse.getInt("code");
                    if (code != 0) {
                        resultListener.getError(code, jsonResponse.getString("message"));
                        return;
                    }
                    resultListener.getAboutAuthor(ERPublizonResourceParser.parseAuthor(response));
                } catch (JSONException | MalformedURLException | ERPublizonResourceParser.ParserException e) {
                    callFailed(e.getMessage());
                }
            }

            @Override
            public void callFailed(String s) {
                resultListener.getError(-1, s);
            }

            @Override
            public void callCompleted(List<JSONRPC2Response> list) {
                // Not implemented
            }
        }, idetifier);
    }

    /**
     * On code 0, data must be a plain string holding the link. Parse errors are reported with
     * e.toString(), which includes the exception class name, unlike the getMessage used elsewhere.
     */
    public void getLinkForFacebook(final ERPublizonGetLinkForFacebookResultListener resultListener, String ISBN,
                                   final ERPublizonResource.Source client) {
        ERPublizonCallClient.getInstance().getLinkForFacebook(new JsonRpcClientCallResultListener() {
            @Override
            public void callCompleted(JSONRPC2Response response) {
                try {
                    JSONObject jsonResponse = new JSONObject(response.getResult().toString());
                    int code = jsonResponse.getInt("code");
                    if (code != 0) {
                        resultListener.getError(code, jsonResponse.getString("message"));

                    } else {
                        final String link = jsonResponse.getString("data");
                        resultListener.getResult(link);

                    }
                } catch (JSONException e) {
                    callFailed(e.toString());
                }
            }

            @Override
            public void callFailed(String s) {
                resultListener.getError(-1, s);
            }

            @Override
            public void callCompleted(List<JSONRPC2Response> list) {
                // Not implemented
            }
        }, ISBN, client.toString());
    }
    /**
     * Here source is a String passed through as is, whereas most other calls take the Source enum
     * and convert it.
     */
    public void addReservation(final ERPublizonSimpleResultListener listener, final String ISBN, final String email, final int pickupStoreID, final String source) {
        addReservation(listener, ISBN, email, pickupStoreID, source, true);
    }

    /**
     * Same one-retry scheme as fetchLoans. Success carries no data, and mReservations is left
     * unchanged; it changes only in fetchReservations.
     */
    private void addReservation(final ERPublizonSimpleResultListener listener, final String ISBN, final String email,
                                final int pickupStoreID, final String source, final boolean retry) {
        ERPublizonCallClient.getInstance().addReservation(new JsonRpcClientCallResultListener() {
            @Override
            public void callCompleted(JSONRPC2Response response) {
                try {
                    JSONObject jsonResponse = new JSONObject(response.getResult().toString());
                    int code = jsonResponse.getInt("code");
                    if (code != 0) {
                        if (retry && code == mApplication.getResources().getInteger(R.integer.error_code_no_session)) {
                            mApplication.verifySession(new ERPublizonSimpleResultListener() {
                                @Override
                                public void success() {
                                    addReservation(listener, ISBN, email, pickupStoreID, source, false);
                                }

                                @Override
                                public void error(int errorCode, String errorMessage) {
                                    listener.error(errorCode,errorMessage);
                                }
                            });
                        } else {
                            listener.error(code, jsonResponse.getString("message"));
                        }
                    } else {
                        listener.success();
                    }
                } catch (JSONException e) {
                    callFailed(e.getMessage());
                }
            }

            @Override
            public void callFailed(String s) {
                listener.error(-1, s);
            }

            @Override
            public void callCompleted(List<JSONRPC2Response> list) {
                // Not implemented
            }
        }, ISBN, email, pickupStoreID, source);
    }

    public void deleteReservation(final ERPublizonSimpleResultListener listener, final String isbn, String source){
        deleteReservation(listener, isbn, source, true);
    }

    /**
     * Same one-retry scheme. A successful delete does not remove the entry from mReservations;
     * fetchReservations rebuilds the map.
     */
    private void deleteReservation(final ERPublizonSimpleResultListener listener, final String isbn, final String source, final boolean retry){
        ERPublizonCallClient.getInstance().deleteReservation(new JsonRpcClientCallResultListener() {
            @Override
            public void callCompleted(JSONRPC2Response response) {
                try {
                    JSONObject jsonResponse = new JSONObject(response.getResult().toString());
                    int code = jsonResponse.getInt("code");
                    if (code != 0) {
                        if (retry && code == mApplication.getResources().getInteger(R.integer.error_code_no_session)) {
                            mApplication.verifySession(new ERPublizonSimpleResultListener() {
                                @Override
                                public void success() {
                                    deleteReservation(listener,isbn,source,false);
                                }

                                @Override
                                public void error(int errorCode, String errorMessage) {
                                    listener.error(errorCode,errorMessage);
                                }
                            });
                        } else {
                            listener.error(jsonResponse.getInt("code"), jsonResponse.getString("message"));
                        }
                    } else {
                        listener.success();
                    }
                } catch (JSONException e) {
                    callFailed(e.getMessage());
                }
            }

            @Override
            public void callFailed(String s) {
                listener.error(-1, s);
            }

            @Override
            public void callCompleted(List<JSONRPC2Response> list) {
                //Not implemented
            }
        },isbn,source);
    }

    public void updateReservation(final ERPublizonSimpleResultListener listener, final String isbn, final String email,
                                  final int pickUpStoreID, String source){
        updateReservation(listener, isbn, email, pickUpStoreID, source, true);
    }

    /**
     * Same one-retry scheme as addReservation, passing email and pickup store id again on the
     * repeat. The cached reservation is not changed here.
     */
    private void updateReservation(final ERPublizonSimpleResultListener listener, final String isbn, final String email,
                                   final int pickUpStoreID, final String source, final boolean retry){
        ERPublizonCallClient.getInstance().updateReservation(new JsonRpcClientCallResultListener() {
            @Override
            public void callCompleted(JSONRPC2Response response) {
                try{
                    JSONObject jsonResponse = new JSONObject(response.getResult().toString());
                    int code = jsonResponse.getInt("code");
                    if (code != 0) {
                        if (retry && code == mApplication.getResources().getInteger(R.integer.error_code_no_session)) {
                            mApplication.verifySession(new ERPublizonSimpleResultListener() {
                                @Override
                                public void success() {
                                    updateReservation(listener, isbn, email, pickUpStoreID, source, false);
                                }

                                @Override
                                public void error(int errorCode, String errorMessage) {
                                    listener.error(errorCode,errorMessage);
                                }
                            });
                        } else {
                            listener.error(jsonResponse.getInt("code"), jsonResponse.getString("message"));
                        }
                    } else {
                        listener.success();
                    }
                } catch (JSONException e) {
                    callFailed(e.getMessage());
                }
            }

            @Override
            public void callCompleted(List<JSONRPC2Response> list) {
                // Not implemented
            }

            @Override
            public void callFailed(String s) {
                listener.error(-1, s);
            }
        },isbn,email,pickUpStoreID,source);
    }


    /**
     * The getters return the cached maps themselves, not copies. Later fetches show through to
     * callers, and changes a caller makes alter the cache.
     */
    public HashMap<String, ERPublizonLoan> getAllLoans(){
        return mAllLoans;
    }

    public HashMap<String, ERPublizonLoan> getRegularLoans(){
        return mRegularLoans;
    }

    public HashMap<String, ERPublizonLoan> getSubscriptionLoans(){
        return mSubscriptionLoans;
    }

    public HashMap<String, ERPublizonReservation> getReservations(){
        return mReservations;
    }

    public HashMap<String, ERPublizonReadLaterListItem> getReadingList(){
        return mReadingLists;
    }

    public HashMap<String, ERPublizonResource> getProductLoanStatusList() {
        return mProductLoanStatusList;
    }

    /**
     * Observers are kept in a plain list, so registering the same one twice gets it each
     * notification twice. The remove methods delete only the first matching entry and return false
     * if it was not registered.
     */
    public void addLoanlistObserver(ERPublizonFetchLoansResultListener observer) {
        mLoansObservers.add(observer);
    }

    public void addReservationlistObserver(ERPublizonGetReservationsResultListener observer) {
        mReservationObservers.add(observer);
    }

    public void addReadinglistObserver(ERPublizonFetchReadingListItemResultListener observer) {
        mReadinglistObservers.add(observer);
    }

    public boolean removeLoanlistObserver(ERPublizonFetchLoansResultListener observer) {
        return mLoansObservers.remove(observer);
    }

    public boolean removeReservationlistObserver(ERPublizonGetReservationsResultListener observer) {
        return mReservationObservers.remove(observer);
    }

    public boolean removeReadinglistObserver(ERPublizonFetchReadingListItemResultListener observer) {
        return mReadinglistObservers.remove(observer);
    }

    public void createLoan(final ERPublizonCreateLoanResultListener listener, final String ISBN, final ERPublizonResource.Source source) {
        createLoan(listener, ISBN, source, true);
    }

    /**
     * parseLoan reads the reply into an ERPublizonLoanCreation, whose error code picks the branch:
     * 0 calls getResult with no data, the no-session code with retry true verifies the session and
     * repeats once, and anything else reports the parsed code and message. The loan maps are not
     * updated here; they change on the next fetchLoans.
     */
    private void createLoan(final ERPublizonCreateLoanResultListener listener, final String ISBN, final ERPublizonResource.Source source, final boolean retry) {
        ERPublizonCallClient.getInstance().createaLoan(new JsonRpcClientCallResultListener() {
            @Override
            public void callCompleted(JSONRPC2Response response) {
                try {
                    ERPublizonLoanCreation loanCreation = ERPublizonResourceParser.parseLoan(response);
                    if (loanCreation.getErrorCode() == 0) {
                        listener.getResult();
                    } else if (retry && loanCreation.getErrorCode() == mApplication.getResources().getInteger(R.integer.error_code_no_session)) {
                        mApplication.verifySession(new ERPublizonSimpleResultListener() {
                            @Override
                            public void success() {
                                createLoan(listener, ISBN, source, false);
                            }

                            @Override
                            public void error(int errorCode, String errorMessage) {
                                listener.getError(errorCode,errorMessage);
                            }
                        });
                    } else {
                        listener.getError(loanCreation.getErrorCode(), loanCreation.getErrorMessage());
                    }
                } catch (JSONException e) {
                    // this refers to the anonymous listener, so this goes to the same callFailed
                    // as the unqualified calls in other methods.
                    this.callFailed(e.getMessage());
                }
            }

            @Override
            public void callFailed(String s) {
                listener.getError(-1, s);
            }

            @Override
            public void callCompleted(List<JSONRPC2Response> list) {
                // Not implemented
            }
        }, ISBN, source.toString());
    }

    public void fetchReservations(final ERPublizonGetReservationsResultListener listener) {
        fetchReservations(listener, true);
    }

    /**
     * The reply holds data.ralmelin and data.netlydbog, each with its own code and data. A
     * top-level error and a ralmelin error both pass through fetchReservationsFailed, and so does
     * a netlydbog code other than 0 and 209, so a no-session code at any of these levels can lead
     * to one retry.
     */
    private void fetchReservations(final ERPublizonGetReservationsResultListener listener, final boolean retry) {
        FETCHING_RESERVATIONS_STATE = STATE.INPROGRESS;
        ERPublizonCallClient.getInstance().getReservations(new JsonRpcClientCallResultListener() {
            @Override
            public void callCompleted(JSONRPC2Response response) {
                try {
                    // A null result means the JSON-RPC reply carried an error object; its message
                    // is passed on to callFailed.
                    if(response.getResult() == null){
                        callFailed("getReservations: " + response.getError().getMessage());
                        return;
                    }
                    JSONObject jsonResponse = new JSONObject(response.getResult().toString());
                    int code = jsonResponse.getInt("code");
                    if (code != 0) {
                        // For a nonzero top-level code, the message comes from the JSON-RPC error
                        // object when there is one. Otherwise an empty message is used and the
                        // whole reply is logged at debug level.
                        String errorMessage = "";
                        if(response.getError() == null){
                            Log.d(TAG,"Error code "+code + " has no error message:\n"+response.toString());
                        } else {
                            errorMessage = response.getError().getMessage();
                        }
                        fetchReservationsFailed(listener, code, errorMessage, retry);
                    } else {

                        JSONObject ralmelinReservations = jsonResponse.getJSONObject("data").getJSONObject("ralmelin");
                        int ralmelinCode = ralmelinReservations.getInt("code");

                        if (ralmelinCode != 0) {
                            // The sub-call failed, but the error message is read from the
                            // top-level response and not from the ralmelin object.
                            fetchReservationsFailed(listener, ralmelinCode, jsonResponse.getString("message"), retry);
                        } else {

                            JSONObject netlydbogReservation = jsonResponse.getJSONObject("data").getJSONObject("netlydbog");
                            int netlydbogCode = netlydbogReservation.getInt("code");
                            // Netlydbog code 209 is accepted like 0. The reservations are then
                            // built from the ralmelin data alone, and the netlydbog data is skipped
                            // further down.
                            if (netlydbogCode != 0 && netlydbogCode != 209) {
                                fetchReservationsFailed(listener, netlydbogCode, jsonResponse.getString("message"), retry);
                            } else {
                                mReservations.clear();

                                java.lang.reflect.Type typeOfReservationsList = new TypeToken<ArrayList<ERPublizonReservation>>() {
                                }.getType();
                                // Each data field is a JSON array held as a string; Gson turns it
                                // into ERPublizonReservation objects, whose source is then set
                                // according to the part they came from.
                                List<ERPublizonReservation> ralmelinReservationList =
                                        new Gson().fromJson(ralmelinReservations.getString("data"), typeOfReservationsList);

                                // Ralmelin entries go in first, so a netlydbog reservation with the
                                // same ISBN replaces it. Loans and the reading list use the
                                // opposite order, where ralmelin wins.
                                for (ERPublizonReservation reservation : ralmelinReservationList) {
                                    reservation.setSource(ERPublizonResource.Source.RALMELIN);
                                    mReservations.put(reservation.getIsbn(), reservation);
                                }

                                if (netlydbogCode != 209) {
                                    List<ERPublizonReservation> netlydbogReservationList =
                                            new Gson().fromJson(netlydbogReservation.getString("data"), typeOfReservationsList);
                                    for (ERPublizonReservation reservation : netlydbogReservationList) {
                                        reservation.setSource(ERPublizonResource.Source.NETLYDBOG);
                                        mReservations.put(reservation.getIsbn(), reservation);
                                    }
                                }

                                // The requester is called first, then the other observers, then
                                // the map is written to disk. Transport failures in callFailed
                                // reach only the requester.
                                listener.getResult(mReservations);
                                for (ERPublizonGetReservationsResultListener observer : mReservationObservers) {
                                    if (listener != observer) observer.getResult(mReservations);
                                }
                                store(mReservations, mApplication.getString(R.string.data_source_reservations_file_name));
                            }
                        }
                    }

                } catch (JSONException e) {
                    this.callFailed(e.toString());
                } finally {
                    // The finally block marks COMPLETE when callCompleted returns, whatever branch
                    // ran. A retry started from fetchReservationsFailed sets INPROGRESS again when
                    // the repeated fetch begins.
                    FETCHING_RESERVATIONS_STATE = STATE.COMPLETE;
                }
            }

            @Override
            public void callCompleted(List<JSONRPC2Response> list) {
                throw new UnsupportedOperationException("Not implemented yet!");
            }

            @Override
            public void callFailed(String s) {
                FETCHING_RESERVATIONS_STATE = STATE.COMPLETE;
                listener.getError(-1, s);
            }
        });

    }

    /**
     * Handles all three error checks in fetchReservations. With retry true and the no-session
     * code, the session is verified and on success fetchReservations repeats once with retry
     * false. Otherwise the state is set COMPLETE and the error goes only to the requester.
     */
    private void fetchReservationsFailed(final ERPublizonGetReservationsResultListener listener, int errorCode,
                                         String message, boolean retry){
        if(retry && errorCode == mApplication.getResources().getInteger(R.integer.error_code_no_session)){
            mApplication.verifySession(new ERPublizonSimpleResultListener() {
                @Override
                public void success() {
                    fetchReservations(listener, false);
                }

                @Override
                public void error(int errorCode, String errorMessage) {
                    listener.getError(errorCode,errorMessage);
                }
            });
        } else {
            FETCHING_RESERVATIONS_STATE = STATE.COMPLETE;
            listener.getError(errorCode, message);
        }
    }


    public void getProductLoanStatus(final ERPublizonGetProductLoanStatusResultListener listener, final String ebookID,
                                     final ERPublizonResource.Source source) {
        getProductLoanStatus(listener, ebookID, source, true);
    }

    /**
     * Two codes are checked: the top-level one and data.code. Either one being nonzero sends the
     * object holding it to getProductLoanStatusFail, which reads code and message from there. On
     * success data.data is parsed with ERPublizonProductLoanStatus.fromJson; the result is not
     * cached.
     */
    private void getProductLoanStatus(final ERPublizonGetProductLoanStatusResultListener listener,
                                      final String ebookID, final ERPublizonResource.Source source, final boolean retry) {

        ERPublizonCallClient.getInstance().getProductLoanStatus(new JsonRpcClientCallResultListener() {
            @Override
            public void callCompleted(JSONRPC2Response response) {
                try {
                    JSONObject jsonResponse = new JSONObject(response.getResult().toString());
                    int code = jsonResponse.getInt("code");
                    if(code != 0){
                        getProductLoanStatusFail(listener, ebookID, source, retry, jsonResponse);
                        return;
                    }
                    JSONObject data = jsonResponse.getJSONObject("data");
                    code = data.getInt("code");
                    if(code != 0){
                        getProductLoanStatusFail(listener, ebookID, source, retry, data);
                        return;
                    }
                    ERPublizonProductLoanStatus loanStatus = ERPublizonProductLoanStatus.fromJson(data.getString("data"));
                    listener.getResult(loanStatus);
                } catch (JSONException e) {
                    this.callFailed("Failed to parse: " + e.toString());
                }
            }

            @Override
            public void callCompleted(List<JSONRPC2Response> list) {
                throw new UnsupportedOperationException("Not implemented yet!");
            }

            @Override
            public void callFailed(String s) {
                listener.getError(-1, s);
            }
        }, ebookID, source.toString());
    }

    /**
     * Unlike the other retry paths, the no-session code leads straight to one repeat with retry
     * false, with no verifySession call first. Other codes report the code and message read from
     * the same object that failed.
     */
    private void getProductLoanStatusFail(final ERPublizonGetProductLoanStatusResultListener listener,
                                          final String ebookID, final ERPublizonResource.Source source, boolean retry,
                                          JSONObject jsonResponse) throws JSONException {
        int code = jsonResponse.getInt("code");
        if(retry && code == mApplication.getResources().getInteger(R.integer.error_code_no_session)){
            getProductLoanStatus(listener,ebookID,source,false);
        } else {
            listener.getError(code, jsonResponse.getString("message"));
        }
    }

    public void getProductLoanStatusList(final ERPublizonGetProductLoanStatusListResultListener listener,
                                         final String[] ebookIDs, final ERPublizonResource.Source source) {
        getProductLoanStatusList(listener, ebookIDs, source, true);
    }

    /**
     * The ids are split into cached and missing. Cached statuses are delivered at once, missing
     * ids are fetched in one call, and the fetched statuses are cached and delivered in a second
     * getResult. Example: ids A, B, C with only B cached gives getResult([B]), then a request for
     * [A, C] and getResult with the fetched list. If all ids are cached no request is made, and an
     * empty array calls the listener not at all.
     */
    private void getProductLoanStatusList(final ERPublizonGetProductLoanStatusListResultListener listener,
                                          final String[] ebookIDs, final ERPublizonResource.Source source, final boolean retry) {
        ArrayList<ERPublizonProductLoanStatus> cached = new ArrayList<>();
        List<String> missing = new ArrayList<>();
        for(String ebookID : ebookIDs) {
            ERPublizonProductLoanStatus loanStatus = productLoanStatusHashMap.get(ebookID);
            if (loanStatus != null) {
                cached.add(loanStatus);
            } else {
                missing.add(ebookID);
            }
        }
        // The check keeps an empty list from being delivered when nothing was cached.
        if(cached.size() > 0){
            listener.getResult(cached);
        }
        if(missing.size() > 0) {
            ERPublizonCallClient.getInstance().getProductLoanStatusList(new JsonRpcClientCallResultListener() {
                @Override
                public void callCompleted(JSONRPC2Response response) {
                    try {
                        if(response.getResult() == null){
                            listener.getError(-1,  "getProductLoanStatusList: " + response.getError().getMessage());
                            return;
                        }
                        JSONObject jsonResponse = new JSONObject(response.getResult().toString());
                        int code = jsonResponse.getInt("code");
                        if (code != 0) {
                            if (retry && code == mApplication.getResources().getInteger(R.integer.error_code_no_session)) {
                                mApplication.verifySession(new ERPublizonSimpleResultListener() {
                                    @Override
                                    public void success() {
                                        // The retry gets the full ebookIDs array, so ids cached
                                        // earlier are looked up again and delivered a second time
                                        // before any remaining ids are requested.
                                        getProductLoanStatusList(listener, ebookIDs, source, false);
                                    }

                                    @Override
                                    public void error(int errorCode, String errorMessage) {
                                        listener.getError(errorCode, errorMessage);
                                    }
                                });
                            } else {
                                listener.getError(code, jsonResponse.getString("message"));
                            }
                            return;
                        }

                        String dataAsJson = jsonResponse.getString("data");

                        java.lang.reflect.Type typeOfProductLoanStatusList = new TypeToken<ArrayList<ERPublizonProductLoanStatus>>() {
                        }.getType();
                        // Each fetched status is stored under its own ebookid, which is the key
                        // later calls look up in the cache split above.
                        ArrayList<ERPublizonProductLoanStatus> list = new Gson().fromJson(dataAsJson, typeOfProductLoanStatusList);
                        for (ERPublizonProductLoanStatus status : list) {
                            productLoanStatusHashMap.put(status.getEbookid(), status);
                        }

                        listener.getResult(list);
                    } catch (JSONException e) {
                        listener.getError(-1,
                                "Failed to parse: " + e.toString());
                    }
                }

                @Override
                public void callCompleted(List<JSONRPC2Response> list) {
                    throw new UnsupportedOperationException("Not implemented yet!");
                }

                @Override
                public void callFailed(String s) {
                    listener.getError(-1, s);
                }
            }, missing.toArray(new String[missing.size()]), source.toString());
        }
    }

    /**
     * The request sends platform "android", the device brand and model, the screen size in dp as
     * width x height (a 411 by 731 screen gives "411x731"), the app name, the app version and the
     * SDK level. Only a readable code-0 reply whose isSupported is false calls error. A null
     * result, a nonzero code, a parse failure and a transport failure all call success.
     */
    public void isSupported(final ERPublizonSupportedListener listener){
        Configuration config = mApplication.getResources().getConfiguration();
        ERPublizonCallClient.getInstance().isSupported(new JsonRpcClientCallResultListener() {
            @Override
            public void callCompleted(JSONRPC2Response response) {
                if(response.getResult() == null) {
                    Log.d(TAG, "Call isSupported result null.");
                    listener.success();
                    return;
                }

                try {
                    JSONObject jsonResponse = new JSONObject(response.getResult().toString());
                    int code = jsonResponse.getInt("code");
                    if(code != 0){
                        Log.d(TAG,"Call isSupported failed with error code "+code+": "+jsonResponse.getString("message"));
                        listener.success();
                        return;
                    }

                    Gson gson = new Gson();
                    // data is read as a string and deserialized into ERPublizonSupported with
                    // Gson; its getIsSupported value picks success or error.
                    ERPublizonSupported supported = gson.fromJson(jsonResponse.getString("data"), ERPublizonSupported.class);

                    if(supported.getIsSupported()){
                        listener.success();
                    } else {
                        listener.error(supported);
                    }
                } catch (JSONException e) {
                    Log.d(TAG,"Call isSupported parsing exception: "+e.getMessage());
                    listener.success();
                }
            }

            @Override
            public void callCompleted(List<JSONRPC2Response> list) {
                throw new UnsupportedOperationException("Not implemented yet!");
            }

            @Override
            public void callFailed(String s) {
                Log.d(TAG,"Call isSupported failed: "+s);
                listener.success();
            }
        },
                "android",
                Build.BRAND + " " + Build.MODEL,
                config.screenWidthDp+"x"+config.screenHeightDp,
                mApplication.getString(R.string.app_name),
                ralmeLinConfiguration.getAppVersion(),
                Build.VERSION.SDK_INT);
    }

    public void endOfLife(final ERPublizonEndOfLifeListener listener) {
        // The listener goes straight to the call client, and no reply is parsed here.
        ERPublizonCallClient.getInstance().endOfLife(listener);
    }

    /**
     * Clear the cached product loan status entries.
     */
    public void clearLoanStatusCache(){
        // This is the only place entries leave the cache, so after this call the next
        // getProductLoanStatusList requests every id again.
        productLoanStatusHashMap.clear();
    }

    /**
     * When createErrorMessage gives text, this shows a long toast reading the code, " - " and the
     * text, and returns it. For any code it does not list, nothing is shown and null is returned.
     * Example: code 1133 shows "1133 - " followed by that code's string resource.
     */
    @Nullable
    public Toast makeErrorToast(int errorCode, String errorMessageGeneric) {
        String errorText = createErrorMessage(errorCode, errorMessageGeneric);

        if (errorText != null) {
            String toastString = errorCode+" - "+errorText;

            Toast toast = ralmeLinApplication.toast(toastString, Toast.LENGTH_LONG);
            toast.show();
            return toast;
        }

        return null;
    }

    /**
     * Codes in the two pass-through groups return the caller's generic message unchanged, and four
     * codes map to their own string resources. Any other code returns null, which makeErrorToast
     * treats as nothing to show.
     */
    @Nullable
    public String createErrorMessage(int errorCode, String errorMessageGeneric) {
        switch (errorCode) {
            case 1131:
            case 1126:
            case 1114:
            case 1120:
            case 1129:
            case 217:
            case 1118:
            case 1128:
            case 1130:
            case 1105:
            case 1125:
            case 223:
                return errorMessageGeneric;
            case 1133:
                return mApplication.getString(R.string.error_code_text_1133);
            case 1139:
                return mApplication.getString(R.string.error_code_text_1139);
            case 1136:
                return mApplication.getString(R.string.error_code_text_1136);
            case 1135:
                return mApplication.getString(R.string.error_code_text_1135);
            case 1137:
            case 1138:
            case 1134:
            case 1140:
            case 1141:
            case 1142:
            case 1143:
            case 1144:
            case 1145:
            case 1146:
                return errorMessageGeneric;
            default:
                return null;
        }
    }

    /**
     * Lifecycle of the public fetch-state fields: IDLE only as the starting value, INPROGRESS
     * while a request is outstanding and COMPLETE once a callback has run.
     */
    public enum STATE {
        IDLE,
        INPROGRESS,
        COMPLETE
    }
}
