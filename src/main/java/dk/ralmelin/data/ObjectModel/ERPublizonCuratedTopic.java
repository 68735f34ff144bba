/*
 * Parcelable topic record holding a guid, a title and a list of curated book items, with getters
 * only. writeToParcel writes the guid, the title and then the list, and the Parcel constructor
 * reads them back in that same order.
 */
package dk.ralmelin.data.ObjectModel;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class ERPublizonCuratedTopic implements Parcelable {

    private String mGuid;
    private String mTitle;
    private List<ERPublizonCuratedTopicItem> mBooks;

    public ERPublizonCuratedTopic(String guid, String title, List<ERPublizonCuratedTopicItem> books) {
        mGuid = guid;
        mTitle = title;
        mBooks = books;

    }

    public ERPublizonCuratedTopic(Parcel in) {
        mGuid = in.readString();
        mTitle = in.readString();
        // readArrayList needs the item class's loader to rebuild each ERPublizonCuratedTopicItem
        // that writeList wrote; it returns a new ArrayList, not the list instance given to the
        // first constructor.
        mBooks = in.readArrayList(ERPublizonCuratedTopicItem.class.getClassLoader());
    }

    public String getGuid() {
        return mGuid;
    }

    public String getTitle() {
        return mTitle;
    }

    public List<ERPublizonCuratedTopicItem> getBooks() {
        return mBooks;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(mGuid);
        out.writeString(mTitle);
        out.writeList(mBooks);
    }

    public static final Parcelable.Creator<ERPublizonCuratedTopic> CREATOR
            = new Parcelable.Creator<ERPublizonCuratedTopic>() {
        public ERPublizonCuratedTopic createFromParcel(Parcel in) {
            return new ERPublizonCuratedTopic(in);
        }

        public ERPublizonCuratedTopic[] newArray(int size) {
            return new ERPublizonCuratedTopic[size];
        }
    };
}
