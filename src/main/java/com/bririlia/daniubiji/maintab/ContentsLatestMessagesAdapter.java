/*
 * Holds the rows of a latest-contents list as CountFlag items and draws each one as a cell with a
 * cover, the user's avatar, an unread badge, the name, a relative time, the user name and the
 * message. Callers can load rows at an offset, move a row to the top, clear a row's unread flag by
 * id, or overwrite a row's latest user, message and time from a Comment or PageMessage. None of
 * these changes notifies the list, so callers call notifyDataSetChanged before the change shows.
 */
package com.bririlia.daniubiji.maintab;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bririlia.daniubiji.AppUtils;
import com.bririlia.daniubiji.R;
import com.bririlia.daniubiji.model.Comment;
import com.bririlia.daniubiji.model.CountFlag;
import com.bririlia.daniubiji.model.PageMessage;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

public class ContentsLatestMessagesAdapter extends BaseAdapter {
    private Context mContext;
	private LayoutInflater mInflater;
	/**
	 * The pattern matches 'Z' as literal text, so the formatter's zone is set to UTC explicitly
	 * for timestamps to be read as UTC.
	 */
	private SimpleDateFormat mDateFormat;

	/**
	 * Untyped list of CountFlag rows, where list index equals adapter position; every method casts
	 * entries back to CountFlag.
	 */
	private ArrayList mDataArray = new ArrayList();

	public ContentsLatestMessagesAdapter(Context context) {
		super();
		mContext = context;
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		mDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	/**
	 * offset must lie between 0 and the current size, or addAll throws IndexOutOfBoundsException;
	 * offset 0 puts the new items before all existing rows.
	 */
	public void addData(int offset, List items) {
		mDataArray.addAll(offset, items);
	}

	/**
	 * Moves the row at index to position 0 and shifts the rows before it down by one; for example,
	 * index 3 in [a,b,c,d] gives [d,a,b,c].
	 */
	public void changeToFront(int index) {
		CountFlag item = (CountFlag)mDataArray.remove(index);
		mDataArray.add(0, item);
	}

	public void clear() {
		mDataArray.clear();
	}

	/**
	 * Only the first row with a matching id has its flag cleared, and the method returns true; it
	 * returns false when no row has that id.
	 */
	public boolean clearNewFlg(int id) {
		for (Iterator it = mDataArray.iterator(); it.hasNext(); ) {
			CountFlag content = (CountFlag)it.next();
			if (content.id == id) {
				content.setFlag(false);
				return true;
			}
		}
		return false;
	}

	public int getCount() {
		return mDataArray.size();
	}

	/**
	 * Out-of-range positions return null instead of throwing, which callers such as showNotebook
	 * rely on.
	 */
	public Object getItem(int position) {
		if (mDataArray.size() == 0 || position < 0 || position >= mDataArray.size()) {
			return null;
		}
		return mDataArray.get(position);
	}

	/**
	 * Returns the row's notebook id, so an id stays with its row when the row moves;
	 * Long.MAX_VALUE marks an out-of-range position.
	 */
	public long getItemId(int position) {
		if (mDataArray.size() == 0 || position < 0 || position >= mDataArray.size()) {
			return Long.MAX_VALUE;
		}
		CountFlag data = (CountFlag)mDataArray.get(position);
		return data.id;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
	    CountFlag data = (CountFlag) mDataArray.get(position);

		// A new cell is inflated on every call and convertView is never reused, so the holder is
		// not kept in a tag.
		convertView = mInflater.inflate(R.layout.contents_latest_messages_cell, parent, false);
		ViewHolder holder = new ViewHolder(convertView);
		// Cover type "file" loads the cover image from its URL; any other type is mapped to a
		// built-in drawable.
		if ("file".equals(data.covertype)) {
			ImageLoader.getInstance().displayImage(data.coverUrl, holder.coverView);
		} else {
			holder.coverView.setImageResource(NotebookFormCoverSelectActivity.getResIdFromTypeKey(data.covertype, mContext));
		}
		// The default avatar is set first, so it stays when thumbUrl is null and shows until a
		// loaded image replaces it.
		holder.userThumbView.setImageResource(R.drawable.ic_user_avatar_thumb_s_default);
		if (data.thumbUrl != null) {
			ImageLoader.getInstance().displayImage(data.thumbUrl, holder.userThumbView);
		}
		// the badge of a notebook with unread items
		holder.unreadIconView.setVisibility(Boolean.TRUE.equals(data.flag) ? View.VISIBLE : View.GONE);
		holder.nameView.setText(data.name);
		holder.timeView.setText(AppUtils.getRelativeTime(data.createdAt, mDateFormat));
		holder.userNameView.setText(data.userName);
		holder.messageView.setText(data.message);

		return convertView;
	}

	/**
	 * Puts the comment in the row of notebook pageId (a notebook id); returns the row's position,
	 * or null when no row has it.
	 */
	public Integer updateLatestComment(int pageId, Comment comment) {
		return updateLatest(pageId, comment.userName, comment.thumbUrl, comment.message, comment.createdAt);
	}

	/**
	 * Works like updateLatestComment, but takes the fields from a page message.
	 */
	public Integer updateLatestMessage(int pageId, PageMessage message) {
		return updateLatest(pageId, message.userName, message.thumbUrl, message.message, message.createdAt);
	}

	/**
	 * Searches by id in a linear pass; the first match has its user name, avatar URL, message and
	 * time overwritten, and its index is returned so that, for example, a caller can pass it to
	 * changeToFront. It returns null rather than -1 when no row matches.
	 */
	private Integer updateLatest(int id, String userName, String thumbUrl, String message, String createdAt) {
		for (int i = 0; i < mDataArray.size(); i++) {
			CountFlag data = (CountFlag)mDataArray.get(i);
			if (data.id == id) {
				data.userName = userName;
				data.thumbUrl = thumbUrl;
				data.message = message;
				data.createdAt = createdAt;
				return i;
			}
		}
		return null;
	}

	/**
	 * Holds the child views looked up once per inflated cell.
	 */
	static class ViewHolder {
		public ImageView coverView;
	    public ImageView userThumbView;
	    public View unreadIconView;
	    public TextView nameView;
	    public TextView timeView;
	    public TextView userNameView;
	    public TextView messageView;

	    ViewHolder(View convertView) {

	    	coverView = (ImageView)convertView.findViewById(R.id.contents_latest_messages_cell_cover);
	        userThumbView = (ImageView)convertView.findViewById(R.id.contents_latest_messages_cell_user_thumb);
	        unreadIconView = convertView.findViewById(R.id.contents_latest_messages_cell_new_badge);
	        nameView = (TextView)convertView.findViewById(R.id.contents_latest_messages_cell_name);
	        timeView = (TextView)convertView.findViewById(R.id.contents_latest_messages_cell_time);
	        userNameView = (TextView)convertView.findViewById(R.id.contents_latest_messages_cell_user_name);
	        messageView = (TextView)convertView.findViewById(R.id.contents_latest_messages_cell_message);

	    }
	}
}
