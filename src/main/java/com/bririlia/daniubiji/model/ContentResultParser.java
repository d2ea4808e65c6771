package com.bririlia.daniubiji.model;

import org.json.JSONException;
import org.json.JSONObject;

public class ContentResultParser {
	/**
	 * jsonString holds the whole JSON text; its contentInfo and type keys are copied out.
	 */
	public static ContentResult parse(String jsonString) {
		ContentResult result = new ContentResult();
		JSONObject object = new JSONObject();

		try {
			object = new JSONObject(jsonString);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		result.setContentInfo(object.optJSONObject("contentInfo"));
		result.setType(object.optString("type"));
		return result;
	}
}
