package se.branefen.gpsorienteringrun;

import android.content.DialogInterface;

class PauseRaceListener implements DialogInterface.OnClickListener {
	final RaceActivity activity;

	PauseRaceListener(RaceActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Pauses through the race service; the race file is kept for a later resume.
		activity.raceService.pauseRace();
	}
}
