/*
 * Runs offline downloads one at a time. queue builds an ebook or audiobook downloader for a loan,
 * adds it to a first-in, first-out list and starts it if none is active. Each queued downloader
 * reports to a ManagerListener, which passes events to every observer registered for the ISBN,
 * then clears the active slot and starts the next queued item. Observers are kept in a map keyed
 * by ISBN, so several callers can follow the same download. cancel and isInQueue check the active
 * downloader first and then the queue. getAudiobookMetadata runs a separate downloader outside the
 * queue.
 */
package dk.ralmelin.data.OfflineMode;

import android.content.Context;
import android.util.Log;

import dk.ralmelin.data.ObjectModel.ERPublizonLoan;
import dk.ralmelin.data.ObjectModel.ERPublizonProduct;
import dk.ralmelin.data.ObjectModel.ERPublizonResource;
import dk.ralmelin.data.OfflineMode.Model.EROfflineAudioPlaylist;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Manages when downloaders run
 *
 */

public class EROfflineDownloadManager {
    private static final String TAG = EROfflineDownloadManager.class.toString();
    private Context mContext;
    private static EROfflineDownloadManager instance;

    private EROfflineDownloader mActiveDownloader;
    private HashMap<String, List<EROfflineDownloader.EROfflineDownloaderListener>> mObservers;

    /**
     * Created on the first call; later calls ignore their context and keep the first one.
     */
    public static EROfflineDownloadManager getInstance(Context context) {
        if (instance == null) {
            instance = new EROfflineDownloadManager(context);
        }
        return instance;
    }

    /**
     * Downloaders waiting to start; checkNext takes them from the head, so they run in the order
     * queue added them.
     */
    private LinkedList<EROfflineDownloader> readyQueue;

    /**
     * Create a downloadManager, initializing the queue
     */
    private EROfflineDownloadManager(Context ctx) {
        mContext = ctx;
        readyQueue = new LinkedList<>();
        mObservers = new HashMap<>();
    }

    /**
     * The caller's listener is registered under the loan's ISBN and also wrapped, so that
     * ManagerListener can unregister exactly this listener once the download ends. A null listener
     * is not registered. Queuing the same ISBN twice adds two downloaders, and both listeners then
     * hear the first one's events.
     */
    public void queue(ERPublizonLoan loan, ERPublizonProduct product, EROfflineDownloader.EROfflineDownloaderListener listener) {
        // Register the listener, queue a downloader and start it if nothing is running
        ManagerListener managerListener = new ManagerListener(loan.getIsbn(), listener);
        registerObserver(loan.getIsbn(), listener);

        EROfflineDownloader downloader;
        // Any source other than RALMELIN is treated as an audiobook.
        if (loan.getSource().equals(ERPublizonResource.Source.RALMELIN)) {
            downloader = EROfflineDownloader.downloaderForEbookOrder(loan, product, mContext, managerListener);
        } else {
            // Is audiobook
            downloader = EROfflineDownloader.downloaderForAudiobookOrder(loan, product, mContext, managerListener);
        }
        readyQueue.add(downloader);

        checkNext();
    }

    public interface AudiobookMetadataListener {
        void finished(EROfflineAudioPlaylist metadata);

        void failed(String msg);
    }

    /**
     * This downloader is neither queued nor stored as active, so it can run beside a queued
     * download. Its progress events are dropped, and a playlist that fails to parse from the JSON
     * is reported through failed.
     */
    public void getAudiobookMetadata(final ERPublizonLoan loan, ERPublizonProduct product, final AudiobookMetadataListener listener) {
        EROfflineDownloader dw = EROfflineDownloader.downloaderForAudiobookOrder(loan, product, mContext, new EROfflineDownloader.EROfflineDownloaderListener() {
            @Override
            public void finished( String json) {
                EROfflineAudioPlaylist audioPlaylist = EROfflineAudioPlaylist.fromJSON(json);
                if (audioPlaylist == null) {
                    listener.failed("Could not parse playlist");
                    return;
                }
                listener.finished(audioPlaylist);
            }

            @Override
            public void failed( String msg) {
                listener.failed(msg);
            }

            @Override
            public void progress(int percentDone) {

            }
        });
        dw.setOnlyFetchAudioMetadata(true);
        Log.d(TAG, "Fetching metadata..!");
        dw.start();
    }

    /**
     * Private method to check whether we can queue a new item from list of pending
     * downloads. Should be invoked after download completes for example
     */
    private void checkNext() {
        // Only one downloader runs at a time: nothing starts while mActiveDownloader is set, and
        // an empty queue also returns here.
        if (readyQueue.isEmpty() || mActiveDownloader != null) {
            Log.d(TAG, "Downloads queue empty");
            return;
        }

        Log.d(TAG, "Items in queue: " + readyQueue.size());

        // Start download
        mActiveDownloader = readyQueue.pop();
        if (mActiveDownloader != null) {
            mActiveDownloader.start();
        }
    }

    public EROfflineDownloader getActiveDownloader() {
        return mActiveDownloader;
    }

    /**
     * Matches by exact ISBN equality, first against the active downloader and then against each
     * queued one.
     */
    public boolean isInQueue(String isbn) {
        if (mActiveDownloader != null && mActiveDownloader.getISBN().equals(isbn)) {
            return true;
        }

        for (EROfflineDownloader dw : readyQueue) {
            if (dw.getISBN().equals(isbn)) {
                return true;
            }
        }

        return false;
    }

