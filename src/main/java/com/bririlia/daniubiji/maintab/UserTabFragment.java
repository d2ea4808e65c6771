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
  AQuery mAq;
  private boolean isStart;
  private FullProgressView mProgressView;
  private BroadcastReceiver mChangedFollowStateReceiver = new BroadcastReceiver()
  {
    @SuppressWarnings("deprecation")
	public void onReceive(Context paramAnonymousContext, Intent paramAnonymousIntent)
    {
      // -1 marks an absent extra, so a real count of 0 is still written to the screen.
      int i1 = paramAnonymousIntent.getIntExtra("follows_count", -1);
      if (i1 >= 0)
        mAq.id(R.id.my_profile_follows_count).getTextView().setText(String.valueOf(i1));
      int i = paramAnonymousIntent.getIntExtra("followers_count", -1);
      if (i >= 0)
        mAq.id(R.id.my_profile_followers_count).getTextView().setText(String.valueOf(i));
      // The same user is offered to both containers; the flag is true for the follows list and
      // false for the followers list.
      FollowUser localFollowUser = FollowButton.getUserFriendJsonFromIntent(paramAnonymousIntent);
      if (localFollowUser != null)
      {
        ViewGroup localViewGroup = (ViewGroup)mAq.id(R.id.my_profile_follows_container).getView();
        updateUserCell(localFollowUser, localViewGroup, true);
        ViewGroup localViewGroup1 = (ViewGroup)mAq.id(R.id.my_profile_followers_container).getView();
        updateUserCell(localFollowUser, localViewGroup1, false);
      }
    }
  };
  private BroadcastReceiver mAddFriendReceiver = new BroadcastReceiver()
  {
    public void onReceive(Context paramAnonymousContext, Intent paramAnonymousIntent)
    {
    }
  };
  private BroadcastReceiver mChangedMyProfileReceiver = new BroadcastReceiver()
  {
    public void onReceive(Context paramAnonymousContext, Intent paramAnonymousIntent)
    {
      String str = paramAnonymousIntent.getStringExtra("data");
      if (str != null)
        try
        {
          JSONObject localJSONObject = new JSONObject(str);
          ImageView localImageView = mAq.id(R.id.my_profile_thumb).getImageView();
          // getString throws when name is missing, which ends in the catch below.
          Log.e("thumb_url-------", localJSONObject.optString("thumb_url"));
          ImageLoader.getInstance().displayImage(localJSONObject.optString("thumb_url"), localImageView);
          mAq.id(R.id.my_profile_name).getTextView().setText(localJSONObject.getString("name"));
          return;
        }
        catch (JSONException localJSONException)
        {
          localJSONException.printStackTrace();
        }
    }
  };

  /**
   * Updates the user's cell button; in the follows list a user I no longer follow is removed and
   * a newly followed user is added at the top.
   */
  final void updateUserCell(FollowUser paramFriendJson, ViewGroup paramViewGroup, boolean paramBoolean)
  {
    for (int i = 0; i < paramViewGroup.getChildCount(); i++)
    {
      View localView = paramViewGroup.getChildAt(i);
      FollowUser localFollowUser = (FollowUser)localView.getTag();
      if ((localFollowUser == null) || (localFollowUser.id != paramFriendJson.id))
        continue;
      if (paramBoolean && !paramFriendJson.followingFlg)
        paramViewGroup.removeViewAt(i);
      else
        ((FollowButton)localView.findViewById(R.id.user_friend_follow_button)).set(paramFriendJson.followingFlg, paramFriendJson.followingFrom, false);
      return;
    }
    if (paramBoolean && paramFriendJson.followingFlg)
      addFollowOrFollowerUserCell(paramFriendJson, paramViewGroup, 0);
  }

  /**
   * paramInt is the insert position and must not exceed the child count left after the placeholder
   * is removed. The FollowUser tag on the cell is what onClick's default branch reads to open that
   * user's profile.
   */
  private void addFollowOrFollowerUserCell(FollowUser paramFriendJson, ViewGroup paramViewGroup, int paramInt)
  {
    LayoutInflater localLayoutInflater = (LayoutInflater)getActivity().getSystemService("layout_inflater");
    View localView = localLayoutInflater.inflate(R.layout.user_friend_cell_plus_follow, paramViewGroup, false);
    FriendsAdapter.ViewHolder localViewHolder = new FriendsAdapter.ViewHolder(localView);
    localView.setTag(paramFriendJson);
    localViewHolder.followButton.setTag(paramFriendJson);
    localView.setOnClickListener(this);
    FriendsAdapter.setDataToCell(paramFriendJson, localViewHolder);
    // 8 is View.GONE, so the count area takes no space in these cells.
    localViewHolder.countArea.setVisibility(8);
    // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
    LinearLayout.LayoutParams localLayoutParams = new LinearLayout.LayoutParams(-1, -2);
    // drop the placeholder cell (a child without a tag) before adding real users
    if ((paramViewGroup.getChildCount() > 0) && (paramViewGroup.getChildAt(0).getTag() == null))
      paramViewGroup.removeAllViews();
    paramViewGroup.addView(localView, paramInt, localLayoutParams);
  }

  private void addFollowDescriptionCell(ViewGroup paramViewGroup)
  {
    LayoutInflater localLayoutInflater = (LayoutInflater)getActivity().getSystemService("layout_inflater");
    View localView = localLayoutInflater.inflate(R.layout.listview_default_description_item, paramViewGroup, false);
    TextView localTextView = (TextView)localView.findViewById(R.id.listview_default_description_item_text);
    localTextView.setText("user_tab_follow_description");
    // The description cell has no tag, so addFollowOrFollowerUserCell treats it as the placeholder
    // and removes it before adding the first real user.
    paramViewGroup.addView(localView, 0, new LinearLayout.LayoutParams(-1, -2));
  }

  private void requestMyProfile()
  {
	Log.e("UserTabFragment:", "requestMyProfile");
	
    StringBuilder localStringBuilder = new StringBuilder(String.valueOf(ApiUrls.enterProfileViewUrl)).append(ApiClient.getInstance(getActivity().getApplicationContext()).getCommonQueryUrl(getActivity()));
    // The callback is looked up on this fragment under the name "requestMyProfileCallback", so
    // renaming that method breaks the request without any compile error.
    mAq.ajax(localStringBuilder.toString(), InputStream.class, this, "requestMyProfileCallback");
  }

  public void clickedNavigationBarLeftButton()
  {
    requestMyProfile();
  }

  public void clickedNavigationBarRightButton()
  {
    Intent localIntent = new Intent(getActivity(), MainMenuActivity.class);
    startActivity(localIntent);
  }

  public void onClick(View paramView)
  {
	// userId is read before the switch, so every click goes through this lookup, including clicks
	// on user cells.
	int userId = Integer.valueOf(ApiClient.getInstance(getActivity().getApplicationContext()).userId);
    switch (paramView.getId())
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
      Intent localIntent2 = new Intent(getActivity(), FriendsActivity.class);
      // Type 1 opens the follows list and type 2, below, opens the followers list for the same
      // user id.
      localIntent2.putExtra("type", 1);
      localIntent2.putExtra("user_id", userId);
      getActivity().startActivity(localIntent2);
      return;
    case R.id.my_profile_followers_more_link:
      Intent localIntent1 = new Intent(getActivity(), FriendsActivity.class);
      localIntent1.putExtra("type", 2);
      localIntent1.putExtra("user_id", userId);
      getActivity().startActivity(localIntent1);
      return;
    default:
      // Only the user cells carry a FollowUser tag; any other untagged view falls out of the
      // switch and does nothing.
      FollowUser localFollowUser = (FollowUser)paramView.getTag();
      if (localFollowUser == null)
        break;
      AppUtils.openUserProfile(localFollowUser.id, getActivity(), null, null);
      
    }
  }

  public View onCreateView(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup, Bundle paramBundle)
  {
    Log.d("UserTabFragment", "onCreateView:");
    // An AQuery built on the activity finds views by id in the activity's content, so lookups only
    // succeed once this fragment's view is attached.
    mAq = new AQuery(getActivity());
    View localView = paramLayoutInflater.inflate(R.layout.fragment_user_tab, paramViewGroup, false);
    FlatNavigationBar localFlatNavigationBar = (FlatNavigationBar)localView.findViewById(R.id.user_tab_header);
    localFlatNavigationBar.setTitle(AppUtils.getStringResource("user_tab_top_title", getActivity()));
    localFlatNavigationBar.setLeftButtonImageDrawable(R.drawable.ic_header_refresh);
    localFlatNavigationBar.updateLeftButton();
    localFlatNavigationBar.setRightButtonTitle(AppUtils.getStringResource("user_tab_right_button", getActivity()));
    localFlatNavigationBar.updateRightButton();
    localFlatNavigationBar.setOnChangedNavigationBarListener(this);
    localView.findViewById(R.id.my_profile_area).setOnClickListener(this);
    localView.findViewById(R.id.profile_count_view_pv_count_area).setOnClickListener(this);
    localView.findViewById(R.id.profile_count_view_like_count_area).setOnClickListener(this);
    localView.findViewById(R.id.profile_count_view_tag_count_area).setOnClickListener(this);
    localView.findViewById(R.id.add_friend_button).setOnClickListener(this);
    localView.findViewById(R.id.my_profile_follows_more_link).setOnClickListener(this);
    localView.findViewById(R.id.my_profile_followers_more_link).setOnClickListener(this);
    this.mProgressView = ((FullProgressView)localView.findViewById(R.id.full_progress_view));
    this.mProgressView.setOnFullProgressViewListener(this);
    // Both the spinner and the reload view get a white background so they cover the tab content
    // beneath them.
    this.mProgressView.findViewById(R.id.full_progress_view_progress_bar).setBackgroundResource(R.color.white_bg);
    this.mProgressView.findViewById(R.id.full_progress_view_reload).setBackgroundResource(R.color.white_bg);
    return localView;
  }

  public void onDestroyView()
  {
    // These receivers are registered only in the first onStart and are removed here together with
    // the view.
    LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(this.mChangedMyProfileReceiver);
    LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(this.mAddFriendReceiver);
    LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(this.mChangedFollowStateReceiver);
    super.onDestroyView();
  }

  public void onHiddenChanged(boolean paramBoolean)
  {
  }

  public void onStart()
  {
    super.onStart();
    mAq = new AQuery(getActivity());
    // Only the first onStart requests the profile and registers the three receivers. Later starts
    // only rebuild mAq, so receivers are never registered twice.
    if (this.isStart)
      return;
    requestMyProfile();
    LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(this.mChangedMyProfileReceiver, new IntentFilter("ARCNotificationChangedMyProfile"));
    LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(this.mAddFriendReceiver, new IntentFilter("ARCNotificationAddFriend"));
    LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(this.mChangedFollowStateReceiver, new IntentFilter("ARCNotificationChangedFollowState"));
    // getView() is non-null here because onStart runs after onCreateView has returned the view.
    AppUtils.showBottomHint("howto_user_account", getString(R.string.help_message_howto_user_account), getActivity(), (FrameLayout)getView().findViewById(R.id.user_tab_help_container));
    this.isStart = true;
  }

  /**
   * AQuery invokes this callback by name through reflection, so its name and its (String,
   * InputStream, AjaxStatus) signature must stay as they are and the method must stay public. Only
   * a 200 status with a non-null stream and a profile updates anything; a reply without a profile
   * shows the reload button, and any other response shows it with an error toast.
   */
  public void requestMyProfileCallback(String paramString, InputStream paramInputStream, AjaxStatus paramAjaxStatus)
  {
    int i = paramAjaxStatus.getCode();
    {
      if (i == 200 && paramInputStream != null)
      {
          FollowList localFollowList = FollowListParser.parse(paramInputStream);
          // An error reply (a session the server no longer knows) holds no profile.
          if (localFollowList.myProfile != null)
          {
              ImageView localImageView = mAq.id(R.id.my_profile_thumb).getImageView();
              // optString returns "" for a missing key rather than null, so the empty check is
              // what sends a profile with no thumb_url to the default avatar.
              if(localFollowList.myProfile.optString("thumb_url") != null && !localFollowList.myProfile.optString("thumb_url").equals("")){
                  Log.e("localUserMainTabJson.myProfile.optString(thumb_url)-------", localFollowList.myProfile.optString("thumb_url"));
                  ImageLoader.getInstance().displayImage(localFollowList.myProfile.optString("thumb_url"), localImageView);
              }
              else{
                  localImageView.setBackgroundResource(R.drawable.ic_user_avatar_thumb_m_default);
              }
              mAq.id(R.id.my_profile_name).getTextView().setText(localFollowList.myProfile.optString("name"));

              AQuery localAQuery6 = this.mAq.id(R.id.my_profile_follows_count);
              localAQuery6.getTextView().setText(String.valueOf(localFollowList.followsCount));
        
              AQuery localAQuery7 = this.mAq.id(R.id.my_profile_followers_count);
              localAQuery7.getTextView().setText(String.valueOf(localFollowList.followersCount));
              // count_data is optional. When it is absent, the three counters keep whatever text
              // they showed before, and a missing key inside it shows as 0 through optInt.
              if (localFollowList.myProfile.optJSONObject("count_data") != null)
              {
            	  JSONObject localJSONObject = localFollowList.myProfile.optJSONObject("count_data");
                  AQuery localAQuery3 = this.mAq.id(R.id.profile_count_view_pv_count);
                  localAQuery3.getTextView().setText(String.valueOf(localJSONObject.optInt("pv")));
        
                  AQuery localAQuery4 = this.mAq.id(R.id.profile_count_view_like_count);
                  localAQuery4.getTextView().setText(String.valueOf(localJSONObject.optInt("like")));
        
                  AQuery localAQuery5 = this.mAq.id(R.id.profile_count_view_tag_count);
                  localAQuery5.getTextView().setText(String.valueOf(localJSONObject.optInt("tag")));
              }
              ViewGroup localViewGroup1 = (ViewGroup)this.mAq.id(R.id.my_profile_follows_container).getView();
              // Clearing the container first makes the insert index j equal the current child
              // count, so addView never gets an index past the end.
              localViewGroup1.removeAllViews();
              List<FollowUser> localObject1 = localFollowList.getFollows();

              if (localObject1.size() >= 0)
                  for (int j = 0; j < localObject1.size(); j++)
                  {
                      FollowUser localFriendJson1 = localObject1.get(j);
                      addFollowOrFollowerUserCell(localFriendJson1, localViewGroup1, j);
                  }
              ViewGroup localViewGroup2 = (ViewGroup)this.mAq.id(R.id.my_profile_followers_container).getView();
              localViewGroup2.removeAllViews();
              List<FollowUser> localObject2 = localFollowList.getFollowers();
              if(localObject2.size() >0){
                  for (int j = 0; j < localObject2.size(); j++)
                  {
                      FollowUser localFriendJson2 = localObject2.get(j);
                      addFollowOrFollowerUserCell(localFriendJson2, localViewGroup2, j);
                  }
              }
              // The progress view changes state only after both lists have been rebuilt.
              this.mProgressView.setState(0);
          }
          else
          {
              this.mProgressView.setState(2);
          }
      }
      else
      {
          this.mProgressView.setState(2);
          AppUtils.showErrorToast(paramAjaxStatus.getCode(), null, getActivity().getApplicationContext());
      }
    }
  }

  public void tappedReloadButton()
  {
    requestMyProfile();
  }
}
