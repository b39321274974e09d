package se.branefen.gpsorienteringrun;

import android.view.View;

class RaceActivityHelpClickListener implements View.OnClickListener {
    final RaceActivity activity;

    RaceActivityHelpClickListener(RaceActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.punchFinish();
    }
}
