/*
 * Feeds a ListView timeline built from ActivityEntry objects. getItemViewType returns each entry's
 * displayType, and getView dispatches on it to a per-type binder. Each binder reuses convertView
 * or gets a fresh cell from createTimelineCellView, with its view holder stored in the tag.
 * Binders fill the holders from the entry's createdAt, titleText, mainImage and subData JSON, and
 * keep ids, urls and keys in view tags that onClick reads back by view id. updateLatestData and
 * updateFollowCell edit entries in place and never redraw the list, so the caller has to refresh
 * it.
 */
package com.bririlia.daniubiji.maintab;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bririlia.daniubiji.AppUtils;
import com.bririlia.daniubiji.R;
import com.bririlia.daniubiji.model.ActivityEntry;
import com.bririlia.daniubiji.model.FollowUser;
import com.bririlia.daniubiji.util.ImageDownloadForList;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Adapter for the timeline list. Each element of mDataArray must be an ActivityEntry, whose
 * displayType picks the cell layout. The adapter is also the click listener for buttons inside
 * cells and forwards those clicks to mCustomListener.
 */
public class TimelinesAdapter extends BaseAdapter implements View.OnClickListener {
	// 表示タイプ
	private static final int DISPLAY_TYPE_MESSAGE = 1;
	private static final int DISPLAY_TYPE_CONTENT = 2;
	private static final int DISPLAY_TYPE_HINT = 3;
	private static final int DISPLAY_TYPE_SUMMARY_COMMENTS = 4;
	private static final int DISPLAY_TYPE_RECOMMENDED_CONTENTS = 5;
	private static final int DISPLAY_TYPE_SUMMARY_RELATIONSHIPS = 6;
	private static final int DISPLAY_TYPE_IMAGE = 7;
	/**
	 * getItemViewType returns displayType directly, and ListView needs view types in
	 * 0..getViewTypeCount()-1, so 8 leaves room for the largest type, 7.
	 */
	private static final int TYPE_COUNT = 8;

	// データ保持配列
	private ArrayList mDataArray = new ArrayList();
	
	// レイアウトインフレータ
	private LayoutInflater mInflater;
	
	// 日付フォーマッタ
	private SimpleDateFormat mDateFormat;
	
	// ボタンイベントリスナ
	private OnTimelinesAdapterListener mCustomListener;
	
	// 一覧のビューの幅
	private int mListWidth;
	
	// Context
	private Context mContext;

	/**
	 * listWidth is the list's width in pixels. The image binders use it as the cell width after
	 * subtracting the cell's own padding.
	 */
	public TimelinesAdapter(Context context, int listWidth){
		mListWidth = listWidth;
		mContext = context;
		// インフレータを設定
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Dateフォーマッタを設定
		mDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
		// The pattern treats the trailing Z as a literal, so timestamps are read as UTC only
		// because of this zone setting; without it they would be parsed in the device's zone.
		mDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}
	
	// データをまとめて追加する
	public void addData(int index, List data){
		// Inserts without notifying the list. index must lie in 0..getCount(), or addAll throws
		// IndexOutOfBoundsException; for example, 0 prepends newer entries and getCount() appends
		// older ones.
		mDataArray.addAll(index, data);
	}
	
	////// 以下、ListViewで必要なメソッド群 ////////
	// 要素数
	@Override
	public int getCount() {
		return mDataArray.size();
	}

	// 指定データ
	@Override
	public Object getItem(int position) {
		// An out-of-range position yields null instead of throwing.
		if(mDataArray.size() == 0 || position < 0 || position >= mDataArray.size()){
			return null;
		}
		return mDataArray.get(position);
	}

	// 指定アイテムのID
	@Override
	public long getItemId(int position) {
		// An out-of-range position gets Long.MAX_VALUE as its id; in range, the entry's own id is
		// returned.
		if(mDataArray.size() != 0 && position >= 0 && position < mDataArray.size()){
			ActivityEntry act = (ActivityEntry)mDataArray.get(position);
			return act.id;
		} else {
			return Long.MAX_VALUE;
		}
	}
	
	// 表示タイプ(ListViewで必要)
	@Override
	public int getViewTypeCount() {
		return TYPE_COUNT;
	}
	
