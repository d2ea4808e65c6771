/*
 * Drives the content tab of the main screen under Robolectric. It covers the personal and liked
 * notebook lists, their paging, search, sort and edit mode, and the latest messages and comments
 * panels with their unread badges. Data is made on the server through API calls with another
 * device's token (`me`) or another user's. Each test then waits for the lists to reflect it
 * through the static helpers. `rows` and `row` read data rows through the wrapped adapter, while
 * `footer` and item clicks work on the full adapter, whose first position is a header. Broadcasts
 * that the viewer would send are sent directly to check that the tab reacts to them.
 */
package com.bririlia.daniubiji.maintab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.androidquery.callback.AjaxStatus;
import com.bririlia.daniubiji.AppTest;
import com.bririlia.daniubiji.KVS.AppKeyValue;
import com.bririlia.daniubiji.MainActivity;
import com.bririlia.daniubiji.R;
import com.bririlia.daniubiji.camera.CameraActivity;
import com.bririlia.daniubiji.model.PageMessage;
import com.bririlia.daniubiji.notebook.NotebookViewerActivity;
import com.bririlia.daniubiji.notebook.view.StickersImageViewPager;
import com.bririlia.daniubiji.ui.ListProgressCell;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.AlertDialog;

public class ContentTabTest extends AppTest {

	/** My token: calls with it are those of the app on another of my devices. */
	static String me() {
		// The token is read from the app's common key-value store.
		return AppKeyValue.getCommon(RuntimeEnvironment.getApplication(), "auth_token");
	}

	/**
	 * Index 0 is the personal tab and 1 the liked tab, as the tests use them.
	 */
	static void innerTab(PrivateContentsFragment tab, int index) {
		((ViewGroup) tab.getView().findViewById(R.id.content_private_inner_tab_bar)).getChildAt(index).performClick();
	}

	/**
	 * Clicks the footer's content button and waits until the fragment tagged "content" both exists
	 * and has its view.
	 */
	static PrivateContentsFragment contentTab(MainActivity main) {
		main.findViewById(R.id.main_footer_content_button).performClick();
		// A one-element array lets the lambda store the fragment it finds, since captured locals
		// must be effectively final.
		PrivateContentsFragment[] tab = new PrivateContentsFragment[1];
		waitFor(() -> (tab[0] = (PrivateContentsFragment) main.getSupportFragmentManager().findFragmentByTag("content")) != null
				&& tab[0].getView() != null);
		return tab[0];
	}

	/**
	 * The id names a pull-to-refresh wrapper; the ListView itself is the refreshable view inside
	 * it.
	 */
	static ListView list(View view, int id) {
		return ((PullToRefreshListView) view.findViewById(id)).getRefreshableView();
	}

	/**
	 * Unwraps the header and footer adapter so positions count data rows only.
	 */
	static ListAdapter rows(ListView list) {
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	/** What the list's progress cell (a footer) shows. */
	static String footer(ListView list) {
		// Walks the full adapter, headers and footers included, and returns the text of the first
		// progress cell; null when there is none.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View view = list.getAdapter().getView(i, null, list);
			if (view instanceof ListProgressCell)
				return shownText(view);
		}
		return null;
	}

	/** What row i shows. */
	static String row(ListView list, int i) {
		// Row i is a data row: row(list, 0) is the first notebook, not the header.
		return shownText(rows(list).getView(i, null, list));
	}

