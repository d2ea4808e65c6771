package com.bririlia.daniubiji.maintab;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bririlia.daniubiji.R;
import com.bririlia.daniubiji.model.Comment;
import com.bririlia.daniubiji.model.CountFlag;
import com.bririlia.daniubiji.model.PageMessage;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

/**
 * Keeps rows in display order. Every item is cast to CountFlag, so addData must only receive
 * CountFlag instances.
 */
public class ContentsLatestMessagesAdapter extends BaseAdapter {
    private Context mContext;
	private LayoutInflater mInflater;
	private SimpleDateFormat mDateFormat;

	private ArrayList mDataArray = new ArrayList();

	public ContentsLatestMessagesAdapter(Context context) {
		super();
		mContext = context;
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The pattern matches a literal 'Z' as text and not as a zone, so the zone is set to UTC
		// on the next line.
		mDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'hh:mm:ss'Z'");
		mDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	/**
	 * offset must be between 0 and getCount(), or addAll throws IndexOutOfBoundsException.
	 */
	public void addData(int offset, List items) {
		mDataArray.addAll(offset, items);
	}

	/**
	 * Moves one item to the top and shifts the earlier ones down, e.g. [a, b, c] with index 2
	 * becomes [c, a, b].
	 */
	public void changeToFront(int index) {
		CountFlag obj = (CountFlag)mDataArray.remove(index);
		mDataArray.add(0, obj);
	}

	public void clear() {
		mDataArray.clear();
	}

	/**
	 * Only the first item with the id is changed. Returns false when no item matches.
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

	public Object getItem(int position) {
		// An out-of-range position gives null instead of throwing, so callers must null-check.
		if (mDataArray.size() == 0 || position < 0 || position >= mDataArray.size()) {
			return null;
		}
		return mDataArray.get(position);
	}

	public long getItemId(int position) {
		// Long.MAX_VALUE marks an out-of-range position; it is never a real row id.
		if (mDataArray.size() == 0 || position < 0 || position >= mDataArray.size()) {
			return Long.MAX_VALUE;
		}
		CountFlag data = (CountFlag)mDataArray.get(position);
		return data.id;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
	    CountFlag data = (CountFlag) mDataArray.get(position);

		convertView = mInflater.inflate(R.layout.contents_latest_messages_cell, parent, false);

		return convertView;
	}

	public Integer updateLatestComment(int pageId, Comment comment) {
		return 3;
	}

	public Integer updateLatestMessage(int pageId, PageMessage message) {
	    return 3;
	}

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
