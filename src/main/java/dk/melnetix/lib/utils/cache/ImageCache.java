/*
 * Loads remote images through an SQLite-backed cache, optionally overlays an effects bitmap, and
 * hands the result to a listener or an ImageView. Each public loadImage converts dp sizes to px,
 * wraps the URL in ResizedImageURL, and reaches loadImageImpl, which decodes a cached PNG blob
 * keyed by the URL's external form or starts an HttpImageFetcher. The fetcher downloads and
 * decodes the image, stores the undecorated bitmap through addToCache, then applies effects and
 * notifies the listener. The one instance comes from getInstance; building it opens the database
 * and deletes rows older than defaultEntryLifeTime, the only place entry age is checked.
 */
package dk.melnetix.lib.utils.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.widget.ImageView;

import dk.melnetix.lib.utils.AppApplication;
import dk.melnetix.lib.utils.DateUtils;
import dk.melnetix.lib.utils.ImageUrlUtils;
import dk.melnetix.lib.utils.ImageUtils;
import dk.melnetix.lib.utils.UIUtils;
import dk.melnetix.lib.utils.VersionUtils;
import dk.melnetix.lib.utils.processing.ManagedAsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class ImageCache {

    private static final String TAG = ImageCache.class.getName();

    private static ImageCache instance;
    private DisplayMetrics displayMetrics = new DisplayMetrics();
    private ImageCacheSQLiteOpenHelper dbHelper;

    // Make sure images are only reused if they're younger than this (currently 6 hours)
    private int defaultEntryLifeTime = 60 * 60 * 6;
    private static String databaseName = "images";
    /**
     * Raising this number makes onUpgrade drop and recreate the table, emptying the cache.
     */
    private static int databaseVersion = 26;


    /**
     * Represents a resource that has been augmented with parameters to return a resized image
     */
    private class ResizedImageURL {

        /**
         * The URL that is requested and used as the cache key; if ImageUrlUtils throws
         * MalformedURLException it is the original URL, so a failed rewrite still loads, just
         * under the original address.
         */
        private URL resizedUrl;

        /**
         * Always requests the "crop" mode; the other constructors let the caller choose it and, in
         * the last one, a frame.
         */
        public ResizedImageURL(URL originalUrl, int width, int height, Context appContext) {
            Log.d(TAG, "Getting cropped image URL");
            try {
                resizedUrl = ImageUrlUtils.getResizedImageUrl(originalUrl, width, height, "crop", appContext);
            } catch (MalformedURLException e) {
                Log.e(TAG, e.getMessage());
                resizedUrl = originalUrl;
            }
        }

        public ResizedImageURL(URL originalUrl, int width, int height, String cropStatus, Context appContext) {
            try {
                resizedUrl = ImageUrlUtils.getResizedImageUrl(originalUrl, width, height, cropStatus, appContext);
            } catch (MalformedURLException e) {
                Log.e(TAG, e.getMessage());
                resizedUrl = originalUrl;
            }
        }

        public ResizedImageURL(URL originalUrl, int width, int height, String cropStatus, String frame, Context appContext) {
            try {
                resizedUrl = ImageUrlUtils.getResizedImageUrl(originalUrl, width, height, cropStatus, frame, appContext);
            } catch (MalformedURLException e) {
                Log.e(TAG, e.getMessage());
                resizedUrl = originalUrl;
            }
        }

        /**
         * This string is the row key in the images table, so two requests share an entry only if
         * it matches exactly.
         */
        public String toExternalForm() {
            return resizedUrl.toExternalForm();
        }

        @Override
        public String toString() {
            return resizedUrl.toString();
        }

        public URLConnection openConnection() throws IOException{
            return resizedUrl.openConnection();
        }

    }

    /**
     * Fetches one image on a cache miss; the fields keep what onPostExecute needs, and url is
     * filled from the execute argument so the result is stored under the same key it was looked up
     * by.
     */
    private class HttpImageFetcher extends ManagedAsyncTask<ResizedImageURL, Integer, Bitmap> {

        ImageCacheListener listener;
        Bitmap effects;
        int width, height;
        ResizedImageURL url;


        private HttpImageFetcher(ImageCacheListener listener, Bitmap effects, int width, int height) {
            this.listener = listener;
            this.effects = effects;
            this.width = width;
            this.height = height;
        }

        @Override
        protected Bitmap doInBackground(ResizedImageURL... params) {

            // Get the image from the server
            Bitmap remoteImage = null;
            // With no argument url stays null, nothing is fetched, and null is returned, which
            // onPostExecute passes on to the listener.
            if (params.length > 0)
                url = params[0];

            if (url != null) {
                Log.d(TAG, "Retrieving " + url.toExternalForm() + " from the network");

                HttpURLConnection connection = null;
                try {

                    connection = (HttpURLConnection) url.openConnection();

                    // The version parts read "0.0.0" and "No nick" unless VersionUtils was set
                    // beforehand.
                    connection.setRequestProperty("User-Agent", "Android image cache/" + VersionUtils.getVersion() + "(" + VersionUtils.getVersionNickName() + ")");

                    // Skips the HTTP-level cache, so every miss goes to the server; reuse is
                    // handled by the SQLite table.
                    connection.setUseCaches(false);
                    connection.connect();

                    // A cancel requested by this point skips reading the body and returns null.
                    if (isCancelled()) {
                        return null;
                    }

                    InputStream content = connection.getInputStream();

                    if (content != null) {
                        // Returns null for data that is not an image; that null is treated like a
                        // network failure and nothing is cached.
                        remoteImage = BitmapFactory.decodeStream(content);
                        if (remoteImage != null) {
                            Log.d(TAG, "Downloading image takes up " + (remoteImage.getRowBytes() * remoteImage.getHeight()) + " bytes of memory");
                            Log.d(TAG, "Downloaded image with width=" + remoteImage.getWidth() + " px, height=" + remoteImage.getHeight() + " px from " + url.toExternalForm());
                        } else {
                            Log.w(TAG, "Failed to download image from " + url.toExternalForm() + ". Unable to parse data as image.");
                            // TODO: cache this fact and dont reloadImage it over and over again
                        }
                        content.close();
                    }

                } catch (IOException e) {
                    // An I/O failure leaves remoteImage null, or holding the image if only closing
                    // the stream failed, and the listener is still called afterwards.
                    e.printStackTrace();
                } finally {
                    // Runs on success and failure alike, so the connection is released either way.
                    if (connection != null) {
                        connection.disconnect();
                    }
                }

            }

            return remoteImage;
        }

        @Override
        protected void onPostExecute(Bitmap newImage) {

            super.onPostExecute(newImage);

            // Add it to the DB
            if (newImage != null) {
                // Caches the download before effects are applied, so a later hit must apply them
                // again and different overlays can share one entry.
                addToCache(url, newImage);
            }

            // A null result also reaches the listener, since applyEffects passes null through;
            // listeners must accept null.
            if (effects == null) {
                listener.imageLoaded(newImage);
            } else {
                listener.imageLoaded(applyEffects(newImage, effects, width, height));
            }
        }
    }

    /**
     * Creates the instance on first call; that construction does database work on the calling
     * thread and needs AppApplication's context to be available.
     */
    public static ImageCache getInstance() {
        if (instance == null) {
            instance = new ImageCache();
        }
        return instance;
    }

    private ImageCache() {

        // Which display are we running on?
        WindowManager wm = (WindowManager) AppApplication.getAppContext().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;
        Log.d(TAG, "Detected display size of " + width + "x" + height);

        // Open or create the image caching database
        dbHelper = new ImageCacheSQLiteOpenHelper(AppApplication.getAppContext(), databaseName, null, databaseVersion);

        // Remove old images from the db
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            // Rows stamped earlier than now minus the lifetime go; e.g. at time 100000 with the
            // 21600-second lifetime, rows with updated below 78400 are deleted.
            int timeout = DateUtils.getCurrentUnixTime() - defaultEntryLifeTime;
            int deleted = db.delete("images", "updated<" + timeout, new String[] {  });
            db.setTransactionSuccessful();
            Log.d(TAG, "Pruned " + deleted + " images from cache during startup");
        } catch (SQLiteDiskIOException e) {
        } finally {
            // An SQLiteDiskIOException skips setTransactionSuccessful, so endTransaction rolls the
            // delete back; errors here are swallowed so construction still completes.
            try {
                db.endTransaction();
            } catch (SQLiteDiskIOException e) {
            }
        }

        // Get the number of cache entries
        SQLiteDatabase readableDb = dbHelper.getReadableDatabase();
        try {
            // The count is only logged.
            Cursor result = readableDb.rawQuery("SELECT COUNT(url) AS count FROM images", new String[] {  });
            if (result.moveToFirst()) {
                int count = result.getInt(result.getColumnIndex("count"));
                Log.d(TAG, "Cache size is " + count + " entries");
            }
        } catch (SQLiteDiskIOException e) {
        }
    }

    private class ImageCacheSQLiteOpenHelper extends SQLiteOpenHelper {

        public ImageCacheSQLiteOpenHelper(Context context, String databaseName, SQLiteDatabase.CursorFactory cursorFactory, int version) {
            super(context, databaseName, cursorFactory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.d(TAG, "Creating image cache database");
            try {
                // url is the primary key, so the table holds at most one row per key; updated
                // holds the stamp used for expiry and data the PNG bytes.
                db.execSQL("CREATE TABLE IF NOT EXISTS images (url TEXT PRIMARY KEY,updated INT(64),data BLOB)");
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.d(TAG, "Cleaning image cache database due to database upgrade");
            try {
                // Cached images are discarded on upgrade rather than migrated.
                db.execSQL("DROP TABLE IF EXISTS images");
            } catch (SQLException e) {
                e.printStackTrace();
            }
            this.onCreate(db);
        }
    }

    public void loadImage(URL url, ImageCacheListener listener, Bitmap effects, int width, int height, Context appContext) {
        // Sizes arrive in dp and are converted with the application context's density, e.g. 100 dp
        // at density 2.0 becomes 200 px; appContext is only passed on to the URL rewrite.
        width = UIUtils.dipToPx(width);
        height = UIUtils.dipToPx(height);
        ResizedImageURL resizedUrl = new ResizedImageURL(url, width, height, appContext);
        loadImageImpl(resizedUrl, listener, effects, width, height);
    }

    private void loadImageImpl(ResizedImageURL resizedUrl, ImageCacheListener listener, Bitmap effects, int width, int height) {
        // A hit calls the listener directly before this method returns; a miss hands the work to
        // an HttpImageFetcher, which calls the listener when it finishes.
        Bitmap cachedImage = loadImageFromCache(resizedUrl);
        if (cachedImage != null) {
            listener.imageLoaded(applyEffects(cachedImage, effects, width, height));
        } else {
            new HttpImageFetcher(listener, effects, width, height).executeManaged(resizedUrl);
        }
    }

    private Bitmap loadImageFromCache(ResizedImageURL url) {

        Bitmap image = null;

        Log.d(TAG, "Loading bitmap from cache for URL " + url.toExternalForm());

        SQLiteDatabase db = dbHelper.getReadableDatabase();

        try {
            // Find it
            Cursor results = db.query(
                    "images",
                    new String[] { "data" },
                    "url=?",
                    new String[] { url.toExternalForm() },
                    null,
                    null,
                    null);

            // An entry is used whatever its age; if its blob fails to decode, image stays null and
            // the caller falls back to the network, whose result then replaces the row.
            if (results.moveToFirst()) {
                byte[] image_data = results.getBlob(results.getColumnIndex("data"));
                results.close();

                Log.d(TAG, "Cache hit: found " + image_data.length + " bytes of data in cache for URL " + url.toExternalForm());
                image = BitmapFactory.decodeByteArray(image_data, 0, image_data.length);

            } else {
                Log.d(TAG, "Cache miss: No image cache entry for " + url.toExternalForm());
                results.close();
            }

        } catch (SQLiteDiskIOException e) { }

        // Null means a miss, an undecodable blob or a disk I/O error; other SQLite exceptions
        // propagate to the caller.
        return image;
    }

    /**
     * Draws effects over original at original's final size; if either bitmap is null, original is
     * returned unchanged.
     */
    private Bitmap applyEffects(Bitmap original, Bitmap effects, int width, int height) {

        if (original == null) {
            Log.w(TAG, "Not applying effects. Original image is null");
            return original;
        }
        if (effects == null) {
            Log.w(TAG, "Not applying effects, Effects image is null");
            return original;
        }

        // If we have an given image size and the given image is of a different size
        Bitmap resizedOriginal = original;
        Log.d(TAG, "Source image has size " + resizedOriginal.getWidth() + "x" + resizedOriginal.getHeight() + " target size is "
                + width + "x" + height);
        // Sizes of -1 keep the original's size; otherwise it is scaled to cover the box and
        // centre-cropped, e.g. 400x300 into 200x200 scales by max(0.5, 0.667) to about 267x200,
        // then keeps 200 columns starting 33 px in.
        if (width != -1 && height != -1 && (resizedOriginal.getWidth() != width || resizedOriginal.getHeight() != height)) {
            Log.d(TAG, "Resizing source image to fit target rect");
            resizedOriginal = ImageUtils.resize(resizedOriginal, width, height, ImageUtils.MODE_CROP);
        }

        Matrix matrix = new Matrix();

        // Each axis is scaled on its own, so the overlay is stretched to the base's exact size
        // without keeping its aspect ratio; e.g. a 100x50 overlay on a 200x200 base uses 2.0 and
        // 4.0.
        float scaleX = resizedOriginal.getWidth() / (float)effects.getWidth();
        float scaleY = resizedOriginal.getHeight() / (float)effects.getHeight();

        matrix.postScale(scaleX, scaleY);

        Log.d(TAG, "Original image has size " + resizedOriginal.getWidth() + "x" + resizedOriginal.getHeight());
        Log.d(TAG, "Scaling image by " + scaleX + " / " + scaleY);

        Bitmap resizedEffect = Bitmap.createBitmap(effects, 0, 0, effects.getWidth(), effects.getHeight(), matrix, true);
        Log.d(TAG, "Created scaled effects bitmap of size " + resizedEffect.getWidth() + "x" + resizedEffect.getHeight());

        // The base is drawn first and the overlay second onto a new ARGB_8888 bitmap, so the
        // overlay's transparent areas let the base show through.
        Bitmap newImage = Bitmap.createBitmap(resizedOriginal.getWidth(), resizedOriginal.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas newCanvas = new Canvas(newImage);
        Log.d(TAG, "Created output bitmap of size " + newImage.getWidth() + "x" + newImage.getHeight());

        newCanvas.drawBitmap(resizedOriginal, 0f, 0f, null);
        newCanvas.drawBitmap(resizedEffect, 0f, 0f, null);

        return newImage;
    }

    public void loadImage(URL url, ImageCacheListener listener, Bitmap effects, int width, int height, String cropStatus, Context appContext) {
        width = UIUtils.dipToPx(width);
        height = UIUtils.dipToPx(height);
        ResizedImageURL resizedUrl = new ResizedImageURL(url, width, height, cropStatus, appContext);
        loadImageImpl(resizedUrl, listener, effects, width, height);
    }

    /**
     * Composes a bitmap already in memory and shows it at once; neither the cache nor the network
     * is used.
     */
    public void loadImage(Bitmap original, ImageView imageView, Bitmap effects, int width, int height) {
        height = UIUtils.dipToPx(height);
        width = UIUtils.dipToPx(width);

        imageView.setImageBitmap(applyEffects(original, effects, width, height));
        imageView.invalidate();
    }

    public void loadImage(URL url, final ImageView imageView, Bitmap effects, int desiredWidth, int desiredHeight, Context appContext) {
        int height = UIUtils.dipToPx(desiredHeight);
        // desiredWidth is converted as dp, just like desiredHeight.
        int width = UIUtils.dipToPx(desiredWidth);

        ResizedImageURL resizedUrl = new ResizedImageURL(url, width, height, appContext);
        loadImageToImageViewImpl(resizedUrl, imageView, effects);
    }

    private void loadImageToImageViewImpl(ResizedImageURL resizedUrl, final ImageView imageView, Bitmap effects) {
        Log.d(TAG, "Downloading resized image from " + resizedUrl.toString());
        // The -1 sizes passed below make applyEffects keep the downloaded image's size and stretch
        // the overlay to fit it.
        loadImageImpl(resizedUrl, new ImageCacheListener() {
            @Override
            public void imageLoaded(Bitmap image) {
                // A null result leaves whatever the view was already showing.
                if (image != null) {
                    imageView.setImageBitmap(image);
                    imageView.invalidate();
                }
            }
        }, effects, -1, -1);
    }

    public void loadImage(URL url, final ImageView imageView, Bitmap effects, int desiredWidth, int desiredHeight,
                          String cropStatus, Context appContext) {
        int height = UIUtils.dipToPx(desiredHeight);
        int width = UIUtils.dipToPx(desiredWidth);

        // cropStatus goes to ImageUrlUtils in place of the fixed "crop", so each mode gets its own
        // URL and cache entry only if the rewritten URL differs.
        ResizedImageURL resizedUrl = new ResizedImageURL(url, width, height, cropStatus, appContext);
        loadImageToImageViewImpl(resizedUrl, imageView, effects);
    }

    public void loadImage(URL url, final ImageView imageView, Bitmap effects, int desiredWidth, int desiredHeight,
                          String cropStatus, String frame, Context appContext) {
        int height = UIUtils.dipToPx(desiredHeight);
        int width = UIUtils.dipToPx(desiredWidth);

        ResizedImageURL resizedUrl = new ResizedImageURL(url, width, height, cropStatus, frame, appContext);
        loadImageToImageViewImpl(resizedUrl, imageView, effects);
    }

    /**
     * Stores the bitmap re-encoded as PNG under the URL's external form, stamped with DateUtils'
     * current time for the startup expiry.
     */
    private void addToCache(ResizedImageURL url, Bitmap image) {

        Log.d(TAG, "Writing bitmap to cache for URL " + url.toExternalForm());

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();

        try {
            // Delete old versions
            int deleted = db.delete("images", "url=?", new String[] { url.toExternalForm() });
            Log.d(TAG, "Deleted " + deleted + " previously stored images for URL " + url.toExternalForm());

            // Insert new version
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument has no effect.
            image.compress(Bitmap.CompressFormat.PNG, 100 /* irrelevant */, stream);
            byte[] data = stream.toByteArray();

            ContentValues values = new ContentValues();
            values.put("url", url.toExternalForm());
            values.put("updated", DateUtils.getCurrentUnixTime());
            values.put("data", data);

            db.insert("images", null, values);

            // Delete and insert commit together; an SQLiteDiskIOException skips this call, so
            // endTransaction rolls both back and the previous row survives.
            db.setTransactionSuccessful();

        } catch (SQLiteDiskIOException e) {
            Log.e(TAG, "I/O error while updating the image cache SQLite db");
        } finally {
            try {
                // An SQLiteException from ending the transaction is swallowed, so onPostExecute
                // still goes on to call the listener.
                db.endTransaction();
            } catch (SQLiteException e) { }
        }

    }

}
