/*
 * Plain holder for one activity feed item. Every field is public and also has a setter that only
 * assigns it, so a parser can fill it either way. Nested JSON objects are kept as JSONObject
 * rather than mapped to types, so readers pull their keys out themselves.
 */
package com.bririlia.daniubiji.model;

import org.json.JSONObject;

/**
 * One activity entry. Ints are 0 and strings empty when their keys are absent. The JSONObject
 * fields are null when absent or not objects.
 */
public class ActivityEntry {
	public String actionType;
	public String category;
	public int contextId;
	public String contextType;
	/**
	 * Kept as the raw string from the JSON; no date parsing happens here.
	 */
	public String createdAt;
	/**
	 * data, subData, fromUser and mainImage are stored by reference, so later changes to those
	 * objects show through here.
	 */
	public JSONObject data;
	public int displayType;
	public int fromId;
	public JSONObject fromUser;
	public int id;
	public String kind;
	public JSONObject mainImage;
	/**
	 * Boxed, but the parser always sets it from optBoolean, so it is never null after parsing.
	 */
	public Boolean readMore;
	public JSONObject subData;
	public String subText;
	public String titleText;
	public int toId;

	/**
	 * None of the setters copies or checks its argument; passing null stores null.
	 */
	public void setReadMore(Boolean readMore) {
		this.readMore = readMore;
	}
	
	public void setData(JSONObject data) {
		this.data = data;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public void setKind(String kind) {
		this.kind = kind;
	}

	public void setActionType(String actionType) {
		this.actionType = actionType;
	}

	public void setContextId(int contextId) {
		this.contextId = contextId;
	}

	public void setFromUser(JSONObject user) {
		this.fromUser = user;
	}

	public void setContextType(String contextType) {
		this.contextType = contextType;
	}

	public void setDisplayType(int displayType) {
		this.displayType = displayType;
	}

	public void setMainImage(JSONObject image) {
		this.mainImage = image;
	}

	public void setCreatedAt(String createdAt) {
		this.createdAt = createdAt;
	}

	public void setFromId(int fromId) {
		this.fromId = fromId;
	}

	public void setSubData(JSONObject subData) {
		this.subData = subData;
	}

	public void setSubText(String subText) {
		this.subText = subText;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setTitleText(String titleText) {
		this.titleText = titleText;
	}

	public void setToId(int toId) {
		this.toId = toId;
	}
}
