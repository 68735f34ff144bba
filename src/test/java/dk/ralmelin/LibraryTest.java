/*
 * Robolectric tests that call the shared melnetix library directly: the JSON-RPC client
 * (notifications, batches, session calls, a failing batch), media parsing, zip unpacking and
 * stream reading, bitmap resizing, and the image caches. The JSON-RPC tests talk to a local
 * HttpServer that records the last request body and token in a shared array and answers every call
 * with "ok". Asynchronous results are stored through callbacks into one-element arrays, which the
 * test polls with AppStart.waitFor. Native graphics mode is used so bitmaps have real pixels and
 * sizes.
 */
package dk.ralmelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.sun.net.httpserver.HttpServer;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Notification;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Response;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import dk.melnetix.lib.infoobject.model.InfoGalleryMedia;
import dk.melnetix.lib.infoobject.model.cache.IGImageCache;
import dk.melnetix.lib.jsonrpc.JsonRpcClientCall;
import dk.melnetix.lib.jsonrpc.JsonRpcClientCallResultListener;
import dk.melnetix.lib.jsonrpc.JsonRpcClientCallTask;
import dk.melnetix.lib.jsonrpc.JsonRpcClientMultiCallTask;
import dk.melnetix.lib.jsonrpc.client.JSONRPCSession;
import dk.melnetix.lib.utils.FileManager;
import dk.melnetix.lib.utils.ImageUtils;
import dk.melnetix.lib.utils.cache.ImageCache;

