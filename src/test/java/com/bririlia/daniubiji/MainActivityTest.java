package com.bririlia.daniubiji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.bririlia.daniubiji.KVS.AppKeyValue;

import org.junit.Test;

public class MainActivityTest extends AppTest {
	@Test
	public void firstStartRegistersGuestAndShowsTimeline() {
		MainActivity main = guest();
		assertNotNull(AppKeyValue.getCommon(app, "auth_token"));
		assertEquals(AppKeyValue.getCommon(app, "user_id"), ApiClient.getInstance(app).userId);

		waitFor(() -> shownText(main.findViewById(R.id.main_area)).contains("欢迎使用"));
		String shown = shownText(main.findViewById(R.id.main_area));
		assertTrue(shown, shown.startsWith(app.getString(R.string.timeline_tab_top_title)));
		assertTrue(shown, shown.contains("欢迎使用"));
	}
}
