package se.branefen.gpsorienteringrun;

import android.view.View;

class RaceActivityClickListener implements View.OnClickListener {
    final RaceActivity activity;

    RaceActivityClickListener(RaceActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.punchCheckpoint();
    }
}
