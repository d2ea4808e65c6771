/*
 * Shows a list of users, with each cell holding an avatar, the name, a follow button, and pv, like
 * and tag counts when present. The ArrayList given to the constructor backs ArrayAdapter, and
 * updateCell and removeData edit that same list, so getItem and getCount see their changes;
 * callers notify the list afterwards. The list type is only stored and returned by getType, and
 * drawing cells does not depend on it.
 */
package com.bririlia.daniubiji.maintab;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bririlia.daniubiji.R;
import com.bririlia.daniubiji.model.FollowUser;
import com.bririlia.daniubiji.ui.FollowButton;
import com.bririlia.daniubiji.util.ImageDownloadForList;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

public class FriendsAdapter extends ArrayAdapter {
	/**
	 * These are the list kinds; FriendsActivity accepts only these three values.
	 */
	public static final int TYPE_LIKERS = 3;
	public static final int TYPE_FOLLOWERS = 2;
	public static final int TYPE_FOLLOWS = 1;

	private int mType;

	/**
	 * This is the same list object that ArrayAdapter reads, so edits made through it change
	 * getItem and getCount.
	 */
	private ArrayList mDataArray;
	private LayoutInflater mInflater;

	public FriendsAdapter(Context context, ArrayList objects, int type) {
		// Resource id 0 is never inflated, because getView inflates its own layout.
		super(context, 0, objects);
		mDataArray = objects;
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mType = type;
	}

	/**
	 * Copies the follow flag and following-from value into every row with the user's id, not just
	 * the first one; the other fields are left as they are.
	 */
	public void updateCell(FollowUser user) {
		for (Iterator it = mDataArray.iterator(); it.hasNext();) {
			FollowUser friend = (FollowUser)it.next();
			if (friend.id == user.id) {
				friend.followingFlg = user.followingFlg;
				friend.followingFrom = user.followingFrom;
			}
		}
	}

	public boolean checkExistFriend(int userId) {
		for (Iterator it = mDataArray.iterator(); it.hasNext();) {
			FollowUser user = (FollowUser)it.next();
			if (user.id == userId) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Removes every row with userId through the iterator, which avoids
	 * ConcurrentModificationException, and returns how many rows went; 0 means none matched.
	 */
	public int removeData(int userId) {
		int cnt = 0;
		for (Iterator it = mDataArray.iterator(); it.hasNext();) {
			FollowUser friend = (FollowUser)it.next();
			if (friend.id == userId) {
				it.remove();
				cnt++;
			}
		}

		return cnt;

	}

	public int getType() {
		return mType;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		FollowUser data = (FollowUser)this.getItem(position);
		ViewHolder holder;
		// A recycled cell keeps its holder in the tag, so only fresh cells are inflated and looked
		// up.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.user_friend_cell_plus_follow, parent, false);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}

		// Records which position the reused holder now shows.
		holder.position = position;
		FriendsAdapter.setDataToCell(data, holder);
		return convertView;
	}

	public static void setDataToCell(final FollowUser data, final ViewHolder holder) {
		holder.thumbView.setTag(String.valueOf(data.id));
		// Clears the avatar of the user a reused row showed before.
		holder.thumbView.setImageBitmap(null);

		// A null or empty URL starts no download and shows the default avatar as the background
		// instead.
		if (data.thumbUrl != null && !data.thumbUrl.equals("")) {
			new ImageDownloadForList(holder.thumbView).execute(data.thumbUrl);
		} else {
			holder.thumbView.setBackgroundResource(R.drawable.ic_user_avatar_thumb_s_default);
		}

		holder.nameView.setText(data.name);
		holder.followButton.setTag(data);
		holder.followButton.set(data.followingFlg, data.followingFrom, false);
		
		// Without count data the whole count area is hidden and the steps below are skipped;
		// otherwise it is made visible again, because a reused cell may have hidden it.
		if (data.countData == null) {
			holder.countArea.setVisibility(View.GONE);
			return;
		}
		holder.countArea.setVisibility(View.VISIBLE);

		JSONObject countData = data.countData;

		// Each count shows its icon and number only when it is nonzero, and a missing key reads as
		// 0; for example, {"pv":5} shows only the pv count and hides the like and tag counts.
		if (countData.optInt("pv", 0) == 0) {
			holder.pvCountIcon.setVisibility(View.GONE);
			holder.pvCountView.setVisibility(View.GONE);
		} else {
			holder.pvCountIcon.setVisibility(View.VISIBLE);
			holder.pvCountView.setText(String.valueOf(countData.optInt("pv")));
			holder.pvCountView.setVisibility(View.VISIBLE);
		}
		if (countData.optInt("like", 0) == 0) {
			holder.likeCountIcon.setVisibility(View.GONE);
			holder.likeCountView.setVisibility(View.GONE);
		} else {
			holder.likeCountIcon.setVisibility(View.VISIBLE);
			holder.likeCountView.setText(String.valueOf(countData.optInt("like")));
			holder.likeCountView.setVisibility(View.VISIBLE);
		}
		if (countData.optInt("tag", 0) == 0) {
			holder.tagCountIcon.setVisibility(View.GONE);
			holder.tagCountView.setVisibility(View.GONE);
		} else {
			holder.tagCountIcon.setVisibility(View.VISIBLE);
			holder.tagCountView.setText(String.valueOf(countData.optInt("tag")));
			holder.tagCountView.setVisibility(View.VISIBLE);
		}
	}

	public static class ViewHolder {
		/**
		 * The position this cell last showed, set in getView.
		 */
		public int position;

		public ImageView thumbView;
		public TextView nameView;
		public FollowButton followButton;
		public View countArea;

		public View pvCountIcon;
		public View likeCountIcon;
		public View tagCountIcon;

		public TextView pvCountView;
		public TextView likeCountView;
		public TextView tagCountView;

		/**
		 * Looks up the child views once for each inflated cell.
		 */
		ViewHolder(View convertView) {
			thumbView = (ImageView)convertView.findViewById(R.id.user_friend_thumb);
			nameView = (TextView)convertView.findViewById(R.id.user_friend_name);
			followButton = (FollowButton)convertView.findViewById(R.id.user_friend_follow_button);
			countArea = convertView.findViewById(R.id.user_friend_count_area);
			pvCountIcon = convertView.findViewById(R.id.user_friend_count_pv_count_icon);
			likeCountIcon = convertView.findViewById(R.id.user_friend_count_like_count_icon);
			tagCountIcon = convertView.findViewById(R.id.user_friend_count_tag_count_icon);
			pvCountView = (TextView)convertView.findViewById(R.id.user_friend_count_pv_count);
			likeCountView = (TextView)convertView.findViewById(R.id.user_friend_count_like_count);
			tagCountView = (TextView)convertView.findViewById(R.id.user_friend_count_tag_count);
		}
	}
}
