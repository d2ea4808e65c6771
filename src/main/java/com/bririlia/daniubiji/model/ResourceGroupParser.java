/*
 * Builds ResourceGroup objects from an array of group JSON objects. Each group's title is copied,
 * and its resources array goes to NotebookDetailParser.
 */
package com.bririlia.daniubiji.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResourceGroupParser {

	
	public static ResourceGroup parseResourceGroup(JSONObject jsonObject){
		
		ResourceGroup resourceGroup = new ResourceGroup();
		
		
		try {
			// A missing resources array is caught and logged, so the group still gets its title,
			// with null resources.
			resourceGroup.setResources(NotebookDetailParser.parseNotebookDetails(jsonObject.getJSONArray("resources")));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		resourceGroup.setTitle(jsonObject.optString("title"));
		
				
		return resourceGroup;
	}

	public static List parseResourceGroups(JSONArray jsArray){
		
		List myList = new ArrayList();
		JSONObject jSonObject = null;
		
		for(int i=0; i < jsArray.length(); i++ ){
			
			try {
				// Each element is cast to JSONObject and yields one group; none is skipped.
				jSonObject = (JSONObject) jsArray.get(i);
			} catch (JSONException e) {
				e.printStackTrace();
				jSonObject = null;
			}
			myList.add(parseResourceGroup(jSonObject));
		}
		
		return myList;
	}
}
