/*
 * Sends JSON-RPC requests through one shared session for login, loans, reservations, reading
 * lists, product lookup, search and device support checks. Each public method names a remote
 * method and passes its arguments to doCall. doCall builds an ERPublizonClientCall carrying the
 * session, listener, method, timeout and parameters, and starts it with a JsonRpcClientCallTask;
 * results come back only through the listener. The single instance is created lazily by
 * getInstance, and its session is bound to the data source's server URL at that moment. endOfLife
 * is the exception and runs its own EndOfLifeCall.
 */
package dk.ralmelin.data;

import dk.ralmelin.data.Delegates.ERPublizonEndOfLifeListener;
import dk.melnetix.lib.jsonrpc.JsonRpcClientCallResultListener;
import dk.melnetix.lib.jsonrpc.JsonRpcClientCallTask;
import dk.melnetix.lib.jsonrpc.client.JSONRPCSession;

import java.util.Locale;

import org.json.JSONObject;

public class ERPublizonCallClient {

    /**
     * Only authenticate uses this shorter timeout; every other call through doCall uses the
     * default.
     */
    private static final int AUTHENTICATE_TIME_OUT = 8000;
    private static final int DEFAULT_TIME_OUT = 25000;

    /**
     * Created on the first getInstance call and reused afterwards, so the session keeps the server
     * URL read at that time, while each call object reads the URL again when it is built.
     */
    private static ERPublizonCallClient mInstance;
    private static final String TAG = ERPublizonCallClient.class.getName();
    private JSONRPCSession jsonrpcSession = null;

    private ERPublizonCallClient() {
        jsonrpcSession = new JSONRPCSession(ERPublizonDataSource.getInstance().getServerUrl());
    }

    public static ERPublizonCallClient getInstance() {
        if (mInstance == null) {
            mInstance = new ERPublizonCallClient();
        }
        return mInstance;
    }


    public void authenticate(final JsonRpcClientCallResultListener resultListener, int retailerId, String cardNumber, String pin) {
        // The retailer id is sent as text, so 12 becomes "12", followed by the card number and pin
        // in that order.
        doCall(resultListener, "authenticate", AUTHENTICATE_TIME_OUT, String.valueOf(retailerId), cardNumber, pin);
    }

    /**
     * The varargs are handed to the call in the order given, so reordering arguments in a public
     * method changes the request that is sent.
     */
    private void doCall(final JsonRpcClientCallResultListener resultListener, String method, int timeOut, Object...params) {
        ERPublizonClientCall aCall = new ERPublizonClientCall();
        aCall.setTimeOut(timeOut);
        aCall.setJsonrpcSession(jsonrpcSession);
        aCall.setResultListener(resultListener);
        aCall.setMethod(method);
        aCall.setParams(params);
        new JsonRpcClientCallTask().executeManaged(aCall);
    }

    public void deAuthenticate(final JsonRpcClientCallResultListener resultListener) {
        doCall(resultListener, "deauthenticate", DEFAULT_TIME_OUT);
    }

    public void isAuthenticated(final JsonRpcClientCallResultListener resultListener) {
        doCall(resultListener, "isAuthenticated", DEFAULT_TIME_OUT);
    }
    
    public void getLibraryDictionary(final JsonRpcClientCallResultListener resultListener) {
        // The public name differs from the remote method: this requests getRetailerMap.
        doCall(resultListener, "getRetailerMap", DEFAULT_TIME_OUT);
    }

    public void getLoans(final JsonRpcClientCallResultListener resultListener) {
        doCall(resultListener, "getLoans", DEFAULT_TIME_OUT);
    }

    public void getReadingList(final JsonRpcClientCallResultListener resultListener) {
        // The public name differs from the remote method: this requests getReadLaterLists.
        doCall(resultListener, "getReadLaterLists", DEFAULT_TIME_OUT);
    }

    public void getQuotas(final JsonRpcClientCallResultListener resultListener) {
        doCall(resultListener, "getQuotas", DEFAULT_TIME_OUT);
    }

    public void getProduct(final JsonRpcClientCallResultListener resultListener, String token,String isbn, String source) {
        doCall(resultListener, "getProduct", DEFAULT_TIME_OUT, token, isbn, source.toLowerCase(Locale.ROOT));
    }

    public void getReview(final JsonRpcClientCallResultListener resultListener, String token, String isbn, String source) {
        doCall(resultListener, "getReview", DEFAULT_TIME_OUT, token, isbn, source.toLowerCase(Locale.ROOT));
    }

    public void addToReadLaterList(final JsonRpcClientCallResultListener resultListener, String isbn, String source) {
        doCall(resultListener, "addToReadLaterList", DEFAULT_TIME_OUT, isbn, source.toLowerCase(Locale.ROOT));
    }

