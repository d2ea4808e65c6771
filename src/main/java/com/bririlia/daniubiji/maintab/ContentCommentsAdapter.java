/*
 * Adapter holding comment JSON objects for ContentCommentsActivity. It inflates or reuses a row
 * and hands the filling to the activity's static setSummaryContentCommentData, along with one
 * shared UTC date format.
 */
package com.bririlia.daniubiji.maintab;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.bririlia.daniubiji.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

class ContentCommentsAdapter extends ArrayAdapter {

        private SimpleDateFormat mDateFormat;
        
		private int mHorizontalPadding;
		
		private LayoutInflater mInflater;
		
		private Context mContext;

		public ContentCommentsAdapter(Context context) {
			// Resource id 0 is passed because getView inflates rows itself. The backing list
			// starts empty and grows through add.
			super(context, 0, new ArrayList());
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mContext = context;

			// Parses timestamps with a literal trailing Z as UTC. The English locale keeps parsing
			// independent of the device language.
			mDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'",
					Locale.ENGLISH);
			mDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			// 10 dp of left and right padding, converted to pixels once.
			mHorizontalPadding = (int) TypedValue
					.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, context
							.getResources().getDisplayMetrics());
		}
		
		@Override
		public View getView(int position, View convertView,
				ViewGroup parent) {
			View row = convertView;
			JSONObject nowItem = (JSONObject) getItem(position);

			// Padding is applied only to newly inflated rows; reused rows keep theirs.
			if (row == null) {
				row = mInflater.inflate(R.layout.timeline_summary_comments_cell_item,
						parent, false);
				row.setPadding(mHorizontalPadding, row.getPaddingTop(),
						mHorizontalPadding, row.getPaddingBottom());
			}
			
			ContentCommentsActivity.setSummaryContentCommentData(row, nowItem, mContext, mDateFormat);

			return row;
		}
	}
