package se.branefen.gpsorienteringrun;

import android.content.DialogInterface;

class RaceSaveYesListener implements DialogInterface.OnClickListener {
	final RaceActivity activity;

	RaceSaveYesListener(RaceActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Turns live tracking on; the no-listener passes false.
		RaceActivity.setLiveTracking(activity, true);
	}
}
