/*
 * A grid version of the list adapter. When built with hasIndicator it adds one trailing
 * GridProgressCell, reported as view type 0 and disabled. The indicator state is kept in
 * mIndicatorState: setVisibleLoadingIndicator, setReadMore and setNoResult change it, and
 * updateIndicator pushes it to the cell most recently built or bound. A state set before any cell
 * exists is applied when getView creates one. mBinding blocks notifyDataSetChanged while a state
 * is applied during a bind, so getView does not start a refresh of its own. Like taps reach
 * OnPublicContentsGridAdapterListener through the holder stored in the button's tag, and the
 * cell's read-more tap reaches clickReloadButton.
 */
package com.bririlia.daniubiji.maintab;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bririlia.daniubiji.AppUtils;
import com.bririlia.daniubiji.R;
import com.bririlia.daniubiji.model.NotebookDetail;
import com.bririlia.daniubiji.ui.GridProgressCell;
import com.bririlia.daniubiji.ui.ListProgressCell.OnListProgressCellListener;
import com.bririlia.daniubiji.util.ImageDownloadForList;

import java.util.EventListener;

import org.json.JSONObject;

public class PublicContentsGridAdapter extends PublicContentsAdapter implements View.OnClickListener, OnListProgressCellListener {

    /**
     * Indicator states; updateIndicator maps each one to a GridProgressCell call.
     */
    private static final int INDICATOR_STATE_HIDE = 0;
    private static final int INDICATOR_STATE_LOADING = 1;
    private static final int INDICATOR_STATE_RELOAD = 2;
    private static final int INDICATOR_STATE_READ_MORE = 3;
	private static final int INDICATOR_STATE_TEXT = 4;
    
    /**
     * Columns per row; getNumColumns picks 4 on tablets and 2 otherwise.
     */
    private static final int NUM_COLUMNS_PHONE = 2;
    private static final int NUM_COLUMNS_TABLET = 4;
	
    private Context mContext;
    /**
     * 0 keeps the layout's own widths; a positive value overrides them in getView.
     */
    private int mCellWidth = 0;
    private boolean mHasIndicator;
    private int mIndicatorState = INDICATOR_STATE_HIDE;
    private GridProgressCell mLoadingIndicatorView;
    private boolean mBinding;
    /**
     * Null makes the text state do nothing.
     */
    private Integer mNoResultTextResId = null;
    
    private OnPublicContentsGridAdapterListener mCustomListener;
	
	public PublicContentsGridAdapter(Context context, boolean hasIndicator, Integer noResultTextResId) {
		super(context);
	    mContext = context;
	    mHasIndicator = hasIndicator;
        mNoResultTextResId = noResultTextResId;
	}

	/**
	 * Static, so callers can size the grid with it; getView also uses it for the indicator's
	 * padding.
	 */
	public static int getNumColumns(Context context) {
		if (AppUtils.isTablet(context)) {
			return NUM_COLUMNS_TABLET;
		}
		return NUM_COLUMNS_PHONE;
	}
	
    /**
     * Does nothing until an indicator cell exists. The reload, read-more and text states call
     * notifyDataSetChanged, while loading and hide do not.
     */
    private void updateIndicator() {
        if (mLoadingIndicatorView != null) {
            switch (mIndicatorState) {
            case INDICATOR_STATE_LOADING:
                mLoadingIndicatorView.loading();
                break;
            case INDICATOR_STATE_HIDE:
                mLoadingIndicatorView.hide();
                break;
            case INDICATOR_STATE_RELOAD:
                mLoadingIndicatorView.readMore(true);
                notifyDataSetChanged();
                break;
            case INDICATOR_STATE_READ_MORE:
                mLoadingIndicatorView.readMore(false);
                notifyDataSetChanged();
                break;
			case INDICATOR_STATE_TEXT:
            	if (mNoResultTextResId != null) {
            		mLoadingIndicatorView.showText(mNoResultTextResId);
            		notifyDataSetChanged();
            	}
		        break;
		    default:
		    	break;
            }
        }
    }
	
