package com.bririlia.daniubiji.model;

import java.util.List;

import net.vvakame.util.jsonpullparser.annotation.JsonModel;

@JsonModel(decamelize = true, treatUnknownKeyAsError = false) 
public class ActivityResponse {
	/**
	 * Holds Activity2 items parsed from the response's resources array.
	 */
	List activities;
	Activity2 activity;
	public Activity2 getActivity() {
		return activity;
	}

	public void setActivities(List activities) {
		this.activities = activities;
	}

	public List getActivities() {
		return activities;
	}
}
