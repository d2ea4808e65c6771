/*
 * Builds ActivityEntry objects from org.json data: parseActivity copies each known key of one
 * object into a new entry, and parseActivityList applies it to every element of an array in order.
 * Scalar keys are read with the opt getters, so a missing key gives that getter's default (0,
 * false or an empty string) instead of an exception.
 */
package com.bririlia.daniubiji.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityParser {
	// 解析JSONObject对象，并返回activityObject
	public static ActivityEntry parseActivity(JSONObject json) {
		ActivityEntry activityObject = new ActivityEntry();
		activityObject.setActionType(json.optString("actionType"));
		activityObject.setCategory(json.optString("category"));
		activityObject.setKind(json.optString("kind"));
		activityObject.setContextId(json.optInt("contextId"));
		activityObject.setContextType(json.optString("contextType"));
		activityObject.setCreatedAt(json.optString("createdAt"));
		activityObject.setDisplayType(json.optInt("displayType"));
		activityObject.setFromId(json.optInt("fromId"));
		activityObject.setId(json.optInt("id"));
		activityObject.setReadMore(json.optBoolean("readMore"));
		activityObject.setTitleText(json.optString("titleText"));
		activityObject.setSubText(json.optString("subText"));
		activityObject.setToId(json.optInt("toId"));
		// The four nested values are kept as raw JSONObject references, not converted;
		// optJSONObject gives null when the key is absent or its value is not an object.
		activityObject.setData(json.optJSONObject("data"));
		activityObject.setFromUser(json.optJSONObject("fromUser"));
		activityObject.setMainImage(json.optJSONObject("mainImage"));
		activityObject.setSubData(json.optJSONObject("subData"));
		return activityObject;
	}

	// 解析JSONArray对象，并返回activityObjectList
	public static List parseActivityList(JSONArray json) {
		List<ActivityEntry> activities = new ArrayList<ActivityEntry>();
		// Output size and order follow the input array: n elements give n entries.
		for (int i = 0; i < json.length(); i++) {
			JSONObject object = null;
			try {
				object = (JSONObject) json.get(i);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			ActivityEntry activity = parseActivity(object);
			activities.add(activity);
		}
		return activities;
	}

}
