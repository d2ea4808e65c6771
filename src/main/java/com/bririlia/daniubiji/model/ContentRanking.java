/*
 * Ranking entry with an id, a name and a thumbnail URL, built by ContentRankingParser.
 */
package com.bririlia.daniubiji.model;

public class ContentRanking {
	public int id;
	public String name;
	public String thumbUrl;

	public void setId(int id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setThumbUrl(String thumbUrl) {
		this.thumbUrl = thumbUrl;
	}

}
