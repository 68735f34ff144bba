/*
 * Sorts the given info objects in place by their masterdata date, then files each one into one of
 * two maps keyed by type. Objects whose source is "ralmelin" go to the first map and all others go
 * to the second. createMaps must run before the getters return filled lists, and the getters hand
 * out the maps themselves.
 */
package dk.ralmelin.views.NewsPage;

import dk.melnetix.lib.infoobject.model.IGInfoObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Splits info objects into an "ralmelin" map and a map for every other source, each keyed by type.
 */
public class NewsMapper {
	private HashMap<String, List<IGInfoObject>> mRalmeLin;
	private HashMap<String, List<IGInfoObject>> mNetLydBog;

	public NewsMapper() {
		mRalmeLin = new HashMap<>();
		mNetLydBog = new HashMap<>();
	}

	public void createMaps(List<IGInfoObject> infoObjects, final String locale) {
		//Sort list once to get the correct order in the maps
		Collections.sort(infoObjects, (o1, o2) -> {
			int returnVal = 0;
			String date1 = "0";
			String date2 = "0";
			try {
				date1 = o1.getFieldGroupValAsString("masterdata","date",locale);
			} catch (IGInfoObject.FieldGroupException ignored) {}
			try {
				date2 = o2.getFieldGroupValAsString("masterdata","date",locale);
			} catch (IGInfoObject.FieldGroupException ignored) {}
			// Dashes are stripped so a value like "12-34" parses as the number 1234.
			date1 = date1.replace("-","");
			date2 = date2.replace("-","");

			int num1 = 0;
			int num2 = 0;
			try {
				num1 = Integer.parseInt(date1);
			} catch (NumberFormatException ignored) {}

			try {
				num2 = Integer.parseInt(date2);
			} catch (NumberFormatException ignored) {}

			if (num1 > num2)
				returnVal = 1;
			else if (num1 < num2)
				returnVal = -1;

			return returnVal;
		});

		// Each call replaces all six lists, so calling createMaps again does not add to earlier
		// results.
		mRalmeLin.put("author", new ArrayList<>());
		mRalmeLin.put("news", new ArrayList<>());
		mRalmeLin.put("review", new ArrayList<>());

		mNetLydBog.put("author", new ArrayList<>());
		mNetLydBog.put("news", new ArrayList<>());
		mNetLydBog.put("review", new ArrayList<>());

		// Walking back from the last index of the ascending sort puts the largest date first in
		// every list.
		for (int i = infoObjects.size()-1; i != -1; i--) {
			String source;
			String type;
			try {
				source = infoObjects.get(i).getFieldGroupValAsString("masterdata","source",locale);
				if (source.equals("ralmelin")) {
					type = infoObjects.get(i).getFieldGroupValAsString("masterdata","type",locale);
					// Types other than author, news and review are dropped, and a
					// FieldGroupException drops the object.
					if (mRalmeLin.containsKey(type)) {
						mRalmeLin.get(type).add(infoObjects.get(i));
					}
				} else {
					type = infoObjects.get(i).getFieldGroupValAsString("masterdata","type",locale);
					if (mNetLydBog.containsKey(type)) {
						mNetLydBog.get(type).add(infoObjects.get(i));
					}
				}
			}
			catch (IGInfoObject.FieldGroupException ignored){}
		}
	}

	public HashMap<String, List<IGInfoObject>> getRalmeLin() {
		return mRalmeLin;
	}

	public HashMap<String, List<IGInfoObject>> getNetLydBog() {
		return mNetLydBog;
	}
}
