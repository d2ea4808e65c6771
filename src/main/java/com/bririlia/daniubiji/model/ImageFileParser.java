package com.bririlia.daniubiji.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImageFileParser {
	
	/**
	 * Absent keys give id 0 and empty strings for fileName, thumbUrl and url.
	 */
	public static ImageFile parseImageFile(JSONObject jsonObject){
		
		ImageFile imageFile = new ImageFile();
		
		imageFile.setFileName(jsonObject.optString("fileName"));
		imageFile.setId(jsonObject.optInt("id"));
		imageFile.setThumbUrl(jsonObject.optString("thumbUrl"));
		imageFile.setUrl(jsonObject.optString("url"));
				
		return imageFile;
	}

	/**
	 * Each object element adds exactly one ImageFile, in array order; other elements are skipped.
	 * A null array gives an empty list.
	 */
	public static List parseImageFiles(JSONArray jsArray){
		
		List myList = new ArrayList();
		JSONObject jSonObject = null;
		
		for(int i=0; jsArray != null && i < jsArray.length(); i++ ){
			
			try {
				jSonObject = jsArray.getJSONObject(i);
			} catch (JSONException e) {
				e.printStackTrace();
				jSonObject = null;
				continue;
			}
			myList.add(parseImageFile(jSonObject));
		}
		
		return myList;
	}
	

}
