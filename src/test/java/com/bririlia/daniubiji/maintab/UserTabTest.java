/*
 * Robolectric tests of the user tab in MainActivity, the profile screen, the friends lists and the
 * friend row adapter, all run against the test server that AppTest talks to. Each test signs in as
 * a guest, creates other users as separate sessions with other(), and sets up follow relations on
 * the server through the sessions' tokens. Only then does it start the screens, wait for their
 * views to match the server, and tap them. Users are passed around as {id, token} string pairs, so
 * every helper that needs a number parses element 0 back. Several checks also confirm through
 * getFollowing that a tap reached the server and not just the screen.
 */
package com.bririlia.daniubiji.maintab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.callback.AjaxStatus;
import com.bririlia.daniubiji.ApiClient;
import com.bririlia.daniubiji.AppTest;
import com.bririlia.daniubiji.AppTestRunner;
import com.bririlia.daniubiji.MainActivity;
import com.bririlia.daniubiji.R;
import com.bririlia.daniubiji.model.FollowUser;
import com.bririlia.daniubiji.notebook.NotebookViewerActivity;
import com.bririlia.daniubiji.ui.FollowButton;
import com.handmark.pulltorefresh.library.PullToRefreshListView;


import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

public class UserTabTest extends AppTest {
	/** A user of another device with the given name: {id, auth_token}. */
	private static String[] other(String name) throws Exception {
		// A fresh session unknown to the app under test; its name is set and its introduction is
		// given three lines, which the profile test relies on when it expects the text cut to two
		// lines and then shown at three.
		String token = otherUser();
		callAs(token, "/notebook/user/requestSaveUserInfo", "name", name, "introduction", "第一行\n第二行\n第三行");
		// The id is turned into a string so the pair holds one type; callers use
		// Integer.parseInt(pair[0]) wherever an extra or a follow call needs the number.
		return new String[] { "" + userId(token), token };
	}

	private static void follow(String[] who, String[] whom) throws Exception {
		// The token of the first user is what the server acts as, and the id of the second is the
		// one followed.
		follow(who[1], Integer.parseInt(whom[0]));
	}

	/** The users that user follows, as the server holds them. */
	private static JSONArray following(String[] user) throws Exception {
		// Read back from getFollowing in the server's order, so tests can index it, such as entry
		// 1 after the first follow in the friends-list test.
		return new JSONObject(callAs(user[1], "/notebook/user/getFollowing")).getJSONArray("users");
	}

