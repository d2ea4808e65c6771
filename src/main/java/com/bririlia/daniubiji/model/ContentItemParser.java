/*
 * Maps JSON objects to ContentItem values key by key, and arrays to lists of them in array order.
 */
package com.bririlia.daniubiji.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContentItemParser {
	public static ContentItem parseContentItem(JSONObject json) {
		ContentItem object = new ContentItem();
		// Missing keys give opt defaults: an object holding only id 7 becomes id 7, likesCount 0,
		// pv 0, with empty name and thumbUrl.
		object.setId(json.optInt("id"));
		object.setLikesCount(json.optInt("likesCount"));
		object.setName(json.optString("name"));
		object.setPv(json.optInt("pv"));
		object.setThumbUrl(json.optString("thumbUrl"));

		return object;
	}

	public static List parseContentItemList(JSONArray json) {
		List<ContentItem> objectList = new ArrayList<ContentItem>();
		for (int i = 0; i < json.length(); i++) {
			JSONObject object = null;
			try {
				object = (JSONObject) json.get(i);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			ContentItem arrayObject = parseContentItem(object);
			objectList.add(arrayObject);
		}
		return objectList;
	}
}
