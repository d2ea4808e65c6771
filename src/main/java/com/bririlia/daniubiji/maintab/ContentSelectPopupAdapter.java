/*
 * Backs the popup's notebook list. The window fills it through addData, sets the mode with
 * setType, and reads row facts back through getContentId, isPublic and isEmptyPage when a row is
 * tapped. getView binds each row from the Notebook's cover, name and flags, and installs a click
 * listener that calls back into the owning window. Row state lives on the Notebook objects
 * themselves. The window's share flow changes loading and shared through this adapter, and the
 * loading changes redraw the rows.
 */
package com.bririlia.daniubiji.maintab;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bririlia.daniubiji.R;
import com.bririlia.daniubiji.model.Notebook;
import com.bririlia.daniubiji.util.ImageDownloadForList;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows are Notebook items. The type set by the window changes both the subtitle text and which
 * rows count as enabled.
 */
class ContentSelectPopupAdapter extends BaseAdapter {
	final ContentSelectPopupWindow mWindow;
	private LayoutInflater mInflater;
	/**
	 * Raw list of Notebook objects in the order received; addData only appends, and nothing here
	 * removes entries.
	 */
	private ArrayList mDataArray = new ArrayList();
	private Context mContext;
	//1:分享   其他：发布
	private int mType = TYPE_PUBLISH;
	
	public static final int TYPE_PUBLISH = 0;
	public static final int TYPE_SHARE = 1;
	
