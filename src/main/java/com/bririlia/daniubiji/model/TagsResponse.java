/*
 * Holds the Tag list that TagsResponseParser reads from the tags array; it is null if parsing
 * failed.
 */
package com.bririlia.daniubiji.model;

import java.util.List;

public class TagsResponse {
	private List tags;

	public List getTags() {
		return tags;
	}

	public void setTags(List tags) {
		this.tags = tags;
	}
}
