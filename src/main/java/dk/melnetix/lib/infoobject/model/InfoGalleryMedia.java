/*
 * Holds one gallery media item and moves it between two forms. fromJsonObject builds it from a
 * JSON object and passes the nested ids, translated texts and media files to JSONEncodingHelpers,
 * InfoGalleryTranslatedString and InfoGalleryMediaFile. The Parcelable half writes the item to an
 * Android Parcel and reads it back, one field at a time. The JSON path leaves regions, alternate
 * encodings and tags null when their arrays are empty, but the Parcel constructor always creates
 * those lists. writeToParcel and the Parcel constructor must keep the same field order and the
 * same read and write kinds, or every later field is read from the wrong position.
 */
package dk.melnetix.lib.infoobject.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * InfoGallery Media.
 *
 */
public class InfoGalleryMedia implements Parcelable{

	private InfoGalleryId mId;

	private InfoGalleryTranslatedString mName;

	private InfoGalleryMediaFile mOriginalMediaFile;

	private boolean mHidden;

	private InfoGalleryTranslatedString mSource;

	private InfoGalleryTranslatedString mDescription;

	private InfoGalleryTranslatedString mInThePicture;

	private String mYear;

	private String mType;

	/**
	 * Unlike regions, alternate encodings and tags, this list is non-null after both constructors
	 * and after fromJsonObject; an empty JSON array gives an empty list.
	 */
	private List<InfoGalleryMediaFile> mThumbnailMediaFiles;

	private InfoGalleryId mOwnerId;

	private List<InfoGalleryRegion> mRegions;

	private List<InfoGalleryMediaFile> mAlternateEncodingMediaFiles;

	private Map<String,Object> mPermissions;

	private List<String> mTags;

	public InfoGalleryMedia() {

		this.mThumbnailMediaFiles = new ArrayList<>();

	}

	// Builds a media object from its JSON representation
	public static InfoGalleryMedia fromJsonObject(JSONObject json) throws JSONException {

		// Each step uses a getX call, so a missing key or a wrong JSON type throws JSONException
		// and no partly built object is returned.
		InfoGalleryMedia media = new InfoGalleryMedia();

		media.mId = JSONEncodingHelpers.parseId(json.getJSONObject("id"));

		// parseMap drops keys that start with "__", so those entries never become languages; the
		// resulting map is then copied into the translated string.
		media.mName = InfoGalleryTranslatedString.toTranslatedString(JSONEncodingHelpers.parseMap(json.getJSONObject("name")));

		// get returns the raw value, and InfoGalleryMediaFile.fromJsonObject casts it to
		// JSONObject, so a non-object value throws ClassCastException rather than JSONException.
		media.mOriginalMediaFile = InfoGalleryMediaFile.fromJsonObject(json.get("originalMediaFile"));

		// The value must be a JSON boolean: the cast unboxes a Boolean, and a string such as
		// "true" fails with ClassCastException.
		media.mHidden = (boolean) json.get("hidden");

		media.mSource = InfoGalleryTranslatedString.toTranslatedString(JSONEncodingHelpers.parseMap(json.getJSONObject("source")));

		media.mDescription = InfoGalleryTranslatedString.toTranslatedString(JSONEncodingHelpers.parseMap(json.getJSONObject("description")));

		media.mInThePicture = InfoGalleryTranslatedString.toTranslatedString(JSONEncodingHelpers.parseMap(json.getJSONObject("inThePicture")));

		media.mYear = json.getString("year");

		media.mType = json.getString("type");


		//THUMBNAIL MEDIA FILES
		media.mThumbnailMediaFiles = new ArrayList<>();
		// This replaces the list from the constructor. An empty array leaves it empty rather than
		// null, and each element must be a JSON object.
		JSONArray jsonArray = json.getJSONArray("thumbnailMediaFiles");
		for(int i = 0;i < jsonArray.length(); i++){
			media.mThumbnailMediaFiles.add(InfoGalleryMediaFile.fromJsonObject(jsonArray.getJSONObject(i)));
		}

		media.mOwnerId = JSONEncodingHelpers.parseId(json.getJSONObject("ownerId"));


		//if the regions are empty, i will leave them as NULL
		jsonArray = json.getJSONArray("regions");
		// Entries are counted but never read. An array of 3 entries of any kind gives 3 regions,
		// and an empty array keeps mRegions null.
		if (jsonArray.length() != 0) {

			media.mRegions = new ArrayList<>();

			for(int i = 0;i < jsonArray.length(); i++){
				// InfoGalleryRegion carries no data, so one empty region stands for each entry.
				media.mRegions.add(new InfoGalleryRegion());
			}
		}

		//if the alternateEncondingMediaFiles are empty, i will leave them as NULL
		jsonArray = json.getJSONArray("alternateEncodingMediaFiles");
		if (jsonArray.length() != 0) {

			media.mAlternateEncodingMediaFiles = new ArrayList<>();
			for(int i = 0;i < jsonArray.length(); i++){
				// Each alternate encoding goes through the same parser as the original file, so it
				// needs the same full set of keys.
				media.mAlternateEncodingMediaFiles.add(InfoGalleryMediaFile.fromJsonObject(jsonArray.getJSONObject(i)));
			}
		}

		// Unlike the optional list fields, permissions is always a map here; it is empty when the
		// JSON object has no keys or only "__" keys.
		media.mPermissions = JSONEncodingHelpers.parseMap(json.getJSONObject("permissions"));


		//if the tags are empty, i will leave them as NULL
		jsonArray = json.getJSONArray("tags");
		if (jsonArray.length() != 0){

			media.mTags = new ArrayList<>();
			for(int i = 0;i < jsonArray.length(); i++){
				media.mTags.add(jsonArray.getString(i));
			}

		}

		return media;
	}

