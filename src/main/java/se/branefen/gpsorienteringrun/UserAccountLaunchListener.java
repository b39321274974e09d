/*
 * Dialog button handler on the result table that opens the user account screen with the action
 * "default", under request code 53.
 */
package se.branefen.gpsorienteringrun;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

class UserAccountLaunchListener implements DialogInterface.OnClickListener {
	final ResultTableActivity activity;

	UserAccountLaunchListener(ResultTableActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		final Intent intent = new Intent(activity, UserAccountActivity.class);
		Bundle b = new Bundle();
		b.putString("action", "default");
		intent.putExtras(b);
		activity.startActivityForResult(intent, 53);
	}
}
