/*
 * Tests the public-notebook search screen and a user's public list against the test server. Each
 * test publishes notebooks as other users, signs in as a guest, and opens SearchPublicActivity or
 * PublicContentListActivity. It then waits on the adapter counts of the screen's grid or list. A
 * search grid always holds one cell beyond the notebooks, so n results read as n + 1. The user
 * list adds three extra rows, so 20 notebooks read as 23. Server refusals are produced by signing
 * the session out before the action.
 */
package com.bririlia.daniubiji.maintab;

import static com.bririlia.daniubiji.maintab.PublicTabTest.choose;
import static com.bririlia.daniubiji.maintab.PublicTabTest.likes;
import static com.bririlia.daniubiji.maintab.PublicTabTest.name;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.bririlia.daniubiji.ApiClient;
import com.bririlia.daniubiji.AppTest;
import com.bririlia.daniubiji.AppUtils;
import com.bririlia.daniubiji.MainActivity;
import com.bririlia.daniubiji.R;
import com.bririlia.daniubiji.model.NotebookDetail;
import com.bririlia.daniubiji.notebook.NotebookViewerActivity;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.net.URLEncoder;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class SearchPublicTest extends AppTest {

	/**
	 * Unwraps the pull-to-refresh wrapper to the plain GridView whose adapter holds the results,
	 * including the trailing extra cell.
	 */
	static GridView grid(SearchPublicActivity search) {
		return ((PullToRefreshGridView) search.findViewById(R.id.content_public_list)).getRefreshableView();
	}

	/**
	 * Types the query into the screen's search box through the shared helper that takes an
	 * EditText.
	 */
	static void search(SearchPublicActivity search, String query) {
		search((EditText) search.findViewById(R.id.content_public_search_edit_text), query);
	}

	@Test
	public void searchReplacesResultsAndPages() throws Exception {
		// The nanosecond suffix keeps the word unique, so only this test's notebooks match it.
		String a = otherUser(), word = "光合作用" + System.nanoTime();
		// 21 notebooks numbered 00 to 20, one more than a first page, plus one below whose name
		// only ends in the word: 22 matches in all.
		for (int i = 0; i <= 20; i++)
			publish(a, String.format("%s%02d", word, i), "cn", "zh", 7, 6);
		publish(a, "细胞分裂" + word, "cn", "zh", 7, 6);
		guest();
		// As the search tab opens it.
		SearchPublicActivity search = start(new Intent(app, SearchPublicActivity.class));
		GridView grid = grid(search);
		// An empty query only shows a toast.
		search(search, "");
		assertEquals("请输入搜索关键词", ShadowToast.getTextOfLatestToast());
		// Gives a request, had the empty query sent one, time to change the grid; a count of 1 is
		// the extra cell alone.
		Thread.sleep(300);
		waitFor(() -> true);
		assertEquals(1, grid.getAdapter().getCount());

		search(search, word);
		// A first page of 20 notebooks plus the extra cell.
		waitFor(() -> grid.getAdapter().getCount() == 21);
		scrollToEnd((PullToRefreshGridView) search.findViewById(R.id.content_public_list));
		// All 22 matches plus the cell make 23; index 21 is the last notebook and it is the one
		// numbered 00, so results come newest first.
		waitFor(() -> grid.getAdapter().getCount() == 23);
		assertEquals(word + "00", name(grid, 21));
		// A new query replaces the results instead of appending: one match plus the cell gives 2.
		search(search, "细胞分裂" + word);
		waitFor(() -> grid.getAdapter().getCount() == 2);
		assertEquals("细胞分裂" + word, name(grid, 0));

		// Liking from a freshly built cell must reach the server, whose like count for the
		// notebook becomes 1.
		grid.getAdapter().getView(0, null, grid).findViewById(R.id.content_public_cell_like_button).performClick();
		waitFor(() -> likes(a, "细胞分裂" + word) == 1);
		NotebookDetail found = (NotebookDetail) grid.getAdapter().getItem(0);
		// Tapping a result must open the viewer with that notebook's id as content_id.
		grid.performItemClick(null, 0, 0);
		assertEquals(found.id, waitForStart(NotebookViewerActivity.class).getIntExtra("content_id", -1));
	}

	@Test
	public void failedSearchOffersReloadAndLaterSearchesRun() throws Exception {
		String word = "叶绿体" + System.nanoTime();
		publish(otherUser(), word, "cn", "zh", 7, 6);
		guest();
		SearchPublicActivity search = start(new Intent(app, SearchPublicActivity.class));
		GridView grid = grid(search);
		ApiClient me = ApiClient.getInstance(app);
		// The session was ended elsewhere: the server refuses the search.
		callAs(me.authToken, "/notebook/user/requestSignOut");
		// The refused search must turn the first cell into the progress cell with its read-more
		// button visible, offering a reload.
		search(search, word);
		waitFor(() -> grid.getAdapter().getView(0, null, grid).findViewById(R.id.list_progress_cell_read_more_button)
				.getVisibility() == View.VISIBLE);
		// Signed in again: the next search runs.
		me.authToken = otherUser();
		// After the failure the screen still searches; with the fresh user's token the same query
		// yields one match plus the cell.
		search(search, word);
		waitFor(() -> grid.getAdapter().getCount() == 2);
		assertEquals(word, name(grid, 0));
	}

	@Test
	public void refusedLikeShowsTheNotebookAsBefore() throws Exception {
		String word = "核糖体" + System.nanoTime();
		publish(otherUser(), word, "cn", "zh", 7, 6);
		guest();
		// The first_query extra starts the search as the screen opens, without typing.
		SearchPublicActivity search = start(new Intent(app, SearchPublicActivity.class).putExtra("first_query", word));
		GridView grid = grid(search);
		waitFor(() -> grid.getAdapter().getCount() == 2);
		// The session was ended elsewhere: the server refuses the like.
		callAs(ApiClient.getInstance(app).authToken, "/notebook/user/requestSignOut");
		// The like is refused, so the notebook must end as before: not liked and with 0 likes.
		grid.getAdapter().getView(0, null, grid).findViewById(R.id.content_public_cell_like_button).performClick();
		NotebookDetail notebook = (NotebookDetail) grid.getAdapter().getItem(0);
		waitFor(() -> !notebook.like);
		assertEquals(0, notebook.countData.optInt("like"));
	}

	@Test
	public void searchOpenedWithoutQueryCountsEachCommentOnce() throws Exception {
		String word = "线粒体" + System.nanoTime();
		int id = publish(otherUser(), word, "cn", "zh", 7, 6);
		guest();
		// Built through an ActivityController so the test can drive pause, stop, restart and
		// resume by hand.
		ActivityController<SearchPublicActivity> screen = Robolectric.buildActivity(SearchPublicActivity.class,
				new Intent(app, SearchPublicActivity.class)).setup();
		GridView grid = grid(screen.get());
		search(screen.get(), word);
		waitFor(() -> grid.getAdapter().getCount() == 2);
		// The broadcast the viewer sends after a new comment; the screen adds new_comments_count
		// to the comment count of the notebook with content_id.
		Intent comment = new Intent("ARCNotificationCreatedComment").putExtra("content_id", id).putExtra("new_comments_count", 1);
		LocalBroadcastManager.getInstance(app).sendBroadcast(comment);
		waitFor(() -> true);
		assertEquals(1, ((NotebookDetail) grid.getAdapter().getItem(0)).countData.optInt("comment"));
		// To the notebook viewer and back (restart also starts it).
		screen.pause().stop().restart().resume();
		// After the restart one more broadcast must raise the count to 2, not 3, so a receiver
		// must not be registered twice; the grid must still hold one match plus the cell.
		LocalBroadcastManager.getInstance(app).sendBroadcast(comment);
		waitFor(() -> true);
		assertEquals(2, grid.getAdapter().getCount());
		assertEquals(2, ((NotebookDetail) grid.getAdapter().getItem(0)).countData.optInt("comment"));
	}

	@Test
	public void userPublicListSortsPagesAndRefreshes() throws Exception {
		String a = otherUser(), b = otherUser();
		int userId = userId(a);
		for (int i = 0; i <= 20; i++)
			publish(a, String.format("列表笔记%02d", i), "cn", "zh", 4, 2);
		int viewed = publish(a, "浏览最多的笔记", "cn", "zh", 4, 2);
		// B opens the page info once, giving this notebook the most views.
		callAs(b, "/notebook/notebook/getPageInfo?contentId=" + viewed);
		int liked = publish(a, "喜欢最多的笔记", "cn", "zh", 4, 2);
		// B likes this one, giving it the most likes.
		callAs(b, "/notebook/notebook/likeNotebook?like_value=true&contentId=" + liked);
		MainActivity main = guest();
		// pv_desc asks for the most viewed first.
		AppUtils.openPublicContentList(main, userId, "pv_desc");
		PublicContentListActivity list = start(waitForStart(PublicContentListActivity.class));
		PullToRefreshListView pullList = (PullToRefreshListView) list.findViewById(R.id.simple_list_activity_list);
		ListView rows = pullList.getRefreshableView();
		// The list counts a pull header and two footers besides the notebooks.
		waitFor(() -> rows.getAdapter().getCount() == 23);
		// Position 0 is the pull header, so 1 is the top notebook: 20 of the 23 notebooks plus
		// three extra rows make 23.
		assertEquals("浏览最多的笔记", ((NotebookDetail) rows.getAdapter().getItem(1)).name);
		scrollToEnd(pullList);
		// The next page brings the other 3 notebooks: 23 plus 3 rows gives 26.
		waitFor(() -> rows.getAdapter().getCount() == 26);
		pull(pullList);
		// Pulling reloads from the first page, back to 20 notebooks and 23 rows.
		waitFor(() -> rows.getAdapter().getCount() == 23);

		// The right navigation button offers the sort orders; after choosing most liked, the liked
		// notebook must be at position 1 of a reloaded first page.
		list.findViewById(R.id.navigation_bar_right_text_button).performClick();
		choose("最多人喜欢的");
		waitFor(() -> rows.getAdapter().getCount() == 23 && "喜欢最多的笔记".equals(((NotebookDetail) rows.getAdapter().getItem(1)).name));
		rows.performItemClick(null, 1, 0);
		assertEquals(liked, waitForStart(NotebookViewerActivity.class).getIntExtra("content_id", -1));
	}

	@Test
	public void likesAndCommentsElsewhereUpdateTheLists() throws Exception {
		String a = otherUser(), title = "实时笔记" + System.nanoTime();
		// A notebook with a cover of its own ("file").
		int id = new JSONObject(upload("/notebook/notebook/saveNotebook?auth_token=" + a + "&name=" + URLEncoder.encode(title, "UTF-8")
				+ "&public_flg=true&country_key=us&languages_key=en&grade_number=12&subject_number=1", "cover.jpg"))
				.getJSONObject("contentInfo").getInt("id");
		// A's own comment makes the starting comment count 1.
		callAs(a, "/notebook/notebook/saveNoteComment?contentId=" + id, "message", "第一条");
		// Country us, language en and grade 12 match the notebook, so it appears on the public
		// tab.
		MainActivity main = PublicTabTest.openPublicTab(this, "us", "en", 12);
		PublicTabTest.waitForTabs(main);
		ViewGroup rankings = (ViewGroup) main.findViewById(R.id.content_public_top_rankings_wp);
		// Page index 1 is the subject page; its grid then holds the notebook plus the extra cell.
		waitFor(() -> shownText(rankings).contains(title) && PublicTabTest.page(main, 1) != null);
		GridView subject = ((PullToRefreshGridView) PublicTabTest.page(main, 1).findViewById(R.id.content_public_list)).getRefreshableView();
		waitFor(() -> subject.getAdapter().getCount() == 2);

		SearchPublicActivity search = start(new Intent(app, SearchPublicActivity.class).putExtra("first_query", title));
		GridView grid = grid(search);
		waitFor(() -> grid.getAdapter().getCount() == 2);
		View cell = grid.getAdapter().getView(0, null, grid);
		// Waits until the cell's thumbnail holds a loaded bitmap before liking.
		waitFor(() -> ((BitmapDrawable) ((ImageView) cell.findViewById(R.id.content_thumb)).getDrawable()).getBitmap() != null);

		List<Intent> sent = broadcasts("ARCNotificationChangedLike");
		cell.findViewById(R.id.content_public_cell_like_button).performClick();
		// One like must send exactly one change broadcast, carrying the id both as content_id and
		// inside the content_info JSON.
		waitFor(() -> sent.size() == 1);
		assertEquals(id, sent.get(0).getIntExtra("content_id", -1));
		assertEquals(id, new JSONObject(sent.get(0).getStringExtra("content_info")).getInt("id"));
		// The viewer's broadcast of a new comment.
		LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("ARCNotificationCreatedComment")
				.putExtra("content_id", id).putExtra("new_comments_count", 1));

		// The rankings must show like count 1 followed by the title, and comment count 2: A's
		// first comment plus the broadcast's one.
		String counts = "\n喜欢\n1\n" + title + "\n";
		waitFor(() -> shownText(rankings).contains(counts) && shownText(rankings).contains("评论\n2\n"));
		// The subject grid and the search grid must both read 1 like and 2 comments; joining both
		// numbers in one string shows both on a failure.
		for (GridView list : new GridView[] {subject, grid}) {
			JSONObject countData = ((NotebookDetail) list.getAdapter().getItem(0)).countData;
			assertEquals(1 + " " + 2, countData.optInt("like") + " " + countData.optInt("comment"));
		}
	}
}
