/*
 * Parses a rankings stream into a RankingsResult: contentRankings goes through ResourceGroupParser
 * and userRankings becomes a list of ContentGroup.
 */
package com.bririlia.daniubiji.model;

import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class RankingsParser {
	public static RankingsResult parse(InputStream is) {
		RankingsResult result = new RankingsResult();
		String strResult = ActivityResponseParser.readStreamToString(is);
		JSONObject json = new JSONObject();
		try {
			json = new JSONObject(strResult);
			result.setContentRankings(ResourceGroupParser
					.parseResourceGroups(json.getJSONArray("contentRankings")));
			// Runs only when contentRankings was present; if userRankings is absent, the content
			// list is still kept and the user list stays null.
			result.setUserRankings(ContentGroupParser
					.parseContentGroupList(json.getJSONArray("userRankings")));

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return result;
	}
}
