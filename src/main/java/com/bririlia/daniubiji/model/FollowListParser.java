/*
 * Reads a follow response stream with ActivityResponseParser.readStreamToString, parses it as one
 * JSON object and fills a FollowList.
 */
package com.bririlia.daniubiji.model;

import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class FollowListParser {
	public static FollowList parse(InputStream is) {
		FollowList followList = new FollowList();
		String result = ActivityResponseParser.readStreamToString(is);
		JSONObject json = new JSONObject();
		try {
			json = new JSONObject(result);
			// optJSONArray gives null for a missing array, which parseFollowUserList turns into an
			// empty list, so both lists are non-null whenever the text parses as an object.
			followList.setFollowers(FollowUserParser
					.parseFollowUserList(json.optJSONArray("followers")));
			followList.setFollows(FollowUserParser
					.parseFollowUserList(json.optJSONArray("follows")));
			followList.setFollowersCount(json.optInt("followersCount"));
			followList.setFollowsCount(json.optInt("followsCount"));
			followList.setMyProfile(json.optJSONObject("myProfile"));

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return followList;
	}
}
