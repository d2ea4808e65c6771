/*
 * Binds a list of ranking items to horizontal cells, each forced to a width given at construction.
 * getView reuses a cell's ViewHolder from its tag and fills the thumbnail, rank, name, page-view
 * and like counts. It starts an image download when the item has a thumb URL. Ids come from each
 * item's id and are reported stable to the list.
 */
package com.bririlia.daniubiji.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.bririlia.daniubiji.R;
import com.bririlia.daniubiji.model.ContentItem;
import com.bririlia.daniubiji.util.ImageDownloadForList;

import java.util.List;

class UserRankingAdapter extends BaseAdapter {
    final UserRankingView rankingView;
	private Context mContext;
    private LayoutInflater mInflater;
    private List mResources;
    private int mCellWidth;
	
    public UserRankingAdapter(UserRankingView rankingView, Context context, List resources, int cellWidth) {
    	this.rankingView = rankingView;
    	this.mContext = context;
    	mInflater = LayoutInflater.from(context);
    	mResources = resources;
    	mCellWidth = cellWidth;
    }

    @Override
    public boolean hasStableIds() {
    	return true;
    }
    
    public int getCount() {
        return mResources.size(); // WARN: if (mResources == null) throw runtime ex.
    }

    public Object getItem(int position) {
        return mResources.get(position);
    }

    /**
     * Every element of the list must be a ContentItem, or this cast and the one in getView throw.
     */
    public long getItemId(int position) {
    	ContentItem item = (ContentItem) mResources.get(position);
        return item.id;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.user_ranking_view_cell, parent, false);
            holder = new ViewHolder(this, convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        
        // The width is written into the layout params on every bind, so recycled cells also keep
        // the width passed in, for example 432 px.
        ViewGroup.LayoutParams lp = convertView.getLayoutParams();
        lp.width = mCellWidth;

        ContentItem item = (ContentItem)mResources.get(position);
        // The tag is set to the item id before any download starts, marking which item a recycled
        // thumb view now shows.
        holder.thumbView.setTag(String.valueOf(item.id));
        if (item.thumbUrl != null && !item.thumbUrl.equals("")) {
            ImageDownloadForList task = new ImageDownloadForList(holder.thumbView);
            task.execute(item.thumbUrl);
        } else {
            holder.thumbView.setImageResource(R.drawable.ic_user_avatar_thumb_s_default);
        }
        // The rank is one-based, so position 0 shows rank 1 through the rank format string.
        holder.rankView.setText(mContext.getString(R.string.rank, position + 1));
        holder.nameView.setText(item.name);
        holder.pvView.setText(String.valueOf(item.pv));
        holder.likeView.setText(String.valueOf(item.likesCount));
        
        return convertView;
    }
}
