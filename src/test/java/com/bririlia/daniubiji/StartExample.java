/*
 * Launches a fresh install as a guest, waits until the timeline list holds entries from the server
 * and prints the user id with every text the screen shows.
 */
package com.bririlia.daniubiji;

import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;

/**
 * The README's start example: launches the app from its manifest under Robolectric against the
 * stand-in server, plays Android's part (starts what the app asks to start), lets the first requests
 * finish and prints what the first screen shows.
 */
public class StartExample extends AppTest {
	@Test
	public void start() {
		MainActivity main = guest();
		ListView timeline = ((PullToRefreshListView) main.findViewById(R.id.timeline_list)).getRefreshableView();
		// The ListView wraps its adapter in a HeaderViewListAdapter, so the entry count is read
		// from the wrapped one.
		waitFor(() -> timeline.getAdapter() != null
				&& ((HeaderViewListAdapter) timeline.getAdapter()).getWrappedAdapter().getCount() > 0);
		System.out.println("User " + ApiClient.getInstance(main).userId + " sees:\n"
				+ shownText(main.getWindow().getDecorView()));
	}
}
