/*
 * Loads, edits and saves the signed-in user's profile form. On the first onStart it requests the
 * user's info, fills the name, avatar, introduction and search-id view, and only then attaches
 * text watchers so later edits mark the form as changed. Tapping the avatar area offers camera or
 * album. A returned thumbnail path is decoded at reduced size into the view and remembered for
 * upload. The right navigation button posts name, introduction and, if one was picked, the avatar
 * as JPEG bytes. On success it broadcasts the new profile and closes. A local receiver, registered
 * once in onStart and unregistered in onDestroy, refreshes the search-id view whenever the search
 * id changes.
 */
package com.bririlia.daniubiji.maintab;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.bririlia.daniubiji.ApiClient;
import com.bririlia.daniubiji.AppUtils;
import com.bririlia.daniubiji.FlatNavigationBar;
import com.bririlia.daniubiji.R;
import com.bririlia.daniubiji.album.PhotoAlbumActivity;
import com.bririlia.daniubiji.api.ApiUrls;
import com.bririlia.daniubiji.camera.CameraActivity;
import com.bririlia.daniubiji.ui.BaseFormActivity;
import com.bririlia.daniubiji.ui.MySearchIdView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileFormActivity extends BaseFormActivity implements
		TextWatcher, View.OnClickListener {
	private static final String TAG = "ProfileFormActivity";
	/**
	 * Used by both the camera and the album picker, so onActivityResult handles their results the
	 * same way.
	 */
	private static final int RESPONSE_CODE_AVATAR_SELECT = 1;

	private int mUserId;
	private EditText mNameEditText;
	private ImageView mAvatarView;

	private EditText mIntroEditText;
	/**
	 * Makes onStart load the form and register the receiver only once per instance. onStart runs
	 * again after a picker returns, and a reload would overwrite the user's edits and register the
	 * receiver twice.
	 */
	private boolean mIsStart;

	MySearchIdView mMySearchView;

	/**
	 * mAvatarFilePath: 変更後アバター画像のファイルパス (変更なしの場合はnull)
	 */
	private String mAvatarFilePath;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setFormMainView(R.layout.profile_form, true);

		Log.d(TAG, "onCreate:");

		Intent intent = getIntent();

		if (intent == null) {
			errorOnCreate();
			finish();
		} else {
			// Falls back to -1 when the extra is missing; the value is not checked and goes into
			// the request as is.
			mUserId = intent.getIntExtra("user_id", -1);

			FlatNavigationBar headerView = getHeaderView();
			headerView.setTitle(AppUtils.getStringResource("user_edit_profile",
					this));

			headerView.setLeftButtonTitle("title:close");
			headerView.updateLeftButton();

			headerView.setRightButtonTitle(AppUtils.getStringResource("done",
					this));
			headerView.updateRightButton();

			mMySearchView = (MySearchIdView) findViewById(R.id.profile_form_my_search_id);

			mAvatarView = (ImageView) findViewById(R.id.profile_form_avatar_thumb);
			mNameEditText = (EditText) findViewById(R.id.profile_form_name);
			mIntroEditText = (EditText) findViewById(R.id.profile_form_introduction);

			View avatarWrapper = findViewById(R.id.profile_form_avatar_wp);
			avatarWrapper.setOnClickListener(this);
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		if (!mIsStart) {
			requestUserInfo();

			LocalBroadcastManager lbm = LocalBroadcastManager
					.getInstance(getApplicationContext());
			lbm.registerReceiver(mChangedSearchIdReceiver, new IntentFilter(
					"ARCNotificationChangedSearchId"));
			mIsStart = true;
		}
	}

	@Override
	public void clickedNavigationBarRightButton() {
		requestSaveUserInfo();
	}

	@Override
	public void clickedNavigationBarLeftButton() {
		finish();
	}

	private void requestUserInfo() {
		// The common query string is appended first, then the id as the mUserId parameter.
		String url = ApiUrls.userInfoUrl
				+ ApiClient.getInstance(getBaseContext()).getCommonQueryUrl(
						getBaseContext()) + "&mUserId=" + mUserId;

		// Progress stays visible until the callback turns it off, or until the activity closes on
		// failure.
		setFormProgress(true);

		AQuery aq = new AQuery(this);
		// AQuery calls the callback by reflection using this name. The method must stay public,
		// with the signature (String, JSONObject, AjaxStatus).
		aq.ajax(url, JSONObject.class, this, "requestUserInfoCallback");
	};

	public void requestUserInfoCallback(String url, JSONObject json,
			AjaxStatus status) {
		// Only a 200 with a body fills the form; any other outcome shows an error toast and closes
		// it, as a reply that cannot be read does.
		if (status.getCode() == 200 && json != null) {
			// An error_code of 1 shows the server's message and leaves the form open but empty,
			// with no text watchers attached.
			if (json.optInt("error_code") == 1
					&& json.optString("message") != null) {
				Toast.makeText(getApplicationContext(),
						json.optString("message"), Toast.LENGTH_LONG).show();
				setFormProgress(false);
			} else {
				try {
					// getString throws when name is missing, which sends the flow to the catch
					// block and closes the form.
					mNameEditText.setText(json.getString("name"));

					String thumbUrl = null;
					// Uses the default avatar drawable when thumb_url is either JSON null or an
					// empty string.
					if (!json.isNull("thumb_url")
							&& !json.optString("thumb_url").equals("")) {
						thumbUrl = json.getString("thumb_url");
						ImageLoader.getInstance().displayImage(thumbUrl,
								mAvatarView);
					} else {
						mAvatarView
								.setImageResource(R.drawable.ic_user_avatar_thumb_l_default);
					}

					if (!json.isNull("introduction")) {
						mIntroEditText.setText(json.getString("introduction"));
					}
					if (json.has("my_data")) {
						JSONObject myData = json.optJSONObject("my_data");

						// getBoolean throws if searchable is missing while search_id is present,
						// which also ends in the catch block.
						if (myData.has("search_id"))
							mMySearchView.setData(myData.getString("search_id"),
									Boolean.TRUE.equals(myData
											.getBoolean("searchable")));
					}
					setFormProgress(false);
					// Attached only after every setText above, so filling the fields from the
					// response does not flag the form as changed.
					mNameEditText.addTextChangedListener(this);
					mIntroEditText.addTextChangedListener(this);
				} catch (JSONException je) {
					je.printStackTrace();
					AppUtils.showErrorToast(status.getCode(), null,
							getApplicationContext());
					finish();
				}
			}
		} else {
			AppUtils.showErrorToast(status.getCode(), null,
					getApplicationContext());
			finish();
		}
	}

	private void requestSaveUserInfo() {
		ApiClient apiClient = ApiClient.getInstance(getApplicationContext());
		// Starts from the client's base parameters for a PUT request and adds the form fields to
		// them.
		HashMap<String, Object> postData = apiClient.buildParams("PUT");
		postData.put("name", mNameEditText.getText().toString());
		postData.put("introduction", mIntroEditText.getText().toString());

		// The avatar is sent only when the user picked one. The file is decoded again at full
		// size, not from the quarter-size preview, and re-encoded as JPEG at quality 100.
		if (mAvatarFilePath != null) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			Bitmap bm = BitmapFactory.decodeFile(mAvatarFilePath);
			bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);


			postData.put("user_avatar.jpg", baos.toByteArray());
		}

		String url = ApiUrls.saveUserInfoUrl + "?";

		hideKeyboard();
		setFormProgress(true);

		AQuery aq = new AQuery(this);
		aq.ajax(url, postData, JSONObject.class, this,
				"requestSaveUserInfoCallback");
	};

	/**
	 * コールバックハンドラ.
	 */
	public void requestSaveUserInfoCallback(String url, JSONObject json,
			AjaxStatus status) {
		// Clears the error views from the previous save before handling each response.
		setValidationError(null);

		if (status.getCode() == 200 && json != null) {
			if (json.optInt("error_code") == 1
					&& json.optString("message") != null) {
				Toast.makeText(getApplicationContext(),
						json.optString("message"), Toast.LENGTH_LONG).show();
				// The errors object is mapped to the field error views by setValidationError
				// below.
				setValidationError(json.optJSONObject("errors"));
				setFormProgress(false);
			} else {
				// 成功
				// あわせて自分のプロフィール情報を更新
				Intent i = new Intent("ARCNotificationChangedMyProfile");
				// Other screens that listen for ARCNotificationChangedMyProfile get the saved
				// profile as a JSON string in the data extra.
				i.putExtra("data", json.optJSONObject("my_profile").toString());

				LocalBroadcastManager lbm = LocalBroadcastManager
						.getInstance(getApplicationContext());
				lbm.sendBroadcast(i);

				// Clears the changed flag that afterTextChanged and setAvatarFromFile set, before
				// the form closes.
				needCloseConfirmDialog(false);

				setFormProgress(false);

				finish();

				setFormProgress(false);

			}

		}else{
			// A non-200 reply or an empty body only hides progress. No message is shown and the
			// form stays open for another try.
			setFormProgress(false);
		}
	};

	/**
	 * 検索IDの変更通知を受け取り、表示を更新する
	 */
	private BroadcastReceiver mChangedSearchIdReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The broadcast intent is passed on unchanged, and the view reads the new search id
			// from it.
			mMySearchView.setData(intent);
		}
	};

	@Override
	public void onDestroy() {
		LocalBroadcastManager lbm = LocalBroadcastManager
				.getInstance(getApplicationContext());
		// Pairs with the one registration in onStart.
		lbm.unregisterReceiver(mChangedSearchIdReceiver);

		super.onDestroy();
	}

	/**
	 * Hides the keyboard only for whichever of the two fields holds focus.
	 */
	private void hideKeyboard() {
		if (mNameEditText.isFocused())
			hideKeyboard(mNameEditText);

		if (mIntroEditText.isFocused())
			hideKeyboard(mIntroEditText);
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////////////
	// TextWatcher
	// ////////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Any edit to either field flags unsaved changes.
		needCloseConfirmDialog(true);
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////////////
	// 共通
	// ////////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.profile_form_avatar_wp:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// The item order sets which index means what: index 0 opens the camera, and any other
			// index opens the album.
			builder.setItems(new String[] {
					getString(R.string.select_avatar_from_camera),
					getString(R.string.select_avatar_from_file) },
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (which == 0) {
								showSelectAvatarFromCamera();
							} else {
								showSelectAvatarFromFile();
							}
						}
					});

			builder.show();

			break;
		}
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////////////
	// 画像選択
	// ////////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * カメラからの画像選択.
	 */
	final void showSelectAvatarFromCamera() {
		Intent intent = new Intent(this, CameraActivity.class);
		// Asks the camera for a single shot with a square 120 thumbnail and a 1:1 crop.
		intent.putExtra("type", "oneShot");
		intent.putExtra("thumbType", "square");
		intent.putExtra("thumbSize", 120);
		intent.putExtra("crop_ratio_x", 1);
		intent.putExtra("crop_ratio_y", 1);
		startActivityForResult(intent, RESPONSE_CODE_AVATAR_SELECT);
	}

	/**
	 * ファイルからの画像選択.
	 */
	final void showSelectAvatarFromFile() {
		Intent intent = new Intent(this, PhotoAlbumActivity.class);
		intent.putExtra("type", 1);
		intent.putExtra("crop_ratio_x", 1);
		intent.putExtra("crop_ratio_y", 1);
		startActivityForResult(intent, RESPONSE_CODE_AVATAR_SELECT);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == RESPONSE_CODE_AVATAR_SELECT) {
			if (resultCode == Activity.RESULT_OK) {
				// Both pickers return their result under the thumbFilePath extra. A result without
				// it is ignored.
				String thumbFilePath = data.getStringExtra("thumbFilePath");

				if (thumbFilePath != null) {

					setAvatarFromFile(thumbFilePath);
				}
			}
		}
	}

	/**
	 * アバターを変更する.
	 */
	private void setAvatarFromFile(String filePath) {
		if (filePath != null) {
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inJustDecodeBounds = false;
			// Decodes every fourth pixel in each direction for the preview only; for example, a
			// 1200x1200 file becomes a 300x300 bitmap.
			opt.inSampleSize = 4; // 1/4
			Bitmap bmp = BitmapFactory.decodeFile(filePath, opt);
			if (bmp != null) {
				mAvatarView.setImageBitmap(bmp);
				// The path is kept only when decoding worked, so a file that cannot be read is
				// never queued for upload.
				mAvatarFilePath = filePath;

				needCloseConfirmDialog(true);
			}
		}
	}

	/**
	 * Maps the server's error keys to their error views. Note that the introduction error arrives
	 * under profile.introduction.
	 */
	private void setValidationError(JSONObject json) {
		HashMap<String, Object> items = new HashMap<String, Object>();
		items.put("name", findViewById(R.id.profile_form_name_error));
		items.put("profile.introduction",
				findViewById(R.id.profile_form_introduction_error));

		setValidationError(json, items);
	}
}
