/*
 * Shows an error screen and immediately pops a dialog whose OK button is handled by
 * ErrorRetryListener. The navigation bar's close button finishes the activity. openStorePage is
 * package-private and final, and hands this activity to AppUtils.openStorePage.
 */
package com.bririlia.daniubiji;

import android.app.AlertDialog;
import android.os.Bundle;

public class ErrorActivity extends BaseActivity implements NavigationBarListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.error_activity);

		// navigation bar
		FlatNavigationBar navBar = (FlatNavigationBar) findViewById(R.id.error_activity_header);
		// The "title:close" key sets leftButtonUsesText to false, so the next updateLeftButton
		// shows the image button with the close background.
		navBar.setLeftButtonTitle("title:close");
		navBar.updateLeftButton();
		navBar.setOnChangedNavigationBarListener(this);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.error);
		builder.setMessage(R.string.message_error_410);
		builder.setPositiveButton(R.string.ok, new ErrorRetryListener(this));

		builder.show();

	}

	@Override
	public void clickedNavigationBarLeftButton() {
		finish();

	}

	@Override
	public void clickedNavigationBarRightButton() {
	}

	final void openStorePage() {
		AppUtils.openStorePage(this);
	}

}