	/** Lets the list's own animations (pull-to-refresh, delayed hints) run to their end. */
	static void settle() {
		// Advances the main looper by one second of virtual time, enough for the delayed hints to
		// appear.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/**
	 * Clicks the item at `which` in the latest alert dialog, such as the sort choices.
	 */
	static void chooseInDialog(int which) {
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
	}

	@Test
	public void myNotebooksPageSearchSortAndOpen() throws Exception {
		MainActivity main = guest();
		// 21 notebooks, one more than a page of 20, so paging is exercised.
		for (int i = 1; i <= 21; i++)
			notebook(me(), String.format("笔记%02d", i));
		PrivateContentsFragment tab = contentTab(main);
		View personal = tab.mPersonalView;
		ListView list = list(personal, R.id.content_private_personal_list);
		waitFor(() -> rows(list).getCount() == 20);
		// Newest first: 笔记21, the last made, heads the first page.
		assertTrue(row(list, 0), row(list, 0).startsWith("笔记21"));
		// Scrolling to the end loads the second page, which holds only 笔记01.
		scrollToEnd((PullToRefreshListView) personal.findViewById(R.id.content_private_personal_list));
		waitFor(() -> rows(list).getCount() == 21);
		notebook(me(), "笔记22");
		// A pull reloads from the first page, so the count drops back to 20 and the new 笔记22 is on
		// top.
		pull(personal.findViewById(R.id.content_private_personal_list));
		waitFor(() -> rows(list).getCount() == 20 && row(list, 0).startsWith("笔记22"));

		// search
		personal.findViewById(R.id.content_private_personal_search_button).performClick();
		EditText search = (EditText) personal.findViewById(R.id.content_private_personal_search_edit_text);
		// "笔记0" matches 笔记01 to 笔记09, which is 9 rows.
		search(search, "笔记0");
		waitFor(() -> rows(list).getCount() == 9);
		personal.findViewById(R.id.content_private_personal_search_cancel_button).performClick();
		waitFor(() -> rows(list).getCount() == 20);

		// sort by name, stored for the next start
		personal.findViewById(R.id.content_private_personal_sort_button).performClick();
		// Item 1 of the sort dialog is name ascending, stored per user under
		// "my_note_personal_sort_key".
		chooseInDialog(1);
		waitFor(() -> rows(list).getCount() > 0 && row(list, 0).startsWith("笔记01"));
		assertEquals("name_asc", AppKeyValue.getUser(app, AppKeyValue.getCommon(app, "user_id"), "my_note_personal_sort_key", ""));

		// open one; the camera of one
		int id = ((com.bririlia.daniubiji.model.NotebookDetail) rows(list).getItem(1)).id;
		list.performItemClick(null, 2, 0);
		Intent viewer = waitForStart(NotebookViewerActivity.class);
		assertEquals(id, viewer.getIntExtra("content_id", 0));
		// The camera button of the same row opens the camera on that notebook.
		rows(list).getView(1, null, list).findViewById(R.id.camera_button_from_list).performClick();
		assertEquals(id, waitForStart(CameraActivity.class).getIntExtra("content_id", 0));
	}

	@Test
	public void failedSearchOffersReload() throws Exception {
		MainActivity main = guest();
		notebook(me(), "笔记01");
		PrivateContentsFragment tab = contentTab(main);
		View personal = tab.mPersonalView;
		ListView list = list(personal, R.id.content_private_personal_list);
		waitFor(() -> rows(list).getCount() == 1);
		personal.findViewById(R.id.content_private_personal_search_button).performClick();
		search((EditText) personal.findViewById(R.id.content_private_personal_search_edit_text), "笔记");
		// the network's part: no reply to the search
		tab.mPersonalView.requestRefreshContentsCallback(null, null, new AjaxStatus(AjaxStatus.NETWORK_ERROR, "network error"));
		// The callback is called directly with a network-error status, standing in for a search
		// that got no reply; the footer then offers a reload.
		assertTrue(footer(list), footer(list).contains("reload"));
	}

	@Test
	public void aNewViewOfTheTabShowsItsListAndUpdates() throws Exception {
		MainActivity main = guest();
		int id = notebook(me(), "甲");
		PrivateContentsFragment tab = contentTab(main);
		// Detaching and attaching the fragment gives it a new view, so the list is looked up again
		// afterwards.
		main.getSupportFragmentManager().beginTransaction().detach(tab).commitNow();
		main.getSupportFragmentManager().beginTransaction().attach(tab).commitNow();
		ListView list = list(tab.mPersonalView, R.id.content_private_personal_list);
		waitFor(() -> rows(list).getCount() == 1);
		assertEquals(View.VISIBLE, tab.mPersonalView.getVisibility());
		// deleted in the viewer
		LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("ARCNotificationDeletedContent").putExtra("content_id", id));
		// The deletion broadcast, as the viewer sends it, removes the row without a reload from
		// the server.
		waitFor(() -> rows(list).getCount() == 0);
	}

