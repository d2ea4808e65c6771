/*
 * Checks the first start of a fresh install: the app registers a guest and restarts its main
 * screen, stores a token and a user id that match ApiClient, shows the timeline tab first and
 * opens the first walkthrough only once. An empty stored token must start the same registration.
 */
package com.bririlia.daniubiji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.bririlia.daniubiji.KVS.AppKeyValue;
import com.bririlia.daniubiji.ui.WalkThroughActivity;

import org.junit.Test;

public class MainActivityTest extends AppTest {
	@Test
	public void firstStartRegistersGuestAndShowsTimeline() {
		MainActivity first = launch();
		Intent restart = waitForStart(MainActivity.class);
		// no walkthrough yet: the restart after the registration would close it
		assertNull(nextStarted());
		close(first);
		MainActivity main = start(restart);
		// Both values come from the registration, and ApiClient holds the same user id as storage.
		assertNotNull(AppKeyValue.getCommon(app, "auth_token"));
		assertEquals(AppKeyValue.getCommon(app, "user_id"), ApiClient.getInstance(app).userId);

		waitFor(() -> shownText(main.findViewById(R.id.main_area)).contains("欢迎使用"));
		String shown = shownText(main.findViewById(R.id.main_area));
		// The timeline tab's title is the first text in the main area, so the timeline is the
		// shown tab.
		assertTrue(shown, shown.startsWith(app.getString(R.string.timeline_tab_top_title)));

		// once registered, the first start opens the walkthrough; a later start doesn't
		Intent walk = nextStarted();
		assertEquals(WalkThroughActivity.class.getName(), walk.getComponent().getClassName());
		assertEquals("event_first", walk.getStringExtra("hint_type"));
		launch();
		// The condition is already true, so this only runs the main looper's due tasks once.
		waitFor(() -> true);
		assertNull(nextStarted());
	}

	@Test
	public void anEmptyStoredTokenCountsAsNone() {
		// Stored before the first launch, so the app finds an empty, not a missing, token.
		AppKeyValue.setCommon(app, "auth_token", "");
		MainActivity first = launch();
		Intent restart = waitForStart(MainActivity.class);
		close(first);
		start(restart);
		assertTrue(AppKeyValue.getCommon(app, "auth_token").length() > 0);
		// the walkthrough waits for the registration, as on a fresh install
		assertEquals("event_first", waitForStart(WalkThroughActivity.class).getStringExtra("hint_type"));
	}
}
