package se.branefen.gpsorienteringrun;

import android.view.View;

class RaceActivityShowPanelListener implements View.OnClickListener {
    final RaceActivity activity;

    RaceActivityShowPanelListener(RaceActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // show map and hide panel
        activity.mapView.setVisibility(View.VISIBLE);
        activity.performRaceList.setVisibility(View.GONE);
    }
}
