/*
 * Shows a pager of hint images for the hint type passed in the launching intent, with an optional
 * page indicator and per-page links. onCreate reads the hint type. onStart, guarded to run once,
 * wires the pager and close button, sends the hint request and records the hint as shown for the
 * current user. The response arrives in requestHintImagesCallback, which fills mLinkMap before it
 * builds the pager adapter that reads the map.
 */
package com.bririlia.daniubiji.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.bririlia.daniubiji.AppUtils;
import com.bririlia.daniubiji.ApiClient;
import com.bririlia.daniubiji.BaseActivity;
import com.bririlia.daniubiji.KVS.AppKeyValue;
import com.bririlia.daniubiji.R;
import com.bririlia.daniubiji.api.ApiUrls;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WalkThroughActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = "WalkThroughActivity";

	private ViewPager mViewPager;
	private CircleIndicator mIndicator;
	private String mHintType;
	private boolean mIsStart;

	// page index -> link url
	SparseArray mLinkMap;

	final void openLink(String url) {
		AppUtils.openUrl(this, url);
	}

	/**
	 * Does nothing without a hint type. Otherwise it appends the shared client's query string,
	 * which carries hint_type, to the hint endpoint.
	 */
	private void requestHintImages(String hintType){
		if (hintType == null) return;

		ApiClient apiClient = ApiClient.getInstance(this.getBaseContext());		
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("hint_type", hintType);
		String url = ApiUrls.hintUrl + apiClient.buildQueryUrl(this.getBaseContext(), params);

		AQuery aq = new AQuery(this);
		// AQuery finds the callback by name on this object, so renaming requestHintImagesCallback
		// or changing its parameters stops the response from being delivered.
		aq.ajax(url, JSONObject.class, this, "requestHintImagesCallback");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.walk_through_close_button:
			finish();
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.walk_through_activity);
		Log.d(TAG, "onCreate:");

		Intent intent = this.getIntent();
		if(intent == null){
			this.errorOnCreate();
			this.finish();
		}
		mHintType = intent.getStringExtra("hint_type");
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// onStart runs each time the activity becomes visible again, and the flag prevents a
		// second request and a second write of the shown marker.
		if (mIsStart) return;
		
		try {
			mViewPager = (ViewPager)findViewById(R.id.walk_through_pager);
			mIndicator = (CircleIndicator)findViewById(R.id.walk_through_indicator);

			View closeBtn = findViewById(R.id.walk_through_close_button);
			closeBtn.setOnClickListener(this);

			requestHintImages(mHintType);

			// mark this hint type as shown for the user
			ApiClient apiClient = ApiClient.getInstance(getApplicationContext());
			// The marker is written when the request is sent, not when images arrive, so a request
			// that fails still counts the hint as shown.
			AppKeyValue.setUser(getApplicationContext(), apiClient.userId, "hint_showed", mHintType, "true");

			mIsStart = true;
			
		} catch (Exception e) {
			finish();
		}
	}

	/**
	 * callback methods
	 */
	public void requestHintImagesCallback(String url, JSONObject json, AjaxStatus status) {
		if(status.getCode() != 200 || json == null){
			return;
		}

		// An error_code of 1 shows the server's message as a toast and stops; other codes go on to
		// parsing.
		int errorCode = json.optInt("error_code");
		if(errorCode == 1 && json.optString("message") != null){
			Toast.makeText(getBaseContext(), json.optString("message"), Toast.LENGTH_LONG).show();
			return;
		}

		try {
			JSONArray linksArray = (json.has("links"))? json.getJSONArray("links") : null;
			// The map is created even when there is no links array, so the adapter can always read
			// it and its pages simply stay unclickable.
			mLinkMap = new SparseArray();
			if (linksArray != null) {
				for (int i = 0; i < linksArray.length(); i++) {
					mLinkMap.put(linksArray.optJSONObject(i).getInt("index"), linksArray.optJSONObject(i).getString("url"));
				}
			}

			JSONArray imageUrls = json.getJSONArray("hint_images");
			if (imageUrls != null) {
				WalkThroughAdapter adapter = new WalkThroughAdapter(this);
				int length = imageUrls.length();
				for (int i=0 ; i < length; i++) {
					adapter.addImageUrls(imageUrls.getString(i));
				}
				mViewPager.setAdapter(adapter);
				// A single page gets no indicator; with two or more, the indicator is attached to
				// the pager and made visible.
				if (imageUrls.length() >= 2) {
					mIndicator.setViewPager(mViewPager);
					mIndicator.setVisibility(View.VISIBLE);
					mIndicator.invalidate();
				}
			}
		} catch (JSONException jex) {
			jex.printStackTrace();
		}
	}
}
