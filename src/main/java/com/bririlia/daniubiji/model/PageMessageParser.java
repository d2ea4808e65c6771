/*
 * Maps page message JSON objects to PageMessage instances. parsePageMessages calls
 * parsePageMessage once per array element, in order.
 */
package com.bririlia.daniubiji.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PageMessageParser {

	
	public static PageMessage parsePageMessage(JSONObject jsonObject){
		
		PageMessage pageMessage = new PageMessage();
		
		// A missing key never throws: optString gives an empty string, optInt 0 and optBoolean
		// false.
		pageMessage.setCreatedAt(jsonObject.optString("createdAt"));
		pageMessage.setFriendFlag(jsonObject.optBoolean("friendFlg"));
		pageMessage.setId(jsonObject.optInt("id"));
		pageMessage.setMessage(jsonObject.optString("message"));
		pageMessage.setPageId(jsonObject.optInt("pageId"));
		pageMessage.setThumbUrl(jsonObject.optString("thumbUrl"));
		pageMessage.setUserId(jsonObject.optInt("userId"));
		pageMessage.setUserName(jsonObject.optString("userName"));
		
		return pageMessage;
	}

	public static List parsePageMessages(JSONArray jsArray){
		
		List myList = new ArrayList();
		JSONObject jSonObject = null;
		
		// jsArray must be non-null.
		for(int i=0; i < jsArray.length(); i++ ){
			
			try {
				// Elements are cast to JSONObject without a type check, and none is skipped, so
				// the list is as long as the array.
				jSonObject = (JSONObject) jsArray.get(i);
			} catch (JSONException e) {
				e.printStackTrace();
				jSonObject = null;
			}
			myList.add(parsePageMessage(jSonObject));
		}
		
		return myList;
	}
	
	
}