	/**
	 * No range check is done here. The same value picks the layout in createTimelineCellView and
	 * the binder in getView, and ListView only hands back a convertView of the same type, so each
	 * binder's tag cast holds.
	 */
	@Override
	public int getItemViewType(int position) {
		ActivityEntry act = (ActivityEntry)mDataArray.get(position);
		return act.displayType;
	}
	
	// セルが選択可能かどうか
	@Override
	public boolean isEnabled(int position) {
		ActivityEntry act = (ActivityEntry)mDataArray.get(position);
		boolean enabled;
		// A null or empty category leaves the row enabled, and any category other than content
		// returns true at once.
		if(act.category != null && act.category.length() > 0){
			if(!act.category.equals("content")){
				return true;
			}
			if(act.category.equals("system") && (act.kind.equals("hint") && Boolean.TRUE.equals(act.readMore)
					|| act.kind.equals("image") || act.kind.equals("verup"))){
				enabled = false;
			} else {
				enabled = true;
			}
		} else {
			enabled = true;
		}
		return enabled;
	}
	
	/**
	 * 各表示タイプに対応するViewを生成
	 * @param position
	 * @param parent
	 * @return
	 */
	private View createTimelineCellView(int position, ViewGroup parent){
		// Inflates with attachToRoot false because ListView adds the row itself, and sets a new
		// holder as the tag so binders can cast getTag() directly. Click listeners for buttons are
		// attached here once per inflated cell, not on every bind.
		View retView = null;
		
		// Viewの生成
		switch(getItemViewType(position)){
		case DISPLAY_TYPE_MESSAGE:
			retView = mInflater.inflate(R.layout.timeline_message_cell, parent, false);
			// ViewHolderのインスタンス生成
			MessageViewHolder messageHolder = new MessageViewHolder(retView);
			retView.setTag(messageHolder);
			break;
		case DISPLAY_TYPE_CONTENT:
			retView = mInflater.inflate(R.layout.timeline_content_cell, parent, false);
			ContentViewHolder contentHolder = new ContentViewHolder(retView);
			retView.setTag(contentHolder);
			break;
		case DISPLAY_TYPE_HINT:
			retView = mInflater.inflate(R.layout.timeline_hint_cell, parent, false);
			HintViewHolder hintHolder = new HintViewHolder(retView);
			retView.setTag(hintHolder);
			break;
		case DISPLAY_TYPE_SUMMARY_COMMENTS:
			retView = mInflater.inflate(R.layout.timeline_summary_comments_cell, parent, false);
			SummaryCommentsViewHolder summaryCommentsHolder = new SummaryCommentsViewHolder(retView);
			// Only the listener is set here; each bind changes just the button's tag and
			// visibility.
			summaryCommentsHolder.read_more.setOnClickListener(this);
			retView.setTag(summaryCommentsHolder);
			break;
		case DISPLAY_TYPE_RECOMMENDED_CONTENTS:
			retView = mInflater.inflate(R.layout.timeline_recommended_contents_cell, parent, false);
			RecommendedContentsViewHolder recommendedContentsHolder = new RecommendedContentsViewHolder(retView);
			retView.setTag(recommendedContentsHolder);
			break;
		case DISPLAY_TYPE_SUMMARY_RELATIONSHIPS:
			retView = mInflater.inflate(R.layout.timeline_summary_relationships_cell, parent, false);
			SummaryRelationshipsViewHolder summaryRelationshipsHolder = new SummaryRelationshipsViewHolder(retView);
			// Clicks on the relationship row reach onClick, which reads the Integer user id tag
			// set in getSummaryRelationshipsTypeView.
			retView.findViewById(R.id.timeline_summary_relationships_item).setOnClickListener(this);
			summaryRelationshipsHolder.moreLink.setOnClickListener(this);
			retView.setTag(summaryRelationshipsHolder);
			break;
		case DISPLAY_TYPE_IMAGE:
			retView = mInflater.inflate(R.layout.timeline_image_cell, parent, false);
			ImageViewHolder imageHolder = new ImageViewHolder(retView);
			// The image is the cell's only click target; onClick acts on it only when it carries a
			// link tag.
			imageHolder.main_image.setOnClickListener(this);
			retView.setTag(imageHolder);
			break;
		// Any displayType outside 1..7 ends up here. No holder is set, so getDefaultTypeView looks
		// its views up by id on every bind.
		default:
			// Default: その他のタイプ
			retView = mInflater.inflate(R.layout.timeline_default_cell, parent, false);
			// ボタンが押された時に特定の動作をさせる
			retView.findViewById(R.id.timeline_text_link_button).setOnClickListener(this);
			break;
		}
		
		return retView;
	}
	
	
	/**
	 * 各TableViewCellの表示を設定
	 * 表示タイプに対応する表示を生成
	 * @param position
	 * @param convertView
	 * @param parent
	 * @return
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// 表示タイプを取得
		int displayType = getItemViewType(position);
		// データを取得
		ActivityEntry act = (ActivityEntry)mDataArray.get(position);
		// 表示するview
		View view = null;
		
		// Any exception from a binder is caught here, for example when optJSONObject or
		// optJSONArray returns null for a missing field, or when a number string fails to parse.
		// The row then becomes a freshly inflated cell showing only its layout defaults, and
		// convertView is not reused.
		try{
			switch(displayType){
			case DISPLAY_TYPE_MESSAGE:
				view = getMessageTypeView(position, act, convertView, parent);
				break;
			case DISPLAY_TYPE_CONTENT:
				view = getContentTypeView(position, act, convertView, parent);
				break;
			case DISPLAY_TYPE_HINT:
				view = getHintTypeView(position, act, convertView, parent);
				break;
			case DISPLAY_TYPE_SUMMARY_COMMENTS:
				view = getSummaryCommentsTypeView(position, act, convertView, parent);
				break;
			case DISPLAY_TYPE_RECOMMENDED_CONTENTS:
				view = getRecommendedContentsTypeView(position, act, convertView, parent);
				break;
			case DISPLAY_TYPE_SUMMARY_RELATIONSHIPS:
				view = getSummaryRelationshipsTypeView(position, act, convertView, parent);
				break;
			case DISPLAY_TYPE_IMAGE:
				view = getImageTypeView(position, act, convertView, parent);
				break;
			default:
				view = getDefaultTypeView(position, act, convertView, parent);

			}
		} catch (Exception e){

			// 表示に失敗した場合はデータなしのセルを返す
			view = createTimelineCellView(position, parent);
		}
		
		return view;
	}
	
	/**
	 * メッセージタイプのViewを取得
	 * @param position
	 * @param act
	 * @param convertView
	 * @param parent
	 * @return
	 */
	private View getMessageTypeView(int position, ActivityEntry act, View convertView, ViewGroup parent){
		// convertView, when not null, is always a cell of the message type, because ListView
		// recycles by view type.
		View view = convertView;
		
		// ViewHolderが生成されているかチェック
		if(view == null){
			// ViewHolderがないので生成する
			view = createTimelineCellView(position, parent);
			MessageViewHolder messageHolder = new MessageViewHolder(view); 
			view.setTag(messageHolder);
		}
		
		// データを取り出す
		MessageViewHolder messageHolder = (MessageViewHolder)view.getTag();
		// 時間
		setTimeView(messageHolder.timeView, act.createdAt);
		// コンテンツ名
		messageHolder.content_name.setText(act.subText);
		// User名
		messageHolder.user_name.setText("");
		// ユーザーサムネイルのtag
		messageHolder.user_thumb.setTag(String.valueOf(act.id));
		// ユーザー取得
		if(act.fromUser == null){
			// Userが取得できない場合
			messageHolder.user_name.setText("");
		} else {
			// With no name, optString returns the null fallback, and TextView shows null as empty
			// text.
			messageHolder.user_name.setText(act.fromUser.optString("name", null));
		}
		// サムネイル
		String thumb = act.fromUser == null ? null : act.fromUser.optString("thumb_url", null);
		if(thumb != null){
			// サムネイルを更新
			new ImageDownloadForList(messageHolder.user_thumb).execute(thumb);
		}
		// メッセージ表示部を更新
		messageHolder.content_message.setText(act.titleText);
		
		return view;
	}
	