	public ContentSelectPopupAdapter(ContentSelectPopupWindow window, Context c) {
		mWindow = window;
		mContext = c;
		mInflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void addData(List<Notebook> data) {
		mDataArray.addAll(data);
	}
	
	// null が返る場合もあるので注意
	public Integer getContentId(int position){
		// The range check makes a stale or out-of-range position yield null instead of throwing;
		// the row click listener uses that null as its guard.
		if(mDataArray.size() == 0 || position < 0 || position >= mDataArray.size()){
			return null; 
		}
		Notebook item = (Notebook) mDataArray.get(position);
		return Integer.valueOf(item.id);
	}
	
	@Override
	public int getCount() {
		return mDataArray.size();
	}

	@Override
	public Object getItem(int position) {
		return mDataArray.get(position);
	}

	@Override
	public long getItemId(int position) {
		Notebook item = (Notebook) mDataArray.get(position);
		return item.id;
	}

	public int getType(){
		return mType;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Notebook item = (Notebook) mDataArray.get(position);

		if (convertView == null) {
            convertView = mInflater.inflate(R.layout.content_select_cell_sublabel_ver, parent, false);
			ContentSelectPopupViewHolder viewHolder = new ContentSelectPopupViewHolder(this, convertView);
			convertView.setTag(viewHolder);
		}
		ContentSelectPopupViewHolder viewHolder = (ContentSelectPopupViewHolder) convertView.getTag();

        // view holderのサムネイルを一旦クリア
        viewHolder.content_select_cell_thumb.setImageBitmap(null);
        viewHolder.content_select_cell_thumb.setTag(String.valueOf(item.id));
        // サムネイルをセット
        String coverType = item.cover.optString("covertype");
        if(coverType != null && "file".equals(coverType)){
            String url = item.cover.optString("url");
            if(url != null){
                // 非同期イメージ取得
                new ImageDownloadForList(viewHolder.content_select_cell_thumb).execute(url);
            }
        } else if(coverType != null && !"file".equals(coverType)){
            int drawableResId = NotebookFormCoverSelectActivity.getResIdFromTypeKey(coverType, parent.getContext());
            if(drawableResId != 0){
                viewHolder.content_select_cell_thumb.setImageResource(drawableResId);
            }
        }

		viewHolder.content_select_cell_text.setText(item.name);
		// 如果是分享已经分享过的设置文字
		viewHolder.content_select_cell_subtext = (TextView) convertView.findViewById(R.id.content_select_cell_subtext);
		// The subtitle is written by several checks in turn, and the last one to run wins. The
		// shared check either sets "already shared" or hides the text, which undoes the
		// publish-mode text above. Then a TRUE publicFlag sets "already published", and a pageSize
		// of 0 sets "no page". Example: a shared, public notebook with no pages shows the no-page
		// text.
		if(mType != TYPE_SHARE){
			viewHolder.content_select_cell_subtext.setText(mContext.getString(R.string.content_select_popup_already_published));
			viewHolder.content_select_cell_subtext.setVisibility(View.VISIBLE);
		}
		if (Boolean.TRUE.equals(item.shared)) {
			viewHolder.content_select_cell_subtext.setText(mContext.getString(R.string.content_select_popup_already_shared));
			viewHolder.content_select_cell_subtext.setVisibility(View.VISIBLE);
		} else {
			viewHolder.content_select_cell_subtext.setVisibility(View.GONE);
		}
		
		// 読み込み中インジケータの表示切替
		if (!item.loading) {
			// loading marks a share request in progress for the row: true shows the progress bar.
			viewHolder.content_select_cell_progress_bar.setVisibility(View.GONE);
		} else {
			viewHolder.content_select_cell_progress_bar.setVisibility(View.VISIBLE);
		}
		
		if(Boolean.TRUE.equals(item.publicFlag)){
			viewHolder.content_select_cell_subtext.setText(mContext.getString(R.string.content_select_popup_already_published));
			viewHolder.content_select_cell_subtext.setVisibility(View.VISIBLE);
		}
		
		//有些课程是没有页的
		if(item.pageSize == 0){
			viewHolder.content_select_cell_subtext.setText(mContext.getString(R.string.content_select_popup_no_page));
			viewHolder.content_select_cell_subtext.setVisibility(View.VISIBLE);	
		}

		// A new listener is set on every bind because it captures this position. The id check
		// means a tap on a position that is no longer in the list does nothing.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                Integer cid = mWindow.mAdapter.getContentId(position);
                if(cid != null){
                    mWindow.clickContent(position);
                }

			}
		});

		return convertView;
	}

	@Override
	public boolean isEnabled(int position) {
		Notebook item = (Notebook) mDataArray.get(position);
		// In share mode a row is enabled when shared is not TRUE (null counts as not shared). A
		// shared row is enabled only when publicFlag is explicitly FALSE and it has pages, so a
		// null publicFlag keeps a shared row disabled. Publish mode disables every row.
		if(mType == TYPE_SHARE){
			if(!Boolean.TRUE.equals(item.shared)){
				return true;
			}else{
				if(Boolean.FALSE.equals(item.publicFlag) && item.pageSize != 0){
					//已经分享过但有没有发布过的
					return true;
				}else{
					return false;
				}
			}
		}else{
			return false;
		}
	}
	
	/*
	 *  判断该课程是否已经公开
	 */
	public boolean isPublic(int position){
		if(mDataArray.size() == 0 || position < 0 || position >= mDataArray.size()){
				return false;
		}
		Notebook item = (Notebook) mDataArray.get(position);
		return Boolean.TRUE.equals(item.publicFlag);
	}
	
	public boolean isEmptyPage(int position){
		// An out-of-range position counts as empty, so the publish flow stops at its no-page
		// warning instead of opening a form.
		if(mDataArray.size() == 0 || position < 0 || position >= mDataArray.size()){
			return true;
		}else{
			Notebook item = (Notebook) mDataArray.get(position);
			return item.pageSize == 0;
		}
	}
	
	/*
	 * 设置Adapter的ContentType
	 */
	public void setType(int aType){
		mType = aType;
	}
	
	public void showLoadingIndicator(int position) {
		// The position is not range-checked. Setting the flag and redrawing lets getView switch on
		// the row's progress bar.
		Notebook item = (Notebook) mDataArray.get(position);
		item.loading = true;
		notifyDataSetChanged();
	}
	
	public void hideLoadingIndicator(int position) {
		Notebook item = (Notebook) mDataArray.get(position);
		item.loading = false;
		notifyDataSetChanged();		
	}
	
	/**
	 * Unlike the loading toggles, this does not redraw. In the window's share callback, the
	 * hideLoadingIndicator call that follows does the redraw.
	 */
	public void updateSharedFlg(int position, boolean shared) {
	    Notebook item = (Notebook) mDataArray.get(position);
	    item.shared = shared;
	}
	
}
