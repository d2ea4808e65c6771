/*
 * Holds one notebook's detail as NotebookDetailParser fills it. It keeps plain flags and a name,
 * the cover and count data as raw JSON objects, the author as a ContentRanking, and a list of
 * friends. toString rebuilds a snake_case JSON object from a subset of these fields.
 */
package com.bririlia.daniubiji.model;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NotebookDetail {

	/**
	 * Kept as the JSON object from the reply and written back unchanged by toString under
	 * count_data.
	 */
	public JSONObject countData;
	public JSONObject cover;
	public Boolean authorFlag;
	/**
	 * toString reads id, name and thumbUrl from this, so it must be set before toString runs.
	 */
	public ContentRanking author;
	public int id;
	public Boolean like;
	public String name;
	public Boolean moreUser;
	public Boolean newFlag;
	public Boolean publicFlag;
	public Boolean haveEditPermission;
	/**
	 * Holds the list that ContentRankingParser.parseContentRankingList returns for friends.
	 */
	private List friends;
	
	public JSONObject getCover() {
		return cover;
	}
	
	public void setId(int id) {
		this.id = id;
	}
	
	
	public void setAuthor(ContentRanking author) {
		this.author = author;
	}
	
	public void setAuthorFlag(Boolean authorFlag) {
		this.authorFlag = authorFlag;
	}
	
	
	public void setName(String name) {
		this.name = name;
	}
	
	public void setFriends(List friends) {
		this.friends = friends;
	}
	
	public void setCountData(JSONObject countData) {
		this.countData = countData;
	}
	
	
	public List getFriends() {
		return friends;
	}
	
	public void setHaveEditPermission(Boolean haveEditPermission) {
		this.haveEditPermission = haveEditPermission;
	}
	
	public void setCover(JSONObject cover) {
		this.cover = cover;
	}
	
	public int getId() {
		return id;
	}
	
	public void setLike(Boolean like) {
		this.like = like;
	}

	public Boolean getPublicFlag() {
		return publicFlag;
	}

	public void setMoreUser(Boolean moreUser) {
		this.moreUser = moreUser;
	}

	public void setNewFlag(Boolean newFlag) {
		this.newFlag = newFlag;
	}

	public void setPublicFlag(Boolean publicFlag) {
		this.publicFlag = publicFlag;
	}

	/**
	 * The notebook as the server's JSON, sent as content_info with like broadcasts.
	 */
	@Override
	public String toString() {
		JSONObject json = new JSONObject();
		try {
			// put returns the same JSONObject, so the chain builds one object. Here put takes a
			// null cover, countData or like as a removal, so such a key is just left out. author
			// must be non-null, because the catch only covers JSONException.
			json.put("id", id).put("name", name).put("cover", cover).put("count_data", countData).put("like", like)
					.put("author", new JSONObject().put("id", author.id).put("name", author.name).put("thumb_url", author.thumbUrl));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}
	
	
}
