/*
 * Tests for creating, editing and publishing notebooks through NotebookFormActivity. They start
 * from the private content tab, using helpers shared with ContentTabTest. The New button opens the
 * form, and the cover tile opens the cover picker. When the picker finishes, its result is handed
 * back to the form by hand with receiveResult, and the same is done for results coming from the
 * album. Outcomes are checked on the tab's list rows and read back from the server as me().
 */
package com.bririlia.daniubiji.maintab;

import static com.bririlia.daniubiji.maintab.ContentTabTest.chooseInDialog;
import static com.bririlia.daniubiji.maintab.ContentTabTest.contentTab;
import static com.bririlia.daniubiji.maintab.ContentTabTest.list;
import static com.bririlia.daniubiji.maintab.ContentTabTest.me;
import static com.bririlia.daniubiji.maintab.ContentTabTest.row;
import static com.bririlia.daniubiji.maintab.ContentTabTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.bririlia.daniubiji.AppTest;
import com.bririlia.daniubiji.MainActivity;
import com.bririlia.daniubiji.R;
import com.bririlia.daniubiji.album.PhotoAlbumActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class NotebookFormTest extends AppTest {

	/** The form the content tab's New button opens. */
	NotebookFormActivity newForm(PrivateContentsFragment tab) {
		// mPersonalView is the tab's personal view, which holds the New button and the notebook
		// list.
		tab.mPersonalView.findViewById(R.id.content_private_personal_new_button).performClick();
		// waitForStart waits until an intent for that class has been started, and start() then
		// launches the activity from that intent.
		return start(waitForStart(NotebookFormActivity.class));
	}

	/** The cover picker opened from the form, with the result it hands back. */
	NotebookFormCoverSelectActivity openCovers(NotebookFormActivity form) {
		form.findViewById(R.id.notebook_form_cover).performClick();
		return start(waitForStart(NotebookFormCoverSelectActivity.class));
	}

	void coverChosen(NotebookFormActivity form, NotebookFormCoverSelectActivity covers) {
		// The picker must have finished itself after the choice. Its result code and result intent
		// are then delivered to the form, with the picker's own intent naming the request they
		// answer.
		assertTrue(covers.isFinishing());
		shadowOf(form).receiveResult(covers.getIntent(), shadowOf(covers).getResultCode(), shadowOf(covers).getResultIntent());
	}

	static void save(Activity form) {
		form.findViewById(R.id.navigation_bar_right_text_button).performClick();
	}

	/** Taps a selector until its menu of count items shows (its list may still be loading), then picks one. */
	static void choose(View selector, int count, int which) {
		// Each poll either finds an open menu with exactly count items or taps the selector again.
		// The isShowing check passes over a previous dialog that is still the latest one but
		// already dismissed.
		waitFor(() -> {
			AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
			if (menu != null && menu.isShowing() && shadowOf(menu).getItems().length == count)
				return true;
			selector.performClick();
			return false;
		});
		chooseInDialog(which);
	}

	static int coverResource(ImageView view) {
		// Returns the drawable's resource id as recorded by Robolectric, so a built-in cover can
		// be compared against R.drawable constants.
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void newNotebookWithBuiltInCover() throws Exception {
		MainActivity main = guest();
		PrivateContentsFragment tab = contentTab(main);
		NotebookFormActivity form = newForm(tab);
		((EditText) form.findViewById(R.id.notebook_form_name)).setText("我的新笔记");
		((EditText) form.findViewById(R.id.notebook_form_description)).setText("期末复习");
		NotebookFormCoverSelectActivity covers = openCovers(form);
		((GridView) covers.findViewById(R.id.notebook_form_cover_select_list)).performItemClick(null, 4, 5);
		coverChosen(form, covers);
		assertEquals(R.drawable.ic_notebook_cover_type5, coverResource((ImageView) form.findViewById(R.id.notebook_form_cover)));
		save(form);
		waitFor(form::isFinishing);

		ListView list = list(tab.mPersonalView, R.id.content_private_personal_list);
		waitFor(() -> rows(list).getCount() == 1);
		// The row text doubles as the assertion message, so a failure shows what the row
		// displayed.
		assertTrue(row(list, 0), row(list, 0).startsWith("我的新笔记"));
		assertEquals(R.drawable.ic_notebook_cover_type5,
				coverResource((ImageView) rows(list).getView(0, null, list).findViewById(R.id.content_thumb)));
		// Resource 0 is this guest's only notebook.
		JSONObject saved = new JSONObject(callAs(me(), "/notebook/notebook/getPersonalNoteList")).getJSONArray("resources").getJSONObject(0);
		assertEquals("期末复习", saved.getString("description"));
		assertEquals("type5", saved.getString("covertype"));
	}

	@Test
	public void photoCoverFromTheAlbum() throws Exception {
		MainActivity main = guest();
		PrivateContentsFragment tab = contentTab(main);
		NotebookFormActivity form = newForm(tab);
		((EditText) form.findViewById(R.id.notebook_form_name)).setText("照片封面");
		NotebookFormCoverSelectActivity covers = openCovers(form);
		// The picker's right button goes to the album for a photo cover instead of a built-in one.
		covers.findViewById(R.id.navigation_bar_right_button).performClick();
		Intent album = waitForStart(PhotoAlbumActivity.class);
		// The album is asked for type 1 with a crop ratio of 400 by 548.
		assertEquals(1, album.getIntExtra("type", 0));
		assertEquals(400, album.getIntExtra("crop_ratio_x", 0));
		assertEquals(548, album.getIntExtra("crop_ratio_y", 0));
		// the album's crop screen hands back the cropped picture
		File cropped = new File(app.getCacheDir(), "cropped.jpg");
		// Try-with-resources closes the stream before the file is handed on.
		try (FileOutputStream out = new FileOutputStream(cropped)) {
			// 40 by 55 is close to the requested 400:548 ratio.
			Bitmap.createBitmap(40, 55, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// The album result goes to the picker, not to the form. The picker then finishes, and
		// coverChosen passes its result on to the form.
		shadowOf(covers).receiveResult(album, Activity.RESULT_OK, new Intent().putExtra("thumbFilePath", cropped.getPath())
				.putExtra("width", 40).putExtra("height", 55));
		coverChosen(form, covers);
		assertTrue(((ImageView) form.findViewById(R.id.notebook_form_cover)).getDrawable() != null);
		save(form);
		waitFor(form::isFinishing);

		JSONObject saved = new JSONObject(callAs(me(), "/notebook/notebook/getPersonalNoteList")).getJSONArray("resources").getJSONObject(0);
		// A photo cover is saved with cover type "file" and an uploaded file URL instead of a
		// built-in type name.
		assertEquals("file", saved.getString("covertype"));
		assertTrue(saved.getString("cover_url").contains("/files/"));
		ListView list = list(tab.mPersonalView, R.id.content_private_personal_list);
		waitFor(() -> rows(list).getCount() == 1);
		ImageView thumb = (ImageView) rows(list).getView(0, null, list).findViewById(R.id.content_thumb);
		// The list thumbnail loads asynchronously, so it is polled.
		waitFor(() -> thumb.getDrawable() != null);
	}

	@Test
	public void editAndPublish() throws Exception {
		MainActivity main = guest();
		// The notebook is created on the server before the tab loads, so the list shows exactly
		// this one.
		int id = notebook(me(), "待发表");
		PrivateContentsFragment tab = contentTab(main);
		ListView list = list(tab.mPersonalView, R.id.content_private_personal_list);
		waitFor(() -> rows(list).getCount() == 1);
		// as the publish picker opens it
		NotebookFormActivity form = start(new Intent(app, NotebookFormActivity.class).putExtra("type", 2)
				.putExtra("content_id", id).putExtra("start_publish", true));
		EditText name = (EditText) form.findViewById(R.id.notebook_form_name);
		waitFor(() -> name.getText().toString().equals("待发表"));
		// Opening with start_publish pre-checks the public box.
		assertTrue(((CheckBox) form.findViewById(R.id.notebook_form_public)).isChecked());
		name.setText("已发表的笔记");
		choose(form.findViewById(R.id.notebook_public_settings_country_select), 3, 0); // 中国, with its only language
		// Grade and subject are each picked twice to show that a later pick replaces the earlier
		// one. The values saved below come from the second picks.
		choose(form.findViewById(R.id.notebook_public_settings_grade_select), 12, 1);
		choose(form.findViewById(R.id.notebook_public_settings_grade_select), 12, 2); // changed to 小学三年级
		choose(form.findViewById(R.id.notebook_public_settings_subject_select), 3, 1);
		choose(form.findViewById(R.id.notebook_public_settings_subject_select), 3, 2); // changed to 英语
		save(form);
		waitFor(form::isFinishing);

		waitFor(() -> row(list, 0).startsWith("已发表的笔记"));
		assertEquals(View.VISIBLE, rows(list).getView(0, null, list).findViewById(R.id.content_cell_public_area).getVisibility());
		JSONObject saved = new JSONObject(callAs(me(), "/notebook/notebook/editNotebookView?contentId=" + id)).getJSONObject("contentInfo");
		assertTrue(saved.getBoolean("publicFlg"));
		JSONObject publicData = saved.getJSONObject("public_data");
		// The second picks, item 2 of each menu, are stored as grade 3 and subject 3, next to the
		// country key cn and language key zh.
		assertEquals("cn/zh/3/3", publicData.getString("country_key") + "/" + publicData.getString("languages_key") + "/"
				+ publicData.getInt("grade_number") + "/" + publicData.getInt("subject_number"));
	}

	@Test
	public void leavingWithEditsAsksAndAnEmptyNameIsRefused() throws Exception {
		MainActivity main = guest();
		PrivateContentsFragment tab = contentTab(main);
		NotebookFormActivity untouched = newForm(tab);
		// A form with no edits closes without asking.
		untouched.findViewById(R.id.navigation_bar_left_button).performClick();
		assertTrue(untouched.isFinishing());

		NotebookFormActivity form = newForm(tab);
		EditText name = (EditText) form.findViewById(R.id.notebook_form_name);
		name.setText("草稿");
		form.findViewById(R.id.navigation_bar_left_button).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// The back button on an edited form shows the message_warning_editing confirmation.
		assertEquals(app.getString(R.string.message_warning_editing), shadowOf(confirm).getMessage().toString());
		confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertFalse(form.isFinishing());

		name.setText("");
		save(form);
		// An empty name is refused with a toast. The form stays open and nothing reaches the
		// server, so the personal list length below is 0.
		waitFor(() -> "笔记名称不能为空".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(form.isFinishing());
		assertEquals(0, new JSONObject(callAs(me(), "/notebook/notebook/getPersonalNoteList")).getJSONArray("resources").length());
		// The back key takes the same confirmation path. The positive button discards the edits
		// and finishes the form.
		form.onBackPressed();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(form.isFinishing());
	}
}
