/*
 * Holds one encoded file of a media item, mostly as text values plus a few integer measures, and
 * converts it from JSON and to and from an Android Parcel. InfoGalleryMedia calls fromJsonObject
 * for the original file, the thumbnail files and the alternate-encoding files. fromJsonObject
 * needs every key to be present and leaves the platform list null when its array is empty.
 * writeToParcel and the Parcel constructor mirror each other value by value, so adding or moving a
 * field means changing both in the same way.
 */
package dk.melnetix.lib.infoobject.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * InfoGallery Media file.
 *
 */
public class InfoGalleryMediaFile implements Parcelable{

	private String mType;

	private String mUrl;

	private String mMimeType;

	private String mState;

	private String mStateMessage;

	/**
	 * Taken from the JSON as given; nothing here checks its range.
	 */
	private int mConversionProgress;

	private String mVideoStreamEncoding;

	private String mAudioStreamEncoding;

	private String mVideoContainerFormat;

	private int mFrameRate;

	private int mBitRate;

	private int mHeight;

	private int mWidth;

	private String mImageFormat;

	private String mVimeoUrl;

	private String mYoutubeUrl;

	/**
	 * This list is null after fromJsonObject when the array is empty, but it is always a list
	 * after unparcelling.
	 */
	private List<String> mPlatforms;

	//Constructor
	public InfoGalleryMediaFile() {
		// Only the URL gets a non-null default; every other string starts as null and every int
		// starts at 0.
		this.mUrl = "";
	}

	//instances a new mediafile object from a json object
	public static InfoGalleryMediaFile fromJsonObject(Object o) throws JSONException {

		// The parameter is typed Object so callers can pass json.get(...) directly; anything other
		// than a JSONObject throws ClassCastException here.
		JSONObject json = (JSONObject) o;
		InfoGalleryMediaFile mediaFile = new InfoGalleryMediaFile();

		// All sixteen scalar keys are required, and any missing key makes getString or getInt
		// throw JSONException.
		mediaFile.mType = json.getString("type");
		mediaFile.mUrl = json.getString("url");
		mediaFile.mMimeType = json.getString("mimeType");
		mediaFile.mState = json.getString("state");
		mediaFile.mStateMessage = json.getString("stateMessage");
		mediaFile.mConversionProgress = json.getInt("conversionProgress");
		mediaFile.mVideoStreamEncoding = json.getString("videoStreamEncoding");
		mediaFile.mAudioStreamEncoding = json.getString("audioStreamEncoding");
		mediaFile.mVideoContainerFormat = json.getString("videoContainerFormat");
		mediaFile.mFrameRate = json.getInt("frameRate");
		mediaFile.mBitRate = json.getInt("bitRate");
		mediaFile.mHeight = json.getInt("height");
		mediaFile.mWidth = json.getInt("width");
		mediaFile.mImageFormat = json.getString("imageFormat");
		mediaFile.mVimeoUrl = json.getString("vimeoUrl");
		mediaFile.mYoutubeUrl = json.getString("youtubeUrl");

		//if the platforms are empty, i will leave them as NULL
		JSONArray jsonArray = json.getJSONArray("platforms");
		// The platforms key is required too. For example, ["a","b"] becomes a two-item list.
		if (jsonArray.length() != 0){

			mediaFile.mPlatforms = new ArrayList<>();
			for(int i = 0;i < jsonArray.length(); i++){
				mediaFile.mPlatforms.add(jsonArray.getString(i));
			}

		}

		return mediaFile;
	}

	public void setType(String mType) {
		this.mType = mType;
	}

	public void setUrl(String mUrl) {
		this.mUrl = mUrl;
	}

	public void setMimeType(String mMimeType) {
		this.mMimeType = mMimeType;
	}

	public void setState(String mState) {
		this.mState = mState;
	}

	public void setStateMessage(String mStateMessage) {
		this.mStateMessage = mStateMessage;
	}

	public void setConversionProgress(int mConversionProgress) {
		this.mConversionProgress = mConversionProgress;
	}

	public void setVideoStreamEncoding(String mVideoStreamEncoding) {
		this.mVideoStreamEncoding = mVideoStreamEncoding;
	}

	public void setAudioStreamEncoding(String mAudioStreamEncoding) {
		this.mAudioStreamEncoding = mAudioStreamEncoding;
	}

	public void setVideoContainerFormat(String mVideoContainerFormat) {
		this.mVideoContainerFormat = mVideoContainerFormat;
	}

