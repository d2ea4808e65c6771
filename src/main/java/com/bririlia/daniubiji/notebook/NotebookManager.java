/*
 * Holds the page list of one notebook content and performs page deletion and reordering through
 * server requests. init must run first: it creates every collection and makes mPageList and
 * mFullPageList the same list object, and nothing in this class later gives mPageList a list of
 * its own. remove and sort store their arguments and callback in fields, then send an AQuery
 * request that names a callback method of this class. That method updates the lists and reports
 * back through the stored callback. Positions passed to remove and sort are one-based, while the
 * page lookups take zero-based indexes.
 */
package com.bririlia.daniubiji.notebook;

import android.app.Activity;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.bririlia.daniubiji.ApiClient;
import com.bririlia.daniubiji.AppUtils;
import com.bririlia.daniubiji.R;
import com.bririlia.daniubiji.api.ApiUrls;
import com.bririlia.daniubiji.model.ContentPage;
import com.bririlia.daniubiji.model.ContentResponse;
import com.bririlia.daniubiji.model.ContentResponseParser;
import com.bririlia.daniubiji.model.EmptyJsonModel;
import com.bririlia.daniubiji.notebook.listener.PageRemoveCallback;
import com.bririlia.daniubiji.notebook.listener.PageSortCallback;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;

import net.vvakame.util.jsonpullparser.JsonFormatException;

import org.json.JSONObject;

public class NotebookManager {
    final private static String TAG = "NotebookManager";

    private Activity mBaseActivity;
    private int mContentId;
    /**
     * Pending content files, counted on top of the pages by size and fullSize.
     */
    public ArrayList<String> waitingContentFiles;

    // ステッカーは、ページ IDを key とするハッシュで保持する
    private HashSet mStickerTypesForNarrowDown;
    /**
     * Maps a page id to that page's sticker ArrayList, which getStickers reads.
     */
    private SparseArray mStickerHash;
    /**
     * Maps a temporary sticker id to a sticker id; a missing key reads as 0.
     */
    private SparseIntArray mTmpStickerMap;

    // 表示しているページのリスト
    private ArrayList mPageList;

    /**
     * Every loaded page; after init this is the same object as mPageList.
     */
    private ArrayList mFullPageList;

    static private final int STICKER_PRELOAD_SIZE = 200;

    // tmp
    private int mTmpStickerId = -1;

    // 削除・移動
    private int removePosition;
    /**
     * Set by remove and read by deletePageInfoCallback together with removePosition; a second
     * remove before the reply replaces both values.
     */
    private PageRemoveCallback pageRemoveCallback;

    /**
     * sort's one-based positions, kept so sortPageInfoCallback can apply the move and report it.
     */
    private int fromPosition;
    private int toPosition;
    private PageSortCallback pageSortCallback;

    public NotebookManager() {
        Log.d(TAG, "NotebookManager:");
    }

    public void init(Activity activity, int contentId) {
        // 初期化
        mBaseActivity = activity;
        mContentId = contentId;

        waitingContentFiles = new ArrayList();
        mFullPageList = new ArrayList();
        // Both fields now name one list.
        mPageList = mFullPageList;
        mStickerTypesForNarrowDown = new HashSet<String>();
        mStickerHash = new SparseArray();
        mTmpStickerMap = new SparseIntArray();
    }

    public int waitingContentFileSize() {
        return waitingContentFiles.size();
    }

    public int size() {
        // Counts displayed pages plus waiting files; for example, 5 pages and 2 files give 7.
        return mPageList.size() + waitingContentFileSize();
    }

    public int fullSize() {
        return mFullPageList.size() + waitingContentFileSize();
    }

    public ArrayList getPageList() {
        return mPageList;
    }

    public Integer getPageIndex(final Integer pageId) {
        Integer index = null;

        if (pageId != null) {
            // Searches the displayed list and stops at the first match; a null id or no match
            // gives null.
            for (int i = 0; i < mPageList.size(); i++) {
                ContentPage page = (ContentPage) mPageList.get(i);
                if (page.id == pageId.intValue()) {
                    index = i;
                    break;
                }
            }
        }

        return index;
    }