	@Test
	public void editModeDeletesAndEdits() throws Exception {
		MainActivity main = guest();
		String other = otherUser();
		int shared = notebook(other, "丙");
		// The other user shares their notebook with this user, so it shows in the personal list
		// but is not owned.
		callAs(other, "/api/v1/contents/" + shared + "/share", "friend_id", AppKeyValue.getCommon(app, "user_id"));
		int deleted = notebook(me(), "甲");
		int edited = notebook(me(), "乙");
		PrivateContentsFragment tab = contentTab(main);
		ListView list = list(tab.mPersonalView, R.id.content_private_personal_list);
		// Three rows: the two own notebooks and the shared one, which is the last row.
		waitFor(() -> rows(list).getCount() == 3);

		TextView edit = (TextView) tab.mPersonalView.findViewById(R.id.content_private_personal_edit_button);
		edit.performClick();
		assertEquals("完成", edit.getText().toString());
		// a notebook shared with me is not mine to delete, edit or shoot into
		View sharedRow = rows(list).getView(2, null, list);
		// The row text starts with the notebook name and a line break.
		assertEquals("丙\n", row(list, 2).substring(0, 2));
		for (int id : new int[] { R.id.delete_content_button_from_list, R.id.edit_content_button_from_list, R.id.camera_button_from_list })
			assertEquals(View.GONE, sharedRow.findViewById(id).getVisibility());

		// Row 1 is "甲", the older of the two own notebooks, which is why the dialog names it.
		rows(list).getView(1, null, list).findViewById(R.id.delete_content_button_from_list).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定要删除笔记“甲”吗？", shadowOf(confirm).getMessage().toString());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> rows(list).getCount() == 2);
		// The server's list must no longer hold the deleted id, not just the app's list.
		assertTrue(!callAs(me(), "/notebook/notebook/getPersonalNoteList").contains("\"id\":" + deleted + ","));

		// Row 0 is "乙", the newer own notebook, which opens the form in type 2 for that content
		// id.
		rows(list).getView(0, null, list).findViewById(R.id.edit_content_button_from_list).performClick();
		Intent form = waitForStart(NotebookFormActivity.class);
		assertEquals(2, form.getIntExtra("type", 0));
		assertEquals(edited, form.getIntExtra("content_id", 0));
		// A second click leaves edit mode and the button label goes back.
		edit.performClick();
		assertEquals("编辑", edit.getText().toString());
	}

	@Test
	public void emptyListsShowTheirTexts() throws Exception {
		MainActivity main = guest();
		PrivateContentsFragment tab = contentTab(main);
		ListView personal = list(tab.mPersonalView, R.id.content_private_personal_list);
		// With no notebooks the footer shows the empty text; the help panel appears only after the
		// delay `settle` lets pass.
		waitFor(() -> footer(personal).contains(app.getString(R.string.content_tab_personal_empty)));
		settle();
		assertTrue(shownText(tab.mPersonalView.findViewById(R.id.content_private_personal_help_container))
				.contains(app.getString(R.string.help_message_howto_personal_notebook)));

		innerTab(tab, 1);
		ListView list = list(tab.mLikeView, R.id.content_private_like_list);
		waitFor(() -> footer(list).contains(app.getString(R.string.content_tab_like_empty)));
		// a search that finds nothing among liked notebooks
		int liked = publish(otherUser(), "公开的笔记", "cn", "zh", 1, 1);
		// Liking is done with this user's token, so the liked tab holds one notebook when the
		// search is cancelled.
		callAs(me(), "/notebook/notebook/likeNotebook?like_value=true&contentId=" + liked);
		tab.mLikeView.findViewById(R.id.content_private_like_search_button).performClick();
		EditText search = (EditText) tab.mLikeView.findViewById(R.id.content_private_like_search_edit_text);
		search(search, "没有这个");
		// A search with no match shows the search's own empty text, not the empty-list text.
		waitFor(() -> footer(list).contains(app.getString(R.string.content_tab_search_empty)));
		tab.mLikeView.findViewById(R.id.content_private_like_search_cancel_button).performClick();
		waitFor(() -> rows(list).getCount() == 1);
		// Once rows are shown the progress cell is empty.
		assertEquals("", footer(list));
	}

