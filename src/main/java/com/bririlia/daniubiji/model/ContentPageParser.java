/*
 * Reads page records for ContentResponseParser: parseContentPage copies eight keys from one
 * object, and parseContentPageList runs it over an array.
 */
package com.bririlia.daniubiji.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContentPageParser {
	public static ContentPage parseContentPage(JSONObject json) {
		ContentPage page = new ContentPage();
		// Absent numeric keys become 0 and absent text keys an empty string, so the object
		// {"id":3} gives a page with width and height 0.
		page.setContentFileId(json.optInt("contentFileId"));
		page.setContentFileName(json.optString("contentFileName"));
		page.setContentPageId(json.optInt("contentPageId"));
		page.setHeight(json.optInt("height"));
		page.setWidth(json.optInt("width"));
		page.setId(json.optInt("id"));
		page.setThumbUrl(json.optString("thumbUrl"));
		page.setUrl(json.optString("url"));
		return page;
	}

	/**
	 * Returns one page per object element in array order; other elements are skipped. An empty
	 * array gives an empty list.
	 */
	public static List parseContentPageList(JSONArray json) {
		List<ContentPage> pages = new ArrayList<ContentPage>();
		for (int i = 0; i < json.length(); i++) {
			JSONObject object = null;
			try {
				// Unlike a cast of get(i), getJSONObject reports a non-object element as a
				// JSONException, which is what lets the catch below move on to the next element.
				object = json.getJSONObject(i);
			} catch (JSONException e) {
				e.printStackTrace();
				continue;
			}
			ContentPage page = parseContentPage(object);
			pages.add(page);
		}
		return pages;
	}
}
