/*
 * A titled group of NotebookDetail resources, as ResourceGroupParser builds it.
 */
package com.bririlia.daniubiji.model;

import java.util.List;

public class ResourceGroup {

	public String title;
	/**
	 * Null when the group's resources array could not be read.
	 */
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
