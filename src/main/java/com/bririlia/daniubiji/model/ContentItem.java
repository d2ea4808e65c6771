/*
 * Summary of one content item (id, name, likes count, thumbnail URL, pv) as built by
 * ContentItemParser; fields are public and the setters only assign them. The annotation makes
 * JsonPullParser ignore unknown keys.
 */
package com.bririlia.daniubiji.model;

import net.vvakame.util.jsonpullparser.annotation.JsonModel;

@JsonModel(decamelize = true, treatUnknownKeyAsError = false) 
public class ContentItem {
	public int id;
	public String name;
	public int likesCount;
	public String thumbUrl;
	public int pv;

	public void setId(int id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setLikesCount(int likesCount) {
		this.likesCount = likesCount;
	}

	public void setThumbUrl(String thumbUrl) {
		this.thumbUrl = thumbUrl;
	}

	public void setPv(int pv) {
		this.pv = pv;
	}

}
