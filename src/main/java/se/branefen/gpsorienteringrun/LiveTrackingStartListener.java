/*
 * Dialog button handler that turns live tracking on for the race by calling the activity's static
 * setLiveTracking with true.
 */
package se.branefen.gpsorienteringrun;

import android.content.DialogInterface;

class LiveTrackingStartListener implements DialogInterface.OnClickListener {
	final RaceActivity activity;

	LiveTrackingStartListener(RaceActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Turns live tracking on; LiveTrackingStopListener passes false.
		RaceActivity.setLiveTracking(activity, true);
	}
}
