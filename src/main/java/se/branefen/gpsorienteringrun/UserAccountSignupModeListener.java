/*
 * Click handler that puts the account screen into mode 3, the sign-up form, and redraws its views.
 */
package se.branefen.gpsorienteringrun;

import android.view.View;

class UserAccountSignupModeListener implements View.OnClickListener {
	final UserAccountActivity activity;

	UserAccountSignupModeListener(UserAccountActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.mode = 3;
		activity.refreshViews();
	}
}