	@Test
	public void likedNotebooksSortSearchOpenUnlikeAndLikedElsewhere() throws Exception {
		MainActivity main = guest();
		String other = otherUser();
		int first = publish(other, "公开甲", "cn", "zh", 1, 1);
		int second = publish(other, "公开乙", "cn", "zh", 1, 1);
		// The other user also likes the first notebook, giving it 2 likes against 1 for the second
		// once it is liked in the viewer.
		callAs(other, "/notebook/notebook/likeNotebook?like_value=true&contentId=" + first);
		callAs(me(), "/notebook/notebook/likeNotebook?like_value=true&contentId=" + first);
		PrivateContentsFragment tab = contentTab(main);
		innerTab(tab, 1);
		View liked = tab.mLikeView;
		ListView list = list(liked, R.id.content_private_like_list);
		waitFor(() -> rows(list).getCount() == 1);
		// The like button of a liked row is shown selected.
		assertTrue(rows(list).getView(0, null, list).findViewById(R.id.content_like_from_list).isSelected());

		// liked in the viewer
		Intent open = new Intent(app, NotebookViewerActivity.class).putExtra("content_id", second).putExtra("selectTab", "pages");
		NotebookViewerActivity viewer = start(open);
		StickersImageViewPager pager = (StickersImageViewPager) viewer.findViewById(R.id.notebook_viewer_pager);
		waitFor(() -> pager.getContentInfo() != null);
		// Liking in the viewer adds the row to the open liked list without a pull.
		viewer.requireChangeLikeFromActionView(true);
		// The newly liked notebook comes first, so 公开乙 is row 0.
		waitFor(() -> rows(list).getCount() == 2);
		assertTrue(row(list, 0), row(list, 0).startsWith("公开乙"));
		viewer.finish();

		// sorted by likes, stored
		liked.findViewById(R.id.content_private_like_sort_button).performClick();
		// Item 3 is likes descending: 公开甲 with 2 likes comes before 公开乙 with 1.
		chooseInDialog(3);
		waitFor(() -> rows(list).getCount() == 2 && row(list, 0).startsWith("公开甲"));
		assertEquals("like_desc", AppKeyValue.getUser(app, AppKeyValue.getCommon(app, "user_id"), "my_note_like_sort_key", ""));

		liked.findViewById(R.id.content_private_like_search_button).performClick();
		EditText search = (EditText) liked.findViewById(R.id.content_private_like_search_edit_text);
		search(search, "乙");
		waitFor(() -> rows(list).getCount() == 1 && row(list, 0).startsWith("公开乙"));
		// Position 1 of the full list is data row 0, the single search result.
		list.performItemClick(null, 1, 0);
		assertEquals(second, waitForStart(NotebookViewerActivity.class).getIntExtra("content_id", 0));

		// unliked: the row goes, as on the server
		rows(list).getView(0, null, list).findViewById(R.id.content_like_from_list).performClick();
		// Tapping the selected like button unlikes, and the row leaves the list and the server's
		// liked list.
		waitFor(() -> rows(list).getCount() == 0);
		assertTrue(!callAs(me(), "/notebook/notebook/getLikedNoteList").contains("公开乙"));
	}

