/*
 * A form that shows and changes the email address of the user whose id ApiClient holds. On its
 * first start it fetches that user's record and fills the field, then begins watching edits. Done
 * sends the field's text to the update_email endpoint. Server field errors are shown beside the
 * field, while success closes the form without asking for confirmation. Both requests go through
 * AQuery, which calls the public callback methods by their names.
 */
package com.bririlia.daniubiji.maintab;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.bririlia.daniubiji.ApiClient;
import com.bririlia.daniubiji.AppUtils;
import com.bririlia.daniubiji.FlatNavigationBar;
import com.bririlia.daniubiji.R;
import com.bririlia.daniubiji.ui.BaseFormActivity;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MailAddressFormActivity extends BaseFormActivity implements TextWatcher {
	private final static String TAG = "MailAddressFormActivity";

	private EditText mEmailEditText;

	/**
	 * Set after the first onStart, so the address is fetched once per activity instance and not
	 * each time the screen returns to the foreground.
	 */
	private boolean mIsStart;

	@Override
	public void afterTextChanged(Editable s) {
		// Any edit flags the form so that closing it asks for confirmation.
		needCloseConfirmDialog(true);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void clickedNavigationBarLeftButton() {
		finish();
	}

	@Override
	public void clickedNavigationBarRightButton() {
		requestSave();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setFormMainView(R.layout.mail_address_form, true);
		Log.d(TAG, "onCreate:");

		FlatNavigationBar view = getHeaderView();
		view.setTitle(AppUtils.getStringResource("mail_address_form_title", this));
		view.setLeftButtonTitle("title:close");
		view.updateLeftButton();
		view.setRightButtonTitle(AppUtils.getStringResource("done", this));
		view.updateRightButton();

		mEmailEditText = (EditText)findViewById(R.id.mail_address_form_email);
	}

	@Override
	public void onStart() {
		super.onStart();
		if (!mIsStart) {
			requestMailAdress();
			mIsStart = true;
		}
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	/**
	 * requestMailAdress names this method as a string for AQuery, so renaming it breaks the
	 * callback without any compile error.
	 */
	public void requestMailAdressCallback(String url, JSONObject json, AjaxStatus status) {
		// A non-200 code or a missing body means the form cannot be filled, so an error toast is
		// shown and the screen closes.
		if (status.getCode() != 200 || json == null) {
			AppUtils.showErrorToast(status.getCode(), null, getApplicationContext());
			finish();
			return;
		}

		try {
			// Error code 1 only shows the server message and hides the progress. No text watcher is
			// added.
			if (json.optInt("error_code") == 1 && (json.optString("message") != null)) {
				Toast.makeText(this.getApplicationContext(), json.optString("message"), Toast.LENGTH_LONG).show();
				setFormProgress(false);
			} else {
				// When my_data or its email is absent, the field stays empty but the form still
				// opens for editing.
				if (json.has("my_data")) {
					JSONObject myData = json.optJSONObject("my_data");
					if (myData.has("email")) {
						mEmailEditText.setText(myData.getString("email"));
					}
				}
				setFormProgress(false);
				// The watcher is added after setText, so filling the field does not count as a
				// user edit.
				mEmailEditText.addTextChangedListener(this);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			AppUtils.showErrorToast(status.getCode(), null, getApplicationContext());
			finish();
		}

	}

	/**
	 * requestSave names this method as a string for AQuery. Old field errors are reset before the
	 * response is examined.
	 */
	public void requestSaveCallback(String url, JSONObject json, AjaxStatus status) {
		setValidationError(null);
		if (status.getCode() != 200 || json == null) {
			setFormProgress(false);
			AppUtils.showErrorToast(status.getCode(), null, getApplicationContext());
		} else if (json.optInt("error_code") == 1) {
			Toast.makeText(getApplicationContext(), json.optString("message"), Toast.LENGTH_LONG).show();
			setValidationError(json.optJSONObject("errors"));
			setFormProgress(false);
		} else {
			// The close confirmation is turned off before finish, so a successful save closes the
			// form without asking.
			needCloseConfirmDialog(false);
			finish();
		}
	}

	private void requestMailAdress() {
		ApiClient apiClient = ApiClient.getInstance(this.getApplicationContext());

		// Without a user id no request is sent and the progress indicator never appears.
		if (apiClient.userId == null || apiClient.userId.length() == 0) {
			return;
		}
		String getUrl = apiClient.buildApiUrl("users/" + apiClient.userId);
		setFormProgress(true);
		AQuery aq = new AQuery(this);
		aq.ajax(getUrl, JSONObject.class, this, "requestMailAdressCallback");
	}

	private void requestSave() {
		ApiClient apiClient = ApiClient.getInstance(this.getApplicationContext());
		HashMap params = apiClient.buildParams("PUT");
		// The field text is sent as it is, with no local check; any rejection comes back through
		// error_code 1.
		params.put("email", mEmailEditText.getText().toString());

		String postUrl = apiClient.getApiUrl("update_email");
		// The keyboard is hidden before progress shows, so the indicator is not covered.
		hideKeyboard(mEmailEditText);
		setFormProgress(true);
		AQuery aq = new AQuery(this);
		aq.ajax(postUrl, params, JSONObject.class, this, "requestSaveCallback");
	}

	/**
	 * Maps the server's error key email to the view that shows its message under the field.
	 */
	private void setValidationError(JSONObject json) {
		HashMap errorViews = new HashMap();
		errorViews.put("email", findViewById(R.id.mail_address_form_email_error));
		setValidationError(json, errorViews);
	}
}
