/*
 * Shows the user's personal notebooks as a paged pull-to-refresh list loaded from the server, with
 * search, a two-way sort saved per user, an edit mode and a latest-messages panel that slides
 * down. requestContents appends pages of REQUEST_PER rows, while requestRefreshContents empties
 * the adapter and reloads from offset zero. Both share the mNowLoading and mAllLoaded guards and
 * get their answers through AQuery callbacks named by string. The host must call setParentActivity
 * before the search, sort, new-notebook and latest-messages controls are used, because those paths
 * hand mParentActivity to the platform. Edits made elsewhere arrive through changedContent,
 * deletedContent and the count methods.
 */
package com.bririlia.daniubiji.maintab;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.bririlia.daniubiji.KVS.AppKeyValue;
import com.bririlia.daniubiji.R;
import com.bririlia.daniubiji.ApiClient;
import com.bririlia.daniubiji.AppUtils;
import com.bririlia.daniubiji.api.ApiUrls;
import com.bririlia.daniubiji.model.ActivityResponseParser;
import com.bririlia.daniubiji.model.CountFlag;
import com.bririlia.daniubiji.model.NotebookDetail;
import com.bririlia.daniubiji.model.NotebookDetailsWithHint;
import com.bririlia.daniubiji.model.NotebookDetailsWithHintParser;
import com.bririlia.daniubiji.notebook.NotebookViewerActivity;
import com.bririlia.daniubiji.ui.ListProgressCell;
import com.bririlia.daniubiji.ui.PopOverTriangleView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.InputStream;
import java.util.EventListener;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One object serves as the text watcher, click and editor-action listener, latest-messages
 * listener, adapter row-button listener and footer read-more listener, so every event lands on
 * this view's shared state.
 */
