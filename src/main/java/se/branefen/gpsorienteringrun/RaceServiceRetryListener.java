/*
 * Dialog button handler that fetches the RaceService singleton into RaceActivity and, if there is
 * one, stops the race with false passed.
 */
package se.branefen.gpsorienteringrun;

import android.content.DialogInterface;

class RaceServiceRetryListener implements DialogInterface.OnClickListener {

    final RaceActivity activity;

    RaceServiceRetryListener(RaceActivity act) {
        activity = act;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        activity.raceService = RaceService.getInstance();
        // getInstance may return null, and then nothing is stopped.
        if (activity.raceService!=null) {
            activity.raceService.stopRace(false);
        }
    }

}
