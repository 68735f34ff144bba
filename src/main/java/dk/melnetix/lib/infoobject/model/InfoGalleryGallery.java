/*
 * Turns a gallery's JSON object into a typed model and lets Android pass it between components as
 * a Parcelable. Unlike the channel model, fromJsonObject treats every key as optional, so a
 * partial object still yields an instance whose missing fields keep Java defaults. writeToParcel
 * and the Parcel constructor move the parsed fields, without the raw JSON text, in one fixed
 * order, boxing the booleans and writing strings and ids as nullable values.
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

public class InfoGalleryGallery implements Parcelable, JSONEncoding {

	private String jsonString;
	private InfoGalleryId mId;
	private InfoGalleryTranslatedString mName;
	private InfoGalleryTranslatedString mTitle;
	private InfoGalleryTranslatedString mDescription;
	private boolean mRssEnabled;
	private String mRssUrl;
	private String mRssName;
	private InfoGalleryId mRssIconMediaId;
	private boolean mInteractive;
	private boolean mTouchscreen;
	private InfoGalleryId mModuleId;
	private InfoGalleryId mSkinId;
	private InfoGalleryId mOwnerId;
	private List<InfoGalleryId> mChannelIds;
	private int mInfoObjectCount;
	private String mScreenshotThumbUrl;
	private int mScreenshotThumbTime;
	private Map<String, Object> mMetadata;
	private Map<String, Object> mPermissions;
	private int mCreated;
	private int mUpdated;
	
	public InfoGalleryGallery() {
		
	}
	
	@Override
	public String getJsonString() {
		return jsonString;
	}
	
	public void setJsonString(String jsonString) {
		this.jsonString = jsonString;
	}

	/**
	 * Each field is guarded by isNull, which is true both for an absent key and for an explicit
	 * JSON null, so neither case throws. A present key of the wrong type, such as a string where
	 * an object is expected, still throws JSONException from the getter.
	 */
	public static InfoGalleryGallery fromJsonObject(JSONObject jsonObject) throws JSONException {
		InfoGalleryGallery infoGalleryGallery = new InfoGalleryGallery();
		
		// Keeps the input text so getJsonString can return the object as received.
		infoGalleryGallery.setJsonString(jsonObject.toString());
		
		if (!jsonObject.isNull("id")) {
			infoGalleryGallery.mId = JSONEncodingHelpers.parseId(jsonObject.getJSONObject("id"));
		}
		if (!jsonObject.isNull("name")) {
			infoGalleryGallery.mName = InfoGalleryTranslatedString.toTranslatedString(JSONEncodingHelpers.parseMap(jsonObject.getJSONObject("name")));
		}
		if (!jsonObject.isNull("title")) {
			infoGalleryGallery.mTitle = InfoGalleryTranslatedString.toTranslatedString(JSONEncodingHelpers.parseMap(jsonObject.getJSONObject("title")));
		}
		if (!jsonObject.isNull("description")) {
			infoGalleryGallery.mDescription = InfoGalleryTranslatedString.toTranslatedString(JSONEncodingHelpers.parseMap(jsonObject.getJSONObject("description")));
		}
		// If rssEnabled, interactive or touchscreen is absent or null, the field stays false, so a
		// missing flag cannot be told apart from an explicit false.
		if (!jsonObject.isNull("rssEnabled")) {
			infoGalleryGallery.mRssEnabled = jsonObject.getBoolean("rssEnabled");
		}
		if (!jsonObject.isNull("rssUrl")) {
			infoGalleryGallery.mRssUrl = jsonObject.getString("rssUrl");
		}
		if (!jsonObject.isNull("rssName")) {
			infoGalleryGallery.mRssName = jsonObject.getString("rssName");
		}
		if (!jsonObject.isNull("rssIconMediaId")) {
			infoGalleryGallery.mRssIconMediaId = JSONEncodingHelpers.parseId(jsonObject.getJSONObject("rssIconMediaId"));
		}
		if (!jsonObject.isNull("interactive")) {
			infoGalleryGallery.mInteractive= jsonObject.getBoolean("interactive");
		}
		if (!jsonObject.isNull("touchscreen")) {
			infoGalleryGallery.mTouchscreen = jsonObject.getBoolean("touchscreen");
		}
		if (!jsonObject.isNull("moduleId")) {
			infoGalleryGallery.mModuleId = JSONEncodingHelpers.parseId(jsonObject.getJSONObject("moduleId"));
		}
		if (!jsonObject.isNull("skinId")) {
			infoGalleryGallery.mSkinId = JSONEncodingHelpers.parseId(jsonObject.getJSONObject("skinId"));
		}
		if (!jsonObject.isNull("ownerUserId")) {
			infoGalleryGallery.mOwnerId = JSONEncodingHelpers.parseId(jsonObject.getJSONObject("ownerUserId"));
		}
		// An absent channelIds key and an empty array both leave mChannelIds null; only a
		// non-empty array creates the list, for example three id objects give a list of three.
		if (!jsonObject.isNull("channelIds")) {
			JSONArray channelids = jsonObject.getJSONArray("channelIds");
			
			 if (channelids.length() != 0) {
				infoGalleryGallery.mChannelIds = new ArrayList<InfoGalleryId>();
				
				for (int i = 0; i < channelids.length(); i++) {
					infoGalleryGallery.mChannelIds.add(JSONEncodingHelpers.parseId(channelids.getJSONObject(i)));
				}
			}
		}
		// Absent or null int fields keep 0, so a count of 0 may mean either zero objects or no
		// value sent.
		if (!jsonObject.isNull("infoObjectCount")) {
			infoGalleryGallery.mInfoObjectCount = jsonObject.getInt("infoObjectCount");
		}
		if (!jsonObject.isNull("screenshotThumbUrl")) {
			infoGalleryGallery.mScreenshotThumbUrl = jsonObject.getString("screenshotThumbUrl");
		}
		if (!jsonObject.isNull("screenshotThumbTime")) {
			infoGalleryGallery.mScreenshotThumbTime = jsonObject.getInt("screenshotThumbTime");
		}
		if (!jsonObject.isNull("metadata")) {
			infoGalleryGallery.mMetadata = JSONEncodingHelpers.parseMap(jsonObject.getJSONObject("metadata"));
		}
		if (!jsonObject.isNull("permissions")) {
			infoGalleryGallery.mPermissions = JSONEncodingHelpers.parseMap(jsonObject.getJSONObject("permissions"));
		}
		if (!jsonObject.isNull("created")) {
			infoGalleryGallery.mCreated = jsonObject.getInt("created");
		}
		if (!jsonObject.isNull("updated")) {
			infoGalleryGallery.mUpdated = jsonObject.getInt("updated");
		}
		
		return infoGalleryGallery;
	}

	public InfoGalleryId getId() {
		return mId;
	}

	public InfoGalleryTranslatedString getName() {
		return mName;
	}
	
	public InfoGalleryTranslatedString getTitle() {
		return mTitle;
	}

	public InfoGalleryTranslatedString getDescription() {
		return mDescription;
	}

	public boolean getRssEnabled() {
		return mRssEnabled;
	}

	public String getRssUrl() {
		return mRssUrl;
	}

	public String getRssName() {
		return mRssName;
	}

	public InfoGalleryId getRssIconMediaId() {
		return mRssIconMediaId;
	}

	public boolean getInteractive() {
		return mInteractive;
	}

	public boolean getTouchScreen() {
		return mTouchscreen;
	}

	public InfoGalleryId getModuleId() {
		return mModuleId;
	}
	
	public InfoGalleryId getSkinId() {
		return mSkinId;
	}

	public InfoGalleryId getOwnerId() {
		return mOwnerId;
	}

	public List<InfoGalleryId> getChannelIds() {
		return mChannelIds;
	}

	public int getInfoObjectCount() {
		return mInfoObjectCount;
	}

	public String getScreenshotThumbUrl() {
		return mScreenshotThumbUrl;
	}

	public int getScreenshotThumbTime() {
		return mScreenshotThumbTime;
	}

	public Map<String, Object> getMetaData() {
		return mMetadata;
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
	
    /**
     * Android calls this creator to rebuild galleries from a Parcel, one at a time or as an array.
     */
    public static final Parcelable.Creator<InfoGalleryGallery> CREATOR = new Parcelable.Creator<InfoGalleryGallery>() {

		@Override
		public InfoGalleryGallery[] newArray(int size) {
			return new InfoGalleryGallery[size];
		}

		@Override
		public InfoGalleryGallery createFromParcel(Parcel parcel) {
			return new InfoGalleryGallery(parcel);
		}
	};
	
	/**
	 * Reads fields in exactly the order writeToParcel writes them; any change to one side must be
	 * mirrored in the other. jsonString is not part of the parcel, so it stays null on an instance
	 * built here.
	 */
	public InfoGalleryGallery(Parcel parcel) {
		mId = (InfoGalleryId) parcel.readValue(null);
		mName = (InfoGalleryTranslatedString) parcel.readValue(null);
		mTitle = (InfoGalleryTranslatedString) parcel.readValue(null);
		mDescription = (InfoGalleryTranslatedString) parcel.readValue(null);
		// The boolean was written boxed with writeValue, so it comes back as a Boolean and is
		// unboxed into the primitive field.
		mRssEnabled = (Boolean) parcel.readValue(null);
		// Strings go through writeString and readString, which carry null as well as text, so a
		// missing rssUrl survives the round trip as null.
		mRssUrl = parcel.readString();
		mRssName = parcel.readString();
		mRssIconMediaId = (InfoGalleryId) parcel.readValue(null);
		mInteractive = (Boolean) parcel.readValue(null);
		mTouchscreen = (Boolean) parcel.readValue(null);
		mModuleId = (InfoGalleryId) parcel.readValue(null);
		mSkinId = (InfoGalleryId) parcel.readValue(null);
		mOwnerId = (InfoGalleryId) parcel.readValue(null);
		// The list and maps are allocated before filling, so after unparcelling getChannelIds,
		// getMetaData and getPermissions never return null, even where fromJsonObject left them
		// null.
		mChannelIds = new ArrayList<InfoGalleryId>();
		parcel.readList(mChannelIds, null);
		mInfoObjectCount = parcel.readInt();
		mScreenshotThumbUrl = parcel.readString();
		mScreenshotThumbTime = parcel.readInt();
		mMetadata = new HashMap<String,Object>();
		parcel.readMap(this.mMetadata, null);
		mPermissions = new HashMap<String,Object>();
		parcel.readMap(this.mPermissions, null);
		mCreated = parcel.readInt();
		mUpdated = parcel.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		// This sequence of writes is the wire format the Parcel constructor reads back field by
		// field.
		parcel.writeValue(this.getId());
		parcel.writeValue(this.getName());
		parcel.writeValue(this.getTitle());
		parcel.writeValue(this.getDescription());
		// The primitive booleans are autoboxed here to match the Boolean casts on the reading
		// side.
		parcel.writeValue(this.getRssEnabled());
		parcel.writeString(this.getRssUrl());
		parcel.writeString(this.getRssName());
		parcel.writeValue(this.getRssIconMediaId());
		parcel.writeValue(this.getInteractive());
		parcel.writeValue(this.getTouchScreen());
		parcel.writeValue(this.getModuleId());
		parcel.writeValue(this.getSkinId());
		parcel.writeValue(this.getOwnerId());
		parcel.writeList(this.getChannelIds());
		parcel.writeInt(this.getInfoObjectCount());
		parcel.writeString(this.getScreenshotThumbUrl());
		parcel.writeInt(this.getScreenshotThumbTime());
		parcel.writeMap(this.getMetaData());
		parcel.writeMap(this.getPermissions());
		parcel.writeInt(this.getCreated());
		parcel.writeInt(this.getUpdated());
	}
}
