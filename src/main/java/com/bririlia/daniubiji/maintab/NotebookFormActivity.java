/*
 * Builds the notebook create or edit form, loads an existing notebook from the server when
 * editing, and sends the whole form back in one save request. Field edits, cover picks, the public
 * check box and the public settings view all report through needCloseConfirmDialog(true), while a
 * server fill or a successful save resets it to false. The cover is tracked by two fields:
 * mCoverType for what is sent and shown, and mCoverFilePath for a newly picked photo to upload.
 * Both server calls use AQuery, with callbacks named as strings.
 */
package com.bririlia.daniubiji.maintab;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.bririlia.daniubiji.ApiClient;
import com.bririlia.daniubiji.AppUtils;
import com.bririlia.daniubiji.FlatNavigationBar;
import com.bririlia.daniubiji.R;
import com.bririlia.daniubiji.api.ApiUrls;
import com.bririlia.daniubiji.ui.BaseFormActivity;
import com.bririlia.daniubiji.ui.NotebookPublicSettingsSelectItemsView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Notebook form. Extras: "type" (1 creates a notebook, 2 edits the one in "content_id") and
 * "start_publish" (go straight to the publish settings). A saved notebook is broadcast as
 * ARCNotificationChangedContent with the server's {type, contentInfo} in "data".
 */