	public JSONObject toJSONObject(){

		return null;

	}

	public void setId(InfoGalleryId mId) {
		this.mId = mId;
	}

	public void setName(InfoGalleryTranslatedString mName) {
		this.mName = mName;
	}

	public void setOriginalMediaFile(InfoGalleryMediaFile mOriginalMediaFile) {
		this.mOriginalMediaFile = mOriginalMediaFile;
	}

	public void setHidden(boolean mHidden) {
		this.mHidden = mHidden;
	}

	public void setSource(InfoGalleryTranslatedString mSource) {
		this.mSource = mSource;
	}

	public void setDescription(InfoGalleryTranslatedString mDescription) {
		this.mDescription = mDescription;
	}

	public void setInThePicture(InfoGalleryTranslatedString mInThePicture) {
		this.mInThePicture = mInThePicture;
	}

	public void setYear(String mYear) {
		this.mYear = mYear;
	}

	public void setType(String mType) {
		this.mType = mType;
	}

	public void setThumbnailMediaFiles(List<InfoGalleryMediaFile> mThumbnailMediaFiles) {
		this.mThumbnailMediaFiles = mThumbnailMediaFiles;
	}

	public void setOwnerId(InfoGalleryId mOwnerId) {
		this.mOwnerId = mOwnerId;
	}

	public void setRegions(List<InfoGalleryRegion> mRegions) {
		this.mRegions = mRegions;
	}

	public void setAlternateEncodingMediaFiles(List<InfoGalleryMediaFile> mAlternateEncodingMediaFiles) {
		this.mAlternateEncodingMediaFiles = mAlternateEncodingMediaFiles;
	}

	public void setPermissions(Map<String, Object> mPermissions) {
		this.mPermissions = mPermissions;
	}

	public void setTags(List<String> mTags) {
		this.mTags = mTags;
	}

	public InfoGalleryId getId() {
		return mId;
	}

	public InfoGalleryTranslatedString getName() {
		return mName;
	}

	public InfoGalleryMediaFile getOriginalMediaFile() {
		return mOriginalMediaFile;
	}

	public boolean getHidden() {
		return mHidden;
	}

	public InfoGalleryTranslatedString getSource() {
		return mSource;
	}

	public InfoGalleryTranslatedString getDescription() {
		return mDescription;
	}

	public InfoGalleryTranslatedString getInThePicture() {
		return mInThePicture;
	}

