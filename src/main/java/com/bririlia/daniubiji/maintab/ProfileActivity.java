/*
 * Shows one user's profile. The user id and an optional follow context come from the launching
 * intent, and the first onStart requests the user's data. The JSON reply builds a list header with
 * the name, thumbnail, counts, follow button and introduction, then passes the same JSON to
 * ProfileContentListView for the content sections. A FullProgressView covers the screen while
 * loading and offers a reload button that repeats the request. Two local broadcast receivers keep
 * the follow button and the content list in step with changes made elsewhere, and they do nothing
 * until a successful reply has built the header and list.
 */
package com.bririlia.daniubiji.maintab;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils.TruncateAt;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.bririlia.daniubiji.AppUtils;
import com.bririlia.daniubiji.ApiClient;
import com.bririlia.daniubiji.BaseActivity;
import com.bririlia.daniubiji.FlatNavigationBar;
import com.bririlia.daniubiji.NavigationBarListener;
import com.bririlia.daniubiji.R;
import com.bririlia.daniubiji.api.ApiUrls;
import com.bririlia.daniubiji.model.FollowUser;
import com.bririlia.daniubiji.ui.FollowButton;
import com.bririlia.daniubiji.ui.FullProgressView;
import com.bririlia.daniubiji.ui.FullProgressView.OnFullProgressViewListener;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileActivity extends BaseActivity implements
View.OnClickListener,
OnFullProgressViewListener,
NavigationBarListener {
	private static final String TAG = "ProfileActivity";
	
	private FullProgressView mProgressView;
	/**
	 * Assigned only when a successful reply builds the header, so it is null before that; the
	 * share receiver checks for this.
	 */
	ProfileContentListView mContentListView;
	/**
	 * Null until the header is built, and hidden when the reply marks the profile as the current
	 * user's own; the follow-state receiver checks for null.
	 */
	FollowButton mFollowButton;
	/**
	 * Set at the end of the first onStart, so a later onStart (for example, returning from another
	 * activity) neither requests the data again nor registers the receivers twice.
	 */
	private boolean mIsStart;
	int mUserId = -1;
	private String mFollowContextType;
	/**
	 * An Integer so that a missing id can be null: the intent default of -1 is turned into null
	 * before being handed to the follow button.
	 */
	private Integer mFollowContextId;
	private Button mShareButton;
	/**
	 * Line count of the introduction, measured once before it is collapsed; the more link expands
	 * the text to this many lines, and 1000 is only the value used until the layout listener
	 * measures it.
	 */
	int mIntroductionFullLineCount = 1000;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile_activity);

		Log.d(TAG, "onCreate:");

		Intent intent = getIntent();
		if (intent == null) {
			errorOnCreate();
			finish();
			return;
		}

		mUserId = intent.getIntExtra("user_id", -1);
		if (mUserId < 0) {
			finish();
		}

		// The follow context type and id are passed on to FollowButton.setContext when the header
		// is built for another user.
		mFollowContextType = intent.getStringExtra("follow_context_type");
		mFollowContextId = intent.getIntExtra("follow_context_id", -1);
		if(mFollowContextId < 0){
			mFollowContextId = null;
		}

		FlatNavigationBar navigationHeader = (FlatNavigationBar)findViewById(R.id.profile_activity_header);
		navigationHeader.setTitle(getString(R.string.profile_popup_title));
		navigationHeader.setLeftButtonTitle("title:close");
		navigationHeader.updateLeftButton();
		// A tap on the left button comes back through clickedNavigationBarLeftButton, which closes
		// the activity.
		navigationHeader.setOnChangedNavigationBarListener(this);
		
		mProgressView = (FullProgressView)findViewById(R.id.full_progress_view);
		// The progress view's reload button calls tappedReloadButton, which repeats
		// requestUserData.
		mProgressView.setOnFullProgressViewListener(this);
	}

	@Override
	public void onDestroy() {
		// Pairs with the registrations made in the first onStart; both receivers live for the
		// whole activity lifetime.
		LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mChangedFollowStateReceiver);
		LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mShareContentReceiver);
		super.onDestroy();
	}

	@Override
	public void onStart() {
		super.onStart();

		if(mIsStart){return;}

		requestUserData();

		LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(
				mChangedFollowStateReceiver,
				new IntentFilter("ARCNotificationChangedFollowState"));
		
		LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(
				mShareContentReceiver, 
				new IntentFilter("ARCNotificationShareContent"));
		
		mIsStart = true;
	}

	private BroadcastReceiver mChangedFollowStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Follow state changed somewhere else in the app; mirror it on this profile's button
			// if the header has been built and the change is about this profile's user.
			FollowUser user = FollowButton.getUserFriendJsonFromIntent(intent);

			if (user != null && user.id == mUserId) {
				if(mFollowButton != null){
					mFollowButton.set(user.followingFlg, user.followingFrom, false);
				}
			}
		}
	};
	
	private BroadcastReceiver mShareContentReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
        	int userId = intent.getIntExtra("friend_id", -1);
        	int contentId = intent.getIntExtra("content_id", -1);
        	
        	// Only content shared by the user shown here, with a non-negative content id, is
        	// added, and only once the profile's list has been built.
        	if(userId == mUserId && 0<=contentId && mContentListView != null){
        		String contentName = intent.getStringExtra("name");
        		String coverType = intent.getStringExtra("cover_type");
        		String coverUrl = intent.getStringExtra("cover_url");
        		
        		mContentListView.addSharedContent(contentId, contentName, coverType, coverUrl);
        	}
        }
    };

	@Override
	public void tappedReloadButton() {
		requestUserData();
	}

	/**
	 * Also used by the reload button. The progress view is set to 1 before the request, 0 after
	 * the header is built, and 2 on a failed request or a parse failure.
	 */
	private void requestUserData(){
		// The request URL is the user-data endpoint plus the client's common query string plus the
		// user id.
		String getUrl =ApiUrls.userDataUrl
				+ ApiClient.getInstance(getBaseContext()).getCommonQueryUrl(getBaseContext())
				+ "&mUserId=" + String.valueOf(mUserId);

		mProgressView.setState(FullProgressView.STATE_LOADING);

		// AQuery calls back the public method named requestUserDataCallback on this activity when
		// the request ends, so that method must stay public with this exact signature.
		AQuery aq = new AQuery(this);
		aq.ajax(getUrl, JSONObject.class, this, "requestUserDataCallback");
	}

	public void requestUserDataCallback(String url, JSONObject json, AjaxStatus status) {
		int resultCode = status.getCode();

		try {
			// A non-200 status or a null body shows the reload button and an error toast.
			if (resultCode == 200 && json != null) {
				int errorCode = json.optInt("error_code");
				String message = json.optString("message");
				// error_code 1 shows the server's message and the reload button instead of building
				// the profile.
				if(errorCode == 1 && message != null){
					Toast.makeText(getApplicationContext(), json.optString("message"),
							Toast.LENGTH_LONG).show();
					mProgressView.setState(FullProgressView.STATE_RELOAD);
				}else{
					// The header is inflated against the list so it gets list layout params, but
					// it is not attached (false); addHeaderView attaches it further down.
					mContentListView = (ProfileContentListView) findViewById(R.id.profile_activity_listview);
					LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					View headerView = inflater.inflate(R.layout.profile_popup_listview_header, this.mContentListView, false);

					// getBoolean throws when the key is absent or cannot be read as a boolean,
					// which sends the callback to the catch block and leaves the screen in the
					// reload state.
					boolean followingFlg = Boolean.TRUE.equals(json.getBoolean("is_following"));
					boolean followingFromFlg = Boolean.TRUE.equals(json.getBoolean("following_from"));

					TextView nameTextView = (TextView)headerView.findViewById(R.id.profile_popup_name);
					// The name label is optional here, but the follow button setup below reads
					// name with getString, so a reply without a name for another user also ends in
					// the reload state.
					if(json.has("name")){
						nameTextView.setText(json.getString("name"));
					}

					if(followingFromFlg){
						headerView.findViewById(R.id.profile_popup_following_from).setVisibility(View.VISIBLE);
					}else{
						headerView.findViewById(R.id.profile_popup_following_from).setVisibility(View.GONE);
					}

					String thumbUrl = null;
					// Both checks are needed because a JSON null would otherwise come back from
					// getString as a string rather than being skipped.
					if(json.has("thumb_url") && !json.isNull("thumb_url")){
						thumbUrl = json.getString("thumb_url");
						if(thumbUrl!=null){
							ImageView imageView =(ImageView)headerView.findViewById(R.id.profile_popup_thumb);
							ImageLoader.getInstance().displayImage(thumbUrl, imageView);
						}
					}
					
					JSONObject countData = null;
					// Each of the four counts is read with getLong, so a missing count throws
					// JSONException and falls back to the reload state.
					if(json.has("count_data")){
						countData = json.optJSONObject("count_data");

						TextView countTextView = (TextView)headerView.findViewById(R.id.profile_count_view_follower_count);         
						countTextView.setText(String.valueOf(countData.getLong("follower")));
						
						countTextView = (TextView)headerView.findViewById(R.id.profile_count_view_pv_count);         
						countTextView.setText(String.valueOf(countData.getLong("pv")));
						
						countTextView = (TextView)headerView.findViewById(R.id.profile_count_view_like_count);         
						countTextView.setText(String.valueOf(countData.getLong("like")));
						
						countTextView = (TextView)headerView.findViewById(R.id.profile_count_view_tag_count);         
						countTextView.setText(String.valueOf(countData.getLong("tag")));
					}
					
					// These three count areas and the more link send their clicks to onClick.
					headerView.findViewById(R.id.profile_count_view_pv_count_area).setOnClickListener(this);
					headerView.findViewById(R.id.profile_count_view_like_count_area).setOnClickListener(this);
					headerView.findViewById(R.id.profile_count_view_tag_count_area).setOnClickListener(this);

					mFollowButton = (FollowButton)headerView.findViewById(R.id.profile_popup_follow_button);

					if(!json.getBoolean("is_current_user")){
						mFollowButton.setVisibility(View.VISIBLE);
						mFollowButton.setContext(mFollowContextType, mFollowContextId);
						// The FollowUser is kept as the button's tag; countData is null here when
						// the reply has no count_data.
						FollowUser user = FollowUser.create(mUserId, json.getString("name"), thumbUrl, followingFlg, followingFromFlg ,countData);
						mFollowButton.setTag(user);
						mFollowButton.set(followingFlg, followingFromFlg, false);
					}else{
						mFollowButton.setVisibility(View.GONE);
					}

					mShareButton = (Button)headerView.findViewById(R.id.profile_popup_share_content_button);
					// The share button is always hidden on this screen.
					mShareButton.setVisibility(View.GONE);

					final TextView introductionTextView = (TextView)headerView.findViewById(R.id.profile_popup_introduction);
					final View moreLink = headerView.findViewById(R.id.profile_popup_introduction_more_link);

					moreLink.setOnClickListener(this);

					if(json.has("introduction") && !json.isNull("introduction")){
						introductionTextView.setText(json.getString("introduction"));
					}else{
						introductionTextView.setVisibility(View.GONE);
					}

					// Collapse long introductions to two lines and show the "more" link
					introductionTextView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
						@SuppressWarnings("deprecation")
						public void onGlobalLayout() {
							// Removed on the first call so the full line count is measured only
							// once; a later layout after collapsing would report 2 and overwrite
							// it. For example, a 5-line introduction stores 5, is cut to 2 lines
							// with an ellipsis, and the more link restores all 5 lines.
							AppUtils.removeLayoutListener(introductionTextView.getViewTreeObserver(), this);

							mIntroductionFullLineCount = introductionTextView.getLineCount();
							if(mIntroductionFullLineCount > 2){
								introductionTextView.setMaxLines(2);
								introductionTextView.setEllipsize(TruncateAt.END);
								introductionTextView.setHorizontallyScrolling(true);

								moreLink.setVisibility(View.VISIBLE);
							}
						}
					});

					// Added as a non-selectable header, so list position 0 is this view, which
					// ProfileContentListView's click listener skips.
					this.mContentListView.addHeaderView(headerView, null, false);
					// Passing true makes the list use the profile section header layout.
					this.mContentListView.setData(json, true, this);

					// The progress view is hidden only after the header and list are both in
					// place.
					mProgressView.setState(FullProgressView.STATE_NONE);
				}
			}else{
				mProgressView.setState(FullProgressView.STATE_RELOAD);
				AppUtils.showErrorToast(resultCode, null, getApplicationContext());
			}
		} catch (JSONException e) {
			e.printStackTrace();
			mProgressView.setState(FullProgressView.STATE_RELOAD);
			AppUtils.showErrorToast(status.getCode(), null, getApplicationContext());
		}
	}

	@Override
	public void onClick(View v) {
		// The views-count and likes-count areas open the user's public content sorted by views or
		// by likes, and the tag-count area calls AppUtils.reservedAction.
		switch(v.getId())
        {
            case R.id.profile_count_view_pv_count_area:
            	AppUtils.openPublicContentList(this, mUserId, "pv_desc");
                break;
            case R.id.profile_count_view_like_count_area:
            	AppUtils.openPublicContentList(this, mUserId, "like_desc");
                break; 
            case R.id.profile_count_view_tag_count_area:
            	AppUtils.reservedAction(this, mUserId);
                break;
            case R.id.profile_popup_introduction_more_link:
            	// The introduction is found through the more link's parent, so both views must
            	// stay siblings in the header layout.
            	TextView introductionTextView = (TextView)((View)v.getParent()).findViewById(R.id.profile_popup_introduction);
            	// Undoes the collapse from the layout listener by allowing wrapping again and
            	// raising the line limit to the measured count.
            	introductionTextView.setHorizontallyScrolling(false);
            	introductionTextView.setMaxLines(mIntroductionFullLineCount);
            	v.setVisibility(View.GONE);
                break;
        }	

	}

	@Override
	public void clickedNavigationBarLeftButton() {
		finish();	
	}

	@Override
	public void clickedNavigationBarRightButton() {
	}
}
