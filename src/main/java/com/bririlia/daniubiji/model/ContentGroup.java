/*
 * Named group of items: a title plus the resources list, which ContentGroupParser fills with
 * ContentItem objects.
 */
package com.bririlia.daniubiji.model;

import java.util.List;

import net.vvakame.util.jsonpullparser.annotation.JsonModel;

@JsonModel(decamelize = true, treatUnknownKeyAsError = false)
public class ContentGroup {
	public String title;
	private List resources;

	public List getResources() {
		return resources;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setResources(List resources) {
		this.resources = resources;
	}

}
