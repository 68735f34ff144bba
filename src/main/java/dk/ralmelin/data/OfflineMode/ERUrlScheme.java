/*
 * Routes custom-scheme URLs raised by the reader and audio player web pages. Reader URLs are split
 * on "/" and one segment picks a command: content comes from the book's EROfflineEbookPackage,
 * position and bookmark changes go to ERReadingStateManager, and respond passes the result back
 * into the page as a call to Reader.Communication.receiveData. Player URLs either show an error
 * toast or hand decoded audio state to ERAudioStateManager.
 */
package dk.ralmelin.data.OfflineMode;

import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import dk.ralmelin.R;
import dk.ralmelin.data.OfflineMode.Model.EROfflineEbookPackage;
import dk.ralmelin.data.ralmeLinApplication;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONObject;

public class ERUrlScheme {
    private static ERUrlScheme instance = null;
    private static final String TAG = ERUrlScheme.class.toString();
    private Context mContext;
    /**
     * Last URL that created a bookmark, used to drop an identical repeat.
     */
    private String mPreviousBookmarkURL = null;


    private ERUrlScheme(Context context) {
        mContext = context;
    }

    public static ERUrlScheme getInstance(Context context) {
        if (instance == null) {
            instance = new ERUrlScheme(context);
        }
        return instance;
    }

