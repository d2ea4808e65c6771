/*
 * Shows the comment thread for one content item, loads older pages as the list nears its top, and
 * lets the user write a comment with up to three attached images and send it. Showing the view
 * with an empty list calls requestComments, and AQuery hands the reply to requestCommentsCallback,
 * which puts the page before the comments already shown. After each page arrives, the scroll
 * listener is installed 500 ms later, so later pages load through onScroll. The send button goes
 * through requestCreateComment to requestCreateCommentCallback, which appends the reply, resets
 * the draft and notifies the host. The flags mNowLoading and mAllLoaded and the list
 * mAttachedImageNameKeys are shared across these paths, and init must set the content id before
 * the view is shown.
 */
package com.bririlia.daniubiji.notebook.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.bririlia.daniubiji.ApiClient;
import com.bririlia.daniubiji.AppUtils;
import com.bririlia.daniubiji.R;
import com.bririlia.daniubiji.api.ApiUrls;
import com.bririlia.daniubiji.camera.CacheDirectoryHelper;
import com.bririlia.daniubiji.model.Comment;
import com.bririlia.daniubiji.model.CommentList;
import com.bririlia.daniubiji.model.CommentListParser;
import com.bririlia.daniubiji.notebook.CommentsAdapter;
import com.bririlia.daniubiji.ui.ListProgressCell;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.HashMap;
import java.util.List;

import net.vvakame.util.jsonpullparser.JsonFormatException;

/**
 * The view is its own listener for button clicks, list scrolling, adapter events and the progress
 * cell's retry button, so all of these arrive as methods below and share the fields declared next.
 */
public class NotebookCommentControllerView extends LinearLayout implements View.OnClickListener, AbsListView.OnScrollListener, CommentsAdapter.OnCommentsAdapterListener, ListProgressCell.OnListProgressCellListener {
    /**
     * Upper bound on attachments: onClick compares it with the size of mAttachedImageNameKeys, so
     * with one image attached the album is asked for 2 more.
     */
    private static final int ATTACHED_IMAGE_COUNT = 3;
    /**
     * Each name key yields "<key>.jpg" for the full image and "thumb-<key>.jpg" for its thumbnail
     * in the attachment directory; only the full image is read back when posting.
     */
    private static final String ATTACHED_IMAGE_FORMAT = "%s.jpg";
    private static final String ATTACHED_IMAGE_THUMB_FORMAT = "thumb-%s.jpg";
    private static final int EDIT_TEXT_MAX_LINE_COUNT = 3;
    private static final int REQUEST_PER = 20;
    private static final String TAG = "NotebookCommentControllerView";
    /**
     * Tag of the progress view that setEditorEnabled(false) adds; findViewWithTag compares tags
     * with equals, so the boxed 1000 finds it again on enabling.
     */
    private static final Integer VIEW_SENDING_INDICATOR = 1000;
    /**
     * Set when a page comes back shorter than REQUEST_PER; requestComments does nothing while it
     * is set, until tappedReadMoreButton clears it.
     */
    private boolean mAllLoaded;
    AQuery mAq;
    /**
     * Name keys of the draft's images in the order they were attached; the size doubles as the
     * attachment count and as the prefix of the next key.
     */
    private ArrayList mAttachedImageNameKeys;
    private int mContentId;
    private OnChangedCommentControllerViewListener mCustomListener;
    private View mDescriptionView;
    EditText mEditText;
    private boolean mNowLoading;
    ListView mListView = null;
    private ListProgressCell mListProgressCellOlder = null;
    CommentsAdapter mAdapter = null;
    /**
     * Last height given to the text area wrapper; 0 until the first layout pass sets one, so the
     * first measured height is always applied.
     */
    int mCurrentTextAreaHeight = 0;

