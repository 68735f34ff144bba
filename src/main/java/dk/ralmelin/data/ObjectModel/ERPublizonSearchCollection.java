/*
 * Pairs a size count with a list of search records and passes both through a Parcel. The count is
 * stored separately and is not derived from the list.
 */
package dk.ralmelin.data.ObjectModel;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class ERPublizonSearchCollection implements Parcelable {

    public static final Parcelable.Creator<ERPublizonSearchCollection> CREATOR = new Parcelable.Creator<ERPublizonSearchCollection>() {
        public ERPublizonSearchCollection createFromParcel(Parcel in) {
            return new ERPublizonSearchCollection(in);
        }

        public ERPublizonSearchCollection[] newArray(int size) {
            return new ERPublizonSearchCollection[size];
        }
    };
    private int size;
    private List<ERPublizonSearchRecord> searchRecords;

    public ERPublizonSearchCollection(int size, List<ERPublizonSearchRecord> result) {
        this.size = size;
        this.searchRecords = result;
    }

    public int getSize() {
        return this.size;
    }

    public List<ERPublizonSearchRecord> getSearchRecords() {
        return this.searchRecords;
    }

    public int describeContents() {
        return 0;
    }

    /**
     * writeList writes each element with Parcel.writeValue, so every record must be a type it
     * supports. A null list is written as -1.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(size);
        out.writeList(searchRecords);
    }

    public ERPublizonSearchCollection(Parcel in) {
        size = in.readInt();
        // The records' class loader is needed to rebuild them. The result is always an ArrayList,
        // and a null list comes back as null.
        searchRecords = in.readArrayList(ERPublizonSearchRecord.class.getClassLoader());
    }
}
