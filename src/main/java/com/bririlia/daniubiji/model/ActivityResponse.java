/*
 * Holds the result of ActivityResponseParser.parse. The annotation carries JsonPullParser model
 * settings that ignore unknown keys, while the shown parser fills the list by hand through
 * setActivities.
 */
package com.bririlia.daniubiji.model;

import java.util.List;

import net.vvakame.util.jsonpullparser.annotation.JsonModel;

@JsonModel(decamelize = true, treatUnknownKeyAsError = false) 
public class ActivityResponse {
	/**
	 * Holds ActivityEntry items parsed from the response's resources array.
	 */
	List activities;
	ActivityEntry activity;
	public ActivityEntry getActivity() {
		return activity;
	}

	public void setActivities(List activities) {
		this.activities = activities;
	}

	/**
	 * Null until setActivities runs, and it stays null when parsing fails.
	 */
	public List getActivities() {
		return activities;
	}
}
