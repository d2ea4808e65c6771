package com.bririlia.daniubiji;

import android.content.Context;

import com.androidquery.callback.AjaxCallback;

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
}
