package se.branefen.gpsorienteringrun;

import android.content.DialogInterface;

class RaceSaveNoListener implements DialogInterface.OnClickListener {
	final RaceActivity activity;

	RaceSaveNoListener(RaceActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Turns live tracking off.
		RaceActivity.setLiveTracking(activity, false);
	}
}
