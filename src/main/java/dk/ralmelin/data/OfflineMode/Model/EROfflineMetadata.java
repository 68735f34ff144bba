package dk.ralmelin.data.OfflineMode.Model;

import java.util.Date;
import java.util.HashMap;

/**
 * Metadata of an offline e-book package, filled in while the package files are parsed. The
 * chapters map stays null until set.
 */
public class EROfflineMetadata {
    private HashMap<String, EROfflineEbookChapter> mChapters;
    private int mWordCount;
    private String mMetaDataObject;
    private String mCvo;
    private Date mDate;
    private Date mExpires;
    private String mAuthors;
    private String mTitle;
    private String mIsbn;
    private String mThumbnailFileName;

    /**
     * Chapters keyed by their index as a string.
     */
    public HashMap<String, EROfflineEbookChapter> getChapters() {
        return mChapters;
    }

    public void setChapters(HashMap<String, EROfflineEbookChapter> chapters) {
        this.mChapters = chapters;
    }

    public int getWordCount() {
        return mWordCount;
    }

    public void setWordCount(int wordCount) {
        this.mWordCount = wordCount;
    }

    /**
     * The book's metadata as a JSON string, handed to the reader.
     */
    public String getMetaDataObject() {
        return mMetaDataObject;
    }

    public void setMetaDataObject(String metaDataObject) {
        this.mMetaDataObject = metaDataObject;
    }

    public String getCvo() {
        return mCvo;
    }

    public void setCvo(String cvo) {
        this.mCvo = cvo;
    }

    public void setDate(Date date) {
        this.mDate = date;
    }

    public void setExpires(Date expires) {
        this.mExpires = expires;
    }

    public void setAuthors(String authors) {
        this.mAuthors = authors;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public String getIsbn() {
        return mIsbn;
    }

    public void setIsbn(String isbn) {
        this.mIsbn = isbn;
    }

    public void setThumbnailFileName(String thumbnailFileName) {
        this.mThumbnailFileName = thumbnailFileName;
    }
}
