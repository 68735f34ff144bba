package dk.ralmelin.data.ObjectModel;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

/**
 * Object model for query item.
 */
public class ERPublizonQuery implements Parcelable, Comparable {

    /**
     * The optional title of the category, if the query is a category
     * If the category is a query, it has no name.
     */
    private String mTitle;

    public String getQuery() {
        return mQuery;
    }

    /**
     * The query or category of the category
     */
    private String mQuery;

    public ERPublizonQuery(String title, String query) {
        this.mTitle = title;
        this.mQuery = query;
    }

    /**
     * Reads the fields in the same order writeToParcel writes them: title, then query. Changing
     * one side means changing the other.
     */
    public ERPublizonQuery(Parcel in) {
        this.mTitle = in.readString();
        this.mQuery = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.mTitle);
        dest.writeString(this.mQuery);
    }

    public static final Creator<ERPublizonQuery> CREATOR = new Creator<ERPublizonQuery>() {
        @Override
        public ERPublizonQuery createFromParcel(Parcel in) {
            return new ERPublizonQuery(in);
        }

        @Override
        public ERPublizonQuery[] newArray(int size) {
            return new ERPublizonQuery[size];
        }
    };

    @Override
    public int compareTo(@NonNull Object another) {
        // The argument must be an ERPublizonQuery, or this cast throws ClassCastException.
        ERPublizonQuery other = (ERPublizonQuery) another;

        // Orders by title alone, so both titles must be non-null here. Queries with equal titles
        // compare as 0 whatever their query strings.
        return this.mTitle.compareTo(other.getTitle());
    }

    public String getTitle() {
        return this.mTitle;
    }
}
