/*
 * Click handler for the course screen's map tab. It sets the activity's view mode to 1, shows the
 * map and its controls, hides the height profile and course table, and then refits the map to the
 * checkpoints.
 */
package se.branefen.gpsorienteringrun;

import android.view.View;

class CourseMapTabListener implements View.OnClickListener {
	final CourseActivity activity;

	CourseMapTabListener(CourseActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		// Switch to the map view
		activity.viewMode = 1;
		// update view
		activity.mapView.setVisibility(View.VISIBLE);
		activity.mapControlsView.setVisibility(View.VISIBLE);
		activity.heightProfileView.setVisibility(View.GONE);
		activity.heightProfileControlsView.setVisibility(View.GONE);
		activity.courseTableList.setVisibility(View.GONE);
		activity.fitMapToCheckpoints();
	}
}
