/*
 * Dialog button handler that stores the current RaceService instance on the activity and, only
 * when one exists, stops the race with true.
 */
package se.branefen.gpsorienteringrun;

import android.content.DialogInterface;

class SaveResultListener implements DialogInterface.OnClickListener {

    final RaceActivity activity;

    SaveResultListener( RaceActivity activity ) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.raceService = RaceService.getInstance( );
        if( activity.raceService != null )
            activity.raceService.stopRace( true );
    }
}
