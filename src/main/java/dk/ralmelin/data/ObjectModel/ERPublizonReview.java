/*
 * Holds a review's title, description and link, which are set once by a constructor and have no
 * setters. The review can be written to and rebuilt from a Parcel.
 */
package dk.ralmelin.data.ObjectModel;

import android.os.Parcel;
import android.os.Parcelable;

public class ERPublizonReview implements Parcelable {

    /**
     * Android uses CREATOR to rebuild instances, so the field must stay public static and keep
     * this name.
     */
    public static final Parcelable.Creator<ERPublizonReview> CREATOR = new Parcelable.Creator<ERPublizonReview>() {
        public ERPublizonReview createFromParcel(Parcel in) {
            return new ERPublizonReview(in);
        }

        public ERPublizonReview[] newArray(int size) {
            return new ERPublizonReview[size];
        }
    };
    private String mTitle;
    private String mDescription;
    private String mLink;

    public ERPublizonReview(String title, String description, String link) {
        this.mTitle = title;
        this.mDescription = description;
        this.mLink = link;
    }

    /**
     * Reads the three strings in the order writeToParcel writes them. Changing one order without
     * the other mixes up the fields.
     */
    public ERPublizonReview(Parcel in) {
        this.mTitle = in.readString();
        this.mDescription = in.readString();
        this.mLink = in.readString();
    }

    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mTitle);
        dest.writeString(mDescription);
        dest.writeString(mLink);
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getLink() {
        return mLink;
    }
}
