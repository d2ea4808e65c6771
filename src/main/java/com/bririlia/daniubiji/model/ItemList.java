/*
 * Parses the reply by hand with org.json into CountFlag rows, even though the class carries the
 * JsonModel annotation. These keys are snake_case, unlike the camelCase keys the other parsers
 * read.
 */
package com.bririlia.daniubiji.model;

import java.util.ArrayList;
import java.util.List;

import net.vvakame.util.jsonpullparser.annotation.JsonModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The rows of a latest-comments or latest-messages reply, as CountFlag items.
 */
@JsonModel(decamelize = true, treatUnknownKeyAsError = false)
public class ItemList {

	/**
	 * Null on an instance made any other way; parse always sets a list, possibly empty.
	 */
	private List items;

	public List getItems() {
		return items;
	}

	/**
	 * Reads the "items" array of the reply; throws when the text holds none.
	 */
	public static ItemList parse(String json) throws JSONException {
		JSONArray array = new JSONObject(json).getJSONArray("items");
		ItemList list = new ItemList();
		list.items = new ArrayList();
		for (int i = 0; i < array.length(); i++) {
			// getJSONObject throws for a non-object element, which aborts the whole parse instead
			// of skipping the row.
			JSONObject o = array.getJSONObject(i);
			CountFlag item = new CountFlag();
			// A missing numeric key gives 0, a missing flag gives false, and a missing text key
			// gives an empty string.
			item.id = o.optInt("id");
			item.count = o.optInt("count");
			item.flag = o.optBoolean("flag");
			item.name = o.optString("name");
			item.covertype = o.optString("covertype");
			// cover_url and thumb_url default to null instead of an empty string, so callers see
			// null when the key is absent.
			item.coverUrl = o.optString("cover_url", null);
			item.userName = o.optString("user_name");
			item.thumbUrl = o.optString("thumb_url", null);
			item.message = o.optString("message");
			item.createdAt = o.optString("created_at");
			list.items.add(item);
		}
		return list;
	}
}
