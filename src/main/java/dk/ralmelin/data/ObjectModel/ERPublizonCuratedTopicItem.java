/*
 * Parcelable book entry in a curated topic, holding cover, ISBN and title strings, with getters
 * only.
 */
package dk.ralmelin.data.ObjectModel;

import android.os.Parcel;
import android.os.Parcelable;

public class ERPublizonCuratedTopicItem implements Parcelable {

    private String mCover;
    private String mIsbn;
    private String mTitle;

    /**
     * Arguments come in title, cover, isbn order, unlike the field and parcel order of cover,
     * isbn, title.
     */
    public ERPublizonCuratedTopicItem(String title, String cover, String isbn) {
        mCover = cover;
        mIsbn = isbn;
        mTitle = title;
    }

    /**
     * Reads cover, isbn, title, matching writeToParcel; changing either order alone would swap the
     * strings between fields.
     */
    public ERPublizonCuratedTopicItem(Parcel in) {
        mCover = in.readString();
        mIsbn = in.readString();
        mTitle = in.readString();
    }

    public String getCover() {
        return mCover;
    }

    public String getIsbn() {
        return mIsbn;
    }

    public String getTitle() {
        return mTitle;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(mCover);
        out.writeString(mIsbn);
        out.writeString(mTitle);
    }

    /**
     * Parcel.readArrayList in ERPublizonCuratedTopic finds this CREATOR to rebuild each item in
     * its book list.
     */
    public static final Parcelable.Creator<ERPublizonCuratedTopicItem> CREATOR
            = new Parcelable.Creator<ERPublizonCuratedTopicItem>() {
        public ERPublizonCuratedTopicItem createFromParcel(Parcel in) {
            return new ERPublizonCuratedTopicItem(in);
        }

        public ERPublizonCuratedTopicItem[] newArray(int size) {
            return new ERPublizonCuratedTopicItem[size];
        }
    };


}
