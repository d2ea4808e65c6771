/*
 * Builds FollowUser objects from JSON, copying six keys with opt getters and keeping countData as
 * a raw object.
 */
package com.bririlia.daniubiji.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FollowUserParser {
	// 解析JSONObject对象，并返回FollowObject
	public static FollowUser parseFollowUser(JSONObject json) {
		FollowUser followObject = new FollowUser();
		followObject.setId(json.optInt("id"));
		followObject.setFollowingFlg(json.optBoolean("followingFlg"));
		followObject.setFollowingFrom(json.optBoolean("followingFrom"));
		followObject.setName(json.optString("name"));
		followObject.setThumbUrl(json.optString("thumbUrl"));
		followObject.setCountData(json.optJSONObject("countData"));
		return followObject;
	}

	// 解析JSONArray对象，并返回FollowObjectList
	public static List parseFollowUserList(JSONArray json) {
		List<FollowUser> follows = new ArrayList<FollowUser>();
		// The null check in the loop condition makes a null array give an empty list; non-object
		// elements are skipped through continue, so [obj, 5, obj] yields two users.
		for (int i = 0; json != null && i < json.length(); i++) {
			JSONObject object = null;
			try {
				object = json.getJSONObject(i);
			} catch (JSONException e) {
				e.printStackTrace();
				continue;
			}
			FollowUser follow = parseFollowUser(object);
			follows.add(follow);
		}
		return follows;
	}
}
