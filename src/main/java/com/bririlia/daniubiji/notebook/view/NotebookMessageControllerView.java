/*
 * Shows the message thread for one content id as a list and lets the user post to it. Older
 * messages come a page at a time from requestMessages, which runs when the list nears its top,
 * when the header retry cell is tapped, or when the view first becomes visible with an empty list.
 * Newer messages come from requestRefreshMessagesAndScrollBottom, started by the refresh button,
 * by refreshMessages, by execOnResume or by becoming visible. Sending goes through
 * requestCreateMessage. Each request names a public callback by string to AQuery's ajax; the
 * callback parses the reply and inserts messages at the adapter's front (older) or end (newer).
 * The flags mNowLoading and mNowRefreshLoading keep requests of each kind from overlapping, and
 * init must set the content id before any request because every URL carries it.
 */
package com.bririlia.daniubiji.notebook.view;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.bririlia.daniubiji.R;
import com.bririlia.daniubiji.ApiClient;
import com.bririlia.daniubiji.AppUtils;
import com.bririlia.daniubiji.api.ApiUrls;
import com.bririlia.daniubiji.model.PageMessage;
import com.bririlia.daniubiji.model.PageMessageList;
import com.bririlia.daniubiji.model.PageMessageListParser;
import com.bririlia.daniubiji.notebook.MessagesAdapter;
import com.bririlia.daniubiji.notebook.listener.OnChangedMessageControllerViewListener;
import com.bririlia.daniubiji.ui.ListProgressCell;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;

import net.vvakame.util.jsonpullparser.JsonFormatException;

/**
 * Acts as the click handler for the send and refresh buttons and the add-friends link, as the
 * list's scroll listener (installed only after a page of older messages has loaded), and as the
 * header cell's retry listener.
 */
