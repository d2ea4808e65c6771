/*
 * Fills a notebook header layout from a JSON object: the title, the author's name and avatar, and
 * the view and like counts. The author block is filled only when an "author" object is present,
 * and otherwise keeps its earlier contents; the count area is shown or hidden depending on whether
 * "count_data" is present. The button area and the author-name colour are changed by separate
 * calls.
 */
package com.bririlia.daniubiji.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bririlia.daniubiji.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONObject;

/**
 * 笔记的一些基本信息、统计信息列表
 * */
public class NotebookInfoCell extends LinearLayout {
    private static final String TAG = "NotebookInfoCell";

    public NotebookInfoCell(Context context, AttributeSet attrs) {
    	super(context, attrs);
    	LayoutInflater inflater = LayoutInflater.from(context);
    	inflater.inflate(R.layout.notebook_info_cell, this);
    	Log.d(TAG, "NotebookInfoCell:");
	}
    
    //ボタンエリアの表示／非表示を切替える.
    public void setButtonsVisibility( boolean isVisible ) {
    	if(isVisible) {
    		findViewById(R.id.content_button_area).setVisibility(View.VISIBLE);
    	}else {
    		findViewById(R.id.content_button_area).setVisibility(View.GONE);
    	}
    }
    
    //データをセット.
    public void setData(JSONObject json) {
    	
    	//コンテンツのタイトル.
    	((TextView) findViewById(R.id.content_name) ).setText( json.optString("name", null) );

    	//コンテンツの作者に関する情報をセット.
    	if(json.optJSONObject("author") != null) {
	    	JSONObject authorJson = json.optJSONObject("author");
	    	((TextView) findViewById(R.id.content_author_name) ).setText( authorJson.optString("name", null) );
    		ImageView thumbView = (ImageView)  findViewById(R.id.content_author_thumb);
    		// The null default means a missing thumb_url falls back to the bundled default avatar
    		// rather than going to the image loader.
    		String thumbUrl = authorJson.optString("thumb_url", null);
    		if(thumbUrl == null) {
    			thumbView.setImageResource(R.drawable.ic_user_avatar_thumb_s_default);
    		}else {
    			ImageLoader.getInstance().displayImage( thumbUrl, thumbView);
    		}
    	}
    	
    	//コンテンツの参照系データ類.
    	if(json.optJSONObject("count_data") != null) {
    		// optLong yields 0 for a missing "pv" or "like", so a partial count object still shows
    		// both numbers.
    		JSONObject countJson = json.optJSONObject("count_data");
    		((TextView) findViewById(R.id.content_pv_count) ).setText( String.valueOf( countJson.optLong("pv") ) );
    		((TextView) findViewById(R.id.content_like_count) ).setText( String.valueOf( countJson.optLong("like") ) );
    		findViewById(R.id.content_count_area).setVisibility(View.VISIBLE);
    	}else {
    		//コンテンツの各種カウント表示エリアを非表示にする.
    		findViewById(R.id.content_count_area).setVisibility(View.GONE);
    	}
    }
    
    /**
     * Only the colour changes; no click handling is attached here.
     */
    public void setUserNameTextColorToLinkVer() {
    	((TextView) findViewById(R.id.content_author_name) ).setTextColor( getResources().getColor(R.color.base_blue) );
    }
}
