/*
 * Loads bitmaps for resized image URLs through three tiers: an in-memory LruCache keyed by the URL
 * string, an SQLite table of JPEG blobs, and an HTTP download on a background task. Each public
 * loadImage variant converts its size (dp to pixels, except the InPixels variants), builds a
 * ResizedImageURL and passes it to a loadImageImpl variant, which checks memory, then disk, then
 * starts an HttpImageFetcher. A successful download goes into the memory cache and to
 * CompressBitmapTask, which writes it to the database on a thread pool. Results reach callers
 * through IGImageCacheListener, after applyEffects crops the image and overlays an effect bitmap
 * when one is given. The constructor opens the database and prunes rows older than the entry
 * lifetime.
 */
package dk.melnetix.lib.infoobject.model.cache;

import android.annotation.TargetApi;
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
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import dk.melnetix.lib.jsonrpc.processing.ManagedAsyncTask;
import dk.melnetix.lib.utils.AppApplication;
import dk.melnetix.lib.utils.DateUtils;
import dk.melnetix.lib.utils.ImageUrlUtils;
import dk.melnetix.lib.utils.ImageUtils;
import dk.melnetix.lib.utils.UIUtils;
import dk.melnetix.lib.utils.VersionUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class IGImageCache {
    private static final String TAG = IGImageCache.class.getName();
    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static IGImageCache instance;
    private ImageCacheSQLiteOpenHelper dbHelper;
    private static String databaseName = "images";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade, which drops and recreates the
     * images table and so discards every cached image.
     */
    private static int databaseVersion = 26;
    /**
     * 6 * 60 * 60 = 21600; it is subtracted from DateUtils.getCurrentUnixTime(), so it must be in
     * that clock's unit, which makes it six hours if that clock counts seconds.
     */
    private int defaultEntryLifeTime = 6 * 60 * 60;
    /**
     * Keyed by ResizedImageURL.toString(); it only ever receives plain downloaded or decoded
     * images, never ones with effects drawn on.
     */
    private final LruCache<String, Bitmap> mCache;

    public static IGImageCache getInstance() {
        if (instance == null) {
            instance = new IGImageCache();
        }
        return instance;
    }

    /**
     * Does its database work on the calling thread: opening, pruning and counting all happen
     * before the constructor returns.
     */
    public IGImageCache() {
        // Get max available VM memory, exceeding this amount will throw an
        // OutOfMemory exception. Stored in kilobytes as LruCache takes an
        // int in its constructor.
        final int maxMemory = (int) Runtime.getRuntime().maxMemory() / 1024;

        // Use half of the available memory for this memory cache.
        final int cacheSize = maxMemory / 2;

        mCache = new LruCache<String, Bitmap>(cacheSize) {

            // Must use the same unit as cacheSize, kilobytes. A 1000x500 ARGB_8888 bitmap is
            // 2000000 bytes and counts as 1953; a bitmap under 1 KB counts as 0.
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // The cache size will be measured in kilobytes rather than
                // number of items.
                return bitmap.getByteCount() / 1024;
            }
        };

        // Initialize database
        dbHelper = new ImageCacheSQLiteOpenHelper(AppApplication.getAppContext(), databaseName, null, databaseVersion);

        // Prune cache at startup
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // A disk I/O error during the delete is swallowed and the transaction is never marked
        // successful, so the delete is rolled back and construction continues.
        db.beginTransaction();
        try {
            // The cutoff is a number concatenated into the clause, so no arguments are bound.
            // Example: with the current time 100000, rows whose updated value is below 78400 are
            // removed.
            int nRows = db.delete("images", "updated<" + (DateUtils.getCurrentUnixTime() - defaultEntryLifeTime), new String[]{});
            db.setTransactionSuccessful();
            Log.d(TAG, "Pruned " + nRows + " images from cache during startup");
        } catch (SQLiteDiskIOException e) {
        } finally {
            try {
                // endTransaction can itself fail on disk I/O; that is swallowed too, so the
                // instance is still built.
                db.endTransaction();
            } catch (SQLiteDiskIOException e) {
            }
        }

        // Print current cache size
        SQLiteDatabase readableDb = dbHelper.getReadableDatabase();
        // Only logged; the count plays no part in how much the disk cache may hold.
        Cursor c = readableDb.rawQuery("SELECT COUNT(url) AS count FROM images", new String[]{});

        try {
            if (c.moveToFirst()) {
                String msg = "Cache size is " + c.getInt(c.getColumnIndex("count")) + " entries";
                Log.d(TAG, msg);
            }
        } catch (SQLiteDiskIOException e) {
        } finally {
            c.close();
        }

    }

    /**
     * Returns original unchanged when either bitmap is null, so callers can pass a null effect.
     * Otherwise it may crop the source to the target, scales the effect to the source's dimensions
     * and draws it over the source on a new ARGB_8888 bitmap, so transparent parts of the effect
     * let the image show through.
     */
    private Bitmap applyEffects(Bitmap original, Bitmap effect, int width, int height) {
        if (original == null) {
            Log.w(TAG, "Not applying effects. Original image is null");
            return original;
        }
        if (effect == null) {
            Log.w(TAG, "Not applying effects, Effects image is null");
            return original;
        }

        Log.d(TAG, "Source image has size " + original.getWidth() + "x" + original.getHeight() + " target size is " + width + "x" + height);

        // A width or height of -1 skips resizing; loadImageToImageViewImpl always passes -1, so
        // images bound straight to an ImageView keep their size here.
        if (width != -1 && height != -1 && (original.getWidth() != width || original.getHeight() != height)) {
            Log.d(TAG, "Resizing source image to fit target rect");
            original = ImageUtils.resize(original, width, height, ImageUtils.MODE_CROP);
        }

        /* Scale effect bitmap to match target resolution */
        Matrix matrix = new Matrix();
        // The float cast keeps fractions. Example: a 600x400 image and a 300x300 effect give sx
        // 2.0 and sy 1.333, stretching the effect over the whole image without keeping its aspect
        // ratio.
        float sx = (float) original.getWidth() / effect.getWidth();
        float sy = (float) original.getHeight() / effect.getHeight();
        matrix.postScale(sx, sy);

        Log.d(TAG, "Original image has size " + original.getWidth() + "x" + original.getHeight());
        Log.d(TAG, "Scaling image by " + sx + " / " + sy);

        // The last argument enables filtering, which smooths the scaled effect.
        Bitmap scaledEffects = Bitmap.createBitmap(effect, 0, 0, effect.getWidth(), effect.getHeight(), matrix, true);
        Log.d(TAG, "Created scaled effects bitmap of size " + scaledEffects.getWidth() + "x" + scaledEffects.getHeight());

        Bitmap merged = Bitmap.createBitmap(original.getWidth(), original.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(merged);
        Log.d(TAG, "Created output bitmap of size " + merged.getWidth() + "x" + merged.getHeight());

        // The source is drawn first so the effect lies on top of it.
        canvas.drawBitmap(original, 0, 0, null);
        canvas.drawBitmap(scaledEffects, 0, 0, null);

        return merged;
    }

    /**
     * Opens the "images" database; the table is created on first open and rebuilt whenever
     * databaseVersion changes.
     */
    private class ImageCacheSQLiteOpenHelper extends SQLiteOpenHelper {

        public ImageCacheSQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase sqLiteDatabase) {
            Log.d(TAG, "Creating image cache database");
            // url is the primary key, so the table holds at most one row per URL; a SQL error here
            // is only printed and leaves no table.
            try {
                // Create the database
                sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS " + "images" +
                        " (url TEXT PRIMARY KEY," +
                        "updated INT(64)," +
                        "data BLOB)");


            } catch (SQLException e1) {
                e1.printStackTrace();
            }

        }

        /**
         * Ignores oldVersion and newVersion: any version change drops all cached data before
         * recreating the table.
         */
        @Override
        public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
            Log.d(TAG, "Cleaning image cache database due to database upgrade");
            try {
                sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + "images");
            } catch (SQLException e1) {
                e1.printStackTrace();
            }
            onCreate(sqLiteDatabase);
        }
    }

    /**
     * ignoreExisting becomes checkExist: when true and the disk cache already has the URL, the
     * listener receives null instead of an image.
     */
    public void loadImage(URL desc, IGImageCacheListener listener, Bitmap effects, int defaultWidth, int defaultHeight, boolean ignoreExisting, Context context) {
        // The pixel sizes are used both to build the resized URL and as the applyEffects target.
        defaultHeight = UIUtils.dipToPx(defaultHeight);
        defaultWidth = UIUtils.dipToPx(defaultWidth);

        loadImageImpl(new ResizedImageURL(desc, defaultWidth, defaultHeight, context), listener, effects, defaultWidth, defaultHeight, ignoreExisting);
    }

    /**
     * @param desc
     * @param listener
     * @param width    width i dp
     * @param height   height i dp
     * @param context
     */
    public void loadImage(URL desc, IGImageCacheListener listener, Bitmap effects, int width, int height, Context context) {
        height = UIUtils.dipToPx(height);
        width = UIUtils.dipToPx(width);

        loadImageImpl(new ResizedImageURL(desc, width, height, context), listener, effects, width, height);
    }

    /*
    ** @param desc
    * @param listener
    * @param effects
    * @param width in dp
    * @param height in dp
     */
    public void loadImage(URL desc, IGImageCacheListener listener, Bitmap effects, int width, int height, String mode, Context context) {
        // mode is handed to ImageUrlUtils in place of the "crop" that the other URL variants use.
        height = UIUtils.dipToPx(height);
        width = UIUtils.dipToPx(width);

        ResizedImageURL url = new ResizedImageURL(desc, width, height, mode, context);
        loadImageImpl(url, listener, effects, width, height);
    }

    /*
    * @param desc
    * @param listener
    * @param effects
    * @param width in pixels
    * @param height in pixels
     */
    public void loadImageInPixels(URL desc, IGImageCacheListener listener, Bitmap effects, int width, int height, Context context) {

        // Sizes are already pixels, so no dp conversion is applied.
        ResizedImageURL url = new ResizedImageURL(desc, width, height, context);
        loadImageImpl(url, listener, effects, width, height);
    }

    private Bitmap loadFromMemCache(String url) {
        return mCache.get(url);
    }

    /**
     * The first bitmap stored under a key is kept; a later one for the same URL is dropped, though
     * put would otherwise replace it and refresh its recency.
     */
    private void writeToMemCache(String url, Bitmap image) {
        if (loadFromMemCache(url) == null) {
            mCache.put(url, image);
        }
    }

    private void loadImageImpl(ResizedImageURL desc, IGImageCacheListener listener, Bitmap effects, int width, int height) {
        // Memory, disk and network results all go through applyEffects, as the caches hold the
        // plain image. The key is toString(), which for java.net.URL equals the toExternalForm()
        // used as the database key.
        Bitmap image = loadFromMemCache(desc.toString());
        if (image != null) {
            listener.imageLoaded(applyEffects(image, effects, width, height));
        } else {
            // The disk lookup runs on the calling thread, and on a hit it also fills the memory
            // cache.
            Bitmap fromCache = loadImageFromCache(desc);
            if (fromCache != null) {
                listener.imageLoaded(applyEffects(fromCache, effects, width, height));
            } else {
                // Each miss starts its own fetcher, so two requests for the same URL made before
                // either finishes both download it.
                HttpImageFetcher fetcher = new HttpImageFetcher(listener, effects, width, height);
                fetcher.execute(desc);
            }
        }
    }


    /**
     * Same memory, disk, network order as loadImageImpl; the ImageView is reached only through the
     * listener.
     */
    private void loadImageImplForView(ResizedImageURL desc, IGImageCacheListener listener, Bitmap effects, int width, int height, ImageView imageView) {
        Bitmap image = loadFromMemCache(desc.toString());
        if (image != null) {
            Log.d(TAG, "Hit mem cache!");
            listener.imageLoaded(applyEffects(image, effects, width, height));
        } else {
            Bitmap fromCache = loadImageFromCache(desc);
            if (fromCache != null) {
                listener.imageLoaded(applyEffects(fromCache, effects, width, height));
            } else {
                HttpImageFetcher fetcher = new HttpImageFetcher(listener, effects, width, height);
                fetcher.execute(desc);
            }
        }
    }

    /**
     * With checkExist set, an existing disk entry makes the listener receive null and nothing is
     * decoded; without it, the disk entry is decoded and handed over. The network is used only
     * when neither the memory nor the disk cache has the URL.
     */
    private void loadImageImpl(ResizedImageURL desc, IGImageCacheListener listener, Bitmap effects, int width, int height, boolean checkExist) {
        Bitmap image = loadFromMemCache(desc.toString());
        if (image != null) {
            listener.imageLoaded(applyEffects(image, effects, width, height));
        } else {
            // Only tests whether a row exists; on a hit without checkExist, the next step decodes
            // through the one-argument overload, which queries the row a second time and fills the
            // memory cache.
            boolean exist = loadImageFromCache(desc, checkExist);
            if (exist) {
                listener.imageLoaded(checkExist ? null : applyEffects(loadImageFromCache(desc), effects, width, height));
            } else {
                HttpImageFetcher fetcher = new HttpImageFetcher(listener, effects, width, height);
                fetcher.execute(desc);
            }
        }
    }

    /**
     * Bypasses every cache: it resizes and applies effects to the given bitmap synchronously and
     * sets it on the view, so it must be called where the view may be touched.
     */
    public void loadImage(Bitmap source, ImageView imageView, Bitmap effects, int width, int height) {
        height = UIUtils.dipToPx(height);
        width = UIUtils.dipToPx(width);
        Bitmap result = applyEffects(source, effects, width, height);
        imageView.setImageBitmap(result);
        imageView.invalidate();
    }

    /**
     * The listener ignores null, so a failed load or a null result leaves the view's previous
     * image in place.
     */
    private void loadImageToImageViewImpl(ResizedImageURL desc, final ImageView imageView, Bitmap effects) {
        loadImageImplForView(desc, new IGImageCacheListener() {
            @Override
            public void imageLoaded(Bitmap image) {
                if (image != null) {
                    imageView.setImageBitmap(image);
                    imageView.invalidate();
                }
            }
        }, effects, -1, -1, imageView);

    }

    /**
     * Converts dp to pixels and uses crop mode; the view gets the image at the size the resized
     * URL returns.
     */
    public void loadImage(URL desc, final ImageView imageView, Bitmap effects, int width, int height, Context context) {
        height = UIUtils.dipToPx(height);
        width = UIUtils.dipToPx(width);

        ResizedImageURL url = new ResizedImageURL(desc, width, height, context);
        loadImageToImageViewImpl(url, imageView, effects);
    }


    /**
     * Same as the dp variant but the sizes are already pixels.
     */
    public void loadImageInPixels(URL desc, final ImageView imageView, Bitmap effects, int width, int height, Context context) {
        ResizedImageURL url = new ResizedImageURL(desc, width, height, context);
        loadImageToImageViewImpl(url, imageView, effects);
    }


    public void loadImage(URL desc, final ImageView imageView, Bitmap effects, int width, int height, String mode, Context context) {
        height = UIUtils.dipToPx(height);
        width = UIUtils.dipToPx(width);

        ResizedImageURL url = new ResizedImageURL(desc, width, height, mode, context);
        loadImageToImageViewImpl(url, imageView, effects);
    }

    /**
     * useOriginal is passed unchanged to ImageUrlUtils along with mode.
     */
    public void loadImage(URL desc, final ImageView imageView, Bitmap effects, int width, int height, String mode, String useOriginal, Context context) {
        height = UIUtils.dipToPx(height);
        width = UIUtils.dipToPx(width);

        ResizedImageURL url = new ResizedImageURL(desc, width, height, mode, useOriginal, context);
        loadImageToImageViewImpl(url, imageView, effects);
    }

    /**
     * Returns null on a miss or a disk I/O error. On a hit it decodes the blob and stores the
     * bitmap in the memory cache under url.toString(). The annotation covers Bitmap.getByteCount,
     * available from that API level.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    private Bitmap loadImageFromCache(ResizedImageURL url) {
        Log.w(TAG, Thread.currentThread().getName());
        Log.d(TAG, "Loading bitmap from disk cache for URL " + url.toExternalForm());
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        // Keyed by toExternalForm(), the same string CompressBitmapTask writes into the url
        // column.
        Cursor cursor = database.query("images", new String[]{"data"}, "url=?", new String[]{url.toExternalForm()}, null, null, null);
        byte[] data = null;
        try {
            if (cursor.moveToFirst()) {
                data = cursor.getBlob(cursor.getColumnIndex("data"));
                cursor.close();
                Log.d(TAG, "Cache hit: found " + (data.length / 1024) + "Kb of data in cache for URL " + url.toExternalForm());
            } else {
                Log.d(TAG, "Cache miss: No image cache entry for " + url.toExternalForm());
                return null;
            }
        } catch (SQLiteDiskIOException e) {
            e.printStackTrace();
            return null;
        } finally {
            cursor.close();
        }

        long start = System.nanoTime();
        // Decoding and timing happen after the cursor is closed, outside the try block.
        Bitmap image = BitmapFactory.decodeByteArray(data, 0, data.length);
        long elapsed = System.nanoTime() - start;
        Log.d(TAG, "Image has size: " + (image.getByteCount() / 1024) + "Kb");
        Log.d(TAG, "BitmapFactory duration: " + (elapsed / (1000 * 1000)) + " ms");

        writeToMemCache(url.toString(), image);
        return image;

    }

    /**
     * @param url
     * @param ignoreLoading
     * @return true if an entry for the URL exists in the cache; the image itself is not loaded
     */
    private boolean loadImageFromCache(ResizedImageURL url, boolean ignoreLoading) {
        Log.w(TAG, Thread.currentThread().getName());
        Log.d(TAG, "Loading bitmap from disk cache for URL " + url.toExternalForm());
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        Cursor cursor = database.query("images", new String[]{"data"}, "url=?", new String[]{url.toExternalForm()}, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                return true;
            } else {
                Log.d(TAG, "Cache miss: No image cache entry for " + url.toExternalForm());
                return false;
            }
        } catch (SQLiteDiskIOException e) {
            e.printStackTrace();
            Log.e(TAG, "ERROR");
            return false;
        } finally {
            cursor.close();
        }
    }

    /**
     * Compression and the database write run on the shared thread pool, so several writes can run
     * at once; the bitmap and URL go in through the constructor, not the execute arguments.
     */
    private void addToCache(ResizedImageURL url, Bitmap image) {
        CompressBitmapTask task = new CompressBitmapTask(image, url);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
    }

    private class CompressBitmapTask extends AsyncTask<Bitmap, Integer, byte[]> {
        Bitmap mBitmap;
        ResizedImageURL mUrl;

        public CompressBitmapTask(Bitmap bitmap, ResizedImageURL url) {
            mBitmap = bitmap;
            mUrl = url;
        }

        @Override
        protected byte[] doInBackground(Bitmap... bitmaps) {
            ByteArrayOutputStream outstr = new ByteArrayOutputStream();
            // JPEG at quality 80 is lossy and has no alpha channel, so a later disk hit can differ
            // from the downloaded image.
            mBitmap.compress(Bitmap.CompressFormat.JPEG, 80, outstr);
            byte[] data = outstr.toByteArray();
            Log.d(TAG, "addToCache: " + (data.length / 1024) + "kb");
            Log.d(TAG, "Writing bitmap to diskcache for URL " + mUrl.toExternalForm());
            SQLiteDatabase database = dbHelper.getWritableDatabase();
            // The delete and insert share one transaction, so they are committed together or, on
            // an I/O error, not at all.
            database.beginTransaction();
            try {
                // Make sure that there are no existing entries for the image
                database.delete("images", "url=?", new String[]{mUrl.toExternalForm()});

                // Add the new cache entry
                ContentValues values = new ContentValues();
                values.put("url", mUrl.toExternalForm());
                // This timestamp is what the constructor's startup prune compares against the
                // lifetime.
                values.put("updated", DateUtils.getCurrentUnixTime());
                values.put("data", data);
                database.insert("images", null, values);
                database.setTransactionSuccessful();
            } catch (SQLiteDiskIOException e) {
                Log.e(TAG, "I/O error while updating the image cache SQLite db");
            } finally {
                try {
                    database.endTransaction();
                } catch (SQLiteException e) {
                }
            }
            return data;
        }
    }

    /**
     * Wraps the URL returned by ImageUrlUtils; on MalformedURLException it keeps the given URL, so
     * that cache entry is then keyed by the unresized address.
     */
    private class ResizedImageURL {

        private URL resizedUrl;

        public ResizedImageURL(URL description, int width, int height, Context context) {
            Log.d(TAG, "Getting cropped image URL");
            try {
                // This constructor always requests "crop" mode.
                resizedUrl = ImageUrlUtils.getResizedImageUrl(description, width, height, "crop", context);
            } catch (MalformedURLException e) {
                Log.e(TAG, e.getMessage());
                resizedUrl = description;
            }
        }

        public ResizedImageURL(URL description, int width, int height, String mode, Context context) {
            try {
                resizedUrl = ImageUrlUtils.getResizedImageUrl(description, width, height, mode, context);
            } catch (MalformedURLException e) {
                Log.e(TAG, e.getMessage());
                resizedUrl = description;
            }
        }

        public ResizedImageURL(URL description, int width, int height, String mode, String useOriginal, Context context) {
            try {
                resizedUrl = ImageUrlUtils.getResizedImageUrl(description, width, height, mode, useOriginal, context);
            } catch (MalformedURLException e) {
                Log.e(TAG, e.getMessage());
                resizedUrl = description;
            }
        }

        /**
         * Used as the database key.
         */
        public String toExternalForm() {
            return resizedUrl.toExternalForm();
        }

        /**
         * Used as the memory-cache key.
         */
        public String toString() {
            return resizedUrl.toString();
        }

        public URLConnection openConnection() throws IOException {
            return resizedUrl.openConnection();
        }

    }

    /**
     * doInBackground downloads and decodes one URL; onPostExecute stores a successful result in
     * both caches and always calls the listener.
     */
    private class HttpImageFetcher extends ManagedAsyncTask<ResizedImageURL, Integer, Bitmap> {
        ResizedImageURL url;
        IGImageCacheListener listener;
        Bitmap effects;
        int width;
        int height;

        private HttpImageFetcher(IGImageCacheListener listener, Bitmap effects, int width, int height) {
            super();
            this.listener = listener;
            this.effects = effects;
            this.width = width;
            this.height = height;
        }

        /**
         * Returns null when no URL is given, the task is cancelled after connecting, the body
         * cannot be decoded, or an IOException occurs.
         */
        protected Bitmap doInBackground(ResizedImageURL... urls) {
            Bitmap bitmap = null;
            InputStream is = null;

            if (urls.length > 0) {
                // Kept in a field because onPostExecute needs it as the cache key.
                url = urls[0];
            } else {
                return null;
            }

            if (url != null) {
                Log.d(TAG, "Retrieving " + url.toExternalForm() + " from the network");
                HttpURLConnection httpc = null;
                try {
                    httpc = (HttpURLConnection) url.openConnection();
                    httpc.setRequestProperty("User-Agent", "Android image cache/" + VersionUtils.getVersion() + "(" + VersionUtils.getVersionNickName() + ")");
                    // HTTP-level caching is turned off; caching is done by the memory and disk
                    // tiers instead.
                    httpc.setUseCaches(false);
                    httpc.connect();

                    /* Cancel ongoing download if task has been cancelled */
                    if (this.isCancelled()) {
                        return null;
                    }

                    // Get data
                    is = httpc.getInputStream();
                    if (is != null) {
                        // decodeStream returns null when the data is not a readable image; that
                        // null becomes the task result.
                        bitmap = BitmapFactory.decodeStream(is);
                        if (bitmap != null) {
                            Log.d(TAG, "Downloading image takes up " + (bitmap.getRowBytes() * bitmap.getHeight()) / 1024 + "Kb of memory");
                            Log.d(TAG, "Downloaded image with width=" + bitmap.getWidth() + " px, height=" + bitmap.getHeight() + " px from " + url.toExternalForm());
                        } else {
                            Log.w(TAG, "Failed to download image from " + url.toExternalForm() + ". Unable to parse data as image.");
                        }
                        is.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // Runs on every path after the connection is opened, including cancellation
                    // and errors.
                    if (httpc != null) {
                        httpc.disconnect();
                    }
                }
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(final Bitmap image) {
            super.onPostExecute(image);
            // Only a non-null image is cached; on failure the listener still runs and receives
            // null from either branch.
            if (image != null) {
                // Update memory cache
                writeToMemCache(url.toString(), image);

                // Update disk cache
                addToCache(url, image);
            }

            // applyEffects would also return the image untouched when effects is null, so both
            // branches give the same result in that case.
            if (effects == null) {
                // No effects, just return the original image
                listener.imageLoaded(image);
            } else {
                // Final image post processing and UI update
                listener.imageLoaded(applyEffects(image, effects, width, height));
            }
        }
    }
}
