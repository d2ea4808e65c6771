/*
 * Reads a stream, parses it as one JSON object and stores its summaries array as is, without
 * converting the elements; on any JSONException the response keeps a null array.
 */
package com.bririlia.daniubiji.model;

import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class SummariesParser {
	public static SummariesResponse parse(InputStream is) {
		SummariesResponse response = new SummariesResponse();
		String result = ActivityResponseParser.readStreamToString(is);
		JSONObject json = new JSONObject();
		try {
			json = new JSONObject(result);
			response.setSummaries(json.getJSONArray("summaries"));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return response;
	}
}