	private String[] me() {
		// Valid only after guest() has signed in, since it copies the ApiClient session's current
		// id and token.
		return new String[] { ApiClient.getInstance(app).userId, ApiClient.getInstance(app).authToken };
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Opens the user tab by its footer button; returns the view with that id in it. */
	private static ViewGroup userTab(MainActivity main, int id) {
		// The tab's views are created after the tap, so the lookup below must wait until the
		// requested id is present; the caller's id must name a ViewGroup or the cast fails.
		main.findViewById(R.id.main_footer_user_button).performClick();
		waitFor(() -> main.findViewById(id) != null);
		return (ViewGroup) main.findViewById(id);
	}

	private Intent friendsOf(String[] user, int type) {
		// Type 1 opens the follows list and 2 the followers list, as the titles asserted in
		// friendsListsPageRefreshAndFollow show.
		return new Intent(app, FriendsActivity.class).putExtra("type", type).putExtra("user_id", Integer.parseInt(user[0]));
	}

	/** The follow button of that user's row. */
	private static FollowButton buttonOf(ListView list, String[] user) {
		// Only rows the list has laid out are searched, so a user scrolled out of view ends in the
		// AssertionError below.
		for (int i = 0; i < list.getChildCount(); i++) {
			View button = list.getChildAt(i).findViewById(R.id.user_friend_follow_button);
			// Each follow button carries its row's FollowUser as its tag, and the id is compared
			// as text with the pair's id.
			if (button != null && String.valueOf(((FollowUser) button.getTag()).id).equals(user[0]))
				return (FollowButton) button;
		}
		throw new AssertionError("no row of " + user[0]);
	}

	private Intent profileOf(String[] user) {
		return new Intent(app, ProfileActivity.class).putExtra("user_id", Integer.parseInt(user[0]));
	}

	@Test
	public void userTabShowsMyProfileFollowsAndFollowers() throws Exception {
		// Me follows 小明 and 小明 follows back, so that relation is mutual; 小红 follows me without my
		// following her, which gives 1 follow and 2 followers.
		MainActivity main = guest();
		String[] me = me(), ming = other("小明"), hong = other("小红");
		follow(me, ming);
		follow(ming, me);
		follow(hong, me);
		ViewGroup follows = userTab(main, R.id.my_profile_follows_container);
		ViewGroup followers = (ViewGroup) main.findViewById(R.id.my_profile_followers_container);
		// The followers container fills after the follows one, so the test waits for both of its
		// cells before reading any counts.
		waitFor(() -> followers.getChildCount() == 2);
		assertEquals("用户" + me[0], text(main, R.id.my_profile_name));
		assertEquals("1", text(main, R.id.my_profile_follows_count));
		assertEquals("2", text(main, R.id.my_profile_followers_count));
		assertEquals("小明\n互相关注\n", shownText(follows));
		assertEquals("小明\n互相关注\n小红\n关注\n", shownText(followers));
		// The full-screen progress view must be gone once the profile has loaded.
		assertEquals(View.GONE, main.findViewById(R.id.full_progress_view).getVisibility());

		// taps: a user, the lists, my public notebooks, my profile form
		follows.getChildAt(0).performClick();
		assertEquals(Integer.parseInt(ming[0]), waitForStart(ProfileActivity.class).getIntExtra("user_id", -1));
		main.findViewById(R.id.my_profile_follows_more_link).performClick();
		Intent list = waitForStart(FriendsActivity.class);
		assertEquals(1, list.getIntExtra("type", -1));
		assertEquals(Integer.parseInt(me[0]), list.getIntExtra("user_id", -1));
		main.findViewById(R.id.my_profile_followers_more_link).performClick();
		assertEquals(2, waitForStart(FriendsActivity.class).getIntExtra("type", -1));
		main.findViewById(R.id.profile_count_view_like_count_area).performClick();
		assertEquals("like_desc", waitForStart(PublicContentListActivity.class).getStringExtra("sort_key"));
		main.findViewById(R.id.my_profile_area).performClick();
		assertEquals(Integer.parseInt(me[0]), waitForStart(ProfileFormActivity.class).getIntExtra("user_id", -1));

		// refresh after changes made elsewhere
		callAs(hong[1], "/notebook/user/setFollow?isfollow=false&friendid=" + me[0]);
		follow(other("小刚"), me);
		main.findViewById(R.id.user_tab_header).findViewById(R.id.navigation_bar_left_button).performClick();
		waitFor(() -> shownText(followers).equals("小明\n互相关注\n小刚\n关注\n"));

		// a profile saved by the profile form reaches the tab through its broadcast
		JSONObject saved = new JSONObject(callAs(me[1], "/notebook/user/requestSaveUserInfo", "name", "新名字", "introduction", ""));
		// The tab takes the my_profile object of the save reply, as text in the data extra, and
		// shows its name without asking the server again.
		LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("ARCNotificationChangedMyProfile")
				.putExtra("data", saved.getJSONObject("my_profile").toString()));
		waitFor(() -> text(main, R.id.my_profile_name).equals("新名字"));
	}

	@Test
	@Config(qualifiers = "h1000dp")
	public void profileShowsUserAndHisPublicNotebooks() throws Exception {
		guest();
		String[] me = me(), ming = other("小明");
		// Index 0 is left unused so that ids[i] is the notebook named 笔记i.
		int[] ids = new int[7];
		for (int i = 1; i <= 6; i++)
			ids[i] = publish(ming[1], "笔记" + i, "cn", "zh", 1, 2);
		follow(ming, me);
		ProfileActivity profile = start(profileOf(ming));
		ListView list = (ListView) profile.findViewById(R.id.profile_activity_listview);
		waitFor(() -> list.getAdapter() != null);
		assertTrue(shownText(list).startsWith("小明\n关注了你\n"));
		// Six are published but only the newest five are listed, 笔记6 down to 笔记2, followed by the
		// more link.
		assertTrue(shownText(list).endsWith("公开的笔记本 (6)\n笔记6\n笔记5\n笔记4\n笔记3\n笔记2\n查看更多\n"));

		// the introduction is cut to two lines; "more" shows it whole
		TextView introduction = (TextView) profile.findViewById(R.id.profile_popup_introduction);
		View more = profile.findViewById(R.id.profile_popup_introduction_more_link);
		// The introduction has three lines from other(); it starts cut to two, and the more link
		// lifts the limit to all three and then hides itself.
		assertEquals(2, introduction.getMaxLines());
		more.performClick();
		assertEquals(3, introduction.getMaxLines());
		assertEquals(View.GONE, more.getVisibility());

		// Child 0 is the user's header and child 1 the section title, so child 2 is the newest
		// notebook, 笔记6, whose id the viewer must get.
		list.performItemClick(list.getChildAt(2), 2, 0);
		assertEquals(ids[6], waitForStart(NotebookViewerActivity.class).getIntExtra("content_id", -1));
		// Child 7 follows the five notebook rows; it opens the full list of 小明's notebooks, newest
		// published first.
		list.performItemClick(list.getChildAt(7), 7, 0);
		Intent all = waitForStart(PublicContentListActivity.class);
		assertEquals("published_desc", all.getStringExtra("sort_key"));
		assertEquals(Integer.parseInt(ming[0]), all.getIntExtra("user_id", -1));
		profile.findViewById(R.id.profile_count_view_pv_count_area).performClick();
		assertEquals("pv_desc", waitForStart(PublicContentListActivity.class).getStringExtra("sort_key"));
	}

