/*
 * Registers a new account from an e-mail, password and confirmation form. Tapping submit first
 * shows a confirm dialog naming the entered e-mail, and only its OK action calls requestSignUp.
 * That method checks the fields, builds the POST parameters and hands the request to AQuery, which
 * delivers the response to requestSignUpCallback by method name. Any text change marks the form so
 * that closing asks for confirmation. A successful sign-up clears that mark, stores the login
 * through ApiClient and finishes. Field errors from the server are shown beside each field through
 * setValidationError.
 */
package com.bririlia.daniubiji.sign;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.bririlia.daniubiji.ApiClient;
import com.bririlia.daniubiji.AppUtils;
import com.bririlia.daniubiji.FlatNavigationBar;
import com.bririlia.daniubiji.KVS.AppKeyValue;
import com.bririlia.daniubiji.R;
import com.bririlia.daniubiji.api.ApiUrls;
import com.bririlia.daniubiji.ui.BaseFormActivity;

import java.net.HttpURLConnection;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SignUpActivity extends BaseFormActivity implements View.OnClickListener, TextWatcher {
	private static final String TAG = "SignUpActivity";
	private EditText mEmailEditText;
	private EditText mPasswordEditText;
	private EditText mPasswordConfirmationEditText;

	
	/**
	 * Same swap as on sign-in: the submit button is gone while a request is in flight, so it
	 * cannot be sent twice.
	 */
	private void changeButtonVisibility(boolean flag) {
		if (flag) {
			findViewById(R.id.sign_up_form_submit_button).setVisibility(View.VISIBLE);
			findViewById(R.id.sign_up_form_loading_indicator).setVisibility(View.GONE);
		} else {
			findViewById(R.id.sign_up_form_submit_button).setVisibility(View.GONE);
			findViewById(R.id.sign_up_form_loading_indicator).setVisibility(View.VISIBLE);
		}
	}

	
	private void hideKeyboard() {
		if (mEmailEditText.isFocused())
			hideKeyboard(mEmailEditText);
		if (mPasswordEditText.isFocused())
			hideKeyboard(mPasswordEditText);
		if (mPasswordConfirmationEditText.isFocused())
			hideKeyboard(mPasswordConfirmationEditText);
	}


	/**
	 * Runs only from the confirm dialog's OK action. If any check fails, it returns after a toast,
	 * with nothing sent and the button left visible.
	 */
	final void requestSignUp() {
		ApiClient apiClient = ApiClient.getInstance(getApplicationContext());
		HashMap<String, Object> params = apiClient.buildParams("POST");
		params.put("os_type", "android");
		params.put("authToken", apiClient.authToken);
		// Same whole-string rule as sign-in: Android's e-mail address pattern.
		if (mEmailEditText.getText().toString() == null || mEmailEditText.getText().toString() == ""
				|| !mEmailEditText.getText().toString().matches(Patterns.EMAIL_ADDRESS.pattern())) {
			Toast.makeText(getBaseContext(), "请输入正确的邮箱账号", Toast.LENGTH_LONG).show();
			return;
		}
		// Length is counted after trimming and removing inner spaces. For example, "  12345 "
		// counts as 5 characters and is refused.
		if (mPasswordEditText.getText().toString() == null || mPasswordEditText.getText().toString() == ""
				|| mPasswordEditText.getText().toString().trim().replace(" ", "").length() < 6) {
			Toast.makeText(getBaseContext(), "密码不能为空且不少于6位", Toast.LENGTH_LONG).show();
			return;
		}
		// Compared exactly, without trimming. "secret1" and "secret1 " differ, so the form is
		// refused.
		if (!mPasswordEditText.getText().toString().equals(mPasswordConfirmationEditText.getText().toString())) {
			Toast.makeText(getBaseContext(), "2次输入密码不一致", Toast.LENGTH_LONG).show();
			return;
		}
		params.put("email", mEmailEditText.getText().toString());
		params.put("password", mPasswordEditText.getText().toString());
		params.put("password_confirmation", mPasswordConfirmationEditText.getText().toString());
		// The stored push key is forwarded only when non-empty.
		String push_key = AppKeyValue.getCommon(getApplicationContext(), "push_key");
		if (push_key != null && push_key.length() > 0) {
			params.put("old_device_key", push_key);
		}
		hideKeyboard();
		changeButtonVisibility(false);
		AQuery aq = new AQuery(this);
		// the response is delivered to requestSignUpCallback by name
		aq.ajax(ApiUrls.signUpUrl, params, JSONObject.class, this, "requestSignUpCallback");
	}

	
	/**
	 * AQuery finds this method by its name and its public (String, JSONObject, AjaxStatus)
	 * signature. Renaming it or changing its parameters stops the response from arriving. Errors
	 * shown from an earlier attempt are cleared first. A missing error_code reads as 0 and counts
	 * as success.
	 */
	public void requestSignUpCallback(String url, JSONObject object, AjaxStatus status) {
		setValidationError(null);
		if (status.getCode() == HttpURLConnection.HTTP_OK && object != null) {
			try {
				if (object.optInt("error_code") == 1 && object.optString("message") != null) {
					Toast.makeText(getApplicationContext(), object.optString("message"), Toast.LENGTH_LONG).show();
					changeButtonVisibility(true);
					// Expects an "errors" object keyed by field name. optJSONObject returns null
					// when it is absent.
					setValidationError(object.optJSONObject("errors"));
				} else {
					ApiClient apiClient = ApiClient.getInstance(getApplicationContext());
					// Unlike sign-in, the saved e-mail comes from the response. A missing id,
					// email, auth_token or uiid jumps to the catch, which restores the button and
					// shows an error toast for the status code.
					apiClient.saveLogin(getApplicationContext(), String.valueOf(object.getInt("id")),
						object.getString("email"), object.getString("auth_token"), object.getString("uiid"));
					// Cleared before finish, so closing after success does not ask about unsaved
					// changes.
					needCloseConfirmDialog(false);
					finish();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				changeButtonVisibility(true);
				AppUtils.showErrorToast(status.getCode(), null, getApplicationContext());
			}
		} else {
			// A non-200 status or an empty body also ends form progress, then shows an error toast
			// keyed on the status code.
			setFormProgress(false);
			changeButtonVisibility(true);
			AppUtils.showErrorToast(status.getCode(), null, getApplicationContext());
		}
	}

	
	/**
	 * Only these three server keys are given error views. Calling it with null is how the callback
	 * clears earlier errors before handling a response.
	 */
	private void setValidationError(JSONObject errors) {
		HashMap<String, View> errorView = new HashMap<String, View>();
		errorView.put("email", findViewById(R.id.sign_up_form_email_error));
		errorView.put("password", findViewById(R.id.sign_up_form_password_error));
		errorView.put("password_confirmation", findViewById(R.id.sign_up_form_password_confirmation_error));
		setValidationError(errors, errorView);
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setFormMainView(R.layout.sign_up_form, true);
		Log.d(TAG, "onCreate:");
		FlatNavigationBar navigationBar = getHeaderView();
		navigationBar.setTitle(AppUtils.getStringResource("sign_up_title", this));
		navigationBar.setLeftButtonTitle("title:close");
		navigationBar.updateLeftButton();

		mEmailEditText = (EditText) findViewById(R.id.sign_up_form_email);
		mPasswordEditText = (EditText) findViewById(R.id.sign_up_form_password);
		mPasswordConfirmationEditText = (EditText) findViewById(R.id.sign_up_form_password_confirmation);

		findViewById(R.id.sign_up_form_submit_button).setOnClickListener(this);
		findViewById(R.id.sign_up_form_term_of_service).setOnClickListener(this);

		mEmailEditText.addTextChangedListener(this);
		mPasswordEditText.addTextChangedListener(this);
		mPasswordConfirmationEditText.addTextChangedListener(this);
		changeButtonVisibility(true);
	}

	@Override
	public void clickedNavigationBarLeftButton() {
		finish();
	}

	@Override
	public void clickedNavigationBarRightButton() {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Every edit to any of the three watched fields sets the flag. Only a successful sign-up
		// clears it here.
		needCloseConfirmDialog(true);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.sign_up_form_term_of_service:
			AppUtils.openTermsPage(this);
			break;
		case R.id.sign_up_form_submit_button:
			// The confirm text is formatted with the entered e-mail. The cancel action is null, so
			// only OK leads to requestSignUp.
			AppUtils.showConfirmDialog(this, R.string.confirm, getString(R.string.sign_up_confirm_submit, mEmailEditText.getText().toString()),
					R.string.ok, R.string.cancel, new Runnable() {
						
						@Override
						public void run() {
							requestSignUp();
						}
					}, null);
			break;
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {}
}
