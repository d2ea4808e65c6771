/*
 * Keeps the activity and hint type given at construction. Each tap passes both to
 * AppUtils.openWalkThrough and then takes the tapped view itself out of its parent ViewGroup.
 */
package com.bririlia.daniubiji;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Opens the walk-through of the hint's type and closes the bottom hint.
 */
class BottomHintClickListener implements View.OnClickListener {
	final Activity activity;

	private final String hintType;

	BottomHintClickListener(Activity activity, String hintType) {
		this.activity = activity;
		this.hintType = hintType;
	}

	@Override
	public void onClick(View view) {
		AppUtils.openWalkThrough(activity, hintType);
		((ViewGroup) view.getParent()).removeView(view);
	}
}
