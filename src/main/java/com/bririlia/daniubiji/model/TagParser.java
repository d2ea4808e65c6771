/*
 * Converts JSON into Tag objects: parseTag reads name and canDelete, and parseTagList maps every
 * array element in order.
 */
package com.bririlia.daniubiji.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TagParser {
	// 解析JSONObject对象，并返回tagObject
	public static Tag parseTag(JSONObject json) {
		Tag tagObject = new Tag();
		// Missing keys fall back to defaults, so {} yields a tag with canDelete false and an empty
		// name.
		tagObject.setCanDelete(json.optBoolean("canDelete"));
		tagObject.setName(json.optString("name"));
		return tagObject;
	}

	// 解析JSONArray对象，并返回tagObjectList
	public static List parseTagList(JSONArray json) {
		List<Tag> tags = new ArrayList<Tag>();
		for (int i = 0; i < json.length(); i++) {
			JSONObject object = null;
			try {
				object = (JSONObject) json.get(i);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			Tag tag = parseTag(object);
			tags.add(tag);
		}
		return tags;
	}
}
