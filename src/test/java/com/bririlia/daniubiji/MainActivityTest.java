package com.bririlia.daniubiji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.bririlia.daniubiji.KVS.AppKeyValue;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;

public class MainActivityTest extends AppTest {
	@Test
	public void firstStartRegistersGuestAndShowsTimeline() {
		MainActivity main = guest();
		assertNotNull(AppKeyValue.getCommon(app, "auth_token"));
		assertEquals(AppKeyValue.getCommon(app, "user_id"), ApiClient.getInstance(app).userId);

		ListView timeline = ((PullToRefreshListView) main.findViewById(R.id.timeline_list)).getRefreshableView();
		waitFor(() -> timeline.getAdapter() != null && timeline.getAdapter().getCount() > 1);
		String shown = shownText(main.findViewById(R.id.main_area));
		assertTrue(shown, shown.startsWith(app.getString(R.string.timeline_tab_top_title)));
		assertTrue(shown, shown.contains("欢迎使用"));
	}
}
