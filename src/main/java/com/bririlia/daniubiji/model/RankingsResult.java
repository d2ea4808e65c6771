/*
 * Holder for the two ranking lists that RankingsParser produces; either stays null when its array
 * was missing or parsing stopped earlier.
 */
package com.bririlia.daniubiji.model;

import java.util.List;

public class RankingsResult {
	private List contentRankings;
	private List userRankings;
	public List getContentRankings() {
		return contentRankings;
	}

	public void setContentRankings(List contentRankings) {
		this.contentRankings = contentRankings;
	}

	public List getUserRankings() {
		return userRankings;
	}

	public void setUserRankings(List userRankings) {
		this.userRankings = userRankings;
	}
}
