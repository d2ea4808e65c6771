/*
 * Drives the main screen's timeline tab against a server on which other users publish, comment and
 * follow. open() starts MainActivity and stores the activity, the pull-to-refresh wrapper, its
 * ListView and the TimelinesAdapter in fields that item, find, tap, tapRow and tab read, so each
 * test must reach open() first, directly or through everyKind or fullFirstPage. everyKind builds a
 * timeline holding each display type. fullFirstPage builds one longer than a page. tapRow and tap
 * click a freshly built cell and return the next Intent started.
 */
package com.bririlia.daniubiji.maintab;

import static com.bririlia.daniubiji.maintab.ContentTabTest.footer;
import static com.bririlia.daniubiji.maintab.ContentTabTest.list;
import static com.bririlia.daniubiji.maintab.ContentTabTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.callback.AjaxStatus;

import com.bririlia.daniubiji.ApiClient;
import com.bririlia.daniubiji.AppTest;
import com.bririlia.daniubiji.AppTestRunner;
import com.bririlia.daniubiji.MainActivity;
import com.bririlia.daniubiji.R;
import com.bririlia.daniubiji.KVS.AppKeyValue;
import com.bririlia.daniubiji.model.ActivityEntry;
import com.bririlia.daniubiji.notebook.NotebookViewerActivity;
import com.bririlia.daniubiji.ui.WalkThroughActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.lang.reflect.Constructor;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Test;

/** The timeline tab on timelines made by other users' actions on the server. */
public class TimelineTest extends AppTest {
	/**
	 * The four fields are reassigned by every open(); the helpers below always read the latest
	 * screen.
	 */
	private MainActivity main;
	private PullToRefreshListView ptr;
	private ListView list;
	private TimelinesAdapter timeline;

	@Test
	public void firstPageThenOlderOnesByReadMoreThenNewerOnesByPull() throws Exception {
		String a = otherUser();
		// 20 entries fill the first page, with the newest, the twentieth comment, on top.
		int notebook = fullFirstPage(a);
		assertEquals(20, timeline.getCount());
		assertEquals("评论20", item(0).titleText);

		// Scrolled to the end: the older entries come once, after the first page.
		scrollToEnd(ptr);
		waitFor(() -> timeline.getCount() > 20);
		String titles = "";
		for (int i = 0; i < timeline.getCount(); i++) {
			// Ids must fall strictly from top to bottom, so entries are newest first and none of
			// the first page came twice after read more.
			assertTrue(i == 0 || item(i).id < item(i - 1).id);
			titles += item(i).titleText + "\n";
		}
		// The older page reaches back to the first comment, A's publish entry and the welcome
		// entry.
		assertTrue(titles, titles.contains("评论1\n") && titles.contains("公开了笔记《数学笔记》") && titles.contains("欢迎使用"));

		// Pulled down at the top: only the newer entry comes, on top.
		int count = timeline.getCount();
		comment(a, notebook, "最新评论");
		// Back to the top, with one wait before pulling, so the pull refreshes from the head of
		// the list.
		list.setSelection(0);
		waitFor(() -> true);
		pull(ptr);
		waitFor(() -> timeline.getCount() > count);
		// The pull must add exactly the one newer comment, on top.
		assertEquals(count + 1, timeline.getCount());
		assertEquals("最新评论", item(0).titleText);
	}

	@Test
	public void cellsShowTheirData() throws Exception {
		everyKind();
		// Type 0 is the new-version entry, ending in its published line and update button text.
		assertTrue(shown(0, null), shown(0, null).contains("新版本 ") && shown(0, null).endsWith("已发布\n更新\n"));
		assertTrue(shown(5, null).contains("推荐笔记\nA的英语\n"));
		assertTrue(shown(2, null).contains("公开了笔记《A的英语》\nA的英语\n"));
		assertTrue(shown(3, null).contains("欢迎使用"));
		String comments = shown(4, null);
		assertTrue(comments, comments.contains("写得好") && comments.contains("很有用") && comments.contains("查看更多评论"));
		assertTrue(comments, comments.contains("评论了《我的语文》") && comments.contains("评论了《我的数学》"));
		String messages = "";
		for (int i = 0; i < timeline.getCount(); i++)
			if (item(i).displayType == 1)
				messages += shownText(timeline.getView(i, null, list));
		assertTrue(messages, messages.contains("A的英语\nA的评论\n") && messages.contains("我的语文\n留言\n"));

		// Relationships: mine with one more; A's in a recycled cell has no "more".
		int mine = find(6), his = mine + 1;
		View cell = timeline.getView(mine, null, list);
		assertTrue(shownText(cell), shownText(cell).contains("关注了你\n") && shownText(cell).contains("查看其他 1 人\n"));
		assertTrue(item(his).titleText.contains("关注了用户"));
		// Binding A's entry into the cell just used for mine must drop the "查看" text left from
		// that binding.
		String recycled = shownText(timeline.getView(his, cell, list));
		assertTrue(recycled, recycled.contains(item(his).titleText) && !recycled.contains("查看"));
	}

