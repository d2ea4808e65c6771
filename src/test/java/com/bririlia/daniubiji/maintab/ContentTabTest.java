package com.bririlia.daniubiji.maintab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.bririlia.daniubiji.AppTest;
import com.bririlia.daniubiji.AppTestRunner;
import com.bririlia.daniubiji.KVS.AppKeyValue;
import com.bririlia.daniubiji.MainActivity;
import com.bririlia.daniubiji.R;
import com.bririlia.daniubiji.camera.CameraActivity;
import com.bririlia.daniubiji.notebook.NotebookViewerActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.AlertDialog;

public class ContentTabTest extends AppTest {

	/** A call to the server with my token, as the app on another of my devices would make it. */
	String mine(String path, String... form) throws Exception {
		String token = AppKeyValue.getCommon(app, "auth_token");
		return AppTestRunner.server().call(path + (path.contains("?") ? "&" : "?") + "auth_token=" + token, form);
	}

	int notebook(String name) throws Exception {
		return new JSONObject(mine("/notebook/notebook/saveNotebook", "name", name)).getJSONObject("contentInfo").getInt("id");
	}

	PrivateContentsFragment contentTab(MainActivity main) {
		main.findViewById(R.id.main_footer_content_button).performClick();
		PrivateContentsFragment[] tab = new PrivateContentsFragment[1];
		waitFor(() -> (tab[0] = (PrivateContentsFragment) main.getSupportFragmentManager().findFragmentByTag("content")) != null
				&& tab[0].getView() != null);
		return tab[0];
	}

	static ListView list(View view, int id) {
		return ((PullToRefreshListView) view.findViewById(id)).getRefreshableView();
	}

	static ListAdapter rows(ListView list) {
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	/** What row i shows. */
	static String row(ListView list, int i) {
		return shownText(rows(list).getView(i, null, list));
	}

	/** Lets the list's own animations (pull-to-refresh, delayed hints) run to their end. */
	static void settle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** The list scrolled to its end, as ListView reports it. */
	static void scrollToEnd(View view, int id) {
		PullToRefreshListView ptr = (PullToRefreshListView) view.findViewById(id);
		ListView list = ptr.getRefreshableView();
		ptr.onScroll(list, 0, list.getCount(), list.getCount());
		ptr.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	/** The user pulls the list down from its top. */
	static void pull(View view, int id) {
		View ptr = view.findViewById(id);
		long t = SystemClock.uptimeMillis();
		for (int[] e : new int[][] { { MotionEvent.ACTION_DOWN, 10 }, { MotionEvent.ACTION_MOVE, 40 },
				{ MotionEvent.ACTION_MOVE, 60 }, { MotionEvent.ACTION_MOVE, 400 }, { MotionEvent.ACTION_UP, 400 } })
			ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], 50, e[1], 0));
	}

	static void chooseInDialog(int which) {
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
	}

	@Test
	public void myNotebooksPageSearchSortAndOpen() throws Exception {
		MainActivity main = guest();
		for (int i = 1; i <= 21; i++)
			notebook(String.format("笔记%02d", i));
		PrivateContentsFragment tab = contentTab(main);
		View personal = tab.mPersonalView;
		ListView list = list(personal, R.id.content_private_personal_list);
		waitFor(() -> rows(list).getCount() == 20);
		assertTrue(row(list, 0), row(list, 0).startsWith("笔记21"));
		scrollToEnd(personal, R.id.content_private_personal_list);
		waitFor(() -> rows(list).getCount() == 21);
		notebook("笔记22");
		pull(personal, R.id.content_private_personal_list);
		waitFor(() -> rows(list).getCount() == 20 && row(list, 0).startsWith("笔记22"));

		// search
		personal.findViewById(R.id.content_private_personal_search_button).performClick();
		EditText search = (EditText) personal.findViewById(R.id.content_private_personal_search_edit_text);
		search.setText("笔记0");
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitFor(() -> rows(list).getCount() == 9);
		personal.findViewById(R.id.content_private_personal_search_cancel_button).performClick();
		waitFor(() -> rows(list).getCount() == 20);

		// sort by name, stored for the next start
		personal.findViewById(R.id.content_private_personal_sort_button).performClick();
		chooseInDialog(1);
		waitFor(() -> rows(list).getCount() > 0 && row(list, 0).startsWith("笔记01"));
		assertEquals("name_asc", AppKeyValue.getUser(app, AppKeyValue.getCommon(app, "user_id"), "my_note_personal_sort_key", ""));

		// open one; the camera of one
		int id = ((com.bririlia.daniubiji.model.NotebookDetail) rows(list).getItem(1)).id;
		list.performItemClick(null, 2, 0);
		Intent viewer = waitForStart(NotebookViewerActivity.class);
		assertEquals(id, viewer.getIntExtra("content_id", 0));
		rows(list).getView(1, null, list).findViewById(R.id.camera_button_from_list).performClick();
		assertEquals(id, waitForStart(CameraActivity.class).getIntExtra("content_id", 0));
	}
}
