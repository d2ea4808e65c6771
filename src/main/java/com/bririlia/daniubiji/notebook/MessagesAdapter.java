/*
 * Feeds a ListView with chat-style message rows, using one layout for messages with friendFlag set
 * and another layout for the rest. getViewTypeCount and getItemViewType tell the list which layout
 * each row uses, so a recycled convertView always has the matching layout and getView inflates
 * only when there is no row to recycle. Friend rows also show a sender name, an avatar and a page
 * label, whose index comes from the listener set with setOnChangedMessageControllerViewListener. A
 * row is enabled only when its message is tied to a page, and the last list element is exposed as
 * the latest message.
 */
package com.bririlia.daniubiji.notebook;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bririlia.daniubiji.R;
import com.bririlia.daniubiji.model.PageMessage;
import com.bririlia.daniubiji.notebook.listener.OnChangedMessageControllerViewListener;
import com.bririlia.daniubiji.util.ImageDownloadForList;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class MessagesAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private SimpleDateFormat mDateFormat;
    /**
     * Rows in display order, cast to PageMessage when read; getLatestMessage returns the last one.
     */
    private ArrayList mMessageArray = new ArrayList(); // リストの要素たち
    private OnChangedMessageControllerViewListener mCustomListener;   // カスタムイベントリスナ

    public MessagesAdapter(Context context) {
        mInflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // T and Z are quoted literals, so the UTC zone set below decides how times are read.
        mDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        mDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    // data modifiers

    public void addMessages(int position, List messages) {
        mMessageArray.addAll(position, messages);
    }

    // accoessors

    @Override
    public boolean isEnabled(int position) {
        // A row can be tapped only when its message maps to a page id; negative ids, null messages
        // and bad positions all disable it.
        return getPageId(position) != null;
    }

    public Integer getPageId(int position) {
        Integer pageId = null;

        if ((mMessageArray.size() != 0) && (0 <= position) && (position < mMessageArray.size())) {
            PageMessage message = (PageMessage) mMessageArray.get(position);
            // A negative pageId is treated like a missing one and gives null.
            pageId = (message == null || message.pageId < 0)? null: message.pageId;
        }

        return pageId;
    }

    public Integer getMessageId(int position) {
        Integer messageId = null;

        if ((0 <= position) && (position < mMessageArray.size())) {
            PageMessage message = (PageMessage) mMessageArray.get(position);
            messageId = (message != null)? message.id: null;
        }

        return messageId;
    }

    public PageMessage getLatestMessage() {
        return (mMessageArray.size() > 0)?
                (PageMessage)mMessageArray.get(mMessageArray.size() - 1):
                null;
    }

    // basic

    @Override
    public int getCount() {
        return mMessageArray.size();
    }

    @Override
    public Object getItem(int position) {
        return mMessageArray.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when addMessages inserts earlier in the
        // list.
        return (long) position;
    }

    @Override
    public int getViewTypeCount() {
        // Two layouts, so getItemViewType must return 0 or 1.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        PageMessage message = (PageMessage) mMessageArray.get(position);
        // 0 selects the friends cell and 1 the own cell; ListView recycles rows only within the
        // same type.
        return message.friendFlag ? 0 : 1;
    }

    // creates a view

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PageMessage data = (PageMessage) mMessageArray.get(position);
        View view = convertView;
        // A row is inflated only when there is none to recycle (the view type keeps a recycled
        // row's layout right); either way it is filled with this message.
        {
            if (data.friendFlag) {
                // 他の人のメッセージ
                if (convertView == null) view = mInflater.inflate(
                        R.layout.notebook_message_friends_cell, parent, false);
                TextView messageView = (TextView) view.findViewById(
                        R.id.notebook_message_message);
                messageView.setText(data.message);

                // pageIndex stays null when there is no listener or the listener finds no page for
                // this id.
                Integer pageIndex = null;
                if (mCustomListener != null) {
                    pageIndex = mCustomListener.getPageIndexAtPageId(
                        data.pageId);
                }
                TextView pageNumberView = (TextView) view.findViewById(
                    R.id.notebook_message_page_number);
                // Empty text clears a recycled label; otherwise the zero-based index is shown
                // one-based, so index 0 gives P1.
                if (pageIndex == null) {
                    pageNumberView.setText("");
                } else {
                    pageNumberView.setText(
                        "P" + String.valueOf(pageIndex + 1));
                }

            } else {
                // 自分のメッセージ
                if (convertView == null) view = mInflater.inflate(
                        R.layout.notebook_message_my_cell, parent, false);
            }

            TextView timeView = (TextView) view.findViewById(
                    R.id.notebook_message_time);

            // If createdAt fails to parse, the empty catch skips everything after it in this
            // block, so the time, name, avatar and, for own rows, the message keep their previous
            // values.
            try {
                timeView.setText(DateUtils.getRelativeTimeSpanString(
                        mDateFormat.parse(data.createdAt).getTime(),
                        (new Date()).getTime(), DateUtils.MINUTE_IN_MILLIS));

                if (data.friendFlag) {
                    TextView nameView = (TextView) view.findViewById(
                            R.id.notebook_message_name);
                    nameView.setText(data.userName);

                    ImageView thumbView = (ImageView) view.findViewById(
                            R.id.notebook_message_thumb);
                    // The tag holds the message id, not a user id.
                    thumbView.setTag(String.valueOf(data.id));
                    // The default avatar goes in first so a recycled row never shows the previous
                    // sender while the download runs; it stays when thumbUrl is null.
                    thumbView.setImageResource(R.drawable.ic_user_avatar_thumb_m_default);
                    if (data.thumbUrl != null) {
                        new ImageDownloadForList(thumbView).execute(data.thumbUrl);
                    }
                }

                // Sets the message for both row types; for friend rows this writes the same text
                // set above.
                TextView messageView = (TextView) view.findViewById(
                        R.id.notebook_message_message);
                messageView.setText(data.message);
            } catch (ParseException e) {
            } // try
        }

        return view;
    } // func

    // custom event listener

    public void setOnChangedMessageControllerViewListener(
            OnChangedMessageControllerViewListener custom) {
        mCustomListener = custom;
    }
}