	public void setFrameRate(int mFrameRate) {
		this.mFrameRate = mFrameRate;
	}

	public void setBitRate(int mBitRate) {
		this.mBitRate = mBitRate;
	}

	public void setHeight(int mHeight) {
		this.mHeight = mHeight;
	}

	public void setWidth(int mWidth) {
		this.mWidth = mWidth;
	}

	public void setImageFormat(String mImageFormat) {
		this.mImageFormat = mImageFormat;
	}

	public void setVimeoUrl(String mVimeoUrl) {
		this.mVimeoUrl = mVimeoUrl;
	}

	public void setYoutubeUrl(String mYoutubeUrl) {
		this.mYoutubeUrl = mYoutubeUrl;
	}

	public void setPlatforms(List<String> mPlatforms) {
		this.mPlatforms = mPlatforms;
	}

	public String getType() {
		return mType;
	}

	public String getUrl() {
		return mUrl;
	}

	public String getMimeType() {
		return mMimeType;
	}

	public String getState() {
		return mState;
	}

	public String getStateMessage() {
		return mStateMessage;
	}

	public int getConversionProgress() {
		return mConversionProgress;
	}

	public String getVideoStreamEncoding() {
		return mVideoStreamEncoding;
	}

	public String getAudioStreamEncoding() {
		return mAudioStreamEncoding;
	}

	public String getVideoContainerFormat() {
		return mVideoContainerFormat;
	}

	public int getFrameRate() {
		return mFrameRate;
	}

	public int getBitRate() {
		return mBitRate;
	}

	public int getHeight() {
		return mHeight;
	}

	public int getWidth() {
		return mWidth;
	}

	public String getImageFormat() {
		return mImageFormat;
	}

	public String getVimeoUrl() {
		return mVimeoUrl;
	}

	public String getYoutubeUrl() {
		return mYoutubeUrl;
	}

	public List<String> getPlatforms() {
		return mPlatforms;
	}


	/** Superclass implementations **/

	// Parcelable
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

		// Write order: five strings, the conversion progress, three encoding strings, frame rate,
		// bit rate, height, width, image format, the two URLs, then platforms. The constructor
		// reads them back in exactly this order.
		dest.writeString(getType());
		dest.writeString(getUrl());
		dest.writeString(getMimeType());
		dest.writeString(getState());
		dest.writeString(getStateMessage());

		dest.writeInt(getConversionProgress());

		dest.writeString(getVideoStreamEncoding());
		dest.writeString(getAudioStreamEncoding());
		dest.writeString(getVideoContainerFormat());

		dest.writeInt(getFrameRate());
		dest.writeInt(getBitRate());
		dest.writeInt(getHeight());
		dest.writeInt(getWidth());

		dest.writeString(getImageFormat());

		dest.writeString(getVimeoUrl());
		dest.writeString(getYoutubeUrl());

		// Platforms may be null here, after fromJsonObject read an empty array.
		dest.writeList(getPlatforms());

	}

	//CREATOR
	public static final Parcelable.Creator<InfoGalleryMediaFile> CREATOR
			= new Parcelable.Creator<InfoGalleryMediaFile>() {
		@Override
		public InfoGalleryMediaFile createFromParcel(Parcel in) {
			return new InfoGalleryMediaFile(in);
		}

		@Override
		public InfoGalleryMediaFile[] newArray(int size) {
			return new InfoGalleryMediaFile[size];
		}
	};

	//this retrieves the Parcel and creates the object
	@SuppressWarnings("unused")
	public InfoGalleryMediaFile(Parcel in) {

		this.mType = in.readString();
		// readString returns null when null was written, so mUrl may be null here despite the
		// empty default in the no-argument constructor.
		this.mUrl = in.readString();
		this.mMimeType = in.readString();
		this.mState = in.readString();
		this.mStateMessage = in.readString();

		this.mConversionProgress = in.readInt();

		this.mVideoStreamEncoding = in.readString();
		this.mAudioStreamEncoding = in.readString();
		this.mVideoContainerFormat = in.readString();

		this.mFrameRate = in.readInt();
		this.mBitRate = in.readInt();
		this.mHeight = in.readInt();
		this.mWidth = in.readInt();

		this.mImageFormat = in.readString();

		this.mVimeoUrl = in.readString();
		this.mYoutubeUrl = in.readString();

		// A new list that readList fills, so platforms is never null after unparcelling.
		this.mPlatforms = new ArrayList<>();
		in.readList(this.mPlatforms, null);

	}

}
