/*
 * Holds one message posted on a page, with its page id and the poster's id, name and thumbnail, as
 * PageMessageParser fills it. It is Serializable and, unlike Comment, has no transient fields.
 */
package com.bririlia.daniubiji.model;

import java.io.Serializable;

public class PageMessage implements Serializable{

	public int id;

	/**
	 * Read from the server's friendFlg key; false when absent.
	 */
	public Boolean friendFlag;

	public String createdAt;

	public int pageId;

	public String message;

	public int userId;

	public String thumbUrl;

	public String userName;
	
	public void setId(int id) {
		this.id = id;
	}

	public void setFriendFlag(Boolean friendFlag) {
		this.friendFlag = friendFlag;
	}

	public void setCreatedAt(String createdAt) {
		this.createdAt = createdAt;
	}

	public void setPageId(int pageId) {
		this.pageId = pageId;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public void setThumbUrl(String thumbUrl) {
		this.thumbUrl = thumbUrl;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}
}
