/*
 * Reads a stream with ActivityResponseParser.readStreamToString and turns its hint object and
 * resources array into a NotebookDetailsWithHint.
 */
package com.bririlia.daniubiji.model;

import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class NotebookDetailsWithHintParser{
	
	public static NotebookDetailsWithHint parseNotebookDetailsWithHint(InputStream inputStream){
		
		String jsonString = ActivityResponseParser.readStreamToString(inputStream);
		JSONObject jsonObject = new JSONObject();
		NotebookDetailsWithHint notebookDetailsWithHint = null;
		
		try {
			
			jsonObject = new JSONObject(jsonString);
			// Created only after the text parses, so invalid JSON returns null. A missing
			// resources array instead returns an instance with its hint set and null resources.
			notebookDetailsWithHint = new NotebookDetailsWithHint();
			
			notebookDetailsWithHint.setHint(jsonObject.optJSONObject("hint"));
			notebookDetailsWithHint.setResources(NotebookDetailParser.parseNotebookDetails(jsonObject.getJSONArray("resources")));
			
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		return notebookDetailsWithHint;
	}

}
