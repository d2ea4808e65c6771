/*
 * A ListView that shows a user's content below the profile header, grouped into titled sections.
 * setData fills a ProfilePopupAdapter with RecordInfo rows built from the JSON. Each row's level
 * picks its section and view type, and a checked flag marks a row that opens the full list. A
 * ProfilePopupSectionizer maps levels to section titles, and SimpleSectionAdapter wraps the inner
 * adapter to insert the section headers. Item clicks, shifted by one to skip the header view, are
 * resolved through the section adapter and open a notebook, a search or a full list.
 */
package com.bririlia.daniubiji.maintab;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bririlia.daniubiji.AppUtils;
import com.bririlia.daniubiji.R;
import com.bririlia.daniubiji.api.RecordInfo;
import com.bririlia.daniubiji.notebook.NotebookViewerActivity;
import com.bririlia.daniubiji.util.ImageDownloadForList;
import com.mobsandgeeks.adapters.SimpleSectionAdapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileContentListView extends ListView {
	private static final String TAG = "ProfileContentListView";
	
	private ProfilePopupAdapter mInnerAdapter;
	private SimpleSectionAdapter mSectionAdapter;
	private ProfilePopupSectionizer mSectionizer;
	private int mSharedContentCount;
	/**
	 * Used to start activities from item clicks; it is null until setData is called.
	 */
	private Activity mParentActivity;
	private boolean mProfileType;
	private int mUserId;
	
	public ProfileContentListView(Context context) {
		super(context);
		initializeView(context);
	}

	public ProfileContentListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs);
		initializeView(context); 
	}

	public ProfileContentListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initializeView(context);	
	}
	
	/**
	 * Keeps the section titles keyed by row level; a level that has no title gets an empty section
	 * title.
	 */
	private static class ProfilePopupSectionizer implements com.mobsandgeeks.adapters.Sectionizer<RecordInfo>{
		/**
		 * These values are used both as RecordInfo.level and as adapter view types 0 to 2, and
		 * view type 3 is the "more" row.
		 */
		public final static int TYPE_SHARE_CONTENT = 0;
		public final static int TYPE_PUBLIC_CONTENT = 1;
		public final static int TYPE_TAG = 2;
		
		private SparseArray mTitles;
		
		private ProfilePopupSectionizer(){
			mTitles = new SparseArray();	
		}
		
		public void setTitle(int type, String title){
			mTitles.put(type, title);
		}

		@Override
		public String getSectionTitleForItem(RecordInfo info) {
			String title =  (String) mTitles.get(info.level);
			if(title == null){
				title = "";
			}
			return title;
		}
	}
	
	private static class ProfilePopupAdapter extends BaseAdapter {
		private ArrayList mDataArray;
		private LayoutInflater mInflater;
		
		public ProfilePopupAdapter(Context context){
			mDataArray = new ArrayList<RecordInfo>();
			mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		public void addData(RecordInfo info){
			mDataArray.add(info);
		}
		
		public void insertData(int index , RecordInfo info){
			mDataArray.add(0, info);
		}
		
		@Override
		public int getCount() {
			return mDataArray.size();
		}

		@Override
		public Object getItem(int index) {
			return mDataArray.get(index);
		}

		@Override
		public long getItemId(int index) {
			// Rows past the end get Long.MAX_VALUE; otherwise the id is the row's sortOrder, which
			// content rows use as the content id.
			long id = Long.MAX_VALUE;
			if(index < mDataArray.size()){
				RecordInfo info = (RecordInfo)mDataArray.get(index);
				id = info.sortOrder;
			}
			return id;
		}
		
		@Override
		public int getViewTypeCount() {
			// Levels 0 to 2 plus type 3 for checked rows. getItemViewType must stay within 0 to 3
			// for ListView recycling, so row levels must stay within 0 to 2.
			return 4;
		}
		
		@Override
		public int getItemViewType(int index){
			RecordInfo info = (RecordInfo)mDataArray.get(index);
			int type = info.level;
			if(info.checked){
				type = 3;
			}
			return type;
		}
		
		@Override
		public boolean isEnabled(int index) {
			// Checked rows are always enabled, and content rows are enabled only when sortOrder is
			// not negative, so placeholder rows cannot be clicked. Tag rows are left disabled in
			// both branches.
			boolean isEnabled = false;
			
			RecordInfo info = (RecordInfo)mDataArray.get(index);
			if(info.checked){
				isEnabled = true;
			}else{
				switch(info.level){
				case ProfilePopupSectionizer.TYPE_TAG:
					if(info.title == null){
						isEnabled = false;
					}
					break;
				case ProfilePopupSectionizer.TYPE_PUBLIC_CONTENT:
				case ProfilePopupSectionizer.TYPE_SHARE_CONTENT:
					if(0 <= info.sortOrder){
						isEnabled = true;
					}
					break;
				}
			}
			
			return isEnabled;
		}

		@Override
		public View getView(int index, View contentView, ViewGroup parent) {
			View view;
			
			int type = getItemViewType(index);
			RecordInfo info = (RecordInfo)mDataArray.get(index);
			
			switch(type){
			case ProfilePopupSectionizer.TYPE_SHARE_CONTENT:
			case ProfilePopupSectionizer.TYPE_PUBLIC_CONTENT:
				view = getContentTypeView(index, info, contentView, parent);
				break;
			case ProfilePopupSectionizer.TYPE_TAG:
				view = getTagTypeView(index, info, contentView, parent);
				break;
			case 3:
				view = getMoreLinkTypeView(index, info, contentView, parent);
				break;
			default:
				view = null;
			}
			
			return view;
		}
		
		private View getContentTypeView(int index, RecordInfo info, View contentView, ViewGroup parent){
			View view = contentView;
			
			if(view == null){
				view = mInflater.inflate(R.layout.content_select_cell, parent, false);
			}
			{
				TextView textView = (TextView)view.findViewById(R.id.content_select_cell_text);
				ImageView thumbImageView = (ImageView)view.findViewById(R.id.content_select_cell_thumb);

				// A negative sortOrder marks a placeholder row, which is drawn with empty text.
				if(info.sortOrder < 0){//No Data
					textView.setText("");
				}else{
					textView.setText(info.title);
				}

				thumbImageView.setTag(String.valueOf(info.sortOrder));
				// Clears any cover left over from a recycled row before the new cover is loaded or
				// set.
				thumbImageView.setImageBitmap(null);

				String coverType   = info.subject;
				// A "file" cover is downloaded from the URL in content. Any other cover type is
				// mapped to a bundled image, and a result of 0 leaves the thumbnail blank.
				if(coverType != null && coverType.equals("file")){
					String url = info.content;
					if(url != null){
						ImageDownloadForList imageDownloadForList = new ImageDownloadForList(thumbImageView);
						imageDownloadForList.execute(url);
					}
				}else if(coverType != null && !coverType.equals("file")){
					int typeImage = NotebookFormCoverSelectActivity.getResIdFromTypeKey(coverType, parent.getContext());
					if(typeImage != 0){
						thumbImageView.setImageResource(typeImage);
					}
				}
			}

			return view;
		}
		
		private View getTagTypeView(int index, RecordInfo info, View contentView, ViewGroup parent){
			View view = contentView;

			if(view == null){
				view = mInflater.inflate(R.layout.listview_default_item, parent, false);
			}
			{
				TextView textView = (TextView)view.findViewById(R.id.listview_default_item_text);
				textView.setText(info.title);

				TextView subTextView = (TextView)view.findViewById(R.id.listview_default_item_subtext);

				// A count of 0 or 1 leaves the subtext empty; a count of 3 shows "3".
				if(info.count <= 1){
					subTextView.setText("");
				}else{
					subTextView.setText(String.valueOf(info.count));
				}
			}

			return view;
		}
		
		private View getMoreLinkTypeView(int index, RecordInfo info, View contentView, ViewGroup parent){
			// The "more" row has no data to bind, so a recycled view is returned unchanged.
			View view = null;

			if(contentView == null){
				view = mInflater.inflate(R.layout.listview_default_more_link_item, parent, false);
			}else{
				view = contentView;
			}

			return view;
		}
	}
	
	/**
	 * The index comes from the section adapter, so it counts section header rows too, and a row
	 * that resolves to null is ignored. A checked row opens the full share list, the full public
	 * list sorted by "published_desc", or the tag action. A plain content row opens the notebook
	 * viewer on its pages tab using sortOrder as the content id, and a plain tag row starts a
	 * search for its title.
	 */
	final void clickedListItem(int index){
		RecordInfo info = (RecordInfo)mSectionAdapter.getItem(index);
		if(info != null){
			if(info.checked){
				switch(info.level){
					case ProfilePopupSectionizer.TYPE_SHARE_CONTENT:
						AppUtils.openShareContentList(mParentActivity, mUserId);
						break;
					case ProfilePopupSectionizer.TYPE_PUBLIC_CONTENT:
						AppUtils.openPublicContentList(mParentActivity, mUserId, "published_desc");
						break;
					case ProfilePopupSectionizer.TYPE_TAG:
						AppUtils.reservedAction(mParentActivity, mUserId);
						break;
				}
			}else{
				switch(info.level){
					case ProfilePopupSectionizer.TYPE_SHARE_CONTENT:
					case ProfilePopupSectionizer.TYPE_PUBLIC_CONTENT:
						Intent intent = new Intent(mParentActivity, NotebookViewerActivity.class);
						intent.putExtra("content_id", info.sortOrder);
						intent.putExtra("selectTab", "pages");
						mParentActivity.startActivity(intent);
						break;
					case ProfilePopupSectionizer.TYPE_TAG:
						Intent searchIntent = new Intent(mParentActivity, SearchPublicActivity.class);
						searchIntent.putExtra("first_query", info.title);
						mParentActivity.startActivity(searchIntent);
						break;
				}
			}
		}
	}
	
	private void initializeView(Context context){
		Log.d(TAG, "ProfileContentListView:");
		
		this.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView parent, View contentView, int position, long id) {
				// Position 0 is the profile header view
				if(position != 0){
					// The index passed on still includes the section header rows that
					// SimpleSectionAdapter inserts.
					clickedListItem(position-1);			
				}
			}});
	}
	
	private void setSharedContentsSectionTitle(){
	}
	
	public void addSharedContent(int contentId, String name, String coverType, String coverUrl){
	}
	

	
	/**
	 * Builds new adapters on every call, so calling it again rebuilds the list from scratch. Only
	 * the public-content section is filled here.
	 */
	public void setData(JSONObject json, boolean isProfile, Activity parent){
		mParentActivity = parent;
		mProfileType = isProfile;
		int headerId = -1;
		Context context = this.getContext();

		mInnerAdapter = new ProfilePopupAdapter(this.getContext());
		mSectionizer = new ProfilePopupSectionizer();
		try {
			if(isProfile){
				// The profile screen and other callers get different section header layouts; both
				// must contain simple_section_header_title.
				headerId = R.layout.simple_section_header;
			}else{
				headerId = R.layout.simple_section_header_for_gray_bg;
			}
			
			// The id is required: if it is missing, the exception is caught below before any
			// adapter is set, and the list stays empty.
			mUserId = json.getInt("id");

			//Public notebook
			if(json.has("public_contents")){
				JSONArray publicContents = null;
				// The section title shows this server count rather than the number of rows
				// received.
				int count = json.getInt("public_contents_count");
				publicContents = json.getJSONArray("public_contents");
				if(publicContents.length() > 0){
					for(int i=0; i < publicContents.length(); i++){
						// At most five notebooks are listed. With 8 items, i = 0 to 4 add rows,
						// then at i = 5 a checked "more" row is added and the loop stops; with
						// exactly 5 items, no "more" row is added.
						if(5 <= i){
							RecordInfo info = new RecordInfo(-1, null, null, null);
							info.level = ProfilePopupSectionizer.TYPE_PUBLIC_CONTENT;
							info.checked = true;
							mInnerAdapter.addData(info);
							break;
						}else{
							JSONObject jObj = (JSONObject)publicContents.get(i);

							// Parse contents data
							RecordInfo info = new RecordInfo(jObj.optInt("id"), jObj.optString("name"),
									jObj.optString("covertype"), jObj.optString("cover_url"));
							info.level = ProfilePopupSectionizer.TYPE_PUBLIC_CONTENT;
							mInnerAdapter.addData(info);
						}
					}
				}else{
					// An empty array still gets a single placeholder row, built with -1 and null
					// fields, so the section and its title are still shown.
					RecordInfo info = new RecordInfo(-1, null, null, null);
					info.level = ProfilePopupSectionizer.TYPE_PUBLIC_CONTENT;
					mInnerAdapter.addData(info);
				}
				mSectionizer.setTitle(ProfilePopupSectionizer.TYPE_PUBLIC_CONTENT, context.getString(R.string.profile_notebooks, String.valueOf(count)));									
			}
			
			// The section adapter is created only after all rows are added, using the chosen
			// header layout and its title view id.
			mSectionAdapter = new SimpleSectionAdapter<RecordInfo>(this.getContext(), mInnerAdapter, headerId, R.id.simple_section_header_title, mSectionizer);
			this.setAdapter(mSectionAdapter);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
