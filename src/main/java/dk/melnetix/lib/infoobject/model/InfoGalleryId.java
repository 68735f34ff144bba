/*
 * Identifies an object by a customer id and a local id, joined as customerId::localId into a
 * global id that alone decides equality and hashing. Instances come from either the two parts, a
 * joined global id, or a Parcel holding all three strings.
 */
package dk.melnetix.lib.infoobject.model;

import android.os.Parcel;
import android.os.Parcelable;

public class InfoGalleryId implements Parcelable {
	private String mLocalId;
	private String mCustomerId;
	private String mGlobalId;
	
	/**
	 * Builds the global id by joining the arguments with "::", for example ("c1", "7") gives
	 * "c1::7".
	 */
	public InfoGalleryId(String customerId, String localId) {
		this.mLocalId = localId != null ? localId : "";
		this.mCustomerId = customerId != null ? customerId : "";
		this.mGlobalId = customerId + "::" + localId;
	}
	
	/**
	 * Splits on "::" and takes the first two pieces, so "c1::7" yields customer "c1" and local
	 * "7". A string without "::" has no second piece and throws ArrayIndexOutOfBoundsException,
	 * and a null string throws NullPointerException.
	 */
	public InfoGalleryId(String globalId) {
		this.mGlobalId = globalId;
		
		String[] splitId = globalId.split("::");
		
		this.mCustomerId = splitId[0];
		this.mLocalId = splitId[1];
	}
	
	public String getLocalId() {
		return mLocalId;
	}
	
	public String getCustomerId() {
		return mCustomerId;
	}
	
	public String getGlobalId() {
		return mGlobalId;
	}

    public static final Parcelable.Creator<InfoGalleryId> CREATOR = new Parcelable.Creator<InfoGalleryId>() {

		@Override
		public InfoGalleryId[] newArray(int size) {
			return new InfoGalleryId[size];
		}

		@Override
		public InfoGalleryId createFromParcel(Parcel parcel) {
			return new InfoGalleryId(parcel);
		}
	};

	/**
	 * Reads local, customer and global id in the same order writeToParcel writes them.
	 */
	public InfoGalleryId(Parcel parcel) {
		this.mLocalId = parcel.readString();
		this.mCustomerId = parcel.readString();
		this.mGlobalId = parcel.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeString(this.getLocalId());
		parcel.writeString(this.getCustomerId());
		parcel.writeString(this.getGlobalId());	}

    @Override
    public boolean equals(Object obj) 
    {
    	if (!(obj instanceof InfoGalleryId)) {
    		return false;
    	}
    	
    	InfoGalleryId other = (InfoGalleryId)obj;
        // Only the global id is compared, so two ids are equal whenever their joined strings
        // match; hashCode uses the same string to stay consistent in hash maps and sets.
        return getGlobalId().equals(other.getGlobalId());
    }
    
    @Override
    public int hashCode() {
        return mGlobalId.hashCode();       
    }
}
