/*
 * Builds ContentRanking values from JSON, one per array element, copying id, name and thumbUrl
 * with opt defaults (0 or empty string) for missing keys.
 */
package com.bririlia.daniubiji.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContentRankingParser {
	public static ContentRanking parseContentRanking(JSONObject json) {
		ContentRanking object = new ContentRanking();
		object.setId(json.optInt("id"));
		object.setName(json.optString("name"));
		object.setThumbUrl(json.optString("thumbUrl"));
		return object;
	}

	public static List parseContentRankingList(JSONArray json) {
		List<ContentRanking> arrays = new ArrayList<ContentRanking>();
		// A null array yields an empty list instead of an exception, so an optJSONArray result can
		// be passed in directly.
		if (json != null) {
			for (int i = 0; i < json.length(); i++) {
				JSONObject object = null;
				try {
					object = (JSONObject) json.get(i);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				ContentRanking arrayObject = parseContentRanking(object);
				arrays.add(arrayObject);
			}
		}
		return arrays;
	}
}
