/*
 * Maps notebook JSON objects to Notebook instances through Notebook's setters, one per element of
 * an array.
 */
package com.bririlia.daniubiji.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotebookParser {

	
	/**
	 * Absent keys give 0, false, empty string or null.
	 */
	public static Notebook parseNotebook(JSONObject jsonObject){
		
		Notebook notebook = new Notebook();
		
		// cover stays a raw JSONObject, and the public flag is read from the server's publicFlg
		// key.
		notebook.setCover(jsonObject.optJSONObject("cover"));
		notebook.setId(jsonObject.optInt("id"));
		notebook.setName(jsonObject.optString("name"));
		notebook.setPageSize(jsonObject.optInt("pageSize"));
		notebook.setPublicFlag(jsonObject.optBoolean("publicFlg"));
		notebook.setShared(jsonObject.optBoolean("shared"));
		
		return notebook;
	}

	public static List parseNotebooks(JSONArray jsArray){
		
		List myList = new ArrayList();
		JSONObject jSonObject = null;
		
		// jsArray must be non-null.
		for(int i=0; i < jsArray.length(); i++ ){
			
			try {
				// Elements are cast to JSONObject unchecked, and none is skipped, so the list has
				// one Notebook per array element.
				jSonObject = (JSONObject) jsArray.get(i);
			} catch (JSONException e) {
				e.printStackTrace();
				jSonObject = null;
			}
			myList.add(parseNotebook(jSonObject));
		}
		
		return myList;
	}
}
