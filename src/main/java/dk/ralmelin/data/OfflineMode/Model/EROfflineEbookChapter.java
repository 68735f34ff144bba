package dk.ralmelin.data.OfflineMode.Model;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper class to store chapter information, when an e-book is read offline.
 */
public class EROfflineEbookChapter implements Comparable<EROfflineEbookChapter> {

    /**
     * Chapters sort by index only; see compareTo.
     */
    private int index;
    private int firstWordIndex;
    private String title;
    private String fileName;
    private List<String> mediaFileNames;
    private String mProperties;
    private String mMediaOverlay;
    private String mMediaOverlayType;

    /**
     * Constructor
     */
    public EROfflineEbookChapter(int index, int firstWordIndex, String title, String fileName, ArrayList<String> mediaFileNames){
        this.index          = index;
        this.firstWordIndex = firstWordIndex;
        this.title          = title;
        this.fileName       = fileName;
        this.mediaFileNames = mediaFileNames;
    }

    /**
     * Title, media list and firstWordIndex are left unset here: null, null and 0.
     */
    public EROfflineEbookChapter(int index, String fileName){
        this.index          = index;
        this.fileName       = fileName;
    }

    /**
     * Identifies the chapter only by its media files. fileName and title stay null.
     */
    public EROfflineEbookChapter(int index, List<String> mediaFileNames){
        this.index          = index;
        this.mediaFileNames = mediaFileNames;
    }

    /**
     * Get chapter index
     *
     * @return index
     */
    public int getIndex() {
        return index;
    }

    /**
     * Set chapter index
     */
    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * Get word index of first word on this chapter
     *
     * @return word index
     */
    public int getFirstWordIndex() {
        return firstWordIndex;
    }

    /**
     * Set word index of first word on this chapter
     */
    public void setFirstWordIndex(int firstWordIndex) {
        this.firstWordIndex = firstWordIndex;
    }

    /**
     * Get chapter title
     *
     * @return title
     */
    public String getTitle() {
        return title;
    }

    /**
     * Set title
     */
    public void setTitle(String chapterTitle) {
        this.title = chapterTitle;
    }

    /**
     * Get chapter file name
     *
     * @return chapter file name
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * Set chapter file name
     */
    public void setFileName(String chapterFileName) {
        this.fileName = chapterFileName;
    }

    /**
     * Get media file names for this chapter
     *
     * @return media file names
     */
    public List<String> getMediaFileNames() {
        // Returns the stored list itself, not a copy. It is null for chapters built with the index
        // and file-name constructor.
        return mediaFileNames;
    }

    /**
     * Set media file names
     */
    public void setMediaFileNames(ArrayList<String> mediaFileNames) {
        this.mediaFileNames = mediaFileNames;
    }

    @Override
    public int compareTo(@NonNull EROfflineEbookChapter o) {
        // Sorts lower indices first. Chapters with equal indices compare as equal, whatever their
        // other fields.
        return this.index - o.getIndex();
    }

    public String getMediaOverlay() {
        return mMediaOverlay;
    }

    public void setMediaOverlay(String mediaOverlay) {
        this.mMediaOverlay = mediaOverlay;
    }

    public String getMediaOverlayType() {
        return mMediaOverlayType;
    }

    public void setMediaOverlayType(String mediaOverlayType) {
        this.mMediaOverlayType = mediaOverlayType;
    }

    public String getProperties() {
        return mProperties;
    }

    public void setProperties(String properties) {
        this.mProperties = properties;
    }
}
