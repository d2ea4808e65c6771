/*
 * Supplies the page thumbnail views for MyHorizontalScrollView from a list of ContentPage items.
 * Each view shows the page's thumbUrl image through Universal Image Loader, with the page's
 * zero-based position as its label. It offers list-adapter style getCount, getItem, getItemId and
 * getView methods without extending an adapter class.
 */
package com.bririlia.daniubiji.notebook.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bririlia.daniubiji.R;
import com.bririlia.daniubiji.model.ContentPage;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class HorizontalScrollViewAdapter {
	
	/**
	 * This is a raw list, and getView casts each element to ContentPage, so the list must hold
	 * only ContentPage items.
	 */
	private ArrayList mDatas;
	private DisplayImageOptions mThumbImageOptions;
    private Context mContext;
    private LayoutInflater mInflater;

	
	public HorizontalScrollViewAdapter(Context context, ArrayList /*ContentPage*/ datas) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		mDatas = datas;
        // Empty or failed URLs show the blank page drawable. Results are cached in memory and on
        // disk and decoded as RGB_565, which uses two bytes per pixel and has no alpha.
        mThumbImageOptions = new DisplayImageOptions.Builder()
        .showImageForEmptyUri(R.drawable.ic_page_empty_thumb)
        .showImageOnFail(R.drawable.ic_page_empty_thumb)
        .cacheInMemory(true).cacheOnDisk(true)
        .bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	public int getCount()
	{
		return mDatas.size();
	}

	public Object getItem(int position)
	{
		return mDatas.get(position);
	}

	public long getItemId(int position)
	{
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder viewHolder = null;
		// A new row is inflated and its views are cached in a holder on its tag, and a recycled
		// row reuses that holder. MyHorizontalScrollView always passes null here, so it always
		// gets a fresh row.
		if (convertView == null)
		{
			viewHolder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.notebook_page, parent, false);
			viewHolder.mImg = (ImageView) convertView
					.findViewById(R.id.notebook_page_thumb);
			viewHolder.mText = (TextView) convertView
					.findViewById(R.id.notebook_page_number);

			convertView.setTag(viewHolder);
		} else
		{
			viewHolder = (ViewHolder) convertView.getTag();
		}

		ImageLoader.getInstance().displayImage(((ContentPage) mDatas.get(position)).thumbUrl, viewHolder.mImg, mThumbImageOptions);
		// The label is the zero-based position, so the first page reads 0.
		viewHolder.mText.setText(String.valueOf(position));

		return convertView;
	}

	class ViewHolder
	{
		ImageView mImg;
		TextView mText;
	}

}