	@Test
	public void rowsAndButtonsOpenTheirTargets() throws Exception {
		int[] ids = everyKind();
		// Type 2, A's publish entry, opens A's notebook on its pages tab.
		Intent opened = tapRow(find(2));
		assertEquals(ids[0], opened.getIntExtra("content_id", 0));
		assertEquals("pages", opened.getStringExtra("selectTab"));
		for (int i = 0; i < timeline.getCount(); i++)
			if (item(i).displayType == 1)
				assertEquals(item(i).subText.equals("A的英语") ? "pages" : "messages", tapRow(i).getStringExtra("selectTab"));
		// Type 3, the welcome entry, opens the walkthrough with hint event_first.
		opened = tapRow(find(3));
		assertEquals(WalkThroughActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("event_first", opened.getStringExtra("hint_type"));
		String link = item(find(7)).mainImage.getString("link");
		// Type 7, the banner, opens its announced link from both the row and the main image.
		assertEquals(link, tapRow(find(7)).getDataString());
		assertEquals(link, tap(find(7), R.id.timeline_main_image).getDataString());
		// The version entry's link button opens an .apk URL.
		assertTrue(tap(find(0), R.id.timeline_text_link_button).getDataString().endsWith(".apk"));

		Intent comments = tap(find(4), R.id.timeline_summary_comments_item);
		assertEquals("comments", comments.getStringExtra("selectTab"));
		// Either of my two notebooks may come first in the comments summary.
		assertTrue(comments.getIntExtra("content_id", 0) == ids[1] || comments.getIntExtra("content_id", 0) == ids[2]);
		// Read more passes the entry's date_key on, so the next screen can load that day's
		// comments.
		assertEquals(item(find(4)).subData.getString("date_key"),
				tap(find(4), R.id.timeline_summary_comments_read_more).getStringExtra("date_key"));
		// The first relationship item is C, ids[5], the later of my two followers.
		assertEquals(ids[5], tap(find(6), R.id.timeline_summary_relationships_item).getIntExtra("user_id", 0));
		assertEquals(item(find(6)).subData.getString("summary_key"),
				tap(find(6), R.id.timeline_summary_relationships_read_more).getStringExtra("summary_key"));
		// Type 5, the recommended item, opens the viewer on A's notebook.
		opened = tap(find(5), R.id.timeline_recommended_contents_item);
		assertEquals(NotebookViewerActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(ids[0], opened.getIntExtra("content_id", 0));
	}

	@Test
	public void commentsOfADayOpenTheirNotebooks() throws Exception {
		int[] ids = everyKind();
		ContentCommentsActivity day = start(tap(find(4), R.id.timeline_summary_comments_read_more));
		ListView rows = list(day.getWindow().getDecorView(), R.id.simple_list_activity_list);
		waitFor(() -> rows(rows).getCount() == 2);
		String shown = shownText(day.getWindow().getDecorView());
		assertTrue(shown, shown.startsWith("笔记评论\n"));
		// Users are named "用户" followed by their id.
		assertTrue(shown, shown.contains("用户" + ids[3] + " 评论了《我的语文》\n用户" + ids[3] + "\n"));
		assertTrue(shown, shown.contains("很有用") && shown.contains("评论了《我的数学》"));
		// Position 1 is the first row after the list's header.
		rows.performItemClick(rows.getChildAt(1), 1, 0);
		Intent opened = waitForStart(NotebookViewerActivity.class);
		assertEquals("comments", opened.getStringExtra("selectTab"));
		assertTrue(opened.getIntExtra("content_id", 0) == ids[1] || opened.getIntExtra("content_id", 0) == ids[2]);
	}

	@Test
	public void commentsOfADayTellTheTimeOfANoonComment() throws Exception {
		// the latest 12:30 UTC that has passed
		long now = System.currentTimeMillis(), day = DateUtils.DAY_IN_MILLIS;
		// Integer division truncates to midnight UTC, since epoch milliseconds count from it;
		// 12:30 is added, and a time still ahead falls back a day. At 08:00 UTC this gives
		// yesterday 12:30, 19.5 hours back.
		long noon = now / day * day + 12 * DateUtils.HOUR_IN_MILLIS + 30 * DateUtils.MINUTE_IN_MILLIS;
		if (noon > now)
			noon -= day;
		SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		// The adapter is fed JSON directly, with no server; the time is the commenter's
		// created_at.
		ContentCommentsAdapter comments = new ContentCommentsAdapter(app);
		comments.add(new JSONObject().put("content", new JSONObject().put("id", 1).put("name", "我的语文"))
				.put("commenter", new JSONObject().put("id", 2).put("name", "小明").put("created_at", utc.format(noon))));
		View row = comments.getView(0, null, null);
		String time = ((TextView) row.findViewById(R.id.timeline_summary_comments_item_user_time)).getText().toString();
		// The row must show the relative span at minute resolution, measured from the same now.
		assertEquals(DateUtils.getRelativeTimeSpanString(noon, now, DateUtils.MINUTE_IN_MILLIS).toString(), time);
	}

	@Test
	public void newRelationshipsShowUsersAndOpenProfiles() throws Exception {
		int[] ids = everyKind();
		SummaryRelationshipsActivity more = start(tap(find(6), R.id.timeline_summary_relationships_read_more));
		ListView rows = list(more.getWindow().getDecorView(), R.id.simple_list_activity_list);
		waitFor(() -> rows(rows).getCount() == 2);
		String shown = shownText(more.getWindow().getDecorView());
		// (?s) lets .* cross lines; C, the later follower, must be listed above B.
		assertTrue(shown, shown.startsWith("新的关注\n") && shown.matches("(?s).*用户" + ids[5] + "关注了你\n.*用户" + ids[4] + "关注了你\n.*"));
		// Position 2 is B, the second row after the header.
		rows.performItemClick(rows.getChildAt(2), 2, 0);
		assertEquals(ids[4], waitForStart(ProfileActivity.class).getIntExtra("user_id", 0));
	}

	@Test
	public void refreshesAfterAFollowAndOnTheRefreshBroadcast() throws Exception {
		// B follows me before open(), so the fresh timeline holds that relationship with a
		// follow-back button.
		close(guest());
		String b = otherUser();
		follow(b, Integer.parseInt(ApiClient.getInstance(app).userId));
		open();
		publish(b, "B的新笔记", "cn", "zh", 1, 1);
		View cell = timeline.getView(find(6), null, list);
		// Following B back must refresh the timeline, bringing B's notebook, published after
		// open(), to the top.
		cell.findViewById(R.id.follow_button_follow).performClick();
		waitFor(() -> item(0).titleText.contains("B的新笔记"));

		comment(b, item(0).contextId, "B的评论");
		// The receiver class is not public, so reflection reaches its MainActivity constructor;
		// calling onReceive directly runs it as the refresh broadcast would.
		Constructor<?> receiver = Class.forName("com.bririlia.daniubiji.TimelineRefreshReceiver")
				.getDeclaredConstructor(MainActivity.class);
		receiver.setAccessible(true);
		((BroadcastReceiver) receiver.newInstance(main)).onReceive(main, new Intent());
		waitFor(() -> item(0).titleText.equals("B的评论"));
	}

	@Test
	public void failedReadMoreOffersReload() throws Exception {
		fullFirstPage(otherUser());
		scrollToEnd(ptr);
		// the network's part: no reply to the next page
		tab().requestTimelinesCallback(null, null, new AjaxStatus(AjaxStatus.NETWORK_ERROR, "network error"));
		assertTrue(footer(list), footer(list).contains("reload"));
	}

	@Test
	public void aTimeAfterNoonIsThatLongAgo() throws Exception {
		close(guest());
		open();
		// Today's 12:00 UTC, or yesterday's if it hasn't come, written into the top entry in the
		// ISO form with Z.
		ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC), noon = now.withHour(12).withMinute(0).withSecond(0).withNano(0);
		if (noon.isAfter(now))
			noon = noon.minusDays(1);
		item(0).createdAt = noon.format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'"));
		TextView time = (TextView) timeline.getView(0, null, list).findViewById(R.id.timeline_time);
		assertEquals(DateUtils.getRelativeTimeSpanString(noon.toInstant().toEpochMilli(), System.currentTimeMillis(),
				DateUtils.MINUTE_IN_MILLIS).toString(), time.getText().toString());
	}

	@Test
	public void aNewViewOfTheTabLoadsItsList() throws Exception {
		close(guest());
		open();
		Fragment tab = tab();
		// Detaching and attaching rebuilds the fragment's view; the new ListView must get its
		// adapter and rows again, with the welcome entry first.
		main.getSupportFragmentManager().beginTransaction().detach(tab).commitNow();
		main.getSupportFragmentManager().beginTransaction().attach(tab).commitNow();
		ListView again = list(tab.getView(), R.id.timeline_list);
		waitFor(() -> again.getAdapter() != null && rows(again).getCount() > 0);
		assertTrue(shownText(rows(again).getView(0, null, again)).contains("欢迎使用"));
	}

	/**
	 * A timeline with every kind of entry, opened fresh. Returns the ids of A's notebook, my two
	 * notebooks, and of the users A, B, C.
	 */
	private int[] everyKind() throws Exception {
		close(guest());
		// The guest's numeric id, read after close(guest()), is the target of B's and C's follows.
		int myId = Integer.parseInt(ApiClient.getInstance(app).userId);
		String a = otherUser(), b = otherUser(), c = otherUser();
		follow(me(), userId(a));
		int mine1 = publish(me(), "我的语文", "cn", "zh", 1, 1), mine2 = publish(me(), "我的数学", "cn", "zh", 1, 1);
		int his = publish(a, "A的英语", "cn", "zh", 1, 1);
		comment(a, his, "A的评论");
		comment(a, mine1, "写得好");
		comment(b, mine2, "很有用");
		// A message rather than a comment on my notebook, shown as a type-1 row that opens
		// messages.
		callAs(b, "/notebook/notebook/requestCreateMessage?contentId=" + mine1, "message", "留言");
		follow(a, userId(b));
		// Two followers of mine give the relationship entry its one more.
		follow(b, myId);
		follow(c, myId);
		// The banner link and the recommendation both point at A's notebook.
		AppTestRunner.server().announce("http://127.0.0.1/banner/" + his);
		AppTestRunner.server().recommend("推荐笔记", his);
		// A newer version on every timeline, then the app's own one again (no update dialog).
		JSONObject version = new JSONObject(call("/notebook/user/getLastVersion"));
		AppTestRunner.server().publishVersion(version.getInt("versionCode") + 1, "2.0", -1, "");
		AppTestRunner.server().publishVersion(version.getInt("versionCode"), version.getString("versionName"),
				version.getInt("mandatory"), version.getString("releaseNotes"));
		open();
		// Order: A's notebook, my two notebooks, then users A, B and C.
		return new int[] { his, mine1, mine2, userId(a), userId(b), userId(c) };
	}

	/** Opens the app again, as a user would, and waits for its first timeline page. */
	/**
	 * User a, whom I follow, published a notebook and commented on it 20 times; the timeline is
	 * opened fresh. Returns the notebook's id.
	 */
	private int fullFirstPage(String a) throws Exception {
		// 20 comments plus the publish and welcome entries make 22, more than the first page of
		// 20.
		close(guest());
		follow(me(), userId(a));
		int notebook = publish(a, "数学笔记", "cn", "zh", 1, 1);
		for (int i = 1; i <= 20; i++)
			comment(a, notebook, "评论" + i);
		open();
		return notebook;
	}

	/**
	 * Replaces all four fields; the waitFor condition stores the adapter once it has rows, so a
	 * later call never reads the previous screen's adapter.
	 */
	private void open() {
		main = start(new Intent(app, MainActivity.class));
		ptr = (PullToRefreshListView) main.findViewById(R.id.timeline_list);
		list = ptr.getRefreshableView();
		waitFor(() -> list.getAdapter() != null
				&& (timeline = (TimelinesAdapter) rows(list)).getCount() > 0);
	}

	private TimelineTabFragment tab() {
		return (TimelineTabFragment) main.getSupportFragmentManager().findFragmentByTag("timeline");
	}

	private ActivityEntry item(int position) {
		return (ActivityEntry) timeline.getItem(position);
	}

	/**
	 * First position with the type, top down; the type must be present, as the loop has no bound.
	 */
	private int find(int displayType) {
		for (int i = 0;; i++)
			if (item(i).displayType == displayType)
				return i;
	}

	private String shown(int displayType, View convertView) {
		return shownText(timeline.getView(find(displayType), convertView, list));
	}

	private Intent tapRow(int position) {
		// Position + 1 because the ListView counts the pull header at 0, while timeline is the
		// unwrapped adapter.
		list.performItemClick(timeline.getView(position, null, list), position + 1, timeline.getItemId(position));
		return nextStarted();
	}

	private Intent tap(int position, int viewId) {
		// A freshly built cell, so the click runs the bindings for this position.
		View cell = timeline.getView(position, null, list);
		(cell.getId() == viewId ? cell : cell.findViewById(viewId)).performClick();
		return nextStarted();
	}

	private String me() {
		// The guest's token from the app's key-value store, for acting as me on the server.
		return AppKeyValue.getCommon(app, "auth_token");
	}

	/**
	 * Comments on the notebook as the user of the given token.
	 */
	private static void comment(String token, int contentId, String message) throws Exception {
		callAs(token, "/notebook/notebook/saveNoteComment?contentId=" + contentId, "message", message);
	}
}
