package se.branefen.gpsorienteringrun;

import android.content.DialogInterface;

class RaceSaveNoListener implements DialogInterface.OnClickListener {
	final RaceActivity activity;

	RaceSaveNoListener(RaceActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Ends the race with the save flag false.
		RaceActivity.finishRace(activity, false);
	}
}
