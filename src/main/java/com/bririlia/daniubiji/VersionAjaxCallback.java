/*
 * AQuery callback that casts each raw result and hands the URL, JSON and status to
 * MainActivity.handleVersionCallback. It keeps no state beyond the activity.
 */
package com.bririlia.daniubiji;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import org.json.JSONObject;

/**
 * Forwards results to handleVersionCallback.
 */
class VersionAjaxCallback extends AjaxCallback {

	final MainActivity activity;
	
	VersionAjaxCallback(MainActivity activity) {
		this.activity = activity;
	}

	/**
	 * A null result from a failed request reaches the activity as null, since casting null never
	 * throws.
	 */
	public void onAjaxResult(String targetUrl, JSONObject result, AjaxStatus status) {
		activity.handleVersionCallback(targetUrl, result, status);
	}

	@Override
	public void callback(String url, Object object, AjaxStatus status) {
		// Casts the result to JSONObject, so requests using this callback must be JSON-typed.
		onAjaxResult(url, (JSONObject)object, status);
	}

}
