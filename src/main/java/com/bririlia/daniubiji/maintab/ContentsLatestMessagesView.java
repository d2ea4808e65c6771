/*
 * A ContentsLatestBaseView that gives the base view the API path and description text for latest
 * messages. Tapped rows are turned into notebook ids, and after each refresh the fetched items are
 * handed over so badges can be updated. Both callbacks go to one optional listener and are skipped
 * while it is null.
 */
package com.bririlia.daniubiji.maintab;

import android.content.Context;
import android.util.AttributeSet;

import com.bririlia.daniubiji.R;
import com.bririlia.daniubiji.model.CountFlag;
import com.bririlia.daniubiji.model.ItemList;

import java.util.EventListener;
import java.util.List;

public class ContentsLatestMessagesView extends ContentsLatestBaseView {

	private OnContentsLatestMessagesViewListener mCustomListener;
	
	public ContentsLatestMessagesView(Context context) {
		super(context);
	}

	public ContentsLatestMessagesView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ContentsLatestMessagesView(Context context, AttributeSet attrs, int defStyle) {
		// Passes only context and attrs on to the base view.
		super(context, attrs);
	}

	@Override
	protected String apiUrl() {
		return "contents_latest_messages";
	}
	
	@Override
	protected int descriptionStringResId() {
		return R.string.contents_latest_messages_description;
	}

	public void setOnContentsLatestMessagesViewListener(OnContentsLatestMessagesViewListener lis) {
        mCustomListener = lis;
    }

	@Override
	protected void showNotebook(int position) {
		// A null item from the adapter means there is no row at that position, so no callback is
		// made.
		CountFlag data = (CountFlag)getAdapter().getItem(position);
		if (data != null && mCustomListener != null) {
			mCustomListener.showNotebookFromLatestMessagesView(data.id);
		}
	}
	
	@Override
	protected void afterProcessRefreshContents(ItemList list) {
		if (mCustomListener != null) {
			mCustomListener.requireUpdateContentBadges(list.getItems());
		}
	}

	public interface OnContentsLatestMessagesViewListener extends EventListener {
		public void showNotebookFromLatestMessagesView(int notebookId);
		
		public void requireUpdateContentBadges(List messages);
	}
}
