/*
 * Shows one ranking grid of public notebooks, filtered by the sort, country, language, grade and
 * subject given at creation, with a search box above it. Pages of 20 are requested through AQuery,
 * whose replies come back to the public callback methods named by string. The adapter, which keeps
 * one indicator cell besides the notebooks, and the flags mNowLoading, mAllLoaded and
 * mRefreshError are shared by paging, pull-to-refresh, the reload button and view recreation. Like
 * taps update the cell at once, post to the server, and are then either broadcast to the receivers
 * registered in onStart or rolled back.
 */
package com.bririlia.daniubiji.maintab;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.bririlia.daniubiji.AppUtils;
import com.bririlia.daniubiji.ApiClient;
import com.bririlia.daniubiji.R;
import com.bririlia.daniubiji.api.ApiUrls;
import com.bririlia.daniubiji.model.NotebookDetail;
import com.bririlia.daniubiji.model.NotebookDetailsWithHint;
import com.bririlia.daniubiji.model.NotebookDetailsWithHintParser;
import com.bririlia.daniubiji.notebook.NotebookViewerActivity;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own text watcher, click listener, editor listener and adapter listener; the small
 * listener classes in this package reach into its package-private fields.
 */
public class PublicUnitFragment extends Fragment implements TextWatcher, View.OnClickListener,
        TextView.OnEditorActionListener,
        PublicContentsGridAdapter.OnPublicContentsGridAdapterListener {

    private static final String TAG = "PublicUnitFragment";
    private static final String ARG_SORT_KEY = "arg_sort_key";
    private static final String ARG_COUNTRY_KEY = "arg_country_key";
    private static final String ARG_LANGUAGES_KEY = "arg_languages_key";
    private static final String ARG_GRADE_NUMBER = "arg_grade_number";
    private static final String ARG_SUBJECT_NUMBER = "arg_subject_number";
    private static final String ARG_COLOR_CODE = "arg_color_code";
    /**
     * Page size. A reply with fewer notebooks than this marks the list as fully loaded: 13 results
     * end paging, while 20 leave another page to ask for when the last cell shows.
     */
    private static final int REQUEST_PER = 20;

    private String mSortKey;
    private String mCountryKey;
    private String mLanguagesKey;
    private int mGradeNumber;
    private int mSubjectNumber;
    /**
     * Hex color from the arguments, used for the hint button and by LikeTouchListener for its
     * pressed shade.
     */
    String mColorCode;
    /**
     * Query of the last request; later pages reuse it so paging stays on the same search. Null
     * before any search, empty after a refresh with an empty box.
     */
    String mCurrentQuery;
    private JSONObject mHintJson;
    private String mHintType;
    /**
     * Search condition label returned by the server; later pages send it back, and a refresh
     * clears it.
     */
    private String mSearchConditionFromServer;

    /**
     * mNowLoading blocks a second request while one is in flight; mAllLoaded stops paging after a
     * short page or an error; mRefreshError tells onCreateView that an empty finished list came
     * from an error.
     */
    private boolean mNowLoading;
    private boolean mAllLoaded;
    private boolean mRefreshError;
    /**
     * Makes the first load and the receiver registration in onStart happen once per instance,
     * though onStart runs on every return to the screen.
     */
    private boolean isStart;
    /**
     * Built once in onCreate and kept across view recreation, so loaded cells survive; the
     * receivers and listeners read it directly.
     */
    PublicContentsGridAdapter mAdapter;
    /**
     * The most recent like tap only: the tapped notebook and its count before the tap, used by
     * requestPostLikeCallback to broadcast or undo it.
     */
    private NotebookDetail mClickedContent;
    private int mClickedLikeCount;

    /**
     * Registered in onStart and unregistered in onDestroy.
     */
    private BroadcastReceiver mChangedLikeReceiver = new ChangedLikeReceiver(this);
    private BroadcastReceiver mCreatedCommentReceiver = new CreatedCommentReceiver(this);

    /**
     * Hides the soft keyboard and moves focus to the dummy view, so the search box lets go of
     * focus; needs the fragment's view to exist.
     */
    final void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        View editText = getView().findViewById(R.id.content_public_search_edit_text);
        imm.hideSoftInputFromWindow(editText.getWindowToken(),
                InputMethodManager.RESULT_UNCHANGED_SHOWN);
        editText.clearFocus();
        editText = getView().findViewById(R.id.content_public_search_dummy_focus);
        editText.requestFocus();
    }

    private void hideRefreshView() {
        // Closes the pull indicator after 200 ms on the main thread; the runnable checks that the
        // view still exists by then.
        new Handler().postDelayed(new RefreshCompleteRunnable(this), 200);
    }

    /**
     * True when the grid holds no notebooks, only that indicator cell.
     */
    private boolean isDataCountZero() {
        // The grid adapter always counts its indicator cell.
        return (mAdapter.getCount() == 1);
    }

    /**
     * インスタンスの生成.
     */
    public static PublicUnitFragment newInstance(String sortKey, String countryKey,
            String languagesKey,
            int gradeId, int subjectId, String colorCode) {
        // The values go into the arguments bundle, which the framework keeps when it recreates the
        // fragment; onCreate reads them back.
        PublicUnitFragment fragment = new PublicUnitFragment();
        Bundle args = new Bundle();
        args.putString(ARG_SORT_KEY, sortKey);
        args.putString(ARG_COUNTRY_KEY, countryKey);
        args.putString(ARG_LANGUAGES_KEY, languagesKey);
        args.putInt(ARG_GRADE_NUMBER, gradeId);
        args.putInt(ARG_SUBJECT_NUMBER, subjectId);
        args.putString(ARG_COLOR_CODE, colorCode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void afterTextChanged(Editable s) {
        // 全消去ボタンの表示/非表示の設定
        if (((EditText) getView().findViewById(R.id.content_public_search_edit_text)).getText()
                .length() > 0) {
            getView().findViewById(R.id.content_public_search_clear_button).setVisibility(
                    View.VISIBLE);
        } else {
            getView().findViewById(R.id.content_public_search_clear_button).setVisibility(
                    View.GONE);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void clickLikeButton(NotebookDetail unitJson, int pos, Button button,
            TextView likeCountText) {
        // Updates the cell before the server replies and keeps what is needed to undo it.
        HashMap<String, String> params = new HashMap<String, String>();
        mClickedContent = unitJson;

        // Likeフラグ変更
        boolean newLikeFlag;
        // A null like flag counts as not liked, so the first tap likes.
        newLikeFlag = Boolean.TRUE.equals(mClickedContent.like) ? false : true;
        mClickedContent.like = newLikeFlag;

        // Like数変更
        int fLikeCount = mClickedContent.countData.optInt("like");
        // Saved for the rollback in requestPostLikeCallback.
        mClickedLikeCount = fLikeCount;
        // The count never goes below zero: 5 liked becomes 6, 5 unliked becomes 4, 0 unliked stays
        // 0.
        int newLikeCount = 0;
        if (newLikeFlag)
            newLikeCount = fLikeCount + 1;
        else
            newLikeCount = fLikeCount > 0 ? fLikeCount - 1 : 0;
        try {
            // If this put fails, only the stored count keeps its old value; the text and button
            // below still show the new one.
            mClickedContent.countData.put("like", newLikeCount);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        likeCountText.setText(String.valueOf(newLikeCount));
        AppUtils.setButtonSelected(button, newLikeFlag);

        // likeボタンのポスト
        ApiClient.getInstance(getActivity().getApplicationContext());
        // like_value carries the flag after the tap.
        params.put("like_value", String.valueOf(newLikeFlag));
        params.put("contentId", String.valueOf(mClickedContent.id));
        String url = ApiUrls.likeNotebookUrl
                + ApiClient.getInstance(getActivity()).buildQueryUrl(getActivity(), params);

        AQuery aq = new AQuery(getActivity());
        // AQuery calls the public method of that name on this fragment with the reply, found by
        // reflection, so renaming the method or changing its parameters breaks the link.
        aq.ajax(url, JSONObject.class, this, "requestPostLikeCallback");
    }

    @Override
    public void clickReloadButton() {
        // Clears the flags that setLoadError set so the guard in requestPublicContents lets the
        // request through; the offset continues after the notebooks already shown.
        mAllLoaded = false;
        mNowLoading = false;
        requestPublicContents(mCurrentQuery);
    }

    @Override
    public void onClick(View v) {
        EditText text = (EditText) getView().findViewById(R.id.content_public_search_edit_text);
        switch (v.getId()) {
            // ヒントボタンの場合
            case R.id.content_public_search_hint_button:
                // mHintType is set only once a reply carried a hint.
                if (mHintType != null) {
                    AppUtils.openWalkThrough(getActivity(), mHintType);
                }
                break;
            // 全消去ボタンの場合
            case R.id.content_public_search_clear_button:
                text.setText("");
                text.requestFocus();
                break;
            // キャンセルボタンの場合
            case R.id.content_public_search_cancel_button:
                // Clearing the box first matters: the refresh reads its query from the box, so the
                // list returns to the unfiltered ranking.
                text.setText("");
                requestRefreshPublicContents();
                break;
        }
    }

    /**
     * 公開ノートを取得
     */
    final void requestPublicContents(String query) {
        // No request while one runs, after the last page or an error, or before onCreate built the
        // adapter.
        if (mNowLoading || mAllLoaded || mAdapter == null) {
            return;
        }
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("per", String.valueOf(REQUEST_PER));
        // The adapter count includes the indicator cell, so the offset is the number of notebooks
        // shown: 40 notebooks plus the cell give 41 and offset 40.
        params.put("offset", String.valueOf(mAdapter.getCount() - 1));
        params.put("sort_key", mSortKey);
        params.put("country_key", mCountryKey);
        if (mLanguagesKey != null) {
            params.put("languages_key", mLanguagesKey);
        }
        params.put("grade_number", String.valueOf(mGradeNumber));
        params.put("subject_number", String.valueOf(mSubjectNumber));
        // Later pages send back the condition the server gave earlier.
        if (mSearchConditionFromServer != null) {
            params.put("search_condition", mSearchConditionFromServer);
        }
        // A null or empty query sends no q, so the whole ranking is listed.
        if (query != null && query.length() > 0) {
            params.put("q", query);
        }
        // Saved so LastItemVisibleListener and clickReloadButton page on with the same query.
        mCurrentQuery = query;
        String url = ApiUrls.contentRankingsBySubUrl
                + ApiClient.getInstance(getActivity()).buildQueryUrl(getActivity(),
                        params);
        mRefreshError = false;
        // Set before the call so a second trigger, such as the last-item listener firing again, is
        // refused until the reply.
        mNowLoading = true;
        setOlderLoadingView(true);
        AQuery aq = new AQuery(getActivity());
        aq.ajax(url, InputStream.class, this, "requestPublicContentsCallback");
    }

    /**
     * Pull to Refreshによる公開ノートの更新
     */
    final void requestRefreshPublicContents() {
        // A refresh is refused while loading. Only the pull indicator is closed.
        if (mNowLoading || mAdapter == null) {
            hideRefreshView();
            return;
        }
        // The query comes from the search box, not mCurrentQuery, so a refresh applies what is
        // typed now.
        String query = ((EditText) getView().findViewById(R.id.content_public_search_edit_text))
                .getText().toString();

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("per", String.valueOf(REQUEST_PER));
        // Offset 0: the refresh starts again from the first notebook.
        params.put("offset", String.valueOf(0));
        params.put("sort_key", mSortKey);
        params.put("country_key", mCountryKey);
        if (mLanguagesKey != null) {
            params.put("languages_key", mLanguagesKey);
        }
        params.put("grade_number", String.valueOf(mGradeNumber));
        params.put("subject_number", String.valueOf(mSubjectNumber));
        // The server's search condition is dropped so the new first page is not narrowed by the
        // old search.
        mSearchConditionFromServer = null;
        if (query != null && query.length() > 0) {
            params.put("q", query);
        }
        mCurrentQuery = query;
        String url = ApiUrls.contentRankingsBySubUrl
                + ApiClient.getInstance(getActivity()).buildQueryUrl(getActivity(),
                        params);
        // The grid is emptied before the reply; the new page is later put at position 0.
        mAdapter.clear();
        mAdapter.notifyDataSetChanged();
        // mAllLoaded is cleared here but not checked in the guard above, so a refresh runs even
        // after the last page or an error.
        mAllLoaded = false;
        mRefreshError = false;
        mNowLoading = true;
        AQuery aq = new AQuery(getActivity());
        aq.ajax(url, InputStream.class, this, "requestRefreshPublicContentsCallback");
    }

    /**
     * キャンセルボタンの表示/非表示設定
     */
    private void setCancelButton(boolean hit, View view) {
        if (hit) {
            view.findViewById(R.id.content_public_search_cancel_button).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.content_public_search_cancel_button).setVisibility(View.GONE);
        }
    }

    /**
     * ヒントボタンの表示/非表示設定
     */
    private void setHint(JSONObject hintJson, View view) {
        // Kept in mHintJson so onCreateView can show the same hint on a rebuilt view.
        mHintJson = hintJson;
        boolean isShow = false;
        if (mHintJson != null) {
            // Stores the type the hint button opens in onClick.
            mHintType = mHintJson.optString("hint_type");
            String label = mHintJson.optString("label");
            if (mHintType != null && label != null) {
                ((Button) view.findViewById(R.id.content_public_search_hint_button))
                        .setText(label);
                isShow = true;
            }
        }
        if (isShow) {
            view.findViewById(R.id.content_public_search_hint_button_wp).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.content_public_search_hint_button_wp).setVisibility(View.GONE);
        }
    }

    /**
     * 追加読み込み中インジケータの表示/非表示設定
     */
    private void setOlderLoadingView(boolean isOn) {
        mAdapter.setVisibleLoadingIndicator(isOn);
    }

    /**
     * 取得失敗時の表示: loading ends, paging stops and the indicator cell offers the reload button.
     */
    private void setLoadError() {
        mNowLoading = false;
        mAllLoaded = true;
        // Read by onCreateView to show the reload button again on a rebuilt view.
        mRefreshError = true;
        hideRefreshView();
        mAdapter.setReadMore(true);
    }

    final void showNotebook(int position) {
        // The position is the grid's; a null item opens nothing.
        NotebookDetail detail = (NotebookDetail) mAdapter.getItem(position);
        if (detail != null) {
            Intent intent = new Intent(getActivity(), NotebookViewerActivity.class);
            intent.putExtra("content_id", detail.id);
            // Opens the viewer on its pages tab.
            intent.putExtra("selectTab", "pages");
            startActivity(intent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires the arguments set by newInstance.
        mSortKey = getArguments().getString(ARG_SORT_KEY);
        mCountryKey = getArguments().getString(ARG_COUNTRY_KEY);
        mLanguagesKey = getArguments().getString(ARG_LANGUAGES_KEY);
        mGradeNumber = getArguments().getInt(ARG_GRADE_NUMBER);
        mSubjectNumber = getArguments().getInt(ARG_SUBJECT_NUMBER);
        mColorCode = getArguments().getString(ARG_COLOR_CODE);
        mAdapter = new PublicContentsGridAdapter(getActivity(), true,
                R.string.explore_tab_search_not_found_label);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView:");

        View view = inflater.inflate(R.layout.fragment_public_unit, container, false);

        // headerのヒントボタン
        Button hintButton = (Button) view.findViewById(R.id.content_public_search_hint_button);
        hintButton.setOnClickListener(this);
        hintButton.setBackgroundColor(Color.parseColor("#" + mColorCode));
        // The touch listener gives the hint button its pressed shade; it returns false, so the
        // click still reaches onClick.
        hintButton.setOnTouchListener(new LikeTouchListener(this));
        // headerの検索ボックス
        EditText text = (EditText) view.findViewById(R.id.content_public_search_edit_text);
        text.addTextChangedListener(this);
        text.setOnEditorActionListener(this);
        text.clearFocus();
        // headerの全消去ボタン
        view.findViewById(R.id.content_public_search_clear_button).setOnClickListener(this);
        // headerのキャンセルボタン
        view.findViewById(R.id.content_public_search_cancel_button).setOnClickListener(this);

        PullToRefreshGridView lv = (PullToRefreshGridView) view
                .findViewById(R.id.content_public_list);
        GridView gridView = lv.getRefreshableView();
        // Column count comes from the adapter class, so grid and adapter agree.
        gridView.setNumColumns(PublicContentsGridAdapter.getNumColumns(getActivity()));
        lv.setOnItemClickListener(new ItemClickListener(this));
        lv.setOnRefreshListener(new RefreshListener(this));
        lv.setOnLastItemVisibleListener(new LastItemVisibleListener(this));
        mAdapter.setOnPublicContentsGridAdapterListener(this);
        lv.setAdapter(mAdapter);
        // Restores the hint from the last reply when the view is rebuilt; before any reply the
        // hint button group is hidden.
        setHint(mHintJson, view);

        // Replies whose view was gone returned early without clearing mNowLoading, so it is reset
        // here or no load could start on the new view.
        mNowLoading = false;
        // An empty, finished list: the indicator shows the reload button after an error, or no
        // read-more otherwise.
        if (isDataCountZero() && mAllLoaded) {
            if (mRefreshError) {
                mAdapter.setReadMore(true);
            } else {
                mAdapter.setReadMore(false);
            }
        } else {
            // 検索なしの表示
            mAdapter.setNoResult();
            // On first creation this starts the first page; the call in onStart then finds
            // mNowLoading set and returns.
            if (isDataCountZero() && !mAllLoaded) {
                requestPublicContents(mCurrentQuery);
            }
            // Empty or finished: no read-more.
            if (isDataCountZero() || mAllLoaded) {
                mAdapter.setReadMore(false);
            }
        }
        return view;
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onStart; both go through the application context's
        // LocalBroadcastManager.
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(
                mChangedLikeReceiver);
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(
                mCreatedCommentReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // True for every action, so IME action keys that come without a key event are consumed and
        // start no search; only the Enter release searches.
        boolean handled = true;
        // Enterの場合
        if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
            // Searches on key release. The key press is consumed too, as TextView passes the
            // release on only then.
            if ((event.getAction() == KeyEvent.ACTION_UP)) {
                // The keyboard is hidden before the refresh reads the box's text.
                hideKeyboard();
                requestRefreshPublicContents();
            }
        }
        return handled;
    }

    @Override
    public void onResume() {
        // Keeps the search keyboard closed each time the screen resumes.
        hideKeyboard();
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!this.isStart) {
            // With a null query this asks for the unfiltered first page.
            requestPublicContents(null);
            // Register LocalBroadcast
            LocalBroadcastManager.getInstance(getActivity().getApplicationContext())
                    .registerReceiver(mChangedLikeReceiver,
                            new IntentFilter("ARCNotificationChangedLike"));

            // Broadcasts with this action add to a notebook's comment count through
            // CreatedCommentReceiver; the like action above also carries this fragment's own like
            // replies back to its adapter.
            LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(
                    mCreatedCommentReceiver,
                    new IntentFilter("ARCNotificationCreatedComment"));
            // Set last, so the load and both registrations run once per instance.
            this.isStart = true;
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Like の結果laoded.
     */

    public void requestPostLikeCallback(String url, JSONObject json, AjaxStatus status) {
        // The reply can arrive after the fragment left its activity (the screen was rebuilt); the
        // rebuilt screen loads the counts again, so it is dropped here.
        if (getActivity() == null) {
            return;
        }
        // Only a 200 reply whose body has "like" or error_code 1 is handled. A refused or failed
        // like puts the cell back.
        if (status.getCode() == 200 && json != null
                && (json.has("like") || json.optInt("error_code") == 1)) {
            // error_code 1 shows the server's message and then falls through to the rollback
            // below, since only the other branch returns.
            if (json.optInt("error_code") == 1 && json.optString("message") != null) {
                // コンテンツの取得に失敗
                Toast.makeText(getActivity(), json.optString("message"), Toast.LENGTH_LONG).show();
            } else {
                // Like変更をBroadCastで通知する
                Intent intent = new Intent("ARCNotificationChangedLike");
                // The broadcast carries the server's id, count and flag, so ChangedLikeReceiver,
                // registered by this fragment, sets the cell to the server's values.
                intent.putExtra("content_id", json.optInt("contentId"));
                intent.putExtra("new_like_count", json.optInt("fLikeCount"));
                intent.putExtra("like", json.optBoolean("like"));
                // ChangedLikeReceiver does not read content_info.
                intent.putExtra("content_info", mClickedContent.toString());
                LocalBroadcastManager.getInstance(getActivity().getApplicationContext())
                        .sendBroadcast(intent);
                return;
            }
        }
        // The server kept the notebook as it was, so the cell gets back its state and count from
        // before the tap.
        mAdapter.changedLikeCount(mClickedContent.id, !mClickedContent.like, mClickedLikeCount);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * 公開ノート情報の取得.
     */
    public void requestPublicContentsCallback(String url, InputStream is, AjaxStatus status) {
        // A reply for a view that is gone is dropped; mNowLoading stays set until onCreateView
        // clears it.
        if (getView() == null) {
            return;
        }
        if (status.getCode() == 200 && is != null) {
                NotebookDetailsWithHint data = NotebookDetailsWithHintParser
                        .parseNotebookDetailsWithHint(is);
                // キャンセルボタンの表示/非表示メソッド
                // A reply that is no JSON object, or one without resources (an error reply), fails.
                if (data == null || data.getResources() == null) {
                    // Shows the cancel button, whose click clears the box and refreshes.
                    setCancelButton(true, getView());
                    setLoadError();
                    return;
                }
                // ヒントの表示/非表示設定
                if (isDataCountZero()) {
                    setHint(data.getHint(), getView());
                }
                // サーバーからの検索条件に変更が合った場合に保存する
                if (data.label != null && data.label.length() > 0) {
                    mSearchConditionFromServer = data.label;
                }
                List<NotebookDetail> result = data.getResources();
                // データのセット
                if (result.size() > 0) {
                    // Appends after the notebooks already shown.
                    mAdapter.addData(result);
                    mAdapter.notifyDataSetChanged();
                }
                mNowLoading = false;
                // A short page is the last one: the pull indicator closes and read-more is turned
                // off; a full page of 20 leaves paging open.
                if (result.size() < REQUEST_PER) {
                    mAllLoaded = true;
                    hideRefreshView();
                    mAdapter.setReadMore(false);
                }
                // Hides the loading indicator that requestPublicContents turned on.
                setOlderLoadingView(false);
                // Checked after adding, so it holds only when the reply had no notebooks and none
                // were shown before.
                if (isDataCountZero()) {
                    // 検索なしの表示
                    mAdapter.setNoResult();
                }
                // キャンセルボタンの表示
                if (mCurrentQuery == null || mCurrentQuery.length() <= 0) {
                    // Shows the cancel button when the last request sent no query.
                    setCancelButton(true, getView());
                }
        } else {
            // A non-200 code or no stream ends loading through setLoadError, so paging stops until
            // the reload button.
            setLoadError();
        }
    }

    /**
     * Pull to Refreshによる公開ノート情報の取得.
     */
    public void requestRefreshPublicContentsCallback(String url, InputStream is, AjaxStatus status) {

        // Same drop as the paging callback when the view is gone.
        if (getView() == null) {
            return;
        }
        // Follows requestPublicContentsCallback, except that the page goes in at position 0 and
        // the pull indicator always closes.
        if (status.getCode() == 200 && is != null) {

                NotebookDetailsWithHint data = NotebookDetailsWithHintParser
                        .parseNotebookDetailsWithHint(is);
                // キャンセルボタンの表示/非表示メソッド
                // A reply that is no JSON object, or one without resources (an error reply), fails.
                if (data == null || data.getResources() == null) {
                    setCancelButton(true, getView());
                    setLoadError();
                    return;
                }
                // ヒントの表示/非表示設定
                if (isDataCountZero()) {
                    setHint(data.getHint(), getView());
                }
                // サーバーからの検索条件に変更が合った場合に保存する
                if (data.label != null && data.label.length() > 0) {
                    mSearchConditionFromServer = data.label;
                }
                List<NotebookDetail> result = data.getResources();
                // データのセット
                if (result.size() > 0) {
                    // Inserted at position 0; the adapter was cleared when the refresh started.
                    mAdapter.addData(0, result);
                    mAdapter.notifyDataSetChanged();
                }
                mNowLoading = false;
                // Closes the pull indicator whether or not more pages remain.
                hideRefreshView();
                // A refresh returning fewer than 20 notebooks, e.g. 7, ends paging at once.
                if (result.size() < REQUEST_PER) {
                    mAllLoaded = true;
                    mAdapter.setReadMore(false);
                }
                setOlderLoadingView(false);
                if (isDataCountZero()) {
                    // 検索なしの表示
                    mAdapter.setNoResult();
                }
                // キャンセルボタンの表示
                if (mCurrentQuery == null || mCurrentQuery.length() <= 0) {
                    setCancelButton(true, getView());
                }
        } else {
            // The grid was cleared when the refresh started, so after an error it stays empty with
            // the reload button.
            setLoadError();
        }
    }

}
