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
	 * missing key raises no JSONException here.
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
	 * Each array element becomes one FollowUserParser result, in array order.
	 */
	public static List parseUsers(JSONArray jsArray){
		
		List myList = new ArrayList();
		JSONObject jSonObject = null;
		
		for(int i=0; i < jsArray.length(); i++ ){
			
			try {
				jSonObject = (JSONObject) jsArray.get(i);
			} catch (JSONException e) {
				e.printStackTrace();
				jSonObject = null;
			}
			myList.add(FollowUserParser.parseFollowUser(jSonObject));
		}
		
		return myList;
	}


}
