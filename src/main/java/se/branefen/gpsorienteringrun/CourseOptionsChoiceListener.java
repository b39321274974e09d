/*
 * Handles the two check boxes of the course options dialog by writing straight into fields of the
 * course activity. Item 0 copies its state into showDistances, and item 1 builds or clears the
 * startInfo text. Any other index is ignored.
 */
package se.branefen.gpsorienteringrun;

import android.content.DialogInterface;

import java.text.DecimalFormat;

// handles the check boxes of the course options dialog
class CourseOptionsChoiceListener implements DialogInterface.OnMultiChoiceClickListener {
    final CourseActivity activity;

    CourseOptionsChoiceListener(CourseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        if (which == 0) {
            activity.showDistances  = isChecked;
        } else if (which == 1) {
            if (isChecked) {
                // show start position
                DecimalFormat latLongForm = new DecimalFormat("#.######");

                // start is the very first waypoint
                ControlPoint startWaypoint = (ControlPoint) activity.course.getWaypoints().firstElement();
                // Example: latitude 12.3456789 and longitude 45.5 give " <start label>: 12.345679,
                // 45.5", because the pattern rounds to six decimals and drops trailing zeros. The
                // leading space separates this text from whatever precedes it.
                activity.startInfo = new StringBuilder(" ").append(
                        activity.getString(R.string.start)).append(
                        ": ").append(
                        latLongForm.format(startWaypoint.latitude)).append(
                        ", ").append(
                        latLongForm.format(startWaypoint.longitude)).toString();
            } else {
                // clear start position
                activity.startInfo = "";
            }
        }

    }
}
