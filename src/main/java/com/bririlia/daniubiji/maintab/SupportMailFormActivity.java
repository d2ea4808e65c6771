/*
 * Shows a support mail form with a message body and a reply address, and posts both, with the
 * device's OS release and model, to the save endpoint. Any edit marks the form as needing a close
 * confirmation. The reply either shows the server's per-field errors or clears that mark and
 * closes the screen.
 */
package com.bririlia.daniubiji.maintab;

import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.bririlia.daniubiji.AppUtils;
import com.bririlia.daniubiji.ApiClient;
import com.bririlia.daniubiji.FlatNavigationBar;
import com.bririlia.daniubiji.KVS.AppKeyValue;
import com.bririlia.daniubiji.R;
import com.bririlia.daniubiji.api.ApiUrls;
import com.bririlia.daniubiji.ui.BaseFormActivity;

import java.util.HashMap;

import org.json.JSONObject;

public class SupportMailFormActivity extends BaseFormActivity implements
		TextWatcher {

	private static final String TAG = "SupportMailFormActivity";
	private EditText mBodyEditText, mEmailEditText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setFormMainView(R.layout.support_mail_form, true);

		Log.d(TAG, "onCreate:");

		// ヘッダ
		FlatNavigationBar headerView = getHeaderView();
		headerView.setTitle(AppUtils.getStringResource(
				"support_mail_form_title", this));
		headerView.setLeftButtonTitle("title:close");
		headerView.updateLeftButton();
		headerView.setRightButtonTitle(AppUtils.getStringResource("send", this));
		headerView.updateRightButton();

		mBodyEditText = (EditText) findViewById(R.id.support_mail_form_body);
		mEmailEditText = (EditText) findViewById(R.id.support_mail_form_email);

		// A stored login value pre-fills the email field; a null or empty value leaves it blank.
		String loginEmail = AppKeyValue.getCommon(getApplicationContext(),
				"user_login");
		if (loginEmail != null && loginEmail.length() > 0) {
			mEmailEditText.setText(loginEmail);
		}

		// Listeners are attached after the pre-fill, so the pre-filled email does not mark the
		// form as edited.
		mBodyEditText.addTextChangedListener(this);
		mEmailEditText.addTextChangedListener(this);
	}

	@Override
	public void clickedNavigationBarLeftButton() {
		finish();
	}

	@Override
	public void clickedNavigationBarRightButton() {
		requestSave();
	}

	/**
	 * Only a field that holds focus has its keyboard dismissed; with neither focused nothing
	 * happens.
	 */
	private void hideKeyboard() {
		if (mBodyEditText.isFocused()) {
			hideKeyboard(mBodyEditText);
		}
		if (mEmailEditText.isFocused()) {
			hideKeyboard(mEmailEditText);
		}
	}

	/*
	 * EditTextのTextChanged処理
	 */
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	public void afterTextChanged(Editable s) {
		// Every change in either field sets the close-confirmation flag; only a successful send
		// clears it.
		needCloseConfirmDialog(true);
	}

	/*
	 * 送信
	 */
	private void requestSave() {
		ApiClient ac = ApiClient.getInstance(getApplicationContext());
		// Starts from the client's base POST parameters and adds the form values and device
		// details to them.
		HashMap<String, String> params = ac.buildParams("POST");

		params.put("body", mBodyEditText.getText().toString());
		params.put("email", mEmailEditText.getText().toString());
		params.put("os_version", Build.VERSION.RELEASE);
		params.put("model_name", Build.MODEL);

		String url = ApiUrls.requireSaveUrl;
		hideKeyboard();
		setFormProgress(true);
		AQuery aq = new AQuery(this);
		// AQuery finds requestSaveCallback on this activity by its name, so the string and the
		// method name must match.
		aq.ajax(url, params, JSONObject.class, this, "requestSaveCallback");
	}

	public void requestSaveCallback(String url, JSONObject json,
			AjaxStatus status) {
		// The field-error helper gets null at the start of every reply, before the reply is
		// judged.
		setValidationError(null);

		if (status.getCode() == 200 && json != null) {
			int errorCode = json.optInt("error_code");

			// Only error_code 1 counts as a rejection; any other value, including 0 when the key
			// is absent, takes the success branch.
			if (errorCode == 1 && json.optString("message") != null) {
				String message = json.optString("message");
				Toast.makeText(getApplicationContext(), message,
						Toast.LENGTH_LONG).show();
				setValidationError(json.optJSONObject("errors"));
				setFormProgress(false);
			} else {
				// Save OK
				needCloseConfirmDialog(false);
				finish();
				setFormProgress(false);
			}
		} else {
			// Failed save
			setFormProgress(false);
		}

	}

	/**
	 * Maps the server's error keys body and email to their error views and passes them to the base
	 * overload.
	 */
	private void setValidationError(JSONObject data) {
		HashMap<String, View> errorViews = new HashMap<String, View>();
		errorViews.put("body",
				this.findViewById(R.id.support_mail_form_body_error));
		errorViews.put("email",
				this.findViewById(R.id.support_mail_form_email_error));

		setValidationError(data, errorViews);
	}
}
