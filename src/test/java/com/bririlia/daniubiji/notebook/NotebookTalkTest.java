/*
 * Tests of the comments, page messages and tags inside NotebookViewerActivity. Another user's
 * notebook is made with NotebookViewerTest's helpers and filled with numbered posts through say()
 * or direct calls; a guest then opens the viewer on one tab. The comment and message lists load 20
 * items a page and keep one extra row at the top for reading older ones, so counts are written as
 * items plus one. Scrolling to the top loads the rest. Failures are forced by making the notebook
 * private on the author's side, and the tests then check that drafts survive and retries work once
 * it is public again.
 */
package com.bririlia.daniubiji.notebook;

import static com.bririlia.daniubiji.notebook.NotebookViewerTest.layout;
import static com.bririlia.daniubiji.notebook.NotebookViewerTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bririlia.daniubiji.AppTest;
import com.bririlia.daniubiji.KVS.AppKeyValue;
import com.bririlia.daniubiji.R;
import com.bririlia.daniubiji.camera.CameraActivity;
import com.bririlia.daniubiji.maintab.SearchPublicActivity;
import com.bririlia.daniubiji.model.Comment;
import com.bririlia.daniubiji.model.PageMessage;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class NotebookTalkTest extends AppTest {
	/** Comments or page messages that another device sends, numbered 第1条 and on. */
	private static void say(String path, String token, int id, int count) throws Exception {
		// Posts go out as the other session's token, with messages 第1条 up to 第count条, oldest
		// first; 21 is one more than a page, which the tests use to make an older page exist.
		for (int i = 1; i <= count; i++)
			call("/notebook/notebook/" + path + "?contentId=" + id, "auth_token", token, "message", "第" + i + "条");
	}

	/** Shows the top of a list, as a user scrolling up does. */
	private static void scrollToTop(ListView list) {
		// The list must be laid out before setSelection can scroll it, and the second layout lets
		// the scroll listener's delayed post run and request the older page.
		layout();
		list.setSelection(0);
		layout();
	}

	@Test
	public void commentsLoadOlderAndPost() throws Exception {
		String other = otherUser();
		int id = NotebookViewerTest.notebook(other, true);
		say("saveNoteComment", other, id, 21);
		guest();
		// Registered before the viewer opens, so the list catches the broadcast sent when the
		// comment is posted.
		List<Intent> created = broadcasts("ARCNotificationCreatedComment");
		NotebookViewerActivity viewer = open(this, id, "comments");
		ListView list = (ListView) viewer.findViewById(R.id.notebook_comment_list);
		// The 20 newest comments and the read-more header row.
		waitFor(() -> list.getAdapter().getCount() == 20 + 1); // and the read-more header
		scrollToTop(list);
		waitFor(() -> list.getAdapter().getCount() == 21 + 1);
		// Item 0 is the header, so item 1 is the oldest comment once all 21 are in.
		assertEquals("第1条", ((Comment) list.getAdapter().getItem(1)).message);

		((EditText) viewer.findViewById(R.id.notebook_comment_edit_text)).setText("写得好");
		viewer.findViewById(R.id.notebook_comment_send_button).performClick();
		waitFor(() -> created.size() == 1);
		// The broadcast carries the count added, 1, and the posted comment itself.
		assertEquals(1, created.get(0).getIntExtra("new_comments_count", 0));
		assertEquals("写得好", ((Comment) created.get(0).getSerializableExtra("latest_comment")).message);
		// The tab label counts the 21 comments already there plus the new one.
		assertEquals("评论(22)", ((TextView) viewer.findViewById(R.id.notebook_tab_comments_button)).getText().toString());
	}

	@Test
	public void commentFailuresOfferRetryAndKeepText() throws Exception {
		String other = otherUser();
		int id = NotebookViewerTest.notebook(other, true);
		say("saveNoteComment", other, id, 21);
		guest();
		NotebookViewerActivity viewer = open(this, id, "comments");
		ListView list = (ListView) viewer.findViewById(R.id.notebook_comment_list);
		waitFor(() -> list.getAdapter().getCount() == 20 + 1);
		// Made private after the first page loaded, so every later request from the viewer fails.
		NotebookViewerTest.setPublic(other, id, false);
		scrollToTop(list);
		View retry = list.findViewById(R.id.list_progress_cell_read_more_button);
		// The older page fails, and the header row turns into a retry button.
		waitFor(() -> retry.getVisibility() == View.VISIBLE);

		EditText edit = (EditText) viewer.findViewById(R.id.notebook_comment_edit_text);
		edit.setText("写得好");
		View send = viewer.findViewById(R.id.notebook_comment_send_button);
		send.performClick();
		// The send button comes back after the failed post, the typed text is kept for another
		// try, and the default error is shown.
		waitFor(() -> send.getVisibility() == View.VISIBLE);
		assertEquals("写得好", edit.getText().toString());
		assertEquals(viewer.getString(R.string.message_error_default), ShadowToast.getTextOfLatestToast());

		NotebookViewerTest.setPublic(other, id, true);
		// The retry loads the missing older comment, and a second send posts the kept text, giving
		// 22 comments plus the header.
		retry.performClick();
		waitFor(() -> list.getAdapter().getCount() == 21 + 1);
		send.performClick();
		waitFor(() -> list.getAdapter().getCount() == 22 + 1);
	}

	@Test
	public void commentImagesNeedTextAndAreShown() throws Exception {
		int id = NotebookViewerTest.notebook(otherUser(), true);
		guest();
		NotebookViewerActivity viewer = open(this, id, "comments");
		layout();
		viewer.findViewById(R.id.notebook_comment_camera_button).performClick();
		Intent camera = waitForStart(CameraActivity.class);
		// The camera is asked for a single shot.
		assertEquals("oneShot", camera.getStringExtra("type"));
		// The camera's part: a picture saved, its path given back.
		File picture = new File(app.getCacheDir(), "shot.jpg");
		// A real 40 by 30 JPEG on disk stands for the camera's output, so the attach step has a
		// file it can read.
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, new FileOutputStream(picture));
		shadowOf(viewer).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("filePath", picture.getPath()));
		ViewGroup attached = (ViewGroup) viewer.findViewById(R.id.notebook_comment_attached_image_area);
		assertEquals(1, attached.getChildCount());

		viewer.findViewById(R.id.notebook_comment_send_button).performClick();
		// A comment with an image but no text is refused before any request, with its own message.
		assertEquals(viewer.getString(R.string.notebook_comment_message_no_comment_text), ShadowToast.getTextOfLatestToast());

		((EditText) viewer.findViewById(R.id.notebook_comment_edit_text)).setText("看图");
		viewer.findViewById(R.id.notebook_comment_send_button).performClick();
		ListView list = (ListView) viewer.findViewById(R.id.notebook_comment_list);
		waitFor(() -> list.getAdapter().getCount() == 2);
		layout();
		// After the post the attached image area empties, and the new row shows its one image in
		// the first slot with the second hidden.
		assertEquals(0, attached.getChildCount());
		assertEquals(View.VISIBLE, list.findViewById(R.id.notebook_comment_attached_image_1).getVisibility());
		assertEquals(View.GONE, list.findViewById(R.id.notebook_comment_attached_image_2).getVisibility());
		// The server must hold one comment carrying one image, read with the guest's stored token.
		JSONArray comments = new JSONObject(call("/notebook/notebook/requestNoteComment?contentId=" + id
				+ "&auth_token=" + AppKeyValue.getCommon(app, "auth_token"))).getJSONArray("resources");
		assertEquals(1, comments.length());
		assertEquals(1, comments.getJSONObject(0).getJSONArray("images").length());
	}

	@Test
	public void commentImagesStopAtThree() throws Exception {
		int id = NotebookViewerTest.notebook(otherUser(), true);
		guest();
		NotebookViewerActivity viewer = open(this, id, "comments");
		layout();
		File picture = new File(app.getCacheDir(), "shot.jpg");
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, new FileOutputStream(picture));
		for (int i = 0; i < 3; i++) {
			viewer.findViewById(R.id.notebook_comment_camera_button).performClick();
			// Each round is a tap and the camera result for the same picture, which attaches it
			// again.
			shadowOf(viewer).receiveResult(waitForStart(CameraActivity.class), Activity.RESULT_OK, new Intent().putExtra("filePath", picture.getPath()));
		}
		assertEquals(3, ((ViewGroup) viewer.findViewById(R.id.notebook_comment_attached_image_area)).getChildCount());
		viewer.findViewById(R.id.notebook_comment_camera_button).performClick();
		// A fourth tap is refused with the limit message.
		assertEquals(viewer.getString(R.string.notebook_comment_message_attached_image_limit), ShadowToast.getTextOfLatestToast());
		// Every activity started since then is drained, and none may be the camera, so the fourth
		// tap started nothing.
		for (Intent next; (next = nextStarted()) != null;)
			assertFalse(CameraActivity.class.getName().equals(next.getComponent().getClassName()));
	}

	@Test
	public void messagesLoadOlderClearUnreadAndPostAboutPage() throws Exception {
		String other = otherUser();
		// Not public; the author shares it with the guest below, which is what lets the guest read
		// its messages.
		int id = NotebookViewerTest.notebook(other, false);
		guest();
		call("/api/v1/contents/" + id + "/share", "auth_token", other, "friend_id", AppKeyValue.getCommon(app, "user_id"));
		say("requestCreateMessage", other, id, 21);
		NotebookViewerActivity viewer = open(this, id, "messages");
		ListView list = (ListView) viewer.findViewById(R.id.notebook_message_list);
		// At least, since the header and any other rows may come on top of the 20 messages.
		waitFor(() -> list.getAdapter().getCount() >= 20 + 1);
		// Opening the messages tab clears its unread badge.
		assertEquals(View.GONE, viewer.findViewById(R.id.notebook_tab_messages_badge).getVisibility());
		scrollToTop(list);
		waitFor(() -> list.getAdapter().getCount() >= 21 + 1);
		// Recycled rows show their own message.
		for (int i = 1; i < list.getChildCount(); i++) {
			PageMessage message = (PageMessage) list.getItemAtPosition(list.getFirstVisiblePosition() + i);
			assertEquals(message.message, ((TextView) list.getChildAt(i).findViewById(R.id.notebook_message_message)).getText());
		}

		// a newer message, fetched by the refresh button
		call("/notebook/notebook/requestCreateMessage?contentId=" + id, "auth_token", other, "message", "新消息");
		// A message posted after the list loaded appears at the bottom only after the refresh
		// button asks for it.
		viewer.findViewById(R.id.notebook_message_refresh_button).performClick();
		waitFor(() -> list.getItemAtPosition(list.getCount() - 1) instanceof PageMessage
				&& "新消息".equals(((PageMessage) list.getItemAtPosition(list.getCount() - 1)).message));

		((ViewPager) viewer.findViewById(R.id.notebook_viewer_pager)).setCurrentItem(1);
		EditText edit = (EditText) viewer.findViewById(R.id.notebook_message_edit_text);
		edit.setText("这一页");
		viewer.findViewById(R.id.notebook_message_send_button).performClick();
		// The edit box is emptied once the server has taken the message.
		waitFor(() -> edit.getText().length() == 0);
		JSONArray messages = new JSONObject(call("/notebook/notebook/requestMessages?newest_id=1&contentId=" + id
				+ "&auth_token=" + other)).getJSONArray("resources");
		JSONObject last = messages.getJSONObject(messages.length() - 1);
		assertEquals("这一页", last.getString("message"));
		// The message must be tied to the page shown while it was sent, the first one in the
		// server's page order.
		String firstPage = NotebookViewerTest.pageIds(other, id).split(":")[0];
		assertEquals(firstPage, String.valueOf(last.getInt("pageId")));
	}

	@Test
	public void messagesKeepDraftAndPlaceAndRecoverFromFailures() throws Exception {
		String other = otherUser();
		int id = NotebookViewerTest.notebook(other, true);
		// messages about a page, so their rows can be selected
		String page = NotebookViewerTest.pageIds(other, id).split(":")[0];
		// Each message names the first page, so its row can be selected.
		for (int i = 1; i <= 21; i++)
			call("/notebook/notebook/requestCreateMessage?contentId=" + id, "auth_token", other, "message", "第" + i + "条", "page_id", page);
		guest();
		NotebookViewerActivity viewer = open(this, id, "messages");
		ListView list = (ListView) viewer.findViewById(R.id.notebook_message_list);
		waitFor(() -> list.getAdapter().getCount() >= 20 + 1);
		call("/notebook/notebook/requestCreateMessage?contentId=" + id, "auth_token", other, "message", "新消息", "page_id", page);
		View refresh = viewer.findViewById(R.id.notebook_message_refresh_button);
		refresh.performClick();
		waitFor(() -> isLast(list, "新消息"));
		EditText edit = (EditText) viewer.findViewById(R.id.notebook_message_edit_text);
		// A draft typed before the failures, which must survive them.
		edit.setText("草稿");

		// while the author has made the notebook private, each request fails and can be made again
		NotebookViewerTest.setPublic(other, id, false);
		refresh.performClick();
		// The failed refresh removes its footer row.
		waitFor(() -> list.getFooterViewsCount() == 0);
		View send = viewer.findViewById(R.id.notebook_message_send_button);
		send.performClick();
		waitFor(() -> send.getVisibility() == View.VISIBLE);
		assertEquals("草稿", edit.getText().toString());
		assertEquals(viewer.getString(R.string.message_error_default), ShadowToast.getTextOfLatestToast());
		scrollToTop(list);
		View retry = list.findViewById(R.id.list_progress_cell_read_more_button);
		waitFor(() -> retry.getVisibility() == View.VISIBLE);

		NotebookViewerTest.setPublic(other, id, true);
		// The first visible row before the older page is added at the top.
		int top = list.getFirstVisiblePosition();
		retry.performClick();
		// 21 older and newer messages plus 新消息 make 22, and the header row makes 23.
		waitFor(() -> list.getAdapter().getCount() == 22 + 1);
		layout();
		// the shown message stays in view below the older one, away from the newest at the bottom
		assertEquals(top + 1, list.getFirstVisiblePosition());
		assertTrue(list.getLastVisiblePosition() < list.getCount() - 1);
		call("/notebook/notebook/requestCreateMessage?contentId=" + id, "auth_token", other, "message", "再一条");
		refresh.performClick();
		// Refresh still fetches newer messages after the older page was added at the top.
		waitFor(() -> isLast(list, "再一条"));
	}

	private static boolean isLast(ListView list, String message) {
		// False when the last row is not a message, such as a footer, so the wait goes on.
		Object last = list.getItemAtPosition(list.getCount() - 1);
		return last instanceof PageMessage && message.equals(((PageMessage) last).message);
	}

	@Test
	public void tagsAddDeleteAndSearch() throws Exception {
		String other = otherUser();
		int id = NotebookViewerTest.notebook(other, true);
		// The author's own tag, made before the guest opens the notebook.
		call("/notebook/notebook/requestAddNormalTag", "auth_token", other, "contentId", "" + id, "name", "几何");
		guest();
		NotebookViewerActivity viewer = open(this, id, "pages");
		viewer.findViewById(R.id.notebook_tab_tags_button).performClick();
		ViewGroup tags = (ViewGroup) viewer.findViewById(R.id.notebook_tag_container);
		// The tags tab loads the author's tag first.
		waitFor(() -> tags.getChildCount() == 1);

		((EditText) viewer.findViewById(R.id.notebook_tag_edit_text)).setText("代数");
		viewer.findViewById(R.id.notebook_tag_add_button).performClick();
		waitFor(() -> tags.getChildCount() == 2);
		assertEquals("几何\n代数\n", shownText(tags));

		assertFalse(tags.getChildAt(0).performLongClick()); // added by the author: not the user's to delete
		// The guest's own tag takes a long press, which asks for confirmation; the positive button
		// deletes it on the server.
		assertTrue(tags.getChildAt(1).performLongClick());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> tags.getChildCount() == 1);
		assertFalse(call("/notebook/notebook/requestTags?contentId=" + id + "&auth_token=" + other).contains("代数"));

		// A tap on a tag searches public notebooks for its name.
		tags.getChildAt(0).performClick();
		assertEquals("几何", waitForStart(SearchPublicActivity.class).getStringExtra("first_query"));
	}
}