    /**
    * 指定インデックスの ContentPageオブジェクトを返す。
    * @param index mPageList のインデックス
    * @return ContentPageオブジェクト
    */
    public ContentPage getPageObj(final Integer index) {
        return (index != null && 0 <= index && index < mPageList.size())?
                (ContentPage)mPageList.get(index): null;
    }

    public Integer getPageId(int index) {
        return (0 <= index && index < mPageList.size())?
                ((ContentPage)mPageList.get(index)).id:
                null;
    }

    public String getPageImageUrl(int index) {
        return (0 <= index && index < mPageList.size())?
                ((ContentPage)mPageList.get(index)).url:
                null;
    }

    /**
    * 指定インデックスの自分についているステッカーリストを返す。
    * @param index mPageList のインデックス
    * @return ステッカーリスト
    */
    public ArrayList getStickers(final Integer index) {
        // Gives null for a bad index or when no sticker list is stored under that page's id.
        return (index != null && 0 <= index && index < mPageList.size())?
                (ArrayList)mStickerHash.get(((ContentPage)mPageList.get(index)).id):
                null;
    }

    public void afterCreatedSticker(int stickerId, int tmpId, int index, boolean isSuccessful) {
    }

    public void addPageData(ContentPage page) {
        // Ignores a page whose id is already in the displayed list.
        for (ContentPage p: (ArrayList<ContentPage>)mPageList) {
            if (p.id == page.id) {
                return;
            }
        }
        mFullPageList.add(page);
        // While both fields hold one list, the add above has already put the page here, so this
        // check prevents a second copy.
        if (!mPageList.contains(page)) {
            mPageList.add(page);
        }
    }

    public void setPageList(ArrayList pageList) {
        // Replaces the contents in place; because mPageList is the same object after init, the
        // displayed list changes too.
        mFullPageList.clear();
        mFullPageList.addAll(pageList);
    }

    public void afterRemovedSticker(boolean isSuccessful) {
        if (!isSuccessful) {
            Toast.makeText(mBaseActivity, mBaseActivity.getString(R.string.notebook_error_remove_sticker), Toast.LENGTH_SHORT).show();
        }
    }

    public Integer getStickerIdFromTmpId(int tmpId) {
        // SparseIntArray returns 0 for an unknown key, so 0 and negative ids come back as null.
        int stickerId = mTmpStickerMap.get(tmpId);
        return (0 < stickerId)? Integer.valueOf(stickerId): null;
    }

    public void requestStickerHash(int pageCount, RequestStickersCallback customListener) {
    }

    public void removeSticker(EmptyJsonModel sticker) {
    }

    public HashSet getStickerTypesForNarrowDown() {
        return mStickerTypesForNarrowDown;
    }

    // ページ削除
    public boolean remove(int position, PageRemoveCallback callback) {
        pageRemoveCallback = callback;

        // Positions are one-based, so position 1 is index 0; position 0 or a position past the end
        // fails at once without a request.
        removePosition = position - 1;
        int i = position - 1;
        if ((i < 0) || (i >= mPageList.size())) {
            // An out-of-range position reports failure with the original position, and the method
            // still returns true.
            pageRemoveCallback.callback(position, false);
        } else {
            int itemId = ((ContentPage) mPageList.get(i)).id;
            ApiClient.getInstance(mBaseActivity.getApplicationContext());
            // The deletion request adds the page id and content id to the common query.
            String url = ApiUrls.deletePageInfoUrl + ApiClient.getInstance(mBaseActivity.getApplicationContext()).getCommonQueryUrl(mBaseActivity.getApplicationContext()) + "&PageId=" + String.valueOf(itemId) + "&contentId=" + String.valueOf(mContentId);
            // AQuery calls deletePageInfoCallback on this object by name, so renaming that method
            // breaks the reply path.
            new AQuery(mBaseActivity).ajax(url, JSONObject.class, this, "deletePageInfoCallback");
        }
        return true;
    }

