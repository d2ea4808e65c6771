/*
 * Builds NotebookDetail objects from notebook JSON. parseNotebookDetails walks an array and calls
 * parseNotebookDetail for each element. That method copies the flags and name, keeps cover and
 * countData as JSON objects, and hands author and friends to ContentRankingParser.
 */
package com.bririlia.daniubiji.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotebookDetailParser {
	
public static NotebookDetail parseNotebookDetail(JSONObject jsonObject){
		
		NotebookDetail notebookDetail = new NotebookDetail();
		
		// Flags come from keys ending in Flg, and optBoolean gives false when one is absent;
		// optJSONObject gives null for a missing cover or countData.
		notebookDetail.setAuthorFlag(jsonObject.optBoolean("authorFlg"));
		notebookDetail.setCountData(jsonObject.optJSONObject("countData"));
		notebookDetail.setCover(jsonObject.optJSONObject("cover"));
		notebookDetail.setHaveEditPermission(jsonObject.optBoolean("haveEditPermission"));
		notebookDetail.setId(jsonObject.optInt("id"));
		notebookDetail.setLike(jsonObject.optBoolean("like"));
		notebookDetail.setMoreUser(jsonObject.optBoolean("moreUser"));
		notebookDetail.setName(jsonObject.optString("name"));
		notebookDetail.setNewFlag(jsonObject.optBoolean("newFlg"));
		notebookDetail.setPublicFlag(jsonObject.optBoolean("publicFlg"));
		
		// A missing author or friends key passes null on, and ContentRankingParser decides what
		// that yields.
		notebookDetail.setAuthor(ContentRankingParser.parseContentRanking(jsonObject.optJSONObject("author")));
		notebookDetail.setFriends(ContentRankingParser.parseContentRankingList(jsonObject.optJSONArray("friends")));
		
		return notebookDetail;
	}

	public static List parseNotebookDetails(JSONArray jsArray){
		
		List myList = new ArrayList();
		JSONObject jSonObject = null;
		
		// jsArray must be non-null.
		for(int i=0; i < jsArray.length(); i++ ){
			
			try {
				// Each element must be a JSON object, since the cast is not checked first. Unlike
				// CommentParser, no element is skipped, so the list has one entry per array
				// element.
				jSonObject = (JSONObject) jsArray.get(i);
			} catch (JSONException e) {
				e.printStackTrace();
				jSonObject = null;
			}
			myList.add(parseNotebookDetail(jSonObject));
		}
		
		return myList;
	}
}
