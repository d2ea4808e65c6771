/*
 * Shows public content as a pager of subject tabs filtered by the user's search settings: sort,
 * country, languages and grade. On start it reads those settings from per-user key-value storage,
 * or opens the settings popup when the user id or country is missing; it then requests the subject
 * list and rebuilds the pager and tab strip from the reply, storing any settings the server echoes
 * back. A small set of screen states switches the overlay, spinner and two retry buttons. The
 * popup reports its choices to clickedDone, which saves them, updates the fields the pager adapter
 * reads, and requests the subjects again.
 */
package com.bririlia.daniubiji.maintab;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.bririlia.daniubiji.KVS.AppKeyValue;
import com.bririlia.daniubiji.R;
import com.bririlia.daniubiji.ApiClient;
import com.bririlia.daniubiji.AppUtils;
import com.bririlia.daniubiji.api.ApiUrls;
import com.bririlia.daniubiji.ui.PagerSlidingTabStrip;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PublicTabFragment extends Fragment implements View.OnClickListener, PublicSearchSettingsPopupWindow.OnPublicSearchGradePopupWindowListener, PagerSlidingTabStrip.OnExtraTabListener {

	private static final String TAG = "ContentTabFragment";

	/** この画面のステート：デフォルト */
	private static final int STATE_DEFAULT = 1;
	/** この画面のステート：ローディング */
	private static final int STATE_LOADING = 2;
	/** この画面のステート：検索設定リトライ */
	private static final int STATE_RETRY_SETTINGS = 3;	
	/** この画面のステート：科目リトライ */
	private static final int STATE_RETRY_SUBJECT = 4;
	
	/** トップの色 */
	private static final String TOP_COLOR = "e74c3c";	

	/** アダプター */
	private PublicContentPagerAdapter mPagerAdapter;
	
	/**
	 * Current search settings, read by PublicContentPagerAdapter for every page and item id; set
	 * in onStart and clickedDone.
	 */
	String mSortKey;
	String mCountryKey;
	String mLanguagesKey;
	/**
	 * Stays -1 until onStart or clickedDone sets a grade.
	 */
	int mGradeNumber = -1;
	
	/**
	 * Set once onStart has loaded the stored settings into the fields; later starts keep the
	 * fields, which clickedDone may have changed, and only recheck that a country is stored.
	 */
	private boolean mIsStart;
	
	@Override
	public View onCreateView(
		LayoutInflater inflater,
		ViewGroup container,
		Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView:");
		View view = inflater.inflate(R.layout.fragment_public_tab, container, false);
		// Settings retry opens the popup; subject retry repeats the request with the current
		// fields.
		view.findViewById(R.id.public_retry_settings_button).setOnClickListener(this);
		view.findViewById(R.id.public_retry_subject_button).setOnClickListener(this);
		return view;
	}

	@Override
	public void onStart() {
		 super.onStart();
		 
         // Application context for storage and the API client singleton; the fragment must be
         // attached here, as getActivity() is dereferenced.
         final Context context = getActivity().getApplicationContext();
         final ApiClient apiClient = ApiClient.getInstance(context);

         // ユーザーID取得
         if (apiClient.userId == null || "".equals(apiClient.userId)) {
        	 // 設定に飛ばす
        	 setState(STATE_RETRY_SETTINGS);
			 // Without a user id no per-user settings can be read, so the settings retry button
			 // shows and the popup opens at once.
			 showSettings();
         } else {
        	 if (!mIsStart) {
        		 // ソートキー
        		 mSortKey = AppKeyValue.getUser(context, apiClient.userId, "search_content_sort_key", "");
        		 if (mSortKey == null || mSortKey.length() == 0) {
        			 // A missing sort key falls back to the popup's default instead of blocking
        			 // the request.
        			 mSortKey = PublicSearchSettingsPopupWindow.getDefaultSortKey();
        		 }
        		 // 国
        		 String countryKey = AppKeyValue.getUser(context, apiClient.userId, "search_content_country_key", "");
        		 // A country is required; without it the popup opens and the request is skipped,
        		 // so the next start rereads storage.
        		 if (countryKey == null ||countryKey.length() <= 0) {
     				// 設定に飛ばす
                	setState(STATE_RETRY_SETTINGS);
     				showSettings();
     				return;
        		 } else {
            		 // 言語
            		 String languagesKey = AppKeyValue.getUser(context, apiClient.userId, "search_content_languages_key", "");
            		 // 学年
            		 String gradeNumberStr = AppKeyValue.getUser(context, apiClient.userId, "search_content_grade_number", "");
            		
            		 mCountryKey = countryKey;
            		 mLanguagesKey = languagesKey;
            		 // The stored grade must be a decimal string; Integer.valueOf throws
            		 // NumberFormatException on anything else, including the empty default.
            		 mGradeNumber = Integer.valueOf(gradeNumberStr);
            		 
            		 // 科目情報取得
            		 requestSearchSubjectInfo();
        		 }
        	 } else {
        		 // 国
        		 String countryKey = AppKeyValue.getUser(context, apiClient.userId, "search_content_country_key", "");
        		 // Later starts keep the in-memory settings but still need a stored country before
        		 // refreshing the subjects.
        		 if (countryKey == null ||countryKey.length() <= 0) {
     				// 設定に飛ばす
                	setState(STATE_RETRY_SETTINGS);
     				showSettings();
        		 } else {
                	 // 科目情報取得
                	 requestSearchSubjectInfo();
        		 }
        	 }
        	 // Reached with a user id on every path except the missing-country return above.
        	 mIsStart = true;
         }
	}
	
	/**
	 * 科目情報取得
	 */
	private void requestSearchSubjectInfo() {
		final Context context = getActivity().getApplicationContext();
		final ApiClient apiClient = ApiClient.getInstance(context);

		// パラメータ
		HashMap<String, String> params = new HashMap<String, String>();
		// Languages are sent only when non-null, so an empty stored value still goes out as an
		// empty parameter; the grade goes out as its decimal string.
		params.put("country_key", mCountryKey);
		if (mLanguagesKey != null) {
			params.put("languages_key", mLanguagesKey);
		}
		params.put("grade_number", String.valueOf(mGradeNumber));
		
		
		// リクエスト
		setState(STATE_LOADING);
		// The API client builds the query string from params, which is appended to the subjects
		// endpoint.
		String url = ApiUrls.subjectsUrl + apiClient.buildQueryUrl(getActivity(), params);
		// AQuery calls the public method named requestSearchSubjectInfoCallback on this fragment
		// by reflection, so that method's name and its (String, JSONObject, AjaxStatus) signature
		// must stay as they are.
		new AQuery(getActivity()).ajax(url, JSONObject.class, this, "requestSearchSubjectInfoCallback");
	}	

	/**
	 * When error_code is 1, the server message is toasted; any failure offers the retry button.
	 */
	public void requestSearchSubjectInfoCallback(String url, JSONObject json, AjaxStatus status) {
		// The reply can arrive after the view is gone (the screen was rebuilt); it is dropped then.
		if (getView() == null) {
			return;
		}
		// Retry is the default outcome: a non-200 status, null JSON, an error reply or a parse
		// failure leaves the subject retry button shown, and only a fully built pager switches to
		// the default state.
		setState(STATE_RETRY_SUBJECT);
     	if (status.getCode() == 200 && json != null) {
            // optString returns an empty string, not null, for a missing message, so every reply
            // with error_code 1 takes this branch.
            if (json.optInt("error_code") == 1 && json.optString("message") != null) {
            	// エラー
            	Toast.makeText(getActivity(),json.optString("message"), Toast.LENGTH_LONG).show();
            } else {
	            try {
	            	// The root view must be a ViewGroup; the main view lives at child index 0 so
	            	// that it can be replaced there.
	            	final ViewGroup contentView = (ViewGroup)getView();
	            	// 既存表示削除
	            	if (contentView.findViewById(R.id.public_subject_tabs) != null) {
	            		((ViewPager)getView().findViewById(R.id.public_pager)).setAdapter(null);
	            		mPagerAdapter = null;
	            		// Detaching the adapter first lets the pager release its pages before the
	            		// old main view, with its tabs and pager, is removed from index 0.
	            		contentView.removeViewAt(0);
	            	}
	            	
	            	// メインコンテンツ表示
	            	LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            	// A fresh main view goes in at index 0, filling the parent, so every
	            	// successful reply rebuilds the tabs and pager from scratch.
	            	contentView.addView(inflater.inflate(R.layout.fragment_public_tab_main_view , contentView, false), 0, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
	            	
	            	// アダプター生成
	            	mPagerAdapter = new PublicContentPagerAdapter(this, getChildFragmentManager(), getActivity());
	            	
	            	// TOP追加
	            	PublicSubject topSubject = new PublicSubject(this, null, getString(R.string.explore_tab_top), TOP_COLOR);
	            	// The top entry is always position 0; its null number selects the top page,
	            	// and TOP_COLOR colors its tab.
	            	mPagerAdapter.addSubject(topSubject);
		    		
	            	// 設定取得
	            	if (json.has("settings")) {
	            		// Settings returned by the server overwrite the stored ones so the popup
	            		// shows them next time; the in-memory fields are not changed here.
	            		JSONObject settingsJSON = json.optJSONObject("settings");
	            		
	            		Context context = getActivity().getApplicationContext();
	                    ApiClient apiClient = ApiClient.getInstance(context);
	            		
	            		// 国
	            		String countryKey = settingsJSON.getString("country_key");
	            		// getString and getInt throw JSONException on a missing key, which sends
	            		// the whole reply to the catch block after the main view has already been
	            		// replaced.
	            		String countryName = settingsJSON.getString("country_name");
	            		// 言語
	            		String languagesKey = settingsJSON.getString("languages_key");
	            		String languagesName = settingsJSON.getString("languages_name");
	            		// 学年
	            		int gradeNumber = settingsJSON.getInt("grade_number");
	            		String gradeName = settingsJSON.getString("grade_name");
	            		
	            		// The display names are stored next to the keys so that showSettings can
	            		// prefill the popup with them.
	            		AppKeyValue.setUser(context, apiClient.userId, "search_content_country_key", "", countryKey);
		                AppKeyValue.setUser(context, apiClient.userId, "search_content_country_name", "", countryName);
		                AppKeyValue.setUser(context, apiClient.userId, "search_content_languages_key", "", languagesKey);
		                AppKeyValue.setUser(context, apiClient.userId, "search_content_languages_name", "", languagesName);
		                AppKeyValue.setUser(context, apiClient.userId, "search_content_grade_number", "", String.valueOf(gradeNumber));
		                AppKeyValue.setUser(context, apiClient.userId, "search_content_grade_name", "", gradeName);
	            	}
	            	
	    			// JSONから科目群を取得
	    			JSONArray jsonArray = json.getJSONArray("subjects");
	    			
	    			if (jsonArray != null) {
	    			    // Server subjects follow the top entry in reply order; an entry missing
	    			    // subject_number, display_name or color throws JSONException.
	    			    for (int index = 0; index < jsonArray.length(); index++) {
	    					// 科目
	    					JSONObject subjectJSON = jsonArray.optJSONObject(index);
	    					PublicSubject subject = new PublicSubject(this, subjectJSON.getInt("subject_number"), subjectJSON.getString("display_name"), subjectJSON.getString("color"));
	    					mPagerAdapter.addSubject(subject);
	    			    }
	    			    ViewPager pager = (ViewPager) getView().findViewById(R.id.public_pager);
	    		    	// The adapter is set only after every subject has been added, so the pager
	    		    	// sees the full count on its first query.
	    		    	pager.setAdapter(mPagerAdapter);    	
	    		    	// Bind the tabs to the ViewPager
	    		    	PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) getView().findViewById(R.id.public_subject_tabs);
	    		    	// Taps on the strip's extra settings and search tabs come back to
	    		    	// tappedSettingsTab and tappedSearchTab.
	    		    	tabs.setOnExtraTabListener(this);
	    		        // Bound after setAdapter, so the strip gets a pager that already has its
	    		        // adapter.
	    		        tabs.setViewPager(pager);
	    		        
	    		        // デフォルト
		            	setState(STATE_DEFAULT);
	    			} else {
	    				mPagerAdapter.notifyDataSetChanged();
	    			}
	            } catch (JSONException e) {
	            	e.printStackTrace();
		            setState(STATE_RETRY_SUBJECT);
	                final Context context = getActivity().getApplicationContext();
	            	// Only a 200 reply reaches this branch, so the error toast is always given
	            	// code 200 here.
	            	AppUtils.showErrorToast(status.getCode(), null, context);
	            }
            }
        } 
	}
	
	/**
	 * ステート切替
	 * @param state
	 */
	private void setState(int state) {
		
		// Before the view exists or after it is destroyed there is nothing to update, so the state
		// change is skipped.
		if (getView() != null) {
			final View contentView = getView();

			// Each non-default state shows the overlay wrapper with exactly one of the spinner,
			// the settings retry button or the subject retry button visible.
			switch (state) {
			case STATE_DEFAULT: // デフォルト
				// Only the overlay wrapper is hidden; the spinner and buttons keep whatever
				// visibility they had before.
				contentView.findViewById(R.id.public_overlay_wp).setVisibility(View.GONE);
	
				break;
			case STATE_LOADING:
				contentView.findViewById(R.id.public_retry_settings_button).setVisibility(View.GONE);
				contentView.findViewById(R.id.public_retry_subject_button).setVisibility(View.GONE);
				contentView.findViewById(R.id.public_waiting_overlay).setVisibility(View.VISIBLE);
				contentView.findViewById(R.id.public_overlay_wp).setVisibility(View.VISIBLE);
				break;
			case STATE_RETRY_SETTINGS:
				contentView.findViewById(R.id.public_retry_settings_button).setVisibility(View.VISIBLE);
				contentView.findViewById(R.id.public_retry_subject_button).setVisibility(View.GONE);
				contentView.findViewById(R.id.public_waiting_overlay).setVisibility(View.GONE);
				contentView.findViewById(R.id.public_overlay_wp).setVisibility(View.VISIBLE);
				break;
			case STATE_RETRY_SUBJECT:
				contentView.findViewById(R.id.public_retry_settings_button).setVisibility(View.GONE);
				contentView.findViewById(R.id.public_retry_subject_button).setVisibility(View.VISIBLE);
				contentView.findViewById(R.id.public_waiting_overlay).setVisibility(View.GONE);
				contentView.findViewById(R.id.public_overlay_wp).setVisibility(View.VISIBLE);
				break;
			// Unknown state values change nothing.
			default:
				break;
	
			}
		}
	}
	
	/**
	 * ボタンタップ
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.public_retry_settings_button:
			// The popup's Done then saves the choices and requests again through clickedDone.
			tappedSettingsTab();
			break;
		case R.id.public_retry_subject_button:
			requestSearchSubjectInfo();;
			break;
		default:;
		}
	}


	@Override
	public void tappedSearchTab() {
		// Opens SearchPublicActivity with no extras.
		Intent intent = new Intent(getActivity(), SearchPublicActivity.class);
		startActivity(intent);
    }

	@Override
	public void tappedSettingsTab() {
		showSettings();
	}
	
	/**
	 * 設定表示
	 */
	private void showSettings() {
		// The popup is anchored to the activity's content view and reports its Done to clickedDone
		// on this fragment.
		PublicSearchSettingsPopupWindow popupWindow = new PublicSearchSettingsPopupWindow(getActivity().getWindow().getDecorView().findViewById(android.R.id.content), getActivity());
		popupWindow.setOnPublicSearchGradePopupWindowListener(this);
		
    	final Context context = getActivity().getApplicationContext();
        final ApiClient apiClient = ApiClient.getInstance(context);
        
        /* 国 */
        String countryKey = AppKeyValue.getUser(context, apiClient.userId, "search_content_country_key", "");
        // Without a stored country the popup opens with no data set; otherwise it is prefilled
        // with the stored keys, names and grade.
        if (countryKey != null && countryKey.length() > 0) {
            String countryName = AppKeyValue.getUser(context, apiClient.userId, "search_content_country_name", "");
            /* 言語 */
            String languagesKey = AppKeyValue.getUser(context, apiClient.userId, "search_content_languages_key", "");
            String languagesName = AppKeyValue.getUser(context, apiClient.userId, "search_content_languages_name", "");
            /* 学年 */
            String gradeNumberStr = AppKeyValue.getUser(context, apiClient.userId, "search_content_grade_number", "");
    		String gradeNameStr = AppKeyValue.getUser(context, apiClient.userId, "search_content_grade_name", "");
    		// The stored grade follows the same decimal-string rule as in onStart.
    		int gradeNumber = Integer.valueOf(gradeNumberStr);
    		
			// データセット
			popupWindow.setData(
				countryKey, countryName, 
				languagesKey, languagesName, 
				gradeNumber, gradeNameStr);
        	
            /* ソート */
            String sortKey = AppKeyValue.getUser(context, apiClient.userId, "search_content_sort_key", "");
            // setSort is called only when a sort key is stored.
            if (sortKey != null && sortKey.length() > 0) {
    			// ソートキーセット
    			popupWindow.setSort(sortKey);
            }
        }
		// Shown centered with no offset.
		popupWindow.showAtLocation(Gravity.CENTER, 0, 0);
	}

	
	// ************************************************************
	// OnPublicSearchGradePopupWindowListener
	// ************************************************************
	@Override
	public void clickedDone(String sortKey, String countryKey, String languagesKey, int gradeNumber) {
		final Context context = getActivity().getApplicationContext();
        final ApiClient apiClient = ApiClient.getInstance(context);
        
		// 保存
        AppKeyValue.setUser(context, apiClient.userId, "search_content_sort_key", "", sortKey);
        AppKeyValue.setUser(context, apiClient.userId, "search_content_country_key", "", countryKey);
        AppKeyValue.setUser(context, apiClient.userId, "search_content_languages_key", "", languagesKey);
        // Only the keys and grade are stored here; the display names are written only by a
        // subjects reply that carries settings.
        AppKeyValue.setUser(context, apiClient.userId, "search_content_grade_number", "", String.valueOf(gradeNumber));
        
        mSortKey = sortKey;
        mCountryKey = countryKey;
        mLanguagesKey = languagesKey;
        mGradeNumber = gradeNumber;
        
        
        // Storage and fields now agree, so the request, the rebuilt pages and their item ids, and
        // any later onStart all use these settings.
        requestSearchSubjectInfo();
	}
	
}
