/*
 * Maps server JSON objects to Comment instances. parseComments walks an array and hands each
 * object element to parseComment, which copies the keys field by field and passes the images array
 * to ImageFileParser.
 */
package com.bririlia.daniubiji.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentParser {

	
	public static Comment parseComment(JSONObject jsonObject){
		
		Comment comment = new Comment();
		
		// Flag keys use the server's Flg spelling. A missing key never throws: optBoolean gives
		// false, optString an empty string and optInt 0.
		comment.setAuthorFlag(jsonObject.optBoolean("authorFlg"));
		comment.setCreatedAt(jsonObject.optString("createdAt"));
		comment.setId(jsonObject.optInt("id"));
		
		// optJSONArray gives null when images is absent, and parseImageFiles turns that into an
		// empty list, so parsed comments never carry a null image list.
		List myList = ImageFileParser.parseImageFiles(jsonObject.optJSONArray("images"));
		comment.setImages(myList);
		
		comment.setImageState(jsonObject.optString("imageState"));
		comment.setMessage(jsonObject.optString("message"));
		comment.setMyCommentFlag(jsonObject.optBoolean("myCommentFlg"));
		comment.setThumbUrl(jsonObject.optString("thumbUrl"));
		comment.setUserId(jsonObject.optInt("userId"));
		comment.setUserName(jsonObject.optString("userName"));
				
		return comment;
	}

	/**
	 * Each object element adds exactly one Comment, in array order; other elements are skipped.
	 */
	public static List parseComments(JSONArray jsArray){
		
		List myList = new ArrayList();
		JSONObject jSonObject = null;
		
		// jsArray must be non-null; unlike parseImageFiles, this loop has no null guard.
		for(int i=0; i < jsArray.length(); i++ ){
			
			try {
				jSonObject = jsArray.getJSONObject(i);
			} catch (JSONException e) {
				e.printStackTrace();
				jSonObject = null;
				continue;
			}
			myList.add(parseComment(jSonObject));
		}
		
		return myList;
	}
	
}
