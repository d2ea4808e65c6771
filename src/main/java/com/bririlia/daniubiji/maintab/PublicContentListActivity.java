/*
 * Shows a paged list of the notebooks a user has published, with a menu to choose the sort order.
 * The base list activity fetches data through refreshUrl and readMoreUrl. It passes each response
 * stream to the matching success callback, which parses the notebooks and appends them to the
 * adapter. Choosing a different sort stores the new key and asks for a refresh, and tapping a row
 * opens that notebook in the viewer.
 */
package com.bririlia.daniubiji.maintab;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bririlia.daniubiji.ApiClient;
import com.bririlia.daniubiji.FlatNavigationBar;
import com.bririlia.daniubiji.R;
import com.bririlia.daniubiji.api.ApiUrls;
import com.bririlia.daniubiji.model.NotebookDetail;
import com.bririlia.daniubiji.model.NotebookDetailsWithHintParser;
import com.bririlia.daniubiji.notebook.NotebookViewerActivity;
import com.bririlia.daniubiji.ui.BaseSimpleListActivity;
import com.bririlia.daniubiji.util.ImageDownloadForList;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class PublicContentListActivity extends BaseSimpleListActivity {
	private static final String TAG = "PublicContentListActivity";

	/**
	 * Used both as the base class's page size and as the per parameter in every request.
	 */
	private static final int REQUEST_PER = 20;
	private int mUserId;

	public static final String SORT_KEY_PUBLISHED_DESC = "published_desc";
	public static final String SORT_KEY_PV_DESC = "pv_desc";
	public static final String SORT_KEY_LIKE_DESC = "like_desc";

	/**
	 * The order must match mSortNames, because the menu index picks from both arrays.
	 */
	private static final String[] SORT_OPTIONS = {
			PublicContentListActivity.SORT_KEY_PUBLISHED_DESC,
			PublicContentListActivity.SORT_KEY_PV_DESC,
			PublicContentListActivity.SORT_KEY_LIKE_DESC, };

	/**
	 * Starts as the sort_key extra, which may be absent, so it can be null until the user picks a
	 * sort.
	 */
	private String mSortKey;
	private String[] mSortNames;

	private PublicContentListAdapter mAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.d(TAG, "onCreate:");

		Intent intent = getIntent();

		if (intent == null) {
			errorOnCreate();
			finish();
		}

		mUserId = intent.getIntExtra("user_id", -1);
		// Rejects negative ids, including the -1 used when the extra is missing.
		if (mUserId < 0) {
			errorOnCreate();
			finish();
		}
		mSortKey = intent.getStringExtra("sort_key");
		// Display labels paired with SORT_OPTIONS by index: published, views, likes.
		mSortNames = new String[]{"最近发表的", "最多人浏览的", "最多人喜欢的"};

		FlatNavigationBar headerView = getHeaderView();
		headerView.setTitle(this.getString(R.string.public_content_list_title));
		headerView.setLeftButtonTitle("title:close");
		headerView.updateLeftButton();
		headerView.setRightButtonTitle(this.getString(R.string.content_tab_sort));
		headerView.updateRightButton();

		setApiType(API_TYPE_STREAM);
		setRequestPer(REQUEST_PER);

		ApiClient.getInstance(this.getApplicationContext());
		mAdapter = new PublicContentListAdapter(this);
		getPullToRefreshListView().setAdapter(mAdapter);
	}

	@Override
	public void clickedNavigationBarLeftButton() {
		finish();
	}

	@Override
	public void clickedNavigationBarRightButton() {
		showSortMenu();
	}

	/**
	 * SORT_OPTIONS and mSortNames are paired by position.
	 */
	private void showSortMenu() {
		new AlertDialog.Builder(this).setItems(mSortNames, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Picking the sort that is already active does nothing, so the list is not
				// reloaded for no reason.
				if (setSort(SORT_OPTIONS[which])) {
					requestRefreshItems(true);
				}
			}
		}).show();
	}

	/**
	 * Returns whether the sort changed.
	 */
	private boolean setSort(String key) {
		// When mSortKey is null, equals returns false, so the first choice made always counts as a
		// change.
		if (key.equals(mSortKey)) {
			return false;
		}
		mSortKey = key;
		return true;
	}

	@Override
	protected String refreshUrl() {
		HashMap<String, Object> fields = new HashMap<String, Object>();
		fields.put("per", String.valueOf(REQUEST_PER));
		// A refresh always starts again from the first item.
		fields.put("offset", "0");
		fields.put("sort_key", mSortKey);
		fields.put("userid", String.valueOf(mUserId));

		return ApiUrls.contentRankingsBySubUrl
				+ ApiClient.getInstance(getBaseContext()).buildQueryUrl(
						getBaseContext(), fields);
	}

	@Override
	protected String readMoreUrl() {
		HashMap<String, Object> fields = new HashMap<String, Object>();
		fields.put("per", String.valueOf(REQUEST_PER));
		// The offset is the number of rows already loaded. For example, after two full pages the
		// next request asks for offset 40.
		fields.put("offset", String.valueOf(mAdapter.getCount()));
		fields.put("sort_key", mSortKey);
		fields.put("userid", String.valueOf(mUserId));

		return ApiUrls.contentRankingsBySubUrl
				+ ApiClient.getInstance(getBaseContext()).buildQueryUrl(
						getBaseContext(), fields);
	}

	@Override
	protected int getCount() {
		return mAdapter.getCount();
	}

	/**
	 * Appends in the same way as read-more. The list is emptied only through clear(), and the
	 * returned count tells the base class how many items arrived.
	 */
	@Override
	protected int execRefreshItemsSuccessCallback(InputStream is) {
		List<NotebookDetail> list = NotebookDetailsWithHintParser
				.parseNotebookDetailsWithHint(is).getResources();

		int size = list.size();
		if (size > 0) {
			mAdapter.addAll(list);
			mAdapter.notifyDataSetChanged();
		}

		return size;
	}

	@Override
	protected int execReadMoreItemsSuccessCallback(InputStream is) {
		List<NotebookDetail> list = NotebookDetailsWithHintParser
				.parseNotebookDetailsWithHint(is).getResources();

		int size = list.size();
		if (size > 0) {
			mAdapter.addAll(list);
			mAdapter.notifyDataSetChanged();
		}

		return size;
	}

	@Override
	protected void clear() {
		mAdapter.clear();
		mAdapter.notifyDataSetChanged();
	}

	@Override
	protected void execItemClickAction(int index) {
		NotebookDetail data = mAdapter.getItem(index);
		if (data != null) {
			Intent intent = new Intent(this, NotebookViewerActivity.class);
			intent.putExtra("content_id", data.id); // ContentのID
			// Opens the viewer on its pages tab.
			intent.putExtra("selectTab", "pages");

			startActivity(intent);
		}
	}

	static class PublicContentListAdapter extends ArrayAdapter<NotebookDetail> {
		private LayoutInflater mInflater;

		public PublicContentListAdapter(Context context) {
			// Layout resource 0 is unused because getView inflates its own layout. The ArrayList
			// is growable, which addAll and clear need.
			super(context, 0, new ArrayList<NotebookDetail>());
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			NotebookDetail item = getItem(position);  //作者的发表的笔记

			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.content_select_cell_count_ver, parent, false);
			}

			ImageView cover = (ImageView) convertView
					.findViewById(R.id.content_select_cell_thumb);

			// 背景のカバーサムネイル (一度空にしてから再度設定する)
			cover.setTag(String.valueOf(item.id));
			cover.setImageBitmap(null);
			String url = item.cover.optString("thumb_s_url");
			if (url != null)
				new ImageDownloadForList(cover).execute(url);

			String coverType = item.cover.optString("covertype");

			// covertypeがfileの時
			if (coverType != null && "file".equals(coverType)) {
				if (url != null) {
					new ImageDownloadForList(cover).execute(url);
				}
			} else if (coverType != null) {
				// Cover types other than file map to a built-in drawable. A result of 0 means no
				// match and leaves the downloaded image in place.
				int resId = NotebookFormCoverSelectActivity.getResIdFromTypeKey(
						coverType, parent.getContext());
				if (resId != 0)
					cover.setImageResource(resId);
			}

			TextView text = (TextView) convertView
					.findViewById(R.id.content_select_cell_text);			// 作者发表的笔记的名称
			text.setText(item.name);

			View countArea = convertView
					.findViewById(R.id.content_select_cell_count_area);
			// The counts row is hidden entirely when the item has no count data, instead of
			// showing zeros.
			if (item.countData == null) {
				countArea.setVisibility(View.GONE);
			} else {
				countArea.setVisibility(View.VISIBLE);
			}

			JSONObject countData = item.countData;
			if (countData != null) {
				((TextView) convertView
						.findViewById(R.id.content_select_cell_count_pv_count))
						.setText(String.valueOf(countData.optInt("pv")));
				// イイネ数
				((TextView) convertView
						.findViewById(R.id.content_select_cell_count_like_count))
						.setText(String.valueOf(countData.optInt("like")));
				// コメント数
				((TextView) convertView
						.findViewById(R.id.content_select_cell_count_comment_count))
						.setText(String.valueOf(countData.optInt("comment")));
			}

			return convertView;
		}
	}
}
