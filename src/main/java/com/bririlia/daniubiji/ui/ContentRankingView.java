/*
 * Shows one ranking group as a titled horizontal strip of notebook cells. setData sets the title,
 * builds a PublicContentsGridAdapter whose cell width depends on the screen size, and attaches it
 * to the horizontal list. Item taps are turned into notebook ids for the listener set through
 * setOnContentRankingViewListener. addCommentsCount and changedLikeCount update counts in the
 * adapter and redraw only when it reports a matching item.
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
import com.bririlia.daniubiji.maintab.PublicContentsGridAdapter;
import com.bririlia.daniubiji.model.NotebookDetail;
import com.bririlia.daniubiji.model.ResourceGroup;

import java.util.EventListener;

import it.sephiroth.android.library.widget.AdapterView;
import it.sephiroth.android.library.widget.HListView;

/**
 * @name ContentRankingView.java
 * @description 企画単位の排行のコンテンツViewクラス
 */
public class ContentRankingView extends LinearLayout implements
	AdapterView.OnItemClickListener {

	public interface OnContentRankingViewListener extends EventListener {
		public void tappedNotebook(int notebookId);
	}
	
	final static private String TAG = "ContentRankingView";
	private PublicContentsGridAdapter mAdapter;

	private HListView mHListView;
	private OnContentRankingViewListener mCustomListener;


	public ContentRankingView(Context context) {
		super(context);
		initializeView(context);
	}
	public ContentRankingView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs);
		initializeView(context);
	}
	
	public ContentRankingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initializeView(context);
	}
	
	private void initializeView(Context context) {
		// Inflates with this LinearLayout as the root, so the layout's views become its children
		// and findViewById finds them.
		LayoutInflater.from(context).inflate(R.layout.content_ranking_view, this);

		Log.d(TAG, "ContentRankingView:");
	}
	
	/**
	 * setData must run first, since mAdapter is null until then.
	 */
	public void addCommentsCount(int notebookId, int increment) {
		int position = mAdapter.addCommentsCount(notebookId, increment);
		// -1なら更新データなし
		if(position >= 0){
			mAdapter.notifyDataSetChanged();
		}
	}
	/**
	 * Like addCommentsCount, this needs setData first; the adapter returns the changed position,
	 * or -1 when no item matched.
	 */
	public void changedLikeCount(int notebookId, boolean liked, int likeCount){
		
		int position = mAdapter.changedLikeCount(notebookId, liked, likeCount);
		// -1なら更新データなし
		if(position >= 0){
			mAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
		// The position is used directly as the adapter index. When the item is null or no listener
		// is set, the tap is dropped.
		Object object = mAdapter.getItem(position);
        if (object != null && mCustomListener != null) {
        	NotebookDetail notebookDetail = (NotebookDetail) object;
    		mCustomListener.tappedNotebook(notebookDetail.id);
        }
		
	}
	
	public void setData(ResourceGroup resourceGroup, Context context, PublicContentsGridAdapter.OnPublicContentsGridAdapterListener listener) {
		
		((TextView)findViewById(R.id.content_ranking_title)).setText(resourceGroup.title);
		
		// Each call builds a new adapter, and setAdapter below replaces the earlier one together
		// with its data.
		mAdapter = new PublicContentsGridAdapter(context, false, null);
		
		// 画面サイズに応じて表示列数を決定
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// The column count follows the screen diagonal: 2.5 up to 6 inches, 3.5 above 6 up to 8,
		// and 4.5 above 8. For example, 1080 pixels wide at 5 inches gives 1080/2.5 = 432-pixel
		// cells.
		double screenSizeValue = AppUtils.getScreenDiagonalInches(context);
		double column = 2.5;
		if(screenSizeValue > 6.0 && screenSizeValue <= 8.0){
			column = 3.5;
		}
		else if(screenSizeValue > 8.0){
			column = 4.5;
		}
        int cellWidth = (int)((metrics.widthPixels)/column);
        
        mAdapter.setCellWidth(cellWidth);
        mAdapter.addData(0, resourceGroup.getResources());
        
		mAdapter.notifyDataSetChanged();
        mAdapter.setOnPublicContentsGridAdapterListener(listener);
        
        mHListView = (HListView) findViewById(R.id.content_ranking_listview);
		// Single choice mode keeps at most one cell checked at a time.
		mHListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mHListView.setOnItemClickListener(this);
        mHListView.setAdapter(mAdapter);
	}
	
	public void setOnContentRankingViewListener(OnContentRankingViewListener customListener){
		mCustomListener = customListener;
	}
}