	public String getYear() {
		return mYear;
	}

	public String getType() {
		return mType;
	}

	/**
	 * Getters return the stored collections themselves, so a caller's changes to a returned list
	 * or map change this object.
	 */
	public List<InfoGalleryMediaFile> getThumbnailMediaFiles() {
		return mThumbnailMediaFiles;
	}

	public InfoGalleryId getOwnerId() {
		return mOwnerId;
	}

	public List<InfoGalleryRegion> getRegions() {
		return mRegions;
	}

	/**
	 * Does the same assignment as setRegions: the given list replaces mRegions as is.
	 */
	public void setRegion(List<InfoGalleryRegion> regions){
		this.mRegions = regions;
	}

	public List<InfoGalleryMediaFile> getAlternateEncodingMediaFiles() {
		return mAlternateEncodingMediaFiles;
	}

	public Map<String, Object> getPermissions() {
		return mPermissions;
	}

	public List<String> getTags() {
		return mTags;
	}

	/** Superclass implementations **/

	// Parcelable
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

		// The order here is the contract with the Parcel constructor below: id, name, original
		// file, hidden, source, description, in-the-picture, year, type, thumbnails, owner,
		// regions, alternates, permissions, tags.
		dest.writeValue(getId());
		dest.writeValue(getName());
		dest.writeValue(getOriginalMediaFile());
		// getHidden is boxed to a Boolean here and unboxed again after readValue.
		dest.writeValue(getHidden());
		dest.writeValue(getSource());
		dest.writeValue(getDescription());
		dest.writeValue(getInThePicture());
		dest.writeString(getYear());
		dest.writeString(getType());
		dest.writeList(getThumbnailMediaFiles());
		dest.writeValue(getOwnerId());
		// This list may be null after fromJsonObject. The constructor below fills a new empty
		// list, so after the round trip the field is a list.
		dest.writeList(getRegions());
		dest.writeList(getAlternateEncodingMediaFiles());
		dest.writeMap(getPermissions());
		dest.writeList(getTags());

	}


	/**
	 * Android uses this CREATOR to rebuild single objects and arrays of them from a Parcel.
	 */
	public static final Parcelable.Creator<InfoGalleryMedia> CREATOR
			= new Parcelable.Creator<InfoGalleryMedia>() {
		@Override
		public InfoGalleryMedia createFromParcel(Parcel in) {
			return new InfoGalleryMedia(in);
		}

		@Override
		public InfoGalleryMedia[] newArray(int size) {
			return new InfoGalleryMedia[size];
		}
	};

	//this retrieves the Parcel and creates the object
	@SuppressWarnings("unused")
	public InfoGalleryMedia(Parcel in) {

		// Each cast must match the value written at the same position in writeToParcel, or a
		// ClassCastException follows.
		this.mId = (InfoGalleryId) in.readValue(null);

		this.mName = (InfoGalleryTranslatedString) in.readValue(null);

		this.mOriginalMediaFile = (InfoGalleryMediaFile) in.readValue(null);

		this.mHidden = (Boolean) in.readValue(null);

		this.mSource = (InfoGalleryTranslatedString) in.readValue(null);

		this.mDescription = (InfoGalleryTranslatedString) in.readValue(null);

		this.mInThePicture = (InfoGalleryTranslatedString) in.readValue(null);

		this.mYear = in.readString();

		this.mType = in.readString();

		// Each collection starts as a new instance that readList or readMap fills in place, so
		// none of the five collections is null after unparcelling.
		this.mThumbnailMediaFiles = new ArrayList<>();
		in.readList(this.mThumbnailMediaFiles, null);

		this.mOwnerId = (InfoGalleryId) in.readValue(null);

		this.mRegions = new ArrayList<>();
		in.readList(this.mRegions, null);

		this.mAlternateEncodingMediaFiles = new ArrayList<>();
		in.readList(this.mAlternateEncodingMediaFiles, null);

		this.mPermissions = new HashMap<>();
		in.readMap(this.mPermissions, null);

		this.mTags = new ArrayList<>();
		in.readList(this.mTags, null);

	}

}
