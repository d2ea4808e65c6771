/*
 * A profile widget that shows the user's search ID and a switch controlling whether that ID is
 * searchable. Callers fill it through one of the setData overloads, or call setError, and the
 * searchable area stays hidden until a setData call succeeds. Toggling the switch posts the new
 * value to the user-info API through AQuery, whose reply arrives in
 * requestChangeEnabledSearchIdCallback. The reply only raises a toast when the server flags an
 * error.
 */
package com.bririlia.daniubiji.ui;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.bririlia.daniubiji.ApiClient;
import com.bririlia.daniubiji.R;
import com.bririlia.daniubiji.api.ApiUrls;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

// 自分のSearchId用のView.
public class MySearchIdView extends LinearLayout implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener {
	private static final String TAG = "MySearchIdView";

	private SelectItemView mSearchIdView;
	private View mSearchableArea;
	private Switch mSearchableSwitch;

	public MySearchIdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.my_search_id_view, this);
		Log.d(TAG, "MySearchIdView:");

		mSearchIdView = (SelectItemView) findViewById(R.id.my_search_id_selector_wp);
		mSearchableArea = findViewById(R.id.my_search_id_search_enabled_wp);
		mSearchableSwitch = (Switch) findViewById(R.id.my_search_id_search_enabled);

		mSearchIdView.setLabel(this.getResources().getString(
				R.string.user_search_id_label));
		mSearchableArea.setVisibility(View.GONE);
		mSearchIdView.setOnClickListener(this);
	}

	// 検索可否のステータスを変更する.
	private void requestChangeEnabledSearchId(boolean isChecked) {
		// The URL is the save endpoint plus the client's shared query string, and the new state
		// goes as the "enabled" form field with the value "true" or "false".
		ApiClient client = ApiClient.getInstance(getContext()
				.getApplicationContext());
		String url = ApiUrls.saveUserInfoUrl
				+ client.getCommonQueryUrl(getContext());

		// パラメータをセット.
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("enabled", String.valueOf(isChecked));

		// APIへリクエスト.
		new AQuery(this).ajax(url, params, JSONObject.class, this,
				"requestChangeEnabledSearchIdCallback");
	}

	/**
	 * Only fires once a setData overload has attached this listener.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// 検索可否のステータスを変更する.
		requestChangeEnabledSearchId(isChecked);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.my_search_id_selector_wp:

			break;
		default:
			break;
		}
	}

	/**
	 * AQuery finds this method by the name passed in requestChangeEnabledSearchId, so it must stay
	 * public with this signature. optInt gives 0 for a missing error_code, so only an explicit 1
	 * shows the message; a non-200 status is ignored without notice.
	 */
	public void requestChangeEnabledSearchIdCallback(String url,
			JSONObject json, AjaxStatus status) {
		// エラーチェック.
		if (status.getCode() == 200 && json != null) {
			int errorCode = json.optInt("error_code");
			if (errorCode == 1) {
				// トーストで通知.
				final String message = json.optString("message");
				if (message != null) {
					Toast.makeText(getContext(), message, Toast.LENGTH_LONG)
							.show();
				}
			}
		}
	}

	/**
	 * Expects the "data" extra to hold a JSON object. With no extra, or a JSON parse failure,
	 * nothing changes. A present id always sets the switch on, whatever the server's searchable
	 * state is.
	 */
	public void setData(Intent data) {
		// JSONをパースして表示にセット.
		String jsonString = data.getStringExtra("data");
		if (jsonString != null) {
			try {
				JSONObject json = new JSONObject(jsonString);

				// A missing or null id leaves the view as it was.
				if (json.isNull("search_id")) {
					return;
				}

				final String searchId = json.getString("search_id");

				mSearchIdView.setItem(searchId, searchId); // IDとテキストを同じにする.
				mSearchIdView.setEnabled(false);
				// On the first call the switch is checked before the listener is attached, so this
				// setup does not send a request; on later calls the listener is already in place
				// and a change here posts to the API.
				mSearchableSwitch.setChecked(true);
				mSearchableSwitch.setOnCheckedChangeListener(this);
				mSearchableArea.setVisibility(View.VISIBLE);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Same display steps as the Intent version, but the caller gives the searchable state. The
	 * item's id and label are both the search ID.
	 */
	public void setData(String searchId, boolean isSearchEnable) {
		mSearchIdView.setItem(searchId, searchId); // IDとテキストを同じにする.
		mSearchIdView.setEnabled(false);
		mSearchableSwitch.setChecked(isSearchEnable);
		mSearchableSwitch.setOnCheckedChangeListener(this);
		mSearchableArea.setVisibility(View.VISIBLE);
	}

	/**
	 * Replaces the selector text with the generic error string and hides the switch, so no search
	 * setting can be changed.
	 */
	public void setError() {
		mSearchIdView.setError(getResources().getString(R.string.error));
		mSearchIdView.setEnabled(false);
		mSearchableArea.setVisibility(View.GONE);
	}
}
