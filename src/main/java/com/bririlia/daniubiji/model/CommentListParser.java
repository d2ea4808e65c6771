/*
 * Turns a response stream into a CommentList. readStream drains the stream into text and closes
 * it. The JSON object's newContentCommentId and resources array then fill the list.
 */
package com.bririlia.daniubiji.model;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentListParser{

	public static CommentList parseCommentList(InputStream inputStream){

		CommentList commentList = new CommentList();
		String jsonString = readStream(inputStream);

		JSONObject jsonObject = new JSONObject();
		
		try {
			jsonObject = new JSONObject(jsonString);
			
			//new content comment id
			commentList.setNewContentCommentId(jsonObject.optInt("newContentCommentId"));
			
			// getJSONArray throws when resources is missing or not an array. newContentCommentId
			// is already set by then, so the result keeps that id with null comments.
			JSONArray jsArray = jsonObject.getJSONArray("resources");
			commentList.setComments(CommentParser.parseComments(jsArray));
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		// The result is never null: if the text is not valid JSON, the caller gets a CommentList
		// with id 0 and null comments.
		return commentList;
	}
	
	public static String readStream(InputStream in) {
		// InputStreamReader without a charset decodes with the platform default charset.
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				// readLine strips line endings, so each line gets a newline back; non-empty text
				// therefore always ends with one.
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				// The caller's stream is closed here even when reading fails, so it cannot be read
				// again afterward.
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return sb.toString();
	}

}