    public void handleRequest(WebView webView, String url, String phid, String cvo) {
        // A reader URL splits into "reader:", an empty segment, the host, then the action, so with
        // a path of state/3/12/5/40 commands[3] is "state" and commands[4] to commands[7] are 3,
        // 12, 5 and 40.
        String[] commands = url.split("/");

        if (commands[0].startsWith("reader")) {
            String action = commands[3];
            EROfflineEbookPackage pack = EROfflineStorage.getInstance(webView.getContext()).getOfflineEbookPackage(phid, cvo);
            // Default reply for branches that do not set their own.
            String json = "{\"Success\":false}";

            // Reader
            Log.d(TAG, "ReaderUrl: " + url);
            switch (action) {
                case "wordcount":
                    json = pack.cmdWordCount();
                    // Send the word count to the reader page
                    respond(json, url, webView);
                    break;
                case "indexes":
                    json = pack.cmdIndexes();
                    respond(json, url, webView);
                    break;
                case "marking":
                    // Four segments is a plain listing request; six segments with "delete" fifth
                    // removes the bookmark whose UUID is the sixth.
                    if (commands.length == 4) {
                        json = pack.cmdMarking();
                        if (json == null) {
                            json = "[]";
                            respond(json, url, webView);
                        }
                    } else if (commands.length == 6) {
                        // Delete bookmark
                        if (commands[4].equalsIgnoreCase("delete")) {
                            // Remove the bookmark
                            String uuid = commands[5];
                            if (ERReadingStateManager.getInstance(mContext).removeBookmark(uuid, pack.getMetadata().getCvo())) {
                                json = "{\"Success\":true}";
                            } else {
                                json = "{\"Success\":false}";
                            }
                        }
                    }
                    respond(json, url, webView);
                    break;
                case "state":
                    // The URL holds TOC, element, node and character index in that order, while
                    // setReadingState takes the character index before the node index.
                    if (commands.length > 6) {
                        String tocIndex = commands[4];
                        String elementIndex = commands[5];
                        String nodeIndex = commands[6];
                        String characterIndex = commands[7];
                        // Update location:
                        ERReadingStateManager.getInstance(mContext).setReadingState(tocIndex, characterIndex, nodeIndex, elementIndex, pack.getMetadata().getIsbn(), phid, pack.getMetadata().getCvo());
                        json = "{\"Success\":true}";
                    } else {
                        json = "{\"Success\":false}";
                    }
                    respond(json, url, webView);
                    break;
                case "bookmark":
                    // Ignore a repeated request for the same bookmark
                    if (mPreviousBookmarkURL != null && mPreviousBookmarkURL.equals(url)) {
                        return;
                    }

                    if (commands.length > 6) {
                        String tocIndex = commands[4];
                        String elementIndex = commands[5];
                        String nodeIndex = commands[6];
                        String characterIndex = commands[7];
                        // Extract the note:
                        int index = commands[8].indexOf("=");
                        String message = commands[8].substring(index + 1, commands[8].length());
                        // Update location:
                        String markingId = ERReadingStateManager.getInstance(mContext).addBookmark(tocIndex, characterIndex, nodeIndex, elementIndex, message, pack.getMetadata().getIsbn(), phid, pack.getMetadata().getCvo());
                        json = "{\"MarkingId\":\"" + markingId + "\"}";

                        // Set only when a bookmark was added, so a short URL that added nothing
                        // can be sent again.
                        mPreviousBookmarkURL = url;
                    }
                    respond(json, url, webView);
                    break;
                case "metadata":
                    json = pack.getMetadata().getMetaDataObject();
                    respond(json, url, webView);
                    break;
                case "note":
                case "settings":
                    // ignored
                    break;
                default:
                    // Any other action is a chapter request
                    json = pack.cmdChapter(action, cvo);
                    if (json != null) {
                        respond(json, url, webView);
                    }
                    // Send the Chapter content to html page
                    break;

            }
        } else if (commands[0].startsWith("player")) {
            Log.d(TAG, "PlayerUrl: " + url);
            // commands[2], the first segment after "//", such as "persist?order=1&isbn=2&data=x",
            // gives the action "persist"; the payload is cut from the full URL, so slashes inside
            // it do not matter.
            String action = commands[2].substring(0, commands[2].indexOf("?"));
            String payload = url.substring(url.indexOf("?") + 1);
            if (action.equals("error")) {
                ralmeLinApplication.fancyToast(mContext, mContext.getString(R.string.error_playing_audiobook));
            } else if (action.equals("persist")) {
                String[] params = payload.split("&");
                String data = "";
                String order = "";
                String isbn = "";
                // Parameters are matched by prefix and the last match wins; only data is
                // URL-decoded, and on a decoding failure the raw text is kept.
                for (String p : params) {
                    if (p.startsWith("data")) {
                        data = p.substring(p.indexOf("=") + 1);
                        try {
                            data = URLDecoder.decode(data, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            Log.d(TAG, "URL decoding audio book state `" + data + "` failed: " + e.getMessage());
                        }
                    }

                    if (p.startsWith("order")) {
                        order = p.substring(p.indexOf("=") + 1);
                    }

                    if (p.startsWith("isbn")) {
                        isbn = p.substring(p.indexOf("=") + 1);
                    }
                }

                Log.d(TAG, "AudioState persist: CVO: " + order + " ISBN: " + isbn + " Data: " + data);
                ERAudioStateManager audioStateManager = ERAudioStateManager.getInstance(mContext);
                audioStateManager.setAudiostate(order, isbn, phid, data, true);
            }
        }
    }


    // Method to send a reponse back to the Reader.Communication Class
    private void respond(String data, String originUrl, WebView webView) {
        // originUrl is quoted as a JavaScript string literal, but data is inserted as is, so it
        // must already be valid JSON or script.
        String cmd = "Reader.Communication.receiveData(" + JSONObject.quote(originUrl) + ", " + data + ")";


        // KitKat and later run the call through evaluateJavascript; older versions load a
        // javascript: URL, and only that path shows the bookmark toast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.evaluateJavascript(cmd, null);
        } else {
            webView.loadUrl("javascript:" + cmd);

            // Show a toast when a bookmark was set
            if (originUrl.contains("bookmark")) {
                ralmeLinApplication.toast("Bogmærke sat", Toast.LENGTH_SHORT);
            }
        }
        Log.d(TAG, "Callback: " + cmd);
    }
}
