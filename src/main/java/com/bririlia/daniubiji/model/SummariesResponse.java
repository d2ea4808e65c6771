/*
 * Wraps the raw summaries JSONArray set by SummariesParser.
 */
package com.bririlia.daniubiji.model;

import org.json.JSONArray;

public class SummariesResponse {
	JSONArray summaries;

	public JSONArray getSummaries() {
		return summaries;
	}

	public void setSummaries(JSONArray summaries) {
		this.summaries = summaries;
	}
}
