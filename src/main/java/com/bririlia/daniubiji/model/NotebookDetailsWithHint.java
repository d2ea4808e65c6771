/*
 * Pairs a list of NotebookDetail resources with the hint object from the same reply. label has no
 * setter and is never set by NotebookDetailsWithHintParser.
 */
package com.bririlia.daniubiji.model;

import java.util.List;

import org.json.JSONObject;

public class NotebookDetailsWithHint {

	public String label;
	public JSONObject hint;
	
	private List resources;
	
	public List getResources() {
		return resources;
	}

	public void setResources(List resources) {
		this.resources = resources;
	}
	
	public JSONObject getHint() {
		return hint;
	}	

	public void setHint(JSONObject hint) {
		this.hint = hint;
	}
	
}
