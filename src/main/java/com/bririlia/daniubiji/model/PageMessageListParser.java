/*
 * Turns a response stream into a PageMessageList. readStream drains and closes the stream, and the
 * resources array goes to PageMessageParser.parsePageMessages. UserListParser also reuses
 * readStream.
 */
package com.bririlia.daniubiji.model;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PageMessageListParser{

	public static PageMessageList parsePageMessageList(InputStream inputStream){

		PageMessageList pageMessageList = new PageMessageList();
		String jsonString = readStream(inputStream);

		JSONObject jsonObject = new JSONObject();
		
		try {
			jsonObject = new JSONObject(jsonString);
			// Throws when resources is missing, which leaves pageMessages null; the returned
			// PageMessageList itself is never null.
			JSONArray jsArray = jsonObject.getJSONArray("resources");

			pageMessageList.setPageMessages(PageMessageParser.parsePageMessages(jsArray));
			
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		return pageMessageList;
	}
	
	public static String readStream(InputStream in) {
		// Decodes with the platform default charset.
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				// Each line gets back the newline that readLine strips.
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				// Closes the stream even after a read error.
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return sb.toString();
	}

}
