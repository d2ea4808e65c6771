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
	 * Each array element adds exactly one ImageFile, in array order.
	 */
	public static List parseImageFiles(JSONArray jsArray){
		
		List myList = new ArrayList();
		JSONObject jSonObject = null;
		
		for(int i=0; i < jsArray.length(); i++ ){
			
			try {
				jSonObject = (JSONObject) jsArray.get(i);
			} catch (JSONException e) {
				e.printStackTrace();
				jSonObject = null;
			}
			myList.add(parseImageFile(jSonObject));
		}
		
		return myList;
	}
	

}
