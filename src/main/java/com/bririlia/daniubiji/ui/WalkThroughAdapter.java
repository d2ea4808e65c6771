/*
 * Supplies pager pages from a list of image URLs, each page showing a loading layout whose
 * progress bar is hidden once Universal Image Loader finishes or fails. The page view itself is
 * the key object the pager tracks, so destroyItem removes it and isViewFromObject compares
 * identity. Clickability comes from the owning activity's link map, which must be set before the
 * first page is built.
 */
package com.bririlia.daniubiji.ui;

import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bririlia.daniubiji.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;

class WalkThroughAdapter extends PagerAdapter {
	private ArrayList mDataArray = new ArrayList();
	
	final WalkThroughActivity activity;

	public WalkThroughAdapter(WalkThroughActivity activity) {
		super();
		this.activity = activity;
	}

	public void addImageUrls(String url) {
		mDataArray.add(url);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View)object);
	}

	@Override
	public int getCount() {
		return mDataArray.size();
	}
	
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		String url = (String) mDataArray.get(position);
        final View itemView = activity.getLayoutInflater().inflate(R.layout.loading_image_view, container, false);
    	ImageView imageView = (ImageView)itemView.findViewById(R.id.loading_image_view_image);

		// Links are matched by page index. With a link for index 1 only, page 1 opens its URL on
		// tap and the other pages are not clickable.
		final String link = (String) activity.mLinkMap.get(position, null);
		if (link != null) {
			itemView.setClickable(true);
			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.openLink(link);
				}
			});
		} else {
			itemView.setClickable(false);
		}
		
		// The view is added to the container before loading starts, so its progress bar shows
		// while the image downloads.
		container.addView(itemView);
		ImageLoader.getInstance().displayImage(url, imageView, null,
				new ImageLoadingListener() {
					@Override
					public void onLoadingCancelled(String imageUri, View view) {
					}
					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						if (itemView != null) {
							// Hide progress bar
							itemView.findViewById(R.id.loading_image_view_progress_bar).setVisibility(View.GONE);
						}
					}
					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
						if (itemView != null) {
							// Hide progress bar
							itemView.findViewById(R.id.loading_image_view_progress_bar).setVisibility(View.GONE);
						}
					}
					@Override
					public void onLoadingStarted(String imageUri, View view) {
					}
				});
        return itemView;
	}
	
	@Override
	public boolean isViewFromObject(View view, Object object) {
		// The key must be the inflated root, which this cast requires to be a FrameLayout.
		return view == ((FrameLayout) object);
	}

}