    /**
     * An active match is cancelled and its slot cleared before checkNext, so the next queued item
     * starts at once. A queued match is cancelled and removed without touching the active one.
     * Only the first match is handled, and false means the ISBN was neither active nor queued.
     */
    public boolean cancel(String isbn) {
        if (mActiveDownloader != null && mActiveDownloader.getISBN().equals(isbn)) {
            // ManagerListener.failed leaves the slot alone when the message is "cancelled",
            // because this branch already clears it and calls checkNext.
            mActiveDownloader.cancel();
            mActiveDownloader = null;
            checkNext();
            return true;
        }

        Iterator<EROfflineDownloader> iter = readyQueue.iterator();
        while (iter.hasNext()) {
            EROfflineDownloader next = iter.next();
            if (next.getISBN().equals(isbn)) {
                next.cancel();
                iter.remove();
                return true;
            }
        }

        return false;
    }

    /**
     * Listeners are kept per ISBN in the order added, and duplicates are allowed, so registering
     * the same listener twice makes it receive each event twice.
     */
    public void registerObserver(String isbn, EROfflineDownloader.EROfflineDownloaderListener listener) {
        if (listener == null) {
            return;
        }
        List<EROfflineDownloader.EROfflineDownloaderListener> list = mObservers.get(isbn);
        if (list == null) {
            list = new ArrayList<>();
            mObservers.put(isbn, list);
        }
        list.add(listener);
    }

    /**
     * Removes every stored entry equal to the listener; a null isbn or listener does nothing, and
     * the emptied list stays in the map.
     */
    public void removeObserver(String isbn, EROfflineDownloader.EROfflineDownloaderListener listener) {
        synchronized (this) {
            if (listener == null || isbn == null) {
                return;
            }
            Log.d(TAG, "removeObserver("+isbn+", "+listener.hashCode()+")");
            List<EROfflineDownloader.EROfflineDownloaderListener> curListeners = mObservers.get(isbn);
            if (curListeners != null) {
                Iterator<EROfflineDownloader.EROfflineDownloaderListener> iter = mObservers.get(isbn).iterator();
                while (iter.hasNext()) {
                    EROfflineDownloader.EROfflineDownloaderListener storedListener = iter.next();
                    if (storedListener.equals(listener)) {
                        iter.remove();
                    }
                }
            }
        }
    }

    /**
     * Wraps the listener given to queue. Events go to every observer of the ISBN, not just the
     * wrapped one, and after a final event only the wrapped listener is unregistered.
     */
    private class ManagerListener implements EROfflineDownloader.EROfflineDownloaderListener {
        private String isbn;
        private EROfflineDownloader.EROfflineDownloaderListener otherListener;

        public ManagerListener(String isbn, EROfflineDownloader.EROfflineDownloaderListener otherListener) {
            this.isbn = isbn;
            this.otherListener = otherListener;
        }

        @Override
        public void finished( String json) {
            synchronized (this) {
                Log.d(TAG, "Download finished.");
                List<EROfflineDownloader.EROfflineDownloaderListener> downloaderListeners = mObservers.get(isbn);
                // Non-null listeners are copied first, so a callback can call registerObserver or
                // removeObserver without changing the list being walked; changing the list during
                // the walk would throw ConcurrentModificationException.
                List<EROfflineDownloader.EROfflineDownloaderListener> copyOfListeners = new ArrayList<>();
                if (downloaderListeners != null) {
                    for (EROfflineDownloader.EROfflineDownloaderListener downloaderListener : downloaderListeners) {
                        if (downloaderListener != null) {
                            copyOfListeners.add(downloaderListener);
                        }
                    }
                }
                for (EROfflineDownloader.EROfflineDownloaderListener listener : copyOfListeners) {
                    listener.finished( json);
                }

                // Start next download
                mActiveDownloader = null;
                checkNext();
            }
            // Only the listener passed to queue is removed; other observers for this ISBN stay
            // registered.
            removeObserver(isbn, otherListener);
        }

        @Override
        public void failed( String msg) {
            synchronized (this) {
                Log.e(TAG, "Download failed: " + msg);
                List<EROfflineDownloader.EROfflineDownloaderListener> listeners = mObservers.get(isbn);
                List<EROfflineDownloader.EROfflineDownloaderListener> copyOfListeners = new ArrayList<>();
                if (listeners != null) {
                    for (EROfflineDownloader.EROfflineDownloaderListener l : listeners) {
                        if (l != null) {
                            copyOfListeners.add(l);
                        }
                    }
                }
                for (EROfflineDownloader.EROfflineDownloaderListener listener : copyOfListeners) {
                    listener.failed(msg);
                }


                if (!msg.equalsIgnoreCase("cancelled")) { // cancel() starts the next download itself
                    // Any other failure frees the slot and moves on to the next queued downloader;
                    // the check ignores case, so "Cancelled" is treated the same way.
                    mActiveDownloader = null;
                    checkNext();
                }
            }
            removeObserver(isbn, otherListener);
        }

        @Override
        public void progress(int percentDone) {
            synchronized (this) {
                // Progress walks the live list rather than a copy, so a listener must not add or
                // remove observers for this ISBN from inside progress.
                List<EROfflineDownloader.EROfflineDownloaderListener> listeners = mObservers.get(isbn);
                if (listeners != null) {
                    for (EROfflineDownloader.EROfflineDownloaderListener l : listeners) {
                        if (l != null) {
                            l.progress(percentDone);
                        }
                    }
                }
            }
        }
    }
}
