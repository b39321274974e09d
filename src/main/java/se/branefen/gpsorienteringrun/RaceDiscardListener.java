package se.branefen.gpsorienteringrun;

import android.content.DialogInterface;

class RaceDiscardListener implements DialogInterface.OnClickListener {
	final RaceActivity activity;

	RaceDiscardListener(RaceActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Discards through the race service instead of calling finishRace.
		activity.raceService.discardRace();
	}
}
