/*
 * Dialog button handler that turns live tracking off for the race, mirroring the start handler.
 */
package se.branefen.gpsorienteringrun;

import android.content.DialogInterface;

class LiveTrackingStopListener implements DialogInterface.OnClickListener {
	final RaceActivity activity;

	LiveTrackingStopListener(RaceActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Turns live tracking off.
		RaceActivity.setLiveTracking(activity, false);
	}
}
