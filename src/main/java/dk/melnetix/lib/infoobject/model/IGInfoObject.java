/*
 * Holds one info object read from a server JSON reply, with its ids, translated texts, times,
 * relation lists and nested field groups. fromJsonObject builds an instance key by key through
 * setters. It also keeps the raw JSON text, and the Parcelable support sends only that text, which
 * the receiving side parses again with fromJsonObject. The getFieldGroupValAs accessors read typed
 * values from the three-level field group map. They turn lookup and cast failures into the one
 * checked FieldGroupException.
 */
package dk.melnetix.lib.infoobject.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parcelling relies on mJsonString alone, so an instance only survives a parcel round trip if it
 * was built by fromJsonObject or had its JSON string set.
 */
public class IGInfoObject implements Parcelable, JSONEncoding {

	public static final String TAG = "dk.melnetix.lib.infoobject.model.IGInfoObject";

    private InfoGalleryId mId;
    private String mType;
    private InfoGalleryTranslatedString mHeadline;
    private InfoGalleryTranslatedString mSubHeadline;
    private InfoGalleryTranslatedString mBody;
    private int mLastModified;
    private InfoGalleryId mLastModifiedByUserId;
    private int mCreated;
    private int mDisplayStartTime;
    private int mDisplayEndTime;
    
    private Map<String, Object> mMetaData;
    
    private InfoGalleryId mTemplateId;
    private ArrayList<InfoGalleryId> mChannelIds;
    private ArrayList<String> mUrls;
    private InfoGalleryId mSource;
    private InfoGalleryId mEditor;
    private ArrayList<String> mTags;
    private ArrayList<InfoGalleryId> mReferencedInfoObjectIds;
    private ArrayList<InfoGalleryId> mReferencingInfoObjectIds;
    private ArrayList<InfoGalleryId> mMediaIds;
    
    private Map<String, Object> mPermissions;
    private ArrayList<String> mComments;
    private ArrayList<String> mPollOptions;
    private ArrayList<InfoGalleryGeoLocation> mGeoLocations;
    
    private String mThumbnailUrl;
    
    /**
     * Nested as section key, then group key, then field key, then the field's value.
     */
    private Map<String, Map<String, Map<String, Object>>> mFieldGroups;
    private ArrayList<InfoGalleryId> mCategoryIds;
    private boolean mPublished;
    private InfoGalleryTranslatedString mLocation;
    private int mArrangementStartTime;
    private int mArrangementEndTime;
    private int mExposureDuration;
    /**
     * Set from the source JSON in fromJsonObject and written out by writeToParcel.
     */
    private String mJsonString;

    private ArrayList<InfoGalleryId> mMatchingReferencedInfoObjectIds;
    
