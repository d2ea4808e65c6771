/*
 * Holds the two user lists of a follow response, followers and follows, each a list of FollowUser,
 * with their separate counts and the raw myProfile object. FollowListParser fills it; the counts
 * are copied from JSON and not derived from the list sizes.
 */
package com.bririlia.daniubiji.model;

import java.util.List;

import org.json.JSONObject;

public class FollowList {
	List followers;
	public int followersCount;
	List follows;
	public int followsCount;
	public JSONObject myProfile;

	public List getFollowers() {
		return followers;
	}

	public void setFollowersCount(final int followersCount) {
		this.followersCount = followersCount;
	}

	public void setFollowers(final List followers) {
		this.followers = followers;
	}

	public void setMyProfile(final JSONObject myProfile) {
		this.myProfile = myProfile;
	}

	public List getFollows() {
		return follows;
	}

	public void setFollowsCount(final int followsCount) {
		this.followsCount = followsCount;
	}

	public void setFollows(final List follows) {
		this.follows = follows;
	}
}
