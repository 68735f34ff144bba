/*
 * Manages the folders on the device that hold offline books. A lazily created singleton builds
 * paths under the app's files directory, with separate subfolders for ebooks, audiobooks and
 * decrypted files, and creates them when it is first created. It checks whether a book is fully
 * available offline, either by the ebook metadata file or by loading the saved audio playlist and
 * checking every part. It removes books one at a time, all at once, or when their loan has
 * expired, and it caches ebook package objects by ISBN. Removing expired loans also clears and
 * saves the matching reading or audio state.
 */
package dk.ralmelin.data.OfflineMode;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.gson.JsonSyntaxException;

import dk.ralmelin.data.ObjectModel.ERPublizonLoan;
import dk.ralmelin.data.ObjectModel.ERPublizonResource;
import dk.ralmelin.data.OfflineMode.Model.EROfflineAudioPlaylist;
import dk.ralmelin.data.OfflineMode.Model.EROfflineEbookPackage;
import dk.melnetix.lib.utils.FileManager;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class EROfflineStorage {

    private static final String TAG = EROfflineStorage.class.toString();
    /**
     * Relative to the app's files directory; each sub-path starts and ends with '/', so an ISBN
     * can be appended directly.
     */
    private static String offlinePath = "356yth7uj4567u34t734e56yuijt456y7uij3ret";
    private static String ralmelinSubPath = "/7yhngfre4ujhki876rtghuj45h954h35h443igj/";
    private static String netlydbogSubPath = "/fg8hj534t80g5h7v9085ut39-28ug-k32f94230g/";
    private static String openPath = "/hn8u046g8u9j0234b5n8u3b5tn8u3b5tyn83b5ty/";

    private static EROfflineStorage instance = null;

    private Context context;
    private HashMap<String, EROfflineEbookPackage> offlinePackages;

    /**
     * Creates the offline root and all three subfolders, so later downloads and listings can
     * assume they exist.
     */
    private EROfflineStorage(Context ctx) {
        offlinePackages = new HashMap<>();
        context = ctx;

        FileManager.dirChecker(getOfflineAbsolutePath());
        FileManager.dirChecker(getRalmelinAbsolutePath());
        FileManager.dirChecker(getNetlydbogAbsolutePath());
        FileManager.dirChecker(getOpenAbsolutePath());
    }

    /**
     * The Context from the first call is kept, and the argument passed on later calls is ignored.
     */
    public static EROfflineStorage getInstance(Context ctx) {

        if (instance == null) {
            instance = new EROfflineStorage(ctx);
        }
        return instance;
    }

    /**
     * Both book folders are deleted and then recreated empty; the decrypted-files folder is left
     * untouched.
     */
    public void removeAllDownloads() {
        FileManager.deleteDirAtAbsolutePath(getRalmelinAbsolutePath());
        FileManager.deleteDirAtAbsolutePath(getNetlydbogAbsolutePath());
        FileManager.dirChecker(getRalmelinAbsolutePath());
        FileManager.dirChecker(getNetlydbogAbsolutePath());
    }

    public boolean isEBookPackageAvailableOffline(String isbn) {
        if (isbn == null) {
            Log.e(TAG, "isEBookPackageAvailableOffline: ISBN was null!");
            return false;
        }
        //Check if folder exists
        if (FileManager.dirExistsAtRelativePath(offlinePath + ralmelinSubPath + isbn, context)) {
            //Check if metadatafile exists
            return FileManager.fileExistsAtRelativePath(offlinePath + ralmelinSubPath + isbn + "/metadata.xml.spkgi", context);
        }
        return false;
    }

    /**
     * If the ebook folder exists, the answer depends only on its metadata file, and the audiobook
     * folder is never checked.
     */
    public boolean isPackageAvailableOffline(String isbn, String orderId) {
        if(isbn == null) {
            Log.e(TAG, "isPackageAvailableOffline: ISBN was null!");
            return false;
        }
        //Check if folder exists
        if (FileManager.dirExistsAtRelativePath(offlinePath + ralmelinSubPath + isbn, context)) {
            //Check if metadatafile exists
            return FileManager.fileExistsAtRelativePath(offlinePath + ralmelinSubPath + isbn + "/metadata.xml.spkgi", context);
        }
        if (FileManager.dirExistsAtRelativePath(offlinePath + netlydbogSubPath + isbn, context)) {

            // A playlist that cannot be parsed counts as not available.
            EROfflineAudioPlaylist audioPlaylist = null;
            try {
                audioPlaylist = EROfflineAudioPlaylist.loadFromDisk(context, orderId);
            }catch (JsonSyntaxException e) {
                return false;
            }

            if(audioPlaylist == null) {
                return false;
            }
            // Every track must be present, marked as downloaded, and have its file on disk; a
            // playlist with no tracks counts as available.
            for(int i=0; i<audioPlaylist.tracks.length; i++) {
                // make sure audio part is registered in playlist
                if(audioPlaylist.tracks[i] == null) {
                    return false;
                }
                //make sure audiopart is marked as downloaded
                if(audioPlaylist.tracks[i].isDownloaded == false) return false;
                //make sure audio part exists
                if(!fileExists(audioPlaylist.tracks[i].src)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    public boolean audioBookPartExists(String orderId, int part) {
        EROfflineAudioPlaylist audioPlaylist = null;
        try {
            audioPlaylist = EROfflineAudioPlaylist.loadFromDisk(context, orderId);
        } catch (JsonSyntaxException e) {
            return false;
        }
        // part is used directly as an index into tracks, so it must be within the saved playlist's
        // length.
        if(audioPlaylist != null && fileExists(audioPlaylist.tracks[part].src)) {
            return true;
        }
        return false;
    }
    private boolean fileExists(String str_path) {
        if(str_path != null) {
            //str_path starts with file:// remove this for filecheck.
            str_path = str_path.substring(7);
            File path = new File(str_path);
            return path.exists();
        }
        return false;
    }

    /**
     * Any source other than RALMELIN is treated as an audiobook folder.
     */
    public boolean removeBook(String isbn, ERPublizonResource.Source source) {
        if (source.equals(ERPublizonResource.Source.RALMELIN)) {
            return FileManager.deleteDirAtPath(offlinePath + ralmelinSubPath + isbn, context);
        } else {
            return FileManager.deleteDirAtPath(offlinePath + netlydbogSubPath + isbn, context);
        }
    }

    /**
     * The folder is recreated even when deletion fails, and the result reports only the deletion.
     */
    public boolean removeDecryptedFiles() {
        boolean result = FileManager.deleteDirAtPath(offlinePath + openPath, context);
        FileManager.dirChecker(getOpenAbsolutePath());
        return result;
    }

    public boolean removeDecryptedFile(String epubFilePath) {
        return new File(epubFilePath).delete();
    }


    /**
     * A cached package is returned only while its metadata file is still on disk; otherwise it is
     * rebuilt with initWithBookId and cached if it is not null.
     */
    public EROfflineEbookPackage getOfflineEbookPackage(String orderId, String isbn) {
        EROfflineEbookPackage pkg = offlinePackages.get(isbn);
        if (pkg != null && isEBookPackageAvailableOffline(isbn)) {
            return pkg;
        } else {
            pkg = EROfflineEbookPackage.initWithBookId(orderId, isbn, context);
            if (pkg != null)
                offlinePackages.put(isbn, pkg);
        }
        return pkg;
    }

    public void removeExpired(Collection<ERPublizonLoan> loans) {
        // Ebook and audiobook folders are handled separately, and each state store is saved only
        // when at least one of its loans was removed.
        Collection<ERPublizonLoan> expiredLoans = removeBookFolders(loans, getRalmelinAbsolutePath());
        for(ERPublizonLoan loan : expiredLoans){
            ERReadingStateManager.getInstance(context).removeStateForCVO(loan.getInternalOrderNumber());
        }
        if(expiredLoans.size()>0){
            ERReadingStateManager.getInstance(context).persist();
        }
        expiredLoans = removeBookFolders(loans, getNetlydbogAbsolutePath());
        for(ERPublizonLoan loan : expiredLoans){
            ERAudioStateManager.getInstance(context).removeAudiostate(loan.getInternalOrderNumber());
        }
        if(expiredLoans.size()>0){
            ERAudioStateManager.getInstance(context).persist();
        }
    }

    @NonNull
    private Collection<ERPublizonLoan> removeBookFolders(Collection<ERPublizonLoan> loans, String offlineFolder) {
        Collection<ERPublizonLoan> removedLoans = new ArrayList<>();
        List<File> downloadedBooks = getDownloadFolders(offlineFolder);
        for(File dir : downloadedBooks) {
            for(ERPublizonLoan loan : loans) {
                if(dir.getName().equalsIgnoreCase(loan.getIsbn())) {
                    if(loan.isExpired()){
                        FileManager.deleteDirAtAbsolutePath(dir.getPath());
                        removedLoans.add(loan);
                    }
                    break;
                }
            }
        }
        return removedLoans;
    }

    @NonNull
    private List<File> getDownloadFolders(String offlineFolder) {
        List<File> downloadedBooks = new ArrayList<>();
        if(offlineFolder == null) return downloadedBooks;
        File catPackages = new File(offlineFolder);
        File[] files = catPackages.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File current, String name) {
                return new File(current, name).isDirectory();
            }
        });
        if (files != null) {
            Collections.addAll(downloadedBooks, files);
        }
        return downloadedBooks;
    }

    /*********************************** Helpers *************************************/
    public String getRalmelinAbsolutePath() {
        return getOfflineAbsolutePath() + ralmelinSubPath;
    }

    public String getNetlydbogAbsolutePath() {
        return getOfflineAbsolutePath() + netlydbogSubPath;
    }

    public String getOpenAbsolutePath() {
        return getOfflineAbsolutePath() + openPath;
    }

    public String getOfflineAbsolutePath() {
        // Every path in this class is built from this one, so all offline data sits under the
        // app's internal files directory.
        return FileManager.getAbsoluteFilesPath(context) + offlinePath;
    }
}
