/*
 * Parses a content response stream into a ContentResponse: the text is read whole, parsed as one
 * JSON object, and its keys are copied in a fixed order, with the resources array turned into
 * ContentPage objects by ContentPageParser and the two name arrays into string lists. A
 * JSONException ends the copying, and the partly filled response is returned.
 */
package com.bririlia.daniubiji.model;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContentResponseParser {

	public static ContentResponse parse(InputStream is) {
		ContentResponse response = new ContentResponse();
		String result = readStreamToString(is);
		JSONObject json = new JSONObject();
		try {
			json = new JSONObject(result);
			response.setAuthorFlg(json.optBoolean("authorFlg"));
			// getJSONArray throws when the key is absent, so a response without
			// completedContentFileNames keeps only authorFlg and every later field stays null.
			response.setCompletedContentFileNames(parseStringList(json
					.getJSONArray("completedContentFileNames")));
			response.setContentInfo(json.optJSONObject("contentInfo"));
			response.setContentLike(json.optBoolean("contentLike"));
			response.setEditPermission(json.optBoolean("editPermission"));
			response.setErrorCode(json.optString("errorCode"));
			response.setGroupAccessFlg(json.optBoolean("groupAccessFlg"));
			response.setMessage(json.optString("message"));
			response.setNewMessageCount(json.optInt("newMessageCount"));
			response.setPublicFlg(json.optBoolean("publicFlg"));
			response.setWaitingContentFileNames(parseStringList(json
					.getJSONArray("waitingContentFileNames")));
			response.setResources(ContentPageParser.parseContentPageList(json
					.getJSONArray("resources")));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return response;

	}

	public static List parseStringList(JSONArray json) {
		List<String> arrays = new ArrayList<String>();
		for (int i = 0; i < json.length(); i++) {
			String object = null;
			try {
				// JSON null is checked first so that it becomes a Java null entry: ["a", null]
				// gives a list of "a" and null.
				object = json.isNull(i) ? null : json.getString(i);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			arrays.add(object);
		}
		return arrays;
	}

	/**
	 * Same reading steps as ActivityResponseParser.readStreamToString: default charset, a newline
	 * after each line, and the stream closed in finally.
	 */
	public static String readStreamToString(InputStream is) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder result = new StringBuilder();
		String line;
		try {
			while ((line = reader.readLine()) != null) {
				result.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return result.toString();
	}
}
