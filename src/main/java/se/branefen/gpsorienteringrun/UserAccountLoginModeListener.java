/*
 * Click handler that puts the account screen into mode 0, the login form, and redraws its views.
 */
package se.branefen.gpsorienteringrun;

import android.view.View;

class UserAccountLoginModeListener implements View.OnClickListener {
	final UserAccountActivity activity;

	UserAccountLoginModeListener(UserAccountActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.mode = 0;
		activity.refreshViews();
	}
}
