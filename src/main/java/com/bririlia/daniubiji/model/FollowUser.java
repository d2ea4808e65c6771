/*
 * One user in a follow list: id, name, thumbnail URL, two follow flags and a raw countData object.
 * Instances come from create, from fromJson, which delegates to FollowUserParser, or from the
 * no-argument constructor followed by setters.
 */
package com.bririlia.daniubiji.model;

import org.json.JSONObject;

public class FollowUser {
	public Boolean followingFlg;
	public Boolean followingFrom;
	public int id;
	public JSONObject countData;
	public String name;
	public String thumbUrl;

	public FollowUser() {
		super();
	}
	/**
	 * The primitive flags are boxed on assignment, so users made here never have null flags.
	 */
	public static FollowUser create(final int id, final String name, final String thumbUrl,
			final boolean followingFlg,final boolean followingFrom, final JSONObject countData) {
		FollowUser user = new FollowUser();
		user.setId(id);
		user.setName(name);
		user.setThumbUrl(thumbUrl);
		user.setFollowingFlg(followingFlg);
		user.setFollowingFrom(followingFrom);
		// With a null countData the setter is skipped and the field keeps its default of null.
		if(countData != null){
			user.setCountData(countData);
		}
		return user;
	}
	
	public static FollowUser fromJson(JSONObject json)
	{
		return FollowUserParser.parseFollowUser(json);
	}

	public void setId(final int id) {
		this.id = id;
	}

	public void setFollowingFlg(final Boolean followingFlg) {
		this.followingFlg = followingFlg;
	}

	public void setName(final String name) {
		this.name = name;
	}

	public void setCountData(final JSONObject countData) {
		this.countData = countData;
	}

	public void setThumbUrl(final String thumbUrl) {
		this.thumbUrl = thumbUrl;
	}

	public void setFollowingFrom(final Boolean followingFrom) {
		this.followingFrom = followingFrom;
	}

}
