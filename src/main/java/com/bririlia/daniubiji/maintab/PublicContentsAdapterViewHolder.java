package com.bririlia.daniubiji.maintab;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bririlia.daniubiji.R;

/**
 * Caches one row's child views so they are looked up once per inflated row, not on every bind. The
 * fields are named after the ids below, for example content_thumb after R.id.content_thumb.
 */
class PublicContentsAdapterViewHolder {
    
    public TextView content_name;
    public ImageView content_author_thumb;
    public TextView content_author_name;
    
    public TextView content_public_cell_pv_count;
    public TextView content_public_cell_like_count;
    public TextView content_public_cell_comment_count;
    
    public ImageView content_thumb;
    public ImageButton content_like_from_list;
    
    PublicContentsAdapterViewHolder(View view) {
        content_name = (TextView)view.findViewById(R.id.content_name);
        content_author_thumb = (ImageView)view.findViewById(R.id.content_author_thumb);
        content_author_name = (TextView)view.findViewById(R.id.content_author_name);
    
        content_public_cell_pv_count = (TextView)view.findViewById(R.id.content_public_cell_pv_count);
        content_public_cell_like_count = (TextView)view.findViewById(R.id.content_public_cell_like_count);
        content_public_cell_comment_count = (TextView)view.findViewById(R.id.content_public_cell_comment_count);
    
        content_like_from_list = (ImageButton)view.findViewById(R.id.content_like_from_list);
        
        content_thumb = (ImageView)view.findViewById(R.id.content_thumb);
    }
}
