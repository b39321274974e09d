/*
 * Dialog button handler on the course screen that opens the user account screen with the action
 * "default".
 */
package se.branefen.gpsorienteringrun;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

class CourseUserAccountListener implements DialogInterface.OnClickListener {
	final CourseActivity activity;

	CourseUserAccountListener(CourseActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		final Intent intent = new Intent(activity, se.branefen.gpsorienteringrun.UserAccountActivity.class);
		Bundle b = new Bundle();
		b.putString("action", "default");
		intent.putExtras(b);
		// The account screen's result comes back to this activity's result callback under request
		// code 53.
		activity.startActivityForResult(intent, 53);
	}
}
