/*
 * Downloads the offline package for one loan, either an ebook or an audiobook, on a background
 * AsyncTask. start() builds the service URL from the order id, and the task fetches the package
 * description with a service-key header. For an ebook it takes the download source from the
 * returned XML, then downloads and unzips the archive. For an audiobook it parses a JSON playlist,
 * reuses parts already on disk, downloads the rest in shuffled order and saves the playlist after
 * each part. Progress and failures go to the listener; a state synchronizer then runs, and its
 * callbacks update the reading or audio state manager before calling finished().
 */
package dk.ralmelin.data.OfflineMode;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.gson.JsonSyntaxException;

import dk.ralmelin.data.ObjectModel.ERPublizonLoan;
import dk.ralmelin.data.ObjectModel.ERPublizonProduct;
import dk.ralmelin.data.OfflineMode.Model.EROfflineAudioPart;
import dk.ralmelin.data.OfflineMode.Model.EROfflineAudioPlaylist;
import dk.ralmelin.helper.ralmeLinConfiguration;
import dk.melnetix.lib.utils.FileManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EROfflineDownloader {

    private static final String TAG = EROfflineDownloader.class.toString();
    /**
     * Name of the request header that carries the service key; every request sets it, with the key
     * chosen by package type.
     */
    private static final String x_header_key = "x-service-key";
    /**
     * The ${orderId} placeholder is filled by start() using plain String.replace, so the order id
     * is inserted as-is.
     */
    private static final String MELNETIX_OFFLINEPACKAGE_URL_AUDIOBOOK =
            "https://offline.api.streaming.pubhub.dk/v2/playlist/${orderId}";

    /**
     * Both placeholders are filled by getAudioPartURL, where the part is a track's sequence
     * number.
     */
    private static final String MELNETIX_OFFLINEPACKAGE_URL_AUDIOBOOK_PART =
            "https://offline.api.streaming.pubhub.dk/v2/package/${orderId}/${part}";

    /**
     * start() fills app_version with the fixed value "1.0.0".
     */
    private static final String MELNETIX_OFFLINEPACKAGE_URL_EBOOK =
            "https://offline.api.streaming.pubhub.dk/package/v2/${orderId}/?app_version=${appVersion}&platform=android";

    /**
     * Kept only so that cancel() can reach the running task.
     */
    private AsyncTask mDownloadFilesTask;
    private ERPublizonLoan mLoan;
    private ERPublizonProduct mProduct;
    private EROfflineDownloaderListener mDownloaderListener;
    private String mOrderId;
    private String mISBN;
    private Context mContext;
    private EROfflinePackageType mPackageType;

    //Audiobook only
    private int mAudiobookPart = -1;
    /**
     * Set by the background task from the server's JSON; getNumOfAudiobookparts reads it, so it
     * holds nothing until the task has parsed a playlist.
     */
    private EROfflineAudioPlaylist mPlaylist = null;
    /**
     * When true, the task passes the raw metadata response to finished() and downloads no files;
     * it must be set before that response arrives, so set it before start().
     */
    private boolean mOnlyFetchAudioMetadata = false;

    /**
     * The order id and ISBN are read from the loan once, here, and used by every later request and
     * file check.
     */
    private EROfflineDownloader(ERPublizonLoan loan, ERPublizonProduct downloadProduct, EROfflinePackageType type, Context ctx, EROfflineDownloaderListener listener) {
        mLoan = loan;
        mProduct = downloadProduct;
        mDownloaderListener = listener;
        mPackageType = type;
        mOrderId = loan.getInternalOrderNumber();
        mContext = ctx;
        mISBN = loan.getIsbn();
    }

    public static EROfflineDownloader downloaderForEbookOrder(ERPublizonLoan loan, ERPublizonProduct downloadProduct, Context ctx, EROfflineDownloaderListener listener) {
        return new EROfflineDownloader(loan, downloadProduct, EROfflinePackageType.EBOOK, ctx, listener);
    }

    public static EROfflineDownloader downloaderForAudiobookOrder(ERPublizonLoan loan, ERPublizonProduct downloadProduct, Context ctx, EROfflineDownloaderListener listener) {
        return new EROfflineDownloader(loan, downloadProduct, EROfflinePackageType.AUDIOBOOK, ctx, listener);
    }

    /**
     * Initiates the downloading of the ebook or audiobook for the order.
     * returns True if the request was initiated successfully
     * returns False, after failed(), when the loan has no order id or on MalformedURLException
     */
    public boolean start() {
        // Without an order id no URL can be built, so the failure is reported to the listener
        // synchronously and no task is started.
        if(mOrderId == null) {
            Log.e(TAG, "No orderId");
            mDownloaderListener.failed("No orderId");
            return false;
        }

        String str_url = "";
        // An ebook URL points straight at the package description, while an audiobook URL points
        // at the playlist that lists the parts.
        if(mPackageType.equals(EROfflinePackageType.EBOOK)) {
            str_url = MELNETIX_OFFLINEPACKAGE_URL_EBOOK.replace("${orderId}", mOrderId).replace("${appVersion}", "1.0.0");
        } else {
            str_url = MELNETIX_OFFLINEPACKAGE_URL_AUDIOBOOK.replace("${orderId}", mOrderId);
        }
        URL url;
        try {
            url = new URL(str_url);
        } catch (MalformedURLException e) {
            mDownloaderListener.failed(e.getMessage());
            return false;
        }

        // THREAD_POOL_EXECUTOR lets several downloaders run side by side instead of queueing on
        // AsyncTask's default serial executor.
        mDownloadFilesTask = new DownloadFilesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        return true;
    }

    public void cancel() {
        if(mDownloadFilesTask != null) {
            // cancel(false) does not interrupt the thread; the task only stops at its
            // isCancelled() checks: before reading the metadata, after each audio part, and after
            // each buffer in downloadFile.
            mDownloadFilesTask.cancel(false);
        }
    }

    /**
     * The last match wins, and the result is the text between the first '>' and the last '<' of
     * that match. Example: "<downloadsource>abc</downloadsource>" gives "abc". No match gives null.
     */
    private String parseDownloadInfoForEbook(String xml) {
        //Parse the download source from the xml
        Pattern p = Pattern.compile("<downloadsource>.*</downloadsource>");
        Matcher m = p.matcher(xml);
        String res = "";
        // '.' does not match line breaks here, so both tags must sit on one line; the greedy '.*'
        // makes a line holding two elements match from the first opening tag to the last closing
        // tag.
        while (m.find()) {
            res = xml.substring(m.start(), m.end());
        }
        if (res.isEmpty()) return null;
        return res.substring(res.indexOf(">") + 1, res.lastIndexOf("<"));
    }

    @Nullable
    private EROfflineAudioPlaylist parseDownloadInfoForAudioBook(String output) {
        EROfflineAudioPlaylist playlist = EROfflineAudioPlaylist.fromJSON(output);
        if (playlist == null) {
            Log.e(TAG, "Could not parse playlist from orderId " + mOrderId);
            return null;
        } else {
            return playlist;
        }
    }

    private String getAudioPartURL(String orderId, int partNum) {
        // For example, order "A1" and part 3 give ".../v2/package/A1/3".
        return MELNETIX_OFFLINEPACKAGE_URL_AUDIOBOOK_PART.replace("${orderId}", orderId).replace("${part}", "" + partNum);
    }

    public int getAudiobookpart() {
        return mAudiobookPart;
    }

    /**
     * Only valid after the background task has stored a playlist in mPlaylist.
     */
    public int getNumOfAudiobookparts() {
        return mPlaylist.tracks.length;
    }

    public String getISBN() {
        return mISBN;
    }
    public void setOnlyFetchAudioMetadata(boolean onlyFetchAudio) {
        mOnlyFetchAudioMetadata =  onlyFetchAudio;
    }
    public ERPublizonLoan getLoan(){
        return mLoan;
    }

    public ERPublizonProduct getProduct(){
        return mProduct;
    }

    public EROfflinePackageType getPackageType(){
        return mPackageType;
    }




    /********************************** DOWNLOAD_BOOK_TASK **********************************/
    private class DownloadFilesTask extends AsyncTask<URL, Integer, Void> implements ERStateSynchronizer.ERStateSynchronizerListener {

        //clean file paths
        String path = "";

        /**
         * Chooses the storage root once per task; getInstance also creates the storage folders if
         * they do not exist yet.
         */
        public DownloadFilesTask() {
            if (mPackageType == EROfflinePackageType.EBOOK) {
                path = EROfflineStorage.getInstance(mContext).getRalmelinAbsolutePath();
            } else {
                path = EROfflineStorage.getInstance(mContext).getNetlydbogAbsolutePath();
            }
        }

        /**
         * Shared by doInBackground and downloadFile, so the cancel branches disconnect whichever
         * connection was opened last.
         */
        HttpURLConnection con;

        @Override
        protected Void doInBackground(URL... params) {
            // Only the first URL passed to execute is used.
            URL url = params[0];

            try {
                Log.d(TAG, "Getting download url..");
                con = (HttpURLConnection) url.openConnection();
                // This limits only the time to connect, not the time spent reading.
                int CONNECTION_TIMEOUT = 3 * 1000;// 3 sek. connection timeout
                con.setConnectTimeout(CONNECTION_TIMEOUT);
                String serviceKey = mPackageType == EROfflinePackageType.EBOOK ? ralmeLinConfiguration.getRalmelinKey() : ralmeLinConfiguration.getNetlydbogKey();
                con.setRequestProperty(x_header_key, serviceKey);
                //TODO: check return code

                if (isCancelled()) {
                    mDownloaderListener.failed("CANCELLED");
                    con.disconnect();
                    return null;
                }

                // The request is actually sent when getInputStream is called, and the whole
                // response is read into a string.
                BufferedInputStream is = new BufferedInputStream(con.getInputStream());
                String output = FileManager.readStream(is);
                is.close();
                if(mOnlyFetchAudioMetadata) {
                    mDownloaderListener.finished(output);
                    return null;
                }
                if (mPackageType == EROfflinePackageType.EBOOK) {
                    // A null result means the XML had no download source on one line.
                    String bookurl = parseDownloadInfoForEbook(output);
                    if (bookurl == null) {
                        mDownloaderListener.failed("No download source");
                        return null;
                    }

                    //Download the download source
                    String filepath = downloadFile(bookurl, "", ".zip");
                    // downloadFile returns null after a cancel or a bad URL, and it has already
                    // reported that to the listener.
                    if(filepath == null) {
                        //Treat a null file as error
                        return null;
                    }

                    // The archive is unpacked into root + ISBN + "/", for example "<root>1234/",
                    // which is the folder that the ebook availability check looks for.
                    FileManager.unpackZip(filepath, path + mProduct.getIsbn() + "/");

                    //delete zip file when done.
                    File zipfile = new File(filepath);
                    if(!zipfile.delete()) Log.d(TAG, "Deleting zip failed.");

                    //synchronize the reading state with the server
                    ERStateSynchronizer synchronizer = new ERStateSynchronizer(mLoan.getIsbn(), mProduct.getPhId(), mLoan.getInternalOrderNumber(), this);
                    // finished() is called from this synchronizer's callbacks, so the listener
                    // hears about completion only after the sync ends, whether it succeeds or
                    // fails.
                    synchronizer.synchronizeEbookStateWithServer(null);

                } else {

                    mPlaylist = parseDownloadInfoForAudioBook(output);
                    if (mPlaylist == null) {
                        mDownloaderListener.failed("Could not parse playlist");
                        return null;
                    }

                    // Parts marked as downloaded in the saved playlist are copied over, so only
                    // missing parts are fetched again.
                    EROfflineAudioPlaylist persistedPlaylist = EROfflineAudioPlaylist.loadFromDisk(mContext, mLoan.getInternalOrderNumber());
                    if (persistedPlaylist != null) {
                        for (EROfflineAudioPart persistedPart : persistedPlaylist.tracks) {
                            updatePlaylist(persistedPart);
                        }
                    }

                    // Arrays.asList is backed by the cloned array, so shuffling it reorders only
                    // the copy; mPlaylist.tracks keeps its order.
                    EROfflineAudioPart[] randomizedTracks = mPlaylist.tracks.clone();
                    Collections.shuffle(Arrays.asList(randomizedTracks));

                    //Download audiobook parts in random order, skipping parts already downloaded
                    for (int i = 0; i < mPlaylist.tracks.length; i++) {

                        // The sequence is used both as the index into mPlaylist.tracks and as the
                        // part in the URL, so the track at index n must have sequence n.
                        int trackNumber = randomizedTracks[i].sequence;
                        // Holds the loop count, not the sequence; for example, the third part
                        // processed gives 2 whatever its sequence is.
                        mAudiobookPart = i;
                        Log.d(TAG, "Downloading file number: " + trackNumber);

                        if(!mPlaylist.tracks[trackNumber].isDownloaded) {
                            String audioPartURL = getAudioPartURL(mOrderId, trackNumber);
                            String filepath = downloadFile(audioPartURL, UUID.randomUUID().toString(), ".mp3");

                            //abort and clean up if cancelled
                            if (isCancelled()) {
                                mDownloaderListener.failed("CANCELLED");
                                con.disconnect();
                                return null;
                            }
                            mPlaylist.tracks[trackNumber].src = "file://" + filepath;
                            mPlaylist.tracks[trackNumber].isDownloaded = true;
                        }
                        // Reports 100 after every part, including parts skipped because they were
                        // already downloaded.
                        publishProgress(100);

                        // Saving after every part means an interrupted download resumes with the
                        // parts that already finished.
                        mPlaylist.persist(mContext, mLoan.getInternalOrderNumber());
                    }
                    //synchronize the audio state with the server
                    ERStateSynchronizer synchronizer = new ERStateSynchronizer(mLoan.getIsbn(), mProduct.getPhId(), mLoan.getInternalOrderNumber(), this);
                    synchronizer.synchronizeAudioStateWithServer(null);
                }

            } catch (IOException | JsonSyntaxException e) {
                // Network errors and malformed JSON end the task through failed(), and no
                // synchronization happens.
                mDownloaderListener.failed(e.toString() + ": " + e.getMessage());
                return null;
            }
            return null;
        }

        /**
         * Copies the saved state into the new playlist only when audioBookPartExists finds the
         * file, which reloads the playlist from disk on each call; a part whose file is gone is
         * downloaded again. The first track with the same sequence wins.
         */
        private void updatePlaylist(EROfflineAudioPart persistedPart) {
            for (EROfflineAudioPart part : mPlaylist.tracks) {
                if (part.sequence == persistedPart.sequence) {
                    if(EROfflineStorage.getInstance(mContext).audioBookPartExists(mLoan.getInternalOrderNumber(), persistedPart.sequence)) {
                        part.isDownloaded = persistedPart.isDownloaded;
                        part.src = persistedPart.src;
                    }
                    break;
                }
            }
        }

        private String downloadFile(String audioPartURL, String fileName, String fileExtension) throws IOException {
            OutputStream output = null;
            BufferedInputStream is = null;

            try {
                URL url = new URL(audioPartURL);
                con = (HttpURLConnection) url.openConnection();
                int CONNECTION_TIMEOUT = 3 * 1000;// 3 sek. connection timeout
                con.setConnectTimeout(CONNECTION_TIMEOUT);
                String serviceKey = mPackageType == EROfflinePackageType.EBOOK ? ralmeLinConfiguration.getRalmelinKey() : ralmeLinConfiguration.getNetlydbogKey();
                con.setRequestProperty(x_header_key, serviceKey);

                is = new BufferedInputStream(con
                        .getInputStream());

                // path ends with '/', so an ebook gives "<root>1234.zip" and an audio part gives
                // "<root>1234/<uuid>.mp3".
                String downloadpath = mPackageType == EROfflinePackageType.EBOOK ? path + mProduct.getIsbn() + fileExtension : path + mProduct.getIsbn() + "/"+fileName+fileExtension;

                if(mPackageType != EROfflinePackageType.EBOOK) {
                    // Audio parts need the per-ISBN folder, while the ebook zip is written
                    // directly into the root folder.
                    FileManager.dirChecker(path + "/" + mProduct.getIsbn());
                }

                output = new FileOutputStream(downloadpath);

                byte data[] = new byte[1024];
                int count = 0;
                long total = 0;

                int lenghtOfFile = con.getContentLength();
                while ((count = is.read(data)) != -1) {
                    total += count;
                    output.write(data, 0, count);
                    // Percentage of the declared content length, for example 512 of 2048 bytes
                    // gives 25.
                    int progress = (int) ((total / (float) lenghtOfFile) * 100f);
                    publishProgress(progress);

                    if (isCancelled()) {
                        mDownloaderListener.failed("CANCELLED");
                        con.disconnect();
                        return null;
                    }
                }

                return downloadpath;
            } catch (MalformedURLException murle) {
                // A malformed URL is reported here and the method returns null, while other
                // IOExceptions reach the catch in doInBackground.
                mDownloaderListener.failed(murle.toString() + ": " + murle.getMessage());
            } finally {
                // Runs on every exit, including the cancelled return and exceptions, so both
                // streams are closed.
                if (output != null) {
                    output.flush();
                    output.close();
                }
                if (is != null) {
                    is.close();
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Runs on the UI thread, so the listener's progress callback happens there.
            mDownloaderListener.progress(values[0]);
        }

        @Override
        public void failed(String isbn, String cvo, String phid, String message) {
            if(mPackageType.equals(EROfflinePackageType.EBOOK)){
                ERReadingStateManager.getInstance(mContext).failed(isbn, cvo, phid, message);
            }else{
                ERAudioStateManager.getInstance(mContext).failed(isbn, cvo, phid, message);
            }
            // The value passed to finished is the storage root followed by the product's phId.
            mDownloaderListener.finished(path + mProduct.getPhId());
        }

        @Override
        public void finishedWithData(String isbn, String cvo, String phid, String data) {
            if(mPackageType.equals(EROfflinePackageType.EBOOK)){
                ERReadingStateManager.getInstance(mContext).finishedWithData(isbn, cvo, phid, data);
            }else{
                ERAudioStateManager.getInstance(mContext).finishedWithData(isbn, cvo, phid, data);
            }
            mDownloaderListener.finished(path + mProduct.getPhId());
        }

    }



    /********************************** Listener **********************************/
    public interface EROfflineDownloaderListener {

        void progress(int percent);

        /**
         * Receives either the raw metadata response, when only metadata was requested, or the path
         * built from the storage root and phId.
         */
        void finished(String bookId);

        void failed(String message);
    }

    /**
     * Decides the request URL, the service key, the storage root and which state manager receives
     * the sync result.
     */
    public enum EROfflinePackageType {
        EBOOK,
        AUDIOBOOK
    }
}
