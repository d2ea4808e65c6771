/*
 * Shows the signed-in user's profile tab: avatar, name, follow and follower counts, view/like/tag
 * counts, and two lists of follow and follower cells. On the first start it requests the profile
 * through AQuery, registers three local broadcast receivers and shows a help hint.
 * requestMyProfileCallback parses the reply into a FollowList and rebuilds both lists through
 * addFollowOrFollowerUserCell. The receivers patch the shown views in place when the profile or a
 * follow state changes elsewhere, with updateUserCell keeping cells in step. onClick routes every
 * tap by view id, and user cells are identified by their FollowUser tag.
 */
package com.bririlia.daniubiji.maintab;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.bririlia.daniubiji.ApiClient;
import com.bririlia.daniubiji.AppUtils;
import com.bririlia.daniubiji.FlatNavigationBar;
import com.bririlia.daniubiji.NavigationBarListener;
import com.bririlia.daniubiji.R;
import com.bririlia.daniubiji.api.ApiUrls;
import com.bririlia.daniubiji.model.FollowList;
import com.bririlia.daniubiji.model.FollowListParser;
import com.bririlia.daniubiji.model.FollowUser;
import com.bririlia.daniubiji.ui.FollowButton;
import com.bririlia.daniubiji.ui.FullProgressView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.InputStream;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UserTabFragment extends Fragment
  implements View.OnClickListener, FullProgressView.OnFullProgressViewListener, NavigationBarListener
{
  private static final String TAG = "UserTabFragment";
  /**
   * Both receivers and the ajax callback look up views through this AQuery, so it must exist
   * before they run. onCreateView and onStart each assign a fresh one bound to the current
   * activity.
   */
  AQuery mAq;
  /**
   * Set at the end of the first onStart. Later starts skip the profile request, receiver
   * registration and hint, so each receiver is registered once per fragment instance.
   */
  private boolean isStart;
  private FullProgressView mProgressView;
  /**
   * Registered for "ARCNotificationChangedFollowState"; the intent may carry new counts, a changed
   * user, or both.
   */
  private BroadcastReceiver mChangedFollowStateReceiver = new BroadcastReceiver()
  {
    @SuppressWarnings("deprecation")
	public void onReceive(Context context, Intent intent)
    {
      // -1 stands for an absent extra. Only non-negative counts overwrite the text: an intent with
      // follows_count=0 shows "0", while one without the extra leaves the current text.
      int followsCount = intent.getIntExtra("follows_count", -1);
      if (followsCount >= 0)
        mAq.id(R.id.my_profile_follows_count).getTextView().setText(String.valueOf(followsCount));
      int followersCount = intent.getIntExtra("followers_count", -1);
      if (followersCount >= 0)
        mAq.id(R.id.my_profile_followers_count).getTextView().setText(String.valueOf(followersCount));
      // The same user is applied to both lists. With true for the follows list, cells can be
      // removed or inserted; with false for the followers list, only an existing cell's button is
      // refreshed.
      FollowUser followUser = FollowButton.getUserFriendJsonFromIntent(intent);
      if (followUser != null)
      {
        ViewGroup followsContainer = (ViewGroup)mAq.id(R.id.my_profile_follows_container).getView();
        updateUserCell(followUser, followsContainer, true);
        ViewGroup followersContainer = (ViewGroup)mAq.id(R.id.my_profile_followers_container).getView();
        updateUserCell(followUser, followersContainer, false);
      }
    }
  };
  /**
   * Registered for "ARCNotificationAddFriend"; with an empty body, these broadcasts change nothing
   * on screen.
   */
  private BroadcastReceiver mAddFriendReceiver = new BroadcastReceiver()
  {
    public void onReceive(Context context, Intent intent)
    {
    }
  };
  /**
   * Registered for "ARCNotificationChangedMyProfile"; the "data" extra holds the profile as a JSON
   * string, and an intent without it is ignored.
   */
  private BroadcastReceiver mChangedMyProfileReceiver = new BroadcastReceiver()
  {
    public void onReceive(Context context, Intent intent)
    {
      String data = intent.getStringExtra("data");
      if (data != null)
        try
        {
          JSONObject profile = new JSONObject(data);
          ImageView thumbView = mAq.id(R.id.my_profile_thumb).getImageView();
          // getString throws when name is missing, which ends in the catch below.
          Log.e("thumb_url-------", profile.optString("thumb_url"));
          // The thumbnail is applied before the name is read, so a profile lacking "name" still
          // shows its new image when the exception lands in the catch.
          ImageLoader.getInstance().displayImage(profile.optString("thumb_url"), thumbView);
          mAq.id(R.id.my_profile_name).getTextView().setText(profile.getString("name"));
          return;
        }
        catch (JSONException e)
        {
          e.printStackTrace();
        }
    }
  };

  /**
   * Updates the user's cell button; in the follows list a user I no longer follow is removed and
   * a newly followed user is added at the top.
   */
  final void updateUserCell(FollowUser user, ViewGroup container, boolean isFollowsList)
  {
    // Cells are scanned in order and matched by user id. Children whose tag is null, such as a
    // placeholder or description row, are skipped. Only the first matching cell is acted on.
    for (int i = 0; i < container.getChildCount(); i++)
    {
      View cell = container.getChildAt(i);
      FollowUser cellUser = (FollowUser)cell.getTag();
      if ((cellUser == null) || (cellUser.id != user.id))
        continue;
      // An unfollow in the follows list removes the cell. Every other match keeps its cell and
      // resets the follow button from followingFlg and followingFrom.
      if (isFollowsList && !user.followingFlg)
        container.removeViewAt(i);
      else
        ((FollowButton)cell.findViewById(R.id.user_friend_follow_button)).set(user.followingFlg, user.followingFrom, false);
      // Returning right after the match means a user who already has a cell is never inserted a
      // second time below.
      return;
    }
    // No cell matched: only a new follow in the follows list gets a cell, and it is inserted at
    // index 0. Unknown users in the followers list are left out.
    if (isFollowsList && user.followingFlg)
      addFollowOrFollowerUserCell(user, container, 0);
  }

  /**
   * index is the insert position and must not exceed the child count left after the placeholder
   * is removed. The FollowUser tag on the cell is what onClick's default branch reads to open that
   * user's profile.
   */
  private void addFollowOrFollowerUserCell(FollowUser user, ViewGroup container, int index)
  {
    // Inflated with the container as parent but not attached, so the cell's root layout attributes
    // resolve against it; the cell is then added explicitly below.
    LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View cell = inflater.inflate(R.layout.user_friend_cell_plus_follow, container, false);
    FriendsAdapter.ViewHolder holder = new FriendsAdapter.ViewHolder(cell);
    cell.setTag(user);
    // The follow button carries the same FollowUser as the cell, presumably so that button can
    // tell which user it acts on.
    holder.followButton.setTag(user);
    cell.setOnClickListener(this);
    FriendsAdapter.setDataToCell(user, holder);
    // GONE, so the count area takes no space in these cells.
    holder.countArea.setVisibility(View.GONE);
    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    // drop the placeholder cell (a child without a tag) before adding real users
    if ((container.getChildCount() > 0) && (container.getChildAt(0).getTag() == null))
      container.removeAllViews();
    // When requestMyProfileCallback rebuilds a cleared container, index j equals the current child
    // count, so three follows go in at 0, 1 and 2 in list order. updateUserCell instead inserts at
    // 0 to put a new follow first.
    container.addView(cell, index, layoutParams);
  }

  /**
   * Inserts a description row at the top of the container. The row has no tag, so updateUserCell
   * skips it and addFollowOrFollowerUserCell clears it when the first user cell arrives.
   */
  private void addFollowDescriptionCell(ViewGroup container)
  {
    LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View cell = inflater.inflate(R.layout.listview_default_description_item, container, false);
    TextView textView = (TextView)cell.findViewById(R.id.listview_default_description_item_text);
    textView.setText("user_tab_follow_description");
    container.addView(cell, 0, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
  }

  private void requestMyProfile()
  {
	Log.e("UserTabFragment:", "requestMyProfile");
	
    // The profile endpoint URL is followed by the common query string from ApiClient.
    StringBuilder url = new StringBuilder(ApiUrls.enterProfileViewUrl).append(ApiClient.getInstance(getActivity().getApplicationContext()).getCommonQueryUrl(getActivity()));
    // AQuery delivers the reply as an InputStream to the method named "requestMyProfileCallback"
    // on this fragment.
    mAq.ajax(url.toString(), InputStream.class, this, "requestMyProfileCallback");
  }

  /**
   * The header's left button shows a refresh icon, so a tap simply re-requests the profile.
   */
  public void clickedNavigationBarLeftButton()
  {
    requestMyProfile();
  }

  public void clickedNavigationBarRightButton()
  {
    Intent intent = new Intent(getActivity(), MainMenuActivity.class);
    startActivity(intent);
  }

  public void onClick(View view)
  {
	// The signed-in user's id is parsed from ApiClient on each click, before the view id is
	// checked, so it is computed even for taps that never use it.
	int userId = Integer.valueOf(ApiClient.getInstance(getActivity().getApplicationContext()).userId);
    switch (view.getId())
    {
    case R.id.my_profile_area:
      AppUtils.openMyProfile(getActivity());
      return;
    case R.id.profile_count_view_pv_count_area:
      AppUtils.openPublicContentList(getActivity(), userId, "pv_desc");
      return;
    case R.id.profile_count_view_like_count_area:
      AppUtils.openPublicContentList(getActivity(), userId, "like_desc");
      return;
    case R.id.profile_count_view_tag_count_area:
      AppUtils.reservedAction(getActivity(), userId);
      return;
    case R.id.add_friend_button:
      AppUtils.reservedActivity(getActivity());
      // falls through to the follows list
    case R.id.my_profile_follows_more_link:
      Intent followsIntent = new Intent(getActivity(), FriendsActivity.class);
      // FriendsActivity receives type 1 for the follows list; the followers branch below passes
      // type 2. Both pass the signed-in user's id.
      followsIntent.putExtra("type", 1);
      followsIntent.putExtra("user_id", userId);
      getActivity().startActivity(followsIntent);
      return;
    case R.id.my_profile_followers_more_link:
      Intent followersIntent = new Intent(getActivity(), FriendsActivity.class);
      followersIntent.putExtra("type", 2);
      followersIntent.putExtra("user_id", userId);
      getActivity().startActivity(followersIntent);
      return;
    // Only user cells carry a FollowUser tag. A tap on any other untagged view with this listener
    // opens nothing.
    default:
      FollowUser followUser = (FollowUser)view.getTag();
      if (followUser == null)
        break;
      AppUtils.openUserProfile(followUser.id, getActivity(), null, null);
      
    }
  }

  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    Log.d("UserTabFragment", "onCreateView:");
    // This AQuery is replaced in onStart, which always runs after view creation.
    mAq = new AQuery(getActivity());
    View view = inflater.inflate(R.layout.fragment_user_tab, container, false);
    FlatNavigationBar header = (FlatNavigationBar)view.findViewById(R.id.user_tab_header);
    header.setTitle(AppUtils.getStringResource("user_tab_top_title", getActivity()));
    header.setLeftButtonImageDrawable(R.drawable.ic_header_refresh);
    header.updateLeftButton();
    header.setRightButtonTitle(AppUtils.getStringResource("user_tab_right_button", getActivity()));
    header.updateRightButton();
    // The header reports its button taps to clickedNavigationBarLeftButton and
    // clickedNavigationBarRightButton.
    header.setOnChangedNavigationBarListener(this);
    view.findViewById(R.id.my_profile_area).setOnClickListener(this);
    view.findViewById(R.id.profile_count_view_pv_count_area).setOnClickListener(this);
    view.findViewById(R.id.profile_count_view_like_count_area).setOnClickListener(this);
    view.findViewById(R.id.profile_count_view_tag_count_area).setOnClickListener(this);
    view.findViewById(R.id.add_friend_button).setOnClickListener(this);
    view.findViewById(R.id.my_profile_follows_more_link).setOnClickListener(this);
    view.findViewById(R.id.my_profile_followers_more_link).setOnClickListener(this);
    this.mProgressView = ((FullProgressView)view.findViewById(R.id.full_progress_view));
    // The progress view calls tappedReloadButton when its reload control is tapped.
    this.mProgressView.setOnFullProgressViewListener(this);
    this.mProgressView.findViewById(R.id.full_progress_view_progress_bar).setBackgroundResource(R.color.white_bg);
    this.mProgressView.findViewById(R.id.full_progress_view_reload).setBackgroundResource(R.color.white_bg);
    return view;
  }

  public void onDestroyView()
  {
    // All three receivers registered in onStart are unregistered here against the same
    // application-context LocalBroadcastManager.
    LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(this.mChangedMyProfileReceiver);
    LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(this.mAddFriendReceiver);
    LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(this.mChangedFollowStateReceiver);
    super.onDestroyView();
  }

  public void onHiddenChanged(boolean hidden)
  {
  }

  public void onStart()
  {
    super.onStart();
    // Reassigned even on repeat starts, so views are looked up through the current activity.
    mAq = new AQuery(getActivity());
    if (this.isStart)
      return;
    // The request goes out before the receivers are registered, so the profile is loaded whether
    // or not any broadcast arrives.
    requestMyProfile();
    LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(this.mChangedMyProfileReceiver, new IntentFilter("ARCNotificationChangedMyProfile"));
    LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(this.mAddFriendReceiver, new IntentFilter("ARCNotificationAddFriend"));
    LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(this.mChangedFollowStateReceiver, new IntentFilter("ARCNotificationChangedFollowState"));
    // getView() is not null here because onStart follows onCreateView; the hint goes into
    // user_tab_help_container under the key "howto_user_account".
    AppUtils.showBottomHint("howto_user_account", getString(R.string.help_message_howto_user_account), getActivity(), (FrameLayout)getView().findViewById(R.id.user_tab_help_container));
    this.isStart = true;
  }

  /**
   * AQuery invokes this callback by name through reflection, so its name and its (String,
   * InputStream, AjaxStatus) signature must stay as they are and the method must stay public. Only
   * a 200 status with a non-null stream and a profile updates anything; a reply without a profile
   * shows the reload button, and any other response shows it with an error toast.
   */
  public void requestMyProfileCallback(String url, InputStream stream, AjaxStatus status)
  {
    int code = status.getCode();
    {
      if (code == 200 && stream != null)
      {
          // The parser reads the whole stream; myProfile stays null when the reply holds no
          // profile.
          FollowList followList = FollowListParser.parse(stream);
          // An error reply (a session the server no longer knows) holds no profile.
          if (followList.myProfile != null)
          {
              ImageView thumbView = mAq.id(R.id.my_profile_thumb).getImageView();
              // optString returns "" for a missing key, so an absent or empty thumb_url falls to
              // the default avatar background.
              if(followList.myProfile.optString("thumb_url") != null && !followList.myProfile.optString("thumb_url").equals("")){
                  Log.e("localUserMainTabJson.myProfile.optString(thumb_url)-------", followList.myProfile.optString("thumb_url"));
                  ImageLoader.getInstance().displayImage(followList.myProfile.optString("thumb_url"), thumbView);
              }
              else{
                  thumbView.setBackgroundResource(R.drawable.ic_user_avatar_thumb_m_default);
              }
              mAq.id(R.id.my_profile_name).getTextView().setText(followList.myProfile.optString("name"));

              // Both counts come from FollowList fields, not from the myProfile JSON.
              this.mAq.id(R.id.my_profile_follows_count).getTextView().setText(String.valueOf(followList.followsCount));
        
              this.mAq.id(R.id.my_profile_followers_count).getTextView().setText(String.valueOf(followList.followersCount));
              // count_data is optional. When it is absent, the pv, like and tag texts keep their
              // previous values; inside it, a missing key shows 0 through optInt.
              if (followList.myProfile.optJSONObject("count_data") != null)
              {
            	  JSONObject countData = followList.myProfile.optJSONObject("count_data");
                  this.mAq.id(R.id.profile_count_view_pv_count).getTextView().setText(String.valueOf(countData.optInt("pv")));
        
                  this.mAq.id(R.id.profile_count_view_like_count).getTextView().setText(String.valueOf(countData.optInt("like")));
        
                  this.mAq.id(R.id.profile_count_view_tag_count).getTextView().setText(String.valueOf(countData.optInt("tag")));
              }
              ViewGroup followsContainer = (ViewGroup)this.mAq.id(R.id.my_profile_follows_container).getView();
              // Clearing first means a refresh does not duplicate cells, and any layout
              // placeholder is dropped too.
              followsContainer.removeAllViews();
              List<FollowUser> follows = followList.getFollows();

              if (follows.size() >= 0)
                  for (int j = 0; j < follows.size(); j++)
                  {
                      addFollowOrFollowerUserCell(follows.get(j), followsContainer, j);
                  }
              ViewGroup followersContainer = (ViewGroup)this.mAq.id(R.id.my_profile_followers_container).getView();
              followersContainer.removeAllViews();
              List<FollowUser> followers = followList.getFollowers();
              if(followers.size() >0){
                  for (int j = 0; j < followers.size(); j++)
                  {
                      addFollowOrFollowerUserCell(followers.get(j), followersContainer, j);
                  }
              }
              // The progress state is cleared only after both lists are rebuilt, so a parse that
              // throws earlier leaves it unchanged.
              this.mProgressView.setState(FullProgressView.STATE_NONE);
          }
          else
          {
              this.mProgressView.setState(FullProgressView.STATE_RELOAD);
          }
      }
      else
      {
          this.mProgressView.setState(FullProgressView.STATE_RELOAD);
          // The toast is chosen by the AQuery status code, for example a 500 reply, and the reload
          // button is shown as well.
          AppUtils.showErrorToast(status.getCode(), null, getActivity().getApplicationContext());
      }
    }
  }

  /**
   * Reload from the progress view repeats the same profile request as the header refresh button.
   */
  public void tappedReloadButton()
  {
    requestMyProfile();
  }
}
