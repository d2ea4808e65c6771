// Stand-in for the HListView library (a horizontal ListView), which no registry serves: a
// scrolling row with one view per adapter item that reports item taps.
package it.sephiroth.android.library.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;

public class HListView extends AdapterView<ListAdapter> implements View.OnClickListener {
	private final LinearLayout mRow;
	private final ArrayList<Integer> mViewTypes = new ArrayList<Integer>();
	private ListAdapter mAdapter;
	private OnItemClickListener mOnItemClickListener;
	private int mChoiceMode;

	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			fill();
		}

		@Override
		public void onInvalidated() {
			fill();
		}
	};

	public HListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mRow = new LinearLayout(context);
		mRow.setOrientation(LinearLayout.HORIZONTAL);
		addView(mRow, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) mAdapter.unregisterDataSetObserver(mObserver);
		mAdapter = adapter;
		if (adapter != null) adapter.registerDataSetObserver(mObserver);
		fill();
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		mOnItemClickListener = listener;
	}

	/**
	 * ListView.CHOICE_MODE_SINGLE marks the last tapped item activated.
	 */
	public void setChoiceMode(int choiceMode) {
		mChoiceMode = choiceMode;
	}

	/**
	 * Binds one view per item; a view at the same place and of the same view type is reused.
	 */
	private void fill() {
		int count = mAdapter == null ? 0 : mAdapter.getCount();
		// Binds a view for every item at once, unlike the library's HListView, which only makes
		// views for items on screen.
		for (int i = 0; i < count; i++) {
			int type = mAdapter.getItemViewType(i);
			View old = i < mRow.getChildCount() && mViewTypes.get(i) == type ? mRow.getChildAt(i) : null;
			View view = mAdapter.getView(i, old, mRow);
			if (view != old) {
				if (i < mRow.getChildCount()) {
					mRow.removeViewAt(i);
					mViewTypes.remove(i);
				}
				mRow.addView(view, i);
				mViewTypes.add(i, type);
			}
			view.setOnClickListener(this);
		}
		while (mRow.getChildCount() > count) {
			mRow.removeViewAt(count);
			mViewTypes.remove(count);
		}
	}

	@Override
	public void onClick(View view) {
		int position = mRow.indexOfChild(view);
		// Only single choice marks items here; the library also tracks checked items in
		// multiple-choice modes.
		if (mChoiceMode == ListView.CHOICE_MODE_SINGLE) {
			for (int i = 0; i < mRow.getChildCount(); i++) {
				mRow.getChildAt(i).setActivated(i == position);
			}
		}
		if (mOnItemClickListener != null) {
			mOnItemClickListener.onItemClick(this, view, position, mAdapter.getItemId(position));
		}
	}
}
