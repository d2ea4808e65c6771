/*
 * Backs a list of notebooks (NotebookDetail items) and forwards taps on each row's buttons to one
 * registered listener. Callers fill and change the in-memory list through the add, replace, remove
 * and count-update methods, and look rows up by notebook id. getView builds each row from that
 * data, choosing camera or edit/delete buttons by editing mode, edit permission and authorship.
 * Buttons carry their row position as a string tag, which onClick parses back to find the item,
 * and toggleEditing flips the mode and marks rows for rebuilding.
 */
package com.bririlia.daniubiji.maintab;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bririlia.daniubiji.R;
import com.bririlia.daniubiji.model.NotebookDetail;
import com.bririlia.daniubiji.util.ImageDownloadForList;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PrivateContentsAdapter extends BaseAdapter implements View.OnClickListener{

    /**
     * Each callback receives the NotebookDetail of the row whose button was tapped; edit, delete
     * and friends are reachable only on rows the user authored.
     */
    public interface OnClickContentsAdapterListener extends EventListener {
        public void clickedCamera(NotebookDetail item);
        public void clickedEditContent(NotebookDetail item);
        public void clickedDeleteContent(NotebookDetail item);
        public void clickedContentFriends(NotebookDetail item);
    }
    
    private boolean mEditing;
    private OnClickContentsAdapterListener mCustomListener;
    /**
     * Raw list whose elements are all cast to NotebookDetail, so anything else added through
     * addData(int, List) fails with ClassCastException when read.
     */
    private ArrayList mDataArray = new ArrayList();
    private LayoutInflater mInflater;
    /**
     * Set by toggleEditing and cleared once getView has built a row.
     */
    private boolean refreshFlg;

    public PrivateContentsAdapter(Context context) {
        super();
        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mEditing = false;
        refreshFlg = false;
    }
    
    public void addData(int position, List list) {
        mDataArray.addAll(position, list);
    }

    public void addData(NotebookDetail data) {
        mDataArray.add(data);
    }

    public void addData(int position, NotebookDetail data) {
        mDataArray.add(position, data);
    }

    /**
     * Stores the new comment total in every row with this id and returns how many comments were
     * added, taken from the last match; e.g. a stored 3 and a new total of 5 store 5 and return 2.
     * Rows without count data are skipped, and with no match the result is 0.
     */
    public int addCommentsCount(int contentid, int commentscount) {
        int newcomment = 0;
        int count = mDataArray.size();
        for (int i = 0; i < count; i++) {
            NotebookDetail data = (NotebookDetail)mDataArray.get(i);
            if (data.id == contentid  && data.countData != null) {
                try {
                    newcomment = commentscount - data.countData.getInt("comment");
                    data.countData.put("comment", commentscount);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return newcomment;
    }

    /**
     * Index of the first row with this id, or -1 when none matches.
     */
    public int getPosition(int contentid) {
        int count = mDataArray.size();
        for (int i = 0; i < count; i++) {
            NotebookDetail data = (NotebookDetail)mDataArray.get(i);
            if (data.id == contentid) {
                return i;
            }
        }
        return -1;
    }
    
    public boolean checkExistContent(int contentid) {
        for (Iterator iterator = mDataArray.iterator(); iterator.hasNext();) {
            NotebookDetail data = (NotebookDetail)iterator.next();
            if (data.id == contentid) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stores the like count as a string in the first matching row's count data, sets its liked
     * state and returns that row's index for the caller to refresh; -1 when no row with count data
     * has this id.
     */
    public int changedLikeCount(int contentid, boolean liked, int like) {
        int count = mDataArray.size();
        for (int i = 0; i < count; i++) {
            NotebookDetail data = (NotebookDetail)mDataArray.get(i);
            if (data.id == contentid  && data.countData != null) {
                try {
                    data.countData.put("like", String.valueOf(like));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                data.setLike(liked);
                return i;
            }
        }
        return -1;
    }

    public void replaceData(int pos, NotebookDetail item) {
        mDataArray.set(pos, item);
    }

    public int getCount() {
        return mDataArray.size();
    }

    public Object getItem(int position) {
        // Out-of-range positions give null instead of throwing, which lets onClick skip a tag
        // whose position is no longer in the list.
        if (mDataArray.size() == 0 || position < 0 || position >= mDataArray.size()) return null;
        return mDataArray.get(position);
    }

    public long getItemId(int position) {
        // Long.MAX_VALUE marks a position with no item.
        if (mDataArray.size() == 0 || position < 0 || position >= mDataArray.size()) return Long.MAX_VALUE;
        return ((NotebookDetail)mDataArray.get(position)).id;
    }

    public View getView(int position, View cv, ViewGroup parent) {
        View view = null;
        NotebookDetail data = (NotebookDetail)mDataArray.get(position);
        // view starts as null, so every call inflates a fresh cell and cv is never reused; all the
        // bindings below run each time.
        if (view == null || refreshFlg) {
            view = mInflater.inflate(R.layout.content_private_cell, parent, false);
            // All four buttons share this adapter as listener; onClick tells them apart by view
            // id.
            view.findViewById(R.id.camera_button_from_list).setOnClickListener(this);
            view.findViewById(R.id.delete_content_button_from_list).setOnClickListener(this);
            view.findViewById(R.id.edit_content_button_from_list).setOnClickListener(this);
            view.findViewById(R.id.content_list_user_area).setOnClickListener(this);
            // 削除、編集ボタン制御
            View cameraButton = view.findViewById(R.id.camera_button_from_list);
            View deleteButton = view.findViewById(R.id.delete_content_button_from_list);
            View editButton = view.findViewById(R.id.edit_content_button_from_list);
            View friendMoreButton = view.findViewById(R.id.content_list_user_area);

            // Viewing mode shows only the camera button and editing mode only delete and edit;
            // each visible button is tagged with the row position as a string for onClick.
            if (!this.mEditing) {
                cameraButton.setVisibility(View.VISIBLE);
                cameraButton.setTag(String.valueOf(position));
                deleteButton.setVisibility(View.GONE);
                editButton.setVisibility(View.GONE);
            } else {
                cameraButton.setVisibility(View.GONE);
                deleteButton.setVisibility(View.VISIBLE);
                deleteButton.setTag(String.valueOf(position));
                editButton.setVisibility(View.VISIBLE);
                editButton.setTag(String.valueOf(position));
            }
            // These checks run after the mode and override it: without edit permission the camera
            // stays hidden, and rows the user did not author never show delete or edit.
            if (!Boolean.TRUE.equals(data.haveEditPermission)) {
                cameraButton.setVisibility(View.GONE);
            } 
            if (Boolean.TRUE.equals(data.authorFlag)) {
                friendMoreButton.setClickable(true);
                friendMoreButton.setTag(String.valueOf(position));
            } else {
                deleteButton.setVisibility(View.GONE);
                editButton.setVisibility(View.GONE);
                // Comes after setOnClickListener, which makes a view clickable, so this order
                // keeps a non-author row's user area from responding; that area also gets no
                // position tag.
                friendMoreButton.setClickable(false);
            }
            // サムネイル
            ImageView thumbView = (ImageView)view.findViewById(R.id.content_thumb);
            thumbView.setTag(String.valueOf(data.id));
            thumbView.setImageBitmap(null);
            // A "file" cover is downloaded from its url; any other type is treated as a built-in
            // cover key and loaded as a drawable, leaving the thumbnail blank when the resource id
            // is 0.
            String covertype = data.cover.optString("covertype");
            if(covertype != null && covertype.equals("file")) {
                String url = data.cover.optString("url");
                if (url != null) new ImageDownloadForList(thumbView).execute(url);
            } else if(covertype != null && !covertype.equals("file")) {
                int resid = NotebookFormCoverSelectActivity.getResIdFromTypeKey(covertype, parent.getContext());
                if (resid != 0) thumbView.setImageResource(resid);
            }

            // コンテンツ名
            TextView contentNameView = (TextView)view.findViewById(R.id.content_name);
            contentNameView.setText(data.name);

            // 作成者アイコン
            ImageView authorThumbView = (ImageView)view.findViewById(R.id.content_list_author_thumb);
            authorThumbView.setTag(String.valueOf(data.id));
            // The default avatar shows until a download, if any, replaces it.
            authorThumbView.setImageResource(R.drawable.ic_user_avatar_thumb_s_default);
            if (data.author.thumbUrl != null) {
                new ImageDownloadForList(authorThumbView).execute(data.author.thumbUrl);
            }
            data.getFriends();
            // 他ユーザー
            if (!Boolean.TRUE.equals(data.moreUser)) {
                view.findViewById(R.id.content_list_friend_more_user).setVisibility(View.GONE);
            } else {
                view.findViewById(R.id.content_list_friend_more_user).setVisibility(View.VISIBLE);
            }
            // プラスマーク
            if (!Boolean.TRUE.equals(data.authorFlag)) {
                view.findViewById(R.id.content_list_friend_add_image).setVisibility(View.GONE);
            } else {
                view.findViewById(R.id.content_list_friend_add_image).setVisibility(View.VISIBLE);
            }
            View publicInfoArea = view.findViewById(R.id.content_cell_public_area);
            // Counts appear only for public notebooks; when count data is missing the area is
            // still shown with the layout's default text.
            if (!data.publicFlag) {
                publicInfoArea.setVisibility(View.GONE);
            } else {
                JSONObject countData = data.countData;
                if(countData != null) {
                    ((TextView)publicInfoArea.findViewById(R.id.content_cell_pv_count)).setText(String.valueOf(countData.optInt("pv")));
                    ((TextView)publicInfoArea.findViewById(R.id.content_cell_like_count)).setText(String.valueOf(countData.optInt("like")));
                    ((TextView)publicInfoArea.findViewById(R.id.content_cell_comment_count)).setText(String.valueOf(countData.optInt("comment")));
                }
                publicInfoArea.setVisibility(View.VISIBLE);
            }
            
            refreshFlg = false;
        }
        return view;
    }

    /**
     * Removes every row with this id, through the iterator so the list can shrink while it is
     * scanned.
     */
    public void removeData(int contentid) {
        for (Iterator iterator = mDataArray.iterator(); iterator.hasNext();) {
            NotebookDetail data = (NotebookDetail)iterator.next();
            if (data.id == contentid) {
                iterator.remove();
            }
        }
    }

    public void clear() {
        mDataArray.clear();
    }

    public void setOnClickContentsAdapterListener(OnClickContentsAdapterListener listener) {
        mCustomListener = listener;
    }

    public void onClick(View v) {
        int id = v.getId();
        Object item = null;
        switch (id) {
        case R.id.camera_button_from_list:
            // Parses the row position that getView stored in the tag; when getItem returns null
            // for that position, or no listener is set, nothing is called.
            item = getItem(Integer.valueOf(v.getTag().toString()));
            if (item != null && mCustomListener != null) {
                mCustomListener.clickedCamera((NotebookDetail)item);
            }
            break;  
            // 以下は作成者だけ
        case R.id.edit_content_button_from_list:
            item = getItem(Integer.valueOf(v.getTag().toString()));
            if (item != null && mCustomListener != null) {
                mCustomListener.clickedEditContent((NotebookDetail)item);
            }
            break;
        case R.id.delete_content_button_from_list:
            item = getItem(Integer.valueOf(v.getTag().toString()));
            if (item != null && mCustomListener != null) {
                mCustomListener.clickedDeleteContent((NotebookDetail)item);
            }
            break;
        case R.id.content_list_user_area:
            item = getItem(Integer.valueOf(v.getTag().toString()));
            if (item != null && mCustomListener != null) {
                mCustomListener.clickedContentFriends((NotebookDetail)item);
            }
        }
    }

    /**
     * Only flips the mode and sets refreshFlg; rows show the new buttons when getView next runs.
     */
    public void toggleEditing() {
        if (mEditing) {
            mEditing = false;
        } else {
            mEditing = true;
        }
        refreshFlg = true;
    }

    public boolean getEditing() {
        return mEditing;
    }
}
