/*
 * Loads a notebook's tags from the server, draws them as chips, and sends add and delete requests
 * whose replies are drawn by the same callback, requestTagsCallback, which rebuilds the whole chip
 * list from each reply. init must come first, because it sets the content id every request uses
 * and the activity the delete dialog is shown over. Taps on chips go to the listener set by
 * setOnTagControllerViewListener.
 */
package com.bririlia.daniubiji.notebook.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.bririlia.daniubiji.ApiClient;
import com.bririlia.daniubiji.AppUtils;
import com.bririlia.daniubiji.R;
import com.bririlia.daniubiji.api.ApiUrls;
import com.bririlia.daniubiji.model.Tag;
import com.bririlia.daniubiji.model.TagsResponse;
import com.bririlia.daniubiji.model.TagsResponseParser;

import java.io.InputStream;
import java.util.HashMap;

/**
 * Tags tab of the notebook viewer: the notebook's tags as chips (a tap searches the tag, a long
 * press removes one the user may delete) and, with tag edit permission, an input that adds one.
 */
public class NotebookTagControllerView extends LinearLayout implements View.OnClickListener {
	private int mContentId;
	private Activity mParentActivity;
	private OnTagControllerViewListener mCustomListener;

	/**
	 * Bound to this view, so id() lookups search its inflated children.
	 */
	AQuery mAq;
	EditText mEditText;

	public NotebookTagControllerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.notebook_tab_tag_controller_view, this);
		mAq = new AQuery(this);
		mEditText = mAq.id(R.id.notebook_tag_edit_text).getEditText();
		// AQuery calls onClick by name when the add button is tapped.
		mAq.id(R.id.notebook_tag_add_button).clicked(this, "onClick");
	}

	/**
	 * Loads the notebook's tags.
	 */
	public void init(int contentId, Activity parentActivity) {
		mContentId = contentId;
		mParentActivity = parentActivity;

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("contentId", String.valueOf(mContentId));
		String url = ApiUrls.tagsUrl + ApiClient.getInstance(getContext()).buildQueryUrl(getContext(), params);
		// The reply is read as a raw InputStream; TagsResponseParser parses it in the callback.
		mAq.ajax(url, InputStream.class, this, "requestTagsCallback");
	}

	public void setTagEditPermission(boolean tagEditPermission) {
		mAq.id(R.id.notebook_tag_input_area).visibility(tagEditPermission ? VISIBLE : GONE);
	}

	public void setOnTagControllerViewListener(OnTagControllerViewListener listener) {
		mCustomListener = listener;
	}

	public void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
		mEditText.clearFocus();
	}

	@Override
	public void onClick(View v) {
		// The name is trimmed, so a blank or whitespace-only name sends nothing; the keyboard is
		// hidden either way.
		String name = mEditText.getText().toString().trim();
		if (name.length() > 0) {
			requestChangeTag(name, false);
		}
		hideKeyboard();
	}

	/**
	 * Adds the tag, or removes it when delete is true; the reply holds the tags after the change.
	 */
	private void requestChangeTag(String name, boolean delete) {
		HashMap<String, String> params = ApiClient.getInstance(getContext()).buildParams("POST");
		params.put("contentId", String.valueOf(mContentId));
		params.put("name", name);
		if (delete) {
			// A delete is a POST to the same URL as an add, carrying _method=delete.
			params.put("_method", "delete");
		}
		mAq.ajax(ApiUrls.addNormalTagUrl, params, InputStream.class, this, "requestTagsCallback");
	}

	public void requestTagsCallback(String url, InputStream is, AjaxStatus status) {
		// A failed request is ignored without a toast, and the chips and input keep their state.
		if (status.getCode() != 200 || is == null) {
			return;
		}
		TagsResponse response = TagsResponseParser.parse(is);
		// An error reply has no tags and leaves the chips and the input as they are.
		if (response.getTags() == null) {
			return;
		}
		// The input is cleared only after a reply with tags: after an add, but also after the
		// first load and after a delete.
		mEditText.setText("");

		ViewGroup container = (ViewGroup) findViewById(R.id.notebook_tag_container);
		// Chips are rebuilt from scratch on each reply, so the server's list replaces whatever was
		// shown.
		container.removeAllViews();
		for (Object item : response.getTags()) {
			// getTags yields untyped items, each cast to Tag. The variable is final so the
			// listeners below can capture it.
			final Tag tag = (Tag) item;
			View chip = LayoutInflater.from(getContext()).inflate(R.layout.notebook_tab_tag_item, container, false);
			((TextView) chip.findViewById(R.id.notebook_tab_tag_item_text)).setText(tag.name);
			chip.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Without a listener, a tap does nothing.
					if (mCustomListener != null) {
						mCustomListener.tagItemTapped(tag.name);
					}
				}
			});
			// Chips without canDelete get no long-click listener at all.
			if (tag.canDelete) {
				chip.setOnLongClickListener(new OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						// The dialog is shown over mParentActivity, which only init sets.
						AppUtils.showConfirmDialog(mParentActivity, R.string.confirm, getResources().getString(R.string.notebook_tag_delete, tag.name),
								R.string.delete, R.string.cancel, new Runnable() {
							@Override
							public void run() {
								requestChangeTag(tag.name, true);
							}
						}, null);
						// Returning true consumes the long press, so the chip's tap listener does
						// not also fire.
						return true;
					}
				});
			}
			container.addView(chip);
		}
	}

	public interface OnTagControllerViewListener {
		void tagItemTapped(String tagName);
	}
}
