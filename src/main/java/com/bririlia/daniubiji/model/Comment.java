/*
 * Holds one comment as CommentParser fills it from a JSON object through the setters. Fields are
 * public and read directly, and the parsed ImageFile list sits behind getImages.
 */
package com.bririlia.daniubiji.model;

import java.io.Serializable;
import java.util.List;

public class Comment implements Serializable{

	public int id;

	public Boolean authorFlag;

	public String createdAt;

	public int userId;

	public Boolean myCommentFlag;

	public String imageState;

	public String message;

	public String thumbUrl;

	public String userName;

	/**
	 * Marked transient, so Java serialization of a Comment leaves the image list out, and a
	 * deserialized copy has null here instead of the list passed to setImages.
	 */
	private transient List images;

	public void setId(int id) {
		this.id = id;
	}

	public void setAuthorFlag(Boolean authorFlag) {
		this.authorFlag = authorFlag;
	}

	public void setCreatedAt(String createdAt) {
		this.createdAt = createdAt;
	}

	public void setImages(List images) {
		this.images = images;
	}

	public List getImages() {
		return images;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public void setMyCommentFlag(Boolean myCommentFlag) {
		this.myCommentFlag = myCommentFlag;
	}

	public void setImageState(String imageState) {
		this.imageState = imageState;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setThumbUrl(String thumbUrl) {
		this.thumbUrl = thumbUrl;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}
}
