/*
 * Static helpers that turn org.json values into ids and plain Java maps for the model classes.
 * parseMap is the base step: it copies one level of a JSON object and skips keys that begin with
 * "__". parseFieldGroups applies parseMap three levels deep.
 */
package dk.melnetix.lib.infoobject.model;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONEncodingHelpers {
	
	public static InfoGalleryId parseId(JSONObject json) throws JSONException {
		String id = json.getString("id");
		String customer = json.getString("customerId");
		// The customer id is passed before the item id, the reverse of the order in which they are
		// read.
		return new InfoGalleryId(customer, id);
	}
	
	public static Map<String,Object> parseMap(JSONObject json) throws JSONException{
		Map<String,Object> result = new HashMap<String,Object>();
		if(json != null) {
			Iterator<?> keys = json.keys();
			while(keys.hasNext()){
				String key = (String)keys.next();
				if(key.startsWith("__"))
					continue; // skip keys starting with "__"
				// Values are stored as org.json returns them, so nested objects and arrays are not
				// converted.
				result.put(key, json.get(key));
			}
		}		
		return result;
	}
	
	public static Map<String,Long> parseRetentionMap(JSONObject json) throws JSONException, ParseException {
		Map<String,Long> result = new HashMap<String,Long>();
		if(json != null) {
			Iterator<?> keys = json.keys();
			while(keys.hasNext()){
				String key = (String)keys.next();
				// Unlike parseMap, this skips no keys, and each value must convert to a long or
				// getLong throws JSONException.
				Long leftOverRetentionDays = json.getLong(key);
				result.put(key, leftOverRetentionDays);
			}
		}		
		return result;
	}
	
	public static Map<String,Map<String,Map<String,Object>>> parseFieldGroups(JSONObject json) throws JSONException {
		Map<String,Map<String,Map<String,Object>>> fieldGroups = new HashMap<String,Map<String,Map<String,Object>>>();
		Map<String,Map<String,Object>> fields = new HashMap<String,Map<String,Object>>();
		Map<String,Object> fieldGroupsRaw = parseMap(json);
		for(String fieldGroupKey : fieldGroupsRaw.keySet()){
			// Each group value and each field value must be a JSON object, or the casts throw
			// ClassCastException. For example, {"g":{"f":{"k":1}}} gives g -> f -> {k=1}.
			Map<String,Object> fieldsJson = parseMap((JSONObject)fieldGroupsRaw.get(fieldGroupKey));
			for(String key : fieldsJson.keySet()){
				JSONObject valueJson = (JSONObject)fieldsJson.get(key);
				Map<String,Object> value = parseMap(valueJson);
				fields.put(key, value);
			}
			fieldGroups.put(fieldGroupKey, fields);
			// Without this, every group would share one fields map and keep adding to it.
			fields = new HashMap<String, Map<String,Object>>(); // use a new map for the next group
		}
		return fieldGroups;
	}

	public static Map<String,Object> parseMap(JSONArray json) throws JSONException {

		// toJSONObject pairs each element with itself as its name, so ["a","b"] becomes
		// {"a":"a","b":"b"} before parseMap runs.
		return parseMap(json.toJSONObject(json));
	}
}
