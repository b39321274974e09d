/*
 * Shows the activity's map and hides the race list, the reverse of SelectCheckpointsClickListener;
 * GONE frees the list's layout space.
 */
package se.branefen.gpsorienteringrun;

import android.view.View;

class SelectMapClickListener implements View.OnClickListener {
    final RaceActivity activity;

    SelectMapClickListener(RaceActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // show map and hide panel
        activity.mapView.setVisibility(View.VISIBLE);
        activity.performRaceList.setVisibility(View.GONE);
    }
}
