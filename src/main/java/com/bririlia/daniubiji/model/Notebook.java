/*
 * Model for one notebook row. The JsonPullParser annotation maps it from JSON, and plain setters
 * also fill it. cover stays a raw JSONObject, and loading is the only field without a setter.
 */
package com.bririlia.daniubiji.model;

import net.vvakame.util.jsonpullparser.annotation.JsonModel;

import org.json.JSONObject;

/**
 * One of my notebooks in a list, filled by NotebookParser.
 * decamelize maps camelCase fields to underscore-separated JSON keys. Unknown keys are ignored
 * rather than failing the parse.
 */
@JsonModel(decamelize = true, treatUnknownKeyAsError = false)
public class Notebook {
	/**
	 * The primitive fields default to false or 0, while the boxed ones stay null until set.
	 */
	public boolean loading;
	public String name;
	public JSONObject cover;
	public Boolean publicFlag;
	public int pageSize;
	public int id;
	public Boolean shared;

	public void setId(int id) {
		this.id = id;
	}

	public void setPublicFlag(Boolean publicFlag) {
		this.publicFlag = publicFlag;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setCover(JSONObject cover) {
		this.cover = cover;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public void setShared(Boolean shared) {
		this.shared = shared;
	}

}