    // Callback
    public void deletePageInfoCallback(String url, JSONObject json, AjaxStatus status) {
        int statusCode = status.getCode();
        // A non-200 status or a missing body calls no callback at all.
        if ((statusCode == 200) && (json != null)) {
            // optInt gives 0 when error_code is absent, which takes the success branch.
            int errorCode = json.optInt("error_code");
            if ((errorCode == 1) && (json.optString("message") != null)) {
                // error_code 1 shows the server message; the page stays and the callback puts its
                // thumb back.
                Toast.makeText(mBaseActivity.getApplicationContext(), json.optString("message"), Toast.LENGTH_LONG).show();
                pageRemoveCallback.callback(removePosition, false);
            } else {
                // removePosition is already zero-based, so this is the page the request named, as
                // long as the list did not change in the meantime.
                ContentPage page = (ContentPage) mPageList.get(removePosition);
                // Removes by object; when the two fields share one list, the second remove finds
                // nothing.
                mFullPageList.remove(page);
                mPageList.remove(page);
                pageRemoveCallback.callback(removePosition, true);
            }
        }
    }

    // ページ移動
    public void sort(int fromPosition, int toPosition, PageSortCallback callback) {
        pageSortCallback = callback;
        this.fromPosition = fromPosition;
        this.toPosition = toPosition;

        int i = fromPosition - 1;
        int j = toPosition - 1;
        // Uses the same one-based positions as remove; equal or out-of-range positions send
        // nothing and call no callback.
        if ((i != j) && (i >= 0) && (i < mPageList.size()) && (j >= 0) && (j < mPageList.size())) {
            ApiClient.getInstance(mBaseActivity.getApplicationContext());

            String[] sortOrders = calcSortOrders(i, j);
            Log.e("calcSortOrders", "i=" + String.valueOf(i) + ", j=" + String.valueOf(j));
            // Sends both id orders; AQuery passes the raw stream to sortPageInfoCallback, which it
            // finds by method name.
            new AQuery(mBaseActivity).ajax(ApiUrls.updatePageSortUrl + ApiClient.getInstance(mBaseActivity.getApplicationContext()).getCommonQueryUrl(mBaseActivity.getApplicationContext()) + "&before_order=" + sortOrders[0] + "&after_order=" + sortOrders[1] + "&contentId=" + String.valueOf(mContentId), InputStream.class, this, "sortPageInfoCallback");
        }
    }

    // Callback
    public void sortPageInfoCallback(String url, InputStream inputStream, AjaxStatus status) {
        int statusCode = status.getCode();
        // Nothing is reported for a non-200 status or a null stream.
        if ((statusCode == 200) && inputStream != null) {
            ContentResponse contentResponse;
                // A reply without pages (an error, or a failed read) keeps the old order.
                contentResponse = ContentResponseParser.parse(inputStream);
            if (contentResponse.getResources() == null) {
                AppUtils.showErrorToast(statusCode, contentResponse.message, mBaseActivity.getApplicationContext());
                pageSortCallback.callback(fromPosition, toPosition, false, null);
                return;
            }

            // Applies locally the same remove-then-insert that calcSortOrders sent; for example,
            // moving from 1 to 3 places the first page at index 2.
            ContentPage contentPage = (ContentPage)mPageList.remove(fromPosition - 1);
            mPageList.add(toPosition - 1, contentPage);
            pageSortCallback.callback(fromPosition, toPosition, true, contentResponse);
        }
    }

    // 更新前(before) と 更新後(after) の「ページIDを : でつないだ文字列」を作って [0] と [1] として返す。
    private String[] calcSortOrders(int pageIndex1, int pageIndex2) {
        // Example: ids 10,20,30 with indexes 0 and 2 give a before order of 10:20:30; removing
        // index 0 and inserting at 2 gives an after order of 20:30:10.
        ArrayList<String> array = new ArrayList<String>();
        for (int k = 0; k < mPageList.size(); k++) {
            array.add(String.valueOf(((ContentPage)mPageList.get(k)).id));
        }
        String[] orders = new String[2];
        orders[0] = AppUtils.joinStrings(array, ":");
        // The id is captured before removal because removing shifts the later indexes.
        String movedPageId = String.valueOf(((ContentPage)mPageList.get(pageIndex1)).id);
        array.remove(pageIndex1);
        array.add(pageIndex2, movedPageId);
        orders[1] = AppUtils.joinStrings(array, ":");
        return orders;
    }

    /**
     * No-argument callback accepted by requestStickerHash.
     */
    public interface RequestStickersCallback {
        public void callback();
    }
}