public class PrivateContentPersonalView  extends LinearLayout implements
    TextWatcher, View.OnClickListener, TextView.OnEditorActionListener, ContentsLatestMessagesView.OnContentsLatestMessagesViewListener, PrivateContentsAdapter.OnClickContentsAdapterListener, ListProgressCell.OnListProgressCellListener {
  private static final String TAG = "PrivateContentPersonalView";
  /**
   * Page size for both loaders; a page shorter than this marks the list as fully loaded.
   */
  private static final int REQUEST_PER = 20;
  /**
   * Server sort keys sent as sort_key; their order must match mSortNames in showSortMenu, because
   * the dialog's chosen index maps straight to a key here.
   */
  static final String[] SORT_OPTIONS = {"created_desc", "name_asc"};
  /**
   * Built lazily the first time the latest-messages panel opens, then reused.
   */
  PopOverTriangleView mLatestMessagesTriangleView;

  // ポータルをサーバーから読み込みを一度したら true とする。
  private boolean isStart;
  // 現在読み込み中
  private boolean mNowLoading;
  // 全データ読み込み済み
  private boolean mAllLoaded;

  /**
   * Null until setParentActivity is called; hideKeyboard and saveSortKeyToDB skip their work while
   * it is null.
   */
  Activity mParentActivity;

  private AQuery mAq;

  private PullToRefreshListView mListView;
  private PrivateContentsAdapter mAdapter;
  private ListProgressCell mListProgressCell;

  private ContentsLatestMessagesView mLatestMessagesView;

  // 新規作成したコンテンツの数。
  // コンテンツのロード済み数にプラスする。
  // これを使って、GETリクエスト送信時のoffsetからこの数をひく。
  private int mNewContentCount;

  private Button mEditButton;

  /**
   * Always holds one of the SORT_OPTIONS elements themselves, because setSort assigns only
   * SORT_OPTIONS[i]; showSortMenu's == comparison relies on this.
   */
  private String mSortKey = SORT_OPTIONS[0];
  private EditText mSearchEditText;
  private String[] mSortNames;
  /**
   * Last query sent, reused by pull refresh, load-more and sort changes; it also picks which
   * empty-list text is shown.
   */
  String mCurrentQuery;


  /*
   * ヘルプを表示する Runnable
   * 0.5 秒遅延してロードする
   */

  private final Runnable mDelayShowHelp = new Runnable() {
    public void run() {
      // It needs mParentActivity set and the help container present in the inflated layout.
      AppUtils.showBottomHint("howto_personal_notebook", getResources().getString(R.string.help_message_howto_personal_notebook), mParentActivity, (FrameLayout)findViewById(R.id.content_private_personal_help_container));
    }
  };

  /**
   * May stay null; requireUpdateContentBadges checks for that before calling it.
   */
  private OnPrivateContentPersonalViewListener mCustomListener;

  /**
   * Passes badge and unread-count changes up to the hosting fragment.
   */
  public interface OnPrivateContentPersonalViewListener extends EventListener {
    void requireUpdateContentBadge(JSONArray contentIds);
    void changeContentUnreadCount(int diff);
  }

  public PrivateContentPersonalView(Context context) {
    super(context);
    Log.d(TAG, "PrivateContentPersonalView:");
    initialize(context);
  }

  public PrivateContentPersonalView(Context context, AttributeSet attrs) {
    super(context, attrs);
    Log.d(TAG, "PrivateContentPersonalView:");
    initialize(context);
  }

  /**
   * Both constructors end here: inflate the layout, find the child views, restore the saved sort,
   * wire the listeners, attach the footer cell, then start the first page load.
   */
  private void initialize(Context context) {
    LayoutInflater layoutInflater = LayoutInflater.from(context);
    layoutInflater.inflate(R.layout.content_private_personal_view, this);

    mAq = new AQuery(context);
    mListView = (PullToRefreshListView) findViewById(R.id.content_private_personal_list);
    mLatestMessagesView = (ContentsLatestMessagesView) findViewById(R.id.content_private_latest_messages_view);
    mEditButton = (Button) findViewById(R.id.content_private_personal_edit_button);
    mSearchEditText = (EditText)findViewById(R.id.content_private_personal_search_edit_text);
    mEditButton.setText(getResources().getString(R.string.content_tab_left_button_edit));
    mSearchEditText.addTextChangedListener(this);
    mSearchEditText.setOnEditorActionListener(this);
    mSearchEditText.clearFocus();
    // The search field stays disabled until the search area opens; hideKeyboard, reached through
    // setSearchAreaVisibility, does nothing yet because mParentActivity is still null.
    mSearchEditText.setEnabled(false);
    setSearchAreaVisibility(false, false);

    {
      ApiClient apiClient = ApiClient.getInstance(context.getApplicationContext());
      // Reads the sort key stored for the current user id; a null or empty result falls back to
      // the first option.
      String sortKey = AppKeyValue.getUser(context.getApplicationContext(), apiClient.userId, "my_note_personal_sort_key", "");
      // At this point mParentActivity is null, so setSort changes mSortKey without writing the key
      // back; for the first option it returns false, since mSortKey already equals it.
      if(sortKey != null && sortKey.length() > 0) {
        setSort(sortKey);
      } else {
        setSort(SORT_OPTIONS[0]);
      }
    }

    findViewById(R.id.content_private_personal_search_button).setOnClickListener(this);
    findViewById(R.id.content_private_personal_sort_button).setOnClickListener(this);
    findViewById(R.id.content_private_personal_latest_messages_button).setOnClickListener(this);
    mEditButton.setOnClickListener(this);
    mEditButton.setVisibility(GONE);
    findViewById(R.id.content_private_personal_new_button).setOnClickListener(this);
    mLatestMessagesView.setOnContentsLatestMessagesViewListener(this);
    findViewById(R.id.content_private_personal_search_clear_button).setOnClickListener(this);
    findViewById(R.id.content_private_personal_search_cancel_button).setOnClickListener(this);

    mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @SuppressWarnings("rawtypes")
      @Override
      public void onItemClick(AdapterView parent, View view, int position, long id) {
        // List position 0 is not treated as a notebook, and position n opens adapter item n-1;
        // tapping position 3, for example, opens item 2.
        if(position != 0)
          showNotebook(position - 1);
      }
    });

    mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
      @Override
      public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        // The pull indicator already shows progress, so the footer's loading text is not used
        // here.
        requestRefreshContents(false, mCurrentQuery);
      }
    });

    mListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
      @Override
      public void onLastItemVisible() {
        // Reaching the end asks for the next page; requestContents ignores this while a load is
        // running or once every page is in.
        requestContents(mCurrentQuery);
      }
    });


    mAdapter = new PrivateContentsAdapter(context);
    mAdapter.setOnClickContentsAdapterListener(this);

    mListProgressCell = new ListProgressCell(context);
    mListProgressCell.setOnListProgressCellListener(this);

    // The progress cell is a non-selectable footer that shows loading, read-more or empty-list
    // text.
    mListView.getRefreshableView().addFooterView(mListProgressCell, null, false);
    mListView.getRefreshableView().setFooterDividersEnabled(false);
    mListView.setAdapter(mAdapter);


    // 初期ロード。
    requestContents(null);
  }

  /*
   * コンテンツをサーバーから読み込む
   */
  final void requestContents(String query) {
    // Returns quietly while a request is in flight, once a short page has been seen, or if there
    // is no adapter yet.
    if (mNowLoading || mAllLoaded || mAdapter == null) {
      return;
    }

    HashMap<String, String> params = new HashMap<String, String>();
    params.put("per", String.valueOf(REQUEST_PER));
    // Rows created locally are taken off the offset: for example, 22 rows of which 2 came through
    // changedContent gives offset 20.
    params.put("offset", String.valueOf(mAdapter.getCount() - mNewContentCount));
    params.put("sort_key",  mSortKey);
    if ( query != null && query.length() > 0) {
      params.put("q", query);
    }
    // Stored even when null or empty, so later pages and refreshes keep the same filter.
    mCurrentQuery = query;

    String requestUrl = ApiUrls.personalNoteListUrl + ApiClient.getInstance(getContext()).buildQueryUrl(getContext(), params);
    mNowLoading = true;
    mListProgressCell.hide();
    // AQuery finds requestContentsCallback by this name, so the method must stay public with the
    // (String, InputStream, AjaxStatus) signature.
    mAq.ajax(requestUrl, InputStream.class, this, "requestContentsCallback");
  }

  /*
   * 読み込みコールバック
   */
  public void requestContentsCallback(String url, InputStream stream, AjaxStatus status) {
    // The flag is cleared before the status check, so a failed page does not block the next
    // request; a non-200 status or a missing body leaves the list and footer as they were.
    mNowLoading = false;
    int code = status.getCode();
    {
      if (code == 200 && stream != null) {
        NotebookDetailsWithHint notebookDetailsWithHint = NotebookDetailsWithHintParser.parseNotebookDetailsWithHint(stream);
        if (notebookDetailsWithHint != null) {
          List<NotebookDetail> list = notebookDetailsWithHint.getResources();
          if (list.size() > 0) {
            // New rows go after those already shown.
            mAdapter.addData(mAdapter.getCount(), list);
            mNowLoading = false;
            // A full page of 20 leaves paging open, while 7 rows marks the end; an empty page
            // leaves mAllLoaded unchanged.
            if (list.size() < REQUEST_PER) {
              mAllLoaded = true;
            }
          }
        }
        if (mAdapter.getCount() != 0) {
          hideOrEmptyFooter(true);
        } else {
          // Empty result: the footer shows the empty text, and the bottom help hint is posted 500
          // ms later on this thread's Handler.
          hideOrEmptyFooter(false);
          // ヘルプの遅延表示開始。
          new Handler().postDelayed(mDelayShowHelp, 500);
        }
        // リスト更新
        mAdapter.notifyDataSetChanged();
      }
    }
  }

  /*
   * プルリフレッシュ等で最新データを取得する。
   */
  final void requestRefreshContents(boolean useLoadingFooterText, String query) {
    // A refresh started while a load is running is dropped, but the pull indicator is still closed
    // so it does not keep spinning.
    if (mNowLoading || mAdapter == null) {
      mListView.onRefreshComplete();
      return;
    }

    HashMap<String, String> params = new HashMap<String, String>();
    params.put("per", String.valueOf(REQUEST_PER));
    params.put("offset", "0");
    params.put("sort_key",  mSortKey);
    if ( query != null && query.length() > 0) {
      params.put("q", query);
    }
    mCurrentQuery = query;
    String requestUrl = ApiUrls.personalNoteListUrl + ApiClient.getInstance(getContext()).buildQueryUrl(getContext(), params);

    // Reset before the request goes out: the local-creation count, the rows (redrawn at once so
    // the old list disappears) and mAllLoaded, so paging can start again after this first page.
    mNewContentCount = 0;
    mAdapter.clear();
    mAdapter.notifyDataSetChanged();
    mAllLoaded = false;
    mNowLoading = true;
    // Callers without a pull indicator (search, cancel, sort change) pass true so the footer shows
    // loading progress instead.
    if (useLoadingFooterText) {
      mListProgressCell.loading();
    } else {
      mListProgressCell.hide();
    }

    // AQuery calls back by name; see requestRefreshContentsCallback below.
    mAq.ajax(requestUrl, InputStream.class, this, "requestRefreshContentsCallback");
  }


  /**
   * Completes the pull indicator whatever the status. Only a 200 response with a body updates the
   * list; any other offers the reload button.
   */
  public void requestRefreshContentsCallback(String url, InputStream stream, AjaxStatus status) {
    mListView.onRefreshComplete();
    mNowLoading = false;

    if (status.getCode() == 200 && stream != null) {
      mListProgressCell.hide();
      {
        NotebookDetailsWithHint notebookDetailsWithHint = NotebookDetailsWithHintParser.parseNotebookDetailsWithHint(stream);
        if (notebookDetailsWithHint != null) {
          List<NotebookDetail> list = notebookDetailsWithHint.getResources();
          if (list.size() > 0) {
            // Inserted at the top of the list that was emptied when this request was sent.
            mAdapter.addData(0, list);
            mAdapter.notifyDataSetChanged();
          }
          mNowLoading = false;
          if (list.size() < REQUEST_PER) {
            mAllLoaded = true;
          }
        }
      }
      if (mAdapter.getCount() != 0) {
        hideOrEmptyFooter(true);
      } else {
        hideOrEmptyFooter(false);
        // ヘルプの遅延表示開始。
        new Handler().postDelayed(mDelayShowHelp, 500);
      }
      // リスト更新
      mAdapter.notifyDataSetChanged();
    } else {
      // No reply or a failed one: the reload button, which tappedReadMoreButton answers.
      mListProgressCell.readMore(true);
      AppUtils.showErrorToast(status.getCode(), null, getContext().getApplicationContext());
    }
  }

  /*
   * リストの一番下のセルの表示
   * contentのカウントが0の場合にはテキストを表示する。
   */
  private void hideOrEmptyFooter(boolean showCells) {
    // Rows present: the edit button is shown, and the help area is hidden only from 4 rows on, so
    // a list of 3 keeps the hint visible.
    if (showCells) {
      if (mAdapter.getCount() >= 4) {
        findViewById(R.id.content_private_personal_help_container).setVisibility(View.GONE);
      }
      mListProgressCell.hide();
      mEditButton.setVisibility(View.VISIBLE);
    } else {
      int errorMessageId;
      // An active search that found nothing shows the search-empty text instead of the
      // no-notebooks text.
      if (mCurrentQuery != null && mCurrentQuery.length() > 0) {
        errorMessageId = R.string.content_tab_search_empty;
      } else {
        errorMessageId = R.string.content_tab_personal_empty;
      }
      mListProgressCell.showText(errorMessageId);
      mEditButton.setVisibility(View.GONE);
      findViewById(R.id.content_private_personal_help_container).setVisibility(View.VISIBLE);
    }
  }

  @Override
  public void showNotebookFromLatestMessagesView(int notebookId) {
    // Opens the notebook on its messages tab; this needs mParentActivity to be set.
    Intent intent = new Intent(mParentActivity, NotebookViewerActivity.class);
    intent.putExtra("content_id", notebookId);
    intent.putExtra("selectTab", "messages");
    mParentActivity.startActivity(intent);
  }

  /*
   * 内容表示
   */
  final void showNotebook(int position) {
    // Requires the view's context to be an Activity; rows open on the pages tab.
    Activity activity = (Activity) getContext();
    Object o = mAdapter.getItem(position);
    if (o != null) {
      Intent intent = new Intent(activity, NotebookViewerActivity.class);
      NotebookDetail notebook = (NotebookDetail) o;
      intent.putExtra("content_id", notebook.id);
      intent.putExtra("selectTab", "pages");
      activity.startActivity(intent);
    }
  }

  @Override
  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.content_private_personal_search_button: {
        // Closes the latest-messages panel first so it is not left open behind the search bar.
        if(mLatestMessagesView.getVisibility() == View.VISIBLE) {
          toggleLatestMessagesView();
        }
        mSearchEditText.requestFocus();
        {
          // Asks for the keyboard through mParentActivity, so setParentActivity must already have
          // been called.
          InputMethodManager imm = (InputMethodManager)mParentActivity.getSystemService(
              Context.INPUT_METHOD_SERVICE);
          imm.showSoftInput(mSearchEditText, InputMethodManager.SHOW_IMPLICIT);
        }
        setSearchAreaVisibility(true, true);
        break;
      }
      case R.id.content_private_personal_sort_button:
        showSortMenu();
        break;
      case R.id.content_private_personal_latest_messages_button:
        toggleLatestMessagesView();
        break;
      case R.id.content_private_personal_edit_button:
        toggleEditing();
        // The label follows the state after the toggle, so it reads "done" while editing.
        if(getEditing()) {
          mEditButton.setText(getResources().getString(R.string.content_tab_left_button_done));
        } else {
          mEditButton.setText(getResources().getString(R.string.content_tab_left_button_edit));
        }
        break;
      case R.id.content_private_personal_new_button: {
        Intent intent = new Intent(mParentActivity, NotebookFormActivity.class);
        // The same form activity receives type 1 here, and type 2 with a content_id in
        // clickedEditContent.
        intent.putExtra("type", 1);
        mParentActivity.startActivity(intent);
        break;
      }
      case R.id.content_private_personal_search_clear_button: {
        // Clearing the text hides the clear button through afterTextChanged but does not reload
        // the list.
        mSearchEditText.setText("");
        mSearchEditText.requestFocus();
        break;
      }
      case R.id.content_private_personal_search_cancel_button: {
        // Cancel hides the search bar, empties the field and reloads the unfiltered list with the
        // footer loading text.
        setSearchAreaVisibility(false, true);
        mSearchEditText.setText("");
        requestRefreshContents(true, null);
        break;
      }
    }
  }

  private boolean getEditing() {
    // Reports not editing when there is no adapter.
    return(mAdapter != null && mAdapter.getEditing());
  }

  private void toggleEditing() {
    if(mAdapter != null) {
      mAdapter.toggleEditing();
      mAdapter.notifyDataSetChanged();
    }
  }

  /**
   * Swaps the action bar and the search bar; the field is enabled only while the search bar shows,
   * and hiding it also drops the keyboard.
   */
  private void setSearchAreaVisibility(boolean visible, boolean animate) {
    View actionArea = findViewById(R.id.content_private_personal_action_area);
    View searchArea = findViewById(R.id.content_private_personal_search_area);
    if(!visible) {
      actionArea.setVisibility(View.VISIBLE);
      if(animate) {
        searchArea.startAnimation(AnimationUtils.loadAnimation(mParentActivity, R.anim.fade_out));
      }
      searchArea.setVisibility(View.GONE);
      hideKeyboard();
      mSearchEditText.setEnabled(false);
    } else {
      actionArea.setVisibility(View.GONE);
      if(animate) {
        searchArea.startAnimation(AnimationUtils.loadAnimation(mParentActivity, R.anim.fade_in));
      }
      searchArea.setVisibility(View.VISIBLE);
      mSearchEditText.setEnabled(true);
    }
  }

  /**
   * Returns true only when key is one of SORT_OPTIONS and differs from the current key, and then
   * saves it. For example, with created_desc current, "name_asc" returns true and "created_desc"
   * returns false; an unknown key or null leaves mSortKey unchanged.
   */
  final boolean setSort(String key) {
    boolean result = false;
    for(int i = 0; i < SORT_OPTIONS.length; i++) {
      if(SORT_OPTIONS[i].equals(key) && !key.equals(mSortKey)) {
        saveSortKeyToDB(key);
        mSortKey = SORT_OPTIONS[i];
        result = true;
        break;
      }
    }
    return(result);
  }

  private void saveSortKeyToDB(String key) {
    // Nothing is stored before setParentActivity, which includes the call made from initialize.
    if(mParentActivity != null) {
      ApiClient apiClient = ApiClient.getInstance(mParentActivity.getApplicationContext());
      AppKeyValue.setUser(mParentActivity.getApplicationContext(), apiClient.userId, "my_note_personal_sort_key", "", key);
    }
  }

  private void showSortMenu() {
    int current = 0;
    if(mSortNames == null) {
      // The display names are built once, in the same order as SORT_OPTIONS.
      mSortNames = new String[]{"创建日期", "字母顺序"};
    }

    AlertDialog.Builder builder = new AlertDialog.Builder(mParentActivity);
    for(int i = 0; i < SORT_OPTIONS.length; i++) {
      // Reference comparison finds the current index because mSortKey is always one of these array
      // elements.
      if(SORT_OPTIONS[i] == mSortKey) {
        current = i;
      }
    }
    builder.setSingleChoiceItems(mSortNames, current, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // Reloads from offset 0 with the new sort.
        if(setSort(SORT_OPTIONS[which])) {
          requestRefreshContents(true, mCurrentQuery);
        }
      }
    });
    builder.show();
  }

  private void hideKeyboard() {
    if(mParentActivity != null) {
      InputMethodManager imm = (InputMethodManager)mParentActivity.getSystemService(
          Context.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(mSearchEditText.getWindowToken(), 0);
      mSearchEditText.clearFocus();
      // Moves focus to a dummy view so the search field does not take it back and reopen the
      // keyboard.
      findViewById(R.id.content_private_personal_search_dummy_focus).requestFocus();
    }
  }

  public void setBadgeValue(int newBadgeValue) {
  }

  /**
   * The notebooks of the latest-messages list with unread messages go up as the content badge.
   */
  @Override
  public void requireUpdateContentBadges(List contentList) {
    // Every element of contentList must be a CountFlag or the cast throws; only entries whose flag
    // is TRUE are sent, so a null flag counts as false.
    JSONArray ids = new JSONArray();
    for (Object o : contentList) {
      if (Boolean.TRUE.equals(((CountFlag) o).flag)) {
        ids.put(((CountFlag) o).id);
      }
    }
    if (mCustomListener != null) {
      mCustomListener.requireUpdateContentBadge(ids);
    }
  }

  public void hiddenChangedToVisible() {
    // Runs the first-visibility load once; if the constructor's load is still in flight,
    // requestContents returns early, yet isStart still becomes true.
    if (!isStart) {
      requestContents(null);
      isStart = true;
    }
  }

  public void setOnPrivateContentPersonalViewListener(OnPrivateContentPersonalViewListener listener) {
    mCustomListener = listener;
  }

  // タブView全体を包含する、Activityをセットする。
  public void setParentActivity(Activity activity) {
    mParentActivity = activity;
  }

  public void toggleLatestMessagesView() {
    Button button = (Button) findViewById(R.id.content_private_personal_latest_messages_button);
    // An open panel slides out to the top and its button is deselected; otherwise it slides in and
    // the button is selected.
    if (mLatestMessagesView.getVisibility() == View.VISIBLE) {
      button.setSelected(false);
      Animation anim = AnimationUtils.loadAnimation(mParentActivity, R.anim.slide_out_to_top);
      anim.setAnimationListener(new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
        }

      });
      mLatestMessagesView.startAnimation(anim);
      mLatestMessagesView.setVisibility(View.GONE);
    } else {
      button.setSelected(true);
      // The triangle is sized from the wrapper's measured height: 48 px gives a 24 by 12 triangle
      // with left margin 12 and top margin 36, so it sits on the wrapper's bottom edge. Before
      // layout the height is 0 and so is the triangle.
      if (mLatestMessagesTriangleView == null) {
        mLatestMessagesTriangleView = new PopOverTriangleView(getContext());
        ViewGroup wrapper = (ViewGroup) findViewById(R.id.content_private_personal_latest_messages_button_wp);
        int triWidth = wrapper.getMeasuredHeight() / 2;
        int triHeight = wrapper.getMeasuredHeight() / 4;
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(triWidth, triHeight);
        lp.setMargins(triWidth / 2, wrapper.getMeasuredHeight() - triHeight, 0, 0);
        wrapper.addView(mLatestMessagesTriangleView, lp);
      }
      // The panel is told it is shown before it slides in.
      mLatestMessagesView.hiddenChangedToVisible();
      Animation anim = AnimationUtils.loadAnimation(mParentActivity, R.anim.slide_in_from_top);
      anim.setAnimationListener(new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
        }

      });
      mLatestMessagesView.startAnimation(anim);
      mLatestMessagesView.setVisibility(View.VISIBLE);
    }
  }

  public void changedContent(String mode, NotebookDetail notebook) {
    // Only the modes "new" and "edit" do anything; any other mode is ignored.
    if (mode.equals("new")) {
      // Counted so the next page offset skips the row added here at the top.
      mNewContentCount++;
      mAdapter.addData(0, notebook);
      mAdapter.notifyDataSetChanged();
      hideOrEmptyFooter(mAdapter.getCount() != 0);
    }
    else if (mode.equals("edit")) {
      // A negative position means the notebook is not among the loaded rows, so the edit is
      // ignored.
      int position = mAdapter.getPosition(notebook.id);
      if (position >= 0) {
        mAdapter.replaceData(position, notebook);
        mAdapter.notifyDataSetChanged();
      }
    }
  }

  public void deletedContent(int deletedContentId) {
    // Removes by content id, then shows either the rows or the empty text.
    mAdapter.removeData(deletedContentId);
    mAdapter.notifyDataSetChanged();
    if(mAdapter.getCount() == 0) {
      hideOrEmptyFooter(false);
    } else {
      hideOrEmptyFooter(true);
    }
  }

  public ContentsLatestMessagesView getContentsLatestMessagesView() {
    return mLatestMessagesView;
  }

  public void changedCommentCount(int contentId, int totalCount) {
    /*
     * mAdapter内のcontentIdを持つデータを変更
     */
    if(mAdapter.addCommentsCount(contentId, totalCount) != 0){
      mAdapter.notifyDataSetChanged();
    }
  }

  public void changedLikeCount(int contentId, boolean isCreateAction, int totalCount) {
    /*
     * mAdapter内のcontentIdを持つデータを変更
     */
    if(mAdapter.changedLikeCount(contentId, isCreateAction, totalCount) >= 0){
      mAdapter.notifyDataSetChanged();
    }
  }

  @Override
  public void afterTextChanged(Editable arg0) {
    // The clear button shows only while the field holds text.
    if(mSearchEditText.getText().length() > 0) {
      findViewById(R.id.content_private_personal_search_clear_button).setVisibility(View.VISIBLE);
    } else {
      findViewById(R.id.content_private_personal_search_clear_button).setVisibility(View.GONE);
    }
  }

  @Override
  public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
  }

  @Override
  public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
  }

  @Override
  public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
    // Searches on the keyboard's search action or an Enter key event; event is null for plain
    // editor actions, hence the check. Returning true consumes the action.
    if (actionId == EditorInfo.IME_ACTION_SEARCH
        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
      hideKeyboard();
      requestRefreshContents(true, mSearchEditText.getText().toString());
      return(true);
    }
    return(false);
  }

  @Override
  public void clickedCamera(NotebookDetail notebook) {
    Activity activity = (Activity) getContext();
    AppUtils.openCamera(activity, notebook.id);
  }

  /*
   * もっと読むアイコンが押された！
   */

  @Override
  public void tappedReadMoreButton() {
    // Both guards are reset so requestContents is not blocked, for example after a failed refresh
    // left the read-more button showing.
    mAllLoaded = false;
    mNowLoading = false;
    requestContents(mCurrentQuery);
  }

  @Override
  public void clickedContentFriends(NotebookDetail notebook) {
    Activity activity = (Activity) getContext();
    AppUtils.reserved(activity, notebook.id);
  }

  /**
   * Holds the notebook id, as a string, between the confirmation dialog and the delete request.
   */
  private String deleteId = "";

  @Override
  public void clickedDeleteContent(NotebookDetail notebook) {
    final Activity activity = (Activity) getContext();
    deleteId = String.valueOf(notebook.id);

    AppUtils.showConfirmDialog(activity, R.string.confirm
        , activity.getString(R.string.content_delete, notebook.name)
        , R.string.delete
        , R.string.cancel, new Runnable() {
          @Override
          public void run() {
            // The delete request is sent only after the user confirms; cancel passes no action.
            requestDeleteContent();
          }
        }, null);
  }

  public void requestDeleteContent() {
    String url = ApiUrls.deleteNotebookUrl
        + ApiClient.getInstance(getContext()).getCommonQueryUrl(getContext())
        + "&contentId=" + deleteId;
    // AQuery calls requestDeleteContentCallback by name.
    mAq.ajax(url, InputStream.class, this, "requestDeleteContentCallback");
  }

  public void requestDeleteContentCallback(String url, InputStream stream, AjaxStatus status) {
    // This callback does not touch the adapter; it only broadcasts the deleted id read from the
    // response, and deletedContent is what removes the row by id. Other statuses do nothing.
    if (status.getCode() == 200 && stream != null) {
      String response = null;

      response = ActivityResponseParser.readStreamToString(stream);

      // リクエスト成功
      // 通知
      JSONObject json = null;
      try {
        json = new JSONObject(response);
        if(json.has("contentId")) {
          Intent contentDeleted = new Intent("ARCNotificationDeletedContent");
          contentDeleted.putExtra("content_id", json.optInt("contentId"));
          LocalBroadcastManager.getInstance(getContext()).sendBroadcast(contentDeleted);
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }

    }
  }

  @Override
  public void clickedEditContent(NotebookDetail notebook) {
    // Opens the same form as the new-notebook button, with type 2 and this notebook's id.
    Activity activity = (Activity) getContext();
    final Intent intent = new Intent(activity, NotebookFormActivity.class);
    intent.putExtra("type", 2);
    intent.putExtra("content_id", notebook.id);
    activity.startActivity(intent);
  }

}
