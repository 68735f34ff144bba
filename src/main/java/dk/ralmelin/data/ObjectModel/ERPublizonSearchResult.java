/*
 * Carries one page of search results through a Parcel: an int count, a boolean named more, and a
 * list of ERPublizonSearchCollection items. writeToParcel and the Parcel constructor must keep the
 * same order: count, then the flag, then the list.
 */
package dk.ralmelin.data.ObjectModel;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class ERPublizonSearchResult implements Parcelable {
    private int count;
    private boolean more;
    private List<ERPublizonSearchCollection> data;

    public static final Parcelable.Creator<ERPublizonSearchResult> CREATOR = new Parcelable.Creator<ERPublizonSearchResult>() {
        public ERPublizonSearchResult createFromParcel(Parcel in) {
            return new ERPublizonSearchResult(in);
        }

        public ERPublizonSearchResult[] newArray(int size) {
            return new ERPublizonSearchResult[size];
        }
    };

    public ERPublizonSearchResult(int count, boolean more, List<ERPublizonSearchCollection> data) {
        this.count = count;
        this.more = more;
        this.data = data;
    }

    public int getCount() {
        return count;
    }

    public boolean isMore() {
        return more;
    }

    public List<ERPublizonSearchCollection> getData() {
        return data;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.count);
        // The flag is stored as one byte, 1 or 0, and any non-zero byte reads back as true.
        dest.writeByte(this.more ? (byte) 1 : (byte) 0);
        dest.writeList(data);
    }

    public ERPublizonSearchResult(Parcel source) {
        this.count = source.readInt();
        this.more = source.readByte() != 0;
        // The class loader of ERPublizonSearchCollection is passed so the list elements can be
        // recreated from the parcel.
        this.data = source.readArrayList(ERPublizonSearchCollection.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