    // The object is parcelled as its raw JSON and parsed again on the other side
    public static final Creator<IGInfoObject> CREATOR = new Creator<IGInfoObject>() {

        @Override
        public IGInfoObject[] newArray(int size) {
            return new IGInfoObject[size];
        }

        @Override
        public IGInfoObject createFromParcel(Parcel source) {
            // igo starts as a blank instance, so a JSONException from parsing leaves the caller
            // with an unpopulated object instead of null.
            IGInfoObject igo = new IGInfoObject();
            try {
                igo = IGInfoObject.fromJsonObject(new JSONObject(source.readString()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return igo;
        }
    };

    /**
     * Each key read here but matchingReferencedInfoObjectIds must exist, otherwise a JSONException
     * is thrown. Array fields that are absent or come back empty leave their list null rather than
     * empty, so list getters can return null.
     */
    public static IGInfoObject fromJsonObject(JSONObject js) throws JSONException {
        IGInfoObject obj = new IGInfoObject();
        // Captures the complete source text before any field is read. Parcelling later reproduces
        // the object from this text, not from the fields below.
        obj.setJsonString(js.toString());
        JSONObject idObj = js.getJSONObject("id");
        obj.setId(new InfoGalleryId(idObj.getString("customerId"), idObj.getString("id")));
        obj.setType(js.getString("type"));
        obj.setHeadline(InfoGalleryTranslatedString.toTranslatedString(JSONEncodingHelpers.parseMap(js.getJSONObject("headline"))));
        obj.setSubHeadline(InfoGalleryTranslatedString.toTranslatedString(JSONEncodingHelpers.parseMap(js.getJSONObject("subHeadline"))));
        obj.setBody(InfoGalleryTranslatedString.toTranslatedString(JSONEncodingHelpers.parseMap(js.getJSONObject("body"))));
        obj.setLastModified(js.getInt("lastModified"));
        // The value must be a JSON object. The id is set only when both customerId and id are
        // present, so an object lacking either leaves the field null.
        Map<String, Object> lmuid = JSONEncodingHelpers.parseMap((JSONObject)js.get("lastModifiedByUserId"));
        if (lmuid.get("customerId") != null && lmuid.get("id") != null) {
            obj.setLastModifiedByUserId(new InfoGalleryId(lmuid.get("customerId").toString(), lmuid.get("id").toString()));
        }
        obj.setCreated(js.getInt("created"));
        obj.setDisplayStartTime(js.getInt("displayStartTime"));
        obj.setDisplayEndTime(js.getInt("displayEndTime"));
        obj.setMetaData(JSONEncodingHelpers.parseMap(js.getJSONObject("metadata")));
        
        // org.json returns the text "null" for a JSON null value, so a reply with "templateId":
        // null skips this block. An empty object {} gives a map of size 0 and also leaves the
        // template id null.
        if (!js.getString("templateId").equals("null")) {
	        Map<String, Object> tid = JSONEncodingHelpers.parseMap(js.getJSONObject("templateId"));
	        if (tid.size() > 0) {
	        	obj.setTemplateId(new InfoGalleryId(tid.get("customerId").toString(), tid.get("id").toString()));
	        }
        }
        
        // Channel entries are read straight from their customerId and id strings rather than
        // through parseId like the other id lists.
        JSONArray channelIds = js.getJSONArray("channelIds");
        if(channelIds.length() != 0) {
            obj.setChannelIds(new ArrayList<InfoGalleryId>());
            for (int i = 0; i < channelIds.length(); ++i) {
                JSONObject curChannelIdJs = channelIds.getJSONObject(i);
                obj.getChannelIds().add(new InfoGalleryId(curChannelIdJs.getString("customerId"), curChannelIdJs.getString("id")));
            }
        }
        
        JSONArray urls = js.getJSONArray("urls");
        if(urls.length() != 0) {
            obj.setUrls(new ArrayList<String>());
            for (int i = 0; i < urls.length(); ++i) {
                obj.getUrls().add(urls.getString(i));
            }
        }
        
        if (!js.getString("source").equals("null")) {
	        Map<String, Object> src = JSONEncodingHelpers.parseMap(js.getJSONObject("source"));
	        if (src.size() > 0) {
	        	obj.setSource(new InfoGalleryId(src.get("customerId").toString(), src.get("id").toString()));
	        }
        }
        
        // Unlike source and templateId, editor has no null check: it must be an object with both
        // string keys.
        JSONObject editor = js.getJSONObject("editor");
        obj.setEditor(new InfoGalleryId(editor.getString("customerId"), editor.getString("id")));
        
        JSONArray tags = js.getJSONArray("tags");
        if(tags.length() != 0) {
            obj.setTags(new ArrayList<String>());
            for (int i = 0; i < tags.length(); ++i) {
                obj.getTags().add(tags.getString(i));
            }
        }
        
        JSONArray referencedRels = js.getJSONArray("referencedInfoObjectIds");
        if(referencedRels.length() != 0) {
            obj.setReferencedInfoObjectIds(new ArrayList<InfoGalleryId>());
            for (int i = 0; i < referencedRels.length(); ++i) {
                obj.getReferencedInfoObjects().add(JSONEncodingHelpers.parseId(referencedRels.getJSONObject(i)));
            }
        }

        JSONArray referencingRels = js.getJSONArray("referencingInfoObjectIds");
        if(referencingRels.length() != 0) {
            obj.setReferencingInfoObjectIds(new ArrayList<InfoGalleryId>());
            for (int i = 0; i < referencingRels.length(); ++i) {
                obj.getReferencingInfoObjects().add(JSONEncodingHelpers.parseId(referencingRels.getJSONObject(i)));
            }
        }
        
        // org.json's getBoolean also accepts the strings "true" and "false".
        obj.setPublished(js.getBoolean("published"));
        
        JSONArray categoryIds = js.getJSONArray("categoryIds");
        if(categoryIds.length() != 0) {
        	obj.setCategoryIds(new ArrayList<InfoGalleryId>());
        	for (int i = 0; i < categoryIds.length(); ++i) {
        		obj.getCategoryIds().add(JSONEncodingHelpers.parseId(categoryIds.getJSONObject(i)));
        	}
        }
        
        JSONArray mediaIds = js.getJSONArray("mediaIds");
        if (mediaIds.length() != 0) {
        	obj.setMediaIds(new ArrayList<InfoGalleryId>());
        	for (int i = 0; i < mediaIds.length(); ++i) {
        		obj.getMediaIds().add(JSONEncodingHelpers.parseId(mediaIds.getJSONObject(i)));
        	}
        }
        
        // Arrangement start and end times, comments, poll options and geo locations are never read
        // here. They keep their defaults unless set through their setters.
        obj.setExposureDuration(js.getInt("exposureDuration"));
        obj.setPermissions(JSONEncodingHelpers.parseMap(js.getJSONObject("permissions")));
        obj.setLocation(InfoGalleryTranslatedString.toTranslatedString(JSONEncodingHelpers.parseMap(js.getJSONObject("location"))));
        
        // optJSONArray returns null when the key is absent or not an array, which makes this the
        // only list whose key may be missing.
        JSONArray matchingRels = js.optJSONArray("matchingReferencedInfoObjectIds");
        if(matchingRels != null && matchingRels.length() != 0) {
            obj.setMatchingReferencedInfoObjectIds(new ArrayList<InfoGalleryId>());
            for (int i = 0; i < matchingRels.length(); ++i) {
                obj.getMatchingReferencedInfoObjectIds().add(JSONEncodingHelpers.parseId(matchingRels.getJSONObject(i)));
            }
        }
        
        // A JSON null here is stored as the text "null", the same org.json behaviour the
        // templateId check relies on.
        obj.setThumbnailUrl(js.getString("thumbnailUrl"));
        
        obj.setFieldGroups(JSONEncodingHelpers.parseFieldGroups(js.getJSONObject("fieldGroups")));
        
        return obj;
    }
    
    /**
     * Wraps the underlying cause, so callers handle a single exception type for a missing path, a
     * wrong type or an unparsable value. As a non-static inner class, creating one needs an
     * enclosing IGInfoObject instance.
     */
    public class FieldGroupException extends Exception {
    	public FieldGroupException(Throwable e) {
    		super(e);
    	}
    }
    
    /**
     * A missing section or group makes the chained get throw NullPointerException. A non-string
     * value throws ClassCastException, and bad URL text throws MalformedURLException. All three
     * are rethrown wrapped.
     */
    public URL getFieldGroupValAsURL(String sectionKey, String groupKey, String fieldKey) throws FieldGroupException {
    	try {
    		return new URL((String)mFieldGroups.get(sectionKey).get(groupKey).get(fieldKey));
    	} catch (ClassCastException | MalformedURLException | NullPointerException e) {
    		throw new FieldGroupException(e);
    	} 
    }


    /**
     * A missing field yields null, and unboxing null into the boolean return throws
     * NullPointerException, which is wrapped. So an absent field never reads as false.
     */
    public boolean getFieldGroupValAsBoolean(String sectionKey, String groupKey, String fieldKey) throws FieldGroupException {
    	try {
    		return (Boolean)mFieldGroups.get(sectionKey).get(groupKey).get(fieldKey);
    	} catch (ClassCastException | NullPointerException e) {
    		throw new FieldGroupException(e);
    	} 
        
    }

    /**
     * The cast succeeds only if the stored value is a Float object. A Double or Integer value
     * throws ClassCastException rather than converting.
     */
    public float getFieldGroupValAsFloat(String sectionKey, String groupKey, String fieldKey) throws FieldGroupException {
    	try {
    		return (Float)mFieldGroups.get(sectionKey).get(groupKey).get(fieldKey);
    	} catch (ClassCastException | NullPointerException e) {
    		throw new FieldGroupException(e);
    	} 
    }

    /**
     * Only an Integer value passes the cast. For example, 3.0 stored as a Double fails instead of
     * truncating to 3.
     */
    public int getFieldGroupValAsInt(String sectionKey, String groupKey, String fieldKey) throws FieldGroupException {
    	try {
    		return (Integer)mFieldGroups.get(sectionKey).get(groupKey).get(fieldKey);
    	} catch (ClassCastException | NullPointerException e) {
    		throw new FieldGroupException(e);
    	} 
    }

    /**
     * Example: a field holding 3 as an Integer fails the Double cast with ClassCastException. The
     * fallback then reads it as int 3, which widens to 3.0 on return.
     */
    public double getFieldGroupValAsDouble(String sectionKey, String groupKey, String fieldKey) throws FieldGroupException {
    	try {
    		return (Double)mFieldGroups.get(sectionKey).get(groupKey).get(fieldKey);
    	} catch (ClassCastException | NullPointerException e) {
    		// Whole numbers are stored as Integer, so fall back to reading an int
    		try {
    			return getFieldGroupValAsInt(sectionKey, groupKey, fieldKey);
    	       	} catch (ClassCastException | NullPointerException exc) {
    	       		throw new FieldGroupException(exc);
    	    }
    	} 
    }

    /**
     * Because no unboxing happens, a missing field returns null here instead of throwing, unlike
     * the primitive accessors. A missing section or group still throws.
     */
    public String getFieldGroupValAsString(String sectionKey, String groupKey, String fieldKey) throws FieldGroupException {
    	try {
    		return (String)mFieldGroups.get(sectionKey).get(groupKey).get(fieldKey);
    	} catch (ClassCastException | NullPointerException e) {
    		throw new FieldGroupException(e);
    	} 
    }

    /**
     * The caller's formatter pattern must match the text stored in the field. A ParseException on
     * a mismatch is wrapped like the lookup failures.
     */
    public Date getFieldGroupValAsDate(String sectionKey, String groupKey, String fieldKey, SimpleDateFormat formatter) throws FieldGroupException {
    	try {
    		return formatter.parse((String)mFieldGroups.get(sectionKey).get(groupKey).get(fieldKey));
    	} catch (ClassCastException | NullPointerException | ParseException e) {
    		throw new FieldGroupException(e);
    	} 
        
    }

    /**
     * Works only if the field group parser stored an InfoGalleryId object at this path. A missing
     * field returns null.
     */
    public InfoGalleryId getFieldGroupValAsId(String sectionKey, String groupKey, String fieldKey) throws FieldGroupException {
    	try {
    		return (InfoGalleryId)mFieldGroups.get(sectionKey).get(groupKey).get(fieldKey);
    	} catch (ClassCastException | NullPointerException e) {
    		throw new FieldGroupException(e);
    	} 
    }

    /**
     * Java checks only that the value is a List. Its elements are not checked here, so a wrongly
     * typed element fails later, where it is used.
     */
    public List<InfoGalleryId> getFieldGroupValAsIdList(String sectionKey, String groupKey, String fieldKey) throws FieldGroupException {
    	try {
    		return (List<InfoGalleryId>)mFieldGroups.get(sectionKey).get(groupKey).get(fieldKey);
    	} catch (ClassCastException | NullPointerException e) {
    		throw new FieldGroupException(e);
    	} 
    }

    /**
     * Returns the stored map itself, so changes made by a caller are seen by the typed accessors.
     */
    public Map<String, Map<String, Map<String, Object>>> getFieldGroups() {
    	return mFieldGroups;
    }

	public void setFieldGroups(
			Map<String, Map<String, Map<String, Object>>> fieldGroups) {
		this.mFieldGroups = fieldGroups;
	}

	@Override
    public String getJsonString() {
        return mJsonString;
    }

    public void setJsonString(String jsonString) {
        this.mJsonString = jsonString;
    }

    public InfoGalleryId getId() {
        return mId;
    }

    public void setId(InfoGalleryId id) {
        this.mId = id;
    }

    public String getType() {
        return mType;
    }

    public void setType(String type) {
        this.mType = type;
    }

    public InfoGalleryTranslatedString getHeadline() {
        return mHeadline;
    }

    public void setHeadline(InfoGalleryTranslatedString headline) {
        this.mHeadline = headline;
    }

    public InfoGalleryTranslatedString getSubHeadline() {
        return mSubHeadline;
    }

    public void setSubHeadline(InfoGalleryTranslatedString subHeadline) {
        this.mSubHeadline = subHeadline;
    }

    public InfoGalleryTranslatedString getBody() {
        return mBody;
    }

    public void setBody(InfoGalleryTranslatedString body) {
        this.mBody = body;
    }

    public int getLastModified() {
        return mLastModified;
    }

    public void setLastModified(int lastModified) {
        this.mLastModified = lastModified;
    }

    public InfoGalleryId getLastModifiedByUserId() {
        return mLastModifiedByUserId;
    }

    public void setLastModifiedByUserId(InfoGalleryId lastModifiedByUserId) {
        this.mLastModifiedByUserId = lastModifiedByUserId;
    }

    public int getCreated() {
        return mCreated;
    }

    public void setCreated(int created) {
        this.mCreated = created;
    }

    public int getDisplayStartTime() {
        return mDisplayStartTime;
    }

    public void setDisplayStartTime(int displayStartTime) {
        this.mDisplayStartTime = displayStartTime;
    }

    public int getDisplayEndTime() {
        return mDisplayEndTime;
    }

    public void setDisplayEndTime(int displayEndTime) {
        this.mDisplayEndTime = displayEndTime;
    }

    public Map<String, Object> getMetaData() {
        return mMetaData;
    }

    public void setMetaData(Map<String, Object> metaData) {
        this.mMetaData = metaData;
    }

    public InfoGalleryId getTemplateId() {
        return mTemplateId;
    }

    public void setTemplateId(InfoGalleryId templateId) {
        this.mTemplateId = templateId;
    }
    
    public List<InfoGalleryId> getChannelIds() {
        return mChannelIds;
    }

    public void setChannelIds(ArrayList<InfoGalleryId> channelIds) {
        this.mChannelIds = channelIds;
    }

    public InfoGalleryId getSource() {
        return mSource;
    }

    public void setSource(InfoGalleryId source) {
        this.mSource = source;
    }

    public InfoGalleryId getEditor() {
        return mEditor;
    }

    public void setEditor(InfoGalleryId editor) {
        this.mEditor = editor;
    }

    public List<String> getTags() {
        return mTags;
    }

    public void setTags(ArrayList<String> tags) {
        this.mTags = tags;
    }

    /**
     * The getter names omit "Ids", while the matching setters keep it.
     */
    public List<InfoGalleryId> getReferencedInfoObjects() {
        return mReferencedInfoObjectIds;
    }
    
    public List<InfoGalleryId> getReferencingInfoObjects() {
        return mReferencingInfoObjectIds;
    }
    
    public List<InfoGalleryId> getMediaIds() {
        return mMediaIds;
    }

    public void setMediaIds(ArrayList<InfoGalleryId> mMediaIds) {
        this.mMediaIds = mMediaIds;
    }
    
    public String getThumbnailUrl() {
    	return mThumbnailUrl;
    }
    
    public void setThumbnailUrl(String thumbnailUrl) {
    	this.mThumbnailUrl = thumbnailUrl;
    }
    
	public List<InfoGalleryId> getCategoryIds() {
		return mCategoryIds;
	}

	public void setCategoryIds(ArrayList<InfoGalleryId> categoryIds) {
		this.mCategoryIds = categoryIds;
	}
	
	public boolean getPublished() {
		return mPublished;
	}

	public void setPublished(boolean published) {
		this.mPublished = published;
	}
    
	public InfoGalleryTranslatedString getLocation() {
		return mLocation;
	}

	public void setLocation(InfoGalleryTranslatedString mLocation) {
		this.mLocation = mLocation;
	}

	public int getArrangementStartTime() {
		return mArrangementStartTime;
	}

	public void setArrangementStartTime(int arrangementStartTime) {
		this.mArrangementStartTime = arrangementStartTime;
	}

	public int getArrangementEndTime() {
		return mArrangementEndTime;
	}

	public void setArrangementEndTime(int arrangementEndTime) {
		this.mArrangementEndTime = arrangementEndTime;
	}

	public int getExposureDuration() {
		return mExposureDuration;
	}

	public void setExposureDuration(int exposureDuration) {
		this.mExposureDuration = exposureDuration;
	}

    public List<InfoGalleryId> getMatchingReferencedInfoObjectIds() {
        return mMatchingReferencedInfoObjectIds;
    }
    
    public void setMatchingReferencedInfoObjectIds(ArrayList<InfoGalleryId> mIds) {
        this.mMatchingReferencedInfoObjectIds = mIds;
    }

	public List<String> getUrls() {
		return mUrls;
	}

	public void setUrls(ArrayList<String> urls) {
		this.mUrls = urls;
	}

	public Map<String, Object> getPermissions() {
		return mPermissions;
	}

	public void setPermissions(Map<String, Object> mPermissions) {
		this.mPermissions = mPermissions;
	}
	

	public ArrayList<String> getComments() {
		return mComments;
	}

	public void setComments(ArrayList<String> comments) {
		this.mComments = comments;
	}

	public ArrayList<String> getPollOptions() {
		return mPollOptions;
	}

	public void setPollOptions(ArrayList<String> pollOptions) {
		this.mPollOptions = pollOptions;
	}

	public ArrayList<InfoGalleryGeoLocation> getGeoLocations() {
		return mGeoLocations;
	}

	public void setGeoLocations(ArrayList<InfoGalleryGeoLocation> locations) {
		this.mGeoLocations = locations;
	}

	public void setReferencedInfoObjectIds(ArrayList<InfoGalleryId> mReferencedInfoObjectIds) {
		this.mReferencedInfoObjectIds = mReferencedInfoObjectIds;
	}

	public void setReferencingInfoObjectIds(ArrayList<InfoGalleryId> mReferencingInfoObjectIds) {
		this.mReferencingInfoObjectIds = mReferencingInfoObjectIds;
	}

	@Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(mJsonString);
    }

    public JSONObject toJSONObject() {
        return null;
    }
}