    @Override
    public void notifyDataSetChanged() {
        // Skipped while updateIndicator runs inside getView.
        if (!mBinding) {
            super.notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        // One extra slot for the indicator; for example, 6 items give 7 positions, and position 6
        // is the indicator.
        return mHasIndicator ? (mDataArray.size() + 1) : mDataArray.size();
    }

    @Override
    public Object getItem(int position) {
        // The indicator position gives null, which disables its like path in onClick.
        if (position < mDataArray.size()) {
            return mDataArray.get(position);
        }
        return null;
    }
	
    @Override
	public long getItemId(int position) {
        // The indicator position gets the Long.MAX_VALUE marker instead of a notebook id.
        if (position >= mDataArray.size()) {
            return Long.MAX_VALUE;
        }
        NotebookDetail notebook = (NotebookDetail)mDataArray.get(position);
        return notebook.id;
	}
    
    @Override
    public int getItemViewType(int position) {
		// 0 is the indicator and 1 a thumbnail; both must stay below getViewTypeCount().
		if (position >= mDataArray.size()) {
			return 0;
		}
		return 1;
    }
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        
        // Loading Indicator
        if (getItemViewType(position) == 0) {
            // The indicator view is built when the grid has none to reuse. The last one bound is
            // kept in mLoadingIndicatorView so the state setters can reach it.
            if (convertView == null) {
                mLoadingIndicatorView = new GridProgressCell(mContext);
				mLoadingIndicatorView.setOnListProgressCellListener(this);
                // On a phone 1080 pixels wide: 1080 / 2 = 540, so the top padding is 180 and the
                // bottom padding 540.
                int columnWidth = mContext.getResources().getDisplayMetrics().widthPixels / getNumColumns(mContext);
                mLoadingIndicatorView.setPadding(0, columnWidth/3, 0, columnWidth);
                // Applies any state set before the cell existed.
                updateIndicator();
                convertView = mLoadingIndicatorView;
            } else if (convertView != mLoadingIndicatorView) {
                // The grid may bind an older one than the last built (it builds one to measure
                // itself): the one bound takes the state, with no redraw while it is bound.
                mLoadingIndicatorView = (GridProgressCell) convertView;
                mBinding = true;
                updateIndicator();
                mBinding = false;
            }
            return convertView;
        }
		
		// Reached only for positions below the list size, so the get cannot go out of range.
		NotebookDetail notebook = (NotebookDetail)mDataArray.get(position);
		
		// make new vholder instance
		PublicContentsGridAdapterViewHolder vHolder = null;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.content_public_cell_for_grid, parent, false);
			vHolder = new PublicContentsGridAdapterViewHolder(convertView);
			convertView.setTag(vHolder);
		}
		else {
			vHolder = (PublicContentsGridAdapterViewHolder)convertView.getTag();
		}
		
		// When param.width is a fixed size, the like area is pushed to the right edge: a cell
		// width of 300 and a like width of 60 give a left margin of 300 - 60 - 10 = 230.
		// WRAP_CONTENT and MATCH_PARENT are negative, so they skip this.
		if (mCellWidth > 0) {
			convertView.findViewById(R.id.content_thumb).getLayoutParams().width = mCellWidth;
			convertView.findViewById(R.id.content_info_area).getLayoutParams().width = mCellWidth;
			convertView.findViewById(R.id.content_name).getLayoutParams().width = mCellWidth;
			RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams)convertView.findViewById(R.id.content_public_cell_like_wp).getLayoutParams();
			if (param.width > 0) {
				param.setMargins(mCellWidth - param.width - 10, 0, 0, 0);
			}
		}
		
		// for like button click event
		vHolder.likeButton.setOnClickListener(this);
		// Rewritten on every bind so a recycled cell reports its current index to onClick.
		vHolder.position = position;
		
        if((mDataArray != null) && (mDataArray.size() > 0)) {
        	
			// set a thumb image
        	vHolder.coverView.setTag(String.valueOf(notebook.id));
			vHolder.coverView.setImageBitmap(null);
			
			// A missing type gives an empty string, not null, so it goes to the resource lookup
			// branch.
			String coverType = notebook.cover.optString("covertype");
            if (coverType != null && "file".equals(coverType)) {
                String thumbImgUrl = notebook.cover.optString("url");
                if (thumbImgUrl != null) {
                    ImageDownloadForList downloadImgTask = new ImageDownloadForList(vHolder.coverView);
                    downloadImgTask.execute(thumbImgUrl);
                }
            }
            else if (coverType != null && !"file".equals(coverType)) {
            	int resId = NotebookFormCoverSelectActivity.getResIdFromTypeKey(coverType, parent.getContext());
            	if (resId != 0) {
            		vHolder.coverView.setImageResource(resId);
            	}
            }
            
            // notebook's name
            vHolder.nameView.setText(notebook.name);
            
            // author's name
            vHolder.authorNameView.setText(notebook.author.name);
            
        	// count data
        	if (notebook.countData != null) {
        	    JSONObject countData = notebook.countData;
        	    vHolder.pvCountView.setText(String.valueOf(countData.optInt("pv")));
        	    vHolder.likeCountView.setText(String.valueOf(countData.optInt("like")));
        	    vHolder.commentCountView.setText(String.valueOf(countData.optInt("comment")));
        	}
        	
        	// like flg
        	vHolder.likeButton.setSelected(notebook.like);
        	// The holder as tag gives onClick the position, the button and the like count view
        	// together.
        	vHolder.likeButton.setTag(vHolder);
        	
		    // author's avatar thumbnail
			vHolder.authorThumbView.setTag(String.valueOf(notebook.author.id));
        	// No URL shows the default avatar; otherwise the old image is cleared and a download
        	// fills it.
        	if (notebook.author.thumbUrl == null){
        	    vHolder.authorThumbView.setImageResource(R.drawable.ic_user_avatar_thumb_s_default);
            }
        	else {
        		vHolder.authorThumbView.setImageBitmap(null);
        	    ImageDownloadForList downloadImgTask = new ImageDownloadForList(vHolder.authorThumbView);
        	    downloadImgTask.execute(notebook.author.thumbUrl);
            }
        }
		
		return convertView;
	}
	
	@Override
	public int getViewTypeCount() {
	    // Thumbnail cell and loading indicator
		return 2;
	}
	
	@Override
	public boolean isEnabled(int position) {
		// The indicator cell cannot be selected as an item.
		if (position < mDataArray.size()) {
			return true;
		}
		return false;
	}
	
    /*
	 * for click event
	 */
    @Override
    public void onClick(View v) {
        
        switch (v.getId()) {
            // The grid cell's like button has its own id, different from the list row's.
            case R.id.content_public_cell_like_button:
                PublicContentsGridAdapterViewHolder vHolder = (PublicContentsGridAdapterViewHolder)v.getTag();
                Object item = getItem(vHolder.position);
                if (item != null && mCustomListener != null) {
                    mCustomListener.clickLikeButton((NotebookDetail)item, vHolder.position, vHolder.likeButton, vHolder.likeCountView);
                }
                break;
        }
        
    }
    
    /**
     * Used from the next bind; cells already shown keep their widths until they are rebound.
     */
    public void setCellWidth(int cellWidth) {
    	mCellWidth = cellWidth;
    }
    
    public void setNoResult() {
        mIndicatorState = INDICATOR_STATE_TEXT;
        updateIndicator();
    }
	
    public void setOnPublicContentsGridAdapterListener(OnPublicContentsGridAdapterListener listener) {
        mCustomListener = listener;
    }

    /*
     * カスタムリスナー
     */
    public interface OnPublicContentsGridAdapterListener extends EventListener {
        void clickLikeButton(NotebookDetail contentObj, int position, Button likeButton, TextView countView);
        void clickReloadButton();
    }

    /**
     * true shows the reload form of the cell (readMore(true)), false the read-more form.
     */
    public void setReadMore(boolean hasDisconnectedData) {
        if( hasDisconnectedData ) {
            mIndicatorState = INDICATOR_STATE_RELOAD;
            updateIndicator();
        }
        else {
            mIndicatorState = INDICATOR_STATE_READ_MORE;
            updateIndicator();
        }
    }
    
    /**
     * true shows the spinner and false hides the cell's content; neither triggers a redraw.
     */
    public void setVisibleLoadingIndicator(boolean hasRequesting) {
        if (hasRequesting) {
            mIndicatorState = INDICATOR_STATE_LOADING;
            updateIndicator();
        }
        else {
            mIndicatorState = INDICATOR_STATE_HIDE;
            updateIndicator();
        }
    }
        
    /**
     * Called by the GridProgressCell that getView registered this adapter with.
     */
    @Override
    public void tappedReadMoreButton() {
        
        if (mCustomListener != null) {
            mCustomListener.clickReloadButton();
        }
        
    }
    
}
