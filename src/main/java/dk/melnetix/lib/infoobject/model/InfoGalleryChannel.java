/*
 * Turns a channel's JSON object into a typed model and lets Android pass that model between
 * components as a Parcelable. fromJsonObject reads each key as required, converts ids, maps and
 * translated strings through JSONEncodingHelpers, and keeps the raw JSON text next to the parsed
 * fields. writeToParcel and the Parcel constructor move the same fields, without that raw text, in
 * one fixed order that both sides must keep.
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

public class InfoGalleryChannel implements Parcelable, JSONEncoding {

	private String jsonString;
	private InfoGalleryId mId;
	private List<InfoGalleryId> mInfoObjectIds;
	private Map<String, Object> mMetaData;
	private InfoGalleryTranslatedString mName;
	private InfoGalleryTranslatedString mDescription;
	private Map<String, Object> mPermissions;
	private int mCreated;
	private int mUpdated;
	private List<InfoGalleryId> mSharedWithCustomerIds;
	private int mInfoObjectCount;
	
	/**
	 * Uses getJSONObject, getJSONArray and getInt, which throw JSONException when a key is missing
	 * or holds the wrong JSON type, so the input must carry every key read below or no channel is
	 * built.
	 */
	public static InfoGalleryChannel fromJsonObject(JSONObject jsonObject) throws JSONException {
		InfoGalleryChannel infoGalleryChannel = new InfoGalleryChannel();
		
		// The raw text is stored first so getJsonString can hand back the object exactly as it was
		// received.
		infoGalleryChannel.setJsonString(jsonObject.toString());
		
		infoGalleryChannel.mId = JSONEncodingHelpers.parseId(jsonObject.getJSONObject("id"));

		JSONArray infoObjectIds = jsonObject.getJSONArray("infoObjectIds");
		 // An empty array leaves mInfoObjectIds null rather than empty, so callers of
		 // getInfoObjectIds must check for null; for example [] gives null, while two id objects
		 // give a list of two.
		 if (infoObjectIds.length() != 0) {
			infoGalleryChannel.mInfoObjectIds = new ArrayList<InfoGalleryId>();
			
			for (int i = 0; i < infoObjectIds.length(); i++) {
				infoGalleryChannel.mInfoObjectIds.add(JSONEncodingHelpers.parseId(infoObjectIds.getJSONObject(i)));
			}
		}
		infoGalleryChannel.mMetaData = JSONEncodingHelpers.parseMap(jsonObject.getJSONObject("metadata"));
		// Name and description are first flattened into a plain map and then wrapped as translated
		// strings.
		infoGalleryChannel.mName = InfoGalleryTranslatedString.toTranslatedString(JSONEncodingHelpers.parseMap(jsonObject.getJSONObject("name")));
		infoGalleryChannel.mDescription = InfoGalleryTranslatedString.toTranslatedString(JSONEncodingHelpers.parseMap(jsonObject.getJSONObject("description")));
		infoGalleryChannel.mPermissions = JSONEncodingHelpers.parseMap(jsonObject.getJSONObject("permissions"));
		infoGalleryChannel.mCreated = jsonObject.getInt("created");
		infoGalleryChannel.mUpdated = jsonObject.getInt("updated");
		
		JSONArray sharedWithCustomerId = jsonObject.getJSONArray("sharedWithCustomerIds");
		 // Same rule as for infoObjectIds: an empty sharedWithCustomerIds array leaves the list
		 // null.
		 if (sharedWithCustomerId.length() != 0) {
			infoGalleryChannel.mSharedWithCustomerIds = new ArrayList<InfoGalleryId>();
			
			for (int i = 0; i < sharedWithCustomerId.length(); i++) {
				infoGalleryChannel.mSharedWithCustomerIds.add(JSONEncodingHelpers.parseId(sharedWithCustomerId.getJSONObject(i)));
			}
		}
		infoGalleryChannel.mInfoObjectCount = jsonObject.getInt("infoObjectCount");
		
		return infoGalleryChannel;
	}

	@Override
	public String getJsonString() {
		return jsonString;
	}
	
	public void setJsonString(String jsonString) {
		this.jsonString = jsonString;
	}

	public InfoGalleryId getId() {
		return mId;
	}

	public List<InfoGalleryId> getInfoObjectIds() {
		return mInfoObjectIds;
	}

	public Map<String, Object> getMetaData() {
		return mMetaData;
	}

	public InfoGalleryTranslatedString getName() {
		return mName;
	}

	public InfoGalleryTranslatedString getDescription() {
		return mDescription;
	}

	public Map<String, Object> getPermissions() {
		return mPermissions;
	}

	public int getCreated() {
		return mCreated;
	}

	public int getUpdated() {
		return mUpdated;
	}

	public List<InfoGalleryId> getSharedWithCustomerIds() {
		return mSharedWithCustomerIds;
	}

	public int getInfoObjectCount() {
		return mInfoObjectCount;
	}

	public InfoGalleryChannel() {

	}

    /**
     * Android calls this creator to rebuild channels from a Parcel, one at a time or as an array.
     */
    public static final Parcelable.Creator<InfoGalleryChannel> CREATOR = new Parcelable.Creator<InfoGalleryChannel>() {

		@Override
		public InfoGalleryChannel[] newArray(int size) {
			return new InfoGalleryChannel[size];
		}

		@Override
		public InfoGalleryChannel createFromParcel(Parcel parcel) {
			return new InfoGalleryChannel(parcel);
		}
	};

	/**
	 * Reads fields in exactly the order writeToParcel writes them, so reordering either side
	 * misreads every later field. The lists and maps are allocated here before being filled, so
	 * after unparcelling they are never null even where fromJsonObject had left them null.
	 * jsonString is not in the parcel and stays null.
	 */
	public InfoGalleryChannel(Parcel parcel) {
		this.mId = (InfoGalleryId) parcel.readValue(null);
		this.mInfoObjectIds = new ArrayList<InfoGalleryId>();
		parcel.readList(this.mInfoObjectIds, null);
		this.mMetaData = new HashMap<String,Object>();
		parcel.readMap(this.mMetaData, null);
		this.mName = (InfoGalleryTranslatedString) parcel.readValue(null);
		this.mDescription = (InfoGalleryTranslatedString) parcel.readValue(null);
		this.mPermissions = new HashMap<String,Object>();
		parcel.readMap(this.mPermissions, null);
		this.mCreated = parcel.readInt();
		this.mUpdated = parcel.readInt();
		this.mSharedWithCustomerIds = new ArrayList<InfoGalleryId>();
		parcel.readList(this.mSharedWithCustomerIds, null);
		this.mInfoObjectCount = parcel.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		// The order of writes here is the wire format the Parcel constructor depends on.
		parcel.writeValue(this.getId());
		parcel.writeList(this.getInfoObjectIds());
		parcel.writeMap(this.getMetaData());
		parcel.writeValue(this.getName());
		parcel.writeValue(this.getDescription());
		parcel.writeMap(this.getPermissions());
		parcel.writeInt(this.getCreated());
		parcel.writeInt(this.getUpdated());
		parcel.writeList(this.getSharedWithCustomerIds());
		parcel.writeInt(this.getInfoObjectCount());
	}
}