	@Test
	public void followAndUnfollowShowTheServersStateEverywhere() throws Exception {
		MainActivity main = guest();
		String[] me = me(), ming = other("小明");
		follow(ming, me);
		ViewGroup follows = userTab(main, R.id.my_profile_follows_container);
		ViewGroup followers = (ViewGroup) main.findViewById(R.id.my_profile_followers_container);
		// 小明 already follows me, so the tab shows one follower cell before the profile is opened.
		waitFor(() -> followers.getChildCount() == 1);

		ProfileActivity profile = start(profileOf(ming));
		waitFor(() -> profile.mFollowButton != null);
		FollowButton button = profile.mFollowButton;
		assertEquals("关注\n", shownText(button));
		button.findViewById(R.id.follow_button_follow).performClick();
		// While the request is out the button shows no label, and it changes only when the server
		// answers.
		assertEquals("", shownText(button));
		// The answer is mutual because 小明 already follows me; the server holds the follow, and the
		// user tab updates its count and both containers without a reload.
		waitFor(() -> shownText(button).equals("互相关注\n"));
		assertEquals(ming[0], following(me).getJSONObject(0).getString("id"));
		assertEquals("1", text(main, R.id.my_profile_follows_count));
		assertEquals("小明\n互相关注\n", shownText(follows));
		assertEquals("小明\n互相关注\n", shownText(followers));

		// unfollow from the user tab's cell: the profile follows
		followers.getChildAt(0).findViewById(R.id.follow_button_unfollow).performClick();
		waitFor(() -> shownText(button).equals("关注\n"));
		assertEquals(0, following(me).length());
		assertEquals("0", text(main, R.id.my_profile_follows_count));
		assertEquals("", shownText(follows));
		assertEquals("小明\n关注\n", shownText(followers));
	}

