/*
 * Carries one book reference (source, ISBN, retailer id) between Android components as a
 * Parcelable. writeToParcel writes the source's string form, then the ISBN, then the retailer id,
 * and the Parcel constructor reads them back in that same order.
 */
package dk.ralmelin.views.ReadNewsPage;

import android.os.Parcel;
import android.os.Parcelable;

import dk.ralmelin.data.ObjectModel.ERPublizonResource;

public class NewsProduct implements Parcelable {

	public static final Parcelable.Creator<NewsProduct> CREATOR = new Parcelable.Creator<NewsProduct>() {
		@Override
		public NewsProduct createFromParcel(Parcel parcel) {
			return new NewsProduct(parcel);
		}

		@Override
		public NewsProduct[] newArray(int i) {
			return new NewsProduct[i];
		}
	};
	private ERPublizonResource.Source mSource;

	public String getIsbn() {
		return mIsbn;
	}

	private String mIsbn;

	public String getRetailerId() {
		return mRetailerId;
	}

	private String mRetailerId;

	public ERPublizonResource.Source getSource() {
		return mSource;
	}

	public NewsProduct(Parcel parcel) {
		// The stored source string is upper-cased before valueOf, so it must equal a constant name
		// once upper-cased; these reads must stay in writeToParcel's order or the fields get mixed
		// up.
		mSource = ERPublizonResource.Source.valueOf(parcel.readString().toUpperCase());
		mIsbn = parcel.readString();
		mRetailerId = parcel.readString();
	}

	public NewsProduct(ERPublizonResource.Source source, String isbn, String retailerId) {
		this.mSource = source;
		mIsbn = isbn;
		mRetailerId = retailerId;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int i) {
		parcel.writeString(mSource.toString());
		parcel.writeString(mIsbn);
		parcel.writeString(mRetailerId);
	}
}
