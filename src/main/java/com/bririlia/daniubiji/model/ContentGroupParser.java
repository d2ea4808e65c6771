/*
 * Converts JSON objects into ContentGroup instances, passing each group's resources array to
 * ContentItemParser and copying its title; the list variant does this for every element in order.
 */
package com.bririlia.daniubiji.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContentGroupParser {
	public static ContentGroup parseContentGroup(JSONObject json) {
		ContentGroup object = new ContentGroup();
		try {
			object.setResources(ContentItemParser.parseContentItemList(json
					.getJSONArray("resources")));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Title is read after the try, so a group with no resources array still gets its title
		// while its resources stay null.
		object.setTitle(json.optString("title"));
		return object;
	}

	public static List parseContentGroupList(JSONArray json) {
		List<ContentGroup> arrays = new ArrayList<ContentGroup>();
		for (int i = 0; i < json.length(); i++) {
			JSONObject object = null;
			try {
				object = (JSONObject) json.get(i);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			ContentGroup arrayObject = parseContentGroup(object);
			arrays.add(arrayObject);
		}
		return arrays;
	}
}
