package com.bririlia.daniubiji.maintab;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bririlia.daniubiji.R;

/**
 * Caches one row's child views so they are looked up once per inflated row, not on every bind. The
 * fields map to the ids below, for example localImageView1 to R.id.content_thumb and
 * localImageView2 to R.id.content_author_thumb.
 */
class PublicContentsAdapterViewHolder {
    
    public TextView content_name;
    public ImageView localImageView2;
    public TextView content_author_name;
    
    public TextView content_public_cell_pv_count;
    public TextView content_public_cell_like_count;
    public TextView content_public_cell_comment_count;
    
    public ImageView localImageView1;
    public ImageButton localImageButton;
    
    PublicContentsAdapterViewHolder(View view) {
        content_name = (TextView)view.findViewById(R.id.content_name);
        localImageView2 = (ImageView)view.findViewById(R.id.content_author_thumb);
        content_author_name = (TextView)view.findViewById(R.id.content_author_name);
    
        content_public_cell_pv_count = (TextView)view.findViewById(R.id.content_public_cell_pv_count);
        content_public_cell_like_count = (TextView)view.findViewById(R.id.content_public_cell_like_count);
        content_public_cell_comment_count = (TextView)view.findViewById(R.id.content_public_cell_comment_count);
    
        localImageButton = (ImageButton)view.findViewById(R.id.content_like_from_list);
        
        localImageView1 = (ImageView)view.findViewById(R.id.content_thumb);
    }
}