/** The shared library's parts that the other tests do not reach, used directly. */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LibraryTest {

    /**
     * A cover URL used by the image cache tests.
     */
    private static final String COVER = "https://images.example/covers/9788711000038.png";

    /** Answers at got[0] the listener's outcome: a response, a response list or "failed: ...". */
    private static JsonRpcClientCallResultListener listener(Object[] got) {
        // Each callback writes into got[0], so a single batch, a single call or a failure can be
        // told apart by the type of what is stored there.
        return new JsonRpcClientCallResultListener() {
            public void callCompleted(JSONRPC2Response result) { got[0] = result; }
            public void callCompleted(List<JSONRPC2Response> result) { got[0] = result; }
            public void callFailed(String message) { got[0] = "failed: " + message; }
        };
    }

    /** A JSON-RPC server on a free port answering "ok"; it keeps the body and token it got last. */
    private static HttpServer server(String[] got) throws Exception {
        // Port 0 lets the system pick a free port; the test reads the real port back from
        // getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            got[0] = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            got[1] = ex.getRequestHeaders().getFirst("Melnetix-CMS-Authentication");
            // The reply's id is copied out of the request body with a regex, so the response
            // matches the call the client sent.
            String one = "{\"jsonrpc\":\"2.0\",\"id\":\"" + got[0].replaceAll("(?s).*\"id\":\"([^\"]*)\".*", "$1") + "\",\"result\":\"ok\"}";
            // A body that starts with "[" is a batch, so the answer is wrapped in an array and the
            // client gets one response per call.
            byte[] out = (got[0].startsWith("[") ? "[" + one + "]" : one).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json");
            // The exact byte length is sent, so the client can read the body to its end.
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
        return server;
    }

    /**
     * Builds a getLibraries call whose listener writes into got; the URL may be null when a
     * session supplies the endpoint.
     */
    private static JsonRpcClientCall call(URL url, Object[] got, Object... params) {
        JsonRpcClientCall call = new JsonRpcClientCall();
        call.setUrl(url);
        call.setMethod("getLibraries");
        call.setParams(params);
        call.setResultListener(listener(got));
        return call;
    }

    @Test
    public void jsonRpcSendsNotificationsBatchesOfOneAndCallsOnASession() throws Exception {
        String[] got = new String[2];
        HttpServer server = server(got);
        URL url = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/");
        try {
            new JSONRPCSession(url).send(new JSONRPC2Notification("ping"));
            // A notification carries no id and gets no listener, so the test checks only that the
            // server received the method name.
            assertTrue(String.valueOf(got[0]), String.valueOf(got[0]).contains("\"ping\""));

            Object[] answer = new Object[1];
            JsonRpcClientCall one = call(url, answer, new JSONObject().put("a", 1));
            one.setAuthenticationToken("token");
            new JsonRpcClientMultiCallTask().executeManaged(one);
            AppStart.waitFor("the batch's answer", 20, () -> answer[0] != null);
            // A batch of one call still answers with a list, here of size 1.
            assertEquals(1, ((List<?>) answer[0]).size());
            assertTrue(got[0], got[0].contains("\"params\":[{\"a\":1}]"));
            // The token set on the call must reach the server in the authentication header.
            assertEquals("token", got[1]);

            JsonRpcClientCall onSession = call(null, answer, "x");
            onSession.setJsonrpcSession(new JSONRPCSession(url));
            // The answer is cleared first, so the wait below only ends on this call's own answer.
            answer[0] = null;
            new JsonRpcClientCallTask().executeManaged(onSession);
            AppStart.waitFor("the call's answer", 20, () -> answer[0] != null);
            assertEquals("ok", ((JSONRPC2Response) answer[0]).getResult());
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void batchTheServerCannotReadEndsInCallFailed() throws Exception {
        Object[] answer = new Object[1];
        URL api = new URL("https://api.example/v5/rpc.php");
        // Both calls go to an endpoint that will not return a readable batch and share one answer
        // slot, so whichever writes first must be a failure message.
        new JsonRpcClientMultiCallTask().executeManaged(call(api, answer), call(api, answer));
        AppStart.waitFor("the batch's answer", 20, () -> answer[0] != null);
        assertTrue(String.valueOf(answer[0]), String.valueOf(answer[0]).startsWith("failed: "));
    }

    @Test
    public void mediaKeepsItsRegionsApartFromItsThumbnails() throws Exception {
        // One media-file object, reused as both the original and the single thumbnail; org.json
        // accepts the single quotes.
        String file = "{'type':'image','url':'u','mimeType':'image/png','state':'done','stateMessage':'','conversionProgress':100,"
                + "'videoStreamEncoding':'','audioStreamEncoding':'','videoContainerFormat':'','frameRate':0,'bitRate':0,"
                + "'height':1,'width':1,'imageFormat':'png','vimeoUrl':'','youtubeUrl':'','platforms':[]}";
        InfoGalleryMedia media = InfoGalleryMedia.fromJsonObject(new JSONObject("{'id':{'id':'m','customerId':'c'},'name':{},"
                + "'originalMediaFile':" + file + ",'hidden':false,'source':{},'description':{},'inThePicture':{},'year':'2014',"
                + "'type':'image','thumbnailMediaFiles':[" + file + "],'ownerId':{'id':'o','customerId':'c'},'regions':[{}],"
                + "'alternateEncodingMediaFiles':[],'permissions':{},'tags':[]}"));
        // One thumbnail and one region are given, so a count of 2 in either list would mean
        // regions and thumbnails were mixed.
        assertEquals(1, media.getThumbnailMediaFiles().size());
        assertEquals(1, media.getRegions().size());
    }

    @Test
    public void filesUnpackWithoutATrailingSlashAndTextKeepsItsLetters() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        File zip = new File(dir, "a.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("a.txt"));
            out.write('a');
        }
        // The output path is passed without a trailing slash, and the entry must still land inside
        // the out folder.
        FileManager.unpackZip(zip.getPath(), new File(dir, "out").getPath());
        assertTrue(new File(dir, "out/a.txt").isFile());

        // Each "ø" takes two bytes in UTF-8, so the 601-character text is 1201 bytes, and reading
        // it back must keep every letter whole.
        String text = "x" + "ø".repeat(600);
        assertEquals(text, FileManager.readStream(new BufferedInputStream(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)))));
    }

    @Test
    public void boundingBoxResizeFitsInsideTheBox() {
        // A 400×200 bitmap scaled to fit a 100×100 box keeps its 2:1 ratio: the scale is 100/400 =
        // 0.25, giving 100×50.
        Bitmap resized = ImageUtils.resize(Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888), 100, 100, ImageUtils.MODE_BOUNDING_BOX);
        assertEquals(100, resized.getWidth());
        assertEquals(50, resized.getHeight());
    }

    @Test
    public void imageCacheHandsOverEffectsAndDiskCopies() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Bitmap red = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        Bitmap[] got = new Bitmap[1];
        // The first load fetches the cover; the wait lets it reach the callback before the second
        // load.
        IGImageCache.getInstance().loadImage(new URL(COVER), b -> got[0] = b, red, 10, 10, context);
        AppStart.waitFor("the cover", 20, () -> got[0] != null);
        got[0] = null;
        // The second load is read without any wait, so its callback must run during the call, and
        // the pixel is expected to be red like the bitmap passed in.
        IGImageCache.getInstance().loadImage(new URL(COVER), b -> got[0] = b, red, 10, 10, context);
        assertEquals(Color.RED, got[0].getPixel(0, 0));

        // The cache's disk database is opened read-only and polled until its images table has a
        // row.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("images").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        AppStart.waitFor("the disk copy", 20, () -> DatabaseUtils.queryNumEntries(db, "images") > 0);
        db.close();
        got[0] = null;
        // A new cache instance is used, not the shared one, with no bitmap passed in, and its
        // result is asserted at once, after the disk copy above was written.
        new IGImageCache().loadImage(new URL(COVER), b -> got[0] = b, null, 10, 10, false, context);
        assertNotNull(got[0]);
    }

    @Test
    public void imageCacheWithoutAResizeUrlLoadsTheImageItself() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // commit() writes the preference before the load below reads it, replacing the base URL
        // with a value that is not a URL.
        context.getSharedPreferences(context.getString(R.string.configuration_preferences), Context.MODE_PRIVATE).edit()
                .putString(context.getString(R.string.prefs_images_web_service_base_url), "no-url").commit();
        Bitmap[] got = new Bitmap[1];
        ImageCache.getInstance().loadImage(new URL(COVER), b -> got[0] = b, null, 10, 10, context);
        AppStart.waitFor("the cover", 20, () -> got[0] != null);
    }
}
