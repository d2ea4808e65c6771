/*
 * Wraps one page of comments together with the newContentCommentId that CommentListParser reads
 * from the same reply.
 */
package com.bririlia.daniubiji.model;

import java.util.List;

import net.vvakame.util.jsonpullparser.annotation.JsonModel;

@JsonModel(decamelize = true, treatUnknownKeyAsError = false)
public class CommentList {

	/**
	 * Holds the list built by CommentParser.parseComments; null until setComments runs.
	 */
	private List comments;
	public int newContentCommentId;

	public List getComments() {
		return comments;
	}

	public void setNewContentCommentId(int newContentCommentId) {
		this.newContentCommentId = newContentCommentId;
	}

	public void setComments(List comments) {
		this.comments = comments;
	}

}
