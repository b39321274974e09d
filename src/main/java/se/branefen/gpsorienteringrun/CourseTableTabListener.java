/*
 * Click handler for the course-table tab. It sets the activity's view mode to 2, shows only the
 * table list, and hides the map, the height profile and both sets of controls.
 */
package se.branefen.gpsorienteringrun;

import android.view.View;

class CourseTableTabListener implements View.OnClickListener {
	final CourseActivity activity;

	CourseTableTabListener(CourseActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		// Switch to the course table
		activity.viewMode = 2;
		// update view
		activity.mapView.setVisibility(View.GONE);
		activity.mapControlsView.setVisibility(View.GONE);
		activity.heightProfileView.setVisibility(View.GONE);
		activity.heightProfileControlsView.setVisibility(View.GONE);
		activity.courseTableList.setVisibility(View.VISIBLE);
	}
}
