/*
 * Dialog button handler that asks Android for background location permission on behalf of the
 * course activity; the answer arrives in that activity's permission-result callback under request
 * code 1.
 */
package se.branefen.gpsorienteringrun;

import android.content.DialogInterface;

import androidx.core.app.ActivityCompat;

class CourseActivityPermissionListener implements DialogInterface.OnClickListener {
    final CourseActivity activity;

    CourseActivityPermissionListener(CourseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        // Request background location permission
        ActivityCompat.requestPermissions(activity,
                new String[]{"android.permission.ACCESS_BACKGROUND_LOCATION"},
                1);
    }
}
