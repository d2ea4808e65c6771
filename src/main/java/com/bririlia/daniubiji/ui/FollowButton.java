/*
 * Shows a follow or unfollow control for the FollowUser stored as this view's tag, switching
 * between a follow button, an unfollow button and a progress view. A click sends an AQuery request
 * to the follow endpoint with isfollow true or false and shows progress. AQuery then calls back by
 * method name into requestFollowCallback or requestunFollowCallback. On success these update the
 * tagged user's flags through set and broadcast the returned user and counts in-app; on failure
 * they show the earlier state again from the tag. The tag must be set before use, since clicks,
 * set, restoreState and the callbacks all read it.
 */
package com.bririlia.daniubiji.ui;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.bririlia.daniubiji.AppUtils;
import com.bririlia.daniubiji.ApiClient;
import com.bririlia.daniubiji.R;
import com.bririlia.daniubiji.api.ApiUrls;
import com.bririlia.daniubiji.model.FollowUser;

import org.json.JSONException;
import org.json.JSONObject;

public class FollowButton extends FrameLayout
        implements View.OnClickListener {
    /**
     * Display states handled by setState; the two TYPE values record which layout initializeView
     * inflated.
     */
    public static final int STATE_UNFOLLOW = 1;
    public static final int STATE_FOLLOW = 0;
    public static final int STATE_PROGRESS = 2;
    public static final int TYPE_SMALL = 0;
    public static final int TYPE_TEXT = 1;
    private View mFollowButton;
    private View mUnfollowButton;
    private View mProgress;
    private String mContextType;
    private Integer mContextId;
    private int mState = STATE_PROGRESS;
    private int mType = TYPE_SMALL;

    public FollowButton(Context context) {
        super(context);
        initializeView(context, null);
    }

    public FollowButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeView(context, attrs);
    }

    public FollowButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initializeView(context, attrs);
    }

    private void initializeView(Context context, AttributeSet attrs) {
        // A view built in code has null attrs and gets the small layout, while one inflated from
        // XML always gets the text layout. Both layouts must define the same three ids because the
        // same lookups and listeners follow.
        if (attrs == null) {
            mType = TYPE_SMALL;
            LayoutInflater.from(context).inflate(R.layout.follow_button_type_small, this);
            mFollowButton = findViewById(R.id.follow_button_follow);
            mUnfollowButton = findViewById(R.id.follow_button_unfollow);
            mProgress = findViewById(R.id.follow_button_progress);
            mFollowButton.setOnClickListener(this);
            mUnfollowButton.setOnClickListener(this);
        } else {
            mType = TYPE_TEXT;
            LayoutInflater.from(context).inflate(R.layout.follow_button_type_text, this);
            mFollowButton = findViewById(R.id.follow_button_follow);
            mUnfollowButton = findViewById(R.id.follow_button_unfollow);
            mProgress = findViewById(R.id.follow_button_progress);
            mFollowButton.setOnClickListener(this);
            mUnfollowButton.setOnClickListener(this);
        }
    }

    /**
     * Reads back what sendNotificationChangedFollowState broadcasts. It returns null when the
     * "user_str" extra is absent, and also when parsing throws JSONException, because user is then
     * never assigned.
     */
    public static FollowUser getUserFriendJsonFromIntent(Intent intent)
    {
        JSONObject json = null;
        FollowUser user = null;
        String user_str = intent.getStringExtra("user_str");
        if(user_str == null)
            return null;
        try {
            json = new JSONObject(user_str);
            user = FollowUser.fromJson(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return user;
    }
    /**
     * STATE_PROGRESS shows only the progress view while a request runs.
     */
    private void setState(int state) {
        // The hidden button is made INVISIBLE rather than GONE, so it keeps its space and the
        // control does not change size between follow and unfollow.
        switch (state) {
            case STATE_FOLLOW:
                mFollowButton.setVisibility(View.VISIBLE);
                ((Button) mFollowButton).setText("关注");
                mUnfollowButton.setVisibility(View.INVISIBLE);
                mProgress.setVisibility(View.GONE);


                break;
            case STATE_UNFOLLOW:
                mFollowButton.setVisibility(View.INVISIBLE);
                mUnfollowButton.setVisibility(View.VISIBLE);
                mProgress.setVisibility(View.GONE);
                break;
            case STATE_PROGRESS:
                mFollowButton.setVisibility(View.INVISIBLE);
                mUnfollowButton.setVisibility(View.INVISIBLE);
                mProgress.setVisibility(View.VISIBLE);
                break;
            default:
                mState = state;
                break;
        }
    }

    public void setContext(String contextType, Integer contextId) {
        mContextType = contextType;
        mContextId = contextId;
    }

    @Override
    public void onClick(View view) {
        // The cast requires the tag to be a FollowUser; with no tag, a click does nothing and no
        // progress is shown.
        FollowUser friend = (FollowUser)getTag();
        if (friend != null) {
        switch (view.getId()) {
            case R.id.follow_button_follow:
                requestFollow(friend);
                break;
            case R.id.follow_button_unfollow:
                requestUnfollow(friend);
                break;
        }
            // The request runs asynchronously, so the progress view shows until one of the
            // callbacks replaces it.
            setState(STATE_PROGRESS);
        }
    }

    /**
     * Chooses the unfollow button's label: one text when the other user also follows back (a
     * mutual follow), another otherwise.
     */
    private void setF4f(boolean followFrom) {
        if (followFrom) {
            ((Button) mUnfollowButton).setText("互相关注");
        } else {
            ((Button) mUnfollowButton).setText("取消关注");
        }
    }

    /**
     * Stores the flags on the tagged user first so that restoreState can redraw them later.
     * showProgress takes priority over following; for example, set(true, true, false) gives the
     * mutual label with the unfollow button visible.
     */
    public void set(boolean following, boolean followingFrom, boolean showProgress) {
        FollowUser friend = (FollowUser)getTag();
        if (friend != null) {
            friend.followingFlg = following;
            friend.followingFrom = followingFrom;
        }
        if (showProgress) {
            setState(STATE_PROGRESS);
        } else if (following) {
            setF4f(followingFrom);
            setState(STATE_UNFOLLOW);
        } else {
            setState(STATE_FOLLOW);
        }
    }
    /**
     * Redraws from the flags that set last stored on the tag, never showing progress.
     */
    private void restoreState() {
        FollowUser friend = (FollowUser)getTag();
        set(friend.followingFlg, friend.followingFrom, false);
    }

    /**
     * The URL is the follow endpoint, then the common query string, then friendid and
     * isfollow=true.
     */
    public void requestFollow(FollowUser friend){
        ApiClient.getInstance(getContext().getApplicationContext());
        String url = ApiUrls.setFollowUrl + ApiClient.getInstance(getContext()).getCommonQueryUrl(getContext()) + "&friendid=" + String.valueOf(friend.id)+"&isfollow=true";
        AQuery aq = new AQuery(getContext().getApplicationContext());
        // AQuery finds the handler on this object by its name, so renaming requestFollowCallback
        // or changing its public signature stops the reply from arriving.
        aq.ajax(url, JSONObject.class, this, "requestFollowCallback");
    }

    /**
     * A 200 with a null body is ignored. An error_code of 1 shows the server message as a toast
     * and any other status an error toast; both show the tagged user's state again.
     */
    public void requestFollowCallback(String url, JSONObject json, AjaxStatus status) {
        if (status.getCode() == 200 ) {
            // With a null body nothing runs, so the button stays on the progress view.
            if(json!= null) {

                // A reply without error_code reads as 0 through optInt and takes the success
                // branch.
                if (json.optInt("error_code") == 1 && json.optString("message") != null) {
                    Toast.makeText(getContext(), json.optString("message"), Toast.LENGTH_LONG).show();
                    restoreState();
                } else {
                    try {
                        // followFlag 2 means both users follow each other
                        set(true, json.optInt("followFlag") == 2, false);
                        // Throws JSONException when user, follows_count or followers_count is missing.
                        // The catch then resets the button and shows an error toast.
                        sendNotificationChangedFollowState(json);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        setState(STATE_FOLLOW);
                        AppUtils.showErrorToast(status.getCode(), null, getContext().getApplicationContext());
                    }
                }
            }
        } else {
            // Any non-200 status puts back the state from before the click, then shows a toast
            // built from the status code.
            restoreState();
            AppUtils.showErrorToast(status.getCode(), null, getContext().getApplicationContext());
        }
    }

    public void requestUnfollow(FollowUser friend) {
        ApiClient.getInstance(getContext().getApplicationContext());
        String url = ApiUrls.setFollowUrl + ApiClient.getInstance(getContext()).getCommonQueryUrl(getContext()) + "&friendid=" + String.valueOf(friend.id)+"&isfollow=false";
        AQuery aq = new AQuery(getContext().getApplicationContext());
        // Same by-name lookup as in requestFollow, here for requestunFollowCallback.
        aq.ajax(url, JSONObject.class, this, "requestunFollowCallback");
    }

    public void requestunFollowCallback(String url, JSONObject json, AjaxStatus status) {
        if (status.getCode() == 200) {
            if (json != null) {

                if (json.optInt("error_code") == 1 && json.optString("message") != null) {
                    Toast.makeText(getContext(), json.optString("message"), Toast.LENGTH_LONG).show();
                    restoreState();
                } else {
                    // Only the following flag is cleared; followingFrom is kept from the tag
                    // because this reply is not read for it.
                    try {
                        set(false, ((FollowUser)getTag()).followingFrom, false);
                        sendNotificationChangedFollowState(json);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // When the reply lacks the broadcast fields, the button falls back to the
                        // follow state.
                        setState(STATE_FOLLOW);
                        AppUtils.showErrorToast(status.getCode(), null, getContext().getApplicationContext());
                    }
                }
            }
        } else {
            restoreState();
            AppUtils.showErrorToast(status.getCode(), null, getContext().getApplicationContext());
        }
    }

    /**
     * The "user" object goes out as a JSON string so getUserFriendJsonFromIntent can parse it
     * back. A reply without "user" throws JSONException, like one without the counts.
     */
    private void sendNotificationChangedFollowState(JSONObject json) throws JSONException {
        // Receivers must register for this exact action string to learn about follow changes.
        Intent intent = new Intent("ARCNotificationChangedFollowState");
        intent.putExtra("user_str", json.getJSONObject("user").toString());
        intent.putExtra("follows_count", json.getInt("follows_count"));
        intent.putExtra("followers_count", json.getInt("followers_count"));
        // LocalBroadcastManager delivers the intent only to receivers inside this app's process.
        LocalBroadcastManager.getInstance(getContext().getApplicationContext()).sendBroadcast(intent);
    }

}
