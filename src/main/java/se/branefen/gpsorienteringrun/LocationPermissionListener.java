/*
 * Dialog button handler that requests fine location only, ignoring which button was pressed; it
 * shares request code 1 with the background-location listener, so results for both arrive under
 * the same code.
 */
package se.branefen.gpsorienteringrun;

import android.Manifest;
import android.content.DialogInterface;

import androidx.core.app.ActivityCompat;

class LocationPermissionListener implements DialogInterface.OnClickListener {
    final CourseActivity activity;

    LocationPermissionListener(CourseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
    }
}
