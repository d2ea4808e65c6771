/*
 * Result holder of a type string and the raw contentInfo object, both filled by
 * ContentResultParser.
 */
package com.bririlia.daniubiji.model;

import org.json.JSONObject;

public class ContentResult {
	public String type;
	public JSONObject contentInfo;

	public void setType(String type) {
		this.type = type;
	}

	public void setContentInfo(JSONObject contentInfo) {
		this.contentInfo = contentInfo;
	}
	
}
