package com.bririlia.daniubiji.model;

import net.vvakame.util.jsonpullparser.annotation.JsonModel;

import org.json.JSONObject;

/**
 * decamelize maps camelCase fields to underscore-separated JSON keys. Unknown keys are ignored
 * rather than failing the parse.
 */
@JsonModel(decamelize = true, treatUnknownKeyAsError = false)
public class JsonPayload {
	/**
	 * The primitive fields default to false or 0, while the boxed ones stay null until set.
	 */
	public boolean enabled;
	public String label;
	public JSONObject extras;
	public Boolean flag;
	public int size;
	public int number;
	public Boolean visible;

	public void setNumber(int number) {
		this.number = number;
	}

	public void setFlag(Boolean flag) {
		this.flag = flag;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setExtras(JSONObject extras) {
		this.extras = extras;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public void setVisible(Boolean visible) {
		this.visible = visible;
	}

}
