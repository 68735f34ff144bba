package dk.melnetix.lib.infoobject.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Region of a media item. It carries no data; it is Parcelable so media region lists can be
 * parcelled.
 */
public class InfoGalleryRegion implements Parcelable {

	public static final Parcelable.Creator<InfoGalleryRegion> CREATOR = new Parcelable.Creator<InfoGalleryRegion>() {
		public InfoGalleryRegion createFromParcel(Parcel in) {
			return new InfoGalleryRegion();
		}

		public InfoGalleryRegion[] newArray(int size) {
			return new InfoGalleryRegion[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
	}
}
