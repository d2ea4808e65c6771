/*
 * Holds the child views of one grid thumbnail cell, looked up once when the cell is inflated. It
 * also keeps the adapter position last bound to the cell, which the like button's click handler
 * reads through the holder stored in its tag.
 */
package com.bririlia.daniubiji.maintab;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bririlia.daniubiji.R;

class PublicContentsGridAdapterViewHolder {
    
	public ImageView coverView;
    public TextView commentCountView;
    public Button likeButton;
    public ImageView authorThumbView;
    public TextView likeCountView;
    public TextView pvCountView;
    public TextView authorNameView;
    public TextView nameView;
    /**
     * Set by getView on every bind, so a reused cell always points at the item it currently shows.
     */
    public int position;
    
    PublicContentsGridAdapterViewHolder(View view) {
		coverView = (ImageView)view.findViewById(R.id.content_thumb);
		nameView = (TextView)view.findViewById(R.id.content_name);
        authorThumbView = (ImageView)view.findViewById(R.id.content_author_thumb);
        authorNameView = (TextView)view.findViewById(R.id.content_author_name);
        pvCountView = (TextView)view.findViewById(R.id.content_public_cell_pv_count);
        likeCountView = (TextView)view.findViewById(R.id.content_public_cell_like_count);
        commentCountView = (TextView)view.findViewById(R.id.content_public_cell_comment_count);
        likeButton = (Button)view.findViewById(R.id.content_public_cell_like_button);
	}
}
