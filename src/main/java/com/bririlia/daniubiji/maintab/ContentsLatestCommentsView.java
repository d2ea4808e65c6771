/*
 * A ContentsLatestBaseView that supplies the base view with the API path and description text for
 * latest comments, and turns a tapped row into a notebook id sent to an optional listener. Rows
 * are read back from the base view's adapter as CountFlag items, and a tap does nothing when that
 * item is null or no listener is set.
 */
package com.bririlia.daniubiji.maintab;

import android.content.Context;
import android.util.AttributeSet;

import com.bririlia.daniubiji.R;
import com.bririlia.daniubiji.model.CountFlag;

import java.util.EventListener;

public class ContentsLatestCommentsView extends ContentsLatestBaseView {

    private OnContentsLatestCommentsViewListener mCustomListener;

	public ContentsLatestCommentsView(Context context) {
		super(context);
	}

	public ContentsLatestCommentsView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Passes only context and attrs on to the base view, so it builds the view the same way as the
	 * two-argument constructor.
	 */
	public ContentsLatestCommentsView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs);
	}

	@Override
	protected String apiUrl() {
		return "contents_latest_comments";
	}
	
	@Override
	protected int descriptionStringResId() {
		return R.string.contents_latest_comments_description;
	}

	public void setOnContentsLatestCommentsViewListener(OnContentsLatestCommentsViewListener lis) {
        mCustomListener = lis;
    }

	@Override
	protected void showNotebook(int position) {
		CountFlag data = (CountFlag)getAdapter().getItem(position);
		if (data != null && mCustomListener != null) {
			mCustomListener.showNotebookFromLatestCommentsView(data.id);
		}
	}

	public interface OnContentsLatestCommentsViewListener extends EventListener {
		public void showNotebookFromLatestCommentsView(int notebookId);
	}
}