    /**
     * Inflates the layout into this view, puts a progress cell for older pages as a non-selectable
     * list header above the comments adapter, and routes the three buttons to onClick. No scroll
     * listener is set here; requestCommentsCallback installs it after a page has loaded.
     */
    public NotebookCommentControllerView(final Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.notebook_tab_comment_controller_view, this);
        Log.d(TAG, "NotebookCommentControllerView:");
        this.mAq = new AQuery(this);
        this.mAttachedImageNameKeys = new ArrayList();
        this.mEditText = this.mAq.id(R.id.notebook_comment_edit_text).getEditText();
        this.mEditText.clearFocus();
        // Grow the text area with the number of lines, up to the maximum line count
        this.mEditText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // A height of 0 means the edit text has not been measured yet; past the maximum
                // line count the area keeps the last height it was given.
                if (NotebookCommentControllerView.this.mEditText.getHeight() != 0 && NotebookCommentControllerView.this.mEditText.getLineCount() <= EDIT_TEXT_MAX_LINE_COUNT) {
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) NotebookCommentControllerView.this.mEditText.getLayoutParams();
                    // Margins, padding and one line height per line; e.g. margins 4 and 4, padding
                    // 8 and 8 and two 40-pixel lines give 8 + 80 + 16 = 104.
                    int textHeight = lp.topMargin + (NotebookCommentControllerView.this.mEditText.getLineHeight() * NotebookCommentControllerView.this.mEditText.getLineCount()) + lp.bottomMargin + NotebookCommentControllerView.this.mEditText.getPaddingTop() + NotebookCommentControllerView.this.mEditText.getPaddingBottom();
                    // Only a changed height is set: setting it lays the view out again.
                    if (textHeight != NotebookCommentControllerView.this.mCurrentTextAreaHeight) {
                        NotebookCommentControllerView.this.mCurrentTextAreaHeight = textHeight;
                        View textArea = NotebookCommentControllerView.this.mAq.id(R.id.notebook_comment_edit_text_wp).getView();
                        LinearLayout.LayoutParams alp = (LinearLayout.LayoutParams) textArea.getLayoutParams();
                        alp.height = textHeight;
                        textArea.setLayoutParams(alp);
                    }
                }
            }
        });
        this.mListView = (ListView) findViewById(R.id.notebook_comment_list);
        this.mListProgressCellOlder = new ListProgressCell(getContext());
        this.mListProgressCellOlder.setOnListProgressCellListener(this);
        this.mListView.addHeaderView(this.mListProgressCellOlder, null, false);
        this.mAdapter = new CommentsAdapter(getContext());
        this.mAdapter.setOnCommentsAdapterListener(this);
        this.mListView.setAdapter(this.mAdapter);
        // AQuery looks up the method named "onClick" on this object at click time, so renaming
        // onClick breaks all three buttons.
        this.mAq.id(R.id.notebook_comment_camera_button).clicked(this, "onClick");
        this.mAq.id(R.id.notebook_comment_album_button).clicked(this, "onClick");
        this.mAq.id(R.id.notebook_comment_send_button).clicked(this, "onClick");
    }

    private void deleteAttachedImage(View view) {
    }

    private void scrollToBottom() {
        // Posted to the list's queue so the selection runs after the list has taken in the
        // adapter's changed count.
        this.mListView.post(new Runnable() {
            @Override
            public void run() {
                NotebookCommentControllerView.this.mListView.setSelection(NotebookCommentControllerView.this.mAdapter.getCount() - 1);
            }
        });
    }

    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(this.mEditText.getWindowToken(), 0);
        this.mEditText.clearFocus();
        // With focus moved off the edit text, onScrollStateChanged no longer sees it focused, so
        // later drags do not call this again.
        findViewById(R.id.notebook_comment_send_button).requestFocus();
    }

    private void showToast(int resourceId) {
        Toast.makeText(getContext().getApplicationContext(), getResources().getString(resourceId), 10).show();
    }

    /**
     * Sets the content whose comments are loaded and posted; it must come before the view is made
     * visible, since setVisibility may request the first page with this id.
     */
    public void init(int contentId) {
        this.mContentId = contentId;
    }

    public void resentFeedback(String contentId) {
    }

    public void addNewAttachedFile(long contentId, int networkStatus) {
    }

    // Saves the image and its thumbnail to the attachment directory and shows the thumbnail
    public void addAttachedFile(Bitmap bitmap) {
        File directory = CacheDirectoryHelper.getAttachmentDirectory(getContext().getApplicationContext());
        if (directory == null) {
            showToast(R.string.camera_error_sd_card);
        } else {
            ViewGroup attachedArea = (ViewGroup) findViewById(R.id.notebook_comment_attached_image_area);
            // The thumbnail is sized to the strip height less 16, which the 8-pixel padding on
            // each side below takes up; a 100-pixel strip gives an 84-pixel thumbnail.
            Bitmap thumbnail = CacheDirectoryHelper.createThumbnail(bitmap, attachedArea.getHeight() - 16);
            try {
                // The key joins the current count with the time in milliseconds, e.g. count 1 and
                // time 123456 give "1123456", so images saved in the same millisecond still differ
                // by prefix.
                String nameKey = String.valueOf(this.mAttachedImageNameKeys.size()) + String.valueOf(System.currentTimeMillis());
                FileOutputStream imageStream = new FileOutputStream(new File(directory, String.format(ATTACHED_IMAGE_FORMAT, nameKey)));
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, imageStream);
                imageStream.close();
                // The caller's bitmap is recycled once written and must not be used after this
                // call; the thumbnail stays alive for the ImageView.
                bitmap.recycle();
                FileOutputStream thumbStream = new FileOutputStream(new File(directory, String.format(ATTACHED_IMAGE_THUMB_FORMAT, nameKey)));
                thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, thumbStream);
                thumbStream.close();
                ImageView imageView = new ImageView(getContext());
                imageView.setImageBitmap(thumbnail);
                imageView.setPadding(8, 8, 8, 8);
                imageView.setTag(nameKey);
                imageView.setOnClickListener(this);
                attachedArea.addView(imageView);
                // The key is recorded only after both files are written; on an I/O error the stack
                // trace is printed and the attachment count does not grow.
                this.mAttachedImageNameKeys.add(nameKey);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Called from the delayed runnable in requestCommentsCallback, so onScroll starts loading
     * pages only after the first page has been placed.
     */
    final void setOnScrollListenerToThis() {
        this.mListView.setOnScrollListener(this);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Dragging the list closes the keyboard.
        if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
            if (this.mEditText.hasFocus()) {
                hideKeyboard();
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // firstVisibleItem below 3 means the header or the first comments are on screen;
        // requestComments drops the call while a request is in flight, so repeated scroll events
        // send one request.
        if (this.mAdapter != null && !this.mAllLoaded && firstVisibleItem < 3) {
            requestComments();
        }
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // The first page is fetched the first time the view is shown with an empty list.
        if (visibility == VISIBLE) {
            if (this.mAdapter != null && this.mAdapter.getCount() == 0) {
                requestComments();
            }
        }
    }

    /**
     * Pages backwards: oldest_id is the id of the first comment in the adapter, or "0" for the
     * first page; if that id is null the parameter is left out.
     */
    private void requestComments() {
        String query;
        if (!this.mNowLoading && !this.mAllLoaded) {
            ApiClient api = ApiClient.getInstance(getContext().getApplicationContext());
            HashMap<String, String> param = new HashMap<>();
            // REQUEST_PER is also the short-page check in requestCommentsCallback.
            param.put("per", String.valueOf(REQUEST_PER));
            if (this.mAdapter.getCount() > 0) {
                Integer oldestId = this.mAdapter.getCommentId(0);
                if (oldestId != null) {
                    param.put("oldest_id", String.valueOf(oldestId));
                }
                param.put("contentId", String.valueOf(this.mContentId));
                query = ApiUrls.noteCommentUrl + ApiClient.getInstance(getContext()).buildQueryUrl(getContext(), param);
            } else {
                param.put("oldest_id", "0");
                param.put("contentId", String.valueOf(this.mContentId));
                query = ApiUrls.noteCommentUrl + ApiClient.getInstance(getContext()).buildQueryUrl(getContext(), param);
            }
            // Set before the request so scroll events during it cannot start another. Only a
            // parsed success clears it; after a failed request it stays set until the retry
            // button's tappedReadMoreButton resets it.
            this.mNowLoading = true;
            this.mListProgressCellOlder.loading();
            // AQuery calls requestCommentsCallback by name and passes the response body as a
            // stream.
            this.mAq.ajax(query, InputStream.class, this, "requestCommentsCallback");
        }
    }

    /**
     * Posts the text, one file part per attached image keyed by its name key, and newest_id taken
     * from the last comment in the adapter; the reply's comments are appended by
     * requestCreateCommentCallback.
     */
    private void requestCreateComment(String message) {
        ApiClient api = ApiClient.getInstance(getContext().getApplicationContext());
        // The content id goes in the query string here, not in the POST parameters.
        String queryUrl = ApiUrls.saveNoteCommentUrl + ApiClient.getInstance(getContext()).getCommonQueryUrl(getContext()) + "&contentId=" + String.valueOf(this.mContentId);
        HashMap<String, Object> param = api.buildParams("POST");
        param.put("message", message);
        // Each attached image goes as a file part.
        File directory = CacheDirectoryHelper.getAttachmentDirectory(getContext().getApplicationContext());
        for (Object nameKey : this.mAttachedImageNameKeys) {
            param.put(String.valueOf(nameKey), new File(directory, String.format(ATTACHED_IMAGE_FORMAT, nameKey)));
        }
        if (this.mAdapter.getCount() > 0) {
            Integer newestId = this.mAdapter.getCommentId(this.mAdapter.getCount() - 1);
            if (newestId != null) {
                param.put("newest_id", String.valueOf(newestId));
            }
        }
        // The editor stays disabled until the response. A non-200 status or a reply with no comment
        // list enables it again with the text kept and shows an error.
        setEditorEnabled(false);
        // AQuery hands a multipart reply over as bytes only, not as a stream.
        this.mAq.ajax(queryUrl, param, byte[].class, this, "requestCreateCommentCallback");
    }

    /**
     * Puts the page before the comments already shown. On the first page it scrolls to the bottom;
     * on later pages it moves the selection down by the page size so the comments in view stay in
     * place, e.g. first visible 1 and 20 new comments give setSelection(21).
     */
    public void requestCommentsCallback(String url, InputStream json, AjaxStatus status) {
        if (status.getCode() == 200 && json != null) {
            try {
                CommentList commentList = CommentListParser.parseCommentList(json);
                List<Comment> comments = commentList.getComments();
                int position = this.mListView.getFirstVisiblePosition();
                if (this.mAdapter.getCount() == 0) {
                    scrollToBottom();
                } else {
                    this.mListView.setSelection(position + comments.size());
                }
                // Setting the scroll listener only after 500 ms means scroll events from the
                // selection changes above happen before onScroll is listening for them.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        NotebookCommentControllerView.this.setOnScrollListenerToThis();
                    }
                }, 500L);
                this.mAdapter.addData(0, comments);
                this.mAdapter.notifyDataSetChanged();
                this.mListProgressCellOlder.hide();
                this.mNowLoading = false;
                // A short page, e.g. 7 of 20, marks the thread fully loaded; if the total is an
                // exact multiple of 20, one more request returns an empty page and ends it.
                if (comments.size() < REQUEST_PER) {
                    this.mAllLoaded = true;
                } else {
                    this.mAllLoaded = false;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                this.mListProgressCellOlder.hide();
                // The progress cell offers a retry, with comments shown or not.
                this.mListProgressCellOlder.readMore(true);
            }
        } else {
            this.mListProgressCellOlder.hide();
            this.mListProgressCellOlder.readMore(true);
        }
    }

    /**
     * On success it appends the returned comments, resets the draft (text, name keys and
     * thumbnails), enables the editor again, broadcasts the new comments locally and reports their
     * count to the listener.
     */
    public void requestCreateCommentCallback(String url, byte[] json, AjaxStatus status) {
        if (status.getCode() == 200 && json != null) {
                CommentList commentList = CommentListParser.parseCommentList(new ByteArrayInputStream(json));
                List<Comment> comments = commentList.getComments();
                if (comments == null) {
                    // An error reply holds no comment list: it fails as a non-200 status does.
                    setEditorEnabled(true);
                    AppUtils.showErrorToast(status.getCode(), null, getContext().getApplicationContext());
                    return;
                }
                this.mAdapter.addData(this.mAdapter.getCount(), comments);
                // After appending, the count is 0 only if the adapter and the reply were both
                // empty, so the description footer shows just for a thread still without comments.
                setDescriptionView(this.mAdapter.getCount() == 0);
                this.mAdapter.notifyDataSetChanged();
                scrollToBottom();
                this.mEditText.setText("");
                // Only the keys and thumbnail views are dropped here; no image file is deleted by
                // this method.
                this.mAttachedImageNameKeys.clear();
                ((ViewGroup) findViewById(R.id.notebook_comment_attached_image_area)).removeAllViews();
                setEditorEnabled(true);
                // Receivers registered with LocalBroadcastManager for this action get the content
                // id, the number of new comments and, if there is at least one, the last of them.
                Intent intent = new Intent("ARCNotificationCreatedComment");
                intent.putExtra("content_id", this.mContentId);
                intent.putExtra("new_comments_count", comments.size());
                if (comments.size() > 0) {
                    intent.putExtra("latest_comment", comments.get(comments.size() - 1));
                }
                LocalBroadcastManager.getInstance(getContext().getApplicationContext()).sendBroadcast(intent);
                if (this.mCustomListener != null) {
                    this.mCustomListener.requestAddCommentCount(comments.size());
                }
        } else {
            setEditorEnabled(true);
            AppUtils.showErrorToast(status.getCode(), null, getContext().getApplicationContext());
        }
    }

    /**
     * With enabled true and no footer yet, inflates the description and adds it as a
     * non-selectable footer; in every other case it removes the current footer and forgets it, so
     * two calls with true add one footer.
     */
    private void setDescriptionView(Boolean enabled) {
        if (enabled && this.mDescriptionView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.mDescriptionView = inflater.inflate(R.layout.notebook_tab_comment_description, this.mListView, false);
            this.mListView.addFooterView(this.mDescriptionView, null, false);
            return;
        }
        this.mListView.removeFooterView(this.mDescriptionView);
        this.mDescriptionView = null;
    }

    /**
     * Disabling lays a tagged progress view over the send area at its current height and hides the
     * send button; enabling removes that view if present and shows the button. The edit text stays
     * editable in both states.
     */
    private void setEditorEnabled(boolean enabled) {
        ViewGroup viewGroup = (ViewGroup) this.mAq.id(R.id.notebook_comment_send_area).getView();
        if (enabled) {
            View targetView = findViewWithTag(VIEW_SENDING_INDICATOR);
            if (targetView != null) {
                viewGroup.removeView(targetView);
            }
            this.mAq.id(R.id.notebook_comment_send_button).visible();
            return;
        }
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View indicatorView = inflater.inflate(R.layout.progress_bar_send_area, viewGroup, false);
        indicatorView.setTag(VIEW_SENDING_INDICATOR);
        viewGroup.addView(indicatorView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, viewGroup.getHeight()));
        // Invisible rather than gone keeps the button's space, so the send area keeps its size
        // while the indicator covers it.
        this.mAq.id(R.id.notebook_comment_send_button).invisible();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.notebook_comment_camera_button:
                // The camera request carries no count, while the album request below passes the
                // free slots; with no listener set, neither button does anything past the limit
                // check.
                if (ATTACHED_IMAGE_COUNT - this.mAttachedImageNameKeys.size() <= 0) {
                    showToast(R.string.notebook_comment_message_attached_image_limit);
                    return;
                }
                if (this.mCustomListener != null) {
                    this.mCustomListener.requestShowCameraForComment();
                    return;
                }
                return;
            case R.id.notebook_comment_album_button:
                int remain = ATTACHED_IMAGE_COUNT - this.mAttachedImageNameKeys.size();
                if (remain <= 0) {
                    showToast(R.string.notebook_comment_message_attached_image_limit);
                    return;
                }
                if (this.mCustomListener != null) {
                    this.mCustomListener.requestShowAlbumForComment(remain);
                    return;
                }
                return;
            case R.id.notebook_comment_send_button:
                String text = this.mEditText.getText().toString();
                // Images without text only raise a toast: a comment is sent only when there is
                // text, and the keyboard is hidden in every case.
                if ((text == null || text.length() == 0) && this.mAttachedImageNameKeys.size() > 0) {
                    showToast(R.string.notebook_comment_message_no_comment_text);
                }
                if (text != null && text.length() > 0) {
                    requestCreateComment(text);
                }
                hideKeyboard();
                return;
            default:
                return;
        }
    }

    @Override
    public void tappedReadMoreButton() {
        this.mAllLoaded = false;
        this.mNowLoading = false;
        requestComments();
    }

    @Override
    public void requireAttachedImagesViewer(ArrayList urls, int index) {
        if (this.mCustomListener != null) {
            this.mCustomListener.requireAttachedImagesViewerFromComment(urls, index);
        }
    }

    @Override
    public void requireShowProfile(int userId) {
        if (this.mCustomListener != null) {
            this.mCustomListener.requestShowProfileFromComment(userId);
        }
    }

    @Override
    public void requireResendAttachedImages(Comment comment) {
    }

    /**
     * Without a listener, camera, album, profile and image-viewer requests are ignored and no
     * comment count is reported.
     */
    public void setOnChangedCommentControllerViewListener(OnChangedCommentControllerViewListener listener) {
        this.mCustomListener = listener;
    }

    /**
     * Decodes the file at full size; a missing file or a failed decode leaves the draft unchanged,
     * and a decoded bitmap is recycled by addAttachedFile.
     */
    public void addNewAttachedFile(String filePath) {
        Bitmap bitmap = null;
        File f = new File(filePath);
        if (f != null && f.exists()) {
            bitmap = BitmapFactory.decodeFile(f.getPath());
        }
        if (bitmap != null) {
            addAttachedFile(bitmap);
        }
    }

    /**
     * Callbacks through which the view asks its host to open the camera, the album, a profile or
     * the image viewer, and reports how many comments were added.
     */
    public interface OnChangedCommentControllerViewListener extends EventListener {
        void requestAddCommentCount(int count);

        void requestSendImageForComment(int contentId, String imageName, String thumbnailName);

        void requestShowAlbumForComment(int remain);

        void requestShowCameraForComment();

        void requestShowProfileFromComment(int userId);

        void requireAttachedImagesViewerFromComment(ArrayList<String> urls, int index);
    }
}
