package com.bririlia.daniubiji;

import android.content.Context;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.bririlia.daniubiji.KVS.AppKeyValue;

import org.json.JSONObject;

/**
 * Keeps the client, the context and the path ("sign_up" or "sign_in") the request was sent to.
 */
class SignInCallback extends AjaxCallback<JSONObject> {
	private final Context context;
	private final String action;
	final ApiClient apiClient;
	
	SignInCallback(ApiClient apiClient, Context context, String action) {
		this.apiClient = apiClient;
		this.context = context;
		this.action = action;
	}

	/**
	 * Stores the new login, which restarts the app as that user. A stored uiid the server answers
	 * and refuses is dropped, and the device signs up for a new one; with no reply it is kept.
	 */
	@Override
	public void callback(String url, JSONObject json, AjaxStatus status) {
		if (status.getCode() == 200 && json != null && json.optInt("error_code") != 1) {
			apiClient.saveLogin(context, String.valueOf(json.optInt("id")), json.optString("email"),
					json.optString("auth_token"), json.optString("uiid"));
		} else if (action.equals("sign_in") && status.getCode() > 0) {
			AppKeyValue.removeCommon(context, "uiid");
			apiClient.reauthenticate(context);
		}
	}
}
