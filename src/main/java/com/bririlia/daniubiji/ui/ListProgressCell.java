/*
 * A list footer cell that switches between a loading spinner, a read-more or reload button, and a
 * text message, showing one at a time and making the whole cell visible in each of those states.
 * The hosting list drives it by calling loading, readMore, showText or hide, and reads isLoading
 * to see whether the spinner is up. A tap on the button is forwarded to the registered
 * OnListProgressCellListener, if one is set.
 */
package com.bririlia.daniubiji.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bririlia.daniubiji.R;

import java.util.EventListener;

public class ListProgressCell extends RelativeLayout implements View.OnClickListener {

	private View mProgressBar;
	private View mReadMoreButton;
	private TextView mTextView;
	
	/**
	 * Null until setOnListProgressCellListener is called; taps are dropped while it is null.
	 */
	private OnListProgressCellListener mCustomListener;
	
	public ListProgressCell(Context context) {
		super(context);
		initializeView(context);
	}
	
	public ListProgressCell(Context context, AttributeSet attrs) {
		super(context, attrs);
		initializeView(context);
	}
	
	public ListProgressCell(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initializeView(context);
	}

	
	/**
	 * Every constructor funnels here, so the child view fields are non-null once construction
	 * returns. The inflated layout must contain all three ids, or the click-listener call below
	 * fails.
	 */
	private void initializeView(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(layoutResId(), this);
		
		mProgressBar = findViewById(R.id.list_progress_cell_progress_bar);
		mReadMoreButton = findViewById(R.id.list_progress_cell_read_more_button);
		mTextView = (TextView) findViewById(R.id.list_progress_cell_text);
		
		mReadMoreButton.setOnClickListener(this);
	}
	
	/**
	 * Uses INVISIBLE rather than GONE, so the cell keeps its size in the list while showing
	 * nothing.
	 */
	public void hide(){
		mProgressBar.setVisibility(View.INVISIBLE);
		mReadMoreButton.setVisibility(View.INVISIBLE);
		mTextView.setVisibility(View.INVISIBLE);
		
		this.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Loading state is not stored separately; it is read back from the spinner's visibility, so
	 * any call that hides the spinner ends it.
	 */
	public boolean isLoading(){
		return (mProgressBar.getVisibility() == View.VISIBLE);
	}
	
	/**
	 * Protected so a subclass can supply another layout, which must still carry the same view ids.
	 */
	protected int layoutResId() {
		return R.layout.list_progress_cell;
	}
	
	public void loading() {
		mProgressBar.setVisibility(View.VISIBLE);
		mReadMoreButton.setVisibility(View.GONE);
		mTextView.setVisibility(View.GONE);
		
		this.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.list_progress_cell_read_more_button:
			if(mCustomListener != null){
				mCustomListener.tappedReadMoreButton();
			}
			break;
		}
	}
	
	/**
	 * With reload true the cell switches to the button state with the reload icon. With false only
	 * the icon and label change, and no visibility is touched, so the button appears only if it is
	 * already shown.
	 */
	public void readMore(boolean reload){
		View icon = findViewById(R.id.list_progress_cell_read_more_button_icon);
		TextView text = (TextView) findViewById(R.id.list_progress_cell_read_more_button_text);
		
		if(reload){
			icon.setVisibility(View.VISIBLE);
			text.setText("reload");
			
			mProgressBar.setVisibility(View.GONE);
			mReadMoreButton.setVisibility(View.VISIBLE);
			mTextView.setVisibility(View.GONE);
			
			this.setVisibility(View.VISIBLE);
		}else{
			icon.setVisibility(View.GONE);
			text.setText(getResources().getString(R.string.list_more_link));
		}
	}
	
	public void setOnListProgressCellListener(OnListProgressCellListener listener){
		this.mCustomListener = listener;
	}
	
	/**
	 * resId must name a string resource.
	 */
	public void showText(int resId){
		mProgressBar.setVisibility(View.GONE);
		mReadMoreButton.setVisibility(View.GONE);
		mTextView.setText(getResources().getString(resId));
		mTextView.setVisibility(View.VISIBLE);
		
		this.setVisibility(View.VISIBLE);
	}

	public interface OnListProgressCellListener extends EventListener{

		public void tappedReadMoreButton();
	}
}
