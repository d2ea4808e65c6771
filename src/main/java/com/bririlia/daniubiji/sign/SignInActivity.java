/*
 * Signs a user in from an e-mail and password form. onCreate sets up the navigation bar, fields
 * and click listeners, and fills in the e-mail from the stored "user_login" value. Tapping submit
 * runs requestSignIn. It checks the input locally, adds any stored push key and user id, swaps the
 * submit button for a loading indicator and posts to the sign-in URL. requestSignInCallback then
 * either shows the server's message and restores the button, or stores the login through ApiClient
 * and closes the activity.
 */
package com.bririlia.daniubiji.sign;

import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.bririlia.daniubiji.ApiClient;
import com.bririlia.daniubiji.AppUtils;
import com.bririlia.daniubiji.FlatNavigationBar;
import com.bririlia.daniubiji.KVS.AppKeyValue;
import com.bririlia.daniubiji.NavigationBarListener;
import com.bririlia.daniubiji.R;
import com.bririlia.daniubiji.api.ApiUrls;
import com.bririlia.daniubiji.ui.BaseFormActivity;

import java.net.HttpURLConnection;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SignInActivity extends BaseFormActivity implements View.OnClickListener, NavigationBarListener {

	private static final String TAG = "SignInActivity";
	private EditText mEmailEditText;
	private EditText mPasswordEditText;
	private AQuery mAq;

	
	/**
	 * True shows the submit button and hides the loading indicator; false does the reverse. While
	 * a request is in flight the button is gone, so it cannot be tapped again until the callback
	 * restores it.
	 */
	private void changeButtonVisibility(boolean flag) {
		if (flag) {
			findViewById(R.id.sign_in_form_submit_button).setVisibility(View.VISIBLE);
			findViewById(R.id.sign_in_form_loading_indicator).setVisibility(View.GONE);
		} else {
			findViewById(R.id.sign_in_form_submit_button).setVisibility(View.GONE);
			findViewById(R.id.sign_in_form_loading_indicator).setVisibility(View.VISIBLE);
		}
	}

	
	/**
	 * Only the field that has focus is passed to the base class's hideKeyboard overload.
	 */
	private void hideKeyboard() {
		if (mEmailEditText.isFocused())
			hideKeyboard(mEmailEditText);
		if (mPasswordEditText.isFocused())
			hideKeyboard(mPasswordEditText);
	}
	
	
	private void requestSignIn() {
		ApiClient apiClient = ApiClient.getInstance(getApplicationContext());
		HashMap<String, Object> params = apiClient.buildParams("POST");
		if (mEmailEditText.getText().toString() == null || mEmailEditText.getText().toString() == ""
				|| !mEmailEditText.getText().toString().matches(Patterns.EMAIL_ADDRESS.pattern())) {
			Toast.makeText(getBaseContext(), "请输入正确的账号", Toast.LENGTH_LONG).show();
			return;
		}
		// Length is counted after trimming and removing inner spaces. For example, "ab c d"
		// becomes "abcd", length 4, and is refused. The text as typed, spaces included, is what
		// gets sent.
		if (mPasswordEditText.getText().toString() == null || mPasswordEditText.getText().toString() == ""
				|| mPasswordEditText.getText().toString().trim().replace(" ", "").length() < 6) {
			Toast.makeText(getBaseContext(), "密码不能为空且不少于6位", Toast.LENGTH_LONG).show();
			return;
		}
		// Final so the anonymous callback can capture it and hand the typed address on to
		// saveLogin.
		final String email = mEmailEditText.getText().toString();
		params.put("login", email);
		params.put("password", mPasswordEditText.getText().toString());
		// Stored values from earlier use are added only when present and non-empty; otherwise the
		// keys are left out of the request.
		String push_key = AppKeyValue.getCommon(getApplicationContext(), "push_key");
		if (push_key != null && push_key.length() > 0) {
			params.put("old_device_key", push_key);
		}
		String former_user_id = AppKeyValue.getCommon(getApplicationContext(), "user_id");
		if (former_user_id != null && former_user_id.length() > 0) {
			params.put("old_user_id", former_user_id);
		}
		hideKeyboard();
		changeButtonVisibility(false);
		AQuery aq = new AQuery(this);
		aq.ajax(ApiUrls.signInUrl, params, JSONObject.class, new AjaxCallback<JSONObject>() {
			public void callback(String url, JSONObject object,
					AjaxStatus status) {
				requestSignInCallback(url, object, status, email);
			}
		});
	}


	/**
	 * A 200 response with a body goes to the error_code check. Any other status restores the
	 * button, and only a 401 also shows a message. optInt yields 0 when error_code is absent, so
	 * such a response is taken as success.
	 */
	public void requestSignInCallback(String url, JSONObject object, AjaxStatus status, String email) {
		try {
			if (status.getCode() == HttpURLConnection.HTTP_OK && object != null) {
				if (object.optInt("error_code") == 1 && object.optString("message") != null) {
					Toast.makeText(getApplicationContext(), object.optString("message"), Toast.LENGTH_LONG).show();
					changeButtonVisibility(true);
				} else {
					ApiClient apiClient = ApiClient.getInstance(getApplicationContext());
					// getInt and getString throw JSONException when id, auth_token or uiid is
					// missing. The outer catch only prints it, so finish is not reached on that
					// path.
					apiClient.saveLogin(getApplicationContext(), String.valueOf(object.getInt("id")),email,
							object.getString("auth_token"), object.getString("uiid"));
					finish();
				}
			} else {
				changeButtonVisibility(true);
				if (status.getCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
					try {
						// The 401 error body is parsed as JSON with a "message" field. A body that
						// is not JSON, or has no message, throws JSONException; it is caught here
						// and no toast is shown.
						JSONObject errorObj = new JSONObject(status.getError());
						if (errorObj.has("message")) {
						}
						Toast.makeText(getApplicationContext(), errorObj.getString("message"), Toast.LENGTH_LONG).show();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setFormMainView(R.layout.sign_in_form, true);
		Log.d(TAG, "onCreate:");
		mAq = new AQuery(this);

		FlatNavigationBar navigationBar = getHeaderView();
		navigationBar.setTitle(AppUtils.getStringResource("sign_in_title", this));
		navigationBar.setLeftButtonTitle("title:close");
		navigationBar.updateLeftButton();
		navigationBar.setOnChangedNavigationBarListener(this);

		mEmailEditText = (EditText) findViewById(R.id.sign_in_form_email);
		mPasswordEditText = (EditText) findViewById(R.id.sign_in_form_password);

		findViewById(R.id.sign_in_form_submit_button).setOnClickListener(this);
		findViewById(R.id.sign_in_form_forgot_password).setOnClickListener(this);
		findViewById(R.id.sign_in_form_to_sign_up_link).setOnClickListener(this);
		changeButtonVisibility(true);
		// Fills in the last stored login so a returning user only types the password.
		String cachedLogin = AppKeyValue.getCommon(getApplicationContext(), "user_login");
		if(null != cachedLogin && cachedLogin.length() > 0) {
			mEmailEditText.setText(cachedLogin);
			mEmailEditText.setText(AppKeyValue.getCommon(getApplicationContext(), "user_login"));
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.sign_in_form_to_sign_up_link:
			AppUtils.openSignUp(this);
			break;
		case R.id.sign_in_form_forgot_password:
			AppUtils.openPasswordReset(this);
			break;
		case R.id.sign_in_form_submit_button:
			requestSignIn();
			break;
		}
	}

	/**
	 * The close button leaves without sending anything.
	 */
	@Override
	public void clickedNavigationBarLeftButton() {
		finish();
	}

	@Override
	public void clickedNavigationBarRightButton() {
	}
}
