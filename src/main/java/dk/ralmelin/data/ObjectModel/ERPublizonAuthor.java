/*
 * Author record (abstract, inverted name, name, type, URL) with getters and no setters, passed
 * between Android components as a Parcelable. writeToParcel flattens all five fields to strings,
 * and the Parcel constructor, reached through CREATOR, reads them back in the same order and turns
 * the last string back into a URL.
 */
package dk.ralmelin.data.ObjectModel;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.net.MalformedURLException;
import java.net.URL;

public class ERPublizonAuthor implements Parcelable {

    private String mAbstract;
    private String mInvertedName;
    private String mName;
    private String mType;
    private URL mURL;

    /**
     * Class.toString() adds a "class " prefix, so the tag reads "class
     * dk.ralmelin.data.ObjectModel.ERPublizonAuthor".
     */
    private static final String TAG = ERPublizonAuthor.class.toString();

    public ERPublizonAuthor(String anAbstract, String invertedName, String name, String type, URL url) {
        mAbstract = anAbstract;
        mInvertedName = invertedName;
        mName = name;
        mType = type;
        mURL = url;
    }

    public String getAbstract() {
        return mAbstract;
    }

    public String getInvertedName() {
        return mInvertedName;
    }

    public String getName() {
        return mName;
    }

    public String getType() {
        return mType;
    }

    public URL getUrl() {
        return mURL;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(mAbstract);
        out.writeString(mInvertedName);
        out.writeString(mName);
        out.writeString(mType);
        // The URL is flattened to its string form, and a null URL is written as a null string.
        out.writeString(mURL != null ? mURL.toString() : null);
    }

    public static final Parcelable.Creator<ERPublizonAuthor> CREATOR
            = new Parcelable.Creator<ERPublizonAuthor>() {
        public ERPublizonAuthor createFromParcel(Parcel in) {
            return new ERPublizonAuthor(in);
        }

        public ERPublizonAuthor[] newArray(int size) {
            return new ERPublizonAuthor[size];
        }
    };

    public ERPublizonAuthor(Parcel in) {
        mAbstract = in.readString();
        mInvertedName = in.readString();
        mName = in.readString();
        mType = in.readString();
        // Reads must follow the write order above; if the string does not parse as a URL, the
        // error is logged and mURL stays null instead of failing the whole read.
        try {
            mURL = new URL(in.readString());
        } catch (MalformedURLException e) {
            Log.e(TAG, "Reading from parcelable: " + e.getMessage());
        }
    }
}
