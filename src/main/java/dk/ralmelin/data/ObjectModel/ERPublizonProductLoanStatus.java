/*
 * Holds one title's loan status as parsed from JSON by Gson, maps the numeric status to an
 * availability colour and passes between components as a Parcelable.
 */
package dk.ralmelin.data.ObjectModel;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import dk.ralmelin.R;

public class ERPublizonProductLoanStatus implements Parcelable {

	private static final transient String TAG = ERPublizonProductLoanStatus.class.toString();

	/**
	 * Gson fills these fields by matching JSON keys to their exact names, so renaming a field
	 * changes which key is read.
	 */
	private int loanstatus;
	private boolean onchecklist;
	private String ebookid;
	private String source;

	/**
	 * Builds a new Gson on each call; a key missing from the JSON leaves its field at the Java
	 * default of 0, false or null.
	 */
	public static ERPublizonProductLoanStatus fromJson(String json) {
		GsonBuilder gsonBuilder = new GsonBuilder();
		Gson gson = gsonBuilder.create();
		return gson.fromJson(json, ERPublizonProductLoanStatus.class);
	}


	public int getLoanstatus() {
		return loanstatus;
	}

	public boolean isOnchecklist() {
		return onchecklist;
	}

	public String getEbookid() {
		return ebookid;
	}

	public String getSource() {
		return source;
	}

	/**
	 * Statuses 1, 3 and 4 give green, and 0, 2 and 5 give yellow; any other value is logged and
	 * returns -1, which as an ARGB colour int is opaque white.
	 */
	public int getColor(Context context) {
		switch (loanstatus) {
			case 0:
				return context.getResources().getColor(R.color.availability_yellow);
			case 1:
				return context.getResources().getColor(R.color.availability_green);
			case 2:
				return context.getResources().getColor(R.color.availability_yellow);
			case 3:
				return context.getResources().getColor(R.color.availability_green);
			case 4:
				return context.getResources().getColor(R.color.availability_green);
			case 5:
				return context.getResources().getColor(R.color.availability_yellow);
			default:
				Log.e(TAG, "loanstatus colour not implemented");
				return -1;
		}
	}



	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.loanstatus);
		// The boolean is stored as one byte and read back as true for any nonzero byte.
		dest.writeByte(onchecklist ? (byte) 1 : (byte) 0);
		dest.writeString(this.ebookid);
		dest.writeString(this.source);
	}

	public static final Parcelable.Creator<ERPublizonProductLoanStatus> CREATOR = new Parcelable.Creator<ERPublizonProductLoanStatus>() {
		@Override
		public ERPublizonProductLoanStatus createFromParcel(Parcel in) {
			return new ERPublizonProductLoanStatus(in);
		}

		@Override
		public ERPublizonProductLoanStatus[] newArray(int size) {
			return new ERPublizonProductLoanStatus[size];
		}
	};

	/**
	 * Reads in the same order writeToParcel writes: status, flag byte, ebook id, source.
	 */
	private ERPublizonProductLoanStatus(Parcel in) {
		this.loanstatus = in.readInt();
		this.onchecklist = in.readByte() != 0;
		this.ebookid = in.readString();
		this.source = in.readString();
	}
}
