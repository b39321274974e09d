/*
 * Dialog button handler that runs the course activity's permission-gated race start again,
 * whichever dialog or button fired it.
 */
package se.branefen.gpsorienteringrun;

import android.content.DialogInterface;

class CourseActivityRetryListener implements DialogInterface.OnClickListener {
    final CourseActivity activity;

    CourseActivityRetryListener(CourseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        activity.startRaceIfPermitted();
    }
}