public class NotebookMessageControllerView extends LinearLayout
		implements
			android.view.View.OnClickListener,
			AbsListView.OnScrollListener,
			ListProgressCell.OnListProgressCellListener {
	private static final String TAG = "NotebookMessageControllerView";
	/**
	 * Tag on the sending indicator, so setEditorEnabled(true) can find and remove the indicator
	 * that setEditorEnabled(false) added.
	 */
	private static final Integer VIEW_SENDING_INDICATOR = 1000;

	private OnChangedMessageControllerViewListener mCustomListener;

	/**
	 * Page size for older messages; a reply shorter than this sets mAllLoaded, which stops further
	 * paging.
	 */
	private static final int REQUEST_PER = 20;
	/**
	 * Sent as the contentId query parameter and also used as the notification id that
	 * clearPushNotifications cancels.
	 */
	int mContentId;
	private boolean mIsAuthor;

	private View mDescriptionView;

	private ListProgressCell mListProgressCellOlder;
	private View mNewerLoadingView;

	AQuery mAq;
	MessagesAdapter mAdapter;
	EditText mEditText;
	ListView mListView;
	private static final int EDIT_TEXT_MAX_LINE_COUNT = 3;

	private boolean mNowLoading;
	/**
	 * True once a page came back short of REQUEST_PER; only tappedReadMoreButton resets it to
	 * false outside a successful load.
	 */
	private boolean mAllLoaded;
	private boolean mNowRefreshLoading;
	/**
	 * Last height, in pixels, given to the text area wrapper; it starts at 0, so the first
	 * measured height is always applied.
	 */
	int mCurrentTextAreaHeight;
	/**
	 * Set when a refresh was asked for while the view was hidden; setVisibility or execOnResume
	 * runs it later.
	 */
	private boolean mNeedRefresh;

	public NotebookMessageControllerView(Context context, AttributeSet attr) {
		super(context, attr);

		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.notebook_tab_message_controller_view, this);

		Log.d(TAG, "NotebookPageControllerView:");

		mAq = new AQuery(this);

		mEditText = mAq.id(R.id.notebook_message_edit_text).getEditText();
		mEditText.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						// Grow the text area with the edit text, up to the max line count
						if (mEditText.getHeight() != 0
								&& mEditText.getLineCount() <= EDIT_TEXT_MAX_LINE_COUNT) {
							RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mEditText
									.getLayoutParams();

							// Example: margins 8 and 8, line height 40 with 2 lines, padding 10
							// and 10 gives 8 + 80 + 8 + 10 + 10 = 116. Past three lines the
							// condition above fails, so the area keeps its three-line height.
							int area = (lp.topMargin
									+ mEditText.getLineHeight()
									* mEditText.getLineCount()
									+ lp.bottomMargin
									+ mEditText.getPaddingTop() + mEditText
									.getPaddingBottom());

							// Only a changed height is set: setting it lays the view out again.
							if (area != mCurrentTextAreaHeight) {
								mCurrentTextAreaHeight = area;

								View v = mAq.id(R.id.notebook_message_text_area_wp)
										.getView();
								LinearLayout.LayoutParams areaLp = (LinearLayout.LayoutParams) v
										.getLayoutParams();
								areaLp.height = area;
								v.setLayoutParams(areaLp);
							}
						}
					}
				});

		mListView = (ListView) findViewById(R.id.notebook_message_list);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView adapterView, View view,
					int position, long rowId) {
				if (mEditText.hasFocus()) {
					hideKeyboard();
					return;
				}

				// Row 0 is the older-messages progress header, so adapter indexes are one less
				// than list positions.
				if (position == 0) {
					return;
				}

				itemClicked(position - 1);
			}
		});

		mListProgressCellOlder = new ListProgressCell(context);
		mListProgressCellOlder.setOnListProgressCellListener(this);
		// The header is added before setAdapter, which ListView on older platform levels requires.
		mListView.addHeaderView(mListProgressCellOlder, null, false);

		mAdapter = new MessagesAdapter(getContext());
		mListView.setAdapter(mAdapter);

		// AQuery dispatches both buttons to the onClick method named here.
		mAq.id(R.id.notebook_message_send_button).clicked(this, "onClick");
		mAq.id(R.id.notebook_message_refresh_button).clicked(this, "onClick");
	}

	/**
	 * Cancels the notification posted under this content id after a one-second delay; nothing is
	 * cancelled if the view has no context by then.
	 */
	private void clearPushNotifications() {
		Handler handler = new Handler();
		Runnable r = new Runnable() {
			@Override
			public void run() {
				if (getContext() != null) {
					NotificationManager nm = (NotificationManager) getContext()
							.getSystemService(Context.NOTIFICATION_SERVICE);
					nm.cancel(mContentId);
				}
			}
		};
		handler.postDelayed(r, 1000);
	}

	/**
	 * Takes an adapter index; rows without a page id are ignored.
	 */
	final void itemClicked(int position) {
		Integer pageId = mAdapter.getPageId(position);

		if (pageId != null) {
			if (mCustomListener != null) {
				mCustomListener.didSelectMessageAtPageId(pageId);
			}
		}
	}

	/**
	 * The reply to this POST is expected to carry the messages newer than newest_id, the sent one
	 * included; the create callback appends them to the end.
	 */
	private void requestCreateMessage(String message) {
		ApiClient apiClient = ApiClient.getInstance(getContext()
				.getApplicationContext());

		String url = ApiUrls.createMessageUrl
				+ ApiClient.getInstance(getContext()).getCommonQueryUrl(
						getContext()) + "&contentId="
				+ String.valueOf(mContentId);

		HashMap<String, String> params = apiClient.buildParams("POST");
		params.put("message", message);

		if (mCustomListener != null) {
			Integer pageId = mCustomListener.getCurrentPageId();

			if (pageId != null) {
				params.put("page_id", String.valueOf(pageId));
			}
		}

		if (mAdapter.getCount() > 0) {
			// The adapter holds messages oldest first, so the last index is the newest.
			Integer newestId = mAdapter.getMessageId(mAdapter.getCount() - 1);
			if (newestId != null) {
				params.put("newest_id", String.valueOf(newestId));
			}
		}

		// The editor stays disabled until the create callback re-enables it.
		setEditorEnabled(false);
		mAq.ajax(url, params, InputStream.class, this,
				"requestCreateMessageCallback");
	}

	/**
	 * Fetches one page of messages older than the oldest one shown. With an empty adapter
	 * oldest_id is "0", which asks for the first page; if the first item has no id, no oldest_id
	 * is sent.
	 */
	private void requestMessages() {
		if (mNowLoading || mAllLoaded) {
			return;
		}

		ApiClient.getInstance(getContext().getApplicationContext());
		HashMap<String, String> input = new HashMap<String, String>();
		input.put("per", String.valueOf(REQUEST_PER));

		if (mAdapter.getCount() > 0) {
			Integer oldestId = mAdapter.getMessageId(0);
			if (oldestId != null) {
				input.put("oldest_id", String.valueOf(oldestId));
			}
		} else {
			input.put("oldest_id", "0");
		}

		String url = ApiUrls.messagesUrl
				+ ApiClient.getInstance(getContext()).buildQueryUrl(
						getContext(), input) + "&contentId="
				+ String.valueOf(mContentId);
		// Set before the request so the repeated onScroll calls do not start parallel loads. Only
		// a loaded page or the retry button's tappedReadMoreButton clears it.
		mNowLoading = true;
		mListProgressCellOlder.loading();

		mAq.ajax(url, InputStream.class, this, "requestMessagesCallback");
	}

	/**
	 * Fetches the messages newer than the last one shown; with an empty adapter no newest_id is
	 * sent.
	 */
	private void requestRefreshMessagesAndScrollBottom(boolean scrollBottom) {
		if (mNowRefreshLoading) {
			return;
		}

		ApiClient.getInstance(getContext().getApplicationContext());
		HashMap<String, String> input = new HashMap<String, String>();

		if (mAdapter.getCount() > 0) {
			Integer newestId = mAdapter.getMessageId(mAdapter.getCount() - 1);
			if (newestId != null) {
				input.put("newest_id", String.valueOf(newestId));
			}
		}

		String url = ApiUrls.messagesUrl
				+ ApiClient.getInstance(getContext()).buildQueryUrl(
						getContext(), input) + "&contentId="
				+ String.valueOf(mContentId);

		clearPushNotifications();
		// Cleared here so a deferred refresh is not run a second time from setVisibility or
		// execOnResume.
		mNeedRefresh = false;
		mNowRefreshLoading = true;
		setNewerLoadingView(true);

		mAq.ajax(url, InputStream.class, this,
				"requestRefreshMessagesCallback");
	}

	private void scrollToBottom() {
		// Posted so the selection is applied after the list has taken in the adapter change.
		mListView.post(new Runnable() {
			@Override
			public void run() {
				mListView.setSelection(mAdapter.getCount() - 1);
			}
		});
	}

	/**
	 * The description footer is meant for an empty thread. It is built only when asked for and not
	 * yet present, so a later change of mIsAuthor does not alter an existing footer. INVISIBLE
	 * keeps the link's space in the layout for non-authors.
	 */
	private void setDescriptionView(Boolean visible) {
		if (visible && mDescriptionView == null) {
			LayoutInflater inflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mDescriptionView = inflater.inflate(
					R.layout.notebook_tab_message_description, mListView,
					false);

			View addFriendsLink = mDescriptionView
					.findViewById(R.id.notebook_message_add_friends_link);
			addFriendsLink.setOnClickListener(this);

			if (mIsAuthor) {
				addFriendsLink.setVisibility(View.VISIBLE);
				mListView.addFooterView(mDescriptionView, null, false);
			} else {
				addFriendsLink.setVisibility(View.INVISIBLE);
				mListView.addFooterView(mDescriptionView, null, false);
			}
		} else if (!visible) {
			mListView.removeFooterView(mDescriptionView);
			mDescriptionView = null;
		}
	}

	/**
	 * 
	 * @param enabled
	 *            送信中メッセージ表示のON。 true: 指定しない false: 指定
	 */
	private void setEditorEnabled(boolean enabled) {
		ViewGroup vg = (ViewGroup) (mAq.id(R.id.notebook_message_text_area_wp)
				.getView());

		if (enabled) {
			View v = findViewWithTag(VIEW_SENDING_INDICATOR);
			if (v != null) {
				vg.removeView(v);
			}
			mAq.id(R.id.notebook_message_send_button).visible();
		} else {
			LayoutInflater inflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v = inflater.inflate(R.layout.progress_bar_send_area, vg,
					false);
			v.setTag(VIEW_SENDING_INDICATOR);

			// The indicator takes the wrapper's current height, so it covers the whole text area.
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, vg.getHeight());

			vg.addView(v, lp);
			mAq.id(R.id.notebook_message_send_button).invisible();
		}
	}

	/**
	 * The footer view is inflated once and reused; each call adds it to or removes it from the
	 * list.
	 */
	private void setNewerLoadingView(Boolean visible) {
		if (mNewerLoadingView == null) {
			LayoutInflater inflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mNewerLoadingView = inflater.inflate(R.layout.list_progress_cell,
					mListView, false);

			mNewerLoadingView
					.findViewById(R.id.list_progress_cell_progress_bar)
					.setVisibility(View.VISIBLE);
		}

		if (visible) {
			mListView.addFooterView(mNewerLoadingView, null, false);
		} else {
			mListView.removeFooterView(mNewerLoadingView);
		}
	}

	private void setOnScrollListenerToThis() {
		mListView.setOnScrollListener(this);
	}

	private void showNotebookFriends() {
	}

	public void execOnResume() {
		if (mNeedRefresh) {
			requestRefreshMessagesAndScrollBottom(true);
		}
	}

	public PageMessage getLatestMessage() {
		return mAdapter.getLatestMessage();
	}

	/**
	 * Focus moves to the send button so the edit text does not take focus back and reopen the
	 * keyboard.
	 */
	public void hideKeyboard() {
		// Hide text input.
		InputMethodManager imm = (InputMethodManager) getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
		mEditText.clearFocus();
		findViewById(R.id.notebook_message_send_button).requestFocus();
	}

	/**
	 * The content id must be set here before any request is made; setIsAuthor then picks the
	 * footer from the adapter's current count.
	 */
	public void init(int contentId, boolean isAuthor) {
		mContentId = contentId;
		setIsAuthor(isAuthor);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.notebook_message_send_button :
				String text = mEditText.getText().toString();
				// Empty text sends nothing, but the keyboard is hidden either way.
				if (text != null && text.length() > 0) {
					requestCreateMessage(text);
				}
				hideKeyboard();
				break;
			case R.id.notebook_message_add_friends_link :
				showNotebookFriends();
				break;
			case R.id.notebook_message_refresh_button :
				// Jumps to the current newest message first; the refresh callback scrolls again
				// once newer ones are appended.
				scrollToBottom();
				requestRefreshMessagesAndScrollBottom(true);
				break;
			default :
				break;
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		if (mAdapter != null && !mAllLoaded) {
			// firstVisibleItem counts the header as 0, so a load starts when the header or one of
			// the first two messages is on screen; requestMessages drops repeats while a load is
			// running.
			if (firstVisibleItem < 3) {
				requestMessages();
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
			if (mEditText.hasFocus()) {
				hideKeyboard();
			}
		}
	}

	/**
	 * Refreshes at once only when scrolling to the bottom is asked for and the view is shown;
	 * otherwise the refresh waits in mNeedRefresh.
	 */
	public void refreshMessages(boolean scrollBottom) {
		if (scrollBottom && getVisibility() == VISIBLE) {
			requestRefreshMessagesAndScrollBottom(true);
		} else {
			mNeedRefresh = true;
		}
	}

	public void requestCreateMessageCallback(String url, InputStream json,
			AjaxStatus status) {
		if (status.getCode() == 200 && json != null) {
				PageMessageList result = PageMessageListParser
						.parsePageMessageList(json);

				List<PageMessage> messages = result.getPageMessages();
				if (messages == null) {
					// An error reply holds no list: it fails as a non-200 status does.
					setEditorEnabled(true);
					AppUtils.showErrorToast(status.getCode(), null, getContext().getApplicationContext());
					return;
				}

				mAdapter.addMessages(mAdapter.getCount(), messages);
				setDescriptionView((mAdapter.getCount() == 0));
				mAdapter.notifyDataSetChanged();

				scrollToBottom();

				mEditText.setText("");
				setEditorEnabled(true);
		} else {
			// The text is kept, so the user can send it again.
			setEditorEnabled(true);
			AppUtils.showErrorToast(status.getCode(), null, getContext().getApplicationContext());
		}
	}

	public void requestMessagesCallback(String url, InputStream json,
			AjaxStatus status) {
		if (status.getCode() == 200 && json != null) {

			PageMessageList result = PageMessageListParser.parsePageMessageList(json);

			// Read before the insert. Example: position 1 is showing and 20 older messages arrive,
			// so setSelection(21) keeps that same message at the top of the list.
			int position = mListView.getFirstVisiblePosition();

			List<PageMessage> messages = result.getPageMessages();
			if (messages == null) {
				// An error reply holds no list: the cell offers a retry, as after a failed request.
				mListProgressCellOlder.readMore(true);
				return;
			}
			mAdapter.addMessages(0, messages);
			mAdapter.notifyDataSetChanged();

			// The first page shows its newest message; an older page keeps the shown message in
			// view, just below the older ones.
			if (mAdapter.getCount() == messages.size()) {
				scrollToBottom();
			} else {
				mListView.setSelection(position + messages.size());
			}
			mListProgressCellOlder.hide();
			mNowLoading = false;

			// The server marks the messages read. The scroll listener comes once the list has
			// settled, so the jump above does not load an older page at once.
			if (mCustomListener != null) {
				mCustomListener.setNewMessageCount(0);
			}
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					setOnScrollListenerToThis();
				}
			}, 500L);

			// Example: 20 messages means older ones may remain; 7 means the start of the thread
			// was reached.
			if (messages.size() < REQUEST_PER) {
				mAllLoaded = true;
			} else {
				mAllLoaded = false;
			}
		} else {
			mListProgressCellOlder.readMore(true);
		}
	}

	public void requestRefreshMessagesCallback(String url, InputStream json,
			AjaxStatus status) {
		if (status.getCode() == 200 && json != null) {
				PageMessageList result = PageMessageListParser
						.parsePageMessageList(json);

				if (result.getPageMessages() != null) {
					if (mCustomListener != null) {
						mCustomListener.setNewMessageCount(0);
					}
				} else {
					// An error reply holds no list: the refresh ends as a failed request does.
					mNowRefreshLoading = false;
					setNewerLoadingView(false);
					return;
				}

				List<PageMessage> messages = result.getPageMessages();

				mAdapter.addMessages(mAdapter.getCount(), messages);
				// Removes the description footer once there is at least one message.
				setDescriptionView((mAdapter.getCount() == 0));
				mAdapter.notifyDataSetChanged();
				setNewerLoadingView(false);
				scrollToBottom();

				mNowRefreshLoading = false;
				mEditText.setText("");
				setEditorEnabled(true);

				// Only an empty thread gets here; a refresh asked for while this one ran is
				// started again.
				if (mAdapter.getCount() == 0) {
					setDescriptionView(true);
					mNowRefreshLoading = false;
					setNewerLoadingView(false);

					if (mNeedRefresh) {
						requestRefreshMessagesAndScrollBottom(true);
					}
				}
		} else {
			// A failed refresh ends too, so later refreshes are not dropped.
			mNowRefreshLoading = false;
			setNewerLoadingView(false);
		}
	}

	public void setIsAuthor(boolean isAuthor) {
		mIsAuthor = isAuthor;

		if (mAdapter.getCount() == 0) {
			setDescriptionView(true);
		} else {
			setDescriptionView(false);
		}
	}

	public void setOnChangedMessageControllerViewListener(
			OnChangedMessageControllerViewListener onChangedListener) {
		mCustomListener = onChangedListener;
		mAdapter.setOnChangedMessageControllerViewListener(onChangedListener);
	}

	/**
	 * An empty list starts a first-page load instead of a refresh, and it clears mNeedRefresh
	 * because that load already covers it.
	 */
	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		if (visibility == VISIBLE && mAdapter != null
				&& mAdapter.getCount() == 0) {
			mNeedRefresh = false;
			clearPushNotifications();
			requestMessages();
		} else if (visibility == VISIBLE && mNeedRefresh) {
			requestRefreshMessagesAndScrollBottom(true);
		}
	}

	/**
	 * Clears both guards so requestMessages runs again after a failed or empty reply.
	 */
	@Override
	public void tappedReadMoreButton() {
		mAllLoaded = false;
		mNowLoading = false;
		requestMessages();
	}
}
