/*
 * A panel of notebook actions: a header with a close button, a like button, a flow of share chips
 * and a list header holding share app cells. Taps are passed to an
 * OnChangedNotebookActionViewListener rather than handled here. setData adds the list header and
 * starts ShareAppInfoLoadTask, which gathers share targets and their icons off the UI thread. On
 * the UI thread, the task then adds one chip and one cell per target. Both the chip and the cell
 * lead to execShare, which picks a group or public share from the action type set in the
 * constructor.
 */
package com.bririlia.daniubiji.notebook.view;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bririlia.daniubiji.AppUtils;
import com.bririlia.daniubiji.FlatNavigationBar;
import com.bririlia.daniubiji.NavigationBarListener;
import com.bririlia.daniubiji.R;
import com.bririlia.daniubiji.api.DrawableItem;
import com.bririlia.daniubiji.maintab.ProfileContentListView;
import com.bririlia.daniubiji.notebook.listener.OnChangedNotebookActionViewListener;
import com.bririlia.daniubiji.ui.FlowLayout;

import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class NotebookActionView extends LinearLayout implements View.OnClickListener, NavigationBarListener {
	private static final int ACTION_TYPE_AUTHOR = 1;
	private static final int ACTION_TYPE_GROUP = 2;
	private static final int ACTION_TYPE_PUBLIC = 3;
	private static final String TAG = "NotebookActionView";

	private Button mLikeButton;
	private boolean mIsLike;
	private boolean mIsPublic;
	private ViewGroup mShareContainer;
	
	/**
	 * Holds one of the ACTION_TYPE constants, or 0 when no role flag passed to the constructor is
	 * true. It is read by execShare and by the load task.
	 */
	int mActionType;
	private OnChangedNotebookActionViewListener mCustomListener;
	private Activity mParentActivity;

	public NotebookActionView(Context context, AttributeSet attrs, boolean isAuthor, boolean isGroup, boolean isPublic, boolean isLike) {
		super(context, attrs);
		LayoutInflater layoutInflater = LayoutInflater.from(context);
		layoutInflater.inflate(R.layout.notebook_action_view, this);
		this.mShareContainer = (FlowLayout) this.findViewById(R.id.notebook_share_container);
		Log.d(TAG, "NotebookActionView:");

		this.mIsPublic = isPublic;
		this.mIsLike = isLike;

		// Later flags override earlier ones, so public wins over group and group wins over author;
		// isAuthor and isPublic both true gives ACTION_TYPE_PUBLIC. With all three false the type
		// stays 0, so shares do nothing and no app entry is added at the front.
		if (isAuthor) 	this.mActionType = ACTION_TYPE_AUTHOR;	
		if (isGroup) 	this.mActionType = ACTION_TYPE_GROUP;
		if (isPublic)	this.mActionType = ACTION_TYPE_PUBLIC;

		FlatNavigationBar header = (FlatNavigationBar)findViewById(R.id.notebook_action_view_header);
		header.setLeftButtonTitle("title:close");
		header.updateLeftButton();
		header.setOnChangedNavigationBarListener(this);

		// Taps on the share container itself go through onClick to actionViewSpaceTapped.
		findViewById(R.id.notebook_share_container).setOnClickListener(this);

		// Like, for a public notebook of someone else.
		mLikeButton = (Button) findViewById(R.id.notebook_action_view_like_button);
		// Shown only when isPublic is true and isAuthor is false.
		mLikeButton.setVisibility(isPublic && !isAuthor ? View.VISIBLE : View.GONE);
		mLikeButton.setSelected(isLike);
		mLikeButton.setOnClickListener(this);
	}

	/**
	 * Adds one chip for the item to the share flow; a null item adds nothing. The item is kept as
	 * the chip's tag so the click handler can get it back.
	 */
	final void addShareView(DrawableItem value) {
		if (value != null) {
            LayoutInflater li = (LayoutInflater) getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            final View view = li.inflate(R.layout.notebook_tab_tag_item, this.mShareContainer, false);
            view.setTag(value);
            DisplayMetrics dm = getResources().getDisplayMetrics();
            ((TextView) view.findViewById(R.id.notebook_tab_tag_item_text)).setText(value.description);
            FlowLayout.LayoutParams param = new FlowLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            // Converts 4 dp to pixels for the current density. The chip gets that gap on the top,
            // right and bottom, but none on the left.
            int gapValue = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, dm);
            param.setMargins(0, gapValue, gapValue, gapValue);
            view.setLayoutParams(param);
            view.setClickable(true);
			view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					execShare((DrawableItem) v.getTag());
				}
			});

			this.mShareContainer.addView(view);			
		}
	}

	/**
	 * Acts only for items that have a title. Author views ask the listener for a group share and
	 * public views ask for a public share; group views do nothing.
	 */
	final void execShare(DrawableItem drawableItem) {
		if (drawableItem.title != null) {
			if (mActionType == ACTION_TYPE_AUTHOR) {
				if (this.mCustomListener != null) {
					this.mCustomListener.requireExecGroupShare(drawableItem);
				} else {
					this.mCustomListener.requireShowNotebookFriends();					
				}
			} else if (mActionType == ACTION_TYPE_PUBLIC) {
				if (this.mCustomListener != null) {
					this.mCustomListener.requireExecPublicShare(drawableItem);
				}				
			} 
		}
	}
	
	@Override
	public void clickedNavigationBarLeftButton() {
		if (this.mCustomListener != null) {
			this.mCustomListener.actionViewCloseTapped();
		}
	}

	@Override
	public void clickedNavigationBarRightButton() {
	}
	
	public void hideProgress() {
		findViewById(R.id.notebook_action_view_loading_overlay).setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		// The like button asks for the opposite of the current state but does not change it, since
		// mIsLike and the button change only through setLike. Any other view wired here, such as
		// the share container or the list header, reports a space tap.
		if (this.mCustomListener != null && v == mLikeButton) {
			this.mCustomListener.requireChangeLikeFromActionView(!mIsLike);
		} else if (this.mCustomListener != null) {
			this.mCustomListener.actionViewSpaceTapped();
		}			
	}
	
	/**
	 * Each call adds another list header and starts another load task.
	 */
	public void setData(JSONObject data, Activity parentActivity) {
		this.mParentActivity = parentActivity;
		ProfileContentListView actionViewListView = (ProfileContentListView)findViewById(R.id.notebook_action_view_listview);
		LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View listHeader = li.inflate(R.layout.notebook_action_view_listview_header, actionViewListView, false);
		listHeader.setVisibility(View.VISIBLE);
		listHeader.setClickable(true);
		listHeader.setOnClickListener(this);
		
		TextView shareTitleView = (TextView) listHeader.findViewById(R.id.notebook_action_view_listview_header_share_title);
		shareTitleView.setText(getResources().getString(R.string.notebook_action_view_mine_share_title));
		
		listHeader.findViewById(R.id.notebook_action_view_listview_header_share_wp).setVisibility(View.VISIBLE);
		// The task gets the application context and fills this header's share container when it
		// finishes.
		new ShareAppInfoLoadTask(this, (ViewGroup)listHeader.findViewById(R.id.notebook_action_view_listview_header_share_container)).execute(new Context[]{ getContext().getApplicationContext() });
		// Added as a header that cannot be selected and has no data object.
		actionViewListView.addHeaderView(listHeader, null, false);
		
		// A one-shot layout listener: on the first layout pass it removes itself from the header's
		// observer and from the share container's observer, and does nothing else.
		listHeader.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@SuppressWarnings("deprecation")
					@Override
					public void onGlobalLayout() {
						AppUtils.removeLayoutListener(listHeader.getViewTreeObserver(), this);
						AppUtils.removeLayoutListener(((FlowLayout)findViewById(R.id.notebook_share_container)).getViewTreeObserver(), this);
					}
				});
	}
	

	/**
	 * Updates the stored like state and the button's selected state together.
	 */
	public void setLike(boolean like) {
		mIsLike = like;
		mLikeButton.setSelected(like);
	}

	public void setOnChangedNotebookActionViewListener(OnChangedNotebookActionViewListener listener) {
		mCustomListener = listener;
	}

	public void showProgress() {
		findViewById(R.id.notebook_action_view_loading_overlay).setVisibility(View.VISIBLE);
	}
	
	/**
	 * Loads share targets off the UI thread and turns them into share chips and app cells on the
	 * UI thread. It holds the container weakly and the action view strongly.
	 */
	class ShareAppInfoLoadTask extends AsyncTask<Context, Void, ArrayList> {
		@SuppressWarnings("hiding")
		final NotebookActionView mActionView;
		private final WeakReference<ViewGroup> wContainer;

		public ShareAppInfoLoadTask(NotebookActionView actionView, ViewGroup container) {
			super();
			this.mActionView = actionView;
			this.wContainer = new WeakReference<ViewGroup>(container);
		}		

		@Override
		protected ArrayList doInBackground(Context[] params) {
			Context context = params[0];
			PackageManager pm = params[0].getPackageManager();
			ArrayList result = AppUtils.getShareTargets(context);
			for (Object iResult : result) {
				DrawableItem item = (DrawableItem)iResult;
				// Each item's title is looked up as a package name. When no such package is
				// installed, the exception is swallowed and the item keeps whatever icon it
				// already had.
				try {
					item.icon = pm.getApplicationIcon(item.title);
				} catch (PackageManager.NameNotFoundException e) {	
				}
			}
			
			return result;
		}
		

		@Override
		public void onPostExecute(ArrayList result) {
			// onPostExecute runs on the UI thread, so views can be added here.
			if (result == null) return;
			if (this.wContainer == null) return;
			ViewGroup container = this.wContainer.get();
			LayoutInflater li = (LayoutInflater) this.mActionView.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			// LayoutParams here is LinearLayout.LayoutParams, and the margins of 20 are raw
			// pixels, not dp.
			LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.setMargins(20, 20, 20, 20);

			// Author views get the app's own entry at the front, built from the app name and the
			// launcher icon.
			if (this.mActionView.mActionType == ACTION_TYPE_AUTHOR) {
				DrawableItem item = new DrawableItem(null, null, this.mActionView.getResources().getString(R.string.app_name));
				item.icon = this.mActionView.getResources().getDrawable(R.drawable.arc_launcher);
				result.add(0, item);
			}
			

			for (Object iResult : result) {
				DrawableItem item = (DrawableItem)iResult;
				// Each target becomes both a chip in the share flow and a cell in the header
				// container, and a click on either calls execShare with the same item.
				this.mActionView.addShareView(item);
				View shareCell = li.inflate(R.layout.share_app_cell, container, false);
				shareCell.setTag(item);
				shareCell.setBackgroundResource(R.drawable.gridview_cell_default_selector);
				ImageView imageView = (ImageView)shareCell.findViewById(R.id.share_app_icon);
				imageView.setImageDrawable(item.icon);
				TextView textView = (TextView)shareCell.findViewById(R.id.share_app_name);
				textView.setText(item.description);
				shareCell.setClickable(true);
				shareCell.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						DrawableItem drawableItem = (DrawableItem)v.getTag();
						mActionView.execShare(drawableItem);
					}
				});
				
				container.addView(shareCell, params);
			}
		}		
	}
	
}
