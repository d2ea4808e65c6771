/*
 * Hosts a titled horizontal list of ranked users and forwards taps as user ids. The layout is
 * inflated on construction, but the list, adapter and click wiring exist only after setData, which
 * must run before any tap reaches onItemClick. Cell width comes from the screen diagonal, so
 * larger screens fit more cells.
 */
package com.bririlia.daniubiji.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bririlia.daniubiji.AppUtils;
import com.bririlia.daniubiji.R;
import com.bririlia.daniubiji.model.ContentGroup;
import com.bririlia.daniubiji.model.ContentItem;

import it.sephiroth.android.library.widget.AdapterView;
import it.sephiroth.android.library.widget.HListView;

import java.util.EventListener;

/**
 *  Show content like
 *    [ thumb | user name ]
 *    2d PV 2,300 いいね！122
 */
public class UserRankingView extends LinearLayout implements AdapterView.OnItemClickListener {
	private static final String TAG = "UserRankingView";

	public interface OnUserRankingViewListener extends EventListener {
		public void tappedUser(int userId);
	}

	private OnUserRankingViewListener	mCustomListener;
	private HListView mHListView;
	private UserRankingAdapter mAdapter;

	public UserRankingView(Context context) {
		super(context);
		initializeView(context);
	}

	public UserRankingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initializeView(context);
	}

	public UserRankingView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs);
		initializeView(context);
	}
	
	private void initializeView(Context context) {
		LayoutInflater.from(context).inflate(R.layout.user_ranking_view, this);
		Log.d(TAG, "UserRankingView:");
	}
	
	/**
	 * Looks up the tapped item through the adapter and passes its id to the listener. With no
	 * listener set, the tap is dropped.
	 */
	@Override
	public void onItemClick(AdapterView a, View v, int position, long id) {
		ContentItem item = (ContentItem) mAdapter.getItem(position);
		if (mCustomListener != null) {
			mCustomListener.tappedUser(item.id);
		}
	}

	public void setData(ContentGroup contentGroup, Context context) {
		TextView titleText = (TextView)findViewById(R.id.user_ranking_title);
		titleText.setText(contentGroup.title);
		
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();

		// The divisor sets how many cells fit across the screen: 2.5 up to 6 inches, 3.5 above 6
		// up to 8 inches, and 4.5 above 8 inches. On a 1080 px wide screen that gives 432 px cells
		// at 5 inches and 308 px at 7 inches.
		double inches = AppUtils.getScreenDiagonalInches(context);
		double divide = 2.5;
		if (inches > 6 && inches <= 8){
			divide = 3.5;
		} else if (inches > 8){
			divide = 4.5;
		}
		int cellWidth = (int)(metrics.widthPixels / divide);		
		// Each call builds a fresh adapter over the group's list, replacing any earlier one.
		mAdapter = new UserRankingAdapter(this, context, contentGroup.getResources(), cellWidth);
	    
		mHListView = (HListView) findViewById(R.id.user_ranking_listview);
		mHListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mHListView.setOnItemClickListener(this);
		mHListView.setAdapter(mAdapter);
	}

	public void setOnUserRankingViewListener(OnUserRankingViewListener listener) {
		mCustomListener = listener;
	}

}
