package com.bririlia.daniubiji.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotebookParser {

	
	/**
	 * Server keys map to setters with different names: cover to extras, id to number, name to
	 * label, pageSize to size, publicFlg to flag, shared to visible. Absent keys give 0, false,
	 * empty string or null.
	 */
	public static Notebook parseNotebook(JSONObject jsonObject){
		
		Notebook notebook = new Notebook();
		
		notebook.setExtras(jsonObject.optJSONObject("cover"));
		notebook.setNumber(jsonObject.optInt("id"));
		notebook.setLabel(jsonObject.optString("name"));
		notebook.setSize(jsonObject.optInt("pageSize"));
		notebook.setFlag(jsonObject.optBoolean("publicFlg"));
		notebook.setVisible(jsonObject.optBoolean("shared"));
		
		return notebook;
	}

	/**
	 * Each array element adds exactly one Notebook, in array order.
	 */
	public static List parseNotebooks(JSONArray jsArray){
		
		List myList = new ArrayList();
		JSONObject jSonObject = null;
		
		for(int i=0; i < jsArray.length(); i++ ){
			
			try {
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