	private View getImageTypeView(int position, ActivityEntry act, View convertView, ViewGroup parent) {
		View view = convertView;
		int MAX_IMAGE_HEIGHT = 300;
		
		if(view == null){
			view = createTimelineCellView(position, parent);
			ImageViewHolder holder = new ImageViewHolder(view);
			view.setTag(holder);
		}
		
		ImageViewHolder holder = (ImageViewHolder)view.getTag();
		
		// 時間
		setTimeView(holder.timeView, act.createdAt);

		// 各種情報を取得
		JSONObject imageData = act.mainImage;
		// The link stored as the image's tag is what onClick passes to clickedLink when the image
		// is tapped.
		String link = imageData.optString("link", null);
		if(link != null){
			holder.main_image.setTag(link);
		}
		// 前の画像が表示されないように画像を空にしておきます
		holder.main_image.setImageBitmap(null);
		
		// 画像の高さを設定
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)holder.main_image.getLayoutParams();
		// 各種大きさのデータを取得
		int width = imageData.optString("width", null) == null ? 300 : Integer.valueOf(imageData.optString("width"));
		int height = imageData.optString("height", null) == null ? MAX_IMAGE_HEIGHT: Integer.valueOf(imageData.optString("height"));
		// The available width is the list width minus this cell's left and right padding.
		int viewWidth = mListWidth;
		viewWidth -= view.getPaddingRight();
		viewWidth -= view.getPaddingLeft();
		// 計算
		height *= viewWidth;
		height /= width;
		// 設定
		if(params != null){
			params.height = height;
		} else {
			holder.main_image.setLayoutParams(
					new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height)
				);
		}
		// 画像を取得して設定
		String thumb = imageData.optString("url", null);
		if(thumb != null){
			// サムネイルを更新
			new ImageDownloadForList(holder.main_image).execute(thumb);
		}
		
		return view;
	}
	
	/**
	 * コンテンツ系のViewを取得する
	 * @param position
	 * @param act
	 * @param convertView
	 * @param parent
	 * @return
	 */
	private View getContentTypeView(int position, ActivityEntry act, View convertView, ViewGroup parent){
		View view = convertView;
		
		// 再利用できるViewは無い場合は新しくViewを生成
		if(view == null){
			view = createTimelineCellView(position, parent);
			ContentViewHolder holder = new ContentViewHolder(view);
			view.setTag(holder);
		}
		ContentViewHolder holder = (ContentViewHolder)view.getTag();
		// 時間データを設定
		setTimeView(holder.timeView, act.createdAt);
		// コンテンツのメッセージ
		holder.message.setText(act.titleText);
		
		// content_infoが存在すれば表紙画像を設定
		if(act.subData.optJSONObject("content_info") != null){
			JSONObject contentInfo = act.subData.optJSONObject("content_info");
			// Imageにタグをつける
			holder.cover_view.setTag(String.valueOf(act.id));
			holder.cover_view.setImageBitmap(null);
			// A cover type of file loads cover_url over the network. Any other type is a key
			// mapped to a bundled drawable, where 0 means no match and the cover stays blank.
			String coverType = contentInfo.optString("covertype", null);
			if(coverType != null && "file".equals(coverType)){
				String thumb = contentInfo.optString("cover_url", null);
				if(thumb != null){
					// サムネイルを更新
					new ImageDownloadForList(holder.cover_view).execute(thumb);
				}
			} else	if(coverType != null && !"file".equals(coverType)){
				// 標準のスキンを取得
				int thumb = NotebookFormCoverSelectActivity.getResIdFromTypeKey(coverType, parent.getContext());
				if(thumb != 0){
					holder.cover_view.setImageResource(thumb);
				}
			}
			// コンテンツ情報が存在するかチェック
			if(contentInfo.optString("name", null) != null){
				// ノート情報を設定
				holder.notebookInfoCell.setData(contentInfo);
				holder.notebookInfoCell.setButtonsVisibility(false);
			}
		}
		return view;
	}
	
	/**
	 * ヒントタイプViewを生成
	 * @param position ViewPool判定用
	 * @param act 表示データ
	 * @param convertView 再利用するView
	 * @param parent Adapterの親view
	 * @return
	 */
	private View getHintTypeView(int position, ActivityEntry act, View convertView, ViewGroup parent){
		View view = convertView;
		
		// 再利用できるViewは無い場合は新しくViewを生成
		if(view == null){
			// Viewの生成
			view = createTimelineCellView(position, parent);
			
			HintViewHolder holder = new HintViewHolder(view);
			view.setTag(holder);
		}
		
		HintViewHolder holder = (HintViewHolder)view.getTag();
		
		// 時間
		setTimeView(holder.timeView, act.createdAt);
		// コンテンツのメッセージ
		holder.message.setText(act.titleText);
		
		// ヒント用画像を取得
		JSONObject imageData = act.mainImage;
		// 前の画像が表示されないように画像を空にしておきます
		holder.timeline_main_image.setTag(String.valueOf(act.id));
		holder.timeline_main_image.setImageBitmap(null);
		
		// 画像の高さを設定
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)holder.timeline_main_image.getLayoutParams();
		// 各種大きさのデータを取得
		int MAX_IMAGE_HEIGHT = 300;
		// Same aspect-ratio scaling as getImageTypeView. mainImage must be non-null, or this
		// throws and getView falls back to a blank cell.
		int width = imageData.optString("width", null) == null ? 300 : Integer.valueOf(imageData.optString("width"));
		int height = imageData.optString("height", null) == null ? MAX_IMAGE_HEIGHT: Integer.valueOf(imageData.optString("height"));
		int viewWidth = mListWidth;
		viewWidth -= view.getPaddingRight();
		viewWidth -= view.getPaddingLeft();
		// 計算
		height *= viewWidth;
		height /= width;
		// 設定
		if(params != null){
			params.height = height;
		} else {
			holder.timeline_main_image.setLayoutParams(
					new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height)
				);
		}
		
		// 画像のurlを取得
		String url = imageData.optString("url", null);
		if(url != null){
			// サムネイルを更新
			new ImageDownloadForList(holder.timeline_main_image).execute(url);
		}
		
		// 読み続けるボタンを表示
		// 表示するかどうかを決定!
		if(!Boolean.TRUE.equals(act.readMore)){
			// The button is shown only when readMore is exactly TRUE; null or FALSE hides it with
			// GONE, so it takes no space.
			holder.read_more.setVisibility(View.GONE);
		} else {
			holder.read_more.setVisibility(View.VISIBLE);
		}
		
		return view;
	}
	
	/**
	 * コメントサマリのタイプViewを生成
	 * @param position ViewPool判定用
	 * @param act 表示データ
	 * @param convertView 再利用するView
	 * @param parent Adapterの親view
	 * @return
	 */
	private View getSummaryCommentsTypeView(int position, ActivityEntry act, View convertView, ViewGroup parent){
		View view = convertView;
		
		if(view == null){
			// Viewを生成
			view = createTimelineCellView(position, parent);
			SummaryCommentsViewHolder holder = new SummaryCommentsViewHolder(view);
			view.setTag(holder);
		}
		
		SummaryCommentsViewHolder holder = (SummaryCommentsViewHolder)view.getTag();
		// timeline共通を使用
		setTimeView(holder.timeView, act.createdAt);
		// 以下、コメントviewに関しての処理
		ViewGroup container = holder.container;
		// subData must hold a summaries array, or the loop below throws and getView falls back to
		// a blank cell.
		JSONArray contentArray = act.subData.optJSONArray("summaries");
		// 子要素の数がcontentArray.length()に達していないかチェック、足りなければ追加
		while(contentArray.length() > container.getChildCount()){
			// 追加のViewを取得して追加
			View itemView = mInflater.inflate(R.layout.timeline_summary_comments_cell_item,	container, false);
			// Children are only ever added, never removed, so a recycled cell keeps as many
			// children as the longest list it has shown. Each new child gets the adapter as click
			// listener once, when it is inflated.
			itemView.setClickable(true);
			itemView.setOnClickListener(this);
			container.addView(itemView);
		}
		// 各データを元に表示を変更し、余った子要素は隠す
		for(int n = 0; n < container.getChildCount(); n++){
			View view2Set = container.getChildAt(n);
			// Example: 2 summaries in a cell that already has 5 children means children 0 and 1
			// are filled and shown, and children 2 to 4 are set to GONE.
			if(n < contentArray.length()){
				// コメントViewの設定
				// ContentCommentsActivityに共通メソッドがある
				ContentCommentsActivity.setSummaryContentCommentData(view2Set, contentArray.optJSONObject(n), mContext, mDateFormat);
				view2Set.setVisibility(View.VISIBLE);
			} else {
				view2Set.setVisibility(View.GONE);
			}
		}
		
		// その日のコメント一覧へのボタン
		holder.read_more.setTag(act.subData.optString("date_key", null));
		// The button appears only when date_key exists. The same tag is the key that onClick
		// passes to clickedContentCommentMoreLink, and onClick skips untagged views.
		holder.read_more.setVisibility(holder.read_more.getTag() == null ? View.GONE : View.VISIBLE);

		return view;
	}
	
	/**
	 * おすすめコンテンツタイプのView
	 * subData.recommended_contentsのグループごとに見出しとノートを並べる
	 * @param position ViewPool判定用
	 * @param act 表示データ
	 * @param convertView 再利用するView
	 * @param parent Adapterの親view
	 * @return
	 */
	private View getRecommendedContentsTypeView(int position, ActivityEntry act, View convertView, ViewGroup parent){
		View view = convertView;
		
		// No holder is built here because createTimelineCellView has already tagged the new cell
		// with a RecommendedContentsViewHolder.
		if(view == null){
			view = createTimelineCellView(position, parent);
		}
		
		RecommendedContentsViewHolder holder = (RecommendedContentsViewHolder)view.getTag();
		setTimeView(holder.timeView, act.createdAt);
		
		// 前回の子Viewをプールに戻す
		while(holder.container.getChildCount() > 0){
			// Removes children from the front until the container is empty. Item views, matched by
			// id, go to contentViewPool and every other child goes to itemHeaderViewPool, so both
			// kinds can be popped and rebound below instead of inflated again.
			View child = holder.container.getChildAt(0);
			holder.container.removeViewAt(0);
			(child.getId() == R.id.timeline_recommended_contents_item ? holder.contentViewPool : holder.itemHeaderViewPool).push(child);
		}
		
		JSONArray groups = act.subData.optJSONArray("recommended_contents");
		// recommended_contents must exist. Each group adds one header and then one item per
		// resource, in order.
		for(int i = 0; i < groups.length(); i++){
			// 見出し
			TextView header = (TextView)(holder.itemHeaderViewPool.isEmpty()
					? mInflater.inflate(R.layout.timeline_recommended_contents_cell_header, holder.container, false)
					: holder.itemHeaderViewPool.pop());
			header.setText(groups.optJSONObject(i).optString("title"));
			holder.container.addView(header);
			
			JSONArray contents = groups.optJSONObject(i).optJSONArray("resources");
			// A group without resources throws here, and the whole cell falls back to a blank one.
			for(int j = 0; j < contents.length(); j++){
				JSONObject content = contents.optJSONObject(j);
				View item = holder.contentViewPool.isEmpty() ? null : (View)holder.contentViewPool.pop();
				// Only newly inflated items get the listener here; pooled items already have it
				// from when they were first inflated.
				if(item == null){
					item = mInflater.inflate(R.layout.timeline_recommended_contents_cell_item, holder.container, false);
					item.setOnClickListener(this);
				}
				// onClickでコンテンツIDとして使う
				item.setTag(String.valueOf(content.optInt("id")));
				((TextView)item.findViewById(R.id.timeline_recommended_contents_item_name)).setText(content.optString("name"));
				
				ImageView cover = (ImageView)item.findViewById(R.id.timeline_recommended_contents_item_cover);
				// The cover carries the same content id tag as its item.
				cover.setTag(item.getTag());
				cover.setImageBitmap(null);
				String coverType = content.optString("covertype", null);
				// A file cover downloads cover_url, another non-null type maps to a bundled
				// drawable, and a null type leaves the cover blank.
				if("file".equals(coverType)){
					new ImageDownloadForList(cover).execute(content.optString("cover_url"));
				} else if(coverType != null){
					cover.setImageResource(NotebookFormCoverSelectActivity.getResIdFromTypeKey(coverType, parent.getContext()));
				}
				holder.container.addView(item);
			}
		}
		
		return view;
	}
	
	/**
	 * リレーションシップサマリのタイプViewを生成
	 * @param position ViewPool判定用
	 * @param act 表示データ
	 * @param convertView 再利用するView
	 * @param parent Adapterの親view
	 * @return
	 */
	private View getSummaryRelationshipsTypeView(int position, ActivityEntry act, View convertView, ViewGroup parent){
		View view = convertView;
		
		if(view == null){
			// Viewを生成
			view = createTimelineCellView(position, parent);
			SummaryRelationshipsViewHolder holder = new SummaryRelationshipsViewHolder(view);
			view.setTag(holder);
		}
		
		SummaryRelationshipsViewHolder holder = (SummaryRelationshipsViewHolder)view.getTag();
		
		// クリック時に使用するユーザーIDをタグとして保持
		int user_id = (int) act.subData.optJSONObject("user").optLong("id");
		// The user id is cast from long to int and boxed, and onClick casts this tag back to
		// Integer for clickedUser. A missing user object throws, and getView falls back to a blank
		// cell.
		view.findViewById(R.id.timeline_summary_relationships_item).setTag(Integer.valueOf(user_id));
		
		// timeline共通を使用
		setTimeView(holder.timeView, act.createdAt);
		
		// SummaryRelationshipsActivityに共通メソッドがあるのでそれを使用
		SummaryRelationshipsActivity.setSummaryRelationshipData(act.subData, holder);
		
		// その他の部分に関して直接記述
		// 少なくとも残りのカウントが存在しなければ表示しない
		boolean showFlag = false;
		// optInt gives 0 when read_more_count is absent. The button is shown only for a positive
		// count with a summary_key present; for example, count 3 with a key shows it with 3
		// formatted into the label, while count -1 or no key hides it.
		if(0 != act.subData.optInt("read_more_count")){
			// 読み続けるボタンを表示するかどうかをdataの読み取りの結果から判断
			if(act.subData.optString("summary_key", null) != null){
				int restCount = act.subData.optInt("read_more_count");
				if(restCount > 0){
					// 1以上の時
					showFlag = true;
					holder.moreLink.setText(mContext.getString(R.string.timeline_summary_relationships_read_more, restCount));
				}
			}
		}
		
		// ボタンをセット
		holder.moreLink.setTag(showFlag ? act.subData.optString("summary_key") : null);
		// A hidden button also gets a null tag, so onClick skips it.
		holder.moreLink.setVisibility(showFlag ? View.VISIBLE : View.GONE);
		
		return view;
	}
	
	/**
	 * デフォルトタイプViewを生成
	 * @param position ViewPool判定用
	 * @param act 表示データ
	 * @param convertView 再利用するView
	 * @param parent Adapterの親view
	 * @return
	 */
	private View getDefaultTypeView(int position, ActivityEntry act, View convertView, ViewGroup parent){
		View view = convertView;
		
		// 再利用できるViewは無い場合は新しくViewを生成
		if(view == null){
		 	// Viewを生成
			view = createTimelineCellView(position, parent);
		}
			
			// 時間
			setTimeView((TextView)view.findViewById(R.id.timeline_time), act.createdAt);
			// コンテンツのメッセージ
			((TextView)view.findViewById(R.id.timeline_text)).setText(act.titleText);
			
			// リンクを設定
			Button linkButton = (Button)view.findViewById(R.id.timeline_text_link_button);
			// Without a link object the button becomes INVISIBLE, which keeps its space in the
			// layout, unlike the GONE used elsewhere.
			if(act.data == null || act.data.optJSONObject("link") == null){
				linkButton.setVisibility(View.INVISIBLE);
			} else {
				JSONObject link = act.data.optJSONObject("link");
				// リンクを設定(直接URLを設定)
				linkButton.setTag(link.optString("url", null));
				// ボタンのテキストを設定
				linkButton.setText(link.optString("label", null));
				// ボタン表示(クリック可)
				linkButton.setVisibility(View.VISIBLE);
			}
		
		return view;

	}
	
	/**
	 * Viewに日付を設定
	 */
	private void setTimeView(TextView timeview, String createdAt){
		// The relative time text comes from AppUtils, which is given the UTC formatter set up in
		// the constructor.
		timeview.setText(AppUtils.getRelativeTime(createdAt, mDateFormat));
	}
	
	// 先頭のデータを更新
	public boolean updateLatestData(ActivityEntry latest){
		// Returns false only for a null entry or an empty list; otherwise it returns true, whether
		// or not the first entry was replaced.
		if(latest == null || mDataArray.size() == 0)return false;
		
		// The first entry is replaced only when its id differs, so an entry with the same id but
		// changed fields is kept as it was.
		if(((ActivityEntry)mDataArray.get(0)).id != latest.id){
			// 1つ目のみ変更
			mDataArray.set(0, latest);
		}
		return true;
	}
	
	/**
	 * 全体のクリック
	 */
	@Override
	public void onClick(View view) {
		// タグが設定されている場合のみ処理
		if(view.getTag() != null){
			// Tag types depend on the view id: Strings for urls, keys and content ids, and an
			// Integer for users. A content id string that is not a decimal number makes
			// Integer.valueOf throw out of onClick.
			switch(view.getId()){
			case R.id.timeline_text_link_button:
				if(mCustomListener != null){
					mCustomListener.clickedLink((String)view.getTag());
				}
				break;
			case	R.id.timeline_summary_comments_read_more:
				if(mCustomListener != null){
					mCustomListener.clickedContentCommentMoreLink((String)view.getTag());
				}
				break;
			case R.id.timeline_summary_comments_item:
				if(mCustomListener != null){
					// コンテンツのID取得
					Integer contentId = Integer.valueOf((String)view.getTag());
					mCustomListener.clickedContentComment(contentId);
				}
				break;
			case R.id.timeline_summary_relationships_item:
				// ユーザーのID
				Integer user_id = (Integer) view.getTag();
				if(user_id != null){
					if(mCustomListener != null){
						mCustomListener.clickedUser(user_id.intValue());
					}
				}
				break;
			case R.id.timeline_summary_relationships_read_more:
				if(mCustomListener != null){
					mCustomListener.clickedRelationshipsMoreLink((String)view.getTag());
				}
				break;
			case R.id.timeline_recommended_contents_item:
				if(mCustomListener != null){
					int contentsID = Integer.valueOf((String)view.getTag());
					mCustomListener.clickedRecommendedContent(contentsID);
				}
				break;
			// Image taps reuse clickedLink and pass the image's link tag.
			case R.id.timeline_main_image:
				if(mCustomListener != null){
					mCustomListener.clickedLink((String)view.getTag());
				}
			}
		}
	}
	
	/**
	 * フォローセルの更新
	 * 同じユーザーのリレーションシップのデータを更新し、falseを返して一覧を再描画させる
	 * @param user
	 * @return
	 */
	public boolean updateFollowCell(FollowUser user){
		// Every relationship summary entry with a matching user id is updated, so duplicate
		// entries for one user all change. The JSON is edited in place and nothing is redrawn
		// here.
		for(Object item : mDataArray){
			ActivityEntry act = (ActivityEntry)item;
			if(act.displayType == DISPLAY_TYPE_SUMMARY_RELATIONSHIPS && act.subData.optJSONObject("user").optInt("id") == user.id){
				SummaryRelationshipsActivity.updateFollowState(act.subData.optJSONObject("user"),
						Boolean.TRUE.equals(user.followingFlg), Boolean.TRUE.equals(user.followingFrom));
			}
		}
		return false;
	}

	/**
	 * リスナの設定
	 * @param listener
	 */
	public void setOnTimelinesAdapterListener(OnTimelinesAdapterListener listener){
		// A null listener is allowed, because onClick checks for it before each callback.
		mCustomListener = listener;
	}

	/**
	 * タイムラインのクリックイベントを受け取るリスナ
	 */
	public abstract interface OnTimelinesAdapterListener extends EventListener {
		/**
		 * Receives either the url from the default cell's link button or the link of a tapped
		 * timeline image.
		 */
		public void clickedLink(String url);
		public void clickedContentComment(int contentId);
		public void clickedContentCommentMoreLink(String dateKey);
		public void clickedRelationshipsMoreLink(String summaryKey);
		public void clickedUser(int userId);
		public void clickedRecommendedContent(int contentId);
	}
}
