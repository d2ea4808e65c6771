/*
 * Parses a tags response stream: the text is read whole by its own readStreamToString, parsed as
 * one object, and its tags array is mapped through TagParser into a TagsResponse.
 */
package com.bririlia.daniubiji.model;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

public class TagsResponseParser {
	public static TagsResponse parse(InputStream is) {
		TagsResponse tagsResponse = new TagsResponse();
		String result = readStreamToString(is);
		JSONObject json = new JSONObject();
		try {
			json = new JSONObject(result);
			// A missing tags key makes getJSONArray throw; the exception is printed and the
			// response is returned with a null list.
			tagsResponse.setTags(TagParser.parseTagList(json
					.getJSONArray("tags")));

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return tagsResponse;
	}

	/**
	 * Reads with the platform default charset, appends a newline after every line and closes the
	 * stream in finally, returning whatever was read before any IOException.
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
