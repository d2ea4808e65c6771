/*
 * Keeps an exit receiver registered from onCreate until onDestroy, or until unregisterExitReceiver
 * is called earlier, and keeps a foreground flag that is true only between onResume and onPause.
 */
package com.bririlia.daniubiji;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.Toast;

/**
 * Finishes itself when the "com.bririlia.daniubiji.EXIT" broadcast arrives, and tracks whether it is
 * in the foreground.
 */
public class BaseActivity extends Activity {
	private BroadcastReceiver mExitReceiver = new ExitReceiver(this);
	private boolean mIsInFront;

	/**
	 * Shows a long toast with the R.string.onCreate text, using the application context.
	 */
	protected void errorOnCreate() {
		Context context = getApplicationContext();
		Toast.makeText(context, context.getString(R.string.onCreate), Toast.LENGTH_LONG).show();
		return;
	}

	public boolean isInFront() {
		return this.mIsInFront;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.bririlia.daniubiji.EXIT");
		registerReceiver(this.mExitReceiver, filter);
	}

	@Override
	public void onDestroy() {
		unregisterExitReceiver();

		super.onDestroy();
	}

	@Override
	public void onPause() {
		// Cleared before the superclass call, so isInFront is false for the whole of the pause.
		this.mIsInFront = false;

		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		this.mIsInFront = true;
	}

	/**
	 * Nulling the field makes a second call a no-op; unregistering the same receiver twice would
	 * throw IllegalArgumentException.
	 */
	protected void unregisterExitReceiver() {
		if (this.mExitReceiver != null) {
			unregisterReceiver(this.mExitReceiver);
			this.mExitReceiver = null;
		}
	}
}
