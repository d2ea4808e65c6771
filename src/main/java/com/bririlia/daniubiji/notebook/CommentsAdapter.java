/*
 * Feeds a ListView with comment rows, each showing an avatar, a name, an author badge, a relative
 * post time, a message and up to three attached image thumbnails. The rows are held in an untyped
 * list of Comment objects. getView reuses rows through a ViewHolder stored as the row's tag, and
 * adds the attached-images block to a row the first time that row shows a comment with images.
 * Taps on the avatar or the user area reach onClick, which reads the user id back from the tapped
 * view's tag and passes it to the listener set with setOnCommentsAdapterListener. addData and
 * setData change the list without calling notifyDataSetChanged.
 */
package com.bririlia.daniubiji.notebook;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bririlia.daniubiji.R;
import com.bririlia.daniubiji.camera.CacheDirectoryHelper;
import com.bririlia.daniubiji.model.Comment;
import com.bririlia.daniubiji.model.ImageFile;
import com.bririlia.daniubiji.util.ImageDownloadForList;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventListener;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class CommentsAdapter
        extends BaseAdapter
        implements View.OnClickListener {

    /**
     * Number of image slots in the images block; it sizes attachedImageViews, and setImagesArea
     * fills that list with this many views.
     */
    static final public int ATTACHED_IMAGE_MAX_COUNT = 3;

    private LayoutInflater mInflater;
    private SimpleDateFormat mDateFormat;
    private File mCommentImageDir;
    /**
     * Rows in display order; each element is cast to Comment when read, so any other type placed
     * here fails in getView or in the id lookups.
     */
    private ArrayList mDataArray = new ArrayList();    // リストの要素たち
    /**
     * Receives profile requests from onClick; while it is null, taps change nothing.
     */
    private OnCommentsAdapterListener mCustomListener;


    public CommentsAdapter(Context context) {
        Context appContext = context.getApplicationContext();
        mCommentImageDir = CacheDirectoryHelper.getCacheDir(appContext);

        mInflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The pattern quotes T and Z as literal text, so the trailing Z carries no zone;
        // Locale.ENGLISH makes parsing independent of the device locale.
        mDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
        // Because Z is literal, times would otherwise be read in the device zone; this line reads
        // every timestamp as UTC.
        mDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    // data modifiers

    public void addData(int position, List data) {
        // Inserts at position and shifts later rows; position must lie between 0 and the current
        // size, or ArrayList throws IndexOutOfBoundsException.
        mDataArray.addAll(position, data);
    }

    public void setData(int position, Comment data) {
        // Replaces an existing row in place; position must already be in the list.
        mDataArray.set(position, data);
    }

    // accessors

    @Override
    public boolean isEnabled(int position) {
        // No row is selectable as a list item; the only interactive parts are the avatar, the user
        // area and the views wired in getView and setImagesArea.
        return false;
    }

    public Integer getCommentId(int position) {
        Integer commentId = null;

        // Both an out-of-range position and a null element yield null instead of throwing.
        if (0 <= position && position < mDataArray.size()) {
            Comment comment = (Comment)mDataArray.get(position);
            commentId = (comment != null)? comment.id: null;
        }

        return commentId;
    }

    /**
     * Returns the index of the last comment whose id equals commentId, or null when none matches.
     */
    public Integer getPosition(int commentId) {
        Integer index = null;

        // There is no break, so each match overwrites index; for example, ids 5,7,5 searched for 5
        // give 2.
        for (int i = 0; i < mDataArray.size(); i++) {
            Comment comment = (Comment)mDataArray.get(i);
            index = (comment.id == commentId)? (Integer)i: index;
        }

        return index;
    }

    // basic

    @Override
    public int getCount() {
        return mDataArray.size();
    }

    @Override
    public Object getItem(int position) {
        return mDataArray.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids shift whenever addData inserts before a row.
        return (long)position;
    }

    // creates a view

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Comment comment = (Comment)mDataArray.get(position);

        // Only a fresh inflation builds a ViewHolder; recycled rows reuse the one in their tag,
        // including any images block added earlier.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.notebook_comment_cell, parent, false);
            convertView.setTag(new ViewHolder(convertView));
        }

        ViewHolder holder = (ViewHolder)convertView.getTag();

        // Listeners are set on every bind; one adapter instance serves all rows and tells them
        // apart by view id and tag.
        holder.thumbView.setOnClickListener(this);
        holder.userArea.setOnClickListener(this);

        // The user id travels as a String tag and is parsed back to an int in onClick.
        holder.thumbView.setTag(String.valueOf(comment.userId));
        // Clears the recycled row's earlier avatar before the async download or the default image
        // is applied.
        holder.thumbView.setImageBitmap(null);
        if (comment.thumbUrl != null && !comment.thumbUrl.equals("")) {
            new ImageDownloadForList(holder.thumbView).execute(comment.thumbUrl);
        } else {
            holder.thumbView.setImageResource(R.drawable.ic_user_avatar_thumb_m_default);
        }

        holder.userArea.setTag(String.valueOf(comment.userId));

        if (comment.authorFlag == true) {
            holder.authorBadgeView.setVisibility(View.VISIBLE);
        } else {
            holder.authorBadgeView.setVisibility(View.GONE);
        }

        holder.nameView.setText(comment.userName);

        // On a parse failure date stays null and timeView is not touched, so a recycled row keeps
        // its earlier time text.
        Date date = null;
        try {
            date = mDateFormat.parse(comment.createdAt);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Minute resolution, so a comment from 90 seconds ago shows as one minute ago.
        if (date != null) holder.timeView.setText(
                DateUtils.getRelativeTimeSpanString(date.getTime(),
                        (new Date()).getTime(), DateUtils.MINUTE_IN_MILLIS));

        holder.messageView.setText(comment.message);

        // The images block is added to a row once; a recycled row shows only this comment's images.
        List images = comment.getImages();
        if (images != null && images.size() > 0 && holder.attachedImageViews.isEmpty()) {
            holder.setImagesArea(mInflater, this);
        }
        // Rows that never showed images keep an empty attachedImageViews, so this loop does
        // nothing for them.
        for (int i = 0; i < holder.attachedImageViews.size(); i++) {
            ImageView imageView = holder.attachedImageViews.get(i);
            // Slot i is shown only when the comment has more than i images; for example, two
            // images show slots 0 and 1 and hide slot 2, and a null images list hides every slot.
            imageView.setVisibility(images != null && i < images.size() ? View.VISIBLE : View.GONE);
            // Hidden slots are given a null URI, so images.get is reached only for visible slots.
            ImageLoader.getInstance().displayImage(imageView.getVisibility() == View.VISIBLE ? ((ImageFile) images.get(i)).thumbUrl : null, imageView);
        }

        return convertView;
    }

    // action

    @Override
    public void onClick(View view) {
        // Dispatches by view id; the avatar and the user area both carry the user id tag set in
        // getView.
        switch(view.getId()) {
            case R.id.notebook_comment_thumb:
            case R.id.notebook_comment_user_area:
                if (mCustomListener != null) {
                    String userIdStr = (String)view.getTag();
                    int userId = Integer.valueOf(userIdStr);
                    mCustomListener.requireShowProfile(userId);
                }
                break;
        }
    }

    // custom listener

    public void setOnCommentsAdapterListener(OnCommentsAdapterListener custom) {
        mCustomListener = custom;
    }

    /**
     * Callbacks from the adapter to its host; onClick calls requireShowProfile with the id parsed
     * from the tapped view's tag.
     */
    public interface OnCommentsAdapterListener extends EventListener
    {
        void requireResendAttachedImages(Comment commentWillResent);
        void requireAttachedImagesViewer(ArrayList<String> imageFiles, int firstIndex);
        void requireShowProfile(int userId);
    } // interface

    // NoteBookのコメントエリア用
    static class ViewHolder {
        /**
         * Child views of one row, looked up once at inflation so that binding avoids repeated
         * findViewById calls.
         */
        public ImageView thumbView;
        public View userArea;
        public TextView nameView;
        public TextView authorBadgeView;
        public TextView timeView;
        public TextView messageView;
        public ViewGroup imagesContainer;
        /**
         * Stays empty until setImagesArea runs; getView uses this emptiness to decide whether the
         * images block still needs to be added.
         */
        public ArrayList<ImageView> attachedImageViews;
        /**
         * First looked up in the row itself; setImagesArea replaces it with the button inside the
         * images block.
         */
        public Button resendButton;

        ViewHolder(View view) {
            thumbView = (ImageView)view.findViewById(R.id.notebook_comment_thumb);
            userArea = view.findViewById(R.id.notebook_comment_user_area);
            nameView = (TextView)view.findViewById(R.id.notebook_comment_name);
            authorBadgeView = (TextView)view.findViewById(R.id.notebook_comment_author_badge);
            timeView = (TextView) view.findViewById(R.id.notebook_comment_time);
            messageView = (TextView) view.findViewById(R.id.notebook_comment_message);
            imagesContainer = (ViewGroup)view.findViewById(
                    R.id.notebook_comment_attached_images_container);
            attachedImageViews = new ArrayList<ImageView>(CommentsAdapter.ATTACHED_IMAGE_MAX_COUNT);
            resendButton = (Button) view.findViewById(R.id.notebook_comment_resend_attached_images_button);
        }

        public void setImagesArea(LayoutInflater inflater, View.OnClickListener listener) {
            // Inflated with imagesContainer as the parent for layout params but not attached
            // (false), then added once below with its own params.
            View container = inflater.inflate(
                    R.layout.notebook_comment_cell_images_area, imagesContainer, false);
            // Full width, with height wrapping the thumbnails.
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            imagesContainer.addView(container, lp);

            // The order of the three adds fixes the slot index used in getView: image_1 is slot 0.
            attachedImageViews.add((ImageView)container.findViewById(
                    R.id.notebook_comment_attached_image_1));
            attachedImageViews.add((ImageView)container.findViewById(
                    R.id.notebook_comment_attached_image_2));
            attachedImageViews.add((ImageView)container.findViewById(
                    R.id.notebook_comment_attached_image_3));
            resendButton = (Button)container.findViewById(R.id.notebook_comment_resend_attached_images_button);

            for (ImageView iv: attachedImageViews) {
                iv.setClickable(true);
                iv.setOnClickListener(listener);
            }

            resendButton.setOnClickListener(listener);
        }
    } // class ViewHolder
}
