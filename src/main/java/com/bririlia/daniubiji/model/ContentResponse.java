/*
 * Carries what ContentResponseParser extracts from one content response: permission and visibility
 * flags, like state, error code and message, an unread-message count, the raw contentInfo object,
 * the page list and two lists of file names. The Boolean flags and Integer count are null when
 * parsing stopped before reaching them; a parse that gets to them stores non-null values, because
 * the opt getters return defaults.
 */
package com.bririlia.daniubiji.model;

import java.util.List;

import org.json.JSONObject;

public class ContentResponse {
	public Boolean authorFlg;
	/**
	 * Lists of file names; an entry is null where the JSON array held null.
	 */
	List completedContentFileNames;
	public JSONObject contentInfo;
	public Boolean contentLike;
	public Boolean editPermission;
	public String errorCode;
	public Boolean groupAccessFlg;
	public String message;
	public Integer newMessageCount;
	public Boolean publicFlg;
	/**
	 * Holds ContentPage objects after a parse that reaches the resources key.
	 */
	List resources;
	List waitingContentFileNames;

	public List getResources() {
		return resources;
	}

	public void setAuthorFlg(Boolean authorFlg) {
		this.authorFlg = authorFlg;
	}

	public void setNewMessageCount(Integer newMessageCount) {
		this.newMessageCount = newMessageCount;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public List getCompletedContentFileNames() {
		return completedContentFileNames;
	}

	public void setCompletedContentFileNames(List completedContentFileNames) {
		this.completedContentFileNames = completedContentFileNames;
	}

	public void setContentInfo(JSONObject contentInfo) {
		this.contentInfo = contentInfo;
	}

	public List getWaitingContentFileNames() {
		return waitingContentFileNames;
	}

	public void setContentLike(Boolean contentLike) {
		this.contentLike = contentLike;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setResources(List resources) {
		this.resources = resources;
	}

	public void setEditPermission(Boolean editPermission) {
		this.editPermission = editPermission;
	}

	public void setWaitingContentFileNames(List waitingContentFileNames) {
		this.waitingContentFileNames = waitingContentFileNames;
	}

	public void setGroupAccessFlg(Boolean groupAccessFlg) {
		this.groupAccessFlg = groupAccessFlg;
	}

	public void setPublicFlg(Boolean publicFlg) {
		this.publicFlg = publicFlg;
	}
}
