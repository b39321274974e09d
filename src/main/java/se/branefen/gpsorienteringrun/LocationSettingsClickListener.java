/*
 * Dialog button handler on the race screen that opens the system location settings.
 */
package se.branefen.gpsorienteringrun;

import android.content.DialogInterface;
import android.content.Intent;

class LocationSettingsClickListener implements DialogInterface.OnClickListener {

    final RaceActivity activity;

    LocationSettingsClickListener(RaceActivity act) {
        activity = act;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // Request code 0 lets RaceActivity recognise the return from settings.
        activity.startActivityForResult(intent,0);
    }

}
