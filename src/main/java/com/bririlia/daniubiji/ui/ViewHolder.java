/*
 * Caches the five child views of one ranking cell, so the adapter looks them up once per inflated
 * cell instead of on every bind. It is stored as the cell's tag and keeps a reference to its
 * adapter.
 */
package com.bririlia.daniubiji.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bririlia.daniubiji.R;

class ViewHolder {
    ViewHolder(UserRankingAdapter adapter, View view) {
        this.adapter = adapter;
        rankView = (TextView) view.findViewById(R.id.user_ranking_view_cell_rank);
        thumbView = (ImageView) view.findViewById(R.id.user_ranking_view_cell_user_thumb);
        nameView = (TextView) view.findViewById(R.id.user_ranking_view_cell_user_name);
        pvView = (TextView) view.findViewById(R.id.user_ranking_view_cell_pv_count);
        likeView = (TextView) view.findViewById(R.id.user_ranking_view_cell_like_count);
    }
    
    final UserRankingAdapter adapter;
    public TextView rankView;
    public ImageView thumbView;
    public TextView nameView;
    public TextView pvView;
    public TextView likeView;
}
