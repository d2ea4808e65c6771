/*
 * Robolectric tests of NotebookViewerActivity's pages tab and its actions: the page pager and
 * thumb strip, dragging thumbs to sort or onto the garbage to delete, covers, pinch zoom, likes,
 * deleting and editing a notebook, violation reports and sharing. The static helpers here are also
 * used by NotebookTalkTest: notebook() makes a two-page notebook and waits until the server has
 * both pages, setPublic() flips its public flag, pageIds() reads the server's page order, and
 * open() starts the viewer and waits for its pager. The touch helpers build MotionEvents at screen
 * positions taken from getLocationOnScreen, and layout() advances the main looper so posted work
 * and layouts run before the next step.
 */
package com.bririlia.daniubiji.notebook;

import static com.bririlia.daniubiji.AppTestRunner.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Matrix;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bririlia.daniubiji.AppTest;
import com.bririlia.daniubiji.KVS.AppKeyValue;
import com.bririlia.daniubiji.R;
import com.bririlia.daniubiji.maintab.NotebookFormActivity;
import com.bririlia.daniubiji.notebook.view.ViolationReportFormActivity;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class NotebookViewerTest extends AppTest {
	/** A notebook of that user (中国, 小学一年级, 数学) with two pages; its id. */
	static int notebook(String token, boolean isPublic) throws Exception {
		// The name, category and public fields go to AppTest's notebook helper, and the grade and
		// subject numbers decide the labels shown on the first page.
		int id = notebook(token, "数学笔记", "description", "第一单元", "public_flg", String.valueOf(isPublic), "country_key", "cn",
				"languages_key", "zh", "grade_number", "1", "subject_number", "2");
		// Each page is uploaded with its own thumbnail file.
		for (String page : new String[] { "a.jpg", "b.jpg" })
			upload("/notebook/notebook/uploadPic?auth_token=" + token + "&contentId=" + id, page, page + ".thumb.jpg");
		// Pages may become ready after the upload replies, so the id is returned only once the
		// server lists both.
		waitFor(() -> pageIds(token, id).split(":").length == 2);
		return id;
	}

	/** The author makes the notebook of {@link #notebook} private or public again. */
	static void setPublic(String token, int id, boolean isPublic) throws Exception {
		// Resends the name and category fields notebook() uses with the new flag, so only the
		// public state changes between tests.
		callAs(token, "/notebook/notebook/saveNotebook", "contentId", "" + id, "name", "数学笔记", "public_flg", String.valueOf(isPublic),
				"country_key", "cn", "languages_key", "zh", "grade_number", "1", "subject_number", "2");
	}

	/** The page ids the server holds, in order. */
	static String pageIds(String token, int id) {
		// Checked exceptions are wrapped so the method can run inside waitFor conditions, as
		// notebook() does.
		try {
			JSONArray pages = new JSONObject(call("/notebook/notebook/getPageInfo?auth_token=" + token
					+ "&contentId=" + id)).getJSONArray("resources");
			StringBuilder ids = new StringBuilder();
			for (int i = 0; i < pages.length(); i++)
				ids.append(i > 0 ? ":" : "").append(pages.getJSONObject(i).getInt("id"));
			return ids.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Opens the viewer as the lists do, and waits for its pages. */
	static NotebookViewerActivity open(AppTest test, int id, String tab) {
		NotebookViewerActivity viewer = test.start(new Intent(RuntimeEnvironment.getApplication(), NotebookViewerActivity.class)
				.putExtra("content_id", id).putExtra("selectTab", tab));
		ViewPager pager = (ViewPager) viewer.findViewById(R.id.notebook_viewer_pager);
		// The pager's adapter is filled only after the notebook loads.
		waitFor(() -> pager.getAdapter().getCount() > 0);
		return viewer;
	}

	/** Lets the views lay out and the delayed posts (the lists' scroll listeners) run. */
	static void layout() {
		// 600 ms of looper time is enough for the lists' delayed scroll-listener posts to run, not
		// just the ones already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
	}

	/** A touch on the move area at a point of the screen, as the finger gives it. */
	static void touch(View area, int action, int x, int y) {
		// Down and event times are both 0 and no meta state is set; the x and y given are passed
		// through unchanged.
		area.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	/** A touch on the move area at the middle of a view. */
	static void touch(View area, int action, View at) {
		int[] xy = new int[2];
		at.getLocationOnScreen(xy);
		// The middle of the view on screen: a view at 100, 200 that is 80 by 60 is touched at 140,
		// 230.
		touch(area, action, xy[0] + at.getWidth() / 2, xy[1] + at.getHeight() / 2);
	}

	/** A touch on a view with one finger per x, y pair. */
	static void fingers(View view, int action, int... xy) {
		// Two ints per finger, so 4 ints give pointers 0 and 1.
		MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[xy.length / 2];
		MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[xy.length / 2];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = new MotionEvent.PointerProperties();
			ids[i].id = i;
			ids[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			at[i] = new MotionEvent.PointerCoords();
			at[i].x = xy[2 * i];
			at[i].y = xy[2 * i + 1];
			// Pressure and size of 1 make each pointer a plain finger press.
			at[i].pressure = 1;
			at[i].size = 1;
		}
		// One event carries every pointer; the source is the touchscreen, with precision 1 and no
		// device, edge or flag bits.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, ids.length, ids, at, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
	}

	/** The scale the image is drawn at. */
	static float scale(ImageView image) {
		float[] values = new float[9];
		image.getImageMatrix().getValues(values);
		// Only the x scale is read, which matches the drawn scale as long as the image is scaled
		// the same on both axes.
		return values[Matrix.MSCALE_X];
	}

	@Test
	public void opensNotebookWithPages() throws Exception {
		int id = notebook(otherUser(), true);
		guest();
		NotebookViewerActivity viewer = open(this, id, "pages");

		ViewPager pager = (ViewPager) viewer.findViewById(R.id.notebook_viewer_pager);
		// Two pages plus the first view and the action page.
		assertEquals(4, pager.getAdapter().getCount()); // first page, two pages, action page
		assertEquals(4, ((ViewGroup) viewer.findViewById(R.id.notebook_thumb_list)).getChildCount());
		// The counter reads 0 of 2 while the first view, which is not a page, is shown.
		assertEquals("0/2", ((TextView) viewer.findViewById(R.id.notebook_header_page_count)).getText().toString());
		String first = shownText(pager.getChildAt(0));
		// The first view shows the name, the description and the label of grade 1.
		assertTrue(first, first.contains("数学笔记") && first.contains("第一单元") && first.contains("小学一年级"));
	}

	@Test
	public void pageStillBeingMadeWaitsThenShows() throws Exception {
		guest();
		String token = AppKeyValue.getCommon(app, "auth_token");
		int id = notebook(token, false);
		// The server holds pages being made, so the third page is still unfinished when the viewer
		// loads; the finally block releases it even if open fails, and the viewer's next request
		// then finds the page made.
		server().holdPages(true);
		NotebookViewerActivity viewer;
		try {
			upload("/notebook/notebook/uploadPic?auth_token=" + token + "&contentId=" + id, "c.jpg", "c.jpg.thumb.jpg");
			viewer = open(this, id, "pages");
		} finally {
			server().holdPages(false);
		}
		ViewGroup thumbs = (ViewGroup) viewer.findViewById(R.id.notebook_thumb_list);
		// The unfinished page's thumb is tagged with its file name until the made page replaces
		// it.
		assertEquals(5, thumbs.getChildCount()); // cover, two pages, the waiting one, action
		assertTrue(thumbs.findViewWithTag("content_file:c.jpg") != null);
		// the viewer asks again 8 s later and the made page takes the waiting one's place
		waitFor(() -> thumbs.findViewWithTag("content_file:c.jpg") == null && thumbs.getChildCount() == 5);
		// The server has the third page once it is released.
		assertEquals(3, pageIds(token, id).split(":").length);
	}

	@Test
	public void authorSortsAndDeletesPages() throws Exception {
		guest();
		String token = AppKeyValue.getCommon(app, "auth_token");
		int id = notebook(token, false);
		String[] ids = pageIds(token, id).split(":");
		NotebookViewerActivity viewer = open(this, id, "pages");
		// The edit button puts the thumb strip into edit mode, where drags go through the move
		// area.
		viewer.findViewById(R.id.notebook_edit_pages_button).performClick();
		layout();

		ViewGroup thumbs = (ViewGroup) viewer.findViewById(R.id.notebook_thumb_list);
		View area = viewer.findViewById(R.id.notebook_thumb_list_move_area);
		// a touch on a thumb's top edge starts no drag
		int[] thumb = new int[2];
		thumbs.getChildAt(1).getLocationOnScreen(thumb);
		// One pixel below the thumb's top edge: a press and release there must leave the order as
		// it is.
		touch(area, MotionEvent.ACTION_DOWN, thumb[0] + 10, thumb[1] + 1);
		touch(area, MotionEvent.ACTION_UP, thumb[0] + 10, thumb[1] + 1);
		// Child 0 is the cover, so children 1 and 2 are the two pages; dropping the first onto the
		// second swaps them.
		touch(area, MotionEvent.ACTION_DOWN, thumbs.getChildAt(1));
		touch(area, MotionEvent.ACTION_MOVE, thumbs.getChildAt(2));
		touch(area, MotionEvent.ACTION_UP, thumbs.getChildAt(2));
		TextView counter = (TextView) viewer.findViewById(R.id.notebook_header_page_count);
		// The counter turns to 2/2 once the drop is done, after which the server's order is read.
		waitFor(() -> "2/2".equals(counter.getText().toString()));
		// The server holds the swapped order.
		assertEquals(ids[1] + ":" + ids[0], pageIds(token, id));
		layout();

		// the first page, dragged up and a little to the right onto the garbage, is the one removed
		View garbage = viewer.findViewById(R.id.notebook_tab_pages_garbage);
		int[] above = new int[2];
		garbage.getLocationOnScreen(above);
		// Child 1 now holds ids[1], which the swap moved to the front.
		touch(area, MotionEvent.ACTION_DOWN, thumbs.getChildAt(1));
		thumbs.getChildAt(2).getLocationOnScreen(thumb);
		// a quick hand moves a few times over the garbage before it lifts: one delete goes out
		for (int dx = 10; dx <= 30; dx += 10)
			touch(area, MotionEvent.ACTION_MOVE, thumb[0] + dx, above[1] + garbage.getHeight() / 2);
		touch(area, MotionEvent.ACTION_UP, thumb[0] + 30, above[1] + garbage.getHeight() / 2);
		// The strip goes from four to three children: cover, the remaining page and the action
		// page.
		waitFor(() -> thumbs.getChildCount() == 3);
		// A second wall-clock second lets any extra delete reach the server before the checks
		// below.
		long settled = System.currentTimeMillis() + 1000;
		waitFor(() -> System.currentTimeMillis() > settled);
		assertEquals(ids[0], pageIds(token, id));
		// A second delete for the same page would have brought back the not-found message.
		assertFalse(ShadowToast.showedToast("页面不存在"));

		// The last page is already gone on the server (deleted from another device): the page stays.
		call("/notebook/notebook/deletePageInfo?auth_token=" + token + "&contentId=" + id + "&PageId=" + ids[0]);
		layout();
		View last = thumbs.getChildAt(1);
		touch(area, MotionEvent.ACTION_DOWN, last);
		touch(area, MotionEvent.ACTION_MOVE, garbage);
		touch(area, MotionEvent.ACTION_UP, garbage);
		// The server refuses with its not-found message, and the thumb stays visible with the
		// strip still at three children.
		waitFor(() -> "页面不存在".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.VISIBLE, last.getVisibility());
		assertEquals(3, thumbs.getChildCount());
	}

	@Test
	public void pageReleasedAtItsOwnSlotEndsTheDrag() throws Exception {
		guest();
		String token = AppKeyValue.getCommon(app, "auth_token");
		int id = notebook(token, false);
		String order = pageIds(token, id);
		NotebookViewerActivity viewer = open(this, id, "pages");
		viewer.findViewById(R.id.notebook_edit_pages_button).performClick();
		layout();

		ViewGroup thumbs = (ViewGroup) viewer.findViewById(R.id.notebook_thumb_list);
		ViewGroup area = (ViewGroup) viewer.findViewById(R.id.notebook_thumb_list_move_area);
		// The number of views in the move area before the drag, which the drop must restore.
		int shown = area.getChildCount();
		int[] first = new int[2], second = new int[2];
		thumbs.getChildAt(1).getLocationOnScreen(first);
		thumbs.getChildAt(2).getLocationOnScreen(second);
		// The vertical middle of the first page's thumb, kept for every step so only x changes.
		int y = first[1] + thumbs.getChildAt(1).getHeight() / 2;
		// the first page is dragged onto the second one and back before the finger lifts
		touch(area, MotionEvent.ACTION_DOWN, first[0] + 10, y);
		touch(area, MotionEvent.ACTION_MOVE, second[0] + 10, y);
		touch(area, MotionEvent.ACTION_MOVE, first[0] + 10, y);
		touch(area, MotionEvent.ACTION_UP, first[0] + 10, y);
		// Released on its own slot, the page shows again, the dragged copy leaves the move area,
		// and the server order is unchanged.
		assertEquals(View.VISIBLE, thumbs.getChildAt(1).getVisibility());
		assertEquals(shown, area.getChildCount());
		assertEquals(order, pageIds(token, id));
	}

	@Test
	public void photoCoverShowsInPageStrip() throws Exception {
		guest();
		String token = AppKeyValue.getCommon(app, "auth_token");
		// The notebook is saved with a cover photo upload, and its id is read from the reply's
		// contentInfo.
		int id = new JSONObject(upload("/notebook/notebook/saveNotebook?auth_token=" + token + "&name=cover", "cover.jpg"))
				.getJSONObject("contentInfo").getInt("id");
		NotebookViewerActivity viewer = open(this, id, "pages");
		View cover = ((ViewGroup) viewer.findViewById(R.id.notebook_thumb_list)).getChildAt(0);
		// The cover sits at child 0 of the strip and loads its image from the server.
		waitFor(() -> ((ImageView) cover.findViewById(R.id.notebook_page_thumb)).getDrawable() != null);
	}

	@Test
	public void pinchZoomsPage() throws Exception {
		int id = notebook(otherUser(), true);
		guest();
		NotebookViewerActivity viewer = open(this, id, "pages");
		ViewPager pager = (ViewPager) viewer.findViewById(R.id.notebook_viewer_pager);
		// Item 1 is the first page, and its view is found by its position tag.
		pager.setCurrentItem(1);
		layout();
		View page = pager.findViewWithTag(1);
		ImageView image = (ImageView) page.findViewById(R.id.notebook_original_image);
		waitFor(() -> image.getDrawable() != null);
		// Laying out again after the image arrives lets the page fit it and set the starting
		// matrix.
		layout();

		float before = scale(image);
		int x = page.getWidth() / 2, y = page.getHeight() / 2;
		fingers(page, MotionEvent.ACTION_DOWN, x, y);
		// The second finger goes down as pointer index 1, written into the action's pointer index
		// bits.
		fingers(page, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, x, y, x + 20, y);
		// The fingers spread from 20 to 120 pixels apart, so the drawn scale must grow.
		fingers(page, MotionEvent.ACTION_MOVE, x, y, x + 120, y);
		assertTrue(scale(image) > before);
		// the second finger lifts and the first goes on alone
		fingers(page, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, x, y, x + 120, y);
		fingers(page, MotionEvent.ACTION_MOVE, x - 40, y);
		fingers(page, MotionEvent.ACTION_UP, x - 40, y);
	}

	@Test
	public void sortTheServerRefusesKeepsTheOrder() throws Exception {
		guest();
		String token = AppKeyValue.getCommon(app, "auth_token");
		int id = notebook(token, false);
		String[] ids = pageIds(token, id).split(":");
		NotebookViewerActivity viewer = open(this, id, "pages");
		// a page added from another device meanwhile: the server refuses the viewer's order
		upload("/notebook/notebook/uploadPic?auth_token=" + token + "&contentId=" + id, "c.jpg", "c.jpg.thumb.jpg");
		waitFor(() -> pageIds(token, id).split(":").length == 3);
		viewer.findViewById(R.id.notebook_edit_pages_button).performClick();
		layout();
		ViewGroup thumbs = (ViewGroup) viewer.findViewById(R.id.notebook_thumb_list);
		View area = viewer.findViewById(R.id.notebook_thumb_list_move_area);
		touch(area, MotionEvent.ACTION_DOWN, thumbs.getChildAt(1));
		touch(area, MotionEvent.ACTION_MOVE, thumbs.getChildAt(2));
		touch(area, MotionEvent.ACTION_UP, thumbs.getChildAt(2));
		waitFor(() -> viewer.getString(R.string.message_error_default).equals(ShadowToast.getTextOfLatestToast()));
		// The server keeps its own order, with the first two pages still in place.
		assertTrue(pageIds(token, id).startsWith(ids[0] + ":" + ids[1]));
	}

	@Test
	public void notebookGoneMeanwhileShowsAnError() throws Exception {
		String other = otherUser();
		int id = notebook(other, true);
		guest();
		// the author deletes it while it is still in the user's lists
		call("/notebook/notebook/deleteNotebook?contentId=" + id + "&auth_token=" + other);
		// No tab extra is given here.
		NotebookViewerActivity viewer = start(new Intent(app, NotebookViewerActivity.class).putExtra("content_id", id));
		waitFor(() -> viewer.getString(R.string.message_error_default).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void likesAndUnlikesFromHeaderAndActionPage() throws Exception {
		int id = notebook(otherUser(), true);
		guest();
		List<Intent> likes = broadcasts("ARCNotificationChangedLike");
		NotebookViewerActivity viewer = open(this, id, "pages");
		View like = viewer.findViewById(R.id.notebook_header_like_button);
		assertEquals(View.VISIBLE, like.getVisibility());
		layout();
		// The like button sits to the right of the header's left button, not over it.
		assertTrue(like.getLeft() >= viewer.findViewById(R.id.notebook_header_left_button).getRight());

		like.performClick();
		// Each like or unlike sends one broadcast with the new state, the new count and the
		// notebook id.
		waitFor(() -> likes.size() == 1);
		assertTrue(likes.get(0).getBooleanExtra("like", false));
		assertEquals(1, likes.get(0).getIntExtra("new_like_count", 0));
		assertEquals(id, likes.get(0).getIntExtra("content_id", 0));
		like.performClick();
		waitFor(() -> likes.size() == 2);
		assertEquals(0, likes.get(1).getIntExtra("new_like_count", -1));
		assertFalse(like.isSelected());

		ViewPager pager = (ViewPager) viewer.findViewById(R.id.notebook_viewer_pager);
		// Item 3 is the action page after the first view and the two pages.
		pager.setCurrentItem(3);
		layout();
		viewer.findViewById(R.id.notebook_action_view_like_button).performClick();
		waitFor(() -> likes.size() == 3);
		// A like from the action page also selects the header button, and the server records it.
		assertTrue(likes.get(2).getBooleanExtra("like", false) && like.isSelected());
		assertTrue(call("/notebook/notebook/getPageInfo?auth_token=" + AppKeyValue.getCommon(app, "auth_token")
				+ "&contentId=" + id).contains("\"contentLike\":true"));

		// An unlike the server refuses (the session was ended elsewhere): its message, and the
		// header shows the like as before.
		callAs(AppKeyValue.getCommon(app, "auth_token"), "/notebook/user/requestSignOut");
		like.performClick();
		// The server's session message is shown, and the header keeps the like the server still
		// holds.
		waitFor(() -> "登录已失效，请重新登录".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(like.isSelected());
	}

	@Test
	public void authorDeletesNotebook() throws Exception {
		guest();
		String token = AppKeyValue.getCommon(app, "auth_token");
		int id = notebook(token, false);
		List<Intent> deleted = broadcasts("ARCNotificationDeletedContent");
		NotebookViewerActivity viewer = open(this, id, "pages");
		viewer.findViewById(R.id.delete_content_button).performClick();
		// The confirmation dialog's positive button sends the delete.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(viewer::isFinishing);
		// A broadcast names the deleted notebook, and the server no longer has it.
		assertEquals(id, deleted.get(0).getIntExtra("content_id", 0));
		assertTrue(call("/notebook/notebook/getPageInfo?auth_token=" + token + "&contentId=" + id).contains("笔记不存在"));
	}

	@Test
	public void authorEditsNotebook() throws Exception {
		guest();
		String token = AppKeyValue.getCommon(app, "auth_token");
		int id = notebook(token, false);
		NotebookViewerActivity viewer = open(this, id, "pages");
		viewer.findViewById(R.id.edit_content_button).performClick();
		Intent form = waitForStart(NotebookFormActivity.class);
		// The form is opened with type 2 and the notebook's id.
		assertEquals(2, form.getIntExtra("type", 0));
		assertEquals(id, form.getIntExtra("content_id", 0));

		// What the form sends once saved.
		String saved = call("/notebook/notebook/saveNotebook", "auth_token", token, "contentId", "" + id, "name", "物理笔记");
		// The broadcast's data is the save reply as text, and the viewer redraws its first view
		// from it.
		LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("ARCNotificationChangedContent").putExtra("data", saved));
		layout();
		ViewPager pager = (ViewPager) viewer.findViewById(R.id.notebook_viewer_pager);
		assertTrue(shownText(pager).contains("物理笔记"));
	}

	@Test
	public void reportsViolationOnceTypeChosen() throws Exception {
		int id = notebook(otherUser(), true);
		guest();
		open(this, id, "pages").findViewById(R.id.notebook_first_view_violation_report_button).performClick();
		ViolationReportFormActivity form = start(waitForStart(ViolationReportFormActivity.class));
		View send = form.findViewById(R.id.navigation_bar_right_text_button);
		// Send with no type chosen is refused with a warning before anything goes out.
		send.performClick();
		assertEquals(form.getString(R.string.violation_report_type_not_chosen_warning), ShadowToast.getTextOfLatestToast());

		form.findViewById(R.id.violation_report_form_type_select).performClick();
		// The third item of the type list.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		((EditText) form.findViewById(R.id.violation_report_form_description)).setText("抄袭");
		send.performClick();
		waitFor(form::isFinishing);
		// The last report the test server got holds the type string sent for that item, the
		// description and the notebook id.
		Map<String, Object> report = server().reports().get(server().reports().size() - 1);
		assertEquals("violation_3000", report.get("violation_type"));
		assertEquals("抄袭", report.get("description"));
		assertEquals(id, report.get("content_id"));
	}

	@Test
	public void reportRefusedKeepsFormForAnotherTry() throws Exception {
		String other = otherUser();
		int id = notebook(other, true);
		guest();
		open(this, id, "pages").findViewById(R.id.notebook_first_view_violation_report_button).performClick();
		ViolationReportFormActivity form = start(waitForStart(ViolationReportFormActivity.class));
		form.findViewById(R.id.violation_report_form_type_select).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// Made private while the form is open, so the server refuses the report.
		setPublic(other, id, false);
		View send = form.findViewById(R.id.navigation_bar_right_text_button);
		send.performClick();
		// Once the progress hides, the server's message is shown and the form stays open for
		// another try.
		waitFor(() -> form.findViewById(R.id.base_form_progress).getVisibility() == View.GONE);
		assertEquals("这本笔记没有公开", ShadowToast.getTextOfLatestToast());
		assertFalse(form.isFinishing());

		setPublic(other, id, true);
		// With the notebook public again the same form sends and closes.
		send.performClick();
		waitFor(form::isFinishing);
	}

	@Test
	public void sharesToChosenApp() throws Exception {
		String other = otherUser();
		int id = notebook(other, true);
		// A fake share target registered for plain text ACTION_SEND, so the viewer has one app to
		// list.
		ResolveInfo target = new ResolveInfo();
		target.activityInfo = new ActivityInfo();
		target.activityInfo.packageName = "com.example.chat";
		target.activityInfo.name = "ShareActivity";
		target.activityInfo.applicationInfo = new ApplicationInfo();
		target.activityInfo.applicationInfo.packageName = "com.example.chat";
		target.activityInfo.applicationInfo.nonLocalizedLabel = "聊天";
		target.nonLocalizedLabel = "聊天";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain").addCategory(Intent.CATEGORY_DEFAULT), target);
		guest();
		// The notebook is shared with the guest, the same step the messages test uses before
		// reading a notebook it does not own.
		call("/api/v1/contents/" + id + "/share", "auth_token", other, "friend_id", AppKeyValue.getCommon(app, "user_id"));
		NotebookViewerActivity viewer = open(this, id, "pages");
		ViewPager pager = (ViewPager) viewer.findViewById(R.id.notebook_viewer_pager);
		// the first page's share button brings the user to the share targets
		viewer.findViewById(R.id.share_content_button).performClick();
		// The share button jumps to the action page, item 3, where the targets are listed.
		assertEquals(3, pager.getCurrentItem());
		waitFor(() -> viewer.findViewById(R.id.share_app_name) != null);
		((View) viewer.findViewById(R.id.share_app_name).getParent()).performClick();

		Intent share = nextStarted();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("com.example.chat", share.getPackage());
		// The text holds the notebook's name and ends with a path made from its id.
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("数学笔记"));
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("/pn/" + id));
	}
}
