package com.bririlia.daniubiji.model;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserListParser{

	/**
	 * Borrows the stream reader from PageMessageListParser. users is read with optJSONArray, so a
	 * missing key raises no JSONException here and gives an empty list.
	 */
	public static UserList parseUserList(InputStream inputStream){

		UserList userList = new UserList();
		String jsonString = PageMessageListParser.readStream(inputStream);

		JSONObject jsonObject = new JSONObject();
		
		try {
			jsonObject = new JSONObject(jsonString);
			JSONArray jsArray = jsonObject.optJSONArray("users");

			userList.setUsers(parseUsers(jsArray));
			
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		return userList;
	}
	
	/**
	 * Each object element becomes one FollowUserParser result, in array order; other elements are
	 * skipped. A null array gives an empty list.
	 */
	public static List parseUsers(JSONArray jsArray){
		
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
			myList.add(FollowUserParser.parseFollowUser(jSonObject));
		}
		
		return myList;
	}


}
