/*
 * Pairs a guid and a title with a list of ERPublizonQuery objects and moves them through a Parcel.
 * writeToParcel writes the guid, then the title, then the list, and the Parcel constructor reads
 * them back in the same order.
 */
package dk.ralmelin.data.ObjectModel;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class ERPublizonTopic implements Parcelable {
    private String guid;
    private String title;

    private ArrayList<ERPublizonQuery> queries;

    public static final Parcelable.Creator<ERPublizonTopic> CREATOR = new Parcelable.Creator<ERPublizonTopic>() {

        @Override
        public ERPublizonTopic createFromParcel(Parcel source) {
            return new ERPublizonTopic(source);
        }

        @Override
        public ERPublizonTopic[] newArray(int size) {
            return new ERPublizonTopic[size];
        }
    };

    /**
     * The name argument is stored as the title, and the list is kept as the reference passed in.
     */
    public ERPublizonTopic(String guid, String name, ArrayList<ERPublizonQuery> queries) {
        this.guid = guid;
        this.title = name;
        this.queries = queries;
    }

    public String getGuid() {
        return guid;
    }

    public String getTitle() {
        return title;
    }

    public ArrayList<ERPublizonQuery> getQueries() {
        return queries;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(guid);
        dest.writeString(title);
        dest.writeList(queries);
    }

    public ERPublizonTopic(Parcel source) {
        this.guid = source.readString();
        this.title = source.readString();
        // The queries are rebuilt with ERPublizonQuery's class loader, and readArrayList returns
        // an ArrayList, which matches the field type.
        this.queries = source.readArrayList(ERPublizonQuery.class.getClassLoader());
    }
}