    public void removeFromReadLaterList(final JsonRpcClientCallResultListener resultListener, String isbn, String source) {
        doCall(resultListener, "removeFromReadLaterList", DEFAULT_TIME_OUT, isbn, source.toLowerCase(Locale.ROOT));
    }

    public void getTopicsFeed(final JsonRpcClientCallResultListener resultListener, String source, boolean includeFacets, boolean getCurated) {
        doCall(resultListener, "getTopicsFeed", DEFAULT_TIME_OUT, source.toLowerCase(Locale.ROOT), includeFacets, getCurated);
    }

    public void getCuratedFeed(final JsonRpcClientCallResultListener resultListener, String source) {
        doCall(resultListener, "getCuratedFeed", DEFAULT_TIME_OUT, source.toLowerCase(Locale.ROOT));
    }
    public void getCuratedAsProduct(final JsonRpcClientCallResultListener resultListener, String curatedId) {
        // Here the id itself is lower-cased, since there is no source argument.
        doCall(resultListener, "getCuratedAsProduct", DEFAULT_TIME_OUT, curatedId.toLowerCase(Locale.ROOT));
    }

    /**
     * Sends the search text first, then the page number, page size, facets as a JSON object,
     * filter and sort, with the lower-cased source last.
     */
    public void search(final JsonRpcClientCallResultListener resultListener, String searchText, int page, int pageSize, JSONObject rawFacets, String filter, String sort, String source) {
        doCall(resultListener, "search", DEFAULT_TIME_OUT, searchText, page, pageSize, rawFacets, filter, sort, source.toLowerCase(Locale.ROOT));
    }

    public void getAboutAuthor(final JsonRpcClientCallResultListener resultListener, String author) {
        doCall(resultListener, "getAboutAuthor", DEFAULT_TIME_OUT, author);
    }

    /**
     * Requests the remote method createLoan even though this method's name is spelled differently.
     */
    public void createaLoan(final JsonRpcClientCallResultListener resultListener, String isbn, String source) {
        doCall(resultListener, "createLoan", DEFAULT_TIME_OUT, isbn, source.toLowerCase(Locale.ROOT));
    }

    public void getLinkForFacebook(final JsonRpcClientCallResultListener resultListener, String isbn, String source) {
        doCall(resultListener, "getLinkForFacebook", DEFAULT_TIME_OUT, isbn, source.toLowerCase(Locale.ROOT));
    }

    public void getReservations(final JsonRpcClientCallResultListener resultListener) {
        doCall(resultListener, "getReservations", DEFAULT_TIME_OUT);
    }

    public void getProductLoanStatus(final JsonRpcClientCallResultListener resultListener, String ebookId, String source) {
        doCall(resultListener, "getProductLoanStatus", DEFAULT_TIME_OUT, ebookId, source.toLowerCase(Locale.ROOT));
    }

    public void getProductLoanStatusList(final JsonRpcClientCallResultListener resultListener, String[] productIds, String source) {
        doCall(resultListener, "getProductLoanStatusList", DEFAULT_TIME_OUT, productIds, source.toLowerCase(Locale.ROOT));
    }

    public void addReservation(final JsonRpcClientCallResultListener resultListener, String isbn, String email, int pickupStoreId, String source) {
        // A pickup store id of -1 means no branch and is sent as an empty string; any other value
        // is sent as its decimal text, so 42 becomes "42".
        String branch = pickupStoreId != -1 ? "" + pickupStoreId : "";
        doCall(resultListener, "addReservation", DEFAULT_TIME_OUT, isbn, email, branch, source.toLowerCase(Locale.ROOT));
    }

    public void deleteReservation(final JsonRpcClientCallResultListener resultListener, String isbn, String source) {
        doCall(resultListener, "deleteReservation", DEFAULT_TIME_OUT, isbn, source.toLowerCase(Locale.ROOT));
    }

    public void updateReservation(final JsonRpcClientCallResultListener resultListener, String isbn, String email, int branchId, String source) {
        // There is no -1 check here: the branch id is always converted, so -1 is sent as "-1".
        doCall(resultListener, "updateReservation", DEFAULT_TIME_OUT, isbn, email, "" + branchId, source.toLowerCase(Locale.ROOT));
    }

    public void isSupported(final JsonRpcClientCallResultListener resultListener, String makerString, String underLevel, String modelString, String productString, String buildString, int osVersion) {
        // Sends the device description strings and then the OS version number, in this order.
        doCall(resultListener, "isSupported", DEFAULT_TIME_OUT, makerString, underLevel, modelString, productString, buildString, osVersion);
    }

    public void endOfLife(ERPublizonEndOfLifeListener resultListener) {
        // Skips doCall and the shared session; the EndOfLifeCall reports to its own listener type.
        new EndOfLifeCall().executeManaged(resultListener);
    }
}