public class NotebookFormActivity extends BaseFormActivity implements TextWatcher,
		View.OnClickListener, CompoundButton.OnCheckedChangeListener,
		NotebookPublicSettingsSelectItemsView.OnNotebookPublicSettingsSelectItemsViewListener {
	private static final String TAG = "NotebookFormActivity";
	/**
	 * Request code for the cover picker started from onClick; onActivityResult checks for it.
	 */
	private static final int RESPONSE_CODE_COVER_SELECT = 1;

	/**
	 * Id of the notebook being edited. It stays 0 when creating, and then requestSave sends no
	 * contentId.
	 */
	private int mContentId;
	/**
	 * Cover type sent on save. It is "type1" until the server or the picker sets another one, and
	 * "file" once a photo has been chosen.
	 */
	private String mCoverType = "type1";
	/**
	 * mCoverFilePath: 選択した写真表紙のファイルパス (変更なしの場合はnull)
	 */
	private String mCoverFilePath;
	private ImageView mCoverView;
	private EditText mNameEditText;
	private EditText mDescriptionEditText;
	private CheckBox mPublicCheckBox;
	private NotebookPublicSettingsSelectItemsView mPublicSettingsView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setFormMainView(R.layout.notebook_form, true);

		Log.d(TAG, "onCreate:");

		// Any type other than 2, including a missing extra, opens the create form.
		boolean edit = getIntent().getIntExtra("type", 1) == 2;
		mContentId = getIntent().getIntExtra("content_id", 0);

		FlatNavigationBar headerView = getHeaderView();
		headerView.setTitle(getString(edit ? R.string.notebook_form_title_edit : R.string.notebook_form_title_new));
		headerView.setLeftButtonTitle("title:close");
		headerView.updateLeftButton();
		headerView.setRightButtonTitle(getString(R.string.done));
		headerView.updateRightButton();

		mCoverView = (ImageView) findViewById(R.id.notebook_form_cover);
		mNameEditText = (EditText) findViewById(R.id.notebook_form_name);
		mDescriptionEditText = (EditText) findViewById(R.id.notebook_form_description);
		mPublicCheckBox = (CheckBox) findViewById(R.id.notebook_form_public);
		mPublicSettingsView = (NotebookPublicSettingsSelectItemsView) findViewById(R.id.notebook_form_public_settings);
		mPublicSettingsView.setParentActivity(this);
		mPublicSettingsView.setOnNotebookPublicSettingsSelectItemsViewListener(this);
		mCoverView.setOnClickListener(this);
		mPublicCheckBox.setOnCheckedChangeListener(this);

		// When editing, the text watchers are added only after requestNotebookCallback fills the
		// fields, so its setText calls do not count as user edits.
		if (edit) {
			requestNotebook();
		} else {
			// A new notebook starts on the default built-in cover.
			setCover(mCoverType, null);
			mNameEditText.addTextChangedListener(this);
			mDescriptionEditText.addTextChangedListener(this);
		}
	}

	@Override
	public void clickedNavigationBarLeftButton() {
		finish();
	}

	@Override
	public void clickedNavigationBarRightButton() {
		requestSave();
	}

	private void requestNotebook() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("contentId", String.valueOf(mContentId));
		// The edit data comes from a GET whose query string ApiClient builds from the content id.
		String url = ApiUrls.editNotebookViewUrl + ApiClient.getInstance(this).buildQueryUrl(this, params);

		setFormProgress(true);
		// AQuery finds requestNotebookCallback on this activity by its name, so that method must
		// stay public with this signature.
		new AQuery(this).ajax(url, JSONObject.class, this, "requestNotebookCallback");
	}

	public void requestNotebookCallback(String url, JSONObject json, AjaxStatus status) {
		setFormProgress(false);
		// A non-200 status, or a body that is not JSON, ends in a generic error toast; error_code
		// 1 shows the server's message instead. In both cases the fields stay empty and no
		// watchers are added.
		if (status.getCode() != 200 || json == null) {
			AppUtils.showErrorToast(status.getCode(), null, getApplicationContext());
		} else if (json.optInt("error_code") == 1) {
			Toast.makeText(getApplicationContext(), json.optString("message"), Toast.LENGTH_LONG).show();
		} else {
			JSONObject contentInfo = json.optJSONObject("contentInfo");
			mNameEditText.setText(contentInfo.optString("name"));
			mDescriptionEditText.setText(contentInfo.optString("description"));
			JSONObject cover = contentInfo.optJSONObject("cover");
			// covertype decides in setCover whether the url is loaded or a built-in drawable is
			// shown.
			setCover(cover.optString("covertype"), cover.optString("url"));
			if (contentInfo.has("public_data")) {
				mPublicSettingsView.setData(contentInfo.optJSONObject("public_data"));
			}
			// When this changes the box's state, onCheckedChanged shows the settings view and
			// marks the form changed. The reset just below clears that mark again.
			mPublicCheckBox.setChecked(contentInfo.optBoolean("publicFlg")
					|| getIntent().getBooleanExtra("start_publish", false));

			// Filling the form from the server is no edit of the user's.
			needCloseConfirmDialog(false);
			mNameEditText.addTextChangedListener(this);
			mDescriptionEditText.addTextChangedListener(this);
		}
	}

	/**
	 * The public settings are sent only for a notebook to publish; the server refuses a missing
	 * one (a missing choice goes as "null").
	 */
	private void requestSave() {
		// The map holds Strings and, when a new photo was picked, a File value for AQuery to
		// upload with the rest.
		HashMap<String, Object> params = ApiClient.getInstance(getApplicationContext()).buildParams("POST");
		if (mContentId > 0) {
			params.put("contentId", String.valueOf(mContentId));
		}
		params.put("name", mNameEditText.getText().toString());
		params.put("description", mDescriptionEditText.getText().toString());
		params.put("covertype", mCoverType);
		// Only a newly picked photo is sent. When editing a notebook that already has a photo
		// cover and no new one was picked, covertype goes as "file" with no cover file.
		if (mCoverFilePath != null) {
			params.put("cover", new File(mCoverFilePath));
		}
		// String.valueOf gives "true" or "false".
		params.put("public_flg", String.valueOf(mPublicCheckBox.isChecked()));
		if (mPublicCheckBox.isChecked()) {
			params.put("country_key", String.valueOf(mPublicSettingsView.getCountryKey()));
			params.put("languages_key", String.valueOf(mPublicSettingsView.getLanguageKey()));
			params.put("grade_number", String.valueOf(mPublicSettingsView.getGradeNumber()));
			params.put("subject_number", String.valueOf(mPublicSettingsView.getSubjectNumber()));
		}

		hideKeyboard(getCurrentFocus());
		setFormProgress(true);
		// The reply goes to requestSaveCallback, found by name.
		new AQuery(this).ajax(ApiUrls.saveNotebookUrl, params, JSONObject.class, this, "requestSaveCallback");
	}

	public void requestSaveCallback(String url, JSONObject json, AjaxStatus status) {
		setFormProgress(false);
		if (status.getCode() != 200 || json == null) {
			AppUtils.showErrorToast(status.getCode(), null, getApplicationContext());
		} else if (json.optInt("error_code") == 1) {
			// e.g. an empty name: the form stays open with what was typed
			Toast.makeText(getApplicationContext(), json.optString("message"), Toast.LENGTH_LONG).show();
		} else {
			// The content tab and an open viewer show the saved notebook.
			Intent intent = new Intent("ARCNotificationChangedContent");
			// The whole reply goes as one string, so receivers must parse it again.
			intent.putExtra("data", json.toString());
			LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

			// The same reset as after loading server data, so a saved form counts as unchanged
			// when it finishes.
			needCloseConfirmDialog(false);
			finish();
		}
	}

	/**
	 * A built-in cover shows its drawable; a "file" cover the image at url.
	 */
	private void setCover(String coverType, String url) {
		// The type is stored before the image is shown, so a save sends the type that is on
		// screen.
		mCoverType = coverType;
		if ("file".equals(coverType)) {
			ImageLoader.getInstance().displayImage(url, mCoverView);
		} else {
			// NotebookFormCoverSelectActivity maps the type key to its drawable.
			mCoverView.setImageResource(NotebookFormCoverSelectActivity.getResIdFromTypeKey(coverType, this));
		}
	}

	@Override
	public void onClick(View v) {
		// Only the cover view registers this activity as its click listener, so every click here
		// opens the cover picker.
		startActivityForResult(new Intent(this, NotebookFormCoverSelectActivity.class), RESPONSE_CODE_COVER_SELECT);
	}

	/**
	 * The cover picker returns "type_key" for a built-in cover or "filePath" for a photo.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Cancelled picks and other request codes change nothing.
		if (requestCode == RESPONSE_CODE_COVER_SELECT && resultCode == RESULT_OK) {
			// filePath takes priority over type_key. A later built-in pick sets this back to null,
			// so no earlier photo is uploaded.
			mCoverFilePath = data.getStringExtra("filePath");
			if (mCoverFilePath != null) {
				mCoverType = "file";
				// The picked photo is decoded straight from the file at full size rather than
				// through ImageLoader.
				mCoverView.setImageBitmap(BitmapFactory.decodeFile(mCoverFilePath));
			} else {
				setCover(data.getStringExtra("type_key"), null);
			}
			// Any accepted cover pick marks the form as changed.
			needCloseConfirmDialog(true);
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton button, boolean isChecked) {
		// The public settings are shown only while the box is ticked, and requestSave sends them
		// only then.
		mPublicSettingsView.setVisibility(isChecked ? View.VISIBLE : View.GONE);
		needCloseConfirmDialog(true);
	}

	@Override
	public void needCloseConfirmDialogFromNotebookPublicSettingsSelectItemsView(boolean b) {
		// Lets the settings view report its own changes through the same flag.
		needCloseConfirmDialog(b);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Every edit of the name or description marks the form as changed; the other two
		// TextWatcher methods stay empty.
		needCloseConfirmDialog(true);
	}
}
