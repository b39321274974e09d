/*
 * Click handler for the height-profile tab. It sets the activity's view mode to 3, shows the
 * profile and its controls, and hides the map, map controls and course table, without any map
 * refit.
 */
package se.branefen.gpsorienteringrun;

import android.view.View;

class CourseProfileTabListener implements View.OnClickListener {
	final CourseActivity activity;

	CourseProfileTabListener(CourseActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		// Switch to the height profile view
		activity.viewMode = 3;
		// update view
		activity.mapView.setVisibility(View.GONE);
		activity.mapControlsView.setVisibility(View.GONE);
		activity.heightProfileView.setVisibility(View.VISIBLE);
		activity.heightProfileControlsView.setVisibility(View.VISIBLE);
		activity.courseTableList.setVisibility(View.GONE);
	}
}
