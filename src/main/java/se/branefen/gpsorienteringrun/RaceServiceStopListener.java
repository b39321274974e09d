/*
 * On the dialog button, reloads activity.raceService from RaceService.getInstance and calls
 * stopRace(false) on it; a null instance is still stored, and then nothing is stopped.
 */
package se.branefen.gpsorienteringrun;

import android.content.DialogInterface;

class RaceServiceStopListener implements DialogInterface.OnClickListener {

    final RaceActivity activity;

    RaceServiceStopListener(RaceActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.raceService = RaceService.getInstance( );
        if( activity.raceService != null )
            activity.raceService.stopRace( false );
    }
}
