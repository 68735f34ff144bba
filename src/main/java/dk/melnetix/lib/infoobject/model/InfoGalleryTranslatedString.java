/*
 * Stores one text in several languages as a map from a language key to its value, and parcels
 * itself by writing that single map. When built from JSON, it copies the map that
 * JSONEncodingHelpers.parseMap produced, so later changes to the caller's map do not reach it.
 */
package dk.melnetix.lib.infoobject.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Translated String with language mapped to translated string
 *
 */
public class InfoGalleryTranslatedString implements Parcelable{
	
	private Map<String,Object> mStrings;

	public InfoGalleryTranslatedString() {
		this.mStrings = new HashMap<String,Object>();
	}

	public InfoGalleryTranslatedString(Map<String,Object> strings) {
		// Copies the given map; a null map throws NullPointerException from the HashMap
		// constructor.
		this.mStrings = new HashMap<String,Object>(strings);
	}


	// Builds a translated string from a map of language to text
	public static InfoGalleryTranslatedString toTranslatedString(Map<String,Object> json){
		return new InfoGalleryTranslatedString(json);
	}

	public String getStringForLanguage(String language){
		// Returns null for an unknown language; a value that is not a String, such as a number
		// from JSON, throws ClassCastException.
		return (String) this.mStrings.get(language);
	}

	public void setStringForLanguage(String string, String language){
		// The text comes first and the language key second; an existing entry for that language is
		// replaced.
		this.mStrings.put(language, string);
	}

	public List<String> getLanguages() {
		List<String> list = new ArrayList<>();
		// Returns a new list, so editing it leaves the map unchanged; the order follows the
		// HashMap and is not fixed.
		list.addAll(this.mStrings.keySet());
		return list;
	}

	/** Superclass implementations **/

	// Parcelable
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeMap(this.mStrings);
	}

	//CREATOR
	public static final Parcelable.Creator<InfoGalleryTranslatedString> CREATOR
			= new Parcelable.Creator<InfoGalleryTranslatedString>() {
		@Override
		public InfoGalleryTranslatedString createFromParcel(Parcel in) {
			return new InfoGalleryTranslatedString(in);
		}

		@Override
		public InfoGalleryTranslatedString[] newArray(int size) {
			return new InfoGalleryTranslatedString[size];
		}
	};

	//this retrieves the Parcel and creates the object
	@SuppressWarnings("unused")
	public InfoGalleryTranslatedString(Parcel in) {
		this.mStrings = new HashMap<>();
		in.readMap(this.mStrings, null);
	}

}
