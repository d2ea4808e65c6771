/*
 * Backs a list of NotebookDetail rows, all kept in mDataArray. getView either inflates
 * content_public_cell or reuses a row and its cached holder, then fills in the cover, the name,
 * the author's avatar and name, and the pv, like and comment counts. The addData variants, clear
 * and removeData change mDataArray but never call notifyDataSetChanged, so the list only redraws
 * once the caller notifies. A like tap reaches onClick, which reads the row position from the
 * button's tag and hands the item to the registered listener. addCommentsCount and
 * changedLikeCount edit an item's countData in place.
 */
package com.bririlia.daniubiji.maintab;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.bririlia.daniubiji.R;
import com.bririlia.daniubiji.model.NotebookDetail;
import com.bririlia.daniubiji.util.ImageDownloadForList;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PublicContentsAdapter extends BaseAdapter implements View.OnClickListener {

	/* member variables */
	protected LayoutInflater mInflater;
	/**
	 * Raw list that must hold NotebookDetail objects only: getItemId, getView and the search
	 * methods cast every element, so any other type throws ClassCastException when bound.
	 */
	protected ArrayList mDataArray = new ArrayList();
	/**
	 * May be null; onClick checks it before forwarding a tap.
	 */
	private OnPublicContentsAdapterListener mCustomListener;
	
	public PublicContentsAdapter(Context context) {
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return mDataArray.size();
	}

	@Override
	public Object getItem(int position) {
		// Out-of-range positions give null rather than throwing, which lets onClick drop a tap
		// whose stored position is now stale.
		if ((mDataArray.size() == 0 ) || (position < 0) || (position >= mDataArray.size())) {
			return null;
		}
		return mDataArray.get(position);
	}

	@Override
	public long getItemId(int position) {
		if ((mDataArray.size() == 0) || (position < 0) || (position >= mDataArray.size())) {
			// Long.MAX_VALUE marks a position with no item.
			return Long.MAX_VALUE;
		}
		NotebookDetail notebook = (NotebookDetail)mDataArray.get(position);
		return notebook.id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View view = convertView;
		PublicContentsAdapterViewHolder vHolder = null;
		// No bounds check here, so the position must be below getCount().
		NotebookDetail notebook = (NotebookDetail)mDataArray.get(position);
		
		// make new vholder instance
		if (view == null) {
			view = mInflater.inflate(R.layout.content_public_cell, parent, false);
			
			// The listener is attached once, at inflation; recycled rows keep it, and only the
			// position tag changes per bind.
			view.findViewById(R.id.content_like_from_list).setOnClickListener(this);
			
			vHolder = new PublicContentsAdapterViewHolder(view);
			view.setTag(vHolder);
		}
		else {
			vHolder = (PublicContentsAdapterViewHolder)view.getTag();
		}
		
		// for like button click event
		vHolder.content_like_from_list.setTag(Integer.valueOf(position));
		// Boolean.TRUE.equals treats a null like flag as not liked.
		vHolder.content_like_from_list.setSelected(Boolean.TRUE.equals(notebook.like));
		
    	// set a thumb image
    	vHolder.content_thumb.setTag(String.valueOf(notebook.id));
    	// Clears the image a recycled row still shows from its last item while the new cover
    	// loads.
    	vHolder.content_thumb.setImageBitmap(null);
		
		// optString returns an empty string, not null, when the key is absent, so a cover with no
		// type takes the second branch; the image is only set there when a nonzero resource id
		// comes back.
		String coverType = notebook.cover.optString("covertype");
        if (coverType != null && "file".equals(coverType)) {
            String thumbImgUrl = notebook.cover.optString("url");
            if (thumbImgUrl != null) {
                ImageDownloadForList downloadImgTask = new ImageDownloadForList(vHolder.content_thumb);
                downloadImgTask.execute(thumbImgUrl);
            }
        }
        else if (coverType != null && !"file".equals(coverType)) {
        	int resId = NotebookFormCoverSelectActivity.getResIdFromTypeKey(coverType, parent.getContext());
        	if (resId != 0) {
        		vHolder.content_thumb.setImageResource(resId);
        	}
        }
        
        // notebook's name
        vHolder.content_name.setText(notebook.name);
        
        // author's avatar thumbnail
		vHolder.content_author_thumb.setTag(String.valueOf(notebook.author.id));
		// The default avatar is set first and stays until a download replaces it, or stays for
		// good when there is no URL.
		vHolder.content_author_thumb.setImageResource(R.drawable.ic_user_avatar_thumb_s_default);
    	if( notebook.author.thumbUrl != null ){
    	    ImageDownloadForList downloadImgTask = new ImageDownloadForList(vHolder.content_author_thumb);
    	    downloadImgTask.execute(notebook.author.thumbUrl);
        }
        
        // author's name
        vHolder.content_author_name.setText(notebook.author.name);
        
    	// count data
    	if( notebook.countData != null ){
    	    JSONObject countData = notebook.countData;
    	    // optInt yields 0 for a missing or non-numeric count.
    	    vHolder.content_public_cell_pv_count.setText(String.valueOf(countData.optInt("pv")));
    	    vHolder.content_public_cell_like_count.setText(String.valueOf(countData.optInt("like")));
    	    vHolder.content_public_cell_comment_count.setText(String.valueOf(countData.optInt("comment")));
    	}
    	
		return view;
	}
	
	public void addData( List publicContents ){
	    mDataArray.addAll(publicContents);
	}
	public void addData( NotebookDetail publicContent ){
	    mDataArray.add(publicContent);
	}
    /**
     * The index must lie between 0 and the current size inclusive, otherwise ArrayList throws
     * IndexOutOfBoundsException.
     */
    public void addData( int index, List publicContents ){
        mDataArray.addAll(index, publicContents);
    }
    public void addData( int index, NotebookDetail publicContent ){
        mDataArray.add(index, publicContent); 
    }

	public void clear(){
	    mDataArray.clear();
	}
	
	/**
	 * Linear scan that returns true at the first matching id; an empty list gives false.
	 */
	public boolean checkExistContent( int contentId ){
	    
		Iterator iterator = mDataArray.iterator();
		if (iterator.hasNext()) {
			while(iterator.hasNext()) {
			     if(((NotebookDetail)iterator.next()).id == contentId){
			         return true;
			     }
			}
			return false;
		}
	    return false;
	}
	
	/**
	 * Removes every entry with this id; Iterator.remove keeps the loop free of
	 * ConcurrentModificationException.
	 */
	public void removeData( int contentId ){
        Iterator iterator = mDataArray.iterator();
        while(iterator.hasNext()) {
             if(((NotebookDetail)iterator.next()).id == contentId){
                 iterator.remove();
             }
        }
	}

	/**
	 * Adds the new comments to the count of the entries with this id; returns the new count, or 0
	 * when no entry matches.
	 */
	public int addCommentsCount( int content_id, int content_comments_count ){		
		
		// Each matching entry is updated, and the value returned comes from the last one; for
		// example a stored 3 plus 2 new comments writes and returns 5. A missing "comment" key
		// makes getInt throw, and that entry is left unchanged.
		int tmp_comments_count = 0;
		for(int i = 0; i < mDataArray.size(); i++ ){
		    NotebookDetail notebook = (NotebookDetail)mDataArray.get(i);
			if( notebook.id == content_id ){
				if(notebook.countData != null){
					try {
						tmp_comments_count = notebook.countData.getInt("comment") + content_comments_count;
						notebook.countData.put("comment", tmp_comments_count);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return tmp_comments_count;
	}

	public int changedLikeCount( int content_id, boolean like, int like_count ){
		int change_idx = -1;
		for(int i = 0; i < mDataArray.size(); i++ ){
            NotebookDetail notebook = (NotebookDetail)mDataArray.get(i);
			if( notebook.id == content_id ) {
				if( notebook.countData != null ) {
					try {
						// The count is stored as a string; optInt in getView parses it back to a
						// number.
						notebook.countData.put("like", String.valueOf(like_count));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					notebook.setLike(like);
					// Returns the index of the first match that has countData, so the caller can
					// refresh that row; matches without countData are skipped and keep their like
					// flag, and -1 means none was updated.
					return i;
				}
			}
		}
		return change_idx;
	}
	
    @Override
    public void onClick(View v) {
        
        switch (v.getId()) {
            case R.id.content_like_from_list:
                // The Integer tag was set on this button during the last getView for its row.
                int position = (Integer)v.getTag();
                Object item = getItem(position);
                if (item != null && mCustomListener != null) {
                    mCustomListener.clickedLike((NotebookDetail)item, position, v);
                }
                break;
        }
        
    }
    
    public void setOnPublicContentsAdapterListener(OnPublicContentsAdapterListener listener) {
        mCustomListener = listener;
    }

    /*
     * カスタムリスナー
     */
    public interface OnPublicContentsAdapterListener extends EventListener {
        void clickedLike(NotebookDetail contentObj, int position, View likeButton);
    }

}
