/*
 * Builds server API addresses and request parameters, and signs the device in or up. getInstance
 * keeps one shared client whose loadConfig reads the service address and API version from the
 * config.json asset and the saved user id and auth token from AppKeyValue. buildUrl, buildParams
 * and the query builders then add app_version, auth_token and locale to each request.
 * authenticateDevice posts to sign_in when a uiid is stored and to sign_up otherwise, and hands
 * the reply to SignInCallback. That callback either calls saveLogin, which stores the new identity
 * and restarts to the main screen, or calls reauthenticate.
 */
package com.bririlia.daniubiji;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.Uri.Builder;

import com.androidquery.AQuery;
import com.bririlia.daniubiji.KVS.AppKeyValue;
import com.bririlia.daniubiji.api.ApiUrls;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiClient implements Serializable {
	/**
	 * The shared client: it is created on the first getInstance call, and that call's context
	 * loads the config.
	 */
	private static ApiClient instance = null;
	public String serviceUrl;
	public String apiVersion;
	public String locale;
	public String appVersion;
	public String userId;
	public String authToken;
	private Session session;

	public ApiClient(Context context) {
		loadConfig(context);
	}

	private String getApiBaseUrl() {
		return this.serviceUrl + "/api/" + this.apiVersion + "/";
	}

	private String buildUrl(String url, Context context) {
		if (url.matches(".+\\..+$")) {
		} else {
		}
		Builder builder = Uri.parse(getApiBaseUrl() + url).buildUpon();
		builder.appendQueryParameter("app_version", appVersion);
		builder.appendQueryParameter("auth_token", authToken);
		builder.appendQueryParameter("locale", locale);
		// The network flag is added only when a context is given; buildApiUrl and
		// buildApiUrlWithParams pass null, so their URLs never carry it.
		if (context != null)
			builder.appendQueryParameter("network", getNetworkType(context));
		return builder.build().toString();
	}

	public static ApiClient getInstance(Context context) {
		if (instance == null) {
			instance = new ApiClient(context);
		}
		// Re-read on every call so a locale change made while the app runs shows up in later
		// requests, even though the config loads only once.
		instance.locale = Locale.getDefault().toString();

		return instance;
	}

	/**
	 * Returns null when the asset can't be opened or read, after printing the stack trace; the
	 * bytes are decoded with the platform default charset.
	 */
	private String readAsset(String filename, Context context) {
		String json = null;
		try {
			InputStream is = context.getAssets().open(filename);

			int size = is.available();

			byte[] buffer = new byte[size];

			is.read(buffer);

			is.close();

			json = new String(buffer);

		} catch (IOException ex) {
			ex.printStackTrace();

		}
		return json;
	}

	// "h" when Wi-Fi is connected or connecting, "l" otherwise or on any error
	private String getNetworkType(Context context) {
		String type = "l";
		try {
			type = isNetworkConnected(context) ? "h" : "l";
		} catch (Exception e) {
		}
		return type;
	}

	/**
	 * Checks only the Wi-Fi network, so a device on mobile data counts as not connected;
	 * getNetworkType catches any exception thrown here.
	 */
	private boolean isNetworkConnected(Context context) {
		ConnectivityManager conn = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = conn.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		return info.isConnectedOrConnecting();
	}

	private void authenticateDevice(Context context) {
		// "POST" keeps _method out of the body, so the server sees a plain POST.
		HashMap params = buildParams("POST");
		String path = "sign_up";

		String uiid = AppKeyValue.getCommon(context, "uiid");
		// A non-empty stored uiid switches the request to sign_in and sends that uiid, together
		// with the stored push key as old_device_key.
		if (uiid != null && uiid.length() != 0) {
			path = "sign_in";
			params.put("uiid", uiid);
			String oldDeviceKey = AppKeyValue.getCommon(context, "push_key");
			if (oldDeviceKey != null && oldDeviceKey.length() > 0) {
			}
			params.put("old_device_key", oldDeviceKey);
		} else {
			params.put("require_uiid", "true");
		}
		// getApiUrl adds no query string: the token, version and locale travel in the POST body
		// built above.
		String url = getApiUrl(path);

		new AQuery(context).ajax(url, params, JSONObject.class,
				new SignInCallback(this, context, path));
	}

	public String getPushUrl(int notebookId) {
		return this.serviceUrl + "/pn/" + String.valueOf(notebookId);
	}

	public String getCommonQueryUrl(Context context) {
		// The builder has no scheme, host or path, so the result is only a query string such as
		// "?app_version=…&auth_token=…&locale=…"; the context is not used.
		Builder builder = new Builder();

		builder.appendQueryParameter("app_version", this.appVersion);
		builder.appendQueryParameter("auth_token", this.authToken);
		builder.appendQueryParameter("locale", this.locale);

		return builder.build().toString();
	}

	public String buildQueryUrl(Context context, HashMap params) {
		Builder builder = new Builder();

		builder.appendQueryParameter("app_version", this.appVersion);
		builder.appendQueryParameter("auth_token", this.authToken);
		builder.appendQueryParameter("locale", this.locale);

		// Each key and value is cast to String, so a non-String entry throws ClassCastException;
		// the order of the extra parameters follows the HashMap's iteration.
		Iterator it = params.entrySet().iterator();

		while (it.hasNext()) {
			Map.Entry pairs = (Entry) it.next();

			builder.appendQueryParameter((String) pairs.getKey(),
					(String) pairs.getValue());
		}

		return builder.build().toString();
	}

	public String buildApiUrl(String url) {
		return buildUrl(url, null);
	}

	public String buildApiUrlWithParams(String url, HashMap params) {
		// The extra parameters come after the common ones; a key such as locale that is also
		// passed in appears twice rather than replacing the first.
		Builder builder = Uri.parse(buildUrl(url, null)).buildUpon();

		Iterator it = params.entrySet().iterator();

		while (it.hasNext()) {
			Map.Entry pairs = (Entry) it.next();

			builder.appendQueryParameter((String) pairs.getKey(),
					(String) pairs.getValue());
		}

		return builder.build().toString();
	}

	public void saveLogin(Context context, String userId, String userLogin,
			String authToken, String uiid) {
		String isUiidSignIn;
		// Treats the literal text "null" as an absent login as well as null or an empty string;
		// such a login is stored as blank and marks the sign-in as not uiid-based.
		if (userLogin == null || userLogin.length() == 0
				|| userLogin.toLowerCase().equals("null")) {
			AppKeyValue.setCommon(context, "user_login", "");
			isUiidSignIn = "false";
		} else {
			AppKeyValue.setCommon(context, "user_login", userLogin);
			if ((uiid != null) && (uiid.length() > 0))
				isUiidSignIn = "true";
			else
				isUiidSignIn = "false";
		}
		// Only the stored values change here; this instance's userId and authToken fields keep
		// their old values until loadConfig runs again.
		AppKeyValue.setCommon(context, "is_uiid_sign_in", isUiidSignIn);
		AppKeyValue.setCommon(context, "uiid", uiid);
		AppKeyValue.setCommon(context, "user_id", userId);
		AppKeyValue.setCommon(context, "auth_token", authToken);
		this.session = null;

		AppUtils.restartToMain(context);
	}

	public HashMap buildParams(String verb) {
		HashMap params = new HashMap<String, String>();
		// An empty or missing token is left out entirely rather than sent blank.
		if ((this.authToken != null) && (this.authToken.length() > 0)) {
			params.put("auth_token", this.authToken);
		}
		params.put("app_version", this.appVersion);
		params.put("locale", this.locale);
		// Any verb other than POST, in any letter case, is sent as _method in lower case, e.g.
		// "PUT" becomes _method=put.
		if (!verb.toUpperCase().equals("POST")) {
			params.put("_method", verb.toLowerCase());
		}
		return params;
	}

	public String getApiUrl(String url) {
		if (url.matches(".+\\..+$")) {
		} else {
		}
		Builder builder = Uri.parse(getApiBaseUrl() + url).buildUpon();

		return builder.build().toString();
	}

	/**
	 * Clears the identity both in memory and in storage; no request is sent to the server.
	 */
	public void logout(Context context) {
		this.userId = "";
		this.authToken = "";
		AppKeyValue.removeCommon(context, "user_id");
		AppKeyValue.removeCommon(context, "auth_token");
	}

	public void reauthenticate(Context context) {
		// Clearing the token first means buildParams in authenticateDevice leaves auth_token out
		// of the sign-in request.
		logout(context);
		authenticateDevice(context);
	}

	public void loadConfig(Context context) {
		String json = readAsset("config.json", context);
		JSONObject config = null;
		// A JSONException here stops the remaining assignments, so a config without apiVer also
		// leaves the user id, token and app version unloaded.
		try {
			config = new JSONObject(json);

			this.serviceUrl = config.getString("serviceURL");
			// The daniubiji.server setting (see ApiUrls) takes the place of the config's server.
			if (System.getProperty("daniubiji.server") != null)
				this.serviceUrl = "http://" + ApiUrls.host + ":" + ApiUrls.port;
			this.apiVersion = config.getString("apiVer");
			this.userId = AppKeyValue.getCommon(context, "user_id");
			this.authToken = AppKeyValue.getCommon(context, "auth_token");
			this.appVersion = AppUtils.getAppVersionName(context);
			this.locale = Locale.getDefault().toString();
			this.session = null;
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