	@Test
	public void likedNotebookShowsItsOwnCover() throws Exception {
		MainActivity main = guest();
		// A notebook with a cover of its own ("file").
		int id = new JSONObject(upload("/notebook/notebook/saveNotebook?auth_token=" + otherUser() + "&name=cover"
				+ "&public_flg=true&country_key=cn&languages_key=zh&grade_number=1&subject_number=1", "cover.jpg"))
				.getJSONObject("contentInfo").getInt("id");
		// This user likes the other user's notebook, whose cover was uploaded with it.
		callAs(me(), "/notebook/notebook/likeNotebook?like_value=true&contentId=" + id);
		PrivateContentsFragment tab = contentTab(main);
		innerTab(tab, 1);
		ListView list = list(tab.mLikeView, R.id.content_private_like_list);
		waitFor(() -> rows(list).getCount() == 1);
		// a new row each try: the image loader drops one of two loads of a picture that overlap, as the list's own row loads too
		waitFor(() -> {
			ImageView cover = (ImageView) rows(list).getView(0, null, list).findViewById(R.id.content_thumb);
			return cover.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) cover.getDrawable()).getBitmap() != null;
		});
	}

	@Test
	public void latestMessagesAndCommentsWithUnreadBadges() throws Exception {
		MainActivity main = guest();
		String other = otherUser();
		// The notebook is this user's, shared with the other user so that user can leave a message
		// on it.
		int messaged = notebook(me(), "留言本");
		callAs(me(), "/api/v1/contents/" + messaged + "/share", "friend_id", "" + userId(other));
		callAs(other, "/notebook/notebook/requestCreateMessage?contentId=" + messaged, "message", "你好，这是一条新留言");
		int commented = publish(me(), "评论本", "cn", "zh", 1, 1);
		callAs(other, "/notebook/notebook/saveNoteComment?contentId=" + commented, "message", "写得真好");
		PrivateContentsFragment tab = contentTab(main);

		View personal = tab.mPersonalView;
		personal.findViewById(R.id.content_private_personal_latest_messages_button).performClick();
		ContentsLatestMessagesView messages = tab.mPersonalView.getContentsLatestMessagesView();
		// the panels hide the notebook list under them
		assertEquals(PixelFormat.OPAQUE, messages.getBackground().getOpacity());
		assertEquals(PixelFormat.OPAQUE, tab.mLikeView.getContentsLatestCommentsView().getBackground().getOpacity());
		ListView list = list(messages, R.id.contents_latest_messages_list);
		waitFor(() -> rows(list).getCount() == 1);
		// The row shows the notebook name, two more lines and then the message.
		assertTrue(row(list, 0), row(list, 0).matches("留言本\n.*\n.*\n你好，这是一条新留言\n"));
		assertEquals(View.VISIBLE, rows(list).getView(0, null, list).findViewById(R.id.contents_latest_messages_cell_new_badge).getVisibility());
		TextView personalTab = (TextView) ((ViewGroup) tab.getView().findViewById(R.id.content_private_inner_tab_bar)).getChildAt(0);
		TextView footer = (TextView) main.findViewById(R.id.main_footer_content_badge);
		// One unread message shows in the personal tab's title and in the footer badge.
		assertEquals("个 人 (1)", personalTab.getText().toString());
		assertEquals("1", footer.getText().toString());
		// Position 1 is the first message row, which opens the viewer on its messages tab.
		list.performItemClick(null, 1, 0);
		Intent viewer = waitForStart(NotebookViewerActivity.class);
		assertEquals(messaged, viewer.getIntExtra("content_id", 0));
		assertEquals("messages", viewer.getStringExtra("selectTab"));

		// the viewer, closed after the messages were read
		PageMessage latest = new PageMessage();
		latest.createdAt = "2026-01-01T12:30:00Z";
		// The message is 31 characters long, so the row shows only its first 30.
		latest.message = "一条很长的回复，一条很长的回复，一条很长的回复，一条很长的回复";
		LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("ARCNotificationChangeContentUnreadCount")
				.putExtra("content_id", messaged).putExtra("clear_unread_count", true).putExtra("latest_message", latest));
		// With clear_unread_count the row's new badge goes, the tab title loses its count and the
		// footer badge is hidden.
		waitFor(() -> rows(list).getView(0, null, list).findViewById(R.id.contents_latest_messages_cell_new_badge).getVisibility() == View.GONE);
		assertTrue(row(list, 0), row(list, 0).endsWith(latest.message.substring(0, 30) + "\n"));
		assertEquals("个 人", personalTab.getText().toString());
		assertEquals(View.INVISIBLE, footer.getVisibility());

		innerTab(tab, 1);
		tab.mLikeView.findViewById(R.id.content_private_like_latest_comments_button).performClick();
		ListView comments = list(tab.mLikeView.getContentsLatestCommentsView(), R.id.contents_latest_messages_list);
		waitFor(() -> rows(comments).getCount() == 1);
		assertTrue(row(comments, 0), row(comments, 0).matches("评论本\n.*\n.*\n写得真好\n"));
		// A comment row opens the viewer on its comments tab.
		comments.performItemClick(null, 1, 0);
		viewer = waitForStart(NotebookViewerActivity.class);
		assertEquals(commented, viewer.getIntExtra("content_id", 0));
		assertEquals("comments", viewer.getStringExtra("selectTab"));
	}

	@Test
	public void hiddenTabLoadsNothingAndBackClosesPanels() throws Exception {
		MainActivity main = guest();
		int liked = publish(otherUser(), "喜欢的笔记", "cn", "zh", 1, 1);
		callAs(me(), "/notebook/notebook/likeNotebook?like_value=true&contentId=" + liked);
		PrivateContentsFragment tab = contentTab(main);
		ListView likes = list(tab.mLikeView, R.id.content_private_like_list);
		// Leaving for the timeline at once means the liked list, a hidden inner tab, should never
		// load.
		main.findViewById(R.id.main_footer_timeline_button).performClick();
		// Half a second of real time gives any load a chance to arrive before the count is
		// checked.
		long end = System.currentTimeMillis() + 500;
		waitFor(() -> System.currentTimeMillis() > end);
		assertEquals(0, rows(likes).getCount());

		main.findViewById(R.id.main_footer_content_button).performClick();
		// Showing the liked tab makes it load, so its one liked notebook appears.
		innerTab(tab, 1);
		waitFor(() -> rows(likes).getCount() == 1);
		View comments = tab.mLikeView.getContentsLatestCommentsView();
		tab.mLikeView.findViewById(R.id.content_private_like_latest_comments_button).performClick();
		// Back closes an open panel first, and the content tab stays selected.
		main.onBackPressed();
		assertEquals(View.GONE, comments.getVisibility());
		assertTrue(main.findViewById(R.id.main_footer_content_button).isSelected());

		innerTab(tab, 0);
		View messages = tab.mPersonalView.getContentsLatestMessagesView();
		tab.mPersonalView.findViewById(R.id.content_private_personal_latest_messages_button).performClick();
		assertEquals(View.VISIBLE, messages.getVisibility());
		main.onBackPressed();
		assertEquals(View.GONE, messages.getVisibility());
		assertTrue(main.findViewById(R.id.main_footer_content_button).isSelected());
		// with no panel open, Back is MainActivity's: it leaves the tab and opens no panel
		main.onBackPressed();
		// The third Back is handled by the main activity and leaves the tab; it must not reopen
		// the messages panel.
		waitFor(() -> !main.findViewById(R.id.main_footer_content_button).isSelected());
		assertEquals(View.GONE, messages.getVisibility());
	}
}