	@Test
	public void friendsListsPageRefreshAndFollow() throws Exception {
		guest();
		String[] me = me(), ming = other("小明");
		String[][] fans = new String[22][];
		// With 21 fans plus me, 小明 has 22 followers, one page of 20 and a second of 2.
		for (int i = 1; i <= 21; i++)
			follow(fans[i] = other("粉丝" + i), ming);
		follow(me, ming);
		FriendsActivity followers = start(friendsOf(ming, 2));
		assertEquals("粉丝", text(followers, R.id.navigation_bar_title));
		waitFor(() -> followers.mAdapter.getCount() == 20);
		// Scrolling to the end of the pull-to-refresh list asks for the next page, and the two
		// pages are joined into 22 rows.
		scrollToEnd((PullToRefreshListView) followers.findViewById(R.id.simple_list_activity_list));
		waitFor(() -> followers.mAdapter.getCount() == 22);
		assertEquals("用户" + me[0], ((FollowUser) followers.mAdapter.getItem(0)).name);
		assertEquals("粉丝21", ((FollowUser) followers.mAdapter.getItem(21)).name);

		// 小明 now follows me and 粉丝1, so 小明's follows list has exactly these two rows.
		follow(ming, me);
		follow(ming, fans[1]);
		FriendsActivity follows = start(friendsOf(ming, 1));
		assertEquals("关注", text(follows, R.id.navigation_bar_title));
		waitFor(() -> follows.mAdapter.getCount() == 2);
		ListView list = (ListView) follows.findViewById(android.R.id.list);
		// my own row: the server refuses, the button shows the state again
		FollowButton mine = buttonOf(list, me), fan = buttonOf(list, fans[1]);
		mine.findViewById(R.id.follow_button_follow).performClick();
		waitFor(() -> "不能关注自己".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("关注\n", shownText(mine));
		fan.findViewById(R.id.follow_button_follow).performClick();
		// A follow the server accepts turns the row's button to 取消关注, and in my own follow list it
		// is entry 1, after 小明 at 0.
		waitFor(() -> shownText(fan).equals("取消关注\n"));
		assertEquals(fans[1][0], following(me).getJSONObject(1).getString("id"));
		// A tap on the row itself, taken as the button's parent, opens that fan's profile.
		list.performItemClick((View) fan.getParent(), 2, 0);
		assertEquals(Integer.parseInt(fans[1][0]), waitForStart(ProfileActivity.class).getIntExtra("user_id", -1));

		follow(ming, fans[2]);
		// A pull to refresh reloads the list from the start and picks up 粉丝2, who was followed
		// after the list first loaded.
		pull(follows.findViewById(R.id.simple_list_activity_list));
		waitFor(() -> follows.mAdapter.getCount() == 3);
		assertEquals("粉丝2", ((FollowUser) follows.mAdapter.getItem(2)).name);
	}

	@Test
	public void mistakesAreToldToTheUser() throws Exception {
		MainActivity main = guest();
		// No user has this id on the test server, so the profile gets the server's error.
		ProfileActivity profile = start(new Intent(app, ProfileActivity.class).putExtra("user_id", 999999));
		// an unknown user: the server's message and the reload button
		waitFor(() -> "用户不存在".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.VISIBLE, profile.findViewById(R.id.full_progress_view_reload).getVisibility());
		// a list with no type closes at once
		Intent noType = new Intent(app, FriendsActivity.class).putExtra("user_id", 1);
		// Without a type extra the list can't know what to show; it finishes during onCreate.
		assertTrue(Robolectric.buildActivity(FriendsActivity.class, noType).create().get().isFinishing());
		// the session ended elsewhere: the user tab offers its reload button
		callAs(me()[1], "/notebook/user/requestSignOut");
		userTab(main, R.id.my_profile_follows_container);
		View tab = main.getSupportFragmentManager().findFragmentByTag("user").getView();
		waitFor(() -> tab.findViewById(R.id.full_progress_view_reload).getVisibility() == View.VISIBLE);
	}

	@Test
	public void profileNotShownTakesSharesAndFailedReloads() throws Exception {
		guest();
		// The profile starts with an unknown user, so no user data is ever shown.
		ProfileActivity profile = start(new Intent(app, ProfileActivity.class).putExtra("user_id", 999999));
		waitFor(() -> "用户不存在".equals(ShadowToast.getTextOfLatestToast()));
		// a notebook shared by this user while no profile is shown
		LocalBroadcastManager.getInstance(app).sendBroadcastSync(new Intent("ARCNotificationShareContent")
				.putExtra("friend_id", 999999).putExtra("content_id", 1));
		// a reload that gets no reply from the network: the reload button again
		profile.findViewById(R.id.full_progress_view_reload_button).performClick();
		// The callback is called directly with no URL or data and a network error status, as if
		// the reload had got no reply.
		profile.requestUserDataCallback(null, null, new AjaxStatus(AjaxStatus.NETWORK_ERROR, "network error"));
		assertEquals(View.VISIBLE, profile.findViewById(R.id.full_progress_view_reload).getVisibility());
	}

	@Test
	public void friendRowShowsItsOwnAvatarAndCountsWhenReused() throws Exception {
		ArrayList<FollowUser> users = new ArrayList<FollowUser>();
		// The avatar comes from the test server's port, so the first row's thumb loads a real
		// image.
		String avatar = "http://127.0.0.1:" + AppTestRunner.server().getPort() + "/hint/avatar/1";
		users.add(FollowUser.create(1, "小明", avatar, false, false, null));
		users.add(FollowUser.create(2, "小红", null, false, false, new JSONObject("{\"pv\":3}")));
		FriendsAdapter adapter = new FriendsAdapter(app, users, FriendsAdapter.TYPE_FOLLOWERS);
		// Row 0 has an avatar and no counts object, so its count area is hidden.
		View row = adapter.getView(0, null, null);
		ImageView thumb = (ImageView) row.findViewById(R.id.user_friend_thumb);
		waitFor(() -> thumb.getDrawable() != null);
		assertEquals(View.GONE, row.findViewById(R.id.user_friend_count_area).getVisibility());
		// Reusing the same row for user 2, who has no avatar and pv 3, must clear the old image to
		// a drawable with no bitmap and show the count area with 浏览 3.
		adapter.getView(1, row, null);
		assertNull(((BitmapDrawable) thumb.getDrawable()).getBitmap());
		assertEquals(View.VISIBLE, row.findViewById(R.id.user_friend_count_area).getVisibility());
		assertEquals("小红\n浏览\n3\n关注\n", shownText(row));
	}
}
